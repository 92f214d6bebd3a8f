/*
 * Stand-in for the Vuforia AR engine (com.vuforia): one tracked trackable in a frame, with its
 * pose relative to the camera.
 */
package com.vuforia;

public class TrackableResult {

    private final Trackable trackable;
    private final Matrix34F pose;

    TrackableResult(Trackable trackable, Matrix34F pose) {
        this.trackable = trackable;
        this.pose = pose;
    }

    public Trackable getTrackable() {
        return trackable;
    }

    public Matrix34F getPose() {
        return pose;
    }
}
