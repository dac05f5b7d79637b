/*
 * Holds text split into lines, along with an origin and a measured height. setLines takes lines
 * that are already split, wrapText breaks the text itself, and drawText renders whichever of the
 * two ran last, so one of them must run before drawText.
 */
package com.obvilio.ui;

import com.obvilio.engine.Frame;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextBlock
{
	public String text;
	public String[] lines;
	public int originX;
	public int originY;
	public int textHeight;
	public int maxWidth;

	public TextBlock() {
		this.text = " ";
		this.textHeight = -1;
		this.maxWidth = -1;
	}

	public final void drawText(final Graphics g, final String t, final boolean b, final int n) {
		final int lineHeight = Frame.fontHeight;
		// A single line with b set is drawn centred across maxWidth from the passed string rather
		// than from lines; anchors other than 16 and 32 draw nothing.
		if (b && this.lines.length == 1) {
			g.drawString(t, this.originX + this.maxWidth / 2, this.originY, n | 0x1);
			return;
		}
		if (n == 16) {
			for (int i = 0; i < this.lines.length; ++i) {
				g.drawString(this.lines[i], this.originX, this.originY + 1 + i * lineHeight, 4 | 0x10);
			}
			return;
		}
		if (n == 32) {
			for (int j = this.lines.length - 1; j >= 0; --j) {
				// Bottom-anchored lines are laid out upward, so the last line sits just above
				// originY.
				g.drawString(this.lines[j], this.originX, this.originY - 1 - (this.lines.length - 1 - j) * lineHeight, 4 | 0x20);
			}
		}
	}

	public final void setLines(final Graphics graphics, final String text, final String[] array, final int originX, final int originY, final int maxWidth) {
		int textHeight = 0;
		this.lines = new String[array.length];
		for (int i = 0; i < array.length; ++i) {
			this.lines[i] = array[i];
			textHeight += graphics.getFont().getHeight() + 1;
		}
		this.originX = originX;
		this.originY = originY;
		this.text = text;
		this.textHeight = textHeight;
		this.maxWidth = maxWidth;
	}

	public final void wrapText(final Graphics graphics, final String text, final int originX, final int originY, final int maxWidth) {
		int textHeight = 0;
		String string = "";
		final Vector<String> vector = new Vector<String>();
		// Adds characters until the line is wider than maxWidth less one wide-character width, and
		// the overflowing char stays on that line. Empty text gives no lines and a height of 0.
		for (int i = 0; i < text.length(); ++i) {
			string = String.valueOf(string) + text.substring(i, i + 1);
			if (graphics.getFont().stringWidth(string) > maxWidth - graphics.getFont().charWidth('\u6c49')) {
				vector.addElement(string);
				string = "";
			}
			else if (i == text.length() - 1) {
				vector.addElement(string);
				string = "";
			}
		}
		this.lines = new String[vector.size()];
		for (int j = 0; j < vector.size(); ++j) {
			this.lines[j] = (String)vector.elementAt(j);
			textHeight += graphics.getFont().getHeight() + 1;
		}
		this.originX = originX;
		this.originY = originY;
		this.text = text;
		this.textHeight = textHeight;
		this.maxWidth = maxWidth;
	}
}
