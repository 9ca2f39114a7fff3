/*
 * Robolectric tests that run the account screens end to end against the stub server set up by
 * AppTest. They cover registering with a texted code, creating or joining a shop, logging in and
 * out, renewing an expired session, and editing the shop. Each test drives screens with type,
 * click and next. It then checks the screen (toasts, enabled buttons, started activities), the
 * server's store (users, nodes, sessions, files) and the login saved in preferences. Private
 * helpers open the register screen, reach the 我 tab and its header, and read the session token
 * from the app's cookie.
 */
package com.galvotec.epos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.model.ShoppingCartItem;
import com.galvotec.epos.ui.CreateShopActivity;
import com.galvotec.epos.ui.LoginActivity;
import com.galvotec.epos.ui.MainActivity;
import com.galvotec.epos.ui.MyApplication;
import com.galvotec.epos.ui.R;
import com.galvotec.epos.ui.RegisterActivity;
import com.galvotec.epos.ui.SearchShopActivity;
import com.galvotec.epos.ui.SearchShopResultActivity;
import com.galvotec.epos.ui.ShopSettingActivity;
import com.galvotec.epos.util.MD5;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

public class AccountJobsTest extends AppTest {

	@Test
	public void registerSendsACodeThatCountsDownSavesTheLoginAndOpensCreateShop() {
		// register() already checks the code toast, the countdown and the automatic login; the
		// saved login pairs the phone with the MD5 of the password.
		String phone = newPhone();
		register(phone);
		assertTrue(server.store.users.containsKey(phone));
		assertArrayEquals(new String[] { phone, MD5.hex_md5("abc123") }, PreferencesUtil.getLoginMsg(app));
	}

	@Test
	public void registerShowsEmptyPhoneTakenPhoneAndWrongCode() {
		RegisterActivity reg = openRegister();
		click(reg, R.id.btn_get_validate_code);
		waitForToast("手机号码不能为空！");
		// newOwner stores a user under a new phone, so asking a code for it must be refused as
		// taken.
		type(reg, R.id.et_telephone, newOwner("已有店")[0]);
		click(reg, R.id.btn_get_validate_code);
		waitForToast("手机号码已被注册，请换一个手机号码。");
		type(reg, R.id.et_telephone, newPhone());
		// With no active network the app refuses before any request, and the code button stays
		// enabled.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(reg, R.id.btn_get_validate_code);
		waitForToast("请连接网络");
		assertTrue(reg.findViewById(R.id.btn_get_validate_code).isEnabled());
		type(reg, R.id.et_password, "abc123");
		type(reg, R.id.et_validate_code, "000000");
		click(reg, R.id.btn_register);
		waitForToast("验证码错误");
		// A wrong code must not open any next screen.
		assertNull(shadowOf(reg).getNextStartedActivity());
	}

	@Test
	public void createShopWithLogoLandsOnMainShowingTheShopName() throws Exception {
		String phone = newPhone();
		CreateShopActivity create = register(phone);
		// An empty shop name is refused on the screen itself.
		click(create, R.id.btn_register_shop);
		waitForToast("店铺名不能为空！");

		byte[] png = pickPicture(create, R.id.iv_shop_avater);
		// Status 2 is a completed upload; waiting here lets the logo's name be known before the
		// shop is created.
		uploadEnds(2);

		type(create, R.id.et_shop_name, "新开小店");
		type(create, R.id.et_shop_intro, "童装");
		click(create, R.id.btn_register_shop);
		MainActivity main = next(create, MainActivity.class);
		assertEquals("新开小店", ((TextView) meTab(main).findViewById(R.id.tv_shop_name)).getText().toString());
		// The user's nodeId leads to the created node, whose memo holds the intro and whose first
		// image name maps to the picked bytes.
		JSONObject node = server.store.nodes.get(server.store.users.get(phone).getString("nodeId"));
		assertEquals("童装", node.getString("memo"));
		assertArrayEquals(png, server.store.files.get(node.getJSONArray("imageNames").getString(0)));
	}

