/*
 * Shows the colour entries of a server-side data dictionary in a list and lets the user add,
 * rename and delete them, as far as the user's rights allow. onCreate builds the screen, including
 * a drop-down menu under the add button, and then loads the entries with a GET request. Add,
 * update and delete each send one request and, on success, change the shared mColorList in place
 * and redraw it through mAdapter. Every request carries the cookie stored in the application
 * object. When a response is the session-timeout marker, the code logs in again with the saved
 * credentials and repeats the same call. Batch deletion happens in DeleteDictionaryActivity, which
 * receives the current list.
 */
package com.galvotec.epos.ui;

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
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataJsonRequest;
import com.galvotec.epos.http.DataJsonRequestNotReturnCookie;
import com.galvotec.epos.http.DataRequest;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.HttpUtil.IAutoLogin;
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

public class ColorChoiceActivity extends ExitActivity {
	
	public static final String TAG = "ColorChoiceActivity";

	/**
	 * Loading overlay, shown while the list is being fetched and hidden again after a loaded
	 * response or an error.
	 */
	private View layoutLoader;
	private ImageButton btnAdd;
	private ListView lvColor;
	/**
	 * Holds the entries the list shows. The adapter reads this list directly, so every change must
	 * be followed by notifyDataSetChanged or a new adapter. The same instance is passed to the
	 * delete screen and read by the long-press handler.
	 */
	private List<Dictionary> mColorList = new ArrayList<>();
	private ListAdapter mAdapter;
	
