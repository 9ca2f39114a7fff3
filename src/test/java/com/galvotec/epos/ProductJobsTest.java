/*
 * Drives the app under Robolectric against an in-process server whose store the tests read
 * directly. Each test builds a shop through newOwner and the server API, starts MainActivity
 * logged in, and runs the started sync service. Where it needs the synced data, it waits on
 * MainActivity.isProductUpdated and the product tab's rows before acting. The helpers render
 * adapter rows, tap popup menus, dialogs and choice fragments, and compare what the screens show
 * with the server store, read under its lock, and with the local tables, read through DataUtil.
 * The fields owner and main are shared between tests and helpers, so a test sets them before
 * calling a helper that reads them.
 */
package com.galvotec.epos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvotec.epos.data.DataUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.model.Dictionary;
import com.galvotec.epos.model.StyleDetail;
import com.galvotec.epos.service.UpdateService;
import com.galvotec.epos.ui.ChoiceDialogFragment;
import com.galvotec.epos.ui.ChoiceSingleDialogFragment;
import com.galvotec.epos.ui.ColorChoiceActivity;
import com.galvotec.epos.ui.CreateProductActivity;
import com.galvotec.epos.ui.DeleteDictionaryActivity;
import com.galvotec.epos.ui.DeleteProductActivity;
import com.galvotec.epos.ui.DetailSettingsActivity;
import com.galvotec.epos.ui.FastBrowseProductActivity;
import com.galvotec.epos.ui.MainActivity;
import com.galvotec.epos.ui.ProductDetailActivity;
import com.galvotec.epos.ui.ProductFragment;
import com.galvotec.epos.ui.R;
import com.galvotec.epos.ui.SearchActivity;
import com.galvotec.epos.ui.SizeChoiceActivity;
import com.galvotec.epos.ui.SlideShowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The product jobs (sync, create, edit, search, delete) and the colour and size libraries from the app's start. */
public class ProductJobsTest extends AppTest {
	/**
	 * Set by start, settings or the test itself. Index 0 goes to call and endSession. Index 2 is
	 * matched against the sysNodeId and nodeId kept on the server, so serverStyle, serverNames and
	 * the sync check see only this shop's records.
	 */
	private String[] owner;
	/**
	 * The logged-in home screen of the current test; tab() and title() read through it, so it must
	 * be assigned before either is called.
	 */
	private MainActivity main;

	/** Seeds a product through the server's API, shaped as CreateProductActivity sends a single-SKU one. */
	private String seed(String name, String price, String... picture) throws Exception {
		// JSONObject(true) keeps insertion order, so the body's keys go out in the order they are
		// put. Size and colour ids of 0 give the shape of a product with no colour or size chosen.
		JSONObject sku = new JSONObject(true);
		sku.put("sizeID", 0);
		sku.put("colorID", 0);
		// The barcode is derived from the name's hash, so different names usually get different
		// codes; Math.abs drops the minus sign a negative hash would add.
		sku.put("codebar", "69" + Math.abs(name.hashCode()));
		sku.put("stockAmount", "5");
		JSONObject b = new JSONObject(true);
		b.put("styleName", name);
		b.put("price", price);
		b.put("products", new JSONArray(Arrays.<Object>asList(sku)));
		// The slide test puts each file into server.store.files before it seeds a style that names
		// it here.
		if (picture.length > 0)
			b.put("imageNames", new JSONArray(Arrays.<Object>asList((Object[]) picture)));
		// Answers the server's id for the new style, which browseOnAndOffSaleAndOpenARow passes on
		// to the unsale call.
		return ((JSONObject) call(owner[0], "/api/product/create", b)).getString("id");
	}

	/** A shop with these products, the app started and synced. */
	private ListView start(String... names) throws Exception {
		owner = newOwner("小店");
		// Products are seeded before the app starts, so the first sync already carries all of
		// them.
		for (String n : names)
			seed(n, "25");
		main = startLoggedIn(owner);
		runStartedServices();
		// The flag and the tab's rows are awaited separately, because the tab may fill its adapter
		// after the flag is set. With no names, the row wait ends as soon as the adapter is empty
		// or absent.
		waitFor(() -> main.isProductUpdated);
		ListView list = tab().getView().findViewById(R.id.lv_product);
		waitFor(() -> rows(list, R.id.tv_style_name).size() == names.length);
		return list;
	}

	private ProductFragment tab() {
		// The product tab is looked up by the tag tab0 in the main screen's fragment manager.
		return (ProductFragment) main.getSupportFragmentManager().findFragmentByTag("tab0");
	}

