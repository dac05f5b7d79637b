package com.obvilio.game;

import com.obvilio.engine.SpriteSheet;

/**
 * Kinds 17 and 43: placed scenery pickups that only animate where the scene puts them.
 */
public final class PickupSprite extends GameObject {
  /**
   * Adds no behaviour of its own beyond GameObject.
   */
  public PickupSprite(int kind, SpriteSheet sheet) {
    super(kind, sheet);
  }
}
