/*
 * Shows the product styles kept in the local database, either the on-sale list or the off-sale
 * list, with a letter index bar beside them, and lets the user act on them. getProductList reads
 * the chosen list on a background thread, moves non-letter codes to the end, and posts it as
 * message 291 to mStyleHandler, which swaps it into mStyleDetailList and rebuilds ListAdapter on
 * the main thread. The add button's popup menu and the long-click dialogs offer only the actions
 * the user's rights allow. Delete, shelve, unshelve and add-prefix POST to the server first, then
 * change the local database and, when that succeeds, the shown list. If the server answers
 * "<session_time_out>", the fields style, prefix and pendingAction keep the operation so that
 * responseSuccessForAutoLogin can run it again after HttpUtil logs in.
 */
package com.galvotec.epos.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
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
import com.galvotec.epos.util.DisplayUtil;
import com.galvotec.epos.util.StringMatcher;
import com.galvotec.epos.util.TextUtil;
import com.galvotec.epos.util.ToastUtil;
import com.galvotec.epos.view.IndexView;
import com.galvotec.epos.view.QustomDialogBuilder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductFragment extends Fragment implements HttpUtil.IAutoLogin {
	public final String TAG = "ProductFragment";
	/**
	 * Request code for CreateProductActivity, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_CREATE_PRODUCT = 0;

	private Dialog dialogLoading;
	private ListView lvProduct;
	/**
	 * Shared by the adapter, the click handlers and the other screens handed it through
	 * BigDataStorage. Only the main thread changes it; the loader thread builds a separate list.
	 */
	private List<StyleDetail> mStyleDetailList = new ArrayList<StyleDetail>();

	private PopupWindow mPopupWindow;

	private TextView tvtitle;

	private String mImagePath;
	private ImageButton btnAdd;
	/**
	 * True while the on-sale list is shown and false for the off-sale list. It picks which list
	 * getProductList loads on resume and which menu and dialog texts are used.
	 */
	private boolean isSale = true;

	private ListAdapter mAdapter;
	/**
	 * First visible row, restored after each reload so the list keeps its scroll position.
	 */
	private int mCurrentPosition;
	private IndexView indexView;

	private TextView selectIndexView;

	/**
	 * Main-thread side of the background loader and of the button timer; messages can come from
	 * any thread.
	 */
	private Handler mStyleHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 291: // 显示列表数据
				// The loaded list replaces the shown one here, on the main thread, so the adapter
				// never reads it while the loader thread fills it.
				mStyleDetailList.clear();
				mStyleDetailList.addAll((List<StyleDetail>) msg.obj);
				Log.d("styleList",
						mStyleDetailList.size()
								+ "");
				mAdapter = new ListAdapter();
				lvProduct.setAdapter(mAdapter);
				indexView.init(lvProduct, selectIndexView);
				lvProduct.setSelection(mCurrentPosition);

				if (dialogLoading != null && dialogLoading.isShowing()) {
					dialogLoading.dismiss();
				}
				break;
			// Sent from outside this class; it always reloads the on-sale list.
			case 293: // 重新加载列表
				getProductList(true);
				break;
			// Posted by the popup's dismiss timer, 500 ms after the menu closes.
			case 296: // 恢复添加按钮
				btnAdd.setEnabled(true);
				break;
			}
		};

	};
	private DisplayImageOptions options;
	private int pageIndex;
	/**
	 * Target of the last long-click. It is kept as a field because the auto-login retry in
	 * responseSuccessForAutoLogin needs it after the request that used it has finished.
	 */
	private StyleDetail style;
	// 自动登录后需要重试的操作：1加前缀，2删除，3上架，4下架
	private int pendingAction;
	private String prefix;
	/**
	 * Set at the end of onCreateView; until then mHandler ignores messages, because the list and
	 * its views do not exist yet.
	 */
	private boolean isCreateView;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every image state (loading, empty URI, failure) falls back to the same default picture.
		// RGB_565 uses half the memory of ARGB_8888 per pixel.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.morenbaobei)
				.showImageForEmptyUri(R.drawable.morenbaobei)
				.showImageOnFail(R.drawable.morenbaobei).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * Given to MainActivity in onAttach, so the activity can ask this fragment to reload.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isCreateView) {
				return ;
			}
			if (msg.what == 291) {
				if (getActivity() == null) {
					return;
				}
				// Without the query right, only the loading dialog is closed. getProductList would
				// also show a toast, so it is not called here.
				boolean queryProductRight = ((MyApplication)getActivity().getApplication()).containRight("StyleBB_query");
				if (!queryProductRight) { //没有权限
					//不显示Loading dialog
					if (dialogLoading != null && dialogLoading.isShowing()) {
						dialogLoading.dismiss();
					}
				} else { //有浏览宝贝权限
					if (dialogLoading == null || !dialogLoading.isShowing()) {
						dialogLoading = DialogUtil.createLoadingDialog(
								getActivity(), "正在加载数据...请稍候");
						dialogLoading.show();
					}
					getProductList(true);
				}
			}
		};
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity; any other host makes this cast throw
		// ClassCastException.
		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.setHandler(mHandler);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_product, null);

		tvtitle = (TextView) view.findViewById(R.id.header_view).findViewById(
				R.id.tv_title);
		tvtitle.setText("上架宝贝");

		// The saved row is only stored here. It takes effect when the next list arrives in
		// mStyleHandler.
		if (savedInstanceState != null) {
			mCurrentPosition = savedInstanceState.getInt("current_position", 0);
		}

		// Must run before the buttons are wired up, because the test below depends on whether a
		// popup was built.
		initialPopupWindow();

		btnAdd = (ImageButton) view.findViewById(R.id.btn_add);
		ImageButton btnSearch = (ImageButton) view
				.findViewById(R.id.btn_search);

		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// SearchActivity reads the list from this static holder rather than from the
				// intent.
				BigDataStorage.styleDetailList = mStyleDetailList;
				Intent intent = new Intent(getActivity(), SearchActivity.class);
				intent.putExtra("page", "product_fragment");
				startActivity(intent);
			}
		});
		if (mPopupWindow != null) {
			btnAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					} else {
						// Shown 28 px right of the button. The button stays disabled until shortly
						// after the popup closes, so a second tap cannot reopen it at once.
						mPopupWindow.showAsDropDown(v, 28, 0);
						btnAdd.setEnabled(false);
					}
				}
			});

			mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Re-enables the button 500 ms after dismissal. The Timer runs on its own
					// thread, so the change goes through mStyleHandler; the task then cancels its
					// timer, so that thread ends.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							mStyleHandler
									.sendEmptyMessage(296);
							timer.cancel();
						}
					}, 500);
				}
			});
		} else {
			btnAdd.setVisibility(View.GONE);
			btnSearch.setVisibility(View.GONE);
		}

		// A new view always starts on the on-sale list, whichever tab was shown before.
		isSale = true;

		final MyApplication app = ((MyApplication) getActivity()
				.getApplication());
		lvProduct = (ListView) view.findViewById(R.id.lv_product);
		lvProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
				intent.putExtra("styleId", mStyleDetailList.get(position).id);
				startActivity(intent);
			}
		});
		lvProduct.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Kept in the field so an auto-login retry can reach the same item.
				style = mStyleDetailList.get(position);
				showLongClickDialog(app, style.styleName, style);
				return true;
			}
		});

		selectIndexView = (TextView) view.findViewById(R.id.select_index);

		indexView = (IndexView) view.findViewById(R.id.index);

		// Stays up until a list arrives or getProductList finds it has nothing to load.
		if (dialogLoading == null || !dialogLoading.isShowing()) {
			dialogLoading = DialogUtil.createLoadingDialog(getActivity(),
					"正在加载数据...请稍候");
			dialogLoading.show();
		}
		isCreateView = true;
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The first visible row is saved here, read again in onCreateView and applied when the list is
		// next filled.
		outState.putInt("current_position",
				lvProduct.getFirstVisiblePosition());
		mCurrentPosition = lvProduct.getFirstVisiblePosition();
	}

	@Override
	public void onResume() {
		// Reloads the list the tab shows (on-sale or off-sale) on every resume.
		getProductList(isSale);
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 初始化Popup Window
	 */
	private void initialPopupWindow() {

		View contentView = LayoutInflater.from(getActivity()).inflate(
				R.layout.popup_window_menu, null);
		// Each menu row is 48 dp high, and the popup grows by one row for each granted right. With
		// all three rights the four rows give 4 × 48 dp, plus 16 dp added below, so 208 dp in
		// pixels.
		int windowWidth = DisplayUtil.dip2Px(getActivity(), 240);
		int windowHeightPer = DisplayUtil.dip2Px(getActivity(), 48);
		int windowHeight = 0;

		MyApplication app = ((MyApplication) getActivity().getApplication());
		boolean addStyleRight = app
				.containRight("StyleBB_add");
		boolean deleteAndEditRight = (app
				.containRight("StyleBB_delete") || app
				.containRight("StyleBB_edit"));
		boolean queryStyleRight = app
				.containRight("StyleBB_query");

		// Rows are matched to actions by their text, not by position. The sold-out row's text is
		// swapped in place when the list is toggled.
		final List<String> items = new ArrayList<String>();
		if (addStyleRight) { //如果有添加宝贝权限
			windowHeight += windowHeightPer;
			items.add(getResources().getString(R.string.action_add_product));
		}
		if (deleteAndEditRight) { //如果有删除或编辑权限
			windowHeight += windowHeightPer;
			items.add(getResources().getString(R.string.delete_product));
		}
		if (queryStyleRight) { //如果有浏览宝贝权限
			windowHeight += windowHeightPer;
			items.add(getResources().getString(R.string.sold_out));
		}
		// The slide-browse row needs no right, so it is always present.
		windowHeight += windowHeightPer;
		items.add(getResources().getString(R.string.slide_browse));

		if (windowHeight != 0) {
			ListView lvMenu = (ListView) contentView.findViewById(R.id.lv_menu);
			// Consumes move events, so a drag across the menu is not passed on to the list or its
			// rows.
			lvMenu.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						return true;
					}
					return false;
				}
			});

			// Extra 16 dp added to the height, beyond the menu rows.
			windowHeight += DisplayUtil.dip2Px(getActivity(), 16);
			mPopupWindow = new PopupWindow(contentView, windowWidth,
					windowHeight);
			mPopupWindow.setTouchable(true);
			mPopupWindow
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.popup_window_bg));
			// Touches outside close the popup. It does not take focus, so key events stay with the
			// activity.
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setFocusable(false);

			BaseAdapter adapter = new BaseAdapter() {
				@Override
				public View getView(final int position, View convertView,
						ViewGroup parent) {
					// A new row view is inflated on every call, so each row gets its own listeners
					// that capture its position and text.
					View view = LayoutInflater.from(getActivity()).inflate(
							R.layout.view_popup_list_item, parent, false);
					final TextView tvItem = (TextView) view
							.findViewById(R.id.tv_item);
					final String item = items.get(position);
					tvItem.setText(item);
					tvItem.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_MOVE) {
								return true;
							}
							return false;
						}
					});
					tvItem.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The text the row shows now decides the action, so the same row can
							// turn into a different action after a toggle.
							if (getResources()
									.getString(R.string.action_add_product)
									.equals(item)) {
								boolean addProductRight = ((MyApplication) getActivity().getApplication()).containRight("StyleBB_add");
								if(!addProductRight) {
									ToastUtil.showToast(getActivity(), "不好意思，您暂时没有该操作的权限。");
								}
								mPopupWindow.dismiss();
								Intent intent = new Intent(getActivity(),
										CreateProductActivity.class);
								startActivityForResult(intent,
										REQUEST_CODE_CREATE_PRODUCT);
							} else if (getResources()
									.getString(R.string.delete_product)
									.equals(item)) {
								MyApplication app = ((MyApplication) getActivity().getApplication());
								boolean deleteProductRight = app.containRight("StyleBB_delete");
								boolean editProductRight = app.containRight("StyleBB_edit");
								// The delete-products screen opens only when both the delete right
								// and the edit right are held.
								if (!deleteProductRight || !editProductRight) {
									ToastUtil.showToast(getActivity(), "不好意思，您暂时没有该操作的权限。");
								} else {
									mPopupWindow.dismiss();
									Intent intent = new Intent(getActivity(),
											DeleteProductActivity.class);
									intent.putExtra("is_sale", isSale);
									BigDataStorage.styleDetailList = mStyleDetailList;
									startActivity(intent);
								}
							} else if (getResources().getString(R.string.sold_out)
									.equals(item)) {
								// Switches to the off-sale list. The row text is swapped so that
								// the next tap on it switches back (the product_has_sold_up branch below).
								isSale = false;
								// The loader reads the off-sale list. mStyleHandler replaces the
								// rows when it arrives.
								getProductList(false);
								tvtitle.setText("下架宝贝");
								String str = getResources().getString(
										R.string.product_has_sold_up);
								// Updates both the backing list and this row's text view, so the
								// menu matches the popup even if the row is redrawn later.
								items.set(position, str);
								tvItem.setText(str);
								mPopupWindow.dismiss();
							} else if (getResources().getString(R.string.product_has_sold_up)
											.equals(item)) {
								isSale = true;
								getProductList(true);
								tvtitle.setText("上架宝贝");
								String str = getResources().getString(
										R.string.sold_out);
								items.set(position, str);
								tvItem.setText(str);
								mPopupWindow.dismiss();
							} else if (getResources().getString(R.string.slide_browse).equals(item)) {
								mPopupWindow.dismiss();
								Intent intent = new Intent(getActivity(),
										FastBrowseProductActivity.class);
								BigDataStorage.styleDetailList = mStyleDetailList;
								startActivity(intent);
							}
						}
					});
					return view;
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public Object getItem(int position) {
					return items.get(position);
				}

				@Override
				public int getCount() {
					return items.size();
				}
			};
			lvMenu.setAdapter(adapter);
		}

	}

	/**
	 * The parameter, not the field, chooses the list, so a caller can load a list without changing
	 * the current tab flag. No thread is started when the query right is missing or
	 * MainActivity.isProductUpdated is false; in both cases only the loading dialog is closed.
	 */
	public void getProductList(final boolean isSale) {
		boolean queryProductRight = ((MyApplication)getActivity().getApplication()).containRight("StyleBB_query");
		if (!queryProductRight) { //没有权限
			//不显示Loading dialog
			ToastUtil.showToast(getActivity(), "您暂时没有浏览宝贝的权限");
			if (dialogLoading != null && dialogLoading.isShowing()) {
				dialogLoading.dismiss();
			}
			return ;
		}
		if (!((MainActivity) getActivity()).isProductUpdated){
			if (dialogLoading != null && dialogLoading.isShowing()) {
				dialogLoading.dismiss();
			}
			return ;
		}
		// The database read runs off the main thread. The finished list goes back through
		// mStyleHandler as message 291, which replaces mStyleDetailList there.
		new Thread("Thread-getProductListFromDB") {
			@Override
			public void run() {
				// getActivity() is called on this thread when the read starts.
				List<StyleDetail> styleList = DataUtil.getStyleListByNodeId(
							getActivity(), isSale);
				sortStyleDetailList(styleList);
				mStyleHandler
						.obtainMessage(291, styleList).sendToTarget();
			}
		}.start();
	}

	// 把款号不是以字母开头的款式移到列表末尾
	private void sortStyleDetailList(List<StyleDetail> styleDetailList) {
		// Walks from the front and stops at the first code that starts with an ASCII letter. Only
		// the leading run of other entries moves. For codes ["9X", "#1", "B2", "3C"], "9X" and
		// "#1" move, giving ["B2", "3C", "9X", "#1"].
		Iterator<StyleDetail> ite = styleDetailList.iterator();
		List<StyleDetail> removeList = new ArrayList<StyleDetail>();
		while(ite.hasNext()) {
			StyleDetail sd = ite.next();
			// Null and empty codes count as non-letter and are moved too.
			if(sd.styleCode != null && !"".equals(sd.styleCode) && ((sd.styleCode.charAt(0)>='a' && sd.styleCode.charAt(0)<='z') || (sd.styleCode.charAt(0)>='A' && sd.styleCode.charAt(0)<='Z'))) {
				break;
			}
			removeList.add(sd);
			ite.remove();
		}
		// Moved entries keep their original order at the tail.
		styleDetailList.addAll(removeList);
	}

	/**
	 * Also a SectionIndexer for the side index bar. Each section is one character of mSections,
	 * and each row belongs to the section of its first pinyin letter.
	 */
	class ListAdapter extends BaseAdapter implements SectionIndexer {

		/**
		 * Computed from the list when the adapter is built. After any change to mStyleDetailList,
		 * call updateSection before notifyDataSetChanged, or sections and rows will disagree.
		 */
		private String mSections = StringMatcher
				.getFirstPinYinListStyleDetail(mStyleDetailList);

		public ListAdapter() {

		}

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
			// Returns null for a position outside the list instead of throwing; getView checks for
			// that null.
			StyleDetail detail = null;
			try {
				detail = mStyleDetailList.get(position);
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
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.view_product_list_item, null);
				vh.tvWord = (TextView) view.findViewById(R.id.tv_word);
				vh.ivStyle = (RoundedImageView) view.findViewById(R.id.iv_style);
				vh.tvStyleName = (TextView) view.findViewById(R.id.tv_style_name);
				vh.tvPrice = (TextView) view.findViewById(R.id.tv_price);
				vh.tvStock = (TextView) view.findViewById(R.id.tv_stock);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			// Resets the picture first, so a recycled row does not keep the last item's image
			// while the new one loads or when no image is set.
			vh.ivStyle.setImageResource(R.drawable.morenbaobei);
			
			StyleDetail sd = getItem(position);
			if (sd != null) {
				String py = StringMatcher
						.getFirstPingYinFromStyleDetail(sd);

				// A row shows the letter header only if it is the first row of its section. With
				// first letters A, A, B, only rows 0 and 2 show a letter.
				int sectionIndex = getSectionForPosition(position);
				// 只有每个首字母分组的第一个Item显示首字母
				if (position == getPositionForSection(sectionIndex)) {
					vh.tvWord.setVisibility(View.VISIBLE);
					vh.tvWord.setText(py);
				} else
					vh.tvWord.setVisibility(View.GONE);

				if (sd.imageNames != null && sd.imageNames.size() > 0) {
					// Only the first image name is shown. An empty first name leaves the default
					// picture set above.
					if (!TextUtil.isEmptyString(sd.imageNames.get(0))) {
						ImageLoader.getInstance().displayImage(sd.imagePath + sd.imageNames.get(0), vh.ivStyle, options);
					}
				} else {
					vh.ivStyle.setImageResource(R.drawable.morenbaobei);
				}
				// An empty code shows the name alone; otherwise they are joined, for example "A12"
				// and "Shirt" become "A12-Shirt".
				vh.tvStyleName.setText(TextUtil.isEmptyString(sd.styleCode) ? sd.styleName : sd.styleCode + "-" + sd.styleName);
				// "#.00" always gives two decimals but drops a leading zero, so 12.5 shows as
				// 12.50 and 0.5 as .50.
				vh.tvPrice.setText("价格：￥" + new DecimalFormat("#.00").format(sd.price));
				vh.tvStock.setText("库存：" + sd.stockAmount);
			}
			return view;

		}

		@Override
		public Object[] getSections() {
			// One single-character string per character of mSections, in the same order the index
			// uses.
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
				sections[i] = String.valueOf(mSections.charAt(i));
			return sections;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// Linear scan that returns the first row whose first pinyin letter is the section's
			// character. If no row matches it returns the last row, which is -1 for an empty list.
			int result = 0;
			for (int i = 0; i < getCount(); i++) {
				if (StringMatcher.getFirstPingYinFromStyleDetail(getItem(i))
						.charAt(0) == mSections.charAt(sectionIndex)) {
					result = i;
					return result;
				}
			}
			return getCount()-1;
		}

		@Override
		public int getSectionForPosition(int position) {
			int result = 0;
			// The pinyin string is looked up as a substring of mSections. A missing letter falls
			// back to the last section, not to -1.
			String py = StringMatcher.getFirstPingYinFromStyleDetail(getItem(position));
			// 根据字符串中索引字母的位置获取某一个字母在sections数组里的位置
			result = mSections.indexOf(py);
			// 没有对应的字母
			if (result == -1) {
				result = mSections.length() - 1;
			}
			return result;
		}

		class ViewHolder {
			TextView tvWord;
			RoundedImageView ivStyle;
			TextView tvStyleName;
			TextView tvPrice;
			TextView tvStock;
		}
	}

	/**
	 * Picks the dialog from the delete and edit rights. With neither right the long-click does
	 * nothing.
	 */
	private void showLongClickDialog(MyApplication app, String title, StyleDetail style) {
		boolean deleteProductRight = app.containRight("StyleBB_delete");
		boolean editProductRight = app.containRight("StyleBB_edit");
		if (deleteProductRight && editProductRight) { //如果删除和编辑都有权限
			showAllOperationDialog(title, style);
		} else if (deleteProductRight) { //如果只有删除宝贝权限
			showDeleteOperationDialog(title, style);
		} else if (editProductRight) { //如果只有编辑宝贝权限
			showEditOperationDialog(title, style);
		}
	}

	/**
	 * Choice 0 deletes this item and choice 1 opens the delete-products screen. Which labels
	 * appear is set by the array resource.
	 */
	private void showDeleteOperationDialog(String title, final StyleDetail style) {
		// 创建Dialog构造器
		String[] items = getResources().getStringArray(R.array.dialog_product_list_delete);
		QustomDialogBuilder dialog = new QustomDialogBuilder(getActivity())
				.setTitle(title)
				.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0: //删除
							deleteStyle(style);
							break;
						case 1: //多款删除
							Intent intent = new Intent(getActivity(),
									DeleteProductActivity.class);
							intent.putExtra("is_sale", isSale);
							BigDataStorage.styleDetailList = mStyleDetailList;
							startActivity(intent);
							break;
						}
					}
				}, getActivity());

		dialog.show();
	}
	
	/**
	 * Choice 0 takes the item off sale or puts it back, depending on the current tab. Choice 1
	 * asks for a prefix and choice 2 opens the delete-products screen.
	 */
	private void showEditOperationDialog(String title, final StyleDetail style) {
		// 创建Dialog构造器
		String[] items;
		
		// The off-sale tab uses its own label array, but the positions map to the same actions.
		if (isSale) {
			items = getResources().getStringArray(R.array.dialog_product_list_edit);
		} else {
			items = getResources().getStringArray(R.array.dialog_sold_out_product_list_edit);
		}
		QustomDialogBuilder dialog = new QustomDialogBuilder(getActivity())
				.setTitle(title)
				.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0: //上下架
							if (isSale) {
								soldOutStyle(style);
							} else {
								soldUpStyle(style);
							}
							break;
						case 1:
							showInputDialog(style);
							break;
						case 2: //多款删除
							Intent intent = new Intent(getActivity(),
									DeleteProductActivity.class);
							intent.putExtra("is_sale", isSale);
							BigDataStorage.styleDetailList = mStyleDetailList;
							startActivity(intent);
							break;
						}
					}
				}, getActivity());

		dialog.show();
	}

	/**
	 * Same as the edit dialog, with delete placed first, so each later choice moves down one
	 * index.
	 */
	private void showAllOperationDialog(String title, final StyleDetail style) {
		// 创建Dialog构造器
		String[] items;
		
		if (isSale) {
			items = getResources().getStringArray(R.array.dialog_product_list_long_click);
		} else {
			items = getResources().getStringArray(R.array.dialog_sold_out_product_list_long_click);
		}
		QustomDialogBuilder dialog = new QustomDialogBuilder(getActivity())
				.setTitle(title)
				.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0: //删除
							deleteStyle(style);
							break;
						case 1: //上下架
							if (isSale) {
								soldOutStyle(style);
							} else {
								soldUpStyle(style);
							}
							break;
						case 2:
							showInputDialog(style);
							break;
						case 3: //多款删除
							Intent intent = new Intent(getActivity(),
									DeleteProductActivity.class);
							intent.putExtra("is_sale", isSale);
							BigDataStorage.styleDetailList = mStyleDetailList;
							startActivity(intent);
							break;
						}
					}
				}, getActivity());

		dialog.create().show();
	}

	/**
	 * Shows a text field for the prefix. An empty entry sends nothing.
	 */
	private void showInputDialog(final StyleDetail style) {
		
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_prefix, null);
		final EditText etPrefix = (EditText) view.findViewById(R.id.et_prefix);
		
		// 创建Dialog构造器
		new QustomDialogBuilder(getActivity())
				.setTitle("加前缀")
				.setCustomView(view, getActivity())
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stored in the field so the auto-login retry can send the same prefix
						// again.
						prefix = etPrefix.getText().toString();
						if (!TextUtil.isEmptyString(prefix)) { //前缀不为空
							addPrefixStyle(prefix, style);
						}
					}
				})
				.setNegativeButton("取消",
						null).show();
	}

	/**
	 * Sends a single-item JSON array with the id and the prefixed name. The local change happens
	 * in responseSuccessForAddPrefix, and only if the server did not report a session timeout.
	 */
	private void addPrefixStyle(String prefix, final StyleDetail style) {
		final MyApplication app = ((MyApplication)getActivity().getApplication());
		String url = ServerURL.bgServerUrl + "/api/product/updatename";
		JSONArray arr = new JSONArray();
		try {
			// The prefixed name is sent; the local name changes only when the server has saved it,
			// so a retry after auto-login prefixes the same name again.
			JSONObject obj = new JSONObject();
			obj.put("id", style.id);
			obj.put("styleName", prefix + style.styleName);
			arr.put(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Volley calls the listeners on the main thread, so they may change the list and the
		// adapter directly.
		DataJsonRequestNotReturnCookie request = new DataJsonRequestNotReturnCookie(
				Method.POST, url, arr, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						responseSuccessForAddPrefix(response, style);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getActivity(), error.getMessage(),
								Toast.LENGTH_SHORT).show();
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

		RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(
				request);
	}
	
	/**
	 * Reads the field prefix, which showInputDialog set, rather than a parameter.
	 */
	private void responseSuccessForAddPrefix(String response, StyleDetail style) {
		if ("<session_time_out>".equals(response)) { //session 超时
			//自动登录
			String[] loginMsg = PreferencesUtil.getLoginMsg(getActivity());
			pendingAction = 1;
			new HttpUtil().loginBefore(getActivity(), loginMsg[0], loginMsg[1], this);
		} else {
			// Renames the object that was long-clicked, then recomputes its short code from the
			// new name.
			style.styleName = prefix + style.styleName;
			style.shortCode = StringMatcher.getPingYinToShortCode(style.styleName);
			boolean isSucc = DataUtil.addPrefixStyle(getActivity()
					.getApplicationContext(), style);
			if (isSucc) {
				// Any list entry equal to the renamed style gets the new name and short code. The
				// list is then re-sorted, because the name changed.
				for(int i=0;i<mStyleDetailList.size();i++) {
					if (style.equals(mStyleDetailList.get(i))) {
						mStyleDetailList.get(i).styleName = style.styleName;
						mStyleDetailList.get(i).shortCode = style.shortCode;
					}
				}
				// Sorting uses StyleDetail's natural order, and updateSection must follow it so
				// the index matches the new order.
				Collections.sort(mStyleDetailList);
				mAdapter.updateSection();
				mAdapter.notifyDataSetChanged();
				Toast.makeText(getActivity(), "加前缀成功", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Deletes on the server first. The row leaves the list only after the local database delete
	 * also succeeds.
	 */
	private void deleteStyle(final StyleDetail style) {
		final MyApplication app = ((MyApplication)getActivity().getApplication());
		String url = ServerURL.bgServerUrl + "/api/product/delete";
		JSONArray arr = new JSONArray();
		try {
			JSONObject obj = new JSONObject();
			obj.put("id", style.id);
			obj.put("styleName", style.styleName);
			arr.put(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		DataJsonRequestNotReturnCookie request = new DataJsonRequestNotReturnCookie(
				Method.POST, url, arr, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if ("<session_time_out>".equals(response)) { //session 超时
							//自动登录
							String[] loginMsg = PreferencesUtil.getLoginMsg(getActivity());
							pendingAction = 2;
							new HttpUtil().loginBefore(getActivity(), loginMsg[0], loginMsg[1], ProductFragment.this);
						} else {
							boolean isSucc = DataUtil.deleteStyle(getActivity()
									.getApplicationContext(), style.id);
							if (isSucc) {
								// Removal uses equals, so every matching entry is compared, and
								// the first one found is removed.
								mStyleDetailList.remove(style);
								mAdapter.updateSection();
								mAdapter.notifyDataSetChanged();
								Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getActivity(), error.getMessage(),
								Toast.LENGTH_SHORT).show();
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

		RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(
				request);
	}

	/**
	 * Puts an off-sale item back on sale. On success it disappears from the off-sale list now
	 * shown.
	 */
	private void soldUpStyle(final StyleDetail style) {
		final MyApplication app = ((MyApplication)getActivity().getApplication());
		String url = ServerURL.bgServerUrl + "/api/product/sale";
		JSONArray arr = new JSONArray();
		try {
			JSONObject obj = new JSONObject();
			obj.put("id", style.id);
			arr.put(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		DataJsonRequestNotReturnCookie request = new DataJsonRequestNotReturnCookie(
				Method.POST, url, arr, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if ("<session_time_out>".equals(response)) { //session 超时
							//自动登录
							String[] loginMsg = PreferencesUtil.getLoginMsg(getActivity());
							pendingAction = 3;
							new HttpUtil().loginBefore(getActivity(), loginMsg[0], loginMsg[1], ProductFragment.this);
						} else {
							boolean isSucc = DataUtil.soldUpStyle(
									getActivity()
											.getApplicationContext(), style);
							if (isSucc) {
								mStyleDetailList.remove(style);
								mAdapter.updateSection();
								mAdapter.notifyDataSetChanged();
								Toast.makeText(getActivity(), "上架成功", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getActivity(), error.getMessage(),
								Toast.LENGTH_SHORT).show();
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

		RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(
				request);
	}

	/**
	 * Takes an on-sale item off sale. Only its id is sent, and on success it leaves the on-sale
	 * list.
	 */
	private void soldOutStyle(final StyleDetail style) {
		final MyApplication app = ((MyApplication)getActivity().getApplication());
		String url = ServerURL.bgServerUrl + "/api/product/unsale";
		JSONArray arr = new JSONArray();
		try {
			JSONObject obj = new JSONObject();
			obj.put("id", style.id);
			arr.put(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		DataJsonRequestNotReturnCookie request = new DataJsonRequestNotReturnCookie(
				Method.POST, url, arr, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if ("<session_time_out>".equals(response)) { //session 超时
							//自动登录
							String[] loginMsg = PreferencesUtil.getLoginMsg(getActivity());
							pendingAction = 4;
							new HttpUtil().loginBefore(getActivity(), loginMsg[0], loginMsg[1], ProductFragment.this);
						} else {
							boolean isSucc = DataUtil.soldOutStyle(getActivity()
									.getApplicationContext(), style.id);
							if (isSucc) {
								mStyleDetailList.remove(style);
								mAdapter.updateSection();
								mAdapter.notifyDataSetChanged();
								Toast.makeText(getActivity(), "下架成功", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getActivity(), error.getMessage(),
								Toast.LENGTH_SHORT).show();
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

		RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(
				request);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK result is processed, and the new product arrives as the "styles"
		// parcelable extra.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_CREATE_PRODUCT) {
				StyleDetail style = (StyleDetail) data
						.getParcelableExtra("styles");
				// The product is added to the list only after it is stored locally, then the list
				// is sorted into place.
				boolean succ = DataUtil.insertStyle(getActivity(), style);
				if (succ) {
					mStyleDetailList.add(style);
					Collections.sort(mStyleDetailList);
					// If no list has been loaded yet, the adapter and index bar are set up here,
					// as mStyleHandler would do.
					if (mAdapter == null) {
						mAdapter = new ListAdapter();
						lvProduct.setAdapter(mAdapter);
						indexView.init(lvProduct, selectIndexView);
					} else {
						mAdapter.updateSection();
						mAdapter.notifyDataSetChanged();
					}
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Reports every key as handled to its caller.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	/**
	 * Called once HttpUtil's login succeeds. It repeats the operation recorded in pendingAction on
	 * the style field, and with a pendingAction of 0 nothing is repeated.
	 */
	@Override
	public void responseSuccessForAutoLogin(String response) {
		// 1 adds the prefix again, 2 deletes, 3 puts on sale and 4 takes off sale. Each was set
		// just before the login started.
		switch (pendingAction) {
			case 1:
				addPrefixStyle(prefix, style);
				break;
			case 2:
				deleteStyle(style);
				break;
			case 3:
				soldUpStyle(style);
				break;
			case 4:
				soldOutStyle(style);
				break;
		}
	}
}
