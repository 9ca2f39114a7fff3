/*
 * Shows a grid of report entries fetched from the server. onCreate sets up the widgets and the
 * loading dialog, then getDataCube sends a GET request carrying the session cookie. The response
 * handler fills mDataCubeList and attaches the grid adapter. On "<session_time_out>" it logs in
 * again through HttpUtil, and responseSuccessForAutoLogin repeats the fetch. Tapping a cell opens
 * ChartActivity with that entry as the "data_cube" extra.
 */
package com.galvotec.epos.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvotec.epos.R;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataRequestNotReturnCookie;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.model.DataCube;
import com.galvotec.epos.util.DialogUtil;
import com.galvotec.epos.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataCubeActivity extends ExitActivity implements HttpUtil.IAutoLogin {
	private GridView gvChart;

	private GridAdapter mAdapter;

	/**
	 * Backs GridAdapter; each successful load replaces its whole contents.
	 */
	private List<DataCube> mDataCubeList = new ArrayList<DataCube>();

	/**
	 * URL prefix from the response, joined with each entry's imageName to load its icon.
	 */
	private String mImagePath;

	/**
	 * Created once in initialWidgets and shown at the start of every fetch. It is dismissed on
	 * error or after data arrives; during a session timeout it stays up through the login and the
	 * refetch.
	 */
	private Dialog mDialogLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_cube);

		String[] charts = getResources().getStringArray(R.array.charts);

		initialWidgets(charts);

		getDataCube(); // 获取数据
	}

	private void initialWidgets(String[] charts) {
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("数据魔方");

		mDialogLoading = DialogUtil.createLoadingDialog(this, "正在加载数据...请稍候");

		gvChart = (GridView) findViewById(R.id.gv_chart);
		gvChart.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The grid position is used directly as the list index, because the adapter reads
				// the same list.
				DataCube dataCube = mDataCubeList.get(position);
				Intent intent = new Intent(DataCubeActivity.this,
						ChartActivity.class);
				// The entry travels as a Parcelable or Serializable extra, which is what putExtra
				// accepts for an object.
				intent.putExtra("data_cube", dataCube);
				startActivity(intent);
			}
		});
	}

	/**
	 * 获取数据
	 */
	private void getDataCube() {
		mDialogLoading.show();

		final MyApplication app = (MyApplication) getApplication();
		final String url = ServerURL.bgServerUrl + "/api/rptpanel/rptpanel";
		DataRequestNotReturnCookie request = new DataRequestNotReturnCookie(
				Request.Method.GET, url, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						responbseSuccessForGetDataCube(response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						mDialogLoading.dismiss();

						Toast.makeText(DataCubeActivity.this,
								error.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}) {

			// 设置请求头，附带cookie
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Attaches the application's stored "cookie" value only when it is non-empty.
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
	 * 成功获取数据魔方后的反馈。会话超时时重新登录，登录后再次获取。
	 * 
	 * @param response
	 *            服务器返回的数据
	 * */
	private void responbseSuccessForGetDataCube(String response) {
		if ("<session_time_out>".equals(response)) {
			String[] loginMsg = PreferencesUtil.getLoginMsg(this
					.getApplicationContext());

			// Uses the saved credentials; this activity is the callback, so a successful login
			// calls getDataCube again.
			new HttpUtil().loginBefore(this.getApplicationContext(),
					loginMsg[0], loginMsg[1], this);
		} else {
			mImagePath = JsonUtil.getJsonValueByKey(response, "imagepath");
			String rptsStr = JsonUtil.getJsonValueByKey(response, "rpts");

			// The old entries are cleared before the new ones are added, so a refetch after login
			// does not duplicate cells.
			mDataCubeList.clear();
			mDataCubeList.addAll(JsonUtil
					.toObjectList(rptsStr, DataCube.class));
			// A new adapter is attached only when at least one report arrives; with none, the grid
			// is not given a new adapter.
			if (mDataCubeList.size() > 0) {
				mAdapter = new GridAdapter();
				gvChart.setAdapter(mAdapter);
			}

			mDialogLoading.dismiss();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.data_cube, menu);
		return true;
	}

	class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDataCubeList.size();
		}

		@Override
		public Object getItem(int position) {
			// No range guard: an out-of-range position throws from List.get.
			return mDataCubeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder vh;
			if (view == null) {
				view = LayoutInflater.from(DataCubeActivity.this).inflate(
						R.layout.view_detailsettings_item, parent, false);
				vh = new ViewHolder();
				vh.ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
				vh.tvName = (TextView) view.findViewById(R.id.tv_name);

				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}

			// Cells are recycled through the ViewHolder tag, so every visible field is reset on
			// each bind.
			DataCube dataCube = (DataCube) getItem(position);
			if (dataCube != null) {
				// The icon is fetched from the image path plus imageName when imageName is
				// non-empty. Otherwise the default report icon is set, so recycled cells do not keep
				// an old icon.
				if (dataCube.imageName != null && !"".equals(dataCube.imageName)) {
					HttpUtil.getImageByUrl(DataCubeActivity.this, mImagePath + dataCube.imageName,
							vh.ivIcon);
				} else {
					vh.ivIcon.setImageResource(R.drawable.baobiao_2x);
				}

				vh.tvName.setText(dataCube.name);
			}

			return view;
		}

		class ViewHolder {
			ImageView ivIcon;
			TextView tvName;
		}
	}

	@Override
	public void responseSuccessForAutoLogin(String response) {
		// After the automatic login succeeds, the reports are fetched again.
		getDataCube();
	}
}
