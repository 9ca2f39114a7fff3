/*
 * Stand-in for AbstractUploadServiceReceiver of the android-upload-service library
 * (com.alexbbb.uploadservice), which is not on Maven Central. onCompleted also carries the reply
 * body, as this app's callers expect.
 */
package com.alexbbb.uploadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receives the status broadcasts of UploadService while registered.
 */
public abstract class AbstractUploadServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || !UploadService.getActionBroadcast().equals(intent.getAction())) {
			return;
		}
		String uploadId = intent.getStringExtra("id");
		switch (intent.getIntExtra(UploadService.STATUS, 0)) {
		case UploadService.STATUS_IN_PROGRESS:
			onProgress(uploadId, intent.getIntExtra("progress", 0));
			break;
		case UploadService.STATUS_COMPLETED:
			onCompleted(uploadId, intent.getIntExtra("serverResponseCode", 0),
					intent.getStringExtra("serverResponseMessage"),
					intent.getStringExtra("serverResponseData"));
			break;
		case UploadService.STATUS_ERROR:
			onError(uploadId, (Exception) intent.getSerializableExtra("errorException"));
			break;
		default:
			break;
		}
	}

	public void register(Context context) {
		context.registerReceiver(this, new IntentFilter(UploadService.getActionBroadcast()));
	}

	public void unregister(Context context) {
		context.unregisterReceiver(this);
	}

	public abstract void onProgress(String uploadId, int progress);

	public abstract void onError(String uploadId, Exception exception);

	public abstract void onCompleted(String uploadId, int serverResponseCode,
			String serverResponseMessage, String serverResponseData);
}
