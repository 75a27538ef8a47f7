/* Stand-in for the host platform's general helpers (second package): null/number conversion. */
package com.weaver.general;

public class Util {

	public static String null2String(Object s) {
		return weaver.general.Util.null2String(s);
	}

	public static int getIntValue(String v) {
		return weaver.general.Util.getIntValue(v);
	}

	public static int getIntValue(String v, int def) {
		return weaver.general.Util.getIntValue(v, def);
	}

	public static float getFloatValue(String v, float def) {
		return weaver.general.Util.getFloatValue(v, def);
	}
}
