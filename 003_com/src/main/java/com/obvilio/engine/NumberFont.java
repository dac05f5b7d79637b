package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.ui.ByteUtil;

/**
 * A UI frame sheet: frame rectangles from /res/spt.bin (count, then x, y as 16-bit LE and w, h
 * as bytes per frame) over one PNG page from /res/sptpng.bin, both at the sheet's index.
 */
public final class NumberFont {

    private int[] frameX, frameY, frameW, frameH;
    private Image page;

    /**
     * If reading fails, the sheet comes back part-filled, with null arrays or a null page.
     */
    public static NumberFont load(int id) {
        NumberFont nf = new NumberFont();
        try {
            InputStream in = ByteUtil.openEntry("/res/spt.bin", id);
            // This is the 16-bit count and coordinate read, not 32-bit.
            int count = ByteUtil.readInt(in);
            nf.frameX = new int[count];
            nf.frameY = new int[count];
            nf.frameW = new int[count];
            nf.frameH = new int[count];
            for (int i = 0; i < count; i++) {
                nf.frameX[i] = ByteUtil.readInt(in);
                nf.frameY[i] = ByteUtil.readInt(in);
                // The mask keeps sizes of 128 to 255 from turning negative.
                nf.frameW[i] = ByteUtil.readByte(in) & 0xff;
                nf.frameH[i] = ByteUtil.readByte(in) & 0xff;
            }
            in.close();
            nf.page = ByteUtil.loadImage("/res/sptpng.bin", id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nf;
    }

    public int getFrameWidth(int frame) {
        return frameW[frame];
    }

    public int getFrameHeight(int frame) {
        return frameH[frame];
    }

    /**
     * Draws the frame with its top-left at x, y; the clip is the full screen afterwards.
     */
    public void drawFrame(Graphics g, int x, int y, int frame) {
        drawFrame(g, x, y, frame, 0, 0, 240, 320);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the part of the frame inside the clip rectangle, and leaves the clip there.
     */
    public void drawFrame(Graphics g, int x, int y, int frame, int clipX, int clipY, int clipW, int clipH) {
        g.setClip(clipX, clipY, clipW, clipH);
        // Intersects with the frame's box so only this frame's pixels of the page show.
        g.clipRect(x, y, frameW[frame], frameH[frame]);
        // Shifts the page so the frame's corner lands at x, y: a frame at (32, 0) drawn at (100,
        // 10) places the page at (68, 10).
        g.drawImage(page, x - frameX[frame], y - frameY[frame], Graphics.TOP | Graphics.LEFT);
    }
}
