/*
 * Stand-in for UploadService of the android-upload-service library (com.alexbbb.uploadservice),
 * which is not on Maven Central. The upload runs on a background thread and reports through the
 * same kind of broadcasts to AbstractUploadServiceReceiver; the service itself is never started,
 * so it needs no manifest entry.
 */
package com.alexbbb.uploadservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends UploadRequests as multipart/form-data POSTs.
 */
public class UploadService extends Service {

	/** Prefix of the broadcast action; set by the app. */
	public static String NAMESPACE = "com.alexbbb";

	static final String STATUS = "status";
	static final int STATUS_IN_PROGRESS = 1;
	static final int STATUS_COMPLETED = 2;
	static final int STATUS_ERROR = 3;

	static String getActionBroadcast() {
		return NAMESPACE + ".uploadservice.broadcast.status";
	}

	/**
	 * Checks the request and starts sending it on a background thread.
	 *
	 * @throws IllegalArgumentException when the request has no file
	 * @throws java.net.MalformedURLException when the server URL is not valid
	 */
	public static void startUpload(final UploadRequest request) throws IllegalArgumentException,
			java.net.MalformedURLException {
		if (request.files.isEmpty()) {
			throw new IllegalArgumentException("You have to add at least one file to upload");
		}
		new URL(request.serverUrl);
		new Thread("UploadService-" + request.uploadId) {
			@Override
			public void run() {
				upload(request);
			}
		}.start();
	}

	private static void upload(UploadRequest request) {
		HttpURLConnection conn = null;
		try {
			String boundary = "-------UploadService" + System.currentTimeMillis();
			byte[] body = buildBody(request, boundary);

			conn = (HttpURLConnection) new URL(request.serverUrl).openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod(request.method);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			for (Map.Entry<String, String> header : request.headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			conn.setFixedLengthStreamingMode(body.length);

			OutputStream out = conn.getOutputStream();
			int chunk = 4096;
			int lastProgress = -1;
			for (int offset = 0; offset < body.length; offset += chunk) {
				out.write(body, offset, Math.min(chunk, body.length - offset));
				int progress = (int) ((offset + Math.min(chunk, body.length - offset)) * 100L / body.length);
				if (progress != lastProgress) {
					lastProgress = progress;
					Intent intent = newStatus(request, STATUS_IN_PROGRESS);
					intent.putExtra("progress", progress);
					request.context.sendBroadcast(intent);
				}
			}
			out.flush();
			out.close();

			int code = conn.getResponseCode();
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			Intent intent = newStatus(request, STATUS_COMPLETED);
			intent.putExtra("serverResponseCode", code);
			intent.putExtra("serverResponseMessage", conn.getResponseMessage());
			intent.putExtra("serverResponseData", in == null ? "" : new String(readAll(in), "UTF-8"));
			request.context.sendBroadcast(intent);
		} catch (Exception e) {
			Intent intent = newStatus(request, STATUS_ERROR);
			intent.putExtra("errorException", e);
			request.context.sendBroadcast(intent);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static Intent newStatus(UploadRequest request, int status) {
		Intent intent = new Intent(getActionBroadcast());
		intent.setPackage(request.context.getPackageName());
		intent.putExtra("id", request.uploadId);
		intent.putExtra(STATUS, status);
		return intent;
	}

	private static byte[] buildBody(UploadRequest request, String boundary) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<String, String> param : request.parameters.entrySet()) {
			body.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n"
					+ param.getValue() + "\r\n").getBytes("UTF-8"));
		}
		for (String[] file : request.files) {
			body.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + file[1] + "\"; filename=\"" + file[2] + "\"\r\n"
					+ "Content-Type: " + file[3] + "\r\n\r\n").getBytes("UTF-8"));
			body.write(readAll(new FileInputStream(new File(file[0]))));
			body.write("\r\n".getBytes("UTF-8"));
		}
		body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return body.toByteArray();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
