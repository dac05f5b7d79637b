/*
 * An empty final class whose constructor takes one flag and stores nothing.
 */
package com.obvilio.effects;

public final class Marker {

    public Marker(boolean power) {
    }
}
