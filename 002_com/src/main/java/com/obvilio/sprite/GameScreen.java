/*
 * Runs every screen of the game as one state machine, and during play hands the work to a Scene.
 * The static screenState picks the screen and Scene.phase counts the steps within it. Once per
 * frame, render draws the current state, polls keys, advances Scene.phase and may switch
 * screenState. handleInput and handleBack react to separate confirm and back events in the same
 * states. The usual path is title carousel, chapter banner and shop, loading state 4, then play
 * state 5. Every method except the constructor first compares one checkSeed field with the
 * matching GameStarter.seeds entry and returns at once if they differ.
 */
package com.obvilio.sprite;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import audio.MusicPlayer;
import com.obvilio.engine.Animation;
import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.TileMap;
import com.obvilio.util.Render;
import com.obvilio.util.ResourceReader;
import com.obvilio.util.SaveSlot;
import com.obvilio.util.ScrollList;
import com.obvilio.util.TextBlock;
import unnamed.GameStarter;

public final class GameScreen {
   /**
    * Stays false until the volume screen is confirmed for the first time. It decides whether
    * confirming shows the title fade-in from phase 0, with logo and carousel loading, or jumps
    * back to the title at phase 25.
    */
   private boolean firstRun = false;
   /**
    * palette and paletteIndex are passed to Scene.drawGauge for each of the three stat gauges on
    * the stats panel.
    */
   private static final int[][] palette = new int[][]{{6209024}, {12058410}, {10516991}, {15668094}};
   private static final int[] paletteIndex = new int[]{6};
   /**
    * Set in render state 14 once cheatInput equals 779977. When set, a finished chapter story
    * opens the level picker (state 16) instead of loading the level.
    */
   public boolean cheatEnabled;
   /**
    * Built from decimal digits on the volume screen: key 8192 appends 7 and key 32768 appends 9.
    * For example, 8192, 8192, 32768, 32768, 8192, 8192 gives 7, 77, 779, 7799, 77997, 779977.
    */
   private int cheatInput;
   /**
    * loadResources copies these into labelTexts. State 15 draws index 5 through labelTexts, and
    * state 27 draws index 6 directly.
    */
   private String[] dialogTexts = new String[]{"是", "否", "继续", "返回", "是否开启声音？", "是否覆盖存档？", "暂无存档"};
   /**
    * Labels cycled by the in-game bar in state 3. The constructor copies the array length into
    * menuCount so the cursor wraps at the right place.
    */
   private String[] menuItems = new String[]{"继续游戏", "声音选项", "游戏帮助", "返回菜单"};
   /**
    * One x, y, width, height rectangle per chapter, indexed by chapterIndex and drawn over the
    * banner image, shifted down by bannerY. Its nine rows match chapterTitles and chapterNumbers.
    */
   private static final int[][] layoutRects = new int[][]{{0, 98, 27, 54}, {0, 32, 27, 69}, {0, 2, 30, 28}, {136, 2, 43, 31}, {113, 42, 65, 48}, {37, 2, 88, 52}, {39, 62, 70, 41}, {37, 113, 66, 42}, {112, 101, 66, 54}};
   private static final String[] chapterTitles = new String[]{"事端", "火速", "遭遇", "纠缠", "终结", "再会", "假相", "聚首", "激斗"};
   private static final String[] chapterNumbers = new String[]{"一", "二", "三", "四", "五", "六", "七", "八", "九"};
   private int menuCount;
   private int menuIndex;
   private int levelCount;
   /**
    * The level that state 4 builds. updateChapter snaps it to the start of its chapter, and state
    * 16 moves it within 0..levelCount-1.
    */
   public static int currentLevel = 0;
   public static int chapterIndex;
   /**
    * Set once state 4 reaches phase 4. A later load of the same sceneId then jumps straight to
    * phase 4 and only resets the view. Paths that must force a full rebuild clear it.
    */
   private boolean pendingLoad;
   /**
    * Selected title entry, 0..carouselCount-1. carouselCount is set to 6 when stage loading ends,
    * matching the six entries of carouselPositions.
    */
   private int carouselIndex;
   private int carouselOffset;
   private int carouselCount;
   /**
    * Text read from string.bin for pages 10 and 11. readHeader fills textBounds: [1] is the page
    * step added to textScroll, and [1]..[4] are passed to Render.drawWrappedText.
    */
   private String textBuffer;
   private int textScroll;
   private boolean textFinished;
   /**
    * Current screen. Each value is one case of render, for example 0 splash, 1 stage loading, 2
    * title, 3 in-game bar, 4 level loading, 5 play, 14 volume, 17 pause panels, 19 game over, 21
    * banner and shop. The states 23–25 animate the title carousel.
    */
   public static int screenState;
   /**
    * Incremented once per render. It drives blinking text (frameCounter / 3 % 3) and the
    * nine-frame colour cycle of the chapter banner.
    */
   public static int frameCounter;
   protected GameCanvas gameCanvas;
   private Scene playScene;
   public static MusicPlayer audioManager;
   public SaveSlot effects;
   private static String[] labelTexts;
   private static int[] textBounds = new int[5];
   private static Sprite actorSprite;
   /**
    * Sprite action shown for each carousel entry at rest. carouselAltPositions holds the action
    * played once when that entry is confirmed in state 25: entry i uses action 2i at rest and 2i+1
    * on confirm.
    */
   private static final int[] carouselPositions = new int[]{0, 2, 4, 6, 8, 10};
   private static final int[] carouselAltPositions = new int[]{1, 3, 5, 7, 9, 11};
   public static boolean flagActive;
   public static boolean soundOn;
   /**
    * Ranges 0..7. Zero turns sound off; any other value gives setVolume(volume * 100 / 7), so 4
    * becomes 57 and 7 becomes 100.
    */
   public static int volume = 4;
   private long splashStart;
   /**
    * One list shared by the special-skill panel (ItemMenuEntry) and the shop (ShopRow). Its
    * selected field is the index into items while shopping.
    */
   private static ScrollList listPanel;
   /**
    * Sub-screen inside states 17 and 21: -1 stats, 0 items, 1 skill list, 3 shop, 4 chapter banner
    * flow. resetPlayer sets it to -1 so the pause menu opens on stats.
    */
   public int subState;
   public static Sprite uiSprite;
   /**
    * isLoading, countdown and pendingScreen let state 4 wait a few frames before switching to
    * pendingScreen. While they are set, the loading sprite shows action 1 instead of 0.
    */
   static boolean isLoading;
   private static byte countdown;
   private static int pendingScreen = -1;
   private int countdownSec;
   /**
    * Set by startCountdown. State 19 counts ten seconds down from this moment.
    */
   private long timerStart;
   /**
    * Scroll offset of the ending text in state 9. The text moves two pixels per unit.
    */
   private int scrollPos = 0;
   /**
    * Highlighted entry in the pause panels: 0..2 are the stat rows and 3..14 the inventory slots.
    * -1 is tested by drawItemPanel before it reads a slot.
    */
   public static int menuCursor = 0;
   /**
    * Position of the corner marker on the item panel. It starts at -100 so the marker is drawn off
    * screen.
    */
   public static int cursorX = -100;
   public static int cursorY = -100;
   /**
    * Side of one inventory cell in pixels. Cells step by itemSize + 1, so 23 pixels apart.
    */
   private static int itemSize = 22;
   /**
    * showPopup, popupIndex, popupOptions and popupMenu describe the option popup of the item,
    * skill and shop panels. Render.selection holds the choice inside it.
    */
   public boolean showPopup;
   private int popupIndex;
   private String[] popupOptions;
   private TextBlock popupMenu = new TextBlock();
   /**
    * Per-stat change markers. saveStats clears them, and drawStatPanel sets one when a stat no
    * longer matches its last* snapshot.
    */
   private static int[] changedFlags = new int[]{0, 0, 0};
   private static int lastPower;
   private static int lastVitality;
   private static int lastWisdom;
   /**
    * Shop stock in ascending price order, built by refreshShop. listPanel.selected indexes it.
    */
   public Vector items;
   /**
    * Set to 6 with a shop warning when money or inventory space is short. It is read and counted
    * down from outside through the static accessors at the end of the class.
    */
   private byte messageTimer;
   private String messageText;
   /**
    * Set when the volume or help screens were opened from the in-game bar, so leaving them resumes
    * play (state 5) instead of going to the title.
    */
   private boolean returnToGame;
   /**
    * baseA, baseB and score hold the parts and result of the last computeRank call.
    */
   private int baseA;
   private int baseB;
   private int score;
   /**
    * Indexed by the rank 0..7 that computeRank derives. The rank is also stored in frames[5].
    */
   public static final String[] rankNames = new String[]{"忍者学徒", "下忍", "中忍", "上忍", "潜行者", "刺客", "迅影", "夜幕杀手"};
   private static Sprite bgSprite;
   private static Image bannerImage;
   /**
    * Vertical offset of the chapter banner image. The highlight rectangle for the chapter is
    * offset by the same amount.
    */
   private static byte bannerY = 20;
   private static byte flagOffset = 0;
   /**
    * Each method compares one of these values with the GameStarter.seeds entry of the same number
    * on entry. On a mismatch it returns at once, giving null or 0 where a value is expected.
    */
   public static int checkSeed8 =  40637;
   public static int checkSeed9 =  29828;
   public static int checkSeed10 =  4888;
   public static int checkSeed11 =  43421;
   public static int checkSeed12 =  34135;
   public static int checkSeed13 =  19462;

   static {
      // coordinate table that is built but never read
      short[][] anchorPoints = {{3, 38, 120}, {3, 63, 137}, {3, 59, 97}, {3, 93, 114}, {3, 91, 79}, {3, 71, 66}, {3, 68, 42},
            {3, 36, 68}, {3, 57, 16}, {2, 161, 49}, {0, 140, 60}, {0, 123, 46}, {5, 102, 64}, {5, 96, 34},
            {5, 20, 85}};
   }

   /**
    * Starts at splash state 0 with the menu and text cursors at their first positions.
    */
   public GameScreen(GameCanvas canvas) {
      this.menuCount = this.menuItems.length;
      this.menuIndex = 0;
      this.carouselIndex = 0;
      this.carouselOffset = 0;
      this.textScroll = 0;
      this.textFinished = false;
      this.gameCanvas = canvas;
      screenState = 0;
   }

   /**
    * Returns the canvas given to the constructor.
    */
   public final GameCanvas getEngine() {
      if(checkSeed9!=GameStarter.seeds[9]){return null;};
      return this.gameCanvas;
   }

