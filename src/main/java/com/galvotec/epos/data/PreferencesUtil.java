/*
 * Reads and writes small pieces of app state in separate private SharedPreferences files: user
 * info, the login name and token, first-use flags (global and per node id), the last location and
 * the server addresses. Every save uses commit(), which writes synchronously and returns whether
 * it succeeded. Every read falls back to an empty string, 0 or a fixed default when nothing was
 * stored. getServerURL and saveServerURL move values between these preferences and the static
 * fields of ServerURL.
 */
package com.galvotec.epos.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvotec.epos.model.UserInfo;

import java.util.HashSet;
import java.util.Set;

/***
 * 对UserInfo的保存和读取工具。
 */
public class PreferencesUtil {
	/**
	 * 保存UserInfo
	 * 
	 * @return boolean : true保存成功 false保存失败
	 */
	public static boolean saveUserInfo(Context context, UserInfo user) {
		SharedPreferences sp = context.getSharedPreferences(
				APPConstant.KEY_USER_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Some keys here are literal strings rather than APPConstant names; getUserInfo reads the
		// same literals, so a key changed in one method must be changed in the other.
		return editor.putString(APPConstant.KEY_NODE_NAME, user.nodeName)
				.putString("sysNodeID", user.sysNodeID)
				.putString(APPConstant.KEY_MEMO, user.memo)
				.putInt(APPConstant.KEY_USERSTATUS, user.userstatus)
				.putString("imagePath", user.imagePath)
				.putString("imageName", user.imageName)
				.putString("bgNodeID", user.bgNodeID)
				.putString("tpassId", user.tpassId)
				.commit();
	}

	/**
	 * 获取UserInfo
	 * 
	 * @return UserInfo : 未保存的字段为空字符串或0
	 */
	public static UserInfo getUserInfo(Context context) {
		UserInfo user = new UserInfo();
		SharedPreferences sp = context.getSharedPreferences(
				APPConstant.KEY_USER_INFO, Context.MODE_PRIVATE);
		user.nodeName = sp.getString(APPConstant.KEY_NODE_NAME, "");
		user.sysNodeID = sp.getString("sysNodeID", "");
		user.memo = sp.getString(APPConstant.KEY_MEMO, "");
		user.userstatus = sp.getInt(APPConstant.KEY_USERSTATUS, 0);
		user.imagePath = sp.getString("imagePath", "");
		user.imageName = sp.getString("imageName", "");
		user.bgNodeID = sp.getString("bgNodeID", "");
		user.tpassId = sp.getString("tpassId", "");
		return user;
	}

	/**
	 * 获取LogonMessage
	 *
	 * @return String[]:String[0] 用户名，String[1] token
	 */
	public static String[] getLoginMsg(Context context) {
		String[] loginMsg = new String[2];
		SharedPreferences sp = context.getSharedPreferences(APPConstant.KEY_LOGIN_MSG,
				Context.MODE_PRIVATE);
		loginMsg[0] = sp.getString(APPConstant.KEY_USERNAME, "");
		loginMsg[1] = sp.getString(APPConstant.KEY_TOKEN, "");
		return loginMsg;
	}

	/**
	 * 保存LogonMessage（用户名和token）
	 * 
	 * @return boolean : true保存成功 false保存失败
	 */
	public static boolean saveLoginMsg(Context context, String username,
			String token) {
		System.out.println(username);
		SharedPreferences sp = context.getSharedPreferences(APPConstant.KEY_LOGIN_MSG,
				Context.MODE_PRIVATE);
		return sp.edit().putString(APPConstant.KEY_USERNAME, username)
				.putString(APPConstant.KEY_TOKEN, token).commit();
	}

	/**
	 * Writes empty strings instead of removing the keys, so afterwards getLoginMsg returns the
	 * same empty values as if nothing had ever been saved.
	 */
	public static boolean clearLoginMsg(Context context) {
		SharedPreferences sp = context.getSharedPreferences(APPConstant.KEY_LOGIN_MSG,
				Context.MODE_PRIVATE);
		return sp.edit().putString(APPConstant.KEY_USERNAME, "")
				.putString(APPConstant.KEY_TOKEN, "").commit();
	}

	/***
	 * 查看用户是否从未进入过App
	 * 
	 * @return x=false 已经使用过App x=true 从未使用过App
	 */
	public static boolean isFirstUse(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				APPConstant.KEY_FIRST_USE, Context.MODE_PRIVATE);
		String flag = sp.getString(APPConstant.KEY_USE_FLAG, "");
		// Any non-empty stored flag means the app was used before; only a missing or empty value
		// returns true.
		return "".equals(flag);
	}

