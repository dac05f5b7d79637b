/*
 * Gate handles three groups of typeId. Type 14 is a door that the player enters with key 16 and
 * that can be locked behind text-table selections. Type 19 is a sliding barrier whose shared state
 * lives in GameScene.openedGates[flagIndex]. Types 17, 18 and 20 to 22 are solid blocks that push
 * the player out. onTick runs the door and slide state machines, update settles collisions with
 * the player, draw renders each kind, and resetAction puts a slide that was open back to its fully
 * open position. World coordinates carry 10 fraction bits, so 4096 is 4 pixels.
 */
package com.obvilio.game;

import com.obvilio.engine.SpriteSheet;
import javax.microedition.lcdui.Graphics;

public final class Gate extends Sprite {
   private int type;
   private int targetX;
   private int targetY;
   private int lockId;
   private byte[] lockIds;
   private boolean unlocked;
   private int variant;
   private int clipX;
   private int clipY;
   private int clipW;
   private int clipH;
   private boolean pausing;
   private boolean armed;
   /**
    * Counts 4-pixel slide steps taken, from 0 (closed) up to 11 (fully open).
    */
   private int offset;
   private int iconX;
   private int flagIndex;
   /**
    * For doors, 0 waits for the player and 1 waits for the key.
    */
   private int stateStep;

   public Gate(int typeId, SpriteSheet sheet) {
      super(typeId, sheet);
   }

   public final void onTick() {
      if(super.typeId != 18 && super.typeId != 20 && super.typeId != 21 && super.typeId != 22 && super.typeId != 17) {
         if(super.typeId == 14) {
            boolean open;
            // Worked example: with lockIds {3,5} and lockId 7, the door opens only when 3 and 5
            // are selected and 7 is not. unlocked is set true again only in scene states 0 and 1.
            if(this.lockId != -1) {
               if(GameScene.state == 1 || GameScene.state == 0) {
                  this.unlocked = true;
               }

               for(int i = 0; i < this.lockIds.length; ++i) {
                  if(!GameScene.textTable.isSelected(this.lockIds[i])) {
                     this.unlocked = false;
                     break;
                  }
               }

               if(GameScene.textTable.isSelected(this.lockId)) {
                  this.unlocked = false;
               }

               open = this.unlocked;
            } else {
               open = true;
            }

            if(!open) {
               return;
            }

            switch(GameScene.state) {
            case 2:
            case 3:
            case 5:
               return;
            default:
               switch(this.stateStep) {
               // The door shows flag 1 until the player overlaps it in flag 2 or 5, then switches
               // to flag 0 and waits for the key.
               case 0:
                  if(super.frameFlags != 1) {
                     this.applyFlags(1);
                  }

                  if(this.hasCollision() && (this.context.overlay.getPlayer().frameFlags == 2 || this.context.overlay.getPlayer().frameFlags == 5)) {
                     if(super.frameFlags != 0) {
                        this.applyFlags(0);
                     }

                     this.stateStep = 1;
                  }

                  return;
               case 1:
                  // popKey is used here, and resetInput then clears any remaining input.
                  if(this.context.gc.popKey() == 16) {
                     this.context.overlay.enterStageAt(this.type, this.targetX, this.targetY);
                     this.stateStep = 0;
                     this.context.gc.resetInput();
                  }

                  if(this.context.overlay.getPlayer().frameFlags != 2 && this.context.overlay.getPlayer().frameFlags != 5) {
                     this.stateStep = 0;
                  }

                  if(!this.hasCollision()) {
                     this.stateStep = 0;
                     return;
                  }
               default:
               }
            }
         } else {
            // A gate that is armed and already at 1 or 3 is disarmed and set to 1 without moving
            // this tick.
            if((GameScene.openedGates[this.flagIndex] == 3 || GameScene.openedGates[this.flagIndex] == 1) && this.armed) {
               this.armed = false;
               GameScene.openedGates[this.flagIndex] = 1;
               return;
            }

            // Opening moves 4 pixels per tick. After 11 steps (offset 11, 44 pixels) it pauses
            // fully open.
            if(GameScene.openedGates[this.flagIndex] == 1 && !this.pausing) {
               if(!super.flipped) {
                  super.worldX -= 4096;
               } else {
                  super.worldX += 4096;
               }

               ++this.offset;
               if(this.offset > 10) {
                  this.pausing = true;
                  return;
               }
            } else if(GameScene.openedGates[this.flagIndex] == 1 && this.pausing) {
               // While fully open, the gate stays put as long as the player is above it. It starts
               // closing (value 2) once the player is more than 48 pixels below or past the side
               // limits.
               if(super.level.getPlayer().worldY < super.worldY) {
                  return;
               }

               if(super.level.getPlayer().worldY > super.worldY + 49152) {
                  GameScene.openedGates[this.flagIndex] = 2;
               }

               // Because && binds tighter than ||, the 96-pixel far-side test applies whether or
               // not the gate is flipped.
               if(super.flipped && super.level.getPlayer().worldX > super.worldX + 8192 || super.level.getPlayer().worldX < super.worldX - 98304) {
                  GameScene.openedGates[this.flagIndex] = 2;
               }

               if(!super.flipped && super.level.getPlayer().worldX < super.worldX - 8192 || super.level.getPlayer().worldX > super.worldX + 98304) {
                  GameScene.openedGates[this.flagIndex] = 2;
               }

               return;
            } else if(GameScene.openedGates[this.flagIndex] == 2 && this.pausing) {
               if(!super.flipped) {
                  super.worldX += 4096;
               } else {
                  super.worldX -= 4096;
               }

               --this.offset;
               if(this.offset <= 0) {
                  this.offset = 0;
                  this.pausing = false;
               }
            }

         }
      }
   }

