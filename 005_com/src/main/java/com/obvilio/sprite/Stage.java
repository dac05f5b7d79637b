/*
 * Runs one play scene of the game. It loads a scene in steps from a resource stream, keeps its
 * actors in pooled sprite slots, advances them each frame, and paints the map, sprites, effects
 * and the heads-up display. Loading goes through loadCommon and then loadScene steps 0, 1 and 2 in
 * order, because the scene stream stays open in a static field between steps and the story
 * controller exists only after step 2. The map is split into a grid of cells, each listing the
 * spawn ids that belong to it; update() tracks which cell the camera is in and spawns or drops
 * actors as that cell changes. Almost all state is static and shared through the single instance,
 * which reset() refills from the scene's start script and release() tears down, keeping only
 * pinned sprite pools.
 */
package com.obvilio.sprite;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.effect.Effect;
import com.obvilio.engine.AnimationSprite;
import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.PageCache;
import com.obvilio.engine.SpriteSheet;
import com.obvilio.ui.MessagePanel;
import com.obvilio.ui.ResourceReader;
import sound.SoundPlayer;

/**
 * Holds the one live scene, reached through the static instance; nothing outside can construct
 * another.
 */
public final class Stage {
    /**
     * Replaced by a new Stage at loadScene step 0, so a reference kept across loads points to the
     * old scene.
     */
    public static Stage instance;
    public MainCanvas game;
    public PageCache camera;
    /**
     * Actor the camera follows; reset() sets it to whatever sits in actor slot 0.
     */
    private Sprite focusActor;
    /**
     * Number of grid cells, rows times columns, computed at loadScene step 2.
     */
    private int cellCount;
    private int cellWidth;
    private int cellHeight;
    /**
     * Index (row * columns + column) of the cell holding the camera's top-left pixel; update()
     * compares it with the new cell to find which ids enter or leave.
     */
    private int currentCell;
    private static byte[][] cellSpawns;
    /**
     * Per cell, the spawn ids that belong to it; null for a cell that lists none.
     */
    private static byte[][] cellActorIds;
    /**
     * Slots 0 to spawnTypeCount - 1 belong to the scene's spawn ids, one each; the 20 slots after
     * them take actors spawned without an id.
     */
    public static Sprite[] actors;
    /**
     * Compacted copy of the non-null actors, rebuilt by updateActors and sorted for drawing by
     * paint; only the first drawCount entries are live.
     */
    private static Sprite[] sortedActors;
    private static int drawCount;
    private static int typeCount;
    /**
     * Sprite pools by type id, for up to 50 types; a pooled sprite is in use while its attached
     * flag is set.
     */
    private static Sprite[][] pools;
    /**
     * Per spawn id, set by killActor so spawnActor will not bring that id back until reset clears
     * it.
     */
    private static boolean[] flags;
    private static boolean[] blocked;
    /**
     * Per pool type the scene lists: [0] is the type id and [1] the pool size.
     */
    private static int[][] typeRanges;
    private static byte[][] tileData;
    /**
     * Per spawn id, the record handed to loadFromBytes; byte 0 is the sprite type used when
     * spawnActor gets a negative type.
     */
    public static byte[][] spawnData;
    public static int spawnTypeCount;
    /**
     * Spawn ids placed by reset() before the camera's starting cell is filled.
     */
    private static byte[] script;
    private static int scriptLength;
    public static int sceneId;
    /**
     * Scratch list of ids entering view on one cell change; it holds at most 40 ids.
     */
    private static byte[] pendingSpawns;
    public static int pendingCount;
    /**
     * Scene stream kept open between loadScene steps and closed at step 2.
     */
    private static InputStream reader;
    /**
     * Frames of shake left; each frame moves both cameras by shakeStep, alternating direction.
     */
    private static int shakeFrames;
    private static int shakeStep;
    public static boolean flashPending;
    public static boolean flashSkipped;
    public static int currentFx;
    private static String caption;
    private static int captionDuration;
    /**
     * Counts paints since setCaption; the caption offset rises with it and then falls back before
     * captionActive clears.
     */
    private static int captionTimer;
    private static int captionOffset;
    private static boolean captionActive;
    /**
     * Flash frames left; paint counts it down and fills the screen on even counts.
     */
    private static int flashFrames;
    private static int flashColor;
    /**
     * Positive values slide the cutscene bars in and negative values slide them out, one step per
     * paint until zero.
     */
    private int curtainOffset;
    public Effect dialogBox;
    private static StoryController controller;
    public boolean paused;
    public static SpriteSheet[] images;
    private static Image topBar;
    private static Image hpBar;
    public static Image portrait;
    private static Image bottomBar;
    /**
     * Frames left for the box drawn under the stamina bar, one per HUD draw.
     */
    public static byte flashTimer;
    /**
     * HUD draws left for the box set by showEffect.
     */
    private static byte effectActive;
    private static short effectX;
    private static short effectY;
    private static short effectWidth;
    private static short effectHeight;
    private static int effectColor;
    /**
     * HUD draws left before a defeated boss's bar is removed; startBlink sets it to 8.
     */
    private byte blinkTimer;
    public static boolean sceneActive;
    public static boolean sceneEnding;
    /**
     * Height of each black transition panel; updateTransition moves it by 20 per call up to 104,
     * where the two panels together cover the 208-pixel screen.
     */
    public static int panelOffset;
    /**
     * Bar palettes: four colors for nested rows drawn from the outermost, 7 pixels tall, down to a
     * 1-pixel core.
     */
    private static final int[] hpPalette;
    private static final int[] mpPalette;
    private static final int[] bossPaletteFull;
    private static final int[] bossPaletteLow;
    public static Monster currentBoss;
    public static boolean inEvent;
    public static boolean inCutscene;
    /**
     * Set while a dialog waits for the confirm key; paint clears it when the controller is already
     * loading, or when the last page has shown and the controller's load has not succeeded.
     */
    public boolean waitingInput;

