/*
 * Shows the page named by the "url" extra in a WebView with JavaScript enabled, under a fixed 扫描结果
 * title and with a back button that finishes the activity.
 */
package com.galvotec.epos.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

public class ScanResultOfURLActivity extends ExitActivity {
	
	private WebView wvContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_result_of_url);
		initialWidgets();
	}

	private void initialWidgets() {
		// The address comes from whoever started the activity and is loaded unchanged.
		String url = getIntent().getStringExtra("url");
		
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ScanResultOfURLActivity.this.finish();
			}

			
		});
		
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("扫描结果");
		
		wvContent = (WebView) findViewById(R.id.wv_content);
		// JavaScript is enabled before loadUrl so scripts on the scanned page run from the first
		// load.
		wvContent.getSettings().setJavaScriptEnabled(true);
		wvContent.loadUrl(url);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.scan_result_of_url, menu);
		return true;
	}

}
