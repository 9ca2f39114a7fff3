/*
 * Sends a Volley request, optionally with form parameters, and turns the server's reply into a
 * string for one listener, with the response's Set-Cookie header appended on success. A
 * constructor stores the listener and optional parameter map and installs a retry policy. Volley
 * reads getParams for the body and getRetryPolicy for timeouts. parseNetworkResponse then picks a
 * success payload, a session-timeout marker or an error by the numeric "resultcode", and
 * deliverResponse forwards success strings.
 */
package com.galvotec.epos.http;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.galvotec.epos.data.APPConstant;
import com.galvotec.epos.util.JsonUtil;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataRequest extends Request<String> {

	private Listener<String> mListener;
	/**
	 * Form parameters for the body; stays null with the four-argument constructor.
	 */
	private Map<String, String> mParams;

	public DataRequest(int requestMethod, String url,
			Listener<String> listener, ErrorListener errorListener) {
		super(requestMethod, url, errorListener);
		this.mListener = listener;

		// Timeout starts at REQUEST_TIME_OUT = 20000 ms with one retry; calling retry() here raises
		// the timeout by the default backoff multiplier and uses up that single retry before the
		// request runs.
		RetryPolicy retryPolicy = new DefaultRetryPolicy(APPConstant.REQUEST_TIME_OUT,
				1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		try {
			retryPolicy.retry(new VolleyError("请求超时"));
		} catch (VolleyError e) {
			e.printStackTrace();
		}
		setRetryPolicy(retryPolicy);
	}

	/**
	 * Like the constructor above, but also keeps params, which getParams hands to Volley to encode
	 * as the body.
	 */
	public DataRequest(int method, String url,
			Listener<String> listener, ErrorListener errorListener,
			Map<String, String> params) {
		super(method, url, errorListener);
		this.mListener = listener;
		this.mParams = params;
		RetryPolicy retryPolicy = new DefaultRetryPolicy(APPConstant.REQUEST_TIME_OUT,
				1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		try {
			retryPolicy.retry(new VolleyError("请求超时"));
		} catch (VolleyError e) {
			e.printStackTrace();
		}
		setRetryPolicy(retryPolicy);
	}

	@Override
	public RetryPolicy getRetryPolicy() {
		// A new policy on each call, so the one set in the constructor is not what this returns;
		// each result has the doubled timeout and no retry left, and nothing carries over between
		// calls.
		RetryPolicy retryPolicy = new DefaultRetryPolicy(APPConstant.REQUEST_TIME_OUT,
				1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		try {
			retryPolicy.retry(new VolleyError("请求超时"));
		} catch (VolleyError e) {
			e.printStackTrace();
		}
		return retryPolicy;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// Volley sends a body only when this map is non-null and non-empty, so the four-argument
		// constructor sends no parameters.
		return mParams;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		Response<String> result = null;
		try {
			Map<String,String> headers=response.headers;
			// Null when the header is absent, which later appears as the text null after the
			// marker.
			String cookies=headers.get("Set-Cookie");
			// Decodes with the charset named in Content-Type, or ISO-8859-1 when none is named; a
			// resultcode that is not an integer throws NumberFormatException, which is not caught
			// here.
			String responseString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			// ResultCode->1001=执行正常 1003=SESSION超时
			// ResultMsg->返回的消息
			int resultCode = Integer.parseInt(JsonUtil.getJsonValueByKey(
					responseString, "resultcode"));
			if (resultCode == 1001) {
				// Stays "" if neither "data" nor "resultmsg" can be read, and the result is still
				// a success.
				String data = "";
				JSONObject jo = null;
				try {
					jo = new JSONObject(responseString);
					data = jo.getString("data");
				} catch (JSONException e) {
					try {
						// jo is null if the JSONObject constructor failed; the key helper reads it then.
						data = jo == null ? JsonUtil.getJsonValueByKey(responseString, "resultmsg") : jo.getString("resultmsg");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				// Example: data abc and a Set-Cookie of k=v give abc<cookies>k=v, so a reader
				// splits at <cookies> to get both parts.
				data=data+"<cookies>"+cookies;
				result = Response.success(data,
						HttpHeaderParser.parseCacheHeaders(response));
				
			} else if (resultCode == 1003) {
				// The session-timeout marker goes to the success listener with no cookies
				// appended.
				result = Response.success("<session_time_out>",
						HttpHeaderParser.parseCacheHeaders(response));
			} else {
				String message = JsonUtil.getJsonValueByKey(responseString,
						"resultmsg");
				// Any other code becomes a VolleyError with the body's resultmsg, sent to the
				// error listener.
				result = Response.error(new VolleyError(message));
			}

		} catch (UnsupportedEncodingException e) {
			// Only the String decoding throws this, for a charset the platform does not support.
			result = Response.error(new ParseError(e));
		}
		return result;

	}

	@Override
	protected void deliverResponse(String response) {
		// Volley calls this only for successful results.
		mListener.onResponse(response);
	}
}
