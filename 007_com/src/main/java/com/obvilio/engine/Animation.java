package com.obvilio.engine;

import com.obvilio.effects.ResourceReader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Frame sequences over one sprite, read from "/res/a.bin": the sprite's t.bin entry, a sequence
 * count, then per sequence its length and that many sprite frames.
 */
public final class Animation {
    /**
     * Ids index this array directly, so only ids 0..19 are valid.
     */
    private static Animation[] cache = new Animation[20];
    private int spriteId;
    private byte[][] sequences;

    /** Loads the entry once; the usage value is passed on to the sprite cache. */
    public static void load(int id, int usage) {
        if(cache[id] == null) {
            Animation animation = new Animation();
            InputStream stream = ResourceReader.openEntry("/res/a.bin", id);
            animation.spriteId = ResourceReader.readByte(stream) & 0xff;
            // Counts and lengths are read as signed bytes, so each is at most 127.
            animation.sequences = new byte[ResourceReader.readByte(stream)][];
            try {
                for(int seq = 0; seq < animation.sequences.length; ++seq) {
                    animation.sequences[seq] = new byte[ResourceReader.readByte(stream)];
                    stream.read(animation.sequences[seq]);
                }
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cached even after a read failure, so the entry is not read again.
            cache[id] = animation;
        }

        // Runs on every call, cached or not, so each caller's usage reaches the sprite cache.
        Sprite.load(cache[id].spriteId, usage);
    }

    public static Animation get(int id) {
        return cache[id];
    }

    public final int getFrameCount(int seq) {
        return this.sequences[seq].length;
    }

    /**
     * The low 12 bits of seq pick the sequence; its flip bits 31 and 30 are passed to the sprite.
     * The mode argument is not used.
     */
    public final void paint(Graphics g, int x, int y, int seq, int frame, int mode) {
        // The frame byte is read unsigned (0..255), and the flip bits are merged into it.
        Sprite.getCached(this.spriteId).draw(g, x, y, (this.sequences[seq & 0xfff][frame] & 0xff) | (seq & 0xc0000000));
    }
}