   /**
    * Clears the player's action flags, open popups, range and cooldown, and the scene's message,
    * shake and countdown timers, so the next level starts without leftovers. subState -1 makes the
    * next pause open on the stats panel.
    */
   public final void resetPlayer() {
      if(checkSeed9!=GameStarter.seeds[9]){return ;};
      Sprite.player.state = 0;
      Sprite.player.tileX = 0;
      Sprite.player.chargingSpecial = false;
      Sprite.player.flipRising = false;
      Sprite.player.charging = false;
      Sprite.player.spareFlag = false;
      Sprite.player.comboInput = false;

      for(int slot = 0; slot < Sprite.player.popups.length; ++slot) {
         if(Sprite.player.popups[slot] != null) {
            Sprite.player.popups[slot] = null;
         }
      }

      Sprite.player.specialFinish = false;
      Scene.messageTime = 0;
      Scene.shakeTime = 0;
      Scene.shakeCount = 0;
      Scene.heroPanel = null;
      this.subState = -1;
      Sprite.player.range = 0;
      Sprite.player.cooldown = 0;
      Scene.countdownActive = false;
      Scene.countdownSeconds = 0;
      Sprite.player.waiting = false;
   }

   /**
    * Enters loading state 4 at phase 0, which rebuilds or reuses the scene for currentLevel. It
    * also stops the music when sound is on and resets the player's state.
    */
   public final void backToLevelSelect() {
      if(checkSeed13!=GameStarter.seeds[13]){return ;};
      Scene.phase = 0;
      screenState = 4;
      if(soundOn) {
         audioManager.stop2();
      }

      this.resetPlayer();
   }

   /**
    * Handles the confirm event for states that need it outside the per-frame key polling in
    * render.
    */
   public final void handleInput() {
      if(checkSeed12!=GameStarter.seeds[12]){return ;};
      switch(screenState) {
      // Opens the pause menu on the stats panel. saveStats takes a snapshot first so drawStatPanel
      // can mark the stats changed while in the menu.
      case 5:
         screenState = 17;
         this.subState = -1;
         menuCursor = 0;
         saveStats();
         this.showPopup = false;
         this.gameCanvas.resetKeys();
         return;
      // Turns to the next page, textBounds[1] further. If the last draw reported the end of the
      // text, it wraps back to the start instead.
      case 10:
      case 11:
         if(this.textFinished) {
            this.textScroll = 0;
         } else {
            this.textScroll += textBounds[1];
         }
         return;
      // Applies the volume with the same rule as render's confirm branch and sets flag 149 in the
      // save slot. It then returns to the game, makes the first title entry, or returns to the
      // title carousel.
      case 14:
         if(volume == 0) {
            soundOn = false;
         } else {
            soundOn = true;
            audioManager.setVolume(volume * 100 / 7);
         }

         this.effects.markFlag(149, 1, 1);
         if(this.returnToGame) {
            this.returnToGame = false;
            screenState = 5;
         } else if(!this.firstRun) {
            Scene.phase = 0;
            this.firstRun = true;
            screenState = 2;
            loadSprites();
         } else {
            Scene.phase = 25;
            screenState = 2;
         }

         this.gameCanvas.resetKeys();
         return;
      // Confirming the prompt frees the title graphics and starts the chapter banner flow for
      // level 0, at subState 4 and phase -3.
      case 15:
         this.clearSprites();
         screenState = 21;
         Scene.phase = -3;
         this.subState = 4;
         currentLevel = 0;
         this.updateChapter();
         return;
      // Cycles the pause panels -1 → 0 → 1 → -1. Reaching 1 builds a fresh skill list whose entry
      // count is Sprite.player.getLevelWidth().
      case 17:
         ++this.subState;
         if(this.subState > 1) {
            this.subState = -1;
         }

         switch(this.subState) {
         case -1:
            this.showPopup = false;
            menuCursor = 0;
            return;
         case 0:
            this.showPopup = false;
            menuCursor = 3;
            return;
         case 1:
            this.showPopup = false;
            listPanel = new ItemMenuEntry(this);
            listPanel.setBounds(16, 125, 147, 50, Sprite.player.getLevelWidth(), 147, GameCanvas.fontHeight);
            break;
         default:
            break;
         }
         return;
      // Reloads the saved game and starts loading its level.
      case 19:
         this.effects.load();
         this.backToLevelSelect();
         this.gameCanvas.resetKeys();
         break;
      default:
         break;
      }
   }

   /**
    * Handles the back event.
    */
   public final void handleBack() {
      if(checkSeed8!=GameStarter.seeds[8]){return ;};
      switch(screenState) {
      // From play, opens the in-game bar (state 3) on its first entry and stops the music.
      case 5:
         menuIndex = 0;
         screenState = 3;
         if(audioManager != null) {
            audioManager.stop2();
         }

         this.gameCanvas.resetKeys();
         break;
      // Leaves the text pages, the overwrite prompt or the no-save notice. It returns to play if
      // they were opened from there, otherwise to the title carousel at phase 25, and drops the
      // text buffer.
      case 10:
      case 11:
      case 15:
      case 27:
         screenState = 10;
         if(this.returnToGame) {
            this.returnToGame = false;
            screenState = 5;
         } else {
            Scene.phase = 25;
            screenState = 2;
         }

         this.textScroll = 0;
         this.textBuffer = null;
         this.gameCanvas.resetKeys();
         break;
      // Back from the pause panels resumes play directly.
      case 17:
         screenState = 5;
         break;
      // From the game-over screen back to the title. The title graphics must be reloaded, because
      // clearSprites may have released them.
      case 19:
         loadSprites();
         screenState = 2;
         Scene.phase = 25;
         this.gameCanvas.resetKeys();
      }

   }

   /**
    * Starts stage loading (state 1) from phase 0.
    */
   public final void beginIntro() {
      if(checkSeed9!=GameStarter.seeds[9]){return ;};
      screenState = 1;
      Scene.phase = 0;
   }

   /**
    * Opens the save slot, fills labelTexts and reads movement constants for Enemy from param.bin.
    */
   public final void loadResources() {
      if(checkSeed12!=GameStarter.seeds[12]){return ;};
      this.effects = SaveSlot.open("REDCLIFF1.0", 150);
      byte[] config = ResourceReader.loadBytes("/res/config.bi", 0);
      this.levelCount = 54;
      // The count read from config entry 25 must not exceed dialogTexts.length (7), because each
      // label is copied from dialogTexts at the same index.
      labelTexts = new String[ResourceReader.findEntryValue(config, 25)];
      for(int index = 0; index < labelTexts.length; ++index) {
         labelTexts[index] = this.dialogTexts[index];
      }
      String params = ResourceReader.loadString("/res/param.bin", 0);
      // Each stored field is shifted left by 10, giving fixed point with 10 fractional bits. A
      // field value of 3 becomes 3072.
      Enemy.fastSpeed = ResourceReader.getIntField(params, 8) << 10;
      ResourceReader.getIntField(params, 9);
      ResourceReader.getIntField(params, 10);
      Enemy.fastAccel = ResourceReader.getIntField(params, 26) << 10;
      Enemy.turnSpeed = ResourceReader.getIntField(params, 11) << 10;
      ResourceReader.getIntField(params, 12);
      ResourceReader.getIntField(params, 13);
      Enemy.turnAccel = ResourceReader.getIntField(params, 27) << 10;
      ResourceReader.getIntField(params, 14);
      ResourceReader.getIntField(params, 15);
      ResourceReader.getIntField(params, 16);
      ResourceReader.getIntField(params, 28);
      ResourceReader.getIntField(params, 17);
      ResourceReader.getIntField(params, 18);
      ResourceReader.getIntField(params, 19);
      ResourceReader.getIntField(params, 29);
      Enemy.walkSpeed = ResourceReader.getIntField(params, 20) << 10;
      Enemy.gravity = ResourceReader.getIntField(params, 21) << 10;
      Enemy.jumpSpeed = ResourceReader.getIntField(params, 22) << 10;
      Enemy.friction = ResourceReader.getIntField(params, 30) << 10;
      ResourceReader.getIntField(params, 23);
      ResourceReader.getIntField(params, 24);
      ResourceReader.getIntField(params, 25);
      ResourceReader.getIntField(params, 31);
      // Requests a garbage collection after the resource buffers go out of use.
      System.gc();
   }

