/*
 * Draws one frame's scene when a recorder asks for it.
 */
package com.galtelix.roar.controller;

public interface RenderCallback {

    public abstract void onFrameReady();

}
