/*
 * Drives the whole MIDlet through headless MicroEmulator by pressing keys and by reading and
 * writing game fields through the Game helpers, then waits for the expected state or value. Every
 * test shares the game started once in launch. Most tests first call newGame or toTitle, so each
 * starts from a known screen instead of wherever the previous test left off. Positions are fixed
 * point with 10 fractional bits, so x << 10 is x whole pixels and >> 10 converts back.
 */
package com.obvilio;

import static com.obvilio.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job, from the MIDlet's start in a headless MicroEmulator, driven by keys as it runs.
 */
public class GameJobsTest {
  @BeforeClass
  public static void launch() throws Exception {
    start();
    // Waits up to 15 s for the game to leave its earliest states before any test runs.
    assertTrue(waitFor(() -> state() >= 2, 15000));
  }

  @Test
  public void startRunsSplashAndLoadingToTheTitleAndPassesTheGuards() throws Exception {
    Class<?> c = cls("game.GameCanvas");
    assertEquals(10, num(c, "splashFrames"));
    assertEquals(17, num(c, "loadSteps"));
    // Each named guard method must return false on this build.
    for (String guard : new String[] {"verifyChecksum10", "verifyChecksum17", "isHitCheckBlocked",
        "isEffectBlocked", "isDescriptionHidden"}) {
      assertEquals(guard, false, call(c, guard));
    }
    // The resource must open when looked up relative to the canvas class itself.
    assertNotNull(call(c, "openResource", c, "/res/scene.bin"));
    assertNotNull(((Object[]) get(c, "icons"))[0]);
  }

  @Test
  public void theCutsceneShowsDialoguePagesUntilConfirmed() throws Exception {
    toTitle();
    hold(FIRE, 150);
    // FIRE on the title starts the cutscene, and the wait ends once state 8 shows its dialogue
    // menu.
    assertTrue(waitFor(() -> state() == 8 && menuOpen(), 15000));
    assertEquals("吉安娜", get(cls("util.UiDraw"), "titleText"));
    // readDialogue pages through the text and must report at least two pages before the menu
    // closes.
    assertTrue(readDialogue() >= 2);
    assertFalse(menuOpen());
    assertEquals("Snowfall", get(stage(), "overlay").getClass().getSimpleName());
  }

  @Test
  public void walkingMovesAlongTheLaneAndTheViewFollows() throws Exception {
    newGame();
    Object hero = hero();
    int x = num(hero, "posX");
    hold(RIGHT, 1500);
    // 1.5 s of RIGHT must gain more than 60 pixels, which is 61440 in fixed point.
    assertTrue(num(hero, "posX") - x > 60 << 10);
    assertTrue(num(get(canvas(), "engine"), "viewX") > 0);
    hold(UP, 2500);
    // Holding UP long enough presses the hero against the top limit, so anchorY in pixels must
    // settle in 144..149.
    int top = num(hero, "anchorY") >> 10;
    assertTrue("stops below the wall rows: " + top, top >= 144 && top < 150);
  }

  @Test
  public void enemiesCloseInAndFireChainsTheComboAgainstThem() throws Exception {
    newGame();
    Object hero = hero();
    Object enemy = sprite(2);
    // Waits until the enemy has walked within 45 pixels horizontally, close enough for melee.
    assertTrue(waitFor(() -> Math.abs(num(enemy, "posX") - num(hero, "posX")) < 45 << 10, 8000));
    int maxAction = 0;
    for (int i = 0; i < 6; i++) {
      display.keyPressed(FIRE);
      // Samples actionType every 20 ms for about 160 ms per press, so a short-lived combo step is
      // still caught.
      for (int t = 0; t < 8; t++, Thread.sleep(20)) {
        maxAction = Math.max(maxAction, num(hero, "actionType"));
      }
      display.keyReleased(FIRE);
      Thread.sleep(100);
    }
    assertEquals(4, maxAction);
    // renderY is the value strikes reduce, as GameRulesTest shows, so any hit leaves it below
    // maxHp.
    assertTrue(num(enemy, "renderY") < num(enemy, "maxHp"));
    assertTrue(get(cls("game.Stage"), "enemy") == enemy);
  }

  @Test
  public void castingTheSpellSpendsManaAndLaunchesIt() throws Exception {
    newGame();
    Object hero = hero();
    int mana = num(hero, "energy");
    // 48 is the MIDP code for the 0 key.
    hold(48, 150);
    // Casting must take exactly 20 from energy.
    assertTrue(waitFor(() -> num(hero, "energy") == mana - 20, 2000));
    Object shot = find("Projectile");
    assertNotNull(shot);
    assertEquals(1, num(shot, "state"));
  }

