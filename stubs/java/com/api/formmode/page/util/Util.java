/* Stand-in for the host platform's form-mode page helpers. */
package com.api.formmode.page.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class Util {

	public static String null2String(Object o) {
		return weaver.general.Util.null2String(o);
	}

	/** The parts of s between separators, as a list that can be changed; empty for null or "". */
	public static List<String> splitString2List(String s, String separator) {
		if (s == null || s.isEmpty()) {
			return new ArrayList<String>();
		}
		return new ArrayList<String>(Arrays.asList(s.split(Pattern.quote(separator))));
	}
}
