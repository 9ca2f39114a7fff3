/*
 * Lists the device's paired Bluetooth devices and asks the printer work service to connect to the
 * one tapped. onCreate starts WorkService and registers mHandler with it before the list is built.
 * A tap shows a loading dialog and calls connectBt on the service's work thread. The result
 * arrives later as a CMD_CONNECTBTRESULT message, which closes the dialog and shows a toast.
 * onDestroy unregisters the handler so results stop reaching a finished activity.
 */
package com.galvotec.epos.ui;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galvotec.epos.printer.Global;
import com.galvotec.epos.printer.WorkService;
import com.galvotec.epos.util.DialogUtil;
import com.galvotec.epos.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 打印机：列出已配对的蓝牙设备，点击连接
 */
public class PrinterActivity extends ExitActivity {
	/**
	 * Backing rows for the list adapter; each map holds "name" and "address", the keys the
	 * SimpleAdapter binds to tv_name and tv_address.
	 */
	private List<Map<String, String>> mDevices = new ArrayList<Map<String, String>>();
	private SimpleAdapter mAdapter;
	private Dialog mLoadingDialog;

	/**
	 * Receives messages from WorkService and handles only the connect result, where arg1 == 1
	 * means success and any other value means failure.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == Global.CMD_CONNECTBTRESULT) {
				if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}
				ToastUtil.showToast(PrinterActivity.this, msg.arg1 == 1 ? "连接成功" : "连接失败");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_printer);
		// 打印服务负责打印机工作线程
		startService(new Intent(this, WorkService.class));
		WorkService.addHandler(mHandler);
		initialWidgets();
		loadBondedDevices();
	}

	private void initialWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.tv_title)).setText("打印机");

		ListView lvPrinter = (ListView) findViewById(R.id.lv_printer);
		lvPrinter.setEmptyView(findViewById(R.id.tv_empty));
		mAdapter = new SimpleAdapter(this, mDevices, R.layout.view_printer_list_item,
				new String[] { "name", "address" }, new int[] { R.id.tv_name, R.id.tv_address });
		lvPrinter.setAdapter(mAdapter);
		lvPrinter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				connect(mDevices.get(position).get("address"));
			}
		});
	}

	/**
	 * 列出已配对的蓝牙设备
	 */
	private void loadBondedDevices() {
		mDevices.clear();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null on a device without Bluetooth; the list then stays empty
		// and tv_empty is shown instead.
		if (adapter != null && adapter.getBondedDevices() != null) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("name", device.getName());
				map.put("address", device.getAddress());
				mDevices.add(map);
			}
		}
		// mAdapter must exist before this runs, which is why onCreate calls initialWidgets first.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 通过打印服务连接打印机，结果在mHandler里提示
	 */
	private void connect(String address) {
		// If the service has not yet created its work thread there is nothing to send the request
		// to, so the attempt fails at once without a dialog.
		if (WorkService.workThread == null) {
			ToastUtil.showToast(this, "连接失败");
			return;
		}
		// A new dialog is made for each tap; mLoadingDialog holds the latest one so the handler
		// and onDestroy can dismiss it.
		mLoadingDialog = DialogUtil.createLoadingDialog(this, "正在连接打印机...");
		mLoadingDialog.show();
		WorkService.workThread.connectBt(address);
	}

	@Override
	protected void onDestroy() {
		WorkService.delHandler(mHandler);
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		super.onDestroy();
	}
}
