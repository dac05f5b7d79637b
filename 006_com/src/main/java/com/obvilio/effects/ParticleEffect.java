package com.obvilio.effects;

import javax.microedition.lcdui.Graphics;

import com.obvilio.util.UiDraw;

/**
 * A cutscene overlay drawn over the scene: particles that drift by a speed set from the script
 * and wrap around the screen.
 */
public abstract class ParticleEffect {
  protected int[] px;
  protected int[] py;
  protected int speedX;
  protected int speedY;
  protected int width;
  protected int height;

  /**
   * Starting positions are spread over the whole area.
   */
  protected ParticleEffect(int count, int width, int height) {
    this.width = width;
    this.height = height;
    px = new int[count];
    py = new int[count];
    for (int i = 0; i < count; i++) {
      px[i] = UiDraw.randomIndex(width);
      py[i] = UiDraw.randomIndex(height);
    }
  }

  public void setSpeed(int dx, int dy) {
    speedX = dx;
    speedY = dy;
  }

  // Moves particle i by (dx, dy), wrapping at the screen edges.
  protected void move(int i, int dx, int dy) {
    px[i] = (px[i] + dx + width) % width;
    py[i] = (py[i] + dy + height) % height;
  }

  public abstract void paint(Graphics g);
}