   /**
    * Runs once per frame: draws the current screenState and advances it. Key polling is mixed into
    * the drawing code.
    */
   public final void render(Graphics g) {
      if(checkSeed12!=GameStarter.seeds[12]){return ;};
      // Render.frame advances only on even frames. Four render calls move it on by two.
      ++frameCounter;
      if(frameCounter % 2 == 0) {
         Render.frame = Render.frame + 1;
      }

      // Any exception inside a state is caught, and the error screen at the end is drawn instead
      // of stopping the frame.
      try {
      switch(screenState) {
      case 0:
         this.gameCanvas.drawSplash(g);
         break;
      // Stage loading: Scene.loadStage is called with the current phase, then the phase is
      // incremented. The bar's end is 44 + 88 * phase / 19, so phase 19 reaches x = 132. When
      // loadStage returns true, the carousel is reset and the volume screen opens.
      case 1:
         Render.fillFrame(g, 0, 0, 176, 220, 0);
         Render.fillFrame(g, 43, 162, 90, 3, 4079166);
         g.setColor(16580429);
         g.setClip(0, 0, 176, 220);
         g.drawLine(44, 163, 44 + 88 * Scene.phase / 19, 163);
         if(Scene.loadStage(Scene.phase++)) {
            this.gameCanvas.resetKeys();
            currentLevel = 0;
            this.pendingLoad = false;
            this.carouselOffset = 0;
            this.carouselCount = 6;
            this.carouselIndex = 0;
            screenState = 14;
         }
         break;
      // Title screen: phases 0–23 animate the logo, and the idle title keeps the phase at 23 or
      // above.
      case 2:
         Render.fillFrame(g, 0, 0, 176, 220, 0);
         g.drawImage(GameCanvas.logoImages[0], 0, 0, 20);
         // Fades in from black. The alpha (10 - phase) * 255 / 10 is shifted into the top byte:
         // phase 0 gives 255, phase 4 gives 153, phase 10 gives 0.
         if(Scene.phase < 11) {
            Render.fillScreen(g, 0, 0, 176, 220, 0 | (10 - Scene.phase) * 255 / 10 << 24);
            ++Scene.phase;
         } else {
            // Phases 11–14 each draw the logo pieces at a new position, one step per frame.
            if(Scene.phase == 11) {
               g.drawImage(GameCanvas.logoImages[1], 88, 13, 33);
               g.drawImage(GameCanvas.logoImages[3], 88, 5, 17);
               Scene.phase++;
            } else if(Scene.phase == 12) {
               Scene.phase++;
               g.drawImage(GameCanvas.logoImages[2], 88, 3, 33);
               g.drawImage(GameCanvas.logoImages[1], 88, 75, 33);
               g.drawImage(GameCanvas.logoImages[3], 88, 67, 17);
            } else if(Scene.phase == 13) {
               Scene.phase++;
               g.drawImage(GameCanvas.logoImages[2], 88, 99, 33);
               g.drawImage(GameCanvas.logoImages[1], 88, 171, 33);
               g.drawImage(GameCanvas.logoImages[3], 88, 163, 17);
            } else if(Scene.phase == 14) {
               Scene.phase++;
               g.drawImage(GameCanvas.logoImages[2], 88, 87, 33);
               g.drawImage(GameCanvas.logoImages[1], 88, 159, 33);
               g.drawImage(GameCanvas.logoImages[3], 88, 151, 17);
            } else if(Scene.phase == 15) {
               g.drawImage(GameCanvas.logoImages[2], 88, 106, 33);
               g.drawImage(GameCanvas.logoImages[1], 88, 178, 33);
               g.drawImage(GameCanvas.logoImages[3], 88, 170, 17);
               g.setColor(15923025);
               if(frameCounter / 3 % 3 != 0) {
                  g.drawString("按5键继续", 88, 210, 33);
               }

               int key = this.gameCanvas.pollKey();
               if(key == 16) {
                  ++Scene.phase;
                  this.carouselIndex = 0;
               }
            } else {
               if(Scene.phase == 16) {
                  g.drawImage(GameCanvas.logoImages[2], 88, 84, 33);
                  g.drawImage(GameCanvas.logoImages[1], 88, 156, 33);
                  g.drawImage(GameCanvas.logoImages[3], 88, 148, 17);
               } else {
                  g.drawImage(GameCanvas.logoImages[2], 88, 54, 33);
                  g.drawImage(GameCanvas.logoImages[1], 88, 126, 33);
                  g.drawImage(GameCanvas.logoImages[3], 88, 118, 17);
               }

               // Phases 18–20 draw a white band growing from 1 to 11 pixels. From phase 21 the
               // framed menu band is drawn in its place.
               if(Scene.phase == 18) {
                  g.setColor(16777215);
                  g.drawLine(0, 170, 176, 170);
               } else if(Scene.phase == 19) {
                  g.setColor(16777215);
                  g.fillRect(0, 168, 176, 4);
               } else if(Scene.phase == 20) {
                  g.setColor(16777215);
                  g.fillRect(0, 165, 176, 11);
               } else if(Scene.phase > 20) {
                  g.setColor(15790350);
                  g.fillRect(0, 160, 176, 2);
                  g.fillRect(0, 179, 176, 2);
                  g.setColor(142850);
                  g.drawLine(0, 162, 176, 162);
                  g.drawLine(0, 178, 176, 178);
                  g.setColor(909117);
                  g.fillRect(0, 163, 176, 15);
               }

               // The current carousel entry slides in: x = -61 at phase 21, 39 at phase 22, and
               // its rest position 50 from phase 23.
               if(Scene.phase == 21) {
                  drawSprite(carouselPositions[this.carouselIndex], -61, 185, g, bgSprite);
               } else if(Scene.phase == 22) {
                  drawSprite(carouselPositions[this.carouselIndex], 39, 185, g, bgSprite);
               } else if(Scene.phase > 22) {
                  drawSprite(carouselPositions[this.carouselIndex], 50, 185, g, bgSprite);
               }

               // The phase stops at 23, so the idle title only redraws until a key changes state.
               if(Scene.phase < 23) {
                  ++Scene.phase;
               }

               int key = this.gameCanvas.pollKey();
               // Keys 4 and 1 step back and keys 8 and 2 step forward, both wrapping over
               // carouselCount. The slide animations then run from phase 31 in state 24 (back) and
               // state 23 (forward). Key 16 or 65536 confirms through state 25 at phase 30.
               if(key != 4 && key != 1) {
                  if(key != 8 && key != 2) {
                     if(key == 16 || key == 65536) {
                        this.gameCanvas.resetKeys();
                        screenState = 25;
                        Scene.phase = 30;
                     }
                  } else {
                     ++this.carouselIndex;
                     if(this.carouselIndex >= this.carouselCount) {
                        this.carouselIndex = 0;
                     }

                     screenState = 23;
                     Scene.phase = 31;
                  }
               } else {
                  --this.carouselIndex;
                  if(this.carouselIndex < 0) {
                     this.carouselIndex = this.carouselCount - 1;
                  }

                  screenState = 24;
                  Scene.phase = 31;
               }
            }
         }
         break;
      // In-game bar: shows menuItems[menuIndex] centred in a 32-pixel bar. The text top is 188 +
      // (32 - (fontHeight - 1)) / 2; a font height of 13 gives y = 198.
      case 3:
         g.setColor(1114129);
         g.fillRect(0, 188, 176, 32);
         g.setColor(6825104);
         g.drawLine(0, 188, 176, 188);
         drawSprite(2, 88, 198, g, uiSprite);
         g.setColor(12945233);
         Render.drawOutlinedText(g, this.menuItems[this.menuIndex], 88, 188 + (32 - (GameCanvas.fontHeight - 1)) / 2, 17, 20480, 16580429);
         int menuKey = this.gameCanvas.pollKey();
         if(menuKey != 4 && menuKey != 1) {
            if(menuKey != 8 && menuKey != 2) {
               if(menuKey == 16 || menuKey == 65536) {
                  this.gameCanvas.resetKeys();
                  // 0 resumes play. 1 and 2 open volume or help with returnToGame set so leaving
                  // them resumes. 3 quits to the title.
                  switch(this.menuIndex) {
                  case 0:
                     screenState = 5;
                     break;
                  case 1:
                     this.returnToGame = true;
                     screenState = 14;
                     break;
                  case 2:
                     this.returnToGame = true;
                     this.textBuffer = ResourceReader.readHeader("/res/string.bin", 0, textBounds);
                     this.textScroll = 0;
                     screenState = 10;
                     this.carouselOffset = 0;
                     this.carouselIndex = 0;
                     break;
                  // Quitting disposes the scene and drops the tile sheet, then reloads the title
                  // graphics with carousel entry 1 selected at phase 25.
                  case 3:
                     this.playScene.dispose();
                     TileMap.tileSheet = null;
                     screenState = 2;
                     Scene.phase = 25;
                     this.carouselOffset = 0;
                     this.carouselIndex = 1;
                     loadSprites();
                  }
               }
            } else {
               ++this.menuIndex;
               if(this.menuIndex > this.menuCount - 1) {
                  this.menuIndex = 0;
               }
            }
         } else {
            --this.menuIndex;
            if(this.menuIndex < 0) {
               this.menuIndex = this.menuCount - 1;
            }
         }
         break;
      // Level loading: phases 0–4 each take one frame, and the countdown then delays the switch to
      // play.
      case 4:
         if(isLoading) {
            drawSprite(1, 88, 164, g, uiSprite);
         } else {
            drawSprite(0, 88, 164, g, uiSprite);
         }

         g.setColor(16580429);
         // Progress line from x = 44 to 50 + 83 * phase / 5. Phase 5 gives x = 133.
         g.drawLine(44, 165, 50 + 83 * Scene.phase / 5, 165);

         // Post-decrement: in the frame where phase 4 sets countdown to 2, this test has already
         // run. The following frames see 2, 1, 0 and then -1, so the fourth of them switches to
         // pendingScreen.
         if((countdown--) < 0 && pendingScreen != -1) {
            isLoading = false;
            screenState = pendingScreen;
            pendingScreen = -1;
         }

         switch(Scene.phase) {
         case 0:
            Scene.drawBackground(g, 0, 0, 176, 220);

            // The same scene is already built and was loaded before, so building is skipped and
            // only the view is reset.
            if(Scene.sceneId == currentLevel && this.pendingLoad) {
               Scene.phase = 4;
               flagActive = true;
               this.playScene.resetView();
            } else {
               // Otherwise cached animations are released and any old scene with a world is
               // disposed before phases 1–3 build the new one.
               Animation.releaseUnused();
               Animation.releaseAll();
               if(this.playScene != null && this.playScene.world != null) {
                  this.playScene.dispose();
               }

               ++Scene.phase;
            }
            break;
         // Resets the scene, marks pendingLoad, and schedules the switch to play (state 5) once
         // the countdown runs out.
         case 4:
            this.playScene.reset();
            Render.fillPixels(-869064158);
            this.pendingLoad = true;
            pendingScreen = 5;
            isLoading = true;
            countdown = 2;
            this.gameCanvas.clearKeyState();
            ++Scene.phase;
            Scene.debugLabel = "5";
            break;
         // Phases 1–3 call Scene.loadScene with steps 0–2, and the phase advances whether or not
         // the step returned true. Phases above 4 do nothing while the countdown runs.
         default:
            if(Scene.phase <= 4) {
               if(Scene.loadScene(this, currentLevel, Scene.phase - 1)) {
                  this.playScene = Scene.instance;
                  // The actor sprite is taken from actor group 42 only once and kept across later
                  // loads. drawActorSprite relies on it.
                  if(actorSprite == null) {
                     actorSprite = this.playScene.spawnActor(42, -1);
                  }
               }

               ++Scene.phase;
            }
         }
         break;
      // Play: the scene updates first. A pause raised during the update clears the flag and skips
      // this frame's drawing.
      case 5:
         if(this.playScene == null) {
            System.out.println("_scece==null" + ",GamePlaying");
            Scene.debugLabel = "_scece==null,GamePlaying";
         }

         this.playScene.update();
         if(Scene.paused) {
            Scene.paused = false;
            return;
         }

         this.playScene.render(g);
         break;
      case 6:
      case 7:
      case 12:
      case 13:
      case 18:
         break;
      // Ending: phase 0 scrolls the text, phases 1–30 fade to black, and phase 31 returns to the
      // title.
      case 9:
         switch(Scene.phase) {
         case 0:
            g.setColor(1114129);
            g.fillRect(0, 0, 176, 220);
            g.setColor(16580429);
            // The text's top is 220 - 2 * scrollPos, so it rises two pixels per frame from the
            // bottom edge.
            this.drawWrappedText(g, "观众朋友们，我们美丽的女神像终于回到了她原本的位置。司雷德团伙的犯罪行动再一次被瓦解了。不管是谁帮助神像回到这里，我都要在这里代表全纽约的人向你表示感谢，你是纽约城的英雄！", 220 - (this.scrollPos << 1), 117);
            g.drawImage(Scene.overlayImage, 88, 0, 17);
            g.setColor(7592486);
            g.drawRect(0, 0, 175, 219);
            Scene.uiSprites[1].paint(g, 0, 0, Scene.colorIndexA);
            Scene.uiSprites[1].paint(g, 0, 220, Scene.colorIndexA | 0x40000000);
            Scene.uiSprites[1].paint(g, 176, 0, Scene.colorIndexA | 0x80000000);
            Scene.uiSprites[1].paint(g, 176, 220, Scene.colorIndexA | 0x80000000 | 0x40000000);
            ++this.scrollPos;
            // When scrollPos reaches 111 (222 > 220), the text has scrolled far enough and the
            // fade starts.
            if(220 < this.scrollPos << 1) {
               this.scrollPos = 0;
               Scene.phase = 1;
               return;
            }
            break;
         case 31:
            Scene.unloadSkillImage();
            loadSprites();
            screenState = 2;
            Scene.phase = 0;
            this.gameCanvas.resetKeys();
            break;
         // Darkens with alpha (phase - 1) * 255 / 30. Phase 16 gives 127.
         default:
            Render.fillScreen(g, 0, 0, 176, 220, 0 | (Scene.phase - 1) * 255 / 30 << 24);
            ++Scene.phase;
         }
         break;
      // Text pages: drawWrappedText returns true when the text ends, and the left label is then
      // hidden. Paging itself happens in handleInput.
      case 10:
      case 11:
         Scene.drawBackground(g, 0, 0, 176, 220);
         this.textFinished = Render.drawWrappedText(g, this.textBuffer, this.textScroll, textBounds[1], textBounds[2], textBounds[3], textBounds[4], 20);
         if(!this.textFinished) {
            Render.drawSideLabels(g, Scene.colorIndexB, Scene.colorIndexE);
         } else {
            Render.drawSideLabels(g, -1, Scene.colorIndexE);
         }

         this.gameCanvas.resetKeys();
         break;
      // Volume screen.
      case 14:
         Render.fillFrame(g, 0, 0, 176, 220, 0);
         Scene.drawBackground(g, 0, 0, 176, 220);
         Render.drawOutlinedText(g, "音量", 68, 110, 40, 20480, 16580429);
         g.setColor(9162055);

         // Bar i sits at x = 78 + 10 * i, is 3 * (i + 1) pixels high, and stands on y = 110.
         // Volume 3 draws bars 3, 6 and 9 pixels high.
         for(int bar = 0; bar < volume; ++bar) {
            g.fillRect(88 + bar * 10 - 10, 110 - (bar + 1) * 3, 3, (bar + 1) * 3);
         }

         Render.drawSideLabels(g, Scene.colorIndexC, -1);
         // See cheatInput for how 779977 is built up.
         if(this.cheatInput == 779977) {
            this.cheatEnabled = true;
            g.setColor(16777215);
            g.drawString("开启作弊", 88, 20, 17);
         }

         // Key 1 lowers and key 2 raises the volume, clamped to 0..7. Keys are cleared every frame
         // after polling.
         switch(this.gameCanvas.pollKey()) {
         case 1:
            --volume;
            if(volume < 0) {
               volume = 0;
            }
            break;
         case 2:
            ++volume;
            if(volume > 7) {
               volume = 7;
            }
            break;
         // Confirms with the same routing and volume rule as handleInput case 14. On the first run
         // it also loads the banner image.
         case 16:
            if(this.returnToGame) {
               this.returnToGame = false;
               screenState = 5;
            } else if(!this.firstRun) {
               Scene.phase = 0;
               this.firstRun = true;
               screenState = 2;
               loadSprites();
               loadBanner();
            } else {
               Scene.phase = 25;
               screenState = 2;
            }

            if(volume == 0) {
               soundOn = false;
            } else {
               soundOn = true;
               audioManager.setVolume(volume * 100 / 7);
            }

            this.effects.markFlag(149, 1, 1);
            break;
         case 8192:
            this.cheatInput *= 10;
            this.cheatInput += 7;
            break;
         case 32768:
            this.cheatInput *= 10;
            this.cheatInput += 9;
         }

         this.gameCanvas.resetKeys();
         break;
      // Overwrite prompt showing labelTexts[5]. It is answered through handleInput (yes) and
      // handleBack (no).
      case 15:
         Scene.drawBackground(g, 0, 0, 176, 220);
         g.setColor(4352);
         g.fillRect(0, 107, 176, 3 + GameCanvas.fontHeight);
         g.setColor(36864);
         g.drawLine(0, 107, 176, 107);
         g.drawLine(0, 110 + GameCanvas.fontHeight, 176, 110 + GameCanvas.fontHeight);
         g.setColor(16580429);
         g.drawString(labelTexts[5], 88, 110, 17);
         Render.drawSideLabels(g, Scene.colorIndexC, Scene.colorIndexD);
         break;
      // Level picker, reachable when cheatEnabled. The label shifts by one space for 3 of every 6
      // frames so the arrows pulse.
      case 16:
         Render.fillFrame(g, 0, 0, 176, 220, 0);
         g.setColor(255);
         g.drawRect(30, 20, 116, 170);
         if(frameCounter % 6 > 2) {
            g.drawString("<  Level " + currentLevel + "   >", 88, 110, 17);
         } else {
            g.drawString("<   Level " + currentLevel + "    >", 88, 110, 17);
         }

         switch(this.gameCanvas.pollKey()) {
         case 1:
            if(currentLevel > 0) {
               --currentLevel;
            }
            break;
         case 2:
            // The upper bound is levelCount - 1, which is 53 with the 54 set in loadResources.
            if(currentLevel < this.levelCount - 1) {
               ++currentLevel;
            }
            break;
         case 16:
            this.backToLevelSelect();
         }
         break;
      // Pause panels for subState -1, 0 and 1. Keys go to handleMenuKey, and then the fade and
      // message overlays are drawn on top.
      case 17:
         switch(this.subState) {
         case -1:
            this.drawStatPanel(g);
            break;
         case 0:
            this.drawItemPanel(g);
            break;
         case 1:
            Scene.drawBackground(g, 0, 0, 176, 220);
            Render.drawOutlinedText(g, "特殊忍术", 88, 2, 17, 0, 4748360);
            Scene.uiSprites[2].paint(g, 77, 29, MagicInfo.getCategory(Sprite.player.targetIndex));
            listPanel.paint(g);
            Render.drawSideLabels(g, Scene.colorIndexB, Scene.colorIndexE);
            if(this.showPopup) {
               g.setClip(0, 0, 176, 220);
               Render.drawOptions(g, 16580429, "是否更换忍术？", this.popupMenu, this.popupOptions, false);
            }
         }

         this.handleMenuKey(this.gameCanvas.getKeyState());
         this.playScene.drawFade(g);
         Scene.drawMessage(g);
         break;
      // Game over: music stops on the first frame, then a ten-second countdown runs.
      case 19:
         if(Scene.phase == 0) {
            if(soundOn) {
               audioManager.stop2();
            }

            ++Scene.phase;
         }

         Scene.drawBackground(g, 0, 0, 176, 220);
         Render.drawSideLabels(g, Scene.colorIndexC, Scene.colorIndexD);
         g.drawImage(Scene.overlayImage, 88, 55, 17);
         Render.drawOutlinedText(g, "游戏结束", 88, 55 - g.getFont().getHeight() / 2, 33, 5767168, 16331789);
         g.setColor(20480);
         Render.drawOutlinedText(g, "是否继续？", 88, 55 + Scene.overlayImage.getHeight() + g.getFont().getHeight() / 2, 17, 20480, 16580429);
         // The cast applies to the elapsed milliseconds before the division. 3500 ms elapsed gives
         // 10 - 3 = 7. The count relies on startCountdown having set timerStart.
         this.countdownSec = 10 - (int)(System.currentTimeMillis() - this.timerStart) / 1000;
         // Once the count drops below zero, eleven seconds after the start, the title is reloaded.
         if(this.countdownSec < 0) {
            Scene.unloadSkillImage();
            loadSprites();
            screenState = 2;
            Scene.phase = 25;
         } else {
            Render.drawOutlinedText(g, "" + this.countdownSec, 88, 55 + Scene.overlayImage.getHeight() + g.getFont().getHeight() / 2 + g.getFont().getHeight(), 17, 8585223, 16711627);
         }

         switch(this.gameCanvas.pollKey()) {
         case 16:
            Scene.unloadSkillImage();
            this.effects.load();
            this.backToLevelSelect();
         }
         break;
      // Text page from Render. On key 16, if needsRedraw is already set it returns to state 21
      // (banner flow, subState 4) or to play. Otherwise it lays out the next page, and a false
      // result from layoutText sets needsRedraw so the next press leaves.
      case 20:
         Render.drawHeader(g, Render.title, Render.scroll);
         if(frameCounter % 10 != 0) {
            Render.drawOutlinedText(g, "按5键继续", 88, 212, 33, 0, 15923025);
         }

         int stateKey = this.gameCanvas.getKeyState();
         if(stateKey == 16) {
            this.gameCanvas.clearKeyState();
            this.gameCanvas.resetKeys();
            if(Scene.instance.needsRedraw) {
               if(this.subState == 4) {
                  screenState = 21;
               } else {
                  screenState = 5;
               }

               return;
            }

            if(!Scene.instance.needsRedraw && !Render.layoutText(GameCanvas.graphics, 2)) {
               Scene.instance.needsRedraw = true;
               return;
            }
         }
         break;
      // Shop (subState 3) and chapter banner (subState 4). Keys for both go through handleMenuKey.
      case 21:
         switch(this.subState) {
         case 3:
            Scene.drawBackground(g, 0, 0, 176, 220);
            listPanel.paint(g);
            Render.drawOutlinedText(g, "商店", 29, 24, 17, 0, 4748360);
            drawActorSprite(5, 76, listPanel.getOriginY() - 3, g);
            Animation coinIcon = Animation.getCached(25);
            // The coin icon comes from cached animation 25, and the gold amount is counters[0].
            coinIcon.draw(g, 67, 222, 10, 5, 0);
            g.setColor(16580429);
            g.drawString(Sprite.player.counters[0] + " 金", 88, 210, 36);
            Render.drawSideLabels(g, -1, Scene.colorIndexE);
            if(this.showPopup) {
               Render.drawOptions(g, 36864, "", this.popupMenu, this.popupOptions, false);
            }
            break;
         case 4:
            Render.fillFrame(g, 0, 0, 176, 220, 0);
            g.drawImage(bannerImage, 0, bannerY, 20);
            // The chapter rectangle's border colour cycles through a nine-frame pattern.
            switch(frameCounter % 9) {
            case 0:
            case 1:
               g.setColor(11726979);
               break;
            case 2:
               g.setColor(9948271);
               break;
            case 3:
               g.setColor(8433246);
               break;
            case 4:
               g.setColor(7181392);
               break;
            case 5:
               g.setColor(8433246);
               break;
            case 6:
               g.setColor(11726979);
               break;
            default:
               g.setColor(14352316);
            }

            // Highlights the current chapter's rectangle from layoutRects, moved down by bannerY
            // together with the image.
            g.drawRect(0 + layoutRects[chapterIndex][0], bannerY + layoutRects[chapterIndex][1], layoutRects[chapterIndex][2], layoutRects[chapterIndex][3]);
            g.setColor(12451368);
            g.drawString("第 " + chapterNumbers[chapterIndex] + " 幕", 58, 2, 17);
            g.setColor(37398);
            // The title sits five font heights to the right of the chapter number.
            g.drawString("- " + chapterTitles[chapterIndex] + " -", 58 + 5 * GameCanvas.fontHeight, 2, 17);
            // Banner flow, together with handleMenuKey subState 4. From phase -3, key 16 moves to
            // -2, which loads the level once the story is finished. From phase 1, key 16 moves to
            // 4, which shows the shop question. Phase 2 waits for the answer and phase 3 waits to
            // save and load.
            switch(Scene.phase) {
            case -3:
               this.splashStart = System.currentTimeMillis();
               if(this.splashStart > 1000L) {
                  Scene.instance.loadStoryMap();
                  if(actorSprite == null) {
                     actorSprite = Scene.actorGroups[42][0];
                  }
               }

               g.setColor(15923025);
               if(frameCounter / 3 % 3 != 0) {
                  g.drawString("按5键继续", 88, 210, 33);
               }
               break;
            case -2:
               // Story done: with cheatEnabled the level picker opens. Otherwise level 0 is loaded
               // from phase 0 with a reset player. Both paths reload player params and save.
               if(Scene.instance.isStoryFinished()) {
                  if(this.cheatEnabled) {
                     screenState = 16;
                  } else {
                     currentLevel = 0;
                     Scene.phase = 0;
                     screenState = 4;
                     this.resetPlayer();
                  }

                  this.pendingLoad = false;
                  Sprite.player.loadParams();
                  this.effects.save();
                  // Phase 0 is needed by state 4, or by the picker's later backToLevelSelect.
                  Scene.phase = 0;
               }
               break;
            case 0:
               Scene.phase = 1;
               this.playScene.loadStoryMap();
               break;
            case 1:
               g.setColor(15923025);
               if(frameCounter / 3 % 3 != 0) {
                  g.drawString("按5键继续", 88, 210, 33);
               }
               break;
            case 2:
               Render.drawHeader(g, "多那太罗", 0);
               Render.drawSideLabels(g, Scene.colorIndexC, Scene.colorIndexD);
               break;
            // After the story, it lays out the question on text page 3 and moves to phase 2 to
            // wait for the answer.
            case 4:
               if(this.playScene.isStoryFinished()) {
                  Render.text = "是否进入商店补给？";
                  Render.resetWrap();
                  Render.layoutText(g, 3);
                  Scene.phase = 2;
               }
            }
         }

         this.handleMenuKey(this.gameCanvas.getKeyState());
         Scene.drawMessage(g);
         break;
      // Forward slide: the entry being left sits at x = 98 and then 178 while the new one enters
      // at -61, then 15. From phase 34 the new one rests at 50 and the title resumes, with the
      // phase above 23 so it stays idle.
      case 23:
         Render.fillFrame(g, 0, 0, 176, 220, 0);
         g.drawImage(GameCanvas.logoImages[0], 0, 0, 20);
         g.drawImage(GameCanvas.logoImages[2], 88, 54, 33);
         g.drawImage(GameCanvas.logoImages[1], 88, 126, 33);
         g.drawImage(GameCanvas.logoImages[3], 88, 118, 17);
         // The entry being left is the one before carouselIndex, wrapping from 0 to carouselCount
         // - 1.
         int previous = this.carouselIndex - 1 < 0?this.carouselCount - 1:this.carouselIndex - 1;
         if(Scene.phase == 31) {
            g.setColor(15790350);
            g.fillRect(0, 160, 176, 2);
            g.fillRect(0, 179, 176, 2);
            g.setColor(142850);
            g.drawLine(0, 162, 176, 162);
            g.drawLine(0, 178, 176, 178);
            g.setColor(16777215);
            g.fillRect(0, 163, 176, 15);
            drawSprite(carouselPositions[previous], 98, 185, g, bgSprite);
         } else if(Scene.phase == 32) {
            g.setColor(15790350);
            g.fillRect(0, 160, 176, 2);
            g.fillRect(0, 179, 176, 2);
            g.setColor(142850);
            g.drawLine(0, 162, 176, 162);
            g.drawLine(0, 178, 176, 178);
            g.setColor(909117);
            g.fillRect(0, 163, 176, 15);
            drawSprite(carouselPositions[previous], 178, 185, g, bgSprite);
            drawSprite(carouselPositions[this.carouselIndex], -61, 185, g, bgSprite);
         } else if(Scene.phase == 33) {
            g.setColor(15790350);
            g.fillRect(0, 160, 176, 2);
            g.fillRect(0, 179, 176, 2);
            g.setColor(142850);
            g.drawLine(0, 162, 176, 162);
            g.drawLine(0, 178, 176, 178);
            g.setColor(909117);
            g.fillRect(0, 163, 176, 15);
            drawSprite(carouselPositions[this.carouselIndex], 15, 185, g, bgSprite);
         } else {
            g.setColor(15790350);
            g.fillRect(0, 160, 176, 2);
            g.fillRect(0, 179, 176, 2);
            g.setColor(142850);
            g.drawLine(0, 162, 176, 162);
            g.drawLine(0, 178, 176, 178);
            g.setColor(909117);
            g.fillRect(0, 163, 176, 15);
            drawSprite(carouselPositions[this.carouselIndex], 50, 185, g, bgSprite);
            screenState = 2;
         }

         ++Scene.phase;
         break;
      // Backward slide, mirroring state 23: the entry being left moves from x = 2 to -78 while the
      // new one enters at 148, then 118, then rests at 50.
      case 24:
         int next = 0;
         Render.fillFrame(g, 0, 0, 176, 220, 0);
         g.drawImage(GameCanvas.logoImages[0], 0, 0, 20);
         g.drawImage(GameCanvas.logoImages[2], 88, 54, 33);
         g.drawImage(GameCanvas.logoImages[1], 88, 126, 33);
         g.drawImage(GameCanvas.logoImages[3], 88, 118, 17);
         // The entry being left is the one after carouselIndex, wrapping from carouselCount - 1 to
         // 0.
         next = this.carouselIndex + 1 >= this.carouselCount?0:this.carouselIndex + 1;
         if(Scene.phase == 31) {
            g.setColor(15790350);
            g.fillRect(0, 160, 176, 2);
            g.fillRect(0, 179, 176, 2);
            g.setColor(142850);
            g.drawLine(0, 162, 176, 162);
            g.drawLine(0, 178, 176, 178);
            g.setColor(16777215);
            g.fillRect(0, 163, 176, 15);
            drawSprite(carouselPositions[next], 2, 185, g, bgSprite);
         } else if(Scene.phase == 32) {
            g.setColor(15790350);
            g.fillRect(0, 160, 176, 2);
            g.fillRect(0, 179, 176, 2);
            g.setColor(142850);
            g.drawLine(0, 162, 176, 162);
            g.drawLine(0, 178, 176, 178);
            g.setColor(909117);
            g.fillRect(0, 163, 176, 15);
            drawSprite(carouselPositions[next], -78, 185, g, bgSprite);
            drawSprite(carouselPositions[this.carouselIndex], 148, 185, g, bgSprite);
         } else if(Scene.phase == 33) {
            g.setColor(15790350);
            g.fillRect(0, 160, 176, 2);
            g.fillRect(0, 179, 176, 2);
            g.setColor(142850);
            g.drawLine(0, 162, 176, 162);
            g.drawLine(0, 178, 176, 178);
            g.setColor(909117);
            g.fillRect(0, 163, 176, 15);
            drawSprite(carouselPositions[this.carouselIndex], 118, 185, g, bgSprite);
         } else {
            g.setColor(15790350);
            g.fillRect(0, 160, 176, 2);
            g.fillRect(0, 179, 176, 2);
            g.setColor(142850);
            g.drawLine(0, 162, 176, 162);
            g.drawLine(0, 178, 176, 178);
            g.setColor(909117);
            g.fillRect(0, 163, 176, 15);
            drawSprite(carouselPositions[this.carouselIndex], 50, 185, g, bgSprite);
            screenState = 2;
         }

         ++Scene.phase;
         break;
      // Confirm animation for the selected carousel entry, then the action for that entry.
      case 25:
         Render.fillFrame(g, 0, 0, 176, 220, 0);
         g.drawImage(GameCanvas.logoImages[0], 0, 0, 20);
         g.drawImage(GameCanvas.logoImages[2], 88, 54, 33);
         g.drawImage(GameCanvas.logoImages[1], 88, 126, 33);
         g.drawImage(GameCanvas.logoImages[3], 88, 118, 17);
         g.setColor(15790350);
         g.fillRect(0, 160, 176, 2);
         g.fillRect(0, 179, 176, 2);
         g.setColor(142850);
         g.drawLine(0, 162, 176, 162);
         g.drawLine(0, 178, 176, 178);
         g.setColor(909117);
         g.fillRect(0, 163, 176, 15);
         // Phase 30 draws one white frame.
         if(Scene.phase == 30) {
            Render.fillFrame(g, 0, 0, 176, 220, 16777215);
            ++Scene.phase;
            break;
         }

         // Phase 31 plays the entry's confirm action until the animation reports its end.
         if(Scene.phase == 31) {
            drawSprite(carouselAltPositions[this.carouselIndex], 50, 185, g, bgSprite);
            if(bgSprite.isAnimEnded()) {
               ++Scene.phase;
            }
            break;
         }

         // Phases 32–41 fade to black with alpha (phase - 31) * 255 / 10: phase 32 gives 25 and
         // phase 41 gives 255.
         if(Scene.phase < 42) {
            drawSprite(carouselPositions[this.carouselIndex], 50, 185, g, bgSprite);
            Render.fillScreen(g, 0, 0, 176, 220, 0 | (Scene.phase - 31) * 255 / 10 << 24);
            ++Scene.phase;
            break;
         }

         // Phase 42 acts on the selected entry.
         Render.fillFrame(g, 0, 0, 176, 220, 0);
         switch(this.carouselIndex) {
         // Entry 0 asks in state 15 when saved records exist. Otherwise it goes straight to the
         // chapter banner for level 0.
         case 0:
            if(SaveSlot.hasRecords()) {
               screenState = 15;
            } else {
               this.clearSprites();
               screenState = 21;
               Scene.phase = -3;
               this.subState = 4;
               currentLevel = 0;
               this.updateChapter();
            }
            break;
         // Entry 1 loads the save and starts loading the saved level, or shows the no-save notice
         // (state 27) when there are no records.
         case 1:
            if(SaveSlot.hasRecords()) {
               this.effects.load();
               this.backToLevelSelect();
               this.pendingLoad = false;
               this.clearSprites();
            } else {
               screenState = 27;
            }
            break;
         case 2:
            screenState = 14;
            break;
         // Entries 3 and 4 open texts 0 and 1 of string.bin as states 10 and 11.
         case 3:
            this.textBuffer = ResourceReader.readHeader("/res/string.bin", 0, textBounds);
            this.textScroll = 0;
            screenState = 10;
            break;
         case 4:
            this.textBuffer = ResourceReader.readHeader("/res/string.bin", 1, textBounds);
            this.textScroll = 0;
            screenState = 11;
            break;
         // Entry 5 ends the MIDlet.
         case 5:
            ((MIDlet)this.gameCanvas.midlet).notifyDestroyed();
            return;
         }
         break;
      // No-save notice showing dialogTexts[6]. handleBack leaves it.
      case 27:
         Scene.drawBackground(g, 0, 0, 176, 220);
         g.setColor(4352);
         g.fillRect(0, 107, 176, 3 + GameCanvas.fontHeight);
         g.setColor(36864);
         g.drawLine(0, 107, 176, 107);
         g.drawLine(0, 110 + GameCanvas.fontHeight, 176, 110 + GameCanvas.fontHeight);
         g.setColor(16580429);
         g.drawString(this.dialogTexts[6], 88, 110, 17);
         Render.drawSideLabels(g, -1, Scene.colorIndexE);
         break;
      }
      } catch (Exception e) {
         // Error screen: the exception text, Scene.debugLabel and the current screenState are
         // drawn in red, and the stack trace is printed.
         g.setClip(0, 0, 176, 220);
         g.setColor(0);
         g.fillRect(0, 20, 176, 30);
         g.setColor(255, 0, 0);
         Scene.debugLabelA = e + "";
         g.drawString(Scene.debugLabelA, 0, 50, 20);
         g.drawString(Scene.debugLabel + " :  " + screenState, 0, 100, 20);
         e.printStackTrace();
      }
   }

