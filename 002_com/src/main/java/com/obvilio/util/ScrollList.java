package com.obvilio.util;

import javax.microedition.lcdui.Graphics;

/**
 * A user interface element which contains multiple items that can be scrolled and selected. 
 *  */
public abstract class ScrollList
{
	protected int originX;
	protected int originY;	
	protected int viewWidth;
	protected int viewHeight;
	private int count;
	public int selected;
	private int scrollOffset;
	protected int itemHeight;
	protected int left;
	private int itemGap = 2;
	
	public final int getOriginY()
	{
		return originY;
	}
	public final void setBounds(int i_originX, int i_originY, int i_viewWidth, 
		int i_viewHeight, int i_count, int i_left, int i_itemHeight)
	{
		originX = i_originX;
		originY = i_originY;
		viewWidth = i_viewWidth;
		viewHeight = i_viewHeight;
		count = i_count;
		selected = 0;
		itemHeight = i_itemHeight;
		left = i_left;
	}
	public void onKey(int key)
	{
		switch (key)
		{
			// Key 4 moves up and key 8 moves down; the selection is clamped to 0..count-1.
			case 4:
				selected--;
				if (selected < 0)
				{
					selected = 0;
					return;
				}
				break;
			case 8:
				selected++;
				if (selected > count - 1)
				{
					selected = count - 1;
					return;
				}
		}

		// Scrolling is adjusted after the key is applied, so the view follows the new selection.
		if (itemY(selected) < originY)
			scrollOffset += originY - itemY(selected);
		else if (itemY(selected) + itemHeight + 2 > originY + viewHeight)
			scrollOffset -= (itemY(selected) + itemHeight + 2) - (originY + viewHeight);
	}
	private int itemY(int index)
	{
		// Items are spaced itemHeight plus a two-pixel gap apart, shifted by the current scroll
		// offset.
		return originY + scrollOffset + index * (itemHeight + itemGap);
	}
	public void paint(Graphics g)
	{
		g.setClip(originX, originY, viewWidth + 1, viewHeight + 1);
		g.setColor(0x221133);
		g.fillRect(originX + 5, originY + 1, viewWidth - 9, viewHeight - 1);
		for (int i = 0; i < count; i++)
			paintItem(g, originX, itemY(i), i);
		g.setClip(0, 0, 176, 220);
		drawScrollBar(g, originY, viewHeight, selected, count);
	}
	private void drawScrollBar(Graphics g, int i, int j, int k, int l)
	{
		int h = 2;
		int w = 3;
		int x = 170;
		// Two horizontal lines
		g.setColor(0x095C00);
		// Top of bar
		g.drawLine(x, i, x + w - 1, i);
		// Bottom of bar
		g.drawLine(x, i + j, x + w - 1, i + j);
		// vertical
		g.drawLine(x + w/2, i + h, x + w/2, i + j - h);
		// Fixed point with 10 fractional bits keeps precision in the thumb position; with count 0
		// the thumb stays at the top.
		j <<= 10;
		i += h;
		int wy = (i + (l > 0 ? j * k / l >> 10 : 0));
		g.fillRect(x, wy, w, 7);
	}
	public abstract void paintItem(Graphics g, int x, int y, int index);
}
