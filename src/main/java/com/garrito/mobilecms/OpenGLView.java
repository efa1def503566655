/*
 * OpenGL ES 2.0 surface that draws packed RGB frames through OpenGLRenderer and keeps a copy of
 * the newest frame so Capture can save it as a JPEG. DrawFrame and Capture both synchronize on the
 * view, so a capture never reads a half-copied frame.
 */
package com.garrito.mobilecms;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.garrito.common.OpenGLRenderer;

import java.io.FileOutputStream;
import java.io.IOException;

public class OpenGLView extends GLSurfaceView {
	
	private OpenGLRenderer m_OpenGLRenderer = null;
	// The last frame drawn (packed RGB), kept for Capture
	int m_iFrameWidth = 0;
	int m_iFrameHeight = 0;
	byte[] m_abyFrame = null;
    
	public OpenGLView(Context context) {
		super(context);
		setEGLContextClientVersion(2);
		m_OpenGLRenderer = new OpenGLRenderer(context);
		setRenderer(m_OpenGLRenderer);
	}

	public OpenGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
		setEGLContextClientVersion(2);
		m_OpenGLRenderer = new OpenGLRenderer(context);
		setRenderer(m_OpenGLRenderer);
		// Only this constructor switches to drawing on request. The single-argument constructor
		// keeps the default continuous mode.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
	
	public void DrawFrame(int width, int height, byte[] abyBuffer) {
		synchronized (this) {
			// The copy buffer is reallocated only when the frame size changes. abyBuffer must hold
			// at least width * height * 3 bytes, or the copy throws.
			if (null == m_abyFrame || m_abyFrame.length != width * height * 3) {
				m_abyFrame = new byte[width * height * 3];
			}
			System.arraycopy(abyBuffer, 0, m_abyFrame, 0, m_abyFrame.length);
			m_iFrameWidth = width;
			m_iFrameHeight = height;
		}
		if (null != m_OpenGLRenderer) {
			m_OpenGLRenderer.DrawRGBFrame(width, height, abyBuffer);
			requestRender();
		}
	}
	
	// Saves the last frame drawn as a JPEG file; false when no frame came yet.
	public boolean Capture(String strFile) {
		Bitmap bitmap;
		synchronized (this) {
			if (null == m_abyFrame) {
				return false;
			}
			int[] pixels = new int[m_iFrameWidth * m_iFrameHeight];
			for (int i = 0; i < pixels.length; i++) {
				// Each RGB triple becomes an opaque ARGB pixel: the bytes 0x12, 0x34, 0x56 give
				// 0xFF123456.
				pixels[i] = 0xFF000000 | (m_abyFrame[3*i] & 0xFF) << 16 | (m_abyFrame[3*i+1] & 0xFF) << 8 | (m_abyFrame[3*i+2] & 0xFF);
			}
			bitmap = Bitmap.createBitmap(pixels, m_iFrameWidth, m_iFrameHeight, Bitmap.Config.ARGB_8888);
		}
		try {
			// Compressing and writing the file happen outside the lock, so a slow write does not
			// block DrawFrame.
			FileOutputStream fos = new FileOutputStream(strFile);
			boolean bDone = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
			return bDone;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
