/*
 * Shows a chart web page described by the DataCube in the intent extra "data_cube". The title
 * comes from its name, and the WebView loads its url with JavaScript enabled. The back key steps
 * back through the web history first and leaves the screen only when there is no earlier page.
 */
package com.galvotec.epos.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galvotec.epos.model.DataCube;

/**
 * 图表页面
 * 
 */
public class ChartActivity extends ExitActivity {
	private WebView wvContent;

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chart);
		initialWidgets();
	}

	private void initialWidgets() {
		// 得到智囊
		DataCube dataCube = (DataCube) getIntent().getSerializableExtra(
				"data_cube");

		getResources().getStringArray(R.array.charts);
		// 返回
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(dataCube.name);
		
		wvContent = (WebView) findViewById(R.id.wv_content);
		WebSettings settings = wvContent.getSettings(); 
		// JavaScript is switched on before loadUrl, so scripts on the first page already run.
		settings. setJavaScriptEnabled( true); 
		wvContent.loadUrl(dataCube.url);
		

	}

	/**
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key while the WebView has history, so each press steps back one page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wvContent.canGoBack()) {   
			wvContent.goBack();   //退回上一页面  
            return true;   
        }   
		// With no page to go back to, normal back handling closes the activity.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.chart, menu);
		return true;
	}
}
