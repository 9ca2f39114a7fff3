/*
 * Scanner screen that builds a shopping cart from barcodes. Each decoded code is looked up in
 * local data on a worker thread, and the result goes back to the main thread through mHandler. For
 * a known product, the sale price is then fetched from the server before the item is merged into
 * mShoppingCart and echoed in tvResult. The finish button returns the cart to the caller under
 * "shopping_cart_list". The activity registers itself with the application in initialWidgets and
 * removes itself in onDestroy.
 */
package com.galvotec.epos.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tallalix.zxing.activity.CaptureActivity;
import com.tallalix.zxing.utils.CaptureActivityHandler;
import com.galvotec.epos.data.DataUtil;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataRequestNotReturnCookie;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.model.Product;
import com.galvotec.epos.model.ShoppingCartItem;
import com.galvotec.epos.model.StyleDetail;
import com.galvotec.epos.util.JsonUtil;
import com.galvotec.epos.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 扫描条码页面
 * 
 */
public class CaptureBarCodeActivity extends CaptureActivity implements
		HttpUtil.IAutoLogin {
	// 购物车清单
	private List<ShoppingCartItem> mShoppingCart = new ArrayList<ShoppingCartItem>();
	// 滚动视图
	private ScrollView sclViContent;
	// 结果
	private TextView tvResult;

	private MyApplication app;

	@Override
	protected void initialWidgets() {
		setContentView(R.layout.activity_capture_bar_code);
		app = (MyApplication) getApplication();
		// Paired with app.remove in onDestroy.
		app.addAt(this);

		View headerView = findViewById(R.id.layout_header);
		// 返回
		ImageButton btnBack = (ImageButton) headerView
				.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView tvTitle = (TextView) headerView.findViewById(R.id.tv_title);
		tvTitle.setText("扫描商品");

		// 手动选择商品
		ImageButton btnSelectProduct = (ImageButton) findViewById(R.id.btn_select_product);
		btnSelectProduct.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CaptureBarCodeActivity.this,
						SelectProductActivity.class);
				startActivity(intent);
			}
		});

		sclViContent = (ScrollView) findViewById(R.id.scl_vi_content);
		tvResult = (TextView) findViewById(R.id.tv_result);

		// 完成
		Button btnFinish = (Button) findViewById(R.id.btn_finish);
		btnFinish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reuses the launching intent as the result, so the caller's original extras
				// travel back along with the cart.
				Intent intent = getIntent();
				// The cast holds because mShoppingCart is created as an ArrayList.
				intent.putParcelableArrayListExtra("shopping_cart_list",
						(ArrayList<? extends Parcelable>) mShoppingCart);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	protected void onCreateForChild() {
		// 确定
		Button btnConfirm = (Button) findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmClick();
			}
		});
	}

	@Override
	protected void getResult(final String result, final CaptureActivityHandler handler) {
		super.getResult(result, handler);

		// The lookup runs asynchronously and returns at once; its result arrives later through
		// mHandler.
		getProductByBarCode(result);

		// 0.5秒后重新预览和解码
		Timer timer = new Timer();
		// Each scan creates a new Timer that restarts decoding after 500 ms, so the same barcode
		// can be scanned and counted again.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				handler.restartPreviewAndDecode();
			}
		}, 500);

	}

	/**
	 * 确定
	 */
	private void confirmClick() {
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and may
	 * touch the views.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// 291 is the value getProductByBarCode sets on its message.
			case 291:

				Bundle data = msg.getData();
				final ShoppingCartItem item = new ShoppingCartItem();
				item.isEditable = false;
				// Every scan starts a fresh non-editable item with amount 1, and merging happens
				// later in responseSuccessForGetSalePrice.
				item.amount = 1;
				final Product pro = data.getParcelable("product");
				item.product = pro;

				item.styleName = data.getString("styleName");
				item.imagePath = data.getString("imagepath");
				item.totalStock = data.getInt("stockAmount", 0);

				// 找不到商品
				if (pro == null) {
					tvResult.append("\n" + item.styleName);
				} else { // 找到商品
					// 获取价钱
					item.titalPrice = pro.price;
					getSalePrice(item);
				}

				sclViContent.fullScroll(ScrollView.FOCUS_DOWN);

				break;
			default:
				break;
			}
		};
	};

	/**
	 * 获取特价
	 * 
	 * @param item
	 *            购物车
	 */
	private void getSalePrice(final ShoppingCartItem item) {
		final MyApplication app = (MyApplication) getApplication();
		String url = ServerURL.bgServerUrl
				+ "/api/product/getSalesPrice?productID=" + item.product.id;
		DataRequestNotReturnCookie getSalePrice = new DataRequestNotReturnCookie(
				Request.Method.GET, url, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// An expired session returns "<session_time_out>" and triggers a re-login
						// with the stored credentials instead of pricing the item.
						if ("<session_time_out>".equals(response)) {
							// 超过会话时间，就要重新登录，再获取Cookie, 然后重新发送请求
							String[] userInfo = PreferencesUtil
									.getLoginMsg(CaptureBarCodeActivity.this);
							new HttpUtil().loginBefore(
									CaptureBarCodeActivity.this, userInfo[0],
									userInfo[1], CaptureBarCodeActivity.this);
						} else {
							responseSuccessForGetSalePrice(response, item, app);
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.showToast(CaptureBarCodeActivity.this,
								error.getMessage());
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
		RequestQueueSingleton.getInstance(this).addToRequestQueue(getSalePrice);

	}

	/**
	 * 获取特价成功
	 * 
	 * @param response
	 * @param item
	 *            购物车
	 * @param app
	 */
	private void responseSuccessForGetSalePrice(String response,
			ShoppingCartItem item, MyApplication app) {
		// Double.parseDouble throws if salesPrice is missing or not numeric.
		double salePrice = Double.parseDouble(JsonUtil.getJsonValueByKey(
				response, "salesPrice"));
		item.salePrice = salePrice;
		item.discountPrice = salePrice;
		// With a sale price of 8.0, a list price of 10.0 and amount 1, titalPrice is 8.0 and
		// discount is 8.0 / 10.0 = 0.8.
		item.titalPrice = item.amount * salePrice;
		item.totalPriceAfterDiscount = item.amount * item.discountPrice;
		item.discount = salePrice / item.product.price;

		// 加入购物车
		int index = mShoppingCart.indexOf(item);
		if (index == -1) {
			mShoppingCart.add(item);
		} else {
			ShoppingCartItem cartItem = mShoppingCart.get(index);
			cartItem.amount++;
			cartItem.titalPrice = cartItem.salePrice * cartItem.amount;
			cartItem.totalPriceAfterDiscount = cartItem.discountPrice * cartItem.amount;
		}

		tvResult.append("\n条码" + item.product.codebar + "  " + item.styleName);
	}

	/**
	 * 根据条码获取商品
	 * 
	 * @param barCode
	 */
	private void getProductByBarCode(final String barCode) {
		// The local lookups run off the main thread, and the results are carried back in a Bundle.
		new Thread() {

			@Override
			public void run() {
				Product pro = DataUtil.getProductByBarCode(
						CaptureBarCodeActivity.this, barCode);
				String styleName;
				String imagePath = "";
				int totalStock = 0;
				if (pro != null) {
					StyleDetail style = DataUtil.getStyleById(
							CaptureBarCodeActivity.this, pro.styleId);
					// Joins the code and the name with a dash, so "A01" and "Shirt" give
					// "A01-Shirt".
					styleName = style.styleCode + "-" + style.styleName;
					imagePath = style.imagePath;
					totalStock = style.stockAmount;
				} else { // 找不到
					styleName = "暂时没有该商品的信息";
				}

				Message msg = new Message();
				msg.what = 291;
				Bundle data = new Bundle();
				data.putString("styleName", styleName);
				data.putString("imagepath", imagePath);
				// A null product is stored when nothing matched, and the handler's null check
				// tells the two cases apart.
				data.putParcelable("product", pro);
				data.putInt("stockAmount", totalStock);
				msg.setData(data);
				mHandler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Falls back to the application when initialWidgets never ran, so the remove call still
		// has a target.
		if (app == null) {
			app = (MyApplication) getApplication();
		}
		app.remove(this);
	}

	/**
	 * @see com.galvotec.epos.http.HttpUtil.IAutoLogin#responseSuccessForAutoLogin(java.lang.String)
	 */
	@Override
	public void responseSuccessForAutoLogin(String response) {

	}
}
