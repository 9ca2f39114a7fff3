package com.galvotec.epos.util;

import com.galvotec.epos.model.Clerk;
import com.galvotec.epos.model.Customer;
import com.galvotec.epos.model.StyleDetail;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.List;

/**
 * Pinyin letters for the A-Z index. A letter is the upper-case first letter of a short code (or of
 * a Chinese character's pinyin); anything else, such as the catch-all '~', is shown under '#'.
 */
public class StringMatcher {

	private static char firstLetter(char c) {
		if (c >= 'a' && c <= 'z') {
			return (char) (c - 'a' + 'A');
		}
		if (c >= 'A' && c <= 'Z') {
			return c;
		}
		String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
		if (pinyins != null && pinyins.length > 0 && pinyins[0].length() > 0) {
			char p = pinyins[0].charAt(0);
			if (p >= 'a' && p <= 'z') {
				return (char) (p - 'a' + 'A');
			}
		}
		return '#';
	}

	/**
	 * One-letter header for a short code: "A".."Z", or "#" for anything else (empty included).
	 */
	public static String getFirstPingYinFromShortCode(String shortCode) {
		if (TextUtil.isEmptyString(shortCode)) {
			return "#";
		}
		return String.valueOf(firstLetter(shortCode.charAt(0)));
	}

	public static String getFirstPingYinFromStyleDetail(StyleDetail styleDetail) {
		return getFirstPingYinFromShortCode(styleDetail.shortCode);
	}

	/**
	 * Section letters: each distinct letter once, in list order, with '#' last when any entry has
	 * no letter (the adapters put unknown first letters in the last section).
	 */
	private static String sections(StringBuilder letters, boolean hasOther) {
		if (hasOther) {
			letters.append('#');
		}
		return letters.toString();
	}

	private static boolean addLetter(StringBuilder letters, String letter) {
		if ("#".equals(letter)) {
			return true;
		}
		if (letters.indexOf(letter) == -1) {
			letters.append(letter);
		}
		return false;
	}

	public static String getFirstPinYinListClerk(List<Clerk> clerks) {
		StringBuilder letters = new StringBuilder();
		boolean hasOther = false;
		for (Clerk clerk : clerks) {
			hasOther |= addLetter(letters, getFirstPingYinFromShortCode(clerk.shortCode));
		}
		return sections(letters, hasOther);
	}

	public static String getFirstPinYinListCustomer(List<Customer> customers) {
		StringBuilder letters = new StringBuilder();
		boolean hasOther = false;
		for (Customer customer : customers) {
			hasOther |= addLetter(letters, getFirstPingYinFromShortCode(customer.shortCode));
		}
		return sections(letters, hasOther);
	}

	public static String getFirstPinYinListStyleDetail(List<StyleDetail> styles) {
		StringBuilder letters = new StringBuilder();
		boolean hasOther = false;
		for (StyleDetail style : styles) {
			hasOther |= addLetter(letters, getFirstPingYinFromStyleDetail(style));
		}
		return sections(letters, hasOther);
	}

	/**
	 * Short code of a name: the upper-case first pinyin letter of each Chinese character, with
	 * letters and digits kept. A name that yields nothing gets "~", the catch-all code.
	 */
	public static String getPingYinToShortCode(String name) {
		StringBuilder sb = new StringBuilder();
		if (name != null) {
			for (char c : name.toCharArray()) {
				if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
					sb.append(Character.toUpperCase(c));
				} else {
					char letter = firstLetter(c);
					if (letter != '#') {
						sb.append(letter);
					}
				}
			}
		}
		return sb.length() == 0 ? "~" : sb.toString();
	}
}
