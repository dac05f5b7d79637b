/*
 * Runs the player-controlled fighter: its per-tick logic, physics, stats, equipment and save data.
 * Each tick, onSpawn turns key state, timers and the queued nextMove into state changes and
 * velocities, and update then applies gravity, wall and ground collision and moves the position.
 * Progress is held in delay (level), timer (experience), frames (base stats and counters), items,
 * moves and rank; toBytes and fromBytes store and restore it as a fixed 150-byte record.
 * refreshStats turns base stats plus the three equipped item slots into maxHp, maxMp, attack and
 * defense, and must run after any of those inputs change. Almost every method first compares
 * check18 or check19 with GameStarter.keys and returns a neutral value when they differ.
 */
package com.obvilio.sprite;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.Animation;
import com.obvilio.engine.GameCanvas;
import com.obvilio.util.Render;
import com.obvilio.util.ResourceReader;
import unnamed.GameStarter;

/**
 * Shares comboCount and kills as statics, so every Fighter reads and changes the same attack-chain
 * counters.
 */
public final class Fighter extends Role {

   /**
    * Flip state: flipping is true while onSpawn steps through the scripted flip; flipRising and
    * flipFalling mark its two halves.
    */
   public boolean flipping;
   public boolean flipRising;
   public boolean flipFalling;
   // key codes entered while in combo input mode
   public int[] comboKeys;
   public boolean spareFlag;
   /**
    * While set, attack and special keys are stored in comboKeys instead of acting, and movement,
    * flip and skill keys are ignored.
    */
   public boolean comboInput;
   public boolean specialHit;
   /**
    * Set when the flip lands in state 6 and cleared once that landing animation ends.
    */
   public boolean flipLanding;
   public boolean charging;
   public boolean waiting;
   /**
    * Set on entering state 12 from state 10, so the first expiry of state 12's countdown starts a
    * small bounce and only the second one ends the knockdown.
    */
   private boolean pendingBounce;
   public int selectedIndex;
   /**
    * Slots 0, 1 and 2 are the equipped weapon, accessory and armour read by refreshStats; slots 3
    * to 14 are carried items. Every slot holds an Item object, and an empty slot has present set
    * to false.
    */
   public Item[] items;
   /**
    * Scratch item used by equipSkill to swap two slots by copying.
    */
   private Item swapItem;
   /**
    * Fixed pool of five effect slots filled by addEffect; a null entry is free.
    */
   public Popup[] popups;
   /**
    * Learned moves, packed from index 0; the first null entry ends the list.
    */
   private MagicInfo[] moves;
   /**
    * Selects which attack-chain table onSpawn uses (1 to 9); gainExp raises it by one on each even
    * level up to 9.
    */
   public int rank;
   public String title;
   /**
    * Queued follow-up: key presses during an attack set it, and when the current animation ends
    * onSpawn maps it to the next state and resets it to 0. During a special charge it counts up
    * instead, and the charge ends when it reaches 1.
    */
   private int nextMove;
   /**
    * Step number of the scripted flip, 0 when no flip is running.
    */
   private int flipStep;
   /**
    * Two counters saved with the fighter in three bytes each.
    */
   public int[] counters;
   /**
    * Experience bounds of the current level. With level L held in delay, nextLevelExp is 500L +
    * 100(L-1)L and prevLevelExp is the same formula for L-1, e.g. level 2 gives 500 and 1200.
    */
   public int prevLevelExp;
   public int nextLevelExp;
   /**
    * Raised by 5 on each level gained; saved in two bytes.
    */
   public int power;
   /**
    * Repeats of attack state 3 in the rank-1 chain; reset when the chain starts from another
    * state.
    */
   private static int comboCount;
   /**
    * Entries into attack state 8 in ranks 2 to 9; the secondary key compares it to limit how often
    * state 8 repeats. Code here only increments it.
    */
   public static int kills;
   /**
    * True while the mp-fuelled special runs; onSpawn then skips its normal logic and runs the
    * charge branch.
    */
   public boolean chargingSpecial;
   /**
    * Set when the secondary key is used in state 3; a primary press in state 4 clears it again.
    */
   public boolean heavyCombo;
   /**
    * Fixed messages, one per learned skill, filled in the static block.
    */
   public static final String[] skillMessages;
   public boolean extraFlag;
   public boolean leveledUp;
   /**
    * Accessory effects set by refreshStats from the type of the item in slot 1; each is cleared
    * first on every refresh.
    */
   public boolean accessoryType4;
   public boolean accessoryType5;
   /**
    * Regeneration flags set by refreshStats from accessory types 8 and 7; onSpawn then restores
    * one point every eighth frame.
    */
   private boolean hpRegen;
   private boolean mpRegen;
   public boolean statusFlag;
   /**
    * Set when a special ends in state 6. It gives the larger forward push in applyGravityBoost and
    * is cleared on the first tick out of state 6.
    */
   public boolean specialFinish;
   // compared against GameStarter.keys; every method is a no-op on mismatch
   public static int check18 = 43421;
   /**
    * Second gate value; some methods compare this one with GameStarter.keys[19] instead of check18
    * with keys[18].
    */
   public static int check19 = 22780;


   /**
    * Builds a fighter with all fifteen item slots filled with empty Item objects, so item code can
    * index any slot without a null check. Popup and move slots start null, which marks them free.
    */
   public Fighter(int type, Animation animation) {
      super(type, animation);
      this.comboKeys = new int[]{0, 0, 0};
      this.title = "\u6821\u5c09";
      this.counters = new int[]{0, 0};
      this.frames = new int[10];
      this.items = new Item[15];
      this.popups = new Popup[5];
      this.moves = new MagicInfo[10];

      for(int i = 0; i < this.items.length; ++i) {
         this.items[i] = new Item();
      }

      this.swapItem = new Item();
   }

   /**
    * Delegates to the base parser only when the gate matches; otherwise reports failure with
    * false.
    */
   public final boolean readSpriteData(byte[] data) {
      return check19 != GameStarter.keys[19]? false : super.readSpriteData(data);
   }

   /**
    * Adds a move at the first free slot and returns that slot's index, or -5 when all ten slots
    * are full. When the previous slot already has the same id nothing is added, but the free index
    * is still returned; e.g. moves [7, null] and moveId 7 returns 1 and leaves slot 1 empty.
    */
   public final int isSolidTile(int moveId) {
      if(check18 != GameStarter.keys[18]) {
         return 0;
      } else {
         for(int i = 0; i < this.moves.length; ++i) {
            if(this.moves[i] == null) {
               if(i > 0) {
                  if(this.moves[i - 1].magicId != moveId) {
                     this.moves[i] = new MagicInfo();
                     this.moves[i].setMagic(moveId);
                  }
               } else {
                  this.moves[i] = new MagicInfo();
                  this.moves[i].setMagic(moveId);
               }

               return i;
            }
         }

         return -5;
      }
   }

