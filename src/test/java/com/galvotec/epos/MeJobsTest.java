/*
 * Walks the 我 tab's screens against the test server: the data cube's sales chart after one stored
 * invoice, the order of the clerk list, the version check and download, help pages reached from
 * three places, and the empty message centre. Each test opens a row with me, whose list positions
 * 1 to 5 lead to data cube, settings, messages, tutorial and about. tap clicks a list row after
 * populating the rows, and fetch reads back the page a WebView was told to load, so its content
 * can be checked.
 */
package com.galvotec.epos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.model.Clerk;
import com.galvotec.epos.ui.AboutKOrderActivity;
import com.galvotec.epos.ui.AgreementActivity;
import com.galvotec.epos.ui.ChartActivity;
import com.galvotec.epos.ui.ClerkManageActivity;
import com.galvotec.epos.ui.DataCubeActivity;
import com.galvotec.epos.ui.DetailSettingsActivity;
import com.galvotec.epos.ui.LoginActivity;
import com.galvotec.epos.ui.MainActivity;
import com.galvotec.epos.ui.MessageCenterActivity;
import com.galvotec.epos.ui.R;
import com.galvotec.epos.ui.RegisterActivity;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The 我 tab - data cube, clerks, update, help pages, message centre. */
public class MeJobsTest extends AppTest {

	@Test
	public void dataCubeChartShowsTheStoredSales() throws Exception {
		String[] owner = newOwner("魔方店");
		JSONObject style = new JSONObject(), line = new JSONObject(), invoice = new JSONObject();
		style.put("styleName", "格子围巾");
		style.put("price", "35.5");
		// The created style reports its products, and the first one's id goes on the invoice line.
		JSONObject made = (JSONObject) call(owner[0], "/api/product/create", style);
		line.put("codebar", made.getJSONArray("products").getJSONObject(0).getString("id")); // the app sends the product id
		line.put("amount", 3);
		invoice.put("invoiceDtls", new Object[] { line });
		// One invoice of 3 scarves at 35.5 gives the 106.50 total checked on the chart page.
		call(owner[0], "/api/invoice/add", invoice);

		DataCubeActivity cube = next(me(startLoggedIn(owner), 1), DataCubeActivity.class);
		AbsListView grid = cube.findViewById(R.id.gv_chart);
		waitFor(() -> grid.getAdapter() != null);
		// There are two chart entries; the second, at index 1, is product sales.
		assertEquals(2, grid.getCount());
		ChartActivity chart = next(tap(cube, grid, 1), ChartActivity.class);
		assertEquals("商品销量", text(chart, R.id.tv_title));
		String page = fetch(shadowOf((WebView) chart.findViewById(R.id.wv_content)).getLastLoadedUrl());
		// The row must read the name, 1, a quantity of 3 and 3 × 35.5 = 106.50 to two decimals;
		// the fetched page is the failure message.
		assertTrue(page, page.contains("<td>格子围巾</td><td>1</td><td>3</td><td>106.50</td>"));
	}

