/*
 * Shows the current node's styles as an alphabetically indexed list, and lets the user open a
 * style, scan products into the cart, search, or review the cart in a drop-down popup. Style data
 * is loaded on a background thread into mStyleDetailList and reordered. It then reaches the UI
 * thread through the Handler, which builds ListAdapter and binds IndexView. Tapping a style
 * fetches its full record over Volley, logs in again and retries when the server reports a session
 * timeout, and then starts ChooseStyleActivity. The cart is reloaded from the application object
 * on every resume and shown both in the bottom bar and in the popup's ShoppingCartAdapter.
 */
package com.galvotec.epos.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galvotec.epos.data.DataUtil;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataRequestNotReturnCookie;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.model.BigDataStorage;
import com.galvotec.epos.model.Product;
import com.galvotec.epos.model.ShoppingCartItem;
import com.galvotec.epos.model.StyleDetail;
import com.galvotec.epos.model.StylesHasImagePath;
import com.galvotec.epos.util.DialogUtil;
import com.galvotec.epos.util.JsonUtil;
import com.galvotec.epos.util.StringMatcher;
import com.galvotec.epos.util.TextUtil;
import com.galvotec.epos.util.ToastUtil;
import com.galvotec.epos.view.IndexView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @description: 挑选商品
 */
public class SelectProductActivity extends ExitActivity implements HttpUtil.IAutoLogin{
	
	/**
	 * Filled in place by the loader thread; the same list object backs ListAdapter and is handed
	 * to SearchActivity through BigDataStorage, so each reload changes what both see.
	 */
	private List<StyleDetail> mStyleDetailList = new ArrayList<StyleDetail>();
	private TextView selectIndexView;
	private IndexView indexView;// 索引
	private ListView lvProduct;
	private ListAdapter mAdapter;
	private Dialog dialogLoading;
	/**
	 * Set from the tapped row and read by getPoductById, including the retry that runs after an
	 * automatic login.
	 */
	private String styleId;
	
	private final static int REQUEST_CODE_SCAN_ORDER = 0;

	private ListView lvShoppingCart;
	private TextView tvTotalPrice;
	
	/**
	 * Local copy of the application's cart, rebuilt by getShoppingList; ShoppingCartAdapter and
	 * calculateTotalPrice both read this exact list object, so it is cleared and refilled rather
	 * than replaced.
	 */
	private List<ShoppingCartItem> mShoppingCartList = new ArrayList<ShoppingCartItem>();
	private ShoppingCartAdapter mShoppingAdapter;
	private ShoppingCartPopupWindow mPopupWindow;
	/**
	 * Screen height in pixels, stored in onCreate before the popup is built because the popup's
	 * height is derived from it.
	 */
	private int mScreenHeight;
	TextView tvPopupTotalPrice;   //popupwindow
	private View containerBottom;//购物车底部容器
	
	DisplayImageOptions options; 
		
