/*
 * Shows shops near the device's current position in a paged list. onCreate starts a single
 * location request, and each location result either loads page one from the server or shows the
 * empty view with a location-settings prompt. After each POST the JSON reply is parsed into
 * mShopList and the page counters are updated; ListAdapter renders from mShopList. The scroll
 * listener asks for the next page once the last row is visible and the list is idle. It is
 * detached while a request is in flight and reattached when the request ends. A session-timeout
 * reply triggers a re-login, and responseSuccessForAutoLogin then reloads page one.
 */
package com.galvotec.epos.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galvotec.epos.data.APPConstant;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataJsonRequestNotReturnCookie;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.model.ShopNearby;
import com.galvotec.epos.util.DialogUtil;
import com.galvotec.epos.util.JsonUtil;
import com.galvotec.epos.view.QustomDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附近店铺页面
 */
public class ShopNearbyActivity extends ExitActivity implements AMapLocationListener, HttpUtil.IAutoLogin {

	// 定位管理对象
	private LocationManagerProxy mLocationManagerProxy;

	/**
	 * Coordinates from the latest successful fix; every shop request sends them.
	 */
	private double mLatitude;
	private double mLongitude;

	/**
	 * The single backing list that the adapter reads. A fresh load clears it first, while a scroll
	 * load appends to it.
	 */
	private List<ShopNearby> mShopList = new ArrayList<ShopNearby>();
	private View containerReal;
	private View containerNone;
	private ListView lvShop;
	/**
	 * The page the next request asks for. It is 1-based, reset to 1 for a fresh load, and
	 * incremented after each successful reply.
	 */
	private int pageNum = 1;

	private Dialog mDialogLocating;

	private LinearLayout loaderLayout;

	/**
	 * Page count computed from the last reply's total. It stays 0 until the first reply arrives.
	 */
	private int totalPage;

	private DisplayImageOptions options;

	/**
	 * lastItem is the index one past the last visible row, and count is the number of loaded
	 * shops; when the two are equal, the list is scrolled to its end.
	 */
	private int lastItem;
	private int count;
	/**
	 * Base path from the server reply; each shop's imageName is appended to it to build the avatar
	 * URL.
	 */
	private String mImagePath;

