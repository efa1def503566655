/*
 * Tests the live view path end to end and its parts: a tapped camera plays video and audio until
 * the view is left, ParseDVRServerStream checks each packet's start byte, sizes and channel
 * against its header, SamplePool drops samples when full but keeps flagged ones, and PreviewThread
 * recovers from unterminated data and a closed connection. packet builds little-endian stream
 * packets in the layout the parser reads, and put and next feed and drain a SamplePool one byte at
 * a time.
 */
package com.garrito.mobilecms;

import static org.junit.Assert.assertEquals;

import android.media.AudioTrack;

import com.garrito.common.SamplePool;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

public class LiveViewTest extends AppTestBase {

	@Test
	public void tappedChannelPlaysUntilTheViewIsLeft() {
		AtomicInteger audioBytes = new AtomicInteger();
		// The listener is static in ShadowAudioTrack, so it is removed in the finally below.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> audioBytes.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			TreeActivity tree = openTree();
			ViewActivity view = openLive(tree, "Front", 1);
			waitForFrame(view, 0x20a040);
			// The frame size the device sends for this channel, 320 by 240.
			assertEquals(320, view.m_staticView.m_iFrameWidth);
			assertEquals(240, view.m_staticView.m_iFrameHeight);

			waitFor("audio samples", () -> audioBytes.get() >= 1600, 5000);
			assertEquals(AudioTrack.PLAYSTATE_PLAYING, theApp.m_AudioTrack.getPlayState());

			// 7001 is the Front device's port and 1 the channel; counting before leaving makes the
			// check below look for exactly one new stop.
			int stops = countEvents("stop 7001 1");
			leave(view);
			waitFor("stream stopped", () -> countEvents("stop 7001 1") == stops + 1, 5000);

			// Audio in another format gets a track of its own, and it plays too.
			byte[] stereo = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(2).putInt(16000).putInt(16).putInt(1000).array();
			// The second int, 16000, is the rate the new track is expected to take on.
			theApp.m_LiveViews.get(theApp.m_iCurWindow).m_pAudioSamples.PutSample(1600, new byte[1600], 0, 16, stereo, 0, (byte) 0);
			waitFor("stereo track", () -> theApp.m_AudioTrack.getSampleRate() == 16000, 5000);
			assertEquals(AudioTrack.PLAYSTATE_PLAYING, theApp.m_AudioTrack.getPlayState());
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	/**
	 * 16-byte header (start byte, flags, two zero bytes, channel, extra size, data size), then
	 * extraSize zero bytes, the data and the STREAMETX trailer; dataSize may differ from
	 * data.length to make a bad packet.
	 */
	private static byte[] packet(int stx, int flags, int channel, int extraSize, byte[] data, int dataSize) {
		ByteBuffer packet = ByteBuffer.allocate(16 + extraSize + data.length + Global.STREAMETX.length()).order(ByteOrder.LITTLE_ENDIAN);
		packet.put((byte) stx).put((byte) flags).putShort((short) 0).putInt(channel).putInt(extraSize).putInt(dataSize);
		packet.put(new byte[extraSize]).put(data).put(Global.STREAMETX.getBytes());
		return packet.array();
	}

	@Test
	public void streamPacketsAreCheckedAgainstTheirHeader() {
		// Started only to call ParseDVRServerStream on it.
		TreeActivity tree = start(TreeActivity.class, null);
		Global.TCLIENT_NODE client = new Global.TCLIENT_NODE();
		client.m_pDVR = new Global.TTREENODE();
		// With two channels, channel 1 is accepted below and channel 2 refused.
		client.m_iChannelCount = 2;
		client.m_iIDScreen = 0;
		byte[] data = new byte[40];

		// 16 + 16 + 40 bytes plus the trailer; 0xFE is the start byte the parser accepts.
		byte[] good = packet(0xFE, 0x05, 1, 16, data, data.length);
		assertEquals(0, tree.ParseDVRServerStream(client, 1, good, good.length));
		byte[] badStx = packet(0xFD, 0x05, 1, 16, data, data.length);
		assertEquals(-1, tree.ParseDVRServerStream(client, 1, badStx, badStx.length));
		// The header claims 41 data bytes while 40 are sent, so the packet is refused.
		byte[] badSize = packet(0xFE, 0x05, 1, 16, data, data.length + 1);
		assertEquals(-1, tree.ParseDVRServerStream(client, 1, badSize, badSize.length));
		byte[] badChannel = packet(0xFE, 0x05, 2, 16, data, data.length);
		assertEquals(-1, tree.ParseDVRServerStream(client, 1, badChannel, badChannel.length));

		// A packet flagged as a command carries a command message.
		byte[] command = packet(0xFE, 0x02, 0, 0, ("131075 7 " + Global.ETX).getBytes(), ("131075 7 " + Global.ETX).length());
		assertEquals(0, tree.ParseDVRServerStream(client, 1, command, command.length));
		// The second field of the command, 7, becomes the client's heartbeat interval.
		assertEquals(7, client.m_iHeartbeatInterval);
	}

	private static void put(SamplePool pool, int value, int cbFormat, int fFlags) {
		// A one-byte sample whose byte is value, with cbFormat zero bytes of format data and the
		// given flags.
		pool.PutSample(1, new byte[] { (byte) value }, 0, cbFormat, new byte[cbFormat], 0, (byte) fFlags);
	}

	private static int next(SamplePool pool) {
		SamplePool.TSAMPLE sample = pool.GetSample(new int[2]);
		// -1 when the pool has nothing to give.
		return sample == null ? -1 : sample.m_pBuffer[0];
	}

	// Samples flagged with bit 2 outlive a full pool, in the order they came; the others, with
	// their format data, are dropped, as is all that Clear empties.
	@Test
	public void aFullSamplePoolKeepsFlaggedSamplesInOrder() {
		SamplePool pool = new SamplePool(5, 10);
		put(pool, 9, 0, 0);
		assertEquals(9, next(pool));
		put(pool, 1, 1, 0);
		put(pool, 2, 0, 4);
		put(pool, 3, 1, 0);
		put(pool, 4, 0, 4);
		put(pool, 5, 0, 4);
		put(pool, 6, 0, 0);
		// Of samples 1 to 6, the ones returned are 2, 4, 5 and 6; 1 and 3, which have format data
		// and no flag, are not returned, and the pool is then empty.
		assertEquals(Arrays.asList(2, 4, 5, 6, -1), Arrays.asList(next(pool), next(pool), next(pool), next(pool), next(pool)));

		pool = new SamplePool(2, 10);
		put(pool, 7, 1, 0);
		pool.Clear();
		assertEquals(-1, next(pool));
	}

	// The live stream connection: data without an end marker does not hold up the packets after
	// it, and a connection that the device closes is opened again.
	@Test
	public void liveStreamConnectionRecovers() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		start(TreeActivity.class, null);
		int bufferSize = Global.STMBUFSIZE;
		// A small buffer, so the 10000 bytes without an end marker sent below do not fit in it;
		// restored in the finally.
		Global.STMBUFSIZE = 8192;
		Global.TCLIENT_NODE client = new Global.TCLIENT_NODE();
		client.m_pDVR = new Global.TTREENODE();
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			AtomicInteger connections = new AtomicInteger();
			byte[] heartbeat = packet(0xFE, 0x02, 0, 0, ("131075 7 " + Global.ETX).getBytes(), ("131075 7 " + Global.ETX).length());
			new Thread(() -> {
				try (Socket sock = server.accept()) {
					connections.incrementAndGet();
					OutputStream os = sock.getOutputStream();
					os.write(new byte[10000]);
					os.write(heartbeat);
					os.write(heartbeat);
					sock.shutdownOutput();
					// The second accept is the reconnect; it is closed at once and counted.
					server.accept().close();
					connections.incrementAndGet();
				} catch (IOException e) {
				}
			}).start();
			// PreviewThread connects to this local server instead of a device.
			client.m_addrServer = (InetSocketAddress) server.getLocalSocketAddress();
			client.m_ThreadPreview = new PreviewThread(main, client);
			client.m_ThreadPreview.start();
			waitFor("the packet after the data without end marker", () -> client.m_iHeartbeatInterval == 7, 10000);
			waitFor("the closed connection opened again", () -> connections.get() == 2, 5000);
		} finally {
			Global.STMBUFSIZE = bufferSize;
			// Stopping the looper lets the preview thread end, so it does not outlive the test.
			client.m_handlerPreview.getLooper().quit();
			client.m_ThreadPreview.join(1500);
		}
	}
}
