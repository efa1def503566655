/*
 * Robolectric tests of the device tree. They check that devices log in and list their cameras,
 * that a device refusing the login shows locked, that a dropped connection turns a device off and
 * then on again, and that the Setup and Back buttons work. Event strings such as "heartbeat 7001"
 * and "login 7001 ok" follow the format DvrStandIn records, with the device's port. Each count is
 * taken before the action it measures, so only events caused afterwards are compared.
 */
package com.garrito.mobilecms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.Collections;

import net.youmi.android.banner.AdView;

import org.junit.Test;

public class TreeTest extends AppTestBase {

	@Test
	public void devicesLogInAndListTheirCameras() {
		// Taken before the tree opens, so the heartbeat wait below needs two heartbeats beyond
		// this number.
		int heartbeats = countEvents("heartbeat 7001");
		TreeActivity tree = openTree();
		int front = groupOf(tree, "Front"), back = groupOf(tree, "Back"), store = groupOf(tree, "Store");
		// Front and Back must both show the on icon with 2 and 3 cameras, within up to 10 s,
		// before the names are compared.
		waitFor("devices on", () -> groupIcon(tree, front) == R.drawable.dvron && groupIcon(tree, back) == R.drawable.dvron
				&& children(tree, front).size() == 2 && children(tree, back).size() == 3, 10000);
		assertEquals(Arrays.asList("Door", "Yard"), children(tree, front));
		assertEquals(Arrays.asList("Hall", "Garage", "Roof"), children(tree, back));
		// The device that refuses the login is locked and lists no cameras.
		waitFor("device locked", () -> groupIcon(tree, store) == R.drawable.dvrlock, 5000);
		assertEquals(Collections.emptyList(), children(tree, store));
		// Heartbeats keep the devices.
		waitFor("heartbeats", () -> countEvents("heartbeat 7001") >= heartbeats + 2, 8000);
		// The ad banner stand-in is shown below the tree, and the tree shows a row for each device.
		LinearLayout ad = (LinearLayout) tree.findViewById(R.id.adLayout);
		assertTrue(ad.getChildAt(0) instanceof AdView);
		ExpandableListView list = (ExpandableListView) tree.findViewById(R.id.listTree);
		// Runs pending layout on the main looper, so the heights and positions read below are real
		// values rather than zero.
		shadowOf(Looper.getMainLooper()).idle();
		// The list must have taken some height, and the banner's top edge must sit at or below the
		// list's bottom edge.
		assertTrue(list.getHeight() > 0 && ad.getTop() >= list.getBottom());
		assertEquals(3, list.getChildCount());
	}

	@Test
	public void aDroppedDeviceGoesOffAndComesBack() {
		TreeActivity tree = openTree();
		int front = groupOf(tree, "Front");
		waitFor("device on", () -> groupIcon(tree, front) == R.drawable.dvron, 10000);
		// Counted only once Front is on, so the single extra login checked at the end comes from
		// the reconnect after the drop.
		int logins = countEvents("login 7001 ok");
		// DvrStandIn's drop command closes every open socket of the device on port 7001.
		standIn("drop 7001");
		waitFor("device off", () -> groupIcon(tree, front) == R.drawable.dvroff, 10000);
		waitFor("device on again", () -> groupIcon(tree, front) == R.drawable.dvron, 10000);
		// Exactly one new login, so the app reconnects once and not repeatedly.
		assertEquals(logins + 1, countEvents("login 7001 ok"));
	}

	@Test
	public void setupOpensAndBackCloses() {
		// Started directly, without waiting for devices, because only the two buttons are checked.
		TreeActivity tree = start(TreeActivity.class, null);
		tree.findViewById(R.id.buttonSetup).performClick();
		// Robolectric records the intent instead of starting SetupActivity, so the target class is
		// read from it.
		Intent intent = shadowOf(tree).getNextStartedActivity();
		assertEquals(SetupActivity.class.getName(), intent.getComponent().getClassName());
		tree.findViewById(R.id.buttonBack).performClick();
		assertTrue(tree.isFinishing());
	}
}
