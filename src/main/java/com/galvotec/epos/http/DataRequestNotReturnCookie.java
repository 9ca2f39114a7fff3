/*
 * Sends a Volley request with optional form parameters and turns the server's reply into a plain
 * string for one listener, leaving response headers out of the result. Constructors keep the
 * listener and parameter map and set a retry policy. Volley pulls the body from getParams and
 * timeouts from getRetryPolicy. parseNetworkResponse maps the numeric "resultcode" to a success
 * payload, a session-timeout marker or an error, and deliverResponse forwards success strings.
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

public class DataRequestNotReturnCookie extends Request<String> {

	private Listener<String> mListener;
	/**
	 * Form parameters for the body; null when the four-argument constructor is used.
	 */
	private Map<String, String> mParams;

	public DataRequestNotReturnCookie(int requestMethod, String url,
			Listener<String> listener, ErrorListener errorListener) {
		super(requestMethod, url, errorListener);
		this.mListener = listener;

		// Starts at APPConstant.REQUEST_TIME_OUT (T) with one retry; the retry() below adds T
		// times DEFAULT_BACKOFF_MULT of 1, giving 2T, and spends that retry, so a second timeout
		// fails the request.
		RetryPolicy retryPolicy = new DefaultRetryPolicy(APPConstant.REQUEST_TIME_OUT,
				1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		try {
			// A count of 1 against a limit of 1 still leaves an attempt, so this does not throw.
			retryPolicy.retry(new VolleyError("请求超时"));
		} catch (VolleyError e) {
			e.printStackTrace();
		}
		setRetryPolicy(retryPolicy);
	}

	public DataRequestNotReturnCookie(int method, String url,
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
		// Returns a new pre-retried policy on every call rather than the one set in the
		// constructor, so retry state never carries over between calls.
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
		// A null or empty map means Volley sends no body.
		return mParams;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		Response<String> result = null;
		try {
			// Uses the Content-Type charset, or ISO-8859-1 if none is named; a non-integer
			// resultcode throws NumberFormatException, which is not caught here.
			String responseString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			// ResultCode->1001=执行正常 1003=SESSION超时
			// ResultMsg->返回的消息
			int resultCode = Integer.parseInt(JsonUtil.getJsonValueByKey(
					responseString, "resultcode"));
			if (resultCode == 1001) {
				// Stays "" when neither "data" nor "resultmsg" can be read, and that empty string
				// is still delivered as a success.
				String data = "";
				JSONObject jo = null;
				try {
					jo = new JSONObject(responseString);
					data = jo.getString("data");
				} catch (JSONException e) {
					try {
						// jo is null when the body is not a JSON object; the key helper reads it then.
						data = jo == null ? JsonUtil.getJsonValueByKey(responseString, "resultmsg") : jo.getString("resultmsg");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				result = Response.success(data,
						HttpHeaderParser.parseCacheHeaders(response));
				
			} else if (resultCode == 1003) {
				// A session timeout goes to the success listener as this marker, so listeners must
				// compare against it.
				result = Response.success("<session_time_out>",
						HttpHeaderParser.parseCacheHeaders(response));
			} else {
				String message = JsonUtil.getJsonValueByKey(responseString,
						"resultmsg");
				// Any other code becomes a VolleyError with the body's resultmsg.
				result = Response.error(new VolleyError(message));
			}

		} catch (UnsupportedEncodingException e) {
			// Only the String decoding throws this, for an unsupported charset.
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
