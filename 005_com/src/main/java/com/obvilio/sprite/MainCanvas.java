/*
 * Runs the game's screens as a state machine on the static screenState. renderFrame draws one
 * frame for the current state, polls a key and moves to the next state, while onPrimaryKey and
 * onSecondaryKey change the same state from the soft keys. The screens share static data with
 * Stage, Sprite.player, SaveStore and AnimationSprite, and the shared counters frame, tick and
 * scrollOffset. A separate constructor builds a splash canvas: it unseals a byte package into
 * check strings and a logo, and its run thread repaints until checkOffset reaches runLimit. Then
 * it raises unlockLevel, which enables nowMillis, openResource and currentDisplayable, and calls
 * the MIDlet's restart and resume hooks. Several helpers compare hashName of a check string, minus
 * checkOffset, with a stored constant, and return early or return 0 when they differ.
 */
package com.obvilio.sprite;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.obvilio.engine.AnimationSprite;
import com.obvilio.engine.CheatCodes;
import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.GameMIDlet;
import com.obvilio.ui.MessagePanel;
import com.obvilio.ui.ResourceReader;
import com.obvilio.ui.SaveStore;
import sound.SoundPlayer;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 主游戏画布
 */
public final class MainCanvas extends Canvas implements Runnable {

    /* 实例字段 */
    private byte dialogChoice;
    /**
     * Set when the player confirms a purchase that the gold covers; while it is set, state 21
     * shows the success line instead of the two choices, and it is cleared once the purchase is
     * applied.
     */
    private boolean purchaseOpen;
    /**
     * Frames the success line has been shown; when it passes 8, state 21 applies the item to the
     * player, takes off its price and goes back to the shop list.
     */
    private int purchaseTimer;
    /**
     * Price of the shop item under the cursor, compared with Sprite.player.stats[0]; it is
     * reassigned only when that slot is non-null, so an empty slot is checked against the last
     * price read.
     */
    private int cost;
    /**
     * Makes drawShopScreen play the 12-step insufficient-gold banner, paced by tick; it is cleared
     * once tick passes 11.
     */
    private boolean notEnoughGold;

    // 每关商店出售的物品，大于75的为魔法物品
    private static final int[][] waveTable = new int[][]{
            {76, 77, 15, 30, 45, 5, 20, 35}, {76, 77, 20, 35, 50, 10, 1, 6}, {76, 77, 35, 50, 6, 2, 11, 62},
            {76, 77, 41, 56, 78, 79, 80, 81}, {76, 77, 21, 36, 51, 17, 32, 47}, {76, 77, 2, 17, 32, 47, 78, 80},
            {76, 77, 16, 41, 63, 64, 22, 79}, {76, 77, 6, 11, 2, 7, 12, 8}, {76, 77, 21, 26, 17, 22, 27, 23},
            {76, 77, 8, 38, 13, 43, 24, 54}, {76, 77, 62, 64, 68, 9, 39, 73}, {76, 77, 36, 41, 32, 37, 42, 38},
            {76, 77, 51, 56, 47, 52, 57, 53}, {76, 77, 8, 38, 13, 43, 24, 54}, {76, 77, 62, 64, 68, 9, 39, 73},
            {76, 77, 78, 79, 80, 81, 70, 72}, {76, 77, 14, 29, 44, 59, 70, 71}, {76, 77, 78, 79, 80, 81, 70, 72}
    };
    /**
     * The eight items on sale, filled by runDialogAction from one waveTable row; an entry is cast
     * to EquipItem when isPickupType() is true and to MagicItem otherwise, and a null entry draws
     * as an empty row.
     */
    private Sprite[] slots = new Sprite[8];
    /**
     * Step counter shared by the banner animations (drawTransitionText, drawTransitionBar) and the
     * shop dialog; onPrimaryKey sets it back to 0 so the next banner opens from its first step.
     */
    private int tick;
    /**
     * Vertical scroll of drawScrollingText in sixteenths of a line; menu keys set it to 32 so a
     * new description starts at its first line.
     */
    private static int textScroll;
    /**
     * Pause frames counted at each whole-line stop of drawScrollingText; the value 24 means the
     * pause is over and scrolling may go on.
     */
    private static int textPause = 24;
    /**
     * Picture for the ending screen (state 10), loaded by startCredits and released at the end of
     * drawIntroAnimation.
     */
    private static Image titleImage;
    /**
     * Three lines drawn centered by drawIntroAnimation, one font height apart, around the screen's
     * middle row of 104.
     */
    private static final String[] chapterNames = {"星河互娱", "晨光开发组", "2008出品"};
    /**
     * Highlighted entry of the map menu (state 20); it wraps within 0..3 and is read by
     * runDialogAction.
     */
    private byte menuIndex;
    /**
     * Cursor on the six attributes; unlike the other list cursors, it wraps from 0 to 5 and from 5
     * to 0.
     */
    private int attrCursor;
    /**
     * Cursor on the ten skill slots, clamped to 0..9.
     */
    private int skillCursor;
    /**
     * Cursor on the five equipment slots, clamped to 0..4.
     */
    private int equipCursor;
    /**
     * Cursor on the eight shop slots, clamped to 0..7.
     */
    private int slotCursor;
    /**
     * Which of the three visible rows holds the cursor (0..2); a list's first visible index is
     * cursor minus scrollOffset, wrapped where that list wraps.
     */
    private int scrollOffset;
    /**
     * Volume step from 0 to 5; 0 turns music off, and other steps are converted by levelCost
     * before being passed to setVolume.
     */
    public static int volumeLevel;
    /**
     * Set from drawWrappedText's result in states 5 and 6; when true, the next right soft key
     * returns to the first page instead of paging on.
     */
    private boolean textFinished = false;
    /**
     * True when a menu subscreen was opened from the in-battle menu, so leaving it returns to
     * state 8 instead of the title menu (state 2).
     */
    private boolean returnToGame = false;
    /**
     * False until the title animation in state 2 is skipped with key code 16; loadBattleImages
     * sets it so a return to the title skips the animation.
     */
    private boolean introFinished = false;
    /**
     * Frame counter shared by the title, load, intro and ending animations and by drawDialogLine's
     * sliding names; each state that needs a clean start sets it back before switching.
     */
    private static int frame = 0;
    /**
     * Offset into mainMenuItems: 0 shows the four information entries, 4 shows continue, sound,
     * help and return to map.
     */
    private byte menuBase;
    /**
     * Title screen pictures loaded by loadSpriteImages from indices 0 to 6 of /res/sptpng6.bin;
     * entries 5 and 6 serve only the title animation and are nulled when it is skipped.
     */
    private static Image[] images;
    /**
     * Labels for the six rows of the attribute screen; the first four pair with
     * Sprite.player.skillLevels[0..3] and the last two with attack and defense.
     */
    private static String[] attributeNames = {"力量", "敏捷", "智力", "精神", "攻击", "防御"};
    /**
     * Help text for each attribute row, shown under the list for attrCursor.
     */
    private static String[] attributeDescs = {
        "力量，决定角色的攻击力和生命值",
        "敏捷，决定角色的防御力",
        "智力，决定角色的魔法值",
        "精神，决定角色的生命和魔法恢复速度",
        "攻击力，决定角色造成的物理伤害",
        "防御力，决定角色能够抵抗的伤害"
    };
    /**
     * While true, drawMainMenu draws the four-entry overlay on top of the running scene in state 8
     * and takes the up, down and select keys.
     */
    public static boolean gameMenuOpen = false;
    private static final String[] mainMenuItems = {
        "角色属性", "查看装备", "技能魔法", "任务说明",
        "继续游戏", "声音选项", "游戏帮助", "返回地图"
    };
    private static final String[] gameMenuItems = {
        "进入关卡",
        "商店", "角斗场", "返回主菜单"
    };
    /**
     * Victory and defeat texts for the task screen (subScreen 4), filled by refreshBossText.
     */
    private String[] bossInfo = new String[2];
    /**
     * Victory and defeat conditions indexed by currentLevel, for story levels 0..18; arena levels
     * get a fixed pair in refreshBossText.
     */
    private static String[][] stageInfo = {
        {"无", " 无"},
        {"冲毁人族阵地", "主角死亡"},
        {"在时限之内杀死全部的亡灵", "主角死亡，或时限到达"},
        {"冲毁兽人阵地", "主角死亡"},
        {"突破兽人和人类的围堵", "主角死亡"},
        {"找到施放诅咒的敌人", "主角死亡"},
        {"无", " 无"},
        {"吉安娜安全召唤出传送门", "主角或吉安娜死亡"},
        {"逃脱亡灵的追捕", "主角或吉安娜死亡"},
        {"清除亡灵恢复城市平静。清除亡灵恢复城市平静。", "主角死亡"},
        {"寻找方向走出冰雪大陆。", "主角死亡"},
        {"抵挡亡灵的进攻", "主角死亡"},
        {"在时限之内营救兽人", "主角死亡，或时限到达"},
        {"在时限之内营救人类士兵", "主角死亡，或时限到达"},
        {"寻找巫妖的原生之力", "主角死亡"},
        {"听从先知指引联合各族对抗巫妖王", "主角死亡"},
        {"无", "无"},
        {" 在先知的帮助下杀死巫妖", "主角死亡"},
        {"无 ", "无"}
    };
    /**
     * Per story level: region name, recommended level and episode title; state 12 shows entries 0
     * and 2 for levels below 19.
     */
    private static String[][] stageTags = {
        {" 外域空间", "推荐等级1", "先知"},
        {" 诺森平原", "推荐等级1", "诅咒"},
        {" 冰封大陆", "推荐等级6", "失控"},
        {" 隐藏世界", "推荐等级8", "奇袭"},
        {" 诺森平原", "推荐等级10", "突围"},
        {" 外域空间", "推荐等级12", "障碍"},
        {" 外域空间", "推荐等级12", "交易"},
        {" 外域空间", "推荐等级14", "守护"},
        {" 冰封大陆", "推荐等级16", "逃离"},
        {" 隐藏世界", "推荐等级20", "收获"},
        {" 隐藏世界", "推荐等级22", "迷失"},
        {" 诺森平原", "推荐等级18", "分裂"},
        {" 外域空间", "推荐等级20", "信任"},
        {" 隐藏世界", "推荐等级24", " 营救"},
        {" 诺森平原", "推荐等级26", "原力"},
        {" 隐藏世界", "推荐等级30", "指引"},
        {" 诺森平原", "推荐等级28", " 抉择"},
        {"外域空间", "推荐等级30", "转机"},
        {" 冰封大陆", "推荐等级30", "宿命"}
    };
    /**
     * Box height used by drawRoundBox and the selection marks, set to fontHeight plus 3 in state
     * 12 and resetBattle; every layout offset below scales with it and rowHeight.
     */
    private static int columnWidth;
    /**
     * Spacing between menu rows, fontHeight plus 7; with a 12-pixel font, rows are 19 pixels
     * apart.
     */
    private static int rowHeight;
    /**
     * Highlighted entry of the in-battle menu, within 0..3; the entry chosen is
     * mainMenuItems[menuSelection + menuBase].
     */
    private int menuSelection;
    /**
     * Which information page state 4 shows: 1 attributes, 2 equipment, 3 skills, 4 task
     * conditions.
     */
    public int subScreen;
    /**
     * Number of title menu options, set to 6 in loadResources; chapterIndex wraps within it.
     */
    private int chapterCount;
    /**
     * Upper bound for the level picker in state 11, which allows levels up to levelCount minus 1.
     */
    private int levelCount;
    /**
     * Level being played or loaded: 0..18 are story levels, and 19..22 are arena levels chosen in
     * runDialogAction.
     */
    public static int currentLevel;
    /**
     * Story level to go back to after an arena; resetBattle restores currentLevel from it and
     * clears it.
     */
    public static int savedLevel;
    /**
     * True once a scene has finished loading in state 12; if the same scene is requested again,
     * loading jumps straight to the final step.
     */
    private boolean boardReady;
    /**
     * Title menu option: 0 new game, 1 load, 2 sound, 3 story, 4 help, 5 exit, as acted on by
     * drawLoadScreen.
     */
    private int chapterIndex;
    private int initIndex;
    /**
     * Incremented by each drawCornerMarks call; bit 2 of it decides whether the corner marks sit
     * one pixel in or out.
     */
    private int blinkCounter;
    /**
     * Text shown by the paging screens 5 and 6, read from /res/string.bin entry 0 (story) or 1
     * (help).
     */
    private String textBuffer;
    /**
     * Character offset of the current page in textBuffer; each right soft key adds textMetrics[1].
     */
    private int textOffset;
    /**
     * State that renderFrame dispatches on; the soft key handlers, gotoScreen and the screen
     * methods all write it.
     */
    public static int screenState;
    /**
     * Counts every renderFrame call; the map menu and the level picker use it for blinking and
     * animation.
     */
    public static int frameCounter;
    protected GameCanvas gameHost;
    /**
     * Stage drawn and updated in state 8, taken from Stage.instance once a scene has loaded.
     */
    public Stage overlay;
    public static SoundPlayer audioPlayer;
    /**
     * Whether music should play; set by the sound prompt (state 14) and the volume screen (state
     * 17), and checked before each play or stop call.
     */
    private static boolean soundOn;
    public SaveStore saveStore;
    /**
     * Prompt words; only entry 6 (no save) is shown, in state 15.
     */
    private String[] promptTexts = {"是", "否", "继续", "返回", "是否开启声音？", "是否覆盖存档？", "暂无存档"};
    private static byte overlayTop = 24;
    private static byte overlayBottom = 49;
    private static String[] strings;
    /**
     * Layout data returned by ResourceReader.loadTextWithInfo; entry 1 is the page step, and
     * entries 1 to 4 are passed to drawWrappedText.
     */
    private static int[] textMetrics = new int[5];
    /**
     * Region name shown while an arena level (19 and up) loads, set by runDialogAction.
     */
    private static String currentChapterName = "诺森平原";
    /**
     * Mission failure picture, loaded from /res/sptpng6.bin index 10 the first time state 9 draws
     * and kept afterwards.
     */
    private Image failIcon;
    /**
     * One of the three flags set from Sprite.player.getSetLevel() levels 1, 2 and 3; each chooses
     * the set bonus line under the equipment list.
     */
    private boolean hasSetA;
    private boolean hasSetB;
    private boolean hasSetC;
    /**
     * Set when CheatCodes.matchCode() returns 0 on the sound prompt screen; state 14 then shows a
     * red notice.
     */
    public static boolean cheatEnabled;
    /**
     * Milliseconds spent in overlay.update in state 8, measured with nowMillis, so it stays 0
     * until unlockLevel is raised.
     */
    private long openStart;
    /**
     * Milliseconds spent in overlay.paint, measured the same way as openStart.
     */
    private long openEnd;
    /**
     * Text of the last exception caught by renderFrame, drawn in red over a black band.
     */
    private String errorText;
    /**
     * Seconds left on the failure screen, 10 minus whole seconds since startTime.
     */
    private int countdown;
    /**
     * Time recorded by recordStartTime when the failure screen opens; the countdown measures from
     * it.
     */
    private long startTime;

