package com.obvilio.actor;

/**
 * The input mode a stage runs in (1 or 2, set by the scripts' mode commands and by a stage
 * start) and the key it waits for (-1 for none).
 */
public final class KeyHandler {

   public int mode;
   public int key = -1;

   /**
    * Mode 0 with key -1 means no input mode and no key awaited.
    */
   public final void reset() {
      this.mode = 0;
      this.key = -1;
   }

   public final void setKeys(int mode, int key) {
      this.mode = mode;
      this.key = key;
   }
}
