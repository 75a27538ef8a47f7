/*
 * Tests the app version endpoints through the coder client and file helpers of ExchangeTest: an
 * app is given files, snapshots are taken with version/add, and the list, compare and revert
 * answers are checked against file contents. add and versions wrap the two calls the tests repeat
 * and hand back raw JSON. The second test drives the error codes for repeated, missing and
 * mismatched ids and checks that a guest gets no right on each endpoint.
 */
package jobs;

import static host.HostTestSupport.assertNoRight;
import static host.HostTestSupport.content;
import static host.HostTestSupport.newApp;
import static host.HostTestSupport.newType;
import static host.HostTestSupport.params;
import static jobs.ExchangeTest.CODER;
import static jobs.ExchangeTest.addFile;
import static jobs.ExchangeTest.updateFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.HostTestSupport;
import host.HostTestSupport.Client;

/** App versions (list, snapshot, compare, revert). */
public class VersionTest {

	/**
	 * Snapshots the app's current files and returns the raw answer, so callers can read either
	 * api_status or an error code.
	 */
	static JSONObject add(String appId) {
		return CODER.post("/api/ecode/version/add", params("appId", appId)).json();
	}

	/** Ids of the app's versions, newest first. */
	static JSONArray versions(String appId) {
		return CODER.get("/api/ecode/version/list", params("appId", appId)).json().getJSONArray("datas");
	}

	@Test
	public void snapshotsCompareAndRevert() {
		String app = newApp(CODER, newType(), "VA");
		addFile(app, "v.js", "first");
		// Two snapshots around an edit give versions 1 and 2, holding first and second for v.js.
		assertTrue(add(app).getBooleanValue("api_status"));
		updateFile(app, "v.js", "second");
		assertTrue(add(app).getBooleanValue("api_status"));

		JSONArray list = versions(app);
		assertEquals(2, list.size());
		assertEquals("manualPreserve", list.getJSONObject(0).getString("actionType"));
		assertEquals(2, list.getJSONObject(0).getIntValue("version"));
		String newer = list.getJSONObject(0).getString("id");
		String older = list.getJSONObject(1).getString("id");
		// With paging y the count stays the total 2 while pageSize 1 returns one row, whose fileId
		// points at a stored file.
		JSONObject page = CODER.get("/api/ecode/version/list", params("appId", app, "paging", "y", "pageNum", "1", "pageSize", "1")).json();
		assertEquals(2, page.getIntValue("count"));
		assertEquals(1, page.getJSONArray("datas").size());
		assertTrue(page.getJSONArray("datas").getJSONObject(0).getIntValue("fileId") > 0);

		// with the version before it, then with a version named
		for (String otherId : new String[] { null, older }) {
			// Both the implicit and the explicit older version must give the same diff for v.js.
			JSONArray diff = CODER.get("/api/ecode/version/compare", params("id", newer, "otherId", otherId)).json().getJSONObject("result")
					.getJSONArray("children");
			JSONObject file = null;
			for (int i = 0; i < diff.size(); i++) {
				if ("v.js".equals(diff.getJSONObject(i).getString("name"))) {
					file = diff.getJSONObject(i);
				}
			}
			// file stays null if v.js is missing from the children, and this line then fails.
			assertEquals("modified", file.getString("status"));
			assertEquals("second", file.getString("content"));
			assertEquals("first", file.getString("oldContent"));
		}

		// Revert restores the older content and records itself as a new version: actionType
		// restore, number 3.
		assertTrue(CODER.post("/api/ecode/version/revert", params("id", older, "appId", app)).json().getBooleanValue("api_status"));
		assertEquals("first", content(CODER, app, "v.js"));
		JSONObject restore = versions(app).getJSONObject(0);
		assertEquals("restore", restore.getString("actionType"));
		assertEquals(3, restore.getIntValue("version"));
	}

	@Test
	public void versionRulesAndRights() {
		String type = newType();
		String app = newApp(CODER, type, "VB");
		String other = newApp(CODER, type, "VC");
		addFile(app, "b.js", "b");
		addFile(other, "c.js", "c");
		add(app);
		add(other);
		String version = versions(app).getJSONObject(0).getString("id");
		String otherVersion = versions(other).getJSONObject(0).getString("id");

		// A second snapshot with nothing changed since the last answers 173, and an empty appId
		// answers 134.
		assertEquals("173", add(app).getString("code"));
		assertEquals("134", add("").getString("code"));
		assertEquals("134", CODER.get("/api/ecode/version/list", null).json().getString("code"));
		// Id 0 counts as missing (134); a version of another app answers 145, and comparing
		// versions of two different apps answers 172.
		assertEquals("134", CODER.post("/api/ecode/version/revert", params("id", "0", "appId", app)).json().getString("code"));
		assertEquals("145", CODER.post("/api/ecode/version/revert", params("id", otherVersion, "appId", app)).json().getString("code"));
		assertEquals("134", CODER.get("/api/ecode/version/compare", null).json().getString("code"));
		assertEquals("172", CODER.get("/api/ecode/version/compare", params("id", version, "otherId", otherVersion)).json().getString("code"));

		Client guest = HostTestSupport.as("guest");
		// One map carrying both appId and id is sent to all four endpoints.
		Map<String, String> p = new HashMap<String, String>();
		p.put("appId", app);
		p.put("id", version);
		assertNoRight("list", guest.get("/api/ecode/version/list", p).json());
		assertNoRight("add", guest.post("/api/ecode/version/add", p).json());
		assertNoRight("revert", guest.post("/api/ecode/version/revert", p).json());
		assertNoRight("compare", guest.get("/api/ecode/version/compare", p).json());
	}
}
