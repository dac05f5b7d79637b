package com.obvilio.game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.cache.MusicPlayerBase;
import com.obvilio.engine.GameEngine;
import com.obvilio.engine.SpriteSheet;
import com.obvilio.util.ResourceUtil;
import com.obvilio.util.SaveStore;
import com.obvilio.util.UiDraw;

/**
 * The game controller: splash, loading, title menu, help, scene loading, play, pause menu with
 * equipment, the result screens and the ending, music and the save record.
 *
 * States: 0 splash, 1 loading, 2 title, 5 help, 12 scene loading, 8 play, 4 pause menu, 13 result
 * or ending, 24 curtain (Stage.updatePanel).
 */
public final class GameCanvas {
  /**
   * The splash length. The guards expect splashFrames to end at this value and checkOffset at
   * SPLASH_FRAMES * FRAME_MILLIS, which is 640.
   */
  private static final int SPLASH_FRAMES = 10;
  private static final int FRAME_MILLIS = 64;
  /**
   * The order matches the cases in drawTitle. The sound item is found by its text.
   */
  private static final String[] titleItems = {"开始游戏", "继续游戏", "声音", "操作说明", "退出"};
  /**
   * The order matches the cases in drawPauseMenu.
   */
  private static final String[] menuItems = {"继续", "装备", "声音", "保存进度", "回主菜单"};
  private static final String helpText = "操作说明\r\n方向键: 移动\r\n5键/确定: 攻击，连按连击\r\n"
      + "0键: 施放当前魔法\r\n*键: 切换魔法\r\n#键: 拾取装备\r\n1键: 能量满时释放必杀\r\n左软键: 菜单\r\n右软键: 返回";

  public static int gameState;
  public static int gameMode;
  public static int currentStage;
  public static int frame;
  public static int levelIndex;
  // Flow value a level command may use as the next level; cleared in story levels.
  public static int coins;
  public static boolean isActive;
  public static Image[] icons = new Image[10];
  public static MusicPlayerBase sound;
  public static boolean soundOn = true;

  // The start's record: frames the splash was shown, the splash time accounted for them, and the
  // loading steps run. An untampered start ends with 10, 640 and 17.
  private static int splashFrames;
  private static long checkOffset;
  private static int loadSteps;
  private static boolean unlocked;

  public GameEngine engine;
  // The level loader the script's level change restarts (reload) for gameMode.
  public final GameCanvas battleMap = this;
  // Cleared when the curtain opens on a failed mission.
  public int bossHp;
  // Pause menu page: 0 the list, 4 the equipment.
  public int fadeAlpha;
  // Highlighted item of the title or pause menu
  private int selection;
  private int loadStep;
  private SaveStore save;
  // The hero's record at the start of the scene being played, restored by a retry
  private byte[] checkpoint;
  // The hero's record when loading ends, restored by a new game
  private byte[] initialRecord;

  public GameCanvas(GameEngine engine) {
    this.engine = engine;
  }

  public GameEngine getEngine() {
    return engine;
  }

  // --- guards: true means the start did not run as it should ---

  public static boolean verifyChecksum10() {
    return splashFrames != SPLASH_FRAMES;
  }

  public static boolean verifyChecksum17() {
    return loadSteps != 17;
  }

  public static boolean isHitCheckBlocked() {
    return checkOffset != SPLASH_FRAMES * FRAME_MILLIS;
  }

  public static boolean isEffectBlocked() {
    // Also true until the splash has run through, because unlocked is still false.
    return !unlocked || verifyChecksum17();
  }

  public static boolean isDescriptionHidden() {
    return verifyChecksum10() || isHitCheckBlocked();
  }

  // Null until the splash has run through.
  public static InputStream openResource(Class cls, String name) {
    if (!unlocked) {
      return null;
    }
    // With no class given, the lookup goes through String's class.
    return cls != null ? cls.getResourceAsStream(name) : "".getClass().getResourceAsStream(name);
  }

  // 0 until the splash has run through.
  public static long timeMillis() {
    return unlocked ? System.currentTimeMillis() : 0;
  }

