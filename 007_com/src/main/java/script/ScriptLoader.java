/*
 * Builds a tree of Script objects from a binary resource. load opens either the whole resource or,
 * for a non-negative offset, one block cut out of it by extractScript, reads a short header and
 * then one type byte per top-level script. For each type, readScript reads that type's fixed
 * fields with DataInputStream and joins them with "/#" into the argument string that getArg later
 * splits, recursing for group and condition types. The MessageBox given to the constructor is not
 * stored.
 */
package script;

import com.obvilio.scene.MessageBox;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ScriptLoader {
  /**
   * Top-level scripts in file order; each load replaces this with a new Vector.
   */
  public Vector scripts = new Vector();
  private String resourceName;
  /**
   * A negative value means the resource is a single script stream; otherwise it selects an entry
   * in the offset table that extractScript reads.
   */
  private int scriptOffset;
  /**
   * Four-byte scratch area for extractScript's header reads; it is static, so every loader shares
   * it.
   */
  private static byte[] buffer = new byte[4];

  public ScriptLoader(String name, int offset, MessageBox scene) {
    resourceName = name;
    scriptOffset = offset;
  }

  public final boolean load() {
    Object o = null;
    DataInputStream dis;
    if (scriptOffset < 0) {
      InputStream inputStream = getClass().getResourceAsStream(resourceName);
      dis = new DataInputStream(inputStream);
    } else {
    	byte[] data = extractScript(resourceName, scriptOffset);
      dis = new DataInputStream(new ByteArrayInputStream(data));
    }
    int buildError = -1;
    try {
      // The short only sets the initial capacity; the loop runs on available(), so this count does
      // not limit how many scripts are read.
      int count = dis.readShort();
      scripts = new Vector(count);
      while (dis.available() > 0) {
        int type = dis.readByte();
        // Keeps the last type byte so the error message names the failing script; it stays -1 if
        // the header read fails, for example when extractScript returned an empty array.
        buildError = type;
        
        Script element = readScript(type, dis);
        scripts.addElement(element);
      }
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("Build Error: script's type is ").append(buildError).toString());
      e.printStackTrace();
    }
    return true;
  }

  private Script readScript(int type, DataInputStream dis) throws IOException {
    // Fields are appended in stream order. readShort and readByte are signed big-endian, and
    // readUTF expects a two-byte length prefix, so each case's order must match both the file and
    // the getArg indices used by the script class.
    StringBuffer buffer = new StringBuffer();
    Script element = null;
    Script child;
    switch (type) {
      case 6:
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readUTF());
        buffer.append("/#");
        buffer.append(dis.readUTF());
        
        element = new CommandScript(type, buffer.toString());      	
        break;
        
      case 20:
        // Types 20 and 4 carry no fields, so both get an empty argument string.
        element = new CommandScript(type, buffer.toString());
        break;
        
      case 19:
      	buffer.append(dis.readByte());
      	element = new CommandScript(type, buffer.toString());
        break;
      
      case 21:
      	buffer.append(dis.readByte());
      	element = new CommandScript(type, buffer.toString());
        break;
      
      case 18:
      	buffer.append(dis.readByte());
      	element = new CommandScript(type, buffer.toString());
      	break;
      	
      case 22:
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        element = new CommandScript(type, buffer.toString());
      	break;
      	
      case 23:
      	buffer.append(dis.readByte());
      	element = new CommandScript(type, buffer.toString());
      	break;
      	
      case 24:
      	buffer.append(dis.readByte());
      	element = new CommandScript(type, buffer.toString());
      	break;      	
      	
      case 7:
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readByte());
        element = new CommandScript(type, buffer.toString());
        break;
        
      case 25:
      	buffer.append(dis.readShort());
      	element = new CommandScript(type, buffer.toString());
      	break;
      // Types 13, 5, 9 and 8 read five shorts each; type 12 reads the same count of fields but
      // starts with a byte.
      case 13:
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        element = new CommandScript(type, buffer.toString());
        break;
        
      case 5:
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        element = new CommandScript(type, buffer.toString());
        break;
        
      case 12:
        buffer.append(dis.readByte());
        buffer.append("/#");
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        element = new CommandScript(type, buffer.toString());
        break;
      case 0:
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        element = new CommandScript(type, buffer.toString());
      	break;
      case 9:
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        element = new CommandScript(type, buffer.toString());
      	break;
      case 1:
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        element = new CommandScript(type, buffer.toString());
        break;
        
      case 2:
        buffer.append(dis.readByte());
        buffer.append("/#");
        buffer.append(dis.readShort());
        element = new CommandScript(type, buffer.toString());
        break;
        
      case 3:
        buffer.append(dis.readByte());
        buffer.append("/#");
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        element = new CommandScript(type, buffer.toString());
        break;
        
      case 8:
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        element = new CommandScript(type, buffer.toString());
        break;
        
      case 4:
        element = new CommandScript(type, "");
        break;
        
      // Type 17 and every unlisted code return null, which the group and condition cases take as
      // the end of their child list.
      case 17:
      default:
      	break;
        
      case 14:
        // Through recursion, groups and conditions can nest to any depth, and each nested list
        // consumes its own terminator byte.
        GroupScript group = new GroupScript(type, "");
        element = group;
        // children are read until a type without a script ends the group
        for (; (child = readScript(dis.readByte(), dis)) != null;
        	group.children.addElement(child)) { }
        	
        break;
      
      case 10:
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readShort());
        element = new CommandScript(type, buffer.toString());
        break;
      
      case 11:
        buffer.append(dis.readByte());
        buffer.append("/#");
        buffer.append(dis.readShort());
        buffer.append("/#");
        buffer.append(dis.readUTF());
        
        element = new CommandScript(type, buffer.toString());
      	break;
      
      // The name, operator byte and compared value match ConditionSequence's getArg(0) to
      // getArg(2); the children follow and end with a terminator, as in type 14.
      case 16:
      	buffer.append(dis.readUTF());
        buffer.append("/#");
        buffer.append(dis.readByte());
        buffer.append("/#");
        buffer.append(dis.readShort());   
        ConditionSequence sequence = new ConditionSequence(type, buffer.toString());
        element = sequence;
        for (; (child = readScript(dis.readByte(), dis)) != null;
        	sequence.children.addElement(child)) { }
        	        
      	break;      	        
    }
    return element;
  }

  /**
   * Decodes data[0..3] as a little-endian int whatever offset and len are: bytes 28 00 00 00 give
   * 40, and data[3] supplies the sign-carrying top byte.
   */
  private static int readInt(byte[] data, int offset, int len) {
    int value = 0;
    for (int i = 4 - 1; i >= 0; --i) {
      value <<= 8;
      if (i == 3)
        value |= data[3];
      else
        value |= data[i] & 0xff;
    }
    return value;
  }

 /**
  * Cuts one block out of a resource laid out as a little-endian entry count, that many
  * little-endian start offsets, then the data. Entry id gives the start and entry id+1 the end, so
  * for the last id size stays 0 and the result is empty.
  */
 private static byte[] extractScript(String resource, int id) {
    int startPos = 0;
    int size = 0;
    int noOfScripts = 0;

    try {
      InputStream inputStream = resource.getClass().getResourceAsStream(resource);
      inputStream.read(buffer);
      noOfScripts = readInt(buffer, 0, 4);
      for (int i = 0; i < noOfScripts; i++) {
        inputStream.read(buffer);
        if (i == id) {
          startPos = readInt(buffer, 0, 4);
        } else if (i == id + 1) {
          size = readInt(buffer, 0, 4) - startPos;
        }
      }
      // Offsets count from the end of the table, because skipping starts after all 4 + 4 * count
      // header bytes: with count 3, offsets 0, 40, 90 and id 1, the block is 50 bytes starting at
      // byte 56.
      long toSkip = startPos;
      while (toSkip > 0) {
        long skipped = inputStream.skip(toSkip);
        // skip may return 0 before the stream ends; reading a single byte still makes progress,
        // and end of stream stops the loop.
        if (skipped <= 0) {
          if (inputStream.read() < 0) break;
          skipped = 1;
        }
        toSkip -= skipped;
      }

      byte[] resourceData = new byte[size];
      int off = 0;
      // read may return fewer bytes than asked, so it loops; if the stream ends early, the rest of
      // the array stays zero.
      while (off < size) {
        int n = inputStream.read(resourceData, off, size - off);
        if (n < 0) break;
        off += n;
      }

      return resourceData;
    } catch (Exception e) {
      e.printStackTrace();
    }
    // After any exception an empty array is returned, so load's first readShort fails and reports
    // type -1.
    return new byte[0];
  }
}
