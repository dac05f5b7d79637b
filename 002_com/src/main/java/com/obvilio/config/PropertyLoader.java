/*
 * Extracts name/value pairs from XML-like text stored as two-byte characters inside a packed
 * resource and keeps them as PropertyEntry objects in load order. parse calls readResource, which
 * gets raw bytes from readEntryBlock and builds chars with readInt; parse then scans that text for
 * quoted name and value attributes. Entries accumulate in one Vector, read back by position
 * through getEntry and getEntryCount.
 */
package com.obvilio.config;

import java.io.InputStream;
import java.util.Vector;

public final class PropertyLoader {

	// 保存解析的结果
	private int entryCount;
	private Vector entries;

	/**
	 * Shared four-byte scratch buffer that readEntryBlock reads the block count and each offset
	 * slot into.
	 */
	private static byte []dataFile = new byte[4];
	
	public PropertyLoader() {
		entries = new Vector(10);
		entryCount = 0;
	}

	// isTemp 不参与读取，总是从打包的数据文件中读取
	public final boolean parse(String dataName, int orderInData, boolean isTemp) {
		String s = readResource(dataName, orderInData, false);
		boolean flag = true;
		if (s.length() > 0) {
			String tmp = s;
			int index;
			int keyStart = 0;
			int valueStart;
			PropertyEntry currentEntry;
			do {
				int nameIndex;
				// Each pass looks for '<', then "property name=", then the quoted key; for
				// <property name="speed" value="3,4"/> this yields the entry ("speed", "3,4"). Any
				// failed search sets index to -1 and ends the loop.
				if ((index = tmp.indexOf("<", keyStart)) >= 0
						&& (nameIndex = tmp.indexOf("property name=", index)) >= 0
						&& (keyStart = tmp.indexOf("\"", nameIndex)) >= 0
						&& (index = tmp.indexOf("\"", keyStart + 1)) >= 0) {
					keyStart++;
					String key = tmp.substring(keyStart, index);
					valueStart = tmp.indexOf("value=", keyStart);
					if (keyStart >= 0
							&& (keyStart = tmp.indexOf("\"", valueStart)) >= 0
							&& (index = tmp.indexOf("\"", keyStart + 1)) >= 0) {
						keyStart++;
						String value = tmp.substring(keyStart, index);
						currentEntry = new PropertyEntry(key, value);
						entries.addElement(currentEntry);
					}
				} else {
					index = -1;
				}
			} while (keyStart >= 0 && index >= 0);
			// The Vector is never cleared, so a second parse appends to the earlier entries and
			// the count covers both.
			entryCount = entries.size();
			return flag;
		}
		return flag;
	}

	public final PropertyEntry getEntry(int index) {
		// Outside 0..entryCount-1 the result is null rather than an exception.
		if (index >= 0 && index < entryCount) {
			return (PropertyEntry) entries.elementAt(index);
		}
		return null;
	}

	public final int getEntryCount() {
		return entryCount;
	}
	
	private String readResource(String dataName, int orderInData, boolean isTemp) {
		try {
			byte []data = null;
			
			if (isTemp) {
				data = readFile(dataName + orderInData + ".t");
			} else {
				data = readEntryBlock(dataName, orderInData);
			}
			
			// 数据为双字节字符，跳过开头的两个字节
			char []c = new char[data.length / 2 - 1];
			
			// Example: six bytes give two chars, built from the byte pairs at offsets 2 and 4,
			// each read low byte first.
			for (int i = 1; i < data.length / 2; i++) {
				int value = readInt(data, i << 1, 2);
				c[i - 1] = (char)value;
			}
			
			String retString = new String(c);
	        System.gc();
	        
			return retString;
		} catch (Exception e) {
			return null;
		}
	}
	
    private static byte[] readFile(String filename) {   
        try {
            InputStream inputstream; 
            byte[] data = new byte[(inputstream = filename.getClass().getResourceAsStream(filename)).available()];
            inputstream.read(data);
            
            return data;
      
        } catch (Exception e) {
            System.out.println("Exception: Function.readDataFile( ) err : " + e);
            return null;
        }
    }
    
    private static byte[] readEntryBlock(String dName, int index)
    {
    	byte[] data = null;
    	int orderOffset = 0;
    	int orderLen = 0;
    	int blockNum;
    	
        try {
            InputStream inputstream;         
            (inputstream = dName.getClass().getResourceAsStream(dName)).read(dataFile);
         
            // Layout: a four-byte block count, then one four-byte offset per block, then the block
            // data; offsets count from the end of that table, since skip runs only after the whole
            // table has been read.
            blockNum = readInt(dataFile, 0, 4);
            
            for (int i = 0; i < blockNum; i++) {
            	inputstream.read(dataFile);

            	// A block's length is the next block's offset minus its own: offsets 0 and 120 for
            	// blocks 0 and 1 give block 0 a length of 120.
            	if (i == index) { 
            		orderOffset = readInt(dataFile, 0, 4);
            	} else if (i == index + 1) {
            		orderLen = readInt(dataFile, 0, 4);
            		orderLen -= orderOffset;
            	}
            }

            inputstream.skip(orderOffset);
            
            data = new byte[orderLen];
            
            inputstream.read(data);
            
            return data;
        } catch (Exception e) {
            System.out.println("Exception: Function.readDataFile( ) err : " + e);
            return null;
        }
    }
    
    // 小端读取，最高字节保留符号
    private static int readInt(byte []databuf, int offset, int len)
    {
    	int res = 0;
    	
    	// Example: bytes 34 12 give 0x1234, while FF FF give -1 because the last byte read is not
    	// masked.
    	for (int i = len - 1; i >= 0; i--) {
    		res <<= 8;
    		if (i == len - 1) {
    			res |= databuf[i + offset];
    		} else {
    			res |= databuf[i + offset] & 0xff;
    		}
    	}

    	return res;
    }
}