  @Test
  public void oneStarPressSwitchesToTheNextLearnedSpellOnce() throws Exception {
    newGame();
    Object hero = hero();
    // A 999-damage collision slays sprite 3 so that it drops its item.
    call(sprite(3), "onCollide", 999, hero, 0);
    assertTrue(waitFor(() -> find("ItemDrop") != null, 5000));
    int dropX = num(find("ItemDrop"), "posX");
    // Steps toward the drop in 150 ms holds until picking it up sets multiplier to 2, for at most
    // 15 s.
    for (long end = System.currentTimeMillis() + 15000; num(hero, "multiplier") != 2
        && System.currentTimeMillis() < end; ) {
      hold(num(hero, "posX") < dropX ? RIGHT : LEFT, 150);
    }
    assertTrue(waitFor(() -> num(hero, "multiplier") == 2 && num(hero, "actionType") == 0, 5000));
    int switches = 0;
    // 42 is the star key, held for about 500 ms (25 samples of 20 ms) while counting every change
    // of multiplier from 2.
    display.keyPressed(42);
    for (int t = 0, last = 2; t < 25; t++, Thread.sleep(20)) {
      int now = num(hero, "multiplier");
      switches += now != last ? 1 : 0;
      last = now;
    }
    display.keyReleased(42);
    // Holding the key must not repeat the switch: exactly one change, ending at 1.
    assertEquals(1, switches);
    assertEquals(1, num(hero, "multiplier"));
  }

  @Test
  public void walkingOverConsumablesUsesThemWithABanner() throws Exception {
    newGame();
    Object hero = hero();
    int coins = ((int[]) get(hero, "coinCount"))[0];
    // Spawning type 93 under the hero means it is walked over at once, and coinCount[0] must rise
    // by 10.
    call(hero, "spawnByType", 93, num(hero, "posX"), num(hero, "posY"));
    assertTrue(waitFor(() -> ((int[]) get(hero, "coinCount"))[0] == coins + 10, 3000));
    assertEquals(1, num(find("ItemDrop"), "collected"));
  }

  @Test
  public void standingOnGearComparesItAndTheKeyEquipsIt() throws Exception {
    newGame();
    Object hero = hero();
    int attack = num(hero, "attack");
    call(hero, "spawnByType", 4, num(hero, "posX"), num(hero, "posY"));
    assertTrue(waitFor(() -> get(hero, "attachedUnit") != null, 3000));
    // 35 is the pound key, which equips the piece the hero stands on.
    hold(35, 150);
    assertTrue(waitFor(() -> (Boolean) get(((Object[]) get(hero, "equipment"))[0], "equipped"), 2000));
    assertEquals(attack + 8, num(hero, "attack"));
    assertEquals(null, get(hero, "attachedUnit"));
  }

  @Test
  public void aSlainEnemyDropsItsLoot() throws Exception {
    newGame();
    Object enemy = sprite(3);
    call(enemy, "onCollide", 999, hero(), 0);
    assertTrue(waitFor(() -> find("ItemDrop") != null, 5000));
    assertEquals(7, num(find("ItemDrop"), "magicId"));
    assertEquals(null, sprite(3));
  }

  @Test
  public void anEnemyKeptNearTheHeroStaysItselfWhenItsCellComesBack() throws Exception {
    newGame();
    Object hero = hero();
    Object enemy = sprite(3);
    // Precedence makes x - 20 << 10 equal to (x - 20) << 10, so the enemy stays 20 pixels left of
    // the hero at 600, 800 and then 500.
    for (int x : new int[] {600, 800, 500}) {
      set(hero, "posX", x << 10);
      set(enemy, "posX", x - 20 << 10);
      Thread.sleep(2500);
    }
    assertEquals(1, num(stage(), "currentCell"));
    // The same object must come back rather than a freshly spawned enemy.
    assertTrue(sprite(3) == enemy);
  }

  @Test
  public void aNewGameAfterPlayingStartsFromTheFirstRecord() throws Exception {
    newGame();
    ((int[]) get(hero(), "coinCount"))[0] = 321;
    gotoLevel(1);
    toTitle();
    newGame();
    assertEquals(0, ((int[]) get(hero(), "coinCount"))[0]);
    assertEquals(0, num(cls("game.GameCanvas"), "currentStage"));
  }

