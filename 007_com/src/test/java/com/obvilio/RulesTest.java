/*
 * Checks single rules against the emulator shared with GameJobsTest. Most tests start a new game
 * and force souls or flags through GameState's and Player's statics. They restore what later tests
 * depend on, such as answerPaid, specialBought and the profile's byte 0, often in finally blocks.
 */
package com.obvilio;

import static com.obvilio.Game.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on: the purchase gates, the trade caps, the save slots, the puzzle, the
 * working save between rooms and the script reader.
 */
public class RulesTest {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    /**
     * Writes GameState's static money directly, so a test sets exact souls without trading.
     */
    static void money(int souls) throws Exception {
        set(cls("com.obvilio.scene.GameState"), "money", souls);
    }

    static int money() throws Exception {
        return (Integer) get(cls("com.obvilio.scene.GameState"), "money");
    }

    static byte[] profile() throws Exception {
        // The byte array stored on profileSlot; byte 0 turns 1 once the full version is paid for.
        return (byte[]) get(get(game(), "profileSlot"), "profile");
    }

    /** Saves at room 0's save point into the slot. */
    static void saveInto(int slot) throws Exception {
        set(entity(0), "posX", get(find(21), "posX"));
        // Follows job07's path; the slot is picked by writing slotIndex before FIRE rather than by
        // keys.
        frames(2);
        key(FIRE);
        waitFor(26);
        frames(3);
        key(SOFT_LEFT);
        waitFor(24);
        set(game(), "slotIndex", slot);
        key(FIRE);
        frames(2);
    }

    @Test
    public void aPaidAnswerLoadsTheSlotAndOpensTheFullVersionForGood() throws Exception {
        newGame();
        money(300);
        saveInto(1);
        key(SOFT_RIGHT);
        waitFor(5);
        // Souls are zeroed after saving 300, so 300 after the load can only come from slot 1.
        money(0);
        call(cls("game.engine.core.task.GameThread"), "answerPaid", true);
        try {
            menu(1);
            waitFor(22);
            set(game(), "slotIndex", 1);
            key(FIRE);
            waitFor(50);
            waitFor(5);
            assertEquals(300, money());
            assertEquals(0, get(cls("com.obvilio.scene.GameState"), "currentLevel"));
            enter(1);
            placePlayer(120);
            frames(8);
            key(FIRE); // the story point asks for the full version
            waitFor(50);
            waitFor(5);
            assertEquals(1, profile()[0]);
        } finally {
            call(cls("game.engine.core.task.GameThread"), "answerPaid", false);
        }
        try {
            menu(1); // once bought, loading asks no more
            waitFor(22);
            set(game(), "slotIndex", 1);
            key(FIRE);
            waitFor(5);
        } finally {
            // Reset in finally, so later tests meet the unpaid gate again.
            profile()[0] = 0;
        }
    }

    @Test
    public void tradeStopsAtTheSoulsAndTheCaps() throws Exception {
        newGame();
        set(cls("com.obvilio.scene.Player"), "tradeUnlocked", true);
        key(SOFT_RIGHT);
        waitFor(18);
        frames(3);
        set(game(), "pauseMenuIndex", 1);
        key(FIRE);
        waitFor(20);
        frames(2);
        // Fifty souls buy none of row 0, which costs 100, so the trade shows mode 2.
        money(50);
        key(SOFT_LEFT);
        frames(4);
        assertEquals(2, get(game(), "tradeMode")); // too few souls
        // Fourteen frames let the message close before the next trade.
        frames(14);
        money(2000);
        Object bag = get(world(), "items");
        // Eight of row 0 are added so that the cap of nine is one away.
        call(bag, "add", 0, 8);
        key(SOFT_LEFT);
        frames(4);
        key(RIGHT);
        key(RIGHT);
        assertEquals(1, get(game(), "tradeQty")); // 8 held, 9 at most
        key(SOFT_LEFT);
        assertEquals(9, call(bag, "getCount", 0));
        frames(8);
        key(SOFT_LEFT);
        frames(4);
        assertEquals(3, get(game(), "tradeMode")); // nine held
        frames(14);
        // Five DOWNs move to the special item's row.
        for (int n = 0; n < 5; n++) {
            key(DOWN);
        }
        key(SOFT_LEFT);
        frames(4);
        key(RIGHT);
        assertEquals(1, get(game(), "tradeQty"));
        key(SOFT_LEFT);
        assertTrue((Boolean) get(cls("com.obvilio.scene.Player"), "specialBought"));
        // 2000 less 100 for the one of row 0, less 1000 for the special item, leaves 900.
        assertEquals(2000 - 100 - 1000, money());
        frames(8);
        money(5000);
        key(SOFT_LEFT);
        frames(4);
        key(SOFT_LEFT);
        assertEquals(3, get(game(), "tradeMode")); // the special item is bought once
        set(cls("com.obvilio.scene.Player"), "specialBought", false);
    }

