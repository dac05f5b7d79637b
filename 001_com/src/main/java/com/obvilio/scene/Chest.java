package com.obvilio.scene;

import javax.microedition.lcdui.Graphics;

/**
 * A chest: opened with the fire key, it gives 50 souls and the trade token that opens the shop.
 */
public final class Chest extends Actor
{
    public boolean opened;

    Chest(int id, int x, int y)
    {
        super(43, id, x, y);
    }

    final void open()
    {
        // A second open gives nothing.
        if (opened)
            return;
        opened = true;
        // State 1 is what Stage.restore reads back as opened.
        state = 1;
        GameFlags.souls += 50;
        GameFlags.shopUnlocked = true;
    }

    void paint(Graphics g, int screenX, int screenY)
    {
        g.setColor(opened ? 0x604010 : 0xD09020);
        g.fillRect(screenX, screenY + 4, width, height - 4);
    }
}
