/*
 * Shows one product style, fetched by its style ID, and lets a user with edit rights change its
 * name, price, category and image, and the barcode and stock of each color-and-size row. Loading
 * runs getPoductById, then responseSuccessForGetProductById, then initialData, which fill both the
 * read-only text views and the matching edit fields; the edit button swaps between the two sets
 * through changeEditStatus. Saving either sends the form straight to submitProduct or first
 * uploads a new image, after which the upload receiver calls submitProduct with the returned file
 * name. Each request carries the cookie stored on the application, and a session-timeout reply
 * starts an automatic login whose callback replays the request recorded in pendingAction. Network
 * callbacks and the background save thread report back through the handler, toasts and the two
 * loading dialogs.
 */
package com.galvotec.epos.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alexbbb.uploadservice.AbstractUploadServiceReceiver;
import com.alexbbb.uploadservice.UploadRequest;
import com.alexbbb.uploadservice.UploadService;
import com.alibaba.fastjson.JSON;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvotec.epos.data.DataUtil;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataJsonRequestNotReturnCookie;
import com.galvotec.epos.http.DataRequest;
import com.galvotec.epos.http.DataRequestNotReturnCookie;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.model.Dictionary;
import com.galvotec.epos.model.FileName;
import com.galvotec.epos.model.Product;
import com.galvotec.epos.model.StyleDetail;
import com.galvotec.epos.model.StylesHasImagePath;
import com.galvotec.epos.util.DialogUtil;
import com.galvotec.epos.util.JsonUtil;
import com.galvotec.epos.util.TextUtil;
import com.galvotec.epos.util.ToastUtil;
import com.galvotec.epos.view.QustomDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both choice-dialog listeners so the color, size and category fragments can hand their
 * picks to confirm and confirmSingleChoice, and IAutoLogin so a re-login after a session time-out
 * arrives in responseSuccessForAutoLogin.
 */
