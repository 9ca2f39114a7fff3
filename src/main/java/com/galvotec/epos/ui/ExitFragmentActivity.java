package com.galvotec.epos.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * FragmentActivity counterpart of ExitActivity: registered with MyApplication while it lives.
 */
public class ExitFragmentActivity extends FragmentActivity {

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
