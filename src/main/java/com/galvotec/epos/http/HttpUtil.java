/*
 * Runs a two-step phone login and a few shared network helpers on a Volley request queue. A
 * loginBefore call posts the device and credential fields to the fixed host, reads tpassId, nodeId
 * and bgServerUrl from the reply, then posts the same field map with those two values added to
 * bgServerUrl's login endpoint. The login reply carries JSON and a cookie split by a "<cookies>"
 * marker; the cookie is kept in the application's args and sent as a Cookie header by later
 * requests, such as sendRequestId, which also needs bgServerUrl set by a login first. The last
 * callback passed to loginBefore is held in a field and is called when the login succeeds.
 */
package com.galvotec.epos.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.baidu.android.pushservice.PushManager;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.model.UserInfo;
import com.galvotec.epos.ui.MyApplication;
import com.galvotec.epos.ui.R;
import com.galvotec.epos.util.JsonUtil;
import com.galvotec.epos.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HttpUtil {
	/**
	 * Set by both IAutoLogin overloads of loginBefore and read when login succeeds, so a second
	 * login started on the same instance before the first returns replaces the first one's
	 * callback.
	 */
	private IAutoLogin mAutoLogin;
	/**
	 * Set only by the IAutoLogin2 overload; read by login2's success path and by the error
	 * listeners of that flow.
	 */
	private IAutoLogin2 mAutoLogin2;

	/**
	 * Receives the login reply's JSON part, with the cookie part already removed.
	 */
	public interface IAutoLogin{
		public void responseSuccessForAutoLogin(String response);
	}

	/**
	 * Callback for the flow that also reports request errors; success gets the JSON part of the
	 * login reply.
	 */
	public interface IAutoLogin2{
		public void responseErrorForAutoLogin2();

		public void responseSuccessForAutoLogin2(String response);
	}
	
	/**
	 * Starts the login chain with a fixed log type of 2; its login step never saves the user info
	 * to preferences.
	 */
	public void loginBefore(final Context context, String telephone, String hashCode, IAutoLogin autoLogin){
		mAutoLogin = autoLogin;
		final MyApplication app = (MyApplication) context.getApplicationContext();
		// The first step always goes to the fixed host; the second step's host comes from this
		// reply.
		String url = ServerURL.serverKorderHost + "/api/tuser/loginBefore";
		// Final so the listener can hand this same map to login, which adds tpassId and nodeId to
		// it, so the login body repeats every field sent here.
		final Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", telephone);
		params.put("password", hashCode);
		String appVersion = getVersionName(context);
		params.put("appVersion", appVersion);
		params.put("platform", "android");
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		params.put("appId", deviceId);
		String systemVersion = android.os.Build.VERSION.RELEASE;
		params.put("systemVersion", systemVersion);
		String phoneModel = android.os.Build.MODEL; 
		params.put("phoneModal", phoneModel);

		// Hard-coded here, while the typed overloads send the caller's type instead.
		params.put("logType", "2");
		// Both coordinates are always sent as the text "0".
		params.put("latitude","0");
		params.put("longitude","0");

		DataJsonRequest request = new DataJsonRequest(Request.Method.POST, url, new JSONObject(params), 
				new Response.Listener<String>() { 
			@Override 
			public void onResponse(String response) { 
				responseSuccessForLoginBefore(context, response, params);
			} 
		}, 
		new Response.ErrorListener() { 
			@Override 
			public void onErrorResponse(VolleyError error) {
			} 
		}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				String srcCookie = (String)app.getArg("cookie");
				if(srcCookie == null || "".equals(srcCookie)){

				}else{
					headers.put("Cookie", srcCookie);
				}
				return headers;
			}

		};
		// Enqueuing returns at once; everything after this happens in the Volley listeners.
		RequestQueueSingleton.getInstance(context).addToRequestQueue(request); 
	}
	
	/**
	 * Writes the returned bgServerUrl into the shared static before calling login, which builds
	 * its URL from that field, so this order must stay.
	 */
	private void responseSuccessForLoginBefore(Context context, String response, Map<String, String> params){
		String tpassId = JsonUtil.getJsonValueByKey(response, "tpassId");
		ServerURL.bgServerUrl = JsonUtil.getJsonValueByKey(response, "bgServerUrl");
		String nodeId = JsonUtil.getJsonValueByKey(response, "nodeId");
		login(context, params, tpassId, nodeId);
	}
	
	/**
	 * Same as the context version but carries the log type on so the login step can decide whether
	 * to save the user info.
	 */
	private void responseSuccessForLoginBefore(MyApplication app, String response, Map<String, String> params, final int type){
		String tpassId = JsonUtil.getJsonValueByKey(response, "tpassId");
		ServerURL.bgServerUrl = JsonUtil.getJsonValueByKey(response, "bgServerUrl");
		String nodeId = JsonUtil.getJsonValueByKey(response, "nodeId");
		login(app, params, tpassId, nodeId, type);
	}
	/**
	 * Same as above but continues into login2, the chain that reports errors to IAutoLogin2.
	 */
	private void responseSuccessForLoginBefore2(MyApplication app, String response, Map<String, String> params, final int type){
		String tpassId = JsonUtil.getJsonValueByKey(response, "tpassId");
		ServerURL.bgServerUrl = JsonUtil.getJsonValueByKey(response, "bgServerUrl");
		String nodeId = JsonUtil.getJsonValueByKey(response, "nodeId");
		login2(app, params, tpassId, nodeId, type);
	}

	/**
	 * Reads ServerURL.bgServerUrl at call time, so it depends on the value just stored by the
	 * loginBefore reply.
	 */
	private void login(final Context context, Map<String, String> params, String tpassId, String nodeId){
		String url = ServerURL.bgServerUrl + "/api/tuser/login";
		// Mutates the map passed in from loginBefore rather than a copy.
		params.put("tpassId", tpassId);
		params.put("nodeId", nodeId);
		DataJsonRequest request = new DataJsonRequest(Request.Method.POST, url, new JSONObject(params), 
				new Response.Listener<String>() { 
			@Override 
			public void onResponse(String response) { 
				MyApplication app = (MyApplication) context.getApplicationContext();
				responseSuccessForLogin(app, response); 
			} 
		}, 
		new Response.ErrorListener() { 
			@Override 
			public void onErrorResponse(VolleyError error) {
			} 
		});
		RequestQueueSingleton.getInstance(context).addToRequestQueue(request); 
	}
	/**
	 * The typed success handler it calls uses type to decide whether to save the user info.
	 */
	private void login(final MyApplication app, Map<String, String> params, String tpassId, String nodeId, final int type){
		String url = ServerURL.bgServerUrl + "/api/tuser/login";
		params.put("tpassId", tpassId);
		params.put("nodeId", nodeId);
		DataJsonRequest request = new DataJsonRequest(Request.Method.POST, url, new JSONObject(params), 
				new Response.Listener<String>() { 
			@Override 
			public void onResponse(String response) { 
				responseSuccessForLogin(app, type, response); 
			} 
		}, 
		new Response.ErrorListener() { 
			@Override 
			public void onErrorResponse(VolleyError error) {
			} 
		});
		RequestQueueSingleton.getInstance(app).addToRequestQueue(request); 
	}
	/**
	 * Unlike the other login methods, a failed request here also reaches the IAutoLogin2 callback.
	 */
	private void login2(final MyApplication app, Map<String, String> params, String tpassId, String nodeId, final int type){
		String url = ServerURL.bgServerUrl + "/api/tuser/login";
		params.put("tpassId", tpassId);
		params.put("nodeId", nodeId);
		DataJsonRequest request = new DataJsonRequest(Request.Method.POST, url, new JSONObject(params), 
				new Response.Listener<String>() { 
			@Override 
			public void onResponse(String response) { 
				responseSuccessForLogin2(app, type, response); 
			} 
		}, 
		new Response.ErrorListener() { 
			@Override 
			public void onErrorResponse(VolleyError error) {
				mAutoLogin2.responseErrorForAutoLogin2();
			} 
		});
		RequestQueueSingleton.getInstance(app).addToRequestQueue(request); 
	}
	/**
	 * Sends type as the log type, e.g. type 3 becomes "3", and type 3 later makes the login step
	 * save the user info.
	 */
	public void loginBefore(final Context context, String telephone, String hashCode, final int type, IAutoLogin autoLogin){
		mAutoLogin = autoLogin;
		final MyApplication app = (MyApplication) context.getApplicationContext();
		String url = ServerURL.serverKorderHost + "/api/tuser/loginBefore";
		final Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", telephone);
		params.put("password", hashCode);
		String appVersion = getVersionName(context);
		params.put("appVersion", appVersion);
		params.put("platform", "android");
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		params.put("appId", deviceId);
		String systemVersion = android.os.Build.VERSION.RELEASE;
		params.put("systemVersion", systemVersion);
		String phoneModel = android.os.Build.MODEL; 
		params.put("phoneModal", phoneModel);
		params.put("logType", type+"");
		params.put("latitude","0");
		params.put("longitude","0");

		DataJsonRequest request = new DataJsonRequest(Request.Method.POST, url, new JSONObject(params), 
				new Response.Listener<String>() { 
			@Override 
			public void onResponse(String response) { 
				responseSuccessForLoginBefore(app, response, params, type);
			} 
		}, 
		new Response.ErrorListener() { 
			@Override 
			public void onErrorResponse(VolleyError error) {
			} 
		}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				String srcCookie = (String)app.getArg("cookie");
				if(srcCookie == null || "".equals(srcCookie)){

				}else{
					headers.put("Cookie", srcCookie);
				}
				return headers;
			}

		};

		RequestQueueSingleton.getInstance(context).addToRequestQueue(request); 
	}
	/**
	 * Variant that reports a failed loginBefore or login request through responseErrorForAutoLogin2.
	 */
	public void loginBefore(final Context context, String telephone, String hashCode, final int type, IAutoLogin2 autoLogin2){
		// Must be set before the request goes out, since both its error listener and login2's
		// success path read this field.
		mAutoLogin2 = autoLogin2;
		final MyApplication app = (MyApplication) context.getApplicationContext();
		String url = ServerURL.serverKorderHost + "/api/tuser/loginBefore";
		final Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", telephone);
		params.put("password", hashCode);
		String appVersion = getVersionName(context);
		params.put("appVersion", appVersion);
		params.put("platform", "android");
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		params.put("appId", deviceId);
		String systemVersion = android.os.Build.VERSION.RELEASE;
		params.put("systemVersion", systemVersion);
		String phoneModel = android.os.Build.MODEL; 
		params.put("phoneModal", phoneModel);
		params.put("logType", type+"");
		params.put("latitude","0");
		params.put("longitude","0");

		DataJsonRequest request = new DataJsonRequest(Request.Method.POST, url, new JSONObject(params), 
				new Response.Listener<String>() { 
			@Override 
			public void onResponse(String response) { 
				responseSuccessForLoginBefore2(app, response, params, type);
			} 
		}, 
		new Response.ErrorListener() { 
			@Override 
			public void onErrorResponse(VolleyError error) {
				mAutoLogin2.responseErrorForAutoLogin2();
			} 
		}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				String srcCookie = (String)app.getArg("cookie");
				if(srcCookie == null || "".equals(srcCookie)){

				}else{
					headers.put("Cookie", srcCookie);
				}
				return headers;
			}

		};

		RequestQueueSingleton.getInstance(context).addToRequestQueue(request); 
	}
	
	/**
	 * Shared success path of the IAutoLogin2 chain.
	 */
	private void responseSuccessForLogin2(MyApplication app, final int type, String response){
		// For a reply "{json}<cookies>k=v", respon is "{json}" and cookie is "k=v"; only the text
		// between the first and any second marker is kept as the cookie.
		String respon = response.split("<cookies>")[0];
		String cookie = response.split("<cookies>")[1];
		// Stored under "cookie" so the getHeaders overrides in this class can send it on later
		// requests.
		app.putArg("cookie", cookie);
		UserInfo userInfo = JsonUtil.toObject(respon, UserInfo.class);
		// Push tags are built from the logged-in user's tpassId.
		setTags(app, userInfo.tpassId);
		// Only log type 3 saves the user info; other types leave preferences as they were.
		if(type == 3){ // 登录后存储 userInfo。
			PreferencesUtil.saveUserInfo(app, userInfo);//存userinfo;
		}
		// The rights come from the JSON part only, after the cookie was cut off.
		String rightsStr = JsonUtil.getJsonValueByKey(respon, "rights");
		List<String> rightList= JsonUtil.toJsonStrList(rightsStr);
		// The login's rights replace those the application held.
		app.addAllRightList(rightList);
		mAutoLogin2.responseSuccessForAutoLogin2(respon);	
	}
	/**
	 * Success path of the typed IAutoLogin chain; same steps as the IAutoLogin2 version except the
	 * callback it reports to.
	 */
	private void responseSuccessForLogin(MyApplication app, final int type, String response){
		String respon = response.split("<cookies>")[0];
		String cookie = response.split("<cookies>")[1];
		app.putArg("cookie", cookie);
		UserInfo userInfo = JsonUtil.toObject(respon, UserInfo.class);
		setTags(app, userInfo.tpassId);
		if(type == 3){ // 登录后存储 userInfo。
			PreferencesUtil.saveUserInfo(app, userInfo);//存userinfo;
		}
		String rightsStr = JsonUtil.getJsonValueByKey(respon, "rights");
		List<String> rightList= JsonUtil.toJsonStrList(rightsStr);
		app.addAllRightList(rightList);
		// Calls the IAutoLogin callback stored by the last loginBefore call on this instance.
		mAutoLogin.responseSuccessForAutoLogin(respon);
	}
	
	/**
	 * Used by the untyped loginBefore; it has no type, so it never saves the user info.
	 */
	private void responseSuccessForLogin(MyApplication app, String response){
		String respon = response.split("<cookies>")[0];
		String cookie = response.split("<cookies>")[1];
		app.putArg("cookie", cookie);
		UserInfo userInfo = JsonUtil.toObject(respon, UserInfo.class);
		setTags(app, userInfo.tpassId);

		String rightsStr = JsonUtil.getJsonValueByKey(respon, "rights");
		List<String> rightList= JsonUtil.toJsonStrList(rightsStr);
		app.addAllRightList(rightList);
		mAutoLogin.responseSuccessForAutoLogin(respon);
	}

	/**
	 * Turns the tag text into a list with Utils.getTagsList and registers it with the push service
	 * under the application context.
	 */
	private static void setTags(final Context context, String tag){
		List<String> tags = Utils.getTagsList(tag);
		PushManager.setTags(context.getApplicationContext(), tags);
	}
	/**
	 * Returns the installed version name, or an empty string when the package is not found, so
	 * appVersion can be sent empty.
	 */
	private static String getVersionName(Context context) {
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			// Looks up a fixed package name, not the context's own package.
			PackageInfo pi = pm.getPackageInfo("com.galvotec.epos.ui", 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Loads the image through the shared queue's ImageLoader, showing the logo drawable both
	 * before loading and on failure.
	 */
	public static void getImageByUrl(Context context, String imageUrl, ImageView imageView) {
		ImageLoader imageLoader = RequestQueueSingleton.getInstance(context).getImageLoader();
		// The view's current size caps the decoded bitmap; before layout both are 0, which Volley
		// treats as no limit.
		int width = imageView.getWidth();
		int height = imageView.getHeight();
		imageLoader.get(imageUrl, ImageLoader.getImageListener(imageView, R.drawable.kaidan_logo, R.drawable.kaidan_logo), width, height);
	}

	/**
	 * Same as above but with the caller's drawable as both placeholder and error image.
	 */
	public static void getImageByUrl(Context context, String imageUrl, ImageView imageView, int drawableId) {
		ImageLoader imageLoader = RequestQueueSingleton.getInstance(context).getImageLoader();
		int width = imageView.getWidth();
		int height = imageView.getHeight();
		imageLoader.get(imageUrl, ImageLoader.getImageListener(imageView, drawableId, drawableId), width, height);
	}


	/**
	 * Posts the request id to the background server; it needs bgServerUrl and the cookie stored by
	 * an earlier login.
	 */
	public static void sendRequestId(final Context context, final String requestId) {
		final MyApplication app = (MyApplication) context.getApplicationContext();
		// Built from the static bgServerUrl when this method is called.
		String url = ServerURL.bgServerUrl + "/api/system/updateRequestSuccess";
		DataRequestNotReturnCookie request = new DataRequestNotReturnCookie(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// 此处不做处理。
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failure is shown to the user as a short toast with the error's message.
				Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("requestId", requestId);
				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Same cookie rule as the login step: the header is sent only when a non-empty
				// cookie is stored.
				Map<String, String> headers = new HashMap<String, String>();
				String srcCookie = (String) app.getArg("cookie");
				if (srcCookie == null || "".equals(srcCookie)) {

				} else {
					headers.put("Cookie", srcCookie);
				}
				return headers;
			}
		};
		RequestQueueSingleton.getInstance(context).addToRequestQueue(request);
	}



	/**
	 * 判断是否有网络连接
	 */
	public static boolean isNetworkConnected(Context context) {
		// A null context, or no active network, gives false; otherwise the active network's
		// availability decides.
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}
}
