/*
 * Shows one shop found by a search, reading the Shop passed as the "shop" serializable extra and
 * filling the avatar, name and description views. The avatar is requested only when imageName is
 * not empty; otherwise the view keeps the image from the layout.
 */
package com.galvotec.epos.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.model.Shop;
import com.galvotec.epos.util.TextUtil;

/**
 * 搜索到的店铺：头像、店铺名和店铺介绍
 */
public class SearchShopResultActivity extends ExitActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_shop_result);

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SearchShopResultActivity.this.finish();
			}
		});

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("搜索结果");

		Shop shop = (Shop) getIntent().getSerializableExtra("shop");

		// 店铺头像
		ImageView ivShopAvater = (ImageView) findViewById(R.id.iv_shop_avater);
		// The URL is imagePath and imageName concatenated as they are, e.g. a path ending in "/"
		// followed by "a.jpg".
		if (!TextUtil.isEmptyString(shop.imageName)) {
			HttpUtil.getImageByUrl(this, shop.imagePath + shop.imageName,
					ivShopAvater, R.drawable.default_shop);
		}
		// 店铺名称
		((TextView) findViewById(R.id.tv_shop_name)).setText(shop.nodeName);
		// 店铺简介
		((TextView) findViewById(R.id.tv_memo)).setText(shop.memo);
	}

}
