package com.galtelix.roar.vuforia;

import android.util.Log;

import com.galtelix.roar.vuforia.data.Metadata;
import com.vuforia.ObjectTracker;
import com.vuforia.State;
import com.vuforia.Tracker;
import com.vuforia.TrackerManager;

/**
 * One AR session on the engine that VuforiaConfig runs. Subclasses fill the tracker hooks and
 * look at every camera frame in processFrame, reporting what they find to listener; the session
 * turns that into Callback calls: a target found, lost once after getFrameCount() frames without
 * it, and search errors. While the target is held (pin mode) nothing is reported.
 */
public abstract class VuforiaSession implements VuforiaHelper {
    private static final String TAG = "VuforiaSession";

    public static final int STATE_IDLE = 0;
    public static final int STATE_TRACKING = 1;
    public static final int STATE_TARGET_FOUND = 2;
    public static final int STATE_TARGET_HELD = 3;

    /**
     * What the host hears of the engine and of the targets.
     */
    public interface Callback {
        void onTargetFound(State state, String itemId, Metadata metadata);

        void onTargetLost();

        /** The engine is up: the host creates its GL view and renderer. */
        void onSurfaceReady();

        /** How many frames without the target make it lost. */
        int getFrameCount();

        /** The trackers are loaded: the host shows the GL view and starts the tracker. */
        void onVuforiaReady();

        void onInitError(String errorMessage);

        /** A search error: its code, the frame's time stamp in seconds, and whether it is a network error. */
        void onSearchError(int errorCode, double timeStamp, boolean networkError);

        /** The camera was started. */
        void onCameraStateChanged();
    }

    /**
     * The image a user target is built from: its width in scene units, and what to do once the
     * target is built.
     */
    public interface ImageSource {
        float getTargetWidth();

        void onTargetBuilt();
    }

    /**
     * What processFrame reports about each frame.
     */
    protected interface TargetListener {
        void onTargetFound(State state, String targetName, Metadata metadata);

        void onNoTarget();

        void onSearchError(int errorCode, double timeStamp, boolean networkError);
    }

    private Callback callback;
    private ImageSource imageSource;
    private boolean tracking;
    private boolean targetFound;
    private boolean held;
    private int missedFrames;

    protected final TargetListener listener = new TargetListener() {
        @Override
        public void onTargetFound(State state, String targetName, Metadata metadata) {
            missedFrames = 0;
            if (held) return;
            targetFound = true;
            if (callback != null) {
                callback.onTargetFound(state, targetName, metadata);
            }
        }

        @Override
        public void onNoTarget() {
            if (held || !targetFound) return;
            missedFrames++;
            if (callback == null || missedFrames > callback.getFrameCount()) {
                targetFound = false;
                missedFrames = 0;
                if (callback != null) {
                    callback.onTargetLost();
                }
            }
        }

        @Override
        public void onSearchError(int errorCode, double timeStamp, boolean networkError) {
            Log.d(TAG, "search error " + errorCode);
            if (callback != null) {
                callback.onSearchError(errorCode, timeStamp, networkError);
            }
        }
    };

    protected abstract boolean initTracker(Tracker tracker);

    protected abstract boolean loadDataSet(Tracker tracker);

    protected abstract boolean startTracking(Tracker tracker);

    protected abstract boolean stopTracking(Tracker tracker);

    protected abstract boolean unloadDataSet(Tracker tracker);

    protected abstract boolean deinitTrackers(TrackerManager trackerManager);

    /** Called with every camera frame while the engine runs. */
    public abstract void processFrame(State state);

    public abstract boolean startUdtTracking();

    public abstract boolean stopUdtTracking();

    public abstract int getFrameQuality();

    public abstract boolean createUserTarget(ImageSource source);

    public abstract boolean isQualitySufficient();

    public abstract void resetScan();

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Starts recognizing targets; does nothing before the engine is up. */
    public void startTracking() {
        if (startTracking(getTracker())) {
            tracking = true;
        }
    }

    public void stopTracking() {
        stopTracking(getTracker());
        tracking = false;
    }

    /** Pins the content: tracking of user targets stops and no target is reported until released. */
    public void holdTarget() {
        held = true;
        stopUdtTracking();
    }

    public void releaseTarget() {
        held = false;
        missedFrames = 0;
    }

    public void handleInitError(VuforiaApplicationException exception) {
        Log.e(TAG, exception.getErrorMessage());
        if (callback != null) {
            callback.onInitError(exception.getErrorMessage());
        }
    }

    public int getState() {
        if (held) return STATE_TARGET_HELD;
        if (targetFound) return STATE_TARGET_FOUND;
        if (tracking) return STATE_TRACKING;
        return STATE_IDLE;
    }

    /** True until the host has given its renderer as the image source of user targets. */
    public boolean isRendererRequired() {
        return imageSource == null;
    }

    public void setRenderer(ImageSource imageSource) {
        this.imageSource = imageSource;
    }

    /**
     * Builds a user target from the current camera frame through the renderer given in
     * setRenderer, if the frame is good enough.
     */
    public boolean buildUserTarget() {
        if (imageSource == null || !isQualitySufficient()) {
            return false;
        }
        return createUserTarget(imageSource);
    }

    @Override
    public void initialize() {
        resetScan();
    }

    @Override
    public void resetTarget() {
        startUdtTracking();
    }

    Tracker getTracker() {
        return TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
    }

    void onSurfaceReady() {
        if (callback != null) {
            callback.onSurfaceReady();
        }
    }

    void onVuforiaReady() {
        if (callback != null) {
            callback.onVuforiaReady();
        }
    }

    void onCameraStarted() {
        if (callback != null) {
            callback.onCameraStateChanged();
        }
    }

    /** A new engine run: nothing tracked or held, and the host's new renderer is still to come. */
    void reset() {
        imageSource = null;
        tracking = false;
        targetFound = false;
        held = false;
        missedFrames = 0;
    }
}