   /**
    * Counts the learned moves by finding the first null slot. When all ten slots are filled no
    * null is found and 0 is returned, the same result as an empty list.
    */
   public final int getLevelWidth() {
      if(check18 != GameStarter.keys[18]) {
         return 0;
      } else {
         for(int i = 0; i < this.moves.length; ++i) {
            if(this.moves[i] == null) {
               return i;
            }
         }

         return 0;
      }
   }

   /**
    * Returns the description field of the move at index; index must point at a filled slot or the
    * lookup fails.
    */
   public final String getMoveName(int index) {
      return check18 != GameStarter.keys[18]?null:this.moves[index].description;
   }

   /**
    * Returns the name field of the move at index, which must be a filled slot.
    */
   public final String getMoveDesc(int index) {
      return check19 != GameStarter.keys[19]?null:this.moves[index].name;
   }

   /**
    * Returns the magic id of the move at index, which must be a filled slot.
    */
   public final int getMoveLevel(int index) {
      return check18 != GameStarter.keys[18]?0:this.moves[index].magicId;
   }

   /**
    * Claims the first free popup slot, stores the slot index in the popup's extra field and
    * returns it. Returns null when all five slots are taken, since nothing here frees a slot.
    */
   public final Popup addEffect() {
      if(check19 != GameStarter.keys[19]) {
         return null;
      } else {
         for(int i = 0; i < this.popups.length; ++i) {
            if(this.popups[i] == null) {
               this.popups[i] = new Popup();
               this.popups[i].extra = i;
               return this.popups[i];
            }
         }

         return null;
      }
   }

   /**
    * Throws the fighter into the airborne knockback state 10, moving in the positive x direction
    * when the player's facingBits are nonzero and in the negative direction otherwise. velY starts
    * at minus Enemy.gravity and accY pulls it back, and tileX is set to the ticks that takes, |2 *
    * velY / accY|. For example velY -4096 and accY 1024 give 8 ticks, after which onSpawn handles
    * the landing.
    */
   public final void onInterrupted() {
      if(check19 != GameStarter.keys[19]) {
         return;
      }

      this.setState(10, this.direction, this.facingBits);
      this.velX = Sprite.player.facingBits != 0 ? Enemy.walkSpeed : -Enemy.walkSpeed;
      this.velY = -Enemy.gravity;
      this.accY = Enemy.jumpSpeed;
      this.lockedFacing = true;
      this.tileX = 2 * this.velY / this.accY;
      if(this.tileX < 0) {
         this.tileX = -this.tileX;
      }

   }

   /**
    * Writes a fixed 150-byte record, little-endian with the low byte first. Layout: 0 delay (1
    * byte), 1..3 timer, 4..23 frames[0..9] at 2 bytes each, 24..26 counters[0], 27..29
    * counters[1], 30..31 hp, 32..33 mp, 34 current level, 35..36 power, 37..126 fifteen items at 6
    * bytes each, 128 targetIndex, 130 rank, 131..140 move ids. Bytes 127, 129 and 141..149
    * stay zero. fromBytes must read the same offsets.
    */
   public final byte[] toBytes() {
      // Returns null when the gate fails, so callers must check before storing the record.
      if(check19 != GameStarter.keys[19]) {
         return null;
      } else {
         byte[] data = new byte[150];
         data[0] = (byte)this.delay;

         int i;
         for(i = 0; i < 3; ++i) {
            // Each shift by i << 3 (0, 8, 16) takes the next byte, so any value above 2^24 - 1
            // loses its high bits.
            data[i + 1] = (byte)(this.timer >> (i << 3));
         }

         for(i = 0; i < this.frames.length; ++i) {
            for(int j = 0; j < 2; ++j) {
               data[j + 4 + (i << 1)] = (byte)(this.frames[i] >> (j << 3));
            }
         }

         for(i = 0; i < 3; ++i) {
            data[i + 24] = (byte)(this.counters[0] >> (i << 3));
         }

         for(i = 0; i < 3; ++i) {
            data[i + 27] = (byte)(this.counters[1] >> (i << 3));
         }

         // A dead fighter is saved with full health, so loading never restores hp 0.
         if(this.hp <= 0) {
            this.hp = this.maxHp;
         }

         for(i = 0; i < 2; ++i) {
            data[i + 30] = (byte)(this.hp >> (i << 3));
         }

         for(i = 0; i < 2; ++i) {
            data[i + 32] = (byte)(this.mp >> (i << 3));
         }

         data[34] = (byte)GameScreen.currentLevel;

         for(i = 0; i < 2; ++i) {
            data[i + 35] = (byte)(this.power >> (i << 3));
         }

         for(i = 0; i < 15; ++i) {
            this.items[i].writeTo(data, 37 + i * 6);
         }

         data[128] = (byte)this.targetIndex;
         data[130] = (byte)this.rank;

         // Stops at the first empty move slot; the remaining bytes stay 0, which fromBytes reads
         // as the end of the list.
         for(i = 0; i < 10 && this.moves[i] != null; ++i) {
            data[i + 131] = (byte)this.moves[i].magicId;
         }

         return data;
      }
   }

   /**
    * Starts a new game from the fields of /res/param.bin: field 0 is the level, fields 1 to 4 the
    * base stats in frames[0..3], field 5 power and field 7 rank. Field 6 is not read. Progress
    * counters, items and moves are cleared, and refreshStats(true) then fills hp and mp to the new
    * maxima.
    */
   public final void loadParams() {
      if(check18 != GameStarter.keys[18]) {
         return;
      }

      String params = ResourceReader.loadString("/res/param.bin", 0);
      this.delay = ResourceReader.getIntField(params, 0);
      // Level bounds use the same formula as gainExp; e.g. level 1 gives nextLevelExp 500 and
      // prevLevelExp 0.
      this.nextLevelExp = 500 * this.delay + 100 * (this.delay - 1) * this.delay;
      this.prevLevelExp = 500 * (this.delay - 1) + 100 * (this.delay - 2) * (this.delay - 1);
      this.timer = 0;
      this.frames[0] = ResourceReader.getIntField(params, 1);
      this.frames[1] = ResourceReader.getIntField(params, 2);
      this.frames[2] = ResourceReader.getIntField(params, 3);
      this.frames[3] = ResourceReader.getIntField(params, 4);
      this.frames[4] = 0;

      int i;
      // Zeroes the progress slots frames[4..9], including the kill count in frames[4] and the
      // rank-name index frames[5] that refreshStats reads.
      for(i = 4; i < this.frames.length; ++i) {
         this.frames[i] = 0;
      }

      this.counters[0] = 0;
      this.counters[1] = 0;
      if(this.hp <= 0) {
         this.hp = this.maxHp;
      }

      for(i = 0; i < 15; ++i) {
         this.items[i].present = false;
      }

      this.power = ResourceReader.getIntField(params, 5);

      for(i = 0; i < 10; ++i) {
         this.moves[i] = null;
      }

      // Puts a placeholder entry with id -1 in move slot 0, so the list is not empty and later
      // moves start at slot 1.
      this.isSolidTile(-1);
      this.targetIndex = -1;
      this.rank = ResourceReader.getIntField(params, 7);
      // Must follow the base stats and item clearing, because it derives maxHp and maxMp from them
      // and refills hp and mp.
      this.refreshStats(true);
      this.setState(0, 0, 0);
   }

