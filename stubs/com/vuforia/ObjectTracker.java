/*
 * Stand-in for the Vuforia AR engine (com.vuforia): tracks image targets, the trackables of its
 * active data sets and the cloud targets its TargetFinder enabled, while they are in the camera's
 * view.
 */
package com.vuforia;

import java.util.ArrayList;
import java.util.List;

public class ObjectTracker extends Tracker {

    private static final Type TYPE = new Type("ObjectTracker");

    private final List<DataSet> dataSets = new ArrayList<>();
    private final List<DataSet> activeDataSets = new ArrayList<>();
    private final ImageTargetBuilder imageTargetBuilder = new ImageTargetBuilder();
    private final TargetFinder targetFinder = new TargetFinder();

    ObjectTracker() {
    }

    public static Type getClassType() {
        return TYPE;
    }

    public DataSet createDataSet() {
        DataSet dataSet = new DataSet();
        dataSets.add(dataSet);
        return dataSet;
    }

    /** False for an active or unknown data set. */
    public boolean destroyDataSet(DataSet dataSet) {
        if (dataSet == null || dataSet.active) {
            return false;
        }
        return dataSets.remove(dataSet);
    }

    public boolean activateDataSet(DataSet dataSet) {
        if (dataSet == null || dataSet.active || !dataSets.contains(dataSet)) {
            return false;
        }
        dataSet.active = true;
        activeDataSets.add(dataSet);
        return true;
    }

    public boolean deactivateDataSet(DataSet dataSet) {
        if (dataSet == null || !dataSet.active) {
            return false;
        }
        dataSet.active = false;
        activeDataSets.remove(dataSet);
        return true;
    }

    /** Null when there is no active data set at that index. */
    public DataSet getActiveDataSet(int idx) {
        if (idx < 0 || idx >= activeDataSets.size()) {
            return null;
        }
        return activeDataSets.get(idx);
    }

    public ImageTargetBuilder getImageTargetBuilder() {
        return imageTargetBuilder;
    }

    public TargetFinder getTargetFinder() {
        return targetFinder;
    }

    /** Adds a result for every target that is seen in the current view, cloud targets first. */
    void collectResults(String viewKey, Matrix34F pose, List<TrackableResult> out) {
        if (!isStarted()) {
            return;
        }
        for (ImageTarget target : targetFinder.enabledTargets) {
            if (target.viewKey.equals(viewKey)) {
                out.add(new TrackableResult(target, pose));
            }
        }
        for (DataSet dataSet : activeDataSets) {
            for (Trackable trackable : dataSet.trackables) {
                String key = ((ImageTarget) trackable).viewKey;
                if (key == null ? viewKey == null : key.equals(viewKey)) {
                    out.add(new TrackableResult(trackable, pose));
                }
            }
        }
    }
}
