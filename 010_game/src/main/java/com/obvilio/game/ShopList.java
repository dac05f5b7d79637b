/*
 * Shows the shop stock in a scrolling list and, under it, either the screen's pending message or
 * the selected item's description. ListPanel does the layout and scrolling and calls paintItem for
 * each row, while the items themselves are read from the screen's shopItems by row index.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.GameCanvas;
import com.obvilio.util.ListPanel;
import com.obvilio.util.Ui;

/**
 * The shop's stock: an item's icon, name and price a row, the selected item's text below, and
 * the screen's pending message (a full bag, too little money) while it lasts.
 */
final class ShopList extends ListPanel {

    private final GameScreen screen;
    private final int iconSize;

    ShopList(GameScreen screen, int rowHeight, int iconSize) {
        this.screen = screen;
        this.iconSize = iconSize;
    }

    public void paint(Graphics g) {
        super.paint(g);
        Item item = (Item) screen.shopItems.elementAt(selected);
        // A pending count above zero shows the screen's message instead and is lowered once per
        // paint, so the message stays up for that many frames.
        if (GameScreen.getPending(screen) > 0) {
            GameScreen.decrementPending(screen);
            Ui.drawTip(g, 190, 16, GameScreen.getPendingMessage(screen), 1114129, 36864, 4705684);
        } else if (!screen.dialogOpen) {
            Ui.drawTip(g, 190, 16, item.getDescription(), 1114129, 36864, 4705684);
        }
    }

    public void paintItem(Graphics g, int px, int py, int index) {
        Item item = (Item) screen.shopItems.elementAt(index);
        if (index == selected) {
            g.setColor(0x95C00);
            g.fillRect(px, py, highlightWidth, rowHeight);
        }
        // The icon is centred in the row, for example rowHeight 30 and iconSize 20 put it at py +
        // 5, and is clipped to the panel's box.
        item.drawClipped(g, px + 6, py + (rowHeight - iconSize) / 2, x, y, width, height);
        int ty = py + rowHeight / 2 - GameCanvas.fontHeight / 2;
        g.setColor(index == selected ? 0xFCFF4D : 0x509623);
        g.drawString(Item.names[item.type], px + iconSize + 10, ty, Graphics.LEFT | Graphics.TOP);
        // The price is right-aligned 8 px inside the panel's right edge.
        g.drawString(String.valueOf(Item.prices[item.type]), px + width - 8, ty, Graphics.RIGHT | Graphics.TOP);
    }
}
