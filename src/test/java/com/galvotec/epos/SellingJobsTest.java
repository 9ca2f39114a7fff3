/*
 * Drives the app's selling screens end to end under Robolectric against a stub server, and checks
 * both the text on screen and what the server's store holds afterwards. Styles, SKUs and members
 * are created through the server API before the app starts. Shared helpers chain the screens:
 * openOrderTab waits for the product sync, chooseFirstStyle and buyNow walk from 挑选商品 to the cart,
 * and detailSetting reaches an entry of 详细设置. connectPrinter pairs a shadow Bluetooth printer and
 * keeps its output sink, which printedWith drains into the printed buffer. The static printer
 * thread is cleared before and after each test, so no connection carries over between tests.
 */
package com.galvotec.epos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.galvotec.epos.data.DataUtil;
import com.galvotec.epos.model.ReceiptDisplay;
import com.galvotec.epos.model.ShoppingCartItem;
import com.galvotec.epos.printer.Global;
import com.galvotec.epos.printer.WorkService;
import com.galvotec.epos.ui.AgreementActivity;
import com.galvotec.epos.ui.CaptureBarCodeActivity;
import com.galvotec.epos.ui.ChooseStyleActivity;
import com.galvotec.epos.ui.DetailSettingsActivity;
import com.galvotec.epos.ui.MainActivity;
import com.galvotec.epos.ui.MyApplication;
import com.galvotec.epos.ui.PaySettingsActivity;
import com.galvotec.epos.ui.PrinterActivity;
import com.galvotec.epos.ui.R;
import com.galvotec.epos.ui.ReceiptSettingsActivity;
import com.galvotec.epos.ui.SelectAvaterActivity;
import com.galvotec.epos.ui.SelectProductActivity;
import com.galvotec.epos.ui.ShoppingCartActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Store;

public class SellingJobsTest extends AppTest {
	/**
	 * Each code is used twice: as the codebar of a SKU created on the server, and as the content
	 * of a scanned barcode frame.
	 */
	private static final String SHIRT = "6901234500011", TROUSERS = "6901234500028";
	/**
	 * Collects every byte read from the printer sink during one test; JUnit 4 makes a new instance
	 * for each test, so it starts empty every time.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	/**
	 * Set only by connectPrinter, so printedWith must not be called before connectPrinter has run.
	 */
	private PipedInputStream printerSink;

	/** The printer thread is static and outlives a test: each test starts and ends without it. */
	@Before
	@After
	public void noPrinterThread() {
		// The thread is quit before the static field is cleared, so a following test never reuses
		// a worker left from the previous one.
		if (WorkService.workThread != null) {
			WorkService.workThread.quitWork();
			WorkService.workThread = null;
		}
	}

	/** Creates a style through the server's API, one SKU per row {colorID, sizeID, codebar}; answers the style. */
	private JSONObject style(String[] owner, String name, double price, int stock, Object[]... skus) throws Exception {
		// Every SKU row gets the same stockAmount, so a style's stock is stock times the number of
		// rows; for example, four rows of 5 give the scarf 20.
		List<JSONObject> rows = new ArrayList<>();
		for (Object[] s : skus) {
			JSONObject row = new JSONObject();
			row.put("colorID", s[0]);
			row.put("sizeID", s[1]);
			row.put("codebar", s[2]);
			row.put("stockAmount", stock);
			rows.add(row);
		}
		JSONObject body = new JSONObject();
		body.put("styleName", name);
		body.put("price", price);
		body.put("products", rows);
		// owner[0] is the calling user; the reply is cast to a JSONObject, and its "products"
		// array carries the server id of each SKU.
		return (JSONObject) call(owner[0], "/api/product/create", body);
	}

	private JSONObject shirt(String[] owner) throws Exception {
		// A single SKU at colour 0 and size 0, priced 100 with 10 in stock; the totals and stock
		// checks in several tests depend on these numbers.
		return style(owner, "衬衫", 100, 10, new Object[] { 0, 0, SHIRT });
	}

	/** The app started logged in, products synced, on the 开单 tab. */
	private MainActivity openOrderTab(String[] owner) {
		MainActivity main = startLoggedIn(owner);
		runStartedServices();
		// The tab is opened only after the product sync flag is set, so the 挑选商品 list has styles
		// to show.
		waitFor(() -> main.isProductUpdated);
		click(main, R.id.rb_tab_order);
		return main;
	}

