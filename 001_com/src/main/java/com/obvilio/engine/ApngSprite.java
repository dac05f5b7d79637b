/*
 * Loads a multi-frame sprite sheet and draws rectangular parts of it with rotation, mirroring,
 * anchoring and clipping. The constructor reads the part rectangles and a frame count from the
 * stream and takes the base image bytes from an entry of /res/apng.bin. It builds each later frame
 * by patching a byte range of those bytes and decoding them again. The three draw methods decode
 * the packed flags word in the same way, into a part index, a transform and an anchor shift. They
 * differ only in how they cull and clip before calling drawRegion with a top-left anchor.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.util.ResourceLoader;

final class ApngSprite extends BitmapFont {
    /**
     * Decoded images, one per frame; drawFlags and drawPartClipBottom pick one by their frame
     * argument, while getImage, width and height use index 0.
     */
    private Image[] frames;
    private static final int[][] flipTable;

    protected ApngSprite(final InputStream inputStream, final int index) throws Exception {
        ResourceLoader.readByte(inputStream);
        // After one discarded leading byte comes the part table: for each part, source x and y as
        // shorts, then width and height as single bytes.
        this.partCount = ResourceLoader.readShort(inputStream);
        this.srcX = new short[this.partCount];
        this.srcY = new short[this.partCount];
        this.partWidth = new short[this.partCount];
        this.partHeight = new short[this.partCount];
        for (int i = 0; i < this.partCount; ++i) {
            this.srcX[i] = ResourceLoader.readShort(inputStream);
            this.srcY[i] = ResourceLoader.readShort(inputStream);
            this.partWidth[i] = ResourceLoader.readByte(inputStream);
            // A negative read gets 256 added, so a byte read as -56 is stored as 200, giving sizes
            // from 0 to 255.
            if (this.partWidth[i] < 0) {
                this.partWidth[i] += 256;
            }
            this.partHeight[i] = ResourceLoader.readByte(inputStream);
            if (this.partHeight[i] < 0) {
                this.partHeight[i] += 256;
            }
        }
        this.frameCount = ResourceLoader.readByte(inputStream);
        short patchOffset = 0;
        short patchLength = 0;
        byte[] patch = null;
        this.frames = new Image[this.frameCount];
        // Patch offset and length are present in the stream only when there is more than one
        // frame; with a single frame both stay 0 and no patch bytes are read.
        if (this.frameCount > 1) {
            patchOffset = ResourceLoader.readShort(inputStream);
            patchLength = ResourceLoader.readShort(inputStream);
        }
        // The same array is modified in place, so each patch builds on the bytes left by all
        // earlier patches.
        final byte[] data = ResourceLoader.readEntry("/res/apng.bin", index);
        for (int j = 0; j < this.frameCount; ++j) {
            // Later frames overwrite a slice of the shared image data before decoding
            if (j > 0) {
                if (patch == null) {
                    patch = new byte[patchLength];
                }
                inputStream.read(patch);
                System.arraycopy(patch, 0, data, patchOffset, patchLength);
            }
            // Each frame is decoded from the whole array after its own patch, so frame 2 carries
            // the patches of frames 1 and 2.
            this.frames[j] = Image.createImage(data, 0, data.length);
        }
        inputStream.close();
        // A frame count of 0 leaves frames empty, so this access throws and the exception reaches
        // the caller.
        this.width = this.frames[0].getWidth();
        this.height = this.frames[0].getHeight();
    }

    public final Image getImage() {
        return this.frames[0];
    }

    /**
     * Flags layout: the low 12 bits pick the part and bits 12-13 pick a row of flipTable. Bits 31
     * and 30 shift the anchor to the right and bottom edges. The pairs 31/15 and 30/14 are XORed
     * to choose the mirroring.
     */
    public final void drawFlags(final Graphics graphics, int x, int y, final int flags, final int frame) {
        try {
            int mirror = 0;
            // mirror is 1 when exactly one of bits 31 and 15 is set, 2 when exactly one of bits 30
            // and 14 is set, and 3 when both hold; flags 0x8000 give 1 and 0xC000 give 3.
            if (((flags >> 31 & 0x1) ^ (flags >> 15 & 0x1)) != 0x0) {
                mirror = 1;
            }
            if (((flags >> 30 & 0x1) ^ (flags >> 14 & 0x1)) != 0x0) {
                mirror = ((mirror > 0) ? 3 : 2);
            }
            final int part = flags & 0xFFF;
            int clipWidth = this.partWidth[part];
            int clipHeight = this.partHeight[part];
            int transform = 0;
            // The 0x1000 and 0x3000 rows turn the part a quarter turn, so width and height swap
            // for the anchor shift and clip; 0x2000 with mirror 1 gives flipTable[2][1] = 1.
            switch (flags & 0x3000) {
                case 4096: {
                    clipWidth = this.partHeight[part];
                    clipHeight = this.partWidth[part];
                    transform = ApngSprite.flipTable[3][mirror];
                    break;
                }
                case 0: {
                    transform = ApngSprite.flipTable[0][mirror];
                    break;
                }
                case 8192: {
                    transform = ApngSprite.flipTable[2][mirror];
                    break;
                }
                case 12288: {
                    clipWidth = this.partHeight[part];
                    clipHeight = this.partWidth[part];
                    transform = ApngSprite.flipTable[1][mirror];
                    break;
                }
            }
            // Right-edge anchor: x 100 with a part 24 wide is drawn from x 76.
            if ((flags & 0x80000000) != 0x0) {
                x -= clipWidth;
            }
            if ((flags & 0x40000000) != 0x0) {
                y -= clipHeight;
            }
            if (x > 240) {
                return;
            }
            if (x + this.partWidth[part] < 0) {
                return;
            }
            if (y > 320) {
                return;
            }
            // Parts ending above row 33 are skipped, and the clip below keeps drawFlags out of
            // those top rows.
            if (y + this.partHeight[part] < 33) {
                return;
            }
            int cutTop = 0;
            int clipY = y;
            // A part starting above row 33 gets a clip that begins at 33 and loses 33 - y rows; y
            // 20 with height 40 clips to rows 33 to 59, 27 high. At y == 0 the cut applies only to
            // parts taller than 33.
            if ((y > 0 && y < 33) || y < 0 || (y == 0 && this.partHeight[part] > 33)) {
                cutTop = 33 - y;
                clipY = 33;
            }
            graphics.setClip(x, clipY, clipWidth, clipHeight - cutTop);
            // Anchor 20 is TOP|LEFT, so x and y give the top-left corner of the transformed
            // region.
            graphics.drawRegion(this.frames[frame], this.srcX[part], this.srcY[part], this.partWidth[part], this.partHeight[part], transform, x, y, 20);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Culls at y + height < 0 instead of the top band, and cuts the part at clipBottom.
     */
    public final void drawPartClipBottom(final Graphics graphics, int x, int y, final int flags, final int frame, final int clipTop, final int clipBottom) {
        try {
            int mirror = 0;
            if (((flags >> 31 & 0x1) ^ (flags >> 15 & 0x1)) != 0x0) {
                mirror = 1;
            }
            if (((flags >> 30 & 0x1) ^ (flags >> 14 & 0x1)) != 0x0) {
                mirror = ((mirror > 0) ? 3 : 2);
            }
            final int part = flags & 0xFFF;
            int drawWidth = this.partWidth[part];
            int drawHeight = this.partHeight[part];
            int transform = 0;
            switch (flags & 0x3000) {
                case 4096: {
                    drawWidth = this.partHeight[part];
                    drawHeight = this.partWidth[part];
                    transform = ApngSprite.flipTable[3][mirror];
                    break;
                }
                case 0: {
                    transform = ApngSprite.flipTable[0][mirror];
                    break;
                }
                case 8192: {
                    transform = ApngSprite.flipTable[2][mirror];
                    break;
                }
                case 12288: {
                    drawWidth = this.partHeight[part];
                    drawHeight = this.partWidth[part];
                    transform = ApngSprite.flipTable[1][mirror];
                    break;
                }
            }
            if ((flags & 0x80000000) != 0x0) {
                x -= drawWidth;
            }
            if ((flags & 0x40000000) != 0x0) {
                y -= drawHeight;
            }
            if (x > 240) {
                return;
            }
            if (x + this.partWidth[part] < 0) {
                return;
            }
            if (y > 320) {
                return;
            }
            if (y + this.partHeight[part] < 0) {
                return;
            }
            int clipX = x;
            int clipWidth = this.partWidth[part];
            int clipY = y;
            int clipHeight = this.partHeight[part];
            // A part starting below clipBottom is skipped, and one crossing it is cut: y 100,
            // height 40 and clipBottom 120 leave rows 100 to 119.
            if (y > clipBottom) {
                return;
            }
            if (y + this.partHeight[part] > clipBottom) {
                clipHeight = clipBottom - y;
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.drawRegion(this.frames[frame], this.srcX[part], this.srcY[part], this.partWidth[part], this.partHeight[part], transform, x, y, 20);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clips vertically to the band from clipY to clipY + clipHeight, or not at all when clipY is
     * -1; the horizontal clip is always the part's own width at x.
     */
    public final void drawPartClipRect(final Graphics graphics, int x, int y, final int flags, final int frame, final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        try {
            int mirror = 0;
            if (((flags >> 31 & 0x1) ^ (flags >> 15 & 0x1)) != 0x0) {
                mirror = 1;
            }
            if (((flags >> 30 & 0x1) ^ (flags >> 14 & 0x1)) != 0x0) {
                mirror = ((mirror > 0) ? 3 : 2);
            }
            final int part = flags & 0xFFF;
            int drawWidth = this.partWidth[part];
            int drawHeight = this.partHeight[part];
            int transform = 0;
            switch (flags & 0x3000) {
                case 4096: {
                    drawWidth = this.partHeight[part];
                    drawHeight = this.partWidth[part];
                    transform = ApngSprite.flipTable[3][mirror];
                    break;
                }
                case 0: {
                    transform = ApngSprite.flipTable[0][mirror];
                    break;
                }
                case 8192: {
                    transform = ApngSprite.flipTable[2][mirror];
                    break;
                }
                case 12288: {
                    drawWidth = this.partHeight[part];
                    drawHeight = this.partWidth[part];
                    transform = ApngSprite.flipTable[1][mirror];
                    break;
                }
            }
            if ((flags & 0x80000000) != 0x0) {
                x -= drawWidth;
            }
            if ((flags & 0x40000000) != 0x0) {
                y -= drawHeight;
            }
            if (x > 240) {
                return;
            }
            if (x + this.partWidth[part] < 0) {
                return;
            }
            if (y > 320) {
                return;
            }
            if (y + this.partHeight[part] < 0) {
                return;
            }
            if (-1 > x + this.partWidth[part]) {
                return;
            }
            // Skips the part when the band starts below its bottom or, if a band is given, ends
            // above its top.
            if (clipY > y + this.partHeight[part]) {
                return;
            }
            if (clipY + clipHeight < y && clipY != -1) {
                return;
            }
            int rectX = x;
            int rectWidth = this.partWidth[part];
            int rectY = 0;
            int rectHeight = 0;
            // A clip top of -1 means no vertical clipping
            if (clipY != -1) {
                // The clip is the overlap of part and band, with top max(y, clipY) and bottom
                // min(y + height, clipY + clipHeight); y 50, height 30, clipY 60 and clipHeight 10
                // give rows 60 to 69.
                if (clipY - y < 0) {
                    rectY = y;
                } else {
                    rectY = clipY;
                }
                if (clipY + clipHeight < y + this.partHeight[part]) {
                    rectHeight = clipY + clipHeight - rectY;
                } else {
                    rectHeight = y + this.partHeight[part] - rectY;
                }
            } else {
                rectY = y;
                rectHeight = this.partHeight[part];
            }
            graphics.setClip(rectX, rectY, rectWidth, rectHeight);
            graphics.drawRegion(this.frames[0], this.srcX[part], this.srcY[part], this.partWidth[part], this.partHeight[part], transform, x, y, 20);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static {
        // Rows: 0 for none, 3 for 0x1000, 2 for 0x2000, 1 for 0x3000; columns are the mirror
        // value. Entries are Sprite transform constants, so row 0 maps mirror 0 to 3 to none,
        // TRANS_MIRROR, TRANS_MIRROR_ROT180 and TRANS_ROT180.
        flipTable = new int[][]{{0, 2, 1, 3}, {5, 4, 7, 6}, {3, 1, 2, 0}, {6, 7, 4, 5}};
    }
}
