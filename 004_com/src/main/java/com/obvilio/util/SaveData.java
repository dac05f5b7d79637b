/*
 * Keeps a game's save state as eleven byte buffers and mirrors them to a MIDP record store, where
 * record ids 1 to 11 each hold one buffer. create sizes the buffers and loads them at once.
 * Callers then read and write the buffers through the getters and setters, and call save, load or
 * reset to sync the store. Per-stage tables give each entry in STAGE_IDS a fixed-size slice, and
 * indexOf turns a stage id into that slice's number. A value of -1 marks an empty byte.
 */
package com.obvilio.util;

import com.obvilio.actor.Player;
import com.obvilio.actor.PlayerActor;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveData {
   // Stage ids that own a slot in the per-stage tables
   private static final int[] STAGE_IDS = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
   /**
    * Name passed to RecordStore.openRecordStore on every sync.
    */
   private String storeName;
   public byte[] stageEvents;
   public byte[] stageItems;
   public byte[] pairs;
   public byte[] playerData;
   public byte[] stageTiles;
   public byte[] settings;
   public byte[] stageEntries;
   public byte[] stageCoords;
   public byte[] counters;
   public byte[] actorData;
   public byte[] switches;
   /**
    * Only this many leading bytes of settings are set to -1 by clear.
    */
   private int settingsCount = 4;

   /**
    * Allocates each buffer at its default size. Per-stage sizes are 20 slots times the slice size,
    * for example stageEntries 12000 = 20 * 600. The buffers are then loaded or cleared by sync(0),
    * so a new store starts with every byte at -1. Buffers loaded from records replace these
    * arrays, so their lengths then come from the stored data.
    */
   public static SaveData create(String name, int slot) {
      SaveData data;
      (data = new SaveData()).counters = new byte[2];
      data.switches = new byte[24];
      data.stageEntries = new byte[12000];
      data.stageItems = new byte[600];
      data.playerData = new byte[11];
      data.actorData = new byte[2];
      data.stageEvents = new byte[400];
      data.pairs = new byte[44];
      data.stageTiles = new byte[1800];
      data.stageCoords = new byte[200];
      data.settings = new byte[4];
      data.storeName = name;
      data.sync(0);
      return data;
   }

   public final void load() {
      this.sync(0);
   }

   public final void save() {
      this.sync(1);
   }

   /**
    * Sets all buffers to empty and writes them to the store.
    */
   public final void reset() {
      this.sync(2);
   }

   public final int getSetting(int index, int size) {
      // Reads the single byte at index through ResourceReader.bytesToInt with a length of 1.
      return ResourceReader.bytesToInt(this.settings, index, 1);
   }

   public final boolean[] getSwitches() {
      boolean[] result = new boolean[this.switches.length];

      for(int i = 0; i < this.switches.length; ++i) {
         // Only positive bytes count as set, so a cleared -1 reads as false.
         result[i] = this.switches[i] > 0;
      }

      return result;
   }

   public final int[] getCounters() {
      int[] result = new int[2];

      for(int i = 0; i < this.counters.length; ++i) {
         // The bytes are copied as signed values, so a cleared counter comes back as -1.
         result[i] = this.counters[i];
      }

      return result;
   }

   /**
    * Copies the stage's 600-byte slice, which holds 150 entries of 4 bytes each. It returns null
    * for a stage missing from STAGE_IDS.
    */
   public final byte[] getStageEntries(int stage) {
      byte[] result = new byte[600];
      int slot;
      if((slot = indexOf(stage)) < 0) {
         return null;
      } else {
         // slot * 150 << 2 is slot * 600, since * binds tighter than <<. For example, stage 2
         // starts at byte 1200.
         int offset = slot * 150 << 2;

         for(int i = 0; i < 600; ++i) {
            result[i] = this.stageEntries[offset + i];
         }

         return result;
      }
   }

   public final int[][] getPairs() {
      // Bytes are stored interleaved as first, second, first, second, so 44 bytes give 22 pairs.
      int[][] result = new int[this.pairs.length >> 1][2];

      for(int i = 0; i < result.length; ++i) {
         result[i][0] = this.pairs[i << 1];
         result[i][1] = this.pairs[(i << 1) + 1];
      }

      return result;
   }

   /**
    * Each stage owns 90 bytes, returned as signed ints. It returns null for an unknown stage.
    */
   public final int[] getStageTiles(int stage) {
      int[] result = new int[90];
      int offset;
      if((offset = indexOf(stage)) < 0) {
         return null;
      } else {
         offset *= 90;

         for(int i = 0; i < 90; ++i) {
            result[i] = this.stageTiles[offset + i];
         }

         return result;
      }
   }

   /**
    * Rebuilds six values from the stage's 10 bytes: id, x, y, id, x, y.
    */
   public final int[] getStageCoords(int stage) {
      int[] result = new int[6];
      int offset;
      if((offset = indexOf(stage)) < 0) {
         return null;
      } else {
         offset *= 10;
         int count = 0;

         int high;
         int pos;
         // each 5-byte group holds an id and two values split into high and low nibbles
         for(pos = 0; pos < 10; pos += 5) {
            result[count++] = this.stageCoords[offset + pos];
            high = this.stageCoords[offset + pos + 1];
            // Joins the high part and the low nibble. For example, a high of 2 and a low of 5 give
            // (2 << 4) + 5 = 37.
            result[count++] = (high << 4) + this.stageCoords[offset + pos + 3];
            high = this.stageCoords[offset + pos + 2];
            result[count++] = (high << 4) + this.stageCoords[offset + pos + 4];
         }

         return result;
      }
   }

   /**
    * Returns the stage's 30 bytes, as written by setStageItems, holding the indices of set flags
    * with -1 in unused places.
    */
   public final int[] getStageItems(int stage) {
      int[] result = new int[30];
      int offset;
      if((offset = indexOf(stage)) < 0) {
         return null;
      } else {
         offset *= 30;

         for(int i = 0; i < 30; ++i) {
            result[i] = this.stageItems[offset + i];
         }

         return result;
      }
   }

   /**
    * Same layout as getStageItems, with 20 bytes per stage.
    */
   public final int[] getStageEvents(int stage) {
      int[] result = new int[20];
      int offset;
      if((offset = indexOf(stage)) < 0) {
         return null;
      } else {
         offset *= 20;

         for(int i = 0; i < 20; ++i) {
            result[i] = this.stageEvents[offset + i];
         }

         return result;
      }
   }

   public final int[] getPlayerData() {
      // A -1 in byte 0 means nothing has been stored since clear, so null is returned.
      if(this.playerData != null && this.playerData[0] != -1) {
         int[] result;
         (result = new int[8])[0] = ((this.playerData[0] < 0?this.playerData[0] + 255:this.playerData[0]) << 4) + this.playerData[1] << 10;
         result[1] = ((this.playerData[2] < 0?this.playerData[2] + 255:this.playerData[2]) << 4) + this.playerData[3] << 10;
         result[2] = this.playerData[4];
         result[3] = this.playerData[5];
         result[4] = this.playerData[6];
         // Joins the hundreds and remainder parts. For example, 12 and 34 give 1234.
         result[5] = this.playerData[7] * 100 + this.playerData[8];
         result[6] = this.playerData[9];
         result[7] = this.playerData[10];
         return result;
      } else {
         return null;
      }
   }

   public final int[] getActorData() {
      // Byte 0 is 1 after setActorData and -1 after clear. The -1 case returns null.
      if(this.actorData != null && this.actorData[0] != -1) {
         int[] result;
         (result = new int[2])[0] = this.actorData[0];
         result[1] = this.actorData[1];
         return result;
      } else {
         return null;
      }
   }

   /**
    * Stores value, cut down to one byte, at index.
    */
   public final void setSetting(int index, int size, int value) {
      for(int i = 0; i < 1; ++i) {
         this.settings[index] = (byte)value;
      }

   }

   public final void setSwitches(boolean[] values) {
      for(int i = 0; i < values.length; ++i) {
         // Writes 1 or 0, so a switch that has been saved no longer holds the cleared -1.
         this.switches[i] = values[i]?(byte)1:(byte)0;
      }

   }

   public final void setCounters(int[] values) {
      for(int i = 0; i < values.length; ++i) {
         // Each value is cut down to a byte, so only -128 to 127 survive unchanged.
         this.counters[i] = (byte)values[i];
      }

   }

   /**
    * Unknown stages are ignored. If all 150 entries of the stage are in use, the call stores
    * nothing.
    */
   public final void addStageEntry(int stage, int value0, int value1, int value2, int value3) {
      if((stage = indexOf(stage)) >= 0) {
         stage = stage * 150 << 2;

         // fill the first free 4-byte entry of the stage
         for(int entry = 0; entry < 150; ++entry) {
            // An entry counts as free when its first byte is 0 or less, which includes the -1 left
            // by clear.
            if(this.stageEntries[stage + (entry << 2)] <= 0) {
               this.stageEntries[stage + (entry << 2)] = (byte)value0;
               this.stageEntries[stage + (entry << 2) + 1] = (byte)value1;
               this.stageEntries[stage + (entry << 2) + 2] = (byte)value2;
               this.stageEntries[stage + (entry << 2) + 3] = (byte)value3;
               return;
            }
         }

      }
   }

   /**
    * Writes each pair back into the interleaved layout that getPairs reads.
    */
   public final void setPairs(int[][] values) {
      for(int i = 0; i < values.length; ++i) {
         this.pairs[i << 1] = (byte)values[i][0];
         this.pairs[(i << 1) + 1] = (byte)values[i][1];
      }

   }

   /**
    * Writes the values from the start of the stage's 90-byte slice.
    */
   public final void setStageTiles(int stage, int[] values) {
      if((stage = indexOf(stage)) >= 0) {
         stage *= 90;

         for(int i = 0; i < values.length; ++i) {
            this.stageTiles[stage++] = (byte)values[i];
         }

      }
   }

   /**
    * Packs groups of three values (id, x, y) into 5 bytes each: id, x >> 4, y >> 4, x % 16, y %
    * 16. At most two groups fit in the 10-byte slice.
    */
   public final void setStageCoords(int stage, int[] values) {
      if((stage = indexOf(stage)) >= 0) {
         stage *= 10;
         int index = 0;

         // The body advances pos four more times, and the header adds one, so each group moves pos
         // by 5 and index by 3.
         for(int pos = 0; index < values.length && pos < 10; ++pos, index += 3) {
            this.stageCoords[stage + pos] = (byte)values[index];
            byte[] coords = this.stageCoords;
            int at = stage + ++pos;
            int value = values[index + 1];
            coords[at] = (byte)(value >> 4);
            coords = this.stageCoords;
            at = stage + ++pos;
            value = values[index + 2];
            coords[at] = (byte)(value >> 4);
            coords = this.stageCoords;
            at = stage + ++pos;
            value = values[index + 1];
            coords[at] = (byte)(value % 16);
            coords = this.stageCoords;
            at = stage + ++pos;
            value = values[index + 2];
            coords[at] = (byte)(value % 16);
         }

      }
   }

   /**
    * Stores the index of each true flag in the next byte, packed together. For example, flags
    * {false, true, false, true} write 1 then 3. Bytes after the last one written keep their
    * earlier contents.
    */
   public final void setStageItems(int stage, boolean[] flags) {
      if((stage = indexOf(stage)) >= 0) {
         stage *= 30;

         for(int i = 0; i < flags.length; ++i) {
            if(flags[i]) {
               this.stageItems[stage] = (byte)i;
               ++stage;
            }
         }

      }
   }

   /**
    * Packs set-flag indices in the same way as setStageItems, into the stage's 20-byte slice.
    */
   public final void setStageEvents(int stage, boolean[] flags) {
      if((stage = indexOf(stage)) >= 0) {
         stage *= 20;

         for(int i = 0; i < flags.length; ++i) {
            if(flags[i]) {
               this.stageEvents[stage] = (byte)i;
               ++stage;
            }
         }

      }
   }

   public final void setPlayerData(Player player) {
      // xFixed >> 10 drops the fixed-point fraction. The result is split into a part above 16 and
      // a remainder. For example, 37 is stored as 2 and 5.
      this.playerData[0] = (byte)(player.xFixed >> 10 >> 4);
      this.playerData[1] = (byte)((player.xFixed >> 10) % 16);
      this.playerData[2] = (byte)(player.yFixed >> 10 >> 4);
      this.playerData[3] = (byte)((player.yFixed >> 10) % 16);
      this.playerData[4] = (byte)Player.coins;
      this.playerData[5] = (byte)Player.maxSlots;
      this.playerData[6] = (byte)Player.ammo;
      // Splits count into hundreds and remainder so each part fits in a byte.
      this.playerData[7] = (byte)(Player.count / 100);
      this.playerData[8] = (byte)(Player.count % 100);
      this.playerData[9] = Player.hasKey?(byte)1:(byte)0;
      this.playerData[10] = Player.soundOn?(byte)1:(byte)0;
   }

   public final void setActorData(PlayerActor actor) {
      // Marks the actor data as present so getActorData stops returning null.
      this.actorData[0] = 1;
      this.actorData[1] = (byte)actor.frame;
   }

   // mode 0 loads, 1 saves, 2 clears and then saves
   private void sync(int mode) {
      try {
         if(mode == 2) {
            // After the buffers are cleared, the reset is handled as an ordinary save.
            this.clear();
            mode = 1;
         }

         RecordStore store;
         RecordEnumeration records = (store = RecordStore.openRecordStore(this.storeName, true)).enumerateRecords(null, null, false);
         int recordId;
         if(records.hasNextElement()) {
            switch(mode) {
            case 0:
               do {
                  switch(recordId = records.nextRecordId()) {
                  case 1:
                     // Each record id maps to one buffer. This must match the addRecord order
                     // below, or buffers would load into the wrong fields.
                     this.settings = store.getRecord(recordId);
                     break;
                  case 2:
                     this.playerData = store.getRecord(recordId);
                     break;
                  case 3:
                     this.stageItems = store.getRecord(recordId);
                     break;
                  case 4:
                     this.stageEvents = store.getRecord(recordId);
                     break;
                  case 5:
                     this.pairs = store.getRecord(recordId);
                     break;
                  case 6:
                     this.stageEntries = store.getRecord(recordId);
                     break;
                  case 7:
                     this.stageTiles = store.getRecord(recordId);
                     break;
                  case 8:
                     this.stageCoords = store.getRecord(recordId);
                     break;
                  case 9:
                     this.counters = store.getRecord(recordId);
                     break;
                  case 10:
                     this.switches = store.getRecord(recordId);
                     break;
                  case 11:
                     this.actorData = store.getRecord(recordId);
                  }
               } while(records.hasNextElement());
               break;
            case 1:
               do {
                  switch(recordId = records.nextRecordId()) {
                  case 1:
                     // Overwrites existing records in place, so ids stay fixed across saves.
                     store.setRecord(recordId, this.settings, 0, this.settings.length);
                     break;
                  case 2:
                     store.setRecord(recordId, this.playerData, 0, this.playerData.length);
                     break;
                  case 3:
                     store.setRecord(recordId, this.stageItems, 0, this.stageItems.length);
                     break;
                  case 4:
                     store.setRecord(recordId, this.stageEvents, 0, this.stageEvents.length);
                     break;
                  case 5:
                     store.setRecord(recordId, this.pairs, 0, this.pairs.length);
                     break;
                  case 6:
                     store.setRecord(recordId, this.stageEntries, 0, this.stageEntries.length);
                     break;
                  case 7:
                     store.setRecord(recordId, this.stageTiles, 0, this.stageTiles.length);
                     break;
                  case 8:
                     store.setRecord(recordId, this.stageCoords, 0, this.stageCoords.length);
                     break;
                  case 9:
                     store.setRecord(recordId, this.counters, 0, this.counters.length);
                     break;
                  case 10:
                     store.setRecord(recordId, this.switches, 0, this.switches.length);
                     break;
                  case 11:
                     store.setRecord(recordId, this.actorData, 0, this.actorData.length);
                  }
               } while(records.hasNextElement());
            }
         } else {
            switch(mode) {
            case 0:
               this.clear();
               break;
            case 1:
               // Order decides the record ids 1 to 11, which the id switches above depend on.
               store.addRecord(this.settings, 0, this.settings.length);
               store.addRecord(this.playerData, 0, this.playerData.length);
               store.addRecord(this.stageItems, 0, this.stageItems.length);
               store.addRecord(this.stageEvents, 0, this.stageEvents.length);
               store.addRecord(this.pairs, 0, this.pairs.length);
               store.addRecord(this.stageEntries, 0, this.stageEntries.length);
               store.addRecord(this.stageTiles, 0, this.stageTiles.length);
               store.addRecord(this.stageCoords, 0, this.stageCoords.length);
               store.addRecord(this.counters, 0, this.counters.length);
               store.addRecord(this.switches, 0, this.switches.length);
               store.addRecord(this.actorData, 0, this.actorData.length);
            }
         }

         records.destroy();
         store.closeRecordStore();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Sets buffers to -1, the empty marker that the getters and addStageEntry test for.
    */
   private void clear() {
      for(int i = 0; i < this.settingsCount; ++i) {
         this.settings[i] = -1;
      }

      for(int i = 0; i < this.playerData.length; ++i) {
         this.playerData[i] = -1;
      }

      for(int i = 0; i < this.pairs.length; ++i) {
         this.pairs[i] = -1;
         // The second byte of each pair is set to 0 rather than -1. The loop steps i twice per
         // pass.
         this.pairs[++i] = 0;
      }

      for(int i = 0; i < this.stageItems.length; ++i) {
         this.stageItems[i] = -1;
      }

      for(int i = 0; i < this.stageEvents.length; ++i) {
         this.stageEvents[i] = -1;
      }

      for(int i = 0; i < this.stageEntries.length; ++i) {
         this.stageEntries[i] = -1;
      }

      for(int i = 0; i < this.stageTiles.length; ++i) {
         this.stageTiles[i] = -1;
      }

      for(int i = 0; i < this.stageCoords.length; ++i) {
         this.stageCoords[i] = -1;
      }

      for(int i = 0; i < this.counters.length; ++i) {
         this.counters[i] = -1;
      }

      for(int i = 0; i < this.switches.length; ++i) {
         this.switches[i] = -1;
      }

      for(int i = 0; i < this.actorData.length; ++i) {
         this.actorData[i] = -1;
      }

   }

   /**
    * Linear search of STAGE_IDS, returning -1 when the stage is absent. For ids 0 to 19 the slot
    * equals the id.
    */
   private static int indexOf(int stage) {
      int index;
      for(index = 0; index < STAGE_IDS.length && STAGE_IDS[index] != stage; ++index) {
         ;
      }

      if(index >= STAGE_IDS.length) {
         index = -1;
      }

      return index;
   }

   private SaveData() {
   }
}
