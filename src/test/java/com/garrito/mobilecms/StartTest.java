package com.garrito.mobilecms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTestBase {

	@Test
	public void firstStartWritesDefaults() throws Exception {
		String ini = readFile("system.ini");
		assertTrue(ini, ini.contains("Destination=1"));
		assertTrue(ini, ini.contains("SystemUser=YWRtaW4="));
		assertTrue(ini, ini.contains("RememberPassword=0"));
		assertTrue(ini, ini.contains("AutoLogin=0"));
		assertEquals("admin", theApp.m_SystemParam.m_strSystemUser);
		assertEquals(theApp.m_strCurPath + "Snapshots", theApp.m_SystemParam.m_szSnapshotPath);
	}

	@Test
	public void loginScreenShowsSavedSettings() throws Exception {
		String ini = "[SYSTEM]\nDestination=0\n[USER]\nRememberPassword=1\nAutoLogin=0\n"
				+ "Name=" + Base64.encodeToString("guard".getBytes(), Base64.NO_WRAP) + "\n"
				+ "Password=" + Base64.encodeToString("pw1".getBytes(), Base64.NO_WRAP) + "\n";
		Files.write(Paths.get(theApp.m_strCurPath, "system.ini"), ini.getBytes());
		theApp.InitInstance();

		MainActivity main = start(MainActivity.class, null);
		Spinner dest = (Spinner) main.findViewById(R.id.comboDest);
		assertEquals(2, dest.getCount());
		assertEquals(main.getString(R.string.combo_dest_1), dest.getItemAtPosition(1));
		assertEquals(0, dest.getSelectedItemPosition());
		assertTrue(((CheckBox) main.findViewById(R.id.checkPassword)).isChecked());
		assertFalse(((CheckBox) main.findViewById(R.id.checkAutologin)).isChecked());
		// Destination 0 fills in the system user once the Spinner reports its selection.
		assertEquals("admin", ((EditText) main.findViewById(R.id.editUser)).getText().toString());
		assertEquals("guard", theApp.m_SystemParam.m_strUser);
		assertEquals("pw1", theApp.m_SystemParam.m_strPassword);
	}

	@Test
	public void backAsksBeforeClosing() {
		MainActivity main = start(MainActivity.class, null);
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.msg_exit_title), shadowOf(dialog).getTitle());
		assertFalse(main.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}
}
