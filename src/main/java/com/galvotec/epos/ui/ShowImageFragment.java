/*
 * Shows a set of remote images full-screen in a title-less dialog, one per ViewPager page, with a
 * row of dots marking the current page. onCreateView reads the image prefix and names from the
 * fragment arguments and hands them to initialData. initialData builds every page view and dot up
 * front, keeps the dots in step with page changes, and gives the views to ImagePagerAdapter, which
 * only attaches and detaches them. Tapping the root view or any image dismisses the dialog.
 */
package com.galvotec.epos.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galvotec.epos.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看大图页面
 */
public class ShowImageFragment extends DialogFragment {
	
	/**
	 * Expects arguments holding "imagepath", a prefix joined to each name, and the list
	 * "imageNames"; a missing "imagepath" becomes an empty prefix.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_show_image,
				container, false);

		rootView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});

		ViewPager viewPager = (ViewPager) rootView
				.findViewById(R.id.view_pager);
		ViewGroup containerPoint = (ViewGroup) rootView
				.findViewById(R.id.container_point);

		Bundle data = getArguments();
		String imagePath = data.getString("imagepath", "");
		List<String> imageList = data.getStringArrayList("imageNames");

		initialData(containerPoint, viewPager, imagePath, imageList);

		return rootView;
	}

	/**
	 * Builds one ImageView and one dot per name in the same order, so page index i and dot child
	 * index i always refer to the same image.
	 */
	private void initialData(final ViewGroup containerPoint,
			final ViewPager viewPager, String imagePath, List<String> imageList) {

		ImageView iv;
		final List<View> views = new ArrayList<View>();
		for (String imageName : imageList) {
			iv = new ImageView(getActivity());
			iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dismiss();
				}
			});
			// The URL is plain concatenation, so prefix "p/" and name "a.jpg" give "p/a.jpg"; the
			// prefix must carry any separator itself.
			HttpUtil.getImageByUrl(getActivity(), imagePath+imageName, iv, R.drawable.morenbaobei);
			views.add(iv);

			ImageView ivPoint = new ImageView(getActivity());
			ivPoint.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			ivPoint.setImageResource(R.drawable.no);
			containerPoint.addView(ivPoint);
		}

		// ViewPager opens on page 0 without calling onPageSelected, so the first dot is
		// highlighted here by hand.
		if (containerPoint.getChildCount() > 0) {
			((ImageView) containerPoint.getChildAt(0))
					.setImageResource(R.drawable.white_point);
		}

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				((ImageView) containerPoint.getChildAt(position))
						.setImageResource(R.drawable.white_point);
				// Only the dots just before and after are reset, which is enough when a swipe
				// moves a single page.
				if (position - 1 >= 0) {
					((ImageView) containerPoint.getChildAt(position - 1))
							.setImageResource(R.drawable.no);
				}
				if (position + 1 < containerPoint.getChildCount()) {
					((ImageView) containerPoint.getChildAt(position + 1))
							.setImageResource(R.drawable.no);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		ImagePagerAdapter adapter = new ImagePagerAdapter(views);
		viewPager.setAdapter(adapter);
	}

	/**
	 * Serves the prebuilt views; each view is also the page key returned by instantiateItem, so
	 * isViewFromObject compares identity.
	 */
	class ImagePagerAdapter extends PagerAdapter {

		private List<View> mViews;

		public ImagePagerAdapter(List<View> views) {
			mViews = views;
		}

		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = mViews.get(position);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is only detached, not discarded, so swiping back reattaches the same
			// already-loaded image.
			container.removeView(mViews.get(position));
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		 Dialog dialog = super.onCreateDialog(savedInstanceState);    
		  // The title is removed before the fragment's view is attached as the dialog content,
		  // because window features must be requested before content is set.
		  dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);   
		        return dialog;  
	}
}
