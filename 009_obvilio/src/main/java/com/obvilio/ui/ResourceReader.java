/*
 * Reads entries out of packed resource files and decodes little-endian numbers and UTF-16LE text
 * from them. A pack starts with a 4-byte entry count and then one 4-byte offset per entry,
 * measured from the end of that table. openStream and readResource walk this table, and the image,
 * string and tag loaders decode the bytes that readResource returns. The stream readers share
 * static scratch buffers, so each result must be taken before the next read.
 */
package com.obvilio.ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ResourceReader
{
	private static byte[] oneByte;
	private static byte[] twoBytes;
	private static byte[] fourBytes;
	private static Random random;

	static {
		ResourceReader.oneByte = new byte[1];
		ResourceReader.twoBytes = new byte[2];
		ResourceReader.fourBytes = new byte[4];
		(ResourceReader.random = new Random()).setSeed(System.currentTimeMillis());
	}

	public static byte readByte(final InputStream inputStream) throws IOException {
		inputStream.read(ResourceReader.oneByte);
		return ResourceReader.oneByte[0];
	}

	public static short readShort(final InputStream inputStream) throws IOException {
		inputStream.read(ResourceReader.twoBytes);
		// Byte 0 is the low byte and byte 1 keeps its sign, so {0x00,0x80} gives -32768.
		final short n = (short)(ResourceReader.twoBytes[1] << 8 | (ResourceReader.twoBytes[0] & 0xFF));
		return n;
	}

	/**
	 * Builds an n2-byte little-endian value starting at array[n], and only the highest byte is
	 * sign-extended: {0xFF,0xFF} gives -1 while {0xFF,0x7F} gives 32767.
	 */
	public static int bytesToInt(final byte[] array, final int n, final int n2) {
		int n3 = 0;
		for (int i = n2 - 1; i >= 0; --i) {
			n3 <<= 8;
			if (i == n2 - 1) {
				n3 |= array[i + n];
			}
			else {
				n3 |= (array[i + n] & 0xFF);
			}
		}
		return n3;
	}

	public static Image loadImage(final String s, final int n) {
		final byte[] readResource = readResource(s, n);
		final Image image = Image.createImage(readResource, 0, readResource.length);
		System.gc();
		return image;
	}

	public static String loadString(final String s, final int n) {
		final byte[] readResource = readResource(s, n);
		// The first two bytes are skipped, so an 8-byte entry yields 3 chars read from offsets 2,
		// 4 and 6.
		final char[] array = new char[readResource.length / 2 - 1];
		for (int i = 1; i < array.length + 1; ++i) {
			array[i - 1] = (char)bytesToInt(readResource, i << 1, 2);
		}
		final String s2 = new String(array);
		System.gc();
		return s2;
	}

	/**
	 * Reads entry 25 of a table laid out as a 2-byte count c, then c one-byte lengths, then the
	 * entries' data; the loop skips the count, the length table and the first 25 entries. For c 30
	 * and lengths of 3, the type byte sits at 2+75+30 = 107 and the value starts at 108. Type 1, 2
	 * or 3 selects a 1-, 2- or 4-byte value; a c of 25 or less, any other type, or reading past
	 * the array gives -1.
	 */
	public static int readTagValue(final byte[] array, final int n2) {
		int n = 0;
		final int bytesToInt = bytesToInt(array, 0, 2);
		if (25 >= bytesToInt) {
			return -1;
		}
		n += 2;
		for (int i = 0; i < bytesToInt; ++i) {
			if (i == 25) {
				n += bytesToInt;
				break;
			}
			n += bytesToInt(array, i + 2, 1);
		}
		try {
			final int bytesToInt2 = bytesToInt(array, n, 1);
			++n;
			switch (bytesToInt2) {
				default: {
					return -1;
				}
				case 1: {
					return bytesToInt(array, n, 1);
				}
				case 2: {
					return bytesToInt(array, n, 2);
				}
				case 3: {
					return bytesToInt(array, n, 4);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		}
	}

	public static String loadHeaderedString(final String s, final int n, final int[] array) {
		String string = null;
		final byte[] readResource = readResource(s, n);
		// The header puts a 2-byte value and four single bytes into array[0..4], then a 2-byte
		// byte count at offset 6 sizes the UTF-16LE text that starts at offset 8. A missing entry
		// returns null and leaves array untouched.
		if (readResource != null) {
			array[0] = bytesToInt(readResource, 0, 2);
			array[1] = bytesToInt(readResource, 2, 1);
			array[2] = bytesToInt(readResource, 3, 1);
			array[3] = bytesToInt(readResource, 4, 1);
			array[4] = bytesToInt(readResource, 5, 1);
			final char[] array2 = new char[bytesToInt(readResource, 6, 2) / 2];
			for (int i = 0; i < array2.length; ++i) {
				array2[i] = (char)bytesToInt(readResource, (i << 1) + 8, 2);
			}
			string = new String(array2);
			System.gc();
		}
		return string;
	}

	public static InputStream openStream(final String s, final int n) {
		try {
			final InputStream resourceAsStream = s.getClass().getResourceAsStream(s);
			resourceAsStream.read(ResourceReader.fourBytes);
			final int bytesToInt = bytesToInt(ResourceReader.fourBytes, 0, 4);
			int n2 = 0;
			for (int i = 0; i < bytesToInt; ++i) {
				resourceAsStream.read(ResourceReader.fourBytes);
				if (i == n) {
					n2 = bytesToInt(ResourceReader.fourBytes, 0, 4);
				}
			}
			// skip counts from the current position, which is just past the offset table, so the
			// stream is left at the start of entry n and stays open for the caller.
			resourceAsStream.skip(n2);
			return resourceAsStream;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public static byte[] readResource(final String s, final int n) {
		try {
			final InputStream resourceAsStream = s.getClass().getResourceAsStream(s);
			resourceAsStream.read(ResourceReader.fourBytes);
			final int bytesToInt = bytesToInt(ResourceReader.fourBytes, 0, 4);
			int bytesToInt2 = 0;
			int n2 = 0;
			for (int i = 0; i < bytesToInt; ++i) {
				resourceAsStream.read(ResourceReader.fourBytes);
				if (i == n) {
					bytesToInt2 = bytesToInt(ResourceReader.fourBytes, 0, 4);
				}
				else if (i == n + 1) {
					// An entry's size is the next entry's offset minus its own, so index n needs
					// an entry n+1 in the table to come back non-empty.
					n2 = bytesToInt(ResourceReader.fourBytes, 0, 4) - bytesToInt2;
				}
			}
			resourceAsStream.skip(bytesToInt2);
			final byte[] b = new byte[n2];
			resourceAsStream.read(b);
			return b;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Parses the integer after the first ':' on line n (0-based) of text whose lines end in \r.
	 * For "hp:10\r\nmp:5\r\n" with n 1 it reads "5". A missing line or a non-number returns 0.
	 */
	public static final int parseIntField(final String s, int n) {
		int substring = 0;
		try {
			int startIndex = 0;
			while (true) {
				substring = s.indexOf('\r', startIndex);
				if (--n < 0) {
					break;
				}
				startIndex = substring + 1;
			}
			return Integer.parseInt(s.substring(s.indexOf(':', startIndex) + 1, substring));
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}

	private ResourceReader() {
	}
}
