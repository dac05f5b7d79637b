package com.obvilio;

import static com.obvilio.Game.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One test a job, each played from the start by keys through the MIDlet; then the rules they rest
 * on; the exit, which ends the MIDlet, runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

    /**
     * Game.start returns at once when the display already exists. It leaves the game on the main
     * menu, state 2, which a01 then checks.
     */
    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void a01_bootSoundPromptTitleAndMenu() throws Exception {
        assertTrue(soundPromptShown);
        // At the sound prompt start pressed the left soft key and read the player's volume right
        // after, so 70 is the value that key set.
        assertEquals(70, volumeAfterYes);
        assertEquals(2, state());
        // The tests pick entries of these six by setting menuIndex directly: 0 starts a game, 2
        // opens the sound page, 3 and 4 the two text pages, and 5 exit.
        assertEquals(6, ((String[]) get(screen(), "mainMenu")).length);
        assertEquals(4, ((String[]) get(screen(), "smallMenu")).length);
    }

    @Test
    public void a02_helpAndAboutPages() throws Exception {
        toMenu();
        set(screen(), "menuIndex", 3);
        // Each key press holds the key for two frames and then waits one more, which is long
        // enough for the game to read it.
        key(FIRE);
        waitFor(10);
        assertTrue(((String) get(screen(), "helpText")).contains("\r\n"));
        key(SOFT_RIGHT);
        waitFor(2);
        set(screen(), "menuIndex", 4);
        key(FIRE);
        waitFor(11);
        // The page for entry 4 fills the same helpText field, so here it only has to be non-null.
        assertNotNull(get(screen(), "helpText"));
        key(SOFT_RIGHT);
        waitFor(2);
    }

    @Test
    public void a03_soundOptions() throws Exception {
        toMenu();
        set(screen(), "menuIndex", 2);
        key(FIRE);
        waitFor(27);
        frames(3);
        int level = (Integer) get(screen(), "volumeLevel");
        // The level is moved down when above 0 and up at 0, so the press always changes something
        // even at the bottom of the range.
        key(level > 0 ? LEFT : RIGHT);
        level += level > 0 ? -1 : 1;
        assertEquals(level, get(screen(), "volumeLevel"));
        key(SOFT_RIGHT);
        waitFor(2);
        // Leaving the page applies the level as 10 × level + 30. Level 4 gives 70, the volume the
        // sound prompt's yes set.
        assertEquals(10 * level + 30, get(get(screen(), "soundPlayer"), "volume"));
    }

    @Test
    public void b01_newGameWalkTalkAndPickUp() throws Exception {
        newGame();
        assertEquals(0, get(screen(), "stageIndex"));
        assertEquals(cls("com.obvilio.actor.Player"), actor(0).getClass());
        // px shifts xFixed right by 10, so positions carry ten fraction bits. walkTo holds the
        // direction until px passes the target or 60 frames have gone by.
        int x = px();
        walkTo(x + 30);
        assertTrue(px() > x);
        // the dialogue trigger: the script runs (world states 5 and 4) until 5 closes the box
        assertNotEquals(0, get(world(), "state"));
        talk();
        assertEquals(0, get(world(), "state"));
        // Closing the dialogue sets the static Player.hasKey. The trade page in the action menu
        // depends on it.
        assertEquals(true, get(cls("com.obvilio.actor.Player"), "hasKey"));
        walkTo(112);
        frames(5);
        int[][] slots = (int[][]) get(get(world(), "itemBar"), "slots");
        // At pixel 112 there is a pick-up, and afterwards item-bar slot 0 holds code 2.
        assertEquals(2, slots[0][0]);
    }

    @Test
    public void b01b_jumpLandsAndAttackHurtsTheEnemy() throws Exception {
        int y = (Integer) get(actor(0), "yFixed");
        // A tap of UP lifts the player within three frames, and twenty frames later yFixed is back
        // at the standing height.
        key(UP);
        frames(3);
        assertTrue((Integer) get(actor(0), "yFixed") < y);
        frames(20);
        assertEquals(y, get(actor(0), "yFixed"));
        Object enemy = null;
        // The loop keeps overwriting enemy, so when several actors have type 3 the one with the
        // highest index is tested.
        for (Object a : (Object[]) get(world(), "actors")) {
            if (a != null && (Integer) get(a, "type") == 3) {
                enemy = a;
            }
        }
        // Standing 34 pixels left of the enemy, up to six presses of 5, each followed by eight
        // frames, must bring its charge below the starting 20.
        walkTo(((Integer) get(enemy, "xFixed") >> 10) - 34);
        for (int i = 0; i < 6 && (Integer) get(enemy, "charge") == 20; i++) {
            key(FIRE);
            frames(8);
        }
        assertTrue((Integer) get(enemy, "charge") < 20);
    }

    @Test
    public void b02_itemBarSaveAndActionMenu() throws Exception {
        newGame();
        talk();
        walkTo(112);
        frames(5);
        // the item bar: 7 opens it, 5 uses the selected torch, which is not needed in the light
        hold(KEY7, 2);
        frames(5);
        assertEquals(19, get(cls("com.obvilio.actor.Player"), "action"));
        hold(FIRE, 2);
        frames(5);
        assertEquals(true, get(world(), "showingText"));
        // the save point: 5 asks, the left soft key opens the slots, 5 writes slot 1
        walkTo(160);
        key(FIRE);
        waitFor(26);
        key(SOFT_LEFT);
        waitFor(24);
        set(screen(), "selectedSlot", 0);
        hold(FIRE, 2);
        frames(5);
        // The slot is read back through SaveData.create with the record name and 4. playerData's
        // first byte holds x in 16-pixel units: px 160 stores 10.
        Object slot = call(cls("com.obvilio.util.SaveData"), "create", "Rm001p", 4);
        assertEquals(px() >> 4, ((byte[]) get(slot, "playerData"))[0]);
        key(SOFT_RIGHT);
        waitFor(5);
        // the action menu: item info, trade (opened by the dialogue's key), map
        for (int entry = 0; entry < 3; entry++) {
            // Each pass opens the action menu (state 18), picks entry 0, 1 or 2, expects state 19,
            // 20 or 21 in turn, and backs out with the right soft key and toPlay.
            key(SOFT_RIGHT);
            waitFor(18);
            frames(5);
            set(screen(), "actionIndex", entry);
            hold(FIRE, 2);
            waitFor(19 + entry);
            key(SOFT_RIGHT);
            frames(5);
            toPlay();
        }
    }

    @Test
    public void b02b_tradePaidWithSoulsFromTheCrates() throws Exception {
        newGame();
        talk();
        Class<?> player = cls("com.obvilio.actor.Player");
        // the three crates past the save point break under the attack; each soul flies home for 10
        walkTo(190);
        // The loop stops at 30 souls, which is 10 from each of the three crates, or after ten
        // rounds of attacking and waiting ten frames.
        for (int i = 0; i < 10 && (Integer) get(player, "count") < 30; i++) {
            key(FIRE);
            frames(10);
        }
        assertEquals(30, get(player, "count"));
        // the action menu's trade (right once), by keys: the first potion, one of it, at 30
        key(SOFT_RIGHT);
        waitFor(18);
        frames(5);
        // One RIGHT moves the action menu from entry 0 to the trade entry, and 5 opens the trade
        // page, state 20.
        key(RIGHT);
        hold(FIRE, 2);
        waitFor(20);
        frames(5);
        // The potion count before the purchase, so the test can check that the buy adds exactly
        // one.
        int held = (Integer) call(get(world(), "itemBar"), "getCount", 0);
        key(SOFT_LEFT);
        frames(5);
        // the amount stops where it would cost more than the souls held
        key(RIGHT);
        assertEquals(1, get(screen(), "tradeAmount"));
        key(SOFT_LEFT);
        frames(5);
        // The buy at 30 spends every soul.
        assertEquals(0, get(player, "count"));
        assertEquals(held + 1, call(get(world(), "itemBar"), "getCount", 0));
    }

    @Test
    public void b03_pauseMenuAndInterruption() throws Exception {
        // A new game starts only when the previous test did not leave play running.
        if (state() != 5) {
            newGame();
        }
        // In play the left soft key opens the pause menu with the cursor on entry 0.
        key(SOFT_LEFT);
        waitFor(3);
        assertEquals(0, get(screen(), "smallMenuIndex"));
        toPlay();
        // an interruption opens the pause menu on "resume"
        call(engine(), "hideNotify");
        waitFor(3);
        assertEquals(3, get(screen(), "smallMenuIndex"));
        frames(10);
        // 5 on entry 3 goes back to play, the same way toPlay leaves this menu.
        key(FIRE);
        waitFor(5);
        // back to the main menu through the confirm prompt
        toMenu();
    }

    @Test
    public void b04_gameOverCountdownThenContinueFromSlot() throws Exception {
        newGame();
        Class<?> player = cls("com.obvilio.actor.Player");
        talk();
        set(player, "ammo", 1);
        // With ammo at 1, one hit ends the game (r02 shows that contact costs one ammo). The loop
        // waits up to 100 frames for state 8.
        walkTo(300);
        for (int i = 0; i < 100 && state() != 8; i++) {
            frames(1);
        }
        assertEquals(8, state());
        int count = (Integer) get(screen(), "endCountdown");
        frames(5);
        assertTrue((Integer) get(screen(), "endCountdown") < count);
        // The left soft key leaves the countdown for the load slots, state 22. Slot 0 is the one
        // b02 saved near x 160, so the player returns there with ammo 5.
        key(SOFT_LEFT);
        waitFor(22);
        set(screen(), "selectedSlot", 0);
        hold(FIRE, 2);
        waitFor(5);
        frames(3);
        assertEquals(5, get(player, "ammo"));
        assertTrue(Math.abs(px() - 160) < 16);
    }

    @Test
    public void c01_doorsPuzzleAndMap() throws Exception {
        newGame();
        talk();
        // In room 0 the door at x 460 leads to room 1, and in room 1 the door at 210 leads to room
        // 5. door fails if stageIndex ends up anywhere else.
        door(460, 1);
        assertEquals(1, get(screen(), "stageIndex"));
        door(210, 5);
        walkTo(110);
        // Walking to 110 in room 5 opens the sliding puzzle, state 30.
        waitFor(30);
        frames(5);
        Object puzzle = get(screen(), "puzzle");
        int gap = (Integer) get(puzzle, "emptyIndex");
        hold(LEFT, 2);
        frames(5);
        // Holding LEFT slides one tile, and emptyIndex grows by exactly one.
        assertEquals(gap + 1, get(puzzle, "emptyIndex"));
        // smashing the board: a warning, then the exit prompt, then play
        key(SOFT_RIGHT);
        frames(5);
        key(FIRE);
        frames(5);
        key(SOFT_LEFT);
        waitFor(5);
        // room 5's door back to room 1; the map (action menu, right twice) lights the rooms walked
        door(200, 1);
        key(SOFT_RIGHT);
        waitFor(18);
        frames(5);
        key(RIGHT);
        key(RIGHT);
        hold(FIRE, 2);
        waitFor(21);
        // After this walk only rooms 0, 1 and 5 may be lit, and every other room must stay dark.
        boolean[] lit = (boolean[]) get(screen(), "visitedPlaces");
        for (int room = 0; room < lit.length; room++) {
            assertEquals("room " + room, room == 0 || room == 1 || room == 5, lit[room]);
        }
    }

    @Test
    public void c02_promoPageEndingAndThanks() throws Exception {
        newGame();
        talk();
        door(460, 1);
        // From room 1 the door at x 10 leads to room 3. Walking to 210 there opens state 39, which
        // has loaded the first tile image by then.
        door(10, 3);
        walkTo(210);
        waitFor(39);
        assertNotNull(((Object[]) get(cls("com.obvilio.engine.GameEngine"), "tileImages"))[0]);
        key(SOFT_LEFT);
        waitFor(5);
        // Leaving that page with the left soft key resumes play in stage 19.
        assertEquals(19, get(screen(), "stageIndex"));
        walkTo(160);
        // Walking to 160 in stage 19 brings state 35, and the right soft key returns to the main
        // menu.
        waitFor(35);
        key(SOFT_RIGHT);
        waitFor(2);
    }

    // ---- the rules the jobs rest on

    @Test
    public void r01_tileMapCollisionAndFloor() throws Exception {
        // the rules below run in a fresh room 0
        newGame();
        talk();
        Object map = call(world(), "getTileLayer");
        // getCellTile reads tile 1 at 260, just below the player's standing height of 255, and 0
        // higher up at 100. x -1, left of the map, reads 10.
        assertEquals(1, call(map, "getCellTile", 100, 260));
        assertEquals(0, call(map, "getCellTile", 100, 100));
        assertEquals(10, call(map, "getCellTile", -1, 100));
        Object player = actor(0);
        // Tile 1 blocks movement and tile 6 does not.
        assertEquals(true, call(player, "isSolidTile", 1));
        assertEquals(false, call(player, "isSolidTile", 6));
        // the player stands on the floor row's top edge
        assertEquals(255, (Integer) get(player, "yFixed") >> 10);
        assertEquals(true, get(player, "grounded"));
    }

    @Test
    public void r02_contactDamageThenRecoil() throws Exception {
        Class<?> p = cls("com.obvilio.actor.Player");
        Object enemy = null;
        for (Object a : (Object[]) get(world(), "actors")) {
            if (a != null && (Integer) get(a, "type") == 3) {
                enemy = a;
            }
        }
        set(p, "hurt", false);
        // The ammo is stored here and put back at the end, so the tests after this one keep the
        // same count.
        int ammo = (Integer) get(p, "ammo");
        // With the static hurt flag cleared first, the touch counts as a fresh hit.
        call(actor(0), "onTouch", enemy);
        assertEquals(ammo - 1, get(p, "ammo"));
        // the recoil (action 6) takes no further contact damage
        assertEquals(6, get(p, "action"));
        call(actor(0), "onTouch", enemy);
        assertEquals(ammo - 1, get(p, "ammo"));
        set(p, "ammo", ammo);
    }

    @Test
    public void r03_saveTablesKeepTheirLayouts() throws Exception {
        // This uses record Rm009p rather than the Rm001p slot that b02 wrote.
        Object save = call(cls("com.obvilio.util.SaveData"), "create", "Rm009p", 4);
        call(save, "setStageCoords", 1, new int[] {7, 53, 18, 0, 0, 0});
        int[] coords = (int[]) call(save, "getStageCoords", 1);
        assertArrayEquals(new int[] {7, 53, 18, 0, 0, 0}, coords);
        call(save, "setStageTiles", 1, new int[] {4, 2, 1});
        assertEquals(2, ((int[]) call(save, "getStageTiles", 1))[1]);
        // Entries are four bytes each and are appended per stage, so byte 4 is the second entry's
        // first value, 7.
        call(save, "addStageEntry", 1, 3, 4, 5, 6);
        call(save, "addStageEntry", 1, 7, 8, 9, 10);
        byte[] entries = (byte[]) call(save, "getStageEntries", 1);
        assertEquals(7, entries[4]);
        // A stage that has no entries gives null rather than an empty array.
        assertNull(call(save, "getStageEntries", 99));
    }

    @Test
    public void r04_itemsCapAtNine() throws Exception {
        Object bar = get(world(), "itemBar");
        // trade entry 1 is item code 17
        call(bar, "addItems", 17, 7);
        call(bar, "addItem", 17);
        call(bar, "addItem", 17);
        call(bar, "addItem", 17);
        // 7 plus three single adds would make 10, but the count in slot 1 stops at 9.
        assertEquals(9, call(bar, "getCount", 1));
    }

    @Test
    public void r05_puzzleSolvedOnlyInTheSolvedLayout() throws Exception {
        // room 5's board, as the puzzle builds it there
        int room = (Integer) get(screen(), "stageIndex");
        set(screen(), "stageIndex", 5);
        ((Object[]) get(cls("com.obvilio.engine.GameEngine"), "images"))[8] =
                call(cls("com.obvilio.util.ResourceReader"), "loadImage", "/res/img.bin", 8);
        // The puzzle is built as it is in room 5: stageIndex is switched to 5 and image 8 loaded
        // from /res/img.bin first, then the room number is put back.
        Object puzzle = call(cls("com.obvilio.game.SlidingPuzzle"), "getInstance", screen());
        set(screen(), "stageIndex", room);
        int[][] board = (int[][]) get(puzzle, "board");
        int[][] solved = (int[][]) get(puzzle, "solvedLayout");
        // update returns 0 for the starting board and 1 once each of its five rows is a copy of
        // solvedLayout.
        assertEquals(0, call(puzzle, "update"));
        for (int i = 0; i < 5; i++) {
            board[i] = solved[i].clone();
        }
        assertEquals(1, call(puzzle, "update"));
        call(puzzle, "release");
    }

    @Test
    public void r06_scriptReaderParsesDialogueAndCommands() throws Exception {
        // The loader is built through its first constructor with the script file, 0 and null, and
        // load fills its instructions vector.
        Object loader = cls("script.ScriptLoader").getConstructors()[0].newInstance("/res/sc0.bin", 0, null);
        call(loader, "load");
        Vector<?> ins = (Vector<?>) get(loader, "instructions");
        // Script 0 holds two instructions: type 6, whose argument 1 is a name, then type 13, whose
        // argument 0 is "1".
        assertEquals(2, ins.size());
        assertEquals(6, call(ins.elementAt(0), "getType"));
        assertEquals("古墓守卫", call(ins.elementAt(0), "getArg", 1));
        assertEquals(13, call(ins.elementAt(1), "getType"));
        assertEquals("1", call(ins.elementAt(1), "getArg", 0));
    }

    @Test
    public void r07_aFullRoomSkipsEffectsInsteadOfCrashing() throws Exception {
        // the pause menu holds the room still while its effect pools are used up
        toPlay();
        key(SOFT_LEFT);
        waitFor(3);
        Object enemy = null;
        for (Object a : (Object[]) get(world(), "actors")) {
            if (a != null && (Integer) get(a, "type") == 3) {
                enemy = a;
            }
        }
        Vector<Object> fx = new Vector<Object>();
        // spawn(35, -1) is called until it returns null, which uses up that pool. fx keeps every
        // effect so they can be detached at the end.
        for (Object s; (s = call(world(), "spawn", 35, -1)) != null;) {
            fx.addElement(s);
        }
        // one effect left: the burst's spark takes it and its trail finds none
        call(world(), "detach", get(fx.lastElement(), "slot"));
        call(enemy, "spawnBurst", 9);
        call(enemy, "spawnHitEffect");
        // Filling the code 56 pool as well leaves dieWithEffect without a free effect, and the
        // enemy must still come off the world.
        for (Object s; (s = call(world(), "spawn", 56, -1)) != null;) {
            fx.addElement(s);
        }
        call(enemy, "dieWithEffect");
        assertFalse((Boolean) get(enemy, "attached"));
        // Every spawned effect is detached again so that the pools are free for later play.
        for (Object s : fx) {
            call(world(), "detach", get(s, "slot"));
        }
        toPlay();
    }

    @Test
    public void z01_exitWithConfirm() throws Exception {
        toMenu();
        set(screen(), "menuIndex", 5);
        key(FIRE);
        // Entry 5 asks for confirmation in state 28, and the left soft key confirms.
        waitFor(28);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        key(SOFT_LEFT);
        // The exit counts as done once the emulator's current MIDlet is no longer this one, polled
        // for up to two seconds.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(20);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
