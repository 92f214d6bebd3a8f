package com.galtelix.roar.vuforia;

import com.vuforia.State;

/**
 * Draws the scene of one frame for VuforiaRenderer, after the video background. It must end the
 * frame with Renderer.getInstance().end().
 */
public interface VuforiaListener {

    /**
     * layer is the view being drawn: 0 for a single view, 1 and 2 for the left and right view of
     * a stereo renderer.
     */
    void renderFrame(State state, int layer, float[] projectionMatrix);
}
