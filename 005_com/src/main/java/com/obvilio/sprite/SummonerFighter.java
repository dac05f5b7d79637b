/*
 * A creature whose behaviour here applies only to type 6. loadFromBytes reads its hit points,
 * whether it fights and whether it becomes the shared Sprite.gameState. spawnBoss counts down
 * spawnTimer and attackCooldown on every call. In combat mode it approaches the player, picks a
 * nearby target, lines up on the target's ground line and fires one of two projectiles; otherwise
 * it keeps action 5 running, which paint pairs with lightning. step applies velocity with
 * collision checks and keeps homeY as the ground line unless locked.
 */
package com.obvilio.sprite;

import com.obvilio.engine.AnimationSprite;
import com.obvilio.ui.MessagePanel;
import javax.microedition.lcdui.Graphics;

public final class SummonerFighter extends Creature {
   /**
    * Set when the attack animation starts and cleared once a projectile has been fired, so each
    * attack fires only once.
    */
   private boolean attackPending;
   /**
    * Decremented on every spawnBoss call; a new attack may start only when it is no longer
    * positive.
    */
   private int attackCooldown;
   /**
    * Taken from byte 8 of the record: zero means the fighter attacks.
    */
   private boolean combatEnabled;

   public SummonerFighter(int p_id, AnimationSprite p_sprite) {
      super(p_id, p_sprite);
   }

   public final void spawnBoss() {
      this.attackCooldown--;
      --this.spawnTimer;
      switch (this.type) {
         case 6:
            // A type 6 fighter does nothing unless some record has set the shared gameState.
            if (Sprite.gameState == null) {
               break;
            }
            SummonerFighter self = this;
            SummonerFighter fighter = this;

            if (fighter.combatEnabled) {
               switch (fighter.subState) {
                  case 0:
                     // spawnTimer doubles as the move timer returned by moveToPoint, so the
                     // fighter decides again only after a move ends.
                     if (self.spawnTimer < 0) {
                        int distance = self.posX - Sprite.player.posX;
                        if (distance < 0) {
                           distance = -distance;
                        }

                        Sprite target;
                        // A gap over 30720 (30 px) sends it to 5120 on its own side of the player.
                        // For example, with the player at 100000 and the fighter at 50000, it
                        // moves to 94880 on the player's ground line.
                        if (distance > '\u7800') {
                           if (Sprite.player.posX - self.posX > 0) {
                              self.spawnTimer = moveToPoint(Sprite.player.posX - '\u1400', Sprite.player.homeY);
                           } else {
                              self.spawnTimer = moveToPoint(Sprite.player.posX + '\u1400', Sprite.player.homeY);
                           }

                           return;
                        } else {
                           // With a zero count, or no target found within 176, it only turns
                           // toward the player.
                           if ((fighter.countUnitsOfType(-1) != 0)) {
                              target = fighter.findNearestTarget(fighter.posX, fighter.posY, 176, 0);
                           } else {
                              fighter.faceTarget();
                              return;
                           }
                           if (target == null) {
                              fighter.faceTarget();
                              return;
                           } else if (self.homeY - target.homeY > -18432 && self.homeY - target.homeY < 18432) {
                              if (fighter.attackCooldown > 0) {
                                 fighter.faceTarget();
                                 return;
                              } else {
                                 // 0 means facing right and Integer.MIN_VALUE means facing left;
                                 // the same value serves as both signBits and direction.
                                 // spawnTimer is set to the length of animation 7, so subState 2
                                 // lasts the attack.
                                 self.spawnDrop(2, target.posX - self.posX > 0 ? 0 : Integer.MIN_VALUE, target.posX - self.posX > 0 ? 0 : Integer.MIN_VALUE);
                                 self.spawnTimer = self.frameTable.getFrameEntryCount(7);
                                 self.nextVelX = self.nextVelY = 0;
                                 fighter.attackPending = true;
                                 fighter.subState = 2;
                                 return;
                              }
                           } else {
                              self.spawnTimer = moveToPoint(self.posX, target.homeY);
                              return;
                           }
                        }
                     }
                     break;
                  case 2:
                     // On frame tick 2 a coin flip chooses projectile 2 or 1, and the cooldown
                     // comes from the stat of the same index.
                     if (fighter.attackPending && self.frameTick == 2) {
                        if (MessagePanel.randomPositive(2) == 0) {
                           self.spawnProjectile(2);
                           fighter.attackCooldown = self.getStatFor(2);
                        } else {
                           self.spawnProjectile(1);
                           fighter.attackCooldown = self.getStatFor(1);
                        }

                        fighter.attackPending = false;
                        return;
                     }

                     if (self.spawnTimer <= 0) {
                        self.subState = 0;
                        return;
                     }
                     break;
                  case 6:
                     if (self.spawnTimer <= 0) {
                        self.subState = 0;
                     }
                     break;
                  case 10:
                     // After registering and refreshing the player, control falls through to the
                     // default return.
                     if (self.spawnTimer <= 0) {
                        fighter.register();
                        Sprite.player.refresh();
                     }
                  default:
                     return;
               }

               return;
            } else {
               switch (self.subState) {
                  case 0:
                     // Without combat, action 5 is restarted whenever something else is playing.
                     if (self.actionState != 5) {
                        self.spawnDrop(5, self.signBits, self.direction);
                        return;
                     }
                     break;
                  case 6:
                     if (self.spawnTimer <= 0) {
                        self.subState = 0;
                     }
                     break;
                  case 10:
                     if (self.spawnTimer <= 0) {
                        fighter.register();
                        Sprite.player.refresh();
                     }
                  default:
                     return;
               }

            }
         default:
            break;
      }

   }

