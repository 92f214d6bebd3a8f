/*
 * Stand-in for the Vuforia AR engine (com.vuforia): a set of trackables; an ObjectTracker tracks
 * the trackables of its active data sets. Trackables can only be added or removed while the set is
 * inactive.
 */
package com.vuforia;

import java.util.ArrayList;
import java.util.List;

public class DataSet {

    /** How many trackables one data set holds. */
    static final int MAX_TRACKABLES = 5;

    final List<Trackable> trackables = new ArrayList<>();
    boolean active;

    DataSet() {
    }

    /** Adds an image target made from the source; null when the set is active or the source null. */
    public Trackable createTrackable(TrackableSource source) {
        if (source == null || active || hasReachedTrackableLimit()) {
            return null;
        }
        ImageTarget target = new ImageTarget(source.name, "", source.width, source.height, source.viewKey);
        trackables.add(target);
        return target;
    }

    public boolean destroy(Trackable trackable) {
        if (active) {
            return false;
        }
        return trackables.remove(trackable);
    }

    public int getNumTrackables() {
        return trackables.size();
    }

    /** Null when there is no trackable at that index. */
    public Trackable getTrackable(int idx) {
        if (idx < 0 || idx >= trackables.size()) {
            return null;
        }
        return trackables.get(idx);
    }

    public boolean hasReachedTrackableLimit() {
        return trackables.size() >= MAX_TRACKABLES;
    }
}
