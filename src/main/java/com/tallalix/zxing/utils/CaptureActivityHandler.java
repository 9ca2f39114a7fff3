/*
 * Runs the scan loop on the main looper. Each preview frame goes once to the decode thread. A
 * failed decode asks the camera for one more frame. A success hands the text to the activity and
 * stays in SUCCESS until a RESTART_PREVIEW message arrives. The state field gates every frame and
 * result message, so a stale frame or late result does nothing after a success or after
 * quitSynchronously sets DONE.
 */
package com.tallalix.zxing.utils;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tallalix.zxing.activity.CaptureActivity;
import com.tallalix.zxing.data.Contstant;

/**
 * 扫描页面的UI线程Handler：向相机要一帧预览交给解码线程，解码失败就再要一帧，
 * 解码成功就把结果交给页面并暂停，直到restartPreviewAndDecode()
 */
public class CaptureActivityHandler extends Handler implements Camera.PreviewCallback {

	/**
	 * PREVIEW waits for frames and decode results, SUCCESS waits only for a restart, and DONE
	 * makes every handled message and frame a no-op.
	 */
	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	private final CaptureActivity activity;
	private final DecodeThread decodeThread;
	private State state;

	public CaptureActivityHandler(CaptureActivity activity) {
		super(Looper.getMainLooper());
		this.activity = activity;
		decodeThread = new DecodeThread(this);
		decodeThread.start();
		// 马上要第一帧
		state = State.PREVIEW;
		activity.getCamera().setOneShotPreviewCallback(this);
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case Contstant.RESTART_PREVIEW:
			if (state == State.SUCCESS) {
				state = State.PREVIEW;
				// A one-shot callback fires for a single frame, so it must be set again for each
				// new frame.
				activity.getCamera().setOneShotPreviewCallback(this);
			}
			break;
		case Contstant.DECODE_SUCCESSED:
			if (state == State.PREVIEW) {
				state = State.SUCCESS;
				activity.handleDecode((String) message.obj, this);
			}
			break;
		case Contstant.DECODE_FAILED:
			// 没解出来，再要一帧
			if (state == State.PREVIEW) {
				activity.getCamera().setOneShotPreviewCallback(this);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 一帧预览到达（相机在UI线程回调），交给解码线程解码整帧
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (state != State.PREVIEW) {
			return;
		}
		// Clearing the callback keeps only one frame in flight, until DECODE_FAILED or
		// RESTART_PREVIEW asks again.
		camera.setOneShotPreviewCallback(null);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// getHandler() blocks until the decode thread has created its handler; width rides in
		// arg1, height in arg2 and the NV21 bytes in obj.
		decodeThread.getHandler().obtainMessage(Contstant.DECODE, size.width, size.height, data)
				.sendToTarget();
	}

	/**
	 * 重新开始预览解码，可以在任意线程调用
	 */
	public void restartPreviewAndDecode() {
		sendEmptyMessage(Contstant.RESTART_PREVIEW);
	}

	/**
	 * 停止解码线程并等它结束，关闭相机前调用
	 */
	public void quitSynchronously() {
		state = State.DONE;
		Message.obtain(decodeThread.getHandler(), Contstant.QUIT).sendToTarget();
		try {
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// continue
		}
		// The join waits at most 500 ms, so results may already be queued; these are dropped, and
		// state DONE ignores any that arrive later.
		removeMessages(Contstant.RESTART_PREVIEW);
		removeMessages(Contstant.DECODE_SUCCESSED);
		removeMessages(Contstant.DECODE_FAILED);
	}
}
