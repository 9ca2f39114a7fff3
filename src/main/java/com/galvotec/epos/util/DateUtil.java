package com.galvotec.epos.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date checks.
 */
public class DateUtil {

	/**
	 * True for a real calendar date written exactly as yyyy-MM-dd, e.g. "2015-02-28" but not
	 * "2015-02-30" or "2015-2-8".
	 */
	public static boolean isValidDate(String date) {
		if (date == null || !date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		format.setLenient(false);
		try {
			format.parse(date);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}
}
