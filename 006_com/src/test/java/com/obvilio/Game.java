/*
 * Drives the game MIDlet from tests. It starts the MIDlet once, in a headless MicroEmulator on a
 * 240x320 device with an in-memory record store. Key presses go in through the display, and game
 * state is read or changed by reflection through the MIDlet's class loader. start must run before
 * any other helper, since they all go through display. toTitle, newGame and gotoLevel build on
 * hold, waitFor and the state readers, steering the game by its gameState values.
 */
package com.obvilio;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet started headless in MicroEmulator, keys through the device, game state by reflection.
 */
final class Game {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  static DisplayAccess display;
  static Image screen;

  static synchronized void start() throws Exception {
    // Later calls return at once, and synchronized keeps two concurrent callers from starting the
    // emulator twice.
    if (display != null) {
      return;
    }
    Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "com.obvilio.engine.GameMIDlet"});
    // Polls up to 100 times at 100 ms, about 10 seconds, until the MIDlet has a current
    // displayable; the lines after it read the display access whether or not the wait succeeded.
    for (int i = 0; i < 100 && (MIDletBridge.getMIDletAccess() == null
        || MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == null); i++) {
      Thread.sleep(100);
    }
    display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    screen = Image.createImage(240, 320);
  }

  static Class<?> cls(String name) throws Exception {
    // Loads through the running MIDlet's class loader, so the classes and statics are the ones the
    // game uses; this needs start to have run.
    return Class.forName("com.obvilio." + name, true, display.getCurrent().getClass().getClassLoader());
  }

  /** A field of an object, or a static field when o is a class. */
  static Object get(Object o, String name) throws Exception {
    Field f = field(o, name);
    return f.get(o instanceof Class ? null : o);
  }

  static void set(Object o, String name, Object value) throws Exception {
    field(o, name).set(o instanceof Class ? null : o, value);
  }

  static int num(Object o, String name) throws Exception {
    return ((Number) get(o, name)).intValue();
  }

  private static Field field(Object o, String name) throws Exception {
    // Walks from the class, or the object's class, up through its superclasses, so inherited
    // private fields are found too; the nearest match by name wins.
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
        // Matches by name and argument count only, so the first overload with that count is
        // invoked; boxed ints are unboxed by invoke.
        if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
          m.setAccessible(true);
          return m.invoke(o instanceof Class ? null : o, args);
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  static int state() throws Exception {
    return num(cls("game.GameCanvas"), "gameState");
  }

  static Object hero() throws Exception {
    return get(cls("game.GameObject"), "hero");
  }

  interface Check {
    boolean ok() throws Exception;
  }

  /** Waits, as the frame loop runs, until the check holds; false after the time is up. */
  static boolean waitFor(Check check, int millis) throws Exception {
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
      if (check.ok()) {
        return true;
      }
    }
    // One last check after the deadline, so a condition that turns true at the very end still
    // counts.
    return check.ok();
  }

  /** Holds a key down for the given time, as a player does. */
  static void hold(int code, int millis) throws Exception {
    display.keyPressed(code);
    Thread.sleep(millis);
    display.keyReleased(code);
    // Leaves 100 ms after the release before the next key is sent.
    Thread.sleep(100);
  }

  static Object stage() throws Exception {
    return get(cls("game.Stage"), "instance");
  }

  static Object canvas() throws Exception {
    return get(get(display.getCurrent(), "game"), "battleMap");
  }

  static boolean menuOpen() throws Exception {
    return (Boolean) get(cls("game.Stage"), "menuOpen");
  }

  static Object sprite(int slot) throws Exception {
    return ((Object[]) get(cls("game.Stage"), "sprites"))[slot];
  }

  static Object find(String type) throws Exception {
    for (Object o : (Object[]) get(cls("game.Stage"), "sprites")) {
      if (o != null && o.getClass().getSimpleName().equals(type)) {
        return o;
      }
    }
    return null;
  }

  /** Back on the title screen, by keys. */
  static void toTitle() throws Exception {
    // For up to 40 seconds each pass reacts to the current state: 13 gets the right soft key, and
    // 4 moves up until selection is 4, then fires. In 8, fire pages through an open menu, and the
    // left soft key goes when the camera is free. Any other state just waits.
    for (long end = System.currentTimeMillis() + 40000; state() != 2 && System.currentTimeMillis() < end; ) {
      if (state() == 13) {
        hold(SOFT_RIGHT, 150);
      } else if (state() == 4) {
        hold(num(canvas(), "selection") == 4 ? FIRE : UP, 150);
      } else if (state() == 8 && menuOpen()) {
        hold(FIRE, 150);
      } else if (state() == 8 && !(Boolean) get(cls("game.Stage"), "cameraLocked")) {
        hold(SOFT_LEFT, 150);
      } else {
        Thread.sleep(100);
      }
    }
  }

  /** A new game from the title, in scene 0 with its dialogue read through. */
  static void newGame() throws Exception {
    toTitle();
    // Has no limit; it keeps pressing up until the first entry, 0, is selected.
    while (num(canvas(), "selection") != 0) {
      hold(UP, 120);
    }
    hold(FIRE, 150);
    waitFor(() -> state() == 8 && menuOpen(), 15000);
    readDialogue();
  }

  static int readDialogue() throws Exception {
    int pages = 0;
    // Reads at most 20 pages, each a fire press followed by 150 ms more.
    while (menuOpen() && pages < 20) {
      hold(FIRE, 150);
      Thread.sleep(150);
      pages++;
    }
    return pages;
  }

  /** Changes level the way a script's level command does. */
  static void gotoLevel(int mode) throws Exception {
    call(stage(), "setGameState", mode);
    // Waits up to 20 s for play state 8 with currentStage equal to mode, then lets the scene
    // settle for 300 ms.
    waitFor(() -> state() == 8 && num(cls("game.GameCanvas"), "currentStage") == mode, 20000);
    Thread.sleep(300);
  }
}
