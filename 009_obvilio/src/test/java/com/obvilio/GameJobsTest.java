/*
 * Plays the game end to end in a headless MicroEmulator on a 176 by 220 device; the tests share
 * one running MIDlet and run in name order, so each starts where the one before left the game.
 * Helpers press keys with fixed sleeps, poll GameScreen's static state field until it reaches an
 * expected value, and read or write private fields and call private methods by reflection through
 * the MIDlet's class loader. fight, walkTo and alignWith steer the hero by comparing pixel
 * positions taken from fixed-point fields. The r and z tests sort after every a test and check
 * rules by calling methods directly.
 */
package com.obvilio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the game from the MIDlet's start in a headless MicroEmulator, one job a test, in the order
 * a player meets them. The MIDlet's own thread paints ten frames a second; the tests press keys
 * through the device and read the game's state back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Device handle, set once and shared by every test.
     */
    static DisplayAccess display;

    @BeforeClass
    public static void start() throws Exception {
        // Returns at once if the emulator is already up, so it is started only once in the JVM.
        if (display != null) {
            return;
        }
        // Record stores kept in memory mean the run starts with no save, which the continue test
        // relies on.
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "176", "220", "com.obvilio.engine.GameMIDlet"});
        // Polls up to ten seconds for the MIDlet to register and show its first screen.
        for (int i = 0; i < 100 && (MIDletBridge.getMIDletAccess() == null
                || MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == null); i++) {
            Thread.sleep(100);
        }
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // ---- helpers

    static void press(int code) throws Exception {
        // Holds the key 150 ms, longer than one frame at ten frames a second, then waits 250 ms
        // before the caller reads state.
        display.keyPressed(code);
        Thread.sleep(150);
        display.keyReleased(code);
        Thread.sleep(250);
    }

    static void hold(int code, int ms) throws Exception {
        // Holds the key for ms so movement runs over several frames; example: 800 ms is about
        // eight frames.
        display.keyPressed(code);
        Thread.sleep(ms);
        display.keyReleased(code);
        Thread.sleep(120);
    }

    static boolean waitFor(Callable<Boolean> done, int ms) throws Exception {
        // Checks every 50 ms until the deadline and once more after it, so false comes back only
        // when that last check fails too.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (done.call()) {
                return true;
            }
        }
        return done.call();
    }

    static void waitState(int state, int ms) throws Exception {
        // The failure message names the wanted state and the state last read.
        assertTrue("state " + state + ", is " + state(), waitFor(() -> state() == state, ms));
    }

    static Class<?> cls(String name) throws Exception {
        // Names are relative to com.obvilio, such as actor.Scene, and load through the current
        // screen's loader so their statics are the MIDlet's.
        return Class.forName("com.obvilio." + name, true, display.getCurrent().getClass().getClassLoader());
    }

    /** A field of an object, or a static field when o is a class. */
    static Object get(Object o, String name) throws Exception {
        Field f = field(o, name);
        return f.get(o instanceof Class ? null : o);
    }

    static int num(Object o, String name) throws Exception {
        // Widens any numeric field, such as a byte or int, to int through Number.
        return ((Number) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) throws Exception {
        // A Class as o sets a static field with a null receiver.
        field(o, name).set(o instanceof Class ? null : o, value);
    }

    static Field field(Object o, String name) throws Exception {
        // Searches o's class, then each superclass, for a declared field of that name and makes it
        // accessible before returning it.
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); ; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        // Climbs the class chain like field() but stops after the top and throws
        // NoSuchMethodException; the first method with the name and argument count is invoked, as
        // a static when o is a Class.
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

    static int state() throws Exception {
        // The game's static screen state; the tests wait on its values, such as 2 on the title and
        // 5 during play.
        return num(cls("actor.GameScreen"), "state");
    }

    static Object screen() throws Exception {
        // The current displayable's screen field holds the active screen object whose menu fields
        // the tests read.
        return get(display.getCurrent(), "screen");
    }

    static Object hero() throws Exception {
        return get(cls("actor.Sprite"), "hero");
    }

    static Object[] actors() throws Exception {
        return (Object[]) get(cls("actor.Scene"), "actors");
    }

    static Object actor(int slot) throws Exception {
        return actors()[slot];
    }

    static int px(Object sprite, String axis) throws Exception {
        // Positions are fixed point with 10 fraction bits; example: 51200 >> 10 is 50 pixels.
        return num(sprite, axis) >> 10;
    }

    /** Picks title entry n by rotating the carousel, then selects it. */
    static void title(int entry) throws Exception {
        // Waits for the title and for Scene.loadingState to pass 30 before sending keys.
        waitState(2, 8000);
        waitFor(() -> num(cls("actor.Scene"), "loadingState") > 30, 5000);
        call(display.getCurrent(), "clearKeys"); // drops keys left over from play
        // Turns right one entry at a time until cursorIndex is the wanted one; the carousel wraps,
        // so any entry is reached.
        while (num(screen(), "cursorIndex") != entry) {
            press(RIGHT);
            waitState(2, 3000);
        }
        press(FIRE);
    }

    /** Closes the story dialogs until play runs. */
    static void play() throws Exception {
        // State 20 is a story dialog, closed with fire; the loop checks every 300 ms, at most 20
        // times, for play in state 5.
        for (int i = 0; i < 20 && state() != 5; i++) {
            if (state() == 20) {
                press(FIRE);
            }
            Thread.sleep(300);
        }
        waitState(5, 5000);
    }

    /** Walks to the nearest living enemy and strikes it until no soldier is left in the level. */
    static void fight(int ms) throws Exception {
        // Each round makes sure play is running, picks the living soldier nearest on the x axis
        // and takes one step toward striking it.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            play();
            Object hero = hero();
            Object target = null;
            int best = Integer.MAX_VALUE;
            for (Object a : actors()) {
                if (a != null && isSoldier(a) && num(a, "health") > 0
                        && Math.abs(px(a, "posX") - px(hero, "posX")) < best) {
                    best = Math.abs(px(a, "posX") - px(hero, "posX"));
                    target = a;
                }
            }
            // No living soldier: return only once no soldier at all is in actors, else wait while
            // soldiers with no health are still there.
            if (target == null) {
                if (enemies() == 0) {
                    return;
                }
                Thread.sleep(100);
                continue;
            }
            int dx = px(target, "posX") - px(hero, "posX");
            int dy = px(target, "posY") - px(hero, "posY");
            // Lines up within 6 px vertically first, then closes to within 26 px horizontally,
            // then turns to face the target, and only then strikes.
            if (Math.abs(dy) > 6) {
                hold(dy > 0 ? DOWN : UP, 100);
            } else if (Math.abs(dx) > 26) {
                hold(dx > 0 ? RIGHT : LEFT, 120);
            } else if ((dx < 0) != (num(hero, "mirrorMask") != 0)) {
                hold(dx < 0 ? LEFT : RIGHT, 60);
            } else {
                press(FIRE);
            }
        }
    }

    static boolean isSoldier(Object a) {
        return a.getClass().getSimpleName().equals("Soldier");
    }

    /**
     * Counts soldiers in actors whatever their health.
     */
    static int enemies() throws Exception {
        int n = 0;
        for (Object a : actors()) {
            if (a != null && isSoldier(a)) {
                n++;
            }
        }
        return n;
    }

    static void walkTo(int x) throws Exception {
        // At most 60 steps of 150 ms until within 8 px of x, and stops as soon as the state leaves
        // play, as on a level change.
        for (int i = 0; i < 60 && Math.abs(px(hero(), "posX") - x) > 8 && state() == 5; i++) {
            hold(px(hero(), "posX") < x ? RIGHT : LEFT, 150);
        }
    }

    static void alignWith(int y) throws Exception {
        // Same as walkTo on the y axis, within 4 px.
        for (int i = 0; i < 60 && Math.abs(px(hero(), "posY") - y) > 4 && state() == 5; i++) {
            hold(px(hero(), "posY") < y ? DOWN : UP, 150);
        }
    }

    // ---- jobs, in the order a player meets them

    @Test
    public void a01_bootLoadsSharedResourcesBehindTheBarThenAsksForSound() throws Exception {
        // Waits up to 15 s for state 14, the sound prompt, then checks that loadingState is 20 and
        // that both shared image sets, the sound manager and the seven menu texts are loaded.
        waitState(14, 15000);
        assertEquals(20, num(cls("actor.Scene"), "loadingState"));
        Object[] sheets = (Object[]) get(cls("actor.Scene"), "imageSets");
        assertNotNull(sheets[0]);
        assertNotNull(sheets[1]);
        assertNotNull(get(cls("actor.GameScreen"), "soundManager"));
        assertEquals(7, ((Object[]) get(cls("actor.GameScreen"), "menuTexts")).length);
    }

    @Test
    public void a02_soundPromptTurnsSoundOffAndOnFromTheTitle() throws Exception {
        // The right soft key turns sound off and goes to the title.
        press(SOFT_RIGHT);
        waitState(2, 3000);
        assertFalse((Boolean) get(cls("actor.GameScreen"), "soundEnabled"));
        // Title entry 2 brings the sound prompt back, where the left soft key turns sound on.
        title(2);
        waitState(14, 5000);
        press(SOFT_LEFT);
        waitState(2, 3000);
        assertTrue((Boolean) get(cls("actor.GameScreen"), "soundEnabled"));
    }

    @Test
    public void a03_titleCarouselTurnsBothWays() throws Exception {
        waitState(2, 3000);
        waitFor(() -> num(cls("actor.Scene"), "loadingState") > 30, 5000);
        int before = num(screen(), "cursorIndex");
        press(LEFT);
        waitState(2, 3000);
        // Six entries wrap, so LEFT moves back by one; example: from 0, (0 + 5) % 6 is 5.
        assertEquals((before + 5) % 6, num(screen(), "cursorIndex"));
        press(RIGHT);
        waitState(2, 3000);
        assertEquals(before, num(screen(), "cursorIndex"));
    }

    @Test
    public void a04_helpAndAboutPagesOpenTurnAndClose() throws Exception {
        // Entry 3 opens help in state 10, where the left soft key moves the text on by 4 and the
        // right soft key returns to the title; entry 4 opens about in state 11.
        title(3);
        waitState(10, 5000);
        assertTrue(((String) get(screen(), "message")).startsWith("Help"));
        press(SOFT_LEFT);
        assertEquals(4, num(screen(), "textOffset"));
        press(SOFT_RIGHT);
        waitState(2, 3000);
        title(4);
        waitState(11, 5000);
        assertTrue(((String) get(screen(), "message")).startsWith("About"));
        press(SOFT_RIGHT);
        waitState(2, 3000);
    }

    @Test
    public void a05_continueWithoutASaveShowsTheNoSaveScreen() throws Exception {
        // With no save, entry 1 shows the no-save screen, state 27, which the right soft key
        // leaves.
        title(1);
        waitState(27, 5000);
        press(SOFT_RIGHT);
        waitState(2, 3000);
    }

    @Test
    public void a06_newGameRunsTheStoryMapThenLoadsLevelZeroAndSaves() throws Exception {
        // Entry 0 starts a new game; after the story map, level 0 loads into a dialog with the
        // hero in actor slot 0 at level 1 and 100 health, and a save record now exists.
        title(0);
        waitState(20, 15000);
        assertEquals(0, num(cls("actor.GameScreen"), "level"));
        assertEquals(0, num(cls("actor.Scene"), "currentSceneId"));
        assertSame(hero(), actor(0));
        assertEquals(1, num(hero(), "level"));
        assertEquals(100, num(hero(), "maxHealth"));
        assertTrue((Boolean) call(cls("ui.SaveStore"), "hasRecords"));
    }

    @Test
    public void a07_storyDialogThenTipAndEnemiesWake() throws Exception {
        // Liu Bei speaks level 0's first dialog; closing it starts play, shows the tip and
        // unpauses the soldiers.
        assertEquals("Liu Bei", get(cls("ui.Screen"), "titleText"));
        press(FIRE);
        waitState(5, 3000);
        assertEquals("Walk right to meet the enemy", get(cls("actor.Scene"), "messageText"));
        assertFalse((Boolean) get(cls("actor.Soldier"), "paused"));
    }

    @Test
    public void a08_heroWalksAndTheCameraFollows() throws Exception {
        // Walking right for 800 ms must carry the hero over 20 px and push the canvas's x offset
        // past 3 px, and walking left turns it to face left.
        int x = px(hero(), "posX");
        hold(DOWN, 300);
        hold(RIGHT, 800);
        assertTrue(px(hero(), "posX") > x + 20);
        assertTrue(num(display.getCurrent(), "x") >> 10 > 3);
        hold(LEFT, 300);
        assertTrue(num(hero(), "mirrorMask") != 0);
    }

    @Test
    public void a09_specialAndMusouAttacks() throws Exception {
        // Fire starts an attack and the 3 key, key code 51, sets the finisher flag; energy reads
        // 100 once the action ends.
        press(FIRE);
        press(51);
        assertTrue((Boolean) get(hero(), "finisher"));
        waitFor(() -> num(hero(), "action") == 0, 3000);
        assertEquals(100, num(hero(), "energy"));
        // The 7 key, key code 55, sets the hero's dead flag, which must clear within eight
        // seconds, and leaves energy below 100.
        press(55);
        assertTrue((Boolean) get(hero(), "dead"));
        assertTrue(waitFor(() -> !(Boolean) get(hero(), "dead"), 8000));
        assertTrue(num(hero(), "energy") < 100);
    }

    @Test
    public void a10_combosKillTheSoldierAndTheWaveItsZoneSpawnsForExperienceAndLevels() throws Exception {
        // Slot 1 holds the level's first soldier; afterwards frames2[4] matches the new level 3,
        // and power2 of 10 is five points for each of the two levels gained, as r4 shows for one.
        Object soldier = actor(1);
        fight(40000);
        assertTrue(num(soldier, "health") <= 0);
        assertTrue(((boolean[]) get(cls("actor.Scene"), "eventDone"))[0]);
        assertEquals(3, ((int[]) get(hero(), "frames2"))[4]);
        assertEquals(1800, num(hero(), "power"));
        assertEquals(3, num(hero(), "level"));
        assertTrue((Boolean) get(cls("actor.ObjectPool"), "firstLevelUp"));
        assertEquals(10, num(hero(), "power2"));
    }

    @Test
    public void a11_heroPicksUpTheMoneyTheSoldierDropped() throws Exception {
        // The money drop is a ShopEffect actor; the last one in the array is kept.
        Object drop = null;
        for (Object a : actors()) {
            if (a != null && a.getClass().getSimpleName().equals("ShopEffect")) {
                drop = a;
            }
        }
        if (drop != null) { // else the fight walked over it
            alignWith(px(drop, "posY"));
            walkTo(px(drop, "posX"));
        }
        // stats[0] is the hero's money, and picking up the drop brings it to 500.
        assertTrue(waitFor(() -> ((int[]) get(hero(), "stats"))[0] == 500, 3000));
    }

    @Test
    public void a09b_struckBoxOpensAndItsEquipmentIsPickedUp() throws Exception {
        // Sorted by name this runs after a09_ and before a10, so the box in actor slot 2 is struck
        // while the soldier still stands.
        Object box = actor(2);
        // Stops 40 px left of the box, lines up and faces right before striking.
        walkTo(px(box, "posX") - 40);
        alignWith(px(box, "posY"));
        hold(RIGHT, 150);
        // Frame 1 is the opened box; up to ten strikes are tried.
        for (int i = 0; i < 10 && num(box, "frame") == 0; i++) {
            press(FIRE);
        }
        assertEquals(1, num(box, "frame"));
        Object slot = ((Object[]) get(hero(), "slots"))[0];
        // Walks right over the dropped equipment, at most 30 steps, until bag slot 0 is filled
        // with an item of type 4.
        for (int i = 0; i < 30 && !(Boolean) get(slot, "equipped"); i++) {
            hold(RIGHT, 100);
        }
        assertEquals(4, num(slot, "type"));
    }

    @Test
    public void a13_pauseMenuOpensAndContinues() throws Exception {
        // The right soft key pauses into state 3 with entry 0 selected; UP then fire on entry 0
        // continue play.
        press(SOFT_RIGHT);
        waitState(3, 2000);
        assertEquals(0, num(screen(), "menuSelection"));
        press(DOWN);
        assertEquals(1, num(screen(), "menuSelection"));
        press(UP);
        press(FIRE);
        waitState(5, 2000);
    }

    @Test
    public void a14_attributePointsRaiseTheChosenAttribute() throws Exception {
        // The left soft key opens the attribute screen, state 17, starting at subState -1.
        press(SOFT_LEFT);
        waitState(17, 2000);
        assertEquals(-1, num(screen(), "subState"));
        // frames2 is the live attribute array, so index 1 read after the key shows the raise; one
        // point is spent, taking power2 from 10 to 9.
        int[] attributes = (int[]) get(hero(), "frames2");
        int strength = attributes[1];
        press(DOWN);
        press(FIRE);
        assertEquals(strength + 1, attributes[1]);
        assertEquals(9, num(hero(), "power2"));
        press(SOFT_RIGHT);
        waitState(5, 2000);
    }

    @Test
    public void a15_exitOpensOnceTheLevelIsClearAndLeadsToTheNextLevel() throws Exception {
        // Scene.instance.waiting turns true once the level is clear, and walking right then
        // reaches the exit and moves the level to 1.
        assertTrue(waitFor(() -> (Boolean) get(get(cls("actor.Scene"), "instance"), "waiting"), 3000));
        for (int i = 0; i < 40 && num(cls("actor.GameScreen"), "level") == 0; i++) {
            hold(RIGHT, 150);
        }
        assertEquals(1, num(cls("actor.GameScreen"), "level"));
        // Level 1 opens on scene 1 with a dialog by Cao Cao.
        waitState(20, 10000);
        assertEquals(1, num(cls("actor.Scene"), "currentSceneId"));
        assertEquals("Cao Cao", get(cls("ui.Screen"), "titleText"));
    }

    @Test
    public void a15b_storyMagicCastsTheSkillsProjectiles() throws Exception {
        // Closing the dialog runs story magic, and a Plane actor of type 22 must appear within
        // five seconds.
        press(FIRE);
        assertTrue(waitFor(() -> {
            for (Object a : actors()) {
                if (a != null && a.getClass().getSimpleName().equals("Plane") && num(a, "type") == 22) {
                    return true;
                }
            }
            return false;
        }, 5000));
    }

    @Test
    public void a16_storyItemIsEquippedFromTheBagAndTheOldOneDiscarded() throws Exception {
        // The story equips an item of type 2 in bag slot 3.
        Object[] slots = (Object[]) get(hero(), "slots");
        assertTrue(waitFor(() -> (Boolean) get(slots[3], "equipped"), 3000));
        assertEquals(2, num(slots[3], "type"));
        play();
        // Opens attributes, turns with the left soft key to the item page at subState 0 and menu
        // index 3, and opens the item popup with fire.
        press(SOFT_LEFT);
        waitState(17, 2000);
        press(SOFT_LEFT);
        assertEquals(0, num(screen(), "subState"));
        assertEquals(3, num(cls("actor.GameScreen"), "menuIndex"));
        press(FIRE);
        assertTrue((Boolean) get(screen(), "popupOpen"));
        // Two LEFT presses move the popup choice; afterwards slot 0 holds type 2 and the old type
        // 4 sits in slot 3.
        press(LEFT);
        press(LEFT);
        press(FIRE); // equip: the worn item goes back to the bag
        assertEquals(2, num(slots[0], "type"));
        assertEquals(4, num(slots[3], "type"));
        // Fire reopens the popup and RIGHT moves to discard, which empties slot 3 but keeps slot 0
        // worn.
        press(FIRE);
        press(RIGHT);
        press(FIRE); // discard
        assertFalse((Boolean) get(slots[3], "equipped"));
        assertTrue((Boolean) get(slots[0], "equipped"));
        press(SOFT_RIGHT);
        waitState(5, 2000);
    }

    @Test
    public void a17_killingTheBossEndsTheTaskWithTheWarStatistics() throws Exception {
        // Fights the boss level out and waits for the statistics screen, state 21 at subState 2;
        // the hero's school must be the rank name at attribute index 5.
        fight(60000);
        waitState(21, 20000);
        assertEquals(2, num(screen(), "subState"));
        int[] attributes = (int[]) get(hero(), "frames2");
        assertEquals(((String[]) get(cls("actor.GameScreen"), "rankNames"))[attributes[5]], get(hero(), "school"));
        for (int i = 0; i < 5 && num(screen(), "subState") == 2; i++) {
            press(FIRE); // completes the running tally, then goes on
        }
        // After the tally subState is 4 and the game is on level 5, stage 1.
        assertEquals(4, num(screen(), "subState"));
        assertEquals(5, num(cls("actor.GameScreen"), "level"));
        assertEquals(1, num(cls("actor.GameScreen"), "stage"));
    }

    @Test
    public void a18_storyMapLeadsToTheShopWhereMoneyBuysUntilItOrTheBagRunsOut() throws Exception {
        // loadingState 2 marks the shop's story map, and fire enters the shop list at subState 3.
        assertTrue(waitFor(() -> num(cls("actor.Scene"), "loadingState") == 2, 5000));
        press(FIRE);
        assertEquals(3, num(screen(), "subState"));
        Object hero = hero();
        java.util.Vector<?> stock = (java.util.Vector<?>) get(screen(), "items");
        int[] prices = (int[]) get(cls("actor.Equipment"), "prices");
        // The first stock row's price is Equipment.prices at its type; money is set to price + 1
        // so one purchase leaves exactly 1.
        int price = prices[num(stock.elementAt(0), "type")];
        ((int[]) get(hero, "stats"))[0] = price + 1;
        press(FIRE);
        assertTrue((Boolean) get(screen(), "popupOpen"));
        press(FIRE); // purchase
        assertEquals(1, ((int[]) get(hero, "stats"))[0]);
        // One item bought leaves 14 in the stock vector.
        assertEquals(14, stock.size());
        // With 1 money left the next purchase is refused.
        press(FIRE);
        assertEquals("Not enough money!", get(screen(), "messageText"));
        ((int[]) get(hero, "stats"))[0] = 100000;
        // Marks every bag slot as in use to bring up the full-bag message, keeping the old flags
        // to put back after.
        Object[] slots = (Object[]) get(hero, "slots");
        boolean[] held = new boolean[slots.length];
        for (int i = 0; i < slots.length; i++) {
            held[i] = (Boolean) get(slots[i], "equipped");
            set(slots[i], "equipped", true);
        }
        press(FIRE);
        assertEquals("The goods fence has been full", get(screen(), "messageText"));
        for (int i = 0; i < slots.length; i++) {
            set(slots[i], "equipped", held[i]);
        }
    }

    @Test
    public void a18b_downPastTheLastVisibleShopRowShowsTheNewRowInTheFrameThatTakesTheKey() throws Exception {
        // storeMenu is the shop list; rows 1 to 4 are selected one by one, and each must lie
        // wholly inside the view.
        Object list = get(cls("actor.GameScreen"), "storeMenu");
        // A scratch graphics of the device's size for painting the frame that takes each key.
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(176, 220).getGraphics();
        for (int i = 1; i <= 4; i++) {
            // row is copied for the lambda; y[0] receives the row's position, or the exception
            // thrown on the device thread.
            int row = i;
            Object[] y = {null};
            // The key and the frame that takes it run on the device's thread, so no later frame
            // of the MIDlet's moves the view before the row is read.
            display.getDisplay().callSerially(() -> {
                try {
                    call(display.getCurrent(), "keyPressed", DOWN);
                    display.paint(g);
                    call(display.getCurrent(), "keyReleased", DOWN);
                    y[0] = call(list, "itemY", row);
                } catch (Exception e) {
                    y[0] = e;
                }
            });
            assertTrue(waitFor(() -> y[0] != null, 3000));
            assertEquals(row, num(list, "selectedIndex"));
            int top = num(list, "listTop");
            // A row fits when its top is at least listTop and its top plus itemHeight plus 2 is at
            // most listTop plus viewHeight; example: top 40, view 100 and item 18 allow y from 40
            // to 120.
            assertTrue("row " + row + " at " + y[0], (Integer) y[0] >= top
                    && (Integer) y[0] + num(list, "itemHeight") + 2 <= top + num(list, "viewHeight"));
        }
    }

    @Test
    public void a19_leavingTheShopSavesAndLoadsTheNextLevel() throws Exception {
        // Leaving the shop saves a 150-byte record whose byte 0 is the hero's level, byte 34 holds
        // 5, and bytes 24 to 26 hold the money low byte first; example: 100000 is 0xA0, 0x86,
        // 0x01.
        press(SOFT_RIGHT);
        byte[] record = (byte[]) get(get(screen(), "spriteSheet"), "data");
        assertEquals(150, record.length);
        assertEquals(num(hero(), "level"), record[0]);
        assertEquals(5, record[34]);
        assertEquals(100000, (record[24] & 0xff) | (record[25] & 0xff) << 8 | (record[26] & 0xff) << 16);
        // Level 5 then loads into play as scene 5.
        waitState(5, 15000);
        assertEquals(5, num(cls("actor.Scene"), "currentSceneId"));
    }

    /** Clears the level of soldiers, then walks out by the exit at the right edge. */
    static void clearAndLeave() throws Exception {
        // Keeps the level so the walk right stops as soon as it changes.
        int level = num(cls("actor.GameScreen"), "level");
        fight(40000);
        assertTrue(waitFor(() -> (Boolean) get(get(cls("actor.Scene"), "instance"), "waiting"), 3000));
        for (int i = 0; i < 40 && num(cls("actor.GameScreen"), "level") == level; i++) {
            hold(RIGHT, 150);
        }
    }

    @Test
    public void a20_theExitOfLevelFiveLeadsToTheLastLevel() throws Exception {
        // Level 5's exit leads to level 53, which opens with a dialog by Lv Bu.
        clearAndLeave();
        assertEquals(53, num(cls("actor.GameScreen"), "level"));
        waitState(20, 10000);
        assertEquals("Lv Bu", get(cls("ui.Screen"), "titleText"));
        press(FIRE);
        waitState(5, 3000);
    }

    @Test
    public void a21_runningOutOfTimeDefeatsTheHeroAndContinueReloadsTheSave() throws Exception {
        // The last level runs a timer; when time runs out the defeat screen, state 19, shows.
        assertTrue((Boolean) get(cls("actor.Scene"), "timerRunning"));
        waitState(19, 40000);
        Thread.sleep(1500);
        assertEquals(19, state()); // the countdown runs ten seconds
        // The left soft key continues from the save: level 5 again with the hero alive.
        press(SOFT_LEFT);
        waitState(5, 15000);
        assertEquals(5, num(cls("actor.GameScreen"), "level"));
        assertTrue(num(hero(), "health") > 0);
    }

    @Test
    public void a22_beatingTheLastBossInTimeShowsTheEndingThenTheTitle() throws Exception {
        // Starts from level 5 again, clears it and leaves for the last level, closes its dialog,
        // beats the boss, and waits for the ending, state 9, then the title.
        clearAndLeave();
        play();
        fight(20000);
        waitState(9, 20000);
        waitState(2, 60000);
    }

    @Test
    public void a23_continueFromTheTitleLoadsTheSavedLevel() throws Exception {
        // Continue loads the saved level 5 with the 100000 money saved in a19; three DOWN presses
        // select the pause menu's fourth entry.
        title(1);
        waitState(5, 20000);
        assertEquals(5, num(cls("actor.Scene"), "currentSceneId"));
        assertEquals(100000, ((int[]) get(hero(), "stats"))[0]);
        press(SOFT_RIGHT);
        waitState(3, 2000);
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE); // return to the title
        waitState(2, 5000);
    }

    @Test
    public void a24_newGameOverASaveAsksFirst() throws Exception {
        // With a save present, new game first asks in state 15, and the right soft key goes back
        // to the title.
        title(0);
        waitState(15, 5000);
        press(SOFT_RIGHT);
        waitState(2, 3000);
    }

    // ---- rules the jobs rest on

    @Test
    public void a13b_damageFollowsTheHeroActionBoostAndAFloorOfOne() throws Exception {
        press(SOFT_RIGHT); // paused, so the game thread leaves the actors alone
        waitState(3, 2000);
        Object hero = hero();
        // Builds a soldier of kind 9 outside the scene, with scene 9's data, and links it to the
        // running stage.
        Object soldier = cls("actor.Soldier").getConstructors()[0].newInstance(9, call(cls("engine.Scene"), "get", 9));
        set(soldier, "stage", get(cls("actor.Scene"), "instance"));
        int attack = num(hero, "attack");
        int action = num(hero, "action");
        set(soldier, "defense", 0);
        set(soldier, "health", 1000);
        // Each case pairs a hero action with the damage expected at zero defense: action 3 deals
        // attack - 4, action 4 the plain attack, actions 7 and 8 twice the attack.
        int[][] cases = {{3, attack - 4}, {4, attack}, {7, attack * 2}, {8, attack * 2}};
        for (int[] c : cases) {
            set(hero, "action", c[0]);
            int before = num(soldier, "health");
            call(hero, "attack", soldier);
            assertEquals("action " + c[0], c[1], before - num(soldier, "health"));
        }
        set(soldier, "defense", 100);
        int before = num(soldier, "health");
        call(hero, "attack", soldier);
        assertEquals(1, before - num(soldier, "health"));
        set(hero, "boosted", true);
        before = num(soldier, "health");
        call(hero, "attack", soldier);
        assertEquals(2, before - num(soldier, "health"));
        set(hero, "boosted", false);
        set(hero, "action", action);
        press(FIRE); // continue
        waitState(5, 2000);
    }

    @Test
    public void r1_storyScriptsParseIntoCommandsAndArguments() throws Exception {
        // Pack 0 of story0.bin holds four commands: the first a dialog line, the fourth
        // passLevelCaptor with ints 0, 366 and 140; index 4 is past the end and gives null.
        Object story = cls("property.ResourceProperties").newInstance();
        call(story, "load", "/res/story0.bin", 0);
        assertEquals(4, call(story, "getCount"));
        Object exit = call(story, "getProperty", 3);
        assertEquals("passLevelCaptor", call(exit, "getName"));
        assertArrayEquals(new int[] {0, 366, 140}, (int[]) call(exit, "getInts"));
        String[] dialog = (String[]) call(call(story, "getProperty", 0), "getStrings");
        assertArrayEquals(new String[] {"Liu Bei", "0", "Drive the soldiers out of the village and find the road."}, dialog);
        assertNull(call(story, "getProperty", 4));
        // Index 2 of the same file loads no commands.
        Object none = cls("property.ResourceProperties").newInstance();
        call(none, "load", "/res/story0.bin", 2);
        assertEquals(0, call(none, "getCount"));
    }

    @Test
    public void r2_configAndParameterFieldsReadFromPacks() throws Exception {
        Class<?> reader = cls("ui.ResourceReader");
        // readTagValue finds tag 25 with value 7 in pack 0 of config.bi, and gives -1 for a
        // two-byte input holding only the tag and a zero.
        assertEquals(7, call(reader, "readTagValue", call(reader, "readResource", "/res/config.bi", 0), 25));
        assertEquals(-1, call(reader, "readTagValue", new byte[] {25, 0}, 25));
        // Entry 1 of param.bin is a string of fields; parseIntField with 0 and 8 reads 12 and 2.
        String soldier = (String) call(reader, "loadString", "/res/param.bin", 1);
        assertEquals(12, call(reader, "parseIntField", soldier, 0));
        assertEquals(2, call(reader, "parseIntField", soldier, 8));
    }

    @Test
    public void r3_saveRecordRestoresEveryField() throws Exception {
        // Sets distinct values on the saved fields, saves, resets the hero with initFromParams and
        // the level to 0, then restores and checks that each value comes back.
        Object hero = hero();
        int[] attributes = (int[]) get(hero, "frames2");
        attributes[0] = 321;
        attributes[4] = 77;
        set(hero, "power", 70000);
        ((int[]) get(hero, "stats"))[0] = 123456;
        set(hero, "power2", 300);
        set(hero, "skillLevel", 4);
        // Slot 7 gets an equipped type-9 item with stat byte 3 set to 5.
        Object sword = ((Object[]) get(hero, "slots"))[7];
        set(sword, "type", 9);
        set(sword, "equipped", true);
        ((byte[]) get(sword, "stats"))[3] = 5;
        set(cls("actor.GameScreen"), "level", 22);
        byte[] record = (byte[]) call(hero, "save");
        assertEquals(150, record.length);
        call(hero, "initFromParams");
        set(cls("actor.GameScreen"), "level", 0);
        set(sword, "equipped", false);
        call(hero, "restore", record);
        assertEquals(321, ((int[]) get(hero, "frames2"))[0]);
        assertEquals(77, ((int[]) get(hero, "frames2"))[4]);
        assertEquals(70000, num(hero, "power"));
        assertEquals(123456, ((int[]) get(hero, "stats"))[0]);
        assertEquals(300, num(hero, "power2"));
        assertEquals(4, num(hero, "skillLevel"));
        assertEquals(22, num(cls("actor.GameScreen"), "level"));
        assertTrue((Boolean) get(sword, "equipped"));
        assertEquals(9, num(sword, "type"));
        assertEquals(5, ((byte[]) get(sword, "stats"))[3]);
    }

    @Test
    public void r4_experienceRaisesOneLevelAtATimeWithPointsAndAttributes() throws Exception {
        Object hero = hero();
        // Fresh parameters give level 1 with a threshold of 500.
        call(hero, "initFromParams");
        // A soldier built without scene data serves only as a source of power for experience.
        Object soldier = cls("actor.Soldier").getConstructors()[0].newInstance(9, null);
        set(soldier, "power", 499);
        call(hero, "gainExp", soldier);
        assertEquals(1, num(hero, "level"));
        assertEquals(500, num(hero, "levelThreshold"));
        set(soldier, "power", 5000);
        call(hero, "gainExp", soldier);
        assertEquals(2, num(hero, "level")); // one level a kill however much is gained
        assertEquals(1200, num(hero, "levelThreshold"));
        assertEquals(5, num(hero, "power2"));
        assertEquals(2, ((int[]) get(hero, "frames2"))[4]);
        // The strength raise varies, so 62 and 63 both pass.
        int strength = ((int[]) get(hero, "frames2"))[0];
        assertTrue(strength == 62 || strength == 63);
        // A further kill gives level 3, sets levelUpFlag and refills health to its maximum.
        call(hero, "gainExp", soldier);
        assertEquals(3, num(hero, "level"));
        assertTrue((Boolean) get(hero, "levelUpFlag"));
        assertEquals(num(hero, "maxHealth"), num(hero, "health"));
    }

    @Test
    public void r5_aLevelWithoutAStoryPackLoadsNoCommands() throws Exception {
        // A fresh properties object keeps a count of 0 after a load that finds nothing.
        Object story = cls("property.ResourceProperties").newInstance();
        assertFalse((Boolean) call(story, "load", "/res/story2.bin", 3)); // no pack for level 23
        assertEquals(0, call(story, "getCount"));
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception {
        // Named z so it runs after the r tests; the MIDlet is kept so its context can be checked
        // after exit.
        Object game = MIDletBridge.getCurrentMIDlet();
        title(5);
        // Exit has worked once MicroEmulator no longer holds a context for this MIDlet.
        assertTrue(waitFor(() -> MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) game) == null, 10000));
    }
}
