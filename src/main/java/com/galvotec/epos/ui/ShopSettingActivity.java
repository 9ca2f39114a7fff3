/*
 * Edits the signed-in user's shop name, description and avatar, starting from the UserInfo passed
 * in the intent. Choosing an avatar opens SelectAvaterActivity; its result starts a background
 * upload through UploadService, and the upload receiver's completion callback stores the server's
 * file name in mFileName. Saving is blocked while isUploading is set, because mFileName is only
 * final once the upload ends. After validation, saveShop POSTs the name, description and file
 * name. On success it returns RESULT_OK and finishes; on a session-timeout reply it logs in again
 * and responseSuccessForAutoLogin repeats the save with the stored fields.
 */
package com.galvotec.epos.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alexbbb.uploadservice.AbstractUploadServiceReceiver;
import com.alexbbb.uploadservice.UploadRequest;
import com.alexbbb.uploadservice.UploadService;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataJsonRequestNotReturnCookie;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.model.FileName;
import com.galvotec.epos.model.UserInfo;
import com.galvotec.epos.util.JsonUtil;
import com.galvotec.epos.util.TextUtil;
import com.galvotec.epos.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 店铺设置界面
 *
 */
public class ShopSettingActivity extends ExitActivity implements HttpUtil.IAutoLogin {

	private static final String TAG = "CreateShopActivity";

	/**
	 * Request code for the avatar picker, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_GET_IMAGE = 0;

	/**
	 * Local path of the picked image, which is the source file for the upload.
	 */
	private String mCaptureImagePath;
	private String shopName;
	private String shopIntro;

	/**
	 * Server-side avatar file name sent on save. It starts as the user's current image, and a
	 * successful upload replaces it.
	 */
	private String mFileName;

	/**
	 * Set true when an upload starts; its completion or error clears it.
	 */
	private boolean isUploading;