   /**
    * Key handling for the pause panels, shop and banner flow, chosen by subState. Each branch
    * polls the canvas for its own key.
    */
   private void handleMenuKey(int keyState) {
      if(checkSeed10!=GameStarter.seeds[10]){return ;};
      switch(this.subState) {
      // Stats panel: keys 4 and 8 move the cursor over rows 0..2 without wrapping.
      case -1:
         switch(this.gameCanvas.pollKey()) {
         case 4:
            --menuCursor;
            if(menuCursor < 0) {
               menuCursor = 0;
            }
            break;
         case 8:
            ++menuCursor;
            if(menuCursor > 2) {
               menuCursor = 2;
            }
            break;
         case 16:
            // Spends one power point to raise frames[menuCursor] by one, then recomputes derived
            // stats. Nothing happens when power is 0.
            if(Sprite.player.power > 0) {
               switch(menuCursor) {
               case 0:
                  ++Sprite.player.frames[0];
                  break;
               case 1:
                  ++Sprite.player.frames[1];
                  break;
               case 2:
                  ++Sprite.player.frames[2];
               }

               --Sprite.player.power;
               Sprite.player.refreshStats(false);
            }
         }
         break;
      // Inventory grid: keys 1 and 2 move one cell, keys 4 and 8 move six cells (one row), clamped
      // to slots 3..14. Slot 5 + 6 gives 11; 12 + 6 gives 18, clamped to 14.
      case 0:
         int itemKey = this.gameCanvas.pollKey();
         if(!this.showPopup) {
            switch(itemKey) {
            case 1:
               --menuCursor;
               if(menuCursor < 3) {
                  menuCursor = 3;
               }
               break;
            case 2:
               ++menuCursor;
               if(menuCursor > 14) {
                  menuCursor = 14;
               }
               break;
            case 4:
               menuCursor -= 6;
               if(menuCursor < 3) {
                  menuCursor = 3;
               }
               break;
            case 8:
               menuCursor += 6;
               if(menuCursor > 14) {
                  menuCursor = 14;
               }
               break;
            // Opens the equip, discard and close popup only on an occupied slot.
            case 16:
               if(Sprite.player.items[menuCursor].present) {
                  this.popupIndex = menuCursor;
                  this.showPopup = true;
                  this.popupOptions = null;
                  this.popupOptions = new String[3];
                  this.popupOptions[0] = "装备";
                  this.popupOptions[1] = "丢弃";
                  this.popupOptions[2] = "退出";
               }
            }
         } else {
            // In the popup, keys 1 and 2 move Render.selection within 0..2.
            switch(itemKey) {
            case 1:
               --Render.selection;
               if(Render.selection < 0) {
                  Render.selection = 0;
               }
               break;
            case 2:
               ++Render.selection;
               if(Render.selection > 2) {
                  Render.selection = 2;
               }
               break;
            case 16:
               switch(Render.selection) {
               case 0:
                  // Equipping passes the slot index to equipSkill, shows a message and starts a
                  // white fade.
                  Sprite.player.equipSkill(this.popupIndex);
                  this.showPopup = false;
                  Scene.showMessage("物品已装备", 3);
                  Scene.setFade(2, 16777215);
                  Scene.clearScreen = true;
                  break;
               case 1:
                  Sprite.player.items[this.popupIndex].present = false;
                  this.showPopup = false;
                  Scene.showMessage("物品已丢弃", 3);
                  break;
               case 2:
                  this.showPopup = false;
                  break;
               default:
                  System.out.println("conFirmPos error");
               }
            }
         }
         break;
      // Skill list: keys go to listPanel until openSwapPopup raises the popup.
      case 1:
         int magicKey = this.gameCanvas.pollKey();
         if(!this.showPopup) {
            listPanel.onKey(magicKey);
         } else {
            switch(magicKey) {
            case 1:
               --Render.selection;
               if(Render.selection < 0) {
                  Render.selection = 0;
               }
               break;
            case 2:
               ++Render.selection;
               if(Render.selection > 1) {
                  Render.selection = 1;
               }
               break;
            case 16:
               switch(Render.selection) {
               // No break: choosing 0 sets the new target and falls through so the popup closes as
               // for 1.
               case 0:
                  Sprite.player.targetIndex = Sprite.player.getMoveLevel(listPanel.selected);
               case 1:
                  this.showPopup = false;
               default:
               }
            }
         }
         break;
      // Shop list: keys scroll listPanel, and key 16 checks money and space before opening the buy
      // popup.
      case 3:
         int shopKey = this.gameCanvas.pollKey();
         if(!this.showPopup) {
            listPanel.onKey(shopKey);
            switch(shopKey) {
            case 16:
               Item chosen = (Item)this.items.elementAt(listPanel.selected);
               // Gold must be greater than the price, so an amount equal to the price is refused
               // with the money message.
               if(Sprite.player.counters[0] > Item.prices[chosen.typeId]) {
                  int freeSlot = Sprite.player.findFreeSlot(chosen.typeId);
                  if(freeSlot >= 0) {
                     this.popupIndex = listPanel.selected;
                     this.showPopup = true;
                     this.popupOptions = null;
                     this.popupOptions = new String[2];
                     this.popupOptions[0] = "购买";
                     this.popupOptions[1] = "退出";
                     Render.selection = 0;
                  } else {
                     this.messageTimer = 6;
                     this.messageText = "物品栏已满";
                  }
               } else {
                  this.messageTimer = 6;
                  this.messageText = "金钱不足";
               }
               break;
            // Key 131072 leaves the shop for the banner flow. Scene.phase is still 3 there, so the
            // next key 16 saves and loads the level.
            case 131072:
               this.subState = 4;
            }
         } else {
            switch(shopKey) {
            case 1:
               --Render.selection;
               if(Render.selection < 0) {
                  Render.selection = 0;
               }
               break;
            case 2:
               ++Render.selection;
               if(Render.selection > 1) {
                  Render.selection = 1;
               }
               break;
            case 16:
               switch(Render.selection) {
               // Buying deducts the price. Types 18, 19 and 20 add 5 to frames[2], [1] and [0]
               // instead of taking a slot. Other types are copied into a free slot found again
               // here.
               case 0:
                  Item bought = (Item)this.items.elementAt(listPanel.selected);
                  Sprite.player.counters[0] -= Item.prices[bought.typeId];
                  switch(bought.typeId) {
                  case 18:
                     Sprite.player.frames[2] += 5;
                     Scene.showMessage("智力增加", 5);
                     break;
                  case 19:
                     Sprite.player.frames[1] += 5;
                     Scene.showMessage("体力增加", 5);
                     break;
                  case 20:
                     Sprite.player.frames[0] += 5;
                     Scene.showMessage("武力增加", 5);
                     break;
                  default:
                     int slot = Sprite.player.findFreeSlot(bought.typeId);
                     Sprite.player.items[slot].copyFrom(bought);
                     Scene.showMessage(Item.names[bought.typeId] + "已入手", 5);
                  }

                  Sprite.player.refreshStats(false);
                  // Removes the bought entry and rebuilds the list, then falls through so the
                  // popup closes.
                  this.refreshShop(listPanel.selected);
               case 1:
                  this.showPopup = false;
               default:
               }
            }
         }
         break;
      // Banner flow keys; see the phase notes in render state 21.
      case 4:
         if(Scene.phase == 3) {
            switch(this.gameCanvas.pollKey()) {
            case 16:
               this.effects.save();
               this.backToLevelSelect();
            default:
            }
         } else if(Scene.phase == 2) {
            switch(this.gameCanvas.pollKey()) {
            case 16:
            case 65536:
               Scene.phase = 3;
               this.refreshShop(-1);
               this.subState = 3;
               break;
            case 131072:
               Scene.phase = 3;
            }
         } else {
            int key;
            if(Scene.phase == -3) {
               key = this.gameCanvas.pollKey();
               if(key == 16) {
                  Scene.phase = -2;
               }
            } else if(Scene.phase == 1) {
               key = this.gameCanvas.pollKey();
               if(key == 16) {
                  Scene.phase = 4;
               }
            }
         }
      }

   }

