/*
 * Drives one running game through a fixed chain of player actions, using the statically imported
 * Play helpers for key presses, frame steps, state polls and reflective get and call. Tests read
 * internal fields between steps to check results. NAME_ASCENDING ordering makes j01 to j22 depend
 * on one another: each test relies on the state, items, money and save left by earlier ones, so a
 * test cannot run alone or out of order.
 */
package com.obvilio;

import static com.obvilio.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The game's jobs, played in order from the MIDlet's start by keys, as a player goes through
 * them: each test starts where the one before it left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    /**
     * Runs once for the whole class, so every test shares the single game that start() launches
     * and nothing resets it between tests.
     */
    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    static Object screenObject() {
        return gameScreen;
    }

    /**
     * Returns one slot of the hero's items array read by reflection; the tests use slots 0, 3 and
     * a slot from freeSlot.
     */
    static Object item(int slot) throws Exception {
        return ((Object[]) get(hero(), "items"))[slot];
    }

    /**
     * Money is kept as element 0 of an int array on the hero.
     */
    static int money() throws Exception {
        return ((int[]) get(hero(), "money"))[0];
    }

    /** From the title's idle carousel, turns to an entry and takes it. */
    static void takeCarouselEntry(int entry) throws Exception {
        // Makes at most six RIGHT turns of four frames each and stops once carouselIndex matches,
        // so asking for the current entry turns nothing.
        for (int i = 0; i < 6 && (Integer) get(screenObject(), "carouselIndex") != entry; i++) {
            key(RIGHT);
            frames(4);
        }
        // Gives up to 100 single frames while the state stays 25, so callers see the state the
        // entry leads to.
        key(FIRE);
        for (int i = 0; i < 100 && state() == 25; i++) {
            frames(1);
        }
    }

    /** Strikes for at most the given frames while the level plays. */
    static void fight(int frames) throws Exception {
        // i grows by 3 per strike while one frame passes, so fight(900) strikes at most 300 times;
        // it stops early once the state leaves 5.
        for (int i = 0; i < frames && state() == 5; i += 3) {
            key(FIRE);
            frames(1);
        }
    }

    @Test
    public void j01_startLoadsThenAsksForTheVolume() throws Exception {
        assertTrue(until(14, 300));
        assertNotNull(((Object[]) get(game("Scene"), "sprites"))[1]);
        assertNotNull(get(game("GameScreen"), "soundPlayer"));
    }

    @Test
    public void j02_volumeIsSetAndTheFirstRunGoesToTheIntro() throws Exception {
        key(LEFT);
        assertEquals(3, get(game("GameScreen"), "volume"));
        key(FIRE);
        assertEquals(29, state());
        assertEquals(true, get(game("GameScreen"), "musicOn"));
        // Volume 3 reaches the sound player as 3 * 100 / 7, which integer division makes 42.
        assertEquals(3 * 100 / 7, get(get(game("GameScreen"), "soundPlayer"), "volume"));
    }

    @Test
    public void j03_fireSkipsTheIntroToTheTitle() throws Exception {
        key(FIRE);
        frames(2);
        assertEquals(2, state());
    }

    @Test
    public void j04_titleCarouselTurns() throws Exception {
        // Waits up to 40 frames for step() to reach 15 before FIRE; RIGHT is checked at once for
        // state 23, then after four frames for state 2.
        for (int i = 0; i < 40 && step() != 15; i++) {
            frames(1);
        }
        key(FIRE);
        frames(8);
        key(RIGHT);
        assertEquals(23, state());
        frames(4);
        assertEquals(2, state());
        assertEquals(1, get(screenObject(), "carouselIndex"));
    }

    @Test
    public void j05_continueWithoutASaveSaysSo() throws Exception {
        // Runs before j07, where hasSave is first asserted; SOFT_RIGHT from state 27 returns to 2.
        takeCarouselEntry(1);
        assertTrue(until(27, 60));
        key(SOFT_RIGHT);
        assertEquals(2, state());
    }

    @Test
    public void j06_helpPagesThroughItsText() throws Exception {
        takeCarouselEntry(3);
        assertEquals(10, state());
        assertTrue(((String) get(screenObject(), "pendingText")).startsWith("游戏帮助"));
        key(SOFT_LEFT);
        // One SOFT_LEFT advances textOffset to 10.
        assertEquals(10, get(screenObject(), "textOffset"));
        key(SOFT_RIGHT);
        assertEquals(2, state());
    }

    @Test
    public void j07_newGameTellsTheChapterStoryThenLoadsLevelZero() throws Exception {
        takeCarouselEntry(0);
        assertEquals(21, state());
        key(FIRE);
        assertTrue(until(20, 30));
        // Pages through state 20, then waits again with a larger budget of 200 for the level's own
        // state 20.
        fireThrough(20, 10);
        assertTrue(until(20, 200));
        assertEquals(0, get(game("GameScreen"), "levelIndex"));
        assertTrue((Boolean) call(cls("com.obvilio.util.SaveStore"), "hasSave"));
    }

    @Test
    public void j08_dialoguePagesWithItsSpeaker() throws Exception {
        assertEquals("多那太罗", get(cls("com.obvilio.util.Ui"), "hintTitle"));
        // Passes only if fireThrough pages at least twice before play resumes in state 5.
        assertTrue(fireThrough(20, 10) >= 2);
        assertEquals(5, state());
    }

    @Test
    public void j09_storyGivesItemsAndANinjutsu() throws Exception {
        frames(40);
        assertEquals(0, get(item(0), "type"));
        assertEquals(true, get(item(3), "present"));
        assertEquals(1, get(item(3), "type"));
        assertEquals(2, call(hero(), "skillCount"));
    }

    @Test
    public void j10_fightingTheWavesGivesKillsMoneyAndALevel() throws Exception {
        fight(900);
        assertEquals(4, get(hero(), "kills"));
        assertTrue(money() >= 80);
        frames(30);
        assertEquals(2, get(hero(), "level"));
        assertEquals(false, get(game("Enemy"), "storyMode"));
        assertTrue((Integer) get(hero(), "charge") > 0);
    }

    @Test
    public void j11_hudShowsTheLifeBar() throws Exception {
        int[] px = new int[1];
        // MIDP getRGB with offset 0 and scan length 1 reads the single pixel at x 50, y 8; the
        // mask drops alpha before comparing.
        snapshot().getRGB(px, 0, 1, 50, 8, 1, 1);
        assertEquals(16775936, px[0] & 0xffffff);
    }

    @Test
    public void j12_pauseMenuGoesToSoundAndBack() throws Exception {
        key(SOFT_LEFT);
        assertEquals(3, state());
        key(DOWN);
        key(FIRE);
        assertEquals(14, state());
        key(FIRE);
        assertEquals(5, state());
    }

    @Test
    public void j13_statsPageSpendsASkillPoint() throws Exception {
        // Read before SOFT_RIGHT, so the checks require a change of exactly one.
        int power = ((int[]) get(hero(), "attributes"))[0];
        int points = (Integer) get(hero(), "skillPoints");
        key(SOFT_RIGHT);
        assertEquals(17, state());
        key(FIRE);
        assertEquals(power + 1, ((int[]) get(hero(), "attributes"))[0]);
        assertEquals(points - 1, get(hero(), "skillPoints"));
    }

    @Test
    public void j14_equipmentSwapsABagItemIn() throws Exception {
        key(SOFT_LEFT);
        assertEquals(0, get(screenObject(), "subState"));
        // Two FIREs swap slot 0 and slot 3, which j09 left as types 0 and 1.
        key(FIRE);
        key(FIRE);
        assertEquals(1, get(item(0), "type"));
        assertEquals(0, get(item(3), "type"));
    }

    @Test
    public void j15_ninjutsuIsChosenFromTheList() throws Exception {
        key(SOFT_LEFT);
        key(DOWN);
        key(FIRE);
        assertEquals(true, get(screenObject(), "dialogOpen"));
        key(FIRE);
        assertEquals(8, get(hero(), "weapon"));
        key(SOFT_RIGHT);
        assertEquals(5, state());
    }

    @Test
    public void j15b_itemDialogOpensOnEquipAfterAnotherDialogLeftItsChoice() throws Exception {
        // '_' sorts before letters, so j15b and j15c run after j15 and before j16.
        key(SOFT_RIGHT);
        key(SOFT_LEFT);
        key(SOFT_LEFT);
        key(FIRE);
        key(RIGHT);
        key(FIRE);
        assertEquals(8, get(hero(), "weapon"));
        key(SOFT_LEFT);
        key(SOFT_LEFT);
        key(FIRE);
        // Each pair of FIREs swaps slot 0 again, type 1 to 0 and back to 1.
        key(FIRE);
        assertEquals(true, get(item(3), "present"));
        assertEquals(0, get(item(0), "type"));
        key(FIRE);
        key(FIRE);
        assertEquals(1, get(item(0), "type"));
        key(SOFT_RIGHT);
        assertEquals(5, state());
    }

    @Test
    public void j15c_storyEventsNamingAReleasedActorPassOn() throws Exception {
        // slot 2 of level 0 is a pick-up off the hero's lane, released as a taken one is
        Object scene = get(game("Scene"), "instance");
        // Releases actor 2 first, so both inserted events name a released actor.
        call(scene, "releaseActor", 2);
        java.lang.reflect.Constructor<?> c = cls("com.obvilio.story.StoryEvent").getDeclaredConstructors()[0];
        c.setAccessible(true);
        java.util.Vector events = (java.util.Vector) get(get(scene, "storyScript"), "events");
        int at = (Integer) get(scene, "storyIndex");
        events.insertElementAt(c.newInstance("actionActor", "2,0,0,2"), at);
        // Both inserts go at index at, so moveActor runs before actionActor; storyIndex passing at
        // + 1 means both were passed.
        events.insertElementAt(c.newInstance("moveActor", "2,100,240"), at);
        frames(6);
        assertTrue((Integer) get(scene, "storyIndex") > at + 1);
        assertEquals(5, state());
    }

    @Test
    public void j16_theExitLeadsToTheNextLevel() throws Exception {
        hold(RIGHT, 200);
        assertTrue(until(20, 200));
        assertEquals(1, get(game("GameScreen"), "levelIndex"));
    }

    @Test
    public void j17_beatingTheBossEndsTheChapter() throws Exception {
        fireThrough(20, 10);
        fight(600);
        // A wall-clock pause that frames() does not cover, before polling for state 21.
        Thread.sleep(5200);
        assertTrue(until(21, 300));
        assertEquals(5, get(game("GameScreen"), "levelIndex"));
        assertEquals(1, get(game("GameScreen"), "spriteIndex"));
        assertEquals("忍者学徒", get(hero(), "rankTitle"));
        frames(2);
        key(FIRE);
        assertTrue(until(20, 30));
        fireThrough(20, 10);
        frames(3);
        assertEquals(2, step());
    }

    @Test
    public void j18_theShopSellsOnceForTheMoneyEarnedInPlay() throws Exception {
        // The stock is random; this seed stocks one 普通龟甲 (400) first and a 旋风棍 (500) next.
        ((java.util.Random) get(cls("com.obvilio.util.Ui"), "random")).setSeed(10);
        key(FIRE);
        assertEquals(3, get(screenObject(), "subState"));
        java.util.Vector stock = (java.util.Vector) get(screenObject(), "shopItems");
        int[] prices = (int[]) get(game("Item"), "prices");
        for (int i = 1; i < stock.size(); i++) {
            // Adjacent entries must be in ascending price, looking up Item's prices by type.
            assertTrue(prices[(Integer) get(stock.get(i - 1), "type")] <= prices[(Integer) get(stock.get(i), "type")]);
        }
        assertEquals(15, get(stock.get(0), "type"));
        // 4 kills of 20, the three 100 pick-ups on the way to the exit and the boss's 40.
        assertEquals(420, money());
        // Asked before buying, so the test knows which slot the bought type 15 must fill.
        int slot = (Integer) call(hero(), "freeSlot", 15);
        key(FIRE);
        key(FIRE);
        // 420 - 400 leaves 20, and the stock falls from 15 entries to 14.
        assertEquals(20, money());
        assertEquals(14, stock.size());
        assertEquals(15, get(item(slot), "type"));
        assertEquals(true, get(item(slot), "present"));
        // The next entry costs 500, more than 20, so the buy is refused: message set, no dialog,
        // money and stock unchanged.
        key(FIRE);
        assertEquals("金钱不足", get(screenObject(), "pendingMessage"));
        assertEquals(false, get(screenObject(), "dialogOpen"));
        assertEquals(20, money());
        assertEquals(14, stock.size());
        key(SOFT_RIGHT);
        key(FIRE);
        assertTrue(until(5, 100));
        assertEquals(5, get(game("GameScreen"), "levelIndex"));
    }

    @Test
    public void j19_gameOverCountsDownAndRetriesFromTheSave() throws Exception {
        call(hero(), "takeHit", 10000, hero(), 0);
        assertTrue(until(19, 100));
        key(FIRE);
        // The retry returns to level 5 with hp equal to maxHp.
        assertTrue(until(5, 100));
        assertEquals(5, get(game("GameScreen"), "levelIndex"));
        assertEquals(get(hero(), "maxHp"), get(hero(), "hp"));
    }

    @Test
    public void j20_continueLoadsTheSave() throws Exception {
        key(SOFT_LEFT);
        key(UP);
        key(FIRE);
        assertEquals(2, state());
        takeCarouselEntry(1);
        assertTrue(until(5, 100));
        assertEquals(5, get(game("GameScreen"), "levelIndex"));
    }

    @Test
    public void j21_cheatOpensTheLevelPickerAndLevel53EndsTheGame() throws Exception {
        key(SOFT_LEFT);
        key(DOWN);
        key(FIRE);
        // 55 and 57 are the MIDP Canvas key codes for 7 and 9, typed as 7 7 9 9 7 7.
        for (int code : new int[] {55, 55, 57, 57, 55, 55}) {
            key(code);
        }
        assertEquals(true, get(screenObject(), "cheatEnabled"));
        key(FIRE);
        key(SOFT_LEFT);
        key(UP);
        key(FIRE);
        takeCarouselEntry(0);
        // With cheatEnabled, entry 0 leads to state 15 instead of the 21 seen in j07.
        assertEquals(15, state());
        key(SOFT_LEFT);
        key(FIRE);
        assertTrue(until(20, 30));
        fireThrough(20, 10);
        assertTrue(until(16, 30));
        // Each RIGHT steps the picker's levelIndex until it reaches 53.
        while ((Integer) get(game("GameScreen"), "levelIndex") < 53) {
            key(RIGHT);
        }
        key(FIRE);
        assertTrue(until(20, 200));
        fireThrough(20, 10);
        fight(600);
        Thread.sleep(5200);
        assertTrue(until(9, 300));
        assertTrue(until(2, 400));
    }

    @Test
    public void j22_theLastEntryLeavesTheGame() throws Exception {
        // Kept so leaving the game shows as the display holding a different object.
        Object game = canvas();
        frames(15);
        key(FIRE);
        frames(8);
        for (int i = 0; i < 6 && (Integer) get(screenObject(), "carouselIndex") != 5; i++) {
            key(LEFT);
            frames(4);
        }
        key(FIRE);
        // Polls up to 250 times at 20 ms, about 5 s, for the display to change.
        for (int i = 0; i < 250 && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == game; i++) {
            Thread.sleep(20);
        }
        assertNotSame(game, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
    }
}
