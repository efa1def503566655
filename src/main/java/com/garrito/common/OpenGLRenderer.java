package com.garrito.common;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.freeware.common.ShaderHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// OpenGL ES 2.0 Renderer
public class OpenGLRenderer implements GLSurfaceView.Renderer 
{
	private Context m_Context;
	
	private static final int SIZEOF_FLOAT = 4; ///< size of a float when cast to bytes
	
	private static final int VERTICES_XYZ_OFFSET = 0; ///< the offset within a record to the XY values
	/**
	 * Offsets count floats, not bytes, because they are applied with FloatBuffer.position.
	 */
	private static final int VERTICES_ST_OFFSET = 2; ///< the offset within a record to the ST values
	/**
	 * Each record holds x, y, s, t, so the stride is 4 floats times 4 bytes, which is 16 bytes.
	 */
	private static final int VERTICES_STRIDE = (2 + 2) * SIZEOF_FLOAT; ///< the byte distance between consecutive records

	private static final int NUMOF_VERTICES = 4; ///< number of vertices in vertex array
	
	// x y, s t
	private final float vertices[] = { 	-1.0f, 1.0f, 0.0f, 0,
							 				-1.0f, -1.0f, 0.0f, 1,
													1.0f, -1.0f, 1, 1,
													1.0f, 1.0f, 1, 0 };

	// vertex/fragment shader code................................................
	private final String vertexShaderCode = 
    "attribute vec4 aPosition;              \n" +
    "attribute vec2 aTextureCoord;          \n" +
    "varying vec2 vTextureCoord;            \n" +
    "void main() {                          \n" +
    "  gl_Position = aPosition;             \n" +
    "  vTextureCoord = aTextureCoord;       \n" +
    "}";

	private final String fragmentShaderCode = 
    "precision mediump float;               \n" +
    "uniform sampler2D uTexture;            \n" +
    "varying vec2 vTextureCoord;            \n" +
	"void main() {                          \n" +
    "  gl_FragColor = texture2D(uTexture, vTextureCoord);\n" +
    "}\n";

	private FloatBuffer verticesBuffer;
	private int[] m_Textures;
	
	private ByteBuffer m_pixelsBuffer = null;
	private int m_dwBufferSize = 0;
	private int m_dwWidth = 0;
	private int m_dwHeight = 0;
	private boolean m_bInited = false;
	
	/** The OpenGL Program object */
	private int m_Program;
	private int m_PositionHandle;
	private int m_TextureHandle;
	
	private static String TAG = "OpenGLRenderer";
	
	public OpenGLRenderer(Context _context)
	{
		m_Context = _context;
		// Starts with a 640x480 RGB buffer, 3 bytes per pixel, which is 921600 bytes, so frames up
		// to that size need no reallocation.
		m_pixelsBuffer = ByteBuffer.allocateDirect(640*480*3 );
		
		m_dwWidth = (m_pixelsBuffer != null)?640:0;
		m_dwHeight = (m_pixelsBuffer != null)?480:0;
		m_dwBufferSize = 640*480*3;
		
		m_Textures = new int[1];
		
		// init the buffer object that holds the vertices
		verticesBuffer = ByteBuffer.allocateDirect( vertices.length * SIZEOF_FLOAT )
			.order(ByteOrder.nativeOrder()).asFloatBuffer();
		verticesBuffer.put(vertices).position(0);
	}

	/* (non-Javadoc)
	 * @see android.opengl.GLSurfaceView$Renderer#onDrawFrame(javax.microedition.khronos.opengles.GL10)
	 */
	@Override
	public void onDrawFrame(GL10 glUnused) 
	{
		// DrawRGBFrame clears this flag when the frame size changes, so the texture is rebuilt
		// here on the GL thread at the new size.
		if (!m_bInited) {
			m_bInited = CreateOffScreenRGBSurface(m_dwWidth, m_dwHeight);
		}
		
		if (!m_bInited || m_pixelsBuffer == null) {
			return;
		}
		
		// Clear depth buffer and color buffer.
		GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
		
		// bind texture
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_Textures[0]);		
		
		// upload m_pixelsBuffer to texture
		GLES20.glTexSubImage2D(
				GLES20.GL_TEXTURE_2D, 
				0, 
				0,
				0,
				m_dwWidth,
				m_dwHeight,
				GLES20.GL_RGB,
				GLES20.GL_UNSIGNED_BYTE,
				m_pixelsBuffer );
		
		// put parameter
		verticesBuffer.position(VERTICES_XYZ_OFFSET);
		// Only 2 components are read per position even though aPosition is a vec4; GL fills z and
		// w with 0 and 1.
		GLES20.glVertexAttribPointer(m_PositionHandle, 2,
				GLES20.GL_FLOAT, false,
				VERTICES_STRIDE, verticesBuffer);		
		GLES20.glEnableVertexAttribArray(m_PositionHandle);
		
