/*
 * Paints each shop row from TYPES: a fill behind the selected row, the item's large icon, then its
 * name and price in the row's vertical middle. One Skill object is reused for every row, with only
 * its type and enabled flag set before drawing.
 */
package com.obvilio.item;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.GameConfig;
import com.obvilio.ui.ScrollList;

/**
 * The shop's rows: an item's icon, its name and its price.
 */
final class ShopList extends ScrollList {
  /** The item types on sale. */
  static final int[] TYPES = {0, 1, 2, 4, 5, 6, 7, 8, 9, 11, 12, 13, 14, 15, 16, 17};
  private final Skill row = new Skill();

  public final void paintItem(Graphics g, int x, int y, int index) {
    if (index == selectedIndex) {
      g.setColor(0x95c00);
      g.fillRect(x, y, anchor, itemHeight);
    }
    row.type = TYPES[index];
    row.enabled = true;
    row.drawIconLarge(g, x + 6, y + 1, 20, this.x, this.y, this.width, this.height);
    // The icon call is handed the list's bounds, so the clip is set back to those bounds before
    // the text goes down.
    g.setClip(this.x, this.y, this.width, this.height);
    // With itemHeight 30 and a font height of 14, ty is y + 15 - 7 = y + 8.
    int ty = y + itemHeight / 2 - GameConfig.fontHeight / 2;
    g.setColor(index == selectedIndex ? 0xfcff4d : 0x509623);
    g.drawString(Skill.names[row.type], x + 30, ty, Graphics.LEFT | Graphics.TOP);
    g.drawString(String.valueOf(Skill.costs[row.type]), x + width - 8, ty, Graphics.RIGHT | Graphics.TOP);
  }
}
