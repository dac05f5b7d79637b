/*
 * Holds the one live scene and runs it frame by frame. loadScene builds it from a resource stream
 * in steps 0, 1 and 2, in that order: step 0 opens the stream that steps 1 and 2 read, and step 2
 * closes it and creates the controller. reset then spawns the starting sprites and records the
 * starting grid cell. Each frame, update steps sprites, moves the view after the focus sprite and
 * swaps sprites in and out as the view crosses grid cells; render then draws the map, depth-sorted
 * sprites, flashes, banners, story bars and HUD. Nearly all state is static and shared through
 * instance, and dispose drops the scene arrays but keeps pools whose sheets are resident.
 */
package com.obvilio.game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.cache.MusicPlayerBase;
import com.obvilio.effects.ParticleEffect;
import com.obvilio.engine.GameEngine;
import com.obvilio.engine.SpriteAsset;
import com.obvilio.engine.SpriteSheet;
import com.obvilio.engine.TileMap;
import com.obvilio.util.ResourceUtil;
import com.obvilio.util.UiDraw;

public final class Stage {
  /**
   * Frames in which the banner offset grows before it starts shrinking back; see the trace in
   * render.
   */
  private static final int BANNER_SLIDE_IN = 5;

  private static final int BANNER_HOLD = 10;

  /**
   * Reusable GameObjects indexed by type id, one row per type. A row stays null until
   * loadSpritePool fills it.
   */
  private static GameObject[][] spritePool = new GameObject[50][];
  /**
   * One flag per scene spawn slot. It is set when removeAndBlock removes a non-temporary sprite,
   * and spawnSprite then refuses that slot until reset clears it.
   */
  private static boolean[] zoneFlags;
  private static boolean[] dialogFlags;
  /**
   * Slot table: indices below dynamicBase are scene slots matching spawnData, and the 20 above
   * them take dynamic spawns requested with a negative slot id.
   */
  public static GameObject[] sprites;
  /**
   * Compacted copy of the non-null sprites, rebuilt by updateSprites and sorted in place by
   * render.
   */
  private static GameObject[] activeSprites;
  /**
   * Ids queued during a cell change. Its 40 entries bound how many new ids one turnover can queue.
   */
  private static byte[] activeSpriteScratch = new byte[40];
  /**
   * Rows of [sheet/type id, pool size] for the first zoneCount entries, read in loadScene step 1
   * and turned into pools in step 2.
   */
  private static int[][] zoneTable = new int[50][2];
  private static byte[][] dialogData;
  /**
   * Raw spawn record per scene slot: byte 0 is the type id spawnSprite uses, and readHeader
   * receives the whole record.
   */
  public static byte[][] spawnData;

  /**
   * Number of grid cells, rows times columns of gridCellWidth by gridCellHeight pixel cells.
   */
  private int gridCellCount;

  private int gridCellWidth;
  private int gridCellHeight;

  /**
   * Row-major index of the cell holding the view's top-left pixel.
   */
  private int currentCell;
  private static byte[][] cellLayer;
  /**
   * Per-cell slot id lists. The turnover merge in update needs each list sorted ascending.
   */
  private static byte[][] cellSpawnIds;

  private static int extraSpriteCount;

  /**
   * Count of scene spawn slots read in step 1, and also the first index used for dynamic sprites.
   */
  public static int dynamicBase;

  private static int activeCount;

  private static int zoneCount = 0;

  public static int sceneId = -1;

  /**
   * Slot ids spawned on every reset; slot 0 becomes the focus sprite, so it must be among them.
   */
  private static byte[] initialSpawns;

  public GameCanvas game;
  public TileMap camera;

  private GameObject focusSprite;

  public static int pendingScene;

  /**
   * Replaced by loadScene step 0 and by initBattle, so references to an older Stage go stale.
   */
  public static Stage instance = new Stage();

  /**
   * Open only from loadScene step 0 until the end of step 2.
   */
  private static InputStream sceneStream = null;

  private static int shakeTimer;
  private static int shakeAmount;

  public static boolean flashActive = false;
  public static boolean flashSuppressed;

  public static int musicId;
  private static String bannerText;
  private static int bannerDuration;
  private static int bannerTimer;
  private static int bannerOffset;
  private static boolean bannerActive;
  /**
   * Remaining flash frames, counted down in render.
   */
  private static int flashFrames;
  private static int flashColor = 16777215;
  /**
   * Drives the story bars: a positive value counts down and slides them in, and a negative value
   * counts up and slides them out.
   */
  private int slideOffset;

  public ParticleEffect overlay;

  private static StoryController controller;

  public boolean disposed;

  /**
   * Slot 0 is used by drawNumber and most HUD icons. Slot 4 is loaded lazily by render for the
   * boss box and cleared by reset.
   */
  public static SpriteAsset[] images = new SpriteAsset[5];

  private static Image topBackground;
  private static Image gaugeImage;

  public static Image panelImage;
  private static Image bottomBanner;

  private static byte effectTimer = 0;

  private static short effectX = 0;
  private static short effectY = 0;
  private static short effectWidth = 0;
  private static short effectHeight = 0;
  private static int effectColor;

  /**
   * HUD frames left for the enemy status once its renderY drops to zero; resetLives sets 8.
   */
  private byte lives;

  /**
   * closing selects the direction in updatePanel, and returnToMenu selects which game state it
   * ends in.
   */
  public static boolean closing;
  public static boolean returnToMenu;

  /**
   * Height in pixels of each curtain half, kept between 0 and 160 by updatePanel.
   */
  public static int panelOffset = 0;

  public static byte hitFlash;

  /**
   * Each table lists four colours, painted from the widest stripe to the narrowest.
   */
  private static final int[] hpColors = {20481, 38144, 1038592, 10092288};
  private static final int[] energyColors = {11425, 17909, 6316287, 10654463};

