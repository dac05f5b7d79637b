/*
 * Decodes one animation record from a stream: a header of kind, index and size, a counted list of
 * frames read in order, then an optional shape table.
 */
package com.obvilio.data;

import com.obvilio.util.StreamUtil;
import java.io.InputStream;
import java.util.Vector;

public final class Animation {
	public static int defaultIndex = 0;
	public static int testimonyKind = 2;

	public int kind;
	public int index;
	public int size;

	private Vector frames;
	private ShapeTable shape;
	public Animation(InputStream w) {
		StreamUtil.readShort(w);
		kind = StreamUtil.readByte(w);
		index = StreamUtil.readShort(w);
		size = StreamUtil.readShort(w);
		int count = StreamUtil.readShort(w);
		frames = new Vector(100);
		for (int i = 0; i < count; i++) {
			frames.addElement(new Frame(w));
		}
		int shapeC;
		// A count of zero or less leaves shape null, so getShape callers must check for it.
		if ((shapeC = StreamUtil.readShort(w)) > 0) {
			shape = new ShapeTable(w, shapeC);
		}
	}
	public final Vector getFrames() {
		return frames;
	}

	public final ShapeTable getShape() {
		return shape;
	}

}
