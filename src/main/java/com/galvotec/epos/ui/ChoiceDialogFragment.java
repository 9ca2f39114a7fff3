/*
 * Shows a dialog listing Dictionary entries with checkboxes so that several can be picked, then
 * reports the picks to the host activity. onAttach binds the activity as the listener.
 * onCreateView reads the entries, the preselected entries and a request code from the fragment
 * arguments. The inner adapter draws each row checked when its entry is in the shared selection
 * list. Row clicks, the clear button and the confirm button all act on that one list, which
 * confirm hands to the listener before closing.
 */
package com.galvotec.epos.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galvotec.epos.model.Dictionary;

import java.util.ArrayList;
import java.util.List;

public class ChoiceDialogFragment extends DialogFragment {

	private ListView lvColor;
	private ListAdapter mAdapter;
	/**
	 * Set in onAttach; the confirm button calls it, so the host activity must implement the
	 * interface.
	 */
	ColorChoiceDialogListener mListener;
	private List<Dictionary> mColorList = new ArrayList<Dictionary>();
	/**
	 * Holds the current picks. Rows are matched against it with contains and remove, which use
	 * Dictionary's equals, so preselected entries need only be equal to, not the same objects as,
	 * those in mColorList.
	 */
	private List<Dictionary> mSelectedColorList = new ArrayList<Dictionary>();
	private boolean isClearSelected;
	/**
	 * The request code chooses the title and is passed back in confirm, so one listener can tell a
	 * colour pick from a size pick.
	 */
	public static final int REQUEST_CODE_SELECT_COLOR=0;
	public static final int REQUEST_CODE_SELECT_SIZE=1;
	private int currentRequestCode;
	
	public interface ColorChoiceDialogListener{
		/**
		 * 确认按钮单击事件
		 * @param requestedCode
		 * @param dataList
		 */
		void confirm(int requestedCode,List<Dictionary> dataList);
	}
	
	/**
	 * Casting here makes a host that lacks the interface fail when the fragment attaches, with a
	 * clearer message, rather than later on confirm.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener=(ColorChoiceDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ColorChoiceDialogListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.dialog_fragment_color_choice, null);
		// Arguments must be set before the dialog is shown and must carry the entry list under
		// color_dictionary, since the adapter reads its size.
		Bundle data=getArguments(); 
		currentRequestCode = data.getInt("request_code");
		mColorList = data.getParcelableArrayList("color_dictionary");
		List<Dictionary> selectedList=data.getParcelableArrayList("selected_dictionary");
		// An absent or empty preselection leaves the list empty, so every row starts unchecked.
		if(selectedList!=null && selectedList.size()>0){
			mSelectedColorList.addAll(selectedList);
		}
		
		ImageButton btnBack=(ImageButton) view.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		TextView tvTitle=(TextView) view.findViewById(R.id.tv_title);
		if(currentRequestCode==REQUEST_CODE_SELECT_COLOR){
			tvTitle.setText("选择颜色");
		}else{
			tvTitle.setText("选择规格");
		}
		
		lvColor=(ListView) view.findViewById(R.id.lv_color);
		lvColor.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CheckedTextView ctvColor=(CheckedTextView) view;
				Dictionary dic=mColorList.get(position);
				// Toggles on the row's own checked state: tapping a checked row removes its entry,
				// and tapping an unchecked row adds it.
				if(ctvColor.isChecked()){
					mSelectedColorList.remove(dic);
					ctvColor.setChecked(false);
				}else{
					mSelectedColorList.add(dic);
					ctvColor.setChecked(true);
				}
			}
		});
		mAdapter=new ListAdapter();
		lvColor.setAdapter(mAdapter);
		
		Button btnClearSelected=(Button) view.findViewById(R.id.btn_clear_selected);
		Button btnConfirm=(Button) view.findViewById(R.id.btn_confirm);
		btnClearSelected.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mSelectedColorList.clear();
				// A fresh adapter redraws every visible row against the now empty list, which
				// unchecks them all.
				mAdapter=new ListAdapter();
				lvColor.setAdapter(mAdapter);
			}
		});
		btnConfirm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Passes the selection list object itself, which may be empty, together with the
				// request code read from the arguments.
				mListener.confirm(currentRequestCode, mSelectedColorList);
				dismiss();
			}
		});
		return view;
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
	
	class ListAdapter extends BaseAdapter{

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
			// The entry's dataCode serves as the row id.
			return mColorList.get(position).dataCode;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CheckedTextView ctvColor;
			View view=convertView;
			if(view==null){
				// A newly inflated row keeps its checked view as its tag, while a recycled row is
				// used directly as that view.
				view=LayoutInflater.from(getActivity()).inflate(R.layout.view_color_list_item, null);
				ctvColor=(CheckedTextView) view.findViewById(R.id.ctv_color);
				view.setTag(ctvColor);
			}else{
				ctvColor=(CheckedTextView) view;
			}
			Dictionary dic=(Dictionary) getItem(position);
			// recycled views may still carry the checked state of another item
			ctvColor.setChecked(mSelectedColorList.contains(dic));
			ctvColor.setText(dic.dataName);
			ctvColor.setTag(dic.dataCode);
			return view;
		}
		
	}
}
