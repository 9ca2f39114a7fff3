/*
 * Sends a JSON object or array through Volley and turns the server's reply into a plain string for
 * one listener. Each constructor sends the argument's JSON text as the body, keeps the listener
 * and installs a retry policy. parseNetworkResponse reads the numeric "resultcode" and chooses a
 * success payload, a session-timeout marker or an error, and deliverResponse passes success
 * strings on. The success string is the payload alone; no response headers are added to it.
 */
package com.galvotec.epos.http;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.galvotec.epos.data.APPConstant;
import com.galvotec.epos.util.JsonUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataJsonRequestNotReturnCookie extends JsonRequest<String> {

	private Listener<String> mListener;

	public DataJsonRequestNotReturnCookie(int method, String url, JSONObject jsonRequest,
			Listener<String> listener, ErrorListener errorListener) {
		super(method, url, (jsonRequest == null) ? null : jsonRequest
				.toString(), listener, errorListener);
		this.mListener = listener;
		// The policy starts at APPConstant.REQUEST_TIME_OUT (call it T) with one retry allowed;
		// the retry() call below raises the timeout by DEFAULT_BACKOFF_MULT of 1, so T becomes 2T,
		// and spends that retry, so a later timeout fails the request without another attempt.
		RetryPolicy retryPolicy = new DefaultRetryPolicy(APPConstant.REQUEST_TIME_OUT,
				1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		try {
			// A retry count of 1 against a limit of 1 still counts as an attempt remaining, so
			// this call does not throw here.
			retryPolicy.retry(new VolleyError("请求超时"));
		} catch (VolleyError e) {
			e.printStackTrace();
		}
		setRetryPolicy(retryPolicy);
	}
	
	/**
	 * Same setup as the object constructor, but the body is the array's JSON text; a null array
	 * sends no body.
	 */
	public DataJsonRequestNotReturnCookie(int method, String url, JSONArray jsonRequest,
			Listener<String> listener, ErrorListener errorListener) {
		super(method, url, (jsonRequest == null) ? null : jsonRequest
				.toString(), listener, errorListener);
		this.mListener = listener;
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
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		Response<String> result = null;
		try {
			// Decodes with the charset named in Content-Type, or Volley's default ISO-8859-1 when
			// none is named; a resultcode that is not an integer makes the parse below throw
			// NumberFormatException, which this method does not catch.
			String responseString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			// ResultCode->1001=执行正常 1003=SESSION超时
			// ResultMsg->返回的消息
			int resultCode = Integer.parseInt(JsonUtil.getJsonValueByKey(
					responseString, "resultcode"));
			// If neither "data" nor "resultmsg" can be read, data stays "" and an empty string is
			// delivered as a success.
			if (resultCode == 1001) {
				String data = "";
				JSONObject jo = null;
				try {
					jo = new JSONObject(responseString);
					// If "data" is missing, "resultmsg" is tried next; when the body did not parse
					// at all, jo is null and the key helper reads it.
					data = jo.getString("data");
				} catch (JSONException e) {
					try {
						data = jo == null ? JsonUtil.getJsonValueByKey(responseString, "resultmsg") : jo.getString("resultmsg");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				result = Response.success(data,
						HttpHeaderParser.parseCacheHeaders(response));
				
			} else if (resultCode == 1003) {
				// A session timeout reaches the success listener as this marker text, not the
				// error listener, so a listener tells it apart by comparing against it.
				result = Response.success("<session_time_out>",
						HttpHeaderParser.parseCacheHeaders(response));
			} else {
				// Every other code becomes a VolleyError carrying the body's resultmsg, which goes
				// to the error listener.
				String message = JsonUtil.getJsonValueByKey(responseString,
						"resultmsg");
				result = Response.error(new VolleyError(message));
			}

		} catch (UnsupportedEncodingException e) {
			// Only the String decoding throws this, when the header names a charset the platform
			// does not support.
			result = Response.error(new ParseError(e));
		}
		return result;
	}

	@Override
	protected void deliverResponse(String response) {
		// Volley calls this only for successful results, so error responses never reach this
		// listener.
		mListener.onResponse(response);
	}

	@Override
	public RetryPolicy getRetryPolicy() {
		// Builds a new policy on every call rather than returning the one set in the constructor,
		// so each caller gets a 2T timeout with the single retry already spent, and no retry state
		// carries over between calls.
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
}