    /* ===== 防破解 ===== */
    private static String[] hashStrings = new String[20];
    /**
     * Sealed package read once by initStrings through unsealData; it must start with cipherVersion
     * and be at least 36 bytes long, and it is set to null after use.
     */
    private static byte[] data = new byte[]{
            2, 58, 102, 86, 15, -35, 79, 31, 61, 73, -46, -95, -46, -79, -119, 67, 101, -89, -17, -3,
            -50, -107, -25, 42, -105, -64, 27, 71, -89, -118, -62, 29, 37, -112, -39, -30, -100, -80, 124, 127,
            18, 73, -76, -108, -117, 53, 35, 39, -3, -124, 57, 30, 124, -99, -118, -105, 113, 84, -118, -72,
            79, 121, 116, -31, -69, -96, -13, 87, 4, -91, -28, 57, -93, -95, -125, -41, 51, 116, 75, 57,
            -73, 105, -117, 108, -65, -2, 78, 113, 99, -27, -27, 9, 37, -71, -11, -125, -100, 119, -73, 81,
            23, 114, -1, 79, 92, -80, -12, 35, -64, 16, -77, -75, -79, -29, -115, 54, -8, 24, 119, 21,
            3, 51, 88, 103, -7, -15, 10, -107, 15, -116, -102, 1, -20, 89, 6, 9, 20, -107, -51, -112,
            49, 85, -17, -96, 27, 117, 67, 105, -89, 109, 124, 21, -24, -52, -43, -56, 22, -123, -54, -98,
            -100, -40, -92, 58, 84, -52, -87, -38, -50, -114, 107, 119, 43, 23, -43, 97, 54, 24, -41, -49,
            10, 39, -38, -12, -19, 63, -84, 71, -48, 98, -119, 21, -1, -98, 62, -101, 29, -97, 46, -98,
            0, 117, 37, -115, 34, 86, -40, 112, 108, -111, -20, -54, -87, 86, 18, 106, -77, -52, -125, 90,
            87, 15, 2, 127, -128, -93, 83, -18, 110, -28, -112, -97, -17, 108, 118, -100, -93, -108, -102, -76,
            -31, -40, 108, -104, -100, -4, -6, -72, -74, 100, -84, -117, 32, 49, -20, -39, -126, 54, -44, -38,
            50, -33, -105, -55, -116, -85, 104, 92, 98, 45, 116, -110, 89, -9, -15, 72, 30, -99, 6, -37,
            111, 62, -26, -2, -88, 67, 98, -54, -75, -120, 28, 62, 36, -62, 86, -33, 92, -22, -98, 76,
            -112, -2, 108, -59, -7, -115, 2, 110, 66, -10, 12, -96, -8, -30, 118, 103, 25, -36, 26, 30,
            4, -45, 89, -75, -112, -5, 66, 47, 49, -33, -107, 56, -124, -38, 66, 56, -30, -36, 79, 9,
            -50, -52, 70, -55, -18, 80, -31, 121, -58, 0, 117, 108, -91, 104, -93, -99, -5, -56, -80, -48,
            103, -58, 100, -86, 92, 41, 22, 89, -58, -42, 121, -24, 62, -29, 106, 101, 104, 85, -19, -52,
            87, -52, 125, 104, -13, -52, 83, -70, -56, -52, 48, 83, 77, 51, -2, 15, -16, 7, -128, -111,
            -61, 99, -39, 2, 65, -116, 41, 33, 7, 86, 111, 82, -78, 26, 46, 110, 9, 16, 40, 2,
            58, 72, -56, -116, -22, 124, 96, -90, -107, -63, 7, 71, -95, -36, 69, 117, -28, -76, 38, 68,
            27, -42, 27, -20, 15, -124, -123, -81, 37, 53, -69, -43, -10, 11, -23, -33, -57, -31, -122, -17,
            -21, -64, -68, -111, -53, -73, -120, -75, -43, 52, 56, -71, -9, 100, -9, -100, 50, -8, -122, -35,
            -61, 0, -16, -107, -102, -14, 25, 122, -17, 119, 7, 13, -120, -60, -77, 18, -36, 79, 106, 118,
            -90, -70, -77, -123, 5, -33, -97, -11, 124, -21, 59, 85, -22, 116, 27, -39, -91, -52, 88, 49,
            -70, -74, 102, -50, -123, -68, -10, -79, 95, 74, 117, -113, -93, 28, -48, -49, -30, 65, 77, -13,
            45, 61, -14, 73, -25, -125, 117, 2, -69, 74, 22, 29, 70, -36, 15, -35, 50, 23, -96, 95,
            32, -56, 2, -74, 28, -22, -4, 59, -63, -6, -1, -38, 100, -55, -86, -126, 122, 19, -62, 89,
            -66, -7, -97, -103, 92, 8, 48, 79, 31, 122, -78, -120, 110, 70, 93, 60, 71, 90, -57, 89,
            -27, -38, 38, -87, -85, -114, 58, 66, 8, -96, 5, -75, 19, 112, 111, -110, 74, -113, -47, 36,
            -66, -35, -62, -65, -21, -2, -26, -54, 46, 29, -118, 64, 49, 57, -67, -75, -88, -63, 62, -18,
            81, -99, -34, -90, 119, -116, -49, 112, 4, -13, 18, 11
    };
    /**
     * Next hashStrings slot for paint to transform; it stops at 20, so each slot is transformed
     * once.
     */
    private int decodeIndex = 0;
    /**
     * Target splash frame period in milliseconds; run sleeps off whatever part of it a repaint did
     * not use.
     */
    private int frameMillis;
    /**
     * Total of frame periods the splash thread counts before it ends; 2048 / 64 is 32 shown
     * frames.
     */
    private long runLimit;
    /**
     * Accumulates frameMillis on each shown splash frame; because it grows from 0 in steps of 64,
     * it stops at exactly 2048. It is also subtracted in every hash comparison.
     */
    private static long checkOffset;
    /**
     * MIDlet given to the splash constructor; used for Display access, exit on unsealing failure,
     * and the restart hooks in runExitHook.
     */
    private static MIDlet midlet;
    /**
     * Picture created from the unsealed package after its first 80 bytes; paint centres it on the
     * splash.
     */
    private Image logoImage;
    /**
     * Byte value the sealed package must start with before unseal accepts it.
     */
    private byte cipherVersion = 2;

    // RC4 状态
    private final byte[] rc4State = new byte[256];
    /**
     * RC4 stream indices; they are kept between rc4Crypt calls so one key stream can cover several
     * calls.
     */
    private int rc4X;
    private int rc4Y;

    // SHA-1 状态
    private int digestH0;
    private int digestH1;
    private int digestH2;
    private int digestH3;
    private int digestH4;
    /**
     * Bits already compressed; finishDigest adds the bytes still buffered to get the message
     * length written into the padding.
     */
    private long digestBits;
    /**
     * Bytes buffered in digestBlock and not yet compressed, always below 64.
     */
    private int digestFill;
    /**
     * Partial-block buffer and the 80-word message schedule; finishDigest sets both to null, so
     * resetDigest must run before the next hash.
     */
    private byte[] digestBlock;
    private int[] digestWords;

    /**
     * Starts at 0 and is raised by incrementRunState when the splash loop ends; until it reaches
     * 1, nowMillis returns 0 and openResource and currentDisplayable return null.
     */
    private static int unlockLevel = 0;
    /**
     * Bytes turned into a String and drawn by paint at negative coordinates.
     */
    private static byte[] brandBytes = new byte[]{
            102, 111, 114, 117, 109, 46, 109, 105, 110, 105, 115, 111, 121, 111, 46, 99, 111, 109
    };

    /**
     * Stored values for the hash checks; a check compares expectedHashN with
     * hashName(hashStrings[N]) minus checkOffset. In this class only slots 0, 5, 6 and 13 are
     * compared.
     */
    private static int expectedHash0 = 1854839807;
    private static long expectedHash1 = -779149751;
    private static int expectedHash2 = 1402502940;
    private static long expectedHash3 = 1511576509;
    private static int expectedHash4 = 3172580;
    private static long expectedHash5 = 791009589;
    private static int expectedHash6 = 456141970;
    private static long expectedHash7 = 1511576509;
    private static int expectedHash8 = 460089801;
    private static long expectedHash9 = -847109576;
    private static int expectedHash10 = -126577053;
    private static long expectedHash11 = 1511576509;
    private static int expectedHash12 = -847109576;
    private static long expectedHash13 = -1634563036;
    private static int expectedHash14 = 19526;
    private static long expectedHash15 = 3172254;
    private static int expectedHash16 = 424936062;
    private static long expectedHash17 = 3173045;
    private static int expectedHash18 = 19526;
    private static long expectedHash19 = -883471376;

    /**
     * 构造主画布
     *
     * @param engine 游戏引擎
     */
    public MainCanvas(GameCanvas engine) {
        // Game canvas constructor: keeps the engine and starts at state 0, where renderFrame asks
        // the engine to draw its splash.
        this.gameHost = engine;
        screenState = 0;
    }

    /**
     * 获取游戏引擎引用
     */
    public final GameCanvas getEngine() {
        return gameHost;
    }

