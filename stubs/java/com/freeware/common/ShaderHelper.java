// Stand-in for the outside helper com.freeware.common.ShaderHelper: compiles shaders and links
// an OpenGL ES 2.0 program through GLES20, with the members that OpenGLRenderer calls.
package com.freeware.common;

import android.opengl.GLES20;
import android.util.Log;

public class ShaderHelper
{
	private static final String TAG = "ShaderHelper";

	public static int compileShader(int shaderType, String shaderSource)
	{
		int shaderHandle = GLES20.glCreateShader(shaderType);
		if (shaderHandle != 0) {
			GLES20.glShaderSource(shaderHandle, shaderSource);
			GLES20.glCompileShader(shaderHandle);
			int[] compileStatus = new int[1];
			GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
			if (compileStatus[0] == 0) {
				Log.e(TAG, "Error compiling shader: " + GLES20.glGetShaderInfoLog(shaderHandle));
				GLES20.glDeleteShader(shaderHandle);
				shaderHandle = 0;
			}
		}
		if (shaderHandle == 0)
			throw new RuntimeException("Error creating shader.");
		return shaderHandle;
	}

	public static int createAndLinkProgram(int vertexShaderHandle, int fragmentShaderHandle, String[] attributes)
	{
		int programHandle = GLES20.glCreateProgram();
		if (programHandle != 0) {
			GLES20.glAttachShader(programHandle, vertexShaderHandle);
			GLES20.glAttachShader(programHandle, fragmentShaderHandle);
			if (attributes != null) {
				for (int i = 0; i < attributes.length; i++)
					GLES20.glBindAttribLocation(programHandle, i, attributes[i]);
			}
			GLES20.glLinkProgram(programHandle);
			int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
			if (linkStatus[0] == 0) {
				Log.e(TAG, "Error linking program: " + GLES20.glGetProgramInfoLog(programHandle));
				GLES20.glDeleteProgram(programHandle);
				programHandle = 0;
			}
		}
		if (programHandle == 0)
			throw new RuntimeException("Error creating program.");
		return programHandle;
	}
}
