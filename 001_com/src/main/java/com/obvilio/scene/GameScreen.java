/*
 * Runs every screen around play from a single integer state: each frame, render draws the current
 * state's screen, reads its keys and moves to the next state. The states cover boot loading, the
 * intro animation and scrolling story text, the main and in-game menus, the item, trade and map
 * screens, level loading, loading and saving slots, and the exit screen. Most moves go through
 * changeState, which runs per-state setup and sets phase back to 0; several states use phase 0 for
 * a one-frame layout step. Dialog boxes share one curtain animation, whose resetCurtain,
 * startCurtain, drawCurtain and hideCurtain calls must come in that order. Progress goes through
 * one working SaveRecord that saveGame fills and three slot records copied to and from it.
 */
package com.obvilio.scene;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.obvilio.engine.BitmapFont;
import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.SpriteBank;
import com.obvilio.util.Painter;
import com.obvilio.util.ResourceLoader;
import com.obvilio.util.SaveRecord;

import config.ConfigReader;
import config.ConfigSection;
import sound.ScreenListener;

/**
 * Per-session menu, list and animation state lives in instance fields. The sound player, the
 * volume step and the play-time clock are static, so setMusic and the save code can reach them
 * without an instance.
 */
public final class GameScreen
{
    /**
     * Width of one glyph of the canvas font, measured once in state 1. wrapText takes it off each
     * line limit, and several menus use multiples of it as arrow offsets.
     */
    public static int charWidth;
    /**
     * saveGame stores this under key (3, 1) of the working record on every save.
     */
    public static int volume;
    /**
     * saveGame stores this as 1 or 0 under key (2, 1), but only when the level being saved is 2.
     */
    public static boolean soundOn;
    // 游戏时间
    private static long playedSeconds;
    /**
     * Wall-clock second at which the current play-time interval began. saveGame adds the seconds
     * since then to playedSeconds and restarts it here, so no interval is counted twice.
     */
    private static long sessionStart;
    /**
     * hintTextColor and hintShadowColor are only passed, as a pair, to Painter.drawShadowString
     * for the blinking hint of state 17.
     */
    private static int hintTextColor = 16742400;
    private static int hintShadowColor = 3276800;
    /**
     * The main-menu entry is drawn with grayColor plus blueColor when entry 2 is selected, and
     * with grayColor plus greenColor for every other entry.
     */
    private static int greenColor = 65489;
    private static int grayColor = 5636298;
    private static int blueColor = 16711680;
    public static int cyanColor = 65535;
    public static int blackColor = 0;
    public static int yellowColor = 65489;
    public static int borderColor = 3932310;

    //菜单状态
    private String[] mainMenuItems;
    /**
     * Entries of the in-game menu of state 3, read from the small_menu config section. Its length
     * bounds the wraparound of smallMenuIndex.
     */
    private String[] smallMenuItems;
    /**
     * Selected main-menu entry. Keys 1 and 2 in state 2 keep it between 0 and mainMenuItems.length
     * - 1, with wraparound.
     */
    private int mainMenuIndex;
    private int smallMenuIndex;
    /**
     * Level to load or being played. It indexes levelUnlocked and names the place through
     * getLocationName, and saveGame stores it under key (1, 1).
     */
    public int level;
    /**
     * Text of the paged reader in states 10 and 11. It is loaded when the reader is entered and
     * set to null when the reader is left.
     */
    private String helpText;
    /**
     * Start position of the shown page inside helpText. It moves in steps of returnValues[1].
     */
    private int textOffset;
    /**
     * Current screen. render switches on it every frame, and changeState or a direct assignment
     * moves it.
     */
    public int state;
    /**
     * State that the text reader, the sound options and the load slots return to: 2 when opened
     * from the main menu, 3 when opened from the in-game menu.
     */
    private int returnState;
    private int frameCounter;
    /**
     * Frame counter for stepwise work: Stage.preload in state 1 and the level load in state 4.
     * Both are started from tick 0 (resetToStart and startLevel).
     */
    private int tick;
    private boolean sameLevel;
    protected GameCanvas canvas;
    /**
     * Stage of the current level. State 4 replaces it with Stage.getInstance once loading is done;
     * the in-game menus paint it, without updating it, underneath their dialogs.
     */
    public Stage world;
    /**
     * Shared music player, created lazily by setMusic. Several menu paths call it without a null
     * check, so setMusic must have run before they are reached.
     */
    public static ScreenListener soundPlayer;
    public int soundId;

    //存档
    private SaveRecord saveRecord1;
    /**
     * saveRecord1, saveRecord2 and saveRecord3 are the three slot stores opened in loadResources.
     * loadSaveSlots reloads them to fill the slot labels and play times.
     */
    private SaveRecord saveRecord2;
    private SaveRecord saveRecord3;
    /**
     * Working record. saveGame writes into it, a slot load copies a slot into it, and a slot save
     * copies it out to the chosen slot before saving that slot.
     */
    public static SaveRecord saveRecord;
    /**
     * Filled by ResourceLoader.loadText. The reader compares index 0 against index 1, steps pages
     * by index 1, and passes indexes 3 and 4 on to Painter.drawPagedText.
     */
    private static int[] returnValues = new int[5];

    /**
     * Frame set 37, loaded in state 1. It supplies the panel and curtain edges (frame 41), the
     * arrows (frames 3, 4, 38 and 40) and the item icon box (frame 1).
     */
    BitmapFont bitmapFont;
    /**
     * storyIntro, storyLore and thanksText are the scroll texts of states 34, 35 and 38; drawPanel
     * picks one of them on the first frame of the scroll.
     */
    private String storyIntro = "\u96fe\u7075\u5c71\u662f\u4e00\u4e2a\u65e0\u6570\u76d7\u5893\u8005\u90fd\u60f3\u201c\u5f81\u670d\u201d\u7684\u5730\u65b9\u3002\u5728\u8fd9\u91cc\u6709\u4e00\u5ea7\u5723\u7075\u53e4\u5893\uff0c\u4f20\u8bf4\u53e4\u5893\u4e2d\u5b58\u653e\u7740\u4e00\u4ef6\u5b9d\u7269\u2026 \u2026\u5728\u5723\u7075\u53e4\u5893\u7684\u5165\u53e3\u5904\u7559\u4e0b\u4e86\u65e0\u6570\u76d7\u5893\u8005\u8fdb\u5165\u5893\u5ba4\u7684\u8db3\u8ff9\uff0c\u5374\u4ece\u6ca1\u6709\u7559\u4e0b\u4e00\u4e2a\u4e0e\u5893\u5ba4\u5927\u95e8\u76f8\u53cd\u7684\u8db3\u8ff9\u2026 \u2026";
    private String storyLore = "\u51e0\u5929\u540e\uff0c\u4e16\u95f4\u6d41\u4f20\u7740\u4e00\u6761\u6d88\u606f\uff1a\u5723\u7075\u53e4\u5893\u88ab\u76d7\u2026 \u2026\u540e\u6765\uff0c\u6709\u4eba\u5728\u5723\u7075\u5893\u5ba4\u7684\u5e9f\u589f\u4e2d\u53d1\u73b0\u4e86\u4e00\u628a\u7834\u635f\u7684\u76d7\u5893\u94f2\u548c\u4e00\u6761\u4e1d\u5dfe\u2026 \u2026 \u4eba\u4eec\u5f00\u59cb\u7eb7\u7eb7\u8bae\u8bba\u7740\u8fd9\u4f4d\u76d7\u5893\u8005\uff0c\u6709\u4eba\u8bf4\u4ed6\u662f\u76d7\u5893\u7ecf\u9a8c\u4e30\u5bcc\u7684\u8001\u8005\uff0c\u6709\u4eba\u8bf4\u4ed6\u662f\u8eab\u5f3a\u529b\u58ee\u7684\u5c0f\u4f19\u513f\uff0c\u8fd8\u6709\u4eba\u8bf4\u5979\u662f\u4e00\u4f4d\u5e74\u8f7b\u7f8e\u4e3d\u7684\u59d1\u5a18\uff0c\u66f4\u6709\u4eba\u8bf4\u4ed6\u662f\u4e00\u4e2a\u5c11\u4e0d\u66f4\u4e8b\u7684\u5c11\u5e74\u2026 \u2026";
    private String thanksText = "\u8c22\u8c22\u4f53\u9a8c  \u606d\u559c\u901a\u5173";
    private String pageTitle;
    /**
     * Frame set 43, loaded on demand before any screen whose panel draws it. drawPanel skips these
     * frames while the field is still null.
     */
    private BitmapFont overlayEffect;
    /**
     * State 17 shows its hint while blinkCounter % 10 is 6 to 9, which is 4 frames out of every
     * 10.
     */
    private int blinkCounter;
    private int offsetX = 0;
    private int offsetY = 0;

    //商店
    private String[] shopMenuItems;
    /**
     * Selected entry of the four-entry menu of state 18. It wraps between 0 and 3.
     */
    private int shopIndex;
    // 地图上每个地点的矩形区域
    private static int[][] placeHints = {{72, 159, 95, 195}, {65, 94, 102, 157}, {40, 101, 63, 112}, {13, 94, 38, 119},
            {19, 121, 32, 135}, {34, 170, 41, 177}, {43, 165, 57, 180}, {46, 114, 53, 163}, {104, 139, 122, 150},
            {124, 122, 144, 150}, {124, 75, 144, 120}, {108, 83, 122, 97}, {111, 99, 118, 137}, {74, 73, 93, 92},
            {64, 50, 103, 71}, {50, 10, 117, 38}, {50, 10, 117, 38}, {64, 50, 103, 71}, {153, 136, 167, 151},
            {16, 137, 35, 150}, {19, 152, 32, 180}, {69, 40, 75, 48}, {92, 40, 98, 48}, {146, 140, 151, 147}};
    /**
     * One flag per placeHints rectangle, 24 in all. unlockLevel sets them, saveGame stores them
     * through setVisited, and the map screen fills a rectangle only when its flag is set.
     */
    public boolean[] levelUnlocked;
    /**
     * Top-left corner where state 21 centres map image 9. The placeHints coordinates are added to
     * it.
     */
    private int mapOffsetX;
    private int mapOffsetY;
    /**
     * Drives the blink of the current place on the map. It advances once per map frame and is set
     * back to 0 whenever state 18 highlights the map entry.
     */
    private int pulseCounter;
    /**
     * Place name of each save slot, or null for an empty slot. A null label shows the empty-slot
     * text, blocks loading in state 22 and lets state 24 write the slot without asking.
     */
    private String[] slotLabels;
    /**
     * Saved hours and minutes for each slot: slot i uses index 2i for hours and 2i + 1 for
     * minutes.
     */
    private int[] slotTimes;
    /**
     * Selected slot, 0 to 2. It wraps in the load screen 22 and is clamped in the save screen 24.
     */
    private int saveSlotIndex;
    /**
     * Set when the level being started comes from a save slot, not from a new game.
     */
    protected boolean levelLoaded;
    /**
     * autoSaving shows the save-success message over state 24 until autoSaveTimer, which starts at
     * 10, drops below 0.
     */
    private boolean autoSaving;
    private int autoSaveTimer;
    /**
     * Loaded on the first frame of state 40 and kept after that.
     */
    private Image logoImage;
    /**
     * Step of state 30: 0 creates the sub-scene, 1 runs it, 2 plays its outro, 3 marks it done and
     * 4 disposes of it.
     */
    protected int subSceneStep;
    protected boolean dialogDone;
    private SubScene subScene;
    /**
     * Last value returned by subScene.update: 1 moves on to the outro, 2 skips straight to step 3.
     */
    protected int transitionResult;
    /**
     * Sub-step within the current state. changeState sets it to 0, and states 4, 14, 19, 20, 25,
     * 27 and 28 use phase 0 for a one-frame setup step.
     */
    private int phase;

    //音乐设置
    private int menuX;
    /**
     * menuY and the fields after it hold the layout of the volume bars; drawSoundOptions sets them
     * in its phase 0.
     */
    private int menuY;
    private int volumeBarX;
    private int volumeBarHeight;
    private int volumeBarWidth;
    private int volumeBarStep;
    private int volumeBarHeightStep;
    /**
     * Seven entries; drawSoundOptions reads only the count, which limits it to 7 bars.
     */
    private int[] volumeLevels;
    /**
     * Volume step from -1 (off) to 6. drawSoundOptions turns it into a player volume of 10 * step
     * + 30 when the options screen is left.
     */
    private static int volumeLevel;

    // 载入进度条
    private StringBuffer textBuffer;
    /**
     * Green part of the colour of the load-bar dot being drawn, computed for each dot.
     */
    private int cyanLevel;
    /**
     * loadBarY and the fields after it are the load-bar geometry, set in phase 0 of state 4.
     */
    private int loadBarY;
    private int loadBarHeight;
    private int loadBarWidth;
    private int loadBarX;
    private int loadBarDots;
    private int loadBarColorStep;

    /**
     * Reused buffer in which drawSaveSlots builds each slot's title. It is emptied after every
     * slot is drawn.
     */
    private StringBuffer slotTempl;
    /**
     * Game-over countdown. It starts at 99 and falls by one per frame in state 8.
     */
    private int shutdownCountdown;

    // 物品列表
    private String[][] shopItems;
    /**
     * Number of rows that fit in the list of states 19 and 20, capped at the number of entries.
     */
    private int visibleCount;
    private int listTop;
    private int panelOffset;
    private int bottomMargin;
    private int itemRowHeight;
    /**
     * Selected row of the item or shop list. scrollTop is the first row shown.
     */
    private int cursorIndex;
    private int scrollTop;
    private int listStartY;
    private int listHeight;
    /**
     * Set when the trade dialog is requested. isDialogShown also requires the curtain to be fully
     * open.
     */
    private boolean showDialog;
    /**
     * canDecrease and canIncrease decide whether the two count arrows of the trade dialog are
     * drawn.
     */
    private boolean canDecrease;
    private boolean canIncrease;
    /**
     * Price times tradeCount, recomputed on every frame the dialog is open. A confirm press
     * charges this value.
     */
    private int totalCost;
    private int listX;
    private int iconY;
    /**
     * Frames left on a refusal message of the trade dialog, started by setTradeState.
     */
    private int messageTimer;
    private String[] descLines;
    private int descAreaHeight;
    private int descVisibleLines;
    /**
     * 0 makes drawWrappedText wrap the description of the current item again. Every cursor move
     * sets it back to 0.
     */
    private int descPhase;
    private int descY;
    private int descX;
    private int descWidth;
    private int descScroll;
    private int descTimer;
    /**
     * Step of the trade dialog: 0 checks, 1 chooses the count, 2 and 4 report too few souls, 3
     * reports the holding limit, 5 reports success.
     */
    private int tradeState;
    /**
     * dialogStep is the curtain speed in pixels and dialogSteps the number of frames it opens
     * over. Their product is how far each curtain edge sits from the centre once open.
     */
    private int dialogStep;
    private int dialogSteps;
    /**
     * Number of items to buy. The arrow keys keep it between 1 and the limit set by souls and by
     * the holding limit of 9.
     */
    private int tradeCount;
    private int tradeTimer;
    /**
     * Cycles through 0, 1 and 2 in updateBlink to make the arrows bob.
     */
    private int blinkPhase;
    private int arrowOffset;
    /**
     * Number of inventory rows shown in state 19, set from LevelCatalog.lastItemIndex.
     */
    private int itemCount;

    // 幕布动画
    protected boolean curtainActive;
    /**
     * curtainActive and curtainFinished together give four phases: opening (active, not finished),
     * open (active, finished), closing (inactive, not finished), and closed or idle (inactive,
     * finished).
     */
    protected boolean curtainFinished;
    /**
     * Start y of the upper and lower curtain edges. Each edge moves by curtainProgress *
     * curtainSpeed from there.
     */
    private int curtainTop;
    private int curtainBottom;
    /**
     * Number of steps taken so far, kept between 0 and curtainSteps by drawCurtain.
     */
    private int curtainProgress;
    private int curtainSteps;
    /**
     * Pixels per step. Every call shown passes a negative value, so the upper edge rises and the
     * lower edge falls as the curtain opens.
     */
    private int curtainSpeed;
    /**
     * 1, 2 or 3, or 0 after resetCurtain. startCurtain ignores a call whose type equals this
     * value.
     */
    private int curtainType;
    /**
     * Frame drawn for the curtain edges. drawCurtain does nothing until startCurtain sets it to
     * 41.
     */
    private int curtainAnchor;
    private int curtainFlip;
    private int curtainColor;
    /**
     * arrowBlink counts from 6 down to 1; drawBlinkingArrow derives arrowShift from it.
     */
    private int arrowBlink;
    private int arrowShift;
    /**
     * Text of the last exception caught by render, shown by state 29.
     */
    private String errorText;

