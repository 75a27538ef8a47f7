/* Stand-in for the host platform's mobile helpers: number parsing. */
package weaver.wechat.util;

public class Utils {

	public static int getIntValue(String v, int def) {
		return weaver.general.Util.getIntValue(v, def);
	}
}
