/*
 * Holds the charset name "UTF-8" as a shared string constant.
 */
package com.pritavel.dev.util;

public class EncodeUtil {

	public static final String CODE_UTF8 = "UTF-8";
}
