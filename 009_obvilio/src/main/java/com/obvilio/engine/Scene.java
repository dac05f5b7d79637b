/*
 * Loads animation banks from entry id of /res/ani.bin and keeps them in a static cache, with
 * keep[id] holding the state each bank was last loaded or touched with. load reads the part
 * groups, then per sequence a hit box, an optional clip box and its ticks, then a bounding box,
 * and finally gets the bank's sheet through Sprite.load. draw turns a sequence and tick into a
 * group and paints each of its parts on that sheet. Freeing takes two calls in order: clearImages
 * sets unpinned states to 0, and clearFrames then drops the slots left at 0.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.ui.ResourceReader;

/**
 * An animation bank from /res/ani.bin: groups of sheet parts, and sequences that step through the
 * groups tick by tick, each with its hit and clip boxes. Banks are cached by id in 50 slots; keep
 * state 1 pins a bank.
 */
public final class Scene {
    /**
     * The hit arrays are indexed by sequence, and each is filled from signed bytes read in the
     * order left, right, top, bottom.
     */
    public byte[] hitLeft;
    public byte[] hitRight;
    public byte[] hitTop;
    public byte[] hitBottom;
    /**
     * A clip entry stays 0 for any sequence whose flag byte was not positive.
     */
    public byte[] clipLeft;
    public byte[] clipRight;
    public byte[] clipTop;
    public byte[] clipBottom;
    /**
     * These four shorts come last in the entry and are read in the order right, left, bottom, top.
     */
    public short boxRight;
    public short boxLeft;
    public short boxBottom;
    public short boxTop;
    private short sheetId;
    private Sprite sheet;
    /**
     * partIds, partX and partY run in parallel as [group][part], and each offset is a signed byte
     * from -128 to 127.
     */
    private short[][] partIds;
    private byte[][] partX;
    private byte[][] partY;
    private short frameCount;
    /**
     * frameGroups[sequence][tick] is a group index from 0 to 255.
     */
    private short[][] frameGroups;
    /**
     * Both arrays are indexed by bank id, so an id must lie in 0..49.
     */
    private static Scene[] cache = new Scene[50];
    private static int[] keep = new int[50];

    private Scene() {
    }

    public final short getFrameCount() {
        return this.frameCount;
    }

    /**
     * frame is the bare sequence index, because flip bits are not masked off here.
     */
    public final short getFrameLength(int frame) {
        return (short) this.frameGroups[frame].length;
    }

    /**
     * Draws tick `tick` of sequence `frame & 0xFFFF`; bit 31 mirrors horizontally and bit 30
     * vertically, each part's offset mirrored with it.
     */
    public final void draw(Graphics g, int x, int y, int frame, int tick, int flags) {
        // Bits 31 and 30 are kept so they can be ORed into each part id, which makes the sheet
        // mirror the part image while the negated offset mirrors its position. For example, a part
        // at dx 5 under bit 31 is drawn at x - 5.
        int flips = frame & 0xC0000000;
        // tick must be below getFrameLength(frame), since no wrapping is done here.
        int group = this.frameGroups[frame & 0xFFFF][tick];
        for (int i = 0; i < this.partIds[group].length; i++) {
            int dx = (frame & 0x80000000) != 0 ? -this.partX[group][i] : this.partX[group][i];
            int dy = (frame & 0x40000000) != 0 ? -this.partY[group][i] : this.partY[group][i];
            // The mask stops a negative short id from setting flip bits by sign extension. For
            // example, (short) 0x8003 would widen to 0xFFFF8003, while the masked value is 0x8003.
            this.sheet.paintPart(g, x + dx, y + dy, (this.partIds[group][i] & 0xFFFF) | flips, flags, 0);
        }
    }

    public final void drawFrame(Graphics g, int x, int y, int frame, int tick, int flags) {
        this.draw(g, x, y, frame, tick, flags);
    }

    public static Scene get(int id) {
        return Scene.cache[id];
    }

    public static boolean isKept(int id, int state) {
        return Scene.keep[id] == 1;
    }

