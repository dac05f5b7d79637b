/*
 * Reads count shape entries (id byte, name, point list) into parallel arrays indexed by entry.
 */
package com.obvilio.data;

import com.obvilio.util.StreamUtil;
import java.io.InputStream;

public final class ShapeTable {
	public int count;
	public int[] ids;
	public String[] names;
	private int[] pointCounts;
	public int[][] points;

	public ShapeTable(InputStream w, int count) {
		this.count = count;
		ids = new int[count];
		names = new String[count];
		pointCounts = new int[count];
		points = new int[count][];
		for (int k = 0; k < count; k++) {
			ids[k] = StreamUtil.readByte(w);
			names[k] = StreamUtil.readString(w);
			pointCounts[k] = StreamUtil.readByte(w);
			// Points are stored flattened as x,y pairs: an entry with 3 points gets an array of 6,
			// with point 1 at indices 2 and 3.
			points[k] = new int[pointCounts[k] << 1];
			for (int i = 0; i < pointCounts[k]; i++) {
				points[k][i << 1] = StreamUtil.readByte(w);
				points[k][(i << 1) + 1] = StreamUtil.readByte(w);
			}
		}
	}
}
