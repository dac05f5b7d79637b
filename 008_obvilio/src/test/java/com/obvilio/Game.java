package com.obvilio;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game started once in a headless MicroEmulator with the module's JAD; its own thread paints
 * about ten frames a second. Keys go through the device; state is read by reflection.
 */
final class Game {
    /**
     * The negative codes are the device's arrow, fire and soft keys; 42, 55 and 57 are the
     * character codes of '*', '7' and '9'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            STAR = 42, KEY7 = 55, KEY9 = 57;
    private static DisplayAccess display;
    static ClassLoader loader;

    static synchronized void start() throws Exception {
        // Every test class calls this, but the MIDlet boots only once per JVM and later calls
        // reuse it.
        if (display != null) {
            return;
        }
        Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "src/main/jad/008_obvilio.jad",
                "--resizableDevice", "240", "320", "com.obvilio.engine.GameMIDlet"});
        // Waits at most 100 × 100 ms = 10 s for the MIDlet and its first displayable.
        for (int i = 0; i < 100 && (MIDletBridge.getMIDletAccess() == null
                || MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == null); i++) {
            Thread.sleep(100);
        }
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Game classes are resolved through the MIDlet's own class loader, so the static fields
        // read are those of the running game.
        loader = canvas().getClass().getClassLoader();
    }

    static Object canvas() {
        return display.getCurrent();
    }

    static Object screen() throws Exception {
        return get(canvas(), "screen");
    }

    static Object scene() throws Exception {
        return get(screen(), "overlay");
    }

    static int menu() throws Exception {
        return (Integer) get(screen(), "nowMenu");
    }

    /** The scene's own state (0 play, 2 dialogue, 3 task list, 5/8 lists, 7 in-game menu). */
    static int sceneState() throws Exception {
        return (Integer) get(cls("com.obvilio.game.GameScene"), "state");
    }

    /** Presses a key for about three frames: long enough for a held key and a queued one. */
    static void key(int code) throws Exception {
        press(code, 300);
    }

    static void press(int code, int ms) throws Exception {
        display.keyPressed(code);
        Thread.sleep(ms);
        display.keyReleased(code);
        // The pause after release lets the game see the release (about two frames) before the next
        // key.
        Thread.sleep(200);
    }

    /** Holds a key until the condition holds (at most 15 s). */
    static void holdUntil(int code, Callable<Boolean> done) throws Exception {
        display.keyPressed(code);
        try {
            until(done);
        } finally {
            display.keyReleased(code);
            Thread.sleep(200);
        }
    }

    static void until(Callable<Boolean> done) throws Exception {
        // 150 polls of 100 ms give the 15 s limit.
        for (int i = 0; i < 150 && !done.call(); i++) {
            Thread.sleep(100);
        }
        // Checking once more after the loop passes a condition met during the last sleep; the
        // failure names menu and scene state.
        if (!done.call()) {
            throw new AssertionError("timed out at menu " + menu() + ", scene state " + sceneState());
        }
    }

    static void waitMenu(int state) throws Exception {
        until(() -> menu() == state);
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
        // The superclasses are walked because getDeclaredFields omits inherited fields; the first
        // match wins, so a subclass field hides one of the same name.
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
                // Matches by name and argument count only, so an overload with the same count may
                // be picked; primitive parameters take boxed arguments.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    // A throw inside the method comes back wrapped in InvocationTargetException.
                    return m.invoke(o instanceof Class ? null : o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Game() {
    }
}
