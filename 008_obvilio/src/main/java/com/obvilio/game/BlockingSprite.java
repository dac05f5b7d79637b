package com.obvilio.game;

import com.obvilio.engine.SpriteSheet;

/**
 * Abstract base class for sprites that block movement.
 */
abstract class BlockingSprite extends Sprite {

   protected BlockingSprite(int type, SpriteSheet frames) {
      super(type, frames);
   }

   public boolean load(byte[] data) {
      return super.load(data);
   }

   /**
    * Collision checks run before the position update so they can trim velocity first.
    */
   public void update() {
      advanceFrame();
      velocityX = speedX;
      velocityY = speedY;
      speedX = speedX;
      speedY = speedY;

      landOnGround();
      hitCeiling();
      hitWallLeft();
      hitWallRight();

      worldX += velocityX;
      worldY += velocityY;

      // Check collision with hero
      Sprite self = this;
      // The player is cast to Hero, so getPlayer must return a Hero or this throws.
      Sprite hero = (Hero) (GameScene.instance.getPlayer());

      // The order below decides which side the hero is pushed to: vertical movement wins over
      // horizontal, and the first matching case returns.
      if (self.typeId != hero.typeId && self.collidesWith(hero, 1)) {
         // Moving up: push the hero below this sprite
         if (hero.velocityY < 0 || hero.velocityY == 0 && hero.frameIndex == 2) {
            // The one pixel gap keeps the hero's box outside this sprite's alternate box on the
            // next check.
            hero.worldY = self.worldY + (self.altBoundBottom - hero.boundTop + 1 << 10);
            return;
         }

         // Moving down: push the hero above this sprite
         if (hero.velocityY > 0 || hero.velocityY == 0 && hero.frameIndex == 0) {
            hero.worldY = self.worldY + (self.altBoundTop - hero.boundBottom - 1 << 10);
            return;
         }

         // Moving left: push the hero to the right side
         if (hero.velocityX < 0 || hero.velocityX == 0 && hero.flipped) {
            hero.worldX = self.worldX + (self.altBoundRight - hero.boundLeft + 1 << 10);
            return;
         }

         // Moving right: push the hero to the left side
         if (hero.velocityX > 0 || hero.velocityX == 0 && hero.frameIndex == 1 && !hero.flipped) {
            hero.worldX = self.worldX + (self.altBoundLeft - hero.boundRight - 1 << 10);
         }
      }
   }
}
