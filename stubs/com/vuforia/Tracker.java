/*
 * Stand-in for the Vuforia AR engine (com.vuforia): a tracker that can be started and stopped.
 */
package com.vuforia;

public abstract class Tracker {

    private boolean started;

    public boolean start() {
        started = true;
        return true;
    }

    public void stop() {
        started = false;
    }

    boolean isStarted() {
        return started;
    }
}
