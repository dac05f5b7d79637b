/*
 * Static drawing helpers for a 176×220 screen: random numbers, outlined and wrapped text, digit
 * sprites, bars, corner brackets and translucent fills. Text pages flow through shared state. The
 * text and wrapPos fields feed layoutText, which stores the visible lines in the shared textBlock,
 * and drawHeader then paints that block over a bar at baseY. resetWrap must be called before
 * paging a new text from its start. The pixels buffer is shared by fillPixels, fillScreen and
 * drawPixelArea, so a fillScreen call also changes what drawPixelArea later shows.
 */
package com.obvilio.util;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.FrameSet;
import com.obvilio.sprite.GameScreen;
import com.obvilio.sprite.Scene;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * 绘制游戏画面的类
 * A wrapper of useful graphics routines for Graphics
 */
public final class Render
{
	private Render()
	{
	}

	static public Random random = new Random();
	/**
	 * One screen width by ten rows of ARGB pixels; the fill routines draw in bands no larger than
	 * this buffer.
	 */
	static private int[] pixels = new int[176 * 10];
	static public int frame;	
	static public int selection;
	static public String text;	
	static public String title;
	static private int baseY;
	/**
	 * Index in text where the next layoutText page begins; it advances with each page and is set
	 * back to zero only by resetWrap.
	 */
	static private int wrapPos;
	static public TextBlock textBlock = new TextBlock();
	static public int scroll;
	public static final int TEXT_COLOR = 0xFCFF4D;
	public static final int OUTLINE_COLOR = 0x5000;
	
	static {
		// The alpha of 0xCC makes drawPixelArea blend this colour over what is already on screen,
		// since it draws with alpha processing on.
		fillPixels(0xCC332222);
		Render.baseY = 110;
		text = "";
	}

	public static int randomBelow(int i)
	{
		int j = random.nextInt();
		if (j < 0)
			j = -j;
		return j % i;
	}

	/**
	 * The result keeps the sign of nextInt, so for a positive i it lies strictly between -i and i.
	 */
	public static int randomSigned(int i)
	{
		int j = random.nextInt();
		return j % i;
	}
	/**
	 * Skips the first i segments, each ended by a carriage return plus one following character,
	 * then draws up to j segments one line height apart, and returns true once the last segment
	 * has been reached; for example "a\r\nb\r\nc" with i=1 and j=1 draws only "b" and returns
	 * false.
	 */
	public static boolean drawWrappedText(Graphics g, String s, int i,
			int j, int x, int y, int height, int width)
	{
		int start = 0;
		int k;
		do
		{
			k = s.indexOf('\r', start);
			if (--i < 0)
			{
				j--;
				if (k == -1)
					drawOutlinedText(g, s.substring(start), x, y, Graphics.LEFT
							| Graphics.TOP, OUTLINE_COLOR, TEXT_COLOR);
				else
					drawOutlinedText(g, s.substring(start, k), x, y, Graphics.LEFT
							| Graphics.TOP, OUTLINE_COLOR, TEXT_COLOR);
				y += height;
			}
			start = k + 2;
		}
		while (k >= 0 && j > 0);
		return k < 0;
	}
	
	/**
	 * Draws the number right-aligned so it ends at x, least significant digit first, using frames
	 * 7 to 16 for digits 0 to 9; it draws at most five digits, draws a negative number as 0 and
	 * draws zero as a single digit, then returns the x of the leftmost digit.
	 */
	public static int drawNumber(Graphics g, FrameSet t, int x, int y,
			int number, boolean flag)
	{
		int k = 0;
		if (number < 0)
			number = 0;
		for (int l = 0; l < 5; l++)
		{
			k = number % 10;
			number /= 10;
			x -= t.getFrameLeft(k + 7) + 1;
			t.paint(g, x, y, k + 7);
			if (number != 0)
				continue;
			break;
		}
		return x;
	}
	
