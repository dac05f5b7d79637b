/*
 * OscillatingPlatform moves horizontally 2 pixels per update toward one limit while bobbing 1
 * pixel per update between topLimit and bottomLimit. When it crosses leftLimit or rightLimit,
 * triggered stops horizontal motion. onTick then clears running and shows a turn flag until
 * isFinished reports the animation done. After that it flips moveTrigger to reverse direction and
 * restores running. All limits are fixed-point world coordinates built from 8-pixel load units.
 */
package com.obvilio.game;

import com.obvilio.engine.SpriteSheet;

public final class OscillatingPlatform extends Sprite {
   /**
    * True means moving left (worldX decreasing).
    */
   private boolean moveTrigger;
   private boolean triggered;
   private int leftLimit;
   private int rightLimit;
   private int topLimit;
   private int bottomLimit;
   private static int moveSpeed = 2048;
   private int velocity;

   public OscillatingPlatform(int typeId, SpriteSheet sheet) {
      super(typeId, sheet);
   }

   public final void onTick() {
      if(this.triggered) {
         super.running = false;
         if(!this.moveTrigger) {
            if(super.frameFlags != 1) {
               this.applyFlags(1);
            }
         } else if(super.frameFlags != -2147483647) {
            this.applyFlags(-2147483647);
         }
      }

      // This runs on the same tick the turn animation ends, so the new walking flag replaces the
      // turn flag immediately.
      if(this.triggered && this.isFinished()) {
         super.running = true;
         this.triggered = false;
         if(!this.moveTrigger) {
            this.moveTrigger = true;
            if(super.frameFlags != Integer.MIN_VALUE) {
               this.applyFlags(Integer.MIN_VALUE);
            }
         } else {
            this.moveTrigger = false;
            if(super.frameFlags != 0) {
               this.applyFlags(0);
            }
         }
      }

   }

   public final void update() {
      this.advanceFrame();
      if(!this.triggered) {
         if(this.moveTrigger) {
            super.worldX -= moveSpeed;
         } else {
            super.worldX += moveSpeed;
         }
      }

      // Vertical bobbing continues even during a turn.
      super.worldY += this.velocity;
      if(super.worldY + (super.boundTop << 10) < this.topLimit) {
         this.velocity = 1024;
      }

      if(super.worldY + (super.boundBottom << 10) > this.bottomLimit) {
         this.velocity = -1024;
      }

      if(!this.triggered) {
         if(super.worldX + (super.boundRight << 10) > this.rightLimit) {
            this.triggered = true;
         }

         if(super.worldX + (super.boundLeft << 10) < this.leftLimit) {
            this.triggered = true;
         }
      }

   }

   public final boolean load(byte[] data) {
      super.load(data);
      this.velocity = 1024;
      if(super.flipped) {
         // A flipped platform starts by moving left.
         this.moveTrigger = true;
      }

      // Example: a byte of 10 gives 10 × 8 = 80 pixels, stored as 81920. Masking with 0xFF keeps
      // values up to 255 positive.
      this.topLimit = (data[7] & 0xFF) << 3 << 10;
      this.bottomLimit = (data[8] & 0xFF) << 3 << 10;
      this.leftLimit = (data[9] & 0xFF) << 3 << 10;
      this.rightLimit = (data[10] & 0xFF) << 3 << 10;
      return true;
   }
}