   private boolean hasCollision() {
      return this.collidesWith(this.context.overlay.getPlayer(), 0)?true:false;
   }

   /**
    * Door layout: byte 7 is the stage type, bytes 8 and 9 the target, and byte 10 the lock id,
    * where -1 means no lock.
    */
   public final boolean load(byte[] data) {
      super.load(data);
      if(super.typeId == 14) {
         this.type = data[7];
         this.targetX = data[8];
         this.targetY = data[9];
         this.lockId = data[10];
         if(this.lockId == -1) {
            this.unlocked = true;
            return true;
         }

         int count = 0;

         // Up to three extra lock ids sit in bytes 11 to 13, ending at the first -1. For example,
         // 4, 9, -1 gives count 2.
         for(int pos = 11; pos <= 13 && data[pos] != -1; ++pos) {
            ++count;
         }

         this.lockIds = new byte[count];
         if(count == 0) {
            this.unlocked = true;
         }

         System.arraycopy(data, 11, this.lockIds, 0, count);
         return true;
      }

      if(super.typeId == 19) {
         this.iconX = super.worldX;
         this.armed = data[13] == 1;
         this.variant = data[7];
         if(this.variant == 0) {
            this.flagIndex = data[12];
            return true;
         }

         // The clip rectangle is stored in 8-pixel units, so a byte of 5 becomes 40 pixels.
         this.clipX = data[8] << 3;
         this.clipY = data[9] << 3;
         this.clipW = data[10] << 3;
         this.clipH = data[11] << 3;
         this.flagIndex = data[12];
      }

      return true;
   }

   public final void update() {
      super.update();
      if(super.typeId == 17) {
         return;
      }

      Sprite player = (Hero)GameScene.instance.getPlayer();
      if(super.typeId != player.typeId) {
         if(super.typeId == 19) {
            if(this.collidesWith(player, 0) && !this.pausing) {
               // The shift applies after the addition, so the player's top edge lands one pixel
               // past this sprite's bottom edge (or its bottom edge one pixel before this top
               // edge), in fixed-point units.
               if(player.velocityX < 0 || player.velocityX == 0 && player.frameIndex == 2) {
                  player.worldY = super.worldY + (super.boundBottom - player.boundTop + 1 << 10);
               } else if(player.velocityX > 0 || player.velocityX == 0 && player.frameIndex == 0) {
                  player.worldY = super.worldY + (super.boundTop - player.boundBottom - 1 << 10);
               }

               // Touching the gate starts opening only from an even state (0 or 2), when it is not
               // armed and not paused open.
               if(!this.armed && GameScene.openedGates[this.flagIndex] % 2 == 0 && !this.pausing) {
                  GameScene.openedGates[this.flagIndex] = 1;
                  return;
               }
            }
         } else if(super.typeId == 18 || super.typeId == 20 || super.typeId == 21 || super.typeId == 22 || super.typeId == 17) {
            if(!this.collidesWith(player, 0)) {
               return;
            }

            if(player.velocityX < 0 || player.velocityX == 0 && player.frameIndex == 2) {
               player.worldY = super.worldY + (super.boundBottom - player.boundTop + 1 << 10);
            } else if(player.velocityX > 0 || player.velocityX == 0 && player.frameIndex == 0) {
               player.worldY = super.worldY + (super.boundTop - player.boundBottom - 1 << 10);
            } else if(player.velocityY < 0 || player.velocityY == 0 && player.flipped) {
               player.worldX = super.worldX + (super.boundRight - player.boundLeft + 1 << 10);
            } else if(player.velocityY > 0 || player.velocityY == 0 && player.frameIndex == 1 && !player.flipped) {
               player.worldX = super.worldX + (super.boundLeft - player.boundRight - 1 << 10);
            }
         }

      }
   }

