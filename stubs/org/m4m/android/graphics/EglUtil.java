/*
 * Stand-in for Intel INDE Media for Mobile (org.m4m): only the members this project calls.
 * Small GL helpers shared by FrameBuffer and FullFrameTexture.
 */
package org.m4m.android.graphics;

import android.opengl.GLES20;

public class EglUtil {
	private static final EglUtil INSTANCE = new EglUtil();

	private EglUtil() {
	}

	public static EglUtil getInstance() {
		return INSTANCE;
	}

	int createProgram(String vertexSource, String fragmentSource) {
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
		GLES20.glLinkProgram(program);
		return program;
	}

	private int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}
}
