/*
 * Lets the user view and replace a payment QR code image kept on the server. When the view is
 * built, the current code is fetched and drawn into ivSetPayQRCode. Tapping the image opens an
 * image picker, and the picked file is uploaded through the upload service. A completed upload
 * whose JSON carries resultcode 1001 and a filename then triggers a POST that binds that filename
 * as the QR code. mRequestType records which request ran last, so that after a session time-out
 * forces a re-login, responseSuccessForAutoLogin resends the same one.
 */
package com.galvotec.epos.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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
import com.galvotec.epos.http.DataRequestNotReturnCookie;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.model.FileName;
import com.galvotec.epos.util.DialogUtil;
import com.galvotec.epos.util.JsonUtil;
import com.galvotec.epos.util.TextUtil;
import com.galvotec.epos.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AliPaySettingsFragment extends Fragment implements
		HttpUtil.IAutoLogin {
	// 日志标记
	private static final String TAG = "AliPaySettingsFragment";
	// 请求码:获取图像
	private static final int REQUEST_CODE_GET_IMAGE = 0;
	// 设置支付二维码
	private ImageView ivSetPayQRCode;
	// 有待上传的数据
	private boolean isUploading;
	// 待上传的图片文件
	private String mCaptureImagePath;
	// 加载对话框
	private Dialog mDialogLoading;
	// 请求类型
	private int mRequestType;
	// 文件名
	private String mFileName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_alipay_settings, null);
		// Created once and shared by the upload and the follow-up POST; only uploadImage shows it,
		// and several success and failure paths dismiss it.
		mDialogLoading = DialogUtil.createLoadingDialog(getActivity(),
				"正在设置支付二维码...请稍候   ");
		ivSetPayQRCode = (ImageView) view.findViewById(R.id.iv_set_pay_qr_code);
		ivSetPayQRCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						SelectAvaterActivity.class);
				// The picker answers in onActivityResult, with the path under "selected_avater"
				// and a Uri under "selected_avater_uri".
				startActivityForResult(intent, REQUEST_CODE_GET_IMAGE);
			}
		});

		// 如何获取支付二维码
		Button btnHowToGetPayQRCode = (Button) view
				.findViewById(R.id.btn_how_to_get_pay_qr_code);
		// Html.fromHtml parses the <u> tags around the string resource, so the button text is
		// drawn underlined.
		btnHowToGetPayQRCode.setText(Html.fromHtml("<u>"
				+ getResources().getString(R.string.get_pay_qr_code) + "</u>"));
		btnHowToGetPayQRCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						AgreementActivity.class);
				intent.putExtra("title", "支付宝二维码");
				intent.putExtra("url",
						ServerURL.serverNewHost + "/apppost.php?tid=8&aid=17");
				startActivity(intent);

			}
		});

		// Runs on every onCreateView, so the shown code is reloaded each time the view is rebuilt.
		getPayQRCode();

		return view;
	}

	/**
	 * 获取支付二维码
	 */
	private void getPayQRCode() {
		mRequestType = 1;
		final MyApplication app = (MyApplication) getActivity()
				.getApplication();
		String url = ServerURL.bgServerUrl + "/api/node/getpayqr";
		DataRequestNotReturnCookie request = new DataRequestNotReturnCookie(
				Request.Method.GET, url, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// An expired session comes back as the literal body "<session_time_out>"
						// instead of JSON. loginBefore logs in again with the stored credentials
						// (userInfo[0] and userInfo[1]) and then calls responseSuccessForAutoLogin
						// on this fragment.
						if ("<session_time_out>".equals(response)) {
							// 超过会话时间，就要重新登录，再获取Cookie, 然后重新发送请求
							String[] userInfo = PreferencesUtil
									.getLoginMsg(getActivity());
							new HttpUtil().loginBefore(getActivity(),
									userInfo[0], userInfo[1],
									AliPaySettingsFragment.this);
						} else {
							responseSuccessForGetQRCode(response);
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed fetch only shows a toast and leaves the image view unchanged.
						ToastUtil.showToast(getActivity(), error.getMessage());
					}
				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				// The cookie is read from the application's shared args on each request; when it
				// is null or empty, no Cookie header is sent.
				String srcCookie = (String) app.getArg("cookie");
				if (srcCookie != null && !"".equals(srcCookie)) {
					headers.put("Cookie", srcCookie);
				}
				return headers;
			}
		};
		RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(
				request);

	}

	/**
	 * 获取支付二维码成功
	 * 
	 * @param response
	 */
	private void responseSuccessForGetQRCode(String response) {
		String alipayQR = JsonUtil.getJsonValueByKey(response, "alipayqr");
		// The image URL is imagepath followed by alipayqr; for example, "img/" and "qr.png" give
		// "img/qr.png".
		String imagePath = JsonUtil.getJsonValueByKey(response, "imagepath");
		// An empty alipayqr leaves the view as it is, with no image request made.
		if (!TextUtil.isEmptyString(alipayQR)) {
			HttpUtil.getImageByUrl(getActivity(), imagePath + alipayQR,
					ivSetPayQRCode, R.drawable.set_qr_code);
		}
	}

	/**
	 * 设置支付二维码
	 */
	private void setPayQRCode() {
		mRequestType = 2;
		final MyApplication app = (MyApplication) getActivity()
				.getApplication();
		String url = ServerURL.bgServerUrl + "/api/node/setpayqr";
		final Map<String, String> data = new HashMap<String, String>();
		// Relies on onCompleted having stored mFileName first; this method is called from there
		// and from the re-login callback.
		data.put("fileName", mFileName);
		data.put("type", "1");
		DataRequestNotReturnCookie setPayQRCode = new DataRequestNotReturnCookie(
				Request.Method.POST, url, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// The dialog is dismissed before the time-out check, so a re-login and
						// resend happen with no dialog on screen.
						mDialogLoading.dismiss();

						if ("<session_time_out>".equals(response)) {
							// 超过会话时间，就要重新登录，再获取Cookie, 然后重新发送请求
							String[] userInfo = PreferencesUtil
									.getLoginMsg(getActivity());
							new HttpUtil().loginBefore(getActivity(),
									userInfo[0], userInfo[1],
									AliPaySettingsFragment.this);
						} else {
							responseSuccessForSetQRCode(response);
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						mDialogLoading.dismiss();
						ToastUtil.showToast(getActivity(), error.getMessage());
					}
				}, data) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				String srcCookie = (String) app.getArg("cookie");
				if (srcCookie != null && !"".equals(srcCookie)) {
					headers.put("Cookie", srcCookie);
				}
				return headers;
			}

		};
		RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(
				setPayQRCode);
	}

	/**
	 * 设置支付二维码成功
	 * 
	 * @param response
	 */
	private void responseSuccessForSetQRCode(String response) {
		// The server's raw reply is shown to the user as a toast.
		ToastUtil.showToast(getActivity(), response);
	}

	// 返回结果
	private final AbstractUploadServiceReceiver uploadReceiver = new AbstractUploadServiceReceiver() {

		@Override
		public void onProgress(String uploadId, int progress) {
			isUploading = true;
			Log.i(TAG,
					"The progress of the upload with ID " + uploadId + " is: "
							+ progress);
		}

		@Override
		public void onError(String uploadId, Exception exception) {
			mDialogLoading.dismiss();
			String message = "Error in upload with ID: " + uploadId + ". "
					+ exception.getLocalizedMessage();
			Log.e(TAG, message, exception);
		}

		@Override
		public void onCompleted(String uploadId, int serverResponseCode,
				String serverResponseMessage, String data) {
			String message = "Upload with ID " + uploadId + " is completed: "
					+ serverResponseCode + ", " + serverResponseMessage + ","
					+ data;
			Log.i(TAG, message);
			isUploading = false;

			// Any resultcode other than 1001, a missing one included, counts as failure and only
			// closes the dialog.
			String resultcode = JsonUtil.getJsonValueByKey(data, "resultcode");
			// 不成功
			if (!"1001".equals(resultcode)) {
				mDialogLoading.dismiss();
				return;
			}
			// The "data" member is itself JSON and is parsed into FileName to get the stored
			// file's name.
			String dataJSON = JsonUtil.getJsonValueByKey(data, "data");
			FileName fileName = JsonUtil.toObject(dataJSON, FileName.class);
			mFileName = fileName.filename;

			// Host must be PaySettingsActivity, or this cast throws; uploadImage sets the
			// mUploadFlag checked below.
			PaySettingsActivity acty = (PaySettingsActivity) getActivity();
			// 两项任务做完才能销毁加载框
			if (!TextUtil.isEmptyString(mFileName) && acty.mUploadFlag == 1) {
				setPayQRCode();
			} else {
				mDialogLoading.dismiss();
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Registration is tied to the visible lifecycle and paired with unregister in onPause.
		uploadReceiver.register(this.getActivity()); // Adding the receiver

	}

	@Override
	public void onPause() {
		super.onPause();
		uploadReceiver.unregister(this.getActivity()); // Removing the receiver
	}

	/**
	 * 返回图像
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick or another request code does nothing.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == REQUEST_CODE_GET_IMAGE) {
			mCaptureImagePath = data.getStringExtra("selected_avater");
			// 准备上传图片
			if (!TextUtil.isEmptyString(mCaptureImagePath)) {
				uploadImage();
			}

			Uri imgUri = data
					.getParcelableExtra("selected_avater_uri");
			// Shows the local image at once, before the upload or the binding has finished.
			ivSetPayQRCode.setImageURI(imgUri);
		}
	}

	// 上传图片
	private void uploadImage() {
		mDialogLoading.show();
		PaySettingsActivity acty = (PaySettingsActivity) getActivity();
		// Sets the flag that onCompleted requires before it starts setPayQRCode.
		acty.mUploadFlag = 1;
		
		String serverUrlString = ServerURL.bgServerUrl + "/api/file/upload";

		// Each upload gets a random UUID, and that ID appears in the receiver's log lines.
		final UploadRequest request = new UploadRequest(getActivity(),
				UUID.randomUUID().toString(), serverUrlString);

		// The form field name and the file name are fixed values, whatever the source file is
		// called.
		request.addFileToUpload(mCaptureImagePath, "123", "testcqz.jpg",
				"application/octet-stream");
		request.addParameter("type", "2");
		request.setNotificationConfig(R.drawable.kaidan_logo,
				getString(R.string.app_name), getString(R.string.uploading),
				getString(R.string.upload_success),
				getString(R.string.upload_error), false);

		try {
			// If the request is rejected here, a toast is shown and the loading dialog closes.
			UploadService.startUpload(request);
		} catch (Exception exc) {
			mDialogLoading.dismiss();
			Toast.makeText(getActivity(),
					"Malformed upload request. " + exc.getLocalizedMessage(),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 重新登录成功
	 */
	@Override
	public void responseSuccessForAutoLogin(String response) {
		// Resends the request recorded in mRequestType; the initial value 0 resends nothing.
		if (mRequestType == 1) {
			getPayQRCode();
		} else if (mRequestType == 2) {
			setPayQRCode();
		}
	}
}
