package com.galtelix.roar.vuforia;

/**
 * What the renderer asks of the session while the content is pinned: initialize starts scanning
 * the camera frame for a user target, resetTarget starts tracking the target just built.
 */
public interface VuforiaHelper {

    void initialize();

    void resetTarget();
}