	@Test
	public void createShopAfterTheSessionEndsLogsInAgainWithTheSavedLoginAndCreatesIt() {
		String phone = newPhone();
		CreateShopActivity create = register(phone);
		// Dropping the session from the store plays an expired session, so the create request has
		// to log in again with the login register() saved.
		server.store.sessions.remove(sessionToken());
		type(create, R.id.et_shop_name, "海风渔具行");
		type(create, R.id.et_shop_intro, "钓竿 鱼线 饵料 一应俱全");
		click(create, R.id.btn_register_shop);
		next(create, MainActivity.class);
		assertEquals("海风渔具行", server.store.nodes.get(server.store.users.get(phone).getString("nodeId")).getString("nodeName"));
		// Runs the loopers for 1.5 s so that a reply from a second create would have time to show
		// its toast.
		letRepliesArrive();
		assertFalse(ShadowToast.showedToast("您已经有店铺了")); // the shop was registered once
	}

	@Test
	public void createShopAfterTheLogoUploadFailsCreatesIt() throws Exception {
		CreateShopActivity create = register(newPhone());
		// dropUpload leaves a failed upload (status 3); the shop must still be created without a
		// logo.
		dropUpload(create);
		type(create, R.id.et_shop_name, "断网小店");
		click(create, R.id.btn_register_shop);
		next(create, MainActivity.class);
	}

	@Test
	public void joinFindsAShopByPhoneAndTellsUnknownAndEmpty() {
		String[] other = newOwner("老街服装");
		CreateShopActivity create = register(newPhone());
		click(create, R.id.btn_add_to_shop);
		SearchShopActivity search = next(create, SearchShopActivity.class);
		click(search, R.id.btn_search_shop);
		waitForToast("请输入搜索内容！");
		// A fresh phone belongs to no user, so the search finds nothing.
		type(search, R.id.et_telephone_or_weichat, newPhone());
		click(search, R.id.btn_search_shop);
		waitForToast("没有搜索到相应的结果");
		type(search, R.id.et_telephone_or_weichat, other[0]);
		click(search, R.id.btn_search_shop);
		SearchShopResultActivity result = next(search, SearchShopResultActivity.class);
		assertEquals("老街服装", ((TextView) result.findViewById(R.id.tv_shop_name)).getText().toString());
	}

	@Test
	public void loginWithWrongPasswordOrShopServerDownStaysThenRightOneOpensMainWithRightsAndCookie() throws Exception {
		String[] o = newOwner("登录小店");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_telephone, o[0]);
		type(login, R.id.et_password, "wrong1");
		click(login, R.id.btn_login);
		waitForToast("登录失败，请检查手机号、密码或网络！");
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(login.findViewById(R.id.btn_login).isEnabled());

		server.store.backend = deadUrl(); // loginBefore answers; the shop server it names is down
		// Without the reset, the next wait would see the first attempt's toast at once.
		ShadowToast.reset();
		type(login, R.id.et_password, o[1]);
		click(login, R.id.btn_login);
		waitForToast("登录失败，请检查手机号、密码或网络！");
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(login.findViewById(R.id.btn_login).isEnabled());
		// null clears the backend override, so the third attempt reaches a working shop server.
		server.store.backend = null;

