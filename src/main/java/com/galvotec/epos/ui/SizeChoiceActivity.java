/*
 * Shows the server's list of size dictionary entries (data class "1_SIZE") and lets a user with
 * the matching rights add, rename and delete them. onCreate calls initialWidgets, which builds the
 * rights-based popup menu, wires the buttons and the list, and then starts the first load. Every
 * request adds the cookie stored in the application as a header. When the response body is exactly
 * the session-timeout marker, each request logs in again with the saved credentials and then
 * repeats itself. The shared state is mSizeList: the load fills it, the add, edit and delete
 * handlers change it in place, and ListAdapter reads it for each row. Two steps run in a fixed
 * order: a Timer and Handler h re-enable the add button half a second after the menu closes.
 */
package com.galvotec.epos.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataJsonRequest;
import com.galvotec.epos.http.DataJsonRequestNotReturnCookie;
import com.galvotec.epos.http.DataRequest;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.model.Dictionary;
import com.galvotec.epos.util.DisplayUtil;
import com.galvotec.epos.util.JsonUtil;
import com.galvotec.epos.util.TextUtil;
import com.galvotec.epos.util.ToastUtil;
import com.galvotec.epos.view.QustomDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each successful change edits mSizeList in place and refreshes the adapter, so the screen shows
 * the saved state without a new request; only onRestart reloads the whole list.
 */
public class SizeChoiceActivity extends ExitActivity {

