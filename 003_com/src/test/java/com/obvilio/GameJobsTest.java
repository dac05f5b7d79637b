/*
 * Drives the game MIDlet in a headless MicroEmulator on a 240 by 320 device with record stores
 * kept in memory, and checks each job by pressing keys and reading private state back through
 * reflection. The emulator starts once for the class, so every test shares the same running game,
 * and several tests finish with extra keys that turn their changes back. Key presses go through
 * the device, and frame() forces repaints until the UI's frame counter moves on, so each key's
 * effect is painted before its state is read. Classes are loaded through the canvas's class loader
 * so reflection reaches the statics the running MIDlet uses.
 */
package com.obvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each job of the build, from the MIDlet's start in a headless MicroEmulator, by keys.
 */
public class GameJobsTest {

    /**
     * Key codes passed straight to the device's keyPressed and keyReleased for the four
     * directions, fire and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static DisplayAccess display;
    /**
     * Off-screen image of the device's size that snapshot() paints into; every call reuses it, so
     * a returned image is only good until the next snapshot.
     */
    static Image screen;

    @BeforeClass
    public static void start() throws Exception {
        // Record stores kept in memory mean each run starts with no save left from an earlier run.
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "com.obvilio.engine.GameMIDlet"});
        // Polls up to 100 times, 100 ms apart, about ten seconds, until the MIDlet is registered
        // and has set a current displayable.
        for (int i = 0; i < 100 && (MIDletBridge.getMIDletAccess() == null
                || MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == null); i++) {
            Thread.sleep(100);
        }
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        screen = Image.createImage(240, 320);
    }

    /** Every test starts on the map with the talk and the menu closed. */
    @Before
    public void toMap() throws Exception {
        // Lets a frame pass before the menu and talk fields are read, so they hold the state after
        // the last key.
        frame();
        // A non-null menu field means a menu is open, and the right soft key closes it.
        if (get(canvas(), "menu") != null) {
            key(SOFT_RIGHT);
        }
        // talk is 0 when no talk is open; each fire press pages on or closes it, so the loop
        // presses until it reads 0.
        while ((Integer) get(canvas(), "talk") != 0) {
            key(FIRE);
        }
    }

    static Object canvas() {
        return display.getCurrent();
    }

    /** Presses a key through the device, waits till the canvas has queued it, then runs a frame. */
    static void key(int code) throws Exception {
        // queueHead changes when the canvas queues a key, so the value from before the press lets
        // the wait below see when the press has been taken.
        Object head = get(canvas(), "queueHead");
        display.keyPressed(code);
        // Waits at most 200 rounds of 5 ms, about one second, so the key is released only after
        // the canvas has queued the press.
        for (int i = 0; i < 200 && head.equals(get(canvas(), "queueHead")); i++) {
            Thread.sleep(5);
        }
        display.keyReleased(code);
        frame();
    }

    /** Lets one frame pass, painted on the device's own thread as the MIDlet's loop asks. */
    static void frame() throws Exception {
        javax.microedition.lcdui.Canvas c = (javax.microedition.lcdui.Canvas) canvas();
        Class<?> ui = cls("com.obvilio.ui.UiDraw");
        // Waits for the UI's static frame counter to pass by one; example: a counter of 41 gives
        // target 42, and the loop stops once 42 is read.
        int target = (Integer) get(ui, "frame") + 1;
        for (int i = 0; i < 50 && (Integer) get(ui, "frame") < target; i++) {
            // Each round asks for a repaint and blocks in serviceRepaints until it is painted; at
            // most 50 rounds are tried.
            c.repaint();
            c.serviceRepaints();
        }
    }

    /** Paints one frame into the test's image on the device's own thread. */
    static Image snapshot() throws Exception {
        // A one-element array so the anonymous Runnable can set a flag the waiting thread reads.
        final boolean[] done = {false};
        // callSerially runs the paint on the device's event thread, after pending repaints are
        // serviced, so it does not run alongside the MIDlet's own painting.
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                display.paint(screen.getGraphics());
                done[0] = true;
            }
        });
        // Waits up to 400 rounds of 5 ms, about two seconds, for the paint to finish.
        for (int i = 0; i < 400 && !done[0]; i++) {
            Thread.sleep(5);
        }
        return screen;
    }

    static Object game() throws Exception {
        return get(cls("com.obvilio.item.Game"), "instance");
    }

    static Class<?> cls(String name) throws Exception {
        // Loading through the canvas's loader gives the class whose static fields the running
        // MIDlet reads and writes.
        return Class.forName(name, true, canvas().getClass().getClassLoader());
    }


    /** A field of an object, or a static field when o is a class. */
    static Object get(Object o, String name) throws Exception {
        // When o is a Class the search starts there and the field is read as a static with a null
        // receiver; otherwise it starts at o's runtime class.
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        // Climbs superclasses until one declares the field, so private fields declared in a parent
        // are found too.
        while (!hasField(c, name)) {
            c = c.getSuperclass();
        }
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    static boolean hasField(Class<?> c, String name) {
        for (Field f : c.getDeclaredFields()) {
            if (f.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        // Only methods declared on o's own class are searched, and the first with the same name
        // and argument count is invoked; boxed arguments are unboxed by invoke for primitive
        // parameters.
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object skill(int slot) throws Exception {
        // skills is the game's item array and slot indexes it directly.
        return ((Object[]) get(game(), "skills"))[slot];
    }

    static void openMenuPage(int page) throws Exception {
        // The first left soft key opens the menu on page 0 and each further press moves one page
        // on; example: page 2 takes three presses.
        key(SOFT_LEFT);
        for (int i = 0; i < page; i++) {
            key(SOFT_LEFT);
        }
    }

    @Test
    public void startShowsTheMapWithTheMastersTalk() throws Exception {
        // A fresh start shows the game canvas with the game object made and the map loaded; 512 is
        // the map's width in pixels.
        assertEquals("com.obvilio.engine.GameCanvas", canvas().getClass().getName());
        assertNotNull(game());
        Object map = get(canvas(), "map");
        assertEquals(512, call(map, "getPixelWidth"));
        assertEquals("Учитель", get(canvas(), "SPEAKER"));
    }

    @Test
    public void talkPagesThroughTheTextAndCloses() throws Exception {
        key(FIRE); // fire on the map calls the master again
        assertEquals(2, get(canvas(), "talk"));
        // Counts the page shown by the press above, then one more for each fire press while
        // moreText says more follows.
        int pages = 1;
        while ((Boolean) get(canvas(), "moreText")) {
            key(FIRE);
            pages++;
        }
        assertTrue(pages > 1);
        // One more fire on the last page closes the talk.
        key(FIRE);
        assertEquals(0, get(canvas(), "talk"));
    }

    @Test
    public void walkingStopsAtWalls() throws Exception {
        Object c = canvas();
        // Keeps the start row so the single step down can be checked; eight steps each way carry
        // the hero into both walls.
        int y = (Integer) get(c, "heroY");
        for (int i = 0; i < 8; i++) {
            key(LEFT);
        }
        assertEquals(24, get(c, "heroX")); // the border wall is at 0..15
        for (int i = 0; i < 8; i++) {
            key(RIGHT);
        }
        assertEquals(88, get(c, "heroX")); // the yard's wall is at 96..111
        // One press moves the hero 16 pixels, one tile, and the up press returns it to the start
        // row.
        key(DOWN);
        assertEquals(y + 16, get(c, "heroY"));
        key(UP);
    }

    @Test
    public void hudShowsTheLifeGauge() throws Exception {
        int[] px = new int[1];
        // Reads the one pixel at (209, 30) of a fresh snapshot, packed as 0xAARRGGBB.
        snapshot().getRGB(px, 0, 1, 209, 30, 1, 1);
        // Green is bits 8 to 15 and red bits 16 to 23; green above red there means the gauge is
        // drawn over the icon.
        assertTrue("gauge green over the move icon", ((px[0] >> 8) & 0xff) > ((px[0] >> 16) & 0xff));
    }

    @Test
    public void moveListShowsTheSelectedMovesText() throws Exception {
        openMenuPage(0);
        Object list = get(get(canvas(), "menu"), "moves");
        // After one DOWN the list selects row 1, and a frame later the shared text panel holds the
        // game's info text for item 1.
        key(DOWN);
        assertEquals(1, get(list, "selectedIndex"));
        frame();
        assertEquals(call(game(), "getItemInfo", 1), get(get(cls("com.obvilio.ui.UiDraw"), "textPanel"), "text"));
    }

    @Test
    public void choosingAMoveAsksThenMakesItActive() throws Exception {
        openMenuPage(0);
        // DOWN picks row 1, fire asks, RIGHT moves to the answer that keeps the old move, and fire
        // gives it, so activeItemId stays -1.
        key(DOWN);
        key(FIRE);
        key(RIGHT); // "no" keeps the old move
        key(FIRE);
        assertEquals(-1, get(game(), "activeItemId"));
        // Asking again and taking the first answer makes the move in row 1, id 8, active.
        key(FIRE);
        key(FIRE); // "yes"
        assertEquals(8, get(game(), "activeItemId"));
        // The next fire closes the notice; prompt -1 means no question is left open.
        key(FIRE);
        assertEquals("Задействовано", get(cls("com.obvilio.item.UI"), "messageText"));
        assertEquals(-1, get(get(canvas(), "menu"), "prompt"));
        // Moves back to row 0 and presses fire twice, answering its question with the first
        // choice.
        key(UP);
        key(FIRE);
        key(FIRE);
    }

    @Test
    public void equippingSwapsTheItemAndRecomputesStats() throws Exception {
        openMenuPage(1);
        Object bag = skill(3);
        int type = (Integer) get(bag, "type");
        // The first data byte is the bonus an item gives; an enabled item in slot 1 loses its own
        // bonus first.
        int bonus = ((byte[]) get(bag, "data"))[0];
        Object before = skill(1);
        int oldBonus = (Boolean) get(before, "enabled") ? ((byte[]) get(before, "data"))[0] : 0;
        int maxHp = (Integer) get(game(), "maxHp");
        key(DOWN);
        key(FIRE);
        key(FIRE);
        assertEquals(type, get(skill(1), "type"));
        assertEquals(6, type);
        // Example: maxHp 100, old bonus 3 and new bonus 5 give 102.
        assertEquals(maxHp - oldBonus + bonus, get(game(), "maxHp"));
        key(FIRE);
        key(FIRE); // and back
    }

    @Test
    public void buyingRollsTheItemAndTakesItsPrice() throws Exception {
        openMenuPage(2);
        int gold = (Integer) get(game(), "gold");
        // Fire on row 0 then fire to confirm buys it for 100 gold.
        key(FIRE);
        key(FIRE);
        assertEquals(gold - 100, get(game(), "gold"));
        Object[] skills = (Object[]) get(game(), "skills");
        Object bought = null;
        // Searches the bag slots from 3 upward for an enabled item of type 0; the last match is
        // kept.
        for (int i = 3; i < skills.length; i++) {
            if ((Boolean) get(skills[i], "enabled") && (Integer) get(skills[i], "type") == 0) {
                bought = skills[i];
            }
        }
        assertNotNull(bought);
        int bonus = ((byte[]) get(bought, "data"))[0];
        // The rolled bonus lies in 1 to 5.
        assertTrue(bonus >= 1 && bonus <= 5);
    }

    @Test
    public void downPastTheLastVisibleShopRowScrollsItIntoView() throws Exception {
        openMenuPage(2);
        Object list = get(get(canvas(), "menu"), "shop");
        // step is one row's pitch; example: itemHeight 20 and padding 4 give 24.
        int top = (Integer) get(list, "y"), step = (Integer) get(list, "itemHeight") + (Integer) get(list, "padding");
        for (int i = 1; i <= 5; i++) {
            key(DOWN);
            assertEquals(i, get(list, "selectedIndex"));
            // Row i's top is the list top, moved by scrollOffset, plus i steps, and the whole row
            // must lie inside the list's height.
            int y = top + (Integer) get(list, "scrollOffset") + i * step;
            assertTrue("row " + i + " at " + y, y >= top && y + step <= top + (Integer) get(list, "height"));
        }
    }

    @Test
    public void leavingTheMenuSavesAndANewRunLoadsTheItems() throws Exception {
        openMenuPage(2);
        // Buys an item, then leaves the menu with the right soft key, which saves.
        key(FIRE);
        key(FIRE);
        key(SOFT_RIGHT);
        Object game = game();
        // Building a second Game reads the saved record; the line after sets the running game back
        // as the static instance so later tests keep using it.
        Object loaded = cls("com.obvilio.item.Game").newInstance();
        set(cls("com.obvilio.item.Game"), "instance", game);
        assertEquals(get(game, "gold"), get(loaded, "gold"));
        Object[] a = (Object[]) get(game, "skills");
        Object[] b = (Object[]) get(loaded, "skills");
        // Every slot must match in enabled, and each enabled slot also in type.
        for (int i = 0; i < a.length; i++) {
            assertEquals(get(a[i], "enabled"), get(b[i], "enabled"));
            if ((Boolean) get(a[i], "enabled")) {
                assertEquals(get(a[i], "type"), get(b[i], "type"));
            }
        }
    }

    /**
     * Static fields only, set with a null receiver.
     */
    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void soundPageChangesTheVolume() throws Exception {
        openMenuPage(3);
        int volume = (Integer) get(game(), "volume");
        // LEFT lowers the game volume by one step.
        key(LEFT);
        assertEquals(volume - 1, get(game(), "volume"));
        Object music = get(game(), "music");
        // The music object keeps its volume in its superclass, scaled by 100 / 7 with integer
        // division; example: step 4 gives 57.
        Field f = music.getClass().getSuperclass().getDeclaredField("volume");
        f.setAccessible(true);
        assertEquals((volume - 1) * 100 / 7, f.get(music));
        // RIGHT restores the volume for the tests after.
        key(RIGHT);
    }

    @Test
    public void collisionReadsRawAndEdgeCells() throws Exception {
        Object map = get(canvas(), "map");
        // getTileAt takes pixel coordinates, and (40, 40) is open floor, which reads 0.
        assertEquals(0, call(map, "getTileAt", 40, 40));
        assertEquals(1, call(map, "getTileAt", 100, 40)); // a wall block, raw row
        assertEquals(10, call(map, "getTileAt", 2, 40)); // within 3 px of the edge
    }
}
