package com.obvilio.game;

import com.obvilio.util.ResourceUtil;

/**
 * Tuning read from /res/param.bin entry 0: one "name:value" line per spell damage.
 */
public final class GameConfig {
  /**
   * damage[i] comes from line i of the tuning text.
   */
  public static int[] damage = new int[12];

  static {
    String text = ResourceUtil.loadString("/res/param.bin", 0);
    for (int i = 0; i < damage.length; i++) {
      damage[i] = ResourceUtil.readLineInt(text, i);
    }
  }

  private GameConfig() {
  }

  // HUD icon frame (in Stage.images[2]) of the current spell: spells 1-8 use frames 1-8, 26 uses
  // 9, 27 uses 10, and no spell uses frame 0.
  public static int multiplierFrame(int magicId) {
    switch (magicId) {
      case 26:
        return 9;
      case 27:
        return 10;
      default:
        // Any other id, including 0, gives frame 0.
        return magicId >= 1 && magicId <= 8 ? magicId : 0;
    }
  }
}
