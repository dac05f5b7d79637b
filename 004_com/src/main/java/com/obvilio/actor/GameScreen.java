/*
 * Drives every screen around the gameplay itself: loading, the sound question, the title and main
 * menu, the in-game menus, the item and trade lists, the map, save and load slots, story scrolls,
 * a puzzle scene and the quit questions. paint is called once per frame and dispatches on
 * screenState; most states draw, poll one key from the engine and leave through switchState, which
 * also sets subState to 0 so the next state can do its one-time layout on its first frame. update
 * and handleBack act on confirm and back input for the question states that paint only draws.
 * Pop-up panels share one transition animation, driven by resetScene, changeScene, hideScene and
 * drawTransition through the transitionActive and transitionReady flags. Progress passes through
 * the static saveStore and three slot records, and any exception thrown while painting switches to
 * an error screen.
 */
package com.obvilio.actor;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.obvilio.engine.FrameSet;
import com.obvilio.engine.GameEngine;
import com.obvilio.engine.Sprite;
import com.obvilio.game.SlidingPuzzle;
import com.obvilio.util.GraphicsUtil;
import com.obvilio.util.ResourceReader;
import com.obvilio.util.SaveData;
import app.config.Property;
import app.config.PropertyList;
import midi.MidiPlayer;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen {
   /**
    * Pixel width of one glyph in the current font, measured when the common preload finishes; it
    * sets margins and is subtracted from the wrap width in wrapText.
    */
   public static int charWidth;
   /**
    * Written as setting 3 by saveGame; nothing in this class changes it.
    */
   public static int difficulty;
   /**
    * Written as setting 2, and only when the game is saved on stage 2.
    */
   public static boolean optionFlag;
   /**
    * Play time in seconds banked so far. saveGame adds the span since sessionStart, and
    * loadPlayTime rebuilds it from stored hours and minutes, so leftover seconds are dropped on
    * each load.
    */
   private static long playSeconds;
   /**
    * Wall-clock time in whole seconds at which the current unbanked span began, set by
    * updateStartTime; starting a new game sets it to 0 until the opening story ends and restarts
    * it.
    */
   private static long sessionStart;
   private static int colorHighlight = 16742400;
   private static int colorGold = 3276800;
   private static int colorSelected = 65489;
   protected static int colorPlain = 5636298;
   public static int colorCyan = 65535;
   public static int colorBlack = 0;
   public static int colorNormal = 65489;
   public static int colorDim = 3932310;
   /**
    * Main menu labels from the config entry whose first value is the count; state 2 acts on the
    * selected index by position, so the config order must match its cases 0 to 5.
    */
   private String[] mainMenu;
   /**
    * Small menu labels read the same way; state 3 handles their positions 0 to 3.
    */
   private String[] smallMenu;
   private int menuIndex;
   private int smallMenuIndex;
   /**
    * Current place: it indexes visitedPlaces, mapRects and locationName, is saved as setting 1,
    * and picks the stage GameWorld.load builds.
    */
   public int stageIndex;
   /**
    * Text record shown by the help and about pages, dropped on leaving them; helpOffset is the
    * position of the current page in it and moves in steps of textParams[1].
    */
   private String helpText;
   private int helpOffset;
   /**
    * State number read by paint, update, handleBack, drawMenuPanel and drawArrows; switchState
    * also sets subState to 0 and runs entry work for some states, while several paths assign it
    * directly and skip both.
    */
   public int screenState;
   /**
    * State that the help, load and sound screens return to on key 131072; the main menu sets it to
    * 2 and the small menu to 3.
    */
   private int returnState;
   /**
    * Incremented on each paint call and not read in this class.
    */
   private int frameCount;
   /**
    * Frame counter of a multi-frame job: in state 1 it is the step handed to
    * GameWorld.preloadCommon, in state 4 the load step and progress bar position; startIntro and
    * enterLevel reset it.
    */
   private int stateTimer;
   private boolean leavingFlag;
   public GameEngine engine;
   public GameWorld gameData;
   public MidiPlayer soundPlayer;
   public int pendingFlag;
   public final KeyHandler keyHandler = new KeyHandler();
   /**
    * Three slot records; loading a slot copies one into saveStore, saving copies saveStore into
    * one before writing it.
    */
   private SaveData saveSlot1;
   private SaveData saveSlot2;
   private SaveData saveSlot3;
   /**
    * Working save; saveGame fills it from the live world, and loading a slot replaces its fields
    * with the slot's.
    */
   public static SaveData saveStore;
   /**
    * Filled by ResourceReader.loadTextRecord: index 0 is compared with and divided by index 1 to
    * count pages, index 1 is the page step, and indexes 3 and 4 go to GraphicsUtil.drawWrappedText
    * as layout values.
    */
   private static int[] textParams = new int[5];
   /**
    * Sprite 37, loaded in state 1; it supplies the panel edges, arrows, soft key marks and item
    * icons, each drawn by frame number.
    */
   public Sprite FontRenderer;
   /**
    * Story texts scrolled by the background pass of drawMenuPanel: introText in state 34,
    * chapterText in 35, thanksText in 38.
    */
   private String introText = "雾灵山是一个无数盗墓者都想“征服”的地方。在这里有一座圣灵古墓，传说古墓中存放着一件宝物… …在圣灵古墓的入口处留下了无数盗墓者进入墓室的足迹，却从没有留下一个与墓室大门相反的足迹… …";
   private String chapterText = "几天后，世间流传着一条消息：圣灵古墓被盗… …后来，有人在圣灵墓室的废墟中发现了一把破损的盗墓铲和一条丝巾… … 人们开始纷纷议论着这位盗墓者，有人说他是盗墓经验丰富的老者，有人说他是身强力壮的小伙儿，还有人说她是一位年轻美丽的姑娘，更有人说他是一个少不更事的少年… …";
   private String thanksText = "谢谢体验  恭喜通关";
   private String pageTitle;
   /**
    * Sprite 43, fetched the first time a screen needs it; drawMenuPanel draws it in four
    * placements around panels and skips it while null.
    */
   private Sprite fxSprite;
   /**
    * Free-running frame counter for the image cycle in drawPromo and the blinking prompt of state
    * 17.
    */
   private int animFrame;
   /**
    * Page shown by drawPromo and its page total; drawArrows reads both in state 39 to hide arrows
    * that would point past either end.
    */
   private int pageIndex = 0;
   private int pageCount = 0;
   private String storyText = new String("面对新危机，神龟们再次挺身而出。丰富的技能装备，独特的成长系统，完美的打击感，众多隐藏要素，绝对颠覆动作游戏想像极限。");
   private String[] actionLabels = new String[]{"物品说明", "物品交易", "地图", "返回游戏"};
   private int actionIndex;
   /**
    * One inclusive rectangle {left, top, right, bottom} per place, in pixels of map image 9;
    * entries 0 to 20 follow stageIndex and entries 21 to 23 are the extra areas markVisited adds
    * for stages 15, 16 and 20.
    */
   private static int[][] mapRects = new int[][]{{72, 159, 95, 195}, {65, 94, 102, 157}, {40, 101, 63, 112}, {13, 94, 38, 119}, {19, 121, 32, 135}, {34, 170, 41, 177}, {43, 165, 57, 180}, {46, 114, 53, 163}, {104, 139, 122, 150}, {124, 122, 144, 150}, {124, 75, 144, 120}, {108, 83, 122, 97}, {111, 99, 118, 137}, {74, 73, 93, 92}, {64, 50, 103, 71}, {50, 10, 117, 38}, {50, 10, 117, 38}, {64, 50, 103, 71}, {153, 136, 167, 151}, {16, 137, 35, 150}, {19, 152, 32, 180}, {69, 40, 75, 48}, {92, 40, 98, 48}, {146, 140, 151, 147}};
   /**
    * One flag per mapRects entry, set by markVisited and written into the save as its switches.
    */
   public boolean[] visitedPlaces;
   private int mapOffsetX;
   private int mapOffsetY;
   /**
    * Frames counted while the current place is shown on the map, driving its blink; highlighting
    * the map entry in the action menu sets it back to 0.
    */
   private int pulseCounter;
   /**
    * Place name per save slot, null when the slot is empty; slotTimes holds hours and minutes for
    * slot n at indexes 2n and 2n + 1.
    */
   private String[] slotNames;
   private int[] slotTimes;
   /**
    * Highlighted slot, 0 to 2, on the load and save screens.
    */
   private int selectedSlot;
   /**
    * Set after a slot has been loaded into saveStore; not read in this class.
    */
   protected boolean resumeFlag;
   /**
    * While set, state 24 counts saveNoticeTimer down once per frame and shows the saved message
    * until it drops below zero.
    */
   protected boolean saveNotice;
   private int saveNoticeTimer;
   /**
    * Step of the puzzle scene in state 30, 0 to 4; update and handleBack pass input to the puzzle
    * only in step 1. sceneResult holds the last puzzle.update result and sceneDone is set when its
    * closing fade ends.
    */
   public int sceneStep;
   protected boolean sceneDone;
   private SlidingPuzzle puzzle;
   protected int sceneResult;
   /**
    * Per-state step; switchState sets it to 0, and states 4, 14, 19, 20, 25, 27 and 28 use step 0
    * for one-time setup and step 1 for drawing.
    */
   private int subState;
   /**
    * Layout of the volume bars, computed on the first frame of state 27.
    */
   private int volumeX;
   private int volumeY;
   private int barStartX;
   private int barBaseH;
   private int barWidth;
   private int barSpacing;
   private int barStepUp;
   /**
    * Seven entries; only the array length is used here, as the number of volume bars, so
    * volumeLevel runs from -1 to 6.
    */
   private int[] soundLevels;
   /**
    * Volume chosen on the sound screens: -1 is off, and 0 to 6 become player volume 10 * level +
    * 30, that is 30 to 90.
    */
   private int volumeLevel;
   /**
    * Reused buffer for the location title on the loading screen, emptied at the start of each
    * frame.
    */
   private StringBuffer labelBuffer;
   /**
    * Layout and colour step of the loading screen's progress bar, set in its step 0.
    */
   private int fillLevel;
   private int boxY;
   private int boxHeight;
   private int barHeight;
   private int barX;
   private int stepCount;
   private int stepWidth;
   private StringBuffer slotBuffer;
   /**
    * Game-over countdown in frames, restarted at 99; its value divided by ten is shown as the
    * digit.
    */
   private int endCountdown;
   /**
    * Trade rows of {name, price}, built on the first visit to state 20 and kept afterwards.
    */
   private String[][] tradeItems;
   /**
    * Layout and cursor of the scrolling lists, shared by the item screen (19) and the trade screen
    * (20).
    */
   private int visibleRows;
   private int listOffset;
   private int listMargin;
   private int headerY;
   private int rowHeight;
   private int itemCursor;
   private int scrollTop;
   private int listStartY;
   private int scrollTrackHeight;
   /**
    * Whether the trade dialog is open; isTradeReady also needs the dialog's transition to have
    * finished opening.
    */
   private boolean tradeActive;
   /**
    * Whether the decrease and increase arrows beside the trade amount are drawn.
    */
   private boolean arrowLeft;
   private boolean arrowRight;
   /**
    * Price times amount, recomputed on each frame of the amount dialog and charged on confirm.
    */
   private int totalCost;
   private int listX;
   private int infoY;
   /**
    * Frames left for the refusal messages of trade steps 2 and 3, set to 10 by setTradeState.
    */
   private int messageTimer;
   /**
    * Wrapped description lines that drawItemInfo shows as a window of visibleLines starting at
    * scrollIndex.
    */
   private String[] scrollLines;
   private int scrollAreaH;
   private int visibleLines;
   /**
    * While 0, drawItemInfo re-wraps the description for the item under the cursor; each cursor
    * move sets it back to 0.
    */
   private int scrollPhase;
   private int textStartY;
   private int textX;
   private int textWidth;
   private int scrollIndex;
   private int scrollTimer;
   /**
    * Trade dialog step: 0 checks and opens, 1 chooses the amount, 2 and 3 show a refusal for a few
    * frames and close, 4 refuses on confirm and returns to 1, 5 shows success and closes.
    */
   private int tradeState;
   /**
    * Panel travel per transition step and the number of steps for the trade dialog; their product
    * is how far above 160 the dialog text starts.
    */
   private int slideDistance;
   private int slideSteps;
   /**
    * Amount being bought, from 1 up to the limit enforced by the increase key.
    */
   private int tradeAmount;
   /**
    * Frames counted while the result messages of steps 4 and 5 are fully shown.
    */
   private int resultTimer;
   /**
    * arrowPhase cycles 0 to 2 in updateTradeBlink; arrowOffset pushes paired arrows outward 4
    * pixels on one frame in three and 2 pixels otherwise.
    */
   private int arrowPhase;
   private int arrowOffset;
   /**
    * Filled item slots, taken as ItemBar.lastFilledIndex + 1 when the item screen opens.
    */
   private int itemCount;
   /**
    * transitionActive asks the panels to open (true) or close (false); transitionReady turns true
    * when the counter reaches the end of that move. Active and ready means a pop-up is fully
    * shown, ready but inactive means fully closed, which several states use as their cue to move
    * on.
    */
   protected boolean transitionActive;
   protected boolean transitionReady;
   /**
    * Edges the panels start from: 0 and 320 for types 1 and 2, both 160 for type 3.
    */
   private int slideTopY;
   private int slideBottomY;
   /**
    * Steps taken so far, 0 to transitionMax; each step moves the panel edges transitionStep
    * pixels.
    */
   private int transitionCounter;
   private int transitionMax;
   private int transitionStep;
   /**
    * Kind of transition; 0 after resetScene, which lets changeScene start any type again.
    */
   private int transitionType;
   /**
    * Sprite frame of the panel edges; it stays 0 until the first changeScene, and drawTransition
    * draws nothing unless it is 41.
    */
   private int transitionFrame;
   /**
    * Extra flag bits added to the edge frame: 0x40000000 for types 1 and 2, none for type 3.
    */
   private int transitionFlip;
   private int transitionColor;
   /**
    * blinkCounter cycles 6 down to 1 in drawArrows; blinkOffset pushes the arrows out 3 pixels
    * while the counter is 4 to 6.
    */
   private int blinkCounter;
   private int blinkOffset;
   /**
    * Text of the exception that sent paint to state 29.
    */
   private String errorText;
   /**
    * Five intro sparks; indexes 0 and 1 are the position and index 3 a brightness that climbs by
    * 10 each frame of intro phase 3.
    */
   private int[][] sparks;
   /**
    * Step of the intro animation in state 31, 0 to 5, and frames spent in the current step.
    */
   private int introPhase;
   private int introTimer;
   /**
    * Twenty intro particles as {x, y, draw flag bits, dx, dy, frame}.
    */
   private int[][] particles;
   /**
    * Length of sequence 1 in FrameSet 14, the frame count particles cycle through; particleTimer
    * counts drawParticles calls.
    */
   private int particleFrames;
   private int particleTimer;
   /**
    * Used as the banner's y position during the intro: (320 - banner height) / 2.
    */
   private int introX;
   /**
    * Sprite 40, composed into the banner by drawLevelIntro.
    */
   private Sprite bannerSprite;
   /**
    * One 240-by-20 band of ARGB 4444 pixels, refilled by fadeScreen and drawn repeatedly to cover
    * the screen; fadeMask is the colour part, 0 here.
    */
   private short[] fadeBuffer;
   private short fadeMask;
   /**
    * fadeProgress grows by fadeStep in fadeIn and by three fadeSteps in fadeOut up to about
    * fadeMax; dividing it by fadeStep gives an alpha level 0 to 15.
    */
   private int fadeStep;
   private int fadeProgress;
   private int fadeMax;
   /**
    * textPhase 0 prepares the story lines and 1 scrolls them; textScroll is the y of the first
    * line and drops one pixel per frame.
    */
   private int textPhase;
   private int textScroll;
   private String textToShow;
   private String[] textLines;
   /**
    * Levels 0 to 100 passed to the GraphicsUtil front and back buffers, fading lines in and out at
    * the edges of the story band.
    */
   private int topShade;
   private int bottomShade;
   private int scrollSpeed;
   private int edgeMargin;
   private int textLineH;
   /**
    * Line count estimated by the last wrapText call; it is an upper bound and the returned array
    * can be shorter.
    */
   public int wrapLineCount;

   public GameScreen(GameEngine engine) {
      // Sized from mapRects so every map rectangle has a visited flag.
      this.visitedPlaces = new boolean[mapRects.length];
      this.pulseCounter = 0;
      this.slotNames = new String[]{null, null, null};
      // Two entries per slot: hours, then minutes.
      this.slotTimes = new int[]{0, 0, 0, 0, 0, 0};
      this.soundLevels = new int[]{3161577, 3170025, 3182569, 3195369, 3203817, 8191733, 12189438};
      this.labelBuffer = new StringBuffer();
      this.endCountdown = 99;
      this.blinkCounter = 6;
      this.sparks = new int[5][4];
      this.particles = new int[20][6];
      this.wrapLineCount = 0;
      this.engine = engine;
      // State 0 shows the engine's loading screen until startIntro moves to state 1.
      this.screenState = 0;
   }

   // Paged promotion text with a link to the download page on the right soft key.
   private void drawPromo(Graphics graphics) {
      // Draws one page of the wrapped story text under a three-image animation and handles paging,
      // starting the level and the download request; the page total is a ceiling division of the
      // wrapped line count.
      boolean leaving = false;
      int lineStep = this.engine.fontHeight + 1;
      // Lines that fit below the top image and title, less one. Example: a 60-pixel image and a
      // 16-pixel font give lineStep 17 and (320 - 79) / 17 - 1 = 13 lines per page.
      int linesPerPage = (320 - (GameEngine.tileImages[0].getHeight() + 2 + lineStep)) / lineStep - 1;
      String[] lines;
      // Ceiling division: 26 lines at 13 per page make 2 pages, 27 lines make 3.
      if ((lines = this.wrapText(this.storyText, graphics.getFont(), 240 - 2 * charWidth)).length % linesPerPage == 0) {
         this.pageCount = lines.length / linesPerPage;
      } else {
         this.pageCount = lines.length / linesPerPage + 1;
      }

      String title = new String("《激斗忍者神龟二代》");
      GraphicsUtil.fillRectColor(graphics, 0, 0, 240, 320, 0);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(16711680);
      graphics.drawString("继续游戏", 0, 320, 36);
      graphics.drawString("马上下载", 240, 320, 40);

      // Covers only the current page's lines and stops early on a short last page.
      for(int line = this.pageIndex * linesPerPage; this.pageIndex * linesPerPage <= line && line < (this.pageIndex + 1) * linesPerPage && line < lines.length; ++line) {
         GraphicsUtil.drawShadowedText(graphics, lines[line], charWidth, GameEngine.tileImages[0].getHeight() + this.engine.fontHeight + (line - this.pageIndex * linesPerPage) * lineStep, 0, 65280, 20);
      }

      graphics.setColor(65280);
      graphics.drawString(title, 120, GameEngine.tileImages[0].getHeight() + 2, 17);
      // Cycles three images over 20 frames: animFrame % 20 of 0 to 5 shows image 0, 6 to 11 image
      // 1, and 12 to 19 image 2.
      if (this.animFrame % 20 >= 0 && this.animFrame % 20 < 6) {
         graphics.drawImage(GameEngine.tileImages[0], (240 - GameEngine.tileImages[0].getWidth()) / 2, 0, 20);
         ++this.animFrame;
      } else if (this.animFrame % 20 >= 6 && this.animFrame % 20 < 12) {
         graphics.drawImage(GameEngine.tileImages[1], (240 - GameEngine.tileImages[1].getWidth()) / 2, 0, 20);
         ++this.animFrame;
      } else if (this.animFrame % 20 >= 12 && this.animFrame % 20 < 20) {
         graphics.drawImage(GameEngine.tileImages[2], (240 - GameEngine.tileImages[2].getWidth()) / 2, 0, 20);
         ++this.animFrame;
      }

      this.drawArrows(graphics, 320 - this.engine.fontHeight, 10, 3);
      // Key codes 1 and 2 page back and forward, clamped to the first and last page.
      switch (this.engine.pollKey()) {
         case 1:
            --this.pageIndex;
            if (this.pageIndex <= 0) {
               this.pageIndex = 0;
            }
            break;
         case 2:
            ++this.pageIndex;
            if (this.pageIndex >= this.pageCount) {
               this.pageIndex = this.pageCount - 1;
            }
            break;
         // Key code 65536 starts the level; the block below then frees the promo images and resets
         // paging.
         case 65536:
            this.enterLevel();
            leaving = true;
            break;
         case 131072:
            // Asks the platform to open the download page; in MIDP platformRequest returns true
            // when the MIDlet must exit before the request is served, so the MIDlet then ends
            // itself. Any exception drops the request silently.
            try {
               if (((MIDlet)this.engine.midlet).platformRequest("http://games.example/game/w/detail.php?id=101606&from=60525")) {
                  ((MIDlet)this.engine.midlet).notifyDestroyed();
               }
            } catch (Exception e) {
            }
            break;
         default:
            break;
      }

      if (leaving) {
         // The three images are released here, so tileImages must be filled again before drawPromo
         // runs another time.
         GameEngine.tileImages[0] = null;
         GameEngine.tileImages[1] = null;
         GameEngine.tileImages[2] = null;
         this.pageIndex = 0;
         this.pageCount = 0;
         this.engine.clearKeys();
      }

   }

   /**
    * Marks stageIndex on the map, plus the extra area 21, 22 or 23 that goes with stages 15, 16
    * and 20; a stageIndex past the end of mapRects would throw here.
    */
   public final void markVisited() {
      switch(this.stageIndex) {
         case 15:
            this.visitedPlaces[21] = true;
            break;
         case 16:
            this.visitedPlaces[22] = true;
            break;
         case 20:
            this.visitedPlaces[23] = true;
      }

      this.visitedPlaces[this.stageIndex] = true;
   }

   /**
    * Reloads the three slot records and refreshes slotNames and slotTimes for the save and load
    * screens. A negative stage in setting 1 marks a slot empty: its name becomes null and its old
    * time stays but is not drawn.
    */
   private void loadSlots() {
      this.saveSlot1.load();
      this.saveSlot2.load();
      this.saveSlot3.load();
      if (this.saveSlot1.getSetting(1, 1) >= 0) {
         this.slotNames[0] = this.locationName(this.saveSlot1.getSetting(1, 1));
         // Counters hold hours then minutes, copied into the two entries of this slot.
         this.slotTimes[0] = this.saveSlot1.getCounters()[0];
         this.slotTimes[1] = this.saveSlot1.getCounters()[1];
      } else {
         this.slotNames[0] = null;
      }

      if (this.saveSlot2.getSetting(1, 1) >= 0) {
         this.slotNames[1] = this.locationName(this.saveSlot2.getSetting(1, 1));
         this.slotTimes[2] = this.saveSlot2.getCounters()[0];
         this.slotTimes[3] = this.saveSlot2.getCounters()[1];
      } else {
         this.slotNames[1] = null;
      }

      if (this.saveSlot3.getSetting(1, 1) >= 0) {
         this.slotNames[2] = this.locationName(this.saveSlot3.getSetting(1, 1));
         this.slotTimes[4] = this.saveSlot3.getCounters()[0];
         this.slotTimes[5] = this.saveSlot3.getCounters()[1];
      } else {
         this.slotNames[2] = null;
      }

   }

   /**
    * Maps place index 0 to 20 to its display name; any other value gets a fallback label. Used for
    * slot names, the loading title and the map caption.
    */
   public final String locationName(int place) {
      switch(place) {
         case 0:
            return "墓室通道";
         case 1:
            return "墓室大厅";
         case 2:
            return "左墓室走廊";
         case 3:
            return "左墓室上层";
         case 4:
            return "左墓室下层";
         case 5:
            return "左墓室后厅";
         case 6:
            return "左密室";
         case 7:
            return "左墓室通道";
         case 8:
            return "右墓室走廊";
         case 9:
            return "右墓室上层";
         case 10:
            return "右墓室下层";
         case 11:
            return "右墓室后厅";
         case 12:
            return "右密室";
         case 13:
            return "中心走廊";
         case 14:
            return "主墓室";
         case 15:
            return "天宫山糜";
         case 16:
            return "天宫溶洞";
         case 17:
            return "圣灵密室";
         case 18:
            return "墓室山涧";
         case 19:
            return "左墓室中层";
         case 20:
            return "惩罚密室";
         default:
            return "测试";
      }
   }

   /**
    * Writes the live game into saveStore only; the callers in states 24 and 25 then copy saveStore
    * into a slot record and save that. Play time is banked here, so the time written to a slot
    * includes the current session.
    */
   protected final void saveGame() {
      // Actor slot 0 is expected to be a Player; any other type makes the cast throw.
      saveStore.setPlayerData((Player)this.gameData.getActor(0));
      // On stage 19 the second actor is stored too, but only while its inSpecial flag is set; its
      // cast to PlayerActor must hold on that stage.
      switch(this.stageIndex) {
         case 19:
            PlayerActor companion;
            if ((companion = (PlayerActor)this.gameData.getActor(1)).inSpecial) {
               saveStore.setActorData(companion);
            }
            break;
         default:
            break;
      }

      // Setting layout: 1 holds the stage (loadSlots treats a negative value as an empty slot), 2
      // the option flag, 3 the difficulty.
      saveStore.setSetting(1, 1, this.stageIndex);
      if (this.stageIndex == 2) {
         saveStore.setSetting(2, 1, optionFlag ? 1 : 0);
      }

      saveStore.setSetting(3, 1, difficulty);
      // Defaults for this stage's tiles and coordinates; the writes after the loop replace them
      // when any matching actor is found.
      saveStore.setStageTiles(this.stageIndex, this.gameData.getVisibleIds());
      saveStore.setStageCoords(this.stageIndex, this.gameData.packed);
      saveStore.setPairs(this.gameData.itemBar.slots);
      // Play time is stored as hours and minutes.
      int[] time = new int[]{0, 0};
      // Banks the span since sessionStart and restarts it, so two saves never count the same
      // seconds twice. Example: 3000 banked seconds plus 725 elapsed make 3725, stored as 1 hour
      // and 62 % 60 = 2 minutes.
      playSeconds += System.currentTimeMillis() / 1000L - sessionStart;
      this.updateStartTime();
      time[0] = (int)(playSeconds / 60L / 60L);
      time[1] = (int)(playSeconds / 60L % 60L);
      saveStore.setCounters(time);
      saveStore.setSwitches(this.visitedPlaces);
      // Room for 30 actor triples and 2 movable triples; a further matching actor would index past
      // the end, and paint's handler would catch the exception.
      int[] actorStates = new int[90];
      int[] movableStates = new int[6];
      int actorCount = 0;
      int movableCount = 0;

      for(int slot = 0; slot < this.gameData.getVisibleIds().length; ++slot) {
         com.obvilio.actor.Sprite actor;
         if ((actor = this.gameData.getActor(slot)) != null) {
            // Types 43, 44 and 58 are kept on every stage, types 33 and 22 only on stages 1, 3, 5,
            // 8, 9, 16 and 19. Each triple is slot, frame and the top bits of flipBits, shifted
            // arithmetically so the sign bit survives.
            if (actor.type == 43 || actor.type == 44 || actor.type == 58 || (this.stageIndex == 16 || this.stageIndex == 19 || this.stageIndex == 8 || this.stageIndex == 5 || this.stageIndex == 3 || this.stageIndex == 9 || this.stageIndex == 1) && (actor.type == 33 || actor.type == 22)) {
               actorStates[actorCount] = actor.slot;
               actorStates[actorCount + 1] = actor.frame;
               actorStates[actorCount + 2] = actor.flipBits >> 28;
               actorCount += 3;
            }

            if (actor.type == 24) {
               movableStates[movableCount] = actor.slot;
               // Positions are fixed point with 10 fraction bits; the shift keeps whole units, so
               // 5120 becomes 5.
               movableStates[movableCount + 1] = actor.xFixed >> 10;
               movableStates[movableCount + 2] = actor.yFixed >> 10;
               movableCount += 3;
            }
         }
      }

      if (actorCount > 0) {
         saveStore.setStageTiles(this.stageIndex, actorStates);
      }

      if (movableCount > 0) {
         saveStore.setStageCoords(this.stageIndex, movableStates);
      }

   }

   /**
    * Assigns each save field of source to target; where a field holds an array or object, both
    * records then refer to the same instance, so changes made inside it show through both.
    */
   private void copySave(SaveData target, SaveData source) {
      target.settings = source.settings;
      target.stageItems = source.stageItems;
      target.stageEvents = source.stageEvents;
      target.pairs = source.pairs;
      target.playerData = source.playerData;
      target.counters = source.counters;
      target.stageTiles = source.stageTiles;
      target.stageCoords = source.stageCoords;
      target.switches = source.switches;
      target.stageEntries = source.stageEntries;
      target.actorData = source.actorData;
   }

   /**
    * Starts the saved message: a 10-frame notice that state 24 counts down, shown in a pop-up
    * opening from the centre. resetScene comes first because changeScene only starts when
    * transitionReady is set and the type differs.
    */
   private void showSaveResult() {
      this.saveNotice = true;
      this.saveNoticeTimer = 10;
      this.resetScene();
      this.changeScene(3, 2, -15, 0);
   }

   public final void drawExitPrompt(Graphics graphics) {
      // The question is drawn only once the transition has fully opened, with the yes and no
      // labels near the lower corners.
      this.drawTransition(graphics);
      graphics.setClip(0, 0, 240, 320);
      if (this.transitionActive && this.transitionReady) {
         GraphicsUtil.drawShadowedText(graphics, "是否要退出", 120, 130, 0, MessageBox.textColor, 17);
         GraphicsUtil.drawShadowedText(graphics, "是", 32, 190, 0, MessageBox.textColor, 36);
         GraphicsUtil.drawShadowedText(graphics, "否", 208, 190, 0, MessageBox.textColor, 40);
      }

   }

   /**
    * Handles confirm input for states whose keys paint does not poll. In play it opens the small
    * menu unless isExitAllowed returns true, in which case the input is dropped; from the save
    * question it opens the save slots, in the puzzle it forwards to onSelect, and from the
    * main-menu question it goes to the main menu.
    */
   public final void update() {
      switch(this.screenState) {
         case 5:
            if (this.isExitAllowed()) {
               this.engine.clearKeys();
               return;
            }

            this.returnToMenu();
            return;
         case 26:
            // Assigned directly, so subState is left as it was; state 24 does not read it.
            this.screenState = 24;
            if (Sprite.getSprite(43) == null) {
               Sprite.load(43, 1);
            }

            if (this.fxSprite == null) {
               this.fxSprite = Sprite.getSprite(43);
            }

            // Slot names must be fresh before the save screen draws them.
            this.loadSlots();
            this.engine.clearKeys();
            return;
         case 30:
            if (this.sceneStep == 1) {
               this.puzzle.onSelect();
            }

            this.engine.clearKeys();
            return;
         case 37:
            this.switchState(2);
            this.engine.clearKeys();
            break;
         default:
            break;
      }
   }

   /**
    * Handles back input outside paint's polling. In play it opens the action menu (state 18) on
    * its first entry and stops the music; on the save screen it clears the notice and returns to
    * play; for the save and main-menu questions it only closes the pop-up, and paint moves on once
    * the transition reports closed.
    */
   public final void handleBack() {
      switch(this.screenState) {
         case 5:
            if (this.isExitAllowed()) {
               this.engine.clearKeys();
               return;
            }

            this.switchState(18);
            this.actionIndex = 0;
            this.resetScene();
            this.changeScene(3, 2, -15, 0);
            this.engine.clearKeys();
            if (this.soundPlayer != null) {
               this.soundPlayer.stop();
               return;
            }
            break;
         case 24:
            this.saveNotice = false;
            this.saveNoticeTimer = 0;
            this.switchState(5);
            this.engine.clearKeys();
            return;
         case 26:
            this.hideScene();
            this.engine.clearKeys();
            return;
         case 30:
            if (this.sceneStep == 1) {
               // The puzzle sees back input only while it is running, in step 1.
               this.puzzle.onBack();
            }

            this.engine.clearKeys();
            return;
         case 37:
            this.hideScene();
            this.engine.clearKeys();
            break;
         default:
            break;
      }

   }

   /**
    * Begins the common preload in state 1 from its first step.
    */
   public final void startIntro() {
      this.screenState = 1;
      this.stateTimer = 0;
   }

   /**
    * Opens the working save and the three slot records, reads both menus from /res/config.txt and
    * creates the music player; the menus, music and save screens read the fields set here. Each
    * menu entry stores its count first, so values {"3", "A", "B", "C"} give three labels.
    */
   public final void loadResources() {
      saveStore = SaveData.create("Rm000p", 4);
      this.saveSlot1 = SaveData.create("Rm001p", 4);
      this.saveSlot2 = SaveData.create("Rm002p", 4);
      this.saveSlot3 = SaveData.create("Rm003p", 4);
      PropertyList settings = new PropertyList();
      settings.load("/res/config.txt");
      Property property = settings.find("main_menu");
      String[] values = property.splitValues();
      int count = Integer.parseInt(values[0]);
      this.mainMenu = new String[count];

      for(int index = 0; index < count; ++index) {
         this.mainMenu[index] = values[index + 1];
      }

      settings.find("sound").splitValues();
      this.soundPlayer = MidiPlayer.create(1, "/res/sound.bin", 4);
      property = settings.find("small_menu");
      values = property.splitValues();
      count = Integer.parseInt(values[0]);
      this.smallMenu = new String[count];

      for(int index = 0; index < count; ++index) {
         this.smallMenu[index] = values[index + 1];
      }

      // Asks for a collection after the config data is no longer referenced.
      System.gc();
   }

   /**
    * Sends paint to the loading state 4 with stateTimer 0, so the stage in stageIndex is built
    * from its first load step.
    */
   public final void enterLevel() {
      this.leavingFlag = this.stageIndex == GameWorld.currentSceneId;
      this.stateTimer = 0;
      this.switchState(4);
   }

   /**
    * Draws one frame of the current screen and processes its input. An exception from any state is
    * caught, its text is kept, and state 29 then shows it on each later frame.
    */
   public final void paint(Graphics graphics) {
      ++this.frameCount;

      try {
         switch(this.screenState) {
            case 0:
               this.engine.drawLoadingScreen(graphics);
               break;
            case 1:
               GraphicsUtil.fillRectColor(graphics, 0, 0, 240, 320, 0);
               // preloadCommon receives increasing step numbers, one per frame, until it reports
               // done; only then are the glyph width and sprites 37 and 40 available to later
               // states.
               if (GameWorld.preloadCommon(this.stateTimer++)) {
                  this.engine.clearKeys();
                  charWidth = graphics.getFont().substringWidth("牛", 0, 1);
                  Sprite.load(37, 1);
                  Sprite.load(40, 1);
                  this.FontRenderer = Sprite.getSprite(37);
                  this.bannerSprite = Sprite.getSprite(40);
                  // Assigned directly; subState is still 0, which state 14 uses for its setup.
                  this.screenState = 14;
                  this.animFrame = 0;
               }
               break;
            case 2: {
               GraphicsUtil.fillRectColor(graphics, 0, 0, 240, 320, 0);
               // Centres the banner vertically: half the height left over by sprite 40's frame 0.
               this.drawLevelIntro(graphics, true, 320 - this.bannerSprite.getOffsetY(0) >> 1);
               this.drawArrows(graphics, 310 - this.engine.fontHeight / 2 - 9, charWidth << 2, 3);
               graphics.setClip(0, 0, 240, 320);
               // Only the selected entry is shown, between the blinking arrows.
               GraphicsUtil.drawShadowedText(graphics, this.mainMenu[this.menuIndex], 120, 310 - this.engine.fontHeight, colorPlain, colorSelected, 17);
               int lastIndex = this.mainMenu.length - 1;
               // Keys 1 and 2 step through the entries and wrap; with six entries, key 1 at index
               // 0 gives -1, which becomes 5.
               switch(this.engine.pollKey()) {
                  case 1:
                     if (this.menuIndex >= 0) {
                        --this.menuIndex;
                     }

                     if (this.menuIndex < 0) {
                        this.menuIndex = lastIndex;
                     }
                     break;
                  case 2:
                     if (this.menuIndex <= lastIndex) {
                        ++this.menuIndex;
                     }

                     if (this.menuIndex > lastIndex) {
                        this.menuIndex = 0;
                     }
                     break;
                  case 16:
                  case 65536:
                     this.engine.clearKeys();
                     // Help, load and sound screens reached from here come back to state 2.
                     this.returnState = 2;
                     switch(this.menuIndex) {
                        case 0:
                           // New game: plays track 0 once, zeroes the play clock and runs the
                           // intro animation (state 31), which leads into the opening story.
                           this.screenState = 31;
                           this.soundPlayer.stop();
                           this.soundPlayer.play(0, 1);
                           if (Sprite.getSprite(43) == null) {
                              Sprite.load(43, 1);
                           }

                           if (this.fxSprite == null) {
                              this.fxSprite = Sprite.getSprite(43);
                           }

                           this.introPhase = 0;
                           sessionStart = 0L;
                           playSeconds = 0L;
                           return;
                        case 1:
                           // Load screen, with slot names refreshed and the first slot
                           // highlighted.
                           this.screenState = 22;
                           if (Sprite.getSprite(43) == null) {
                              Sprite.load(43, 1);
                           }

                           if (this.fxSprite == null) {
                              this.fxSprite = Sprite.getSprite(43);
                           }

                           this.loadSlots();
                           this.selectedSlot = 0;
                           return;
                        case 2:
                           this.switchState(27);
                           if (Sprite.getSprite(43) == null) {
                              Sprite.load(43, 1);
                           }

                           if (this.fxSprite == null) {
                              this.fxSprite = Sprite.getSprite(43);
                           }
                           break;
                        case 3:
                           // Help and about share the paging code of states 10 and 11 and differ
                           // only in text record 0 or 1 and the title.
                           this.helpText = ResourceReader.loadTextRecord("/res/string.bin", 0, textParams);
                           this.helpOffset = 0;
                           this.screenState = 10;
                           this.pageTitle = "游戏帮助";
                           if (Sprite.getSprite(43) == null) {
                              Sprite.load(43, 1);
                           }

                           if (this.fxSprite == null) {
                              this.fxSprite = Sprite.getSprite(43);
                           }
                           break;
                        case 4:
                           this.helpText = ResourceReader.loadTextRecord("/res/string.bin", 1, textParams);
                           this.helpOffset = 0;
                           this.screenState = 11;
                           this.pageTitle = "游戏关于";
                           if (Sprite.getSprite(43) == null) {
                              Sprite.load(43, 1);
                           }

                           if (this.fxSprite == null) {
                              this.fxSprite = Sprite.getSprite(43);
                           }
                           break;
                        case 5:
                           // Quit question.
                           this.switchState(28);
                           break;
                        default:
                           break;
                     }
                     break;
                  default:
                     break;
               }
               break;
            }
            case 3: {
               this.gameData.paint(graphics);
               this.drawTransition(graphics);
               // The entry is drawn only while the pop-up is fully open.
               if (this.transitionReady && this.transitionActive) {
                  this.drawArrows(graphics, 151, charWidth * 3, 3);
                  graphics.setClip(0, 0, 240, 320);
                  GraphicsUtil.drawShadowedText(graphics, this.smallMenu[this.smallMenuIndex], 120, 160 - this.engine.fontHeight / 2, 0, MessageBox.textColor, 17);
               }

               switch(this.engine.pollKey()) {
                  case 1:
                     // Keys 1 and 2 wrap through the small menu like the main menu.
                     if (this.smallMenuIndex >= 0) {
                        --this.smallMenuIndex;
                     }

                     if (this.smallMenuIndex < 0) {
                        this.smallMenuIndex = this.smallMenu.length - 1;
                     }
                     break;
                  case 2:
                     if (this.smallMenuIndex <= this.smallMenu.length - 1) {
                        ++this.smallMenuIndex;
                     }

                     if (this.smallMenuIndex > this.smallMenu.length - 1) {
                        this.smallMenuIndex = 0;
                     }
                     break;
                  case 16:
                  case 65536:
                     this.engine.clearKeys();
                     // Screens opened from here return to state 3.
                     this.returnState = 3;
                     // Position 0 opens sound options, 1 help, 2 the main-menu question, and 3
                     // closes this menu and calls engine.clearHidden.
                     switch(this.smallMenuIndex) {
                        case 0:
                           this.switchState(27);
                           break;
                        case 1:
                           this.helpText = ResourceReader.loadTextRecord("/res/string.bin", 0, textParams);
                           this.helpOffset = 0;
                           this.screenState = 10;
                           this.pageTitle = "游戏帮助";
                           this.menuIndex = 0;
                           break;
                        case 2:
                           this.switchState(37);
                           break;
                        case 3:
                           if (this.transitionReady && this.transitionActive) {
                              this.hideScene();
                           }

                           this.engine.clearHidden();
                           break;
                        default:
                           break;
                     }
                     break;
                  // Key 131072 closes the menu the same way as position 3.
                  case 131072:
                     this.engine.clearKeys();
                     if (this.transitionReady && this.transitionActive) {
                        this.hideScene();
                     }

                     this.engine.clearHidden();
                     break;
                  default:
                     break;
               }

               // Once the pop-up has closed, play resumes with the stage's track looping (-1).
               if (this.transitionReady && !this.transitionActive) {
                  this.switchState(5);
                  this.soundPlayer.stop();
                  this.soundPlayer.play(this.gameData.trackId, -1);
               }
               break;
            }
            case 4: {
               int timer = this.stateTimer;
               int totalSteps = 66;
               // Step 0 lays out the progress bar; step 1 draws the location title and the bar
               // while the world is built.
               switch(this.subState) {
                  case 0:
                     this.boxHeight = 34;
                     // Worked layout: boxY = (320 - 34) / 2 = 143, barX = (240 - 160) / 2 = 40,
                     // 160 / 3 = 53 cells of 3 pixels, and 194 / 53 = 3 colour units per cell.
                     this.boxY = 320 - this.boxHeight >> 1;
                     this.barHeight = 160;
                     this.barX = 240 - this.barHeight >> 1;
                     this.stepCount = this.barHeight / 3;
                     this.stepWidth = 194 / this.stepCount;
                     ++this.subState;
                     break;
                  case 1:
                     this.labelBuffer.delete(0, this.labelBuffer.length());
                     GraphicsUtil.fillRectColor(graphics, 0, 0, 240, 320, 0);
                     graphics.setColor(8694783);
                     graphics.drawString(this.labelBuffer.append("－").append(this.locationName(this.stageIndex)).append("－").toString(), 120, this.boxY - 10, 33);
                     this.drawMenuPanel(graphics, 120, this.boxY, 240, this.boxHeight, 41, false, false);

                     // Cells shown follow stateTimer over 66 frames: at stateTimer 33, cells up to
                     // 33 * 53 / 66 = 26 are drawn. Each cell's second colour component rises by
                     // stepWidth from 61, capped at 254.
                     for(int step = 0; step < this.stepCount && step <= timer * this.stepCount / totalSteps; ++step) {
                        this.fillLevel = 61 + step * this.stepWidth > 254 ? 254 : 61 + step * this.stepWidth;
                        graphics.setColor(48, this.fillLevel, 233);
                        graphics.fillRect(this.barX + step * 3, 158, 2, 3);
                     }
                     break;
                  default:
                     break;
               }

               this.leavingFlag = false;
               // The world held on entry is released and dropped before the new one is built.
               if (this.gameData != null) {
                  this.gameData.release();
                  this.gameData = null;
               }

               if (this.leavingFlag) {
                  if (this.stateTimer == 66) {
                     this.gameData.initScene(graphics);
                     this.switchState(5);
                     this.engine.repaint();
                  }
               } else if (this.stateTimer == 0) {
                  if (this.gameData != null) {
                     this.gameData.release();
                  }
               } else if (GameWorld.load(this, this.stageIndex, this.stateTimer - 1)) {
                  this.gameData = GameWorld.getInstance();
                  this.gameData.initScene(graphics);
                  this.switchState(5);
                  this.engine.repaint();
                  this.engine.clearKeys();
               }

               ++this.stateTimer;
               break;
            }
            case 5:
               // Normal play: world logic, then drawing, once per frame.
               this.gameData.update();
               this.gameData.paint(graphics);
               break;
            case 6:
               this.screenState = 6;
               break;
            case 7:
               this.screenState = 7;
               break;
            case 8:
               // Game-over card over image 10: key 65536 opens the load screen, 131072 the main
               // menu, and the countdown returns to the menu by itself.
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 320);
               graphics.drawImage(GameEngine.images[10], 0, 30 + this.FontRenderer.getOffsetY(41) - 2, 20);
               this.drawMenuPanel(graphics, 120, 30, 240, 148, 41, false, false);
               graphics.setColor(8694783);
               graphics.drawString("游戏结束，是否继续探索？", 120, 240, 33);
               graphics.setColor(16745726);
               // Shows the countdown divided by ten, so 99 reads 9.
               graphics.drawString(Integer.toString(this.endCountdown / 10), 120, 240 + this.engine.fontHeight, 17);
               this.drawSoftKeys(graphics, true, 4);
               this.drawSoftKeys(graphics, false, 4);
               switch(this.engine.pollKey()) {
                  case 65536:
                     this.screenState = 22;
                     this.loadSlots();
                     GameEngine.images[10] = null;
                     this.engine.clearKeys();
                     break;
                  case 131072:
                     this.switchState(2);
                     GameEngine.images[10] = null;
                     if (Sprite.getSprite(43) == null) {
                        Sprite.load(43, 1);
                     }

                     if (this.fxSprite == null) {
                        this.fxSprite = Sprite.getSprite(43);
                     }

                     this.engine.clearKeys();
                     break;
                  default:
                     break;
               }

               // Java division truncates toward zero, so endCountdown / 10 only turns negative at
               // -10; the digit 0 stays up for values 9 down to -9, and the timeout fires after
               // 109 frames.
               --this.endCountdown;
               if (this.endCountdown / 10 < 0) {
                  GameEngine.images[10] = null;
                  this.switchState(2);
                  this.endCountdown = 99;
               }
               break;
            case 10:
            case 11: {
               this.drawTextPanel(graphics, this.pageTitle, true, this.engine.fontHeight << 1, false);
               // Paging controls appear only when the total exceeds one page step. page =
               // helpOffset / step + 1 and pages = 1 + total / step, so a total of 250 with step
               // 100 gives 3 pages, and offset 200 is page 3.
               if (textParams[0] > textParams[1]) {
                  int page = this.helpOffset / textParams[1] + 1;
                  int pages = 1 + textParams[0] / textParams[1];
                  StringBuffer pageLabel = (new StringBuffer()).append(page).append("/").append(pages);
                  this.updateTradeBlink();
                  // The left arrow hides on the first page and the right arrow on the last.
                  if (page != 1) {
                     this.drawButton(graphics, (240 - graphics.getFont().stringWidth(pageLabel.toString()) >> 1) - this.arrowOffset, 320 - this.engine.fontHeight - (this.engine.fontHeight << 1) / 3, 38, true);
                  }

                  if (page != pages) {
                     this.drawButton(graphics, (244 + graphics.getFont().stringWidth(pageLabel.toString()) >> 1) + this.arrowOffset, 320 - this.engine.fontHeight - (this.engine.fontHeight << 1) / 3, 38, false);
                  }

                  graphics.setColor(8694783);
                  graphics.drawString(pageLabel.toString(), 120, 320 - this.engine.fontHeight, 33);
               }

               this.drawSoftKeys(graphics, false, 4);
               graphics.setColor(7923455);
               // drawWrappedText's result decides whether a further page exists: key 2 advances
               // only while it is false.
               boolean lastPage = GraphicsUtil.drawWrappedText(graphics, this.helpText, this.helpOffset, textParams[1], 120, textParams[3], textParams[4], 17);
               switch(this.engine.pollKey()) {
                  case 1:
                     // Key 1 steps back one page unless already at the start.
                     if (this.helpOffset > 0) {
                        this.helpOffset -= textParams[1];
                     }

                     this.engine.clearKeys();
                     return;
                  case 2:
                     if (!lastPage) {
                        this.helpOffset += textParams[1];
                     }

                     this.engine.clearKeys();
                     return;
                  case 131072:
                     // Back returns to whichever menu opened the page and frees the text.
                     this.helpOffset = 0;
                     this.switchState(this.returnState);
                     this.helpText = null;
                     this.engine.clearKeys();
                     break;
                  default:
                     break;
               }
               break;
            }
            case 12:
            case 13:
               break;
            case 14:
               GraphicsUtil.fillRectColor(graphics, 0, 0, 240, 320, 0);
               // Sound question: step 0 sets the default level 3 and opens a centre pop-up over
               // three steps of 10 pixels; step 1 waits for the answer.
               switch(this.subState) {
                  case 0:
                     this.volumeLevel = 3;
                     this.hideScene();
                     this.resetScene();
                     this.changeScene(3, 3, -10, 855621);
                     ++this.subState;
                     return;
                  case 1:
                     this.drawTransition(graphics);
                     if (this.transitionReady) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(8055531);
                        graphics.drawString("是否开启声音", 120, 320 - this.engine.fontHeight >> 1, 17);
                        GraphicsUtil.drawShadowedText(graphics, "是", 0, 320, 12704, 56319, 36);
                        GraphicsUtil.drawShadowedText(graphics, "否", 240, 320, 12704, 56319, 40);
                     }

                     switch(this.engine.pollKey()) {
                        // Either answer leads to the title fade-in (state 36); 65536 sets volume
                        // 70, 131072 mutes and sets the level to -1 so the sound screen shows it
                        // as off.
                        case 65536:
                           this.soundPlayer.setVolume(70);
                           this.soundPlayer.stopIfMuted();
                           this.switchState(36);
                           break;
                        case 131072:
                           this.switchState(36);
                           this.soundPlayer.setVolume(0);
                           this.volumeLevel = -1;
                           break;
                        default:
                           break;
                     }

                     this.engine.clearKeys();
                     break;
                  default:
                     break;
               }
               break;
            case 15:
               // Clear-save question: 65536 goes straight to loading the current stage, 131072
               // back to the main menu.
               GraphicsUtil.drawLabels(graphics, 0, 0, 240, 320, "是", "否");
               graphics.setColor(255);
               graphics.drawString("是否清空存档?", 120, 160, 17);
               switch(this.engine.pollKey()) {
                  case 65536:
                     this.enterLevel();
                     return;
                  case 131072:
                     this.switchState(2);
                     this.engine.clearKeys();
                     break;
                  default:
                     break;
               }
               break;
            case 16:
               GraphicsUtil.fillRectColor(graphics, 0, 0, 240, 320, 0);
               // Stage picker: keys 1 and 2 move stageIndex between 0 and 21 and return at once;
               // key 16 closes the pop-up, and once the transition reports closed the chosen stage
               // loads, with a reset save when it is stage 0.
               this.drawTransition(graphics);
               if (this.transitionActive && this.transitionReady) {
                  this.drawArrows(graphics, 151, 40, 3);
                  graphics.setClip(0, 0, 240, 320);
                  GraphicsUtil.drawShadowedText(graphics, "Level " + this.stageIndex + " ", 120, 160 - this.engine.fontHeight / 2, 0, 16777215, 17);
               }

               if (!this.transitionActive && this.transitionReady) {
                  if (this.stageIndex == 0) {
                     saveStore.reset();
                  }

                  this.enterLevel();
               }

               switch(this.engine.pollKey()) {
                  case 1:
                     if (this.stageIndex > 0) {
                        --this.stageIndex;
                        return;
                     }
                     break;
                  case 2:
                     if (this.stageIndex < 21) {
                        ++this.stageIndex;
                        return;
                     }
                     break;
                  case 16:
                     if (this.transitionActive && this.transitionReady) {
                        this.hideScene();
                     }
                     break;
                  default:
                     break;
               }
               break;
            case 17: {
               GraphicsUtil.fillRectColor(graphics, 0, 0, 240, 320, 0);
               graphics.drawImage(GameEngine.images[4], 0, 0, 20);
               graphics.setClip(0, 0, 240, 320);
               // The prompt shows on frames where animFrame % 10 is 6 to 9, four frames in ten.
               if (this.animFrame++ % 10 >= 6) {
                  GraphicsUtil.drawOutlinedText(graphics, "按5键继续", 120, 310 - charWidth, colorGold, colorHighlight, 17);
               }

               boolean confirmed = false;
               switch(this.engine.pollKey()) {
                  case 16:
                     confirmed = true;
                     break;
                  default:
                     break;
               }

               // Key 16 frees the title image and starts the fade-out of state 32 with a fresh
               // fade.
               if (confirmed) {
                  GameEngine.images[4] = null;
                  this.screenState = 32;
                  this.initFade(15, 0, 0, 0);
                  this.engine.clearKeys();
               }
               break;
            }
            case 18:
               // In-game action menu: item info, trade, map and return. Trading is greyed out and
               // ignored until Player.hasKey is set.
               this.gameData.paint(graphics);
               this.drawTransition(graphics);
               if (this.transitionReady && this.transitionActive) {
                  this.drawArrows(graphics, 151, charWidth * 3, 3);
                  graphics.setClip(0, 0, 240, 320);
                  // Entry 1 is drawn in a separate colour while Player.hasKey is false.
                  switch(this.actionIndex) {
                     case 1:
                        if (!Player.hasKey) {
                           GraphicsUtil.drawShadowedText(graphics, this.actionLabels[this.actionIndex], 120, 160 - this.engine.fontHeight / 2, 0, 9474192, 17);
                           break;
                        }

                        GraphicsUtil.drawShadowedText(graphics, this.actionLabels[this.actionIndex], 120, 160 - this.engine.fontHeight / 2, 0, MessageBox.textColor, 17);
                        break;
                     case 2:
                        // Highlighting the map entry restarts the map's blink count.
                        this.pulseCounter = 0;
                        GraphicsUtil.drawShadowedText(graphics, this.actionLabels[this.actionIndex], 120, 160 - this.engine.fontHeight / 2, 0, MessageBox.textColor, 17);
                        break;
                     default:
                        GraphicsUtil.drawShadowedText(graphics, this.actionLabels[this.actionIndex], 120, 160 - this.engine.fontHeight / 2, 0, MessageBox.textColor, 17);
                        break;
                  }
               }

               if (this.transitionReady && !this.transitionActive) {
                  this.switchState(5);
                  this.soundPlayer.stop();
                  this.soundPlayer.play(this.gameData.trackId, -1);
               }

               // Reads engine.getKeyState rather than pollKey and clears the keys after each
               // handled key.
               switch(this.engine.getKeyState()) {
                  case 1:
                     --this.actionIndex;
                     if (this.actionIndex < 0) {
                        this.actionIndex = 3;
                     }

                     this.engine.clearKeys();
                     return;
                  case 2:
                     ++this.actionIndex;
                     if (this.actionIndex > 3) {
                        this.actionIndex = 0;
                     }

                     this.engine.clearKeys();
                     return;
                  case 16:
                  case 65536:
                     switch(this.actionIndex) {
                        case 0:
                           this.switchState(19);
                           break;
                        case 1:
                           if (Player.hasKey) {
                              this.switchState(20);
                           }
                           break;
                        case 2:
                           // Map: image 9 is loaded if missing and centred; mapOffsetX and
                           // mapOffsetY then place mapRects coordinates on screen.
                           this.switchState(21);
                           if (GameEngine.images[9] == null) {
                              GameEngine.images[9] = ResourceReader.loadImage("/res/img.bin", 9);
                           }

                           if (Sprite.getSprite(43) == null) {
                              Sprite.load(43, 1);
                           }

                           if (this.fxSprite == null) {
                              this.fxSprite = Sprite.getSprite(43);
                           }

                           this.mapOffsetX = (240 - GameEngine.images[9].getWidth()) / 2;
                           this.mapOffsetY = (320 - GameEngine.images[9].getHeight()) / 2;
                           break;
                        case 3:
                           if (this.transitionReady && this.transitionActive) {
                              this.hideScene();
                           }
                           break;
                        default:
                           break;
                     }

                     this.engine.clearKeys();
                     return;
                  case 131072:
                     if (this.transitionReady && this.transitionActive) {
                        this.hideScene();
                     }

                     this.engine.clearKeys();
                     break;
                  default:
                     break;
               }
               break;
            case 19:
               if (Sprite.getSprite(43) == null) {
                  Sprite.load(43, 1);
               }

               if (this.fxSprite == null) {
                  this.fxSprite = Sprite.getSprite(43);
               }

               switch(this.subState) {
                  case 0:
                     // Item list layout, worked with a 16-pixel font: listStartY = 16 + 10 + 37 =
                     // 63, track height 160 + 30 - 26 - 37 = 127, and 127 / 34 + 1 = 4 rows,
                     // capped by the number of items.
                     this.itemCount = ItemBar.lastFilledIndex + 1;
                     this.listOffset = 37;
                     this.listMargin = 30;
                     this.headerY = this.engine.fontHeight << 1;
                     this.infoY = 160 + this.listMargin + 30;
                     this.rowHeight = 18;
                     this.itemCursor = 0;
                     this.listX = 20;
                     this.scrollTop = 0;
                     this.scrollPhase = 0;
                     this.listStartY = this.engine.fontHeight + 10 + this.listOffset;
                     this.scrollTrackHeight = 160 + this.listMargin - (this.engine.fontHeight + 10) - this.listOffset;
                     this.visibleRows = this.scrollTrackHeight / (this.engine.fontHeight + this.rowHeight) + 1;
                     if (this.visibleRows > this.itemCount) {
                        this.visibleRows = this.itemCount;
                     }

                     ++this.subState;
                     return;
                  case 1:
                     graphics.setClip(0, 0, 240, 320);
                     GraphicsUtil.fillRectColor(graphics, 0, 0, 240, 320, 0);
                     this.drawTextPanel(graphics, "物品说明", true, this.headerY, true);
                     this.drawFramePanel(graphics, 120, 160 + this.listMargin, 41, false);
                     if (this.itemCount > 0) {
                        // Draws rows scrollTop to scrollTop + visibleRows - 1, each rowHeight +
                        // fontHeight below the last; slots[row][0] is the item code that indexes
                        // itemNames.
                        for(int row = this.scrollTop; row < this.scrollTop + this.visibleRows; ++row) {
                           if (row == this.itemCursor) {
                              graphics.setColor(7416412);
                              graphics.fillRect(this.listX - 2, this.listStartY + (row - this.scrollTop) * (this.rowHeight + this.engine.fontHeight) - this.engine.fontHeight, 240 - (this.listX - 2) - 18, this.engine.fontHeight + 2);
                           }

                           graphics.setColor(8055531);
                           graphics.drawString(this.gameData.itemBar.itemNames[this.gameData.itemBar.slots[row][0]], 120, this.listStartY + (row - this.scrollTop) * (this.rowHeight + this.engine.fontHeight), 33);
                        }

                        // The scroll bar appears only when the list is longer than the window,
                        // which also keeps itemCount - 1 at least 1 for the division. Thumb offset
                        // = (track - 14) * cursor / (count - 1), e.g. 113 * 2 / 4 = 56 for cursor
                        // 2 of 5.
                        if (this.visibleRows < this.itemCount) {
                           graphics.setColor(1066861);
                           graphics.fillRect(230, this.listStartY - this.engine.fontHeight, 4, this.scrollTrackHeight);
                           graphics.setColor(0);
                           graphics.fillRect(231, this.listStartY - this.engine.fontHeight + 3, 2, this.scrollTrackHeight - 6);
                           graphics.setColor(2590134);
                           graphics.fillRect(230, this.listStartY - this.engine.fontHeight + 3 + (this.scrollTrackHeight - 6 - 8) * this.itemCursor / (this.itemCount - 1), 4, 8);
                           graphics.setColor(3983103);
                           graphics.fillRect(231, this.listStartY - this.engine.fontHeight + 3 + (this.scrollTrackHeight - 8 - 6) * this.itemCursor / (this.itemCount - 1), 2, 8);
                        }

                        // Draws the icon box (frame 1), then the item's icon centred in it by half
                        // the width difference.
                        this.FontRenderer.draw(graphics, this.listX, this.infoY, 1);
                        this.FontRenderer.draw(graphics, this.listX + (this.FontRenderer.getWidth2(1) - this.FontRenderer.getWidth2(this.gameData.getItemBar().getIconId(this.gameData.itemBar.slots[this.itemCursor][0]))) / 2, this.infoY + 6, this.gameData.getItemBar().getIconId(this.gameData.itemBar.slots[this.itemCursor][0]));
                        graphics.setClip(0, 0, 240, 320);
                        this.drawItemInfo(graphics, this.gameData.itemBar.slots[this.itemCursor][0]);
                     } else {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(8055531);
                        graphics.drawString("暂时没有物品！", 120, this.infoY + 3, 17);
                     }

                     this.drawSoftKeys(graphics, false, 4);
                     switch(this.engine.pollKey()) {
                        // Key 4 moves up; the window scrolls only when the cursor is between 2 and
                        // itemCount - 3 and the window is not at the top.
                        case 4:
                           if (this.itemCursor > 1 && this.itemCursor <= this.itemCount - 3 && this.scrollTop > 0) {
                              --this.scrollTop;
                           }

                           --this.itemCursor;
                           if (this.itemCursor < 0) {
                              this.itemCursor = 0;
                           } else {
                              // A real move restarts the description scroller for the new item.
                              this.scrollPhase = 0;
                           }
                           break;
                        case 8:
                           // Key 8 moves down; scrolling stops once scrollTop reaches itemCount -
                           // visibleRows, keeping the window inside the list.
                           if (this.itemCursor >= 1 && this.itemCursor < this.itemCount - 2 && this.scrollTop < this.itemCount - this.visibleRows) {
                              ++this.scrollTop;
                           }

                           ++this.itemCursor;
                           if (this.itemCursor > this.itemCount - 1) {
                              this.itemCursor = this.itemCount - 1;
                           } else {
                              this.scrollPhase = 0;
                           }
                           break;
                        case 131072:
                           this.switchState(18);
                           break;
                        default:
                           break;
                     }

                     this.engine.clearKeys();
                     this.engine.repaint();
                     break;
                  default:
                     break;
               }
               break;
            case 20:
               if (Sprite.getSprite(43) == null) {
                  Sprite.load(43, 1);
               }

               if (this.fxSprite == null) {
                  this.fxSprite = Sprite.getSprite(43);
               }

               switch(this.subState) {
                  case 0:
                     // Built once: item codes 0 and 17 to 21, each at price 30 except the last at
                     // 300. The row position doubles as the index passed to getCount,
                     // getIconIdByIndex, getDescription and toItemCode.
                     if (this.tradeItems == null) {
                        this.tradeItems = new String[6][2];

                        for(int item = 0; item < this.tradeItems.length; ++item) {
                           switch(item) {
                              case 0:
                                 this.tradeItems[item][0] = this.gameData.itemBar.getItemName(0);
                                 this.tradeItems[item][1] = "30";
                                 break;
                              case 1:
                                 this.tradeItems[item][0] = this.gameData.itemBar.getItemName(17);
                                 this.tradeItems[item][1] = "30";
                                 break;
                              case 2:
                                 this.tradeItems[item][0] = this.gameData.itemBar.getItemName(18);
                                 this.tradeItems[item][1] = "30";
                                 break;
                              case 3:
                                 this.tradeItems[item][0] = this.gameData.itemBar.getItemName(19);
                                 this.tradeItems[item][1] = "30";
                                 break;
                              case 4:
                                 this.tradeItems[item][0] = this.gameData.itemBar.getItemName(20);
                                 this.tradeItems[item][1] = "30";
                                 break;
                              case 5:
                                 this.tradeItems[item][0] = this.gameData.itemBar.getItemName(21);
                                 this.tradeItems[item][1] = "300";
                                 break;
                              default:
                                 break;
                           }
                        }
                     }

                     // Same layout as the item screen, with the dialog closed and the increase
                     // arrow enabled.
                     this.tradeActive = false;
                     this.listOffset = 37;
                     this.listMargin = 30;
                     this.headerY = this.engine.fontHeight << 1;
                     this.infoY = 160 + this.listMargin + 30;
                     this.rowHeight = 18;
                     this.itemCursor = 0;
                     this.listX = 20;
                     this.scrollTop = 0;
                     this.scrollPhase = 0;
                     this.arrowLeft = false;
                     this.arrowRight = true;
                     this.listStartY = this.engine.fontHeight + 10 + this.listOffset;
                     this.scrollTrackHeight = 160 + this.listMargin - (this.engine.fontHeight + 10) - this.listOffset;
                     this.visibleRows = this.scrollTrackHeight / (this.engine.fontHeight + this.rowHeight) + 1;
                     if (this.visibleRows > this.tradeItems.length) {
                        this.visibleRows = this.tradeItems.length;
                     }

                     ++this.subState;
                     return;
                  case 1:
                     // The list is redrawn unless the dialog is open and fully shown.
                     if (!this.isTradeReady()) {
                        graphics.setClip(0, 0, 240, 320);
                        GraphicsUtil.fillRectColor(graphics, 0, 0, 240, 320, 0);
                        this.drawTextPanel(graphics, "物品交易", true, this.headerY, true);
                        this.drawFramePanel(graphics, 120, 160 + this.listMargin, 41, false);

                        for(int row = this.scrollTop; row < this.scrollTop + this.visibleRows; ++row) {
                           if (row == this.itemCursor) {
                              graphics.setColor(7416412);
                              graphics.fillRect(this.listX - 2, this.listStartY + (row - this.scrollTop) * (this.rowHeight + this.engine.fontHeight) - this.engine.fontHeight, 240 - (this.listX - 2 << 1), this.engine.fontHeight);
                           }

                           graphics.setColor(8055531);
                           // The last item can be bought only once.
                           if (Player.soundOn && row == this.tradeItems.length - 1) {
                              graphics.setColor(9474192);
                           } else {
                              graphics.setColor(8055531);
                           }

                           graphics.drawString(this.tradeItems[row][0], this.listX, this.listStartY + (row - this.scrollTop) * (this.rowHeight + this.engine.fontHeight), 36);
                           graphics.setColor(16762880);
                           graphics.drawString(this.tradeItems[row][1], 120, this.listStartY + (row - this.scrollTop) * (this.rowHeight + this.engine.fontHeight), 33);
                           graphics.setColor(8055531);
                           // Each row ends with the number of that item already held.
                           graphics.drawString((new StringBuffer("持有：")).append(this.gameData.itemBar.getCount(row)).toString(), 210, this.listStartY + (row - this.scrollTop) * (this.rowHeight + this.engine.fontHeight), 40);
                        }

                        if (this.visibleRows < this.tradeItems.length) {
                           graphics.setColor(1066861);
                           graphics.fillRect(230, this.listStartY - this.engine.fontHeight, 4, this.scrollTrackHeight);
                           graphics.setColor(0);
                           graphics.fillRect(231, this.listStartY - this.engine.fontHeight + 3, 2, this.scrollTrackHeight - 6);
                           graphics.setColor(2590134);
                           graphics.fillRect(230, this.listStartY - this.engine.fontHeight + 3 + (this.scrollTrackHeight - 6 - 8) * this.itemCursor / (this.tradeItems.length - 1), 4, 8);
                           graphics.setColor(3983103);
                           graphics.fillRect(231, this.listStartY - this.engine.fontHeight + 3 + (this.scrollTrackHeight - 8 - 6) * this.itemCursor / (this.tradeItems.length - 1), 2, 8);
                        }

                        this.FontRenderer.draw(graphics, this.listX, this.infoY, 1);
                        this.FontRenderer.draw(graphics, this.listX + (this.FontRenderer.getWidth2(1) - this.FontRenderer.getWidth2(this.gameData.getItemBar().getIconIdByIndex(this.itemCursor))) / 2, this.infoY + 6, this.gameData.getItemBar().getIconIdByIndex(this.itemCursor));
                        graphics.setClip(0, 0, 240, 320);
                        this.drawItemInfo(graphics, this.itemCursor);
                        graphics.setColor(8445283);
                        graphics.drawString("魂魄数量", 116, 320 - this.engine.fontHeight, 40);
                        graphics.setColor(16762880);
                        // Player.count is the balance that prices are charged against.
                        graphics.drawString(Integer.toString(Player.count), 124, 320 - this.engine.fontHeight, 36);
                        this.drawSoftKeys(graphics, false, 4);
                        GraphicsUtil.drawShadowedText(graphics, "交换", 0, 320, 12704, 56319, 36);
                     }

                     if (this.tradeActive) {
                        switch(this.tradeState) {
                           case 0:
                              // setupTrade resets the amount to 1 and opens the dialog; the check
                              // then picks the next step: a price above Player.count gives 2,
                              // fewer than 9 held gives 1 (choose amount), otherwise 3 (limit of 9
                              // reached).
                              this.setupTrade();
                              if (Player.count < Integer.parseInt(this.tradeItems[this.itemCursor][1])) {
                                 this.setTradeState(2);
                              } else if (this.gameData.getItemBar().getCount(this.itemCursor) < 9) {
                                 this.tradeState = 1;
                              } else {
                                 this.setTradeState(3);
                              }
                              break;
                           case 1:
                              this.drawTransition(graphics);
                              if (this.transitionReady) {
                                 graphics.setClip(0, 0, 240, 320);
                                 graphics.setColor(8055531);
                                 // Dialog rows start slideDistance * slideSteps above 160, which
                                 // is the opened panel's top edge, plus the edge frame height.
                                 graphics.drawString(this.tradeItems[this.itemCursor][0], 60, 160 - this.slideDistance * this.slideSteps + this.FontRenderer.getOffsetY(41) + 8, 20);
                                 graphics.drawString("魂魄：", 68 + graphics.getFont().stringWidth(this.tradeItems[this.itemCursor][0]), 160 - this.slideDistance * this.slideSteps + this.FontRenderer.getOffsetY(41) + 8, 20);
                                 graphics.setColor(16762880);
                                 graphics.drawString(this.tradeItems[this.itemCursor][1], 68 + graphics.getFont().stringWidth(this.tradeItems[this.itemCursor][0]) + graphics.getFont().stringWidth("魂魄："), 160 - this.slideDistance * this.slideSteps + this.FontRenderer.getOffsetY(41) + 8, 20);
                                 graphics.setColor(8694783);
                                 graphics.drawString("交换数量", 60, 160 - this.slideDistance * this.slideSteps + this.FontRenderer.getOffsetY(41) + 16 + this.engine.fontHeight, 20);
                                 graphics.drawString(Integer.toString(this.tradeAmount), 68 + graphics.getFont().stringWidth("交换数量") + 20, 160 - this.slideDistance * this.slideSteps + this.FontRenderer.getOffsetY(41) + 16 + this.engine.fontHeight, 20);
                                 graphics.setColor(8694783);
                                 graphics.drawString("总计:", 60, 160 - this.slideDistance * this.slideSteps + this.FontRenderer.getOffsetY(41) + 24 + (this.engine.fontHeight << 1), 20);
                                 graphics.setColor(16762880);
                                 // Example: price 30 and amount 3 give a total of 90.
                                 this.totalCost = Integer.parseInt(this.tradeItems[this.itemCursor][1]) * this.tradeAmount;
                                 graphics.drawString(Integer.toString(this.totalCost), 68 + graphics.getFont().stringWidth("总计:") + 9, 160 - this.slideDistance * this.slideSteps + this.FontRenderer.getOffsetY(41) + 24 + (this.engine.fontHeight << 1), 20);
                                 this.updateTradeBlink();
                                 if (this.arrowLeft) {
                                    this.drawButton(graphics, 68 + graphics.getFont().stringWidth("交换数量") + 20 - this.arrowOffset, 160 - this.slideDistance * this.slideSteps + this.FontRenderer.getOffsetY(41) + 14 + this.engine.fontHeight + this.engine.fontHeight / 3, 40, true);
                                 }

                                 if (this.arrowRight) {
                                    this.drawButton(graphics, 68 + graphics.getFont().stringWidth("交换数量") + 20 + graphics.getFont().stringWidth(Integer.toString(this.tradeAmount)) + this.arrowOffset, 160 - this.slideDistance * this.slideSteps + this.FontRenderer.getOffsetY(41) + 14 + this.engine.fontHeight + this.engine.fontHeight / 3, 40, false);
                                 }
                              }
                              break;
                           case 2:
                              this.drawTransition(graphics);
                              if (this.transitionReady) {
                                 graphics.setClip(0, 0, 240, 320);
                                 graphics.setColor(8055531);
                                 graphics.drawString("抱歉！您的魂魄数不足！", 120, 160 - this.slideDistance * this.slideSteps + this.FontRenderer.getOffsetY(41) + 16 + this.engine.fontHeight, 17);
                              }

                              // Post-decrement: starting at 10, the check fails for values 10 down
                              // to 0 and succeeds on the twelfth frame, which closes the dialog
                              // and resets the step.
                              if (this.messageTimer-- < 0) {
                                 this.messageTimer = 0;
                                 this.tradeActive = false;
                                 this.tradeState = 0;
                              }
                              break;
                           case 3:
                              this.drawTransition(graphics);
                              if (this.transitionReady) {
                                 graphics.setClip(0, 0, 240, 320);
                                 graphics.setColor(8055531);
                                 graphics.drawString("抱歉！所持物品已达上限！", 120, 160 - this.slideDistance * this.slideSteps + this.FontRenderer.getOffsetY(41) + 16 + this.engine.fontHeight, 17);
                              }

                              if (this.messageTimer-- < 0) {
                                 this.messageTimer = 0;
                                 this.tradeActive = false;
                                 this.tradeState = 0;
                              }
                              break;
                           case 4:
                              this.drawTransition(graphics);
                              if (this.transitionReady) {
                                 ++this.resultTimer;
                                 graphics.setClip(0, 0, 240, 320);
                                 graphics.setColor(8055531);
                                 graphics.drawString("抱歉！您的魂魄数不足！", 120, 160 - this.slideDistance * this.slideSteps + this.FontRenderer.getOffsetY(41) + 16 + this.engine.fontHeight, 17);
                                 // The refusal after confirm returns to choosing after 10 fully
                                 // shown frames.
                                 if (this.resultTimer >= 10) {
                                    this.tradeState = 1;
                                    this.resultTimer = 0;
                                 }
                              }
                              break;
                           case 5:
                              this.drawTransition(graphics);
                              if (this.transitionReady) {
                                 ++this.resultTimer;
                                 graphics.setClip(0, 0, 240, 320);
                                 graphics.setColor(8055531);
                                 graphics.drawString("交换成功！", 120, 160 - this.slideDistance * this.slideSteps + this.FontRenderer.getOffsetY(41) + 16 + this.engine.fontHeight, 17);
                                 // Success closes the dialog after 5 fully shown frames.
                                 if (this.resultTimer >= 5) {
                                    this.tradeState = 0;
                                    this.tradeActive = false;
                                    this.resultTimer = 0;
                                 }
                              }
                              break;
                           default:
                              break;
                        }
                     }

                     switch(this.engine.pollKey()) {
                        case 1:
                           // Key 1 lowers the amount, never below 1, hiding the decrease arrow at
                           // 1.
                           if (this.isTradeReady() && this.tradeState == 1) {
                              this.arrowLeft = true;
                              this.arrowRight = true;
                              --this.tradeAmount;
                              if (this.tradeAmount <= 1) {
                                 this.tradeAmount = 1;
                                 this.arrowLeft = false;
                              }
                           }
                           break;
                        case 2:
                           // Key 2 raises the amount, except for row 5, which stays at 1: the step
                           // is undone if the total would exceed Player.count, then capped at 9
                           // minus the held count. Example: price 30, 100 owned and 6 held: 3
                           // passes since 90 <= 100, but 3 >= 9 - 6 caps it there and hides the
                           // increase arrow.
                           if (this.itemCursor != 5 && this.isTradeReady() && this.tradeState == 1) {
                              this.arrowLeft = true;
                              this.arrowRight = true;
                              ++this.tradeAmount;
                              if (Integer.parseInt(this.tradeItems[this.itemCursor][1]) * this.tradeAmount > Player.count) {
                                 --this.tradeAmount;
                                 this.arrowRight = false;
                              }

                              if (this.tradeAmount >= 9 - this.gameData.getItemBar().getCount(this.itemCursor)) {
                                 this.tradeAmount = 9 - this.gameData.getItemBar().getCount(this.itemCursor);
                                 this.arrowRight = false;
                              }
                           }
                           break;
                        case 4:
                           // Keys 4 and 8 move the list cursor only while no dialog is open, with
                           // the same scrolling rule as the item screen.
                           if (!this.tradeActive) {
                              if (this.itemCursor > 1 && this.itemCursor <= this.tradeItems.length - 3 && this.scrollTop > 0) {
                                 --this.scrollTop;
                              }

                              --this.itemCursor;
                              if (this.itemCursor < 0) {
                                 this.itemCursor = 0;
                              } else {
                                 this.scrollPhase = 0;
                              }
                           }
                           break;
                        case 8:
                           if (!this.tradeActive) {
                              if (this.itemCursor >= 1 && this.itemCursor < this.tradeItems.length - 2 && this.scrollTop < this.tradeItems.length - this.visibleRows) {
                                 ++this.scrollTop;
                              }

                              ++this.itemCursor;
                              if (this.itemCursor > this.tradeItems.length - 1) {
                                 this.itemCursor = this.tradeItems.length - 1;
                              } else {
                                 this.scrollPhase = 0;
                              }
                           }
                           break;
                        case 65536:
                           // Confirm on row 5 opens the dialog, or shows the limit message if
                           // Player.soundOn is already set, or buys the item and sets
                           // Player.soundOn so the next attempt is refused.
                           if (this.itemCursor == 5) {
                              if (!this.isTradeReady()) {
                                 this.tradeActive = true;
                              } else if (Player.soundOn) {
                                 this.setupTrade();
                                 this.setTradeState(3);
                                 this.tradeActive = true;
                              } else if (this.tradeState == 1) {
                                 // A purchase charges totalCost, adds tradeAmount of the row's
                                 // item code and shows success; a balance below the total shows
                                 // refusal 4 instead.
                                 if (Player.count >= this.totalCost) {
                                    Player.count -= this.totalCost;
                                    this.gameData.getItemBar().addItems(this.gameData.getItemBar().toItemCode(this.itemCursor), this.tradeAmount);
                                    this.tradeState = 5;
                                    Player.soundOn = true;
                                    this.resultTimer = 0;
                                 } else {
                                    this.tradeState = 4;
                                    this.resultTimer = 0;
                                 }
                              } else if (this.tradeState == 4) {
                                 this.tradeState = 1;
                              } else {
                                 this.tradeActive = false;
                                 this.tradeState = 0;
                              }
                           } else if (!this.isTradeReady()) {
                              this.tradeActive = true;
                           } else if (this.tradeState == 1) {
                              if (Player.count >= this.totalCost) {
                                 Player.count -= this.totalCost;
                                 this.gameData.getItemBar().addItems(this.gameData.getItemBar().toItemCode(this.itemCursor), this.tradeAmount);
                                 this.tradeState = 5;
                                 this.resultTimer = 0;
                              } else {
                                 this.tradeState = 4;
                                 this.resultTimer = 0;
                              }
                           } else if (this.tradeState == 4) {
                              this.tradeState = 1;
                           } else {
                              this.tradeActive = false;
                              this.tradeState = 0;
                           }
                           break;
                        case 131072:
                           // Back is ignored while the limit message shows, closes an open dialog,
                           // and otherwise returns to the action menu.
                           if (this.tradeState == 3) {
                              this.engine.clearKeys();
                              this.engine.repaint();
                           } else if (this.isTradeReady()) {
                              this.tradeActive = false;
                              this.tradeState = 0;
                           } else {
                              this.switchState(18);
                           }
                           break;
                        default:
                           break;
                     }

                     this.engine.clearKeys();
                     this.engine.repaint();
                     break;
                  default:
                     break;
               }
               break;
            case 21:
               this.drawTextPanel(graphics, "地图", true, this.engine.fontHeight << 1, false);
               graphics.setClip(0, 0, 240, 320);
               graphics.drawImage(GameEngine.images[9], this.mapOffsetX, this.mapOffsetY, 20);
               graphics.setClip(0, 0, 240, 320);

               // Only visited places are filled; mapRects corners are inclusive, so {72, 159, 95,
               // 195} fills 24 by 37 pixels, shifted by the map offsets.
               for(int place = 0; place < mapRects.length; ++place) {
                  if (this.visitedPlaces[place]) {
                     if (place == this.stageIndex) {
                        graphics.setColor(16711680);
                        // The current place blinks: drawn for five frames out of ten.
                        boolean blinkOn = false;

                        for(int phase = 0; phase < 5; ++phase) {
                           if (this.pulseCounter % 10 == phase) {
                              blinkOn = true;
                              break;
                           }
                        }

                        if (blinkOn) {
                           graphics.fillRect(this.mapOffsetX + mapRects[place][0], this.mapOffsetY + mapRects[place][1], mapRects[place][2] - mapRects[place][0] + 1, mapRects[place][3] - mapRects[place][1] + 1);
                        }

                        // The blink count advances only while the current place is visited and
                        // being drawn.
                        ++this.pulseCounter;
                     } else {
                        graphics.setColor(5263440);
                        graphics.fillRect(this.mapOffsetX + mapRects[place][0], this.mapOffsetY + mapRects[place][1], mapRects[place][2] - mapRects[place][0] + 1, mapRects[place][3] - mapRects[place][1] + 1);
                     }
                  }
               }

               GraphicsUtil.drawShadowedText(graphics, this.locationName(this.stageIndex), 120, 280, 0, 8694783, 17);
               GraphicsUtil.drawShadowedText(graphics, "返回", 235, 320 - this.engine.fontHeight - 2, 0, 8694783, 24);
               // Back frees the map image and returns to the action menu.
               switch(this.engine.getKeyState()) {
                  case 131072:
                     GameEngine.images[9] = null;
                     this.switchState(18);
                     this.engine.clearKeys();
                     break;
                  default:
                     break;
               }
               break;
            case 22:
               this.drawSaveSlots(graphics);
               switch(this.engine.getKeyState()) {
                  // Keys 4 and 8 wrap between slots 0 and 2.
                  case 4:
                     if (--this.selectedSlot < 0) {
                        this.selectedSlot = 2;
                     }

                     this.engine.clearKeys();
                     return;
                  case 8:
                     if (++this.selectedSlot > 2) {
                        this.selectedSlot = 0;
                     }

                     this.engine.clearKeys();
                     return;
                  case 16:
                  case 65536:
                     // Empty slots ignore confirm; a filled slot is reloaded from storage, copied
                     // into saveStore, its play time restored and its stored stage loaded.
                     if (this.slotNames[this.selectedSlot] != null) {
                        switch(this.selectedSlot) {
                           case 0:
                              this.saveSlot1.load();
                              this.copySave(saveStore, this.saveSlot1);
                              this.loadPlayTime(saveStore.getCounters());
                              break;
                           case 1:
                              this.saveSlot2.load();
                              this.copySave(saveStore, this.saveSlot2);
                              this.loadPlayTime(saveStore.getCounters());
                              break;
                           case 2:
                              this.saveSlot3.load();
                              this.copySave(saveStore, this.saveSlot3);
                              this.loadPlayTime(saveStore.getCounters());
                              break;
                           default:
                              break;
                        }

                        this.resumeFlag = true;
                        this.stageIndex = saveStore.getSetting(1, 1);
                        this.enterLevel();
                     }

                     this.engine.clearKeys();
                     return;
                  case 131072:
                     this.switchState(this.returnState);
                     this.engine.clearKeys();
                     break;
                  default:
                     break;
               }
               break;
            case 24:
               this.drawSaveSlots(graphics);
               if (this.saveNotice) {
                  // The notice lasts until its 10-frame count drops below zero, then the pop-up
                  // closes.
                  if (--this.saveNoticeTimer < 0) {
                     this.saveNotice = false;
                     this.hideScene();
                  }

                  this.drawTransition(graphics);
                  if (this.transitionReady) {
                     graphics.setClip(0, 0, 240, 320);
                     GraphicsUtil.drawShadowedText(graphics, "游戏记录成功", 120, 160 - this.engine.fontHeight / 2, 0, 7923455, 17);
                  }
               }

               switch(this.engine.getKeyState()) {
                  // Unlike the load screen, keys 4 and 8 stop at slots 0 and 2 instead of
                  // wrapping.
                  case 4:
                     if (--this.selectedSlot < 0) {
                        this.selectedSlot = 0;
                     }

                     this.engine.clearKeys();
                     return;
                  case 8:
                     if (++this.selectedSlot > 2) {
                        this.selectedSlot = 2;
                     }

                     this.engine.clearKeys();
                     return;
                  case 16:
                  case 65536:
                     // An empty slot is written at once; saveGame must fill saveStore before it is
                     // copied into the slot. A filled slot asks first (state 25), except while the
                     // saved notice is showing.
                     if (this.slotNames[this.selectedSlot] == null) {
                        this.saveGame();
                        switch(this.selectedSlot) {
                           case 0:
                              this.copySave(this.saveSlot1, saveStore);
                              this.saveSlot1.save();
                              break;
                           case 1:
                              this.copySave(this.saveSlot2, saveStore);
                              this.saveSlot2.save();
                              break;
                           case 2:
                              this.copySave(this.saveSlot3, saveStore);
                              this.saveSlot3.save();
                              break;
                           default:
                              break;
                        }

                        this.loadSlots();
                        this.showSaveResult();
                     } else if (!this.saveNotice) {
                        this.switchState(25);
                     }

                     this.engine.clearKeys();
                     break;
                  default:
                     break;
               }
               break;
            case 25:
               this.drawSaveSlots(graphics);
               // Step 0 opens the question and falls straight into drawing it on the same frame.
               switch(this.subState) {
                  case 0:
                     this.hideScene();
                     this.resetScene();
                     this.changeScene(3, 2, -25, 0);
                     ++this.subState;
                     // falls through
                  case 1:
                     this.drawTransition(graphics);
                     if (this.transitionReady) {
                        graphics.setClip(0, 0, 240, 320);
                        GraphicsUtil.drawShadowedText(graphics, "是否覆盖存档", 120, 160 - this.engine.fontHeight / 2, 0, MessageBox.textColor, 33);
                        GraphicsUtil.drawShadowedText(graphics, "是", 32, 190, 0, MessageBox.textColor, 36);
                        GraphicsUtil.drawShadowedText(graphics, "否", 208, 190, 0, MessageBox.textColor, 40);
                     }
                     break;
                  default:
                     break;
               }

               switch(this.engine.pollKey()) {
                  case 65536:
                     // Yes writes the slot the same way as an empty one, then returns to the save
                     // screen with the saved notice.
                     this.saveGame();
                     switch(this.selectedSlot) {
                        case 0:
                           this.copySave(this.saveSlot1, saveStore);
                           this.saveSlot1.save();
                           break;
                        case 1:
                           this.copySave(this.saveSlot2, saveStore);
                           this.saveSlot2.save();
                           break;
                        case 2:
                           this.copySave(this.saveSlot3, saveStore);
                           this.saveSlot3.save();
                           break;
                        default:
                           break;
                     }

                     this.screenState = 24;
                     if (Sprite.getSprite(43) == null) {
                        Sprite.load(43, 1);
                     }

                     if (this.fxSprite == null) {
                        this.fxSprite = Sprite.getSprite(43);
                     }

                     this.loadSlots();
                     this.showSaveResult();
                     break;
                  // No returns to the save screen without writing.
                  case 131072:
                     this.screenState = 24;
                     if (Sprite.getSprite(43) == null) {
                        Sprite.load(43, 1);
                     }

                     if (this.fxSprite == null) {
                        this.fxSprite = Sprite.getSprite(43);
                     }
                     break;
                  default:
                     // Any other key returns without clearing the engine's keys.
                     return;
               }

               this.engine.clearKeys();
               break;
            case 26:
               // Save question over the frozen game, answered through update (yes) and handleBack
               // (no); once the pop-up has closed, play and music resume.
               this.gameData.paint(graphics);
               this.drawTransition(graphics);
               graphics.setClip(0, 0, 240, 320);
               if (this.transitionActive && this.transitionReady) {
                  GraphicsUtil.drawShadowedText(graphics, "是否记录游戏", 120, 130, 0, MessageBox.textColor, 17);
                  GraphicsUtil.drawShadowedText(graphics, "是", 32, 190, 0, MessageBox.textColor, 36);
                  GraphicsUtil.drawShadowedText(graphics, "否", 208, 190, 0, MessageBox.textColor, 40);
               }

               if (!this.transitionActive && this.transitionReady) {
                  this.switchState(5);
                  this.soundPlayer.stop();
                  this.soundPlayer.play(this.gameData.trackId, -1);
               }
               break;
            case 27:
               graphics.setColor(0);
               graphics.setClip(0, 0, 240, 320);
               graphics.fillRect(0, 0, 240, 320);
               switch(this.subState) {
                  case 0:
                     // Volume layout on the first frame; bars start one and a half label widths to
                     // the right of the label's x.
                     this.volumeX = 60;
                     this.volumeY = 160 + this.engine.fontHeight;
                     this.barStepUp = 6;
                     this.barBaseH = 6;
                     this.barSpacing = 9;
                     this.barWidth = 3;
                     this.barStartX = this.volumeX + graphics.getFont().stringWidth("音量") / 2 * 3;
                     ++this.subState;
                     return;
                  case 1:
                     graphics.setClip(0, 0, 240, 320);
                     this.drawTextPanel(graphics, "声音选项", true, 38, false);
                     graphics.setColor(12189438);
                     graphics.drawString("音量", this.volumeX, this.volumeY + 2, 36);
                     if (this.volumeLevel != -1) {
                        for(int bar = 0; bar < this.soundLevels.length; ++bar) {
                           graphics.setColor(12189438);
                           if (bar > this.volumeLevel) {
                              break;
                           }

                           // Bar i is 6 + 6i pixels tall and 12 pixels to the right of the last,
                           // bottoms aligned one pixel above volumeY: bar 0 is 6 pixels, bar 6 is
                           // 42.
                           graphics.fillRect(this.barStartX + (this.barSpacing + this.barWidth) * bar, this.volumeY - (this.barBaseH + bar * this.barStepUp) - 1, this.barWidth, this.barBaseH + bar * this.barStepUp);
                        }
                     } else {
                        graphics.drawString("关闭", 120, this.volumeY + 2, 33);
                     }

                     this.updateTradeBlink();
                     this.drawButton(graphics, (240 - graphics.getFont().stringWidth("声音选项")) / 2 - 3 - this.arrowOffset, 7 + this.engine.fontHeight / 3, 38, true);
                     this.drawButton(graphics, (240 + graphics.getFont().stringWidth("声音选项")) / 2 + 3 + this.arrowOffset, 7 + this.engine.fontHeight / 3, 38, false);
                     this.drawSoftKeys(graphics, false, 4);
                     switch(this.engine.pollKey()) {
                        case 1:
                           // Post-decrement form: volumeLevel is lowered, then set to -1 if the
                           // old value was already -1, so the level stops at -1; key 2 mirrors
                           // this and stops at 6.
                           this.volumeLevel = this.volumeLevel-- <= -1 ? -1 : this.volumeLevel;
                           break;
                        case 2:
                           this.volumeLevel = this.volumeLevel++ >= 6 ? 6 : this.volumeLevel;
                           break;
                        case 131072:
                           // Leaving applies the level: player volume 10 * level + 30, e.g. level
                           // 3 gives 60, while off gives 0.
                           if (this.volumeLevel >= 0) {
                              this.soundPlayer.setVolume(10 * this.volumeLevel + 30);
                              this.soundPlayer.stopIfMuted();
                           } else {
                              this.soundPlayer.setVolume(0);
                           }

                           this.switchState(this.returnState);
                           break;
                        default:
                           break;
                     }

                     this.engine.clearKeys();
                     break;
                  default:
                     break;
               }
               break;
            case 28:
               GraphicsUtil.fillRectColor(graphics, 0, 0, 240, 320, 0);
               // Quit question: step 0 opens the pop-up, and any later step above 1 returns
               // without drawing.
               switch(this.subState) {
                  case 0:
                     this.hideScene();
                     this.resetScene();
                     this.changeScene(3, 3, -10, 855621);
                     ++this.subState;
                     break;
                  case 1:
                     break;
                  default:
                     return;
               }

               this.drawTransition(graphics);
               if (this.transitionReady) {
                  graphics.setClip(0, 0, 240, 320);
                  graphics.setColor(8055531);
                  graphics.drawString("是否离开游戏", 120, 320 - this.engine.fontHeight >> 1, 17);
                  GraphicsUtil.drawShadowedText(graphics, "是", 0, 320, 12704, 56319, 36);
                  GraphicsUtil.drawShadowedText(graphics, "否", 240, 320, 12704, 56319, 40);
               }

               // Yes ends the MIDlet, no returns to the main menu.
               switch(this.engine.pollKey()) {
                  case 65536:
                     ((MIDlet)this.engine.midlet).notifyDestroyed();
                     break;
                  case 131072:
                     this.switchState(2);
                     break;
                  default:
                     break;
               }

               this.engine.clearKeys();
               break;
            case 29:
               graphics.setClip(0, 0, 240, 320);
               graphics.setColor(16711680);
               graphics.drawString(this.errorText, 0, 0, 20);
               graphics.drawString(this.errorText, 0, 0, 20);
               break;
            case 30:
               // Puzzle scene: step 0 gets the puzzle, 1 runs and draws it, 2 plays its break
               // animation until done, 3 fades out, 4 releases the puzzle and resumes play.
               switch(this.sceneStep) {
                  case 0:
                     this.puzzle = SlidingPuzzle.getInstance(this);
                     this.sceneDone = false;
                     ++this.sceneStep;
                     return;
                  case 1:
                     this.sceneResult = this.puzzle.update();
                     // Result 1 goes on to the break animation, result 2 skips straight to the
                     // fade.
                     if (this.sceneResult == 1) {
                        ++this.sceneStep;
                     } else if (this.sceneResult == 2) {
                        this.sceneStep = 3;
                     }

                     this.puzzle.paint(graphics);
                     return;
                  case 2:
                     if (this.puzzle.playBreakAnimation(graphics)) {
                        ++this.sceneStep;
                        return;
                     }
                     break;
                  case 3:
                     if (this.fadeOut(graphics)) {
                        this.engine.clearKeys();
                        // The fade is reset for its next user once this one ends.
                        this.initFade(15, 0, 0, 0);
                        this.sceneDone = true;
                        ++this.sceneStep;
                        return;
                     }
                     break;
                  case 4:
                     this.puzzle.release();
                     this.puzzle = null;
                     this.sceneStep = 0;
                     this.switchState(5);
                     break;
                  default:
                     break;
               }
               break;
            case 31:
               switch(this.introPhase) {
                  case 0: {
                     // Intro setup: banner y, five sparks placed from random offsets below the
                     // banner's top, and twenty particles drawn from FrameSet 14.
                     this.introTimer = 0;
                     GraphicsUtil.fillRectColor(graphics, 0, 0, 240, 320, 0);
                     this.introPhase = 1;
                     this.introX = (320 - this.bannerSprite.getOffsetY(0)) / 2;
                     int sparkTop = (320 - this.bannerSprite.getOffsetY(0)) / 2 + 9;

                     for(int spark = 0; spark < this.sparks.length; ++spark) {
                        this.sparks[spark][0] = 105 + GraphicsUtil.randomInRange(1, 30);
                        this.sparks[spark][1] = sparkTop + GraphicsUtil.randomInRange(1, 140);
                        this.sparks[spark][2] = GraphicsUtil.randomInRange(1, 10);
                        this.sparks[spark][3] = GraphicsUtil.randomInRange(1, 150);
                     }

                     FrameSet.load(14, 1);
                     this.particleFrames = FrameSet.getInstance(14).getSequenceLength(1);
                     int particleTop = (320 - this.bannerSprite.getOffsetY(0) / 2) / 2;
                     int particleRange = this.bannerSprite.getOffsetY(0) / 3;

                     for(int particle = 0; particle < this.particles.length; ++particle) {
                        this.initParticle(particle, 96, particleTop, 48, particleRange);
                     }

                     this.particleTimer = 0;
                     return;
                  }
                  case 1:
                     GraphicsUtil.fillRectColor(graphics, 0, 0, 240, 320, 0);
                     this.drawLevelIntro(graphics, false, this.introX);
                     ++this.introTimer;
                     // On even frames the whole screen is covered again after the banner is drawn,
                     // giving a flash; the phase ends when introTimer passes 10, after 11 frames.
                     if (this.introTimer % 2 == 0) {
                        GraphicsUtil.fillRectColor(graphics, 0, 0, 240, 320, 16777215);
                     }

                     if (this.introTimer > 10) {
                        ++this.introPhase;
                        this.introTimer = 0;
                        return;
                     }
                     break;
                  case 2:
                     GraphicsUtil.fillRectColor(graphics, 0, 0, 240, 320, 0);
                     this.drawLevelIntro(graphics, false, this.introX);
                     // Phase 2 lets the particles rise for 20 frames; drawParticles respawns
                     // particles that leave the screen only in this phase.
                     this.drawParticles(graphics, 96, (320 - this.bannerSprite.getOffsetY(0) / 2) / 2, 48, this.bannerSprite.getOffsetY(0) / 3);
                     ++this.introTimer;
                     if (this.introTimer >= 20) {
                        ++this.introPhase;
                        this.introTimer = 0;
                        return;
                     }
                     break;
                  case 3: {
                     GraphicsUtil.fillRectColor(graphics, 0, 0, 240, 320, 0);
                     this.drawLevelIntro(graphics, false, this.introX);
                     int sparkTop = (320 - this.bannerSprite.getOffsetY(0)) / 2 + 9;
                     graphics.setClip(0, 0, 240, 320);

                     for(int spark = 0; spark < this.sparks.length; ++spark) {
                        // Brightness goes into bits 16 to 23 of the colour; it rises 10 per frame,
                        // and past 255 the spark restarts dimmer at a new position.
                        graphics.setColor(this.sparks[spark][3] << 16);
                        graphics.fillArc(this.sparks[spark][0], this.sparks[spark][1], 4, 4, 0, 360);
                        graphics.fillArc(this.sparks[spark][0] + 8, this.sparks[spark][1], 4, 4, 0, 360);
                        this.sparks[spark][3] = this.sparks[spark][3] + 10;
                        if (this.sparks[spark][3] > 255) {
                           this.sparks[spark][3] = GraphicsUtil.randomInRange(1, 75);
                           this.sparks[spark][0] = 105 + GraphicsUtil.randomInRange(1, 30);
                           this.sparks[spark][1] = sparkTop + GraphicsUtil.randomInRange(5, 140);
                        }
                     }

                     this.drawParticles(graphics, 96, (320 - this.bannerSprite.getOffsetY(0) / 2) / 2, 48, this.bannerSprite.getOffsetY(0) / 3);
                     ++this.introTimer;
                     if (this.introTimer >= 30) {
                        ++this.introPhase;
                        this.introTimer = 0;
                        return;
                     }
                     break;
                  }
                  case 4:
                     // Phase 4 fades to black, phase 5 opens the opening story (state 34).
                     if (this.fadeOut(graphics)) {
                        this.engine.clearKeys();
                        this.initFade(15, 0, 0, 0);
                        ++this.introPhase;
                        return;
                     }
                     break;
                  case 5:
                     this.screenState = 34;
                     this.introPhase = 0;
                     break;
                  default:
                     break;
               }
               break;
            case 32:
               // Fades the title out, then state 33 fades the banner in and ends at the main menu.
               if (this.fadeOut(graphics)) {
                  this.engine.clearKeys();
                  this.initFade(15, 0, 0, 0);
                  this.screenState = 33;
                  break;
               }

               return;
            case 33:
               GraphicsUtil.fillRectColor(graphics, 0, 0, 240, 320, 0);
               this.drawLevelIntro(graphics, true, 320 - this.bannerSprite.getOffsetY(0) >> 1);
               if (this.fadeIn(graphics)) {
                  this.engine.clearKeys();
                  this.initFade(15, 0, 0, 0);
                  this.switchState(2);
                  break;
               }

               return;
            case 34:
               // Story states; the drawTextPanel call runs the scrolling, the end of the story and
               // the skip key inside drawMenuPanel.
               this.drawTextPanel(graphics, "", true, this.engine.fontHeight << 1, false);
               GraphicsUtil.drawShadowedText(graphics, "跳过", 230, 310, 0, 7923455, 40);
               break;
            case 35:
               this.drawTextPanel(graphics, "", true, this.engine.fontHeight << 1, false);
               GraphicsUtil.drawShadowedText(graphics, "跳过", 230, 310, 0, 7923455, 40);
               break;
            case 36:
               GraphicsUtil.fillRectColor(graphics, 0, 0, 240, 320, 0);
               // Fades the title image in, then shows it with the prompt in state 17.
               graphics.drawImage(GameEngine.images[4], 0, 0, 20);
               if (this.fadeIn(graphics)) {
                  this.engine.clearKeys();
                  this.switchState(17);
               }
               break;
            case 37:
               // Main-menu question over the game: update goes to the main menu; after handleBack
               // closes it, the small menu reopens with a fresh pop-up.
               this.gameData.paint(graphics);
               this.drawTransition(graphics);
               graphics.setClip(0, 0, 240, 320);
               if (this.transitionActive && this.transitionReady) {
                  GraphicsUtil.drawShadowedText(graphics, "是否回到主菜单", 120, 130, 0, MessageBox.textColor, 17);
                  GraphicsUtil.drawShadowedText(graphics, "是", 32, 190, 0, MessageBox.textColor, 36);
                  GraphicsUtil.drawShadowedText(graphics, "否", 208, 190, 0, MessageBox.textColor, 40);
               }

               if (!this.transitionActive && this.transitionReady) {
                  this.resetScene();
                  this.changeScene(3, 2, -15, 0);
                  this.switchState(3);
               }
               break;
            case 38:
               this.drawTextPanel(graphics, "", true, this.engine.fontHeight << 1, false);
               GraphicsUtil.drawShadowedText(graphics, "跳过", 230, 310, 0, 7923455, 40);
               break;
            case 39:
               this.drawPromo(graphics);
               return;
            default:
               return;
         }
      } catch (Exception e) {
         this.screenState = 29;
         this.errorText = e.toString();
         e.printStackTrace();
      }

   }

   /**
    * Switches to the game-over card, loading image 10 from its own PNG when missing, restarting
    * the countdown and playing track 3 once; a failed image load is ignored.
    */
   protected final void showEndCard() {
      this.screenState = 8;
      if (GameEngine.images[10] == null) {
         try {
            GameEngine.images[10] = Image.createImage(ResourceReader.openResource("/res/07.png"));
         } catch (IOException e) {
         }
      }

      this.endCountdown = 99;
      this.soundPlayer.stop();
      this.soundPlayer.play(3, 1);
   }

   /**
    * Acts only during play: opens the small menu, preselecting position 3 when engine.isHidden()
    * is true and position 0 otherwise, and stops the music.
    */
   public final void returnToMenu() {
      if (this.screenState == 5) {
         this.switchState(3);
         if (this.engine.isHidden()) {
            this.smallMenuIndex = 3;
         } else {
            this.smallMenuIndex = 0;
         }

         this.resetScene();
         this.changeScene(3, 2, -15, 0);
         this.engine.clearKeys();
         if (this.soundPlayer != null) {
            this.soundPlayer.stop();
         }

      }
   }

   /**
    * True while the world's state is 4 or 5 or the world is finished; update and handleBack then
    * drop the menu input.
    */
   public final boolean isExitAllowed() {
      switch(this.gameData.state) {
         case 4:
         case 5:
            return true;
         default:
            if (this.gameData.finished) {
               return true;
            } else {
               return false;
            }
      }
   }

   /**
    * Draws a panel bounded by frame 41 edges; with withBackground it first draws a background
    * chosen by screenState, and for the story states 34, 35 and 38 that background pass also
    * scrolls the story and handles its end and skip key.
    */
   private void drawMenuPanel(Graphics graphics, int x, int y, int width, int height, int frame, boolean withBackground, boolean flipTop) {
      // Panels taller than 160 lose 6 pixels at each end.
      if (height > 160) {
         y += 6;
         height -= 12;
      }

      if (withBackground) {
         switch(this.screenState) {
            case 10:
            case 11:
            case 19:
            case 20:
            case 21:
            case 22:
            case 24:
            case 27:
               if (this.fxSprite != null) {
                  // fxSprite is drawn four times, at the top and bottom centre, with different
                  // high flag bits added to the frame.
                  this.fxSprite.draw(graphics, 120, 0, Integer.MIN_VALUE);
                  this.fxSprite.draw(graphics, 120, 0, 0);
                  this.fxSprite.draw(graphics, 120, 320, -1073741824);
                  this.fxSprite.draw(graphics, 120, 320, 1073741824);
               }
               break;
            case 34:
            case 35:
            case 38:
               if (this.fxSprite != null) {
                  this.fxSprite.draw(graphics, 120, 0, Integer.MIN_VALUE);
                  this.fxSprite.draw(graphics, 120, 0, 0);
                  this.fxSprite.draw(graphics, 120, 320, -1073741824);
                  this.fxSprite.draw(graphics, 120, 320, 1073741824);
               }

               // Scrolling story text; lines fade in at the bottom and out at the top.
               switch(this.textPhase) {
                  case 0:
                     // Story setup: wrap width 180, a line every 30 pixels, fade speed 5 and band
                     // margin 2 * fontHeight + 10. With a 16-pixel font the margin is 42 and the
                     // first line starts at 320 - 84 + 30 = 266.
                     this.textToShow = null;
                     switch(this.screenState) {
                        case 34:
                           this.textToShow = this.introText;
                           break;
                        case 35:
                           this.textToShow = this.chapterText;
                           break;
                        case 38:
                           this.textToShow = this.thanksText;
                           break;
                        default:
                           break;
                     }

                     this.textLines = this.wrapText(this.textToShow, graphics.getFont(), 180);
                     this.scrollSpeed = 5;
                     this.textLineH = 30;
                     this.edgeMargin = (this.engine.fontHeight << 1) + 10;
                     this.textScroll = 320 - (this.edgeMargin << 1) + 30;
                     ++this.textPhase;
                     break;
                  case 1:
                     GraphicsUtil.fillFrontBuffer(0, this.topShade);
                     GraphicsUtil.fillBackBuffer(0, this.bottomShade);
                     // Clips to the band between the margins; a line is drawn only while all of it
                     // lies inside the band.
                     graphics.setClip(0, this.edgeMargin, 240, 320 - (this.edgeMargin << 1));

                     for(int line = 0; line < this.textLines.length; ++line) {
                        if (this.screenState != 38) {
                           // Lines are left-aligned at x 30, except the thanks text of state 38,
                           // which is centred.
                           if (this.textScroll + line * this.textLineH > this.edgeMargin && this.textScroll + (line + 1) * this.textLineH < 320 - this.edgeMargin) {
                              GraphicsUtil.drawShadowedText(graphics, this.textLines[line], 30, this.textScroll + line * this.textLineH, 0, 7923455, 20);
                           }
                        } else if (this.textScroll + line * this.textLineH > this.edgeMargin && this.textScroll + (line + 1) * this.textLineH < 320 - this.edgeMargin) {
                           GraphicsUtil.drawShadowedText(graphics, this.textLines[line], 120, this.textScroll + line * this.textLineH, 0, 7923455, 17);
                        }

                        // Near the top margin, bottomShade restarts at 0 when a line sits exactly
                        // one line height below the margin, then rises by scrollSpeed per frame,
                        // capped at 100, while strips from the front buffer are drawn over that
                        // line.
                        if (this.textScroll + line * this.textLineH == this.textLineH + this.edgeMargin) {
                           this.bottomShade = 0;
                           GraphicsUtil.fillBackBuffer(0, this.bottomShade);
                        }

                        if (this.textScroll + line * this.textLineH > this.edgeMargin && this.textScroll + line * this.textLineH < this.textLineH + this.edgeMargin) {
                           GraphicsUtil.drawFrontStrips(graphics, 0, 240, 0, this.textScroll + line * this.textLineH, 240, this.textLineH, true);
                           this.bottomShade += this.scrollSpeed;
                           if (this.bottomShade > 100) {
                              this.bottomShade = 100;
                           }
                        }

                        // Mirror near the bottom margin: topShade restarts at 100 when a line sits
                        // one line height above the margin and falls by scrollSpeed per frame to 0
                        // while back-buffer strips are drawn over the line.
                        if (this.textScroll + line * this.textLineH == 320 - this.textLineH - this.edgeMargin) {
                           this.topShade = 100;
                           GraphicsUtil.fillFrontBuffer(0, this.topShade);
                        }

                        if (this.textScroll + line * this.textLineH < 320 - this.edgeMargin - this.textLineH && this.textScroll + line * this.textLineH > 320 - this.edgeMargin - (this.textLineH << 1)) {
                           GraphicsUtil.drawBackStrips(graphics, 0, 240, 0, this.textScroll + line * this.textLineH, 240, this.textLineH, true);
                           this.topShade -= this.scrollSpeed;
                           if (this.topShade < 0) {
                              this.topShade = 0;
                           }
                        }
                     }

                     --this.textScroll;
                     break;
                  default:
                     break;
               }

               // The story ends once the last line's y passes above the top margin.
               if (this.textScroll + (this.textLines.length - 1) * this.textLineH < this.edgeMargin && this.textPhase == 1 && this.textScroll + (this.textLines.length - 1) * this.textLineH < 320) {
                  this.textPhase = 0;
                  switch(this.screenState) {
                     case 34:
                        this.textToShow = null;

                        for(int line = 0; line < this.textLines.length; ++line) {
                           this.textLines[line] = null;
                        }

                        this.textLines = null;
                        // End of the opening story: a new game on stage 0 with a reset save, and
                        // the play clock started.
                        this.switchState(5);
                        this.resetScene();
                        this.changeScene(3, 2, -15, 0);
                        this.stageIndex = 0;
                        saveStore.reset();
                        this.enterLevel();
                        this.updateStartTime();
                        break;
                     case 35:
                        this.textToShow = null;

                        for(int line = 0; line < this.textLines.length; ++line) {
                           this.textLines[line] = null;
                        }

                        this.textLines = null;
                        // MessageBox.transitionProgress is set back to 0 before leaving for the
                        // thanks text or the main menu.
                        MessageBox.transitionProgress = 0;
                        this.switchState(38);
                        break;
                     case 38:
                        this.textToShow = null;

                        for(int line = 0; line < this.textLines.length; ++line) {
                           this.textLines[line] = null;
                        }

                        this.textLines = null;
                        MessageBox.transitionProgress = 0;
                        this.switchState(2);
                        break;
                     default:
                        break;
                  }
                  // This break leaves the outer switch, so the frame on which a story ends skips
                  // the key check below.
                  break;
               }

               switch(this.engine.pollKey()) {
                  // Key 131072 skips: the opening story starts the game at once, the other two go
                  // to the main menu.
                  case 131072:
                     this.textPhase = 0;
                     switch(this.screenState) {
                        case 34:
                           this.switchState(5);
                           this.stageIndex = 0;
                           saveStore.reset();
                           this.enterLevel();
                           this.updateStartTime();
                           break;
                        case 35:
                           MessageBox.transitionProgress = 0;
                           this.switchState(2);
                           break;
                        case 38:
                           MessageBox.transitionProgress = 0;
                           this.switchState(2);
                           break;
                        default:
                           break;
                     }

                     this.engine.clearKeys();
                     break;
                  default:
                     break;
               }
               break;
            default:
               // Other states fill the panel interior with one colour between the two edge frames.
               graphics.setColor(855621);
               graphics.fillRect(0, y + this.FontRenderer.getOffsetY(41) - 4, 240, height - 2 * (this.FontRenderer.getOffsetY(41) - 4));
               break;
         }
      }

      // The map screen draws no edges. flipTop moves the top edge down by the frame height and
      // adds 0x40000000, the bit the bottom edge uses; each edge is drawn twice, with and without
      // Integer.MIN_VALUE added to the frame.
      switch(this.screenState) {
         case 21:
            return;
         default:
            if (!flipTop) {
               this.FontRenderer.draw(graphics, 120, y, 0x29 | 0x80000000);
               this.FontRenderer.draw(graphics, 120, y, 41);
            } else {
               this.FontRenderer.draw(graphics, 120, y + this.FontRenderer.getOffsetY(41), 0x29 | 0x80000000 | 0x40000000);
               this.FontRenderer.draw(graphics, 120, y + this.FontRenderer.getOffsetY(41), 0x29 | 0x40000000);
            }

            this.FontRenderer.draw(graphics, 120, y + height, 0x29 | 0x80000000 | 0x40000000);
            this.FontRenderer.draw(graphics, 120, y + height, 0x29 | 0x40000000);
            graphics.setClip(0, 0, 240, 320);
      }
   }

   /**
    * Draws the frame 41 edge pair at y, centred at x 120 whatever x is passed.
    */
   private void drawFramePanel(Graphics graphics, int x, int y, int frame, boolean flag) {
      this.FontRenderer.draw(graphics, 120, y, 0x29 | 0x80000000);
      this.FontRenderer.draw(graphics, 120, y, 41);
      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Draws frame 4 at the bottom left, or at the bottom right with 0x40000000 added and y lowered
    * by the frame's offset.
    */
   private void drawSoftKeys(Graphics graphics, boolean left, int frame) {
      if (left) {
         this.FontRenderer.draw(graphics, 0, 302, 4);
      } else {
         this.FontRenderer.draw(graphics, 240 - this.FontRenderer.getWidth2(4), 302 + this.FontRenderer.getOffsetY(4), 4 | 1073741824);
      }

      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Draws frame at (x, y), adding the top bit when mirrored is true, then restores the
    * full-screen clip.
    */
   private void drawButton(Graphics graphics, int x, int y, int frame, boolean mirrored) {
      if (mirrored) {
         this.FontRenderer.draw(graphics, x, y, frame | Integer.MIN_VALUE);
      } else {
         this.FontRenderer.draw(graphics, x, y, frame);
      }

      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Returns the Chinese numeral for 1 to 3 and "X" for anything else; only slot labels 1 to 3 use
    * it.
    */
   private String romanNumeral(int number) {
      switch(number) {
         case 1:
            return "一";
         case 2:
            return "二";
         case 3:
            return "三";
         default:
            return "X";
      }
   }

   /**
    * Clears the screen and draws a background panel from fontHeight + 10 down to bottomMargin
    * above the bottom, with the title centred at the top; for the story states this call also
    * advances the scroll.
    */
   private void drawTextPanel(Graphics graphics, String title, boolean withBackground, int bottomMargin, boolean flipTop) {
      GraphicsUtil.fillRectColor(graphics, 0, 0, 240, 320, 0);
      this.drawMenuPanel(graphics, 120, this.engine.fontHeight + 10, 240, 320 - bottomMargin - (this.engine.fontHeight + 10), 41, true, flipTop);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(8694783);
      graphics.drawString(title, 120, 7, 17);
      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Draws the three slots: the label ends at x 115, and the place name and time start at x 120,
    * with a filled bar behind selectedSlot.
    */
   private void drawSaveSlots(Graphics graphics) {
      this.drawTextPanel(graphics, "存储读档", true, 46, false);
      if (this.screenState == 24 || this.screenState == 22) {
         this.drawSoftKeys(graphics, true, 4);
         this.drawSoftKeys(graphics, false, 4);
      }

      int spacing;
      // Row spacing: the free height below the header split three ways, less one text line, never
      // below 0. With a 16-pixel font and a 20-pixel edge frame: (274 - 42 - 20 - 5) / 3 - 16 =
      // 53.
      if ((spacing = (274 - ((this.engine.fontHeight << 1) + 10) - this.FontRenderer.getOffsetY(41) - 5) / 3 - this.engine.fontHeight) < 0) {
         spacing = 0;
      }

      int top = this.engine.fontHeight + 10 + this.FontRenderer.getOffsetY(41) + this.engine.fontHeight;
      // One buffer is reused; both branches build the same label, and it is emptied again at the
      // end of each row.
      if (this.slotBuffer == null) {
         this.slotBuffer = new StringBuffer("");
      }

      for(int slot = 0; slot < 3; ++slot) {
         if (this.slotBuffer.length() == 0) {
            this.slotBuffer = this.slotBuffer.append("存档").append(this.romanNumeral(slot + 1)).append("：");
         } else {
            this.slotBuffer.delete(0, this.slotBuffer.length());
            this.slotBuffer = this.slotBuffer.append("存档").append(this.romanNumeral(slot + 1)).append("：");
         }

         if (this.selectedSlot == slot) {
            graphics.setColor(7416412);
            graphics.fillRect(0, top + slot * (spacing + this.engine.fontHeight) - this.engine.fontHeight / 2, 240, this.engine.fontHeight * 3 + this.engine.fontHeight / 5);
            GraphicsUtil.drawShadowedText(graphics, this.slotNames[slot] != null ? this.slotNames[slot] : "空", 120, top + slot * (spacing + this.engine.fontHeight), 0, 16777215, 20);
            // Time comes from slotTimes at 2 * slot and 2 * slot + 1.
            GraphicsUtil.drawShadowedText(graphics, this.slotNames[slot] != null ? (new StringBuffer()).append(this.slotTimes[slot << 1]).append(" 小时").append(this.slotTimes[(slot << 1) + 1]).append(" 分钟").toString() : "", 120, top + slot * (spacing + this.engine.fontHeight) + this.engine.fontHeight + 3, 0, 16777215, 20);
         } else {
            GraphicsUtil.drawShadowedText(graphics, this.slotNames[slot] != null ? this.slotNames[slot] : "空", 120, top + slot * (spacing + this.engine.fontHeight), 0, 65535, 20);
            GraphicsUtil.drawShadowedText(graphics, this.slotNames[slot] != null ? (new StringBuffer()).append(this.slotTimes[slot << 1]).append(" 小时").append(this.slotTimes[(slot << 1) + 1]).append(" 分钟").toString() : "", 120, top + slot * (spacing + this.engine.fontHeight) + this.engine.fontHeight + 3, 0, 65535, 20);
         }

         GraphicsUtil.drawShadowedText(graphics, this.slotBuffer.toString(), 115, top + slot * (spacing + this.engine.fontHeight), 0, 65535, 24);
         this.slotBuffer.delete(0, this.slotBuffer.length());
      }

   }

   /**
    * Refusal steps 2 and 3 start a 10-frame message count; the step itself is stored in every
    * case.
    */
   private void setTradeState(int tradeState) {
      switch(tradeState) {
         case 2:
         case 3:
            this.messageTimer = 10;
            break;
         default:
            break;
      }

      this.tradeState = tradeState;
   }

   /**
    * True only when the trade dialog is open and its transition has finished opening.
    */
   private boolean isTradeReady() {
      if (this.transitionReady && this.tradeActive) {
         return true;
      } else {
         return false;
      }
   }

   private void drawItemInfo(Graphics graphics, int item) {
      graphics.setClip(0, 0, 240, 320);
      switch(this.scrollPhase) {
         case 0:
            this.scrollLines = null;
            this.scrollIndex = 0;
            // Height left for the text below infoY; lines are fontHeight + 5 apart.
            this.scrollAreaH = 320 - this.headerY - this.infoY - 10;
            this.visibleLines = this.scrollAreaH / (this.engine.fontHeight + 5);
            this.textStartY = this.infoY + this.engine.fontHeight;
            this.textX = this.listX + this.FontRenderer.getWidth2(1) + 10;
            this.textWidth = 240 - this.textX - 20;
            // State 19 passes an item code into itemDescriptions, state 20 a list position into
            // getDescription.
            switch(this.screenState) {
               case 19:
                  this.scrollLines = this.gameData.messageBox.wrapText(this.gameData.itemBar.itemDescriptions[item], graphics.getFont(), this.textWidth);
                  break;
               case 20:
                  this.scrollLines = this.gameData.messageBox.wrapText(this.gameData.itemBar.getDescription(item), graphics.getFont(), this.textWidth);
                  break;
               default:
                  break;
            }

            // At most 2 lines and at least 1 are shown, whatever height is left.
            if (this.visibleLines >= 2) {
               this.visibleLines = 2;
            }

            if (this.visibleLines == 0) {
               this.visibleLines = 1;
            }

            this.scrollTimer = 0;
            ++this.scrollPhase;
            // falls through
         case 1:
            graphics.setColor(8694783);

            for(int line = this.scrollIndex; line < this.scrollLines.length && line <= this.scrollIndex + (this.visibleLines - 1); ++line) {
               graphics.drawString(this.scrollLines[line], this.textX, this.textStartY + (line - this.scrollIndex) * (this.engine.fontHeight + 5), 36);
            }

            ++this.scrollTimer;
            // Moves on after 16 frames on the same window.
            if (this.scrollTimer > 15) {
               if (this.scrollIndex < this.scrollLines.length - this.visibleLines) {
                  ++this.scrollIndex;
               } else {
                  this.scrollIndex = 0;
               }

               this.scrollTimer = 0;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Resets the amount and arrows and opens the dialog as a centre pop-up over 2 steps.
    * slideDistance = (3 * fontHeight + 32 + 2 * frame offset) / 4, at least 14: a 16-pixel font
    * and 20-pixel offset give (48 + 32 + 40) / 4 = 30, so the panel edges end 60 pixels above and
    * below 160.
    */
   private void setupTrade() {
      this.tradeAmount = 1;
      this.arrowLeft = false;
      this.arrowRight = true;
      this.totalCost = 0;
      this.hideScene();
      this.resetScene();
      this.slideSteps = 2;
      this.arrowPhase = 0;
      this.slideDistance = (this.engine.fontHeight * 3 + 32 + (this.FontRenderer.getOffsetY(41) << 1)) / (this.slideSteps << 1);
      if (this.slideDistance < 14) {
         this.slideDistance = 14;
      }

      this.changeScene(3, this.slideSteps, -this.slideDistance, 855621);
   }

   /**
    * Shared by the trade amount arrows, the help page arrows and the sound screen arrows.
    */
   private void updateTradeBlink() {
      this.arrowPhase = (this.arrowPhase + 1) % 3;
      if (this.arrowPhase == 1) {
         this.arrowOffset = 4;
      } else {
         this.arrowOffset = 2;
      }

   }

   /**
    * Starts a pop-up transition of the given type, step count, pixels per step and fill colour. It
    * returns at once if that type is already set; if one is active it is closed, after which
    * transitionReady is false and nothing starts, so callers call resetScene first to set type 0
    * and transitionReady true.
    */
   public final void changeScene(int type, int steps, int step, int color) {
      if (this.transitionType == type) {
         return;
      }

      if (this.transitionActive) {
         this.hideScene();
      }

      if (this.transitionReady) {
         this.transitionType = type;
         this.transitionFrame = 41;
         this.transitionMax = steps;
         this.transitionStep = step;
         this.transitionActive = true;
         this.transitionReady = false;
         this.transitionColor = color;
         switch(this.transitionType) {
            case 1:
               this.transitionFlip = 1073741824;
               this.slideTopY = 0;
               this.slideBottomY = 320;
               return;
            case 2:
               this.transitionFlip = 1073741824;
               this.slideTopY = 0;
               this.slideBottomY = 320;
               return;
            case 3:
               this.transitionFlip = 0;
               this.slideTopY = 160;
               this.slideBottomY = 160;
               break;
            default:
               break;
         }
      }
   }

   /**
    * Sets a fully closed, ready transition with no type, so the next changeScene starts.
    */
   public final void resetScene() {
      this.transitionType = 0;
      this.transitionCounter = 0;
      this.transitionActive = false;
      this.transitionReady = true;
   }

   /**
    * Asks an open pop-up to close; drawTransition then counts down to 0 and sets transitionReady
    * again, the cue that states wait for.
    */
   protected final void hideScene() {
      this.transitionActive = false;
      this.transitionReady = false;
   }

   /**
    * Advances and draws the transition once per call. Opening counts up to transitionMax and sets
    * ready there; closing counts down and, at 0, sets ready and draws nothing.
    */
   protected final void drawTransition(Graphics graphics) {
      if (this.transitionFrame != 41) {
         return;
      }

      if (this.transitionActive) {
         if (++this.transitionCounter >= this.transitionMax) {
            this.transitionCounter = this.transitionMax;
            this.transitionReady = true;
         }
      } else if (--this.transitionCounter <= 0) {
         this.transitionCounter = 0;
         this.transitionReady = true;
         return;
      }

      switch(this.transitionType) {
         case 1:
            GraphicsUtil.fillRectColor(graphics, 0, this.slideTopY, 240, this.transitionCounter * this.transitionStep - 5, this.transitionColor);
            GraphicsUtil.fillRectColor(graphics, 0, this.slideBottomY + this.transitionCounter * -this.transitionStep + 5, 240, this.transitionCounter * this.transitionStep, this.transitionColor);
            break;
         case 2:
            GraphicsUtil.fillRectColor(graphics, 0, this.slideBottomY + this.transitionCounter * -this.transitionStep + 5, 240, this.transitionCounter * this.transitionStep, this.transitionColor);
            break;
         case 3:
            // Type 3 example: step -15 and counter 2 put the top edge at 160 - 30 = 130 and the
            // bottom edge at 190, filling from 135 for 60 - 10 = 50 pixels between them; the
            // yes/no prompts sit on those y values.
            GraphicsUtil.fillRectColor(graphics, 0, this.slideTopY + this.transitionCounter * this.transitionStep + 5, 240, (this.transitionCounter * -this.transitionStep << 1) - 10, this.transitionColor);
            break;
         default:
            break;
      }

      // Type 2 draws only the bottom edge.
      if (this.transitionType != 2) {
         this.FontRenderer.draw(graphics, 120, this.slideTopY + this.transitionCounter * this.transitionStep, this.transitionFrame | this.transitionFlip | Integer.MIN_VALUE);
         this.FontRenderer.draw(graphics, 120, this.slideTopY + this.transitionCounter * this.transitionStep, this.transitionFrame | this.transitionFlip);
      }

      // The bottom edge gets the 0x40000000 bit toggled relative to the top edge.
      this.FontRenderer.draw(graphics, 120, this.slideBottomY + this.transitionCounter * -this.transitionStep, this.transitionFrame | (this.transitionFlip | Integer.MIN_VALUE) ^ 1073741824);
      this.FontRenderer.draw(graphics, 120, this.slideBottomY + this.transitionCounter * -this.transitionStep, this.transitionFrame | this.transitionFlip ^ 1073741824);
   }

   /**
    * Draws frame 3 to the left of centre by spread and the same frame with the top bit added to
    * the right.
    */
   protected final void drawCornerMarks(Graphics graphics, int y, int spread) {
      this.FontRenderer.draw(graphics, 120 - spread, y, 3);
      this.FontRenderer.draw(graphics, spread + 120, y, -2147483645);
   }

   private void drawArrows(Graphics graphics, int y, int spread, int frame) {
      // blinkCounter runs 6 down to 1; the offset is 3 for 4 to 6 and 0 for 1 to 3, so the arrows
      // jump outward every three frames.
      if (--this.blinkCounter < 1) {
         this.blinkCounter = 6;
      }

      if (this.blinkCounter > 3) {
         this.blinkOffset = 3;
      } else {
         this.blinkOffset = 0;
      }

      if (this.screenState != 39) {
         this.FontRenderer.draw(graphics, 120 - spread - this.blinkOffset, y, 3);
         this.FontRenderer.draw(graphics, spread + 120 + this.blinkOffset, y, -2147483645);
      } else if (this.pageIndex == 0) {
         this.FontRenderer.draw(graphics, spread + 120 + this.blinkOffset, y, -2147483645);
      } else if (this.pageIndex > 0 && this.pageIndex < this.pageCount - 1) {
         this.FontRenderer.draw(graphics, 120 - spread - this.blinkOffset, y, 3);
         this.FontRenderer.draw(graphics, spread + 120 + this.blinkOffset, y, -2147483645);
      } else if (this.pageIndex == this.pageCount - 1) {
         this.FontRenderer.draw(graphics, 120 - spread - this.blinkOffset, y, 3);
      }

   }

   /**
    * Entry work by target: 3 and 18 reopen the centre pop-up and call onReset on actor 0; 5 only
    * calls onReset; 17 and 36 load image 4 if missing, and 36 resets the fade only when it loads
    * the image; 37 opens the pop-up with 25-pixel steps. subState is set to 0 for every target.
    */
   protected final void switchState(int state) {
      switch(state) {
         case 3:
            this.resetScene();
            this.changeScene(3, 2, -15, 0);
            if (this.gameData != null && this.gameData.getActor(0) != null) {
               this.gameData.getActor(0).onReset();
            }
            break;
         case 5:
            if (this.gameData != null && this.gameData.getActor(0) != null) {
               this.gameData.getActor(0).onReset();
            }
            break;
         case 17:
            if (GameEngine.images[4] == null) {
               GameEngine.images[4] = ResourceReader.loadImage("/res/img.bin", 4);
            }
            break;
         case 18:
            this.resetScene();
            this.changeScene(3, 2, -15, 0);
            if (this.gameData != null && this.gameData.getActor(0) != null) {
               this.gameData.getActor(0).onReset();
            }
            break;
         case 36:
            if (GameEngine.images[4] == null) {
               GameEngine.images[4] = ResourceReader.loadImage("/res/img.bin", 4);
               this.initFade(15, 0, 0, 0);
            }
            break;
         case 37:
            this.resetScene();
            this.changeScene(3, 2, -25, 0);
            break;
         default:
            break;
      }

      this.screenState = state;
      this.subState = 0;
   }

   protected final void updateStartTime() {
      // Starts a new unbanked span at the current time in whole seconds.
      sessionStart = System.currentTimeMillis() / 1000L;
   }

   private void loadPlayTime(int[] time) {
      // Example: {1, 5} is 65 minutes, 3900 seconds; the span then restarts so time before the
      // load is not counted.
      playSeconds = (long)((time[0] * 60 + time[1]) * 60);
      this.updateStartTime();
   }

   private void initParticle(int index, int left, int top, int width, int height) {
      // Places the particle at left and top plus random offsets from GraphicsUtil.randomInRange.
      this.particles[index][0] = left + GraphicsUtil.randomInRange(1, width);
      this.particles[index][1] = top + GraphicsUtil.randomInRange(1, height);
      // The first ten particles get the top flag bit and a negative dx, the rest a positive dx; dy
      // is negated for all, so particles rise.
      if (index < 10) {
         this.particles[index][2] = Integer.MIN_VALUE;
      } else {
         this.particles[index][2] = 0;
      }

      if (this.particles[index][2] == Integer.MIN_VALUE) {
         this.particles[index][3] = -GraphicsUtil.randomInRange(5, 10);
      } else {
         this.particles[index][3] = GraphicsUtil.randomInRange(5, 10);
      }

      this.particles[index][4] = -GraphicsUtil.randomInRange(5, 10);
      // Random starting frame so particles do not animate in step.
      this.particles[index][5] = GraphicsUtil.randomBelow(this.particleFrames);
   }

   private void drawParticles(Graphics graphics, int left, int top, int width, int height) {
      ++this.particleTimer;

      for(int index = 0; index < this.particles.length; ++index) {
         // Before particleTimer reaches 5, only particles 0 to 4 and 10 to 13 are drawn; after
         // that all twenty. A particle that has left x 0 to 240 or gone above y 0 is no longer
         // drawn unless intro phase 2 respawns it.
         if ((this.particleTimer >= 5 || (index < 5 || index >= 10) && index < 14) && this.particles[index][0] >= 0 && this.particles[index][0] <= 240 && this.particles[index][1] >= 0) {
            FrameSet.getInstance(14).drawSprite(graphics, this.particles[index][0], this.particles[index][1], 1 | this.particles[index][2], this.particles[index][5], 0);
            this.particles[index][0] += this.particles[index][3];
            this.particles[index][1] += this.particles[index][4];
            if (this.introPhase == 2 && (this.particles[index][0] < 0 || this.particles[index][0] > 240 || this.particles[index][1] < 0)) {
               this.initParticle(index, 96, top, 48, height);
            }

            // The frame advances modulo the sequence length.
            this.particles[index][5] = (this.particles[index][5] + 1) % this.particleFrames;
         }
      }

      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Composes the banner from sprite 40 at y: two regions of frame 2 drawn with MIDP transforms 7
    * and 4 (mirror combined with a 90 and a 270 degree rotation) on either side, frame 2 twice and
    * frame 0; when plain is false, frame 1 is added twice.
    */
   private void drawLevelIntro(Graphics graphics, boolean plain, int y) {
      GraphicsUtil.fillRectColor(graphics, 0, 0, 240, 320, 0);
      graphics.drawRegion(this.bannerSprite.getImage(), this.bannerSprite.getFrameX(2), this.bannerSprite.getHeight2(2), this.bannerSprite.getWidth2(2), this.bannerSprite.getOffsetY(2), 7, 120 - this.bannerSprite.getWidth2(0) / 2, y - (this.bannerSprite.getWidth2(2) - this.bannerSprite.getOffsetY(0) >> 1), 24);
      graphics.drawRegion(this.bannerSprite.getImage(), this.bannerSprite.getFrameX(2), this.bannerSprite.getHeight2(2), this.bannerSprite.getWidth2(2), this.bannerSprite.getOffsetY(2), 4, 120 + this.bannerSprite.getWidth2(0) / 2, y - (this.bannerSprite.getWidth2(2) - this.bannerSprite.getOffsetY(0) >> 1), 20);
      this.bannerSprite.draw(graphics, 120 + this.bannerSprite.getWidth2(2) / 2, y, -1073741822);
      this.bannerSprite.draw(graphics, 120 - this.bannerSprite.getWidth2(2) / 2, y + this.bannerSprite.getOffsetY(0), 2);
      if (plain) {
         this.bannerSprite.draw(graphics, 120 - this.bannerSprite.getWidth2(0) / 2, y, 0);
         return;
      }

      this.bannerSprite.draw(graphics, 120 - this.bannerSprite.getWidth2(0) / 2, y, 0);
      this.bannerSprite.draw(graphics, 120 - this.bannerSprite.getWidth2(0) / 2 + 6, y + 9, 1);
      this.bannerSprite.draw(graphics, 120 + this.bannerSprite.getWidth2(1), y + 9, -2147483647);
   }

   // Covers the screen with black at the given 4-bit alpha (ARGB 4444 pixels).
   private void fadeScreen(Graphics graphics, short alpha) {
      // Alpha is clamped to 0 to 15, the range of the 4-bit field.
      if (alpha < 0) {
         alpha = 0;
      }

      if (alpha > 15) {
         alpha = 15;
      }

      graphics.setClip(0, 0, 240, 320);
      // Alpha occupies the top 4 bits of each 16-bit pixel.
      short alphaBits = (short)(alpha << 12);
      short pixel = (short)(alphaBits | this.fadeMask);

      for(int index = 0; index < this.fadeBuffer.length; ++index) {
         this.fadeBuffer[index] = pixel;
      }

      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

      // Seventeen bands of 20 rows span 340 rows, enough to cover all 320.
      for(int band = 0; band < 17; ++band) {
         directGraphics.drawPixels(this.fadeBuffer, true, 0, 240, 0, band * 20, 240, 20, 0, 4444);
      }

   }

   private void initFade(int type, int steps, int step, int color) {
      // fadeMax 225 and fadeStep 15 give 15 alpha levels; the arguments are not read here. The
      // buffer holds 240 * 20 = 4800 pixels, one band.
      this.fadeProgress = 0;
      this.fadeMax = 225;
      this.fadeStep = this.fadeMax / 15;
      this.fadeMask = 0;
      this.fadeBuffer = null;
      this.fadeBuffer = new short[4800];
   }

   /**
    * Each call lightens one level: alpha 14 on the first call down to 0 on the fifteenth, when
    * progress reaches 225 and it returns true.
    */
   private boolean fadeIn(Graphics graphics) {
      this.fadeProgress += this.fadeStep;
      this.fadeScreen(graphics, (short)(15 - this.fadeProgress / this.fadeStep));
      if (this.fadeProgress >= this.fadeMax) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Each call darkens three levels: alpha 3, 6, 9, 12, 15, and on the sixth call progress is 270
    * > 225, alpha is clamped to 15 and it returns true.
    */
   private boolean fadeOut(Graphics graphics) {
      this.fadeProgress += this.fadeStep * 3;
      this.fadeScreen(graphics, (short)(this.fadeProgress / this.fadeStep));
      if (this.fadeProgress > this.fadeMax) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Greedily splits text into lines no wider than width; null input returns null.
    */
   public final String[] wrapText(String text, Font font, int width) {
      if (text == null) {
         return null;
      }

      // One glyph is reserved because a line ends only after its measured width has reached
      // lineWidth, so it can run past lineWidth by up to one glyph. Example: width 180 and
      // 12-pixel glyphs give lineWidth 168 and lines of 14 glyphs, 168 pixels.
      int lineWidth = width - charWidth;
      int length = text.length();
      // Every line but the last reaches lineWidth, so total width / lineWidth + 1 is an upper
      // bound on the line count.
      this.wrapLineCount = font.substringWidth(text, 0, length) / lineWidth + 1;
      String[] lines = new String[this.wrapLineCount];
      int lineCount = 0;
      int start = 0;
      int end = 0;

      while (end <= length) {
         int substringWidth;
         do {
            // Measures text[start, end) and extends end until that width reaches lineWidth or the
            // text runs out.
            substringWidth = font.substringWidth(text, start, end - start);
            ++end;
         } while (substringWidth < lineWidth && end <= length);

         // The line is text[start, end - 1), the span just measured, and the next line starts
         // where it ended.
         lines[lineCount] = text.substring(start, end - 1);
         start = end - 1;
         ++lineCount;
      }

      // Copies into an exact-size array when the estimate was too large; wrapLineCount keeps the
      // estimate.
      if (lineCount < lines.length) {
         String[] trimmed = new String[lineCount];

         for(int index = 0; index < lineCount; ++index) {
            trimmed[index] = lines[index];
         }

         return trimmed;
      }

      return lines;
   }
}
