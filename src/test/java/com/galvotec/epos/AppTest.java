package com.galvotec.epos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvotec.epos.data.PreferencesUtil;
import com.galvotec.epos.data.ServerURL;
import com.galvotec.epos.ui.LoginActivity;
import com.galvotec.epos.ui.MainActivity;
import com.galvotec.epos.ui.SelectAvaterActivity;
import com.galvotec.epos.util.MD5;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/**
 * Base of the job tests: the replacement server on loopback, the app's hosts pointed at it, and
 * the steps a user takes (start the app, wait for the server, follow the screen that opens).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static StubServer server;
	private static int phoneSeq = (int) (System.nanoTime() % 1000000);

	protected Application app;

	@Before
	public void pointAppAtServer() throws Exception {
		if (server == null)
			server = StubServer.start(0);
		ServerURL.serverKorderHost = server.url();
		ServerURL.serverNewHost = server.url() + "/phpeposapp";
		ServerURL.bgServerUrl = server.url();
		server.store.backend = null;
		app = RuntimeEnvironment.getApplication();
		// the app's server settings point at this machine, so no screen reloads the built-in hosts
		PreferencesUtil.saveServerURL(app);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.BLUETOOTH_CONNECT);
		PreferencesUtil.setNotFirstUse(app);
	}

	/**
	 * Closes the windows the test opened: a screen's timer thread that posts after the test (the
	 * register countdown runs for a minute) then can't schedule drawing into a later test.
	 */
	@After
	public void closeWindows() {
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (View v : new ArrayList<View>(windows.getWindowViews()))
			windows.removeView(v, true);
	}

	/** The broadcasts sent so far, copied, since an upload's thread adds to the list while a test reads it. */
	protected List<Intent> broadcasts() {
		return new ArrayList<>(shadowOf(app).getBroadcastIntents());
	}

	/**
	 * Waits until an upload ends with this status (2 completed, 3 failed) and its screen has heard it:
	 * its thread has ended, so its broadcasts wait on the main looper, which then runs them.
	 */
	protected void uploadEnds(int status) {
		waitFor(() -> broadcasts().stream().anyMatch(i -> i.getIntExtra("status", 0) == status)
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("UploadService-")));
		idle();
	}

	/** An address on this machine where nothing listens, as a server that went away leaves it. */
	protected static String deadUrl() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return "http://127.0.0.1:" + s.getLocalPort();
		}
	}

	/** A phone number no earlier test used. */
	protected static String newPhone() {
		return String.format("139%08d", ++phoneSeq % 100000000);
	}

	/** A registered user who owns a shop, as node/register leaves it: {mobile, password, nodeId}. */
	protected String[] newOwner(String shopName) {
		String mobile = newPhone(), password = "abc123";
		synchronized (server.store) {
			String nodeId = server.store.nextId("N");
			JSONObject u = new JSONObject(true);
			u.put("mobile", mobile);
			u.put("password", MD5.hex_md5(password));
			u.put("tpassId", server.store.nextId("U"));
			u.put("nodeId", nodeId);
			u.put("userstatus", 1);
			u.put("rights", new JSONArray(new ArrayList<Object>(Store.ALL_RIGHTS)));
			server.store.users.put(mobile, u);
			JSONObject n = new JSONObject(true);
			n.put("nodeId", nodeId);
			n.put("nodeName", shopName);
			n.put("memo", "");
			n.put("imageNames", new JSONArray());
			n.put("owner", mobile);
			server.store.nodes.put(nodeId, n);
			server.store.seedDics(nodeId);
			return new String[] { mobile, password, nodeId };
		}
	}

	/** Sends a request as the given user would (a session of the user's own), answering the reply's data. */
	protected Object call(String mobile, String path, Object jsonBody) throws Exception {
		String token = "T" + mobile;
		JSONObject s = new JSONObject();
		s.put("mobile", mobile);
		server.store.sessions.put(token, s);
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
		c.setRequestProperty("Cookie", "JSESSIONID=" + token);
		if (jsonBody != null) {
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(JSON.toJSONString(jsonBody).getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			JSONObject reply = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertEquals(reply.toJSONString(), 1001, reply.getIntValue("resultcode"));
			return reply.get("data");
		}
	}

	/** Starts the app from its launcher with a saved login, as a later start does, and lands on MainActivity. */
	protected MainActivity startLoggedIn(String[] owner) {
		return startLoggedInController(owner).get();
	}

	/** As startLoggedIn, answering the controller so that the test can take MainActivity through pause and resume. */
	protected ActivityController<MainActivity> startLoggedInController(String[] owner) {
		PreferencesUtil.saveLoginMsg(app, owner[0], MD5.hex_md5(owner[1]));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		return nextController(login, MainActivity.class);
	}

	/** Plays the system for the services the app asked to start: creates each and runs its command. */
	protected void runStartedServices() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Service> c = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
				Robolectric.buildService(c, i).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The server forgets this user's sessions, as when they time out: the app's next request logs in again. */
	protected static void endSession(String mobile) {
		synchronized (server.store) {
			server.store.sessions.values().removeIf(s -> mobile.equals(s.getString("mobile")));
		}
	}

	/** Runs the loopers for 1.5 s, so that replies still on their way arrive and are handled. */
	protected static void letRepliesArrive() {
		long end = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Waits (running the main looper and the other loopers) until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		waitFor(condition, AppTest::idle);
	}

	/** Waits until the condition holds, running the loopers' work by the given step between checks. */
	protected static void waitFor(BooleanSupplier condition, Runnable step) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			step.run();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static void idle() {
		for (Looper l : ShadowLooper.getAllLoopers())
			if (l != Looper.getMainLooper() && l.getThread().isAlive())
				shadowOf(l).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the activity starts another one, then runs that screen as the system would. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		return nextController(from, cls).get();
	}

	/** As next(), answering the controller so that the test can take the screen through pause and resume. */
	protected static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> cls) {
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(cls.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(cls, started[0]).setup();
	}

	/** Waits until a toast with this text shows. */
	protected static void waitForToast(String text) {
		waitFor(() -> ShadowToast.showedToast(text));
	}

	/**
	 * Taps the picture view, checks that the picker opens and plays its answer: a small picture file
	 * as SelectAvaterActivity hands it back. Answers the file's bytes.
	 */
	protected static byte[] pickPicture(Activity a, int id) throws Exception {
		return pickPicture(a, id, Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
	}

	/** A camera's photo of 1.2 MB, more than the server's front takes in one upload (it answers its 413 page). */
	protected static byte[] photo() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(640, 640, BufferedImage.TYPE_INT_RGB), "bmp", out);
		return out.toByteArray();
	}

	/** As pickPicture, with the picture's bytes. */
	protected static byte[] pickPicture(Activity a, int id, byte[] png) throws Exception {
		click(a, id);
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(SelectAvaterActivity.class.getName(), pick.getComponent().getClassName());
		File img = File.createTempFile("pic", ".png");
		Files.write(img.toPath(), png);
		// Robolectric's legacy ImageDecoder cannot open a file: Uri at sdk 35, so the same file comes as a content Uri
		Uri uri = Uri.parse("content://picker/" + img.getName());
		shadowOf(a.getContentResolver()).registerInputStream(uri, new FileInputStream(img));
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selected_avater", img.getPath())
				.putExtra("selected_avater_uri", uri));
		return png;
	}

	/** Types into a field the user can see. */
	protected static void type(Activity a, int id, String text) {
		assertTrue(a.findViewById(id).isShown());
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
		idle();
	}
}