    // 开场动画
    private int[][] rainDrops;
    /**
     * Five drops of four ints each: x, y, a random value, and a red level that drawRain raises
     * each frame.
     */
    private int introPhase;
    private int phaseTicks;
    /**
     * Twenty sparkles of six ints each: x, y, extra bits for the draw call, x step, y step and
     * current frame.
     */
    private int[][] sparkles;
    private int sparkleFrames;
    private int sparkleTicks;
    /**
     * Y of the logo in the intro. It is set on the first intro frame and kept for the later
     * phases.
     */
    private int logoY;
    /**
     * Frame set 40: the logo pieces drawn by drawIntroBackground.
     */
    private BitmapFont logoSprite;

    // 滚动文字
    private int scrollPos;
    /**
     * Y of the first scroll line. It drops by one each frame, so the text moves up.
     */
    private int scrollY;
    private String scrollText;
    private String[] textLines;
    /**
     * Values handed to Painter's bottom and top fade setters while lines enter and leave the
     * scroll band.
     */
    private int bottomFade;
    private int topFade;
    private int fadeStep;
    /**
     * Height of the unclipped strip kept at the top and at the bottom of the scroll band.
     */
    private int scrollMargin;
    private int lineSpacing;
    /**
     * Line estimate made by the last wrapText call, before any trimming.
     */
    public int lineCount;

    /**
     * Only sets up arrays and defaults and enters state 0. loadResources must open the record
     * stores and read the menu labels before the states that use them are reached.
     */
    public GameScreen(GameCanvas canvas)
    {
        new String("\u9762\u5bf9\u65b0\u5371\u673a\uff0c\u795e\u9f9f\u4eec\u518d\u6b21\u633a\u8eab\u800c\u51fa\u3002\u4e30\u5bcc\u7684\u6280\u80fd\u88c5\u5907\uff0c\u72ec\u7279\u7684\u6210\u957f\u7cfb\u7edf\uff0c\u5b8c\u7f8e\u7684\u6253\u51fb\u611f\uff0c\u4f17\u591a\u9690\u85cf\u8981\u7d20\uff0c\u7edd\u5bf9\u98a0\u8986\u52a8\u4f5c\u6e38\u620f\u60f3\u50cf\u6781\u9650\u3002");
        shopMenuItems = new String[] {"\u7269\u54c1\u8bf4\u660e", "\u7269\u54c1\u4ea4\u6613", "\u5730\u56fe",
                "\u8fd4\u56de\u6e38\u620f"};
        // Sized from placeHints, so there is one flag per map rectangle.
        levelUnlocked = new boolean[placeHints.length];
        pulseCounter = 0;
        slotLabels = (new String[] {
            null, null, null
        });
        slotTimes = (new int[] {
            0, 0, 0, 0, 0, 0
        });
        volumeLevels = (new int[] {
           3161577, 3170025, 3182569, 3195369, 3203817, 8191733, 12189438
        });
        textBuffer = new StringBuffer();
        // Starting at 99 makes the first countdown digit 99 / 10 = 9.
        shutdownCountdown = 99;
        arrowBlink = 6;
        rainDrops = new int[5][4];
        sparkles = new int[20][6];
        lineCount = 0;
        this.canvas = canvas;
        // State 0 only draws canvas.paintLoading until resetToStart moves on to state 1.
        state = 0;
    }

