/*
 * Lets the user take a photo or pick one from the gallery, copies the chosen image into a new file
 * under the app's private files directory, and returns that copy as the result. Both choices start
 * another app with startActivityForResult. onActivityResult finds the source Uri, which is either
 * the MediaStore entry made before the camera starts or the Uri the gallery returns. It copies
 * that source through createFile and inputstreamtofile, then finishes. mCaptureUri goes into the
 * saved state because the camera round trip may recreate this activity, and the Uri is needed to
 * find the photo.
 */
package com.galvotec.epos.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galvotec.epos.util.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 选择图片：拍照或从相册选择，复制为本地文件后返回
 * 返回 selected_avater（本地文件路径）和 selected_avater_uri（该文件的Uri）
 */
public class SelectAvaterActivity extends ExitActivity {
	/**
	 * Request codes that tell onActivityResult which picker has returned.
	 */
	private static final int REQUEST_CODE_CAMERA = 0;
	private static final int REQUEST_CODE_GALLERY = 1;
	/** 相机写入照片的地址 **/
	private Uri mCaptureUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_avater);
		// Restores the camera target so a photo taken while this activity was destroyed can still
		// be found.
		if (savedInstanceState != null) {
			mCaptureUri = savedInstanceState.getParcelable("capture_uri");
		}

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.tv_title)).setText("选择图片");

		Button btnTakePhoto = (Button) findViewById(R.id.btn_take_photo);
		btnTakePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				captureImgFromCamera();
			}
		});

		Button btnChooseFromGallery = (Button) findViewById(R.id.btn_choose_from_gallery);
		btnChooseFromGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseImageFromGallery();
			}
		});
	}

	private void captureImgFromCamera() {//拍照
		// A file:// Uri may not be handed to the camera app (FileUriExposedException), so the
		// camera writes into a MediaStore entry and the photo is copied from there afterwards.
		try {
			// The empty ContentValues creates a blank image record; if the camera is cancelled,
			// onActivityResult deletes it again.
			mCaptureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureUri);
			intent.putExtra("orientation", 0);
			startActivityForResult(intent, REQUEST_CODE_CAMERA);
		} catch (RuntimeException e) {
			// 没有相机应用或没有权限
			e.printStackTrace();
			ToastUtil.showToast(this, "无法打开相机");
		}
	}

	private void chooseImageFromGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_CODE_GALLERY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri srcUri = null;
		// The camera's image is read from mCaptureUri rather than from data, because with
		// EXTRA_OUTPUT the camera writes to that Uri and may return no data.
		if (requestCode == REQUEST_CODE_CAMERA) {
			srcUri = mCaptureUri;
			if (resultCode != RESULT_OK && mCaptureUri != null) {
				// 取消拍照，删除空的相册记录
				getContentResolver().delete(mCaptureUri, null, null);
			}
		} else if (requestCode == REQUEST_CODE_GALLERY && data != null) {
			srcUri = data.getData();
		}
		// Covers a cancel from either source, a gallery result with no Intent, and a camera result
		// with no mCaptureUri.
		if (resultCode != RESULT_OK || srcUri == null) {
			return;
		}

		// 复制到本地文件，供上传使用
		File file = createFile();
		try {
			// openInputStream throws FileNotFoundException when the Uri cannot be opened; read or
			// write errors after that are caught and logged inside inputstreamtofile, and the
			// result is still returned.
			inputstreamtofile(getContentResolver().openInputStream(srcUri), file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ToastUtil.showToast(this, "读取图片失败");
			return;
		}

		Intent intent = new Intent();
		intent.putExtra("selected_avater", file.getAbsolutePath());
		intent.putExtra("selected_avater_uri", Uri.fromFile(file));
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 相机返回前本页可能被回收
		outState.putParcelable("capture_uri", mCaptureUri);
	}

	/**
	 * Returns EPos_IMG/img/img_<millis>.jpg in the app's own files, creating the directories when
	 * they are missing.
	 */
	private File createFile() {
		String fileName = "img_" + System.currentTimeMillis() + ".jpg";
		File imgDir = new File(new File(getFilesDir(), "EPos_IMG"), "img");
		if (!imgDir.exists()) {
			imgDir.mkdirs();
		}
		return new File(imgDir, fileName);
	}

	/**
	 * Copies in 1 KB chunks until read returns -1, then closes both streams, so the caller must
	 * not use ins afterwards.
	 */
	private void inputstreamtofile(InputStream ins, File file) {//io流
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			int bytesRead = 0;
			byte[] buffer = new byte[1024];
			while ((bytesRead = ins.read(buffer, 0, 1024)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (ins != null) {
					ins.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
