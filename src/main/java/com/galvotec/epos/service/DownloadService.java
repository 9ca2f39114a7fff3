/*
 * Downloads an update package on a background thread, writing it to the app's files directory.
 * Progress and completion broadcasts are posted to the main thread and limited to this app's
 * package. On success the file is handed to the system installer. On failure or cancel the file is
 * deleted. onDestroy sets the cancel flag that the copy loop checks.
 */
package com.galvotec.epos.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.galvotec.epos.data.APPConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包：广播下载进度（download_progress，0-100）和下载结束，下载完成后打开系统安装程序。
 * stopService即取消下载。
 */
public class DownloadService extends Service {
	private static final String TAG = "DownloadService";

	/**
	 * Volatile because onDestroy sets it on the main thread while the download thread reads it.
	 */
	private volatile boolean isCancelled = false;
	private Thread mDownloadThread;
	// 广播和安装都放回主线程
	private Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the first start launches a download; later starts while this service lives are
		// ignored.
		if (intent != null && mDownloadThread == null) {
			final String url = intent.getStringExtra("url");
			mDownloadThread = new Thread() {
				@Override
				public void run() {
					download(url);
				}
			};
			mDownloadThread.start();
		}
		// Not sticky, so a killed service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		isCancelled = true;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 安装包保存的位置
	 */
	static File getApkFile(Context context) {
		// External files dir is null when external storage is unavailable, so internal storage is
		// used.
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		return new File(dir, "korder.apk");
	}

	private void download(String url) {
		File file = getApkFile(this);
		boolean success = false;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// This is -1 when the server sends no length, which keeps progress at 0 below.
			int total = conn.getContentLength();
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long count = 0;
				int progress = -1;
				int len;
				// Cancellation is checked before each read, so stopping takes effect within one
				// buffer.
				while (!isCancelled && (len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
					count += len;
					// Progress is a whole percentage, broadcast only when it changes; with total
					// 2,000,000 and count 24,576 it is 1.
					int newProgress = total > 0 ? (int) (count * 100 / total) : 0;
					if (newProgress != progress) {
						progress = newProgress;
						sendProgress(progress);
					}
				}
				// A loop that ended through cancellation counts as failed even if all bytes
				// arrived.
				success = !isCancelled;
			} finally {
				os.close();
				is.close();
			}
		} catch (Exception e) {
			Log.w(TAG, "download failed: " + url, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		// The result is handed to the main thread, where the toast, broadcasts and stopSelf run.
		final boolean ok = success;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				downloadFinished(ok);
			}
		});
	}

	private void sendProgress(final int progress) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(APPConstant.ACTION_UPDATE_DOWNLOAD_PROGRESS);
				intent.setPackage(getPackageName());
				intent.putExtra("download_progress", progress);
				sendBroadcast(intent);
			}
		});
	}

	private void downloadFinished(boolean success) {
		if (success) {
			// With an unknown length only 0 was sent, so 100 is broadcast explicitly on success.
			sendProgress(100);
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(APPConstant.ACTION_DOWNLOAD_FINISHED);
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
			}
		});
		if (success) {
			installApk();
		} else {
			// A partial or cancelled file is removed so it cannot be installed later.
			getApkFile(this).delete();
			// A cancel came from stopService, so no failure toast is shown.
			if (!isCancelled) {
				Toast.makeText(this, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		}
		stopSelf();
	}

	/**
	 * 打开系统安装程序
	 */
	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(getApkFile(this)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (Exception e) {
			Log.w(TAG, "no installer", e);
		}
	}
}
