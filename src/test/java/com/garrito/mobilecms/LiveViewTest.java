package com.garrito.mobilecms;

import static org.junit.Assert.assertEquals;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

public class LiveViewTest extends AppTestBase {

	@Test
	public void tappedChannelPlaysUntilTheViewIsLeft() {
		AtomicInteger audioBytes = new AtomicInteger();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> audioBytes.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			TreeActivity tree = openTree();
			ViewActivity view = openLive(tree, "Front", 1);
			waitForFrame(view, 0x20a040);
			assertEquals(320, view.m_staticView.m_iFrameWidth);
			assertEquals(240, view.m_staticView.m_iFrameHeight);

			waitFor("audio samples", () -> audioBytes.get() >= 1600, 5000);
			assertEquals(AudioTrack.PLAYSTATE_PLAYING, theApp.m_AudioTrack.getPlayState());

			int stops = countEvents("stop 7001 1");
			leave(view);
			waitFor("stream stopped", () -> countEvents("stop 7001 1") == stops + 1, 5000);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	private static byte[] packet(int stx, int flags, int channel, int extraSize, byte[] data, int dataSize) {
		ByteBuffer packet = ByteBuffer.allocate(16 + extraSize + data.length + Global.STREAMETX.length()).order(ByteOrder.LITTLE_ENDIAN);
		packet.put((byte) stx).put((byte) flags).putShort((short) 0).putInt(channel).putInt(extraSize).putInt(dataSize);
		packet.put(new byte[extraSize]).put(data).put(Global.STREAMETX.getBytes());
		return packet.array();
	}

	@Test
	public void streamPacketsAreCheckedAgainstTheirHeader() {
		TreeActivity tree = start(TreeActivity.class, null);
		Global.TCLIENT_NODE client = new Global.TCLIENT_NODE();
		client.m_pDVR = new Global.TTREENODE();
		client.m_iChannelCount = 2;
		client.m_iIDScreen = 0;
		byte[] data = new byte[40];

		byte[] good = packet(0xFE, 0x05, 1, 16, data, data.length);
		assertEquals(0, tree.ParseDVRServerStream(client, 1, good, good.length));
		byte[] badStx = packet(0xFD, 0x05, 1, 16, data, data.length);
		assertEquals(-1, tree.ParseDVRServerStream(client, 1, badStx, badStx.length));
		byte[] badSize = packet(0xFE, 0x05, 1, 16, data, data.length + 1);
		assertEquals(-1, tree.ParseDVRServerStream(client, 1, badSize, badSize.length));
		byte[] badChannel = packet(0xFE, 0x05, 2, 16, data, data.length);
		assertEquals(-1, tree.ParseDVRServerStream(client, 1, badChannel, badChannel.length));

		// A packet flagged as a command carries a command message.
		byte[] command = packet(0xFE, 0x02, 0, 0, ("131075 7 " + Global.ETX).getBytes(), ("131075 7 " + Global.ETX).length());
		assertEquals(0, tree.ParseDVRServerStream(client, 1, command, command.length));
		assertEquals(7, client.m_iHeartbeatInterval);
	}
}