	/**
	 * Stays null when the user has neither the add right nor the delete right; initialWidgets
	 * checks this to hide the add button.
	 */
	private PopupWindow mPopupWindow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_color_choice);
		initialWidgets();
	}
	
	private void initialWidgets() {
		// Must run before the add button is wired up below, because that step branches on whether
		// mPopupWindow was created.
		initialPopupWindow();
		
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("颜色库");
		
		layoutLoader = findViewById(R.id.layout_loader);
		layoutLoader.setVisibility(View.GONE);

		btnAdd = (ImageButton) findViewById(R.id.btn_add);
		if(mPopupWindow != null) {
			btnAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					}else {
						// Opens the menu 28 px to the right of the button's lower left corner. The
						// button is disabled while the menu shows and is enabled again through the
						// dismiss listener and h.
						mPopupWindow.showAsDropDown(v,28,0);
						btnAdd.setEnabled(false);
					}
				}
			});
			// A touch outside the popup also dismisses it. Because the button stays disabled for
			// 500 ms after that, a tap on the button that closes the popup does not immediately
			// reopen it.
			mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {				
				@Override
				public void onDismiss() {
					// re-enable the add button shortly after the popup closes; the task then
					// cancels its timer, so the timer's thread ends
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// The timer task runs on the timer's own thread, so it does not touch
							// the button. It posts message code 0x123 to h, and h enables the
							// button on the thread that created h.
							h.sendEmptyMessage(0x123);
							timer.cancel();
						}
					}, 500);			
				}
			});
		}else {
			btnAdd.setVisibility(View.GONE);
		}
		
		lvColor = (ListView) findViewById(R.id.lv_color);
		mAdapter = new ListAdapter();
		lvColor.setAdapter(mAdapter);
		// Returning true marks the long press as handled, so no item click is delivered for it.
		lvColor.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Dictionary colorDic = mColorList.get(position);
				showLongClickDialog(colorDic);
				return true;
			}
		});
		
		// The first load is started here; onRestart starts the later ones.
		getColorDictionary();
	}

	private void initialPopupWindow() {
		View popupWindow = LayoutInflater.from(this).inflate(R.layout.popup_window_menu, null);
		
		// Each menu row counts 48 dp and 18 dp is added once. With both rights the height is 48 +
		// 48 + 18 = 114 dp, with one right it is 66 dp, and with none it stays 0, so no popup is
		// built.
		int width = DisplayUtil.dip2Px(this, 240);
		int height = DisplayUtil.dip2Px(this, 48);
		int lvHeight = 0;
		
		MyApplication app = (MyApplication) getApplication();
		// Rights are looked up in the application object. Only rows the user may use go into the
		// menu, in the order add, then delete.
		boolean addDictionaryRight = app.containRight("dataDicBB_add");
		boolean deleteDictionaryRight = app.containRight("dataDicBB_delete");
		
		final List<String> items = new ArrayList<String>();
		
		if(addDictionaryRight) {
			lvHeight += height;
			items.add(getResources().getString(R.string.add_color));
		}

		if(deleteDictionaryRight) {
			lvHeight += height;
			items.add(getResources().getString(R.string.delete_color));
		}
		
		if(lvHeight != 0){
			lvHeight += DisplayUtil.dip2Px(this, 18);
			mPopupWindow = new PopupWindow(popupWindow, width, lvHeight);
			mPopupWindow.setTouchable(true);
			mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_window_bg));	
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setFocusable(true);
			
			ListView lvMenu = (ListView) popupWindow.findViewById(R.id.lv_menu);
			lvMenu.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Move events are consumed so the short menu list cannot be dragged or
					// scrolled, while taps still reach the item click listener.
					if(event.getAction() == MotionEvent.ACTION_MOVE) {
						return true;
					}
					return false;
				}
			});
			String[] array = items.toArray(new String[items.size()]);
			
			final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.view_popup_list_item, R.id.tv_item, array);
			lvMenu.setAdapter(adapter);
			lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					String item = items.get(position);
					// Rows are told apart by their text, not by position, because the delete row's
					// position depends on whether the add row exists. Any row that is not add is
					// the delete row.
					if(getResources().getString(R.string.add_color).equals(item)) {
						showAddColorDialog();
					}else {
						Intent intent = new Intent(ColorChoiceActivity.this, DeleteDictionaryActivity.class);
						intent.putExtra("title", "删除颜色");
						// The whole current list is passed, so the batch screen starts from
						// exactly what this screen shows.
						intent.putParcelableArrayListExtra("dictionary", (ArrayList<? extends Parcelable>) mColorList);
						startActivity(intent);
					}
					// The menu is closed after either choice, which also starts the delayed
					// re-enabling of the add button.
					mPopupWindow.dismiss();
				}
			});	
		}
	}
	
	/**
	 * Builds the long-press menu from the user's rights. The edit right gives an edit row; the
	 * delete right gives both a delete row and a more row, so with both rights the rows are edit,
	 * delete, more. With neither right no dialog is shown.
	 */
	private void showLongClickDialog(final Dictionary colorDic) {
		MyApplication app = (MyApplication) getApplication();
		boolean editDictionaryRight = app.containRight("dataDicBB_edit");
		boolean deleteDictionaryRight = app.containRight("dataDicBB_delete");
		
		boolean canShow = false;
		
		final List<String> items = new ArrayList<String>();
		if(editDictionaryRight) {
			canShow = true;
			items.add(getResources().getString(R.string.edit));
		}
		
		if(deleteDictionaryRight) {
			canShow = true;
			items.add(getResources().getString(R.string.delete));
			items.add(getResources().getString(R.string.more));
		}
		
		if(canShow) {
			new QustomDialogBuilder(this).setTitle(colorDic.dataName)
			.setItems(new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which indexes items in the order the rows were added. The last branch is the
					// more row, which opens the batch delete screen.
					String item = items.get(which);
					if(item.equals(getResources().getString(R.string.edit))) {
						showEditColorDialog(colorDic);
					}else if(item.equals(getResources().getString(R.string.delete))) {
						deleteDictionary(colorDic);
					}else {
						Intent intent = new Intent(ColorChoiceActivity.this, DeleteDictionaryActivity.class);
						intent.putExtra("title", "删除颜色");
						intent.putParcelableArrayListExtra("dictionary", (ArrayList<? extends Parcelable>) mColorList);
						startActivity(intent);
					}
				}
			}, items, this).show();
		}
	}

	/**
	 * Reuses the add-colour layout, prefilled with the current name. The input container's
	 * background follows the field's focus.
	 */
	private void showEditColorDialog(final Dictionary colorDic) {
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_add_color, null);
		final View containerColorInput = v.findViewById(R.id.container_color_input);
		
		final EditText etColor = (EditText) v.findViewById(R.id.et_color);
		etColor.setText(colorDic.dataName);
		etColor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					containerColorInput.setBackgroundResource(R.drawable.input_focused);
				}else {
					containerColorInput.setBackgroundResource(R.drawable.input_unfocused);
				}
			}
		});
		
		new QustomDialogBuilder(this).setTitle("编辑颜色").setCustomView(v, this)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String color = etColor.getText().toString();
				// An empty name only shows a message, and nothing is sent.
				if(TextUtil.isEmptyString(color)) {
					ToastUtil.showToast(ColorChoiceActivity.this, "颜色不能为空");
				}else {
					// The new name is sent on a copy; the entry held in mColorList takes it only
					// when the server has saved it.
					Dictionary edited = new Dictionary();
					edited.dataCode = colorDic.dataCode;
					edited.dataName = etColor.getText().toString();
					updateColorDictionary(edited);
				}
			}
		}).setNegativeButton("取消", null).show();
	}

	/**
	 * Same dialog as the edit one but starting empty. A non-empty name goes to addDictionary, and
	 * the list grows only when the server answers.
	 */
	private void showAddColorDialog() {
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_add_color, null);
		final View containerColorInput = v.findViewById(R.id.container_color_input);
		final EditText etColor = (EditText) v.findViewById(R.id.et_color);
		etColor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					containerColorInput.setBackgroundResource(R.drawable.input_focused);
				}else {
					containerColorInput.setBackgroundResource(R.drawable.input_unfocused);
				}
			}
		});
		
		new QustomDialogBuilder(this).setTitle("添加颜色").setCustomView(v, this)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String color = etColor.getText().toString();
				if(TextUtil.isEmptyString(color)) {
					ToastUtil.showToast(ColorChoiceActivity.this, "颜色不能为空");
				}else {
					addDictionary(color);
				}
			}
		})
		.setNegativeButton("取消", null).show();
	}
	
	
	
	/**
	 * Posts one entry in the batch-update format: dataClassCode 1_COLOR and a dataDicDtls array
	 * holding a single object with dataName and dataCode.
	 */
	private void updateColorDictionary(final Dictionary dic) {
		final MyApplication app = (MyApplication) getApplication();
		
		String url = ServerURL.bgServerUrl + "/api/system/batchUpdateDatadicdtl";
		
		JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put("dataClassCode", "1_COLOR");
			
			JSONArray arr = new JSONArray();
			JSONObject obj = new JSONObject();
			obj.put("dataName", dic.dataName);
			obj.put("dataCode", dic.dataCode);
			arr.put(obj);
			
			jsonRequest.put("dataDicDtls", arr);

		} catch (JSONException e) {
			// If building the JSON fails, the error is only printed and the request is still sent
			// with whatever fields were already set.
			e.printStackTrace();
		}

		DataJsonRequest request = new DataJsonRequest(Method.POST, url, jsonRequest, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// A response equal to this marker means the session expired. The saved login is
				// replayed, and once it succeeds the same update is sent again with the same copy.
				// The other requests on this screen follow the same pattern.
				if("<session_time_out>".equals(response)) {
					String[] loginMsg = PreferencesUtil.getLoginMsg(ColorChoiceActivity.this);
					new HttpUtil().loginBefore(ColorChoiceActivity.this, loginMsg[0],loginMsg[1] , new IAutoLogin() {
						
						@Override
						public void responseSuccessForAutoLogin(String response) {
							updateColorDictionary(dic);
						}
					});
				}else {
					// A normal response is the body followed by the <cookies> separator; only the
					// part before it is shown as a toast.
					String respon = response.split("<cookies>")[0];
					String s = response.split("<cookies>")[1];
					
					Toast.makeText(ColorChoiceActivity.this, respon, Toast.LENGTH_SHORT).show();
					
					// dic is a copy of the edited entry, so indexOf finds the listed one by equals
					// (dataCode). The saved name is applied to it before the list is redrawn.
					int position = mColorList.indexOf(dic);
					Dictionary srcDic = mColorList.get(position);
					srcDic.dataName = dic.dataName;
					ToastUtil.showToast(ColorChoiceActivity.this, "修改成功！");
					mAdapter.notifyDataSetChanged();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(ColorChoiceActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				// Every request of this screen adds the Cookie header from the application's
				// cookie argument and leaves the header out when that value is null or empty.
				String srcCookie = (String) app.getArg("cookie");
				if(srcCookie != null && !"".equals(srcCookie)){
					headers.put("Cookie", srcCookie);
				}
				return headers;
			}
		};

		RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
	}
	
	
	/**
	 * Unlike the update, dataDicDtls here is an array of bare dataCode values, one per entry to
	 * delete. This request type's response is used as is, without splitting on <cookies>.
	 */
	private void deleteDictionary(final Dictionary colorDic) {
		final MyApplication app = (MyApplication) getApplication();
		
		String url = ServerURL.bgServerUrl + "/api/system/batchDeleteDatadicdtl";
		JSONObject jsonRequest = new JSONObject();
		
		JSONArray jArr = new JSONArray();
		jArr.put(colorDic.dataCode);
		
		try {
			jsonRequest.put("dataClassCode", "1_COLOR");
			jsonRequest.put("dataDicDtls", jArr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		DataJsonRequestNotReturnCookie request = new DataJsonRequestNotReturnCookie(Request.Method.POST, url, jsonRequest, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				if("<session_time_out>".equals(response)) {
					String[] loginMsg = PreferencesUtil.getLoginMsg(ColorChoiceActivity.this);
					new HttpUtil().loginBefore(ColorChoiceActivity.this, loginMsg[0],loginMsg[1] , new IAutoLogin() {
						
						@Override
						public void responseSuccessForAutoLogin(String response) {
							deleteDictionary(colorDic);
						}
					});
				}else {
					ToastUtil.showToast(ColorChoiceActivity.this, "删除成功!");
					// remove(Object) drops the entry equal to colorDic, the object the long press
					// took from this same list.
					mColorList.remove(colorDic);
					mAdapter.notifyDataSetChanged();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtil.showToast(ColorChoiceActivity.this, error.getMessage());
			}
		}){
			@Override
			public Map<String, String> getHeaders()	throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				String srcCookie = (String) app.getArg("cookie");
				if(srcCookie != null && !"".equals(srcCookie)){
					headers.put("Cookie", srcCookie);
				}
				return headers;
			}
		};

		RequestQueueSingleton.getInstance(this).addToRequestQueue(request);

	}
	
	/**
	 * Gets every entry of class 1_COLOR. The loader is shown here and hidden by the success
	 * handler or the error listener. During a session re-login it stays visible until the repeated
	 * request finishes.
	 */
	private void getColorDictionary() {
		final MyApplication app = (MyApplication) getApplication();
		
		String url = ServerURL.bgServerUrl + "/api/system/datadicdtl?"
				+"dataClassCode" + "=" + "1_COLOR";
		
		layoutLoader.setVisibility(View.VISIBLE);
		
		DataRequest request = new DataRequest(Request.Method.GET,url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				if("<session_time_out>".equals(response)) {
					String[] loginMsg = PreferencesUtil.getLoginMsg(ColorChoiceActivity.this);
					new HttpUtil().loginBefore(ColorChoiceActivity.this, loginMsg[0],loginMsg[1] , new IAutoLogin() {
						
						@Override
						public void responseSuccessForAutoLogin(String response) {
							getColorDictionary();
						}
					});
				}else {
					responseSuccessForGetColorDictionary(response);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(ColorChoiceActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
				layoutLoader.setVisibility(View.GONE);
			}
		}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				String srcCookie = (String) app.getArg("cookie");
				if(srcCookie != null && !"".equals(srcCookie)){
					headers.put("Cookie", srcCookie);
				}
				return headers;
			}
		};

		RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
	}
	
	/**
	 * Each load replaces the list contents and attaches a fresh adapter. An empty one is set
	 * before the first load, so the update, delete and add handlers always find one.
	 */
	private void responseSuccessForGetColorDictionary(String response) {	
		String respon = response.split("<cookies>")[0];
		String s = response.split("<cookies>")[1];
		
		// Entries are read from the datadicdtls key of the body. clear followed by addAll keeps
		// the same list object that the handlers and the delete-screen intents refer to.
		String dataDic = JsonUtil.getJsonValueByKey(respon, "datadicdtls");
		mColorList.clear();
		mColorList.addAll(JsonUtil.toObjectList(dataDic, Dictionary.class));
		mAdapter = new ListAdapter();
		lvColor.setAdapter(mAdapter);
		
		layoutLoader.setVisibility(View.GONE);
	}
	
	/**
	 * Sends the new name as form parameters rather than JSON, with class 1_COLOR and
	 * parentDataCode 0. On success the entry the server returns is appended.
	 */
	private void addDictionary(final String dataName) {	
		
		final MyApplication app = (MyApplication) getApplication();
			// 1.设置需要添加到Map中的参数
			final Map<String, String> params = new HashMap<String, String>();
			params.put("dataClassCode","1_COLOR");
			params.put("dataName",dataName);
			params.put("parentDataCode","0");
			
			// 2.设置请求的Url
			String url = ServerURL.bgServerUrl + "/api/system/addDatadicdtl";
			
			DataRequest request = new DataRequest(Method.POST,url, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					if("<session_time_out>".equals(response)) {
						String[] loginMsg = PreferencesUtil.getLoginMsg(ColorChoiceActivity.this);
						new HttpUtil().loginBefore(ColorChoiceActivity.this, loginMsg[0],loginMsg[1] , new IAutoLogin() {
							
							@Override
							public void responseSuccessForAutoLogin(String response) {
								addDictionary(dataName);
							}
						});
					}else {
						responseSuccessFromAddDictionary(response);
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					Toast.makeText(ColorChoiceActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
				}
			},params){
				@Override
				public Map<String, String> getHeaders()	throws AuthFailureError {
					Map<String, String> headers = new HashMap<String, String>();
					String srcCookie = (String) app.getArg("cookie");
					if(srcCookie != null && !"".equals(srcCookie)){
						headers.put("Cookie", srcCookie);
					}
					return headers;
				}
			};

			RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
		
	}

	// Back from the batch delete screen: the list is loaded again, so deleted colours go.
	@Override
	protected void onRestart() {
		super.onRestart();
		getColorDictionary();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the items of the color_choice menu resource; returning true lets the menu be shown.
		getMenuInflater().inflate(R.menu.color_choice, menu);
		return true;
	}
	
	private void responseSuccessFromAddDictionary(String response) {
		String respon = response.split("<cookies>")[0];
		String s = response.split("<cookies>")[1];
		// The body is parsed as a single Dictionary, so the appended entry carries the code the
		// server gave it, which later edits and deletes send back.
		Dictionary dic = JsonUtil.toObject(respon, Dictionary.class);
		ToastUtil.showToast(this, "添加成功！");
		mColorList.add(dic);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Draws each entry's name straight from mColorList without copying it, so a redraw always
	 * reflects the list's current contents.
	 */
	class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mColorList.size();
		}

		@Override
		public Object getItem(int position) {
			return mColorList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the entry's dataCode, so the id given to list listeners is the server
			// code, not the position.
			return mColorList.get(position).dataCode;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tvColor;
			View view = convertView;
			
			// A newly inflated row stores its TextView as the tag, so recycled rows skip the
			// findViewById lookup.
			if(view == null) {
				view = LayoutInflater.from(ColorChoiceActivity.this).inflate(R.layout.view_list_color_item, parent, false);
				tvColor = (TextView) view.findViewById(R.id.tv_color);
				view.setTag(tvColor);
			}else {
				tvColor = (TextView) view.getTag();
			}
			
			Dictionary dic = (Dictionary) getItem(position);
			tvColor.setText(dic.dataName);
			
			return view;
		}	
	}

	/**
	 * Created with the default constructor while the activity object is built, so it handles
	 * messages on that thread's looper. It reacts only to 0x123, the code the dismiss timer posts.
	 */
	private Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0x123) {
				btnAdd.setEnabled(true);
			}
		}
	};
}
