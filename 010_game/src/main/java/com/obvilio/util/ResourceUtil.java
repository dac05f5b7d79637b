package com.obvilio.util;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the packed resource files: an int32 LE entry count, one int32 LE start offset per entry
 * from the end of that table (the last one is the end of the data), then the entries. Numbers
 * are little-endian.
 */
public final class ResourceUtil {

    private static final byte[] buf = new byte[4];

    private ResourceUtil() {
    }

    /** Opens path at the start of entry index. */
    public static InputStream openStream(String path, int index) throws IOException {
        // path.getClass() is String.class, so a path without a leading "/" resolves under
        // java/lang; paths must be absolute. A missing file gives a null stream and a
        // NullPointerException on the first read.
        InputStream in = path.getClass().getResourceAsStream(path);
        int count = readInt32(in);
        int offset = 0;
        // Reads the whole offset table so the stream stands at the data start that offsets count
        // from. An index outside the table leaves offset 0, the first entry.
        for (int i = 0; i < count; i++) {
            int start = readInt32(in);
            if (i == index) {
                offset = start;
            }
        }
        in.skip(offset);
        return in;
    }

    /** The bytes of entry index, up to the next entry's start. */
    public static byte[] loadBytes(String path, int index) {
        try {
            InputStream in = path.getClass().getResourceAsStream(path);
            int count = readInt32(in);
            int[] offsets = new int[count];
            for (int i = 0; i < count; i++) {
                offsets[i] = readInt32(in);
            }
            in.skip(offsets[index]);
            // An entry's length is the next offset minus its own, so the last table value only
            // ends the data. Valid indices run from 0 to count - 2; anything else throws and
            // returns null.
            byte[] data = new byte[offsets[index + 1] - offsets[index]];
            for (int read = 0; read < data.length; ) {
                read += in.read(data, read, data.length - read);
            }
            in.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Image loadImage(String path, int index) {
        byte[] data = loadBytes(path, index);
        return Image.createImage(data, 0, data.length);
    }

    public static byte readByte(InputStream in) throws IOException {
        in.read(buf, 0, 1);
        return buf[0];
    }

    public static int readShort(InputStream in) throws IOException {
        in.read(buf, 0, 2);
        return readInt(buf, 0, 2);
    }

    private static int readInt32(InputStream in) throws IOException {
        in.read(buf, 0, 4);
        return readInt(buf, 0, 4);
    }

    /** Skips a 16-bit header field. */
    public static void skipHeader(InputStream in) throws IOException {
        readShort(in);
    }

    /** Little-endian value of len bytes at off; the top byte keeps its sign. */
    public static int readInt(byte[] data, int off, int len) {
        // The top byte is sign-extended and lower bytes are masked: bytes 34 12 give 0x1234
        // (4660), and FE FF with len 2 gives -2.
        int value = data[off + len - 1];
        for (int i = len - 2; i >= 0; i--) {
            value = value << 8 | data[off + i] & 0xff;
        }
        return value;
    }
}
