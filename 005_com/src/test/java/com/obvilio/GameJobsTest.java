/*
 * Drives one running MIDlet through the whole game by key presses, as a player would, and checks
 * each screen's fields by reflection. NAME_ASCENDING runs the tests in name order, so a11_ runs
 * before a11a_, which runs before a12_. Each test starts on the screen the test before it left.
 * Game's static display and loader are shared by every test. The helpers below move between the
 * map screen (state 20, as menu and enterLevel wait for it) and a level in play (state 8): menu
 * picks a map entry, enterLevel saves and enters a level, and toMap returns from a level.
 */
package com.obvilio;

import static com.obvilio.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Each job, in the order a player meets them, from the MIDlet's start by keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

    /**
     * start returns at once when the display is already set, so the emulator boots at most once
     * per JVM; the first call waits until the game itself reaches state 14.
     */
    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    /**
     * No key has been pressed yet, so these checks see the state that start() waited for.
     */
    @Test
    public void a01_guardSplashAndLogosLeadToTheSoundPrompt() {
        // the guard splash was painted its frames, so the checks it seals pass
        assertEquals(1, num(main(), "unlockLevel"));
        // Both slot checks are read through call, which finds the first declared method with that
        // name and no parameters.
        assertFalse((Boolean) call(main(), "checkSlot0"));
        assertFalse((Boolean) call(main(), "checkSlot13"));
        assertEquals(4, num(canvas(), "stage"));
        assertEquals(14, state());
    }

    @Test
    public void a02_soundPromptRightKeyTurnsSoundOn() throws Exception {
        // key waits 270 ms in all, long enough for the 100 ms repaint loop to handle the press, so
        // the state can be read right after it.
        key(SOFT_RIGHT);
        assertEquals(2, state());
        assertTrue(flag(main(), "soundOn"));
    }

    @Test
    public void a03_titleIntroSkipsWithFiveAndTheCarouselTurns() throws Exception {
        // The renderer is read once; the lambdas below reuse it, so it must stay the same object
        // while the carousel turns.
        Object r = renderer();
        assertFalse(flag(r, "introFinished"));
        key(FIRE);
        // This is the same gate pickTitle waits on before it turns the carousel: the intro is done
        // and the frame count is past 14.
        waitFor(() -> flag(r, "introFinished") && num(main(), "frame") > 14, 5000);
        key(RIGHT);
        waitFor(() -> state() == 2, 5000);
        // RIGHT from entry 0 gives entry 1, and LEFT brings it back to 0, so later tests call
        // pickTitle from entry 0.
        assertEquals(1, num(r, "chapterIndex"));
        key(LEFT);
        waitFor(() -> state() == 2, 5000);
        assertEquals(0, num(r, "chapterIndex"));
    }

    @Test
    public void a04_continueWithoutSaveSaysSo() throws Exception {
        pickTitle(1);
        // No record has been saved yet at this point, so picking continue leads to state 15 rather
        // than loading a game.
        waitFor(() -> state() == 15, 5000);
        key(SOFT_LEFT);
        assertEquals(2, state());
    }

    @Test
    public void a05_storyPagesTurnAndReturn() throws Exception {
        pickTitle(3);
        waitFor(() -> state() == 5, 5000);
        String text = (String) get(renderer(), "textBuffer");
        assertTrue(text.startsWith("巫妖王"));
        key(SOFT_RIGHT);
        // The first SOFT_RIGHT moves the text offset to 4, and the second brings it back to 0, so
        // the story shown here turns through two pages.
        assertEquals(4, num(renderer(), "textOffset"));
        key(SOFT_RIGHT);
        assertEquals(0, num(renderer(), "textOffset"));
        key(SOFT_LEFT);
        assertEquals(2, state());
    }

    @Test
    public void a06_guidePagesShowTheKeys() throws Exception {
        pickTitle(4);
        waitFor(() -> state() == 6, 5000);
        assertTrue(((String) get(renderer(), "textBuffer")).contains("5：攻击"));
        key(SOFT_LEFT);
        assertEquals(2, state());
    }

    @Test
    public void a07_volumeSliderSetsTheSound() throws Exception {
        pickTitle(2);
        waitFor(() -> state() == 17, 5000);
        // Six LEFT presses put the slider at its floor from wherever it started; the assert of 0
        // expects it to stop there rather than wrap around.
        for (int i = 0; i < 6; i++) {
            key(LEFT);
        }
        assertEquals(0, num(main(), "volumeLevel"));
        key(RIGHT);
        key(RIGHT);
        assertEquals(2, num(main(), "volumeLevel"));
        key(FIRE);
        waitFor(() -> state() == 2, 5000);
        assertTrue(flag(main(), "soundOn"));
        // Slider level 2, after the two RIGHT presses, is expected to give the audio player a
        // volume of 40.
        assertEquals(40, num(get(main(), "audioPlayer"), "volume"));
    }

    @Test
    public void a08_newGameStartsTheFirstLevelAndSaves() throws Exception {
        pickTitle(0);
        // Loading the first level can take a while, hence the 20 s limit. hasSavedData is called
        // on the SaveStore class, as a static method.
        waitFor(() -> state() == 8, 20000);
        assertEquals(0, num(main(), "currentLevel"));
        assertTrue((Boolean) call(cls("ui.SaveStore"), "hasSavedData"));
        assertEquals(1, num(player(), "heroLevel"));
    }

    @Test
    public void a09_cutsceneWalksTheHeroAndFiveAdvancesTheDialogue() throws Exception {
        // The Stage instance is captured once, and its waitingInput flag signals that the dialogue
        // is waiting for FIRE.
        Object stage = get(cls("sprite.Stage"), "instance");
        waitFor(() -> flag(stage, "waitingInput"), 10000);
        assertTrue(flag(cls("sprite.Stage"), "inCutscene"));
        // The hero has to have been walked past x 40 by the cutscene, without any key press.
        assertTrue(px(player(), "posX") > 40);
        assertEquals("亡灵就在前方。", get(cls("ui.MessagePanel"), "messageText"));
        // Each FIRE advances one dialogue line; the second FIRE ends the cutscene.
        key(FIRE);
        waitFor(() -> "消灭它们，去找你的命运。".equals(get(cls("ui.MessagePanel"), "messageText")), 5000);
        assertEquals("先知", get(cls("ui.MessagePanel"), "nameText"));
        key(FIRE);
        waitFor(() -> !flag(cls("sprite.Stage"), "inCutscene"), 5000);
    }

    @Test
    public void a10_walkAttackAndComboKillAMonsterForExperience() throws Exception {
        // The 500 ms pause lets the level settle after the hero becomes able to act, before the
        // hero's position is taken.
        waitFor(() -> canAct(), 5000);
        Thread.sleep(500);
        int x = px(player(), "posX");
        hold(RIGHT, 400);
        assertTrue(px(player(), "posX") > x);
        // a sturdier monster, so that it stands through a whole chain of swings
        set(actor(1), "hitCount", 100);
        // the combo: fire pressed again during a swing that hit chains the next swing, which
        // sets the hero's charging step; watched the whole fight, also between the fight's swings
        boolean[] chained = {false};
        // The charging flag can be set and cleared between two of fight's polls, so a separate
        // thread samples it every 10 ms. The one-element array lets the lambda write the result.
        Thread watch = new Thread(() -> {
            while (actor(1) != null && !chained[0]) {
                chained[0] = flag(player(), "charging");
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        watch.start();
        fight(1);
        // interrupt ends the sleep, and join both waits for the thread and makes its write to
        // chained[0] visible to the assert below.
        watch.interrupt();
        watch.join();
        assertTrue(chained[0]);
        // hitCount2 is where gainExp adds experience, as RulesTest shows.
        assertTrue(num(player(), "hitCount2") > 0);
    }

    @Test
    public void a11_pickUpsAndLevelUp() throws Exception {
        // The maximum hit points and gold (stats[0]) are taken before the two kills, which
        // together must raise the hero to level 2.
        int hp = num(player(), "maxCharge");
        int gold = ((int[]) get(player(), "stats"))[0];
        fight(2);
        fight(3);
        assertEquals(2, num(player(), "heroLevel"));
        assertTrue(num(player(), "maxCharge") > hp);
        // At most three potions (type 42) are collected. Each wait ends once the item just walked
        // to is no longer the first attached one of its type.
        for (int i = 0; i < 3; i++) {
            Object item = item(42);
            if (item == null) {
                break;
            }
            walkTo(px(item, "posX"), px(item, "posY"));
            waitFor(() -> item(42) != item, 5000);
        }
        // The expected gold is exactly 100 more than before.
        assertEquals(gold + 100, ((int[]) get(player(), "stats"))[0]);
        assertNotNull(at(get(player(), "talismans"), 1));
    }

    @Test
    public void a11a_heroFallingBesideTheMapEdgeStillLands() throws Exception {
        waitFor(() -> canAct() && num(player(), "actionState") == 0, 10000);
        Object p = player();
        int ground = num(p, "homeY");
        // callSerially runs the setup on the display's thread, so all six fields change between
        // two frames and no frame sees only some of them. Positions are fixed point with 10
        // fraction bits: 20 << 10 is 20480, which px reads as 20 px. The hero is put 20 px above
        // its ground, near the left edge, moving left at -4096 (4 px in these units).
        display.getDisplay().callSerially(() -> {
            set(p, "locked", true);
            set(p, "stepY", 2048);
            set(p, "nextVelY", 0);
            set(p, "nextVelX", -4096);
            set(p, "posX", 20 << 10);
            set(p, "posY", ground - (20 << 10));
        });
        waitFor(() -> !flag(p, "locked"), 5000);
        // locked turns false when the hero lands; it must come down exactly on its ground height.
        assertEquals(ground, num(p, "posY"));
    }

    @Test
    public void a12_spellsCycleAndCast() throws Exception {
        waitFor(() -> canAct() && num(player(), "actionState") == 0, 10000);
        int spell = num(player(), "level");
        // '1' is sent as key code 49. It changes the selected spell, which is held in the field
        // named level.
        key('1');
        waitFor(() -> num(player(), "level") != spell, 2000);
        int mp = num(player(), "stamina");
        key('3');
        // Casting with '3' must lower stamina and then reach action 5.
        waitFor(() -> num(player(), "stamina") < mp, 2000);
        waitFor(() -> num(player(), "actionState") == 5, 2000);
    }

    @Test
    public void a13_characterMenuShowsAttributesEquipmentSpellsAndObjectives() throws Exception {
        waitFor(() -> num(player(), "actionState") == 0, 10000);
        // SOFT_LEFT opens the game menu and FIRE opens the character screen (state 4). Each
        // SOFT_RIGHT moves to the next sub-screen, 1 to 2 to 3.
        key(SOFT_LEFT);
        assertTrue(flag(main(), "gameMenuOpen"));
        key(FIRE);
        assertEquals(4, state());
        assertEquals(1, num(renderer(), "subScreen"));
        key(SOFT_RIGHT);
        assertEquals(2, num(renderer(), "subScreen"));
        key(SOFT_RIGHT);
        assertEquals(3, num(renderer(), "subScreen"));
        // Here SOFT_LEFT returns to play (state 8) with the game menu still open; three DOWN
        // presses and FIRE then open sub-screen 4.
        key(SOFT_LEFT);
        assertEquals(8, state());
        for (int i = 0; i < 3; i++) {
            key(DOWN);
        }
        key(FIRE);
        assertEquals(4, num(renderer(), "subScreen"));
        assertEquals("无", ((String[]) get(renderer(), "bossInfo"))[0]);
        // The first SOFT_LEFT leaves sub-screen 4 and the second closes the menu.
        key(SOFT_LEFT);
        key(SOFT_LEFT);
        assertFalse(flag(main(), "gameMenuOpen"));
    }

    @Test
    public void a14_pauseMenuSoundHelpAndContinue() throws Exception {
        // SOFT_RIGHT opens the pause menu, and one DOWN plus FIRE picks the sound screen (17).
        key(SOFT_RIGHT);
        assertEquals(4, num(renderer(), "menuBase"));
        key(DOWN);
        key(FIRE);
        assertEquals(17, state());
        key(FIRE);
        waitFor(() -> state() == 8, 2000);
        assertTrue(flag(main(), "gameMenuOpen"));
        // After the sound screen the cursor is expected to keep its place, so two more DOWN
        // presses reach help (state 5).
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertEquals(5, state());
        assertTrue(((String) get(renderer(), "textBuffer")).contains("5：攻击"));
        key(SOFT_LEFT);
        assertEquals(8, state());
        key(FIRE);
        assertFalse(flag(main(), "gameMenuOpen"));
    }

    @Test
    public void a15_bossDropEquippedWithSevenThenTheLevelEndsOnTheMap() throws Exception {
        // fight(4) kills the boss, which drops an item of type 38. The item is walked to only once
        // its spawnTimer has run out.
        int attack = num(player(), "attack");
        fight(4);
        Object item = item(38);
        assertNotNull(item);
        waitFor(() -> num(item, "spawnTimer") <= 0, 5000);
        walkTo(px(item, "posX"), px(item, "posY"));
        // Touching the item sets it as pendingSet, and '7' equips it into the set slot given by
        // its category.
        waitFor(() -> get(player(), "pendingSet") == item, 3000);
        key('7');
        assertTrue(flag(at(get(player(), "sets"), num(item, "category")), "equipped"));
        assertTrue(num(player(), "attack") > attack);
        waitFor(() -> state() == 20, 30000);
        assertEquals(1, num(main(), "currentLevel"));
        // Byte 34 of the save record holds the level, as RulesTest checks, so the level just
        // reached is saved.
        assertEquals(1, savedLevelByte());
    }

    @Test
    public void a16_shopSellsForGold() throws Exception {
        menu(1);
        waitFor(() -> state() == 19, 3000);
        int gold = ((int[]) get(player(), "stats"))[0];
        // The first FIRE opens the buy screen (21), and the second FIRE, 800 ms later, must take
        // exactly 100 gold.
        key(FIRE);
        assertEquals(21, state());
        Thread.sleep(800);
        key(FIRE);
        waitFor(() -> ((int[]) get(player(), "stats"))[0] == gold - 100, 5000);
        waitFor(() -> state() == 19, 3000);
        key(SOFT_LEFT);
        assertEquals(20, state());
    }

    @Test
    public void a17_arenaFightReturnsToTheStoryLevel() throws Exception {
        menu(2);
        waitFor(() -> state() == 8, 20000);
        // The arena is level 19, and savedLevel keeps level 1 so that the game can return there.
        assertEquals(19, num(main(), "currentLevel"));
        assertEquals(1, num(main(), "savedLevel"));
        fight(2);
        waitFor(() -> state() == 20, 30000);
        assertEquals(1, num(main(), "currentLevel"));
    }

    @Test
    public void a18_timedObjectiveRunsOutIntoMissionFailedAndRetry() throws Exception {
        enterLevel(2);
        Object controller = get(cls("sprite.Stage"), "controller");
        // The controller's countdown must start before it runs out into mission failed (state 9);
        // FIRE then retries the same level with the hero alive.
        waitFor(() -> (Integer) call(controller, "getCountdown") > 0, 5000);
        waitFor(() -> state() == 9, 30000);
        key(FIRE);
        waitFor(() -> state() == 8, 20000);
        assertEquals(2, num(main(), "currentLevel"));
        assertTrue(num(player(), "hitCount") > 0);
    }

    @Test
    public void a19_wavesComeWhileTheCountdownRuns() throws Exception {
        // a18 leaves the hero inside level 2, so toMap goes back first.
        toMap();
        enterLevel(11);
        // More than two monsters at once shows that the waves have come; the level then ends on
        // its own.
        waitFor(() -> mobs() > 2, 20000);
        waitFor(() -> state() == 20, 60000);
        assertEquals(12, num(main(), "currentLevel"));
    }

    @Test
    public void a19a_warpToBesideTheLeftEdgeGivesTheHeroBack() throws Exception {
        enterLevel(7);
        // level 7's warp (spawn id 2, at x 150) set to land 16 px from the map's left edge
        ((byte[][]) get(cls("sprite.Stage"), "spawnData"))[2][7] = 2;
        walkTo(150, 120);
        // Stepping on the warp at x 150 must put the hero exactly at x 16. Once the event is over,
        // RIGHT must move the hero again.
        waitFor(() -> px(player(), "posX") == 16, 5000);
        waitFor(() -> !flag(cls("sprite.Stage"), "inEvent"), 5000);
        hold(RIGHT, 400);
        assertTrue(px(player(), "posX") > 16);
        toMap();
    }

    @Test
    public void a20_markerPuzzleSolvedInTheFlashedOrder() throws Exception {
        enterLevel(5);
        Object puzzle = actor(1);
        // markers stand at x 300, 320, 340 on the rows y 163 and 133; y 148 runs between them
        walkTo(255, 148);
        // A spawnTimer past 30 is taken as the point where arrNum holds the order.
        waitFor(() -> num(puzzle, "spawnTimer") > 30, 10000);
        int[] order = (int[]) get(puzzle, "arrNum");
        for (int i = 0; i < 3; i++) {
            walkTo(px(player(), "posX"), 148);
            walkTo(300 + order[i] * 20, 148);
            walkTo(300 + order[i] * 20, 163 - (order[i] % 2) * 30);
        }
        waitFor(() -> actor(1) == null, 10000);
        waitFor(() -> state() == 20, 30000);
        assertEquals(6, num(main(), "currentLevel"));
    }

    @Test
    public void a20a_wrongMarkerDrainsTheHeroIntoMissionFailed() throws Exception {
        enterLevel(5);
        Object puzzle = actor(1);
        walkTo(255, 148);
        waitFor(() -> num(puzzle, "spawnTimer") > 30, 10000);
        // The second marker in the order is stepped on first.
        int wrong = ((int[]) get(puzzle, "arrNum"))[1];
        walkTo(300 + wrong * 20, 148);
        int y = 163 - (wrong % 2) * 30;
        // Short 120 ms steps stop as soon as the hero can no longer act, so the loop cannot run on
        // after the hero is drained.
        while (canAct() && Math.abs(px(player(), "posY") - y) > 4) {
            hold(y > px(player(), "posY") ? DOWN : UP, 120);
        }
        waitFor(() -> state() == 9, 10000);
        key(FIRE);
        waitFor(() -> state() == 8, 20000);
        toMap();
    }

    @Test
    public void a20b_walkingPastTheThreeMarkersTouchesNone() throws Exception {
        enterLevel(5);
        Object puzzle = actor(1);
        walkTo(255, 148);
        waitFor(() -> num(puzzle, "spawnTimer") > 30, 10000);
        int hp = num(player(), "hitCount");
        // where a fourth marker would stand, 60 px right of the first on the upper row, reached
        // between the second and the fourth
        walkTo(348, 148);
        walkTo(348, 133);
        walkTo(360, 133);
        Thread.sleep(300);
        // The 300 ms wait gives any touch time to take hit points before they are compared.
        assertEquals(hp, num(player(), "hitCount"));
        toMap();
    }

    @Test
    public void a21_lastLevelLeadsToTheEndingAndReplay() throws Exception {
        enterLevel(18);
        fight(2);
        // Winning the last level leads to state 10 and then to 29. SOFT_RIGHT there starts the
        // game again at level 0.
        waitFor(() -> state() == 10, 40000);
        waitFor(() -> state() == 29, 60000);
        key(SOFT_RIGHT);
        waitFor(() -> state() == 8, 20000);
        assertEquals(0, num(main(), "currentLevel"));
    }

    @Test
    public void a22_continueLoadsTheSaveAndNewGameAsksFirst() throws Exception {
        toMap();
        // Map entry 3 returns to the title, where continue loads the save and leads back to the
        // map at level 0.
        menu(3);
        waitFor(() -> state() == 2, 10000);
        pickTitle(1);
        waitFor(() -> state() == 20, 10000);
        assertEquals(0, num(main(), "currentLevel"));
        menu(3);
        // With a save present, new game first asks in state 16, and SOFT_LEFT declines, back to
        // the title.
        pickTitle(0);
        waitFor(() -> state() == 16, 5000);
        key(SOFT_LEFT);
        assertEquals(2, state());
    }

    @Test
    public void a23_exitEndsTheMidlet() throws Exception {
        Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        pickTitle(5);
        // Exit is seen as the bridge's current MIDlet being replaced.
        waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet, 5000);
    }

    /** The map menu: 0 enter the level, 1 shop, 2 arena, 3 main menu. */
    static void menu(int entry) throws Exception {
        waitFor(() -> state() == 20, 10000);
        // DOWN is pressed until the cursor matches the entry, which relies on DOWN reaching every
        // entry.
        while (num(renderer(), "menuIndex") != entry) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** From the map, as if the story had got this far: the level is saved, then entered. */
    static void enterLevel(int level) throws Exception {
        waitFor(() -> state() == 20, 10000);
        set(main(), "currentLevel", level);
        call(get(renderer(), "saveStore"), "writeRecord");
        menu(0);
        // Entering waits for play and for the hero to be able to act, so the caller can press keys
        // straight away.
        waitFor(() -> state() == 8 && canAct(), 20000);
    }

    /** Through any dialogue, then the pause menu's "back to the map". */
    static void toMap() throws Exception {
        // Each pass handles one screen, within 30 s in all. While any other screen is showing it
        // waits; in a cutscene or event it presses FIRE only when input is awaited; otherwise it
        // opens the pause menu, moves to entry 3, and picks it.
        long end = System.currentTimeMillis() + 30000;
        while (state() != 20 && System.currentTimeMillis() < end) {
            if (state() != 8) {
                Thread.sleep(100);
            } else if (flag(cls("sprite.Stage"), "inCutscene") || flag(cls("sprite.Stage"), "inEvent")) {
                if (flag(get(cls("sprite.Stage"), "instance"), "waitingInput")) {
                    key(FIRE);
                }
                Thread.sleep(100);
            } else if (!flag(main(), "gameMenuOpen")) {
                key(SOFT_RIGHT);
            } else if (num(renderer(), "menuSelection") != 3) {
                key(DOWN);
            } else {
                key(FIRE);
            }
        }
        // If the map was not reached, this wait fails with the diagnostic message from waitFor.
        waitFor(() -> state() == 20, 1000);
    }

    static int mobs() {
        int n = 0;
        for (Object a : (Object[]) get(cls("sprite.Stage"), "actors")) {
            // Only classes whose simple name is exactly Monster are counted.
            if (a != null && a.getClass().getSimpleName().equals("Monster")) {
                n++;
            }
        }
        return n;
    }

    static int savedLevelByte() {
        // Byte 34 of the stored record is the saved level.
        return ((byte[]) call(get(renderer(), "saveStore"), "loadRecord"))[34];
    }

    static Object item(int type) {
        Object[] actors = (Object[]) get(cls("sprite.Stage"), "actors");
        for (Object a : actors) {
            // Returns the first attached actor of the type, in the order of the actors array, or
            // null.
            if (a != null && num(a, "type") == type && flag(a, "attached")) {
                return a;
            }
        }
        return null;
    }
}
