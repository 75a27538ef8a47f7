/* Stand-in for the host platform's security helpers: path check and safe XML parser settings. */
package weaver.security.util;

import org.jdom.input.SAXBuilder;

public class SecurityMethodUtil {

	/** false for a path with a NUL character or a ".." step; a blank path is valid. */
	public static boolean isValidPath(String path) {
		if (path == null) {
			return true;
		}
		if (path.indexOf('\0') >= 0) {
			return false;
		}
		for (String step : path.split("[/\\\\]")) {
			if ("..".equals(step.trim())) {
				return false;
			}
		}
		return true;
	}

	/** No external entities or DTDs are fetched. */
	public static void setSaxBuilderFeature(SAXBuilder builder) {
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}
}
