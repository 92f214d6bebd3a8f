/*
 * Stand-in for the Vuforia AR engine (com.vuforia): the runtime type of a tracker or trackable.
 */
package com.vuforia;

public final class Type {

    private final String name;

    Type(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
