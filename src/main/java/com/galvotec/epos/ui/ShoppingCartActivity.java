/*
 * Runs the checkout screen of the point-of-sale app: it shows the cart held by the application
 * object, lets the cashier tick rows, edit amounts or delete rows, and totals only the ticked
 * rows. A member lookup can lower row prices by the member's discount, and the pay field shows the
 * change due against the ticked total. Paying posts the ticked rows as an invoice, prints a
 * receipt through WorkService using the layout flags fetched in onCreate, updates stock on a
 * worker thread and then removes the submitted rows from both cart lists. mShoppingCartList
 * mirrors the application cart and is rebuilt from it in every onResume, while mSelectedList feeds
 * the totals, the invoice, the receipt and the stock update. Any request answered with the
 * session-timeout body records pendingAction, auto-logs in, and is resent from
 * responseSuccessForAutoLogin.
 */
package com.galvotec.epos.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lvrenyang.utils.DataUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galvotec.epos.data.DataUtil;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataJsonRequestNotReturnCookie;
import com.galvotec.epos.http.DataRequestNotReturnCookie;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.model.ReceiptDisplay;
import com.galvotec.epos.model.ResponseSubmitOrder;
import com.galvotec.epos.model.ShoppingCartItem;
import com.galvotec.epos.printer.Global;
import com.galvotec.epos.printer.WorkService;
import com.galvotec.epos.util.DisplayUtil;
import com.galvotec.epos.util.JsonUtil;
import com.galvotec.epos.util.TextUtil;
import com.galvotec.epos.util.ToastUtil;
import com.galvotec.epos.view.QustomDialogBuilder;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingCartActivity extends ExitActivity implements HttpUtil.IAutoLogin {

	

	/**
	 * Only this code is matched in onActivityResult, where the scanned items are merged into the
	 * application cart.
	 */
	private static final int REQUEST_CODE_SCAN_ORDER = 0;// 扫描创建订单请求标识
	private static final int REQUEST_CODE_SELECT_ORDER = 1;// 手动选取创建订单请求标识

	private ListView lvShoppingCart;
	private ListAdapter mAdapter;
	private PopupWindow mPopupWindow;

	private CheckBox cbSelectAll;
	/**
	 * While true, getView ticks every row it binds, and that tick adds the row to mSelectedList
	 * through the row's checkbox listener.
	 */
	private boolean isSelectAll;
	/**
	 * Distinguishes the cashier unticking the select-all box (true: clear every selection) from a
	 * row untick that clears the box by code (false: keep the other selections).
	 */
	private boolean isRecentSelectAll = true;
	private EditText etPhoneOrCard;
	private EditText etPay;

	/**
	 * Rows shown by the list; onResume replaces its contents with the application's cart list, so
	 * that list is the lasting copy.
	 */
	private List<ShoppingCartItem> mShoppingCartList = new ArrayList<ShoppingCartItem>();// 购物车列表
	/**
	 * Rows currently ticked; calculateTotalPrice, submitOrder, printReceipt and updateStock all
	 * read this list, and every full rebuild clears it together with a new ListAdapter.
	 */
	private List<ShoppingCartItem> mSelectedList = new ArrayList<ShoppingCartItem>();
	/**
	 * Set to null in onPause, so only the first onResume after arriving with an item uses it to
	 * pick single-item selection instead of select-all.
	 */
	private ShoppingCartItem currentShoppingCartItem;// 由主页传过来的选中的购物车Item

	private View mContainerBottom;
	private TextView tvTotalPrice;
	private TextView tvDiscountPrice;
	private Button btnPay;
	private ImageButton btnAdd;

	private MyApplication app;

	private DisplayImageOptions options;

	/**
	 * Starts as a default ReceiptDisplay and is replaced by the server's layout once
	 * getReceiptFormat answers; a receipt printed before that uses the default flags.
	 */
	private ReceiptDisplay mReceiptDisplay = new ReceiptDisplay();
	
	/** 自动登录后重新执行的标识  */
	private int pendingAction;
	
	/** 会员手机号或卡号  */
	private String phoneOrCard;
	
	private TextView tvChange;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_cart);

		initialWidgets();
		
		// Registers for print-result messages from WorkService; onDestroy removes the same
		// handler.
		mHandler = new MHandler(this);
		WorkService.addHandler(mHandler);

		// Image options used for every product thumbnail: the same placeholder drawable covers
		// loading, empty URI and failure, with memory and disk caching.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.morenbaobei)
				.showImageForEmptyUri(R.drawable.morenbaobei)
				.showImageOnFail(R.drawable.morenbaobei).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		// Fetches the receipt layout at creation so it is normally ready before the first order is
		// submitted.
		getReceiptFormat();
	}

	/**
	 * 初始化所有控件
	 */
	private void initialWidgets() {
		// Reads the incoming items, merges duplicates, adds new items to the application cart and
		// then wires every widget; mPopupWindow is built before the add button's listener can use
		// it.
		app = (MyApplication) getApplication();

		// 创建订单列表部分
		lvShoppingCart = (ListView) findViewById(R.id.lv_shopping_cart);
		// Long click opens the delete dialog for the row; the position indexes mShoppingCartList
		// directly because the list has no header rows.
		lvShoppingCart
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						final ShoppingCartItem item = mShoppingCartList
								.get(position);
						showLongClickDialog(item);
						return true;
					}
				});
		// The intent may carry a single item chosen on the main page and a list of further items;
		// either may be absent.
		Intent intent = getIntent();
		List<ShoppingCartItem> cartList = new ArrayList<ShoppingCartItem>();
		if (intent != null) {
			currentShoppingCartItem = intent
					.getParcelableExtra("shopping_cart_item");
			cartList = intent.getParcelableArrayListExtra("shopping_cart_list");
		}
		// The single item goes first in the list and is also stored in the application cart.
		if (currentShoppingCartItem != null) {
			mShoppingCartList.add(0, currentShoppingCartItem);
			app.addToShoppingCartList(currentShoppingCartItem);
		}

		if (cartList != null && cartList.size() > 0) {
			// Items equal to one already listed are merged into it. Example: an existing row with
			// amount 1, salePrice 100, discountPrice 90 and an incoming equal item with amount 2
			// give amount 3, titalPrice 300 and totalPriceAfterDiscount 270.
			for (int i = cartList.size() - 1; i >= 0; i--) {
				ShoppingCartItem shoppingCartItem = cartList.get(i);
				int index = mShoppingCartList.indexOf(shoppingCartItem);
				if (index == -1) {
					mShoppingCartList.add(shoppingCartItem);
				} else {
					ShoppingCartItem srcItem = mShoppingCartList.get(index);
					srcItem.amount += shoppingCartItem.amount;
					srcItem.titalPrice = srcItem.amount * srcItem.salePrice;
					srcItem.totalPriceAfterDiscount = srcItem.amount * srcItem.discountPrice;
					// Merged items are dropped from cartList so the addAllToShoppingCartList call
					// below adds only items that were not in the list yet.
					cartList.remove(shoppingCartItem);
				}
			}
			// A new adapter comes with an empty selection, because each adapter's addedPositions
			// set starts empty.
			if (mAdapter == null) {
				mSelectedList.clear();
				mAdapter = new ListAdapter();
				lvShoppingCart.setAdapter(mAdapter);
				setListViewHeightBasedOnChildren(lvShoppingCart);
			} else {
				mAdapter.notifyDataSetChanged();
				setListViewHeightBasedOnChildren(lvShoppingCart);
			}
			app.addAllToShoppingCartList(cartList);
		}

		initialPopupWindow();

		mContainerBottom = findViewById(R.id.container_bottom);
		etPay = (EditText) findViewById(R.id.et_pay);
		tvTotalPrice = (TextView) findViewById(R.id.tv_total_price);
		tvDiscountPrice = (TextView) findViewById(R.id.tv_discount_price);
		btnPay = (Button) findViewById(R.id.btn_pay);
		View layoutHeader = findViewById(R.id.layout_header);
		ImageButton btnBack = (ImageButton) layoutHeader
				.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView) layoutHeader.findViewById(R.id.tv_title);
		tvTitle.setText("结算");
		btnAdd = (ImageButton) layoutHeader.findViewById(R.id.btn_add);
		btnAdd.setOnClickListener(new OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// The add button toggles the drop-down menu and stays disabled while the menu is
				// showing.
				if (mPopupWindow.isShowing()) {
					mPopupWindow.dismiss();
				} else {
					mPopupWindow.showAsDropDown(v, 28, 0);
					btnAdd.setEnabled(false);
				}
			}
		});
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Timer runs on a background thread, so re-enabling the button is posted to
				// handler h as message 291, 500 ms after the menu closes.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						// 重新启用添加按钮
						h.sendEmptyMessage(291);
					}
				}, 500);
			}
		});

		// 全选部分
		cbSelectAll = (CheckBox) findViewById(R.id.cb_select_all);
		cbSelectAll
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Ticking select-all rebuilds the adapter with isSelectAll set, so every
						// row binding ticks its checkbox and adds its item to the emptied
						// selection.
						if (isChecked) {
							mSelectedList.clear();
							isSelectAll = true;
							isRecentSelectAll = true;
							mAdapter = new ListAdapter();
							lvShoppingCart.setAdapter(mAdapter);
							setListViewHeightBasedOnChildren(lvShoppingCart);
						} else {
							// When the cashier unticks the box, every selection is cleared, the
							// totals bar is hidden and the rows are rebound unticked.
							if (isRecentSelectAll) {
								mSelectedList.clear();
								mContainerBottom.setVisibility(View.GONE);
								isSelectAll = false;
								mAdapter = new ListAdapter();
								lvShoppingCart.setAdapter(mAdapter);
								setListViewHeightBasedOnChildren(lvShoppingCart);
							} else {
								// A row untick clears the box by code after setting
								// isRecentSelectAll to false, so only the flag changes here and
								// the other ticked rows stay selected.
								isSelectAll = false;
							}
						}
					}
				});

		// 会员部分
		etPhoneOrCard = (EditText) findViewById(R.id.et_phone_or_card);
		etPhoneOrCard
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// The member lookup fires only when the field loses focus with non-empty
						// text. The text is kept in phoneOrCard for the auto-login replay.
						phoneOrCard = etPhoneOrCard.getText()
								.toString();
						if (!TextUtil.isEmptyString(phoneOrCard)) {
							if (!hasFocus) {
								getMemberById(phoneOrCard);
							}
						}
					}
				});

		// 找零部分
		tvChange = (TextView) findViewById(R.id.tv_change);
		etPay.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty field counts as 0; non-numeric text shows a toast and leaves the
				// previous change text. Example: pay 200 against a ticked total of 140 shows
				// 找零：￥60.00.
				String pay = s.toString();
				if (TextUtil.isEmptyString(pay)) {
					pay = "0";
				} else if (!TextUtil.isNumber(pay)) {
					Toast.makeText(ShoppingCartActivity.this, "客付额只能为数字！",
							Toast.LENGTH_SHORT).show();
					return;
				}
				double money = Double.parseDouble(pay);
				double[] prices = calculateTotalPrice();
				double totalPrice = prices[0];
				tvChange.setText("找零：￥"
						+ String.format("%.2f", money - totalPrice));
			}
		});

		// 结算部分
		btnPay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The member field text is submitted as memberId even when no lookup has been
				// done, and it may be empty.
				phoneOrCard = etPhoneOrCard.getText().toString();
				String pay = etPay.getText().toString();
				if (TextUtil.isEmptyString(pay)) {
					Toast.makeText(ShoppingCartActivity.this, "客付额不能为空！",
							Toast.LENGTH_SHORT).show();
				} else if (!TextUtil.isNumber(pay)) {
					Toast.makeText(ShoppingCartActivity.this, "客付额只能为数字！",
							Toast.LENGTH_SHORT).show();
				} else {
					submitOrder(phoneOrCard);
				}
			}
		});

		// 设置和打印设备部分
		ImageButton imgBtnSetPay = (ImageButton) findViewById(R.id.img_btn_set_pay);
		imgBtnSetPay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShoppingCartActivity.this,
						PaySettingsActivity.class);
				startActivity(intent);
			}
		});
		ImageButton imgBtnPrinter = (ImageButton) findViewById(R.id.img_btn_printer);
		imgBtnPrinter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * Posts the ticked rows as an invoice, sending the application's stored cookie. A normal
	 * answer prints the receipt and then starts the stock update, which in turn leads to message
	 * 293 clearing the submitted rows.
	 */
	private void submitOrder(final String memberId) {
		String url = ServerURL.bgServerUrl + "/api/invoice/add";
		JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put("memberId", memberId);
			JSONArray arr = new JSONArray();
			// The ticked rows are sent, with the product's list price.
			for (ShoppingCartItem item : mSelectedList) {
				JSONObject obj = new JSONObject();
				// The codebar key carries the product's id field, and price carries the list
				// price, not the discounted price shown in the row.
				obj.put("codebar", item.product.id);
				obj.put("price", item.product.price);
				obj.put("amount", item.amount);
				arr.put(obj);
			}
			jsonRequest.put("invoiceDtls", arr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		DataJsonRequestNotReturnCookie request = new DataJsonRequestNotReturnCookie(
				Request.Method.POST, url, jsonRequest,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						// The server answers an expired session with this literal body. pendingAction records
						// which request to replay once auto-login succeeds (1 = submit order).
						if ("<session_time_out>".equals(response)) {
							// session超时，自动登录
							String[] loginMsg = PreferencesUtil
									.getLoginMsg(ShoppingCartActivity.this);
							pendingAction = 1;
							new HttpUtil().loginBefore(
									ShoppingCartActivity.this, loginMsg[0],
									loginMsg[1], ShoppingCartActivity.this);
						} else {
							// Printing runs first and reads mSelectedList synchronously; the 293
							// message that clears the selection is sent only after the stock
							// update finishes on its own thread.
							responseSuccessForSubmitOrder(response);
							updateStock();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(ShoppingCartActivity.this,
								error.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				final MyApplication app = (MyApplication) getApplication();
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
	 * Parses the server answer into ResponseSubmitOrder and passes it straight to the receipt
	 * printer.
	 */
	private void responseSuccessForSubmitOrder(String response) {
		ResponseSubmitOrder resOrder = JSON.parseObject(response,
				ResponseSubmitOrder.class);
		
		printReceipt(resOrder);
	}
	/**
	 * Runs the stock update off the main thread, then posts 293 to h so the list changes happen on
	 * the main thread.
	 */
	private void updateStock() {
		new Thread() {
			public void run() {
				DataUtil.updateProductStock(getApplicationContext(),
						mSelectedList);
				// 订单提交完成
				h.sendEmptyMessage(293);
			};
		}.start();
	}

	/**
	 * Shows an action list from resources; only the first entry, delete, has an action, and any
	 * other choice does nothing.
	 */
	private void showLongClickDialog(final ShoppingCartItem item) {
		String[] items = getResources().getStringArray(
				R.array.dialog_shoppingcart_list_long_click);
		new QustomDialogBuilder(this)
				.setTitle("操作")
				.setItems(items,
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:// 删除
									// The item is removed from the screen list, the selection and
									// the application cart; only the two cart removals decide the
									// success toast.
									boolean succ = mShoppingCartList
											.remove(item);
									mSelectedList.remove(item);
									boolean allsucc = app
											.removeShoppingCartItem(item);
									// Success requires the item to be removed from both cart
									// lists; an unselected item is in no selection to leave.
									if (succ && allsucc) {// 删除成功
										Toast.makeText(
												ShoppingCartActivity.this,
												"删除成功", Toast.LENGTH_SHORT)
												.show();

										// 刷新结算部分
										double[] prices = calculateTotalPrice();
										double totalPrice = prices[0];
										tvTotalPrice.setText("￥"
												+ new DecimalFormat("#.00")
														.format(totalPrice));
										setTvChangeText(totalPrice);
										btnPay.setText("结算（"
												+ mSelectedList.size() + "）");

										mAdapter.notifyDataSetChanged();
										setListViewHeightBasedOnChildren(lvShoppingCart);

										if (mShoppingCartList.size() == 0) {// 如果该订单列表为空，删除该行时，就隐藏总价，跳转到创建订单页
											mContainerBottom
													.setVisibility(View.GONE);
											// With the last row deleted the screen hands over to
											// MainActivity on tab 2.
											Intent intent = new Intent(
													ShoppingCartActivity.this,
													MainActivity.class);
											intent.putExtra("current_tab", 2);
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
											startActivity(intent);
										}
									} else {// 删除失败
										Toast.makeText(
												ShoppingCartActivity.this,
												"删除失败", Toast.LENGTH_SHORT)
												.show();
									}
									break;
								default:
									break;
								}
							}
						}, this).show();
	}

	
	@Override
	protected void onResume() {
		// Each resume rebuilds the screen from the application cart, so items added by the scan or
		// select screens show up here.
		super.onResume();

		mShoppingCartList.clear();
		mShoppingCartList.addAll(app.getShoppingCartList());

		// Arriving with a chosen item ticks only that item in getView; otherwise the select-all
		// box is ticked and every row is selected.
		if (currentShoppingCartItem != null) {// 由主页扫码或选择货品而来，不默认全选
			isSelectAll = false;
		} else {// 从其它地方而来，默认全选
			cbSelectAll.setChecked(true);
			isSelectAll = true;
			isRecentSelectAll = true;
		}

		// The selection is emptied together with a new adapter, so every binding starts with an
		// empty addedPositions set and no item is counted twice.
		mSelectedList.clear();
		mAdapter = new ListAdapter();
		lvShoppingCart.setAdapter(mAdapter);
		setListViewHeightBasedOnChildren(lvShoppingCart);

		// Member and pay fields are cleared on every resume, so a member discount lookup must be
		// repeated after leaving the screen.
		etPhoneOrCard.setText("");
		etPay.setText("");

		mContainerBottom.setVisibility(View.VISIBLE);
	}

	/**
	 * 初始化PopupWindow
	 */
	private void initialPopupWindow() {
		View popupWindow = LayoutInflater.from(this).inflate(
				R.layout.popup_window_menu, null);
		// The menu is 240 by 112 dp, converted to pixels for this screen.
		int width = DisplayUtil.dip2Px(this, 240);
		int height = DisplayUtil.dip2Px(this, 112);
		mPopupWindow = new PopupWindow(popupWindow, width, height);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.popup_window_bg));
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		ListView lvMenu = (ListView) popupWindow.findViewById(R.id.lv_menu);
		// Consuming ACTION_MOVE keeps the two-entry menu list from scrolling.
		lvMenu.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;

				}
				return false;
			}
		});
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.view_popup_list_item, R.id.tv_item, new String[] {
						getResources().getString(R.string.scan_order),
						getResources().getString(R.string.select_order) });
		lvMenu.setAdapter(adapter);
		lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mPopupWindow.dismiss();
				// Scanning returns items through onActivityResult; selecting products is started
				// without a result and reaches the cart through the application object, which
				// onResume reads.
				if (position == 0) {// 扫码
					Intent intent = new Intent(ShoppingCartActivity.this,
							CaptureBarCodeActivity.class);
					startActivityForResult(intent, REQUEST_CODE_SCAN_ORDER);
				} else {// 选取
					Intent intent = new Intent(ShoppingCartActivity.this,
							SelectProductActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * 根据id获取会员
	 * 
	 * @param memberId
	 *            会员id
	 */
	private void getMemberById(String memberId) {
		// Looks up the member by phone or card number with a GET request carrying the cookie; the
		// id is appended to the query string as typed.
		String url = ServerURL.bgServerUrl + "/api/member/get?memberId="
				+ memberId;
		DataRequestNotReturnCookie request = new DataRequestNotReturnCookie(
				Request.Method.GET, url, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if ("<session_time_out>".equals(response)) {
							// session超时，自动登录
							String[] loginMsg = PreferencesUtil
									.getLoginMsg(ShoppingCartActivity.this);
							// pendingAction = 2 makes a successful auto-login call getMemberById again with
							// the phoneOrCard field.
							pendingAction = 2;
							new HttpUtil().loginBefore(
									ShoppingCartActivity.this, loginMsg[0],
									loginMsg[1], ShoppingCartActivity.this);
						} else {
							responseSuccessForGetMemberById(response);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						responseErrorForGetMemberById(error);
						ToastUtil.showToast(ShoppingCartActivity.this,
								error.getMessage());
					}
				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				final MyApplication app = (MyApplication) ShoppingCartActivity.this
						.getApplication();
				String srcCookie = (String) app.getArg("cookie");
				if (srcCookie != null && !"".equals(srcCookie)) {
					headers.put("Cookie", srcCookie);
				}
				return headers;
			}
		};
		RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
	}

	private void responseSuccessForGetMemberById(String response) {
		// Only a discount strictly between 0 and 1 changes prices. Example: 0.85 shows VIP(8.5折);
		// 1 or 0 shows VIP(不打折) and leaves prices unchanged.
		double discount = Double.parseDouble(JsonUtil.getJsonValueByKey(
				response, "discount"));
		TextView tvMemberType = (TextView) findViewById(R.id.tv_member_type);
		if (discount < 1 && discount > 0) {// 打折
			refreshPrice(discount);

			tvMemberType.setText("VIP("
					+ new DecimalFormat("#.0").format(discount * 10) + "折)");
		} else {
			tvMemberType.setText("VIP(不打折)");
		}
	}

	/**
	 * Applies the member discount to every row in the cart, ticked or not, then refreshes the
	 * list, the totals, the savings and the change.
	 */
	private void refreshPrice(double discount) {
		for (ShoppingCartItem item : mShoppingCartList) {
			// A row is lowered only when its current sale price is above list price times
			// discount. Example: price 100, salePrice 95, discount 0.85 gives discountPrice 85
			// and, for amount 2, 170; a row already at salePrice 80 keeps its prices.
			if (item.salePrice > item.product.price * discount) {
				item.discountPrice = item.product.price * discount;
				item.totalPriceAfterDiscount = item.amount * item.discountPrice;
				item.discount = discount;
			}
		}
		mAdapter.notifyDataSetChanged();

		double[] prices = calculateTotalPrice();
		double totalPrice = prices[0];
		double discountAmount = prices[1];
		tvTotalPrice.setText("￥"
				+ new DecimalFormat("#.00").format(totalPrice));
		setTvDiscountPrice(discountAmount);
		setTvChangeText(totalPrice);
	}

	private void setTvDiscountPrice(double discountPrice) {
		tvDiscountPrice.setText("已优惠：￥"
				+ String.format("%.2f", discountPrice));
	}

	/**
	 * Same parsing as the pay field watcher, except that non-numeric text shows the toast and is
	 * counted as 0 so the change is still shown.
	 */
	private void setTvChangeText(double totalPrice) {
		String pay = etPay.getText().toString();
		if (TextUtil.isEmptyString(pay)) {
			pay = "0";
		} else if (!TextUtil.isNumber(pay)) {
			Toast.makeText(this, "客付额只能为数字！", Toast.LENGTH_SHORT).show();
			pay = "0";
		}

		double payPrice = Double.parseDouble(pay);

		double changePrice = payPrice - totalPrice;
		tvChange.setText("找零：￥"
				+ new DecimalFormat("#.00").format(changePrice));
	}

	@SuppressWarnings("unused")
	private void responseErrorForGetMemberById(VolleyError error) {
		// 会员号为无效
	}

	/**
	 * Binds each cart row and keeps mSelectedList in step with the row checkboxes; a new instance
	 * is made for every full rebuild so its addedPositions starts empty.
	 */
	class ListAdapter extends BaseAdapter {

		/**
		 * Positions whose item is already in mSelectedList. getView runs many times per row,
		 * including the throwaway rows made by setListViewHeightBasedOnChildren, and each run can
		 * tick the checkbox, so this set keeps an item from being added twice.
		 */
		private Set<Integer> addedPositions = new HashSet<Integer>();

		public ListAdapter() {

		}

		@Override
		public int getCount() {
			return mShoppingCartList.size();
		}

		@Override
		public Object getItem(int position) {
			return mShoppingCartList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the ViewHolder kept in the view's tag when a recycled view is passed in,
		 * otherwise inflates the row and stores a new holder.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder vh = null;
			if (view == null) {
				view = LayoutInflater.from(ShoppingCartActivity.this).inflate(
						R.layout.view_shopping_cart_list_item, parent, false);
				vh = new ViewHolder();
				vh.cbSelect = (CheckBox) view.findViewById(R.id.cb_select);
				vh.ivProduct = (ImageView) view.findViewById(R.id.iv_product);
				vh.tvProductName = (TextView) view
						.findViewById(R.id.tv_product_name);
				vh.tvColorAndSize = (TextView) view
						.findViewById(R.id.tv_color_and_size);
				vh.contanerEditAmount = view
						.findViewById(R.id.contaner_edit_amount);
				vh.imgBtnReduce = (ImageButton) view
						.findViewById(R.id.img_btn_reduce);
				vh.etAmount = (EditText) view.findViewById(R.id.et_amount);
				vh.imgBtnAdd = (ImageButton) view.findViewById(R.id.img_btn_add);
				vh.tvPrice = (TextView) view.findViewById(R.id.tv_price);
				vh.tvAmount = (TextView) view.findViewById(R.id.tv_amount);
				vh.imgBtnConfirm = (ImageButton) view
						.findViewById(R.id.img_btn_confirm);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			// Holder fields are copied into final locals so the click listeners below act on this
			// row's widgets.
			final ShoppingCartItem item = mShoppingCartList.get(position);
			if (item != null) {
				final View tvColorAndSize = vh.tvColorAndSize;
				final View containerEditAmount = vh.contanerEditAmount;
				final ImageButton imgBtnConfirm = vh.imgBtnConfirm;
				final TextView tvAmount = vh.tvAmount;
				final EditText etAmount = vh.etAmount;
				final CheckBox cbSelect = vh.cbSelect;
				if (item.isEditable) {
					tvColorAndSize.setVisibility(View.GONE);
					containerEditAmount.setVisibility(View.VISIBLE);
				} else {
					tvColorAndSize.setVisibility(View.VISIBLE);
					containerEditAmount.setVisibility(View.GONE);
				}
				// The listener is attached before the setChecked calls below, so ticks made by
				// code pass through the same path as a tick by the cashier and enter the selection
				// and totals.
				vh.cbSelect
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								if (isChecked) {
									// Example: the select-all rebuild binds row 2 once for the
									// list and once while the height is measured; the first tick
									// adds the item and records position 2, and the second only
									// refreshes the totals.
									if (!addedPositions.contains(new Integer(position))) {
										mSelectedList.add(item);
										addedPositions.add(new Integer(position));
									}
									double[] prices = calculateTotalPrice();
									double totalPrice = prices[0];
									double discountAmount = prices[1];
									tvTotalPrice.setText("￥"
											+ new DecimalFormat("#.00")
													.format(totalPrice));
									setTvDiscountPrice(discountAmount);
									setTvChangeText(totalPrice);
									btnPay.setText("结算（" + mSelectedList.size()
											+ "）");

									mContainerBottom.setVisibility(View.VISIBLE);
								} else {
									// Unticking removes the item from the selection and forgets
									// its position, so ticking again adds it back.
									if (mSelectedList.contains(item)) {
										mSelectedList.remove(item);
									}
									if (addedPositions.contains(new Integer(position))) {
										addedPositions.remove(position);
									}
									double[] prices = calculateTotalPrice();
									double totalPrice = prices[0];
									tvTotalPrice.setText("￥"
											+ new DecimalFormat("#.00")
													.format(totalPrice));
									setTvDiscountPrice(prices[1]);
									setTvChangeText(totalPrice);
									btnPay.setText("结算（" + mSelectedList.size()
											+ "）");

									if (mSelectedList.size() == 0) {
										mContainerBottom
												.setVisibility(View.GONE);
									}
									// Clearing the flag first makes the select-all listener keep
									// the remaining ticked rows when the box is cleared here.
									isRecentSelectAll = false;
									cbSelectAll.setChecked(false);
								}
							}
						});
				// Select-all and the item brought from the main page are ticked at bind time;
				// ShoppingCartItem.equals decides which row matches.
				if (isSelectAll) {
					vh.cbSelect.setChecked(true);
				}

				if (currentShoppingCartItem != null
						&& currentShoppingCartItem.equals(item)) {
					cbSelect.setChecked(true);

				}

				// The placeholder is set before loading so a recycled row does not keep showing
				// the previous product's image; the image URL is the item's imagePath followed by
				// the product's image name.
				vh.ivProduct.setImageResource(R.drawable.morenbaobei);
				if (!TextUtil.isEmptyString(item.product.image)) {
					ImageLoader.getInstance().displayImage(
							item.imagePath + item.product.image, vh.ivProduct,
							options);
				} else {

					vh.ivProduct.setImageResource(R.drawable.morenbaobei);
				}
				vh.tvColorAndSize.setVisibility(View.VISIBLE);
				vh.contanerEditAmount.setVisibility(View.GONE);
				vh.tvProductName.setText(item.styleName);
				vh.tvColorAndSize
						.setText("颜色："
								+ (TextUtil.isEmptyString(item.product.colorName) ? "默认"
										: item.product.colorName) + "  "
								+ "规格："
								+ (TextUtil.isEmptyString(item.product.sizeName) ? "默认"
										: item.product.sizeName));
				vh.tvPrice.setText("￥"
						+ new DecimalFormat("#.00")
								.format(item.discountPrice));
				// The edit field gets the stored amount with the cursor at its end.
				vh.etAmount.setText(item.amount + "");
				vh.etAmount.setSelection(vh.etAmount.length());
				// Tapping the amount switches the row to edit mode and shows the confirm button in
				// place of the amount text.
				vh.tvAmount.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						item.isEditable = true;
						tvColorAndSize.setVisibility(View.GONE);
						containerEditAmount.setVisibility(View.VISIBLE);
						v.setVisibility(View.GONE);
						imgBtnConfirm.setVisibility(View.VISIBLE);
					}
				});
				// Confirm ends edit mode, commits the typed amount to the item and recomputes the
				// row totals; the totals bar changes only if the row is ticked, because
				// calculateTotalPrice sums ticked rows only.
				vh.imgBtnConfirm.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						item.isEditable = false;
						tvColorAndSize.setVisibility(View.VISIBLE);
						containerEditAmount.setVisibility(View.GONE);
						v.setVisibility(View.GONE);

						String amountStr = etAmount.getText().toString();
						// Empty or non-numeric input resets the amount to 1, with a toast, instead
						// of keeping the previous amount.
						if (TextUtil.isEmptyString(amountStr)) {
							Toast.makeText(ShoppingCartActivity.this,
									"数量不能为空", Toast.LENGTH_SHORT).show();
							etAmount.setText("1");
							item.amount = 1;
							item.titalPrice = item.amount * item.salePrice;
							item.totalPriceAfterDiscount = item.amount
									* item.discountPrice;
							tvAmount.setText("×1 ");
							tvAmount.setVisibility(View.VISIBLE);
							double[] prices = calculateTotalPrice();
							double totalPrice = prices[0];
							double discountAmount = prices[1];
							if (cbSelect.isChecked()) {
								tvTotalPrice.setText("￥"
										+ new DecimalFormat("#.00")
												.format(totalPrice));
								setTvDiscountPrice(discountAmount);
								setTvChangeText(totalPrice);
							}
						} else if (!TextUtil.isNumber(amountStr)) {
							Toast.makeText(ShoppingCartActivity.this,
									"数量只能为数字", Toast.LENGTH_SHORT).show();
							etAmount.setText("1");
							item.amount = 1;
							item.titalPrice = item.amount * item.salePrice;
							item.totalPriceAfterDiscount = item.amount
									* item.discountPrice;
							tvAmount.setText("×1 ");
							tvAmount.setVisibility(View.VISIBLE);
							double[] prices = calculateTotalPrice();
							double totalPrice = prices[0];
							if (cbSelect.isChecked()) {
								tvTotalPrice.setText("￥"
										+ new DecimalFormat("#.00")
												.format(totalPrice));
								setTvDiscountPrice(prices[1]);
								setTvChangeText(totalPrice);
							}
						} else {
							// Example: typing 3 with salePrice 100 and discountPrice 85 gives
							// titalPrice 300 and totalPriceAfterDiscount 255.
							item.amount = Integer.parseInt(amountStr);
							item.titalPrice = item.amount * item.salePrice;
							item.totalPriceAfterDiscount = item.amount
									* item.discountPrice;
							tvAmount.setText("×" + amountStr + " ");
							tvAmount.setVisibility(View.VISIBLE);
							double[] prices = calculateTotalPrice();
							double totalPrice = prices[0];
							if (cbSelect.isChecked()) {
								tvTotalPrice.setText("￥"
										+ new DecimalFormat("#.00")
												.format(totalPrice));
								setTvDiscountPrice(prices[1]);
								setTvChangeText(totalPrice);
							}
						}
					}
				});
				// Minus changes only the edit field, never below 1; the item itself changes when
				// confirm is pressed.
				vh.imgBtnReduce.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String amountStr = etAmount.getText().toString();
						if (TextUtil.isEmptyString(amountStr)) {
							Toast.makeText(ShoppingCartActivity.this,
									"数量不能为空", Toast.LENGTH_SHORT).show();
						} else if (!TextUtil.isNumber(amountStr)) {
							Toast.makeText(ShoppingCartActivity.this,
									"数量只能为数字", Toast.LENGTH_SHORT).show();
						} else {
							int amount = Integer.parseInt(amountStr);
							if (amount > 1) {
								amount--;
							}
							etAmount.setText(amount + "");
						}
					}
				});
				// Plus raises the edit field by one with no upper bound; as with minus, confirm
				// commits it to the item.
				vh.imgBtnAdd.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String amountStr = etAmount.getText().toString();
						if (TextUtil.isEmptyString(amountStr)) {
							Toast.makeText(ShoppingCartActivity.this,
									"数量不能为空", Toast.LENGTH_SHORT).show();
						} else if (!TextUtil.isNumber(amountStr)) {
							Toast.makeText(ShoppingCartActivity.this,
									"数量只能为数字", Toast.LENGTH_SHORT).show();
						} else {
							int amount = Integer.parseInt(amountStr);
							amount++;
							etAmount.setText(amount + "");
						}
					}
				});
				vh.tvAmount.setText("×" + item.amount + " ");
			}
			return view;
		}

		class ViewHolder {
			CheckBox cbSelect;
			ImageView ivProduct;
			TextView tvProductName;
			TextView tvColorAndSize;
			View contanerEditAmount;
			ImageButton imgBtnReduce;
			EditText etAmount;
			ImageButton imgBtnAdd;
			TextView tvPrice;
			TextView tvAmount;
			ImageButton imgBtnConfirm;
		}

	}

	/**
	 * 根据子项高度设置ListView的高度
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// Sizes the list to show every row at once by measuring each row unconstrained and summing
		// the heights; an adapter-less list is left as is.
		android.widget.ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		LayoutParams params = listView.getLayoutParams();
		// Example: three rows of 100 px with a 2 px divider give 300 + 2 × 2 = 304 px.
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	/**
	 * 计算应付价格
	 * 
	 * @return 0：应付价格；1：优惠金额
	 */
	private double[] calculateTotalPrice() {
		// Sums the ticked rows only; an empty selection gives [0, 0]. Example: rows with
		// totalPriceAfterDiscount 90 and 50 and titalPrice 100 and 50 return [140, 10].
		double totalPrice = 0;
		double tPrice = 0;
		for (ShoppingCartItem item : mSelectedList) {
			totalPrice += item.totalPriceAfterDiscount;
			tPrice += item.titalPrice;
		}
		return new double[] { totalPrice, tPrice - totalPrice };
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 扫码完成：扫到的商品并入购物车，随后的onResume按购物车重建列表
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SCAN_ORDER) {
			List<ShoppingCartItem> cartList = data.getParcelableArrayListExtra("shopping_cart_list");
			app.addAllToShoppingCartList(cartList);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the item makes the next resume, for example after the scan or select screen,
		// default to select-all.
		currentShoppingCartItem = null;
	}

	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy so WorkService stops sending print results to this
		// activity.
		WorkService.delHandler(mHandler);
		super.onDestroy();
	}

	/**
	 * Main-thread handler for the two messages sent from the popup timer and the stock-update
	 * thread.
	 */
	private Handler h = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 291) {// 重新启用添加按钮
				btnAdd.setEnabled(true);
			} else if (msg.what == 293) {// 订单提交完成
				Toast.makeText(ShoppingCartActivity.this, "^_^ 订单提交成功！",
						Toast.LENGTH_SHORT).show();
				// Submitted items leave both the screen list and the application cart; unselected
				// items stay, shown anew with nothing selected.
				mShoppingCartList.removeAll(mSelectedList);
				app.removeAllShoppingCartList(mSelectedList);
				mSelectedList.clear();
				mContainerBottom.setVisibility(View.GONE);
				mAdapter = new ListAdapter();
				lvShoppingCart.setAdapter(mAdapter);
				setListViewHeightBasedOnChildren(lvShoppingCart);

				// With the cart emptied by the order, the screen hands over to MainActivity on tab
				// 2, as after deleting the last row.
				if (mShoppingCartList.size() == 0) {
					mContainerBottom.setVisibility(View.GONE);
					Intent intent = new Intent(ShoppingCartActivity.this,
							MainActivity.class);
					intent.putExtra("current_tab", 2);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				}
			}
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key is consumed here; every other key goes to the superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.shopping_cart, menu);
		return true;
	}

	/**
	 * 自动登录成功后执行的方法
	 */
	@Override
	public void responseSuccessForAutoLogin(String response) {
		// pendingAction was set by whichever request hit the session timeout, so only that request is resent.
		switch (pendingAction) {
		// phoneOrCard holds the member field text as last read by the pay button or the focus
		// listener, so the replay uses that value.
		case 1:
			submitOrder(phoneOrCard);
			break;
		case 2:
			getMemberById(phoneOrCard);
			break;
		
		case 3:
			getReceiptFormat();
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Fetches the receipt layout flags with the stored cookie; a session timeout sets
	 * pendingAction 3 so the fetch is repeated after auto-login.
	 */
	private void getReceiptFormat(){
		final MyApplication app = (MyApplication) getApplication();
		String url = ServerURL.bgServerUrl + "/api/print/get";
		DataRequestNotReturnCookie request = new DataRequestNotReturnCookie(
				Request.Method.GET, url, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						
						if ("<session_time_out>".equals(response)) {
							// session超时，自动登录
							String[] loginMsg = PreferencesUtil.getLoginMsg(ShoppingCartActivity.this);
							// pendingAction = 3 replays the receipt-format fetch after auto-login.
							pendingAction = 3;
							new HttpUtil().loginBefore(ShoppingCartActivity.this, loginMsg[0], loginMsg[1], ShoppingCartActivity.this);
						} else {
							responseSuccessForGetReceiptFormat(response);
						}
						
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						
						Toast.makeText(ShoppingCartActivity.this,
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
	
	private void responseSuccessForGetReceiptFormat(String response){
		// The parsed layout replaces the current one and is read by every later printReceipt call.
		mReceiptDisplay = JsonUtil.toObject(response, ReceiptDisplay.class);
	}

	/** 居中打印标头 */
	private String printTitle(String str, int length) {
		// Pads a header into a column, counting each character as two print columns and adding one
		// trailing space. Example: 商品编号 in width 10 counts as 8, so one space, the text, one
		// space, then the trailing space.
		int len = str.length() * 2;
		StringBuilder sb = new StringBuilder();
		int mid = (length - len) / 2;
		for (int i = 0; i < mid; i++) {
			sb.append(" ");
		}
		sb.append(str);
		for (int i = mid; i < length - len; i++) {
			sb.append(" ");
		}
		sb.append(" ");
		return sb.toString();
	}

	/** 居中打印字符 */
	private String printStr(String str, int length) {
		// Centres text in a column of the given width, putting any odd space on the right.
		// Example: "3" in width 4 gives one space, 3 and two spaces; text longer than the width is
		// added with no padding.
		int len = str.length();
		StringBuilder sb = new StringBuilder();
		int mid = (length - len) / 2;
		for (int i = 0; i < mid; i++) {
			sb.append(" ");
		}
		sb.append(str);
		for (int i = mid; i < length - len; i++) {
			sb.append(" ");
		}
		return sb.toString();
	}

	// -------------------------------打印小票---------------------------------------------

	private void printText(byte[] buff) {

		// Sends only when the printer work thread exists and is connected; otherwise nothing is
		// printed and no message is shown.
		if (WorkService.workThread != null) {
			if (WorkService.workThread.isConnected()) {
				// A fixed command prefix and the receipt text are joined into one buffer and
				// passed whole, with offset 0 and the full length.
				byte[] buffer = DataUtils.byteArraysToBytes(new byte[][] {
						new byte[] { 0x1b, 0x40, 0x1c, 0x26, 0x1b, 0x39, 0x01 },
						buff });

				Bundle data = new Bundle();
				data.putByteArray("bytespara1", buffer);
				data.putInt("intpara1", 0);
				data.putInt("intpara2", buffer.length);
				// 按自定义代码页写出文本
				WorkService.workThread.handleCmd(Global.CMD_POS_WRITE, data);
			}
		}
	}

	private String TAG = "ShoppingCartActivity";
	private Handler mHandler;

	/**
	 * Registered with WorkService in onCreate to receive print results, removed in onDestroy.
	 * arg1 == 1 means the print succeeded.
	 */
	class MHandler extends Handler {

		/**
		 * Holds the activity weakly so a queued message does not keep a finished activity in
		 * memory.
		 */
		WeakReference<ShoppingCartActivity> mActivity;

		MHandler(ShoppingCartActivity activity) {
			mActivity = new WeakReference<ShoppingCartActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			ShoppingCartActivity theActivity = mActivity.get();
			switch (msg.what) {
			case Global.CMD_POS_WRITERESULT:// 打印完成
				int result = msg.arg1;
				Toast.makeText(ShoppingCartActivity.this, result == 1 ? "打印成功！" : "请重新打印！", Toast.LENGTH_SHORT).show();
				Log.v(TAG, "Result: " + result);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 打印小票
	 * 
	 * @param resOrder
	 */
	private void printReceipt(ResponseSubmitOrder resOrder) {
		// Builds the receipt text from the server's order answer, the ticked rows and the pay
		// field, including each header, column and footer only when its mReceiptDisplay flag is
		// set, then prints it as UTF-8.
		StringBuilder sb = new StringBuilder();
		sb.append(mReceiptDisplay.nodeNameDisplayed ? "店铺名：" + resOrder.nodeName + "\r\n" : "");
		sb.append(mReceiptDisplay.salerDisplayed ? "收银员：" + resOrder.saller + "\r\n" : "");
		sb.append(mReceiptDisplay.invoiceNoDisplayed ? "单号：" + resOrder.invoiceNo + "\r\n" : "");
		sb.append(mReceiptDisplay.memberDisplayed ? "会员号：" + resOrder.memberId + "\r\n本次积分："
				+ resOrder.integral + "\r\n总积分：" + resOrder.usableInt + "\r\n"
				: "");
		sb.append(mReceiptDisplay.totalAmountDisplayed ? "总数量：" + resOrder.totalAmount
				+ "\r\n" : "");
		// The separators are 32 dashes with no line break, so the line after each one follows it
		// directly.
		sb.append("--------------------------------");
		boolean displayProductNo = mReceiptDisplay.codebarDisplayed;
		boolean displayAmount = mReceiptDisplay.amountDisplayed;
		boolean displayUnitPrice = mReceiptDisplay.priceDisplayed;
		boolean displayDiscount = mReceiptDisplay.discountDisplayed;
		boolean displayMoney = mReceiptDisplay.moneyDisplayed;
		boolean[] displays = new boolean[] { displayProductNo, displayAmount,
				displayUnitPrice, displayDiscount, displayMoney };
		// Column widths in the order number, amount, unit price, discount, money; headers and data
		// rows both skip columns whose flag is off.
		int[] displayLengths = new int[] { 10, 4, 4, 4, 4 };
		String[] items = new String[] { "商品编号", "数量", "单价", "折扣", "金额" };
		for (int i = 0; i < displays.length; i++) {
			if (displays[i]) {
				if (i == 2 || i == 4) {
					sb.append(printTitle(items[i], 4));
				} else {
					sb.append(printTitle(items[i], displayLengths[i]));
				}
			}
		}
		sb.append("\r\n");
		// Rows come from mSelectedList, which still holds the submitted items because the stock
		// update that clears it starts only after printing.
		for (int j = 0; j < mSelectedList.size(); j++) {
			ShoppingCartItem item = mSelectedList.get(j);
			for (int i = 0; i < displays.length; i++) {
				if (displays[i]) {
					switch (i) {
					case 0:
						String productNo = TextUtil.isEmptyString(item.product.codebar) ? "无"
								: item.product.codebar;
						sb.append(printStr(productNo, displayLengths[i]) + " ");
						break;
					case 1:
						sb.append(printStr("" + item.amount, displayLengths[i])
								+ " ");
						break;
					case 2:
						// The unit price is the list price, printed after the ￥ sign in a width of
						// 2 (the column width minus 2); longer numbers are printed without
						// padding.
						sb.append("￥"
								+ printStr(
										""
												+ new DecimalFormat("#.00")
														.format(item.product.price),
										displayLengths[i] - 2) + " ");
						break;
					case 3:
						// A discount of exactly 1 prints 无; otherwise it prints in tenths, for
						// example 0.85 becomes 8.5.
						String discount = item.discount == 1 ? "无"
								: new DecimalFormat("#.0")
										.format(item.discount * 10);
						sb.append(printStr(discount, displayLengths[i]) + " ");
						break;
					case 4:
						sb.append("￥"
								+ printStr(
										""
												+ new DecimalFormat("#.00")
														.format(item.totalPriceAfterDiscount),
										displayLengths[i]));
						break;
					default:
						break;
					}
				}
			}
			sb.append("\r\n");
		}
		sb.append("--------------------------------");
		// The amount due comes from the server's totalMoney, and the change is the pay field value
		// minus it; empty or non-numeric pay counts as 0. Example: pay 200 against 170 prints a
		// change of 30.00.
		double totalPrice = resOrder.totalMoney;
		String pay = etPay.getText().toString();
		String payStr;
		double payMoney;
		double changeMoney;
		if (TextUtil.isEmptyString(pay)) {
			payStr = "0";
		} else if (!TextUtil.isNumber(pay)) {
			Toast.makeText(this, "客付额只能为数字！", Toast.LENGTH_SHORT).show();
			payStr = "0";
		} else {
			payStr = pay;
		}
		payMoney = Double.parseDouble(payStr);
		changeMoney = payMoney - totalPrice;
		sb.append((mReceiptDisplay.totalMoneyDisplayed ? "应收额：￥"
				+ new DecimalFormat("#.00").format(totalPrice) : "")
				+ (mReceiptDisplay.payMoneyDisplayed ? "客付额：￥"
						+ new DecimalFormat("#.00").format(payMoney) : "")
				+ "\r\n");
		sb.append(mReceiptDisplay.returnMoneyDisplayed ? "找零额：￥"
				+ new DecimalFormat("#.00").format(changeMoney) + "\n" : "");
		sb.append("--------------------------------");
		sb.append(mReceiptDisplay.addressDisplayed ? "地址:" + resOrder.address
				+ "\r\n" : "");
		sb.append(mReceiptDisplay.telDisplayed ? "电话：" + resOrder.tel + "\r\n"
				: "");
		sb.append(mReceiptDisplay.websiteDisplayed ? "网站：" + resOrder.website
				+ "\r\n" : "");
		sb.append(mReceiptDisplay.footerDisplayed ? resOrder.footer : "");
		sb.append("\r\n\r\n\r\n");
		byte[] result = null;
		try {
			// The text is encoded as UTF-8 before it is passed to the printer.
			result = sb.toString().getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		printText(result);
	}

}
