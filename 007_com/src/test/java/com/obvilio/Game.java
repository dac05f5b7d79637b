package com.obvilio;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game started once, with its JAD, in a headless MicroEmulator whose own thread paints about
 * ten frames a second. Keys go through the device; state is read by reflection.
 */
final class Game {
    /**
     * Negative device key codes as the emulator passes them to the game canvas, with FIRE being
     * the 5 key.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static DisplayAccess display;
    static ClassLoader loader;
    /** Whether the title picture was up when the title screen came, and 5 then led to the menu. */
    static boolean titleShown;
    static boolean menuAfterTitle;

    /** Starts the MIDlet, waits through the logos for the title and presses 5 there. */
    static synchronized void start() throws Exception {
        // Both test classes call this, and the game is booted only once per JVM; they share one
        // running game.
        if (display != null) {
            return;
        }
        Headless.main(new String[] {"--rms", "memory", "--propertiesjad", new File("007_com.jad").getAbsolutePath(),
                "--resizableDevice", "240", "320", "com.obvilio.engine.GameMIDlet"});
        // Waits up to 100 × 100 ms, about 10 s, for the MIDlet to show its first screen.
        for (int i = 0; i < 100 && (MIDletBridge.getMIDletAccess() == null
                || MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == null); i++) {
            Thread.sleep(100);
        }
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Game classes come from the MIDlet's class loader, so cls() must look them up through it
        // and not through the test's loader.
        loader = display.getCurrent().getClass().getClassLoader();
        waitFor(17);
        // This is read before 5 is pressed because the title picture is freed once the menu opens.
        titleShown = images()[4] != null;
        key(FIRE);
        waitFor(2);
        menuAfterTitle = true;
    }

    static Object game() throws Exception {
        return get(display.getCurrent(), "controller");
    }

    static int state() throws Exception {
        return (Integer) get(game(), "screenState");
    }

    static Object world() throws Exception {
        return get(game(), "gameData");
    }

    static Object entity(int slot) throws Exception {
        return ((Object[]) get(world(), "entities"))[slot];
    }

    static Object[] images() throws Exception {
        return (Object[]) get(cls("com.obvilio.engine.ImageBank"), "images");
    }

    /** Presses a key for two frames, long enough for a held or a queued read. */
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
        // Waiting counts game frames, not time: at most 500 × 10 ms, about 5 s, and it returns
        // quietly if the frames do not come.
        int end = (Integer) get(game(), "frameCount") + n;
        for (int i = 0; i < 500 && (Integer) get(game(), "frameCount") < end; i++) {
            Thread.sleep(10);
        }
    }

    /** Waits up to 30 s of frames for the screen state. */
    static void waitFor(int state) throws Exception {
        for (int i = 0; i < 300 && state() != state; i++) {
            frames(1);
        }
        // The error names the state actually reached, which is usually the clue to which key was
        // dropped.
        if (state() != state) {
            throw new AssertionError("state " + state() + " instead of " + state);
        }
    }

    /** Right soft key until the main menu. */
    static void toMenu() throws Exception {
        // At most ten rounds; any screen that the right soft key does not leave ends in
        // waitFor(2)'s error.
        for (int i = 0; i < 10 && state() != 2; i++) {
            if (state() == 30) {
                set(game(), "stepIndex", 4); // the puzzle's last step frees it and plays on
                waitFor(5);
            }
            // From state 5 the game is ended through showGameOver, so the soft keys can then lead
            // to the menu.
            if (state() == 5) {
                call(game(), "showGameOver");
            }
            key(SOFT_RIGHT);
            frames(2);
        }
        waitFor(2);
    }

    /** Chooses a main menu entry by its index. */
    static void menu(int index) throws Exception {
        toMenu();
        set(game(), "mainMenuIndex", index);
        key(FIRE);
    }

    /** A new game: the logo burst, the intro skipped, the first cutscene paged through. */
    static void newGame() throws Exception {
        menu(0);
        waitFor(34);
        key(SOFT_RIGHT);
        waitFor(5);
        frames(6);
        // No limit: a script that never ends hangs the test here.
        while ((Boolean) get(world(), "scriptRunning")) {
            key(FIRE);
            frames(2);
        }
    }

    /** Enters a level the way a door does, and waits until it plays. */
    static void enter(int level) throws Exception {
        call(world(), "enter", level);
        frames(1);
        waitFor(5);
    }

    /** Puts the player at x (pixels) on the floor of the room. */
    static void placePlayer(int x) throws Exception {
        set(entity(0), "posX", x << 10);
        frames(2);
    }

    /** The first entity of the kind in the room. */
    static Object find(int kind) throws Exception {
        // Only the loaded room's entities are searched; a missing kind is an error, never null.
        for (Object e : (Object[]) get(world(), "entities")) {
            if (e != null && (Integer) get(e, "kind") == kind) {
                return e;
            }
        }
        throw new AssertionError("no entity of kind " + kind);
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
        // Walks up the superclasses so inherited private fields are found too; the first field
        // with the name wins.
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
                // Matches by name and argument count only, so of two overloads with the same count
                // the first found is called.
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
