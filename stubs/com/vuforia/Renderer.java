/*
 * Stand-in for the Vuforia AR engine (com.vuforia): the engine's side of drawing a frame.
 * begin() returns the State of the latest camera frame. The stand-in's camera has no image, so
 * bindVideoBackground binds a black 1x1 texture in its place.
 */
package com.vuforia;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.Collections;

public class Renderer {

    private static final Renderer INSTANCE = new Renderer();

    private State state = new State(new Frame(0), Collections.<TrackableResult>emptyList());
    private VideoBackgroundConfig config = new VideoBackgroundConfig();
    private int backgroundTexture;

    private Renderer() {
    }

    public static Renderer getInstance() {
        return INSTANCE;
    }

    /** Starts drawing a frame; the State of the latest camera frame. */
    public synchronized State begin() {
        return state;
    }

    public void end() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public synchronized VideoBackgroundConfig getVideoBackgroundConfig() {
        return config;
    }

    public synchronized void setVideoBackgroundConfig(VideoBackgroundConfig config) {
        this.config = config;
    }

    /** Binds the camera image to the texture unit; false while the video background is disabled. */
    public boolean bindVideoBackground(int unit) {
        if (!getVideoBackgroundConfig().getEnabled()) {
            return false;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        if (backgroundTexture == 0) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            backgroundTexture = textures[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, backgroundTexture);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1, 1, 0, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, ByteBuffer.allocateDirect(4));
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, backgroundTexture);
        return true;
    }

    synchronized void setState(State state) {
        this.state = state;
    }

    void onSurfaceCreated() {
        backgroundTexture = 0;
    }

    /** A video background without a size fills the surface. */
    synchronized void onSurfaceChanged(int width, int height) {
        int[] size = config.getSize().getData();
        if (size[0] == 0 || size[1] == 0) {
            config.setSize(new Vec2I(width, height));
        }
    }
}
