/*
 * Stand-in for the Vuforia AR engine (com.vuforia): creates and holds the engine's trackers (the
 * stand-in has the ObjectTracker only).
 */
package com.vuforia;

public class TrackerManager {

    private static final TrackerManager INSTANCE = new TrackerManager();

    private ObjectTracker objectTracker;

    private TrackerManager() {
    }

    public static TrackerManager getInstance() {
        return INSTANCE;
    }

    /** Creates the tracker of that type, or returns the one already there; null for other types. */
    public Tracker initTracker(Type type) {
        if (type != ObjectTracker.getClassType() || !Vuforia.isInitialized()) {
            return null;
        }
        if (objectTracker == null) {
            objectTracker = new ObjectTracker();
        }
        return objectTracker;
    }

    /** Null until initTracker. */
    public Tracker getTracker(Type type) {
        return type == ObjectTracker.getClassType() ? objectTracker : null;
    }

    public boolean deinitTracker(Type type) {
        if (type != ObjectTracker.getClassType() || objectTracker == null) {
            return false;
        }
        objectTracker = null;
        return true;
    }
}
