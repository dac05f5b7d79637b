package com.obvilio.actor;

/**
 * A floating text over the play area; Scene.render draws it rising 2 px a frame and frees its
 * slot in the hero's list when life runs out.
 */
public final class Attack {
    public int slot;
    public int life;
    public int x;
    public int y;
    public String text;

    public final void setText(String text, int x, int y) {
        this.text = text;
        this.x = x;
        this.y = y;
        // Ten frames of 2 px: the text rises 20 px before its slot is freed.
        this.life = 10;
    }
}
