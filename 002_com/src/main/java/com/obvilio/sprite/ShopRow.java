/*
 * Paints a scrolling shop list of Items from the panel's items vector, with the name on the left,
 * the price on the right and an icon. Below the list goes a title bar with the panel's timed
 * message, or else the selected item's description.
 */
package com.obvilio.sprite;

import com.obvilio.engine.GameCanvas;
import com.obvilio.util.Render;
import com.obvilio.util.ScrollList;
import javax.microedition.lcdui.Graphics;

final class ShopRow extends ScrollList {
    private final int offsetX;
    private final GameScreen panel;

    ShopRow(GameScreen panel, int offsetX) {
        this.panel = panel;
        this.offsetX = offsetX;
    }

    /**
     * Text is centred vertically as y + itemHeight/2 - fontHeight/2. Anchor 20 is TOP|LEFT for the
     * name, and 24 is TOP|RIGHT for the price at 176 - x - 6.
     */
    public final void paintItem(Graphics gfx, int x, int y, int index) {
        gfx.setClip(this.originX, this.originY, this.viewWidth + 1, this.viewHeight + 1);
        if (index == this.selected) {
            gfx.setColor(613376);
            gfx.fillRect(x, y, this.left, this.itemHeight);
            gfx.setColor(16580429);
        } else {
            gfx.setColor(5281315);
        }

        Item item = (Item) this.panel.items.elementAt(index);
        gfx.drawString(Item.names[item.typeId], x + this.offsetX, y + this.itemHeight / 2 - GameCanvas.fontHeight / 2,
                20);
        gfx.drawString("" + Item.prices[item.typeId], 176 - x - 6, y + this.itemHeight / 2 - GameCanvas.fontHeight / 2,
                24);
        item.drawIconWithRect(gfx, x, y + this.itemHeight / 2 - this.offsetX / 2, 20, this.originX, this.originY,
                this.viewWidth, this.viewHeight);
    }

    public final void paint(Graphics gfx) {
        super.paint(gfx);
        gfx.setClip(0, 0, 176, 220);
        gfx.setColor(20480);
        gfx.drawLine(this.originX, this.originY - 1, this.originX + this.viewWidth, this.originY);
        gfx.drawLine(this.originX, this.originY + this.viewHeight, this.originX + this.viewWidth,
                this.originY + this.viewHeight);
        // The message timer drops by one on each paint while positive, so the message lasts that
        // many paints. While showPopup is set, neither bar is drawn.
        if (GameScreen.getMessageTimer(this.panel) > 0) {
            Render.drawTitleBar(gfx, 142, 16, GameScreen.getMessageText(this.panel), 1114129, 36864, 4705684);
            GameScreen.decrementMessageTimer(this.panel);
        } else if (!this.panel.showPopup) {
            Render.drawTitleBar(gfx, 132, 16, ((Item) this.panel.items.elementAt(this.selected)).getDescription(),
                    1114129, 36864, 12145768);
        }
    }
}
