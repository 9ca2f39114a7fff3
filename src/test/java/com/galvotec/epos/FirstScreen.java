package com.galvotec.epos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.ui.LoginActivity;
import com.galvotec.epos.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app from its launcher as a user would on this machine, against the replacement
 * server named by -Dapp.server, and prints what each screen shows (README: "Start the app").
 * Not part of the test suite (its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class FirstScreen {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		String server = System.getProperty("app.server", "http://127.0.0.1:8080");
		ServerURL.serverKorderHost = server;
		ServerURL.serverNewHost = server + "/phpeposapp";
		ServerURL.bgServerUrl = server;
		PreferencesUtil.saveServerURL(RuntimeEnvironment.getApplication());
		Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (next != null) {
			screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()),
					next).setup().get();
			print(screen);
			View pager = screen.findViewById(R.id.view_pager);
			while ((next = shadowOf(screen).getNextStartedActivity()) == null)
				pager.performClick();
			screen = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		}
		print(screen);
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	/**
	 * Hidden views are skipped along with their children. A TextView prints its text, or its hint
	 * when the text is empty, and is not descended into; any other group is walked child by child.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (s != null && s.length() > 0)
				System.out.println("   " + v.getClass().getSimpleName() + ": " + s);
		} else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
