/*
 * Base type for frame-based sprites, plus a static cache of up to 60 loaded sprites indexed by
 * resource entry. load reads the first byte of entry index in /res/t.bin and uses its bit 4 to
 * build a CompressedSprite or a RawSprite from the rest of the stream; later calls return the
 * cached object. Subclasses supply the painting, and the per-frame size and offset getters read
 * short arrays indexed by frame number.
 */
package com.obvilio.engine;

import com.obvilio.effects.ResourceReader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {
    protected int width;
    protected int height;
    protected int frameCount;
    protected short frameIndex;
    protected short[] frameWidths;
    protected short[] frameHeights;
    protected short[] offsetsX;
    protected short[] offsetsY;
    protected static int cameraX;
    protected static int cameraY;
    protected static int cameraWidth;
    protected static int cameraHeight;
    private static Sprite[] cache = new Sprite[60];
    /**
     * Usage tag per cache slot, set by load and touchCache; once a slot is tagged 1, touchCache
     * keeps that tag.
     */
    private static int[] lastUsed = new int[60];

    protected Sprite() {
    }

    public Image getImage() {
        return null;
    }

    public final int getOffsetX(int frame) {
        return this.offsetsX[frame];
    }

    public final int getOffsetY(int frame) {
        return this.offsetsY[frame];
    }

    public final int getFrameWidth(int frame) {
        return this.frameWidths[frame];
    }

    public final int getFrameHeight(int frame) {
        return this.frameHeights[frame];
    }

    /**
     * Both helpers pass zero: draw as the transform of paintFrame, drawFrame as the anchor of
     * paintRegion.
     */
    public final void draw(Graphics g, int x, int y, int frame) {
        this.paintFrame(g, x, y, frame, 0);
    }

    public final void drawFrame(Graphics g, int x, int y, int frame, int transform) {
        this.paintRegion(g, x, y, frame, 0, transform);
    }

    public abstract void paintFrame(Graphics g, int x, int y, int frame, int transform);

    public abstract void paintRegion(Graphics g, int x, int y, int frame, int anchor, int transform);

    public abstract void paintClipped(Graphics g, int x, int y, int frame, int clipX, int clipY, int clipWidth, int clipHeight);

    public static final Sprite getCached(int index) {
        return cache[index];
    }

    public static final void touchCache(int index, int usage) {
        if(lastUsed[index] != 1) {
            lastUsed[index] = usage;
        }

    }

    public static Sprite load(int index, int usage) {
        int flags;
        // index must lie within 0..59, the size of the cache arrays.
        if(cache[index] != null) {
            touchCache(index, usage);
            return cache[index];
        } else {
            InputStream stream;
            try {
                // The flag byte is consumed here, so the sprite constructor reads the stream
                // starting from the byte after it.
                if(((flags = ResourceReader.readByte((stream = ResourceReader.openEntry("/res/t.bin", index)))) & 4) != 0) {
                    cache[index] = new CompressedSprite(stream, index);
                } else {
                    cache[index] = new RawSprite(stream, index);
                }

                lastUsed[index] = usage;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return cache[index];
        }
    }
}
