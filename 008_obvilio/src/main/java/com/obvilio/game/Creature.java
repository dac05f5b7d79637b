/*
 * Creature is a non-player character the player can talk to or enter through. onTick runs a small
 * phase machine: phase 0 waits until the player overlaps it with a matching facing, phase 1 shows
 * a marker and waits for key 16 to call enterStage, and phase 2 holds one fixed flag. Once
 * startEffect has created a FollowManager, onTick hands control to it and update only advances
 * frames. The move methods shift world coordinates and set a walking flag, which settle and
 * handleState turn back into the matching resting flag.
 */
package com.obvilio.game;

import com.obvilio.control.FollowManager;
import com.obvilio.engine.SpriteSheet;
import javax.microedition.lcdui.Graphics;

public final class Creature extends BlockingSprite {
   private String animName;
   /**
    * Holds 0 while waiting for contact, 1 while the marker is shown, and 2 while parked.
    */
   private int phase;
   private int kind;
   private boolean effectActive;
   /**
    * A single counter shared by both overlays in draw, so when both overlays show, each call steps
    * it twice.
    */
   private int frame;
   public FollowManager effect;

   public Creature(int typeId, SpriteSheet sheet) {
      super(typeId, sheet);
   }

   /**
    * Maps each walking flag to its resting flag, the same way settle does: 3 becomes 0, 5 becomes
    * 2, 4 becomes 1, and -2147483644 becomes -2147483647.
    */
   private void handleState() {
      switch(super.frameFlags) {
      case -2147483644:
         this.applyFlags(-2147483647);
         break;
      case 3:
         this.applyFlags(0);
         break;
      case 4:
         this.applyFlags(1);
         break;
      case 5:
         this.applyFlags(2);
      }

   }

   public final void onTick() {
      // In scene states 2, 3 and 5 there is no interaction; only typeId 1 updates its flag.
      switch(GameScene.state) {
      case 2:
      case 3:
      case 5:
         if(super.typeId == 1) {
            this.handleState();
         }
         break;
      default:
         // An active follow effect takes over the whole tick.
         if(this.hasEffect()) {
            this.effect.update();
            return;
         }

         if(super.typeId == 1) {
            this.handleState();
         }

         if(super.typeId == 8 && super.frameFlags == -2147483647) {
            this.phase = 2;
            return;
         }

         // stopSound is cleared here, so only the first creature of the focused type that ticks
         // uses it.
         if(super.level.stopSound && super.level.focusType == super.typeId) {
            if(super.frameFlags != -2147483647) {
               this.applyFlags(-2147483647);
            }

            super.level.stopSound = false;
            this.phase = 2;
            return;
         }

         switch(this.phase) {
         case 0:
            if(this.canStep()) {
               if(super.typeId != 1) {
                  // Types other than 1 only need the player in flag 2 or 5.
                  if(this.context.overlay.getPlayer().frameFlags != 2 && this.context.overlay.getPlayer().frameFlags != 5) {
                     this.resetEffect();
                     break;
                  }

                  this.context.overlay.setHintPosition(this.animName, super.worldX, super.worldY, 0, 50);
                  this.phase = 1;
                  this.effectActive = true;
                  break;
               }

               // For typeId 1 the two resting flags must be opposite, for example player 2 (rest
               // after moving up) with this creature 0 (rest after moving down), or 1 with
               // -2147483647.
               if(this.context.overlay.getPlayer().frameFlags == 2 && super.frameFlags == 0 || this.context.overlay.getPlayer().frameFlags == 0 && super.frameFlags == 2 || this.context.overlay.getPlayer().frameFlags == 1 && super.frameFlags == -2147483647 || this.context.overlay.getPlayer().frameFlags == -2147483647 && super.frameFlags == 1) {
                  this.context.overlay.setHintPosition(this.animName, super.worldX, super.worldY, 0, 50);
                  this.phase = 1;
                  this.effectActive = true;
                  break;
               }

               this.resetEffect();
               break;
            }

            // With no overlap the marker is cleared and nothing else runs this tick.
            this.resetEffect();
            return;
         case 1:
            // Key 16 is consumed with resetInput whether or not the stage is entered.
            if(this.context.gc.getKey() == 16) {
               if(super.typeId != 1) {
                  if(this.context.overlay.getPlayer().frameFlags == 2 || this.context.overlay.getPlayer().frameFlags == 5) {
                     this.resetEffect();
                     this.context.overlay.enterStage(super.typeId, super.layer);
                     this.phase = 0;
                  }
               } else if(this.context.overlay.getPlayer().frameFlags == 2 && super.frameFlags == 0 || this.context.overlay.getPlayer().frameFlags == 0 && super.frameFlags == 2 || this.context.overlay.getPlayer().frameFlags == 1 && super.frameFlags == -2147483647 || this.context.overlay.getPlayer().frameFlags == -2147483647 && super.frameFlags == 1) {
                  this.resetEffect();
                  this.context.overlay.enterStage(super.typeId, super.layer);
                  this.phase = 0;
               }

               this.context.gc.resetInput();
            }

            // The marker stays set here, and the next phase-0 tick clears it if the conditions
            // fail.
            if(this.context.overlay.getPlayer().frameFlags != 2 && this.context.overlay.getPlayer().frameFlags != 5) {
               this.phase = 0;
            }

            if(!this.canStep()) {
               this.phase = 0;
            }
            break;
         case 2:
            if(super.frameFlags != -2147483647) {
               this.applyFlags(-2147483647);
            }
         }
      }

   }

