/* Stand-in for the host platform's general helpers: null/number conversion, multi-language text, field separator. */
package weaver.general;

public class Util {

	public static String null2String(Object s) {
		return s == null ? "" : s.toString();
	}

	public static int getIntValue(String v) {
		return getIntValue(v, -1);
	}

	public static int getIntValue(String v, int def) {
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static float getFloatValue(String v, float def) {
		try {
			return Float.parseFloat(v.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * The part of a multi-language text ("~`~`7 text`~`8 text`~`~") for language langId; the first part when that
	 * language is missing; any other text unchanged.
	 */
	public static String formatMultiLang(String text, String langId) {
		if (text == null || !text.startsWith("~`~`") || !text.endsWith("`~`~") || text.length() < 8) {
			return text;
		}
		String[] parts = text.substring(4, text.length() - 4).split("`~`");
		for (String part : parts) {
			if (part.startsWith(langId + " ")) {
				return part.substring(langId.length() + 1);
			}
		}
		int blank = parts[0].indexOf(' ');
		return blank >= 0 ? parts[0].substring(blank + 1) : parts[0];
	}

	/** The field separator of stored-procedure parameter strings. */
	public static char getSeparator() {
		return (char) 2;
	}
}
