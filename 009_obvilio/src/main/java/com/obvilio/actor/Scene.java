/*
 * Holds one level's actors, trigger regions, story script and on-screen status display, all loaded
 * from resource files and driven once per frame. Loading runs in steps: loadStageResources is
 * called with rising step numbers until it returns true, then loadScene is called with phases 0, 1
 * and 2, which read one shared scene stream, and resetActors then places the scripted actors. Each
 * frame update fires trigger regions the main actor enters, moves attached actors, moves the
 * camera and runs story commands, and render draws tiles, depth-sorted actors merged with
 * occluding areas, and the status bars. Most state is static and shared with the single instance
 * that loadScene creates; release drops it again.
 */
package com.obvilio.actor;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.property.Property;
import com.obvilio.ui.Screen;
import com.obvilio.ui.TextBlock;

public final class Scene {
    /**
     * One pool of reusable sprites per type index, 50 entries in all; an entry stays null until
     * loadActorPool fills it, and spawnActor takes the first sprite whose attached flag is false.
     */
    public static Sprite[][] actorPools;
    /**
     * One flag per scripted slot; disableActor sets it so spawnActor will not load that slot
     * again, and resetActors clears all of them.
     */
    private static boolean[] slotBlocked;
    /**
     * One flag per trigger record in scriptData, so a region's event fires once; kind 4 records
     * with variant 0 or 2 are never marked and can fire again.
     */
    private static boolean[] eventDone;

    /**
     * Live actors by slot: the first actorDataCount entries are scripted slots loaded from
     * actorInitData, and the 20 after them take actors spawned with slot -1.
     */
    public static Sprite[] actors;
    /**
     * Non-null actors packed to the front each update; render reorders this array in place, and
     * actorCount says how many entries are valid.
     */
    private static Sprite[] sortedActors;

    /**
     * One row per preloaded type, holding {type, pool size}; filled in loadScene phase 1 and used
     * in phase 2, at most 50 rows.
     */
    private static int[][] preloadTable;

    /**
     * Trigger records from the scene file: byte 0 is the record kind, bytes 2 and 4 a two-byte
     * spawn point, and bytes 14 to 21 a two-byte left, top, right, bottom box; later bytes depend
     * on the kind.
     */
    private static byte[][] scriptData;

    /**
     * Per scripted slot, the data passed to load(); byte 0 is the actor type spawnActor uses when
     * called with a negative type.
     */
    public static byte[][] actorInitData;

    public static int actorDataCount;

    /**
     * Number of valid entries in sortedActors after the latest update; render and the merge step
     * read only this many.
     */
    private static int actorCount;

    private static int preloadCount = 0;

    /**
     * Stays -1 until loadScene phase 2 stores the scene id.
     */
    public static int currentSceneId;

    private static byte blankFrame = 0;

    /**
     * Frame indexes into imageSets[1]; the status display in render and the label and frame
     * helpers paint these.
     */
    private static byte gaugeIconFrame = 17;

    private static byte labelFrame = 4;

    private static byte helpFrame = 3;

    private static byte menuIconFrame = 2;

    private static byte cornerFrame = 1;

    public static byte focusFrame = 18;

    public static byte cursorFrame = 19;

    public static byte skillFrame = 27;

    public static byte backFrame = 20;

    /**
     * Owner screen, set in loadScene phase 0; supplies the camera engine through getEngine and
     * takes the state changes made by exits and story commands.
     */
    private GameScreen gameState;

    /**
     * Tile map created at 176 by 156 in loadScene; it is given whole-pixel scroll values, while
     * the engine keeps positions shifted left by 10.
     */
    public com.obvilio.engine.TileMap camera;

    /**
     * Set to actors[0] by resetActors; the camera follows it and its box is tested against every
     * trigger region.
     */
    private Sprite mainActor;

    /**
     * Step of the level-clear sequence in updateSpawnState: 0 idle, then -4, -1, -2 and -3 in that
     * order; render shows the loading bars only while it is positive and soldiers are paused.
     */
    public static int loadingState;

    /**
     * Frames of screen flash left; drawFlash counts it down, and while it is positive render draws
     * only drawables that report isFixed.
     */
    public static int flashFrames;

    /**
     * Starts as 16777215 (0xFFFFFF, white) and is replaced by setFlash.
     */
    private static int flashColor;
    /**
     * Soldier whose health bar render draws at the bottom; render clears it once its health is
     * zero or less.
     */
    public static Soldier boss;

    /**
     * Indexed by boss.counter, which applyBuff sets to 1 through 5; index 0 is empty.
     */
    private static String[] skillNames;

    private static String messageText;

    /**
     * Frames left for messageText; drawMessage takes one per call, and the idle and getItem
     * commands wait for it to reach zero.
     */
    public static int messageTimer;

    /**
     * Each row holds three colors, one per pixel row of a bar, and row l colors the l-th stacked
     * segment in drawSegmentedBar, so a bar can stack at most as many segments as its table has
     * rows.
     */
    private static int[][] hpBarColors;
    private static int[][] bossHpBarColors;
    private static int[][] ghostBarColors;
    private static int[][] spBarColors;

    /**
     * Length in pixels of the trailing health bar drawn behind the real one; it falls by 2 each
     * frame and jumps straight up when health rises.
     */
    private static int displayedHp;

    /**
     * Set when an exit trigger sends the game back to the menu; it ends the trigger loop and the
     * rest of update.
     */
    public static boolean stopRequested;

    /**
     * Index of the kind 2 trigger record whose bytes 22, 23 and 27 drive the enemy waves spawned
     * in update.
     */
    private int pendingSlot;

    /**
     * Type 33 sprite placed by a kind 4 trigger; when its animation ends, update spawns the
     * follow-up chosen by pendingKind and clears it, so only one can exist at a time.
     */
    private static Sprite pendingEffect;
    /**
     * For variants 0 and 2 this is the effect's x; for variant 1 it holds the side byte (0 or not)
     * instead.
     */
    private static int pendingX;
    private static int pendingY;
    private static int pendingKind;
    /**
     * Only index 0 is filled here, by variants 0 and 2; while it holds a sprite, those variants
     * spawn nothing.
     */
    public static Plane[] effectSlots;

    /**
     * Set by the passLevelCaptor command after exits appear; a kind 0 trigger leaves the level
     * only while it is true, and resetActors skips the story ahead only while it is false.
     */
    private boolean waiting;

    /**
     * Sprite sets loaded in loading step 2; index 1 provides the digits, icons and label corners
     * of the status display.
     */
    public static com.obvilio.engine.Sprite[] imageSets;
    /**
     * Loaded in loading step 4; tileBackground repeats it across a rectangle.
     */
    private static Image tileImage;
    public static Image sceneImage;
    private static final String[] soundMimeTypes;
    /**
     * Replaced by a new Scene in loadScene phase 0; the static methods reach the current scene
     * through it.
     */
    public static Scene instance;
    /**
     * Open between loadScene phases 0 and 2, which read it in order; phase 2 closes it and sets it
     * to null.
     */
    private static InputStream sceneStream;
    public static String statusTag;
    public static String statusLog;
    /**
     * Story command names; runStoryCommands and resetActors compare property names against fixed
     * indexes of this array, so its order must not change.
     */
    private static final String[] commandNames;

    /**
     * The conditionTouchOff command waits until this is true, then clears it.
     */
    public boolean waitTouch;

    /**
     * While true, render takes one second off countdownSeconds each time more than 1000 ms have
     * passed and draws the remaining count.
     */
    public static boolean timerRunning;

    public static int countdownSeconds;

    /**
     * Soldier watched by the BossHpLow command; kept across calls and cleared when the health
     * condition is met.
     */
    private Soldier targetHero;
    private static int aliveActorCount;
    /**
     * Enemy waves still to spawn for the current kind 2 trigger, from byte 27 of its record.
     */
    private static int comboRemaining;
    public static long currentTime;
    public static long lastTickTime;
    public static int lastActorSlot;

    /**
     * Frame of the overlay render draws while captorPhase is set; render adds one per call and
     * updateSpawnState ends the overlay once it passes 20.
     */
    private int animFrame;
    private boolean captorPhase;

    /**
     * Actors held by a moveActor, actionActor or magic command across the frames it runs; the
     * matching flag below is true while such a command is in progress.
     */
    private Actor[] moveActors;
    private Actor[] actionActors;
    private Actor[] magicActors;

    private boolean moveActive;
    private boolean actionActive;
    private boolean magicActive;

    /**
     * Set by kind 1 and 2 triggers; while true and waves remain, update spawns them, and the
     * captorWait command clears it.
     */
    private boolean effectPending;

    public boolean dialogOpen;

    /**
     * Occluding areas built from kind 10 trigger records and sorted by getMaxY ascending, at most
     * 20; render merges them with the actors.
     */
    private com.obvilio.engine.FogOfWar[] routeSlots;
    private int routeCount;
    /**
     * Combined draw list of actors and occluding areas, sized sortedActors.length + 20 in
     * loadScene phase 2.
     */
    private com.obvilio.engine.Drawable[] renderQueue;
    private int renderCount;

    /**
     * Frames of screen shake left; update moves the view by shakeAmplitude pixels each frame,
     * alternating the direction.
     */
    public static int shakeFrames;
    private static int shakeAmplitude;

    /**
     * Story commands for the scene; storyIndex is the command now running, and a command that
     * needs more frames keeps it there.
     */
    private com.obvilio.property.ResourceProperties story;
    private int storyIndex;

    static {
        currentSceneId = -1;
        // Type indexes and preload rows must stay below 50, the size of both tables.
        actorPools = new Sprite[50][];
        preloadTable = new int[50][2];
        flashColor = 16777215;
        skillNames = new String[] {
        		"" , "Charge", "Fierce" , "Persevering", "Dies fights" ,"Soaring"
        };
        hpBarColors = new int[][] {
            {16383857, 16766506, 16748842},
            {15138787, 2096896, 47872},
            {15202303, 2343423, 297443},
        };
        bossHpBarColors = new int[][] {
                {16383857, 16766506, 16748842},
                {15138787, 2096896, 2337046},
                {15202303, 2343423, 297443},
            };
        ghostBarColors = new int[][] {
        	{16748585, 16711680, 16711680},
        	{16748585, 16711680, 16711680},
        	{16748585, 16711680, 16711680},
        };
        spBarColors = new int[][] {
            {5036543, 7245311, 2374573},
            {13303295, 3857663, 36266},
        };
        pendingEffect = null;
        pendingKind = -1;
        effectSlots = new Plane[] {null, null, null};
        imageSets = new com.obvilio.engine.Sprite[4];
        soundMimeTypes = new String[] {"audio/midi"};
        instance = new Scene();
        sceneStream = null;
        statusTag = "";
        statusLog = "";
        commandNames = new String[] {
            "moveActor", "actionActor", "magic", "moveMain", "ai", "move", "getItem", "dialog", "task", "unlock", "captorWait", "captorCreateEnemy", "disactiveEnemy", "passLevelCaptor", "getMagic", "abilityUp",
            "BossHpLow", "idle", "drawTip", "conditionTouchOff", "enterToHelp"
        };
        // Kept at a value of 2 or more so no wave spawns before countAliveActors is first run.
        aliveActorCount = 5;
        comboRemaining = 0;
        lastActorSlot = -1;
    }

