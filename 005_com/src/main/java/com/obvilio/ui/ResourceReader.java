package com.obvilio.ui;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Static utility class for loading and reading game resources from the JAR/classpath.
 *
 * <p>Multi-byte values are stored little-endian, so helper methods convert bytes to
 * integers accordingly. Resource containers begin with a table of offsets followed
 * by the entry data.</p>
 *
 * <p>All methods are {@code static}; this class is never instantiated.</p>
 */
public final class ResourceReader
{
    /** Random number generator, seeded with the current time. */
    private static Random random;

    /** Shared scratch buffer for reading 1 byte at a time. */
    private static byte[] byteBuf = new byte[1];

    /** Shared scratch buffer for reading 2 bytes at a time. */
    private static byte[] shortBuf = new byte[2];

    /**
     * Seeded once, when the class loads, so each run of the game gets a different sequence.
     */
    static
    {
        random = new Random();
        random.setSeed( System.currentTimeMillis() );
    }

    /**
     * Reads a single byte from the given input stream.
     *
     * @param in the input stream to read from
     * @return the byte read
     * @throws IOException if an I/O error occurs
     */
    public static byte readByte( InputStream in ) throws IOException
    {
        // Shares one static buffer, so calls from two threads at once would overwrite each other's
        // byte.
        in.read( byteBuf );
        return (byte) byteBuf[0];
    }

    /**
     * Reads a single 16-bit little-endian short from the given input stream.
     *
     * @param in the input stream to read from
     * @return the short value
     * @throws IOException if an I/O error occurs
     */
    public static short readShort( InputStream in ) throws IOException
    {
        in.read( shortBuf );
        // Little-endian: byte 1 is the high byte. Only the low byte is masked, so the sign comes
        // from byte 1; bytes {0x34, 0x12} give 0x1234.
        return (short) ( shortBuf[1] << 8 | shortBuf[0] & 0xFF );
    }

    /** Shared scratch buffer for reading 4 bytes at a time. */
    private static byte[] intBuf = new byte[4];

    /**
     * Unpacks a little-endian integer of the given byte size from a byte array.
     * The most significant byte is sign-extended.
     *
     * @param src        the source byte array
     * @param offset     starting position in the array
     * @param byteCount  number of bytes to read (1, 2, or 4)
     * @return the unpacked integer value
     */
    public static int unpackInt( byte[] src, int offset, int byteCount )
    {
        int result = 0;
        // Works from the last byte (the most significant) down to the first, shifting each earlier
        // byte in below the ones before it.
        for ( int i = byteCount - 1; i >= 0; -- i )
        {
            result <<= 8;
            if ( i == byteCount - 1 )
            {
                // The top byte is left unmasked so its sign carries into the result; for 2 bytes
                // {0xFF, 0xFF} the result is -1, not 65535.
                result |= src[i + offset];
            }
            else
            {
                // Lower bytes are masked to 0..255 so their sign bits do not smear over the higher
                // bytes.
                result |= src[i + offset] & 0xFF;
            }
        }
        return result;
    }

    /**
     * Loads an image resource from a container file.
     *
     * @param resourcePath path to the resource container
     * @param entryIndex   index of the image entry within the container
     * @return the loaded image (triggers garbage collection)
     */
    public static Image loadImage( String resourcePath, int entryIndex )
    {
        byte data[] = loadResourceBytes( resourcePath, entryIndex );
        Image image = Image.createImage( data, 0, data.length );
        // Asks for a collection right away so the raw bytes can be freed before the next resource
        // is loaded.
        System.gc();
        return image;
    }

