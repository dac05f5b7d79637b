/*
 * Reads a header record, keeping only version, title and author; the remaining bytes are read
 * solely to move the stream past the record.
 */
package com.obvilio.data;

import com.obvilio.util.StreamUtil;
import java.io.InputStream;

public final class Header {
	public int version;
	public String title;
	public String author;
	
	private boolean hasMask;
	private boolean hasOutline;
	private boolean hasExtras;

	public Header(InputStream w) {
		version = StreamUtil.readShort(w);
		StreamUtil.readByte(w);
		title = StreamUtil.readString(w);
		author = StreamUtil.readString(w);
		StreamUtil.readByte(w);
		StreamUtil.readByte(w);
		hasMask = StreamUtil.readByte(w) != 0;
		// Each flag byte decides whether one extra short follows; the same pattern repeats for the
		// outline and extras flags.
		if (hasMask) {
			StreamUtil.readShort(w);
		}
		hasOutline = StreamUtil.readByte(w) != 0;
		if (hasOutline) {
			StreamUtil.readShort(w);
		}
		StreamUtil.readByte(w);
		StreamUtil.readByte(w);
		hasExtras = StreamUtil.readByte(w) != 0;
		if (hasExtras) {
			StreamUtil.readShort(w);
		}
		int shapeC;
		if ((shapeC = StreamUtil.readShort(w)) > 0) {
			new ShapeTable(w, shapeC);
		}
	}
}