   /**
    * Restores the record written by toBytes at the same offsets and recomputes the level bounds
    * from the saved level. refreshStats(false) keeps the saved hp and mp instead of refilling
    * them.
    */
   public final void fromBytes(byte[] data) {
      if(check18 != GameStarter.keys[18]) {
         return;
      }

      this.delay = ResourceReader.bytesToInt(data, 0, 1);
      this.nextLevelExp = 500 * this.delay + 100 * (this.delay - 1) * this.delay;
      this.prevLevelExp = 500 * (this.delay - 1) + 100 * (this.delay - 2) * (this.delay - 1);
      this.timer = ResourceReader.bytesToInt(data, 1, 3);

      int i;
      for(i = 0; i < this.frames.length; ++i) {
         this.frames[i] = ResourceReader.bytesToInt(data, 4 + i * 2, 2);
      }

      this.counters[0] = ResourceReader.bytesToInt(data, 24, 3);
      this.counters[1] = ResourceReader.bytesToInt(data, 27, 3);
      this.hp = ResourceReader.bytesToInt(data, 30, 2);
      this.mp = ResourceReader.bytesToInt(data, 32, 2);
      // Assigns the raw byte, so the level number goes through Java's signed byte conversion.
      GameScreen.currentLevel = data[34];
      this.power = ResourceReader.bytesToInt(data, 35, 2);

      for(i = 0; i < 15; ++i) {
         this.items[i].readFrom(data, 37 + i * 6);
      }

      this.targetIndex = ResourceReader.bytesToInt(data, 128, 1);
      this.rank = ResourceReader.bytesToInt(data, 130, 1);

      for(i = 0; i < 10; ++i) {
         this.moves[i] = null;
      }

      // Reads move ids until the first zero byte, since toBytes leaves unused slots as 0.
      for(i = 0; i < 10; ++i) {
         int moveId = ResourceReader.bytesToInt(data, i + 131, 1);
         if(moveId == 0) {
            break;
         }

         if(this.moves[i] == null) {
            this.moves[i] = new MagicInfo();
         }

         this.moves[i].setMagic(moveId);
      }

      this.refreshStats(false);
      this.setState(0, 0, 0);
   }

