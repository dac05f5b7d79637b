/*
 * Reads a fixed record of seven shorts and keeps none, leaving the stream positioned after it.
 */
package com.obvilio.data;

import com.obvilio.util.StreamUtil;
import java.io.InputStream;

public final class UnusedRecord {	
	public UnusedRecord(InputStream w) {
		StreamUtil.readShort(w);
		StreamUtil.readShort(w);
		StreamUtil.readShort(w);
		StreamUtil.readShort(w);
		StreamUtil.readShort(w);
		StreamUtil.readShort(w);
		StreamUtil.readShort(w);
	}
}
