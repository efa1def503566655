/*
 * Checks LibavCoder on one MJPEG frame: a solid-colour JPEG made with ImageIO is decoded under
 * decoder id 7, its size and centre colour are compared with what was drawn, and then decoding
 * into a too-small buffer, decoding bytes that are no frame, and decoding after
 * UninitializeDecoder are each expected to return non-zero.
 */
package com.garrito.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibavCoderTest {

	/**
	 * Encodes a width by height image filled with one colour as JPEG bytes.
	 */
	private static byte[] jpeg(int width, int height, Color color) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D graphics = image.createGraphics();
		graphics.setColor(color);
		graphics.fillRect(0, 0, width, height);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	@Test
	public void decodesAnMjpegFrameToRgb() throws Exception {
		LibavCoder coder = new LibavCoder();
		int id = 7;
		assertEquals(0, coder.InitializeDecoder(id, NZSDK.NZ_SDK_CodecID2LibavCodecID(NZSDK.NZ_SDK_CODEC_ID_MJPEG)));
		byte[] frame = jpeg(64, 48, new Color(0x20, 0x40, 0xE0));
		// Three bytes per pixel: 64 * 48 * 3 = 9216 bytes.
		byte[] rgb = new byte[64 * 48 * 3];
		int[] width = new int[1], height = new int[1];
		assertEquals(0, coder.DecodeFrame(id, frame, frame.length, rgb, rgb.length, width, height));
		assertEquals(64, width[0]);
		assertEquals(48, height[0]);
		// Row 24, column 32: (24 * 64 + 32) * 3 = 4704, the first byte of the centre pixel.
		int center = (24 * 64 + 32) * 3;
		// Each channel may differ by up to 11, allowing for JPEG's lossy encoding.
		assertTrue(Math.abs((rgb[center] & 0xFF) - 0x20) < 12);
		assertTrue(Math.abs((rgb[center + 1] & 0xFF) - 0x40) < 12);
		assertTrue(Math.abs((rgb[center + 2] & 0xFF) - 0xE0) < 12);

		// An output buffer too small for the frame, and data that is no frame, are refused.
		assertNotEquals(0, coder.DecodeFrame(id, frame, frame.length, new byte[100], 100, width, height));
		byte[] garbage = new byte[500];
		assertNotEquals(0, coder.DecodeFrame(id, garbage, garbage.length, rgb, rgb.length, width, height));
		assertEquals(0, coder.UninitializeDecoder(id));
		// Once the id is uninitialized, the same good frame is refused.
		assertNotEquals(0, coder.DecodeFrame(id, frame, frame.length, rgb, rgb.length, width, height));
	}
}
