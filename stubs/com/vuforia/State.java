/*
 * Stand-in for the Vuforia AR engine (com.vuforia): what the engine knows about one camera frame,
 * the frame and the trackables tracked in it.
 */
package com.vuforia;

import java.util.ArrayList;
import java.util.List;

public class State {

    private final Frame frame;
    private final List<TrackableResult> results;

    State(Frame frame, List<TrackableResult> results) {
        this.frame = frame;
        this.results = new ArrayList<>(results);
    }

    public Frame getFrame() {
        return frame;
    }

    public int getNumTrackableResults() {
        return results.size();
    }

    /** Null when there is no result at that index. */
    public TrackableResult getTrackableResult(int idx) {
        if (idx < 0 || idx >= results.size()) {
            return null;
        }
        return results.get(idx);
    }
}
