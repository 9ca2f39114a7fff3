/*
 * Drives the 发现 tab end to end against the test server. Nearby shops and nearby members are each
 * placed a known distance north of one point, and the screens must list them nearest first, paging
 * in rows until the screen reports everything loaded. Scans must route a URL, a known bar code and
 * unknown text to three different screens. The helpers chain together: discovery taps the tab and
 * a row, scan builds on discovery and hands the scanner's answer back to MainActivity, locateAt
 * sets the device fix the nearby screens read, and scrollToEnd keeps firing the list's scroll
 * listener until the all-loaded toast shows.
 */
package com.galvotec.epos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.model.CustomerNearby;
import com.galvotec.epos.model.ShopNearby;
import com.galvotec.epos.ui.CaptureBarCodeForCreateProductActivity;
import com.galvotec.epos.ui.CustomerNearbyActivity;
import com.galvotec.epos.ui.MainActivity;
import com.galvotec.epos.ui.R;
import com.galvotec.epos.ui.ScanResultOfURLActivity;
import com.galvotec.epos.ui.ShopNearbyActivity;
import com.galvotec.epos.ui.ShowProductActivity;
import com.galvotec.epos.ui.TextActivity;

import java.util.function.IntFunction;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The 发现 tab - nearby shops, nearby members, scan anything. */
public class DiscoveryJobsTest extends AppTest {
	/**
	 * The device position used throughout; place measures every shop and member from it, and
	 * locateAt reports it as the fix.
	 */
	private static final double LAT = 31.2304, LNG = 121.4737;

	@Test
	public void nearbyShopsAreListedByDistanceAndPaged() {
		String[] owner = newOwner("本店");
		// i runs from 0 to 11 and each shop goes 12 - i hundred metres out, so 邻店0 sits at 1200 m
		// and 邻店11 at 100 m.
		for (int i = 0; i < 12; i++) // 邻店0 farthest ... 邻店11 nearest, all before any unplaced shop
			place(server.store.nodes.get(newOwner("邻店" + i)[2]), 12 - i);
		locateAt(LAT, LNG);
		ShopNearbyActivity a = next(discovery(startLoggedIn(owner), R.id.container_shop_nearby), ShopNearbyActivity.class);
		// Opening the screen with a fix stores it in preferences; both saved coordinates must
		// match LAT and LNG to within 1e-9 degrees.
		double[] saved = PreferencesUtil.getLoaction(a);
		assertEquals(LAT, saved[0], 1e-9);
		assertEquals(LNG, saved[1], 1e-9);
		ListView lv = a.findViewById(R.id.lv_shop);
		// Waits until the first page is laid out with more than one row visible, so the selection
		// below lands on a real row.
		waitFor(() -> lv.getAdapter() != null && lv.getLastVisiblePosition() > 0);
		lv.setSelection(9); // the user scrolls down to the last row
		// Expects every node in the store, not only the twelve placed here, to be listed once
		// paging ends; with first pages of ten, that needs at least one more load.
		scrollToEnd(lv, server.store.nodes.size());
		idle();
		assertTrue(lv.getFirstVisiblePosition() > 0); // appended pages don't return the list to its top
		IntFunction<ShopNearby> row = i -> (ShopNearby) lv.getAdapter().getItem(i);
		assertEquals("邻店11", row.apply(0).nodeName);
		assertEquals("邻店0", row.apply(11).nodeName);
		// Checks that the whole list, including rows added by later pages, never gets nearer
		// further down.
		for (int i = 1; i < lv.getCount(); i++)
			assertTrue(row.apply(i - 1).distance <= row.apply(i).distance);
	}

	@Test
	public void nearbyMembersAreListedByDistanceAndPaged() throws Exception {
		String[] owner = newOwner("会员店");
		// Eleven members is one more than a first page, so paging must fetch the last one; 近客i
		// goes 11 - i hundred metres out, putting 近客10 at 100 m and 近客0 at 1100 m.
		for (int i = 0; i < 11; i++) {
			JSONObject body = new JSONObject();
			body.put("mobile", newPhone());
			body.put("name", "近客" + i);
			// The add body here carries no position, so place writes latitude and longitude
			// straight into the stored member record.
			String id = ((JSONObject) call(owner[0], "/api/member/add", body)).getString("id");
			place(server.store.members.get(id), 11 - i);
		}
		locateAt(LAT, LNG);
		CustomerNearbyActivity a = next(discovery(startLoggedIn(owner), R.id.container_member_nearby), CustomerNearbyActivity.class);
		ListView lv = a.findViewById(R.id.lv_customer);
		scrollToEnd(lv, server.store.members.size());
		IntFunction<CustomerNearby> row = i -> (CustomerNearby) lv.getAdapter().getItem(i);
		assertEquals("近客10", row.apply(0).name);
		assertEquals("近客0", row.apply(10).name);
		for (int i = 1; i < lv.getCount(); i++)
			assertTrue(row.apply(i - 1).distance <= row.apply(i).distance);
	}

