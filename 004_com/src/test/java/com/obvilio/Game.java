package com.obvilio;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game started once in a headless MicroEmulator; its own thread paints about ten frames a
 * second. Keys go through the device; state is read by reflection.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY7 = 55;
    private static DisplayAccess display;
    static ClassLoader loader;
    /** What the start met: the sound prompt, and the volume the "yes" key set. */
    static boolean soundPromptShown;
    static int volumeAfterYes;

    /** Starts the MIDlet and plays the start by keys: sound on at the prompt, 5 at the title. */
    static synchronized void start() throws Exception {
        // Only the first call starts the emulator; it is synchronized so concurrent callers cannot
        // start it twice.
        if (display != null) {
            return;
        }
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "com.obvilio.engine.GameMIDlet"});
        // Polls up to 100 times at 100 ms, about 10 s, for the MIDlet and its first screen;
        // nothing is thrown on timeout, so a failed start surfaces as a null dereference below.
        for (int i = 0; i < 100 && (MIDletBridge.getMIDletAccess() == null
                || MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == null); i++) {
            Thread.sleep(100);
        }
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Game classes live in the emulator's class loader, so cls() must resolve names through
        // this loader rather than the test's own.
        loader = display.getCurrent().getClass().getClassLoader();
        waitFor(14);
        soundPromptShown = true;
        key(SOFT_LEFT);
        volumeAfterYes = (Integer) get(get(screen(), "soundPlayer"), "volume");
        waitFor(17);
        key(FIRE);
        waitFor(2);
    }

    static Object screen() throws Exception {
        return get(display.getCurrent(), "controller");
    }

    static int state() throws Exception {
        return (Integer) get(screen(), "screenState");
    }

    static Object world() throws Exception {
        return get(screen(), "gameData");
    }

    static Object actor(int i) throws Exception {
        return ((Object[]) get(world(), "actors"))[i];
    }

    static Object engine() throws Exception {
        return display.getCurrent();
    }

    /** Presses a key for two frames, as long as the game takes to read a held or queued key. */
    static void key(int code) throws Exception {
        hold(code, 2);
        frames(1);
    }

    static void hold(int code, int n) throws Exception {
        display.keyPressed(code);
        frames(n);
        display.keyReleased(code);
    }

    static void frames(int n) throws Exception {
        int end = (Integer) get(screen(), "frameCount") + n;
        // Gives up after 400 polls of 10 ms, about 4 s, without an error if the frame counter
        // stalls.
        for (int i = 0; i < 400 && (Integer) get(screen(), "frameCount") < end; i++) {
            Thread.sleep(10);
        }
    }

    /** Waits up to 40 s of frames for the screen state. */
    static void waitFor(int state) throws Exception {
        for (int i = 0; i < 400 && state() != state; i++) {
            frames(1);
        }
        if (state() != state) {
            throw new AssertionError("screen state " + state() + " instead of " + state);
        }
    }

    /** From play or a menu back to the main menu: pause menu, "back to menu", confirm. */
    static void toMenu() throws Exception {
        for (int i = 0; i < 20 && state() != 2; i++) {
            int s = state();
            if (s == 5) {
                // While the world state is nonzero, FIRE is sent instead of the pause key.
                key((Integer) get(world(), "state") != 0 ? FIRE : SOFT_LEFT);
            } else if (s == 3) {
                set(screen(), "smallMenuIndex", 2);
                key(FIRE);
            } else if (s == 37) {
                key(SOFT_LEFT);
            } else {
                key(SOFT_RIGHT);
            }
            frames(10);
        }
        waitFor(2);
    }

    /** Closes the pause or action menu back to play. */
    static void toPlay() throws Exception {
        for (int i = 0; i < 20 && state() != 5; i++) {
            int s = state();
            if (s == 3) {
                set(screen(), "smallMenuIndex", 3);
                key(FIRE);
            } else if (s == 18) {
                set(screen(), "actionIndex", 3);
                hold(FIRE, 2);
            } else {
                key(SOFT_RIGHT);
            }
            frames(10);
        }
        waitFor(5);
    }

    /** A new game from the menu: the intro, the story skipped, room 0 loaded. */
    static void newGame() throws Exception {
        toMenu();
        set(screen(), "menuIndex", 0);
        key(FIRE);
        waitFor(34);
        // Each press is about three frames, so at most about 300 frames are spent skipping.
        for (int i = 0; i < 100 && state() == 34; i++) {
            key(SOFT_RIGHT);
        }
        waitFor(5);
        frames(3);
    }

    /** Walks into room 0's dialogue trigger and closes the box with 5. */
    static void talk() throws Exception {
        walkTo(70);
        for (int i = 0; i < 50 && (Integer) get(world(), "state") == 0; i++) {
            frames(1);
        }
        frames(10);
        key(FIRE);
        for (int i = 0; i < 50 && (Integer) get(world(), "state") != 0; i++) {
            frames(1);
        }
    }

    /** Walks the player by holding a direction until its x passes the pixel (or 60 frames). */
    static void walkTo(int x) throws Exception {
        int code = px() < x ? RIGHT : LEFT;
        display.keyPressed(code);
        // Also stops once play is left, such as on a dialogue or room change, so the key is not
        // held into another screen.
        for (int i = 0; i < 60 && state() == 5 && (code == RIGHT ? px() < x : px() > x); i++) {
            frames(1);
        }
        display.keyReleased(code);
        frames(2);
    }

    /** Walks into the door at x and waits until the next room has loaded. */
    static void door(int x, int stage) throws Exception {
        walkTo(x);
        // A null gameData means the new room is not loaded yet.
        for (int i = 0; i < 400 && !(state() == 5 && (Integer) get(screen(), "stageIndex") == stage && world() != null); i++) {
            frames(1);
        }
        if ((Integer) get(screen(), "stageIndex") != stage) {
            throw new AssertionError("room " + get(screen(), "stageIndex") + " instead of " + stage);
        }
        waitFor(5);
        frames(3);
    }

    static int px() throws Exception {
        // The position is fixed point with 10 fraction bits, so 71680 >> 10 gives pixel 70; the
        // shift rounds negative values down.
        return (Integer) get(actor(0), "xFixed") >> 10;
    }

    static Class<?> cls(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    /** A field of an object, or a static field when o is a class. */
    static Object get(Object o, String name) throws Exception {
        // Passing a Class object means a static field, so fields of a Class object itself cannot
        // be read this way.
        return field(o, name).get(o instanceof Class ? null : o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o instanceof Class ? null : o, value);
    }

    private static Field field(Object o, String name) throws Exception {
        // Walks up the superclasses so inherited private fields are found; a field in the subclass
        // shadows one of the same name further up.
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matches by name and argument count only, so the first overload with that count
                // wins; invoke unboxes primitive arguments.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o instanceof Class ? null : o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Game() {
    }
}
