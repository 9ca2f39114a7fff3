/*
 * Looks up a shop by a typed keyword or a scanned code through a GET to the server's node search
 * API, and opens SearchShopResultActivity with the parsed Shop. The last keyword is kept in
 * lastKeyword, so that when the server replies with the session-timeout marker, the activity, acting as
 * its own IAutoLogin callback, logs in again with the stored credentials and repeats the same
 * search.
 */
package com.galvotec.epos.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataRequest;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.model.Shop;
import com.galvotec.epos.util.JsonUtil;
import com.galvotec.epos.util.TextUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SearchShopActivity extends ExitActivity implements HttpUtil.IAutoLogin {
	private final static int REQUEST_CODE_SCAN_SHOP = 0;
	/**
	 * Last keyword sent, from the text field or the scanner; responseSuccessForAutoLogin sends it
	 * again.
	 */
	private String lastKeyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_shop);
		initialWidgets();
	}

	private void initialWidgets() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getResources().getString(R.string.title_activity_search_shop));
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SearchShopActivity.this.finish();
			}
		});
		final EditText etTelephoneOrWeiChat = (EditText) findViewById(R.id.et_telephone_or_weichat);
		ImageButton btnSearchShop = (ImageButton) findViewById(R.id.btn_search_shop);
		btnSearchShop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String telephoneOrWeiChat = etTelephoneOrWeiChat.getText().toString();
				if (TextUtil.isEmptyString(telephoneOrWeiChat)) {
					Toast.makeText(SearchShopActivity.this, "请输入搜索内容！", Toast.LENGTH_SHORT).show();
				} else {
					// remembered so the search can be repeated after an automatic re-login
					lastKeyword = telephoneOrWeiChat;
					searchShop(telephoneOrWeiChat);
				}
			}
		});
		Button btnStartScan = (Button) findViewById(R.id.btn_start_scan);
		btnStartScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SearchShopActivity.this, CaptureBarCodeForCreateProductActivity.class);
				// The scanner returns the code in the "result" extra, which onActivityResult reads
				// for this request code.
				startActivityForResult(intent, REQUEST_CODE_SCAN_SHOP);
			}
		});
	}

	private void searchShop(String keyword) {
		final MyApplication app = (MyApplication) getApplication();
		// The keyword is URL-encoded as UTF-8, so a space becomes "+" and non-ASCII text becomes
		// %XX bytes; if encoding ever fails the raw keyword is sent.
		String encodedKeyword = keyword;
		if (keyword != null) {
			try {
				encodedKeyword = URLEncoder.encode(keyword, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				encodedKeyword = keyword;
			}
		}
		// Builds a GET to "/api/node/search?keyword=" plus the encoded keyword on the configured
		// server URL.
		String url = ServerURL.bgServerUrl + "/api/node/search?keyword=" + encodedKeyword;
		DataRequest request = new DataRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				responseSuccessFroSearchShop(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(SearchShopActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				String srcCookie = (String) app.getArg("cookie"); // 如果存在，则从appArgs取出保存的cookie，在下面设置header的
																	// cookie
				if (srcCookie != null && !"".equals(srcCookie))
					headers.put("Cookie", srcCookie);
				return headers;
			}
		};
		RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
	}

	private void responseSuccessFroSearchShop(String response) {
		if ("<session_time_out>".equals(response)) {
			String[] loginMsg = PreferencesUtil.getLoginMsg(SearchShopActivity.this);
			new HttpUtil().loginBefore(SearchShopActivity.this, loginMsg[0], loginMsg[1], this);
		} else {
			// A successful body holds the shop JSON before a "<cookies>" marker; only the part
			// before the marker is parsed into Shop.
			String shopJson = response.split("<cookies>")[0];
			String cookies = response.split("<cookies>")[1];
			Shop shop = JsonUtil.toObject(shopJson, Shop.class);
			// A null Shop means no match, so a toast is shown and no result screen opens.
			if (shop == null) {
				Toast.makeText(SearchShopActivity.this, "没有搜索到相应的结果", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(SearchShopActivity.this, SearchShopResultActivity.class);
				intent.putExtra("shop", shop);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled scan returns another result code and starts no search.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_SCAN_SHOP) {
				// Kept in lastKeyword so that a re-login retry repeats the scanned code rather than an
				// older typed one.
				lastKeyword = data.getStringExtra("result");
				searchShop(lastKeyword);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search_shop, menu);
		return true;
	}

	/**
	 * Called after a successful automatic login; it repeats the search that hit the session
	 * timeout.
	 */
	@Override
	public void responseSuccessForAutoLogin(String response) {
		searchShop(lastKeyword);
	}
}
