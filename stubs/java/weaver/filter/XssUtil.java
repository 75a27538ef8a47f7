/* Stand-in for the host platform's XSS helper: put turns a value into a deterministic token safe in HTML. */
package weaver.filter;

import org.apache.commons.codec.digest.DigestUtils;

public class XssUtil {

	public String put(String value) {
		return DigestUtils.md5Hex(value == null ? "" : value);
	}
}
