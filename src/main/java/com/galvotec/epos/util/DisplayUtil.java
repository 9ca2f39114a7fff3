package com.galvotec.epos.util;

import android.content.Context;

/**
 * Unit conversions for the screen.
 */
public class DisplayUtil {

	/**
	 * dip to pixels, rounded to the nearest pixel.
	 */
	public static int dip2Px(Context context, float dip) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f);
	}
}
