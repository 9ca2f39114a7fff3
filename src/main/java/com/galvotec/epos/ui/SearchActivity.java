/*
 * Filters an in-memory list of styles or customers, handed over through BigDataStorage, by a typed
 * keyword, and shows the matches in one ListView with letter section headers. The "page" extra
 * picks the mode: "customer_fragment" searches customers, and any other value searches styles.
 * Each search runs in an AsyncTask whose onPostExecute replaces the list adapter and the click
 * listener, so the last search to finish decides what a tap opens. In style mode a tap either
 * opens ProductDetailActivity or, for "select_product", fetches the full style from the server and
 * forwards it to ChooseStyleActivity, retrying after an automatic re-login when the session has
 * expired.
 */
package com.galvotec.epos.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.makeramen.RoundedImageView;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataRequestNotReturnCookie;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.model.BigDataStorage;
import com.galvotec.epos.model.Customer;
import com.galvotec.epos.model.Product;
import com.galvotec.epos.model.StyleDetail;
import com.galvotec.epos.model.StylesHasImagePath;
import com.galvotec.epos.util.DialogUtil;
import com.galvotec.epos.util.JsonUtil;
import com.galvotec.epos.util.StringMatcher;
import com.galvotec.epos.util.TextUtil;
import com.galvotec.epos.util.ToastUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends ExitActivity {
	private View layoutLoading;
	private ListView lvProduct;
	/**
	 * Full style list copied from BigDataStorage in initialWidgets; every product search filters
	 * this list locally and never asks the server.
	 */
	private List<StyleDetail> mStyleDetailList = new ArrayList<StyleDetail>();
	private ListAdapter mAdapter;
	/**
	 * Set only in customer mode and stays null otherwise, so searchCustomer may run only when page
	 * is "customer_fragment", which every listener below checks first.
	 */
	private List<Customer> mCustomerList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		initialWidgets();
	}

	private void initialWidgets() {
		// Chooses the search mode and, for styles, what a tapped row does; it is read once here
		// and captured by all the listeners below.
		final String page = getIntent().getStringExtra("page");
		layoutLoading = findViewById(R.id.layout_loader);
		layoutLoading.setVisibility(View.GONE);
		findViewById(R.id.container_search);
		final EditText etSearch = (EditText) findViewById(R.id.et_search);
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchActivity.this.finish();
			}
		});

		if ("customer_fragment".equals(page)) {
			mCustomerList = new ArrayList<Customer>();
			// The shared list is copied and then the static reference is cleared, so the caller
			// must fill BigDataStorage again before this screen is started next time; a screen
			// re-created after that finds it null and searches an empty list.
			if (BigDataStorage.customerList != null) {
				mCustomerList.addAll(BigDataStorage.customerList);
			}
			BigDataStorage.customerList = null;
			etSearch.setHint("请输入会员关键字");
		} else {
			mStyleDetailList.clear();
			if (BigDataStorage.styleDetailList != null) {
				mStyleDetailList.addAll(BigDataStorage.styleDetailList);
			}
			BigDataStorage.styleDetailList = null;
			etSearch.setHint("请输入宝贝关键字");
		}
		lvProduct = (ListView) findViewById(R.id.lv_product);
		lvProduct.setBackgroundColor(Color.WHITE);

		// The keyboard action hides the soft keyboard and runs the same search as the search
		// button; returning false leaves the editor's default action handling in place.
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// 隐藏输入法
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(SearchActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				String key = etSearch.getText().toString();
				if (TextUtil.isEmptyString(key) == false) {
					if ("customer_fragment".equals(page)) {
						searchCustomer(key);
					} else {
						searchProduct(key, page);
					}
				}
				return false;
			}
		});

		// Searches on every text change, so each keystroke starts a new AsyncTask; an empty field
		// starts none and leaves the last results on screen.
		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String key = etSearch.getText().toString();
				if (TextUtil.isEmptyString(key) == false && key.length() > 0) {
					if ("customer_fragment".equals(page)) {
						searchCustomer(key);
					} else {
						searchProduct(key, page);
					}
				}
			}
		});

		ImageButton imgBtnSearch = (ImageButton) findViewById(R.id.img_btn_search);
		imgBtnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String key = etSearch.getText().toString();
				if (TextUtil.isEmptyString(key) == false) {
					if ("customer_fragment".equals(page)) {
						searchCustomer(key);
					} else {
						searchProduct(key, page);
					}
				}
			}
		});

		ImageButton imgBtnClear = (ImageButton) findViewById(R.id.img_btn_clear);
		imgBtnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text fires afterTextChanged with an empty key, which starts no
				// search, so the previous results stay listed.
				etSearch.setText("");
			}
		});
	}

	/**
	 * Shows a loading dialog, sends a GET for one style id with the saved session cookie, and
	 * passes the body to responseSuccessForGetProductById, which opens ChooseStyleActivity.
	 */
	private void getPoductById(final String styleId) {
		final Dialog dialogLoading = DialogUtil.createLoadingDialog(this, "正在获取最新数据..。请稍候");
		dialogLoading.show();
		final MyApplication app = (MyApplication) getApplication();
		String url = ServerURL.bgServerUrl + "/api/product/getstyle?styleID=" + styleId;
		DataRequestNotReturnCookie request = new DataRequestNotReturnCookie(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// The server replies with this literal marker when the session has expired; the
				// stored credentials are used to log in again, and on success this method is
				// called again with the same styleId, which shows its own dialog, so the current
				// one is dismissed at once.
				if ("<session_time_out>".equals(response)) {
					String[] loginMsg = PreferencesUtil.getLoginMsg(SearchActivity.this);
					new HttpUtil().loginBefore(SearchActivity.this, loginMsg[0], loginMsg[1], new HttpUtil.IAutoLogin() {
						@Override
						public void responseSuccessForAutoLogin(String response) {
							SearchActivity.this.getPoductById(styleId);
						}
					});
					dialogLoading.dismiss();
				} else {
					responseSuccessForGetProductById(response);
					dialogLoading.dismiss();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialogLoading.dismiss();
				ToastUtil.showToast(SearchActivity.this, error.getMessage());
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				// The header is sent only when a non-empty cookie was saved in the application's
				// args; otherwise the request goes out with no headers.
				String srcCookie = (String) app.getArg("cookie"); // 如果存在，则从appArgs取出保存的cookie，在下面设置header的
																	// cookie
				if (srcCookie != null && !"".equals(srcCookie))
					headers.put("Cookie", srcCookie);
				return headers;
			}
		};
		RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
	}

	private void responseSuccessForGetProductById(String response) {
		// imageNames and products are JSON strings nested inside the style and are parsed
		// separately; when imageNames is empty the list stays an empty ArrayList, so the extra is
		// never null.
		StylesHasImagePath style = JsonUtil.toObject(response, StylesHasImagePath.class);
		List<String> imageList = new ArrayList<String>();
		if (!TextUtil.isEmptyString(style.imageNames))
			imageList = JsonUtil.toJsonStrList(style.imageNames);
		List<Product> productList = JsonUtil.toObjectList(style.products, Product.class);

		Intent intent = new Intent(this, ChooseStyleActivity.class);
		intent.putExtra("style", style);
		// The casts to ArrayList need JsonUtil to return ArrayList instances; any other List type
		// throws a ClassCastException here.
		intent.putStringArrayListExtra("imageNames", (ArrayList<String>) imageList);
		intent.putParcelableArrayListExtra("products", (ArrayList<Product>) productList);
		startActivity(intent);
	}

	/**
	 * 搜索商品
	 * 
	 * @param key
	 */
	private void searchProduct(String key, final String page) {
		new AsyncTask<String, Void, List<StyleDetail>>() {
			@Override
			protected void onPreExecute() {
				layoutLoading.setVisibility(View.VISIBLE);
			}

			@Override
			protected List<StyleDetail> doInBackground(String... params) {
				List<StyleDetail> styleList = new ArrayList<StyleDetail>();
				for (StyleDetail styleDetail : mStyleDetailList) {
					// Matches case-insensitively on styleName, on styleCode when present, and on
					// shortCode, which is compared as stored against the upper-cased key. Example:
					// key "ab" matches styleName "Abc", styleCode "xab1" or shortCode "ABD", but
					// not shortCode "abd".
					if (styleDetail.styleName.toUpperCase().contains(params[0].toUpperCase()) || (!TextUtil.isEmptyString(styleDetail.styleCode) && styleDetail.styleCode.toUpperCase().contains(params[0].toUpperCase())) || styleDetail.shortCode.contains(params[0].toUpperCase())) {
						styleList.add(styleDetail);
					}
				}
				return styleList;
			}

			@Override
			protected void onPostExecute(final List<StyleDetail> result) {
				layoutLoading.setVisibility(View.GONE);
				// The adapter and listener are rebuilt for every finished search, and the listener
				// reads from this search's result, so row positions always index the list that is
				// shown.
				mAdapter = new ListAdapter(result);
				lvProduct.setAdapter(mAdapter);
				lvProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Any page value other than these two leaves taps on a style row without
						// effect.
						if ("select_product".equals(page)) {
							StyleDetail style = result.get(position);
							getPoductById(style.id);
						} else if ("product_fragment".equals(page)) {
							StyleDetail style = result.get(position);
							Intent intent = new Intent(SearchActivity.this, ProductDetailActivity.class);
							intent.putExtra("styleId", style.id);
							startActivity(intent);
						}
					}
				});
			}
		}.execute(key);
	}

	/**
	 * 搜索会员
	 * 
	 * @param key
	 */
	private void searchCustomer(String key) {
		new AsyncTask<String, Void, List<Customer>>() {
			@Override
			protected void onPreExecute() {
				layoutLoading.setVisibility(View.VISIBLE);
			}

			@Override
			protected List<Customer> doInBackground(String... params) {
				List<Customer> customerList = new ArrayList<Customer>();
				for (Customer customer : mCustomerList) {
					// Name and shortCode are tested only when name is non-empty, while mobile is
					// tested with the key as typed. Example: key "138" matches a customer with
					// mobile "13800001111" even when the name is empty.
					if ((!TextUtil.isEmptyString(customer.name) && (customer.name.toUpperCase().contains(params[0].toUpperCase()) || customer.shortCode.contains(params[0].toUpperCase()))) || customer.mobile.contains(params[0])) {
						customerList.add(customer);
					}
				}
				return customerList;
			}

			@Override
			protected void onPostExecute(final List<Customer> result) {
				layoutLoading.setVisibility(View.GONE);
				CustomerListAdapter adapter = new CustomerListAdapter(result);
				lvProduct.setAdapter(adapter);
				lvProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent intent = new Intent(SearchActivity.this, CustomerDetailActivity.class);
						Customer customer = result.get(position);
						intent.putExtra("customer", customer);
						startActivity(intent);
					}
				});
			}
		}.execute(key);
	}

	/**
	 * Style rows with a letter header; mSections holds one character per section, built by
	 * StringMatcher from the shown list, and a header appears on the first row of each section
	 * only.
	 */
	class ListAdapter extends BaseAdapter implements SectionIndexer {
		private List<StyleDetail> dataSource;
		private String mSections;

		public ListAdapter(List<StyleDetail> styleList) {
			mSections = StringMatcher.getFirstPinYinListStyleDetail(styleList);
			dataSource = styleList;
		}

		/**
		 * Rebuilds the section letters from the given list but keeps dataSource, so a caller must
		 * pass the same list the adapter shows, or headers and rows disagree.
		 */
		public void updateSection(List<StyleDetail> styleList) {
			mSections = StringMatcher.getFirstPinYinListStyleDetail(styleList);
		}

		@Override
		public int getCount() {
			return dataSource.size();
		}

		@Override
		public StyleDetail getItem(int position) {
			StyleDetail detail = null;
			// Returns null for a position outside the list instead of throwing; getView then
			// leaves that row's views unchanged.
			try {
				detail = dataSource.get(position);
			} catch (Exception e) {
			}
			return detail;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder vh;
			if (view == null) {
				vh = new ViewHolder();
				view = LayoutInflater.from(SearchActivity.this).inflate(R.layout.view_product_list_item, null);
				vh.tvWord = (TextView) view.findViewById(R.id.tv_word);
				vh.ivStyle = (ImageView) view.findViewById(R.id.iv_style);
				vh.tvStyleName = (TextView) view.findViewById(R.id.tv_style_name);
				vh.tvPrice = (TextView) view.findViewById(R.id.tv_price);
				vh.tvStock = (TextView) view.findViewById(R.id.tv_stock);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			StyleDetail sd = getItem(position);
			if (sd != null) {
				// The default picture is set first so a recycled row does not keep the previous
				// row's image while the new one loads.
				vh.ivStyle.setImageResource(R.drawable.morenbaobei);
				String py = StringMatcher.getFirstPingYinFromStyleDetail(sd);
				// The header shows only when this row is the first of its section. Example:
				// sections "AB" and rows with letters A, A, B: row 2 is in section 1,
				// getPositionForSection(1) returns 2, so "B" appears on row 2 only.
				int sectionIndex = getSectionForPosition(position);
				if (position == getPositionForSection(sectionIndex)) {
					vh.tvWord.setVisibility(View.VISIBLE);
					vh.tvWord.setText(py);
				} else {
					vh.tvWord.setVisibility(View.GONE);
				}
				if (sd.imageNames != null && sd.imageNames.size() > 0) {
					if (!TextUtil.isEmptyString(sd.imageNames.get(0)))
						HttpUtil.getImageByUrl(SearchActivity.this, sd.imagePath + sd.imageNames.get(0), vh.ivStyle);
				} else {
					vh.ivStyle.setImageResource(R.drawable.morenbaobei);
				}
				// Shows "code-name" when a styleCode exists, e.g. "K01-Coat", and only the name
				// otherwise.
				vh.tvStyleName.setText(TextUtil.isEmptyString(sd.styleCode) ? sd.styleName : sd.styleCode + "-" + sd.styleName);
				// The "#.00" pattern always prints two decimals and no forced leading digit: 12.5
				// becomes "12.50" and 0.5 becomes ".50".
				vh.tvPrice.setText("￥" + new DecimalFormat("#.00").format(sd.price));
				vh.tvStock.setText("库存：" + sd.stockAmount);
			}
			return view;
		}

		@Override
		public Object[] getSections() {
			// Each character of mSections becomes a one-letter section label for the list's fast
			// scroller.
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
				sections[i] = String.valueOf(mSections.charAt(i));
			return sections;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// Linear scan for the first row whose letter equals the section's; when none matches
			// it falls back to the last row. getView calls this per row, so binding costs grow
			// with list length.
			for (int i = 0; i < getCount(); i++) {
				char firstChar = StringMatcher.getFirstPingYinFromStyleDetail(getItem(i)).charAt(0);
				if (firstChar == mSections.charAt(sectionIndex)) {
					return i;
				}
			}
			return getCount() - 1;
		}

		@Override
		public int getSectionForPosition(int position) {
			String py = StringMatcher.getFirstPingYinFromStyleDetail(getItem(position));
			// A letter not found in mSections is put in the last section.
			int section = mSections.indexOf(py);
			if (section == -1) {
				section = mSections.length() - 1;
			}
			return section;
		}

		class ViewHolder {
			TextView tvWord;
			ImageView ivStyle;
			TextView tvStyleName;
			TextView tvPrice;
			TextView tvStock;
		}
	}

	/**
	 * Customer rows with letter headers taken from the first character of each customer's
	 * shortCode.
	 */
	class CustomerListAdapter extends BaseAdapter implements SectionIndexer {
		private List<Customer> dataSource;
		private String mSections;

		public CustomerListAdapter(List<Customer> result) {
			dataSource = result;
			mSections = StringMatcher.getFirstPinYinListCustomer(result);
		}

		public void updateSection() {
			mSections = StringMatcher.getFirstPinYinListCustomer(dataSource);
		}

		@Override
		public int getCount() {
			return dataSource.size();
		}

		@Override
		public Customer getItem(int position) {
			// Unlike ListAdapter, an out-of-range position throws here rather than returning null.
			return dataSource.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder vh;
			if (view == null) {
				vh = new ViewHolder();
				view = LayoutInflater.from(SearchActivity.this).inflate(R.layout.view_customer_list_item, null);
				vh.tvWord = (TextView) view.findViewById(R.id.tv_word);
				vh.ivCustomerAvater = (com.makeramen.RoundedImageView) view.findViewById(R.id.iv_customer_avater);
				vh.tvCustomerName = (TextView) view.findViewById(R.id.tv_customer_name);
				vh.tvPoint = (TextView) view.findViewById(R.id.tv_points);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			Customer customer = getItem(position);
			if (customer != null) {
				vh.ivCustomerAvater.setImageResource(R.drawable.kaidan_logo);
				// The header text comes from the shortCode through StringMatcher, while the
				// section lookup below uses the raw first character of shortCode.
				String py = StringMatcher.getFirstPingYinFromShortCode(customer.shortCode);
				int sectionIndex = getSectionForPosition(position);
				if (position == getPositionForSection(sectionIndex)) {
					vh.tvWord.setVisibility(View.VISIBLE);
					vh.tvWord.setText(py);
				} else {
					vh.tvWord.setVisibility(View.GONE);
				}

				// The avatar URL is imagepath followed by headImg; with no headImg the default
				// logo set above stays.
				if (customer.headImg != null && !"".equals(customer.headImg)) {
					HttpUtil.getImageByUrl(SearchActivity.this, customer.imagepath + customer.headImg, vh.ivCustomerAvater);
				} else {
					vh.ivCustomerAvater.setImageResource(R.drawable.kaidan_logo);
				}
				vh.tvCustomerName.setText(customer.name);
				vh.tvPoint.setText("积分：" + customer.useInt);
			}
			return view;
		}

		@Override
		public Object[] getSections() {
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
				sections[i] = String.valueOf(mSections.charAt(i));
			return sections;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			for (int i = 0; i < getCount(); i++) {
				char firstChar = getItem(i).shortCode.charAt(0);
				// A row whose shortCode starts with '~' ends the scan for any section. Example:
				// shortCodes "~x", "Ab": every section resolves to row 0.
				if (firstChar == mSections.charAt(sectionIndex) || firstChar == '~') {
					return i;
				}
			}
			return getCount() - 1;
		}

		@Override
		public int getSectionForPosition(int position) {
			// The section key is the first character of shortCode, so every customer shown needs a
			// non-empty shortCode.
			String py = getItem(position).shortCode.charAt(0) + "";
			int section = mSections.indexOf(py);
			if (section == -1) {
				section = mSections.length() - 1;
			}
			return section;
		}

		class ViewHolder {
			TextView tvWord;
			RoundedImageView ivCustomerAvater;
			TextView tvCustomerName;
			TextView tvPoint;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search, menu);
		return true;
	}
}