   /**
    * From play, opens the volume screen set to return to play and resets the UI sprite. In any
    * state it stops the music and clears keys.
    */
   public final void updateChapter2() {
      if(checkSeed9!=GameStarter.seeds[9]){return ;};
      if(screenState == 5) {
         this.returnToGame = true;
         screenState = 14;
         uiSprite.reset();
      }

      if(audioManager != null) {
         audioManager.stop2();
      }

      this.gameCanvas.resetKeys();
   }

   /**
    * Must be called before entering state 19, whose countdown is measured from this moment.
    */
   public final void startCountdown() {
      if(checkSeed11!=GameStarter.seeds[11]){return ;};
      this.timerStart = System.currentTimeMillis();
      this.gameCanvas.resetKeys();
   }

   /**
    * Draws the equipment panel: three text lines and icons for slots 0–2, two inventory rows for
    * slots 3–8 and 9–14, and details of the slot under the cursor.
    */
   private void drawItemPanel(Graphics g) {
      if(checkSeed12!=GameStarter.seeds[12]){return ;};
      Scene.drawBackground(g, 0, 0, 176, 220);
      g.setColor(4748360);
      g.drawString("道具装备", 88, 2, 17);
      g.setColor(2232627);
      g.fillRect(17, 25, 142, 47 + 3 * GameCanvas.fontHeight);
      drawActorSprite(0, 21, 61, g);
      g.setColor(20480);
      g.drawLine(15, 24, 161, 24);
      g.drawLine(15, 73 + 3 * GameCanvas.fontHeight, 161, 73 + 3 * GameCanvas.fontHeight);
      Render.drawOutlinedText(g, "武器", 21, 71, 20, 20480, 16580429);
      if(Sprite.player.items[0].present) {
         Render.drawOutlinedText(g, Sprite.player.items[0].getEffectText(), 21 + 3 * GameCanvas.fontHeight, 71, 20, 20480, 60113);
      } else {
         Render.drawOutlinedText(g, "暂无", 21 + 3 * GameCanvas.fontHeight, 71, 20, 20480, 60113);
      }

      Render.drawOutlinedText(g, "饰品", 21, 71 + GameCanvas.fontHeight, 20, 20480, 16580429);
      if(Sprite.player.items[1].present) {
         Render.drawOutlinedText(g, Sprite.player.items[1].getEffectText(), 21 + 3 * GameCanvas.fontHeight, 71 + GameCanvas.fontHeight, 20, 20480, 60113);
      } else {
         Render.drawOutlinedText(g, "暂无", 21 + 3 * GameCanvas.fontHeight, 71 + GameCanvas.fontHeight, 20, 20480, 60113);
      }

      Render.drawOutlinedText(g, "护具", 21, 71 + 2 * GameCanvas.fontHeight, 20, 20480, 16580429);
      if(Sprite.player.items[2].present) {
         Render.drawOutlinedText(g, Sprite.player.items[2].getEffectText(), 21 + 3 * GameCanvas.fontHeight, 71 + 2 * GameCanvas.fontHeight, 20, 20480, 60113);
      } else {
         Render.drawOutlinedText(g, "暂无", 21 + 3 * GameCanvas.fontHeight, 71 + 2 * GameCanvas.fontHeight, 20, 20480, 60113);
      }

      byte iconX = 68;
      byte iconY = 36;
      byte anchor = 20;

      for(int slot = 0; slot < 3; ++slot) {
         // Equipment icons step 23 pixels, at x = 68, 91 and 114.
         Sprite.player.items[slot].drawIcon(g, iconX + (1 + itemSize) * slot, iconY, anchor);
      }

      g.setColor(2232627);
      g.fillRect(17, 142, 142, 56);
      g.setColor(20480);
      g.drawLine(14, 141, 162, 141);
      g.drawLine(14, 199, 162, 199);

      int slot;
      // The first row is at y = 149 with x = 20 + 23 * (slot - 3). Slots 9–14 repeat the columns
      // 23 pixels lower at y = 172.
      for(slot = 3; slot < 9; ++slot) {
         if(Sprite.player.items[slot] != null) {
            Sprite.player.items[slot].drawSelected(g, 20 + (slot - 3) * (itemSize + 1), 149, anchor, slot == menuCursor);
         }
      }

      for(slot = 9; slot < 15; ++slot) {
         if(Sprite.player.items[slot] != null) {
            Sprite.player.items[slot].drawSelected(g, 20 + (slot - 9) * (itemSize + 1), 150 + itemSize, anchor, slot == menuCursor);
         }
      }

      Render.drawCorners(g, cursorX, cursorY, itemSize, itemSize, 10354610, 6);
      // Details are shown only when the cursor is on a slot that holds an item.
      if(menuCursor != -1 && Sprite.player.items[menuCursor].present) {
         Sprite.player.items[menuCursor].drawInfo(g, 86);
      }

      Render.drawSideLabels(g, Scene.colorIndexB, Scene.colorIndexE);
      if(this.showPopup) {
         Render.drawOptions(g, 16580429, "", this.popupMenu, this.popupOptions, true);
      }

   }

