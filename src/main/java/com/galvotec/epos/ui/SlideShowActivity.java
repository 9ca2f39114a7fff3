/*
 * Pages through a list of styles, showing each style's first image in a ViewPager. The list is
 * handed over through the static BigDataStorage.styleDetailList field, which must be set before
 * this activity starts. It is copied into mStyleList and the static reference is cleared, so the
 * data can be taken only once. The pager starts at the "current_position" extra, or 0 when it is
 * absent.
 */
package com.galvotec.epos.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galvotec.epos.model.BigDataStorage;
import com.galvotec.epos.model.StyleDetail;
import com.galvotec.epos.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 幻灯浏览：逐张翻看宝贝的第一张图片，从FastBrowseProductActivity点击的位置开始
 */
public class SlideShowActivity extends ExitActivity {
	private List<StyleDetail> mStyleList = new ArrayList<StyleDetail>();
	/**
	 * Loader settings use morenbaobei while loading, for an empty URI and on failure, with memory
	 * and disk caching, EXIF rotation, and RGB_565 bitmaps at two bytes per pixel.
	 */
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_slide_show);
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.morenbaobei)
				.showImageForEmptyUri(R.drawable.morenbaobei).showImageOnFail(R.drawable.morenbaobei).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.tv_title)).setText("幻灯浏览");

		// 取出共享的列表后立即清空
		List<StyleDetail> styleList = BigDataStorage.styleDetailList;
		BigDataStorage.styleDetailList = null;
		// A missing list leaves mStyleList empty, giving a pager with no pages.
		if (styleList != null) {
			mStyleList.addAll(styleList);
		}

		ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.setAdapter(new SlidePagerAdapter());
		viewPager.setCurrentItem(getIntent().getIntExtra("current_position", 0));
	}

	/**
	 * Builds one ImageView per style on demand and uses the view itself as the page key, which is
	 * why isViewFromObject compares by identity.
	 */
	class SlidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mStyleList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView(SlideShowActivity.this);
			iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			iv.setImageResource(R.drawable.morenbaobei);
			// The default image is set first, so a style with no images, or with an empty first
			// name, still shows it.
			StyleDetail style = mStyleList.get(position);
			if (style.imageNames != null && style.imageNames.size() > 0
					&& !TextUtil.isEmptyString(style.imageNames.get(0))) {
				ImageLoader.getInstance().displayImage(style.imagePath + style.imageNames.get(0), iv, options);
			}
			container.addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
