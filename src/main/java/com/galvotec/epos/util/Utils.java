package com.galvotec.epos.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Push-service helpers.
 */
public class Utils {

	/**
	 * Splits a comma-separated tag string into its non-empty, trimmed tags; null gives an empty list.
	 */
	public static List<String> getTagsList(String tags) {
		List<String> list = new ArrayList<String>();
		if (tags != null) {
			for (String tag : tags.split(",")) {
				if (tag.trim().length() > 0) {
					list.add(tag.trim());
				}
			}
		}
		return list;
	}
}
