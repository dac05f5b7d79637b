/*
 * Runs the game's screens as one integer state machine. paint is called once per frame: it bumps
 * frameCounter and dispatches on the static state. update and handleSelect apply the two
 * alternative actions of the current state, and handleKey serves the sub-screens of states 17 and
 * 21. Most screens use Scene.loadingState as a per-screen step counter that paint advances frame
 * by frame, so a screen switch usually sets state and resets loadingState together. Data is shared
 * through statics here, on Scene and on Sprite.hero. loadResources must run before the prompts
 * that read menuTexts or the save store, and loadSprites must run again after releaseAssets before
 * the title states draw.
 */
package com.obvilio.actor;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.obvilio.engine.Frame;
import com.obvilio.engine.TileMap;
import com.obvilio.ui.AudioPlayer;
import com.obvilio.ui.ResourceReader;
import com.obvilio.ui.SaveStore;
import com.obvilio.ui.Screen;
import com.obvilio.ui.ScrollList;
import com.obvilio.ui.TextBlock;

/**
 * Holds per-instance menu, store and tally state, while level, stage, state and most sprite
 * references are static, and several of them are public, where other code may read or change them.
 */
public final class GameScreen

{
    /**
     * Prompt strings indexed by position: loadResources copies the leading entries into menuTexts,
     * states 14 and 15 draw menuTexts[4] and [5], and state 27 draws index 6 directly. The copy
     * count comes from config tag 25 and must lie between 6 and 7, or the copy overruns this array
     * or the prompts overrun menuTexts.
     */
    private String[] optionTexts = {
        "Yes", "Otherwise", "Continues", "Returns", "Enable sound?", "Load last game ?",
        "暂无存档"
    };
    /**
     * Pause menu entries, shown one at a time in state 3; menuSelection indexes this array and the
     * confirm branch in paint acts on positions 0 to 3, so reordering entries changes what each
     * selection does.
     */
    private String[] menuOptions = {
        "Continues", "Option", "Help", "Returns menu"
    };
    /**
     * Cached length of menuOptions, the wrap bound when the pause cursor moves past either end.
     */
    private int menuCount;
    private int menuSelection;
    /**
     * Number of selectable levels; loadResources sets it to 57 and state 16 keeps level within
     * 0..levelCount-1.
     */
    private int levelCount;
    /**
     * Level id handed to Scene.loadScene by the loading screen; setLevelFromStage moves it to the
     * first level of a stage bracket.
     */
    public static int level;
    /**
     * Stage bracket set by setLevelFromStage: 0 for the opening level, otherwise 1 to 8. The
     * capture text indexes cityNames with stage - 1.
     */
    public static int stage;
    /**
     * False before the first level load. Once it is true, step 0 of the loading screen compares
     * Scene.currentSceneId with level and skips reloading a scene that is already resident.
     */
    private boolean loading;
    /**
     * Title menu slot, 0 to slotCount-1; it picks the leftSprite state from xOffsets or yOffsets
     * and decides the action once the confirm animation ends.
     */
    private int cursorIndex;
    private int pageY;
    /**
     * Number of title slots; set to 6 after the stage load, matching the six entries of xOffsets
     * and yOffsets that cursorIndex indexes.
     */
    private int slotCount;
    /**
     * Text shown by the scrolling text states 10 and 11, read from string.bin.
     */
    private String message;
    /**
     * Scroll position passed to drawWrappedText; update advances it by tempBuffer[1] until the
     * text reports its end, then rewinds it to 0.
     */
    private int textOffset;
    /**
     * Result of the last drawWrappedText call; it chooses the soft key labels and whether update
     * scrolls or rewinds.
     */
    private boolean textDone;
    /**
     * Current screen id; paint, update and handleSelect each switch on it, and a value without a
     * case draws and does nothing.
     */
    public static int state;
    /**
     * Count of paint calls; modulo tests on it make text blink and drive Screen.frameCount at half
     * rate.
     */
    public static int frameCounter;
    protected Frame engine;
    private Scene scene;
    public static AudioPlayer soundManager;
    /**
     * Save store created in loadResources; load and save move the game, and setLastByte(149, 1, x)
     * records the sound prompt answer, 1 for yes and 0 for no.
     */
    public SaveStore spriteSheet;
    /**
     * Prompt strings copied from optionTexts at load time; this class reads only indexes 4 and 5.
     */
    private static String[] menuTexts;
    /**
     * Five ints filled by ResourceReader.loadHeaderedString; entries 1 to 4 are passed to
     * drawWrappedText, and entry 1 is also the per-update scroll step.
     */
    private static int[] tempBuffer;
    /**
     * Character sprite shared by the stats, equipment, store and postwar screens; it is taken from
     * actor pool 42 once and then reused, with drawCharacterSprite only changing its frame.
     */
    private static Sprite currentSprite;
    /**
     * Per-slot leftSprite states for the title menu, used while a slot is idle or sliding; entry i
     * belongs to cursorIndex i.
     */
    private static final int[] xOffsets = {
        0, 2, 4, 6, 8, 10
    };
    /**
     * Per-slot leftSprite states played during the confirm animation of state 25, which waits for
     * the animation to report done before sliding the slot away.
     */
    private static final int[] yOffsets = {
        1, 3, 5, 7, 9, 11
    };
    /**
     * Set when the loading screen finds the requested level already loaded and only resets the
     * view.
     */
    public static boolean needsReload;
    /**
     * Sound preference; it gates the soundManager.stop calls in the exit and release paths, and
     * the sound prompt sets or clears it.
     */
    public static boolean soundEnabled;
    /**
     * Holds 176 x 145 = 25520 ARGB pixels, the top band of the title image that the fade-in
     * rewrites each frame.
     */
    private static int[] pixelBuffer;
    /**
     * Store list, replaced by buildStore after each stock change; its selectedIndex is the item
     * the store acts on.
     */
    private static ScrollList storeMenu;
    /**
     * Sub-screen selector. In state 17, -1 is attributes and 0 is equipment; in state 21, 2 is the
     * postwar tally, 3 the store and 4 the story map. handleKey dispatches on the same values.
     */
    public int subState;
    /**
     * Curtain counters for drawCurtain: fadeInStep counts up while the bars close and is -1 while
     * they open, when fadeOutStep counts down.
     */
    private int fadeInStep;
    private int fadeOutStep;
    public static Sprite backgroundSprite;
    /**
     * Deferred switch for the loading screen: step 4 stores the target in nextState and a frame
     * delay in transitionTimer, and state 4 applies the switch once the timer goes negative.
     */
    private static boolean transitionPending;
    private static byte transitionTimer;
    private static int nextState;
    /**
     * Seconds left on the defeat screen, recomputed each frame from timeMark.
     */
    private int countdown;
    /**
     * Start time in milliseconds for the defeat countdown, set by startCountdown.
     */
    private long timeMark;
    /**
     * Vertical scroll of the ending text in drawTitle, in pixels, advanced one per frame.
     */
    private static int scrollY;
    private static final String[] introLines = {
        "Building mulberry hidden virtues this emperor grandson",
        "Righteousness knot suspends business to be willing to hold the host",
        "The thing runs hates without the family",
        "Is hard to bring about the widowed soldier micro matter",
        "Nanyang three Gu Qinghe is deep",
        "As soon as Wolong sees the minute entire world"
    };
    private static final String[] categoryNames = {
        "Producer", "Plan", "Procedure", "Fine arts"
    };
    private static final String[] creditNames = {
        "Sam Rivers", "Kai Porter", "Dana Hale", "Robin Vale recites Jo Marsh"
    };
    /**
     * Shared cursor: 0 to 2 picks an attribute on the stats page, 3 to 14 a bag slot on the
     * equipment page; update resets it when the character screen toggles.
     */
    public static int menuIndex;
    /**
     * Border position drawn on the equipment page; the static block starts both at -100, outside
     * the 176 x 220 screen.
     */
    public static int cursorPosX;
    public static int cursorPosY;
    /**
     * Pixel size of one item cell; it sets the equipment grid spacing (cell plus 1) and the store
     * row height.
     */
    private static int itemCellSize;
    /**
     * True while a confirm popup is shown; while set, handleKey routes keys to the popup instead
     * of the list or grid.
     */
    public boolean popupOpen;
    /**
     * Index captured when a popup opens; the equipment popup's options act on this slot.
     */
    private int selectedItem;
    private String[] popupOptions;
    private TextBlock popupMenu;
    /**
     * Change highlight per attribute, one entry for each of frames2[0..2]. drawStats sets an entry
     * to 1 when the value changed and counts it down after drawing, so the highlight shows on the
     * frame of the change.
     */
    private static int[] attrDelta = {
        0, 0, 0
    };
    /**
     * Attribute values seen at the last drawStats or saveStats call, compared each frame to spot
     * changes.
     */
    private static int lastStrength;
    private static int lastPhysique;
    private static int lastIntellect;
    /**
     * Store stock of Equipment objects, sorted cheapest first when built; purchases remove entries
     * by list index.
     */
    public Vector items;
    /**
     * Frame count and text of the store warning, reached through getFlag, getMessage and
     * decrementFlag.
     */
    private byte messageTimer;
    private String messageText;
    /**
     * Set when the sound prompt or help text is opened from the pause menu; leaving those screens
     * then returns to gameplay (state 5) instead of the title (state 2) and clears the flag.
     */
    private boolean fromTitle;
    /**
     * Postwar tally targets set by computeRank: maxAttack from hero.power, maxDefense from
     * frames2[4], maxRating from both.
     */
    private int maxAttack;
    private int maxDefense;
    private int maxRating;
    /**
     * Displayed tally values; each frame of the postwar screen adds its step until the value
     * reaches its target and sets the matching done flag.
     */
    private int attackProgress;
    private int killedProgress;
    private int merit;
    /**
     * Per-frame increments for the tallies, 10, 10 and 100, set in the constructor.
     */
    private int attackStep;
    private int killedStep;
    private int meritStep;
    /**
     * Done flags that reveal the tally rows in order: killed, then attack, then merit. A confirm
     * press completes the first unfinished row.
     */
    private boolean killedDone;
    private boolean meritDone;
    private boolean attackDone;
    /**
     * Rank titles indexed by the band computeRank picks; its eight branches and these eight
     * entries must stay matched.
     */
    public static final String[] rankNames = {
        "Total", "General Fu Bo", "Wuwei general", "Suppresses bandits general", "Strikes awe general", "North town general", "General", "Imperator"
    };
    /**
     * Names shown when a stage is captured, indexed by stage - 1.
     */
    private static String[] cityNames;
    /**
     * Title screen sprites made by loadSprites; releaseAssets nulls leftSprite and rightSprite but
     * keeps titleSprite.
     */
    private static Sprite titleSprite;
    private static Sprite leftSprite;
    private static Sprite rightSprite;
    private static Sprite[] spriteArray;
    private static Sprite[] spriteArray2;

