package com.obvilio.effects;

import javax.microedition.lcdui.Graphics;

/**
 * Streaks that scroll sideways across a w x h area, as when the scene travels.
 */
public final class ScrollEffect extends ParticleEffect {
  public ScrollEffect(int w, int h) {
    // 24 streaks in total.
    super(24, w, h);
  }

  public void paint(Graphics g) {
    g.setClip(0, 0, width, height);
    g.setColor(0xC0C0C0);
    for (int i = 0; i < px.length; i++) {
      // Streaks move at 1, 2 or 3 times the horizontal speed, with lengths of 6, 10 or 14 px.
      move(i, speedX * (1 + i % 3), speedY);
      g.drawLine(px[i], py[i], px[i] + 6 + i % 3 * 4, py[i]);
    }
  }
}
