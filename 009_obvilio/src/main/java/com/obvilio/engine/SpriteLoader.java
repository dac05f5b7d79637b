package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.ui.ResourceReader;

/**
 * The image sprite: frame rectangles cut from a PNG page, entry id % 10 of
 * /res/sptpng{id / 10}.bin. Frame ids carry flips: bit 31 mirrors horizontally with the frame
 * anchored at its right edge, bit 30 vertically anchored at its bottom; bits 15 and 14 flip
 * without moving the anchor.
 */
public final class SpriteLoader extends Sprite {
    /**
     * The PNG page the frames are cut from.
     */
    private Image page;

    private SpriteLoader() {
    }

    public final void paintPart(Graphics g, int x, int y, int frame, int flags, int extra) {
        // Clips to the whole 176 by 220 screen.
        this.paintRegion(g, x, y, frame, flags, extra, 0, 0, 176, 220);
    }

    public final void paintRegion(Graphics g, int x, int y, int frame, int flags, int extra, int clipX, int clipY, int clipWidth, int clipHeight) {
        // The frame index is the low 12 bits, so the flip bits never reach it.
        int id = frame & 0x0FFF;
        int w = this.frameX[id];
        int h = this.frameY[id];
        Sprite.sourceX = frame >>> 31;
        Sprite.sourceY = frame >> 30 & 1;
        // The drawn mirror is bit 15 XOR bit 31, so setting both moves the anchor without
        // mirroring. The shared Sprite statics serve as scratch here.
        Sprite.sourceW = (frame >> 15 & 1) ^ Sprite.sourceX;
        Sprite.sourceH = (frame >> 14 & 1) ^ Sprite.sourceY;
        // Example: bit 31 set, w 20 and x 100 draw the frame over x 80 to 100.
        x -= Sprite.sourceX * w;
        y -= Sprite.sourceY * h;
        // A frame wholly off screen is skipped, tested after the anchor shift.
        if (x > 176 || x + w < 0 || y > 220 || y + h < 0) {
            return;
        }
        // Both flips together make a half turn; a vertical flip alone is a mirror turned half
        // round.
        int transform = Sprite.sourceW != 0 ? (Sprite.sourceH != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_ROT180 : javax.microedition.lcdui.game.Sprite.TRANS_MIRROR)
                : (Sprite.sourceH != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180 : javax.microedition.lcdui.game.Sprite.TRANS_NONE);
        // clipRect narrows the caller's region to the frame. Afterwards the clip is reset to the
        // full screen, not to what it was before.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(x, y, w, h);
        // frameIds and frameTimes hold the frame's x and y on the page, frameX and frameY its
        // width and height.
        g.drawRegion(this.page, this.frameIds[id], this.frameTimes[id], w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Drops the pages and frame tables when the sprite leaves the pool.
     */
    public final void update() {
        this.page = null;
        this.frameIds = null;
        this.frameTimes = null;
        this.frameX = null;
        this.frameY = null;
    }

    /**
     * Reads the frame table (u8, u16 count, then per frame s16 x, s16 y, u8 w, u8 h) and the page
     * count (1), then the PNG page.
     */
    static Sprite load(InputStream in, int id) {
        SpriteLoader sprite = new SpriteLoader();
        try {
            ResourceReader.readByte(in);
            // The frame count is kept in flags, and the page count byte in frameCount.
            int n = sprite.flags = ResourceReader.readShort(in);
            sprite.frameIds = new short[n];
            sprite.frameTimes = new short[n];
            sprite.frameX = new short[n];
            sprite.frameY = new short[n];
            for (int i = 0; i < n; i++) {
                sprite.frameIds[i] = ResourceReader.readShort(in);
                sprite.frameTimes[i] = ResourceReader.readShort(in);
                // Width and height are unsigned bytes, 0 to 255.
                sprite.frameX[i] = (short) (ResourceReader.readByte(in) & 0xFF);
                sprite.frameY[i] = (short) (ResourceReader.readByte(in) & 0xFF);
            }
            sprite.frameCount = ResourceReader.readByte(in);
            // Ten sprites share one pack: id 23 reads entry 3 of /res/sptpng2.bin.
            sprite.page = ResourceReader.loadImage("/res/sptpng" + id / 10 + ".bin", id % 10);
            in.close();
            sprite.frameSpan = sprite.page.getWidth();
            sprite.tileSpan = sprite.page.getHeight();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return sprite;
    }
}