  private static final int[] enemyColors = {9311744, 16722176, 16744998, 16762150};
  private static final int[] bossColors = {2621453, 12523008, 12523008, 12523008};

  public static Hero enemy;

  /**
   * While true, enemies and ordinary sprites are not stepped. The recentering branch of update
   * clears it.
   */
  public static boolean cameraLocked;

  public static boolean menuOpen;

  public boolean pendingExit;

  static {
    (new byte[1][])[0] = new byte[] {1};
  }

  /**
   * Instances come only from the static field, loadScene step 0 and initBattle.
   */
  private Stage() {
  }

  public int getSCNWidth() {
    return camera.getPixelWidth();
  }

  public int getSCNHeight() {
    return camera.getPixelHeight();
  }

  public GameCanvas getGame() {
    return game;
  }

  public TileMap getCamera() {
    return camera;
  }

  /**
   * Returns the shared array itself with the valid length in count[0]; entries past that length
   * are left over from earlier frames.
   */
  public static GameObject[] getActiveSprites(int[] count) {
    count[0] = activeCount;

    return activeSprites;
  }

  /**
   * First compacts non-null slots into activeSprites, then steps each by category, so sprites
   * removed during stepping still finish this frame's pass.
   */
  private static void updateSprites() {
    activeCount = 0;

    // find all active sprites
    for (int i = 0; i < sprites.length; i++) {
      if (sprites[i] != null) {
        activeSprites[activeCount++] = sprites[i];
      }
    }

    // then step all sprites
    for (int i = 0; i < activeCount; i++) {
      // gameState 24 freezes every sprite.
      if (activeSprites[i].active && GameCanvas.gameState != 24) {
        // Bullets and spawners always step, even with the camera locked or the menu open.
        if (activeSprites[i].isBullet()
            || activeSprites[i].isSpawner()) {
          activeSprites[i].step();
          activeSprites[i].respawnHero();
        } else if (activeSprites[i].isEnemy() == true) {
          if (cameraLocked == false && menuOpen == false) {
            activeSprites[i].step();
            activeSprites[i].respawnHero();
          } else if (menuOpen == true) {
            activeSprites[i].respawnHero();

            // enemy animations should keep going
            if (activeSprites[i].frameIndex == 0) {
              activeSprites[i].advanceFrame();
            }
          }
        } else if (cameraLocked == false && menuOpen == false
            && GameCanvas.gameState == 8) {
          activeSprites[i].step();
          activeSprites[i].respawnHero();
        } else if (activeSprites[i].frameIndex == 0) {
          activeSprites[i].advanceFrame();
        }
      }
    }
  }

  /**
   * Order matters: story loader, sprite steps, view follow, cell turnover, shake, then
   * recentering. Shake is applied after the offset is set from the followed view, so the jolt is
   * not undone this frame.
   */
  public void update() {
    if (disposed) {
      return;
    }

    if (controller != null) {
      controller.loader.execute();
    }

    // Sprites do not step at all while GameCanvas.isActive is set.
    if (GameCanvas.isActive == false) {
      updateSprites();
    }

    // let the view follow the focus sprite
    game.getEngine().follow(focusSprite,
        camera.getPixelWidth(),
        camera.getPixelHeight());

    // View coordinates carry 10 fractional bits, so the shift gives pixels; for example 51200 >>
    // 10 = 50.
    int scnX = game.getEngine().viewX >> 10;
    int scnY = game.getEngine().viewY >> 10;
    camera.setOffset(scnX, scnY);

    // check sprite cell and select necessary active sprites
    int newCell = (scnY / gridCellHeight) *
        (camera.getPixelWidth() / gridCellWidth) +
        (scnX / gridCellWidth);

    // Merges the old and new sorted id lists in one pass. With old {2,5,7} and new {5,8}: 2 is
    // removed, 5 is kept, 7 is removed, and 8 is queued and spawned.
    if (newCell != currentCell) {
      // turn-over previous cell to new cell
      int i = 0, j = 0,
          ptr = 0;

      // FIRST: walk both sorted id lists
      while (cellSpawnIds[currentCell] != null && cellSpawnIds[newCell] != null &&
          i < cellSpawnIds[currentCell].length &&
          j < cellSpawnIds[newCell].length) {
        byte SID0 = cellSpawnIds[currentCell][i];
        byte SID1 = cellSpawnIds[newCell][j];

        if (SID0 < SID1) {
          // only in the previous cell
          if (sprites[SID0] != null &&
              isClearOfEnemy(sprites[SID0])) {
            sprites[SID0].remove();
          }

          i++;
        } else if (SID0 > SID1) {
          // only in the new cell
          if (SID1 != 0) {
            activeSpriteScratch[ptr++] = SID1;
          }

          j++;
        } else {
          i++;
          j++;
        }
      }

      // SECOND: rest of the previous cell
      while (cellSpawnIds[currentCell] != null &&
          i < cellSpawnIds[currentCell].length) {
        if (sprites[cellSpawnIds[currentCell][i]] != null &&
            isClearOfEnemy(sprites[cellSpawnIds[currentCell][i]])) {
          sprites[cellSpawnIds[currentCell][i]].remove();
        }

        i++;
      }

      // THIRD: add all rest to scratch
      while (cellSpawnIds[newCell] != null &&
          j < cellSpawnIds[newCell].length) {
        if (cellSpawnIds[newCell][j] != 0) {
          activeSpriteScratch[ptr++] = cellSpawnIds[newCell][j];
        }

        j++;
      }

      // FOURTH: spawn needed sprites
      for (int st = 0; st < ptr; st++) {
        if (sprites[activeSpriteScratch[st]] == null) {
          spawnSprite(-1, activeSpriteScratch[st]);
        }
      }

      // CLEAN: set new cell
      currentCell = newCell;
    }

    // check shake
    if (shakeTimer > 0) {
      GameEngine engine = game.getEngine();

      if ((--shakeTimer & 1) == 0) {
        engine.viewX += (shakeAmount << 10);
        camera.offsetX += shakeAmount;

        engine.viewY += (shakeAmount << 10);
        camera.offsetY += shakeAmount;
      } else {
        engine.viewX -= (shakeAmount << 10);
        camera.offsetX -= shakeAmount;

        engine.viewY -= (shakeAmount << 10);
        camera.offsetY -= shakeAmount;
      }
    }

    // scrollTo is retried every frame until it reports arrival; only then are the camera lock and
    // the hero flag cleared.
    if (GameObject.hero.recentering) {
      if (game.engine.scrollTo(focusSprite,
          camera.getPixelWidth() << 10)) {
        cameraLocked = false;
        GameObject.hero.recentering = false;
      }
    }
  }

