/*
 * Runs a five-page first-use guide in a ViewPager with a row of five indicator dots, and marks the
 * app as used once the screen stops. GuidePagerAdapter creates one GuideFragment per page and
 * passes it the page index. Page changes call setSelectedPoint to highlight the matching dot. A
 * click on the pager advances one page, and on the last page it opens LoginActivity, as does the
 * start button that GuideFragment shows there.
 */
package com.galvotec.epos.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.galvotec.epos.data.PreferencesUtil;

public class GuideActivity extends ExitFragmentActivity {

	/**
	 * Indicator dots in page order; setSelectedPoint addresses them as positions 0 to 4.
	 */
	private ImageView ivGuide1;
	private ImageView ivGuide2;
	private ImageView ivGuide3;
	private ImageView ivGuide4;
	private ImageView ivGuide5;
	private ViewPager mViewPager;
	private GuidePagerAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		ivGuide1 = (ImageView) findViewById(R.id.iv_guide1);
		ivGuide2 = (ImageView) findViewById(R.id.iv_guide2);
		ivGuide3 = (ImageView) findViewById(R.id.iv_guide3);
		ivGuide4 = (ImageView) findViewById(R.id.iv_guide4);
		ivGuide5 = (ImageView) findViewById(R.id.iv_guide5);
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mAdapter = new GuidePagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Only the selection event updates the dots; the scroll callbacks are left empty.
				setSelectedPoint(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		mViewPager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = mViewPager.getCurrentItem();
				// Pages 0 to 3 step forward (page 2 goes to page 3); page 4, the last of
				// getCount's five, opens login without finishing this activity.
				if (position < 4) {
					mViewPager.setCurrentItem(position + 1);
				} else {
					// 跳转到登录界面
					Intent intent = new Intent(GuideActivity.this, LoginActivity.class);
					startActivity(intent);
				}
			}
		});

	}

	private void setSelectedPoint(int position) {
		// Exactly one dot gets white_point and the rest get no; a position outside 0 to 4 leaves
		// the dots unchanged.
		switch (position) {
		case 0:
			ivGuide1.setImageResource(R.drawable.white_point);
			ivGuide2.setImageResource(R.drawable.no);
			ivGuide3.setImageResource(R.drawable.no);
			ivGuide4.setImageResource(R.drawable.no);
			ivGuide5.setImageResource(R.drawable.no);
			break;
		case 1:
			ivGuide1.setImageResource(R.drawable.no);
			ivGuide2.setImageResource(R.drawable.white_point);
			ivGuide3.setImageResource(R.drawable.no);
			ivGuide4.setImageResource(R.drawable.no);
			ivGuide5.setImageResource(R.drawable.no);
			break;
		case 2:
			ivGuide1.setImageResource(R.drawable.no);
			ivGuide2.setImageResource(R.drawable.no);
			ivGuide3.setImageResource(R.drawable.white_point);
			ivGuide4.setImageResource(R.drawable.no);
			ivGuide5.setImageResource(R.drawable.no);
			break;
		case 3:
			ivGuide1.setImageResource(R.drawable.no);
			ivGuide2.setImageResource(R.drawable.no);
			ivGuide3.setImageResource(R.drawable.no);
			ivGuide4.setImageResource(R.drawable.white_point);
			ivGuide5.setImageResource(R.drawable.no);
			break;
		case 4:
			ivGuide1.setImageResource(R.drawable.no);
			ivGuide2.setImageResource(R.drawable.no);
			ivGuide3.setImageResource(R.drawable.no);
			ivGuide4.setImageResource(R.drawable.no);
			ivGuide5.setImageResource(R.drawable.white_point);
			break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// This is recorded on every stop, not only after reaching login, so leaving the guide in
		// any way counts as used.
		PreferencesUtil.setNotFirstUse(this);
	}

	private class GuidePagerAdapter extends FragmentPagerAdapter {

		public GuidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The page index goes into the arguments bundle under the key GuideFragment reads, so
			// it survives fragment recreation; FragmentPagerAdapter calls this only when no
			// fragment exists for that page yet.
			GuideFragment guideFrgmt = new GuideFragment();
			Bundle args = new Bundle();
			args.putInt("view_pager_current_item", position);
			guideFrgmt.setArguments(args);
			return guideFrgmt;
		}

		@Override
		public int getCount() {
			// Must match the five dots here and the five image cases in GuideFragment.
			return 5;
		}

	}
}
