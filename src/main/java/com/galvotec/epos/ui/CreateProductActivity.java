/*
 * Collects a new product's name, price, optional image, category, colours and sizes, and posts it
 * to the server as one style with one or more SKU rows. Colour, size and category lists come from
 * the data-dictionary endpoint and open in choice fragments, whose confirm callbacks store the
 * picks. Colour and size picks rebuild mProductItemList as a cross product, and ListAdapter writes
 * each row's barcode and stock edits back into it. With an image, confirming uploads first and
 * uploadReceiver submits on completion. A "<session_time_out>" reply triggers automatic login,
 * after which the step in pendingAction is replayed.
 */
package com.galvotec.epos.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alexbbb.uploadservice.AbstractUploadServiceReceiver;
import com.alexbbb.uploadservice.UploadRequest;
import com.alexbbb.uploadservice.UploadService;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.makeramen.RoundedImageView;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataJsonRequestNotReturnCookie;
import com.galvotec.epos.http.DataRequest;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.model.CreateProductItem;
import com.galvotec.epos.model.Dictionary;
import com.galvotec.epos.model.FileName;
import com.galvotec.epos.model.Product;
import com.galvotec.epos.model.StyleDetail;
import com.galvotec.epos.model.StylesHasImagePath;
import com.galvotec.epos.util.DialogUtil;
import com.galvotec.epos.util.JsonUtil;
import com.galvotec.epos.util.TextUtil;
import com.galvotec.epos.view.QustomDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both choice listener interfaces so the fragments added by showChoiceDialogFragment
 * report back through confirm and confirmSingleChoice. It also implements HttpUtil.IAutoLogin, so
 * the re-login started on a session timeout calls back into responseSuccessForAutoLogin.
 */
