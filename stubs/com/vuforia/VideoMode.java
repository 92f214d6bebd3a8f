/*
 * Stand-in for the Vuforia AR engine (com.vuforia): the camera's video mode (frame size and
 * frame rate).
 */
package com.vuforia;

public class VideoMode {

    private final int width;
    private final int height;
    private final float framerate;

    VideoMode(int width, int height, float framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getFramerate() {
        return framerate;
    }
}