    @Test
    public void aUsedSlotAsksBeforeItIsOverwritten() throws Exception {
        newGame();
        saveInto(2);
        frames(15); // while the success message shows, the key is ignored
        key(FIRE);
        // FIRE on the used slot 2 asks first (25); no returns to the list, and yes saves and
        // starts the message timer.
        waitFor(25);
        frames(3);
        key(SOFT_RIGHT); // no
        waitFor(24);
        key(FIRE);
        waitFor(25);
        frames(3);
        key(SOFT_LEFT); // yes
        waitFor(24);
        assertTrue((Boolean) get(game(), "saveTimerActive"));
        key(SOFT_RIGHT);
        waitFor(5);
    }

    @Test
    public void puzzleResetRestoresTheStartAndBreakingLeavesIt() throws Exception {
        newGame();
        enter(11);
        placePlayer(120);
        frames(8);
        key(FIRE);
        waitFor(30);
        frames(3);
        Object puzzle = get(game(), "puzzle");
        // A deep copy, because the board's rows are changed in place as the pieces move.
        int[][] start = copy((int[][]) get(puzzle, "board"));
        key(RIGHT);
        frames(4);
        assertFalse(java.util.Arrays.deepEquals(start, (int[][]) get(puzzle, "board")));
        key(SOFT_LEFT); // shuffle three times, then the start again
        frames(8);
        assertArrayEquals(start, (int[][]) get(puzzle, "board"));
        key(SOFT_RIGHT); // the warning
        frames(8);
        key(FIRE);
        frames(6);
        key(SOFT_LEFT); // break it
        waitFor(5);
    }

    /**
     * Clones each row, since cloning only the outer array would share the rows with the board.
     */
    static int[][] copy(int[][] board) {
        int[][] c = new int[board.length][];
        for (int i = 0; i < board.length; i++) {
            c[i] = board[i].clone();
        }
        return c;
    }

    @Test
    public void aBrokenCrateStaysBrokenWhenTheRoomIsEnteredAgain() throws Exception {
        newGame();
        Object player = entity(0);
        set(player, "posX", 66 << 10);
        hold(LEFT, 1); // face the crate
        set(player, "posX", 66 << 10);
        frames(2);
        key(FIRE);
        Object tiles = call(world(), "getBackdrop");
        // A 0 in blockTable at [15][4] means the crate no longer blocks.
        assertEquals(0, ((byte[][]) get(tiles, "blockTable"))[15][4]);
        enter(1);
        enter(0);
        tiles = call(world(), "getBackdrop");
        assertEquals(0, ((byte[][]) get(tiles, "blockTable"))[15][4]);
        // After leaving and coming back, the cell stays open and tileIndices at 16*30+3, that is
        // 483, holds 10.
        assertEquals(10, ((byte[]) get(tiles, "tileIndices"))[16 * 30 + 3]);
    }

    @Test
    public void theScriptReaderReadsEveryEntryOfThePack() throws Exception {
        // Scripts expected in pack entries 0 to 4; in each, the first script is of type 6.
        int[] sizes = {2, 2, 2, 3, 2};
        for (int entry = 0; entry < sizes.length; entry++) {
            Object loader = cls("script.ScriptLoader").getConstructors()[0].newInstance("/res/sc.bin", entry, null);
            call(loader, "load");
            Vector scripts = (Vector) get(loader, "scripts");
            assertEquals(sizes[entry], scripts.size());
            assertEquals(6, call(scripts.elementAt(0), "getType"));
        }
        Object loader = cls("script.ScriptLoader").getConstructors()[0].newInstance("/res/sc.bin", 3, null);
        call(loader, "load");
        Object open = ((Vector) get(loader, "scripts")).elementAt(2);
        // Arguments come back as strings: the third script of entry 3 has "11" at 0 and "1" at 2.
        assertEquals("11", call(open, "getArg", 0));
        assertEquals("1", call(open, "getArg", 2));
    }
}
