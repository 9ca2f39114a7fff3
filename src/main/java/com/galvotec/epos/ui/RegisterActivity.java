/*
 * Runs the phone-number sign-up screen. The code button first asks the server whether the number
 * is unused, then requests an SMS code and starts a 60-second countdown. The register button
 * checks the inputs locally, verifies the code with the server, and only then posts the number
 * with an MD5 hash of the password. Every request goes through the shared Volley queue and sends
 * the session cookie kept in the application object. On success each reply is split at a
 * "<cookies>" marker into body and cookie. A "<session_time_out>" reply instead triggers a
 * re-login with the saved credentials, with this activity as the callback.
 */
package com.galvotec.epos.ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataJsonRequest;
import com.galvotec.epos.http.DataRequest;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.util.DialogUtil;
import com.galvotec.epos.util.JsonUtil;
import com.galvotec.epos.util.MD5;
import com.galvotec.epos.util.TextUtil;
import com.galvotec.epos.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 注册
 */
public class RegisterActivity extends ExitFragmentActivity implements HttpUtil.IAutoLogin {
	/**
	 * Log tag for successful server replies; ERROR_TAG below is used when code verification fails.
	 */
	private final String TAG = "register_response";
	private final String ERROR_TAG = "register_error";
	//显示加载对话框
	private Dialog dialogLoading;
	//获取验证码的按钮
	private Button btnGetValidateCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initialWidget();
	}

	private void initialWidget() {
		
		String loadingMsg = "当前正在注册..请稍候";
		// Built once here and shared across requests: validateCode shows it, and registerJSON's
		// listeners or the verification error listener dismiss it, so it must exist before either
		// button can be pressed.
		dialogLoading = DialogUtil.createLoadingDialog(RegisterActivity.this, loadingMsg);
		
		final View containerTelephone = findViewById(R.id.container_telephone);
		final View containerPassword = findViewById(R.id.container_password);
		final View containerValidateCode = findViewById(R.id.container_validate_code);
		
		final EditText etTelephone = (EditText) findViewById(R.id.et_telephone);
		final EditText etPassword = (EditText) findViewById(R.id.et_password);
		final EditText etValidateCode = (EditText) findViewById(R.id.et_validate_code);
		// Each input swaps its container's background between the focused and unfocused drawables,
		// so the highlight follows the cursor across the three fields.
		etTelephone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) containerTelephone.setBackgroundResource(R.drawable.input_focused);
				else containerTelephone.setBackgroundResource(R.drawable.input_unfocused);
			}
		});
		
		etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) containerPassword.setBackgroundResource(R.drawable.input_focused);
				else containerPassword.setBackgroundResource(R.drawable.input_unfocused);
			}
		});
		
		etValidateCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) containerValidateCode.setBackgroundResource(R.drawable.input_focused);
				else containerValidateCode.setBackgroundResource(R.drawable.input_unfocused);
			}
		});
		
		btnGetValidateCode = (Button) findViewById(R.id.btn_get_validate_code);
		btnGetValidateCode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabled at once so a second tap cannot send a duplicate uniqueness check; the
				// failure paths re-enable it, while a successful check keeps it off until the
				// countdown ends.
				v.setEnabled(false);//设置当前点击按钮不可用
				String telephone = etTelephone.getText().toString();
				
				// Only emptiness is checked here; the 11-digit length rule is enforced only by the
				// register button.
				if (TextUtil.isEmptyString(telephone)) {	//判断手机号码是否为空
					Toast.makeText(RegisterActivity.this, "手机号码不能为空！", Toast.LENGTH_SHORT).show();
					v.setEnabled(true);
				} else {
					validatePhoneUnique(telephone);
				}
			}
		});
		
		
		Button btnRegister = (Button) findViewById(R.id.btn_register);
		btnRegister.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabled to stop repeat submissions; each local validation failure below
				// re-enables it, and once a server call starts it stays off unless an error
				// listener turns it back on.
				v.setEnabled(false);//设置当前点击按钮不可用
				final String telephone = etTelephone.getText().toString();
				final String password = etPassword.getText().toString();
				String validateCode = etValidateCode.getText().toString();
				
				//判断手机号是否为空
				if (telephone == null || "".equals(telephone)) {
					Toast.makeText(RegisterActivity.this, "手机号不能为空！", Toast.LENGTH_SHORT).show();
					v.setEnabled(true);
				}  else if (telephone.length() != 11) {
					Toast.makeText(RegisterActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
					v.setEnabled(true);
				} else if (password == null || "".equals(password)) {	//判断密码是否为空
					Toast.makeText(RegisterActivity.this, "密码不能为空！", Toast.LENGTH_SHORT).show();
					v.setEnabled(true);
				} else if (!(password.length() <= 16 && password.length() >= 6)) {
					Toast.makeText(RegisterActivity.this, "请输入长度为6-16的密码", Toast.LENGTH_SHORT).show();
					v.setEnabled(true);
				} else if (validateCode == null || "".equals(validateCode)) {
					Toast.makeText(RegisterActivity.this, "验证码不能为空！", Toast.LENGTH_SHORT).show();
					v.setEnabled(true);
				} else {
					//验证验证码
					validateCode(telephone, validateCode, password, v);
				}
			}
		});
		
		Button btnRegisterProblem = (Button) findViewById(R.id.btn_register_problem);
		// Html.fromHtml renders the label underlined so it reads as a link.
		btnRegisterProblem.setText(Html.fromHtml("<u>\"开单协议\"</u>"));
		btnRegisterProblem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterActivity.this, AgreementActivity.class);
				// The agreement page address is the configured new host plus a fixed path and
				// query, handed over under the "url" extra.
				intent.putExtra("url", ServerURL.serverNewHost+"/apppost.php?tid=8&aid=16");
				startActivity(intent);
			}
		});
		
		Button btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishing returns to the activity beneath this one in the back stack instead of
				// opening a new login screen.
				RegisterActivity.this.finish();
			}
		});
		
	}
	/**
	 * Message codes for handler: a countdown tick that carries the remaining seconds in arg1, and
	 * the signal to restore the button.
	 */
	private final int SECOND_CHANGE_FLAG = 0x123;
	private final int RESET_FLAG = 0x124;
	
	/**
	 * 验证手机唯一性
	 * @param telephone
	 */
	private void validatePhoneUnique(final String telephone) {
		PreferencesUtil.getServerURL(this);
		// Without a network the request is never sent, so the code button is re-enabled here to
		// let the user retry.
		if (!HttpUtil.isNetworkConnected(this)) {
			ToastUtil.showToast(this, "请连接网络");
			btnGetValidateCode.setEnabled(true);
		} else {
			
			// A dialog local to this call, separate from dialogLoading; it is copied into the
			// final dialogLading2 below so the anonymous listeners can dismiss it.
			Dialog dialogLading = DialogUtil.createLoadingDialog(this, "正在验证手机号码唯一性...请稍候");
			dialogLading.show();
			
			// The number is encoded with Uri.encode because it goes straight into the query string
			// of this GET.
			String url = ServerURL.serverKorderHost+"/api/tuser/unique?"+"mobile"+"="+Uri.encode(telephone);
	        
	        final MyApplication app = (MyApplication) getApplication(); 
	        final Dialog dialogLading2 = dialogLading;
	        DataRequest request = new DataRequest(Method.GET, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					responseSuccessForValidatePhoneUnique(telephone, app, response, dialogLading2);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					responseErrorForValidatePhoneUnique(error);
					dialogLading2.dismiss();
					String errorMessage = error.getMessage();
					if (TextUtil.isEmptyString(errorMessage)) {
						errorMessage = "请求超时,请检查您的网络！";
					} else {
						errorMessage = error.getMessage();
					}
					Toast.makeText(RegisterActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
					btnGetValidateCode.setEnabled(true);
				}
			}) {
				@Override
	            public Map<String, String> getHeaders() throws AuthFailureError {
	                HashMap<String, String> headers = new HashMap<String, String>();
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
	 * 验证手机号码唯一性访问服务器成功的处理
	 * @param response
	 */
	private void responseSuccessForValidatePhoneUnique(String telephone, MyApplication app, String response, Dialog dialogLading2) {
		// A session timeout skips the uniqueness result entirely: it re-logs in with the saved
		// credentials and leaves the code button disabled.
		if("<session_time_out>".equals(response)) {
			String []loginMsg = PreferencesUtil.getLoginMsg(this);
			new HttpUtil().loginBefore(this, loginMsg[0], loginMsg[1], this);	
			dialogLading2.dismiss();
		} else {
			// Index 0 is the JSON body in front of the "<cookies>" marker and index 1 is the
			// cookie after it.
			String[] resp = response.split("<cookies>");
			response = resp[0];
			String cookie = resp[1];
			
			dialogLading2.dismiss();
			
			// The first cookie received is kept; later replies never overwrite a non-empty stored
			// cookie.
			String srcCookie = (String) app.getArg("cookie");
			if (srcCookie == null || "".equals(srcCookie)) {
				app.putArg("cookie", cookie);
			}
			
			//判断手机号码是否已被注册
			String unique = JsonUtil.getJsonValueByKey(response, "unique");
			
			// A value of "0" means the number is taken; any other value goes on to send the code.
			if ("0".equals(unique)) {
				Toast.makeText(this, "手机号码已被注册，请换一个手机号码。", Toast.LENGTH_SHORT).show();
				btnGetValidateCode.setEnabled(true);
			} else {
				//获取验证码
				getValidateCode(telephone);
				btnGetValidateCode.setEnabled(false);//获取验证码按钮不可用
				//验证码计时器
				Timer timer = new Timer();
				// The task runs on the timer thread, so it never touches the button and posts
				// messages to handler instead. With delay 0 and period 1000 ms it sends 60, 59,
				// ... 1 on its first 60 runs, and on the 61st run, about 60 seconds after
				// starting, sends RESET_FLAG and cancels itself.
				timer.schedule(new TimerTask() {
					int second = 60;	//倒计时60秒后可重新获取验证码
					@Override
					public void run() {
						if (second > 0) {
							Message msg = new Message();
							msg.what = SECOND_CHANGE_FLAG;
							msg.arg1 = second;
							handler.sendMessage(msg);
							second--;
						} else {
							handler.sendEmptyMessage(RESET_FLAG);
							this.cancel();
						}
					}
				}, 0, 1000);
			}
		}
	}
	
	/**
	 * 验证手机号码唯一性访问服务器失败的处理
	 * @param error
	 */
	private void responseErrorForValidatePhoneUnique(VolleyError error) {
		
	}
	
	/**
	 * Created on the main thread when the activity is constructed, so handleMessage runs there and
	 * may update the button that the timer thread cannot touch.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == SECOND_CHANGE_FLAG) {
				// For example arg1 = 42 shows 剩余42s; the button stays disabled throughout the
				// countdown.
				btnGetValidateCode.setText("剩余"+msg.arg1+"s");
			} else if (msg.what == RESET_FLAG) {
				// Restores the original label from resources and re-enables the button so a new
				// code can be requested.
				btnGetValidateCode.setText(RegisterActivity.this.getResources().getString(R.string.get_validate_code));
				btnGetValidateCode.setEnabled(true);
			}
		}
	};
	
	//注册
	private void registerJSON (final String telephone, final String password, final View v) {
		// Called from validateCode's success listener, so the server has already accepted the code
		// by the time this runs.
		if(!HttpUtil.isNetworkConnected(this)) {
			ToastUtil.showToast(this, "请连接网络");
		} else {
			final MyApplication app = (MyApplication) getApplication();
			
			// The password is sent, and later saved, only as its MD5 hex digest; the same hashCode
			// value goes to saveLoginMsg below.
			final String hashCode = MD5.hex_md5(password);
	        Map<String, String> params = new HashMap<String, String>();
	        params.put("mobile", telephone);
	        params.put("password", hashCode);
	        
	        String url = ServerURL.serverKorderHost+"/api/tuser/register";
	        
	        // The two fields are passed to DataJsonRequest as a JSONObject, whereas the code
	        // requests pass the map itself.
	        DataJsonRequest request = new DataJsonRequest(Method.POST, url, new JSONObject(params), new Response.Listener<String>() {
	            public void onResponse(String response) {
	            	if ("<session_time_out>".equals(response)) {
	            		dialogLoading.dismiss();
	            		String []loginMsg = PreferencesUtil.getLoginMsg(RegisterActivity.this);
	            		new HttpUtil().loginBefore(RegisterActivity.this, loginMsg[0], loginMsg[1], RegisterActivity.this);	
	            	} else {
	            		String[] resp = response.split("<cookies>");
	    				response = resp[0];
	    				String cookie = resp[1];
	    				
	    				String srcCookie = (String) app.getArg("cookie");
	    				if (srcCookie == null || "".equals(srcCookie)) {
	    					app.putArg("cookie", cookie);
	    				}
	    				Log.i(TAG, " " + response.toString());
	    				
	    				dialogLoading.dismiss();
	    				
	    				//保存登录信息
						PreferencesUtil.saveLoginMsg(RegisterActivity.this, telephone, hashCode);
						
						Intent intent = new Intent(RegisterActivity.this, CreateShopActivity.class);
						// Passes latest_register = true to CreateShopActivity; this activity is
						// not finished, so it stays beneath it in the back stack.
						intent.putExtra("latest_register", true);
						startActivity(intent);
	            	}
	            }
			}, new Response.ErrorListener() {
	                public void onErrorResponse(VolleyError error) {
	                	String errorMessage = error.getMessage();
	        			// An empty Volley message falls back to a generic timeout-or-network hint.
	        			if (TextUtil.isEmptyString(errorMessage)) {
	        				errorMessage = "请求超时,请检查您的网络！";
	        			} else {
	        				errorMessage = error.getMessage();
	        			}
	        			Toast.makeText(RegisterActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
	        			
	        			// Re-enabling the register button lets the user retry after a failed
	        			// registration.
	        			v.setEnabled(true);
	        			dialogLoading.dismiss();
	                }
	        }) {
	            @Override
	            public Map<String, String> getHeaders() throws AuthFailureError {
	                HashMap<String, String> headers = new HashMap<String, String>();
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
	 * 获取验证码
	 * @param telephone
	 */
	private void getValidateCode(String telephone) {
		//显示加载界面
		String loadingMsg = "正在获取验证码...请稍候";
		// Each call creates its own loading dialog instead of reusing dialogLoading.
		final Dialog dialogLoad = DialogUtil.createLoadingDialog(this, loadingMsg);
		dialogLoad.show();
		final MyApplication app = (MyApplication) getApplication();
		//访问服务器时使用的参数
		Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", telephone);
        // Code type "6" matches the value sent again in validateCode.
        params.put("codeType", "6");
        
        //访问服务器发送验证码
        String url = ServerURL.serverKorderHost+"/api/securityCode/send";
        
        // Unlike the uniqueness check, the number is passed to DataRequest in params as the last
        // argument rather than appended to the URL.
        DataRequest request = new DataRequest(Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {				
				
				if ("<session_time_out>".equals(response)) {
            		String []loginMsg = PreferencesUtil.getLoginMsg(RegisterActivity.this);
            		new HttpUtil().loginBefore(RegisterActivity.this, loginMsg[0], loginMsg[1], RegisterActivity.this);	
            	} else {
            		String[] resp = response.split("<cookies>");
    				response = resp[0];
    				String cookie = resp[1];
    				
    				dialogLoad.dismiss();
    				
    				String srcCookie = (String) app.getArg("cookie");
    				if (srcCookie == null || "".equals(srcCookie)) {
    					app.putArg("cookie", cookie);
    				}
    				
    				Log.i(TAG, response);
    				
    				// Success only means the server accepted the send request; the caller starts
    				// the countdown right after this call, whatever the outcome.
    				Toast.makeText(RegisterActivity.this, "请注意查收验证码！", Toast.LENGTH_SHORT).show();
            	}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialogLoad.dismiss();
				String errorMessage = error.getMessage();
    			if (TextUtil.isEmptyString(errorMessage)) {
    				errorMessage = "请求超时,请检查您的网络！";
    			} else {
    				errorMessage = error.getMessage();
    			}
    			Toast.makeText(RegisterActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
			}
		}, params) {
			@Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                String srcCookie = (String) app.getArg("cookie");
                if (srcCookie != null && !"".equals(srcCookie)) {
                	headers.put("Cookie", srcCookie);
                }
                return headers;
            }
		};
		
		RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
		
	}
	
	//验证验证码
	private void validateCode(final String telephone, String code, final String password, final View v) {
		// Shown before the request and dismissed only by the error listener below or by
		// registerJSON's listeners, so a successful verification keeps it up through registration.
		dialogLoading.show();
		final MyApplication app = (MyApplication) getApplication();
		//访问服务器时使用的参数
		Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", telephone);
        params.put("code", code);
        params.put("codeType", "6");//验证码类型，注册时为6
        
        //访问服务器校验验证码
        String url = ServerURL.serverKorderHost+"/api/securityCode/verify ";
        
        DataRequest request = new DataRequest(Method.POST, url, new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				
				if ("<session_time_out>".equals(response)) {
            		String []loginMsg = PreferencesUtil.getLoginMsg(RegisterActivity.this);
            		new HttpUtil().loginBefore(RegisterActivity.this, loginMsg[0], loginMsg[1], RegisterActivity.this);	
            	} else {
            		String[] resp = response.split("<cookies>");
    				response = resp[0];
    				String cookie = resp[1];
    				
    				String srcCookie = (String) app.getArg("cookie");
    				if (srcCookie == null || "".equals(srcCookie)) {
    					app.putArg("cookie", cookie);
    				}
					
    				// Registration is chained only after the code is accepted, and the cookie is
    				// stored first so the register request can send it.
    				registerJSON(telephone, password, v);
            	}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// String.valueOf turns a missing message into the text "null" so Log.d always
				// receives a string.
				Log.d(ERROR_TAG, String.valueOf(error.getMessage()));
				Toast.makeText(RegisterActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();;
				v.setEnabled(true);
				dialogLoading.dismiss();
			}
		}, params) {
			@Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                String srcCookie = (String) app.getArg("cookie");
                if (srcCookie != null && !"".equals(srcCookie)) {
                	headers.put("Cookie", srcCookie);
                }
                return headers;
            }
		};
		
		RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
		
	}
	
	//显示菜单条目
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The settings entry from the inflated register menu is hidden on this screen.
		MenuItem actionSetting = menu.findItem(R.id.action_settings);
		actionSetting.setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.register, menu);
		return true;
	}

	@Override
	public void responseSuccessForAutoLogin(String response) {
		
	}

}
