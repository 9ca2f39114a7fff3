/*
 * Shows the locally stored customers in a list grouped by first letter and deletes the chosen ones
 * on the server, then in the local database. The user can tick several customers, tick all of
 * them, or long-press one. The list comes from a shared in-memory holder or, failing that, the
 * database. The adapter reads that list and the selection list directly, so rows, the select-all
 * box and the delete replies all share them. Each delete posts customer ids; a session time-out
 * reply starts an automatic login, and its success callback repeats the delete recorded in
 * autoLoginAction.
 */
package com.galvotec.epos.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galvotec.epos.data.DataUtil;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataJsonRequestNotReturnCookie;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.HttpUtil.IAutoLogin;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.model.BigDataStorage;
import com.galvotec.epos.model.Customer;
import com.galvotec.epos.util.StringMatcher;
import com.galvotec.epos.view.IndexView;
import com.galvotec.epos.view.QustomDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class DeleteCustomerActivity extends ExitActivity implements IAutoLogin {

	/**
	 * Tells responseSuccessForAutoLogin which delete to repeat after a re-login: 1 reruns the
	 * batch delete, 2 reruns the single delete for the customer field, and the default 0 repeats
	 * nothing.
	 */
	private int autoLoginAction; // 1：批量删除，2：长按删除单个会员

	private ListView lvCustomer;
	private TextView selectIndexView;
	private IndexView indexView;
	private ListAdapter mAdapter;

	/**
	 * The last long-pressed customer; the single delete retried after re-login reads it from here,
	 * so a later long press changes which customer is retried.
	 */
	private Customer customer;

	private List<Customer> mCustomerList = new ArrayList<Customer>();
	/**
	 * Customers currently ticked; rows, the select-all box and the batch delete reply keep it in
	 * step, and contains and remove match customers by Customer equality.
	 */
	private List<Customer> mSelectedList = new ArrayList<Customer>();

	private ProgressDialog mProgressDialog;

	// 会员头像加载
	DisplayImageOptions options; // DisplayImageOptions是用于设置图片显示的类

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_customer);
		
		// 加载网络图片
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_avater)
		.showImageForEmptyUri(R.drawable.default_avater)
		.showImageOnFail(R.drawable.default_avater).cacheInMemory(true)
		.cacheOnDisk(true).considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();

		// options is built first because rows bound by the adapter created in initialWidgets pass
		// it to the image loader.
		initialWidgets();
	}

	private void initialWidgets() {
		// The clear runs on the old list instance before the field is reassigned to the shared
		// list. The shared reference is then nulled so this screen becomes the list's only holder;
		// a screen created again (e.g. on rotation) finds it null and reads the list from the database.
		mCustomerList.clear();
		mCustomerList = BigDataStorage.customerList != null ? BigDataStorage.customerList
				: DataUtil.getCustomerListBySysNodeId(this);
		BigDataStorage.customerList = null;

		// 标题栏
		View view = this.findViewById(R.id.layout_header);
		ImageButton btnBack = (ImageButton) view.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
		tvTitle.setText("批量删除会员");

		lvCustomer = (ListView) findViewById(R.id.lv_customer);

		// 长按删除某一会员
		lvCustomer.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes mCustomerList directly, which matches the rows because the
				// adapter reads the same list.
				customer = mCustomerList.get(position);
				showLongClickDialog(customer.name, customer);
				return false;
			}
		});

		lvCustomer.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Toggling the row's checkbox fires the listener set in getView, which adds or
				// removes this customer in mSelectedList.
				CheckBox cbSelect = (CheckBox) view.findViewById(R.id.cb_select);
				if( cbSelect.isChecked() ) {
					cbSelect.setChecked(false);
				} else {
					cbSelect.setChecked(true);
				}
			}
		});

		// 索引
		selectIndexView = (TextView) findViewById(R.id.select_index);
		indexView = (IndexView) findViewById(R.id.index);

		mAdapter = new ListAdapter();
		lvCustomer.setAdapter(mAdapter);
		// The index view gets the list only after its adapter is set, and is initialised again
		// whenever the adapter is replaced.
		indexView.init(lvCustomer, selectIndexView);
		
		// 全选
		CheckBox cbSelectAll = (CheckBox) findViewById(R.id.cb_select_all);
		cbSelectAll.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Selects every member of the list, bound to a row or not, or none.
				mSelectedList.clear();
				if (isChecked) {
					mSelectedList.addAll(mCustomerList);
				}

				// A fresh adapter is set so every visible row is rebound with getView, which
				// shows each checkbox as selected or not. The index view is re-initialised because it
				// holds the previous adapter's sections.
				mAdapter = new ListAdapter();
				lvCustomer.setAdapter(mAdapter);
				indexView.init(lvCustomer, selectIndexView);
			}

		});
		
		// 批量删除
		Button btnDelete = (Button) findViewById(R.id.btn_delete);
		btnDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteCustomer();
			}
		});

	}

	/**
	 * Builds a dialog titled with the customer's name from a string-array resource; only the first
	 * item (index 0) acts, deleting that one customer, and every other choice does nothing.
	 */
	private void showLongClickDialog(String title, final Customer customer) {
		String[] items = this.getResources().getStringArray(
				R.array.dialog_order_list_long_click);
		QustomDialogBuilder mBuild = new QustomDialogBuilder(this)
				.setTitle(title).setItems(items,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									deleteCustomerById(customer);
									break;
								default:
									break;
								}
							}
						}, this);
		mBuild.show();
	}

	/**
	 * Adapter over mCustomerList that is also a section indexer by first letter; mSections holds
	 * one character per section and is computed at construction, so it goes stale when the list
	 * changes until updateSection runs.
	 */
	class ListAdapter extends BaseAdapter implements SectionIndexer {

		private String mSections = StringMatcher
				.getFirstPinYinListCustomer(mCustomerList);

		public ListAdapter() {

		}

		/**
		 * Must be called after mCustomerList changes and before notifyDataSetChanged, or the
		 * section lookups use the old letters.
		 */
		public void updateSection() {
			mSections = StringMatcher.getFirstPinYinListCustomer(mCustomerList);
		}

		@Override
		public int getCount() {
			return mCustomerList.size();
		}

		@Override
		public Customer getItem(int position) {
			// An index outside the list yields null instead of an exception, and getView then
			// leaves the row unbound.
			Customer customer = null;
			try {
				customer = mCustomerList.get(position);
			} catch (Exception e) {
				customer = null;
			}
			return customer;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Caches the row's child views in the row tag so a recycled row skips the view lookups.
		 */
		class ViewHolder {
			TextView tvWord; // 首字母
			RoundedImageView ivCustomerAvater; // 会员头像
			TextView tvCustomerName; // 会员名字
			TextView tvPoint; // 会员积分
			CheckBox cbSelect; // 选中
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			ViewHolder vh;
			if (view == null) {
				vh = new ViewHolder();
				view = LayoutInflater.from(DeleteCustomerActivity.this)
						.inflate(R.layout.view_customer_list_edit_item, null);
				vh.tvWord = (TextView) view.findViewById(R.id.tv_word);
				vh.ivCustomerAvater = (RoundedImageView) view
						.findViewById(R.id.iv_customer_avater);
				vh.tvCustomerName = (TextView) view
						.findViewById(R.id.tv_customer_name);
				vh.tvPoint = (TextView) view.findViewById(R.id.tv_points);
				vh.cbSelect = (CheckBox) view.findViewById(R.id.cb_select);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}

			final Customer customer = getItem(position);
			if (customer != null) {
				String py = StringMatcher
						.getFirstPingYinFromShortCode(customer.shortCode);
				// A row shows its letter heading only when it is the first row of its section.
				// Example: with mSections "AB" and shortCodes "A1", "B2", "B3", row 2 is in
				// section 1, whose first row is 1, so row 1 shows the letter and row 2 hides it.
				int sectionIndex = getSectionForPosition(position);
				if (position == getPositionForSection(sectionIndex)) {
					// 如果是分组的第一个成员，显示首字母
					vh.tvWord.setVisibility(View.VISIBLE);
					vh.tvWord.setText(py);
				} else {
					vh.tvWord.setVisibility(View.GONE);
				}
				// 客户头像
				vh.ivCustomerAvater.setImageResource(R.drawable.default_avater);
				if (customer.headImg != null && !"".equals(customer.headImg)) {
					
					// The image address is the customer's imagepath followed by headImg.
					ImageLoader.getInstance().displayImage(customer.imagepath + customer.headImg,vh.ivCustomerAvater, options);
				} else {
					vh.ivCustomerAvater.setImageResource(R.drawable.default_avater);
				}

				vh.tvCustomerName.setText(customer.name);
				vh.tvPoint.setText("积分：" + customer.useInt);
				
				// The listener is replaced before setChecked below, so that call and later taps
				// update the selection for this row's customer, not for the customer the recycled
				// row showed before.
				vh.cbSelect.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if( isChecked ) {
							// Binding a selected row checks its box again: add each customer once.
							if( !mSelectedList.contains(customer) ) {
								mSelectedList.add(customer);
							}
						} else {
							if( mSelectedList.contains(customer) ) {
								mSelectedList.remove(customer);
							}
						}
					}
				});
				
				// Every bind shows whether the customer is selected.
				vh.cbSelect.setChecked(mSelectedList.contains(customer));

			}
			return view;
		}

		@Override
		public Object[] getSections() {
			// Splits mSections into one-character strings, one per section.
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
				sections[i] = String.valueOf(mSections.charAt(i));
			return sections;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {

			// Scans from the top for the first row whose shortCode starts with the section's
			// letter. A row starting with '~' also ends the scan for any section, and with no
			// match the last position is returned. Each shortCode must be non-empty, since
			// charAt(0) is read.
			char firstChar;
			for (int i = 0; i < getCount(); i++) {
				firstChar = getItem(i).shortCode.charAt(0);
				if (firstChar == mSections.charAt(sectionIndex)
						|| firstChar == '~') {
					return i;
				}
			}
			return getCount() - 1;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Looks up the row's first shortCode character in mSections; a character not found
			// there maps to the last section.
			String py = getItem(position).shortCode.charAt(0) + "";
			int section = mSections.indexOf(py);
			if (section == -1)
				section = mSections.length() - 1;
			return section;
		}
	}

	/**
	 * 批量删除会员
	 */
	private void deleteCustomer() {
		// Posts the ids of all selected customers as a JSON array; with nothing selected the array
		// is empty.
		final MyApplication app = ((MyApplication) getApplication());
		String url = ServerURL.bgServerUrl + "/api/member/delete";

		final JSONArray arr = new JSONArray();
		for (Customer c : mSelectedList) {
			arr.put(c.id);
		}

		DataJsonRequestNotReturnCookie request = new DataJsonRequestNotReturnCookie(
				Method.POST, url, arr,
				new Listener<String>() {

					@Override
					public void onResponse(String response) {
						// The server answers this marker when the session has expired; the stored
						// login name and password are used to log in again, and the repeat happens
						// in responseSuccessForAutoLogin.
						if ("<session_time_out>".equals(response)) {
							String[] strs = PreferencesUtil
									.getLoginMsg(DeleteCustomerActivity.this);
							HttpUtil util = new HttpUtil();
							util.loginBefore(DeleteCustomerActivity.this,
									strs[0], strs[1], DeleteCustomerActivity.this);
							// Records which delete to repeat once the re-login succeeds.
							autoLoginAction = 1;
							
						} else {
							// Any other reply counts as success on the server; the customers are
							// then deleted from the local database, and only if that works are
							// they dropped from the list and the selection.
							boolean succ = DataUtil.deleteCustomer(
									DeleteCustomerActivity.this, mSelectedList);
							if (succ) {
								mCustomerList.removeAll(mSelectedList);
								mSelectedList.clear();
								// Sections are recomputed before the refresh so headings and the
								// index match the shortened list.
								mAdapter.updateSection();
								mAdapter.notifyDataSetChanged();
								Toast.makeText(DeleteCustomerActivity.this, "删除粉丝成功!", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(DeleteCustomerActivity.this, "删除粉丝失败!", Toast.LENGTH_SHORT).show();
							}
						}

					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Network or HTTP failures only show the error message; the list and
						// selection stay unchanged.
						Toast.makeText(DeleteCustomerActivity.this,
								error.getMessage(), Toast.LENGTH_SHORT).show();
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

	/**
	 * 长按删除单个会员
	 */
	private void deleteCustomerById(final Customer customer) {
		// Same request as the batch delete but with a single id; the long-press dialog uses it.
		final MyApplication app = ((MyApplication) getApplication());
		String url = ServerURL.bgServerUrl + "/api/member/delete";

		final JSONArray arr = new JSONArray();
		arr.put(customer.id);

		DataJsonRequestNotReturnCookie request = new DataJsonRequestNotReturnCookie(
				Method.POST, url, arr,
				new Listener<String>() {

					@Override
					public void onResponse(String response) {
						if ("<session_time_out>".equals(response)) {
							String[] strs = PreferencesUtil
									.getLoginMsg(DeleteCustomerActivity.this);
							HttpUtil util = new HttpUtil();
							util.loginBefore(DeleteCustomerActivity.this,
									strs[0], strs[1], DeleteCustomerActivity.this);
							// Makes the retry call deleteCustomerById with the customer field,
							// which holds the customer long-pressed last.
							autoLoginAction = 2;
						} else {
							// The customer is deleted locally by id and then removed from the list
							// by equality; mSelectedList is left as it is.
							boolean succ = DataUtil.deleteCustomerById(
									DeleteCustomerActivity.this, customer.id);
							if (succ) {
								mCustomerList.remove(customer);
								mAdapter.updateSection();
								mAdapter.notifyDataSetChanged();
								Toast.makeText(DeleteCustomerActivity.this, "删除粉丝成功!", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(DeleteCustomerActivity.this, "删除粉丝失败!", Toast.LENGTH_SHORT).show();
							}
						}

					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(DeleteCustomerActivity.this,
								error.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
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
		getMenuInflater().inflate(R.menu.delete_customer, menu);
		return true;
	}

	@Override
	public void responseSuccessForAutoLogin(String response) {
		// Called after an automatic login succeeds; repeats the delete that met the session
		// time-out.
		if( autoLoginAction == 1 ) {
			deleteCustomer();
		} else if( autoLoginAction == 2 ) {
			deleteCustomerById(customer);
		}
	}

}