	@Test
	public void clerksAreListedAToZ() {
		String[] owner = newOwner("店员店");
		// Clerks are put straight into the server's user table, keyed by mobile and tied to the
		// shop's node.
		for (String name : new String[] { "张三", "王五", "李四" }) {
			JSONObject u = new JSONObject();
			u.put("mobile", newPhone());
			u.put("username", name);
			u.put("nodeId", owner[2]);
			server.store.users.put(u.getString("mobile"), u);
		}
		DetailSettingsActivity settings = next(me(startLoggedIn(owner), 2), DetailSettingsActivity.class);
		// Entry 3 of the settings grid opens clerk management.
		ClerkManageActivity clerks = next(tap(settings, settings.findViewById(R.id.gv_detail_settings), 3), ClerkManageActivity.class);
		AbsListView lv = clerks.findViewById(R.id.lv_clerk);
		waitFor(() -> lv.getAdapter() != null);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < lv.getCount(); i++)
			names.append(((Clerk) lv.getAdapter().getItem(i)).username).append(' ');
		// The owner comes first with role 店主, then the clerks ordered by the pinyin of their names
		// (li, wang, zhang), not in the order they were added.
		assertEquals(owner[0] + " 李四 王五 张三 ", names.toString());
		assertEquals("店主", ((Clerk) lv.getAdapter().getItem(0)).rolename);
	}

	@Test
	public void newerVersionIsDownloadedOlderIsCurrent() throws Exception {
		AboutKOrderActivity about = next(me(startLoggedIn(newOwner("更新店")), 5), AboutKOrderActivity.class);
		assertEquals("V1.0.0", text(about, R.id.tv_current_version));
		// The server version is shared with later tests, so the finally block puts 1.0.0 back.
		try {
			// 0.9.5 is older than the installed 1.0.0, so only a toast appears and no dialog may
			// be left showing.
			server.store.version = "0.9.5";
			click(about, R.id.btn_check_new_version);
			waitForToast("当前已是最新版本");
			assertFalse(ShadowDialog.getLatestDialog().isShowing());

			// 1.1.0 is newer, so an offer dialog must name the new version.
			server.store.version = "1.1.0";
			click(about, R.id.btn_check_new_version);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("亲，发现新版本：开单V1.1.0，赶紧来体验下吧 ^_^", shadowOf(offer).getMessage().toString());
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			Dialog progress = ShadowDialog.getLatestDialog();
			TextView percent = progress.findViewById(R.id.tv_progress);
			// The download runs in a started service, which runs only when asked here; when the
			// progress dialog closes, its label must read 100%.
			runStartedServices();
			waitFor(() -> !progress.isShowing());
			assertEquals("已完成：100%", percent.getText().toString());
			Intent install = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			// The install intent points at the saved file. Read as ISO-8859-1 each byte becomes
			// one char, so comparing with the fetched apk compares the bytes.
			String apk = new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), StandardCharsets.ISO_8859_1);
			assertEquals(fetch(server.url() + "/download/kaidan-1.1.0.apk"), apk);
		} finally {
			server.store.version = "1.0.0";
		}
	}

	@Test
	public void versionsAreComparedMajorMinorPatch() {
		// The installed version is set to 2.3.4 before the about screen reads it.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.3.4";
		AboutKOrderActivity about = next(me(startLoggedIn(newOwner("版本店")), 5), AboutKOrderActivity.class);
		try {
			for (String v : new String[] { "3.0.0", "2.4.0", "2.3.5", "1.9.9", "2.2.9", "2.3.3", "2.3.4" }) {
				// Plain string order matches numeric order here only because every part is a
				// single digit. 2.3.5 sorts after 2.3.4 and expects an offer; 2.3.3 and 2.3.4
				// itself expect the up-to-date toast.
				boolean newer = v.compareTo("2.3.4") > 0;
				// Clearing the last toast and dialog each round makes the wait and the check see
				// only this round's outcome.
				ShadowToast.reset();
				ShadowAlertDialog.reset();
				server.store.version = v;
				click(about, R.id.btn_check_new_version);
				waitFor(() -> ShadowToast.showedToast("当前已是最新版本") || ShadowAlertDialog.getLatestAlertDialog() != null);
				assertEquals(v, newer, ShadowAlertDialog.getLatestAlertDialog() != null);
			}
		} finally {
			server.store.version = "1.0.0";
		}
	}

	@Test
	public void helpPagesOpenFromTutorialAboutAndRegister() throws Exception {
		MainActivity main = startLoggedIn(newOwner("教程店"));
		AgreementActivity tutorial = next(me(main, 4), AgreementActivity.class);
		assertEquals("使用教程", text(tutorial, R.id.tv_title));
		// The tutorial screen's page, fetched from the server, must be the tutorial.
		assertTrue(shownPage(tutorial).contains("<title>使用教程</title>"));

		AboutKOrderActivity about = next(me(main, 5), AboutKOrderActivity.class);
		click(about, R.id.btn_agreement);
		AgreementActivity agreement = next(about, AgreementActivity.class);
		assertEquals("开单协议", text(agreement, R.id.tv_title));
		String page = shownPage(agreement);
		assertTrue(page.contains("<title>开单协议</title>"));

		PreferencesUtil.clearLoginMsg(app); // a start with no saved login shows the login form
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.btn_register);
		RegisterActivity register = next(login, RegisterActivity.class);
		click(register, R.id.btn_register_problem);
		// The register screen's problem button must lead to the same agreement page as the about
		// screen.
		assertEquals(page, shownPage(next(register, AgreementActivity.class)));
	}

	@Test
	public void messageCentreOpens() {
		MessageCenterActivity messages = next(me(startLoggedIn(newOwner("消息店")), 3), MessageCenterActivity.class);
		assertEquals("消息中心", text(messages, R.id.tv_title));
		// A new shop has no messages, so the empty view shows.
		assertEquals(View.VISIBLE, messages.findViewById(R.id.tv_empty).getVisibility());
	}

	/** Opens 我 and taps its row at this list position (0 is the shop header). */
	private static MainActivity me(MainActivity main, int position) {
		click(main, R.id.rb_tab_me);
		return tap(main, main.findViewById(R.id.lv_me), position);
	}

	private static <A extends Activity> A tap(A a, AbsListView list, int position) {
		// The rows must exist as children before getChildAt can return the view to click; idle
		// then lets the click start its screen.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		idle();
		return a;
	}

	/** The page the screen's WebView was asked to load, as the server serves it. */
	private static String shownPage(Activity a) throws Exception {
		return fetch(shadowOf((WebView) a.findViewById(R.id.wv_content)).getLastLoadedUrl());
	}

	private static String fetch(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Any status other than 200 fails, naming the URL.
		assertEquals(url, 200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			String type = c.getContentType();
			// Decodes as UTF-8 only when the content type says so, and otherwise as ISO-8859-1,
			// which keeps each byte as one char.
			return new String(in.readAllBytes(), type.contains("UTF-8") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
