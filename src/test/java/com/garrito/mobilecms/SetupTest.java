/*
 * Tests the setup screens and the About screen's update. The setup rows open General, Help and
 * About, and Logout returns to the single-top login screen with CLEAR_TOP. General's checkboxes
 * are saved to system.ini when the screen is left, and Help shows its text. For the update tests,
 * serveUpdate runs a local HTTP server with the update INI and package and points
 * Global.URL_UPDATEINI at it. The tests then follow the dialogs through a new version, an
 * up-to-date app, a bad hash and a server that is gone.
 */
package com.garrito.mobilecms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class SetupTest extends AppTestBase {
	/**
	 * Set by serveUpdate and stopped after each test; null when no server runs.
	 */
	private HttpServer m_Server = null;

	@After
	public void stopServer() {
		if (m_Server != null) {
			m_Server.stop(0);
		}
	}

	@Test
	public void rowsOpenTheirScreensAndLogoutReturnsToLogin() throws Exception {
		TreeActivity tree = start(TreeActivity.class, null);
		tree.findViewById(R.id.buttonSetup).performClick();
		SetupActivity setup = startNext(tree, SetupActivity.class, 2000);
		ListView list = (ListView) setup.findViewById(R.id.listSetup);
		// The same list view stays valid while each started screen is started separately.
		shadowOf(list).performItemClick(0);
		startNext(setup, GeneralActivity.class, 2000);
		shadowOf(list).performItemClick(1);
		startNext(setup, HelpActivity.class, 2000);
		shadowOf(list).performItemClick(2);
		startNext(setup, AboutActivity.class, 2000);

		setup.findViewById(R.id.buttonLogout).performClick();
		Intent intent = shadowOf(setup).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// CLEAR_TOP reaches the running login screen instead of making a new one.
		ActivityInfo info = theApp.getPackageManager().getActivityInfo(new ComponentName(theApp, MainActivity.class), 0);
		// Without singleTop, CLEAR_TOP would make a new login screen instead of reaching the
		// running one.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
	}

	@Test
	public void generalSettingsToggleAndAreSaved() throws Exception {
		GeneralActivity general = start(GeneralActivity.class, null);
		ListView list = (ListView) general.findViewById(R.id.listSetup);
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);
		// Tapping a row turns its checkbox on.
		assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.value)).isChecked());
		assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.value)).isChecked());
		// The settings are only written to system.ini when the screen is left.
		leave(general);
		String ini = readFile("system.ini");
		assertTrue(ini, ini.contains("RememberPassword=1"));
		assertTrue(ini, ini.contains("AutoLogin=1"));
	}

	@Test
	public void helpShowsTheHelpText() {
		HelpActivity help = start(HelpActivity.class, null);
		String text = ((TextView) help.findViewById(R.id.staticSetup)).getText().toString();
		assertTrue(text, text.contains("The device tree"));
	}

	// Serves the update INI and the package on this machine.
	private void serveUpdate(String strVersion, byte[] pkg, String strHash) throws Exception {
		// Port 0 picks any free port; base uses the one actually bound.
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + m_Server.getAddress().getPort();
		// The INI names the version, the package URL and the expected hash of the package.
		String ini = "[UPDATE]\nVersion=" + strVersion + "\nUrl=" + base + "/mobilecms.apk\nHash=" + strHash + "\n";
		m_Server.createContext("/android.txt", exchange -> reply(exchange, ini.getBytes()));
		m_Server.createContext("/mobilecms.apk", exchange -> reply(exchange, pkg));
		m_Server.start();
		Global.URL_UPDATEINI = base + "/android.txt";
	}

	private static void reply(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws java.io.IOException {
		// The content length is the body's exact size.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	/**
	 * Lowercase hex of the MD5 digest, two digits per byte, 32 characters in all.
	 */
	private static String md5(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private AlertDialog waitForMessage(String strMessage) {
		AlertDialog[] dialog = new AlertDialog[1];
		// Polls until the newest dialog has this exact message; String.valueOf lets a dialog
		// without a message simply not match.
		waitFor(strMessage, () -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
				&& strMessage.equals(String.valueOf(shadowOf(dialog[0]).getMessage())), 10000);
		return dialog[0];
	}

	private AboutActivity checkForUpdate() {
		AboutActivity about = start(AboutActivity.class, null);
		// Row 3 is the one that starts the version check.
		shadowOf((ListView) about.findViewById(R.id.listSetup)).performItemClick(3);
		return about;
	}

	@Test
	public void aboutShowsTheAppAndInstallsANewVersion() throws Exception {
		// The update test marks external storage as mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		byte[] pkg = "the new package".getBytes();
		serveUpdate("1.0.1", pkg, md5(pkg));

		AboutActivity about = checkForUpdate();
		ListView list = (ListView) about.findViewById(R.id.listSetup);
		// Rows 0 to 2 show the app's name, version and date; row 3 has no value.
		int[] values = { R.string.app_name, R.string.app_version, R.string.app_date };
		for (int i = 0; i < values.length; i++) {
			assertEquals(about.getString(values[i]), ((TextView) list.getChildAt(i).findViewById(R.id.value)).getText().toString());
		}
		waitForMessage(about.getString(R.string.msg_update_check_newversion, "1.0.1"))
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForMessage(about.getString(R.string.msg_update_update_finish));
		Intent intent = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		// The file the installer intent points to holds exactly the served bytes.
		assertArrayEquals(pkg, Files.readAllBytes(new File(intent.getData().getPath()).toPath()));
	}

	@Test
	public void updateCheckReportsLatestBadHashAndNoServer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The served version equals the app's own, so the check reports the latest version.
		serveUpdate(theApp.getString(R.string.app_version), new byte[1], md5(new byte[1]));
		AboutActivity about = checkForUpdate();
		waitForMessage(about.getString(R.string.msg_update_check_latest));
		stopServer();

		// This hash does not match the MD5 of the served byte, so the download is reported as
		// failed.
		serveUpdate("2.0.0", new byte[1], "0123456789abcdef0123456789abcdef");
		shadowOf((ListView) about.findViewById(R.id.listSetup)).performItemClick(3);
		waitForMessage(about.getString(R.string.msg_update_check_newversion, "2.0.0"))
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForMessage(about.getString(R.string.msg_update_update_failed));
		stopServer();
		// Cleared so the @After hook does not stop the server a second time; the next check then
		// finds no server and fails.
		m_Server = null;

		shadowOf((ListView) about.findViewById(R.id.listSetup)).performItemClick(3);
		waitForMessage(about.getString(R.string.msg_update_check_failed));
	}
}
