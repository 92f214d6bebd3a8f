/*
 * Stand-in for the Vuforia AR engine (com.vuforia): cloud recognition. While recognition runs, a
 * marker put in view with CameraDevice.showTarget is reported as a search result (rating 5) until
 * it is enabled for tracking; enabled targets are tracked by the ObjectTracker while in view.
 * Init and updates need a network connection (the context given to Vuforia.setInitParameters).
 */
package com.vuforia;

import java.util.ArrayList;
import java.util.List;

public class TargetFinder {

    public static final int INIT_DEFAULT = 0;
    public static final int INIT_RUNNING = 1;
    public static final int INIT_SUCCESS = 2;
    public static final int INIT_ERROR_NO_NETWORK_CONNECTION = -1;

    public static final int UPDATE_NO_MATCH = 0;
    public static final int UPDATE_NO_REQUEST = 1;
    public static final int UPDATE_RESULTS_AVAILABLE = 2;
    public static final int UPDATE_ERROR_NO_NETWORK_CONNECTION = -3;

    /** The rating every recognized marker gets. */
    static final int TRACKING_RATING = 5;

    private int initState = INIT_DEFAULT;
    private boolean recognizing;
    private final List<TargetSearchResult> results = new ArrayList<>();
    final List<ImageTarget> enabledTargets = new ArrayList<>();

    TargetFinder() {
    }

    /** Starts the init; false while it runs or once it succeeded. Any keys are accepted. */
    public boolean startInit(String userAuth, String secretAuth) {
        if (initState == INIT_RUNNING || initState == INIT_SUCCESS) {
            return false;
        }
        initState = INIT_RUNNING;
        return true;
    }

    public void waitUntilInitFinished() {
        if (initState == INIT_RUNNING) {
            initState = Vuforia.isNetworkAvailable() ? INIT_SUCCESS : INIT_ERROR_NO_NETWORK_CONNECTION;
        }
    }

    public int getInitState() {
        return initState;
    }

    public boolean startRecognition() {
        if (initState != INIT_SUCCESS) {
            return false;
        }
        recognizing = true;
        return true;
    }

    public boolean stop() {
        boolean wasRecognizing = recognizing;
        recognizing = false;
        return wasRecognizing;
    }

    /** Looks at the current camera view and returns one of the UPDATE_ codes. */
    public int updateSearchResults() {
        results.clear();
        if (!recognizing) {
            return UPDATE_NO_REQUEST;
        }
        if (!Vuforia.isNetworkAvailable()) {
            return UPDATE_ERROR_NO_NETWORK_CONNECTION;
        }
        String inView = CameraDevice.getTargetInView();
        if (inView == null || isEnabled(inView)) {
            return UPDATE_NO_MATCH;
        }
        results.add(new TargetSearchResult(inView, CameraDevice.getMetaDataInView(), TRACKING_RATING));
        return UPDATE_RESULTS_AVAILABLE;
    }

    public int getResultCount() {
        return results.size();
    }

    /** Null when there is no result at that index. */
    public TargetSearchResult getResult(int idx) {
        if (idx < 0 || idx >= results.size()) {
            return null;
        }
        return results.get(idx);
    }

    /** Enables the result's target for tracking; null for a result that cannot be tracked. */
    public ImageTarget enableTracking(TargetSearchResult result) {
        if (result == null || result.getTrackingRating() == 0) {
            return null;
        }
        String id = result.getUniqueTargetId();
        ImageTarget target = new ImageTarget(id, id, CameraDevice.MARKER_WIDTH, CameraDevice.MARKER_HEIGHT, id);
        enabledTargets.add(target);
        return target;
    }

    public boolean clearTrackables() {
        enabledTargets.clear();
        return true;
    }

    private boolean isEnabled(String uniqueTargetId) {
        for (ImageTarget target : enabledTargets) {
            if (uniqueTargetId.equals(target.getUniqueTargetId())) {
                return true;
            }
        }
        return false;
    }
}