   /**
    * Runs the fighter's logic for one tick: the scripted flip, countdowns and regeneration, the
    * state machine, and then key input. While a special is charging only the final branch runs.
    */
   public final void onSpawn() {
      if(check18 != GameStarter.keys[18]) {
         return;
      }

      // On the ground and not charging, velocity is cleared every tick, so walking speed holds
      // only while input sets it again; airborne arcs and charges keep theirs.
      if(!this.lockedFacing && !this.chargingSpecial) {
         this.velX = 0;
         this.velY = 0;
      }

      // The tick that clears specialFinish skips the flip logic.
      if(this.specialFinish && this.state != 6) {
         this.specialFinish = false;
      } else {
         if(this.flipping && this.hp > 0) {
            // scripted flip: one step per tick
            ++this.flipStep;
            // Steps 2 to 5 rise (negative velY), step 6 switches to the falling frame, steps 7 and
            // 8 descend, step 9 only moves sideways, and the first step after 9 lands in state 6.
            // Each step returns, so countdowns, regeneration, the state machine and input are all
            // skipped while flipping; velX keeps its last value because step 2 sets lockedFacing.
            switch(this.flipStep) {
            case 1:
               this.setFrame(7 | this.facingBits);
               return;
            case 2:
               this.setFrame(43 | this.facingBits);
               this.velY = -20480;
               if(this.facingBits == 0) {
                  this.velX = 10240;
               } else {
                  this.velX = -10240;
               }

               this.lockedFacing = true;
               return;
            case 3:
               this.velY = -30720;
               if(this.facingBits == 0) {
                  this.velX = 15360;
                  return;
               }

               this.velX = -15360;
               return;
            case 4:
               this.velY = -2048;
               return;
            case 5:
               this.velY = -3072;
               if(this.facingBits == 0) {
                  this.velX = 2048;
                  return;
               }

               this.velX = -2048;
               return;
            case 6:
               this.setFrame(10 | this.facingBits);
               this.flipRising = false;
               this.flipFalling = true;
               return;
            case 7:
               this.velY = 30720;
               if(this.facingBits == 0) {
                  this.velX = 15360;
                  return;
               }

               this.velX = -15360;
               return;
            case 8:
               this.velY = 25600;
               if(this.facingBits == 0) {
                  this.velX = 7168;
                  return;
               }

               this.velX = -7168;
               return;
            case 9:
               if(this.facingBits == 0) {
                  this.velX = 7168;
                  return;
               }

               this.velX = -7168;
               return;
            default:
               this.flipFalling = false;
               this.setState(6, this.direction, this.facingBits);
               this.flipLanding = true;
               this.flipping = false;
               this.flipStep = 0;
               return;
            }
         }

         // Clears the landing flag once the state-6 landing animation has finished.
         if(this.flipLanding && this.state == 6 && this.isAnimEnded()) {
            this.flipLanding = false;
         }
      }

      if(!this.chargingSpecial) {
         // tileX and tileY are countdowns decremented once per tick: tileX times states 9 to 12
         // and the first hit of the rank-1 chain, and tileY must reach 0 before the key-32768
         // skill can fire again.
         --this.tileX;
         --this.tileY;
         // Regeneration restores one point on frames where GameScreen.frameCounter is a multiple
         // of 8.
         if(this.hpRegen && GameScreen.frameCounter % 8 == 0) {
            this.heal(1);
         }

         if(this.mpRegen && GameScreen.frameCounter % 8 == 0) {
            this.restoreMp(1);
         }

         switch(this.state) {
         case 0:
            // A secondary-key press in idle queues -1, which starts attack state 7 once the idle
            // animation ends.
            if(this.isAnimEnded() && this.nextMove == -1) {
               this.nextMove = 0;
               this.setState(7, this.direction, this.facingBits);
            }
            break;
         case 2:
            // State 2 is the skill started by key 32768; when it ends, the animation in
            // targetIndex plays and the fighter returns to idle.
            if(this.isAnimEnded()) {
               this.playAnimation(this.targetIndex);
               this.setState(0, this.direction, this.facingBits);
            }
            break;
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
            // States 3 to 8 form the attack chain. When the current animation ends, the queued
            // nextMove picks the next state from the table of the fighter's rank, and nextMove is
            // then reset to 0.
            switch(this.rank) {
            case 1:
               // Adds forward push on chosen frames before the end check.
               this.applyGravityBoost();
               if(this.isAnimEnded()) {
                  // Rank-1 table: -4 goes to state 6, -3 and 1 to 4, -2 to 5, -1 to 7, 0 to idle,
                  // and 3 repeats state 3 and counts the repeat in comboCount.
                  switch(this.nextMove) {
                  case -4:
                     this.setState(6, this.direction, this.facingBits);
                     break;
                  case -3:
                     this.setState(4, this.direction, this.facingBits);
                     break;
                  case -2:
                     this.setState(5, this.direction, this.facingBits);
                     break;
                  case -1:
                     this.setState(7, this.direction, this.facingBits);
                     break;
                  case 0:
                     this.setState(0, this.direction, this.facingBits);
                     break;
                  case 1:
                     this.setState(4, this.direction, this.facingBits);
                     break;
                  case 2:
                     this.setState(6, this.direction, this.facingBits);
                     break;
                  case 3:
                     this.setState(3, this.direction, this.facingBits);
                     ++comboCount;
                     break;
                  default:
                     this.nextMove = 0;
                     break;
                  }

                  this.nextMove = 0;
               }
               break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
               this.applyGravityBoost();
               if(this.isAnimEnded()) {
                  // Ranks 2 to 9: -4 and -3 both count a kill and enter state 8; the other values
                  // map as in the rank-1 table except that 2 goes to state 5, 3 and 6 to state 6,
                  // and 5 to state 4.
                  switch(this.nextMove) {
                  case -4:
                     ++kills;
                     this.setState(8, this.direction, this.facingBits);
                     break;
                  case -3:
                     ++kills;
                     this.setState(8, this.direction, this.facingBits);
                     break;
                  case -2:
                     this.setState(5, this.direction, this.facingBits);
                     break;
                  case -1:
                     this.setState(7, this.direction, this.facingBits);
                     break;
                  case 0:
                     this.setState(0, this.direction, this.facingBits);
                     break;
                  case 1:
                     this.setState(4, this.direction, this.facingBits);
                     break;
                  case 2:
                     this.setState(5, this.direction, this.facingBits);
                     break;
                  case 3:
                     this.setState(6, this.direction, this.facingBits);
                     break;
                  case 5:
                     this.setState(4, this.direction, this.facingBits);
                     break;
                  case 6:
                     this.setState(6, this.direction, this.facingBits);
                     break;
                  default:
                     this.nextMove = 0;
                     break;
                  }

                  this.nextMove = 0;
               }
               break;
            default:
               break;
            }
            break;
         case 9:
            // State 9 lasts until its tileX countdown runs out, then returns to idle.
            if(this.tileX <= 0) {
               this.setState(0, this.direction, this.facingBits);
            }
            break;
         case 10:
            // When the airborne knockback runs out, the fighter lies in state 12 for 2 ticks with
            // no motion and a bounce pending.
            if(this.tileX <= 0) {
               this.setState(12, this.direction, this.facingBits);
               this.tileX = 2;
               this.velY = 0;
               this.velX = 0;
               this.pendingBounce = true;
            }
            break;
         case 11:
            // State 11 waits out its countdown and then starts the same airborne knockback as
            // onInterrupted.
            if(this.tileX <= 0) {
               this.setState(10, this.direction, this.facingBits);
               this.velX = Sprite.player.facingBits != 0 ? Enemy.walkSpeed : -Enemy.walkSpeed;
               this.velY = -Enemy.gravity;
               this.accY = Enemy.jumpSpeed;
               this.lockedFacing = true;
               this.tileX = 2 * this.velY / this.accY;
               if(this.tileX < 0) {
                  this.tileX = -this.tileX;
               }
            }
            break;
         case 12:
            if(this.tileX <= 0) {
               // The first expiry of state 12 starts a small hop: velY -6144 with accY 2048 gives
               // tileX = |2 * -6144 / 2048| = 6 ticks in the air.
               if(this.pendingBounce) {
                  this.pendingBounce = false;
                  this.velY = -6144;
                  this.accY = 2048;
                  this.lockedFacing = true;
                  this.tileX = 2 * this.velY / this.accY;
                  if(this.tileX < 0) {
                     this.tileX = -this.tileX;
                  }
                  break;
               }

               // Dying only takes effect after the bounce. It switches the screen to state 19 and
               // starts the countdown.
               if(this.hp <= 0) {
                  // Loads the overlay image only once, reusing it on later deaths.
                  if(Scene.overlayImage == null) {
                     Scene.loadSkillImage();
                  }

                  GameScreen.screenState = 19;
                  this.levelData.startCountdown();
                  this.levelData.gameCanvas.clearKeyState();
                  Scene.phase = 0;
                  break;
               }

               this.setState(0, this.direction, this.facingBits);
            }
            break;
         default:
            break;
         }

         // Input is read only while hp is above 0.
         if(this.isActive2()) {
            GameCanvas canvas = this.levelData.getEngine();
            int comboKey = 0;
            // Every case that finishes with break handled skips the idle reset after the switch. A
            // plain break, or a key state with no case, falls through to it and ends walking.
            handled: {
               // Matches the key state against single values, so a key state with no case here is
               // treated as no input.
               switch(canvas.getKeyState()) {
               case 1:
                  // Walking is locked out during states 2 to 12; returning here also skips storing
                  // combo keys.
                  if(this.state >= 2 && this.state <= 12) {
                     return;
                  }

                  this.velX = -8192;
                  // setState runs only when state or direction changes, so holding the key does
                  // not restart the walk animation every tick. Integer.MIN_VALUE serves as both
                  // direction and facing for negative-x movement; 0 means positive x.
                  if(this.state == 1 && this.direction == Integer.MIN_VALUE) {
                     break handled;
                  }

                  this.setState(1, Integer.MIN_VALUE, Integer.MIN_VALUE);
                  break handled;
               case 2:
                  if(this.state >= 2 && this.state <= 12) {
                     return;
                  }

                  this.velX = 8192;
                  if(this.state == 1 && this.direction == 0) {
                     break handled;
                  }

                  this.setState(1, 0, 0);
                  break handled;
               case 4:
                  if(this.state >= 2 && this.state <= 12) {
                     return;
                  }

                  this.velY = -4096;
                  if(this.state == 1 && this.direction == 1) {
                     break handled;
                  }

                  // Vertical walking keeps the current facing and uses directions 1 and 2.
                  this.setState(1, 1, this.facingBits);
                  break handled;
               case 8:
                  if(this.state >= 2 && this.state <= 12) {
                     return;
                  }

                  this.velY = 4096;
                  if(this.state == 1 && this.direction == 2) {
                     break handled;
                  }

                  this.setState(1, 2, this.facingBits);
                  break handled;
               case 16:
                  if(this.comboInput) {
                     // Combo mode maps this key to code 2 and clears the key state, so one press
                     // is stored once.
                     comboKey = 2;
                     this.levelData.gameCanvas.clearKeyState();
                     break handled;
                  }

                  if(this.state >= 9 && this.state <= 12 || this.state == 2) {
                     break handled;
                  }

                  // Rank-1 trace: a press from idle enters state 3 with comboCount 0; a press in 3
                  // queues 3, which repeats state 3 and makes comboCount 1; the next press queues
                  // 1 for state 4, then 2 for state 6, then 0 for idle.
                  switch(this.rank) {
                  case 1:
                     switch(this.state) {
                     case 3:
                        this.tileX = 0;
                        if(comboCount > 0) {
                           this.nextMove = 1;
                           break;
                        }

                        this.nextMove = 3;
                        break;
                     case 4:
                        this.nextMove = 2;
                        this.tileX = 0;
                        break;
                     case 6:
                        this.nextMove = 0;
                        this.tileX = 0;
                        break;
                     case 7:
                        this.nextMove = 0;
                        break;
                     default:
                        this.setState(3, this.direction, this.facingBits);
                        comboCount = 0;
                        // The first rank-1 hit's window lasts as long as action 4.
                        this.tileX = this.tileMap.getFramePartCount(4);
                        break;
                     }
                     break;
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                  case 9:
                     // Ranks 2 to 9 chain each press one state forward (3 to 4, 4 to 5, 5 to 6)
                     // and return to idle after states 6 and 7.
                     switch(this.state) {
                     case 3:
                        this.nextMove = 1;
                        break;
                     case 4:
                        this.nextMove = 2;
                        this.heavyCombo = false;
                        break;
                     case 5:
                        this.nextMove = 3;
                        break;
                     case 6:
                        this.nextMove = 0;
                        break;
                     case 7:
                        this.nextMove = 0;
                        break;
                     default:
                        this.setState(3, this.direction, this.facingBits);
                        break;
                     }
                     break;
                  default:
                     break;
                  }
                  break handled;
               // These keys are consumed without effect, so a walk in progress is not reset to
               // idle.
               case 32:
               case 128:
                  break handled;
               case 256:
                  if(this.comboInput) {
                     return;
                  }

                  // A flip starts only on the ground; state is set directly to 0 without setState,
                  // and the flip steps begin on the next tick.
                  if(!this.lockedFacing) {
                     this.flipping = true;
                     this.flipRising = true;
                     this.state = 0;
                  }
                  break handled;
               case 1024:
                  if(this.comboInput) {
                     comboKey = 1;
                     this.levelData.gameCanvas.clearKeyState();
                     break handled;
                  }

                  // During knockdown states 9 to 12 the secondary key has no effect.
                  if(this.state >= 9 && this.state <= 12 && this.state != 2) {
                     break;
                  }

                  // Secondary key: in states 3 to 5 it queues a branch move, and in state 8 it can
                  // repeat state 8 while kills stays within a rank limit. For example at rank 2, a
                  // press in state 4 queues -3, which enters state 8 with kills 1; a press there
                  // queues -4, which enters 8 again with kills 2, after which further presses only
                  // queue -1 once the animation ends.
                  switch(this.rank) {
                  case 1:
                     switch(this.state) {
                     case 3:
                        Role.superReady = true;
                        this.nextMove = -2;
                        this.heavyCombo = true;
                        break;
                     case 4:
                        Role.superReady = true;
                        // In the rank-1 table -4 leads to state 6 and -3 to state 4, so action 25
                        // picks a different follow-up.
                        if(this.action == 25) {
                           this.nextMove = -4;
                           break;
                        }

                        this.nextMove = -3;
                        break;
                     default:
                        if(this.isAnimEnded()) {
                           this.nextMove = -1;
                        }
                        break;
                     }
                     break;
                  case 2:
                     switch(this.state) {
                     case 3:
                        Role.superReady = true;
                        this.nextMove = -2;
                        this.heavyCombo = true;
                        break;
                     case 4:
                        if(this.action == 25) {
                           Role.superReady = true;
                           this.nextMove = -3;
                           break;
                        }

                        this.nextMove = -3;
                        break;
                     case 5:
                        Role.superReady = true;
                        this.nextMove = 5;
                        break;
                     case 8:
                        if(kills <= 1) {
                           this.nextMove = -4;
                           break;
                        }

                        if(this.isAnimEnded()) {
                           this.nextMove = -1;
                        }
                        break;
                     default:
                        if(this.isAnimEnded()) {
                           this.nextMove = -1;
                        }
                        break;
                     }
                     break;
                  case 3:
                     switch(this.state) {
                     case 3:
                        Role.superReady = true;
                        this.nextMove = -2;
                        this.heavyCombo = true;
                        break;
                     case 4:
                        if(this.action == 25) {
                           Role.superReady = true;
                           this.nextMove = -3;
                           break;
                        }

                        this.nextMove = -3;
                        break;
                     case 5:
                        Role.superReady = true;
                        this.nextMove = 5;
                        break;
                     case 8:
                        if(kills <= 2) {
                           this.nextMove = -4;
                           break;
                        }

                        if(this.isAnimEnded()) {
                           this.nextMove = -1;
                        }
                        break;
                     default:
                        if(this.isAnimEnded()) {
                           this.nextMove = -1;
                        }
                        break;
                     }
                     break;
                  case 4:
                     switch(this.state) {
                     case 3:
                        Role.superReady = true;
                        this.nextMove = -2;
                        this.heavyCombo = true;
                        break;
                     case 4:
                        // From rank 4 up, action 37 of state 4 queues 6, which the ranks 2 to 9
                        // table sends to state 6.
                        if(this.action == 37) {
                           Role.superReady = true;
                           this.nextMove = 6;
                           break;
                        }

                        this.nextMove = -3;
                        break;
                     case 5:
                        Role.superReady = true;
                        this.nextMove = 5;
                        break;
                     case 8:
                        if(kills <= 1) {
                           this.nextMove = -4;
                           break;
                        }

                        // At rank 4 with exactly two kills, the press queues 3, which leads to
                        // state 6 instead of another state 8.
                        if(kills == 2) {
                           this.nextMove = 3;
                           break;
                        }

                        if(this.isAnimEnded()) {
                           this.nextMove = -1;
                        }
                        break;
                     default:
                        if(this.isAnimEnded()) {
                           this.nextMove = -1;
                        }
                        break;
                     }
                     break;
                  case 5:
                  case 6:
                     switch(this.state) {
                     case 3:
                        Role.superReady = true;
                        this.nextMove = -2;
                        this.heavyCombo = true;
                        break;
                     case 4:
                        if(this.action == 37) {
                           Role.superReady = true;
                           this.nextMove = 6;
                           break;
                        }

                        this.nextMove = -3;
                        break;
                     case 5:
                        Role.superReady = true;
                        this.nextMove = 5;
                        break;
                     case 8:
                        if(kills <= 2) {
                           this.nextMove = -4;
                           break;
                        }

                        if(kills == 3) {
                           this.nextMove = 3;
                           break;
                        }

                        if(this.isAnimEnded()) {
                           this.nextMove = -1;
                        }
                        break;
                     default:
                        if(this.isAnimEnded()) {
                           this.nextMove = -1;
                        }
                        break;
                     }
                     break;
                  case 7:
                  case 8:
                     switch(this.state) {
                     case 3:
                        Role.superReady = true;
                        this.nextMove = -2;
                        this.heavyCombo = true;
                        break;
                     case 4:
                        if(this.action == 37) {
                           Role.superReady = true;
                           this.nextMove = 6;
                           break;
                        }

                        this.nextMove = -3;
                        break;
                     case 5:
                        Role.superReady = true;
                        this.nextMove = 5;
                        break;
                     case 8:
                        if(kills <= 2) {
                           this.nextMove = -4;
                           break;
                        }

                        if(kills == 3) {
                           this.nextMove = -1;
                           break;
                        }

                        if(this.isAnimEnded()) {
                           this.nextMove = -1;
                        }
                        break;
                     default:
                        if(this.isAnimEnded()) {
                           this.nextMove = -1;
                        }
                        break;
                     }
                     break;
                  case 9:
                     switch(this.state) {
                     // Unlike ranks 1 to 8, state 3 here does not set Role.superReady.
                     case 3:
                        this.nextMove = -2;
                        this.heavyCombo = true;
                        break;
                     case 4:
                        if(this.action == 37) {
                           Role.superReady = true;
                           this.nextMove = 6;
                           break;
                        }

                        this.nextMove = -3;
                        break;
                     case 5:
                        Role.superReady = true;
                        this.nextMove = 5;
                        break;
                     case 8:
                        if(kills <= 2) {
                           this.nextMove = -4;
                           break;
                        }

                        if(kills == 3) {
                           this.nextMove = -1;
                           break;
                        }

                        if(this.isAnimEnded()) {
                           this.nextMove = -1;
                        }
                        break;
                     default:
                        if(this.isAnimEnded()) {
                           this.nextMove = -1;
                        }
                        break;
                     }
                     break;
                  default:
                     break;
                  }
                  break handled;
               case 8192:
                  if(this.comboInput) {
                     comboKey = 3;
                     this.levelData.gameCanvas.clearKeyState();
                     break handled;
                  }

                  // Needs at least 100 mp and no airborne knockback. The mp band sets how many
                  // times action 44 plays before the special ends: up to 130 mp starts nextMove at
                  // 0 for one play, up to 170 at -1 for two, and above that at -2 for three. For
                  // example mp 150 starts at -1.
                  if(this.mp >= 100 && this.state != 10) {
                     this.chargingSpecial = true;
                     if(this.mp <= 130) {
                        this.nextMove = 0;
                     } else if(this.mp <= 170) {
                        this.nextMove = -1;
                     } else {
                        this.nextMove = -2;
                     }

                     // Sets state directly, so the charge shows frame 33 without going through
                     // setState.
                     this.state = 5;
                     this.setFrame(33 | this.facingBits);
                  }
                  break handled;
               case 32768:
                  if(this.comboInput || this.state >= 2 && this.state <= 12) {
                     return;
                  }

                  // Fires the skill only once the tileY cooldown has reached 0.
                  if(this.tileY <= 0) {
                     this.setState(2, this.direction, this.facingBits);
                     this.spawnEffect(2, 31, this);
                  }
                  break handled;
               default:
                  break;
               }

               if(this.state == 1) {
                  this.setState(0, this.direction, this.facingBits);
               }
            }

            // In combo mode the mapped key code (1, 2 or 3) goes into the first empty of the three
            // comboKeys slots; once all three are filled, further keys are dropped.
            if(this.comboInput) {
               for(int i = 0; i < 3; ++i) {
                  if(this.comboKeys[i] == 0 && comboKey != 0) {
                     this.comboKeys[i] = comboKey;
                     return;
                  }
               }

               return;
            }
         }

         return;
      }

      // Charge branch: drains 4 mp per tick, loops action 44 and counts each finished animation in
      // nextMove.
      if(this.chargingSpecial) {
         this.mp -= 4;
         // Once nextMove reaches 1 and the animation ends, mp is emptied and the special finishes
         // in state 6 with specialFinish set.
         if(this.nextMove == 1 && this.isAnimEnded()) {
            this.mp = 0;
            this.chargingSpecial = false;
            this.specialHit = false;
            this.nextMove = 0;
            this.specialFinish = true;
            this.setState(6, this.direction, this.facingBits);
            return;
         }

         int facing = this.facingBits;
         if(this.isAnimEnded()) {
            // & binds tighter than |, so only the top four bits of facing are kept and ORed with
            // action 44.
            this.setFrame(44 | facing & -268435456);
            ++this.nextMove;
         }

         // Spawns a charge effect on every fifth frame index (0, 5, 10 and so on).
         if(this.frameIndex % 5 == 0) {
            this.spawnEffect(3, 31, this);
         }

         // Action 44 moves forward 4096 per tick on even frame indices only; other ticks stand
         // still.
         if(this.action == 44 && this.frameIndex % 2 == 0) {
            if(this.facingBits == 0) {
               this.velX = 4096;
            } else {
               this.velX = -4096;
            }
         } else {
            this.velX = 0;
         }

         if(this.isActive2()) {
            GameCanvas canvas = this.levelData.getEngine();
            // Left and right keys can turn the fighter mid-charge, keeping the state and making
            // the velocity point the new way.
            switch(canvas.getKeyState()) {
            case 1:
               if(this.facingBits != Integer.MIN_VALUE) {
                  if(this.velX > 0) {
                     this.velX = -this.velX;
                  }

                  this.setState(this.state, Integer.MIN_VALUE, Integer.MIN_VALUE);
                  return;
               }
               break;
            case 2:
               if(this.facingBits != 0) {
                  if(this.velX < 0) {
                     this.velX = -this.velX;
                  }

                  this.setState(this.state, 0, 0);
               }
               break;
            default:
               break;
            }
         }
      }
   }

