/*
 * Base activity for barcode scanning that opens the camera, previews into capture_preview and
 * creates a CaptureActivityHandler, which reports each result through handleDecode. Subclasses
 * supply the layout in initialWidgets, which runs before any view lookup, and add setup in
 * onCreateForChild. The camera opens only when the preview surface exists and camera permission is
 * held. onResume opens it at once if the surface survived, otherwise surfaceCreated does; onPause
 * and onDestroy close it. isHasSurface tracks the surface between these callbacks.
 */
package com.tallalix.zxing.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.tallalix.zxing.R;
import com.tallalix.zxing.utils.CaptureActivityHandler;

import java.util.List;

/**
 * 扫描页面的基类：子类在initialWidgets()里设置含capture_*控件的布局，每扫出一个码调用一次getResult()
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {
	private static final String TAG = CaptureActivity.class.getSimpleName();

	/**
	 * Held from open until closeCamera releases it, and null while closed, which getCamera also
	 * returns.
	 */
	private Camera camera;
	private CaptureActivityHandler handler;
	private SurfaceView scanPreview;
	private boolean isHasSurface = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen from dimming while the user aims at a code.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initialWidgets();

		scanPreview = (SurfaceView) findViewById(R.id.capture_preview);
		// 扫描线在扫描框内上下移动
		View scanLine = findViewById(R.id.capture_scan_line);
		if (scanLine != null) {
			// Moves the line down by 90% of the parent's height over 4.5 seconds, then jumps back
			// and repeats.
			TranslateAnimation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.9f);
			animation.setDuration(4500);
			animation.setRepeatCount(Animation.INFINITE);
			animation.setRepeatMode(Animation.RESTART);
			scanLine.startAnimation(animation);
		}

		// 6.0以上需要运行时申请相机权限，授权后回到onResume时再打开相机
		if (!hasCameraPermission()) {
			// requestPermissions exists only from API 23; hasCameraPermission returns true below
			// that level, so this call is never reached on older devices.
			requestPermissions(new String[] { Manifest.permission.CAMERA }, 0);
		}

		onCreateForChild();
	}

	/**
	 * 设置布局并初始化控件，布局里要有capture_preview等扫描控件
	 */
	protected void initialWidgets() {
	}

	/**
	 * 控件初始化之后调用，供子类使用
	 */
	protected void onCreateForChild() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = scanPreview.getHolder();
		if (isHasSurface) {
			initCamera(holder);
		} else {
			// The surface is not ready yet, so surfaceCreated will open the camera once it is.
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		// The callback is removed only when no surface came up, so the next onResume does not
		// register it twice. When a surface exists, the callback stays registered so that
		// surfaceDestroyed can clear the flag.
		if (!isHasSurface) {
			scanPreview.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		closeCamera();
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Only the first surfaceCreated after a surface loss opens the camera; initCamera also
		// refuses when a camera is already open.
		if (!isHasSurface) {
			isHasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		isHasSurface = false;
	}

	/**
	 * 打开相机，预览到capture_preview上，并开始解码
	 */
	private void initCamera(SurfaceHolder holder) {
		// Without permission this returns quietly; after the user grants it, the next onResume
		// tries again.
		if (camera != null || !hasCameraPermission()) {
			return;
		}
		try {
			camera = Camera.open();
			Camera.Parameters parameters = camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null
					&& focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			// The rotation is a fixed 90 degrees in portrait and 0 otherwise, whatever the
			// sensor's mounting.
			camera.setDisplayOrientation(getResources().getConfiguration().orientation
					== Configuration.ORIENTATION_PORTRAIT ? 90 : 0);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// The handler is created only after startPreview succeeds, so a failure above leaves
			// no handler to stop.
			handler = new CaptureActivityHandler(this);
		} catch (Exception e) {
			Log.w(TAG, "Unexpected error initializing camera", e);
			// Releasing a camera that opened but then failed lets the next attempt open it again.
			closeCamera();
			Toast.makeText(this, "相机打开失败，请检查相机权限", Toast.LENGTH_SHORT).show();
		}
	}

	private boolean hasCameraPermission() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	private void closeCamera() {
		// The handler is stopped before the camera is released, so decoding is wound down first.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		if (camera != null) {
			// Clearing the preview callback first stops frames from being delivered during
			// teardown.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public Camera getCamera() {
		return camera;
	}

	/**
	 * 解码成功，由CaptureActivityHandler在UI线程调用
	 */
	public void handleDecode(String text, CaptureActivityHandler handler) {
		getResult(text, handler);
	}

	/**
	 * 扫描到结果，默认只响一声；解码暂停，直到调用handler.restartPreviewAndDecode()
	 */
	protected void getResult(String result, CaptureActivityHandler handler) {
		try {
			// MediaPlayer.create returns null when the sound cannot be prepared, and then no beep
			// plays; each player that does start releases itself on completion.
			MediaPlayer player = MediaPlayer.create(this, R.raw.beep);
			if (player != null) {
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				player.start();
			}
		} catch (Exception e) {
			Log.w(TAG, "beep failed", e);
		}
	}
}
