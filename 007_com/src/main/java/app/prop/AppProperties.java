/*
 * Reads one MIDlet application property, printing any exception and returning null instead of
 * throwing it.
 */
package app.prop;

import javax.microedition.midlet.MIDlet;

public final class AppProperties {
  public static String readProperty(MIDlet midlet, String property){
  	String value = null;
  	try{
  		value = midlet.getAppProperty(property);
  	}catch(Exception e){
  		e.printStackTrace();
  	}
  	return value;
  }
}
