package com.obvilio;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet, started once in a headless MicroEmulator as the device starts it: the guard splash
 * is painted by the emulator, and the game then runs on its own 100 ms repaint loop. Keys go
 * through the device; game state is read by reflection in the MIDlet's class loader.
 */
final class Game {
    /**
     * Negative key codes, as the emulated device sends them for the arrows, the centre key and the
     * soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static DisplayAccess display;
    static ClassLoader loader;

    static synchronized void start() throws Exception {
        // With synchronized and this check, the emulator starts only once per JVM, even if several
        // classes call start.
        if (display != null) {
            return;
        }
        // Record stores are kept in memory, so saves do not outlast the run; 176 × 208 is the
        // screen size the game draws to.
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "176", "208", "com.obvilio.engine.GameMIDlet"});
        // Waits up to 10 s for a current Displayable.
        waitFor(() -> MIDletBridge.getMIDletAccess() != null && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null, 10000);
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The MIDlet's classes come from the emulator's loader; lookups through it give the same
        // Class objects the game uses.
        loader = display.getCurrent().getClass().getClassLoader();
        // Waits up to 30 s for state 14.
        waitFor(() -> state() == 14, 30000);
    }

    static Class<?> cls(String name) {
        try {
            // Initialising the class runs its static initialisers, as the game would.
            return Class.forName("com.obvilio." + name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static Class<?> main() {
        return cls("sprite.MainCanvas");
    }

    static int state() {
        return (Integer) get(main(), "screenState");
    }

    static Object canvas() {
        return display.getCurrent();
    }

    /** The in-game MainCanvas, the GameCanvas's renderer. */
    static Object renderer() {
        return get(canvas(), "renderer");
    }

    static Object player() {
        return get(cls("sprite.Sprite"), "player");
    }