		type(login, R.id.et_password, o[1]);
		click(login, R.id.btn_login);
		next(login, MainActivity.class);
		// newOwner gave this user every right in ALL_RIGHTS, so the app must hold each of them.
		for (String right : Store.ALL_RIGHTS)
			assertTrue(right, ((MyApplication) app).containRight(right));
		assertEquals(o[0], server.store.sessions.get(sessionToken()).getString("mobile"));
		assertArrayEquals(new String[] { o[0], MD5.hex_md5(o[1]) }, PreferencesUtil.getLoginMsg(app));
	}

	@Test
	public void anExpiredSessionLogsInAgainWithTheSavedLoginAndTheRequestSucceeds() {
		String[] o = newOwner("过期小店");
		MainActivity main = startLoggedIn(o);
		String expired = sessionToken();
		server.store.sessions.remove(expired);
		server.store.users.get(o[0]).getJSONArray("rights").remove("MemberBB_delete"); // withdrawn meanwhile
		clickHeader(meTab(main));
		ShopSettingActivity setting = next(main, ShopSettingActivity.class);
		type(setting, R.id.et_shop_name, "续期小店");
		click(setting, R.id.btn_save_shop);
		waitFor(setting::isFinishing);
		assertEquals("续期小店", server.store.nodes.get(o[2]).getString("nodeName"));
		// A different token proves that a new login took place.
		assertNotEquals(expired, sessionToken());
		// The rights are loaded again at that login, so the right withdrawn on the server is gone.
		assertFalse(((MyApplication) app).containRight("MemberBB_delete"));
	}

	@Test
	public void logoutClearsTheLoginTheCartAndTheRightsAndAClerkGetsOnlyHisRights() {
		String[] o = newOwner("退出小店");
		MainActivity main = startLoggedIn(o);
		String token = sessionToken();
		((MyApplication) app).addToShoppingCartList(new ShoppingCartItem());
		// Item 0 of the exit dialog is 退出当前帐号.
		exitDialog(main).clickOnItem(0);
		LoginActivity login = next(main, LoginActivity.class);
		assertFalse(server.store.sessions.containsKey(token));
		// Logout saves the login as two empty strings.
		assertArrayEquals(new String[] { "", "" }, PreferencesUtil.getLoginMsg(app));
		assertTrue(((MyApplication) app).getShoppingCartList().isEmpty());
		for (String right : Store.ALL_RIGHTS)
			assertFalse(right, ((MyApplication) app).containRight(right));

		String[] clerk = newOwner("店员的店");
		// A clerk is played as an owner whose stored rights lack these three.
		List<String> withheld = List.of("StyleBB_delete", "NodeBB_edit", "MemberBB_delete");
		server.store.users.get(clerk[0]).getJSONArray("rights").removeAll(withheld);
		type(login, R.id.et_telephone, clerk[0]);
		type(login, R.id.et_password, clerk[1]);
		click(login, R.id.btn_login);
		MainActivity clerks = next(login, MainActivity.class);
		for (String right : Store.ALL_RIGHTS)
			assertEquals(right, !withheld.contains(right), ((MyApplication) app).containRight(right));
		clickHeader(meTab(clerks));
		// Without NodeBB_edit the header opens no screen.
		assertNull(shadowOf(clerks).getNextStartedActivity());
	}

	@Test
	public void closeFinishesEveryScreen() {
		MainActivity main = startLoggedIn(newOwner("关店"));
		// Item 1 is 关闭开单.
		exitDialog(main).clickOnItem(1);
		assertTrue(main.isFinishing());
	}

	@Test
	public void shopSettingSavesNameIntroAndLogoShownOnTheMeTabAndOnTheNextOpening() throws Exception {
		String[] o = newOwner("旧店名");
		MainActivity main = startLoggedIn(o);
		View me = meTab(main);
		ShopSettingActivity setting = openShopSetting(main, me, "旧店名", "");
		byte[] png = pickPicture(setting, R.id.iv_shop_avater);
		click(setting, R.id.btn_save_shop); // before the upload reports anything
		waitForToast("图片正在上传。。。请稍候！");
		// The save was refused while uploading; now the upload has completed, and the next save
		// carries the logo.
		uploadEnds(2);
		type(setting, R.id.et_shop_name, "新店名");
		type(setting, R.id.et_shop_description, "本店新开张");
		saveShopSetting(main, setting);
		TextView name = (TextView) me.findViewById(R.id.tv_shop_name);
		// The 我 tab updates only after it handles the result, so this waits for the new name.
		waitFor(() -> "新店名".equals(name.getText().toString()));
		assertEquals("本店新开张", ((TextView) me.findViewById(R.id.tv_memo)).getText().toString());
		String logo = server.store.nodes.get(o[2]).getJSONArray("imageNames").getString(0);
		assertArrayEquals(png, server.store.files.get(logo));

		ShopSettingActivity again = openShopSetting(main, me, "新店名", "本店新开张");
		// The 1.2 MB photo is refused by the server's front.
		pickPicture(again, R.id.iv_shop_avater, photo());
		uploadEnds(2); // answered with the front server's 413 page
		dropUpload(again);
		saveShopSetting(main, again); // saved again after a refused and a failed upload, logo untouched
		// After both uploads went wrong, imageNames still holds just the first logo.
		assertEquals(List.of(logo), server.store.nodes.get(o[2]).getJSONArray("imageNames"));
	}

	@Test
	public void shopInfoAnsweredAfterLeavingTheAppIsDropped() {
		ActivityController<MainActivity> main = startLoggedInController(newOwner("离开的店"));
		saveShopSetting(main.get(), openShopSetting(main.get(), meTab(main.get()), "离开的店", "")); // the 我 tab reloads the shop
		// MainActivity is destroyed while the shop info request may still be answering.
		main.pause().stop().destroy();
		// There is no assertion: the test passes when the late reply is handled without throwing.
		letRepliesArrive();
	}

	/** Picks a logo while the shop server is unreachable, and waits for the upload's error. */
	private void dropUpload(Activity a) throws Exception {
		// The dead address lasts only while the pick starts the upload; it is restored before
		// waiting, so later requests reach the stub server.
		ServerURL.bgServerUrl = deadUrl();
		pickPicture(a, R.id.iv_shop_avater);
		ServerURL.bgServerUrl = server.url();
		uploadEnds(3);
	}

	/** Taps the 我 header and checks that 店铺设置 opens with this name and intro. */
	private ShopSettingActivity openShopSetting(MainActivity main, View me, String name, String intro) {
		clickHeader(me);
		// The header starts the setting screen for a result; it is built from that intent as the
		// system would build it.
		IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		ShopSettingActivity setting = Robolectric.buildActivity(ShopSettingActivity.class, open.intent).setup().get();
		assertEquals(name, ((TextView) setting.findViewById(R.id.et_shop_name)).getText().toString());
		assertEquals(intro, ((TextView) setting.findViewById(R.id.et_shop_description)).getText().toString());
		return setting;
	}

	/** 保存, then the 我 tab gets the screen's result. */
	private static void saveShopSetting(MainActivity main, ShopSettingActivity setting) {
		click(setting, R.id.btn_save_shop);
		waitFor(setting::isFinishing);
		// Activities built apart do not pass results to each other, so the result code and intent
		// are handed to main here.
		shadowOf(main).receiveResult(setting.getIntent(), shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
	}

	@Test
	public void withoutTheEditRightTheHeaderOpensNothing() {
		String[] o = newOwner("店员的店");
		// The right is removed before login, so the rights the app loads lack it.
		server.store.users.get(o[0]).getJSONArray("rights").remove("NodeBB_edit");
		MainActivity main = startLoggedIn(o);
		clickHeader(meTab(main));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** From the app's start: the login screen's link, a code for the phone, then register. */
	private CreateShopActivity register(String phone) {
		RegisterActivity reg = openRegister();
		type(reg, R.id.et_telephone, phone);
		click(reg, R.id.btn_get_validate_code);
		waitForToast("请注意查收验证码！");
		Button getCode = (Button) reg.findViewById(R.id.btn_get_validate_code);
		// While counting down, the button reads 剩余Ns and is disabled.
		waitFor(() -> getCode.getText().toString().matches("剩余\\d+s"));
		assertFalse(getCode.isEnabled());
		type(reg, R.id.et_password, "abc123");
		// server.codeFor gives the code the stub server issued for this phone.
		type(reg, R.id.et_validate_code, server.codeFor(phone));
		click(reg, R.id.btn_register);
		CreateShopActivity create = next(reg, CreateShopActivity.class);
		// the screen logs the new user in by itself
		waitFor(() -> !PreferencesUtil.getUserInfo(app).tpassId.isEmpty());
		return create;
	}

	private RegisterActivity openRegister() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.btn_register);
		return next(login, RegisterActivity.class);
	}

	private static View meTab(MainActivity main) {
		click(main, R.id.rb_tab_me);
		// The 我 tab's fragment has the tag tab4.
		return main.getSupportFragmentManager().findFragmentByTag("tab4").getView();
	}

	private static void clickHeader(View me) {
		View v = me.findViewById(R.id.tv_shop_name);
		// The click listener sits on an ancestor of the name text, so this walks up to the nearest
		// view that has one.
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
		idle();
	}

	/** 我 tab, last row: the dialog of 退出当前帐号 and 关闭开单. */
	private static org.robolectric.shadows.ShadowAlertDialog exitDialog(MainActivity main) {
		ListView lv = (ListView) meTab(main).findViewById(R.id.lv_me);
		// populateItems makes the list build its rows, so getChildAt can return one.
		shadowOf(lv).populateItems();
		int last = lv.getCount() - 1;
		// Child indexes count from the first visible row, so the position is shifted by
		// getFirstVisiblePosition.
		lv.performItemClick(lv.getChildAt(last - lv.getFirstVisiblePosition()), last, last);
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
	}

	private String sessionToken() {
		// For a cookie "JSESSIONID=abc123; Path=/", \w+ stops at the semicolon and group 1 is
		// "abc123".
		Matcher m = Pattern.compile("JSESSIONID=(\\w+)").matcher((String) ((MyApplication) app).getArg("cookie"));
		assertTrue(m.find());
		return m.group(1);
	}
}