   public final boolean loadFromBytes(byte[] p_bytes) {
      super.loadFromBytes(p_bytes);
      this.homeY = this.posY;
      this.moveSpeed = 6144;
      if (this.type == 6) {
         // Current and maximum hit points are both 20 × byte 7, so a byte of 3 gives 60.
         this.hitCount = this.maxCharge = 20 * p_bytes[7];
         if (p_bytes[8] == 0) {
            this.combatEnabled = true;
         } else {
            this.combatEnabled = false;
         }

         // Byte 9 zero makes this fighter the shared gameState; any other value clears it, so the
         // last type 6 record loaded decides.
         if (p_bytes[9] == 0) {
            Sprite.gameState = this;
         } else {
            Sprite.gameState = null;
         }
      }

      return true;
   }

   public final void paint(Graphics p_graphics, int p_x, int p_y) {
      // The shadow is drawn at homeY, the ground line, not at posY.
      if (this.type != 11 || this.animIndex != 1) {
         // shadow at ground level
         AnimationSprite shadow = AnimationSprite.getCached(49);
         shadow.drawFrame(p_graphics, (this.posX >> 10) - p_x, (this.homeY >> 10) - p_y, 0, 0, 0);
      }

      if (this.subState != 4) {
         super.paint(p_graphics, p_x, p_y);
      }

      // Two identical bolts start 35840 ahead of and above the fighter. They run to the camera's
      // left edge when it faces left, or 180224 (176 px) right of it when it faces right.
      if (this.type == 6 && this.actionState == 5 && !this.combatEnabled) {
         if (this.direction == 0) {
            this.stage.drawLightning(p_graphics, this.posX + '\u8c00', this.posY - '\u8c00', camera.gameHost.cameraX + 180224, camera.gameHost.cameraY, 16777215, '\u90ff');
            this.stage.drawLightning(p_graphics, this.posX + '\u8c00', this.posY - '\u8c00', camera.gameHost.cameraX + 180224, camera.gameHost.cameraY, 16777215, '\u90ff');
            return;
         }

         this.stage.drawLightning(p_graphics, this.posX - '\u8c00', this.posY - '\u8c00', camera.gameHost.cameraX, camera.gameHost.cameraY, 16777215, '\u90ff');
         this.stage.drawLightning(p_graphics, this.posX - '\u8c00', this.posY - '\u8c00', camera.gameHost.cameraX, camera.gameHost.cameraY, 16777215, '\u90ff');
      }

   }

   /**
    * Does nothing while action 0 already plays; otherwise it faces the player and restarts action
    * 0.
    */
   private void faceTarget() {
      if (this.actionState != 0) {
         this.direction = Sprite.player.posX - this.posX < 0 ? Integer.MIN_VALUE : 0;
         this.spawnDrop(0, this.signBits, this.direction);
      }
   }

   public final void step() {
      this.advanceFrame();
      this.velX = this.nextVelX;
      this.velY = this.nextVelY;
      // Action 14 skips collision. Horizontal walls are checked only when there is no vertical
      // velocity, and ceiling and ground only when there is.
      if (this.actionState != 14) {
         if (this.nextVelY == 0) {
            this.hitWallLeft();
            this.hitWallRight();
         } else {
            this.hitCeiling();
            this.landOnGround();
         }
      }

      this.posX += this.velX;
      this.posY += this.velY;
      // While locked, homeY keeps its earlier value, which the shadow and lane checks use.
      if (!this.locked) {
         this.homeY = this.posY;
      }

   }

   public final void makeStaticAlly(int p_x, int p_y, Creature p_creature) {
      // If no actor of type 12 is spawned, nothing happens. Otherwise it is placed at this
      // fighter's pixel position, attached to the given creature, and its timer and state are
      // reset.
      Actor ally = (Actor)this.stage.spawnActor(12, -1);
      if (ally != null) {
         ally.placeAt(0, this.posX >> 10, this.posY >> 10);
         ally.attached = true;
         ally.owner = p_creature;
         ally.spawnTimer = 1;
         ally.state = 0;
      }

   }
}
