/*
 * Holds the part geometry shared by sprite sheets and a static cache of loaded sheets, one slot
 * per resource index from 0 to 60. load reads a flag byte from an entry of /res/t.bin and picks
 * StaticSprite or ApngSprite by bit 0x4. It hands the same stream to the chosen constructor, and
 * later calls return the cached sheet. The non-abstract draw methods forward to the abstract ones
 * with frame 0.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.util.ResourceLoader;

public abstract class BitmapFont
{
    protected int frameCount;
    protected int width;
    protected int height;

    protected short partCount;
    protected short[] srcX;
    protected short[] srcY;
    protected short[] partWidth;
    protected short[] partHeight;

    private static BitmapFont[] cache;
    private static int[] cachePriority;

    protected BitmapFont() {
    }

    /**
     * Default for subclasses that do not override it; ApngSprite returns its first frame.
     */
    public Image getImage() {
        return null;
    }

    public final int getFrameWidth(final int part) {
        return this.partWidth[part];
    }

    public final int getFrameHeight(final int part) {
        return this.partHeight[part];
    }

    public final int getFrameX(final int part) {
        return this.srcX[part];
    }

    public final int getFrameY(final int part) {
        return this.srcY[part];
    }

    public final void drawFrame(final Graphics graphics, final int x, final int y, final int flags) {
        this.drawFlags(graphics, x, y, flags, 0);
    }

    public final void drawBottomClipped(final Graphics graphics, final int x, final int y, final int flags, final int clipBottom) {
        // clipTop and the frame are both passed as 0.
        this.drawPartClipBottom(graphics, x, y, flags, 0, 0, clipBottom);
    }

    public abstract void drawFlags(final Graphics graphics, final int x, final int y, final int flags, final int frame);

    public abstract void drawPartClipBottom(final Graphics graphics, final int x, final int y, final int flags, final int frame, final int clipTop, final int clipBottom);

    public abstract void drawPartClipRect(final Graphics graphics, final int x, final int y, final int flags, final int frame, final int clipX, final int clipY, final int clipWidth, final int clipHeight);

    public static final BitmapFont get(final int index) {
        return BitmapFont.cache[index];
    }

    /**
     * A priority of 1 is kept once set and later calls cannot change it, though load writes the
     * slot directly when a sheet is first read.
     */
    public static final void setPriority(final int index, final int priority) {
        if (BitmapFont.cachePriority[index] != 1) {
            BitmapFont.cachePriority[index] = priority;
        }
    }

    public static BitmapFont load(final int index, final int priority) {
        // An index outside 0 to 60 throws here, before the try.
        if (BitmapFont.cache[index] != null) {
            setPriority(index, priority);
            return BitmapFont.cache[index];
        }
        try {
            final InputStream stream = ResourceLoader.openEntry("/res/t.bin", index);
            if ((ResourceLoader.readByte(stream) & 0x4) != 0x0) {
                BitmapFont.cache[index] = new StaticSprite(stream, index);
            }
            else {
                BitmapFont.cache[index] = new ApngSprite(stream, index);
            }
            BitmapFont.cachePriority[index] = priority;
        }
        catch (Exception ex) {
            // After a failed read the slot stays null, so null is returned and the next call tries
            // again.
            ex.printStackTrace();
        }
        return BitmapFont.cache[index];
    }

    static {
        BitmapFont.cache = new BitmapFont[61];
        BitmapFont.cachePriority = new int[61];
    }
}
