/*
 * Runs the game's screen flow around the playing level: resource loading, the volume screen, the
 * intro, the title carousel, help texts, the chapter map and shop, the character menus, level
 * loading, game over and the ending. The static state selects the screen, and each render call
 * draws one frame of it, usually polls a key from the canvas and moves state or
 * Scene.transitionState forward; update and onCancel make their own per-state changes to the same
 * fields. Scene.transitionState is reused as the step or frame counter of whichever screen is
 * active, so code that sets state must also set the step that screen starts from. Hero data is
 * read and changed through Actor.hero, and the chapter, shop and character pages share subState,
 * dialogOpen, shopPanel and Ui.choice.
 */
package com.obvilio.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.obvilio.engine.Animation;
import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.TileMap;
import com.obvilio.util.DialogCursor;
import com.obvilio.util.ListPanel;
import com.obvilio.util.Resources;
import com.obvilio.util.SaveStore;
import com.obvilio.util.Ui;

import unnamed.Guard;

/**
 * One instance is built per canvas, but most fields are static and are read as GameScreen.x, so
 * screen state is shared with the scene and with the list panels, which receive this instance.
 */
public final class GameScreen {

    /**
     * Starts false; the first confirmation of the volume screen (state 14) sends play to the intro
     * (state 29) and sets it, and every later confirmation goes to the title (state 2) instead.
     */
    private boolean firstPlay = false;
    public static com.obvilio.game.sound.SoundPlayer soundPlayer;

    /**
     * Colour table and step list handed to Scene.drawSegmentedBar for each of the three attribute
     * bars on the character screen.
     */
    private static final int[][] paletteColors = {{6209024}, {12058410}, {10516991}, {15668094}};
    private static final int[] barSteps = {6};

    /**
     * Intro image and its three animations are loaded when common loading finishes in state 1 and
     * nulled when introTick reaches 115; introTick counts intro frames, and its value picks what
     * state 29 draws.
     */
    private Image introImage;
    private Animation introAnimA, introAnimB, introAnimC;
    private int introTick;

    /**
     * Opened in loadResources; load restores a save before startLevel, save writes one when a
     * chapter starts, and saveSettings stores the volume choice.
     */
    public SaveStore audio;
    /**
     * menuIndex picks one of the menuCount entries in menuItems on the pause screen (state 3) and
     * wraps at both ends.
     */
    private int menuCount, menuIndex;
    private String[] menuItems;

    /**
     * Set to 54 in loadResources; the level select screen (state 16) keeps levelIndex in 0 to 53
     * with it.
     */
    private int levelCount;

    /**
     * Level that state 4 loads; it is compared with Scene.sceneId to decide whether the loaded
     * scene can be resumed instead of rebuilt.
     */
    public static int levelIndex;

    /**
     * Chapter number 0 to 8 chosen by updateLevelTier; it indexes the rectangle table E and the
     * chapter texts F and G on the chapter map.
     */
    public static int spriteIndex;

    /**
     * Set true once a scene has been started in state 4 and cleared before new games and reloads,
     * so the reuse test in state 4 only matches a level that is still loaded.
     */
    private boolean mapReady; // 地图是否已加载完毕

    private int carouselOffset;

    /**
     * Selected title entry, 0 to carouselCount - 1; it indexes menuIdleActions and
     * menuPressActions and decides what the confirm sequence in state 25 opens.
     */
    private int carouselIndex;
    /**
     * Set to 6 when common loading finishes, matching the six entries of the two action tables.
     */
    private int carouselCount;

    /**
     * Text shown in states 10 and 11, loaded from string.bin with its box written into textBox;
     * textOffset is how far it has scrolled, and textDone holds the latest result of
     * Ui.drawScrollText.
     */
    private String pendingText;
    private int textOffset;
    private boolean textDone;

    /**
     * Screen selector for render, update and onCancel; a new value takes effect on the next call,
     * since each call handles only the state it started with.
     */
    public static int state;
    /**
     * Counts render calls; used for blinking prompts, colour cycling and the Ui.tick rate.
     */
    public static int frameCount;
    protected GameCanvas canvas;
    /**
     * Scene of the current level, taken from Scene.instance when Scene.loadScene reports a step
     * complete in state 4.
     */
    private Scene scene;

    /**
     * Filled in loadResources from dialogTexts; state 15 shows entry 5 as its question.
     */
    private static String[] configLabels;
    /**
     * Spawned with id 42 at the first level load, or taken from Scene.actorPools on the chapter
     * map, and then reused by drawActor on the character and shop screens.
     */
    private static Actor actorSprite;
    /**
     * Five ints written by Resources.loadText; entry 1 is the per-update scroll step used in state
     * 10 and 11, and entries 1 to 4 are passed to Ui.drawScrollText.
     */
    private static int[] textBox = new int[5];

    /**
     * Once true it stays true; a new game then goes to the level select screen (state 16) instead
     * of straight to level 0.
     */
    public boolean cheatEnabled;
    /**
     * Decimal digits appended by two keys on the volume screen; it only equals 779977 if exactly
     * those six digits were entered since it was last zero.
     */
    private int cheatCode;

    /**
     * Seven fixed texts: yes, no, continue, back, two questions and the no-save message shown in
     * state 27.
     */
    private String[] dialogTexts;

    /**
     * Title actor actions for carousel entry i: idle action 2i and the matching press action 2i +
     * 1.
     */
    private static final int[] menuIdleActions = {0, 2, 4, 6, 8, 10};
    private static final int[] menuPressActions = {1, 3, 5, 7, 9, 11};

    /**
     * Set when state 4 resumes the already loaded scene instead of loading it again.
     */
    public static boolean sceneReused;
    /**
     * Music is on while volume is above 0; set whenever the volume screen is confirmed, and
     * checked before each stop or play call in this class except in returnToMenu.
     */
    public static boolean musicOn;
    /**
     * Volume step 0 to 7, starting at 4; it is sent to the player as volume * 100 / 7.
     */
    public static int volume = 4;

    /**
     * Wall-clock time taken each frame at chapter-map step -3.
     */
    private long clockMs;

    /**
     * Whichever list is active: a SkillList on the skills page of state 17 or a ShopList in the
     * shop; handleMenuKey reads its selected index.
     */
    private static ListPanel shopPanel;
    /**
     * Page inside state 17 (-1 attributes, 0 items, 1 skills) and state 21 (3 shop, 4 chapter
     * map); handleMenuKey dispatches on it, and resetGameState sets it to -1.
     */
    public int subState;
    /**
     * Actor drawn on the pause bar (action 2) and on the loading screen (action 0 while loading, 1
     * once finished); returnToMenu resets its animation.
     */
    public static Actor sprite;
    /**
     * Delayed handover from the loading screen: step 4 sets nextState to 5, loadFinished and
     * loadDelay 2, and the test at the top of state 4 switches state once loadDelay has counted
     * below zero.
     */
    private static boolean loadFinished;
    private static byte loadDelay;
    private static int nextState = -1;
    /**
     * countdownStart is set by startCountdown; state 19 derives countdownLeft from it every frame.
     */
    private int countdownLeft;
    private long countdownStart;
    /**
     * Scroll counter of the ending text in state 9; the text moves up two pixels per frame.
     */
    private int scrollTick = 0;
    /**
     * Shared cursor: 0 to 2 selects an attribute row, 3 to 14 an inventory slot; update sets it to
     * 0 or 3 when the page changes.
     */
    public static int cursor = 0;
    /**
     * Position handed to Ui.drawCursor on the item page; it starts at -100, -100, and nothing in
     * this class moves it.
     */
    public static int cursorX = -100;
    public static int cursorY = -100;
    /**
     * Size of one item slot in pixels; slots are placed slotSize + 1 apart, and the shop list row
     * height is the larger of this and the font height.
     */
    private static int slotSize = 22;
    /**
     * True while a choice dialog is shown on the item, skill or shop page; while true,
     * handleMenuKey sends keys to Ui.choice instead of the page.
     */
    public boolean dialogOpen;
    /**
     * Item slot the item dialog acts on; the shop and openReplaceMenu also write it.
     */
    private int selectedSlot;
    private String[] dialogOptions;
    private DialogCursor dialogCursor = new DialogCursor();
    /**
     * statChanged holds one flag per attribute, set by drawEquipScreen when an attribute differs
     * from the matching last value; saveStats takes the snapshot and clears the flags.
     */
    private static int[] statChanged = {0, 0, 0};
    private static int lastPower;
    private static int lastLife;
    private static int lastEndurance;
    /**
     * Items on sale, kept sorted by price by refreshShop; shopPanel.selected indexes it.
     */
    public Vector shopItems;
    /**
     * Short shop message with a frame count of 6, read and counted down through the static
     * accessors at the end of the class.
     */
    private byte messageTimer;
    private String pendingMessage;
    /**
     * Set when the volume or help screen was opened from the pause menu, so confirming or leaving
     * returns to play (state 5) instead of the title.
     */
    private boolean pendingReturn;
    /**
     * Work values of updateRank: kill count, attributes[4] and the weighted score computed from
     * them.
     */
    private int rankBase;
    private int rankExtra;
    private int rankScore;
    /**
     * Carousel actor on the title, created by loadSpriteSheets and dropped by releaseSprites.
     */
    private static Actor titleSprite;
    /**
     * Chapter map image, loaded by updateLevelTier and drawn on the chapter page.
     */
    private static Image tileImage;
    /**
     * Top of the chapter map image; the rectangles in E are drawn relative to it.
     */
    private static byte mapTop = 56;
    private static byte mapLeft = 0;

    /**
     * Chapter subtitles, indexed by spriteIndex and shown as "- name -".
     */
    private static final String[] F = {"事端", "火速", "遭遇", "纠缠", "终结", "再会", "假相", "聚首", "激斗"};
    /**
     * Chinese numerals one to nine for the "第 n 幕" chapter heading.
     */
    private static final String[] G = {"一", "二", "三", "四", "五", "六", "七", "八", "九",};
    /**
     * For each chapter, x, y, width and height of the rectangle outlined over the map; x is used
     * as is and y is shifted down by mapTop.
     */
    private static final int[][] E = {
            {0, 132, 37, 76},
            {0, 43, 38, 91},
            {0, 3, 38, 37},
            {183, 3, 58, 44},
            {150, 55, 91, 67},
            {51, 3, 119, 70},
            {51, 83, 94, 57},
            {47, 152, 92, 56},
            {151, 135, 90, 73},
    };

    /**
     * Eight rank titles; updateRank stores title k together with tier k in attributes[5].
     */
    public static final String[] rankTitles = {"忍者学徒", "下忍",
            "中忍", "上忍",
            "潜行者", "刺客",
            "迅影", "夜幕杀手"};

    static {
        short[][] mapPoints = {{3, 71, 171}, {3, 96, 188}, {3, 92, 148}, {3, 126, 165}, {3, 124, 130}, {3, 104, 117},
                {3, 101, 93}, {3, 69, 119}, {3, 90, 67}, {2, 194, 100}, {0, 173, 111}, {0, 156, 97}, {5, 135, 115},
                {5, 129, 85}, {5, 53, 136}};
    }

    // 完整性校验值
    public static int guardKey8 = 56474;

    /**
     * Like guardKey8 above, each key is compared with Guard.codes at its own index at the top of
     * the methods below; if the two differ, the method returns at once, yielding null or 0 where
     * it has a result.
     */
    public static int guardKey9 = 22301;

    public static int guardKey10 = 7368;

    public static int guardKey11 = 22301;

    public static int guardKey12 = 20560;

    public static int guardKey13 = 53597;

    /**
     * Only sets up the fixed texts and the pause menu and sets state 0 (splash); resources come
     * later through loadResources and state 1.
     */
    public GameScreen(GameCanvas canvasIn) {
        dialogTexts = (new String[]{
                "是", "否", "继续", "返回",
                "是否开启声音？", "是否覆盖存档？", "暂无存档"
        });
        menuItems = (new String[]{
                "继续游戏", "声音选项", "游戏帮助", "返回菜单"
        });
        // Cached so the pause menu wraps at the array length.
        menuCount = menuItems.length;
        menuIndex = 0;
        this.canvas = canvasIn;
        state = 0;
    }

