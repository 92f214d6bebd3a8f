/*
 * Stand-in for the Vuforia AR engine (com.vuforia): one camera frame.
 */
package com.vuforia;

public class Frame {

    private final double timeStamp;

    Frame(double timeStamp) {
        this.timeStamp = timeStamp;
    }

    /** Seconds since the camera started. */
    public double getTimeStamp() {
        return timeStamp;
    }
}
