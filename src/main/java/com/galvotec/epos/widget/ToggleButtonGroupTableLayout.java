package com.galvotec.epos.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;

/**
 * A TableLayout whose RadioButtons, in all of its TableRows, form one radio group. When a button
 * gets checked, the one checked before is unchecked before the new button's own listener runs, so
 * the last listener call is always the new selection.
 */
public class ToggleButtonGroupTableLayout extends TableLayout {

	private RadioButton mCheckedButton;

	public ToggleButtonGroupTableLayout(Context context) {
		super(context);
	}

	public ToggleButtonGroupTableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		if (child instanceof TableRow) {
			// The row then passes its buttons' state changes up to childDrawableStateChanged.
			((TableRow) child).setAddStatesFromChildren(true);
		}
		// Picks up a button that was checked before the row was added.
		childDrawableStateChanged(child);
	}

	/**
	 * Called while a button's checked state changes, after the state is set but before the button
	 * calls its OnCheckedChangeListener.
	 */
	@Override
	public void childDrawableStateChanged(View child) {
		super.childDrawableStateChanged(child);
		if (child instanceof RadioButton) {
			onButtonState((RadioButton) child);
		} else if (child instanceof ViewGroup) {
			ViewGroup row = (ViewGroup) child;
			for (int i = 0; i < row.getChildCount(); i++) {
				if (row.getChildAt(i) instanceof RadioButton) {
					onButtonState((RadioButton) row.getChildAt(i));
				}
			}
		}
	}

	private void onButtonState(RadioButton button) {
		if (button.isChecked() && button != mCheckedButton) {
			RadioButton previous = mCheckedButton;
			mCheckedButton = button;
			if (previous != null) {
				previous.setChecked(false);
			}
		}
	}
}