    /**
     * Returns null instead of the canvas when the key check fails.
     */
    public final GameCanvas getCanvas() {
        if (guardKey8 != Guard.codes[8]) {
            return null;
        }
        return this.canvas;
    }

    /**
     * Clears the hero's per-level flags, floating texts and buffs, the scene's popup, fade, shake,
     * target and timer, and sets subState to -1, so a started or restarted level begins without
     * leftovers from the last one.
     */
    public final void resetGameState() {
        if (guardKey13 != Guard.codes[13]) {
            return;
        }
        Actor.hero.mode = 0;
        Actor.hero.timer = 0;
        Actor.hero.airborne = false;
        Actor.hero.attacking = false;
        Actor.hero.hurt = false;
        Actor.hero.blocking = false;
        Actor.hero.charging = false;
        // Each non-null floating text slot is emptied; the array itself keeps its length.
        for (int i = 0; i < Actor.hero.floatingTexts.length; ++i) {
            if (Actor.hero.floatingTexts[i] == null) {
                continue;
            }
            Actor.hero.floatingTexts[i] = null;
        }
        Actor.hero.menuOpen = false;
        Scene.popupTimer = 0;
        Scene.fadeFrames = 0;
        Scene.shakeFrames = 0;
        Scene.targetEnemy = null;
        subState = -1;
        Actor.hero.powerBuffTime = 0;
        Actor.hero.guardBuffTime = 0;
        Scene.timerActive = false;
        Scene.timerSeconds = 0;
        Actor.hero.climbing = false;
    }

    /**
     * Entry point for loading a level: sets step 0 and state 4, stops music when it is on and
     * resets the hero; state 4 then loads levelIndex over the next frames.
     */
    public final void startLevel() {
        if (guardKey8 != Guard.codes[8]) {
            return;
        }
        Scene.transitionState = 0;
        GameScreen.state = 4;
        if (musicOn) {
            soundPlayer.stop();
        }
        this.resetGameState();
    }

    /**
     * Per-state action for states 5, 10, 11, 14, 15, 17 and 19; other states ignore it.
     */
    public final void update() {
        if (guardKey11 != Guard.codes[11]) {
            return;
        }
        switch (state) {
            case 10:
            case 11: {
                // Once the text has been shown to its end, the offset goes back to 0 instead of
                // moving further, so the text starts again.
                if (textDone) {
                    textOffset = 0;
                    return;
                }
                textOffset += textBox[1];
                return;
            }
            // From play, opens the pause menu through returnToMenu.
            case 5: {
                this.returnToMenu();
                canvas.clearKeys();
                return;
            }
            // Game over: restores the save and restarts its level; the fall-through into default
            // only leaves the switch.
            case 19: {
                audio.load();
                this.startLevel();
                canvas.clearKeys();
            }
            default: {
                break;
            }
            // Cycles the character pages -1, 0, 1 and back to -1, closing any open dialog; the
            // cursor is set to the first valid index of the new page (0 for attributes, 3 for the
            // first inventory slot).
            case 17: {
                subState += 1;
                if (subState > 1) {
                    subState = -1;
                }
                switch (subState) {
                    case -1: {
                        this.dialogOpen = false;
                        GameScreen.cursor = 0;
                        return;
                    }
                    case 0: {
                        this.dialogOpen = false;
                        GameScreen.cursor = 3;
                        return;
                    }
                    case 1: {
                        this.dialogOpen = false;
                        // A fresh skill list is built on each visit, sized by the hero's skill
                        // count.
                        GameScreen.shopPanel = new SkillList(this);
                        shopPanel.layout(16, 140, 211, 50, Actor.hero.skillCount(), 211, GameCanvas.fontHeight);
                    }
                }
                return;
            }
            // Confirmed overwrite of the save: drops the title graphics and starts a new game on
            // the chapter map at step -3 with level 0.
            case 15: {
                this.releaseSprites();
                GameScreen.state = 21;
                Scene.transitionState = -3;
                subState = 4;
                GameScreen.levelIndex = 0;
                this.updateLevelTier();
                return;
            }
            // Same confirmation as key 16 in render state 14: volume 0 turns music off, otherwise
            // the player gets volume * 100 / 7, for example 4 gives 57 and 7 gives 100; the choice
            // is saved and the next screen is chosen as in render.
            case 14: {
                if (volume == 0) {
                    musicOn = false;
                } else {
                    GameScreen.musicOn = true;
                    GameScreen.soundPlayer.setVolume(volume * 100 / 7);
                }
                this.audio.saveSettings(149, 1, 1);
                if (pendingReturn) {
                    pendingReturn = false;
                    GameScreen.state = 5;
                } else if (!this.firstPlay) {
                    Scene.transitionState = 0;
                    this.firstPlay = true;
                    GameScreen.state = 29;
                } else {
                    Scene.transitionState = 25;
                    GameScreen.state = 2;
                }
                canvas.clearKeys();
                return;
            }
        }
    }

    /**
     * Leaves the text, overwrite and no-save screens, opens the character screen from play, closes
     * it again and declines to continue after game over.
     */
    public final void onCancel() {
        if (guardKey11 != Guard.codes[11]) {
            return;
        }
        switch (state) {
            case 10:
            case 11:
            case 15:
            case 27: {
                // This value is replaced on both branches below.
                GameScreen.state = 10;
                if (pendingReturn) {
                    pendingReturn = false;
                    GameScreen.state = 5;
                } else {
                    Scene.transitionState = 25;
                    GameScreen.state = 2;
                }
                textOffset = 0;
                this.pendingText = null;
                canvas.clearKeys();
                return;
            }
            // Opening the character screen snapshots the attributes with saveStats, so
            // drawEquipScreen only flags changes made while it is open.
            case 5: {
                GameScreen.state = 17;
                subState = -1;
                cursor = 0;
                GameScreen.saveStats();
                dialogOpen = false;
                canvas.clearKeys();
                return;
            }
            case 17: {
                GameScreen.state = 5;
                return;
            }
            // Declining to continue reloads the title graphics and shows the title already settled
            // at step 25.
            case 19: {
                GameScreen.loadSpriteSheets();
                GameScreen.state = 2;
                Scene.transitionState = 25;
                canvas.clearKeys();
            }
            default: {
                break;
            }
        }
    }

    /**
     * Starts common loading: state 1 from step 0.
     */
    public final void startLoading() {
        if (guardKey12 != Guard.codes[12]) {
            return;
        }
        GameScreen.state = 1;
        Scene.transitionState = 0;
    }

    /**
     * Opens the save store, reads the label count from config.bi and the movement tuning from
     * param.bin; it must run before the first render of state 14 and the title, which use the
     * store and Tuning.
     */
    public final void loadResources() {

        if (guardKey10 != Guard.codes[10]) {

            return;
        }

        audio = SaveStore.open("REDCLIFF1.0", 150);


        byte[] arrayOfByte = Resources.loadBytes("/res/config.bi", 0);


        // Fixed level count; only the level select screen uses it.
        levelCount = 54;

        // 加载配置标签
        int labelCount = Resources.readInt(arrayOfByte, 25);
        // The count read at offset 25 of config.bi must not exceed the seven dialogTexts entries,
        // or the copy below throws.
        configLabels = new String[labelCount];

        for (int i = 0; i < labelCount; ++i) {

            configLabels[i] = dialogTexts[i];
        }

        String params = Resources.loadString("/res/param.bin", 0);
        // Each tuning value is shifted left by 10 into the same fixed point as actor positions, so
        // a parameter of 3 becomes 3072.
        Tuning.walkSpeed = (Resources.paramAt(params, 8) << 10);
        Resources.paramAt(params, 9);
        Resources.paramAt(params, 10);
        Tuning.runSpeed = (Resources.paramAt(params, 26) << 10);
        Tuning.jumpSpeed = (Resources.paramAt(params, 11) << 10);
        Resources.paramAt(params, 12);
        Resources.paramAt(params, 13);
        Tuning.jumpHeight = (Resources.paramAt(params, 27) << 10);
        Resources.paramAt(params, 14);
        Resources.paramAt(params, 15);
        Resources.paramAt(params, 16);
        Resources.paramAt(params, 28);
        Resources.paramAt(params, 17);
        Resources.paramAt(params, 18);
        Resources.paramAt(params, 19);
        Resources.paramAt(params, 29);
        Tuning.gravity = (Resources.paramAt(params, 20) << 10);
        Tuning.maxFallSpeed = (Resources.paramAt(params, 21) << 10);
        Tuning.dashSpeed = (Resources.paramAt(params, 22) << 10);
        Tuning.knockback = (Resources.paramAt(params, 30) << 10);
        Resources.paramAt(params, 23);
        Resources.paramAt(params, 24);
        Resources.paramAt(params, 25);
        Resources.paramAt(params, 31);

        // Asks for collection after the config bytes and the parameter string are no longer
        // referenced.
        System.gc();
    }

