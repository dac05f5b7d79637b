/*
 * Base class for sprites with per-index size and offset tables, plus a static cache of loaded
 * sprites indexed by id. load() returns the cached sprite for an id. For an id not yet cached, it
 * opens that entry of /res/t.bin, reads one header byte, and builds an AnimationData or an
 * ApngSprite from the rest of the stream. It stores a priority value beside each cache slot.
 * Subclasses supply the three paint methods, and draw and drawFrame route to them.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.util.ResourceReader;

public abstract class Sprite
{
    protected int originX;
    protected int originY;
    protected int layer;
    protected short frameRate;
    /**
     * Tables read through the index accessors below. Each accessor indexes directly, so an index
     * outside the array throws.
     */
    protected short[] widths;
    protected short[] heights;
    protected short[] offsetXs;
    protected short[] offsetYs;
    protected static int cursorX;
    protected static int cursorY;
    protected static int cursorStep;
    protected static int cursorCount;
    private static Sprite[] cache;
    private static int[] priority;
    
    protected Sprite() {
    }
    
    /**
     * Returns null at this level. Subclasses may override it.
     */
    public Image getImage() {
        return null;
    }
    
    public final int nextRandomBelow(final int index) {
        return this.offsetXs[index];
    }
    
    public final int getOffsetY(final int index) {
        return this.offsetYs[index];
    }
    
    public final int getWidth2(final int index) {
        return this.offsetXs[index];
    }

    public final int getFrameX(final int index) {
        return this.widths[index];
    }
    
    public final int getHeight2(final int index) {
        return this.heights[index];
    }
    
    public final void draw(final Graphics graphics, final int x, final int y, final int frame) {
        // Forwards with transform 0.
        this.paintFrame(graphics, x, y, frame, 0);
    }
    
    public final void drawFrame(final Graphics graphics, final int x, final int y, final int frame, final int transform) {
        this.paintAnimation(graphics, x, y, 7, 0, 0, transform);
    }
    
    public abstract void paintFrame(final Graphics graphics, final int x, final int y, final int frame, final int transform);
    
    public abstract void paintAnimation(final Graphics graphics, final int x, final int y, final int action, final int startFrame, final int endFrame, final int transform);
    
    public abstract void paintTransformed(final Graphics graphics, final int x, final int y, final int srcX, final int srcY, final int width, final int height, final int transform, final int anchor);
    
    static {
        // Both tables hold 60 entries, so an id must be 0 to 59 or the lookups throw.
        Sprite.cache = new Sprite[60];
        Sprite.priority = new int[60];
    }
    
    public static final Sprite getSprite(final int id) {
        return Sprite.cache[id];
    }
    
    public static final void setPriority(final int id, final int value) {
        // Once an id holds priority 1, setPriority leaves it unchanged. load() on an uncached id
        // writes the value directly, bypassing this check.
        if (Sprite.priority[id] != 1) {
            Sprite.priority[id] = value;
        }
    }
    
    public static Sprite load(final int id, final int value) {
        // A cached sprite is returned as it is. Only its priority may change.
        if (Sprite.cache[id] != null) {
            setPriority(id, value);
            return Sprite.cache[id];
        }
        try {
            final InputStream openEntry;
            // Header bit 0x4 selects the sprite format.
            if ((ResourceReader.readByte(openEntry = ResourceReader.openEntry("/res/t.bin", id)) & 0x4) != 0x0) {
                Sprite.cache[id] = new AnimationData(openEntry, id);
            }
            else {
                Sprite.cache[id] = new ApngSprite(openEntry, id);
            }
            // Recorded only after the constructor has returned without throwing.
            Sprite.priority[id] = value;
        }
        catch (Exception ex) {
            // On any failure the exception is printed and the slot stays null, so load returns
            // null for that id.
            ex.printStackTrace();
        }
        return Sprite.cache[id];
    }
}
