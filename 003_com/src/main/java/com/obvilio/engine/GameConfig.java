package com.obvilio.engine;

/**
 * Values the screens share; the canvas sets them at start.
 */
public final class GameConfig {

    /**
     * The canvas font's line height, set at the start of every paint; it is zero before the first
     * frame.
     */
    public static int fontHeight;

    private GameConfig() {
    }
}