public class CreateProductActivity extends ExitFragmentActivity implements
		ChoiceDialogFragment.ColorChoiceDialogListener,ChoiceSingleDialogFragment.ChoiceSingleDialogListener,HttpUtil.IAutoLogin {
	private static final String TAG = "CreateProductActivity";
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult branches only on
	 * REQUEST_CODE_GET_IMAGE and REQUEST_CODE_SCAN.
	 */
	private static final int REQUEST_CODE_GET_IMAGE = 0;
	private static final int REQUEST_CODE_GALLERY = 1;
	private static final int REQUEST_CODE_CAMERA = 0;	
	private static final int REQUEST_CODE_SCAN = 4;
	private static final int REQUEST_CODE_CHOICE_COLOR = 2;
	private static final int REQUEST_CODE_CHOICE_SIZE = 3;
	private View containerBarcode;
	private EditText etBarCode;
	private TextView tvBarcode;
	private EditText etStock;  
	private ProgressBar pbUploadProgress;

	private RoundedImageView ivProductImage;//选择图片
	private EditText etProductName ,etProductPrice;//商品信息与价格
	private TextView tvCategory, tvColor,tvSize;//商品分类dictionary
	
	private View rootView;//View文件

	private ListView lvSelect;//选择框
	private ListAdapter mAdapter;
	

	private Dialog mDialogLoading;//加载框
	
	/**
	 * One CreateProductItem per SKU row. initialProductItemData rebuilds it, the adapter's text
	 * watchers edit it in place, and submitProduct serialises it into the products array. The
	 * adapter indexes it as position-1 because row 0 is a header.
	 */
	private List<CreateProductItem> mProductItemList = new ArrayList<CreateProductItem>();//保留创建商品信息
	/**
	 * mColorList and mSizeList hold the full dictionaries from the server, and the mSelected lists
	 * hold the user's current picks. Each confirm replaces a selected list instead of merging into
	 * it, and the list is handed to the next dialog as "selected_dictionary".
	 */
	private List<Dictionary> mSelectedColorList = new ArrayList<Dictionary>();//从服务器获取颜色集合、选择颜色集合、尺码
	private List<Dictionary> mSelectedSizeList = new ArrayList<Dictionary>();
	private List<Dictionary> mColorList = new ArrayList<Dictionary>();	
	private List<Dictionary> mSizeList = new ArrayList<Dictionary>();

	/**
	 * Local path of the chosen image. A non-empty value makes the confirm button upload first
	 * instead of submitting directly.
	 */
	private String mCaptureImagePath;//图片路径	
	private AlertDialog mDialog;
	
	/**
	 * Set only by the confirm button just before uploadImage, so onCompleted submits the product
	 * only for that upload. An upload started straight after picking an image records the filename
	 * and nothing more.
	 */
	private boolean isConfirmClick = false;//选择是否确认
	/**
	 * Starts true and is cleared for good as soon as the colour or size button is pressed, even if
	 * that dialog is then dismissed without a choice.
	 */
	private boolean isSingleSKU = true;
	
	/**
	 * Last price parsed by a selector button or by confirm. The upload receiver and the auto-login
	 * replay reuse it, and the receiver returns without submitting while it is still null.
	 */
	private BigDecimal price;

	/**
	 * productName and filename are saved by submitProduct so responseSuccessForAutoLogin can
	 * repeat the same submit. The upload receiver also overwrites both.
	 */
	private String productName;
	private String filename;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_product);

		// Assigned on create, before initialWidget wires any handler that can start an upload.
		UploadService.NAMESPACE = "com.galvotec.epos";

		initialWidget();
	}



	/**
	 * Looks up the views and wires focus highlighting, scanning, image selection, the three
	 * selectors and confirm, then sets the upload bar to 0 of 100. rootView is the decor view, so
	 * onActivityResult can find whichever EditText has focus when a scan result comes back.
	 */
	private void initialWidget() {
		rootView = getWindow().getDecorView();
		// Shared by the three dictionary requests. Each one shows it on entry and dismisses it
		// from its success or error path.
		mDialogLoading = DialogUtil.createLoadingDialog(this, "正在加载数据...请稍候");
		
		ImageButton btnBack =(ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("添加宝贝");

		final View containerProductName = findViewById(R.id.container_product_name);
		final View containerProductPrice = findViewById(R.id.container_product_price);
		containerBarcode = findViewById(R.id.container_barcode);
		final View containerStock = findViewById(R.id.container_stock);

		pbUploadProgress = (ProgressBar) findViewById(R.id.pb_upload_progress);
		
		ivProductImage = (RoundedImageView) findViewById(R.id.iv_product_image);//商品图片
		etProductName = (EditText) findViewById(R.id.et_product_name);//商品名称
		etProductPrice = (EditText) findViewById(R.id.et_product_price);//商品价格
		
		tvBarcode = (TextView)findViewById(R.id.tv_barcode);//商品条码
		etBarCode = (EditText) findViewById(R.id.et_barcode);
		etStock = (EditText) findViewById(R.id.et_stock);//库存
		
		tvColor = (TextView) findViewById(R.id.tv_color);//颜色
		tvSize = (TextView) findViewById(R.id.tv_size);//尺码
		tvCategory = (TextView) findViewById(R.id.tv_category);//分类
		
		lvSelect = (ListView) findViewById(R.id.lv_select);//lvSelect框
		ImageButton btnScan = (ImageButton) findViewById(R.id.btn_scan);//扫条形码
		
		// Each input container switches between the focused and unfocused drawable as its field
		// gains or loses focus. The price, barcode and stock fields below follow the same pattern.
		etProductName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					containerProductName.setBackgroundResource(R.drawable.input_focused);
				} else {
					containerProductName.setBackgroundResource(R.drawable.input_unfocused);
				}
			}
		});
		
		etProductPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					containerProductPrice.setBackgroundResource(R.drawable.input_focused);
				} else {
					containerProductPrice.setBackgroundResource(R.drawable.input_unfocused);
				}
			}
		});
		
		etBarCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					containerBarcode.setBackgroundResource(R.drawable.input_focused);
				} else {
					containerBarcode.setBackgroundResource(R.drawable.input_unfocused);
				}
			}
		});
		
		// Focus is moved to the page barcode field before scanning, because onActivityResult
		// writes the scanned code into whichever EditText holds focus.
		btnScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etBarCode.requestFocus();
				Intent intent = new Intent(CreateProductActivity.this,CaptureBarCodeForCreateProductActivity.class);
				startActivityForResult(intent,REQUEST_CODE_SCAN);
			}
		});
				
		etStock.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					containerStock.setBackgroundResource(R.drawable.input_focused);
				} else {
					containerStock.setBackgroundResource(R.drawable.input_unfocused);
				}
			}
		});
		
		// SelectAvaterActivity returns both a path and a Uri. onActivityResult uses the path for
		// the upload and the Uri for the preview.
		ivProductImage.setOnClickListener(new View.OnClickListener() {//选择产品图片
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CreateProductActivity.this,SelectAvaterActivity.class);
				startActivityForResult(intent, REQUEST_CODE_GET_IMAGE);
			}
		});
		


		ImageButton btnSelectCategory = (ImageButton) findViewById(R.id.btn_select_category);
		btnSelectCategory.setOnClickListener(new View.OnClickListener() {//选择分类
			@Override
			public void onClick(View v) {
				// Hides the page barcode field if it is still empty, leaving barcode entry to the
				// per-SKU rows.
				hideBarCodeEditText();
				String priceStr = etProductPrice.getText().toString();
				if (TextUtil.isEmptyString(priceStr)) {
					Toast.makeText(CreateProductActivity.this, "价格不能为空", Toast.LENGTH_SHORT).show();
				}	else {
					// Each selector button validates the price format first, so text that is not
					// a number shows a toast instead of reaching Double.parseDouble.
					if (TextUtil.isNumber(priceStr) || TextUtil.isDouble(priceStr)) {
						// The text is parsed as a double and then converted with
						// BigDecimal.valueOf, which goes through Double.toString, so "12.5"
						// becomes 12.5.
						double priceDouble = Double.parseDouble(priceStr);
						price = BigDecimal.valueOf(priceDouble);
						getCategoryDictionary(price);
					} else {
						Toast.makeText(CreateProductActivity.this, "价格格式不合法", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		ImageButton btnSelectColor = (ImageButton) findViewById(R.id.btn_select_color);
		btnSelectColor.setOnClickListener(new View.OnClickListener() {//选择颜色
			@Override
			public void onClick(View v) {
				// Clearing isSingleSKU here means the page-level barcode and stock are sent only
				// while no SKU rows exist.
				isSingleSKU = false;
				hideBarCodeEditText();
				String priceStr = etProductPrice.getText().toString();
				if (TextUtil.isEmptyString(priceStr)) {
					Toast.makeText(CreateProductActivity.this, "价格不能为空", Toast.LENGTH_SHORT).show();
				}	else if (TextUtil.isNumber(priceStr) || TextUtil.isDouble(priceStr)) {
					double priceDouble = Double.parseDouble(priceStr);
					price = BigDecimal.valueOf(priceDouble);
					getColorDictionary(price);
				} else {
					Toast.makeText(CreateProductActivity.this, "价格格式不合法", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		ImageButton btnSelectSize = (ImageButton) findViewById(R.id.btn_select_size);
		btnSelectSize.setOnClickListener(new View.OnClickListener() {//选择尺码
			@Override
			public void onClick(View v) {
				isSingleSKU = false;
				hideBarCodeEditText();
				String priceStr = etProductPrice.getText().toString();
				if (TextUtil.isEmptyString(priceStr)) {
					Toast.makeText(CreateProductActivity.this, "价格不能为空", Toast.LENGTH_SHORT).show();
				}	else if (TextUtil.isNumber(priceStr) || TextUtil.isDouble(priceStr)) {
					double priceDouble = Double.parseDouble(priceStr);
					price = BigDecimal.valueOf(priceDouble);
					getSizeDictionary(price);
				} else {
					Toast.makeText(CreateProductActivity.this, "价格格式不合法", Toast.LENGTH_SHORT).show();
				}
			}
		});
		Button btnConfirm = (Button) findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {//完成
			@Override
			public void onClick(View v) {
				// The name is checked before the price, so one toast at a time reports the first
				// missing field.
				String productPrice = etProductPrice.getText().toString();

				String productName = etProductName.getText().toString();//点击完成前判断是否有商品名称
				if (TextUtil.isEmptyString(productName)) {
					Toast.makeText(CreateProductActivity.this, "请输入商品名称！", Toast.LENGTH_SHORT).show();
					return ;
				}
				



				if (TextUtil.isEmptyString(productPrice)) {//点击完成前判断是否有商品价格
					Toast.makeText(CreateProductActivity.this, "请输入商品价格！", Toast.LENGTH_SHORT).show();
					return ;
				} else {
					try {
						// Confirm parses with new BigDecimal, which keeps the scale as typed, so
						// "12.50" stays 12.50. Text that is not a number throws and is caught
						// below.
						price = new BigDecimal(productPrice);
					} catch (NumberFormatException e) {
						Toast.makeText(CreateProductActivity.this, "请输入正确格式的价格", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				// Submission is deferred here: isConfirmClick tells uploadReceiver.onCompleted to
				// call submitProduct with the uploaded file name.
				if (!TextUtil.isEmptyString(mCaptureImagePath)) {//判断是否选择产品图片
					isConfirmClick = true;
					uploadImage();//有
				} else {
					//没有图片
					price = new BigDecimal(productPrice);
					// An empty filename tells submitProduct to leave imageNames out of the body.
					submitProduct(productName, price,"");
				}
				
			}
		});
		
		pbUploadProgress.setMax(100);
		pbUploadProgress.setProgress(0);
	}

	/**
	 * Only an empty barcode hides the container, label and field; a barcode that has been typed or
	 * scanned stays visible.
	 */
	private void hideBarCodeEditText() {//隐藏商品条码
		String barcode = etBarCode.getText().toString();
		if (TextUtil.isEmptyString(barcode)) {
			containerBarcode.setVisibility(View.GONE);
			tvBarcode.setVisibility(View.GONE);
			etBarCode.setVisibility(View.GONE);
		}
	}

	/**
	 * Records which request to replay after automatic login: 1 submit, 2 colours, 3 sizes, 4
	 * category. Each request method sets it on entry, so only the most recently started request is
	 * replayed.
	 */
	private int pendingAction;
	
	/**
	 * Builds the JSON body and POSTs it with the stored cookie. The body holds styleName, price,
	 * classID from the category tag when one exists, imageNames when filename is non-empty, and a
	 * products array. Example: colour Red with sizes S and M gives two product objects, each with
	 * its own codebar, sizeID, colorID, price, stockAmount and names.
	 */
	private void submitProduct(String productName, BigDecimal price,String filename){
		pendingAction=1;
		// 保存参数，自动登录后重试时使用
		this.productName = productName;
		this.filename = filename;
		
		final Dialog dd = DialogUtil.createLoadingDialog(this, "正在添加宝贝..。请稍候");
		dd.show();
		final MyApplication app=(MyApplication) getApplication();
		String url = ServerURL.bgServerUrl + "/api/product/create";
		
		// The tag is set by confirmSingleChoice. It is null until a category is chosen, and in
		// that case classID is omitted.
		Dictionary dicCatevory = (Dictionary) tvCategory.getTag() ;
		//把商品信息 提交给服务器
		Map<String,String> params = new HashMap<String,String>();//创建HashMap
		params.put("styleName", productName);//商品的名称
		params.put("price", price+"");//商品的价格
		if (dicCatevory!=null) {
			params.put("classID", dicCatevory.dataCode+"");//商品的类目
		}
		JSONObject jsonRequest = new JSONObject(params);//转换成JSONObject

		// A non-empty filename becomes a one-element imageNames array, for example ["abc.jpg"].
		if(!"".equals(filename)){//不等于""
			JSONArray imageArr = new JSONArray();
			imageArr.put(filename);//作为下标添加值
		try {
			jsonRequest.put("imageNames", imageArr);//作为key=imageNames，存放到jsonRequest对象里面
			} catch (JSONException e1) {
			e1.printStackTrace();
		}	
	}

		
		JSONArray array = new JSONArray();
		// Row fields are written in order inside one try, so a JSONException drops only that row
		// from the array.
		for(int i=0; i<mProductItemList.size();i++){
			JSONObject obj = new JSONObject();
			CreateProductItem pro = mProductItemList.get(i);
			try {
				obj.put("codebar", pro.codebar);
				obj.put("sizeID",pro.sizeID );//尺寸
				obj.put("colorID", pro.colorID);//颜色
				obj.put("price", pro.price);//价格
				obj.put("stockAmount", pro.stockAmount);//存储量
				obj.put("colorName", pro.colorName);//颜色名字
				obj.put("sizeName", pro.sizeName);//尺码名字
				array.put(obj);//添加到jsonarray
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		
		
		// In single-SKU mode, or when the colour and size buttons were pressed but nothing was
		// chosen, codebar and stockAmount are added only when their fields are non-empty. Stock
		// is sent as the raw text string, not as a number.
		if (isSingleSKU || mProductItemList.isEmpty()) {
			String barCode = etBarCode.getText().toString();//条码
			String stock = etStock.getText().toString();//库存
			JSONObject obj = new JSONObject();
			try {
				// Zero colour and size ids mark the single default SKU, matching the 0 ids that
				// initialProductItemData gives to default rows.
				obj.put("sizeID",0 );
				obj.put("colorID", 0);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (!TextUtil.isEmptyString(barCode)) {
				try {
					obj.put("codebar",barCode );
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (!TextUtil.isEmptyString(stock)) {
				try {
					obj.put("stockAmount",stock );
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			array.put(obj);
		}
		
		try {
			jsonRequest.put("products", array);//设置 选择的信息
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The request takes the JSON body and delivers the reply as a String. Its anonymous
		// subclass adds a Cookie header only when MyApplication holds a non-empty cookie. The
		// dialog dd is dismissed in the error listener here, or inside
		// responseSuccessForSubmitProduct on success.
		DataJsonRequestNotReturnCookie request = new DataJsonRequestNotReturnCookie(
				Request.Method.POST,//请求的方式
				url,//请求路径
				jsonRequest,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// 接受到数据 用户刷新数据
						responseSuccessForSubmitProduct(response,dd);
					}
				}, new Response.ErrorListener() {//有异常
					@Override
					public void onErrorResponse(VolleyError error) {
						// Shows the Volley error message and closes the loading dialog, so the
						// user can press confirm again.
						Toast.makeText(CreateProductActivity.this,
								error.getMessage(), Toast.LENGTH_SHORT).show();
						dd.dismiss();
					}
				}) {
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						HashMap<String, String> headers = new HashMap<String, String>();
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
	 * A reply of exactly "<session_time_out>" starts an automatic login with the stored
	 * credentials instead of parsing; the retry opens a loading dialog of its own. Any other
	 * reply is treated as the created style: it is copied into a StyleDetail and returned to the
	 * caller as the "styles" extra with RESULT_OK.
	 */
	private void responseSuccessForSubmitProduct(String response,Dialog dd) {
	//session 无效 用户自动登录
		if ("<session_time_out>".equals(response)) {//会话无效
			// 其他的 请求重试
			dd.dismiss();
			// Passing this as the callback routes a successful login to
			// responseSuccessForAutoLogin, where pendingAction still equals 1.
			String[] loginMsg = PreferencesUtil.getLoginMsg(this);
			new HttpUtil().loginBefore(this, loginMsg[0], loginMsg[1],this);		
		} else {//会话有效
			// The style arrives with imageNames and products as JSON strings, and these are
			// converted to lists before being copied field by field into StyleDetail.
			StylesHasImagePath style = JsonUtil.toObject(response,StylesHasImagePath.class);// 商品属性字符串
			
			List<String> imageNames = JsonUtil.toJsonStrList(style.imageNames);
			List<Product> productList = JsonUtil.toObjectList(style.products,Product.class);
			StyleDetail styleDetail = new StyleDetail();
			
			
			styleDetail.classID=style.classID;
			styleDetail.className=style.className;
			styleDetail.id=style.id;
			styleDetail.imageNames=imageNames;
			styleDetail.imagePath=style.imagepath;
			styleDetail.isSale=style.isSale;
			styleDetail.price=style.price;
			styleDetail.products=productList;
			styleDetail.shortCode=style.shortCode;
			styleDetail.stockAmount=style.stockAmount;
			styleDetail.styleName=style.styleName;
			styleDetail.styleCode=style.styleCode;
			styleDetail.sysNodeId=style.sysNodeId;
			
			Toast.makeText(this, "创建成功", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.putExtra("styles", styleDetail);
			// The result is set before finish, so the caller receives the StyleDetail in the
			// "styles" extra together with RESULT_OK.
			setResult(RESULT_OK, intent);
			dd.dismiss();
			finish();
		}
	}

	private void insertStyle(StyleDetail style) {

	}
	/**
	 * Creates the empty target file first and stores its path in mCaptureImagePath before the
	 * camera starts, so the path is already set when the camera returns.
	 */
	private void captureImgFromCamera() {//拍照
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File file = createFile();
		Uri output = Uri.fromFile(file);
		mCaptureImagePath = file.getAbsolutePath();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);//为其设置附加内容
		intent.putExtra("orientation", 0);
		startActivityForResult(intent, REQUEST_CODE_CAMERA); //为Activity设置intent
	}

	/**
	 * Opens a content picker limited to the image MIME types.
	 */
	private void chooseImageFromGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_CODE_GALLERY);
	}



	/**
	 * Builds the path EPos_IMG/img/img_ followed by the current milliseconds and .jpg under
	 * external storage, creating both directories if needed. A failure in createNewFile is only
	 * logged, and the File is still returned.
	 */
	private File createFile() {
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
	 * GETs the colour dictionary, class code 1_COLOR, with the stored cookie. A normal reply fills
	 * mColorList and opens the multi-choice fragment. A "<session_time_out>" reply starts
	 * automatic login, and the replay runs with pendingAction 2.
	 */
	private void getColorDictionary(final BigDecimal price) {
		pendingAction=2;
		mDialogLoading.show();
		

		final MyApplication app=(MyApplication) getApplication();
		String url = ServerURL.bgServerUrl + "/api/system/datadicdtl?" + "dataClassCode" + "="
				+ "1_COLOR";
		DataRequest request = new DataRequest(
				Request.Method.GET,
				url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if("<session_time_out>".equals(response)){
							String[] loginMsg=	PreferencesUtil.getLoginMsg(CreateProductActivity.this);
							new HttpUtil().loginBefore(CreateProductActivity.this, loginMsg[0], loginMsg[1],CreateProductActivity.this);
						}else{
							responseSuccessForGetColorDictionary(price, response);
							mDialogLoading.dismiss();	
						}
						
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(CreateProductActivity.this,error.getMessage(), Toast.LENGTH_SHORT).show();
						mDialogLoading.dismiss();
					}
				}){
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						HashMap<String, String> headers = new HashMap<String, String>();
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
	 * Expects the reply as JSON followed by a "<cookies>" marker. Only the part before the marker
	 * is parsed, but element [1] is read, so the marker must be present. The datadicdtls value
	 * replaces mColorList.
	 */
	private void responseSuccessForGetColorDictionary(BigDecimal  price,
			String response) {

		String respon=response.split("<cookies>")[0];
		String s = response.split("<cookies>")[1];
		String dataDic = JsonUtil.getJsonValueByKey(respon,"datadicdtls");
		mColorList.clear();
		mColorList.addAll(JsonUtil.toObjectList(dataDic,Dictionary.class));
		
		showChoiceDialogFragment(ChoiceDialogFragment.REQUEST_CODE_SELECT_COLOR,mColorList, mSelectedColorList, price.doubleValue(),true);
	}


	/**
	 * Mirrors getColorDictionary for class code 1_SIZE and pendingAction 3, except that the reply
	 * is parsed inline and the multi-choice dialog opens before the loading dialog is dismissed.
	 */
	private void getSizeDictionary(final BigDecimal price) {
		pendingAction=3;
		mDialogLoading.show();
		final MyApplication app=(MyApplication) getApplication();
		String url = ServerURL.bgServerUrl + "/api/system/datadicdtl?" + "dataClassCode" + "="
				+ "1_SIZE";
		DataRequest request = new DataRequest(
				Request.Method.GET,
				url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if("<session_time_out>".equals(response)){
							String[] loginMsg=	PreferencesUtil.getLoginMsg(CreateProductActivity.this);
							new HttpUtil().loginBefore(CreateProductActivity.this, loginMsg[0], loginMsg[1],CreateProductActivity.this);
						}else{
							String respon=response.split("<cookies>")[0];//Request.Method.GET传过来的json
							String s = response.split("<cookies>")[1];
							String dataDic = JsonUtil.getJsonValueByKey(respon,"datadicdtls");//获取datadicdtls json
							mSizeList.clear();//删除
							mSizeList.addAll(JsonUtil.toObjectList(dataDic,Dictionary.class));//添加从服务器上获得信息
							
							showChoiceDialogFragment(ChoiceDialogFragment.REQUEST_CODE_SELECT_SIZE,mSizeList, mSelectedSizeList, price.doubleValue(),true);
							
							mDialogLoading.dismiss();
						}
						
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(CreateProductActivity.this,error.getMessage(), Toast.LENGTH_SHORT).show();
						mDialogLoading.dismiss();
					}
				}){
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						HashMap<String, String> headers = new HashMap<String, String>();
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
	 * Same request pattern for class code 1_CLASS and pendingAction 4, but the result opens the
	 * single-choice fragment.
	 */
	private void getCategoryDictionary(final BigDecimal price) {
		pendingAction=4;
		mDialogLoading.show();

		final MyApplication app=(MyApplication) getApplication();
		String url = ServerURL.bgServerUrl + "/api/system/datadicdtl?" + "dataClassCode" + "="
				+ "1_CLASS";
		DataRequest request = new DataRequest(
				Request.Method.GET,
				url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if("<session_time_out>".equals(response)){
							String[] loginMsg=	PreferencesUtil.getLoginMsg(CreateProductActivity.this);
							new HttpUtil().loginBefore(CreateProductActivity.this, loginMsg[0], loginMsg[1],CreateProductActivity.this);
						}else{

							responseSuccessForGetCategoryDictionary(price,response);
							mDialogLoading.dismiss();	
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(CreateProductActivity.this,
								error.getMessage(), Toast.LENGTH_SHORT).show();
						mDialogLoading.dismiss();
					}
				}){
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						HashMap<String, String> headers = new HashMap<String, String>();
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
	 * The category list is kept only for the dialog. The current choice is read back from
	 * tvCategory's tag and passed as the preselection, which may be null.
	 */
	private void responseSuccessForGetCategoryDictionary(
			BigDecimal price, String response) {
		String respon=response.split("<cookies>")[0];
		String s = response.split("<cookies>")[1];

		String dataDic = JsonUtil.getJsonValueByKey(respon, "datadicdtls");

		List<Dictionary> categoryList = JsonUtil.toObjectList(dataDic, Dictionary.class);//获取字典
		Dictionary selectedCategory = (Dictionary) tvCategory.getTag();

		showChoiceDialogFragment(ChoiceSingleDialogFragment.REQUEST_CODE_SELECT_CATEGORY,categoryList,selectedCategory, price.doubleValue(),false);


	}

	/**
	 * Adds the fragment into android.R.id.content on the back stack, so Back pops it. The item
	 * list goes under "color_dictionary" whether it holds colours or sizes, and the current picks
	 * go under "selected_dictionary". The casts require both lists to be ArrayList instances.
	 */
	private void showChoiceDialogFragment(int requestCode,List<Dictionary> items, List<Dictionary> selectedItems, double price,boolean isMultiChoice) {//显示选择框
		FragmentManager fm = getSupportFragmentManager();
		DialogFragment df = null;
		if (isMultiChoice) {
			df = new ChoiceDialogFragment();
		} else {
			df = new ChoiceSingleDialogFragment();
		}
		Bundle args = new Bundle();
		args.putInt("request_code", requestCode);
		args.putParcelableArrayList("color_dictionary", (ArrayList<? extends Parcelable>) items);//有写构造Parcelable，信息列表集合
		args.putParcelableArrayList("selected_dictionary", (ArrayList<? extends Parcelable>) selectedItems);//选择的集合
		df.setArguments(args);
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);//打开动画
		transaction.add(android.R.id.content, df).addToBackStack(null).commit();
	}
	/**
	 * Single-selection variant: the chosen Dictionary, possibly null, is passed as the
	 * "selected_category" Parcelable.
	 */
	private void showChoiceDialogFragment(int requestCode,List<Dictionary> items, Dictionary selectedItem, double price,boolean isMultiChoice) {//显示选择框
		FragmentManager fm = getSupportFragmentManager();
		DialogFragment df = null;
		if (isMultiChoice) {
			df = new ChoiceDialogFragment();
		} else {
			df = new ChoiceSingleDialogFragment();
		}
		Bundle args = new Bundle();
		args.putInt("request_code", requestCode);
		args.putParcelableArrayList("color_dictionary", (ArrayList<? extends Parcelable>) items);//有写构造Parcelable，信息列表集合
		args.putParcelable("selected_category", selectedItem);//选择的分类
		df.setArguments(args);
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);//打开动画
		transaction.add(android.R.id.content, df).addToBackStack(null).commit();
	}
	
	/**
	 * Variant that passes only the item list and no preselection.
	 */
	private void showChoiceDialogFragment(int requestCode,List<Dictionary> items, BigDecimal price,boolean isMultiChoice) {//显示选择框
		FragmentManager fm = getSupportFragmentManager();
		DialogFragment df = null;
		if (isMultiChoice) {
			df = new ChoiceDialogFragment();
		} else {
			df = new ChoiceSingleDialogFragment();
		}
		Bundle args = new Bundle();
		args.putInt("request_code", requestCode);
		args.putParcelableArrayList("color_dictionary", (ArrayList<? extends Parcelable>) items);//有写构造Parcelable，信息列表集合
		df.setArguments(args);
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);//打开动画
		transaction.add(android.R.id.content, df).addToBackStack(null).commit();
	}
	
	/**
	 * Joins the names with commas, so [Red, Blue, Green] gives "Red,Blue,Green" and one item gives
	 * just its name. An empty list leaves the earlier text in place.
	 */
	private void setTextFromList(TextView textView,List<Dictionary> selectedList) {//选择的数据
		if (selectedList.size() > 1) {
			String text = "";
			for (int i = 0; i < selectedList.size() - 1; i++) {
				text += selectedList.get(i).dataName + ",";
			}
			text += selectedList.get(selectedList.size() - 1).dataName;
			textView.setText(text);
		} else if(selectedList.size() > 0){
			textView.setText(selectedList.get(0).dataName);
		}
	}

	/**
	 * Launches SizeChoiceActivity with the items under "size_dictionary" and request code
	 * REQUEST_CODE_CHOICE_SIZE.
	 */
	private void intentSizeChoiceActivity(String title, List<Dictionary> items,BigDecimal price) {
		Intent intent = new Intent(this, SizeChoiceActivity.class);
		intent.putParcelableArrayListExtra("size_dictionary", (ArrayList<? extends Parcelable>) items);//尺码字典的附加列表
		startActivityForResult(intent, REQUEST_CODE_CHOICE_SIZE);
	}

	/**
	 * Rebuilds the SKU rows and then creates a new adapter, which starts with an empty view cache.
	 * The header and footer views are made visible once rows exist. The list is then resized so it
	 * shows every row at full height.
	 */
	private void showSelectedList(BigDecimal price) {
		initialProductItemData(price);//初始化商品属性
		
		if (mProductItemList.size()>0) {
			findViewById(R.id.v_header).setVisibility(View.VISIBLE);
			findViewById(R.id.v_footer).setVisibility(View.VISIBLE);
		}
		
		mAdapter  = new ListAdapter();
		lvSelect.setAdapter(mAdapter);
		setListViewHeightBasedOnChildren(lvSelect);//动态改变listview高度
	}

	/**
	 * All rows share the given price, and barcode and stock start unset, so edits to earlier rows
	 * are lost on each rebuild. For example, colours Red and Blue with sizes S, M and L give six
	 * rows in the order Red-S, Red-M, Red-L, Blue-S, Blue-M, Blue-L. With no colours, sizes S and
	 * M give two rows with colorID 0. With neither colours nor sizes, the list stays empty.
	 */
	private void initialProductItemData(BigDecimal price) {
		mProductItemList.clear();//全部删除
		
		if (mSelectedColorList.size()==0) {
			for (Dictionary size : mSelectedSizeList) {
				CreateProductItem productItem = new CreateProductItem();
				productItem.colorID = 0;
				productItem.colorName = "默认颜色";
				productItem.sizeID = size.dataCode;
				productItem.sizeName = size.dataName;
				productItem.price = price;
				mProductItemList.add(productItem);
			}
			return ;
		}
		
		if (mSelectedSizeList.size()==0) {
			for (Dictionary color : mSelectedColorList) {
				CreateProductItem productItem = new CreateProductItem();
				productItem.colorID = color.dataCode;
				productItem.colorName = color.dataName;
				productItem.sizeID = 0;
				productItem.sizeName = "默认规格";
				productItem.price = price;
				mProductItemList.add(productItem);
			}
		} else {
			for (Dictionary color : mSelectedColorList) {
				for (Dictionary size : mSelectedSizeList) {
					CreateProductItem productItem = new CreateProductItem();
					productItem.colorID = color.dataCode;
					productItem.colorName = color.dataName;
					productItem.sizeID = size.dataCode;
					productItem.sizeName = size.dataName;
					productItem.price = price;
					mProductItemList.add(productItem);
				}
			}
		}
	}

	/**
	 * Measures every row with unspecified size and sums the heights plus the dividers between
	 * rows. For example, three rows of 40 px with a 1 px divider give 3*40 + 2*1 = 122. The result
	 * becomes the list's fixed height.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {//动态改变listview高度
		android.widget.ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0);// 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight();// 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}
	
	/**
	 * Row 0 is a header and rows 1..n are SKU items. Row views are kept per position under
	 * SoftReference instead of being recycled through convertView.
	 */
	class ListAdapter extends BaseAdapter {
		private Map<Integer, SoftReference<View>> mViewCache = new HashMap<Integer, SoftReference<View>>();
		public void put(Integer key,SoftReference<View> sView) {
			mViewCache.put(key, sView);
		};
		public void remove(Integer key) {
			mViewCache.remove(key);
		}
		
		@Override
		public int getCount() {
			// The extra 1 is the header row, so the count is at least 1 even when there are no SKU
			// items.
			return mProductItemList.size()+1;
		}

		@Override
		public Object getItem(int position) {
			return position>0?mProductItemList.get(position-1):null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("UseValueOf")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			// A missing entry and a soft reference the collector has cleared are handled the same
			// way: a fresh view is inflated and cached under that position.
			if (mViewCache.get(new Integer(position))==null) {
				view = null;
			} else {
				view = mViewCache.get(new Integer(position)).get();
			}
			if (view == null) {
				view = LayoutInflater.from(CreateProductActivity.this).inflate(R.layout.view_select_list_item, null);
				mViewCache.put(new Integer(position), new SoftReference<View>(view));
			}
			
			final TextView tvColorAndSize = (TextView) view.findViewById(R.id.tv_color_and_size);
			final TextView tvBarCode = (TextView) view.findViewById(R.id.tv_barcode);
			View containerBarcode = view.findViewById(R.id.container_barcode);
			final EditText etBarCode = (EditText) view.findViewById(R.id.et_barcode);
			ImageButton btnScan = (ImageButton) view.findViewById(R.id.btn_scan);
			TextView tvStock = (TextView) view.findViewById(R.id.tv_stock);
			final EditText etStock = (EditText) view.findViewById(R.id.et_stock);
			
			// The header row reuses the item layout as column titles: the barcode input and stock
			// field are hidden, the labels are shown, and the background is tinted.
			if (position==0) {
				containerBarcode.setVisibility(View.GONE);
				etStock.setVisibility(View.GONE);
				
				tvColorAndSize.setText("颜色规格");
				tvBarCode.setText("条码");
				tvBarCode.setVisibility(View.VISIBLE);
				tvStock.setText("库存");
				tvStock.setVisibility(View.VISIBLE);
				view.setBackgroundColor(Color.rgb(247, 158, 124));
			} else {
				// Focuses this row's barcode field before scanning, so onActivityResult writes the
				// result into this row rather than the page-level field.
				btnScan.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						etBarCode.requestFocus();
						Intent intent = new Intent(CreateProductActivity.this,CaptureBarCodeForCreateProductActivity.class);
						startActivityForResult(intent,REQUEST_CODE_SCAN);
					}
				});
				
				// Each edit is written straight into the row's CreateProductItem, which
				// submitProduct later reads as codebar.
				etBarCode.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						mProductItemList.get(position-1).codebar = etBarCode.getText().toString();
					}
				});
				
				etStock.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						// Non-empty text is stored as an int stock amount, while clearing the
						// field keeps the last stored value.
						String stock = etStock.getText().toString();
						if (!TextUtil.isEmptyString(stock)) {
							mProductItemList.get(position-1).stockAmount =   Integer.parseInt(stock);
						}
					}
				});
				
				CreateProductItem productItems =  (CreateProductItem) getItem(position); 
				// Colour and size names are concatenated with no separator, so "Red" and "M" show
				// as "RedM".
				tvColorAndSize.setText(productItems.colorName+productItems.sizeName);
							
			}
			
			return view;
		}
		
	}

	/**
	 * Copies et's text into the dialog. Confirm writes the edited text back to et, and cancel only
	 * hides the keyboard. The scan button closes the dialog first, and the scan result then goes
	 * to whichever EditText has focus.
	 */
	private void showBarCodeDialog( final EditText et) {
		final View view = LayoutInflater.from(this).inflate(R.layout.dialog_barcode_input, null);//布局
		final EditText etBarCode = (EditText) view.findViewById(R.id.et_barcode);//条码
		etBarCode.setText(et.getText());//EditText
		Button btnScan = (Button) view.findViewById(R.id.btn_scan);//扫描条形码
		
		mDialog = new QustomDialogBuilder(this).setTitle("输入条码")
				.setCustomView(view, this)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {//确定
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// set text from EditText
						String barcode = etBarCode.getText().toString();
						et.setText(barcode);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {//取消
					@Override
					public void onClick(DialogInterface dialog, int which) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
				}).show();
		btnScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				Intent intent = new Intent(CreateProductActivity.this,CaptureBarCodeForCreateProductActivity.class);
				startActivityForResult(intent,REQUEST_CODE_SCAN);//获取Activity的返回值页面
			}
		});
		
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {//菜单
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.create_product, menu);
		return true;
	}
	/**
	 * Starts a background multipart upload of mCaptureImagePath to /api/file/upload. It uses a
	 * random UUID as the upload id, a fixed form field and remote file name, a postfix parameter
	 * of ".jpg", and the stored cookie when one exists. Progress and the result arrive through
	 * uploadReceiver, and an exception from startUpload is shown as a toast.
	 */
	private void uploadImage() {
		final String serverUrlString = ServerURL.bgServerUrl + "/api/file/upload";
		UploadRequest request = new UploadRequest(this,
				UUID.randomUUID().toString(),
				serverUrlString);
		request.addFileToUpload(mCaptureImagePath,
				"123",
				"testcqz.jpg",
				"application/octet-stream");
		request.addParameter("postfix", ".jpg");
		
		request.setNotificationConfig(R.drawable.ic_launcher,
				getString(R.string.app_name),
				getString(R.string.uploading),
				getString(R.string.upload_success),
				getString(R.string.upload_error),
				false);
		final MyApplication app=(MyApplication) getApplication();
		String srcCookie = (String) app.getArg("cookie");
		if (srcCookie != null && !"".equals(srcCookie)) {
			request.addHeader("Cookie", srcCookie);
		}
		try{
			UploadService.startUpload(request);
		} catch (Exception exc) {
			Toast.makeText(this,
					"Malformed upload request. " + exc.getLocalizedMessage(),
					Toast.LENGTH_SHORT).show();
		}		
	}
	/**
	 * Only RESULT_OK results are handled. For an image, the returned path is stored and uploaded
	 * at once, and the Uri fills the preview. For a scan, the code goes into the EditText that
	 * currently holds focus and is dropped if the focus is elsewhere.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {//选择哪一个Activity返回值，再执行对应的操作
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_GET_IMAGE) {
				mCaptureImagePath = data.getStringExtra("selected_avater");
				if (!TextUtil.isEmptyString(mCaptureImagePath)) {
					uploadImage();
				}
				Uri imgUri = (Uri) data.getParcelableExtra("selected_avater_uri");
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
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams in
	 * finally. Errors are only logged.
	 */
	private void inputstreamtofile(InputStream ins, File file) {//io流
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
	
	/**
	 * Receives the upload events. Progress drives pbUploadProgress, while an error or a completion
	 * resets it to 0.
	 */
	private final AbstractUploadServiceReceiver uploadReceiver = new AbstractUploadServiceReceiver() {
		//AbstractUploadServiceReceiver 广播接收者，接收到消息进行顺做出响应
		
		@Override
		public void onProgress(String uploadId, int progress) {
			pbUploadProgress.setProgress(progress);
			Log.i(TAG,"The progress of the upload with ID "+ uploadId + " is: " + progress);
		}

		@Override
		public void onError(String uploadId, Exception exception) {
			pbUploadProgress.setProgress(0);
			String message = "Error in upload with ID: "+ uploadId + ". " + exception.getLocalizedMessage();
			Log.e(TAG, message, exception);
		}

		@Override
		public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage,String data) {
			pbUploadProgress.setProgress(0);
			String message = "Upload with ID " + uploadId+ " is completed: " + serverResponseCode + ", "+ serverResponseMessage+ ","+ data;
			Log.i(TAG, message);
			// The name is read again because it may have changed during the upload. Returning here
			// skips both the submit and the reset of isConfirmClick.
			productName = etProductName.getText().toString();// 点击完成前判断是否有商品名称
			if (TextUtil.isEmptyString(productName)) {
				Toast.makeText(CreateProductActivity.this, "请输入商品名称！",Toast.LENGTH_SHORT).show();
				return;
			}
			// 解析上传图片的结果
			String resultcode = JsonUtil.getJsonValueByKey(data, "resultcode");
			
			// filename is reset on every completion and filled from data.filename only when
			// resultcode equals "1001". Otherwise a confirm-triggered submit goes out without
			// imageNames.
			filename="";
			if ("1001".equals(resultcode)) {
				JsonUtil.getJsonValueByKey(data,"resultmsg");
				String dataJSON = JsonUtil.getJsonValueByKey(data, "data");
				FileName fileName= JsonUtil.toObject(dataJSON,FileName.class);	
				filename=fileName.filename;
			}

		// 点击完成后上传的图片，上传结束后提交商品
		if (isConfirmClick) {
			// A null price ends the pending submit, and clearing the flag stops a later upload
			// from submitting.
			if (price == null) {
				isConfirmClick = false;
				return;
			}
			submitProduct(productName, price,filename);
			}
				isConfirmClick = false;
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered only between onResume and onPause, so upload events sent
		// while the activity is paused do not reach it.
		uploadReceiver.register(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		uploadReceiver.unregister(this);
	}
	
	/**
	 * Replaces the chosen colour or size selection, updates its label and rebuilds the SKU rows
	 * with the current price. An empty selection clears the rows but leaves the label text
	 * unchanged.
	 */
	@Override
	public void confirm(int requestCode,List<Dictionary> selectedList) {//非单选AlertDialog事件
		switch (requestCode) {
		case ChoiceDialogFragment.REQUEST_CODE_SELECT_COLOR:
			mSelectedColorList.clear();
			mSelectedColorList.addAll(selectedList);
			setTextFromList(tvColor, mSelectedColorList);
			showSelectedList(price);
			break;
		case ChoiceDialogFragment.REQUEST_CODE_SELECT_SIZE:
			mSelectedSizeList.clear();
			mSelectedSizeList.addAll(selectedList);
			setTextFromList(tvSize, mSelectedSizeList);
			showSelectedList(price);
			break;

		default:
			break;
		}
		
	}



	@Override
	public void confirmSingleChoice(int requestCode,
			Dictionary selectedDictionary) {
		if (requestCode==ChoiceSingleDialogFragment.REQUEST_CODE_SELECT_CATEGORY) {//单选AlertDialog事件
			// The tag stores the whole Dictionary so submitProduct can later read dataCode as
			// classID and the next dialog can show it preselected.
			tvCategory.setTag(selectedDictionary);
			tvCategory.setText(selectedDictionary.dataName);

		}
	}



	/**
	 * Called once the automatic login that follows a "<session_time_out>" reply succeeds. It
	 * replays the request selected by pendingAction using the saved price, productName and filename, so those
	 * fields must still hold the values from the failed attempt.
	 */
	@Override
	public void responseSuccessForAutoLogin(String response) {
		//重试
		switch (pendingAction) {
		case 1:
			submitProduct(productName, price,filename);
			break;
		case 2:
			getColorDictionary(price) ;
			break;
		case  3:
			getSizeDictionary(price) ;
			break;
		case  4:
			getCategoryDictionary(price) ;
			break;
				

		default:
			break;
		}
	}
}
