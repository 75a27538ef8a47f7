/* Stand-in for the host platform's data-center key generator. */
package com.engine.edc.util;

public class UUID {

	/** A random UUID as 32 hex digits. */
	public static String randomKey() {
		return java.util.UUID.randomUUID().toString().replace("-", "");
	}
}
