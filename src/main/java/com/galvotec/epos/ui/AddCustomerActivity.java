/*
 * Collects a new member's name, birthday, sex and phone number, plus an optional avatar, and posts
 * them to the server, returning the created Customer to the caller. Picking an avatar in
 * SelectAvaterActivity starts a background upload through UploadService. The upload receiver,
 * registered between onResume and onPause, tracks the upload in isUploading and, on a success
 * code, stores the server file name in mFileName. Confirming validates the form, and addCustomer
 * refuses to submit while an upload is running. Otherwise it sends the fields with the session
 * cookie, and a session-timeout reply re-logs in so that responseSuccessForAutoLogin can resubmit.
 */
package com.galvotec.epos.ui;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alexbbb.uploadservice.AbstractUploadServiceReceiver;
import com.alexbbb.uploadservice.UploadRequest;
import com.alexbbb.uploadservice.UploadService;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.makeramen.RoundedImageView;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataJsonRequestNotReturnCookie;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.model.Customer;
import com.galvotec.epos.model.FileName;
import com.galvotec.epos.util.DateUtil;
import com.galvotec.epos.util.JsonUtil;
import com.galvotec.epos.util.TextUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCustomerActivity extends ExitActivity implements HttpUtil.IAutoLogin{

	private ProgressBar pbUploadProgress;
	private RoundedImageView ivCustomerAvater;
	/**
	 * Form values are copied from the widgets on confirm; addCustomer reads these fields, so a
	 * retry after re-login resends the same values.
	 */
	private String name;
	private String birthday;
	private int sex;
	private String telephone;
    /**
     * Server-side name of the uploaded avatar, set only by a completed upload whose result code is
     * 1001; it stays null when no avatar was uploaded.
     */
    private String mFileName;
    /**
     * True while an upload is running; addCustomer refuses to submit while it is set.
     */
    private boolean isUploading;

    private static final String TAG = "AddCustomerActivity";
    private static final int REQUEST_CODE_GET_IMAGE = 0;

    /**
     * Receives UploadService events only while registered between onResume and onPause. Both error
     * and completion reset the progress bar and clear isUploading.
     */
    private final AbstractUploadServiceReceiver uploadReceiver = new AbstractUploadServiceReceiver() {

        @Override
        public void onProgress(String uploadId, int progress) {
        	pbUploadProgress.setProgress(progress);
        	isUploading = true;
            Log.i(TAG, "The progress of the upload with ID " + uploadId + " is: " + progress);
        }

        @Override
        public void onError(String uploadId, Exception exception) {
        	pbUploadProgress.setProgress(0);
        	isUploading = false;
            String message = "Error in upload with ID: " + uploadId + ". "
                    + exception.getLocalizedMessage();
            Log.e(TAG, message, exception);
        }

        @Override
        public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage, String data) {
        	pbUploadProgress.setProgress(0);
        	String message = "Upload with ID " + uploadId + " is completed: " + serverResponseCode + ", " + serverResponseMessage + ","+ data;
            Log.i(TAG, message);
            isUploading = false;
            // Only a response whose resultcode is 1001 counts as success; its data object is
            // parsed as FileName, and a null parse leaves mFileName unchanged.
            if ("1001".equals(JsonUtil.getJsonValueByKey(data, "resultcode"))) {
            	String dataJSON = JsonUtil.getJsonValueByKey(data, "data");
            	FileName fileName = JsonUtil.toObject(dataJSON, FileName.class);
            	if (fileName != null) {
            		mFileName = fileName.filename;
            	}
			}
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_customer);
		initialWidgets();
	}

	private void initialWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("添加会员");

		final View containerName = findViewById(R.id.container_name);
		final View containerBirthday = findViewById(R.id.container_birthday);
		final View containerTelephone = findViewById(R.id.container_telephone);
		pbUploadProgress = (ProgressBar) findViewById(R.id.pb_upload_progress);
		ivCustomerAvater = (RoundedImageView) findViewById(R.id.iv_customer_avater);
		ivCustomerAvater.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddCustomerActivity.this, SelectAvaterActivity.class);
				startActivityForResult(intent, REQUEST_CODE_GET_IMAGE);
			}
		});

		final EditText etName = (EditText) findViewById(R.id.et_name);
		// Each input swaps its container background between the focused and unfocused drawables.
		etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					containerName.setBackgroundResource(R.drawable.input_focused);
				} else {
					containerName.setBackgroundResource(R.drawable.input_unfocused);
				}
			}
		});
		// This listener is replaced by the one set further down, since a view holds a single focus
		// listener.
		final EditText etBirthday = (EditText) findViewById(R.id.et_birthday);
		etBirthday.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					containerBirthday.setBackgroundResource(R.drawable.input_focused);
				} else {
					containerBirthday.setBackgroundResource(R.drawable.input_unfocused);
				}
			}
		});
		final RadioGroup rgSex = (RadioGroup) findViewById(R.id.rg_sex);
		final EditText etTelephone = (EditText) findViewById(R.id.et_telephone);
		etTelephone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					containerTelephone
					.setBackgroundResource(R.drawable.input_focused);
				} else {
					containerTelephone
					.setBackgroundResource(R.drawable.input_unfocused);
				}
			}
		});

		// Replaces the earlier birthday listener; it keeps the background swap and also opens the
		// date picker each time the field gains focus.
		etBirthday.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				containerBirthday.setBackgroundResource(hasFocus ? R.drawable.input_focused : R.drawable.input_unfocused);
				if (hasFocus) {
					showDatePicker(etBirthday);
				}
			}
		});

		Button btnConfirm = (Button) findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				name = etName.getText().toString();
				birthday = etBirthday.getText().toString();
				// Gives 1 when the women button is checked and 0 otherwise, including when nothing
				// is checked.
				sex = rgSex.getCheckedRadioButtonId() == R.id.rb_women ? 1
						: 0;
				telephone = etTelephone.getText().toString();

				// Name is optional; anything isEmptyString counts as empty is sent as an empty
				// string.
				if (TextUtil.isEmptyString(name)) {
					name = "";
				}
				// Checks run in order and only the first failure is reported: the phone must be
				// present, numeric and exactly 11 characters, the birthday empty or a valid date,
				// and the name at most 18 characters.
				if (TextUtil.isEmptyString(telephone)) {
					Toast.makeText(AddCustomerActivity.this, "手机号不能为空！",
							Toast.LENGTH_SHORT).show();
				} else if (!TextUtil.isNumber(telephone)
						|| telephone.length() != 11) {
					Toast.makeText(AddCustomerActivity.this, "手机号格式不合法",
							Toast.LENGTH_SHORT).show();
				}else if (!TextUtil.isEmptyString(birthday) && !DateUtil.isValidDate(birthday)) {
					Toast.makeText(AddCustomerActivity.this, "日期格式不合法", Toast.LENGTH_SHORT)
					.show();
				}else if (name.length() > 18) {
					Toast.makeText(AddCustomerActivity.this, "长度不能大于18",
							Toast.LENGTH_SHORT).show();
				} else {
					addCustomer();
				}
			}
		});
	}

	/**
	 * Opens a picker starting at today's date and writes the choice as year-month-day with
	 * zero-padded month and day.
	 */
	private void showDatePicker(final EditText etBirthday) {
		Calendar mycalendar = Calendar.getInstance(Locale.CHINA);
		Date mydate = new Date(); // 获取当前日期Date对象
		mycalendar.setTime(mydate);// 为Calendar对象设置时间为当前日期

		int yearNow = mycalendar.get(Calendar.YEAR);// 获取年月日
		int monthNow = mycalendar.get(Calendar.MONTH);
		int dayNow = mycalendar.get(Calendar.DAY_OF_MONTH);
		@SuppressWarnings("deprecation")
		DatePickerDialog apd = new DatePickerDialog(AddCustomerActivity.this,
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						String monthStr = null;

						// monthOfYear is zero-based, so values below 9 are months 1 to 9 and need
						// a leading zero. For example, 1990 with monthOfYear 2 and day 5 gives
						// 1990-03-05, and monthOfYear 9 gives 10.
						if (monthOfYear < 9) {
							monthStr = "0" + (monthOfYear + 1);
						} else {
							monthStr = "" + (monthOfYear + 1);
						}
						String dayStr = null;
						if (dayOfMonth < 10) {
							dayStr = "0" + dayOfMonth;

						} else {
							dayStr = "" + dayOfMonth;
						}
						etBirthday
						.setText(year + "-" + monthStr + "-" + dayStr);
					}
				}, yearNow, monthNow, dayNow);
		apd.show();
	}

	/**
	 * Sends the member fields as JSON with the stored session cookie, unless an avatar upload is
	 * still running, in which case it only shows a toast.
	 */
	private void addCustomer() {
		if (isUploading) {
			Toast.makeText(this, "请等待图片上传完再提交", Toast.LENGTH_SHORT).show();
		}else {
			final MyApplication app = (MyApplication) getApplication();
			String url = ServerURL.bgServerUrl + "/api/member/add";
			JSONObject jsonRequest = new JSONObject();
			try {
				// org.json drops a key whose value is null, so headImg is left out when no avatar
				// file name was received.
				jsonRequest.put("headImg", mFileName);
				jsonRequest.put("mobile", telephone);
				jsonRequest.put("name", name);
				jsonRequest.put("birthDate", birthday);
				jsonRequest.put("sex", sex);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			DataJsonRequestNotReturnCookie request = new DataJsonRequestNotReturnCookie(Request.Method.POST, url, jsonRequest,
					new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					// An expired session answers with this literal body; the saved login is
					// replayed, and on success responseSuccessForAutoLogin calls addCustomer
					// again.
					if ("<session_time_out>".equals(response)) {
						String[] loginMsg = PreferencesUtil
								.getLoginMsg(AddCustomerActivity.this);
						new HttpUtil().loginBefore(AddCustomerActivity.this, loginMsg[0], loginMsg[1],
								AddCustomerActivity.this);
					} else {
						AddCustomerActivity.this.responseSuccessForAddCustomer(response);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Toast.makeText(AddCustomerActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}){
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
			RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
		}
	}

	/**
	 * A reply that parses to a Customer is returned to the caller as the customer extra with
	 * RESULT_OK; a null parse finishes with RESULT_CANCELED.
	 */
	private void responseSuccessForAddCustomer(String response) {
		Customer customer = JsonUtil.toObject(response, Customer.class);
		if (customer != null) {
			Intent intent = new Intent();
			intent.putExtra("customer", customer);
			setResult(RESULT_OK, intent);
			finish();
		}else {
			//添加失败！
			setResult(RESULT_CANCELED);
			finish();
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so upload events are handled only while the
        // activity is resumed.
        uploadReceiver.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        uploadReceiver.unregister(this);
    }

    /**
     * Uploads the image at mCaptureImagePath to the file endpoint, using a random UUID as the
     * upload id and adding the session cookie when present. isUploading is set only if startUpload
     * does not throw; a thrown exception is shown as a toast.
     */
    private void uploadImage() {
    	String serverUrlString = ServerURL.bgServerUrl + "/api/file/upload";
    	UploadRequest request = new UploadRequest(this, UUID.randomUUID().toString(), serverUrlString);
    	request.addFileToUpload(mCaptureImagePath, "123", "testcqz.jpg", "application/octet-stream");
		request.addParameter("type", "3");
		request.setNotificationConfig(R.drawable.ic_action_accept, getString(R.string.app_name),
				getString(R.string.uploading),
				getString(R.string.upload_success),
				getString(R.string.upload_error), false);
		MyApplication app = (MyApplication) getApplication();
		String srcCookie = (String) app.getArg("cookie");
		if (srcCookie != null && !"".equals(srcCookie)) {
			request.addHeader("Cookie", srcCookie);
		}
		try {
			UploadService.startUpload(request);
			isUploading = true;
		} catch (Exception exc) {
			Toast.makeText(this, "Malformed upload request. " + exc.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Local path of the avatar picked in SelectAvaterActivity, used as the upload source.
     */
    private String mCaptureImagePath;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	// Only a successful result for the avatar request is handled. The preview is set from the
    	// returned URI even when the path is empty and no upload starts.
    	if (resultCode == RESULT_OK) {
    		if (requestCode == REQUEST_CODE_GET_IMAGE) {
    			mCaptureImagePath = data.getStringExtra("selected_avater");
    			if (!TextUtil.isEmptyString(mCaptureImagePath)) {
    				uploadImage();
    			}
    			Uri imgUri = data.getParcelableExtra("selected_avater_uri");
    			ivCustomerAvater.setImageURI(imgUri);
    		}
    	}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_customer, menu);
		return true;
	}

	@Override
	public void responseSuccessForAutoLogin(String response) {
		addCustomer();
	}
}
