/*
 * Loads name/value pairs from a UTF-16 resource and looks them up by name. load decodes the
 * resource with readUtf16Resource, scans the text for each `property name="..."` followed by
 * `value="..."`, appends one Property per pair and then sets count, which find uses as its search
 * bound.
 */
package app;

import java.io.InputStream;
import java.util.Vector;

public final class ResourceProperties {
	/**
	 * Number of entries find searches; it stays 0 until load finishes, so find returns null before
	 * that.
	 */
	private int count;
	private Vector entries = new Vector(100);
	
	public ResourceProperties() {
		count = 0;
	}

	public final boolean load(String file) {
        String content;
		if ((content = readUtf16Resource(file)).length() > 0) {
			//parse properties
			String dat = content;
			ResourceProperties p = this;
			int pos = 0;
			int epos;			
			do {
				// Each pass looks for the next '<' and then the next `property name=` after it;
				// the loop ends when the search for '<', the name or one of the quotes fails and
				// leaves pos or epos at -1.
				if((epos = dat.indexOf("<", pos)) >= 0) {
            		if((pos = dat.indexOf("property name=", epos)) >= 0) {
            			if((pos = dat.indexOf("\"", pos)) >= 0){
										
            				epos = dat.indexOf("\"", pos + 1);
			        		if (epos >= 0) {
			        			pos++;
	        	    			String k = dat.substring(pos, epos);
	        	    			// The value search starts at the name, so `<property name="lives"
	        	    			// value="3"/>` yields k "lives" and v "3".
	        	    			int valuePos = dat.indexOf("value=", pos);
	        	    			if(valuePos >= 0){
	        		    			if((pos = dat.indexOf("\"", valuePos)) >= 0){
              							epos = dat.indexOf("\"", pos + 1);
              							if (epos >= 0) {
              								pos++;
                                            String v = dat.substring(pos, epos);
                                            Property e = new Property(k, v);
                                            p.entries.addElement(e);                                          
		        	    			    }
        		    			    } 
				       			}
				    		}				    		
					    }
			        }
        	    }
      			
			}while(pos >= 0 && epos >= 0);
			p.count = p.entries.size();
			return true;
		}
		return true;		
	}

	public final Property find(String key) {
		for (int i = 0; i < count; i++) {
			Property e;
			// Linear scan in insertion order, so with duplicate names the first pair loaded wins.
			if ((e = (Property) entries.elementAt(i)).getName().equals(key)) {
				return e;
			}
		}
		return null;
	}
	
    // decodes little-endian UTF-16 text, skipping the leading byte-order mark
    private static String readUtf16Resource(String object) {
        try {
		 	InputStream inputStream;
			byte[] bs = new byte[(inputStream = object.getClass().getResourceAsStream(object)).available()];
			inputStream.read(bs);
			char[] cs = new char[bs.length / 2 - 1];
			// Char i-1 is built from byte 2i (low) and byte 2i+1 (high): bytes FF FE 41 00 42 00
			// give "AB". The high byte is sign-extended, but the char cast keeps only the low 16
			// bits.
			for (int i = 1; i < bs.length / 2; i++) {
			    int n = 0;
			    int n3 = i << 1;
			    for (int i2 = 2 - 1; i2 >= 0; --i2) {
			    	n <<= 8;
			    	if (i2 == 1) {
			    		n |= bs[n3 + 1];
			    	} else {
			    		n |= 255 & bs[n3 + 0];
			    	}
			    	
			    }
			    cs[i - 1] = (char)n;
			}
           
            String string = new String(cs);
            System.gc();   
            return string;
        }
        catch (Exception exception) {
            // Any failure, including a missing resource, yields null instead of an exception.
            return null;
        }
    }	
}
