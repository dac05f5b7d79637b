/*
 * Runs one level of a MIDP game screen: it builds the level from a stage binary in numbered
 * loading steps, keeps sprites, trigger records and save tables in static arrays, and drives a
 * per-frame state machine held in the static state field. updateState tests the player against the
 * trigger records of the camera's current map cell, updates sprites, and spawns or removes static
 * sprites as the camera crosses from one cell to another. render draws the map and sprites plus
 * the overlay the state selects, and it also advances most of the UI animations and reads keys.
 * Triggers and scripted lines start dialog by setting stageId, entryIndex and choiceIndex; render
 * then loads that entry from a per-stage archive, reveals its lines page by page and applies the
 * numbered flags each line raises. loadStageBin action 0 creates the single instance, and
 * initLevel runs after loading to spawn sprites and restore saved progress.
 */
package com.obvilio.game;

import com.obvilio.data.Animation;
import com.obvilio.data.Catalog;
import com.obvilio.data.Frame;
import com.obvilio.data.Group;
import com.obvilio.data.Keyframe;
import com.obvilio.data.ResourceIndex;
import com.obvilio.data.ShapeTable;
import com.obvilio.data.TextEntry;
import com.obvilio.engine.FrameSheet;
import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.SpriteSheet;
import com.obvilio.engine.TileMap;
import com.obvilio.util.GameUtil;
import com.obvilio.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite tables, the loaded stage script and the dialog position are static, and several are
 * public so other classes can read them. Instance fields carry the camera, layout values and
 * per-screen animation counters.
 */
public final class GameScene {
    private boolean showBackdrop;
    /**
     * Pre-built sprite objects per type id, filled by loadSpriteClasses. spawnSprite reuses the
     * first object whose active flag is false, so the length of a pool caps how many sprites of
     * that type can be alive at once. The 56 entries match the row count of resourceTable.
     */
    private static Sprite[][] classPools = new Sprite[56][];
    /**
     * One flag per static slot below firstDynamicSlot. spawnSprite returns null for a flagged
     * slot, and initLevel clears all flags.
     */
    private static boolean[] slotBlocked;
    /**
     * Indexed by trigger id, parallel to actorData. True means the trigger has fired and is
     * skipped while the player still overlaps it. initLevel sets it again for the ids recorded in
     * activeSlots before a save.
     */
    private static boolean[] actorActive;
    /**
     * Live sprites by slot. Slots below firstDynamicSlot are the level's static actors, addressed
     * by id from cellEvents and spawnList. The 20 slots above them take sprites placed at run
     * time.
     */
    public static Sprite[] sprites;
    /**
     * Scratch list that updateSprites rebuilds from the non-null entries of sprites, in slot
     * order; drawSprites then reorders it in place. spriteCount is the number of valid entries.
     */
    private static Sprite[] sortedSprites;
    /**
     * Ids that updateCell queues for sprites entering the new cell. Its 40 entries bound how many
     * can enter in one cell change.
     */
    private static byte[] pendingIds = new byte[40];
    /**
     * One row per resource read in loadStageBin action 2. Column 0 is the sprite sheet slot and
     * column 1 the pool size, made unsigned.
     */
    private static int[][] resourceTable = new int[56][2];
    /**
     * Trigger records, one per id, read in loadStageBin action 3. Byte 0 is the trigger type,
     * bytes 14 to 21 are four two-byte values passed to the player's overlaps test, and bytes from
     * 22 on are per-type parameters read by updateState.
     */
    private static byte[][] actorData;
    /**
     * Init records of the static slots. Byte 0 is the sprite type id used by spawnSprite, and the
     * whole array is passed to the sprite's load.
     */
    private static byte[][] actorTypes;
    /**
     * Number of camera cells, map rows times columns; it sizes cellSprites and cellEvents.
     */
    private int cellCount;
    /**
     * Size in pixels of one camera cell, read from the stage stream. The map is cut into cells of
     * this size for trigger tests and sprite streaming.
     */
    private int tileWidth;
    private int tileHeight;
    /**
     * Row-major index of the cell holding the camera's top-left corner.
     */
    private int currentCell;
    /**
     * For each cell, the trigger ids whose regions updateState tests while the camera is in that
     * cell; null for a cell with none.
     */
    private static byte[][] cellSprites;
    /**
     * For each cell, the static sprite slots that should exist while the camera is there. The
     * merge in updateCell expects each list in ascending order.
     */
    private static byte[][] cellEvents;
    /**
     * Length of spawnList.
     */
    private static int eventCount;
    /**
     * Count of static slots, which is also the first index of sprites that spawnSprite fills for
     * placed sprites.
     */
    public static int firstDynamicSlot;
    private static int spriteCount;
    private static int resourceCount;
    /**
     * Screen mode read by updateState and render. The states are: 0 play with triggers and a menu
     * key, 1 a short timed popup, 2 dialog, 3 the task list, 5 and 8 the two card lists, 7 the
     * in-game menu, 9 a curtain transition, 10 the state set by initLevel, and 11 a scripted
     * camera move.
     */
    public static int state;
    /**
     * Static slots that initLevel spawns whatever cell the camera is in.
     */
    private static byte[] spawnList;
    private GameScreen engine;
    private TileMap camera;
    private Hero player;
    /**
     * The single scene, created by loadStageBin action 0. The later actions of loadStageBin write
     * into its fields.
     */
    static GameScene instance;
    private static SpriteSheet effectSheet;
    static FrameSheet hudSheet;
    private static FrameSheet tipSheet;
    private static FrameSheet iconSheet;
    /**
     * Created once in loadResources action 2 and kept after that. It answers isSelected and
     * supplies the labels and texts for the card lists.
     */
    public static LevelTable textTable;
    /**
     * Index into sortedSprites of a type-1 sprite held back by updateSprites, or -1 when there is
     * none. It is a byte, so it can hold indexes up to 127.
     */
    private byte pendingSprite;
    private int menuIndex;
    private int menuX;
    private int menuY;
    private int menuItemHeight;
    private int menuSpacing;
    /**
     * Set by key 16 in the menu, acted on in the same render call, then cleared.
     */
    private boolean menuChosen;
    private int menuTextWidth;
    /**
     * Five menu entries, in the same order as the menuIndex cases in render's state 7.
     */
    private String[] menuLabels;
    private int menuTop;
    private int menuMargin;
    /**
     * True when finishDialog opened the task list rather than the menu. Closing the list then
     * calls showTip(-1) and does not return to the menu.
     */
    private boolean confirmPending;
    /**
     * Viewport jitter added to the scroll position while shaking; all three values return to zero
     * after ten frames.
     */
    private int shakeX;
    private int shakeY;
    private int shakeTicks;
    /**
     * A 240 by 2 translucent strip, built once in the static block. It is tiled to dim the area
     * behind the menu and the picture area of the curtain.
     */
    private static Image scanlineImage;
    private int animFrame;
    private int animType;
    /**
     * True while entry animType of effectSheet plays in drawCurtain; animFrame is the frame being
     * shown.
     */
    private boolean animating;
    private boolean curtainOpen;
    private int curtainTicks;
    private boolean titleBarVisible;
    /**
     * Portrait slide phase in drawCurtain. Values 0 and 1 slide the speaker's portrait, 2 shows
     * the focus character, and 3 and 4 are the two frames after a card pick before the value
     * returns to 0.
     */
    private int slideState;
    private int slideX;
    /**
     * Velocity and acceleration of the curtain slide, in pixels per frame. drawCurtain resets the
     * velocity to 5 after each slide.
     */
    private int slideVelocity;
    private int slideAccel;
    private String dialogTitle;
    /**
     * Step of the timed popup in state 1: 0 lays it out, 1 draws it and counts dialogTimer down.
     */
    private int dialogStep;
    private int dialogTimer;
    private int dialogX;
    private int dialogY;
    private int dialogW;
    private int dialogH;
    /**
     * Archive of the loaded stage, cached together with loadedStage. It is reloaded only when
     * stageId changes or after release drops it.
     */
    private static ResourceIndex stageArchive;
    private static Vector stageEntries;
    /**
     * The entry at entryIndex. Its frames hold the per-line data, and its shape holds the line
     * texts, speaker ids and point lists.
     */
    private static Animation currentEntry;
    private static int entryKind;
    private static Vector entryChoices;
    private static Frame currentChoice;
    private static ShapeTable stageScript;
    private boolean pendingAdvance;
    private boolean pendingSave;
    /**
     * Dialog step inside state 2: 0 loads the entry and its first line, 1 loads the next line, 2
     * reveals text and waits, 3 shows the choice list from an archive entry, and 4 shows the card
     * list.
     */
    private int dialogPhase;
    /**
     * Dialog position: the stage archive, the entry within it and the line within the entry.
     * enterStage and enterStageAt set these, and dialogPhase 0 makes render load them.
     */
    private static int stageId;
    private static int entryIndex;
    public static int choiceIndex;
    private static int loadedStage;
    private boolean pendingExit;
    /**
     * Number of lines in the current entry, taken from the script's count.
     */
    public int choiceCount;
    /**
     * lineCount is the number of lines of the current page revealed so far, counting the one in
     * progress. scrollTop is the first line of the page, and linesPerPage is the page size.
     */
    private int lineCount;
    private int scrollTop;
    private int linesPerPage;
    private int panelX;
    private int boxY;
    private int panelW;
    private int panelH;
    public int hintX;
    public int hintY;
    private int lineHeight;
    private int textX;
    private int textY;
    /**
     * Name shown on the tab of the dialog box. The literal "-1" marks narration and suppresses
     * both the tab and the name.
     */
    public String speaker;
    /**
     * Character index of the speaker, used for portraits, or -1 for narration.
     */
    private int portraitIndex;
    private int backdropIndex;
    private int portraitId;
    /**
     * Wrapped lines of the current dialog text, produced by loadLine.
     */
    public static String[] lines;
    private int textWidth;
    private int textColor;
    private int tipX;
    private int tipY;
    /**
     * Set when the dialog has branched away and should come back. finishDialog then returns to
     * returnStage and returnChoice unless skipReturn is set.
     */
    private boolean pendingJump;
    /**
     * Return point: an entry, a line in it, and that entry's line count. finishDialog resumes
     * there only if returnChoice is below returnCount.
     */
    private int returnStage;
    private int returnChoice;
    private int returnCount;
    /**
     * Targets of a card pick. checkId is the entry that counts as correct. checkStage and
     * checkEntry are the entry and line that a correct pick jumps to, and failStage and failEntry
     * those for a wrong pick. choiceStage and choiceEntry are where key 8192 branches during
     * testimony.
     */
    private int checkId;
    private int checkStage;
    private int checkEntry;
    private int failStage;
    private int failEntry;
    private int choiceStage;
    private int choiceEntry;
    /**
     * Character type in focus. It is set from speaker ids of 1 and up, and it picks portraits and
     * the sprite that flag 0 removes.
     */
    public int focusType;
    /**
     * Life count shared through a static field, kept between 0 and 5 by handleKey and stored
     * through engine.rs.
     */
    public static int lives;
    /**
     * Correct picks since the last bonus life, counted modulo 3.
     */
    private int hitCount;
    private int colorA;
    private int zeroValue;
    private int colorB;
    private int colorC;
    private int blinkCounter;
    private int blinkOffset;
    /**
     * Testimony slide-in of two HUD frames. boxStepA grows by boxStepB each frame, and boxOffset
     * stops at the frame width. boxReady then enables keys 32768 and 8192.
     */
    private int boxPhase;
    private int boxStepA;
    private int boxStepB;
    private int boxOffset;
    private boolean boxReady;
    /**
     * Index of the first bar still moving in the bar cascade. drawChoices and updateBars both use
     * it.
     */
    private int firstLine;
    /**
     * Overlay choice for the portrait. When hasPortrait is true, image portraitFrame + 1 is drawn
     * over the base image at offsets taken from GameScreen.levelData.
     */
    private boolean hasPortrait;
    private int portraitFrame;
    private int hintWidth;
    public int speakerColor;
    public int speakerShade;
    private int speakerId;
    /**
     * Set by point code 4. When the dialog ends, finishDialog sets engine.nowMenu to 26.
     */
    private boolean hasTimer;
    public int timerLimit;
    /**
     * Set by point code 1. After the line, the card list opens with entry pendingBackId selected
     * in textTable, and the dialog waits for key 32 to go on.
     */
    private boolean pendingBack;
    private int pendingBackId;
    public boolean stopSound;
    public boolean stopSoundPending;
    public boolean toggled;
    private boolean skipReturn;
    /**
     * Flags raised by point code 3 of the current line. applyFlags runs each raised flag once and
     * clears it; flag numbers run from 0 to 23.
     */
    private boolean[] flagSet;
    /**
     * Which card list is shown: 0 lists the selected textTable entries, 1 the unlocked ones, and
     * -1 means none has been chosen yet.
     */
    private byte listKind;
    private boolean shaking;
    public int returnIndex;
    public boolean returnFlag;
    /**
     * Index of the last line on this page whose reveal has finished, or -1. Reaching the last line
     * of lines ends the page even before it is full.
     */
    private int pendingLine;
    /**
     * Passed to GameUtil.nextTextChunk. It is set from engine.isUnlocked(4) when key 16 is pressed
     * mid-reveal, and cleared when the page turns.
     */
    private boolean pageFlag;
    /**
     * Bar i is drawn at x barX + barSpacing * i, with y taken from barValues[i]. That y moves
     * between -15 and 15 in steps of barStep.
     */
    private int barStart;
    private int barSpacing;
    private int barStep;
    private int wavePhase;
    private int barFrame;
    private int[] barValues;
    private boolean barsVisible;
    private int barPhase;
    private int barX;
    /**
     * Size of the portrait box beside the dialog text.
     */
    private int tileBoxW;
    private int tileBoxH;
    /**
     * Task list step: 0 wraps the text, 1 grows the window, 2 shows it and reads keys.
     */
    private int taskPhase;
    private String[] taskLines;
    private int taskX;
    private int taskY;
    private int taskW;
    private int taskH;
    private int taskSlideY;
    private int taskSlideH;
    /**
     * Choice list built from an archive entry. archiveNames are the options, and archiveSelectId
     * is the option index that leads to entry archiveSelectStage. Any other option leads to
     * archiveCancelStage when that value is not negative.
     */
    private int archivePhase;
    private String[] archiveNames;
    private int archiveEntry;
    private int archiveSelectId;
    private int archiveSelectStage;
    private int archiveCancelStage;
    private int archiveX;
    private int archiveY;
    private int itemX;
    private int itemY;
    private int archiveMaxWidth;
    private int archiveBoxW;
    private int archiveLineH;
    private int archiveRowH;
    private int archiveCursor;
    private int archiveCount;
    private int itemCenter;
    /**
     * Card list step: 0 builds the list, 4 is the first draw, 1 is idle, 3 loads the neighbouring
     * card, and 2 slides for transitTicks frames.
     */
    public int boxMode;
    /**
     * Card strip geometry, filled in boxMode 0 of drawSaveScreen.
     */
    private int windowX;
    private int windowY;
    private int windowW;
    private int windowH;
    private int windowLineH;
    private int windowPadX;
    private int windowIconY;
    private int slideStep;
    private int iconWidth;
    private int iconHeight;
    private int windowTextX;
    private int windowTextY;
    private int windowTextWidth;
    /**
     * Three rows for the previous, current and next card. Column 1 holds the entry numbers, and
     * resetChoiceSlot zeroes column 0.
     */
    private int[][] choiceSlots;
    private int transitTicks;
    /**
     * The A and Alt fields are the current card for lists 0 and 1; the B and 2 fields are the card
     * sliding in. listA holds up to 13 selected entry numbers and listB up to 3 unlocked ones,
     * with -1 as padding.
     */
    private String[] descLines;
    private String labelA;
    private int numberA;
    private String[] descLinesB;
    private String labelB;
    private int numberB;
    private int[] listA;
    private int listIndexA;
    private String[] descLinesAlt;
    private String labelAlt;
    private String[] descLines2;
    private String label2;
    private int numberAlt;
    private int numberAlt2;
    private int[] listB;
    private int listIndexB;
    /**
     * scrollBack marks a step to the previous card. scrollOffset is the slide distance so far in
     * pixels.
     */
    private boolean scrollBack;
    private int scrollOffset;
    private int doTick;
    /**
     * Number of filled entries of listA; wrapIndex wraps over this count.
     */
    private int listLengthA;
    /**
     * Scripted camera move, set by trigger type 7 or flag 17. stepMode 0 goes to stepX, stepY and
     * holds there for stepCount frames; any other mode walks pathPoints from pathIndex. stepPhase
     * sequences the move, and a stepFlag of 2 returns to dialog afterwards.
     */
    private int stepTarget;
    private int stepMode;
    private int stepX;
    private int stepY;
    private int stepCount;
    private int stepPhase;
    /**
     * Four fixed points in pixels used by path mode, visited from pathIndex onward.
     */
    private int[][] pathPoints;
    private int pathIndex;
    private int pathDir;
    private int stepFlag;
    /**
     * Hero whose motion is reset when the popup of state 1 closes. setMenu may assign it, and the
     * popup sets it to the player.
     */
    private Hero menu;
    /**
     * Open stage stream shared by loadStageBin actions 1 to 6. Action 6 closes it, so the actions
     * must run in order.
     */
    private static InputStream dataStream;
    /**
     * Saved progress. activeSlots lists fired trigger ids, spawnSlots lists removed static slots,
     * and tileSlots lists placed sprites as a type and a position on an 8-pixel grid. -1 marks a
     * free entry, and the cursors in the instance mark where the next search for a free entry
     * starts.
     */
    public static int[] activeSlots;
    public static int[] spawnSlots;
    public static int[][] tileSlots;
    private int activeSlotCursor;
    private int spawnCursor;
    private int tileCursor;
    /**
     * Two gate values. initLevel zeroes them, point code 0 sets one to 3, and some save numbers
     * restore them from a save.
     */
    public static int[] openedGates;

    static {
        // Builds the dimming strip from 480 ARGB pixels of one value with partial alpha, made into
        // a 240 by 2 image with processAlpha true.
        int[] amt = new int[480];
        for (int i = 0; i < amt.length; i++) {
            amt[i] = 0x32FFFFFF;
        }
        scanlineImage = Image.createRGBImage(amt, 240, 2, true);
        System.gc();
        stageEntries = new Vector(100);
        entryChoices = new Vector(100);
        stageId = 0;
        entryIndex = 0;
        choiceIndex = 0;
        loadedStage = 0;
        // Default lives before any save is read; initLevel sets 2 again for a new game.
        lives = 2;
        dataStream = null;
        activeSlots = new int[20];
        spawnSlots = new int[8];
        tileSlots = new int[7][3];
        openedGates = new int[2];
    }

