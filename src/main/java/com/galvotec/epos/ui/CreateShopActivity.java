/*
 * Lets a logged-in user register a new shop: pick an avatar, upload it in the background, then
 * post the shop name, intro and uploaded file name to the server. The upload receiver stores the
 * server-side file name in mFileName, which createShop later sends, and isUploading blocks
 * registration while an upload is running. Server responses carry a body and a cookie separated by
 * the literal <cookies>; the cookie is kept in the application's arg store and sent as a Cookie
 * header on later requests. If the shop request reports a session timeout, a loginBefore then
 * login chain runs and ends by retrying createShop. After a successful registration an auto-login
 * runs, and its callback opens MainActivity.
 */
package com.galvotec.epos.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alexbbb.uploadservice.AbstractUploadServiceReceiver;
import com.alexbbb.uploadservice.UploadRequest;
import com.alexbbb.uploadservice.UploadService;
import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.android.pushservice.PushManager;
import com.makeramen.RoundedImageView;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataJsonRequest;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.model.FileName;
import com.galvotec.epos.model.UserInfo;
import com.galvotec.epos.util.DialogUtil;
import com.galvotec.epos.util.JsonUtil;
import com.galvotec.epos.util.TextUtil;
import com.galvotec.epos.util.ToastUtil;
import com.galvotec.epos.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IAutoLogin so that HttpUtil can report auto-login results back to this activity
 * through responseSuccessForAutoLogin.
 */