   /**
    * Physics for one tick. While lockedFacing marks an airborne arc, accY is added to velY and
    * only wall collisions are checked. On the ground, vertical moves check the ceiling and floor
    * and horizontal moves check wall climbing. lastY tracks the ground height, and an arc ends
    * when posY comes back down to it, which clears all motion and snaps to lastY.
    */
   public final void update() {
      if(check18 != GameStarter.keys[18]) {
         return;
      }

      this.advanceFrame();
      if(this.lockedFacing) {
         this.velY += this.accY;
      }

      this.moveX = this.velX;
      this.moveY = this.velY;
      if(!this.lockedFacing) {
         if(this.moveY != 0) {
            this.bumpHeadAndStick();
            this.settleOnGround();
         } else {
            this.climbLeftWall();
            this.climbRightWall();
         }
      } else if(!this.collideLeftWall()) {
         this.collideRightWall();
      }

      this.posX += this.moveX;
      this.posY += this.moveY;
      if(!this.lockedFacing) {
         this.lastY = this.posY;
      }

      if(this.lockedFacing && this.posY >= this.lastY) {
         this.velY = 0;
         this.velX = 0;
         this.accY = 0;
         this.accX = 0;
         this.posY = this.lastY;
         this.lockedFacing = false;
      }

   }

