/*
 * Shows scanned text by setting the title and displaying the "result" string extra in tv_result,
 * which stays blank when the extra is missing; the back button finishes the activity.
 */
package com.galvotec.epos.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * 扫描结果为文本时显示该文本
 */
public class TextActivity extends ExitActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextActivity.this.finish();
			}
		});

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("扫描结果");

		TextView tvResult = (TextView) findViewById(R.id.tv_result);
		tvResult.setText(getIntent().getStringExtra("result"));
	}

}