    /**
     * Starts at state 0, the splash screen, and sets the tally step sizes. Nothing is loaded here,
     * so loadResources and loadSprites still have to run before the screens that use their data.
     */
    public GameScreen(Frame engine)
    {
        this.menuCount = this.menuOptions.length;
        this.menuSelection = 0;
        this.popupMenu = new TextBlock();
        this.attackStep = 10;
        this.killedStep = 10;
        this.meritStep = 100;
        this.engine = engine;
        state = 0;
    }

    public final Frame getEngine()
    {
        return this.engine;
    }

    public final void resetState()
    {
        // Hero timers and the dead flag are cleared so the next level starts with a live, idle
        // hero.
        Sprite.hero.timer = 0;
        Sprite.hero.delay = 0;
        Sprite.hero.dead = false;
        // Walks each slot of the hero's attacks array; null entries are left as they are.
        for (int i = 0; i < Sprite.hero.attacks.length; i++)
        {
            if (Sprite.hero.attacks[i] != null)
            {
                // Floating texts are dropped, not faded out.
                Sprite.hero.attacks[i] = null;
            }
        }
        Sprite.hero.airborne = false;
        // Scene message, flash, shake and countdown timers and the boss reference are cleared so
        // effects do not carry into the next screen.
        Scene.messageTimer = 0;
        Scene.flashFrames = 0;
        Scene.shakeFrames = 0;
        Scene.boss = null;
        // subState returns to -1, the attributes page, for the next character screen.
        this.subState = -1;
        Sprite.hero.comboCount = 0;
        Sprite.hero.hitCount = 0;
        Scene.timerRunning = false;
        Scene.countdownSeconds = 0;
        Sprite.hero.specialReady = false;
    }

    /**
     * Switches to the loading screen at step 0, which loads the current level and then enters
     * gameplay. It also stops the sound player when sound is on and clears combat state through
     * resetState.
     */
    public final void exitToMenu()
    {
        Scene.loadingState = 0;
        state = 4;
        if (soundEnabled)
        {
            soundManager.stop(false);
        }
        resetState();
    }

    /**
     * Applies one of the two per-state actions (handleSelect is the other); states without a case
     * are ignored.
     */
    public final void update()
    {
        switch (state)
        {
            // From gameplay, opens the character screen on the attributes page. saveStats
            // snapshots the attributes first so changes made there are highlighted, and clearKeys
            // drops the press that caused the switch.
            case 5:
                state = 17;
                this.subState = -1;
                menuIndex = 0;
                saveStats();
                this.popupOpen = false;
                this.engine.clearKeys();
                break;

            case 10:
            case 11:
                // Scrolls the text one step per call; once drawWrappedText has reported the end,
                // the next call rewinds to the top.
                if (this.textDone)
                {
                    this.textOffset = 0;
                }
                else
                {
                    this.textOffset += tempBuffer[1];
                }
                break;

            case 14:
                // Accepting sound returns to gameplay when the prompt was opened from the pause
                // menu, otherwise to the title at step 0, and records the answer in the save
                // store.
                if (this.fromTitle)
                {
                    this.fromTitle = false;
                    state = 5;
                    soundEnabled = true;
                }
                else
                {
                    state = 2;
                    Scene.loadingState = 0;
                }
                soundEnabled = true;
                this.spriteSheet.setLastByte(149, 1, 1);
                this.engine.clearKeys();
                break;

            case 15:
                // Starts a new game from the save prompt: releases title assets, sets level 0
                // (stage 0 through setLevelFromStage) and opens the story map at step -3 of state
                // 21.
                releaseAssets();
                level = 0;
                state = 21;
                setLevelFromStage();
                System.currentTimeMillis();
                this.subState = 4;
                Scene.loadingState = -3;
                break;

            case 17:
                // Toggles between the attributes page (-1) and the equipment page (0): -1 becomes
                // 0, and 0 becomes 1, which wraps to -1. The equipment page starts its cursor on
                // bag slot 3 and the attributes page on entry 0.
                this.subState++;
                if (this.subState > 0)
                {
                    this.subState = -1;
                }
                switch (this.subState)
                {
                    default:
                        break;

                    case -1:
                        this.popupOpen = false;
                        menuIndex = 0;
                        break;

                    case 0:
                        this.popupOpen = false;
                        menuIndex = 3;
                        break;
                }
                break;

            case 19:
                // Continues after defeat: reloads the saved game, then reloads the level through
                // the loading screen.
                this.spriteSheet.load();
                exitToMenu();
                this.engine.clearKeys();
                break;

            case 18: // '\022'
            default:
                break;
        }
    }

    /**
     * Applies the other per-state action; like update it ignores states without a case.
     */
    public final void handleSelect()
    {
        switch (state)
        {
            // In gameplay this action opens the pause menu.
            case 5:
                openPauseMenu();
                this.engine.clearKeys();
                break;

            case 10:
            case 11:
            case 15:
            case 27:
                // Leaves a text screen, the save prompt or the no-save notice: back to gameplay
                // when opened from the pause menu, otherwise to the title at step 0. Message and
                // scroll are cleared so the next text starts fresh.
                state = 10;
                if (this.fromTitle)
                {
                    this.fromTitle = false;
                    state = 5;
                }
                else
                {
                    Scene.loadingState = 0;
                    state = 2;
                }
                this.textOffset = 0;
                this.message = null;
                this.engine.clearKeys();
                break;

            case 14:
                if (this.fromTitle)
                {
                    this.fromTitle = false;
                    state = 5;
                }
                else
                {
                    state = 2;
                    Scene.loadingState = 0;
                }
                // Declining sound stops the player at once and records 0 in the save store.
                soundEnabled = false;
                soundManager.stop(false);
                this.spriteSheet.setLastByte(149, 1, 0);
                this.engine.clearKeys();
                break;

            case 17:
                state = 5;
                break;

            case 19:
                // Gives up after defeat: the scene and tile sheet are released only when a camera
                // exists, then the title sprites are reloaded and the title restarts.
                if (this.scene != null && this.scene.camera != null)
                {
                    this.scene.release();
                    TileMap.tileSheet = null;
                }
                loadSprites();
                state = 2;
                Scene.loadingState = 0;
                this.engine.clearKeys();
                break;

            case 16: // '\020'
            case 18: // '\022'
            default:
                break;
        }
    }

    /**
     * Begins the stage resource load screen at step 0; it moves on to the sound prompt when
     * loading ends.
     */
    public final void startIntro()
    {
        state = 1;
        Scene.loadingState = 0;
    }

    public final void loadResources()
    {
        this.spriteSheet = SaveStore.create("REDCLIFF1.0", 150);
        byte config[] = ResourceReader.readResource("/res/config.bi", 0);
        this.levelCount = 57;
        // Copies the first N prompt strings, with N read from config tag 25.
        menuTexts = new String[ResourceReader.readTagValue(config, 25)];
        for (int i = 0; i < menuTexts.length; i++)
        {
            menuTexts[i] = this.optionTexts[i];
        }

        String content = ResourceReader.loadString("/res/param.bin", 0);
        // Speeds and frictions from param.bin are shifted left by 10 into the fixed-point scale
        // with 10 fractional bits that sprite positions also use. Example: 3 becomes 3072.
        Soldier.dashSpeedX = ResourceReader.parseIntField(content, 8) << 10;
        ResourceReader.parseIntField(content, 9);
        ResourceReader.parseIntField(content, 10);
        Soldier.dashFriction = ResourceReader.parseIntField(content, 26) << 10;
        Soldier.chaseSpeedX = ResourceReader.parseIntField(content, 11) << 10;
        ResourceReader.parseIntField(content, 12);
        ResourceReader.parseIntField(content, 13);
        Soldier.chaseFriction = ResourceReader.parseIntField(content, 27) << 10;
        ResourceReader.parseIntField(content, 14);
        ResourceReader.parseIntField(content, 15);
        ResourceReader.parseIntField(content, 16);
        ResourceReader.parseIntField(content, 28);
        ResourceReader.parseIntField(content, 17);
        ResourceReader.parseIntField(content, 18);
        ResourceReader.parseIntField(content, 19);
        ResourceReader.parseIntField(content, 29);
        Soldier.walkSpeed = ResourceReader.parseIntField(content, 20) << 10;
        Soldier.jumpSpeed = ResourceReader.parseIntField(content, 21) << 10;
        Soldier.knockSpeed = ResourceReader.parseIntField(content, 22) << 10;
        Soldier.recoilFriction = ResourceReader.parseIntField(content, 30) << 10;
        ResourceReader.parseIntField(content, 23);
        ResourceReader.parseIntField(content, 24);
        ResourceReader.parseIntField(content, 25);
        ResourceReader.parseIntField(content, 31);
        // Requests a collection once the parsed text and config bytes are no longer referenced.
        System.gc();
    }

