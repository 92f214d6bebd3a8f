package com.galtelix.roar.model;

public interface PointHitTestable {
    /**
     * Moves by the drag x, y and turns by alpha degrees.
     */
    boolean rotate(float x, float y, float alpha);
}
