/*
 * Loads sprite frame tables and images by index and draws single frames with optional flips. load
 * reads the record for an index from /res/spt.bin, builds the sheet through readSprite and caches
 * it in one of 50 slots. In lastUsed, value 1 pins a slot against setLastUsed and markAllUnused,
 * and value 0 lets freeUnused release it. To release sprites, call markAllUnused, then load or
 * setLastUsed with a non-zero value for each sprite still needed, then freeUnused. drawFrame clips
 * to the frame's rectangle and draws the whole part image shifted so that only that frame shows.
 */
package com.obvilio.engine;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.obvilio.ui.ResourceReader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ============================================================================
// 精灵类 — 从 res/spt.bin 加载帧数据，从 res/sptpngN.bin 加载图片
// ============================================================================
public final class SpriteSheet {
    /**
     * Read from the record's first byte and used only in the diagnostic output printed on errors.
     */
    private short imageIndex;
    private int partCount;
    private Image[] images;

    /**
     * Source rectangle of each frame inside the part images, indexed by the low 12 bits of the
     * frame value.
     */
    private short[] frameX, frameY;
    private short[] frameWidth, frameHeight;
    private short frameCount;

    /**
     * Size of part 0; drawFrame uses it for the flip and bounds math of every part.
     */
    private int imageWidth, imageHeight;

    // 精灵缓存
    private static SpriteSheet[] cache = new SpriteSheet[50];
    private static int[] lastUsed = new int[50];

    // 绘制过程中复用的静态暂存字段
    private static int flipXHigh;
    private static int flipXLow;
    private static int flipYHigh;
    private static int flipYLow;

    protected SpriteSheet() {}

    public final int getFrameWidth(int frame) {
        return this.frameWidth[frame];
    }

    public final void draw(Graphics g, int x, int y, int frame) {
        drawFrame(g, x, y, frame, 0, 0);
    }

    // --- 缓存管理 ---
    public static final void setLastUsed(int index, int value) {
        // A pinned slot (value 1) keeps its mark; any other value, including 0, is overwritten.
        if (lastUsed[index] != 1) {
            lastUsed[index] = value;
        }
    }

    public static final void markAllUnused() {
        for (int i = 0; i < lastUsed.length; i++) {
            if (lastUsed[i] != 1) {
                lastUsed[i] = 0;
            }
        }
    }

    public static final void freeUnused() {
        for (int i = 0; i < lastUsed.length; i++) {
            if (lastUsed[i] != 0 || cache[i] == null)
                continue;

            // Any outside reference to a freed SpriteSheet keeps the object, but its tables and images
            // become null.
            SpriteSheet s = cache[i];
            s.frameX = null;
            s.frameY = null;
            s.frameWidth = null;
            s.frameHeight = null;
            for (int j = 0; j < s.images.length; j++) {
                s.images[j] = null;
            }
            s.images = null;
            cache[i] = null;
        }
    }

