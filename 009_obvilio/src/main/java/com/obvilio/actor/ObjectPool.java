package com.obvilio.actor;

/**
 * Set on the hero's first level-up.
 */
public final class ObjectPool {
    /**
     * Static, so one flag for the whole MIDlet; nothing here clears it.
     */
    public static boolean firstLevelUp;
}