	/**
	 * The camera and gameState are set by loadScene, so a Scene made here is not ready for update
	 * or render on its own.
	 */
	public Scene() {
        this.targetHero = null;
        this.routeSlots = new com.obvilio.engine.FogOfWar[20];
    }

    /**
     * Clears the tile map's cache and resets the screen state; both must already be set.
     */
    public final void resetView() {
        this.camera.resetCache();
        this.gameState.resetState();
    }

    public final Sprite getMainActor() {
        return this.mainActor;
    }

    public final GameScreen getGameState() {
        return this.gameState;
    }

    public final com.obvilio.engine.TileMap getCamera() {
        return this.camera;
    }

	/**
	 * Fires trigger regions first, then resolves a finished pending effect, updates actors, moves
	 * the camera, runs story commands, spawns enemy waves and applies shake, in that order, each
	 * working on the results of the step before.
	 */
	public final void update() {
        // eventDone and scriptData are allocated together in loadScene phase 1, so both have one
        // entry per record.
        for (int i = 0; i < eventDone.length; ++i) {
            byte b3 = (byte)i;
            // bytesToInt(data, offset, length) reads a field of the record: spawn point at offsets
            // 2 and 4 and region box at 14 to 21, two bytes each.
            int spawnX = com.obvilio.ui.ResourceReader.bytesToInt(scriptData[b3], 2, 2);
            int spawnY = com.obvilio.ui.ResourceReader.bytesToInt(scriptData[b3], 4, 2);
            int left = com.obvilio.ui.ResourceReader.bytesToInt(scriptData[b3], 14, 2);
            int top = com.obvilio.ui.ResourceReader.bytesToInt(scriptData[b3], 16, 2);
            int right = com.obvilio.ui.ResourceReader.bytesToInt(scriptData[b3], 18, 2);
            int bottom = com.obvilio.ui.ResourceReader.bytesToInt(scriptData[b3], 20, 2);
            // Only regions the main actor's box hits and that are not yet done are handled; a
            // record of any other kind is read but does nothing here.
            if (this.mainActor.hitsBoxFull(left, top, right, bottom) && !eventDone[b3]) {
                int actorType = com.obvilio.ui.ResourceReader.bytesToInt(scriptData[b3], 0, 1);
                switch (actorType) {
                    case 0: {
						// An exit works only after passLevelCaptor has set waiting and while the
						// hero is alive; otherwise it stays armed for a later frame.
						if(!this.waiting||Sprite.hero.dead){
							break;
						}
						waiting=false;
						eventDone[b3]=true;
			            // Byte 22 gives the next level; setting stopRequested stops the trigger
			            // loop and skips the rest of this update.
			            GameScreen.level = com.obvilio.ui.ResourceReader.bytesToInt(scriptData[b3], 22, 1);
			            this.gameState.spriteSheet.clear();
			            this.gameState.exitToMenu();
			            Scene.stopRequested = true;
						break;
					}
					case 1: {
                        // Turns on effectPending alone; comboRemaining is left as it is, so waves
                        // spawn only if some remain.
                        eventDone[b3] = true;
                        effectPending = true;
                        break;
                    }
                    case 2: {
                        eventDone[b3] = true;
                        pendingSlot = b3;
                        effectPending = true;
                        // Byte 27 is the number of waves; each wave's count and type are read
                        // later from bytes 22 and 23 of this record.
                        comboRemaining = com.obvilio.ui.ResourceReader.bytesToInt(scriptData[b3], 27, 1);
                    	break;
                    }
                    case 4 : {
                        // Byte 22 picks the variant: 0 and 2 place the effect at the spawn point
                        // and leave the record armed, 1 marks it done and places the effect beside
                        // the spawn point.
                        int facing = com.obvilio.ui.ResourceReader.bytesToInt(scriptData[b3], 22, 1);
                        switch (facing) {
                        	case 0:
                        	case 2: {
                                if (pendingEffect == null && effectSlots[0] == null) {
                                    // spawnActor returns null when the type's pool has no free
                                    // sprite or no free slot is left; then nothing is placed and
                                    // the region can try again on a later frame.
                                    pendingEffect = this.spawnActor(33, -1);
                                    if (pendingEffect != null) {
                                        pendingEffect.placeAt(0, spawnX, spawnY);
                                        pendingX = spawnX;
                                        pendingY = spawnY;
                                        pendingEffect.attached = true;
                                        pendingKind = facing;
                                    }
                                    break;
                                }
                                break;
                            }
                            case 1: {
                                eventDone[b3] = true;
                                if (pendingEffect == null) {
                                    pendingEffect = this.spawnActor(33, -1);
                                    if (pendingEffect != null) {
                                        // Byte 23 picks the side: 0 puts the effect 68 pixels
                                        // right of the spawn x (88 - 20), anything else 68 pixels
                                        // left; the side, not a position, is kept in pendingX.
                                        int facing2 = com.obvilio.ui.ResourceReader.bytesToInt(scriptData[b3], 23, 1);
                                        if (facing2 == 0) {
                                            pendingEffect.placeAt(0, spawnX + 88 - 20, spawnY);
                                        }
                                        else {
                                            pendingEffect.placeAt(0, spawnX - 88 + 20, spawnY);
                                        }
                                        pendingX = facing2;
                                        pendingY = spawnY;
                                        pendingEffect.attached = true;
                                        pendingKind = facing;
                                        break;
                                    }
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            if (stopRequested) {
                break;
            }
        }
        // Runs the frame the effect's animation ends, spawns the follow-up for its variant, then
        // restarts the effect's sequence and clears pendingEffect so a new trigger can place
        // another.
        if (pendingEffect != null) {
            if (pendingEffect.isAnimDone()) {
                switch (pendingKind) {
                    case 0: {
                        effectSlots[0] = (Plane)this.spawnActor(24, -1);
                        if (effectSlots[0] != null) {
                            // Positions are kept shifted left by 10, so pendingX is shifted before
                            // the compare. With pendingX 300 and the hero at 400 pixels (409600),
                            // 307200 is smaller, so the sprite starts 98 pixels left of and above
                            // the effect and moves down and right.
                            if (pendingX << 10 < Sprite.hero.posX) {
                                final int x = pendingX - 88 - 10;
                                final int y = pendingY - 88 - 10;
                                effectSlots[0].placeAt(2, x, y);
                                effectSlots[0].speedX = Sprite.FALL_LIMIT;
                                effectSlots[0].speedY = Sprite.FALL_LIMIT;
                            }
                            else {
                                final int n = Integer.MIN_VALUE;
                                final int x2 = pendingX + 88 + 10;
                                final int y2 = pendingY - 88 - 10;
                                // & binds tighter than |, so this state is 2 | 0x80000000, the
                                // same high bit actionActor stores as mirrorMask, and the sprite
                                // moves down and left.
                                effectSlots[0].placeAt(2 | n & 0xF0000000, x2, y2);
                                effectSlots[0].speedX = -Sprite.FALL_LIMIT;
                                effectSlots[0].speedY = Sprite.FALL_LIMIT;
                            }
                            // homeY is the depth render sorts types 23 and 24 by, so the sprite
                            // sorts by the ground line it falls to rather than its current height.
                            effectSlots[0].homeY = pendingY << 10;
                            effectSlots[0].attached = true;
                            effectSlots[0].state = 21;
                            effectSlots[0].target = null;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        // The variant 1 sprite starts 98 pixels from the hero on the side pendingX
                        // names and moves toward the hero; it is not stored in effectSlots, so it
                        // never blocks later effects.
                        final Plane instant3 = (Plane)this.spawnActor(12, -1);
                        if (instant3 != null) {
                            if (pendingX == 0) {
                                instant3.placeAt(1, (Sprite.hero.posX >> 10) + 88 + 10, pendingY);
                                instant3.speedX = -Sprite.FALL_LIMIT;
                            }
                            else {
                                instant3.placeAt(1 | 0x80000000 & 0xF0000000, (Sprite.hero.posX >> 10) - 88 - 10, pendingY);
                                instant3.speedX = Sprite.FALL_LIMIT;
                            }
                            instant3.homeY = pendingY << 10;
                            instant3.attached = true;
                            instant3.state = -1;
                            instant3.target = null;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        // The variant 2 sprite starts 94 pixels above the effect and falls; its
                        // homeY keeps it sorted at the effect's own y.
                        final Plane instant4 = (Plane)this.spawnActor(23, -1);
                        effectSlots[0] = instant4;
                        if (instant4 != null) {
                            instant4.homeY = pendingY << 10;
                            instant4.placeAt(2, pendingX, pendingY - 94);
                            instant4.speedY = Sprite.FALL_LIMIT;
                            instant4.attached = true;
                            instant4.state = 14;
                            break;
                        }
                        break;
                    }
                }
                pendingEffect.startSequence();
                pendingEffect = null;
            }
        }
        if (stopRequested) {
            return;
        }
        // Packs the non-null actors to the front so render and the update loop below walk only
        // actorCount entries.
        actorCount = 0;
        for (int i = 0; i < this.actors.length; ++i) {
            if (this.actors[i] != null) {
                this.sortedActors[actorCount++] = this.actors[i];
            }
        }
        for (int j = 0; j < actorCount; ++j) {
            if (sortedActors[j].attached) {
                // These types keep moving while soldiers are paused; every other type freezes, and
                // only frozen actors on frame 0 still animate.
                switch (sortedActors[j].type) {
                	case 18:
                	case 22:
                	case 23:
					case 31:
					case 34:
					case 44:
                	{
                		sortedActors[j].updatePhysics();
                        sortedActors[j].onUpdate();
                        break;
                	}
                	default:
                {
                    if (!Soldier.paused) {
                        sortedActors[j].updatePhysics();
                        sortedActors[j].onUpdate();
                    }
                    else if (sortedActors[j].frame == 0) {
                        sortedActors[j].animate();
                    }
                }
                }
            }
        }
        // The engine follows the main actor inside the map's pixel size; its position is shifted
        // right by 10 to give the tile map whole pixels.
        final com.obvilio.engine.Frame engine = this.gameState.getEngine();
        engine.follow(this.mainActor, this.camera.getMapPixelWidth(), this.camera.getMapPixelHeight());
        final int n2 = engine.x >> 10;
        final int n3 = engine.y >> 10;
        this.camera.setScroll(n2, n3);
        // Story commands run after actors and camera have moved, so their checks see this frame's
        // positions.
        this.runStoryCommands();
        if (this.effectPending) {
            // A new wave starts only when fewer than two enemies remain on the map. With byte 22 =
            // 4, byte 23 = 21 and comboRemaining 3, three waves of four type 21 soldiers appear,
            // each once the field is down to one enemy or none; setupAt receives each soldier's
            // index within the wave.
            if (comboRemaining > 0) {
                final int pendingSlot = this.pendingSlot;
                aliveActorCount = this.countAliveActors();
                if(aliveActorCount<2){
	                comboRemaining--;
	                final int bytesToInt = com.obvilio.ui.ResourceReader.bytesToInt(scriptData[pendingSlot], 22, 1);
	                final int n5 = com.obvilio.ui.ResourceReader.bytesToInt(scriptData[pendingSlot], 23, 1);
	                for (int l = 0; l < bytesToInt; ++l) {
	                    final Soldier soldier = (Soldier)this.spawnActor(n5, -1);
	                    if (soldier != null) {
	                        soldier.setupAt(scriptData[pendingSlot], l);
	                    }
	                }
                }
            }
            else {
                // With no waves left the pending effect ends here, so captorWait can no longer
                // find it set.
                this.effectPending = false;
            }
        }
        if (shakeFrames > 0) {
            final com.obvilio.engine.Frame engine2 = this.gameState.getEngine();
            shakeFrames--;
            // Even counts push the view by shakeAmplitude and odd counts pull it back, on both
            // axes in engine units and tile-map pixels at once.
            if ((shakeFrames & 0x1) == 0x0) {
                engine2.x += shakeAmplitude << 10;
                this.camera.scrollX += shakeAmplitude;
                engine2.y += shakeAmplitude << 10;
                this.camera.scrollY += shakeAmplitude;
            }
            else {
                engine2.x -= shakeAmplitude << 10;
                this.camera.scrollX -= shakeAmplitude;
                engine2.y -= shakeAmplitude << 10;
                this.camera.scrollY -= shakeAmplitude;
            }
        }
        // Runs after the shake so the view bounds include the shake offset.
        this.camera.updateViewBounds();
    }

    /**
     * Length is in frames, counted down by drawFlash; the color is applied on every other frame.
     */
    public static void setFlash(final int flashFrames, final int flashColor) {
        Scene.flashFrames = flashFrames;
        Scene.flashColor = flashColor;
    }

	/**
	 * The flash covers the play area between y 32 and y 220 and leaves the bars above and below
	 * alone. Even remaining counts fill it with flashColor; odd counts fill it white only when the
	 * hero's health is zero or less. Without a flash, a pending level-up fills it with 16774023 on
	 * even frame counts.
	 */
	public final void drawFlash(final Graphics graphics) {
        if (flashFrames > 0) {
            if ((--flashFrames & 0x1) == 0x0) {
                graphics.setClip(0, 32, 176, 188);
                graphics.setColor(flashColor);
                graphics.fillRect(0, 32, 176, 188);
            }
            else {
                if (Sprite.hero.health <= 0) {
                    graphics.setClip(0, 32, 176, 188);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 32, 176, 188);
                }
            }
        }
        else if (Sprite.hero.levelUpFlag && GameScreen.frameCounter % 2 == 0) {
            graphics.setClip(0, 32, 176, 188);
            graphics.setColor(16774023);
            graphics.fillRect(0, 32, 176, 188);
        }
    }

    /**
     * Draw order matters: tiles, flash, sorted actors and occluders, floating texts, overlays,
     * then the status bars, level-up handling, countdown and message on top.
     */
    public final void render(final Graphics graphics) {
        this.camera.drawTiles(graphics);
        
        this.drawFlash(graphics);
        // selection sort: lower layer first, then by depth
        final Sprite[] a3 = this.sortedActors;
        final int n = actorCount;
        int n2 = 0;
        Sprite sprite = null;
        Sprite sprite2 = null;
        int n3 = 0;
        Sprite sprite3 = null;
        for (int i = 0; i < n - 1; ++i) {
            n3 = i;
            for (int j = i + 1; j < n; ++j) {
                sprite = a3[j];
                sprite2 = a3[n3];
                if (sprite != null && sprite2 != null) {
                    int n4;
                    // Types 23 and 24 sort by homeY, all others by lastPosY.
                    if (sprite.type == 23 || sprite.type == 24) {
                        n4 = ((Plane)sprite).homeY;
                    }
                    else {
                        n4 = sprite.lastPosY;
                    }
                    int n5;
                    if (sprite2.type == 23 || sprite2.type == 24) {
                        n5 = ((Plane)sprite2).homeY;
                    }
                    else {
                        n5 = sprite2.lastPosY;
                    }
                    // A candidate goes earlier when its flags are lower, or equal with a smaller
                    // depth. Flags 0 at y 80 go before flags 0 at y 100, and any flags 1 sprite,
                    // such as an exit, goes after every flags 0 sprite.
                    n2 = (sprite.flags < sprite2.flags) ? 1 : ((sprite.flags <= sprite2.flags && n4 < n5) ? 1 : 0);
                }
                else {
                    n2 = 0;
                }
                if (n2 != 0) {
                    n3 = j;
                }
            }
            if (i != n3) {
                sprite3 = a3[i];
                a3[i] = a3[n3];
                a3[n3] = sprite3;
            }
        }
        // merge the sorted actors with the occluding areas by their bottom edge
        int n6 = 0;
        this.renderCount = 0;
        int k = 0;
        int n7 = this.routeCount;
        while (k < actorCount && n6 < n7) {
            // Both lists are sorted ascending; on a tie the actor is taken first, so it is drawn
            // before the occluder and ends up hidden behind it. This relies on loadScene having
            // sorted routeSlots.
            if (sortedActors[k].getFloorY() <= this.routeSlots[n6].getMaxY()) {
                this.renderQueue[this.renderCount++] = sortedActors[k++];
            }
            else {
                this.renderQueue[this.renderCount++] = this.routeSlots[n6++];
            }
        }
        // Whatever remains of either list is appended unchanged, since it is already in order.
        if (k < actorCount) {
            System.arraycopy(sortedActors, k, this.renderQueue, this.renderCount, actorCount - k);
            this.renderCount += actorCount - k;
        }
        if (n6 < n7) {
            System.arraycopy(this.routeSlots, n6, this.renderQueue, this.renderCount, n7 - n6);
            this.renderCount += n7 - n6;
        }
        final com.obvilio.engine.Frame engine = this.gameState.getEngine();
        // The camera offset in whole pixels is passed to each draw call to turn world positions
        // into screen positions.
        int n8 = engine.x >> 10;
        int n9 = engine.y >> 10;
        for (int l = 0; l < this.renderCount; ++l) {
            // During a flash or level-up only drawables whose isFixed returns true are drawn, so
            // the flash is not covered by moving sprites.
            if (flashFrames > 0 || Sprite.hero.levelUpFlag) {
                if (this.renderQueue[l].isFixed()) {
                    this.renderQueue[l].draw(graphics, n8, n9);
                }
            }
            else {
                this.renderQueue[l].draw(graphics, n8, n9);
            }
        }
        // Each actor's cached bounds are invalidated after drawing so the next frame works them
        // out again.
        for (int n10 = 0; n10 < actorCount; ++n10) {
            sortedActors[n10].invalidateBounds();
        }
        final Graphics g6 = graphics;
		// Each floating attack text with life left is drawn centered above its point, rises 2
		// pixels a frame and switches color on even and odd life. When life reaches zero, the
		// hero's attack slot the text names is set to null, freeing it for reuse.
		for (int n11 = 0; n11 < Sprite.hero.attacks.length; n11++) {
			if(Sprite.hero.attacks[n11]==null)
				continue;
			final Attack attack = Sprite.hero.attacks[n11];
			Attack a4 = attack;
			if ((a4.life) > 0) {
				if ((a4.life) % 2 == 0) {
					Screen.drawOutlinedText(g6, attack.text, a4.x, a4.y, 33,
							0, 16775386);
					a4.y -= 2;
				} else {
					Screen.drawOutlinedText(g6, attack.text, a4.x, a4.y, 33,
							0, 16744002);
					a4.y -= 2;
				}
				(a4.life)--;

			} else{
				Sprite.hero.attacks[a4.slot]=null;
			}
		}
		if(Sprite.hero.airborne){
			Sprite.hero.drawOverlay(graphics);
		}
        // The overlay draws frame animFrame of graphics set 13 at (88, 110); frames 2 to 4 add
        // white and colored lines across y 92 to 95. animFrame grows by one per render, which is
        // how updateSpawnState's step -2 measures time.
        if (this.captorPhase) {
        final com.obvilio.engine.Scene	scene = com.obvilio.engine.Scene.get(13);
        scene.draw(graphics, 88, 110, 1, animFrame, 0);
        switch (animFrame) {
			case 2:  {
			    graphics.setColor(16777215);
			    graphics.drawLine(0, 94, 176, 94);
			    break;
			}
			case 3:  {
			    g6.setColor(16777215);
			    g6.drawLine(0, 92, 176, 92);
			    g6.drawLine(0, 95, 176, 95);
			    g6.setColor(10023152);
			    g6.drawLine(0, 93, 176, 93);
			    g6.drawLine(0, 94, 176, 94);
			    break;
			}
			case 4: {
			    graphics.setColor(16777215);
			    graphics.drawLine(0, 94, 176, 94);
			    break;
			}
			
		}
        ++animFrame;
        }
        // Paused with a positive loadingState, only the top and bottom bars and a blinking
        // "Loading..." are drawn; the text is hidden every tenth frame.
        if (Soldier.paused && loadingState > 0) {
            Scene.tileBackground(graphics, 0, 0, 176, 32);
            graphics.setColor(6898220);
            graphics.drawLine(0, 32, 176, 32);
            Scene.tileBackground(graphics, 0, 188, 176, 32);
            graphics.setColor(6898220);
            graphics.drawLine(0, 188, 176, 188);
            if (GameScreen.frameCounter % 10 != 0) {
                Screen.drawOutlinedText(graphics, "Loading...", 88, (32 - (com.obvilio.engine.Frame.fontHeight - 1)) / 2, 17, 0, 16755234);
            }
        }else
        
        {
        	final Graphics g = graphics;
        	// The top bar's height comes from frame 0 of the status graphics plus 4, and the
        	// dividing line is drawn just below it.
        	int n12 = imageSets[1].getFrameY(0) + 2 + 2;
            Scene.tileBackground(g, 0, 0, 176, n12);
            imageSets[1].paint(graphics, 1, 2, 0);
            graphics.setColor(6898220);
            graphics.drawLine(0, n12, 176, n12);
            Screen.drawNumber(graphics, imageSets[1],40, 21, Sprite.hero.level, false);
            Screen.drawNumber(graphics, imageSets[1],135, 19, Sprite.hero.frames2[4], false);
            
        	  imageSets[1].paint(graphics, 135, 16, gaugeIconFrame);
        	graphics.setClip(0, 0, 176, 220);
            // Health maps to a 95-pixel bar: 60 health gives 57 pixels. The trailing bar drops 2
            // pixels a frame toward it, so a hit from 57 to 37 stays visible for about ten frames.
            int n13 = Sprite.hero.health * 95 / 100;
            if (displayedHp > n13) {
            	displayedHp -= 2;
            }
            else {
                displayedHp = n13;
            }
            if (n13 == 0) { 
                displayedHp = 0;
            }
            Scene.drawSegmentedBar(graphics, 35, 7, 95, Sprite.hero.health * 95 / 100, hpBarColors, true, displayedHp, ghostBarColors);
            if(Sprite.hero.energy<0){
            	Sprite.hero.energy=0;
            }
            // Full energy (100 or more) blinks a plain white 63 by 3 box on even frames instead of
            // the bar; otherwise 63 pixels stand for 100 energy.
            if (Sprite.hero.energy >= 100 &&!Sprite.hero.dead && GameScreen.frameCounter % 2 == 0) {
	            graphics.setColor(0xffffff);
	            graphics.fillRect(35, 15, 63, 3);
        	}
            else {
            	Scene.drawSegmentedBar(graphics, 35, 15, 63, Sprite.hero.energy * 63 / 100, spBarColors, false, displayedHp, null);	
            }
        	
            // The progress line is 43 pixels at most: with power 50 above nextLevelThreshold and a
            // span of 100 between the thresholds, it runs from x 45 to x 66 (45 + 50 * 43 / 100 =
            // 66).
            final int n14 = Sprite.hero.power - Sprite.hero.nextLevelThreshold;
            final int n15 = Sprite.hero.levelThreshold - Sprite.hero.nextLevelThreshold;
            if (n14 != 0) {
                graphics.setColor(16728837);
                graphics.drawLine(45, 23, 45 + n14 * 43 / n15, 23);
            }
            // The boost and guard timers are counted down here, once per rendered frame, and their
            // flags drop when they reach zero.
            if (Sprite.hero.boosted) {
                --Sprite.hero.timer;
                if (Sprite.hero.timer <= 0) {
                    Sprite.hero.timer = 0;
                    Sprite.hero.boosted = false;
                }
            }
            if (Sprite.hero.guarded) {
                --Sprite.hero.delay;
                if (Sprite.hero.delay <= 0) {
                    Sprite.hero.delay = 0;
                    Sprite.hero.guarded = false;
                }
            }
            if (Sprite.hero.boosted) {
                this.drawBar(graphics, 4, 36, 75, 3, Sprite.hero.timer, 0, 16742080);
            }
            if (Sprite.hero.guarded) {
                this.drawBar(graphics, 4, 40, 75, 3, Sprite.hero.delay, 0, 7798750);
            }
            Scene.tileBackground(graphics, 0, 188, 176, 32);
            graphics.setClip(0, 188, 176, 188);
            graphics.setColor(6898220);
            graphics.drawLine(0, 188, 176, 188);
            // The boss bar maps 300 health to 138 pixels, so 150 health gives 69. The boss is
            // dropped once its health is not above zero, which also removes the bar.
            if (boss != null) {
                if (boss.health > 0) {
                    graphics.setColor(0);
                    graphics.fillRect(17, 193, 143, 5);
                    graphics.setColor(3551008);
                    graphics.drawRect(16, 192, 144, 6);
                    // Called with the current bar length; its return value is not used here.
                    boss.isSolidTile(boss.health * 138 / 300);
                    Scene.drawSegmentedBar(graphics, 19, 194, 138, boss.health * 138 / 300, Scene.bossHpBarColors, true, boss.displayHp, Scene.ghostBarColors);
                    graphics.setColor(16748124);
                    Scene.drawLabel(graphics, 23, 201, boss.name, 4);
                    graphics.setColor(15809811);
                    graphics.drawString(skillNames[boss.counter], 151, 215, 40);
                }
                else {
                    boss = null;
                }
            }
        	imageSets[1].paint(graphics, 3, 210, menuIconFrame);
        	imageSets[1].paint(graphics, 163, 207, helpFrame);
        }
        // Level-up plays the hero's animation while render runs. On animation tick 1 it shakes the
        // view for 9 frames and adds a type 31 effect; when the animation ends, soldiers resume,
        // the hero goes idle, "Promotion!!" floats at the hero's screen position, and every enemy
        // is sent back with dropBack.
        if (Sprite.hero.levelUpFlag) {
            Sprite.hero.animate();
            if (Sprite.hero.animTick == 1) {
                setShake(9, 1);
                Sprite.hero.spawnChild(0, 31, Sprite.hero);
            }
            if (Sprite.hero.isAnimDone()) {
                Sprite.hero.levelUpFlag = false;
                Soldier.paused = false;
                Sprite.hero.setState(0, Sprite.hero.direction, Sprite.hero.mirrorMask);
                final Attack attack1 = Sprite.hero.allocateAttack();
                final com.obvilio.engine.Frame engine3 = this.gameState.getEngine();
                final int n18 = engine3.x >> 10;
                final int n19 = engine3.y >> 10;
                attack1.setText("Promotion!!", (Sprite.hero.posX >> 10) - n18 + 2, (Sprite.hero.posY >> 10) - n19 - 5);
                if (Sprite.hero.skillLevel > 2) {
                    // Descriptions start at skill level 3, so level 3 shows entry 0.
                    setMessage(Fighter.descriptions[Sprite.hero.skillLevel - 3], 20);
                }
                for (int n20 = 0; n20 < this.actors.length; ++n20) {
                    if (this.actors[n20] != null && this.actors[n20].isEnemyType()) {
                    	Soldier instant12;
                        (instant12=(Soldier)this.actors[n20]).dropBack();
                    }
                }
            }
        }
        // Seconds drop when more than 1000 ms have passed since the last tick, measured only while
        // render runs; anchor 24 is Graphics.TOP | Graphics.RIGHT, so the text ends at the right
        // edge.
        if (timerRunning) {
            currentTime = System.currentTimeMillis();
            if (currentTime - lastTickTime > 1000L) {
                lastTickTime = currentTime;
                --countdownSeconds;
            }
            Screen.drawOutlinedText(graphics, new StringBuffer().append("Surplus").append(countdownSeconds).append("Second").toString(), 176, 34, 24, 0, 16736256);
        }
        drawMessage(graphics);
    }

	/**
	 * The time is in rendered frames, since drawMessage takes one per call.
	 */
	public static void setMessage(final String s, final int n) {
        messageText = s;
        messageTimer = n;
    }

	/**
	 * The box is the text width plus 20 pixels wide and the font height plus 2 high. Anchor bit 8
	 * (Graphics.RIGHT) moves it left by its width and bit 0x20 (Graphics.BOTTOM) moves it up by
	 * its height; render passes 4, so (23, 201) is the top-left corner. The four corner pieces
	 * reuse labelFrame with the high flip bits set.
	 */
	public static void drawLabel(final Graphics graphics, int n, int n2, final String s, final int n3) {
        graphics.setColor(4352);
        final int n4 = 20 + graphics.getFont().stringWidth(s);
        final int n5 = 2 + com.obvilio.engine.Frame.fontHeight;
        if ((n3 & 0x8) >> 3 != 0) {
            n -= n4;
        }
        if ((n3 & 0x20) >> 5 != 0) {
            n2 -= n5;
        }
        graphics.fillRect(n, n2, n4, n5);
        final int frameX = imageSets[1].getFrameX(Scene.labelFrame);
        imageSets[1].paint(graphics, n + frameX, n2 - 1, Scene.labelFrame | 0x80000000);
        imageSets[1].paint(graphics, n + frameX, n2 + n5 + 1, Scene.labelFrame | 0x80000000 | 0x40000000);
        imageSets[1].paint(graphics, n + frameX + n4 - 2 * imageSets[1].getFrameX(Scene.labelFrame), n2 - 1, Scene.labelFrame);
        imageSets[1].paint(graphics, n + frameX + n4 - 2 * imageSets[1].getFrameX(Scene.labelFrame), n2 + n5 + 1, Scene.labelFrame | 0x40000000);
        graphics.setColor(12485201);
        graphics.drawLine(n + 1, n2 + 5, n + 1, n2 + n5 - 5);
        graphics.drawLine(n + n4 - 2, n2 + 5, n + n4 - 2, n2 + n5 - 5);
        graphics.setColor(12483153);
        graphics.drawString(s, n + 10, n2 + 1, 20);
    }

    /**
     * Fills a black 75 by 3 strip at x 4 on row n2, then a one-pixel line of color n7 whose length
     * is (n5 - 2) * 75 / 300; a timer of 152 gives a 37-pixel line.
     */
    private void drawBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        graphics.setColor(0);
        graphics.fillRect(4, n2, 75, 3);
        graphics.setColor(n7);
        final int n8 = (n5 - 2) * 75 / 300;
        graphics.fillRect(5, n2 + 1, n8, 1);
    }

    /**
     * Repeats tileImage across the rectangle, stepping by the image's height on both axes and
     * drawing one tile past each edge, clipped to the rectangle plus one pixel. With a 16-pixel
     * tile over 176 by 32, that is 12 tiles per row on rows 0, 16 and 32. The clip is reset to the
     * full 176 by 220 screen afterwards.
     */
    public static void tileBackground(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        graphics.setClip(n, n2, n3 + 1, n4 + 1);
        int n5 = n;
        int n6 = n2;
        final int height = Scene.tileImage.getHeight();
        while (true) {
            graphics.drawImage(Scene.tileImage, n5, n6, 20);
            n5 += height;
            if (n5 > n + n3) {
                n5 = n;
                n6 += height;
                if (n6 > n2 + n4) {
                    break;
                }
            }
        }
        graphics.setClip(0, 0, 176, 220);
    }

    /**
     * Fills the whole 176 by 220 screen with tiles, draws a border and places the corner piece in
     * each corner, flipped with the high bits to face inward.
     */
    public static void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        Scene.tileBackground(graphics, 0, 0, 176, 220);
        graphics.setColor(11301174);
        graphics.drawRect(0, 0, 175, 219);
        imageSets[1].paint(graphics, 0, 0, Scene.cornerFrame);
        imageSets[1].paint(graphics, 0, 220, Scene.cornerFrame | 0x40000000);
        imageSets[1].paint(graphics, 176, 0, Scene.cornerFrame | 0x80000000);
        imageSets[1].paint(graphics, 176, 220, Scene.cornerFrame | 0x80000000 | 0x40000000);
    }


    /**
     * Draws one horizontal line per color, row i at y n2 + i, from x n to n + n3, so each line
     * covers n3 + 1 pixels; length 0 draws nothing.
     */
    private static void drawColorStripes(final Graphics graphics, final int n, final int n2, final int n3, final int[] array) {
        if (n3 == 0) {
            return;
        }
        for (int i = array.length - 1; i >= 0; --i) {
            graphics.setColor(array[i]);
            graphics.drawLine(n, n2 + i, n + n3, n2 + i);
        }
    }

    // draws the value as stacked bars of width n3, one color set per full bar
    private static void drawSegmentedBar(final Graphics graphics,final int n,final int n2,final int n3,int n4,
    		final int[][] array,boolean gh,int hpy,int[][] gc) {
			// The segment count is n4 / n3 rounded up and capped at the table's row count; a zero
			// value returns before anything, trailing bar included, is drawn. For n4 150 and n3 95
			// that is 2 segments of 95 and 55 pixels, both starting at x n, so the second, in row
			// 1's colors, overdraws the start of the first.
			int maxbar;
			if (n4 % n3 == 0) {
				if (n4 == 0)
					return;
				maxbar = n4 / n3;
			} else {
				maxbar = n4 / n3 + 1;
			}
			if(maxbar>array.length)
				maxbar=array.length;
			final int[] barLens=new int[maxbar],ghostLen=new int[maxbar];
			for (int l = 0; l < maxbar; l++)
			{
				barLens[l] = (n4 - n3 * (l)) < n3 ? (n4 - n3 * (l)) : n3;
			}
			// Trailing lengths are taken from hpy but only for as many segments as the real value
			// has, and each trailing segment is drawn in gc[0] before its real segment so the real
			// bar covers it.
			if(gh)
				for (int l = 0; l < maxbar; l++){
					ghostLen[l] = (hpy - n3 * (l)) < n3 ? (hpy - n3 * (l)) : n3;
				}
			for (int l = 0; l < maxbar; l++){
				if(ghostLen[l]>0 && gh)
					Scene.drawColorStripes(graphics, n, n2, ghostLen[l], gc[0]);
				if(barLens[l]>0)
					Scene.drawColorStripes(graphics, n, n2, barLens[l], array[l]);		
			}
    }

    /**
     * Counts down once per call; when the count reaches zero it clears Screen.label's text, lines
     * and layout fields so the next label is laid out from scratch.
     */
    public static void drawMessage(final Graphics graphics) {
        if (messageTimer > 0) {
            --messageTimer;
            Screen.drawTitleBar(graphics, 110, 16, messageText, 4352, 2054720, 4507533);
            if (messageTimer == 0) {
                final TextBlock label = Screen.label;
                final TextBlock tb=label;
                tb.text="";
                tb.lines=null;
                tb.originX=tb.originY=tb.maxWidth=tb.textHeight=-1;
            }
        }
    }

    /**
     * Frees every pooled sprite, clears blocked slots and done triggers, empties both actor arrays
     * and loads each scripted slot again from actorInitData. The main actor and camera are taken
     * from actors[0], so slot 0 must spawn.
     */
    public final void resetActors() {
        for (int i = 0; i < Scene.actorPools.length; ++i) {
            for (int j = 0; Scene.actorPools[i] != null && j < Scene.actorPools[i].length; ++j) {
                Scene.actorPools[i][j].attached = false;
            }
        }
        for (int k = 0; k < Scene.slotBlocked.length; ++k) {
            Scene.slotBlocked[k] = false;
        }
        for (int l = 0; l < Scene.eventDone.length; ++l) {
            Scene.eventDone[l] = false;
        }
        for (int n = 0; n < this.actors.length; ++n) {
            this.actors[n] = null;
        }
        for (int n2 = 0; n2 < this.sortedActors.length; ++n2) {
            this.sortedActors[n2] = null;
        }
        for (int n3 = 0; n3 < Scene.actorDataCount; ++n3) {
            this.spawnActor(-1, n3);
        }
        // On a reload, soldiers resume and every disactiveEnemy command in the whole story is
        // replayed, so actors stopped before stay stopped.
        if (GameScreen.needsReload) {
            GameScreen.needsReload = false;
            Soldier.paused = false;
            final int count = this.story.getCount();
            for (storyIndex = 0; storyIndex < count; ++storyIndex) {
                final Property property = this.story.getProperty(storyIndex);
                if (property.getName().compareTo(Scene.commandNames[12]) == 0) {
                    final int[] ints;
                    final int[] array = ints = property.getInts();
                    for (int n4 = 0; n4 < ints.length; ++n4) {
                        if (this.actors[array[n4]] != null) {
                            this.actors[array[n4]].stopSequence();
                        }
                    }
                }
            }
            // That loop leaves storyIndex at the end of the story, so while waiting is set no
            // further commands run; otherwise the index moves to the first BossHpLow,
            // passLevelCaptor or task command, or to the end if there is none.
            if (!this.waiting) {
                // skip ahead to the next boss, level exit or task command
                final int count2 = this.story.getCount();
                String name;
                for (storyIndex = 0; storyIndex < count2
                        && (name = this.story.getProperty(storyIndex).getName()).compareTo(Scene.commandNames[16]) != 0
                        && name.compareTo(Scene.commandNames[13]) != 0
                        && name.compareTo(Scene.commandNames[8]) != 0; ++storyIndex) {
                }
            }
        }
        this.mainActor = this.actors[0];
        final com.obvilio.engine.Frame engine = this.gameState.getEngine();
        // snapTo places the camera at once, where update's follow moves it gradually; the tile
        // map's cache is then reset for the new view.
        engine.snapTo(this.actors[0], this.camera.getMapPixelWidth(), this.camera.getMapPixelHeight());
        final int n5 = engine.x >> 10;
        final int n6 = engine.y >> 10;
        this.camera.setScroll(n5, n6);
        this.camera.resetCache();
    }

	/**
	 * A negative type takes the type from byte 0 of the slot's data. The type's pool must be
	 * loaded, and the first sprite not attached is used; if all are attached, or no free slot is
	 * left, null is returned.
	 */
	public final Sprite spawnActor(int type, final int slot) {
       if (type < 0) {
            type = Scene.actorInitData[slot][0];
       }
      Sprite pooled = null;
      int i;
      for (i = 0; i < actorPools[type].length && (pooled = actorPools[type][i]).attached; ++i) {}
      if (i < Scene.actorPools[type].length) {
          // Slot -1 takes the first empty index at or past actorDataCount and calls reset; a
          // scripted slot is loaded from its data unless disableActor blocked it, and replaces
          // whatever actor was there.
          if (slot < 0) {
              for (int j = Scene.actorDataCount; j < this.actors.length; ++j) {
                  if (this.actors[j] == null) {
                      this.actors[j] = pooled.attachTo(this, j);
                      this.actors[j].reset();
                      return pooled;
                  }
              }
          }
          else if (!Scene.slotBlocked[slot]) {
              (this.actors[slot] = pooled.attachTo(this, slot)).load(Scene.actorInitData[slot]);
              return pooled;
          }
      }
      return null;
   }

    /**
     * Detaches the actor so its pooled sprite can be reused and empties the slot; an empty slot is
     * left alone.
     */
    public final void removeActor(final int n) {
        if (this.actors[n] == null) {
            return;
        }
        this.actors[n].attached = false;
        this.actors[n] = null;
    }

    /**
     * Like removeActor, but a scripted actor that is not beyond the stage also blocks its slot
     * until the next resetActors; slotBlocked has only actorDataCount entries, so this is for
     * scripted slots.
     */
    public final void disableActor(final int n) {
        if (this.actors[n] == null) {
            return;
        }
        this.actors[n].attached = false;
        if (!this.actors[n].isBeyondStage()) {
            Scene.slotBlocked[n] = true;
        }
        this.actors[n] = null;
    }

    public static void setShake(final int shakeFrames, final int shakeAmplitude) {
        Scene.shakeFrames = shakeFrames;
        Scene.shakeAmplitude = shakeAmplitude;
    }

    /**
     * Drops the scene's arrays, story and camera. Pools of types that
     * com.obvilio.engine.Scene.isKept reports are kept but lose their stage and tile-map
     * references; others are emptied so loadActorPool builds them again. The camera is set to
     * null, so this Scene must not be updated or drawn afterwards.
     */
    public final void release() {
        this.camera.release();
        this.camera = null;
        this.story = null;
        for (int i = 0; i < this.actors.length; ++i) {
            this.actors[i] = null;
        }
        this.actors = null;
        for (int j = 0; j < this.sortedActors.length; ++j) {
            this.sortedActors[j] = null;
        }
        this.sortedActors = null;
        for (int k = 0; k < Scene.actorPools.length; ++k) {
            if (com.obvilio.engine.Scene.isKept(k, 1)) {
                if (Scene.actorPools[k] != null) {
                    for (int l = 0; l < Scene.actorPools[k].length; ++l) {
                        Scene.actorPools[k][l].stage = null;
                        Scene.actorPools[k][l].tileMap = null;
                    }
                }
            }
            else if (Scene.actorPools[k] != null) {
                for (int n = 0; n < Scene.actorPools[k].length; ++n) {
                    Scene.actorPools[k][n] = null;
                }
                Scene.actorPools[k] = null;
            }
        }
        for (int n2 = 0; n2 < Scene.actorInitData.length; ++n2) {
            Scene.actorInitData[n2] = null;
        }
        Scene.actorInitData = null;
        for (int n3 = 0; n3 < Scene.scriptData.length; ++n3) {
            Scene.scriptData[n3] = null;
        }
        Scene.scriptData = null;
        for (int n4 = 0; n4 < this.renderQueue.length; ++n4) {
            this.renderQueue[n4] = null;
        }
        for (int n5 = 0; n5 < this.routeSlots.length; ++n5) {
            this.routeSlots[n5] = null;
        }
        this.routeSlots = null;
        this.renderQueue = null;
        Scene.eventDone = null;
        Scene.slotBlocked = null;
        this.gameState.resetState();
        System.gc();
    }

    /**
     * Does nothing if the type's pool exists, so pools kept through release are reused and the
     * first size asked for wins. Every sprite shares com.obvilio.engine.Scene.get(n), so that
     * resource must be loaded first, as each caller does.
     */
    private static void loadActorPool(final int n, final int n2) {
        if (Scene.actorPools[n] != null) {
            return;
        }
        Scene.actorPools[n] = new Sprite[n2];
        for (int i = 0; i < n2; ++i) {
            Scene.actorPools[n][i] = Sprite.create(n, com.obvilio.engine.Scene.get(n));
        }
    }

    
    /**
     * Does one loading step per call and returns true only at step 19, so the caller advances the
     * step until then; steps without a case do nothing. Later code depends on these steps: the
     * status display needs step 2's image sets and tileBackground needs step 4's tile.
     */
    public static boolean loadStageResources(int
            stage) {
            switch (stage) {
            case 0: {
                GameScreen.loadSprites();
                break;
            }
            case 2: {
                imageSets[0] = com.obvilio.engine.Sprite.load(39, 1);
                imageSets[1] = com.obvilio.engine.Sprite.load(41, 1);
            	break;
            }
            case 4: {
                tileImage = com.obvilio.ui.ResourceReader.loadImage("/res/sptpng4.bin", (byte) 3);
                break;
            }
            case 5: {
            com.obvilio.engine.Scene.load(19, 1);
            loadActorPool(19, 20);
                break;
            }
            case 6: {
            com.obvilio.engine.Scene.load(42, 1);
            loadActorPool(42, 2);
                break;
            }
            case 7: {
            	com.obvilio.engine.Scene.load(0, 1);
                loadActorPool(0, 1);         
            com.obvilio.engine.Scene.load(26, 1);    
            loadActorPool(26, 2);
                break;
            }
            case 8: {
            	com.obvilio.engine.Scene.load(25, 1);
                loadActorPool(25, 10);
                break;
            }
            case 9: {
            com.obvilio.engine.Scene.load(22, 1);
            loadActorPool(22, 10);
            com.obvilio.engine.Scene.load(34, 1);
            loadActorPool(34, 5);
            com.obvilio.engine.Scene.load(21, 1);
            loadActorPool(21, 3);
                break;
            }
            case 10: {
            	com.obvilio.engine.Scene.load(23, 1);
                loadActorPool(23, 10);
                break;
            }
            case 11: {
            	com.obvilio.engine.Scene.load(18, 1);
                loadActorPool(18, 10);
                break;
            }
            case 12: {
            	com.obvilio.engine.Scene.load(31, 1);
                loadActorPool(31, 10);
                break;
            }
            case 13: {
                (GameScreen.soundManager = com.obvilio.ui.AudioPlayer.create(0, "/res/sound.bin", soundMimeTypes)).setVolume(100);
                break;
            }
            case 14: {
            	com.obvilio.engine.Scene.load(24, 1);
                loadActorPool(24, 10);
                break;
            }
            case 15: {
                com.obvilio.engine.Scene.load(29, 1);
                GameScreen.backgroundSprite = Sprite.create(29, com.obvilio.engine.Scene.get(29));
                break;
            }
            case 17: {
                com.obvilio.engine.Scene.load(13, 1);
                break;
            }
            case 18: {
            	loadSceneImage();
                break;
            }
            case 19: {
                return true;
            }
            }
            return false;
        }


    public static void loadSceneImage() {
        sceneImage = com.obvilio.ui.ResourceReader.loadImage("/res/sptpng3.bin", (byte) 6);
    }

    public static void releaseSceneImage() {
        sceneImage = null;
    }

    /**
     * Loads scene n in three calls, n2 = 0, 1, 2, which must come in that order because they read
     * one stream in sequence. Phases 0 and 1 return false even when they succeed; only phase 2
     * returns true, and any exception prints a trace and returns false.
     */
    public static boolean loadScene(final GameScreen gameState, final int n, final int n2) {
        try {
            switch (n2) {
                case 0: {
                    (Scene.instance = new Scene()).camera = new com.obvilio.engine.TileMap(176, 156);
                    Scene.instance.gameState = gameState;
                    com.obvilio.ui.ResourceReader.readShort(sceneStream = com.obvilio.ui.ResourceReader.openStream("/res/scene.bin", n));
                    com.obvilio.ui.ResourceReader.readShort(sceneStream);
                    // A value of 2 here means two more bytes come before the byte skipped next and
                    // the tile map id read after it.
                    if (sceneStream.read() == 2) {
                        com.obvilio.ui.ResourceReader.readByte(sceneStream);
                        com.obvilio.ui.ResourceReader.readByte(sceneStream);
                    }
                    com.obvilio.ui.ResourceReader.readByte(sceneStream);
                    final byte readByte = com.obvilio.ui.ResourceReader.readByte(sceneStream);
                    Scene.instance.camera.load(readByte);
                    statusLog = "loadScene, case=0";
                    break;
                }
                case 1: {
                    preloadCount = sceneStream.read();
                    for (int i = 0; i < preloadCount; ++i) {
                        Scene.preloadTable[i][0] = com.obvilio.ui.ResourceReader.readByte(sceneStream);
                        byte b;
                        // The pool size is the sum of the two bytes after the type: bytes 5 and 3
                        // give a pool of 8 sprites.
                        Scene.preloadTable[i][1] = (b = (byte)com.obvilio.ui.ResourceReader.readByte(sceneStream)) + com.obvilio.ui.ResourceReader.readByte(sceneStream);
                    }
                    final int n5;
                    Scene.scriptData = new byte[n5 = com.obvilio.ui.ResourceReader.readByte(sceneStream)][];
                    Scene.eventDone = new boolean[n5];
                    for (int k = 0; k < n5; ++k) {
                        final int n6;
                        final int n7 = n6 = com.obvilio.ui.ResourceReader.readByte(sceneStream);
                        // Each record stores its extra length, and 22 is added for the fixed
                        // fields, so a stored 6 reads 28 bytes.
                        Scene.scriptData[k] = new byte[n7 + 22];
                        sceneStream.read(Scene.scriptData[k]);
                    }
                    // Scripted slots come first, with 20 more for actors spawned at run time;
                    // sortedActors gets the same size.
                    Scene.actors = new Sprite[(Scene.actorDataCount = sceneStream.read()) + 20];
                    Scene.sortedActors = new Sprite[Scene.actorDataCount + 20];
                    Scene.actorInitData = new byte[Scene.actorDataCount][];
                    Scene.slotBlocked = new boolean[Scene.actorDataCount];
                    for (int l = 0; l < Scene.actorDataCount; ++l) {
                        final int n8;
                        final int n9 = n8 = com.obvilio.ui.ResourceReader.readByte(sceneStream);
                        // Each slot's data is its stored length plus 7 bytes.
                        Scene.actorInitData[l] = new byte[n9 + 7];
                        sceneStream.read(Scene.actorInitData[l]);
                    }
                    statusLog = "loadScene, case=1";
                    break;
                }
                case 2: {
                    // Each preloaded type's graphics are loaded before its pool, which
                    // loadActorPool requires.
                    for (int n10 = 0; n10 < preloadCount; ++n10) {
                        com.obvilio.engine.Scene.load(Scene.preloadTable[n10][0], 2);
                        loadActorPool(Scene.preloadTable[n10][0], Scene.preloadTable[n10][1]);
                    }
                    sceneStream.close();
                    statusLog = "loadScene, aniLoadOver";
                    Scene as=Scene.instance;
                    try {
                        as.renderQueue = new com.obvilio.engine.Drawable[Scene.sortedActors.length + 20];
                        as.routeCount = 0;
                        for (int length = Scene.scriptData.length, n11 = 0; n11 < length; ++n11) {
                            // Kind 10 records become occluding areas: their box is turned into
                            // tile columns and rows and passed as {first column, last column,
                            // first row, last row}.
                            if (Scene.scriptData[n11][0] == 10) {
                                final int bytesToInt = com.obvilio.ui.ResourceReader.bytesToInt(Scene.scriptData[n11], 14, 2);
                                final int bytesToInt2 = com.obvilio.ui.ResourceReader.bytesToInt(Scene.scriptData[n11], 16, 2);
                                final int bytesToInt3 = com.obvilio.ui.ResourceReader.bytesToInt(Scene.scriptData[n11], 18, 2);
                                final int bytesToInt4 = com.obvilio.ui.ResourceReader.bytesToInt(Scene.scriptData[n11], 20, 2);
                                final int n12 = as.camera.toColumn(bytesToInt);
                                final int n13 = as.camera.toRow(bytesToInt2);
                                final int n14 = as.camera.toColumnEnd(bytesToInt3);
                                final int n15 = as.camera.toRowEnd(bytesToInt4);
                                final int[] array2 = {n12, n14, n13, n15};
                                as.routeSlots[as.routeCount++] = new com.obvilio.engine.FogOfWar(as.camera, array2, as.renderQueue);
                            }
                        }                 
                        
                        // insertion sort of the occluding areas by their bottom edge
			            final int b2 =as. routeCount;
			            // Equal bottom edges keep their record order, since only strictly smaller
			            // values move back.
			            for (int n16 = 1; n16 < b2; ++n16) {
			                final com.obvilio.engine.FogOfWar c = as.routeSlots[n16];
			                int j;
			                for (j = n16; j > 0 && c.getMaxY() < as.routeSlots[j - 1].getMaxY(); --j) {
			                    as.routeSlots[j] = as.routeSlots[j - 1];
			                }
			                as.routeSlots[j] = c;
			            }
                    }
                    catch (Exception ex) {
                		System.out.println("Scene::loadShelterMap() ERROR is : " + ex);    	
                    }
                    statusLog = "loadScene, ShelterMapLoadOver";
                    Scene.sceneStream = null;
                    currentSceneId = n;
                    // Soldiers stay paused after loading until an ai command or a reload in
                    // resetActors releases them.
                    Soldier.paused = true;

                    Scene.instance.story = new com.obvilio.property.ResourceProperties();
                    // The story file is chosen by the tens of the scene id and the section by its
                    // units: scene 23 reads section 3 of story2.bin.
                    Scene.instance.story.load("/res/story" + n / 10 + ".bin", n % 10);
                    Scene.instance.storyIndex = 0;
                    statusLog = "loadScene, case=2";
                    return true;
                }
            }
            return false;
        }
        catch (Exception ex2) {
        	ex2.printStackTrace();
            return false;
        }
    }
    
    /**
     * Replaces the story with the section of storyMap.bin for the current stage and starts it from
     * the first command.
     */
    public final void loadStoryMap() {
        (Scene.instance.story = new com.obvilio.property.ResourceProperties()).load("/res/storyMap.bin", GameScreen.stage);
        Scene.instance.storyIndex = 0;
    }

	/**
	 * Runs the story as far as it can go this call, then reports whether every command has been
	 * passed.
	 */
	public final boolean isStoryFinished() {
	    this.runStoryCommands();
	    if (Scene.instance.storyIndex == Scene.instance.story.getCount()) {
	        return true;
	    }
	    return false;
	}
	
	// runs story commands in order until one of them needs more frames
	private void runStoryCommands() {
	// Each command sets b3 true to stay on the same command until the next call, or false to move
	// on, so any number of instant commands can run in one call.
	int i = this.story.getCount();
	    while (this.storyIndex < i) {
	        final Property property = this.story.getProperty(this.storyIndex);
	        boolean b3 = false;
	        String s2;
	        if ((s2 = property.getName()).compareTo(Scene.commandNames[0]) == 0) {
	            int k;
	            int[] ints;
	            // Arguments are triples of slot, x, y. The first call loads slots not attached and
	            // stores isBlockedAt(x, y) in spareA as a frame count; later calls take one per
	            // frame and run physics while it stays above zero.
	            k = (ints = property.getInts()).length / 3;
	            int[][] array = new int[k][];
	            for (int n = 0; n < k; ++n) {
	                array[n] = new int[3];
	                for (int n2 = 0; n2 < 3; ++n2) {
	                    array[n][n2] = ints[n * 3 + n2];
	                }
	            }
	            int[][] array2 = array;
				boolean b2;
				if (!this.moveActive) {
				    this.moveActors = new Actor[array2.length];
				    for (int n4 = 0; n4 < array2.length; ++n4) {
				        if (this.actors[array2[n4][0]] == null || !this.actors[array2[n4][0]].attached) {
				            this.actors[array2[n4][0]] = this.spawnActor(-1, array2[n4][0]);
				        }
				        this.moveActors[n4] = (Actor)this.actors[array2[n4][0]];
				        int x = array2[n4][1] << 10;
				        int y = array2[n4][2] << 10;
				        this.moveActors[n4].spareA = this.moveActors[n4].isBlockedAt(x, y);
				    }
				    this.moveActive = true;
				    b2 = true;
				}else{
				    int undoneCount =0;
				    for (int n5 = 0; n5 < array2.length; ++n5) {
						this.moveActors[n5].spareA--;
						if (this.moveActors[n5].spareA > 0) {
							this.moveActors[n5].updatePhysics();
							undoneCount++;
							continue;
						}
						// The first actor whose count has run out ends this call's loop, so actors
						// after it are not moved this frame; one still in action 1 is stopped and
						// set idle.
						if(this.moveActors[n5].action == 1){
							this.moveActors[n5].speedY = 0;
							this.moveActors[n5].speedX = 0;
							this.moveActors[n5].setState(0, this.moveActors[n5].direction, this.moveActors[n5].mirrorMask);
						}
						break;
				    }
				    if (undoneCount != 0) {b2 = true;}
				    else {
				        this.moveActive = false;
				        this.moveActors = null;
				        b2 = false;
				    }
				}
				b3 = b2;
	        }
	        else if (s2.compareTo(Scene.commandNames[1]) == 0) {
	            int l;
	            int[] ints2;
	            // Arguments are groups of four: slot, state, mirror flag (0 or not) and repeat
	            // count. The state is set with the high mirror bit added, and each finished
	            // animation uses one repeat.
	            l = (ints2 = property.getInts()).length / 4;
	            int[][] array4 = new int[l][];
	            for (int n6 = 0; n6 < l; ++n6) {
	                array4[n6] = new int[4];
	                for (int n7 = 0; n7 < 4; ++n7) {
	                    array4[n6][n7] = ints2[n6 * 4 + n7];
	                }
	            }
	            final int[][] param2 = array4;
	            boolean b2;
	            if (! this.actionActive) {
	                this.actionActors = new Actor[param2.length];
	                for (int n8 = 0; n8 < param2.length; ++n8) {
	                    this.actionActors[n8] = (Actor)this.actors[param2[n8][0]];
	                    int n3 = param2[n8][1];
	                    int n4 = param2[n8][2];
	                    if (n4==0) {
	                        this.actionActors[n8].mirrorMask = 0;
	                    }
	                    else {
	                        this.actionActors[n8].mirrorMask = Integer.MIN_VALUE;
	                    }
	                    this.actionActors[n8].spareA = param2[n8][3];
	                    this.actionActors[n8].setState(n3 | this.actionActors[n8].mirrorMask & 0xF0000000);
	                }
	                this.actionActive = true;
	                b2 = true;
	            }
	            else {
	                int undoneCount = 0;
	                for (int n9 = 0; n9 < param2.length; ++n9) {
	                    if(this.actionActors[n9].isAnimDone()) {
	                    	this.actionActors[n9].spareA--;
	                        if (this.actionActors[n9].spareA <= 0) {
	                            // Once repeats run out, an actor not already in action 0 goes idle
	                            // and the loop ends for this call.
	                            if(this.actionActors[n9].action != 0)
	                            	this.actionActors[n9].setState(0, this.actionActors[n9].direction, this.actionActors[n9].mirrorMask);
	                            break;
	                        }
	                        // Clearing animDone lets the next repeat of the same animation play.
	                        this.actionActors[n9].animDone=false;
	                    }
	                    
	                    if(!this.actionActors[n9].animDone)
	                        this.actionActors[n9].animate();
	                    
	                    undoneCount++;
	                }
	                if (undoneCount != 0) {b2 = true;}
	                else {
	                    this.actionActive = false;
	                    for (int n5 = 0; n5 < param2.length; ++n5) {
	                        this.actionActors[n5].animDone=false;
	                    }
	                    b2 = false;
	                }
	            }
	            b3 = b2;
	        }
	        else if (s2.compareTo(Scene.commandNames[2]) == 0) {
	            int l;
	            int[] ints2;
	            // Arguments are triples of slot, skill and frames; slot 0 also gets a type 31
	            // effect, variant 2, and the command waits until the first actor's frame count
	            // runs out.
	            final int[][] array = new int[l = ((ints2 = property.getInts()).length) / 3][];
	            for (int n6 = 0; n6 < l; ++n6) {
	                array[n6] = new int[3];
	                for (int n7 = 0; n7 < 3; ++n7) {
	                    array[n6][n7] = ints2[n6 * 3 + n7];
	                }
	            }
	            final int[][] param2 = array;
	            boolean b2 = this.magicActive;
	            if (!b2) {
	                this.magicActors = new Actor[param2.length];
	                for (int n8 = 0; n8 < param2.length; ++n8) {
	                    this.magicActors[n8] = (Actor)this.actors[param2[n8][0]];
	                    int n10 = param2[n8][1];
	                    this.magicActors[n8].spareA = param2[n8][2];
	                    if (param2[n8][0] == 0) {
	                    	this.magicActors[n8].spawnChild(2, 31, this.magicActors[n8]);
	                    }
	                    this.magicActors[n8].useSkill(n10);
	                }
	                this.magicActive = true;
	                b2 = true;
	            }else{
	                int undoneCount = 0;
	                for (int n9 = 0; n9 < param2.length; ++n9) {
	                    this.magicActors[n9].spareA--;
	                    if (this.magicActors[n9].spareA <= 0) {
	                        break;
	                    }
	                    undoneCount++;
	                }
	                if (undoneCount != 0) {b2 = true;}
	                else {
	                    this.magicActive = false;
	                    b2 = false;
	                }
	            }
	            b3 = b2;
	        }
	        else if (s2.compareTo(Scene.commandNames[3]) == 0) {
	            property.getInts();
	        }
	        else if (s2.compareTo(Scene.commandNames[4]) == 0) {
	            // 0 pauses soldiers, anything else lets them move; the command then moves on at
	            // once.
	            final int n15 = property.getInts()[0];
	            if (n15 == 0) {
	                Soldier.paused = true;
	            }
	            else {
	                Soldier.paused = false;
	            }
	        }
	        else if (s2.compareTo(Scene.commandNames[5]) == 0) {
	            // 88 and 78 are half of the 176 by 156 tile-map size set in loadScene. A negative
	            // x uses the hero's position instead, and the command waits until moveTowards
	            // reports the camera has arrived.
	            final int[] ints4 = property.getInts();
	            int n2 = 0;
	            int n3 = 0;
	            if (ints4[0] >= 0) {
	                n2 += ints4[0] - 88;
	                n3 += ints4[1] - 78;
	            }
	            else {
	                n2 += (Sprite.hero.posX >> 10) - 88;
	                n3 += (Sprite.hero.posY >> 10) - 78;
	            }
	            this.gameState.engine.setTarget(n2 << 10, n3 << 10);
	            b3 = !this.gameState.engine.moveTowards(this.camera.getMapPixelWidth(), this.camera.getMapPixelHeight());
	        }
	        else if (s2.compareTo(Scene.commandNames[6]) == 0) {
	            final int[] ints5 = property.getInts();
	            // moveActive doubles here as a given-already flag: the item is given on the first
	            // call, and the command then waits until its message has timed out.
	            if (!this.moveActive) {
	                int n17 = ints5[0];
	                // A negative second value gives the item its own random stats. Otherwise every
	                // attribute byte is set to that value.
	                if (ints5[1] < 0) {
	                    int slot;
	                    if ((slot = Sprite.hero.findFreeSlot(n17)) >= 0) {
	                        Equipment item;
	                        (item = new Equipment()).type = n17;
	                        item.randomizeStats();
	                        item.equipped = true;
	                        Sprite.hero.slots[slot].copyFrom(item);
	                        Scene.setMessage("Acquisition" + Equipment.names[item.type], 10);
	                    }
	                    else {
	                        Scene.setMessage("Equips the fence to be full, the obtained goods have discarded", 10);
	                    }
	                }
	                else {
	                    int slot;
	                    if ((slot = Sprite.hero.findFreeSlot(n17)) >= 0) {
	                        Equipment item;
	                        (item = new Equipment()).type = n17;
	                        for (int n18 = 0; n18 < item.stats.length; ++n18) {
	                            item.stats[n18] = (byte)ints5[1];
	                        }
	                        item.equipped = true;
	                        Sprite.hero.slots[slot].copyFrom(item);
	                        Scene.setMessage("Acquisition" + Equipment.names[item.type], 10);
	                    }
	                    else {
	                        Scene.setMessage("Equips the fence to be full, the obtained goods have discarded", 10);
	                    }
	                }
	                this.moveActive = true;
	                b3 = true;
	            }
	            else if (messageTimer <= 0) {
	                this.moveActive = false;
	                b3 = false;
	            }
	            else {
	                b3 = true;
	            }
	        }
	        else if (s2.compareTo(Scene.commandNames[7]) == 0) {
	            // Strings are title, a number and the text. The first call sets up the text and
	            // switches to screen state 20, and dialogOpen is set only if wrapPendingText
	            // returns false; a later call that finds it set clears it and moves on.
	            final String[] strings = property.getStrings();
	            if (!this.dialogOpen) {
	                Screen.titleText = strings[0];
	                Screen.lastValue = Integer.parseInt(strings[1]);
	                Screen.pendingText = strings[2];
	                Screen.resetTextOffset();
	                if (!this.dialogOpen && !Screen.wrapPendingText(com.obvilio.engine.Frame.graphics, 2)) {
	                	this.dialogOpen = true;
	                }
	                GameScreen.state = 20;
	                b3 = true;
	            }
	            else {
	                this.dialogOpen = false;
	                b3 = false;
	            }
	        }
	        else if (s2.compareTo(Scene.commandNames[8]) == 0) {
	            final int[] ints3 = property.getInts();
	            // Mode 0 waits for the level clear through updateSpawnState; mode 1 adds a
	            // countdown of ints[2] seconds, and if it reaches zero while running, the timer
	            // stops and the hero, set to 2 health, takes a hit of 10. Other modes never move
	            // on.
	            final int n17 = ints3[0];
	            boolean b5 = false;
	            switch (n17) {
	                case 0: {
	                    b5 = this.updateSpawnState(ints3[1]);
	                    break;
	                }
	                case 1: {
	                    if (countdownSeconds == 0) {
	                        if (!timerRunning) {
	                            countdownSeconds = ints3[2];
	                            lastTickTime = System.currentTimeMillis();
	                            timerRunning = true;
	                            b5 = true;
	                            break;
	                        }
	                        timerRunning = false;
	                        Sprite.hero.health = 2;
	                        Sprite.hero.takeHit(10, Sprite.hero, 1);
	                        b5 = false;
	                        break;
	                    }
	                    b5 = this.updateSpawnState(ints3[1]);
	                    break;
	                }
	                default: {
	                    b5 = true;
	                    break;
	                }
	            }
	            b3 = b5;
	        }
	        else if (s2.compareTo(Scene.commandNames[9]) == 0) {
	            // Resets the engine and moves on at once.
	            this.gameState.engine.reset();
	            b3 = false;
	        }
	        else if (s2.compareTo(Scene.commandNames[10]) == 0) {
	            property.getInts();
	            // Waits until a kind 1 or 2 trigger sets effectPending, then clears it and moves
	            // on.
	            if (this.effectPending) {
	                this.effectPending = false;
	                b3 = false;
	            }
	            else {
	                b3 = true;
	            }
	        }
	        else if (s2.compareTo(Scene.commandNames[11]) == 0) {
	            // Stays on this command on every call.
	            property.getInts();
	            b3 = true;
	        }
	        else if (s2.compareTo(Scene.commandNames[12]) == 0) {
	            // Stops the listed actors' sequences and moves on; resetActors replays these
	            // commands after a reload.
	            final int[] ints = property.getInts();
	            for (int n4 = 0; n4 < ints.length; ++n4) {
	                if (this.actors[ints[n4]] != null) {
	                    this.actors[ints[n4]].stopSequence();
	                }
	            }
	            b3 = false;
	        }
	        else if (s2.compareTo(Scene.commandNames[13]) == 0) {
                final int[] ints = property.getInts();
                aliveActorCount = this.countAliveActors();
                // Runs when no enemy is left on the map and no effect is pending, or always on
                // level 7. It sets waiting, which arms kind 0 exit triggers, and places one type
                // 26 exit per triple of state, x, y, with flags 1 so exits sort after flag 0
                // actors.
                if ((aliveActorCount <= 0 && !effectPending)||GameScreen.level==7) {
                	this.waiting=true;
                    final int n2 = ints.length / 3;
                    final int[][] array2 = new int[n2][];
                    for (int n4 = 0; n4 < n2; ++n4) {
                        array2[n4] = new int[3];
                        for (int n5 = 0; n5 < 3; ++n5) {
                            array2[n4][n5] = ints[n4 * 3 + n5];
                        }
                    }
                    for (int n6 = 0; n6 < array2.length; ++n6) {
                        final Sprite exit = instance.spawnActor(26, -1);
                        if (exit != null) {
                            exit.placeAt(array2[n6][0], array2[n6][1], array2[n6][2]);
                            exit.attached = true;
                            exit.flags = 1;
                        }
                    }
                    b3 = false;
                }
                else {
                    b3 = true;
                }
            }
            else if (s2.compareTo(Scene.commandNames[14]) == 0) {
                property.getStrings();
                b3 = false;
            }
            else if (s2.compareTo(Scene.commandNames[15]) == 0) {
                final int[] ints8 = property.getInts();
                // applyBuff always returns false, so this command always moves on.
                b3 = this.applyBuff(ints8);
            }
            else if (s2.compareTo(Scene.commandNames[16]) == 0) {
                // Arguments are slot and percent: with maxHealth 300 and percent 50, the command
                // waits until the soldier's health drops below 150.
                final int[] ints6 = property.getInts();
                final int n19 = ints6[0];
                final int n20 = ints6[1];
                if (this.targetHero == null) {
                    this.targetHero = (Soldier)this.actors[n19];
                }
                if (this.targetHero.health < this.targetHero.maxHealth * n20 / 100) {
                    this.targetHero = null;
                    b3 = false;
                }
                else {
                    b3 = true;
                }
            }
            else if (s2.compareTo(Scene.commandNames[17]) == 0) {
                // Waits until the current message has timed out.
                property.getInts();
                if (messageTimer <= 0) {
                    b3 = false;
                }
                else {
                    b3 = true;
                }
            }
            else if (s2.compareTo(Scene.commandNames[18]) == 0) {
                final String[] strings2 = property.getStrings();
                // Shows the text for the given number of frames and moves on without waiting.
                final int int1 = Integer.parseInt(strings2[1]);
                Scene.setMessage(strings2[0], int1);
                b3 = false;
            }
            else if(s2.compareTo(Scene.commandNames[19]) == 0) {
            	// Waits until waitTouch has been set elsewhere, then clears it and moves on.
            	if(this.waitTouch){
            		this.waitTouch=false;
            		b3=false;
            	}
            	else
            	{
	            	b3=true;
            	}
            
            }
            else if (s2.compareTo(Scene.commandNames[20]) == 0) {
                // Switches to screen state 17 with its first entry selected, saves the stats and
                // shows a 20-frame hint.
                GameScreen.state = 17;
                this.gameState.subState = -1;
                GameScreen.menuIndex = 0;
                GameScreen.saveStats();
                this.gameState.popupOpen = false;
            	Scene.setMessage("Presses 5 to add the attribute spot, about the soft key may turn the page examination and the withdrawal", 20);
                b3 = false;
            }
            if (b3) {
                break;
            }
            ++this.storyIndex;
        }
	    
	}

    /**
     * Counts enemy actors whose whole-pixel position lies between 0 and the map's pixel width and
     * height, edges included; enemies off the map are not counted.
     */
    private int countAliveActors() {
        int count = 0;
        for (int i = 0; i < this.actors.length; ++i) {
            if (this.actors[i] != null && this.actors[i].isEnemyType()) {
                final Sprite sprite = this.actors[i];
                final int n2 = sprite.posX >> 10;
                final int n3 = sprite.posY >> 10;
                boolean b2;
                if (n2 >= 0 && n3 >= 0) {
                    if (n2 <= this.camera.getMapPixelWidth()) {
                        if (n3 <= this.camera.getMapPixelHeight()) {
                            b2 = false;
                        }
                        else {
                            b2 = true;
                        }
                    }
                    else {
                        b2 = true;
                    }
                }
                else {
                    b2 = true;
                }
                if (!b2) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Applies buff kind array[0] to every enemy actor: kinds 1 to 5 change attack, defense and
     * extraFlags and set counter, which selects the boss bar's skill name. Every enemy, even for
     * other kinds, gets a type 31 effect, variant 3.
     */
    private boolean applyBuff(final int[] array) {
        Soldier hero = null;
        final int n = array[0];
        for (int i = 0; i < this.actors.length; ++i) {
            if (this.actors[i] != null && this.actors[i].isEnemyType()) {
                hero = (Soldier)this.actors[i];
                switch (n) {
                    case 1: {
                        hero.extraFlags += 3072;
                        hero.counter=1;
                        break;
                    }
                    case 2: {
                        hero.attack += 5;
                        hero.extraFlags += 1024;
                        hero.counter=2;
                        break;
                    }
                    case 3: {
                        hero.defense += 3;
                        hero.extraFlags += 1024;
                        hero.counter=3;
                        break;
                    }
                    case 4: {
                        hero.attack += 10;
                        hero.extraFlags += 2048;
                        hero.counter=4;
                        break;
                    }
                    case 5: {
                        hero.attack += 5;
                        hero.defense += 3;
                        hero.extraFlags += 1024;
                        hero.counter=5;
                        break;
                    }
                }
                hero.spawnChild(3, 31, hero);
            }
        }
        return false;
    }

    // drives the level-clear sequence once the given slot is empty
    private boolean updateSpawnState(final int n) {
        // Returns true to keep the task command waiting while the slot is still filled and the
        // clear sequence has not finished.
        lastActorSlot = n;
        if (this.actors[n] != null) { }
        else {
            // Each call advances at most one step: 0 stops all enemies and the countdown; -4 waits
            // over 2000 ms, then puts the hero in state 0x21 and pauses soldiers; -1 plays the
            // hero animation and holds its last frame; -2 waits for render to push animFrame past
            // 20; -3 ends the level.
            switch (loadingState) {
                case 0: {
                    for (int i = 0; i < this.actors.length; ++i) {
                        if (this.actors[i] != null && this.actors[i].isEnemyType()) {
                            this.actors[i].stopSequence();
                        }
                    }
                    timerRunning = false;
                    loadingState = -4;
                    currentTime = System.currentTimeMillis();
                    break;
                }
                case -1: {
                    Sprite.hero.animate();
                    if (Sprite.hero.isAnimDone()) {
                        // Holding the last frame keeps the hero in the finished pose while the
                        // overlay plays.
                        Sprite.hero.animTick = Sprite.hero.animLength - 1;
                        loadingState = -2;
                        captorPhase = true;
                        animFrame = 0;
                        break;
                    }
                    break;
                }
                case -4: {
                    lastTickTime = System.currentTimeMillis();
                    if (lastTickTime - currentTime > 2000L) {
                        Sprite.hero.setState(0x21 | Sprite.hero.mirrorMask);
                        Soldier.paused = true;
                        loadingState = -1;
                        break;
                    }
                    break;
                }
                case -2: {
                    if (animFrame > 20) {
                    	animFrame = 0;
                        loadingState = -3;
                        captorPhase = false;
                        break;
                    }
                    break;
                }
                case -3: {
                    // Level 53 loads variant 7 of the scene image and goes to screen state 9; any
                    // other level goes to the result screen, state 21, sub-state 2, with a rank
                    // computed.
                    if (GameScreen.level != 53) {
                        GameScreen.state = 21;
                        gameState.subState = 2;
                        gameState.computeRank();
                    }
                    else {
                        sceneImage = com.obvilio.ui.ResourceReader.loadImage("/res/sptpng3.bin", (byte) 7);
                        GameScreen.state = 9;
                        loadingState = 0;
                        currentTime = System.currentTimeMillis();
                    }
                    // Resetting both values lets the next scene start the sequence from step 0,
                    // and returning false moves the story past the task command.
                    loadingState = 0;
                    lastActorSlot = -1;
                    return false;
                }
            }
        }
        return true;
    }

}