	/**
	 * Created on the main thread, so messages sent by the loader thread are handled where views
	 * may be touched; 291 signals that mStyleDetailList has been loaded and reordered.
	 */
	private Handler h = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 291:
				// A new adapter is built on each load so that its section string is computed from
				// the freshly reordered list.
				mAdapter = new ListAdapter(mStyleDetailList);
				lvProduct.setAdapter(mAdapter);
                indexView.init(lvProduct, selectIndexView);
				dialogLoading.dismiss();
				break;
			}
		};
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_product);
		
		//获得窗口高度
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		mScreenHeight = outMetrics.heightPixels;
		
		// 图片加载配置
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.morenbaobei) // 加载中显示的图片
				.showImageForEmptyUri(R.drawable.morenbaobei) // 空URL时显示的图片
				.showImageOnFail(R.drawable.morenbaobei) // 失败时显示的图片
				.cacheInMemory(true) // 下载后在内存中缓存
				.cacheOnDisk(true) // 下载后在硬盘中缓存
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565) // 设置为RGB565比起默认的ARGB_8888要节省一半一半的内存
				.build();
		
		// This must run before initialWidgets. That method adds a listener to mPopupWindow, and
		// the popup constructor is what assigns lvShoppingCart and tvPopupTotalPrice.
		initialShoppingCartPopupWindow();
		
		initialWidgets();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up cart changes made in other screens, such as
		// ShoppingCartActivity.
		getShoppingList();
	}
	
	private void initialWidgets() {
		
		// 标题栏
		View headerView = findViewById(R.id.layout_header);

		ImageButton btnBack = (ImageButton) headerView
				.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView tvTitle = (TextView) headerView.findViewById(R.id.tv_title);
		tvTitle.setText("挑选商品");

		// 扫码
		ImageButton btnScanProduct = (ImageButton) headerView
				.findViewById(R.id.btn_scan_product);
		btnScanProduct.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 扫描
				Intent intent = new Intent(SelectProductActivity.this,
						CaptureBarCodeActivity.class);
				startActivityForResult(intent, REQUEST_CODE_SCAN_ORDER);
			}
		});

		// 搜索
		ImageButton btnSearch = (ImageButton) headerView
				.findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The static holder passes the whole list to SearchActivity without putting it in
				// the intent.
				BigDataStorage.styleDetailList = mStyleDetailList;
				Intent intent = new Intent(SelectProductActivity.this,
						SearchActivity.class);
				intent.putExtra("page", "select_product");
				startActivity(intent);
			}
		});


		//对话框
	    dialogLoading = DialogUtil
				.createLoadingDialog(SelectProductActivity.this, "正在加载数据...请稍候");
		
		 //商品类表
		lvProduct = (ListView) findViewById(R.id.lv_product);
		lvProduct.setBackgroundColor(Color.WHITE);
		lvProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row position indexes mStyleDetailList directly, because the adapter's data
				// source is this same list and lvProduct has no header views.
				StyleDetail style = mStyleDetailList.get(position);
				styleId = style.id;
				getPoductById();

			}
		});

		selectIndexView= (TextView) findViewById(R.id.select_index);
		
		indexView = (IndexView) findViewById(R.id.index);
		
		final View vShadow = findViewById(R.id.v_shadow);
		// The shadow is visible only while the cart popup is open; showing it in the cart button's
		// handler and hiding it in the dismiss listener keeps the two in step.
		vShadow.setVisibility(View.GONE);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				vShadow.setVisibility(View.GONE);
			}
		});
		final View vPosition = findViewById(R.id.v_position);
		
		Button btnShoppingCart = (Button) findViewById(R.id.btn_shopping_cart);
		btnShoppingCart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The animation style is set before the popup is shown, so the drop-down opening
				// uses it.
				mPopupWindow.setAnimationStyle(R.style.anim_popup_dir);
				// 以下拉的方式显示
				mPopupWindow.showAsDropDown(vPosition, 0, 0);
				
				vShadow.setVisibility(View.VISIBLE);
			}
		});

		//显示结算
		Button btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(SelectProductActivity.this,
						ShoppingCartActivity.class);
				startActivity(intent);
				
			}
		});
		
		//购物车底部容器
		containerBottom = findViewById(R.id.container_bottom);
		//总价
		tvTotalPrice = (TextView) findViewById(R.id.tv_total_price);
		
		//首次获取数据
		getProductList();		
	}
	
	
	private void getProductList(){
		// dialogLoading must already exist; initialWidgets creates it before calling this method,
		// and the Handler dismisses it when message 291 arrives.
		dialogLoading.show();
		new Thread() {
			@Override
			public void run() {
				// Clearing and refilling keeps the list object that any existing adapter and
				// BigDataStorage still point to.
				mStyleDetailList.clear();
				mStyleDetailList.addAll(DataUtil.getStyleListByNodeId(SelectProductActivity.this, true));
				//对列表重新排序：将styleCode开头不是字母的放在列表尾部
				sortStyleDetailList(mStyleDetailList);
				h.sendEmptyMessage(291);
			}
		}.start();
	}
	
	/**
	 * 对列表重新排序：从列表头部起，将styleCode为空或开头不是字母的款移到列表尾部，遇到首个字母开头的款即停止
	 * @param styleDetailList
	 */
	private void sortStyleDetailList(List<StyleDetail> styleDetailList){
		// Example: codes ["1a", "", "Bx", "9z"] remove "1a" and "", stop at "Bx", then append the
		// removed ones, giving ["Bx", "9z", "1a", ""]; removed items keep their relative order.
		Iterator<StyleDetail> ite = styleDetailList.iterator();
		List<StyleDetail> removeList = new ArrayList<StyleDetail>();
		while(ite.hasNext()){
			StyleDetail sd = ite.next();
			// Null and empty codes are tested first so that charAt(0) below is never called on an
			// empty string.
			if(sd.styleCode == null || "".equals(sd.styleCode)){
				removeList.add(sd);
				ite.remove();
			}else if(!(sd.styleCode.charAt(0)>='a' && sd.styleCode.charAt(0)<='z')
					&& !(sd.styleCode.charAt(0)>='A' && sd.styleCode.charAt(0)<='Z')){
				removeList.add(sd);
				ite.remove();
			}else{
				break;
			}
		}
		
		styleDetailList.addAll(removeList);
	}
	
	
	private void getPoductById(){
		// This local dialog shadows the field, so each request shows and dismisses its own loading
		// dialog.
		final Dialog dialogLoading = DialogUtil
				.createLoadingDialog(this, "正在获取最新数据..。请稍候");
		dialogLoading.show();
		final MyApplication app = (MyApplication)getApplication();
    	String url = ServerURL.bgServerUrl+"/api/product/getstyle?styleID="+styleId;
    	DataRequestNotReturnCookie request = new DataRequestNotReturnCookie(Request.Method.GET,url,
    			new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The server signals an expired session with this exact body instead of an
						// error status.
						if("<session_time_out>".equals(response)){
							String[] loginMsg = PreferencesUtil.getLoginMsg(SelectProductActivity.this);
							// The stored user name and password are sent again, with this activity
							// as the callback; a successful login calls
							// responseSuccessForAutoLogin, which repeats this request.
							new HttpUtil().loginBefore(SelectProductActivity.this,loginMsg[0],loginMsg[1],SelectProductActivity.this);
							dialogLoading.dismiss();
						}else{
							responseSuccessForGetProductById(response);
							dialogLoading.dismiss();
						}
					}
    	}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialogLoading.dismiss();
				ToastUtil.showToast(SelectProductActivity.this, error.getMessage());
			}
		}){
    		@Override
    		public Map<String, String> getHeaders() throws AuthFailureError {
    			// The cookie kept in the application's argument map is attached so the request
    			// runs in the logged-in session; with no cookie stored, no headers are sent.
    			Map<String, String> headers = new HashMap<String, String>();
    			//读取备份的Cookie,并放入headers
    			String srcCookie = (String)app.getArg("cookie");
    			if (srcCookie !=null && !"".equals(srcCookie)){
    				headers.put("Cookie", srcCookie);
    			}
    			return headers;
    		}
    	};
    	RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
	}
	
 
	private void responseSuccessForGetProductById(String response){
		StylesHasImagePath style = JsonUtil.toObject(response, StylesHasImagePath.class);
		List<String> imageList = new ArrayList<String>();
		// imageNames holds a JSON array in text form; when it is empty, an empty list is still
		// passed so the extra is never missing.
		if(!TextUtil.isEmptyString(style.imageNames)){
			imageList = JsonUtil.toJsonStrList(style.imageNames);
		}
		List<Product> productList = JsonUtil.toObjectList(style.products, Product.class);
		
		Intent intent = new Intent(SelectProductActivity.this,
				ChooseStyleActivity.class);
		intent.putExtra("style", style);
		// These casts require JsonUtil to return ArrayList instances, since the intent extras
		// accept only ArrayList.
		intent.putStringArrayListExtra("imageNames", (ArrayList<String>)imageList);
		intent.putParcelableArrayListExtra("products", (ArrayList<Product>)productList);
		startActivity(intent);
	}
	
	
	class ListAdapter extends BaseAdapter implements SectionIndexer{
		
		/**
		 * One character per section, in the order StringMatcher returns them; section indexes
		 * below are positions in this string.
		 */
		private String mSections;;
		private List<StyleDetail> dataSource; // 数据源
		                                                                     
		public ListAdapter(List<StyleDetail> styleList){
			this.mSections = StringMatcher.getFirstPinYinListStyleDetail(styleList);
			dataSource = styleList;
		}

		/**
		 * Only the section string is recomputed; the data source stays the list passed to the
		 * constructor.
		 */
		public void updateSection(List<StyleDetail> styleList){
			this.mSections = StringMatcher.getFirstPinYinListStyleDetail(styleList);
		}
		
		@Override
		public int getCount() {
			return dataSource.size();
		}  
		  
		@Override
		public StyleDetail getItem(int position) { 
			// Returns null for a position outside the list instead of throwing, and getView skips
			// binding in that case.
			StyleDetail detail = null;
			try{
				detail = dataSource.get(position); 
			}catch(Exception e){
			}
			return detail;
		}     

		@Override
		public long getItemId(int position) {  
			return position;     
		}   
		
		@Override        
		public View getView(int position, View convertView, ViewGroup parent) {  
			// 为节约内存，使用ViewHolder    
			View view = convertView;
			ViewHolder vh = null;
			if(view == null){
				vh = new ViewHolder();
				view = LayoutInflater.from(SelectProductActivity.this).inflate(R.layout.view_product_list_item, null);      
				//组件 
				vh.tvWord = (TextView) view.findViewById(R.id.tv_word);
				vh.ivStyle = (ImageView) view.findViewById(R.id.iv_style);
				vh.tvStyleName = (TextView) view.findViewById(R.id.tv_style_name);
				vh.tvPrice = (TextView) view.findViewById(R.id.tv_price);
				vh.tvStock = (TextView) view.findViewById(R.id.tv_stock);
				view.setTag(vh);
			}else{
				vh = (ViewHolder) view.getTag();
			}
			
			StyleDetail sd = this.getItem(position);
			if(sd != null){
				// Resetting to the placeholder first stops a recycled row from briefly showing the
				// previous style's image.
				vh.ivStyle.setImageResource(R.drawable.morenbaobei);
				String py = StringMatcher.getFirstPingYinFromStyleDetail(sd);
				int sectionIndex = getSectionForPosition(position);
				// A letter header is shown only on the first row of its section. Example: with
				// rows "A", "A", "B", row 1 maps to section "A", whose first row is 0, so its
				// header is hidden.
				if(position == getPositionForSection(sectionIndex)){
					vh.tvWord.setVisibility(View.VISIBLE);  // 显示
					vh.tvWord.setText(py);
				}else{
					vh.tvWord.setVisibility(View.GONE); // 不显示
				}
				// The image URL is the style's imagePath joined directly with its first image
				// name; when the first name is empty, the placeholder set above stays.
				if(sd.imageNames!=null && sd.imageNames.size()>0){
					if(!TextUtil.isEmptyString(sd.imageNames.get(0))){
						ImageLoader.getInstance().displayImage(sd.imagePath+sd.imageNames.get(0), 
								vh.ivStyle, options);
					}
				}else{
					vh.ivStyle.setImageResource(R.drawable.morenbaobei);
				}
				
				// The code is shown as a prefix only when it is present, so a style without a code
				// shows just its name.
				vh.tvStyleName.setText(TextUtil.isEmptyString(sd.styleCode) ? sd.styleName : sd.styleCode+"-"+sd.styleName);
				
				// "#.00" always prints two decimals but can drop the leading zero: 12 becomes
				// "12.00" and 0.5 becomes ".50".
				vh.tvPrice.setText("价格："+"￥"+new DecimalFormat("#.00").format(sd.price));
				vh.tvStock.setText("库存："+sd.stockAmount);
			}
			
			return view;
		}
		
		class ViewHolder{
			TextView tvWord;
			ImageView ivStyle;
			TextView tvStyleName;
			TextView tvPrice;
			TextView tvStock;
		}
		
		@Override
		public Object[] getSections() {
			// Each character of mSections becomes its own one-letter section label for the
			// fast-scroll index.
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
				sections[i] = String.valueOf(mSections.charAt(i));
			return sections;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// Linear scan from the top that compares each row's first pinyin character with the
			// section's character; getView calls it for every row it binds.
			for (int i = 0; i < getCount(); i++) {
				String py = StringMatcher.getFirstPingYinFromStyleDetail(this.getItem(i));  //汉字转首拼音
				char firstChar = py.charAt(0);
				if (firstChar == mSections.charAt(sectionIndex)) {
					return i;
				}
			}
			// With no matching row, the last row is returned; for an empty list this is -1.
			return getCount()-1;
		}
  
		@Override
		public int getSectionForPosition(int position) {
			String py = StringMatcher.getFirstPingYinFromStyleDetail(this.getItem(position));
			
			// The row's whole pinyin string is searched in mSections, so a one-letter result maps
			// to that letter's section index; for example, "B" in "ABC" gives 1.
			int section = mSections.indexOf(py); // 查找首拼音所在的分区，找不到则归入最后一个分区
			if(section == -1)section = mSections.length()-1;
			return section;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed scans are ignored; only a successful result carries the scanned cart
		// items.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 扫码
			case REQUEST_CODE_SCAN_ORDER:
				
				List<ShoppingCartItem> cartList = data.getParcelableArrayListExtra("shopping_cart_list");
				if(cartList.size()>0){
				
				MyApplication app  = (MyApplication)getApplication();
				// Iterating from the end lets merged items be removed from cartList without
				// shifting the indexes still to be visited.
				for(int i=cartList.size()-1;i>=0;i--){
					ShoppingCartItem shoppingCartItem = cartList.get(i);
					// Matching relies on ShoppingCartItem.equals; an equal item already in the
					// cart has the scanned amount added to it instead of appearing twice.
					int index = mShoppingCartList.indexOf(shoppingCartItem);
					if(index == -1){
						mShoppingCartList.add(shoppingCartItem);
					}else{
						ShoppingCartItem srcItem = mShoppingCartList.get(index);
						srcItem.amount += shoppingCartItem.amount;
						// Both totals are recomputed from the merged amount; for example, 2 held
						// plus 3 scanned at salePrice 10 gives amount 5 and titalPrice 50.
						srcItem.titalPrice = srcItem.amount * srcItem.salePrice;
						srcItem.totalPriceAfterDiscount = srcItem.amount * srcItem.discountPrice;
						
						// Merged items leave cartList, so only items that were new to the cart are
						// passed to the application below.
						cartList.remove(shoppingCartItem);
					}
				}
				// The adapter is created on first use; later results only refresh it.
				if(mShoppingAdapter == null){
					mShoppingAdapter = new ShoppingCartAdapter();
					lvShoppingCart.setAdapter(mShoppingAdapter);
				}else{
					mShoppingAdapter.notifyDataSetChanged();
				}
				
				// The application's cart is the one reloaded by getShoppingList on resume, so new
				// items must be added there to persist beyond this activity.
				app.addAllToShoppingCartList(cartList);
				}
				break;
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.select_product, menu);
		return true;
	}
	
	/**
	 * 获取购物车中的列表
	 */
	private void getShoppingList(){
		MyApplication app = (MyApplication)getApplication();
		mShoppingCartList.clear();
		// The list is cleared and refilled rather than replaced because ShoppingCartAdapter reads
		// mShoppingCartList directly.
		mShoppingCartList.addAll(app.getShoppingCartList());
		if(mShoppingCartList.size()>0){
			containerBottom.setVisibility(View.VISIBLE);
			if(mShoppingAdapter == null){
				mShoppingAdapter = new ShoppingCartAdapter();
				lvShoppingCart.setAdapter(mShoppingAdapter);
			}else{
				mShoppingAdapter.notifyDataSetChanged();
			}
			// The bar and the popup show the same total; tvPopupTotalPrice exists because the
			// popup was built in onCreate before this method first runs.
			tvTotalPrice.setText("已选："+"￥"+new DecimalFormat("#.00").format(calculateTotalPrice()));
			tvPopupTotalPrice.setText("已选："+"￥"+new DecimalFormat("#.00").format(calculateTotalPrice()));   //popupwindow
		}else{
			// An emptied cart hides the bar and leaves the popup's list empty too.
			containerBottom.setVisibility(View.GONE);
			if(mShoppingAdapter != null){
				mShoppingAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * 计算总价
	 */
	private double calculateTotalPrice(){
		// Sums titalPrice, the price before discount, across all items; an empty cart gives 0.
		double totalPrice = 0;
		for(ShoppingCartItem item :mShoppingCartList){
			totalPrice += item.titalPrice;
		}
		return totalPrice;
	}
	
	class ShoppingCartAdapter extends BaseAdapter {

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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder vh = null;
			if(view == null){
				// Inflating against the parent without attaching keeps the row layout's own layout
				// parameters.
				view = LayoutInflater.from(SelectProductActivity.this)
						.inflate(R.layout.view_popup_shoppingcart_item, parent, false);
				vh = new ViewHolder();
				vh.tvProductName = (TextView) view.findViewById(R.id.tv_product_name);
				vh.tvAmount = (TextView) view.findViewById(R.id.tv_amount);
				vh.tvPrice = (TextView) view.findViewById(R.id.tv_price);
				view.setTag(vh);
			}else{
				vh = (ViewHolder) view.getTag();
			}
			
			ShoppingCartItem item = (ShoppingCartItem)getItem(position);
			if(item != null){
				//名称
				if(item.styleName.length() > 12){
					vh.tvProductName.setText(item.styleName.substring(0, 11)+"...");
				}else{
					vh.tvProductName.setText(item.styleName);
				}
				
				//数量
				vh.tvAmount.setText(item.amount+"");
				
				//价格
				vh.tvPrice.setText(new DecimalFormat("#.00").format(item.titalPrice)+"元");
			}
			
			return view;
		}
		class ViewHolder{
			TextView tvProductName;
			TextView tvAmount;
			TextView tvPrice;
		}
	}

	class ShoppingCartPopupWindow extends PopupWindow{
		
		private View contentView;

		@SuppressWarnings("deprecation")
		public ShoppingCartPopupWindow(View contentView) {
			// 弹出窗体的宽为全屏，高为屏幕高度的70%，可获取焦点
			super(contentView, ViewGroup.LayoutParams.MATCH_PARENT, (int)(mScreenHeight*0.7), true);
			this.contentView = contentView;
			
			// 设置弹出窗体的背景
			setBackgroundDrawable(new BitmapDrawable());
			setTouchable(true);
			setOutsideTouchable(true);
			
			// 设置点击窗体外边窗体消失
			setTouchInterceptor(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean result = false;
					// A touch outside the popup closes it and is consumed, so it does not reach
					// the views underneath.
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) { // 判断是否是点击的Popupwindow之外的区域
						dismiss();
						result = true;
					}
					return result;
				}
			});
			

			initialViews();
		}
		
		private void initialViews() {
			// These assignments fill the activity's lvShoppingCart and tvPopupTotalPrice fields,
			// which getShoppingList and onActivityResult later use.
			lvShoppingCart = (ListView) contentView.findViewById(R.id.lv_shoppingcart);
					// 添加ListView的头部布局
					View headerView = LayoutInflater.from(SelectProductActivity.this)
							.inflate(R.layout.view_popup_shoppingcart_list_header, null);
					// The header row occupies position 0 of lvShoppingCart, ahead of the adapter's
					// items.
					lvShoppingCart.addHeaderView(headerView);
					
					// 总价
					tvPopupTotalPrice = (TextView) contentView.findViewById(R.id.tv_total_price);    
					
					// 底部按钮
					Button btnOk = (Button) contentView.findViewById(R.id.btn_ok);
					btnOk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(SelectProductActivity.this,
									ShoppingCartActivity.class);
							startActivity(intent);
						}
					});
					// This is the popup's own bottom bar, separate from the activity's
					// containerBottom field; tapping it closes the popup.
					View containerBottom = contentView.findViewById(R.id.container_bottom);
					containerBottom.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mPopupWindow.dismiss();
						}
					});
					
					Button btnShoppingCart = (Button) contentView.findViewById(R.id.btn_shopping_cart);
					btnShoppingCart.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mPopupWindow.dismiss();
						}
					});
					// A tap on the area outside the list closes the popup.
					View vClick = contentView.findViewById(R.id.v_click);
					vClick.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mPopupWindow.dismiss();
						}
					});
		
		}
	}
	
	private void initialShoppingCartPopupWindow(){
		// Inflated without a parent because the view becomes the popup's content and is sized by
		// the popup itself.
		View view = LayoutInflater.from(this).inflate(R.layout.popup_window_shoppingcart_list, null);
		mPopupWindow = new ShoppingCartPopupWindow(view);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				// Restores full window opacity when the popup closes.
				WindowManager.LayoutParams lp = getWindow().getAttributes(); 
				lp.alpha = 1f; 
				getWindow().setAttributes(lp);
			}
		});
	}
	
	@Override
	public void responseSuccessForAutoLogin(String response) {
		// Called after a successful automatic login; repeats the style request that hit the
		// session timeout, using the styleId still stored in the field.
		getPoductById();
	}
}
