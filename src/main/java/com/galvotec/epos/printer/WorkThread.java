/*
 * Serialises Bluetooth printer work onto a single looper thread. Callers queue commands with
 * connectBt or handleCmd, work runs them in order, and each result goes out through
 * WorkService.sendToHandlers with arg1 set to 1 or 0. The socket and its output stream are set
 * together on connect and cleared together by disconnect.
 */
package com.galvotec.epos.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.OutputStream;
import java.util.UUID;

/**
 * 打印机工作线程：连接蓝牙打印机、写数据都在这个线程里做，结果通过WorkService发给各Handler
 */
public class WorkThread extends HandlerThread {
	private static final String TAG = "WorkThread";
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private Handler workHandler;
	/**
	 * Volatile because isConnected reads it from other threads while the work thread writes it.
	 */
	private volatile BluetoothSocket socket;
	private OutputStream os;

	public WorkThread() {
		super("WorkThread");
	}

	public boolean isConnected() {
		return socket != null;
	}

	/**
	 * 连接蓝牙打印机，结果为CMD_CONNECTBTRESULT消息
	 * 
	 * @param address
	 *            蓝牙地址
	 */
	public void connectBt(String address) {
		Bundle data = new Bundle();
		data.putString("strpara1", address);
		handleCmd(Global.CMD_CONNECTBT, data);
	}

	/**
	 * 把命令放到工作线程里执行
	 * 
	 * @param cmd
	 *            CMD_POS_WRITE：写bytespara1里从intpara1开始的intpara2个字节，结果为CMD_POS_WRITERESULT消息
	 * @param data
	 */
	public void handleCmd(int cmd, Bundle data) {
		// getLooper waits until the started thread has its looper, so the thread must be started
		// before commands are queued.
		Message msg = getWorkHandler().obtainMessage(cmd);
		msg.setData(data);
		msg.sendToTarget();
	}

	/**
	 * Synchronized so concurrent first callers share one handler instead of each creating their
	 * own.
	 */
	private synchronized Handler getWorkHandler() {
		if (workHandler == null) {
			workHandler = new Handler(getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					work(msg.what, msg.getData());
				}
			};
		}
		return workHandler;
	}

	private void work(int cmd, Bundle data) {
		switch (cmd) {
		case Global.CMD_POS_WRITE: {
			int result = 0;
			try {
				// With no connection, os is null and the write throws; the catch reports result 0.
				os.write(data.getByteArray("bytespara1"), data.getInt("intpara1"),
						data.getInt("intpara2"));
				os.flush();
				result = 1;
			} catch (Exception e) {
				Log.w(TAG, "write failed", e);
				disconnect();
			}
			WorkService.sendToHandlers(Global.CMD_POS_WRITERESULT, result);
			break;
		}
		case Global.CMD_CONNECTBT: {
			// The old socket is closed before dialling, so a failed connect leaves the thread
			// disconnected.
			disconnect();
			int result = 0;
			try {
				BluetoothSocket s = BluetoothAdapter.getDefaultAdapter()
						.getRemoteDevice(data.getString("strpara1"))
						.createRfcommSocketToServiceRecord(SPP_UUID);
				s.connect();
				os = s.getOutputStream();
				// The socket is set only after connect succeeds and os is set, so isConnected is
				// never true without a stream.
				socket = s;
				result = 1;
			} catch (Exception e) {
				Log.w(TAG, "connect failed", e);
			}
			WorkService.sendToHandlers(Global.CMD_CONNECTBTRESULT, result);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 断开连接，在工作线程里调用
	 */
	private void disconnect() {
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {
				Log.w(TAG, "close failed", e);
			}
			socket = null;
			os = null;
		}
	}

	/**
	 * 做完已排队的命令后断开连接并结束线程
	 */
	public void quitWork() {
		// Posted behind commands already queued, so they run before the disconnect and quit.
		getWorkHandler().post(new Runnable() {
			@Override
			public void run() {
				disconnect();
				getLooper().quit();
			}
		});
	}
}
