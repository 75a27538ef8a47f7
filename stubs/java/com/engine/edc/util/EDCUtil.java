/* Stand-in for the host platform's data-center helpers. The stand-in has no virtual organisation, so nobody belongs to
 * a virtual sub company or department. */
package com.engine.edc.util;

import java.util.Random;

public class EDCUtil {

	private static final String CODE_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

	private static final Random RANDOM = new Random();

	/** null or "" (after toString). */
	public static boolean isEmpty(Object o) {
		return o == null || o.toString().isEmpty();
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	public static String getUUID() {
		return UUID.randomKey();
	}

	/** length random lower-case letters and digits. */
	public static String genRandomCode(int length) {
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < length; i++) {
			code.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
		}
		return code.toString();
	}

	/** -1: no virtual sub company. */
	public static int getVirtualSubCompany(int userId) {
		return -1;
	}

	/** -1: no virtual department. */
	public static int getVirtualDepartment(int userId) {
		return -1;
	}

	/** Whether seclevel lies within [min, max]; a missing bound does not limit. */
	public static boolean checkEdcShowLevel(int seclevel, Integer min, Integer max) {
		return (min == null || seclevel >= min) && (max == null || seclevel <= max);
	}
}