    /**
     * Draws one frame of the current state and handles its key; any Exception thrown during the
     * frame is caught below and drawn on screen.
     */
    public final void render(final Graphics graphics) {
        if (guardKey12 != Guard.codes[12]) {
            return;
        }
        // frameCount rises every call and Ui.tick every second call, so frameCount 2, 4, 6 each
        // advance Ui.tick once.
        ++frameCount;
        if (frameCount % 2 == 0) {
            ++Ui.tick;
        }
        try {
            switch (GameScreen.state) {
                // These states draw nothing here.
                case 6:
                case 7:
                case 12:
                case 13:
                case 18: {
                    return;
                }
                case 9: {
                    // Ending: step 0 scrolls the text, steps 1 to 30 fade to black, and step 31
                    // clears the scene and returns to the title.
                    switch (Scene.transitionState) {
                        case 31: {
                            Scene.clearAll();
                            GameScreen.loadSpriteSheets();
                            GameScreen.state = 2;
                            Scene.transitionState = 0;
                            this.canvas.clearKeys();
                            return;
                        }
                        case 0: {
                            graphics.setColor(1114129);
                            graphics.fillRect(0, 0, 240, 320);
                            graphics.setColor(16580429);
                            // The text's top is 320 - 2 * scrollTick, so it starts at the bottom
                            // edge and rises two pixels per frame.
                            this.drawWrappedText(graphics, "观众朋友们，我们美丽的女神像终于回到了她原本的位置。司雷德团伙的犯罪行动再一次被瓦解了。不管是谁帮助神像回到这里，我都要在这里代表全纽约的人向你表示感谢，你是纽约城的英雄！", 320 - (this.scrollTick << 1), 160);
                            graphics.drawImage(Scene.bgImage, 120, 0, 17);
                            graphics.setColor(7592486);
                            graphics.drawRect(0, 0, 239, 319);
                            // The same frame is drawn once in each corner, with different high-bit
                            // flags combined into the frame value.
                            Scene.sprites[1].draw(graphics, 0, 0, Scene.bgFrame);
                            Scene.sprites[1].draw(graphics, 0, 320, Scene.bgFrame | 0x40000000);
                            Scene.sprites[1].draw(graphics, 240, 0, Scene.bgFrame | 0x80000000);
                            Scene.sprites[1].draw(graphics, 240, 320, Scene.bgFrame | 0x80000000 | 0x40000000);
                            this.scrollTick += 1;
                            // At scrollTick 161, 322 exceeds 320 and the fade begins; scrollTick
                            // is reset so the ending can run again.
                            if (320 < this.scrollTick << 1) {
                                this.scrollTick = 0;
                                Scene.transitionState = 1;
                            }
                            return;
                        }
                        default: {
                            // (t - 1) * 255 / 30 << 24 puts a rising alpha in the top byte: step 1
                            // gives 0, step 16 gives 127 and step 30 gives 246; step 31 is then
                            // caught by the case above.
                            Ui.fillAlpha(graphics, 0, 0, 240, 320, 0 | (Scene.transitionState - 1) * 255 / 30 << 24);
                            ++Scene.transitionState;
                            return;
                        }
                    }
                }
                case 11:
                case 10: {
                    Scene.drawBackground(graphics, 0, 0, 240, 320);
                    // While Ui.drawScrollText returns false the select softkey is offered; once it
                    // returns true only back is shown, and update stops advancing the offset.
                    if (!(this.textDone = Ui.drawScrollText(graphics, this.pendingText, this.textOffset, textBox[1], textBox[2], textBox[3], textBox[4], 20))) {
                        Ui.drawSoftkeys(graphics, Scene.labelSelect, Scene.labelBack);
                    } else {
                        Ui.drawSoftkeys(graphics, -1, Scene.labelBack);
                    }
                    this.canvas.clearKeys();
                    return;
                }
                case 19: {
                    // Game-over music is started only on step 0; the step is then moved past 0 so
                    // it does not restart.
                    if (Scene.transitionState == 0) {
                        if (musicOn) {
                            GameScreen.soundPlayer.stop();
                            GameScreen.soundPlayer.play(1, 1);
                        }
                        ++Scene.transitionState;
                    }
                    Scene.drawBackground(graphics, 0, 0, 240, 320);
                    Ui.drawSoftkeys(graphics, Scene.labelConfirm, Scene.labelCancel);
                    graphics.drawImage(Scene.bgImage, 120, 80, 17);
                    Ui.drawOutlined(graphics, "游戏结束", 120, 80 - graphics.getFont().getHeight() / 2, 33, 5767168, 16331789);
                    graphics.setColor(20480);
                    Ui.drawOutlined(graphics, "是否继续？", 120, 80 + Scene.bgImage.getHeight() + graphics.getFont().getHeight() / 2, 17, 20480, 16580429);
                    // The cast binds before the division, so 3500 ms elapsed gives 10 - 3 = 7;
                    // startCountdown must have set countdownStart when this screen was entered.
                    this.countdownLeft = 10 - (int) (System.currentTimeMillis() - this.countdownStart) / 1000;
                    // The count falls below zero once 11 seconds have passed, and the game returns
                    // to the settled title.
                    if (this.countdownLeft < 0) {
                        Scene.clearAll();
                        GameScreen.loadSpriteSheets();
                        GameScreen.state = 2;
                        Scene.transitionState = 25;
                    } else {
                        Ui.drawOutlined(graphics, new StringBuffer().append("").append(this.countdownLeft).toString(), 120, 80 + Scene.bgImage.getHeight() + graphics.getFont().getHeight() / 2 + graphics.getFont().getHeight(), 17, 8585223, 16711627);
                    }
                    // Key 16 before the countdown ends restores the save and restarts the level.
                    switch (this.canvas.pollKey()) {
                        case 16: {
                            Scene.clearAll();
                            this.audio.load();
                            this.startLevel();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                case 23: {
                    Ui.fill(graphics, 0, 0, 240, 320, 0);
                    graphics.drawImage(GameCanvas.images[0], 0, 0, 20);
                    graphics.drawImage(GameCanvas.images[2], 120, 136, 33);
                    graphics.drawImage(GameCanvas.images[1], 120, 208, 33);
                    graphics.drawImage(GameCanvas.images[3], 120, 200, 17);
                    // The carousel index has already been advanced, so this is the entry being
                    // replaced, wrapping from 0 to the last entry.
                    final int carouselPrev = (this.carouselIndex - 1 < 0) ? (this.carouselCount - 1) : (this.carouselIndex - 1);
                    // Forward slide over four frames: at step 31 the band flashes and the old
                    // entry moves to x 130, at 32 it is at 210 while the new one enters at -61, at
                    // 33 the new one is at 15, and then it rests at 82 and state returns to the
                    // title.
                    if (Scene.transitionState == 31) {
                        graphics.setColor(15790350);
                        graphics.fillRect(0, 230, 240, 2);
                        graphics.fillRect(0, 249, 240, 2);
                        graphics.setColor(142850);
                        graphics.drawLine(0, 232, 240, 232);
                        graphics.drawLine(0, 248, 240, 248);
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 233, 240, 15);
                        GameScreen.drawSprite(menuIdleActions[carouselPrev], 130, 255, graphics, GameScreen.titleSprite);
                    } else if (Scene.transitionState == 32) {
                        graphics.setColor(15790350);
                        graphics.fillRect(0, 230, 240, 2);
                        graphics.fillRect(0, 249, 240, 2);
                        graphics.setColor(142850);
                        graphics.drawLine(0, 232, 240, 232);
                        graphics.drawLine(0, 248, 240, 248);
                        graphics.setColor(909117);
                        graphics.fillRect(0, 233, 240, 15);
                        GameScreen.drawSprite(menuIdleActions[carouselPrev], 210, 255, graphics, GameScreen.titleSprite);
                        GameScreen.drawSprite(menuIdleActions[this.carouselIndex], -61, 255, graphics, GameScreen.titleSprite);
                    } else if (Scene.transitionState == 33) {
                        graphics.setColor(15790350);
                        graphics.fillRect(0, 230, 240, 2);
                        graphics.fillRect(0, 249, 240, 2);
                        graphics.setColor(142850);
                        graphics.drawLine(0, 232, 240, 232);
                        graphics.drawLine(0, 248, 240, 248);
                        graphics.setColor(909117);
                        graphics.fillRect(0, 233, 240, 15);
                        GameScreen.drawSprite(menuIdleActions[this.carouselIndex], 15, 255, graphics, GameScreen.titleSprite);
                    } else {
                        graphics.setColor(15790350);
                        graphics.fillRect(0, 230, 240, 2);
                        graphics.fillRect(0, 249, 240, 2);
                        graphics.setColor(142850);
                        graphics.drawLine(0, 232, 240, 232);
                        graphics.drawLine(0, 248, 240, 248);
                        graphics.setColor(909117);
                        graphics.fillRect(0, 233, 240, 15);
                        GameScreen.drawSprite(menuIdleActions[this.carouselIndex], 82, 255, graphics, GameScreen.titleSprite);
                        GameScreen.state = 2;
                    }
                    // After the settling frame the step is 35, which the title treats as already
                    // settled.
                    ++Scene.transitionState;
                    return;
                }
                case 24: {
                    Ui.fill(graphics, 0, 0, 240, 320, 0);
                    graphics.drawImage(GameCanvas.images[0], 0, 0, 20);
                    graphics.drawImage(GameCanvas.images[2], 120, 136, 33);
                    graphics.drawImage(GameCanvas.images[1], 120, 208, 33);
                    graphics.drawImage(GameCanvas.images[3], 120, 200, 17);
                    // The index has already moved back, so the entry being replaced is the next
                    // one, wrapping from the last entry to 0.
                    final int index = (this.carouselIndex + 1 >= this.carouselCount) ? 0 : (this.carouselIndex + 1);
                    // Backward slide: the old entry moves to 34 and then -46 while the new one
                    // enters at 212, passes 150 and rests at 82.
                    if (Scene.transitionState == 31) {
                        graphics.setColor(15790350);
                        graphics.fillRect(0, 230, 240, 2);
                        graphics.fillRect(0, 249, 240, 2);
                        graphics.setColor(142850);
                        graphics.drawLine(0, 232, 240, 232);
                        graphics.drawLine(0, 248, 240, 248);
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 233, 240, 15);
                        GameScreen.drawSprite(menuIdleActions[index], 34, 255, graphics, GameScreen.titleSprite);
                    } else if (Scene.transitionState == 32) {
                        graphics.setColor(15790350);
                        graphics.fillRect(0, 230, 240, 2);
                        graphics.fillRect(0, 249, 240, 2);
                        graphics.setColor(142850);
                        graphics.drawLine(0, 232, 240, 232);
                        graphics.drawLine(0, 248, 240, 248);
                        graphics.setColor(909117);
                        graphics.fillRect(0, 233, 240, 15);
                        GameScreen.drawSprite(menuIdleActions[index], -46, 255, graphics, GameScreen.titleSprite);
                        GameScreen.drawSprite(menuIdleActions[this.carouselIndex], 212, 255, graphics, GameScreen.titleSprite);
                    } else if (Scene.transitionState == 33) {
                        graphics.setColor(15790350);
                        graphics.fillRect(0, 230, 240, 2);
                        graphics.fillRect(0, 249, 240, 2);
                        graphics.setColor(142850);
                        graphics.drawLine(0, 232, 240, 232);
                        graphics.drawLine(0, 248, 240, 248);
                        graphics.setColor(909117);
                        graphics.fillRect(0, 233, 240, 15);
                        GameScreen.drawSprite(menuIdleActions[this.carouselIndex], 150, 255, graphics, GameScreen.titleSprite);
                    } else {
                        graphics.setColor(15790350);
                        graphics.fillRect(0, 230, 240, 2);
                        graphics.fillRect(0, 249, 240, 2);
                        graphics.setColor(142850);
                        graphics.drawLine(0, 232, 240, 232);
                        graphics.drawLine(0, 248, 240, 248);
                        graphics.setColor(909117);
                        graphics.fillRect(0, 233, 240, 15);
                        GameScreen.drawSprite(menuIdleActions[this.carouselIndex], 82, 255, graphics, GameScreen.titleSprite);
                        GameScreen.state = 2;
                    }
                    ++Scene.transitionState;
                    return;
                }
                // Pause menu bar along the bottom 32 pixels; the selected entry is drawn alone,
                // and keys 1, 2, 4 and 8 move through the entries.
                case 3: {
                    graphics.setColor(1114129);
                    graphics.fillRect(0, 288, 240, 32);
                    graphics.setColor(6825104);
                    graphics.drawLine(0, 288, 240, 288);
                    GameScreen.drawSprite(2, 120, 298, graphics, GameScreen.sprite);
                    graphics.setColor(12945233);
                    // The label's top is centred in the bar, for example a font height of 16 gives
                    // 288 + (32 - 15) / 2 = 296.
                    Ui.drawOutlined(graphics, this.menuItems[this.menuIndex], 120, 288 + (32 - (GameCanvas.fontHeight - 1)) / 2, 17, 20480, 16580429);
                    final int key = this.canvas.pollKey();
                    switch (key) {
                        // Confirm dispatches on menuIndex: 0 resumes play, 1 opens the volume
                        // screen, 2 opens help and 3 returns to the title; entries 1 and 2 set
                        // pendingReturn so leaving them goes back to play.
                        case 65536:
                        case 16: {
                            this.canvas.clearKeys();
                            switch (this.menuIndex) {
                                case 1: {
                                    this.pendingReturn = true;
                                    GameScreen.state = 14;
                                    break;
                                }
                                case 3: {
                                    // Returning to the title releases the scene and clears
                                    // TileMap.active, so state 4 has to load a level again later.
                                    this.scene.release();
                                    TileMap.active = null;
                                    GameScreen.state = 2;
                                    Scene.transitionState = 25;
                                    this.carouselOffset = 0;
                                    this.carouselIndex = 1;
                                    GameScreen.loadSpriteSheets();
                                    return;
                                }
                                case 0: {
                                    GameScreen.state = 5;
                                    break;
                                }
                                case 2: {
                                    this.pendingReturn = true;
                                    this.pendingText = Resources.loadText("/res/string.bin", 0, GameScreen.textBox);
                                    this.textOffset = 0;
                                    GameScreen.state = 10;
                                    this.carouselOffset = 0;
                                    this.carouselIndex = 0;
                                    break;
                                }
                                default:
                                {
                                    return;
                                }
                            }
                        }
                        default: {
                            return;
                        }
                        // Codes 2 and 8 move down and wrap to the first entry; codes 1 and 4 below
                        // move up and wrap to the last.
                        case 2:
                        case 8: {
                            ++this.menuIndex;
                            if (this.menuIndex > this.menuCount - 1) {
                                this.menuIndex = 0;
                                return;
                            }
                            return;
                        }
                        case 1:
                        case 4: {
                            --this.menuIndex;
                            if (this.menuIndex < 0) {
                                this.menuIndex = this.menuCount - 1;
                                return;
                            }
                            return;
                        }
                    }
                }
                // Character screen: the page for subState is drawn, its keys are handled, and the
                // scene's fade and popup are drawn over it.
                case 17: {
                    switch (this.subState) {
                        case -1: {
                            this.drawEquipScreen(graphics);
                            break;
                        }
                        case 0: {
                            this.drawItemScreen(graphics);
                            break;
                        }
                        case 1: {
                            Scene.drawBackground(graphics, 0, 0, 240, 320);
                            Ui.drawOutlined(graphics, "特殊忍术", 120, 2, 17, 0, 4748360);
                            Scene.sprites[2].draw(graphics, 109, 29, WeaponInfo.iconFrame(Actor.hero.weapon));
                            GameScreen.shopPanel.paint(graphics);
                            Ui.drawSoftkeys(graphics, Scene.labelSelect, Scene.labelBack);
                            if (this.dialogOpen) {
                                graphics.setClip(0, 0, 240, 320);
                                Ui.drawDialog(graphics, 16580429, "是否更换忍术？", this.dialogCursor, this.dialogOptions, false);
                            }
                            break;
                        }
                    }
                    // handleMenuKey polls the canvas itself for the pages it handles.
                    this.handleMenuKey(this.canvas.peekKey());
                    this.scene.drawFade(graphics);
                    Scene.drawPopup(graphics);
                    return;
                }
                // Common loading: one Scene.loadCommonStep call per frame with a progress line,
                // and when a step reports done the intro assets are loaded and the volume screen
                // (state 14) follows.
                case 1: {
                    Ui.fill(graphics, 0, 0, 240, 320, 0);
                    Ui.fill(graphics, 75, 222, 90, 3, 4079166);
                    graphics.setColor(16580429);
                    graphics.setClip(0, 0, 240, 320);
                    // The line runs to 76 + 88 * t / 19, so step 19 reaches 164, the right end of
                    // the 90-pixel track.
                    graphics.drawLine(76, 223, 76 + 88 * Scene.transitionState / 19, 223);
                    // t is passed before the post-increment, so steps go 0, 1, 2 on successive
                    // frames.
                    if (Scene.loadCommonStep(Scene.transitionState++)) {
                        this.canvas.clearKeys();
                        GameScreen.levelIndex = 0;
                        this.mapReady = false;
                        this.carouselOffset = 0;
                        this.carouselCount = 6;
                        this.carouselIndex = 0;
                        GameScreen.state = 14;
                        this.introImage = Resources.loadImage("/res/sptpng6.bin", 0);
                        Animation.load(47, 1);
                        this.introAnimA = Animation.get(47);
                        Animation.load(48, 1);
                        this.introAnimB = Animation.get(48);
                        Animation.load(49, 1);
                        this.introAnimC = Animation.get(49);
                        return;
                    }
                    return;
                }
                // Splash frame; the fall-through into default only returns.
                case 0: {
                    this.canvas.paintSplash(graphics);
                }
                default: {
                    return;
                }
                // Playing: the scene updates and then paints; when the update sets
                // Scene.stopEvents, the flag is cleared and this frame is not painted.
                case 5: {
                    if (this.scene == null) {
                        System.out.println("_scece==null,GamePlaying");
                        Scene.debugStage = "_scece==null,GamePlaying";
                    }
                    this.scene.update();
                    if (Scene.stopEvents) {
                        Scene.stopEvents = false;
                        return;
                    }
                    this.scene.paint(graphics);
                    return;
                }
                // Level loading, one step per frame: step 0 reuses or releases the old scene,
                // steps 1 to 3 run Scene.loadScene steps 0 to 2, and step 4 starts the scene and
                // arms the delayed switch to state 5.
                case 4: {
                    if (GameScreen.loadFinished) {
                        GameScreen.drawSprite(1, 120, 224, graphics, GameScreen.sprite);
                    } else {
                        GameScreen.drawSprite(0, 120, 224, graphics, GameScreen.sprite);
                    }
                    graphics.setColor(16580429);
                    // The progress line grows to 82 + 83 * t / 5, from 82 at step 0 to 165 at step
                    // 5.
                    graphics.drawLine(76, 225, 82 + 83 * Scene.transitionState / 5, 225);
                    // loadDelay is decremented on every state-4 frame before it is tested, and the
                    // switch also needs nextState set. Step 4 sets it to 2, so the tests see 2, 1,
                    // 0 and then -1, and state becomes 5 on the fourth frame after that step.
                    if (GameScreen.loadDelay-- < 0 && GameScreen.nextState != -1) {
                        GameScreen.loadFinished = false;
                        GameScreen.state = GameScreen.nextState;
                        GameScreen.nextState = -1;
                    }
                    switch (Scene.transitionState) {
                        case 0: {
                            Scene.drawBackground(graphics, 0, 0, 240, 320);
                            // The same level with its map still loaded is resumed: the step jumps
                            // to 4 and no loading steps run.
                            if (Scene.sceneId == GameScreen.levelIndex && this.mapReady) {
                                Scene.transitionState = 4;
                                GameScreen.sceneReused = true;
                                this.scene.resume();
                                return;
                            }
                            // All animations are dropped before a new level; the old scene is
                            // released only if it has a tile map.
                            Animation.unloadAll();
                            Animation.compact();
                            if (this.scene != null && this.scene.tileMap != null) {
                                this.scene.release();
                            }
                            ++Scene.transitionState;
                            return;
                        }
                        // Runs once: steps past 4 return early in the default branch.
                        case 4: {
                            this.scene.start();
                            Ui.setSeed(-869064158);
                            this.mapReady = true;
                            GameScreen.nextState = 5;
                            GameScreen.loadFinished = true;
                            GameScreen.loadDelay = 2;
                            this.canvas.resetKeys();
                            ++Scene.transitionState;
                            Scene.debugStage = "5";
                            return;
                        }
                        // Steps 1, 2 and 3 call Scene.loadScene with 0, 1 and 2; the scene field
                        // is taken from Scene.instance on each step where the call returns true.
                        default: {
                            if (Scene.transitionState > 4) {
                                return;
                            }
                            if (Scene.loadScene(this, GameScreen.levelIndex, Scene.transitionState - 1)) {
                                this.scene = Scene.instance;
                                // The actor used by drawActor is spawned only once and kept across
                                // levels.
                                if (GameScreen.actorSprite == null) {
                                    GameScreen.actorSprite = this.scene.spawnActor(42, -1);
                                }
                            }
                            ++Scene.transitionState;
                            return;
                        }
                    }
                }
                // No-save message shown when continue is chosen without a save; onCancel leaves
                // it.
                case 27: {
                    Scene.drawBackground(graphics, 0, 0, 240, 320);
                    graphics.setColor(4352);
                    graphics.fillRect(0, 157, 240, 3 + GameCanvas.fontHeight);
                    graphics.setColor(36864);
                    graphics.drawLine(0, 157, 240, 157);
                    graphics.drawLine(0, 160 + GameCanvas.fontHeight, 240, 160 + GameCanvas.fontHeight);
                    graphics.setColor(16580429);
                    graphics.drawString(this.dialogTexts[6], 120, 160, 17);
                    Ui.drawSoftkeys(graphics, -1, Scene.labelBack);
                    return;
                }
                // Volume screen: codes 1 and 2 lower and raise the volume, two other codes append
                // cheat digits, and 16 confirms; the canvas keys are cleared every frame.
                case 14: {
                    Ui.fill(graphics, 0, 0, 240, 320, 0);
                    Scene.drawBackground(graphics, 0, 0, 240, 320);
                    Ui.drawOutlined(graphics, "音量", 100, 160, 40, 20480, 16580429);
                    graphics.setColor(9162055);
                    // Bar i is 3 pixels wide, 3 * (i + 1) high and stands on y 160 at x 110 + 10i,
                    // so the seventh bar is 21 pixels high at x 170.
                    for (int i = 0; i < GameScreen.volume; ++i) {
                        graphics.fillRect(120 + i * 10 - 10, 160 - (i + 1) * 3, 3, (i + 1) * 3);
                    }
                    Ui.drawSoftkeys(graphics, Scene.labelConfirm, -1);
                    // 按键依次输入 7、9 组成 779977 时开启作弊
                    if (this.cheatCode == 779977) {
                        // Setting the flag here means it stays on even after more digits change
                        // cheatCode.
                        this.cheatEnabled = true;
                        graphics.setColor(16777215);
                        graphics.drawString("开启作弊", 120, 20, 17);
                    }
                    switch (this.canvas.pollKey()) {
                        case 2: {
                            // Pre-increment then clamp keeps volume in 0 to 7.
                            GameScreen.volume = ++GameScreen.volume > 7 ? 7 : GameScreen.volume;
                            break;
                        }
                        case 1: {
                            GameScreen.volume = --GameScreen.volume < 0 ? 0 : GameScreen.volume;
                            break;
                        }
                        // Code 32768 appends a 9 and code 8192 appends a 7, so the code 779977
                        // needs two 7s, two 9s and two 7s in that order from zero.
                        case 32768: {
                            this.cheatCode *= 10;
                            this.cheatCode += 9;
                            break;
                        }
                        case 8192: {
                            this.cheatCode *= 10;
                            this.cheatCode += 7;
                            break;
                        }
                        // Confirm picks the next screen first and then applies the volume and
                        // saves it, the same as update does in state 14.
                        case 16: {
                            if (this.pendingReturn) {
                                this.pendingReturn = false;
                                GameScreen.state = 5;
                            } else if (!this.firstPlay) {
                                Scene.transitionState = 0;
                                this.firstPlay = true;
                                GameScreen.state = 29;
                            } else {
                                Scene.transitionState = 25;
                                GameScreen.state = 2;
                            }
                            if (GameScreen.volume == 0) {
                                GameScreen.musicOn = false;
                            } else {
                                GameScreen.musicOn = true;
                                GameScreen.soundPlayer.setVolume(GameScreen.volume * 100 / 7);
                            }
                            this.audio.saveSettings(149, 1, 1);
                            break;
                        }
                    }
                    this.canvas.clearKeys();
                    return;
                }
                // Overwrite question shown before a new game replaces an existing save; update
                // starts the new game and onCancel goes back.
                case 15: {
                    Scene.drawBackground(graphics, 0, 0, 240, 320);
                    graphics.setColor(4352);
                    graphics.fillRect(0, 157, 240, 3 + GameCanvas.fontHeight);
                    graphics.setColor(36864);
                    graphics.drawLine(0, 157, 240, 157);
                    graphics.drawLine(0, 160 + GameCanvas.fontHeight, 240, 160 + GameCanvas.fontHeight);
                    graphics.setColor(16580429);
                    graphics.drawString(GameScreen.configLabels[5], 120, 160, 17);
                    Ui.drawSoftkeys(graphics, Scene.labelConfirm, Scene.labelCancel);
                    return;
                }
                // Level select reached only with the cheat on: codes 1 and 2 move levelIndex
                // within 0 to levelCount - 1, and 16 loads it.
                case 16: {
                    Ui.fill(graphics, 0, 0, 240, 320, 0);
                    graphics.setColor(255);
                    graphics.drawRect(30, 20, 180, 270);
                    // Two strings with different spacing alternate every three frames, so the
                    // arrows pulse around the number.
                    if (GameScreen.frameCount % 6 > 2) {
                        graphics.drawString(new StringBuffer().append("<  Level ")
                                .append(GameScreen.levelIndex).append("   >")
                                .toString(), 120, 160, 17);
                    } else {
                        graphics.drawString(new StringBuffer().append("<   Level ")
                                .append(GameScreen.levelIndex).append("    >")
                                .toString(), 120, 160, 17);
                    }
                    switch (this.canvas.pollKey()) {
                        case 1: {
                            if (GameScreen.levelIndex > 0) {
                                --GameScreen.levelIndex;
                                return;
                            }
                            return;
                        }
                        case 2: {
                            if (GameScreen.levelIndex < this.levelCount - 1) {
                                ++GameScreen.levelIndex;
                                return;
                            }
                            return;
                        }
                        case 16: {
                            this.startLevel();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                // Hint speaker screen: key 16 either leaves (to the chapter map if subState is 4,
                // else to play) or advances the hint, opening Scene.instance.dialogOpen once
                // Ui.advanceHint returns false.
                case 20: {
                    Ui.drawSpeaker(graphics, Ui.hintTitle, Ui.hintBody);
                    if (GameScreen.frameCount % 10 != 0) {
                        Ui.drawOutlined(graphics, "按5键继续", 120, 312, 33, 0, 15923025);
                    }
                    if (this.canvas.peekKey() == 16) {
                        this.canvas.resetKeys();
                        this.canvas.clearKeys();
                        if (Scene.instance.dialogOpen) {
                            if (this.subState == 4) {
                                GameScreen.state = 21;
                                return;
                            }
                            GameScreen.state = 5;
                            return;
                        }
                        if (!Scene.instance.dialogOpen && !Ui.advanceHint(GameCanvas.hintData, 2)) {
                            Scene.instance.dialogOpen = true;
                            return;
                        }
                    }
                    break;
                }
                // Chapter screens: subState 4 shows the chapter map and steps through its dialogs,
                // subState 3 the shop; handleMenuKey then applies the key for the current page and
                // step.
                case 21: {
                    switch (this.subState) {
                        case 4: {
                            Ui.fill(graphics, 0, 0, 240, 320, 0);
                            graphics.drawImage(GameScreen.tileImage, 0, GameScreen.mapTop, 20);
                            // The outline colour is picked from frameCount % 9, giving a
                            // nine-frame cycle.
                            switch (GameScreen.frameCount % 9) {
                                default: {
                                    graphics.setColor(14352316);
                                    break;
                                }
                                case 6:
                                case 0:
                                case 1: {
                                    graphics.setColor(11726979);
                                    break;
                                }
                                case 5: {
                                    graphics.setColor(8433246);
                                    break;
                                }
                                case 4: {
                                    graphics.setColor(7181392);
                                    break;
                                }
                                case 3: {
                                    graphics.setColor(8433246);
                                    break;
                                }
                                case 2: {
                                    graphics.setColor(9948271);
                                    break;
                                }
                            }
                            // Outlines the current chapter's area, shifted down by mapTop to match
                            // the map image.
                            graphics.drawRect(0 + GameScreen.E[GameScreen.spriteIndex][0], GameScreen.mapTop + GameScreen.E[GameScreen.spriteIndex][1], GameScreen.E[GameScreen.spriteIndex][2], GameScreen.E[GameScreen.spriteIndex][3]);
                            graphics.setColor(12451368);
                            graphics.drawString(new StringBuffer().append("第 ").append(GameScreen.G[GameScreen.spriteIndex]).append(" 幕").toString(), 120, 13, 17);
                            graphics.setColor(37398);
                            graphics.drawString(new StringBuffer().append("- ").append(GameScreen.F[GameScreen.spriteIndex]).append(" -").toString(), 120, 35, 17);
                            switch (Scene.transitionState) {
                                // New-game step: each frame at which the clock exceeds 1000 ms
                                // starts the scene dialog and fills actorSprite from the pool if
                                // it is still empty; key 16 moves on to step -2.
                                case -3: {
                                    this.clockMs = System.currentTimeMillis();
                                    if (this.clockMs > 1000L) {
                                        Scene.instance.startDialog();
                                        if (GameScreen.actorSprite == null) {
                                            GameScreen.actorSprite = Scene.actorPools[42][0];
                                        }
                                    }
                                    graphics.setColor(15923025);
                                    if (GameScreen.frameCount / 3 % 3 != 0) {
                                        graphics.drawString("按5键继续", 120, 310, 33);
                                    }
                                    break;
                                }
                                // When the dialog ends, a new game starts at level 0 (or opens
                                // level select with the cheat on), the hero is reset and the save
                                // is written.
                                case -2: {
                                    if (Scene.instance.dialogFinished()) {
                                        if (this.cheatEnabled) {
                                            GameScreen.state = 16;
                                        } else {
                                            GameScreen.levelIndex = 0;
                                            Scene.transitionState = 0;
                                            GameScreen.state = 4;
                                            this.resetGameState();
                                        }
                                        this.mapReady = false;
                                        Actor.hero.reset();
                                        this.audio.save();
                                        Scene.transitionState = 0;
                                    }
                                    break;
                                }
                                case 1: {
                                    graphics.setColor(15923025);
                                    if (GameScreen.frameCount / 3 % 3 != 0) {
                                        graphics.drawString("按5键继续", 120, 310, 33);
                                    }
                                    break;
                                }
                                // Chapter entry: the step moves to 1 and the dialog starts once;
                                // key 16 at step 1 moves to step 4.
                                case 0: {
                                    Scene.transitionState = 1;
                                    this.scene.startDialog();
                                    break;
                                }
                                // After the dialog, the shop question is set up and step 2 waits
                                // for confirm or cancel.
                                case 4: {
                                    if (this.scene.dialogFinished()) {
                                        Ui.prompt = "是否进入商店补给？";
                                        Ui.openPrompt();
                                        Ui.advanceHint(graphics, 3);
                                        Scene.transitionState = 2;
                                    }
                                    break;
                                }
                                case 2: {
                                    Ui.drawSpeaker(graphics, "多那太罗", 0);
                                    Ui.drawSoftkeys(graphics, Scene.labelConfirm, Scene.labelCancel);
                                    break;
                                }
                            }
                            break;
                        }
                        // Shop page: the list, the selected row's marker, the money total and,
                        // when open, the purchase dialog.
                        case 3: {
                            Scene.drawBackground(graphics, 0, 0, 240, 320);
                            GameScreen.shopPanel.paint(graphics);
                            Ui.drawOutlined(graphics, "商店", 120, 24, 17, 0, 4748360);
                            // The marker follows the selected row, three pixels above it.
                            GameScreen.drawActor(5, 108, GameScreen.shopPanel.selectedY() - 3, graphics);
                            final Animation animSprite = Animation.get(25);
                            animSprite.draw(graphics, 99, 322, 10, 5, 0);
                            graphics.setColor(16580429);
                            // Anchor 36 is bottom-left in MIDP Graphics, so the amount's baseline
                            // sits at y 310 starting at x 120.
                            graphics.drawString(new StringBuffer().append(Actor.hero.money[0]).append(" 金").toString(), 120, 310, 36);
                            Ui.drawSoftkeys(graphics, -1, Scene.labelBack);
                            if (this.dialogOpen) {
                                Ui.drawDialog(graphics, 36864, "", this.dialogCursor, this.dialogOptions, false);
                                break;
                            }
                            break;
                        }
                    }
                    this.handleMenuKey(this.canvas.peekKey());
                    Scene.drawPopup(graphics);
                    return;
                }
                // Intro, one frame per call counted by introTick: music starts on tick 1, the
                // image waits, scrolls up, then three animations play, and tick 115 frees the
                // intro assets and opens the title.
                case 29: {
                    ++this.introTick;
                    if (this.introTick == 1 && musicOn) {
                        GameScreen.soundPlayer.stop();
                        GameScreen.soundPlayer.play(0, 1);
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    // Ticks 1 to 12 hold the image with its bottom-left at y 392; ticks 13 to 43
                    // raise it by 11 / 2 pixels per tick, so tick 43 places it at 392 - 341 / 2 =
                    // 222.
                    if (this.introTick < 13) {
                        graphics.drawImage(this.introImage, 0, 392, 36);
                    } else if (this.introTick < 44) {
                        graphics.drawImage(this.introImage, 0, 392 - 11 * (this.introTick - 12) / 2, 36);
                    } else if (this.introTick >= 44 && this.introTick < 68) {
                        // Ticks 44 to 67 fix the image at 227 and play the first animation from
                        // frame 0 to 23.
                        graphics.drawImage(this.introImage, 0, 227, 36);
                        this.introAnimA.draw(graphics, 119, 164, 0, this.introTick - 44, 0);
                    } else if (this.introTick == 68) {
                        // On tick 68 the middle band is filled with the colour still set from the
                        // black fill.
                        graphics.fillRect(0, 92, 240, 135);
                    } else if (this.introTick > 68 && this.introTick < 100) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 92, 240, 135);
                        this.introAnimB.draw(graphics, 120, 164, 0, this.introTick - 69, 0);
                    } else if (this.introTick >= 100 && this.introTick < 115) {
                        this.introAnimC.draw(graphics, 120, 164, 0, this.introTick - 100, 0);
                    } else if (this.introTick == 115) {
                        // Only tick 115 reaches here; the intro fields are nulled before the title
                        // graphics are loaded.
                        this.introImage = null;
                        this.introAnimA = null;
                        this.introAnimB = null;
                        this.introAnimC = null;
                        GameScreen.state = 2;
                        GameScreen.loadSpriteSheets();
                    }
                    // Black bars above y 92 and from y 227 down frame the intro, covering anything
                    // drawn outside the middle band.
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 92);
                    graphics.fillRect(0, 227, 320, 240);
                    // The prompt is shown for 8 ticks and hidden for 8.
                    if (this.introTick / 8 % 2 == 0) {
                        graphics.setColor(16767558);
                        graphics.drawString("按5键继续", 120, 320 - GameCanvas.fontHeight - 2, 17);
                    }
                    switch (this.canvas.pollKey()) {
                        case 16: {
                            // Skipping sets the tick to 114, so the next frame's increment lands
                            // on 115 and finishes the intro.
                            this.introTick = 114;
                            break;
                        }
                    }
                    this.canvas.clearKeys();
                    return;
                }
                // Title: steps 0 to 10 fade in, 11 to 14 drop the logo images into place, 15 waits
                // for key 16, 16 to 22 open the band and slide the carousel entry in, and from 23
                // the carousel takes keys.
                case 2: {
                    Ui.fill(graphics, 0, 0, 240, 320, 0);
                    graphics.drawImage(GameCanvas.images[0], 0, 0, 20);
                    if (Scene.transitionState < 11) {
                        // Alpha (10 - t) * 255 / 10 sits in the top byte, so step 0 gives 255,
                        // step 5 gives 127 and step 10 gives 0.
                        Ui.fillAlpha(graphics, 0, 0, 240, 320, 0 | (10 - Scene.transitionState) * 255 / 10 << 24);
                        ++Scene.transitionState;
                        return;
                    }
                    if (Scene.transitionState == 11) {
                        graphics.drawImage(GameCanvas.images[1], 120, 20, 33);
                        graphics.drawImage(GameCanvas.images[3], 120, 12, 17);
                        ++Scene.transitionState;
                        return;
                    }
                    if (Scene.transitionState == 12) {
                        ++Scene.transitionState;
                        graphics.drawImage(GameCanvas.images[2], 120, 41, 33);
                        graphics.drawImage(GameCanvas.images[1], 120, 113, 33);
                        graphics.drawImage(GameCanvas.images[3], 120, 105, 17);
                        return;
                    }
                    if (Scene.transitionState == 13) {
                        ++Scene.transitionState;
                        graphics.drawImage(GameCanvas.images[2], 120, 181, 33);
                        graphics.drawImage(GameCanvas.images[1], 120, 253, 33);
                        graphics.drawImage(GameCanvas.images[3], 120, 245, 17);
                        return;
                    }
                    if (Scene.transitionState == 14) {
                        ++Scene.transitionState;
                        graphics.drawImage(GameCanvas.images[2], 120, 169, 33);
                        graphics.drawImage(GameCanvas.images[1], 120, 241, 33);
                        graphics.drawImage(GameCanvas.images[3], 120, 233, 17);
                        return;
                    }
                    // Step 15 holds until key 16 moves it to 16 and selects entry 0; the
                    // fall-through only returns.
                    if (Scene.transitionState == 15) {
                        graphics.drawImage(GameCanvas.images[2], 120, 188, 33);
                        graphics.drawImage(GameCanvas.images[1], 120, 260, 33);
                        graphics.drawImage(GameCanvas.images[3], 120, 252, 17);
                        graphics.setColor(15923025);
                        if (GameScreen.frameCount / 3 % 3 != 0) {
                            graphics.drawString("按5键继续", 120, 310, 33);
                        }
                        switch (this.canvas.pollKey()) {
                            case 16: {
                                ++Scene.transitionState;
                                this.carouselIndex = 0;
                            }
                            default: {
                                return;
                            }
                        }
                    } else {
                        if (Scene.transitionState == 16) {
                            graphics.drawImage(GameCanvas.images[2], 120, 166, 33);
                            graphics.drawImage(GameCanvas.images[1], 120, 238, 33);
                            graphics.drawImage(GameCanvas.images[3], 120, 230, 17);
                        } else {
                            graphics.drawImage(GameCanvas.images[2], 120, 136, 33);
                            graphics.drawImage(GameCanvas.images[1], 120, 208, 33);
                            graphics.drawImage(GameCanvas.images[3], 120, 200, 17);
                        }
                        // Steps 18, 19 and 20 open the band from a line to 4 and 11 pixels high;
                        // after 20 the full band is drawn.
                        if (Scene.transitionState == 18) {
                            graphics.setColor(16777215);
                            graphics.drawLine(0, 240, 240, 240);
                        } else if (Scene.transitionState == 19) {
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 238, 240, 4);
                        } else if (Scene.transitionState == 20) {
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 235, 240, 11);
                        } else if (Scene.transitionState > 20) {
                            graphics.setColor(15790350);
                            graphics.fillRect(0, 230, 240, 2);
                            graphics.fillRect(0, 249, 240, 2);
                            graphics.setColor(142850);
                            graphics.drawLine(0, 232, 240, 232);
                            graphics.drawLine(0, 248, 240, 248);
                            graphics.setColor(909117);
                            graphics.fillRect(0, 233, 240, 15);
                        }
                        // The entry enters at x -61 on step 21 and x 39 on step 22 and rests at 82
                        // after that.
                        if (Scene.transitionState == 21) {
                            GameScreen.drawSprite(menuIdleActions[this.carouselIndex], -61, 255, graphics, GameScreen.titleSprite);
                        } else if (Scene.transitionState == 22) {
                            GameScreen.drawSprite(menuIdleActions[this.carouselIndex], 39, 255, graphics, GameScreen.titleSprite);
                        } else if (Scene.transitionState > 22) {
                            GameScreen.drawSprite(menuIdleActions[this.carouselIndex], 82, 255, graphics, GameScreen.titleSprite);
                        }
                        // The step stops at 23, so a title entered at step 25 is shown settled
                        // straight away.
                        if (Scene.transitionState < 23) {
                            ++Scene.transitionState;
                        }
                        switch (this.canvas.pollKey()) {
                            default: {
                                return;
                            }
                            // Confirm hands over to the selection sequence in state 25 from step
                            // 30.
                            case 65536:
                            case 16: {
                                this.canvas.clearKeys();
                                GameScreen.state = 25;
                                Scene.transitionState = 30;
                                return;
                            }
                            // Codes 2 and 8 advance with wrap and run the forward slide (state
                            // 23); codes 1 and 4 go back and run the backward slide (state 24).
                            case 2:
                            case 8: {
                                ++this.carouselIndex;
                                if (this.carouselIndex >= this.carouselCount) {
                                    this.carouselIndex = 0;
                                }
                                GameScreen.state = 23;
                                Scene.transitionState = 31;
                                return;
                            }
                            case 1:
                            case 4: {
                                --this.carouselIndex;
                                if (this.carouselIndex < 0) {
                                    this.carouselIndex = this.carouselCount - 1;
                                }
                                GameScreen.state = 24;
                                Scene.transitionState = 31;
                                return;
                            }
                        }
                    }
                }
                // Selection sequence: step 30 flashes white, step 31 plays the press action until
                // it ends, steps 32 to 41 fade to black, and step 42 opens the chosen entry.
                case 25: {
                    Ui.fill(graphics, 0, 0, 240, 320, 0);
                    graphics.drawImage(GameCanvas.images[0], 0, 0, 20);
                    graphics.drawImage(GameCanvas.images[2], 120, 136, 33);
                    graphics.drawImage(GameCanvas.images[1], 120, 208, 33);
                    graphics.drawImage(GameCanvas.images[3], 120, 200, 17);
                    graphics.setColor(15790350);
                    graphics.fillRect(0, 230, 240, 2);
                    graphics.fillRect(0, 249, 240, 2);
                    graphics.setColor(142850);
                    graphics.drawLine(0, 232, 240, 232);
                    graphics.drawLine(0, 248, 240, 248);
                    graphics.setColor(909117);
                    graphics.fillRect(0, 233, 240, 15);
                    if (Scene.transitionState == 30) {
                        Ui.fill(graphics, 0, 0, 240, 320, 16777215);
                        ++Scene.transitionState;
                        return;
                    }
                    // The step only moves on once titleSprite reports its action over, so the
                    // press animation plays out in full.
                    if (Scene.transitionState == 31) {
                        GameScreen.drawSprite(menuPressActions[this.carouselIndex], 82, 255, graphics, GameScreen.titleSprite);
                        if (GameScreen.titleSprite.isActionOver()) {
                            ++Scene.transitionState;
                            return;
                        }
                        break;
                    } else {
                        if (Scene.transitionState < 42) {
                            GameScreen.drawSprite(menuIdleActions[this.carouselIndex], 82, 255, graphics, GameScreen.titleSprite);
                            // Alpha (t - 31) * 255 / 10 rises from 25 at step 32 to 255 at step
                            // 41.
                            Ui.fillAlpha(graphics, 0, 0, 240, 320, 0 | (Scene.transitionState - 31) * 255 / 10 << 24);
                            ++Scene.transitionState;
                            return;
                        }
                        // Entry 0 is a new game, 1 continues a save, 2 opens the volume screen, 3
                        // and 4 show the two help texts, and 5 ends the MIDlet.
                        Ui.fill(graphics, 0, 0, 240, 320, 0);
                        switch (this.carouselIndex) {
                            default: {
                                return;
                            }
                            case 0: {
                                // An existing save first asks for overwrite in state 15; without
                                // one the new game starts on the chapter map at step -3.
                                if (SaveStore.hasSave()) {
                                    GameScreen.state = 15;
                                    break;
                                }
                                this.releaseSprites();
                                GameScreen.state = 21;
                                Scene.transitionState = -3;
                                this.subState = 4;
                                GameScreen.levelIndex = 0;
                                this.updateLevelTier();
                                return;
                            }
                            case 1: {
                                // With a save, it is loaded and its level started; mapReady is
                                // cleared so state 4 loads the level fully.
                                if (SaveStore.hasSave()) {
                                    this.audio.load();
                                    this.startLevel();
                                    this.mapReady = false;
                                    this.releaseSprites();
                                    break;
                                }
                                GameScreen.state = 27;
                                return;
                            }
                            case 2: {
                                GameScreen.state = 14;
                                return;
                            }
                            case 3: {
                                this.pendingText = Resources.loadText("/res/string.bin", 0, GameScreen.textBox);
                                this.textOffset = 0;
                                GameScreen.state = 10;
                                return;
                            }
                            case 4: {
                                this.pendingText = Resources.loadText("/res/string.bin", 1, GameScreen.textBox);
                                this.textOffset = 0;
                                GameScreen.state = 11;
                                return;
                            }
                            case 5: {
                                ((MIDlet) this.canvas.midlet).notifyDestroyed();
                                return;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception in the frame is drawn in red with Scene.debugStage and the state, and
            // printed; the next render tries the same state again.
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 20, 240, 30);
            graphics.setColor(255, 0, 0);
            Scene.sceneNote = new StringBuffer().append("").append(e).toString();
            graphics.drawString(Scene.sceneNote, 0, 50, 20);
            graphics.drawString(new StringBuffer().append(Scene.debugStage).append(" :  ").append(GameScreen.state).toString(), 0, 100, 20);
            e.printStackTrace();
            return;
        }
    }

    /**
     * Applies one polled key to the current page of states 17 and 21, or to the open dialog on
     * that page.
     */
    private void handleMenuKey(final int key) {
        if (guardKey12 != Guard.codes[12]) {
            return;
        }
        switch (this.subState) {
            // Attribute page: codes 4 and 8 move the cursor within 0 to 2, and 16 spends one skill
            // point on that attribute when any are left.
            case -1: {
                switch (this.canvas.pollKey()) {
                    case 4: {
                        if (--cursor < 0) {
                            cursor = 0;
                        }
                        break;
                    }
                    case 8: {
                        if (++cursor > 2) {
                            cursor = 2;
                        }
                        break;
                    }
                    case 16: {
                        if (Actor.hero.skillPoints > 0) {
                            switch (cursor) {
                                case 0:
                                    Actor.hero.attributes[0]++;
                                    break;
                                case 1:
                                    Actor.hero.attributes[1]++;
                                    break;
                                case 2:
                                    Actor.hero.attributes[2]++;
                                    break;
                                default:
                                    break;
                            }
                            Actor.hero.skillPoints--;
                            // Stats derived from the attributes are recomputed after each point
                            // spent.
                            Actor.hero.updateStats(false);
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            // Item page: with the dialog open, codes 1 and 2 move Ui.choice within 0 to 2 and 16
            // equips, discards or closes for selectedSlot.
            case 0: {
                final int pressed = this.canvas.pollKey();
                if (this.dialogOpen) {
                    switch (pressed) {
                        case 1: {
                            if (--Ui.choice < 0) {
                                Ui.choice = 0;
                            }
                            return;
                        }
                        case 2: {
                            if (++Ui.choice > 2) {
                                Ui.choice = 2;
                            }
                            return;
                        }
                        case 16: {
                            switch (Ui.choice) {
                                case 0:
                                    Actor.hero.equip(this.selectedSlot);
                                    this.dialogOpen = false;
                                    Scene.showPopup("物品已装备", 3);
                                    Scene.flash(2, 16777215);
                                    // An equip also flashes the screen and sets Scene.fullScreen.
                                    Scene.fullScreen = true;
                                    break;
                                case 1:
                                    Actor.hero.items[this.selectedSlot].present = false;
                                    this.dialogOpen = false;
                                    Scene.showPopup("物品已丢弃", 3);
                                    break;
                                case 2:
                                    this.dialogOpen = false;
                                    break;
                                default:
                                    System.out.println("conFirmPos error");
                                    break;
                            }
                            return;
                        }
                        default:
                            return;
                    }
                }
                // Without a dialog, codes 1 and 2 move one slot and 4 and 8 move a row of six, all
                // kept in 3 to 14: cursor 5 plus a row gives 11, and 12 plus a row is clamped to
                // 14.
                switch (pressed) {
                    case 1: {
                        if (--cursor < 3) {
                            cursor = 3;
                        }
                        break;
                    }
                    case 2: {
                        if (++cursor > 14) {
                            cursor = 14;
                        }
                        break;
                    }
                    case 4: {
                        if ((cursor -= 6) < 3) {
                            cursor = 3;
                        }
                        break;
                    }
                    case 8: {
                        if ((cursor += 6) > 14) {
                            cursor = 14;
                        }
                        break;
                    }
                    // Only a slot with an item opens the three-option dialog, with the choice
                    // reset to the first option.
                    case 16: {
                        if (Actor.hero.items[cursor].present) {
                            this.selectedSlot = cursor;
                            this.dialogOpen = true;
                            this.dialogOptions = null;
                            this.dialogOptions = new String[3];
                            this.dialogOptions[0] = "装备";
                            this.dialogOptions[1] = "丢弃";
                            this.dialogOptions[2] = "退出";
                            Ui.choice = 0;
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            // Skill page: the dialog set up by openReplaceMenu takes codes 1, 2 and 16; choice 0
            // makes the selected skill the hero's weapon, and without a dialog the key goes to the
            // list.
            case 1: {
                final int pressed = this.canvas.pollKey();
                if (this.dialogOpen) {
                    switch (pressed) {
                        case 1: {
                            if (--Ui.choice < 0) {
                                Ui.choice = 0;
                            }
                            return;
                        }
                        case 2: {
                            if (++Ui.choice > 1) {
                                Ui.choice = 1;
                            }
                            return;
                        }
                        case 16: {
                            switch (Ui.choice) {
                                case 0:
                                    Actor.hero.weapon = Actor.hero.skillAt(shopPanel.selected);
                                    break;
                                case 1:
                                    break;
                                default:
                                    return;
                            }
                            this.dialogOpen = false;
                            return;
                        }
                        default:
                            return;
                    }
                }
                shopPanel.handleKey(pressed);
                return;
            }
            // Shop page: the dialog confirms or cancels a purchase; otherwise the key goes to the
            // list, and then 16 tries to buy and 131072 returns to the chapter page.
            case 3: {
                final int pressed = this.canvas.pollKey();
                if (this.dialogOpen) {
                    switch (pressed) {
                        case 1: {
                            if (--Ui.choice < 0) {
                                Ui.choice = 0;
                            }
                            return;
                        }
                        case 2: {
                            if (++Ui.choice > 1) {
                                Ui.choice = 1;
                            }
                            return;
                        }
                        case 16: {
                            switch (Ui.choice) {
                                case 0: {
                                    final Item item = (Item) this.shopItems.elementAt(shopPanel.selected);
                                    // The price is deducted before the item is applied, and the
                                    // list is refreshed afterwards so the bought entry leaves the
                                    // shop.
                                    Actor.hero.money[0] -= Item.prices[item.type];
                                    // Types 18, 19 and 20 raise attribute 2, 1 or 0 by 5 instead
                                    // of taking a slot; any other type is copied into the hero's
                                    // free slot for its type.
                                    switch (item.type) {
                                        case 18:
                                            Actor.hero.attributes[2] += 5;
                                            Scene.showPopup("智力增加", 5);
                                            break;
                                        case 19:
                                            Actor.hero.attributes[1] += 5;
                                            Scene.showPopup("体力增加", 5);
                                            break;
                                        case 20:
                                            Actor.hero.attributes[0] += 5;
                                            Scene.showPopup("武力增加", 5);
                                            break;
                                        default: {
                                            final int slot = Actor.hero.freeSlot(item.type);
                                            Actor.hero.items[slot].copyFrom(item);
                                            Scene.showPopup(new StringBuffer().append(Item.names[item.type])
                                                    .append("已入手").toString(), 5);
                                            break;
                                        }
                                    }
                                    Actor.hero.updateStats(false);
                                    this.refreshShop(shopPanel.selected);
                                    break;
                                }
                                case 1:
                                    break;
                                default:
                                    return;
                            }
                            this.dialogOpen = false;
                            return;
                        }
                        default:
                            return;
                    }
                }
                // The list sees key 16 first, so the purchase check below reads the selection
                // after the list has handled the key.
                shopPanel.handleKey(pressed);
                switch (pressed) {
                    case 16: {
                        final Item item = (Item) this.shopItems.elementAt(shopPanel.selected);
                        // The test is strictly greater, so money exactly equal to the price shows
                        // 金钱不足; a negative freeSlot result shows the full-inventory message
                        // instead of the dialog.
                        if (Actor.hero.money[0] > Item.prices[item.type]) {
                            if (Actor.hero.freeSlot(item.type) >= 0) {
                                this.selectedSlot = shopPanel.selected;
                                this.dialogOpen = true;
                                this.dialogOptions = null;
                                this.dialogOptions = new String[2];
                                this.dialogOptions[0] = "购买";
                                this.dialogOptions[1] = "退出";
                                Ui.choice = 0;
                                return;
                            }
                            this.messageTimer = 6;
                            this.pendingMessage = "物品栏已满";
                            return;
                        }
                        this.messageTimer = 6;
                        this.pendingMessage = "金钱不足";
                        break;
                    }
                    // Leaving the shop returns to the chapter page, where step 3 then waits for
                    // key 16.
                    case 131072:
                        this.subState = 4;
                        return;
                    default:
                        break;
                }
                return;
            }
            // Chapter page keys by step: at 3 key 16 saves and starts the level, at 2 confirm
            // opens the shop with a fresh stock and 131072 declines, at -3 key 16 moves to -2, and
            // at 1 key 16 moves to 4.
            case 4: {
                if (Scene.transitionState == 3) {
                    switch (this.canvas.pollKey()) {
                        case 16:
                            this.audio.save();
                            this.startLevel();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (Scene.transitionState == 2) {
                    switch (this.canvas.pollKey()) {
                        case 16:
                        case 65536:
                            Scene.transitionState = 3;
                            this.refreshShop(-1);
                            this.subState = 3;
                            return;
                        case 131072:
                            Scene.transitionState = 3;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (Scene.transitionState == -3) {
                    if (this.canvas.pollKey() == 16) {
                        Scene.transitionState = -2;
                    }
                    return;
                }
                if (Scene.transitionState == 1) {
                    if (this.canvas.pollKey() == 16) {
                        Scene.transitionState = 4;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * From play (state 5) opens the pause menu at its first entry, and in any state stops the
     * sound and clears keys.
     */
    public final void returnToMenu() {
        if (guardKey10 != Guard.codes[10]) {
            return;
        }
        if (state == 5) {
            menuIndex = 0;
            state = 3;
            sprite.resetAnimation();
        }
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
        canvas.clearKeys();
    }

    /**
     * Must be called when the game-over screen opens, since state 19 counts its ten seconds from
     * this time.
     */
    public final void startCountdown() {
        if (guardKey13 != Guard.codes[13]) {
            return;
        }
        countdownStart = System.currentTimeMillis();
        canvas.clearKeys();
    }

    /**
     * Draws the item page: three equipped slots with their names, a 6 by 2 inventory grid for
     * slots 3 to 14, the info of the slot under the cursor and the dialog if it is open.
     */
    private void drawItemScreen(final Graphics g) {
        if (guardKey13 != Guard.codes[13]) {
            return;
        }
        Scene.drawBackground(g, 0, 0, 240, 320);
        g.setColor(4748360);
        g.drawString("道具装备", 120, 2, 17);
        g.setColor(2232627);
        g.fillRect(48, 25, 144, 47 + 3 * GameCanvas.fontHeight);
        GameScreen.drawActor(0, 53, 61, g);
        g.setColor(20480);
        g.drawLine(46, 24, 194, 24);
        g.drawLine(46, 73 + 3 * GameCanvas.fontHeight, 194, 73 + 3 * GameCanvas.fontHeight);
        Ui.drawOutlined(g, "武器", 53, 71, 20, 20480, 16580429);
        if (Actor.hero.items[0].present) {
            Ui.drawOutlined(g, Actor.hero.items[0].getName(), 53 + 3 * GameCanvas.fontHeight, 71, 20, 20480, 60113);
        } else {
            Ui.drawOutlined(g, "暂无", 53 + 3 * GameCanvas.fontHeight, 71, 20, 20480, 60113);
        }
        Ui.drawOutlined(g, "饰品", 53, 71 + GameCanvas.fontHeight, 20, 20480, 16580429);
        if (Actor.hero.items[1].present) {
            Ui.drawOutlined(g, Actor.hero.items[1].getName(), 53 + 3 * GameCanvas.fontHeight, 71 + GameCanvas.fontHeight, 20, 20480, 60113);
        } else {
            Ui.drawOutlined(g, "暂无", 53 + 3 * GameCanvas.fontHeight, 71 + GameCanvas.fontHeight, 20, 20480, 60113);
        }
        Ui.drawOutlined(g, "护具", 53, 71 + 2 * GameCanvas.fontHeight, 20, 20480, 16580429);
        if (Actor.hero.items[2].present) {
            Ui.drawOutlined(g, Actor.hero.items[2].getName(), 53 + 3 * GameCanvas.fontHeight, 71 + 2 * GameCanvas.fontHeight, 20, 20480, 60113);
        } else {
            Ui.drawOutlined(g, "暂无", 53 + 3 * GameCanvas.fontHeight, 71 + 2 * GameCanvas.fontHeight, 20, 20480, 60113);
        }
        // Equipped slots are placed 23 pixels apart at x 100, 123 and 146.
        for (int i = 0; i < 3; ++i) {
            Actor.hero.items[i].draw(g, 100 + (1 + GameScreen.slotSize) * i, 36, 20);
        }
        g.setColor(2232627);
        g.fillRect(48, 232, 144, 56);
        g.setColor(20480);
        g.drawLine(46, 231, 194, 231);
        g.drawLine(46, 289, 194, 289);
        // Slot i of the first row goes to x 52 + (i - 3) * 23, so slot 8 sits at 167; the second
        // row uses i - 9 and lies slotSize pixels lower.
        for (int i = 3; i < 9; ++i) {
            if (Actor.hero.items[i] != null) {
                Actor.hero.items[i].drawSlot(g, 52 + (i - 3) * (GameScreen.slotSize + 1), 239, 20, i == GameScreen.cursor);
            }
        }
        for (int i = 9; i < 15; ++i) {
            if (Actor.hero.items[i] != null) {
                Actor.hero.items[i].drawSlot(g, 52 + (i - 9) * (GameScreen.slotSize + 1), 240 + GameScreen.slotSize, 20, i == GameScreen.cursor);
            }
        }
        Ui.drawCursor(g, GameScreen.cursorX, GameScreen.cursorY, GameScreen.slotSize, GameScreen.slotSize, 10354610, 6);
        // The info panel needs the cursor on a slot index, which update sets to 3 on entering this
        // page.
        if (GameScreen.cursor != -1 && Actor.hero.items[GameScreen.cursor].present) {
            Actor.hero.items[GameScreen.cursor].drawInfo(g, 160);
        }
        Ui.drawSoftkeys(g, Scene.labelSelect, Scene.labelBack);
        if (this.dialogOpen) {
            Ui.drawDialog(g, 16580429, "", this.dialogCursor, this.dialogOptions, true);
        }
    }

    /**
     * Snapshots the three attributes and clears the change flags; state 5 calls it when opening
     * the character screen.
     */
    public static void saveStats() {
        if (guardKey13 != Guard.codes[13]) {
            return;
        }
        GameScreen.lastPower = Actor.hero.attributes[0];
        GameScreen.lastLife = Actor.hero.attributes[1];
        GameScreen.lastEndurance = Actor.hero.attributes[2];
        for (int i = 0; i < GameScreen.statChanged.length; ++i) {
            GameScreen.statChanged[i] = 0;
        }
    }

    /**
     * Draws the attribute page: level, rank title, three attribute bars with their values, attack,
     * defense and remaining points, and flags any attribute that changed since saveStats.
     */
    private void drawEquipScreen(final Graphics g) {
        if (guardKey13 != Guard.codes[13]) {
            return;
        }
        Scene.drawBackground(g, 0, 0, 240, 320);
        if (GameScreen.lastPower != Actor.hero.attributes[0]) {
            GameScreen.statChanged[0] = 1;
            GameScreen.lastPower = Actor.hero.attributes[0];
        }
        if (GameScreen.lastLife != Actor.hero.attributes[1]) {
            GameScreen.statChanged[1] = 1;
            GameScreen.lastLife = Actor.hero.attributes[1];
        }
        if (GameScreen.lastEndurance != Actor.hero.attributes[2]) {
            GameScreen.statChanged[2] = 1;
            GameScreen.lastEndurance = Actor.hero.attributes[2];
        }
        g.setColor(4748360);
        g.drawString("角色属性", 120, 2, 17);
        g.setColor(20480);
        g.drawLine(16, 94, 224, 94);
        g.setColor(0);
        g.drawLine(16, 95, 224, 95);
        g.setColor(2232627);
        g.fillRect(20, 96, 200, 11 + 7 * GameCanvas.fontHeight);
        GameScreen.drawActor(0, 104, 93, g);
        final String s = new StringBuffer().append("").append(Actor.hero.level).toString();
        // Width of two characters sets where the level label and the cursor box sit.
        final int charWidth = g.getFont().stringWidth("汉字");
        Ui.drawOutlined(g, "等级", 120 - charWidth, 97, 20, 20480, 16580429);
        Ui.drawOutlined(g, s, 120 + charWidth / 2, 97, 20, 20480, 16580429);
        int offset = 97 + (GameCanvas.fontHeight + 1);
        Ui.drawOutlined(g, Actor.hero.rankTitle, 120, offset, 17, 20480, 16580429);
        offset += GameCanvas.fontHeight + GameCanvas.fontHeight / 2;
        Ui.drawOutlined(g, "力量", 74, offset, 24, 20480, 16580429);
        Ui.drawOutlined(g, "生命", 74, offset + GameCanvas.fontHeight + 1, 24, 20480, 16580429);
        Ui.drawOutlined(g, "忍耐", 74, offset + 2 * GameCanvas.fontHeight + 1, 24, 20480, 16580429);
        g.setColor(11665194);
        for (int i = 0; i < 3; ++i) {
            // The plain bar is attributes[i] / 6 pixels wide, so 60 gives 10, before the segmented
            // bar is drawn at the same spot.
            g.fillRect(80, offset + i * GameCanvas.fontHeight + 4, Actor.hero.attributes[i] / 6, 6);
            Scene.drawSegmentedBar(g, 80, offset + i * GameCanvas.fontHeight + 4, 100, Actor.hero.attributes[i], GameScreen.paletteColors, false, 0, Scene.hpBarEdgeColors, GameScreen.barSteps);
        }
        g.setColor(12483799);
        g.drawString("攻击", 74, offset + 3 * GameCanvas.fontHeight + 1, 24);
        g.drawString(new StringBuffer().append("").append(Actor.hero.attack).toString(), 80, offset + 3 * GameCanvas.fontHeight + 1, 20);
        g.drawString("防御", 74, offset + 4 * GameCanvas.fontHeight + 1, 24);
        g.drawString(new StringBuffer().append("").append(Actor.hero.defense).toString(), 80, offset + 4 * GameCanvas.fontHeight + 1, 20);
        // Each value label follows its bar at 82 + (value - 1) % 100, so 1 gives 82, 100 gives 181
        // and 150 wraps back to 131.
        Ui.drawOutlined(g, new StringBuffer().append("").append(Actor.hero.attributes[0]).toString(), 82 + (Actor.hero.attributes[0] - 1) % 100, offset - 6, 20, 0, 9162055);
        Ui.drawOutlined(g, new StringBuffer().append("").append(Actor.hero.attributes[1]).toString(), 82 + (Actor.hero.attributes[1] - 1) % 100, offset + GameCanvas.fontHeight - 5, 20, 0, 9162055);
        Ui.drawOutlined(g, new StringBuffer().append("").append(Actor.hero.attributes[2]).toString(), 82 + (Actor.hero.attributes[2] - 1) % 100, offset + 2 * GameCanvas.fontHeight - 5, 20, 0, 9162055);
        for (int i = 0; i < 3; ++i) {
            if (i == GameScreen.cursor) {
                Ui.drawCursor(g, 71 - charWidth, offset - 1 + i * (GameCanvas.fontHeight + 1), charWidth + 4, GameCanvas.fontHeight, 10354610, 3);
            }
        }
        g.setColor(20480);
        g.drawLine(16, offset + 2 + 5 * GameCanvas.fontHeight, 224, offset + 5 * GameCanvas.fontHeight + 2);
        Ui.drawOutlined(g, new StringBuffer().append("忍术点 ").append(Actor.hero.skillPoints).toString(), 120, offset + 5 * (GameCanvas.fontHeight + 1), 17, 10485824, 16774477);
        Ui.drawSoftkeys(g, Scene.labelSelect, Scene.labelBack);
    }

    /**
     * With n below 0, builds a new stock of 15 random items sorted by price; otherwise removes
     * entry n. In both cases, while items remain, a new ShopList is built over shopItems.
     */
    private void refreshShop(final int n) {
        if (guardKey13 != Guard.codes[13]) {
            return;
        }
        final int size = GameScreen.slotSize;
        final int rowHeight = GameCanvas.fontHeight;
        if (n < 0) {
            final Item[] r = new Item[15];
            for (int i = 0; i < r.length; ++i) {
                final Item item = new Item();
                // The unsigned shift clears the sign bit, so the remainder is always 0 to 20.
                item.type = (Ui.random.nextInt() >>> 1) % 21;
                item.init();
                item.present = true;
                r[i] = item;
            }
            final int length = r.length;
            // 按价格从低到高选择排序
            for (int k = 0; k < length - 1; ++k) {
                int m = k;
                for (int n2 = k + 1; n2 < length; ++n2) {
                    if (Item.prices[r[n2].type] < Item.prices[r[m].type]) {
                        m = n2;
                    }
                }
                if (k != m) {
                    final Item a = r[k];
                    r[k] = r[m];
                    r[m] = a;
                }
            }
            // The sorted array is copied into the Vector in order, so entry 0 is the cheapest.
            this.shopItems = new Vector(15);
            for (int n4 = 0; n4 < r.length; ++n4) {
                this.shopItems.addElement(r[n4]);
            }
        } else {
            // The selection moves up one after any removal and stays at least 0, so buying entry 3
            // leaves entry 2 selected.
            this.shopItems.removeElementAt(n);
            shopPanel.selected--;
            if (shopPanel.selected < 0) {
                shopPanel.selected = 0;
            }
            // An empty shop shows a sold-out popup and returns to the chapter page without
            // building a new list.
            if (this.shopItems.size() < 1) {
                Scene.showPopup("商店物品已售空", 6);
                this.subState = 4;
                return;
            }
        }
        (GameScreen.shopPanel = new ShopList(this, rowHeight, size)).layout(17, 93, 206, 77, this.shopItems.size(), 206, (size > rowHeight) ? size : rowHeight);
    }

    /**
     * Rank score is kills * 5 + attributes[4] * 10, with a new title every 500 points from 1000;
     * for example 150 kills and 40 give 750 + 400 = 1150, tier 1, and 4000 or more gives tier 7.
     */
    public final void updateRank() {
        if (guardKey13 != Guard.codes[13]) {
            return;
        }
        rankBase = Actor.hero.kills;
        rankExtra = Actor.hero.attributes[4];
        rankScore = rankBase * 5 + rankExtra * 10;
        if (rankScore < 1000) {
            Actor.hero.rankTitle = rankTitles[0];
            Actor.hero.attributes[5] = 0;
            return;
        }
        if (rankScore >= 1000 && rankScore < 1500) {
            Actor.hero.rankTitle = rankTitles[1];
            Actor.hero.attributes[5] = 1;
            return;
        }
        if (rankScore >= 1500 && rankScore < 2000) {
            Actor.hero.rankTitle = rankTitles[2];
            Actor.hero.attributes[5] = 2;
            return;
        }
        if (rankScore >= 2000 && rankScore < 2500) {
            Actor.hero.rankTitle = rankTitles[3];
            Actor.hero.attributes[5] = 3;
            return;
        }
        if (rankScore >= 2500 && rankScore < 3000) {
            Actor.hero.rankTitle = rankTitles[4];
            Actor.hero.attributes[5] = 4;
            return;
        }
        if (rankScore >= 3000 && rankScore < 3500) {
            Actor.hero.rankTitle = rankTitles[5];
            Actor.hero.attributes[5] = 5;
            return;
        }
        if (rankScore >= 3500 && rankScore < 4000) {
            Actor.hero.rankTitle = rankTitles[6];
            Actor.hero.attributes[5] = 6;
            return;
        }
        Actor.hero.rankTitle = rankTitles[7];
        Actor.hero.attributes[5] = 7;
    }

    /**
     * Draws a menu actor at a screen point and advances its animation; the action is restarted
     * only when it differs, so a repeated call keeps the animation running.
     */
    private static void drawSprite(final int action, final int x, final int y, final Graphics g, final Actor actor) {
        if (guardKey9 != Guard.codes[9]) {
            return;
        }
        if (actor.action != action) {
            actor.playAction(action);
        }
        // Positions use 10 fractional bits and the actor is drawn 32 pixels above y: x 120, y 255
        // become 122880 and 223 << 10.
        actor.posX = x << 10;
        actor.posY = y - 32 << 10;
        actor.draw(g, 0, 0);
        actor.animate();
    }

    /**
     * Same placement as drawSprite but for the shared actorSprite, and animate is never called
     * here; actorSprite must have been set before the first call.
     */
    public static void drawActor(final int action, final int x, final int y, final Graphics g) {
        if (guardKey11 != Guard.codes[11]) {
            return;
        }
        if (actorSprite.action != action) {
            actorSprite.playAction(action);
        }
        actorSprite.posX = x << 10;
        actorSprite.posY = y - 32 << 10;
        actorSprite.draw(g, 0, 0);
    }

    /**
     * Moves levelIndex up to the first level of the next chapter and sets that chapter in
     * spriteIndex, then loads the map image; for example level 7 becomes 11 in chapter 2, level 0
     * stays in chapter 0, and 49 or above is left unchanged.
     */
    public final void updateLevelTier() {
        if (guardKey9 != Guard.codes[9]) {
            return;
        }
        if (levelIndex == 0) {
            spriteIndex = 0;
        } else if (levelIndex > 0 && levelIndex < 5) {
            levelIndex = 5;
            spriteIndex = 1;
        } else if (levelIndex >= 5 && levelIndex < 11) {
            levelIndex = 11;
            spriteIndex = 2;
        } else if (levelIndex >= 11 && levelIndex < 16) {
            levelIndex = 16;
            spriteIndex = 3;
        } else if (levelIndex >= 16 && levelIndex < 22) {
            levelIndex = 22;
            spriteIndex = 4;
        } else if (levelIndex >= 22 && levelIndex < 30) {
            levelIndex = 30;
            spriteIndex = 5;
        } else if (levelIndex >= 30 && levelIndex < 37) {
            levelIndex = 37;
            spriteIndex = 6;
        } else if (levelIndex >= 37 && levelIndex < 44) {
            levelIndex = 44;
            spriteIndex = 7;
        } else if (levelIndex >= 44 && levelIndex < 49) {
            levelIndex = 49;
            spriteIndex = 8;
        }
        tileImage = Resources.loadImage("/res/sptpng4.bin", 7);
    }

    /**
     * Loads the four title images into GameCanvas.images and builds the carousel actor from
     * animation 2; every path into the title calls it, as releaseSprites and the intro's end leave
     * these empty.
     */
    private static void loadSpriteSheets() {
        if (guardKey10 != Guard.codes[10]) {

            return;
        }

        GameCanvas.images[0] = Resources.loadImage("/res/sptpng5.bin", 0);
        GameCanvas.images[1] = Resources.loadImage("/res/sptpng5.bin", 1);
        GameCanvas.images[2] = Resources.loadImage("/res/sptpng5.bin", 2);
        GameCanvas.images[3] = Resources.loadImage("/res/sptpng5.bin", 3);

        // 初始化1张Sprite

        Animation.load(2, 2);
        GameScreen.titleSprite = Actor.create(2, Animation.get(2));
        GameScreen.titleSprite.resetAnimation();
    }

    /**
     * Drops the four title images and the carousel actor before a level or chapter screen, and
     * stops the music when it is on.
     */
    private void releaseSprites() {
        if (guardKey12 != Guard.codes[12]) {

            return;
        }

        for (int i = 0; i < 4; ++i) {

            GameCanvas.images[i] = null;
        }

        titleSprite = null;

        if (musicOn) {

            GameScreen.soundPlayer.stop();
        }

    }

    /**
     * Breaks the string into lines of a fixed character count and draws them from x 40, one line
     * every fontHeight + 2 pixels starting at offsetY.
     */
    private void drawWrappedText(final Graphics g, final String s, final int offsetY, final int offsetX) {
        if (guardKey10 != Guard.codes[10]) {
            return;
        }
        // Characters per line are 160 divided by the width of one character, so a width of 16
        // gives 10.
        final int n = 160 / g.getFont().stringWidth("你");
        final int length = s.length();
        // The line count rounds up: 95 characters at 10 per line give (9 + 95) / 10 = 10 lines,
        // the last one holding 5.
        for (int n2 = (n - 1 + length) / n, i = 0; i < n2; ++i) {
            g.drawString(s.substring(i * n, (i + 1) * n > length ? length : ((i + 1) * n)), 40, offsetY + i * (GameCanvas.fontHeight + 2), 20);
        }
    }

    /**
     * Opens the two-option replace dialog on the skill page for the given slot, with the choice
     * reset to the first option; handleMenuKey subState 1 then acts on it.
     */
    static void openReplaceMenu(final GameScreen gameScreen, final int slot) {
        if (guardKey8 != Guard.codes[8]) {
            return;
        }
        gameScreen.selectedSlot = slot;
        gameScreen.dialogOpen = true;
        gameScreen.dialogOptions = null;
        gameScreen.dialogOptions = new String[2];
        gameScreen.dialogOptions[0] = "更换";
        gameScreen.dialogOptions[1] = "返回";
        Ui.choice = 0;
    }

    /**
     * Frames left for the shop message, or 0 when the key check fails.
     */
    static byte getPending(final GameScreen gameScreen) {
        if (guardKey13 != Guard.codes[13]) {
            return 0;
        }
        return gameScreen.messageTimer;
    }

    static String getPendingMessage(final GameScreen gameScreen) {
        if (guardKey13 != Guard.codes[13]) {
            return null;
        }
        return gameScreen.pendingMessage;
    }

    /**
     * Post-decrement: returns the count before it drops, so a timer of 6 returns 6 and leaves 5.
     */
    static byte decrementPending(final GameScreen gameScreen) {
        if (guardKey10 != Guard.codes[10]) {
            return 0;
        }
        return gameScreen.messageTimer--;
    }
}
