package com.obvilio;

import static com.obvilio.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Each job of the game, from the MIDlet's start in a headless MicroEmulator, by keys, in their
 * order of play; then the rules they rest on; the exit, which ends the MIDlet, runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

    /** Key bits as the canvas maps them. */
    static final int LEFT_CODE = 1, RIGHT_CODE = 2, UP_CODE = 4, DOWN_CODE = 8;

    @BeforeClass
    public static void boot() throws Exception {
        // Runs once for the class, so every test works in the same game and begins from what the
        // test before it left.
        start();
    }

    static Object screenClass(String field) throws Exception {
        // Reads a field of the GameScreen class itself rather than of the screen() instance, for
        // values the class holds, such as the help layout, the volume and the save record.
        return get(cls("com.obvilio.scene.GameScreen"), field);
    }

    static void menu(int index) throws Exception {
        // Going back to the main menu first means the index written next is the one that menu
        // reads; FIRE then opens that entry, e.g. 4 for help and 6 for exit.
        toMenu();
        set(screen(), "mainMenuIndex", index);
        key(FIRE);
    }

    static int px(Object actor, String axis) throws Exception {
        // Positions are fixed point with 10 fractional bits, and the shift keeps whole pixels,
        // e.g. 16384 >> 10 = 16 and 16895 >> 10 = 16.
        return (Integer) get(actor, axis) >> 10;
    }

    static Object actorOfType(int type) throws Exception {
        // Returns the first match in array order, so when several actors share a type the earliest
        // slot wins.
        for (Object a : (Object[]) get(stage(), "actors")) {
            if ((Integer) get(a, "type") == type) {
                return a;
            }
        }
        // Failing here names the missing type at once, instead of surfacing later as a null field
        // lookup.
        throw new AssertionError("no actor of type " + type);
    }

    /** Puts the player just left of the actor of that type, on the floor. */
    static Object besideActor(int type) throws Exception {
        Object a = actorOfType(type);
        set(actor(0), "x", (Integer) get(a, "x") - (10 << 10));
        frames(2);
        return a;
    }

    @Test
    public void job01_splashMusicChoiceAndTitle() throws Exception {
        assertEquals(3, volumeAfterChoice); // left soft key: music on
        assertTrue(titleShown);
        // The splash, read from GameMIDlet's static field, must report itself finished once the
        // title is up.
        assertTrue((Boolean) call(get(cls("com.obvilio.engine.GameMIDlet"), "splash"), "isFinished"));
        // Seven main entries give the index range 0 to 6 that job02 wraps over; five small-menu
        // entries match the pause index job10 wraps to.
        assertEquals(7, ((String[]) get(screen(), "mainMenuItems")).length);
        assertEquals(5, ((String[]) get(screen(), "smallMenuItems")).length);
    }

    @Test
    public void job02_menuCyclesBothWays() throws Exception {
        // From index 0, LEFT wraps to the last entry, 6; two RIGHTs then go 6 → 0 → 1, so the wrap
        // works in both directions.
        toMenu();
        set(screen(), "mainMenuIndex", 0);
        key(LEFT);
        assertEquals(6, get(screen(), "mainMenuIndex"));
        key(RIGHT);
        key(RIGHT);
        assertEquals(1, get(screen(), "mainMenuIndex"));
    }

    @Test
    public void job03_helpPagesAndAbout() throws Exception {
        menu(4);
        assertEquals(10, state());
        // Read after help opens; the test relies only on layout[0] being larger than layout[1],
        // and on layout[1] being the text offset of the final page.
        int[] layout = (int[]) screenClass("returnValues");
        assertTrue(layout[0] > layout[1]);
        key(RIGHT);
        assertEquals(layout[1], get(screen(), "textOffset"));
        key(RIGHT); // the last page stays
        assertEquals(layout[1], get(screen(), "textOffset"));
        // SOFT_RIGHT leaves help, and waitFor(2) lets the menu return before menu(5) opens about
        // (state 11).
        key(SOFT_RIGHT);
        waitFor(2);
        menu(5);
        assertEquals(11, state());
        assertTrue(((String) get(screen(), "helpText")).length() > 0);
    }

    @Test
    public void job04_soundSettingsSetTheVolume() throws Exception {
        menu(3);
        assertEquals(27, state());
        frames(2);
        // Read after two frames so the sound screen has set it; the LEFT then RIGHT pair must
        // leave it unchanged once SOFT_RIGHT stores it.
        int level = (Integer) screenClass("volumeLevel");
        key(LEFT);
        assertEquals(level - 1, screenClass("volumeLevel"));
        key(RIGHT);
        key(SOFT_RIGHT);
        waitFor(2);
        assertEquals(level, screenClass("volumeLevel"));
    }

    @Test
    public void job05_continueRefusesEmptySlotsAndMoreGamesStaysInTheMenu() throws Exception {
        menu(1);
        assertEquals(22, state());
        // State 22 is the load list; FIRE on a slot with no save keeps the state at 22 instead of
        // loading.
        key(FIRE);
        assertEquals(22, state());
        key(SOFT_RIGHT);
        waitFor(2);
        menu(2);
        // After More games, two frames pass and the state must still be 2, the main menu.
        frames(2);
        assertEquals(2, state());
    }

    @Test
    public void job06_newGameRunsIntroAndStoryIntoRoomZero() throws Exception {
        menu(0);
        assertEquals(31, state());
        // waitFor(34) lets the intro play before SOFT_RIGHT skips the story; five more let room 0
        // load.
        waitFor(34);
        key(SOFT_RIGHT);
        waitFor(5);
        assertEquals(0, get(screen(), "level"));
        // the loading screen wrote the room's name over its bar
        assertEquals("\uff0d" + call(screen(), "getLocationName", 0) + "\uff0d", get(screen(), "textBuffer").toString());
        assertEquals(0, get(cls("com.obvilio.scene.Stage"), "currentLevel"));
        // -1 at (1, 1) is what an empty record returns, as rules1 shows for a fresh store, so
        // starting a game has not filled that value.
        assertEquals(-1, call(screenClass("saveRecord"), "getValue", 1, 1));
        assertTrue(((boolean[]) get(screen(), "levelUnlocked"))[0]);
    }

    @Test
    public void job07_playerWalksJumpsAndStopsAtWalls() throws Exception {
        newGame();
        Object player = actor(0);
        int x = px(player, "x");
        key(RIGHT);
        assertTrue(px(player, "x") > x);
        // Five LEFT presses cover more than the distance to the wall, so x ends pinned at 16
        // wherever the player started.
        for (int i = 0; i < 5; i++) {
            key(LEFT);
        }
        assertEquals(16, px(player, "x")); // the wall ends at 16
        int y = px(player, "y");
        // UP jumps. y grows downward, so a rise shows as a smaller y, and after 15 frames the
        // player must be back at the starting floor height.
        key(UP);
        assertTrue(px(player, "y") < y);
        frames(15);
        assertEquals(y, px(player, "y"));
    }

    @Test
    public void job08_itemChestAndEnemy() throws Exception {
        newGame();
        // Touching item type 44 records index 0 as the last item and sets bit 0x10000000 in its
        // flags, the same bit the enemy check below expects.
        Object item = besideActor(44);
        key(RIGHT);
        assertEquals(0, get(cls("com.obvilio.scene.LevelCatalog"), "lastItemIndex"));
        assertTrue(((Integer) get(item, "flags") & 0x10000000) != 0);
        // Opening chest type 43 with FIRE gives 50 souls and unlocks the shop that job09 and
        // rules2 use.
        besideActor(43);
        key(RIGHT);
        key(FIRE);
        assertEquals(50, get(cls("com.obvilio.scene.GameFlags"), "souls"));
        assertTrue((Boolean) get(cls("com.obvilio.scene.GameFlags"), "shopUnlocked"));
        Object player = actor(0);
        // The player is placed 40 pixels above enemy type 24, at its x. Six frames let it drop
        // onto the enemy, which then carries the same flag bit, adds 10 souls (50 → 60) and costs
        // the player no hp.
        Object enemy = actorOfType(24); // on the platform
        set(player, "y", (Integer) get(enemy, "y") - (40 << 10));
        set(player, "x", get(enemy, "x"));
        frames(6);
        assertTrue(((Integer) get(enemy, "flags") & 0x10000000) != 0);
        assertEquals(60, get(cls("com.obvilio.scene.GameFlags"), "souls"));
        assertEquals(3, get(player, "hp"));
    }

    @Test
    public void job09_itemMenuDescriptionsTradeAndMap() throws Exception {
        newGame();
        besideActor(44);
        key(RIGHT);
        set(cls("com.obvilio.scene.GameFlags"), "shopUnlocked", true);
        set(cls("com.obvilio.scene.GameFlags"), "souls", 100);
        // The shop is unlocked and 100 souls are given, enough for two items at 30 each below: 100
        // − 60 = 40. SOFT_LEFT opens the item menu (18), and FIRE enters the descriptions (19),
        // which count the one item taken from type 44.
        key(SOFT_LEFT);
        assertEquals(18, state());
        frames(3);
        key(FIRE);
        assertEquals(19, state());
        frames(2);
        assertEquals(1, get(screen(), "itemCount"));
        key(SOFT_RIGHT);
        // waitFor(18) and three frames wait out the return to the item menu before RIGHT moves to
        // the next entry.
        waitFor(18);
        frames(3);
        key(RIGHT);
        key(FIRE);
        assertEquals(20, state());
        frames(2);
        key(SOFT_LEFT); // opens the quantity dialog on row 0
        frames(4);
        // RIGHT raises the quantity from 1 to 2, and SOFT_LEFT then buys both, leaving 2 held in
        // row 0.
        key(RIGHT);
        assertEquals(2, get(screen(), "tradeCount"));
        key(SOFT_LEFT);
        assertEquals(40, get(cls("com.obvilio.scene.GameFlags"), "souls"));
        assertEquals(2, call(get(stage(), "inventory"), "getHeldCount", 0));
        frames(12);
        key(SOFT_RIGHT);
        waitFor(18);
        frames(3);
        key(RIGHT);
        key(FIRE);
        assertEquals(21, state());
        // Opening the map (21) fills slot 9 of GameCanvas's static image table.
        assertNotNull(((Object[]) get(cls("com.obvilio.engine.GameCanvas"), "images"))[9]);
        key(SOFT_RIGHT);
        waitFor(18);
        frames(3);
        // Two SOFT_RIGHTs back out of the item menu and then return to play.
        key(SOFT_RIGHT);
        waitFor(5);
    }

    @Test
    public void job10_pauseMenuResumes() throws Exception {
        newGame();
        // SOFT_RIGHT in play opens the pause menu (3); LEFT from its first entry wraps to index 4.
        key(SOFT_RIGHT);
        assertEquals(3, state());
        frames(3);
        key(LEFT); // wraps to "back to game"
        assertEquals(4, get(screen(), "smallMenuIndex"));
        key(FIRE);
        waitFor(5);
    }

    @Test
    public void job11_saveAtTheSavePointThenLoadTheSlot() throws Exception {
        newGame();
        set(cls("com.obvilio.scene.GameFlags"), "souls", 70);
        // Touching save point type 33 and pressing FIRE opens state 26; SOFT_LEFT goes to the slot
        // list (24), and FIRE writes slot 0, giving it a label.
        besideActor(33);
        key(RIGHT);
        key(FIRE);
        assertEquals(26, state());
        frames(3);
        key(SOFT_LEFT);
        assertEquals(24, state());
        key(FIRE);
        assertNotNull(((String[]) get(screen(), "slotLabels"))[0]);
        int x = px(actor(0), "x");
        key(SOFT_RIGHT);
        waitFor(5);
        set(cls("com.obvilio.scene.GameFlags"), "souls", 0);
        menu(1);
        assertEquals(22, state());
        key(FIRE);
        waitFor(5);
        assertEquals(x, px(actor(0), "x"));
        assertEquals(70, get(cls("com.obvilio.scene.GameFlags"), "souls"));
        assertFalse((Boolean) get(screen(), "levelLoaded"));
    }

    @Test
    public void job12_gameOverOffersASlot() throws Exception {
        newGame();
        set(screen(), "slotLabels", new String[3]); // as a run holds them before any load menu
        Object player = actor(0);
        set(player, "hp", 1);
        Object enemy = actorOfType(24);
        set(player, "y", (Integer) get(enemy, "y") + (16 - 28 << 10));
        set(player, "x", get(enemy, "x"));
        waitFor(8);
        key(SOFT_LEFT);
        assertEquals(22, state());
        assertNotNull(((String[]) get(screen(), "slotLabels"))[0]); // saved by job11
        key(FIRE);
        waitFor(5);
    }

    @Test
    public void job13_doorPuzzleGateAndEnding() throws Exception {
        newGame();
        // Door type 22 with FIRE leads to level 1; gate type 58 with FIRE opens the sliding
        // puzzle.
        besideActor(22);
        key(RIGHT);
        key(FIRE);
        waitFor(5);
        assertEquals(1, get(screen(), "level"));
        Object gate = besideActor(58);
        key(FIRE);
        waitFor(30);
        frames(2);
        // DOWN, LEFT, UP is the order that solves the puzzle in rules3, and once it is solved the
        // gate's state reads 1.
        key(DOWN);
        key(LEFT);
        key(UP);
        waitFor(5);
        frames(2);
        assertEquals(1, get(gate, "state"));
        Object[] actors = (Object[]) get(stage(), "actors");
        set(actors[0], "x", get(actors[actors.length - 1], "x"));
        key(FIRE);
        waitFor(5);
        assertEquals(2, get(screen(), "level"));
        // Touching type 60 in level 2 starts the ending; endingFlag reads 1 while it runs, and
        // SOFT_RIGHT sets it back to 0.
        besideActor(60);
        key(RIGHT);
        waitFor(35);
        assertEquals(1, get(cls("com.obvilio.scene.GameConfig"), "endingFlag"));
        frames(2);
        key(SOFT_RIGHT);
        waitFor(2);
        assertEquals(0, get(cls("com.obvilio.scene.GameConfig"), "endingFlag"));
    }

    @Test
    public void rules1_saveSlotsReadBackAndCopiesStayApart() throws Exception {
        Class<?> rec = cls("com.obvilio.util.SaveRecord");
        Object slot = call(rec, "open", "RmTest", 4);
        assertEquals(-1, call(slot, "getValue", 1, 1)); // a fresh store is an empty slot
        call(slot, "setValue", 1, 1, 12);
        call(slot, "writePlayTime", new int[] {2, 5});
        call(slot, "writeObjectStates", 3, new int[90]);
        call(slot, "save");
        Object live = call(rec, "open", "RmTest2", 4);
        // The copy fills live from slot, which afterwards reloads from its store; the two can then
        // be checked for shared arrays.
        call(screen(), "copyRecord", live, slot);
        call(slot, "load");
        assertEquals(12, call(slot, "getValue", 1, 1));
        assertEquals(5, ((int[]) call(slot, "getPlayTime"))[1]);
        // Slot 3 of the object states keeps the 90 entries written before the save.
        assertEquals(90, ((int[][]) get(slot, "objectData"))[3].length);
        call(slot, "setValue", 1, 1, 4);
        assertEquals(12, call(live, "getValue", 1, 1)); // loading gave the slot arrays of its own
        // clear empties the store again, so the value reads -1 like a fresh one.
        call(live, "clear");
        assertEquals(-1, call(live, "getValue", 1, 1));
    }

    @Test
    public void rules2_tradeChecksSoulsTheNineCapAndTheOneRareItem() throws Exception {
        newGame();
        Object flags = cls("com.obvilio.scene.GameFlags");
        set(flags, "shopUnlocked", true);
        set(flags, "souls", 10);
        // Seven of item 17 are added before the shop opens; the trade on row 1 below is capped by
        // these.
        call(get(stage(), "inventory"), "addItem", 17, 7);
        key(SOFT_LEFT);
        frames(3);
        set(screen(), "shopIndex", 1);
        key(FIRE);
        assertEquals(20, state());
        frames(2);
        // The first SOFT_LEFT opens the quantity dialog for row 0 and the second tries the buy;
        // souls and row 0's held count must both stay unchanged.
        key(SOFT_LEFT);
        key(SOFT_LEFT);
        assertEquals(10, get(flags, "souls")); // 10 souls buy nothing at 30
        assertEquals(0, call(get(stage(), "inventory"), "getHeldCount", 0));
        // Fourteen frames let the refusal close before the next row is picked.
        frames(14);
        set(flags, "souls", 1000);
        key(DOWN);
        key(SOFT_LEFT);
        frames(4);
        // Four presses would ask for 5, but the count stops once held plus traded reaches nine.
        for (int i = 0; i < 4; i++) {
            key(RIGHT);
        }
        assertEquals(2, get(screen(), "tradeCount")); // 7 held: at most 2 more
        key(SOFT_RIGHT);
        // SOFT_RIGHT closes the dialog, and four DOWNs move the cursor from row 1 to row 5.
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }
        assertEquals(5, get(screen(), "cursorIndex"));
        key(SOFT_LEFT);
        frames(4);
        key(RIGHT);
        assertEquals(1, get(screen(), "tradeCount")); // the rare item comes alone
        key(SOFT_LEFT);
        // 1000 − 700 = 300 is the rare item's price; the bought flag is set, so the next attempt
        // is refused.
        assertEquals(700, get(flags, "souls"));
        assertTrue((Boolean) get(flags, "rareItemBought"));
        frames(12);
        key(SOFT_LEFT);
        key(SOFT_LEFT);
        assertEquals(700, get(flags, "souls")); // not a second time
        assertEquals(1, call(get(stage(), "inventory"), "getHeldCount", 5));
        // Waits up to 50 frames for the dialog to close, so that SOFT_RIGHT leaves the shop
        // instead of closing a dialog.
        for (int i = 0; i < 50 && (Boolean) get(screen(), "showDialog"); i++) {
            frames(1);
        }
        key(SOFT_RIGHT);
        waitFor(18);
    }

    @Test
    public void rules3_puzzleSlidesOnlyIntoTheGapAndKnowsWhenSolved() throws Exception {
        // The puzzle is built directly on the current screen, so its rules are checked without
        // reaching the gate.
        Object puzzle = call(cls("com.obvilio.scene.SubScene"), "create", screen());
        assertFalse((Boolean) call(puzzle, "slide", UP_CODE)); // the gap starts in the bottom row
        assertEquals(23, get(puzzle, "gap"));
        // DOWN and LEFT each move a tile into the gap and return true; two moves from the start
        // are not a solution.
        assertTrue((Boolean) call(puzzle, "slide", DOWN_CODE));
        assertTrue((Boolean) call(puzzle, "slide", LEFT_CODE));
        assertFalse((Boolean) call(puzzle, "isSolved"));
        call(puzzle, "onLeftSoftKey"); // back to the start layout
        assertEquals(23, get(puzzle, "gap"));
        call(puzzle, "slide", DOWN_CODE);
        call(puzzle, "slide", LEFT_CODE);
        // From the start layout, DOWN, LEFT, UP solves it; this is the order job13 presses at the
        // gate.
        call(puzzle, "slide", UP_CODE);
        assertTrue((Boolean) call(puzzle, "isSolved"));
        call(puzzle, "onRightSoftKey");
        assertEquals(2, call(puzzle, "update"));
    }

    @Test
    public void rules4_packAndConfigReaders() throws Exception {
        Class<?> loader = cls("com.obvilio.util.ResourceLoader");
        byte[] last = (byte[]) call(loader, "readEntry", "/res/logoPng.bin", 14);
        assertEquals((byte) 0x89, last[0]); // a PNG, thanks to the end offset
        // An index past the last entry reads as an empty array rather than throwing.
        assertEquals(0, ((byte[]) call(loader, "readEntry", "/res/logoPng.bin", 15)).length);
        int[] layout = new int[5];
        // loadText fills the layout array; layout[0] equals the number of CRLF-separated lines in
        // text 0.
        String help = (String) call(loader, "loadText", "/res/string.bin", 0, layout);
        assertEquals(layout[0], help.split("\r\n").length);
        Object reader = cls("config.ConfigReader").newInstance();
        call(reader, "load", "/res/config.txt");
        // The small_menu section has six values; the first, 5, equals the number of entries after
        // it and the five smallMenuItems job01 sees.
        String[] menu = (String[]) call(call(reader, "getSection", "small_menu"), "getValues");
        assertEquals("5", menu[0]);
        assertEquals(6, menu.length);
        // An unknown section name gives null.
        assertNull(call(reader, "getSection", "nothing"));
    }

    @Test
    public void stop_exitAsksThenCloses() throws Exception {
        // Exit opens its confirmation (28), and SOFT_LEFT moves on to state 40.
        menu(6);
        assertEquals(28, state());
        frames(3);
        key(SOFT_LEFT);
        assertEquals(40, state());
        Object midlet = MIDletBridge.getCurrentMIDlet();
        key(SOFT_RIGHT);
        // Polls up to 100 × 20 ms = 2 s for MIDletBridge to report a different current MIDlet,
        // which marks the game as ended.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(20);
        }
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