    static {
        Stage.instance = new Stage();
        Stage.typeCount = 0;
        Stage.sceneId = -1;
        Stage.pools = new Sprite[50][];
        Stage.typeRanges = new int[50][2];
        Stage.reader = null;
        Stage.pendingSpawns = new byte[40];
        Stage.flashPending = false;
        // Default flash color is white (0xFFFFFF).
        Stage.flashColor = 16777215;
        Stage.flashTimer = 0;
        Stage.effectActive = 0;
        Stage.effectX = 0;
        Stage.effectY = 0;
        Stage.effectWidth = 0;
        Stage.effectHeight = 0;
        Stage.images = new SpriteSheet[5];
        Stage.panelOffset = 0;
        hpPalette = new int[] { 20481, 38144, 1038592, 10092288 };
        mpPalette = new int[] { 11425, 17909, 6316287, 10654463 };
        bossPaletteFull = new int[] { 9311744, 16722176, 16744998, 16762150 };
        bossPaletteLow = new int[] { 2621453, 12523008, 12523008, 12523008 };
    }
    
    private Stage() {
    }
    
    public final int getWidth() {
        return MainCanvas.checkSlot13() ? 0 : this.camera.getPixelWidth();
    }
    
    public final int getHeight() {
        return this.camera.getPixelHeight();
    }
    
    public final MainCanvas getGame() {
        return this.game;
    }
    
    public final PageCache getCamera() {
        return MainCanvas.checkSlot13() ? null : this.camera;
    }
    
    /**
     * Writes the live count into array[0] and returns the shared array itself, ordered as the last
     * paint sorted it; callers read only that many entries.
     */
    public final Sprite[] getActors(final int[] array) {
        array[0] = Stage.drawCount;
        return Stage.sortedActors;
    }
    
    /**
     * Rebuilds sortedActors from the non-null actor slots, then steps each attached actor
     * according to the game mode; nothing is stepped while screenState is 24.
     */
    private void updateActors() {
        Stage.drawCount = 0;
        for (int i = 0; i < Stage.actors.length; ++i) {
            if (Stage.actors[i] != null) {
                Stage.sortedActors[Stage.drawCount++] = Stage.actors[i];
            }
        }
        for (int j = 0; j < Stage.drawCount; ++j) {
            if (Stage.sortedActors[j].attached && MainCanvas.screenState != 24) {
                // Enemies and projectiles run their full update in every mode; vehicles and other
                // actors are held back during events and cutscenes.
                if (!Stage.sortedActors[j].isEnemyType() && !Stage.sortedActors[j].isProjectileType()) {
                    if (Stage.sortedActors[j].isVehicleType()) {
                        // Vehicles run fully in normal play, only step and advance animation in a
                        // cutscene, and stay frozen during an event that is not a cutscene.
                        if (!Stage.inEvent && !Stage.inCutscene) {
                            Stage.sortedActors[j].spawnBoss();
                            Stage.sortedActors[j].step();
                        }
                        else if (Stage.inCutscene) {
                            Stage.sortedActors[j].step();
                            if (Stage.sortedActors[j].stateTimer == 0) {
                                Stage.sortedActors[j].advanceFrame();
                            }
                        }
                    }
                    else if (!Stage.inEvent && !Stage.inCutscene && MainCanvas.screenState == 8) {
                        Stage.sortedActors[j].spawnBoss();
                        Stage.sortedActors[j].step();
                    }
                    else if (Stage.sortedActors[j].stateTimer == 0) {
                        Stage.sortedActors[j].advanceFrame();
                    }
                }
                else {
                    Stage.sortedActors[j].spawnBoss();
                    Stage.sortedActors[j].step();
                }
            }
        }
    }
    
    /**
     * One frame of scene logic: story commands, actors, camera follow, cell streaming, shake and
     * the end of a player event. Nothing runs while paused.
     */
    public final void update() {
        if (this.paused) {
            return;
        }
        if (Stage.controller != null) {
            // Story commands run before the actors are stepped.
            Stage.controller.loader.runCommands();
        }
        if (!MainCanvas.gameMenuOpen) {
            this.updateActors();
        }
        final Sprite focusActor = this.focusActor;
        final GameCanvas engine = this.game.getEngine();
        engine.followTarget(focusActor, this.camera.getPixelWidth(), this.camera.getPixelHeight());
        final GameCanvas engine2 = this.game.getEngine();
        // The engine camera is fixed-point with 10 fraction bits; shifting by 10 gives pixels for
        // the tile camera.
        final int n = engine2.cameraX >> 10;
        final int n2 = engine2.cameraY >> 10;
        this.camera.setOffset(n, n2);
        final int n3;
        // Cell index is row times columns plus column. Example: a 704-pixel-wide map with 176 by
        // 163 cells has 4 columns, so camera pixel (400, 300) is row 1, column 2, cell 6.
        if ((n3 = n2 / this.cellHeight * (this.camera.getPixelWidth() / this.cellWidth) + n / this.cellWidth) != this.currentCell) {
            // both id lists are sorted: despawn ids only in the old cell, queue ids only in the new one
            int n4 = 0;
            int n5 = 0;
            int k = 0;
            while (Stage.cellActorIds[this.currentCell] != null && Stage.cellActorIds[n3] != null && n4 < Stage.cellActorIds[this.currentCell].length && n5 < Stage.cellActorIds[n3].length) {
                final byte b;
                final byte b2;
                if ((b = Stage.cellActorIds[this.currentCell][n4]) < (b2 = Stage.cellActorIds[n3][n5])) {
                    // Actors only in the old cell are dropped unless isOutOfRange keeps them; ids
                    // present in both cells are left alone.
                    if (Stage.actors[b] != null && this.isOutOfRange(Stage.actors[b])) {
                        Stage.actors[b].unregister();
                    }
                    ++n4;
                }
                else if (b > b2) {
                    // Ids only in the new cell are queued and spawned once both lists have been
                    // walked.
                    Stage.pendingSpawns[k++] = Stage.cellActorIds[n3][n5++];
                }
                else {
                    ++n4;
                    ++n5;
                }
            }
            // Old-cell ids left after the new list ends go through the same range check.
            while (Stage.cellActorIds[this.currentCell] != null && n4 < Stage.cellActorIds[this.currentCell].length) {
                if (Stage.actors[Stage.cellActorIds[this.currentCell][n4]] != null && this.isOutOfRange(Stage.actors[Stage.cellActorIds[this.currentCell][n4]])) {
                    Stage.actors[Stage.cellActorIds[this.currentCell][n4]].unregister();
                }
                ++n4;
            }
            while (Stage.cellActorIds[n3] != null && n5 < Stage.cellActorIds[n3].length) {
                // New-cell ids left after the old list ends are queued, skipping zeros.
                if (Stage.cellActorIds[n3][n5] != 0) {
                    Stage.pendingSpawns[k++] = Stage.cellActorIds[n3][n5];
                }
                ++n5;
            }
            for (int l = 0; l < k; ++l) {
                // spawnActor leaves ids that are already present or killed alone, so queuing such
                // an id does nothing.
                this.spawnActor(-1, Stage.pendingSpawns[l]);
            }
            this.currentCell = n3;
        }
        if (Stage.shakeFrames > 0) {
            final GameCanvas engine3 = this.game.getEngine();
            --Stage.shakeFrames;
            // Both the engine camera and the tile camera move, so map and sprites shake together.
            // With an even starting count the pushes cancel: 4 frames give -1, +1, -1, +1.
            if ((Stage.shakeFrames & 0x1) == 0x0) {
                engine3.cameraX += Stage.shakeStep << 10;
                this.camera.cameraX += Stage.shakeStep;
                engine3.cameraY += Stage.shakeStep << 10;
                this.camera.cameraY += Stage.shakeStep;
            }
            else {
                engine3.cameraX -= Stage.shakeStep << 10;
                this.camera.cameraX -= Stage.shakeStep;
                engine3.cameraY -= Stage.shakeStep << 10;
                this.camera.cameraY -= Stage.shakeStep;
            }
        }
        // The event flag clears only after the player marks itself dirty and the host reports the
        // focus actor settled within a screen width of fixed-point distance.
        if (Sprite.player.dirty && this.game.gameHost.isSettled(focusActor, this.camera.getPixelWidth() << 10)) {
            Stage.inEvent = false;
            Sprite.player.dirty = false;
        }
    }
    