   /**
    * Records the three base stats and clears changedFlags. drawStatPanel then compares against
    * this snapshot.
    */
   public static void saveStats() {
      if(checkSeed9!=GameStarter.seeds[9]){return ;};
      lastPower = Sprite.player.frames[0];
      lastVitality = Sprite.player.frames[1];
      lastWisdom = Sprite.player.frames[2];

      for(int index = 0; index < changedFlags.length; ++index) {
         changedFlags[index] = 0;
      }

   }

   /**
    * Draws rank, title, three stat bars with values, attack, defense and power points. A stat that
    * changed since the snapshot is marked and the snapshot updated.
    */
   private void drawStatPanel(Graphics g) {
      if(checkSeed13!=GameStarter.seeds[13]){return ;};
      Scene.drawBackground(g, 0, 0, 176, 220);
      if(lastPower != Sprite.player.frames[0]) {
         changedFlags[0] = 1;
         lastPower = Sprite.player.frames[0];
      }

      if(lastVitality != Sprite.player.frames[1]) {
         changedFlags[1] = 1;
         lastVitality = Sprite.player.frames[1];
      }

      if(lastWisdom != Sprite.player.frames[2]) {
         changedFlags[2] = 1;
         lastWisdom = Sprite.player.frames[2];
      }

      g.setColor(4748360);
      g.drawString("角色属性", 88, 2, 17);
      g.setColor(20480);
      g.drawLine(16, 63, 160, 63);
      g.setColor(0);
      g.drawLine(16, 64, 160, 64);
      g.setColor(2232627);
      g.fillRect(20, 65, 136, 11 + 6 * GameCanvas.fontHeight);
      drawActorSprite(0, 72, 62, g);
      String levelText = "" + Sprite.player.rank;
      int labelWidth = g.getFont().stringWidth("汉字");
      Render.drawOutlinedText(g, "等级", 88 - labelWidth, 66, 20, 20480, 16580429);
      Render.drawOutlinedText(g, levelText, 88 + labelWidth / 2, 66, 20, 20480, 16580429);
      int titleY = 66 + (GameCanvas.fontHeight + 1);
      Render.drawOutlinedText(g, Sprite.player.title, 88, titleY, 17, 20480, 16580429);
      int statsY = titleY + (GameCanvas.fontHeight + GameCanvas.fontHeight / 2);
      Render.drawOutlinedText(g, "力量", 55, statsY, 24, 20480, 16580429);
      Render.drawOutlinedText(g, "生命", 55, statsY + GameCanvas.fontHeight + 1, 24, 20480, 16580429);
      Render.drawOutlinedText(g, "忍耐", 55, statsY + 2 * GameCanvas.fontHeight + 1, 24, 20480, 16580429);
      g.setColor(11665194);

      int row;
      for(row = 0; row < 3; ++row) {
         // The filled width is the stat divided by 6, so 60 gives 10 pixels. The gauge drawn over
         // it is scaled to 100.
         g.fillRect(61, statsY + row * GameCanvas.fontHeight + 4, Sprite.player.frames[row] / 6, 6);
         Scene.drawGauge(g, 61, statsY + row * GameCanvas.fontHeight + 4, 100, Sprite.player.frames[row], palette,
               false, 0, Scene.barColors, paletteIndex);
      }

      g.setColor(12483799);
      g.drawString("攻击", 55, statsY + 3 * GameCanvas.fontHeight + 1, 24);
      g.drawString("" + Sprite.player.attack, 61, statsY + 3 * GameCanvas.fontHeight + 1, 20);
      g.drawString("防御", 88 + 2 * GameCanvas.fontHeight, statsY + 3 * GameCanvas.fontHeight + 1, 24);
      g.drawString("" + Sprite.player.defense, 88 + 2 * GameCanvas.fontHeight + 6, statsY + 3 * GameCanvas.fontHeight + 1, 20);
      // The value label moves along the bar: x = 50 + (value - 1) % 100. 1 gives 50, 100 gives
      // 149, and 101 wraps back to 50.
      Render.drawOutlinedText(g, "" + Sprite.player.frames[0], 50 + (Sprite.player.frames[0] - 1) % 100, statsY - 6, 20, 0, 9162055);
      Render.drawOutlinedText(g, "" + Sprite.player.frames[1], 50 + (Sprite.player.frames[1] - 1) % 100, statsY + GameCanvas.fontHeight - 5, 20, 0, 9162055);
      Render.drawOutlinedText(g, "" + Sprite.player.frames[2], 50 + (Sprite.player.frames[2] - 1) % 100, statsY + 2 * GameCanvas.fontHeight - 5, 20, 0, 9162055);

      for(row = 0; row < 3; ++row) {
         // Corner marks frame the label of the row under the cursor.
         if(row == menuCursor) {
            Render.drawCorners(g, 52 - labelWidth, statsY - 1 + row * (GameCanvas.fontHeight + 1), labelWidth + 4, GameCanvas.fontHeight, 10354610, 3);
         }
      }

      g.setColor(20480);
      g.drawLine(16, statsY + 2 + 4 * GameCanvas.fontHeight, 160, statsY + 4 * GameCanvas.fontHeight + 2);
      Render.drawOutlinedText(g, "忍术点 " + Sprite.player.power, 88, statsY + 4 * (GameCanvas.fontHeight + 1), 17, 8585223, 16711627);
      Render.drawSideLabels(g, Scene.colorIndexB, Scene.colorIndexE);
   }

