package com.obvilio.effects;

import javax.microedition.lcdui.Graphics;

/**
 * Sparks that slide across the screen and fall slowly.
 */
public final class SlideEffect extends ParticleEffect {
  public SlideEffect() {
    super(16, 240, 320);
  }

  public void paint(Graphics g) {
    g.setClip(0, 0, width, height);
    for (int i = 0; i < px.length; i++) {
      // Sparks fall 1 or 2 px a frame and alternate between two colours.
      move(i, speedX, 1 + i % 2);
      g.setColor(i % 2 == 0 ? 0xFFD040 : 0xFF8020);
      g.fillRect(px[i], py[i], 2, 2);
    }
  }
}
