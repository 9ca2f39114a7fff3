/*
 * Shows the installed app version and lets the user check the server for a newer one. A check
 * sends a GET to the version endpoint. A session-timeout reply triggers a re-login whose success
 * callback repeats the check, and any other reply is parsed and passed to judgeAppVersion. When
 * the server version is newer, the update prompt can start DownloadService and open a progress
 * dialog. A broadcast receiver updates and closes that dialog as the service reports; it is
 * registered once and released in onDestroy.
 */
package com.galvotec.epos.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataRequest;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.model.ResponseJson;
import com.galvotec.epos.service.DownloadService;
import com.galvotec.epos.util.DialogUtil;
import com.galvotec.epos.util.JsonUtil;
import com.galvotec.epos.util.ToastUtil;
import com.galvotec.epos.view.QustomDialogBuilder;

public class AboutKOrderActivity extends ExitActivity implements HttpUtil.IAutoLogin{

	/**
	 * The progress views and the download dialog are created in showDownloadDialog and written by
	 * the receiver, so they stay null until the first download dialog is shown.
	 */
	private TextView tvProgress;
	private ProgressBar mProgressBar;
	/**
	 * Null until registerDownloadReceiver runs; being non-null also serves as the
	 * already-registered flag checked there and in onDestroy.
	 */
	private DownLoadProgressReceiver mDownLoadProgressReceiver;
	private AlertDialog mDownloadDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_korder);
		initialWidgets();
	}

	private void registerDownloadReceiver() {
		// register only once so no receiver is left behind unregistered
		if (mDownLoadProgressReceiver != null) {
			return;
		}
		IntentFilter filter = new IntentFilter();
		// These are the two actions the receiver handles: percentage updates and download
		// completion.
		filter.addAction("com.galvotec.epos.ACTION_UPDATE_DOWNLOAD_PROGRESS");
		filter.addAction("com.galvotec.epos.ACTION_DOWNLOAD_FINISHED");
		mDownLoadProgressReceiver = new DownLoadProgressReceiver();
		registerReceiver(mDownLoadProgressReceiver, filter);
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
		tvTitle.setText("关于开单");

		TextView tvCurrentVersion = (TextView) findViewById(R.id.tv_current_version);
		// getVersionName returns an empty string when the package lookup fails, which would show
		// just "V".
		tvCurrentVersion.setText("V" + getVersionName());

		Button btnCheckNewVersion = (Button) findViewById(R.id.btn_check_new_version);
		btnCheckNewVersion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getAppVersionFromServer();
			}
		});

		Button btnAgreement = (Button) findViewById(R.id.btn_agreement);
		btnAgreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutKOrderActivity.this,
						AgreementActivity.class);
				// The agreement page address is handed to AgreementActivity through the "url"
				// extra.
				intent.putExtra("url", ServerURL.serverNewHost
						+ "/apppost.php?tid=8&aid=16");
				startActivity(intent);
			}
		});
	}

	/**
	 * Reads versionName from the package manager for the named package; if that package is not
	 * found it logs the exception and returns the empty string.
	 */
	private String getVersionName() {
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(
					"com.galvotec.epos.ui", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * The loading dialog is dismissed in both the success and the error callback, so it closes
	 * whatever the reply is.
	 */
	private void getAppVersionFromServer() {
		final Dialog dialogLoading = DialogUtil.createLoadingDialog(this,
				"正在获取最新版本信息");
		dialogLoading.show();
		String url = ServerURL.bgServerUrl + "/api/system/version";
		DataRequest request = new DataRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						dialogLoading.dismiss();
						// The server signals an expired session with this literal body; the stored
						// login is replayed, and on success responseSuccessForAutoLogin calls this
						// method again.
						if ("<session_time_out>".equals(response)) {
							String[] loginMsg = PreferencesUtil
									.getLoginMsg(AboutKOrderActivity.this);
							new HttpUtil().loginBefore(
									AboutKOrderActivity.this, loginMsg[0],
									loginMsg[1], AboutKOrderActivity.this);
						} else {
							// Any other body is parsed as ResponseJson, whose version and
							// downloadurl fields drive the comparison and the download.
							ResponseJson responseJson = JsonUtil.toObject(
									response, ResponseJson.class);
							String versionName = responseJson.version;
							judgeAppVersion(versionName, responseJson.downloadurl);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dialogLoading.dismiss();
						Toast.makeText(AboutKOrderActivity.this,
								error.getMessage(), Toast.LENGTH_SHORT)
								.show();
					}
				}, null);
		RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
	}

	/**
	 * Splits both versions on dots into three-slot int arrays, with missing parts left at 0. If
	 * the majors differ they decide; otherwise the minors decide, and only equal minors fall
	 * through to the third part. For example, local 1.2.3 vs server 1.3.0 has equal majors, so i
	 * is 1 and 2 < 3 prompts. Local 1.2.3 vs 1.2.5 falls through to 3 < 5 and also prompts. Local
	 * 2.0.0 vs 1.9.9 uses i 0 and reports the latest version.
	 */
	private void judgeAppVersion(String versionName, String downloadurl) {
		String[] versions = versionName.split("\\.");
		int[] vs = new int[3];
		for (int i = 0; i < versions.length; i++) {
			vs[i] = Integer.parseInt(versions[i]);
		}
		String[] locVersions = getVersionName().split("\\.");
		int[] locVs = new int[3];
		for (int i = 0; i < locVersions.length; i++) {
			locVs[i] = Integer.parseInt(locVersions[i]);
		}
		int i = locVs[0] != vs[0] ? 0 : 1; // the major number decides first
		if ( locVs[i] < vs[i]) {
			showDialogCancelable(downloadurl, versionName);
		}else if ( locVs[i] > vs[i]) {
			ToastUtil.showToast(this, "当前已是最新版本");
		} else {
			if ( locVs[2] < vs[2]) {
				showDialogCancelable(downloadurl, versionName);
			}else {
				ToastUtil.showToast(this, "当前已是最新版本");
			}
		}
	}

	private void showDialogCancelable(final String downloadurl,
			final String versionName) {
		// Registered before the prompt is shown so the receiver is already listening once the
		// service starts broadcasting.
		registerDownloadReceiver();
		new QustomDialogBuilder(this).setTitle("更新提示")
		.setMessage("亲，发现新版本：开单V" + versionName + "，赶紧来体验下吧 ^_^")
		.setCancelable(false).setPositiveButton("马上更新 ",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downloadAPP(downloadurl, versionName);
			}
		}).setNegativeButton("残忍拒绝",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).create().show();
	}

	/**
	 * Passes the download URL and version name to DownloadService as extras, then opens the
	 * progress dialog right away.
	 */
	private void downloadAPP(String url, String versionName) {
		Intent intent = new Intent(AboutKOrderActivity.this, DownloadService.class);
		intent.putExtra("url", url);
		intent.putExtra("version_name", versionName);
		startService(intent);
		showDownloadDialog();
	}

	private void showDownloadDialog() {
		// Because of the guard inside, this repeat call does nothing once the update prompt has
		// registered the receiver.
		registerDownloadReceiver();
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_progress,
				null);
		mProgressBar = (ProgressBar) view.findViewById(R.id.pb_progress);
		tvProgress = (TextView) view.findViewById(R.id.tv_progress);

		// Kept in a field so the receiver can dismiss it when the finished broadcast arrives.
		mDownloadDialog = new QustomDialogBuilder(this).setTitle("正在更新")
				.setCustomView(view, this).setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 停止下载服务
						Intent intent = new Intent(AboutKOrderActivity.this,
								DownloadService.class);
						// Cancelling only stops the service; the receiver stays registered until
						// onDestroy.
						stopService(intent);
					}
				}).create();
		mDownloadDialog.show();
	}

	/**
	 * Handles broadcasts from the download and writes to the views and dialog that
	 * showDownloadDialog sets up.
	 */
	class DownLoadProgressReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galvotec.epos.ACTION_UPDATE_DOWNLOAD_PROGRESS".equals(action)) {
				// A broadcast without the extra is read as 0 percent.
				int progress = intent
						.getIntExtra("download_progress", 0);
				mProgressBar.setProgress(progress);
				tvProgress.setText("已完成：" + progress + "%");
			} else if ("com.galvotec.epos.ACTION_DOWNLOAD_FINISHED".equals(action)) {
				mDownloadDialog.dismiss();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters only if registration happened; any exception from unregistering is logged
		// instead of thrown during teardown.
		if (mDownLoadProgressReceiver != null) {
			try {
				unregisterReceiver(mDownLoadProgressReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.about_korder, menu);
		return true;
	}

	/**
	 * Called after a successful re-login that a session timeout triggered, and retries the version
	 * check.
	 */
	@Override
	public void responseSuccessForAutoLogin(String response) {
		getAppVersionFromServer();
	}
}