public class ProductDetailActivity extends ExitFragmentActivity implements
		ChoiceDialogFragment.ColorChoiceDialogListener,
		ChoiceSingleDialogFragment.ChoiceSingleDialogListener,
		HttpUtil.IAutoLogin {

	private static final String TAG = "CreateProductActivity";

	private static final int REQUEST_CODE_CAMERA = 0;
	private static final int REQUEST_CODE_GALLERY = 1;
	private static final int REQUEST_CODE_CHOICE_COLOR = 2;
	private static final int REQUEST_CODE_CHOICE_SIZE = 3;
	private static final int REQUEST_CODE_SCAN = 4;
	/**
	 * REQUEST_CODE_GET_IMAGE has the same value as REQUEST_CODE_CAMERA, so the picker launched
	 * from the image view returns through the camera branch of onActivityResult, which reads that
	 * picker's "selected_avater" extras.
	 */
	private static final int REQUEST_CODE_GET_IMAGE = 0;

	private ImageView ivProductImage;
	private EditText etProductPrice;
	private EditText etProductName;
	private EditText etBarCode;
	private EditText etStock;

	private TextView tvProductName;
	private TextView tvProductPrice;
	private TextView tvBarCode;
	private TextView tvBarcodeHint;
	private TextView tvStock;
	private TextView tvColor;
	private TextView tvSize;
	private TextView tvCategory;

	private ProgressBar pbUploadProgress;
	private ListView lvSelect;
	private ScrollView sclContent;

	/**
	 * Local path of the image picked for upload; a non-empty value makes the save button upload
	 * before submitting, and nothing in this class clears it, so later saves upload the same file
	 * again.
	 */
	private String mCaptureImagePath;
	/**
	 * Rows listed under the header and sent as "products" on save; initialData and confirm replace
	 * the whole list, and the row text watchers write barcode and stock edits straight into its
	 * items.
	 */
	private List<Product> mProductList = new ArrayList<Product>();
	private ListAdapter mAdapter;
	private AlertDialog mDialog;
	private Dialog mDialogLoading;
	private Dialog mDialogUpdateing;
	private String productName;
	/**
	 * Style price used for the choice dialogs, the rebuilt rows and the update request; set from
	 * the loaded style and from the price field when saving. A value of 0 makes the upload
	 * callbacks skip submitting.
	 */
	private double price;
	/**
	 * Colors and sizes currently chosen; seeded from the loaded products, replaced by confirm, and
	 * crossed by initialProductItemData to build the rows.
	 */
	private List<Dictionary> mSelectedColorList = new ArrayList<Dictionary>();
	private List<Dictionary> mSelectedSizeList = new ArrayList<Dictionary>();
	/**
	 * Full dictionaries last downloaded for the color and size choosers; each download clears and
	 * refills its list.
	 */
	private List<Dictionary> mColorList = new ArrayList<Dictionary>();
	private List<Dictionary> mSizeList = new ArrayList<Dictionary>();
	/**
	 * Category of the loaded style, built from its classID and className and passed to the
	 * category chooser as the preselected entry; the user's pick goes into the category view's tag
	 * instead, and only that tag is sent on save.
	 */
	private Dictionary categoryDictionary;
	private String styleId;
	private View rootView;
	/**
	 * True while the form is in edit mode; the focus listeners, the image click and the adapter's
	 * row layout all read it.
	 */
	private boolean editable;
	/**
	 * Set when the save button starts an image upload; the upload receiver reads it to decide
	 * whether to submit the product once the upload ends.
	 */
	private boolean isConfirmClick = false;
	private boolean isSingleSKU = true;

	/**
	 * Which request to replay after an automatic login: 1 resubmits the product, 2, 3 and 4 reload
	 * the color, size and category dictionaries. Each caller sets it just before calling
	 * loginBefore with this activity as the callback.
	 */
	private int pendingAction;

	/**
	 * Runs on the main thread for work posted from background threads. Message 291 means the
	 * update was saved locally: the read-only views show the saved name and price, and the
	 * updating dialog closes. Message 304 scrolls the content to the top.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 291) {
				tvProductName.setText(productName);
				// "#.00" keeps exactly two decimals and drops a zero integer part, so 12.5 shows
				// as "12.50" and 0.5 as ".50".
				tvProductPrice.setText(new DecimalFormat("#.00").format(price));
				Toast.makeText(ProductDetailActivity.this, "修改成功",
						Toast.LENGTH_SHORT).show();
				mDialogUpdateing.dismiss();
			} else if (msg.what == 304) {
				sclContent.fullScroll(ScrollView.FOCUS_UP);
			}
		}
	};

	/**
	 * Server file name of the style's current image; taken from the loaded style, replaced by a
	 * successful upload, and sent as the single entry of "imageNames" when saving.
	 */
	private String imageName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_detail);
		// Set once here, before uploadImage can build any request.
		UploadService.NAMESPACE = "com.galvotec.epos";

		// The style to show comes from the launching intent; the same ID is sent to getstyle and
		// as "id" on update.
		styleId = getIntent().getStringExtra("styleId");
		initialWidget();
	}

	/**
	 * Finds every view, wires the focus, click and edit listeners, then starts loading the style;
	 * the container views are captured as finals so the listeners and later network callbacks can
	 * toggle them.
	 */
	private void initialWidget() {
		rootView = getWindow().getDecorView();
		mDialogLoading = DialogUtil.createLoadingDialog(
				ProductDetailActivity.this, "正在加载数据...请稍候");
		mDialogUpdateing = DialogUtil.createLoadingDialog(
				ProductDetailActivity.this, "正在修改宝贝...请稍候");
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("宝贝详情");

		sclContent = (ScrollView) findViewById(R.id.scl_content);
		final View containerProductName = findViewById(R.id.container_product_name);
		final View containerProductPrice = findViewById(R.id.container_product_price);
		final View containerBarcode = findViewById(R.id.container_barcode);
		final View containerStock = findViewById(R.id.container_stock);
		final View containerCategory = findViewById(R.id.container_category);
		final View containerColor = findViewById(R.id.container_color);
		final View containerSize = findViewById(R.id.container_size);
		pbUploadProgress = (ProgressBar) findViewById(R.id.pb_upload_progress);
		ivProductImage = (ImageView) findViewById(R.id.iv_product_image);
		etProductName = (EditText) findViewById(R.id.et_product_name);
		tvProductName = (TextView) findViewById(R.id.tv_product_name);
		etProductPrice = (EditText) findViewById(R.id.et_product_price);
		tvProductPrice = (TextView) findViewById(R.id.tv_product_price);
		tvBarcodeHint = (TextView) findViewById(R.id.tv_barcode_hint);
		etBarCode = (EditText) findViewById(R.id.et_barcode);
		tvBarCode = (TextView) findViewById(R.id.tv_barcode);
		etStock = (EditText) findViewById(R.id.et_stock);
		tvStock = (TextView) findViewById(R.id.tv_stock);

		tvColor = (TextView) findViewById(R.id.tv_color);
		tvSize = (TextView) findViewById(R.id.tv_size);
		tvCategory = (TextView) findViewById(R.id.tv_category);

		lvSelect = (ListView) findViewById(R.id.lv_select);

		// Gaining focus draws the focused frame; losing it restores the unfocused frame only in
		// edit mode, so read-only mode keeps the plain background that changeEditStatus set.
		etProductName.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					containerProductName
							.setBackgroundResource(R.drawable.input_focused);
				} else {
					if (editable) {
						containerProductName
								.setBackgroundResource(R.drawable.input_unfocused);
					}
				}
			}
		});

		etProductPrice.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					containerProductPrice
							.setBackgroundResource(R.drawable.input_focused);
				} else {
					if (editable) {
						containerProductPrice
								.setBackgroundResource(R.drawable.input_unfocused);
					}
				}
			}
		});
		etBarCode.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					containerBarcode
							.setBackgroundResource(R.drawable.input_focused);
				} else {
					if (editable) {
						containerBarcode
								.setBackgroundResource(R.drawable.input_unfocused);
					}
				}
			}
		});

		etStock.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					containerStock
							.setBackgroundResource(R.drawable.input_focused);
				} else {
					if (editable) {
						containerStock
								.setBackgroundResource(R.drawable.input_unfocused);
					}
				}
			}
		});

		// Picking an image works only in edit mode; the result comes back through
		// onActivityResult, which uploads the picked file at once.
		ivProductImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editable) {
					Intent intent = new Intent(ProductDetailActivity.this,
							SelectAvaterActivity.class);
					startActivityForResult(intent, REQUEST_CODE_GET_IMAGE);
				}
			}
		});

		final ImageButton btnSelectCategory = (ImageButton) findViewById(R.id.btn_select_category);

		// Each chooser button first hides the single barcode row if its field is empty, then
		// checks that the price text is present and numeric. The parsed value only validates the
		// text; the dictionary request receives the stored price field, which holds the loaded or
		// last saved price.
		btnSelectCategory.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideBarCodeEditText(containerBarcode);

				String priceStr = etProductPrice.getText().toString();
				if (TextUtil.isEmptyString(priceStr)) {
					Toast.makeText(ProductDetailActivity.this, "价格不能为空",
							Toast.LENGTH_SHORT).show();
				} else {
					if (TextUtil.isNumber(priceStr)
							|| TextUtil.isDouble(priceStr)) {
						double price = Double.parseDouble(priceStr);
						getCategoryDictionary(ProductDetailActivity.this.price);
					} else {
						Toast.makeText(ProductDetailActivity.this, "价格格式不合法",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		final ImageButton btnSelectColor = (ImageButton) findViewById(R.id.btn_select_color);
		btnSelectColor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isSingleSKU = false;
				hideBarCodeEditText(containerBarcode);
				String priceStr = etProductPrice.getText().toString();
				if (TextUtil.isEmptyString(priceStr)) {
					Toast.makeText(ProductDetailActivity.this, "价格不能为空",
							Toast.LENGTH_SHORT).show();
				} else if (TextUtil.isNumber(priceStr)
						|| TextUtil.isDouble(priceStr)) {
					double price = Double.parseDouble(priceStr);
					getColorDictionary(ProductDetailActivity.this.price);
				} else {
					Toast.makeText(ProductDetailActivity.this, "价格格式不合法",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		final ImageButton btnSelectSize = (ImageButton) findViewById(R.id.btn_select_size);
		btnSelectSize.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isSingleSKU = false;
				hideBarCodeEditText(containerBarcode);

				String priceStr = etProductPrice.getText().toString();
				if (TextUtil.isEmptyString(priceStr)) {
					Toast.makeText(ProductDetailActivity.this, "价格不能为空",
							Toast.LENGTH_SHORT).show();
				} else if (TextUtil.isNumber(priceStr)
						|| TextUtil.isDouble(priceStr)) {
					double price = Double.parseDouble(priceStr);
					getSizeDictionary(ProductDetailActivity.this.price);
				} else {
					Toast.makeText(ProductDetailActivity.this, "价格格式不合法",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Without the "StyleBB_edit" right the edit button is hidden, so the form stays read-only
		// for that user.
		boolean editRight = ((MyApplication) getApplication())
				.containRight("StyleBB_edit");
		final Button btnEdit = (Button) findViewById(R.id.btn_edit);
		if (!editRight) {
			btnEdit.setVisibility(View.GONE);
		}
		btnEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button label doubles as the mode flag: while it shows its first label a tap
				// enters edit mode, otherwise the tap validates, saves and returns to read-only
				// mode.
				if (btnEdit.getText().toString().equals("编辑")) {
					editable = true;
					changeEditStatus(editable, containerProductName,
							containerProductPrice, containerBarcode,
							containerStock, containerCategory, containerColor,
							containerSize, btnSelectCategory, btnSelectColor,
							btnSelectSize);
					showProductList();
					btnEdit.setText("保存");
				} else {
					editable = false;
					final String productPrice = etProductPrice.getText()
							.toString();
					productName = etProductName.getText().toString();

					// Name and price must be non-empty and the price must parse as a double; each
					// failure shows a toast and returns before anything is sent.
					if (TextUtil.isEmptyString(productName)) {
						Toast.makeText(ProductDetailActivity.this, "请输入商品名称！",
								Toast.LENGTH_SHORT).show();
						return;
					} else if (TextUtil.isEmptyString(productPrice)) {
						Toast.makeText(ProductDetailActivity.this, "请输入商品价格！",
								Toast.LENGTH_SHORT).show();
						return;
					} else {
						try {
							price = Double.parseDouble(productPrice);
						} catch (NumberFormatException e) {
							Toast.makeText(ProductDetailActivity.this,
									"请输入正确格式的价格", Toast.LENGTH_SHORT).show();
							return;
						}
						// With a picked image the upload must finish first, and isConfirmClick
						// tells the upload receiver to submit afterwards with the returned file
						// name. Without one, the current image name is resent, or an empty string,
						// which submitProduct treats as no image.
						if (!TextUtil.isEmptyString(mCaptureImagePath)) {
							isConfirmClick = true;
							uploadImage();
						} else {
							if (!TextUtil.isEmptyString(imageName)) {
								submitProduct(styleId, productName, price,
										imageName);
							} else {
								submitProduct(styleId, productName, price, "");
							}
						}

						// The form returns to read-only as soon as the request is queued, before
						// any reply; the read-only name and price are refreshed later by handler
						// message 291.
						changeEditStatus(editable, containerProductName,
								containerProductPrice, containerBarcode,
								containerStock, containerCategory,
								containerColor, containerSize, btnSelectCategory,
								btnSelectColor, btnSelectSize);
						showProductList();
						btnEdit.setText("编辑");
					}
				}
			}
		});

		// onProgress writes into this bar, so it is reset to an empty 0–100 range before any
		// upload.
		pbUploadProgress.setMax(100);
		pbUploadProgress.setProgress(0);

		// Loading starts last, after every listener exists, because initialData writes into the
		// views found above.
		getPoductById(containerBarcode, containerStock);
	}

	/**
	 * Copies the loaded style into both the read-only and the edit views. It expects at least one
	 * product: with exactly one, that product's barcode fills the single barcode row; with more,
	 * that row is hidden and each product's barcode and stock appear in the list instead. The
	 * single stock row is hidden in both cases.
	 */
	private void initialData(StyleDetail style, View containerBarcode,
			View containerStock) {
		if (style.imageNames != null && style.imageNames.size() > 0) {
			HttpUtil.getImageByUrl(ProductDetailActivity.this, style.imagePath
					+ style.imageNames.get(0), ivProductImage);
		}
		tvProductName.setText(style.styleName);
		etProductName.setText(style.styleName);
		tvProductPrice.setText(new DecimalFormat("#.00").format(style.price)
				+ "");

		etProductPrice.setText(new DecimalFormat("#.00").format(style.price)
				+ "");

		// mProductList now refers to the style's own product list, so later row edits change these
		// loaded objects.
		mProductList = style.products;
		if (mProductList.size() > 1) {
			containerBarcode.setVisibility(View.GONE);
			containerStock.setVisibility(View.GONE);
		} else {
			containerBarcode.setVisibility(View.VISIBLE);
			containerStock.setVisibility(View.GONE);
			tvBarCode.setText(mProductList.get(0).codebar);
			etBarCode.setText(mProductList.get(0).codebar);
		}

		tvCategory.setText(style.className);
		tvStock.setText(style.stockAmount + "");
		etStock.setText(style.stockAmount + "");

		// Fills the selected color and size lists before the list is built, so rows whose names
		// were empty already show the default labels.
		setColorAndSizeText(tvColor, tvSize, mProductList);
		price = style.price;

		// The category is wrapped in a Dictionary so the category chooser can preselect it.
		final Dictionary cateDictionary = new Dictionary();
		cateDictionary.dataCode = style.classID;
		cateDictionary.dataName = style.className;
		categoryDictionary = cateDictionary;

		showProductList();
		// A one-shot timer posts message 304 after 500 ms; the scroll itself runs through the
		// handler on the main thread, since the timer thread may not touch views.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(304);
			}
		}, 500);
	}

	/**
	 * GETs the style and passes the body to responseSuccessForGetProductById. A
	 * "<session_time_out>" body logs in again with the saved credentials and, on success, calls
	 * this method again with the same containers; this path uses its own callback rather than
	 * pendingAction. Each of the three outcomes closes this method's loading dialog.
	 */
	private void getPoductById(final View containerBarcode,
			final View containerStock) {
		final Dialog dialogLoading = DialogUtil.createLoadingDialog(
				ProductDetailActivity.this, "正在获取最新数据..。请稍候");
		dialogLoading.show();
		final MyApplication app = (MyApplication) getApplication();

		String url = ServerURL.bgServerUrl + "/api/product/getstyle?"
				+ "styleID" + "=" + styleId;

		DataRequestNotReturnCookie request = new DataRequestNotReturnCookie(
				Request.Method.GET, url, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if ("<session_time_out>".equals(response)) {
							String[] loginMsg = PreferencesUtil
									.getLoginMsg(ProductDetailActivity.this);
							new HttpUtil().loginBefore(
									ProductDetailActivity.this, loginMsg[0],
									loginMsg[1], new HttpUtil.IAutoLogin() {
										@Override
										public void responseSuccessForAutoLogin(
												String response) {
											getPoductById(containerBarcode,
													containerStock);
										}
									});

							dialogLoading.dismiss();
						} else {
							responseSuccessForGetProductById(response,
									containerBarcode, containerStock);
							dialogLoading.dismiss();
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						dialogLoading.dismiss();
						ToastUtil.showToast(ProductDetailActivity.this,
								error.getMessage());
					}
				}) {
			// Adds the application's stored session cookie; a missing or empty cookie sends no
			// Cookie header at all.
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

	private void responseSuccessForGetProductById(String response,
			View containerBarcode, View containerStock) {
		// The whole body is parsed with fastjson into StyleDetail. Only the first image name is
		// kept, so a later save without a new image resends it.
		StyleDetail style = JSON.parseObject(response, StyleDetail.class);
		if (style.products.size() > 0) {
			style.isSingleSKU = true;
		}

		if (style.imageNames != null && style.imageNames.size() > 0) {
			imageName = style.imageNames.get(0);
		}

		initialData(style, containerBarcode, containerStock);
	}

	/**
	 * Adds one entry per distinct color and per distinct size to the selected lists, where
	 * distinct means not already present by Dictionary's equals. Empty names get a default label
	 * on both the dictionary and the product itself. Example: products red/S, red/M and blue/S
	 * give colors "red,blue" and sizes "S,M".
	 */
	private void setColorAndSizeText(TextView tvColor, TextView tvSize,
			List<Product> productList) {
		for (Product product : productList) {
			Dictionary colorDic = new Dictionary();
			Dictionary sizeDic = new Dictionary();
			colorDic.dataCode = product.colorID;
			if (TextUtil.isEmptyString(product.colorName)) {
				product.colorName = "默认颜色";
				colorDic.dataName = "默认颜色";
			} else {
				colorDic.dataName = product.colorName;
			}
			sizeDic.dataCode = product.sizeID;
			if (TextUtil.isEmptyString(product.sizeName)) {
				product.sizeName = "默认规格";
				sizeDic.dataName = "默认规格";
			} else {
				sizeDic.dataName = product.sizeName;
			}

			if (!mSelectedColorList.contains(colorDic)) {
				mSelectedColorList.add(colorDic);
			}
			if (!mSelectedSizeList.contains(sizeDic)) {
				mSelectedSizeList.add(sizeDic);
			}
		}
		setTextFromList(tvColor, mSelectedColorList);
		setTextFromList(tvSize, mSelectedSizeList);
	}

	/**
	 * Edit mode shows the edit fields and chooser buttons on input frames and hides the read-only
	 * texts; read-only mode reverses that. The chooser buttons become INVISIBLE rather than GONE,
	 * so they keep their space in the layout.
	 */
	private void changeEditStatus(boolean editable, View containerProductName,
			View containerProductPrice, View containerBarcode,
			View containerStock, View containerCategory, View containerColor,
			View containerSize, ImageButton btnSelectCategory,
			ImageButton btnSelectColor, ImageButton btnSelectSize) {
		if (editable) {
			containerProductName
					.setBackgroundResource(R.drawable.input_unfocused);
			containerProductPrice
					.setBackgroundResource(R.drawable.input_unfocused);
			containerBarcode.setBackgroundResource(R.drawable.input_unfocused);
			containerStock.setBackgroundResource(R.drawable.input_unfocused);
			containerCategory.setBackgroundResource(R.drawable.input_unfocused);
			containerColor.setBackgroundResource(R.drawable.input_unfocused);
			containerSize.setBackgroundResource(R.drawable.input_unfocused);
			etProductName.setVisibility(View.VISIBLE);
			etProductPrice.setVisibility(View.VISIBLE);
			etBarCode.setVisibility(View.VISIBLE);
			etStock.setVisibility(View.VISIBLE);
			btnSelectCategory.setVisibility(View.VISIBLE);
			btnSelectColor.setVisibility(View.VISIBLE);
			btnSelectSize.setVisibility(View.VISIBLE);
			tvProductName.setVisibility(View.GONE);
			tvProductPrice.setVisibility(View.GONE);
			tvBarCode.setVisibility(View.GONE);
			tvStock.setVisibility(View.GONE);

		} else {
			containerProductName
					.setBackgroundResource(R.drawable.selector_null);
			containerProductPrice
					.setBackgroundResource(R.drawable.selector_null);
			containerBarcode.setBackgroundResource(R.drawable.selector_null);
			containerStock.setBackgroundResource(R.drawable.selector_null);
			containerCategory.setBackgroundResource(R.drawable.selector_null);
			containerColor.setBackgroundResource(R.drawable.selector_null);
			containerSize.setBackgroundResource(R.drawable.selector_null);
			etProductName.setVisibility(View.GONE);
			etProductPrice.setVisibility(View.GONE);
			etBarCode.setVisibility(View.GONE);
			etStock.setVisibility(View.GONE);
			btnSelectCategory.setVisibility(View.INVISIBLE);
			btnSelectColor.setVisibility(View.INVISIBLE);
			btnSelectSize.setVisibility(View.INVISIBLE);
			tvProductName.setVisibility(View.VISIBLE);
			tvProductPrice.setVisibility(View.VISIBLE);
			tvBarCode.setVisibility(View.VISIBLE);
			tvStock.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the single barcode row, its hint and its field only when the field is empty; a filled
	 * barcode stays visible.
	 */
	private void hideBarCodeEditText(View containerBarcode) {
		String barcode = etBarCode.getText().toString();
		if (TextUtil.isEmptyString(barcode)) {
			containerBarcode.setVisibility(View.GONE);
			tvBarcodeHint.setVisibility(View.GONE);
			etBarCode.setVisibility(View.GONE);
		}
	}

	/**
	 * Posts the whole style as JSON: id, styleName, price, classID only when a category was
	 * picked, imageNames only for a non-empty file name, and one object per row of mProductList.
	 * Example: two rows and file "a.jpg" give imageNames ["a.jpg"] and a products array of two
	 * objects. The updating dialog stays open until the reply thread or the error listener closes
	 * it.
	 */
	private void submitProduct(String id, final String productName,
			double price, String filename) {
		mDialogUpdateing.show();
		final MyApplication app = (MyApplication) getApplication();

		String url = ServerURL.bgServerUrl + "/api/product/update";

		// The category view's tag is set only by confirmSingleChoice, so an unchanged category
		// sends no classID.
		Dictionary dicCatevory = (Dictionary) tvCategory.getTag();
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id);
		params.put("styleName", productName);
		params.put("price", price + "");
		if (dicCatevory != null) {
			params.put("classID", dicCatevory.dataCode + "");
		}

		JSONObject jsonRequest = new JSONObject(params);

		if (!TextUtil.isEmptyString(filename)) {
			JSONArray imageArr = new JSONArray();
			imageArr.put(filename);
			try {
				jsonRequest.put("imageNames", imageArr);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		JSONArray array = new JSONArray();

		for (int i = 0; i < mProductList.size(); i++) {
			JSONObject obj = new JSONObject();
			Product pro = mProductList.get(i);
			try {
				obj.put("id", pro.id);
				obj.put("styleId", pro.styleId);
				obj.put("codebar", pro.codebar);
				obj.put("sizeID", pro.sizeID);
				obj.put("colorID", pro.colorID);
				obj.put("stockAmount", pro.stockAmount);
				obj.put("colorName", pro.colorName);
				obj.put("sizeName", pro.sizeName);
				// Every row is sent with the style price, replacing any per-row price.
				obj.put("price", price);
				array.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			jsonRequest.put("products", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		DataJsonRequestNotReturnCookie request = new DataJsonRequestNotReturnCookie(
				Request.Method.POST, url, jsonRequest,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						responseSuccessForSubmitProduct(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(ProductDetailActivity.this,
								error.getMessage(), Toast.LENGTH_SHORT).show();
						mDialogUpdateing.dismiss();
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
	 * Handles the update reply on a new thread. A session time-out sets pendingAction 1 and logs
	 * in again so that responseSuccessForAutoLogin resubmits. Otherwise the reply is copied field
	 * by field into a StyleDetail, stored through DataUtil.updateStyle, and message 291 brings the
	 * view update back to the main thread.
	 */
	private void responseSuccessForSubmitProduct(String response) {
		final String tempResponse = response;

		new Thread() {
			@Override
			public void run() {
				if ("<session_time_out>".equals(tempResponse)) {
					String[] loginMsg = PreferencesUtil
							.getLoginMsg(ProductDetailActivity.this);
					pendingAction = 1;
					new HttpUtil().loginBefore(ProductDetailActivity.this,
							loginMsg[0], loginMsg[1],
							ProductDetailActivity.this);
				} else {
					StylesHasImagePath style = JsonUtil.toObject(tempResponse,
							StylesHasImagePath.class);
					// A reply that JsonUtil cannot turn into StylesHasImagePath counts as a failed
					// update: a failure toast and the dialog closes.
					if (style == null) {
						ToastUtil
								.showToast(ProductDetailActivity.this, "修改失败");
						mDialogUpdateing.dismiss();
					} else {
						List<String> imageNames = JsonUtil
								.toJsonStrList(style.imageNames);
						List<Product> productList = JsonUtil
								.toObjectList(style.products, Product.class);

						StyleDetail styleDetail = new StyleDetail();
						styleDetail.classID = style.classID;
						styleDetail.className = style.className;
						styleDetail.id = style.id;
						styleDetail.imageNames = imageNames;
						styleDetail.imagePath = style.imagepath;
						styleDetail.isSale = style.isSale;
						styleDetail.price = style.price;
						styleDetail.products = productList;
						styleDetail.shortCode = style.shortCode;
						styleDetail.stockAmount = style.stockAmount;
						styleDetail.styleName = style.styleName;
						styleDetail.styleCode = style.styleCode;
						styleDetail.sysNodeId = style.sysNodeId;
						DataUtil.updateStyle(ProductDetailActivity.this,
								styleDetail);

						handler.sendEmptyMessage(291);
					}
				}
			};
		}.start();
	}

	private void insertStyle(StyleDetail style) {

	}

	/**
	 * 从拍摄中取图片
	 */
	private void captureImgFromCamera() {
		// The camera writes straight into a new file, and its path is stored before launch so the
		// result can be uploaded.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File file = createFile();
		Uri output = Uri.fromFile(file);
		mCaptureImagePath = file.getAbsolutePath();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.putExtra("orientation", 0);
		startActivityForResult(intent, REQUEST_CODE_CAMERA);
	}

	/**
	 * 从图库中取图片
	 */
	private void chooseImageFromGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_CODE_GALLERY);
	}

	/**
	 * 新建文件
	 */
	private File createFile() {

		// Names the file by the current millisecond, as img_<millis>.jpg, under EPos_IMG/img on
		// external storage, creating both folders when missing. A failed createNewFile is only
		// printed; the File is returned either way.
		String fileName = "img_" + System.currentTimeMillis() + ".jpg";
		File dir = new File(Environment.getExternalStorageDirectory(),
				"EPos_IMG");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File imgDir = new File(dir, "img");
		if (!imgDir.exists()) {
			imgDir.mkdirs();
		}
		File file = new File(imgDir, fileName);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	/**
	 * 获取颜色列表
	 */
	private void getColorDictionary(final double price) {
		// Loads the color dictionary (class code 1_COLOR) and opens the multi-choice chooser with
		// the current selection. A session time-out sets pendingAction 2 and logs in again;
		// success and error both close the loading dialog.
		mDialogLoading.show();
		final MyApplication app = (MyApplication) getApplication();

		String url = ServerURL.bgServerUrl + "/api/system/datadicdtl?"
				+ "dataClassCode" + "=" + "1_COLOR";

		DataRequest request = new DataRequest(Request.Method.GET, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if ("<session_time_out>".equals(response)) {
							String[] loginMsg = PreferencesUtil
									.getLoginMsg(ProductDetailActivity.this);
							pendingAction = 2;
							new HttpUtil().loginBefore(
									ProductDetailActivity.this, loginMsg[0],
									loginMsg[1], ProductDetailActivity.this);
						} else {
							responseSuccessForGetColorDictionary(price,
									response);
							mDialogLoading.dismiss();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(ProductDetailActivity.this,
								error.getMessage(), Toast.LENGTH_SHORT).show();
						mDialogLoading.dismiss();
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

	private void responseSuccessForGetColorDictionary(double price,
			String response) {
		// Replies from DataRequest carry a "<cookies>" marker, and only the text before it is
		// JSON; its "datadicdtls" value holds the entries.
		String respon = response.split("<cookies>")[0];
		String s = response.split("<cookies>")[1];
		String dataDic = JsonUtil.getJsonValueByKey(respon, "datadicdtls");
		mColorList.clear();
		mColorList.addAll(JsonUtil.toObjectList(dataDic, Dictionary.class));
		showChoiceDialogFragment(ChoiceDialogFragment.REQUEST_CODE_SELECT_COLOR, mColorList,
				mSelectedColorList, price, true);
	}

	/**
	 * 获取尺寸列表
	 */
	private void getSizeDictionary(final double price) {
		// Same flow as getColorDictionary for sizes (class code 1_SIZE, pendingAction 3), with the
		// reply handled inline rather than in a separate method.
		mDialogLoading.show();
		final MyApplication app = (MyApplication) getApplication();

		String url = ServerURL.bgServerUrl + "/api/system/datadicdtl?"
				+ "dataClassCode" + "=" + "1_SIZE";

		DataRequest request = new DataRequest(Request.Method.GET, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if ("<session_time_out>".equals(response)) {
							String[] loginMsg = PreferencesUtil
									.getLoginMsg(ProductDetailActivity.this);
							pendingAction = 3;
							new HttpUtil().loginBefore(
									ProductDetailActivity.this, loginMsg[0],
									loginMsg[1], ProductDetailActivity.this);
						} else {
							String respon = response.split("<cookies>")[0];
							String s = response.split("<cookies>")[1];
							String dataDic = JsonUtil.getJsonValueByKey(respon,
									"datadicdtls");
							mSizeList.clear();
							mSizeList.addAll(JsonUtil.toObjectList(dataDic,
									Dictionary.class));
							showChoiceDialogFragment(ChoiceDialogFragment.REQUEST_CODE_SELECT_SIZE,
									mSizeList, mSelectedSizeList, price, true);
							mDialogLoading.dismiss();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(ProductDetailActivity.this,
								error.getMessage(), Toast.LENGTH_SHORT).show();
						mDialogLoading.dismiss();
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
	 * 获取分类列表
	 */
	private void getCategoryDictionary(final double price) {
		// Same flow for categories (class code 1_CLASS, pendingAction 4), ending in the
		// single-choice chooser.
		mDialogLoading.show();
		final MyApplication app = (MyApplication) getApplication();

		String url = ServerURL.bgServerUrl + "/api/system/datadicdtl?"
				+ "dataClassCode" + "=" + "1_CLASS";

		DataRequest request = new DataRequest(Request.Method.GET, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if ("<session_time_out>".equals(response)) {
							String[] loginMsg = PreferencesUtil
									.getLoginMsg(ProductDetailActivity.this);
							pendingAction = 4;
							new HttpUtil().loginBefore(
									ProductDetailActivity.this, loginMsg[0],
									loginMsg[1], ProductDetailActivity.this);
						} else {
							responseSuccessForGetCategoryDictionary(price,
									response);
							mDialogLoading.dismiss();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(ProductDetailActivity.this,
								error.getMessage(), Toast.LENGTH_SHORT).show();
						mDialogLoading.dismiss();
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
	 * The downloaded category list is not kept in a field; it goes straight into the single-choice
	 * chooser with the loaded category as preselection.
	 */
	private void responseSuccessForGetCategoryDictionary(double price,
			String response) {
		String respon = response.split("<cookies>")[0];
		String s = response.split("<cookies>")[1];
		String dataDic = JsonUtil.getJsonValueByKey(respon, "datadicdtls");
		List<Dictionary> categoryList = JsonUtil.toObjectList(dataDic,
				Dictionary.class);
		showChoiceDialogFragment(ChoiceSingleDialogFragment.REQUEST_CODE_SELECT_CATEGORY, categoryList,
				categoryDictionary, price, false);
	}

	/**
	 * Creates the chooser fragment and adds it over the activity's content with a back-stack
	 * entry, so Back removes it. items and selectedItems must be ArrayList instances at runtime,
	 * or the casts throw ClassCastException.
	 */
	private void showChoiceDialogFragment(int requestCode,
			List<Dictionary> items, List<Dictionary> selectedItems, double price,
			boolean isMultiChoice) {
		FragmentManager fm = ProductDetailActivity.this
				.getSupportFragmentManager();

		DialogFragment df = null;
		if (isMultiChoice) {
			df = new ChoiceDialogFragment();
		} else {
			df = new ChoiceSingleDialogFragment();
		}

		Bundle args = new Bundle();
		args.putInt("request_code", requestCode);
		args.putParcelableArrayList("color_dictionary",
				(ArrayList<Dictionary>) items);
		args.putParcelableArrayList("selected_dictionary",
				(ArrayList<Dictionary>) selectedItems);
		df.setArguments(args);

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.add(android.R.id.content, df).addToBackStack(null).commit();
	}

	/**
	 * Single-choice variant: puts the categoryDictionary field under "selected_category" in place
	 * of a selected list, with the same fragment transaction.
	 */
	private void showChoiceDialogFragment(int requestCode,
			List<Dictionary> items, Dictionary selectedItem, double price,
			boolean isMultiChoice) {
		FragmentManager fm = ProductDetailActivity.this
				.getSupportFragmentManager();

		DialogFragment df = null;
		if (isMultiChoice) {
			df = new ChoiceDialogFragment();
		} else {
			df = new ChoiceSingleDialogFragment();
		}

		Bundle args = new Bundle();
		args.putInt("request_code", requestCode);
		args.putParcelableArrayList("color_dictionary",
				(ArrayList<Dictionary>) items);
		args.putParcelable("selected_category", categoryDictionary);
		df.setArguments(args);

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.add(android.R.id.content, df).addToBackStack(null).commit();
	}

	/**
	 * Joins names with commas, so red, blue and black give "red,blue,black"; a single item is
	 * shown as is, and an empty list leaves the previous text.
	 */
	private void setTextFromList(TextView textView, List<Dictionary> selectedList) {
		if (selectedList.size() > 1) {
			String text = "";
			for (int i = 0; i < selectedList.size() - 1; i++) {
				text += selectedList.get(i).dataName + ",";
			}
			text += selectedList.get(selectedList.size() - 1).dataName;
			textView.setText(text);
		} else if (selectedList.size() > 0) {
			textView.setText(selectedList.get(0).dataName);
		}
	}

	/**
	 * Opens SizeChoiceActivity with the given dictionary under "size_dictionary", expecting a
	 * result with REQUEST_CODE_CHOICE_SIZE.
	 */
	private void intentSizeChoiceActivity(String title, List<Dictionary> items,
			BigDecimal price) {
		Intent intent = new Intent(this, SizeChoiceActivity.class);
		intent.putParcelableArrayListExtra("size_dictionary",
				(ArrayList<Dictionary>) items);
		startActivityForResult(intent, REQUEST_CODE_CHOICE_SIZE);
	}

	/**
	 * 列表adapter
	 */
	class ListAdapter extends BaseAdapter {
		/**
		 * Row views are cached per position through SoftReferences, so getView ignores convertView
		 * and inflates only when a row was never built or its view was reclaimed by the garbage
		 * collector.
		 */
		private Map<Integer, SoftReference<View>> mViewCache = new HashMap<Integer, SoftReference<View>>();

		/*
		 * 从数据集合中取出SoftReference<View>根据Id放入map 参数: key：id values：View
		 * 的软引用类型
		 */
		public void put(Integer key, SoftReference<View> sView) {
			mViewCache.put(key, sView);
		}

		/*
		 * 根据Id移除map中对应的值 参数key：id
		 */
		public void remove(Integer key) {
			mViewCache.remove(key);
		}

		/**
		 * Position 0 is a header row, so the count is one more than the products; getItem gives
		 * null for it and product position − 1 otherwise. Example: three products make four rows,
		 * with row 2 showing product index 1.
		 */
		@Override
		public int getCount() {
			return mProductList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position > 0 ? mProductList.get(position - 1) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds or reuses the row view for a position, then fills it from the product and the
		 * editable flag current at this call.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			if (mViewCache.get(new Integer(position)) == null) {
				view = null;

			} else {
				view = mViewCache.get(new Integer(position)).get();
			}
			if (view == null) {
				view = LayoutInflater.from(ProductDetailActivity.this).inflate(
						R.layout.view_select_product_list_item, null);
				mViewCache.put(new Integer(position), new SoftReference<View>(
						view));
			}

			TextView tvColorAndSize = (TextView) view
					.findViewById(R.id.tv_color_and_size);
			final EditText etBarCode = (EditText) view
					.findViewById(R.id.et_barcode);
			final TextView tvBarcode = (TextView) view
					.findViewById(R.id.tv_barcode);
			View containerBarCode = view.findViewById(R.id.container_barcode);
			final EditText etStock = (EditText) view.findViewById(R.id.et_stock);
			ImageButton btnScan = (ImageButton) view.findViewById(R.id.btn_scan);
			TextView tvStock = (TextView) view.findViewById(R.id.tv_stock);

			// Row 0 is the header: fixed column titles on a colored background, with no listeners
			// attached.
			if (position == 0) {
				tvColorAndSize.setText("颜色规格");
				tvBarcode.setText("条码");
				tvStock.setText("库存");
				view.setBackgroundColor(Color.rgb(247, 158, 124));
			} else {
				// The scan button focuses this row's barcode field first, so onActivityResult
				// writes the scanned code into it.
				btnScan.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						etBarCode.requestFocus();
						Intent intent = new Intent(ProductDetailActivity.this,
								CaptureBarCodeForCreateProductActivity.class);
						startActivityForResult(intent, REQUEST_CODE_SCAN);
					}
				});

				// Barcode edits go straight into mProductList at position − 1, which is what
				// submitProduct sends.
				etBarCode.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						mProductList.get(position - 1).codebar = etBarCode
								.getText().toString();
					}
				});

				etStock.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						String stock = etStock.getText().toString();
						// An empty stock field leaves the stored amount unchanged.
						if (!TextUtil.isEmptyString(stock)) {
							mProductList.get(position - 1).stockAmount = Integer
									.parseInt(stock);
						}
					}
				});

				Product product = (Product) getItem(position);
				tvColorAndSize.setText(product.colorName + product.sizeName);

				// Read-only mode shows the texts and hides the barcode container and stock field;
				// edit mode does the reverse.
				if (!editable) {
					tvBarcode.setVisibility(View.VISIBLE);
					tvStock.setVisibility(View.VISIBLE);

					containerBarCode.setVisibility(View.GONE);
					etStock.setVisibility(View.GONE);
				} else {
					tvBarcode.setVisibility(View.GONE);
					tvStock.setVisibility(View.GONE);

					containerBarCode.setVisibility(View.VISIBLE);
					etStock.setVisibility(View.VISIBLE);
				}

				if (!TextUtil.isEmptyString(product.codebar)) {
					tvBarcode.setText(product.codebar);
					etBarCode.setText(product.codebar);
				}
				// Barcode and stock are written only when set, so a missing barcode or a stock of
				// 0 leaves the layout's own text.
				if (product.stockAmount != 0) {
					tvStock.setText(product.stockAmount + "");
					etStock.setText(product.stockAmount + "");
				}
			}
			return view;
		}
	}

	/**
	 * Edits a barcode in a dialog prefilled from et; OK copies it back and Cancel hides the
	 * keyboard. The dialog's scan button closes it and starts the scanner, whose result goes to
	 * whichever EditText then has focus.
	 */
	private void showBarCodeDialog(final EditText et) {
		final View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_barcode_input, null);
		final EditText etBarCode = (EditText) view.findViewById(R.id.et_barcode);
		etBarCode.setText(et.getText());
		Button btnScan = (Button) view.findViewById(R.id.btn_scan);

		mDialog = new QustomDialogBuilder(this).setTitle("输入条码")
				.setCustomView(view, this)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String barcode = etBarCode.getText().toString();
						et.setText(barcode);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						InputMethodManager imm = (InputMethodManager) ProductDetailActivity.this
								.getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
				}).show();

		btnScan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				Intent intent = new Intent(ProductDetailActivity.this,
						CaptureBarCodeForCreateProductActivity.class);
				startActivityForResult(intent, REQUEST_CODE_SCAN);
			}
		});
	}

	/**
	 * A new adapter brings an empty view cache, so every row is rebuilt with the current editable
	 * flag; the list is then resized to the full height of its rows.
	 */
	private void showProductList() {
		mAdapter = new ListAdapter();
		lvSelect.setAdapter(mAdapter);
		setListViewHeightBasedOnChildren(lvSelect);
	}

	private void showSelectedList(double price) {
		mAdapter = new ListAdapter();
		lvSelect.setAdapter(mAdapter);
		setListViewHeightBasedOnChildren(lvSelect);
	}

	/**
	 * Pairs every selected color with every selected size at the given price, so 2 colors and 3
	 * sizes make 6 products; ids, barcodes and stock stay empty for confirm to copy from matching
	 * existing rows.
	 */
	private List<Product> initialProductItemData(double price) {
		List<Product> selectedList = new ArrayList<Product>();
		for (Dictionary color : mSelectedColorList) {
			for (Dictionary size : mSelectedSizeList) {
				Product product = new Product();
				product.colorID = color.dataCode;
				product.colorName = color.dataName;
				product.sizeID = size.dataCode;
				product.sizeName = size.dataName;
				product.price = price;
				selectedList.add(product);
			}
		}
		return selectedList;
	}

	/**
	 * Measures each row unconstrained (measure(0, 0) means UNSPECIFIED) and sets the height to
	 * their sum plus the dividers between them. Example: four rows of 60 px with 2 px dividers
	 * give 60×4 + 2×3 = 246 px. Calling getView here also fills this adapter's view cache.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		android.widget.ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter != null) {
			int totalHeight = 0;
			for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()
																			// 返回数据项的数目
				View listItem = listAdapter.getView(i, null, listView);
				listItem.measure(0, 0); // 计算子项View 的宽高
				totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
			}

			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalHeight
					+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
			// listView.getDividerHeight()获取子项间分隔符占用的高度
			// params.height最后得到整个ListView完整显示需要的高度
			listView.setLayoutParams(params);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.create_product, menu);
		return true;
	}

	/**
	 * 上传图片
	 */
	private void uploadImage() {
		// Starts a multipart upload of mCaptureImagePath under a random UUID, with a progress
		// notification and the session cookie; results arrive at uploadReceiver. A request the
		// library refuses to start only shows a toast.
		final String serverUrlString = ServerURL.bgServerUrl
				+ "/api/file/upload";
		final UploadRequest request = new UploadRequest(this, UUID.randomUUID()
				.toString(), serverUrlString);
		request.addFileToUpload(mCaptureImagePath, "123", "testcqz.jpg",
				"application/octet-stream");
		request.addParameter("postfix", ".jpg");
		request.setNotificationConfig(R.drawable.kaidan_logo,
				getString(R.string.app_name), getString(R.string.uploading),
				getString(R.string.upload_success),
				getString(R.string.upload_error), false);
		String srcCookie = (String) ((MyApplication) getApplication())
				.getArg("cookie");
		if (srcCookie != null && !"".equals(srcCookie)) {
			request.addHeader("Cookie", srcCookie);
		}
		try {
			UploadService.startUpload(request);
		} catch (final Exception exc) {
			Toast.makeText(
					ProductDetailActivity.this,
					"Malformed upload request. "
							+ exc.getLocalizedMessage(), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Only RESULT_OK results are handled. Code 0, from the image picker, previews the chosen image
	 * and uploads it at once; unless a save is waiting, that upload only updates imageName. A scan
	 * result is typed into the EditText that currently holds focus.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == REQUEST_CODE_CAMERA) {
				mCaptureImagePath = data.getStringExtra("selected_avater");
				if (!TextUtil.isEmptyString(mCaptureImagePath)) {
					uploadImage();
				}

				Uri imgUri = data.getParcelableExtra("selected_avater_uri");
				ivProductImage.setImageURI(imgUri);
			} else if (requestCode == REQUEST_CODE_SCAN) {
				String barCode = data.getStringExtra("result");
				View etView = rootView.findFocus();
				if (etView instanceof EditText) {
					EditText etBarCode = (EditText) etView;
					etBarCode.setText(barCode);
				}
			}
		}
	}

	/**
	 * Copies the stream into the file in 1024-byte chunks until read returns -1, then closes both
	 * streams; failures are only printed.
	 */
	private void inputstreamtofile(InputStream ins, File file) {
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			int bytesRead = 0;
			byte[] buffer = new byte[1024];
			while ((bytesRead = ins.read(buffer, 0, 1024)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (ins != null) {
					ins.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Upload events reach this activity only while it is resumed, between this register and
		// the unregister in onPause.
		uploadReceiver.register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		uploadReceiver.unregister(this);
	}

	/**
	 * For colors or sizes, replaces the selection and shows it; once both are non-empty, the rows
	 * are rebuilt as their cross product, copying id, barcode, image, price, stock and style from
	 * existing rows whose colorID and sizeID match by ==. Unmatched combinations start empty and
	 * rows of removed choices are dropped. Example: adding size L to red/S keeps red/S with its
	 * data and adds an empty red/L.
	 */
	@Override
	public void confirm(int requestCode, List<Dictionary> selectedList) {
		switch (requestCode) {
		case ChoiceDialogFragment.REQUEST_CODE_SELECT_COLOR:
			mSelectedColorList.clear();
			mSelectedColorList.addAll(selectedList);
			setTextFromList(tvColor, mSelectedColorList);
			if (mSelectedColorList.size() > 0 && mSelectedSizeList.size() > 0) {
				List<Product> selectedProductList = initialProductItemData(price);
				for (int i = 0; i < selectedProductList.size(); i++) {
					for (int j = 0; j < mProductList.size(); j++) {
						Product selectedPro = selectedProductList.get(i);
						Product srcPro = mProductList.get(j);
						if (selectedPro.colorID == srcPro.colorID
								&& selectedPro.sizeID == srcPro.sizeID) {
							selectedPro.codebar = srcPro.codebar;
							selectedPro.id = srcPro.id;
							selectedPro.image = srcPro.image;
							selectedPro.price = srcPro.price;
							selectedPro.stockAmount = srcPro.stockAmount;
							selectedPro.styleId = srcPro.styleId;
						}
					}
				}
				mProductList = selectedProductList;
				showSelectedList(price);
			}
			break;
		case ChoiceDialogFragment.REQUEST_CODE_SELECT_SIZE:
			mSelectedSizeList.clear();
			mSelectedSizeList.addAll(selectedList);
			setTextFromList(tvSize, mSelectedSizeList);
			if (mSelectedColorList.size() > 0 && mSelectedSizeList.size() > 0) {
				List<Product> selectedProductList = initialProductItemData(price);
				for (int i = 0; i < selectedProductList.size(); i++) {
					for (int j = 0; j < mProductList.size(); j++) {
						Product selectedPro = selectedProductList.get(i);
						Product srcPro = mProductList.get(j);
						if (selectedPro.colorID == srcPro.colorID
								&& selectedPro.sizeID == srcPro.sizeID) {
							selectedPro.codebar = srcPro.codebar;
							selectedPro.id = srcPro.id;
							selectedPro.image = srcPro.image;
							selectedPro.price = srcPro.price;
							selectedPro.stockAmount = srcPro.stockAmount;
							selectedPro.styleId = srcPro.styleId;
						}
					}
				}
				mProductList = selectedProductList;
				showSelectedList(price);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void confirmSingleChoice(int requestCode, Dictionary selectedDictionary) {
		// The tag is what submitProduct sends as classID; categoryDictionary keeps the loaded
		// category.
		if (requestCode == ChoiceSingleDialogFragment.REQUEST_CODE_SELECT_CATEGORY) {
			tvCategory.setTag(selectedDictionary);
			tvCategory.setText(selectedDictionary.dataName);
		}
	}

	/**
	 * Receives progress and results of uploads started by uploadImage and, when a save started the
	 * upload, submits the product afterwards.
	 */
	private final AbstractUploadServiceReceiver uploadReceiver = new AbstractUploadServiceReceiver() {

		@Override
		public void onProgress(final String uploadId, final int progress) {
			// The bar shows the progress value reported for the upload; completion and error reset
			// it to 0.
			pbUploadProgress.setProgress(progress);
			Log.i(TAG, "The progress of the upload with ID " + uploadId
					+ " is: " + progress);
		}

		@Override
		public void onError(final String uploadId, final Exception exception) {
			pbUploadProgress.setProgress(0);
			final String message = "Error in upload with ID: "
					+ uploadId
					+ ". "
					+ exception.getLocalizedMessage();
			Log.e(TAG, message, exception);
			Toast.makeText(ProductDetailActivity.this,
					exception.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			// The save button has already left edit mode: the other edits are still submitted,
			// with the image name held before, as after an upload the server refused.
			if (isConfirmClick && price != 0) {
				submitProduct(styleId, productName, price, imageName);
			}
			isConfirmClick = false;
		}

		@Override
		public void onCompleted(final String uploadId,
				final int serverResponseCode,
				final String serverResponseMessage, final String data) {

			pbUploadProgress.setProgress(0);
			final String message = "Upload with ID " + uploadId
					+ " is completed: " + serverResponseCode + ", "
					+ serverResponseMessage + "," + data;
			Log.i(TAG, message);

			// Read fresh from the edit field into a local that shadows the field; an empty name
			// stops here without submitting.
			String productName = etProductName.getText().toString();
			if (TextUtil.isEmptyString(productName)) {
				Toast.makeText(ProductDetailActivity.this, "请输入商品名称！",
						Toast.LENGTH_SHORT).show();
				return;
			} else {
				// Only a "resultcode" of 1001 in the upload response body takes the file name; a
				// reply without one, such as a front server's error page, keeps the old name.
				String resultCode = JsonUtil.getJsonValueByKey(data, "resultcode");
				if ("1001".equals(resultCode)) {
					String resultMessage = JsonUtil.getJsonValueByKey(data,
							"resultmsg");
					String dataJSON = JsonUtil.getJsonValueByKey(data, "data");
					FileName fileName = JsonUtil.toObject(dataJSON,
							FileName.class);
					imageName = fileName.filename;
				}
				// A zero price clears the flag and skips the submit; otherwise the product is sent
				// with the new file name or, when the reply carried none, the one held before.
				if (isConfirmClick) {
					if (price == 0) {
						isConfirmClick = false;
						return;
					}
					submitProduct(styleId, productName, price, imageName);
				}
				isConfirmClick = false;
			}
		}
	};

	@Override
	public void responseSuccessForAutoLogin(String response) {
		// Replays the action recorded by the last caller, using the current field values; 0 or any
		// other value does nothing.
		switch (pendingAction) {
		case 1:
			submitProduct(styleId, productName, price, imageName);
			break;
		case 2:
			getColorDictionary(price);
			break;
		case 3:
			getSizeDictionary(price);
			break;
		case 4:
			getCategoryDictionary(price);
			break;
		default:
			break;
		}
	}
}
