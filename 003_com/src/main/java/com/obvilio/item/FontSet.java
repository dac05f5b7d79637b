package com.obvilio.item;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.NumberFont;

/**
 * The label sheets (the same array as UI.sprites) and the speaker's name.
 */
public final class FontSet {

  /**
   * UI.load sets this to the same array as UI.sprites.
   */
  public static NumberFont[] fonts;

  private FontSet() {
  }

  /** Draws the name in the colour already set. */
  public static void drawString(Graphics g, int x, int y, String str, int anchor) {
    // str and anchor go to Graphics unchanged.
    g.drawString(str, x, y, anchor);
  }
}
