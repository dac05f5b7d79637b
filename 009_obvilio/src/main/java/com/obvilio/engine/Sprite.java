/*
 * Base for sprites, plus a static cache of up to 50 loaded sprites keyed by id. Each id carries a
 * usage state: 1 pins it, 0 marks it releasable. A sweep runs markUnused, then load or touch with
 * a nonzero state for sprites still needed, then releaseUnused to drop the rest.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.ui.ResourceReader;

public abstract class Sprite {
    protected int frameCount;
    protected int frameSpan;
    protected int tileSpan;
    protected short flags;
    protected short[] frameIds;
    protected short[] frameTimes;
    protected short[] frameX;
    protected short[] frameY;
    protected static int sourceX;
    protected static int sourceY;
    protected static int sourceW;
    protected static int sourceH;
    /**
     * Indexed by sprite id, so ids must lie in 0..49.
     */
    private static Sprite[] pool;
    private static int[] lastUsed;

    static {
        Sprite.pool = new Sprite[50];
        Sprite.lastUsed = new int[50];
    }

    protected Sprite() {
        super();
    }

    public abstract void update();

    public final int getFrameX(final int index) {
        return this.frameX[index];
    }

    public final int getFrameY(final int index) {
        return this.frameY[index];
    }

    /**
     * Both helpers forward to the overridable painters with zero offsets; the base painters draw
     * nothing.
     */
    public final void paint(final Graphics graphics, final int frame, final int x, final int y) {
        this.paintPart(graphics, frame, x, y, 0, 0);
    }

    public final void paintFrame(final Graphics graphics, final int frame, final int x, final int y, final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        this.paintRegion(graphics, frame, x, y, 0, 0, clipX, clipY, clipWidth, clipHeight);
    }

    public void paintPart(final Graphics graphics, final int frame, final int x, final int y, final int offsetX, final int offsetY) {
    }

    public void paintRegion(final Graphics graphics, final int frame, final int x, final int y, final int offsetX, final int offsetY, final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
    }

    // state 1 keeps the sprite loaded
    public static final void touch(final int id, final int state) {
        // A pinned id stays pinned whatever state is passed.
        if (lastUsed[id] != 1) {
            lastUsed[id] = state;
        }
    }

    public static final void markUnused() {
        for (int i = 0; i < Sprite.lastUsed.length; ++i) {
            if (Sprite.lastUsed[i] != 1) {
                Sprite.lastUsed[i] = 0;
            }
        }
    }

    public static final void releaseUnused() {
        for (int i = 0; i < Sprite.lastUsed.length; ++i) {
            if (Sprite.lastUsed[i] == 0 && Sprite.pool[i] != null) {
                // update is called on the sprite before the cache drops it.
                Sprite.pool[i].update();
                Sprite.pool[i] = null;
            }
        }
    }

    public static Sprite load(final int id, final int state) {
        if (Sprite.pool[id] != null) {
            touch(id, state);
            return Sprite.pool[id];
        }
        try {
            InputStream inputStream;
            final byte type;
            // The sprite file entry begins with a type byte; only when bit 0x4 is clear does
            // SpriteLoader build the sprite, otherwise the slot stays null and null is returned.
            if (((type = ResourceReader.readByte(inputStream = ResourceReader.openStream("/res/spt.bin", id))) & 0x4) == 0x0) {
                Sprite.pool[id] = SpriteLoader.load(inputStream, id);
            }
            // The state is recorded even when nothing was built.
            Sprite.lastUsed[id] = state;
            return Sprite.pool[id];
        } catch (Exception e) {
            // A read failure returns null before any cache slot or state is changed.
            e.printStackTrace();
            return null;
        }
    }
}
