/*
 * Loads animations from entry id of /res/ani.bin into a static cache, each with its own
 * SpriteSheet obtained through SpriteSheet.load. locks[id] holds the lock passed on the last load,
 * and a lock of 1 is never overwritten. Freeing takes two calls in order: unloadAll sets the
 * unpinned locks to 0, then compact drops those animations and asks SpriteSheet to drop its
 * unpinned sheets. draw resolves an action and step to a sequence and draws each part with its
 * offset, passing the flip bits on to the sheet.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.util.ResourceUtil;

/**
 * An animation from /res/ani.bin: sequences of sheet frames with offsets, and actions, each a
 * hit box, an optional second (attack) box and a list of steps naming a sequence. Cached by id;
 * a lock of 1 keeps an animation resident.
 */
public final class Animation {

    /**
     * Both arrays are indexed by animation id, so ids must lie in 0..49.
     */
    private static final Animation[] cache = new Animation[50];
    private static final int[] locks = new int[50];
    private SpriteSheet sheet;
    private short[][] partFrames;
    private byte[][] partX, partY;
    /** Per action: the body box left, right, top, bottom and the attack box. */
    public byte[][] boxes;
    /**
     * steps[action] lists sequence indices, each from 0 to 255.
     */
    private short[][] steps;
    /**
     * These four shorts are read at the end of the entry in the order X, Y, W, H.
     */
    public short boundX, boundY, boundW, boundH;

    public static Animation load(int id, int lock) {
        // The file is read only on a miss, while the lock below is updated on both hits and
        // misses.
        if (cache[id] == null) {
            try {
                InputStream in = ResourceUtil.openStream("/res/ani.bin", id);
                ResourceUtil.readByte(in);
                Animation ani = new Animation();
                int sheetId = ResourceUtil.readByte(in);
                int sequences = ResourceUtil.readShort(in);
                ani.partFrames = new short[sequences][];
                ani.partX = new byte[sequences][];
                ani.partY = new byte[sequences][];
                for (int i = 0; i < sequences; i++) {
                    int parts = ResourceUtil.readShort(in);
                    ani.partFrames[i] = new short[parts];
                    ani.partX[i] = new byte[parts];
                    ani.partY[i] = new byte[parts];
                    for (int j = 0; j < parts; j++) {
                        ani.partFrames[i][j] = (short) ResourceUtil.readShort(in);
                        ani.partX[i][j] = ResourceUtil.readByte(in);
                        ani.partY[i][j] = ResourceUtil.readByte(in);
                    }
                }
                int actions = ResourceUtil.readShort(in);
                // Each action has eight box bytes, and entries 4 to 7 stay 0 when the flag byte is
                // not positive.
                ani.boxes = new byte[actions][8];
                ani.steps = new short[actions][];
                for (int i = 0; i < actions; i++) {
                    for (int k = 0; k < 4; k++) {
                        ani.boxes[i][k] = ResourceUtil.readByte(in);
                    }
                    if (ResourceUtil.readByte(in) > 0) {
                        for (int k = 4; k < 8; k++) {
                            ani.boxes[i][k] = ResourceUtil.readByte(in);
                        }
                    }
                    ani.steps[i] = new short[ResourceUtil.readShort(in)];
                    for (int j = 0; j < ani.steps[i].length; j++) {
                        // The 0xff mask keeps sequence indices 128 to 255 positive.
                        ani.steps[i][j] = (short) (ResourceUtil.readByte(in) & 0xff);
                    }
                }
                ani.boundX = (short) ResourceUtil.readShort(in);
                ani.boundY = (short) ResourceUtil.readShort(in);
                ani.boundW = (short) ResourceUtil.readShort(in);
                ani.boundH = (short) ResourceUtil.readShort(in);
                in.close();
                // The sheet is loaded before the animation is cached, so a failure here returns
                // null with the slot still empty.
                ani.sheet = SpriteSheet.load(sheetId, lock);
                cache[id] = ani;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        // A lock of 1 pins the animation, so a later load with any other lock leaves it at 1.
        if (locks[id] != 1) {
            locks[id] = lock;
        }
        return cache[id];
    }

    public static Animation get(int id) {
        return cache[id];
    }

    /** Marks every animation that is not resident as unused. */
    public static void unloadAll() {
        for (int i = 0; i < locks.length; i++) {
            // Only the locks change here, and the memory is freed later by compact.
            if (locks[i] != 1) {
                locks[i] = 0;
            }
        }
    }

    /** Frees the unused animations and their sheets. */
    public static void compact() {
        for (int i = 0; i < cache.length; i++) {
            // Only animations at lock 0 are dropped, so one loaded again with a nonzero lock since
            // unloadAll stays.
            if (locks[i] == 0) {
                cache[i] = null;
            }
        }
        SpriteSheet.unloadUnlocked();
        System.gc();
    }

    public static boolean isResident(int id, int lock) {
        // The lock must match exactly, so asking with 2 for an animation pinned at 1 gives false.
        return locks[id] == lock;
    }

    public int actionCount() {
        return steps.length;
    }

    public int stepCount(int action) {
        // The flip bits are masked off, so a flagged action code gives the same count.
        return steps[action & 0xffff].length;
    }

    /**
     * Draws step of the action at x, y; bits 31 and 30 of the action mirror and flip it.
     */
    public void draw(Graphics g, int x, int y, int action, int step, int flags) {
        int flipBits = action & 0xc0000000;
        short[] actionSteps = steps[action & 0xffff];
        // The step wraps by the action's length. For example, step 7 of a three-step action uses
        // step 1.
        int seq = actionSteps[step % actionSteps.length];
        for (int i = 0; i < partFrames[seq].length; i++) {
            // Negating the offset mirrors the part's position about x, and the flip bits passed on
            // make SpriteSheet.draw mirror the image and anchor it at its right or bottom edge.
            int dx = (flipBits & 0x80000000) != 0 ? -partX[seq][i] : partX[seq][i];
            int dy = (flipBits & 0x40000000) != 0 ? -partY[seq][i] : partY[seq][i];
            sheet.draw(g, x + dx, y + dy, partFrames[seq][i] | flipBits);
        }
    }
}
