/*
 * Holds one PNG image cut into rectangular parts and draws a chosen part, optionally mirrored,
 * inside a clip rectangle. The constructor reads the part rectangles from the stream, closes it,
 * then decodes the image from the matching /res/apng.bin entry. Both drawFlags and
 * drawPartClipBottom pass through drawPartClipRect, which leaves the clip set to the rectangle it
 * was given.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.obvilio.util.ResourceLoader;

/**
 * A sprite with one still image (t.bin kind bit 0x4): after the kind byte, a short part count and
 * the part rectangles as ApngSprite reads them, with the PNG in the same entry of /res/apng.bin
 * and no frames or patches. The top two flag bits mirror a part; there are no rotations.
 */
final class StaticSprite extends BitmapFont {
    private Image image;

    StaticSprite(final InputStream inputStream, final int index) throws Exception {
        this.partCount = ResourceLoader.readShort(inputStream);
        this.srcX = new short[this.partCount];
        this.srcY = new short[this.partCount];
        this.partWidth = new short[this.partCount];
        this.partHeight = new short[this.partCount];
        for (int i = 0; i < this.partCount; ++i) {
            this.srcX[i] = ResourceLoader.readShort(inputStream);
            this.srcY[i] = ResourceLoader.readShort(inputStream);
            // The mask reads each size as an unsigned byte, so a part is 0 to 255 pixels wide or
            // high.
            this.partWidth[i] = (short) (ResourceLoader.readByte(inputStream) & 0xFF);
            this.partHeight[i] = (short) (ResourceLoader.readByte(inputStream) & 0xFF);
        }
        inputStream.close();
        final byte[] data = ResourceLoader.readEntry("/res/apng.bin", index);
        this.image = Image.createImage(data, 0, data.length);
        this.frameCount = 1;
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
    }

    public final Image getImage() {
        return this.image;
    }

    public final void drawFlags(final Graphics graphics, final int x, final int y, final int flags, final int frame) {
        this.drawPartClipRect(graphics, x, y, flags, frame, 0, 0, 240, 320);
    }

    /**
     * Clips across the full width to the rows from clipTop to clipBottom; for example, 33 and 320
     * give a band 287 rows high.
     */
    public final void drawPartClipBottom(final Graphics graphics, final int x, final int y, final int flags, final int frame, final int clipTop, final int clipBottom) {
        this.drawPartClipRect(graphics, x, y, flags, frame, 0, clipTop, 240, clipBottom - clipTop);
    }

    public final void drawPartClipRect(final Graphics graphics, int x, int y, final int flags, final int frame, final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        final int part = flags & 0xFFF;
        int transform = Sprite.TRANS_NONE;
        // Bit 31 flips left to right and moves x back by the part width, so x marks the drawn
        // part's right edge.
        if ((flags & 0x80000000) != 0) {
            x -= this.partWidth[part];
            transform = Sprite.TRANS_MIRROR;
        }
        if ((flags & 0x40000000) != 0) {
            y -= this.partHeight[part];
            // With both bits set, the two flips combine into TRANS_ROT180; for example, flags
            // 0xC0000005 draws part 5 turned half round, with its bottom-right corner at x, y.
            transform = transform == Sprite.TRANS_MIRROR ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR_ROT180;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.drawRegion(this.image, this.srcX[part], this.srcY[part], this.partWidth[part], this.partHeight[part], transform, x, y, 20);
    }
}
