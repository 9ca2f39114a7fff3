/*
 * Shows the customer (member) list from the local database with a letter index bar, and lets the
 * user open, search, add and delete customers. onResume starts a background read, and handler
 * message 291 copies the result into the shared mCustomerList on the main thread and attaches a
 * fresh ListAdapter and index. The header popup menu is built only when the app grants the add or
 * delete right; with neither, the add and search buttons are hidden. A single delete posts the
 * customer id to the server, then removes the local row and the list entry. On a session timeout
 * it logs in again, and responseSuccessForAutoLogin retries the delete for the customer kept in
 * the field.
 */
package com.galvotec.epos.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galvotec.epos.data.DataUtil;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.http.DataJsonRequestNotReturnCookie;
import com.galvotec.epos.http.HttpUtil;
import com.galvotec.epos.http.RequestQueueSingleton;
import com.galvotec.epos.model.BigDataStorage;
import com.galvotec.epos.model.Customer;
import com.galvotec.epos.model.UserInfo;
import com.galvotec.epos.util.DialogUtil;
import com.galvotec.epos.util.DisplayUtil;
import com.galvotec.epos.util.StringMatcher;
import com.galvotec.epos.view.IndexView;
import com.galvotec.epos.view.QustomDialogBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class CustomerFragment extends Fragment implements HttpUtil.IAutoLogin{
	
	/**
	 * Sent with the AddCustomerActivity launch and matched in onActivityResult to insert the
	 * customer that activity returns.
	 */
	private static final int REQUEST_CODE_CREATE_CUSTOMER = 0;
	
	private ImageButton btnAdd;
	/**
	 * Stays null when the user holds neither the add nor the delete right, and onCreateView
	 * branches on that.
	 */
	private PopupWindow mPopupWindow;
	private ListView lvCustomer;
	private ListAdapter mAdapter;
	private Dialog dialogLoading;
	/**
	 * One list object is kept for the fragment's life and is only cleared and refilled, so the
	 * adapter and BigDataStorage.customerList keep pointing at the current data.
	 */
	private List<Customer> mCustomerList = new ArrayList<Customer>();
	/**
	 * The customer last long-pressed, kept so that a delete retried after automatic login targets
	 * the same customer.
	 */
	private Customer customer;
	
	private TextView selectIndexView;
	private IndexView indexView;
	/**
	 * Restored from saved state and reapplied with setSelection after every load, so a reload
	 * scrolls back to the same row.
	 */
	private int mCurrentPosition;//保存第一个可见Item的位置
	
	DisplayImageOptions options; // DisplayImageOptions是用于设置图片显示的类
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 使用DisplayImageOptions.Builder()创建DisplayImageOptions
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_avater) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.default_avater) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.default_avater) // 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
				.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
				.build(); // 创建配置过得DisplayImageOption对象
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the layout root's own layout parameters are not applied
		// against the container.
		View view = inflater.inflate(R.layout.fragment_customer, null);
		
		View headerView = view.findViewById(R.id.header_view);
		TextView tvHeader = (TextView)headerView.findViewById(R.id.tv_title);
		tvHeader.setText("会员");
		//恢复开放记忆功能数据
		if(savedInstanceState != null){
			mCurrentPosition = savedInstanceState.getInt("current_position", 0);
		}
		// Must run before the button setup below, which decides from whether mPopupWindow was
		// created.
		initialPopupWindow();
		
		btnAdd = (ImageButton)headerView.findViewById(R.id.btn_add);
		ImageButton btnSearch = (ImageButton)headerView.findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The search screen gets the list through a static field, which holds a reference
				// to this same list rather than a copy.
				BigDataStorage.customerList = mCustomerList;
				Intent intent = new Intent(getActivity(), SearchActivity.class);
				intent.putExtra("page", "customer_fragment");
				startActivity(intent);
			}
		});
		if(mPopupWindow != null){
			btnAdd.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					} else {
						// Shown 28 px to the right of the button; the add button stays disabled
						// while the menu is open and is re-enabled 500 ms after dismissal.
						mPopupWindow.showAsDropDown(v, 28, 0);
						
						btnAdd.setEnabled(false);
					}
				}
				
			});//设置按钮的监听器  
			mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {//popupWindow监听消失事件
				
				@Override
				public void onDismiss() {
					// The timer fires on its own thread, which may not touch views, so it only
					// posts message 296 for the handler to re-enable the button on the main
					// thread.
					new Timer().schedule(new TimerTask() {
						
						@Override
						public void run() {
							// 延时后重新启用添加按钮
							handler.sendEmptyMessage(296);
						}
					}, 500);
				}
			});
		} else {//有可能出现没有权限的情况
			btnAdd.setVisibility(View.GONE);
			btnSearch.setVisibility(View.GONE);
		}

		// Shown when getCustomerList starts a load and dismissed by the handler once message 291
		// arrives.
		dialogLoading = DialogUtil.createLoadingDialog(getActivity(), "正在加载...请稍候");
		lvCustomer = (ListView)view.findViewById(R.id.lv_customer);
		lvCustomer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(getActivity(), CustomerDetailActivity.class);     
				Customer customer = mCustomerList.get(position);
				intent.putExtra("customer", customer);
				startActivity(intent);
			}
		});
		
		lvCustomer.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stored in the field as well as passed on, because responseSuccessForAutoLogin
				// reads the field to retry the delete.
				customer = mCustomerList.get(position);
				showLongClickDialog(customer.name, customer);
				// The long press is consumed, so only its dialog opens.
				return true;
			}
		});
		
		selectIndexView = (TextView)view.findViewById(R.id.select_index);
		indexView = (IndexView)view.findViewById(R.id.index);
		
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		//保存第一个可见位置信息
		outState.putInt("current_position", lvCustomer.getFirstVisiblePosition());
		mCurrentPosition = lvCustomer.getFirstVisiblePosition();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getCustomerList();
	}
	
	/**
	 * Runs on the main thread: 291 carries a freshly loaded customer list, and 296 re-enables the
	 * add button after the popup closes.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// An empty result gets an adapter too, so a list emptied by deletes shows no rows.
			if((msg.what) == 291){// 会员列表加载完成
				// The loaded list replaces the shown one here, on the main thread, so the adapter
				// never reads it while the loader thread fills it.
				mCustomerList.clear();
				mCustomerList.addAll((List<Customer>) msg.obj);
				// A new adapter recomputes its section letters in its field initializer from the
				// refilled list, so no separate updateSection call is needed here.
				mAdapter = new ListAdapter();
				lvCustomer.setAdapter(mAdapter);
				// The index bar is re-bound each load because the ListView now has a different
				// adapter.
				indexView.init(lvCustomer, selectIndexView);
				lvCustomer.setSelection(mCurrentPosition);
				dialogLoading.dismiss();
				
			} else if((msg.what) == 296){// 弹出菜单已消失
				btnAdd.setEnabled(true);
			}
		}
	};

	//设置popupWindow
    private void initialPopupWindow() {
        @SuppressLint("InflateParams") View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_window_menu, null); 
        // Each menu row is 48 dp, plus 16 dp for padding; with both rights the popup is 240 dp
        // wide and 48 + 48 + 16 = 112 dp tall, converted to pixels.
        int width = DisplayUtil.dip2Px(getActivity(), 240.0f);
        int height = DisplayUtil.dip2Px(getActivity(), 48.0f);
        int totalHeight = 0;
        
        MyApplication app = (MyApplication)getActivity().getApplication();
		boolean addMemberRight = app.containRight("MemberBB_add");//添加客户权限
		boolean deleteMemberRight = app.containRight("MemberBB_delete");//删除客户权限
		// Holds only the actions the user may perform, add before delete, so click positions are
		// mapped through this list and compared by text rather than by fixed index.
		final List<String> items = new ArrayList<String>();
		if(addMemberRight){
			totalHeight += height;
			items.add(getResources().getString(R.string.action_customer_add));
		}
		if(deleteMemberRight){
			totalHeight += height;
			items.add(getResources().getString(R.string.action_customer_delete));
		}
		// A height of zero means no allowed action, so no popup is built and mPopupWindow stays
		// null.
		if(totalHeight != 0){
			totalHeight += DisplayUtil.dip2Px(getActivity(), 16.0f);
			mPopupWindow = new PopupWindow(popupView, width, totalHeight);
			mPopupWindow.setTouchable(true);
			mPopupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.popup_window_bg));
			mPopupWindow.setOutsideTouchable(true); 
			mPopupWindow.setFocusable(true);
			
			ListView lvMenu = (ListView)popupView.findViewById(R.id.lv_menu);
			lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String item = items.get(position);
					if(getResources().getString(R.string.action_customer_add)
							.equals(item)){
						mPopupWindow.dismiss();
						Intent intent = new Intent(getActivity(),AddCustomerActivity.class);
						startActivityForResult(intent, REQUEST_CODE_CREATE_CUSTOMER);
						
					} else if(getResources().getString(R.string.action_customer_delete)
							.equals(item)){
						mPopupWindow.dismiss();
						Intent intent = new Intent(getActivity(), DeleteCustomerActivity.class);
						// The delete screen receives the shared list through the static field, the
						// same way the search screen does.
						BigDataStorage.customerList = mCustomerList;
						startActivity(intent);
					} 
				}
			});
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),  
	                R.layout.view_popup_list_item, R.id.tv_item, items);
			lvMenu.setAdapter(adapter);
		}
    }
    
    private void showLongClickDialog(String title,final Customer customer){
		// Index 0 of this array is the delete action; any other choice is ignored by the switch
		// below.
		String[] items = getResources().getStringArray(R.array.dialog_order_list_long_click);
		MyApplication app = (MyApplication)getActivity().getApplication();
		boolean deleteCustomerRight = app.containRight("MemberBB_delete");//删除单个会员权限
		
		// Without the delete right the long press opens nothing.
		if(deleteCustomerRight){
			new QustomDialogBuilder(getActivity()).setTitle(title).setItems(items,new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						deleteCustomerById(customer);
						break;
					}
				}
			},getActivity()).show();
		}
	}
    
    /**
	 * 获取会员列表
	 */
	public void getCustomerList(){
		// Requires the host activity to be MainActivity; when its isProductUpdated flag is false
		// no load runs and the list keeps its current contents.
		if (((MainActivity) getActivity()).isProductUpdated) {
			dialogLoading.show();			
			new Thread("Thread-getCustomerListFromDB"){
				public void run(){
					// Message 291 moves the result back to the UI thread, which is the only thread
					// allowed to touch the list, the ListView and the dialog.
					handler.obtainMessage(291, DataUtil.getCustomerListBySysNodeId(getActivity())).sendToTarget();
				}
			}.start();
		}
	}
    
    private void deleteCustomerById(final Customer customer){
		final MyApplication app = (MyApplication)getActivity().getApplication();
		// 请求url
		String url = ServerURL.bgServerUrl + "/api/member/delete";
		// 请求json数据
		JSONArray arr = new JSONArray();
		// The request body is a JSON array holding just this customer's id.
		arr.put(customer.id);
		// 新建一个自定义request，用来提交删除会员请求
		DataJsonRequestNotReturnCookie request = new DataJsonRequestNotReturnCookie(
				Request.Method.POST, url,  arr,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// The server reports an expired session as this literal body, not as an
						// HTTP error, so the stored login is replayed with this fragment as the
						// callback.
						if ("<session_time_out>".equals(response)) {
							String[] loginMsg = PreferencesUtil.getLoginMsg(getActivity());
							HttpUtil httpUtil = new HttpUtil();
							httpUtil.loginBefore(getActivity(), 
									loginMsg[0],
									loginMsg[1],
									CustomerFragment.this);
						} else {
							// The local database row is removed only after the server accepted the
							// delete, and the list changes only if that local delete succeeded.
							boolean succ = DataUtil.deleteCustomerById(getActivity(), customer.id);
							//刷新列表
							if (succ) {
								mCustomerList.remove(customer);
								// Sections are recomputed before the refresh so the index letters
								// match the remaining rows.
								mAdapter.updateSection();
								mAdapter.notifyDataSetChanged();
								Toast.makeText(getActivity(), "删除粉丝成功!", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getActivity(), "删除粉丝失败!", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Network and HTTP failures only show Volley's message; the list and
						// database are left unchanged.
						Toast.makeText(getActivity(), error.getMessage(),Toast.LENGTH_SHORT).show();
					}
				}) {
			//用来设置request的请求头
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				// The session cookie is read from the application at request time, and the header
				// is sent only when the cookie is non-empty.
				String srcCookie = (String) app.getArg("cookie");
				if (srcCookie!= null && !"".equals(srcCookie)) {
					headers.put("Cookie", srcCookie);
				}
				return headers;
			};
		};
		RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
	}

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if(resultCode == Activity.RESULT_OK){
    		switch (requestCode) {
			case REQUEST_CODE_CREATE_CUSTOMER:
				final Customer customer = data.getParcelableExtra("customer");
				mCustomerList.add(customer);
				// Sorting with Customer's natural order keeps rows with the same leading letter
				// contiguous, which the section lookups below rely on.
				Collections.sort(mCustomerList);
				// The adapter is still null when no load has finished, for example when
				// isProductUpdated was false.
				if(mAdapter == null){
					mAdapter = new ListAdapter();
					lvCustomer.setAdapter(mAdapter);
					indexView.init(lvCustomer, selectIndexView);
				}else {
					mAdapter.updateSection();
					mAdapter.notifyDataSetChanged();
				}
				
				// The row is stored here, before onResume reloads the list from the database.
				UserInfo userInfo = PreferencesUtil.getUserInfo(getActivity());
				DataUtil.insertCustomer(getActivity(), customer, userInfo.sysNodeID);
				
				break;
			}
    	}	
    }
    
    /**
     * Every key is reported as handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return true;
    }
    
	@Override
	public void responseSuccessForAutoLogin(String response) {
		// Called after the automatic login succeeds; it repeats the delete for the customer saved
		// on long press.
		deleteCustomerById(customer);
	}
    
    /**
     * Reads mCustomerList directly, so any change to that list must be followed by updateSection
     * and notifyDataSetChanged.
     */
    class ListAdapter extends BaseAdapter implements SectionIndexer{
		/**
		 * One character per section, in the order getSectionForPosition and getPositionForSection
		 * index them.
		 */
		private String mSections = StringMatcher.getFirstPinYinListCustomer(mCustomerList);

		public ListAdapter() {
		}

		public void updateSection() {
			mSections = StringMatcher.getFirstPinYinListCustomer(mCustomerList);
		}

		@Override
		public int getCount() {
			return mCustomerList.size();
		}

		@Override
		public Customer getItem(int position) {
			// An index outside the list yields null instead of an exception, and getView skips
			// such rows.
			Customer customer = null;
			try {
				customer = mCustomerList.get(position);
			} catch (Exception e) {
			}
			return customer;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if(convertView == null){
				vh = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_customer_list_item, null);
				vh.tvWord = (TextView)convertView.findViewById(R.id.tv_word);
				vh.ivCustomerAvater = (RoundedImageView)convertView.findViewById(R.id.iv_customer_avater);
				vh.tvCustomerName = (TextView)convertView.findViewById(R.id.tv_customer_name);
				vh.tvPoint = (TextView)convertView.findViewById(R.id.tv_points);
				convertView.setTag(vh);
			}else {
				vh = (ViewHolder)convertView.getTag();
			}

			Customer customer = getItem(position);

			if(customer != null){
				// Resetting the avatar first keeps a recycled row from showing the previous
				// customer's picture while a new image loads.
				vh.ivCustomerAvater.setImageResource(R.drawable.default_avater);
					String py = StringMatcher.getFirstPingYinFromShortCode(customer.shortCode);
					
					int sectionIndex = this.getSectionForPosition(position);
					
					// The letter header appears only on the first row of its section: with
					// sections "AB" and short codes "an", "az", "bo", row 1 maps to section 0
					// whose first row is 0, so it is hidden, while row 2 maps to section 1 whose
					// first row is 2, so "B" is shown.
					if(position == this.getPositionForSection(sectionIndex)){
						vh.tvWord.setVisibility(View.VISIBLE);
						vh.tvWord.setText(py);
					}else {
						vh.tvWord.setVisibility(View.GONE);
					}
					if(customer.headImg != null && !"".equals(customer.headImg)) {
						ImageLoader.getInstance().displayImage(customer.imagepath 
                                + customer.headImg, vh.ivCustomerAvater, options);
					} else {
						vh.ivCustomerAvater.setImageResource(R.drawable.default_avater);
					}
					vh.tvCustomerName.setText(customer.name);
					vh.tvPoint.setText("积分："+customer.useInt);
			}
			return convertView;
		}
		
		class ViewHolder{
			TextView tvWord;
			RoundedImageView ivCustomerAvater;
			TextView tvCustomerName;
			TextView tvPoint;
		}

		@Override
		public Object[] getSections() {
			// Splits the section string into one single-letter section per character.
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
				sections[i] = String.valueOf(mSections.charAt(i));
			return sections;
		}

		@Override
		public int getPositionForSection(int section) {
			// Linear scan for the first row whose short code starts with the section letter or
			// with '~'; if none matches, the last row's index is returned.
			for (int i = 0; i < getCount(); i++) {
				char firstChar = getItem(i).shortCode.charAt(0);
				if (firstChar == mSections.charAt(section) || firstChar == '~') {
					return i;
				}
			}
			return getCount() - 1;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Assumes a non-empty short code; a leading character not in the section string maps
			// to the last section, for example "9x" with sections "AB" gives 1.
			String py = getItem(position).shortCode.charAt(0) + "";
			int index = mSections.indexOf(py);
			if(index == -1){
				return mSections.length() - 1;
			}
			return index;
		}
	}
}
