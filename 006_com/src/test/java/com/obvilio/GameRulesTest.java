/*
 * Checks single game rules on the hero and enemies of one running game: damage, mana cost, gear
 * comparison, loot codes, levelling, the save record and the level-exit script. One game is
 * started in launch, so each test restores any field it changes that a later test relies on. The
 * exit test ends by returning to the title and starting over.
 */
package com.obvilio;

import static com.obvilio.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, on the running game's own objects.
 */
public class GameRulesTest {
  @BeforeClass
  public static void launch() throws Exception {
    start();
    newGame();
  }

  @Test
  public void meleeDamageIsAttackLessDefenseDoubledOnTheThirdSwingAndAtLeastOne() throws Exception {
    Object hero = hero();
    Object enemy = sprite(2);
    set(enemy, "renderY", 60);
    set(hero, "attack", 10);
    set(hero, "actionType", 4);
    call(hero, "strikeUnit", enemy);
    // Attack 10 is doubled to 20 on combo step 4 and less 1, so 60 drops by 19 to 41.
    assertEquals(60 - (20 - 1), num(enemy, "renderY"));
    set(hero, "attack", 0);
    set(hero, "actionType", 2);
    call(hero, "strikeUnit", enemy);
    // With attack 0 the raw damage is below 1, and the floor of one takes 41 to 40.
    assertEquals(40, num(enemy, "renderY"));
    // Called after the direct writes to attack.
    call(hero, "recalcStats", false);
  }

  @Test
  public void aSpellIsNotCastWithoutTheManaForIt() throws Exception {
    Object hero = hero();
    set(hero, "energy", 10);
    hold(48, 150);
    Thread.sleep(300);
    // Energy 10 is below the cost of 20, so nothing is spent and no projectile appears.
    assertEquals(10, num(hero, "energy"));
    assertNull(find("Projectile"));
    set(hero, "energy", 100);
  }

  @Test
  public void gearOnTheGroundIsComparedWithTheWornPiece() throws Exception {
    Object hero = hero();
    call(hero, "spawnByType", 1, num(hero, "posX"), num(hero, "posY"));
    assertTrue(waitFor(() -> get(hero, "attachedUnit") != null, 3000));
    hold(35, 150);
    // Equipping type 1 first makes it the worn piece.
    assertTrue(waitFor(() -> get(hero, "attachedUnit") == null, 2000));
    call(hero, "spawnByType", 4, num(hero, "posX"), num(hero, "posY"));
    assertTrue(waitFor(() -> get(hero, "attachedUnit") != null, 3000));
    // Type 4 gives 8, compared with 2 for the worn type 1 piece, so the bonus shown is 6.
    assertEquals(8 - 2, num(cls("game.HeroUnit"), "bonusValue"));
  }

  @Test
  public void lootCodesDropItemsOrGearWithTheirNames() throws Exception {
    Object hero = hero();
    call(hero, "spawnByType", 96, 100 << 10, 150 << 10);
    Object unit = find("HeroUnit");
    assertEquals("古尔丹头骨碎片之盔", call(unit, "getName"));
    assertTrue(((String) call(unit, "getDescription")).startsWith("古尔丹的头骨碎片"));
    call(hero, "spawnByType", 94, 100 << 10, 150 << 10);
    // Code 94 yields an item drop rather than gear.
    assertEquals(18, num(find("ItemDrop"), "magicId"));
  }

  @Test
  public void enoughExperienceRaisesTheLevelAndRefills() throws Exception {
    Object hero = hero();
    int level = num(hero, "ownerTag");
    int attack = num(hero, "attack");
    set(hero, "renderY", 5);
    set(hero, "timer", num(hero, "progressEnd"));
    assertTrue(waitFor(() -> num(hero, "ownerTag") == level + 1, 2000));
    assertEquals(attack + 2, num(hero, "attack"));
    assertEquals(num(hero, "maxHp"), num(hero, "renderY"));
    // Levelling up must raise progressEnd past the current experience.
    assertTrue(num(hero, "progressEnd") > num(hero, "timer"));
  }

  @Test
  public void theSaveRecordHoldsTheHeroAndTheScene() throws Exception {
    Object hero = hero();
    set(hero, "timer", 777);
    ((int[]) get(hero, "coinCount"))[0] = 55;
    byte[] record = (byte[]) call(hero, "getSaveData");
    // The record has a fixed size of 150 bytes.
    assertEquals(150, record.length);
    set(hero, "timer", 0);
    ((int[]) get(hero, "coinCount"))[0] = 0;
    // Both fields are zeroed before loading, so the checks below prove the round trip.
    call(hero, "loadSaveData", record);
    assertEquals(777, num(hero, "timer"));
    assertEquals(55, ((int[]) get(hero, "coinCount"))[0]);
    assertEquals(0, num(cls("game.GameCanvas"), "gameMode"));
  }

  @Test
  public void theScriptWaitsForTheHeroToReachTheExitThenChangesLevel() throws Exception {
    Thread.sleep(500);
    // Needs the game on its play screen (state 8), as left by launch or by earlier tests.
    assertEquals(8, state());
    Object hero = hero();
    set(hero, "posX", 870 << 10);
    // Placing the hero at x 870, the exit, must set gameMode to 1, and the next level (stage 1)
    // must then load.
    assertTrue(waitFor(() -> num(cls("game.GameCanvas"), "gameMode") == 1, 3000));
    assertTrue(waitFor(() -> state() == 8 && num(cls("game.GameCanvas"), "currentStage") == 1, 20000));
    // Returns to a fresh first level for any test that runs after this one.
    toTitle();
    newGame();
  }
}
