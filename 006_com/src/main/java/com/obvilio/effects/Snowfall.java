/*
 * Each paint advances tick, then moves and draws all 40 flakes, so the drift follows the repaint
 * rate.
 */
package com.obvilio.effects;

import javax.microedition.lcdui.Graphics;

/**
 * Snow falling at three speeds with a slight sway.
 */
public final class Snowfall extends ParticleEffect {
  private int tick;

  public Snowfall() {
    super(40, 240, 320);
  }

  public void paint(Graphics g) {
    tick++;
    g.setClip(0, 0, width, height);
    g.setColor(0xFFFFFF);
    for (int i = 0; i < px.length; i++) {
      // The sway flips between +1 and -1 every 8 ticks, offset by index; the fall speed is 1 to 3
      // px.
      move(i, speedX + ((tick + i) / 8 % 2 == 0 ? 1 : -1), 1 + i % 3);
      g.fillRect(px[i], py[i], 1 + i % 2, 1 + i % 2);
    }
  }
}
