/*
 * Holds lines of text with a position and a pixel size. wrapText fills them by splitting a string
 * by width, while setLines copies lines laid out elsewhere, and both set height to the font height
 * plus one for each line. draw must come after one of them, because lines starts out null.
 */
package com.obvilio.util;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.GameCanvas;

/**
 * A block of wrapped text with a location and size
 *  */
public final class TextBlock
{
	public String text = " ";
	public int x;
	public int y;
	public String[] lines;
	public int height = -1;
	public int width = -1;
	public final void draw(Graphics g, String str, boolean alignCenter, int anchor)
	{
		int deltaY = GameCanvas.fontHeight;
		// When alignCenter is set and there is one line, str itself is drawn at the horizontal
		// middle; otherwise any anchor other than TOP or BOTTOM draws nothing.
		if ((alignCenter) && (lines.length == 1))
		{
			Render.drawOutlinedText(g, str, this.x + width / 2, y, anchor | Graphics.HCENTER, Render.OUTLINE_COLOR, Render.TEXT_COLOR);
			return;
		}
		if (anchor == Graphics.TOP)
		{
			for (int i = 0; i < lines.length; i++)
			{
				g.drawString(lines[i], x, y + 1 + i * deltaY, Graphics.LEFT | Graphics.TOP);
				Render.drawOutlinedText(g, lines[i], x, y + 1 + i * deltaY, Graphics.LEFT | Graphics.TOP, Render.OUTLINE_COLOR,
						Render.TEXT_COLOR);
			}
			return;
		}
		if (anchor == Graphics.BOTTOM)
		{
			// Bottom-anchored lines stack upward, so the last line sits just above y and earlier
			// lines go higher.
			for (int i = lines.length - 1; i >= 0; i--)
			{
				Render.drawOutlinedText(g, lines[i], x, y - 1 - (lines.length - 1 - i) * deltaY, Graphics.LEFT | Graphics.BOTTOM, Render.OUTLINE_COLOR,
						Render.TEXT_COLOR);
			}
			return;
		}
	}

	public final void setLines(Graphics g, String str, String[] sa, int i_x, int i_y, int i_width)
	{
		int j = 0;
		this.lines = new String[sa.length];
		for (int k = 0; k < sa.length; k++)
		{
			this.lines[k] = sa[k];
			j += g.getFont().getHeight() + 1;
		}
		this.x = i_x;
		this.y = i_y;
		this.text = str;
		this.height = j;
		this.width = i_width;
	}

	public final void wrapText(Graphics g, String str, int i_x, int i_y, int i_width)
	{
		int j = 0;
		String s = "";
		Vector v = new Vector();
		for (int k = 0; k < str.length(); k++)
		{
			s += str.substring(k, k + 1);
			// A line closes on the character that makes it wider than the width minus one CJK
			// character, and it keeps that character; an empty string yields no lines.
			if (g.getFont().stringWidth(s) > i_width - g.getFont().charWidth('汉'))
			{
				v.addElement(s);
				s = "";
			}
			else if (k == str.length() - 1)
			{
				v.addElement(s);
				s = "";
			}
		}
		this.lines = new String[v.size()];
		for (int k = 0; k < v.size(); k++)
		{
			this.lines[k] = ((String) v.elementAt(k));
			j += g.getFont().getHeight() + 1;
		}
		this.x = i_x;
		this.y = i_y;
		this.text = str;
		this.height = j;
		this.width = i_width;
	}
}
