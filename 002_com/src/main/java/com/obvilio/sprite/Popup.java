/*
 * Holds one floating text; show sets the text and position and restarts lifeFrames at 10.
 */
package com.obvilio.sprite;

public final class Popup {
    public int lifeFrames;
    public String text;
    public int posX;
    public int posY;
    public int extra;

    public final void show(String msg, int x, int y) {
        this.text = msg;
        this.posX = x;
        this.posY = y;
        this.lifeFrames = 10;
    }
}
