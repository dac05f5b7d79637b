package com.obvilio;

import static com.obvilio.Play.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, run on the game's own classes inside the started MIDlet.
 */
public class RulesTest {

    @BeforeClass
    public static void boot() throws Exception {
        start();
        if (hero() == null) {
            until(14, 300);
        }
    }

    static Object newHero() throws Exception {
        Constructor<?> c = cls("com.obvilio.game.Hero").getDeclaredConstructors()[0];
        c.setAccessible(true);
        Object h = c.newInstance(call(cls("com.obvilio.engine.Animation"), "load", 0, 0));
        call(h, "reset");
        return h;
    }

    static Object[] items(Object hero) throws Exception {
        return (Object[]) get(hero, "items");
    }

    @Test
    public void guardTableHoldsTheKeysTheClassesCarry() throws Exception {
        int[] table = (int[]) get(cls("unnamed.Guard"), "expected");
        for (int i = 0; i < 8; i++) {
            assertEquals(get(game("Scene"), "guard" + i), table[i]);
        }
        int[] codes = (int[]) get(cls("unnamed.Guard"), "codes");
        for (int i = 8; i < 14; i++) {
            assertEquals(get(game("GameScreen"), "guardKey" + i), codes[i]);
        }
    }

    @Test
    public void readersDecodeConfigParametersAndPagedText() throws Exception {
        Object res = cls("com.obvilio.util.Resources");
        assertEquals(7, call(res, "readInt", call(res, "loadBytes", "/res/config.bi", 0), 25));
        assertEquals(-1, call(res, "readInt", call(res, "loadBytes", "/res/config.bi", 0), 26));
        String params = (String) call(res, "loadString", "/res/param.bin", 0);
        assertEquals(8, call(res, "paramAt", params, 8));
        assertEquals(2, call(res, "paramAt", params, 20));
        int[] box = new int[5];
        String help = (String) call(res, "loadText", "/res/string.bin", 0, box);
        assertEquals(10, box[1]);
        assertTrue(help.indexOf("\r\n") > 0);
    }

    @Test
    public void storyParserSplitsNamesAndValues() throws Exception {
        Object script = cls("com.obvilio.story.StoryScript").newInstance();
        call(script, "load", "/res/story0.bin", 0, false);
        Object dialog = call(script, "get", 0);
        assertEquals("dialog", call(dialog, "getName"));
        assertEquals("多那太罗", ((String[]) call(dialog, "getStrings"))[0]);
        assertArrayEquals(new int[] {0, -1}, (int[]) call(call(script, "get", 1), "getInts"));
        assertEquals(6, call(script, "size"));
    }

    @Test
    public void hitsTakeDamageLessDefenceAtLeastOneThenKill() throws Exception {
        Object enemy = call(game("Actor"), "create", 3, call(cls("com.obvilio.engine.Animation"), "load", 3, 0));
        set(enemy, "hp", 20);
        set(enemy, "defense", 5);
        call(enemy, "takeHit", 3, enemy, 0);
        assertEquals(19, get(enemy, "hp"));
        assertEquals(2, get(enemy, "mode"));
        call(enemy, "takeHit", 30, enemy, 0);
        assertEquals(0, get(enemy, "hp"));
        assertEquals(9, get(enemy, "mode"));
    }

    @Test
    public void experienceRaisesLevelsPointsAndTechniqueRank() throws Exception {
        Object h = newHero();
        assertEquals(1, get(h, "level"));
        assertEquals(500, get(h, "expCeil"));
        call(h, "gainExp", 499);
        assertEquals(1, get(h, "level"));
        call(h, "gainExp", 701);
        assertEquals(3, get(h, "level"));
        assertEquals(2100, get(h, "expCeil"));
        assertEquals(10, get(h, "skillPoints"));
        assertEquals(2, get(h, "job"));
        assertEquals(true, get(h, "levelUpPending"));
    }

    @Test
    public void itemsGoToTheEmptyEquippedSlotThenTheBagAndEquipSwaps() throws Exception {
        Object h = newHero();
        assertEquals(2, call(h, "freeSlot", 12));
        set(items(h)[2], "present", true);
        assertEquals(3, call(h, "freeSlot", 12));
        set(items(h)[3], "present", true);
        set(items(h)[3], "type", 13);
        set(items(h)[2], "type", 15);
        call(h, "equip", 3);
        assertEquals(13, get(items(h)[2], "type"));
        assertEquals(15, get(items(h)[3], "type"));
        for (int i = 4; i < 15; i++) {
            set(items(h)[i], "present", true);
        }
        assertEquals(-1, call(h, "freeSlot", 0 + 12));
    }

    @Test
    public void rolledItemsStayInTheirRangesAndBooksKeepTheirs() throws Exception {
        Object item = cls("com.obvilio.game.Item").newInstance();
        // a few rolls only: a reflective call repeated too often makes the JVM define an accessor
        // class in the MIDlet's loader, which refuses it
        for (int i = 0; i < 10; i++) {
            set(item, "type", 3);
            call(item, "init");
            byte[] a = (byte[]) get(item, "attributes");
            assertTrue(a[0] >= 25 && a[0] <= 38 && a[2] >= 18 && a[2] <= 24 && a[3] == 15);
        }
        set(item, "type", 19);
        byte[] before = ((byte[]) get(item, "attributes")).clone();
        call(item, "init");
        assertArrayEquals(before, (byte[]) get(item, "attributes"));
    }

    @Test
    public void saveRecordRoundTrips() throws Exception {
        Object h = newHero();
        call(h, "gainExp", 700);
        call(h, "learnMagic", 8);
        set(h, "weapon", 8);
        ((int[]) get(h, "money"))[0] = 12345;
        set(items(h)[5], "present", true);
        set(items(h)[5], "type", 14);
        byte[] record = (byte[]) call(h, "writeSave");
        assertEquals(150, record.length);
        Object loaded = newHero();
        call(loaded, "readSave", record);
        assertEquals(2, get(loaded, "level"));
        assertEquals(700, get(loaded, "exp"));
        assertEquals(8, get(loaded, "weapon"));
        assertEquals(2, call(loaded, "skillCount"));
        assertEquals(12345, ((int[]) get(loaded, "money"))[0]);
        assertEquals(14, get(items(loaded)[5], "type"));
        assertEquals(false, get(items(loaded)[6], "present"));
    }

    @Test
    public void rankTitleFollowsKillsAndTheRankBonus() throws Exception {
        Object h = hero();
        int kills = (Integer) get(h, "kills");
        int[] attributes = (int[]) get(h, "attributes");
        int bonus = attributes[4];
        try {
            attributes[4] = 20;
            set(h, "kills", 150);
            call(gameScreen, "updateRank");
            assertEquals("忍者学徒", get(h, "rankTitle"));
            set(h, "kills", 160);
            call(gameScreen, "updateRank");
            assertEquals(1, attributes[5]);
            set(h, "kills", 800);
            call(gameScreen, "updateRank");
            assertEquals("夜幕杀手", get(h, "rankTitle"));
        } finally {
            set(h, "kills", kills);
            attributes[4] = bonus;
        }
    }
}
