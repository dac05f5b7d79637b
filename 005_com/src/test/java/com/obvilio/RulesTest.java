/*
 * Checks the game's rules directly on fresh objects built through the MIDlet's class loader,
 * without driving the game by keys. boot makes sure the emulator is running, because cls needs
 * Game.loader. Each test builds its own hero and monsters. The only shared state touched is
 * main()'s currentLevel, which the save test sets and then restores.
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
 * The rules the jobs rest on, on fresh objects of the game's own classes (in the MIDlet's loader).
 */
public class RulesTest {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    static Object make(String name, int type) throws Exception {
        // Frames come from AnimationSprite's static getCached, and sprites are built with their
        // (int, AnimationSprite) constructor.
        Class<?> anim = cls("engine.AnimationSprite");
        Object frames = call(anim, "getCached", type);
        return cls(name).getConstructor(int.class, anim).newInstance(type, frames);
    }

    static Object hero() throws Exception {
        Object hero = make("sprite.Hero", 0);
        // reset2 is called right after construction, before any test uses the hero.
        call(hero, "reset2");
        return hero;
    }

    static Object monster(int exp) throws Exception {
        Object m = make("sprite.Monster", 1);
        set(m, "hitCount2", exp);
        set(m, "hitCount", 1000);
        return m;
    }

    @Test
    public void experienceGivesOneLevelPerKillAndNothingWhenDown() throws Exception {
        Object hero = hero();
        assertEquals(300, num(hero, "nextLevelExp"));
        // 250 is below the 300 needed, so the hero stays at level 1. 5000 then gives just one
        // level, from 300 up to 800, and raises the four skills by 2, 1, 2 and 1.
        call(hero, "gainExp", monster(250));
        assertEquals(1, num(hero, "heroLevel"));
        int[] skills = ((int[]) get(hero, "skillLevels")).clone();
        call(hero, "gainExp", monster(5000));
        assertEquals(2, num(hero, "heroLevel"));
        assertEquals(300, num(hero, "prevLevelExp"));
        assertEquals(800, num(hero, "nextLevelExp"));
        int[] grown = (int[]) get(hero, "skillLevels");
        assertArrayEquals(new int[] {skills[0] + 2, skills[1] + 1, skills[2] + 2, skills[3] + 1}, new int[] {grown[0], grown[1], grown[2], grown[3]});
        set(hero, "hitCount", 0);
        call(hero, "gainExp", monster(100));
        // With the hero down, the 100 experience is ignored: the total stays at 250 + 5000 = 5250.
        assertEquals(5250, num(hero, "hitCount2"));
    }

    @Test
    public void damageHasAFloorOfOneAndTheComboSwingsHitHarder() throws Exception {
        Object hero = hero();
        set(hero, "attack", 10);
        Object m = monster(0);
        set(m, "defense", 4);
        // With attack 10 against defense 4, actions 2, 3 and 4 take away 6, 8 and 16.
        int[] expected = {6, 8, 16};
        for (int i = 0; i < 3; i++) {
            set(hero, "actionState", 2 + i);
            call(hero, "attackUnit", m);
            assertEquals(1000 - expected[i], num(m, "hitCount"));
            set(m, "hitCount", 1000);
        }
        set(m, "defense", 50);
        // Defense 50 is above the attack, but the damage still takes 1, which gives 999.
        call(hero, "attackUnit", m);
        assertEquals(999, num(m, "hitCount"));
        set(m, "hitCount", 0);
        // A monster that is already at 0 hit points makes attackUnit return false.
        assertFalse((Boolean) call(hero, "attackUnit", m));
    }

    @Test
    public void fullSetsRaiseTheStatsAndOneMissingPieceIsReported() throws Exception {
        Object hero = hero();
        call(hero, "refreshStats", false);
        int attack = num(hero, "attack");
        Object[] sets = (Object[]) get(hero, "sets");
        for (int i = 0; i < 4; i++) {
            set(sets[i], "equipped", true);
            set(sets[i], "rarity", 1);
            set(sets[i], "attack", 1);
            set(sets[i], "defense", 0);
        }
        // Four pieces of rarity 1 give -1; the fifth makes the set level 1.
        assertEquals(-1, call(hero, "getSetLevel"));
        set(sets[4], "equipped", true);
        set(sets[4], "rarity", 1);
        set(sets[4], "attack", 0);
        set(sets[4], "defense", 10);
        assertEquals(1, call(hero, "getSetLevel"));
        call(hero, "refreshStats", false);
        // For example, with a base attack of 20 the expected attack is 20 + 10 + 30 / 10 = 33.
        assertEquals(attack + 10 + (attack + 10) / 10, num(hero, "attack"));
        set(sets[2], "rarity", 2);
        set(sets[3], "rarity", 2);
        // Two pieces of rarity 2 mixed with rarity 1 give set level 0.
        assertEquals(0, call(hero, "getSetLevel"));
    }

