package com.galvotec.epos;

import static org.junit.Assert.assertNotNull;

import com.galvotec.epos.data.APPConstant;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.ui.GuideActivity;
import com.galvotec.epos.ui.LoginActivity;
import com.galvotec.epos.ui.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
	@Test
	public void firstStartShowsGuideLaterStartsTheLoginForm() {
		app.getSharedPreferences(APPConstant.KEY_FIRST_USE, 0).edit().clear().commit();
		LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
		GuideActivity guide = next(first, GuideActivity.class);
		assertNotNull(guide.findViewById(R.id.iv_guide1));
		PreferencesUtil.setNotFirstUse(app);
		LoginActivity later = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertNotNull(later.findViewById(R.id.btn_login));
	}
}
