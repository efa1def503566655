/*
 * Robolectric tests of ViewActivity's controls. Each PTZ button must send exactly one command to
 * the device, and Full toggles the fullscreen flag and hides the controls. Prev and Next step
 * through channels and across devices, and Capture saves the shown frame as a JPEG. Event strings
 * follow DvrStandIn's "ptz/start/stop port channel" format, and each baseline count is taken
 * before its click so an exact rise of one can be checked. waitForFrame takes the colour the shown
 * channel is expected to display.
 */
package com.garrito.mobilecms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ViewControlsTest extends AppTestBase {

	@Test
	public void ptzButtonsReachTheDeviceAndFullHidesThem() {
		// Back's third channel, which the events address as port 7002, channel 2.
		ViewActivity view = openLive(openTree(), "Back", 2);
		int[] buttons = { R.id.buttonUp, R.id.buttonDown, R.id.buttonLeft, R.id.buttonRight, R.id.buttonIn, R.id.buttonOut };
		// Paired by index with buttons: Up logs command 1, Down 2, Left 3, Right 4, In 7 and Out
		// 8, each followed by 0 0.
		int[] commands = { 1, 2, 3, 4, 7, 8 };
		int[] before = new int[commands.length];
		// All six buttons are clicked before any wait, so the commands may reach the device in any
		// order.
		for (int i = 0; i < commands.length; i++) {
			before[i] = countEvents("ptz 7002 2 " + commands[i] + " 0 0");
			view.findViewById(buttons[i]).performClick();
		}
		for (int i = 0; i < commands.length; i++) {
			String event = "ptz 7002 2 " + commands[i] + " 0 0";
			int count = before[i];
			// The check is equality rather than at least, so a click that sends its command twice
			// fails.
			waitFor(event, () -> countEvents(event) == count + 1, 5000);
		}

		// Full sets the fullscreen window flag and hides the controls, sampled here by four of
		// them. Full itself stays visible so the mode can be left.
		view.findViewById(R.id.buttonFull).performClick();
		assertTrue((view.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		for (int id : new int[] { R.id.buttonUp, R.id.buttonOut, R.id.buttonPrev, R.id.buttonNext }) {
			assertEquals(View.GONE, view.findViewById(id).getVisibility());
		}
		assertEquals(View.VISIBLE, view.findViewById(R.id.buttonFull).getVisibility());
		view.findViewById(R.id.buttonFull).performClick();
		// The second click clears the flag and brings back the six PTZ buttons.
		assertEquals(0, view.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		for (int id : buttons) {
			assertEquals(View.VISIBLE, view.findViewById(id).getVisibility());
		}
	}

	/**
	 * counts holds the baselines: [0] for the stop event and [1] for the start event. Both must be
	 * exactly one higher in the same poll within 5 s.
	 */
	private void expectSwitch(String stop, String start, int[] counts) {
		waitFor(stop + " then " + start, () -> countEvents(stop) == counts[0] + 1 && countEvents(start) == counts[1] + 1, 5000);
	}

	@Test
	public void prevAndNextMoveAcrossDevices() {
		ViewActivity view = openLive(openTree(), "Front", 0);
		waitForFrame(view, 0xd02020);

		int[] counts = { countEvents("stop 7001 0"), countEvents("start 7001 1") };
		view.findViewById(R.id.buttonNext).performClick();
		// Front has two channels, so Next from channel 0 moves to channel 1 of the same device.
		expectSwitch("stop 7001 0", "start 7001 1", counts);

		// Past the device's last channel: the next device's first.
		counts = new int[] { countEvents("stop 7001 1"), countEvents("start 7002 0") };
		view.findViewById(R.id.buttonNext).performClick();
		expectSwitch("stop 7001 1", "start 7002 0", counts);
		// The new colour shows that frames now come from the device on port 7002.
		waitForFrame(view, 0x2040e0);

		counts = new int[] { countEvents("stop 7002 0"), countEvents("start 7001 1") };
		view.findViewById(R.id.buttonPrev).performClick();
		// Prev from channel 0 of 7002 goes back to the last channel, 1, of the device before it.
		expectSwitch("stop 7002 0", "start 7001 1", counts);
	}

	@Test
	public void captureSavesTheFrameShown() throws Exception {
		File folder = new File(theApp.m_SystemParam.m_szSnapshotPath);
		// No frame yet: nothing is written.
		ViewActivity empty = start(ViewActivity.class, null);
		empty.findViewById(R.id.buttonCapture).performClick();
		// The folder need not exist yet, but if it does it must be empty.
		assertTrue(!folder.exists() || folder.list().length == 0);
		leave(empty);

		ViewActivity view = openLive(openTree(), "Back", 1);
		waitForFrame(view, 0xe0c020);
		view.findViewById(R.id.buttonCapture).performClick();
		// Read straight after the click with no wait, so the file must already be written by the
		// time performClick returns.
		File[] files = folder.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".jpg"));
		BufferedImage image = ImageIO.read(files[0]);
		// 320 is DvrStandIn's frame width, and (160, 120) is the centre of its 320 by 240 frame.
		// near allows for the colour shift that lossy JPEG coding brings.
		assertEquals(320, image.getWidth());
		assertTrue(near(0xe0c020, image.getRGB(160, 120) & 0xFFFFFF));
	}
}
