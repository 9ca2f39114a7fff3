/*
 * Shows a three-column grid of product style thumbnails and opens a slideshow at the tapped item.
 * The style list arrives through the static BigDataStorage.styleDetailList, which onCreate takes
 * and then clears. A tap puts the adapter's list back there before starting SlideShowActivity, so
 * the static field works as a one-shot handoff between screens. Images load through the universal
 * image loader using the options built in onCreate, with a default drawable as the fallback.
 */
package com.galvotec.epos.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galvotec.epos.model.BigDataStorage;
import com.galvotec.epos.model.StyleDetail;
import com.galvotec.epos.util.TextUtil;

import java.util.List;

public class FastBrowseProductActivity extends ExitActivity {
	private GridView gvProduct;
	/**
	 * Shared by every cell: it shows the default drawable while loading, for an empty URI and on
	 * failure, caches in memory and on disk, and decodes as RGB_565, which uses half the memory
	 * per pixel of ARGB_8888.
	 */
	DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_browse_product);
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.morenbaobei)
				.showImageForEmptyUri(R.drawable.morenbaobei).showImageOnFail(R.drawable.morenbaobei).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		initialWidgets();
	}

	private void initialWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.tv_title)).setText("幻灯浏览");
		gvProduct = (GridView) findViewById(R.id.gv_product);

		// Takes the handoff list and clears the static field so it is not held afterwards; if
		// nothing was handed over, the grid gets no adapter and stays empty.
		List<StyleDetail> styleList = BigDataStorage.styleDetailList;
		BigDataStorage.styleDetailList = null;
		if (styleList != null) {
			GridAdapter adapter = new GridAdapter(styleList);
			gvProduct.setAdapter(adapter);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.first_browse_product, menu);
		return true;
	}

	class GridAdapter extends BaseAdapter {
		private List<StyleDetail> styleDetailList;

		public GridAdapter(List<StyleDetail> styleDetailList) {
			this.styleDetailList = styleDetailList;
		}

		@Override
		public int getCount() {
			return styleDetailList.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions return null instead of throwing, and getView then returns the
			// cell without binding it.
			Object o = null;
			try {
				o = styleDetailList.get(position);
			} catch (Exception e) {
				// ignore
			}
			return o;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View convertView, ViewGroup parent) {
			DisplayMetrics dm = new DisplayMetrics();
			// 获取屏幕信息
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenWidth = dm.widthPixels;
			// Cell width is screen width less 8 pixels, split into three: 1080 gives (1080-8)/3 =
			// 357; height is a fifth of screen height, so 1920 gives 384.
			int width = (screenWidth - 8) / 3;
			int height = dm.heightPixels / 5;

			View view = convertView;
			ImageView ivProduct;
			// A newly inflated cell stores its ImageView as the view tag, and a reused cell reads
			// it back without calling findViewById again.
			if (view == null) {
				view = LayoutInflater.from(FastBrowseProductActivity.this).inflate(
						R.layout.view_select_product_grid_item, parent, false);
				ivProduct = (ImageView) view.findViewById(R.id.iv_product);
				view.setTag(ivProduct);
			} else {
				ivProduct = (ImageView) view.getTag();
			}
			ivProduct.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
			final StyleDetail style = (StyleDetail) getItem(position);
			if (style != null) {
				// Resetting to the default first stops a recycled cell from showing the previous
				// item's picture while the new one loads.
				ivProduct.setImageResource(R.drawable.morenbaobei);
				if (style.imageNames != null && style.imageNames.size() > 0) {
					if (!TextUtil.isEmptyString(style.imageNames.get(0))) {
						// The URL is imagePath joined with the first image name; only the first
						// image of each style is shown.
						ImageLoader.getInstance().displayImage(style.imagePath + style.imageNames.get(0), ivProduct,
								options);
					}
				} else {
					ivProduct.setImageResource(R.drawable.morenbaobei);
				}

				// The listener is replaced on every bind, so a recycled cell opens the position it
				// currently shows.
				ivProduct.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(FastBrowseProductActivity.this, SlideShowActivity.class);
						intent.putExtra("current_position", position);
						// Hands the list back through the static field for SlideShowActivity,
						// alongside the start index in the extra.
						BigDataStorage.styleDetailList = styleDetailList;
						startActivity(intent);
					}
				});
			}
			return view;
		}
	}
}
