/*
 * Hero is the player sprite. attach registers it with the scene as both menu and player. Each
 * tick, onTick turns a single direction key into a fixed speed along one axis plus a walking flag.
 * No key, or a paused scene state, brings it to rest through resetMotion. draw adds the slot 13
 * marker when its typeId matches the level's return index.
 */
package com.obvilio.game;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.SpriteSheet;
import javax.microedition.lcdui.Graphics;

public final class Hero extends BlockingSprite {
   /**
    * 5120 fixed-point units, which is five pixels at the 1024-per-pixel scale used by draw.
    */
   private static int speed = 5120;
   private int animFrame = 0;

   public Hero(int typeId, SpriteSheet sheet) {
      super(typeId, sheet);
   }

   public final Sprite attach(GameScene scene, int slot) {
      super.attach(scene, slot);
      scene.setMenu(this);
      scene.setPlayer((Sprite)this);
      return this;
   }

   public final void onTick() {
      switch(GameScene.state) {
      case 2:
      case 3:
      case 5:
      case 6:
      case 10:
      case 11:
         // toggled is checked before stopSound, so flag 6 wins when both are set.
         if(super.level.toggled) {
            super.speedX = 0;
            super.speedY = 0;
            if(super.frameFlags != 6) {
               this.applyFlags(6);
            }
         } else if(super.level.stopSound) {
            super.speedX = 0;
            super.speedY = 0;
            if(super.frameFlags != 7) {
               this.applyFlags(7);
            }
         } else {
            this.resetMotion();
         }
         break;
      default:
         GameCanvas input = super.context.getEngine();
         // Only exact codes 1, 2, 4 and 8 move the hero. Any other value, including combined keys,
         // stops it, and each accepted key is consumed.
         switch(input.getKey()) {
         case 1:
            input.resetInput();
            if(super.frameFlags != -2147483644) {
               this.applyFlags(-2147483644);
            }

            super.speedY = 0;
            super.speedX = -speed;
            break;
         case 2:
            input.resetInput();
            if(super.frameFlags != 4) {
               this.applyFlags(4);
            }

            super.speedY = 0;
            super.speedX = speed;
            break;
         case 4:
            input.resetInput();
            if(super.frameFlags != 5) {
               this.applyFlags(5);
            }

            super.speedX = 0;
            super.speedY = -speed;
            break;
         case 8:
            input.resetInput();
            if(super.frameFlags != 3) {
               this.applyFlags(3);
            }

            super.speedX = 0;
            super.speedY = speed;
            break;
         default:
            this.resetMotion();
         }
      }

   }

   public final void update() {
      super.update();
   }

   public final boolean load(byte[] data) {
      super.load(data);
      return true;
   }

   /**
    * Flags 6 and 7, set while paused, go back to resting flags 2 and 1 along with the walking
    * flags.
    */
   public final void resetMotion() {
      super.speedX = 0;
      super.speedY = 0;
      if(super.frameFlags == 5 || super.frameFlags == 6) {
         this.applyFlags(2);
      }

      if(super.frameFlags == 3) {
         this.applyFlags(0);
      }

      if(super.frameFlags == 4 || super.frameFlags == 7) {
         this.applyFlags(1);
      }

      if(super.frameFlags == -2147483644) {
         this.applyFlags(-2147483647);
      }

   }

   public final int getLeftX(int offset) {
      return super.getLeftX(offset);
   }

   public final int getTopY(int offset) {
      return super.getTopY(offset);
   }

   public final void draw(Graphics graphics, int cameraX, int cameraY) {
      super.draw(graphics, cameraX, cameraY);
      if(super.level.returnFlag && super.typeId == super.level.returnIndex) {
         // The marker is drawn 54 pixels above the hero and loops at the entry's frame count.
         SpriteSheet.getSlot(13).drawEntry(graphics, (super.worldX >> 10) - cameraX, (super.worldY >> 10) - cameraY - 54, 0, this.animFrame++, 0);
         if(this.animFrame >= SpriteSheet.getSlot(13).getEntryFrame(0)) {
            this.animFrame = 0;
         }
      }

   }
}
