package com.obvilio.engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.obvilio.game.GameCanvas;
import com.obvilio.game.GameObject;

/**
 * Full-screen 240x320 canvas: keys, the view origin (fixed point, 10 fractional bits) that follows
 * a sprite, and the static Graphics of the frame being painted. Painting goes to the game
 * controller.
 */
public final class GameEngine extends Canvas {
  /**
   * Set on every paint, so it holds the Graphics of the frame in progress.
   */
  public static Graphics result;
  public static int lineHeight;

  public GameMIDlet midlet;
  private GameCanvas game;

  // View origin in fixed point
  public int viewX;
  public int viewY;
  private int targetX;
  private int targetY;
  private boolean targetSet;

  private int keyState;
  private static int[] keyBuffer = new int[3];
  private static int keyWrite;
  private static int keyRead;

  public GameEngine(GameMIDlet midlet) {
    setFullScreenMode(true);
    this.midlet = midlet;
    this.game = new GameCanvas(this);
  }

  protected void paint(Graphics g) {
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    // Line height is taken from the small system font set just above.
    lineHeight = g.getFont().getHeight();
    result = g;
    g.setClip(0, 0, 240, 320);
    game.paint(g);
  }

  // --- camera ---

  public void setPosition(int x, int y) {
    targetX = x;
    targetY = y;
    targetSet = true;
  }

  // Drops the explicit target, so the view follows its sprite again.
  public void update() {
    targetSet = false;
  }

  // A camera target is set, e.g. by a cutscene scroll.
  public boolean isBusy() {
    return targetSet;
  }

  // True when the view has reached the target set by setPosition (clamped into the map).
  public boolean isVisible(int mapW, int mapH) {
    // The view is 240x264 px. Targets are clamped as in clampView and compared in whole pixels.
    int tx = clamp(targetX >> 10, mapW - 240);
    int ty = clamp(targetY >> 10, mapH - 264);
    return (viewX >> 10) == tx && (viewY >> 10) == ty;
  }

  public void centerOn(GameObject sprite, int mapW, int mapH) {
    targetSet = false;
    viewX = sprite.cameraTargetX(240 << 10);
    viewY = sprite.cameraTargetY(264 << 10);
    clampView(mapW, mapH);
  }

  // Moves the view at most 10 px per axis toward the target or the sprite.
  public void follow(GameObject sprite, int mapW, int mapH) {
    int destX = targetSet ? targetX : sprite.cameraTargetX(240 << 10);
    int destY = targetSet ? targetY : sprite.cameraTargetY(264 << 10);
    viewX += approach(destX - viewX);
    viewY += approach(destY - viewY);
    clampView(mapW, mapH);
  }

  // True once the view has caught up with the sprite (or target), as far as the map edges allow.
  public boolean scrollTo(GameObject sprite, int mapWFixed) {
    int destX = targetSet ? targetX : sprite.cameraTargetX(240 << 10);
    destX = Math.max(Math.min(destX, mapWFixed - (240 << 10)), 0);
    return Math.abs(destX - viewX) < 1024;
  }

  private static int approach(int d) {
    // 10240 is 10 px in fixed point. Larger gaps close over several frames.
    if (d > 10240) {
      return 10240;
    }
    if (d < -10240) {
      return -10240;
    }
    return d;
  }

  private static int clamp(int v, int max) {
    // With a map smaller than the view, max is negative and the view stays at 0.
    return Math.max(Math.min(v, max), 0);
  }

  private void clampView(int mapW, int mapH) {
    // The round trip to pixels drops the fractional bits, so the view always sits on whole pixels.
    viewX = clamp(viewX >> 10, mapW - 240) << 10;
    viewY = clamp(viewY >> 10, mapH - 264) << 10;
  }

  // --- keys ---

  protected void keyPressed(int keyCode) {
    // The digit keys 2, 4, 5, 6 and 8 act as the direction and fire keys. Any other key gives 0,
    // yet it still takes a buffer slot.
    switch (keyCode) {
      case -7: keyState = 131072; break;
      case -6: keyState = 65536; break;
      case -5: case 53: keyState = 16; break;
      case -4: case 54: keyState = 2; break;
      case -3: case 52: keyState = 1; break;
      case -2: case 56: keyState = 8; break;
      case -1: case 50: keyState = 4; break;
      case 35: keyState = 64; break;
      case 42: keyState = 32; break;
      case 48: keyState = 128; break;
      case 49: keyState = 256; break;
      case 51: keyState = 1024; break;
      case 55: keyState = 8192; break;
      case 57: keyState = 32768; break;
      default: keyState = 0;
    }
    keyBuffer[keyWrite] = keyState;
    keyWrite = (keyWrite + 1) % 3;
    // When full, the oldest key is dropped.
    if (keyWrite == keyRead) {
      keyRead = (keyRead + 1) % 3;
    }
  }

  protected void keyReleased(int keyCode) {
    // Any release clears the held key, even when another key is still down.
    keyState = 0;
  }

  // The key held down now.
  public int getSelection() {
    return keyState;
  }

  public void hide() {
    keyState = 0;
  }

  // Empties the pressed-key buffer.
  public static void confirm() {
    keyRead = 0;
    keyWrite = 0;
  }

  // The next pressed key, or 0.
  public int pollKey() {
    if (keyRead == keyWrite) {
      return 0;
    }
    int key = keyBuffer[keyRead];
    keyRead = (keyRead + 1) % 3;
    return key;
  }
}
