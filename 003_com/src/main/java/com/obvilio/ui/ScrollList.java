/*
 * Keeps a selection and a pixel scroll offset for a vertical list whose rows a subclass draws
 * through paintItem, and paints a scrollbar at screen x 234 to 236. setBounds must run before
 * handleKey or paint. It resets the selection but keeps scrollOffset.
 */
package com.obvilio.ui;

import javax.microedition.lcdui.Graphics;

public abstract class ScrollList {

    protected int x, y, width, height, itemHeight;
    /**
     * Rows sit itemHeight + padding apart. scrollOffset is added to every row's y and goes
     * negative as the list scrolls down.
     */
    private int scrollOffset, itemCount, padding;
    protected int anchor;
    public int selectedIndex;

    public ScrollList() {
        padding = 2;
    }

    public final void setBounds(int nx, int ny, int nw, int nh, int nItemCount, int nanchor, int nitemheight) {
        x = nx;
        y = ny;
        width = nw;
        height = nh;
        itemCount = nItemCount;
        selectedIndex = 0;
        itemHeight = nitemheight;
        anchor = nanchor;
    }

    /**
     * Scroll correction runs after the selection moves, so the view keeps the new row. Key 4
     * moves up, key 8 moves down, both clamped to the list ends; with itemCount 0 key 8 leaves
     * selectedIndex at -1.
     */
    public void handleKey(int i) {
        switch (i) {
            case 4:
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
                break;
            case 8:
                selectedIndex++;
                if (selectedIndex > itemCount - 1) {
                    selectedIndex = itemCount - 1;
                }
                break;
        }
        // Example: y 50, height 100, itemHeight 20, padding 2, offset 0, row 4. The row's top is
        // 138 and its bottom 160, which is 10 past 150, so the offset becomes -10 and the row ends
        // at the list's bottom edge.
        if (getItemY(selectedIndex) < y) {
            scrollOffset += y - getItemY(selectedIndex);
        } else if (getItemY(selectedIndex) + itemHeight + padding > y + height) {
            scrollOffset -= (getItemY(selectedIndex) + itemHeight + padding) - (y + height);
        }
    }

    private int getItemY(int index) {
        return y + scrollOffset + index * (itemHeight + padding);
    }

    public abstract void paintItem(Graphics g, int x, int y, int index);

//Draw ScrollList;
    public void paint(Graphics g) {
        // Every row is painted, and this clip hides the rows scrolled outside the box.
        g.setClip(x, y, width + 1, height + 1);
        g.setColor(0x221133);
        g.fillRect(x + 5, y + 1, width - 9, height - 1);
        for (int i = 0; i < itemCount; i++) {
            paintItem(g, x, getItemY(i), i);
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0x95C00);
        g.drawLine(234, y, 236, y);
        g.drawLine(234, y + height, 236, y + height);
        g.drawLine(235, y + 2, 235, (y + height) - 2);
        // The thumb position uses 10-bit fixed point: height 100 with row 5 of 10 gives 50, so the
        // thumb sits at y + 52.
        g.fillRect(234, y + 2 + ((height << 10) * selectedIndex / itemCount >> 10), 3, 7);

    }

    public final int getY() {
        return y;
    }
}