   /**
    * With a negative index it restocks the shop. Otherwise it removes the entry at that index.
    * Either way it rebuilds listPanel over items.
    */
   private void refreshShop(int removeIndex) {
      if(checkSeed9!=GameStarter.seeds[9]){return ;};
      int rowSize = itemSize;
      int fontHeight = GameCanvas.fontHeight;
      if(removeIndex < 0) {
         Item[] stock = new Item[15];

         for(int index = 0; index < stock.length; ++index) {
            Item item = new Item();
            // The unsigned shift clears the sign bit, so % 21 gives a type from 0 to 20.
            item.typeId = (Render.random.nextInt() >>> 1) % 21;
            item.rollStats();
            item.present = true;
            stock[index] = item;
         }

         int count = stock.length;
         Item[] sorted = stock;

         // selection sort by price, cheapest first
         for(int outer = 0; outer < count - 1; ++outer) {
            int cheapest = outer;

            for(int inner = outer + 1; inner < count; ++inner) {
               Item candidate = sorted[inner];
               Item current = sorted[cheapest];
               // Strict less-than keeps the first item found among equal prices as the pick.
               if(Item.prices[candidate.typeId] < Item.prices[current.typeId]) {
                  cheapest = inner;
               }
            }

            if(outer != cheapest) {
               Item swap = sorted[outer];
               sorted[outer] = sorted[cheapest];
               sorted[cheapest] = swap;
            }
         }

         Item[] ordered = sorted;
         this.items = new Vector<>(15);

         for(int index = 0; index < ordered.length; ++index) {
            this.items.addElement(ordered[index]);
         }
      } else {
         // After a purchase, the selection moves back one (not below 0). Selling the last item
         // closes the shop with a message.
         this.items.removeElementAt(removeIndex);
         listPanel.selected--;
         if(listPanel.selected < 0) {
            listPanel.selected = 0;
         }

         if(this.items.size() < 1) {
            Scene.showMessage("商店物品已售空", 6);
            this.subState = 4;
            return;
         }
      }

      // Row height is the larger of itemSize and the font height: 22 against a 13-pixel font gives
      // 22.
      listPanel = new ShopRow(this, rowSize);
      listPanel.setBounds(17, 44, 142, 77, this.items.size(), 142, rowSize > fontHeight?rowSize:fontHeight);
   }

