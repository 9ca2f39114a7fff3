/*
 * Runs its own looper that turns DECODE messages into barcode text and sends the text or a failure
 * to the result handler. Each frame's luminance plane is tried as it is, then turned a quarter
 * turn clockwise. The handler is created inside run(), so getHandler() waits on a one-count latch
 * until it exists. A QUIT message ends the loop and with it the thread.
 */
package com.tallalix.zxing.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.tallalix.zxing.data.Contstant;

import java.util.concurrent.CountDownLatch;

/**
 * 解码线程：收到DECODE（arg1宽，arg2高，obj为NV21数据）就解码整帧，把结果发回CaptureActivityHandler
 */
public class DecodeThread extends Thread {

	private final Handler resultHandler;
	/**
	 * This reader is used only from this thread's handler, and it is reset after every attempt.
	 */
	private final MultiFormatReader multiFormatReader = new MultiFormatReader();
	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
	private Handler handler;

	public DecodeThread(Handler resultHandler) {
		super("DecodeThread");
		this.resultHandler = resultHandler;
	}

	public Handler getHandler() {
		try {
			// If the wait is interrupted, the handler is returned as it stands and may still be
			// null.
			handlerInitLatch.await();
		} catch (InterruptedException ie) {
			// continue
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		// The no-argument Handler binds to the looper prepared just above on this thread.
		handler = new Handler() {

			@Override
			public void handleMessage(Message message) {
				if (message.what == Contstant.DECODE) {
					String text = decode((byte[]) message.obj, message.arg1, message.arg2);
					if (text != null) {
						Message.obtain(resultHandler, Contstant.DECODE_SUCCESSED, text).sendToTarget();
					} else {
						Message.obtain(resultHandler, Contstant.DECODE_FAILED).sendToTarget();
					}
				} else if (message.what == Contstant.QUIT) {
					Looper.myLooper().quit();
				}
			}
		};
		// The latch opens only after the handler field is set, and before loop() blocks this
		// thread.
		handlerInitLatch.countDown();
		Looper.loop();
	}

	private String decode(byte[] data, int width, int height) {
		// The whole frame is the crop, without mirroring; only the first width*height bytes of
		// NV21 data, the Y plane, are read.
		Result result = decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
		if (result == null) {
			// 竖屏时横放的条码在帧里是竖的，转90度再试一次
			byte[] rotated = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Pixel (x, y) becomes row x, column height-1-y of a frame height wide. With
					// width 4 and height 2, pixel (3, 0) lands at 3*2+2-0-1 = 7, the last byte.
					rotated[x * height + height - y - 1] = data[x + y * width];
				}
			}
			result = decode(new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false));
		}
		return result == null ? null : result.getText();
	}

	private Result decode(LuminanceSource source) {
		try {
			return multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException re) {
			// Not found, checksum and format errors are all ReaderExceptions, and any of them
			// counts as no result.
			return null;
		} finally {
			// reset runs on success and on failure, so no state carries into the next attempt or
			// frame.
			multiFormatReader.reset();
		}
	}
}
