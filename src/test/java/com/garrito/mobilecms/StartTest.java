/*
 * Robolectric tests of start-up. They check the defaults written to system.ini and held in
 * theApp.m_SystemParam, the login screen filled from saved settings, and the exit question that
 * Back raises. Each test gets its app state and helpers from AppTestBase, and restartWithSavedUser
 * puts saved values in place before the login screen is started.
 */
package com.garrito.mobilecms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTestBase {

	@Test
	public void firstStartWritesDefaults() throws Exception {
		// Nothing is saved before this test, so these are the values written when no settings
		// exist yet. Passing the text as the message shows the whole file when a key is missing.
		String ini = readFile("system.ini");
		assertTrue(ini, ini.contains("Destination=1"));
		assertTrue(ini, ini.contains("SystemUser=YWRtaW4="));
		assertTrue(ini, ini.contains("RememberPassword=0"));
		assertTrue(ini, ini.contains("AutoLogin=0"));
		assertEquals("admin", theApp.m_SystemParam.m_strSystemUser);
		// The expected path is m_strCurPath with Snapshots appended directly, with no separator
		// added between them.
		assertEquals(theApp.m_strCurPath + "Snapshots", theApp.m_SystemParam.m_szSnapshotPath);
	}

	@Test
	public void loginScreenShowsSavedSettings() throws Exception {
		// Saves user, password and a false flag. The checks below expect the password box ticked
		// and the auto-login box clear.
		restartWithSavedUser("guard", "pw1", false);

		MainActivity main = start(MainActivity.class, null);
		Spinner dest = (Spinner) main.findViewById(R.id.comboDest);
		// Two destinations are offered, and the second one, index 1, is selected.
		assertEquals(2, dest.getCount());
		assertEquals(main.getString(R.string.combo_dest_1), dest.getItemAtPosition(1));
		assertEquals(1, dest.getSelectedItemPosition());
		assertTrue(((CheckBox) main.findViewById(R.id.checkPassword)).isChecked());
		assertFalse(((CheckBox) main.findViewById(R.id.checkAutologin)).isChecked());
		assertEquals("guard", ((EditText) main.findViewById(R.id.editUser)).getText().toString());
		assertEquals("pw1", ((EditText) main.findViewById(R.id.editPassword)).getText().toString());
	}

	@Test
	public void backAsksBeforeClosing() {
		MainActivity main = start(MainActivity.class, null);
		// A true result from onKeyDown means the key was consumed, so the activity did not close
		// at once.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.msg_exit_title), shadowOf(dialog).getTitle());
		// The activity must still be running before the answer. Clicking the positive button and
		// idling the main looper lets the click's work run, and after that the activity is
		// finishing.
		assertFalse(main.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}
}
