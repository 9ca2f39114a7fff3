/*
 * Order tab with two entry points: scan bar codes or pick products. A scan is started for a
 * result, and a successful result's cart list is forwarded unchanged to the shopping cart screen.
 * Picking products opens its own screen with no result expected.
 */
package com.galvotec.epos.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galvotec.epos.model.ShoppingCartItem;

import java.util.ArrayList;

/**
 * 开单页（MainActivity第2个标签页）：扫码开单或挑选商品，再进入购物车结算
 */
public class OrderFragment extends Fragment {
	/**
	 * Identifies the scan result in onActivityResult.
	 */
	private static final int REQUEST_CODE_SCAN_ORDER = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the root's layout params come from the container when
		// attached.
		View view = inflater.inflate(R.layout.fragment_order, null);
		((TextView) view.findViewById(R.id.tv_title)).setText("开单");

		// 扫码开单
		Button btnScanOrder = (Button) view.findViewById(R.id.btn_scan_order);
		btnScanOrder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CaptureBarCodeActivity.class);
				// Calling the fragment's own startActivityForResult routes the result back to this
				// fragment's onActivityResult.
				startActivityForResult(intent, REQUEST_CODE_SCAN_ORDER);
			}
		});

		// 挑选商品
		Button btnSelectProduct = (Button) view.findViewById(R.id.btn_select_product);
		btnSelectProduct.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SelectProductActivity.class);
				// No result is expected, so the product screen handles the cart itself.
				startActivity(intent);
			}
		});
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 扫描完成，带着扫到的商品进入购物车
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SCAN_ORDER) {
			// Read only when the scan returned RESULT_OK, so data is expected to be present.
			ArrayList<ShoppingCartItem> cartList = data.getParcelableArrayListExtra("shopping_cart_list");
			Intent intent = new Intent(getActivity(), ShoppingCartActivity.class);
			// The same extra key is used, so the cart screen reads the list the scanner returned.
			intent.putParcelableArrayListExtra("shopping_cart_list", cartList);
			startActivity(intent);
		}
	}
}