    // --- 加载 ---
    public static SpriteSheet load(int index, int value) {
        // A cache hit goes through setLastUsed and so cannot unpin a slot, while a fresh load
        // writes value directly and can pin it.
        if (cache[index] != null) {
            setLastUsed(index, value);
            return cache[index];
        }
        try {
            InputStream in = ResourceReader.openStreamAt("/res/spt.bin", index);
            byte flag = ResourceReader.readByte(in);
            // With flag bit 0x04 set, no sheet is built: the slot stays null and null is returned,
            // but lastUsed is still written.
            if ((flag & 0x04) == 0) {
                cache[index] = readSprite(in, index);
            }
            lastUsed[index] = value;
            return cache[index];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // --- 绘制 ---
    public final void drawFrame(Graphics g, int x, int y, int frameRaw, int partIndex, int unused) {
        try {
            // The higher bits carry flip flags: bits 31 and 15 for X, and bits 30 and 14 for Y.
            int frame = frameRaw & 0xFFF;

            // 边界检查
            if (this.frameX[frame] + this.frameWidth[frame] > this.imageWidth) {
                // The trim is written into the table, so it also applies to later draws; e.g.
                // image width 64, frameX 60 and width 8 give width 4.
                this.frameWidth[frame] = (short)(this.imageWidth - this.frameX[frame]);
                System.out.println("SptError_W");
            }
            if (this.frameY[frame] + this.frameHeight[frame] > this.imageHeight) {
                this.frameHeight[frame] = (short)(this.imageHeight - this.frameY[frame]);
                System.out.println("SptError_H,_imgIdx is" + this.imageIndex);
            }

            int transform = 0;

            // X 翻转
            flipXHigh = (frameRaw >> 31) & 1;
            flipXLow = (frameRaw >> 15) & 1;
            int drawX;
            // When exactly one bit is set the image is mirrored: bit 31 puts the frame's right
            // edge at x, and bit 15 puts its left edge there. With image width 100, frameX 20,
            // width 10 and x 50, bit 31 gives drawX -30, so the frame covers 40..50 and the clip
            // starts at 40.
            if ((flipXHigh ^ flipXLow) != 0) {
                // X 需要翻转
                transform |= 0x2000; // DirectGraphics.FLIP_HORIZONTAL
                if (flipXHigh > 0) {
                    drawX = x - (this.imageWidth - this.frameX[frame]);
                    x = x - this.frameWidth[frame];
                } else {
                    drawX = x - (this.imageWidth - this.frameX[frame] - this.frameWidth[frame]);
                }
            } else {
                drawX = x - this.frameX[frame];
                // With both bits set the image is not mirrored, but the frame's right edge is
                // still anchored at x.
                if (flipXHigh > 0 && flipXLow > 0) {
                    drawX = drawX - this.frameWidth[frame];
                    x = x - this.frameWidth[frame];
                }
            }

            // Y 翻转
            flipYHigh = (frameRaw >> 30) & 1;
            flipYLow = (frameRaw >> 14) & 1;
            int drawY;
            if ((flipYHigh ^ flipYLow) != 0) {
                transform |= 0x4000; // DirectGraphics.FLIP_VERTICAL
                if (flipYHigh > 0) {
                    drawY = y - (this.imageHeight - this.frameY[frame]);
                    y = y - this.frameHeight[frame];
                } else {
                    drawY = y - (this.imageHeight - this.frameY[frame] - this.frameHeight[frame]);
                }
            } else {
                drawY = y - this.frameY[frame];
                if (flipYHigh > 0 && flipYLow > 0) {
                    drawY = drawY - this.frameHeight[frame];
                    y = y - this.frameHeight[frame];
                }
            }

            // 可见性裁剪
            if (x > 176 || x + this.frameWidth[frame] < 0
                    || y > 208 || y + this.frameHeight[frame] < 0) {
                // Returns before the clip changes when the frame lies wholly off the 176x208
                // screen.
                return;
            }

            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            // The clip exposes only the frame; the whole part image is drawn at drawX, drawY, and
            // then the clip is reset to the full screen.
            g.setClip(x, y, this.frameWidth[frame], this.frameHeight[frame]);
            dg.drawImage(this.images[partIndex], drawX, drawY, 0, transform);
            g.setClip(0, 0, 176, 208);
        } catch (Exception e) {
            System.out.println(this.imageIndex);
            e.printStackTrace();
        }
    }

    private static SpriteSheet readSprite(InputStream in, int spriteIndex) {
        SpriteSheet s = new SpriteSheet();
        try {
            s.imageIndex = (short) ResourceReader.readByte(in);
            s.frameCount = ResourceReader.readShort(in);
            s.frameX = new short[s.frameCount];
            s.frameY = new short[s.frameCount];
            s.frameWidth = new short[s.frameCount];
            s.frameHeight = new short[s.frameCount];

            for (int i = 0; i < s.frameCount; i++) {
                s.frameX[i] = ResourceReader.readShort(in);
                s.frameY[i] = ResourceReader.readShort(in);
                // Widths and heights are stored as unsigned bytes, so a read of -56 becomes 200.
                s.frameWidth[i] = (short) ResourceReader.readByte(in);
                if (s.frameWidth[i] < 0) s.frameWidth[i] += 256;
                s.frameHeight[i] = (short) ResourceReader.readByte(in);
                if (s.frameHeight[i] < 0) s.frameHeight[i] += 256;
            }

            s.partCount = ResourceReader.readByte(in);
            short secondaryImgOffset = 0;
            short secondaryImgSize = 0;
            byte[] buf = null;
            s.images = new Image[s.partCount];

            // The extra parts reuse the base PNG data and each differs by one patch of
            // secondaryImgSize bytes at secondaryImgOffset, read from spt.bin.
            if (s.partCount > 1) {
                secondaryImgOffset = ResourceReader.readShort(in);
                secondaryImgSize = ResourceReader.readShort(in);
            }

            // Ten sprites share one PNG file: e.g. sprite 23 reads entry 3 of /res/sptpng2.bin.
            int pngFileIndex = spriteIndex / 10;
            int pngSubIndex = spriteIndex % 10;
            String pngFileName = new StringBuffer().append("/res/sptpng").append(pngFileIndex).append(".bin").toString();

            byte[] imgData = ResourceReader.loadResourceBytes(pngFileName, pngSubIndex);
            for (int i = 0; i < s.partCount; i++) {
                if (i > 0) {
                    if (buf == null) {
                        buf = new byte[secondaryImgSize];
                    }
                    in.read(buf);
                    // Each patch overwrites the same region of imgData in place, so part i decodes
                    // as the base data with only its own patch.
                    System.arraycopy(buf, 0, imgData, secondaryImgOffset, secondaryImgSize);
                }
                s.images[i] = Image.createImage(imgData, 0, imgData.length);
            }

            in.close();
            s.imageWidth = s.images[0].getWidth();
            s.imageHeight = s.images[0].getHeight();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return s;
    }
}