    /** A field of an object, or a static field when o is a class. */
    static Object get(Object o, String name) {
        try {
            // Static fields take a null receiver.
            return field(o, name).get(o instanceof Class ? null : o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static int num(Object o, String name) {
        // Through Number, byte, short, int and long fields all read as int.
        return ((Number) get(o, name)).intValue();
    }

    static boolean flag(Object o, String name) {
        return (Boolean) get(o, name);
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o instanceof Class ? null : o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Field field(Object o, String name) {
        // Searches the class and then its superclasses, so the nearest declaration of the name
        // wins.
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    static Object at(Object array, int i) {
        return Array.get(array, i);
    }

    static Object call(Object o, String name, Object... args) {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Picks the first method with this name and argument count, so overloads of the
                // same arity are not told apart. Primitive arguments arrive boxed, and invoke
                // unboxes them.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(o instanceof Class ? null : o, args);
                    } catch (Exception e) {
                        // Wraps every failure, including an exception thrown by the method itself.
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Presses and releases a key, then lets the game's own frames read it. */
    static void key(int code) throws InterruptedException {
        display.keyPressed(code);
        // A 120 ms press spans at least one 100 ms frame, and the 150 ms after release lets a
        // frame see the release.
        Thread.sleep(120);
        display.keyReleased(code);
        Thread.sleep(150);
    }

    /** Holds a key down for the given time. */
    static void hold(int code, int millis) throws InterruptedException {
        display.keyPressed(code);
        Thread.sleep(millis);
        display.keyReleased(code);
        Thread.sleep(150);
    }

    static void waitFor(BooleanSupplier condition, int millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // On timeout the message carries the state and the hero's fields.
            if (System.currentTimeMillis() > end) {
                Object p = player();
                throw new AssertionError("timed out in state " + state() + ", level " + num(main(), "currentLevel")
                        + ", hero action " + num(p, "actionState") + " hp " + num(p, "hitCount") + " at " + px(p, "posX")
                        + "," + px(p, "posY") + (flag(p, "locked") ? " in the air" : ""));
            }
            Thread.sleep(20);
        }
    }

    static Object actor(int id) {
        Object[] actors = (Object[]) get(cls("sprite.Stage"), "actors");
        // Returns null when there is no actor table or the id is past its end.
        return actors == null || id >= actors.length ? null : actors[id];
    }

    static int px(Object sprite, String name) {
        // Positions are fixed point with 10 fraction bits, so 51200 is 50 px.
        return num(sprite, name) >> 10;
    }

    /** Walks the hero by keys until its feet are within 4 px of (x, y). */
    static void walkTo(int x, int y) throws InterruptedException {
        // At most 60 holds, and it returns without failing if the spot is not reached. Vertical
        // distance is walked first, at 17 ms per px up to 400 ms (10 px is 170 ms).
        for (int i = 0; i < 60; i++) {
            int dx = x - px(player(), "posX");
            int dy = y - px(player(), "posY");
            if (Math.abs(dx) <= 4 && Math.abs(dy) <= 4) {
                return;
            }
            if (Math.abs(dy) > 4) {
                hold(dy > 0 ? DOWN : UP, Math.min(400, Math.abs(dy) * 17));
            } else {
                hold(dx > 0 ? RIGHT : LEFT, Math.min(400, Math.abs(dx) * 17));
            }
        }
    }

    /** Fights the actor with this spawn id by keys until it is gone; returns the hero's actions seen. */
    static java.util.Set<Integer> fight(int id) throws InterruptedException {
        java.util.Set<Integer> actions = new java.util.HashSet<>();
        // Gives up after 60 s, and returns once the actor's slot is empty.
        long end = System.currentTimeMillis() + 60000;
        Object m;
        while ((m = actor(id)) != null && System.currentTimeMillis() < end) {
            Object p = player();
            int dx = px(m, "posX") - px(p, "posX");
            int dy = px(m, "homeY") - px(p, "homeY");
            // A target with hitCount 0 or less gets a plain press.
            if (num(m, "hitCount") <= 0) {
                key(FIRE);
                actions.add(num(player(), "actionState"));
            } else if (Math.abs(dy) > 6) {
                hold(dy > 0 ? DOWN : UP, Math.min(300, Math.abs(dy) * 17));
            } else if (Math.abs(dx) > 30 || Math.abs(dx) < 12) {
                int tx = dx > 0 ? px(m, "posX") - 22 : px(m, "posX") + 22;
                int step = tx - px(p, "posX");
                hold(step > 0 ? RIGHT : LEFT, Math.max(60, Math.min(300, Math.abs(step) * 17)));
            } else if ((num(p, "direction") == 0) != (dx > 0)) {
                hold(dx > 0 ? RIGHT : LEFT, 60);
            } else {
                // fire held through the window, as a player holds it, so no frame misses a press
                display.keyPressed(FIRE);
                // Fire is held for 480 ms (12 × 40 ms) while the actions are sampled.
                for (int i = 0; i < 12; i++) {
                    Thread.sleep(40);
                    actions.add(num(player(), "actionState"));
                }
                display.keyReleased(FIRE);
            }
        }
        return actions;
    }

    /** Hero.canAct, read from its fields. */
    static boolean canAct() {
        Object p = player();
        int action = num(p, "actionState");
        return num(p, "hitCount") > 0 && !flag(p, "locked") && action != 11 && action != 18;
    }

    /** On the title carousel, steps to an entry (0 new game, 1 continue, 2 sound, 3 story, 4 guide, 5 exit) and picks it. */
    static void pickTitle(int entry) throws InterruptedException {
        Object r = renderer();
        // Waits for frame to pass 14 before any key.
        waitFor(() -> state() == 2 && flag(r, "introFinished") && num(main(), "frame") > 14, 10000);
        while (num(r, "chapterIndex") != entry) {
            key(num(r, "chapterIndex") < entry ? RIGHT : LEFT);
            waitFor(() -> state() == 2 && num(main(), "frame") > 14, 5000);
        }
        key(FIRE);
    }

    private Game() {
    }
}
