/*
 * Loads a resource holding a short count followed by that many animation records, read back to
 * back from the same stream.
 */
package com.obvilio.data;

import com.obvilio.util.StreamUtil;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ResourceIndex {
	private Vector items = new Vector(100);

	private ResourceIndex() {
	}
	public static ResourceIndex load(String w) {
		ResourceIndex index = new ResourceIndex();
		try {
			InputStream stream = w.getClass().getResourceAsStream(w);
			int count = StreamUtil.readShort(stream);
			for (int i = 0; i < count; i++) {
				index.items.addElement(new Animation(stream));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return index;
	}

	public final Vector getItems() {
		return items;
	}
}
