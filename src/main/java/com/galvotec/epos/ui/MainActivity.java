/*
 * Hosts five tab fragments and switches between them with a radio group, creating each on first
 * selection and hiding the others. It starts UpdateService and listens for its product-sync
 * broadcast. That broadcast sets isProductUpdated, messages the product tab's handler and reloads
 * a customer tab that already has a view. The current tab survives recreation through saved state
 * and can be changed by a new intent's current_tab extra. Back presses on the first two tabs are
 * delegated to those fragments.
 */
package com.galvotec.epos.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galvotec.epos.service.UpdateService;

/**
 * 主界面：宝贝、会员、开单、发现、我 五个标签页。
 * 启动UpdateService从服务器同步会员和宝贝，同步完成后通知宝贝页和会员页加载。
 */
public class MainActivity extends ExitFragmentActivity {
	/** 宝贝数据已同步到本地数据库，宝贝页和会员页此后才加载列表 **/
	public boolean isProductUpdated;
	/** ProductFragment在onAttach中交给的Handler，同步完成后发送291让其重新加载 **/
	private Handler mHandler;
	/** 各标签页，第一次选中时才创建 **/
	private Fragment[] mFragments = new Fragment[5];
	/** 当前标签页 **/
	private int mCurrentTab = -1;
	/**
	 * Child order of this group matches fragment indexes 0 to 4.
	 */
	private RadioGroup rgMainTab;

	/** 接收UpdateService同步宝贝完成的广播 **/
	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			isProductUpdated = true;
			if (mHandler != null) {
				// Message 291 is what the product tab's handler waits for to reload.
				mHandler.sendEmptyMessage(291);
			}
			// 会员页只在onResume中加载，已创建的会员页在这里重新加载
			CustomerFragment customerFragment = (CustomerFragment) mFragments[1];
			// A customer tab that was never shown has no fragment or view yet and loads on its own
			// later.
			if (customerFragment != null && customerFragment.getView() != null) {
				customerFragment.getCustomerList();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// 重建时找回FragmentManager已恢复的标签页
		FragmentManager fm = getSupportFragmentManager();
		for (int i = 0; i < mFragments.length; i++) {
			// Tags match those used when adding, so a recreated activity reuses restored fragments
			// instead of adding duplicates.
			mFragments[i] = fm.findFragmentByTag("tab" + i);
		}

		rgMainTab = (RadioGroup) findViewById(R.id.rg_main_tab);
		rgMainTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The position of the checked button among its siblings is the tab index.
				selectTab(group.indexOfChild(group.findViewById(checkedId)));
			}
		});
		// 重建时回到原来的标签页
		int currentTab = getIntent().getIntExtra("current_tab", 0);
		if (savedInstanceState != null) {
			// Saved state wins over the launch intent's extra after recreation.
			currentTab = savedInstanceState.getInt("current_tab", currentTab);
		}
		selectTab(currentTab);

		registerReceiver(mUpdateReceiver, new IntentFilter("com.galvotec.epos.ACTION_UPDATE_PRODUCT_FINISHED"));
		// 同步会员和宝贝
		startService(new Intent(this, UpdateService.class));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Without the extra the current tab is passed, which selectTab ignores.
		selectTab(intent.getIntExtra("current_tab", mCurrentTab));
	}

	/**
	 * 显示第index个标签页，隐藏其余的
	 */
	private void selectTab(int index) {
		// Out-of-range or already-current indexes are ignored.
		if (index < 0 || index >= mFragments.length || index == mCurrentTab) {
			return;
		}
		// Set before setChecked, so the listener's nested call to selectTab returns early.
		mCurrentTab = index;
		((RadioButton) rgMainTab.getChildAt(index)).setChecked(true);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < mFragments.length; i++) {
			if (i != index && mFragments[i] != null) {
				ft.hide(mFragments[i]);
			}
		}
		if (mFragments[index] == null) {
			mFragments[index] = createFragment(index);
			ft.add(R.id.container_main_content, mFragments[index], "tab" + index);
		} else {
			ft.show(mFragments[index]);
		}
		// Allows a switch after state is saved, such as from onNewIntent, without an exception.
		ft.commitAllowingStateLoss();
	}

	private Fragment createFragment(int index) {
		switch (index) {
		case 0:
			return new ProductFragment();
		case 1:
			return new CustomerFragment();
		case 2:
			return new OrderFragment();
		case 3:
			return new DiscoveryFragment();
		default:
			// Index 4, the last tab, falls through to default.
			return new MeFragment();
		}
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * 关闭开单：结束所有界面
	 */
	public void securityExit() {
		((MyApplication) getApplication()).finishAllActivity();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 宝贝页和会员页自行处理返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mCurrentTab == 0) {
				// The current tab's fragment exists because selectTab created it when the tab was
				// chosen.
				return ((ProductFragment) mFragments[0]).onKeyDown(keyCode, event);
			} else if (mCurrentTab == 1) {
				return ((CustomerFragment) mFragments[1]).onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("current_tab", mCurrentTab);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(mUpdateReceiver);
		super.onDestroy();
	}
}
