/*
 * A collectible item whose itemType (0–18) selects its name, pickup text, price, icon frame and
 * animation. setup must run first: it resets the counters, maps the type to an animation index
 * and, for spell types 6–15, launches the item toward the player. step moves spell items along a
 * homing arc, and spawnBoss detects the player touching the item, applies the upgrade and removes
 * it later. After pickup, paint advances spawnTimer while fading the description in and out, and
 * that counter also times the spell-teaching moment and removal.
 */
package com.obvilio.sprite;

import com.obvilio.engine.AnimationSprite;
import com.obvilio.engine.SpriteSheet;
import javax.microedition.lcdui.Graphics;

public final class MagicItem extends Sprite {
   /**
    * Index into the tables below; it is also passed to the player's applyUpgrade on pickup.
    */
   public int itemType;
   /**
    * Set to 1 when the player touches the item, which blocks a second pickup and switches paint
    * from the sprite to the description text.
    */
   private int pickupState;
   /**
    * Counted in spawnBoss for spell items only; step changes trajectory when it reaches 9 and
    * again after 13.
    */
   private int flightTicks;
   /**
    * names and descriptions are parallel tables indexed by itemType 0–18.
    */
   private static final String[] names = new String[]{"血瓶","魔瓶","力量书","敏捷书","智力书","精神书","冰锥","火球","死亡缠绕","暴风雪","陨石雨","闪电链","生命抽取","冲击波","空气弹","火焰柱","几个金币","一堆金币","一袋金币"};
   private static final String[] descriptions = new String[]{"补25%血","补33%魔","力量 + 1","敏捷 + 1","智力 + 1","精神 + 1","领悟冰锥魔法","领悟火球魔法","领悟死亡缠绕魔法","领悟暴风雪魔法","领悟陨石雨魔法","领悟连锁闪电魔法","领悟生命抽取魔法","领悟冲击波魔法","领悟空气弹魔法","领悟火焰柱魔法","获得一个金币","获得一堆金币","获得一袋金币"};
   /**
    * Holds entries for types 0–15 only.
    */
   private static final int[] prices = new int[]{100, 100, 1000, 1000, 1000, 1000, 5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000};

   public MagicItem(int p_id, AnimationSprite p_sprite) {
      super(p_id, p_sprite);
      this.homeY = this.posY;
   }

   public final void spawnBoss() {
      if (this.isSpell()) {
         ++this.flightTicks;
         // spawnTimer only advances in paint after pickup, so this runs midway through the text.
         // Types 6–13 map to magic ids 1–8, 14 to 27 and 15 to 26. The id is written to the
         // player's level before spawnDrop(5, ...), and Stage.inEvent is cleared even when
         // hitCount is not positive.
         if (this.spawnTimer == 25) {
            if (Sprite.player.hitCount > 0) {
               int magicId;
               switch (this.itemType) {
                  case 6:
                     magicId = 1;
                     break;
                  case 7:
                     magicId = 2;
                     break;
                  case 8:
                     magicId = 3;
                     break;
                  case 9:
                     magicId = 4;
                     break;
                  case 10:
                     magicId = 5;
                     break;
                  case 11:
                     magicId = 6;
                     break;
                  case 12:
                     magicId = 7;
                     break;
                  case 13:
                     magicId = 8;
                     break;
                  case 14:
                     magicId = 27;
                     break;
                  case 15:
                     magicId = 26;
                     break;
                  default:
                     System.out.println("getConsumerMagicId error id= " + this.itemType);
                     magicId = 0;
               }
               Sprite.player.level = magicId;
               Sprite.player.spawnDrop(5, Sprite.player.signBits, Sprite.player.direction);
            }

            Stage.inEvent = false;
         }
      }

      // Requires the player to be able to act, the item not yet taken, and a collision.
      boolean touched = Sprite.player.canAct() && (this.pickupState != 1) && this.collidesWith(Sprite.player, 0);
      if (touched) {
         Sprite.player.pendingSet = null;
         this.pickupState = 1;
         Sprite.player.applyUpgrade(this.itemType);
         // Potions, stat books and gold spawn an effect at the player (effect 10 for type 0, 26
         // for the rest). Spell types instead play player animation 7 in the current direction and
         // open an event that tick 25 above closes.
         switch (this.itemType) {
            case 0:
               this.spawnEffect(10, 12, Sprite.player.posX, Sprite.player.posY);
               break;
            case 1:
               this.spawnEffect(26, 12, Sprite.player.posX, Sprite.player.posY);
               break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 16:
            case 17:
            case 18:
               this.spawnEffect(26, 12, Sprite.player.posX, Sprite.player.posY);
               break;
            default:
               Sprite.player.setAnimation(7 | Sprite.player.direction);
               Stage.inEvent = true;
         }
      }

      // Type 12 lingers until spawnTimer exceeds 44, others 36. For example, a type 12 item is
      // removed once paint has pushed the counter to 45.
      int ticks = this.spawnTimer;
      int lifetime;
      switch (this.itemType) {
         case 12:
            lifetime = 44;
            break;
         default:
            lifetime = 36;
      }

      if (ticks > lifetime) {
         this.unregister();
      } else if (((this.posX - camera.gameHost.cameraX) >> 10) > 352 || ((this.posX - camera.gameHost.cameraX) >> 10) < -176) {
         if (!isSpell())
            this.unregister();
      }

   }

