/*
 * Owns the process-wide printer WorkThread and fans its results out to registered handlers.
 * onCreate starts the thread once, and onDestroy asks it to quit and clears it. WorkThread calls
 * sendToHandlers, which posts each result to every handler added through addHandler until
 * delHandler removes it.
 */
package com.galvotec.epos.printer;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 打印服务：创建时启动打印机工作线程，销毁时断开并结束它
 */
public class WorkService extends Service {
	/**
	 * Static, so other classes reach the one thread through WorkService; it is null before
	 * onCreate and after onDestroy.
	 */
	public static WorkThread workThread = null;
	private static final List<Handler> targetsHandler = new CopyOnWriteArrayList<Handler>();

	@Override
	public void onCreate() {
		super.onCreate();
		// The null check keeps one thread running even if onCreate runs again while the static
		// field still holds a thread.
		if (workThread == null) {
			workThread = new WorkThread();
			workThread.start();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (workThread != null) {
			workThread.quitWork();
			workThread = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 注册接收打印结果（及连接结果）的Handler
	 */
	public static void addHandler(Handler handler) {
		// Adding a handler twice is ignored, so each registered handler gets one message per
		// result.
		if (!targetsHandler.contains(handler)) {
			targetsHandler.add(handler);
		}
	}

	public static void delHandler(Handler handler) {
		targetsHandler.remove(handler);
	}

	/**
	 * 把结果发给所有已注册的Handler
	 */
	static void sendToHandlers(int what, int result) {
		// The copy-on-write list iterates over a snapshot, so handlers added or removed during the
		// loop do not disturb it.
		for (Handler handler : targetsHandler) {
			Message msg = handler.obtainMessage(what);
			msg.arg1 = result;
			handler.sendMessage(msg);
		}
	}
}
