/*
 * Stand-in for the Vuforia AR engine (com.vuforia): something the engine can track, with its
 * name, its runtime id and its type.
 */
package com.vuforia;

public class Trackable {

    private static int nextId = 1;

    private final String name;
    private final int id;
    private final Type type;

    Trackable(String name, Type type) {
        this.name = name;
        this.type = type;
        synchronized (Trackable.class) {
            id = nextId++;
        }
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public Type getType() {
        return type;
    }
}
