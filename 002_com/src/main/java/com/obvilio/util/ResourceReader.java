package com.obvilio.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Reads from resource file
 */
public final class ResourceReader
{
	static private byte[] byteBuf = new byte[1];
	static private byte[] shortBuf = new byte[2];
	static private byte[] intBuf = new byte[4];
	static private Random random = new Random();
	static
	{
		random.setSeed(System.currentTimeMillis());
	}
	
    /** This class can't be instantialized. */
	private ResourceReader()
	{
	}
		
	/**
	 * Returns one signed byte from stream
	 *  */
	public static byte readByte(InputStream in) throws IOException
	{
		in.read(byteBuf);
		return byteBuf[0];
	}

	/**
	 * Returns one signed short(2 byte) from stream
	 *  */
	public static short readShort(InputStream in) throws IOException
	{
		in.read(shortBuf);
		// Little-endian: the high byte keeps its sign and the low byte is masked, so bytes
		// 0xFF,0x7F give 32767.
		return (short)((shortBuf[1] << 8) | (shortBuf[0] & 0xFF));
	}

	/**
	 * Converts the byte array into integer
	 *  */
	public static int bytesToInt(byte[] buf, int offset, int length)
	{
		int ret = 0;
		// Reads little-endian from the last byte down; only the most significant byte is
		// sign-extended, so 0xFF,0xFF as two bytes gives -1.
		for (int i = length - 1; i >= 0; i--)
		{
			ret = ret << 8;
			if (i == length - 1)
				ret |= buf[i + offset];
			else
				ret |= buf[i + offset] & 0xFF;
		}
		return ret;
	}

	/**
	 * Loads an image from the given resource file
	 * @param	path	file path
	 * @param	id		resource id
	 *  */
	public static Image loadImage(String path, int id)
	{
		byte[] data = loadBytes(path, id);
        Image img = Image.createImage(data, 0, data.length);
        System.gc();
		return img;
	}
	
	/**
	 * Load a unicode string from the given resource file
	 * @param	path	file path
	 * @param	id		resource id
	 *  */
	public static String loadString(String path, int id)
	{
		String s = null;
		
		byte[] data = loadBytes(path, id);
		// The first two-byte unit is skipped; the remaining units are little-endian UTF-16 chars.
		char[] chs = new char[data.length / 2 - 1];
		for (int i = 1; i < data.length / 2; i++)
		{
			chs[i - 1] = (char) bytesToInt(data, i << 1, 2);
		}
		s = new String(chs);
        System.gc();
		return s;
	}
	
	/**
	 * parse a value from an entry data;
	 * it's the 25th record/attributes
	 * @param entry the entry data
	 *  */
	public static int findEntryValue(byte[] entry, int delta)
	{
		int i = 0;		//offset to get the value
		int j = 0;

		j = bytesToInt(entry, i, 2);
		// At least 26 attribute length bytes must exist, otherwise -1 is returned.
		if (25 >= j)
			return -1;
		i += 2;
		for (int k = 0; k < j; k++)
		{
			if (k == 25)
			{
				i += j;
				break;
			}
			// Sums the length bytes of attributes 0 to 24 to find where the 26th starts.
			i += bytesToInt(entry, k + 2, 1);
		}
		try
		{
			int l = bytesToInt(entry, i, 1);
			i++;
			// A type byte of 1, 2 or 3 selects a one, two or four byte value; other types give -1.
			switch (l)
			{
				case 1:
					return bytesToInt(entry, i, 1);
				case 2:
					return bytesToInt(entry, i, 2);
				case 3:
					return bytesToInt(entry, i, 4);
				default:
					return -1;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return -1;		
	}
	
	/**
	 * Reads five header values from the resource specified by path and id into vals,
	 * then returns the unicode string stored after them,
	 * whose byte length is given by bytes 6 and 7
	 * @return	Return null if the resource couldn't be read.
	 *  */
	public static String readHeader(String path, int id, int[] vals)
	{
		byte[] data = loadBytes(path, id);
        String s = null;
		if (data != null)
		{
			vals[0] = bytesToInt(data, 0, 2);
			vals[1] = bytesToInt(data, 2, 1);
			vals[2] = bytesToInt(data, 3, 1);
			vals[3] = bytesToInt(data, 4, 1);
			vals[4] = bytesToInt(data, 5, 1);
			char[] chs = new char[bytesToInt(data, 6, 2) / 2];
			for (int i = 0; i < chs.length; i++)
			{
				chs[i] = (char) bytesToInt(data, (i << 1) + 8, 2);
			}
			s = new String(chs);
	        System.gc();
		}
		return s;		
	}
	/**
	 * open a input stream from a specified resource and index
	 * */
	public static InputStream openStream(String path, int index)
	{
		int i = 0;
		int offset = 0;
		InputStream in = null;
		
		try
		{
			in = path.getClass().getResourceAsStream(path);
			in.read(intBuf);

			// The file starts with a four-byte entry count followed by one four-byte offset per
			// entry, read in full before skipping.
			int size = bytesToInt(intBuf, 0, 4);
			for (i = 0; i < size; i++)
			{
				in.read(intBuf);

				if (i == index)
					offset = bytesToInt(intBuf, 0, 4);
			}
			// The skip is counted from the end of the offset table, so offsets are relative to the
			// data area.
			in.skip(offset);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		return in;
	}
	/** 
	 * read one record from resource
	 * */	
	public static byte[] loadBytes(String path, int index)
	{
		int i = 0;
		int offset = 0;
		int len = 0;

		InputStream in = null;
		
		try
		{
			in = path.getClass().getResourceAsStream(path);
			in.read(intBuf);

			int size = bytesToInt(intBuf, 0, 4);
			for (i = 0; i < size; i++)
			{
				in.read(intBuf);

				if (i == index)
				offset = bytesToInt(intBuf, 0, 4);
				else if (i == index + 1)
				len = bytesToInt(intBuf, 0, 4) - offset;
			}
			
			in.skip(offset);
			byte[] data = new byte[len];
			new DataInputStream(in).readFully(data);
			return data;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static final int getIntField(String text, int field)
	{
		try
		{
			int cur = 0;
			while (true)
			{
				int end = text.indexOf('\r', cur);
				// Counts down CR-terminated lines and parses the text after the first colon on the
				// chosen line; any failure returns 0.
				if (--field < 0)
					return Integer.parseInt(text.substring(text.indexOf(':', cur) + 1, end));
				cur = end + 1;
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return 0;
	}
}
