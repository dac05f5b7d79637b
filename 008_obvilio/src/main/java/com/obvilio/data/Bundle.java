/*
 * Opens a resource at a given offset and reads two counted record lists in sequence, headers then
 * fixed-size records, each count a short.
 */
package com.obvilio.data;

import com.obvilio.util.StreamUtil;
import java.io.InputStream;
import java.util.Vector;

public final class Bundle {
	private Vector headers = new Vector(100);
	private Vector placeholders = new Vector(100);

	private Bundle() {

	}
	public static Bundle load(String w, int off) {
		Bundle bundle = new Bundle();
		InputStream stream = StreamUtil.openResourceAt(w, off);
		int count = StreamUtil.readShort(stream);
		for (int i = 0; i < count; i++) {
			bundle.headers.addElement(new Header(stream));
		}
		count = StreamUtil.readShort(stream);
		// These records are read so the stream advances in order; only the headers are exposed by
		// a getter.
		for (int i = 0; i < count; i++) {
			bundle.placeholders.addElement(new UnusedRecord(stream));
		}
		return bundle;
	}


	public final Vector getHeaders() {
		return headers;
	}
}
