package com.galvotec.epos.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON helpers on fastjson. Every method ignores a trailing "<cookies>..." part that the http
 * requests append to the payload, and none of them throws on bad input.
 */
public class JsonUtil {

	private static final String COOKIES_MARKER = "<cookies>";

	private static String stripCookies(String json) {
		if (json == null) {
			return null;
		}
		int index = json.indexOf(COOKIES_MARKER);
		return index == -1 ? json : json.substring(0, index);
	}

	/**
	 * Value of a top-level key as text: strings as they are, numbers and booleans as their text,
	 * objects and arrays as JSON text. Null when the key is missing or the text is not a JSON
	 * object.
	 */
	public static String getJsonValueByKey(String json, String key) {
		try {
			JSONObject jo = JSON.parseObject(stripCookies(json));
			Object value = jo == null ? null : jo.get(key);
			return value == null ? null : value.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Binds the JSON object to cls by field name; null for null, "null" or unparseable text.
	 */
	public static <T> T toObject(String json, Class<T> cls) {
		try {
			return JSON.parseObject(stripCookies(json), cls);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Binds a JSON array to a list of cls; always an ArrayList, empty when nothing can be read.
	 */
	public static <T> List<T> toObjectList(String jsonArray, Class<T> cls) {
		ArrayList<T> list = new ArrayList<T>();
		try {
			List<T> parsed = JSON.parseArray(stripCookies(jsonArray), cls);
			if (parsed != null) {
				list.addAll(parsed);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * A JSON array as a list of strings; always an ArrayList, empty when nothing can be read.
	 */
	public static List<String> toJsonStrList(String jsonArray) {
		return toObjectList(jsonArray, String.class);
	}
}
