/*
 * Reads game data from bundled resource packs. Each pack holds a 4-byte entry count, one 4-byte
 * offset per entry, and then the section bytes, with offsets counted from the end of that table.
 * All integers are little-endian and are decoded by bytesToInt. The section loaders fetch one
 * section's bytes and decode them into an Image or into a string of 2-byte chars, while
 * openResourceAt returns a stream already positioned at a section. The read helpers reuse shared
 * static buffers, so each value must be taken out before the next read.
 */
package com.obvilio.util;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * 流处理工具类
 * 
 */
public final class StreamUtil {

	// 随机数产生器
	private static Random RAND;
	static {
		RAND = new Random();
		RAND.setSeed(System.currentTimeMillis());
	}

	// 缓存—字节
	private static byte[] BYTE = new byte[1];
	// 缓存—短整型
	private static byte[] SHORT = new byte[2];
	// 缓存—整型
	private static byte[] INT = new byte[4];

	/**
	 * 从流中得到一个byte
	 * 
	 * @param is
	 *            输入流
	 * @return byte值
	 */
	public static byte readByte(InputStream is) {
		try {
			is.read(BYTE);
			return BYTE[0];
		} catch (Throwable t) {
			// Checked exceptions such as IOException pass through rethrowUnchecked unwrapped, so
			// callers see the original type.
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * 从流中得到一个short
	 * 
	 * @param is
	 *            输入流
	 * @return short值
	 */
	public static short readShort(InputStream is) {
		short s;
		try {
			is.read(SHORT);
			// Byte 0 is the low byte and byte 1 the high, signed byte; for example, bytes 0x34 and
			// 0x12 give 0x1234.
			s = (short) ((SHORT[1] << 8) | (SHORT[0] & 0xff));
			return s;
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * 从流中得到一个String
	 * 
	 * @param is
	 *            输入流
	 * @return String值
	 */
	public static String readString(InputStream is) {
		char cReadData;
		// The prefix is a length in bytes at two per char, so a prefix of 6 is followed by 3
		// chars.
		char cArrayData[] = new char[readShort(is) / 2];
		for (int iIndex = 0; iIndex < cArrayData.length; iIndex++) {
			cReadData = (char) readShort(is);
			cArrayData[iIndex] = cReadData;
		}
		return new String(cArrayData);
	}

	/**
	 * 将一个字节数组中的一些字节转换成一个整型数（小端序，最高字节带符号）
	 * 
	 * @param bData
	 *            字节数组
	 * @param iBeginIndex
	 *            开始转换的字节在字节数组中的索引
	 * @param iByteCount
	 *            开始转换的字节个数
	 * @return 整型的转换结果
	 */
	public static int bytesToInt(byte[] bData, int iBeginIndex, int iByteCount) {
		int iResult = 0;
		// The value is built from the highest byte down. Only that top byte is sign-extended, and
		// the others are masked to 0–255. For example, {0x00, 0x80} with count 2 gives -32768, and
		// {0xC8} with count 1 gives -56.
		for (int iIndex = iByteCount - 1; iIndex >= 0; iIndex--) {
			iResult <<= 8;
			if (iIndex == iByteCount - 1) {
				iResult |= bData[iIndex + iBeginIndex];
			} else {
				iResult |= bData[iIndex + iBeginIndex] & 0xff;
			}
		}
		return iResult;
	}

	/**
	 * 装载"图片"资源至内存
	 * 
	 * @param sFilePath
	 *            资源文件路径
	 * @param iIndex
	 *            资源序号
	 * @return Image
	 */
	public static Image loadImage(String sFilePath, int iIndex) {
		byte[] bData = readResourceBytes(sFilePath, iIndex);
		Image cImage = Image.createImage(bData, 0, bData.length);
		bData = null;
		System.gc();
		return cImage;
	}

	/**
	 * 装载默认第一个图片
	 * 
	 * @param sFilePath
	 *            资源文件路径
	 * @return Image
	 */
	public static Image loadImageFirst(String sFilePath, int i, int j, int k) {
		return loadImage(sFilePath, 0);
	}

	/**
	 * 装载"字符串"资源至内存
	 * 
	 * @param sFilePath
	 *            资源文件路径
	 * @param iIndex
	 *            资源序号
	 * @return String
	 */
	public static String readString(String sFilePath, int iIndex) {
		String sText = null;
		byte[] bData = readResourceBytes(sFilePath, iIndex);
		// The first two bytes of the section are skipped, so an 8-byte section yields 3 chars
		// taken from bytes 2 to 7.
		char[] cArray = new char[bData.length / 2 - 1];
		for (int iIndexLoop = 1; iIndexLoop < bData.length / 2; iIndexLoop++) {
			cArray[iIndexLoop - 1] = (char) bytesToInt(bData, iIndexLoop << 1,
					2);
		}
		sText = new String(cArray);
		bData = null;
		System.gc();
		return sText;
	}

	/**
	 * 装载"字符串"资源至内存
	 * 
	 * @param sFilePath
	 *            资源文件路径
	 * @param iIndex
	 *            资源序号
	 * @param iHead
	 *            输出：资源头部的五个数值
	 * @return String
	 */
	public static String readText(String sFilePath, int iIndex,
			int[] iHead) {
		byte[] bData = readResourceBytes(sFilePath, iIndex);
		String sText = null;
		if (bData != null) {
			// The header is a 2-byte value, then four single signed bytes, then at offset 6 the
			// text length in bytes; the chars start at offset 8. iHead needs at least five slots.
			iHead[0] = bytesToInt(bData, 0, 2);
			iHead[1] = bytesToInt(bData, 2, 1);
			iHead[2] = bytesToInt(bData, 3, 1);
			iHead[3] = bytesToInt(bData, 4, 1);
			iHead[4] = bytesToInt(bData, 5, 1);
			char[] cData = new char[bytesToInt(bData, 6, 2) / 2];
			for (int iIndexLoop = 0; iIndexLoop < cData.length; iIndexLoop++) {
				cData[iIndexLoop] = (char) bytesToInt(bData,
						(iIndexLoop << 1) + 8, 2);
			}
			sText = new String(cData);
			cData = null;
			bData = null;
			System.gc();
			return sText;
		} else {
			return null;
		}
	}

	/**
	 * 打开资源文件指定位置的输入流
	 * 
	 * @param sFilePath
	 *            资源文件路径
	 * @param iIndex
	 *            资源序号
	 * @return InputStream
	 */
	public static InputStream openResourceAt(String sFilePath, int iIndex) {
		InputStream cIs;
		int iBeginIndex = 0;
		int iLength = 0;
		try {
			// The caller receives the open stream and is responsible for closing it.
			cIs = sFilePath.getClass().getResourceAsStream(sFilePath);
			cIs.read(INT);
			iLength = bytesToInt(INT, 0, 4);
			for (int iIndexLoop = 0; iIndexLoop < iLength; iIndexLoop++) {
				cIs.read(INT);
				if (iIndexLoop == iIndex) {
					iBeginIndex = bytesToInt(INT, 0, 4);
				}
			}
			long lSkip = iBeginIndex;
			// skip may move fewer bytes than asked, or none at all. In that case a single read
			// advances one byte, and the loop ends early at end of stream.
			while (lSkip > 0) {
				long lSkipped = cIs.skip(lSkip);
				if (lSkipped <= 0) {
					if (cIs.read() < 0) {
						break;
					}
					lSkipped = 1;
				}
				lSkip -= lSkipped;
			}
			return cIs;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 打开资源文件的输入流
	 * 
	 * @param sFilePath
	 *            资源文件路径
	 * @return InputStream
	 */
	public static InputStream openResource(String sFilePath) {
		InputStream cIs = null;
		try {
			cIs = sFilePath.getClass().getResourceAsStream(sFilePath);
			return cIs;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获得资源文件指定位置的数据
	 * 
	 * @param sFilePath
	 *            资源文件路径
	 * @param iIndex
	 *            资源序号
	 * @return 数据
	 */
	private static byte[] readResourceBytes(String sFilePath, int iIndex) {
		InputStream cIs;
		byte[] bSection;
		int iLength = 0;
		int iBeginIndex = 0;
		int iEndIndex = 0;
		int iDataLength = 0;
		try {
			cIs = sFilePath.getClass().getResourceAsStream(sFilePath);
			cIs.read(INT);
			iLength = bytesToInt(INT, 0, 4);
			for (int iIndexLoop = 0; iIndexLoop < iLength; iIndexLoop++) {
				cIs.read(INT);
				if (iIndexLoop == iIndex) {
					iBeginIndex = bytesToInt(INT, 0, 4);
				} else if (iIndexLoop == iIndex + 1) {
					iEndIndex = bytesToInt(INT, 0, 4);
					// The section length is the next offset minus this one, found while the whole
					// table is walked.
					iDataLength = iEndIndex - iBeginIndex;
				}
			}
			long lSkip = iBeginIndex;
			while (lSkip > 0) {
				long lSkipped = cIs.skip(lSkip);
				if (lSkipped <= 0) {
					if (cIs.read() < 0) {
						break;
					}
					lSkipped = 1;
				}
				lSkip -= lSkipped;
			}
			bSection = new byte[iDataLength];
			int iRead = 0;
			// read may return fewer bytes than asked, so the loop repeats until the section is
			// full or the stream ends.
			while (iRead < iDataLength) {
				int iCount = cIs.read(bSection, iRead, iDataLength - iRead);
				if (iCount < 0) {
					break;
				}
				iRead += iCount;
			}
			return bSection;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 私有构造方法，防止生成工具类实例
	 */
	private StreamUtil() {
		super();
	}

	/**
	 * 原样抛出异常，不做包装
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(
			Throwable t) throws T {
		// The cast to T is erased, so any Throwable, checked or not, is thrown as it is. The
		// RuntimeException return type only lets callers write throw before the call, so the
		// compiler treats that path as ending.
		throw (T) t;
	}

}
