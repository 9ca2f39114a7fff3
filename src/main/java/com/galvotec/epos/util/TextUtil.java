package com.galvotec.epos.util;

/**
 * Checks on user-entered text.
 */
public class TextUtil {

	/**
	 * True for null and "".
	 */
	public static boolean isEmptyString(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * True when the text is one or more digits 0-9 and nothing else (no sign, no point).
	 */
	public static boolean isNumber(String s) {
		return s != null && s.matches("[0-9]+");
	}

	/**
	 * True for a decimal number such as "12.5", "12." or ".5" (no sign, no exponent).
	 */
	public static boolean isDouble(String s) {
		return s != null && s.matches("[0-9]+(\\.[0-9]*)?|\\.[0-9]+");
	}
}
