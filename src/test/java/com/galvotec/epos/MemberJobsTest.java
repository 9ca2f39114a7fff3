/*
 * Exercises the 会员 tab against the test server and checks each change in three places: the shown
 * list, the local database through DataUtil, and the server's member store for this shop. Every
 * test first calls members, which creates a fresh shop, seeds members through the API, starts
 * MainActivity, runs its sync service and opens the tab. That call fills owner, home and main,
 * which the other helpers rely on, so it must come first. Covered are browsing in A to Z order,
 * searching, adding with and without a picture upload, editing, input checks on add and edit, and
 * deleting by long press or in batches, including across a rotation.
 */
package com.galvotec.epos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.galvotec.epos.data.DataUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.model.Customer;
import com.galvotec.epos.ui.AddCustomerActivity;
import com.galvotec.epos.ui.CustomerDetailActivity;
import com.galvotec.epos.ui.DeleteCustomerActivity;
import com.galvotec.epos.ui.MainActivity;
import com.galvotec.epos.ui.R;
import com.galvotec.epos.ui.SearchActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MemberJobsTest extends AppTest {
	/**
	 * Set by members: owner[0] makes the API calls, and owner[2] is the shop's node id, used to
	 * pick this shop's members in the store.
	 */
	private String[] owner;
	/**
	 * Kept so a test can pause and resume MainActivity, as when coming back from another screen.
	 */
	private ActivityController<MainActivity> home;
	private MainActivity main;

	/** Seeds a member as AddCustomerActivity sends it, with these points. */
	private void seed(String name, String mobile, int points) throws Exception {
		JSONObject b = new JSONObject();
		// headImg is sent empty. The body has no points field, so the points are written into the
		// stored record afterwards.
		b.put("headImg", null);
		b.put("mobile", mobile);
		b.put("name", name);
		b.put("birthDate", "1990-01-02");
		b.put("sex", 0);
		String id = ((JSONObject) call(owner[0], "/api/member/add", b)).getString("id");
		server.store.members.get(id).put("useInt", points);
	}

	/** A shop with these members; starts the app, syncs and opens the 会员 tab; answers its list. */
	private ListView members(String... names) throws Exception {
		owner = newOwner("会员店");
		// Each member gets ten points per character of the name, so 李四四 gets 30.
		for (String n : names)
			seed(n, newPhone(), n.length() * 10);
		home = startLoggedInController(owner);
		main = home.get();
		// Runs the started sync service and waits until main.isProductUpdated is set, so the tab
		// reads a filled database.
		runStartedServices();
		waitFor(() -> main.isProductUpdated);
		click(main, R.id.rb_tab_customer);
		ListView lv = tab().findViewById(R.id.lv_customer);
		// Waits for every seeded member and for laid-out rows, so callers can click getChildAt at
		// once.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == names.length && lv.getChildCount() > 0);
		return lv;
	}

	/** The 会员 tab's view (the 宝贝 tab's header has the same ids). */
	private View tab() {
		// Looked up through the fragment tagged tab1, so ids resolve inside the 会员 tab only.
		return main.getSupportFragmentManager().findFragmentByTag("tab1").getView();
	}

	private static List<String> names(ListView lv) {
		List<String> out = new ArrayList<>();
		// Reads the adapter, so rows scrolled out of view count too.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			out.add(((Customer) lv.getAdapter().getItem(i)).name);
		return out;
	}

	private List<String> dbNames() {
		List<String> out = new ArrayList<>();
		for (Customer c : DataUtil.getCustomerListBySysNodeId(app))
			out.add(c.name);
		return out;
	}

	private List<String> serverNames() {
		List<String> out = new ArrayList<>();
		synchronized (server.store) { // the server's threads change the store under this lock
			for (JSONObject m : server.store.members.values())
				if (owner[2].equals(m.getString("sysNodeId")))
					out.add(m.getString("name"));
		}
		return out;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens an entry of the header "+" menu. */
	private void plusMenu(String item) {
		// The + button opens a popup whose list holds the menu entries. The entry whose text
		// equals item is clicked, so callers pass the localized string.
		tab().findViewById(R.id.btn_add).performClick();
		ListView menu = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_menu);
		shadowOf(menu).populateItems();
		for (int i = 0; i < menu.getCount(); i++)
			if (item.equals(menu.getItemAtPosition(i)))
				menu.performItemClick(menu.getChildAt(i), i, i);
		idle();
	}

	@Test
	public void browseListsMembersAtoZWithPointsAndOpensOne() throws Exception {
		// Sorted as Amy, 李四四, 王五 whatever the seed order, and the database gives the same order.
		ListView lv = members("王五", "Amy", "李四四");
		assertEquals(List.of("Amy", "李四四", "王五"), names(lv));
		assertEquals(dbNames(), names(lv));
		// Row 1 is 李四四, three characters, hence 30 points.
		assertEquals("积分：30", ((TextView) lv.getChildAt(1).findViewById(R.id.tv_points)).getText().toString());
		lv.performItemClick(lv.getChildAt(2), 2, 2);
		CustomerDetailActivity detail = next(main, CustomerDetailActivity.class);
		assertEquals("王五", text(detail, R.id.tv_name));
	}

	@Test
	public void searchNarrowsByNameShortCodeOrPhoneAndOpensTheMember() throws Exception {
		members("王五", "Amy", "李四四");
		String phone = server.store.members.values().stream().filter(m -> "Amy".equals(m.getString("name")))
				.findFirst().get().getString("mobile");
		tab().findViewById(R.id.btn_search).performClick();
		ActivityController<SearchActivity> shown = nextController(main, SearchActivity.class);
		SearchActivity search = shown.get();
		ListView lv = search.findViewById(R.id.lv_product);
		// 四 matches a name, ww must match only 王五, and Amy's phone without its first three digits
		// matches her by number.
		String[][] cases = { { "四", "李四四" }, { "ww", "王五" }, { phone.substring(3), "Amy" } };
		for (String[] c : cases) {
			// Each typed term must narrow the list to exactly one member.
			type(search, R.id.et_search, c[0]);
			waitFor(() -> lv.getAdapter() != null && names(lv).equals(List.of(c[1])));
		}
		// Populating the rows lets getChildAt(0) return Amy's row for the click.
		shadowOf(lv).populateItems();
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertEquals("Amy", text(next(search, CustomerDetailActivity.class), R.id.tv_name));
		shown.recreate(); // turning the phone
		// After recreation the search field must still be on screen.
		assertTrue(shown.get().findViewById(R.id.et_search).isShown());
	}

	@Test
	public void addUploadsPictureAndAddsTheMemberToServerListAndDb() throws Exception {
		ListView lv = members("王五");
		plusMenu(app.getString(R.string.action_customer_add));
		// The add screen is started for a result. The test builds it from that intent and later
		// hands its result back to main by hand.
		IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		AddCustomerActivity add = Robolectric.buildActivity(AddCustomerActivity.class, open.intent).setup().get();
		// Counts stored files before the pick, so the upload must add exactly one.
		int files = server.store.files.size();
		pickPicture(add, R.id.iv_customer_avater);
		uploadEnds(2);
		assertEquals(files + 1, server.store.files.size());
		type(add, R.id.et_name, "Bob");
		type(add, R.id.et_birthday, "1988-08-08");
		// The women button is stored as sex 1.
		click(add, R.id.rb_women);
		String phone = newPhone();
		type(add, R.id.et_telephone, phone);
		click(add, R.id.btn_confirm);
		waitFor(add::isFinishing);
		JSONObject m = server.store.members.values().stream().filter(x -> phone.equals(x.getString("mobile")))
				.findFirst().get();
		assertEquals("Bob", m.getString("name"));
		assertEquals("1988-08-08", m.getString("birthDate"));
		assertEquals(1, m.getIntValue("sex"));
		// The member's headImg must name the uploaded file.
		assertTrue(server.store.files.containsKey(m.getString("headImg")));
		// Passing back the add screen's result code and data makes the tab insert Bob, before 王五.
		shadowOf(main).receiveResult(open.intent,
				shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		assertEquals(List.of("Bob", "王五"), names(lv));
		// The database write may lag behind the list, so the test waits for it.
		waitFor(() -> dbNames().contains("Bob"));
	}

	@Test
	public void addAfterThePictureUploadGetsAnErrorPageAddsTheMemberWithoutPicture() throws Exception {
		members("王五");
		plusMenu(app.getString(R.string.action_customer_add));
		AddCustomerActivity add = next(main, AddCustomerActivity.class);
		// This pick's upload gets an error page, as the test's name says; the add must still go
		// through, leaving headImg null.
		pickPicture(add, R.id.iv_customer_avater, photo());
		uploadEnds(2);
		String phone = newPhone();
		type(add, R.id.et_telephone, phone);
		click(add, R.id.btn_confirm);
		waitFor(add::isFinishing);
		assertTrue(server.store.members.values().stream().anyMatch(x -> phone.equals(x.getString("mobile"))
				&& x.getString("headImg") == null));
	}

	@Test
	public void addRejectsMissingOrMalformedPhoneBadDateAndLongName() throws Exception {
		members("王五");
		plusMenu(app.getString(R.string.action_customer_add));
		AddCustomerActivity add = next(main, AddCustomerActivity.class);
		// Each case sets phone and birthday and expects one toast: empty phone, ten digits, a
		// letter in the number, month 13, and slashes instead of dashes.
		String[][] cases = { { "", "", "手机号不能为空！" }, { "1381234567", "", "手机号格式不合法" },
				{ "1381234567a", "", "手机号格式不合法" }, { "13812345678", "1990-13-01", "日期格式不合法" },
				{ "13812345678", "1990/01/01", "日期格式不合法" } };
		for (String[] c : cases) {
			type(add, R.id.et_telephone, c[0]);
			type(add, R.id.et_birthday, c[1]);
			click(add, R.id.btn_confirm);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		type(add, R.id.et_birthday, "");
		// Nineteen characters, one over the limit of 18.
		type(add, R.id.et_name, "一二三四五六七八九十一二三四五六七八九");
		click(add, R.id.btn_confirm);
		assertEquals("长度不能大于18", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		// None of the rejected adds reached the server; only the seeded 王五 is stored.
		assertEquals(1, serverNames().size());
	}

	@Test
	public void editChangesNameBirthdayAndPhoneOnServerAndDb() throws Exception {
		ListView lv = members("王五");
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		CustomerDetailActivity detail = next(main, CustomerDetailActivity.class);
		// The detail screen must show the seeded name, the 1990-01-02 birth date from seed, and
		// the stored phone.
		assertEquals(List.of("王五", "1990-01-02", server.store.members.values().stream()
				.filter(x -> owner[2].equals(x.getString("sysNodeId"))).findFirst().get().getString("mobile")),
				List.of(text(detail, R.id.tv_name), text(detail, R.id.tv_birthday), text(detail, R.id.tv_telephone)));
		// btn_edit toggles: the first press opens the fields and relabels it 保存, and the second
		// press saves and relabels it 编辑.
		click(detail, R.id.btn_edit);
		assertEquals("保存", text(detail, R.id.btn_edit));
		String phone = newPhone();
		type(detail, R.id.et_name, "王六");
		type(detail, R.id.et_birthday, "1991-02-03");
		type(detail, R.id.et_telephone, phone);
		click(detail, R.id.btn_edit);
		waitForToast("修改成功");
		assertEquals("编辑", text(detail, R.id.btn_edit));
		assertEquals("王六", text(detail, R.id.tv_name));
		JSONObject m = server.store.members.values().stream().filter(x -> owner[2].equals(x.getString("sysNodeId")))
				.findFirst().get();
		// The saved change must reach both the server record and the local row.
		assertEquals(List.of("王六", "1991-02-03", phone),
				List.of(m.getString("name"), m.getString("birthDate"), m.getString("mobile")));
		Customer c = DataUtil.getCustomerListBySysNodeId(app).get(0);
		assertEquals(List.of("王六", "1991-02-03", phone), List.of(c.name, c.birthDate, c.mobile));
	}

	@Test
	public void editSavesAfterThePictureUploadGetsAnErrorPageAndThenFails() throws Exception {
		ListView lv = members("王五");
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		CustomerDetailActivity detail = next(main, CustomerDetailActivity.class);
		// The first upload gets an error page and the second is sent to a dead address; the real
		// address is put back before saving.
		pickPicture(detail, R.id.iv_customer_avater, photo());
		uploadEnds(2);
		ServerURL.bgServerUrl = deadUrl(); // the next upload finds no server
		pickPicture(detail, R.id.iv_customer_avater);
		uploadEnds(3);
		ServerURL.bgServerUrl = server.url();
		// Enters edit mode and saves at once; the failed uploads must not stop 修改成功.
		click(detail, R.id.btn_edit);
		click(detail, R.id.btn_edit);
		waitForToast("修改成功");
	}

	@Test
	public void editRejectsEmptyNameEmptyBirthdayAndBadPhone() throws Exception {
		ListView lv = members("王五");
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		CustomerDetailActivity detail = next(main, CustomerDetailActivity.class);
		click(detail, R.id.btn_edit);
		// Each case blanks or breaks one field and expects its toast: empty name, empty birthday,
		// empty phone, a twelve-digit phone, and 30 February.
		String[][] cases = { { "", "1990-01-02", "13812345678", "姓名不能为空！" },
				{ "王五", "", "13812345678", "生日不能为空！" }, { "王五", "1990-01-02", "", "手机号不能为空！" },
				{ "王五", "1990-01-02", "138123456789", "手机号格式不合法" },
				{ "王五", "1990-02-30", "13812345678", "日期格式不合法" } };
		for (String[] c : cases) {
			type(detail, R.id.et_name, c[0]);
			type(detail, R.id.et_birthday, c[1]);
			type(detail, R.id.et_telephone, c[2]);
			click(detail, R.id.btn_edit);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
			assertEquals(c[2], text(detail, R.id.et_telephone)); // still editable, as typed
		}
		// No rejected save reached the server.
		assertEquals(List.of("王五"), serverNames());
		String phone = newPhone();
		// The name is still 王五 from the last case; fixing the birthday and phone lets the save go
		// through and show the new phone.
		type(detail, R.id.et_birthday, "1990-01-02");
		type(detail, R.id.et_telephone, phone);
		click(detail, R.id.btn_edit);
		waitForToast("修改成功");
		assertEquals(phone, text(detail, R.id.tv_telephone));
	}

	@Test
	public void batchDeleteScreenStillListsTheMembersAfterThePhoneTurns() throws Exception {
		members("王五", "Amy");
		plusMenu(app.getString(R.string.action_customer_delete));
		ActivityController<DeleteCustomerActivity> del = nextController(main, DeleteCustomerActivity.class);
		// Switching to landscape and applying the change recreates the delete screen, which must
		// list the same members again.
		RuntimeEnvironment.setQualifiers("+land");
		del.configurationChange();
		idle();
		assertEquals(List.of("Amy", "王五"), names(del.get().findViewById(R.id.lv_customer)));
	}

	@Test
	public void longPressDeleteRemovesTheMemberEverywhere() throws Exception {
		ListView lv = members("王五", "Amy");
		View row = lv.getChildAt(0); // the finger goes down on the row, stays, and lifts
		// Touches the middle of row 0, which is Amy's row because Amy sorts before 王五.
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding for twice the long-press timeout fires the long press. The lift after it must
		// not count as a tap, so no detail screen starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L));
		lv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() * 2L));
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The first item of the long-press dialog must be the delete entry.
		assertTrue(shadowOf(dialog).getItems()[0].toString().startsWith("删除"));
		shadowOf(dialog).clickOnItem(0);
		waitForToast("删除粉丝成功!");
		// Amy must be gone from the list, the database and the server.
		assertEquals(List.of("王五"), names(lv));
		assertEquals(List.of("王五"), dbNames());
		assertEquals(List.of("王五"), serverNames());
	}

	@Test
	public void batchDeleteRemovesTickedThenAllMembers() throws Exception {
		// Eighteen members, Zoea to Zoer, with the second replaced by 李四, which is more rows than
		// the screen shows.
		String[] many = new String[18];
		for (int i = 0; i < many.length; i++)
			many[i] = "Zoe" + (char) ('a' + i);
		many[1] = "李四";
		members(many);
		plusMenu(app.getString(R.string.action_customer_delete));
		DeleteCustomerActivity del = next(main, DeleteCustomerActivity.class);
		ListView lv = del.findViewById(R.id.lv_customer);
		waitFor(() -> lv.getChildCount() > 0);
		// Not every row is on screen, so select-all must also reach rows that were never drawn.
		assertTrue(lv.getChildCount() < many.length); // the screen shows only some rows
		// Turns 李四's list index into a child index, since children count from the first visible
		// row.
		int li = names(lv).indexOf("李四") - lv.getFirstVisiblePosition();
		lv.performItemClick(lv.getChildAt(li), li, li);
		click(del, R.id.btn_delete);
		waitForToast("删除粉丝成功!");
		assertEquals(17, names(lv).size());
		assertFalse(names(lv).contains("李四") || dbNames().contains("李四") || serverNames().contains("李四"));
		idle();
		// After a delete, no visible row may keep its tick.
		for (int i = 0; i < lv.getChildCount(); i++)
			assertFalse(((CheckBox) lv.getChildAt(i).findViewById(R.id.cb_select)).isChecked());
		// Select all followed by delete must empty the list, the database and the server.
		click(del, R.id.cb_select_all);
		click(del, R.id.btn_delete);
		waitFor(() -> lv.getAdapter().getCount() == 0);
		assertTrue(dbNames().isEmpty());
		assertTrue(serverNames().isEmpty());
		click(del, R.id.btn_back);
		assertTrue(del.isFinishing());
		home.pause().resume(); // back on the 会员 tab: it reloads its list
		// Waits for the latest dialog to close and lets the main loop run before reading the tab's
		// list.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		idle();
		ListView shown = tab().findViewById(R.id.lv_customer);
		// Both the adapter and the drawn rows must be empty, so no stale row remains on screen.
		assertEquals(0, shown.getAdapter().getCount());
		assertEquals(0, shown.getChildCount());
	}
}
