/*
 * Reads a group record: an id, a string and ten shorts that are not kept, then a counted list of
 * keyframes.
 */
package com.obvilio.data;

import com.obvilio.util.StreamUtil;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class Group {
	private int id;
	private Vector keyframes;
	
	public Group(InputStream w) {
		try {
			id = StreamUtil.readShort(w);
			StreamUtil.readString(w);
			StreamUtil.readShort(w);
			StreamUtil.readShort(w);
			StreamUtil.readShort(w);
			StreamUtil.readShort(w);
			StreamUtil.readShort(w);
			StreamUtil.readShort(w);
			StreamUtil.readShort(w);
			StreamUtil.readShort(w);
			StreamUtil.readShort(w);
			int count = StreamUtil.readShort(w);
			keyframes = new Vector(100);
			for (int i = 0; i < count; i++) {
				keyframes.addElement(new Keyframe(w));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public final int getId() {
		return id;
	}

	public final Vector getKeyframes() {
		return keyframes;
	}

}
