package com.galtelix.roar.vuforia;

/**
 * A failed step of the engine's lifecycle (init, trackers, camera), with a message for the user.
 */
public class VuforiaApplicationException extends Exception {

    private final String errorMessage;

    public VuforiaApplicationException(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
