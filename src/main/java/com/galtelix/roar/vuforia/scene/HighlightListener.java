/*
 * Callback interface with one method that receives the target-found flag as a boolean.
 */
package com.galtelix.roar.vuforia.scene;

interface HighlightListener {
    void setTargetFound(boolean highlighted);
}
