package com.galtelix.roar.vuforia;

import com.vuforia.State;

/**
 * Draws the scene of one frame for VuforiaRenderer, after the video background. It must end the
 * frame with Renderer.getInstance().end().
 */
public interface VuforiaListener {

    /**
     * cameraDirection is the camera the frame comes from (CameraDevice.CAMERA_DIRECTION: 1
     * back, 2 front, whose mirrored image the scene mirrors too).
     */
    void renderFrame(State state, int cameraDirection, float[] projectionMatrix);
}