  /**
   * Paints map, flash, depth-sorted sprites, overlay, hero extras, banner, HUD, story bars and
   * text box, controller output and boss bar, in that order.
   */
  public void render(Graphics g) {
    int i, moved;

    // draw map
    camera.paint(g);

    // update flash effect
    if (flashFrames == 0 &&
        flashActive == true) {
      flashActive = false;
    } else if (flashFrames > 0) {
      if ((--flashFrames & 1) == 0) {
        // Resets the clip to the full 240x320 area, because fillRect is bounded by the current
        // clip.
        g.setClip(0, 0, 240, 320);

        g.setColor(flashColor);
        g.fillRect(0, 0, 240, 320);
      } else if (GameObject.hero.renderY <= 0
          || flashSuppressed) {
        g.setClip(0, 0, 240, 320);

        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, 240, 320);
      }
    }

    // sort sprites from back to front
    GameObject[] poolA = activeSprites;
    int k = activeCount;

    for (i = 0; i < k - 1; i++) {
      moved = i;

      for (int j = i + 1; j < k; j++) {
        GameObject A = poolA[j];
        GameObject B = poolA[moved];

        if (A != null && B != null && (A.anchorY < B.anchorY ||
            (A.anchorY <= B.anchorY && A.posY < B.posY))) {
          moved = j;
        }
      }

      // exchange data
      if (i != moved) {
        GameObject tmp = poolA[i];
        poolA[i] = poolA[moved];
        poolA[moved] = tmp;
      }
    }

    // paint sprites individually
    GameEngine engine = game.getEngine();
    // View position in pixels, handed to each sprite to place itself.
    final int _x = engine.viewX >> 10;
    final int _y = engine.viewY >> 10;

    for (int idx = 0; idx < activeCount; idx++) {
      activeSprites[idx].render(g, _x, _y);
    }

    // paint overlay
    if (this.overlay != null) {
      this.overlay.paint(g);
    }

    // paint hero
    if (GameObject.hero.actionType == 15) {
      GameObject.hero.finishAction();
    } else if (GameObject.hero.effectVisible) {
      GameObject.hero.paintEffect(g);
    } else if (GameObject.hero.attachedUnit != null) {
      GameObject.hero.attachedUnit
          .drawTooltip(g,
              game.engine.viewX >> 10,
              game.engine.viewY >> 10);
    }

    // draw banner
    if (bannerActive) {
      GameCanvas.drawBanner(g, bannerText, 64, 2563879, 16763648, false,
          bannerOffset);

      // Duration 20 gives offsets 1..24 while the timer is below 25, then 5..1 while it is below
      // 30, and the banner ends at 30.
      if (++bannerTimer < bannerDuration + BANNER_SLIDE_IN) {
        bannerOffset = bannerTimer;
      } else if (bannerTimer < bannerDuration + BANNER_HOLD) {
        bannerOffset = bannerDuration + BANNER_HOLD - bannerTimer;
      } else {
        bannerActive = false;
      }
    }

    // The HUD stays under the bars while they are still sliding and is hidden only once the menu
    // is fully in.
    if (menuOpen == false ||
        slideOffset != 0) {
      drawHud(g);
    }

    // A negative slideOffset keeps the bars painted while they slide out after menuOpen is
    // cleared.
    if (menuOpen || slideOffset < 0) {
      if (slideOffset > 0) {
        slideOffset--;

        i = slideOffset;
      } else if (slideOffset < 0) {
        slideOffset++;

        i = slideOffset + 3;
      } else {
        i = 0;
      }

      // paint top bar
      UiDraw.fillRect(g,
          0,
          0 - (i * 33 / 3),
          240,
          33,
          0);

      drawIcon(g,
          120,
          33 - (i * 33 / 3),
          7,
          16);

      UiDraw.drawOutlinedString(g, "剧情中",
          120,
          6 - (i * 33 / 3),
          17, 0, 6785113);

      // paint bottom bar
      UiDraw.fillRect(g,
          0,
          250 + (i * 70 / 3),
          240,
          70,
          0);

      drawIcon(g,
          120,
          250 + (i * 70 / 3),
          8, 16);
    }

    // paint text block
    if (pendingExit) {
      if (slideOffset == 0) {
        UiDraw.drawTextBlock(g);

        i = game.engine.getSelection();

        if (i == 16) {
          game.engine.hide();
          GameEngine.confirm();

          if (StoryController.loading) {
            pendingExit = false;
            return;
          }

          if (UiDraw.layoutText(GameEngine.result, 2) == false) {
            StoryController.loading = true;
            if (controller.loadSucceeded == false) {
              pendingExit = false;
            }
          }
        }
      }
    }

    // controller is assigned only in loadScene step 2, so render needs that step to have run.
    controller.tick();

    StoryController.paintResult(g);

