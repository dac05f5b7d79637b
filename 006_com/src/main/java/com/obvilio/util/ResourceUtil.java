/*
 * Reads little-endian numbers from streams and byte arrays, and pulls entries out of packed
 * resource archives. An archive starts with a 4-byte entry count and then one 4-byte offset per
 * entry. openEntryStream and readEntryBytes walk that table, and loadImage, loadString and
 * readHeader decode the bytes that readEntryBytes returns. readEntryInt and readEntryString parse
 * a separate in-memory table that starts with a 2-byte count.
 */
package com.obvilio.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ResourceUtil {
	
	private static Random random;
	
	static {
		(random = new Random()).setSeed(System.currentTimeMillis());
	}
	
	public static byte readByte(InputStream in) throws IOException {
		in.read(byteBuf);
		return byteBuf[0];
	}
	
	/**
	 * The first byte is the low byte and the second keeps its sign, so bytes 0x10, 0x80 give
	 * -32752.
	 */
	public static short readShort(InputStream in) throws IOException {
		in.read(shortBuf);
		int i = shortBuf[1];
		i <<= 8;
		i |= (shortBuf[0] & 255);
		return (short)i;
	}

	// Little-endian read; the most significant byte keeps its sign.
	public static int bytesToInt(byte[] b, int start, int byteCount) {
		int i = 0;
	    for (int j = byteCount - 1; j >= 0; j--) {
	      i <<= 8;
	      // With byteCount 2 and bytes 0xFE, 0xFF, the top byte gives -1, and shifting and OR-ing
	      // 0xFE gives -2. One-byte reads are signed as well, which is why callers mask with &
	      // 0xFF.
	      if (j == byteCount - 1)
	        i |= b[(j + start)];
	      else
	        i |= b[(j + start)] & 0xFF;
	    }
	    return i;
	}
	
	private ResourceUtil() {
	}
	
	public static Image loadImage(String name, int i) {
		byte[] arr = readEntryBytes(name, i);
		Image image = Image.createImage(arr, 0, arr.length);
		System.gc();
		return image;
	}
	
	public static String loadString(String name, int i) {
		String s = null;
		byte[] arr = readEntryBytes(name, i);
		// The first 16-bit unit is skipped and each later pair of bytes becomes one char, so a
		// 10-byte entry yields 4 chars from bytes 2 to 9.
		char[] ac = new char[arr.length / 2 - 1];
		for (int i1 = 1; i1 < arr.length / 2; i1++)
			ac[i1 - 1] = (char)bytesToInt(arr, i1 << 1, 2);

		s = new String(ac);
		System.gc();
		return s;
	}
	
	public static int readEntryInt(byte[] datas, int index) {
        // Values sit after the count and entryCount size bytes, so pos ends at 2 + entryCount plus
        // the sizes of earlier entries: count 3, sizes 3 and 2, index 2 gives 10.
        int entryCount = bytesToInt(datas, 0, 2);
        int pos = 0;
        if (index >= entryCount)
            return -1;
        pos += 2;
        for (int i = 0; i < entryCount; i++) {
            if (i == index) {
                pos += entryCount;
                break;
            } else {
                pos += bytesToInt(datas, i + 2, 1) & 0xFF;
            }
        }
        try {
            int property = bytesToInt(datas, pos, 1);
            pos++;
            // The type byte picks a 1, 2 or 4 byte signed value. Any other type, an index past the
            // count, or an exception returns -1.
            switch (property) {
                case 1:
                    return bytesToInt(datas, pos, 1);
                case 2:
                    return bytesToInt(datas, pos, 2);
                case 3:
                    return bytesToInt(datas, pos, 4);
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
	        
    public static String readEntryString(byte[] datas, int index) {
        String result = null;
        int entryCount = bytesToInt(datas, 0, 2);
        int pos = 0;
        if (index >= entryCount)
            return result;
        pos += 2;
        for (int i = 0; i < entryCount; i++) {
            if (i == index) {
                pos += entryCount;
                break;
            } else
                pos += bytesToInt(datas, i + 2, 1) & 0xFF;
        }
        try {
            // Only type 0 holds text: a 2-byte byte length, then len/2 little-endian 16-bit chars.
            // Other types give null.
            int property = bytesToInt(datas, pos, 1);
            if (property != 0) {
                return result;
            }
            pos++;
            int len = bytesToInt(datas, pos, 2);
            pos += 2;
            char chars[] = new char[len / 2];
            for (int i = 0; i < len / 2; i++) {
                chars[i] = (char) bytesToInt(datas, pos, 2);
                pos += 2;
            }
            result = new String(chars);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    public static String readHeader(String name, int i, int dat[]) {
		int j;
		String s = null;
		byte[] arr = readEntryBytes(name, i);
		if (arr != null) {
			// dat needs at least five slots, filled with a 2-byte value and then four signed
			// single bytes. The string's byte length sits at offset 6 and its chars start at
			// offset 8. A missing entry returns null and leaves dat untouched.
			dat[0] = bytesToInt(arr, 0, 2);
			dat[1] = bytesToInt(arr, 2, 1);
			dat[2] = bytesToInt(arr, 3, 1);
			dat[3] = bytesToInt(arr, 4, 1);
			dat[4] = bytesToInt(arr, 5, 1);
			j = bytesToInt(arr, 6, 2);
			char[] ac = new char[j / 2];
			for (int i1 = 0; i1 < j / 2; i1++)
				ac[i1] = (char)bytesToInt(arr, (i1 << 1) + 8, 2);

			s = new String(ac);
		} else {
			return s;
		}
		System.gc();
		return s;
	}
	
	// Archive layout: entry count, then one offset per entry, then the entry data.
	public static InputStream openEntryStream(String s, int j) {
		InputStream is = null;
		try {
			int offset = 0;
			is = s.getClass().getResourceAsStream(s);
			is.read(intBuf);
			int start_address = bytesToInt(intBuf, 0, 4);
			for (int l = 0; l < start_address; l++) {
				is.read(intBuf);
				if (l == j) {
					offset = bytesToInt(intBuf, 0, 4);
				}
			}
			// The offset table is already consumed, so offsets count from its end: with 3 entries
			// and offset 5 the stream lands at file byte 21. An index past the count leaves offset
			// 0, the first entry.
			is.skip(offset);
			return is;
		} catch (Exception exception) {
			exception.printStackTrace();
			return null;
		}
	}
	
	public static byte[] readEntryBytes(String s, int j) {
		int offset = 0;
		try {
			int k = 0;
			InputStream in = s.getClass().getResourceAsStream(s);
			in.read(intBuf);
			int filenum = bytesToInt(intBuf, 0, 4);
			for (int l = 0; l < filenum; l++) {
				in.read(intBuf);
				if (l == j) {
					offset = bytesToInt(intBuf, 0, 4);
					continue;
				}
				// The entry length is the distance to the next entry's offset.
				if (l == j + 1)
					k = bytesToInt(intBuf, 0, 4) - offset;
			}

			in.skip(offset);
			// The last entry has no following offset, so its bytes run to the end of the stream.
			if (j == filenum - 1) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) != -1)
					bos.write(b);
				return bos.toByteArray();
			}
			byte[] arr;
			arr = new byte[k];
			in.read(arr);
			return arr;
		} catch (Exception exception) {
			exception.printStackTrace();
			return null;
		}
	}

    /**
     * Lines end at '\r', and the value is the text after the first ':' on line i. For
     * "a:5\r\nb:12\r" with i 1 this gives 12, because the '\n' falls before the colon. A missing
     * '\r' or a non-numeric value yields 0.
     */
    public static final int readLineInt(String s, int i) {
        try {
            int ci = 0, bi = 0;
            do {
                ci = s.indexOf('\r', bi);
                i--;
                if (i < 0) {
                    String back = s.substring(s.indexOf(':', bi) + 1, ci);
                    return Integer.parseInt(back);
                }
                bi = ci + 1;
            } while (true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
    
	private static byte byteBuf[] = new byte[1];
	private static byte shortBuf[] = new byte[2];
	private static byte intBuf[] = new byte[4];

}