		verticesBuffer.position(VERTICES_ST_OFFSET);
		GLES20.glVertexAttribPointer(m_TextureHandle, 2,
				GLES20.GL_FLOAT, false,
				VERTICES_STRIDE, verticesBuffer);		
		GLES20.glEnableVertexAttribArray(m_TextureHandle);
		
		// draw
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, NUMOF_VERTICES);
	}
	
	public void DrawRGBFrame(int dwWidth, int dwHeight, byte[] pbyRGB)
	{
		// Packed RGB with no row padding, e.g. 320x240 gives 230400 bytes.
		int dwRGBSize = dwWidth * dwHeight * 3;
		
		// if size changed, realloc pixel buffer
		if (m_dwWidth != dwWidth || m_dwHeight != dwHeight)
		{
			// reset flag
			m_bInited = false;

			// check buffer length
			if (m_dwBufferSize < dwRGBSize)
			{
				// realloc pixel buffer
				m_pixelsBuffer = ByteBuffer.allocateDirect(dwRGBSize);
				// The buffer only ever grows; a smaller frame reuses the larger buffer, and
				// m_dwBufferSize keeps its capacity.
				m_dwBufferSize = (m_pixelsBuffer != null)?dwRGBSize:0;
			}

			// check dimension
			m_dwWidth = (m_pixelsBuffer != null)?dwWidth:0;
			m_dwHeight = (m_pixelsBuffer != null)?dwHeight:0;
		}

		// update pixel buffer
		// clear buffer
		if (m_pixelsBuffer != null) 
		{
			m_pixelsBuffer.clear();
			// pbyRGB must fit in the remaining capacity, or put throws BufferOverflowException;
			// flip then limits reading to the bytes written.
			m_pixelsBuffer.put(pbyRGB);
			m_pixelsBuffer.flip();
		}
	}

	/* (non-Javadoc)
	 * @see android.opengl.GLSurfaceView$Renderer#onSurfaceChanged(javax.microedition.khronos.opengles.GL10, int, int)
	 */
	@Override
	public void onSurfaceChanged(GL10 glUnused, int width, int height) 
	{
		Log.i(TAG, "onSurfaceChanged");

		// viewport
		GLES20.glViewport(0, 0, width, height);
	}

	/* (non-Javadoc)
	 * @see android.opengl.GLSurfaceView$Renderer#onSurfaceCreated(javax.microedition.khronos.opengles.GL10, javax.microedition.khronos.egl.EGLConfig)
	 */
	@Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) 
	{
		Log.i(TAG, "onSurfaceCreated");
		
		// create shader
		int vertexShaderHandle = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
		int fragShaderHandle = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
	    
		// create and link program
		m_Program = ShaderHelper.createAndLinkProgram(vertexShaderHandle, fragShaderHandle,
				new String[] { "aPosition", "aTextureCoord" } );

		// get handle of position and texture coordinate
		m_PositionHandle = GLES20.glGetAttribLocation(m_Program, "aPosition");
		m_TextureHandle = GLES20.glGetAttribLocation(m_Program, "aTextureCoord");
		
		// create the texture that receives the RGB frames
		m_bInited = CreateOffScreenRGBSurface(m_dwWidth, m_dwHeight);
		
		// Set the background frame color
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f); // black
		
		// Use the program
		GLES20.glUseProgram(m_Program);
	}
	
	private boolean CreateOffScreenRGBSurface(int dwCaptureWidth, int dwCaptureHeight)
	{
		// if we've already set up a texture before, delete it now.
		GLES20.glDeleteTextures( 1, IntBuffer.wrap(m_Textures) );

		// gen a texture object
		GLES20.glGenTextures(1, m_Textures, 0);
		
		// check that the texture was generated
		if (m_Textures[0] == 0) {
			// A zero name means no texture exists, and drawing would sample nothing.
			throw new RuntimeException("Error loading texture.");
		}
				
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_Textures[0]);
		
		// Create nearest filtered texture
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
				GLES20.GL_NEAREST);
		
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
				GLES20.GL_NEAREST);
		
		// clamp texture coordinates to the edge
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
				GLES20.GL_CLAMP_TO_EDGE);
		
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
				GLES20.GL_CLAMP_TO_EDGE);
		
		// allocate the texture storage
		GLES20.glTexImage2D(
			GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, 
			dwCaptureWidth, dwCaptureHeight, 0, 
			GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, null);
		
		// This sets blue, but onSurfaceCreated resets it to black afterwards; a rebuild from
		// onDrawFrame leaves it blue.
		GLES20.glClearColor (0.0f, 0.0f, 1.0f, 1.0f);
		
		return true;
	}
}
