package com.obvilio.util;

import javax.microedition.lcdui.Image;

/**
 * The text and value readers over ResourceUtil's packs: config attributes, UTF-16LE strings, the
 * "name:value" parameter lines and the paged help texts.
 */
public final class Resources {

    private Resources() {
    }

    public static byte[] loadBytes(String path, int index) {
        return ResourceUtil.loadBytes(path, index);
    }

    public static Image loadImage(String path, int index) {
        return ResourceUtil.loadImage(path, index);
    }

    /**
     * Attribute n of a config entry: a 16-bit count, one length byte per attribute, then the
     * attributes, each a size byte (1, 2 or 3 for 1, 2 or 4 bytes) and the value. -1 when absent.
     */
    public static int readInt(byte[] entry, int n) {
        // A count of attributes comes first. n at or beyond it gives -1.
        int count = ResourceUtil.readInt(entry, 0, 2);
        if (n >= count) {
            return -1;
        }
        // Attributes start after the count and one length byte per attribute. With count 3 and
        // lengths 2, 3, 5, attribute 2 starts at 2 + 3 + 2 + 3 = 10.
        int off = 2 + count;
        for (int k = 0; k < n; k++) {
            off += entry[2 + k] & 0xff;
        }
        int size = entry[off];
        // Size bytes 1 and 2 are byte counts; 3 means 4 bytes. The value is sign-extended from its
        // top byte.
        return ResourceUtil.readInt(entry, off + 1, size == 3 ? 4 : size);
    }

    /** An entry of two ignored bytes and UTF-16LE text. */
    public static String loadString(String path, int index) {
        return utf16(loadBytes(path, index), 2, -1);
    }

    private static String utf16(byte[] data, int off, int bytes) {
        // A negative byte count takes the rest of the data. An odd count drops the last byte.
        char[] chars = new char[(bytes < 0 ? data.length - off : bytes) / 2];
        for (int i = 0; i < chars.length; i++) {
            // The mask undoes sign extension, so each char is the raw 16-bit unit.
            chars[i] = (char) (ResourceUtil.readInt(data, off + 2 * i, 2) & 0xffff);
        }
        return new String(chars);
    }

    /** The value of line n of "name:value" lines ended by '\r'. */
    public static int paramAt(String params, int n) {
        int start = 0;
        for (int i = 0; i < n; i++) {
            start = params.indexOf('\r', start) + 1;
        }
        int end = params.indexOf('\r', start);
        String line = params.substring(start, end < 0 ? params.length() : end);
        return Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
    }

    /**
     * A paged text: a 16-bit field, lines per page, x, y and line height into box[0..4], a 16-bit
     * byte length and the UTF-16LE text with "\r\n" line breaks.
     */
    public static String loadText(String path, int index, int[] box) {
        byte[] data = loadBytes(path, index);
        // Bytes 0-1 go to box[0], bytes 2-5 to box[1..4] unsigned, bytes 6-7 hold the text's byte
        // length, and the text starts at byte 8.
        box[0] = ResourceUtil.readInt(data, 0, 2);
        for (int i = 1; i < 5; i++) {
            box[i] = data[i + 1] & 0xff;
        }
        return utf16(data, 8, ResourceUtil.readInt(data, 6, 2));
    }
}
