package com.obvilio.ui;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads packed resource files: an int32 LE entry count, then one int32 LE start offset per entry
 * measured from the end of that table (the last one is the end of the data), then the entries.
 */
public final class ByteUtil {

    /**
     * One buffer serves every read, so each value must be taken before the next read.
     */
    private static byte[] buf = new byte[4];

    private ByteUtil() {
    }

    /**
     * Opens path and skips to the start of entry index.
     */
    public static InputStream openEntry(String path, int index) throws IOException {
        // The resource is looked up through String's class with an absolute path from the jar
        // root.
        InputStream in = path.getClass().getResourceAsStream(path);
        int count = readInt32(in);
        int offset = 0;
        for (int i = 0; i < count; i++) {
            int start = readInt32(in);
            // The whole offset table is read, so the stream stands at the data start that the
            // offsets count from.
            if (i == index) {
                offset = start;
            }
        }
        in.skip(offset);
        return in;
    }

    public static byte readByte(InputStream in) throws IOException {
        in.read(buf, 0, 1);
        return buf[0];
    }

    /**
     * Reads a 16-bit little-endian value, as the map and tile headers store them.
     */
    public static int readInt(InputStream in) throws IOException {
        // Signed 16-bit: values above 32767 come back negative.
        in.read(buf, 0, 2);
        return readInt(buf, 0, 2);
    }

    /**
     * Little-endian value of len bytes; the top byte keeps its sign.
     */
    public static int readInt(byte[] bytes, int off, int len) {
        // Only the top byte keeps its sign and the lower ones are masked: bytes FF FF with len 2
        // give -1.
        int ret = bytes[off + len - 1];
        for (int i = len - 2; i >= 0; i--) {
            ret = (ret << 8) | (bytes[off + i] & 0xff);
        }
        return ret;
    }

    private static int readInt32(InputStream in) throws IOException {
        in.read(buf, 0, 4);
        return readInt(buf, 0, 4);
    }

    /**
     * The bytes of entry index: from its start offset to the next one.
     */
    public static byte[] readEntry(String path, int index) throws IOException {
        InputStream in = path.getClass().getResourceAsStream(path);
        int count = readInt32(in);
        int start = 0;
        int end = 0;
        for (int i = 0; i < count; i++) {
            int offset = readInt32(in);
            if (i == index) {
                start = offset;
            } else if (i == index + 1) {
                end = offset;
            }
        }
        in.skip(start);
        byte[] data = new byte[end - start];
        int read = 0;
        // read may return fewer bytes than asked, so it loops until the array is full.
        while (read < data.length) {
            read += in.read(data, read, data.length - read);
        }
        in.close();
        return data;
    }

    public static Image loadImage(String path, int index) throws IOException {
        byte[] data = readEntry(path, index);
        return Image.createImage(data, 0, data.length);
    }
}
