package com.obvilio.effects;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing helpers for the 240x320 screen: filled areas, outlined text, paged text and the
 * translucent bands that fade scrolling text in and out.
 */
public final class Painter {
	private static Random random = new Random();
	/** Rows in one translucent band; taller areas are covered band by band. */
	private static final int BAND = 40;
	/**
	 * ARGB pixels, 240 wide and BAND rows, with one buffer for each fade direction.
	 */
	private static int[] topBand = new int[240 * BAND];
	private static int[] bottomBand = new int[240 * BAND];

	static {
		random.setSeed(System.currentTimeMillis());
	}

	/**
	 * Leaves the clip set to the filled rectangle.
	 */
	public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
		// Callers that draw afterwards must set their own clip.
		g.setClip(x, y, w, h);
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	/**
	 * Draws the text over a one-pixel outline in the shadow colour; a shadow of 0 draws no outline.
	 * Text anchored off the screen is skipped.
	 */
	public static void drawText(Graphics g, String s, int x, int y, int shadow, int color, int anchor) {
		// The bounds are inclusive, so an x of 240 or a y of 320 still draws.
		if (x < 0 || y < 0 || x > 240 || y > 320) {
			return;
		}
		if (shadow != 0) {
			g.setColor(shadow);
			g.drawString(s, x, y - 1, anchor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x, y + 1, anchor);
			g.drawString(s, x - 1, y, anchor);
		}
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Like drawText, but the outline takes all eight neighbours and is always drawn.
	 */
	public static void drawGlowText(Graphics g, String s, int x, int y, int shadow, int color, int anchor) {
		if (x < 0 || y < 0 || x > 240 || y > 320) {
			return;
		}
		g.setColor(shadow);
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				g.drawString(s, x + dx, y + dy, anchor);
			}
		}
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Lines end in "\r\n". Skips the first line lines, then draws up to lines lines centred on the
	 * screen, h pixels apart. Returns true once the last line of the text has been drawn.
	 */
	public static boolean drawPage(Graphics g, String s, int line, int lines, int x, int y, int h, int anchor) {
		int n;
		int i = 0;
		do {
			// Character 13 is '\r', and i = n + 2 steps over the "\n" that must follow it.
			n = s.indexOf(13, i);
			if (--line < 0) {
				g.drawString(n == -1 ? s.substring(i) : s.substring(i, n), x, y, anchor);
				lines--;
				y += h;
			}
			i = n + 2;
		} while (n >= 0 && lines > 0);
		// False when lines ran out first. Also true when line skipped past the end and nothing was
		// drawn.
		return n < 0;
	}

	/**
	 * Clears the screen to black and puts the two soft key labels in the bottom corners.
	 */
	public static void drawDialog(Graphics g, int x, int y, int w, int h, String left, String right) {
		fillRect(g, 0, 0, 240, 320, 0);
		g.setColor(0xffffff);
		g.drawString(left, 3, 318, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString(right, 237, 318, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/** Sets the top band to black at percent opacity (0..100); the colour argument is unused. */
	public static void setTopAlpha(int color, int percent) {
		fillBand(topBand, percent);
	}

	/** Sets the bottom band to black at percent opacity (0..100); the colour argument is unused. */
	public static void setBottomAlpha(int color, int percent) {
		fillBand(bottomBand, percent);
	}

	private static void fillBand(int[] band, int percent) {
		// 50 percent gives 127 << 24, which is black with alpha 0x7f.
		int argb = (percent * 255 / 100) << 24;
		// Only the first pixel is compared, since the buffer is always filled whole.
		if (band[0] != argb) {
			for (int k = 0; k < band.length; k++) {
				band[k] = argb;
			}
		}
	}

	/** Covers rows y..y+h over the full width with the top band. */
	public static void blendTop(Graphics g, int x, int w, int unused, int y, int width, int h, boolean alpha) {
		blend(g, topBand, y, h);
	}

	/** Covers rows y..y+h over the full width with the bottom band. */
	public static void blendBottom(Graphics g, int x, int w, int unused, int y, int width, int h, boolean alpha) {
		blend(g, bottomBand, y, h);
	}

	private static void blend(Graphics g, int[] band, int y, int h) {
		// Rows above the screen are dropped: y -10 with h 50 draws rows 0 to 40.
		if (y < 0) {
			h += y;
			y = 0;
		}
		// An h of 100 is drawn as bands of 40, 40 and 20 rows.
		for (int k = 0; k < h; k += BAND) {
			g.drawRGB(band, 0, 240, 0, y + k, 240, Math.min(BAND, h - k), true);
		}
	}

	/**
	 * A number in [min, max]; both bounds must be positive.
	 */
	public static int randomBetween(int min, int max) {
		if (min <= 0 || max <= 0) {
			throw new IllegalArgumentException();
		}
		// Masking the sign bit keeps the remainder non-negative; min 3 and max 5 give 3, 4 or 5.
		return ((random.nextInt() & 0x7fffffff) % (max - min + 1)) + min;
	}

	/** Any int, negative ones included. */
	public static int nextRandom() {
		return random.nextInt();
	}

	private Painter() {
	}
}
