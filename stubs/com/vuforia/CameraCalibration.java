/*
 * Stand-in for the Vuforia AR engine (com.vuforia): the camera's intrinsics (frame size, focal
 * length in pixels, principal point at the frame's centre), read by Tool.getProjectionGL.
 */
package com.vuforia;

public class CameraCalibration {

    final float width;
    final float height;
    final float focalX;
    final float focalY;

    CameraCalibration(float width, float height, float focalX, float focalY) {
        this.width = width;
        this.height = height;
        this.focalX = focalX;
        this.focalY = focalY;
    }
}
