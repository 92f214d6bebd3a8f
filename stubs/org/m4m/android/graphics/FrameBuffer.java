/*
 * Stand-in for Intel INDE Media for Mobile (org.m4m): only the members this project calls.
 * An offscreen GL framebuffer with a color texture and a depth buffer of the given resolution.
 */
package org.m4m.android.graphics;

import android.opengl.GLES20;

import org.m4m.domain.Resolution;

public class FrameBuffer {
	private final int[] framebuffer = new int[1];
	private final int[] texture = new int[1];
	private final int[] depthBuffer = new int[1];
	private final int[] savedViewport = new int[4];
	private Resolution resolution;

	public FrameBuffer(EglUtil eglUtil) {
	}

	/** Call on the GL thread; (re)creates the buffers at this size. */
	public void setResolution(Resolution resolution) {
		this.resolution = resolution;
		if (framebuffer[0] != 0) {
			GLES20.glDeleteFramebuffers(1, framebuffer, 0);
			GLES20.glDeleteTextures(1, texture, 0);
			GLES20.glDeleteRenderbuffers(1, depthBuffer, 0);
		}
		GLES20.glGenTextures(1, texture, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, resolution.width(), resolution.height(), 0,
				GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

		GLES20.glGenRenderbuffers(1, depthBuffer, 0);
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthBuffer[0]);
		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, resolution.width(), resolution.height());

		GLES20.glGenFramebuffers(1, framebuffer, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture[0], 0);
		GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthBuffer[0]);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	public int getTexture() {
		return texture[0];
	}

	/** Draws after this go into the texture, until unbind(). */
	public void bind() {
		GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
		GLES20.glViewport(0, 0, resolution.width(), resolution.height());
	}

	public void unbind() {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3]);
	}
}
