/*
 * Shows one customer passed in the launching intent and lets the user switch between read-only
 * text views and editable fields, then posts validated edits to the server. Tapping the avatar
 * opens a picker for a result, and the returned path is uploaded through UploadService. The upload
 * receiver, registered only while the activity is resumed, keeps isUploading and mFileName
 * current. Saving copies the fields into name, birthday, sex and telephone, which updateCustomer
 * reads together with mFileName to build the request body. A parsed response is written locally on
 * a background thread, and the outcome comes back through h as a toast.
 */
package com.galvotec.epos.ui;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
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
import com.galvotec.epos.data.DataUtil;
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
import com.galvotec.epos.util.ToastUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements HttpUtil.IAutoLogin so this activity can be handed to loginBefore as the callback
 * when the server reports a session timeout.
 */
public class CustomerDetailActivity extends ExitActivity implements HttpUtil.IAutoLogin{
	private static final String TAG = "CustomerDetailActivity";
	/**
	 * True while the EditTexts and radio group are shown; only the edit button's click handler
	 * flips it.
	 */
	private boolean editable;
	private String name;
	private String birthday;
	private int sex;
	private String telephone;
	/**
	 * True only for the span of the edit button's click handler, so the focus listeners ignore
	 * focus moves caused by visibility changes.
	 */
	private boolean isForbidFocus;
	private static final int REQUEST_CODE_GET_IMAGE = 0;
	/**
	 * Set by uploadImage and by progress events, and cleared on upload error or completion; while
	 * it is true the save path refuses to submit.
	 */
	private boolean isUploading;
	private String mCaptureImagePath;
	/**
	 * Stays null until an upload completes with a file name, and is then sent as headImg. A null
	 * value passed to JSONObject.put removes the key, so headImg is left out when there was no
	 * upload.
	 */
	private String mFileName;
	
	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread. This
	 * lets the worker in responseSuccessForUpdateCustomer report its result. Only what and arg1
	 * are read.
	 */
	private Handler h = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 291) {
				if (msg.arg1 == 1) {
					ToastUtil.showToast(CustomerDetailActivity.this, "修改成功");
				} else {
					ToastUtil.showToast(CustomerDetailActivity.this, "修改失败");
				}
			}
		}
	};
	private ProgressBar pbUploadProgress;
	private RoundedImageView ivCustomerAvater;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_detail);
		initialWidgets();
	}

	private void initialWidgets() {
		// The launching intent must carry a Customer under "customer"; the setup below and the
		// save path read its fields, including id.
		final Customer customer = getIntent().getParcelableExtra("customer");
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("会员详情");
		final View containerName = findViewById(R.id.container_name);
		final View containerBirthday = findViewById(R.id.container_birthday);
		final View containerTelephone = findViewById(R.id.container_telephone);
		
		pbUploadProgress = (ProgressBar) findViewById(R.id.pb_upload_progress);
		ivCustomerAvater = (RoundedImageView) findViewById(R.id.iv_customer_avater);
		// The avatar URL is imagepath and headImg concatenated, with default_avater as the
		// fallback drawable.
		HttpUtil.getImageByUrl(this, customer.imagepath+customer.headImg, ivCustomerAvater, R.drawable.default_avater);
		ivCustomerAvater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CustomerDetailActivity.this, SelectAvaterActivity.class);
				startActivityForResult(intent, REQUEST_CODE_GET_IMAGE);
			}
		});
		final TextView tvName = (TextView) findViewById(R.id.tv_name);
		tvName.setText(""+customer.name);
		final EditText etName = (EditText) findViewById(R.id.et_name);
		etName.setText(""+customer.name);
		etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// All three container listeners share this guard, so they only recolor for focus
				// changes the user causes.
				if (!isForbidFocus) {
					if (hasFocus) {
						containerName.setBackgroundResource(R.drawable.input_focused);
					} else {
						containerName.setBackgroundResource(R.drawable.input_unfocused);
					}
				}
			}
		});
		final TextView tvBirthday = (TextView) findViewById(R.id.tv_birthday);
		tvBirthday.setText(""+customer.birthDate);
		final EditText etBirthday = (EditText) findViewById(R.id.et_birthday);
		etBirthday.setText(""+customer.birthDate);
		etBirthday.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!isForbidFocus) {
					if (hasFocus) {
						containerBirthday.setBackgroundResource(R.drawable.input_focused);
					} else {
						containerBirthday.setBackgroundResource(R.drawable.input_unfocused);
					}
				}
			}
		});
		final TextView tvSex = (TextView) findViewById(R.id.tv_sex);
		// A sex of 0 maps to one label and any other value to the other; the radio preset below
		// and the save path use the same 0/1 mapping.
		tvSex.setText(customer.sex == 0 ? "帅哥" : "美女");
		final RadioGroup rgSex = (RadioGroup) findViewById(R.id.rg_sex);
		RadioButton rbWomen = (RadioButton) findViewById(R.id.rb_women);
		RadioButton rbMan = (RadioButton) findViewById(R.id.rb_man);
		if (customer.sex == 0) {
			rbMan.setChecked(true);
		} else {
			rbWomen.setChecked(true);
		}
		// The save path recomputes sex from the group's checked id, so whatever these listeners
		// store is overwritten before it is sent.
		rbMan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sex = 0;
			}
		});
		rbWomen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sex = 1;
			}
		});
		final TextView tvTelephone = (TextView) findViewById(R.id.tv_telephone);
		tvTelephone.setText(customer.mobile);
		final EditText etTelephone = (EditText) findViewById(R.id.et_telephone);
		etTelephone.setText(customer.mobile);
		etTelephone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!isForbidFocus) {
					if (hasFocus) {
						containerTelephone.setBackgroundResource(R.drawable.input_focused);
					} else {
						containerTelephone.setBackgroundResource(R.drawable.input_unfocused);
					}
				}
			}
		});
		// This replaces the focus listener set above, so it sets the container background too and
		// opens the date picker on gaining focus.
		etBirthday.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!isForbidFocus) {
					containerBirthday.setBackgroundResource(hasFocus ? R.drawable.input_focused : R.drawable.input_unfocused);
					if (hasFocus) {
						showDatePicker(etBirthday);
					}
				}
			}
		});
		final Button btnEdit = (Button) findViewById(R.id.btn_edit);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isForbidFocus suppresses the focus listeners while visibility toggles, since hiding
				// or showing an EditText can move focus and would otherwise recolor containers or
				// pop the date picker. A failed validation returns before it is set.
				if (editable) {
					// Checked before the fields are read, so a save cannot go out while mFileName
					// may still change.
					if (isUploading) {
						Toast.makeText(CustomerDetailActivity.this, "请等待图片上传完再提交", Toast.LENGTH_SHORT).show();
						return;
					}
					name = etName.getText().toString();
					birthday = etBirthday.getText().toString();
					sex = rgSex.getCheckedRadioButtonId() == R.id.rb_women ? 1 : 0;
					telephone = etTelephone.getText().toString();
					
					if (TextUtil.isEmptyString(name)) {
						Toast.makeText(CustomerDetailActivity.this, "姓名不能为空！", Toast.LENGTH_SHORT).show();
						return;
					}
					if (TextUtil.isEmptyString(birthday)) {
						Toast.makeText(CustomerDetailActivity.this, "生日不能为空！", Toast.LENGTH_SHORT).show();
						return;
					}
					if (TextUtil.isEmptyString(telephone)) {
						Toast.makeText(CustomerDetailActivity.this, "手机号不能为空！", Toast.LENGTH_SHORT).show();
						return;
					}
					// The phone must pass TextUtil.isNumber and be exactly 11 characters, so a
					// 10-digit entry such as "1380013800" is rejected.
					if (!(TextUtil.isNumber(telephone) && telephone.length() == 11)) {
						Toast.makeText(CustomerDetailActivity.this, "手机号格式不合法", Toast.LENGTH_SHORT).show();
						return;
					}
					// Birthday text is checked by DateUtil.isValidDate only after the empty
					// checks. The picker writes yyyy-MM-dd, but typed text reaches this check as
					// is.
					if (!DateUtil.isValidDate(birthday)) {
						Toast.makeText(CustomerDetailActivity.this, "日期格式不合法", Toast.LENGTH_SHORT).show();
						return;
					}
					// The length check comes last, so an 18-character name passes and a
					// 19-character one is rejected only after every other field is valid.
					if (name.length() > 18) {
						Toast.makeText(CustomerDetailActivity.this, "长度不能大于18", Toast.LENGTH_SHORT).show();
						return;
					}

					// The form switches back to read-only only once every field is valid.
					isForbidFocus = true;
					containerName.setBackgroundResource(R.drawable.input_touming);
					containerTelephone.setBackgroundResource(R.drawable.input_touming);
					containerBirthday.setBackgroundResource(R.drawable.input_touming);
					tvName.setVisibility(View.VISIBLE);
					etName.setVisibility(View.GONE);
					tvSex.setVisibility(View.VISIBLE);
					rgSex.setVisibility(View.GONE);
					tvTelephone.setVisibility(View.VISIBLE);
					etTelephone.setVisibility(View.GONE);
					tvBirthday.setVisibility(View.VISIBLE);
					etBirthday.setVisibility(View.GONE);

					tvName.setText(name);
					tvSex.setText(sex == 0 ? "帅哥" : "美女");
					tvTelephone.setText(telephone);
					tvBirthday.setText(birthday);
					// Must run after the fields are assigned above, because updateCustomer reads
					// them. The read-only labels already show the new values before the server
					// answers, and a failure shows up only as a toast.
					updateCustomer(customer.id);
					btnEdit.setText("编辑");
					editable = false;
				} else {
					// Entering edit mode runs no validation; the containers get the unfocused
					// background and each text view is swapped for its input.
					isForbidFocus = true;
					containerName.setBackgroundResource(R.drawable.input_unfocused);
					containerTelephone.setBackgroundResource(R.drawable.input_unfocused);
					containerBirthday.setBackgroundResource(R.drawable.input_unfocused);
					tvName.setVisibility(View.GONE);
					etName.setVisibility(View.VISIBLE);
					tvSex.setVisibility(View.GONE);
					rgSex.setVisibility(View.VISIBLE);
					tvTelephone.setVisibility(View.GONE);
					etTelephone.setVisibility(View.VISIBLE);
					tvBirthday.setVisibility(View.GONE);
					etBirthday.setVisibility(View.VISIBLE);
					btnEdit.setText("保存");
					editable = true;
				}
				// Reached on both branches, but not on any validation return, which exits before
				// the flag is set.
				isForbidFocus = false;
			}
		});
	}
	
	/**
	 * Seeds the dialog from the field's current text parsed as yyyy-MM-dd. If the text is empty or
	 * fails to parse, mydate keeps its initial value of now, because parse throws before the
	 * assignment.
	 */
	private void showDatePicker(final EditText etBirthday) {
		Calendar mycalendar = Calendar.getInstance(Locale.CHINA);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date mydate = new Date(); // 获取当前日期Date对象
		String dateStr = etBirthday.getText().toString();
		if (!TextUtil.isEmptyString(dateStr)) {
			try {
				mydate = sdf.parse(dateStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		mycalendar.setTime(mydate);// 为Calendar对象设置时间
		int yearNow = mycalendar.get(Calendar.YEAR); // 获取Calendar对象中的年
		// Calendar.MONTH is zero-based, which is the form DatePickerDialog expects for its month
		// argument.
		int monthNow = mycalendar.get(Calendar.MONTH);// 获取Calendar对象中的月
		int dayNow = mycalendar.get(Calendar.DAY_OF_MONTH);// 获取这个月的第几天

		DatePickerDialog apd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				String monthStr;
				// monthOfYear is zero-based, so values 0 to 8 become "01" to "09" and 9 to 11
				// become "10" to "12"; day is padded the same way, giving text such as
				// "1990-03-07" in the yyyy-MM-dd form that the parse above reads back.
				if (monthOfYear < 9) {
					monthStr = "0"+(monthOfYear+1);
				} else {
					monthStr = ""+(monthOfYear+1);
				}
				String dayStr = dayOfMonth < 10 ? "0"+dayOfMonth : ""+dayOfMonth;
				etBirthday.setText(""+year+"-"+monthStr+"-"+dayStr);
			}
		}, yearNow, monthNow, dayNow);
		apd.show();
	}

	/**
	 * Posts the fields and mFileName as JSON to the member update endpoint through the shared
	 * Volley queue. A JSONException while building the body is only printed, and the request is
	 * still sent.
	 */
	private void updateCustomer(final String id) {
		final MyApplication app = (MyApplication) getApplication();
		String url = ServerURL.bgServerUrl+"/api/member/update";
		JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put("id", id);
			jsonRequest.put("headImg", mFileName);
			jsonRequest.put("mobile", telephone);
			jsonRequest.put("name", name);
			jsonRequest.put("birthDate", birthday);
			jsonRequest.put("sex", sex);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		DataJsonRequestNotReturnCookie request = new DataJsonRequestNotReturnCookie(Request.Method.POST, 
				url, 
				jsonRequest,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// On the session-timeout marker, this logs in again with the stored
						// credentials and passes this activity as the callback. Its
						// responseSuccessForAutoLogin is empty, so the update is not sent again.
						if ("<session_time_out>".equals(response)) {
							String[] loginMsg = PreferencesUtil.getLoginMsg(CustomerDetailActivity.this);
							new HttpUtil().loginBefore(CustomerDetailActivity.this, 
									loginMsg[0], loginMsg[1], CustomerDetailActivity.this);
						} else {
							responseSuccessForUpdateCustomer(response);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network and HTTP failures only show Volley's error message; the labels
						// keep the edited values.
						Toast.makeText(CustomerDetailActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				// 设置请求头中的cookie在会话中共享
				String srcCookie = (String) app.getArg("cookie");
				if (null != srcCookie && !"".equals(srcCookie)) {
					headers.put("Cookie", srcCookie);
				}
				return headers;
			}
		};
		RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
	}
	
	/**
	 * A response that parses into a Customer is stored locally off the main thread. If parsing
	 * yields null, the activity returns RESULT_CANCELED and closes.
	 */
	private void responseSuccessForUpdateCustomer(String response) {
		final Customer customer = JsonUtil.toObject(response, Customer.class);
		if (customer != null) {
			new Thread(){
				@Override
				public void run() {
					boolean succ = DataUtil.updateCustomer(CustomerDetailActivity.this.getApplicationContext(), 
							customer);
					Message msg = new Message();
					msg.what = 291;
					msg.obj = customer;
					msg.arg1 = succ ? 1 : 0;
					// Hands the result to h, since this runs on the worker thread and cannot touch
					// views; arg1 is 1 on success and 0 otherwise.
					h.sendMessage(msg);
				}
			}.start();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void responseSuccessForAutoLogin(String response) {
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Upload broadcasts reach this activity only between onResume and onPause.
		uploadReceiver.register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		uploadReceiver.unregister(this);
	}

	private final AbstractUploadServiceReceiver uploadReceiver = new AbstractUploadServiceReceiver() {

		@Override
		public void onProgress(String uploadId, int progress) {
			pbUploadProgress.setProgress(progress);
			// Set again on every progress event, so a progress event received after a save attempt
			// still blocks the next save.
			isUploading = true;
			Log.i(TAG, "The progress of the upload with ID " + uploadId + " is: " + progress);
		}

		@Override
		public void onError(String uploadId, Exception exception) {
			pbUploadProgress.setProgress(0);
			// An error clears the flag without touching mFileName, so any earlier uploaded name is
			// kept.
			isUploading = false;
			String message = "Error in upload with ID: " + uploadId + ". " + exception.getLocalizedMessage();
			Log.e(TAG, message, exception);
		}

		@Override
		public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage, String data) {
			pbUploadProgress.setProgress(0);
			String message = "Upload with ID " + uploadId + " is completed: " + serverResponseCode + ", "
					+ serverResponseMessage + "," + data;
			Log.i(TAG, message);
			isUploading = false;
			// The file name is only taken when the server reports 1001 with a file name.
			String resultCode = JsonUtil.getJsonValueByKey(data, "resultcode");
			if ("1001".equals(resultCode)) {
				JsonUtil.getJsonValueByKey(data, "resultmsg");
				String dataJSON = JsonUtil.getJsonValueByKey(data, "data");
				FileName fileName = JsonUtil.toObject(dataJSON, FileName.class);
				if (fileName != null) {
					mFileName = fileName.filename;
				}
			}
		}
	};

	/**
	 * Sends the chosen file from mCaptureImagePath with a random UUID as the upload ID, a "type"
	 * parameter and the session cookie. Progress and results arrive through uploadReceiver.
	 */
	private void uploadImage() {
		final String serverUrlString = ServerURL.bgServerUrl+"/api/file/upload";
		// Creating a new upload request with basic configuration, you can add
		// headers/parameters here if you want
		final UploadRequest request = new UploadRequest(this,
				UUID.randomUUID().toString(), serverUrlString);

		request.addFileToUpload(mCaptureImagePath, "123", "testcqz.jpg", "application/octet-stream");
		request.addParameter("type", "3");

		// customize notification
		request.setNotificationConfig(
				R.drawable.ic_action_accept, 
				getString(R.string.app_name),
				getString(R.string.uploading), 
				getString(R.string.upload_success),
				getString(R.string.upload_error), false);

		String srcCookie = (String) ((MyApplication)getApplication()).getArg("cookie");
		if (null != srcCookie && !"".equals(srcCookie)) {
			request.addHeader("Cookie", srcCookie);
		}
		// starting the upload
		try {
			// If startUpload throws, isUploading is not set and only a toast reports the problem.
			UploadService.startUpload(request);
			// Saves wait from the start of the upload until it completes or fails.
			isUploading = true;
		} catch (Exception exc) {
			Toast.makeText(this, "Malformed upload request. " + exc.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK reply to the avatar request is handled. An empty path skips the upload,
		// but the preview is still set from the returned URI.
		if (RESULT_OK == resultCode && requestCode == REQUEST_CODE_GET_IMAGE) {
			mCaptureImagePath = data.getStringExtra("selected_avater");
			if (!TextUtil.isEmptyString(mCaptureImagePath)) {
				uploadImage();
			}
			Uri imgUri = (Uri) data.getParcelableExtra("selected_avater_uri");
			ivCustomerAvater.setImageURI(imgUri);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.customer_detail, menu);
		return true;
	}

}
