/*
 * Runs a VuforiaSession that mixes cloud image recognition through the TargetFinder with
 * user-defined targets built by the ImageTargetBuilder. loadDataSet starts the finder and creates
 * and activates an empty data set, and startTracking then starts the tracker and recognition.
 * processFrame runs once per frame. It either moves a freshly built user target into the data set
 * or polls the cloud search results and reports one outcome to the listener. createUserTarget and
 * the next processFrame are linked through the needsReactivation flag, and unloadDataSet tears
 * down the shared dataSet.
 */
package com.uc.alchemy.tracking;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galtelix.roar.vuforia.VuforiaSession;
import com.galtelix.roar.vuforia.data.Metadata;
import com.vuforia.DataSet;
import com.vuforia.ImageTarget;
import com.vuforia.ImageTargetBuilder;
import com.vuforia.ObjectTracker;
import com.vuforia.State;
import com.vuforia.TargetFinder;
import com.vuforia.TargetSearchResult;
import com.vuforia.TrackableSource;
import com.vuforia.Tracker;
import com.vuforia.TrackerManager;

import java.io.IOException;

public class VuforiaObjectTracker extends VuforiaSession {

    public static final String TAG = "a";

    /**
     * Set by loadDataSet to -3 when the finder fails for lack of a network, and to -4 for any
     * other finder failure.
     */
    private int initError;
    /**
     * Set by createUserTarget after a successful build, then consumed and cleared by the next
     * processFrame.
     */
    private boolean needsReactivation;
    /**
     * Created in loadDataSet, given user targets in processFrame, then destroyed and set to null
     * in unloadDataSet.
     */
    private DataSet dataSet;

    @Override
    protected boolean initTracker(Tracker tracker) {
        // Success depends only on whether a tracker was passed in.
        if (tracker == null) {
            Log.d(TAG, "Failed to initialize ObjectTracker.");
            return false;
        } else {
            Log.i(TAG, "Tracker successfully initialized");
            return true;
        }
    }

    @Override
    protected boolean loadDataSet(Tracker tracker) {
        Log.d(TAG, "customLoadTrackersImpl");
        ObjectTracker objectTracker;
        // Class.cast throws ClassCastException when the tracker is not an ObjectTracker.
        objectTracker = ObjectTracker.class.cast(tracker);
        boolean result = true;

        TargetFinder targetFinder = objectTracker.getTargetFinder();
        // If startInit returns false there is no wait, and getInitState alone decides the outcome
        // below.
        if (targetFinder.startInit("YOUR_CLIENT_ACCESS_KEY", "YOUR_CLIENT_SECRET_KEY")) {
            targetFinder.waitUntilInitFinished();
        }

        // For example, with no network the state is INIT_ERROR_NO_NETWORK_CONNECTION, so initError
        // becomes -3 and loading fails.
        int resultCode = targetFinder.getInitState();
        if (resultCode != TargetFinder.INIT_SUCCESS) {
            if (resultCode == TargetFinder.INIT_ERROR_NO_NETWORK_CONNECTION) {
                initError = -3;
            } else {
                initError = -4;
            }

            Log.e(TAG, "Failed to initialize target finder.");
            return false;
        }

        // The data set starts empty, and processFrame adds user targets to it later.
        dataSet = objectTracker.createDataSet();

        if (dataSet == null) {
            Log.d(TAG, "Failed to create a new tracking data.");
            return false;
        }

        if (!objectTracker.activateDataSet(dataSet)) {
            Log.d(TAG, "Failed to activate data set.");
            return false;
        }

        Log.d(TAG, "Successfully loaded and activated data set.");
        return result;
    }

    @Override
    protected boolean startTracking(Tracker tracker) {
        Log.d(TAG, "customStartTrackersImpl");
        if (tracker == null)
            return false;

        ObjectTracker objectTracker = ObjectTracker.class.cast(tracker);
        TargetFinder targetFinder = objectTracker.getTargetFinder();

        // The tracker is started before cloud recognition begins.
        objectTracker.start();
        targetFinder.startRecognition();
        return true;
    }

    @Override
    protected boolean stopTracking(Tracker tracker) {
        Log.d(TAG, "customStopTrackersImpl");
        if (tracker != null) {
            // Stops recognition and clears the trackables that processFrame enabled from search
            // results.
            TargetFinder targetFinder = ObjectTracker.class.cast(tracker).getTargetFinder();

            targetFinder.stop();
            targetFinder.clearTrackables();
        }
        return false;
    }

