package com.obvilio.engine;

import com.obvilio.effects.ResourceReader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite whose frames are listed one by one: after the flag byte, a frame count, then per frame
 * its source x and y (16 bits each) and its width and height (8 bits each), then the length of
 * the sheet image (16 bits) and the PNG itself.
 */
class RawSprite extends Sprite {
    protected Image image;

    protected RawSprite() {
    }

    protected RawSprite(InputStream stream, int index) {
        this.frameCount = ResourceReader.readShort(stream);
        this.allocate();
        for(int frame = 0; frame < this.frameCount; ++frame) {
            this.offsetsX[frame] = ResourceReader.readShort(stream);
            this.offsetsY[frame] = ResourceReader.readShort(stream);
            // Widths and heights are read unsigned, 0..255.
            this.frameWidths[frame] = (short)(ResourceReader.readByte(stream) & 0xff);
            this.frameHeights[frame] = (short)(ResourceReader.readByte(stream) & 0xff);
        }

        this.readImage(stream);
    }

    protected final void allocate() {
        this.frameWidths = new short[this.frameCount];
        this.frameHeights = new short[this.frameCount];
        this.offsetsX = new short[this.frameCount];
        this.offsetsY = new short[this.frameCount];
    }

    /** Reads the 16-bit length and the PNG that follows it. */
    protected final void readImage(InputStream stream) {
        // Masked so that lengths up to 65535 stay positive.
        byte[] png = new byte[ResourceReader.readShort(stream) & 0xffff];
        try {
            int read = 0;
            while(read < png.length) {
                read += stream.read(png, read, png.length - read);
            }
            // The stream is closed here, so the image must be the last thing read.
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.image = Image.createImage(png, 0, png.length);
        // Subclasses lay out their frames from these sizes.
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
    }

    public final Image getImage() {
        return this.image;
    }

    /**
     * The low 12 bits of frame pick the frame. Bit 31 mirrors it and anchors it at its right edge
     * (x is then the right side); bit 30 flips it upside down and anchors it at its bottom edge.
     */
    public final void paintFrame(Graphics g, int x, int y, int frame, int transform) {
        int index = frame & 0xfff;
        // A frame 20 wide, drawn with bit 31 at x 100, covers 80 to 100.
        if((frame & 0x80000000) != 0) {
            x -= this.frameWidths[index];
            // Among MIDP Sprite transforms, 2 is a mirror and 1 is a mirror turned half round,
            // which is an upside-down flip. With both bits set, 0 becomes 3, a half turn.
            transform ^= 2;
        }

        if((frame & 0x40000000) != 0) {
            y -= this.frameHeights[index];
            transform ^= 1;
        }

        // Anchor 20 is TOP | LEFT.
        g.drawRegion(this.image, this.offsetsX[index], this.offsetsY[index], this.frameWidths[index], this.frameHeights[index], transform, x, y, 20);
    }

    public final void paintRegion(Graphics g, int x, int y, int frame, int anchor, int transform) {
        int index = frame & 0xfff;
        // The flip bits are not read here; only the given transform and anchor apply.
        g.drawRegion(this.image, this.offsetsX[index], this.offsetsY[index], this.frameWidths[index], this.frameHeights[index], transform, x, y, anchor);
    }

    public final void paintClipped(Graphics g, int x, int y, int frame, int clipX, int clipY, int clipWidth, int clipHeight) {
        // The clip stays set after the draw.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        this.paintFrame(g, x, y, frame, 0);
    }
}
