/*
 * Reads a text record of a short and two strings, keeping only the second string; on failure text
 * stays null.
 */
package com.obvilio.data;

import com.obvilio.util.StreamUtil;
import java.io.IOException;
import java.io.InputStream;

public final class TextEntry {	
	private String text;
	public TextEntry(InputStream w) {
		try {
			StreamUtil.readShort(w);
			StreamUtil.readString(w);
			text = StreamUtil.readString(w);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public final String getText() {
		return text;
	}

}
