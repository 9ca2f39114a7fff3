/*
 * Lets the user tick entries of a color or size dictionary passed in the starting intent, or all
 * of them, and deletes the ticked entries on the server with one batch request. The intent
 * supplies the title and the entry list, and the title decides which dictionary class the request
 * names. mDicList and mSelectedDicList are shared by the adapter, the click listeners and the
 * reply handler, which removes deleted entries locally. A session time-out reply triggers an
 * automatic login whose callback repeats the same delete.
 */
package com.galvotec.epos.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataJsonRequestNotReturnCookie;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.HttpUtil.IAutoLogin;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.model.Dictionary;
import com.galvotec.epos.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteDictionaryActivity extends ExitActivity {

	private ListView lvDictionary;
	
	private ListAdapter mAdapter;

	private List<Dictionary> mDicList = new ArrayList<Dictionary>();
	private List<Dictionary> mSelectedDicList = new ArrayList<Dictionary>();

	/**
	 * Mirrors the select-all checkbox; it is written and read only in that checkbox's listener.
	 */
	private boolean isSelectAll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_dictionary);

		initialWidgets();
	}
	
	private void initialWidgets() {
		Intent data = getIntent();
		// The title is shown in the header and also picks the dictionary class at delete time, so
		// it must be present: equals is called on it.
		final String title = data.getStringExtra("title");
		// This may be null when the extra is missing; the adapter is then never set.
		mDicList = data.getParcelableArrayListExtra("dictionary");
		
		// 标题栏
		View layoutHeader = this.findViewById(R.id.layout_header);
		ImageButton btnBack = (ImageButton) layoutHeader.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView) layoutHeader.findViewById(R.id.tv_title);
		tvTitle.setText(title);
		
		// 字典列表初始化
		lvDictionary = (ListView) findViewById(R.id.lv_dictionary);
		lvDictionary.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row's root view is used as the CheckedTextView; the selection and the check
				// mark are toggled together here.
				CheckedTextView ctvColor = (CheckedTextView) view;
				Dictionary dic = mDicList.get(position);
				if( ctvColor.isChecked() ) {
					// remove and add match entries by Dictionary equality, the same test getView
					// uses to restore the check mark.
					mSelectedDicList.remove(dic);
					ctvColor.setChecked(false);
				} else {
					mSelectedDicList.add(dic);
					ctvColor.setChecked(true);
				}
			}
		});
		
		// 全选
		CheckBox cbSelectAll = (CheckBox) findViewById(R.id.cb_select_all);
		cbSelectAll.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				isSelectAll = isChecked;
				// Selects every entry of the list, bound to a row or not, or none.
				mSelectedDicList.clear();
				if (isSelectAll) {
					mSelectedDicList.addAll(mDicList);
				}

				// A new adapter rebinds every visible row so each check mark follows the new
				// selection.
				mAdapter = new ListAdapter();
				lvDictionary.setAdapter(mAdapter);
			}

		});
		
		// 批量删除
		Button btnDelete = (Button) findViewById(R.id.btn_delete);
		btnDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the exact title 删除颜色 selects the color dictionary; every other title
				// deletes from the size dictionary.
				if( title.equals("删除颜色") ) {
					deleteDictionary(true);
				} else {
					deleteDictionary(false);
				}
			}
		});

		// 初始化列表信息 (an empty list gets its adapter too, which the delete reply updates)
		if( mDicList != null ) {
			mAdapter = new ListAdapter();
			lvDictionary.setAdapter(mAdapter);
		}
		
	}
	
	class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDicList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDicList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the entry's data code as the row id.
			return mDicList.get(position).dataCode;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			CheckedTextView ctvColor;
			if (view == null) {
				view = LayoutInflater.from(DeleteDictionaryActivity.this).inflate(R.layout.view_color_list_item, null);
				ctvColor = (CheckedTextView) view.findViewById(R.id.ctv_color);
				view.setTag(ctvColor);
			} else {
				// A recycled row is itself the CheckedTextView, matching the cast in the item
				// click listener.
				ctvColor = (CheckedTextView) view;
			}

			final Dictionary dic = (Dictionary) getItem(position);
			// Every bind shows whether the entry is selected.
			ctvColor.setChecked(mSelectedDicList.contains(dic));
			ctvColor.setText(dic.dataName);
			ctvColor.setTag(dic.dataCode);

			return view;
		}
		
	}
	
	private void deleteDictionary(final boolean isColor) {
		final MyApplication app = ((MyApplication) getApplication());
		String url = ServerURL.bgServerUrl + "/api/system/batchDeleteDatadicdtl";

		// The body names the dictionary in dataClassCode (1_COLOR or 1_SIZE) and lists the
		// selected data codes in dataDicDtls. Example: deleting two colors with codes 3 and 5
		// sends {"dataClassCode":"1_COLOR","dataDicDtls":[3,5]}.
		JSONObject jsonRequest = new JSONObject();
		JSONArray jArr = new JSONArray();
		for( Dictionary dic : mSelectedDicList ) {
			jArr.put(dic.dataCode);
		}
		try {
			jsonRequest.put("dataClassCode", isColor ? "1_COLOR" : "1_SIZE");
			jsonRequest.put("dataDicDtls", jArr);
			
		} catch (JSONException e) {
			// A JSON error is only printed; the request is still sent with whatever fields were
			// set.
			e.printStackTrace();
		}
		
		DataJsonRequestNotReturnCookie request = new DataJsonRequestNotReturnCookie(
				Method.POST, url, jsonRequest,
				new Listener<String>() {

					@Override
					public void onResponse(String response) {
						if ("<session_time_out>".equals(response)) {
							// 自动重新登录
							String[] loginMsg = PreferencesUtil.getLoginMsg(DeleteDictionaryActivity.this);
							HttpUtil util = new HttpUtil();
							// The retry passes the same isColor, so it deletes from the same
							// dictionary, using the selection as it stands at that moment.
							util.loginBefore(DeleteDictionaryActivity.this, loginMsg[0], loginMsg[1], new IAutoLogin() {
								
								@Override
								public void responseSuccessForAutoLogin(String response) {
									deleteDictionary(isColor);
								}
							});
						} else {
							// Any reply other than the time-out marker is shown as text and
							// treated as success: the selected entries leave the list and the
							// selection. mAdapter must exist here, which holds when the intent
							// carried a list.
							ToastUtil.showToast(DeleteDictionaryActivity.this, response);
							mDicList.removeAll(mSelectedDicList);
							mSelectedDicList.clear();
							mAdapter.notifyDataSetChanged();
						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Network or HTTP failures only show the message; the list and selection
						// stay unchanged.
						ToastUtil.showToast(DeleteDictionaryActivity.this, error.getMessage());
					}
				}) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// The session cookie kept in the application object is sent when present; without
				// one the request goes out with no Cookie header.
				Map<String, String> headers = new HashMap<String, String>();
				String srcCookie = (String) app.getArg("cookie");
				if (srcCookie != null && !"".equals(srcCookie)) {
					headers.put("Cookie", srcCookie);
				}

				return headers;
			}
			
		};

		RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.delete_dictionary, menu);
		return true;
	}

}
