/*
 * Shows the clerk list from the back-end server in a list with an alphabetical index. onCreate
 * binds the widgets and then sends a GET request that carries the session cookie stored on the
 * application. A "<session_time_out>" reply starts a re-login with the saved credentials, and the
 * HttpUtil.IAutoLogin callback then asks for the list again. A good reply is parsed from its
 * "users" key into mClerkList, after which a new adapter and the IndexView are attached. The
 * adapter is also a SectionIndexer, built on the section string that StringMatcher derives from
 * the list.
 */
package com.galvotec.epos.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataRequestNotReturnCookie;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.model.Clerk;
import com.galvotec.epos.util.JsonUtil;
import com.galvotec.epos.util.StringMatcher;
import com.galvotec.epos.util.ToastUtil;
import com.galvotec.epos.view.IndexView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClerkManageActivity extends ExitActivity implements HttpUtil.IAutoLogin {

	private IndexView indexView;
	private ListView lvClerk;
	private ListAdapter mAdapter;
	private TextView selectIndexView;
	/**
	 * Starts empty and is replaced, not edited, on each successful load; the adapter reads this
	 * field directly.
	 */
	private List<Clerk> mClerkList = new ArrayList<Clerk>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clerk_manage);
		initialWidgets();
		// The request is asynchronous, so the list stays empty until the response arrives.
		getClerkList();
	}

	private void initialWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("店员管理");

		ImageButton btnAdd = (ImageButton) findViewById(R.id.btn_add);
		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		ImageButton btnSearch = (ImageButton) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		lvClerk = (ListView) findViewById(R.id.lv_clerk);
		selectIndexView = (TextView) findViewById(R.id.select_index);
		indexView = (IndexView) findViewById(R.id.index);
	}

	private void getClerkList() {
		// Captured as final because Volley calls getHeaders later, from the request queue.
		final MyApplication app = (MyApplication) getApplication();
		String url = ServerURL.bgServerUrl + "/api/node/userlist";
		DataRequestNotReturnCookie dataRequest = new DataRequestNotReturnCookie(
				Request.Method.GET, url, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// Session expired: log in again; the list is reloaded in responseSuccessForAutoLogin
						if ("<session_time_out>".equals(response)) {
							// Elements 0 and 1 of the saved login message are passed as the two
							// login arguments, with this activity as the listener so the list is
							// fetched again after login.
							String[] loginMsg = PreferencesUtil
									.getLoginMsg(ClerkManageActivity.this);
							new HttpUtil().loginBefore(ClerkManageActivity.this,
									loginMsg[0], loginMsg[1],
									ClerkManageActivity.this);
						} else {
							responseSuccessForGetClerkList(response);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed request only shows a toast; the current list is left as it is
						// and nothing is retried.
						ToastUtil.showToast(ClerkManageActivity.this,
								error.getMessage());
					}
				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				String srcCookie = (String) app.getArg("cookie");
				// The Cookie header is sent only when a non-empty cookie is stored; otherwise the
				// request goes out with no extra headers.
				if (srcCookie != null && !"".equals(srcCookie)) {
					map.put("Cookie", srcCookie);
				}
				return map;
			}
		};
		RequestQueueSingleton.getInstance(this).addToRequestQueue(dataRequest);
	}

	private void responseSuccessForGetClerkList(String response) {
		String resultJson = JsonUtil.getJsonValueByKey(response, "users");
		mClerkList = JsonUtil.toObjectList(resultJson, Clerk.class);
		// A new adapter is needed after the list is replaced, because its section string is
		// computed when the adapter is constructed.
		mAdapter = new ListAdapter();
		lvClerk.setAdapter(mAdapter);
		indexView.init(lvClerk, selectIndexView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.clerk_manage, menu);
		return true;
	}

	class ListAdapter extends BaseAdapter implements SectionIndexer {

		/**
		 * Runs when the adapter is constructed, so it reflects mClerkList at that moment until
		 * updateSection is called.
		 */
		private String mSections = StringMatcher
				.getFirstPinYinListClerk(mClerkList);

		public ListAdapter() {
		}

		public void updateSection() {
			mSections = StringMatcher.getFirstPinYinListClerk(mClerkList);
		}

		@Override
		public int getCount() {
			return mClerkList.size();
		}

		@Override
		public Clerk getItem(int position) {
			Clerk clerk = null;
			try {
				// A position outside the list returns null instead of throwing.
				clerk = mClerkList.get(position);
			} catch (Exception e) {
			}
			return clerk;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object[] getSections() {
			// Splits the section string into one-character strings, e.g. "ABZ" gives {"A", "B",
			// "Z"}.
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
				sections[i] = String.valueOf(mSections.charAt(i));
			return sections;
		}

		@Override
		public int getPositionForSection(int section) {
			// Linear scan for the first clerk whose shortCode starts with the section's character;
			// if no clerk matches, the last position is returned. For sections "ABZ" with no clerk
			// starting with 'Z', section 2 maps to getCount() - 1.
			for (int i = 0; i < getCount(); i++) {
				if (getItem(i).shortCode.charAt(0) == mSections
						.charAt(section))
					return i;
			}
			return getCount() - 1;
		}

		@Override
		public int getSectionForPosition(int position) {
			String firstPinYin = String.valueOf(getItem(position).shortCode
					.charAt(0));
			// A first character that is not in the section string falls back to the last section.
			int section = mSections.indexOf(firstPinYin);
			if (section == -1) {
				section = mSections.length() - 1;
			}
			return section;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(ClerkManageActivity.this)
						.inflate(R.layout.view_clerk_list_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.tvWord = (TextView) convertView
						.findViewById(R.id.tv_word);
				viewHolder.tvClerkName = (TextView) convertView
						.findViewById(R.id.tv_clerk_name);
				viewHolder.tvRole = (TextView) convertView
						.findViewById(R.id.tv_role);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Clerk clerk = getItem(position);
			if (clerk != null) {
				String mPinYin = StringMatcher.getFirstPingYinFromShortCode(
						clerk.shortCode);

				// Show the index letter only on the first item of each section
				int section = getSectionForPosition(position);
				// The letter header shows only on the first row of a section. For sections "ab"
				// with shortCodes "an", "bo", "bi", position 2 is in section 1, which starts at
				// position 1, so its header is hidden.
				if (position == getPositionForSection(section)) {
					viewHolder.tvWord.setVisibility(View.VISIBLE);
					viewHolder.tvWord.setText(mPinYin);
				} else {
					viewHolder.tvWord.setVisibility(View.GONE);
				}
				viewHolder.tvClerkName.setText(clerk.username);
				viewHolder.tvRole.setText(clerk.rolename);
			}
			return convertView;
		}

		class ViewHolder {
			TextView tvWord;
			TextView tvClerkName;
			TextView tvRole;
		}
	}

	@Override
	public void responseSuccessForAutoLogin(String msg) {
		getClerkList();
	}

}