    @Override
    protected boolean unloadDataSet(Tracker tracker) {
        boolean result = true;
        Log.d(TAG, "customUnloadTrackersData");

        // Class.cast passes a null through, so the null check below covers a missing tracker.
        ObjectTracker objectTracker = ObjectTracker.class.cast(tracker);

        if (dataSet != null && objectTracker != null) {
            // Deactivation is tried only when some data set is active. Destroy is still tried if
            // deactivation fails, and result records either failure.
            if (objectTracker.getActiveDataSet(0) != null) {
                if (!objectTracker.deactivateDataSet(dataSet)) {
                    Log.d(TAG, "Failed to destroy the tracking data set because the data set could not be deactivated.");
                    result = false;
                }
            }

            if (!objectTracker.destroyDataSet(dataSet)) {
                Log.d(TAG, "Failed to destroy the tracking data set.");
                result = false;
            }

            Log.d(TAG, "Successfully destroyed the data set.");
            // Cleared whatever the outcome, so a second unload does nothing.
            dataSet = null;
        }
        return result;
    }

    @Override
    protected boolean deinitTrackers(TrackerManager trackerManager) {

        // A plain cast, so a null from getTracker reaches the null check instead of throwing.
        ObjectTracker objectTracker = (ObjectTracker) trackerManager.getTracker(ObjectTracker.getClassType());
        Log.d(TAG, "DeInitTrackers");
        if (objectTracker != null) {
            ImageTargetBuilder builder = objectTracker.getImageTargetBuilder();
            if (builder != null) {
                // stopScan is called only when the builder reports a frame quality other than
                // NONE.
                if (builder.getFrameQuality() != ImageTargetBuilder.FRAME_QUALITY_NONE) {
                    Log.d(TAG, "low quality");
                    builder.stopScan();
                }
            }
            Log.d(TAG, "high quality");
        }

        // The tracker is deinitialized even when getTracker returned null.
        trackerManager.deinitTracker(ObjectTracker.getClassType());
        return true;
    }

    @Override
    public void processFrame(State state) {

        // True only for the update states -3 and -4, and passed along with onSearchError.
        boolean networkError = false;
        ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());