   /**
    * Moves the item at index into the equipment slot of its type group: 0 to 3 go to slot 0; 4 to
    * 10 and 18 to 20 to slot 1; 11 to 17 to slot 2. An occupied slot is swapped through swapItem,
    * and an empty one is filled while the source is marked empty. Other types do nothing, and
    * stats are not recomputed here.
    */
   public final void equipSkill(int index) {
      if(check19 != GameStarter.keys[19]) {
         return;
      }

      switch(this.items[index].typeId) {
      case 0:
      case 1:
      case 2:
      case 3:
         if(this.items[0].present) {
            this.swapItem.copyFrom(this.items[index]);
            this.items[index].copyFrom(this.items[0]);
            this.items[0].copyFrom(this.swapItem);
         } else {
            this.items[0].copyFrom(this.items[index]);
            this.items[index].present = false;
         }
         break;
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 18:
      case 19:
      case 20:
         if(this.items[1].present) {
            this.swapItem.copyFrom(this.items[index]);
            this.items[index].copyFrom(this.items[1]);
            this.items[1].copyFrom(this.swapItem);
         } else {
            this.items[1].copyFrom(this.items[index]);
            this.items[index].present = false;
         }
         break;
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
         if(this.items[2].present) {
            this.swapItem.copyFrom(this.items[index]);
            this.items[index].copyFrom(this.items[2]);
            this.items[2].copyFrom(this.swapItem);
         } else {
            this.items[2].copyFrom(this.items[index]);
            this.items[index].present = false;
         }
      }

   }

