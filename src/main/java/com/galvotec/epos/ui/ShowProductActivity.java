/*
 * Shows the details of one style and a table of the products passed with it, opened after colours
 * and sizes have been chosen. onCreate sets the layout and calls initialWidgets. initialWidgets
 * reads the intent extras "style", "imageNames" and "products" and fills the header views.
 * setColorAndSizeText fills the two selection lists and writes them as comma-joined text.
 * showProductList then attaches ListAdapter and fixes the ListView height to fit all rows. The
 * adapter writes blank colour and size names back into the products as default labels, and these
 * show up in the table rows.
 */
package com.galvotec.epos.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.model.Dictionary;
import com.galvotec.epos.model.Product;
import com.galvotec.epos.model.StylesHasImagePath;
import com.galvotec.epos.util.TextUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择颜色尺寸后弹出的显示页面
 */
public class ShowProductActivity extends ExitActivity {

	private ListView lvSelect;
	/**
	 * Distinct colours and sizes found among the products; filled once by setColorAndSizeText and
	 * only read afterwards.
	 */
	private List<Dictionary> mSelectedColorList = new ArrayList<Dictionary>();
	private List<Dictionary> mSelectedSizeList = new ArrayList<Dictionary>();
	/**
	 * Products from the intent; ListAdapter shows them from row 1 on, after its header row.
	 */
	private List<Product> mProductList = new ArrayList<Product>();
	private ListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_product);

		initialWidgets();
	}

	/**
	 * 初始化控件
	 */
	private void initialWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView tvNav = (TextView) findViewById(R.id.tv_title);
		tvNav.setText("宝贝详情");

		Intent data = getIntent();

		StylesHasImagePath styles = (StylesHasImagePath) data.getSerializableExtra("style");
		List<String> imageNames = data.getStringArrayListExtra("imageNames");
		mProductList.addAll(data.<Product>getParcelableArrayListExtra("products"));

		View containerBarcode = findViewById(R.id.container_barcode);
		ImageView ivProductImage = (ImageView) findViewById(R.id.iv_product_image);
		TextView tvProductName = (TextView) findViewById(R.id.tv_product_name);
		TextView tvProductPrice = (TextView) findViewById(R.id.tv_product_price);
		TextView tvBarCode = (TextView) findViewById(R.id.tv_barcode);
		TextView tvStock = (TextView) findViewById(R.id.tv_stock);
		TextView tvCategory = (TextView) findViewById(R.id.tv_category);
		TextView tvColor = (TextView) findViewById(R.id.tv_color);
		TextView tvSize = (TextView) findViewById(R.id.tv_size);
		lvSelect = (ListView) findViewById(R.id.lv_select);

		// Only the first image name is shown here, loaded from the style's image path plus that
		// name.
		if (imageNames.size() > 0) {
			HttpUtil.getImageByUrl(
					this,
					styles.imagepath + imageNames.get(0), 
					ivProductImage);
		}
		tvProductName.setText(styles.styleName);
		tvProductPrice.setText(styles.price + "");
		// The barcode row is hidden when several products share the page. With exactly one it
		// shows that product's barcode. With none it stays visible but empty.
		if (mProductList.size() > 1) {
			containerBarcode.setVisibility(View.GONE);
		} else {
			if (mProductList.size() > 0) {
				tvBarCode.setText(mProductList.get(0).codebar);
			}
		}
		tvStock.setText(styles.stockAmount + "");
		tvCategory.setText(styles.className);
		setColorAndSizeText(tvColor, tvSize, mProductList);

		showProductList();
	}

	/**
	 * 设置颜色和规格文本
	 * 
	 * @param tvColor
	 * @param tvSize
	 * @param productList
	 */
	private void setColorAndSizeText(TextView tvColor, TextView tvSize,
			List<Product> productList) {

		// Each product yields one colour and one size entry. An entry is skipped when the list
		// already contains an equal Dictionary, so three products in two colours can give two
		// colour entries.
		for (Product product : productList) {
			Dictionary colorDic = new Dictionary();
			Dictionary sizeDic = new Dictionary();

			colorDic.dataCode = product.colorID;
			if (TextUtil.isEmptyString(product.colorName)) {
				// The default label is also written into the product itself, so the table rows
				// built later show the same label.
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
	 * 使用List集合填充数据
	 * 
	 * @param tv
	 * @param selectedList
	 */
	private void setTextFromList(TextView tv, List<Dictionary> selectedList) {
		// Joins names with commas and no trailing comma, so A, B, C become "A,B,C"; an empty list
		// leaves the TextView unchanged.
		if (selectedList.size() > 1) {
			String text = "";
			for (int i = 0; i < selectedList.size() - 1; i++) {
				text += selectedList.get(i).dataName + ",";
			}
			text += selectedList.get(selectedList.size() - 1).dataName;
			tv.setText(text);
		} else {
			if (selectedList.size() > 0) {
				tv.setText(selectedList.get(0).dataName);
			}
		}
	}
	
	/**
	 * 展示商品列表
	 */
	private void showProductList() {
		mAdapter = new ListAdapter();
		lvSelect.setAdapter(mAdapter);
		// 动态设置listview的高度
		setListViewHeightBasedOnChildren(lvSelect);
	}
	
	/**
	 * 计算listview的高度
	 * @param listView
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {   
	    // 获取ListView对应的Adapter   
	    android.widget.ListAdapter listAdapter = listView.getAdapter();    
	    if (listAdapter == null) {    
	        return;   
	    }   

	    int totalHeight = 0;   
	    for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
	        // listAdapter.getCount()返回数据项的数目   
	        View listItem = listAdapter.getView(i, null, listView);   
	        // 计算子项View 的宽高   
	        listItem.measure(0, 0);    
	        // 统计所有子项的总高度   
	        totalHeight += listItem.getMeasuredHeight(); 
	    }   

	    ViewGroup.LayoutParams params = listView.getLayoutParams();   
	    // With three rows of 40 px and a 1 px divider the height is 120 + 1 × 2 = 122. The header
	    // row means the count is at least 1, so the divider term is never negative.
	    params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));   
	    // listView.getDividerHeight()获取子项间分隔符占用的高度   
	    // params.height最后得到整个ListView完整显示需要的高度   
	    listView.setLayoutParams(params);   
	} 

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.show_product, menu);
		return true;
	}
	
	class ListAdapter extends BaseAdapter
    {
		/**
		 * Keeps one inflated row per position behind a SoftReference. A row dropped by the garbage
		 * collector is simply inflated again, and convertView is never reused.
		 */
		private Map<Integer, SoftReference<View>> mViewCache = new HashMap<Integer, SoftReference<View>>();
		
		public void put(Integer key, SoftReference<View> sView) {
			mViewCache.put(key, sView);
		}
		
		public void remove(Integer key) {
			mViewCache.remove(key);
		}
		
		@Override
		public int getCount()
		{
			// One extra row for the header at position 0.
			return mProductList.size() + 1;
		}
		@Override
		public Object getItem(int position)
		{
			// Position 0 is the header and has no product; position n maps to product n − 1.
			return position > 0 ? mProductList.get(position - 1) : null;
		}
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = null;
			
			if (mViewCache.get(new Integer(position)) == null) {
				view = null;
			} else {
				view = mViewCache.get(new Integer(position)).get();
			}
		
			if (view == null) {
				view = LayoutInflater.from(ShowProductActivity.this).inflate(R.layout.view_show_select_product_list_item, null);
				mViewCache.put(new Integer(position), new SoftReference<View>(view));
			}
			
			TextView tvColorAndSize = (TextView) view.findViewById(R.id.tv_color_and_size);
			TextView tvBarcode = (TextView) view.findViewById(R.id.tv_barcode);
			TextView tvStock = (TextView) view.findViewById(R.id.tv_stock);

			if (position == 0) {
				tvColorAndSize.setText("颜色规格");
				tvBarcode.setText("条码");
				tvStock.setText("库存");
				view.setBackgroundColor(Color.rgb(247, 158, 124));
			} else {
				Product product = (Product) getItem(position);
				
				// Colour and size are joined without a separator; blank names were already
				// replaced by defaults in setColorAndSizeText.
				tvColorAndSize.setText(product.colorName + product.sizeName);
				// An empty barcode or a stock of zero leaves that cell as inflated, because each
				// position keeps its own row view.
				if (!TextUtil.isEmptyString(product.codebar)) {
					tvBarcode.setText(product.codebar);
				}
				if (product.stockAmount != 0) {
					tvStock.setText(product.stockAmount + "");
				}
			}
			
			return view;
		}
		
    }
}
