package com.obvilio;

import static com.obvilio.Game.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One test a job, each played from the start by keys through the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void a01_bootSoundPromptTitleAndMenu() throws Exception {
        assertTrue(soundPromptShown);
        assertEquals(70, volumeAfterYes);
        assertEquals(2, state());
        assertEquals(6, ((String[]) get(screen(), "mainMenu")).length);
        assertEquals(4, ((String[]) get(screen(), "smallMenu")).length);
    }

    @Test
    public void a02_helpAndAboutPages() throws Exception {
        toMenu();
        set(screen(), "menuIndex", 3);
        key(FIRE);
        waitFor(10);
        assertTrue(((String) get(screen(), "helpText")).contains("\r\n"));
        key(SOFT_RIGHT);
        waitFor(2);
        set(screen(), "menuIndex", 4);
        key(FIRE);
        waitFor(11);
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
        key(level > 0 ? LEFT : RIGHT);
        level += level > 0 ? -1 : 1;
        assertEquals(level, get(screen(), "volumeLevel"));
        key(SOFT_RIGHT);
        waitFor(2);
        assertEquals(10 * level + 30, get(get(screen(), "soundPlayer"), "volume"));
    }

    @Test
    public void b01_newGameWalkTalkAndPickUp() throws Exception {
        newGame();
        assertEquals(0, get(screen(), "stageIndex"));
        assertEquals(cls("com.obvilio.actor.Player2"), actor(0).getClass());
        int x = px();
        walkTo(x + 30);
        assertTrue(px() > x);
        // the dialogue trigger: the script runs (world states 5 and 4) until 5 closes the box
        assertNotEquals(0, get(world(), "state"));
        talk();
        assertEquals(0, get(world(), "state"));
        assertEquals(true, get(cls("com.obvilio.actor.Player2"), "hasKey"));
        walkTo(112);
        frames(5);
        int[][] slots = (int[][]) get(get(world(), "itemBar"), "slots");
        assertEquals(2, slots[0][0]);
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
        assertEquals(19, get(cls("com.obvilio.actor.Player2"), "action"));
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
        Object slot = call(cls("com.obvilio.util.SaveData"), "create", "Rm001p", 4);
        assertEquals(px() >> 4, ((byte[]) get(slot, "playerData"))[0]);
        key(SOFT_RIGHT);
        waitFor(5);
        // the action menu: item info, trade (opened by the dialogue's key), map
        for (int entry = 0; entry < 3; entry++) {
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
    public void b03_pauseMenuAndInterruption() throws Exception {
        if (state() != 5) {
            newGame();
        }
        key(SOFT_LEFT);
        waitFor(3);
        assertEquals(0, get(screen(), "smallMenuIndex"));
        toPlay();
        // an interruption opens the pause menu on "resume"
        call(engine(), "hideNotify");
        waitFor(3);
        assertEquals(3, get(screen(), "smallMenuIndex"));
        frames(10);
        key(FIRE);
        waitFor(5);
        // back to the main menu through the confirm prompt
        toMenu();
    }

    @Test
    public void b04_gameOverCountdownThenContinueFromSlot() throws Exception {
        newGame();
        Class<?> player = cls("com.obvilio.actor.Player2");
        talk();
        set(player, "ammo", 1);
        walkTo(300);
        for (int i = 0; i < 100 && state() != 8; i++) {
            frames(1);
        }
        assertEquals(8, state());
        int count = (Integer) get(screen(), "endCountdown");
        frames(5);
        assertTrue((Integer) get(screen(), "endCountdown") < count);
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
    public void c01_doorsPuzzle() throws Exception {
        newGame();
        talk();
        door(460, 1);
        assertEquals(1, get(screen(), "stageIndex"));
        door(210, 5);
        walkTo(110);
        waitFor(30);
        frames(5);
        Object puzzle = get(screen(), "puzzle");
        int gap = (Integer) get(puzzle, "emptyIndex");
        hold(LEFT, 2);
        frames(5);
        assertEquals(gap + 1, get(puzzle, "emptyIndex"));
        // smashing the board: a warning, then the exit prompt, then play
        key(SOFT_RIGHT);
        frames(5);
        key(FIRE);
        frames(5);
        key(SOFT_LEFT);
        waitFor(5);
    }

    @Test
    public void c02_promoPageEndingAndThanks() throws Exception {
        newGame();
        talk();
        door(460, 1);
        door(10, 3);
        walkTo(210);
        waitFor(39);
        assertNotNull(((Object[]) get(cls("com.obvilio.engine.GameEngine"), "tileImages"))[0]);
        key(SOFT_LEFT);
        waitFor(5);
        assertEquals(19, get(screen(), "stageIndex"));
        walkTo(160);
        waitFor(35);
        key(SOFT_RIGHT);
        waitFor(2);
    }

    @Test
    public void z01_exitWithConfirm() throws Exception {
        toMenu();
        set(screen(), "menuIndex", 5);
        key(FIRE);
        waitFor(28);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        key(SOFT_LEFT);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(20);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