   public final void step() {
      this.advanceFrame();
      if (this.isSpell()) {
         // At tick 9 the item re-aims. For a gap of 80000, nextVelX is 10000, nextVelY is 10000
         // and stepY is -2500. After tick 13 it moves at a fixed 10240 horizontally and 3072
         // vertically toward the player.
         if (this.flightTicks == 9) {
            this.nextVelX = (Sprite.player.posX - this.posX) / 8;
            this.nextVelY = Math.abs(this.nextVelX);
            this.stepY = -this.nextVelY / 4;
         } else if (this.flightTicks > 13) {
            this.nextVelX = Sprite.player.posX - this.posX > 0 ? '\u2800' : -'\u2800';
            this.nextVelY = Sprite.player.posY - this.posY > 0 ? 3072 : -3072;
         }

         this.posX += this.nextVelX;
         this.posY += this.nextVelY;
         this.nextVelY += this.stepY;
      }

   }

   public final void paint(Graphics p_graphics, int p_x, int p_y) {
      // The sprite is no longer drawn. The text fades in over counter values 0–5, then out over
      // 6–35 using the remaining 36 - spawnTimer, and after that nothing is drawn.
      if (this.pickupState == 1) {
         ++this.spawnTimer;
         if (this.isSpell()) {
            Sprite.player.renderStatus(p_graphics, this.spawnTimer);
         }

         if (this.spawnTimer < 6) {
            MainCanvas.drawTransitionText(p_graphics, descriptions[this.itemType], 41, 2563879, 16763648, false, this.spawnTimer);
            return;
         }

         if (this.spawnTimer < 36) {
            MainCanvas.drawTransitionText(p_graphics, descriptions[this.itemType], 41, 2563879, 16763648, false, 36 - this.spawnTimer);
            return;
         }
      } else {
         super.paint(p_graphics, p_x, p_y);
      }

   }

   /**
    * Resets all counters so the same object can be set up again. The switch reuses p_type as the
    * animation index: 0→3, 1→2, 2–5→0, 16–18→4–6, and spells→1.
    */
   public final void setup(int p_type, int p_x, int p_y, boolean p_flag) {
      this.itemType = p_type;
      this.spawnTimer = 0;
      this.flightTicks = 0;
      this.pickupState = 0;
      switch (this.itemType) {
         case 0:
            p_type = 3;
            break;
         case 1:
            p_type = 2;
            break;
         case 2:
         case 3:
         case 4:
         case 5:
            p_type = 0;
            break;
         case 16:
            p_type = 4;
            break;
         case 17:
            p_type = 5;
            break;
         case 18:
            p_type = 6;
            break;
         default:
            p_type = 1;
      }

      this.placeAt(p_type, p_x, p_y);
      // Launch arc: for a gap of 40000, nextVelX is 10000, nextVelY is -20000 and stepY is 5000,
      // so the upward motion stops after four steps.
      if (this.isSpell()) {
         this.nextVelX = (Sprite.player.posX - this.posX) / 4;
         this.nextVelY = -2 * Math.abs(this.nextVelX);
         this.stepY = -this.nextVelY / 4;
      }

   }

   public final String getName() {
      return names[this.itemType];
   }

   public final String getDescription() {
      return descriptions[this.itemType];
   }

   /**
    * Nothing is drawn when checkSlot0 holds. Type 0 uses frame 6, type 1 frame 7, books 4, and
    * types 6–13 frame 5; types 14–18 fall to frame 0.
    */
   public final void renderIcon(Graphics p_graphics, int p_x, int p_y) {
      if (!MainCanvas.checkSlot0()) {
         SpriteSheet icons = Stage.images[3];
         int frame;
         switch (this.itemType) {
            case 0:
               frame = 6;
               break;
            case 1:
               frame = 7;
               break;
            case 2:
            case 3:
            case 4:
            case 5:
               frame = 4;
               break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
               frame = 5;
               break;
            default:
               frame = 0;
         }

         icons.drawFrame(p_graphics, p_x, p_y, frame, 0, 0);
      }
   }

   public final int getPrice() {
      // Items are free when MainCanvas.checkSlot13() holds.
      return MainCanvas.checkSlot13() ? 0 : prices[this.itemType];
   }

   /**
    * Spell types are 6 through 15 inclusive.
    */
   private boolean isSpell() {
      switch (this.itemType) {
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
            return true;
         default:
            return false;
      }
   }
}
