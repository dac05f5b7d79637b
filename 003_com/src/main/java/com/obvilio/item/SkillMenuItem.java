/*
 * Shows the game's item list as a scrolling menu owned by a Menu. `paint` draws separator lines
 * and the list, then the selected item's info in a title bar. `paintItem` draws each name centred,
 * highlights the selected row and marks the item whose id equals `Game.instance.activeItemId`. On
 * key 16, `handleKey` asks the owning Menu to activate the selected item unless it is already the
 * active one.
 */
package com.obvilio.item;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.GameConfig;
import com.obvilio.ui.ScrollList;
import com.obvilio.ui.UiDraw;

final class SkillMenuItem extends ScrollList {
  private final Menu owner; //com.obvilio.item.Menu

  SkillMenuItem(Menu menu) {
    this.owner = menu;
  }

  public final void paint(Graphics g) {
    g.setColor(0x5000);
    g.drawLine(x - 5, y - 1, x + width + 4, y - 1);
    g.drawLine(x - 5, y + height + 1, x + width + 4, y
      + height + 1);
    super.paint(g);
    // Resets the clip to the full 240x320 screen because the list painting leaves it clipped to
    // the list area.
    g.setClip(0, 0, 240, 320);
    UiDraw.drawTitleBar(g, 51, 16, Game.instance.getItemInfo(selectedIndex),
      1114129, 36864, 4705684);
  }

  public final void paintItem(Graphics g, int x, int y, int index) {
    if (index == selectedIndex) {
      g.setColor(0x95c00);
      // The highlight bar's width comes from `anchor`, and its height is one row.
      g.fillRect(x, y, anchor, itemHeight);
      g.setColor(0xfcff4d);
    } else {
      g.setColor(0x509623);
    }
    g.drawString(Game.instance.getItemName(index), this.x + width / 2, y
      + itemHeight / 2 - GameConfig.fontHeight / 2, Graphics.HCENTER | Graphics.TOP);
    if (Game.instance.activeItemId == Game.instance.getItemId(index)) {
      UI.sprites[3].drawFrame(g, this.x, y + itemHeight / 2
        - UI.sprites[3].getFrameHeight(UI.markerFrame) / 2, UI.markerFrame, this.x, this.y,
        this.width, this.height);
      // The clip is set back to the list area after the marker sprite, so the rows painted after
      // it stay inside the list.
      g.setClip(this.x, this.y, this.width, this.height);
    }
  }

  public final void handleKey(int key) {
    // The base list handles the key first, so `selectedIndex` is already updated when key 16 is
    // checked.
    super.handleKey(key);
    switch (key) {
      case 16:
        if (Game.instance.getItemId(selectedIndex) == Game.instance.activeItemId) {
          UI.showMessage("Задействовано", 6);
        } else {
          Menu.activateItem(owner, selectedIndex);
        }
      default:
    }
  }
}
