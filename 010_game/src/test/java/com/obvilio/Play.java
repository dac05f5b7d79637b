package com.obvilio;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the MIDlet in a headless MicroEmulator: keys through the device, frames painted into
 * an image, the game's fields read through its own class loader.
 */
final class Play {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static DisplayAccess display;
    static Image screen;
    /** The game's class loader and its screen, kept past the MIDlet's end. */
    static ClassLoader loader;
    static Object gameScreen;

    static synchronized void start() throws Exception {
        if (display != null) {
            return;
        }
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "com.obvilio.engine.GameMIDlet"});
        for (int i = 0; i < 100 && (MIDletBridge.getMIDletAccess() == null
                || MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == null); i++) {
            Thread.sleep(100);
        }
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        screen = Image.createImage(240, 320);
        loader = canvas().getClass().getClassLoader();
        gameScreen = get(canvas(), "screen");
    }

    static Object canvas() {
        return display.getCurrent();
    }

    /** Lets n frames pass, each painted by the device's own thread, as the MIDlet's loop asks. */
    static void frames(int n) throws Exception {
        javax.microedition.lcdui.Canvas c = (javax.microedition.lcdui.Canvas) canvas();
        int target = (Integer) get(game("GameScreen"), "frameCount") + n;
        for (int i = 0; i < 50 * n && (Integer) get(game("GameScreen"), "frameCount") < target; i++) {
            c.repaint();
            c.serviceRepaints();
        }
    }

    /** Paints one frame into the test's image on the device's own thread. */
    static Image snapshot() throws Exception {
        final boolean[] done = {false};
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                display.paint(screen.getGraphics());
                done[0] = true;
            }
        });
        for (int i = 0; i < 400 && !done[0]; i++) {
            Thread.sleep(5);
        }
        return screen;
    }

    /** Presses a key, waits till the canvas has it, runs a frame while it is held, releases. */
    static void key(int code) throws Exception {
        Object head = get(canvas(), "queueHead");
        display.keyPressed(code);
        for (int i = 0; i < 200 && head.equals(get(canvas(), "queueHead")); i++) {
            Thread.sleep(5);
        }
        frames(1);
        display.keyReleased(code);
        for (int i = 0; i < 200 && !Integer.valueOf(0).equals(get(canvas(), "keyState")); i++) {
            Thread.sleep(5);
        }
        frames(1);
    }

    /** Holds a key for n frames. */
    static void hold(int code, int n) throws Exception {
        Object head = get(canvas(), "queueHead");
        display.keyPressed(code);
        for (int i = 0; i < 200 && head.equals(get(canvas(), "queueHead")); i++) {
            Thread.sleep(5);
        }
        frames(n);
        display.keyReleased(code);
        for (int i = 0; i < 200 && !Integer.valueOf(0).equals(get(canvas(), "keyState")); i++) {
            Thread.sleep(5);
        }
    }

    static Class<?> cls(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    static Object game(String simpleName) throws Exception {
        return cls("com.obvilio.game." + simpleName);
    }

    static Object hero() throws Exception {
        return get(game("Actor"), "hero");
    }

    static int state() throws Exception {
        return (Integer) get(game("GameScreen"), "state");
    }

    static int step() throws Exception {
        return (Integer) get(game("Scene"), "transitionState");
    }

    /** A field of an object or, for a class, a static field; superclasses are searched. */
    static Object get(Object o, String name) throws Exception {
        Field f = field(o, name);
        return f.get(o instanceof Class ? null : o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o instanceof Class ? null : o, value);
    }

    private static Field field(Object o, String name) throws Exception {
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
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o instanceof Class ? null : o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses fire, held one frame, until the state is left, at most n times; returns the count. */
    static int fireThrough(int from, int n) throws Exception {
        int presses = 0;
        while (state() == from && presses < n) {
            hold(FIRE, 1);
            frames(1);
            presses++;
        }
        return presses;
    }

    /** Runs frames until the state is reached, at most n. */
    static boolean until(int wantedState, int n) throws Exception {
        for (int i = 0; i < n && state() != wantedState; i++) {
            frames(1);
        }
        return state() == wantedState;
    }
}