	private static void clickItem(Activity a, int id, int position) {
		((AdapterView<?>) a.findViewById(id)).performItemClick(null, position, position);
		idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** 开单 → 挑选商品 → the first style → ChooseStyleActivity. */
	private ChooseStyleActivity chooseFirstStyle(Activity select) {
		ListView styles = select.findViewById(R.id.lv_product);
		// Clicking position 0 of an empty list does nothing, so this waits for an adapter with at
		// least one row first.
		waitFor(() -> styles.getAdapter() != null && styles.getAdapter().getCount() > 0);
		clickItem(select, R.id.lv_product, 0);
		return next(select, ChooseStyleActivity.class);
	}

	/** Taps the colour or size button with this text. */
	private static void pick(Activity a, int containerId, String name) {
		ViewGroup table = a.findViewById(containerId);
		// The container holds rows of buttons two levels deep. Every RadioButton whose text
		// matches is clicked, and a name that matches nothing leaves the choice unchanged without
		// failing.
		for (int r = 0; r < table.getChildCount(); r++)
			for (int i = 0; i < ((ViewGroup) table.getChildAt(r)).getChildCount(); i++) {
				View b = ((ViewGroup) table.getChildAt(r)).getChildAt(i);
				if (b instanceof RadioButton && name.equals(((RadioButton) b).getText().toString()))
					b.performClick();
			}
	}

	/** 挑选商品 → the (single-SKU) first style → amount → 立即购买 → the cart. */
	private ActivityController<ShoppingCartActivity> buyNow(MainActivity main, String amount) {
		click(main, R.id.btn_select_product);
		ChooseStyleActivity choose = chooseFirstStyle(next(main, SelectProductActivity.class));
		type(choose, R.id.et_amount, amount);
		click(choose, R.id.btn_buy_now);
		ActivityController<ShoppingCartActivity> cart = nextController(choose, ShoppingCartActivity.class);
		// This reads mReceiptDisplay by reflection until its id is set, so callers get the cart
		// only after that answer has arrived. It assumes the first style has a single SKU, because
		// no colour or size is picked.
		waitFor(() -> ((ReceiptDisplay) ReflectionHelpers.getField(cart.get(), "mReceiptDisplay")).id != null); // print/get answered
		return cart;
	}

	/** A camera preview frame (NV21) showing the code as a Code 128 barcode. */
	private static byte[] frame(Camera camera, String code) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		// NV21 is a full luma plane followed by half-size chroma; for a 640×480 preview, that is
		// 307200 luma bytes plus 153600 chroma bytes, 460800 bytes in all.
		byte[] nv21 = new byte[w * h * 3 / 2];
		Arrays.fill(nv21, (byte) 0xff);
		// Luma starts white and chroma is set to the neutral 128, so the picture is grey-scale and
		// only the dark luma bars carry the code.
		Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
		// The writer is asked for w − 80 columns; with height 0, only row 0 of the matrix is read
		// below.
		BitMatrix bars = new Code128Writer().encode(code, BarcodeFormat.CODE_128, w - 80, 0);
		// The same bar row is copied into every line of the middle third of the frame, drawn from
		// x = 40 so white margin stays on the left.
		for (int y = h / 3; y < 2 * h / 3; y++)
			for (int x = 0; x < bars.getWidth(); x++)
				if (bars.get(x, 0))
					nv21[y * w + 40 + x] = 0;
		return nv21;
	}

	/** The scanner's preview surface comes up (the camera opens). */
	private static void showPreview(CaptureBarCodeActivity capture) {
		capture.surfaceCreated(((SurfaceView) capture.findViewById(com.tallalix.zxing.R.id.capture_preview)).getHolder());
	}

	/** Holds the code before the scanner's camera once it asks for a frame, and waits for the line it adds. */
	private static void scan(CaptureBarCodeActivity capture, String code, String line) {
		// invokePreviewCallback needs a registered callback, so this polls the shadow camera's
		// previewCallback field by reflection until the scanner has set one.
		waitFor(() -> ReflectionHelpers.getField(shadowOf(capture.getCamera()), "previewCallback") != null);
		shadowOf(capture.getCamera()).invokePreviewCallback(frame(capture.getCamera(), code));
		// endsWith is used because each scan appends a line to tv_result; earlier lines don't
		// affect the match.
		waitFor(() -> text(capture, R.id.tv_result).endsWith(line));
	}

	/** 我 → 详细设置 → the grid entry at this position. */
	private <T extends Activity> T detailSetting(MainActivity main, int position, Class<T> cls) {
		// The tests use grid position 0 for ReceiptSettingsActivity, 1 for PrinterActivity and 2
		// for PaySettingsActivity.
		return detailSettingController(main, position, cls).get();
	}

	private <T extends Activity> ActivityController<T> detailSettingController(MainActivity main, int position, Class<T> cls) {
		click(main, R.id.rb_tab_me);
		((ListView) main.findViewById(R.id.lv_me)).performItemClick(null, 2, 2);
		DetailSettingsActivity details = next(main, DetailSettingsActivity.class);
		clickItem(details, R.id.gv_detail_settings, position);
		// Returns the controller so a caller can drive the screen's lifecycle, as the
		// closed-screen test does with pause, stop and destroy.
		return nextController(details, cls);
	}