    /**
     * Sets the defaults and clears the save tables. The constructor is private, so it is reached
     * only through loadStageBin action 0.
     */
    private GameScene() {
        this.pendingSprite = (byte) -1;
        this.menuLabels = new String[]{"\u8d2d\u4e70\u6781\u9650\u5bf9\u8bdd\u901f\u5ea6", "\u8d2d\u4e70\u4fe1\u5fc3\u6307\u6570",
                "\u7ebf\u7d22\u5217\u8868", "\u9053\u5177\u5217\u8868", "\u4efb\u52a1\u63d0\u793a"};
        this.menuTop = 56;
        this.menuMargin = 5;
        this.slideVelocity = 5;
        this.slideAccel = 5;
        this.linesPerPage = 3;
        this.colorA = 14869091;
        this.zeroValue = 0;
        this.colorB = 16711632;
        this.colorC = 9536256;
        this.flagSet = new boolean[24];
        this.listKind = (byte) -1;
        this.pendingLine = -1;
        this.barValues = new int[5];
        this.barX = 80;
        this.tileBoxW = 60;
        this.tileBoxH = 72;
        this.taskSlideY = 100;
        this.taskSlideH = 10;
        this.listA = new int[13];
        this.listB = new int[3];
        this.scrollOffset = 0;
        this.pathPoints = new int[][]{new int[]{-1, -2}, new int[]{2000, -1}, new int[]{2000, 2000}, new int[]{-1, 2000}};
        resetTables();
    }

    // Called before the sheets are marked unused and release() frees the scene; nothing of the
    // scene needs freeing ahead of them.
    public final void unload() {
    }

    public final void refreshCamera() {
        this.camera.invalidateCache();
    }

    /**
     * The cast requires a Hero; any other Sprite throws ClassCastException.
     */
    public final void setPlayer(Sprite player) {
        this.player = (Hero) player;
    }

    public final Sprite getPlayer() {
        return this.player;
    }

    public final GameScreen getEngine() {
        return this.engine;
    }

    public final TileMap getCamera() {
        return this.camera;
    }