    /**
     * 主菜单选项确认后的过渡与处理
     *
     * @param canvasGraphics 画布图形
     */
    private void drawLoadScreen(Graphics canvasGraphics) {
        // Confirms the chosen title option: frames 1 to 3 blink the highlighted option, frames 4
        // to 13 fade to black, and from frame 15 the option's action runs.
        AnimationSprite sprite = AnimationSprite.getCached(2);
        canvasGraphics.drawImage(images[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        canvasGraphics.drawImage(images[3], 88, 0, Graphics.TOP | Graphics.RIGHT);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(canvasGraphics);
        directGraphics.drawImage(images[3], 88, 0, 0, DirectGraphics.FLIP_HORIZONTAL);
        canvasGraphics.drawImage(images[1], 88, 15, Graphics.TOP | Graphics.HCENTER);
        canvasGraphics.drawImage(images[2], 88, 43, Graphics.TOP | Graphics.HCENTER);
        sprite.drawFrame(canvasGraphics, 88, 178, 0, 0, 0);
        // frame was set to 0 when state 26 began, so the first call sees 1; the action branch runs
        // once frame reaches 15.
        if (++frame < 15) {
            if (frame < 4) {
                if (frame % 2 == 0) {
                    // The option frame is drawn only on even frames (frame 2), which gives one
                    // quick blink before the fade.
                    sprite.drawFrame(canvasGraphics, 88, 178, 5 + mapSlot(chapterIndex), 0, 0);
                }
            } else if (frame < 14) {
                sprite.drawFrame(canvasGraphics, 88, 178, 5 + mapSlot(chapterIndex), 0, 0);
                // The alpha in the top byte grows by a tenth of 255 per frame; at frame 9 it is 5
                // * 255 / 10 = 127.
                MessagePanel.fillBackground(canvasGraphics, 0, 0, 176, 208,
                        0x000000 | (frame - 4) * 255 / 10 << 24);
            } else if (frame == 14) {
                canvasGraphics.setColor(0x000000);
                canvasGraphics.fillRect(0, 0, 176, 208);
            }
        } else {
            canvasGraphics.setColor(0x000000);
            canvasGraphics.fillRect(0, 0, 176, 208);
            switch (chapterIndex) {
                case 0:
                    // 新游戏，有存档时先询问是否覆盖
                    if (SaveStore.hasSavedData()) {
                        // With a save present, state 16 asks whether to overwrite it; its right
                        // soft key then calls startNewGame.
                        screenState = 16;
                    } else {
                        startNewGame();
                    }
                    break;
                case 1:
                    // 读档
                    if (SaveStore.hasSavedData()) {
                        clearImages();
                        saveStore.readRecord();
                        // Levels above 18 are arena levels and are not stored as the resume point,
                        // so the level is read again from byte 34 of the raw record.
                        if (currentLevel > 18) {
                            System.out.println("load error" + currentLevel);
                            byte[] record = saveStore.loadRecord();
                            currentLevel = record[34];
                        }
                        boardReady = false;

                        // Loads the scene in its three parts (0, 1, 2), the same ones state 12
                        // loads one per frame, here all in one call.
                        for (int i = 0; i < 3; i++) {
                            Stage.loadScene(this, currentLevel, i);
                        }
                        overlay = Stage.instance;
                        // resetBattle moves to the transition state 24, so returning skips the
                        // break and leaves the black fill as this frame's picture.
                        resetBattle();
                        gameHost.resetKeyBuffer();
                        return;
                    } else {
                        // No save found: state 15 shows the no-save prompt, and its left soft key
                        // returns to the title.
                        screenState = 15;
                    }
                    break;
                case 2:
                    // 切换声音
                    int flag = saveStore.getFlag(149, 1);
                    saveStore.setFlag(149, 1, flag ^ 1);
                    screenState = 17;
                    break;
                case 3:
                    // 背景故事
                    textBuffer = ResourceReader.loadTextWithInfo("/res/string.bin", 0, textMetrics);
                    textOffset = 0;
                    screenState = 5;
                    break;
                case 4:
                    // 指引
                    textBuffer = ResourceReader.loadTextWithInfo("/res/string.bin", 1, textMetrics);
                    textOffset = 0;
                    screenState = 6;
                    break;
                case 5:
                    // 退出游戏
                    MIDlet m = (MIDlet) gameHost.midlet;
                    // Exits the application through the engine's MIDlet.
                    m.notifyDestroyed();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 绘制游戏内菜单界面
     *
     * @param canvasGraphics 画布图形
     */
    private void drawMainMenu(Graphics canvasGraphics) {
        // Draws the in-battle menu overlay and handles its keys; it does nothing unless
        // gameMenuOpen is set, so state 8 can call it every frame.
        int index;
        if (gameMenuOpen) {
            frame++;
            for (index = 0; index < 4; index++) {
                if (index != menuSelection) {
                    // Row top is 104 + (index - 2) * rowHeight - rowHeight / 2; with rowHeight 19
                    // the rows start at 57, 76, 95 and 114.
                    drawRoundBox(canvasGraphics, (176 - 5 * columnWidth) / 2 + 3,
                            104 + ((index - 2) * rowHeight) - rowHeight / 2, 4 * rowHeight,
                            0x1111, 0xFFCB00);

                    canvasGraphics.setColor(0xFFCB00);
                    canvasGraphics.drawString(mainMenuItems[index + menuBase], 88,
                            104 + ((index - 2) * rowHeight) - rowHeight / 2,
                            Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawRoundBox(canvasGraphics, (176 - 5 * columnWidth) / 2 + 3,
                            104 + ((index - 2) * rowHeight) - rowHeight / 2, 4 * rowHeight,
                            (menuBase == 4) ? 0x76D1 : 0xCC2200, 0xFFCB00);

                    MessagePanel.drawOutlinedText(canvasGraphics, mainMenuItems[index + menuBase], 88,
                            104 + ((index - 2) * rowHeight) - rowHeight / 2,
                            Graphics.TOP | Graphics.HCENTER, 0x000000, 0xFFFFFF);

                    AnimationSprite sprite = AnimationSprite.getCached(16);
                    sprite.drawFrame(canvasGraphics, 88,
                            104 + ((index - 2) * rowHeight) - 5, 4,
                            frame % 8, 0);
                }
            }
            int key = gameHost.pollKey();
            // Key code 4 moves the selection back and 8 moves it forward, both wrapping within
            // 0..3; 16 confirms.
            switch (key) {
                case 4:
                    menuSelection--;
                    if (menuSelection < 0) {
                        menuSelection += 4;
                    }
                    break;
                case 8:
                    menuSelection++;
                    if (menuSelection > 3) {
                        menuSelection -= 4;
                    }
                    break;
                case 16:
                    onMainMenuSelect();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 处理游戏菜单选择
     */
    private void onMainMenuSelect() {
        // Clears buffered keys first so the confirming key is not read again by the screen being
        // opened.
        gameHost.resetKeyBuffer();

        // menuBase is added so one switch covers both halves of mainMenuItems: 0..3 are
        // information pages, 4..7 are actions.
        switch (menuSelection + menuBase) {
            case 0: // 角色属性
                screenState = 4;
                subScreen = 1;
                attrCursor = 0;
                break;
            case 1: // 装备信息
                screenState = 4;
                subScreen = 2;
                // Exactly one set flag is raised, according to Sprite.player.getSetLevel(); any
                // other level leaves all three false and no bonus line is drawn.
                hasSetA = hasSetB = hasSetC = false;
                if (Sprite.player.getSetLevel() == 1) hasSetA = true;
                else if (Sprite.player.getSetLevel() == 2) hasSetB = true;
                else if (Sprite.player.getSetLevel() == 3) hasSetC = true;
                equipCursor = 0;
                break;
            case 2: // 技能
                screenState = 4;
                subScreen = 3;
                skillCursor = 0;
                break;
            case 3: // 任务说明
                screenState = 4;
                subScreen = 4;
                break;
            case 4: // 继续游戏
                gameMenuOpen = false;
                // Clearing returnToGame here means later subscreens return to the title unless
                // startBattleTurn sets it again.
                returnToGame = false;
                break;
            case 5: // 声音选项
                screenState = 17;
                break;
            case 6: // 游戏帮助
                textBuffer = ResourceReader.loadTextWithInfo("/res/string.bin", 1, textMetrics);
                screenState = 5;
                break;
            case 7: // 返回地图
                gameMenuOpen = false;
                returnToGame = false;
                // resetBattle leaves an arena level for its saved story level and starts the
                // transition back to the map.
                resetBattle();
                gameHost.resetKeyBuffer();
                break;
            default:
                break;
        }
        // Both are cleared after every choice, so the next list opens with its cursor in the top
        // row.
        menuSelection = 0;
        scrollOffset = 0;
    }

    /**
     * loading界面绘制
     *
     * @param canvasGraphics 画布图形
     */
    public static void drawLoadingBar(Graphics canvasGraphics) {
        // Progress bar for state 1, filling over 16 steps of Stage.pendingCount: 90 * pendingCount
        // / 16 pixels, and pos * 10 / 9 percent. For pendingCount 8 that is 45 pixels and 50%.
        canvasGraphics.setColor(0x000000);
        canvasGraphics.fillRect(0, 0, 176, 208);
        int pos = 90 * Stage.pendingCount / 16;
        canvasGraphics.setColor(0x3D40FF);
        canvasGraphics.fillRect(43, 147, pos, 4);
        canvasGraphics.setColor(0x000057);
        canvasGraphics.fillRect(44, 148, pos - 1, 2);
        canvasGraphics.drawLine(43, 150, pos + 43, 150);
        // Anchor 17 is Graphics.TOP | Graphics.HCENTER.
        MessagePanel.drawOutlinedText(canvasGraphics, (pos * 10 / 9) + "%", 88, 134, 17, 0x000000, 0xFFFFFF);
    }

    /**
     * 画地图菜单
     */
    public final void drawGameMenu(Graphics canvasGraphics) {
        // Map menu for state 20: the four gameMenuItems rows with menuIndex highlighted, laid out
        // like drawMainMenu but timed by frameCounter.
        MessagePanel.tileImage(canvasGraphics, Stage.portrait, 0, 0, 176, 208);
        int i;
        for (i = 0; i < 4; i++) {
            if (i != menuIndex) {
                drawRoundBox(canvasGraphics, (176 - 5 * columnWidth) / 2 + 3,
                        104 + ((i - 2) * rowHeight) - rowHeight / 2, 4 * rowHeight,
                        0x1111, 0xFFCB00);

                canvasGraphics.setColor(0xFFCB00);
                canvasGraphics.drawString(gameMenuItems[i], 88,
                        104 + ((i - 2) * rowHeight) - rowHeight / 2,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                drawRoundBox(canvasGraphics, (176 - 5 * columnWidth) / 2 + 3,
                        104 + ((i - 2) * rowHeight) - rowHeight / 2, 4 * rowHeight,
                        0x76D1, 0xFFCB00);

                MessagePanel.drawOutlinedText(canvasGraphics, gameMenuItems[i], 88,
                        104 + ((i - 2) * rowHeight) - rowHeight / 2,
                        Graphics.TOP | Graphics.HCENTER, 0x000000, 0xFFFFFF);

                AnimationSprite sprite = AnimationSprite.getCached(16);
                sprite.drawFrame(canvasGraphics, 88,
                        104 + ((i - 2) * rowHeight) - 5, 4,
                        frameCounter % 8, 0);
            }
        }
        // The Stage's curtain is drawn last, on top of the menu.
        overlay.drawCurtain(canvasGraphics);
    }

    /**
     * 商店界面
     *
     * @param canvasGraphics 画布图形
     */
    private void drawShopScreen(Graphics canvasGraphics) {
        // Shop list: three visible rows out of eight slots, a price column, a scrollbar and the
        // description of the item under the cursor.
        int i;
        MessagePanel.tileImage(canvasGraphics, Stage.portrait, 0, 0, 176, 208);
        for (i = 0; i < 3; i++) {
            int index;
            // index is the slot shown in visible row i; with slotCursor 5 and scrollOffset 2, rows
            // show slots 3, 4 and 5, and only the row equal to slotCursor is highlighted.
            if ((index = i + slotCursor - scrollOffset) != slotCursor) {
                drawRoundBox(canvasGraphics, (176 - 7 * columnWidth) / 2, 17 + (i + 1) * rowHeight,
                        6 * rowHeight, 0x1111, 0x676B68);

                canvasGraphics.setColor(0x999999);
                if (slots[index] != null) {
                    if (slots[index].isPickupType()) {
                        EquipItem eq = (EquipItem) slots[index];
                        drawDialogLine(canvasGraphics, eq.getName(),
                                (176 - 6 * columnWidth) / 2, 17 + (i + 1) * rowHeight,
                                5, false, false);
                        canvasGraphics.drawString("" + eq.getPrice(),
                                (176 - 7 * columnWidth) / 2 + 6 * rowHeight - 4, 17 + (i + 1) * rowHeight,
                                Graphics.TOP | Graphics.RIGHT);
                    } else {
                        MagicItem magic = (MagicItem) slots[index];
                        drawDialogLine(canvasGraphics, magic.getName(),
                                (176 - 6 * columnWidth) / 2, 17 + (i + 1) * rowHeight,
                                5, false, false);
                        canvasGraphics.drawString("" + magic.getPrice(),
                                (176 - 7 * columnWidth) / 2 + 6 * rowHeight - 4, 17 + (i + 1) * rowHeight,
                                Graphics.TOP | Graphics.RIGHT);
                    }
                }
            } else {
                drawRoundBox(canvasGraphics, (176 - 7 * columnWidth) / 2, 17 + (i + 1) * rowHeight,
                        6 * rowHeight, 0x1111, 0x3B35D5);

                drawCornerMarks(canvasGraphics, (176 - 7 * columnWidth) / 2, 17 + (i + 1) * rowHeight,
                        6 * rowHeight, columnWidth);

                if (slots[slotCursor] != null) {
                    if (slots[slotCursor].isPickupType()) {
                        EquipItem eq = (EquipItem) slots[slotCursor];
                        drawDialogLine(canvasGraphics, eq.getName(),
                                (176 - 6 * columnWidth) / 2, 17 + (i + 1) * rowHeight, 5, true, true);

                        MessagePanel.drawOutlinedText(canvasGraphics, "" + eq.getPrice(),
                                (176 - 7 * columnWidth) / 2 + 6 * rowHeight - 4, 17 + (i + 1) * rowHeight,
                                Graphics.TOP | Graphics.RIGHT, 0x3B35D5, 0xFFFFFF);
                    } else {
                        MagicItem magic = (MagicItem) slots[slotCursor];
                        drawDialogLine(canvasGraphics, magic.getName(),
                                (176 - 6 * columnWidth) / 2, 17 + (i + 1) * rowHeight, 5, true, true);

                        MessagePanel.drawOutlinedText(canvasGraphics, "" + magic.getPrice(),
                                (176 - 7 * columnWidth) / 2 + 6 * rowHeight - 4, 17 + (i + 1) * rowHeight,
                                Graphics.TOP | Graphics.RIGHT, 0x3B35D5, 0xFFFFFF);
                    }
                }
            }
            // Frame 4 of the first Stage image is the icon frame behind each row, drawn whether or
            // not the slot is filled.
            Stage.images[0].draw(canvasGraphics,
                    (176 - 7 * columnWidth) / 2 - 23, 17 + (i + 1) * rowHeight, 4);

            if (slots[index] != null) {
                if (slots[index].isPickupType()) {
                    EquipItem eq = (EquipItem) slots[index];
                    eq.drawIcon(canvasGraphics,
                            (176 - 7 * columnWidth) / 2 - 22, 17 + (i + 1) * rowHeight + 1);
                } else {
                    MagicItem magic = (MagicItem) slots[index];
                    magic.renderIcon(canvasGraphics,
                            (176 - 7 * columnWidth) / 2 - 22, 17 + (i + 1) * rowHeight + 1);
                }
            }
        }
        // Covers rows that scrolled above the list and redraws the header separator, so the list
        // appears clipped between the two lines.
        MessagePanel.tileImage(canvasGraphics, Stage.portrait, 0, 0, 176, 17 + GameCanvas.fontHeight);
        canvasGraphics.setColor(0x656565);
        canvasGraphics.drawLine((176 - 10 * columnWidth) / 2,
                17 + GameCanvas.fontHeight,
                (176 + 10 * columnWidth) / 2,
                17 + GameCanvas.fontHeight);

        // Same cover for rows below the list, starting 7 pixels under its bottom line.
        MessagePanel.tileImage(canvasGraphics, Stage.portrait, 0, 17 + 4 * rowHeight + 7, 176, 208);
        canvasGraphics.drawLine((176 - 10 * columnWidth) / 2,
                17 + 4 * rowHeight, (176 + 10 * columnWidth) / 2,
                17 + 4 * rowHeight);

        canvasGraphics.setColor(0xAAAAAA);
        canvasGraphics.drawLine(0, 17 + 4 * rowHeight + 7, 176, 17 + 4 * rowHeight + 7);
        canvasGraphics.setColor(0x1111);
        canvasGraphics.fillRect(0, 17 + 4 * rowHeight + 8, 208, 176);
        if (slots[slotCursor] != null) {
            if (slots[slotCursor].isPickupType()) {
                EquipItem eq = (EquipItem) slots[slotCursor];
                // The heading uses attack == 0 to choose its label, and the sign and size come
                // from getDefenseDiff(), the change against what is worn.
                String s = eq.attack == 0 ? "攻击" : "防御";
                String s1 = (eq.getDefenseDiff() >= 0) ? "+" : "-";
                String s2 = s + "" + s1 + "" + Math.abs(eq.getDefenseDiff()) + "                ";
                // Spaces are appended and the string is cut to one line's length (136 / fontHeight
                // characters), so the description below starts on the second line of
                // drawScrollingText.
                String s3 = s2.substring(0, (136 / GameCanvas.fontHeight) < s2.length()
                        ? (136 / GameCanvas.fontHeight)
                        : s2.length());
                canvasGraphics.setColor(0x999999);
                drawScrollingText(canvasGraphics, s3 + eq.getDescription(), 30,
                        17 + 4 * rowHeight + 20 - 7, 136, false);
            } else {
                MagicItem magic = (MagicItem) slots[slotCursor];
                canvasGraphics.setColor(0x999999);
                drawScrollingText(canvasGraphics, magic.getDescription(), 30, 17 + 4 * rowHeight + 20 - 7, 136, false);
            }
        }
        canvasGraphics.setColor(0x4C7E84);
        canvasGraphics.drawString("道具商店", 88, 17, Graphics.TOP | Graphics.HCENTER);

        canvasGraphics.setColor(0x333D33);
        canvasGraphics.drawLine(161, 17 + GameCanvas.fontHeight, 168, 17 + GameCanvas.fontHeight);
        canvasGraphics.drawLine(161, 17 + 4 * rowHeight, 168, 17 + 4 * rowHeight);
        canvasGraphics.drawLine(165, 17 + GameCanvas.fontHeight, 165, 17 + 4 * rowHeight);
        // Scrollbar thumb: the offset (4 * rowHeight - columnWidth - 10) * slotCursor / 7 runs
        // from 0 at slot 0 to the full track at slot 7; with rowHeight 19 and columnWidth 15 that
        // is 51 pixels.
        canvasGraphics.fillRect(163, 17 + GameCanvas.fontHeight + 2 + (4 * rowHeight - columnWidth - 10) * slotCursor / 7, 5, 10);

        // Banner in two halves: tick 0..5 opens it through steps 0..5, tick 6..11 closes it
        // through steps 6..1, and after tick 11 the flag is cleared.
        if (notEnoughGold) {
            if (tick < 6) {
                drawTransitionText(canvasGraphics, "金额不足", 104 + 3 * rowHeight / 2 + 4, 0x271F27, 0xFFCB00, false, tick++);
            } else {
                drawTransitionText(canvasGraphics, "金额不足", 104 + 3 * rowHeight / 2 + 4, 0x271F27, 0xFFCB00, false, 12 - tick++);
            }
            if (tick > 11) {
                tick = 0;
                notEnoughGold = false;
            }
        } else if (tick > 0) {
            drawTransitionBar(canvasGraphics);
            tick--;
        }
        overlay.drawCurtain(canvasGraphics);
    }

    /**
     * 绘制角色相关界面
     *
     * @param canvasGraphics 画布图形
     */
    private void drawCharacterScreens(Graphics canvasGraphics) {
        // Draws the information page chosen by subScreen; cases 1 to 3 share one scrolled
        // three-row list layout, and case 4 shows the task conditions.
        int index;
        int i;
        switch (subScreen) {
            case 1:
                MessagePanel.tileImage(canvasGraphics,
                        Stage.portrait, 0, 0, 176, 208);

                String[] statusText = new String[]{
                    attributeNames[0] + "   " + Sprite.player.skillLevels[0],
                    attributeNames[1] + "   " + Sprite.player.skillLevels[1],
                    attributeNames[2] + "   " + Sprite.player.skillLevels[2],
                    attributeNames[3] + "   " + Sprite.player.skillLevels[3],
                    attributeNames[4] + "   " + Sprite.player.attack,
                    attributeNames[5] + "   " + Sprite.player.defense
                };
                // First visible attribute, wrapped into 0..5; after moving up from 0 (attrCursor
                // 5, scrollOffset 0) i is 5, and the rows show 5, 0 and 1.
                i = attrCursor - scrollOffset < 0 ? (attrCursor - scrollOffset + 6) : (attrCursor - scrollOffset);

                for (index = 0; index < 3; index++) {
                    if (index != scrollOffset) {
                        drawRoundBox(canvasGraphics, (176 - 5 * columnWidth) / 2, 17 + (index + 1) * rowHeight,
                                4 * rowHeight, 0x1111, 0x676B68);

                        // Row contents wrap as well: an index above 5 loses 6, so the six
                        // attributes read as a ring.
                        canvasGraphics.drawString(statusText[(index + i) > 5 ? (index + i - 6) : (index + i)],
                                (176 - 5 * columnWidth) / 2 + 2 * rowHeight, 17 + (index + 1) * rowHeight,
                                Graphics.TOP | Graphics.HCENTER);
                    } else {
                        drawRoundBox(canvasGraphics, (176 - 5 * columnWidth) / 2, 17 + (index + 1) * rowHeight,
                                4 * rowHeight, 0x1111, 0x3B35D5);

                        MessagePanel.drawOutlinedText(canvasGraphics,
                                statusText[(index + i) > 5 ? (index + i - 6) : (index + i)],
                                (176 - 5 * columnWidth) / 2 + 2 * rowHeight, 17 + (index + 1) * rowHeight,
                                Graphics.TOP | Graphics.HCENTER, 0x3B35D5, 0xFFFFFF);

                        drawCornerMarks(canvasGraphics, (176 - 5 * columnWidth) / 2, 17 + (index + 1) * rowHeight,
                                4 * rowHeight, columnWidth);
                    }
                    Stage.images[0].draw(canvasGraphics,
                            (176 - 5 * columnWidth) / 2 - 23, 17 + (index + 1) * rowHeight, 4);

                    // The attribute icon frame is the attribute's own index in Stage.images[1].
                    Stage.images[1].draw(canvasGraphics,
                            (176 - 5 * columnWidth) / 2 - 22, 17 + (index + 1) * rowHeight + 1,
                            (index + i) > 5 ? (index + i - 6) : (index + i));
                }

                MessagePanel.tileImage(canvasGraphics, Stage.portrait, 0, 0, 176, 17 + GameCanvas.fontHeight);
                canvasGraphics.setColor(0x656565);
                canvasGraphics.drawLine((176 - 8 * columnWidth) / 2,
                        17 + GameCanvas.fontHeight,
                        (176 + 8 * columnWidth) / 2,
                        17 + GameCanvas.fontHeight);

                MessagePanel.tileImage(canvasGraphics, Stage.portrait, 0, 17 + 4 * rowHeight, 176, 208);
                canvasGraphics.drawLine((176 - 8 * columnWidth) / 2,
                        17 + 4 * rowHeight,
                        (176 + 8 * columnWidth) / 2,
                        17 + 4 * rowHeight);

                canvasGraphics.setColor(0x4C7E84);
                canvasGraphics.drawString("角色属性", 88, 17, Graphics.TOP | Graphics.HCENTER);

                canvasGraphics.setColor(0x333D33);
                canvasGraphics.drawLine(161, 17 + GameCanvas.fontHeight, 168, 17 + GameCanvas.fontHeight);
                canvasGraphics.drawLine(161, 17 + 4 * rowHeight, 168, 17 + 4 * rowHeight);
                canvasGraphics.drawLine(165, 17 + GameCanvas.fontHeight, 165, 17 + 4 * rowHeight);

                canvasGraphics.setColor(0x4C5B4C);
                // Scrollbar thumb for six entries, divided by 5 so the last attribute reaches the
                // bottom of the track.
                canvasGraphics.fillRect(163, 17 + GameCanvas.fontHeight + 2 + (4 * rowHeight - columnWidth - 10) * attrCursor / 5, 5, 10);
                canvasGraphics.setColor(0x1111);
                // The description area is cleared and separated by a light line before the text
                // scrolls in it.
                canvasGraphics.fillRect(0, 17 + 4 * rowHeight + 7, 208, 176);
                canvasGraphics.setColor(0xAAAAAA);
                canvasGraphics.drawLine(0, 17 + 4 * rowHeight + 7, 176, 17 + 4 * rowHeight + 7);
                canvasGraphics.setColor(0x999999);
                drawScrollingText(canvasGraphics, attributeDescs[attrCursor], 30,
                        17 + 4 * rowHeight + 13, 136, false);
                overlay.drawCurtain(canvasGraphics);
                break;
            case 2:
                MessagePanel.tileImage(canvasGraphics, Stage.portrait, 0, 0, 176, 208);
                // First visible equipment slot, wrapped over five slots; key handling clamps the
                // cursor, so the wrap only matters when the cursor is above scrollOffset.
                i = equipCursor - scrollOffset < 0 ? (equipCursor - scrollOffset + 5) : (equipCursor - scrollOffset);

                for (index = 0; index < 3; index++) {
                    int itemIndex = (index + i) > 4 ? (index + i - 5) : (index + i);
                    if (index != scrollOffset) {
                        drawRoundBox(canvasGraphics, (176 - 5 * columnWidth) / 2, 17 + (index + 1) * rowHeight,
                                4 * rowHeight, 0x1111, 0x676B68);

                        // Slots whose equipped flag is false draw no name; below they get
                        // placeholder frame 28 instead of an icon.
                        if (Sprite.player.sets[itemIndex].equipped) {
                            canvasGraphics.setColor(0x999999);
                            drawDialogLine(canvasGraphics, Sprite.player.sets[itemIndex].getName(),
                                    (176 - 5 * columnWidth) / 2 + 5, 17 + (index + 1) * rowHeight, 5, false, false);
                        }
                    } else {
                        drawRoundBox(canvasGraphics, (176 - 5 * columnWidth) / 2, 17 + (index + 1) * rowHeight, 4 * rowHeight, 0x1111, 0x3B35D5);
                        drawCornerMarks(canvasGraphics, (176 - 5 * columnWidth) / 2, 17 + (index + 1) * rowHeight, 4 * rowHeight, columnWidth);
                        canvasGraphics.setColor(0x1111);
                        canvasGraphics.fillRect(0, 17 + 4 * rowHeight + 7, 208, 176);
                        canvasGraphics.setColor(0xAAAAAA);
                        canvasGraphics.drawLine(0, 17 + 4 * rowHeight + 7, 176, 17 + 4 * rowHeight + 7);
                        if (Sprite.player.sets[itemIndex].equipped) {
                            drawDialogLine(canvasGraphics, Sprite.player.sets[itemIndex].getName(),
                                    (176 - 5 * columnWidth) / 2 + 5, 17 + (index + 1) * rowHeight, 5, true, true);
                            canvasGraphics.setColor(0x999999);

                            // The label comes from the attack field and the sign from
                            // getDefenseDiff(), while the number shown is the item's defense
                            // field.
                            String gainText = Sprite.player.sets[itemIndex].attack == 0 ? "攻击" : "防守";
                            String operator = (Sprite.player.sets[itemIndex].getDefenseDiff() >= 0) ? "+" : "-";

                            drawScrollingText(canvasGraphics, gainText + "" + operator +
                                    "" + Math.abs(Sprite.player.sets[itemIndex].defense) + "，" +
                                    Sprite.player.sets[itemIndex].getDescription(),
                                    30, 17 + 4 * rowHeight + 13, 136, false);
                        }
                    }
                    Stage.images[0].draw(canvasGraphics, (176 - 5 * columnWidth) / 2 - 23,
                            17 + (index + 1) * rowHeight, 4);

                    if (Sprite.player.sets[itemIndex].equipped) {
                        Sprite.player.sets[itemIndex].drawIcon(canvasGraphics,
                                (176 - 5 * columnWidth) / 2 - 22, 17 + (index + 1) * rowHeight + 1);
                    } else {
                        Stage.images[0].draw(canvasGraphics, (176 - 5 * columnWidth) / 2 - 20,
                                17 + (index + 1) * rowHeight + 3, 28);
                    }
                }

                MessagePanel.tileImage(canvasGraphics, Stage.portrait, 0, 0, 176, 17 + GameCanvas.fontHeight);
                canvasGraphics.setColor(0x656565);

                canvasGraphics.drawLine((176 - 8 * columnWidth) / 2,
                        17 + GameCanvas.fontHeight,
                        (176 + 8 * columnWidth) / 2,
                        17 + GameCanvas.fontHeight);

                canvasGraphics.drawLine((176 - 8 * columnWidth) / 2,
                        17 + 4 * rowHeight,
                        (176 + 8 * columnWidth) / 2,
                        17 + 4 * rowHeight);

                canvasGraphics.setColor(0x4C7E84);
                canvasGraphics.drawString("查看装备", 88, 17, Graphics.TOP | Graphics.HCENTER);

                canvasGraphics.setColor(0x333D33);
                canvasGraphics.drawLine(161, 17 + GameCanvas.fontHeight, 168, 17 + GameCanvas.fontHeight);
                canvasGraphics.drawLine(161, 17 + 4 * rowHeight, 168, 17 + 4 * rowHeight);
                canvasGraphics.drawLine(165, 17 + GameCanvas.fontHeight, 165, 17 + 4 * rowHeight);
                canvasGraphics.setColor(0x4C5B4C);

                // Thumb position over five slots, divided by 4 so slot 4 reaches the bottom.
                canvasGraphics.fillRect(163, 17 + GameCanvas.fontHeight + 2 + (4 * rowHeight - columnWidth - 10) * equipCursor / 4, 5, 10);
                // Only one bonus line is drawn, taken from the flags set when the equipment page
                // was opened.
                if (hasSetA) {
                    MessagePanel.drawOutlinedText(canvasGraphics, "无畏套装 【攻防 ＋10％】", 88, 134,
                            Graphics.HCENTER | Graphics.BOTTOM, 0x584A00, 0xFFE38C);
                } else if (hasSetB) {
                    MessagePanel.drawOutlinedText(canvasGraphics, "霜之哀伤套装 【攻防 ＋30％】", 88, 134,
                            Graphics.HCENTER | Graphics.BOTTOM, 0x4A009E, 0x96E5FF);
                } else if (hasSetC) {
                    MessagePanel.drawOutlinedText(canvasGraphics, "古尔丹套装 【攻防暴涨】", 88, 134,
                            Graphics.HCENTER | Graphics.BOTTOM, 0x4A009E, 0x96E5FF);
                }
                overlay.drawCurtain(canvasGraphics);
                break;
            case 3:
                MessagePanel.tileImage(canvasGraphics, Stage.portrait, 0, 0, 176, 208);
                // First visible skill slot, wrapped over ten slots.
                i = skillCursor - scrollOffset < 0 ? (skillCursor - scrollOffset + 10) : (skillCursor - scrollOffset);

                for (index = 0; index < 3; index++) {
                    int realIndex = (index + i) > 9 ? (index + i - 10) : (index + i);
                    if (index != scrollOffset) {
                        drawRoundBox(canvasGraphics, (176 - 5 * columnWidth) / 2,
                                17 + (index + 1) * rowHeight, 4 * rowHeight, 0x1111, 0x676B68);

                        // A null talisman entry is a skill not learned yet, shown by its
                        // placeholder text and frame 28.
                        if (Sprite.player.talismans[realIndex] != null) {
                            canvasGraphics.drawString(Sprite.player.talismans[realIndex].getName(),
                                    (176 - 5 * columnWidth) / 2 + 2 * rowHeight,
                                    17 + (index + 1) * rowHeight, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            canvasGraphics.drawString("尚未领悟",
                                    (176 - 5 * columnWidth) / 2 + 2 * rowHeight,
                                    17 + (index + 1) * rowHeight, Graphics.TOP | Graphics.HCENTER);
                        }
                    } else {
                        drawRoundBox(canvasGraphics, (176 - 5 * columnWidth) / 2,
                                17 + (index + 1) * rowHeight, 4 * rowHeight, 0x1111, 0x3B35D5);

                        if (Sprite.player.talismans[realIndex] != null) {
                            MessagePanel.drawOutlinedText(canvasGraphics, Sprite.player.talismans[realIndex].getName(),
                                    (176 - 5 * columnWidth) / 2 + 2 * rowHeight,
                                    17 + (index + 1) * rowHeight, Graphics.TOP | Graphics.HCENTER, 0x3B35D5, 0xFFFFFF);
                        } else {
                            MessagePanel.drawOutlinedText(canvasGraphics, "尚未领悟",
                                    (176 - 5 * columnWidth) / 2 + 2 * rowHeight,
                                    17 + (index + 1) * rowHeight, Graphics.TOP | Graphics.HCENTER, 0x3B35D5, 0xFFFFFF);
                        }

                        drawCornerMarks(canvasGraphics, (176 - 5 * columnWidth) / 2,
                                17 + (index + 1) * rowHeight, 4 * rowHeight, columnWidth);

                        canvasGraphics.setColor(0x1111);
                        canvasGraphics.fillRect(0, 17 + 4 * rowHeight + 7, 208, 176);
                        canvasGraphics.setColor(0xAAAAAA);
                        canvasGraphics.drawLine(0, 17 + 4 * rowHeight + 7, 176, 17 + 4 * rowHeight + 7);
                        if (Sprite.player.talismans[realIndex] != null) {
                            canvasGraphics.setColor(0x999999);
                            drawScrollingText(canvasGraphics, Sprite.player.talismans[realIndex].getDescription(),
                                    30, 17 + 4 * rowHeight + 13, 136, false);
                        }
                    }
                    Stage.images[0].draw(canvasGraphics,
                            (176 - 5 * columnWidth) / 2 - 23, 17 + (index + 1) * rowHeight, 4);

                    if (Sprite.player.talismans[realIndex] != null) {
                        // The skill icon frame is found by Spell.indexOfMagicId from the
                        // talisman's magic id.
                        Stage.images[2].draw(canvasGraphics,
                                (176 - 5 * columnWidth) / 2 - 22, 17 + (index + 1) * rowHeight + 1,
                                Spell.indexOfMagicId(Sprite.player.talismans[realIndex].getMagicId()));
                    } else {
                        Stage.images[0].draw(canvasGraphics, (176 - 5 * columnWidth) / 2 - 20, 17 + (index + 1) * rowHeight + 3, 28);
                    }
                }
                MessagePanel.tileImage(canvasGraphics, Stage.portrait, 0, 0, 176, 17 + GameCanvas.fontHeight);
                canvasGraphics.setColor(0x656565);
                canvasGraphics.drawLine((176 - 8 * columnWidth) / 2,
                        17 + GameCanvas.fontHeight,
                        (176 + 8 * columnWidth) / 2,
                        17 + GameCanvas.fontHeight);

                canvasGraphics.drawLine((176 - 8 * columnWidth) / 2,
                        17 + 4 * rowHeight,
                        (176 + 8 * columnWidth) / 2,
                        17 + 4 * rowHeight);

                canvasGraphics.setColor(0x4C7E84);
                canvasGraphics.drawString("技能魔法", 88, 17, Graphics.TOP | Graphics.HCENTER);

                canvasGraphics.setColor(0x333D33);
                canvasGraphics.drawLine(161, 17 + GameCanvas.fontHeight, 168, 17 + GameCanvas.fontHeight);
                canvasGraphics.drawLine(161, 17 + 4 * rowHeight, 168, 17 + 4 * rowHeight);
                canvasGraphics.drawLine(165, 17 + GameCanvas.fontHeight, 165, 17 + 4 * rowHeight);
                canvasGraphics.setColor(0x4C5B4C);

                // Thumb over ten skill slots, divided by 9 so slot 9 reaches the bottom.
                canvasGraphics.fillRect(163, 17 + GameCanvas.fontHeight + 2 + (4 * rowHeight - columnWidth - 10) * skillCursor / 9, 5, 10);
                overlay.drawCurtain(canvasGraphics);
                break;
            case 4:
                MessagePanel.tileImage(canvasGraphics, Stage.portrait, 0, 0, 176, 208);
                canvasGraphics.setColor(0x999999);
                // Condition texts from refreshBossText are wrapped to 116 pixels; the boxes and
                // headings are drawn after them so the headings lie on top.
                drawScrollingText(canvasGraphics, bossInfo[0], 30, 50, 116, false);
                drawScrollingText(canvasGraphics, bossInfo[1], 30, 110, 116, false);
                drawRoundBox(canvasGraphics, 29, 89, 84, 0x1111, 0x676B68);
                drawRoundBox(canvasGraphics, 29, 29, 84, 0x1111, 0x676B68);
                MessagePanel.drawOutlinedText(canvasGraphics, "胜利条件", 70, 29, 17, 0x4B45EC, 0xFFFFFF);
                MessagePanel.drawOutlinedText(canvasGraphics, "失败条件", 70, 89, 17, 0x4B45EC, 0xFFFFFF);
                overlay.drawCurtain(canvasGraphics);
                break;
            default:
                break;
        }
    }

    /**
     * 重新载入当前关卡地图
     */
    private void resetToMap() {
        // Starts the transition to a reload of the current level (sceneEnding true) and rewinds
        // the load step counter so state 12 begins at step 0.
        gotoScreen(false, true);
        Stage.pendingCount = 0;
        if (soundOn) audioPlayer.stop2();
    }

    /**
     * 开启战斗中的菜单
     */
    private void startBattleTurn() {
        // Opens the in-battle menu on its action half (continue, sound, help, return to map) and
        // marks that subscreens return to the battle.
        gameMenuOpen = true;
        returnToGame = true;
        menuSelection = 0;
        menuBase = 4;
    }

    /**
     * 左软键处理
     */
    public final void onPrimaryKey() {
        // Left soft key: backs out of the current screen, toggles the battle menu, or leaves the
        // shop; tick is reset at the end for every state that does not return early.
        switch (screenState) {
            case 4: {
                // Leaving an information page always returns to the battle (state 8).
                screenState = 8;
                menuSelection = 0;
                scrollOffset = 0;
                break;
            }
            case 5:
            case 6: {
                if (returnToGame) screenState = 8;
                else screenState = 2;
                break;
            }
            case 8: {
                // The menu cannot be toggled during a cutscene or a scripted event; that path
                // returns early and leaves tick untouched.
                if (!Stage.inCutscene && !Stage.inEvent) {
                    if (!gameMenuOpen) {
                        menuSelection = 0;
                        gameMenuOpen = true;
                        menuBase = 0;
                        attrCursor = 0;
                        equipCursor = 0;
                        skillCursor = 0;
                        slotCursor = 0;
                        scrollOffset = 0;
                    } else {
                        gameMenuOpen = false;
                        scrollOffset = 0;
                        menuSelection = 0;
                        returnToGame = false;
                    }
                    gameHost.resetKeyBuffer();
                    break;
                }
                return;
            }
            case 9: {
                // From the failure screen, restores the saved record and returns to the map
                // through resetBattle, the same path as the timeout.
                saveStore.readRecord();
                resetBattle();
                gameHost.resetKeyBuffer();
                break;
            }
            case 14: {
                screenState = 2;
                // Declines sound on the opening prompt; the title then runs without music.
                soundOn = false;
                break;
            }
            case 15: {
                screenState = 2;
                break;
            }
            case 16: {
                screenState = 2;
                break;
            }
            case 19: {
                // Leaving the shop releases every spawned item through unregister before dropping
                // it, then writes the save.
                for (int i = 0; i < 8; i++) {
                    if (slots[i] != null) {
                        slots[i].unregister();
                    }
                    slots[i] = null;
                }
                screenState = 20;
                if (saveStore != null) {
                    saveStore.writeRecord();
                }
                break;
            }
            case 21: {
                // Declines in the buy dialog by going back to the list without buying.
                screenState = 19;
                break;
            }
            case 29: {
                // Goes back to the title menu from the relive prompt.
                loadBattleImages();
                break;
            }
            default: {
                break;
            }
        }
        tick = 0;
    }

    /**
     * 右软键处理
     */
    public final void onSecondaryKey() {
        // Right soft key: confirms or advances on most screens; for the shop dialog it repeats the
        // price check of state 21.
        switch (screenState) {
            case 2: {
                // Confirms the highlighted title option through the load animation of state 26.
                screenState = 26;
                frame = 0;
                gameHost.resetKeyBuffer();
                return;
            }
            case 4: {
                // Pages through attributes, equipment and skills (1 to 2 to 3 to 1); the task
                // page, and pages opened from the action half of the menu, do not cycle.
                if (menuBase == 0 && subScreen != 4) {
                    subScreen++;
                    subScreen = subScreen > 3 ? (subScreen - 3) : subScreen;
                    scrollOffset = 0;
                    gameHost.resetKeyBuffer();
                    return;
                }
                break;
            }
            case 5:
            case 6: {
                // Pages forward by textMetrics[1] characters, or goes back to the first page once
                // the text is finished.
                if (textFinished) textOffset = 0;
                else textOffset += textMetrics[1];
                gameHost.clearKeyState();
                return;
            }
            case 8: {
                if (!Stage.inCutscene && !Stage.inEvent) {
                    // Opens the in-battle menu, or confirms its highlighted entry when it is
                    // already open.
                    if (!gameMenuOpen) startBattleTurn();
                    else onMainMenuSelect();
                    gameHost.resetKeyBuffer();
                }
                return;
            }
            case 9: {
                saveStore.readRecord();
                // Retries the level: restores the saved record, then reloads the current scene.
                resetToMap();
                gameHost.resetKeyBuffer();
                return;
            }
            case 14: {
                screenState = 2;
                soundOn = true;
                // Accepts sound and starts track 0 with argument 1, the title music also played by
                // loadBattleImages.
                audioPlayer.play(0, 1);
                gameHost.resetKeyBuffer();
                return;
            }
            case 16: {
                gameHost.resetKeyBuffer();
                startNewGame();
                return;
            }
            case 17: {
                if (returnToGame) screenState = 8;
                else screenState = 2;
                if (volumeLevel != 0) {
                    soundOn = true;
                    audioPlayer.setVolume(levelCost(volumeLevel));
                    // In battle, the level's track from categoryOf is started with argument -1; on
                    // the title, track 0 with 1.
                    if (returnToGame) audioPlayer.play(categoryOf(currentLevel), -1);
                    else audioPlayer.play(0, 1);
                } else {
                    soundOn = false;
                    audioPlayer.stop2();
                }
                gameHost.resetKeyBuffer();
                return;
            }
            case 18: {
                screenState = 20;
                return;
            }
            case 19: {
                screenState = 21;
                return;
            }
            case 20: {
                runDialogAction();
                return;
            }
            case 21: {
                // dialogChoice 0 is buy and 1 is give up.
                switch (dialogChoice) {
                    case 0: {
                        if (slots[slotCursor] != null) {
                            if (slots[slotCursor].isPickupType()) {
                                cost = ((EquipItem) slots[slotCursor]).getPrice();
                            } else {
                                cost = ((MagicItem) slots[slotCursor]).getPrice();
                            }
                        }
                        // stats[0] is spent as gold when the purchase completes in state 21; when
                        // it is short, the list shows its banner instead.
                        if (cost > Sprite.player.stats[0]) {
                            screenState = 19;
                            notEnoughGold = true;
                            return;
                        }
                        purchaseOpen = true;
                        purchaseTimer = 0;
                        notEnoughGold = false;
                        return;
                    }
                    case 1: {
                        purchaseOpen = false;
                        dialogChoice = 0;
                        screenState = 19;
                        return;
                    }
                    default:
                        return;
                }
            }
            case 29: {
                // Relive: restarts the story from level 0 with the five scene flags of
                // StoryController cleared, and saves that start right away.
                currentLevel = 0;
                screenState = 12;
                Stage.pendingCount = 0;
                if (soundOn) audioPlayer.stop2();
                StoryController.enteredScene3 = false;
                StoryController.enteredScene9 = false;
                StoryController.enteredScene10 = false;
                StoryController.enteredScene13 = false;
                StoryController.enteredScene15 = false;
                saveStore.writeRecord();
                return;
            }
            default:
                break;
        }
    }

    /**
     * 执行地图菜单的选项
     */
    private void runDialogAction() {
        // Map menu action for menuIndex: 0 replays the level, 1 opens the shop, 2 enters an arena,
        // 3 returns to the title.
        switch (menuIndex) {
            case 0: {
                resetToMap();
                menuIndex = 0;
                return;
            }
            case 1: {
                scrollOffset = 0;
                slotCursor = 0;
                // Releases the previous stock before spawning new items, so the eight slots are
                // rebuilt each time the shop opens.
                for (int i = 0; i < 8; i++) {
                    if (slots[i] != null) {
                        slots[i].unregister();
                    }
                    slots[i] = null;
                }
                for (int i = 0; i < 8; i++) {
                    // The row for level n is waveTable[n - 1], so currentLevel must be 1..18 here.
                    // Values above 75 are magic items with type value minus 76 (76 becomes 0, 81
                    // becomes 5); other values are equipment ids passed to generate.
                    if (waveTable[currentLevel - 1][i] > 75) {
                        MagicItem magic = (MagicItem) overlay.spawnActor(42, -1);
                        // A failed spawn leaves its slot null, and the shop then shows an empty
                        // row.
                        if (magic != null) {
                            magic.itemType = waveTable[currentLevel - 1][i] - 76;
                            slots[i] = magic;
                        }
                    } else {
                        EquipItem equip = (EquipItem) overlay.spawnActor(38, -1);
                        if (equip != null) {
                            equip.generate(0, 0, waveTable[currentLevel - 1][i], 1);
                            slots[i] = equip;
                        }
                    }
                }
                screenState = 19;
                tick = 0;
                return;
            }
            case 2: {
                // Remembers the story level so resetBattle can return to it; the arena used
                // depends on how far the story has gone.
                savedLevel = currentLevel;
                switch (currentLevel) {
                    case 0:
                    case 1:
                    case 2: {
                        currentLevel = 19;
                        currentChapterName = "冰封大陆";
                        break;
                    }
                    case 3:
                    case 4:
                    case 5: {
                        currentLevel = 20;
                        currentChapterName = "诺森平原";
                        break;
                    }
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11: {
                        currentLevel = 21;
                        currentChapterName = "外域空间";
                        break;
                    }
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18: {
                        currentLevel = 22;
                        currentChapterName = "诺森平原";
                        break;
                    }
                    default:
                        break;
                }
                // Loads the arena like a normal level, with state 12 showing currentChapterName
                // and the arena title.
                resetToMap();
                menuIndex = 0;
                return;
            }
            case 3: {
                loadBattleImages();
                menuIndex = 0;
                break;
            }
            default:
                break;
        }
    }

    /**
     * 根据关卡编号获取音乐编号
     */
    private int categoryOf(int level) {
        // Music track for a level: 2 and 3 for the listed levels (arena 20 uses 2), 1 for
        // everything else, the other arenas included.
        switch (level) {
            default: {
                return 1;
            }
            case 2:
            case 3:
            case 5:
            case 8:
            case 11:
            case 14:
            case 20: {
                return 2;
            }
            case 6:
            case 16:
            case 18: {
                return 3;
            }
        }
    }

    /**
     * Enters state 1, where renderFrame loads common data one step per frame.
     */
    public final void startLoading() {
        screenState = 1;
        Stage.pendingCount = 0;
    }

    public final void loadResources() {
        // Opens the save record store with a size argument of 150.
        this.saveStore = SaveStore.open("WARCRAFT1.0", 150);

        byte[] config = ResourceReader.loadResourceBytes("/res/config.bi", 0);
        this.levelCount = ResourceReader.getIntEntry(config, 11);
        this.levelCount = 23;
        this.chapterCount = 6;
        // Line i of entry 6 in /res/param.bin gives the 12 spell slot ids; entries 0..9 of the
        // same file become Monster.levelData.
        String param = ResourceReader.loadString("/res/param.bin", 6);
        Spell.slotIds = new int[12];
        for (int i = 0; i < Spell.slotIds.length; i++) {
            Spell.slotIds[i] = ResourceReader.getIntLine(param, i);
        }
        Monster.levelData = new String[10];
        for (int i = 0; i < Monster.levelData.length; i++) {
            Monster.levelData[i] = ResourceReader.loadString("/res/param.bin", i);
        }
        int count;
        // Entry 25 of the config holds the number of UI strings, and the strings follow from entry
        // 26; state 14 uses strings 0, 1 and 4.
        strings = new String[count = ResourceReader.getIntEntry(config, 25)];
        for (int i2 = 0; i2 < count; i2++) {
            strings[i2] = ResourceReader.getStringEntry(config, i2 + 26);
        }
        System.gc();
    }

    /**
     * Draws one frame for screenState and handles that state's keys; any exception is caught and
     * its text drawn in red instead of ending the frame.
     */
    public final void renderFrame(Graphics g) {
        frameCounter++;
        try {
            switch (screenState) {
                case 0: {
                    gameHost.drawSplash(g);
                    break;
                }
                case 1: {
                    drawLoadingBar(g);
                    // Loads one common step per frame, passing the step number before incrementing
                    // it; when loadCommon reports completion, the sound prompt (state 14) opens
                    // with cheat code input started.
                    if (Stage.loadCommon(Stage.pendingCount++)) {
                        this.gameHost.resetKeyBuffer();
                        currentLevel = 0;
                        this.boardReady = false;
                        this.initIndex = 0;
                        this.blinkCounter = 5;
                        this.chapterIndex = 0;
                        screenState = 14;
                        CheatCodes.start();
                    }
                    break;
                }
                case 2: {
                    DirectGraphics directGraphics;
                    AnimationSprite portrait = AnimationSprite.getCached(2);

                    int key = this.gameHost.pollKey();
                    // The title animation runs until key code 16; frame grows by 2 per call, and
                    // each effect below is tied to a frame range.
                    if (!this.introFinished) {
                        frame += 2;
                        int imageHeight = images[4].getHeight();
                        int w1 = images[1].getWidth();
                        int h1 = images[1].getHeight();
                        int w2 = images[2].getWidth();
                        int h2 = images[2].getHeight();
                        directGraphics = DirectUtils.getDirectGraphics(g);
                        // 清屏
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 176, 208);
                        if (frame > 53) {
                            g.drawImage(images[0], 0, 0, Graphics.LEFT | Graphics.TOP);
                        }
                        // Frames 54..105: images[6] and its mirror slide apart from the centre
                        // line, 2 pixels per frame of progress, clipped to a 100-pixel band.
                        if (frame > 53 && frame < 106) {
                            g.setColor(0x000000);
                            g.fillRect(88, 0, 88, 208);
                            g.setClip(88, 62, 88, 100);
                            g.drawImage(images[6], 88 + ((frame - 54) << 1), 62,
                                    Graphics.TOP | Graphics.RIGHT);
                            directGraphics.drawImage(images[6], 88 + ((frame - 54) << 1), 62,
                                    0, DirectGraphics.FLIP_HORIZONTAL);
                            g.setClip(0, 0, 176, 208);
                        }

                        // Frames 111..162: images[5] slides from the centre toward the left in the
                        // same way; the listed single frames flash the screen black or white.
                        if (frame > 110 && frame < 163) {
                            g.setColor(0x000000);
                            g.fillRect(0, 0, 88, 208);
                            g.setClip(0, 62, 88, 100);
                            g.drawImage(images[5], 88 - ((frame - 111) << 1),
                                    62, Graphics.TOP | Graphics.RIGHT);
                            directGraphics.drawImage(images[5], 88 - ((frame - 111) << 1), 62,
                                    0, DirectGraphics.FLIP_HORIZONTAL);
                            g.setClip(0, 0, 176, 208);
                        } else if (frame == 107 || frame == 108 ||
                                   frame == 166 || frame == 167 ||
                                   frame == 170 || frame == 171) {
                            g.setColor(0x000000);
                            g.fillRect(0, 0, 176, 208);
                        } else if (frame == 109 || frame == 110 ||
                                   frame == 168 || frame == 169 ||
                                   frame == 172 || frame == 173) {
                            g.setColor(0xFFFFFF);
                            g.fillRect(0, 0, 176, 208);
                        }

                        // Alpha fades in the top byte: black fades out over 25 frames after 54 and
                        // after 111, and red fades in over 10 frames before 106 and 166.
                        if (frame > 53 && frame < 80) {
                            MessagePanel.fillBackground(g, 0, 0, 176, 208,
                                    0x000000 | 255 - (frame - 54) * 255 / 25 << 24);
                        } else if (frame > 110 && frame < 137) {
                            MessagePanel.fillBackground(g, 0, 0, 176, 208,
                                    0x000000 | 255 - (frame - 111) * 255 / 25 << 24);
                        } else if (frame > 95 && frame < 106) {
                            MessagePanel.fillBackground(g, 0, 0, 176, 208,
                                    0xCC0000 | (frame - 96) * 255 / 10 << 24);
                        } else if (frame > 155 && frame < 166) {
                            MessagePanel.fillBackground(g, 0, 0, 176, 208,
                                    0xCC0000 | 255 * (frame - 156) / 10 << 24);
                        }

                        if (frame > 9) {
                            g.drawImage(images[3], 88, 0, Graphics.TOP | Graphics.RIGHT);
                            directGraphics.drawImage(images[3], 88, 0,
                                    0, DirectGraphics.FLIP_HORIZONTAL);
                        }
                        // The top picture drops in over frames 0..4: its bottom edge moves from 0
                        // to its full height.
                        if (frame < 5) {
                            g.drawImage(images[4], 88, imageHeight * frame / 5,
                                    Graphics.BOTTOM | Graphics.HCENTER);
                        } else if (frame > 4) {
                            g.drawImage(images[4], 88, imageHeight,
                                    Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        if (frame > 11) {
                            AnimationSprite message = AnimationSprite.getCached(45);
                            if (frame < 40) {
                                // The first title line is revealed by a clip widening over 27
                                // frames (frame 38 gives the full width), with sprite 45 drawn at
                                // the clip edge.
                                g.setClip((176 - w1) / 2, 14, (frame - 11) * w1 / 27, h1 + 2);
                                g.drawImage(images[1], 88, 15, Graphics.TOP | Graphics.HCENTER);
                                g.setClip(0, 0, 176, 208);
                                message.drawFrame(g, 104 + (frame - 11) * w1 / 27, 31, 0,
                                        frame % 14, 0);
                            }
                            if (frame < 54 && frame > 39) {
                                g.drawImage(images[1], 88, 15, Graphics.TOP | Graphics.HCENTER);
                                // The second title line is revealed over frames 40..53 in the same
                                // way, 13 steps wide.
                                g.setClip((176 - w2) / 2, 41, (frame - 40) * w2 / 13, h2 + 2);
                                g.drawImage(images[2], 88, 43, Graphics.TOP | Graphics.HCENTER);
                                g.setClip(0, 0, 176, 208);
                                message.drawFrame(g, 142 + (frame - 40) * w2 / 13, 59, 0,
                                        frame % 14, 0);
                            } else if (frame > 53) {
                                g.drawImage(images[1], 88, 15, Graphics.TOP | Graphics.HCENTER);
                                g.drawImage(images[2], 88, 43, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                        // The prompt text blinks, shown for 8 frames and hidden for 8.
                        if (frame / 8 % 2 == 0) {
                            MessagePanel.drawOutlinedText(g, "按5键继续", 90, 186, 17, 0x000000, 0xFFDA46);
                        }
                        if (key == 16) {
                            this.introFinished = true;
                            for (int i = 5; i < 7; i++) {
                                // The two sliding pictures are needed only here, so they are
                                // released once the animation is skipped.
                                images[i] = null;
                            }
                            frame = 0;
                        }
                        break;
                    }
                    ++frame;
                    g.drawImage(images[0], 0, 0, Graphics.LEFT | Graphics.TOP);

                    g.drawImage(images[3], 88, 0, Graphics.TOP | Graphics.RIGHT);
                    directGraphics = DirectUtils.getDirectGraphics(g);

                    directGraphics.drawImage(images[3], 88, 0, 0, DirectGraphics.FLIP_HORIZONTAL);
                    g.drawImage(images[1], 88, 15, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(images[2], 88, 43, Graphics.TOP | Graphics.HCENTER);

                    // Frames 1..14 slide the menu in: the top picture rises by its height / 8 per
                    // frame while the option ring rises from below the screen.
                    if (frame <= 14) {
                        int imageHeight = images[4].getHeight();
                        g.drawImage(images[4], 88, imageHeight - imageHeight * frame / 8,
                                Graphics.BOTTOM | Graphics.HCENTER);

                        portrait.drawFrame(g, 88, 208 - 5 * (frame - 10), 0, 0, 0);
                        portrait.drawFrame(g, 88, 208 - 5 * (frame - 10), 5, 0, 0);
                        break;
                    }
                    portrait.drawFrame(g, 88, 178, 0, frame % 8, 0);
                    portrait.drawFrame(g, 88, 178, 5 + mapSlot(chapterIndex), 0, 0);
                    // Key code 1 steps to the previous option and 2 to the next, wrapping over
                    // chapterCount, and each plays a 4-frame turn animation (states 28 and 27).
                    if (key == 1) {
                        chapterIndex--;
                        if (chapterIndex < 0) {
                            chapterIndex = chapterCount - 1;
                        }
                        screenState = 28;
                        frame = 0;
                    } else if (key == 2) {
                        chapterIndex++;
                        if (chapterIndex >= chapterCount) {
                            chapterIndex = 0;
                        }
                        screenState = 27;
                        frame = 0;
                    } else if (key == 16) {
                        screenState = 26;
                        frame = 0;
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, 176, 208);
                        this.gameHost.resetKeyBuffer();
                    }
                    break;
                }
                case 3:
                case 13:
                case 18:
                case 22:
                case 23: {
                    break;
                }
                case 4: {
                    int key;
                    this.drawCharacterScreens(g);
                    // Key handling for the list pages: up and down move the cursor and
                    // scrollOffset, and every move sets textScroll to 32 and textPause to 0 so the
                    // new description starts at its first line after a pause.
                    this.gameHost.getKeyState();
                    switch (this.subScreen) {
                        case 1: {
                            key = this.gameHost.pollKey();
                            switch (key) {
                                case 4: {
                                    this.attrCursor--;
                                    // Attributes wrap from 0 to 5 and back; equipment and skills
                                    // below clamp at their ends.
                                    this.attrCursor = this.attrCursor < 0 ? this.attrCursor + 6 : this.attrCursor;
                                    this.scrollOffset--;
                                    this.scrollOffset = this.scrollOffset < 0 ? 0 : this.scrollOffset;
                                    textScroll = 32;
                                    textPause = 0;
                                    break;
                                }
                                case 8: {
                                    this.attrCursor++;
                                    this.attrCursor = this.attrCursor > 5 ? this.attrCursor - 6 : this.attrCursor;
                                    this.scrollOffset++;
                                    this.scrollOffset = this.scrollOffset > 2 ? 2 : this.scrollOffset;
                                    textScroll = 32;
                                    textPause = 0;
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        case 2: {
                            key = this.gameHost.pollKey();
                            switch (key) {
                                case 4: {
                                    this.equipCursor--;
                                    if (this.equipCursor < 0) {
                                        this.equipCursor = 0;
                                    }
                                    this.scrollOffset--;
                                    this.scrollOffset = this.scrollOffset < 0 ? 0 : this.scrollOffset;
                                    textScroll = 32;
                                    textPause = 0;
                                    break;
                                }
                                case 8: {
                                    this.equipCursor++;
                                    if (this.equipCursor > 4) {
                                        this.equipCursor = 4;
                                    }
                                    this.scrollOffset++;
                                    this.scrollOffset = this.scrollOffset > 2 ? 2 : this.scrollOffset;
                                    textScroll = 32;
                                    textPause = 0;
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        case 3: {
                            key = this.gameHost.pollKey();

                            switch (key) {
                                case 4: {
                                    this.skillCursor--;
                                    if (this.skillCursor < 0) {
                                        this.skillCursor = 0;
                                    }
                                    this.scrollOffset--;
                                    this.scrollOffset = this.scrollOffset < 0 ? 0 : this.scrollOffset;

                                    // 文字重新滚动
                                    textScroll = 32;
                                    textPause = 0;
                                    break;
                                }
                                case 8: {
                                    this.skillCursor++;
                                    if (this.skillCursor > 9) {
                                        this.skillCursor = 9;
                                    }
                                    this.scrollOffset++;
                                    this.scrollOffset = this.scrollOffset > 2 ? 2 : this.scrollOffset;
                                    textScroll = 32;
                                    textPause = 0;
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 5:
                case 6: {
                    Graphics grf;
                    grf = g;
                    MessagePanel.tileImage(grf, Stage.portrait, 0, 0, 176, 208);

                    AnimationSprite gameUI = AnimationSprite.getCached(16);
                    gameUI.drawFrame(grf, 88, 4, 7, 0, 0);
                    gameUI.drawFrame(grf, 88, 204, 8, 0, 0);

                    grf.setColor(0x999999);
                    // drawWrappedText returns whether the text ended on this page; the right arrow
                    // frame is drawn only when there is more.
                    textFinished = MessagePanel.drawWrappedText(grf, textBuffer, textOffset,
                            textMetrics[1], textMetrics[2], textMetrics[3], textMetrics[4], 20);

                    if (!this.textFinished) {
                        Stage.images[0].draw(grf, 5, 183, 23);
                    }
                    Stage.images[0].draw(grf, 161, 183, 22);
                    this.gameHost.resetKeyBuffer();
                    break;
                }
                case 8: {
                    // 特效期间隔帧刷新场景
                    if (Stage.currentFx <= 0 || (--Stage.currentFx & 1) == 0) {
                        openStart = nowMillis();
                        overlay.update();
                        openStart = nowMillis() - openStart;

                        // A paused stage ends the frame before painting and before the menu.
                        if (overlay.paused) {
                            return;
                        }
                        openEnd = nowMillis();
                        overlay.paint(g);
                        openEnd = nowMillis() - openEnd;
                    }
                    drawMainMenu(g);
                    break;
                }
                case 9: {
                    MessagePanel.fillRect(g, 0, 0, 176, 208, 0);
                    if (failIcon == null) {
                        failIcon = ResourceReader.loadImage("/res/sptpng6.bin", 10);
                    }
                    g.drawImage(failIcon, (176 - failIcon.getWidth()) / 2, 5, Graphics.TOP | Graphics.LEFT);
                    this.overlay.drawIcon(g, 88, 0, 11, 16);
                    this.overlay.drawIcon(g, 88, 208, 10, 16);
                    MessagePanel.drawSoftKeys(g, overlayTop, overlayBottom, true);
                    drawTransitionText(g, "任务失败，是否继续？", 138,
                            0x3E0400, 0xEA4416, false, this.tick++);

                    // The cast applies before the division, so this is 10 minus whole elapsed
                    // seconds; after 3.5 s it shows 7, and after 11 s it is -1, which ends the
                    // wait.
                    countdown = 10 - (int) (nowMillis() - startTime) / 1000;

                    if (countdown < 0) {
                        // Timeout: restores the saved record and returns to the map through
                        // resetBattle.
                        saveStore.readRecord();
                        resetBattle();
                    } else {
                        MessagePanel.drawOutlinedText(g, "" + countdown, 88,
                                138 + g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER, 0x830007, 0xFEFFCB);
                    }
                    int key = this.gameHost.pollKey();
                    switch (key) {
                        case 16: {
                            // Select retries: restores the saved record and reloads the current
                            // level.
                            saveStore.readRecord();
                            resetToMap();
                            gameHost.resetKeyBuffer();
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 10: {
                    frame++;
                    g.setColor(0x000000);
                    g.fillRect(0, 104, 176, 104);
                    String story = "一切已归于宁静，惨烈的战争仿佛从未发生过。这片大陆上有一个传说，那是关于曾经坠入黑暗的人类王子的传说。";
                    int top = 104 - 3 * GameCanvas.fontHeight;
                    int lines;
                    // lines estimates how many text lines must scroll past, and end = 5 + 16 *
                    // lines because the text moves one line per 16 frames; if lines is 10, end is
                    // 165 and the screen switches at frame 170.
                    int end = 5 + 16 * (lines = story.length() * GameCanvas.fontHeight / 117 + 1
                            + top / GameCanvas.fontHeight + 1);
                    g.drawImage(titleImage, 0, 104, Graphics.BOTTOM | Graphics.LEFT);
                    int imageBottom = titleImage.getHeight() - 1;
                    AnimationSprite ui = AnimationSprite.getCached(16);
                    // Frames 0..4 open a black curtain over the picture, frames up to end hold it
                    // open, and the curtain then closes over 5 frames.
                    if (frame < 5) {
                        g.fillRect(0, 0, 176, 104 - imageBottom * frame / 5);
                        ui.drawFrame(g, 88, 104 - imageBottom * frame / 5, 10, 0, 0);
                    } else if (frame < end) {
                        g.fillRect(0, 0, 176, 104 - imageBottom);
                        ui.drawFrame(g, 88, 104 - imageBottom, 10, 0, 0);
                    } else {
                        g.fillRect(0, 0, 176, 104 - imageBottom + (frame - end) * imageBottom / 5);
                        ui.drawFrame(g, 88, 104 - imageBottom + imageBottom * (frame - end) / 5, 10, 0, 0);
                    }
                    ui.drawFrame(g, 88, 104, 11, 0, 0);
                    if (frame > end + 4) {
                        screenState = 25;
                        frame = 0;
                    }
                    // The clip keeps the scrolling text inside the lower band between the two
                    // ornaments.
                    g.setClip(0, 104 + GameCanvas.fontHeight, 176, 104 - 3 * GameCanvas.fontHeight);
                    if (frame >= 5 && frame < end) {
                        g.setColor(0xC7C7C7);
                        drawTextLines(g, story, 208 - 2 * GameCanvas.fontHeight - frame * GameCanvas.fontHeight / 16,
                                117);
                    }
                    break;
                }
                case 11: {
                    MessagePanel.fillRect(g, 0, 0, 176, 208, 0);
                    g.setColor(0x0000FF);
                    g.drawRect(30, 20, 116, 158);
                    if (frameCounter % 6 > 2) {
                        g.drawString("<  Level " + currentLevel + "   >", 88, 104, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        g.drawString("<   Level " + currentLevel + "    >", 88, 104, Graphics.TOP | Graphics.HCENTER);
                    }
                    int key = this.gameHost.pollKey();
                    // Level picker: codes 1 and 2 step within 0..levelCount-1, and 16 loads the
                    // chosen level.
                    switch (key) {
                        case 1:
                            if (currentLevel > 0) {
                                currentLevel--;
                            }
                            break;
                        case 2:
                            if (currentLevel < levelCount - 1) {
                                currentLevel++;
                            }
                            break;
                        case 16:
                            resetToMap();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 12: {
                    MessagePanel.tileImage(g, Stage.portrait, 0, 0, 176, 208);
                    Stage.instance.drawPanels(g, 65);
                    // One loading step per frame: 60 * pendingCount / 4 pixels, so step 3 gives 45
                    // pixels, shown as 45 * 100 / 60 = 75%.
                    int loadWidth = 60 * Stage.pendingCount / 4;
                    if (currentLevel < 19) {
                        MessagePanel.drawOutlinedText(g, stageTags[currentLevel][0], 88, 75,
                                Graphics.TOP | Graphics.HCENTER, 0x3738DC, 0xFFFFFF);

                        MessagePanel.drawOutlinedText(g, "- " + stageTags[currentLevel][2] + "-", 88, 95,
                                Graphics.TOP | Graphics.HCENTER, 0x3738DC, 0xFFFFFF);
                    } else {
                        MessagePanel.drawOutlinedText(g, currentChapterName, 88, 75,
                                Graphics.TOP | Graphics.HCENTER, 0x3738DC, 0xFFFFFF);

                        MessagePanel.drawOutlinedText(g, "- 角斗场 -", 88, 95,
                                Graphics.TOP | Graphics.HCENTER, 0x3738DC, 0xFFFFFF);
                    }
                    AnimationSprite ui = AnimationSprite.getCached(16);
                    ui.drawFrame(g, 88, 130, 3, 0, 0);
                    g.setColor(0x3D40FF);
                    g.fillRect(58, 127, loadWidth, 4);
                    g.setColor(0x000057);
                    g.fillRect(59, 128, loadWidth - 1, 2);
                    g.drawLine(58, 130, loadWidth + 58, 130);
                    MessagePanel.drawOutlinedText(g, (loadWidth * 100 / 60) + "%", 88, 114,
                            Graphics.TOP | Graphics.HCENTER, 0x000000, 0xFFFFFF);

                    switch (Stage.pendingCount) {
                        case 0: {
                            // Reloading the loaded scene jumps to the final step; any other scene
                            // first drops unused sprite data and the old stage.
                            if (boardReady) {
                                if (Stage.sceneId == currentLevel) {
                                    Stage.pendingCount = 4;
                                    break;
                                }
                                AnimationSprite.markAllUnused();
                                AnimationSprite.purgeUnused();
                                overlay.release();
                                ++Stage.pendingCount;
                                break;
                            }
                            ++Stage.pendingCount;
                            break;
                        }
                        case 4: {
                            // Final step: fixes row metrics, resets the stage, starts the level's
                            // music and starts the transition into the scene (state 24).
                            columnWidth = GameCanvas.fontHeight + 3;
                            rowHeight = GameCanvas.fontHeight + 7;
                            Stage.instance.reset();
                            boardReady = true;
                            this.gameHost.clearKeyState();
                            this.gotoScreen(true, true);
                            if (soundOn) {
                                audioPlayer.play(categoryOf(currentLevel), -1);
                            }
                            Stage.pendingCount = 0;
                            break;
                        }
                        default: {
                            if (Stage.pendingCount > 4) {
                                break;
                            }
                            // Steps 1 to 3 load scene parts 0 to 2; a part that returns true
                            // provides the new Stage.instance.
                            if (Stage.loadScene(this, currentLevel, Stage.pendingCount - 1)) {
                                this.overlay = Stage.instance;
                            }
                            ++Stage.pendingCount;
                        }
                    }
                    break;
                }
                case 14: {
                    MessagePanel.fillRect(g, 0, 0, 176, 208, 0);
                    drawTransitionText(g, strings[4], 104,
                            0x271F27, 0xFFCB00, false, tick++);
                    MessagePanel.drawFooterLabels(g, 0, 0, 176, 208, strings[0], strings[1]);

                    if (cheatEnabled) {
                        g.setClip(0, 0, 176, 208);
                        g.setColor(0x000000);
                        g.fillRect(0, 20, 176, 30);

                        g.setColor(255, 0, 0);
                        g.drawString("作弊器已打开 主角能力增强", 0, 30, 20);
                    }

                    int key = this.gameHost.pollKey();
                    // Every key on the sound prompt is fed to CheatCodes; a match result of 0
                    // turns on cheatEnabled.
                    CheatCodes.recordKey(key);

                    switch (CheatCodes.matchCode()) {
                        case 0: {
                            cheatEnabled = true;
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 15: {
                    MessagePanel.fillRect(g, 0, 0, 176, 208, 0);
                    drawTransitionText(g, promptTexts[6], 104,
                            0x271F27, 0xFFCB00, false, tick++);
                    Stage.images[0].draw(g, 160, 192, 22);
                    break;
                }
                case 16: {
                    MessagePanel.fillRect(g, 0, 0, 176, 208, 0);
                    drawTransitionText(g, "是否覆盖存档", 104,
                            0x271F27, 0xFFCB00, false, tick++);
                    Stage.images[0].draw(g, 2, 192, 24);
                    Stage.images[0].draw(g, 160, 192, 49);
                    break;
                }
                case 17: {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 176, 208);
                    // Slider knob x = 18 + 135 * volumeLevel / 5, so level 0 sits at 18 and level
                    // 5 at 153.
                    int pos = 18 + 135 * volumeLevel / 5;
                    MessagePanel.drawOutlinedText(g, "音量调节", 88, 83,
                            Graphics.BOTTOM | Graphics.HCENTER, 0x063C75, 0xFFFFFF);
                    g.setColor(0x1099FF);
                    g.fillRect(16, 95, 2, 2);
                    g.fillRect(159, 95, 2, 2);
                    g.drawLine(17, 94, 159, 94);
                    g.setColor(0);
                    g.fillRect(18, 95, 140, 3);
                    g.setColor(0x063C75);
                    g.drawLine(16, 97, 17, 97);
                    g.drawLine(159, 97, 160, 97);
                    g.drawLine(17, 98, 159, 98);
                    g.setColor(0);
                    g.drawRect(pos, 92, 4, 8);
                    g.setColor(0x88EBFF);
                    g.fillRect(pos + 1, 93, 3, 4);
                    g.setColor(0x1099FF);
                    g.fillRect(pos + 1, 97, 3, 3);
                    Stage.images[0].draw(g, 3, 193, 24);
                    int key = this.gameHost.pollKey();
                    // Select applies the volume exactly as the right soft key does; codes 1 and 2
                    // change the level, clamped to 0..5.
                    switch (key) {
                        case 16: {
                            if (this.returnToGame) {
                                screenState = 8;
                            } else {
                                screenState = 2;
                            }
                            if (volumeLevel != 0) {
                                soundOn = true;
                                audioPlayer.setVolume(levelCost(volumeLevel));
                                if (this.returnToGame) {
                                    audioPlayer.play(categoryOf(currentLevel), -1);
                                    break;
                                }
                                audioPlayer.play(0, 1);
                                break;
                            }
                            soundOn = false;
                            audioPlayer.stop2();
                            break;
                        }
                        case 1: {
                            volumeLevel = --volumeLevel > 0 ? volumeLevel : 0;
                            break;
                        }
                        case 2: {
                            volumeLevel = ++volumeLevel < 5 ? volumeLevel : 5;
                            break;
                        }
                        default:
                            break;
                    }
                    this.gameHost.resetKeyBuffer();
                    break;
                }
                case 19: {
                    this.drawShopScreen(g);
                    int key = gameHost.pollKey();
                    switch (key) {
                        case 4: {
                            slotCursor--;
                            if (slotCursor < 0) {
                                slotCursor = 0;
                            }
                            this.scrollOffset--;
                            if (this.scrollOffset < 0) {
                                this.scrollOffset = 0;
                            }
                            textScroll = 32;
                            textPause = 0;
                            // Resetting frame restarts the name slide of drawDialogLine for the
                            // newly selected item.
                            frame = 0;
                            break;
                        }
                        case 8: {
                            slotCursor++;
                            if (slotCursor > 7) {
                                slotCursor = 7;
                            }
                            this.scrollOffset++;
                            if (this.scrollOffset > 2) {
                                this.scrollOffset = 2;
                            }
                            textScroll = 32;
                            textPause = 0;
                            frame = 0;
                            break;
                        }
                        // Select opens the buy dialog; tick is still 0 from the list, so its bar
                        // animates open.
                        case 16: {
                            this.gameHost.resetKeyBuffer();
                            screenState = 21;
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 20: {
                    this.drawGameMenu(g);
                    int key = gameHost.pollKey();
                    switch (key) {
                        case 4: {
                            menuIndex--;
                            // The map menu wraps in both directions within 0..3.
                            if (this.menuIndex >= 0) {
                                break;
                            }
                            this.menuIndex += 4;
                            break;
                        }
                        case 8: {
                            menuIndex++;
                            if (this.menuIndex <= 3) {
                                break;
                            }
                            this.menuIndex -= 4;
                            break;
                        }
                        case 16: {
                            this.gameHost.resetKeyBuffer();
                            this.runDialogAction();
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 21: {
                    // The bar opens over five frames; the choices appear only once tick passes 4.
                    if (tick <= 4) {
                        ++tick;
                    }
                    this.drawTransitionBar(g);
                    if (tick > 4) {
                        if (!purchaseOpen) {
                            MessagePanel.drawOutlinedText(g, "购买", 88, 104 + rowHeight + 7, 17, 0, dialogChoice == 1 ? 0x888888 : 0xFFFFFF);
                            MessagePanel.drawOutlinedText(g, "放弃", 88, 104 + 2 * rowHeight + 2, 17, 0, dialogChoice == 0 ? 0x888888 : 0xFFFFFF);
                        } else if (slots[slotCursor] != null) {
                            if (slots[slotCursor].isPickupType()) {
                                EquipItem eq = (EquipItem) slots[slotCursor];
                                MessagePanel.drawOutlinedText(g, "购买" + eq.getName() + "成功", 88, 104 + 3 * rowHeight / 2 + 4,
                                        17, 0, this.dialogChoice == 1 ? 0x888888 : 0xFFFFFF);
                            } else {
                                MagicItem magic = (MagicItem) slots[slotCursor];
                                MessagePanel.drawOutlinedText(g, "购买" + magic.getName() + "成功", 88, 104 + 3 * rowHeight / 2 + 4,
                                        17, 0, this.dialogChoice == 1 ? 0x888888 : 0xFFFFFF);
                            }
                        }
                        if (purchaseOpen) {
                            this.purchaseTimer++;
                        }
                        // The purchase is applied only after the success line has shown for 9
                        // frames, then the list is shown again.
                        if (purchaseTimer > 8) {
                            screenState = 19;

                            if (slots[slotCursor] != null) {
                                if (slots[slotCursor].isPickupType()) {
                                    EquipItem eq = (EquipItem) slots[slotCursor];
                                    Sprite.player.equipSet(eq);
                                    Sprite.player.stats[0] -= eq.getPrice();
                                } else {
                                    MagicItem magic = (MagicItem) slots[slotCursor];
                                    // A magic item's itemType, set from its waveTable value minus
                                    // 76, selects the upgrade applied.
                                    Sprite.player.applyUpgrade(magic.itemType);
                                    Sprite.player.stats[0] -= magic.getPrice();
                                }
                            }

                            purchaseOpen = false;
                            purchaseTimer = 0;
                        }
                    }
                    int key = gameHost.pollKey();
                    switch (key) {
                        case 4:
                        case 8: {
                            // Both up and down toggle between the two choices, since there are
                            // only two.
                            dialogChoice++;
                            if (dialogChoice > 1) {
                                dialogChoice -= 2;
                            }
                            break;
                        }
                        case 16: {
                            gameHost.resetKeyBuffer();

                            switch (dialogChoice) {
                                case 0: {
                                    if (slots[slotCursor] != null) {
                                        if (slots[slotCursor].isPickupType()) {
                                            cost = ((EquipItem) slots[slotCursor]).getPrice();
                                        } else {
                                            cost = ((MagicItem) slots[slotCursor]).getPrice();
                                        }
                                    }
                                    // Same price check as the right soft key in state 21; here
                                    // tick is also cleared so the insufficient-gold banner starts
                                    // from its first step.
                                    if (cost > Sprite.player.stats[0]) {
                                        screenState = 19;
                                        notEnoughGold = true;
                                        tick = 0;
                                    } else {
                                        purchaseOpen = true;
                                        purchaseTimer = 0;
                                        notEnoughGold = false;
                                    }
                                    break;
                                }
                                case 1: {
                                    purchaseOpen = false;
                                    dialogChoice = 0;
                                    screenState = 19;
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 24: {
                    // Stage drives the scene transition and later sets the next state itself.
                    Stage.instance.updateTransition(g, this);
                    break;
                }
                case 25: {
                    this.drawIntroAnimation(g);
                    break;
                }
                case 26: {
                    this.drawLoadScreen(g);
                    break;
                }
                case 27: {
                    g.drawImage(images[0], 0, 0, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(images[3], 88, 0, Graphics.TOP | Graphics.RIGHT);
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
                    directGraphics.drawImage(images[3], 88, 0, 0, DirectGraphics.FLIP_HORIZONTAL);
                    g.drawImage(images[1], 88, 15, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(images[2], 88, 43, Graphics.TOP | Graphics.HCENTER);
                    ++frame;
                    AnimationSprite sprite = AnimationSprite.getCached(2);
                    // Entered after chapterIndex was increased, so the frame shown while turning
                    // is the option being left, chapterIndex - 1 wrapped.
                    sprite.drawFrame(g, 88, 178, 3, frame % 4, 0);
                    sprite.drawFrame(g, 88, 178,
                            5 + mapSlot(chapterIndex - 1 < 0 ? chapterCount - 1 : chapterIndex - 1),
                            0, 0);

                    sprite.drawFrame(g, 88, 178, 12, frame % 4, 0);
                    if (frame == 4) {
                        screenState = 2;
                        // frame 15 makes state 2 skip its slide-in and show the menu at rest.
                        frame = 15;
                    }
                    break;
                }
                case 28: {
                    g.drawImage(images[0], 0, 0, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(images[3], 88, 0, Graphics.TOP | Graphics.RIGHT);
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
                    directGraphics.drawImage(images[3], 88, 0, 0, DirectGraphics.FLIP_HORIZONTAL);
                    g.drawImage(images[1], 88, 15, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(images[2], 88, 43, Graphics.TOP | Graphics.HCENTER);

                    ++frame;
                    AnimationSprite sprite = AnimationSprite.getCached(2);
                    sprite.drawFrame(g, 88, 178, 1, frame % 4, 0);
                    // Mirror of state 27: chapterIndex was already decreased, so the option being
                    // left is chapterIndex + 1 wrapped.
                    sprite.drawFrame(g, 88, 178,
                            5 + mapSlot(chapterIndex + 1 == chapterCount ? 0 : chapterIndex + 1), 0, 0);

                    sprite.drawFrame(g, 88, 178, 12, frame % 4, 0);
                    if (frame == 4) {
                        screenState = 2;
                        frame = 15;
                    }
                    break;
                }
                case 29: {
                    MessagePanel.fillRect(g, 0, 0, 176, 208, 0);
                    drawTransitionText(g, "是否重温逝去的岁月", 104,
                            0x271F27, 0xFFCB00, false, tick++);
                    Stage.images[0].draw(g, 2, 192, 24);
                    Stage.images[0].draw(g, 160, 192, 49);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ex) {
            // The clip is reset first, because the exception may have come while a narrower clip
            // was set.
            g.setClip(0, 0, 176, 208);
            g.setColor(0x000000);
            g.fillRect(0, 20, 176, 30);
            g.setColor(255, 0, 0);
            errorText = "" + ex;
            g.drawString(errorText, 0, 50, 20);
            ex.printStackTrace();
        }
    }

    /**
     * 暂停游戏：战斗中打开菜单并停止音乐
     */
    public final void resumeGame() {
        // Pause handler: opens the in-battle menu when a battle is running outside a cutscene, and
        // stops the music.
        if (screenState == 8 && !Stage.inCutscene) {
            this.startBattleTurn();
        }
        if (audioPlayer != null) {
            audioPlayer.stop2();
        }
        gameHost.resetKeyBuffer();
    }

    /**
     * 开始新游戏并存档
     */
    private void startNewGame() {
        // Frees the title pictures, resets the player and writes a fresh save before loading level
        // 0 through state 12.
        clearImages();
        currentLevel = 0;
        screenState = 12;
        Stage.pendingCount = 0;
        if (soundOn) audioPlayer.stop2();
        this.boardReady = false;
        Sprite.player.reset2();
        saveStore.writeRecord();
    }

    /**
     * 绘制圆角框
     *
     * @param canvasGraphics 画布图形
     * @param x 横坐标
     * @param y 纵坐标
     * @param width 宽度
     * @param color 颜色
     * @param btColor 边框颜色
     */
    private void drawRoundBox(Graphics canvasGraphics, int x, int y, int width,
                              int color, int btColor) {
        // Box height is columnWidth, not a parameter; the fill, an inner white outline and a
        // coloured outer outline are drawn in that order.
        canvasGraphics.setColor(color);
        canvasGraphics.fillRoundRect(x, y - 2, width - 1, columnWidth - 1, 4, 4);

        canvasGraphics.setColor(0xFFFFFF);
        canvasGraphics.drawRoundRect(x, y - 2, width - 2, columnWidth - 2, 4, 4);

        canvasGraphics.setColor(btColor);
        canvasGraphics.drawRoundRect(x - 1, y - 3, width - 1, columnWidth - 1, 4, 4);
    }

    /**
     * 绘制选中框四角的闪烁标记
     *
     * @param canvasGraphics 画布图形
     * @param x 横坐标
     * @param y 纵坐标
     * @param width 宽度
     * @param height 高度
     */
    private void drawCornerMarks(Graphics canvasGraphics, int x, int y, int width,
                                 int height) {
        // Every 4 calls the marks move one pixel, which makes them pulse; the four corners use
        // frame 47 with different high bits ORed in.
        blinkCounter++;
        int offset = blinkCounter / 4 % 2;
        Stage.images[0].drawFrame(canvasGraphics, x + width - offset - 5,
                y - 7 + offset + 1, 47, 0, 0);
        Stage.images[0].drawFrame(canvasGraphics, x + width - offset - 5,
                y + height + 7 - offset - 4, 0x2f | 0x40000000, 0, 0);
        Stage.images[0].drawFrame(canvasGraphics, x + offset + 2,
                y - 7 + offset + 1, 0x2f | 0x80000000, 0, 0);
        Stage.images[0].drawFrame(canvasGraphics, x + offset + 2,
                y + height + 7 - offset - 4, 0x2f | 0x80000000 | 0x40000000, 0, 0);
    }

    /** 多行文字，超过两行时滚动显示 **/
    private static void drawScrollingText(Graphics canvasGraphics, String text, int x, int y, int width, boolean centered) {
        // When the check for slot 6 fails, nothing is drawn at all.
        if (expectedHash6 != hashName(hashStrings[6]) - checkOffset) {
            return;
        }
        int perLine = width / GameCanvas.fontHeight;
        int length = text.length();
        int lineCount;
        // Characters per line are width / fontHeight; with width 136 and a 12-pixel font that is
        // 11, so 20 characters fit on 2 still lines and 25 need 3, which scrolls.
        if ((lineCount = (perLine - 1 + length) / perLine) < 3) {
            for (int index = 0; index < lineCount; index++) {
                String text1 = text.substring(index * perLine, (index + 1) * perLine > length ? length : (index + 1) * perLine);
                if (centered) {
                    MessagePanel.drawOutlinedText(canvasGraphics, text1, 88,
                            y + index * GameCanvas.fontHeight,
                            Graphics.TOP | Graphics.HCENTER, 0x000000, 0xFFEE99);
                } else {
                    canvasGraphics.drawString(text1, x, y + index * GameCanvas.fontHeight,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
            return;
        }
        // Scrolls one sixteenth of a line per frame and pauses about 24 frames at each whole line.
        if (textScroll % 16 != 0) {
            textScroll++;
        } else {
            if (textPause == 24) {
                textPause = 0;
                textScroll++;
            }
            textPause++;
        }
        // The clip shows two lines; the left-aligned branch draws text two lines lower, so it
        // scrolls in from below.
        canvasGraphics.setClip(0, y, 176, 2 * GameCanvas.fontHeight);
        for (int index = 0; index < lineCount; index++) {
            String text1 = text.substring(index * perLine,
                    (index + 1) * perLine > length ? length : (index + 1) * perLine);
            if (centered) {
                MessagePanel.drawOutlinedText(canvasGraphics, text1, 88,
                        y + index * GameCanvas.fontHeight - textScroll * GameCanvas.fontHeight / 16,
                        Graphics.TOP | Graphics.HCENTER, 0x000000, 0xFFEE99);
            } else {
                canvasGraphics.drawString(text1, x,
                        y + (index + 2) * GameCanvas.fontHeight - textScroll * GameCanvas.fontHeight / 16,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        // After all lines and two more have passed (80 sixteenths for 3 lines), the scroll
        // restarts with no pause.
        if (textScroll >= 16 * (lineCount + 2)) {
            textScroll = 0;
            textPause = 24;
        }
        canvasGraphics.setClip(0, 0, 176, 208);
    }

    /** 居中逐行显示，每行按117像素宽度拆分 **/
    private void drawTextLines(Graphics canvasGraphics, String text, int y, int width) {
        // Splits into lines of 117 / fontHeight characters; the width argument is not read.
        int perLine = 117 / GameCanvas.fontHeight;
        int length = text.length();
        int lineCount = (perLine - 1 + length) / perLine;

        for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
            canvasGraphics.drawString(text.substring(lineIndex * perLine,
                    (lineIndex + 1) * perLine > length ? length : (lineIndex + 1) * perLine), 88,
                    y + lineIndex * GameCanvas.fontHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * 音量等级换算为播放音量
     */
    public static int levelCost(int level) {
        // Volume step 1 maps to 10, and other steps to 20 per step (2 gives 40, 5 gives 100).
        return level == 1 ? 10 : level * 20;
    }

    /**
     * 记录任务失败倒计时的开始时间
     */
    public final void recordStartTime() {
        // Uses nowMillis, so the countdown is meaningful only once unlockLevel has been raised.
        startTime = nowMillis();
        gameHost.resetKeyBuffer();
    }

    /**
     * 加载标题界面图片
     */
    public static void loadSpriteImages() {
        // Loads sprite sets 45 and 2 used by the title screen, then the seven title pictures.
        AnimationSprite.load(45, 1);
        AnimationSprite.load(2, 1);
        images = new Image[7];

        for (int index = 0; index < 7; index++) {
            images[index] = ResourceReader.loadImage("/res/sptpng6.bin", index);
        }
    }

    /**
     * 清理图像
     */
    private void clearImages() {
        for (int index = 0; index < 7; index++) {
            images[index] = null;
        }
    }

    /**
     * 释放场景并回到标题菜单
     */
    private void loadBattleImages() {
        // Back to the title: releases the stage and reloads only pictures 0 to 4, since the intro
        // is skipped with introFinished set and frame at 15.
        overlay.release();
        Stage.pendingCount = 0;
        for (int index = 0; index < 5; index++) {
            images[index] = ResourceReader.loadImage("/res/sptpng6.bin", index);
        }
        screenState = 2;
        this.introFinished = true;
        frame = 15;
        if (soundOn) {
            audioPlayer.stop2();
            audioPlayer.play(0, 1);
        }
    }

    public final void resetBattle() {
        // Sets row metrics again in case this runs before state 12 set them, for example after a
        // load from the title.
        columnWidth = GameCanvas.fontHeight + 3;
        rowHeight = GameCanvas.fontHeight + 7;

        // Arena levels (19 and up) return to the story level stored in savedLevel.
        if (currentLevel >= 19) {
            currentLevel = savedLevel;
            savedLevel = 0;
        }
        if (Stage.currentBoss != null) {
            Stage.currentBoss = null;
        }

        gotoScreen(false, false);
    }

    /**
     * 绘制过渡横条，step 为展开的阶段
     *
     * @param canvasGraphics 画布图形
     * @param text 文字
     * @param y 纵坐标
     * @param backColor 底色
     * @param textColor 文字颜色
     * @param unused 未使用
     * @param step 阶段
     */
    public static void drawTransitionText(Graphics canvasGraphics, String text, int y,
                                          int backColor, int textColor, boolean unused, int step) {
        // step 0 draws nothing, 1 and 2 draw a thin white line, 3 and 4 open a coloured bar with
        // the text clipped to its middle, and 5 and up show the full bar; callers pass an
        // increasing tick.
        int height = GameCanvas.fontHeight + 10;
        switch (step) {
            case 0:
                return;
            case 1: {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.drawLine(0, y - 1, 176, y - 1);
                return;
            }
            case 2: {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, y - 2, 176, 4);
                return;
            }
            case 3: {
                canvasGraphics.setColor(backColor);
                canvasGraphics.fillRect(0, y - 3, 176, 5);
                canvasGraphics.setColor(0xFFBE44);
                canvasGraphics.fillRect(0, y - 2, 176, 2);
                return;
            }
            case 4: {
                canvasGraphics.setColor(backColor);
                canvasGraphics.fillRect(0, y - 9, 176, 17);
                canvasGraphics.setColor(0xFFBE44);
                canvasGraphics.drawLine(0, y - 8, 176, y - 8);
                canvasGraphics.drawLine(0, y + 7, 176, y + 7);
                // At step 4 the clip shows only the middle 6 pixels of the text, so the text seems
                // to open with the bar.
                canvasGraphics.setClip(0, y - 3, 176, 6);

                MessagePanel.drawOutlinedText(canvasGraphics, text, 88, y - GameCanvas.fontHeight / 2,
                        Graphics.TOP | Graphics.HCENTER, 0x000000, textColor);

                canvasGraphics.setClip(0, 0, 176, 208);
                return;
            }
            default: {
                canvasGraphics.setColor(backColor);
                canvasGraphics.fillRect(0, y - height / 2, 176, height);
                canvasGraphics.setColor(0x333D33);
                canvasGraphics.drawLine(0, y - height / 2, 176, y - height / 2);
                canvasGraphics.drawLine(0, y + height / 2, 176, y + height / 2);
                canvasGraphics.setColor(textColor);
                canvasGraphics.drawLine(0, y - height / 2 + 1, 176, y - height / 2 + 1);
                canvasGraphics.drawLine(0, y + height / 2 - 1, 176, y + height / 2 - 1);
                MessagePanel.drawOutlinedText(canvasGraphics, text, 88, y - GameCanvas.fontHeight / 2,
                        Graphics.TOP | Graphics.HCENTER, 0x000000, textColor);
                return;
            }
        }
    }

    /**
     * 绘制商店确认框的过渡横条
     *
     * @param g 画布图形
     */
    private void drawTransitionBar(Graphics g) {
        // Same opening steps as drawTransitionText, centred under the list at 104 + 2 * rowHeight;
        // from step 5 it fills two rows where state 21 draws its choices.
        switch (tick) {
            case 0:
                break;
            case 1:
                g.setColor(0xFFFFFF);
                g.drawLine(0, 104 + 2 * rowHeight, 176, 104 + 2 * rowHeight);
                break;
            case 2:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 104 + 2 * rowHeight - 1, 176, 4);
                break;
            case 3:
                g.setColor(0x1E3134);
                g.fillRect(0, 104 + 2 * rowHeight - 3, 176, 5);
                g.setColor(0xFFBE44);
                g.fillRect(0, 104 + 2 * rowHeight - 2, 176, 2);
                break;
            case 4:
                g.setColor(0x1E3134);
                g.fillRect(0, 104 + 2 * rowHeight - 9, 176, 17);
                g.setColor(0xFFBE44);
                g.drawLine(0, 104 + 2 * rowHeight - 8, 176, 104 + 2 * rowHeight - 8);
                g.drawLine(0, 104 + 2 * rowHeight + 7, 176, 104 + 2 * rowHeight + 7);
                g.setClip(0, 104 + rowHeight - 3, 176, 6);
                g.setClip(0, 0, 176, 208);
                break;
            default:
                g.setColor(0x1E3134);
                g.fillRect(0, 104 + rowHeight, 176, 2 * rowHeight);
                g.setColor(0x333D33);
                g.drawLine(0, 104 + rowHeight, 176, 104 + rowHeight);
                g.drawLine(0, 104 + 3 * rowHeight, 176, 104 + 3 * rowHeight);
                g.setColor(0xFFCB00);
                g.drawLine(0, 104 + rowHeight + 1, 176, 104 + rowHeight + 1);
                g.drawLine(0, 104 + 3 * rowHeight - 1, 176, 104 + 3 * rowHeight - 1);
                break;
        }
    }

    /**
     * 跳转画面
     *
     * @param isSceneEnd 是否结束
     * @param flag 标记
     */
    public final void gotoScreen(boolean isSceneEnd, boolean flag) {
        // Records for Stage whether the transition starts with panels at 104 or at 0, together
        // with the sceneEnding flag, and hands control to state 24.
        if (isSceneEnd) {
            Stage.panelOffset = 104;
            Stage.sceneEnding = flag;
        } else {
            Stage.panelOffset = 0;
            Stage.sceneEnding = flag;
        }
        Stage.sceneActive = isSceneEnd;
        screenState = 24;
    }

    /**
     * 根据当前关卡更新胜负条件文本
     */
    public final void refreshBossText() {
        // Story levels use stageInfo; arena levels (19 and up) use fixed texts.
        if (currentLevel < 19) {
            bossInfo[0] = stageInfo[currentLevel][0];
            bossInfo[1] = stageInfo[currentLevel][1];
            return;
        }
        bossInfo[0] = "消灭所有敌人";
        bossInfo[1] = "主角死亡";
    }

    /**
     * 绘制开场制作信息动画
     *
     * @param canvasGraphics 画布图形
     */
    private void drawIntroAnimation(Graphics canvasGraphics) {
        // Credit lines: bars open over frames 1..4, hold to 32, close over 33..37, then a fade
        // over 20 frames; at frame 57 the relive prompt (state 29) opens.
        ++frame;
        canvasGraphics.setColor(0x000000);
        canvasGraphics.fillRect(0, 0, 176, 208);
        canvasGraphics.setColor(0xC7C7C7);
        for (int index = 0; index < 3; index++) {
            canvasGraphics.drawString(chapterNames[index], 88,
                    104 - GameCanvas.fontHeight / 2 + ((index - 1) * GameCanvas.fontHeight),
                    Graphics.TOP | Graphics.HCENTER);
        }

        AnimationSprite sprite = AnimationSprite.getCached(16);
        if (frame < 5) {
            canvasGraphics.setColor(0x000000);
            canvasGraphics.fillRect(0, 0, 176, 104 - GameCanvas.fontHeight * frame / 2);
            canvasGraphics.fillRect(0, 104 + GameCanvas.fontHeight * frame / 2, 176, 176);
            sprite.drawFrame(canvasGraphics, 88,
                    104 - GameCanvas.fontHeight * frame / 2, 10, 0, 0);
            sprite.drawFrame(canvasGraphics, 88,
                    104 + GameCanvas.fontHeight * frame / 2, 11, 0, 0);
        } else if (frame <= 32) {
            sprite.drawFrame(canvasGraphics, 88,
                    104 - 5 * GameCanvas.fontHeight / 2, 10, 0, 0);
            sprite.drawFrame(canvasGraphics, 88,
                    104 + 5 * GameCanvas.fontHeight / 2, 11, 0, 0);
        }
        if (frame > 32 && frame < 38) {
            canvasGraphics.setColor(0x000000);
            canvasGraphics.fillRect(0, 0, 176,
                    104 - GameCanvas.fontHeight * 5 / 2 + (frame - 33) * GameCanvas.fontHeight / 2);
            canvasGraphics.fillRect(0,
                    104 + GameCanvas.fontHeight * 5 / 2 - (frame - 33) * GameCanvas.fontHeight / 2, 176, 208);
            sprite.drawFrame(canvasGraphics, 88,
                    104 - GameCanvas.fontHeight * 5 / 2 + (frame - 33) * GameCanvas.fontHeight / 2, 10, 0, 0);
            sprite.drawFrame(canvasGraphics, 88,
                    104 + GameCanvas.fontHeight * 5 / 2 - (frame - 33) * GameCanvas.fontHeight / 2, 11, 0, 0);
        }
        if (frame > 37) {
            canvasGraphics.setColor(0x000000);
            canvasGraphics.fillRect(0, 0, 176, 208);
            sprite.drawFrame(canvasGraphics, 88, 104, 10, 0, 0);
            sprite.drawFrame(canvasGraphics, 88, 104, 11, 0, 0);
            // Alpha of the fade grows by 255 / 20 per frame; at frame 47 it is 127.
            MessagePanel.fillBackground(canvasGraphics, 0, 0, 176, 208,
                    0x000000 | (frame - 37) * 255 / 20 << 24);
        }
        if (frame > 56) {
            screenState = 29;
            titleImage = null;
            gameHost.resetKeyBuffer();
        }
    }

    /**
     * 绘制名称，超过5个字时在裁剪区内显示或横向滚动
     *
     * @param canvasGraphics 画布图形
     * @param text 显示文字
     * @param x 横坐标
     * @param y 纵坐标
     * @param width 宽度（未使用）
     * @param sliding 是否滚动
     * @param outlined 是否描边
     */
    private void drawDialogLine(Graphics canvasGraphics, String text, int x, int y,
                                int width, boolean sliding, boolean outlined) {
        // Names up to 5 characters are drawn plainly; longer ones are clipped to 5 character
        // widths and, when sliding, scroll left.
        if (text.length() > 5) {
            canvasGraphics.setClip(x, y, 5 * GameCanvas.fontHeight, GameCanvas.fontHeight);
            if (!sliding) {
                if (outlined) {
                    MessagePanel.drawOutlinedText(canvasGraphics,
                            text, x, y, Graphics.TOP | Graphics.LEFT, 0x3B35D5, 0xFFFFFF);
                } else {
                    canvasGraphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // Slides by a quarter of a character per frame; advanceTo adds 10 character widths
                // whenever the text has left the clip. With a 12-pixel font, 8 characters, x 0 and
                // frame 40, -120 becomes 0.
                ++frame;
                if (!outlined) canvasGraphics.drawString(text,
                        advanceTo(x - frame * GameCanvas.fontHeight / 4,
                                  x - text.length() * GameCanvas.fontHeight,
                                  10 * GameCanvas.fontHeight), y, Graphics.TOP | Graphics.LEFT);
                else MessagePanel.drawOutlinedText(canvasGraphics, text,
                        advanceTo(x - frame * GameCanvas.fontHeight / 4,
                                  x - text.length() * GameCanvas.fontHeight,
                                  10 * GameCanvas.fontHeight), y,
                        Graphics.TOP | Graphics.LEFT, 0x3B35D5, 0xFFFFFF);
            }
            canvasGraphics.setClip(0, 0, 176, 208);
        } else {
            if (outlined) MessagePanel.drawOutlinedText(canvasGraphics,
                    text, x, y, Graphics.TOP | Graphics.LEFT, 0x3B35D5, 0xFFFFFF);
            else canvasGraphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 进入结尾故事画面
     */
    public static void startCredits() {
        // Enters the ending screen and loads its picture, index 11 of /res/sptpng6.bin.
        frame = 0;
        screenState = 10;
        titleImage = ResourceReader.loadImage("/res/sptpng6.bin", 11);
    }

    /**
     * 按步长递增，直到超过目标值
     *
     * @param value 起始值
     * @param target 目标值
     * @param step 每次递增的步长
     * @return 结果
     */
    private int advanceTo(int value, int target, int step) {
        // When the check for slot 0 fails, the result is 0.
        if (expectedHash0 != hashName(hashStrings[0]) - checkOffset) {
            return 0;
        }
        // Adds step until value is above target; the result is the first value above target in
        // that sequence.
        while (value <= target) {
            value += step;
        }
        return value;
    }

    /**
     * 索引映射（跳过序号3）
     */
    private int mapSlot(int index) {
        // Returns 0 when the check for slot 5 fails.
        if (expectedHash5 != hashName(hashStrings[5]) - checkOffset) {
            return 0;
        }
        // Option indices 3 and up are moved one up, so options 0..5 use sprite frames 5, 6, 7, 9,
        // 10, 11.
        return (index < 3) ? index : (index + 1);
    }

    /**
     * 初始化RC4状态
     */
    private void initCipherState(byte[] key) {
        // RC4 key schedule: the identity permutation is shuffled by the key; masking with 0xFF
        // makes the signed byte sums work modulo 256.
        for (int i = 0; i < 256; i++)
            rc4State[i] = (byte) i;

        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (j + rc4State[i] + key[i % key.length]) & 0xFF;
            byte t = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = t;
        }
        rc4X = 0;
        rc4Y = 0;
    }

    /**
     * Hash over the string's default-encoding bytes, last byte first: start at 147, then h = h *
     * 147 XOR byte, with int overflow wrapping.
     */
    private static final int hashName(String s) {
        byte[] name = s.getBytes();
        int h = 147;
        try {
            // An exception in the loop is ignored and the hash so far is returned.
            for (int i = name.length; i > 0; ) {
                h = (h * 147) ^ name[--i];
            }
        } catch (Exception e) {
        }

        return h;
    }

    public static long nowMillis() {
        // Returns 0 until the splash thread has raised unlockLevel, so all timing in this class
        // reads 0 before that.
        return unlockLevel >= 1 ? System.currentTimeMillis() : 0;
    }

    public static InputStream openResource(Class cls, String name) {
        if (unlockLevel >= 1) {
            if (cls != null) {
                return cls.getResourceAsStream(name);
            }
            // Without a class, a leading slash is added and the String class loads the resource.
            if (!name.startsWith("/")) {
                name = "/" + name;
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    private String decodeString(String s) {
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        int k = 0;
        for (int i = 0; i < chars.length; i++) {
            // Subtracts 1 from each character, then XORs it with its position (0, 1, 2 and so on).
            chars[i] = (char) (chars[i] - 1 ^ k++);
        }
        return new String(chars);
    }

    /**
     * RC4 加解密
     */
    private void rc4Crypt(byte[] in, int inOffset, byte[] out, int outOffset, int length) {
        // RC4 key stream: each byte advances x, y and swaps, then XORs one input byte; the indices
        // are saved so a later call continues the same stream.
        int x = rc4X;
        int y = rc4Y;
        for (int i = 0; i < length; i++) {
            x = x + 1 & 0xff;
            y = y + rc4State[x] & 0xff;
            byte t = rc4State[x];
            rc4State[x] = rc4State[y];
            rc4State[y] = t;
            out[outOffset + i] = (byte) (in[inOffset + i] ^ rc4State[rc4State[x] + rc4State[y] & 0xff]);
        }
        rc4X = x;
        rc4Y = y;
    }

    /**
     * Standard SHA-1 start values, plus a fresh 64-byte buffer and 80-word schedule.
     */
    private final void resetDigest() {
        digestH0 = 1732584193;
        digestH1 = -271733879;
        digestH2 = -1732584194;
        digestH3 = 271733878;
        digestH4 = 0;
        digestBits = 0L;
        digestFill = 0;
        digestH4 = -1009589776;
        digestBlock = new byte[64];
        digestWords = new int[80];
    }

    /**
     * Writes value as four bytes, most significant first.
     */
    private static void writeInt(byte[] out, int offset, int value) {
        out[offset] = (byte) (value >>> 24);
        out[offset + 1] = (byte) (value >>> 16);
        out[offset + 2] = (byte) (value >>> 8);
        out[offset + 3] = (byte) value;
    }

    /**
     * SHA-1 压缩一个64字节块
     */
    private void compressBlock(byte[] block, int offset) {
        // Reads 16 big-endian words, extends them to 80 with a one-bit left rotation, then runs
        // the four 20-step SHA-1 rounds with their constants.
        int[] w = digestWords;
        int i = 0;
        while (i < 16) {
            w[i] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8 | block[offset + 3] & 0xff;
            i++;
            offset += 4;
        }
        for (int t = 16; t < 80; t++) {
            int v = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            w[t] = v << 1 | v >>> 31;
        }
        int a = digestH0;
        int b = digestH1;
        int c = digestH2;
        int d = digestH3;
        int e = digestH4;
        int t;
        for (t = 0; t < 20; t++) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[t] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 40; t++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 60; t++) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[t] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 80; t++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        // Adds the round results into the chaining values and counts 512 more bits.
        digestH0 += a;
        digestH1 += b;
        digestH2 += c;
        digestH3 += d;
        digestH4 += e;
        digestBits += 512L;
    }

    /**
     * SHA-1 结束：输出 20 字节摘要
     */
    private final void finishDigest(byte[] out, int offset) {
        byte[] block = digestBlock;
        if (block != null) {
            int fill = digestFill;
            // Message length in bits includes the fill bytes still waiting; the 0x80 byte starts
            // the padding.
            long bits = digestBits + (fill << 3);
            block[fill++] = (byte) -128;
            // If fewer than 8 bytes remain for the length, the block is padded and compressed, and
            // the length goes in an extra block.
            if (fill > 56) {
                while (fill < 64) {
                    block[fill++] = (byte) 0;
                }
                compressBlock(block, 0);
                fill = 0;
            }
            while (fill < 56) {
                block[fill++] = (byte) 0;
            }
            // Length goes in the last 8 bytes, big-endian.
            writeInt(block, 56, (int) (bits >> 32));
            writeInt(block, 60, (int) bits);
            compressBlock(block, 0);
            // Dropping the buffers means a repeated call only writes the same result; a new hash
            // needs resetDigest.
            digestBlock = null;
            digestWords = null;
        }
        writeInt(out, offset, digestH0);
        writeInt(out, offset + 4, digestH1);
        writeInt(out, offset + 8, digestH2);
        writeInt(out, offset + 12, digestH3);
        writeInt(out, offset + 16, digestH4);
    }

    /**
     * Returns the 20-byte SHA-1 of everything passed to updateDigest since resetDigest.
     */
    private final byte[] digest() {
        byte[] out = new byte[20];
        finishDigest(out, 0);
        return out;
    }

    private final void updateDigest(byte[] in, int offset, int length) {
        // Completes a partly filled block first; if the new data cannot complete it, the data is
        // only appended by the final copy.
        if (digestFill > 0) {
            int room = 64 - digestFill;
            if (length >= room) {
                System.arraycopy(in, offset, digestBlock, digestFill, room);
                compressBlock(digestBlock, 0);
                digestFill = 0;
                offset += room;
                length -= room;
            }
        }
        // Whole 64-byte blocks are compressed straight from the input; the remainder stays
        // buffered.
        for (; length >= 64; length -= 64) {
            compressBlock(in, offset);
            offset += 64;
        }
        System.arraycopy(in, offset, digestBlock, digestFill, length);
        digestFill += length;
    }

    public static Displayable currentDisplayable() {
        // Returns null unless a Displayable is current and unlockLevel has been raised.
        return Display.getDisplay(midlet).getCurrent() == null ? null : unlockLevel < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void incrementRunState() {
        // Called once after the splash loop ends; it raises unlockLevel, which enables nowMillis,
        // openResource and currentDisplayable.
        unlockLevel++;
    }

    private static int readInt(byte[] in, int offset) {
        // Reads four bytes as a big-endian int.
        return (in[offset] & 0xff) << 24 | (in[offset + 1] & 0xff) << 16 | (in[offset + 2] & 0xff) << 8 | in[offset + 3] & 0xff;
    }

    /**
     * 校验并解密数据包
     */
    private byte[] unseal(byte[] key, byte[] sealed) {
        // Package: byte 0 is the version and bytes 1..7 a salt; the rest is RC4 text holding a
        // 4-byte size, a 4-byte marker, the payload and a 20-byte SHA-1 check.
        int length = sealed.length;
        if (length >= 36 && sealed[0] == cipherVersion) {
            resetDigest();
            updateDigest(sealed, 1, 7);
            updateDigest(key, 0, key.length);
            // RC4 key is SHA-1 of the salt followed by the key bytes.
            initCipherState(digest());
            byte[] plain = new byte[length - 8];
            rc4Crypt(sealed, 8, plain, 0, length - 8);
            // The check covers the 8 header bytes and all decrypted bytes except the last 20,
            // which hold the expected digest.
            resetDigest();
            updateDigest(sealed, 0, 8);
            updateDigest(plain, 0, length - 28);
            byte[] check = digest();
            for (int i = 0; i < 20; i++) {
                if (check[i] != plain[length - 28 + i]) {
                    // Any digest mismatch rejects the package.
                    throw new IllegalArgumentException();
                }
            }
            int size = readInt(plain, 0);
            int marker = readInt(plain, 4);
            byte[] out = new byte[size];
            if (marker == -1) {
                // Payload length is length - 36 (8 header, 8 size and marker, 20 check); a package
                // of 136 bytes yields 100. The marker must be -1.
                System.arraycopy(plain, 8, out, 0, length - 36);
                return out;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds a 16-byte key from two 8-character strings passed through decodeString and unseals
     * data; any failure gives null.
     */
    private byte[] unsealData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("22bhbbe2").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("33bc1>?6").getBytes(), 0, key, 8, 8);
            return unseal(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解出校验串与启动画面
     */
    private void initStrings() {
        try {
            // A null result makes the loop below throw, which the catch turns into an exit.
            data = unsealData();
            int offset = 0;
            // The first 80 bytes become 20 ints, stored as decimal text for the hash checks.
            for (int i = 0; i < hashStrings.length; i++) {
                hashStrings[i] = "" + ((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
                        | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff);
                offset += 4;
            }
            // Bytes after the first 80 are an image for the splash.
            logoImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            // No logo means the MIDlet is ended.
            if (logoImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Outlined text: black copies one pixel up, left, right and down, then white on top.
     */
    private static final void DrawEffect(Graphics g, String str, int x, int y) {
        g.setColor(0x000000);
        g.drawString(str, x, y - 1, Graphics.LEFT | Graphics.TOP);

        g.drawString(str, x - 1, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(str, x + 1, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(str, x, y + 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xFFFFFF);
        g.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Runs after the splash loop: asks the GameMIDlet to restart and then resume; run ignores
     * exceptions from it.
     */
    public void runExitHook() throws Exception {
        ((GameMIDlet) midlet).restartGame();
        ((GameMIDlet) midlet).resumeGame();
    }

    private void idleTick() {

    }

    /**
     * 启动画面用的构造
     */
    public MainCanvas(MIDlet midlet, int i) {
        // Splash constructor: sets the 64 ms frame and 2048 ms total, resets checkOffset, unseals
        // the package, then shows this canvas full screen.
        frameMillis = 64;
        runLimit = 2048L;
        checkOffset = 0L;
        MainCanvas.midlet = midlet;
        initStrings();
        setFullScreenMode(true);
        Display.getDisplay(MainCanvas.midlet).setCurrent(this);
    }

    /**
     * Repaints at about frameMillis per frame while shown, adding frameMillis to checkOffset each
     * time, whether or not it slept; frames while hidden are not counted.
     */
    public void run() {
        while (checkOffset < runLimit) {
            if (isShown()) {
                long currentTimeMillis = System.currentTimeMillis();
                idleTick();
                repaint();
                serviceRepaints();

                int elapsed = (int) (System.currentTimeMillis() - currentTimeMillis);
                if (elapsed < frameMillis) {
                    try {
                        Thread.sleep(frameMillis - elapsed);
                    } catch (Exception e) {
                    }
                    checkOffset += frameMillis;
                } else {
                    checkOffset += frameMillis;
                }
            }
        }

        // After 32 counted frames the lock is lifted and control passes to the MIDlet.
        incrementRunState();
        try {
            runExitHook();
        } catch (Exception e) {
        }
    }

    /**
     * Starts run on a new thread; run must not be called on the UI thread, since it loops with
     * sleeps.
     */
    public void startGameThread() {
        new Thread(this).start();
    }

    public void paint(Graphics g) {
        // Splash drawing only happens while unlockLevel is 0; afterwards paint draws nothing.
        if (unlockLevel < 1) {
            if (decodeIndex < 20) {
                // Transforms one check string per paint, so the 20 slots are ready after 20
                // painted frames.
                hashStrings[decodeIndex] = decodeString(hashStrings[decodeIndex]);
                decodeIndex++;
            }

            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);

            if (logoImage != null) {
                g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

            byte[] brand = brandBytes;
            String sysRef = new String(brand);
            // The text is drawn at -20, -20, outside the top-left corner.
            DrawEffect(g, sysRef, -20, -20);
        }
    }

    /**
     * True when the slot 0 check fails, as seen by advanceTo.
     */
    public static boolean checkSlot0() {
        return expectedHash0 != hashName(hashStrings[0]) - checkOffset;
    }

    /**
     * True when the slot 13 check fails.
     */
    public static boolean checkSlot13() {
        return expectedHash13 != hashName(hashStrings[13]) - checkOffset;
    }

    /**
     * True when the slot 5 check fails, as seen by mapSlot.
     */
    public static boolean checkSlot5() {
        return expectedHash5 != hashName(hashStrings[5]) - checkOffset;
    }
}
