package com.obvilio;

import static com.obvilio.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Each job of the game from the MIDlet's start in a headless MicroEmulator, by keys, in the order
 * of play: menus, the hall (scene 0), the living room (scene 20), the end of the case.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

    /**
     * Game.start returns at once when an emulator is already up, so GameRulesTest and these jobs
     * share one MIDlet in one JVM.
     */
    @BeforeClass
    public static void boot() throws Exception {
        // Blocks until the emulator shows a current displayable, or about ten seconds have passed.
        start();
    }

    static Object screenClass(String field) throws Exception {
        // Passing the Class itself makes Game.get read the field with a null instance, so only
        // static fields of GameScreen can be read here.
        return get(cls("com.obvilio.game.GameScreen"), field);
    }

    static Object sceneClass(String field) throws Exception {
        // The scene's shared state (lives, entryIndex, sprites, lines) is static, so it is read
        // from the class rather than from the overlay object.
        return get(cls("com.obvilio.game.GameScene"), field);
    }

    /** Byte i of the store's first record (0 sound, 1 scene, 3 trust, 4 task, 5-8 purchases). */
    static int record(int i) throws Exception {
        // The byte index comes first and the record number second. job04 expects -1 in byte 0, so
        // values come back signed.
        return (Integer) call(get(screen(), "rs"), "getValue", i, 1);
    }

    static int saveStatus() throws Exception {
        // Reads an int at offset 81 of the same record. Both autosave jobs, job10 and job16,
        // expect 2 here.
        return (Integer) call(get(screen(), "rs"), "readInt", 81, 1);
    }

    static Object hero() throws Exception {
        return get(scene(), "player");
    }

    /** The sprite of a class in the scene: 1 the partner, 2/3 characters, 14 door, 19 gate. */
    static Object sprite(int type) throws Exception {
        // The static sprite table may hold null slots, so they are skipped. The first sprite of
        // the type wins. A missing one fails at once instead of letting a later until run out its
        // 15 s.
        for (Object s : (Object[]) sceneClass("sprites")) {
            if (s != null && (Integer) get(s, "typeId") == type) {
                return s;
            }
        }
        throw new AssertionError("no sprite " + type);
    }

    static int x(Object s) throws Exception {
        // World coordinates are 10-bit fixed point, so the shift gives whole pixels: 24576 >> 10
        // is 24.
        return (Integer) get(s, "worldX") >> 10;
    }

    static int y(Object s) throws Exception {
        return (Integer) get(s, "worldY") >> 10;
    }

    static boolean clue(int i) throws Exception {
        // A clue counts as held when its flag in LevelTable.selectedFlags is set.
        return ((boolean[]) get(cls("com.obvilio.game.LevelTable"), "selectedFlags"))[i];
    }

    /** Picks a main menu item by the up and down keys and fire. */
    static void choose(int item) throws Exception {
        // Keys are sent only once menuStep reaches 3; presses that arrive earlier would not move
        // gmMenuStep.
        waitMenu(2);
        until(() -> (Integer) get(screen(), "menuStep") == 3);
        // gmMenuStep is read again after each press, so the cursor walks one item per key. From
        // item 0, choosing 3 sends DOWN three times, then fire.
        while ((Integer) get(screen(), "gmMenuStep") != item) {
            key((Integer) get(screen(), "gmMenuStep") < item ? DOWN : UP);
        }
        key(FIRE);
    }

    /** Queues a key without holding it, as dialogue reads it, so play does not see it held. */
    static void tap(int code) throws Exception {
        // A hold of 0 ms still queues the key in Frame's ring, while keyState clears right after,
        // so the scene's movement code never sees a held key.
        press(code, 0);
    }

    /** Whether the dialogue line is typed out. */
    static boolean typed() throws Exception {
        // lines is null while no dialogue is loaded. Typed means pendingLine has reached the last
        // index; with three lines that is pendingLine >= 2.
        return sceneClass("lines") != null
                && (Integer) get(scene(), "pendingLine") >= ((String[]) sceneClass("lines")).length - 1;
    }

    /** Pages dialogue lines, each once it is typed out, until the condition holds. */
    static void pageUntil(Callable<Boolean> done) throws Exception {
        until(() -> {
            // Fire is tapped only when the line is fully typed and the condition still fails. This
            // avoids skipping a page mid-typing and avoids sending an extra fire once the target
            // state is reached.
            if (!done.call() && typed()) {
                tap(FIRE);
            }
            // The 15 s limit of until covers the whole exchange, not each page.
            return done.call();
        });
    }

    /** Walks up to a character until it shows the talk icon, then talks. */
    static void talkTo(int type) throws Exception {
        Object c = sprite(type);
        // The walking direction is chosen once, from the starting positions. Walking stops when
        // the hero is within 6 px of the character on x.
        holdUntil(x(hero()) < x(c) ? RIGHT : LEFT, () -> Math.abs(x(hero()) - x(c)) < 6);
        // Holding UP brings the hero close until the character's phase turns 1, the talk icon.
        // Only then does fire start the dialogue, state 2.
        holdUntil(UP, () -> (Integer) get(c, "phase") == 1);
        key(FIRE);
        until(() -> sceneState() == 2);
    }

    @Test
    public void job01_splashSoundPromptLoadingIntroTitle() throws Exception {
        // Menu 14 is answered with the left soft key, which stores 1 in byte 0. Menu 25 then shows
        // that levelData and the saves table are loaded.
        waitMenu(14);
        key(SOFT_LEFT);
        assertEquals(1, record(0));
        waitMenu(25);
        assertEquals(4, ((int[][]) screenClass("levelData"))[9].length);
        assertNotNull(screenClass("saves"));
        key(FIRE);
        // Two fire presses step through the title screen: the first only after titleStep reaches
        // 8, the second to reach the main menu.
        until(() -> menu() == 32 && (Integer) get(screen(), "titleStep") == 8);
        key(FIRE);
        waitMenu(2);
    }

    @Test
    public void job02_continueWithoutSaveSaysSo() throws Exception {
        // With no save yet, Continue shows menu 27, and the right soft key closes it.
        choose(1);
        waitMenu(27);
        key(SOFT_RIGHT);
        waitMenu(2);
    }

    @Test
    public void job03_gameCentreLinkStaysInTheMenu() throws Exception {
        Object midlet = get(canvas(), "midlet");
        // The property comes from the JAD that Game.start passes to the emulator. Choosing item 2
        // must leave the main menu in place half a second later.
        assertEquals("http://game-center.example/", call(midlet, "getAppProperty", "QQGameUrl"));
        choose(2);
        Thread.sleep(500);
        assertEquals(2, menu());
    }

    @Test
    public void job04_volumeSetsLevelOrSilence() throws Exception {
        choose(3);
        waitMenu(23);
        // In menu 23, two DOWNs and fire set the player's volume to 20 while byte 0 stays 1. One
        // more DOWN and fire store -1 in byte 0.
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertEquals(20, get(screenClass("sp"), "volume"));
        assertEquals(1, record(0));
        key(DOWN);
        key(FIRE);
        assertEquals(-1, record(0));
        key(SOFT_RIGHT);
        waitMenu(2);
    }

    @Test
    public void job05_helpPages() throws Exception {
        choose(4);
        waitMenu(10);
        // The first help layout value and the jx of 6 after the left soft key pin how the help
        // pages open and turn.
        assertEquals(10, ((int[]) screenClass("helpLayout"))[0]);
        key(SOFT_LEFT);
        assertEquals(6, get(screen(), "jx"));
        key(SOFT_RIGHT);
        waitMenu(2);
    }

    @Test
    public void job06_about() throws Exception {
        choose(5);
        waitMenu(11);
        // The about text must carry the same version string that GameRulesTest reads from the
        // string pack.
        assertTrue(((String) get(screen(), "helpText")).contains("\u7248\u672c 0.9"));
        key(SOFT_RIGHT);
        waitMenu(2);
    }

    @Test
    public void job07_newGameTellsTheStoryThenPlays() throws Exception {
        choose(0);
        waitMenu(31);
        // With no save, New Game goes straight to the story, menu 31. It is paged until storyStep
        // reaches 3, and then play, menu 5, starts at scene 0 with two lives.
        pageUntil(() -> (Integer) get(screen(), "storyStep") >= 3);
        waitMenu(5);
        assertEquals(0, screenClass("save"));
        assertEquals(2, sceneClass("lives"));
        assertTrue((Boolean) call(sprite(1), "hasEffect"));
    }

    @Test
    public void job07a_clueListWithNoClueHeldOpensEmpty() throws Exception {
        // Item 2 of the in-game menu, state 7, opens the clue list in box mode 1. With no clue
        // held, listA starts with -1.
        until(() -> sceneState() == 0);
        key(SOFT_RIGHT);
        until(() -> sceneState() == 7);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        until(() -> sceneState() == 5 && (Integer) get(scene(), "boxMode") == 1);
        assertEquals(-1, ((int[]) get(scene(), "listA"))[0]);
        key(SOFT_RIGHT);
        until(() -> sceneState() == 7);
        // The two UPs put the menu cursor back on the first item, because job13 and job14 count
        // their DOWN presses from there.
        key(UP);
        key(UP);
        key(SOFT_RIGHT);
        until(() -> sceneState() == 0);
        assertEquals(5, menu());
    }

    @Test
    public void job08_walkWithThePartnerFollowing() throws Exception {
        until(() -> sceneState() == 0);
        int heroX = x(hero()), partnerX = x(sprite(1));
        // After the hero has gone 60 px left, the partner must have trailed more than 30 px within
        // 1.5 s.
        holdUntil(LEFT, () -> x(hero()) <= heroX - 60);
        Thread.sleep(1500);
        assertTrue(x(sprite(1)) < partnerX - 30);
        // Two more LEFT presses at x 24 must not move the hero, which shows the left wall.
        holdUntil(LEFT, () -> x(hero()) <= 24);
        key(LEFT);
        key(LEFT);
        assertEquals("the wall stops the hero", 24, x(hero()));
    }

    @Test
    public void job09_areaTriggerAsksAndTheChoiceBranches() throws Exception {
        // Walking up runs into an area trigger that opens dialogue at entry 1. Its dialogPhase 3
        // is a choice.
        holdUntil(UP, () -> sceneState() == 2);
        assertEquals(1, sceneClass("entryIndex"));
        pageUntil(() -> (Integer) get(scene(), "dialogPhase") == 3);
        // DOWN and fire take the second choice to entry 4, which pages back to entry 1. Fire on
        // the first choice then leads to entry 3, which grants clue 1; STAR closes the dialogue.
        key(DOWN);
        key(FIRE);
        until(() -> (Integer) sceneClass("entryIndex") == 4);
        pageUntil(() -> (Integer) sceneClass("entryIndex") == 1);
        pageUntil(() -> (Integer) get(scene(), "dialogPhase") == 3);
        key(FIRE);
        until(() -> (Integer) sceneClass("entryIndex") == 3);
        pageUntil(() -> clue(1));
        key(STAR);
        until(() -> sceneState() == 0);
    }

    @Test
    public void job10_talkGivesClueAndTaskWithAutosave() throws Exception {
        // Character 2 opens entry 0 and grants clue 0. The dialogue then ends in the task list,
        // state 3, after an autosave: checkpoint 0, save status 2 and task byte 0.
        talkTo(2);
        assertEquals(0, sceneClass("entryIndex"));
        pageUntil(() -> clue(0));
        key(STAR);
        pageUntil(() -> sceneState() == 3);
        assertEquals(0, get(screen(), "checkpoint"));
        assertEquals(2, saveStatus());
        assertEquals(0, record(4));
        key(SOFT_RIGHT);
        until(() -> sceneState() == 0);
    }

    @Test
    public void job11_slidingGateOpensOnTouch() throws Exception {
        Object gate = sprite(19);
        int closedX = x(gate);
        // The hero stops 24 px short of the gate's closed x. Holding DOWN then touches the gate
        // until the first openedGates slot is set.
        holdUntil(RIGHT, () -> x(hero()) >= closedX - 24);
        holdUntil(DOWN, () -> ((int[]) sceneClass("openedGates"))[0] != 0);
        until(() -> (Boolean) get(gate, "pausing"));
        // The gate slides 44 px left and then pauses.
        assertEquals(closedX - 44, x(gate));
    }

    @Test
    public void job12_inGameMenuPurchaseIsAnsweredUnpaid() throws Exception {
        key(SOFT_RIGHT);
        until(() -> sceneState() == 7);
        // Fire on the first in-game menu item opens the shop, menu 36, and the left soft key buys.
        // payResult 7 with purchase byte 8 still 0 is the unpaid answer.
        key(FIRE);
        waitMenu(36);
        key(SOFT_LEFT);
        until(() -> (Integer) get(screen(), "shopStep") == 5);
        assertEquals(7, get(screen(), "payResult"));
        assertEquals(0, record(8));
        key(SOFT_RIGHT);
        // Leaving the shop returns to play, menu 5, with the scene still in its in-game menu,
        // state 7.
        waitMenu(5);
        assertEquals("back in the in-game menu", 7, sceneState());
        key(SOFT_RIGHT);
        until(() -> sceneState() == 0);
    }

    @Test
    public void job13_clueAndItemLists() throws Exception {
        key(SOFT_RIGHT);
        until(() -> sceneState() == 7);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        until(() -> sceneState() == 5);
        // The lists fill in asynchronously, so the test waits until the second slot shows clue 1.
        // The clues from job10 and job09 then sit in slots 0 and 1.
        until(() -> get(scene(), "listA") != null && ((int[]) get(scene(), "listA"))[1] == 1);
        assertEquals(0, ((int[]) get(scene(), "listA"))[0]);
        key(SOFT_RIGHT);
        until(() -> sceneState() == 7);
        // One more DOWN, from item 2 to item 3, opens the item list, state 8, which is read from
        // listB.
        key(DOWN);
        key(FIRE);
        until(() -> sceneState() == 8);
        until(() -> get(scene(), "listB") != null && ((int[]) get(scene(), "listB"))[1] == 1);
        key(SOFT_RIGHT);
        until(() -> sceneState() == 7);
    }

    @Test
    public void job14_taskHint() throws Exception {
        // The cursor still stands on item 3 from job13, so one DOWN selects the task hint, state
        // 3. Its first line must be the task text that job10 set.
        key(DOWN);
        key(FIRE);
        until(() -> sceneState() == 3 && get(scene(), "taskLines") != null);
        assertEquals("\u5230\u5ba2\u5385\u627e\u5434\u826f\u5bf9\u8d28", ((String[]) get(scene(), "taskLines"))[0]);
        key(SOFT_RIGHT);
        until(() -> sceneState() == 7);
        key(SOFT_RIGHT);
        until(() -> sceneState() == 0);
    }

    @Test
    public void job15_pauseMenuReturnsToPlay() throws Exception {
        // In play, the left soft key opens the pause menu, menu 3, and fire on its first item
        // returns to play.
        key(SOFT_LEFT);
        waitMenu(3);
        key(FIRE);
        waitMenu(5);
    }

    @Test
    public void job16_doorLeadsToTheSecondSceneAndSaves() throws Exception {
        Object door = sprite(14);
        // The hero walks up to y 130, then left to the door's x. Holding UP there turns the door's
        // stateStep to 1 before fire opens its dialogue.
        holdUntil(UP, () -> y(hero()) <= 130);
        holdUntil(LEFT, () -> x(hero()) <= x(door));
        holdUntil(UP, () -> (Integer) get(door, "stateStep") == 1);
        key(FIRE);
        until(() -> sceneState() == 2);
        // Paging ends in play in the second scene, 20. The scene number is stored in byte 1
        // together with a fresh autosave.
        pageUntil(() -> menu() == 5 && (Integer) screenClass("save") == 20);
        assertEquals(20, record(1));
        assertEquals(2, saveStatus());
    }

    @Test
    public void job17_pauseToMenuSavesAndContinueRestores() throws Exception {
        until(() -> sceneState() == 0);
        // The hero is moved off the spawn point and the partner is given frame flags of its own,
        // so a restore that merely resets them would be caught.
        holdUntil(LEFT, () -> x(hero()) <= 90);
        int heroY = y(hero());
        holdUntil(UP, () -> y(hero()) < heroY);
        call(sprite(1), "applyFlags", -2147483647);
        int heroX = x(hero());
        key(SOFT_LEFT);
        waitMenu(3);
        // The fourth pause item returns to the main menu, menu 2. Continue must then restore scene
        // 20, the hero's x, its facing flags of 2 and the partner's exact flags.
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitMenu(2);
        choose(1);
        until(() -> menu() == 5 && sceneState() == 0);
        assertEquals(20, screenClass("save"));
        assertEquals(heroX, x(hero()));
        assertEquals("the hero keeps its facing", 2, get(hero(), "frameFlags"));
        assertEquals("the partner gets its own", -2147483647, get(sprite(1), "frameFlags"));
    }

    /** Talks to the suspect and waits for the testimony's keys. */
    static void testimony() throws Exception {
        talkTo(3);
        // The 300 ms pause and boxReady both have to pass before KEY7 or KEY9 can be read by the
        // testimony.
        until(() -> typed());
        Thread.sleep(300);
        until(() -> (Boolean) get(scene(), "boxReady"));
    }

    /** Talks to the suspect and presents the clue at that place in the clue list. */
    static void present(int place) throws Exception {
        testimony();
        // KEY9 opens the present box, dialogPhase 4. Each LEFT moves one place in the clue list,
        // and the loop waits for boxMode 1 again before the next press. place 1 is therefore the
        // second clue.
        key(KEY9);
        until(() -> (Integer) get(scene(), "dialogPhase") == 4 && (Integer) get(scene(), "boxMode") == 1);
        for (int i = 0; i < place; i++) {
            key(LEFT);
            until(() -> (Integer) get(scene(), "boxMode") == 1);
        }
        key(FIRE);
    }

    @Test
    public void job18_testimonyPressBranch() throws Exception {
        testimony();
        // The suspect's entry is of kind 2, testimony. KEY7 presses it and moves to entry 8.
        assertEquals(2, sceneClass("entryKind"));
        key(KEY7);
        until(() -> (Integer) sceneClass("entryIndex") == 8);
        pageUntil(() -> sceneState() == 0);
    }

    @Test
    public void job19_presentingTheWrongClueCostsTrust() throws Exception {
        assertEquals(2, sceneClass("lives"));
        // Presenting place 1 leads to entry 10 and takes one life, 2 to 1.
        present(1);
        until(() -> (Integer) sceneClass("entryIndex") == 10);
        assertEquals(1, sceneClass("lives"));
        pageUntil(() -> sceneState() == 0);
    }

    @Test
    public void job20_trustAtZeroOffersRevivalThenGameOver() throws Exception {
        // A second wrong clue brings lives to 0, which opens the shop, menu 36, with payType 3.
        // Unpaid, it leads to menu 8 and then back to the main menu.
        present(1);
        waitMenu(36);
        assertEquals(0, sceneClass("lives"));
        assertEquals(3, get(screen(), "payType"));
        key(SOFT_LEFT);
        until(() -> (Integer) get(screen(), "shopStep") == 5);
        key(SOFT_RIGHT);
        waitMenu(8);
        key(SOFT_RIGHT);
        waitMenu(2);
    }

    /** Continues the save, presents the right clue and pages the case to the story-unlock prompt. */
    static void storyGate() throws Exception {
        // The save from job17 is continued, and place 0 holds the right clue, entry 9. The task
        // list then reaches taskPhase 2 at checkpoint 9. Closing it opens the shop with payType 1,
        // and the left soft key buys.
        choose(1);
        until(() -> menu() == 5 && sceneState() == 0);
        present(0);
        until(() -> (Integer) sceneClass("entryIndex") == 9);
        pageUntil(() -> sceneState() == 3 && (Integer) get(scene(), "taskPhase") == 2);
        assertEquals(9, get(screen(), "checkpoint"));
        key(SOFT_RIGHT);
        waitMenu(36);
        assertEquals(1, get(screen(), "payType"));
        key(SOFT_LEFT);
        until(() -> (Integer) get(screen(), "shopStep") == 5);
    }

    @Test
    public void job21_storyGateAtTaskNineStaysLockedUnpaidAndOpensPaid() throws Exception {
        // The first pass runs unpaid: payResult 7 and byte 6 stays 0.
        storyGate();
        assertEquals(7, get(screen(), "payResult"));
        key(SOFT_RIGHT);
        waitMenu(2);
        assertEquals(0, record(6));
        Class<?> billing = cls("billing.sdk.core.PurchaseHelper");
        // setPaid is set on the static billing helper and reset in finally, so a failing second
        // pass cannot leave later jobs paid.
        call(billing, "setPaid", true);
        try {
            storyGate();
        } finally {
            call(billing, "setPaid", false);
        }
        // Paid, the answer is 6 and byte 6 turns 1. The right soft key then returns to play.
        assertEquals(6, get(screen(), "payResult"));
        assertEquals(1, record(6));
        key(SOFT_RIGHT);
        until(() -> menu() == 5 && sceneState() == 0);
    }

    @Test
    public void job22_theConfessionEndsTheCase() throws Exception {
        talkTo(3);
        assertEquals(11, sceneClass("entryIndex"));
        // Either menu 34 or menu 21 may be reached first by paging. The test then waits for 21 and
        // pages its story to step 4.
        pageUntil(() -> menu() == 34 || menu() == 21);
        waitMenu(21);
        pageUntil(() -> (Integer) get(screen(), "storyStep") == 4);
        key(SOFT_RIGHT);
        waitMenu(2);
    }

    @Test
    public void job23_newGameAsksBeforeOverwritingTheSave() throws Exception {
        // A save now exists, so New Game asks first, menu 15. The right soft key declines and
        // keeps the save.
        choose(0);
        waitMenu(15);
        key(SOFT_RIGHT);
        waitMenu(2);
    }
}
