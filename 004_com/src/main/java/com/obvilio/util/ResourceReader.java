/*
 * Reads little-endian values and entries of packed resource files from the class path. A packed
 * file starts with a 4-byte entry count and then that many 4-byte offsets, each counted from the
 * end of this directory. An entry's length is the next offset minus its own. readEntryBytes copies
 * one entry into an array, which loadImage decodes into an Image and loadTextRecord parses into
 * five numbers and a string, while openEntry returns a stream positioned at an entry instead. The
 * helpers share static byte buffers, so calls must not overlap across threads.
 */
package com.obvilio.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ResourceReader {
	private static byte[] shortBuffer = new byte[2];
	private static byte[] intBuffer = new byte[4];
	private static byte[] byteBuffer = new byte[1];
	
	private static Random random;
	static {
		random = new Random();
		random.setSeed( System.currentTimeMillis() );
	}
	
	private ResourceReader() {}
	
	
	/**
	 * Negatives are flipped before the remainder, giving 0..n-1 for a positive n.
	 */
	public static int nextRandomBelow( int n ) {
		int next = 0;
		next = random.nextInt();
		if( next < 0 ) next = -next;
		return next % n;
	}
	
	public static byte readByte(InputStream is) {
		
		byte result = (byte)0;
		
		try {
			is.read(byteBuffer);
			result = byteBuffer[0];
		} catch( Throwable e ) {
			// Stream failures are rethrown unchanged, including a checked IOException, even though
			// the method declares none.
			throw rethrowUnchecked(e);
		}
		
		
		return result;
	} 

	public static short readShort(InputStream is) {
		short result = (short)0;
		try {
			is.read(shortBuffer);
			
			// Byte 1 is the high byte and keeps its sign, while byte 0 is masked: bytes 0x34 0x12
			// give 0x1234.
			result = (short)( (shortBuffer[1] << 8) | (shortBuffer[0] & 0xff) );
		} catch( Throwable e ) {
			throw rethrowUnchecked(e);
		}
		return result;
	}
	
	/**
	 * Assembles len bytes from off as a little-endian signed value, where the last byte is the
	 * most significant and only it is sign-extended. With len 2, bytes 0xff 0xff give -1 and bytes
	 * 0xff 0x00 give 255.
	 */
	public static int bytesToInt( byte[] bytes, int off, int len ) {
		
		int result = 0;
		
		for( int k = len - 1; k >= 0; k-- ) {
			result = result << 8;
			if( k == len -1 ) {
				result |= bytes[k+off];
			}else {
				result |= (bytes[k+off] & 0xff);
			}
		}
		
		return result;
	}
	
	public static Image loadImage( String path, int group ) {
		
		byte[] bytes = readEntryBytes( path, group);
		Image transImg = Image.createImage( bytes,0, bytes.length );
		// The raw entry bytes become garbage once the image exists, so a collection is requested
		// right away.
		System.gc( );
		return transImg;
	}
	
	/**
	 * Bytes 0-1 hold a signed value for dst[0], and bytes 2 to 5 hold one signed byte each for
	 * dst[1]..dst[4], so dst needs at least five slots. Bytes 6-7 give the text length in bytes,
	 * followed by 2-byte little-endian chars from byte 8. A length of 10 yields 5 chars from bytes
	 * 8 to 17. Returns null when the entry cannot be read.
	 */
	public static String loadTextRecord( String path, int idx, int[] dst ) {
		byte[] entryData = ResourceReader.readEntryBytes(path, idx);
		if( null == entryData ) return null;
		int val = ResourceReader.bytesToInt( entryData, 0, 2 ); 
		dst[0] = val;

		val = ResourceReader.bytesToInt( entryData, 2, 1 );
		dst[1] = val;
		
		val = ResourceReader.bytesToInt( entryData, 3, 1 );
		dst[2] = val;
		
		val = ResourceReader.bytesToInt( entryData, 4, 1 );
		dst[3] = val;
		
		val = ResourceReader.bytesToInt( entryData, 5, 1 );
		dst[4] = val;
		
		val = ResourceReader.bytesToInt( entryData, 6, 2 );
		
		char[] cv = new char[val/2];
		val = 0;
		for(int j = 0; j < cv.length; j++) {
			val =ResourceReader.bytesToInt(entryData, 8+(j<<1), 2);
			// The char cast keeps the low 16 bits, so sign extension of the high byte has no
			// effect.
			cv[j] = (char)val;
		}
		String result = new String(cv);
		System.gc();
		
		return result;
	}
	
	
	/**
	 * Returns entry idx, or null after printing the stack trace on any failure. With offsets 0,
	 * 120 and 300 and an idx of 1, it skips 120 data bytes and returns 180.
	 */
	public static byte[] readEntryBytes( String path, int idx ) {
		byte[] ret = null;
		
		try {
			InputStream iStream = null;
			// A path without a leading '/' is resolved relative to String's package. A missing
			// resource yields null, which fails at the next read and ends in the catch.
			iStream = path.getClass().getResourceAsStream( path );
			iStream.read( intBuffer );
			
			int count = ResourceReader.bytesToInt( intBuffer, 0, 4 );
			int ix = 0, len = 0;
			for( int k = 0; k < count; k++ ) {			
				iStream.read( intBuffer );
				if( k == idx ) {
					ix = ResourceReader.bytesToInt( intBuffer, 0, 4 );
				} else if( k == idx+1 ) {
					len = ResourceReader.bytesToInt( intBuffer, 0, 4 );
					len -= ix;
				}
			}
			skipFully( iStream, ix );
			ret = new byte[len];
			
			int got = 0;
			// One read may return fewer bytes than asked, so it loops until len bytes arrive; at
			// the end of the stream the rest of the array stays zero.
			while( got < len ) {
				int n = iStream.read( ret, got, len - got );
				if( n < 0 ) break;
				got += n;
			}
			
		} catch ( Exception e ) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}
	
	// Skips n bytes even where the stream skips fewer at a time; stops at the end of the stream.
	private static void skipFully( InputStream iStream, long n ) throws IOException {
		while( n > 0 ) {
			long skipped = iStream.skip( n );
			if( skipped <= 0 ) {
				// A skip of 0 does not prove the stream has ended, so one byte is read instead.
				if( iStream.read() < 0 ) break;
				skipped = 1;
			}
			n -= skipped;
		}
	}
	
	/**
	 * 
	 * @param path 总的资源文件路径。
	 * @param idx  要读取的项目文件编号。
	 */
	public static InputStream openEntry(String path, int idx) {
		// Returns a stream positioned at the start of entry idx, or null on failure. No entry
		// length is read, so the caller decides how far to read and must close the stream.
		InputStream iStream = null;
		try {
			iStream = path.getClass().getResourceAsStream( path );
			iStream.read( intBuffer );
			
			int ix = 0;	
			int count = ResourceReader.bytesToInt( intBuffer, 0, 4 );
			
			// 读完整个目录表，使 skip 从数据区开始计算
			for( int k = 0; k < count; k++ ) {			
				iStream.read( intBuffer );
				
				if( k == idx ) {
					ix = ResourceReader.bytesToInt( intBuffer, 0, 4 );
				}
			}
			skipFully( iStream, ix );
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return iStream;
	}
	
	public static InputStream openResource(String path) {
		InputStream iStream = null;
		try {
			// Opens the whole resource without reading a directory, and returns null when it is
			// missing.
			iStream = path.getClass().getResourceAsStream( path );
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return iStream;
	}

	// 原样抛出异常，受检异常也不包装
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// T is inferred as an unchecked type at the call sites, so the cast lets a checked
		// exception pass with no throws clause. The method never returns, and callers write throw
		// in front only so the compiler sees the path end.
		throw (T) thrown;
	}
	
}
