/*
 * Hosts the shop payment-code settings screen by setting up the back button and title, then
 * placing an AliPaySettingsFragment into container_pay_settings. The public mUploadFlag is never
 * read or written by this activity itself.
 */
package com.galvotec.epos.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * 店铺收款码设置，内容由AliPaySettingsFragment提供
 */
public class PaySettingsActivity extends ExitFragmentActivity {
	/** 为1时表示正在上传的图片属于本页，上传完成后设置支付二维码 **/
	public int mUploadFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_settings);

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.tv_title)).setText("店铺收款码");

		// 重建时FragmentManager已恢复该页
		if (savedInstanceState == null) {
			// Adding the fragment again after recreation would stack a second one on top of the
			// restored fragment.
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container_pay_settings, new AliPaySettingsFragment()).commit();
		}
	}
}
