/*
 * Stand-in for PushManager of the Baidu push SDK (com.baidu.android.pushservice), which is not on
 * Maven Central. There is no push service behind it: the tags set are only kept in this process.
 */
package com.baidu.android.pushservice;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the push tags of this device.
 */
public class PushManager {

	private static final Set<String> sTags = Collections.synchronizedSet(new LinkedHashSet<String>());

	public static void setTags(Context context, List<String> tags) {
		sTags.addAll(tags);
	}

	public static void delTags(Context context, List<String> tags) {
		sTags.removeAll(tags);
	}
}
