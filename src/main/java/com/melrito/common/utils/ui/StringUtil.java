package com.melrito.common.utils.ui;

import java.net.URLDecoder;

public class StringUtil {

	private static final String INVALID_XML_CHARS = "[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]";

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** URL-decodes str in the given charset; a value that cannot be decoded is returned as it is. */
	public static String getURLDecode(String str, String charset) {
		try {
			return URLDecoder.decode(str, charset);
		} catch (Exception e) {
			return str;
		}
	}

	/** Drops the characters XML 1.0 does not allow. */
	public static String CleanInvalidXmlChars(String text) {
		if (text == null) return null;
		return text.replaceAll(INVALID_XML_CHARS, "");
	}

	/** Drops what a project name cannot hold: invalid XML characters and those beyond the BMP (emoji). */
	public static String getFilterString(String text) {
		String clean = CleanInvalidXmlChars(text);
		if (clean == null) return null;
		return clean.replaceAll("[^\\u0000-\\uFFFF]", "");
	}
}