	public static void setNotFirstUse(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				APPConstant.KEY_FIRST_USE, Context.MODE_PRIVATE);
		sp.edit().putString(APPConstant.KEY_USE_FLAG, APPConstant.VALUE_FIRST_USE)
				.commit();
	}

	/***
	 * 查看用户是否从未登录过
	 * 
	 * @param sysNodeId
	 *            用户的节点ID，作为标志
	 * @return x=false 已经使用过App x=true 从未使用过App
	 */
	public static boolean isFirstUseForUser(Context context, String sysNodeId) {
		SharedPreferences sp = context.getSharedPreferences(
				APPConstant.KEY_FIRST_USE_FOR_USER, Context.MODE_PRIVATE);
		Set<String> sysNodeIdSet = sp.getStringSet(
				APPConstant.KEY_USE_FLAG_FOR_USER, new HashSet<String>());
		// Checks membership in the stored set of node ids: with {"A", "B"} stored, "C" returns
		// true and "A" returns false.
		return !sysNodeIdSet.contains(sysNodeId);
	}

	public static void setNotFirstUseForUser(Context context, String sysNodeId) {
		SharedPreferences sp = context.getSharedPreferences(
				APPConstant.KEY_FIRST_USE_FOR_USER, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// 复制一份，直接修改getStringSet返回的集合不会被写入
		Set<String> sysNodeIdSet = new HashSet<String>(sp.getStringSet(
				APPConstant.KEY_USE_FLAG_FOR_USER, new HashSet<String>()));
		// Adding an id that is already present leaves the set unchanged, so calling this twice has
		// no further effect.
		sysNodeIdSet.add(sysNodeId);
		editor.putStringSet(APPConstant.KEY_USE_FLAG_FOR_USER, sysNodeIdSet).commit();
	}

	/***
	 * 保存用户的当前位置，注意的是：<br/>
	 * -> 位置更新可能失败的，所以有的时候，用户的位置可能没有获取到，此时需要做相应的操作 <br/>
	 */
	public static boolean saveLoaction(Context context, double latitude,
			double longitude) {
		SharedPreferences sp = context.getSharedPreferences(APPConstant.KEY_LOCATION,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Doubles are turned into text by string concatenation, so 31.25 is stored as "31.25", and
		// getLoaction parses them back.
		return editor
				.putString(APPConstant.KEY_LATITUDE, latitude + "")
				.putString(APPConstant.KEY_LONGITUDE, longitude + "").commit();
	}

	public static double[] getLoaction(Context context) {
		double[] results = new double[] { 0, 0 };
		SharedPreferences sp = context.getSharedPreferences(APPConstant.KEY_LOCATION,
				Context.MODE_PRIVATE);
		// A missing latitude makes Double.parseDouble("") throw NumberFormatException before the
		// longitude is read, so both results stay 0. If only the longitude is missing, results[0]
		// holds the latitude and results[1] stays 0.
		try {
			results[0] = Double.parseDouble(sp.getString(APPConstant.KEY_LATITUDE,
					""));
			results[1] = Double.parseDouble(sp.getString(
					APPConstant.KEY_LONGITUDE, ""));
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		}

		return results;
	}

	/***
	 * 保存server_url
	 */
	public static boolean saveServerURL(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				APPConstant.KEY_SERVER_URL, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		// Saves the current static values. putString with null removes the key, so saving while
		// bgServerUrl is still null makes the next getServerURL fall back to VALUE_SERVER_URL.
		return editor
				.putString(APPConstant.KEY_SERVER_PATH, ServerURL.bgServerUrl)
				.putString(APPConstant.KEY_SERVER_NEW_PATH,
						ServerURL.serverNewHost).commit();
	}

	/***
	 * 获取server_url
	 */
	public static void getServerURL(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				APPConstant.KEY_SERVER_URL, Context.MODE_PRIVATE);
		// Must run before ServerURL.bgServerUrl is used, because that field starts as null; the
		// fallback for serverNewHost is the same address as its initial value in ServerURL.
		ServerURL.bgServerUrl = sp.getString(APPConstant.KEY_SERVER_PATH,
				APPConstant.VALUE_SERVER_URL);
		ServerURL.serverNewHost = sp.getString(
				APPConstant.KEY_SERVER_NEW_PATH, "http://203.0.113.57/phpeposapp");
	}
}
