/*
 * Drives the first-start flow under Robolectric: with first-use state cleared, LoginActivity is
 * expected to hand over to GuideActivity. The test then pages through the guide and checks which
 * indicator dot is highlighted. It presses the start button on the visible page and expects
 * LoginActivity with its login button. A second launch is expected to show the login form again.
 */
package com.galvotec.epos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galvotec.epos.data.APPConstant;
import com.galvotec.epos.ui.GuideActivity;
import com.galvotec.epos.ui.LoginActivity;
import com.galvotec.epos.ui.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
	private static final int[] DOTS = { R.id.iv_guide1, R.id.iv_guide2, R.id.iv_guide3, R.id.iv_guide4, R.id.iv_guide5 };

	@Test
	public void firstStartShowsGuideItsLastPageOpensLoginLaterStartsTheLoginForm() {
		// Clearing this preferences file makes the launch count as a first use, which is what
		// sends LoginActivity to the guide.
		app.getSharedPreferences(APPConstant.KEY_FIRST_USE, 0).edit().clear().commit();
		LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
		GuideActivity guide = next(first, GuideActivity.class);
		// Each click on the pager should advance one page, so after the first click only DOTS[1]
		// shows white_point, and all others show no.
		for (int page = 1; page < 5; page++) {
			click(guide, R.id.view_pager);
			for (int dot = 0; dot < 5; dot++)
				assertEquals(dot == page ? R.drawable.white_point : R.drawable.no,
						shadowOf(((ImageView) guide.findViewById(DOTS[dot])).getDrawable()).getCreatedFromResId());
		}
		ViewGroup pager = (ViewGroup) guide.findViewById(R.id.view_pager);
		// The pager may keep several page views alive, so only the start button that is visible is
		// clicked.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View start = pager.getChildAt(i).findViewById(R.id.btn_start);
			if (start.getVisibility() == View.VISIBLE)
				start.performClick();
		}
		LoginActivity login = next(guide, LoginActivity.class);
		assertNotNull(login.findViewById(R.id.btn_login));
		// First use has now been recorded, so a fresh launch should stay on the login form.
		LoginActivity later = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertNotNull(later.findViewById(R.id.btn_login));
	}
}
