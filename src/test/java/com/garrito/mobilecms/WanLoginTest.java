package com.garrito.mobilecms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.util.Base64;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class WanLoginTest extends AppTestBase {

	private String loginFails(String strPassword) {
		MainActivity main = start(MainActivity.class, null);
		login(main, 1, "demo", strPassword);
		AlertDialog[] dialog = new AlertDialog[1];
		waitFor("login dialog", () -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null, 10000);
		assertNull(shadowOf(main).getNextStartedActivity());
		return shadowOf(dialog[0]).getMessage().toString();
	}

	@Test
	public void goodLoginListsTheServersHosts() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		login(main, 1, "demo", "demo123");
		startNext(main, WaitActivity.class, 10000);
		TreeActivity tree = startNext(main, TreeActivity.class, 10000);

		String xml = readFile("treew.xml");
		assertTrue(xml, xml.contains("<name>Front</name><pid>0</pid><address>10.213.7.2</address><port>7001</port>"));
		assertTrue(xml, xml.contains("<name>Back</name><pid>0</pid><address>10.213.7.2</address><port>7002</port>"));
		assertEquals(2, treeAdapter(tree).getGroupCount());
		groupOf(tree, "Back");
	}

	@Test
	public void wrongPasswordOrNoServerFails() {
		assertEquals(theApp.getString(R.string.msg_login_login_failed), loginFails("wrong"));
		ShadowAlertDialog.reset();
		Global.WANSERVER_PORT = "17998";	// nothing listens there
		assertEquals(theApp.getString(R.string.msg_login_server_failed), loginFails("demo123"));
	}

	@Test
	public void autoLoginNeedsNoTap() throws Exception {
		String ini = "[SYSTEM]\nDestination=1\n[USER]\nRememberPassword=1\nAutoLogin=1\n"
				+ "Name=" + Base64.encodeToString("demo".getBytes(), Base64.NO_WRAP) + "\n"
				+ "Password=" + Base64.encodeToString("demo123".getBytes(), Base64.NO_WRAP) + "\n";
		Files.write(Paths.get(theApp.m_strCurPath, "system.ini"), ini.getBytes());
		theApp.InitInstance();

		MainActivity main = start(MainActivity.class, null);
		startNext(main, WaitActivity.class, 10000);
		TreeActivity tree = startNext(main, TreeActivity.class, 10000);
		assertEquals(2, treeAdapter(tree).getGroupCount());
	}
}
