package com.galtelix.roar.model;

public interface DepthHitTestable {
    /**
     * True when this object is hit at depth d.
     */
    boolean hitTest(float d);
}