    /**
     * Asks the MIDlet platform to open a fixed address. Any exception, including a refused
     * request, is caught so the menus keep running.
     */
    private void openWebsite()
    {
        try
        {
            ((MIDlet)canvas.midlet).platformRequest("http://go.gameportal.example/gcomm1/portal/spchannel.do? url=http://games.gameportal.example/wap/s.do?j=3channel");
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * Marks the current level as visited on the map. Levels 15, 16 and 20 also light the extra
     * rectangles 21, 22 and 23.
     */
    public final void unlockLevel()
    {
        switch(level)
        {
        case 15:
            levelUnlocked[21] = true;
            break;

        case 16:
            levelUnlocked[22] = true;
            break;

        case 20:
            levelUnlocked[23] = true;
            break;

        default:
            break;
        }
        levelUnlocked[level] = true;
    }

    /**
     * Reloads all three slot stores and refreshes slotLabels and slotTimes. A slot counts as
     * filled when its key (1, 1), the saved level, is 0 or more; an empty slot gets a null label,
     * so its stale times are never shown.
     */
    private void loadSaveSlots()
    {
        saveRecord1.load();
        saveRecord2.load();
        saveRecord3.load();
        if(saveRecord1.getValue(1, 1) >= 0)
        {
            slotLabels[0] = getLocationName(saveRecord1.getValue(1, 1));
            slotTimes[0] = saveRecord1.getPlayTime()[0];
            slotTimes[1] = saveRecord1.getPlayTime()[1];
        } else
        {
            slotLabels[0] = null;
        }
        if(saveRecord2.getValue(1, 1) >= 0)
        {
            slotLabels[1] = getLocationName(saveRecord2.getValue(1, 1));
            slotTimes[2] = saveRecord2.getPlayTime()[0];
            slotTimes[3] = saveRecord2.getPlayTime()[1];
        } else
        {
            slotLabels[1] = null;
        }
        if(saveRecord3.getValue(1, 1) >= 0)
        {
            slotLabels[2] = getLocationName(saveRecord3.getValue(1, 1));
            slotTimes[4] = saveRecord3.getPlayTime()[0];
            slotTimes[5] = saveRecord3.getPlayTime()[1];
            return;
        }
        slotLabels[2] = null;
    }

    /**
     * Maps a level index from 0 to 20 to its place name. Any other index, such as map rectangles
     * 21 to 23 or level 21 from the level picker, gets the default label.
     */
    public final String getLocationName(int locationId)
    {
        switch (locationId)
        {
        case 0:
            return "\u5893\u5ba4\u901a\u9053";
        case 1:
            return "\u5893\u5ba4\u5927\u5385";
        case 2:
            return "\u5de6\u5893\u5ba4\u8d70\u5eca";
        case 3:
            return "\u5de6\u5893\u5ba4\u4e0a\u5c42";
        case 4:
            return "\u5de6\u5893\u5ba4\u4e0b\u5c42";
        case 5:
            return "\u5de6\u5893\u5ba4\u540e\u5385";
        case 6:
            return "\u5de6\u5bc6\u5ba4";
        case 7:
            return "\u5de6\u5893\u5ba4\u901a\u9053";
        case 8:
            return "\u53f3\u5893\u5ba4\u8d70\u5eca";
        case 9:
            return "\u53f3\u5893\u5ba4\u4e0a\u5c42";
        case 10:
            return "\u53f3\u5893\u5ba4\u4e0b\u5c42";
        case 11:
            return "\u53f3\u5893\u5ba4\u540e\u5385";
        case 12:
            return "\u53f3\u5bc6\u5ba4";
        case 13:
            return "\u4e2d\u5fc3\u8d70\u5eca";
        case 14:
            return "\u4e3b\u5893\u5ba4";
        case 15:
            return "\u5929\u5bab\u5c71\u7cdc";
        case 16:
            return "\u5929\u5bab\u6eb6\u6d1e";
        case 17:
            return "\u5723\u7075\u5bc6\u5ba4";
        case 18:
            return "\u5893\u5ba4\u5c71\u6da7";
        case 19:
            return "\u5de6\u5893\u5ba4\u4e2d\u5c42";
        case 20:
            return "\u60e9\u7f5a\u5bc6\u5ba4";
        default:
            return "\u6d4b\u8bd5";
        }
    }

    /**
     * Fills the working record from the live world: player, the opened chest on level 19, level,
     * the sound flag on level 2, volume, actors, flags, inventory, play time, visited places, and
     * per-level object and enemy snapshots. It writes only into saveRecord; the callers then copy
     * it to a slot and save that slot.
     */
    protected final void saveGame()
    {
        saveRecord.writePlayer((GameFlags)world.getActor(0));
        switch(level)
        {
        case 19:
            Chest chest;
            // On level 19, actor 1 is cast to Chest, and it is written only once it has been
            // opened.
            if((chest = (Chest)world.getActor(1)).opened)
                saveRecord.writeChest(chest);
            break;

        default:
            break;
        }
        // Key (1, 1) holds the level. loadSaveSlots treats a value of 0 or more as an occupied
        // slot, and state 22 reads it back as the level to start.
        saveRecord.setValue(1, 1, level);
        if(level == 2)
            saveRecord.setValue(2, 1, soundOn ? 1 : 0);
        saveRecord.setValue(3, 1, volume);
        saveRecord.writeActors(level, world.actors);
        saveRecord.writeActorFlags(level, world.actorFlags);
        saveRecord.writeInventory(world.inventory.items);
        int[] time = {0, 0};
        // Adds the seconds since sessionStart and restarts the clock. With playedSeconds at 5430,
        // time becomes {1, 30}, that is 5430 / 3600 hours and 90 % 60 minutes; the leftover 30
        // seconds are not stored.
        playedSeconds += System.currentTimeMillis() / 1000L - sessionStart;
        recordStartTime();
        time[0] = (int) (playedSeconds / 60L / 60L);
        time[1] = (int) (playedSeconds / 60L % 60L);
        saveRecord.writePlayTime(time);
        saveRecord.setVisited(levelUnlocked);
        // objectData holds up to 30 entries of 3 ints and enemyData up to 2 entries. i1 and j1
        // count the ints used in each.
        int objectData[] = new int[90];
        int enemyData[] = new int[6];
        int i1 = 0;
        int j1 = 0;
        for(int k1 = 0; k1 < world.actors.length; k1++)
        {
            Actor x;
            if((x = world.getActor(k1)) != null)
            {
                // Types 43, 44 and 58 are recorded on every level; types 33 and 22 only on levels
                // 1, 3, 5, 8, 9, 16 and 19.
                if(x.type == 43 || x.type == 44 || x.type == 58 || (level == 16 || level == 19 || level == 8 || level == 5 || level == 3 || level == 9 || level == 1) && (x.type == 33 || x.type == 22))
                {
                    objectData[i1] = x.id;
                    objectData[i1 + 1] = x.state;
                    // >> is arithmetic, so this keeps the top four bits of flags with the sign
                    // extended: a flags value with bit 31 set gives a negative number.
                    objectData[i1 + 2] = x.flags >> 28;
                    i1 += 3;
                }
                if(x.type == 24)
                {
                    enemyData[j1] = x.id;
                    // Shifting by 10 stores each position divided by 1024, rounded toward negative
                    // infinity.
                    enemyData[j1 + 1] = x.x >> 10;
                    enemyData[j1 + 2] = x.y >> 10;
                    j1 += 3;
                }
            }
        }

        // A snapshot is written only when at least one actor matched, so an all-zero array is
        // never passed on.
        if(i1 > 0)
            saveRecord.writeObjectStates(level, objectData);
        if(j1 > 0)
            saveRecord.writeEnemyPositions(level, enemyData);
    }

    /**
     * Assigns every data field of src to dest, one field at a time. Loading a slot uses it with
     * saveRecord as dest; saving uses it with the slot as dest.
     */
    private void copyRecord(SaveRecord dest, SaveRecord src)
    {
        dest.header = src.header;
        dest.playerData = src.playerData;
        dest.chestData = src.chestData;
        dest.progress = src.progress;
        dest.timeData = src.timeData;
        dest.actorData = src.actorData;
        dest.actorStates = src.actorStates;
        dest.inventoryData = src.inventoryData;
        dest.objectData = src.objectData;
        dest.enemyData = src.enemyData;
        dest.visitedData = src.visitedData;
    }

    // 显示“游戏记录成功”提示
    private void startNewGame()
    {
        // Starts the success message of state 24. autoSaving stays on for the 11 frames
        // autoSaveTimer takes to pass 0, under a type 3 curtain started by the reset-then-start
        // order that startCurtain needs.
        autoSaving = true;
        autoSaveTimer = 10;
        resetCurtain();
        startCurtain(3, 2, -15, 0);
    }

    /**
     * Draws the curtain one step further and, once it is fully open, three prompt strings inside
     * it. The caller must keep calling it every frame for the curtain to move.
     */
    public final void paintQuitPrompt(Graphics g)
    {
        drawCurtain(g);
        g.setClip(0, 0, 240, 320);
        if(curtainActive && curtainFinished)
        {
            Painter.drawOutlinedString(g, "\u662f\u5426\u8981\u9000\u51fa", 120, 130, 0, GameConfig.textColor, 17);
            Painter.drawOutlinedString(g, "\u662f", 32, 190, 0, GameConfig.textColor, 36);
            Painter.drawOutlinedString(g, "\u5426", 208, 190, 0, GameConfig.textColor, 40);
        }
    }

    /**
     * Handles the left key for the states that react to it and clears pending keys afterwards.
     * Every other state ignores it.
     */
    public final void onLeftKey()
    {
        switch(state)
        {
        case 5:
            // While isBusy reports the world as busy, the key is dropped.
            if(isBusy())
            {
                canvas.clearKeys();
                return;
            }
            // Assigns state directly, so phase and the player's input are not reset the way
            // changeState(18) would reset them. The curtain is opened here instead.
            state = 18;
            shopIndex = 0;
            resetCurtain();
            startCurtain(3, 2, -15, 0);
            canvas.clearKeys();
            if(soundPlayer != null)
            {
                soundPlayer.stop();
                return;
            }
            break;

        // Accepting the save prompt of state 26 opens the save slots. Font 43 and the overlay are
        // made ready first, because the slot panel draws them.
        case 26:
            state = 24;
            if(BitmapFont.get(43) == null)
                BitmapFont.load(43, 1);
            if(overlayEffect == null)
                overlayEffect = BitmapFont.get(43);
            loadSaveSlots();
            canvas.clearKeys();
            return;

        // The sub-scene receives keys only while it is running (step 1), not during creation,
        // outro or disposal.
        case 30:
            if(subSceneStep == 1)
                subScene.onLeftSoftKey();
            canvas.clearKeys();
            return;

        // From the confirm prompt of state 37, the left key goes straight to the main menu; from
        // state 41 it goes to the exit screen 40.
        case 37:
            changeState(2);
            canvas.clearKeys();
            return;

        case 41:
            changeState(40);
            canvas.clearKeys();
            break;

        default:
            break;
        }
    }

    /**
     * Handles the right key for the states that react to it. Apart from opening the in-game menu
     * from play, each branch leaves a prompt or screen.
     */
    public final void onRightKey()
    {
        switch(state)
        {
        case 5:
            if(isBusy())
            {
                canvas.clearKeys();
                return;
            }
            // During play, the right key opens the in-game menu through returnToMenu, unless the
            // world is busy.
            returnToMenu();
            return;

        case 24:
            // Leaving the save screen cancels any success message still showing and returns to
            // play.
            autoSaving = false;
            autoSaveTimer = 0;
            changeState(5);
            canvas.clearKeys();
            return;

        case 26:
            // Closing the curtain here is enough: once it is fully closed, render for states 26,
            // 37 and 41 moves on by itself.
            hideCurtain();
            canvas.clearKeys();
            return;

        case 30:
            if(subSceneStep == 1)
                subScene.onRightSoftKey();
            canvas.clearKeys();
            return;

        case 37:
            hideCurtain();
            canvas.clearKeys();
            return;

        case 41:
            hideCurtain();
            canvas.clearKeys();
            break;

        default:
            break;
        }
    }

    /**
     * Starts the boot preload of state 1 from tick 0.
     */
    public final void resetToStart()
    {
        state = 1;
        tick = 0;
    }

    /**
     * Opens the four record stores and reads the menu labels from /res/config.txt. Each list
     * section gives its count as the first value, followed by that many labels.
     */
    public final void loadResources() {
        saveRecord = SaveRecord.open("Rm000p", 4);
        saveRecord1 = SaveRecord.open("Rm001p", 4);
        saveRecord2 = SaveRecord.open("Rm002p", 4);
        saveRecord3 = SaveRecord.open("Rm003p", 4);
        ConfigReader reader = new ConfigReader();
        reader.load("/res/config.txt");
        ConfigSection section = reader.getSection("main_menu");
        String[] values = section.getValues();
        int count = Integer.parseInt(values[0]);
        mainMenuItems = new String[count];
        for (int i = 0; i < count; i++) {
            mainMenuItems[i] = values[i + 1];
        }
        section = reader.getSection("sound");
        // The sound section is read, but its values are not kept.
        section.getValues();
        section = reader.getSection("small_menu");
        values = section.getValues();
        count = Integer.parseInt(values[0]);
        smallMenuItems = new String[count];
        for (int i = 0; i < count; i++) {
            smallMenuItems[i] = values[i + 1];
        }
        System.gc();
    }

    /**
     * Enters the loading state 4 from tick 0 and notes whether level equals Stage.currentLevel.
     */
    public final void startLevel()
    {
        sameLevel = level == Stage.currentLevel;
        tick = 0;
        changeState(4);
    }

    /**
     * Runs one frame: draws the current state's screen and handles its keys, changing state where
     * needed. Any exception thrown inside a state moves to state 29, which shows the exception
     * text.
     */
    public final void render(Graphics g) {
        frameCounter++;
        System.out.println("_state ==== " + state);
        try {
            switch(state) {
            case 0:
                canvas.paintLoading(g);
                break;

            case 1:
                Painter.fillRect(g, 0, 0, 240, 320, 0);
                // Stage.preload gets an increasing tick and returns true when it is done. Only
                // then are the glyph width and frame sets 37 and 40 loaded and boot screen 36
                // entered.
                if(Stage.preload(tick++)) {
                    canvas.clearKeys();
                    charWidth = g.getFont().substringWidth("\u725b", 0, 1);
                    BitmapFont.load(37, 1);
                    BitmapFont.load(40, 1);
                    bitmapFont = BitmapFont.get(37);
                    logoSprite = BitmapFont.get(40);
                    changeState(36);
                    blinkCounter = 0;
                }
                break;

            case 2:
            {
                Painter.fillRect(g, 0, 0, 240, 320, 0);
                // - binds tighter than >>, so 320 - h >> 1 is (320 - h) / 2, which centres the
                // logo vertically.
                drawIntroBackground(g, true, 320 - logoSprite.getFrameHeight(0) >> 1);
                drawBlinkingArrow(g, 310 - canvas.fontHeight / 2 - 9, charWidth << 2, 3);
                g.setClip(0, 0, 240, 320);
                if(mainMenuIndex == 2)
                    Painter.drawOutlinedString(g, mainMenuItems[mainMenuIndex], 120, 310 - canvas.fontHeight, grayColor, blueColor, 17);
                else
                    Painter.drawOutlinedString(g, mainMenuItems[mainMenuIndex], 120, 310 - canvas.fontHeight, grayColor, greenColor, 17);
                int n = mainMenuItems.length - 1;
                int k1 = canvas.getKeyPressed();
                // Keys 1 and 2 move the selection with wraparound: key 1 on entry 0 reaches -1 and
                // wraps to n, key 2 on entry n reaches n + 1 and wraps to 0. The early return ends
                // the frame.
                if(k1 == 1) {
                    if (mainMenuIndex >= 0) {
                        mainMenuIndex--;
                    }
                    if (mainMenuIndex < 0) {
                        mainMenuIndex = n;
                        return;
                    }
                    break;
                }
                if(k1 == 2) {
                    if (mainMenuIndex <= n) {
                        mainMenuIndex++;
                    }
                    if (mainMenuIndex > n) {
                        mainMenuIndex = 0;
                        return;
                    }
                    break;
                }
                // Only key codes 16 and 262144 confirm an entry; any other key ends the frame
                // here.
                if(k1 != 16 && k1 != 262144)
                    break;
                canvas.clearKeys();
                // Every screen opened from the main menu comes back to state 2 through
                // returnState.
                returnState = 2;
                switch(mainMenuIndex)
                {
                // A new game plays track 0 once and starts the intro of state 31. The play clock
                // is zeroed here and started when the story scroll ends.
                case 0:
                    state = 31;
                    soundPlayer.stop();
                    soundPlayer.play(0, 1);
                    if(BitmapFont.get(43) == null)
                        BitmapFont.load(43, 1);
                    if(overlayEffect == null)
                        overlayEffect = BitmapFont.get(43);
                    introPhase = 0;
                    sessionStart = 0L;
                    playedSeconds = 0L;
                    return;

                // Loading enters slot list 22 directly, with refreshed labels and the cursor on
                // slot 0.
                case 1:
                    state = 22;
                    if(BitmapFont.get(43) == null)
                        BitmapFont.load(43, 1);
                    if(overlayEffect == null)
                        overlayEffect = BitmapFont.get(43);
                    loadSaveSlots();
                    saveSlotIndex = 0;
                    return;

                case 2:
                    openWebsite();
                    return;

                // changeState runs so that phase is 0 and the sound options lay themselves out on
                // their first frame.
                case 3:
                    changeState(27);
                    if(BitmapFont.get(43) == null)
                        BitmapFont.load(43, 1);
                    if(overlayEffect == null)
                    {
                        overlayEffect = BitmapFont.get(43);
                        return;
                    }
                    break;

                // Text block 0 goes to state 10 and text block 1 to state 11. loadText also fills
                // returnValues, which the paging code reads.
                case 4:
                    helpText = ResourceLoader.loadText("/res/string.bin", 0, returnValues);
                    textOffset = 0;
                    state = 10;
                    pageTitle = "\u6e38\u620f\u5e2e\u52a9";
                    if(BitmapFont.get(43) == null)
                        BitmapFont.load(43, 1);
                    if(overlayEffect == null)
                    {
                        overlayEffect = BitmapFont.get(43);
                        return;
                    }
                    break;

                case 5:
                    helpText = ResourceLoader.loadText("/res/string.bin", 1, returnValues);
                    textOffset = 0;
                    state = 11;
                    pageTitle = "\u6e38\u620f\u5173\u4e8e";
                    if(BitmapFont.get(43) == null)
                        BitmapFont.load(43, 1);
                    if(overlayEffect == null)
                    {
                        overlayEffect = BitmapFont.get(43);
                        return;
                    }
                    break;

                case 6:
                    changeState(28);
                    break;

                default:
                    break;
                }
                break;
            }

            case 3:
            {
                // The world is painted without update, so play stays frozen underneath the in-game
                // menu.
                world.paint(g);
                drawCurtain(g);
                if(curtainFinished && curtainActive) {
                    drawBlinkingArrow(g, 151, charWidth * 3, 3);
                    g.setClip(0, 0, 240, 320);
                    Painter.drawOutlinedString(g, smallMenuItems[smallMenuIndex], 120, 160 - canvas.fontHeight / 2, 0, GameConfig.textColor, 17);
                }
                switch (canvas.getKeyPressed()) {
                case 1:
                    if (smallMenuIndex >= 0)
                        smallMenuIndex--;
                    if (smallMenuIndex < 0)
                        smallMenuIndex = smallMenuItems.length - 1;
                    break;
                case 2:
                    if (smallMenuIndex <= smallMenuItems.length - 1)
                        smallMenuIndex++;
                    if (smallMenuIndex > smallMenuItems.length - 1)
                        smallMenuIndex = 0;
                    break;
                case 16:
                case 262144:
                    canvas.clearKeys();
                    // Screens opened from this menu come back to state 3 through returnState.
                    returnState = 3;
                    switch (smallMenuIndex) {
                    case 0:
                        changeState(27);
                        break;
                    case 1:
                        helpText = ResourceLoader.loadText("/res/string.bin", 0, returnValues);
                        textOffset = 0;
                        state = 10;
                        pageTitle = "\u6e38\u620f\u5e2e\u52a9";
                        mainMenuIndex = 0;
                        break;
                    case 2:
                        changeState(37);
                        break;
                    case 3:
                        changeState(41);
                        break;
                    // Entry 4 and key 524288 both close the curtain and resume the canvas; play
                    // returns only once the curtain has finished closing.
                    case 4:
                        if(curtainFinished && curtainActive)
                            hideCurtain();
                        canvas.resumeGame();
                        break;
                    default:
                        break;
                    }
                    break;
                case 524288:
                    canvas.clearKeys();
                    if(curtainFinished && curtainActive)
                        hideCurtain();
                    canvas.resumeGame();
                    break;
                default:
                    break;
                }
                // Once the curtain is fully closed, play resumes in state 5 and the level's music
                // restarts, looping (-1).
                if(curtainFinished && !curtainActive)
                {
                    changeState(5);
                    soundPlayer.stop();
                    soundPlayer.play(world.levelInfo.musicId, -1);
                }
                break;
            }

            case 4:
            {
                switch(phase) {
                case 0:
                    // One-time layout: loadBarY = (320 - 34) >> 1 = 143 and loadBarX = (240 - 160)
                    // >> 1 = 40, with 160 / 3 = 53 dots and a colour step of 194 / 53 = 3.
                    loadBarHeight = 34;
                    loadBarY = 320 - loadBarHeight >> 1;
                    loadBarWidth = 160;
                    loadBarX = 240 - loadBarWidth >> 1;
                    loadBarDots = loadBarWidth / 3;
                    loadBarColorStep = 194 / loadBarDots;
                    phase++;
                    break;

                case 1:
                    textBuffer.delete(0, textBuffer.length());
                    Painter.fillRect(g, 0, 0, 240, 320, 0);
                    g.setColor(8694783);
                    g.drawString(textBuffer.append("\uff0d").append(getLocationName(level)).append("\uff0d").toString(), 120, loadBarY - 10, 33);
                    drawPanel(g, 120, loadBarY, 240, loadBarHeight, 41, false, false);
                    // Dot i appears once i <= tick * 53 / 67, so all 53 dots show by tick 67. The
                    // green part runs 61 + 3i, reaching 217 on the last dot, which is below the
                    // 254 cap.
                    for(int i = 0; i < loadBarDots && i <= tick * loadBarDots / 67; i++) {
                        cyanLevel = 61 + i * loadBarColorStep > 254 ? 254 : 61 + i * loadBarColorStep;
                        g.setColor(48, cyanLevel, 233);
                        g.fillRect(loadBarX + i * 3, 158, 2, 3);
                    }
                    break;

                default:
                    break;
                }
                sameLevel = false;
                // Any world still held is released and dropped before the loader runs.
                if(world != null) {
                    world.release();
                    world = null;
                }
                if(sameLevel) {
                    if(tick == 67) {
                        world.prepare(g);
                        changeState(5);
                        canvas.refresh();
                    }
                } else if(tick == 0) {
                    if(world != null)
                        world.release();
                } else if(Stage.loadLevel(this, level, tick - 1)) {
                    // Stage.loadLevel gets the step index tick - 1 and returns true once the level
                    // is ready. The new stage is then prepared with this Graphics, play starts in
                    // state 5, and stale keys are cleared.
                    world = Stage.getInstance();
                    world.prepare(g);
                    changeState(5);
                    canvas.refresh();
                    canvas.clearKeys();
                }
                tick++;
                break;
            }

            case 5:
                // Play runs the world's update and paint once per frame.
                world.update();
                world.paint(g);
                break;

            case 6:
                state = 6;
                break;

            case 7:
                state = 7;
                break;

            case 8:
            {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // Image 10 is loaded by showGameOver. Every exit from this screen sets it back to
                // null.
                g.drawImage(GameCanvas.images[10], 0, 30 + bitmapFont.getFrameHeight(41) - 2, 20);
                drawPanel(g, 120, 30, 240, 148, 41, false, false);
                g.setColor(8694783);
                g.drawString("\u6e38\u620f\u7ed3\u675f\uff0c\u662f\u5426\u7ee7\u7eed\u63a2\u7d22\uff1f", 120, 240, 33);
                g.setColor(16745726);
                // Java division truncates toward zero, so counter values -1 to -9 still show 0.
                // The test below fires when the counter reaches -10, 109 frames after it was set
                // to 99.
                g.drawString(Integer.toString(shutdownCountdown / 10), 120, 240 + canvas.fontHeight, 17);
                drawSideArrows(g, true, 4);
                drawSideArrows(g, false, 4);
                switch(canvas.getKeyPressed())
                {
                // Key 262144 opens the load slots; key 524288 returns to the main menu.
                case 262144:
                    state = 22;
                    GameCanvas.images[10] = null;
                    loadSaveSlots();
                    saveSlotIndex = 0;
                    canvas.clearKeys();
                    break;

                case 524288:
                    changeState(2);
                    GameCanvas.images[10] = null;
                    if(BitmapFont.get(43) == null)
                        BitmapFont.load(43, 1);
                    if(overlayEffect == null)
                        overlayEffect = BitmapFont.get(43);
                    canvas.clearKeys();
                    break;

                default:
                    break;
                }
                shutdownCountdown--;
                if(shutdownCountdown / 10 < 0)
                {
                    GameCanvas.images[10] = null;
                    changeState(2);
                    shutdownCountdown = 99;
                }
                break;
            }

            case 10:
            case 11:
            {
                drawTitleBar(g, pageTitle, true, canvas.fontHeight << 1, false);
                // Paging appears only when returnValues[0] exceeds the step returnValues[1]. With
                // 250 and 100, an offset of 200 gives page 200 / 100 + 1 = 3 of 1 + 250 / 100 = 3.
                if(returnValues[0] > returnValues[1])
                {
                    int page = textOffset / returnValues[1] + 1;
                    int pages = 1 + returnValues[0] / returnValues[1];
                    StringBuffer stringbuffer = new StringBuffer().append(page).append("/").append(pages);
                    updateBlink();
                    // The arrows on either side of the page number are hidden on the first and
                    // last page. arrowOffset makes them bob.
                    if(page != 1)
                        drawBitmapText(g, (240 - g.getFont().stringWidth(stringbuffer.toString()) >> 1) - arrowOffset, 320 - canvas.fontHeight - (canvas.fontHeight << 1) / 3, 38, true);
                    if(page != pages)
                        drawBitmapText(g, (244 + g.getFont().stringWidth(stringbuffer.toString()) >> 1) + arrowOffset, 320 - canvas.fontHeight - (canvas.fontHeight << 1) / 3, 38, false);
                    g.setColor(8694783);
                    g.drawString(stringbuffer.toString(), 120, 320 - canvas.fontHeight, 33);
                }
                drawSideArrows(g, false, 4);
                g.setColor(7923455);
                // A true result from drawPagedText stops key 2 from moving textOffset forward.
                boolean flag = Painter.drawPagedText(g, helpText, textOffset, returnValues[1], 120, returnValues[3], returnValues[4], 17);
                int i4;
                if((i4 = canvas.getKeyPressed()) == 2)
                {
                    if(!flag)
                        textOffset += returnValues[1];
                    canvas.clearKeys();
                    return;
                }
                if(i4 == 1)
                {
                    if(textOffset > 0)
                        textOffset -= returnValues[1];
                    canvas.clearKeys();
                    return;
                }
                // Key 524288 returns to the opening menu and releases the text.
                if(i4 == 524288)
                {
                    textOffset = 0;
                    changeState(returnState);
                    helpText = null;
                    canvas.clearKeys();
                }
                break;
            }

            case 12:
            case 13:
                break;

            case 14:
            {
                Painter.fillRect(g, 0, 0, 240, 320, 0);
                switch(phase)
                {
                case 0:
                    // Phase 0 sets the volume step to 3 and opens a type 3 curtain. The prompt
                    // waits in phase 1.
                    volumeLevel = 3;
                    hideCurtain();
                    resetCurtain();
                    startCurtain(3, 3, -10, 855621);
                    phase++;
                    return;

                case 1:
                    drawCurtain(g);
                    if(curtainFinished)
                    {
                        g.setClip(0, 0, 240, 320);
                        g.setColor(8055531);
                        g.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3", 120, 320 - canvas.fontHeight >> 1, 17);
                        Painter.drawOutlinedString(g, "\u662f", 0, 320, 12704, 56319, 36);
                        Painter.drawOutlinedString(g, "\u5426", 240, 320, 12704, 56319, 40);
                    }
                    switch(canvas.getKeyPressed())
                    {
                    // Both answers go on to boot screen 36. Key 262144 sets volume 70; key 524288
                    // sets volume 0 and shows the bars as off.
                    case 262144:
                        soundPlayer.setVolume(70);
                        soundPlayer.applyVolume();
                        changeState(36);
                        break;

                    case 524288:
                        changeState(36);
                        soundPlayer.setVolume(0);
                        volumeLevel = -1;
                        break;

                    default:
                        break;
                    }
                    canvas.clearKeys();
                    break;

                default:
                    break;
                }
                break;
            }

            case 15:
            {
                Painter.drawSoftKeyScreen(g, 0, 0, 240, 320, "\u662f", "\u5426");
                g.setColor(255);
                g.drawString("\u662f\u5426\u6e05\u7a7a\u5b58\u6863?", 120, 160, 17);
                int key = canvas.getKeyPressed();
                // Key 262144 starts loading the current level; key 524288 returns to the main
                // menu.
                if(key == 262144)
                {
                    startLevel();
                    return;
                }
                if(key == 524288)
                {
                    changeState(2);
                    canvas.clearKeys();
                }
                break;
            }

            case 16:
            {
                Painter.fillRect(g, 0, 0, 240, 320, 0);
                drawCurtain(g);
                if(curtainActive && curtainFinished)
                {
                    drawBlinkingArrow(g, 151, 40, 3);
                    g.setClip(0, 0, 240, 320);
                    Painter.drawOutlinedString(g, new StringBuffer().append("Level ").append(level).append(" ").toString(), 120, 160 - canvas.fontHeight / 2, 0, 16777215, 17);
                }
                // Confirming closes the curtain. Once it is closed, level 0 starts from a cleared
                // working record, as a new game does, and any other level keeps the record.
                if(!curtainActive && curtainFinished)
                {
                    if (level == 0) {
                        saveRecord.clear();
                    }
                    startLevel();
                }
                switch(canvas.getKeyPressed()) {
                case 1:
                    // Keys 1 and 2 pick a level from 0 to 21 while the curtain is shown.
                    if (level > 0) {
                        level--;
                        return;
                    }
                    break;
                case 2:
                    if (level < 21) {
                        level++;
                        return;
                    }
                    break;
                case 16:
                    if(curtainActive && curtainFinished)
                        hideCurtain();
                    break;
                default:
                    break;
                }
                break;
            }

            case 17:
            {
                Painter.fillRect(g, 0, 0, 240, 320, 0);
                g.drawImage(GameCanvas.images[4], 0, 0, 20);
                g.setClip(0, 0, 240, 320);
                // The hint is drawn on frames where blinkCounter % 10 is at least 6.
                if(blinkCounter++ % 10 >= 6)
                    Painter.drawShadowString(g, "\u63095\u952e\u7ee7\u7eed", 120, 310 - charWidth, hintShadowColor, hintTextColor, 17);
                boolean start = false;
                switch(canvas.getKeyPressed())
                {
                case 16:
                    start = true;
                    break;
                default:
                    break;
                }
                // Key 16 drops image 4 and passes through states 32 and 33, one frame each, to the
                // main menu.
                if(start)
                {
                    GameCanvas.images[4] = null;
                    state = 32;
                    canvas.clearKeys();
                }
                break;
            }

            case 18:
            {
                world.paint(g);
                drawCurtain(g);
                if(curtainFinished && curtainActive)
                {
                    drawBlinkingArrow(g, 151, charWidth * 3, 3);
                    g.setClip(0, 0, 240, 320);
                    switch(shopIndex)
                    {
                    // Entry 1 is drawn in a dimmer colour while GameFlags.shopUnlocked is false,
                    // and confirming it then does nothing.
                    case 1:
                        if(!GameFlags.shopUnlocked)
                        {
                            Painter.drawOutlinedString(g, shopMenuItems[shopIndex], 120, 160 - canvas.fontHeight / 2, 0, 9474192, 17);
                            break;
                        }
                        Painter.drawOutlinedString(g, shopMenuItems[shopIndex], 120, 160 - canvas.fontHeight / 2, 0, GameConfig.textColor, 17);
                        break;

                    case 2:
                        // Highlighting the map entry sets the blink counter to 0, so the current
                        // place starts in its visible half.
                        pulseCounter = 0;
                        Painter.drawOutlinedString(g, shopMenuItems[shopIndex], 120, 160 - canvas.fontHeight / 2, 0, GameConfig.textColor, 17);
                        break;

                    default:
                        Painter.drawOutlinedString(g, shopMenuItems[shopIndex], 120, 160 - canvas.fontHeight / 2, 0, GameConfig.textColor, 17);
                        break;
                    }
                }
                if(curtainFinished && !curtainActive)
                {
                    changeState(5);
                    soundPlayer.stop();
                    soundPlayer.play(world.levelInfo.musicId, -1);
                }
                switch(canvas.getKeyCurrent())
                {
                case 1:
                    shopIndex--;
                    if(shopIndex < 0)
                        shopIndex = 3;
                    canvas.clearKeys();
                    return;

                case 2:
                    shopIndex++;
                    if(shopIndex > 3)
                        shopIndex = 0;
                    canvas.clearKeys();
                    return;

                case 16:
                case 262144:
                    switch(shopIndex)
                    {
                    case 0:
                        changeState(19);
                        break;

                    case 1:
                        if(GameFlags.shopUnlocked)
                            changeState(20);
                        break;

                    // Image 9 is loaded once and centred: a 200 x 240 map sits at ((240 - 200) /
                    // 2, (320 - 240) / 2) = (20, 40).
                    case 2:
                        changeState(21);
                        if(GameCanvas.images[9] == null)
                            GameCanvas.images[9] = ResourceLoader.loadImage("/res/img.bin", 9);
                        if(BitmapFont.get(43) == null)
                            BitmapFont.load(43, 1);
                        if(overlayEffect == null)
                            overlayEffect = BitmapFont.get(43);
                        mapOffsetX = (240 - GameCanvas.images[9].getWidth()) / 2;
                        mapOffsetY = (320 - GameCanvas.images[9].getHeight()) / 2;
                        break;

                    // Entry 3 and key 524288 close the curtain; play resumes when it has closed.
                    case 3:
                        if(curtainFinished && curtainActive)
                            hideCurtain();
                        break;

                    default:
                        break;
                    }
                    canvas.clearKeys();
                    return;

                case 524288:
                    if(curtainFinished && curtainActive)
                        hideCurtain();
                    canvas.clearKeys();
                    break;

                default:
                    break;
                }
                break;
            }

            case 19:
            {
                if(BitmapFont.get(43) == null)
                    BitmapFont.load(43, 1);
                if(overlayEffect == null)
                    overlayEffect = BitmapFont.get(43);
                switch(phase)
                {
                case 0:
                    // itemCount is one more than LevelCatalog.lastItemIndex, so a value of -1
                    // gives the empty-list message below.
                    itemCount = LevelCatalog.lastItemIndex + 1;
                    listTop = 37;
                    panelOffset = 30;
                    bottomMargin = canvas.fontHeight << 1;
                    iconY = 160 + panelOffset + 30;
                    itemRowHeight = 18;
                    cursorIndex = 0;
                    listX = 20;
                    scrollTop = 0;
                    descPhase = 0;
                    listStartY = canvas.fontHeight + 10 + listTop;
                    listHeight = 160 + panelOffset - (canvas.fontHeight + 10) - listTop;
                    // With a font height of 16: listStartY = 63, listHeight = 190 - 26 - 37 = 127,
                    // and visibleCount = 127 / 34 + 1 = 4.
                    visibleCount = listHeight / (canvas.fontHeight + itemRowHeight) + 1;
                    if(visibleCount > itemCount)
                        visibleCount = itemCount;
                    phase++;
                    return;

                case 1:
                    g.setClip(0, 0, 240, 320);
                    Painter.fillRect(g, 0, 0, 240, 320, 0);
                    drawTitleBar(g, "\u7269\u54c1\u8bf4\u660e", true, bottomMargin, true);
                    drawSeparator(g, 120, 160 + panelOffset, 41, false);
                    if(itemCount > 0)
                    {
                        // Rows scrollTop to scrollTop + visibleCount - 1 are drawn, each spaced
                        // fontHeight + 18 apart. The value in column 0 of each inventory row picks
                        // its name.
                        for(int row = scrollTop; row < scrollTop + visibleCount; row++)
                        {
                            if(row == cursorIndex)
                            {
                                g.setColor(7416412);
                                g.fillRect(listX - 2, listStartY + (row - scrollTop) * (itemRowHeight + canvas.fontHeight) - canvas.fontHeight, 240 - (listX - 2) - 18, canvas.fontHeight + 2);
                            }
                            g.setColor(8055531);
                            g.drawString(world.inventory.names[world.inventory.items[row][0]], 120, listStartY + (row - scrollTop) * (itemRowHeight + canvas.fontHeight), 33);
                        }
                        // The scrollbar shows only when there are more items than visible rows, so
                        // itemCount - 1 is at least 1 in the thumb division. The thumb goes from
                        // the top at cursor 0 to 14 pixels above the bar's end at the last item.
                        if(visibleCount < itemCount)
                        {
                            g.setColor(1066861);
                            g.fillRect(230, listStartY - canvas.fontHeight, 4, listHeight);
                            g.setColor(0);
                            g.fillRect(231, listStartY - canvas.fontHeight + 3, 2, listHeight - 6);
                            g.setColor(2590134);
                            g.fillRect(230, listStartY - canvas.fontHeight + 3 + (listHeight - 6 - 8) * cursorIndex / (itemCount - 1), 4, 8);
                            g.setColor(3983103);
                            g.fillRect(231, listStartY - canvas.fontHeight + 3 + (listHeight - 8 - 6) * cursorIndex / (itemCount - 1), 2, 8);
                        }
                        // Frame 1 is the icon box. The item's icon frame is centred across it by
                        // half the difference of their widths.
                        bitmapFont.drawFrame(g, listX, iconY, 1);
                        bitmapFont.drawFrame(g, listX + (bitmapFont.getFrameWidth(1) - bitmapFont.getFrameWidth(world.getItemManager().getIconFrame(world.inventory.items[cursorIndex][0]))) / 2, iconY + 6, world.getItemManager().getIconFrame(world.inventory.items[cursorIndex][0]));
                        g.setClip(0, 0, 240, 320);
                        drawWrappedText(g, world.inventory.items[cursorIndex][0]);
                    } else
                    {
                        g.setClip(0, 0, 240, 320);
                        g.setColor(8055531);
                        g.drawString("\u6682\u65f6\u6ca1\u6709\u7269\u54c1\uff01", 120, iconY + 3, 17);
                    }
                    drawSideArrows(g, false, 4);
                    switch(canvas.getKeyPressed())
                    {
                    // The list scrolls only away from its ends. With 6 items and 4 rows, pressing
                    // key 8 from 0 moves scrollTop to 1 and then 2 at cursors 2 and 3, so the last
                    // row stays visible when the cursor reaches 5.
                    case 4:
                        if(cursorIndex > 1 && cursorIndex <= itemCount - 3 && scrollTop > 0)
                            scrollTop--;
                        cursorIndex--;
                        if(cursorIndex < 0)
                        {
                            cursorIndex = 0;
                            break;
                        }
                        // descPhase goes back to 0 only when the cursor really moved, so the
                        // description is wrapped again for the new item.
                        descPhase = 0;
                        break;

                    case 8:
                        if(cursorIndex >= 1 && cursorIndex < itemCount - 2 && scrollTop < itemCount - visibleCount)
                            scrollTop++;
                        cursorIndex++;
                        if(cursorIndex > itemCount - 1)
                        {
                            cursorIndex = itemCount - 1;
                            break;
                        }
                        descPhase = 0;
                        break;

                    case 524288:
                        changeState(18);
                        break;

                    default:
                        break;
                    }
                    canvas.clearKeys();
                    canvas.refresh();
                    break;

                default:
                    break;
                }
                break;
            }

            case 20:
            {
                if(BitmapFont.get(43) == null)
                    BitmapFont.load(43, 1);
                if(overlayEffect == null)
                    overlayEffect = BitmapFont.get(43);
                switch(phase)
                {
                case 0:
                    // The six offers are built once and kept. Names come from inventory entries 0
                    // and 17 to 21; prices are 30, except the last at 300.
                    if(shopItems == null)
                    {
                        shopItems = new String[6][2];
                        for(int i7 = 0; i7 < shopItems.length; i7++) {
                            switch(i7) {
                            case 0:
                                shopItems[i7][0] = world.inventory.getName(0);
                                shopItems[i7][1] = "30";
                                break;

                            case 1:
                                shopItems[i7][0] = world.inventory.getName(17);
                                shopItems[i7][1] = "30";
                                break;

                            case 2:
                                shopItems[i7][0] = world.inventory.getName(18);
                                shopItems[i7][1] = "30";
                                break;

                            case 3:
                                shopItems[i7][0] = world.inventory.getName(19);
                                shopItems[i7][1] = "30";
                                break;

                            case 4:
                                shopItems[i7][0] = world.inventory.getName(20);
                                shopItems[i7][1] = "30";
                                break;

                            case 5:
                                shopItems[i7][0] = world.inventory.getName(21);
                                shopItems[i7][1] = "300";
                                break;

                            default:
                                break;
                            }
                        }
                    }
                    // Every entry into the trade screen puts the cursor, the scroll and the dialog
                    // back to their starting values.
                    showDialog = false;
                    listTop = 37;
                    panelOffset = 30;
                    bottomMargin = canvas.fontHeight << 1;
                    iconY = 160 + panelOffset + 30;
                    itemRowHeight = 18;
                    cursorIndex = 0;
                    listX = 20;
                    scrollTop = 0;
                    descPhase = 0;
                    canDecrease = false;
                    canIncrease = true;
                    listStartY = canvas.fontHeight + 10 + listTop;
                    listHeight = 160 + panelOffset - (canvas.fontHeight + 10) - listTop;
                    visibleCount = listHeight / (canvas.fontHeight + itemRowHeight) + 1;
                    if(visibleCount > shopItems.length)
                        visibleCount = shopItems.length;
                    phase++;
                    return;

                case 1:
                    // The list is drawn whenever the dialog is not fully open, so it stays visible
                    // while the curtain is still moving.
                    if(!isDialogShown())
                    {
                        g.setClip(0, 0, 240, 320);
                        Painter.fillRect(g, 0, 0, 240, 320, 0);
                        drawTitleBar(g, "\u7269\u54c1\u4ea4\u6613", true, bottomMargin, true);
                        drawSeparator(g, 120, 160 + panelOffset, 41, false);
                        for(int row = scrollTop; row < scrollTop + visibleCount; row++)
                        {
                            if(row == cursorIndex)
                            {
                                g.setColor(7416412);
                                g.fillRect(listX - 2, listStartY + (row - scrollTop) * (itemRowHeight + canvas.fontHeight) - canvas.fontHeight, 240 - (listX - 2 << 1), canvas.fontHeight);
                            }
                            g.setColor(8055531);
                            // The last offer is greyed once GameFlags.rareItemBought is set.
                            if(GameFlags.rareItemBought && row == shopItems.length - 1)
                                g.setColor(9474192);
                            else
                                g.setColor(8055531);
                            g.drawString(shopItems[row][0], listX, listStartY + (row - scrollTop) * (itemRowHeight + canvas.fontHeight), 36);
                            g.setColor(16762880);
                            g.drawString(shopItems[row][1], 120, listStartY + (row - scrollTop) * (itemRowHeight + canvas.fontHeight), 33);
                            g.setColor(8055531);
                            g.drawString((new StringBuffer("\u6301\u6709\uff1a")).append(world.inventory.getCount(row)).toString(), 210, listStartY + (row - scrollTop) * (itemRowHeight + canvas.fontHeight), 40);
                        }

                        if(visibleCount < shopItems.length)
                        {
                            g.setColor(1066861);
                            g.fillRect(230, listStartY - canvas.fontHeight, 4, listHeight);
                            g.setColor(0);
                            g.fillRect(231, listStartY - canvas.fontHeight + 3, 2, listHeight - 6);
                            g.setColor(2590134);
                            g.fillRect(230, listStartY - canvas.fontHeight + 3 + (listHeight - 6 - 8) * cursorIndex / (shopItems.length - 1), 4, 8);
                            g.setColor(3983103);
                            g.fillRect(231, listStartY - canvas.fontHeight + 3 + (listHeight - 8 - 6) * cursorIndex / (shopItems.length - 1), 2, 8);
                        }
                        bitmapFont.drawFrame(g, listX, iconY, 1);
                        bitmapFont.drawFrame(g, listX + (bitmapFont.getFrameWidth(1) - bitmapFont.getFrameWidth(world.getItemManager().getShopIconFrame(cursorIndex))) / 2, iconY + 6, world.getItemManager().getShopIconFrame(cursorIndex));
                        g.setClip(0, 0, 240, 320);
                        drawWrappedText(g, cursorIndex);
                        g.setColor(8445283);
                        g.drawString("\u9b42\u9b44\u6570\u91cf", 116, 320 - canvas.fontHeight, 40);
                        g.setColor(16762880);
                        g.drawString(Integer.toString(GameFlags.souls), 124, 320 - canvas.fontHeight, 36);
                        drawSideArrows(g, false, 4);
                        Painter.drawOutlinedString(g, "\u4ea4\u6362", 0, 320, 12704, 56319, 36);
                    }
                    if(showDialog)
                    {
                        switch(tradeState)
                        {
                        // Step 0 resets the dialog through startTrade. It then reports too few
                        // souls for even one item, or a holding of 9 or more, and otherwise lets
                        // the player choose a count.
                        case 0:
                            startTrade();
                            if(GameFlags.souls < Integer.parseInt(shopItems[cursorIndex][1]))
                            {
                                setTradeState(2);
                                break;
                            }
                            if(world.getItemManager().getHeldCount(cursorIndex) >= 9)
                            {
                                setTradeState(3);
                                break;
                            }
                            tradeState = 1;
                            break;

                        case 1:
                            drawCurtain(g);
                            if(curtainFinished)
                            {
                                g.setClip(0, 0, 240, 320);
                                g.setColor(8055531);
                                // Rows sit below the upper curtain edge, which is 160 - dialogStep
                                // * dialogSteps once the curtain is open.
                                g.drawString(shopItems[cursorIndex][0], 60, 160 - dialogStep * dialogSteps + bitmapFont.getFrameHeight(41) + 8, 20);
                                g.drawString("\u9b42\u9b44\uff1a", 68 + g.getFont().stringWidth(shopItems[cursorIndex][0]), 160 - dialogStep * dialogSteps + bitmapFont.getFrameHeight(41) + 8, 20);
                                g.setColor(16762880);
                                g.drawString(shopItems[cursorIndex][1], 68 + g.getFont().stringWidth(shopItems[cursorIndex][0]) + g.getFont().stringWidth("\u9b42\u9b44\uff1a"), 160 - dialogStep * dialogSteps + bitmapFont.getFrameHeight(41) + 8, 20);
                                g.setColor(8694783);
                                g.drawString("\u4ea4\u6362\u6570\u91cf", 60, 160 - dialogStep * dialogSteps + bitmapFont.getFrameHeight(41) + 16 + canvas.fontHeight, 20);
                                g.drawString(Integer.toString(tradeCount), 68 + g.getFont().stringWidth("\u4ea4\u6362\u6570\u91cf") + 20, 160 - dialogStep * dialogSteps + bitmapFont.getFrameHeight(41) + 16 + canvas.fontHeight, 20);
                                g.setColor(8694783);
                                g.drawString("\u603b\u8ba1:", 60, 160 - dialogStep * dialogSteps + bitmapFont.getFrameHeight(41) + 24 + (canvas.fontHeight << 1), 20);
                                g.setColor(16762880);
                                // totalCost comes from the price column and the current count on
                                // every frame; a confirm press charges this value.
                                totalCost = Integer.parseInt(shopItems[cursorIndex][1]) * tradeCount;
                                g.drawString(Integer.toString(totalCost), 68 + g.getFont().stringWidth("\u603b\u8ba1:") + 9, 160 - dialogStep * dialogSteps + bitmapFont.getFrameHeight(41) + 24 + (canvas.fontHeight << 1), 20);
                                updateBlink();
                                if(canDecrease)
                                    drawBitmapText(g, 68 + g.getFont().stringWidth("\u4ea4\u6362\u6570\u91cf") + 20 - arrowOffset, 160 - dialogStep * dialogSteps + bitmapFont.getFrameHeight(41) + 14 + canvas.fontHeight + canvas.fontHeight / 3, 40, true);
                                if(canIncrease)
                                    drawBitmapText(g, 68 + g.getFont().stringWidth("\u4ea4\u6362\u6570\u91cf") + 20 + g.getFont().stringWidth(Integer.toString(tradeCount)) + arrowOffset, 160 - dialogStep * dialogSteps + bitmapFont.getFrameHeight(41) + 14 + canvas.fontHeight + canvas.fontHeight / 3, 40, false);
                            }
                            break;

                        case 2:
                            drawCurtain(g);
                            if(curtainFinished)
                            {
                                g.setClip(0, 0, 240, 320);
                                g.setColor(8055531);
                                g.drawString("\u62b1\u6b49\uff01\u60a8\u7684\u9b42\u9b44\u6570\u4e0d\u8db3\uff01", 120, 160 - dialogStep * dialogSteps + bitmapFont.getFrameHeight(41) + 16 + canvas.fontHeight, 17);
                            }
                            // The post-decrement compares the old value. Starting from 10, the
                            // test first passes on the twelfth frame, when the old value is -1,
                            // and the dialog then closes.
                            if(messageTimer-- < 0)
                            {
                                messageTimer = 0;
                                showDialog = false;
                                tradeState = 0;
                            }
                            break;

                        case 3:
                            drawCurtain(g);
                            if(curtainFinished)
                            {
                                g.setClip(0, 0, 240, 320);
                                g.setColor(8055531);
                                g.drawString("\u62b1\u6b49\uff01\u6240\u6301\u7269\u54c1\u5df2\u8fbe\u4e0a\u9650\uff01", 120, 160 - dialogStep * dialogSteps + bitmapFont.getFrameHeight(41) + 16 + canvas.fontHeight, 17);
                            }
                            if(messageTimer-- < 0)
                            {
                                messageTimer = 0;
                                showDialog = false;
                                tradeState = 0;
                            }
                            break;

                        case 4:
                            drawCurtain(g);
                            if(curtainFinished)
                            {
                                // The shortfall found on confirm shows for 10 open frames, then
                                // the dialog returns to choosing a count.
                                tradeTimer++;
                                g.setClip(0, 0, 240, 320);
                                g.setColor(8055531);
                                g.drawString("\u62b1\u6b49\uff01\u60a8\u7684\u9b42\u9b44\u6570\u4e0d\u8db3\uff01", 120, 160 - dialogStep * dialogSteps + bitmapFont.getFrameHeight(41) + 16 + canvas.fontHeight, 17);
                                if(tradeTimer >= 10)
                                {
                                    tradeState = 1;
                                    tradeTimer = 0;
                                }
                            }
                            break;

                        case 5:
                            drawCurtain(g);
                            if(curtainFinished)
                            {
                                // Success shows for 5 open frames, then the dialog closes.
                                tradeTimer++;
                                g.setClip(0, 0, 240, 320);
                                g.setColor(8055531);
                                g.drawString("\u4ea4\u6362\u6210\u529f\uff01", 120, 160 - dialogStep * dialogSteps + bitmapFont.getFrameHeight(41) + 16 + canvas.fontHeight, 17);
                                if(tradeTimer >= 5)
                                {
                                    tradeState = 0;
                                    showDialog = false;
                                    tradeTimer = 0;
                                }
                            }
                            break;

                        default:
                            break;
                        }
                    }
                    switch(canvas.getKeyPressed())
                    {
                    case 1:
                        // Key 1 lowers the count, never below 1, and only while choosing a count.
                        if(isDialogShown() && tradeState == 1)
                        {
                            canDecrease = true;
                            canIncrease = true;
                            tradeCount--;
                            if(tradeCount <= 1)
                            {
                                tradeCount = 1;
                                canDecrease = false;
                            }
                        }
                        break;

                    case 2:
                        // Key 2 raises the count, except for offer 5, and stops at what souls
                        // allow and at 9 minus the held count. With price 30, 100 souls and 7
                        // held, the count stops at 2.
                        if(cursorIndex != 5 && isDialogShown() && tradeState == 1)
                        {
                            canDecrease = true;
                            canIncrease = true;
                            tradeCount++;
                            if(Integer.parseInt(shopItems[cursorIndex][1]) * tradeCount > GameFlags.souls)
                            {
                                tradeCount--;
                                canIncrease = false;
                            }
                            if(tradeCount >= 9 - world.getItemManager().getHeldCount(cursorIndex))
                            {
                                tradeCount = 9 - world.getItemManager().getHeldCount(cursorIndex);
                                canIncrease = false;
                            }
                        }
                        break;

                    // Keys 4 and 8 move through the list only while no dialog is requested.
                    case 4:
                        if(!showDialog)
                        {
                            if(cursorIndex > 1 && cursorIndex <= shopItems.length - 3 && scrollTop > 0)
                                scrollTop--;
                            cursorIndex--;
                            if(cursorIndex < 0)
                            {
                                cursorIndex = 0;
                                break;
                            }
                            descPhase = 0;
                        }
                        break;

                    case 8:
                        if(!showDialog)
                        {
                            if(cursorIndex >= 1 && cursorIndex < shopItems.length - 2 && scrollTop < shopItems.length - visibleCount)
                                scrollTop++;
                            cursorIndex++;
                            if(cursorIndex > shopItems.length - 1)
                            {
                                cursorIndex = shopItems.length - 1;
                                break;
                            }
                            descPhase = 0;
                        }
                        break;

                    // Confirm first opens the dialog. While choosing, it pays if souls cover
                    // totalCost and otherwise shows the shortfall; on the shortfall screen it goes
                    // back to choosing; in any other step it closes the dialog. Offer 5 shows the
                    // limit message once it has been bought.
                    case 262144:
                        if(cursorIndex == 5)
                        {
                            if(!isDialogShown())
                            {
                                showDialog = true;
                                break;
                            }
                            if(GameFlags.rareItemBought)
                            {
                                startTrade();
                                setTradeState(3);
                                showDialog = true;
                                break;
                            }
                            if(tradeState == 1)
                            {
                                if(GameFlags.souls >= totalCost)
                                {
                                    // Souls are charged before the shop item is added in the
                                    // chosen count, and offer 5 is marked as bought.
                                    GameFlags.souls -= totalCost;
                                    world.getItemManager().addItem(world.getItemManager().getShopItem(cursorIndex), tradeCount);
                                    tradeState = 5;
                                    GameFlags.rareItemBought = true;
                                    tradeTimer = 0;
                                    break;
                                }
                                tradeState = 4;
                                tradeTimer = 0;
                                break;
                            }
                            if(tradeState == 4)
                            {
                                tradeState = 1;
                                break;
                            }
                            showDialog = false;
                            tradeState = 0;
                            break;
                        }
                        if(!isDialogShown())
                        {
                            showDialog = true;
                            break;
                        }
                        if(tradeState == 1)
                        {
                            if(GameFlags.souls >= totalCost)
                            {
                                GameFlags.souls -= totalCost;
                                world.getItemManager().addItem(world.getItemManager().getShopItem(cursorIndex), tradeCount);
                                tradeState = 5;
                                tradeTimer = 0;
                                break;
                            }
                            tradeState = 4;
                            tradeTimer = 0;
                            break;
                        }
                        if(tradeState == 4)
                        {
                            tradeState = 1;
                            break;
                        }
                        showDialog = false;
                        tradeState = 0;
                        break;

                    // While the limit message shows, key 524288 is only cleared. Otherwise it
                    // closes the dialog or, with no dialog open, returns to menu 18.
                    case 524288:
                        if(tradeState == 3)
                        {
                            canvas.clearKeys();
                            canvas.refresh();
                            break;
                        }
                        if(isDialogShown())
                        {
                            showDialog = false;
                            tradeState = 0;
                            break;
                        }
                        changeState(18);
                        break;

                    default:
                        break;
                    }
                    canvas.clearKeys();
                    canvas.refresh();
                    break;

                default:
                    break;
                }
                break;
            }

            case 21:
            {
                drawTitleBar(g, "\u5730\u56fe", true, canvas.fontHeight << 1, false);
                g.setClip(0, 0, 240, 320);
                g.drawImage(GameCanvas.images[9], mapOffsetX, mapOffsetY, 20);
                g.setClip(0, 0, 240, 320);
                // Visited places are filled in grey. The current place is filled only while
                // pulseCounter % 10 is 0 to 4, so it blinks 5 frames on and 5 off; the counter
                // advances once per frame.
                for(int k4 = 0; k4 < placeHints.length; k4++) {
                    if(levelUnlocked[k4])
                    {
                        if(k4 == level) {
                            g.setColor(16711680);
                            // 当前位置闪烁显示
                            boolean flag3 = false;
                            for(int i10 = 0; i10 < 5; i10++) {
                                if(pulseCounter % 10 != i10)
                                    continue;
                                flag3 = true;
                                break;
                            }
                            if(flag3)
                                g.fillRect(mapOffsetX + placeHints[k4][0], mapOffsetY + placeHints[k4][1], (placeHints[k4][2] - placeHints[k4][0]) + 1, (placeHints[k4][3] - placeHints[k4][1]) + 1);
                            pulseCounter++;
                            continue;
                        }
                        g.setColor(5263440);
                        g.fillRect(mapOffsetX + placeHints[k4][0], mapOffsetY + placeHints[k4][1], (placeHints[k4][2] - placeHints[k4][0]) + 1, (placeHints[k4][3] - placeHints[k4][1]) + 1);
                    }
                }

                Painter.drawOutlinedString(g, getLocationName(level), 120, 280, 0, 8694783, 17);
                Painter.drawOutlinedString(g, "\u8fd4\u56de", 235, 320 - canvas.fontHeight - 2, 0, 8694783, 24);
                // Leaving the map releases image 9 and returns to menu 18.
                switch(canvas.getKeyCurrent())
                {
                case 524288:
                    GameCanvas.images[9] = null;
                    changeState(18);
                    canvas.clearKeys();
                    break;

                default:
                    break;
                }
                break;
            }

            case 22:
            {
                drawSaveSlots(g);
                switch(canvas.getKeyCurrent())
                {
                case 4:
                    if(--saveSlotIndex < 0)
                        saveSlotIndex = 2;
                    canvas.clearKeys();
                    return;

                case 8:
                    if(++saveSlotIndex > 2)
                        saveSlotIndex = 0;
                    canvas.clearKeys();
                    return;

                case 16:
                case 262144:
                    // Only a filled slot loads. It is reloaded, copied into the working record and
                    // its play clock restored; then the saved level is started.
                    if(slotLabels[saveSlotIndex] != null)
                    {
                        switch(saveSlotIndex) {
                        case 0:
                            saveRecord1.load();
                            copyRecord(saveRecord, saveRecord1);
                            restorePlayTime(saveRecord.getPlayTime());
                            break;
                        case 1:
                            saveRecord2.load();
                            copyRecord(saveRecord, saveRecord2);
                            restorePlayTime(saveRecord.getPlayTime());
                            break;
                        case 2:
                            saveRecord3.load();
                            copyRecord(saveRecord, saveRecord3);
                            restorePlayTime(saveRecord.getPlayTime());
                            break;
                        default:
                            break;
                        }
                        levelLoaded = true;
                        level = saveRecord.getValue(1, 1);
                        startLevel();
                    }
                    canvas.clearKeys();
                    return;

                case 524288:
                    changeState(returnState);
                    canvas.clearKeys();
                    break;

                default:
                    break;
                }
                break;
            }

            case 24:
            {
                drawSaveSlots(g);
                if(autoSaving)
                {
                    // The success message counts down once per frame and closes its curtain after
                    // 11 frames.
                    if(--autoSaveTimer < 0)
                    {
                        autoSaving = false;
                        hideCurtain();
                    }
                    drawCurtain(g);
                    if(curtainFinished)
                    {
                        g.setClip(0, 0, 240, 320);
                        Painter.drawOutlinedString(g, "\u6e38\u620f\u8bb0\u5f55\u6210\u529f", 120, 160 - canvas.fontHeight / 2, 0, 7923455, 17);
                    }
                }
                switch(canvas.getKeyCurrent())
                {
                // Unlike the load screen, this screen clamps the slot index between 0 and 2
                // instead of wrapping it.
                case 4:
                    if(--saveSlotIndex < 0)
                        saveSlotIndex = 0;
                    canvas.clearKeys();
                    return;

                case 8:
                    if(++saveSlotIndex > 2)
                        saveSlotIndex = 2;
                    canvas.clearKeys();
                    return;

                case 16:
                case 262144:
                    // An empty slot is written at once. A filled slot asks for confirmation in
                    // state 25, unless the success message is still showing.
                    if(slotLabels[saveSlotIndex] == null) {
                        // saveGame fills the working record first; only then is it copied into the
                        // chosen slot store and saved.
                        saveGame();
                        switch(saveSlotIndex) {
                        case 0:
                            copyRecord(saveRecord1, saveRecord);
                            saveRecord1.save();
                            break;
                        case 1:
                            copyRecord(saveRecord2, saveRecord);
                            saveRecord2.save();
                            break;
                        case 2:
                            copyRecord(saveRecord3, saveRecord);
                            saveRecord3.save();
                            break;
                        default:
                            break;
                        }
                        loadSaveSlots();
                        startNewGame();
                    } else if(!autoSaving)
                        changeState(25);
                    canvas.clearKeys();
                    break;

                default:
                    break;
                }
                break;
            }

            case 25:
            {
                drawSaveSlots(g);
                switch(phase)
                {
                // The curtain is reset and started, then the switch falls through so it is also
                // drawn on this same frame.
                case 0:
                    hideCurtain();
                    resetCurtain();
                    startCurtain(3, 2, -25, 0);
                    phase++;
                    // fall through

                case 1:
                    drawCurtain(g);
                    if(curtainFinished)
                    {
                        g.setClip(0, 0, 240, 320);
                        Painter.drawOutlinedString(g, "\u662f\u5426\u8986\u76d6\u5b58\u6863", 120, 160 - canvas.fontHeight / 2, 0, GameConfig.textColor, 33);
                        Painter.drawOutlinedString(g, "\u662f", 32, 190, 0, GameConfig.textColor, 36);
                        Painter.drawOutlinedString(g, "\u5426", 208, 190, 0, GameConfig.textColor, 40);
                    }
                    break;

                default:
                    break;
                }
                int key = canvas.getKeyPressed();
                // Confirming writes the slot exactly as state 24 does. Declining returns to 24
                // without saving; both answers set state directly, so phase is not reset.
                if(key == 262144)
                {
                    saveGame();
                    switch(saveSlotIndex)
                    {
                    case 0:
                        copyRecord(saveRecord1, saveRecord);
                        saveRecord1.save();
                        break;

                    case 1:
                        copyRecord(saveRecord2, saveRecord);
                        saveRecord2.save();
                        break;

                    case 2:
                        copyRecord(saveRecord3, saveRecord);
                        saveRecord3.save();
                        break;

                    default:
                        break;
                    }
                    state = 24;
                    if(BitmapFont.get(43) == null)
                        BitmapFont.load(43, 1);
                    if(overlayEffect == null)
                        overlayEffect = BitmapFont.get(43);
                    loadSaveSlots();
                    startNewGame();
                } else if(key == 524288)
                {
                    state = 24;
                    if(BitmapFont.get(43) == null)
                        BitmapFont.load(43, 1);
                    if(overlayEffect == null)
                        overlayEffect = BitmapFont.get(43);
                } else
                {
                    // Any other key leaves the prompt showing, and pending keys are not cleared.
                    break;
                }
                canvas.clearKeys();
                break;
            }

            case 26:
                // The save prompt's answer comes from onLeftKey and onRightKey. This branch only
                // draws, and returns to play once the curtain is closed.
                world.paint(g);
                drawCurtain(g);
                g.setClip(0, 0, 240, 320);
                if(curtainActive && curtainFinished)
                {
                    Painter.drawOutlinedString(g, "\u662f\u5426\u8bb0\u5f55\u6e38\u620f", 120, 130, 0, GameConfig.textColor, 17);
                    Painter.drawOutlinedString(g, "\u662f", 32, 190, 0, GameConfig.textColor, 36);
                    Painter.drawOutlinedString(g, "\u5426", 208, 190, 0, GameConfig.textColor, 40);
                }
                if(!curtainActive && curtainFinished)
                {
                    changeState(5);
                    soundPlayer.stop();
                    soundPlayer.play(world.levelInfo.musicId, -1);
                }
                break;

            case 27:
                drawSoundOptions(g);
                break;

            case 28:
            {
                Painter.fillRect(g, 0, 0, 240, 320, 0);
                // Phase 0 opens the curtain and draws it on the same frame. Any phase other than 0
                // or 1 draws nothing.
                if(phase == 0)
                {
                    hideCurtain();
                    resetCurtain();
                    startCurtain(3, 3, -10, 855621);
                    phase++;
                } else if(phase != 1)
                {
                    break;
                }
                drawCurtain(g);
                if(curtainFinished)
                {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(8055531);
                    g.drawString("\u662f\u5426\u79bb\u5f00\u6e38\u620f", 120, 320 - canvas.fontHeight >> 1, 17);
                    Painter.drawOutlinedString(g, "\u662f", 0, 320, 12704, 56319, 36);
                    Painter.drawOutlinedString(g, "\u5426", 240, 320, 12704, 56319, 40);
                }
                switch(canvas.getKeyPressed())
                {
                // Key 262144 goes to the exit screen 40; key 524288 returns to the main menu.
                case 262144:
                    changeState(40);
                    break;

                case 524288:
                    changeState(2);
                    break;

                default:
                    break;
                }
                canvas.clearKeys();
                break;
            }

            case 29:
                g.setClip(0, 0, 240, 320);
                g.setColor(16711680);
                g.drawString(errorText, 0, 0, 20);
                g.drawString(errorText, 0, 0, 20);
                break;

            case 30:
                switch(subSceneStep)
                {
                case 0:
                    subScene = SubScene.create(this);
                    dialogDone = false;
                    subSceneStep++;
                    return;

                case 1:
                    // An update result of 1 plays the outro next; 2 skips to step 3. The sub-scene
                    // is painted either way.
                    transitionResult = subScene.update();
                    if(transitionResult == 1)
                        subSceneStep++;
                    else if(transitionResult == 2)
                        subSceneStep = 3;
                    subScene.paint(g);
                    return;

                case 2:
                    // The outro is painted each frame until paintOutro returns true.
                    if(subScene.paintOutro(g))
                    {
                        subSceneStep++;
                        return;
                    }
                    break;

                case 3:
                    // Step 3 clears keys and sets dialogDone; step 4 disposes of the sub-scene and
                    // returns to play.
                    canvas.clearKeys();
                    dialogDone = true;
                    subSceneStep++;
                    return;

                case 4:
                    subScene.dispose();
                    subScene = null;
                    subSceneStep = 0;
                    changeState(5);
                    break;

                default:
                    break;
                }
                break;

            case 31:
                switch(introPhase)
                {
                case 0:
                    // The intro phases run in order: setup, an 11-tick flash, 20 ticks of
                    // sparkles, 30 ticks of rain and sparkles, a key clear, then the story scroll
                    // of state 34.
                    phaseTicks = 0;
                    Painter.fillRect(g, 0, 0, 240, 320, 0);
                    introPhase = 1;
                    logoY = (320 - logoSprite.getFrameHeight(0)) / 2;
                    // Rain and sparkle areas are placed from the logo's height, so they line up
                    // with the logo that drawIntroBackground draws.
                    initRain(105, (320 - logoSprite.getFrameHeight(0)) / 2 + 9, 30, 140);
                    SpriteBank.load(14, 1);
                    sparkleFrames = SpriteBank.get(14).getFrameCount(1);
                    initSparkles(96, (320 - logoSprite.getFrameHeight(0) / 2) / 2, 48, logoSprite.getFrameHeight(0) / 3);
                    return;

                case 1:
                    Painter.fillRect(g, 0, 0, 240, 320, 0);
                    drawIntroBackground(g, false, logoY);
                    phaseTicks++;
                    // On even ticks the whole screen is filled with 16777215 over the logo.
                    // phaseTicks > 10 ends the phase after 11 ticks.
                    if(phaseTicks % 2 == 0)
                        Painter.fillRect(g, 0, 0, 240, 320, 16777215);
                    if(phaseTicks > 10)
                    {
                        introPhase++;
                        phaseTicks = 0;
                        return;
                    }
                    break;

                case 2:
                    Painter.fillRect(g, 0, 0, 240, 320, 0);
                    drawIntroBackground(g, false, logoY);
                    updateSparkles(g, 96, (320 - logoSprite.getFrameHeight(0) / 2) / 2, 48, logoSprite.getFrameHeight(0) / 3);
                    phaseTicks++;
                    if(phaseTicks >= 20)
                    {
                        introPhase++;
                        phaseTicks = 0;
                        return;
                    }
                    break;

                case 3:
                    Painter.fillRect(g, 0, 0, 240, 320, 0);
                    drawIntroBackground(g, false, logoY);
                    drawRain(g, 105, (320 - logoSprite.getFrameHeight(0)) / 2 + 9, 30, 140);
                    updateSparkles(g, 96, (320 - logoSprite.getFrameHeight(0) / 2) / 2, 48, logoSprite.getFrameHeight(0) / 3);
                    phaseTicks++;
                    if(phaseTicks >= 30)
                    {
                        introPhase++;
                        phaseTicks = 0;
                        return;
                    }
                    break;

                case 4:
                    canvas.clearKeys();
                    introPhase++;
                    return;

                case 5:
                    // Set directly; scrollPos is 0 at this point, so drawPanel starts the story
                    // text on the next frame.
                    state = 34;
                    introPhase = 0;
                    break;

                default:
                    break;
                }
                break;

            case 32:
                canvas.clearKeys();
                state = 33;
                break;

            case 33:
                Painter.fillRect(g, 0, 0, 240, 320, 0);
                drawIntroBackground(g, true, 320 - logoSprite.getFrameHeight(0) >> 1);
                canvas.clearKeys();
                changeState(2);
                break;

            case 34:
            case 35:
            case 38:
                // drawTitleBar calls drawPanel with its flag set, and in these states drawPanel
                // runs the scrolling text and its key handling.
                drawTitleBar(g, "", true, canvas.fontHeight << 1, false);
                Painter.drawOutlinedString(g, "\u8df3\u8fc7", 230, 310, 0, 7923455, 40);
                break;

            case 36:
                Painter.fillRect(g, 0, 0, 240, 320, 0);
                // Image 4 is loaded by changeState(36). The same image stays on screen for state
                // 17.
                g.drawImage(GameCanvas.images[4], 0, 0, 20);
                canvas.clearKeys();
                changeState(17);
                break;

            case 37:
                world.paint(g);
                drawCurtain(g);
                g.setClip(0, 0, 240, 320);
                if(curtainActive && curtainFinished)
                {
                    Painter.drawOutlinedString(g, "\u662f\u5426\u56de\u5230\u4e3b\u83dc\u5355", 120, 130, 0, GameConfig.textColor, 17);
                    Painter.drawOutlinedString(g, "\u662f", 32, 190, 0, GameConfig.textColor, 36);
                    Painter.drawOutlinedString(g, "\u5426", 208, 190, 0, GameConfig.textColor, 40);
                }
                // Declining closes the curtain. Once closed, the in-game menu 3 reopens with its
                // own curtain.
                if(!curtainActive && curtainFinished)
                {
                    resetCurtain();
                    startCurtain(3, 2, -15, 0);
                    changeState(3);
                }
                break;

            case 40:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                if(logoImage == null)
                    logoImage = ResourceLoader.loadImage("/res/logoPng.bin", 14);
                g.drawImage(logoImage, 240 - logoImage.getWidth() >> 1, 320 - logoImage.getHeight() >> 1, 0);
                g.setColor(16777215);
                g.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 120, 106, 17);
                g.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", 120, 130, 17);
                g.drawString("wap.gameportal.example", 120, 154, 17);
                g.drawString("\u786e\u8ba4", 0, 320, 36);
                g.drawString("\u9000\u51fa", 240, 320, 40);
                switch(canvas.getKeyPressed())
                {
                // Key 262144 opens the address and then falls through, so either key ends the
                // MIDlet through notifyDestroyed.
                case 262144:
                    openWebsite();
                    // fall through
                case 524288:
                    ((MIDlet)canvas.midlet).notifyDestroyed();
                    break;

                default:
                    break;
                }
                canvas.clearKeys();
                return;

            case 41:
                world.paint(g);
                drawCurtain(g);
                g.setClip(0, 0, 240, 320);
                if(curtainActive && curtainFinished)
                {
                    Painter.drawOutlinedString(g, "\u662f\u5426\u9000\u51fa\u6e38\u620f", 120, 130, 0, GameConfig.textColor, 17);
                    Painter.drawOutlinedString(g, "\u662f", 32, 190, 0, GameConfig.textColor, 36);
                    Painter.drawOutlinedString(g, "\u5426", 208, 190, 0, GameConfig.textColor, 40);
                }
                if(!curtainActive && curtainFinished)
                {
                    resetCurtain();
                    startCurtain(3, 2, -15, 0);
                    changeState(3);
                }
                break;

            default:
                return;
            }
        } catch(Exception exception)
        {
            // Any exception from a state lands here. State 29 then shows its text every frame, and
            // render has no branch that leaves state 29.
            state = 29;
            errorText = exception.toString();
            exception.printStackTrace();
        }
    }

    /**
     * Enters state 8 directly and loads image 10 from /res/07.png if it is absent; an IOException
     * is caught and image 10 stays null. It then resets the countdown and plays track 3 once.
     */
    protected final void showGameOver()
    {
        state = 8;
        if(GameCanvas.images[10] == null)
            try
            {
                GameCanvas.images[10] = Image.createImage(ResourceLoader.openStream("/res/07.png"));
            }
            catch(IOException e) { }
        shutdownCountdown = 99;
        soundPlayer.stop();
        soundPlayer.play(3, 1);
    }

    /**
     * Acts only during play. The in-game menu opens on entry 3 when the canvas reports an
     * interruption, and on entry 0 otherwise; the music stops.
     */
    public final void returnToMenu()
    {
        if(state == 5)
        {
            changeState(3);
            if(canvas.isInterrupted())
                smallMenuIndex = 3;
            else
                smallMenuIndex = 0;
            resetCurtain();
            startCurtain(3, 2, -15, 0);
            canvas.clearKeys();
            if(soundPlayer != null)
                soundPlayer.stop();
        }
    }

    /**
     * The world counts as busy while its status is 4 or 5 or it is locked. Opening the in-game
     * menus is refused during that time.
     */
    public final boolean isBusy()
    {
        switch(world.status)
        {
        case 4:
        case 5:
            return true;
        default:
            if(world.locked)
                return true;
            return false;
        }
    }

    /**
     * Draws a framed panel. A panel taller than 160 is inset by 6 at top and bottom. With flag set
     * it also draws set 43 overlays, runs the story scroll in states 34, 35 and 38, or fills the
     * area between the edges. The frame 41 edges follow, except in state 21.
     */
    private void drawPanel(Graphics g, int x, int y, int w, int h, int anchor, boolean flag, boolean flag1)
    {
        if(h > 160)
        {
            y += 6;
            h -= 12;
        }
        if(flag)
        {
            switch(state)
            {
            case 10:
            case 11:
            case 19:
            case 20:
            case 21:
            case 22:
            case 24:
            case 27:
                if(overlayEffect != null)
                {
                    overlayEffect.drawFrame(g, 120, 0, Integer.MIN_VALUE);
                    overlayEffect.drawFrame(g, 120, 0, 0);
                    overlayEffect.drawFrame(g, 120, 320, -1073741824);
                    overlayEffect.drawFrame(g, 120, 320, 1073741824);
                }
                break;

            case 34:
            case 35:
            case 38:
            {
                if(overlayEffect != null) {
                    overlayEffect.drawFrame(g, 120, 0, Integer.MIN_VALUE);
                    overlayEffect.drawFrame(g, 120, 0, 0);
                    overlayEffect.drawFrame(g, 120, 320, -1073741824);
                    overlayEffect.drawFrame(g, 120, 320, 1073741824);
                }
                // 滚动显示剧情文字
                switch(scrollPos)
                {
                // First frame of a scroll: the text is wrapped to 180 pixels with 20-pixel lines.
                // With a font height of 16, scrollMargin is 42 and scrollY starts at 320 - 84 + 30
                // = 266.
                case 0:
                    scrollText = null;
                    switch(state)
                    {
                    case 34:
                        scrollText = storyIntro;
                        break;

                    case 35:
                        scrollText = storyLore;
                        break;

                    case 38:
                        scrollText = thanksText;
                        break;

                    default:
                        break;
                    }
                    textLines = wrapText(scrollText, g.getFont(), 180);
                    fadeStep = 5;
                    lineSpacing = 20;
                    scrollMargin = (canvas.fontHeight << 1) + 10;
                    scrollY = 320 - (scrollMargin << 1) + 30;
                    scrollPos++;
                    break;

                case 1:
                    Painter.setBottomFade(0, bottomFade);
                    Painter.setTopFade(0, topFade);
                    // The clip keeps drawing inside the band from scrollMargin down to 320 -
                    // scrollMargin.
                    g.setClip(0, scrollMargin, 240, 320 - (scrollMargin << 1));
                    for(int i = 0; i < textLines.length; i++)
                    {
                        if(state != 38)
                        {
                            // A line is drawn only when it fits entirely inside the band: its top
                            // is below the margin and its top plus 20 is above the bottom margin.
                            // State 38 centres lines on x 120; the others align them left at x 30.
                            if(scrollY + i * lineSpacing > scrollMargin && scrollY + (i + 1) * lineSpacing < 320 - scrollMargin)
                                Painter.drawOutlinedString(g, textLines[i], 30, scrollY + i * lineSpacing, 0, 7923455, 20);
                        } else if(scrollY + i * lineSpacing > scrollMargin && scrollY + (i + 1) * lineSpacing < 320 - scrollMargin)
                            Painter.drawOutlinedString(g, textLines[i], 120, scrollY + i * lineSpacing, 0, 7923455, 17);
                        // topFade goes back to 0 when a line sits exactly one line below the top
                        // margin. While a line is inside the top strip it then rises by 5 per line
                        // drawn, up to 100.
                        if(scrollY + i * lineSpacing == lineSpacing + scrollMargin)
                        {
                            topFade = 0;
                            Painter.setTopFade(0, topFade);
                        }
                        if(scrollY + i * lineSpacing > scrollMargin && scrollY + i * lineSpacing < lineSpacing + scrollMargin)
                        {
                            Painter.drawTopFade(g, 0, 240, 0, scrollY + i * lineSpacing, 240, lineSpacing, true);
                            topFade += fadeStep;
                            if(topFade > 100)
                                topFade = 100;
                        }
                        // bottomFade goes to 100 when a line sits exactly one line above the
                        // bottom margin. While a line is in the strip above that it falls by 5,
                        // down to 0.
                        if(scrollY + i * lineSpacing == 320 - lineSpacing - scrollMargin)
                        {
                            bottomFade = 100;
                            Painter.setBottomFade(0, bottomFade);
                        }
                        if(scrollY + i * lineSpacing < 320 - scrollMargin - lineSpacing && scrollY + i * lineSpacing > 320 - scrollMargin - (lineSpacing << 1))
                        {
                            Painter.drawBottomFade(g, 0, 240, 0, scrollY + i * lineSpacing, 240, lineSpacing, true);
                            bottomFade -= fadeStep;
                            if(bottomFade < 0)
                                bottomFade = 0;
                        }
                    }
                    scrollY--;
                    break;

                default:
                    break;
                }
                // The scroll ends when the last line's y passes above the top margin. The wrapped
                // lines are then released.
                if(scrollY + (textLines.length - 1) * lineSpacing < scrollMargin && scrollPos == 1 && scrollY + (textLines.length - 1) * lineSpacing < 320)
                {
                    scrollPos = 0;
                    switch(state)
                    {
                    case 34:
                        scrollText = null;
                        for(int i = 0; i < textLines.length; i++)
                            textLines[i] = null;
                        textLines = null;
                        // changeState(5) resets the player's input; startLevel then switches to
                        // loading state 4 with level 0, a cleared working record and a fresh play
                        // clock.
                        changeState(5);
                        resetCurtain();
                        startCurtain(3, 2, -15, 0);
                        level = 0;
                        saveRecord.clear();
                        startLevel();
                        recordStartTime();
                        break;

                    case 35:
                        scrollText = null;
                        for(int i = 0; i < textLines.length; i++)
                            textLines[i] = null;
                        textLines = null;
                        GameConfig.endingFlag = 0;
                        changeState(38);
                        break;

                    case 38:
                        scrollText = null;
                        for(int i = 0; i < textLines.length; i++)
                            textLines[i] = null;
                        textLines = null;
                        GameConfig.endingFlag = 0;
                        changeState(2);
                        break;

                    default:
                        break;
                    }
                    break;
                }
                // Key 524288 skips the scroll. State 34 starts the game as the natural end does,
                // but states 35 and 38 both go straight to the main menu. scrollPos 0 makes the
                // next scroll wrap its text again.
                switch(canvas.getKeyPressed())
                {
                case 524288:
                    scrollPos = 0;
                    switch(state)
                    {
                    case 34:
                        changeState(5);
                        level = 0;
                        saveRecord.clear();
                        startLevel();
                        recordStartTime();
                        break;

                    case 35:
                        GameConfig.endingFlag = 0;
                        changeState(2);
                        break;

                    case 38:
                        GameConfig.endingFlag = 0;
                        changeState(2);
                        break;

                    default:
                        break;
                    }
                    canvas.clearKeys();
                    break;

                default:
                    break;
                }
                break;
            }

            default:
                // With no overlay, the area between the edges is filled, starting 4 pixels above
                // the bottom of the top edge frame.
                g.setColor(855621);
                g.fillRect(0, y + bitmapFont.getFrameHeight(41) - 4, 240, h - 2 * (bitmapFont.getFrameHeight(41) - 4));
                break;
            }
        }
        switch(state)
        {
        case 21:
            return;

        default:
            // flag1 draws the top edge one frame height lower, with bit 30 added to the frame
            // number. The bottom edge always has bit 30, plus bit 31 on the first of its pair.
            if(!flag1)
            {
                bitmapFont.drawFrame(g, 120, y, 0x29 | 0x80000000);
                bitmapFont.drawFrame(g, 120, y, 41);
            } else
            {
                bitmapFont.drawFrame(g, 120, y + bitmapFont.getFrameHeight(41), 0x29 | 0x80000000 | 0x40000000);
                bitmapFont.drawFrame(g, 120, y + bitmapFont.getFrameHeight(41), 0x29 | 0x40000000);
            }
            bitmapFont.drawFrame(g, 120, y + h, 0x29 | 0x80000000 | 0x40000000);
            bitmapFont.drawFrame(g, 120, y + h, 0x29 | 0x40000000);
            g.setClip(0, 0, 240, 320);
            return;
        }
    }

    /**
     * Draws one pair of frame 41 edges centred on x 120 at y, the second without bit 31; it marks
     * the bottom of the item and shop lists.
     */
    private void drawSeparator(Graphics g, int x, int y, int anchor, boolean loop)
    {
        bitmapFont.drawFrame(g, 120, y, 0x29 | 0x80000000);
        bitmapFont.drawFrame(g, 120, y, 41);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws frame 4 at the bottom-left corner, or at the bottom-right corner with bit 30 added and
     * lowered by the frame's own height.
     */
    private void drawSideArrows(Graphics g, boolean side, int anchor)
    {
        if(side)
        {
            bitmapFont.drawFrame(g, 0, 302, 4);
        } else
        {
            bitmapFont.drawFrame(g, 240 - bitmapFont.getFrameWidth(4), 302 + bitmapFont.getFrameHeight(4), 4 | 0x40000000);
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Phase 0 lays out the bars. Phase 1 draws the title, the bars or the off label and the
     * arrows, then handles keys 1, 2 and 524288 and clears keys.
     */
    private void drawSoundOptions(Graphics g)
    {
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        switch(phase)
        {
        case 0:
            menuX = 60;
            menuY = 160 + canvas.fontHeight;
            volumeBarHeightStep = 6;
            volumeBarHeight = 6;
            volumeBarStep = 9;
            volumeBarWidth = 3;
            // Bars start at menuX plus 1.5 times the width of the label string; integer division
            // halves the width before the product.
            volumeBarX = menuX + g.getFont().stringWidth("\u97f3\u91cf") / 2 * 3;
            phase++;
            return;

        case 1:
            g.setClip(0, 0, 240, 320);
            drawTitleBar(g, "\u58f0\u97f3\u9009\u9879", true, 38, false);
            g.setColor(12189438);
            g.drawString("\u97f3\u91cf", menuX, menuY + 2, 36);
            if(volumeLevel != -1)
            {
                // Bars 0 to volumeLevel are drawn, each 12 pixels right of the last and 6 pixels
                // taller. At step 3 the four bars are 6, 12, 18 and 24 high, all bottom-aligned at
                // menuY - 1.
                for(int k = 0; k < volumeLevels.length; k++)
                {
                    g.setColor(12189438);
                    if(k > volumeLevel)
                        break;
                    g.fillRect(volumeBarX + (volumeBarStep + volumeBarWidth) * k, menuY - (volumeBarHeight + k * volumeBarHeightStep) - 1, volumeBarWidth, volumeBarHeight + k * volumeBarHeightStep);
                }
            } else
            {
                g.drawString("\u5173\u95ed", 120, menuY + 2, 33);
            }
            updateBlink();
            drawBitmapText(g, (240 - g.getFont().stringWidth("\u58f0\u97f3\u9009\u9879")) / 2 - 3 - arrowOffset, 7 + canvas.fontHeight / 3, 38, true);
            drawBitmapText(g, (240 + g.getFont().stringWidth("\u58f0\u97f3\u9009\u9879")) / 2 + 3 + arrowOffset, 7 + canvas.fontHeight / 3, 38, false);
            drawSideArrows(g, false, 4);
            switch(canvas.getKeyPressed())
            {
            case 1:
                // The post-decrement tests the old value: at -1 the test passes and -1 is stored
                // again, while from 3 the decremented 2 is stored. Key 2 likewise stops at 6.
                volumeLevel = volumeLevel-- <= -1 ? -1 : volumeLevel;
                break;

            case 2:
                volumeLevel = volumeLevel++ >= 6 ? 6 : volumeLevel;
                break;

            // Leaving applies volume 10 * step + 30, so step 0 gives 30 and step 6 gives 90; step
            // -1 sets volume 0.
            case 524288:
                if(volumeLevel >= 0)
                {
                    soundPlayer.setVolume(10 * volumeLevel + 30);
                    soundPlayer.applyVolume();
                } else
                {
                    soundPlayer.setVolume(0);
                }
                changeState(returnState);
                break;

            default:
                break;
            }
            canvas.clearKeys();
            break;

        default:
            break;
        }
    }

    /**
     * Draws the frame numbered by anchor at (x, y), with bit 31 added when flip is true.
     */
    private void drawBitmapText(Graphics g, int x, int y, int anchor, boolean flip)
    {
        if(flip)
            bitmapFont.drawFrame(g, x, y, anchor | 0x80000000);
        else
            bitmapFont.drawFrame(g, x, y, anchor);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Returns a fixed numeral string for 1, 2 and 3 and "X" for any other value. drawSaveSlots
     * passes only 1 to 3.
     */
    private String intToChinese(int n)
    {
        switch(n)
        {
        case 1:
            return "\u4e00";

        case 2:
            return "\u4e8c";

        case 3:
            return "\u4e09";

        default:
            return "X";
        }
    }

    /**
     * Clears the screen and draws a panel from y = fontHeight + 10 that leaves height pixels free
     * at the bottom. The text is drawn with anchor 17, which is TOP | HCENTER, at x 120, y 7.
     */
    private void drawTitleBar(Graphics g, String text, boolean btnDisabled, int height, boolean disabled)
    {
        Painter.fillRect(g, 0, 0, 240, 320, 0);
        drawPanel(g, 120, canvas.fontHeight + 10, 240, 320 - height - (canvas.fontHeight + 10), 41, true, disabled);
        g.setClip(0, 0, 240, 320);
        g.setColor(8694783);
        g.drawString(text, 120, 7, 17);
        g.setClip(0, 0, 240, 320);
    }

    private void drawSaveSlots(Graphics g)
    {
        drawTitleBar(g, "\u5b58\u50a8\u8bfb\u6863", true, 46, false);
        if(state == 24 || state == 22)
        {
            drawSideArrows(g, true, 4);
            drawSideArrows(g, false, 4);
        }
        // With a font height of 16 and a frame-41 height of 10: gap = 274 - 42 - 10 - 5 = 217,
        // itemGap = 217 / 3 - 16 = 56 and top = 52, so the slots sit at y 52, 124 and 196.
        int gap = 274 - ((canvas.fontHeight << 1) + 10) - bitmapFont.getFrameHeight(41) - 5;
        int itemGap = gap / 3 - canvas.fontHeight;
        if(itemGap < 0)
            itemGap = 0;
        int top = canvas.fontHeight + 10 + bitmapFont.getFrameHeight(41) + canvas.fontHeight;
        if(slotTempl == null)
            slotTempl = new StringBuffer("");
        for(int i = 0; i < 3; i++)
        {
            // Both branches leave the buffer holding the slot title; the buffer is emptied again
            // after the slot is drawn.
            if(slotTempl.length() == 0)
                slotTempl = slotTempl.append("\u5b58\u6863").append(intToChinese(i + 1)).append("\uff1a");
            else
            {
                slotTempl.delete(0, slotTempl.length());
                slotTempl = slotTempl.append("\u5b58\u6863").append(intToChinese(i + 1)).append("\uff1a");
            }
            if(saveSlotIndex == i)
            {
                g.setColor(7416412);
                // The selected slot gets a filled band about three font heights tall and white
                // text; the other slots use 65535.
                g.fillRect(0, top + i * (itemGap + canvas.fontHeight) - canvas.fontHeight / 2, 240, canvas.fontHeight * 3 + canvas.fontHeight / 5);
                Painter.drawOutlinedString(g, slotLabels[i] != null ? slotLabels[i] : "\u7a7a", 120, top + i * (itemGap + canvas.fontHeight), 0, 16777215, 20);
                // The second line shows hours then minutes from slotTimes[2i] and slotTimes[2i +
                // 1].
                Painter.drawOutlinedString(g, slotLabels[i] != null ? (new StringBuffer()).append(slotTimes[i << 1]).append(" \u5c0f\u65f6").append(slotTimes[(i << 1) + 1]).append(" \u5206\u949f").toString() : "", 120, top + i * (itemGap + canvas.fontHeight) + canvas.fontHeight + 3, 0, 16777215, 20);
            } else
            {
                Painter.drawOutlinedString(g, slotLabels[i] != null ? slotLabels[i] : "\u7a7a", 120, top + i * (itemGap + canvas.fontHeight), 0, 65535, 20);
                Painter.drawOutlinedString(g, slotLabels[i] != null ? (new StringBuffer()).append(slotTimes[i << 1]).append(" \u5c0f\u65f6").append(slotTimes[(i << 1) + 1]).append(" \u5206\u949f").toString() : "", 120, top + i * (itemGap + canvas.fontHeight) + canvas.fontHeight + 3, 0, 65535, 20);
            }
            Painter.drawOutlinedString(g, slotTempl.toString(), 115, top + i * (itemGap + canvas.fontHeight), 0, 65535, 24);
            slotTempl.delete(0, slotTempl.length());
        }
    }

    /**
     * States 2 and 3 are refusal messages, so they also start the 10-frame timer that closes them.
     */
    private void setTradeState(int tradeState)
    {
        switch(tradeState)
        {
        case 2:
        case 3:
            messageTimer = 10;
            break;

        default:
            break;
        }
        this.tradeState = tradeState;
    }

    /**
     * The dialog counts as shown only once the curtain is fully open, so dialog keys are ignored
     * while it opens.
     */
    private boolean isDialogShown()
    {
        if(curtainFinished && showDialog)
            return true;
        return false;
    }

    /**
     * Phase 0 measures the area and wraps the text, then falls into phase 1 on the same frame.
     * Phase 1 shows up to two lines and, every 16 frames, scrolls one line, returning to the first
     * line after the last.
     */
    private void drawWrappedText(Graphics g, int item)
    {
        g.setClip(0, 0, 240, 320);
        switch(descPhase)
        {
        case 0:
            descLines = null;
            descScroll = 0;
            // With a font height of 16 and iconY 220: 320 - 32 - 220 - 10 = 58, and 58 / 21 = 2
            // lines. The count is then clamped between 1 and 2.
            descAreaHeight = 320 - bottomMargin - iconY - 10;
            descVisibleLines = descAreaHeight / (canvas.fontHeight + 5);
            descY = iconY + canvas.fontHeight;
            descX = listX + bitmapFont.getFrameWidth(1) + 10;
            descWidth = 240 - descX - 20;
            switch(state)
            {
            case 19:
                // The item screen looks up descriptions by item id; the trade screen asks by shop
                // index.
                descLines = world.screen.wrapText(world.inventory.descriptions[item], g.getFont(), descWidth);
                break;

            case 20:
                descLines = world.screen.wrapText(world.inventory.getDescription(item), g.getFont(), descWidth);
                break;

            default:
                break;
            }
            if(descVisibleLines >= 2)
                descVisibleLines = 2;
            if(descVisibleLines == 0)
                descVisibleLines = 1;
            descTimer = 0;
            descPhase++;
            // fall through

        case 1:
            g.setColor(8694783);
            for(int line = descScroll; line < descLines.length && line <= descScroll + (descVisibleLines - 1); line++)
                g.drawString(descLines[line], descX, descY + (line - descScroll) * (canvas.fontHeight + 5), 36);
            descTimer++;
            if(descTimer > 15)
            {
                if(descScroll < descLines.length - descVisibleLines)
                    descScroll++;
                else
                    descScroll = 0;
                descTimer = 0;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Resets the count to 1 and the arrows, then opens the dialog curtain over 2 steps at
     * dialogStep pixels each. With a font height of 16 and a frame height of 10, (48 + 32 + 20) /
     * 4 = 25, so the edges open to 160 ± 50.
     */
    private void startTrade()
    {
        tradeCount = 1;
        canDecrease = false;
        canIncrease = true;
        totalCost = 0;
        hideCurtain();
        resetCurtain();
        dialogSteps = 2;
        blinkPhase = 0;
        dialogStep = (canvas.fontHeight * 3 + 32 + (bitmapFont.getFrameHeight(41) << 1)) / (dialogSteps << 1);
        if(dialogStep < 14)
            dialogStep = 14;
        startCurtain(3, dialogSteps, -dialogStep, 855621);
    }

    /**
     * Over every three calls the arrow offset is 4 on one call and 2 on the other two.
     */
    private void updateBlink()
    {
        blinkPhase = (blinkPhase + 1) % 3;
        if(blinkPhase == 1)
        {
            arrowOffset = 4;
            return;
        }
        arrowOffset = 2;
    }

    /**
     * Ignored when type equals curtainType, which is why callers run resetCurtain first. If a
     * curtain is active, hideCurtain clears curtainFinished and nothing starts. Types 1 and 2
     * place the edges at 0 and 320 with bit 30 added; type 3 places both edges at 160.
     */
    protected final void startCurtain(int type, int steps, int speed, int color)
    {
        if(curtainType == type)
            return;
        if(curtainActive)
            hideCurtain();
        if(curtainFinished)
        {
            curtainType = type;
            curtainAnchor = 41;
            curtainSteps = steps;
            curtainSpeed = speed;
            curtainActive = true;
            curtainFinished = false;
            curtainColor = color;
            switch(curtainType)
            {
            case 1:
                curtainFlip = 1073741824;
                curtainTop = 0;
                curtainBottom = 320;
                return;

            case 2:
                curtainFlip = 1073741824;
                curtainTop = 0;
                curtainBottom = 320;
                return;

            case 3:
                curtainFlip = 0;
                curtainTop = 160;
                curtainBottom = 160;
                break;

            default:
                break;
            }
        }
    }

    /**
     * Puts the curtain into the closed or idle phase with type 0, so the next startCurtain passes
     * its type check.
     */
    protected final void resetCurtain()
    {
        curtainType = 0;
        curtainProgress = 0;
        curtainActive = false;
        curtainFinished = true;
    }

    /**
     * Starts closing: drawCurtain then steps curtainProgress down to 0 and sets curtainFinished.
     */
    protected final void hideCurtain()
    {
        curtainActive = false;
        curtainFinished = false;
    }

    /**
     * Advances the curtain one step per call and draws it. Opening stops at curtainSteps and
     * closing at 0, each setting curtainFinished; a closed curtain draws nothing.
     */
    protected final void drawCurtain(Graphics g)
    {
        if(curtainAnchor != 41)
            return;
        if(curtainActive)
        {
            if(++curtainProgress >= curtainSteps)
            {
                curtainProgress = curtainSteps;
                curtainFinished = true;
            }
        } else if(--curtainProgress <= 0)
        {
            curtainProgress = 0;
            curtainFinished = true;
            return;
        }
        switch(curtainType)
        {
        case 1:
            Painter.fillRect(g, 0, curtainTop, 240, curtainProgress * curtainSpeed - 5, curtainColor);
            Painter.fillRect(g, 0, curtainBottom + curtainProgress * -curtainSpeed + 5, 240, curtainProgress * curtainSpeed, curtainColor);
            break;

        case 2:
            Painter.fillRect(g, 0, curtainBottom + curtainProgress * -curtainSpeed + 5, 240, curtainProgress * curtainSpeed, curtainColor);
            break;

        case 3:
            // For type 3 with steps 2 and speed -15, the fill at full progress starts at 160 - 30
            // + 5 = 135 and is 60 - 10 = 50 high. The edge frames sit at 130 and 190.
            Painter.fillRect(g, 0, curtainTop + curtainProgress * curtainSpeed + 5, 240, (curtainProgress * -curtainSpeed << 1) - 10, curtainColor);
            break;

        default:
            break;
        }
        // Type 2 draws only the lower edge; the other types draw both edges.
        if(curtainType != 2)
        {
            bitmapFont.drawFrame(g, 120, curtainTop + curtainProgress * curtainSpeed, curtainAnchor | curtainFlip | 0x80000000);
            bitmapFont.drawFrame(g, 120, curtainTop + curtainProgress * curtainSpeed, curtainAnchor | curtainFlip);
        }
        bitmapFont.drawFrame(g, 120, curtainBottom + curtainProgress * -curtainSpeed, curtainAnchor | (curtainFlip | 0x80000000) ^ 0x40000000);
        bitmapFont.drawFrame(g, 120, curtainBottom + curtainProgress * -curtainSpeed, curtainAnchor | curtainFlip ^ 0x40000000);
    }

    /**
     * Draws frame 3 at 120 - offset and, with bit 31 added (-2147483645 is Integer.MIN_VALUE | 3),
     * at 120 + offset.
     */
    protected final void drawTitleSprites(Graphics g, int y, int offset)
    {
        bitmapFont.drawFrame(g, 120 - offset, y, 3);
        bitmapFont.drawFrame(g, offset + 120, y, -2147483645);
    }

    /**
     * A six-frame cycle: for three frames each arrow is pushed 3 pixels outward, for three frames
     * it is not. State 39 shows only the right arrow.
     */
    private void drawBlinkingArrow(Graphics g, int y, int offset, int anchor)
    {
        if(--arrowBlink < 1)
            arrowBlink = 6;
        if(arrowBlink > 3)
            arrowShift = 3;
        else
            arrowShift = 0;
        if(state != 39)
            bitmapFont.drawFrame(g, 120 - offset - arrowShift, y, 3);
        bitmapFont.drawFrame(g, offset + 120 + arrowShift, y, -2147483645);
    }

    /**
     * Runs the setup each target state needs before switching, then sets phase to 0 so the new
     * state's first frame runs its one-time step.
     */
    private void changeState(int newState)
    {
        switch(newState)
        {
        case 3:
            resetCurtain();
            startCurtain(3, 2, -15, 0);
            // Clearing actor 0's input on entering 3, 5 or 18 keeps a held key from carrying over.
            if(world != null && world.getActor(0) != null)
                world.getActor(0).resetInput();
            break;

        case 5:
            if(world != null && world.getActor(0) != null)
                world.getActor(0).resetInput();
            break;

        case 17:
            // States 17 and 36 both draw image 4, so it is loaded on entry if absent.
            if(GameCanvas.images[4] == null)
                GameCanvas.images[4] = ResourceLoader.loadImage("/res/img.bin", 4);
            break;

        case 18:
            resetCurtain();
            startCurtain(3, 2, -15, 0);
            if(world != null && world.getActor(0) != null)
                world.getActor(0).resetInput();
            break;

        case 36:
            if(GameCanvas.images[4] == null)
                GameCanvas.images[4] = ResourceLoader.loadImage("/res/img.bin", 4);
            break;

        case 37:
            resetCurtain();
            // Prompts 37 and 41 open with speed -25, so their edges end at 160 ± 50; the menus use
            // -15 and end at 160 ± 30.
            startCurtain(3, 2, -25, 0);
            break;

        case 41:
            resetCurtain();
            startCurtain(3, 2, -25, 0);
            break;

        default:
            break;
        }
        // A direct assignment to state skips this phase reset.
        this.state = newState;
        phase = 0;
    }

    /**
     * Creates the player on first use. With music on it sets volume 70, volume step 3 and plays
     * track 4 once; with music off it sets volume 0 and step -1.
     */
    public static void setMusic(boolean music){
        if (soundPlayer == null) {
            soundPlayer = ScreenListener.create(1, "/res/sound.bin", 5);
        }
        if (soundPlayer != null) {
            if (music) {
                soundPlayer.setVolume(70);
                soundPlayer.applyVolume();
                volumeLevel = 3;
                soundPlayer.stop();
                soundPlayer.play(4, 1);
                return;
            }
            soundPlayer.setVolume(0);
            volumeLevel = -1;
        }
    }

    /**
     * Saves the current wall-clock second as the start of play time.
     */
    private void recordStartTime()
    {
        sessionStart = System.currentTimeMillis() / 1000L;
    }

    /**
     * Turns saved hours and minutes back into seconds and restarts the clock. {1, 30} gives (60 +
     * 30) * 60 = 5400.
     */
    private void restorePlayTime(int[] time)
    {
        playedSeconds = (time[0] * 60 + time[1]) * 60;
        recordStartTime();
    }

    /**
     * Places each drop at x 105 plus a random 1 to 30 and y plus a random 1 to 140, with a random
     * red level from 1 to 150.
     */
    private void initRain(int x, int y, int w, int h)
    {
        for(int i = 0; i < rainDrops.length; i++)
        {
            rainDrops[i][0] = 105 + Painter.randomRange(1, 30);
            rainDrops[i][1] = y + Painter.randomRange(1, 140);
            rainDrops[i][2] = Painter.randomRange(1, 10);
            rainDrops[i][3] = Painter.randomRange(1, 150);
        }
    }

    private void drawRain(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(0, 0, 240, 320);
        for(int i = 0; i < rainDrops.length; i++)
        {
            // setColor(int) takes 0xRRGGBB, so shifting the level by 16 sets only the red part.
            // The level rises by 10 each frame; once past 255 the drop respawns with a level from
            // 1 to 75.
            g.setColor(0 | rainDrops[i][3] << 16);
            g.fillArc(rainDrops[i][0], rainDrops[i][1], 4, 4, 0, 360);
            g.fillArc(rainDrops[i][0] + 8, rainDrops[i][1], 4, 4, 0, 360);
            rainDrops[i][3] = rainDrops[i][3] + 10;
            if(rainDrops[i][3] > 255)
            {
                rainDrops[i][3] = Painter.randomRange(1, 75);
                rainDrops[i][0] = 105 + Painter.randomRange(1, 30);
                rainDrops[i][1] = y + Painter.randomRange(5, 140);
            }
        }
    }

    /**
     * Places the sparkle at random inside the w x h box. The first ten get Integer.MIN_VALUE draw
     * bits and a leftward x step, the rest a rightward step; all get an upward y step of 5 to 10
     * and a random starting frame.
     */
    private void resetSparkle(int index, int x, int y, int w, int h)
    {
        sparkles[index][0] = x + Painter.randomRange(1, w);
        sparkles[index][1] = y + Painter.randomRange(1, h);
        if(index < 10)
            sparkles[index][2] = Integer.MIN_VALUE;
        else
            sparkles[index][2] = 0;
        if(sparkles[index][2] == Integer.MIN_VALUE)
            sparkles[index][3] = -Painter.randomRange(5, 10);
        else
            sparkles[index][3] = Painter.randomRange(5, 10);
        sparkles[index][4] = -Painter.randomRange(5, 10);
        sparkles[index][5] = Painter.random(sparkleFrames);
    }

    /**
     * Spawns all 20 sparkles in the box 96 to 144 wide and restarts the tick count.
     */
    private void initSparkles(int x, int y, int w, int h)
    {
        for(int i = 0; i < sparkles.length; i++)
            resetSparkle(i, 96, y, 48, h);
        sparkleTicks = 0;
    }

    private void updateSparkles(Graphics g, int x, int y, int w, int h)
    {
        sparkleTicks++;
        for(int i = 0; i < sparkles.length; i++)
        {
            // Before the fifth tick, only indices 0 to 4 and 10 to 13 draw; from then on all of
            // them do. A sparkle that is off the left or right edge, or above the top, neither
            // draws nor moves.
            if((sparkleTicks >= 5 || (i < 5 || i >= 10) && i < 14) && sparkles[i][0] >= 0 && sparkles[i][0] <= 240 && sparkles[i][1] >= 0)
            {
                SpriteBank.get(14).drawFrame(g, sparkles[i][0], sparkles[i][1], 1 | sparkles[i][2], sparkles[i][5], 0);
                sparkles[i][0] += sparkles[i][3];
                sparkles[i][1] += sparkles[i][4];
                // Sparkles that leave the screen respawn only in intro phase 2, so in phase 3 they
                // go out one by one.
                if(introPhase == 2 && (sparkles[i][0] < 0 || sparkles[i][0] > 240 || sparkles[i][1] < 0))
                    resetSparkle(i, 96, y, 48, h);
                sparkles[i][5] = (sparkles[i][5] + 1) % sparkleFrames;
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Clears the screen and draws the logo from frames 0 to 2 of set 40 around x 120 at y. Frame 2
     * is drawn twice with drawRegion under transforms 7 and 4. full draws frame 0 only; otherwise
     * frame 1 is added twice, the second time with bit 31.
     */
    private void drawIntroBackground(Graphics g, boolean full, int y)
    {
        Painter.fillRect(g, 0, 0, 240, 320, 0);
        g.drawRegion(logoSprite.getImage(), logoSprite.getFrameX(2), logoSprite.getFrameY(2), logoSprite.getFrameWidth(2), logoSprite.getFrameHeight(2), 7, 120 - logoSprite.getFrameWidth(0) / 2,
                y - (logoSprite.getFrameWidth(2) - logoSprite.getFrameHeight(0) >> 1), 24);
        g.drawRegion(logoSprite.getImage(), logoSprite.getFrameX(2), logoSprite.getFrameY(2), logoSprite.getFrameWidth(2), logoSprite.getFrameHeight(2), 4, 120 + logoSprite.getFrameWidth(0) / 2,
                y - (logoSprite.getFrameWidth(2) - logoSprite.getFrameHeight(0) >> 1), 20);
        logoSprite.drawFrame(g, 120 + logoSprite.getFrameWidth(2) / 2, y, -1073741822);
        logoSprite.drawFrame(g, 120 - logoSprite.getFrameWidth(2) / 2, y + logoSprite.getFrameHeight(0), 2);
        if(full)
        {
            logoSprite.drawFrame(g, 120 - logoSprite.getFrameWidth(0) / 2, y, 0);
            return;
        }
        logoSprite.drawFrame(g, 120 - logoSprite.getFrameWidth(0) / 2, y, 0);
        logoSprite.drawFrame(g, 120 - logoSprite.getFrameWidth(0) / 2 + 6, y + 9, 1);
        logoSprite.drawFrame(g, 120 + logoSprite.getFrameWidth(1), y + 9, -2147483647);
    }

    /**
     * Wraps text into lines no wider than maxWidth, or returns null for null text. The line count
     * is estimated first from the total width, and the array is trimmed if fewer lines are used.
     */
    public final String[] wrapText(String text, Font font, int maxWidth) {
        if (text == null) return null;
        // The inner loop keeps the first character that reaches the limit. Taking one glyph width
        // off maxWidth leaves room for that character.
        int lineWidthLimit = maxWidth - charWidth;
        int textLen = text.length();
        lineCount = font.substringWidth(text, 0, textLen) / lineWidthLimit + 1;
        String[] lines = new String[lineCount];
        int lineIndex = 0;
        int lineStart = 0;
        int lineEnd = 0;
        while (lineEnd <= textLen) {
            int lineWidth;
            // Measures text[lineStart, lineEnd) and then advances lineEnd, so on exit lineEnd - 1
            // is the end of the first piece whose width reached the limit, or textLen + 1 at the
            // end of the text.
            do {
                lineWidth = font.substringWidth(text, lineStart, lineEnd - lineStart);
                lineEnd++;
            } while (lineWidth < lineWidthLimit && lineEnd <= textLen);
            lines[lineIndex] = text.substring(lineStart, lineEnd - 1);
            // The next line starts exactly where this one ended, so no character is skipped or
            // repeated.
            lineStart = lineEnd - 1;
            lineIndex++;
        }
        if (lineIndex < lines.length) {
            String[] trimmedLines = new String[lineIndex];
            for (int i = 0; i < lineIndex; i++) {
                trimmedLines[i] = lines[i];
            }
            return trimmedLines;
        }
        return lines;
    }
}
