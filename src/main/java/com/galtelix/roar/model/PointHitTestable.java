package com.galtelix.roar.model;

public interface PointHitTestable {
    /**
     * True when the point x, y, z lies inside this object.
     */
    boolean containsPoint(float x, float y, float z);
}
