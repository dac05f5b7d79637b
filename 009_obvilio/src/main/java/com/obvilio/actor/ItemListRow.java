/*
 * Shop list that paints one row per Equipment in shop.items: a highlight for the selected row, the
 * name, the price right-aligned and a clipped icon. paint draws separator lines, then either a
 * timed message from the shop, counted down once per paint, or the selected item's detail text
 * when no popup is open.
 */
package com.obvilio.actor;

import com.obvilio.engine.Frame;
import com.obvilio.ui.Screen;
import com.obvilio.ui.ScrollList;
import javax.microedition.lcdui.Graphics;

final class ItemListRow extends ScrollList {

    private final GameScreen shop;
    private final int iconOffset;
    private final int itemHeight2;

    /**
     * iconOff is the horizontal offset the name starts after, and itemH is the icon height used to
     * center it vertically in the row.
     */
    ItemListRow(GameScreen gs, int iconOff, int itemH) {
        shop = gs;
        iconOffset = iconOff;
        itemHeight2 = itemH;
    }

    public void paintItem(Graphics g, int x, int y, int rowIndex) {
        // Clips to the list viewport so a partly scrolled row is cut at the list edges.
        g.setClip(viewX, listTop, viewWidth + 1, viewHeight + 1);
        if (rowIndex == selectedIndex) {
            g.setColor(5832738);
            g.fillRect(x, y, panelWidth, itemHeight);
            g.setColor(16711627);
        } else {
            g.setColor(12483153);
        }
        Equipment equip = (Equipment) shop.items.elementAt(rowIndex);
        // Name x skips the icon offset, one wide character's width and 5 pixels; anchor 20 is
        // LEFT|TOP in MIDP Graphics.
        g.drawString(equip.names[equip.type],
                x + iconOffset + g.getFont().charWidth('\u6C49') + 5,
                y + itemHeight / 2 - Frame.fontHeight / 2, 20);
        // Anchor 24 is RIGHT|TOP, so the price ends at 176 - x - 1, mirroring the row's left
        // margin on a 176-pixel-wide screen.
        g.drawString((new StringBuffer()).append("").append(Equipment.prices[equip.type]).toString(),
                176 - x - 1, y + itemHeight / 2 - Frame.fontHeight / 2, 24);
        equip.drawAt(g, x, y + itemHeight / 2 - itemHeight2 / 2, 20,
                viewX, listTop, viewWidth, viewHeight);
    }

    public void paint(Graphics g) {
        super.paint(g);
        // Resets the clip left by paintItem to the full 176×220 area before drawing outside the
        // list.
        g.setClip(0, 0, 176, 220);
        g.setColor(5911330);
        g.drawLine(viewX, listTop - 1, viewX + viewWidth, listTop);
        g.drawLine(viewX, listTop + viewHeight, viewX + viewWidth, listTop + viewHeight);
        // While the shop's flag is above zero its message replaces the detail bar, and each paint
        // lowers the flag, so the message lasts for that many paints.
        if (GameScreen.getFlag(shop) > 0) {
            Screen.drawTitleBar(g, 142, 16, GameScreen.getMessage(shop), 4352, 2054720, 4705684);
            GameScreen.decrementFlag(shop);
        } else if (!shop.popupOpen) {
            Equipment equip = (Equipment) shop.items.elementAt(selectedIndex);
            Screen.drawTitleBar(g, 132, 16, equip.getDetailText(), 4352, 2054720, 12145768);
        }
    }
}
