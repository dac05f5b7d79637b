package com.obvilio.game;

/**
 * A text that rises over the scene for a few frames, such as a damage number.
 */
public final class FloatingText {

    public int life;
    public String text;
    public int x, y;
    /**
     * The index in Hero.floatingTexts, set once when created.
     */
    public int slot;

    public void show(String s, int nx, int ny) {
        text = s;
        x = nx;
        y = ny;
        // The text lasts 12 frames.
        life = 12;
    }
}
