/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
 * flipped and rotated images and raw pixel blits, done with MIDP 2.0's drawRegion,
 * createRGBImage and drawRGB. Only the members the games call.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;
	public static final int TYPE_USHORT_4444_ARGB = 4444;
	public static final int TYPE_INT_8888_ARGB = 8888;

	/* MIDP transforms by [mirrored][clockwise quarter turns]. */
	private static final int[][] TRANSFORMS = {
		{ Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 },
		{ Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 } };

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/** Draws img flipped, then turned counter-clockwise by the manipulation; anchor 0 is top-left. */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
		boolean v = (manipulation & FLIP_VERTICAL) != 0;
		// a vertical flip is a mirror turned half way; both flips are a half turn
		int turns = (v ? 2 : 0) + (4 - (manipulation & 0x1ff) / 90 % 4);
		int transform = TRANSFORMS[h != v ? 1 : 0][turns % 4];
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
				anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/** Draws ARGB 8888 pixels. */
	public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format) {
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col];
				argb[row * width + col] = transparency ? p : p | 0xff000000;
			}
		}
		blit(argb, x, y, width, height, manipulation);
	}

	/** Draws ARGB 4444 pixels. */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format) {
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col] & 0xffff;
				int c = ((p & 0xf000) << 12) | ((p & 0x0f00) << 8) | ((p & 0x00f0) << 4) | (p & 0x000f);
				c |= c << 4;
				argb[row * width + col] = transparency ? c : c | 0xff000000;
			}
		}
		blit(argb, x, y, width, height, manipulation);
	}

	private void blit(int[] argb, int x, int y, int width, int height, int manipulation) {
		if (manipulation == 0) {
			// pixels outside the clip are left out, as on the device (MicroEmulator's drawRGB
			// throws for pixels off the screen)
			int left = Math.max(x, g.getClipX());
			int top = Math.max(y, g.getClipY());
			int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
			int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
			if (right > left && bottom > top) {
				g.drawRGB(argb, (top - y) * width + left - x, width, left, top, right - left, bottom - top, true);
			}
		} else {
			drawImage(Image.createRGBImage(argb, width, height, true), x, y, 0, manipulation);
		}
	}
}