   /**
    * Score is timer * 5 + frames[4] * 10, and each rank covers 500 points from 1000 up. For
    * example, timer 100 and frames[4] 120 give 1700, which is rank 2. The rank's name goes into
    * title and its index into frames[5].
    */
   public final void computeRank() {
      if(checkSeed10!=GameStarter.seeds[10]){return ;};
      this.baseA = Sprite.player.timer;
      this.baseB = Sprite.player.frames[4];
      this.score = this.baseA * 5 + this.baseB * 10;
      if(this.score < 1000) {
         Sprite.player.title = rankNames[0];
         Sprite.player.frames[5] = 0;
      } else if(this.score >= 1000 && this.score < 1500) {
         Sprite.player.title = rankNames[1];
         Sprite.player.frames[5] = 1;
      } else if(this.score >= 1500 && this.score < 2000) {
         Sprite.player.title = rankNames[2];
         Sprite.player.frames[5] = 2;
      } else if(this.score >= 2000 && this.score < 2500) {
         Sprite.player.title = rankNames[3];
         Sprite.player.frames[5] = 3;
      } else if(this.score >= 2500 && this.score < 3000) {
         Sprite.player.title = rankNames[4];
         Sprite.player.frames[5] = 4;
      } else if(this.score >= 3000 && this.score < 3500) {
         Sprite.player.title = rankNames[5];
         Sprite.player.frames[5] = 5;
      } else if(this.score >= 3500 && this.score < 4000) {
         Sprite.player.title = rankNames[6];
         Sprite.player.frames[5] = 6;
      } else {
         Sprite.player.title = rankNames[7];
         Sprite.player.frames[5] = 7;
      }

   }

   /**
    * The action is set only when it changes, so a running animation is not restarted every frame.
    * Positions are stored times 1024 and lifted 32 pixels. Each call advances one frame, so a
    * sprite should be drawn once per frame.
    */
   private static void drawSprite(int action, int x, int y, Graphics g, Sprite sprite) {
      if(checkSeed11!=GameStarter.seeds[11]){return ;};
      if(sprite.action != action) {
         sprite.setFrame(action);
      }

      sprite.posX = x << 10;
      sprite.posY = y - 32 << 10;
      sprite.draw(g, 0, 0);
      sprite.advanceFrame();
   }

   /**
    * Same placement as drawSprite but without advancing the animation. actorSprite must already be
    * set by level loading or the banner flow.
    */
   public static void drawActorSprite(int action, int x, int y, Graphics g) {
      if(checkSeed8!=GameStarter.seeds[8]){return ;};
      if(actorSprite.action != action) {
         actorSprite.setFrame(action);
      }

      actorSprite.posX = x << 10;
      actorSprite.posY = y - 32 << 10;
      actorSprite.draw(g, 0, 0);
   }

   /**
    * Level 7 becomes 11 with chapter 2; level 0 stays in chapter 0. Levels from 49 up are left as
    * they are and keep the previous chapterIndex. The banner image is loaded in every case.
    */
   public final void updateChapter() {
      if(checkSeed11!=GameStarter.seeds[11]){return ;};
      // snap the level to the first level of its chapter
      if(currentLevel == 0) {
         chapterIndex = 0;
      } else if(currentLevel > 0 && currentLevel < 5) {
         currentLevel = 5;
         chapterIndex = 1;
      } else if(currentLevel >= 5 && currentLevel < 11) {
         currentLevel = 11;
         chapterIndex = 2;
      } else if(currentLevel >= 11 && currentLevel < 16) {
         currentLevel = 16;
         chapterIndex = 3;
      } else if(currentLevel >= 16 && currentLevel < 22) {
         currentLevel = 22;
         chapterIndex = 4;
      } else if(currentLevel >= 22 && currentLevel < 30) {
         currentLevel = 30;
         chapterIndex = 5;
      } else if(currentLevel >= 30 && currentLevel < 37) {
         currentLevel = 37;
         chapterIndex = 6;
      } else if(currentLevel >= 37 && currentLevel < 44) {
         currentLevel = 44;
         chapterIndex = 7;
      } else if(currentLevel >= 44 && currentLevel < 49) {
         currentLevel = 49;
         chapterIndex = 8;
      }

      loadBanner();
   }

   /**
    * Loads the four title images and animation 2, and creates a fresh carousel sprite from it.
    */
   private static void loadSprites() {
      if(checkSeed11!=GameStarter.seeds[11]){return ;};
      GameCanvas.logoImages[0] = ResourceReader.loadImage("/res/sptpng5.bin", 0);
      GameCanvas.logoImages[1] = ResourceReader.loadImage("/res/sptpng5.bin", 1);
      GameCanvas.logoImages[2] = ResourceReader.loadImage("/res/sptpng5.bin", 2);
      GameCanvas.logoImages[3] = ResourceReader.loadImage("/res/sptpng5.bin", 3);
      Animation.load(2, 2);
      (bgSprite = Sprite.create(2, Animation.getCached(2))).reset();
   }

   /**
    * Loads the chapter banner image drawn in subState 4 of state 21.
    */
   private static void loadBanner() {
      if(checkSeed9!=GameStarter.seeds[9]){return ;};
      bannerImage = ResourceReader.loadImage("/res/sptpng4.bin", 7);
   }

   /**
    * Releases the title images and carousel sprite and stops the music when sound is on.
    * loadSprites must run before the title is drawn again.
    */
   private void clearSprites() {
      if(checkSeed8!=GameStarter.seeds[8]){return ;};
      for(int index = 0; index < 4; ++index) {
         GameCanvas.logoImages[index] = null;
      }

      bgSprite = null;
      if(soundOn) {
         audioManager.stop2();
      }

   }

   /**
    * Breaks lines at a fixed number of characters, set by the width of one full-width glyph in a
    * 117-pixel column. With 12-pixel glyphs that is 9 per line, so a 40-character text takes (8 +
    * 40) / 9 = 5 lines.
    */
   private void drawWrappedText(Graphics g, String text, int top, int maxWidth) {
      if(checkSeed8!=GameStarter.seeds[8]){return ;};
      int charsPerLine = 117 / g.getFont().stringWidth("你");
      int length = text.length();
      int lineCount = (charsPerLine - 1 + length) / charsPerLine;

      for(int line = 0; line < lineCount; ++line) {
         int start = line * charsPerLine;
         int end = (line + 1) * charsPerLine;
         if(end > length) {
            end = length;
         }

         g.drawString(text.substring(start, end), 29, top + line * (GameCanvas.fontHeight + 2), 20);
      }

   }

   /**
    * Lets other classes open the two-option swap popup for list entry index, with the selection
    * reset to the first option.
    */
   static void openSwapPopup(GameScreen screen, int index) {
      if(checkSeed11!=GameStarter.seeds[11]){return ;};
      GameScreen target = screen;
      screen.popupIndex = index;
      target.showPopup = true;
      target.popupOptions = null;
      target.popupOptions = new String[2];
      target.popupOptions[0] = "更换";
      target.popupOptions[1] = "返回";
      Render.selection = 0;
   }

   /**
    * Accessor for the shop message timer, for use outside the class.
    */
   static byte getMessageTimer(GameScreen gameScreen) {
      if(checkSeed13!=GameStarter.seeds[13]){return 0;};
      return gameScreen.messageTimer;
   }

   /**
    * Accessor for the shop message text.
    */
   static String getMessageText(GameScreen gameScreen) {
      if(checkSeed9!=GameStarter.seeds[9]){return null;};
      return gameScreen.messageText;
   }

   /**
    * Returns the value before decrementing: a timer of 6 returns 6 and leaves 5.
    */
   static byte decrementMessageTimer(GameScreen gameScreen) {
      if(checkSeed13!=GameStarter.seeds[13]){return 0;};
      return gameScreen.messageTimer--;
   }
}
