/*
 * Plays the game once, from boot to exit, in the single MicroEmulator session that start()
 * creates. The a-tests cover boot and the title screens; b to e cover play, pause, status pages,
 * chapters, the shop and game over; f checks combat, experience, rank, equipping, the save record
 * and the script parser; g covers the ending and continue; z99 exits. Names sort in play order,
 * and most tests begin where the one before left the game, so reordering or dropping one changes
 * what later tests find. Keys go in through DisplayAccess, and until polls for each expected
 * state.
 */
package com.obvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each job of the game, played from the MIDlet's start in a headless MicroEmulator by keys, in the
 * order a player meets them; the game runs on its own repaint thread and the state is read back
 * by reflection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

    /**
     * Navigation keys use negative game codes; the numeric keys use the MIDP KEY_NUM codes, which
     * equal the characters '1', '3', '7' and '9'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int KEY1 = 49, KEY3 = 51, KEY7 = 55, KEY9 = 57;
    static DisplayAccess display;
    /**
     * Set once by start and shared by every test: screen is the canvas's scene object, while
     * gameScreen, scene and sprite are classes whose statics the tests read.
     */
    static Object midlet, canvas, screen;
    static Class<?> gameScreen, scene, sprite;

    @BeforeClass
    public static void start() throws Exception {
        // Returns early if a display already exists, so a second call in this JVM does not boot
        // another emulator.
        if (display != null) {
            return;
        }
        // Uses a memory record store and a resizable 176×220 device, then names the MIDlet class
        // to launch.
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "176", "220", "com.obvilio.engine.GameMIDlet"});
        // Polls up to 200 × 50 ms = 10 s until the MIDlet has a display with a current
        // displayable, the canvas.
        for (int i = 0; i < 200 && (MIDletBridge.getMIDletAccess() == null || MIDletBridge.getMIDletAccess().getDisplayAccess() == null
                || MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == null); i++) {
            Thread.sleep(50);
        }
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        canvas = display.getCurrent();
        midlet = MIDletBridge.getCurrentMIDlet();
        gameScreen = cls("com.obvilio.sprite.GameScreen");
        scene = cls("com.obvilio.sprite.Scene");
        sprite = cls("com.obvilio.sprite.Sprite");
        screen = get(canvas, "scene");
    }

    // ---- helpers ----------------------------------------------------------------------------

    static Class<?> cls(String name) throws Exception {
        // Loading through the canvas's class loader gives the classes the running MIDlet uses;
        // statics read through a separate loading would be separate copies.
        return Class.forName(name, true, canvas.getClass().getClassLoader());
    }

    static Field field(Object o, String name) throws Exception {
        // Walks from the class up through its superclasses, so inherited private fields are found
        // too; a Class argument means a static field of that class.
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

    /** A field of an object, or a static field when o is a class. */
    static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o instanceof Class ? null : o);
    }

    static int num(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o instanceof Class ? null : o, value);
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        // Matches on name and argument count only. The first such method found, in the class and
        // then its superclasses, is invoked, statically when o is a Class.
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

    static Object player() throws Exception {
        return get(sprite, "player");
    }

    static int state() throws Exception {
        return num(gameScreen, "screenState");
    }

    static int phase() throws Exception {
        return num(scene, "phase");
    }

    static void until(String what, Callable<Boolean> c) throws Exception {
        // Polls up to 1600 times with 25 ms sleeps, about 40 s. The failure message adds screen
        // state, phase and the player's fields to show where play stalled.
        for (int i = 0; i < 1600; i++) {
            if (c.call()) {
                return;
            }
            Thread.sleep(25);
        }
        // player is null outside a level, so its part of the message is then left out.
        Object p = player();
        throw new AssertionError("timed out waiting for " + what + " in screen " + state() + "/" + phase()
                + (p == null ? "" : ", player state " + num(p, "state") + " hp " + num(p, "hp") + " enemies frozen "
                + get(cls("com.obvilio.sprite.Enemy"), "enabled") + " cutscene " + get(p, "extraFlag")));
    }

    static void untilState(final int s) throws Exception {
        until("screen state " + s, () -> state() == s);
    }

    /** Presses a key for two frames, as a player would. */
    static void key(int code) throws Exception {
        hold(code, 220);
    }

    static void hold(int code, int ms) throws Exception {
        // Holds the key for ms before releasing it; the 60 ms after the release lets the game see
        // the key come up before the next press.
        display.keyPressed(code);
        Thread.sleep(ms);
        display.keyReleased(code);
        Thread.sleep(60);
    }

    /** Turns the title carousel to the entry and confirms it. */
    static void choose(int entry) throws Exception {
        // Phase 15 waits for the start key, so FIRE is pressed there; beyond phase 22 the carousel
        // takes turns.
        untilState(2);
        until("carousel ready", () -> {
            if (phase() == 15) {
                key(FIRE);
            }
            return phase() > 22;
        });
        // Turns only to the right, one step per press, waiting for state 2 after each step because
        // a turn runs in its own state (23).
        while (num(screen, "carouselIndex") != entry) {
            key(RIGHT);
            untilState(2);
        }
        key(FIRE);
        untilState(25);
        // Entry 5 is exit, which ends the MIDlet, so no later state is waited for.
        if (entry != 5) {
            until("carousel confirmed", () -> state() != 25);
        }
    }

    /** Confirms dialog pages until the screen leaves the dialog state. */
    static void readDialog() throws Exception {
        untilState(20);
        // State 20 is the dialog; each FIRE confirms one page until it closes.
        while (state() == 20) {
            key(FIRE);
        }
    }

    /** Waits for the screen state, confirming any dialog met on the way. */
    static void through(final int target) throws Exception {
        until("screen state " + target, () -> {
            if (state() == 20) {
                key(FIRE);
            }
            return state() == target;
        });
    }

    /** Waits for a level to load and its opening script to hand over the play. */
    static void untilPlaying(int level) throws Exception {
        until("level " + level, () -> {
            if (state() == 20) {
                key(FIRE);
            }
            // Playing means state 5, the wanted level, and Enemy.enabled false; the timeout
            // message reports that flag as enemies frozen.
            return state() == 5 && num(gameScreen, "currentLevel") == level
                    && !(Boolean) get(cls("com.obvilio.sprite.Enemy"), "enabled");
        });
    }

    static Object actor(int slot) throws Exception {
        Object actors = get(scene, "actors");
        // Slots past the array's end give null instead of throwing, the same as emptied slots.
        return slot < Array.getLength(actors) ? Array.get(actors, slot) : null;
    }

    /** Walks the player while the key is held until the test holds. */
    static void walk(int code, Callable<Boolean> c) throws Exception {
        display.keyPressed(code);
        try {
            until("walk", c);
        } finally {
            // Releasing in finally keeps a timeout from leaving the key held for the tests that
            // follow.
            display.keyReleased(code);
        }
    }

    /** Hits the enemy in the slot until it is gone, from a weakened state. */
    static void defeat(int slot) throws Exception {
        Object enemy = actor(slot);
        set(enemy, "hp", 1);
        set(enemy, "maxHp", 1);
        final Object p = player();
        // 30 << 10 is 30 pixels in the 10-bit fixed-point positions.
        walk(num(enemy, "posX") > num(p, "posX") ? RIGHT : LEFT,
                () -> Math.abs(num(enemy, "posX") - num(p, "posX")) < 30 << 10);
        set(p, "posY", get(enemy, "posY"));
        set(p, "lastY", get(enemy, "lastY"));
        // Copying posY and lastY puts the player on the enemy's line. Each of up to 40 swings
        // faces it: facingBits takes the sign bit (Integer.MIN_VALUE) when the enemy is to the
        // left, 0 when it is to the right.
        for (int i = 0; i < 40 && num(enemy, "hp") > 0; i++) {
            set(p, "facingBits", num(enemy, "posX") < num(p, "posX") ? Integer.MIN_VALUE : 0);
            key(FIRE);
        }
        // The slot empties once the game removes the defeated enemy.
        until("defeated", () -> actor(slot) == null);
    }

    /** Steps by keys toward the actor: onto its floor line y first, then along x. */
    static void stepTo(Object a, int y) throws Exception {
        Object p = player();
        // Closes the vertical gap first: more than 6 pixels off the line gives a 120 ms UP or
        // DOWN. Otherwise it moves sideways for 400 ms when more than 60 pixels away, else 120 ms;
        // e.g. dx = 100 << 10 gives a 400 ms RIGHT.
        int dy = y - num(p, "lastY");
        int dx = num(a, "posX") - num(p, "posX");
        if (Math.abs(dy) > 6 << 10) {
            hold(dy < 0 ? UP : DOWN, 120);
        } else {
            hold(dx < 0 ? LEFT : RIGHT, Math.abs(dx) > 60 << 10 ? 400 : 120);
        }
    }

    /** Fights the enemy in the slot by keys until it is gone, keying in the combos it prompts. */
    static void fight(int slot) throws Exception {
        final Object enemy = actor(slot);
        final Object p = player();
        // Each poll does one thing. It waits while the enemy is dying, sparing or gone, types a
        // prompted combo, or steps closer when the player is off the enemy's line, farther than 30
        // pixels or facing away. Otherwise it strikes.
        until("defeated", () -> {
            int dx = num(enemy, "posX") - num(p, "posX");
            if (actor(slot) != enemy || num(enemy, "hp") <= 0 || (Boolean) get(p, "spareFlag")) {
                Thread.sleep(25);
            } else if ((Boolean) get(p, "comboInput")) {
                for (int i = 0; i < 3; i++) {
                    // Each comboKeys value indexes the table 0, KEY3, FIRE, KEY7; e.g. {2, 1, 3}
                    // presses FIRE, KEY3, KEY7.
                    key(new int[] {0, KEY3, FIRE, KEY7}[((int[]) get(enemy, "comboKeys"))[i]]);
                }
            } else if (Math.abs(num(enemy, "lastY") - num(p, "lastY")) > 6 << 10 || Math.abs(dx) > 30 << 10
                    || dx < 0 != num(p, "facingBits") < 0) {
                stepTo(enemy, num(enemy, "lastY"));
            } else {
                key(FIRE);
            }
            // Done once the slot holds anything other than this enemy, null included.
            return actor(slot) != enemy;
        });
    }

    /** Walks by keys onto every pick-up lying in the level. */
    static void takeDrops() throws Exception {
        for (int i = 0; i < Array.getLength(get(scene, "actors")); i++) {
            final Object d = actor(i);
            // Type 25 is the pick-up type b02 asserts; one that is no longer active has already
            // been taken.
            if (d != null && num(d, "type") == 25 && (Boolean) get(d, "active")) {
                until("taken", () -> {
                    stepTo(d, num(d, "posY"));
                    return !(Boolean) get(d, "active");
                });
            }
        }
    }

    static String message() throws Exception {
        return (String) get(scene, "messageText");
    }

    // ---- the jobs -----------------------------------------------------------------------------

    @Test
    public void a01_startPublishesTheIntegrityTableShowsTheLogosAndLoads() throws Exception {
        Class<?> starter = cls("unnamed.GameStarter");
        // Each range is read through a different one of the starter's array fields, all naming the
        // same table, and compared with the keys Scene, GameScreen, Enemy and Fighter hold.
        int[] table = (int[]) get(starter, "checkValues");
        for (int i = 0; i < 8; i++) {
            assertEquals(num(scene, "integrityKey" + i), table[i]);
        }
        for (int i = 8; i < 14; i++) {
            assertEquals(num(gameScreen, "checkSeed" + i), ((int[]) get(starter, "seeds"))[i]);
        }
        String[] tokens = {"A", "B", "C", "D"};
        for (int i = 0; i < 4; i++) {
            assertEquals(num(cls("com.obvilio.sprite.Enemy"), "expectedToken" + tokens[i]), ((int[]) get(starter, "tokens"))[14 + i]);
        }
        assertEquals(num(cls("com.obvilio.sprite.Fighter"), "check18"), ((int[]) get(starter, "keys"))[18]);
        assertEquals(num(cls("com.obvilio.sprite.Fighter"), "check19"), ((int[]) get(starter, "keys"))[19]);
        // Next come the logo splash, state 1 and state 14, the volume screen a02 drives; by then
        // uiSprites[1] and the audio manager exist.
        until("a logo", () -> num(canvas, "splashPhase") >= 1);
        untilState(1);
        untilState(14);
        assertNotNull(Array.get(get(scene, "uiSprites"), 1));
        assertNotNull(get(gameScreen, "audioManager"));
    }

    @Test
    public void a02_volumeScreenSetsTheVolumeAndOpensTheTitle() throws Exception {
        // From the starting volume, one RIGHT gives 5 and two LEFTs give 3, one step per press;
        // FIRE keeps the value and opens the title.
        key(RIGHT);
        assertEquals(5, num(gameScreen, "volume"));
        key(LEFT);
        key(LEFT);
        assertEquals(3, num(gameScreen, "volume"));
        key(FIRE);
        untilState(2);
        assertTrue((Boolean) get(gameScreen, "soundOn"));
    }

    @Test
    public void a03_titleWaitsForFiveThenTurnsTheCarousel() throws Exception {
        until("press 5", () -> phase() == 15);
        key(FIRE);
        until("carousel", () -> phase() > 22);
        // RIGHT enters turning state 23 and lands on entry 1; LEFT enters 24 and goes back to 0.
        key(RIGHT);
        assertEquals(23, state());
        untilState(2);
        assertEquals(1, num(screen, "carouselIndex"));
        key(LEFT);
        assertEquals(24, state());
        untilState(2);
        assertEquals(0, num(screen, "carouselIndex"));
    }

    @Test
    public void a04_continueWithoutASaveSaysSoAndGoesBack() throws Exception {
        // Continue with no save opens notice state 27, and SOFT_RIGHT goes straight back to the
        // title.
        choose(1);
        assertEquals(27, state());
        key(SOFT_RIGHT);
        assertEquals(2, state());
    }

    @Test
    public void a05_helpPagesOnAndGoesBack() throws Exception {
        choose(3);
        assertEquals(10, state());
        assertTrue(((String) get(screen, "textBuffer")).startsWith("游戏帮助"));
        // SOFT_LEFT moves textScroll to 8; once the last page is reached, it wraps back to 0.
        key(SOFT_LEFT);
        assertEquals(8, num(screen, "textScroll"));
        until("last page", () -> (Boolean) get(screen, "textFinished"));
        key(SOFT_LEFT);
        assertEquals(0, num(screen, "textScroll"));
        key(SOFT_RIGHT);
        assertEquals(2, state());
    }

    @Test
    public void a06_aboutShowsTheSecondText() throws Exception {
        choose(4);
        assertEquals(11, state());
        assertTrue(((String) get(screen, "textBuffer")).startsWith("关于"));
        key(SOFT_RIGHT);
        assertEquals(2, state());
    }

    @Test
    public void a07_soundFromTheTitleReturnsToTheTitle() throws Exception {
        // Sound chosen from the title opens the same volume screen (14); one LEFT from 3 gives 2,
        // and FIRE returns to the title instead of starting play.
        choose(2);
        assertEquals(14, state());
        key(LEFT);
        key(FIRE);
        untilState(2);
        assertEquals(2, num(gameScreen, "volume"));
    }

    @Test
    public void b01_newGameShowsTheChapterStoryThenLevelZeroAndSaves() throws Exception {
        choose(0);
        // New game opens the chapter story (state 21, phase -3). FIRE and the dialogs lead to
        // loading (4) and then to play or a dialog (5 or 20).
        assertEquals(21, state());
        assertEquals(-3, phase());
        key(FIRE);
        readDialog();
        untilState(4);
        until("loaded", () -> state() == 5 || state() == 20);
        // An autosave exists by the time the level has loaded.
        assertTrue("autosave", (Boolean) call(cls("com.obvilio.util.SaveSlot"), "hasRecords"));
        readDialog();
        untilPlaying(0);
        assertEquals("the story teaches a technique", "习得忍术“三重空牙”", message());
        // delay counts the hero's level: 1 now, 2 after d02's level-up, and 3 after f02's gain.
        assertEquals(1, num(player(), "delay"));
        assertEquals(100, num(player(), "hp"));
    }

    @Test
    public void b05_walkLightHeavyFlipSpecialAndTechnique() throws Exception {
        // Runs after b04 as the names sort. The walk, light attack (state 3), heavy attack (state
        // 7), flip, charged special and technique are each waited out before the next.
        final Object p = player();
        final int x = num(p, "posX");
        walk(RIGHT, () -> num(p, "posX") > x + (10 << 10));
        until("idle", () -> num(p, "state") == 0);
        key(FIRE);
        assertEquals(3, num(p, "state"));
        until("idle", () -> num(p, "state") == 0);
        until("idle loop", () -> (Boolean) get(p, "animEnded"));
        key(KEY3);
        until("heavy attack", () -> num(p, "state") == 7);
        until("idle", () -> num(p, "state") == 0);
        key(KEY1);
        assertTrue((Boolean) get(p, "flipping"));
        until("landed", () -> !(Boolean) get(p, "flipping"));
        set(p, "mp", 100);
        key(KEY7);
        assertTrue((Boolean) get(p, "chargingSpecial"));
        until("special over", () -> !(Boolean) get(p, "chargingSpecial"));
        // A tileY above 0 is taken as the technique being cast, so it must be 0 or less before
        // KEY9 is tried.
        until("ready", () -> num(p, "state") == 0 && num(p, "tileY") <= 0);
        // an enemy's hit can take the press away, so the technique is tried again once the hero stands
        boolean cast = false;
        for (int i = 0; i < 5 && !cast; i++) {
            until("ready", () -> num(p, "state") == 0);
            key(KEY9);
            // Each press gets up to 40 × 25 ms = 1 s to show the cast.
            for (int j = 0; j < 40 && !cast; j++) {
                cast = num(p, "tileY") > 0;
                Thread.sleep(25);
            }
        }
        assertTrue("technique cast", cast);
    }

    @Test
    public void b02_pickUpGivesTheAttackBuff() throws Exception {
        final Object p = player();
        // Slot 2 holds the pick-up at level start. Putting the player on its posY lets the walk
        // take it, which empties the slot and gives a shield and a range above 250.
        assertEquals(25, num(actor(2), "type"));
        set(p, "posY", get(actor(2), "posY"));
        walk(num(actor(2), "posX") > num(p, "posX") ? RIGHT : LEFT, () -> actor(2) == null);
        assertTrue((Boolean) get(p, "hasShield"));
        assertTrue(num(p, "range") > 250);
    }

    @Test
    public void b03_enemyPromptsACombo() throws Exception {
        // hp 500 of 1000 keeps the enemy alive through the hits until a combo is prompted.
        final Object enemy = actor(1);
        final Object p = player();
        set(enemy, "hp", 500);
        set(enemy, "maxHp", 1000);
        walk(RIGHT, () -> num(enemy, "posX") - num(p, "posX") < 30 << 10);
        set(p, "posY", get(enemy, "posY"));
        set(p, "lastY", get(enemy, "lastY"));
        // Up to 20 hits, stopping early once the enemy spares or the combo prompt shows.
        for (int i = 0; i < 20 && !(Boolean) get(p, "spareFlag") && !(Boolean) get(p, "comboInput"); i++) {
            set(p, "facingBits", num(enemy, "posX") < num(p, "posX") ? Integer.MIN_VALUE : 0);
            key(FIRE);
        }
        until("combo input", () -> (Boolean) get(p, "comboInput"));
        int[] wanted = (int[]) get(enemy, "comboKeys");
        int[] keys = {0, KEY3, FIRE, KEY7};
        for (int i = 0; i < 3; i++) {
            key(keys[wanted[i]]);
        }
        until("finisher", () -> !(Boolean) get(p, "comboInput"));
        // After the three prompted keys the prompt closes, and specialHit marks the finisher.
        assertTrue((Boolean) get(p, "specialHit"));
    }

    @Test
    public void b04_defeatedEnemyDropsMoneyToPickUp() throws Exception {
        final Object p = player();
        // counters[0] is the money and frames[4] the kill count, both read before the fight.
        int money = ((int[]) get(p, "counters"))[0];
        int kills = ((int[]) get(p, "frames"))[4];
        defeat(1);
        assertEquals(kills + 1, ((int[]) get(p, "frames"))[4]);
        Object drop = null;
        // Keeps the last type-25 actor among the first 40 slots as the drop.
        for (int i = 0; i < 40; i++) {
            Object a = actor(i);
            if (a != null && num(a, "type") == 25) {
                drop = a;
            }
        }
        assertNotNull("drop", drop);
        final Object d = drop;
        set(p, "posY", get(d, "posY"));
        set(p, "lastY", get(d, "posY"));
        walk(num(d, "posX") > num(p, "posX") ? RIGHT : LEFT, () -> !(Boolean) get(d, "active"));
        // The drop adds 100 money.
        assertEquals(money + 100, ((int[]) get(p, "counters"))[0]);
    }

    @Test
    public void c01_pauseMenuContinuesTheGame() throws Exception {
        // In the pause menu (3), RIGHT moves to entry 1, LEFT back to 0, and FIRE continues play.
        key(SOFT_RIGHT);
        assertEquals(3, state());
        key(RIGHT);
        assertEquals(1, num(screen, "menuIndex"));
        key(LEFT);
        key(FIRE);
        untilState(5);
    }

    @Test
    public void c02_statsPageSpendsATechniquePoint() throws Exception {
        Object p = player();
        int points = num(p, "power");
        int hp = num(p, "maxHp");
        // SOFT_LEFT in play opens the status screen (17) on its stats page (subState -1); DOWN and
        // FIRE spend one point for 1 maxHp.
        key(SOFT_LEFT);
        assertEquals(17, state());
        assertEquals(-1, num(screen, "subState"));
        key(DOWN);
        key(FIRE);
        assertEquals(points - 1, num(p, "power"));
        assertEquals(hp + 1, num(p, "maxHp"));
    }

    @Test
    public void c03_itemsPageEquipsAndDiscards() throws Exception {
        Object p = player();
        Object[] items = (Object[]) get(p, "items");
        // Slots 3 and 4 become carried items of types 1 and 15 with first stat 4, so the items
        // page has something to equip and to discard.
        for (int i = 3; i < 5; i++) {
            set(items[i], "typeId", i == 3 ? 1 : 15);
            set(items[i], "present", true);
            ((byte[]) get(items[i], "stats"))[0] = 4;
        }
        key(SOFT_LEFT);
        assertEquals(0, num(screen, "subState"));
        key(FIRE);
        assertTrue((Boolean) get(screen, "showPopup"));
        // In the popup, two LEFTs and FIRE equip: slot 3's type moves into slot 0 and slot 3
        // empties.
        key(LEFT);
        key(LEFT);
        key(FIRE);
        assertTrue((Boolean) get(items[0], "present"));
        assertEquals(1, num(items[0], "typeId"));
        assertFalse((Boolean) get(items[3], "present"));
        assertEquals("物品已装备", message());
        // The next two RIGHT and FIRE pairs select slot 4 and discard it.
        key(RIGHT);
        key(FIRE);
        key(RIGHT);
        key(FIRE);
        assertFalse((Boolean) get(items[4], "present"));
        assertEquals("物品已丢弃", message());
    }

    @Test
    public void c04_techniquesPageSwapsTheActiveTechnique() throws Exception {
        Object p = player();
        // Move 1 is at 8 after level 0's story. On the techniques page (subState 1), DOWN, FIRE,
        // LEFT, FIRE make 8 the active target.
        assertEquals("learned in level 0's story", 8, call(p, "getMoveLevel", 1));
        key(SOFT_LEFT);
        assertEquals(1, num(screen, "subState"));
        key(DOWN);
        key(FIRE);
        assertTrue((Boolean) get(screen, "showPopup"));
        key(LEFT);
        key(FIRE);
        assertEquals(8, num(p, "targetIndex"));
        assertFalse((Boolean) get(screen, "showPopup"));
        key(SOFT_RIGHT);
        untilState(5);
    }

    @Test
    public void d01_waveThenTheOpenExitLeadsToTheNextLevel() throws Exception {
        final Object p = player();
        // Walking past 320 pixels starts the wave. Once its event is spent, every enemy in slots 1
        // to 22 is defeated so the exit can open.
        walk(RIGHT, () -> num(p, "posX") > 320 << 10);
        until("wave spent", () -> !(Boolean) get(get(scene, "instance"), "eventPending"));
        for (int i = 1; i < 23; i++) {
            if (actor(i) != null && (Boolean) call(actor(i), "isEnemyType")) {
                defeat(i);
            }
        }
        // dialogOpen on the scene's instance is taken as the exit being open; walking right then
        // leaves play (state 5) for level 1.
        until("exit open", () -> (Boolean) get(get(scene, "instance"), "dialogOpen"));
        walk(RIGHT, () -> state() != 5);
        untilPlaying(1);
    }

    @Test
    public void d02_levelUpPlaysItsCutscene() throws Exception {
        Object p = player();
        // Beating this enemy brings a level-up: the cutscene flag rises and falls, enemies
        // unfreeze, and level and rank both reach 2.
        fight(1);
        until("cutscene", () -> (Boolean) get(player(), "extraFlag"));
        until("cutscene over", () -> !(Boolean) get(player(), "extraFlag"));
        until("unfrozen", () -> !(Boolean) get(cls("com.obvilio.sprite.Enemy"), "enabled"));
        assertEquals(2, num(p, "delay"));
        assertEquals(2, num(p, "rank"));
    }

    @Test
    public void d03_chapterEndRanksTellsItsStoryAndOffersTheShop() throws Exception {
        Object p = player();
        // For levels 1 to 3 it fights the slot-1 enemy from level 2 on, collects the drops and
        // leaves by the open exit; the fight in level 4 ends the chapter.
        for (int level = 1; level < 4; level++) {
            if (level > 1) {
                fight(1);
            }
            takeDrops();
            until("exit open", () -> (Boolean) get(get(scene, "instance"), "dialogOpen"));
            walk(RIGHT, () -> state() != 5);
            untilPlaying(level + 1);
        }
        fight(1);
        untilState(21);
        assertEquals(1, num(gameScreen, "chapterIndex"));
        assertEquals(5, num(gameScreen, "currentLevel"));
        // The hero's title is the rank name at frames[5], the chapter rank set at this ending.
        assertEquals(get(p, "title"), ((String[]) get(gameScreen, "rankNames"))[((int[]) get(p, "frames"))[5]]);
        // the story waits for 5, unless a 5 pressed in the fight is still queued
        until("story", () -> {
            if (phase() == 1) {
                key(FIRE);
            }
            return state() == 20;
        });
        readDialog();
        // Phase 2 is the shop offer that d04 accepts.
        until("shop prompt", () -> phase() == 2);
    }

    @Test
    public void d04_shopSellsOneCheapestItemForTheMoneyEarnedAndRefusesASecond() throws Exception {
        int[] money = (int[]) get(player(), "counters");
        assertEquals("three drops of 100 and one of 300", 600, money[0]);
        // the stock is random; this seed rolls one whose two cheapest rows cost 400
        call(get(cls("com.obvilio.util.Render"), "random"), "setSeed", 17L);
        // FIRE opens the shop page (subState 3) with 15 rows, and the row-1 item costs 400.
        key(FIRE);
        assertEquals(3, num(screen, "subState"));
        java.util.Vector<?> items = (java.util.Vector<?>) get(screen, "items");
        assertEquals(15, items.size());
        int[] prices = (int[]) get(cls("com.obvilio.sprite.Item"), "prices");
        assertEquals(400, prices[num(items.elementAt(1), "typeId")]);
        // FIRE on the row opens the popup and FIRE buys it: 600 − 400 = 200, one row fewer. A
        // second buy at 400 with only 200 left shows the shortage message.
        key(FIRE);
        assertTrue((Boolean) get(screen, "showPopup"));
        key(FIRE);
        assertEquals(200, money[0]);
        assertEquals(14, items.size());
        key(FIRE);
        assertEquals("金钱不足", get(screen, "messageText"));
        // SOFT_RIGHT leaves to subState 4, and FIRE goes on to level 5.
        key(SOFT_RIGHT);
        assertEquals(4, num(screen, "subState"));
        key(FIRE);
        untilPlaying(5);
    }

    @Test
    public void d05_theDoorOpensAndLeadsOn() throws Exception {
        Object door = null;
        for (int i = 0; i < 10; i++) {
            // Keeps the last type-38 actor among slots 0 to 9 as the door.
            if (actor(i) != null && num(actor(i), "type") == 38) {
                door = actor(i);
            }
        }
        final Object d = door;
        final Object p = player();
        set(p, "posY", get(d, "posY"));
        set(p, "lastY", get(d, "lastY"));
        walk(RIGHT, () -> num(d, "posX") - num(p, "posX") < 20 << 10);
        // An action of 2 is taken as open; walking on leaves level 5 for level 6.
        until("door open", () -> num(d, "action") == 2);
        walk(RIGHT, () -> state() != 5);
        untilPlaying(6);
    }

    @Test
    public void e01_gameOverRetriesFromTheSave() throws Exception {
        Object p = player();
        // Damage equal to the current hp leads to the game-over screen (19), and FIRE retries
        // level 5 from the save.
        call(p, "takeDamage", get(p, "hp"), actor(0), 0);
        untilState(19);
        key(FIRE);
        untilPlaying(5);
        byte[] record = (byte[]) get(get(screen, "effects"), "data");
        // hp sits at bytes 30–31, low byte first, and & 0xff keeps byte 30 unsigned; e.g. 300 is
        // stored as 44, 1 and reads back 44 | 1 << 8 = 300.
        assertEquals((record[30] & 0xff) | record[31] << 8, num(player(), "hp"));
    }

    @Test
    public void e02_gameOverTimesOutToTheTitle() throws Exception {
        call(player(), "takeDamage", get(player(), "hp"), actor(0), 0);
        untilState(19);
        set(screen, "timerStart", System.currentTimeMillis() - 11000);
        // timerStart was set 11 s back, so game over times out at once and returns to the title
        // (2).
        untilState(2);
    }

    @Test
    public void e03_cheatCodeOpensTheLevelSelect() throws Exception {
        // On the sound screen the keys 7 7 9 9 7 7 turn the cheat on. With it on, new game opens
        // state 15, where SOFT_LEFT reaches the story (21) and then the level select (16).
        choose(2);
        for (int k : new int[] {KEY7, KEY7, KEY9, KEY9, KEY7, KEY7}) {
            key(k);
        }
        assertTrue((Boolean) get(screen, "cheatEnabled"));
        key(FIRE);
        choose(0);
        assertEquals(15, state());
        key(SOFT_LEFT);
        assertEquals(21, state());
        key(FIRE);
        through(16);
        // Six RIGHTs raise the selected level from 0 to 6.
        for (int i = 0; i < 6; i++) {
            key(RIGHT);
        }
        assertEquals(6, num(gameScreen, "currentLevel"));
        key(FIRE);
        untilPlaying(6);
    }

    // ---- the rules the jobs rest on, checked in the running level -------------------------------

    @Test
    public void f01_damageFollowsTheAttackStateTheGuardAndTheCheat() throws Exception {
        Object p = player();
        Object enemy = actor(1);
        set(enemy, "hp", 1000);
        set(enemy, "maxHp", 1000);
        set(enemy, "defense", 2);
        // The cheat from e03 is still on. A light attack (state 3) with attack 20 against defense
        // 2 takes 10 × (20 − 2 − 4) = 140, leaving 860.
        int attack = num(p, "attack");
        set(p, "attack", 20);
        set(p, "state", 3);
        call(p, "attack", enemy);
        set(p, "attack", attack);
        assertEquals("cheat: ten times the light hit", 1000 - 10 * (20 - 2 - 4), num(enemy, "hp"));
        int hp = num(p, "hp");
        // With the cheat on the enemy's hit does nothing. With it off, attack 20, no defense and a
        // guard, the hit costs 10; the cheat is turned back on for the later tests.
        call(enemy, "attack", p);
        assertEquals("cheat: no damage taken", hp, num(p, "hp"));
        set(screen, "cheatEnabled", false);
        set(enemy, "attack", 20);
        set(p, "defense", 0);
        set(p, "guarding", true);
        call(enemy, "attack", p);
        set(screen, "cheatEnabled", true);
        set(p, "guarding", false);
        assertEquals("a guard halves the hit", hp - 10, num(p, "hp"));
        until("standing", () -> num(player(), "state") == 0);
    }

    @Test
    public void f02_experienceRaisesSeveralLevelsAndTheRankOnEvenLevels() throws Exception {
        Object p = player();
        Object enemy = actor(1);
        set(p, "delay", 1);
        set(p, "timer", 0);
        set(p, "prevLevelExp", 0);
        set(p, "nextLevelExp", 500);
        set(p, "rank", 1);
        int power = num(p, "power");
        set(enemy, "timer", 1200);
        // The enemy's timer serves as the experience given. 1200 passes 500 and the next
        // threshold, so one call raises level 1 to 3, sets the bounds to 1200 and 2100, gives rank
        // 2 and adds 10 power.
        call(p, "gainExp", enemy);
        assertEquals(3, num(p, "delay"));
        assertEquals(1200, num(p, "prevLevelExp"));
        assertEquals(2100, num(p, "nextLevelExp"));
        assertEquals(2, num(p, "rank"));
        assertEquals(power + 10, num(p, "power"));
        until("cutscene over", () -> !(Boolean) get(player(), "leveledUp") && !(Boolean) get(player(), "extraFlag")
                && !(Boolean) get(cls("com.obvilio.sprite.Enemy"), "enabled"));
    }

    @Test
    public void f03_chapterRankFollowsExperienceAndKills() throws Exception {
        Object p = player();
        int[] frames = (int[]) get(p, "frames");
        // Each case is experience, kills and the expected rank: 199 gives 0, 200 gives 1, 60 kills
        // lift 200 to 2, and 790 with 10 kills gives 7.
        int[][] cases = {{199, 0, 0}, {200, 0, 1}, {200, 60, 2}, {790, 10, 7}};
        for (int[] c : cases) {
            set(p, "timer", c[0]);
            frames[4] = c[1];
            call(screen, "computeRank");
            assertEquals(c[2], frames[5]);
            assertEquals(((String[]) get(gameScreen, "rankNames"))[c[2]], get(p, "title"));
        }
    }

    @Test
    public void f04_equippingSwapsWithAnOccupiedSlot() throws Exception {
        Object p = player();
        Object[] items = (Object[]) get(p, "items");
        set(items[0], "typeId", 1);
        set(items[0], "present", true);
        ((byte[]) get(items[0], "stats"))[0] = 4;
        set(items[3], "typeId", 2);
        set(items[3], "present", true);
        ((byte[]) get(items[3], "stats"))[0] = 9;
        // equipSkill on slot 3 swaps with the occupied slot 0: types 1 and 2 trade places and both
        // stay present.
        call(p, "equipSkill", 3);
        assertEquals(2, num(items[0], "typeId"));
        assertEquals(1, num(items[3], "typeId"));
        assertTrue((Boolean) get(items[3], "present"));
        // The attack becomes a tenth of frames[0] plus the equipped first stat, e.g. frames[0] =
        // 57 gives 5 + 9 = 14.
        call(p, "refreshStats", false);
        assertEquals(((int[]) get(p, "frames"))[0] / 10 + 9, num(p, "attack"));
    }

    @Test
    public void f05_saveRecordHoldsTheFightersState() throws Exception {
        Object p = player();
        set(p, "hp", 0);
        set(p, "targetIndex", 8);
        ((int[]) get(p, "counters"))[0] = 70000;
        // The record is 150 bytes: level at 0, hp at 30–31, current level at 34 and target move at
        // 128. Money of 70000 exceeds 16 bits, so its round trip shows a wider field.
        byte[] record = (byte[]) call(p, "toBytes");
        assertEquals(150, record.length);
        assertEquals(num(p, "delay"), record[0]);
        assertEquals("a dead fighter is saved with full hp", num(p, "maxHp"), (record[30] & 0xff) | record[31] << 8);
        assertEquals(num(gameScreen, "currentLevel"), record[34]);
        assertEquals(8, record[128]);
        assertEquals(1, record[37]);
        ((int[]) get(p, "counters"))[0] = 0;
        set(p, "targetIndex", -1);
        // fromBytes restores the money and target index overwritten above, and move 0 reads back
        // as -1.
        call(p, "fromBytes", record);
        assertEquals(70000, ((int[]) get(p, "counters"))[0]);
        assertEquals(8, num(p, "targetIndex"));
        assertEquals("move id -1 comes back signed", -1, call(p, "getMoveLevel", 0));
    }

    @Test
    public void f06_storyScriptParserReadsEachPropertyAndAppends() throws Exception {
        Object loader = cls("com.obvilio.config.PropertyLoader").newInstance();
        // Section 0 of story0.bin gives five entries in file order; the test checks entry 1's
        // first value and entry 4's second int.
        call(loader, "parse", "/res/story0.bin", 0, false);
        String[] keys = {"drawTip", "dialog", "getMagic", "ai", "passLevelCaptor"};
        assertEquals(keys.length, call(loader, "getEntryCount"));
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], call(call(loader, "getEntry", i), "getKey"));
        }
        assertEquals("多那太罗", ((String[]) call(call(loader, "getEntry", 1), "splitValues"))[0]);
        int[] exit = (int[]) call(call(loader, "getEntry", 4), "splitValuesAsInts");
        assertEquals(500, exit[1]);
        // Parsing section 1 into the same loader appends two entries rather than replacing them;
        // asking for an index equal to the count gives null.
        call(loader, "parse", "/res/story0.bin", 1, false);
        assertEquals(keys.length + 2, call(loader, "getEntryCount"));
        assertEquals(null, call(loader, "getEntry", keys.length + 2));
    }

    @Test
    public void f07_storyScriptEndingInAClosingTagIsParsedToItsEnd() throws Exception {
        ClassLoader midletLoader = canvas.getClass().getClassLoader(); // finds the test's own story pack
        // Resolving "../" from /res/closedStory.bin gives the folder above res, which is added to
        // the MIDlet's loader so the path resolves there.
        midletLoader.getClass().getMethod("addURL", URL.class).invoke(midletLoader,
                new URL(GameJobsTest.class.getResource("/res/closedStory.bin"), "../"));
        final Object loader = cls("com.obvilio.config.PropertyLoader").newInstance();
        // Parsing runs in a daemon thread joined for up to 5 s, so a parse that never returns
        // fails the assert instead of stalling the run.
        Thread parse = new Thread(() -> {
            try {
                call(loader, "parse", "/res/closedStory.bin", 0, false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        parse.setDaemon(true);
        parse.start();
        parse.join(5000);
        assertFalse("the parse hangs after the last property", parse.isAlive());
        assertEquals(1, call(loader, "getEntryCount"));
        assertEquals("drawTip", call(call(loader, "getEntry", 0), "getKey"));
    }

    @Test
    public void g01_endingScrollsThenFadesToTheTitle() throws Exception {
        // From level 6, pause, three RIGHTs to entry 3 and FIRE return to the title; then come the
        // cheat's new game and the level select.
        key(SOFT_RIGHT);
        key(RIGHT);
        key(RIGHT);
        key(RIGHT);
        key(FIRE);
        choose(0);
        key(SOFT_LEFT);
        key(FIRE);
        through(16);
        set(gameScreen, "currentLevel", 53);
        key(FIRE);
        // currentLevel 53 is written in the level select before FIRE, so level 53 loads. Defeating
        // its slot-1 enemy starts the ending (9), which shows an overlay image and then returns to
        // the title.
        untilPlaying(53);
        defeat(1);
        untilState(9);
        assertNotNull(get(scene, "overlayImage"));
        untilState(2);
    }

    @Test
    public void g02_continueLoadsTheSavedLevel() throws Exception {
        // Byte 34 of the saved record is the level that continue must load.
        byte[] record = (byte[]) get(get(screen, "effects"), "data");
        choose(1);
        untilPlaying(record[34]);
        // Pause entry 3 returns to the title for z99.
        key(SOFT_RIGHT);
        key(RIGHT);
        key(RIGHT);
        key(RIGHT);
        key(FIRE);
        untilState(2);
    }

    @Test
    public void z99_exitEndsTheMIDlet() throws Exception {
        // Exit ends the MIDlet, so the wait is for MIDletBridge to report another current MIDlet.
        choose(5);
        until("destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