        // add the freshly built user target to the data set
        if (needsReactivation) {

            // Returns before clearing the flag, so the rebuild is tried again on the next frame.
            if (objectTracker == null) return;

            // the data set has to be inactive while its trackables change
            boolean deactivated = objectTracker.deactivateDataSet(objectTracker.getActiveDataSet(0));
            Log.d(TAG, "isDeativated: " + deactivated);

            // drop the oldest trackable when the data set is full or holds more than one
            if (dataSet.hasReachedTrackableLimit() || dataSet.getNumTrackables() > 1) {
                // Destroys the trackable at index 0. With two trackables one is dropped and the
                // new one makes two again, while with a single one nothing is dropped. So after
                // each rebuild the set holds at most two user targets unless the limit is reached
                // first.
                boolean isDestroy = dataSet.destroy(dataSet.getTrackable(0));
                Log.d(TAG, "isDestroy: " + isDestroy);
            }

            // A null source means no built target is waiting, and the data set is reactivated
            // unchanged.
            TrackableSource source = objectTracker.getImageTargetBuilder().getTrackableSource();
            Log.d(TAG, " source: " + source);
            if (source != null) {

                ImageTarget imageTarget = (ImageTarget) dataSet.createTrackable(source);

                Log.d(TAG, "create trackable: " + imageTarget.getType() + " : " + imageTarget.getName() + " : " + imageTarget.getId());
            }

            // Reactivated whether or not a trackable was added. The flag is cleared even when
            // activation fails.
            boolean activated = objectTracker.activateDataSet(dataSet);
            Log.d(TAG, "activated: " + activated);
            needsReactivation = false;

        } else {

            TargetFinder finder = objectTracker.getTargetFinder();
            // A negative value is an error, UPDATE_RESULTS_AVAILABLE means new results, and any
            // other value leads to checking what the tracker is already following.
            int updateState = finder.updateSearchResults();

            if (updateState < 0) {
                if (updateState == -3 || updateState == -4)
                    networkError = true;
                if (listener != null)
                    listener.onSearchError(updateState, state.getFrame().getTimeStamp(), networkError);

            } else if (updateState == TargetFinder.UPDATE_RESULTS_AVAILABLE) {
                // Only the first search result is looked at.
                if (finder.getResultCount() > 0) {

                    TargetSearchResult result =  finder.getResult(0);

                    // A result with a tracking rating of zero or below is not tracked, and the
                    // frame falls through to onNoTarget.
                    if (result.getTrackingRating() > 0) {
                        finder.enableTracking(result);
                        String targetName = result.getUniqueTargetId();

                        String metaData = result.getMetaData();

                        Metadata targetMetadata = null;
                        // Empty or unparsable metadata leaves targetMetadata null, and the listener is
                        // still called.
                        if (!TextUtils.isEmpty(metaData)) {
                            try {
                                // Metadata ignores unknown JSON fields, so extra keys in the
                                // target's metadata do not cause a failure.
                                targetMetadata = new ObjectMapper().readValue(metaData, Metadata.class);
                            } catch (IOException e) {
                                Log.e(TAG, null, e);
                            }
                        }

                        if (listener != null) {
                            listener.onTargetFound(state, targetName, targetMetadata);
                        }
                        // Returns so that onNoTarget is not also reported for this frame.
                        return;
                    }
                }
            } else {

                // No new search results, so a target the tracker is already following is reported
                // by its id, without metadata.
                if (state.getNumTrackableResults() > 0) {
                    ImageTarget imageTarget = (ImageTarget) state.getTrackableResult(0).getTrackable();
                    String targetName = imageTarget.getUniqueTargetId();

                    if (listener != null) {
                        listener.onTargetFound(state, targetName, null);
                    }
                    return;
                }
            }

            // Reached after a search error, which also sent onSearchError, after results with none
            // trackable, or when nothing is tracked.
            if (listener != null) {
                listener.onNoTarget();
            }
        }
    }

    @Override
    public boolean startUdtTracking() {

        ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        // The start result is only logged, and the method returns true.
        boolean isObjectTrackerStarted = objectTracker.start();

        Log.d(TAG, "startUdtTracking: " + isObjectTrackerStarted);
        return true;
    }

    @Override
    public boolean stopUdtTracking() {

        ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        objectTracker.stop();
        // Deactivates whichever data set is active at index 0 after the tracker stops.
        boolean deactivated = objectTracker.deactivateDataSet(objectTracker.getActiveDataSet(0));
        Log.d(TAG, "isDeativated: " + deactivated);
        Log.d(TAG, "stopUdtTracking");
        return true;
    }

    @Override
    public int getFrameQuality() {

        ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        // NONE is reported when either the tracker or its builder is missing.
        if (objectTracker == null)
            return ImageTargetBuilder.FRAME_QUALITY_NONE;

        ImageTargetBuilder builder = objectTracker.getImageTargetBuilder();
        if (builder != null)
            return builder.getFrameQuality();
        else
            return ImageTargetBuilder.FRAME_QUALITY_NONE;
    }

    @Override
    public boolean createUserTarget(ImageSource source) {

        ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        // With no tracker it returns true without building anything.
        if (objectTracker == null)
            return true;

        ImageTargetBuilder builder = objectTracker.getImageTargetBuilder();
        String name;
        // With no builder it also returns true and leaves needsReactivation unchanged.
        if (builder != null) {

            if (builder.getFrameQuality() == ImageTargetBuilder.FRAME_QUALITY_LOW) {
                Log.d(TAG, "low quality");
            }

            // The name takes the current time, so each build gets a fresh one.
            name = "UserTarget-" + System.currentTimeMillis();
            Log.d(TAG, "TRYING " + name + " : " + source.getTargetWidth());
            // Refused while no scan runs or a build is pending: nothing is built this time.
            if (!builder.build(name, source.getTargetWidth())) {
                return false;
            }

            // The next processFrame takes the builder's trackable source and adds it to dataSet.
            needsReactivation = true;
            // The source is notified only after a build succeeds.
            source.onTargetBuilt();
        }
        return true;
    }

    @Override
    public boolean isQualitySufficient() {

        ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        if (objectTracker != null) {

            ImageTargetBuilder builder = objectTracker.getImageTargetBuilder();
            if (builder != null) {
                Log.d(TAG, "Quality> " + builder.getFrameQuality());
                // Sufficient means strictly above LOW. Both a missing tracker and a missing
                // builder give false.
                return builder.getFrameQuality() > ImageTargetBuilder.FRAME_QUALITY_LOW;
            }
        }
        return false;
    }

    @Override
    public void resetScan() {

        ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        ImageTargetBuilder builder = objectTracker.getImageTargetBuilder();

        if (builder != null) {

            // Any scan that reports a quality is stopped before the restart.
            if (builder.getFrameQuality() != ImageTargetBuilder.FRAME_QUALITY_NONE) {
                builder.stopScan();
                Log.d(TAG, "stopScan for reset");
            }

            // The tracker is stopped before the new scan starts, and nothing here starts it again.
            objectTracker.stop();
            Log.d(TAG, "objectTracker.stop");
            builder.startScan();
            Log.d(TAG, "startScan");
        }
    }
}