  @Test
  public void thePadTeleportsTheHero() throws Exception {
    newGame();
    Object hero = hero();
    set(hero, "posX", 690 << 10);
    set(hero, "posY", 230 << 10);
    // Standing at (690, 230) must move the hero to x 880 and anchorY 200.
    assertTrue(waitFor(() -> num(hero, "posX") == 880 << 10, 8000));
    assertEquals(200 << 10, num(hero, "anchorY"));
    assertTrue(waitFor(() -> !(Boolean) get(cls("game.Stage"), "cameraLocked"), 5000));
  }

  @Test
  public void theMissionFailsWhenTheCompanionDies() throws Exception {
    newGame();
    // The companion is held in the static gameContext field.
    Object companion = get(cls("game.GameObject"), "gameContext");
    call(companion, "onCollide", 999, hero(), 0);
    assertTrue(waitFor(() -> state() == 13, 8000));
    hold(FIRE, 150);
    assertTrue(waitFor(() -> state() == 8 && menuOpen(), 15000));
    // gameContext is read again here, because after the retry it holds a new companion at 100.
    assertEquals(100, num(get(cls("game.GameObject"), "gameContext"), "renderY"));
  }

  @Test
  public void theTimedMissionCountsDownSpawnsWavesAndEndsWithTheResult() throws Exception {
    newGame();
    gotoLevel(1);
    readDialogue();
    Object controller = get(cls("game.Stage"), "controller");
    assertTrue(waitFor(() -> num(controller, "countdown") == 19, 3000));
    assertTrue(waitFor(() -> find("Hero") != null, 3000));
    set(controller, "countdown", 1);
    assertTrue(waitFor(() -> (Boolean) get(cls("game.StoryController"), "showResult"), 15000));
    assertEquals(null, find("Hero"));
    assertTrue(waitFor(() -> num(cls("game.GameCanvas"), "currentStage") == 19, 20000));
  }

  @Test
  public void theArenaBossFightLeadsToTheEnding() throws Exception {
    newGame();
    gotoLevel(19);
    Object boss = sprite(3);
    assertEquals(10, num(boss, "kind"));
    // Passes only when statusSheet is non-null: the ternary yields null otherwise.
    assertEquals(boss, get(boss, "statusSheet") == null ? null : boss);
    call(boss, "onCollide", 999, hero(), 0);
    assertTrue(waitFor(() -> state() == 13 && num(cls("game.GameCanvas"), "gameMode") == 23, 25000));
    hold(FIRE, 150);
    assertTrue(waitFor(() -> state() == 2, 3000));
  }

  @Test
  public void theHudShowsHitPointsAndMana() throws Exception {
    newGame();
    Image frame = Image.createImage(240, 320);
    // Draws the HUD into an off-screen 240x320 image while holding the lock of the displayable on
    // screen.
    synchronized (display.getCurrent()) {
      call(stage(), "drawHud", frame.getGraphics());
    }
    int[] rgb = new int[1];
    frame.getRGB(rgb, 0, 1, 58, 290, 1, 1);
    // Alpha is masked off, and each probed pixel must match the expected colour exactly.
    assertEquals(0x99FF00, rgb[0] & 0xFFFFFF);
    frame.getRGB(rgb, 0, 1, 58, 306, 1, 1);
    assertEquals(10654463, rgb[0] & 0xFFFFFF);
  }

  @Test
  public void soundIsSwitchedFromTheTitle() throws Exception {
    toTitle();
    Class<?> c = cls("game.GameCanvas");
    boolean on = (Boolean) get(c, "soundOn");
    // Steps DOWN until the title selection reaches entry 2.
    while (num(canvas(), "selection") != 2) {
      hold(DOWN, 120);
    }
    hold(FIRE, 150);
    assertEquals(!on, get(c, "soundOn"));
    hold(FIRE, 150);
    assertEquals(on, get(c, "soundOn"));
    assertEquals(60, num(get(c, "sound"), "volume"));
  }

  @Test
  public void savingAndContinuingRestoresTheHero() throws Exception {
    newGame();
    Object hero = hero();
    ((int[]) get(hero, "coinCount"))[0] = 321;
    hold(SOFT_LEFT, 150);
    for (int i = 0; i < 3; i++) {
      hold(DOWN, 120);
    }
    // SOFT_LEFT, then three DOWN presses and FIRE, picks the save entry in the in-game menu.
    hold(FIRE, 150);
    assertTrue((Boolean) call(cls("util.SaveStore"), "hasRecords"));
    ((int[]) get(hero, "coinCount"))[0] = 0;
    toTitle();
    hold(DOWN, 120);
    hold(FIRE, 150);
    assertTrue(waitFor(() -> state() == 8, 15000));
    // The same hero object is checked, so continuing writes the record into it.
    assertEquals(321, ((int[]) get(hero, "coinCount"))[0]);
  }
}