	/** The text of this view (0: the row itself) in every row the list's adapter shows. */
	private static List<String> rows(AdapterView<?> list, int id) {
		List<String> out = new ArrayList<>();
		Adapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View v = a.getView(i, null, list);
			out.add(((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString());
		}
		return out;
	}

	private static void clickRow(AdapterView<?> list, int position) {
		// The row is built as in rows, so no laid-out child is needed; the position is also passed
		// as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/** Taps the entry with this text in the "+" popup of the screen (the product tab's or a library's). */
	private void menu(View screen, String item) {
		screen.findViewById(R.id.btn_add).performClick();
		// The popup is the latest one Robolectric recorded, so this must follow the "+" tap that
		// opened it.
		ListView lv = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_menu);
		int i = rows(lv, R.id.tv_item).indexOf(item);
		// The item view's own click listener is tried first. performClick returns false only when
		// the view has none, and only then is the row clicked through the list.
		if (!lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_item).performClick())
			clickRow(lv, i);
		idle();
	}

	private void menu(String item) {
		menu(tab().getView(), item);
	}

	private String title() {
		// The header title tells which list the tab shows: 上架宝贝 for the on-sale styles, 下架宝贝 for
		// the off-sale ones.
		return ((TextView) tab().getView().findViewById(R.id.header_view).findViewById(R.id.tv_title)).getText().toString();
	}

	/**
	 * Taps these entries in the choice dialog fragment of this class that the screen shows and
	 * confirms; answers the entries whose rows showed ticked before the confirm.
	 */
	private static List<String> choose(FragmentActivity a, Class<? extends Fragment> dialog, String... names) {
		// The choice fragment is found in the activity's content frame, so the wait needs both the
		// right class there and the fragment added.
		waitFor(() -> dialog.isInstance(a.getSupportFragmentManager().findFragmentById(android.R.id.content))
				&& a.getSupportFragmentManager().findFragmentById(android.R.id.content).isAdded());
		Fragment f = a.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// The single-choice and multi-choice fragments are both read through the list
		// R.id.lv_color.
		ListView lv = f.getView().findViewById(R.id.lv_color);
		List<String> all = rows(lv, 0), ticked = new ArrayList<>();
		for (String n : names) {
			// Unlike clickRow, this taps the laid-out child at the name's index with id 0. For the
			// single choice, tapping 上衣 then 裤子 leaves only 裤子 ticked, so [裤子] comes back. With no
			// names, nothing is tapped and the confirm goes through as it stands.
			lv.performItemClick(lv.getChildAt(all.indexOf(n)), all.indexOf(n), 0);
			idle();
		}
		// Ticks are read from the laid-out children, which presumes child i is row i, that is, the
		// list is not scrolled.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (((CheckedTextView) lv.getChildAt(i)).isChecked())
				ticked.add(all.get(i));
		f.getView().findViewById(R.id.btn_confirm).performClick();
		// The caller reads the screen's updated rows next, so the fragment must be gone first.
		waitFor(() -> !f.isAdded());
		return ticked;
	}

	/** Long-presses the row whose text ends with this name and taps the entry of the menu that opens. */
	private static void longPress(ListView list, int rowId, String name, String item) {
		// Rows are matched by their ending, so a row shown as C0002-衬衫 is found by 衬衫; the first
		// match wins. A name in no row runs the index past the end and get throws.
		List<String> names = rows(list, rowId);
		int i = 0;
		while (!names.get(i).endsWith(name))
			i++;
		// The long-click listener is called directly with a freshly built row view, and the menu
		// it opens is taken as the latest AlertDialog.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// clickOnItem takes the index of the entry's text among the dialog list's rows.
		shadowOf(d).clickOnItem(rows(d.getListView(), 0).indexOf(item));
		idle();
	}

