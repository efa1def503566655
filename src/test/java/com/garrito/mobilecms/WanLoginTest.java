/*
 * Robolectric tests of login through the WAN server. A good login leads through WaitActivity to
 * TreeActivity and writes treew.xml with the server's hosts, while a wrong password or an
 * unreachable server gives its own error text. Auto-login proceeds without a tap, and a login
 * reply that arrives behind another message in one read is still taken. Global.WANSERVER_PORT
 * chooses the server, and the last test points it at a socket of its own.
 */
package com.garrito.mobilecms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class WanLoginTest extends AppTestBase {

	@Test
	public void goodLoginListsTheServersHosts() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		login(main, 1, "demo", "demo123");
		// Each step must come within 10 s: first the waiting screen, then the tree.
		startNext(main, WaitActivity.class, 10000);
		TreeActivity tree = startNext(main, TreeActivity.class, 10000);

		String xml = readFile("treew.xml");
		// Each host is stored with its name, pid 0, address and port as the server listed them.
		assertTrue(xml, xml.contains("<name>Front</name><pid>0</pid><address>10.213.7.2</address><port>7001</port>"));
		assertTrue(xml, xml.contains("<name>Back</name><pid>0</pid><address>10.213.7.2</address><port>7002</port>"));
		assertEquals(2, treeAdapter(tree).getGroupCount());
		groupOf(tree, "Back");
	}

	@Test
	public void wrongPasswordOrNoServerFails() {
		assertEquals(theApp.getString(R.string.msg_login_login_failed), loginFails(start(MainActivity.class, null), 1, "demo", "wrong"));
		// Clears Robolectric's record of alert dialogs left by the first attempt before the second
		// one runs.
		ShadowAlertDialog.reset();
		Global.WANSERVER_PORT = "17998";	// nothing listens there
		assertEquals(theApp.getString(R.string.msg_login_server_failed), loginFails(start(MainActivity.class, null), 1, "demo", "demo123"));
	}

	@Test
	public void autoLoginNeedsNoTap() throws Exception {
		// Saved with the auto-login flag set, so the test makes no login call below.
		restartWithSavedUser("demo", "demo123", true);

		MainActivity main = start(MainActivity.class, null);
		startNext(main, WaitActivity.class, 10000);
		TreeActivity tree = startNext(main, TreeActivity.class, 10000);
		assertEquals(2, treeAdapter(tree).getGroupCount());
	}

	// The login reply is taken when it comes in one read after another message.
	@Test
	public void loginReplyAfterAnotherMessageIsTaken() throws Exception {
		// Port 0 lets the system pick a free port on loopback, and leaving the block closes the
		// server once the waiting screen is reached.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Global.WANSERVER_PORT = String.valueOf(server.getLocalPort());
			new Thread(() -> {
				try (Socket sock = server.accept()) {
					// Waits for the login request before answering.
					sock.getInputStream().read(new byte[256]);
					// Both messages go out in one write, so they can arrive in one read. The first
					// is of another type, and the second has the login-reply form WanServerStandIn
					// uses, with session 101 and user id 1.
					sock.getOutputStream().write(("262147 30 " + Global.ETX + "262146 101 1 " + Global.ETX).getBytes());
					// Reading again keeps the socket open while the app handles the reply. Any
					// error, including the server closing, is ignored.
					sock.getInputStream().read(new byte[256]);
				} catch (IOException e) {
				}
			}).start();
			MainActivity main = start(MainActivity.class, null);
			login(main, 1, "demo", "demo123");
			// Reaching the waiting screen shows that the reply was taken despite the message ahead
			// of it.
			startNext(main, WaitActivity.class, 10000);
		}
	}
}
