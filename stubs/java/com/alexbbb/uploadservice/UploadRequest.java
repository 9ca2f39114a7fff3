/*
 * Stand-in for UploadRequest of the android-upload-service library (com.alexbbb.uploadservice),
 * which is not on Maven Central: holds what one multipart upload sends.
 */
package com.alexbbb.uploadservice;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One multipart/form-data upload: files, form parameters and request headers.
 */
public class UploadRequest {

	final Context context;
	final String uploadId;
	final String serverUrl;
	String method = "POST";
	final List<String[]> files = new ArrayList<String[]>();
	final Map<String, String> parameters = new LinkedHashMap<String, String>();
	final Map<String, String> headers = new LinkedHashMap<String, String>();

	public UploadRequest(Context context, String uploadId, String serverUrl) {
		this.context = context.getApplicationContext();
		this.uploadId = uploadId;
		this.serverUrl = serverUrl;
	}

	/**
	 * The file at path is sent as form field paramName, named fileName, with the content type.
	 */
	public void addFileToUpload(String path, String paramName, String fileName, String contentType) {
		files.add(new String[] { path, paramName, fileName, contentType });
	}

	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * The library shows upload notifications with these texts; this stand-in shows none.
	 */
	public void setNotificationConfig(int iconResourceID, String title, String message,
			String completed, String error, boolean autoClearOnSuccess) {
	}
}