    public final void paint(final Graphics graphics) {
        this.camera.drawMap(graphics);
        // A flash that has run down to zero clears flashPending on the next paint.
        if (Stage.flashFrames == 0 && Stage.flashPending) {
            Stage.flashPending = false;
        }
        else if (Stage.flashFrames > 0) {
            --Stage.flashFrames;
            // Even counts fill with flashColor; odd counts fill white only while the player has no
            // hit points left or flashSkipped is set, otherwise that frame shows the scene.
            if ((Stage.flashFrames & 0x1) == 0x0) {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(Stage.flashColor);
                graphics.fillRect(0, 0, 176, 208);
            }
            else if (Sprite.player.hitCount <= 0 || Stage.flashSkipped) {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 208);
            }
        }
        // selection sort by layer, then by depth
        Sprite[] sortedActors_L = Stage.sortedActors;
        final int drawCount_L = Stage.drawCount;
        for (int i = 0; i < drawCount_L - 1; ++i) {
            int n = i;
            for (int j = i + 1; j < drawCount_L; ++j) {
                final Sprite sprite;
                final Sprite sprite2;
                // Lower layers draw first; within a layer, smaller homeY draws first, so actors
                // further down the screen appear in front.
                if ((sprite = sortedActors_L[j]) != null && (sprite2 = sortedActors_L[n]) != null && (sprite.layer < sprite2.layer || (sprite.layer <= sprite2.layer && sprite.homeY < sprite2.homeY))) {
                    n = j;
                }
            }
            if (i != n) {
                final Sprite sprite3 = sortedActors_L[i];
                sortedActors_L[i] = sortedActors_L[n];
                sortedActors_L[n] = sprite3;
            }
        }
        sortedActors_L = Stage.sortedActors;
        final GameCanvas engine = this.game.getEngine();
        final int n3 = engine.cameraX >> 10;
        final int n4 = engine.cameraY >> 10;
        for (int k = 0; k < Stage.drawCount; ++k) {
            // Sprites get the camera position in pixels to turn their world positions into screen
            // positions.
            sortedActors_L[k].paint(graphics, n3, n4);
        }
        if (this.dialogBox != null) {
            this.dialogBox.draw(graphics);
        }
        // Player state 15 ends the pause here; otherwise a shaking player or a pending set's info
        // panel is drawn over the sprites.
        if (Sprite.player.actionState == 15) {
            Sprite.player.endPause();
        }
        else if (Sprite.player.shaking) {
            Sprite.player.paint(graphics);
        }
        else if (Sprite.player.pendingSet != null) {
            Sprite.player.pendingSet.drawInfoPanel(graphics, this.game.gameHost.cameraX >> 10, this.game.gameHost.cameraY >> 10);
        }
        if (Stage.captionActive) {
            MainCanvas.drawTransitionText(graphics, Stage.caption, 41, 2563879, 16763648, false, Stage.captionOffset);
            // Example with duration 20: offsets 1 to 24 while the timer runs up to 24, then 5 down
            // to 1 for timers 25 to 29, and the caption ends at 30.
            if (++Stage.captionTimer < Stage.captionDuration + 5) {
                Stage.captionOffset = Stage.captionTimer;
            }
            else if (Stage.captionTimer < Stage.captionDuration + 10) {
                Stage.captionOffset = Stage.captionDuration + 10 - Stage.captionTimer;
            }
            else {
                Stage.captionActive = false;
            }
        }
        // The HUD hides during a cutscene but still draws while the bars are moving.
        if (!Stage.inCutscene || this.curtainOffset != 0) {
            this.drawCurtain(graphics);
        }
        if (Stage.inCutscene || this.curtainOffset < 0) {
            int n5 = 0;
            int n6 = 0;
            // With setCurtain(3) the top bar sits at y -13, -6, then 0 over three paints; with
            // setCurtain(-3) it moves to -6, -13, then -20, where both bars are off screen and,
            // outside a cutscene, drawing stops.
            if (this.curtainOffset > 0) {
                --this.curtainOffset;
                n6 = this.curtainOffset;
            }
            else if (this.curtainOffset < 0) {
                ++this.curtainOffset;
                n6 = this.curtainOffset + 3;
            }
            MessagePanel.fillRect(graphics, n5, 0 - n6 * 20 / 3, 176, 20, 0);
            this.drawIcon(graphics, 88, 20 - n6 * 20 / 3, 7, 16);
            MessagePanel.drawOutlinedText(graphics, "\u5267\u60c5\u4e2d", 88, 1 - n6 * 20 / 3, 17, 0, 6785113);
            MessagePanel.fillRect(graphics, n5, 149 + n6 * 59 / 3, 176, 59, 0);
            this.drawIcon(graphics, 88, 149 + n6 * 59 / 3, 8, 16);
        }
        if (this.waitingInput && this.curtainOffset == 0) {
            MessagePanel.drawDialog(graphics);
            final int n7;
            if ((n7 = this.game.gameHost.getKeyState()) == 16) {
                this.game.gameHost.clearKeyState();
                this.game.gameHost.resetKeyBuffer();
                // A confirm while the controller is already loading just closes the dialog;
                // otherwise it turns the page, and after the last page it starts loading.
                if (StoryController.loading) {
                    this.waitingInput = false;
                    return;
                }
                if (!MessagePanel.drawTextPage(GameCanvas.currentGraphics, 2)) {
                    StoryController.loading = true;
                    if (!Stage.controller.loadSucceeded) {
                        this.waitingInput = false;
                    }
                }
            }
        }
        // The controller exists only after loadScene step 2, so paint relies on a finished load.
        Stage.controller.update();
        StoryController.renderMessage(graphics);
        // The gauge is 100 pixels wide when hitCount equals maxCharge; its icon image loads on
        // first use and reset() drops it again.
        if (!Stage.inCutscene && Sprite.gameState != null) {
            if (Stage.images[4] == null) {
                Stage.images[4] = SpriteSheet.load(19, 2);
            }
            MessagePanel.fillRect(graphics, 67, 39, 104, 5, 5701793);
            MessagePanel.fillRect(graphics, 69, 40, 100 * Sprite.gameState.hitCount / Sprite.gameState.maxCharge, 3, 16724989);
            MessagePanel.fillRect(graphics, 69, 41, 100 * Sprite.gameState.hitCount / Sprite.gameState.maxCharge, 1, 16758270);
            MessagePanel.fillRect(graphics, 34, 22, 33, 22, 5701793);
            MessagePanel.fillRect(graphics, 35, 23, 31, 20, 1114129);
            Stage.images[4].draw(graphics, 35, 23, 3);
        }
    }
    
    /**
     * Stores the effect id only; it does not start a shake.
     */
    public static void shakeSetup(final int shakeFrames_P) {
        Stage.currentFx = shakeFrames_P;
    }
    
    public static void setCaption(final String caption_P, final int captionDuration_P) {
        Stage.caption = caption_P;
        Stage.captionDuration = captionDuration_P;
        Stage.captionOffset = (Stage.captionTimer = 0);
        Stage.captionActive = true;
    }
    
    /**
     * Starts a flash of the given length; paint alternates flashColor with white or the plain
     * scene.
     */
    public static void startFlash(final int flashFrames_P, final int flashColor_P) {
        Stage.flashFrames = flashFrames_P;
        Stage.flashColor = flashColor_P;
        Stage.flashPending = true;
    }
    
    public final void setCurtain(final int curtainOffset_P) {
        this.curtainOffset = curtainOffset_P;
    }
    
    /**
     * Restarts the current scene from its loaded tables without reading the stream again: clears
     * effects, story state and all actor slots, then respawns the start script and the camera's
     * cell.
     */
    public final void reset() {
        if (MainCanvas.checkSlot13()) {
            return;
        }
        final Stage stage = Stage.instance;
        stage.camera.resetCache();
        Stage.shakeFrames = (Stage.flashFrames = 0);
        Stage.currentBoss = null;
        Sprite.player.actionState = 0;
        Sprite.player.clearAttackFlag();
        Stage.shakeFrames = (Stage.flashFrames = 0);
        stage.dialogBox = null;
        stage.paused = false;
        Stage.controller.loader.rewind();
        Stage.controller.reset();
        Sprite.gameState = null;
        Sprite.player.pendingSet = null;
        stage.camera.resetClip();
        if (MainCanvas.currentLevel < 19) {
            MainCanvas.savedLevel = 0;
        }
        stage.game.refreshBossText();
        Stage.inEvent = false;
        Stage.inCutscene = false;
        MainCanvas.gameMenuOpen = false;
        Stage.images[4] = null;
        // Every pooled sprite is detached first, so spawnActor can reuse the whole pool.
        for (int i = 0; i < Stage.pools.length; ++i) {
            for (int j = 0; Stage.pools[i] != null && j < Stage.pools[i].length; ++j) {
                Stage.pools[i][j].attached = false;
            }
        }
        // Clearing flags lets killed spawn ids come back.
        for (int i = 0; i < Stage.flags.length; ++i) {
            Stage.flags[i] = false;
        }
        for (int i = 0; i < Stage.blocked.length; ++i) {
            Stage.blocked[i] = false;
        }
        for (int i = 0; i < Stage.actors.length; ++i) {
            Stage.actors[i] = null;
        }
        for (int i = 0; i < Stage.sortedActors.length; ++i) {
            Stage.sortedActors[i] = null;
        }
        // Script bytes are spawn ids; each is placed in its own slot from its spawnData record.
        for (int i = 0; i < Stage.script.length; ++i) {
            this.spawnActor(-1, Stage.script[i]);
        }
        // The focus actor is whatever the script put in slot 0, so the script needs to spawn id 0
        // for the camera to have a target.
        this.focusActor = Stage.actors[0];
        final GameCanvas engine = this.game.getEngine();
        // The camera snaps instead of following; currentCell is then set so the next update sees
        // no cell change.
        engine.snapCamera(Stage.actors[0], this.camera.getPixelWidth(), this.camera.getPixelHeight());
        final int n = engine.cameraX >> 10;
        final int n2 = engine.cameraY >> 10;
        this.camera.setOffset(n, n2);
        final int cell = n2 / this.cellHeight * (this.camera.getPixelWidth() / this.cellWidth) + n / this.cellWidth;
        for (int i = 0; Stage.cellActorIds[cell] != null && i < Stage.cellActorIds[cell].length; ++i) {
            this.spawnActor(-1, Stage.cellActorIds[cell][i]);
        }
        this.currentCell = cell;
    }
    
    /**
     * Only a vehicle within 119808 fixed-point units (117 pixels) of the player horizontally
     * counts as in range; every other actor is out of range.
     */
    private boolean isOutOfRange(final Sprite sprite) {
        if (sprite.isVehicleType() && Math.abs(sprite.posX - Sprite.player.posX) < 119808) {
            return false;
        }
        return true;
    }
    
    /**
     * Takes the first free sprite from the type's pool. A negative id places it in the first free
     * slot from spawnTypeCount upward and resets it; a non-negative id places it in slot id from
     * its spawnData record unless that id is killed or present. A negative type is read from
     * spawnData[id][0], so it needs a non-negative id. Returns null when the pool or slots run
     * out; with spawnTypeCount 30, id-less actors use slots 30 to 49.
     */
    public final Sprite spawnActor(int type, final int id) {
        Sprite template = null;
        if (type < 0) {
            type = Stage.spawnData[id][0];
        }
        // find the first pooled sprite that is not in use
        int i;
        for (i = 0; i < Stage.pools[type].length && (template = Stage.pools[type][i]).attached; ++i) {
        }
        if (i < Stage.pools[type].length) {
            if (id < 0) {
                for (int slot = Stage.spawnTypeCount; slot < Stage.actors.length; ++slot) {
                    if (Stage.actors[slot] == null) {
                        Stage.actors[slot] = template.attach(this, slot);
                        Stage.actors[slot].reset();
                        return template;
                    }
                }
                return null;
            }
            if (!Stage.flags[id] && Stage.actors[id] == null) {
                Stage.actors[id] = template.attach(this, id);
                Stage.actors[id].loadFromBytes(Stage.spawnData[id]);
                return template;
            }
        }
        return null;
    }
    
    /**
     * Frees the slot and returns the sprite to its pool without marking the id, so entering its
     * cell again can respawn it.
     */
    public final void removeActor(final int id) {
        if (Stage.actors[id] == null) {
            return;
        }
        Stage.actors[id].attached = false;
        Stage.actors[id] = null;
    }
    
    /**
     * Like removeActor, but unless the actor reports isSpecial its id is flagged so spawnActor
     * will not place it again until reset.
     */
    public final void killActor(final int id) {
        if (Stage.actors[id] == null) {
            return;
        }
        Stage.actors[id].attached = false;
        if (!Stage.actors[id].isSpecial()) {
            Stage.flags[id] = true;
        }
        Stage.actors[id] = null;
    }
    
    /**
     * Drops the scene's map, actors and tables; pools of types pinned in AnimationSprite survive,
     * and createPool keeps them for the next scene.
     */
    public final void release() {
        this.camera.release();
        this.camera = null;
        for (int i = 0; i < Stage.actors.length; ++i) {
            Stage.actors[i] = null;
        }
        Stage.actors = null;
        for (int i = 0; i < Stage.sortedActors.length; ++i) {
            Stage.sortedActors[i] = null;
        }
        Stage.sortedActors = null;
        for (int i = 0; i < Stage.pools.length; ++i) {
            if (!AnimationSprite.isPinned(i, 1) && Stage.pools[i] != null) {
                for (int j = 0; j < Stage.pools[i].length; ++j) {
                    Stage.pools[i][j] = null;
                }
                Stage.pools[i] = null;
            }
        }
        for (int i = 0; i < Stage.cellSpawns.length; ++i) {
            Stage.cellSpawns[i] = null;
        }
        Stage.cellSpawns = null;
        for (int i = 0; i < Stage.cellActorIds.length; ++i) {
            Stage.cellActorIds[i] = null;
        }
        Stage.cellActorIds = null;
        for (int i = 0; i < Stage.spawnData.length; ++i) {
            Stage.spawnData[i] = null;
        }
        Stage.spawnData = null;
        for (int i = 0; i < Stage.tileData.length; ++i) {
            Stage.tileData[i] = null;
        }
        Stage.tileData = null;
        Stage.blocked = null;
        Stage.flags = null;
        Stage.script = null;
        System.gc();
    }
    
    /**
     * Does nothing for a type that already has a pool, so shared and pinned pools are reused and
     * not rebuilt.
     */
    private static void createPool(final int type, final int count) {
        if (Stage.pools[type] != null) {
            return;
        }
        Stage.pools[type] = new Sprite[count];
        for (int i = 0; i < count; ++i) {
            Stage.pools[type][i] = Sprite.create(type, AnimationSprite.getCached(type));
        }
    }
    
    /**
     * Loads one batch of shared resources per call; the caller steps through numbers until a call
     * returns true, which only step 16 does. Steps without a case load nothing.
     */
    public static boolean loadCommon(final int step) {
        switch (step) {
            case 0: {
                AnimationSprite.load(38, 1);
                createPool(38, 15);
                final byte[][][][] table = new byte[5][3][5][1];
                for (int i = 0; i < 5; ++i) {
                    for (int j = 0; j < 3; ++j) {
                        for (int k = 0; k < 5; ++k) {
                            table[i][j][k][0] = (byte) (k + j * 5 + i * 15);
                        }
                    }
                }
                break;
            }
            case 1: {
                MainCanvas.loadSpriteImages();
                AnimationSprite.load(42, 1);
                createPool(42, 15);
                AnimationSprite.load(0, 1);
                createPool(0, 1);
                AnimationSprite.load(33, 1);
                AnimationSprite.load(49, 1);
                break;
            }
            case 2:
                Stage.images[0] = SpriteSheet.load(21, 1);
                Stage.images[1] = SpriteSheet.load(12, 1);
                Stage.images[2] = SpriteSheet.load(24, 1);
                Stage.images[3] = SpriteSheet.load(28, 1);
                break;
            case 3: {
                AnimationSprite.load(16, 1);
                Stage.hpBar = ResourceReader.loadImage("/res/sptpng2.bin", 9);
                Stage.topBar = ResourceReader.loadImage("/res/sptpng3.bin", 2);
                Stage.bottomBar = ResourceReader.loadImage("/res/sptpng3.bin", 0);
                break;
            }
            case 4: {
                AnimationSprite.load(25, 1);
                break;
            }
            case 5: {
                AnimationSprite.load(12, 1);
                createPool(12, 5);
                AnimationSprite.load(13, 1);
                createPool(13, 10);
                AnimationSprite.load(18, 1);
                createPool(18, 15);
                break;
            }
            case 6:
                Stage.portrait = ResourceReader.loadImage("/res/sptpng2.bin", 5);
                break;
            case 8:
                MainCanvas.audioPlayer = SoundPlayer.create(1, "/res/sound.bin", 4);
                break;
            case 16:
                return true;
            default:
                break;
        }
        return false;
    }
    
    /**
     * Steps 0, 1 and 2 must run in order for one scene, since each reads on from where the last
     * stopped in the open stream. Returns true only at the end of step 2; an exception prints its
     * trace and returns false.
     */
    public static boolean loadScene(final MainCanvas game, final int scene, final int step) {
        try {
            switch (step) {
                case 0: {
                    (Stage.instance = new Stage()).camera = new PageCache(176, 163);
                    Stage.instance.game = game;
                    Stage.reader = ResourceReader.openStreamAt("/res/scene.bin", scene);
                    Stage.instance.cellWidth = ResourceReader.readShort(Stage.reader);
                    Stage.instance.cellHeight = ResourceReader.readShort(Stage.reader);
                    // A format byte of 2 is followed by two extra bytes that are skipped.
                    if (Stage.reader.read() == 2) {
                        ResourceReader.readByte(Stage.reader);
                        ResourceReader.readByte(Stage.reader);
                    }
                    ResourceReader.readByte(Stage.reader);
                    final byte tileset = ResourceReader.readByte(Stage.reader);
                    Stage.instance.camera.load(tileset);
                    break;
                }
                case 1: {
                    Stage.typeCount = Stage.reader.read();
                    for (int i = 0; i < Stage.typeCount; ++i) {
                        Stage.typeRanges[i][0] = ResourceReader.readByte(Stage.reader);
                        final byte base = ResourceReader.readByte(Stage.reader);
                        // Pool size is the sum of the second and third bytes of the entry.
                        Stage.typeRanges[i][1] = ResourceReader.readByte(Stage.reader) + base;
                    }
                    final byte tileCount;
                    Stage.tileData = new byte[tileCount = ResourceReader.readByte(Stage.reader)][];
                    Stage.blocked = new boolean[tileCount];
                    for (int i = 0; i < tileCount; ++i) {
                        int length = ResourceReader.readByte(Stage.reader);
                        // Each tile record is its length byte plus 22 bytes.
                        length += 22;
                        Stage.tileData[i] = new byte[length];
                        Stage.reader.read(Stage.tileData[i]);
                    }
                    // Twenty slots beyond the spawn ids take actors spawned without one.
                    Stage.actors = new Sprite[(Stage.spawnTypeCount = Stage.reader.read()) + 20];
                    Stage.sortedActors = new Sprite[Stage.spawnTypeCount + 20];
                    Stage.spawnData = new byte[Stage.spawnTypeCount][];
                    Stage.flags = new boolean[Stage.spawnTypeCount];
                    for (int i = 0; i < Stage.spawnTypeCount; ++i) {
                        int length = ResourceReader.readByte(Stage.reader);
                        // Each spawn record is its length byte plus 7 bytes.
                        length += 7;
                        Stage.spawnData[i] = new byte[length];
                        Stage.reader.read(Stage.spawnData[i]);
                    }
                    break;
                }
                case 2: {
                    // Cell count is rows times columns, each from integer division of the map size
                    // by the cell size.
                    Stage.instance.cellCount = Stage.instance.camera.getPixelHeight() / Stage.instance.cellHeight * (Stage.instance.camera.getPixelWidth() / Stage.instance.cellWidth);
                    Stage.cellSpawns = new byte[Stage.instance.cellCount][];
                    for (int i = 0; i < Stage.instance.cellCount; ++i) {
                        final byte length;
                        if ((length = ResourceReader.readByte(Stage.reader)) > 0) {
                            Stage.cellSpawns[i] = new byte[length];
                            Stage.reader.read(Stage.cellSpawns[i]);
                        }
                    }
                    Stage.script = new byte[Stage.scriptLength = ResourceReader.readByte(Stage.reader)];
                    Stage.reader.read(Stage.script);
                    Stage.cellActorIds = new byte[Stage.instance.cellCount][];
                    for (int i = 0; i < Stage.instance.cellCount; ++i) {
                        final int length;
                        // Cell id list lengths are read unsigned by read(), while the cellSpawns
                        // lengths above are signed bytes where only positive values allocate.
                        if ((length = Stage.reader.read()) > 0) {
                            Stage.cellActorIds[i] = new byte[length];
                            Stage.reader.read(Stage.cellActorIds[i]);
                        }
                    }
                    // Pools for the scene's sprite types are built last, after their animations
                    // are loaded.
                    for (int i = 0; i < Stage.typeCount; ++i) {
                        AnimationSprite.load(Stage.typeRanges[i][0], 2);
                        createPool(Stage.typeRanges[i][0], Stage.typeRanges[i][1]);
                    }
                    Stage.reader.close();
                    Stage.reader = null;
                    Stage.sceneId = scene;
                    Stage.controller = new StoryController(Stage.instance);
                    return true;
                }
                default:
                    break;
            }
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Shows a 12 by 12 box at (x, y) in the given color for one HUD draw.
     */
    public static void showEffect(final int kind, final int x, final int y, final int width, final int height, final int color) {
        Stage.effectActive = 1;
        Stage.effectX = (short) x;
        Stage.effectY = (short) y;
        Stage.effectWidth = 12;
        Stage.effectHeight = 12;
        Stage.effectColor = color;
    }
    
    /**
     * Black top panel of the given height and a bottom panel starting at 208 minus height, each
     * edged with a frame from animation set 16.
     */
    public final void drawPanels(final Graphics graphics, final int height) {
        MessagePanel.fillRect(graphics, 0, 0, 176, height, 0);
        final AnimationSprite frames;
        (frames = AnimationSprite.getCached(16)).drawFrame(graphics, 88, height, 10, 0, 0);
        MessagePanel.fillRect(graphics, 0, 208 - height, 176, Stage.panelOffset, 0);
        frames.drawFrame(graphics, 88, 208 - height, 11, 0, 0);
    }
    
    /**
     * Moves the two transition panels 20 pixels per call and returns true on the call that
     * finishes. With sceneActive they shrink and end with screenState 8 or 20; otherwise they grow
     * to 104 and the call that finds 104 sets screenState 12 or changes screen.
     */
    public final boolean updateTransition(final Graphics graphics, final MainCanvas canvas) {
        if (Stage.sceneActive) {
            if (Stage.sceneEnding) {
                Stage.instance.updateActors();
                Stage.instance.paint(graphics);
            }
            else if (MainCanvas.currentLevel == 23) {
                MainCanvas.startCredits();
            }
            else {
                this.game.gameHost.resetKeyBuffer();
                this.game.drawGameMenu(graphics);
            }
        }
        this.drawPanels(graphics, Stage.panelOffset);
        if (Stage.sceneActive) {
            // From 104: 84, 64, 44, 24, 4, then -16 finishes on the sixth call.
            if ((Stage.panelOffset -= 20) < 0) {
                if (Stage.sceneEnding) {
                    MainCanvas.screenState = 8;
                }
                else {
                    MainCanvas.screenState = 20;
                    this.game.gameHost.resetKeyBuffer();
                }
                return true;
            }
        }
        else {
            if (Stage.panelOffset == 104) {
                if (Stage.sceneEnding) {
                    MainCanvas.screenState = 12;
                }
                else {
                    canvas.gotoScreen(true, false);
                }
                return true;
            }
            // From 0: 20, 40, 60, 80, 100, then capped at 104; the next call sees 104 and
            // finishes.
            if ((Stage.panelOffset += 20) > 104) {
                Stage.panelOffset = 104;
            }
        }
        return false;
    }
    
    /**
     * Draws the HUD: the top bar with a player stat, the story countdown and the boss bar, then
     * the bottom bar with experience, hit points, stamina, spell cooldown, attack, defense and
     * equipped sets, then key hints for the current screen state.
     */
    public final void drawCurtain(final Graphics graphics) {
        graphics.drawImage(Stage.topBar, 0, 0, 20);
        MessagePanel.drawNumber(graphics, Stage.images[0], 169, 4, Sprite.player.stats[0], false, false);
        if (Stage.controller.getCountdown() != 0) {
            Stage.controller.render(graphics, 120);
            Stage.images[0].draw(graphics, 120, 2, 43);
        }
        if (Stage.currentBoss != null) {
            Stage.currentBoss.frameTable.drawFrame(graphics, 0, 1, 11, 0, 0);
            Stage.currentBoss.updateDisplayedHp();
            // The displayedHp bar in the low palette is drawn first and the current hitCount bar
            // over it, so the low-palette strip shows wherever displayedHp exceeds hitCount.
            this.drawBossBar(graphics, 42, 3, 54, Stage.currentBoss.displayedHp, Stage.currentBoss.maxCharge, Stage.bossPaletteLow);
            this.drawBossBar(graphics, 42, 3, 54, Stage.currentBoss.hitCount, Stage.currentBoss.maxCharge, Stage.bossPaletteFull);
            Stage.images[0].draw(graphics, 19, 6, 51);
            MessagePanel.drawNumber(graphics, Stage.images[0], 26, 5, Stage.currentBoss.level, false, true);
            if (Stage.currentBoss.hitCount <= 0) {
                // startBlink gives eight draws of blinking; without it the counter goes below zero
                // on the first draw and the boss clears at once.
                --this.blinkTimer;
                final AnimationSprite frames;
                (frames = AnimationSprite.getCached(16)).drawFrame(graphics, 0, 0, 12, MainCanvas.frameCounter % 2, 0);
                if (this.blinkTimer <= 0) {
                    Stage.currentBoss = null;
                }
            }
        }
        graphics.drawImage(Stage.bottomBar, 0, 208, 36);
        // experience gained within the current level
        final int gained = Sprite.player.hitCount2 - Sprite.player.prevLevelExp;
        final int range = Sprite.player.nextLevelExp - Sprite.player.prevLevelExp;
        if (gained != 0) {
            graphics.setColor(19769);
            // Bar width is gained * 70 / range pixels: 100 gained of 200 needed gives 35.
            graphics.fillRect(79, 164, gained * 70 / range, 3);
            graphics.setColor(31562);
            graphics.fillRect(79, 165, gained * 70 / range, 1);
        }
        MessagePanel.drawNumber(graphics, Stage.images[0], 24, 196, Sprite.player.heroLevel, false, false);
        this.drawStatBar(graphics, 36, 178, 32, Sprite.player.hitCount, Sprite.player.maxCharge, Stage.hpPalette);
        if (Stage.flashTimer > 0) {
            --Stage.flashTimer;
            MessagePanel.fillRect(graphics, 36, 193, 32, 7, 12523008);
        }
        this.drawStatBar(graphics, 36, 193, 32, Sprite.player.stamina, Sprite.player.maxStamina, Stage.mpPalette);
        Stage.images[2].draw(graphics, 29, 161, Spell.indexOfMagicId(Sprite.player.level));
        if (Sprite.player.cooldown > 0) {
            // Clip height steps in tenths of the icon height, or fifths when maxCooldown is below
            // 10. Example: maxCooldown 40, cooldown 25 and a 20-pixel icon give 25 / 4 = 6, then 6
            // * 20 / 10 = 12 pixels.
            if (Sprite.player.maxCooldown >= 10) {
                graphics.setClip(29, 161, Stage.hpBar.getWidth(), Sprite.player.cooldown / (Sprite.player.maxCooldown / 10) * Stage.hpBar.getHeight() / 10);
            }
            else {
                graphics.setClip(29, 161, Stage.hpBar.getWidth(), Sprite.player.cooldown / (Sprite.player.maxCooldown / 5) * Stage.hpBar.getHeight() / 5);
            }
            graphics.drawImage(Stage.hpBar, 29, 161, 20);
        }
        MessagePanel.drawNumber(graphics, Stage.images[0], 111, 173, Sprite.player.attack, false, false);
        MessagePanel.drawNumber(graphics, Stage.images[0], 161, 173, Sprite.player.defense, false, false);
        // Set icons sit 17 pixels apart; the one matching pendingSet's category gets a highlight
        // frame.
        for (int i = 0; i < Sprite.player.sets.length; ++i) {
            if (Sprite.player.sets[i].equipped) {
                if (Sprite.player.pendingSet != null && Sprite.player.pendingSet.category == i) {
                    graphics.setColor(16775807);
                    graphics.drawRoundRect(77 + i * 17, 192, 13, 13, 1, 1);
                }
                Sprite.player.sets[i].drawIcon(graphics, 78 + i * 17, 193);
            }
        }
        if (Stage.effectActive > 0) {
            --Stage.effectActive;
            MessagePanel.fillRect(graphics, Stage.effectX, Stage.effectY, Stage.effectWidth, Stage.effectHeight, Stage.effectColor);
        }
        // Key hints depend on screenState; during play they animate only outside the menu and
        // cutscenes.
        if (MainCanvas.screenState == 8) {
            if (!MainCanvas.gameMenuOpen && !Stage.inCutscene) {
                final AnimationSprite frames;
                (frames = AnimationSprite.getCached(16)).drawFrame(graphics, 10, 200, 5, MainCanvas.frameCounter % 8, 0);
                frames.drawFrame(graphics, 166, 200, 5, MainCanvas.frameCounter % 8, 0);
                return;
            }
        }
        else {
            if (MainCanvas.screenState == 18) {
                final AnimationSprite frames;
                (frames = AnimationSprite.getCached(16)).drawFrame(graphics, 14, 133, 5, MainCanvas.frameCounter % 10, 0);
                return;
            }
            if (MainCanvas.screenState == 20 || MainCanvas.screenState == 19) {
                Stage.images[0].draw(graphics, 11, 144, 24);
                Stage.images[0].draw(graphics, 153, 144, 22);
                return;
            }
            if (MainCanvas.screenState == 4 && this.game.subScreen == 4) {
                Stage.images[0].draw(graphics, 153, 144, 22);
                return;
            }
            if (MainCanvas.screenState != 24 && MainCanvas.screenState != 13) {
                Stage.images[0].draw(graphics, 11, 144, 23);
                Stage.images[0].draw(graphics, 153, 144, 22);
            }
        }
    }
    
    /**
     * Four nested rows at the fixed position 42, 3 with width value * 54 / max; values above max
     * are clamped and logged, and zero draws nothing.
     */
    private void drawBossBar(final Graphics graphics, final int x, final int y, final int width, int value, final int max, final int[] palette) {
        if (MainCanvas.checkSlot13()) {
            return;
        }
        if (value == 0) {
            return;
        }
        if (value > max) {
            value = max;
            System.out.println("boss blood error");
        }
        graphics.setColor(palette[0]);
        graphics.fillRect(42, 3, value * 54 / max, 7);
        graphics.setColor(palette[1]);
        graphics.fillRect(42, 4, value * 54 / max, 5);
        graphics.setColor(palette[2]);
        graphics.fillRect(42, 5, value * 54 / max, 3);
        graphics.setColor(palette[3]);
        graphics.fillRect(42, 6, value * 54 / max, 1);
    }
    
    /**
     * Width is (value << 5) / max, so a full bar is 32 pixels and 50 of 200 gives 8. Rows are
     * drawn at x 36, with value and max as numbers above the bar; zero draws nothing.
     */
    private void drawStatBar(final Graphics graphics, final int x, final int y, final int width, final int value, final int max, final int[] palette) {
        if (value == 0) {
            return;
        }
        graphics.setColor(palette[0]);
        graphics.fillRect(36, y + 1, (value << 5) / max, 7);
        graphics.setColor(palette[1]);
        graphics.fillRect(36, y + 2, (value << 5) / max, 5);
        graphics.setColor(palette[2]);
        graphics.fillRect(36, y + 3, (value << 5) / max, 3);
        graphics.setColor(palette[3]);
        graphics.fillRect(36, y + 4, (value << 5) / max, 1);
        MessagePanel.drawNumber(graphics, Stage.images[0], 49, y - 3, value, false, false);
        Stage.images[0].draw(graphics, 48, y - 3, 19);
        MessagePanel.drawNumber(graphics, Stage.images[0], 56, y - 3, max, false, true);
    }
    
    /**
     * Draws the animation centered at x 88, cycling its frames with the global frame counter.
     */
    public final void drawIcon(final Graphics graphics, final int x, final int y, final int animation, final int anchor) {
        final AnimationSprite frames;
        (frames = AnimationSprite.getCached(16)).drawFrame(graphics, 88, y, animation, MainCanvas.frameCounter % frames.getFrameEntryCount(animation), 0);
    }
    
    /**
     * Chapter 23 leaves for another screen; any other chapter is saved and the battle reset.
     */
    public final void setChapter(final int chapter) {
        MainCanvas.currentLevel = chapter;
        if (chapter != 23) {
            this.game.saveStore.writeRecord();
            this.game.resetBattle();
            return;
        }
        this.game.gotoScreen(false, false);
    }
    
    public final void startBlink() {
        this.blinkTimer = 8;
    }
    
    /**
     * Draws a jagged bolt between two fixed-point world points. Each end becomes screen pixels by
     * subtracting the engine camera before the shift by 10, and the end point is raised 20 pixels.
     */
    public final void drawLightning(final Graphics graphics, final int fromX, final int fromY, final int toX, final int toY, final int coreColor, final int glowColor) {
        final int endX = toX - this.game.getEngine().cameraX >> 10;
        final int endY = (toY - this.game.getEngine().cameraY >> 10) - 20;
        int x = fromX - this.game.getEngine().cameraX >> 10;
        int y = fromY - this.game.getEngine().cameraY >> 10;
        final int dx = endX - x;
        final int dy = endY - y;
        int restX = dx;
        int restY = dy;
        // step along the longer axis with random jitter on the other
        if (Math.abs(dx) < Math.abs(dy)) {
            while (dy > 0 ? restY > 4 : restY < -4) {
                final int step = dy > 0 ? 12 + MessagePanel.randomPositive(5) : -12 - MessagePanel.randomPositive(5);
                final int nextX = endX - restY * dx / dy + MessagePanel.randomPositive(15);
                restY -= step;
                // Each segment is a core line with a glow line one pixel to either side.
                graphics.setColor(coreColor);
                graphics.drawLine(x, y, nextX, y + step);
                graphics.setColor(glowColor);
                graphics.drawLine(x - 1, y, nextX - 1, y + step);
                graphics.drawLine(x + 1, y, nextX + 1, y + step);
                y += step;
                x = nextX;
            }
        }
        else {
            while (dx > 0 ? restX > 4 : restX < -4) {
                final int step = dx > 0 ? 12 + MessagePanel.randomPositive(5) : -12 - MessagePanel.randomPositive(5);
                final int nextY = endY - restX * dy / dx + MessagePanel.randomPositive(15);
                restX -= step;
                graphics.setColor(coreColor);
                graphics.drawLine(x, y, x + step, nextY);
                graphics.setColor(glowColor);
                graphics.drawLine(x, y - 1, x + step, nextY - 1);
                graphics.drawLine(x, y + 1, x + step, nextY + 1);
                x += step;
                y = nextY;
            }
        }
        graphics.setColor(coreColor);
        graphics.drawLine(x, y, endX, endY);
        graphics.setColor(glowColor);
        graphics.drawLine(x, y - 1, endX, endY - 1);
        graphics.drawLine(x, y + 1, endX, endY + 1);
    }
    
    /**
     * Shakes for the given number of frames at one pixel per frame.
     */
    public static void startShake(final int frames, final int strength) {
        Stage.shakeFrames = frames;
        Stage.shakeStep = 1;
    }
}
