package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

public class HostServerTest {

	@Test
	public void signsSysadminInAndRefusesAWrongPassword() {
		HostTestSupport.Response ok = HostTestSupport.login("sysadmin", "1");
		assertEquals(ok.toString(), 200, ok.status);
		JSONObject json = ok.json();
		assertTrue(json.getBooleanValue("status"));
		assertEquals(1, json.getIntValue("userId"));

		HostTestSupport.Response refused = HostTestSupport.login("sysadmin", "wrong");
		assertEquals(401, refused.status);
		assertFalse(refused.json().getBooleanValue("status"));
	}
}