	private ProgressBar pbUploadProgress;
	private ImageView ivShopAvater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_setting);

		initialWidgets();
	}

	private void initialWidgets() {
		UserInfo user = (UserInfo) getIntent().getSerializableExtra(
				"user_info");

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("店铺设置");

		pbUploadProgress = (ProgressBar) findViewById(R.id.pb_upload_progress);
		ivShopAvater = (ImageView) findViewById(R.id.iv_shop_avater);

		final EditText etShopName = (EditText) findViewById(R.id.et_shop_name);
		final EditText etShopDescription = (EditText) findViewById(R.id.et_shop_description);

		// The existing avatar is loaded only when the user already has one; otherwise mFileName
		// stays null.
		if (!TextUtil.isEmptyString(user.imageName)) {
			mFileName = user.imageName;
			// 获取店铺头像
			HttpUtil.getImageByUrl(this, user.imagePath + user.imageName,
					ivShopAvater);
		}

		ivShopAvater.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 选择头像
				Intent intent = new Intent(ShopSettingActivity.this,
						SelectAvaterActivity.class);
				// The picked image comes back through onActivityResult under
				// REQUEST_CODE_GET_IMAGE.
				startActivityForResult(intent, REQUEST_CODE_GET_IMAGE);
			}
		});

		etShopName.setText(user.nodeName);
		etShopDescription.setText(user.memo);

		Button btnSaveShop = (Button) findViewById(R.id.btn_save_shop);
		btnSaveShop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving while an upload is in flight would send the old file name, so the click
				// only shows a toast until the receiver clears the flag.
				if (isUploading) {
					Toast.makeText(ShopSettingActivity.this, "图片正在上传。。。请稍候！",
							Toast.LENGTH_SHORT).show();
				} else {
					// 保存店铺的名称和简介
					shopName = etShopName.getText().toString();

					// The name must be non-empty and at most 20 characters; a 21-character name is
					// rejected here.
					if (TextUtil.isEmptyString(shopName)) {
						Toast.makeText(ShopSettingActivity.this,
								"店铺名不能为空！", Toast.LENGTH_SHORT).show();
					} else if (shopName.length() > 20) {
						Toast.makeText(ShopSettingActivity.this,
								"店铺名的长度应小于20", Toast.LENGTH_SHORT).show();
					} else {
						shopIntro = etShopDescription.getText().toString();
						// The description may be empty but may not exceed 2000 characters.
						if (shopIntro.length() > 2000) {
							Toast.makeText(ShopSettingActivity.this,
									"店铺介绍的长度应在小于2000", Toast.LENGTH_SHORT)
									.show();
						} else {
							// shopName and shopIntro are kept in fields so
							// responseSuccessForAutoLogin can repeat this save after a re-login.
							saveShop(shopName, shopIntro, mFileName);
						}
					}
				}
			}
		});
	}

	/**
	 * 保存店铺信息
	 */
	private void saveShop(String nodeName, String memo, String imageNames) {
		final MyApplication app = (MyApplication) getApplication();

		String url = ServerURL.bgServerUrl + "/api/node/update";

		JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put("nodeName", nodeName);// 店铺名称
			jsonRequest.put("memo", memo);// 店铺介绍

			// The server expects imageNames as an array, so the single file name is wrapped in a
			// one-element JSONArray.
			JSONArray arr = new JSONArray();
			arr.put(imageNames);
			jsonRequest.put("imageNames", arr);// 店铺头像（文件名称）
		} catch (JSONException e) {
			e.printStackTrace();
		}

		DataJsonRequestNotReturnCookie request = new DataJsonRequestNotReturnCookie(
				Request.Method.POST, url, jsonRequest,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The literal body "<session_time_out>" means the session has expired; in
						// that case this activity logs in again and the save is repeated through
						// responseSuccessForAutoLogin.
						if ("<session_time_out>".equals(response)) {
							String[] loginMsg = PreferencesUtil
									.getLoginMsg(ShopSettingActivity.this);
							new HttpUtil().loginBefore(ShopSettingActivity.this,
									loginMsg[0], loginMsg[1],
									ShopSettingActivity.this);
						} else {
							// Any other body counts as success, and the reply text itself is shown
							// to the user.
							ToastUtil.showToast(ShopSettingActivity.this,
									response);

							// 保存成功后返回结果
							setResult(Activity.RESULT_OK);
							finish();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.showToast(ShopSettingActivity.this,
								error.getMessage());
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Sends the cookie stored in the application, and only when it is non-empty.
				Map<String, String> headers = new HashMap<String, String>();
				String srcCookie = (String) app.getArg("cookie");
				if (srcCookie != null && !"".equals(srcCookie)) {
					headers.put("Cookie", srcCookie);
				}
				return headers;
			}
		};

		RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
	}

	/**
	 * 上传头像文件
	 */
	private void uploadImage() {
		String serverUrlString = ServerURL.bgServerUrl
				+ "/api/file/upload";
		// A random UUID gives each upload its own ID, which the receiver callbacks report back.
		final UploadRequest request = new UploadRequest(this, UUID
				.randomUUID().toString(), serverUrlString);

		request.addFileToUpload(mCaptureImagePath, "123", "testcqz.jpg",
				"application/octet-stream");
		request.addParameter("type", "2");

		// 这些内容显示在系统的上传通知中
		request.setNotificationConfig(R.drawable.kaidan_logo,
				getString(R.string.app_name), getString(R.string.uploading),
				getString(R.string.upload_success),
				getString(R.string.upload_error), false);

		final MyApplication app = (MyApplication) getApplication();
		String srcCookie = (String) app.getArg("cookie");
		// The upload runs outside Volley, so the session cookie is copied onto this request by
		// hand.
		if (srcCookie != null && !"".equals(srcCookie)) {
			request.addHeader("Cookie", srcCookie);
		}

		try {
			UploadService.startUpload(request);
			// The flag is set only after startUpload returns without throwing; a malformed request
			// leaves saving enabled and shows a toast instead.
			isUploading = true;
		} catch (Exception exc) {
			Toast.makeText(this,
					"Malformed upload request. " + exc.getLocalizedMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Receives progress, error and completion events for uploads started here. It is registered in
	 * onResume and unregistered in onPause.
	 */
	private final AbstractUploadServiceReceiver uploadReceiver = new AbstractUploadServiceReceiver() {

		@Override
		public void onProgress(String uploadId, int progress) {
			pbUploadProgress.setProgress(progress);
			// Each progress event sets the flag again, keeping the save button blocked for as long
			// as progress is being reported.
			isUploading = true;
			Log.i(TAG, "The progress of the upload with ID " + uploadId
					+ " is: " + progress);
		}

		@Override
		public void onError(String uploadId, Exception exception) {
			pbUploadProgress.setProgress(0);
			final String message = "Error in upload with ID: " + uploadId
					+ ". " + exception.getLocalizedMessage();
			Log.e(TAG, message, exception);
			// A failed upload re-enables saving, and mFileName keeps its previous value.
			isUploading = false;
		}

		@Override
		public void onCompleted(String uploadId, int serverResponseCode,
				String serverResponseMessage, String data) {
			pbUploadProgress.setProgress(0);
			final String message = "Upload with ID " + uploadId
					+ " is completed: " + serverResponseCode + ", "
					+ serverResponseMessage + "," + data;
			Log.i(TAG, message);
			isUploading = false;
		
			// Only code 1001 replaces mFileName; any other reply, or one without a code, keeps the
			// old image name.
			String resultcode = JsonUtil.getJsonValueByKey(data, "resultcode");
			if ("1001".equals(resultcode)) {
				String resultmsg = JsonUtil.getJsonValueByKey(data, "resultmsg");
	
				String dataJSON = JsonUtil.getJsonValueByKey(data, "data");
	
				FileName fileName = JsonUtil.toObject(dataJSON, FileName.class);
				mFileName = fileName.filename;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		uploadReceiver.register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		uploadReceiver.unregister(this);
	}

	/**
	 * 选择头像后调用
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or any other result code leaves the current avatar and mFileName
		// unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_GET_IMAGE:
				// 选择头像后回调
				mCaptureImagePath = data.getStringExtra("selected_avater");

				// An upload starts only when the picker returned a non-empty path.
				if (!TextUtil.isEmptyString(mCaptureImagePath)) {
					uploadImage();
				}

				// The preview is shown from the returned URI straight away, before the upload has
				// finished.
				Uri imgUri = (Uri) data.getParcelableExtra("selected_avater_uri");
				ivShopAvater.setImageURI(imgUri);

				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.shop_setting, menu);
		return true;
	}

	@Override
	public void responseSuccessForAutoLogin(String response) {
		// Repeats the save with the name, description and file name that were stored when the save
		// button was clicked.
		saveShop(shopName, shopIntro, mFileName);
	}
}
