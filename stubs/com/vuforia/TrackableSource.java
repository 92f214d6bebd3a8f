/*
 * Stand-in for the Vuforia AR engine (com.vuforia): what ImageTargetBuilder built from a camera
 * frame, ready to be added to a DataSet.
 */
package com.vuforia;

public class TrackableSource {

    final String name;
    final float width;
    final float height;
    final String viewKey;

    TrackableSource(String name, float width, float height, String viewKey) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.viewKey = viewKey;
    }
}