  // Volume for a sound level 0-5.
  public static int scaleFor(int level) {
    // For example, level 3 gives 60 and level 5 gives 100.
    return level * 20;
  }

  public static void loadSprites() {
    int[] portraits = {25, 26, 27, 28, 29, 30, 31, 46};
    for (int i = 0; i < portraits.length; i++) {
      // Mode 1 keeps these sheets resident across scenes.
      SpriteSheet.loadSheet(portraits[i], 1);
    }
  }

  // Title and result screen pictures, /res/sptpng6.bin entries 0 and 1.
  public static void loadImages() {
    for (int i = 0; i < 2; i++) {
      icons[i] = ResourceUtil.loadImage("/res/sptpng6.bin", i);
    }
  }

  /**
   * A banner across the screen at y that opens with step (1-5) and shows the text from step 5.
   */
  public static void drawBanner(Graphics g, String text, int y, int bg, int fg, boolean unused,
      int step) {
    // The bar grows 4 px per step up to 20 px, centred on y: at step 2 it is 8 px tall, starting
    // at y - 4.
    int h = Math.min(step, 5) * 4;
    UiDraw.fillRect(g, 0, y - h / 2, 240, h, bg);
    g.setClip(0, 0, 240, 320);
    if (step >= 5 && text != null) {
      UiDraw.drawOutlinedString(g, text, 120, y - GameEngine.lineHeight / 2,
          Graphics.TOP | Graphics.HCENTER, 0, fg);
    }
  }

  /**
   * Starts the curtain: opening (closing true) or closing. With returnToMenu the curtain opens
   * onto play, or, closed, leads to the scene loading; otherwise it opens onto the result screen.
   */
  public static void setFade(boolean closing, boolean returnToMenu) {
    // Passing true for closing starts the panels at 160; otherwise they start at 0.
    Stage.panelOffset = closing ? 160 : 0;
    Stage.closing = closing;
    Stage.returnToMenu = returnToMenu;
    gameState = 24;
  }

  // The ending: text rising over a black screen.
  public static void initEnding() {
    Graphics g = GameEngine.result;
    UiDraw.fillRect(g, 0, 0, 240, 320, 0);
    g.setColor(0xC7C7C7);
    // The text rises 2 px a frame and starts again from y 320 every 200 frames.
    int y = 320 - frame * 2 % 400;
    g.drawString("一切已归于宁静。", 120, y, Graphics.TOP | Graphics.HCENTER);
    g.drawString("全剧终", 120, y + 40, Graphics.TOP | Graphics.HCENTER);
  }

  // Mission failed (failed, in a story level) or the arena lost, or the ending.
  public void drawScene(Graphics g, boolean failed, boolean unused) {
    if (gameMode == 23) {
      initEnding();
      return;
    }
    g.drawImage(icons[1], 0, 0, Graphics.TOP | Graphics.LEFT);
    drawBanner(g, failed ? "任务失败，是否继续？" : "胜负已分", 150, 0x3E0400, 0xEA4416, false, 5);
    g.setColor(0xFFFFFF);
    UiDraw.drawSoftKeys(g, 0, 0, 240, 320, "继续", "退出");
  }

  // Level change from the script: load gameMode next.
  public void reload() {
    loadStep = 0;
  }

  public void refreshLayout() {
    if (sound != null) {
      sound.stop2();
    }
    setFade(false, true);
  }

  // Restarts the animation counter for a new scene.
  public void resetTimer() {
    frame = 0;
  }