	@Test
	public void scanOpensTheLinkTheProductOrTheServersAnswer() throws Exception {
		String[] owner = newOwner("扫码店");
		// Derives a bar code from the clock, such as LX-12345678B, so codes made by earlier runs
		// against the same server are unlikely to match.
		String code = "LX-" + (System.nanoTime() % 100000000L) + "B";
		JSONObject sku = new JSONObject(), style = new JSONObject();
		sku.put("codebar", code);
		style.put("styleName", "条纹衬衫");
		style.put("price", "88");
		// One style with a single SKU carrying the bar code, which is the body the create call is
		// given here.
		style.put("products", new Object[] { sku });
		call(owner[0], "/api/product/create", style);
		MainActivity main = startLoggedIn(owner);

		// A link on the test server itself; the first scan must open the web screen and load
		// exactly this URL.
		String page = server.url() + "/rpt/product?node=" + owner[2];
		ScanResultOfURLActivity web = next(scan(main, page), ScanResultOfURLActivity.class);
		assertEquals(page, shadowOf((WebView) web.findViewById(R.id.wv_content)).getLastLoadedUrl());

		// The bar code made above must resolve to that product's screen, showing its style name
		// and its code.
		ShowProductActivity product = next(scan(main, code), ShowProductActivity.class);
		assertEquals("条纹衬衫", text(product, R.id.tv_product_name));
		assertEquals(code, text(product, R.id.tv_barcode));

		// Text that is neither a link nor a known bar code ends on the plain text screen, whose
		// message repeats the scanned text.
		TextActivity answer = next(scan(main, "Hello 开单"), TextActivity.class);
		assertEquals("没有找到条码为 Hello 开单 的商品", text(answer, R.id.tv_result));
	}

	@Test
	public void nearbyScreensLocateAgainWhenTheUserComesBack() {
		String[] owner = newOwner("回来店");
		// One shop 100 m out gives the list something to show once a fix exists.
		place(server.store.nodes.get(owner[2]), 1);
		MainActivity main = startLoggedIn(owner);
		// No locateAt has run yet in this test, so the shop screen opens without a fix.
		ActivityController<ShopNearbyActivity> shops = nextController(discovery(main, R.id.container_shop_nearby), ShopNearbyActivity.class);
		shops.pause().stop(); // left before the first fix
		locateAt(LAT, LNG);
		// Coming back after the fix is set must locate again and fill the list.
		shops.restart().resume();
		ListView lv = shops.get().findViewById(R.id.lv_shop);
		waitFor(() -> lv.getAdapter() != null && lv.getCount() > 0);

		// Clearing the last fix and disabling both providers makes the member screen find location
		// switched off.
		for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) { // location off
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(p, null);
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(p, false);
		}
		ActivityController<CustomerNearbyActivity> members = nextController(discovery(main, R.id.container_member_nearby), CustomerNearbyActivity.class);
		// Lets the member screen put up its location-off dialog; the dialog's positive button (设置)
		// must open the system location settings.
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 设置
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(members.get()).getNextStartedActivity().getAction());
		members.pause().stop();
		locateAt(LAT, LNG); // location switched on in the settings
		members.restart().resume();
		// Only the adapter's arrival is required, which shows the screen loaded its list after
		// resuming.
		waitFor(() -> ((ListView) members.get().findViewById(R.id.lv_customer)).getAdapter() != null);
	}

	@Test
	public void aScanAnsweredAfterLeavingTheAppIsDropped() {
		// The test has no assertion: it passes if nothing fails when the scan's reply arrives
		// after MainActivity has been destroyed.
		ActivityController<MainActivity> main = startLoggedInController(newOwner("离开店"));
		scan(main.get(), "Hello 开单");
		main.pause().stop().destroy();
		letRepliesArrive();
	}

	/** Opens 发现 and taps one of its rows. */
	private MainActivity discovery(MainActivity main, int row) {
		click(main, R.id.rb_tab_discovery);
		click(main, row);
		return main;
	}

	/** Taps 发现's scan and plays the scanner reading this text. */
	private MainActivity scan(MainActivity main, String text) {
		discovery(main, R.id.container_scan);
		// Tapping scan must start the capture screen; its intent is kept so the result can be
		// answered to it.
		Intent scanner = shadowOf(main).getNextStartedActivity();
		assertEquals(CaptureBarCodeForCreateProductActivity.class.getName(), scanner.getComponent().getClassName());
		// Plays the capture screen's answer: RESULT_OK with the read text under the extra key
		// result, which MainActivity then routes.
		shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", text));
		return main;
	}

	/** The device's last fix, as GPS and the network would give it. */
	private void locateAt(double lat, double lng) {
		// GPS and network both get the same fix, stamped with the current time, so the screens see
		// it whichever provider they ask.
		for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location l = new Location(p);
			l.setLatitude(lat);
			l.setLongitude(lng);
			l.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(p, l);
		}
	}

	/** Puts a shop or member this many hundred metres north of LAT/LNG. */
	private static void place(JSONObject o, int hundredMetres) {
		// 0.0009 degrees of latitude is about 100 m, so a count of 12 puts the record 0.0108
		// degrees north, about 1.2 km; longitude stays LNG, so distance grows with the count
		// alone.
		o.put("latitude", LAT + hundredMetres * 0.0009);
		o.put("longitude", LNG);
	}

	/** Scrolls to the bottom page after page until the screen says all is loaded; then all are listed. */
	private static void scrollToEnd(ListView lv, int all) {
		// Once the listener is present the first page has loaded, and that page must hold ten
		// rows, or all of them if there are fewer.
		waitFor(() -> lv.getAdapter() != null && shadowOf(lv).getOnScrollListener() != null);
		assertEquals(Math.min(10, all), lv.getCount());
		// Each round acts as if the user reached the bottom. onScroll reports rows 0 to count-1
		// visible out of count, and the idle state change lets the screen fetch the next page.
		// Waiting for the listener again marks that page done. The loop stops once the all-loaded
		// toast has shown.
		while (!ShadowToast.showedToast("已加载所有数据！")) {
			AbsListView.OnScrollListener l = shadowOf(lv).getOnScrollListener();
			l.onScroll(lv, 0, lv.getCount(), lv.getCount());
			l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			waitFor(() -> shadowOf(lv).getOnScrollListener() != null);
		}
		assertEquals(all, lv.getCount());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
