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
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley request that posts a JSON body and hands the listener a string built from the "data"
 * field, with the Set-Cookie header appended after a "<cookies>" marker.
 */
public class DataJsonRequest extends JsonRequest<String> {

	private Listener<String> mListener;

	public DataJsonRequest(int method, String url, JSONObject jsonRequest,
			Listener<String> listener, ErrorListener errorListener) {
		super(method, url, (jsonRequest == null) ? null : jsonRequest
				.toString(), listener, errorListener);
		this.mListener = listener;
		// Initial timeout is REQUEST_TIME_OUT = 20000 ms with one retry allowed; the retry() call
		// below bumps the timeout by the backoff multiplier and uses up that single retry before
		// any request is sent.
		RetryPolicy retryPolicy = new DefaultRetryPolicy(APPConstant.REQUEST_TIME_OUT,
				1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		try {
			retryPolicy.retry(new VolleyError("请求超时"));
		} catch (VolleyError e) {
			e.printStackTrace();
		}
		// getRetryPolicy below builds a fresh policy on each call, so the one set here is never
		// read through that method.
		setRetryPolicy(retryPolicy);
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		Response<String> result = null;
		try {
			Map<String,String> headers=response.headers;
			// Null when the response has no Set-Cookie header; the concatenation below then yields
			// the text "null" after the marker.
			String cookies=headers.get("Set-Cookie");
			String responseString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			// ResultCode->1001=执行正常 1003=SESSION超时
			// ResultMsg->返回的消息
			int resultCode = Integer.parseInt(JsonUtil.getJsonValueByKey(
					responseString, "resultcode"));
			// A non-numeric or missing resultcode makes parseInt throw NumberFormatException,
			// which this method does not catch.
			if (resultCode == 1001) {
				String data = "";
				JSONObject jo = null;
				try {
					jo = new JSONObject(responseString);
					// If "data" is missing or the body is not a JSON object, "resultmsg" is tried
					// next; jo is still null when the constructor itself threw, and the key helper
					// reads it then.
					data = jo.getString("data");
				} catch (JSONException e) {
					try {
						data = jo == null ? JsonUtil.getJsonValueByKey(responseString, "resultmsg") : jo.getString("resultmsg");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				// Callers split on "<cookies>" to separate the payload from the cookie header; a
				// payload containing that text would break the split.
				data=data+"<cookies>"+cookies;
				result = Response.success(data,
						HttpHeaderParser.parseCacheHeaders(response));
				
			} else if (resultCode == 1003) {
				// A session timeout is delivered as a success carrying a fixed marker string, so
				// listeners must check for it rather than rely on the error listener.
				result = Response.success("<session_time_out>",
						HttpHeaderParser.parseCacheHeaders(response));
			} else {
				String message = JsonUtil.getJsonValueByKey(responseString,
						"resultmsg");
				result = Response.error(new VolleyError(message));
			}

		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		}
		return result;
	}

	@Override
	protected void deliverResponse(String response) {
		mListener.onResponse(response);
	}

	@Override
	public RetryPolicy getRetryPolicy() {
		// Returns a new policy every time, so Volley never sees the state of an earlier attempt.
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
