/*
 * Stand-in for the Vuforia AR engine (com.vuforia): one cloud recognition result.
 */
package com.vuforia;

public class TargetSearchResult {

    private final String uniqueTargetId;
    private final String metaData;
    private final int trackingRating;

    TargetSearchResult(String uniqueTargetId, String metaData, int trackingRating) {
        this.uniqueTargetId = uniqueTargetId;
        this.metaData = metaData;
        this.trackingRating = trackingRating;
    }

    public String getUniqueTargetId() {
        return uniqueTargetId;
    }

    public String getMetaData() {
        return metaData;
    }

    /** 0 to 5; 0 means the target cannot be tracked. */
    public int getTrackingRating() {
        return trackingRating;
    }
}
