/*
 * Parses one animation frame: seven shorts for layer, tile rectangle and offset, then optional
 * box, shadow and anchor sections, each gated by a flag byte. Absent sections leave their fields
 * zero and their arrays null.
 */
package com.obvilio.data;

import com.obvilio.util.StreamUtil;
import java.io.InputStream;

public final class Frame {
	private int layer;
	private int tileX;
	private int tileY;
	private int tileWidth;
	private int tileHeight;
	private int offsetX;
	private int offsetY;

	private boolean hasBox;
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	private int boxDepth;
	private int[] boxIds;

	private boolean hasShadow;
	private int shadowX;
	private int shadowY;
	private int shadowZ;
	private int[] shadowIds;

	private boolean hasAnchors;
	private int[] anchorX;
	private int[] anchorY;


	public Frame(InputStream w) {
		layer = StreamUtil.readShort(w);
		tileX = StreamUtil.readShort(w);
		tileY = StreamUtil.readShort(w);
		tileWidth = StreamUtil.readShort(w);
		tileHeight = StreamUtil.readShort(w);
		offsetX = StreamUtil.readShort(w);
		offsetY = StreamUtil.readShort(w);
		// The anchor flag comes before the box flag in the stream, yet the anchor data is read
		// last, after the shadow section; reordering these reads would misalign every later field.
		hasAnchors = StreamUtil.readByte(w) != 0;
		hasBox = StreamUtil.readByte(w) != 0;
		int c;
		if (hasBox) {
			boxX = StreamUtil.readShort(w);
			boxY = StreamUtil.readShort(w);
			boxWidth = StreamUtil.readShort(w);
			boxHeight = StreamUtil.readShort(w);
			boxDepth = StreamUtil.readShort(w);
			// An id count of zero leaves boxIds null rather than an empty array.
			if ((c = StreamUtil.readShort(w)) > 0) {
				boxIds = new int[c];
				for (int i = 0; i < c; i++) {
					boxIds[i] = StreamUtil.readShort(w);
				}
			}
		}
		hasShadow = StreamUtil.readByte(w) != 0;
		if (hasShadow) {
			// Each of the three shadow coordinates is followed by a short that is read only to
			// advance the stream.
			shadowX = StreamUtil.readShort(w);
			StreamUtil.readShort(w);
			shadowY = StreamUtil.readShort(w);
			StreamUtil.readShort(w);
			shadowZ = StreamUtil.readShort(w);
			StreamUtil.readShort(w);
			if ((c = StreamUtil.readShort(w)) > 0) {
				shadowIds = new int[c];
				for (int i = 0; i < c; i++) {
					shadowIds[i] = StreamUtil.readShort(w);
				}
			}
		}
		// Anchor X and Y lists carry separate counts; if either is zero its array stays null, so
		// getAnchorX and getAnchorY can return null even when hasAnchors is true.
		if (hasAnchors) {
			if ((c = StreamUtil.readShort(w)) > 0) {
				anchorX = new int[c];
				for (int i = 0; i < c; i++) {
					anchorX[i] = StreamUtil.readShort(w);
				}
			}
			if ((c = StreamUtil.readShort(w)) > 0) {
				anchorY = new int[c];
				for (int i = 0; i < c; i++) {
					anchorY[i] = StreamUtil.readShort(w);
				}
			}
		}
	}
	public final int getLayer() {
		return layer;
	}

	public final int getTileX() {
		return tileX;
	}

	public final int getTileY() {
		return tileY;
	}

	public final int getTileWidth() {
		return tileWidth;
	}

	public final int getTileHeight() {
		return tileHeight;
	}

	public final int getOffsetX() {
		return offsetX;
	}

	public final int getOffsetY() {
		return offsetY;
	}

	public final boolean hasBox() {
		return hasBox;
	}
	
	public final boolean hasShadow() {
		return hasShadow;
	}
	
	public final int getShadowX() {
		return shadowX;
	}
	/**
	 * Only the first shadow id is returned; -1 signals no id list, as when the shadow section is
	 * absent or its count was zero.
	 */
	public final int getShadowId() {
		if (shadowIds == null)
			return -1;
		return shadowIds[0];
	}
	public final int getShadowY() {
		return shadowY;
	}
	public final int getShadowZ() {
		return shadowZ;
	}
	public final int getBoxX() {
		return boxX;
	}

	public final int getBoxHeight() {
		return boxHeight;
	}

	public final int getBoxY() {
		return boxY;
	}

	public final int getBoxWidth() {
		return boxWidth;
	}

	public final int getBoxDepth() {
		return boxDepth;
	}

	public final boolean hasAnchors() {
		return hasAnchors;
	}
	public final int[] getAnchorX() {
		return anchorX;
	}

	public final int[] getAnchorY() {
		return anchorY;
	}

}
