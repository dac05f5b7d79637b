/*
 * A scrolling list panel: layout sets the box and resets the selection and scroll, handleKey moves
 * the selection and keeps its row inside the box, and paint draws each row through the subclass
 * plus a scrollbar.
 */
package com.obvilio.util;

import javax.microedition.lcdui.Graphics;

/**
 * A vertical list that scrolls its selected row into view; subclasses draw the rows. Keys: 4 up,
 * 8 down.
 */
public abstract class ListPanel {

    protected int x, y, width, height, count, highlightWidth, rowHeight;
    private int scroll;
    public int selected;

    public final void layout(int nx, int ny, int w, int h, int n, int highlight, int row) {
        x = nx;
        y = ny;
        width = w;
        height = h;
        count = n;
        highlightWidth = highlight;
        rowHeight = row;
        // A new layout always starts at the first row, unscrolled.
        selected = 0;
        scroll = 0;
    }

    public void handleKey(int key) {
        if (key == 4 && selected > 0) {
            selected--;
        } else if (key == 8 && selected < count - 1) {
            selected++;
        }
        // Scrolls by exactly the overflow. For example, with y 100, height 60 and rowHeight 18,
        // row 3 sits at 160, so 160 + 20 is 80 past the bottom and the scroll drops by 20.
        if (rowY(selected) < y) {
            scroll += y - rowY(selected);
        } else if (rowY(selected) + rowHeight + 2 > y + height) {
            scroll -= rowY(selected) + rowHeight + 2 - (y + height);
        }
    }

    private int rowY(int row) {
        // Rows are spaced rowHeight plus a 2 px gap.
        return y + scroll + row * (rowHeight + 2);
    }

    /** The y of the selected row. */
    public final int selectedY() {
        return rowY(selected);
    }

    public abstract void paintItem(Graphics g, int x, int y, int index);

    public void paint(Graphics g) {
        g.setClip(x, y, width + 1, height + 1);
        g.setColor(0x221133);
        g.fillRect(x + 5, y + 1, width - 9, height - 1);
        // Every row is drawn, and the clip hides the ones scrolled out of the box.
        for (int i = 0; i < count; i++) {
            paintItem(g, x, rowY(i), i);
        }
        g.setClip(0, 0, 240, 320);
        if (count > 0) {
            g.setColor(0x95C00);
            g.drawLine(234, y, 236, y);
            g.drawLine(234, y + height, 236, y + height);
            g.drawLine(235, y + 2, 235, y + height - 2);
            // The 7 px thumb moves in proportion to the selection. With height 60 and five rows,
            // the last row puts it at y + 53. With a single row, the max keeps the divisor at 1.
            g.fillRect(234, y + 2 + (height - 9) * selected / Math.max(1, count - 1), 3, 7);
        }
    }
}