    /**
     * Per-frame draw and step for the current state. Exceptions are caught, so a failing screen
     * shows its error text instead of ending the draw call with a throw.
     */
    public final void paint(Graphics graphics)
    {
        frameCounter++;
        // Screen.frameCount advances on even frame counts only, so after four paints it has
        // advanced twice.
        if (frameCounter % 2 == 0)
        {
            Screen.frameCount++;
        }
        try
        {
            int key;
            switch (state)
            {
                case 0: // '\0'
                    this.engine.drawSplash(graphics);
                    break;

                case 1: // '\001'
                    // Stage resource loading: a black screen with a bar that grows 88/19 pixels
                    // per step from x 44, filling all 88 pixels at step 19.
                    Screen.fillArea(graphics, 0, 0, 176, 220, 0);
                    Screen.fillArea(graphics, 43, 162, 90, 3, 4079166);
                    graphics.setColor(16463671);
                    graphics.setClip(0, 0, 176, 220);
                    graphics.drawLine(44, 163, 44 + (88 * Scene.loadingState) / 19, 163);
                    graphics.setColor(12945233);
                    // loadStageResources receives the step before it is incremented; when it
                    // returns true, the title cursor and slot count are set and the sound prompt
                    // (state 14) follows.
                    if (Scene.loadStageResources(Scene.loadingState++))
                    {
                        this.engine.clearKeys();
                        level = 0;
                        this.loading = false;
                        this.pageY = 0;
                        this.slotCount = 6;
                        this.cursorIndex = 0;
                        state = 14;
                    }
                    break;

                case 2: // '\002'
                    // Title sequence, one step per frame: steps 0 to 20 fade in the image and
                    // raise titleSprite, 21 to 27 hold, 28 to 30 slide the slot sprite in, and
                    // later steps read menu keys.
                    if (Scene.loadingState >= 0 && Scene.loadingState <= 20)
                    {
                        Screen.fillArea(graphics, 0, 0, 176, 220, 0);
                        Image image = Frame.images[0];
                        // Fade the title image in by raising the alpha of every pixel
                        int alpha = Scene.loadingState * 12 + 5;
                        // Alpha rises by 12 per step: step 0 gives 5 and step 20 gives 245, so the
                        // last fade frame is nearly opaque before step 21 draws the image
                        // directly.
                        image.getRGB(pixelBuffer, 0, 176, 0, 0, 176, 145);
                        for (int i = 0; i < pixelBuffer.length; i++)
                        {
                            pixelBuffer[i] = alpha << 24 | pixelBuffer[i] & 0xffffff;
                        }
                        graphics.drawRGB(pixelBuffer, 0, 176, 0, 0, 176, 145, true);
                        if (Scene.loadingState > 9)
                        {
                            // From step 10 the title sprite rises 7 pixels per step: y is 290 at
                            // step 10 and 220 at step 20, the rest position used by the later
                            // steps.
                            drawSpriteAt(0, 88, 290 - (Scene.loadingState - 10) * 7, graphics, titleSprite);
                        }
                        Scene.loadingState++;
                    }
                    else if (Scene.loadingState >= 21 && Scene.loadingState <= 27)
                    {
                        Screen.fillArea(graphics, 0, 0, 176, 220, 0);
                        graphics.drawImage(Frame.images[0], 0, 0, 20);
                        drawSpriteAt(0, 88, 220, graphics, titleSprite);
                        Scene.loadingState++;
                    }
                    else if (Scene.loadingState >= 28 && Scene.loadingState <= 30)
                    {
                        Screen.fillArea(graphics, 0, 0, 176, 220, 0);
                        graphics.drawImage(Frame.images[0], 0, 0, 20);
                        drawSpriteAt(0, 88, 220, graphics, titleSprite);
                        drawSpriteAt(15, 32, 176, graphics, rightSprite);
                        // Slides the slot sprite in 32 pixels per step: x is -32 at step 28, 0 at
                        // step 29 and 32 at step 30, the idle position.
                        drawSpriteAt(xOffsets[this.cursorIndex], -32 + (32 * (Scene.loadingState - 28)), 176, graphics, leftSprite);
                        Scene.loadingState++;
                    }
                    else
                    {
                        Screen.fillArea(graphics, 0, 0, 176, 220, 0);
                        graphics.drawImage(Frame.images[0], 0, 0, 20);
                        drawSpriteAt(0, 88, 220, graphics, titleSprite);
                        drawSpriteAt(15, 32, 176, graphics, rightSprite);
                        drawSpriteAt(xOffsets[this.cursorIndex], 32, 176, graphics, leftSprite);
                        // Idle title: key codes 4 or 1 step the cursor back with wrap and start
                        // the slide of state 24; 8 or 2 step forward into state 23; 16 or 0x10000
                        // start the confirm animation of state 25. Both slides begin at step 26.
                        if ((key = this.engine.getPressedKey()) == 4 || key == 1)
                        {
                            this.cursorIndex--;
                            if (this.cursorIndex < 0)
                            {
                                this.cursorIndex = this.slotCount - 1;
                            }
                            state = 24;
                            Scene.loadingState = 26;
                        }
                        else if (key == 8 || key == 2)
                        {
                            this.cursorIndex++;
                            if (this.cursorIndex >= this.slotCount)
                            {
                                this.cursorIndex = 0;
                            }
                            state = 23;
                            Scene.loadingState = 26;
                        }
                        else if (key == 16 || key == 0x10000)
                        {
                            this.engine.clearKeys();
                            state = 25;
                            Scene.loadingState = 25;
                        }
                    }
                    // Before step 26, key code 16 jumps the sequence to step 31, which is the idle
                    // branch.
                    if (Scene.loadingState < 26)
                    {
                        graphics.setColor(0);
                        if ((key = this.engine.getPressedKey()) == 16)
                        {
                            Scene.loadingState = 31;
                        }
                    }
                    break;

                case 3: // '\003'
                    // Pause menu bar in the bottom 32 pixels; only the selected entry is drawn,
                    // centered on the bar.
                    Scene.tileBackground(graphics, 0, 188, 176, 32);
                    graphics.setColor(6898220);
                    graphics.drawLine(0, 188, 176, 188);
                    drawSpriteAt(2, 88, 198, graphics, backgroundSprite);
                    graphics.setColor(12945233);
                    Screen.drawOutlinedText(graphics, this.menuOptions[this.menuSelection], 88, 188 + (32 - (Frame.fontHeight - 1)) / 2, 17, 0, 12945233);
                    // Moves the selection with wrap: stepping back from 0 gives menuCount - 1, and
                    // stepping forward from the last entry gives 0.
                    if ((key = this.engine.getPressedKey()) == 4 || key == 1)
                    {
                        this.menuSelection--;
                        if (this.menuSelection < 0)
                        {
                            this.menuSelection = this.menuCount - 1;
                        }
                    }
                    else if (key == 8 || key == 2)
                    {
                        this.menuSelection++;
                        if (this.menuSelection > this.menuCount - 1)
                        {
                            this.menuSelection = 0;
                        }
                    }
                    else if (key == 16 || key == 0x10000)
                    {
                        this.engine.clearKeys();
                        // 0 resumes play; 1 opens the sound prompt and 2 the help text, both
                        // marked fromTitle so leaving returns to play; 3 releases the scene and
                        // restarts the title at step 0 with cursor slot 1.
                        switch (this.menuSelection)
                        {
                            case 0: // '\0'
                                state = 5;
                                break;

                            case 1: // '\001'
                                this.fromTitle = true;
                                state = 14;
                                break;

                            case 2: // '\002'
                                this.fromTitle = true;
                                this.message = ResourceReader.loadHeaderedString("/res/string.bin", 0, tempBuffer);
                                this.textOffset = 0;
                                state = 10;
                                this.pageY = 0;
                                this.cursorIndex = 0;
                                break;

                            case 3: // '\003'
                                this.scene.release();
                                TileMap.tileSheet = null;
                                state = 2;
                                Scene.loadingState = 0;
                                this.pageY = 0;
                                this.cursorIndex = 1;
                                loadSprites();
                                break;
                        }
                    }
                    break;

                case 4: // '\004'
                    // Loading screen: a bar grows 83/5 pixels per step from x 50 and is full at
                    // step 5, while the scene loads in parts.
                    Scene.drawFrame(graphics, 0, 0, 176, 220);
                    if (transitionPending)
                    {
                        drawSpriteAt(1, 88, 164, graphics, backgroundSprite);
                    }
                    else
                    {
                        drawSpriteAt(0, 88, 164, graphics, backgroundSprite);
                    }
                    graphics.setColor(16463671);
                    graphics.drawLine(50, 163, 50 + (83 * Scene.loadingState) / 5, 163);
                    // The post-decrement runs every frame. With the timer set to 2 at step 4, the
                    // values 2, 1 and 0 are not negative, so the switch happens on the fourth
                    // frame after step 4.
                    if (transitionTimer-- < 0 && nextState != -1)
                    {
                        transitionPending = false;
                        state = nextState;
                        nextState = -1;
                    }
                    switch (Scene.loadingState)
                    {
                        case 0: // '\0'
                            // A resident scene with the same id is reused by jumping to step 4 and
                            // resetting the view. Otherwise the engine image and frame caches are
                            // cleared and the old scene released before loading.
                            if (this.loading)
                            {
                                if (Scene.currentSceneId == level)
                                {
                                    Scene.loadingState = 4;
                                    needsReload = true;
                                    this.scene.resetView();
                                }
                                else
                                {
                                    com.obvilio.engine.Scene.clearImages();
                                    com.obvilio.engine.Scene.clearFrames();
                                    if (this.scene.camera != null)
                                    {
                                        this.scene.release();
                                    }
                                    Scene.loadingState++;
                                }
                            }
                            else
                            {
                                Scene.loadingState++;
                            }
                            break;

                        case 1: // '\001'
                        case 2: // '\002'
                        case 3: // '\003'
                        default:
                            // Steps 1 to 3 load the level in three parts (part = step - 1). Steps
                            // above 4 also land here and do nothing while the transition timer
                            // runs.
                            if (Scene.loadingState <= 4)
                            {
                                if (Scene.loadScene(this, level, Scene.loadingState - 1))
                                {
                                    this.scene = Scene.instance;
                                    if (currentSprite == null)
                                    {
                                        currentSprite = this.scene.spawnActor(42, -1);
                                    }
                                }
                                Scene.loadingState++;
                            }
                            break;

                        case 4: // '\004'
                            // Final step: reset actors, mark that a level has been loaded,
                            // schedule gameplay through nextState with a 2-frame timer, and reset
                            // input so held keys do not act in play. statusLog records the step
                            // for the error display.
                            this.scene.resetActors();
                            this.loading = true;
                            int targetState = 5;
                            nextState = 5;
                            transitionPending = true;
                            transitionTimer = 2;
                            this.engine.resetInput();
                            Scene.loadingState++;
                            Scene.statusLog = "5";
                            break;
                    }
                    break;

                case 5: // '\005'
                    if (this.scene == null)
                    {
                        System.out.println("_scece==null,GamePlaying");
                        Scene.statusLog = "_scece==null,GamePlaying";
                    }
                    // Gameplay: the scene steps every frame, and a set stopRequested skips one
                    // render and is consumed.
                    this.scene.update();
                    if (Scene.stopRequested)
                    {
                        Scene.stopRequested = false;
                    }
                    else
                    {
                        this.scene.render(graphics);
                    }
                    break;

                case 9: // '\t'
                    drawTitle(graphics);
                    break;

                case 10: // '\n'
                case 11: // '\013'
                    Scene.drawFrame(graphics, 0, 0, 176, 220);
                    graphics.setColor(12483153);
                    // drawWrappedText draws from textOffset with the layout values in tempBuffer
                    // and returns whether the end is visible. Keys are cleared every frame, so
                    // this screen reacts only through update and handleSelect.
                    this.textDone = Screen.drawWrappedText(graphics, this.message, this.textOffset, tempBuffer[1], tempBuffer[2], tempBuffer[3], tempBuffer[4], 20);
                    if (!this.textDone)
                    {
                        Screen.drawSoftKeys(graphics, Scene.focusFrame, Scene.backFrame);
                    }
                    else
                    {
                        Screen.drawSoftKeys(graphics, -1, Scene.backFrame);
                    }
                    this.engine.clearKeys();
                    break;

                case 14: // '\016'
                    Scene.drawFrame(graphics, 0, 0, 176, 220);
                    graphics.setColor(4352);
                    // Prompt band across the middle of the screen, 3 pixels plus one text line
                    // tall.
                    graphics.fillRect(0, 107, 176, 3 + Frame.fontHeight);
                    graphics.setColor(2054720);
                    graphics.drawLine(0, 107, 176, 107);
                    graphics.drawLine(0, 110 + Frame.fontHeight, 176, 110 + Frame.fontHeight);
                    graphics.setColor(12945233);
                    graphics.drawString(menuTexts[4], 88, 110, 17);
                    Screen.drawSoftKeys(graphics, Scene.cursorFrame, Scene.skillFrame);
                    break;

                case 15: // '\017'
                    Scene.drawFrame(graphics, 0, 0, 176, 220);
                    graphics.setColor(4352);
                    graphics.fillRect(0, 107, 176, 3 + Frame.fontHeight);
                    graphics.setColor(2054720);
                    graphics.drawLine(0, 107, 176, 107);
                    graphics.drawLine(0, 110 + Frame.fontHeight, 176, 110 + Frame.fontHeight);
                    graphics.setColor(12945233);
                    graphics.drawString(menuTexts[5], 88, 110, 17);
                    Screen.drawSoftKeys(graphics, Scene.cursorFrame, Scene.skillFrame);
                    break;

                case 16: // '\020'
                    // Level select screen
                    Screen.fillArea(graphics, 0, 0, 176, 220, 0);
                    graphics.setColor(255);
                    graphics.drawRect(30, 20, 116, 170);
                    // Level select: the label switches between two spacings every 3 frames, and
                    // the level is clamped at both ends, not wrapped.
                    if (frameCounter % 6 > 2)
                    {
                        graphics.drawString("<  Level " + level + "   >", 88, 110, 17);
                    }
                    else
                    {
                        graphics.drawString("<   Level " + level + "    >", 88, 110, 17);
                    }
                    switch (this.engine.getPressedKey())
                    {
                        case 1:
                            if (level > 0)
                            {
                                level--;
                            }
                            break;

                        case 2:
                            if (level < this.levelCount - 1)
                            {
                                level++;
                            }
                            break;

                        // Loads the chosen level through the loading screen.
                        case 16:
                            exitToMenu();
                            break;

                        default:
                            break;
                    }
                    break;

                case 18: // '\022'
                    break;

                case 17: // '\021'
                    // Character screen; handleKey runs after drawing, so a popup opened by a key
                    // appears on the next frame.
                    switch (this.subState)
                    {
                        case 0: // '\0'
                            drawEquipment(graphics);
                            break;

                        case -1:
                            drawStats(graphics);
                            break;
                    }
                    handleKey(this.engine.getKeyState());
                    this.scene.drawFlash(graphics);
                    Scene.drawMessage(graphics);
                    break;

                case 19: // '\023'
                    Scene.drawFrame(graphics, 0, 0, 176, 220);
                    Screen.drawSoftKeys(graphics, Scene.cursorFrame, Scene.skillFrame);
                    graphics.drawImage(Scene.sceneImage, 88, 55, 17);
                    graphics.setColor(11998768);
                    graphics.drawString("Defeating", 88, 55 - graphics.getFont().getHeight() / 2, 33);
                    graphics.setColor(5911330);
                    graphics.drawLine(Scene.sceneImage.getWidth() / 3, 53, 176 - Scene.sceneImage.getWidth() / 3, 53);
                    graphics.drawLine(Scene.sceneImage.getWidth() / 3, 55 + Scene.sceneImage.getHeight(), 176 - Scene.sceneImage.getWidth() / 3, 55 + Scene.sceneImage.getHeight());
                    graphics.setColor(12945233);
                    graphics.drawString("Continue?", 88, 55 + Scene.sceneImage.getHeight() + graphics.getFont().getHeight() / 2, 17);
                    // The cast binds before the division, so elapsed milliseconds become an int
                    // and then whole seconds. Example: 3400 ms gives 10 - 3 = 7. After 11000 ms
                    // the value is -1 and the title returns.
                    this.countdown = 10 - (int) (System.currentTimeMillis() - this.timeMark) / 1000;
                    if (this.countdown < 0)
                    {
                        loadSprites();
                        state = 2;
                        Scene.loadingState = 0;
                    }
                    else
                    {
                        Screen.drawOutlinedText(graphics, "" + this.countdown, 88, 55 + Scene.sceneImage.getHeight() + graphics.getFont().getHeight() / 2 + graphics.getFont().getHeight(), 17, 8585223, 16711627);
                    }
                    // Key code 16 reloads the save and the level instead of waiting out the
                    // countdown.
                    if ((key = this.engine.getPressedKey()) == 16)
                    {
                        this.spriteSheet.load();
                        exitToMenu();
                    }
                    break;

                case 13: // '\r'
                    break;

                case 20: // '\024'
                    // Dialog page; the prompt is hidden on every tenth frame. Key state 16 leaves
                    // once dialogOpen is set, to the story map when subState is 4 and to gameplay
                    // otherwise. Before that it draws the next page and sets dialogOpen when
                    // wrapPendingText returns false.
                    Screen.drawHeader(graphics, Screen.titleText, Screen.lastValue);
                    if (frameCounter % 10 != 0)
                    {
                        Screen.drawOutlinedText(graphics, "Press 5 to continue", 88, 212, 33, 0, 16755234);
                    }
                    if ((key = this.engine.getKeyState()) == 16)
                    {
                        this.engine.resetInput();
                        this.engine.clearKeys();
                        if (Scene.instance.dialogOpen)
                        {
                            if (this.subState == 4)
                            {
                                state = 21;
                            }
                            else
                            {
                                state = 5;
                            }
                        }
                        else if (!Screen.wrapPendingText(Frame.graphics, 2))
                        {
                            Scene.instance.dialogOpen = true;
                        }
                    }
                    break;

                case 21: // '\025'
                    switch (this.subState)
                    {
                        case 2: // '\002'
                            Scene.drawFrame(graphics, 0, 0, 176, 220);
                            graphics.setColor(9785651);
                            graphics.drawString("Postwar statistics", 88, 2, 17);
                            // Postwar tally: each row draws its current value, then adds its step,
                            // capped at the target. A row appears once the one before it finishes.
                            // Example: a target of 25 with step 10 shows 0, 10, 20 and then 25.
                            int rowOffset = 0;
                            graphics.setColor(5911330);
                            graphics.drawLine(16, 57, 160, 57);
                            graphics.setColor(0);
                            graphics.drawLine(16, 58, 160, 58);
                            drawCharacterSprite(36, 72, 59, graphics);
                            rowOffset = 2;
                            graphics.setColor(12483153);
                            graphics.drawString("Killed", 31, 58 + rowOffset, 20);
                            graphics.drawString("Human", 145, 58 + rowOffset, 24);
                            graphics.setColor(16711627);
                            graphics.drawString("" + this.killedProgress, 145 - Frame.fontHeight - 2, 58 + rowOffset, 24);
                            this.killedProgress += this.killedStep;
                            if (this.killedProgress >= this.maxDefense)
                            {
                                this.killedProgress = this.maxDefense;
                                this.killedDone = true;
                            }
                            if (this.killedDone)
                            {
                                rowOffset += Frame.fontHeight + 8;
                                graphics.setColor(12483153);
                                graphics.drawString("Phy.str pre", 31, 58 + rowOffset, 20);
                                graphics.drawString("Spot", 145, 58 + rowOffset, 24);
                                graphics.setColor(16711627);
                                graphics.drawString("" + this.attackProgress, 145 - Frame.fontHeight - 2, 58 + rowOffset, 24);
                                this.attackProgress += this.attackStep;
                                if (this.attackProgress >= this.maxAttack)
                                {
                                    this.attackProgress = this.maxAttack;
                                    this.attackDone = true;
                                }
                            }
                            if (this.attackDone)
                            {
                                rowOffset += Frame.fontHeight + 8;
                                graphics.setColor(12483153);
                                graphics.drawString("Obtains the meritorious service", 31, 58 + rowOffset, 20);
                                graphics.drawString("Spot", 145, 58 + rowOffset, 24);
                                graphics.setColor(16711627);
                                graphics.drawString("" + this.merit, 145 - Frame.fontHeight - 2, 58 + rowOffset, 24);
                                this.merit += this.meritStep;
                                if (this.merit >= this.maxRating)
                                {
                                    this.merit = this.maxRating;
                                    this.meritDone = true;
                                }
                            }
                            // The rank title is hidden on every fifth frame.
                            if (frameCounter % 5 != 0)
                            {
                                Screen.drawOutlinedText(graphics, Sprite.hero.school, 88, 180, 17, 8585223, 16711627);
                            }
                            Screen.drawSoftKeys(graphics, Scene.focusFrame, -1);
                            break;

                        case 3: // '\003'
                            Scene.drawFrame(graphics, 0, 0, 176, 220);
                            // Store: the list, the character, gold from hero.stats[0], and the
                            // purchase popup on top while it is open.
                            storeMenu.paint(graphics);
                            Screen.drawOutlinedText(graphics, "Store", 29, 24, 17, 0, 9785651);
                            drawCharacterSprite(18, 76, storeMenu.getListTop() + 2, graphics);
                            com.obvilio.engine.Scene.get(25).draw(graphics, 67, 225, 1, 0, 0);
                            graphics.setColor(16740143);
                            graphics.drawString(Sprite.hero.stats[0] + "Gold", 88, 217, 36);
                            Screen.drawSoftKeys(graphics, -1, Scene.backFrame);
                            if (this.popupOpen)
                            {
                                Screen.drawOptionBar(graphics, 12145768, "", this.popupMenu, this.popupOptions, false);
                            }
                            break;

                        case 4: // '\004'
                            Screen.fillArea(graphics, 0, 0, 176, 220, 0);
                            // Story map steps: -3 loads the map and moves to -2. Step -2 waits for
                            // the story to finish, then starts level 0 through the loading screen
                            // with a reinitialised hero and a save. Step 1 loads the map for a
                            // later stage and moves to 4. Step 4 waits, then shows the capture
                            // prompt and moves to 2, where handleKey offers the store.
                            switch (Scene.loadingState)
                            {
                                case -3:
                                    Screen.fillArea(graphics, 0, 0, 176, 220, 0);
                                    Scene.loadingState = -2;
                                    Scene.instance.loadStoryMap();
                                    if (currentSprite == null)
                                    {
                                        currentSprite = Scene.actorPools[42][0];
                                    }
                                    break;

                                case -2:
                                    Screen.fillArea(graphics, 0, 0, 176, 220, 0);
                                    if (Scene.instance.isStoryFinished())
                                    {
                                        level = 0;
                                        Scene.loadingState = 0;
                                        state = 4;
                                        resetState();
                                        this.loading = false;
                                        Sprite.hero.initFromParams();
                                        this.spriteSheet.save();
                                        Screen.fillBuffer(-869064158);
                                        Scene.loadingState = 0;
                                        releaseSprites();
                                    }
                                    break;

                                case -1:
                                    this.clearScreen(graphics);
                                    if (((Sprite) null).isAnimDone())
                                    {
                                        Scene.loadingState = 4;
                                    }
                                    break;

                                case 1:
                                    this.scene.loadStoryMap();
                                    Scene.loadingState = 4;
                                    break;

                                case 3:
                                    this.clearScreen(graphics);
                                    ((Sprite) null).draw(graphics, 0, 0);
                                    ((Sprite) null).animate();
                                    break;

                                case 2:
                                    this.clearScreen(graphics);
                                    Screen.drawHeader(graphics, "Military officer", 0);
                                    Screen.drawSoftKeys(graphics, Scene.cursorFrame, Scene.skillFrame);
                                    break;

                                case 4:
                                    this.clearScreen(graphics);
                                    if (this.scene.isStoryFinished())
                                    {
                                        // Builds the capture text from cityNames[stage - 1], so
                                        // this step relies on stage being 1 or more.
                                        Screen.pendingText = new StringBuffer().append(cityNames[stage - 1]).append("The city has captured, whether to enter the store supplies?").toString();
                                        Screen.resetTextOffset();
                                        Screen.wrapPendingText(graphics, 3);
                                        Scene.loadingState = 2;
                                    }
                                    break;

                                case 0:
                                default:
                                    break;
                            }
                            break;
                    }
                    // Keys for the sub-screens of state 21 are handled after drawing.
                    handleKey(this.engine.getKeyState());
                    Scene.drawMessage(graphics);
                    break;

                case 22: // '\026'
                    drawCurtain(graphics);
                    break;

                case 23: // '\027'
                    // Forward slide after the cursor moved on. Steps 26 and 27 push the previous
                    // slot right (x 112, then 144), and steps 28 and 29 bring the new slot in from
                    // the left (x -32, then 0). Step 30 returns to state 2, whose next frame is at
                    // step 31, the idle branch.
                    Screen.fillArea(graphics, 0, 0, 176, 220, 0);
                    graphics.drawImage(Frame.images[0], 0, 0, 20);
                    drawSpriteAt(0, 88, 220, graphics, titleSprite);
                    drawSpriteAt(16, 32, 176, graphics, rightSprite);
                    if (Scene.loadingState != 26 && Scene.loadingState != 27)
                    {
                        if (Scene.loadingState == 28 || Scene.loadingState == 29)
                        {
                            drawSpriteAt(xOffsets[this.cursorIndex], -32 + (32 * (Scene.loadingState - 28)), 176, graphics, leftSprite);
                        }
                        else
                        {
                            state = 2;
                        }
                    }
                    else
                    {
                        // The previous slot wraps to the last one when the cursor is 0.
                        int i = this.cursorIndex - 1;
                        if (i < 0)
                        {
                            i = this.slotCount - 1;
                        }
                        drawSpriteAt(xOffsets[i], 176 - 32 * (28 - Scene.loadingState), 176, graphics, leftSprite);
                    }
                    Scene.loadingState++;
                    break;

                case 24: // '\030'
                    // Backward slide. Steps 26 and 27 push the next slot left (x 0, then -32), and
                    // steps 28 and 29 bring the current slot in from the right (x 144, then 112).
                    // Step 30 then returns to the idle title.
                    Screen.fillArea(graphics, 0, 0, 176, 220, 0);
                    graphics.drawImage(Frame.images[0], 0, 0, 20);
                    drawSpriteAt(0, 88, 220, graphics, titleSprite);
                    drawSpriteAt(16, 32, 176, graphics, rightSprite);
                    if (Scene.loadingState != 26 && Scene.loadingState != 27)
                    {
                        if (Scene.loadingState == 28 || Scene.loadingState == 29)
                        {
                            drawSpriteAt(xOffsets[this.cursorIndex], 176 - 32 * (Scene.loadingState - 27), 176, graphics, leftSprite);
                        }
                        else
                        {
                            state = 2;
                        }
                    }
                    else
                    {
                        // The next slot wraps to 0 past the last slot.
                        int j = this.cursorIndex + 1;
                        if (j >= this.slotCount)
                        {
                            j = 0;
                        }
                        drawSpriteAt(xOffsets[j], 32 - 32 * (Scene.loadingState - 25), 176, graphics, leftSprite);
                    }
                    Scene.loadingState++;
                    break;

                case 25: // '\031'
                    Screen.fillArea(graphics, 0, 0, 176, 220, 0);
                    graphics.drawImage(Frame.images[0], 0, 0, 20);
                    // Confirm animation: the title sprite drops 15 pixels per step from 220. Step
                    // 25 flashes white, 26 plays the slot's confirm animation until done, 27 to 29
                    // slide it out right (x 112, 144, 176), and the following step acts on
                    // cursorIndex.
                    drawSpriteAt(0, 88, 220 + (Scene.loadingState - 25) * 15, graphics, titleSprite);
                    drawSpriteAt(15, 32, 176, graphics, rightSprite);
                    if (Scene.loadingState == 25)
                    {
                        Screen.fillArea(graphics, 0, 0, 176, 220, 0xffffff);
                        Scene.loadingState++;
                    }
                    else if (Scene.loadingState == 26)
                    {
                        drawSpriteAt(yOffsets[this.cursorIndex], 32, 176, graphics, leftSprite);
                        if (leftSprite.isAnimDone())
                        {
                            Scene.loadingState++;
                        }
                    }
                    else if (Scene.loadingState == 27 || Scene.loadingState == 28 || Scene.loadingState == 29)
                    {
                        drawSpriteAt(xOffsets[this.cursorIndex], 176 - 32 * (29 - Scene.loadingState), 176, graphics, leftSprite);
                        Scene.loadingState++;
                    }
                    else
                    {
                        // Slot actions: 0 starts a new game, asking first through state 15 when a
                        // save exists; 1 continues from the save or shows the no-save notice; 2
                        // opens the sound prompt; 3 and 4 show text pages 0 and 1 of string.bin; 5
                        // ends the MIDlet.
                        switch (this.cursorIndex)
                        {
                            case 3: // '\003'
                                this.message = ResourceReader.loadHeaderedString("/res/string.bin", 0, tempBuffer);
                                this.textOffset = 0;
                                state = 10;
                                break;

                            case 4: // '\004'
                                this.message = ResourceReader.loadHeaderedString("/res/string.bin", 1, tempBuffer);
                                this.textOffset = 0;
                                state = 11;
                                break;

                            case 5: // '\005'
                                ((MIDlet) this.engine.midlet).notifyDestroyed();
                                break;

                            case 1: // '\001'
                                // Continuing loads the save and goes to the loading screen.
                                // loading is cleared after exitToMenu, so step 0 loads the saved
                                // level even when its id matches a resident scene.
                                if (SaveStore.hasRecords())
                                {
                                    this.spriteSheet.load();
                                    exitToMenu();
                                    this.loading = false;
                                    releaseAssets();
                                }
                                else
                                {
                                    state = 27;
                                }
                                break;

                            case 2: // '\002'
                                state = 14;
                                break;

                            case 0: // '\0'
                                if (SaveStore.hasRecords())
                                {
                                    state = 15;
                                }
                                else
                                {
                                    releaseAssets();
                                    level = 0;
                                    state = 21;
                                    setLevelFromStage();
                                    System.currentTimeMillis();
                                    this.subState = 4;
                                    Scene.loadingState = -3;
                                }
                                break;
                        }
                    }
                    break;

                case 27: // '\033'
                    Scene.drawFrame(graphics, 0, 0, 176, 220);
                    graphics.setColor(4352);
                    graphics.fillRect(0, 107, 176, 3 + Frame.fontHeight);
                    graphics.setColor(2054720);
                    graphics.drawLine(0, 107, 176, 107);
                    graphics.drawLine(0, 110 + Frame.fontHeight, 176, 110 + Frame.fontHeight);
                    graphics.setColor(12945233);
                    graphics.drawString(this.optionTexts[6], 88, 110, 17);
                    Screen.drawSoftKeys(graphics, -1, Scene.backFrame);
                    break;

                case 28: // '\034'
                    // Shows the splash image centered until more than one second has passed since
                    // Scene.lastTickTime, then starts the title.
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    com.obvilio.engine.Scene.get(2).draw(graphics, 88, 110, 14, 0, 0);
                    Scene.currentTime = System.currentTimeMillis();
                    if (Scene.currentTime - Scene.lastTickTime > 1000L)
                    {
                        state = 2;
                        Scene.loadingState = 0;
                    }
                    break;

                default:
                    break;
            }
        }
        catch (Exception ex)
        {
            // Error display: the exception text in red and the last statusLog value over a black
            // band, with the stack trace also printed.
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 20, 176, 30);
            graphics.setColor(0xff, 0, 0);
            Scene.statusTag = "" + ex;
            graphics.drawString(Scene.statusTag, 0, 50, 20);
            graphics.drawString(Scene.statusLog, 0, 100, 20);
            ex.printStackTrace();
        }
    }

    // The key state argument is not read; each screen polls the pressed key itself
    private void handleKey(int keyState)
    {
        int key;
        // Dispatches on subState, not on state, so the values 0 and -1 serve state 17 and the
        // values 2, 3 and 4 serve state 21.
        switch (this.subState)
        {
            default:
                break;

            case 4: // '\004'
                // Story map: at step 3, key 16 saves and loads the level only when stage is 0. At
                // step 2, the capture prompt, 131072 saves and goes straight to the level, while
                // 16 or 0x10000 builds fresh stock and opens the store.
                if (Scene.loadingState == 3)
                {
                    switch (this.engine.getPressedKey())
                    {
                        default:
                            break;

                        case 16: // '\020'
                            if (stage == 0)
                            {
                                this.spriteSheet.save();
                                exitToMenu();
                                releaseSprites();
                            }
                            break;
                    }
                }
                else if (Scene.loadingState == 2)
                {
                    switch (this.engine.getPressedKey())
                    {
                        default:
                            break;

                        case 131072:
                            this.spriteSheet.save();
                            exitToMenu();
                            releaseSprites();
                            break;

                        case 16: // '\020'
                        case 65536:
                            Scene.loadingState = 3;
                            // buildStore(-1) creates new random stock before the store sub-screen
                            // first draws it.
                            buildStore(-1);
                            subState = 3;
                            break;
                    }
                }
                break;

            case 3: // '\003'
                key = this.engine.getPressedKey();
                // The purchase popup has two options; the selection stops at 0 and 1 without
                // wrapping.
                if (this.popupOpen)
                {
                    switch (key)
                    {
                        default:
                            break;

                        case 1: // '\001'
                            Screen.selected--;
                            if (Screen.selected < 0)
                            {
                                Screen.selected = 0;
                            }
                            break;

                        case 2: // '\002'
                            Screen.selected++;
                            if (Screen.selected > 1)
                            {
                                Screen.selected = 1;
                            }
                            break;

                        case 16: // '\020'
                            switch (Screen.selected)
                            {
                                case 1: // '\001'
                                    this.popupOpen = false;
                                    break;

                                case 0: // '\0'
                                    // Buying charges the price of the item under the list cursor.
                                    // Types 22, 23 and 24 raise frames2[2], [1] and [0] by 5
                                    // instead of taking a slot; other types are copied into the
                                    // slot findFreeSlot returns. applyBonuses(false) then runs,
                                    // and buildStore removes the item from stock.
                                    Equipment equipment = (Equipment) this.items.elementAt(storeMenu.selectedIndex);
                                    Sprite.hero.stats[0] = Sprite.hero.stats[0] - Equipment.prices[equipment.type];
                                    switch (equipment.type)
                                    {
                                        case 22: // '\026'
                                            Sprite.hero.frames2[2] += 5;
                                            Scene.setMessage("The intelligence increases", 5);
                                            break;

                                        case 23: // '\027'
                                            Sprite.hero.frames2[1] += 5;
                                            Scene.setMessage("The physical strength increases", 5);
                                            break;

                                        case 24: // '\030'
                                            Sprite.hero.frames2[0] += 5;
                                            Scene.setMessage("The military force increases", 5);
                                            break;

                                        default:
                                            int slot = Sprite.hero.findFreeSlot(equipment.type);
                                            Sprite.hero.slots[slot].copyFrom(equipment);
                                            Scene.setMessage((new StringBuffer()).append(Equipment.names[equipment.type]).append("Has obtained").toString(), 5);
                                            break;
                                    }
                                    Sprite.hero.applyBonuses(false);
                                    buildStore(storeMenu.selectedIndex);
                                    this.popupOpen = false;
                                    break;
                            }
                            break;
                    }
                }
                else
                {
                    // Outside the popup the list handles the key first, so selectedIndex already
                    // reflects any move when key 16 is checked.
                    storeMenu.onKey(key);
                    switch (key)
                    {
                        default:
                            break;

                        // Key 131072 leaves the store: the game is saved, then the next level
                        // loads.
                        case 131072:
                            this.spriteSheet.save();
                            exitToMenu();
                            releaseSprites();
                            break;

                        case 16: // '\020'
                            Equipment equipment = (Equipment) this.items.elementAt(storeMenu.selectedIndex);
                            // Gold must be strictly greater than the price, so 100 gold cannot buy
                            // an item priced 100. A free slot must also exist. Either failure sets
                            // messageTimer to 6 with a warning text instead of opening the popup.
                            if (Sprite.hero.stats[0] > Equipment.prices[equipment.type])
                            {
                                int slot = Sprite.hero.findFreeSlot(equipment.type);
                                if (slot >= 0)
                                {
                                    this.selectedItem = storeMenu.selectedIndex;
                                    this.popupOpen = true;
                                    this.popupOptions = null;
                                    this.popupOptions = new String[2];
                                    this.popupOptions[0] = "Purchase";
                                    this.popupOptions[1] = "Departure";
                                    Screen.selected = 0;
                                }
                                else
                                {
                                    this.messageTimer = 6;
                                    this.messageText = "The goods fence has been full";
                                }
                            }
                            else
                            {
                                this.messageTimer = 6;
                                this.messageText = "Not enough money!";
                            }
                            break;
                    }
                }
                break;

            case 2: // '\002'
                // Postwar tally: 0x10000 skips straight to the next stage, while 16 first
                // completes the rows one per press and then advances.
                switch (this.engine.getPressedKey())
                {
                    case 0x10000:
                        advanceStage();
                        break;

                    case 16: // '\020'
                        if (!this.killedDone)
                        {
                            this.killedProgress = this.maxDefense;
                            this.killedDone = true;
                        }
                        else if (!this.attackDone)
                        {
                            this.attackProgress = this.maxAttack;
                            this.attackDone = true;
                        }
                        else if (!this.meritDone)
                        {
                            this.merit = this.maxRating;
                            this.meritDone = true;
                        }
                        else if (this.meritDone)
                        {
                            advanceStage();
                        }
                        break;
                }
                break;

            case 0: // '\0'
                key = this.engine.getPressedKey();
                // The equipment popup has three options, clamped to 0..2: equip, discard, leave.
                if (this.popupOpen)
                {
                    switch (key)
                    {
                        default:
                            break;

                        case 1: // '\001'
                            Screen.selected--;
                            if (Screen.selected < 0)
                            {
                                Screen.selected = 0;
                            }
                            break;

                        case 2: // '\002'
                            Screen.selected++;
                            if (Screen.selected > 2)
                            {
                                Screen.selected = 2;
                            }
                            break;

                        case 16: // '\020'
                            switch (Screen.selected)
                            {
                                case 2: // '\002'
                                    this.popupOpen = false;
                                    break;

                                case 0: // '\0'
                                    // Option 0 passes the captured slot to Sprite.hero.isSolidTile
                                    // and flashes white. Option 1 clears the slot's equipped flag,
                                    // which also keeps the confirm key from opening the popup on
                                    // that slot again.
                                    Sprite.hero.isSolidTile(this.selectedItem);
                                    this.popupOpen = false;
                                    Scene.setMessage("The goods have equipped", 3);
                                    Scene.setFlash(2, 0xffffff);
                                    break;

                                case 1: // '\001'
                                    Sprite.hero.slots[this.selectedItem].equipped = false;
                                    this.popupOpen = false;
                                    Scene.setMessage("The goods have discarded", 3);
                                    break;

                                default:
                                    System.out.println("conFirmPos error");
                                    break;
                            }
                            break;
                    }
                }
                else
                {
                    // Grid cursor over bag slots 3 to 14 in two rows of six. Keys 4 and 8 move a
                    // row (6 slots), keys 1 and 2 move one slot, and all moves clamp to 3..14, so
                    // stepping right from 8 lands on 9 at the start of the next row. Example: from
                    // 5, key 4 gives -1, clamped to 3.
                    switch (key)
                    {
                        default:
                            break;

                        case 4: // '\004'
                            menuIndex-= 6;
                            if (menuIndex < 3)
                            {
                                menuIndex = 3;
                            }
                            break;

                        case 1: // '\001'
                            menuIndex--;
                            if (menuIndex < 3)
                            {
                                menuIndex = 3;
                            }
                            break;

                        case 8: // '\b'
                            menuIndex+= 6;
                            if (menuIndex > 14)
                            {
                                menuIndex = 14;
                            }
                            break;

                        case 2: // '\002'
                            menuIndex++;
                            if (menuIndex > 14)
                            {
                                menuIndex = 14;
                            }
                            break;

                        case 16: // '\020'
                            // Only a slot with its equipped flag set opens the popup.
                            if (Sprite.hero.slots[menuIndex].equipped)
                            {
                                int j = menuIndex;
                                this.selectedItem = j;
                                this.popupOpen = true;
                                this.popupOptions = null;
                                this.popupOptions = new String[3];
                                this.popupOptions[0] = "Equipment";
                                this.popupOptions[1] = "Discarding";
                                this.popupOptions[2] = "Departure";
                            }
                            break;
                    }
                }
                break;

            case -1:
                // Spend ability points on the selected attribute
                switch (this.engine.getPressedKey())
                {
                    // The attribute cursor moves with keys 4 and 8 over 0..2, clamped at both
                    // ends.
                    case 4: // '\004'
                        if (--menuIndex < 0)
                        {
                            menuIndex = 0;
                        }
                        break;

                    case 8: // '\b'
                        if (++menuIndex > 2)
                        {
                            menuIndex = 2;
                        }
                        break;

                    case 16: // '\020'
                        // Each confirm spends one point of power2 on frames2[menuIndex] and calls
                        // applyBonuses; with no points left the key does nothing.
                        if (Sprite.hero.power2 > 0)
                        {
                            switch (menuIndex)
                            {
                                case 0:
                                    Sprite.hero.frames2[0]++;
                                    break;

                                case 1:
                                    Sprite.hero.frames2[1]++;
                                    break;

                                case 2:
                                    Sprite.hero.frames2[2]++;
                                    break;

                                default:
                                    break;
                            }
                            Sprite.hero.power2--;
                            Sprite.hero.applyBonuses(false);
                        }
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Acts only during gameplay: resets the pause selection, resets the pause bar sprite and stops
     * the sound player if one exists.
     */
    public final void openPauseMenu()
    {
        if (state == 5)
        {
            this.menuSelection = 0;
            state = 3;
            backgroundSprite.reset();
            if (soundManager != null)
            {
                soundManager.stop(false);
            }
        }
    }

    /**
     * State 19 counts its 10 seconds from the time stored here; keys are cleared at the same
     * moment.
     */
    public final void startCountdown()
    {
        this.timeMark = System.currentTimeMillis();
        this.engine.clearKeys();
    }

    /**
     * Draws two black bars that close from the left and right edges by 8 pixels per call, then
     * reopen. Returns true only on the call where they meet: fadeInStep 11 gives 88 pixels per
     * side, covering the 176-pixel width. The next 11 calls open the bars from 80 pixels down to 0
     * and return false, after which closing starts again.
     */
    private boolean drawCurtain(Graphics g)
    {
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        if (this.fadeInStep >= 0)
        {
            this.fadeInStep++;
        }
        else
        {
            this.fadeOutStep--;
            g.fillRect(0, 0, 8 * this.fadeOutStep, 220);
            g.fillRect(176 - 8 * this.fadeOutStep, 0, 8 * this.fadeOutStep, 220);
            if (this.fadeOutStep < 1)
            {
                this.fadeInStep = 0;
            }
            return false;
        }
        g.fillRect(0, 0, 8 * this.fadeInStep, 220);
        g.fillRect(176 - 8 * this.fadeInStep, 0, 8 * this.fadeInStep, 220);
        if (this.fadeInStep > 10)
        {
            this.fadeInStep = -1;
            this.fadeOutStep = 11;
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Ending sequence for state 9, with loadingState as the step: 0 scrolls the story lines, -1
     * closes the curtain, 1 to 4 each show one credit pair until the curtain closes again, and
     * after step 4 the title restarts.
     */
    private void drawTitle(Graphics g)
    {
        switch (Scene.loadingState)
        {
            default:
                break;

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
                Screen.fillArea(g, 0, 0, 176, 220, 0);
                g.setColor(2253895);
                // categoryNames and creditNames are read at step - 1, so the four steps match
                // their four entries.
                g.drawString(categoryNames[Scene.loadingState - 1], 88, 105, 33);
                g.drawString(creditNames[Scene.loadingState - 1], 88, 115, 17);
                if (drawCurtain(g))
                {
                    Scene.loadingState++;
                    if (Scene.loadingState > 4)
                    {
                        Scene.releaseSceneImage();
                        loadSprites();
                        state = 2;
                        Scene.loadingState = 0;
                    }
                }
                break;

            case 0: // '\0'
                Scene.drawFrame(g, 0, 0, 176, 220);
                g.drawImage(Scene.sceneImage, 88, 55, 17);
                g.setColor(12945233);
                g.drawString("Unified world", 88, 55 - g.getFont().getHeight() / 2, 33);
                g.setColor(5911330);
                g.drawLine(Scene.sceneImage.getWidth() / 3, 53, 176 - Scene.sceneImage.getWidth() / 3, 53);
                g.drawLine(Scene.sceneImage.getWidth() / 3, 55 + Scene.sceneImage.getHeight(), 176 - Scene.sceneImage.getWidth() / 3, 55 + Scene.sceneImage.getHeight());
                g.setColor(12945233);
                // The clip limits the text to a window three lines tall under the image; each line
                // starts two lines below the window top and moves up by scrollY.
                g.setClip(0, 55 + Scene.sceneImage.getHeight() + Frame.fontHeight / 2, 176, 3 * Frame.fontHeight);
                for (int i = 0; i < introLines.length; i++)
                {
                    g.drawString(introLines[i], 88, -scrollY + 55 + Scene.sceneImage.getHeight() + Frame.fontHeight / 2 + Frame.fontHeight * i + 2 * Frame.fontHeight, 17);
                }

                // Ends the scroll after 8 line heights: with a 12-pixel font that is 97 frames,
                // since scrollY must exceed 96.
                if (++scrollY > 8 * Frame.fontHeight)
                {
                    scrollY = 0;
                    // fadeInStep is reset so the curtain closes from zero width.
                    this.fadeInStep = 0;
                    Scene.loadingState = -1;
                }
                break;

            case -1:
                if (drawCurtain(g))
                {
                    Scene.loadingState = 1;
                }
                break;
        }
    }

    /**
     * Equipment page: slots 0 to 2 are shown with effect text along the top line, slots 3 to 8 and
     * 9 to 14 form the bag grid, and the bag cell at menuIndex is drawn highlighted, with its
     * details when its equipped flag is set.
     */
    private void drawEquipment(Graphics g)
    {
        Scene.drawFrame(g, 0, 0, 176, 220);
        g.setColor(9785651);
        g.drawString("Equipment", 88, 2, 17);
        drawCharacterSprite(36, 21, 57, g);
        g.setColor(5911330);
        g.drawLine(14, 59, 162, 59);
        g.drawLine(14, 61 + Frame.fontHeight, 162, 61 + Frame.fontHeight);
        // A placeholder string stands in for a slot whose equipped flag is clear; the three texts
        // are left-, center- and right-anchored at x 4, 88 and 172.
        if (Sprite.hero.slots[0].equipped)
        {
            Screen.drawOutlinedText(g, Sprite.hero.slots[0].getEffectText() + "|", 4, 61, 20, 0, 4705684);
        }
        else
        {
            Screen.drawOutlinedText(g, "暂无|", 4, 61, 20, 0, 4705684);
        }
        if (Sprite.hero.slots[1].equipped)
        {
            Screen.drawOutlinedText(g, Sprite.hero.slots[1].getEffectText() + "|", 88, 61, 17, 0, 4705684);
        }
        else
        {
            Screen.drawOutlinedText(g, "暂无|", 88, 61, 17, 0, 4705684);
        }
        if (Sprite.hero.slots[2].equipped)
        {
            Screen.drawOutlinedText(g, Sprite.hero.slots[2].getEffectText(), 172, 61, 24, 0, 4705684);
        }
        else
        {
            Screen.drawOutlinedText(g, "暂无", 172, 61, 24, 0, 4705684);
        }
        for (int i = 0; i < 3; i++)
        {
            // The top icons step by itemCellSize + 1, so with the default size of 22 they sit at x
            // 68, 91 and 114.
            Sprite.hero.slots[i].draw(g, 68 + (1 + itemCellSize) * i, 36, 20);
        }
        g.setColor(5911330);
        g.drawLine(14, 131, 162, 131 );
        g.drawLine(14, 189, 162, 189);
        // First bag row: slot i sits at x 20 + (i - 3) * 23, so slot 5 is at 66. The second row
        // uses i - 9 and sits one cell lower.
        for (int i = 3; i < 9; i++)
        {
            if (Sprite.hero.slots[i] != null)
            {
                Sprite.hero.slots[i].drawCursor(g, 20 + (i - 3) * (itemCellSize + 1), 139, 20, i==menuIndex);
            }
        }
        for (int i = 9; i < 15; i++)
        {
            if (Sprite.hero.slots[i] != null)
            {
                Sprite.hero.slots[i].drawCursor(g, 20 + (i - 9) * (itemCellSize + 1), 140 + itemCellSize, 20, i==menuIndex);
            }
        }
        Screen.drawBorder(g, cursorPosX, cursorPosY, itemCellSize, itemCellSize, 16740143, 6);
        if (menuIndex != -1 && Sprite.hero.slots[menuIndex].equipped)
        {
            Sprite.hero.slots[menuIndex].drawInfo(g, 86);
        }
        com.obvilio.engine.Scene.get(25).draw(g, 67, 225, 1, 0, 0);
        g.setColor(16740143);
        g.drawString(Sprite.hero.stats[0] + "Gold", 88, 217, 36);
        Screen.drawSoftKeys(g, Scene.focusFrame, Scene.backFrame);
        if (this.popupOpen)
        {
            Screen.drawOptionBar(g, 12145768, "", this.popupMenu, this.popupOptions, true);
        }
    }

    /**
     * Snapshots frames2[0..2] and clears the highlights; update calls it when the character screen
     * opens, so drawStats highlights only later changes.
     */
    public static void saveStats()
    {
        lastStrength = Sprite.hero.frames2[0];
        lastPhysique = Sprite.hero.frames2[1];
        lastIntellect = Sprite.hero.frames2[2];
        for (int i = 0; i < attrDelta.length; i++)
        {
            attrDelta[i] = 0;
        }

    }

    private void drawStats(Graphics g)
    {
        // A changed attribute is recorded and flagged; the flag lasts one frame because the loop
        // below counts it down after drawing.
        if (lastStrength != Sprite.hero.frames2[0])
        {
            attrDelta[0] = 1;
            lastStrength = Sprite.hero.frames2[0];
        }
        if (lastPhysique != Sprite.hero.frames2[1])
        {
            attrDelta[1] = 1;
            lastPhysique = Sprite.hero.frames2[1];
        }
        if (lastIntellect != Sprite.hero.frames2[2])
        {
            attrDelta[2] = 1;
            lastIntellect = Sprite.hero.frames2[2];
        }
        Scene.drawFrame(g, 0, 0, 176, 220);
        g.setColor(9785651);
        g.drawString("Character attribute", 88, 2, 17);
        int interval = 0;
        g.setColor(5911330);
        g.drawLine(16, 63, 160, 63);
        g.setColor(0);
        g.drawLine(16, 64, 160, 64);
        drawCharacterSprite(36, 72, 65, g);
        String rankText = "" + Sprite.hero.level;
        // The width of a fixed sample string sets the spacing of the rank label, its value and the
        // attribute cursor border.
        int rankWidth = g.getFont().stringWidth("Chinese character");
        g.setColor(13984289);
        g.drawString("Rank", 88 - rankWidth, 64 + 2, 20);
        g.drawString(rankText, rankWidth + 88, 64 + 2, 24);
        interval = 66 + (Frame.fontHeight + 1);
        g.setColor(12483153);
        g.drawString(Sprite.hero.school, 88, interval, 17);
        interval += Frame.fontHeight + Frame.fontHeight / 2;
        Screen.drawOutlinedText(g, "Agi", 42, interval, 24, 0, 16756333);
        Screen.drawOutlinedText(g, "Str", 42, interval + Frame.fontHeight + 1, 24, 0, 16756333);
        Screen.drawOutlinedText(g, "Int", 42, interval + 2 * Frame.fontHeight + 1, 24, 0, 16756333);
        g.setColor(4705684);
        // Bars grow one pixel per three attribute points, so a value of 45 draws 15 pixels.
        g.fillRect(48, interval + 6, Sprite.hero.frames2[0] / 3, 3);
        g.fillRect(48, interval + 6 + Frame.fontHeight + 1, Sprite.hero.frames2[1] / 3, 3);
        g.fillRect(48, interval + 6 + 2 * Frame.fontHeight + 1, Sprite.hero.frames2[2] / 3, 3);
        Screen.drawOutlinedText(g, "Attack", 42, interval + 3 * Frame.fontHeight + 1, 24, 0, 12483153);
        Screen.drawOutlinedText(g, "" + Sprite.hero.attack, 48, interval + 3 * Frame.fontHeight + 1, 20, 0, 14104632);
        Screen.drawOutlinedText(g, "Defense", 88 + 2 * Frame.fontHeight, interval + 3 * Frame.fontHeight + 1, 24, 0, 12483153);
        Screen.drawOutlinedText(g, "" + Sprite.hero.defense, 88 + 2 * Frame.fontHeight + 6, interval + 3 * Frame.fontHeight + 1, 20, 0, 14104632);
        // The highlight colors mark a value that changed on this frame.
        if (attrDelta[0] <= 0)
        {
            Screen.drawOutlinedText(g, "" + Sprite.hero.frames2[0], 88, interval, 17, 0, 4705684);
        }
        else
        {
            Screen.drawOutlinedText(g, "" + Sprite.hero.frames2[0], 88, interval, 17, 8585223, 16711627);
        }
        if (attrDelta[1] <= 0)
        {
            Screen.drawOutlinedText(g, "" + Sprite.hero.frames2[1], 88, interval + Frame.fontHeight + 1, 17, 0, 4705684);
        }
        else
        {
            Screen.drawOutlinedText(g, "" + Sprite.hero.frames2[1], 88, interval + Frame.fontHeight + 1, 17, 8585223, 16711627);
        }
        if (attrDelta[2] <= 0)
        {
            Screen.drawOutlinedText(g, "" + Sprite.hero.frames2[2], 88, interval + 2 * Frame.fontHeight + 1, 17, 0, 4705684);
        }
        else
        {
            Screen.drawOutlinedText(g, "" + Sprite.hero.frames2[2], 88, interval + 2 * Frame.fontHeight + 1, 17, 8585223, 16711627);
        }
        for (int i = 0; i < attrDelta.length; i++)
        {
            if (attrDelta[i] > 0)
            {
                attrDelta[i]--;
            }
        }
        // Draws the border around the label of the selected attribute row.
        for (int i = 0; i < 3; i++)
        {
            if (i == menuIndex)
            {
                Screen.drawBorder(g, 39 - rankWidth, interval - 1 + i * (Frame.fontHeight + 1), rankWidth + 4, Frame.fontHeight, 16740143, 3);
            }
        }
        g.setColor(5911330);
        g.drawLine(16, interval + 2 + 4 * Frame.fontHeight, 160, interval + 4 * Frame.fontHeight + 2);
        // Unspent ability points (power2), which handleKey spends one per confirm.
        Screen.drawOutlinedText(g, new StringBuffer().append("Ability points  ").append(Sprite.hero.power2).toString(), 88, interval + 4 * (Frame.fontHeight + 1), 17, 8585223, 16711627);
        Screen.drawSoftKeys(g, Scene.focusFrame, Scene.backFrame);
    }

    /**
     * A removeIndex below 0 builds new stock; otherwise the bought entry is removed. In both cases
     * a new ItemListRow replaces storeMenu, sized for the current item count.
     */
    private void buildStore(int removeIndex)
    {
        int cellSize = itemCellSize;
        int lineHeight = Frame.fontHeight;
        if (removeIndex < 0)
        {
            Equipment[] items = new Equipment[15];
            for (int i = 0; i < items.length; i++)
            {
                Equipment item = new Equipment();
                // The unsigned shift clears the sign bit, so the remainder is 0 to 24 for any
                // random int rather than possibly negative.
                item.type = ((Screen.random.nextInt() >>> 1) % 25);
                item.randomizeStats();
                item.equipped = true;
                items[i] = item;
            }

            // Sort the stock by price, cheapest first
            int j = items.length;
            // Selection sort by price: each pass finds the cheapest remaining item and swaps it
            // into position l, 14 passes for 15 items.
            for (int l = 0; l < j - 1; l++)
            {
                int i = l;
                for (int k1 = l + 1; k1 < j; k1++)
                {
                    Equipment candidate = items[k1];
                    Equipment cheapest = items[i];
                    if ((Equipment.prices[candidate.type] < Equipment.prices[cheapest.type] ? 1 : 0) != 0)
                    {
                        i = k1;
                    }
                }

                if (l != i)
                {
                    Equipment swap = items[l];
                    items[l] = items[i];
                    items[i] = swap;
                }
            }

            this.items = new Vector(15);
            for (int k = 0; k < items.length; k++)
            {
                this.items.addElement(items[k]);
            }

        }
        else
        {
            // Removes the bought item and moves the cursor up one, not below 0. Empty stock shows
            // a message, saves the game and leaves for the next level.
            this.items.removeElementAt(removeIndex);
            storeMenu.selectedIndex--;
            if (storeMenu.selectedIndex < 0)
            {
                storeMenu.selectedIndex = 0;
            }
            if (this.items.size() < 1)
            {
                Scene.setMessage("The store goods have sold spatially", 6);
                this.spriteSheet.save();
                exitToMenu();
                releaseSprites();
                return;
            }
        }
        storeMenu = new ItemListRow(this, lineHeight, cellSize);
        // Row height is the larger of cell size and font height, so 22 and 12 give 22.
        storeMenu.init(17, 44, 142, 77, this.items.size(), 142, cellSize > lineHeight ? cellSize : lineHeight);
    }

    /**
     * Fills the postwar tally targets from the hero, picks the rank title and stores its index in
     * frames2[5], then zeroes the tallies so sub-screen 2 of state 21 counts up from 0.
     */
    public final void computeRank()
    {
        this.maxAttack = Sprite.hero.power;
        this.maxDefense = Sprite.hero.frames2[4];
        // Rating equals experience * 5 plus kills (frames2[4]) * 10. For example, 100 and 60 give 1100,
        // which falls in the 1000..1499 band and yields rank 1. Bands are 500 wide, and 4000 or
        // more gives rank 7.
        this.maxRating = this.maxAttack * 5 + this.maxDefense * 10;
        // Each band stores both the title string and its index in frames2[5], so rankNames and these
        // thresholds must stay in step.
        if (this.maxRating < 1000)
        {
            Sprite.hero.school = rankNames[0];
            Sprite.hero.frames2[5] = 0;
        }
        else if (this.maxRating >= 1000 && this.maxRating < 1500)
        {
            Sprite.hero.school = rankNames[1];
            Sprite.hero.frames2[5] = 1;
        }
        else if (this.maxRating >= 1500 && this.maxRating < 2000)
        {
            Sprite.hero.school = rankNames[2];
            Sprite.hero.frames2[5] = 2;
        }
        else if (this.maxRating >= 2000 && this.maxRating < 2500)
        {
            Sprite.hero.school = rankNames[3];
            Sprite.hero.frames2[5] = 3;
        }
        else if (this.maxRating >= 2500 && this.maxRating < 3000)
        {
            Sprite.hero.school = rankNames[4];
            Sprite.hero.frames2[5] = 4;
        }
        else if (this.maxRating >= 3000 && this.maxRating < 3500)
        {
            Sprite.hero.school = rankNames[5];
            Sprite.hero.frames2[5] = 5;
        }
        else if (this.maxRating >= 3500 && this.maxRating < 4000)
        {
            Sprite.hero.school = rankNames[6];
            Sprite.hero.frames2[5] = 6;
        }
        else
        {
            Sprite.hero.school = rankNames[7];
            Sprite.hero.frames2[5] = 7;
        }
        this.attackProgress = 0;
        this.killedProgress = 0;
        this.merit = 0;
        this.killedDone = false;
        this.meritDone = false;
        this.attackDone = false;
    }

    /**
     * Releases the finished scene and tile sheet, moves level to the next stage start and opens
     * the story map at step 1 of sub-screen 4.
     */
    private void advanceStage()
    {
        this.scene.release();
        TileMap.tileSheet = null;
        setLevelFromStage();
        this.subState = 4;
        Scene.loadingState = 0;
        Scene.loadingState = 1;
    }

    /**
     * setState runs only when the frame differs, so calling this every frame keeps the animation
     * running instead of restarting it. Positions are fixed point with 10 fractional bits, and the
     * shift binds after the subtraction, so y 220 stores 188 << 10.
     */
    private static void drawSpriteAt(int state, int x, int y, Graphics g, Sprite sprite)
    {
        if (sprite.frame != state)
        {
            sprite.setState(state);
        }
        sprite.posX = x << 10;
        sprite.posY = y - 32 << 10;
        sprite.draw(g, 0, 0);
        sprite.animate();
    }

    /**
     * Same placement as drawSpriteAt for the shared character sprite but without animate, so the
     * chosen frame stays still.
     */
    public static void drawCharacterSprite(int state, int x, int y, Graphics g)
    {
        if (currentSprite.frame != state)
        {
            currentSprite.setState(state);
        }
        currentSprite.posX = x << 10;
        currentSprite.posY = y - 32 << 10;
        currentSprite.draw(g, 0, 0);
    }

    /**
     * Loads the title image into Frame.images[0], builds the two slot sprites from sprite set 2
     * and the title sprite from set 1. The title states draw these, so this must run again after
     * releaseAssets.
     */
    public static void loadSprites()
    {
        Frame.images[0] = ResourceReader.loadImage("/res/sptpng3.bin", 2);
        com.obvilio.engine.Scene.load(2, 2);
        leftSprite = Sprite.create(2, com.obvilio.engine.Scene.get(2));
        leftSprite.reset();
        rightSprite = Sprite.create(2, com.obvilio.engine.Scene.get(2));
        rightSprite.reset();
        com.obvilio.engine.Scene.load(1, 2);
        titleSprite = Sprite.create(1, com.obvilio.engine.Scene.get(1));
        titleSprite.reset();
    }

    /**
     * Drops the two sprite arrays and stops the sound player when sound is on; the store and story
     * map paths call it when leaving for a level.
     */
    private void releaseSprites()
    {
        spriteArray = null;
        spriteArray2 = null;
        if (soundEnabled)
        {
            soundManager.stop(false);
        }
    }

    /**
     * Frees the title image and the slot sprites before a level starts; titleSprite is kept.
     */
    private void releaseAssets()
    {
        Frame.images[0] = null;
        leftSprite = null;
        rightSprite = null;
        if (soundEnabled)
        {
            soundManager.stop(false);
        }
    }

    /**
     * Moves level forward to the first level of the next bracket and sets stage: a level inside
     * [a, b) becomes b. Example: level 12 becomes 16 with stage 3. Level 0 stays 0 with stage 0,
     * and levels of 49 and above leave both level and stage unchanged.
     */
    private void setLevelFromStage()
    {
        if (level == 0)
        {
            stage = 0;
        }
        else if (level > 0 && level < 5)
        {
            level = 5;
            stage = 1;
        }
        else if (level >= 5 && level < 11)
        {
            level = 11;
            stage = 2;
        }
        else if (level >= 11 && level < 16)
        {
            level = 16;
            stage = 3;
        }
        else if (level >= 16 && level < 22)
        {
            level = 22;
            stage = 4;
        }
        else if (level >= 22 && level < 30)
        {
            level = 30;
            stage = 5;
        }
        else if (level >= 30 && level < 37)
        {
            level = 37;
            stage = 6;
        }
        else if (level >= 37 && level < 44)
        {
            level = 44;
            stage = 7;
        }
        else if (level >= 44 && level < 49)
        {
            level = 49;
            stage = 8;
        }
    }

    private void clearScreen(Graphics g)
    {
        Screen.fillArea(g, 0, 0, 176, 220, 0);
    }

    /**
     * Package-level accessors for the store warning: getFlag reads the timer, getMessage reads the
     * text, and decrementFlag lowers the timer and returns the value it had before.
     */
    static byte getFlag(GameScreen gameScreen) {
        return gameScreen.messageTimer;
    }

    static String getMessage(GameScreen gameScreen) {
        return gameScreen.messageText;
    }

    static byte decrementFlag(GameScreen gameScreen) {
        return gameScreen.messageTimer--;
    }

    static {
        // nextState starts at -1, meaning the loading screen has no pending switch.
        nextState = -1;
        scrollY = 0;
        // Sized 176 * 145, the area the title fade reads with getRGB.
        pixelBuffer = new int[25520];
        tempBuffer = new int[5];
        itemCellSize = 22;
        cursorPosX = -100;
        cursorPosY = -100;
        menuIndex = 0;
        short[][] cityPositions = {
            {3, 38, 120}, {3, 63, 137}, {3, 59, 97}, {3, 93, 114}, {3, 91, 79},
            {3, 71, 66}, {3, 68, 42}, {3, 36, 68}, {3, 57, 16}, {2, 161, 49},
            {0, 140, 60}, {0, 123, 46}, {5, 102, 64}, {5, 96, 34}, {5, 20, 85}
        };
        // Fifteen names, read by the capture text at stage - 1.
        cityNames = new String[] {
            "Sinyeh", "Lingling", "Wuling", "Xuzhou", "Chibi", "Jingzhou", "Xiangyang", "Jiangling", "Xuchang", "Wu", 
            "Jiang Xia", "Xia Kou", "Cave 1", "Cave 2", "Cave 2"
        };
    }
}
