/*
 * Builds, but does not show, a titleless dialog holding a horizontal row of a spinner and the
 * message, padded by 16 dip converted to pixels. The caller shows and dismisses it. Touching
 * outside does not close it, though the back key still can.
 */
package com.galvotec.epos.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Loading dialog: a spinner with a message.
 */
public class DialogUtil {

	public static Dialog createLoadingDialog(Context context, String message) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		int padding = DisplayUtil.dip2Px(context, 16);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(context));
		TextView tvMessage = new TextView(context);
		tvMessage.setText(message);
		tvMessage.setPadding(padding, 0, 0, 0);
		layout.addView(tvMessage);

		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
