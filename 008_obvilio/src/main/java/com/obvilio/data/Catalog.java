/*
 * Reads a resource as two counted lists, groups followed by text entries, into vectors exposed by
 * getters.
 */
package com.obvilio.data;

import com.obvilio.util.StreamUtil;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class Catalog {
	private Vector groups = new Vector(100);
	private Vector texts = new Vector(100);
	
	public static Catalog load(String w, int off) {
		Catalog catalog = new Catalog();
		try {
			// always reads from the start of the resource; off is not used
			InputStream stream = StreamUtil.openResourceAt(w, 0);
			int count = StreamUtil.readShort(stream);
			for (int i = 0; i < count; i++) {
				catalog.groups.addElement(new Group(stream));
			}
			count = StreamUtil.readShort(stream);
			for (int i = 0; i < count; i++) {
				catalog.texts.addElement(new TextEntry(stream));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return catalog;
	}
	public final Vector getGroups() {
		return groups;
	}

	public final Vector getTexts() {
		return texts;
	}
}
