/*
 * Stand-in for the Vuforia AR engine (com.vuforia): a vector of two ints (video background size
 * and position).
 */
package com.vuforia;

public class Vec2I {

    private final int[] data;

    public Vec2I(int v0, int v1) {
        data = new int[]{v0, v1};
    }

    public int[] getData() {
        return data.clone();
    }
}
