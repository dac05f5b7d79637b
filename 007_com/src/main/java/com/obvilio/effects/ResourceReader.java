/*
 * Reads little-endian numbers, 16-bit character tables and images from resources, including packed
 * archives that start with a 4-byte entry count and a table of 4-byte offsets. readEntry walks
 * that table to copy one entry, which loadImage and readStringTable decode; openEntry leaves a
 * stream at an entry instead. Single-value readers share static buffers and rethrow failures
 * unchecked; archive readers print the failure and return null.
 */
package com.obvilio.effects;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ResourceReader {

    private static Random random = new Random();

    static {
        random.setSeed(System.currentTimeMillis());
    }

    public static int randomInt(int m) {

        int i = random.nextInt();

        if (i < 0) {
            i = 0 - i;
        }

        return (i % m);
    }

    public static byte readByte(InputStream is) {
        try {
            is.read(byteBuffer);

            return byteBuffer[0];
        } catch (Throwable t) {
            throw ResourceReader.<RuntimeException>rethrow(t);
        }
    }

    public static short readShort(InputStream is) {
        try {
            is.read(shortBuffer);

            // Little-endian: bytes 0x34 then 0x12 give 0x1234; only the low byte is masked, the
            // high one keeps its sign.
            return (short) ((shortBuffer[1] << 8) | (shortBuffer[0] & 0xff));
        } catch (Throwable t) {
            throw ResourceReader.<RuntimeException>rethrow(t);
        }
    }

    /**
     * Assembles l bytes from p, least significant first; only the last byte is sign-extended, so
     * 0x00,0xFF with l=2 gives -256 and 0xFF with l=1 gives -1.
     */
    public static int bytesToInt(byte[] buf, int p, int l) {
        int result = 0, j;

        for (int i = l - 1; i >= 0; i--) {
            j = i + p;
            result <<= 8;
            if (i == (l - 1)) {
                result |= buf[j];

            } else {
                result |= (buf[j] & 0xff);

            }
        }
        return result;
    }

    public static Image loadImage(String filename, int idx) {
        byte[] data = readEntry(filename, idx);
        Image i = Image.createImage(data, 0, data.length);
        System.gc();

        return i;
    }

    public static String readStringTable(String filename, int idx, int[] fontdata) {
        byte[] b = readEntry(filename, idx);
        String strtab = null;

        if (b != null) {

            // Header: a 2-byte value, four 1-byte values, then at offset 6 the text length in
            // bytes; 10 bytes means 5 chars at offsets 8 to 16.
            fontdata[0] = bytesToInt(b, 0, 2);
            fontdata[1] = bytesToInt(b, 2, 1);
            fontdata[2] = bytesToInt(b, 3, 1);
            fontdata[3] = bytesToInt(b, 4, 1);
            fontdata[4] = bytesToInt(b, 5, 1);

            int strLength = bytesToInt(b, 6, 2);
            strLength /= 2;

            char[] c = new char[strLength];
            for(int i=0;i<strLength;i++){
                // The char cast keeps the low 16 bits, so sign extension of the high byte is
                // dropped.
                c[i] = (char) bytesToInt(b, 8+(i<<1), 2);
            }

            strtab = new String(c);
            
            System.gc();
        }

        return strtab;
    }

    public static InputStream openEntry(String filename, int idx) {
        int length;
        int pos = 0;
        InputStream is;

        // String's class resolves the name, so a leading / means the resource root.
        try {
            is = filename.getClass().getResourceAsStream(filename);

            is.read(intBuffer);
            length = bytesToInt(intBuffer, 0, 4);

            for (int i = 0; i < length; i++) {
                is.read(intBuffer);
                if (i == idx) {
                    pos = bytesToInt(intBuffer, 0, 4);
                }
            }
            // Offsets count from the end of the table, which is read in full first; an idx past
            // the table leaves 0.
            skipFully(is, pos);
        } catch (Exception e) {
            e.printStackTrace();
            is = null;
        }

        return is;
    }

    public static InputStream openResource(String filename) {
        InputStream is;
        try {
            is = filename.getClass().getResourceAsStream(filename);
        } catch (Exception e) {
            e.printStackTrace();
            is = null;
        }

        return is;
    }

    public static byte[] readEntry(String filename, int idx) {
        int length;
        int pos = 0;
        int nextpos = 0;
        InputStream is;
        byte[] data;

        try {
            is = filename.getClass().getResourceAsStream(filename);

            is.read(intBuffer);
            length = bytesToInt(intBuffer, 0, 4);

            for (int i = 0; i < length; i++) {
                is.read(intBuffer);
                if (i == idx) {
                    pos = bytesToInt(intBuffer, 0, 4);
                } else if (i == (idx + 1)) {
                    // The entry's size is the next offset minus its own, so a following table
                    // entry must exist; without one the size stays 0.
                    nextpos = bytesToInt(intBuffer, 0, 4) - pos;

                }
            }
            skipFully(is, pos);

            data = new byte[nextpos];
            // A stream may hand over fewer bytes than asked for at a time.
            int off = 0;
            int n;
            while (off < nextpos && (n = is.read(data, off, nextpos - off)) > 0) {
                off += n;
            }
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
        }

        return data;
    }

    /**
     * Scratch buffers shared by every call.
     */
    private static byte[] byteBuffer = new byte[1];
    private static byte[] shortBuffer = new byte[2];
    private static byte[] intBuffer = new byte[4];

    private ResourceReader() {
    }

    // Skips n bytes even where the stream skips fewer at a time; stops at the end of the stream.
    private static void skipFully(InputStream is, long n) throws IOException {
        while (n > 0) {
            long skipped = is.skip(n);
            if (skipped <= 0) {
                // A skip of zero may mean no progress rather than end of stream; reading one byte
                // tells the two apart and advances by one.
                if (is.read() < 0) {
                    break;
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked after erasure, so the original throwable propagates as is;
        // the return type lets callers write throw.
        throw (T) thrown;
    }
}
