package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.util.ResourceLoader;

/**
 * An animation bank from entry n of /res/a.bin: a byte naming the BitmapFont that holds its
 * parts, a byte sequence count, then per sequence a byte frame count and one short part index a
 * frame.
 */
public final class SpriteBank
{
    /**
     * One slot per entry of /res/a.bin; index must be 0 to 60.
     */
    private static SpriteBank[] banks = new SpriteBank[61];
    private BitmapFont parts;
    private short[][] sequences;

    public static SpriteBank load(int index, int priority)
    {
        // A cached bank comes back as is, so priority only counts on the first load.
        if (banks[index] != null)
            return banks[index];
        try
        {
            final InputStream in = ResourceLoader.openEntry("/res/a.bin", index);
            final SpriteBank bank = new SpriteBank();
            bank.parts = BitmapFont.load(ResourceLoader.readByte(in), priority);
            bank.sequences = new short[ResourceLoader.readByte(in)][];
            for (int i = 0; i < bank.sequences.length; i++)
            {
                bank.sequences[i] = new short[ResourceLoader.readByte(in)];
                for (int j = 0; j < bank.sequences[i].length; j++)
                    bank.sequences[i][j] = ResourceLoader.readShort(in);
            }
            in.close();
            banks[index] = bank;
        }
        catch (Exception ex)
        {
            // After a read failure the slot stays null, null is returned, and a later call tries
            // again.
            ex.printStackTrace();
        }
        return banks[index];
    }

    public static SpriteBank get(int index)
    {
        return banks[index];
    }

    public final int getFrameCount(int sequence)
    {
        return sequences[sequence].length;
    }

    /**
     * Draws a frame of the sequence in the low bits of flags; the top two bits mirror it as they
     * do for a BitmapFont part.
     */
    public final void drawFrame(Graphics g, int x, int y, int flags, int frame, int mode)
    {
        // The low 16 bits pick the sequence and bits 30 and 31 are ORed onto the part index; bits
        // 16 to 29 are dropped. E.g. flags 0x80000002, frame 1 draws part sequences[2][1]
        // mirrored.
        parts.drawFlags(g, x, y, sequences[flags & 0xFFFF][frame] | flags & 0xC0000000, mode);
    }
}
