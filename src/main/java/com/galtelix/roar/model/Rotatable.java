package com.galtelix.roar.model;

public interface Rotatable {
    /**
     * Moves by the drag x, y and turns by alpha degrees.
     */
    boolean rotate(float x, float y, float alpha);
}
