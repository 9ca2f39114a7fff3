/*
 * Runs a background sync that refreshes the customer list and then the product catalogue from the
 * server. Each is a GET keyed by the device id, with type 1 on the user's first use and 2
 * afterwards. Replies arrive on Volley callbacks and database writes run on short-lived worker
 * threads. The handler on the main thread moves the sync from customers to products and fans out
 * requests for product pages 2 onward. Paged results are gathered in the service's counter and
 * list until every page is in; they are then merged and written once, after which the service
 * broadcasts completion, reports the request id and stops itself.
 */
package com.galvotec.epos.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.galvotec.epos.data.DataUtil;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataRequest;
import com.galvotec.epos.http.DataRequestNotReturnCookie;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.HttpUtil.IAutoLogin;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.model.CustomerNotImagePath;
import com.galvotec.epos.model.StyleInfo;
import com.galvotec.epos.model.UserInfo;
import com.galvotec.epos.ui.MyApplication;
import com.galvotec.epos.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateService extends Service {

	/**
	 * Pages parsed so far in this service instance, page 1 included; the paged path compares it
	 * with the page count to pick the final page.
	 */
	private int mPageNumber;
	/**
	 * Pages held until the final page arrives; only the paged path's final write reads them,
	 * through mergeStyleInfo.
	 */
	private List<StyleInfo> mStyleInfos = new ArrayList<>();
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 291 comes from the customer worker thread after the customer write and starts the
			// page-1 product request; 296 carries one later page, and the bundle defaults apply
			// only when a key is absent.
			if (msg.what == 291) {
				getProductListFromNetwork();
			} else if (msg.what == 296) {
				Bundle b = msg.getData();
				getProductListFromNetwork(b.getString("requstid", ""),
						b.getInt("pageNum", 1), b.getInt("pageSize", 1));
			}
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start command begins a fresh customer-then-product chain; the returned mode is the
		// base Service default.
		getCustomerListFromNetWork();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void getCustomerListFromNetWork() {

		TelephonyManager tm = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		final String appId = tm.getDeviceId();
		
		final MyApplication app = (MyApplication) getApplication();
		
		String url;
		
		// The first-use flag is cleared only once the product sync reaches its last page, so
		// customer fetches keep sending type 1 until then.
		if(PreferencesUtil.isFirstUseForUser(this, PreferencesUtil.getUserInfo(this).sysNodeID)){
			url = ServerURL.bgServerUrl + "/api/member/list" + "?"
					+ "appId" +"="+ appId + "&" + "type" + "=" + 1;
		}else{
			url = ServerURL.bgServerUrl + "/api/member/list" + "?"
					+ "appId" +"="+ appId + "&" + "type" + "=" + 2;
		}

		DataRequestNotReturnCookie request = new DataRequestNotReturnCookie(
				Method.GET, url, new Listener<String>() {

					@Override
					public void onResponse(String response) {
						responseSuccessForGetCustomerLsit(response);
					}

				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed customer fetch only shows a toast: no message 291 is sent, so
						// products are not fetched and the service is not stopped here.
						Toast.makeText(getApplicationContext(),
								error.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// The cookie held by the application is read at send time, so a cookie set by an
				// auto-login is picked up on the retried request; an empty or absent cookie sends
				// no Cookie header.
				Map<String, String> headers = new HashMap<String, String>();
				String srcCookie = (String) app
						.getArg("cookie");
				if (srcCookie != null && !"".equals(srcCookie)) {
					headers.put("Cookie", srcCookie);
				}
				return headers;
			}
		};

		// Volley waits up to 60 seconds and retries once, keeping the same timeout for the retry
		// because the backoff multiplier is 1.0.
		RetryPolicy retry = new DefaultRetryPolicy(60 * 1000, 1, 1.0f);
		request.setRetryPolicy(retry);
		RequestQueueSingleton.getInstance(getApplicationContext())
				.addToRequestQueue(request);

	}

	private void responseSuccessForGetCustomerLsit(String response) {
		// An expired session is answered with this exact marker; the stored login values are
		// replayed and the same request is sent again from the login callback.
		if ("<session_time_out>".equals(response)) {
			String[] LoginMsg = PreferencesUtil
					.getLoginMsg(getApplicationContext());
			new HttpUtil().loginBefore(getApplicationContext(), LoginMsg[0],
					LoginMsg[1], new IAutoLogin() {
						@Override
						public void responseSuccessForAutoLogin(String response) {
							getCustomerListFromNetWork();
						}
					});
		} else {
			updateCustomerDataBase(response);
		}
	}

	private void updateCustomerDataBase(final String response) {
		
		new Thread("Thread-updateCustomer"){
			public void run() {
				String imagePath = JsonUtil.getJsonValueByKey(response, "imagepath");
				String requestId = JsonUtil.getJsonValueByKey(response, "requstid");
				String sysNodeId = JsonUtil.getJsonValueByKey(response, "sysNodeId");
				String memberStr = JsonUtil.getJsonValueByKey(response, "members");
				List<CustomerNotImagePath> customerList = JsonUtil.toObjectList(memberStr, CustomerNotImagePath.class);
		
				boolean succ = DataUtil
						.updateCustomer(UpdateService.this, customerList, imagePath, sysNodeId);
				// The request id is reported only when the customer write succeeded, but the
				// product step starts either way.
				if(succ){
					HttpUtil.sendRequestId(getApplicationContext(), requestId);
				}
				// Posts to the handler so the product request is built on the handler's thread
				// rather than on this worker.
				handler.sendEmptyMessage(291);
			};
		}.start();
		
	}

	private void getProductListFromNetwork() {
		
		TelephonyManager tm = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		final String appId = tm.getDeviceId();

		final MyApplication app = (MyApplication) getApplication();
		
		UserInfo userInfo = PreferencesUtil.getUserInfo(UpdateService.this);
		
		boolean isFirstForUser = PreferencesUtil.isFirstUseForUser(UpdateService.this, userInfo.sysNodeID);
		
		String url = "";
		try {
			if(isFirstForUser){
				// Always asks for page 1; the reply's page count decides whether more pages are
				// fetched.
				url = ServerURL.bgServerUrl + "/api/product/pagelist"+"?"
						+"appId"+"="+appId+"&"+"type="+"1"+"&"+"pageNumber=1";
			}else{
				url = ServerURL.bgServerUrl + "/api/product/pagelist"+"?"
						+"appId"+"="+appId +"&"+"type="+"2"+"&"+"pageNumber=1";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		DataRequest request = new DataRequest(Method.GET, url,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						responseSuccessForGetProductList(response);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed first page shows a toast but does not stop the service, unlike
						// a failed later page.
						Toast.makeText(getApplicationContext(),
								error.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				String srcCookie = (String) app
						.getArg("cookie");
				if (srcCookie != null && !"".equals(srcCookie)) {
					headers.put("Cookie", srcCookie);
				}
				return headers;
			}

		};

		RetryPolicy retry = new DefaultRetryPolicy(60 * 1000, 1, 1.0f);
		request.setRetryPolicy(retry);

		RequestQueueSingleton.getInstance(getApplicationContext())
				.addToRequestQueue(request);

	}
	
	/**
	 * Fetches one later page; the arguments are final so the response and login-retry callbacks
	 * can resend or finish the same page.
	 */
	private void getProductListFromNetwork(final String requestid,final int pageNumber,final int pageCount) {
		
		TelephonyManager tm = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		final String appId = tm.getDeviceId();

		final MyApplication app = (MyApplication) getApplication();
		
		UserInfo userInfo = PreferencesUtil.getUserInfo(UpdateService.this);
		
		boolean isFirstForUser = PreferencesUtil.isFirstUseForUser(UpdateService.this, userInfo.sysNodeID);
		
		String url = "";
		try {
			if(isFirstForUser){
				url = ServerURL.bgServerUrl + "/api/product/pagelist"+"?"
						+"appId"+"="+appId+"&"+"type="+"1"+"&"+"pageNumber="+pageNumber;
			}else{
				url = ServerURL.bgServerUrl + "/api/product/pagelist"+"?"
						+"appId"+"="+appId +"&"+"type="+"2"+"&"+"pageNumber="+pageNumber;
			}
			
			// The first-use flag is cleared while building the last page's request. Page messages
			// are handled in order, so every earlier page was already built with the same type.
			if(pageNumber == pageCount){
				//最后一次请求
				PreferencesUtil.setNotFirstUseForUser(this, userInfo.sysNodeID);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		DataRequest request = new DataRequest(Method.GET, url,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The pageCount passed on here only feeds retries after a session timeout;
						// the final-page test in updateDatabase uses the count in the reply.
						responseSuccessForGetProductList(response,requestid,pageNumber,pageCount);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error){
						responseErrorForGetProductList(error);
						Toast.makeText(getApplicationContext(),
								error.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				String srcCookie = (String) app
						.getArg("cookie");
				if (srcCookie != null && !"".equals(srcCookie)) {
					headers.put("Cookie", srcCookie);
				}
				return headers;
			}

		};

		RetryPolicy retry = new DefaultRetryPolicy(60 * 1000, 1, 1.0f);
		request.setRetryPolicy(retry);

		RequestQueueSingleton.getInstance(getApplicationContext())
				.addToRequestQueue(request);

	}

	private void responseErrorForGetProductList(VolleyError error) {
		// A page that fails never counts, so the sync can't finish: the service stops without
		// writing the cached pages or reporting the request id.
		stopSelf();
	}
	
	private void responseSuccessForGetProductList(String response,final String requrestid,final int pageNumber,final int pageCount) {
		if ("<session_time_out>".equals(response)) {
			String[] LoginMsg = PreferencesUtil
					.getLoginMsg(getApplicationContext());
			new HttpUtil().loginBefore(getApplicationContext(), LoginMsg[0],
					LoginMsg[1], new IAutoLogin() {
						@Override
						public void responseSuccessForAutoLogin(
								String response) {
							getProductListFromNetwork(requrestid,pageNumber,pageCount);
						}
					});
		} else {
		    // Only the text before the first "<cookies>" marker is parsed as JSON; the rest is
		    // dropped.
		    String respon = response.split("<cookies>")[0];
			updateDatabase(respon,requrestid,pageNumber,pageCount);
		}
	}

	private void updateDatabase(final String respon,final String requestid,final int pageNumber,final int pageCount) {
		
		new Thread("Thread-updateProduct"){
			public void run() {
				StyleInfo styleInfo = JSON.parseObject(respon, StyleInfo.class);
				// A reply without a styles list ends this thread without counting the page, so
				// this page never moves the counter toward the page count.
				if(styleInfo.styles == null){
					interrupt();
					return;
				}
				// Page threads run in parallel; each counts its page and caches or merges under the
				// service's lock. The page that brings the counter to pageCount does the final
				// write, whatever its own page number is.
				synchronized (UpdateService.this) {
					mPageNumber = mPageNumber + 1;
					Log.d("page_number","mPageNumber="+mPageNumber+"  count="+styleInfo.pageCount +"  pageNumber="+styleInfo.pageNumber);
					Log.d("styleList","第"+styleInfo.pageNumber +"页 返回的styles="+styleInfo.styles.size());
					// With pageCount 3, page 1 leaves the counter at 1. If page 3 then arrives
					// first, it makes 2 and is cached; page 2 makes 3 and merges pages 1 and 3
					// into itself.
					if(mPageNumber == styleInfo.pageCount){
					
						StyleInfo style = mergeStyleInfo(mStyleInfos,styleInfo);
					
						Log.d("styleList","接收的StyleDetailList大小="+styleInfo.styles.size());
					
						boolean isSucc = DataUtil.updateStyle(getApplicationContext(),style);
									
						if(isSucc){
							//通知下载任务结束
							Intent intent = new Intent(
									"com.galvotec.epos.ACTION_UPDATE_PRODUCT_FINISHED");
							sendBroadcast(intent);
							// The request id sent is the one in the final page's reply, not the
							// requestid argument.
							HttpUtil.sendRequestId(getApplicationContext(), styleInfo.requstid);
						}
					
						// The service stops here even when the write fails, and in that case the
						// request id is not reported.
						stopSelf();
					
					}else{
						mStyleInfos.add(styleInfo);
					}
				}
			}
			
		}.start();
		
	}

	/**
	 * Appends every cached page's styles onto the final page's own list and returns that same
	 * object. The final page's other fields, such as its request id, describe the merged result.
	 * Its own styles come first, then the cached ones in arrival order.
	 */
	private StyleInfo mergeStyleInfo(List<StyleInfo> styleInfos, StyleInfo style){
		
		for(StyleInfo styleInfo : styleInfos){
			
			Log.d("styleList","遍历styleInfoList的styles="+styleInfo.styles.size());
			
			style.styles.addAll(styleInfo.styles);
		}
		
		return style;
		
	}
	
	private void responseSuccessForGetProductList(String response) {
		if ("<session_time_out>".equals(response)) {
			String[] LoginMsg = PreferencesUtil
					.getLoginMsg(getApplicationContext());
			new HttpUtil().loginBefore(getApplicationContext(), LoginMsg[0],
					LoginMsg[1], new IAutoLogin() {
						@Override
						public void responseSuccessForAutoLogin(
								String response) {
							getProductListFromNetwork();
						}
					});
		} else {
		     String respon = response.split("<cookies>")[0];
			updateDatabase(respon);
		}
	}

	private void updateDatabase(final String respon) {
		
		new Thread("Thread-updateProduct"){
			public void run() {
				StyleInfo styleInfo = JSON.parseObject(respon, StyleInfo.class);
				if(styleInfo.styles == null){
					interrupt();
					return;
				}
				mPageNumber = mPageNumber + 1;
				Log.d("page_number","mPageNumber="+mPageNumber);
				// Page 1 is the only page when its number reaches the count, for example a count
				// of 1, or 0 for an empty catalogue.
				if(styleInfo.pageNumber >= styleInfo.pageCount){

					boolean isSucc = DataUtil.updateStyle(getApplicationContext(),styleInfo);
					
					// An empty single page counts as finished even if the write reports failure.
					if(isSucc || styleInfo.styles.size() == 0){
						//通知下载任务结束
						Intent intent = new Intent(
								"com.galvotec.epos.ACTION_UPDATE_PRODUCT_FINISHED");
						sendBroadcast(intent);
						HttpUtil.sendRequestId(getApplicationContext(), styleInfo.requstid);
					}
					
					UserInfo userInfo = PreferencesUtil.getUserInfo(getApplicationContext());
					// Unlike the paged path, the first-use flag is cleared here after the write,
					// whether or not it succeeded.
					PreferencesUtil.setNotFirstUseForUser(getApplicationContext(), userInfo.sysNodeID);
					
					stopSelf();
					
				}else{
				    Log.d("styleList","第"+styleInfo.pageNumber +"页 返回的styles="+styleInfo.styles.size());
					mStyleInfos.add(styleInfo);
					// Queues one 296 message per remaining page. With page 1 of 4, pages 2, 3 and
					// 4 are requested, each carrying the total of 4 so the last one can be
					// recognised.
					for(int i=styleInfo.pageNumber+1;i <= styleInfo.pageCount;i++ ){
						Message msg = new Message();
						msg.what = 296;
						Bundle b = new Bundle();
						b.putString("requstid",styleInfo.requstid);
						b.putInt("pageNum", i);
						b.putInt("pageSize", styleInfo.pageCount);
						msg.setData(b);
						handler.sendMessage(msg);
					}
				}
			}
			
		}.start();
		
	}

}
