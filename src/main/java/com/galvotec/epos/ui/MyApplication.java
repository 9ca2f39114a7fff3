package com.galvotec.epos.ui;

import android.app.Activity;
import android.app.Application;

import com.alexbbb.uploadservice.UploadService;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.model.ShoppingCartItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide state: session args (the cookie), the user's rights, the open activities and the
 * shopping cart.
 */
public class MyApplication extends Application {

	// Read from Volley's network threads inside getHeaders, so access is synchronized.
	private final Map<String, Object> mArgs = Collections.synchronizedMap(new HashMap<String, Object>());
	private final List<String> mRightList = new ArrayList<String>();
	private final List<Activity> mActivityList = new ArrayList<Activity>();
	private final List<ShoppingCartItem> mShoppingCartList = new ArrayList<ShoppingCartItem>();

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// Fills ServerURL from the saved preferences (or the defaults).
		PreferencesUtil.getServerURL(this);
		UploadService.NAMESPACE = "com.galvotec.epos";
	}

	public Object getArg(String key) {
		return mArgs.get(key);
	}

	public void putArg(String key, Object value) {
		mArgs.put(key, value);
	}

	public boolean containRight(String right) {
		return mRightList.contains(right);
	}

	/**
	 * Holds exactly these rights, dropping those of an earlier login.
	 */
	public void addAllRightList(List<String> rights) {
		mRightList.clear();
		mRightList.addAll(rights);
	}

	public void clearRightList() {
		mRightList.clear();
	}

	public void addAt(Activity activity) {
		mActivityList.add(activity);
	}

	public void remove(Activity activity) {
		mActivityList.remove(activity);
	}

	/**
	 * Finishes every registered activity, closing the app.
	 */
	public void finishAllActivity() {
		for (Activity activity : new ArrayList<Activity>(mActivityList)) {
			activity.finish();
		}
	}

	public List<ShoppingCartItem> getShoppingCartList() {
		return mShoppingCartList;
	}

	/**
	 * Adds the item as a new cart line; an equal item already in the cart takes its amount
	 * instead, so one product keeps a single line.
	 */
	public boolean addToShoppingCartList(ShoppingCartItem item) {
		int index = mShoppingCartList.indexOf(item);
		if (index == -1) {
			return mShoppingCartList.add(item);
		}
		ShoppingCartItem srcItem = mShoppingCartList.get(index);
		if (srcItem != item) {
			srcItem.amount += item.amount;
			srcItem.titalPrice = srcItem.amount * srcItem.salePrice;
			srcItem.totalPriceAfterDiscount = srcItem.amount * srcItem.discountPrice;
		}
		return true;
	}

	public void addAllToShoppingCartList(List<ShoppingCartItem> items) {
		for (ShoppingCartItem item : items) {
			addToShoppingCartList(item);
		}
	}

	public boolean removeShoppingCartItem(ShoppingCartItem item) {
		return mShoppingCartList.remove(item);
	}

	public void removeAllShoppingCartList(List<ShoppingCartItem> items) {
		mShoppingCartList.removeAll(items);
	}

	public void clearShoppingCartList() {
		mShoppingCartList.clear();
	}

	public int indexOf(ShoppingCartItem item) {
		return mShoppingCartList.indexOf(item);
	}

	public ShoppingCartItem get(int index) {
		return mShoppingCartList.get(index);
	}
}