    // boss hp bar
    if (GameObject.gameContext != null &&
        menuOpen == false && GameCanvas.gameState == 8) {
      if (Stage.images[4] == null) {
        Stage.images[4] =
            SpriteAsset.load(19, 2);
      }

      UiDraw.fillRect(g,
          67, 39, 140, 5, 5701793);

      UiDraw.fillRect(g,
          69, 40, 136 *
          GameObject.gameContext.renderY / GameObject.gameContext.maxHp, 3, 16724989);

      UiDraw.fillRect(g,
          69, 41, 136 *
          GameObject.gameContext.renderY / GameObject.gameContext.maxHp, 1, 16758270);

      UiDraw.fillRect(g,
          34, 22, 33, 22, 5701793);

      UiDraw.fillRect(g,
          35, 23, 31, 20, 1114129);

      images[4].paint(g, 35, 23, 3);
    }
  }

  public static void setMusic(int musicID) {
    musicId = musicID;
  }

  /**
   * 显示场景顶部的滑入横幅文字。
   */
  public static void showBanner(String text, int duration) {
    // Restarting resets the timer, so a banner already showing begins its slide again.
    bannerText = text;
    bannerDuration = duration;
    bannerTimer = 0;
    bannerOffset = 0;
    bannerActive = true;
  }

  /**
   * 触发全屏闪烁效果。
   */
  public static void flash(int duration, int color) {
    flashFrames = duration;
    flashColor = color;
    flashActive = true;
  }

  public void setSlideOffset(int value) {
    slideOffset = value;
  }

  /**
   * 将舞台重置为初始状态，清除所有精灵。
   */
  public void reset() {
    instance.camera.resetCache();

    flashFrames = 0;
    shakeTimer = 0;

    enemy = null;

    GameObject.hero.actionType = 0;
    GameObject.hero.renderX = 0;

    flashFrames = 0;
    shakeTimer = 0;

    instance.overlay = null;

    instance.disposed = false;

    controller.loader.reset();
    controller.reset();

    GameObject.gameContext = null;
    GameObject.hero.attachedUnit = null;

    instance.camera.clearRange();

    // Coins are zeroed only when gameMode is below 19.
    if (GameCanvas.gameMode < 19) {
      GameCanvas.coins = 0;
    }

    instance.game.resetTimer();
    cameraLocked = false;
    menuOpen = false;

    GameCanvas.isActive = false;

    images[4] = null;

    // Pools survive a reset; marking their objects inactive lets spawnSprite hand them out again.
    for (int i = 0; i < spritePool.length; i++) {
      for (int j = 0; spritePool[i] != null && j < spritePool[i].length; j++) {
        spritePool[i][j].active = false;
      }
    }

    for (int i = 0; i < zoneFlags.length; i++) {
      zoneFlags[i] = false;
    }

    for (int i = 0; i < dialogFlags.length; i++) {
      dialogFlags[i] = false;
    }

    for (int i = 0; i < sprites.length; i++) {
      sprites[i] = null;
    }

    for (int i = 0; i < activeSprites.length; i++) {
      activeSprites[i] = null;
    }

    for (int i = 0; i < initialSpawns.length; i++) {
      this.spawnSprite(-1, initialSpawns[i]);
    }

    this.focusSprite = sprites[0];
    game.getEngine().centerOn(sprites[0],
        camera.getPixelWidth(),
        camera.getPixelHeight());

    int scnX = game.getEngine().viewX >> 10;
    int scnY = game.getEngine().viewY >> 10;
    camera.setOffset(scnX, scnY);

    // check sprite cell and select necessary active sprites
    int newCell = (scnY / gridCellHeight) *
        (camera.getPixelWidth() / gridCellWidth) +
        (scnX / gridCellWidth);
    // Unlike the turnover path, slot 0 is not skipped here, but it is only spawned if its slot is
    // still empty.
    for (int i = 0; cellSpawnIds[newCell] != null &&
        i < cellSpawnIds[newCell].length; i++) {
      if (sprites[cellSpawnIds[newCell][i]] == null) {
        this.spawnSprite(-1, cellSpawnIds[newCell][i]);
      }
    }

    this.currentCell = newCell;
  }

  /**
   * check if sprite is far enough from the hero
   */
  private static boolean isClearOfEnemy(GameObject sprite) {
    if (sprite.isEnemy() &&
        Math.abs(sprite.posX - GameObject.hero.posX) < 163840) {
      return false;
    }

    return true;
  }

  /**
   * Create an active sprite, and add to sprite array
   */
  public GameObject spawnSprite(int typeId, int slotId) {
    GameObject item = null;

    if (typeId < 0) {
      typeId = spawnData[slotId][0];
    }

    int i = 0;
    // Stops at the first inactive object; if every one is active, i reaches the row length and the
    // result is null.
    while (i < spritePool[typeId].length &&
        (item = spritePool[typeId][i]).active) {
      i++;
    }

    if (i < spritePool[typeId].length) {
      if (slotId < 0) {
        // find empty slot in sprites for a new sprite
        for (int spawnIndex = dynamicBase; spawnIndex < sprites.length; spawnIndex++) {
          if (sprites[spawnIndex] == null) {
            // Dynamic sprites are initialised by reset(), while scene-slot sprites are initialised
            // from their spawn record by readHeader.
            sprites[spawnIndex] = item.attach(this, spawnIndex);
            sprites[spawnIndex].reset();

            return item;
          }
        }

        return null;
      }

      // Blocked slots stay empty until reset clears zoneFlags.
      if (!zoneFlags[slotId]) {
        // put in the main sprite list directly
        sprites[slotId] = item.attach(this, slotId);
        sprites[slotId].readHeader(spawnData[slotId]);

        return item;
      }
    }

    return null;
  }

  /**
   * Remove the sprite,and set its 'active' false.
   */
  public static void removeSprite(int slotId) {
    if (sprites[slotId] == null) {
      return;
    }

    sprites[slotId].active = false;
    sprites[slotId] = null;
  }

  /**
   * Remove the sprite, set its 'active' false and block its slot
   * unless it is temporary.
   */
  public static void removeAndBlock(int slotId) {
    if (sprites[slotId] == null) {
      return;
    }

    sprites[slotId].active = false;

    if (sprites[slotId].isTemporary() == false) {
      zoneFlags[slotId] = true;
    }

    sprites[slotId] = null;
  }

  /**
   * After this, update, render and reset cannot run until loadScene rebuilds the scene. Pools of
   * sheets resident in mode 1 are kept, so a later loadSpritePool for them does nothing.
   */
  public void dispose() {
    this.camera.release();
    this.camera = null;

    for (int i = 0; i < sprites.length; i++) {
      sprites[i] = null;
    }
    sprites = null;

    for (int i = 0; i < activeSprites.length; i++) {
      activeSprites[i] = null;
    }
    activeSprites = null;

    for (int i = 0; i < spritePool.length; i++) {
      if (SpriteSheet.isResident(i, 1) == false &&
          spritePool[i] != null) {
        for (int j = 0; j < spritePool[i].length; j++) {
          spritePool[i][j] = null;
        }
        spritePool[i] = null;
      }
    }

    for (int i = 0; i < cellLayer.length; i++) {
      cellLayer[i] = null;
    }
    cellLayer = null;

    for (int i = 0; i < cellSpawnIds.length; i++) {
      cellSpawnIds[i] = null;
    }
    cellSpawnIds = null;

    for (int i = 0; i < spawnData.length; i++) {
      spawnData[i] = null;
    }
    spawnData = null;

    for (int i = 0; i < dialogData.length; i++) {
      dialogData[i] = null;
    }
    dialogData = null;

    dialogFlags = null;
    zoneFlags = null;
    initialSpawns = null;

    System.gc();
  }

  /**
   * Runs once per type; later calls ignore count, so the first caller fixes the pool size.
   */
  private static void loadSpritePool(int typeId, int count) {
    if (spritePool[typeId] != null) {
      return;
    }

    spritePool[typeId] = new GameObject[count];
    for (int i = 0; i < count; i++) {
      spritePool[typeId][i] =
          GameObject.create(typeId,
              SpriteSheet.get(typeId));
    }
  }

  /**
   * Loads one group of assets per call and returns true only for step 16. A caller stepping from 0
   * finishes after 17 calls, with steps 7 and 9 to 15 doing nothing.
   */
  public static boolean loadStageAssets(int stepId) {
    switch (stepId) {
      case 0: {
        SpriteSheet.loadSheet(38, 1);
        loadSpritePool(38, 15);

        byte[][][][] resBoxSource = new byte[5][3][5][1];

        for (int i = 0; i < 5; i++) {
          for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 5; x++) {
              resBoxSource[i][y][x][0] = (byte) (x + y * 5 + i * 15);
            }
          }
        }
        break;
      }
      case 1:
        GameCanvas.loadSprites();
        GameCanvas.loadImages();

        SpriteSheet.loadSheet(42, 1);
        loadSpritePool(42, 15);

        SpriteSheet.loadSheet(0, 1);
        loadSpritePool(0, 1);

        SpriteSheet.loadSheet(33, 1);
        SpriteSheet.loadSheet(49, 1);
        break;
      case 2:
        images[0] = SpriteAsset.load(21, 1);
        images[1] = SpriteAsset.load(12, 1);
        images[2] = SpriteAsset.load(24, 1);
        images[3] = SpriteAsset.load(28, 1);
        break;
      case 3:
        SpriteSheet.loadSheet(16, 1);

        gaugeImage = ResourceUtil.loadImage("/res/sptpng2.bin", 9);

        topBackground = ResourceUtil.loadImage("/res/sptpng3.bin", 2);
        bottomBanner = ResourceUtil.loadImage("/res/sptpng3.bin", 0);
        break;
      case 4:
        SpriteSheet.loadSheet(25, 1);
        break;
      case 5:
        SpriteSheet.loadSheet(12, 1);
        loadSpritePool(12, 5);

        SpriteSheet.loadSheet(13, 1);
        loadSpritePool(13, 10);

        SpriteSheet.loadSheet(18, 1);
        loadSpritePool(18, 15);
        break;
      case 6:
        panelImage = ResourceUtil.loadImage("/res/sptpng2.bin", 5);
        break;
      case 8:
        GameCanvas.sound = MusicPlayerBase.create(5, "/res/sound.bin", 3);

        // Volume is set from levelIndex right after creating the player, scaled by
        // GameCanvas.scaleFor.
        GameCanvas.levelIndex = 3;
        GameCanvas.sound.setVolume(GameCanvas.scaleFor(GameCanvas.levelIndex));
        break;
      case 16:
        return true;
      default:
        break;
    }

    return false;
  }

  /**
   * Each call runs one step, returns true only when step 2 completes, and returns false after
   * printing any exception.
   */
  public static boolean loadScene(GameCanvas gameCanvas,
      int sceneID,
      int stepId) {
    try {
      switch (stepId) {
        case 0: {
          instance = new Stage();
          instance.camera = new TileMap(240, 264);
          instance.game = gameCanvas;

          sceneStream = ResourceUtil.openEntryStream("/res/scene.bin",
              sceneID);

          instance.gridCellWidth = ResourceUtil.readShort(sceneStream);
          instance.gridCellHeight = ResourceUtil.readShort(sceneStream);

          int entryInfo = 0;
          // An entry byte of 2 is followed by two bytes that are skipped; one more byte is skipped
          // before the map page index.
          if ((entryInfo = sceneStream.read()) == 2) {
            ResourceUtil.readByte(sceneStream);
            ResourceUtil.readByte(sceneStream);
          }

          ResourceUtil.readByte(sceneStream);
          byte pageIndex = ResourceUtil.readByte(sceneStream);

          instance.camera.load(pageIndex);
          break;
        }
        case 1: {
          // Each zone is three bytes: type id, then two bytes whose sum becomes the pool size; 2
          // and 3 give a pool of 5.
          zoneCount = sceneStream.read();
          for (int i = 0; i < zoneCount; i++) {
            zoneTable[i][0] = ResourceUtil.readByte(sceneStream);
            byte pageIndex = ResourceUtil.readByte(sceneStream);
            zoneTable[i][1] = ResourceUtil.readByte(sceneStream) +
                pageIndex;
          }

          // 读取对话框数据
          byte dialogCount;
          dialogData = new byte[dialogCount = ResourceUtil.readByte(sceneStream)][];
          dialogFlags = new boolean[dialogCount];
          for (int i = 0; i < dialogCount; i++) {
            int entryInfo = ResourceUtil.readByte(sceneStream);
            int extra = 22;

            // Each dialog record holds its length byte plus 22 further bytes.
            dialogData[i] = new byte[entryInfo + extra];
            sceneStream.read(dialogData[i]);
          }

          // The unsigned slot count sets dynamicBase and leaves 20 extra slots for dynamic spawns.
          sprites = new
              GameObject[(dynamicBase = sceneStream.read()) + 20];
          activeSprites = new
              GameObject[dynamicBase + 20];
          spawnData = new byte[dynamicBase][];
          zoneFlags = new boolean[dynamicBase];

          for (int i = 0; i < dynamicBase; i++) {
            int entryInfo = ResourceUtil.readByte(sceneStream);
            int extra = 7;

            // Each spawn record holds its length byte plus 7 further bytes.
            spawnData[i] = new byte[entryInfo + extra];
            sceneStream.read(spawnData[i]);
          }
          break;
        }
        case 2: {
          // Cells per column times cells per row; any remainder pixels at the right or bottom edge
          // fall outside the grid.
          instance.gridCellCount =
              (instance.camera.getPixelHeight() / instance.gridCellHeight) *
                  (instance.camera.getPixelWidth() / instance.gridCellWidth);

          cellLayer = new byte[instance.gridCellCount][];

          for (int i = 0; i < instance.gridCellCount; i++) {
            byte entryInfo;
            // Non-positive lengths leave a cell's layer null.
            if ((entryInfo = ResourceUtil.readByte(sceneStream)) > 0) {
              cellLayer[i] = new byte[entryInfo];
              sceneStream.read(cellLayer[i]);
            }
          }

          initialSpawns = new byte[extraSpriteCount = ResourceUtil.readByte(sceneStream)];
          sceneStream.read(initialSpawns);

          // REFILL CELLS FOR SPRITES
          cellSpawnIds = new byte[instance.gridCellCount][];

          for (int i = 0; i < instance.gridCellCount; i++) {
            int entryInfo;
            // read() gives 0..255, so up to 255 ids per cell. Zero leaves the list null, which
            // update treats as empty.
            if ((entryInfo = sceneStream.read()) > 0) {
              cellSpawnIds[i] = new byte[entryInfo];
              sceneStream.read(cellSpawnIds[i]);
            }
          }

          // Pools for zone types are built now, using sheets loaded in mode 2.
          for (int i = 0; i < zoneCount; i++) {
            SpriteSheet.loadSheet(zoneTable[i][0], 2);
            loadSpritePool(zoneTable[i][0], zoneTable[i][1]);
          }

          sceneStream.close();
          sceneStream = null;

          sceneId = sceneID;
          controller = new StoryController(instance);

          return true;
        }
        default:
          break;
      }

      return false;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  public static void startEffect(int effectID, int x, int y, int width, int height, int durationTick) {
    // effectTimer starts at 1, so drawHud fills the stored rectangle for exactly one frame.
    effectTimer = (byte) 1;
    effectX = (short) x;
    effectY = (short) y;
    effectWidth = (short) 12;
    effectHeight = (short) 12;
    effectColor = durationTick;
  }

  /**
   * Fills a black band from the top and one rising from the bottom edge, then draws sheet frames
   * 10 and 11 on their edges. At 160 the two halves meet mid-screen.
   */
  public static void drawPanel(Graphics g, int height) {
    UiDraw.fillRect(g,
        0,
        0,
        240,
        height,
        0);

    SpriteSheet panelSheet = SpriteSheet.get(16);
    panelSheet.paint(g,
        120,
        height,
        10,
        0,
        0);

    UiDraw.fillRect(g, 0, 320 - height, 240, Stage.panelOffset, 0);

    panelSheet.paint(g,
        120,
        320 - height,
        11,
        0,
        0);
  }

  /**
   * Closing repaints the scene underneath and shrinks the curtain 32 px per call: 160 goes through
   * 128 down to -32, so it finishes on the sixth call. Opening grows by 32 clamped at 160 and
   * returns true on the call after it reaches 160, the sixth call from 0.
   */
  public boolean updatePanel(Graphics g) {
    // 重画底下的画面
    if (closing) {
      if (returnToMenu) {
        updateSprites();
        Stage.instance.render(g);
      } else if (GameCanvas.gameMode == 23) {
        GameCanvas.initEnding();
      } else if (GameCanvas.coins == 0) {
        this.game.drawScene(g, true, false);
      } else {
        this.game.drawScene(g, false, false);
      }
    }

    // 画慢慢加长的幕帆
    drawPanel(g, Stage.panelOffset);

    if (closing) {
      // 正在拉起来
      panelOffset -= 32;

      if (panelOffset < 0) {
        if (returnToMenu) {
          GameCanvas.gameState = 8;
        } else {
          GameCanvas.gameState = 13;

          if (GameCanvas.coins == 0) {
            this.game.bossHp = 0;
          }
        }

        return true;
      }
    } else {
      if (panelOffset == 160) {
        if (returnToMenu) {
          GameCanvas.gameState = 12;
        } else {
          GameCanvas.setFade(true, false);
        }

        return true;
      }

      panelOffset += 32;

      if (panelOffset > 160) panelOffset = 160;
    }

    return false;
  }

  public void drawHud(Graphics g) {
    int progress;
    int req;

    g.drawImage(topBackground, 0, 0, 20);

    // 金币数
    UiDraw.drawNumber(g, images[0],
        233,
        4,
        GameObject.hero.coinCount[0], false, false);

    // The countdown and its icon appear only while the controller's countdown is nonzero.
    if (controller.getCountdown() != 0) {
      controller.paintCountdown(g, 169);

      images[0].paint(g, 170, 2, 43);
    }

    // 敌人血量
    if (enemy != null) {
      // shownHp is drawn in bossColors under renderY in enemyColors, so while shownHp is the
      // larger of the two its extra length shows beyond the enemy bar.
      enemy.statusSheet.paint(g, 0,
          1, 11, 0, 0);

      enemy.updateStatus();

      g.setColor(16711680);

      drawGauge(g,
          42,
          3,
          90,
          enemy.shownHp,
          enemy.maxHp,
          bossColors);

      drawGauge(g,
          42,
          3,
          90,
          enemy.renderY,
          enemy.maxHp,
          enemyColors);

      images[0].paint(g, 19,
          6,
          51);

      UiDraw.drawNumber(g, images[0],
          26,
          5,
          enemy.ownerTag, false, true);

      // Each frame with the enemy at zero or less costs one life and flickers frame 12. Starting
      // from 8, the status is dropped after 8 such frames.
      if (enemy.renderY <= 0) {
        lives--;

        SpriteSheet panelSheet = SpriteSheet.get(16);
        panelSheet.paint(g,
            0,
            0,
            12,
            GameCanvas.frame % 2,
            0);

        if (lives <= 0) {
          enemy = null;
        }
      }
    }

    g.drawImage(bottomBanner, 0, 320, 36);

    // draw distance
    final int THRESHOLD = 106;

    // Bar length is progress*106/req; 30 of 60 gives 53 px. req must be nonzero whenever progress
    // is.
    progress = GameObject.hero.timer - GameObject.hero.progressStart;
    req = GameObject.hero.progressEnd - GameObject.hero.progressStart;

    if (progress != 0) {
      g.setColor(0x4D39);
      g.fillRect(129, 269, progress * THRESHOLD / req, 3);

      g.setColor(0x7B4A);
      g.fillRect(129, 270, progress * THRESHOLD / req, 1);
    }

    UiDraw.drawNumber(g, images[0],
        36, 308, GameObject.hero.ownerTag, false, false);

    // draw hp-bar
    drawLargeGauge(g,
        57,
        286,
        48,
        GameObject.hero.renderY,
        GameObject.hero.maxHp,
        hpColors);

    // The flash rectangle is painted before the energy gauge, so the gauge stays on top of it.
    if (hitFlash > 0) {
      hitFlash--;

      UiDraw.fillRect(g,
          57, 302, 48, 10, 12523008);
    }

    drawLargeGauge(g,
        57,
        302,
        48,
        GameObject.hero.energy,
        GameObject.hero.maxEnergy,
        energyColors);

    images[2].paint(g, 43, 263, GameConfig.multiplierFrame(GameObject.hero.multiplier));

    // Clips the gauge image to whole tenths of its height, or fifths when chargeMax is below 10.
    // Amount 27 of 50 gives 27/5 = 5 tenths, so half the height shows.
    if (GameObject.hero.chargeAmount > 0) {
      if (GameObject.hero.chargeMax >= 10) {
        g.setClip(43,
            263,
            gaugeImage.getWidth(),
            (GameObject.hero.chargeAmount /
                (GameObject.hero.chargeMax / 10)) *
                gaugeImage.getHeight() / 10);
      } else {
        g.setClip(43,
            263,
            gaugeImage.getWidth(),
            (GameObject.hero.chargeAmount /
                (GameObject.hero.chargeMax / 5)) *
                gaugeImage.getHeight() / 5);
      }

      g.drawImage(gaugeImage, 43, 263, 20);
    }

    // DRAW ATK/DEF
    UiDraw.drawNumber(g, images[0],
        158, 282, GameObject.hero.attack, false, false);

    UiDraw.drawNumber(g, images[0],
        218, 282, GameObject.hero.defense, false, false);

    // DRAW EQUIP ICONS
    for (int i = 0; i < GameObject.hero.equipment.length; i++) {
      if (GameObject.hero.equipment[i].equipped) {
        if (GameObject.hero.attachedUnit != null &&
            GameObject.hero.attachedUnit.grade == i) {
          g.setColor(16775807);
          g.drawRoundRect(122 + i * 21, 303, 17, 17, 1, 1);
        }

        GameObject.hero.equipment[i].drawSlot(g, 125 + i * 21, 306);
      }
    }

    if (effectTimer > 0) {
      effectTimer--;

      UiDraw.fillRect(g,
          effectX,
          effectY,
          effectWidth,
          effectHeight,
          effectColor);
    }

    // Corner prompts depend on gameState, and in state 8 they are hidden while isActive is set or
    // the menu is open.
    if (GameCanvas.gameState == 8) {
      if (GameCanvas.isActive || menuOpen) {
        return;
      }

      // 左右箭头
      SpriteSheet panelSheet = SpriteSheet.get(16);
      panelSheet.paint(g, 10, 312, 5, GameCanvas.frame % 8, 0);
      panelSheet.paint(g, 230, 312, 6, GameCanvas.frame % 8, 0);
    } else if (GameCanvas.gameState == 18) {
      SpriteSheet panelSheet = SpriteSheet.get(16);
      panelSheet.paint(g, 14, 245, 5, GameCanvas.frame % 10, 0);
    } else if (GameCanvas.gameState == 20 || GameCanvas.gameState == 19) {
      images[0].paint(g, 11, 245, 24);
      images[0].paint(g, 217, 245, 22);
    } else if (GameCanvas.gameState == 4 &&
        game.fadeAlpha == 4) {
      images[0].paint(g, 217, 245, 22);
    } else if (GameCanvas.gameState == 24) {
      // NOOP
    } else if (GameCanvas.gameState == 13) {
      // NOOP
    } else {
      images[0].paint(g, 11, 245, 23);
      images[0].paint(g, 217, 245, 22);
    }
  }

  /**
   * Width is value*90/maxValue, drawn as four stripes that narrow toward the middle; 45 of 90
   * fills 45 px. A zero value draws nothing.
   */
  private static void drawGauge(Graphics g,
      int x, int y, int width,
      int value, int maxValue,
      int[] colors) {
    if (value == 0) return;

    g.setColor(colors[0]);
    g.fillRect(42, 3, value * 90 / maxValue, 7);
    g.setColor(colors[1]);
    g.fillRect(42, 4, value * 90 / maxValue, 5);
    g.setColor(colors[2]);
    g.fillRect(42, 5, value * 90 / maxValue, 3);
    g.setColor(colors[3]);
    g.fillRect(42, 6, value * 90 / maxValue, 1);
  }

  /**
   * Width is value*48/maxValue; 30 of 120 gives 12 px. Then value, separator frame 19 and maxValue
   * are printed above the bar.
   */
  private static void drawLargeGauge(Graphics g,
      int x, int y, int width,
      int value, int maxValue,
      int[] colors) {
    if (value == 0) {
      return;
    }

    g.setColor(colors[0]);
    g.fillRect(57, y, value * 48 / maxValue, 10);
    g.setColor(colors[1]);
    g.fillRect(57, y + 2, value * 48 / maxValue, 6);
    g.setColor(colors[2]);
    g.fillRect(57, y + 3, value * 48 / maxValue, 4);
    g.setColor(colors[3]);
    g.fillRect(57, y + 4, value * 48 / maxValue, 2);

    // value / max numbers
    UiDraw.drawNumber(g, images[0],
        78, y - 3, value, false, false);

    images[0].paint(g, 77, y - 3, 19);

    UiDraw.drawNumber(g, images[0],
        85, y - 3, maxValue, false, true);
  }

  /**
   * The frame is GameCanvas.frame modulo the icon's frame count, so the animation loops.
   */
  public void drawIcon(Graphics g, int x, int y, int iconID, int tick) {
    SpriteSheet panelSheet = SpriteSheet.get(16);

    panelSheet.paint(g, 120,
        y,
        iconID,
        GameCanvas.frame % panelSheet.getFrameLength(iconID),
        0);
  }

  /**
   * Mode 23 starts a fade; any other mode reloads the battle map and layout.
   */
  public void setGameState(int state) {
    GameCanvas.gameMode = state;
    if (state == 23) {
      GameCanvas.setFade(false, false);
    } else {
      game.battleMap.reload();
      game.refreshLayout();
    }
  }

  public void resetLives() {
    lives = 8;
  }

  /**
   * Binary minus binds before >>, so each line converts world to screen pixels. The target is
   * raised 20 px. Steps of about 12 px run along the longer axis while the other coordinate is
   * interpolated toward the target with jitter, until at most 4 px remain; a final segment then
   * joins the target, and every segment is three lines thick.
   */
  public void drawLightning(Graphics g,
      int sx, int sy, int tx, int ty,
      int col1, int col2) {
    int ox = tx - game.getEngine().viewX >> 10;
    int oy = (ty - game.getEngine().viewY >> 10) - 20;

    int x = sx - game.getEngine().viewX >> 10;
    int y = sy - game.getEngine().viewY >> 10;

    int dx = ox - x;
    int dy = oy - y;

    int lenX = dx;
    int lenY = dy;

    if (Math.abs(dx) < Math.abs(dy)) {
      // 起始点向下逼近
      while ((dy > 0) ? (lenY > 4) : (lenY < -4)) {
        int moved = (dy > 0 ?
            12 + UiDraw.signedRandomMod(5)
            : -12 - UiDraw.signedRandomMod(5));

        int t = ox - (lenY * dx / dy) +
            UiDraw.signedRandomMod(15);

        lenY -= moved;

        g.setColor(col1);
        g.drawLine(x, y, t, y + moved);
        g.setColor(col2);
        g.drawLine(x - 1, y, t - 1, y + moved);
        g.drawLine(x + 1, y, t + 1, y + moved);

        y += moved;
        x = t;
      }
    } else {
      while ((dx > 0) ? (lenX > 4) : (lenX < -4)) {
        int moved = (dx > 0 ?
            12 + UiDraw.signedRandomMod(5)
            : -12 - UiDraw.signedRandomMod(5));

        int t = oy - (lenX * dy / dx) +
            UiDraw.signedRandomMod(15);

        lenX -= moved;

        g.setColor(col1);
        g.drawLine(x, y, x + moved, t);
        g.setColor(col2);
        g.drawLine(x, y - 1, x + moved, t - 1);
        g.drawLine(x, y + 1, x + moved, t + 1);

        x += moved;
        y = t;
      }
    }

    // last segment to the target
    g.setColor(col1);
    g.drawLine(x, y, ox, oy);
    g.setColor(col2);
    g.drawLine(x, y - 1, ox, oy - 1);
    g.drawLine(x, y + 1, ox, oy + 1);
  }

  public static void shake(int amount, int duration) {
    shakeTimer = amount;
    shakeAmount = 1;
  }

  /**
   * Sets up a battle view on map page 40 with sheet 44 and icons 7 to 9; it sets neither game nor
   * controller.
   */
  public static void initBattle() {
    instance = new Stage();
    instance.camera = new TileMap(240, 264);
    instance.camera.load(40);

    instance.camera.resetCache();

    SpriteSheet.loadSheet(44, 2);

    // load UI icons
    for (int i = 7; i < 10; i++) {
      GameCanvas.icons[i] = ResourceUtil.loadImage("/res/sptpng6.bin", i);
    }
  }

  /**
   * Releases the same icons 7 to 9 that initBattle loads, then the map.
   */
  public static void releaseBattle() {
    int i;

    for (i = 7; i < 10; i++) {
      GameCanvas.icons[i] = null;
    }

    instance.camera.release();
  }
}
