/*
 * Lists members near the device's position in a paged list. On create a locating dialog opens and
 * an AMap location request starts. A good fix saves the coordinates and POSTs for the first page.
 * A failed fix shows the empty container and offers location settings. Scrolling to the bottom
 * while idle fetches the next page and appends it to mCustomerList, which the adapter draws. A
 * "<session_time_out>" body triggers a login with saved credentials, after which the list reloads
 * from page 1.
 */
package com.galvotec.epos.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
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
import com.galvotec.epos.R;
import com.galvotec.epos.data.APPConstant;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataJsonRequestNotReturnCookie;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.model.CustomerNearby;
import com.galvotec.epos.util.DialogUtil;
import com.galvotec.epos.util.JsonUtil;
import com.galvotec.epos.view.QustomDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerNearbyActivity extends ExitActivity implements AMapLocationListener, HttpUtil.IAutoLogin {
	private LinearLayout loaderLayout;

	private ListView lvCusomer;

	private View containerReal;

	private View containerNone;

	/**
	 * Rows read by ListAdapter; a fresh load clears it and paging appends to it.
	 */
	private List<CustomerNearby> mCustomerList = new ArrayList<CustomerNearby>();

	private ListAdapter mAdapter;

	private Dialog mDialogLocating;

	private LocationManagerProxy mLocationManagerProxy;

	private double mLatitude;

	private double mLongitude;

	/**
	 * 1-based page to request next; reset to 1 on a fresh load and incremented only after a
	 * successful response.
	 */
	private int pageNum = 1;

	/**
	 * Page count derived from the server's total; paging stops once pageNum exceeds it.
	 */
	private int totalPage;

	/**
	 * URL prefix from the last response, prepended to each member's headImg.
	 */
	private String mImagePath;

	private DisplayImageOptions options;

	/**
	 * Position one past the last visible row, updated by onScroll and compared with count to
	 * detect the bottom of the list.
	 */
	private int lastItem;

	/**
	 * Size of mCustomerList after the last successful response.
	 */
	private int count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_nearby);

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("附近会员");

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_avater)
				// 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.default_avater)
				// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.default_avater)
				// 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(true)
				// 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true)
				// 设置下载的图片是否缓存在SD卡中
				.considerExifParams(true)
				// 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.bitmapConfig(Bitmap.Config.RGB_565)
				// 设置图片的解码类型//
				.build();// 构建完成

		loaderLayout = (LinearLayout) findViewById(R.id.layout_loader);
		containerReal = findViewById(R.id.container_real);
		containerNone = findViewById(R.id.container_none);
		lvCusomer = (ListView) findViewById(R.id.lv_customer);
		lvCusomer.setOnScrollListener(mOnScrollListener);

		// Coordinates are needed before any request, because the server query is built from
		// mLatitude and mLongitude.
		initLoaction();
	}

	private void initLoaction() {
		mDialogLocating = DialogUtil.createLoadingDialog(this, "正在确定您的位置");
		mDialogLocating.show();

		// 初始化定位
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		// Fixes arrive at onLocationChanged(AMapLocation), which closes the dialog and decides
		// between loading the list and showing the empty state.
		mLocationManagerProxy.requestLocationData(
				"lbs", -1, 15, this);
		mLocationManagerProxy.setGpsEnable(true);
	}

	/**
	 * With isScrollUpRefresh false, loading restarts at page 1. With true, it requests pageNum, or
	 * only shows a toast when pageNum is already past totalPage.
	 */
	private void getCusomerListNearby(final boolean isScrollUpRefresh) {
		if (!isScrollUpRefresh) {
			pageNum = 1;
		} else {
			if (pageNum > totalPage) {
				Toast.makeText(this, "已加载所有数据！", Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// The scroll listener is detached while a request is in flight, so further idle scroll
		// events cannot queue duplicate page requests; both callbacks reattach it.
		lvCusomer.setOnScrollListener(null);
		loaderLayout.setVisibility(View.VISIBLE); // 显示进度框

		final MyApplication app = (MyApplication) getApplication();
		final String url = ServerURL.bgServerUrl + "/api/discover/member";
		final JSONObject jsonRequest = new JSONObject();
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
						responseSuccessForGetCustomerListNearby(response,
								isScrollUpRefresh);
						lvCusomer.setOnScrollListener(mOnScrollListener);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(CustomerNearbyActivity.this,
								error.getMessage(), Toast.LENGTH_SHORT).show();
						loaderLayout.setVisibility(View.GONE); // 隐藏进度框

						lvCusomer.setOnScrollListener(mOnScrollListener);
					}
				}) {

			// 设置请求头，附带cookie
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Sends the session cookie kept in the application under "cookie" only when it is
				// non-empty; otherwise no headers are added.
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

	private void responseSuccessForGetCustomerListNearby(String response,
			boolean isScrollUpRefresh) {
		// An expired session arrives as this literal body. The stored login is replayed, and
		// responseSuccessForAutoLogin reloads page 1. The loader stays visible until that reload
		// finishes.
		if ("<session_time_out>".equals(response)) {
			String[] loginMsg = PreferencesUtil.getLoginMsg(this);

			new HttpUtil().loginBefore(this, loginMsg[0], loginMsg[1], this);
		} else {
			mImagePath = JsonUtil.getJsonValueByKey(response, "imagepath");
			int total = Integer.parseInt(JsonUtil.getJsonValueByKey(response,
					"total"));
			// Ceiling division: a total of 45 with a page size of 20 gives (45 + 19) / 20 = 3
			// pages. A total of 0 gives 0 pages, so the next scroll-up reports that everything is
			// loaded.
			totalPage = (total + APPConstant.VALUE_PAGE_SIZE - 1) / APPConstant.VALUE_PAGE_SIZE;

			String membersStr = JsonUtil
					.getJsonValueByKey(response, "members");
			// A fresh load replaces the rows; a scroll-up load appends to them.
			if (!isScrollUpRefresh) {
				mCustomerList.clear();
			}
			mCustomerList.addAll(JsonUtil.toObjectList(membersStr,
					CustomerNearby.class));

			// Recorded so the scroll listener can tell when the last row is on screen.
			count = mCustomerList.size();
			// The adapter is created once; later loads only notify it, so the list keeps its
			// scroll position.
			if (mAdapter == null) {
				mAdapter = new ListAdapter();
				lvCusomer.setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}

			// Advanced only here, so a failed request retries the same page on the next scroll.
			pageNum++;
			loaderLayout.setVisibility(View.GONE); // 隐藏进度框
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.customer_nearby, menu);
		return true;
	}

	class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mCustomerList.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions yield null instead of throwing; getView then skips binding.
			Object o = null;
			try {
				o = mCustomerList.get(position);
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
			// Rows are recycled, and their child views are cached in a ViewHolder stored as the
			// tag.
			View view = convertView;
			ViewHolder vh;
			if (view == null) {
				view = LayoutInflater.from(CustomerNearbyActivity.this)
						.inflate(R.layout.view_customer_nearby_list_item,
								parent, false);

				vh = new ViewHolder();
				vh.ivCustomerAvater = (RoundedImageView) view
						.findViewById(R.id.iv_customer_avater);
				vh.tvName = (TextView) view.findViewById(R.id.tv_name);
				vh.tvDistance = (TextView) view.findViewById(R.id.tv_distance);

				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}

			CustomerNearby customer = (CustomerNearby) getItem(position);
			if (customer != null) {
				// The avatar URL is mImagePath plus headImg. An empty headImg sets the default
				// image explicitly, so a recycled row does not keep the previous member's avatar.
				if (customer.headImg != null && !"".equals(customer.headImg)) {
					ImageLoader.getInstance().displayImage(
							mImagePath + customer.headImg,
							vh.ivCustomerAvater, options);
				} else {
					vh.ivCustomerAvater
							.setImageResource(R.drawable.default_avater);
				}

				vh.tvName.setText(customer.name);
				vh.tvDistance.setText(customer.distance + "米以内");
			}

			return view;
		}

		class ViewHolder {
			RoundedImageView ivCustomerAvater;

			TextView tvName;

			TextView tvDistance;
		}
	}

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
		// This is the only legacy location callback that acts; it closes the locating dialog when
		// a provider is turned off.
		mDialogLocating.dismiss();
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Success needs a non-null location whose error code is 0. Then the real container
		// replaces the empty one, the coordinates are saved to preferences, and page 1 is
		// requested.
		if (amapLocation != null
				&& amapLocation.getAMapException().getErrorCode() == 0) {
			mDialogLocating.dismiss();

			containerNone.setVisibility(View.GONE);
			containerReal.setVisibility(View.VISIBLE);

			mLatitude = amapLocation.getLatitude();
			mLongitude = amapLocation.getLongitude();

			PreferencesUtil
					.saveLoaction(this, mLatitude, mLongitude);

			getCusomerListNearby(false);
		} else {
			// On failure the empty container is shown, and the user is offered the system location
			// settings.
			mDialogLocating.dismiss();

			containerNone.setVisibility(View.VISIBLE);
			containerReal.setVisibility(View.GONE);

			showLocationSettingsDialog();
		}
	}

	private void showLocationSettingsDialog() {
		// The negative button only closes the dialog. The positive button opens the system
		// location-source settings, and returning from there triggers onRestart.
		new QustomDialogBuilder(this)
				.setTitle("提高开单定位精确度")
				.setMessage(
						"开单不能确定您的位置，你可以通过以下操作提高开单的定位精确度：\r\n●在位置设置中打开GPS和无线网络")
				.setNegativeButton("跳过", null)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				}).show();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Updates stop whenever the screen is hidden, including while the user is in the settings
		// screen.
		stopLocation();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// 离开时尚未定位成功，或从定位设置返回：重新定位
		if (mDialogLocating.isShowing() || containerNone.getVisibility() == View.VISIBLE) {
			// onStop has already destroyed the proxy, so initLoaction builds a new one along with
			// a new dialog.
			mDialogLocating.dismiss();
			initLoaction();
		}
	}

	/**
	 * 销毁定位
	 */
	private void stopLocation() {
		// Removes this listener and destroys the proxy, then nulls it so a second call does
		// nothing.
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destory();
		}
		mLocationManagerProxy = null;
	}

	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads the next page when scrolling settles with the bottom row visible. Example:
			// with 20 rows, first visible 12 and 8 visible, lastItem is 20, which equals count.
			if (lastItem == count && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				getCusomerListNearby(true);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			lastItem = firstVisibleItem + visibleItemCount;
		}
	};

	@Override
	public void responseSuccessForAutoLogin(String response) {
		// After the automatic login succeeds, the list reloads from page 1.
		getCusomerListNearby(false);
	}
}
