/*
 * Shows a checkable list of products handed over through BigDataStorage and runs batch actions on
 * the checked ones: delete, take off sale or put on sale (which one depends on the is_sale extra),
 * and prepend a name prefix. Checking a row adds its StyleDetail to mSelectedList. Each action
 * posts that selection to the server as a JSON array, with the session cookie attached. On a
 * normal reply it applies the change through DataUtil, updates mStyleDetailList, rebuilds the
 * adapter's sections and clears the selection. A "<session_time_out>" reply starts a login with
 * stored credentials, with this activity as the HttpUtil.IAutoLogin callback, whose
 * responseSuccessForAutoLogin re-runs the action recorded in mPendingAction.
 */
package com.galvotec.epos.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galvotec.epos.data.DataUtil;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataJsonRequestNotReturnCookie;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.model.BigDataStorage;
import com.galvotec.epos.model.StyleDetail;
import com.galvotec.epos.util.DialogUtil;
import com.galvotec.epos.util.StringMatcher;
import com.galvotec.epos.util.TextUtil;
import com.galvotec.epos.view.IndexView;
import com.galvotec.epos.view.QustomDialogBuilder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteProductActivity extends ExitActivity implements
		HttpUtil.IAutoLogin {
	/**
	 * Rows shown by ListAdapter; starts empty and is replaced in initialWidgets by the list from
	 * BigDataStorage, so every adapter method reads this field directly.
	 */
	private List<StyleDetail> mStyleDetailList = new ArrayList<StyleDetail>();
	/**
	 * Checked rows, filled and emptied by the checkbox listeners in getView; it is cleared only
	 * after a successful action, so on an error or a timeout the same rows stay selected for the
	 * retry.
	 */
	private List<StyleDetail> mSelectedList = new ArrayList<StyleDetail>();
	private ListView lvProduct;
	private ListAdapter mAdapter;
	/**
	 * Last non-empty prefix typed in the dialog; kept in a field because
	 * responseSuccessForAddPrefix and the replay after auto-login both read it after the dialog
	 * has closed.
	 */
	private String prefix;
	private Dialog mDialogLoading;
	/**
	 * Codes for mPendingAction; the default value 0 matches none of them, so a replay before any
	 * action does nothing.
	 */
	private static final int DELETE_STYLE = 1;
	private static final int ADD_PREFIX = 2;
	private static final int SOLD_OUT = 3;
	private static final int SOLD_UP = 4;
	/**
	 * Action to repeat after an automatic re-login; delete and add-prefix record it before
	 * sending, while sold-out and sold-up record it only when their reply is the timeout marker.
	 */
	private int mPendingAction;
	private TextView selectIndexView;
	private IndexView indexView;
	DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_product);
		// Image options shared by every row: one placeholder for loading, empty URI and failure,
		// with memory and disk caching and RGB_565 decoding.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.morenbaobei)
				.showImageForEmptyUri(R.drawable.morenbaobei)
				// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.morenbaobei)
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
				.considerExifParams(true)// 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
				.build();
		initialWidgets();
	}

	private void initialWidgets() {
		mDialogLoading = DialogUtil.createLoadingDialog(this, "正在加载数据...请稍候");
		// When the extra is missing the screen acts as the on-sale list, so the second button
		// takes items off sale.
		boolean isSale = getIntent().getBooleanExtra("is_sale", true);
		// Takes over the list that the previous screen placed in BigDataStorage. The static field
		// is then cleared so it no longer holds the list; if it was already null (the screen is
		// re-created), the list stays empty.
		if (BigDataStorage.styleDetailList != null) {
			mStyleDetailList = BigDataStorage.styleDetailList;
		}
		BigDataStorage.styleDetailList = null;
		View view = findViewById(R.id.layout_header);
		ImageButton btnBack = (ImageButton) view.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
		tvTitle.setText("批量编辑宝贝");
		lvProduct = (ListView) findViewById(R.id.lv_product);
		// Tapping a row only flips its checkbox; the OnCheckedChangeListener attached in getView
		// then adds or removes the row in mSelectedList, so both input paths update the selection
		// the same way.
		lvProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CheckBox cbSelect = (CheckBox) view.findViewById(R.id.cb_select);
				if (cbSelect.isChecked()) {
					cbSelect.setChecked(false);
				} else {
					cbSelect.setChecked(true);
				}
			}
		});
		Button btnDelete = (Button) findViewById(R.id.btn_delete);
		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each action button refuses to run on an empty selection, so the request builders
				// always get at least one item.
				if (mSelectedList.size() == 0) {
					Toast.makeText(DeleteProductActivity.this, "请选择要删除的宝贝！",
							Toast.LENGTH_SHORT).show();
				} else {
					deleteStyle();
				}
			}
		});
		Button btnSoldOut = (Button) findViewById(R.id.btn_sold_out);
		if (isSale) {
			btnSoldOut.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mSelectedList.size() == 0) {
						Toast.makeText(DeleteProductActivity.this, "请选择要下架的宝贝！",
								Toast.LENGTH_SHORT).show();
					} else {
						soldOutStyle();
					}
				}
			});
		} else {
			// On the off-sale list the same button is relabelled and puts items back on sale
			// instead.
			btnSoldOut.setText(getResources().getString(R.string.sold_up));
			btnSoldOut.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mSelectedList.size() == 0) {
						Toast.makeText(DeleteProductActivity.this, "请选择要上架的宝贝！",
								Toast.LENGTH_SHORT).show();
					} else {
						soldUpStyle();
					}
				}

			});
		}
		Button btnAddPrefix = (Button) findViewById(R.id.btn_add_prefix);
		btnAddPrefix.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSelectedList.size() == 0) {
					Toast.makeText(DeleteProductActivity.this, "请先选择商品再操作",
							Toast.LENGTH_SHORT).show();
				} else {
					showInputDialog();
				}
			}
		});
		View layoutMenu = findViewById(R.id.layout_menu);
		MyApplication app = (MyApplication) getApplication();
		boolean deleteProductRight = app.containRight("StyleBB_delete");
		boolean editProductRight = app.containRight("StyleBB_edit");
		// With both rights all buttons stay; with only the delete right, only delete remains; with
		// only the edit right, delete is hidden; with neither right the whole menu bar is hidden.
		if (!deleteProductRight || !editProductRight) {
			if (deleteProductRight) {
				btnSoldOut.setVisibility(View.GONE);
				btnAddPrefix.setVisibility(View.GONE);
			} else if (editProductRight) {
				btnDelete.setVisibility(View.GONE);
			} else {
				layoutMenu.setVisibility(View.GONE);
			}
		}
		selectIndexView = (TextView) findViewById(R.id.select_index);
		indexView = (IndexView) findViewById(R.id.index);
		mAdapter = new ListAdapter();
		lvProduct.setAdapter(mAdapter);
		// indexView is handed the list view and the selectIndexView text view after the adapter is
		// set, so it can use the adapter's sections.
		indexView.init(lvProduct, selectIndexView);
	}

	/**
	 * Sends id and styleName for each selected item. A JSONException stops the loop, and the
	 * request still goes out with the items added so far.
	 */
	private void deleteStyle() {
		mPendingAction = DELETE_STYLE;
		final MyApplication app = (MyApplication) getApplication();
		String url = ServerURL.bgServerUrl + "/api/product/delete";
		JSONArray arr = new JSONArray();
		try {
			for (StyleDetail styleDetail : mSelectedList) {
				JSONObject obj = new JSONObject();
				obj.put("id", styleDetail.id);
				obj.put("styleName", styleDetail.styleName);
				arr.put(obj);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		DataJsonRequestNotReturnCookie request = new DataJsonRequestNotReturnCookie(
				Request.Method.POST, url, arr, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// The stored credentials are read from preferences; the first element is
						// passed as the first credential argument and the second as the second.
						if ("<session_time_out>".equals(response)) {
							String[] loginMsg = PreferencesUtil
									.getLoginMsg(DeleteProductActivity.this);
							HttpUtil httpUtil = new HttpUtil();
							httpUtil.loginBefore(DeleteProductActivity.this,
									loginMsg[0], loginMsg[1],
									DeleteProductActivity.this);
						} else {
							// Any reply other than the timeout marker counts as accepted; the
							// local store is then updated, and the screen changes only if DataUtil
							// reports success.
							boolean isSucc = DataUtil.deleteStyle(
									getApplicationContext(), mSelectedList);
							if (isSucc) {
								// Order matters: removeAll needs the selection before it is
								// cleared, and updateSection must run on the shortened list before
								// notifyDataSetChanged redraws headers from it.
								mStyleDetailList.removeAll(mSelectedList);
								mAdapter.updateSection();
								mAdapter.notifyDataSetChanged();
								Toast.makeText(DeleteProductActivity.this,
										"删除成功", Toast.LENGTH_SHORT).show();
								mSelectedList.clear();
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(DeleteProductActivity.this,
								error.getMessage(), Toast.LENGTH_SHORT).show();

					}
				}) {
			// Adds the session cookie saved in the application when it is non-null and non-empty;
			// otherwise the request goes out with no extra headers.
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

	/**
	 * Sends only the ids; rows that succeed leave this list because they no longer belong to the
	 * on-sale view.
	 */
	private void soldOutStyle() {
		final MyApplication app = (MyApplication) getApplication();
		String url = ServerURL.bgServerUrl + "/api/product/unsale";
		JSONArray arr = new JSONArray();
		try {
			for (StyleDetail styleDetail : mSelectedList) {
				JSONObject obj = new JSONObject();
				obj.put("id", styleDetail.id);
				arr.put(obj);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		DataJsonRequestNotReturnCookie request = new DataJsonRequestNotReturnCookie(
				Request.Method.POST, url, arr, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if ("<session_time_out>".equals(response)) {
							// Recorded only here, on a timeout reply, so that
							// responseSuccessForAutoLogin knows to resend the off-sale request.
							mPendingAction = SOLD_OUT;
							String[] loginMsg = PreferencesUtil
									.getLoginMsg(DeleteProductActivity.this);
							HttpUtil httpUtil = new HttpUtil();
							httpUtil.loginBefore(DeleteProductActivity.this,
									loginMsg[0], loginMsg[1],
									DeleteProductActivity.this);
						} else {
							boolean isSucc = DataUtil.soldOutStyle(
									getApplicationContext(), mSelectedList);
							if (isSucc) {
								mStyleDetailList.removeAll(mSelectedList);
								mAdapter.updateSection();
								mAdapter.notifyDataSetChanged();
								Toast.makeText(DeleteProductActivity.this,
										"下架成功", Toast.LENGTH_SHORT).show();
								mSelectedList.clear();
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(DeleteProductActivity.this,
								error.getMessage(), Toast.LENGTH_SHORT).show();

					}
				}) {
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

	/**
	 * Mirror of soldOutStyle for the off-sale list; the success handling lives in
	 * responseSuccessForSoldUpStyle.
	 */
	private void soldUpStyle() {
		final MyApplication app = (MyApplication) getApplication();
		String url = ServerURL.bgServerUrl + "/api/product/sale";
		JSONArray arr = new JSONArray();
		try {
			for (StyleDetail styleDetail : mSelectedList) {
				JSONObject obj = new JSONObject();
				obj.put("id", styleDetail.id);
				arr.put(obj);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		DataJsonRequestNotReturnCookie request = new DataJsonRequestNotReturnCookie(
				Request.Method.POST, url, arr, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if ("<session_time_out>".equals(response)) {
							mPendingAction = SOLD_UP;
							String[] loginMsg = PreferencesUtil
									.getLoginMsg(DeleteProductActivity.this);
							HttpUtil httpUtil = new HttpUtil();
							httpUtil.loginBefore(DeleteProductActivity.this,
									loginMsg[0], loginMsg[1],
									DeleteProductActivity.this);
						} else {
							responseSuccessForSoldUpStyle();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(DeleteProductActivity.this,
								error.getMessage(), Toast.LENGTH_SHORT).show();

					}
				}) {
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

	/**
	 * Same update sequence as the other actions: local store first, then remove the rows, rebuild
	 * sections, redraw and clear the selection.
	 */
	private void responseSuccessForSoldUpStyle() {
		boolean isSucc = DataUtil.soldUpStyle(getApplicationContext(),
				mSelectedList);
		if (isSucc) {
			mStyleDetailList.removeAll(mSelectedList);
			mAdapter.updateSection();
			mAdapter.notifyDataSetChanged();
			Toast.makeText(DeleteProductActivity.this, "上架成功",
					Toast.LENGTH_SHORT).show();
			mSelectedList.clear();
		}
	}

	/**
	 * The prefix parameter only builds the request body; the success handler reads the prefix
	 * field, which holds the same value when called from the dialog or the replay.
	 */
	private void addPrefixStyle(String prefix) {
		mPendingAction = ADD_PREFIX;
		final MyApplication app = (MyApplication) getApplication();
		String url = ServerURL.bgServerUrl + "/api/product/updatename";
		JSONArray arr = new JSONArray();
		try {
			// The prefixed names are sent; names in mSelectedList change only when the server has
			// saved them (responseSuccessForAddPrefix), so a replay prefixes the same names.
			for (StyleDetail styleDetail : mSelectedList) {
				JSONObject obj = new JSONObject();
				obj.put("id", styleDetail.id);
				obj.put("styleName", prefix + styleDetail.styleName);
				arr.put(obj);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		DataJsonRequestNotReturnCookie request = new DataJsonRequestNotReturnCookie(
				Request.Method.POST, url, arr, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// Timeout detection for this action lives in responseSuccessForAddPrefix
						// rather than inline here.
						responseSuccessForAddPrefix(response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(DeleteProductActivity.this,
								error.getMessage(), Toast.LENGTH_SHORT).show();

					}
				}) {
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

	private void responseSuccessForAddPrefix(String response) {
		if ("<session_time_out>".equals(response)) {
			String[] loginMsg = PreferencesUtil.getLoginMsg(this);
			HttpUtil httpUtil = new HttpUtil();
			httpUtil.loginBefore(this, loginMsg[0], loginMsg[1], this);
		} else {
			// The saved names take the prefix. Short codes are rebuilt from the new names because
			// the section index and row headers are keyed on the first character of shortCode.
			for (int i = 0; i < mSelectedList.size(); i++) {
				StyleDetail sd = mSelectedList.get(i);
				sd.styleName = prefix + sd.styleName;
				sd.shortCode = StringMatcher.getPingYinToShortCode(sd.styleName);
			}
			boolean isSucc = DataUtil.addPrefixStyle(getApplicationContext(),
					mSelectedList);
			if (isSucc) {
				// Copies the new name and short code onto every row equal to a selected item; this
				// is rows × selected comparisons, e.g. 200 rows and 5 selected give 1000 checks.
				for (int i = 0; i < mStyleDetailList.size(); i++) {
					for (int j = 0; j < mSelectedList.size(); j++) {
						if (mSelectedList.get(j).equals(mStyleDetailList.get(i))) {
							mStyleDetailList.get(i).styleName = mSelectedList
									.get(j).styleName;
							mStyleDetailList.get(i).shortCode = mSelectedList
									.get(j).shortCode;
						}
					}
				}
				// Sorted in StyleDetail's natural order so renamed rows move to their new group
				// before the sections are rebuilt from the list.
				Collections.sort(mStyleDetailList);
				mAdapter.updateSection();
				mAdapter.notifyDataSetChanged();
				Toast.makeText(DeleteProductActivity.this, "加前缀成功",
						Toast.LENGTH_SHORT).show();
				mSelectedList.clear();
			}
		}
	}

	/**
	 * Opens a dialog with a single text field; the prefix is applied only when confirmed.
	 */
	private void showInputDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_prefix, null);
		final EditText etPrefix = (EditText) view.findViewById(R.id.et_prefix);
		QustomDialogBuilder builder = new QustomDialogBuilder(
				DeleteProductActivity.this);
		builder.setTitle("加前缀")
				.setCustomView(view, this)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								prefix = etPrefix.getText().toString();
								// An empty entry, as judged by TextUtil.isEmptyString, does
								// nothing and leaves the selection as it was.
								if (!TextUtil.isEmptyString(prefix)) {
									addPrefixStyle(prefix);
								}
							}
						}).setNegativeButton("取消", null).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.delete_product, menu);
		return true;
	}

	/**
	 * The replay builds a fresh request from the current mSelectedList and, for add-prefix, the
	 * stored prefix field.
	 */
	@Override
	public void responseSuccessForAutoLogin(String response) {
		switch (mPendingAction) {
		case DELETE_STYLE:
			deleteStyle();
			break;
		case ADD_PREFIX:
			addPrefixStyle(prefix);
			break;
		case SOLD_OUT:
			soldOutStyle();
			break;
		case SOLD_UP:
			soldUpStyle();
			break;
		default:
			break;
		}
	}

	/**
	 * Exposes the rows plus a section index: each character of mSections is one section, taken
	 * from the first character of the rows' short codes.
	 */
	class ListAdapter extends BaseAdapter implements SectionIndexer {
		private String mSections;

		public ListAdapter() {
			mSections = StringMatcher
					.getFirstPinYinListStyleDetail(mStyleDetailList);
		}

		/**
		 * Must be called after mStyleDetailList changes and before notifyDataSetChanged, or
		 * headers and index positions use the old groups.
		 */
		public void updateSection() {
			mSections = StringMatcher
					.getFirstPinYinListStyleDetail(mStyleDetailList);
		}

		@Override
		public int getCount() {
			return mStyleDetailList.size();
		}

		@Override
		public StyleDetail getItem(int position) {
			// A position outside the list yields null instead of an exception; getView skips
			// drawing in that case.
			StyleDetail styleDetail = null;
			try {
				styleDetail = mStyleDetailList.get(position);
			} catch (Exception e) {
			}
			return styleDetail;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through a ViewHolder kept in the view tag, so the inflate and
		 * findViewById calls run only for new views.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = LayoutInflater.from(DeleteProductActivity.this)
						.inflate(R.layout.view_product_list_edit_item, null);
				vh.tvWord = (TextView) convertView.findViewById(R.id.tv_word);
				vh.ivStyle = (RoundedImageView) convertView
						.findViewById(R.id.iv_style);
				vh.tvStyleName = (TextView) convertView
						.findViewById(R.id.tv_style_name);
				vh.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
				vh.tvStock = (TextView) convertView.findViewById(R.id.tv_stock);
				vh.cbSelect = (CheckBox) convertView.findViewById(R.id.cb_select);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			final StyleDetail sd = getItem(position);
			if (sd != null) {
				String py = StringMatcher.getFirstPingYinFromShortCode(sd.shortCode);
				int sectionIndex = getSectionForPosition(position);
				// A header letter shows only when this row is the first position of its section;
				// in a list grouped by first character, that marks the first row of each group.
				if (position == getPositionForSection(sectionIndex)) {
					vh.tvWord.setVisibility(View.VISIBLE);
					vh.tvWord.setText(py);
				} else {
					vh.tvWord.setVisibility(View.GONE);
				}
				// Detach the recycled row's listener so restoring the state does not alter the selection
				vh.cbSelect.setOnCheckedChangeListener(null);
				// The checkbox is restored from mSelectedList, not from the recycled view, so a
				// reused row never shows another item's state.
				if (mSelectedList.contains(sd)) {
					vh.cbSelect.setChecked(true);
				} else {
					vh.cbSelect.setChecked(false);
				}
				vh.cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mSelectedList.add(sd);
						} else {
							if (mSelectedList.contains(sd))
								mSelectedList.remove(sd);
						}
					}
				});
				// The placeholder is set before any load so a recycled row does not keep the
				// previous item's picture; only the first image name is used, appended to
				// imagePath.
				vh.ivStyle.setImageResource(R.drawable.morenbaobei);
				if (sd.imageNames != null && sd.imageNames.size() > 0) {
					if (!TextUtil.isEmptyString(sd.imageNames.get(0))) {
						ImageLoader.getInstance().displayImage(sd.imagePath + sd.imageNames.get(0), vh.ivStyle, options);
					}
				} else {
					vh.ivStyle.setImageResource(R.drawable.morenbaobei);
				}
				vh.tvStyleName.setText(sd.styleName);
				// Two decimal places are always shown, e.g. a price of 12.5 is shown as 12.50.
				vh.tvPrice.setText("价格：￥" + new DecimalFormat("#.00").format(sd.price));
				vh.tvStock.setText("库存：" + sd.stockAmount);
			}
			return convertView;
		}

		@Override
		public Object[] getSections() {
			// Splits mSections into one-character strings, e.g. "ABD" gives {"A", "B", "D"}.
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
				sections[i] = String.valueOf(mSections.charAt(i));
			return sections;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			for (int i = 0; i < getCount(); i++) {
				char firstChar = getItem(i).shortCode.charAt(0);
				if (firstChar == mSections.charAt(sectionIndex) || firstChar == '~') {
					return i;
				}
			}
			return getCount() - 1;
		}

		@Override
		public int getSectionForPosition(int position) {
			String py = String.valueOf(getItem(position).shortCode.charAt(0));
			int section = mSections.indexOf(py);
			if (section == -1)
				section = mSections.length() - 1;
			return section;
		}

		/**
		 * Child views of one row, looked up once when the row is inflated.
		 */
		class ViewHolder {
			TextView tvWord;
			RoundedImageView ivStyle;
			TextView tvStyleName;
			TextView tvPrice;
			TextView tvStock;
			CheckBox cbSelect;
		}
	}
}