	/**
	 * Created lazily on the first non-empty load; later loads only call notifyDataSetChanged on
	 * it.
	 */
	private ListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_nearby);

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// One shared set of display options: the same default avatar for loading, empty URI and
		// failure, with memory and disk caching and RGB_565 bitmaps to use less memory.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.xiaodiantouxiang)
				.showImageForEmptyUri(R.drawable.xiaodiantouxiang)
				.showImageOnFail(R.drawable.xiaodiantouxiang)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("附近店铺");

		containerReal = findViewById(R.id.container_real);
		containerNone = findViewById(R.id.container_none);

		loaderLayout = (LinearLayout) findViewById(R.id.layout_loader);

		lvShop = (ListView) findViewById(R.id.lv_shop);
		lvShop.setOnScrollListener(mOnScrollListener);

		// No shop request is made here; the first load waits for a location fix in
		// onLocationChanged.
		initLoaction();
	}

	// 初始化定位
	private void initLoaction() {

		// A new dialog is created on each call, so onRestart dismisses the old one before calling
		// this again.
		mDialogLocating = DialogUtil.createLoadingDialog(this, "正在确定您的位置");
		mDialogLocating.show();

		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		// 间隔时间为-1，只定位一次
		mLocationManagerProxy.requestLocationData(
				"lbs", -1, 15, this);
		// Enables GPS alongside the "lbs" network provider for this request.
		mLocationManagerProxy.setGpsEnable(true);
	}

	/**
	 * 获取周边店铺列表信息
	 */
	private void getShopListNearby(final boolean isScrollUpRefresh) {

		// A fresh load restarts at page 1. A scroll load stops with a toast once pageNum is past
		// totalPage; for example, with totalPage 3, the call made after page 3 has loaded has
		// pageNum 4 and returns here.
		if (!isScrollUpRefresh) {
			pageNum = 1;
		} else {
			if (pageNum > totalPage) {
				Toast.makeText(ShopNearbyActivity.this, "已加载所有数据！",
						Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// Detaching the scroll listener keeps further scroll events from queueing duplicate page
		// requests; both the success and error callbacks reattach it.
		lvShop.setOnScrollListener(null);
		loaderLayout.setVisibility(View.VISIBLE);

		final MyApplication app = (MyApplication) getApplication();

		// The request body carries the coordinates, the page number and the page size.
		String url = ServerURL.bgServerUrl + "/api/discover/node";

		JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put("latitude", mLatitude);
			jsonRequest.put("longitude", mLongitude);
			jsonRequest.put("pageNum", pageNum);
			jsonRequest.put("pageSize", APPConstant.VALUE_PAGE_SIZE);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		DataJsonRequestNotReturnCookie request = new DataJsonRequestNotReturnCookie(
				Request.Method.POST, url, jsonRequest,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						responseSuccessForGetShopListNearby(response,
								isScrollUpRefresh);

						// 数据加载完成后，再开启监听效果
						lvShop.setOnScrollListener(mOnScrollListener);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(ShopNearbyActivity.this,
								error.getMessage(), Toast.LENGTH_SHORT).show();
						loaderLayout.setVisibility(View.GONE);
						lvShop.setOnScrollListener(mOnScrollListener);
					}
				}) {
			// Adds the session cookie stored in the application on every send, and omits the
			// header when no cookie is stored or it is empty.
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
	 * 获取周边店铺列表信息成功
	 */
	private void responseSuccessForGetShopListNearby(String response,
			boolean isScrollUpRefresh) {
		// The server signals an expired session with this literal body. In that case the stored
		// credentials are used to log in again, and responseSuccessForAutoLogin restarts from page
		// 1, so this page's data is dropped.
		if ("<session_time_out>".equals(response)) {
			String[] loginMsg = PreferencesUtil.getLoginMsg(this);
			new HttpUtil().loginBefore(this, loginMsg[0], loginMsg[1], this);
			return;
		}

		mImagePath = JsonUtil.getJsonValueByKey(response, "imagepath");

		// Throws NumberFormatException if "total" is missing or not numeric. The page count below
		// is a ceiling division; for example, with a page size of 10 and a total of 25, it is (25
		// + 9) / 10 = 3.
		int total = Integer.parseInt(JsonUtil.getJsonValueByKey(response,
				"total"));
		// 计算总页数
		this.totalPage = (total + APPConstant.VALUE_PAGE_SIZE - 1) / APPConstant.VALUE_PAGE_SIZE;

		String ndoesStr = JsonUtil.getJsonValueByKey(response, "nodes");
		// The list is cleared only after the reply has been read, so rows already on screen remain
		// visible while a fresh load is in flight.
		if (!isScrollUpRefresh) {
			mShopList.clear();
		}
		mShopList.addAll(JsonUtil.toObjectList(ndoesStr, ShopNearby.class));

		// The adapter is set on the first load that has shops; later loads only notify it, so an
		// appended page keeps the scroll position. With no shops the rows on screen stay.
		if (mShopList.size() > 0) {

			// count is updated only when at least one shop exists, so the end-of-list check
			// compares against the size of the data the adapter is showing.
			count = mShopList.size();

			if (mAdapter == null) {
				mAdapter = new ListAdapter();
				lvShop.setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}
		}

		// 页数加一
		pageNum++;

		// pageNum has already advanced past the page just added, so the next scroll load asks for
		// the following page.
		loaderLayout.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.shop_nearby, menu);
		return true;
	}

	/**
	 * These platform location callbacks are part of the listener contract; results arrive through
	 * the AMapLocation overload, and only onProviderDisabled acts, by closing the locating dialog.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		mDialogLocating.dismiss();
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Error code 0 from the AMap exception marks a successful fix; a null location or any
		// other code takes the failure branch.
		if (amapLocation != null
				&& amapLocation.getAMapException().getErrorCode() == 0) {

			// 定位成功
			mDialogLocating.dismiss();

			containerNone.setVisibility(View.GONE);
			containerReal.setVisibility(View.VISIBLE);

			mLatitude = amapLocation.getLatitude();
			mLongitude = amapLocation.getLongitude();
			// Persists the fix in preferences, where other code can read it.
			PreferencesUtil.saveLoaction(this, mLatitude, mLongitude);

			// false forces page 1 and a full replace of the list.
			getShopListNearby(false);

		} else {
			mDialogLocating.dismiss();
			
			containerNone.setVisibility(View.VISIBLE);
			containerReal.setVisibility(View.GONE);

			// On failure the empty container is left visible, and onRestart uses that state to
			// retry location after the user returns from settings.
			showLocationSettingsDialog();
		}
	}

	/**
	 * 显示系统定位服务设置对话框
	 */
	private void showLocationSettingsDialog() {
		// "跳过" simply closes the dialog; "设置" opens the system location settings screen.
		QustomDialogBuilder builder = new QustomDialogBuilder(
				ShopNearbyActivity.this).setTitle("提高开单定位精确度")
				.setMessage("开单不能确定您的位置，你可以通过以下操作提高开单的定位精确度：\r\n" + "●在位置设置中打开GPS和无线网络")
				.setNegativeButton("跳过", null)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 打开系统定位设置界面
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				});

		builder.show();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Location updates are removed and the proxy destroyed on every stop; onRestart locates
		// again if no fix had arrived.
		stopLocation();
	}

	@Override
	protected void onRestart() {
		// onStop has already destroyed the location proxy, so location is restarted here only if
		// no fix had arrived: either the locating dialog was still up or the failure view is
		// showing.
		super.onRestart();
		// 离开时尚未定位成功，或从定位设置返回：重新定位
		if (mDialogLocating.isShowing() || containerNone.getVisibility() == View.VISIBLE) {
			mDialogLocating.dismiss();
			initLoaction();
		}
	}

	/**
	 * 停止定位
	 */
	private void stopLocation() {
		// Removes this listener before destroying the proxy. Setting the field to null afterwards
		// makes a second stop a no-op.
		if (this.mLocationManagerProxy != null) {
			this.mLocationManagerProxy.removeUpdates(this);
			this.mLocationManagerProxy.destory();
		}
		this.mLocationManagerProxy = null;
	}

	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads the next page only when the last loaded row is on screen and scrolling has
			// come to rest, not while flinging.
			if (lastItem == count && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				getShopListNearby(true);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// first + visible gives one past the last visible index; for example, rows 8 to 12
			// visible give 8 + 5 = 13, which equals count when 13 shops are loaded.
			lastItem = firstVisibleItem + visibleItemCount;
		}
	};

	/**
	 * Renders mShopList rows, recycling each row view and its ViewHolder through the view tag.
	 */
	class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mShopList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for an out-of-range position instead of throwing; getView skips binding
			// when that happens.
			Object o = null;
			try {
				o = mShopList.get(position);
			} catch (Exception e) {
			}
			return o;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			ViewHolder vh;

			// A new row is inflated only when there is no recycled view; otherwise the cached
			// holder avoids repeated findViewById calls.
			if (view == null) {
				view = LayoutInflater.from(ShopNearbyActivity.this).inflate(
						R.layout.view_shop_nearby_list_item, parent, false);

				vh = new ViewHolder();

				vh.ivShopAvater = (RoundedImageView) view
						.findViewById(R.id.iv_shop_avater);

				vh.tvName = (TextView) view.findViewById(R.id.tv_name);

				vh.tvDistance = (TextView) view.findViewById(R.id.tv_distance);

				vh.tvMemo = (TextView) view.findViewById(R.id.tv_memo);

				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}

			ShopNearby shop = (ShopNearby) getItem(position);
			if (shop != null) {
				// An avatar URL is built only when imageName is present; otherwise loading null
				// still goes through ImageLoader, so a recycled row does not keep the previous
				// shop's image.
				if (shop.imageName != null && !"".equals(shop.imageName)) {
					ImageLoader.getInstance().displayImage(
							mImagePath + shop.imageName, vh.ivShopAvater,
							options);
				} else {
					// 无图片名：显示默认头像，并取消该行之前的加载
					ImageLoader.getInstance().displayImage(null, vh.ivShopAvater, options);
				}

				vh.tvName.setText(shop.nodeName);
				// The distance is shown as received, with the unit suffix added here.
				vh.tvDistance.setText(shop.distance + "米以内");
				vh.tvMemo.setText("店铺描述：" + shop.memo);
			}

			return view;
		}

		class ViewHolder {
			RoundedImageView ivShopAvater;
			TextView tvName;
			TextView tvDistance;
			TextView tvMemo;
		}
	}

	/**
	 * Called after a successful re-login and always reloads from page 1.
	 */
	@Override
	public void responseSuccessForAutoLogin(String response) {
		//重新获取店铺列表数据
		getShopListNearby(false);
	}
}