   public final void draw(Graphics graphics, int cameraX, int cameraY) {
      if(super.typeId == 17) {
         return;
      }

      if(super.typeId == 18 || super.typeId == 20 || super.typeId == 21 || super.typeId == 22 || super.typeId == 17) {
         super.draw(graphics, cameraX, cameraY);
         return;
      }

      if(super.typeId == 14) {
         if(this.unlocked) {
            super.draw(graphics, cameraX, cameraY);
         }

         return;
      }

      if(GameScene.openedGates[this.flagIndex] != 0) {
         if(!super.flipped) {
            // visibleWidth shrinks by 4 pixels per step, so offset 11 leaves 48 - 44 = 4 pixels
            // showing.
            this.drawAt(graphics, cameraX, cameraY, (super.worldX >> 10) + (this.offset << 2) - 48 - cameraX, 48 - (this.offset << 2));
         } else {
            this.drawAt(graphics, cameraX, cameraY, (super.worldX >> 10) - cameraX, 48 - (this.offset << 2));
         }
      } else {
         super.draw(graphics, cameraX, cameraY);
      }

      // The icon stays at the spawn x stored in iconX, 49 pixels left (or 48 right when flipped)
      // and 24 pixels above.
      if(!super.flipped) {
         SpriteSheet.getSlot(17).drawEntry(graphics, (this.iconX >> 10) - 49 - cameraX, (super.worldY >> 10) - cameraY - 24, 0, 0, 0);
      } else {
         SpriteSheet.getSlot(17).drawEntry(graphics, (this.iconX >> 10) + 48 - cameraX, (super.worldY >> 10) - cameraY - 24, 0, 0, 0);
      }

      if(!this.pausing && this.variant == 1) {
         // The clip is reset to the full 240x320 screen before the black rectangle is filled, and
         // the rectangle is hidden while the gate is paused open.
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(0);
         graphics.fillRect(this.clipX - cameraX, this.clipY - cameraY, this.clipW, this.clipH);
      }

   }

   // Draws only the visible part of the sliding gate, skipping it on blink frames or when off screen.
   private void drawAt(Graphics graphics, int cameraX, int cameraY, int visibleX, int visibleWidth) {
      // A nonzero blinkTimer counts down on each call and draws only on odd values. At zero it
      // always draws.
      if(super.blinkTimer == 0 || --super.blinkTimer > 0 && (super.blinkTimer & 1) != 0) {
         int screenX = (super.worldX >> 10) - cameraX;
         int screenY = (super.worldY >> 10) - cameraY;
         if(screenX + super.hitRight >= 0 && screenX + super.hitLeft <= 240) {
            if(screenY + super.hitBottom < 0 || screenY + super.hitTop > 320) {
               return;
            }

            super.frameSet.drawEntryClipped(graphics, screenX, screenY, super.frameFlags, super.frameTick, visibleX, visibleWidth);
         }
      }

   }

   public final void resetAction() {
      // A gate recorded as open jumps straight to fully open: offset 11 and a shift of 45056,
      // which is 11 × 4096.
      if(GameScene.openedGates[this.flagIndex] == 1 || GameScene.openedGates[this.flagIndex] == 3) {
         this.pausing = true;
         this.offset = 11;
         if(!super.flipped) {
            super.worldX -= 45056;
         } else {
            super.worldX += 45056;
         }
      }

      if(GameScene.openedGates[this.flagIndex] != 0 && this.armed) {
         this.armed = false;
      }
   }
}
