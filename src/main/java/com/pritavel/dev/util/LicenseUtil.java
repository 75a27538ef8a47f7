package com.pritavel.dev.util;

import org.apache.commons.lang.StringUtils;

import ln.LN;

/**
 * This installation's licence facts, read from the host's licence (ln.LN). A blank customer id or
 * licence code is answered as null, so that no comparison and no contains test can pass on it; a
 * blank company name as "" (it is only URL-encoded into payloads).
 */
public class LicenseUtil {

	public static String getCid() {
		return nullIfBlank(licence().getCid());
	}

	public static String getLicenseCode() {
		return nullIfBlank(licence().getLicensecode());
	}

	public static String getCompanyName() {
		return StringUtils.defaultString(licence().getCompanyname());
	}

	/** The licence codes of this installation as one string (this server's code). */
	public static String licenseList() {
		return getLicenseCode();
	}

	/** Whether this is the maker's own installation: the licence says nothing of it, so never. */
	public static boolean isWeaver() {
		return false;
	}

	/** Whether this is one of the maker's internal installations: never, as for isWeaver. */
	public static boolean isWeaverN() {
		return false;
	}

	private static LN licence() {
		LN ln = new LN();
		ln.CkHrmnum();
		return ln;
	}

	private static String nullIfBlank(String value) {
		return StringUtils.isBlank(value) ? null : value;
	}
}