    /**
     * Rebuilds sortedSprites from sprites, then runs update and onTick on each active sprite.
     * Inactive sprites stay in sortedSprites, so drawSprites still walks them.
     */
    private final void updateSprites() {
        int index = 0;
        spriteCount = 0;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                sortedSprites[spriteCount] = sprites[i];
                spriteCount++;
            }
        }
        while (index < spriteCount) {
            if (!sortedSprites[index].active) {
                index++;
            } else if (sortedSprites[index].typeId == 1) {
                // Only one index is kept. Because pendingSprite is a byte, this holds for indexes
                // up to 127.
                this.pendingSprite = (byte) index;
                index++;
            } else {
                sortedSprites[index].update();
                sortedSprites[index].onTick();
                index++;
            }
        }
        // the sprite of type 1 is updated last
        if (this.pendingSprite != (byte) -1) {
            sortedSprites[this.pendingSprite].update();
            sortedSprites[this.pendingSprite].onTick();
            this.pendingSprite = (byte) -1;
        }
    }

    /**
     * Scrolls the camera toward its target and moves the tile map viewport. When the top-left
     * corner enters another cell, it removes the static sprites of the old cell and spawns those
     * of the new one. A true result from scrollTowardTarget also drives the scripted camera move:
     * phase 2 becomes 3, and phase 4 ends the move, going to state 2 when stepFlag is 2 and to
     * state 0 otherwise.
     */
    private final void updateCell() {
        GameCanvas canvas = this.engine.getEngine();
        if (canvas.scrollTowardTarget(this.player, this.camera.getPixelWidth(), this.camera.getPixelHeight())) {
            if (this.stepPhase == 2) {
                this.stepPhase = 3;
            }
            if (this.stepPhase == 4) {
                this.stepPhase = 0;
                this.pathIndex = 0;
                if (this.stepFlag == 2) {
                    this.stepFlag = 0;
                    state = 2;
                } else {
                    state = 0;
                }
            }
        }
        GameCanvas view = this.engine.getEngine();
        // Scroll values hold pixels shifted left by 10 bits, so shifting back gives whole pixels.
        int camX = view.scrollX >> 10;
        int camY = view.scrollY >> 10;
        this.camera.setViewport(camX, camY);
        // Row-major cell index. Cells of 240 by 320 on a map 720 pixels wide give three columns,
        // so a corner at (500, 400) lands in cell 2 + 1 * 3 = 5.
        int newCurrentCell = (camX / this.tileWidth) + ((camY / this.tileHeight) * (this.camera.getPixelWidth() / this.tileWidth));
        if (newCurrentCell != this.currentCell) {
            int i = 0;
            int j = 0;
            int newIndex = 0;
            // both cell lists are sorted: drop sprites only in the old cell, queue sprites only in the new one
            while (cellEvents[this.currentCell] != null && cellEvents[newCurrentCell] != null && i < cellEvents[this.currentCell].length && j < cellEvents[newCurrentCell].length) {
                byte oldId = cellEvents[this.currentCell][i];
                byte newId = cellEvents[newCurrentCell][j];
                // Example: old [2, 5, 7], new [5, 8]. Slot 2 is removed, 5 is kept, and 7 is
                // removed because 7 < 8; the tail loop below then queues 8.
                if (oldId < newId) {
                    if (sprites[oldId] != null) {
                        sprites[oldId].removeFromLevel();
                    }
                    i++;
                } else if (oldId > newId) {
                    pendingIds[newIndex++] = cellEvents[newCurrentCell][j++];
                } else {
                    i++;
                    j++;
                }
            }
            // What is left of the old list once the new list is used up is removed. When the new
            // cell has no list, the merge is skipped and this loop removes the whole old list.
            while (cellEvents[this.currentCell] != null && i < cellEvents[this.currentCell].length) {
                if (sprites[cellEvents[this.currentCell][i]] != null) {
                    sprites[cellEvents[this.currentCell][i]].removeFromLevel();
                }
                i++;
            }
            // Remaining ids of the new list are queued, except an id of 0, which this loop does
            // not queue.
            while (cellEvents[newCurrentCell] != null && j < cellEvents[newCurrentCell].length) {
                if (cellEvents[newCurrentCell][j] != 0) {
                    pendingIds[newIndex++] = cellEvents[newCurrentCell][j];
                }
                j++;
            }
            // Each queued id is a static slot, so spawnSprite takes the type from actorTypes and
            // loads the slot's record.
            for (int k = 0; k < newIndex; k++) {
                spawnSprite(-1, pendingIds[k]);
            }
            this.currentCell = newCurrentCell;
        }
    }

    /**
     * Per-frame logic by state. In states 0 and 1, every trigger of the current cell is tested,
     * and a trigger fires once on its first overlap. Most trigger types start dialog and append
     * their id to activeSlots so they stay fired after a save. States 2, 3, 5, 10 and 11 update
     * sprites, some also the camera, and state 7 and the states not listed do nothing here.
     */
    public final void updateState() {
        switch (state) {
            case 0:
            case 1:
                this.hitCount = 0;
                if (cellSprites[this.currentCell] != null) {
                    int i = 0;
                    while (i < cellSprites[this.currentCell].length) {
                        int x;
                        int y;
                        int r;
                        int b;
                        byte id = cellSprites[this.currentCell][i];
                        // Bytes 14 to 21 give four two-byte values passed to the player's overlaps
                        // test.
                        int oscIndex = StreamUtil.bytesToInt(actorData[id], 14, 2);
                        int aboveIndex = StreamUtil.bytesToInt(actorData[id], 16, 2);
                        int leftIndex = StreamUtil.bytesToInt(actorData[id], 18, 2);
                        int rightIndex = StreamUtil.bytesToInt(actorData[id], 20, 2);
                        if (this.player.overlaps(oscIndex, aboveIndex, leftIndex, rightIndex)) {
                            if (!actorActive[id]) {
                                // The trigger is marked fired before the switch. Types 1, 2 and 4
                                // clear the mark again when their condition fails, so they can
                                // fire on a later overlap.
                                int eventType = StreamUtil.bytesToInt(actorData[id], 0, 1);
                                actorActive[id] = true;
                                switch (eventType) {
                                    case 0:
                                        // Type 0 is plain dialog at the stage, entry and line
                                        // given by bytes 23 to 25.
                                        enterStageAt(actorData[id][23], actorData[id][24], actorData[id][25]);
                                        // Finds the next free entry from activeSlotCursor. Entries
                                        // before the cursor are not searched again until
                                        // resetTables.
                                        while (activeSlots[this.activeSlotCursor] != -1) {
                                            this.activeSlotCursor++;
                                        }
                                        activeSlots[this.activeSlotCursor] = id;
                                        break;
                                    case 1:
                                        // Type 1 needs the player's frameFlags to equal byte 28,
                                        // or to equal a fixed flags value when byte 28 is 6.
                                        actorActive[id] = false;
                                        if (actorData[id][28] != 6 && this.player.frameFlags == actorData[id][28]
                                                || actorData[id][28] == 6 && this.player.frameFlags == -2147483644) {
                                            byte task = actorData[id][26];
                                            // A task byte other than -1 that differs from
                                            // engine.checkpoint rejects the trigger. The player
                                            // stops, the dialog at bytes 23 to 25 runs unless any
                                            // of them is -1, and the trigger stays unfired.
                                            if (task != -1 && task != this.engine.checkpoint) {
                                                this.player.resetMotion();
                                                x = actorData[id][23];
                                                y = actorData[id][24];
                                                r = actorData[id][25];
                                                if (x != -1 && y != -1 && r != -1) {
                                                    enterStageAt(x, y, r);
                                                }
                                                actorActive[id] = false;
                                                break;
                                            }
                                            actorActive[id] = true;
                                            // Accepted: byte 22 is a timer value. With -1 the
                                            // trigger is not recorded in activeSlots, so after a
                                            // reload initLevel leaves it unfired.
                                            this.timerLimit = actorData[id][22];
                                            if (this.timerLimit != -1) {
                                                this.engine.nowMenu = 26;
                                                while (activeSlots[this.activeSlotCursor] != -1) {
                                                    this.activeSlotCursor++;
                                                }
                                                activeSlots[this.activeSlotCursor] = id;
                                            }
                                        }
                                        break;
                                    case 2:
                                        // Type 2 uses the same frameFlags rule with byte 29, and
                                        // also needs both textTable entries named by bytes 26 and
                                        // 27 to be selected; otherwise the fallback dialog at
                                        // bytes 23 to 25 runs.
                                        actorActive[id] = false;
                                        if (actorData[id][29] != 6 && this.player.frameFlags == actorData[id][29]
                                                || actorData[id][29] == 6 && this.player.frameFlags == -2147483644) {
                                            if (textTable.isSelected(actorData[id][26]) && textTable.isSelected(actorData[id][27])) {
                                                actorActive[id] = true;
                                                this.timerLimit = actorData[id][22];
                                                if (this.timerLimit != -1) {
                                                    this.engine.nowMenu = 26;
                                                    while (activeSlots[this.activeSlotCursor] != -1) {
                                                        this.activeSlotCursor++;
                                                    }
                                                    activeSlots[this.activeSlotCursor] = id;
                                                }
                                                break;
                                            }
                                            this.player.resetMotion();
                                            x = actorData[id][23];
                                            y = actorData[id][24];
                                            r = actorData[id][25];
                                            if (x != -1 && y != -1 && r != -1) {
                                                enterStageAt(x, y, r);
                                            }
                                            actorActive[id] = false;
                                        }
                                        break;
                                    case 3:
                                        // Type 3 runs dialog at bytes 22 to 24.
                                        enterStageAt(actorData[id][22], actorData[id][23], actorData[id][24]);
                                        while (activeSlots[this.activeSlotCursor] != -1) {
                                            this.activeSlotCursor++;
                                        }
                                        activeSlots[this.activeSlotCursor] = id;
                                        break;
                                    case 4:
                                        // Type 4 fires only when the entries from bytes 25 and 26
                                        // are selected and byte 27 equals engine.checkpoint; it
                                        // then runs dialog at bytes 22 to 24 unless any of them is
                                        // -1.
                                        actorActive[id] = false;
                                        x = actorData[id][25];
                                        y = actorData[id][26];
                                        r = actorData[id][27];
                                        if (!textTable.isSelected(x) || !textTable.isSelected(y) || r != this.engine.checkpoint) {
                                            actorActive[id] = false;
                                            break;
                                        }
                                        actorActive[id] = true;
                                        x = actorData[id][22];
                                        y = actorData[id][23];
                                        r = actorData[id][24];
                                        if (x != -1 && y != -1 && r != -1) {
                                            enterStageAt(x, y, r);
                                        }
                                        while (activeSlots[this.activeSlotCursor] != -1) {
                                            this.activeSlotCursor++;
                                        }
                                        activeSlots[this.activeSlotCursor] = id;
                                        break;
                                    case 5:
                                        // Type 5 places a sprite of the type in byte 22 at the
                                        // pixel position in bytes 2 to 5. It shows the backdrop
                                        // and starts the dialog stored for that type in
                                        // GameScreen.nodes.
                                        x = StreamUtil.bytesToInt(actorData[id], 2, 2);
                                        y = StreamUtil.bytesToInt(actorData[id], 4, 2);
                                        placeSprite(actorData[id][22], x, y, 0);
                                        this.showBackdrop = true;
                                        this.portraitIndex = actorData[id][22];
                                        enterStage(actorData[id][22], 0);
                                        state = 2;
                                        while (activeSlots[this.activeSlotCursor] != -1) {
                                            this.activeSlotCursor++;
                                        }
                                        activeSlots[this.activeSlotCursor] = id;
                                        // tileSlots stores the position in 8-pixel units so
                                        // initLevel can place the sprite again. An x of 100 is
                                        // stored as 12 and restored as 96.
                                        while (tileSlots[this.tileCursor][0] != -1) {
                                            this.tileCursor++;
                                        }
                                        tileSlots[this.tileCursor][0] = actorData[id][22];
                                        tileSlots[this.tileCursor][1] = x / 8;
                                        tileSlots[this.tileCursor][2] = y / 8;
                                        break;
                                    case 6:
                                        // Type 6 reads bytes 23 and 24 as a position in 8-pixel
                                        // units, so a byte 23 of 10 places the sprite at x 80. Its
                                        // dialog comes from bytes 25 to 27.
                                        y = actorData[id][23] << 3;
                                        r = actorData[id][24] << 3;
                                        placeSprite(actorData[id][22], y, r, 0);
                                        enterStageAt(actorData[id][25], actorData[id][26], actorData[id][27]);
                                        state = 2;
                                        while (activeSlots[this.activeSlotCursor] != -1) {
                                            this.activeSlotCursor++;
                                        }
                                        activeSlots[this.activeSlotCursor] = id;
                                        while (tileSlots[this.tileCursor][0] != -1) {
                                            this.tileCursor++;
                                        }
                                        tileSlots[this.tileCursor][0] = actorData[id][22];
                                        tileSlots[this.tileCursor][1] = y / 8;
                                        tileSlots[this.tileCursor][2] = r / 8;
                                        break;
                                    case 7:
                                        // Type 7 is a camera move. Byte 23 picks the mode, bytes
                                        // 24 and 25 give a grid target or a path start, and byte
                                        // 26 gives the hold time.
                                        this.stepTarget = actorData[id][22];
                                        b = actorData[id][23];
                                        x = actorData[id][24];
                                        y = actorData[id][25];
                                        r = actorData[id][26];
                                        this.stepMode = b;
                                        if (this.stepMode == 0) {
                                            this.stepX = x << 3;
                                            this.stepY = y << 3;
                                        } else {
                                            this.pathIndex = x;
                                            this.pathDir = -1;
                                        }
                                        this.stepCount = r;
                                        // A byte 22 of 0 runs dialog first and sets stepFlag to 1;
                                        // any other value starts the move at once in state 11.
                                        if (this.stepTarget == 0) {
                                            enterStageAt(actorData[id][27], actorData[id][28], actorData[id][29]);
                                            this.stepFlag = 1;
                                        } else {
                                            state = 11;
                                            this.stepPhase = 1;
                                        }
                                        while (activeSlots[this.activeSlotCursor] != -1) {
                                            this.activeSlotCursor++;
                                        }
                                        activeSlots[this.activeSlotCursor] = id;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (actorActive[id]) {
                            // Leaving the region re-arms only type 2 triggers.
                            switch (StreamUtil.bytesToInt(actorData[id], 0, 1)) {
                                case 2:
                                    actorActive[id] = false;
                                    break;
                                default:
                                    break;
                            }
                        }
                        i++;
                    }
                }
                // Sprites update before the camera, so updateCell scrolls toward the player's
                // position as moved in this frame.
                updateSprites();
                updateCell();
                // Key 131072 opens the menu, but only from state 0. resetInput then drops any
                // other input of this frame.
                switch (this.engine.gc.popKey()) {
                    case 131072:
                        if (state == 0) {
                            state = 7;
                        }
                        break;
                    default:
                        break;
                }
                this.engine.gc.resetInput();
                return;
            case 2:
            // Dialog, the task list and the card lists freeze the camera and triggers but keep
            // sprites animating.
            case 3:
            case 5:
                updateSprites();
                return;
            // State 10 runs sprites and camera but tests no triggers.
            case 10:
                updateSprites();
                updateCell();
                break;
            case 11:
                updateSprites();
                // Phase 1 sets the camera target, and phase 2 waits until updateCell sees arrival.
                // Phase 3 holds or picks the next point, and phase 4 waits for updateCell to see
                // arrival again and end the move.
                switch (this.stepPhase) {
                    case 1:
                        if (this.stepMode == 0) {
                            // Mode 0 aims at stepX, stepY, shifted from pixels into scroll units.
                            this.engine.getEngine().setTarget(this.stepX << 10, this.stepY << 10);
                        } else if (this.pathDir != -1) {
                            this.engine.getEngine().setTarget(this.pathPoints[this.pathIndex + this.pathDir][0] << 10, this.pathPoints[this.pathIndex + this.pathDir][1] << 10);
                        } else {
                            GameCanvas canvas = this.engine.getEngine();
                            int targetX = this.pathPoints[this.pathIndex][0] << 10;
                            canvas.setTarget(targetX, this.player.getTopY(this.engine.getEngine().defaultY));
                        }
                        this.stepPhase++;
                        break;
                    case 3:
                        // Mode 0 holds for stepCount frames; a stepCount of 0 or less ends after
                        // one frame.
                        if (this.stepMode == 0) {
                            this.stepCount--;
                            if (this.stepCount <= 0) {
                                this.engine.getEngine().clearTarget();
                                this.stepPhase++;
                            }
                            break;
                        }
                        // In path mode pathDir runs 0, 1, 2, so pathIndex must be at most 1 to
                        // stay inside the four points. After the third point the target is
                        // cleared.
                        this.pathDir++;
                        if (this.pathDir > 2) {
                            this.engine.getEngine().clearTarget();
                            this.stepPhase++;
                            break;
                        }
                        this.stepPhase = 1;
                        break;
                    default:
                        break;
                }
                updateCell();
                return;
            default:
                break;
        }
    }

    /**
     * Draws the frame for the current state and advances the overlay animations, so much of the UI
     * state changes here rather than in updateState. It also reads keys for the menu, the choice
     * list and the card list.
     */
    public final void render(Graphics g) {
        if (this.shaking) {
            GameCanvas canvas = this.engine.getEngine();
            // A new jitter comes from GameUtil.randomInt each frame for ten frames, and then
            // shaking stops.
            this.shakeX = GameUtil.randomInt(5);
            this.shakeY = GameUtil.randomInt(5);
            this.shakeTicks++;
            if (this.shakeTicks >= 10) {
                this.shakeX = 0;
                this.shakeY = 0;
                this.shakeTicks = 0;
                this.shaking = false;
            }
            // Keeps the viewport plus jitter inside the map. On a 480-pixel-wide map with scroll
            // at 238, a jitter of 4 would reach 242, so it is cut to 1.
            if ((canvas.scrollX >> 10) + this.shakeX > (this.camera.getPixelWidth() - 240) - 1) {
                this.shakeX = ((this.camera.getPixelWidth() - 240) - 1) - (canvas.scrollX >> 10);
            }
            if ((canvas.scrollY >> 10) + this.shakeY > (this.camera.getPixelHeight() - 320) - 1) {
                this.shakeY = ((this.camera.getPixelHeight() - 320) - 1) - (canvas.scrollY >> 10);
            }
            this.camera.setViewport((canvas.scrollX >> 10) + this.shakeX, (canvas.scrollY >> 10) + this.shakeY);
        }
        // With showBackdrop, the tile map is replaced by the full-screen background image, drawn 5
        // pixels up and left of the screen corner plus jitter.
        if (!this.showBackdrop) {
            this.camera.render(g);
        } else {
            g.setClip(0, 0, 240, 320);
            g.drawImage(GameScreen.background, -5 + this.shakeX, -5 + this.shakeY, 0);
        }
        switch (state) {
            case 0:
            case 10:
            case 11:
                drawSprites(g);
                break;
            case 1:
                drawSprites(g);
                // Popup: step 0 sets a 150 by 32 box and a timer of 10. Step 1 draws the box each
                // frame; the eleventh frame sees 0, returns to play and stops the player.
                switch (this.dialogStep) {
                    case 0:
                        this.dialogTitle = GameScreen.dtnames[0];
                        this.dialogX = 80;
                        this.dialogY = 106;
                        this.dialogW = 150;
                        this.dialogH = 32;
                        this.dialogTimer = 10;
                        this.dialogStep++;
                        break;
                    case 1:
                        g.setClip(0, 0, 240, 320);
                        g.setColor(5381641);
                        g.fillRect(this.dialogX + 3, this.dialogY + 3, this.dialogW - 6, this.dialogH - 6);
                        this.engine.drawWindow(g, this.dialogX, this.dialogY, this.dialogW, this.dialogH, 2);
                        GameUtil.drawOutlinedText(g, this.dialogTitle, this.dialogX + (this.dialogW / 2), this.dialogY + ((this.dialogH - g.getFont().getHeight()) / 2), 0, 13421670, 17);
                        if (this.dialogTimer == 0) {
                            state = 0;
                            this.dialogTitle = null;
                            this.engine.gc.resetInput();
                            this.menu = this.player;
                            this.menu.resetMotion();
                        }
                        this.dialogTimer--;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                if (this.showBackdrop) {
                    drawCurtain(g);
                } else {
                    drawSprites(g);
                }
                switch (this.dialogPhase) {
                    // Phase 0 loads the entry and its first line, then goes straight to phase 2.
                    case 0:
                        loadStageData();
                        setupDialog(0, 220, 80, 240, 100, g.getFont(), 11816448, 16764239);
                        loadLine(g.getFont());
                        drawBox(g, 7551754);
                        drawName(g);
                        if (this.speaker != "-1") {
                            GameUtil.drawOutlinedText(g, this.speaker, this.hintX, this.hintY, this.speakerColor, this.speakerShade, 33);
                        }
                        this.dialogPhase = 2;
                        break;
                    case 1:
                        // Phase 1 loads the line at choiceIndex, which phase 2 has already
                        // advanced.
                        loadLine(g.getFont());
                        drawBox(g, 7551754);
                        drawName(g);
                        if (this.speaker != "-1") {
                            GameUtil.drawOutlinedText(g, this.speaker, this.hintX, this.hintY, this.speakerColor, this.speakerShade, 33);
                        }
                        this.dialogPhase++;
                        break;
                    case 2:
                        drawBox(g, 7551754);
                        drawName(g);
                        // drawChoices returns true when the last page is passed or when key 32768
                        // ends a testimony line.
                        if (drawChoices(g, lines)) {
                            if (this.returnFlag) {
                                this.returnFlag = false;
                            }
                            if (this.titleBarVisible) {
                                this.titleBarVisible = false;
                                this.engine.bandWidth = 0;
                            }
                            // When a card list is about to open through pendingExit, choiceIndex
                            // is not advanced.
                            if (!this.pendingExit) {
                                choiceIndex++;
                            }
                            // If more lines remain or a card list is pending, phase 1 loads the
                            // next line after this line's flags are applied. Otherwise
                            // finishDialog applies the flags and decides where to go.
                            if (choiceIndex < this.choiceCount || this.pendingBack) {
                                this.dialogPhase = 1;
                                applyFlags();
                            } else {
                                finishDialog();
                            }
                            // A line with a shadow opens a choice list built from another entry of
                            // the same stage. The archive is reloaded only if the stage changed.
                            if (currentChoice.hasShadow()) {
                                this.dialogPhase = 3;
                                this.archiveSelectId = currentChoice.getShadowId();
                                this.archiveSelectStage = currentChoice.getShadowY();
                                this.archiveEntry = currentChoice.getShadowX();
                                this.archiveCancelStage = currentChoice.getShadowZ();
                                int stageNo = stageId;
                                int entryNo = this.archiveEntry;
                                if (stageArchive == null || stageNo != loadedStage) {
                                    if (stageArchive != null) {
                                        stageArchive = null;
                                    }
                                    stageArchive = ResourceIndex.load(new StringBuffer().append("/res/aj").append(stageNo).append(".xaz").toString());
                                    loadedStage = stageNo;
                                    stageEntries = stageArchive.getItems();
                                }
                                currentEntry = (Animation) stageEntries.elementAt(entryNo);
                                entryChoices = currentEntry.getFrames();
                                currentChoice = (Frame) entryChoices.elementAt(0);
                                this.archiveNames = currentEntry.getShape().names;
                                this.archiveX = 0;
                                this.archiveY = 73;
                                this.archiveMaxWidth = 0;
                                this.itemY = this.archiveY;
                                this.archiveCursor = 0;
                                this.archivePhase = 0;
                                this.archiveCount = this.archiveNames.length;
                            }
                            // pendingBack and pendingExit both open the card list in phase 4.
                            // pendingBack first calls textTable.selectEntry with its id, and
                            // drawSaveScreen puts the cursor on textTable's selected index.
                            if (this.pendingBack) {
                                textTable.selectEntry(this.pendingBackId);
                                this.engine.gc.resetInput();
                                this.listKind = (byte) 0;
                                this.dialogPhase = 4;
                            }
                            if (this.pendingExit) {
                                this.engine.gc.resetInput();
                                this.pendingExit = false;
                                this.dialogPhase = 4;
                            }
                        }
                        break;
                    case 3:
                        drawBox(g, 7551754);
                        if (this.speaker != "-1") {
                            GameUtil.drawOutlinedText(g, this.speaker, this.hintX, this.hintY, this.speakerColor, this.speakerShade, 33);
                        }
                        if (lines.length % this.linesPerPage != 0) {
                            for (int i = lines.length - (lines.length % this.linesPerPage); i < lines.length; i++) {
                                GameUtil.drawOutlinedText(g, lines[i], this.textX, this.textY + ((i - lines.length) + (lines.length % this.linesPerPage)) * this.lineHeight, 0, this.textColor, 20);
                            }
                        } else {
                            for (int i2 = lines.length - this.linesPerPage; i2 < lines.length; i2++) {
                                GameUtil.drawOutlinedText(g, lines[i2], this.textX, this.textY + (this.linesPerPage - (lines.length - i2)) * this.lineHeight, 0, this.textColor, 20);
                            }
                        }
                        drawName(g);
                        drawMenuList(g);
                        break;
                    case 4:
                        drawBox(g, 7551754);
                        if (this.speaker != "-1") {
                            GameUtil.drawOutlinedText(g, this.speaker, this.hintX, this.hintY, this.speakerColor, this.speakerShade, 33);
                        }
                        if (lines.length % this.linesPerPage != 0) {
                            for (int i22 = lines.length - (lines.length % this.linesPerPage); i22 < lines.length; i22++) {
                                GameUtil.drawOutlinedText(g, lines[i22], this.textX, this.textY + ((i22 - lines.length) + (lines.length % this.linesPerPage)) * this.lineHeight, 0, this.textColor, 20);
                            }
                        } else {
                            for (int i222 = lines.length - this.linesPerPage; i222 < lines.length; i222++) {
                                GameUtil.drawOutlinedText(g, lines[i222], this.textX, this.textY + (this.linesPerPage - (lines.length - i222)) * this.lineHeight, 0, this.textColor, 20);
                            }
                        }
                        drawName(g);
                        drawSaveScreen(g);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                drawSprites(g);
                drawTaskList(g);
                break;
            case 5:
            case 8:
                drawSprites(g);
                drawSaveScreen(g);
                break;
            case 7:
                drawSprites(g);
                // The strip, tiled 95 times every 2 pixels, darkens the clipped area 187 pixels
                // high behind the menu window.
                g.setClip(this.menuMargin, this.menuTop, 240 - (this.menuMargin << 1), 187);
                for (int i4 = 0; i4 < 95; i4++) {
                    g.drawImage(scanlineImage, this.menuMargin, this.menuTop + (i4 * 2), 0);
                }
                this.engine.drawWindow(g, this.menuMargin, this.menuTop, 240 - (this.menuMargin << 1), ((this.menuItemHeight + this.menuSpacing) * 5) + 24, 6);
                for (int i5 = 0; i5 < this.menuLabels.length; i5++) {
                    if (i5 != this.menuIndex) {
                        this.engine.drawBar(g, this.menuX, (this.menuY + (this.menuItemHeight + this.menuSpacing) * i5) - 4, 37, 38, 39, this.menuTextWidth, 11512472);
                        GameUtil.drawOutlinedText(g, this.menuLabels[i5], 120, (this.menuY + ((this.menuItemHeight + this.menuSpacing) * i5)) + ((this.menuItemHeight - g.getFont().getHeight()) / 2) - 3, 9992042, 16775849, 17);
                    } else {
                        this.engine.drawBar(g, this.menuX, (this.menuY + (this.menuItemHeight + this.menuSpacing) * i5) - 4, 36, 38, 39, this.menuTextWidth, 14799255);
                        GameUtil.drawOutlinedText(g, this.menuLabels[i5], 120, (this.menuY + ((this.menuItemHeight + this.menuSpacing) * i5)) + ((this.menuItemHeight - g.getFont().getHeight()) / 2) - 3, 14843904, 16775500, 17);
                    }
                }
                // Key 4 moves up and key 8 down, each clamped at the ends; key 16 chooses, and key
                // 131072 closes the menu.
                switch (this.engine.gc.popKey()) {
                    case 4:
                        this.menuIndex--;
                        if (this.menuIndex < 0) {
                            this.menuIndex = 0;
                        }
                        this.engine.gc.resetInput();
                        break;
                    case 8:
                        this.menuIndex++;
                        if (this.menuIndex >= this.menuLabels.length) {
                            this.menuIndex = this.menuLabels.length - 1;
                        }
                        this.engine.gc.resetInput();
                        break;
                    case 16:
                        this.menuChosen = true;
                        break;
                    case 131072:
                        state = 0;
                        break;
                    default:
                        break;
                }
                if (this.menuChosen) {
                    // Entries 0 and 1 call applyUnlock with 4 and 5. Entry 2 opens the list of
                    // selected entries, 3 the list of unlocked entries, and 4 the task list.
                    switch (this.menuIndex) {
                        case 0:
                            this.engine.applyUnlock(4);
                            break;
                        case 1:
                            this.engine.applyUnlock(5);
                            break;
                        case 2:
                            this.boxMode = 0;
                            state = 5;
                            break;
                        case 3:
                            this.boxMode = 0;
                            state = 8;
                            break;
                        case 4:
                            this.confirmPending = false;
                            state = 3;
                            break;
                        default:
                            break;
                    }
                    this.menuChosen = false;
                }
                break;
            case 9:
                // State 9 shows a fixed line for the focus character while the curtain effect
                // runs; drawCurtain leaves the state when the effect ends.
                drawCurtain(g);
                drawBox(g, 7551754);
                g.setClip(0, 0, 240, 320);
                drawPortraitFrame(g, spriteGroupOf(this.focusType));
                GameUtil.drawOutlinedText(g, GameScreen.characterNames[spriteGroupOf(this.focusType)], this.hintX, this.hintY, this.speakerColor, this.speakerShade, 33);
                GameUtil.drawOutlinedText(g, "\u7b49\u7b49\uff01", this.textX, this.textY, 0, this.textColor, 20);
                break;
            default:
                break;
        }
        // Once a wrong pick has started the bar animation, it overlays any state.
        if (this.barsVisible) {
            updateBars(g);
        }
        // HUD frame 27 always sits at the bottom left. The bottom-right frame is 28 in play and 35
        // in the menu, the task list and the card lists.
        hudSheet.draw(g, 0, 302, 27);
        if (state == 0) {
            hudSheet.draw(g, 222, 302, 28);
            return;
        }
        if (state == 5 || state == 3 || state == 8 || state == 7) {
            hudSheet.draw(g, 222, 302, 35);
        }
    }

    /**
     * Portrait group for a focus type: 3 and 9 map to 1, and every other value maps to 0.
     */
    private int spriteGroupOf(int group) {
        return (group == 3 || group == 9) ? 1 : 0;
    }

    /**
     * Enters state 9 with jitter and plays effect entry type from frame 0. drawCurtain chooses the
     * next step when the effect ends.
     */
    private void startCurtain(int type) {
        state = 9;
        this.shaking = true;
        this.animType = type;
        this.animFrame = 0;
        this.animating = true;
    }

    private final void drawCurtain(Graphics g) {
        // After effect 1 ends, the focus character slides in from the left edge. slideX grows by a
        // velocity that itself grows by 5 each frame: 5, 15, 30, 50, 75, 105, 140, 180, 225, 275.
        // The tenth frame clamps to 240 and sets slideState 1, and the next frame resets the slide
        // and returns to state 2.
        if (this.curtainOpen) {
            g.setClip(0, 0, 240, 320);
            this.engine.drawGlow(g);
            g.drawImage(GameScreen.sprites[spriteGroupOf(this.focusType)][0], (-240) + this.slideX + ((240 - GameScreen.sprites[spriteGroupOf(this.focusType)][0].getWidth()) / 2), this.boxY - GameScreen.sprites[spriteGroupOf(this.focusType)][0].getHeight(), 0);
            g.drawImage(GameScreen.sprites[spriteGroupOf(this.focusType)][2], (((-240) + this.slideX) + ((240 - GameScreen.sprites[spriteGroupOf(this.focusType)][0].getWidth()) / 2)) + GameScreen.levelData[spriteGroupOf(this.focusType)][2], (this.boxY - GameScreen.sprites[spriteGroupOf(this.focusType)][0].getHeight()) + GameScreen.levelData[spriteGroupOf(this.focusType)][3], 0);
            if (state == 9) {
                this.curtainTicks++;
                this.slideX += this.slideVelocity;
                this.slideVelocity += this.slideAccel;
                if (this.slideState == 1) {
                    this.slideState = 2;
                    this.slideX = 0;
                    this.slideVelocity = 5;
                    this.curtainTicks = 0;
                    state = 2;
                } else if (this.slideX >= 240) {
                    this.slideX = 240;
                    this.slideState = 1;
                }
            }
        }
        // The title bar from flag 9 paints black above the box and a three-line band at waveY. The
        // band's width grows by 128 a frame, 0, 128, 256, and stops growing once it reaches 240.
        if (this.titleBarVisible && this.dialogPhase > 0) {
            this.engine.waveY = (this.boxY - GameScreen.sprites[this.portraitIndex][0].getHeight()) + 40;
            g.setColor(0);
            g.fillRect(0, 0, 240, this.boxY);
            g.setColor(1674239);
            g.fillRect(0, this.engine.waveY, this.engine.bandWidth, 1);
            g.setColor(4386815);
            g.fillRect(0, this.engine.waveY + 1, this.engine.bandWidth, 1);
            g.setColor(1674239);
            g.fillRect(0, this.engine.waveY + 2, this.engine.bandWidth, 1);
            g.setClip(0, 0, this.engine.bandWidth, 320);
            this.engine.drawWaves(g);
            g.setClip(0, 0, 240, 320);
            this.engine.bandWidth = this.engine.bandWidth < 240 ? this.engine.bandWidth + 128 : this.engine.bandWidth;
        }
        g.setColor(0);
        g.fillRect(0, this.boxY, 240, 320);
        // slideState 0 and 1 show the speaker moving with slideX; 2 shows the focus character
        // standing still.
        if (this.slideState == 0 || this.slideState == 1) {
            drawPortrait(g, this.portraitIndex, this.slideX);
        } else if (this.slideState == 2) {
            drawPortrait(g, spriteGroupOf(this.focusType), 0);
        }
        // slideState 3, set by a card pick, steps to 4 and then back to 0 over two frames.
        if (this.slideState >= 3) {
            if (this.slideState == 4) {
                this.slideState = 0;
            }
            if (this.slideState != 0) {
                this.slideState++;
            }
        }
        // While the curtain is open, scanlines every 5 pixels cover the picture area.
        if (this.curtainOpen) {
            int i = 0;
            while (i <= this.boxY) {
                g.drawImage(scanlineImage, 0, i, 0);
                i += 5;
            }
        }
        // Effect 1 ends by opening the curtain and staying in state 9; any other effect returns to
        // state 2 directly.
        if (this.animating) {
            effectSheet.drawEntry(g, 120, 70, this.animType, this.animFrame, 0);
            if (++this.animFrame >= effectSheet.getEntryFrame(this.animType)) {
                this.animating = false;
                if (this.animType == 1) {
                    this.curtainOpen = true;
                    return;
                }
                state = 2;
            }
        }
    }

    /**
     * Draws a character's base image centered, standing on the top of the dialog box, plus an
     * overlay. A base 180 pixels wide at offsetX 0 is drawn at x 30. With portraitIndex -1 the
     * backdrop character is drawn instead, with an overlay only when hasPortrait is true.
     */
    private void drawPortrait(Graphics g, int character, int offsetX) {
        if (this.portraitIndex >= 0) {
            g.drawImage(GameScreen.sprites[character][0], offsetX + ((240 - GameScreen.sprites[character][0].getWidth()) / 2), this.boxY - GameScreen.sprites[character][0].getHeight(), 0);
            // slideState 2 draws image 2 at offsets levelData[2] and [3]. Otherwise hasPortrait
            // draws image portraitFrame + 1 at offsets levelData[2 * portraitFrame] and [2 *
            // portraitFrame + 1].
            if (!this.hasPortrait || this.slideState == 2) {
                if (this.slideState == 2) {
                    g.drawImage(GameScreen.sprites[character][2], (offsetX + ((240 - GameScreen.sprites[character][0].getWidth()) / 2)) + GameScreen.levelData[character][2], (this.boxY - GameScreen.sprites[character][0].getHeight()) + GameScreen.levelData[character][3], 0);
                }
            } else {
                g.drawImage(GameScreen.sprites[character][this.portraitFrame + 1], (offsetX + ((240 - GameScreen.sprites[character][0].getWidth()) / 2)) + GameScreen.levelData[character][this.portraitFrame << 1], (this.boxY - GameScreen.sprites[this.portraitIndex][0].getHeight()) + GameScreen.levelData[character][(this.portraitFrame << 1) + 1], 0);
            }
        } else if (this.portraitIndex == -1) {
            g.drawImage(GameScreen.sprites[this.backdropIndex][0], offsetX + ((240 - GameScreen.sprites[this.backdropIndex][0].getWidth()) / 2), this.boxY - GameScreen.sprites[this.backdropIndex][0].getHeight(), 0);
            if (this.hasPortrait) {
                g.drawImage(GameScreen.sprites[this.backdropIndex][this.portraitFrame + 1], (offsetX + ((240 - GameScreen.sprites[this.backdropIndex][0].getWidth()) / 2)) + GameScreen.levelData[this.backdropIndex][this.portraitFrame << 1], (this.boxY - GameScreen.sprites[this.backdropIndex][0].getHeight()) + GameScreen.levelData[this.backdropIndex][(this.portraitFrame << 1) + 1], 0);
            }
        }
    }

    /**
     * Reorders sortedSprites in place before drawing, so the slot order that updateSprites built
     * does not last past this frame. The sort costs time quadratic in spriteCount. Sprites drawn
     * later cover earlier ones.
     */
    private final void drawSprites(Graphics g) {
        Sprite[] list = sortedSprites;
        int count = spriteCount;
        // selection sort by depth, then by world y
        for (int i = 0; i < count - 1; i++) {
            int min = i;
            for (int j = i + 1; j < count; j++) {
                Sprite spriteB = list[j];
                Sprite spriteA = list[min];
                if ((spriteB == null || spriteA == null) ? false : spriteB.getYOffset() < spriteA.getYOffset() ? true : spriteB.getYOffset() <= spriteA.getYOffset() && spriteB.worldY < spriteA.worldY) {
                    min = j;
                }
            }
            if (i != min) {
                Sprite temp = list[i];
                list[i] = list[min];
                list[min] = temp;
            }
        }
        GameCanvas canvas = this.engine.getEngine();
        // Sprites are drawn relative to camera pixels plus jitter, the same offset the tile map
        // uses.
        int offsetX = (canvas.scrollX >> 10) + this.shakeX;
        int offsetY = (canvas.scrollY >> 10) + this.shakeY;
        for (int i2 = 0; i2 < spriteCount; i2++) {
            sortedSprites[i2].draw(g, offsetX, offsetY);
        }
    }

    /**
     * Starts the dialog stored for a node. GameScreen.nodes[stageIndex] gives the stage, entry and
     * line, and the anchors in loadLine can rewrite it.
     */
    public final void enterStage(int stageIndex, int focusType) {
        state = 2;
        this.dialogPhase = 0;
        this.focusType = focusType;
        stageId = GameScreen.nodes[stageIndex][0];
        entryIndex = GameScreen.nodes[stageIndex][1];
        choiceIndex = GameScreen.nodes[stageIndex][2];
    }

    /**
     * Starts dialog at the given entry and line. A negative stageId keeps the current stage, so
     * enterStageAt(-1, 4, 0) runs entry 4 of the loaded stage from its first line.
     */
    public final void enterStageAt(int stageId, int entryIndex, int choiceIndex) {
        state = 2;
        this.dialogPhase = 0;
        if (stageId >= 0) {
            GameScene.stageId = stageId;
        }
        GameScene.entryIndex = entryIndex;
        GameScene.choiceIndex = choiceIndex;
    }

    /**
     * Converts a world position in scroll units to screen pixels, then places the hint 28 pixels
     * left of it and 50 pixels above it.
     */
    public final void setHintPosition(String label, int x, int y, int width, int height) {
        this.tipX = ((x - this.engine.gc.scrollX) >> 10) - 28;
        this.tipY = ((y - this.engine.gc.scrollY) >> 10) - 50;
    }

    /**
     * '+' counts a correct pick, and every third one adds a life, capped at 5: with hitCount 2 a
     * '+' wraps it to 0 and lives goes from 3 to 4. '-' takes a life, and at 0 lives stays 0 and
     * engine.showTip(3) is called.
     */
    private void handleKey(char encodedMsg) {
        switch (encodedMsg) {
            case '+':
                this.hitCount = (this.hitCount + 1) % 3;
                if (this.hitCount == 0) {
                    lives++;
                }
                if (lives >= 5) {
                    lives = 5;
                }
                break;
            case '-':
                lives--;
                if (lives <= 0) {
                    lives = 0;
                    this.engine.showTip(3);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * An entry that chains on moves to entry currentEntry.index at line currentEntry.size.
     * Otherwise the backdrop is hidden and pending flags run.
     */
    public final void resume() {
        if (currentEntry.index >= 0) {
            entryIndex = currentEntry.index;
            choiceIndex = currentEntry.size;
            this.pendingJump = false;
            return;
        }
        this.showBackdrop = false;
        applyFlags();
    }

    /**
     * Runs after the last line of an entry and decides whether dialog continues, returns to a
     * saved line or ends.
     */
    private void finishDialog() {
        // A chaining entry continues at its index and size while staying in state 2, so phase 0
        // loads it on the next frame.
        if (currentEntry.index >= 0) {
            entryIndex = currentEntry.index;
            choiceIndex = currentEntry.size;
            this.pendingJump = false;
        } else if (!currentChoice.hasShadow() && !currentChoice.hasBox() && !this.pendingJump) {
            state = 0;
            this.showBackdrop = false;
            if (this.hasTimer) {
                this.hasTimer = false;
                this.engine.nowMenu = 26;
            }
        }
        this.dialogPhase = 0;
        // Flags are applied before the checks below, because flags 1 and 21 set pendingAdvance and
        // pendingSave.
        applyFlags();
        // pendingAdvance shows the task list for the new checkpoint, and saves unless
        // engine.getContrast reports that checkpoint. pendingSave only saves.
        if (this.pendingAdvance) {
            state = 3;
            this.confirmPending = true;
            if (!this.engine.getContrast(this.engine.checkpoint)) {
                openSaveMenu();
            }
            this.pendingAdvance = false;
        } else if (this.pendingSave) {
            openSaveMenu();
            this.pendingSave = false;
        }
        // A pending jump returns to the saved line if it still lies inside its entry. skipReturn
        // from flag 8, or a spent return point, ends the dialog instead.
        if (this.pendingJump) {
            if (!this.skipReturn) {
                if (this.returnChoice < this.returnCount) {
                    enterStageAt(-1, this.returnStage, this.returnChoice);
                    state = 2;
                } else {
                    state = 0;
                    this.showBackdrop = false;
                }
            } else {
                state = 0;
                this.showBackdrop = false;
            }
            this.skipReturn = false;
            this.pendingJump = false;
        }
    }

    /**
     * Bobs the continue marker: out of every 5 frames, 3 draw it at y and 2 draw it two pixels
     * lower.
     */
    public final void drawCursor(Graphics g, int x, int y) {
        g.setClip(0, 0, 240, 320);
        g.setColor(255, 0, 0);
        this.doTick++;
        if (this.doTick % 5 >= 2) {
            hudSheet.draw(g, x, y, 26);
            return;
        }
        hudSheet.draw(g, x, y + 2, 26);
    }

    /**
     * Writes the game state through the engine's GameSave handler with an argument of 1, then
     * calls engine.saveGame.
     */
    public final void openSaveMenu() {
        GameSave handler = this.engine.getStateHandler();
        handler.save(this.engine, 1);
        this.engine.saveGame();
    }

    /**
     * Restarts the arrow blink in drawStatusBar.
     */
    private void resetTimers() {
        this.blinkCounter = 0;
        this.blinkOffset = 0;
    }

    /**
     * Loads entry entryIndex of stage stageId. It reads /res/aj<stage>.xaz only when the stage
     * differs from loadedStage or the archive was dropped. The entry's frames and script become
     * entryChoices and stageScript, and two fixed substrings are replaced in place in every line
     * text.
     */
    public final void loadStageData() {
        if (stageArchive == null || stageId != loadedStage) {
            if (stageArchive != null) {
                stageArchive = null;
            }
            stageArchive = ResourceIndex.load(new StringBuffer().append("/res/aj").append(stageId).append(".xaz").toString());
            loadedStage = stageId;
            stageEntries = stageArchive.getItems();
        }
        currentEntry = (Animation) stageEntries.elementAt(entryIndex);
        entryKind = currentEntry.kind;
        entryChoices = currentEntry.getFrames();
        stageScript = currentEntry.getShape();
        this.choiceCount = stageScript.count;
        for (int i = 0; i < stageScript.names.length; i++) {
            stageScript.names[i] = GameUtil.replaceAll("\u67ef\u6960", "\u5c0f\u6817\u65ec", stageScript.names[i]);
            stageScript.names[i] = GameUtil.replaceAll("\u5c0f\u5170", "\u5c0f\u827e", stageScript.names[i]);
        }
    }

    /**
     * Lays out the dialog box across the full width at y 220 with height 100, and stores the
     * speaker colors and font metrics. The tab is five times one character's width. hintX centers
     * the name across frame 11, the tab and frame 29, so getFrameX values of 20 and 20 with a tab
     * of 60 give 50.
     */
    public final void setupDialog(int x, int y, int textX, int width, int height, Font font, int speakerColor, int speakerShade) {
        this.boxY = 220;
        this.panelX = 0;
        this.panelW = 240;
        this.panelH = 100;
        this.speakerColor = speakerColor;
        this.speakerShade = speakerShade;
        this.textX = textX;
        this.textY = this.boxY + 10;
        this.hintY = this.boxY - 1;
        this.hintWidth = font.stringWidth("\u7a9d") * 5;
        this.hintX = (hudSheet.getFrameX(11) + this.hintWidth + hudSheet.getFrameX(29)) / 2;
        this.lineHeight = font.getHeight();
    }

    /**
     * Prepares line choiceIndex: the speaker and layout from the script's id, the '$' name prefix,
     * wrapping, text color, point codes and the branch targets of the line's frame. Its effects on
     * flags, backdrop and return points are used later by applyFlags, drawChoices and
     * finishDialog.
     */
    public final void loadLine(Font font) {
        int i;
        currentChoice = (Frame) entryChoices.elementAt(choiceIndex);
        int speakerId = stageScript.ids[choiceIndex];
        // Negative ids are narration without a name. -1 uses a column 144 wide at x 48, and other
        // negative ids center on a fixed string's width, with -2 also narrowing the width to it.
        // Ids past characterNames keep the previous layout.
        if (speakerId < 0 || speakerId >= GameScreen.characterNames.length) {
            if (speakerId < 0) {
                this.speaker = "-1";
                this.portraitIndex = -1;
                if (speakerId == -1) {
                    this.textX = 48;
                    this.textWidth = 144;
                } else {
                    this.textX = (240 - font.stringWidth("\u83b7\u5f97\u7ebf\u7d22")) / 2;
                }
                if (speakerId == -2) {
                    this.textWidth = font.stringWidth("\u83b7\u5f97\u7ebf\u7d22");
                }
            }
        } else {
            this.portraitIndex = speakerId;
            if (speakerId >= 1) {
                this.focusType = speakerId;
            }
            this.speaker = GameScreen.characterNames[speakerId];
            // Speaker 10 keeps the previous portraitId.
            if (speakerId != 10) {
                this.portraitId = GameScreen.fs[speakerId];
            }
            // Loads the speaker's frame sheet on first use; a failure is printed and the line is
            // still shown.
            try {
                if (FrameSheet.get(this.portraitId) == null) {
                    FrameSheet.load(this.portraitId, 2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An engine.nowMenu of 31 selects a wider column starting at x 30.
            if (this.engine.nowMenu != 31) {
                this.textX = 80;
                this.hintWidth = font.stringWidth("\u7a9d") * 5;
                this.hintX = (hudSheet.getFrameX(11) + this.hintWidth + hudSheet.getFrameX(29)) / 2;
                this.textWidth = 140;
            } else {
                this.textX = 30;
                this.hintWidth = font.stringWidth("\u7a9d") * 5;
                this.hintX = (hudSheet.getFrameX(11) + this.hintWidth + hudSheet.getFrameX(29)) / 2;
                this.textWidth = 180;
            }
        }
        // text of the form "$name$body": the part between the '$' marks names the speaker
        String text = stageScript.names[choiceIndex];
        int length = text.length();
        int start = 0;
        i = 0;
        // Example: "$Ann$Hi" sets the speaker to "Ann" and leaves "Hi" as the text. A text without
        // '$' is kept whole, and an empty text stays empty.
        while (i < length) {
            if (text.charAt(i) == '$') {
                i++;
                text.charAt(i);
                start = i;
            }
            i++;
            if (i >= length) {
                text = text.substring(start, i);
                break;
            } else if (text.charAt(i) == '$') {
                this.speaker = text.substring(start, i);
                font.substringWidth(this.speaker, 0, this.speaker.length());
                this.hintWidth = font.stringWidth("\u7a9d") * 5;
                this.hintX = (hudSheet.getFrameX(11) + this.hintWidth + hudSheet.getFrameX(29)) / 2;
            }
        }
        // Wraps the text to textWidth and restarts the reveal at the first line of the first page.
        lines = wrapText(text, font, this.textWidth);
        this.lineCount = 1;
        this.scrollTop = 0;
        if (entryKind == Animation.testimonyKind) {
            this.textColor = 9371522;
        } else if (this.engine.nowMenu == 31) {
            this.textColor = 11184058;
        } else {
            this.textColor = 16764031;
        }
        // Points are opcode and argument pairs, and the extra increment inside each case skips
        // over the argument. For example, [3, 12, 4, 30] raises flag 12, which saves this line as
        // the return point, and sets a timer of 30.
        int[] points = stageScript.points[choiceIndex];
        this.hasPortrait = false;
        this.showBackdrop = false;
        for (i = 0; i < points.length; i++) {
            switch (points[i]) {
                case 0:
                    i++;
                    openedGates[points[i]] = 3;
                    break;
                case 1:
                    i++;
                    this.pendingBackId = points[i];
                    this.pendingBack = true;
                    break;
                case 2:
                    i++;
                    // Point 2 during narration sets the backdrop character, and backdrops 2 and 9
                    // get overlay frame 0; one save number swaps backdrop 2 for 0. For a speaking
                    // character it selects overlay frame argument - 1, where an argument of 0
                    // means no overlay.
                    if (this.portraitIndex == -1) {
                        this.backdropIndex = points[i];
                        this.showBackdrop = true;
                        if (this.backdropIndex == 2 || this.backdropIndex == 9) {
                            this.hasPortrait = true;
                            this.portraitFrame = 0;
                        }
                        if (this.backdropIndex == 2 && GameScreen.currentSave() == 24) {
                            this.backdropIndex = 0;
                        }
                        break;
                    }
                    this.showBackdrop = true;
                    if (points[i] != 0) {
                        this.hasPortrait = true;
                        this.portraitFrame = points[i] - 1;
                    }
                    break;
                case 3:
                    i++;
                    this.speakerId = points[i];
                    if (this.speakerId == 10) {
                        this.textColor = 8449279;
                    }
                    if (this.speakerId == 15) {
                        this.textColor = 16764031;
                    }
                    if (this.speakerId == 19) {
                        this.textColor = 10127089;
                    }
                    if (this.speakerId == 12) {
                        this.returnCount = this.choiceCount;
                        this.returnStage = entryIndex;
                        this.returnChoice = choiceIndex;
                    }
                    if (this.speakerId == 22) {
                        this.returnIndex = speakerId;
                        this.returnFlag = true;
                    }
                    this.flagSet[this.speakerId] = true;
                    break;
                case 4:
                    i++;
                    this.timerLimit = points[i];
                    this.hasTimer = true;
                    break;
                default:
                    break;
            }
        }
        // Testimony lines read their targets from the frame's tile fields. Lines without a box
        // also read the branch for key 8192.
        if (entryKind == Animation.testimonyKind) {
            if (currentChoice.hasBox()) {
                this.checkId = currentChoice.getTileX();
                this.checkStage = currentChoice.getTileY();
                this.checkEntry = currentChoice.getTileWidth();
                this.failStage = currentChoice.getTileHeight();
                this.failEntry = currentChoice.getOffsetX();
            } else {
                this.checkId = currentChoice.getTileX();
                this.checkStage = currentChoice.getTileY();
                this.checkEntry = currentChoice.getTileWidth();
                this.failStage = currentChoice.getTileHeight();
                this.failEntry = currentChoice.getOffsetX();
                this.choiceStage = currentChoice.getLayer();
                this.choiceEntry = currentChoice.getOffsetY();
            }
        }
        // An entry of kind 0 whose line has a box records the current line as the return point and
        // reads its targets from the box fields.
        if (entryKind == 0 && currentChoice.hasBox()) {
            this.returnCount = this.choiceCount;
            this.returnStage = entryIndex;
            this.returnChoice = choiceIndex;
            this.checkId = currentChoice.getBoxX();
            this.checkStage = currentChoice.getBoxDepth();
            this.checkEntry = currentChoice.getBoxWidth();
            this.failStage = currentChoice.getBoxY();
            this.failEntry = currentChoice.getBoxHeight();
        }
        // Anchors rewrite GameScreen.nodes. A later enterStage on that group then uses the
        // keyframe's start x, start y and duration as stage, entry and line.
        if (currentChoice.hasAnchors()) {
            for (i = 0; i < currentChoice.getAnchorX().length; i++) {
                int group = currentChoice.getAnchorX()[i];
                int frame = currentChoice.getAnchorY()[i];
                GameScreen.nodes[group][0] = ((Keyframe) ((Group) GameScreen.saves.getGroups().elementAt(group)).getKeyframes().elementAt(frame)).getStartX();
                GameScreen.nodes[group][1] = ((Keyframe) ((Group) GameScreen.saves.getGroups().elementAt(group)).getKeyframes().elementAt(frame)).getStartY();
                GameScreen.nodes[group][2] = ((Keyframe) ((Group) GameScreen.saves.getGroups().elementAt(group)).getKeyframes().elementAt(frame)).getDuration();
            }
        }
    }

    /**
     * Runs each raised flag in ascending number and clears it; numbers without a case are only
     * cleared.
     */
    public final void applyFlags() {
        for (int i = 0; i < this.flagSet.length; i++) {
            if (this.flagSet[i]) {
                int i2;
                switch (i) {
                    case 0:
                        // Flag 0 removes the first sprite of the focus type for good and records
                        // its slot in spawnSlots, so a reload removes it again.
                        for (i2 = 0; i2 < sprites.length; i2++) {
                            if (sprites[i2] != null && sprites[i2].typeId == this.focusType) {
                                while (spawnSlots[this.spawnCursor] != -1) {
                                    this.spawnCursor++;
                                }
                                spawnSlots[this.spawnCursor] = sprites[i2].layer;
                                freeSprite(spawnSlots[this.spawnCursor]);
                                break;
                            }
                        }
                        spriteCount--;
                        break;
                    case 1:
                        // Flag 1 advances engine.checkpoint and makes finishDialog show the task
                        // list.
                        this.engine.checkpoint++;
                        this.pendingAdvance = true;
                        break;
                    case 2:
                        this.listKind = (byte) 1;
                        this.pendingExit = true;
                        break;
                    case 3:
                        triggerSprite(this.portraitIndex);
                        break;
                    case 4:
                        this.shaking = true;
                        break;
                    case 6:
                        // Flag 6 flips toggled.
                        if (!this.toggled) {
                            this.toggled = true;
                            break;
                        }
                        this.toggled = false;
                        break;
                    case 7:
                        this.stopSound = true;
                        this.stopSoundPending = true;
                        break;
                    case 8:
                        this.skipReturn = true;
                        break;
                    case 9:
                        this.titleBarVisible = true;
                        break;
                    case 11:
                        this.listKind = (byte) 0;
                        this.pendingExit = true;
                        break;
                    case 13:
                        releaseSprite(this.portraitIndex);
                        break;
                    case 14:
                        this.showBackdrop = false;
                        break;
                    case 17:
                        this.stepFlag = 2;
                        state = 11;
                        this.stepPhase = 1;
                        break;
                    case 18:
                        this.engine.flash = true;
                        break;
                    case 20:
                        this.engine.setMyMenu(34);
                        break;
                    case 21:
                        this.pendingSave = true;
                        break;
                    case 23:
                        // Flag 23 stops the sound and switches the music between ids 2 and 3.
                        this.engine.stopSound(false);
                        if (this.engine.musicId == 2) {
                            this.engine.musicId = 3;
                            this.engine.startSound(this.engine.musicId, -1, false);
                            break;
                        }
                        this.engine.musicId = 2;
                        this.engine.startSound(this.engine.musicId, -1, false);
                        break;
                    default:
                        break;
                }
                this.flagSet[i] = false;
            }
        }
    }

    /**
     * Finds the first sprite slot with the type and starts its effect toward the player. No match,
     * or a match in slot 0, does nothing. The cast needs a Creature, which loadSpriteClasses
     * builds for types 1 to 9.
     */
    public final void triggerSprite(int typeId) {
        int i;
        int index = -1;
        for (i = 0; i < sprites.length; i++) {
            if (sprites[i] != null && sprites[i].getTypeId() == typeId) {
                index = i;
                break;
            }
        }
        if (index <= 0) {
            return;
        }
        ((Creature) sprites[index]).startEffect(this.player, 20480);
    }

    /**
     * Clears the effect of the first sprite of the type, if it has one; like triggerSprite, slot 0
     * is skipped.
     */
    private void releaseSprite(int typeId) {
        int i;
        int index = -1;
        for (i = 0; i < sprites.length; i++) {
            if (sprites[i] != null && sprites[i].getTypeId() == typeId) {
                index = i;
                break;
            }
        }
        if (index <= 0) {
            return;
        }
        Creature c = (Creature) sprites[index];
        if (c.hasEffect()) {
            c.effect = null;
        }
    }

    /**
     * Draws the current page of lines, revealing one line at a time, and handles keys 16, 32768
     * and 8192. It returns true when the entry's last page is passed or key 32768 ends a testimony
     * line, and false otherwise.
     */
    public final boolean drawChoices(Graphics g, String[] lines) {
        if (this.speaker != "-1") {
            GameUtil.drawOutlinedText(g, this.speaker, this.hintX, this.hintY, this.speakerColor, this.speakerShade, 33);
        }
        int i = this.scrollTop;
        while (i < this.scrollTop + this.linesPerPage && i < lines.length) {
            // Lines above the one being revealed are drawn whole, and lines below it are not drawn
            // yet.
            if (i < (this.scrollTop + this.lineCount) - 1) {
                GameUtil.drawOutlinedText(g, lines[i], this.textX, this.textY + ((i - this.scrollTop) * this.lineHeight), 0, this.textColor, 20);
            }
            if (i == (this.scrollTop + this.lineCount) - 1) {
                GameUtil.drawOutlinedText(g, GameUtil.nextTextChunk(lines[i], this.pageFlag), this.textX, this.textY + ((i - this.scrollTop) * this.lineHeight), 0, this.textColor, 20);
            }
            // Each finished line moves the reveal on. When the page is full, lineCount stays at
            // linesPerPage and the text is not reset, so the page waits for a key.
            if (GameUtil.isTextDone()) {
                this.pendingLine = i;
                this.lineCount++;
                if (this.lineCount > this.linesPerPage) {
                    this.lineCount = this.linesPerPage;
                } else {
                    GameUtil.resetText();
                }
            }
            i++;
        }
        GameCanvas canvas = this.engine.gc;
        int key = canvas.popKey();
        // The page is done when the last line has been revealed, or when the page is full and its
        // last line has finished.
        if (this.pendingLine >= lines.length - 1 || (this.lineCount == this.linesPerPage && GameUtil.isTextDone())) {
            drawCursor(g, this.textX + (this.textWidth / 2) - 3, (this.boxY + this.panelH) - 20);
            // On the last page of a testimony line from a speaker other than 0 or 1, two HUD
            // frames slide in from both edges and the life bars swing down. boxReady turns on once
            // the slide reaches the frame width.
            if (entryKind == Animation.testimonyKind && this.scrollTop + this.linesPerPage >= lines.length && this.portraitIndex != 0 && this.portraitIndex != 1 && !this.titleBarVisible) {
                String t1 = "3\u952e\u6307\u6b63";
                String t2 = "1\u952e\u8ffd\u95ee";
                switch (this.boxPhase) {
                    case 0:
                        initBarSwing();
                        this.boxStepA = 8;
                        this.boxStepB = 4;
                        this.boxOffset = 0;
                        this.boxReady = false;
                        this.boxPhase++;
                        break;
                    case 1:
                        // The slide speeds up by 4 a frame from 8, giving offsets 8, 20, 36, 56
                        // and so on until clamped.
                        this.boxOffset += this.boxStepA;
                        this.boxStepA += this.boxStepB;
                        for (i = this.firstLine; i < lives; i++) {
                            if (i == this.firstLine) {
                                int[] iArr = this.barValues;
                                iArr[i] = iArr[i] + this.barStep;
                            } else {
                                this.barValues[i] = this.barValues[i - 1] - this.barStep;
                            }
                            if (this.barValues[i] >= 15) {
                                this.barValues[i] = 15;
                                this.firstLine++;
                                if (this.firstLine >= this.barValues.length) {
                                    break;
                                }
                            }
                            if (this.barValues[i] <= -15) {
                                this.barValues[i] = -15;
                            }
                        }
                        if (this.boxOffset >= hudSheet.getFrameX(3)) {
                            this.boxOffset = hudSheet.getFrameX(3);
                            this.barStart = 15;
                            this.boxReady = true;
                        }
                        hudSheet.draw(g, (-hudSheet.getFrameX(3)) + this.boxOffset, 0, 3);
                        hudSheet.draw(g, 240 - this.boxOffset, 0, 4);
                        drawBars(g, this.barX, this.barStart, lives);
                        break;
                    default:
                        break;
                }
            }
            // Key 16 turns the page. With 7 lines and 3 per page, scrollTop goes 0, 3, 6; then 9
            // is past the end, so it returns to 6 and the entry is reported done.
            if (key == 16) {
                this.engine.gc.resetInput();
                this.pageFlag = false;
                this.pendingLine = -1;
                this.scrollTop += this.linesPerPage;
                GameUtil.resetText();
                this.lineCount = 1;
                if (this.scrollTop >= lines.length) {
                    this.scrollTop -= this.linesPerPage;
                    this.boxPhase = 0;
                    return true;
                }
            }
            if (this.portraitIndex != 0 && this.portraitIndex != 1 && !this.titleBarVisible) {
                // Key 32768 on the last page saves the next line as the return point and opens the
                // card list after curtain effect 1.
                if (entryKind == Animation.testimonyKind && key == 32768 && this.boxReady) {
                    this.engine.gc.resetInput();
                    if (this.scrollTop + this.linesPerPage >= lines.length) {
                        this.pageFlag = false;
                        this.pendingLine = -1;
                        this.returnStage = entryIndex;
                        this.returnChoice = choiceIndex + 1;
                        this.returnCount = this.choiceCount;
                        this.pendingJump = true;
                        this.pendingExit = true;
                        this.listKind = (byte) 0;
                        GameUtil.resetText();
                        this.boxPhase = 0;
                        startCurtain(1);
                        return true;
                    }
                }
                // Key 8192 branches to choiceStage and choiceEntry with the next line as the
                // return point. Returning false with phase 0 lets the branch load once the curtain
                // ends.
                if (entryKind == Animation.testimonyKind && key == 8192 && this.boxReady) {
                    this.engine.gc.resetInput();
                    if (this.scrollTop + this.linesPerPage >= lines.length) {
                        this.pendingLine = -1;
                        this.pageFlag = false;
                        this.returnStage = entryIndex;
                        this.returnChoice = choiceIndex + 1;
                        this.returnCount = this.choiceCount;
                        this.pendingJump = true;
                        enterStageAt(-1, this.choiceStage, this.choiceEntry);
                        this.boxPhase = 0;
                        GameUtil.resetText();
                        this.dialogPhase = 0;
                        startCurtain(0);
                        return false;
                    }
                }
            }
        } else if (key == 16) {
            this.engine.gc.resetInput();
            this.pageFlag = this.engine.isUnlocked(4);
        }
        return false;
    }

    /**
     * Parks all five bars at -15 and restarts the cascade at bar 0. Bars move 6 pixels a frame and
     * sit 21 pixels apart.
     */
    private void initBarSwing() {
        this.barSpacing = 21;
        this.barStart = -15;
        this.barStep = 6;
        for (int i = 0; i < this.barValues.length; i++) {
            this.barValues[i] = this.barStart;
        }
        this.firstLine = 0;
    }

    /**
     * Draws the first limit bars from entry 0 of slot 15, each at its barValues y, and advances
     * the shared wave frame modulo that entry's frame count.
     */
    private void drawBars(Graphics g, int x, int y, int limit) {
        for (int i = 0; i < limit; i++) {
            SpriteSheet.getSlot(15).drawEntry(g, x + (this.barSpacing * i), this.barValues[i], 0, this.wavePhase, 0);
        }
        this.wavePhase = (this.wavePhase + 1) % SpriteSheet.getSlot(15).getEntryFrame(0);
    }

    /**
     * Animates the loss of a life, after handleKey('-') has already lowered lives. Phase 0 swings
     * lives + 1 bars down, including the lost one. Phase 1 plays entry 1 where the lost bar was,
     * and phase 2 swings the rest back up and hides the bars.
     */
    private void updateBars(Graphics g) {
        int count;
        int i;
        if (this.barPhase == 0) {
            count = lives + 1;
        } else {
            count = lives;
        }
        switch (this.barPhase) {
            case 0:
            case 1:
                // The leading bar gains 6 a frame, and each later bar trails 6 behind the one
                // before it, all clamped to the range -15 to 15. A bar reaching 15 stops and
                // passes the lead on; from -15 that takes five frames: -9, -3, 3, 9, 15.
                for (i = this.firstLine; i < count; i++) {
                    if (i == this.firstLine) {
                        int[] iArr = this.barValues;
                        iArr[i] = iArr[i] + this.barStep;
                    } else {
                        this.barValues[i] = this.barValues[i - 1] - this.barStep;
                    }
                    if (this.barValues[i] >= 15) {
                        this.barValues[i] = 15;
                        this.firstLine++;
                        if (this.firstLine >= count) {
                            this.barPhase = 1;
                            break;
                        }
                    }
                    if (this.barValues[i] <= -15) {
                        this.barValues[i] = -15;
                    }
                }
                drawBars(g, this.barX, this.barStart, count);
                if (this.barPhase == 1) {
                    // After the decrement the lost bar is at index lives, so its animation is
                    // drawn at barX + lives * 21.
                    SpriteSheet.getSlot(15).drawEntry(g, this.barX + (lives * this.barSpacing), 15, 1, this.barFrame, 0);
                    this.barFrame++;
                    if (this.barFrame >= SpriteSheet.getSlot(15).getEntryFrame(1)) {
                        this.barPhase = 2;
                        this.firstLine = 0;
                        this.barFrame = 0;
                        return;
                    }
                }
                break;
            case 2:
                // The same cascade runs in reverse down to -15. When the last bar arrives, the
                // bars are hidden and barPhase returns to 0.
                for (i = this.firstLine; i < count; i++) {
                    if (i == this.firstLine) {
                        int[] iArr2 = this.barValues;
                        iArr2[i] = iArr2[i] - this.barStep;
                    } else {
                        this.barValues[i] = this.barValues[i - 1] + this.barStep;
                    }
                    if (this.barValues[i] <= -15) {
                        this.barValues[i] = -15;
                        this.firstLine++;
                        if (this.firstLine >= count) {
                            this.barPhase = 3;
                            this.barsVisible = false;
                            this.barPhase = 0;
                            break;
                        }
                    }
                    if (this.barValues[i] >= 15) {
                        this.barValues[i] = 15;
                    }
                }
                drawBars(g, this.barX, this.barStart, count);
                break;
            default:
                break;
        }
    }

    /**
     * Splits text into lines; each line ends once its measured width reaches maxWidth, and the
     * last line takes the rest of the text. Null returns null, and an empty string gives one empty
     * line. The array is sized as total width / maxWidth + 1 and trimmed to the lines filled.
     */
    public final String[] wrapText(String text, Font font, int maxWidth) {
        if (text == null) {
            return null;
        }
        int length = text.length();
        String[] v = new String[(font.substringWidth(text, 0, length) / maxWidth) + 1];
        int i = 0;
        int last = 0;
        int index = 0;
        while (index <= length) {
            int width;
            // Grows the candidate until its width reaches maxWidth, and keeps the candidate just
            // measured as the line. With 10-pixel characters and maxWidth 25, "abcdef" gives "abc"
            // and "def".
            do {
                width = font.substringWidth(text, last, index - last);
                index++;
            } while (width < maxWidth && index <= length);
            v[i] = text.substring(last, index - 1);
            last = index - 1;
            i++;
        }
        if (i < v.length) {
            String[] v2 = new String[i];
            for (int j = 0; j < i; j++) {
                v2[j] = v[j];
            }
            return v2;
        }
        return v;
    }

    /**
     * Fills the box, then draws the name tab above it for a named speaker: three border lines, the
     * fill, and frames 11 and 29 at the tab's two ends. The window frame is drawn last.
     */
    public final void drawBox(Graphics g, int bkColor) {
        g.setClip(0, 0, 240, 320);
        g.setColor(bkColor);
        g.fillRect(this.panelX, this.boxY, this.panelW, this.panelH);
        if (this.speaker != "-1") {
            g.setColor(6827264);
            g.drawLine(hudSheet.getFrameX(11), this.boxY - hudSheet.getFrameY(11), hudSheet.getFrameX(11) + this.hintWidth, this.boxY - hudSheet.getFrameY(11));
            g.setColor(16768392);
            g.drawLine(hudSheet.getFrameX(11), (this.boxY + 1) - hudSheet.getFrameY(11), hudSheet.getFrameX(11) + this.hintWidth, (this.boxY + 1) - hudSheet.getFrameY(11));
            g.setColor(6827264);
            g.drawLine(hudSheet.getFrameX(11), (this.boxY + 2) - hudSheet.getFrameY(11), hudSheet.getFrameX(11) + this.hintWidth, (this.boxY + 2) - hudSheet.getFrameY(11));
            g.setColor(bkColor);
            g.fillRect(hudSheet.getFrameX(11), (this.boxY + 3) - hudSheet.getFrameY(11), this.hintWidth, this.boxY - hudSheet.getFrameY(11) - 3);
            g.fillRect(3, (this.boxY - hudSheet.getFrameY(11)) + 2, hudSheet.getFrameX(11) - 3, hudSheet.getFrameY(11) - 2);
            g.fillRect(hudSheet.getFrameX(11) + this.hintWidth, (this.boxY - hudSheet.getFrameY(29)) + 3, hudSheet.getFrameX(29) - 5, hudSheet.getFrameY(29));
            hudSheet.draw(g, 0, this.boxY - hudSheet.getFrameY(11), 11);
            hudSheet.draw(g, hudSheet.getFrameX(11) + this.hintWidth, this.boxY - hudSheet.getFrameY(11), 29);
        }
        this.engine.drawWindow(g, this.panelX, this.boxY, this.panelW, this.panelH, 6);
    }

    /**
     * Draws the portrait box unless the line is narration.
     */
    public final void drawName(Graphics g) {
        if (this.portraitIndex != -1) {
            drawPortraitFrame(g, this.portraitIndex);
        }
    }

    /**
     * Fills a 61 by 72 box at x 14 beside the text and draws the character in it. Types 3 to 8
     * have only image 0 in loadResources, shifted by levelData[0] and [1]; the others use image 1.
     * Corners come from frames 19 to 22, and the edges are drawn as paired lines.
     */
    private void drawPortraitFrame(Graphics g, int character) {
        g.setClip(14, this.boxY + 15, this.tileBoxW + 1, this.tileBoxH);
        g.setColor(16756551);
        g.fillRect(14, this.boxY + 15, this.tileBoxW + 1, this.tileBoxH);
        if (character >= 3 && character <= 8) {
            g.setClip(14, this.boxY + 15, 60, 72);
            g.drawImage(GameScreen.sprites[character][0], 14 - GameScreen.levelData[character][0], this.boxY + 15 - GameScreen.levelData[character][1], 0);
        } else {
            g.drawImage(GameScreen.sprites[character][1], 14, this.boxY + 15, 0);
        }
        g.setClip(0, 0, 240, 320);
        int top = this.boxY + 13;
        int width = this.tileBoxW + 5;
        int height = this.tileBoxH + 4;
        // Loads frame sheet 16 if it is missing; a failure is printed.
        try {
            if (FrameSheet.get(16) == null) {
                FrameSheet.load(16, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int cornerW = hudSheet.getFrameX(19);
        int cornerH = hudSheet.getFrameY(19);
        g.setClip(0, 0, 240, 320);
        hudSheet.draw(g, 12, top, 19);
        hudSheet.draw(g, 12, top + height - cornerH, 21);
        hudSheet.draw(g, width + 12 - cornerW, top, 20);
        hudSheet.draw(g, width + 12 - cornerW, top + height - cornerH, 22);
        int shadow = 7091212;
        g.setClip(0, 0, 240, 320);
        g.setColor(16768392);
        g.drawLine(cornerW + 12, top, width + 12 - cornerW, top);
        g.setColor(shadow);
        g.drawLine(cornerW + 12, top + 1, width + 12 - cornerW, top + 1);
        g.setColor(16756551);
        g.drawLine(cornerW + 12, top + height - 1, width + 12 - cornerW, top + height - 1);
        g.setColor(shadow);
        g.drawLine(cornerW + 12, top + height - 1 - 1, width + 12 - cornerW, top + height - 1 - 1);
        g.setColor(16768392);
        g.drawLine(12, top + cornerH, 12, top + height - cornerH);
        g.setColor(shadow);
        g.drawLine(13, top + cornerH, 13, top + height - cornerH);
        g.setColor(16756551);
        g.drawLine(width + 12 - 1, top + cornerH, width + 12 - 1, top + height - cornerH);
        g.setColor(shadow);
        g.drawLine(width + 12 - 1 - 1, top + cornerH, width + 12 - 1 - 1, top + height - cornerH);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Shows the text for the current checkpoint, or a fixed line when it is -1, in a window that
     * grows from the middle, then waits for a key.
     */
    private void drawTaskList(Graphics g) {
        switch (this.taskPhase) {
            case 0:
                if (this.engine.checkpoint != -1) {
                    this.taskLines = wrapText(((TextEntry) GameScreen.saves.getTexts().elementAt(this.engine.checkpoint)).getText(), g.getFont(), 180);
                } else {
                    this.taskLines = wrapText("\u5f53\u524d\u6ca1\u6709\u4efb\u52a1", g.getFont(), 180);
                }
                resetTimers();
                this.taskSlideY = 100;
                this.taskSlideH = 10;
                this.taskX = 0;
                this.taskY = 54;
                this.taskW = 240;
                this.taskH = (320 - (this.taskY << 1)) - 40;
                this.taskPhase++;
                break;
            case 1:
                g.setClip(0, 0, 240, 320);
                this.engine.drawWindow(g, this.taskX, this.taskSlideY, this.taskW, this.taskSlideH, 2);
                // Each frame the window moves up 18 and grows 36: y goes 100, 82, 64, and then 46
                // is clamped to 54, with the height 118 kept as taskH.
                hudSheet.draw(g, (240 - hudSheet.getFrameX(23)) / 2, this.taskSlideY + this.taskSlideH - 3 + 7, 23);
                this.taskSlideY -= 18;
                this.taskSlideH += 36;
                if (this.taskSlideY <= this.taskY) {
                    this.taskH = this.taskSlideH;
                    this.taskSlideY = this.taskY;
                    this.taskPhase++;
                }
                break;
            case 2:
                g.setClip(0, 0, 240, 320);
                this.engine.drawWindow(g, this.taskX, this.taskY, this.taskW, this.taskH, 2);
                GameUtil.drawOutlinedText(g, "\u4efb\u52a1\u5217\u8868", 120, this.taskY + 30, 4558080, 14745480, 33);
                for (int i = 0; i < this.taskLines.length; i++) {
                    GameUtil.drawOutlinedText(g, this.taskLines[i], 120, this.taskY + 50 + (i * 20), 0, 16762320, 33);
                }
                hudSheet.draw(g, (240 - hudSheet.getFrameX(23)) / 2, this.taskY + this.taskH - 3 + 7, 23);
                g.setClip(0, 0, 240, 320);
                break;
            default:
                break;
        }
        if (this.taskPhase == 2) {
            // Key 32 closes the list and returns to play. Key 131072 goes back to the menu, or to
            // play when finishDialog opened the list. Other keys return early, so the list stays
            // up.
            switch (this.engine.gc.getKey()) {
                case 32:
                    if (this.confirmPending) {
                        this.engine.showTip(-1);
                    }
                    state = 0;
                    break;
                case 131072:
                    if (!this.confirmPending) {
                        state = 7;
                        break;
                    }
                    this.engine.showTip(-1);
                    state = 0;
                    break;
                default:
                    return;
            }
            // Closing resets the phase, so the next opening rebuilds the text.
            this.taskLines = null;
            this.taskPhase = 0;
            this.engine.gc.clearKey();
            this.engine.gc.resetInput();
        }
    }

    /**
     * Choice list from an archive entry. Phase 0 sizes a box 70 pixels wider than the longest
     * option, up to 230. Phase 1 draws the options centered from y 73, with a marker left of the
     * selected one, and reads keys.
     */
    private void drawMenuList(Graphics g) {
        switch (this.archivePhase) {
            case 0:
                for (int i = 0; i < this.archiveNames.length; i++) {
                    int len = g.getFont().substringWidth(this.archiveNames[i], 0, this.archiveNames[i].length());
                    if (this.archiveMaxWidth < len) {
                        this.archiveMaxWidth = len;
                    }
                }
                this.archiveBoxW = this.archiveMaxWidth + 70;
                if (this.archiveBoxW > 230) {
                    this.archiveBoxW = 230;
                }
                this.archiveLineH = g.getFont().getHeight() + 6;
                this.archiveRowH = this.archiveLineH + 5;
                this.archivePhase++;
                return;
            case 1:
                g.setClip(0, 0, 240, 320);
                g.setColor(7551754);
                g.fillRect((240 - this.archiveBoxW) / 2, 25, this.archiveBoxW, 187);
                this.engine.drawWindow(g, (240 - this.archiveBoxW) / 2, 25, this.archiveBoxW, 187, 6);
                g.setClip(0, 0, 240, 320);
                for (int i2 = 0; i2 < this.archiveCount; i2++) {
                    this.itemCenter = 120;
                    this.itemX = this.archiveX + this.itemCenter;
                    this.itemY = this.archiveY + (i2 * this.archiveRowH);
                    if (i2 == this.archiveCursor) {
                        GameUtil.drawOutlinedText(g, this.archiveNames[i2], this.itemX, this.itemY + 4, 13959293, 16753616, 33);
                        hudSheet.draw(g, this.itemX - (g.getFont().stringWidth(this.archiveNames[i2]) / 2) - 10 - hudSheet.getFrameX(25), (this.itemY + 4) - hudSheet.getFrameY(25), 25);
                        g.setClip(0, 0, 240, 320);
                    } else {
                        GameUtil.drawOutlinedText(g, this.archiveNames[i2], this.itemX, this.itemY + 4, 5898360, 11167487, 33);
                    }
                }
                handleListInput();
                handleListInput();
                break;
            default:
                break;
        }
    }

    /**
     * Keys 4 and 8 move the cursor within the options, and key 16 picks. Picking archiveSelectId
     * goes to entry archiveSelectStage. Any other option goes to archiveCancelStage with a pending
     * return when that value is not negative, and otherwise restarts the current entry.
     * choiceIndex 0 and phase 0 make the chosen entry load on the next frame.
     */
    private void handleListInput() {
        int key = this.engine.gc.popKey();
        if (key == 4) {
            this.archiveCursor--;
            if (this.archiveCursor < 0) {
                this.archiveCursor = 0;
            }
        }
        if (key == 8) {
            this.archiveCursor++;
            if (this.archiveCursor >= this.archiveCount) {
                this.archiveCursor = this.archiveCount - 1;
            }
        }
        if (key == 16) {
            if (state == 4) {
                state = 0;
                return;
            }
            if (this.archiveCursor == this.archiveSelectId) {
                entryIndex = this.archiveSelectStage;
            } else if (this.archiveCancelStage >= 0) {
                entryIndex = this.archiveCancelStage;
                this.pendingJump = true;
            }
            choiceIndex = 0;
            this.archivePhase = 0;
            this.dialogPhase = 0;
        }
    }

    /**
     * Card list used by the menu's two lists and by dialog. It builds the list from textTable
     * flags, slides between cards, and handles keys 1, 2, 16, 32 and 131072.
     */
    private void drawSaveScreen(Graphics g) {
        if (state != 2) {
            // Outside dialog the list kind follows the state: state 5 lists selected entries and
            // state 8 unlocked ones.
            this.listKind = state == 5 ? (byte) 0 : (byte) 1;
        }
        switch (this.boxMode) {
            case 0:
                Font font = g.getFont();
                this.windowX = 0;
                this.windowY = 53;
                this.windowW = 240;
                this.windowH = 101;
                this.windowLineH = font.getHeight();
                this.iconWidth = 46;
                this.iconHeight = 46;
                this.windowIconY = 31;
                this.windowPadX = 8;
                this.slideStep = 0;
                // The text starts after the icon and two paddings, at x 62, and is 240 - 24 - 46 =
                // 170 pixels wide.
                this.windowTextX = this.windowX + (this.windowPadX << 1) + this.iconWidth;
                this.windowTextY = this.windowY + this.windowIconY;
                this.windowTextWidth = this.windowW - this.windowPadX * 3 - this.iconWidth;
                this.choiceSlots = new int[3][2];
                resetChoiceSlots();
                switch (this.listKind) {
                    case 0:
                        int listCount = 0;
                        // Collects the indexes of selected entries into listA, padded with -1.
                        // listIndexA is set to the position of textTable's selected index and
                        // keeps its old value when that index is not in the list.
                        int[] textTempA = new int[LevelTable.selectedFlags.length];
                        for (int i = 0; i < LevelTable.selectedFlags.length; i++) {
                            if (LevelTable.selectedFlags[i]) {
                                if (i == textTable.getSelectedIndex()) {
                                    this.listIndexA = listCount;
                                }
                                textTempA[listCount] = i;
                                listCount++;
                            }
                        }
                        int[] listTempA = new int[listCount];
                        for (int i2 = 0; i2 < listCount; i2++) {
                            listTempA[i2] = textTempA[i2];
                        }
                        for (int i3 = 0; i3 < this.listA.length; i3++) {
                            if (i3 < listTempA.length) {
                                this.listA[i3] = listTempA[i3];
                            } else {
                                this.listA[i3] = -1;
                            }
                        }
                        this.listLengthA = listTempA.length;
                        drawSaveList(font);
                        break;
                    case 1:
                        int listCount2 = 0;
                        // Only the first 3 unlocked entries fit in listB, and the cursor starts at
                        // 0.
                        int[] listTempB = new int[LevelTable.unlockedFlags.length];
                        for (int i4 = 0; i4 < LevelTable.unlockedFlags.length; i4++) {
                            if (LevelTable.unlockedFlags[i4]) {
                                listTempB[listCount2] = i4;
                                listCount2++;
                            }
                        }
                        int[] textTempB = new int[listCount2];
                        for (int i5 = 0; i5 < listCount2; i5++) {
                            textTempB[i5] = listTempB[i5];
                        }
                        for (int i6 = 0; i6 < 3; i6++) {
                            if (i6 < textTempB.length) {
                                this.listB[i6] = textTempB[i6];
                            } else {
                                this.listB[i6] = -1;
                            }
                        }
                        this.listIndexB = 0;
                        drawSaveListB(font);
                        break;
                    default:
                        break;
                }
                resetTimers();
                // Mode 4 draws once and then idles in mode 1.
                this.boxMode = 4;
                break;
            case 1:
                drawStatusBar(g);
                break;
            case 3:
                // Mode 3 moves the cursor one step, with wrapping, and loads that card. boxMode is
                // still 3 during the load, which makes the list loaders fill the incoming card's
                // fields before the slide.
                if (this.scrollBack) {
                    switch (this.listKind) {
                        case 0:
                            this.listIndexA = wrapIndex(this.listIndexA - 1);
                            drawSaveList(g.getFont());
                            break;
                        case 1:
                            this.listIndexB = wrapItemIndex(this.listIndexB - 1);
                            drawSaveListB(g.getFont());
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (this.listKind) {
                        case 0:
                            this.listIndexA = wrapIndex(this.listIndexA + 1);
                            drawSaveList(g.getFont());
                            break;
                        case 1:
                            this.listIndexB = wrapItemIndex(this.listIndexB + 1);
                            drawSaveListB(g.getFont());
                            break;
                        default:
                            break;
                    }
                }
                this.boxMode = 2;
                // falls through to the slide step
            case 2:
                // The slide runs four frames of 50 pixels each. At the end the offset is reset and
                // the card under the cursor is reloaded into the current fields.
                this.transitTicks--;
                drawStatusBar(g);
                if (this.transitTicks == 0) {
                    this.scrollOffset = 0;
                    this.slideStep = 0;
                    this.boxMode = 1;
                    resetChoiceSlots();
                    switch (this.listKind) {
                        case 0:
                            drawSaveList(g.getFont());
                            break;
                        case 1:
                            drawSaveListB(g.getFont());
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 4:
                drawStatusBar(g);
                this.boxMode = 1;
                break;
            default:
                break;
        }
        switch (this.engine.gc.getKey()) {
            case 1:
                // Key 1 scrolls to the next card and key 2 to the previous one, only when the list
                // is idle and a card exists there.
                if (this.boxMode == 1) {
                    if (this.listKind == 0 && this.listA[wrapIndex(this.listIndexA + 1)] >= 0) {
                        beginScrollUp();
                        this.boxMode = 3;
                        break;
                    }
                    if (this.listKind == 1 && wrapItemIndex(this.listIndexB + 1) >= 0) {
                        beginScrollUp();
                        this.boxMode = 3;
                    }
                }
                break;
            case 2:
                if (this.boxMode == 1) {
                    if (this.listKind == 0 && this.listA[wrapIndex(this.listIndexA - 1)] >= 0) {
                        beginScrollDown();
                        this.boxMode = 3;
                        break;
                    }
                    if (this.listKind == 1 && wrapItemIndex(this.listIndexB - 1) >= 0) {
                        beginScrollDown();
                        this.boxMode = 3;
                    }
                }
                break;
            case 16:
                // In dialog, key 16 presents the card. A match with checkId goes to the success
                // target, and anything else goes to the failure target with a pending return. In a
                // backdrop scene on slots 20 and 24, a match counts toward a bonus life, while a
                // miss costs a life and starts the bars.
                if (state == 2 && !this.pendingBack && this.boxMode == 1) {
                    this.curtainOpen = false;
                    this.slideState = 3;
                    int chosen;
                    if (this.listKind == 0) {
                        chosen = this.listA[wrapIndex(this.listIndexA)];
                        if (chosen != -1 && chosen == this.checkId && LevelTable.selectedFlags[chosen]) {
                            enterStageAt(-1, this.checkStage, this.checkEntry);
                            this.boxMode = 0;
                            if (this.showBackdrop && (GameScreen.getSlot() == 20 || GameScreen.getSlot() == 24)) {
                                handleKey('+');
                            }
                            this.pendingJump = false;
                        } else {
                            enterStageAt(-1, this.failStage, this.failEntry);
                            if (this.showBackdrop && (GameScreen.getSlot() == 20 || GameScreen.getSlot() == 24)) {
                                handleKey('-');
                                initBarSwing();
                                this.barsVisible = true;
                            }
                            this.boxMode = 0;
                            this.pendingJump = true;
                        }
                    } else {
                        chosen = this.listB[wrapItemIndex(this.listIndexB)];
                        if (chosen != -1 && chosen == this.checkId && LevelTable.unlockedFlags[chosen]) {
                            enterStageAt(-1, this.checkStage, this.checkEntry);
                            this.boxMode = 0;
                            this.pendingJump = false;
                        } else {
                            enterStageAt(-1, this.failStage, this.failEntry);
                            this.pendingJump = true;
                        }
                    }
                    this.dialogPhase = 0;
                }
                break;
            case 32:
                // Key 32 leaves the menu's lists for play. In dialog it closes a list opened by
                // point code 1 and resumes the dialog, finishing it if no lines remain.
                if (state == 5 || state == 8) {
                    state = 0;
                    this.boxMode = 0;
                }
                if (state == 2 && !currentChoice.hasBox() && this.pendingBack) {
                    this.dialogPhase = 1;
                    if (choiceIndex >= this.choiceCount) {
                        finishDialog();
                    }
                    this.boxMode = 0;
                    this.pendingBack = false;
                }
                break;
            // Key 131072 goes back from the menu's lists to the menu.
            case 131072:
                if (state != 5 && state != 8) {
                    break;
                }
                state = 7;
                this.boxMode = 0;
                break;
            default:
                break;
        }
        // Keys are cleared every frame, so any key not handled above is dropped.
        this.engine.gc.clearKey();
        this.engine.gc.resetInput();
    }

    /**
     * Draws the card strip and its borders, then advances the slide. The current card is drawn at
     * scrollOffset and the incoming one 240 pixels toward the side it comes from, followed by the
     * side arrows and a bottom frame.
     */
    private void drawStatusBar(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(9779787);
        g.fillRect(0, this.windowY + 1, 240, this.windowH);
        g.setClip(0, 0, 240, 320);
        g.setColor(6828032);
        g.drawLine(hudSheet.getFrameX(1), (this.windowY + 1) + 0, 240 - hudSheet.getFrameX(2), (this.windowY + 1) + 0);
        g.setColor(16637318);
        g.drawLine(hudSheet.getFrameX(1), (this.windowY + 1) + 1, 240 - hudSheet.getFrameX(2), (this.windowY + 1) + 1);
        g.setColor(16756550);
        g.drawLine(hudSheet.getFrameX(1), (this.windowY + 1) + 2, 240 - hudSheet.getFrameX(2), (this.windowY + 1) + 2);
        g.setColor(16756550);
        g.drawLine(hudSheet.getFrameX(1), (this.windowY + 1) + 3, 240 - hudSheet.getFrameX(2), (this.windowY + 1) + 3);
        g.setColor(6828032);
        g.drawLine(hudSheet.getFrameX(1), (this.windowY + 1) + 4, 240 - hudSheet.getFrameX(2), (this.windowY + 1) + 4);
        g.setColor(6827520);
        g.drawLine(0, this.windowY + this.windowH, 240, this.windowY + this.windowH);
        g.setColor(16691016);
        g.drawLine(0, (this.windowY + this.windowH) + 1, 240, (this.windowY + this.windowH) + 1);
        g.setColor(6958336);
        g.drawLine(0, (this.windowY + this.windowH) + 2, 240, (this.windowY + this.windowH) + 2);
        g.setColor(16767882);
        g.drawLine(0, (this.windowY + this.windowH) + 3, 240, (this.windowY + this.windowH) + 3);
        g.setColor(16756296);
        g.drawLine(0, (this.windowY + this.windowH) + 4, 240, (this.windowY + this.windowH) + 4);
        g.setColor(16756296);
        g.drawLine(0, (this.windowY + this.windowH) + 4, 240, (this.windowY + this.windowH) + 4);
        g.setColor(7025929);
        g.drawLine(0, (this.windowY + this.windowH) + 5, 240, (this.windowY + this.windowH) + 5);
        // scrollOffset grows by slideStep each frame; slideStep is 0 while idle.
        this.scrollOffset += this.slideStep;
        if (this.boxMode == 4 || this.boxMode == 1 || this.boxMode == 2) {
            switch (this.listKind) {
                case 0:
                    drawSaveCell(g, this.windowX + this.scrollOffset, this.numberA);
                    if (this.labelA != null) {
                        GameUtil.drawOutlinedText(g, this.labelA, (this.windowX + 120) + this.scrollOffset, this.windowTextY - 2, 4558080, 14745480, 33);
                    }
                    if (this.descLines != null) {
                        for (int i = 0; i < this.descLines.length; i++) {
                            GameUtil.drawOutlinedText(g, this.descLines[i], this.windowTextX + this.scrollOffset, this.windowTextY + (i * (this.windowLineH + 1)), 8912896, 16769824, 20);
                        }
                    }
                    // Stepping back slides the cards left, so the incoming card starts 240 pixels
                    // to the right; stepping forward, it starts 240 pixels to the left.
                    if (this.scrollBack) {
                        drawSaveCell(g, (this.windowX + this.scrollOffset) + 240, this.numberB);
                        if (this.labelB != null) {
                            GameUtil.drawOutlinedText(g, this.labelB, ((this.windowX + 120) + this.scrollOffset) + 240, this.windowTextY - 2, 4558080, 14745480, 33);
                        }
                        if (this.descLinesB != null) {
                            for (int i2 = 0; i2 < this.descLinesB.length; i2++) {
                                GameUtil.drawOutlinedText(g, this.descLinesB[i2], (this.windowTextX + this.scrollOffset) + 240, this.windowTextY + (i2 * (this.windowLineH + 1)), 8912896, 16769824, 20);
                            }
                        }
                    } else {
                        drawSaveCell(g, (this.windowX + this.scrollOffset) - 240, this.numberB);
                        if (this.labelB != null) {
                            GameUtil.drawOutlinedText(g, this.labelB, ((this.windowX + 120) + this.scrollOffset) - 240, this.windowTextY - 2, 4558080, 14745480, 33);
                        }
                        if (this.descLinesB != null) {
                            for (int i3 = 0; i3 < this.descLinesB.length; i3++) {
                                GameUtil.drawOutlinedText(g, this.descLinesB[i3], (this.windowTextX + this.scrollOffset) - 240, this.windowTextY + (i3 * (this.windowLineH + 1)), 8912896, 16769824, 20);
                            }
                        }
                    }
                    break;
                case 1:
                    drawSaveCell(g, this.windowX + this.scrollOffset, this.numberAlt);
                    if (this.labelAlt != null) {
                        GameUtil.drawOutlinedText(g, this.labelAlt, (this.windowX + 120) + this.scrollOffset, this.windowTextY - 2, 4558080, 14745480, 33);
                    }
                    if (this.descLinesAlt != null) {
                        for (int i4 = 0; i4 < this.descLinesAlt.length; i4++) {
                            GameUtil.drawOutlinedText(g, this.descLinesAlt[i4], this.windowTextX + this.scrollOffset, this.windowTextY + (i4 * (this.windowLineH + 1)), 8912896, 16769824, 20);
                        }
                    }
                    if (this.scrollBack) {
                        drawSaveCell(g, (this.windowX + this.scrollOffset) + 240, this.numberAlt2);
                        if (this.label2 != null) {
                            GameUtil.drawOutlinedText(g, this.label2, ((this.windowX + 120) + this.scrollOffset) + 240, this.windowTextY - 2, 4558080, 14745480, 33);
                        }
                        if (this.descLines2 != null) {
                            for (int i5 = 0; i5 < this.descLines2.length; i5++) {
                                GameUtil.drawOutlinedText(g, this.descLines2[i5], (this.windowTextX + this.scrollOffset) + 240, this.windowTextY + (i5 * (this.windowLineH + 1)), 8912896, 16769824, 20);
                            }
                        }
                    } else {
                        drawSaveCell(g, (this.windowX + this.scrollOffset) - 240, this.numberAlt2);
                        if (this.label2 != null) {
                            GameUtil.drawOutlinedText(g, this.label2, ((this.windowX + 120) + this.scrollOffset) - 240, this.windowTextY - 2, 4558080, 14745480, 33);
                        }
                        if (this.descLines2 != null) {
                            for (int i6 = 0; i6 < this.descLines2.length; i6++) {
                                GameUtil.drawOutlinedText(g, this.descLines2[i6], (this.windowTextX + this.scrollOffset) - 240, this.windowTextY + (i6 * (this.windowLineH + 1)), 8912896, 16769824, 20);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        hudSheet.draw(g, 0, this.windowY, 1);
        hudSheet.draw(g, 240 - hudSheet.getFrameX(2), this.windowY, 2);
        hudSheet.draw(g, (240 - hudSheet.getFrameX(0)) / 2, (this.windowY + this.windowH) - 3, 0);
        hudSheet.draw(g, 6 - this.blinkOffset, this.windowY + 4, 12);
        hudSheet.draw(g, 227 + this.blinkOffset, this.windowY + 4, 13);
        g.setClip(0, 0, 240, 320);
        if ((state == 2 && !this.pendingBack) || (state != 5 && state != 8 && (state != 2 || currentChoice.hasBox()))) {
            hudSheet.draw(g, (240 - hudSheet.getFrameX(24)) / 2, ((this.windowY + this.windowH) - 3) + 7, 24);
        } else {
            hudSheet.draw(g, (240 - hudSheet.getFrameX(23)) / 2, ((this.windowY + this.windowH) - 3) + 7, 23);
        }
        // The arrows sit 4 pixels further out on counter values 7 to 11 of every 12 frames.
        this.blinkCounter++;
        if (this.blinkCounter % 12 > 6) {
            this.blinkOffset = 4;
        } else {
            this.blinkOffset = 0;
        }
        if (this.blinkCounter >= 12) {
            this.blinkCounter = 0;
        }
    }

    /**
     * Draws one 46-pixel icon frame at x plus the padding, and skips it when it lies wholly off
     * screen. The 36-pixel icon comes from tipSheet for unlocked entries and from iconSheet for
     * selected ones, followed by three-tone borders and corner frames 14 to 17.
     */
    private void drawSaveCell(Graphics g, int x, int frame) {
        int startX = x + this.windowPadX;
        int startY = this.windowY + this.windowIconY;
        if (startX + this.iconWidth > 0 && startX < 240) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(startX + 5, startY + 5, 36, 36);
            if (this.listKind == 1) {
                tipSheet.draw(g, startX + 5, startY + 5, frame);
            } else {
                iconSheet.draw(g, startX + 5, startY + 5, frame);
            }
            g.setClip(0, 0, 240, 320);
            g.setColor(7025675);
            g.drawLine(startX, startY + hudSheet.getFrameY(15), startX, (startY + this.iconHeight) - hudSheet.getFrameY(15));
            g.drawLine(startX + 2, startY + hudSheet.getFrameY(15), startX + 2, (startY + this.iconHeight) - hudSheet.getFrameY(15));
            g.drawLine(startX + 4, startY + hudSheet.getFrameY(15), startX + 4, (startY + this.iconHeight) - hudSheet.getFrameY(15));
            g.setColor(15231797);
            g.drawLine(startX + 1, startY + hudSheet.getFrameY(15), startX + 1, (startY + this.iconHeight) - hudSheet.getFrameY(15));
            g.setColor(16768136);
            g.drawLine(startX + 3, startY + hudSheet.getFrameY(15), startX + 3, (startY + this.iconHeight) - hudSheet.getFrameY(15));
            g.setColor(7025675);
            g.drawLine(startX - 1 + this.iconWidth, startY + hudSheet.getFrameY(15), startX - 1 + this.iconWidth, (startY + this.iconHeight) - hudSheet.getFrameY(15));
            g.drawLine(startX - 1 + this.iconWidth - 2, startY + hudSheet.getFrameY(15), startX - 1 + this.iconWidth - 2, (startY + this.iconHeight) - hudSheet.getFrameY(15));
            g.drawLine(startX - 1 + this.iconWidth - 4, startY + hudSheet.getFrameY(15), startX - 1 + this.iconWidth - 4, (startY + this.iconHeight) - hudSheet.getFrameY(15));
            g.setColor(15231797);
            g.drawLine(startX - 1 + this.iconWidth - 1, startY + hudSheet.getFrameY(15), startX - 1 + this.iconWidth - 1, (startY + this.iconHeight) - hudSheet.getFrameY(15));
            g.setColor(16768136);
            g.drawLine(startX - 1 + this.iconWidth - 3, startY + hudSheet.getFrameY(15), startX - 1 + this.iconWidth - 3, (startY + this.iconHeight) - hudSheet.getFrameY(15));
            g.setColor(7025675);
            g.drawLine(startX + hudSheet.getFrameX(15), startY, (startX + this.iconWidth) - hudSheet.getFrameX(15), startY);
            g.drawLine(startX + hudSheet.getFrameX(15), startY + 2, (startX + this.iconWidth) - hudSheet.getFrameX(15), startY + 2);
            g.drawLine(startX + hudSheet.getFrameX(15), startY + 4, (startX + this.iconWidth) - hudSheet.getFrameX(15), startY + 4);
            g.setColor(15231797);
            g.drawLine(startX + hudSheet.getFrameX(15), startY + 1, (startX + this.iconWidth) - hudSheet.getFrameX(15), startY + 1);
            g.setColor(16768136);
            g.drawLine(startX + hudSheet.getFrameX(15), startY + 3, (startX + this.iconWidth) - hudSheet.getFrameX(15), startY + 3);
            g.setColor(7025675);
            g.drawLine(startX + hudSheet.getFrameX(15), (startY + this.iconHeight) - 1, (startX + this.iconWidth) - hudSheet.getFrameX(15), (startY + this.iconHeight) - 1);
            g.drawLine(startX + hudSheet.getFrameX(15), ((startY + this.iconHeight) - 1) - 2, (startX + this.iconWidth) - hudSheet.getFrameX(15), ((startY + this.iconHeight) - 1) - 2);
            g.drawLine(startX + hudSheet.getFrameX(15), ((startY + this.iconHeight) - 1) - 4, (startX + this.iconWidth) - hudSheet.getFrameX(15), ((startY + this.iconHeight) - 1) - 4);
            g.setColor(15231797);
            g.drawLine(startX + hudSheet.getFrameX(15), ((startY + this.iconHeight) - 1) - 1, (startX + this.iconWidth) - hudSheet.getFrameX(15), ((startY + this.iconHeight) - 1) - 1);
            g.setColor(16768136);
            g.drawLine(startX + hudSheet.getFrameX(15), ((startY + this.iconHeight) - 1) - 3, (startX + this.iconWidth) - hudSheet.getFrameX(15), ((startY + this.iconHeight) - 1) - 3);
            hudSheet.draw(g, startX, startY, 14);
            hudSheet.draw(g, (startX + this.iconWidth) - hudSheet.getFrameX(15), startY, 15);
            hudSheet.draw(g, startX, (startY + this.iconHeight) - hudSheet.getFrameY(16), 16);
            hudSheet.draw(g, (startX + this.iconWidth) - hudSheet.getFrameX(17), (startY + this.iconHeight) - hudSheet.getFrameY(17), 17);
            g.setClip(0, 0, 240, 320);
        }
    }

    private void resetChoiceSlot(int id, int slot) {
        this.choiceSlots[slot][0] = 0;
    }

    /**
     * Starts a slide to the left, four frames of 50 pixels, as a step back.
     */
    private void beginScrollDown() {
        this.slideStep = -50;
        this.transitTicks = 4;
        this.scrollBack = true;
    }

    /**
     * Starts a slide to the right, four frames of 50 pixels, as a step forward.
     */
    private void beginScrollUp() {
        this.slideStep = 50;
        this.transitTicks = 4;
        this.scrollBack = false;
    }

    private void resetChoiceSlots() {
        resetChoiceSlot(0, 0);
        resetChoiceSlot(0, 1);
        resetChoiceSlot(0, 2);
    }

    /**
     * Loads the previous, current and next entry numbers into choiceSlots, and the current card's
     * label, number and wrapped text. In boxMode 3 these go to the incoming card's fields, and an
     * empty current slot clears the current card.
     */
    private void drawSaveList(Font font) {
        this.choiceSlots[0][1] = this.listA[wrapIndex(this.listIndexA - 1)];
        this.choiceSlots[1][1] = this.listA[wrapIndex(this.listIndexA)];
        this.choiceSlots[2][1] = this.listA[wrapIndex(this.listIndexA + 1)];
        if (this.choiceSlots[1][1] >= 0) {
            if (this.boxMode != 3) {
                this.labelA = textTable.getPrimaryLabel(this.choiceSlots[1][1]);
                this.numberA = textTable.getPrimaryNumber(this.choiceSlots[1][1]);
                this.descLines = wrapText(textTable.getPrimaryText(this.choiceSlots[1][1]), font, this.windowTextWidth - 10);
            } else if (this.boxMode == 3) {
                this.labelB = textTable.getPrimaryLabel(this.choiceSlots[1][1]);
                this.numberB = textTable.getPrimaryNumber(this.choiceSlots[1][1]);
                this.descLinesB = wrapText(textTable.getPrimaryText(this.choiceSlots[1][1]), font, this.windowTextWidth - 10);
            }
        } else {
            this.labelA = null;
            this.descLines = null;
        }
    }

    /**
     * Wraps one step past either end of the filled part of listA. With 4 entries, -1 gives 3 and 4
     * gives 0; with an empty list, both -1 and 0 give 0.
     */
    private int wrapIndex(int index) {
        if (index < 0) {
            return this.listLengthA > 0 ? this.listLengthA + index : 0;
        }
        return index >= this.listLengthA ? index - this.listLengthA : index;
    }

    /**
     * Same as drawSaveList, but for unlocked entries, reading the secondary label, number and
     * text.
     */
    private void drawSaveListB(Font font) {
        this.choiceSlots[0][1] = this.listB[wrapItemIndex(this.listIndexB - 1)];
        this.choiceSlots[1][1] = this.listB[wrapItemIndex(this.listIndexB)];
        this.choiceSlots[2][1] = this.listB[wrapItemIndex(this.listIndexB + 1)];
        if (this.choiceSlots[1][1] >= 0) {
            if (this.boxMode != 3) {
                this.labelAlt = textTable.getSecondaryLabel(this.choiceSlots[1][1]);
                this.numberAlt = textTable.getSecondaryNumber(this.choiceSlots[1][1]);
                this.descLinesAlt = wrapText(textTable.getSecondaryText(this.choiceSlots[1][1]), font, this.windowTextWidth - 10);
            } else if (this.boxMode == 3) {
                this.label2 = textTable.getSecondaryLabel(this.choiceSlots[1][1]);
                this.numberAlt2 = textTable.getSecondaryNumber(this.choiceSlots[1][1]);
                this.descLines2 = wrapText(textTable.getSecondaryText(this.choiceSlots[1][1]), font, this.windowTextWidth - 10);
            }
        } else {
            this.labelAlt = null;
            this.descLinesAlt = null;
        }
    }

    /**
     * Wraps over all three listB slots whatever they hold: -1 gives 2 and 3 gives 0.
     */
    private int wrapItemIndex(int index) {
        if (index < 0) {
            return this.listB.length + index;
        }
        return index >= this.listB.length ? index - this.listB.length : index;
    }

    /**
     * Builds the level after loading. It clears the slot tables, frees pooled sprites, spawns
     * spawnList and the sprites of the camera's first cell, and sets state 10. A new game then
     * stores the default lives. A continued game restores lives and selected flags and, when a
     * save exists, fired triggers, removed and placed sprites, player and partner positions and
     * per-save extras, then re-centers the camera and spawns what is missing.
     */
    public final void initLevel() {
        int i;
        for (i = 0; i < openedGates.length; i++) {
            openedGates[i] = 0;
        }
        // Every pooled sprite becomes free, and sprites is cleared below, so nothing from the
        // previous level stays attached.
        for (i = 0; i < classPools.length; i++) {
            for (int j = 0; classPools[i] != null && j < classPools[i].length; j++) {
                classPools[i][j].active = false;
            }
        }
        for (i = 0; i < slotBlocked.length; i++) {
            slotBlocked[i] = false;
        }
        for (i = 0; i < actorActive.length; i++) {
            actorActive[i] = false;
        }
        for (i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        for (i = 0; i < sortedSprites.length; i++) {
            sortedSprites[i] = null;
        }
        for (byte b : spawnList) {
            spawnSprite(-1, b);
        }
        GameCanvas canvas = this.engine.getEngine();
        canvas.resetScroll(this.player, this.camera.getPixelWidth(), this.camera.getPixelHeight());
        int currentCellX = canvas.scrollX >> 10;
        int currentCellY = canvas.scrollY >> 10;
        this.camera.setViewport(currentCellX, currentCellY);
        this.camera.invalidateCache();
        // Same row-major cell index as in updateCell.
        this.currentCell = (currentCellY / this.tileHeight) * (this.camera.getPixelWidth() / this.tileWidth) + currentCellX / this.tileWidth;
        for (i = 0; cellEvents[currentCell] != null && i < cellEvents[currentCell].length; i++) {
            spawnSprite(-1, cellEvents[currentCell][i]);
        }
        state = 10;
        GameUtil.resetText();
        // saveState 0 is a fresh start and becomes 2; 1 or 2 means a restore and becomes 3.
        if (GameScreen.saveState == 0) {
            GameScreen.saveState = 2;
            lives = 2;
            this.hitCount = 0;
            resetTables();
            this.engine.rs.setValue(3, 1, lives);
            this.engine.rs.save();
        } else if (GameScreen.saveState == 1 || GameScreen.saveState == 2) {
            GameScreen.saveState = 3;
            lives = this.engine.rs.getValue(3, 1);
            LevelTable.selectedFlags = this.engine.rs.getFlags();
            if (this.engine.stateHandler.hasSave()) {
                for (i = 0; i < activeSlots.length; i++) {
                    activeSlots[i] = GameSave.getActiveSlots()[i];
                    if (activeSlots[i] != -1) {
                        actorActive[activeSlots[i]] = true;
                    }
                }
                for (i = 0; i < spawnSlots.length; i++) {
                    spawnSlots[i] = GameSave.getSpawnSlots()[i];
                    // Removed sprites are removed again; entries of -1 and 0 are skipped.
                    if (spawnSlots[i] != -1 && spawnSlots[i] != 0) {
                        freeSprite(spawnSlots[i]);
                        spriteCount--;
                    }
                }
                for (i = 0; i < tileSlots.length; i++) {
                    tileSlots[i][0] = GameSave.getTileSlots()[i][0];
                    tileSlots[i][1] = GameSave.getTileSlots()[i][1];
                    tileSlots[i][2] = GameSave.getTileSlots()[i][2];
                    // Placed sprites come back at their grid position times 8.
                    if (tileSlots[i][0] != -1 && tileSlots[i][0] != 0) {
                        placeSprite(tileSlots[i][0], tileSlots[i][1] << 3, tileSlots[i][2] << 3, 0);
                    }
                }
                this.player.worldX = this.engine.stateHandler.getPlayerX() << 10;
                this.player.worldY = this.engine.stateHandler.getPlayerY() << 10;
                // A stored direction of 20 applies a fixed flags value instead of the stored one.
                if (this.engine.stateHandler.getPlayerDir() != 20) {
                    this.player.applyFlags(this.engine.stateHandler.getPlayerDir());
                } else {
                    this.player.applyFlags(-2147483647);
                }
                i = 0;
                // Only the first sprite of type 1 gets the partner's position.
                while (i < sprites.length) {
                    if (sprites[i] == null || sprites[i].typeId != 1) {
                        i++;
                        continue;
                    }
                    sprites[i].worldX = this.engine.stateHandler.getPartnerX() << 10;
                    sprites[i].worldY = this.engine.stateHandler.getPartnerY() << 10;
                    if (this.engine.stateHandler.getPartnerDir() != 20) {
                        sprites[i].applyFlags(this.engine.stateHandler.getPartnerDir());
                    } else {
                        sprites[i].applyFlags(-2147483647);
                    }
                    break;
                }
                // Some save numbers also restore the gates and reset every type-19 Gate; save 11
                // restores the sound and focus state.
                switch (GameScreen.save) {
                    case 7:
                    case 13:
                    case 17:
                    case 18:
                    case 22:
                    case 23:
                        for (i = 0; i < openedGates.length; i++) {
                            openedGates[i] = GameSave.getFlags()[i];
                        }
                        for (i = 0; i < sprites.length; i++) {
                            if (sprites[i] != null && sprites[i].typeId == 19) {
                                ((Gate) sprites[i]).resetAction();
                            }
                        }
                        break;
                    case 11:
                        this.stopSoundPending = this.engine.stateHandler.isSoundStopped();
                        this.focusType = this.engine.stateHandler.getFocusType();
                        for (i = 0; i < sprites.length; i++) {
                            if (sprites[i] != null && sprites[i].typeId == this.focusType) {
                                if (sprites[i].frameFlags != -2147483647) {
                                    sprites[i].applyFlags(-2147483647);
                                }
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                if (this.engine.stateHandler.isEffectOn()) {
                    triggerSprite(1);
                } else {
                    releaseSprite(1);
                }
                GameCanvas restored = this.engine.getEngine();
                restored.resetScroll(this.player, this.camera.getPixelWidth(), this.camera.getPixelHeight());
                int cellX = canvas.scrollX >> 10;
                int cellY = canvas.scrollY >> 10;
                this.camera.setViewport(currentCellX, currentCellY);
                this.camera.invalidateCache();
                currentCell = (cellY / this.tileHeight) * (this.camera.getPixelWidth() / this.tileWidth) + cellX / this.tileWidth;
                for (i = 0; cellEvents[currentCell] != null && i < cellEvents[currentCell].length; i++) {
                    // Sprites already spawned above are kept, and only the missing ones of the
                    // restored cell are spawned.
                    if (sprites[cellEvents[currentCell][i]] == null) {
                        spawnSprite(-1, cellEvents[currentCell][i]);
                    }
                }
            }
        }
        // Menu layout: the bar starts 23 pixels left of where the first label's centered text
        // begins.
        this.menuY = this.menuTop + 24;
        this.menuX = 120 - this.engine.getEngine().font.stringWidth(this.menuLabels[0]) / 2 - 23;
        this.menuItemHeight = hudSheet.getFrameY(37);
        this.menuSpacing = 5;
        this.menuTextWidth = this.engine.getEngine().font.stringWidth(this.menuLabels[0]);
        this.menuChosen = false;
        this.menuIndex = 0;
    }

    /**
     * Takes the first inactive object from the type's pool and attaches it to a slot. It returns
     * null if the pool is used up, no dynamic slot is free, or the static slot is blocked. With a
     * negative layer, the first free slot from firstDynamicSlot is used and the sprite is placed
     * at 0, 0 for the caller to move; otherwise the static slot gets it and loads its record from
     * actorTypes. A negative typeId reads the type from actorTypes[layer][0], so it needs a static
     * layer.
     */
    private Sprite spawnSprite(int typeId, int layer) {
        int i;
        Sprite creature = null;
        if (typeId < 0) {
            typeId = actorTypes[layer][0];
        }
        for (i = 0; i < classPools[typeId].length; i++) {
            creature = classPools[typeId][i];
            if (!creature.active) {
                break;
            }
        }
        if (i >= classPools[typeId].length) {
            return null;
        }
        if (layer < 0) {
            for (int j = firstDynamicSlot; j < sprites.length; j++) {
                if (sprites[j] == null) {
                    sprites[j] = creature.attach(this, j);
                    sprites[j].placeAt(0, 0, 0);
                    return creature;
                }
            }
            return null;
        } else if (slotBlocked[layer]) {
            return null;
        } else {
            sprites[layer] = creature.attach(this, layer);
            sprites[layer].load(actorTypes[layer]);
            return creature;
        }
    }

    /**
     * Frees the slot and returns its object to the pool. Unlike freeSprite, it leaves the slot
     * able to be spawned again.
     */
    public final void removeSprite(int layer) {
        if (sprites[layer] != null) {
            sprites[layer].active = false;
            sprites[layer] = null;
        }
    }

    /**
     * Used by flag 0 and by the restore in initLevel for removals that are meant to last.
     * spawnSlots records the slot so the removal survives a save.
     */
    private void freeSprite(int layer) {
        if (sprites[layer] != null) {
            sprites[layer].active = false;
            // static slots stay removed for the rest of the level
            if (sprites[layer].layer < firstDynamicSlot) {
                slotBlocked[layer] = true;
            }
            sprites[layer] = null;
        }
    }

    /**
     * Spawns a sprite of the type in a dynamic slot at a pixel position. If the pool or the
     * dynamic slots are full, nothing is placed; an exception from placeAt is printed.
     */
    private void placeSprite(int typeId, int p, int q, int depth) {
        Sprite creature = spawnSprite(typeId, -1);
        try {
            if (creature != null) {
                creature.placeAt(0, p << 10, q << 10);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("dynamicCreat is wrong!!");
        }
    }

    public final void setMenu(Hero menu) {
        this.menu = menu;
    }

    /**
     * Drops level data for collection: camera buffers, sprite arrays, the pools that SpriteSheet
     * does not report locked, cell and actor tables, and the cached archive. Pools kept here are
     * reused by loadSpriteClasses, which skips pools that already exist.
     */
    public final void release() {
        this.camera.freeBuffers();
        this.camera = null;
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        sprites = null;
        for (int i2 = 0; i2 < sortedSprites.length; i2++) {
            sortedSprites[i2] = null;
        }
        sortedSprites = null;
        for (int i3 = 0; i3 < classPools.length; i3++) {
            if (!SpriteSheet.isSlotLocked(i3, 1) && classPools[i3] != null) {
                for (int j = 0; j < classPools[i3].length; j++) {
                    classPools[i3][j] = null;
                }
                classPools[i3] = null;
            }
        }
        for (int i4 = 0; i4 < cellSprites.length; i4++) {
            cellSprites[i4] = null;
        }
        cellSprites = null;
        for (int i5 = 0; i5 < cellEvents.length; i5++) {
            cellEvents[i5] = null;
        }
        cellEvents = null;
        for (int i6 = 0; i6 < actorTypes.length; i6++) {
            actorTypes[i6] = null;
        }
        actorTypes = null;
        for (int i7 = 0; i7 < actorData.length; i7++) {
            actorData[i7] = null;
        }
        actorData = null;
        actorActive = null;
        slotBlocked = null;
        spawnList = null;
        if (stageArchive != null) {
            stageArchive = null;
            currentEntry = null;
            currentChoice = null;
            stageScript = null;
        }
        System.gc();
    }

    /**
     * Creates count sprites of the class chosen by slot: 0 Hero, 1 to 9 Creature, 10 to 14 and 17
     * to 22 Gate, 23 OscillatingPlatform, and any other slot plain Sprite, each built with that
     * slot's sheet. It does nothing if the pool exists, so a kept pool keeps its first size.
     * loadStageBin loads the sheet before calling it.
     */
    private static void loadSpriteClasses(int slot, int count) {
        if (classPools[slot] != null) {
            return;
        }
        classPools[slot] = new Sprite[count];
        for (int i = 0; i < count; i++) {
            SpriteSheet slotData = SpriteSheet.getSlot(slot);
            Sprite sprite;
            switch (slot) {
                case 0:
                    sprite = new Hero(slot, slotData);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    sprite = new Creature(slot, slotData);
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                    sprite = new Gate(slot, slotData);
                    break;
                case 23:
                    sprite = new OscillatingPlatform(slot, slotData);
                    break;
                default:
                    sprite = new Sprite(slot, slotData);
                    break;
            }
            classPools[slot][i] = sprite;
        }
    }

    /**
     * Loads shared assets one step per call for actions 0 to 4; only action 4 returns true, once
     * the last step is done. Actions 1 and 2 keep the HUD sheets, effect sheet, catalog and text
     * table in static fields.
     */
    public static boolean loadResources(int action) throws IOException {
        StringBuffer buffer;
        int index;
        switch (action) {
            case 0:
                SpriteSheet.load(0, 1);
                SpriteSheet.load(1, 2);
                SpriteSheet.load(12, 1);
                SpriteSheet.load(15, 1);
                break;
            case 1:
                SpriteSheet.load(13, 1);
                loadSpriteClasses(0, 1);
                effectSheet = SpriteSheet.load(10, 1);
                hudSheet = FrameSheet.load(16, 1);
                tipSheet = FrameSheet.load(18, 1);
                iconSheet = FrameSheet.load(15, 1);
                break;
            case 2:
                if (textTable == null) {
                    textTable = new LevelTable();
                }
                if (GameScreen.saves == null) {
                    GameScreen.saves = Catalog.load("/res/r.bin", 0);
                }
                System.gc();
                break;
            case 3:
                buffer = new StringBuffer("");
                // Portrait images per character: 0 and 1 have three, 2 and 9 have two, and 3 to 8
                // have one, each read from /res/<index>-<image>.png.
                for (index = 0; index < 10; index++) {
                    if (index == 2 || index == 9) {
                        GameScreen.sprites[index] = new Image[2];
                    } else if (index < 3 || index > 8) {
                        GameScreen.sprites[index] = new Image[3];
                    } else {
                        GameScreen.sprites[index] = new Image[1];
                    }
                    for (int j = 0; j < GameScreen.sprites[index].length; j++) {
                        try {
                            GameScreen.sprites[index][j] = Image.createImage(buffer.append("/res/").append(index).append("-").append(j).append(".png").toString());
                            buffer.delete(0, buffer.length());
                        } catch (IOException e) {
                        }
                    }
                }
                break;
            case 4:
                GameScreen.background = Image.createImage("/res/bpng.png");
                System.gc();
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Loads a stage one step per call from section stageRoomNo of /res/s.bin. The actions must run
     * in order from 0: action 0 creates the instance, and 1 to 6 read one stream in sequence.
     * Actions 7 to 12 load sprite sheets and pools ten resources at a time, and only 12 returns
     * true.
     */
    public static boolean loadStageBin(GameScreen engine, int stageRoomNo, int action) throws IOException {
        int temp;
        int i;
        switch (action) {
            case 0:
                instance = new GameScene();
                instance.camera = new TileMap(240, 320);
                instance.engine = engine;
                return false;
            case 1:
                byte secondId = 0;
                dataStream = StreamUtil.openResourceAt("/res/s.bin", stageRoomNo);
                instance.tileWidth = StreamUtil.readShort(dataStream);
                instance.tileHeight = StreamUtil.readShort(dataStream);
                temp = dataStream.read();
                // A layer count of 2 adds a second map id, which is read before the first.
                if (temp == 2) {
                    StreamUtil.readByte(dataStream);
                    secondId = StreamUtil.readByte(dataStream);
                }
                StreamUtil.readByte(dataStream);
                byte firstId = StreamUtil.readByte(dataStream);
                instance.camera.loadMap(firstId, secondId, temp);
                return false;
            case 2:
                // Each resource entry is three bytes: sheet slot, one skipped byte, and pool size.
                resourceCount = dataStream.read();
                for (i = 0; i < resourceCount; i++) {
                    resourceTable[i][0] = StreamUtil.readByte(dataStream);
                    StreamUtil.readByte(dataStream);
                    resourceTable[i][1] = StreamUtil.readByte(dataStream);
                    if (resourceTable[i][1] < 0) {
                        // Pool sizes are unsigned, so a byte read as -56 becomes 200.
                        resourceTable[i][1] = resourceTable[i][1] + 256;
                    }
                }
                return false;
            case 3:
                temp = StreamUtil.readByte(dataStream);
                actorData = new byte[temp][];
                actorActive = new boolean[temp];
                for (i = 0; i < temp; i++) {
                    int count = StreamUtil.readByte(dataStream);
                    // A length byte n gives a record of n + 22 bytes.
                    actorData[i] = new byte[(count + 22)];
                    dataStream.read(actorData[i]);
                }
                return false;
            case 4:
                firstDynamicSlot = dataStream.read();
                // Twenty dynamic slots follow the static ones.
                sprites = new Sprite[(firstDynamicSlot + 20)];
                sortedSprites = new Sprite[(firstDynamicSlot + 20)];
                actorTypes = new byte[firstDynamicSlot][];
                slotBlocked = new boolean[firstDynamicSlot];
                for (i = 0; i < firstDynamicSlot; i++) {
                    temp = StreamUtil.readByte(dataStream);
                    // A length byte n gives a static slot record of n + 7 bytes.
                    actorTypes[i] = new byte[(temp + 7)];
                    dataStream.read(actorTypes[i]);
                }
                return false;
            case 5:
                // Cells per map: 240 by 320 cells on a 720 by 640 map give 2 rows times 3 columns,
                // which is 6.
                instance.cellCount = (instance.camera.getPixelHeight() / instance.tileHeight) * (instance.camera.getPixelWidth() / instance.tileWidth);
                cellSprites = new byte[instance.cellCount][];
                for (i = 0; i < instance.cellCount; i++) {
                    temp = StreamUtil.readByte(dataStream);
                    if (temp > 0) {
                        cellSprites[i] = new byte[temp];
                        dataStream.read(cellSprites[i]);
                    }
                }
                return false;
            case 6:
                eventCount = StreamUtil.readByte(dataStream);
                spawnList = new byte[eventCount];
                dataStream.read(spawnList);
                cellEvents = new byte[instance.cellCount][];
                for (i = 0; i < instance.cellCount; i++) {
                    temp = dataStream.read();
                    if (temp > 0) {
                        cellEvents[i] = new byte[temp];
                        dataStream.read(cellEvents[i]);
                    }
                }
                // The stream ends here; later actions read nothing more from it.
                dataStream.close();
                return false;
            case 7:
                for (i = 0; i < 10; i++) {
                    // Only the first resourceCount rows are used, out of the 56 in resourceTable.
                    if (i < resourceCount) {
                        SpriteSheet.load(resourceTable[i][0], 2);
                        loadSpriteClasses(resourceTable[i][0], resourceTable[i][1]);
                    }
                }
                return false;
            case 8:
                for (i = 10; i < 20; i++) {
                    if (i < resourceCount) {
                        SpriteSheet.load(resourceTable[i][0], 2);
                        loadSpriteClasses(resourceTable[i][0], resourceTable[i][1]);
                    }
                }
                return false;
            case 9:
                for (i = 20; i < 30; i++) {
                    if (i < resourceCount) {
                        SpriteSheet.load(resourceTable[i][0], 2);
                        loadSpriteClasses(resourceTable[i][0], resourceTable[i][1]);
                    }
                }
                return false;
            case 10:
                for (i = 30; i < 40; i++) {
                    if (i < resourceCount) {
                        SpriteSheet.load(resourceTable[i][0], 2);
                        loadSpriteClasses(resourceTable[i][0], resourceTable[i][1]);
                    }
                }
                return false;
            case 11:
                for (i = 40; i < 50; i++) {
                    if (i < resourceCount) {
                        SpriteSheet.load(resourceTable[i][0], 2);
                        loadSpriteClasses(resourceTable[i][0], resourceTable[i][1]);
                    }
                }
                return false;
            case 12:
                for (i = 50; i < 56; i++) {
                    if (i < resourceCount) {
                        SpriteSheet.load(resourceTable[i][0], 2);
                        loadSpriteClasses(resourceTable[i][0], resourceTable[i][1]);
                    }
                }
                System.gc();
                return true;
            default:
                return false;
        }
    }

    /**
     * Marks every saved-progress entry free with -1 and restarts the search cursors at 0.
     */
    public final void resetTables() {
        this.activeSlotCursor = 0;
        this.spawnCursor = 0;
        this.tileCursor = 0;
        for (int i = 0; i < activeSlots.length; i++) {
            activeSlots[i] = -1;
        }
        for (int i2 = 0; i2 < spawnSlots.length; i2++) {
            spawnSlots[i2] = -1;
        }
        for (int i3 = 0; i3 < tileSlots.length; i3++) {
            tileSlots[i3][0] = -1;
            tileSlots[i3][1] = -1;
            tileSlots[i3][2] = -1;
        }
    }
}
