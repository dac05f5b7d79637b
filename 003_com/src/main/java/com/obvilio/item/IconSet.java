package com.obvilio.item;

import javax.microedition.lcdui.Graphics;

/**
 * The speakers' portraits, frames of UI sheet 4.
 */
public final class IconSet {

  private IconSet() {
  }

  /**
   * index is a frame of sheet 4; the clip is full-screen afterwards.
   */
  public static void drawIcon(int index, int x, int y, Graphics g) {
    UI.sprites[4].drawFrame(g, x, y, index);
  }
}
