/*
 * Builds the session that the tracking code uses, an object tracker.
 */
package com.uc.alchemy.tracking;

import com.galtelix.roar.vuforia.VuforiaSession;

public class TrackerFactory {

    public static VuforiaSession createTracker()
    {
        return new VuforiaObjectTracker();
    }
}
