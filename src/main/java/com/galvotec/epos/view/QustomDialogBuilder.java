package com.galvotec.epos.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.view.View;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * AlertDialog.Builder whose setters return this type, so chains can go on to setCustomView and the
 * list variants of setItems. In every list, "which" is the index of the item clicked.
 */
public class QustomDialogBuilder extends AlertDialog.Builder {

	public QustomDialogBuilder(Context context) {
		super(context);
	}

	@Override
	public QustomDialogBuilder setTitle(CharSequence title) {
		super.setTitle(title);
		return this;
	}

	@Override
	public QustomDialogBuilder setMessage(CharSequence message) {
		super.setMessage(message);
		return this;
	}

	@Override
	public QustomDialogBuilder setPositiveButton(CharSequence text, OnClickListener listener) {
		super.setPositiveButton(text, listener);
		return this;
	}

	@Override
	public QustomDialogBuilder setNegativeButton(CharSequence text, OnClickListener listener) {
		super.setNegativeButton(text, listener);
		return this;
	}

	public QustomDialogBuilder setCustomView(View view, Context context) {
		setView(view);
		return this;
	}

	public QustomDialogBuilder setItems(String[] items, OnClickListener listener, Context context) {
		super.setItems(items, listener);
		return this;
	}

	public QustomDialogBuilder setItems(OnClickListener listener, List<String> items, Context context) {
		super.setItems(items.toArray(new String[items.size()]), listener);
		return this;
	}

	/**
	 * Each map holds "icon" (a drawable id) and "title" (the text) of one row.
	 */
	public QustomDialogBuilder setItems(List<Map<String, Object>> items, OnClickListener listener,
			Context context) {
		SimpleAdapter adapter = new SimpleAdapter(context, items, android.R.layout.activity_list_item,
				new String[] { "icon", "title" }, new int[] { android.R.id.icon, android.R.id.text1 });
		setAdapter(adapter, listener);
		return this;
	}
}
