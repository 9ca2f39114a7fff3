/*
 * Scanner screen used while creating a product. The first decoded barcode is returned to the
 * caller under "result" with RESULT_OK, and the screen closes. It registers itself with the
 * application in initialWidgets and removes itself in onDestroy.
 */
package com.galvotec.epos.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tallalix.zxing.activity.CaptureActivity;
import com.tallalix.zxing.utils.CaptureActivityHandler;

/**
 * 创建商品的扫描条码页面
 * 
 */
public class CaptureBarCodeForCreateProductActivity extends CaptureActivity {
	private MyApplication app;

	@Override
	protected void initialWidgets() {
		setContentView(R.layout.activity_capture_bar_code_for_create_product);
		app = (MyApplication) getApplication();
		app.addAt(this);
		
		View headerView = findViewById(R.id.layout_header);
		// 返回
		ImageButton btnBack = (ImageButton) headerView
				.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView tvTitle = (TextView) headerView.findViewById(R.id.tv_title);
		tvTitle.setText("扫一扫");
	}

	@Override
	protected void getResult(String result, CaptureActivityHandler handler) {
		// The base class handles the result first; the result intent is built afterwards.
		super.getResult(result, handler);

		// 返回结果
		Bundle data = new Bundle();
		data.putString("result", result);
		Intent intent = new Intent();
		intent.putExtras(data);
		setResult(RESULT_OK, intent);
		// Finishing right after the first result means decoding is never restarted, so only one
		// barcode is returned.
		finish();
	}
	/**
	 * 
	 * @see com.tallalix.zxing.activity.CaptureActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Falls back to the application when initialWidgets never ran, so the remove call still
		// has a target.
		if (app == null) {
			app = (MyApplication) getApplication();
		}
		app.remove(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.capture_bar_code_for_create_product, menu);
		return true;
	}
}
