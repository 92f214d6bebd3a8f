package com.galtelix.roar.model;

public interface DepthHitTestable {
    /**
     * Zooms to scaleFactor.
     */
    boolean scale(float scaleFactor);
}
