/*
 * Saves the positions and frame flags of the sprites of type 0 and type 1, four GameScene arrays
 * and two overlay settings into screen.rs at fixed offsets, and reads them back. save writes
 * straight from live scene and overlay state. load fills this object's fields and the static
 * arrays only when the first slot reads 1, and the getters return those values. One shared
 * instance comes from getInstance, so hasSave and every getter reflect the latest save or load
 * call.
 */
package com.obvilio.game;

public final class GameSave {
   private int countA;
   private int countB;
   private int countC;
   private int countD;
   private int countE;
   private int countF;
   /**
    * Slot 0 holds the marker that save writes and load checks before reading anything else.
    */
   private int index = 0;
   /**
    * Each offset advances by the width passed with the field before it: coordinates take 2 units
    * and frame values 1, giving 1, 3, 5 for type 0 and 6, 8, 10 for type 1.
    */
   private int offsetCountA = 1;
   private int offsetCountB = 3;
   private int offsetCountC = 5;
   private int offsetCountD = 6;
   private int offsetCountE = 8;
   private int offsetCountF = 10;
   private int offsetSlotValues = 11;
   /**
    * Each tileSlots entry takes 5 units: element 0 at +0 (width 1), element 1 at +1 and element 2
    * at +3 (width 2 each), so entry 2 starts at 39 + 10 = 49.
    */
   private int offsetTripleSlots = 39;
   private int offsetIndexValues = 19;
   private int offsetPairValues = 77;
   private int offsetFlagB = 79;
   private int offsetFlagZ = 82;
   private int offsetValueA = 83;
   private boolean loaded;
   /**
    * These arrays are static and the getters return them directly, so a caller that changes an
    * element changes the cached data until the next load.
    */
   private static int[] slotValues = new int[8];
   private static int[][] tripleSlots = new int[8][3];
   private static int[] indexValues = new int[20];
   private static int[] pairValues = new int[2];
   private boolean flagB;
   private boolean flagZ;
   private int valueA;
   private static GameSave instance;

   /**
    * Writes the game state to the data store.
    * @param screen The game engine screen
    * @param state Value stored in the first slot; 1 marks saved data as present
    */
   public final void save(GameScreen screen, int state) {
      try {
         screen.rs.writeInt(index, 1, state);
         // Set before any sprite data is written, so hasSave matches the state argument even if a
         // later write throws.
         this.loaded = state == 1;

         for(int i = 0; i < GameScene.sprites.length; ++i) {
            if(GameScene.sprites[i] != null) {
               if(GameScene.sprites[i].typeId == 0) {
                  // Positions are fixed-point with 10 fractional bits; shifting right stores whole
                  // pixels, and load hands back those pixel values unshifted.
                  screen.rs.writeInt(offsetCountA, 2, GameScene.sprites[i].worldX >> 10);
                  screen.rs.writeInt(offsetCountB, 2, GameScene.sprites[i].worldY >> 10);
                  // A negative value means the sign bit is set, which Sprite uses for horizontal
                  // mirroring; 20 is stored in its place, so this one-unit field never receives a
                  // negative.
                  if(GameScene.sprites[i].frameFlags < 0) {
                     screen.rs.writeInt(offsetCountC, 1, 20);
                  } else {
                     screen.rs.writeInt(offsetCountC, 1, GameScene.sprites[i].frameFlags);
                  }
               }

               if(GameScene.sprites[i].typeId == 1) {
                  screen.rs.writeInt(offsetCountD, 2, GameScene.sprites[i].worldX >> 10);
                  screen.rs.writeInt(offsetCountE, 2, GameScene.sprites[i].worldY >> 10);
                  if(GameScene.sprites[i].frameFlags < 0) {
                     screen.rs.writeInt(offsetCountF, 1, 20);
                  } else {
                     screen.rs.writeInt(offsetCountF, 1, GameScene.sprites[i].frameFlags);
                  }

                  // The sprite is cast to Creature, and the hasEffect result is both written as 1
                  // or 0 and kept in flagB.
                  if(((Creature)GameScene.sprites[i]).hasEffect()) {
                     screen.rs.writeInt(offsetFlagB, 1, 1);
                     this.flagB = true;
                  } else {
                     screen.rs.writeInt(offsetFlagB, 1, 0);
                     this.flagB = false;
                  }
               }
            }
         }

         // save loops over the lengths of the live GameScene arrays, while load reads fixed counts
         // of 8, 8, 20 and 2.
         for(int i = 0; i < GameScene.spawnSlots.length; ++i) {
            screen.rs.writeInt(offsetSlotValues + i, 1, GameScene.spawnSlots[i]);
         }

         for(int i = 0; i < GameScene.tileSlots.length; ++i) {
            screen.rs.writeInt(offsetTripleSlots + i * 5, 1, GameScene.tileSlots[i][0]);
            screen.rs.writeInt(offsetTripleSlots + i * 5 + 1, 2, GameScene.tileSlots[i][1]);
            screen.rs.writeInt(offsetTripleSlots + i * 5 + 3, 2, GameScene.tileSlots[i][2]);
         }

         for(int i = 0; i < GameScene.activeSlots.length; ++i) {
            screen.rs.writeInt(offsetIndexValues + i, 1, GameScene.activeSlots[i]);
         }

         for(int i = 0; i < GameScene.openedGates.length; ++i) {
            screen.rs.writeInt(offsetPairValues + i, 1, GameScene.openedGates[i]);
         }

         screen.rs.writeInt(offsetFlagZ, 1, screen.getOverlay().stopSoundPending?1:0);
         screen.rs.writeInt(offsetValueA, 1, screen.getOverlay().focusType);
      } catch (Exception ex) {
         System.out.println("Save is wrong");
      }
   }