  public void paint(Graphics g) {
    // Counts every paint in every state; initEnding scrolls by it.
    frame++;
    switch (gameState) {
      case 0:
        drawSplash(g);
        break;
      case 1:
        // 17 steps make 100%, so step 8 shows 47%.
        drawLoading(g, loadSteps * 100 / 17);
        // Every call counts a step, and verifyChecksum17 expects 17 once loading is done.
        if (Stage.loadStageAssets(loadSteps++)) {
          save = SaveStore.open("STAGE006", 150);
          // Taken after all assets are loaded; a new game restores it.
          initialRecord = GameObject.hero.getSaveData();
          gameState = 2;
        }
        break;
      case 2:
        drawTitle(g);
        break;
      case 5:
        UiDraw.fillRect(g, 0, 0, 240, 320, 0);
        g.setColor(0xFFFFFF);
        UiDraw.dst_ndot(g, helpText, 0, 10, 10, 20, GameEngine.lineHeight + 4, 0);
        UiDraw.drawSoftKeys(g, 0, 0, 240, 320, null, "返回");
        // Any key leaves the help screen.
        if (engine.pollKey() != 0) {
          gameState = 2;
        }
        break;
      case 12:
        loadScene(g);
        break;
      case 8:
        Stage.instance.update();
        Stage.instance.render(g);
        // Key 65536 opens the pause menu only when no stage menu is open and the camera is not
        // locked.
        if (engine.pollKey() == 65536 && !Stage.menuOpen && !Stage.cameraLocked) {
          selection = 0;
          fadeAlpha = 0;
          gameState = 4;
        }
        break;
      case 4:
        Stage.instance.render(g);
        drawPauseMenu(g);
        break;
      case 13:
        // With coins at 0, the screen offers to continue a failed mission.
        drawScene(g, coins == 0, false);
        onResultKey(engine.pollKey());
        break;
      case 24:
        // Keys pressed under the curtain are dropped when it is done.
        if (Stage.instance.updatePanel(g)) {
          GameEngine.confirm();
        }
        break;
      default:
        break;
    }
  }

  // Shows the splash for SPLASH_FRAMES frames, then opens resources and starts loading.
  private void drawSplash(Graphics g) {
    UiDraw.fillRect(g, 0, 0, 240, 320, 0);
    g.setColor(0xFFFFFF);
    // The bar grows 10 px a frame; the last frame drawn shows 90 px.
    g.fillRect(70, 150, splashFrames * 10, 4);
    splashFrames++;
    checkOffset += FRAME_MILLIS;
    // Only equality is checked, so the state must change on this frame. From here on openResource
    // and timeMillis work.
    if (splashFrames == SPLASH_FRAMES) {
      unlocked = true;
      gameState = 1;
    }
  }

  private static void drawLoading(Graphics g, int percent) {
    UiDraw.fillRect(g, 0, 0, 240, 320, 0);
    g.setColor(0x3D40FF);
    g.drawRect(59, 160, 121, 6);
    // For example, 50% fills 60 of the 120 px.
    g.fillRect(60, 161, percent * 120 / 100, 5);
    g.setColor(0xFFFFFF);
    g.drawString(percent + "%", 120, 140, Graphics.TOP | Graphics.HCENTER);
  }

  private int moveSelection(int key, int count) {
    if (key == 4) {
      // Adding count - 1 keeps the index non-negative, so moving up from item 0 wraps to the last
      // item.
      selection = (selection + count - 1) % count;
    } else if (key == 8) {
      selection = (selection + 1) % count;
    }
    return key;
  }

  private void drawMenu(Graphics g, String[] items, int top) {
    for (int i = 0; i < items.length; i++) {
      String text = items[i];
      if (items[i].equals("声音")) {
        text += soundOn ? " 开" : " 关";
      }
      UiDraw.drawOutlinedString(g, text, 120, top + i * (GameEngine.lineHeight + 8),
          Graphics.TOP | Graphics.HCENTER, i == selection ? 0xC02020 : 0, 0xFFFFFF);
    }
  }

  private void drawTitle(Graphics g) {
    g.drawImage(icons[0], 0, 0, Graphics.TOP | Graphics.LEFT);
    drawMenu(g, titleItems, 150);
    int key = moveSelection(engine.pollKey(), titleItems.length);
    // Only key 16 acts on the highlighted item; keys 4 and 8 only move the highlight.
    if (key != 16) {
      return;
    }
    switch (selection) {
      case 0:
        GameObject.hero.loadSaveData(initialRecord);
        startGame(0);
        break;
      case 1:
        // Continue does nothing when no record is saved. Otherwise it starts at gameMode as it
        // stands after loading.
        if (SaveStore.hasRecords()) {
          save.load();
          startGame(gameMode);
        }
        break;
      case 2:
        toggleSound();
        break;
      case 3:
        gameState = 5;
        break;
      default:
        engine.midlet.notifyDestroyed();
    }
  }

