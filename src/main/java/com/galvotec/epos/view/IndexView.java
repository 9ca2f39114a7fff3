/*
 * Draws the 27 labels A to Z and # evenly down the view and turns touches into list jumps. init
 * must be called with the list and overlay first; until then touches are consumed and ignored. On
 * down and move, the touched label is shown in the overlay and matched against the adapter's
 * sections. Lifting or cancelling the touch hides the overlay.
 */
package com.galvotec.epos.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * A-Z side bar. Touching a letter shows it in the overlay and scrolls the list to the first row
 * of that section (the list's adapter is a SectionIndexer with one-letter sections).
 */
public class IndexView extends View {

	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ListView mListView;
	private TextView mOverlay;

	public IndexView(Context context) {
		this(context, null);
	}

	public IndexView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.GRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void init(ListView list, TextView overlay) {
		mListView = list;
		mOverlay = overlay;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each label gets an equal cell. For example, a 540 px tall view gives 20 px cells and 16
		// px text (capped at 80% of the width), with each baseline 4 px above its cell's bottom.
		float cell = (float) getHeight() / LETTERS.length();
		mPaint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < LETTERS.length(); i++) {
			canvas.drawText(String.valueOf(LETTERS.charAt(i)), getWidth() / 2f,
					cell * (i + 1) - cell * 0.2f, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Maps y to a cell, e.g. y 270 in a 540 px view gives 270/540*27 = 13.5, so index 13
			// and "N". The clamp keeps drags above or below the view in range.
			int index = (int) (event.getY() / getHeight() * LETTERS.length());
			index = Math.max(0, Math.min(LETTERS.length() - 1, index));
			showLetter(String.valueOf(LETTERS.charAt(index)));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mOverlay != null) {
				mOverlay.setVisibility(View.GONE);
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	private void showLetter(String letter) {
		if (mOverlay != null) {
			mOverlay.setText(letter);
			mOverlay.setVisibility(View.VISIBLE);
		}
		if (mListView == null) {
			return;
		}
		ListAdapter adapter = mListView.getAdapter();
		// A list with header or footer views wraps its adapter, so the indexer is looked up inside
		// the wrapper.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (!(adapter instanceof SectionIndexer)) {
			return;
		}
		SectionIndexer indexer = (SectionIndexer) adapter;
		Object[] sections = indexer.getSections();
		for (int i = 0; i < sections.length; i++) {
			// Letters with no section leave the list where it is.
			if (letter.equalsIgnoreCase(String.valueOf(sections[i]))) {
				// getPositionForSection counts rows of the inner adapter, so the header count is
				// added to get the ListView position.
				mListView.setSelection(indexer.getPositionForSection(i)
						+ mListView.getHeaderViewsCount());
				return;
			}
		}
	}
}
