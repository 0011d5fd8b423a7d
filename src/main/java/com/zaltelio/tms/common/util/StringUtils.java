package com.zaltelio.tms.common.util;

public class StringUtils {

	/** True for null or "". */
	public static boolean isNull(String str) {
		// A string of only spaces is not null here.
		return str == null || str.isEmpty();
	}

	/** The string, or "" for null. */
	public static String validString(String str) {
		return str == null ? "" : str;
	}
}
