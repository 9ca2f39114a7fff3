package com.galvotec.epos.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base activity that registers itself with MyApplication while it lives, so the whole app can be
 * closed at once.
 */
public class ExitActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((MyApplication) getApplication()).addAt(this);
	}

	@Override
	protected void onDestroy() {
		((MyApplication) getApplication()).remove(this);
		super.onDestroy();
	}
}