   /**
    * Returns the item's equipment slot when it is free, otherwise the first free carried slot from
    * 3 to 14, or -1 when all are full. Types outside the three groups go straight to the carried
    * slots.
    */
   public final int findFreeSlot(int type) {
      if(check18 != GameStarter.keys[18]) {
         return 0;
      } else {
         switch(type) {
         case 0:
         case 1:
         case 2:
         case 3:
            if(!this.items[0].present) {
               return 0;
            }
            break;
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 18:
         case 19:
         case 20:
            if(!this.items[1].present) {
               return 1;
            }
            break;
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
            if(!this.items[2].present) {
               return 2;
            }
         }

         for(int slot = 3; slot < this.items.length; ++slot) {
            if(!this.items[slot].present) {
               return slot;
            }
         }

         return -1;
      }
   }

   /**
    * While the current animation is on frame index 1, spawns actor 13 just below the fighter's
    * feet. Positions are shifted right by 10 to convert fixed-point units.
    */
   public final void drawEffects(Graphics g) {
      if(check18 != GameStarter.keys[18]) {
         return;
      }

      switch(this.frameIndex) {
      case 1:
         Spawner spawner;
         if((spawner = (Spawner)this.spriteManager.spawnActor(13, -1)) != null) {
            spawner.placeAt(0, this.posX >> 10, (this.posY >> 10) + 1);
            spawner.active = true;
            spawner.owner = this;
            spawner.mode = 1;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Despite its name, adds a horizontal push toward the facing side on chosen frames: frames 1 to
    * 3 of state 6 after a special (30720), frame 2 of state 6 otherwise (16384), frame 1 of state
    * 4 (12288), and every frame of state 8 (14336). Facing is negative x when any of the top four
    * bits of facingBits is set. The push lasts until the next grounded onSpawn clears velX.
    */
   private void applyGravityBoost() {
      if(check18 != GameStarter.keys[18]) {
         return;
      }

      if(this.state == 6) {
         if(this.specialFinish) {
            if(this.frameIndex != 1 && this.frameIndex != 2 && this.frameIndex != 3) {
               return;
            }

            if((this.facingBits & -268435456) != 0) {
               this.velX -= 30720;
            } else {
               this.velX += 30720;
            }
         } else if(this.frameIndex == 2) {
            if((this.facingBits & -268435456) != 0) {
               this.velX -= 16384;
            } else {
               this.velX += 16384;
            }
         }
      } else if(this.state == 4 && this.frameIndex == 1) {
         if((this.facingBits & -268435456) != 0) {
            this.velX -= 12288;
         } else {
            this.velX += 12288;
         }
      } else if(this.state == 8) {
         if((this.facingBits & -268435456) != 0) {
            this.velX -= 14336;
         } else {
            this.velX += 14336;
         }
      }

   }

   /**
    * Adds the enemy's timer value as experience, counts the kill in frames[4] and restores 5 mp.
    * The loop handles several level-ups at once. For example, at level 1 with 0 exp, 1300 exp
    * passes 500 for level 2 and then 1200 for level 3, where the next bound is 2100. Each level
    * raises power and the base stats, raises rank on even levels up to 9, and refills hp and mp.
    */
   public final void gainExp(Enemy enemy) {
      if(check19 != GameStarter.keys[19]) {
         return;
      }

      this.timer += enemy.timer;
      ++this.frames[4];
      this.restoreMp(5);

      while(this.timer >= this.nextLevelExp) {
         ++this.delay;
         this.prevLevelExp = 500 * (this.delay - 1) + 100 * (this.delay - 2) * (this.delay - 1);
         this.nextLevelExp = 500 * this.delay + 100 * (this.delay - 1) * this.delay;
         this.power += 5;
         this.frames[0] += 2;
         this.frames[1] += 2 + Render.randomBelow(2);
         this.frames[2] += 2 + Render.randomBelow(2);
         this.frames[3] += 5;
         if(this.delay % 2 == 0 && this.rank < 9) {
            ++this.rank;
         }

         this.refreshStats(true);
         this.leveledUp = true;
      }

   }

   /**
    * Rebuilds derived stats from scratch: base values from frames, then weapon, accessory and
    * armour bonuses. The flags are cleared first so that unequipped effects disappear. Defense is
    * (frames[2] - 50) / 30, so 110 gives 2. refill sets hp and mp to the new maxima; fromBytes
    * passes false to keep the saved values.
    */
   public final void refreshStats(boolean refill) {
      if(check19 != GameStarter.keys[19]) {
         return;
      }

      this.accessoryType4 = false;
      this.accessoryType5 = false;
      this.hpRegen = false;
      this.mpRegen = false;
      this.statusFlag = false;
      this.maxHp = this.frames[1];
      this.maxMp = this.frames[3];
      this.attack = this.frames[0] / 10;
      this.defense = (this.frames[2] - 50) / 30;
      // frames[5] indexes GameScreen.rankNames, so it must stay within that array.
      this.title = GameScreen.rankNames[this.frames[5]];
      if(this.items[0].present) {
         this.attack += this.items[0].stats[0];
         this.maxMp += this.items[0].stats[2];
      }

      if(this.items[1].present) {
         // Percentage bonuses use the value reached so far; for example type 6 with stats[0] 20 on
         // maxHp 200 gives 240. Because the weapon is added first, type 10 scales the attack that
         // already includes the weapon bonus.
         switch(this.items[1].typeId) {
         case 4:
            this.accessoryType4 = true;
            break;
         case 5:
            this.accessoryType5 = true;
            break;
         case 6:
            this.maxHp += this.maxHp * this.items[1].stats[0] / 100;
            break;
         case 7:
            this.mpRegen = true;
            break;
         case 8:
            this.hpRegen = true;
            break;
         case 9:
            this.maxMp += this.maxMp * this.items[1].stats[0] / 100;
            break;
         case 10:
            this.attack += this.attack * this.items[1].stats[0] / 100;
            break;
         case 18:
            this.defense += this.items[1].stats[0];
            break;
         case 19:
            this.maxHp += this.items[1].stats[0];
            break;
         case 20:
            this.attack += this.items[1].stats[0];
         }
      }

      if(this.items[2].present) {
         switch(this.items[2].typeId) {
         case 11:
            this.maxHp += 50;
            break;
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
            this.defense += this.items[2].stats[0];
         }
      }

      if(refill) {
         this.hp = this.maxHp;
         this.mp = this.maxMp;
      }

   }

   public final void draw(Graphics g, int x, int y) {
      if(check19 != GameStarter.keys[19]) {
         return;
      }

      super.draw(g, x, y);
   }

   /**
    * Input is accepted only while hp is above 0.
    */
   private boolean isActive2() {
      if(check19 != GameStarter.keys[19]) {
         return false;
      } else {
         return this.hp > 0?true:false;
      }
   }

   public final int getDrawX(int x) {
      return check18 != GameStarter.keys[18]?0:super.getDrawX(x);
   }

   public final int getDrawY(int y) {
      return check19 != GameStarter.keys[19]?0:super.getDrawY(y);
   }

   /**
    * Spawns actor 31 as kind 26, placed 94 units above the fighter's fixed-point position shifted
    * right by 10.
    */
   public final void spawnHitEffect() {
      if(check19 != GameStarter.keys[19]) {
         return;
      }

      Spawner spawner;
      if((spawner = (Spawner)this.spriteManager.spawnActor(31, -1)) != null) {
         spawner.placeAt(0, this.posX >> 10, (this.posY >> 10) - 94);
         spawner.active = true;
         spawner.kind = 26;
         spawner.owner = this;
         spawner.mode = 1;
      }
   }

   static {
      // Shared counters start at zero; skillMessages holds seven fixed strings.
      comboCount = 0;
      kills = 0;
      skillMessages = new String[]{"\u4e60\u5f97\u201c\u77ac\u95f4\u7a81\u51fb\u201d\uff0c5\uff0b5\uff0b5\uff0b3\uff0b3\u4f7f\u7528\u3002",
            "\u4e60\u5f97\u201c\u56de\u65cb\u68cd\u6cd52\u9636\u6bb5\u201d",
            "\u4e60\u5f97\u201c\u77ac\u95f4\u7a81\u51fb2\u9636\u6bb5\u201d",
            "\u4e60\u5f97\u201c\u75be\u901f\u56de\u65cb\u201d\uff0c5\uff0b5\uff0b3\uff0b3\uff0b3\u4f7f\u7528",
            "\u4e60\u5f97\u201c\u6218\u6597\u51b2\u51fb\u201d",
            "\u4e60\u5f97\u201c \u75be\u901f\u56de\u65cb2\u9636\u6bb5\u201d\uff0c5\uff0b5\uff0b3\uff0b3\uff0b3\u4f7f\u7528",
            "\u4e60\u5f97\u6280\u80fd\u201c\u6218\u6597\u51b2\u51fb2\u9636\u6bb5\u201d\uff0c5\uff0b5\uff0b5\uff0b3\uff0b3\u4f7f\u7528"};
   }
}
