/*
 * Runs the game's jobs as one play-through on the single emulator that Game.start boots.
 * NAME_ASCENDING makes job01 to job21 run in name order, so each test begins on the screen the one
 * before left, and many end by waiting for screen 5 or 2 so the next can go on. Keys go through
 * Game.key and hold, which count the game's frames. Results are read, or forced, by reflection on
 * the controller, the world and GameState's static fields.
 */
package com.obvilio;

import static com.obvilio.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Each job of the game from the MIDlet's start in a headless MicroEmulator, by keys, in the order
 * of play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

    /**
     * Runs once for the class; start returns at once when the emulator is already up, so RulesTest
     * shares the same running game.
     */
    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    /**
     * money is a static field, so it is read through the class object, and get then passes null as
     * the receiver.
     */
    static int money() throws Exception {
        return (Integer) get(cls("com.obvilio.scene.GameState"), "money");
    }

    @Test
    public void job01_logosThenTitle() throws Exception {
        // titleShown and menuAfterTitle are taken inside start, because the title has passed
        // before any test runs.
        assertTrue(titleShown);
        assertNull(images()[0]); // the logos are freed once shown
        assertNotNull(images()[11]);
    }

    @Test
    public void job02_titleThenMainMenu() throws Exception {
        assertTrue(menuAfterTitle);
        assertNull(images()[4]); // the title picture is freed
    }

    @Test
    public void job03_mainMenuCycles() throws Exception {
        toMenu();
        assertEquals(9, ((String[]) get(game(), "mainMenuItems")).length);
        set(game(), "mainMenuIndex", 0);
        // LEFT from index 0 wraps to the last of the nine entries, 8; the two RIGHTs then go 8 to
        // 0 to 1, so the menu wraps both ways.
        key(LEFT);
        assertEquals(8, get(game(), "mainMenuIndex"));
        key(RIGHT);
        key(RIGHT);
        assertEquals(1, get(game(), "mainMenuIndex"));
    }

    @Test
    public void job04_newGameIntoTheFirstCutscene() throws Exception {
        // Entry 0 starts a new game; screen 34 is skipped with the right soft key, and the game
        // lands in play (5) in level 0.
        menu(0);
        waitFor(34);
        key(SOFT_RIGHT);
        waitFor(5);
        assertEquals(0, get(cls("com.obvilio.scene.GameState"), "currentLevel"));
        frames(6); // a key pressed while the box opens is dropped
        assertTrue((Boolean) get(world(), "scriptRunning"));
    }

    @Test
    public void job05_cutscenePagesWithFive() throws Exception {
        Object dialog = get(world(), "dialog");
        // Each FIRE pages the dialog once: after the first, its index is 1; after the second, the
        // script is done within eight frames.
        key(FIRE);
        frames(2);
        assertEquals(1, get(dialog, "index"));
        key(FIRE);
        frames(8);
        assertFalse((Boolean) get(world(), "scriptRunning"));
    }

    @Test
    public void job05a_aGroupInsideAGroupIsPainted() throws Exception {
        Object dialog = get(world(), "dialog");
        Object items = get(dialog, "items");
        // Builds a GroupScript holding another GroupScript, both made with 14, and paints the
        // outer one. The dialog's items are swapped for the children only while painting and
        // restored in finally, so later jobs keep the cutscene. The test passes if painting throws
        // nothing.
        Constructor<?> group = cls("script.GroupScript").getConstructor(int.class, String.class);
        Object outer = group.newInstance(14, "");
        ((Vector) get(outer, "children")).addElement(group.newInstance(14, ""));
        set(dialog, "items", get(outer, "children"));
        try {
            call(dialog, "paintCommand", Image.createImage(240, 320).getGraphics(), outer);
        } finally {
            set(dialog, "items", items);
        }
    }

    @Test
    public void job06_playerWalksCollectsAndPushes() throws Exception {
        Object player = entity(0);
        int x = (Integer) get(player, "posX");
        // Walking speed is 4096 a frame, 4 pixels, so 12 held frames give at most 48 pixels; more
        // than 30 allows for frames lost to timing.
        hold(RIGHT, 12);
        assertTrue((Integer) get(player, "posX") > x + (30 << 10));
        assertEquals(100, money()); // the bonus item was collected
        Object box = find(1);
        int boxX = (Integer) get(box, "posX");
        set(player, "posX", boxX - (17 << 10));
        hold(RIGHT, 5);
        assertTrue((Integer) get(box, "posX") > boxX);
        int y = (Integer) get(player, "posY");
        // UP sets velocityY to -10240, 10 pixels a frame upward, but only while grounded.
        hold(UP, 3);
        assertTrue((Integer) get(player, "posY") < y - (10 << 10)); // a jump
        // Twenty-five frames let the jump fall back; an equal posY shows it landed on the same
        // floor.
        frames(25);
        assertEquals(y, get(player, "posY")); // back on the floor
    }

    @Test
    public void job07_savePointSavesIntoASlot() throws Exception {
        // Standing at the save point's x makes FIRE act on it, opening screen 26; the left soft
        // key then leads to the slot list, 24.
        Object save = find(21);
        set(entity(0), "posX", get(save, "posX"));
        frames(2);
        key(FIRE);
        waitFor(26);
        frames(3);
        key(SOFT_LEFT);
        waitFor(24);
        set(game(), "slotIndex", 0);
        key(FIRE);
        // Slot 0's name is the same text that job13a expects after the continue screen lists the
        // slots.
        assertEquals("墓室通道", ((String[]) get(game(), "slotNames"))[0]);
        key(SOFT_RIGHT);
        waitFor(5);
    }

    @Test
    public void job08_smallMenuShopAnswersUnpaid() throws Exception {
        // The left soft key in play opens the small menu (3); its first entry is the shop.
        key(SOFT_LEFT);
        waitFor(3);
        frames(3);
        key(FIRE); // the SMS shop
        waitFor(40);
        frames(1);
        key(SOFT_LEFT); // buy souls
        waitFor(50);
        waitFor(40);
        // The shop answers unpaid, so the 100 souls are unchanged.
        assertEquals(100, money());
        key(SOFT_RIGHT);
        waitFor(3);
        key(SOFT_RIGHT);
        waitFor(5);
    }

    @Test
    public void job09_pauseMenuTradeAndItemList() throws Exception {
        // The right soft key in play opens the pause menu (18); RIGHT then FIRE opens the trade
        // screen (20).
        key(SOFT_RIGHT);
        waitFor(18);
        frames(3);
        key(RIGHT);
        key(FIRE);
        waitFor(20);
        frames(2);
        key(SOFT_LEFT); // open the trade dialog for row 0
        frames(4);
        key(SOFT_LEFT); // confirm one
        frames(3);
        // One of row 0 costs all 100 souls, leaving 0 and one item in the bag.
        assertEquals(0, money());
        Object bag = get(world(), "items");
        assertEquals(1, call(bag, "getCount", 0));
        frames(8);
        key(SOFT_RIGHT);
        waitFor(18);
        set(game(), "pauseMenuIndex", 0);
        key(FIRE);
        waitFor(19);
        frames(2);
        assertEquals(0, get(cls("com.obvilio.scene.Bag"), "count"));
        key(SOFT_RIGHT);
        waitFor(18);
    }

    @Test
    public void job10_mapShowsTheVisitedRoom() throws Exception {
        set(game(), "pauseMenuIndex", 2);
        key(FIRE);
        waitFor(21);
        // The map marks room 0 visited and has image 9 loaded for drawing.
        assertTrue(((boolean[]) get(game(), "unlocked"))[0]);
        assertNotNull(images()[9]);
        key(SOFT_RIGHT);
        waitFor(18);
        set(game(), "pauseMenuIndex", 3);
        key(FIRE);
        waitFor(5);
    }

    @Test
    public void job11_interruptionOpensTheSmallMenu() throws Exception {
        // Calling pauseApp, as the device does on an interruption, opens the small menu with the
        // cursor on entry 4.
        MIDletBridge.getMIDletAccess().pauseApp();
        frames(2);
        assertEquals(3, state());
        assertEquals(4, get(game(), "smallMenuIndex")); // on "return to game"
        key(FIRE);
        waitFor(5);
    }

    @Test
    public void job12_doorThenPuzzleSolvedByKeysOpensTheGate() throws Exception {
        placePlayer(306); // at the door to room 5
        key(FIRE);
        waitFor(4);
        // Screen 4 comes between the door and play in room 5.
        waitFor(5);
        assertEquals(5, get(cls("com.obvilio.scene.GameState"), "currentLevel"));
        placePlayer(120);
        frames(8);
        key(FIRE); // the cutscene's page, then the puzzle
        waitFor(30);
        frames(3);
        // DOWN, LEFT, UP solve this puzzle, with four frames each so every move settles.
        for (int code : new int[] {DOWN, LEFT, UP}) {
            key(code);
            frames(4);
        }
        waitFor(5);
        frames(10);
        // Mechanism.trigger writes objects[id] as mode != 0, so slot 3 true means the gate was
        // opened.
        assertTrue(((boolean[]) get(world(), "objects"))[3]); // the gate opened
    }

    @Test
    public void job13_spikesEndTheGameAndRightSoftKeyGoesToMenu() throws Exception {
        enter(0);
        // x 404 in room 0 is where the player dies, giving screen 8.
        placePlayer(404);
        waitFor(8);
        key(SOFT_LEFT); // continue: the load screen
        waitFor(22);
        key(SOFT_RIGHT); // back to the countdown
        waitFor(8);
        key(SOFT_RIGHT);
        waitFor(2);
    }

    @Test
    public void job13a_gameOverContinueListsTheSavedSlots() throws Exception {
        newGame();
        set(game(), "slotNames", new String[3]); // as at the start, before any load or save screen
        placePlayer(404);
        waitFor(8);
        key(SOFT_LEFT);
        waitFor(22);
        // The continue screen fills slotNames itself from what is stored, so job07's slot 0 shows
        // again.
        assertEquals("墓室通道", ((String[]) get(game(), "slotNames"))[0]);
        key(SOFT_RIGHT);
        waitFor(8);
        key(SOFT_RIGHT);
        waitFor(2);
    }

    @Test
    public void job14_loadingASlotStopsAtTheUnpaidGate() throws Exception {
        menu(1);
        waitFor(22);
        set(game(), "slotIndex", 0);
        key(FIRE);
        waitFor(50);
        waitFor(22);
        // Loading asks for payment first; unpaid, it returns to the slot list with hasSave false.
        assertFalse((Boolean) get(game(), "hasSave"));
    }

    @Test
    public void job15_fullVersionGateUnpaidEndsInTheMenu() throws Exception {
        newGame();
        enter(1);
        placePlayer(120);
        frames(8);
        key(FIRE);
        waitFor(50);
        waitFor(2);
        // Unpaid, byte 0 of the profile stays 0; RulesTest shows it becomes 1 when paid.
        assertEquals(0, ((byte[]) get(get(game(), "profileSlot"), "profile"))[0]);
    }

    @Test
    public void job16_endingWhenTheGateIsPaid() throws Exception {
        // answerPaid true makes every payment question come back paid; finally resets it so later
        // tests meet the unpaid path.
        call(cls("game.engine.core.task.GameThread"), "answerPaid", true);
        try {
            newGame();
            enter(1);
            placePlayer(120);
            frames(8);
            key(FIRE);
            waitFor(5);
            placePlayer(300);
            frames(8);
            key(FIRE);
            waitFor(35);
            key(SOFT_RIGHT);
            waitFor(2);
        } finally {
            call(cls("game.engine.core.task.GameThread"), "answerPaid", false);
        }
    }

    @Test
    public void job17_volumeBars() throws Exception {
        menu(3);
        waitFor(27);
        frames(1);
        set(game(), "volumeIndex", 0);
        key(RIGHT);
        key(RIGHT);
        key(SOFT_RIGHT);
        waitFor(2);
        // Two steps right from bar 0 leave the sound player's volume at 50.
        assertEquals(50, get(get(game(), "soundPlayer"), "volume"));
    }

    @Test
    public void job18_ratingSmsAnswersUnpaid() throws Exception {
        menu(5);
        waitFor(55);
        key(DOWN);
        assertEquals(2, get(game(), "ratingIndex"));
        key(SOFT_LEFT);
        waitFor(50);
        waitFor(55);
        key(SOFT_RIGHT);
        waitFor(2);
    }

    @Test
    public void job19_helpPagesAndAbout() throws Exception {
        menu(6);
        waitFor(10);
        // textParams[0] reads 12 on the help screen, and one RIGHT moves helpOffset to 8.
        assertEquals(12, ((int[]) get(cls("com.obvilio.scene.TombGame"), "textParams"))[0]);
        key(RIGHT);
        assertEquals(8, get(game(), "helpOffset"));
        key(SOFT_RIGHT);
        menu(7);
        waitFor(11);
        assertTrue(((String) get(game(), "helpText")).startsWith("圣灵古墓"));
        key(SOFT_RIGHT);
        waitFor(2);
    }

    @Test
    public void job20_moreGamesAndGuideKeepTheGameOnWhenRefused() throws Exception {
        menu(2);
        frames(3);
        menu(4);
        frames(3);
        // Refusing both entries keeps the game on the main menu.
        assertEquals(2, state());
    }

    @Test
    public void job21_quitAsksThenShowsMoreGames() throws Exception {
        menu(8);
        waitFor(28);
        frames(2);
        key(SOFT_RIGHT);
        waitFor(2);
        menu(8);
        waitFor(28);
        frames(2);
        key(SOFT_LEFT);
        // Screen 100 follows a yes to the quit question.
        waitFor(100);
        set(game(), "screenState", 2); // its right soft key would end the MIDlet
    }
}
