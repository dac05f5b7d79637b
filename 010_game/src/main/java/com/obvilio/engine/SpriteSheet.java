package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.obvilio.util.ResourceUtil;

/**
 * A frame sheet: frame rectangles from /res/spt.bin over a PNG page from /res/sptpng{id/10}.bin
 * entry id%10. Bit 31 of a frame code mirrors it (x is then its right edge), bit 30 flips it
 * (y is then its bottom edge). Sheets are cached by id; a lock of 1 keeps one loaded.
 */
public final class SpriteSheet {

    private static final SpriteSheet[] cache = new SpriteSheet[50];
    private static final int[] locks = new int[50];
    private short[] frameX, frameY, frameW, frameH;
    private Image page;

    public static SpriteSheet load(int id, int lock) {
        if (cache[id] == null) {
            try {
                InputStream in = ResourceUtil.openStream("/res/spt.bin", id);
                // The first two bytes of the entry are read and not used.
                ResourceUtil.readByte(in);
                ResourceUtil.readByte(in);
                int count = ResourceUtil.readShort(in);
                SpriteSheet sheet = new SpriteSheet();
                sheet.frameX = new short[count];
                sheet.frameY = new short[count];
                sheet.frameW = new short[count];
                sheet.frameH = new short[count];
                for (int i = 0; i < count; i++) {
                    sheet.frameX[i] = (short) ResourceUtil.readShort(in);
                    sheet.frameY[i] = (short) ResourceUtil.readShort(in);
                    // Width and height are unsigned bytes, 0 to 255.
                    sheet.frameW[i] = (short) (ResourceUtil.readByte(in) & 0xff);
                    sheet.frameH[i] = (short) (ResourceUtil.readByte(in) & 0xff);
                }
                in.close();
                // Ten sheets share one page file. Example: id 23 reads entry 3 of
                // /res/sptpng2.bin.
                sheet.page = ResourceUtil.loadImage("/res/sptpng" + id / 10 + ".bin", id % 10);
                cache[id] = sheet;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        // A lock of 1 is never lowered, as in Animation.
        if (locks[id] != 1) {
            locks[id] = lock;
        }
        return cache[id];
    }

    /** Drops the sheets that no lock of 1 keeps. */
    static void unloadUnlocked() {
        for (int i = 0; i < cache.length; i++) {
            // Unlike Animation.compact(), this drops every sheet not locked 1, whatever its lock.
            // The lock stays set, and a later load reads the sheet again.
            if (locks[i] != 1) {
                cache[i] = null;
            }
        }
    }

    public int frameWidth(int frame) {
        return frameW[frame & 0xffff];
    }

    public int frameHeight(int frame) {
        return frameH[frame & 0xffff];
    }

    public void draw(Graphics g, int x, int y, int frame) {
        // The low 16 bits index the frame; bits 31 and 30 choose the transform.
        int f = frame & 0xffff;
        boolean mirror = (frame & 0x80000000) != 0;
        boolean flip = (frame & 0x40000000) != 0;
        // Mirror and flip together are a 180 degree turn; flip alone is a mirror turned 180
        // degrees, which is a vertical flip.
        int transform = mirror ? (flip ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                : (flip ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        // The anchor is moved so that a mirrored x stays the right edge and a flipped y stays the
        // bottom edge.
        g.drawRegion(page, frameX[f], frameY[f], frameW[f], frameH[f], transform,
                mirror ? x - frameW[f] : x, flip ? y - frameH[f] : y, Graphics.TOP | Graphics.LEFT);
    }
}