   /**
    * With a follow effect the base movement is skipped, and frames advance only outside scene
    * states 2, 3 and 5.
    */
   public final void update() {
      if(!this.hasEffect()) {
         super.update();
      } else {
         switch(GameScene.state) {
         case 2:
         case 3:
         case 5:
            break;
         default:
            this.advanceFrame();
         }
      }

   }

   public final boolean load(byte[] data) {
      super.load(data);
      this.kind = super.typeId;
      this.animName = GameScreen.characterNames[this.kind];
      // For typeId 1, a byte 7 equal to 1 triggers the level sprite numbered 1 as soon as it
      // loads.
      if(data.length > 7 && super.typeId == 1 && data[7] == 1) {
         super.level.triggerSprite(data[7]);
      }

      return true;
   }

   private void resetEffect() {
      this.effectActive = false;
      this.frame = 0;
   }

   public final boolean hasEffect() {
      return this.effect != null?true:false;
   }

   /**
    * Reuses an existing manager, so a repeated call only retargets the follow.
    */
   public final void startEffect(Sprite target, int extra) {
      if(this.effect == null) {
         this.effect = new FollowManager(this);
      }

      this.effect.follow(target, super.worldX, super.worldY, 20480);
   }

   public final void moveLeft(int distance) {
      super.worldX -= distance;
      if(super.frameFlags != -2147483644) {
         this.applyFlags(-2147483644);
      }
   }

   public final void moveRight(int distance) {
      super.worldX += distance;
      if(super.frameFlags != 4) {
         this.applyFlags(4);
      }
   }

   public final void moveUp(int distance) {
      super.worldY -= distance;
      if(super.frameFlags != 5) {
         this.applyFlags(5);
      }
   }

   public final void moveDown(int distance) {
      super.worldY += distance;
      if(super.frameFlags != 3) {
         this.applyFlags(3);
      }
   }

   /**
    * Only a walking flag stops motion, so a creature already at rest keeps its speed.
    */
   public final void settle() {
      boolean idle;
      switch(super.frameFlags) {
      case -2147483647:
      case 0:
      case 1:
      case 2:
         idle = true;
         break;
      default:
         idle = false;
      }

      if(!idle) {
         super.speedX = 0;
         super.speedY = 0;
         if(super.frameFlags == 5) {
            this.applyFlags(2);
         }

         if(super.frameFlags == 3) {
            this.applyFlags(0);
         }

         if(super.frameFlags == 4) {
            this.applyFlags(1);
         }

         if(super.frameFlags == -2147483644) {
            this.applyFlags(-2147483647);
         }
      }

   }

   private boolean canStep() {
      return this.collidesWith(this.context.overlay.getPlayer(), 0)?true:false;
   }

   public final int getTypeId() {
      return this.kind;
   }

   public final void draw(Graphics graphics, int cameraX, int cameraY) {
      super.draw(graphics, cameraX, cameraY);
      if(this.effectActive) {
         // Shifting by 10 turns fixed-point world units (1024 per pixel) into pixels, and the
         // frame wraps at the entry's frame count.
         SpriteSheet.getSlot(12).drawEntry(graphics, (super.worldX >> 10) - cameraX, (super.worldY >> 10) - cameraY, 0, this.frame++, 0);
         if(this.frame >= SpriteSheet.getSlot(12).getEntryFrame(0)) {
            this.frame = 0;
         }
      }

      if(super.level.returnFlag && super.typeId == super.level.returnIndex) {
         // This marker is drawn 54 pixels above the sprite's position.
         SpriteSheet.getSlot(13).drawEntry(graphics, (super.worldX >> 10) - cameraX, (super.worldY >> 10) - cameraY - 54, 0, this.frame++, 0);
         if(this.frame >= SpriteSheet.getSlot(13).getEntryFrame(0)) {
            this.frame = 0;
         }
      }

   }

   public final void placeAt(int col, int row, int layer) {
      super.placeAt(col, row, layer);
      // kind is refreshed because placeAt may change typeId.
      this.kind = super.typeId;
   }
}