	/**
	 * Single list object behind the screen: the load fills it, the add handler appends to it, the
	 * edit handler renames an element, and the delete handler removes one; the batch delete screen
	 * receives all of it.
	 */
	private List<Dictionary> mSizeList = new ArrayList<Dictionary>();
	/**
	 * Stays null when the user has neither the add nor the delete right; initialWidgets then hides
	 * btnAdd instead of wiring it.
	 */
	private PopupWindow mPopupWindow;
	/**
	 * Loading overlay, shown from the start of a list load until its success or error handler
	 * runs.
	 */
	private View layoutLoader;
	private ListView lvSize;
	private ListAdapter mAdapter;
	/**
	 * Disabled while the menu is open and re-enabled through h about 500 ms after the menu closes.
	 */
	private ImageButton btnAdd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_size_choice);
		initialWidgets();
	}

	// 初始化控件
	private void initialWidgets() {
		// Must run before the mPopupWindow null check below, because this call is what creates the
		// popup or leaves it null.
		initialPopupWindow();
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("规格库");
		layoutLoader = findViewById(R.id.layout_loader);
		layoutLoader.setVisibility(View.GONE);
		btnAdd = (ImageButton) findViewById(R.id.btn_add);
		if (mPopupWindow != null) {
			btnAdd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					} else {
						// The popup drops below the button, shifted 28 pixels to the right of the
						// button's left edge.
						mPopupWindow.showAsDropDown(v, 28, 0);
						// 当mPopupWindow弹出以后，设置btnAdd为不可点击，0.5s后点击才生效
						btnAdd.setEnabled(false);
					}
				}

			});
			mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					// A new Timer is created on every dismiss, so each close schedules its own
					// single re-enable; the task then cancels its timer, so its thread ends.
					final Timer timer = new Timer();
					// 计时器，0.5s后将btnAdd设置为可点状态
					timer.schedule(new TimerTask() {

						@Override
						public void run() {
							// Timer tasks run on a background thread, so the task sends code 291
							// to h instead of touching btnAdd directly. h was created with the
							// activity on the UI thread, so the view change happens there.
							h.sendEmptyMessage(291);
							timer.cancel();
						}

					}, 500);
				}

			});
		} else {
			// Without add or delete rights the menu would have no entries, so the button is
			// hidden.
			btnAdd.setVisibility(View.GONE);
		}
		lvSize = (ListView) findViewById(R.id.lv_size);
		mAdapter = new ListAdapter();
		lvSize.setAdapter(mAdapter);
		lvSize.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes mSizeList directly because ListAdapter maps rows to list
				// elements one to one.
				final Dictionary sizeDic = mSizeList.get(position);
				showLongClickDialog(sizeDic);
				// Returning false reports the long press as not consumed.
				return false;
			}

		});
		// 请求数据
		getSizeDictionary();
	}

	/**
	 * The options depend on the user's rights: the edit right adds "edit", and the delete right
	 * adds both "delete" and "more" (batch delete). With neither right no dialog appears. Example:
	 * a user with only the delete right gets [delete, more], and choosing which=1 falls to the
	 * else branch.
	 */
	private void showLongClickDialog(final Dictionary sizeDic) {
		boolean isShow = false;
		MyApplication app = (MyApplication) getApplication();
		final boolean editDctionaryRight = app.containRight("dataDicBB_edit");
		final boolean deleteDictionaryRight = app
				.containRight("dataDicBB_delete");
		final List<String> items = new ArrayList<String>();
		if (editDctionaryRight) {
			isShow = true;
			items.add(getResources().getString(R.string.edit));	
		}
		if (deleteDictionaryRight) {
			isShow = true;
			items.add(getResources().getString(R.string.delete));
			items.add(getResources().getString(R.string.more));
		}
		if (isShow) {
			new QustomDialogBuilder(SizeChoiceActivity.this).setTitle(sizeDic.dataName)
					.setItems(new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The choice is matched by its label text, not by its index, because
							// which entries exist changes with the rights.
							String item = items.get(which);
							if (item.equals(getResources().getString(
									R.string.edit))) {
								showEditSizeDialog(sizeDic);
							} else if (item.equals(getResources().getString(
									R.string.delete))) {
								deleteDictionary(sizeDic);
							} else {
								Intent intent = new Intent(SizeChoiceActivity.this,
										DeleteDictionaryActivity.class);
								intent.putExtra("title", "删除规格");
								// The whole current list is handed to the delete screen as
								// parcelables; onRestart loads this list again when that screen
								// returns.
								intent.putParcelableArrayListExtra(
										"dictionary",
										(ArrayList<? extends Parcelable>) mSizeList);
								startActivity(intent);
							}
						}
					}, items, SizeChoiceActivity.this).show();
		}

	}

	// 显示修改规格的对话框
	private void showEditSizeDialog(final Dictionary sizeDic) {
		// The edit dialog reuses the colour-input layout, and its field is filled in advance with
		// the current name.
		@SuppressLint("InflateParams")
		View view = LayoutInflater.from(SizeChoiceActivity.this).inflate(
				R.layout.dialog_add_color, null);
		final View containerColorInput = view
				.findViewById(R.id.container_color_input);
		final EditText etColor = (EditText) view.findViewById(R.id.et_color);
		etColor.setText(sizeDic.dataName);
		// The input's container swaps between the focused and unfocused backgrounds as the field
		// gains or loses focus.
		etColor.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					containerColorInput
							.setBackgroundResource(R.drawable.input_focused);
				} else {
					containerColorInput
							.setBackgroundResource(R.drawable.input_unfocused);
				}
			}
		});
		new QustomDialogBuilder(SizeChoiceActivity.this).setTitle("编辑规格")
				.setCustomView(view, SizeChoiceActivity.this)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String size = etColor.getText().toString();
						// Empty input only shows a toast; no request is sent.
						if (TextUtil.isEmptyString(size)) {
							ToastUtil.showToast(SizeChoiceActivity.this,
									"规格不能为空");
						} else {
							// The new name goes to the server on a copy; the list element takes
							// it only when the server has saved it.
							Dictionary edited = new Dictionary();
							edited.dataCode = sizeDic.dataCode;
							edited.dataName = etColor.getText().toString();
							updateSizeDictionary(edited);

						}
					}

				}).setNegativeButton("取消", null).show();
	}

	// 初始化弹出的窗口，主要显示的是菜单，根据权限显示子项
	private void initialPopupWindow() {
		@SuppressLint("InflateParams")
		View popupWindow = LayoutInflater.from(SizeChoiceActivity.this).inflate(
				R.layout.popup_window_menu, null);
		// Width is fixed at 240 dp. Height grows by 48 dp for each permitted entry, plus 18 dp.
		// Example: both rights give 48 + 48 + 18 = 114 dp, and one right gives 66 dp; each is
		// converted by DisplayUtil.dip2Px.
		int width = DisplayUtil.dip2Px(SizeChoiceActivity.this, 240);
		int height = DisplayUtil.dip2Px(SizeChoiceActivity.this, 48);
		int totalHeight = 0;
		MyApplication app = (MyApplication) getApplication();
		final boolean addDctionaryRight = app.containRight("dataDicBB_add");
		final boolean deleteDictionaryRight = app
				.containRight("dataDicBB_delete");
		final List<String> items = new ArrayList<String>();
		if (addDctionaryRight) {
			totalHeight += height;
			items.add(getResources().getString(R.string.add_size));
		}
		if (deleteDictionaryRight) {
			totalHeight += height;
			items.add(getResources().getString(R.string.delete_size));
		}
		// A total of zero means neither right is held, so mPopupWindow stays null.
		if (totalHeight != 0) {
			totalHeight += DisplayUtil.dip2Px(SizeChoiceActivity.this, 18);
			mPopupWindow = new PopupWindow(popupWindow, width, totalHeight);
			// The background drawable together with outside-touchable lets a touch outside the
			// popup dismiss it; focusable lets the popup take key input such as back.
			mPopupWindow.setTouchable(true);
			mPopupWindow.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.popup_window_bg));
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setFocusable(true);
			ListView lvMenu = (ListView) popupWindow.findViewById(R.id.lv_menu);
			// 禁止列表滑动
			lvMenu.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only move events are swallowed. Down and up still pass through, so taps
					// select entries but the menu list cannot scroll.
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						return true;
					}
					return false;
				}

			});
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					SizeChoiceActivity.this, R.layout.view_popup_list_item,
					R.id.tv_item, items);
			lvMenu.setAdapter(adapter);
			lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Any label other than add-size is taken as delete-size and opens the batch
					// delete screen with the whole list.
					String item = items.get(position);
					if (item.equals(getResources().getString(
							R.string.add_size))) {
						// 打开添加规格对话框
						showAddSizeDialog();
					} else {
						Intent intent = new Intent(SizeChoiceActivity.this,
								DeleteDictionaryActivity.class);
						intent.putExtra("title", "删除规格");
						intent.putParcelableArrayListExtra("dictionary",
								(ArrayList<? extends Parcelable>) mSizeList);
						startActivity(intent);
					}
					// Dismissing here fires the dismiss listener, which re-enables btnAdd after
					// 500 ms.
					mPopupWindow.dismiss();

				}

			});
		}

	}

	// 获取尺寸，通过服务器请求得到
	private void getSizeDictionary() {
		// app is captured so that getHeaders can read the stored cookie when the request is sent.
		final MyApplication app = (MyApplication) getApplication();
		StringBuilder sb = new StringBuilder();
		// The resulting URL is bgServerUrl followed by
		// /api/system/datadicdtl?dataClassCode=1_SIZE.
		String url = sb
				.append(ServerURL.bgServerUrl)
				.append("/api/system/datadicdtl")
				.append("?")
				.append("dataClassCode")
				.append("=")
				.append("1_SIZE")
				.toString();
		// 打开加载界面
		layoutLoader.setVisibility(View.VISIBLE);
		DataRequest request = new DataRequest(Request.Method.GET, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// An exact match with the timeout marker means the server session has
						// ended. The code logs in again with the saved name and password
						// (loginMsg[0] and loginMsg[1]) and then calls this method again. The
						// loader stays visible until that repeated load finishes.
						if ("<session_time_out>".equals(response)) {
							String[] loginMsg = PreferencesUtil
									.getLoginMsg(SizeChoiceActivity.this);
							new HttpUtil().loginBefore(SizeChoiceActivity.this, loginMsg[0],
									loginMsg[1], new HttpUtil.IAutoLogin() {

										@Override
										public void responseSuccessForAutoLogin(
												String response) {
											getSizeDictionary();
										}

									});
						} else {
							responseSuccessForGetSizeDictionary(response);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// On error the toast shows Volley's message and the loader is hidden, so
						// the list keeps whatever it held before.
						Toast.makeText(SizeChoiceActivity.this,
								error.getMessage(), Toast.LENGTH_SHORT).show();
						// 关闭加载界面
						layoutLoader.setVisibility(View.GONE);
					}
				}) {
			// Sent with the request: the cookie kept in the application under "cookie", left out
			// when it is null or empty.
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				String srcCookie = (String) app.getArg("cookie");
				if (srcCookie != null && !("".equals(srcCookie))) {
					headers.put("Cookie", srcCookie);
				}
				return headers;
			}
		};
		RequestQueueSingleton.getInstance(SizeChoiceActivity.this)
				.addToRequestQueue(request);
	}

	// 当成功获取到尺寸数据后的处理方法
	private void responseSuccessForGetSizeDictionary(String response) {
		// The JSON body runs up to the "<cookies>" marker, and only that first part is parsed.
		String respon = response.split("<cookies>")[0];
		String s = response.split("<cookies>")[1];
		// The entries sit in the "datadicdtls" field of the JSON body and are turned into
		// Dictionary objects.
		String dataDic = JsonUtil.getJsonValueByKey(respon, "datadicdtls");
		// Clearing and refilling keeps the same list object that the adapters and the later
		// handlers read.
		mSizeList.clear();
		mSizeList.addAll(JsonUtil.toObjectList(dataDic, Dictionary.class));
		// A fresh adapter is set on every load; the add, update and delete handlers call
		// notifyDataSetChanged on it (an empty one is set before the first load).
		mAdapter = new ListAdapter();
		lvSize.setAdapter(mAdapter);
		// 关闭加载界面
		layoutLoader.setVisibility(View.GONE);
	}

	// 显示尺寸添加的对话框
	private void showAddSizeDialog() {
		@SuppressLint("InflateParams")
		View view = LayoutInflater.from(SizeChoiceActivity.this).inflate(
				R.layout.dialog_add_size, null);
		final View containerSizeInput = view
				.findViewById(R.id.container_size_input);
		final EditText etSize = (EditText) view.findViewById(R.id.et_size);
		etSize.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					containerSizeInput
							.setBackgroundResource(R.drawable.input_focused);
				} else {
					containerSizeInput
							.setBackgroundResource(R.drawable.input_unfocused);
				}
			}
		});
		// Confirming with an empty field shows a toast; otherwise the text is sent as a new size
		// name.
		new QustomDialogBuilder(SizeChoiceActivity.this).setTitle("添加规格")
				.setCustomView(view, SizeChoiceActivity.this)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String size = etSize.getText().toString();
						if (TextUtil.isEmptyString(size)) {
							ToastUtil.showToast(SizeChoiceActivity.this,
									"规格不能为空");
						} else {
							addDictionary(size);
						}
					}

				}).setNegativeButton("取消", null).show();
	}

	// 请求服务器添加规格
	private void addDictionary(final String dataName) {
		// Posts the form parameters dataClassCode=1_SIZE, dataName and parentDataCode=0. After a
		// session timeout it logs in and repeats the request with the same name.
		final MyApplication app = (MyApplication) getApplication();
		Map<String, String> params = new HashMap<String, String>();
		params.put("dataClassCode", "1_SIZE");
		params.put("dataName", dataName);
		params.put("parentDataCode", "0");
		StringBuilder sb = new StringBuilder();
		String url = sb.append(ServerURL.bgServerUrl)
				.append("/api/system/addDatadicdtl").toString();
		DataRequest request = new DataRequest(Request.Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if ("<session_time_out>".equals(response)) {
							String[] loginMsg = PreferencesUtil
									.getLoginMsg(SizeChoiceActivity.this);
							new HttpUtil().loginBefore(SizeChoiceActivity.this, loginMsg[0],
									loginMsg[1], new HttpUtil.IAutoLogin() {

										@Override
										public void responseSuccessForAutoLogin(
												String response) {
											addDictionary(dataName);
										}

									});
						} else {
							responseSuccessFromAddDictionary(response);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// The add request shows no loader, so on error only the toast appears.
						Toast.makeText(SizeChoiceActivity.this,
								error.getMessage(), Toast.LENGTH_SHORT).show();

					}
				}, params) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				String srcCookie = (String) app.getArg("cookie");
				if (srcCookie != null && !("".equals(srcCookie))) {
					headers.put("Cookie", srcCookie);
				}
				return headers;
			}
		};
		RequestQueueSingleton.getInstance(SizeChoiceActivity.this)
				.addToRequestQueue(request);

	}

	// 请求添加规格成功后的处理方法
	private void responseSuccessFromAddDictionary(String response) {
		String respon = response.split("<cookies>")[0];
		String s = response.split("<cookies>")[1];
		// The body before the marker is parsed as the created entry and appended last, so a new
		// size stays at the end of the list until the next full load.
		Dictionary dic = JsonUtil.toObject(respon, Dictionary.class);
		ToastUtil.showToast(SizeChoiceActivity.this, "添加成功！");
		mSizeList.add(dic);
		mAdapter.notifyDataSetChanged();
	}

	// 请求服务器删除尺寸
	private void deleteDictionary(final Dictionary sizeDic) {
		final MyApplication app = (MyApplication) getApplication();
		StringBuilder sb = new StringBuilder();
		String url = sb.append(ServerURL.bgServerUrl)
				.append("/api/system/batchDeleteDatadicdtl").toString();
		// The body sent is {"dataClassCode":"1_SIZE","dataDicDtls":[code]}, so the batch endpoint
		// receives a single code.
		JSONObject jsonRequest = new JSONObject();
		JSONArray jArr = new JSONArray();
		jArr.put(sizeDic.dataCode);
		try {
			jsonRequest.put("dataClassCode", "1_SIZE");
			jsonRequest.put("dataDicDtls", jArr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Unlike the other success handlers, this one does not split the response on the cookie
		// marker.
		DataJsonRequestNotReturnCookie request = new DataJsonRequestNotReturnCookie(
				Request.Method.POST, url, jsonRequest,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if ("<session_time_out>".equals(response)) {
							String[] loginMsg = PreferencesUtil
									.getLoginMsg(SizeChoiceActivity.this);
							new HttpUtil().loginBefore(SizeChoiceActivity.this, loginMsg[0],
									loginMsg[1], new HttpUtil.IAutoLogin() {

										@Override
										public void responseSuccessForAutoLogin(
												String response) {
											deleteDictionary(sizeDic);
										}

									});
						} else {
							ToastUtil.showToast(SizeChoiceActivity.this,
									"删除成功!");
							// List.remove(Object) finds the entry through Dictionary's equals;
							// sizeDic itself was taken from mSizeList.
							mSizeList.remove(sizeDic);
							mAdapter.notifyDataSetChanged();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed delete leaves both the list and the screen unchanged.
						ToastUtil.showToast(SizeChoiceActivity.this,
								error.getMessage());
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				String srcCookie = (String) app.getArg("cookie");
				if (srcCookie != null && !("".equals(srcCookie))) {
					headers.put("Cookie", srcCookie);
				}
				return headers;
			}
		};
		RequestQueueSingleton.getInstance(SizeChoiceActivity.this)
				.addToRequestQueue(request);

	}

	// 请求服务器修改尺寸
	private void updateSizeDictionary(final Dictionary dic) {
		final MyApplication app = (MyApplication) getApplication();
		StringBuilder sb = new StringBuilder();
		// The rename goes through the batch update endpoint, carrying one entry.
		String url = sb.append(ServerURL.bgServerUrl).append("/api/system/batchUpdateDatadicdtl").toString();
		JSONObject jsonRequest = new JSONObject();
		// The body sent is
		// {"dataClassCode":"1_SIZE","dataDicDtls":[{"dataName":name,"dataCode":code}]}.
		try {
			jsonRequest.put("dataClassCode", "1_SIZE");
			JSONArray arr = new JSONArray();
			JSONObject obj = new JSONObject();
			obj.put("dataName", dic.dataName);
			obj.put("dataCode", dic.dataCode);
			arr.put(obj);
			jsonRequest.put("dataDicDtls", arr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		DataJsonRequest request = new DataJsonRequest(Request.Method.POST, url, jsonRequest, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if("<session_time_out>".equals(response)){
							String[] loginMsg = PreferencesUtil.getLoginMsg(SizeChoiceActivity.this);
							new HttpUtil().loginBefore(SizeChoiceActivity.this, loginMsg[0], loginMsg[1], new HttpUtil.IAutoLogin() {
								
								@Override
								public void responseSuccessForAutoLogin(String response) {
									updateSizeDictionary(dic);
								}
								
							});
						}else{
							String respon = response.split("<cookies>")[0];
							String s = response.split("<cookies>")[1];
							// The server's text before the marker is shown first, followed by the
							// fixed success toast.
							Toast.makeText(SizeChoiceActivity.this, respon, Toast.LENGTH_SHORT).show();
							// dic is a copy of the edited element: the lookup by dataCode finds
							// the listed element, and the saved name is copied onto it.
							int position = mSizeList.indexOf(dic);
							// The element in mSizeList is changed in place, so
							// notifyDataSetChanged redraws its row with the new name.
							Dictionary srcDic = mSizeList.get(position);
							srcDic.dataName = dic.dataName;
							ToastUtil.showToast(SizeChoiceActivity.this, "修改成功！");
							mAdapter.notifyDataSetChanged();
						}
					}
				}, new Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
						// On error the list element keeps its old name.
						Toast.makeText(SizeChoiceActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String,String> headers = new HashMap<String, String>();
				String srcCookie = (String) app.getArg("cookie");
				if(srcCookie != null && !("".equals(srcCookie))){
					headers.put("Cookie", srcCookie);
				}
				return headers;
			}
		};
		// 发送请求
		RequestQueueSingleton.getInstance(SizeChoiceActivity.this).addToRequestQueue(request);
		
	}
	// Back from the batch delete screen: the list is loaded again, so deleted sizes go.
	@Override
	protected void onRestart() {
		super.onRestart();
		// onRestart also runs on any other return from the stopped state, such as coming back from
		// another app, so each such return reloads the list too.
		getSizeDictionary();
	}

	// 发送消息，使btnAdd可点击
	private Handler h = new Handler() {

		public void handleMessage(Message msg) {
			// 291 is the only code handled, and any other message is ignored; the dismiss timer is
			// what sends it.
			if (msg.what == 291) {
				btnAdd.setEnabled(true);
			}
		}

	};


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.size_choice, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}

	// 排版以及设置数据的适配器类
	class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The count is read from mSizeList on every call, so changes to the list appear after
			// notifyDataSetChanged.
			return mSizeList.size();
		}

		@Override
		public Object getItem(int position) {
			return mSizeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are the entries' dataCode values, not their positions.
			return mSizeList.get(position).dataCode;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tvSize;
			View view = null;
			// Rows are recycled: a new row keeps its TextView as its tag, so a reused row skips
			// findViewById and only has its text reset.
			if (convertView == null) {
				view = LayoutInflater.from(SizeChoiceActivity.this).inflate(
						R.layout.view_list_size_item, parent, false);
				tvSize = (TextView) view.findViewById(R.id.tv_size);
				view.setTag(tvSize);
			} else {
				view = convertView;
				tvSize = (TextView) view.getTag();
			}
			Dictionary sizeDic = (Dictionary) getItem(position);
			tvSize.setText(sizeDic.dataName);
			return view;
		}

	}

}
