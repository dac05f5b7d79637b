/*
 * Drawing and random-number helpers for a 176-pixel-wide screen. One static TextBlock, label,
 * carries wrapped text between calls: drawTitleBar wraps it and draws it, wrapPendingText pages
 * pendingText into it starting at textOffset, and drawHeader draws whatever it last held.
 * frameCount drives the pulsing of drawBorder, and selected picks which option drawOptionBar
 * highlights.
 */
package com.obvilio.ui;

import com.obvilio.actor.GameScreen;
import com.obvilio.actor.Scene;
import com.obvilio.engine.Frame;
import com.obvilio.engine.Sprite;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Screen
{
	public static Random random;
	public static TextBlock label;
	public static int frameCount;
	private static int[] offsets;
	public static int selected;
	private static int textTop;
	public static String pendingText;
	public static String titleText;
	public static int lastValue;
	private static int textOffset;

	static {
		Screen.random = new Random();
		Screen.label = new TextBlock();
		Screen.offsets = new int[1760];
		fillBuffer(-869064158);
		Screen.textTop = 110;
		Screen.pendingText = "";
	}

	private Screen() {
	}

	/**
	 * Negative draws are negated so the result lies in [0, divisor). Integer.MIN_VALUE stays
	 * negative after negation, so that one draw gives zero or below.
	 */
	public static int randomInt(final int divisor) {
		int nextInt;
		if ((nextInt = Screen.random.nextInt()) < 0) {
			nextInt = -nextInt;
		}
		return nextInt % divisor;
	}

	public static int randomSignedInt(final int divisor) {
		// Java's % keeps the sign of the dividend, so the result lies in (-divisor, divisor).
		return Screen.random.nextInt() % divisor;
	}

	/**
	 * Skips the first n lines and draws at most n2 more, returning true when the text ran out. For
	 * "a\r\nb\r\nc" with n 1 and n2 2 it draws b and c and returns true. n2 is tested only after
	 * each pass, so with n 0 one line is drawn even when n2 is 0.
	 */
	public static boolean drawWrappedText(final Graphics graphics, final String s, int n, int n2, final int x, int y, final int lineHeight, final int n3) {
		int start = 0;
		int end;
		do {
			end = s.indexOf('\r', start);
			if (--n < 0) {
				--n2;
				if (end == -1) {
					graphics.drawString(s.substring(start), x, y, 4 | 0x10);
				}
				else {
					graphics.drawString(s.substring(start, end), x, y, 4 | 0x10);
				}
				y += lineHeight;
			}
			// lines are separated by "\r\n"
			start = end + 2;
		} while (end >= 0 && n2 > 0);
		if (end < 0) {
			return true;
		}
		return false;
	}

	/**
	 * Draws n3 from right to left as at most five digits, using frame d+7 for digit d, and moves x
	 * left by that frame's getFrameX plus one before each digit. Negative values draw as 0, and
	 * the leftmost x is returned. With a getFrameX of 6 per digit, 305 drawn from x 100 puts 5 at
	 * 93, 0 at 86 and 3 at 79.
	 */
	public static int drawNumber(final Graphics graphics, final Sprite sprite, int n, final int n2, int n3, final boolean b) {
		int n4 = 0;
		if (n3 < 0) {
			n3 = 0;
		}
		for (int i = 0; i < 5; ++i) {
			n4 = n3 % 10;
			n3 /= 10;
			n -= sprite.getFrameX(n4 + 7) + 1;
			sprite.paint(graphics, n, n2, n4 + 7);
			if (n3 == 0) {
				break;
			}
		}
		return n;
	}

	public static void fillArea(final Graphics g, final int n, final int n2, final int n3, final int height, final int color) {
		g.setClip(n, n2, n3, height);
		g.setColor(color);
		g.fillRect(n, n2, n3, height);
	}

	public static void drawBorder(final Graphics graphics, int n, int n2, int n3, int n4, final int color, final int n5) {
		// Even frames grow the box by a pixel on each side and odd frames shrink it, so
		// (10,10,20,20) alternates between (9,9,22,22) and (11,11,18,18). n5 is the arm length of
		// each corner bracket.
		if (Screen.frameCount % 2 == 0) {
			--n;
			--n2;
			n3 += 2;
			n4 += 2;
		}
		else {
			++n2;
			++n;
			n3 -= 2;
			n4 -= 2;
		}
		graphics.setColor(color);
		graphics.drawLine(n, n2, n + n5, n2);
		graphics.drawLine(n, n2, n, n2 + n5);
		graphics.drawLine(n + n3 - n5, n2, n + n3, n2);
		graphics.drawLine(n + n3, n2, n + n3, n2 + n5);
		graphics.drawLine(n, n2 + n4, n + n5, n2 + n4);
		graphics.drawLine(n, n2 + n4, n, n2 + n4 - n5);
		graphics.drawLine(n + n3, n2 + n4, n + n3 - n5, n2 + n4);
		graphics.drawLine(n + n3, n2 + n4, n + n3, n2 + n4 - n5);
	}

	public static void drawTitleBar(final Graphics graphics, int y, final int width, final String s, final int n, final int n2, final int color) {
		// This compares references, so an equal string held in a new object is still re-wrapped.
		if (Screen.label.text != s) {
			Screen.label.wrapText(graphics, s, 0 + graphics.getFont().charWidth('\u6c49'), y + 3, 176 - (graphics.getFont().charWidth('\u6c49') << 1));
		}
		graphics.setColor(4352);
		graphics.fillRect(0, y, 176, 3 + Screen.label.textHeight);
		graphics.setColor(n2);
		graphics.drawLine(0, y, 176, y);
		graphics.drawLine(0, y + 3 + Screen.label.textHeight, 176, y + 3 + Screen.label.textHeight);
		graphics.setColor(color);
		Screen.label.drawText(graphics, s, true, 16);
	}

	public static void fillBuffer(final int value) {
		for (int i = 0; i < 1760; ++i) {
			Screen.offsets[i] = value;
		}
	}

	public static void drawOptionBar(final Graphics g, final int color, final String s, final TextBlock textBlock, final String[] array, final boolean b) {
		final int n = g.getFont().getHeight() * 3 / 2 + 1;
		// Anchored at the bottom, the bar ends at y 220 and grows upward by the wrapped text
		// height plus one and a half font lines.
		drawBar(g, 220, n + textBlock.textHeight, 32, 4352, 2054720);
		g.setColor(color);
		if (b) {
			if (!textBlock.text.equals(s)) {
				textBlock.wrapText(g, s, 5, 220 - Frame.fontHeight * 3 / 2 - 1, 171);
			}
			textBlock.drawText(g, s, true, 32);
		}
		for (int i = 0; i < array.length; ++i) {
			if (i == Screen.selected) {
				g.setColor(16740143);
			}
			else {
				g.setColor(4705684);
			}
			// Options share the width evenly, so two options centre at 58 and 116.
			g.drawString(array[i], 176 / (array.length + 1) * (i + 1), 215, 32 | 0x1);
		}
	}

	private static void drawBar(final Graphics g, int y, final int height, final int n, final int color, final int color2) {
		// An anchor of 32 (Graphics.BOTTOM) makes y the bottom edge; any other value treats it as
		// the top.
		if (n == 32) {
			y -= height;
		}
		g.setColor(4352);
		g.fillRect(0, y, 176, height);
		g.setColor(color2);
		g.drawLine(0, y, 176, y);
		g.drawLine(0, y + height - 2, 176, y + height - 2);
	}

	public static void drawOutlinedText(final Graphics g, final String s, final int n, final int n2, final int n3, final int color, final int color2) {
		g.setColor(color);
		g.drawString(s, n, n2 - 1, n3);
		g.drawString(s, n - 1, n2 - 1, n3);
		g.drawString(s, n - 1, n2, n3);
		g.drawString(s, n - 1, n2 + 1, n3);
		g.drawString(s, n, n2 + 1, n3);
		g.drawString(s, n + 1, n2 + 1, n3);
		g.drawString(s, n + 1, n2, n3);
		g.drawString(s, n + 1, n2 - 1, n3);
		g.setColor(color2);
		g.drawString(s, n, n2, n3);
	}

	public static void drawSoftKeys(final Graphics g, final int n, final int n2) {
		if (n != -1) {
			Scene.imageSets[1].paint(g, 11, 194, n);
		}
		if (n2 != -1) {
			Scene.imageSets[1].paint(g, 165 - Scene.imageSets[1].getFrameX(n2), 194, n2);
		}
	}

	public static void drawHeader(final Graphics g, final String s, final int n) {
		final int n2 = Screen.textTop - 5;
		final int n3 = Screen.label.textHeight + 10;
		drawBar(g, n2, n3, 16, 4352, 9662034);
		g.setColor(16748124);
		Scene.drawLabel(g, 38, n2 + 2, s, 32 | 0x4);
		GameScreen.drawCharacterSprite(n, 11, n2 + 3, g);
		g.setColor(14721631);
		Screen.label.drawText(g, Screen.label.text, false, 16);
	}

	/**
	 * Fills label with the next n lines of pendingText and returns true while text remains for
	 * another page; resetTextOffset must run before new text is paged.
	 */
	public static boolean wrapPendingText(final Graphics graphics, final int n) {
		final String[] array = new String[n];
		int end = 0;
		for (int i = 0; i < n; ++i) {
			array[i] = "";
		}
		final int n2 = 176;
		final int n3 = n2 - graphics.getFont().charWidth('\u6c49') * 3;
		for (int j = 0; j < n; ++j) {
			// A line grows one char at a time until it is wider than the screen minus three
			// wide-character widths. The char that overflows stays in that line, and textOffset
			// moves past it.
			for (int k = Screen.textOffset; k <= Screen.pendingText.length(); ++k) {
				array[j] = Screen.pendingText.substring(Screen.textOffset, k);
				end = k;
				if (graphics.getFont().stringWidth(array[j]) > n3) {
					Screen.textOffset = k;
					break;
				}
			}
			if (end == Screen.pendingText.length()) {
				break;
			}
		}
		String s = "";
		for (int l = 0; l < n; ++l) {
			s = String.valueOf(s) + array[l];
		}
		if (s == "") {
			return false;
		}
		Screen.label.setLines(graphics, s, array, graphics.getFont().charWidth('\u6c49'), Screen.textTop, 176 - graphics.getFont().charWidth('\u6c49') * 3);
		if (end == Screen.pendingText.length()) {
			// The last page keeps the height of n full lines, so the box does not shrink.
			Screen.label.textHeight = (graphics.getFont().getHeight() + 1) * n;
			return false;
		}
		return true;
	}

	public static void resetTextOffset() {
		Screen.textOffset = 0;
	}
}
