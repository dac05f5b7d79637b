/*
 * Loads name/value pairs from one entry of a packed resource file. readEntry pulls the entry's
 * bytes, decodeResource turns them into text, and load scans that text for property tags,
 * appending each Property to a list that getProperty reads by index.
 */
package com.obvilio.property;

import java.io.InputStream;
import java.util.Vector;

public final class ResourceProperties {
    private Vector properties;
    /**
     * Number of properties, updated only at the end of load; getProperty checks indexes against
     * it.
     */
    private int count;
    /**
     * Shared four-byte read buffer for readEntry.
     */
    private static byte[] buffer = new byte[4];

    public ResourceProperties() {
        super();
        this.properties = new Vector(10);
        this.count = 0;
    }
    
    public final boolean load(final String path, final int entry) {
        final String text;
        // A null text from decodeResource means the entry could not be read.
        if ((text = this.decodeResource(path, entry)) != null && text.length() > 0) {
            int start = 0;
            int end;
            do {
                // Finds the next '<', then 'property name=', then the quoted name; if any search
                // fails, start or end becomes -1 and the loop ends. Input <property name="a"
                // value="1"/> yields Property a = 1.
                if ((end = text.indexOf("<", start)) >= 0 && (start = text.indexOf("property name=", end)) >= 0 && (start = text.indexOf("\"", start)) >= 0 && (end = text.indexOf("\"", start + 1)) >= 0) {
                    ++start;
                    final String name = text.substring(start, end);
                    final int valueIndex = text.indexOf("value=", start);
                    // An entry without a value attribute is skipped.
                    if (valueIndex >= 0 && (start = text.indexOf("\"", valueIndex)) >= 0 && (end = text.indexOf("\"", start + 1)) >= 0) {
                        ++start;
                        final String value = text.substring(start, end);
                        final Property property = new Property(name, value);
                        this.properties.addElement(property);
                    }
                }
            } while (start >= 0 && end >= 0);
            // Repeated loads append to the same list.
            this.count = this.properties.size();
            return true;
        }
        // Empty text also returns true; only an unreadable entry reports failure.
        return text != null;
    }
    
    public final Property getProperty(final int index) {
        if (index >= 0 && index < this.count) {
            return (Property)this.properties.elementAt(index);
        }
        return null;
    }
    
    public final int getCount() {
        return this.count;
    }
    
    // Two bytes per character; the first character is skipped
    private String decodeResource(final String path, final int entry) {
        try {
            final byte[] data;
            final char[] chars;
            // Characters are 16-bit little-endian: a 10-byte entry gives 4 characters from bytes
            // 2..9, and bytes 0x41, 0x00 give character 65.
            for (int i = (chars = new char[(data = readEntry(path, entry)).length / 2 - 1]).length; i > 0; --i) {
                chars[i - 1] = (char)bytesToInt(data, i << 1, 2);
            }
            final String text = new String(chars);
            System.gc();
            return text;
        }
        catch (Exception ex) {
            // Any failure, including a null entry, returns null.
            return null;
        }
    }
    
    // Reads one entry of a packed file: entry count, offset table, then the data
    private static byte[] readEntry(final String path, final int entry) {
        int offset = 0;
        int length = 0;
        try {
            final InputStream inputStream;
            (inputStream = path.getClass().getResourceAsStream(path)).read(ResourceProperties.buffer);
            final int entryCount = bytesToInt(ResourceProperties.buffer, 0, 4);
            // The table holds one 4-byte start offset per entry; an entry's length is the next
            // entry's start minus its own.
            for (int j = 0; j < entryCount; ++j) {
                inputStream.read(ResourceProperties.buffer);
                if (j == entry) {
                    offset = bytesToInt(ResourceProperties.buffer, 0, 4);
                }
                else if (j == entry + 1) {
                    length = bytesToInt(ResourceProperties.buffer, 0, 4) - offset;
                }
            }
            // Offsets count from the end of the table, where the stream now stands.
            inputStream.skip(offset);
            final byte[] data;
            inputStream.read(data = new byte[length]);
            return data;
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("Exception: Function.readDataFile( ) err : ").append(ex).toString());
            return null;
        }
    }
    
    /**
     * Reads length bytes as a little-endian integer in which only the top byte keeps its sign, so
     * bytes FF FF FF FF give -1 and 01 02 give 0x0201.
     */
    private static int bytesToInt(final byte[] array, final int offset, final int length) {
        int value = 0;
        for (int pos = length - 1; pos >= 0; --pos) {
            value <<= 8;
            if (pos == length - 1) {
                value |= array[pos + offset];
            }
            else {
                value |= (array[pos + offset] & 0xFF);
            }
        }
        return value;
    }
}