    /**
     * Loads a string resource of 2-byte little-endian characters from a container
     * file. The first character unit is skipped.
     *
     * @param resourcePath path to the resource container
     * @param entryIndex   index of the string entry within the container
     * @return the decoded string
     */
    public static String loadString( String resourcePath, int entryIndex )
    {
        byte data[] = loadResourceBytes( resourcePath, entryIndex );
        // The first 2-byte unit is not part of the text, so a 10-byte entry gives 4 characters.
        char[] key = new char[data.length / 2 - 1];
        for ( int j = 1; j < data.length / 2; ++j )
        {
            // j << 1 is the byte offset of character unit j.
            key[j - 1] = (char) unpackInt( data, j << 1, 2 );
        }
        String str = new String( key );
        System.gc();
        return str;
    }

    /**
     * Reads an integer value from a typed entry table. The table starts with a
     * 2-byte entry count and a 1-byte length per entry, followed by the entries.
     *
     * @param container  the raw container bytes
     * @param entryIndex index of the entry to retrieve
     * @return the integer value, or -1 if not found
     */
    public static int getIntEntry( byte[] container, int entryIndex )
    {
        int pos = 0;
        // Layout: 2-byte count, then one length byte per entry, then the entry bodies. An entry's
        // body starts at 2 + count + the lengths of all entries before it.
        int totalEntries = unpackInt( container, 0, 2 );
        if ( entryIndex >= totalEntries )
        {
            return -1;
        }
        pos += 2;
        for ( int i = 0; i < totalEntries; ++i )
        {
            if ( i == entryIndex )
            {
                // Skips the length table, which is one byte per entry.
                pos += totalEntries;
                break;
            }
            pos += unpackInt( container, 2 + i, 1 );
        }
        try
        {
            int type = unpackInt( container, pos, 1 );
            switch ( type )
            {
                case 1:
                    // Type byte 1, 2 or 3 means a 1-, 2- or 4-byte signed value follows. Any other
                    // type gives -1, so a stored -1 cannot be told apart from "missing".
                    return unpackInt( container, ++pos, 1 );
                case 2:
                    return unpackInt( container, ++pos, 2 );
                case 3:
                    return unpackInt( container, ++pos, 4 );
                default:
                    return -1;
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Reads a string value of 2-byte little-endian characters from a typed entry table.
     *
     * @param container  the raw container bytes
     * @param entryIndex index of the entry to retrieve
     * @return the string value, or {@code null} if not found or not a string type
     */
    public static String getStringEntry( byte[] container, int entryIndex )
    {
        int pos = 0;
        int totalEntries = unpackInt( container, 0, 2 );
        if ( entryIndex >= totalEntries )
        {
            return null;
        }
        pos += 2;
        for ( int i = 0; i < totalEntries; ++i )
        {
            if ( i == entryIndex )
            {
                pos += totalEntries;
                break;
            }
            pos += unpackInt( container, 2 + i, 1 );
        }
        String text = null;
        try
        {
            int type = unpackInt( container, pos, 1 );
            // Type 0 marks a string: a 2-byte byte length, then 2-byte characters.
            if ( type != 0 ) return null;
            int byteLen = unpackInt( container, ++pos, 2 );
            pos += 2;
            // An odd byte length drops the last byte.
            char[] buf = new char[byteLen / 2];
            for ( int i = 0; i < byteLen / 2; ++i )
            {
                buf[i] = (char) unpackInt( container, pos, 2 );
                pos += 2;
            }
            text = new String( buf );
            return text;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses the integer after the ':' on the given line of a '\r'-separated text.
     *
     * @param text  the text to parse
     * @param index zero-based line index
     * @return the parsed value, or 0 on error
     */
    public static final int getIntLine( String text, int index )
    {
        try
        {
            int pos = 0;
            while ( true )
            {
                // If no '\r' is left, nextLineEnd is -1 and substring throws, so the last line
                // must end with '\r' or the result is 0.
                int nextLineEnd = text.indexOf( '\r', pos );
                // Counts lines down; the line where index reaches -1 is the one that is parsed.
                if ( -- index < 0 )
                {
                    // Looks for ':' from the start of the line. If the line has none, it may find
                    // one on a later line.
                    int valueStart = text.indexOf( ':', pos ) + 1;
                    return Integer.parseInt( text.substring(valueStart, nextLineEnd) );
                }
                pos = nextLineEnd + 1;
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Loads a text resource entry together with its header values.
     *
     * <p>The header holds a 2-byte value followed by four 1-byte values, which are
     * written to {@code headerInfo[0..4]}.</p>
     *
     * @param resourcePath path to the resource container
     * @param entryIndex   index of the entry
     * @param headerInfo   output array for 5 header values (must have length >= 5)
     * @return the decoded string data, or {@code null} if no data
     */
    public static String loadTextWithInfo( String resourcePath, int entryIndex, int[] headerInfo )
    {
        byte data[] = loadResourceBytes( resourcePath, entryIndex );
        String text = null;
        if ( data != null )
        {
            headerInfo[0] = unpackInt( data, 0, 2 );
            headerInfo[1] = unpackInt( data, 2, 1 );
            headerInfo[2] = unpackInt( data, 3, 1 );
            headerInfo[3] = unpackInt( data, 4, 1 );
            headerInfo[4] = unpackInt( data, 5, 1 );
            // The 2-byte field is a byte count, so it is halved to get the number of characters.
            // The text starts at offset 8, right after this 8-byte header.
            int byteLen = unpackInt( data, 6, 2 ) / 2;
            char[] buf = new char[byteLen];
            for ( int i = 0; i < byteLen; ++i )
            {
                buf[i] = (char) unpackInt( data, 8 + ( i << 1 ), 2 );
            }
            text = new String( buf );
            System.gc();
        }
        return text;
    }

    /**
     * Opens a classpath resource and positions the stream at a specific sub-resource.
     *
     * @param resourcePath resource file path
     * @param subIndex     index of the sub-resource to position at
     * @return the input stream, or {@code null} on error
     */
    public static InputStream openStreamAt( String resourcePath, int subIndex )
    {
        int start = 0;
        try
        {
            // The class of a String is java.lang.String, so the path should be absolute (leading
            // '/'); a relative path would resolve under java/lang.
            InputStream in = resourcePath.getClass().getResourceAsStream( resourcePath );
            in.read( intBuf );
            int count = unpackInt( intBuf, 0, 4 );
            // The whole offset table is read so the stream ends up at the start of the data area.
            // The offsets in the table count from there.
            for ( int i = 0; i < count; ++i )
            {
                in.read( intBuf );
                if ( i == subIndex )
                {
                    start = unpackInt( intBuf, 0, 4 );
                }
            }
            // skipBytes goes on skipping where a stream skips fewer bytes than asked for.
            new DataInputStream( in ).skipBytes( start );
            return in;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads raw bytes from a sub-resource within a multi-resource container.
     *
     * <p>The container format begins with a 4-byte count of sub-resources followed
     * by a table of 4-byte offsets. Each sub-resource spans from its offset to the
     * next one's offset.</p>
     *
     * @param resourcePath resource file path
     * @param subIndex     index of the sub-resource to load
     * @return the raw data bytes, or {@code null} on error
     */
    public static byte[] loadResourceBytes( String resourcePath, int subIndex )
    {
        int offset = 0;
        int length = 0;
        try
        {
            InputStream in = resourcePath.getClass().getResourceAsStream( resourcePath );
            in.read( intBuf );
            int count = unpackInt( intBuf, 0, 4 );
            for ( int i = 0; i < count; ++i )
            {
                in.read( intBuf );
                if ( i == subIndex )
                {
                    offset = unpackInt( intBuf, 0, 4 );
                }
                else if ( i == subIndex + 1 )
                {
                    int nextOffset = unpackInt( intBuf, 0, 4 );
                    length = nextOffset - offset;
                }
            }
            new DataInputStream( in ).skipBytes( offset );
            byte[] data = new byte[length];
            // readFully goes on reading where a single read() returns fewer bytes than asked for.
            new DataInputStream( in ).readFully( data );
            return data;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            return null;
        }
    }

    /** Private constructor to prevent instantiation. */
    private ResourceReader() { }
}
