package com.galtelix.roar.model;

public interface Scalable {
    /**
     * Zooms to scaleFactor.
     */
    boolean scale(float scaleFactor);
}
