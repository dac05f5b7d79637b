package com.obvilio.util;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import app.splash.PackedImageLoader;

/**
 * Reads the resource packs (the layout PackedImageLoader reads: a little-endian count, that many
 * offsets counted from the end of the table, then the data) and little-endian numbers from their
 * streams.
 */
public final class ResourceLoader
{
    public static byte readByte(InputStream in) throws IOException
    {
        return (byte) in.read();
    }

    public static short readShort(InputStream in) throws IOException
    {
        final int low = in.read();
        // Little-endian: the low byte comes first. The short cast keeps the sign of the high byte.
        return (short) (in.read() << 8 | low & 0xFF);
    }

    private static int readInt(InputStream in) throws IOException
    {
        // The low half is masked so its sign does not spread into the high 16 bits.
        return readShort(in) & 0xFFFF | readShort(in) << 16;
    }

    public static byte[] readEntry(String path, int index)
    {
        return PackedImageLoader.readEntry(path, index);
    }

    public static Image loadImage(String path, int index)
    {
        return PackedImageLoader.loadImage(path, index);
    }

    /**
     * A stream placed at the first byte of entry index, or null if the pack cannot be read.
     */
    public static InputStream openEntry(String path, int index)
    {
        try
        {
            final InputStream in = openStream(path);
            final int count = readInt(in);
            int offset = 0;
            // Reads the whole table even after the wanted entry, so the stream ends at the start
            // of the data, where offsets count from. An index past the count leaves offset 0.
            for (int i = 0; i < count; i++)
            {
                final int value = readInt(in);
                if (i == index)
                    offset = value;
            }
            // skip may move fewer bytes than asked, or none. Single reads cover that, and reaching
            // the end of the stream stops the loop.
            for (long left = offset; left > 0; )
            {
                final long skipped = in.skip(left);
                if (skipped > 0)
                    left -= skipped;
                else if (in.read() >= 0)
                    left--;
                else
                    break;
            }
            return in;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    public static InputStream openStream(String path)
    {
        // Looked up through the String class, so a path without a leading slash resolves relative
        // to java/lang.
        return path.getClass().getResourceAsStream(path);
    }

    /**
     * Text entry: a 2-byte line count, four 1-byte layout numbers (lines per page, unused, y of
     * the first line, line step), a 2-byte length in bytes, then UTF-16LE text whose lines end in
     * "\r\n". The five numbers go to out.
     */
    public static String loadText(String path, int index, int[] out)
    {
        final byte[] data = readEntry(path, index);
        if (data == null)
            return null;
        // out needs at least five slots. out[0] is the line count, low byte first.
        out[0] = data[0] & 0xFF | (data[1] & 0xFF) << 8;
        for (int i = 1; i < 5; i++)
            out[i] = data[i + 1] & 0xFF;
        // The byte length is halved to chars, so 10 bytes give 5 chars. The text starts at byte 8.
        final char[] text = new char[(data[6] & 0xFF | (data[7] & 0xFF) << 8) / 2];
        for (int i = 0; i < text.length; i++)
            text[i] = (char) (data[8 + 2 * i] & 0xFF | (data[9 + 2 * i] & 0xFF) << 8);
        return new String(text);
    }

    private ResourceLoader()
    {
    }
}
