/*
 * Shows a web page in a WebView with a title bar and a back button. Both the page address and the
 * title come from intent extras.
 */
package com.galvotec.epos.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * 网页说明页：开单协议、使用教程、支付宝二维码说明等
 */
public class AgreementActivity extends ExitActivity {

	private WebView wvContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		initialWidgets();
	}

	private void initialWidgets() {
		String url = getIntent().getStringExtra("url");
		String title = getIntent().getStringExtra("title");
		// 未指定标题时为开单协议
		if (title == null) {
			// The default title covers callers that pass only a url.
			title = "开单协议";
		}

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AgreementActivity.this.finish();
			}
		});

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(title);

		wvContent = (WebView) findViewById(R.id.wv_content);
		// JavaScript is turned on before loading, so scripts on the page run from the first load.
		wvContent.getSettings().setJavaScriptEnabled(true);
		wvContent.loadUrl(url);
	}

}
