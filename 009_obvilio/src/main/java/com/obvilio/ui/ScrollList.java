/*
 * A vertical list of itemCount rows in a fixed view. onKey moves selectedIndex and adjusts
 * scrollOffset, and paint passes each row's position to the subclass's paintItem and then draws a
 * scrollbar.
 */
package com.obvilio.ui;

import javax.microedition.lcdui.Graphics;

public abstract class ScrollList
{
	public int selectedIndex;
	private int itemCount;
	protected int panelWidth;
	protected int itemHeight;
	protected int viewX;
	protected int listTop;
	private int scrollOffset;
	protected int viewWidth;
	protected int viewHeight;
	private int rowGap = 2;

	public final int getListTop() {
		return this.listTop;
	}

	public final void init(final int n, final int n2, final int n3, final int n4, final int itemCount, final int n5, final int itemHeight) {
		this.viewX = 17;
		this.listTop = 44;
		this.viewWidth = 142;
		this.viewHeight = 77;
		this.itemCount = itemCount;
		this.selectedIndex = 0;
		this.itemHeight = itemHeight;
		this.panelWidth = 142;
	}

	/**
	 * Code 4 moves the selection back one and code 8 moves it forward one, both clamped to the
	 * list; with itemCount 0, a forward move sets the index to -1.
	 */
	public final void onKey(final int n) {
		switch (n) {
			case 4: {
				if (this.selectedIndex - 1 < 0) {
					this.selectedIndex = 0;
				}
				else {
					--this.selectedIndex;
				}
				break;
			}
			case 8: {
				if (this.selectedIndex + 1 > this.itemCount - 1) {
					this.selectedIndex = this.itemCount - 1;
				}
				else {
					++this.selectedIndex;
				}
				break;
			}
		}
		// The view scrolls to keep the newly selected item inside it.
		if (this.itemY(this.selectedIndex) < this.listTop) {
			this.scrollOffset += this.listTop - this.itemY(this.selectedIndex);
		}
		else if (this.itemY(this.selectedIndex) + this.itemHeight + 2 > this.listTop + this.viewHeight) {
			this.scrollOffset -= this.itemY(this.selectedIndex) + this.itemHeight + 2 - (this.listTop + this.viewHeight);
		}
	}

	public abstract void paintItem(final Graphics p0, final int p1, final int p2, final int p3);

	private int itemY(int n) {
		// Rows are itemHeight plus rowGap apart, shifted by scrollOffset.
		return this.listTop + this.scrollOffset + n * (this.itemHeight + this.rowGap);
	}

	public void paint(final Graphics g) {
		// Rows outside the view are still painted but are clipped away.
		g.setClip(this.viewX, this.listTop, this.viewWidth + 1, this.viewHeight + 1);
		for (int i = 0; i < this.itemCount; ++i) {
			this.paintItem(g, this.viewX, this.itemY(i), i);
		}
		g.setClip(0, 0, 176, 220);
		final int n = 170;
		final int listTop = this.listTop;
		final int viewHeight = this.viewHeight;
		final int selectedIndex = this.selectedIndex;
		final int itemCount = this.itemCount;
		g.setColor(7811874);
		g.drawLine(n, listTop, n + 2, listTop);
		g.drawLine(n, listTop + viewHeight, n + 2, listTop + viewHeight);
		g.drawLine(n + 1, listTop + 2, n + 1, listTop + viewHeight - 2);
		// The thumb offset is viewHeight*selected/itemCount computed in 10-bit fixed point, so 77,
		// 5 and 10 give 38; itemCount must be non-zero here.
		g.fillRect(n, listTop + 2 + ((viewHeight << 10) * selectedIndex / itemCount >> 10), 3, 7);
	}
}
