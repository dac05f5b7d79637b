/*
 * Reads a keyframe of four shorts, keeping start position and duration but not the first short.
 */
package com.obvilio.data;

import com.obvilio.util.StreamUtil;
import java.io.IOException;
import java.io.InputStream;

public final class Keyframe {
	private int startX;
	private int startY;
	private int duration;
	public Keyframe(InputStream w) {
		try {
			StreamUtil.readShort(w);
			startX = StreamUtil.readShort(w);
			startY = StreamUtil.readShort(w);
			duration = StreamUtil.readShort(w);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public final int getStartX() {
		return startX;
	}

	public final int getStartY() {
		return startY;
	}

	public final int getDuration() {
		return duration;
	}

}
