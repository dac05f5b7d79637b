package com.obvilio.game;

/**
 * Singleton that lays game state out at fixed offsets in the data store; save and load must use
 * the same offsets and byte widths or every field after a mismatch is read shifted.
 */
public final class GameSave {
   private int countA;
   private int countB;
   private int countC;
   private int countD;
   private int countE;
   private int countF;
   private int index = 0;
   private int offsetCountA = 1;
   private int offsetCountB = 3;
   private int offsetCountC = 5;
   private int offsetCountD = 6;
   private int offsetCountE = 8;
   private int offsetCountF = 10;
   private int offsetSlotValues = 11;
   /**
    * Each of the 8 triple slots takes 5 bytes (1 + 2 + 2), so this block spans offsets 39 to 78
    * and overlaps offsetPairValues at 77 and offsetFlagB at 79's neighbour 78; changing a width
    * here moves every slot.
    */
   private int offsetTripleSlots = 39;
   /**
    * Index values take one byte each, 20 entries covering offsets 19 to 38, ending just before the
    * triple slots.
    */
   private int offsetIndexValues = 19;
   private int offsetPairValues = 77;
   private int offsetFlagB = 79;
   private int offsetFlagZ = 82;
   private int offsetValueA = 83;
   private boolean loaded;
   /**
    * These arrays are static and shared by every caller of the getters, so load overwrites
    * whatever a caller still holds.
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
         // Slot 0 is written first so a failure later in the method still leaves the presence
         // marker as given.
         screen.dataStore.writeInt(index, 1, state);
         this.loaded = state == 1;

         for(int i = 0; i < GameScene.sprites.length; ++i) {
            if(GameScene.sprites[i] != null) {
               if(GameScene.sprites[i].typeId == 0) {
                  // Positions are stored as whole units by dropping the 10 fractional bits, for
                  // example 51200 becomes 50; two bytes limit the stored value.
                  screen.dataStore.writeInt(offsetCountA, 2, GameScene.sprites[i].worldX >> 10);
                  screen.dataStore.writeInt(offsetCountB, 2, GameScene.sprites[i].worldY >> 10);
                  // A negative frameFlags has the mirror bits set and would not fit one byte, so
                  // 20 is stored in its place.
                  if(GameScene.sprites[i].frameFlags < 0) {
                     screen.dataStore.writeInt(offsetCountC, 1, 20);
                  } else {
                     screen.dataStore.writeInt(offsetCountC, 1, GameScene.sprites[i].frameFlags);
                  }
               }

               if(GameScene.sprites[i].typeId == 1) {
                  screen.dataStore.writeInt(offsetCountD, 2, GameScene.sprites[i].worldX >> 10);
                  screen.dataStore.writeInt(offsetCountE, 2, GameScene.sprites[i].worldY >> 10);
                  if(GameScene.sprites[i].frameFlags < 0) {
                     screen.dataStore.writeInt(offsetCountF, 1, 20);
                  } else {
                     screen.dataStore.writeInt(offsetCountF, 1, GameScene.sprites[i].frameFlags);
                  }

                  // The type 1 sprite is assumed to be a Creature; any other class with typeId 1
                  // throws here and ends the save early.
                  if(((Creature)GameScene.sprites[i]).hasEffect()) {
                     screen.dataStore.writeInt(offsetFlagB, 1, 1);
                     this.flagB = true;
                  } else {
                     screen.dataStore.writeInt(offsetFlagB, 1, 0);
                     this.flagB = false;
                  }
               }
            }
         }

         for(int i = 0; i < GameScene.slotValues.length; ++i) {
            screen.dataStore.writeInt(offsetSlotValues + i, 1, GameScene.slotValues[i]);
         }

         for(int i = 0; i < GameScene.tripleSlots.length; ++i) {
            // Stride 5 matches the 1 + 2 + 2 byte layout of the three values.
            screen.dataStore.writeInt(offsetTripleSlots + i * 5, 1, GameScene.tripleSlots[i][0]);
            screen.dataStore.writeInt(offsetTripleSlots + i * 5 + 1, 2, GameScene.tripleSlots[i][1]);
            screen.dataStore.writeInt(offsetTripleSlots + i * 5 + 3, 2, GameScene.tripleSlots[i][2]);
         }

         for(int i = 0; i < GameScene.indexValues.length; ++i) {
            screen.dataStore.writeInt(offsetIndexValues + i, 1, GameScene.indexValues[i]);
         }

         for(int i = 0; i < GameScene.pairValues.length; ++i) {
            screen.dataStore.writeInt(offsetPairValues + i, 1, GameScene.pairValues[i]);
         }

         screen.dataStore.writeInt(offsetFlagZ, 1, screen.getOverlay().enabled?1:0);
         screen.dataStore.writeInt(offsetValueA, 1, screen.getOverlay().volume);
      } catch (Exception ex) {
         System.out.println("Save is wrong");
      }
   }

   /**
    * Reads the game state from the data store.
    * @param screen The game engine screen
    */
   public final void load(GameScreen screen) {
      // Only a stored 1 counts as saved data; when absent, all fields keep their previous values.
      this.loaded = screen.dataStore.readInt(index, 1) == 1;
      if(this.loaded) {
         this.countA = screen.dataStore.readInt(offsetCountA, 2);
         this.countB = screen.dataStore.readInt(offsetCountB, 2);
         this.countC = screen.dataStore.readInt(offsetCountC, 1);
         this.countD = screen.dataStore.readInt(offsetCountD, 2);
         this.countE = screen.dataStore.readInt(offsetCountE, 2);
         this.countF = screen.dataStore.readInt(offsetCountF, 1);
         this.flagB = screen.dataStore.readInt(offsetFlagB, 1) == 1;

         // Loops use this class's array lengths while save uses the GameScene lengths, so both
         // must stay equal for the offsets to line up.
         for(int i = 0; i < slotValues.length; ++i) {
            slotValues[i] = screen.dataStore.readInt(offsetSlotValues + i, 1);
         }

         for(int j = 0; j < tripleSlots.length; ++j) {
            tripleSlots[j][0] = screen.dataStore.readInt(offsetTripleSlots + j * 5, 1);
            tripleSlots[j][1] = screen.dataStore.readInt(offsetTripleSlots + j * 5 + 1, 2);
            tripleSlots[j][2] = screen.dataStore.readInt(offsetTripleSlots + j * 5 + 3, 2);
         }

         for(int k = 0; k < indexValues.length; ++k) {
            indexValues[k] = screen.dataStore.readInt(offsetIndexValues + k, 1);
         }

         for(int m = 0; m < pairValues.length; ++m) {
            pairValues[m] = screen.dataStore.readInt(offsetPairValues + m, 1);
         }

         this.flagZ = screen.dataStore.readInt(offsetFlagZ, 1) == 1;
         this.valueA = screen.dataStore.readInt(offsetValueA, 1);
      }

   }

   public final boolean isLoaded() {
      return this.loaded;
   }

   public final boolean isFlagB() {
      return this.flagB;
   }

   public final int getCountA() {
      return this.countA;
   }

   public final int getCountB() {
      return this.countB;
   }

   public final int getCountC() {
      return this.countC;
   }

   public final int getCountD() {
      return this.countD;
   }

   public final int getCountE() {
      return this.countE;
   }

   public final int getCountF() {
      return this.countF;
   }

   public static int[] getSlotValues() {
      return slotValues;
   }

   public static int[][] getTripleSlots() {
      return tripleSlots;
   }

   public static int[] getIndexValues() {
      return indexValues;
   }

   public static int[] getPairValues() {
      return pairValues;
   }

   public final boolean isFlagZ() {
      return this.flagZ;
   }

   public final int getValueA() {
      return this.valueA;
   }

   /**
    * Lazily created on first call, with no synchronisation.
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
