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
    /**
     * Key codes as the emulated device reports them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static DisplayAccess display;

    static ClassLoader loader;
    /** The music choice and the title as the start met them. */
    static int volumeAfterChoice;
    static boolean titleShown;

    /** Starts the MIDlet and plays the start by keys: music on at the prompt, 5 at the title. */
    static synchronized void start() throws Exception {
        // Later callers share the running MIDlet, since start runs only once.
        if (display != null) {
            return;
        }
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "com.obvilio.engine.GameMIDlet"});
        // Waits up to 10 s, 100 times 100 ms, for the MIDlet to show a screen.
        for (int i = 0; i < 100 && (MIDletBridge.getMIDletAccess() == null
                || MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == null); i++) {
            Thread.sleep(100);
        }
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Game classes must come from the MIDlet's own loader. Loading them through the test's
        // loader would give separate classes with separate statics.
        loader = canvas().getClass().getClassLoader();
        Object splash = get(cls("com.obvilio.engine.GameMIDlet"), "splash");
        // Waits up to 6 s, 300 times 20 ms.
        for (int i = 0; i < 300 && (Integer) get(splash, "state") != 2; i++) {
            Thread.sleep(20);
        }
        // Read right after the prompt key, so the value shows the music choice.
        key(SOFT_LEFT);
        volumeAfterChoice = (Integer) get(cls("com.obvilio.scene.GameScreen"), "volumeLevel");
        waitFor(17);
        // The title counts as shown when image slot 4 is loaded.
        titleShown = get(cls("com.obvilio.engine.GameCanvas"), "images") != null && ((Object[]) get(cls("com.obvilio.engine.GameCanvas"), "images"))[4] != null;
        key(FIRE);
        waitFor(2);
    }

    static Object canvas() {
        return display.getCurrent();
    }

    static Object screen() throws Exception {
        return get(canvas(), "world");
    }

    static int state() throws Exception {
        return (Integer) get(screen(), "state");
    }

    static Object stage() throws Exception {
        return get(screen(), "world");
    }

    static Object actor(int i) throws Exception {
        return ((Object[]) get(stage(), "actors"))[i];
    }

    /** Presses a key for two frames, as long as the game takes to read a held or queued key. */
    static void key(int code) throws Exception {
        hold(code, 2);
        // One more frame, so the release is seen before the next key.
        frames(1);
    }

    /** Holds a key for n frames. */
    static void hold(int code, int n) throws Exception {
        display.keyPressed(code);
        frames(n);
        display.keyReleased(code);
    }

    static void frames(int n) throws Exception {
        // Each call waits at most about 4 s, 400 times 10 ms, and does not fail on timeout.
        int end = (Integer) get(screen(), "frameCounter") + n;
        for (int i = 0; i < 400 && (Integer) get(screen(), "frameCounter") < end; i++) {
            Thread.sleep(10);
        }
    }

    /** Waits up to 30 s of frames for the screen state. */
    static void waitFor(int state) throws Exception {
        // 300 frames at about ten a second make the 30 s.
        for (int i = 0; i < 300 && state() != state; i++) {
            frames(1);
        }
        if (state() != state) {
            throw new AssertionError("state " + state() + " instead of " + state);
        }
    }

    /** From anywhere to the main menu: the pause menu's "main menu", or the back key. */
    static void toMenu() throws Exception {
        for (int i = 0; i < 10 && state() != 2; i++) {
            if (state() == 5) {
                // Opens the pause menu, sets its cursor directly to entry 2, confirms, then
                // answers the prompt with the left soft key.
                key(SOFT_RIGHT);
                frames(3);
                set(screen(), "smallMenuIndex", 2);
                key(FIRE);
                frames(3);
                key(SOFT_LEFT);
            } else {
                key(SOFT_RIGHT);
            }
            frames(3);
        }
        waitFor(2);
    }

    /** A new game from the menu, through the intro, with the story skipped, into room 0. */
    static void newGame() throws Exception {
        // Once at the menu, the cursor is set directly to entry 0 before FIRE.
        toMenu();
        set(screen(), "mainMenuIndex", 0);
        key(FIRE);
        waitFor(34);
        key(SOFT_RIGHT);
        waitFor(5);
    }

    static Class<?> cls(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    /** A field of an object, or a static field when o is a class. */
    static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o instanceof Class ? null : o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o instanceof Class ? null : o, value);
    }

    private static Field field(Object o, String name) throws Exception {
        // Walks up the superclasses, so private inherited fields are found. The nearest class
        // declaring the name wins.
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
                // Takes the first method with the name and argument count, so overloads with the
                // same count are not told apart.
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
