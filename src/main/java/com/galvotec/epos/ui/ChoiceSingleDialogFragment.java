/*
 * Shows a dialog listing Dictionary entries from which at most one can be picked, then reports the
 * pick to the host activity. onAttach binds the activity as the listener. onCreateView reads the
 * entries, a preselected entry and a request code from the fragment arguments. The inner adapter
 * checks the single row whose entry equals the current pick. Row clicks and the clear button
 * change that one field, and the confirm button hands it to the listener only when it is set.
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

public class ChoiceSingleDialogFragment extends DialogFragment {

	private ListView lvCategory;
	private ListAdapter mAdapter;
	ChoiceSingleDialogListener mListener;
	private List<Dictionary> mCategoryList = new ArrayList<Dictionary>();
	/**
	 * Null means nothing is picked; the adapter compares each row's entry against it with equals.
	 */
	private Dictionary mSelectedCategory;
	private boolean isClearSelected;
	/**
	 * Differs from the multi-choice dialog's codes 0 and 1, so a host that handles both dialogs
	 * can tell their results apart.
	 */
	public static final int REQUEST_CODE_SELECT_CATEGORY=2;
	private int currentRequestCode;
	
	public interface ChoiceSingleDialogListener{
		/**
		 * 确认按钮单击事件
		 * @param requestedCode
		 * @param category
		 */
		void confirmSingleChoice(int requestedCode,Dictionary category);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Casting here makes a host that lacks the interface fail as soon as the fragment
			// attaches, rather than when confirm is pressed.
			mListener=(ChoiceSingleDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ColorChoiceDialogListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.dialog_fragment_color_choice, null);
		ImageButton btnBack=(ImageButton) view.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		TextView tvTitle=(TextView) view.findViewById(R.id.tv_title);
		tvTitle.setText("选择品类");
		Bundle data=getArguments(); 
		currentRequestCode = data.getInt("request_code");
		// The entries are read under the same key as in the multi-choice dialog, so both dialogs
		// can be built from the same argument layout.
		mCategoryList = data.getParcelableArrayList("color_dictionary");
		Dictionary cateDic=data.getParcelable("selected_category");
		// A preselection whose dataCode is 0 is treated like no preselection, leaving every row
		// unchecked.
		if(cateDic!=null&&cateDic.dataCode!=0){
			mSelectedCategory = cateDic;
		}
		
		lvCategory=(ListView) view.findViewById(R.id.lv_color);
		lvCategory.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CheckedTextView ctvCategory=(CheckedTextView) view;
				Dictionary dic=mCategoryList.get(position);
				// Tapping the row that is already checked does nothing, so a pick can only be
				// removed with the clear button; for example, tapping row 2 and then row 2 again
				// keeps row 2 picked.
				if(!ctvCategory.isChecked()){
					mSelectedCategory = dic;
					ctvCategory.setChecked(true);
					// redraws the other rows, so the row checked before is cleared
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		mAdapter=new ListAdapter();
		lvCategory.setAdapter(mAdapter);
		
		Button btnClearSelected=(Button) view.findViewById(R.id.btn_clear_selected);
		Button btnConfirm=(Button) view.findViewById(R.id.btn_confirm);
		btnClearSelected.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mSelectedCategory=null;
				// Rebuilding the adapter redraws all rows against the null pick, so no row stays
				// checked.
				mAdapter=new ListAdapter();
				lvCategory.setAdapter(mAdapter);
			}
		});
		btnConfirm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// When nothing is picked, confirming just closes the dialog without calling the
				// listener.
				if(mSelectedCategory!=null){
					mListener.confirmSingleChoice(currentRequestCode, mSelectedCategory);
				}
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
			return mCategoryList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCategoryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The entry's dataCode serves as the row id.
			return mCategoryList.get(position).dataCode;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CheckedTextView ctvCategory;
			View view=convertView;
			if(view==null){
				// Rows use their own item layout and view id, not the ones used by the
				// multi-choice dialog.
				view=LayoutInflater.from(getActivity()).inflate(R.layout.view_choice_single_list_item, null);
				ctvCategory=(CheckedTextView) view.findViewById(R.id.ctv_category);
				view.setTag(ctvCategory);
			}else{
				ctvCategory=(CheckedTextView) view;
			}
			Dictionary dic=(Dictionary) getItem(position);
			// recycled views may still carry the checked state of another item
			ctvCategory.setChecked(dic.equals(mSelectedCategory));
			ctvCategory.setText(dic.dataName);
			ctvCategory.setTag(dic.dataCode);
			return view;
		}
		
	}
}