    @Test
    public void spellsCostByMagicId() throws Exception {
        Object hero = hero();
        // The cost is looked up by magic id: ids 1 and 40 cost 20, 5 costs 100, 27 costs 60, and
        // 26 costs 80.
        assertEquals(20, call(hero, "getManaCost", 1));
        assertEquals(100, call(hero, "getManaCost", 5));
        assertEquals(60, call(hero, "getManaCost", 27));
        assertEquals(80, call(hero, "getManaCost", 26));
        assertEquals(20, call(hero, "getManaCost", 40));
    }

    @Test
    public void shopPricesAndItemIdsUnpack() throws Exception {
        Object potion = make("sprite.MagicItem", 42);
        set(potion, "itemType", 0);
        // Potions are priced by itemType: 0 costs 100, 3 costs 1000, and 9 costs 5000.
        assertEquals(100, call(potion, "getPrice"));
        set(potion, "itemType", 3);
        assertEquals(1000, call(potion, "getPrice"));
        set(potion, "itemType", 9);
        assertEquals(5000, call(potion, "getPrice"));
        Object gear = make("sprite.EquipItem", 38);
        // applyItem sets the fields from an id: 37 gives category 2, rarity 1 and drop type 3, and
        // 97 gives category 2 and rarity 3.
        call(gear, "applyItem", 37);
        assertEquals(2, num(gear, "category"));
        assertEquals(1, num(gear, "rarity"));
        assertEquals(3, num(gear, "dropType"));
        assertTrue((Integer) call(gear, "getPrice") > 0);
        call(gear, "applyItem", 97);
        assertEquals(2, num(gear, "category"));
        assertEquals(3, num(gear, "rarity"));
    }

    @Test
    public void theSaveRecordRestoresTheHero() throws Exception {
        int level = num(main(), "currentLevel");
        Object hero = hero();
        call(hero, "gainExp", monster(320));
        ((int[]) get(hero, "stats"))[0] = 4321;
        set(main(), "currentLevel", 7);
        byte[] record = (byte[]) call(hero, "save");
        // The record is 150 bytes long. Byte 0 is the hero level (2, since 320 experience passes
        // 300), and byte 34 is main's current level.
        assertEquals(150, record.length);
        assertEquals(2, record[0]);
        assertEquals(7, record[34]);
        Object loaded = hero();
        set(main(), "currentLevel", 0);
        // load writes the level back into main, so main's level is set to 0 first to show the
        // change; the original level is put back at the end.
        call(loaded, "load", record);
        assertEquals(7, num(main(), "currentLevel"));
        assertEquals(2, num(loaded, "heroLevel"));
        assertEquals(320, num(loaded, "hitCount2"));
        assertEquals(4321, ((int[]) get(loaded, "stats"))[0]);
        assertEquals(800, num(loaded, "nextLevelExp"));
        assertEquals(num(hero, "level"), num(loaded, "level"));
        set(main(), "currentLevel", level);
    }

    @Test
    public void storyScriptsParseAndTheTimerBlockWaitsForTimeLeft() throws Exception {
        // The StoryController is built with a null Stage; the script is then read from
        // /res/story.bin for id 0.
        Object story = cls("sprite.StoryController").getConstructor(cls("sprite.Stage")).newInstance((Object) null);
        Object player = cls("script.ScriptPlayer").getConstructor(String.class, int.class, cls("sprite.StoryController"))
                .newInstance("/res/story.bin", 0, story);
        call(player, "load");
        Vector<?> commands = (Vector<?>) get(player, "commands");
        assertEquals(4, num(commands.get(0), "opcode"));
        assertEquals("0%#%阿尔塞斯%#%亡灵就在前方。", get(commands.get(2), "args"));
        assertEquals(12, num(commands.get(commands.size() - 1), "opcode"));
        set(player, "id", 2);
        call(player, "load");
        commands = (Vector<?>) get(player, "commands");
        Object block = commands.get(1);
        assertEquals(12, num(((Vector<?>) get(block, "children")).get(0), "opcode"));
        // The block under test is the second command of script 2. Its condition is false before
        // countdown is set, and true once countdown is 5.
        assertFalse((Boolean) call(block, "checkCondition", story));
        set(story, "countdown", 5);
        assertTrue((Boolean) call(block, "checkCondition", story));
    }
}
