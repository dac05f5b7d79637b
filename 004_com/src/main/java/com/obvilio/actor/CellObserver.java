package com.obvilio.actor;

/**
 * Keeps the map cells that the player changed (pushed blocks, taken objects) in the working save
 * store, four bytes an entry (column, row, object code, cell value), so a level reload can apply
 * them again.
 */
public final class CellObserver {

   public static void recordChange(int level, int col, int row, byte objectCode, byte cellValue) {
      // Entries are stored per level. getChanges returns them packed, four bytes to one change.
      GameScreen.saveStore.addStageEntry(level, col, row, objectCode, cellValue);
   }

   public static byte[] getChanges(int level) {
      return GameScreen.saveStore.getStageEntries(level);
   }
}