  private void startGame(int mode) {
    gameMode = mode;
    coins = 0;
    reload();
    gameState = 12;
  }

  private void toggleSound() {
    soundOn = !soundOn;
    if (!soundOn) {
      sound.stop2();
    } else if (gameState == 4) {
      sound.play(Stage.musicId % 3, -1);
    }
  }

  // Scene loading: the three parts of the scene, then the reset and the curtain opening.
  private void loadScene(Graphics g) {
    drawLoading(g, loadStep * 25);
    // The first step frees the previous scene if one was built.
    if (loadStep == 0 && Stage.instance.camera != null) {
      Stage.instance.dispose();
    }
    if (loadStep < 3) {
      if (!Stage.loadScene(this, gameMode, loadStep)) {
        // Part 2 repeats until it reports done; parts 0 and 1 move on whatever they return.
        if (loadStep == 2) {
          return;
        }
      }
    } else {
      currentStage = gameMode;
      Stage.instance.reset();
      // Taken after the reset, so a retry restores the hero as this scene began.
      checkpoint = GameObject.hero.getSaveData();
      engine.hide();
      GameEngine.confirm();
      if (soundOn) {
        sound.play(Stage.musicId % 3, -1);
      }
      setFade(true, true);
    }
    // loadStep ends at 4 after the final step, and state 24 takes over from there.
    loadStep++;
  }

  private void drawPauseMenu(Graphics g) {
    UiDraw.fillRect(g, 40, 70, 160, 150, 0x271F27);
    g.setClip(0, 0, 240, 320);
    int key = engine.pollKey();
    // Page 4 is the equipment list; key 131072 or 16 returns to the menu list.
    if (fadeAlpha == 4) {
      drawEquipment(g);
      if (key == 131072 || key == 16) {
        fadeAlpha = 0;
      }
      return;
    }
    drawMenu(g, menuItems, 80);
    moveSelection(key, menuItems.length);
    if (key == 131072) {
      gameState = 8;
    } else if (key == 16) {
      switch (selection) {
        case 0:
          gameState = 8;
          break;
        case 1:
          fadeAlpha = 4;
          break;
        case 2:
          toggleSound();
          break;
        case 3:
          save.save();
          Stage.showBanner("进度已保存", 20);
          gameState = 8;
          break;
        default:
          // Going back to the title stops the music. The scene stays built until the next scene
          // load disposes of it.
          sound.stop2();
          selection = 0;
          gameState = 2;
      }
    }
  }

  // The five equipment slots with the worn item's name.
  private void drawEquipment(Graphics g) {
    HeroSprite hero = GameObject.hero;
    for (int i = 0; i < hero.equipment.length; i++) {
      // Slots are 26 px apart, starting at y 84.
      int y = 84 + i * 26;
      if (hero.equipment[i].equipped) {
        hero.equipment[i].drawSlot(g, 56, y);
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString(hero.equipment[i].getName(), 76, y, Graphics.TOP | Graphics.LEFT);
      } else {
        g.setColor(0x808080);
        g.drawRect(56, y, 12, 12);
      }
    }
  }

  // Result screen keys: fire or the left soft key retries the scene as it started, the right one
  // quits.
  private void onResultKey(int key) {
    // After the ending, either key goes back to the title; there is no retry.
    if (gameMode == 23) {
      if (key == 16 || key == 131072) {
        gameState = 2;
      }
    } else if (key == 16 || key == 65536) {
      // Restores the hero's record from the start of the scene, so a retry drops whatever changed
      // during the failed attempt.
      GameObject.hero.loadSaveData(checkpoint);
      startGame(gameMode);
    } else if (key == 131072) {
      gameState = 2;
    }
  }
}
