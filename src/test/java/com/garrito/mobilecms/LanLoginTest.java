/*
 * Tests the LAN login screen: a login as admin finds three devices and opens the tree, a wrong
 * password shows the failure message yet still saves the form to system.ini, and choosing the LAN
 * destination replaces the typed user name with admin and clears the password.
 */
package com.garrito.mobilecms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;

public class LanLoginTest extends AppTestBase {

	@Test
	public void adminFindsTheDevicesAndOpensTheTree() throws Exception {
		TreeActivity tree = openTree();

		// Each device is written to tree.xml with its name, address and its own port, 7001 to
		// 7003.
		String xml = readFile("tree.xml");
		for (String host : new String[] { "<name>Front</name><pid>0</pid><address>10.213.7.2</address><port>7001</port>",
				"<name>Back</name><pid>0</pid><address>10.213.7.2</address><port>7002</port>",
				"<name>Store</name><pid>0</pid><address>10.213.7.2</address><port>7003</port>" }) {
			assertTrue(xml, xml.contains(host));
		}
		assertEquals(3, treeAdapter(tree).getGroupCount());
		groupOf(tree, "Front");
		groupOf(tree, "Back");
		groupOf(tree, "Store");
	}

	@Test
	public void wrongPasswordFailsAndTheFormIsSaved() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		((CheckBox) main.findViewById(R.id.checkPassword)).setChecked(true);
		((CheckBox) main.findViewById(R.id.checkAutologin)).setChecked(true);
		assertEquals(main.getString(R.string.msg_login_login_failed), loginFails(main, 0, "admin", "secret"));

		// The form is saved even though the login failed.
		String ini = readFile("system.ini");
		assertTrue(ini, ini.contains("Destination=0"));
		// Name and password are stored in encoded form, not as typed.
		assertTrue(ini, ini.contains("Name=YWRtaW4="));
		assertTrue(ini, ini.contains("Password=c2VjcmV0"));
		assertTrue(ini, ini.contains("RememberPassword=1"));
		assertTrue(ini, ini.contains("AutoLogin=1"));
	}

	@Test
	public void pickingTheLanFillsInTheSystemUser() {
		MainActivity main = start(MainActivity.class, null);
		((EditText) main.findViewById(R.id.editUser)).setText("someone");
		((android.widget.Spinner) main.findViewById(R.id.comboDest)).setSelection(0);
		// Lets the spinner's selection callback run before the fields are read.
		idle();
		assertEquals("admin", ((EditText) main.findViewById(R.id.editUser)).getText().toString());
		assertEquals("", ((EditText) main.findViewById(R.id.editPassword)).getText().toString());
	}
}