	/** 详细设置 → 打印机: a printer paired in the Bluetooth shadow is listed and connected. */
	private void connectPrinter(MainActivity main) throws IOException {
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = bt.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("小票打印机");
		// The device is bonded before PrinterActivity opens, so its list includes the printer from
		// the start.
		shadowOf(bt).setBondedDevices(Collections.singleton(device));
		PrinterActivity printers = detailSetting(main, 1, PrinterActivity.class);
		runStartedServices(); // the printer service PrinterActivity started
		ListView list = printers.findViewById(R.id.lv_printer);
		// populateItems lays out the list's rows; without it, getChildAt(0) would have no row to
		// read or click.
		shadowOf(list).populateItems();
		assertEquals("小票打印机", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitForToast("连接成功");
		// The shadow socket for the same device and UUID exposes the bytes the app writes as an
		// input stream, which printedWith reads.
		printerSink = shadowOf(device.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
	}

	/** Waits until the printer has received a receipt holding this text; answers all it received. */
	private byte[] printedWith(String text) {
		waitFor(() -> {
			try {
				// Reads only what is already available, so this never blocks; bytes are appended
				// to printed, so a later wait sees all output so far.
				while (printerSink.available() > 0)
					printed.write(printerSink.read());
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			// Output is decoded as UTF-8, so Chinese text is found only if the receipt carries it
			// in that encoding.
			return new String(printed.toByteArray(), StandardCharsets.UTF_8).contains(text);
		});
		return printed.toByteArray();
	}

	private static void assertEscPosPrefix(byte[] b) {
		// Arrays.copyOf pads with zeros when fewer than 7 bytes arrived, so a short output fails
		// the comparison instead of throwing.
		assertEquals("[27, 64, 28, 38, 27, 57, 1]", Arrays.toString(Arrays.copyOf(b, 7)));
	}

	@Test
	public void scanningAddsKnownProductsAtTheirSalePriceAndFinishOpensTheCart() throws Exception {
		// In the returned array, owner[0] is used for API calls and sessions, and owner[2] is the
		// key into the store's product, print and node maps.
		String[] owner = newOwner("扫码店");
		String shirt = shirt(owner).getJSONArray("products").getJSONObject(0).getString("id");
		style(owner, "裤子", 60, 5, new Object[] { 0, 0, TROUSERS });
		// The stored shirt gets salesPrice 80 before the app syncs, so its scanned line costs 80
		// while the trousers keep their price of 60.
		server.store.product(owner[2], shirt).put("salesPrice", 80);
		MainActivity main = openOrderTab(owner);

		main.findViewById(R.id.btn_scan_order).performClick();
		// The starting intent is kept so receiveResult can later hand the scanner's result back
		// against it.
		Intent scanIntent = shadowOf(main).peekNextStartedActivity();
		CaptureBarCodeActivity capture = next(main, CaptureBarCodeActivity.class);
		showPreview(capture);
		scan(capture, SHIRT, "衬衫");
		scan(capture, TROUSERS, "裤子");
		scan(capture, SHIRT, "衬衫");
		// A code that matches no product adds only this message line and no cart line.
		scan(capture, "0000000000000", "暂时没有该商品的信息");

		click(capture, R.id.btn_finish);
		ArrayList<ShoppingCartItem> scanned = shadowOf(capture).getResultIntent()
				.getParcelableArrayListExtra("shopping_cart_list");
		// The shirt scanned twice merges into one line, the trousers make a second line, and the
		// unknown code makes none: 2 lines.
		assertEquals(2, scanned.size());
		assertEquals(80.0, scanned.get(0).salePrice, 0.001);
		assertEquals(60.0, scanned.get(1).salePrice, 0.001);
		assertEquals(2, scanned.get(0).amount); // the same code twice makes one line of two
		// The capture's result intent is delivered to MainActivity as if the scanner had returned,
		// and that opens the cart.
		shadowOf(main).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		ShoppingCartActivity cart = next(main, ShoppingCartActivity.class);
		assertEquals(2, ((ListView) cart.findViewById(R.id.lv_shopping_cart)).getAdapter().getCount());
		assertEquals("结算（2）", text(cart, R.id.btn_pay));
		assertEquals("￥220.00", text(cart, R.id.tv_total_price)); // 80 × 2 + 60
		assertEquals("已优惠：￥0.00", text(cart, R.id.tv_discount_price));
	}

	@Test
	public void pickingColourSizeAndQuantityFillsTheCartAndBuyNowOpensIt() throws Exception {
		String[] owner = newOwner("挑选店");
		// Four SKUs, each with 3 in stock; by the comment in the next test, colour 1 is 红色, colour
		// 2 is 黑色, size 1 is S and size 2 is M.
		style(owner, "连衣裙", 200, 3, new Object[] { 1, 1, "A1" }, new Object[] { 1, 2, "A2" },
				new Object[] { 2, 1, "A3" }, new Object[] { 2, 2, "A4" });
		MainActivity main = openOrderTab(owner);
		click(main, R.id.btn_select_product);
		ActivityController<SelectProductActivity> select = nextController(main, SelectProductActivity.class);
		ChooseStyleActivity choose = chooseFirstStyle(select.get());

		// No colour or size has been picked yet, so the toast appears and nothing is added.
		click(choose, R.id.btn_add_to_shoppingcart);
		assertEquals("请选择具体的颜色和规格！", ShadowToast.getTextOfLatestToast());
		pick(choose, R.id.container_color, "黑色");
		pick(choose, R.id.container_size, "M");
		// Two taps on btn_add raise the amount from 1 to 3, as the cart check below shows.
		click(choose, R.id.btn_add);
		click(choose, R.id.btn_add);
		click(choose, R.id.btn_add_to_shoppingcart);
		waitFor(choose::isFinishing);
		List<ShoppingCartItem> cart = ((MyApplication) app).getShoppingCartList();
		assertEquals(1, cart.size());
		assertEquals("黑色 M ×3", cart.get(0).product.colorName + " " + cart.get(0).product.sizeName + " ×" + cart.get(0).amount);
		// Pausing and resuming refreshes 挑选商品, which then shows the cart bar with 3 × 200 = 600.
		select.pause().resume(); // back on 挑选商品
		assertEquals(View.VISIBLE, select.get().findViewById(R.id.container_bottom).getVisibility());
		assertEquals("已选：￥600.00", text(select.get(), R.id.tv_total_price));

		choose = chooseFirstStyle(select.get()); // the same colour and size again, two more
		pick(choose, R.id.container_color, "黑色");
		pick(choose, R.id.container_size, "M");
		click(choose, R.id.btn_add);
		// The same SKU merges into the existing line: 3 + 2 = 5, shown as 5 × 200 = 1000.
		click(choose, R.id.btn_add_to_shoppingcart);
		waitFor(choose::isFinishing);
		assertEquals("1 ×5", cart.size() + " ×" + cart.get(0).amount);
		select.pause().resume();
		assertEquals("已选：￥1000.00", text(select.get(), R.id.tv_total_price));

		choose = chooseFirstStyle(select.get());
		pick(choose, R.id.container_color, "红色");
		pick(choose, R.id.container_size, "S");
		// Buy now sends the 红色 S item straight to the cart as the "shopping_cart_item" extra, next
		// to the stored 黑色 M line.
		click(choose, R.id.btn_buy_now);
		ShoppingCartActivity checkout = next(choose, ShoppingCartActivity.class);
		ShoppingCartItem bought = checkout.getIntent().getParcelableExtra("shopping_cart_item");
		assertEquals("红色 S", bought.product.colorName + " " + bought.product.sizeName);
		assertEquals(2, ((ListView) checkout.findViewById(R.id.lv_shopping_cart)).getAdapter().getCount());
		assertEquals("结算（1）", text(checkout, R.id.btn_pay)); // only the item bought now is ticked
		tickRow(checkout, line -> line.product.colorName.equals("黑色"));
		assertEquals("结算（2）", text(checkout, R.id.btn_pay));
		// Both lines are ticked: 5 × 200 + 1 × 200 = 1200.
		assertEquals("￥1200.00", text(checkout, R.id.tv_total_price));
	}

	@Test
	public void aColourAndSizeWithoutAProductCannotBeAdded() throws Exception {
		String[] owner = newOwner("缺码店");
		style(owner, "风衣", 300, 2, new Object[] { 2, 2, "F1" }, new Object[] { 1, 1, "F2" }); // 黑色 M, 红色 S
		MainActivity main = openOrderTab(owner);
		click(main, R.id.btn_select_product);
		ChooseStyleActivity choose = chooseFirstStyle(next(main, SelectProductActivity.class));
		pick(choose, R.id.container_color, "黑色");
		pick(choose, R.id.container_size, "M");
		pick(choose, R.id.container_color, "红色"); // 红色 M is not made
		click(choose, R.id.btn_add_to_shoppingcart);
		// A combination that no SKU has gets the same toast as picking nothing at all.
		assertEquals("请选择具体的颜色和规格！", ShadowToast.getTextOfLatestToast());
		idle();
		// idle lets any posted work run before the check that the cart is still empty.
		assertEquals(0, ((MyApplication) app).getShoppingCartList().size());
	}

	@Test
	public void deletingAnUntickedLineEmptiesTheCartAndPickingShowsNoCartBar() throws Exception {
		String[] owner = newOwner("清空店");
		shirt(owner);
		MainActivity main = openOrderTab(owner);
		click(main, R.id.btn_select_product);
		ActivityController<SelectProductActivity> select = nextController(main, SelectProductActivity.class);
		ChooseStyleActivity choose = chooseFirstStyle(select.get());
		// The shirt has a single SKU, so it is added without picking a colour or size.
		click(choose, R.id.btn_add_to_shoppingcart);
		waitFor(choose::isFinishing);
		select.pause().resume();
		assertEquals(View.VISIBLE, select.get().findViewById(R.id.container_bottom).getVisibility());
		click(select.get(), R.id.btn_ok);
		ShoppingCartActivity cart = next(select.get(), ShoppingCartActivity.class);
		// 挑选商品 is paused here, so that resuming it later makes it refresh its cart bar.
		select.pause();
		tickRow(cart, line -> true); // the line is unticked
		ListView lines = cart.findViewById(R.id.lv_shopping_cart);
		// The long-click listener is called directly with the first row view, which brings up the
		// alert with 删除 at item 0.
		lines.getOnItemLongClickListener().onItemLongClick(lines, lines.getChildAt(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 删除
		waitForToast("删除成功");
		next(cart, MainActivity.class); // the emptied cart goes back to 开单
		select.resume(); // and back on 挑选商品
		assertEquals(View.GONE, select.get().findViewById(R.id.container_bottom).getVisibility());
	}

	/** Taps the checkbox of each cart row whose line matches. */
	private static void tickRow(ShoppingCartActivity cart, Predicate<ShoppingCartItem> which) {
		ListView lines = cart.findViewById(R.id.lv_shopping_cart);
		// Child i is paired with adapter item i, which holds only while the list is shown from its
		// top row; rows that aren't laid out are skipped.
		for (int i = 0; i < lines.getChildCount(); i++)
			if (which.test((ShoppingCartItem) lines.getAdapter().getItem(i)))
				lines.getChildAt(i).findViewById(R.id.cb_select).performClick();
		idle();
	}

	@Test
	public void onlyTheTickedRowsAreSoldAndTheStyleLosesEveryLine() throws Exception {
		String[] owner = newOwner("围巾店");
		JSONObject scarf = style(owner, "围巾", 50, 5, new Object[] { 1, 1, "W1" }, new Object[] { 1, 2, "W2" },
				new Object[] { 2, 1, "W3" }, new Object[] { 2, 2, "W4" });
		MainActivity main = openOrderTab(owner);
		click(main, R.id.btn_select_product);
		ActivityController<SelectProductActivity> select = nextController(main, SelectProductActivity.class);
		for (String size : new String[] { "M", "S" }) { // 黑色 M ×2 and 黑色 S ×1 into the cart
			ChooseStyleActivity choose = chooseFirstStyle(select.get());
			pick(choose, R.id.container_color, "黑色");
			pick(choose, R.id.container_size, size);
			if (size.equals("M"))
				click(choose, R.id.btn_add);
			click(choose, R.id.btn_add_to_shoppingcart);
			waitFor(choose::isFinishing);
			select.pause().resume();
		}
		ChooseStyleActivity choose = chooseFirstStyle(select.get());
		pick(choose, R.id.container_color, "红色");
		pick(choose, R.id.container_size, "S");
		click(choose, R.id.btn_buy_now);
		ShoppingCartActivity checkout = next(choose, ShoppingCartActivity.class);
		// 红色 S, bought now, is already ticked; ticking the only line of amount 2 adds 黑色 M.
		tickRow(checkout, line -> line.amount == 2); // 黑色 M; 黑色 S stays unticked
		assertEquals("结算（2）", text(checkout, R.id.btn_pay));
		// 2 × 50 + 1 × 50 = 150; 黑色 S at 1 × 50 is left out.
		assertEquals("￥150.00", text(checkout, R.id.tv_total_price));
		type(checkout, R.id.et_pay, "150");
		// The store's invoice count is taken before paying, so the new invoice sits at that index.
		int invoices = server.store.invoices.size();
		click(checkout, R.id.btn_pay);
		waitForToast("^_^ 订单提交成功！");
		JSONObject invoice = server.store.invoices.get(invoices);
		// 2 pieces of 黑色 M plus 1 of 红色 S make 3.
		assertEquals(3, invoice.getIntValue("totalAmount"));
		assertEquals(150.0, invoice.getDoubleValue("totalMoney"), 0.001);
		// The line left in the cart is 黑色 S, and its server stock is still the 5 it was created
		// with.
		assertEquals(5, server.store.product(owner[2], ((MyApplication) app).getShoppingCartList().get(0).product.id)
				.getIntValue("stockAmount")); // the unticked line stays in the cart, unsold
		assertEquals(1, ((MyApplication) app).getShoppingCartList().size());
		assertEquals(1, ((ListView) checkout.findViewById(R.id.lv_shopping_cart)).getCount()); // shown unticked, the bar gone
		assertEquals(View.GONE, checkout.findViewById(R.id.container_bottom).getVisibility());
		// Four SKUs of 5 each make 20; selling 3 leaves 17, and waitFor polls the local style
		// until it reads that.
		waitFor(() -> DataUtil.getStyleById(app, scarf.getString("id")).stockAmount == 17);
	}

	@Test
	public void checkOutWithAMemberDiscountStoresTheInvoiceLowersStockAndPrints() throws Exception {
		String[] owner = newOwner("结算店");
		JSONObject style = shirt(owner);
		JSONObject member = new JSONObject();
		String phone = newPhone();
		member.put("mobile", phone);
		member.put("name", "老顾客");
		String memberId = ((JSONObject) call(owner[0], "/api/member/add", member)).getString("id");
		// The discount is set directly in the stub store after the member is created through the
		// API.
		server.store.members.get(memberId).put("discount", 0.8);
		MainActivity main = openOrderTab(owner);
		// The printer is connected before buying, so the receipt printed after payment has
		// somewhere to go.
		connectPrinter(main);
		ShoppingCartActivity cart = buyNow(main, "2").get();

		click(cart, R.id.img_btn_set_pay); // the cart's pay button
		assertEquals(PaySettingsActivity.class.getName(),
				shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
		EditText card = cart.findViewById(R.id.et_phone_or_card);
		// The card field is focused and filled, then focus moves to et_pay, and only then does the
		// wait for the member type begin.
		card.requestFocus();
		card.setText(phone);
		cart.findViewById(R.id.et_pay).requestFocus();
		waitFor(() -> text(cart, R.id.tv_member_type).equals("VIP(8.0折)"));
		// 2 × 100 at 0.8 is 160, so the discount shown is 200 − 160 = 40.
		assertEquals("￥160.00", text(cart, R.id.tv_total_price));
		assertEquals("已优惠：￥40.00", text(cart, R.id.tv_discount_price));
		type(cart, R.id.et_pay, "200");
		// 200 paid − 160 due = 40 change.
		assertEquals("找零：￥40.00", text(cart, R.id.tv_change));

		int invoices = server.store.invoices.size();
		click(cart, R.id.btn_pay);
		waitForToast("^_^ 订单提交成功！");
		JSONObject invoice = server.store.invoices.get(invoices);
		// The invoice's memberId holds the member's phone number, not the id the API returned.
		assertEquals(phone, invoice.getString("memberId"));
		assertEquals(160.0, invoice.getDoubleValue("totalMoney"), 0.001);
		// 10 − 2 = 8 on the server, and the same in the local product and style, since the shirt
		// style has one SKU.
		assertEquals(8, server.store.product(owner[2], style.getJSONArray("products").getJSONObject(0)
				.getString("id")).getIntValue("stockAmount"));
		assertEquals(8, DataUtil.getProductByBarCode(app, SHIRT).stockAmount);
		assertEquals(8, DataUtil.getStyleById(app, style.getString("id")).stockAmount);
		// The receipt is matched by its invoice number, so it is this sale's receipt and not
		// another print.
		byte[] receipt = printedWith("单号：" + invoice.getString("invoiceNo"));
		assertEscPosPrefix(receipt);
		assertTrue(new String(receipt, StandardCharsets.UTF_8).contains("找零额：￥40.00"));
		waitForToast("打印成功！");
		MainActivity back = next(cart, MainActivity.class); // the cart is empty: back to 开单
		assertTrue(((RadioButton) back.findViewById(R.id.rb_tab_order)).isChecked());
	}

	@Test
	public void aMemberLookUpAfterTheSessionEndedLogsInAgainAndFindsTheMember() throws Exception {
		String[] owner = newOwner("续登店");
		shirt(owner);
		JSONObject member = new JSONObject();
		String phone = newPhone();
		member.put("mobile", phone);
		server.store.members.get(((JSONObject) call(owner[0], "/api/member/add", member)).getString("id")).put("discount", 0.8);
		ShoppingCartActivity cart = buyNow(openOrderTab(owner), "1").get();
		// The session ends after the cart opens and before the member lookup; the wait passing
		// shows the lookup still returns the member, at 100 × 0.8 = 80.
		endSession(owner[0]);
		EditText card = cart.findViewById(R.id.et_phone_or_card);
		card.requestFocus();
		card.setText(phone);
		cart.findViewById(R.id.et_pay).requestFocus();
		waitFor(() -> text(cart, R.id.tv_member_type).equals("VIP(8.0折)"));
		assertEquals("￥80.00", text(cart, R.id.tv_total_price));
	}

	@Test
	public void theAmountPaidMustBeANumberAndAMemberWithoutDiscountPaysTheSalePrice() throws Exception {
		String[] owner = newOwner("收银店");
		shirt(owner);
		JSONObject member = new JSONObject();
		String phone = newPhone();
		member.put("mobile", phone);
		// No discount is set on this member, so it is shown as 不打折 and pays the full 100.
		call(owner[0], "/api/member/add", member);
		ShoppingCartActivity cart = buyNow(openOrderTab(owner), "1").get();

		EditText card = cart.findViewById(R.id.et_phone_or_card);
		card.requestFocus();
		card.setText(phone);
		cart.findViewById(R.id.et_pay).requestFocus();
		waitFor(() -> text(cart, R.id.tv_member_type).equals("VIP(不打折)"));
		assertEquals("￥100.00", text(cart, R.id.tv_total_price));
		int invoices = server.store.invoices.size();
		click(cart, R.id.btn_pay);
		// With et_pay empty, paying is refused with a toast.
		assertEquals("客付额不能为空！", ShadowToast.getTextOfLatestToast());
		// Typing non-digits raises the toast straight away; the reset makes the next check see
		// only the toast from the click.
		type(cart, R.id.et_pay, "八十");
		assertEquals("客付额只能为数字！", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		click(cart, R.id.btn_pay);
		assertEquals("客付额只能为数字！", ShadowToast.getTextOfLatestToast());
		// Neither refused attempt adds an invoice to the store.
		assertEquals(invoices, server.store.invoices.size());
	}

	@Test
	public void theCartsOwnScanAddsTheScannedItemsMergingWithItsLines() throws Exception {
		String[] owner = newOwner("加购店");
		shirt(owner);
		style(owner, "裤子", 60, 5, new Object[] { 0, 0, TROUSERS });
		ActivityController<ShoppingCartActivity> cart = buyNow(openOrderTab(owner), "1");

		// btn_add opens a popup menu whose item 0 starts the scanner.
		click(cart.get(), R.id.btn_add);
		ListView menu = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_menu);
		menu.performItemClick(null, 0, 0); // 扫码
		Intent scanIntent = shadowOf(cart.get()).peekNextStartedActivity();
		CaptureBarCodeActivity capture = next(cart.get(), CaptureBarCodeActivity.class);
		// The cart is paused while the scanner is in front and resumed after the result arrives,
		// which makes it show the merged lines.
		cart.pause();
		showPreview(capture);
		scan(capture, SHIRT, "衬衫");
		scan(capture, TROUSERS, "裤子");
		click(capture, R.id.btn_finish);
		shadowOf(cart.get()).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		cart.resume();

		ListView lines = cart.get().findViewById(R.id.lv_shopping_cart);
		assertEquals(2, lines.getAdapter().getCount());
		// The scanned shirt merges with the bought one: 1 + 1 = 2.
		assertEquals(2, ((ShoppingCartItem) lines.getAdapter().getItem(0)).amount);
		assertEquals("结算（2）", text(cart.get(), R.id.btn_pay));
		assertEquals("￥260.00", text(cart.get(), R.id.tv_total_price)); // 100 × 2 + 60

		View add = cart.get().findViewById(R.id.btn_add); // + 选货开单, and 挑选商品's own scan of the shirt
		// The add button must be enabled again before it can reopen the menu.
		waitFor(add::isEnabled);
		add.performClick();
		menu = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_menu);
		// Menu item 1 opens 挑选商品, whose own scan feeds the same cart.
		menu.performItemClick(null, 1, 1);
		SelectProductActivity select = next(cart.get(), SelectProductActivity.class);
		cart.pause();
		click(select, R.id.btn_scan_product);
		scanIntent = shadowOf(select).peekNextStartedActivity();
		capture = next(select, CaptureBarCodeActivity.class);
		showPreview(capture);
		scan(capture, SHIRT, "衬衫");
		click(capture, R.id.btn_finish);
		shadowOf(select).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		cart.resume();
		// A third shirt makes 3, and 3 × 100 + 60 = 360.
		assertEquals(3, ((ShoppingCartItem) lines.getAdapter().getItem(0)).amount);
		assertEquals("￥360.00", text(cart.get(), R.id.tv_total_price));
	}

	@Test
	public void receiptSettingsLoadSaveAndKeepTheirValuesAndTestPrintNeedsAPrinter() throws Exception {
		String[] owner = newOwner("小票店");
		MainActivity main = openOrderTab(owner);
		ReceiptSettingsActivity settings = detailSetting(main, 0, ReceiptSettingsActivity.class);
		// The remark field shows the default text once the settings have loaded from the server.
		waitFor(() -> text(settings, R.id.et_remark).equals("谢谢惠顾，欢迎再次光临！"));
		assertTrue(((CheckBox) settings.findViewById(R.id.cb_shop_name)).isChecked());

		click(settings, R.id.btn_print_receipt);
		// No printer is connected in this test, so test print answers with
		// Global.toast_notconnect.
		assertEquals(Global.toast_notconnect, ShadowToast.getTextOfLatestToast());
		// This unticks the shop name, which starts ticked.
		click(settings, R.id.cb_shop_name);
		type(settings, R.id.et_address, "人民路1号");
		click(settings, R.id.btn_save);
		waitForToast("修改成功");
		// The saved settings are stored under owner[2], with nodeNameDisplayed now false.
		assertFalse(server.store.prints.get(owner[2]).getBooleanValue("nodeNameDisplayed"));

		ReceiptSettingsActivity again = detailSetting(main, 0, ReceiptSettingsActivity.class);
		// Reopening loads the saved values again: the address and the unticked shop name.
		waitFor(() -> text(again, R.id.et_address).equals("人民路1号"));
		assertFalse(((CheckBox) again.findViewById(R.id.cb_shop_name)).isChecked());
	}

	@Test
	public void withoutTheRightTheSaveButtonIsGreyedAndSavesNothing() throws Exception {
		String[] owner = newOwner("店员店");
		// A copy of Store.ALL_RIGHTS without the edit right is stored on user owner[0].
		List<String> rights = new ArrayList<>(Store.ALL_RIGHTS);
		rights.remove("printInvoiceCustomBB_edit");
		server.store.users.get(owner[0]).put("rights", rights);
		ReceiptSettingsActivity settings = detailSetting(openOrderTab(owner), 0, ReceiptSettingsActivity.class);
		waitFor(() -> text(settings, R.id.et_remark).length() > 0);

		// Without the right, the save button's text is grey.
		assertEquals(Color.GRAY, ((TextView) settings.findViewById(R.id.btn_save)).getCurrentTextColor());
		click(settings, R.id.cb_shop_name);
		click(settings, R.id.btn_save);
		assertEquals("非管理员用户不能更改小票设置！", ShadowToast.getTextOfLatestToast());
		idle();
		// The server value is still true, so nothing was saved.
		assertTrue(server.store.prints.get(owner[2]).getBooleanValue("nodeNameDisplayed"));
	}

	@Test
	public void aPairedPrinterIsConnectedAndTheTestReceiptArrivesOnIt() throws Exception {
		MainActivity main = openOrderTab(newOwner("打印店"));
		connectPrinter(main);
		ReceiptSettingsActivity settings = detailSetting(main, 0, ReceiptSettingsActivity.class);
		waitFor(() -> text(settings, R.id.et_remark).length() > 0);
		click(settings, R.id.btn_print_receipt);
		byte[] receipt = printedWith("备注：谢谢惠顾，欢迎再次光临！");
		assertEscPosPrefix(receipt);
		// The receipt also carries the shop name held by the store.
		assertTrue(new String(receipt, StandardCharsets.UTF_8).contains("店铺名： 抹茶小店"));
		waitForToast("打印成功！");
	}

	@Test
	public void aClosedCartOrReceiptScreenNoLongerAnswersAPrint() throws Exception {
		String[] owner = newOwner("关屏店");
		shirt(owner);
		MainActivity main = openOrderTab(owner);
		connectPrinter(main);
		ActivityController<ShoppingCartActivity> cart = buyNow(main, "1");
		click(cart.get(), R.id.btn_back);
		// The cart is left through its back button and then taken through its full lifecycle to
		// destroy.
		cart.pause().stop().destroy();
		ActivityController<ReceiptSettingsActivity> closed = detailSettingController(main, 0, ReceiptSettingsActivity.class);
		click(closed.get(), R.id.btn_back);
		closed.pause().stop().destroy();
		ReceiptSettingsActivity settings = detailSetting(main, 0, ReceiptSettingsActivity.class);
		waitFor(() -> text(settings, R.id.et_remark).length() > 0);
		// Earlier toasts are cleared, so the loop below looks only at toasts from this print.
		ShadowToast.reset();
		click(settings, R.id.btn_print_receipt);
		printedWith("备注：");
		waitForToast("打印成功！");
		idle();
		for (Toast t : shadowOf(app).getShownToasts()) // none from the screens closed before
			assertFalse(Arrays.asList(cart.get(), closed.get()).contains(ReflectionHelpers.getField(t, "mContext")));
	}

	/** Taps the pay QR picture and picks this file from the gallery through the picker. */
	private static void choosePayQrCode(PaySettingsActivity pay, File picture) {
		// The starting intent is kept so the picker's result can be handed back to the pay screen.
		pay.findViewById(R.id.iv_set_pay_qr_code).performClick();
		Intent pickIntent = shadowOf(pay).peekNextStartedActivity();
		SelectAvaterActivity picker = next(pay, SelectAvaterActivity.class);
		click(picker, R.id.btn_choose_from_gallery);
		// The gallery intent that the picker started is answered with a file Uri for the picture.
		shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture)));
		try {
			shadowOf(pay).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		} catch (RuntimeException e) {
			// The upload has started; then the preview's setImageURI fails only here: Robolectric's
			// legacy graphics cannot decode a file Uri on SDK 35 (ImageDecoder.nCreate by descriptor).
		}
	}

	@Test
	public void aPictureTheServerRefusesClosesTheLoadingDialogAndSetsNothing() throws Exception {
		String[] owner = newOwner("大图店");
		PaySettingsActivity pay = detailSetting(openOrderTab(owner), 2, PaySettingsActivity.class);
		idle();
		// The bytes from photo() are written to a cache file, which is then offered as the QR
		// picture.
		File photo = new File(app.getCacheDir(), "photo.bmp");
		Files.write(photo.toPath(), photo());
		choosePayQrCode(pay, photo);
		// The latest dialog is taken as the loading dialog opened for the upload.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		// The node's alipayqr field stays null, so no QR code was set.
		assertEquals(null, server.store.nodes.get(owner[2]).getString("alipayqr"));
	}

	@Test
	public void aChosenPictureBecomesThePayQrCodeShownOnReopenAndTheHelpLinkOpens() throws Exception {
		String[] owner = newOwner("收款店");
		MainActivity main = openOrderTab(owner);
		PaySettingsActivity pay = detailSetting(main, 2, PaySettingsActivity.class);
		idle();
		File png = new File(app.getCacheDir(), "qr.png");
		// A blank 37×41 PNG; its width of 37 is what the reopened screen is checked for.
		ImageIO.write(new BufferedImage(37, 41, BufferedImage.TYPE_INT_RGB), "png", png);
		choosePayQrCode(pay, png);
		waitFor(() -> server.store.nodes.get(owner[2]).getString("alipayqr") != null);
		waitForToast("设置成功");
		String qr = server.store.nodes.get(owner[2]).getString("alipayqr");
		// The file the store holds under the new alipayqr key has the same length as the PNG.
		assertEquals(png.length(), server.store.files.get(qr).length);

		PaySettingsActivity reopened = detailSetting(main, 2, PaySettingsActivity.class);
		ImageView shown = reopened.findViewById(R.id.iv_set_pay_qr_code);
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // Volley's image loader delivers in batches
			return ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 37;
		});
		click(reopened, R.id.btn_how_to_get_pay_qr_code);
		AgreementActivity help = next(reopened, AgreementActivity.class);
		assertEquals("支付宝二维码", text(help, R.id.tv_title));
		// The help screen's WebView loads a URL with this path and query.
		assertTrue(shadowOf((android.webkit.WebView) help.findViewById(R.id.wv_content)).getLastLoadedUrl()
				.endsWith("/apppost.php?tid=8&aid=17"));
	}
}
