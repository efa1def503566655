package com.garrito.mobilecms;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.garrito.common.OpenGLRenderer;

public class OpenGLView extends GLSurfaceView {
	
	private OpenGLRenderer m_OpenGLRenderer = null;
    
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
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
	
	public void DrawFrame(int width, int height, byte[] abyBuffer) {
		if (null != m_OpenGLRenderer) {
			m_OpenGLRenderer.DrawRGBFrame(width, height, abyBuffer);
			requestRender();
		}
	}
}
