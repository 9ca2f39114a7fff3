/*
 * Launch screen that signs the user in. On first use it marks the app as used and hands over to
 * the guide. Otherwise it shows the form and auto-logs in with saved credentials. Both manual and
 * auto login go through login, which disables the button, shows the loading dialog and calls
 * HttpUtil with this activity as callback. The callbacks either restore the form or save the
 * credentials and server address and open the main screen.
 */
package com.galvotec.epos.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.util.DialogUtil;
import com.galvotec.epos.util.MD5;
import com.galvotec.epos.util.TextUtil;
import com.galvotec.epos.util.ToastUtil;

/**
 * 登录（启动页）：首次使用先进入引导页；已保存登录信息时自动登录。
 */
public class LoginActivity extends ExitActivity implements HttpUtil.IAutoLogin2 {
	//显示加载对话框
	private Dialog dialogLoading;
	//登录按钮
	private Button btnLogin;
	//正在登录的手机号和加密后的密码，登录成功后保存
	private String mTelephone;
	/**
	 * Holds the hash, never the plain password, so saving it later needs no further hashing.
	 */
	private String mHashCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 首次使用，进入引导页，引导页最后一页再回到登录界面
		if (PreferencesUtil.isFirstUse(this)) {
			// 引导页打开登录页时自己还没有onStop，这里先记下，免得再回到引导页
			PreferencesUtil.setNotFirstUse(this);
			// finish and return skip the layout, so nothing else in onCreate runs on this path.
			Intent intent = new Intent(this, GuideActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		setContentView(R.layout.activity_login);
		initialWidget();

		// 已保存登录信息（密码为加密过后的），自动登录
		String[] loginMsg = PreferencesUtil.getLoginMsg(this);
		// Auto login needs both saved values; a missing phone or hash leaves the empty form.
		if (!TextUtil.isEmptyString(loginMsg[0]) && !TextUtil.isEmptyString(loginMsg[1])) {
			((EditText) findViewById(R.id.et_telephone)).setText(loginMsg[0]);
			// The saved value is already hashed, so it goes to login unchanged.
			login(loginMsg[0], loginMsg[1]);
		}
	}

	private void initialWidget() {
		dialogLoading = DialogUtil.createLoadingDialog(this, "正在登录...请稍候");
		// The dialog can be closed with Back.
		dialogLoading.setCancelable(true);
		dialogLoading.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the dialog re-enables the button so the user can try again.
				btnLogin.setEnabled(true);
			}
		});

		final EditText etTelephone = (EditText) findViewById(R.id.et_telephone);
		final EditText etPassword = (EditText) findViewById(R.id.et_password);

		btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String telephone = etTelephone.getText().toString();
				String password = etPassword.getText().toString();
				//判断手机号是否为空
				if (TextUtil.isEmptyString(telephone)) {
					Toast.makeText(LoginActivity.this, "手机号不能为空！", Toast.LENGTH_SHORT).show();
				} else if (TextUtil.isEmptyString(password)) {	//判断密码是否为空
					Toast.makeText(LoginActivity.this, "密码不能为空！", Toast.LENGTH_SHORT).show();
				} else {
					// Hashing here gives manual and auto login the same form of password.
					login(telephone, MD5.hex_md5(password));
				}
			}
		});

		Button btnRegister = (Button) findViewById(R.id.btn_register);
		btnRegister.setText(Html.fromHtml("<u>注册</u>"));
		btnRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 注册页的"登录"按钮直接关闭注册页，回到这里
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * 登录：先loginBefore再login，type 3 登录后存储userInfo
	 * @param hashCode 加密过后的密码
	 */
	private void login(String telephone, String hashCode) {
		// Returning before the button is disabled leaves the form usable while offline.
		if (!HttpUtil.isNetworkConnected(this)) {
			ToastUtil.showToast(this, "请连接网络");
			return;
		}
		// Kept so the success callback saves exactly the credentials that were sent.
		mTelephone = telephone;
		mHashCode = hashCode;
		btnLogin.setEnabled(false);
		dialogLoading.show();
		// The argument 3 selects the login type that stores user info after login.
		new HttpUtil().loginBefore(this, telephone, hashCode, 3, this);
	}

	@Override
	public void responseErrorForAutoLogin2() {
		// HttpUtil passes no message on, so the text is fixed here.
		dialogLoading.dismiss();
		btnLogin.setEnabled(true);
		// Re-enabling the button lets the user retry after a failed login.
		Toast.makeText(this, "登录失败，请检查手机号、密码或网络！", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void responseSuccessForAutoLogin2(String response) {
		dialogLoading.dismiss();
		//保存登录信息，自动重新登录时使用
		PreferencesUtil.saveLoginMsg(this, mTelephone, mHashCode);
		// 保存服务器地址，应用重启后由MyApplication读回
		PreferencesUtil.saveServerURL(this);

		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Finishing keeps Back on the main screen from returning to the login form.
		finish();
	}

}