	/**
	 * Leaves the clip set to this rectangle, whereas fillShade resets the clip to the whole screen
	 * before filling.
	 */
	public static void fillFrame(Graphics g, int x, int y, int width, int height, int color)
	{
		g.setClip(x, y, width, height);
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	public static void fillShade(Graphics g, int x, int y, int width, int height, int color)
	{
		g.setClip(0, 0, 176, 220);
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}
	
	public static void drawCorners(Graphics g, int x, int y, int width, int height, int color, int d)
	{
		// Frame parity grows the box by one pixel on every side on even frames and shrinks it on
		// odd ones, so the corners pulse.
		if (frame % 2 == 0)
		{
			x--;
			y--;
			width += 2;
			height += 2;
		}
		else
		{
			x++;
			y++;
			width -= 2;
			height -= 2;
		}
		g.setColor(color);
		g.drawLine(x, y, x + d, y);
		g.drawLine(x, y, x, y + d);
		g.drawLine(x + width - d, y, x + width, y);
		g.drawLine(x + width, y, x + width, y + d);
		g.drawLine(x, y + height, x + d, y + height);
		g.drawLine(x, y + height, x, y + height - d);
		g.drawLine(x + width, y + height, x + width - d, y + height);
		g.drawLine(x + width, y + height, x + width, y + height - d);
	}
	
	/**
	 * Draws the shared buffer at fixed x 153 and y 20 in bands as tall as the buffer allows; for
	 * example width 20 gives 88-row bands, so a height of 100 takes one band of 88 rows and one of
	 * 12.
	 */
	public static void drawPixelArea(Graphics g, int x, int y, int width, int height)
	{
		g.setClip(153, 20, width, height);
		int h = pixels.length / width;
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		for (int j = 20; j < height + 20; j += h)
		{
			if (j + h > height + 20)
				h = height + 20 - j;
			dg.drawPixels(pixels, true, 0, width, 153, j, width, h, 0, 8888);
		}
	}
	
	
	public static void drawTitleBar(Graphics g, int y, int i, String str, int fillColor, int lineColor, int i2)
	{
		int height = y;
		// Re-wraps only when a different String object is passed, so repeated frames reuse the
		// stored lines; the text is inset by one CJK character width on each side.
		if (Render.textBlock.text != str)
		{
			int k = 0 + g.getFont().charWidth('汉');
			Render.textBlock.wrapText(g, str, k, y + 3, 176 - (g.getFont().charWidth('汉') << 1));
		}
		g.setColor(fillColor);
		g.fillRect(0, height, 176, 3 + textBlock.height);
		g.setColor(lineColor);
		g.drawLine(0, height, 176, height);
		g.drawLine(0, height + 3 + textBlock.height, 176, height + 3 + textBlock.height);
		Render.textBlock.draw(g, str, true, Graphics.TOP);
	}
	
	static public void drawSideLabels(Graphics g, int leftLabel, int rightLabel)
	{
		if (leftLabel != -1)
			Scene.uiSprites[1].paint(g, 11, 200, leftLabel);
		if (rightLabel != -1)
		{
			// The right label is right-aligned to x 165, using its frame value as the width.
			int w = (Scene.uiSprites[1].getFrameLeft(rightLabel));
			Scene.uiSprites[1].paint(g, 165 - w, 200, rightLabel);
		}
	}
	
	static public void drawOutlinedText(Graphics g, String str, int x, int y, int anchor,
			int outlineColor, int textColor)
	{
		/* Create outline */
		g.setColor(outlineColor);
		g.drawString(str, x, y - 1, anchor);
		g.drawString(str, x - 1, y - 1, anchor);
		g.drawString(str, x - 1, y, anchor);
		g.drawString(str, x - 1, y + 1, anchor);
		g.drawString(str, x, y + 1, anchor);
		g.drawString(str, x + 1, y + 1, anchor);
		g.drawString(str, x + 1, y, anchor);
		g.drawString(str, x + 1, y - 1, anchor);
		g.setColor(textColor);
		g.drawString(str, x, y, anchor);
	}

	/**
	 * Fills up to lineCount lines starting at wrapPos; each line grows one character at a time and
	 * ends on the first character that makes it wider than the screen minus three CJK widths, so a
	 * line can overrun that limit by one character; returns true while text remains for another
	 * page.
	 */
	static public boolean layoutText(Graphics g, int lineCount)
	{
		String[] lines = new String[lineCount];
		int i, end = 0;
		for (i = 0; i < lineCount; i++)
			lines[i] = "";
		int width = 176 - g.getFont().charWidth('汉') * 3;
		for (i = 0; i < lineCount; i++)
		{
			for (int k = wrapPos; k <= text.length(); k++)
			{
				lines[i] = text.substring(wrapPos, k);
				end = k;
				if (g.getFont().stringWidth(lines[i]) > width)
				{
					wrapPos = k;
					break;
				}
			}
			// The text has ended, so any later lines stay empty.
			if (end == text.length())
				break;
		}
		String s1 = "";
		for (i = 0; i < lineCount; i++)
			s1 += lines[i];
		if (s1 == "")
			return false;
		int i_x = g.getFont().charWidth('汉');
		int i_width = 176 - g.getFont().charWidth('汉') * 3;
		textBlock.setLines(g, s1, lines, i_x, baseY, i_width);
		if (end == text.length())
		{
			textBlock.height = (g.getFont().getHeight() + 1) * lineCount;
			return false;
		}
		return true;
	}
		
	static public void resetWrap()
	{
		wrapPos = 0;
	}
	static public void drawOptions(Graphics g, int iangle, String optionText, TextBlock header, 
		String[] options, boolean bHeaderAsMessage)
	{
		// The bar sits on the bottom edge of the screen and is as tall as the header plus one and
		// a half font lines.
		int height = g.getFont().getHeight() * 3 / 2 + 1;
		int anchor = Graphics.BOTTOM;
		int fillColor = 0x110011;
		int lineColor = 0x73DA26;
		drawBar(g, 220, header.height + height, anchor, fillColor, lineColor);
		g.setColor(iangle);
		if (bHeaderAsMessage)
		{
			if (!header.text.equals(optionText))
				header.wrapText(g, optionText, 5, 220 - GameCanvas.fontHeight * 3 / 2 - 1, 171);
			header.draw(g, optionText, true, Graphics.BOTTOM);
		}
		// Options are spaced evenly across the width, so with three options the centres fall at
		// 44, 88 and 132; the selected one is outlined and the others are drawn in plain green.
		for (int i = 0; i < options.length; i++)
		{
				if (i == selection)
				drawOutlinedText(g, options[i],
					176 / (options.length + 1) * (i + 1),
					215, Graphics.BOTTOM | Graphics.HCENTER,
					OUTLINE_COLOR, TEXT_COLOR);
			else
			{
				g.setColor(0x257C25);
				g.drawString(options[i],
					176 / (options.length + 1) * (i + 1),
					215, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}
	
	static private void drawBar(Graphics g, int y, int height, int anchor, int fillColor, int lineColor)
	{
		int y2;
		// With BOTTOM, y is the bar's bottom edge; with any other anchor it is the top edge.
		switch (anchor)
		{
		case Graphics.BOTTOM:
			y2 = y - height;
			break;
		default:
			y2 = y;
		}
		g.setColor(fillColor);
		g.fillRect(0, y2, 176, height);
		g.setColor(lineColor);
		g.drawLine(0, y2, 176, y2);
		g.drawLine(0, y2 + height - 2, 176, y2 + height - 2);
	}

	public static void  fillPixels(int color)
	{
		for (int i = 0; i< pixels.length; i++)
		  pixels[i]  = color;
	}
	
	/**
	 * Overwrites the shared buffer with the colour, then covers the whole screen in ten-row bands
	 * that match the buffer's size.
	 */
	public static void fillScreen(Graphics g, int x, int y, int width, int height, int color)
	{
		for (int j = 0; j < pixels.length; j++)
			pixels[j] = color;
		g.setClip(0, 0, 176, 220);
		int i1 = 10;
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		for (int k = 0; k < 220; k += i1)
		{
			if (k + i1 > 220)
				i1 = 220 - k;
			dg.drawPixels(pixels, true, 0, 176, 0, k,
					176, i1, 0, 8888);
		}

	}
	public static void drawHeader(Graphics g, String str, int actor)
	{
		// The bar surrounds the block last laid out by layoutText, with a five-pixel margin above
		// and below it.
		int baseCopy = Render.baseY;
		int heightCopy = Render.textBlock.height;
		baseCopy -= 5;
		heightCopy += 10;
        drawBar(g, baseCopy, 
           heightCopy, 
           Graphics.TOP, 0x1100, 0x9000);
		g.setColor(0xFF8E5C);
		Scene.drawBanner(g, 38, baseCopy + 2, str,
				Graphics.LEFT | Graphics.BOTTOM);
		GameScreen.drawActorSprite(actor, 11, baseCopy + 3, g);
		g.setColor(0xE0A25F);
		Render.textBlock.draw(g, Render.textBlock.text, false, Graphics.TOP);
	}
}
