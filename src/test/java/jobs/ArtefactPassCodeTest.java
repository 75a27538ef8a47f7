/*
 * Checks that the pass code stored in WEB-INF/code.key changes only through a correct update
 * request. A wrong old code or a confirmation that differs from the new code is refused with
 * message "1" and leaves the file as it was. After a valid change the old code stops working. The
 * original key is always written back at the end, and the key file must not be reachable over
 * HTTP.
 */
package jobs;

import static host.HostTestSupport.params;
import static host.HostTestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import host.HostTestSupport;
import host.HostTestSupport.Client;

/** The pass code of WEB-INF/code.key, changed through POST /api/ecode/updateCode. */
public class ArtefactPassCodeTest {

	/**
	 * All requests run as the "coder" user, who has the right to change the code.
	 */
	static final Client CODER = HostTestSupport.as("coder");

	static final File CODE_KEY = new File(HostTestSupport.root(), "WEB-INF/code.key");

	/** Only the matching old code with a confirmed new one changes the file; the file itself is not served. */
	@Test
	public void updateCodeChangesThePassCodeOnlyWhenOldMatchesAndNewIsConfirmed() throws IOException {
		String old = read(CODE_KEY);
		// The stored key is expected to be exactly 16 characters before anything is changed.
		assertEquals(16, old.length());
		try {
			assertEquals("1", update("wrong" + old, "n1", "n1"));
			assertEquals("1", update(old, "n1", "n2"));
			assertEquals(old, read(CODE_KEY));
			assertNotEquals("1", update(old, "n1", "n1"));
			assertEquals("n1", read(CODE_KEY));
			// Once the key is "n1", the former code no longer matches, so the request is refused.
			assertEquals("1", update(old, "n3", "n3"));
		} finally {
			// Restores the original bytes even when an assertion fails partway, so later tests and
			// runs start from the same key.
			Files.write(CODE_KEY.toPath(), old.getBytes(StandardCharsets.UTF_8));
		}
		// An anonymous GET of the key path must answer 404.
		assertEquals(404, HostTestSupport.anonymous().get("/WEB-INF/code.key", null).status);
	}

	/**
	 * Returns the "message" field of the JSON reply, which is "1" on refusal.
	 */
	static String update(String old, String code, String confirm) {
		return CODER.post("/api/ecode/updateCode", params("passwordold", old, "passwordnew", code, "confirmpassword", confirm)).json().getString("message");
	}
}
