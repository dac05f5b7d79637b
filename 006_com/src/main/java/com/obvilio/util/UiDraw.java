/*
 * Static drawing helpers for a 240 by 320 screen, mostly serving a two-line dialogue box.
 * layoutText cuts the next part of hintText into lines of about 150 pixels and stores them in the
 * shared TextBlock. drawTextBlock then paints the portrait chosen by spriteId and selectedIndex,
 * titleText, and those lines. resetLayout restarts layout at the start of hintText. The class also
 * draws sprite-digit numbers, outlined strings, soft-key labels and tiled bands.
 */
package com.obvilio.util;

import com.obvilio.engine.GameEngine;
import com.obvilio.engine.SpriteAsset;
import com.obvilio.engine.SpriteSheet;
import com.obvilio.game.GameCanvas;
import com.obvilio.game.Stage;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiDraw {
	
	private static int[] doff;
	private static int layoutOffset;

	static {
		random = new Random();
		textBlock = new TextBlock();
		doff = new int[2400];
	    fillBuffer(-869064158);
		hintText = "";
		selectedIndex = 0;
		spriteId = 25;
        SpriteSheet.loadSheet(25, 1);
	}
	
	private UiDraw() {
	}
	
	/**
	 * Negative draws are negated before the modulo, so -17 with i 5 gives 2.
	 */
	public static int randomIndex(int i) {
		int j = random.nextInt();
		if (j < 0)
			j = -j;
		j %= i;
		return j;
	}
	
	/**
	 * Keeps the draw's sign, so -17 with i 5 gives -2.
	 */
	public static int signedRandomMod(int i) {
		int j = random.nextInt();
		j %= i;
		return j;
	}
	
	// Skips i1 lines, then draws up to j1 lines; returns true when the text ended.
	public static boolean dst_ndot(Graphics g, String s, int i1, int j1, int k1,
			int l1, int i2, int j2) {
		int k2 = -1;
		int l2 = 0;
		do {
			k2 = s.indexOf('\r', l2);
			i1--;
			if (i1 < 0) {
				j1--;
				int i3;
				if (k2 == -1)
					i3 = s.length();
				else
					i3 = k2;
				String s1 = s.substring(l2, i3);
				g.drawString(s1, k1, l1, Graphics.TOP | Graphics.LEFT);
				l1 += i2;
			}
			// Skips the '\r' and the char after it, which assumes "\r\n" line ends.
			l2 = k2 + 2;
		} while (k2 >= 0 && j1 > 0);
		return k2 < 0;
	}
	
	public static int drawNumber(Graphics g, SpriteAsset im, int i, int j,
			int k, boolean flag, boolean flag1) {
		// Digits are drawn right to left from x i, stepping left by im.getFrame(8) - 1 and using
		// frames 8 to 17. At most five low digits are drawn, and negative k draws 0. With flag1, l
		// becomes the digit count minus one and each digit shifts right by l + 1 steps, so 123
		// spans from i to i plus three steps.
		int l = 0;
		int i1 = 0;
		int j1 = i;
		if (k < 0) {
			k = 0;
		}
		if (flag1) {
			i1 = k;
			for (int k1 = 0; k1 < 5; k1++) {
				i1 /= 10;
				if (i1 == 0) {
					l = k1;
					break;
				}
			}
		}
		for (int l1 = 0; l1 < 5; l1++) {
			int i2 = k % 10;
			k /= 10;
			j1 -= im.getFrame(8) - 1;
			if (flag1)
				im.paint(g, j1 + (im.getFrame(8) - 1) * (l + 1), j, i2 + 8);
			else
				im.paint(g, j1, j, i2 + 8);
			if (k == 0)
				break;
		}

		return j1;
	}
	
	public static void fillRect(Graphics g, int i1, int j1, int k1, int l1, int i2) {
		g.setClip(i1, j1, k1, l1);
		g.setColor(i2);
		g.fillRect(i1, j1, k1, l1);
	}
	
	public static void drawSoftKeys(Graphics g, int i1, int j1, int k1, int l1,
			String s, String s1) {
		if (s != null) {
			// 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, pinning the labels to the lower corners.
			int i2 = 36;
			g.drawString(s, 8, 308, i2);
		}
		if (s1 != null) {
			int j2 = 40;
			g.drawString(s1, 232, 308, j2);
		}
	}
	
	private static void fillBuffer(int k1) {
		for (int l1 = 0; l1 < 2400; l1++)
			doff[l1] = k1;

	}
	
	public static void drawOutlinedString(Graphics g, String s, int i1, int j1,
			int k1, int l1, int i2) {
		// Eight copies offset by one pixel in color l1 form the outline, then the text is drawn on
		// top in i2.
		g.setColor(l1);
		g.drawString(s, i1, j1 - 1, k1);
		g.drawString(s, i1 - 1, j1 - 1, k1);
		g.drawString(s, i1 - 1, j1, k1);
		g.drawString(s, i1 - 1, j1 + 1, k1);
		g.drawString(s, i1, j1 + 1, k1);
		g.drawString(s, i1 + 1, j1 + 1, k1);
		g.drawString(s, i1 + 1, j1, k1);
		g.drawString(s, i1 + 1, j1 - 1, k1);
		g.setColor(i2);
		g.drawString(s, i1, j1, k1);
	}
	
	public static void drawIcons(Graphics g, int i, int j, boolean flag) {
		int k = 289;
		int i1 = 0;
		// -1 skips an icon; the left one sits at x 11 and the right one ends at x 229.
		if (i != -1)
			Stage.images[0].paint(g, i1 += 11, k, i);
		if (j != -1) {
			int j1 = 229;
			int k1 = j1 - Stage.images[0].getFrame(j);
			Stage.images[0].paint(g, k1, k, j);
		}
	}
	
	public static void drawTextBlock(Graphics g) {
		int k = spriteId;
		int l = selectedIndex;
		SpriteSheet spr1 = SpriteSheet.get(k);
		int i1 = 0;
        int j1 = GameCanvas.frame % spr1.getFrameLength(l);
		spr1.paint(g, (i1 += 11), 262, l, j1, 0);
		SpriteSheet spr = SpriteSheet.get(16);
		spr.paint(g, 11, 262, 9, 0, 0);
		int k1 = 28;
		int l1 = 297;
		// Titles shorter than three chars are centered at x 28; longer ones start at x 0.
		if (titleText.length() < 3) {
			drawOutlinedString(g, titleText, k1, l1, Graphics.TOP | Graphics.HCENTER, 0, 15898893);
		} else
			drawOutlinedString(g, titleText, 0, l1, Graphics.TOP | Graphics.LEFT, 0, 15898893);
		g.setColor(13092807);
		int lineHeight = GameEngine.lineHeight;
		// lines stays null until layoutText has filled the block, so this must not run before it.
		for (int i2 = 0; i2 < textBlock.lines.length; i2++) {
			g.drawString(textBlock.lines[i2], textBlock.x, textBlock.y + 1 + i2 * lineHeight,
					Graphics.TOP | Graphics.LEFT);
		}
	}
	
	// Splits the next part of hintText into two lines; returns true while text remains.
	public static boolean layoutText(Graphics g, int resoursid) {
		String apText[] = new String[2];
		int j1 = 150;
		int k1 = 0;
		String s2;
		int i2;
		int j2;
		for (i2 = 0; i2 < 2; i2++)
			apText[i2] = "";
		
		for (i2 = 0; i2 < 2; i2++) {
			for (j2 = layoutOffset; j2 <= hintText.length(); j2++) {
				// A line grows one char at a time until its width passes 150. That char stays on
				// the line, and the next line starts after it. Reaching the end of hintText stops
				// both lines.
				apText[i2] = hintText.substring(layoutOffset, j2);
				k1 = j2;
				int k2 = g.getFont().stringWidth(apText[i2]);
				if (k2 > j1) {
					layoutOffset = j2;
					break;
				}
			}

			if (k1 == hintText.length())
				break;
		}

		s2 = "";
		for (i2 = 0; i2 < apText.length; i2++)
			s2 = new StringBuffer().append(s2).append(apText[i2]).toString();

		if (s2 == "")
			return false;
		textBlock.setContent(g, s2, apText, 58, 260, 150);
		// Returns false once the text end is reached, and true while more remains for a later call
		// resuming at layoutOffset.
		if (k1 == hintText.length()) {
			g.getFont().getHeight();
			return false;
		}
		return true;
	}
	
	public static void resetLayout() {
		layoutOffset = 0;
	}
	
	/**
	 * Unknown names fall back to 25.
	 */
	public static int typeFromName(String name) {
		if (0 == name.compareTo("阿尔塞斯")) return 25;
		if (0 == name.compareTo("巫妖")) return 26;
		if (0 == name.compareTo("兽人")) return 27;
		if (0 == name.compareTo("灵魂")) return 28;
		if (0 == name.compareTo("步兵")) return 29;
		if (0 == name.compareTo("巫师")) return 30;
		if (0 == name.compareTo("吉安娜")) return 31;
		if (0 == name.compareTo("先知")) return 46;
		
		if (0 == name.compareTo("操作说明")) return 28;
		return 25;
	}
	
	public static void drawTiled(Graphics g, Image img, int y0, int y1, int x1,
			int y2) {
		// Tiles from x 0 until x passes 240, adding rows until one starts below y1 + y2, all
		// clipped to that band. The full-screen clip is restored afterwards.
		g.setClip(0, y1, 241, y2 + 1);
		int xdst = 0;
		int ydst = y1;
		int wave = img.getWidth();
		int wave1 = img.getHeight();

		do {
			g.drawImage(img, xdst, ydst, Graphics.TOP | Graphics.LEFT);
			xdst += wave;
			if (xdst > 240) {
				xdst = 0;
				ydst += wave1;
				if (ydst > y1 + y2) {
					break;
				}
			}
		} while (true);
		g.setClip(0, 0, 240, 320);
	}
	
	private static Random random;
	private static TextBlock textBlock;
	public static String hintText;
	public static String titleText;
	public static int selectedIndex;
	public static int spriteId;
    
}