    /**
     * Marks every bank and sheet that is not pinned as releasable.
     */
    public static void clearImages() {
        for (int i = 0; i < Scene.keep.length; i++) {
            // A pinned bank keeps its state of 1, and every other state becomes 0, which
            // clearFrames reads as releasable.
            if (Scene.keep[i] != 1) {
                Scene.keep[i] = 0;
            }
        }
        Sprite.markUnused();
    }

    /**
     * Drops the releasable banks, then their sheets.
     */
    public static void clearFrames() {
        for (int i = 0; i < Scene.keep.length; i++) {
            // Only state 0 is dropped, so a bank reloaded with a nonzero state between clearImages
            // and clearFrames survives.
            if (Scene.keep[i] == 0) {
                Scene.cache[i] = null;
            }
        }
        Sprite.releaseUnused();
    }

    public static Scene load(int id, int state) {
        if (Scene.cache[id] != null) {
            // On a cache hit the state is refreshed unless the bank is pinned, and the sheet is
            // touched with the same state so that it stays alive alongside the bank.
            if (Scene.keep[id] != 1) {
                Scene.keep[id] = state;
            }
            Sprite.touch(Scene.cache[id].sheetId, state);
            return Scene.cache[id];
        }
        Scene bank = new Scene();
        try {
            InputStream in = ResourceReader.openStream("/res/ani.bin", id);
            // The leading byte is read and ignored.
            ResourceReader.readByte(in);
            bank.sheetId = ResourceReader.readByte(in);
            int groups = ResourceReader.readShort(in);
            bank.partIds = new short[groups][];
            bank.partX = new byte[groups][];
            bank.partY = new byte[groups][];
            for (int i = 0; i < groups; i++) {
                int parts = ResourceReader.readShort(in);
                bank.partIds[i] = new short[parts];
                bank.partX[i] = new byte[parts];
                bank.partY[i] = new byte[parts];
                for (int j = 0; j < parts; j++) {
                    bank.partIds[i][j] = ResourceReader.readShort(in);
                    bank.partX[i][j] = ResourceReader.readByte(in);
                    bank.partY[i][j] = ResourceReader.readByte(in);
                }
            }
            int n = bank.frameCount = ResourceReader.readShort(in);
            bank.hitLeft = new byte[n];
            bank.hitRight = new byte[n];
            bank.hitTop = new byte[n];
            bank.hitBottom = new byte[n];
            bank.clipLeft = new byte[n];
            bank.clipRight = new byte[n];
            bank.clipTop = new byte[n];
            bank.clipBottom = new byte[n];
            bank.frameGroups = new short[n][];
            for (int i = 0; i < n; i++) {
                bank.hitLeft[i] = ResourceReader.readByte(in);
                bank.hitRight[i] = ResourceReader.readByte(in);
                bank.hitTop[i] = ResourceReader.readByte(in);
                bank.hitBottom[i] = ResourceReader.readByte(in);
                // Only a positive flag is followed by four clip bytes, so reading them only then
                // keeps the stream aligned.
                if (ResourceReader.readByte(in) > 0) {
                    bank.clipLeft[i] = ResourceReader.readByte(in);
                    bank.clipRight[i] = ResourceReader.readByte(in);
                    bank.clipTop[i] = ResourceReader.readByte(in);
                    bank.clipBottom[i] = ResourceReader.readByte(in);
                }
                bank.frameGroups[i] = new short[ResourceReader.readShort(in)];
                for (int j = 0; j < bank.frameGroups[i].length; j++) {
                    // The 0xFF mask keeps group indices 128 to 255 positive, so byte -1 becomes
                    // 255.
                    bank.frameGroups[i][j] = (short) (ResourceReader.readByte(in) & 0xFF);
                }
            }
            bank.boxRight = ResourceReader.readShort(in);
            bank.boxLeft = ResourceReader.readShort(in);
            bank.boxBottom = ResourceReader.readShort(in);
            bank.boxTop = ResourceReader.readShort(in);
            in.close();
            // The bank is cached before its sheet is loaded and before its state is recorded.
            Scene.cache[id] = bank;
            bank.sheet = Sprite.load(bank.sheetId, state);
            Scene.keep[id] = state;
        } catch (Exception e) {
            // A failure while reading the entry prints the trace and returns null before anything
            // is cached.
            e.printStackTrace();
            return null;
        }
        return bank;
    }
}