	/** Types into the input of the dialog that shows and taps 确定. */
	private static void answer(int inputId, String text) {
		// Reads the latest AlertDialog, so this must follow the tap that opened that dialog. An
		// empty text is typed as it is, which is how the library test reaches its empty-name
		// toast.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) d.findViewById(inputId)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Ticks the rows of these products in the batch list. */
	private static void tick(ListView list, String... names) {
		for (String n : names)
			clickRow(list, rows(list, R.id.tv_style_name).indexOf(n));
	}

	private List<String> localNames(boolean sale) {
		List<String> out = new ArrayList<>();
		// With sale true this reads the shop's on-sale styles, with false the off-sale ones, as
		// the long-press and batch tests compare.
		for (StyleDetail s : DataUtil.getStyleListByNodeId(app, sale))
			out.add(s.styleName);
		return out;
	}

	private JSONObject serverStyle(String name) {
		// Runs over every style on the server and answers this shop's one with exactly this name,
		// or null when there is none, which the delete tests check.
		synchronized (server.store) { // the server's threads change the store under this lock
			for (JSONObject s : server.store.styles.values())
				if (owner[2].equals(s.getString("sysNodeId")) && name.equals(s.getString("styleName")))
					return s;
		}
		return null;
	}

	private List<String> serverNames(String classCode) {
		List<String> out = new ArrayList<>();
		synchronized (server.store) {
			// Names come in the order the store gives them, and the library test compares that
			// order to the rows as is.
			for (JSONObject d : server.store.dic(owner[2], classCode))
				out.add(d.getString("dataName"));
		}
		return out;
	}

	@Test
	public void syncFillsTheTablesAndTheProductTab() throws Exception {
		// The shop is built here instead of through start, so a member can be added and the state
		// before the sync can be checked.
		owner = newOwner("小店");
		JSONObject m = new JSONObject();
		m.put("mobile", newPhone());
		m.put("name", "张三");
		call(owner[0], "/api/member/add", m);
		for (String n : new String[] { "衬衫", "牛仔裤", "连衣裙", "帽子", "围巾" })
			seed(n, "25");
		// Five styles at two per page need three pages: 2, 2 and 1.
		server.store.pageSize = 2; // three pages
		main = startLoggedIn(owner);
		// Before the services run, the flag is still false and UpdateService is the next started
		// service.
		assertFalse(main.isProductUpdated);
		assertEquals(UpdateService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
		runStartedServices();
		waitFor(() -> main.isProductUpdated);
		// The one member added through the API becomes the one local customer.
		assertEquals(1, DataUtil.getCustomerListBySysNodeId(app).size());
		assertEquals(5, localNames(true).size());
		// Each seeded style carries one SKU, so each has one local product.
		for (StyleDetail s : DataUtil.getStyleListByNodeId(app, true))
			assertEquals(1, DataUtil.getProductListByStyleId(app, s.id).size());
		ListView list = tab().getView().findViewById(R.id.lv_product);
		waitFor(() -> rows(list, R.id.tv_style_name).size() == 5);
		// Rows read code, hyphen, name, so the first seeded style is matched by its ending.
		assertTrue(rows(list, R.id.tv_style_name).get(0).endsWith("衬衫"));
	}

	@Test
	public void syncWhoseLaterPageFailsStopsTheServiceWithoutWriting() throws Exception {
		owner = newOwner("小店");
		for (String n : new String[] { "衬衫", "牛仔裤", "连衣裙" })
			seed(n, "25");
		main = startLoggedIn(owner);
		// The service is built by hand from the started intent instead of through
		// runStartedServices, so the test can step the main thread one task at a time.
		UpdateService sync = Robolectric.buildService(UpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		// one main-thread task at a time, so that no later page is asked for before the shop server goes away
		waitFor(() -> {
			synchronized (server.store) {
				// A product sync record for this node on the server shows the first page has been
				// asked for.
				return server.store.syncs.values().stream().anyMatch(s -> owner[2].equals(s.getString("nodeId")) && "product".equals(s.getString("kind")));
			}
		}, () -> shadowOf(Looper.getMainLooper()).runOneTask());
		ServerURL.bgServerUrl = deadUrl(); // the shop server goes away after the first page
		// The later page goes to the dead URL and the service stops itself. The test then expects
		// no local style and the flag still false.
		waitFor(() -> shadowOf(sync).isStoppedBySelf());
		assertTrue(DataUtil.getStyleListByNodeId(app, true).isEmpty());
		assertFalse(main.isProductUpdated);
	}

	@Test
	public void browseOnAndOffSaleAndOpenARow() throws Exception {
		owner = newOwner("小店");
		for (String n : new String[] { "围巾", "衬衫", "牛仔裤" })
			seed(n, "25");
		JSONObject off = new JSONObject();
		// The hat is seeded and then taken off sale by its id, so the on-sale list holds three
		// styles and the off-sale list one.
		off.put("id", seed("帽子", "30"));
		call(owner[0], "/api/product/unsale", new JSONArray(Arrays.<Object>asList(off)));
		// A controller is kept so the activity can be paused and resumed later.
		ActivityController<MainActivity> home = startLoggedInController(owner);
		main = home.get();
		runStartedServices();
		ListView list = tab().getView().findViewById(R.id.lv_product);
		waitFor(() -> rows(list, R.id.tv_style_name).size() == 3);
		// The code numbers follow the seeding order, so 围巾, seeded first, is W0001, yet it is
		// listed after C0002 and N0003.
		assertEquals(Arrays.asList("C0002-衬衫", "N0003-牛仔裤", "W0001-围巾"), rows(list, R.id.tv_style_name));
		assertEquals("上架宝贝", title());
		menu(main.getString(R.string.sold_out));
		// The sold_out entry switches the tab to the off-sale list, and the title follows.
		waitFor(() -> rows(list, R.id.tv_style_name).equals(Arrays.asList("M0004-帽子")));
		assertEquals("下架宝贝", title());
		clickRow(list, 0);
		next(main, ProductDetailActivity.class);
		// The current adapter is kept so the reload after resume can be told apart by a new
		// adapter object.
		Adapter shown = list.getAdapter();
		home.pause().resume(); // back from 宝贝详情: the tab reloads its list
		waitFor(() -> list.getAdapter() != shown);
		assertEquals(Arrays.asList("M0004-帽子"), rows(list, R.id.tv_style_name));
		assertEquals("下架宝贝", title());
		menu(main.getString(R.string.product_has_sold_up));
		waitFor(() -> rows(list, R.id.tv_style_name).size() == 3);
		assertEquals("上架宝贝", title());
		// Row 1 of the on-sale list is N0003-牛仔裤, and its server id must reach the detail screen
		// as styleId.
		clickRow(list, 1);
		ProductDetailActivity detail = next(main, ProductDetailActivity.class);
		assertEquals(serverStyle("牛仔裤").getString("id"), detail.getIntent().getStringExtra("styleId"));
	}

	@Test
	public void searchNarrowsByNameOrShortCodeAndOpensTheProduct() throws Exception {
		start("衬衫", "牛仔裤", "连衣裙");
		click(main, R.id.btn_search);
		ActivityController<SearchActivity> shown = nextController(main, SearchActivity.class);
		SearchActivity search = shown.get();
		ListView results = search.findViewById(R.id.lv_product);
		type(search, R.id.et_search, "仔");
		// The single character 仔 is in only one name, so only 牛仔裤 is left.
		waitFor(() -> rows(results, R.id.tv_style_name).equals(Arrays.asList("N0002-牛仔裤")));
		type(search, R.id.et_search, "lyq");
		// lyq shares no character with any name, yet it finds 连衣裙 by its short code.
		waitFor(() -> rows(results, R.id.tv_style_name).equals(Arrays.asList("L0003-连衣裙")));
		clickRow(results, 0);
		ProductDetailActivity detail = next(search, ProductDetailActivity.class);
		assertEquals(serverStyle("连衣裙").getString("id"), detail.getIntent().getStringExtra("styleId"));
		shown.recreate(); // turning the phone
		// After recreate, the controller's new activity is read, and its search box must still be
		// showing.
		assertTrue(shown.get().findViewById(R.id.et_search).isShown());
	}

	@Test
	public void createAProductWithPictureCategoryColoursSizesAndRows() throws Exception {
		ListView list = start("衬衫");
		menu(main.getString(R.string.action_add_product));
		CreateProductActivity create = next(main, CreateProductActivity.class);
		// The picture is checked further down, through the style's imageNames, as a file stored on
		// the server.
		pickPicture(create, R.id.iv_product_image);
		type(create, R.id.et_product_name, "风衣");
		type(create, R.id.et_product_price, "199.5");
		click(create, R.id.btn_select_category);
		// The single choice keeps only the last tap, so of 上衣 and 裤子 only 裤子 stays.
		assertEquals(Arrays.asList("裤子"), choose(create, ChoiceSingleDialogFragment.class, "上衣", "裤子"));
		click(create, R.id.btn_select_color);
		choose(create, ChoiceDialogFragment.class, "红色", "黑色");
		ListView skus = create.findViewById(R.id.lv_select);
		// The first row is a header. With colours but no sizes, each colour gets one default-size
		// row.
		assertEquals(Arrays.asList("颜色规格", "红色默认规格", "黑色默认规格"), rows(skus, R.id.tv_color_and_size));
		click(create, R.id.btn_select_size);
		choose(create, ChoiceDialogFragment.class, "M", "L");
		// Rows cross colours with sizes, colours outer and sizes inner: 2 × 2 gives four rows
		// under the header.
		assertEquals(Arrays.asList("颜色规格", "红色M", "红色L", "黑色M", "黑色L"), rows(skus, R.id.tv_color_and_size));
		// Row i gets barcode 6900i and stock i; for example, row 4, 黑色L, gets 69004 and 4, which
		// the check on SKU index 3 reads back.
		for (int i = 1; i <= 4; i++) {
			View row = skus.getAdapter().getView(i, null, skus);
			((EditText) row.findViewById(R.id.et_barcode)).setText("6900" + i);
			((EditText) row.findViewById(R.id.et_stock)).setText("" + i);
		}
		click(create, R.id.btn_confirm);
		waitForToast("创建成功");
		assertTrue(create.isFinishing());
		JSONObject s = serverStyle("风衣");
		assertEquals("裤子", s.getString("className"));
		assertEquals(199.5, s.getDoubleValue("price"), 0);
		assertTrue(server.store.files.containsKey(s.getJSONArray("imageNames").getString(0)));
		JSONObject sku = s.getJSONArray("products").getJSONObject(3);
		// Concatenating the colour and size names gives 黑色L, followed by the barcode and the
		// stock.
		assertEquals("黑色L 69004 4", sku.getString("colorName") + sku.getString("sizeName") + " " + sku.getString("codebar") + " " + sku.getIntValue("stockAmount"));
		// Hands the create screen's result back to the main screen, after which the tab is
		// expected to show two rows.
		shadowOf(main).receiveResult(create.getIntent(), shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		waitFor(() -> rows(list, R.id.tv_style_name).size() == 2);
		assertTrue(rows(list, R.id.tv_style_name).contains(s.getString("styleCode") + "-风衣"));
		assertTrue(localNames(true).contains("风衣"));
		// The style code is the server's, and it must reach the local table.
		assertEquals(s.getString("styleCode"), DataUtil.getStyleById(app, s.getString("id")).styleCode);
		// One local product for each of the four colour-size rows.
		assertEquals(4, DataUtil.getProductListByStyleId(app, s.getString("id")).size());
	}

	@Test
	public void createRefusesAMissingNameOrPriceAndABadPrice() throws Exception {
		start("衬衫");
		menu(main.getString(R.string.action_add_product));
		CreateProductActivity create = next(main, CreateProductActivity.class);
		// With nothing typed, confirm asks for a name. With a name but no price, the colour button
		// is refused instead.
		click(create, R.id.btn_confirm);
		waitForToast("请输入商品名称！");
		type(create, R.id.et_product_name, "风衣");
		click(create, R.id.btn_select_color);
		waitForToast("价格不能为空");
		click(create, R.id.btn_confirm);
		waitForToast("请输入商品价格！");
		type(create, R.id.et_product_price, "12a");
		click(create, R.id.btn_select_category);
		waitForToast("价格格式不合法");
		// Once the bad-price toast has shown, each further tap on colour and size still raises a
		// toast, two in all.
		int toasts = ShadowToast.shownToastCount();
		click(create, R.id.btn_select_color);
		click(create, R.id.btn_select_size);
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		click(create, R.id.btn_confirm);
		// Confirm words the bad price differently from the buttons. The screen stays open and
		// nothing reaches the server.
		waitForToast("请输入正确格式的价格");
		assertFalse(create.isFinishing());
		assertEquals(null, serverStyle("风衣"));
	}

	@Test
	public void createWithNoColourChosenSendsTheTypedBarcodeAndStock() throws Exception {
		start("衬衫");
		menu(main.getString(R.string.action_add_product));
		CreateProductActivity create = next(main, CreateProductActivity.class);
		type(create, R.id.et_product_name, "风衣");
		type(create, R.id.et_product_price, "99");
		type(create, R.id.et_barcode, "6901234");
		type(create, R.id.et_stock, "7");
		click(create, R.id.btn_select_color);
		// Confirming the colour dialog with nothing ticked keeps the single SKU, so the barcode
		// and stock typed on the form are sent.
		choose(create, ChoiceDialogFragment.class);
		click(create, R.id.btn_confirm);
		waitForToast("创建成功");
		JSONObject sku = serverStyle("风衣").getJSONArray("products").getJSONObject(0);
		assertEquals("6901234 7", sku.getString("codebar") + " " + sku.getIntValue("stockAmount"));
	}

	@Test
	public void viewAndEditAProduct() throws Exception {
		clickRow(start("衬衫"), 0);
		ProductDetailActivity detail = next(main, ProductDetailActivity.class);
		// The detail loads after the screen opens, so the name is awaited. The price shows two
		// decimals: 25 reads as 25.00.
		waitFor(() -> "衬衫".contentEquals(((TextView) detail.findViewById(R.id.tv_product_name)).getText()));
		assertEquals("25.00", ((TextView) detail.findViewById(R.id.tv_product_price)).getText().toString());
		click(detail, R.id.btn_edit);
		type(detail, R.id.et_product_name, "白衬衫");
		type(detail, R.id.et_product_price, "39.9x");
		// 39.9x is refused as soon as the colour or size button is tapped.
		click(detail, R.id.btn_select_color);
		click(detail, R.id.btn_select_size);
		waitForToast("价格格式不合法");
		type(detail, R.id.et_product_price, "39.9");
		// The same btn_edit both enters edit mode and saves.
		click(detail, R.id.btn_edit);
		waitForToast("修改成功");
		assertEquals("白衬衫", ((TextView) detail.findViewById(R.id.tv_product_name)).getText().toString());
		// The saved 39.9 shows as 39.90.
		assertEquals("39.90", ((TextView) detail.findViewById(R.id.tv_product_price)).getText().toString());
		JSONObject s = serverStyle("白衬衫");
		assertEquals(39.9, s.getDoubleValue("price"), 0);
		StyleDetail local = DataUtil.getStyleById(app, s.getString("id"));
		// The local row must match the server: new name, price 39.9, unchanged style code.
		assertEquals("白衬衫 39.9 " + s.getString("styleCode"), local.styleName + " " + local.price + " " + local.styleCode);
	}

	@Test
	public void editWhosePictureUploadFailsStillSavesTheOtherChanges() throws Exception {
		clickRow(start("衬衫"), 0);
		ProductDetailActivity detail = next(main, ProductDetailActivity.class);
		waitFor(() -> "衬衫".contentEquals(((TextView) detail.findViewById(R.id.tv_product_name)).getText()));
		click(detail, R.id.btn_edit);
		pickPicture(detail, R.id.iv_product_image, photo()); // uploads the picture at once; the server's front refuses it
		uploadEnds(2);
		type(detail, R.id.et_product_name, "白衬衫");
		String host = ServerURL.bgServerUrl;
		ServerURL.bgServerUrl = deadUrl(); // the network drops while 保存 sends the picture again
		// performClick starts the save while the URL is dead; the URL is put back right after, so
		// the other changes can still go through.
		detail.findViewById(R.id.btn_edit).performClick();
		ServerURL.bgServerUrl = host;
		waitForToast("修改成功");
		// The rename reaches the server even though the picture failed.
		assertTrue(serverStyle("白衬衫") != null);
	}

	@Test
	public void quickActionsFromALongPress() throws Exception {
		ListView list = start("衬衫", "牛仔裤", "连衣裙", "围巾");
		// The id is taken before the delete, because serverStyle can no longer find the style
		// afterwards.
		String shirt = serverStyle("衬衫").getString("id");
		longPress(list, R.id.tv_style_name, "衬衫", "删除");
		waitForToast("删除成功");
		assertFalse(server.store.styles.containsKey(shirt));
		assertEquals(null, DataUtil.getStyleById(app, shirt));
		assertEquals(3, rows(list, R.id.tv_style_name).size());
		longPress(list, R.id.tv_style_name, "牛仔裤", "下架");
		waitForToast("下架成功");
		assertFalse(serverStyle("牛仔裤").getBooleanValue("isSale"));
		// Taken off sale, it is now the one local off-sale style.
		assertEquals(Arrays.asList("牛仔裤"), localNames(false));
		assertEquals(2, rows(list, R.id.tv_style_name).size());
		// The prefix is added only after the session has ended, and it must still succeed.
		endSession(owner[0]);
		longPress(list, R.id.tv_style_name, "连衣裙", "加前缀");
		answer(R.id.et_prefix, "新款");
		waitForToast("加前缀成功");
		assertTrue(serverStyle("新款连衣裙") != null && localNames(true).contains("新款连衣裙"));
		// The prefix goes in front of the name, behind the unchanged code.
		assertTrue(rows(list, R.id.tv_style_name).contains("L0003-新款连衣裙"));
		menu(main.getString(R.string.sold_out));
		// The off-sale list holds just the one style taken off sale above.
		waitFor(() -> rows(list, R.id.tv_style_name).size() == 1);
		longPress(list, R.id.tv_style_name, "牛仔裤", "上架");
		waitForToast("上架成功");
		assertTrue(serverStyle("牛仔裤").getBooleanValue("isSale"));
		assertEquals(3, localNames(true).size());
		menu(main.getString(R.string.product_has_sold_up));
		waitFor(() -> rows(list, R.id.tv_style_name).size() == 3);
		longPress(list, R.id.tv_style_name, "围巾", "批量编辑");
		DeleteProductActivity batch = next(main, DeleteProductActivity.class);
		// The batch screen lists bare names without codes, here for the three on-sale styles.
		assertEquals(Arrays.asList("新款连衣裙", "牛仔裤", "围巾"), rows(batch.findViewById(R.id.lv_product), R.id.tv_style_name));
	}

	@Test
	public void batchEditDeletesTakesOffSaleAndPrefixesTheTicked() throws Exception {
		start("衬衫", "牛仔裤", "连衣裙", "围巾");
		menu(main.getString(R.string.delete_product));
		ActivityController<DeleteProductActivity> shown = nextController(main, DeleteProductActivity.class);
		DeleteProductActivity batch = shown.get();
		ListView list = batch.findViewById(R.id.lv_product);
		// With nothing ticked, each batch button only warns with its own toast.
		click(batch, R.id.btn_delete);
		waitForToast("请选择要删除的宝贝！");
		click(batch, R.id.btn_sold_out);
		waitForToast("请选择要下架的宝贝！");
		click(batch, R.id.btn_add_prefix);
		waitForToast("请先选择商品再操作");
		// tick looks rows up by name, which here are bare names.
		tick(list, "衬衫", "牛仔裤");
		click(batch, R.id.btn_delete);
		waitForToast("删除成功");
		assertTrue(serverStyle("衬衫") == null && serverStyle("牛仔裤") == null);
		// Deleted styles leave the batch list, the server and the local table.
		assertEquals(Arrays.asList("连衣裙", "围巾"), rows(list, R.id.tv_style_name));
		assertEquals(Arrays.asList("连衣裙", "围巾"), localNames(true));
		tick(list, "连衣裙");
		click(batch, R.id.btn_sold_out);
		waitForToast("下架成功");
		assertFalse(serverStyle("连衣裙").getBooleanValue("isSale"));
		assertEquals(Arrays.asList("连衣裙"), localNames(false));
		tick(list, "围巾");
		// The session ends before the prefix, as in the long-press test.
		endSession(owner[0]);
		click(batch, R.id.btn_add_prefix);
		answer(R.id.et_prefix, "冬季");
		waitForToast("加前缀成功");
		// Only the prefixed scarf is still on sale, so the batch list shows it alone.
		assertEquals(Arrays.asList("冬季围巾"), rows(list, R.id.tv_style_name));
		assertTrue(serverStyle("冬季围巾") != null && localNames(true).equals(Arrays.asList("冬季围巾")));
		shown.recreate(); // turning the phone
		assertTrue(shown.get().findViewById(R.id.lv_product).isShown());
	}

	@Test
	public void slideBrowseOpensTheSlideShowAtTheTappedPicture() throws Exception {
		owner = newOwner("小店");
		for (String n : new String[] { "衬衫", "牛仔裤", "连衣裙" }) {
			// Each file goes into the store before the style that names it is seeded.
			server.store.files.put(n + ".jpg", new byte[] { 1, 2, 3 });
			seed(n, "25", n + ".jpg");
		}
		main = startLoggedIn(owner);
		runStartedServices();
		waitFor(() -> rows(tab().getView().findViewById(R.id.lv_product), R.id.tv_style_name).size() == 3);
		menu(main.getString(R.string.slide_browse));
		// Choosing the slide entry closes the popup.
		assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
		FastBrowseProductActivity grid = next(main, FastBrowseProductActivity.class);
		GridView pictures = grid.findViewById(R.id.gv_product);
		assertEquals(3, pictures.getAdapter().getCount());
		// Tapping the third picture must open the slide show at index 2.
		pictures.getAdapter().getView(2, null, pictures).findViewById(R.id.iv_product).performClick();
		SlideShowActivity show = next(grid, SlideShowActivity.class);
		ViewPager pager = show.findViewById(R.id.view_pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(2, pager.getCurrentItem());
		View add = tab().getView().findViewById(R.id.btn_add); // back on the tab, "+" opens the popup again
		waitFor(add::isEnabled);
		add.performClick();
		assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
	}

	/**
	 * A library job from 我 → 详细设置: add (empty name first, then after the session
	 * ended), rename, delete, then batch delete in DeleteDictionaryActivity: the ticked rows, then
	 * 全选, then on the empty list; each change checked on the server and in the library on return.
	 */
	private void library(int gridPosition, Class<? extends Activity> screen, int listId, int rowId, String add,
			int addInputId, String empty, String delete, String classCode, String newName) {
		// A new owner each call. The wait requires the library to start non-empty and equal to the
		// server's list.
		DetailSettingsActivity settings = settings();
		clickRow(settings.findViewById(R.id.gv_detail_settings), gridPosition);
		ActivityController<? extends Activity> shown = nextController(settings, screen);
		Activity library = shown.get();
		ListView list = library.findViewById(listId);
		waitFor(() -> !rows(list, rowId).isEmpty() && rows(list, rowId).equals(serverNames(classCode)));
		// The list expected after the single-row jobs: the first entry renamed with a 2 added, the
		// second removed, the new name at the end. Server names [A, B, C] give [A2, C, newName].
		List<String> left = new ArrayList<>(serverNames(classCode));
		String first = left.get(0), second = left.remove(1);
		left.set(0, first + "2");
		left.add(newName);
		menu(library.getWindow().getDecorView(), add);
		// An empty name is refused with the screen's own toast, passed in as empty.
		answer(addInputId, "");
		waitForToast(empty);
		// The add is then repeated after the session has ended, and it must still succeed.
		endSession(owner[0]);
		menu(library.getWindow().getDecorView(), add);
		answer(addInputId, newName);
		waitForToast("添加成功！");
		longPress(list, rowId, first, library.getString(R.string.edit));
		// Renaming types into et_color in both libraries.
		answer(R.id.et_color, first + "2");
		waitForToast("修改成功！");
		longPress(list, rowId, second, library.getString(R.string.delete));
		waitForToast("删除成功!");
		assertEquals(left, serverNames(classCode));
		assertEquals(left, rows(list, rowId));
		// The batch screen must list the same entries in the same order.
		DeleteDictionaryActivity batch = batchDelete(shown, delete);
		ListView ticks = batch.findViewById(R.id.lv_dictionary);
		assertEquals(left, rows(ticks, 0));
		// Ticks every row but the first, so only first + "2" is left.
		for (int i = 1; i < left.size(); i++)
			clickRow(ticks, i);
		for (int i = 1; i < left.size(); i++) // a ticked row is drawn again as ticked
			assertTrue(((CheckedTextView) ticks.getAdapter().getView(i, null, ticks)).isChecked());
		click(batch, R.id.btn_delete);
		waitFor(() -> serverNames(classCode).equals(Arrays.asList(first + "2")));
		// Back restarts the library, which must reload to show the one entry left.
		back(shown, batch);
		waitFor(() -> rows(list, rowId).equals(Arrays.asList(first + "2")));
		batch = batchDelete(shown, delete);
		// 全选 ticks all rows, so the delete empties the library on the server.
		click(batch, R.id.cb_select_all);
		click(batch, R.id.btn_delete);
		waitFor(() -> serverNames(classCode).isEmpty());
		back(shown, batch);
		waitFor(() -> rows(list, rowId).isEmpty());
		batch = batchDelete(shown, delete);
		// On the empty list, delete must raise at least one more toast.
		int toasts = ShadowToast.shownToastCount();
		click(batch, R.id.btn_delete);
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
	}

	/** A new owner's 我 → 详细设置, which opens the libraries. */
	private DetailSettingsActivity settings() {
		owner = newOwner("小店");
		main = startLoggedIn(owner);
		click(main, R.id.rb_tab_me);
		// tab4 is the tag of the 我 tab; row 2 of its list opens the detail settings.
		ListView me = main.getSupportFragmentManager().findFragmentByTag("tab4").getView().findViewById(R.id.lv_me);
		clickRow(me, 2);
		return next(main, DetailSettingsActivity.class);
	}

	/** The network is down as the library opens, so its list fails to load; an entry added then shows. */
	private void addAfterAFailedLoad(int gridPosition, Class<? extends Activity> screen, int listId, int rowId,
			String add, int addInputId, String newName) throws Exception {
		DetailSettingsActivity settings = settings();
		clickRow(settings.findViewById(R.id.gv_detail_settings), gridPosition);
		// The URL is dead only while the library starts. The finally puts it back even if the
		// start throws, so the add that follows reaches the server.
		String host = ServerURL.bgServerUrl;
		ServerURL.bgServerUrl = deadUrl();
		Activity library;
		try {
			library = next(settings, screen);
		} finally {
			ServerURL.bgServerUrl = host;
		}
		// The loader hides once the failed load has ended.
		waitFor(() -> !library.findViewById(R.id.layout_loader).isShown());
		menu(library.getWindow().getDecorView(), add);
		answer(addInputId, newName);
		waitForToast("添加成功！");
		// The list holds just the new entry, since nothing was loaded.
		assertEquals(Arrays.asList(newName), rows(library.findViewById(listId), rowId));
	}

	/**
	 * Opens the library's batch delete screen from its "+" popup; the library stops beneath it. The
	 * screen gets its list through a parcel, as the system hands it over, not the library's own list.
	 */
	private DeleteDictionaryActivity batchDelete(ActivityController<? extends Activity> library, String delete) {
		menu(library.get().getWindow().getDecorView(), delete);
		// The library is paused and stopped before the batch screen is built, the order in which a
		// screen goes beneath a new one.
		library.pause().stop();
		Intent started = shadowOf(library.get()).getNextStartedActivity();
		assertEquals(DeleteDictionaryActivity.class.getName(), started.getComponent().getClassName());
		// Writing the intent to a parcel and reading it back sends the extras through their
		// Parcelable form, so the batch screen works on fresh Dictionary objects.
		Parcel parcel = Parcel.obtain();
		started.writeToParcel(parcel, 0);
		// Rewinds the parcel so reading starts from the first byte written.
		parcel.setDataPosition(0);
		Intent handed = Intent.CREATOR.createFromParcel(parcel);
		// The extras are unparcelled later, when first read, so they need the class loader that
		// knows Dictionary.
		handed.setExtrasClassLoader(Dictionary.class.getClassLoader());
		// The handed intent already holds its own copy of the data, so the parcel can be released.
		parcel.recycle();
		return Robolectric.buildActivity(DeleteDictionaryActivity.class, handed).setup().get();
	}

	/** Leaves the batch delete screen with Back: the library restarts. */
	private static void back(ActivityController<? extends Activity> library, Activity batch) {
		// finish marks the batch screen done, and the library then goes through restart and resume
		// as it would after Back.
		batch.finish();
		library.restart().resume();
	}

	@Test
	public void colourLibraryAddRenameDeleteAndBatchDelete() {
		// Grid position 4 opens the colour library, and 1_COLOR is its class code on the server.
		library(4, ColorChoiceActivity.class, R.id.lv_color, R.id.tv_color, "添加颜色", R.id.et_color, "颜色不能为空",
				"删除颜色", "1_COLOR", "蓝色");
	}

	@Test
	public void colourLibraryAddsAfterItsListFailedToLoad() throws Exception {
		// Same grid position and inputs as the colour library test, with the load failing first.
		addAfterAFailedLoad(4, ColorChoiceActivity.class, R.id.lv_color, R.id.tv_color, "添加颜色", R.id.et_color, "蓝色");
	}

	@Test
	public void sizeLibraryAddsAfterItsListFailedToLoad() throws Exception {
		// Grid position 5 opens the size library, whose input is et_size.
		addAfterAFailedLoad(5, SizeChoiceActivity.class, R.id.lv_size, R.id.tv_size, "添加规格", R.id.et_size, "XXL");
	}

	@Test
	public void sizeLibraryAddRenameDeleteAndBatchDelete() {
		// 1_SIZE is the size library's class code on the server; the rename still types into
		// et_color.
		library(5, SizeChoiceActivity.class, R.id.lv_size, R.id.tv_size, "添加规格", R.id.et_size, "规格不能为空",
				"删除规格", "1_SIZE", "XXL");
	}
}