public class CreateShopActivity extends ExitActivity implements
		HttpUtil.IAutoLogin{

	private static final String TAG = "CreateShopActivity";
	
	/**
	 * Request code for the avatar picker; onActivityResult matches results against it.
	 */
	private static final int REQUEST_CODE_GET_IMAGE = 0;
	
	private RoundedImageView ivShopAvater;
	/**
	 * Local path of the picked image, taken from the picker result and handed to the upload
	 * request.
	 */
	private String mCaptureImagePath;
	private Button btnRegisterShop;
	
	//记录图片是否在上传过程中
	private boolean isUploading; 
	private ProgressBar pbUploadProgress;
	/**
	 * Server-side name of the uploaded image. It is set only when an upload completes with result
	 * code 1001, stays null until then, and is sent as the single entry of imageNames.
	 */
	private String mFileName;
	
	/**
	 * Set once registration succeeds, so the next auto-login success opens MainActivity; an
	 * auto-login callback that arrives while it is false opens nothing.
	 */
	private boolean isLoginAfterCreateShop;
	
	//上传服务监听器
	private final AbstractUploadServiceReceiver uploadReceiver = 
			new AbstractUploadServiceReceiver() {
		@Override
		public void onProgress(String uploadId, int progress) {
			// Progress is fed straight to the bar, and setting isUploading here as well keeps the
			// register button blocked for as long as events keep arriving.
			pbUploadProgress.setProgress(progress);
			isUploading = true;
			Log.i(TAG, "The progress of the upload with ID "
					+ uploadId + " is: " + progress);
		}
		@Override
		public void onError(String uploadId, Exception exception) {
			pbUploadProgress.setProgress(0);
			// Clearing the flag lets the user register after a failed upload; mFileName keeps
			// whatever it held before.
			isUploading = false;
			String message = "Error in upload with ID: " + uploadId + ". "
					+ exception.getLocalizedMessage();
			Log.e(TAG, message, exception);
		}
		@Override
		public void onCompleted(String uploadId, int serverResponseCode,
				String serverResponseMessage, String serverResponseData) {
			pbUploadProgress.setProgress(0);
			String message = "Upload with ID " + uploadId
					+ " is completed: " + serverResponseCode + ", "
					+ serverResponseMessage + "," + serverResponseData;
			Log.i(TAG, message);
			isUploading = false;
			// Only result code 1001 counts as success; any other code leaves mFileName unchanged,
			// so the shop is registered with the earlier image name, or with none.
			if("1001".equals(JsonUtil.getJsonValueByKey(
					serverResponseData,"resultcode"))) {
				JsonUtil.getJsonValueByKey(
						serverResponseData,"resultmsg");
				String data = JsonUtil.getJsonValueByKey(
						serverResponseData,"data");
				// The data field is itself JSON and is parsed into FileName to reach its filename.
				FileName fileName = JsonUtil.toObject(data, FileName.class);
				mFileName = fileName.filename;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_shop);
		initialWidgets();
	}
	
	/**
	 * Binds the views, starts an auto-login with the saved credentials and this activity as its
	 * callback, and wires the avatar, register and add-to-shop buttons.
	 */
	private void initialWidgets() {
		//上传图片的进度条
		pbUploadProgress = (ProgressBar)findViewById(R.id.pb_upload_progress);
		
		//设置店铺图标
		ivShopAvater = (RoundedImageView)findViewById(R.id.iv_shop_avater);
		ivShopAvater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CreateShopActivity.this, SelectAvaterActivity.class);
				startActivityForResult(intent, REQUEST_CODE_GET_IMAGE);
			}
		});
		
		final EditText etShopName = (EditText)findViewById(R.id.et_shop_name);
		final EditText etShopIntro = (EditText)findViewById(R.id.et_shop_intro);
		
		//获取登录的用户名(手机号)和密码
		String[] msg = PreferencesUtil.getLoginMsg(this);
		HttpUtil util = new HttpUtil();
		util.loginBefore(this, msg[0], msg[1], 3, this);
		
		btnRegisterShop = (Button)findViewById(R.id.btn_register_shop);
		btnRegisterShop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Registration waits for the image upload so that mFileName holds the uploaded
				// name before it is sent.
				if(isUploading) {
					Toast.makeText(CreateShopActivity.this, "图片正在上传。。。请稍候！", Toast.LENGTH_SHORT).show();
					return;
				}
				String shopName = etShopName.getText().toString();
				if(TextUtil.isEmptyString(shopName)) {
					Toast.makeText(CreateShopActivity.this, "店铺名不能为空！", Toast.LENGTH_SHORT).show();
					return;
				} else if(shopName.length() > 20) {
					Toast.makeText(CreateShopActivity.this, "店铺名的长度应小于20", Toast.LENGTH_SHORT).show();
					return;
				}
				String shopIntro = etShopIntro.getText().toString();
				if(shopIntro.length() > 2000)  {
					Toast.makeText(CreateShopActivity.this, "店铺介绍的长度应在小于2000",
							Toast.LENGTH_SHORT).show();
					return;
				}
				createShop(shopName, shopIntro);
			}
		});
		
		Button btnAddToShop = (Button)findViewById(R.id.btn_add_to_shop);
		btnAddToShop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CreateShopActivity.this, SearchShopActivity.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Builds a multipart POST to the upload endpoint under a random upload ID, with type 2 and the
	 * session cookie, and hands it to the upload service. Progress and the result come back
	 * through uploadReceiver, not through this method.
	 */
	private void uploadImage() {
		final String serverURL = ServerURL.bgServerUrl + "/api/file/upload";
		final String uploadID = UUID.randomUUID().toString();

		UploadRequest uploadRequest  = new UploadRequest(this, uploadID, serverURL);
		uploadRequest.setMethod("POST");
		
		// The form field name and the remote file name are fixed; only the local path changes
		// between uploads.
		uploadRequest.addFileToUpload(mCaptureImagePath, "123", "testcqz.jpg", "application/octet-stream");
		
		uploadRequest.addParameter("type", "2");
		uploadRequest.setNotificationConfig(R.drawable.kaidan_logo, getString(R.string.app_name),
				getString(R.string.uploading), getString(R.string.upload_success),
				getString(R.string.upload_error), false);
		
		//cookie
		String cookie = (String)((MyApplication)getApplication()).getArg("cookie");
		// The Cookie header is added only when a session cookie has been stored, for example by
		// responseSuccessForLogin.
		if(cookie != null && ! "".equals(cookie)) 
			uploadRequest.addHeader("Cookie", cookie);
		
		try {
			UploadService.startUpload(uploadRequest);
			// Set as soon as the upload is queued, so the register button is blocked before the
			// first progress event; if startUpload throws, the flag keeps its old value and only a
			// toast is shown.
			isUploading = true;
		} catch (Exception exc) {
			Toast.makeText(this, "Malformed upload request. " + exc.getLocalizedMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Posts the shop details to the register endpoint behind a non-cancelable loading dialog,
	 * which both response paths dismiss. responseSuccessForLogin calls it again after a session
	 * timeout, building a new request from the same name and intro.
	 */
	private void createShop(final String nodeName, final String memo) {
		final Dialog dialogLoading = DialogUtil.createLoadingDialog(this, "当前正在注册店铺，请耐心等待哦。");
		dialogLoading.setCancelable(false);
		dialogLoading.show();
		
		final MyApplication app = (MyApplication) getApplication();
		String url = ServerURL.bgServerUrl + "/api/node/register";
		
		JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put("nodeName", nodeName);
			// The memo is blanked when nodeName is empty, but the register button already rejects
			// empty names, so on that path the intro is sent.
			if(TextUtil.isEmptyString(nodeName))
				jsonRequest.put("memo", "");
			else
				jsonRequest.put("memo", memo);
			JSONArray arr = new JSONArray();
			arr.put(mFileName);
			jsonRequest.put("imageNames", arr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		DataJsonRequest jsonObjRequest = new DataJsonRequest(Method.POST,url, 
				jsonRequest, 
				new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				//增加判断，处理session过期的信息
				if("<session_time_out>".equals(response)) {
					String[] msg = PreferencesUtil.getLoginMsg(CreateShopActivity.this);
					login(msg[0], msg[1], nodeName, memo);
					loginBefore(msg[0], msg[1], nodeName, memo);
					dialogLoading.dismiss();
					return ;
				}
				
				responseSuccessForCreateShop(dialogLoading, response, app);
			}
			},
			new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					Toast.makeText(CreateShopActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
					dialogLoading.dismiss();
					responseErrorForCreateShop(error);
				}

			}) {
             // The cookie is read when Volley builds the request's headers, so it picks up
             // whatever value the app holds at that moment.
             @Override
             public Map<String, String> getHeaders() throws AuthFailureError {
            	 Map<String, String> headers = new HashMap<String, String>();
            	 String cookie = (String) app.getArg("cookie");
         		 if (cookie != null && !"".equals(cookie))
         			headers.put("Cookie", cookie);
                 return headers;
             }
		};

		RequestQueueSingleton.getInstance(this).addToRequestQueue(jsonObjRequest);
	}
	
	/**
	 * Splits the response into its JSON body and cookie, copies the new shop's fields into the
	 * saved UserInfo, then starts an auto-login and sets the flag that makes its callback open
	 * MainActivity.
	 */
	private void responseSuccessForCreateShop(Dialog dialogLoading, String response, 
			MyApplication app) {
		// The response is expected as the body, the literal <cookies>, then the cookie text, so
		// index 0 is the JSON and index 1 the cookie.
		String respon = response.split("<cookies>")[0];
		String cookie = response.split("<cookies>")[1];
		
		dialogLoading.dismiss();
		UserInfo user = PreferencesUtil.getUserInfo(app);
		user.bgNodeID = JsonUtil.getJsonValueByKey(respon, "bgNodeID");
		user.imageName = JsonUtil.getJsonValueByKey(respon, "imageName");
		user.imagePath = JsonUtil.getJsonValueByKey(respon, "imagePath");
		user.memo = JsonUtil.getJsonValueByKey(respon, "memo");
		user.nodeName = JsonUtil.getJsonValueByKey(respon, "nodeName");
		user.sysNodeID = JsonUtil.getJsonValueByKey(respon, "sysNodeID");
		// userstatus must be a numeric string, because Integer.parseInt throws
		// NumberFormatException on anything else.
		user.userstatus = Integer.parseInt(
				JsonUtil.getJsonValueByKey(respon, "userstatus"));
		
		PreferencesUtil.saveUserInfo(app, user);
		
		String[] msg = PreferencesUtil.getLoginMsg(this);
		new HttpUtil().loginBefore(this, msg[0], msg[1], this);
		this.isLoginAfterCreateShop = true; 
	}
	
	private void responseErrorForCreateShop(VolleyError error) {
	}
	
	//根据手机号和密码登录,并保存用户名
	private void loginBefore(String username, String password, final  String nodeName, final String memo) {

		if(!HttpUtil.isNetworkConnected(this)) {
			ToastUtil.showToast(this, "请连接网络");
			return ;
		}

		//手机号检验
		if(TextUtil.isEmptyString(username)) {
			return;
		}

		MyApplication app = (MyApplication) getApplication();
		String url = ServerURL.serverKorderHost + "/api/tuser/loginBefore";

		String md5 = password; // the saved login already holds the hash
		final Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", username);
		params.put("password", md5);
		
		//增加以下字段：
		String version = getVersionName();
		params.put("appVersion", version);
		params.put("platform", "android");
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = telephonyManager.getDeviceId();
		params.put("appId", deviceId);
		String systemVersion = android.os.Build.VERSION.RELEASE;
		params.put("systemVersion", systemVersion);
		String phoneModel = android.os.Build.MODEL;
		params.put("phoneModal", phoneModel);
		params.put("logType", "2");
		//获取位置
		double[] location = PreferencesUtil.getLoaction(this);
		params.put("latitude", location[0] + "");
		params.put("longitude", location[1] + "");
		
		final String phone = username;
		final String pass = password;
		
		DataJsonRequest jsonObjRequest = new DataJsonRequest(Method.POST,url, 
				new JSONObject(params), 
				new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				responseSuccessForLoginBefore(response, params, phone, pass, nodeName,  memo);
			}
		},  
		new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtil.showToast(CreateShopActivity.this, error.getMessage());
			}
		});

		RequestQueueSingleton.getInstance(this).addToRequestQueue(jsonObjRequest);

	}
	
	//loginBefore的回调,以进行login操作
	private void responseSuccessForLoginBefore(String response,
			final Map<String, String> params, String phone, String password, 
			String nodeName, String memo) {
		
		// The response supplies the pass ID, the node ID and a server URL. The URL overwrites the
		// static ServerURL.bgServerUrl, so login, createShop and uploadImage all use the new host
		// from then on.
		String tpassId = JsonUtil.getJsonValueByKey(response, "tpassId");
		ServerURL.bgServerUrl = JsonUtil.getJsonValueByKey(response, "bgServerUrl");
		String nodeId = JsonUtil.getJsonValueByKey(response, "nodeId");
		login(params, tpassId, nodeId, phone, password, nodeName, memo);
	} 
	
	//执行登录操作，先执行loginBefore请求操作，再login请求
	private void login(final Map<String, String> params, String tpassId, String nodeId, 
			final String tel, final String pass, final String nodeName, final String memo) {
		final MyApplication app = (MyApplication) getApplication();
		String url = ServerURL.bgServerUrl + "/api/tuser/login";

		// The map is the one loginBefore built, so these keys are added to that same object.
		params.put("tpassId", tpassId);
		params.put("nodeId", nodeId);
		DataJsonRequest jsonObjRequest = new DataJsonRequest(Method.POST,url, 
				new JSONObject(params), 
				new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				
				String[] msg = PreferencesUtil
						.getLoginMsg(CreateShopActivity.this);
				// Tags for the previously saved username are removed before saveLoginMsg
				// overwrites it below.
				if (!"".equals(msg[0])) {
					deleteTags(msg[0]);
				}
 
				//恢复到MainActivity时，再从SharedPreferences取出，则密码为加密过后的；
				//因此，先把该加密过后的密码存入params中。
				saveLoginMsg(tel, params.get("password"));
				
				//增加判断，处理session过期的信息
				if("<session_time_out>".equals(response)) {
					//先执行loginBefore再登录
					HttpUtil util = new HttpUtil();
					util.loginBefore(CreateShopActivity.this, tel, pass, CreateShopActivity.this);
					return ;
				}
				
				responseSuccessForLogin(app, response, nodeName, memo);
			}
		},  
		new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				responseErrorForLogin(error);
			}
		});

		RequestQueueSingleton.getInstance(this).addToRequestQueue(jsonObjRequest);

	}
	
	/**
	 * Returns the version name of the fixed package name given here; if that package is not found,
	 * the empty string is sent as appVersion.
	 */
	private String getVersionName() {
		PackageManager packageManager = this.getPackageManager();
		PackageInfo packageInfo;
		String versionName = "";
		try {
			packageInfo = packageManager.getPackageInfo("com.galvotec.epos.ui", 0);
			versionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	} 
	
	//执行登录操作
	private void login(String username, String password, final  String nodeName, final String memo) {

		//手机号检验
		if(TextUtil.isEmptyString(username)) {
			return;
		}

		final MyApplication app = (MyApplication) getApplication();
		String url = ServerURL.bgServerUrl + "/api/tuser/login";

		final String md5 = password; // the saved login already holds the hash
		final Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", username);
		params.put("password", md5);
		
		//增加以下字段：
		params.put("platform", "android");
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = telephonyManager.getDeviceId();
		params.put("appId", deviceId);
		String systemVersion = android.os.Build.VERSION.RELEASE;
		params.put("systemVersion", systemVersion);
		String phoneModel = android.os.Build.MODEL;
		params.put("phoneModal", phoneModel);
		params.put("logType", "2");
		//获取位置
		double[] location = PreferencesUtil.getLoaction(this);
		params.put("latitude", location[0] + "");
		params.put("longitude", location[1] + "");
		
		final String tel = username;
		DataJsonRequest jsonObjRequest = new DataJsonRequest(Method.POST,url, 
				new JSONObject(params), 
				new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				String[] msg = PreferencesUtil
				.getLoginMsg(CreateShopActivity.this);
				if (!"".equals(msg[0])) {
					deleteTags(msg[0]);
				}

				//恢复到MainActivity时，再从SharedPreferences取出，则密码为加密过后的；
				//因此，先把该加密过后的密码存入params中。
				saveLoginMsg(tel, md5);
				// only the loginBefore flow started beside this one goes on to createShop
				app.putArg("cookie", response.split("<cookies>")[1]);
			}
		},  
		new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				responseErrorForLogin(error);
			}
		});

		RequestQueueSingleton.getInstance(this).addToRequestQueue(jsonObjRequest);

	}
	
	private void setTags(String tags) {
		List<String> taglist = Utils.getTagsList(tags);			
		PushManager.setTags(getApplicationContext(), taglist);
	}
	
	/**
	 * Turns the username into a tag list with Utils.getTagsList and removes those tags from the
	 * push service for this application.
	 */
	private void deleteTags(String tags) {
		List<String> taglist = Utils.getTagsList(tags);			
		PushManager.delTags(getApplicationContext(), taglist);
	}
	
	/**
	 * Stores the cookie part of the response for the Cookie headers of later requests, then
	 * retries createShop with the original name and intro.
	 */
	private void responseSuccessForLogin(MyApplication app, String response,
			final  String nodeName, final String memo) {
		String json = response.split("<cookies>")[0];
		String cookie = response.split("<cookies>")[1];

		app.putArg("cookie", cookie);

		//创建站点
		createShop(nodeName, memo);
	}
	
	private void responseErrorForLogin(VolleyError error) {
	}
	
	/**
	 * Writes the phone number and password under the username and token keys of the private
	 * login_msg preferences; commit writes synchronously and returns whether the write succeeded.
	 */
	private boolean saveLoginMsg(String telephone, String password) {
		System.out.println(telephone);
		SharedPreferences preferences = 
				getSharedPreferences("login_msg", MODE_PRIVATE);
		boolean succ = preferences.edit().putString("username", telephone)
				.putString("token", password).commit();
		return succ;
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Upload events reach this activity only between onResume and onPause, because the
	    // receiver is registered here and unregistered in onPause.
	    uploadReceiver.register(this);
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    uploadReceiver.unregister(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK) {
			if(requestCode == REQUEST_CODE_GET_IMAGE) {
				mCaptureImagePath = data.getStringExtra("selected_avater");
				//开始把图片上传至服务器图片库
				if(! TextUtil.isEmptyString(mCaptureImagePath)) {
					uploadImage();
				}
				Uri imgUri = data.getParcelableExtra("selected_avater_uri");
				ivShopAvater.setImageURI(imgUri);
			}
			return ;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.create_shop, menu);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so it cannot leave this screen; other keys return false without
		// reaching the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return false;
	}

	@Override
	public void responseSuccessForAutoLogin(String response) {
		if(this.isLoginAfterCreateShop) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}
	}
	
}