   /**
    * Reads the game state from the data store.
    * @param screen The game engine screen
    */
   public final void load(GameScreen screen) {
      this.loaded = screen.rs.readInt(index, 1) == 1;
      // When the marker is not 1, every field and static array keeps whatever it held before.
      if(this.loaded) {
         this.countA = screen.rs.readInt(offsetCountA, 2);
         this.countB = screen.rs.readInt(offsetCountB, 2);
         this.countC = screen.rs.readInt(offsetCountC, 1);
         this.countD = screen.rs.readInt(offsetCountD, 2);
         this.countE = screen.rs.readInt(offsetCountE, 2);
         this.countF = screen.rs.readInt(offsetCountF, 1);
         this.flagB = screen.rs.readInt(offsetFlagB, 1) == 1;

         for(int i = 0; i < slotValues.length; ++i) {
            slotValues[i] = screen.rs.readInt(offsetSlotValues + i, 1);
         }

         for(int j = 0; j < tripleSlots.length; ++j) {
            tripleSlots[j][0] = screen.rs.readInt(offsetTripleSlots + j * 5, 1);
            tripleSlots[j][1] = screen.rs.readInt(offsetTripleSlots + j * 5 + 1, 2);
            tripleSlots[j][2] = screen.rs.readInt(offsetTripleSlots + j * 5 + 3, 2);
         }

         for(int k = 0; k < indexValues.length; ++k) {
            indexValues[k] = screen.rs.readInt(offsetIndexValues + k, 1);
         }

         for(int m = 0; m < pairValues.length; ++m) {
            pairValues[m] = screen.rs.readInt(offsetPairValues + m, 1);
         }

         this.flagZ = screen.rs.readInt(offsetFlagZ, 1) == 1;
         this.valueA = screen.rs.readInt(offsetValueA, 1);
      }

   }

   public final boolean hasSave() {
      return this.loaded;
   }

   public final boolean isEffectOn() {
      return this.flagB;
   }

   public final int getPlayerX() {
      return this.countA;
   }

   public final int getPlayerY() {
      return this.countB;
   }

   public final int getPlayerDir() {
      return this.countC;
   }

   public final int getPartnerX() {
      return this.countD;
   }

   public final int getPartnerY() {
      return this.countE;
   }

   public final int getPartnerDir() {
      return this.countF;
   }

   public static int[] getSpawnSlots() {
      return slotValues;
   }

   public static int[][] getTileSlots() {
      return tripleSlots;
   }

   public static int[] getActiveSlots() {
      return indexValues;
   }

   public static int[] getFlags() {
      return pairValues;
   }

   public final boolean isSoundStopped() {
      return this.flagZ;
   }

   public final int getFocusType() {
      return this.valueA;
   }

   /**
    * Creates the single instance on first call; later calls return the same object.
    */
   public static final GameSave getInstance() {
      if (instance == null) {
         instance = new GameSave();
      }
      return instance;
   }

   private GameSave() {
   }
}
