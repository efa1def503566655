package com.garrito.mobilecms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.Base64;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the app tests share: the application as Robolectric starts it from the manifest, the
 * stand-ins' addresses (stubs/standins.sh), and the way the app's own screens are joined.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Also set as the LAN search host, so the app finds the test DVR here.
	 */
	static final String DVR_HOST = "10.213.7.2";
	static final int DVR_CONTROL_PORT = 7100;

	protected DVRHostApp theApp;
	private List<ActivityController<? extends Activity>> m_Controllers = new ArrayList<>();
	private List<Intent> m_Started = new ArrayList<>();

	@Before
	public void setUpApp() {
		theApp = (DVRHostApp) RuntimeEnvironment.getApplication();
		Global.LAN_SEARCH_HOST = DVR_HOST;
		// The WAN server is pointed at a local port.
		Global.WANSERVER_HOST = "127.0.0.1";
		Global.WANSERVER_PORT = "17999";
	}

	// Ends every screen but the login screen (its onDestroy ends the process), so no client
	// threads of this test stay connected to the stand-ins.
	@After
	public void tearDownScreens() {
		// Newest screens are ended first.
		Collections.reverse(m_Controllers);
		for (ActivityController<? extends Activity> controller : m_Controllers) {
			// Screens already ended through leave are skipped.
			if (!(controller.get() instanceof MainActivity) && !controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
				idle();
			}
		}
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() takes the screen through create, start and resume.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		// Kept so that leave and the teardown can find it.
		m_Controllers.add(controller);
		return controller.get();
	}

	// Ends a screen as the system does when the user leaves it.
	protected void leave(Activity activity) {
		for (ActivityController<? extends Activity> controller : m_Controllers) {
			if (controller.get() == activity) {
				controller.pause().stop().destroy();
			}
		}
		idle();
	}

	// Taps a camera in the tree as a user does and opens the live view that it starts.
	protected ViewActivity openLive(TreeActivity tree, String strDevice, int iChannel) {
		int group = groupOf(tree, strDevice);
		// Channels are filled in while the app runs, so this waits until index iChannel exists.
		waitFor(strDevice + " cameras", () -> children(tree, group).size() > iChannel, 10000);
		ExpandableListView list = (ExpandableListView) tree.findViewById(R.id.listTree);
		list.expandGroup(group);
		// The flat position only counts the children once the group is expanded.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, iChannel)), 0);
		return startNext(tree, ViewActivity.class, 5000);
	}

	/**
	 * Compares the three low bytes of two 0xRRGGBB colours, each within 12: 0x20A040 is near
	 * 0x2AA040 (10), not 0x2DA040 (13).
	 */
	protected static boolean near(int expected, int actual) {
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) > 12) {
				return false;
			}
		}
		return true;
	}

	// Waits until the view has a decoded frame of about this colour at its centre.
	protected static void waitForFrame(ViewActivity view, int color) {
		OpenGLView gl = view.m_staticView;
		waitFor(String.format("a frame of colour %06X", color), () -> {
			synchronized (gl) {
				if (gl.m_abyFrame == null) {
					return false;
				}
				// Centre pixel at 3 bytes per pixel; for 320 x 240 it is (120 * 320 + 160) * 3 =
				// 115680.
				int center = (gl.m_iFrameHeight / 2 * gl.m_iFrameWidth + gl.m_iFrameWidth / 2) * 3;
				// Bytes in R, G, B order, packed as 0xRRGGBB for near.
				return near(color, (gl.m_abyFrame[center] & 0xFF) << 16 | (gl.m_abyFrame[center + 1] & 0xFF) << 8 | (gl.m_abyFrame[center + 2] & 0xFF));
			}
		}, 10000);
	}

	// Waits for the screen that 'from' starts next and starts it as the system would. Robolectric
	// hands out the newest start first: they are kept here in the order they were made.
	protected <T extends Activity> T startNext(Activity from, Class<T> cls, long timeoutMs) {
		waitFor(cls.getSimpleName() + " started", () -> {
			List<Intent> batch = new ArrayList<>();
			Intent intent;
			while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
				// Inserting at the front turns the newest-first order of Robolectric into
				// oldest-first.
				batch.add(0, intent);
			}
			m_Started.addAll(batch);
			return !m_Started.isEmpty();
		}, timeoutMs);
		// Takes the oldest start; later ones stay for the next call.
		Intent next = m_Started.remove(0);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return start(cls, next);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Robolectric's clock stands still: it is moved on with the real one, so that the app's
	// threads get their delayed messages (SetInterval) while the test waits.
	protected static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
		// The timeout is in real time, not Robolectric time.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for: " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// The clock moves by the same 20 ms as the sleep.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	// One request to the DVR stand-in's control port: "events" or "drop <port>".
	protected static String standIn(String request) {
		try (Socket sock = new Socket()) {
			sock.connect(new InetSocketAddress(DVR_HOST, DVR_CONTROL_PORT), 3000);
			sock.getOutputStream().write(request.getBytes());
			// Ends the request so the other side sees its end; the answer is read until the other
			// side closes.
			sock.shutdownOutput();
			InputStream is = sock.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			is.transferTo(answer);
			return answer.toString();
		} catch (IOException e) {
			throw new AssertionError("DVR stand-in not reachable: run stubs/standins.sh start", e);
		}
	}

	protected static int countEvents(String event) {
		int count = 0;
		// Counts only lines equal to the whole event.
		for (String line : standIn("events").split("\n")) {
			if (line.equals(event)) {
				count++;
			}
		}
		return count;
	}

	protected String readFile(String name) throws IOException {
		return new String(Files.readAllBytes(Paths.get(theApp.m_strCurPath, name)));
	}

	// Starts the app again on a system.ini that remembers this user on destination 1.
	protected void restartWithSavedUser(String strUser, String strPassword, boolean bAutoLogin) throws IOException {
		// Name and password are written Base64 encoded, as the app writes them.
		String ini = "[SYSTEM]\nDestination=1\n[USER]\nRememberPassword=1\nAutoLogin=" + (bAutoLogin ? 1 : 0) + "\n"
				+ "Name=" + Base64.encodeToString(strUser.getBytes(), Base64.NO_WRAP) + "\n"
				+ "Password=" + Base64.encodeToString(strPassword.getBytes(), Base64.NO_WRAP) + "\n";
		Files.write(Paths.get(theApp.m_strCurPath, "system.ini"), ini.getBytes());
		// The file is written before the app starts again on it.
		theApp.InitInstance();
	}

	// Fills in the login screen and taps Login.
	protected static void login(MainActivity main, int iDest, String strUser, String strPassword) {
		((Spinner) main.findViewById(R.id.comboDest)).setSelection(iDest);
		// Picking a destination fills in the user and password fields, so they are set only after
		// this runs.
		idle();
		((TextView) main.findViewById(R.id.editUser)).setText(strUser);
		((TextView) main.findViewById(R.id.editPassword)).setText(strPassword);
		main.findViewById(R.id.buttonLogin).performClick();
	}

	// Logs in and gives the message of the dialog that says why the login failed.
	protected static String loginFails(MainActivity main, int iDest, String strUser, String strPassword) {
		login(main, iDest, strUser, strPassword);
		AlertDialog[] dialog = new AlertDialog[1];
		waitFor("login dialog", () -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null, 10000);
		// A failed login starts no screen.
		assertNull(shadowOf(main).getNextStartedActivity());
		return shadowOf(dialog[0]).getMessage().toString();
	}

	// The LAN login as a user does it: login screen, wait screen, device tree.
	protected TreeActivity openTree() {
		MainActivity main = start(MainActivity.class, null);
		login(main, 0, "admin", "");
		// Both screens are started from the login screen, the wait screen first.
		WaitActivity wait = startNext(main, WaitActivity.class, 5000);
		TreeActivity tree = startNext(main, TreeActivity.class, 10000);
		assertNotNull(wait);
		return tree;
	}

	protected static ExpandableListAdapter treeAdapter(TreeActivity tree) {
		return ((ExpandableListView) tree.findViewById(R.id.listTree)).getExpandableListAdapter();
	}

	protected static int groupOf(TreeActivity tree, String name) {
		ExpandableListAdapter adapter = treeAdapter(tree);
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			if (name.equals(adapter.getGroup(i))) {
				return i;
			}
		}
		throw new AssertionError("no group " + name);
	}

	// The resource id of the icon that the tree shows for a group.
	protected static int groupIcon(TreeActivity tree, int group) {
		TextView view = (TextView) treeAdapter(tree).getGroupView(group, false, null, null);
		Drawable icon = view.getCompoundDrawables()[0];
		// The resource id the drawable was made from.
		return shadowOf(icon).getCreatedFromResId();
	}

	protected static List<String> children(TreeActivity tree, int group) {
		List<String> names = new ArrayList<>();
		ExpandableListAdapter adapter = treeAdapter(tree);
		for (int i = 0; i < adapter.getChildrenCount(group); i++) {
			names.add((String) adapter.getChild(group, i));
		}
		return names;
	}
}
