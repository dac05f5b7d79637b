/*
 * Runs one loaded game scene: its tile map, its trigger events, its scripted and pooled actors,
 * its story script and the HUD drawn over them. loadScene builds the static instance in three
 * ordered steps that share one open stream, and start then resets state and places the fixed
 * actors. Each frame, update fires area triggers, advances actors and the camera, steps the story
 * script, spawns waves and applies shake. paint then sorts and draws the actors, the HUD, the
 * level-up sequence, the countdown and popups. Most state is static and shared with other classes,
 * so release must run before the next scene loads.
 */
package com.obvilio.game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Guard;

// 场景（地图+事件+角色）
public final class Scene {
    /**
     * Pools are indexed by actor ID, 0 to 49, and hold Actor objects that spawnActor reuses. An
     * entry whose active flag is false counts as free, and a null row means that ID has no pool
     * yet.
     */
    public static Actor[] actorPools[] = new Actor[50][];
    /**
     * Only rows 0 to preloadCount-1 are meaningful: loadScene step 1 fills them and step 2 reads
     * them back.
     */
    private static int preloadTable[][] = new int[50][2]; // +0 角色ID, +1 预载数量
    /**
     * Rebuilt by update from the non-null actors slots. paint then sorts it in place; it is sized
     * actorCount + 20, the same as actors.
     */
    private static Actor drawList[];
    /**
     * Number of valid leading entries in drawList after the last update.
     */
    private static int drawCount;
    /**
     * Slots below actorCount belong to the scene's fixed actors, keyed by instance ID, and slot 0
     * becomes the player in start. Slots from actorCount upward take actors spawned at run time.
     */
    public static Actor actors[];
    /**
     * One record per fixed actor; byte 0 is the actor ID that spawnActor looks up, and each record
     * is 7 bytes longer than its stored length byte.
     */
    public static byte actorScripts[][];
    /**
     * One record per trigger. update reads byte 0 as the type, bytes 2-5 as the position, bytes
     * 14-21 as the trigger rectangle, and bytes 22, 23 and 27 as parameters. A type-2 record must
     * therefore be at least 28 bytes long.
     */
    private static byte eventScripts[][];
    public com.obvilio.engine.TileMap tileMap;
    private GameScreen view;
    private Actor player; // 玩家

    /**
     * Indexed by fixed-actor instance ID. releaseActor sets an entry so spawnActor refuses that
     * instance until start clears the flags.
     */
    private static boolean removedFlags[];
    /**
     * Indexed by event number; once an entry is set, its trigger no longer fires until start
     * clears it.
     */
    private static boolean eventDone[];

    /**
     * Step of the stage-clear sequence in updateWaveState, where 0 is idle and -4, -1, -2, -3 run
     * in that order. paint draws the story bars only while this is positive.
     */
    public static int transitionState;
    /**
     * Counted down once per drawFade call; while it is positive, paint hides every actor that does
     * not report alwaysVisible.
     */
    public static int fadeFrames;
    /**
     * RGB value handed to Graphics.setColor for the flash frames.
     */
    private static int fadeColor = 16777215;
    /**
     * When set, the flash covers the whole 240x320 screen rather than the area below the 32-pixel
     * top bar; drawFade clears it once the fade has run out.
     */
    public static boolean fullScreen;

    /**
     * Count of fixed actors read from the scene stream; it doubles as the first slot that run-time
     * spawns may use.
     */
    public static int actorCount;
    private static int preloadCount = 0;
    /**
     * Stays -1 until loadScene step 2 finishes, which then stores the loaded scene number here.
     */
    public static int sceneId = -1;

    public static byte labelSelect = 18, labelConfirm = 19, labelCancel = 27, labelBack = 20, mapFrameE = 2;
    /**
     * Indexed by Enemy.rank, which applyBuff sets to 1-5, so the bottom bar can print the rank
     * name.
     */
    private static String rankNames[] = new String[]{"", "冲锋", "勇猛", "坚守", "狂暴", "高昂"};

    /**
     * Each row colours one segment of a bar longer than max. Each row's three entries are the
     * colours of three stacked bands whose pixel heights come from the matching heights array.
     */
    private static int hpBarColors[][] = new int[][]{
            {16777215, 16775936, 9012737},
            {15138787, 65288, 100612},
            {15202303, 2343423, 297443}
    };
    /**
     * Band heights used by drawColorBands: {1, 4, 1} stacks bands at y, y+1 and y+5, giving a
     * 6-pixel-tall HP bar.
     */
    private static int[] hpBarHeights = new int[]{1, 4, 1};
    private static int skillBarHeights[] = new int[]{1, 1, 1};
    private static int expBarHeights[] = new int[]{1, 3, 1};
    private static int skillBarColors[][] = new int[][]{
            {16383857, 16766506, 16748842},
            {15138787, 2096896, 2337046},
            {15202303, 2343423, 297443}
    };

    /**
     * drawSegmentedBar reads only row 0 of this table, for the lagging value drawn behind the
     * fill.
     */
    public static int[][] hpBarEdgeColors = new int[][]{
            {16748585, 16711680, 16711680},
            {16748585, 16711680, 16711680},
            {16748585, 16711680, 16711680}
    };

    /**
     * Used for the MP bar; with two rows, an MP fill of more than two bar lengths is capped at two
     * segments.
     */
    private static int[][] expBarColors = new int[][]{
            {16777215, 42751, 89225},
            {16777215, 56575, 31370}
    };
    /**
     * The HP width as last shown. paint lowers it by 2 pixels per frame toward the real width, so
     * damage drains visibly behind the bar.
     */
    private static int hpBarShown = 0;

    /**
     * Helper actor with ID 33 that a type-4 event spawns. When its action ends, update spawns the
     * follow-up effect and recycles it, and while it exists no further type-4 event can spawn
     * another.
     */
    private static Actor menuActor = null;
    public boolean dialogOpen;
    /**
     * Sub-kind 0, 1 or 2 of the type-4 event that spawned menuActor; it selects the follow-up
     * effect.
     */
    private static int pendingEventType = -1;
    /**
     * Event record whose bytes 22 and 23 give the enemy count and enemy ID for each wave.
     */
    private int pendingEventIndex;
    /**
     * Pixel position saved from a type-4 event. For sub-kind 1, spawnX holds the side byte, 0 or
     * non-zero, instead of a coordinate.
     */
    private static int spawnX, spawnY;

    /**
     * Slot 0 holds the effect from sub-kinds 0 and 2; while it is non-null, update does not start
     * another sub-kind 0 or 2 event.
     */
    public static Effect[] effects = new Effect[]{null, null, null};
    /**
     * Set by passLevelCaptor once the field is clear; a type-0 trigger fires only while it is set.
     * start also consults it.
     */
    private boolean waitingInput;
    /**
     * Set by trigger types 1 and 2. While it is set and waveTimer is positive, update spawns
     * waves, and a captorWait event consumes it.
     */
    private boolean pendingStory;
    /**
     * Set when a type-0 trigger starts a level; it ends the event loop and skips all actor and
     * camera work in that and later update calls.
     */
    public static boolean stopEvents;
    /**
     * Filled by loadCommonStep steps 2 and 3. Entry 1 supplies the HUD frames and entry 2 the
     * weapon icon and gauge.
     */
    public static com.obvilio.engine.SpriteSheet[] sprites = new com.obvilio.engine.SpriteSheet[4];
    public static Image bgImage; // 场景背景

    /**
     * Corner frame that drawLabel draws four times.
     */
    private static byte frameIndex = 4;
    /**
     * Corner frame that drawBackground draws four times.
     */
    public static byte bgFrame = 1;

    /**
     * Loaded in loadCommonStep step 0; paint draws it under each enemy, ally and projectile.
     */
    private static Image hudImage;
    /**
     * Enemy whose HP bar, rank and portrait fill the bottom bar; paint clears it once its hp
     * reaches 0.
     */
    public static Enemy targetEnemy = null;

    /**
     * loadScene step 0 replaces this with a fresh Scene, so code that holds an older reference
     * still sees the previous scene.
     */
    public static Scene instance = new Scene();
    /**
     * Stays open from loadScene step 0 through step 2, where it is closed and set to null.
     */
    private static InputStream sceneStream = null;
    public static String sceneNote = "";
    /**
     * Records the last loadScene stage reached.
     */
    public static String debugStage = "";
    /**
     * runStoryEvents dispatches on these names by index; compareTo(...) == 0 serves as a string
     * equality test.
     */
    private static final String eventNames[] = new String[]
            {"moveActor", "actionActor", "magic", "moveMain", "ai", "move",
                    "getItem", "dialog", "task", "unlock", "captorWait",
                    "captorCreateEnemy", "disactiveEnemy", "passLevelCaptor", "getMagic",
                    "abilityUp", "BossHpLow", "idle", "drawTip", "conditionTouchOff", "enterToHelp"};
    /**
     * Banner frame counter: paint draws frame animFrame and then increments it while animating,
     * and updateWaveState ends the banner once it passes 36.
     */
    private int animFrame;
    /**
     * Enemy watched by a BossHpLow event; it is kept across frames until that event finishes.
     */
    private Enemy focusedEnemy = null;
    private boolean tipShown;
    /**
     * In-progress flag shared by moveActor and getItem; the first call sets it, later calls poll,
     * and the event clears it when done.
     */
    private boolean movePlaying;
    /**
     * In-progress flag for actionActor, with the same start-then-poll pattern.
     */
    private boolean spinPlaying;
    /**
     * In-progress flag for magic, with the same start-then-poll pattern.
     */
    private boolean stepPlaying;
    /**
     * Actors that moveActor started, in parameter order; it is null between events.
     */
    private Role timedActors[];
    private Role spinActors[];
    private Role stepActors[];
    /**
     * While set, paint counts timerSeconds down and draws the remaining time.
     */
    public static boolean timerActive;
    /**
     * Seconds left on a task countdown; task type 1 treats 0 as "not started or expired".
     */
    public static int timerSeconds;
    /**
     * Shared timestamp: the countdown in paint uses it for the current time, and updateWaveState
     * uses it to mark the start of its 5-second wait.
     */
    private static long frameTimeMs;
    private static long timerStartMs;
    /**
     * Set by updateWaveState to the actor index it watches, and reset to -1 when the stage-clear
     * sequence hands off.
     */
    public static int pendingSpawnIndex = -1;
    /**
     * While set, paint draws the stage-clear banner each frame.
     */
    private boolean animating;
    /**
     * Latest result of countAliveActors, refreshed by the wave logic and by passLevelCaptor.
     */
    private static int aliveCount = 5;

    /**
     * Waves still to spawn for the current type-2 trigger, read from event byte 27.
     */
    private static int waveTimer = 0;

    /**
     * Copy of drawList after sorting, allocated in loadScene step 2 with drawList's length.
     */
    private Actor sortedActors[];
    private int sortedCount;

    /**
     * Frames of camera shake left; update decrements it once per frame.
     */
    public static int shakeFrames;
    /**
     * Pixel offset of the shake, applied alternately forward and back.
     */
    private static int shakeAmount;

    private com.obvilio.story.StoryScript storyScript;
    /**
     * Index of the current story event. runStoryEvents advances it until an event reports it needs
     * more frames, and the script is finished when it equals size().
     */
    private int storyIndex;

    // 与 Guard.expected 对应的校验值，不符时各方法直接返回
    public static int guard0 = 46822;
    public static int guard1 = 55096;
    public static int guard2 = 31318;
    public static int guard3 = 47980;
    public static int guard4 = 50074;
    public static int guard5 = 60740;
    public static int guard6 = 61164;
    public static int guard7 = 39909;

    public Scene() {
    }

    /**
     * Redraws the map buffer and drops key states recorded before the call, so input held earlier
     * is not carried into play.
     */
    public final void resume() {
        if (guard1 != Guard.expected[1]) {
            return;
        }
        this.tileMap.redraw();
        this.view.canvas.clearKeys();
    }

    public final GameScreen getView() {
        if (guard5 != Guard.expected[5]) {
            return null;
        }
        return this.view;
    }

    public final com.obvilio.engine.TileMap getTileMap() {
        if (guard0 != Guard.expected[0]) {
            return null;
        }
        return this.tileMap;
    }

    /**
     * One game frame. Triggers run first and may stop the frame, then helper-actor follow-ups,
     * actor updates, the camera, the story script, wave spawning, shake, the map and music. The
     * story runs after actors and camera so its checks see this frame's positions.
     */
    public final void update() {
        if (guard0 != Guard.expected[0]) {
            return;
        }
        int index;
        // Every trigger is tested against the player's current rectangle each frame, in event
        // order.
        for (index = 0; index < eventDone.length; ++index) {
            byte eventNo;
            int eventX = com.obvilio.util.ResourceUtil.readInt(eventScripts[eventNo = (byte) index], 2, 2);
            int eventY = com.obvilio.util.ResourceUtil.readInt(eventScripts[eventNo], 4, 2);
            int areaX = com.obvilio.util.ResourceUtil.readInt(eventScripts[eventNo], 14, 2);
            int areaY = com.obvilio.util.ResourceUtil.readInt(eventScripts[eventNo], 16, 2);
            int areaW = com.obvilio.util.ResourceUtil.readInt(eventScripts[eventNo], 18, 2);
            int areaH = com.obvilio.util.ResourceUtil.readInt(eventScripts[eventNo], 20, 2);
            // A trigger fires only while the player overlaps its rectangle and the event is not
            // yet done; sub-kinds 0 and 2 of type 4 never mark themselves done.
            if (this.player.intersects(areaX, areaY, areaW, areaH) && !eventDone[eventNo]) {
                switch (com.obvilio.util.ResourceUtil.readInt(eventScripts[eventNo], 0, 1)) {
                    // Level exit: it waits until passLevelCaptor has set waitingInput and the hero
                    // is not busy. It then loads level byte 22 and sets stopEvents, which ends
                    // this loop and skips the rest of the frame.
                    case 0:
                        if (this.waitingInput && !Actor.hero.busy) {
                            this.waitingInput = false;
                            eventDone[eventNo] = true;
                            GameScreen.levelIndex = com.obvilio.util.ResourceUtil.readInt(eventScripts[eventNo], 22, 1);
                            GameScreen.soundPlayer.stop();
                            this.view.startLevel();
                            stopEvents = true;
                        }
                        break;
                    // Marks a story point without waves; waveTimer is untouched, so unless an
                    // earlier wave is still running, pendingStory is cleared in the wave step of
                    // the same frame.
                    case 1:
                        eventDone[eventNo] = true;
                        this.pendingStory = true;
                        break;
                    // Wave trigger: byte 27 sets how many waves follow, and the wave step below
                    // spawns them from this same record.
                    case 2:
                        eventDone[eventNo] = true;
                        this.pendingEventIndex = eventNo;
                        this.pendingStory = true;
                        waveTimer = com.obvilio.util.ResourceUtil.readInt(eventScripts[eventNo], 27, 1);
                        break;
                    // Byte 22 picks the sub-kind, which is stored in pendingEventType once the
                    // helper actor exists.
                    case 4:
                        int eventKind;
                        switch (eventKind = com.obvilio.util.ResourceUtil.readInt(eventScripts[eventNo], 22, 1)) {
                            // Not marked done, so these fire again while the player stays inside.
                            // The menuActor and effects[0] checks allow only one at a time; if the
                            // pool has no free ID-33 actor, nothing is recorded and the trigger
                            // retries next frame.
                            case 0:
                            case 2:
                                if (menuActor == null && effects[0] == null) {
                                    menuActor = this.spawnActor(33, -1);
                                    if (menuActor != null) {
                                        menuActor.place(0, eventX, eventY);
                                        spawnX = eventX;
                                        spawnY = eventY;
                                        menuActor.active = true;
                                        pendingEventType = eventKind;
                                    }
                                }
                                break;
                            // Fires once; side byte 23 places the helper 100 pixels to the right
                            // of the event point when it is 0, and 100 pixels to the left
                            // otherwise.
                            case 1:
                                eventDone[eventNo] = true;
                                if (menuActor == null) {
                                    menuActor = this.spawnActor(33, -1);
                                    if (menuActor != null) {
                                        int side;
                                        if ((side = com.obvilio.util.ResourceUtil.readInt(eventScripts[eventNo], 23, 1)) == 0) {
                                            menuActor.place(0, eventX + 120 - 20, eventY);
                                        } else {
                                            menuActor.place(0, eventX - 120 + 20, eventY);
                                        }

                                        // spawnX keeps the side flag rather than an x value;
                                        // sub-kind 1 of the follow-up below tests it against 0.
                                        spawnX = side;
                                        spawnY = eventY;
                                        menuActor.active = true;
                                        pendingEventType = eventKind;
                                    }
                                }
                        }
                }
            }

            // Checked after each event so that no later trigger runs once a level exit has fired.
            if (stopEvents) {
                break;
            }
        }

        // The follow-up runs only when the helper's action has finished; the helper is then
        // recycled so another type-4 trigger can spawn one.
        if (menuActor != null && menuActor.isActionOver()) {
            switch (pendingEventType) {
                // Spawns ID 24 at a diagonal 130 pixels above the event point. It starts on the
                // left moving right and down when the point lies left of the hero, otherwise on
                // the right moving left and down.
                case 0:
                    effects[0] = (Effect) this.spawnActor(24, -1);
                    if (effects[0] != null) {
                        int effectX;
                        int effectY;
                        // 坐标为定点数，低 10 位为小数
                        if (spawnX << 10 < Actor.hero.posX) {
                            // Example: spawnX 200, spawnY 300 with the hero further right gives a
                            // start at (70, 170) with positive x and y speed.
                            effectX = spawnX - 120 - 10;
                            effectY = spawnY - 120 - 10;
                            effects[0].place(2, effectX, effectY);
                            effects[0].speedX = Actor.moveSpeed;
                            effects[0].speedY = Actor.moveSpeed;
                        } else {
                            effectX = spawnX + 120 + 10;
                            effectY = spawnY - 120 - 10;
                            // The high bit set here is the same bit actionActor stores in facing
                            // as Integer.MIN_VALUE.
                            effects[0].place(Integer.MIN_VALUE & 0xf0000000 | 2, effectX, effectY);
                            effects[0].speedX = -Actor.moveSpeed;
                            effects[0].speedY = Actor.moveSpeed;
                        }

                        // floorY is the effect's ground line in fixed point; paint sorts effects
                        // of kinds 23 and 24 by it instead of groundY.
                        effects[0].floorY = spawnY << 10;
                        effects[0].active = true;
                        effects[0].nextState = 21;
                        effects[0].target = null;
                    }
                    break;
                // Spawns ID 12 at the event's y, 130 pixels to the side of the hero. With side
                // byte 0 it starts on the right moving left, otherwise on the left moving right.
                case 1:
                    Effect sideEffect;
                    if ((sideEffect = (Effect) this.spawnActor(12, -1)) != null) {
                        if (spawnX == 0) {
                            sideEffect.place(1, (Actor.hero.posX >> 10) + 120 + 10, spawnY);
                            sideEffect.speedX = -Actor.moveSpeed;
                        } else {
                            sideEffect.place(1 | Integer.MIN_VALUE & 0xf0000000, (Actor.hero.posX >> 10) - 120 - 10, spawnY);
                            sideEffect.speedX = Actor.moveSpeed;
                        }

                        sideEffect.floorY = spawnY << 10;
                        sideEffect.active = true;
                        sideEffect.nextState = -1;
                        sideEffect.target = null;
                    }
                    break;
                // Spawns ID 23 144 pixels above the event point, falling toward floorY at the
                // event's y. Unlike sub-kind 0, effects[0] is overwritten even with null when the
                // pool is empty.
                case 2:
                    Effect dropEffect = (Effect) this.spawnActor(23, -1);
                    effects[0] = dropEffect;
                    if (dropEffect != null) {
                        dropEffect.floorY = spawnY << 10;
                        dropEffect.place(2, spawnX, spawnY - 144);
                        dropEffect.speedY = Actor.moveSpeed;
                        dropEffect.active = true;
                        dropEffect.nextState = 14;
                    }
            }

            // Recycling and clearing menuActor here lets the next type-4 trigger spawn a new
            // helper.
            menuActor.recycle();
            menuActor = null;
        }

        // Skipped for the whole frame once a level exit has set stopEvents.
        if (!stopEvents) {
            drawCount = 0;

            // Compacts the non-null actors into drawList so both the update and the later sort
            // work on a gap-free list.
            for (index = 0; index < actors.length; ++index) {
                if (actors[index] != null) {
                    drawList[drawCount++] = actors[index];
                }
            }

            // The listed kinds keep moving even in story mode. All others are frozen while
            // Enemy.storyMode is set, and those in action 0 only play their animation.
            for (index = 0; index < drawCount; ++index) {
                if (drawList[index].active) {
                    switch (drawList[index].kind) {
                        case 13:
                        case 18:
                        case 22:
                        case 23:
                        case 31:
                        case 34:
                        case 44:
                            drawList[index].updateMotion();
                            drawList[index].updateLogic();
                            break;
                        default:
                            if (!Enemy.storyMode) {
                                drawList[index].updateMotion();
                                drawList[index].updateLogic();
                            } else if (drawList[index].action == 0) {
                                drawList[index].animate();
                            }
                    }
                }
            }
            // follow receives the map size along with the player; the map view then takes the
            // camera position converted from fixed point to pixels.
            com.obvilio.engine.GameCanvas cam;
            (cam = this.view.getCanvas()).follow(this.player, this.tileMap.getWidth(), this.tileMap.getHeight());
            int camX = cam.x >> 10;
            int camY = cam.y >> 10;
            this.tileMap.setView(camX, camY);
            // The story runs after actors have moved and the camera has been placed, so its
            // position and count checks see this frame's state.
            this.runStoryEvents();
            // While pendingStory is set, a new wave spawns whenever fewer than 2 enemies are
            // inside the map. For example, waveTimer 3 with byte 22 = 4 yields up to 12 enemies
            // over three waves, and pendingStory is cleared once the waves run out.
            if (this.pendingStory) {
                int waveEvent;
                if (waveTimer > 0) {
                    waveEvent = this.pendingEventIndex;
                    if ((aliveCount = this.countAliveActors()) < 2) {
                        --waveTimer;

                        int enemyCount = com.obvilio.util.ResourceUtil.readInt(eventScripts[waveEvent], 22, 1);
                        int enemyId = com.obvilio.util.ResourceUtil.readInt(eventScripts[waveEvent], 23, 1);

                        // Each enemy gets its index n so initWave can read its own entry from the
                        // same event record; spawns that find no free pool entry are skipped.
                        for (int n = 0; n < enemyCount; ++n) {
                            Enemy enemy;
                            if ((enemy = (Enemy) this.spawnActor(enemyId, -1)) != null) {
                                enemy.initWave(eventScripts[waveEvent], n);
                            }
                        }
                    }
                } else {
                    this.pendingStory = false;
                }
            }

            // Shake alternates by the parity of shakeFrames after the decrement, moving the camera
            // (fixed point) and the map view (pixels) by the same amount. For startShake(9, 1),
            // the offsets run +1, -1, +1 ... from 8 down to 0.
            if (shakeFrames > 0) {
                com.obvilio.engine.GameCanvas shakeCam;
                (shakeCam = this.view.getCanvas()).x += ((--shakeFrames & 1) == 0 ? shakeAmount : -shakeAmount) << 10;
                this.tileMap.viewX += (shakeFrames & 1) == 0 ? shakeAmount : -shakeAmount;
                shakeCam.y += ((shakeFrames & 1) == 0 ? shakeAmount : -shakeAmount) << 10;
                this.tileMap.viewY += (shakeFrames & 1) == 0 ? shakeAmount : -shakeAmount;
            }

            // The map updates after shake so it works with the shaken view.
            this.tileMap.update();
            // The first matching range picks the track, for example level 12 -> 2, 7 -> 3, 29 ->
            // 5, 21 -> 6, 10 -> 5, 48 -> 6 and 45 -> 4. The overlapping ranges further down only
            // apply to levels that no earlier range caught.
            if (GameScreen.musicOn) {
                GameScreen.soundPlayer.play(GameScreen.levelIndex >= 0 && GameScreen.levelIndex < 4 ||
                        GameScreen.levelIndex >= 11 && GameScreen.levelIndex < 14 ||
                        GameScreen.levelIndex >= 22 && GameScreen.levelIndex < 29 ? 2 :
                        (GameScreen.levelIndex >= 5 && GameScreen.levelIndex < 10 ||
                                GameScreen.levelIndex >= 15 && GameScreen.levelIndex < 21 ||
                                GameScreen.levelIndex >= 30 && GameScreen.levelIndex < 36 ? 3 :
                                GameScreen.levelIndex >= 22 && GameScreen.levelIndex <= 29 ||
                                        GameScreen.levelIndex >= 37 && GameScreen.levelIndex <= 43 ? 5 :
                                        GameScreen.levelIndex >= 16 && GameScreen.levelIndex <= 21 ||
                                                GameScreen.levelIndex >= 49 && GameScreen.levelIndex <= 53 ? 6 :
                                                GameScreen.levelIndex == 4 || GameScreen.levelIndex == 10 ||
                                                        GameScreen.levelIndex == 14 || GameScreen.levelIndex == 21 ||
                                                        GameScreen.levelIndex == 29 || GameScreen.levelIndex == 36 ? 5 :
                                                        GameScreen.levelIndex == 43 || GameScreen.levelIndex == 48 ||
                                                                GameScreen.levelIndex == 53 ? 6 : 4), 1);
            }

        }
    }

    /**
     * Sets the flash duration and colour that drawFade consumes, replacing any flash already in
     * progress.
     */
    public static void flash(int frames, int color) {
        if (guard0 != Guard.expected[0]) {
            return;
        }
        fadeFrames = frames;
        fadeColor = color;
    }

    /**
     * Flash frames alternate, and an even count after the decrement fills with fadeColor. For
     * flash(4, c) the counts 3, 2, 1, 0 give two filled frames. While the hero's hp is 0 or less,
     * the odd frames are filled too, with a fixed colour.
     */
    public final void drawFade(Graphics g) {
        if (guard7 != Guard.expected[7]) {
            return;
        }
        if (fadeFrames > 0) {
            if ((--fadeFrames & 1) == 0) {
                if (fullScreen) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(fadeColor);
                    g.fillRect(0, 0, 240, 320);
                } else {
                    g.setClip(0, 32, 240, 288);
                    g.setColor(fadeColor);
                    g.fillRect(0, 32, 240, 288);
                }
            } else if (Actor.hero.hp <= 0) {
                if (fullScreen) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(16777215);
                    g.fillRect(0, 0, 240, 320);
                } else {
                    g.setClip(0, 32, 240, 288);
                    g.setColor(16777215);
                    g.fillRect(0, 32, 240, 288);
                }
            }
        } else {
            // Once the flash has run out, the full-screen option resets, so each flash that needs
            // it must set it again.
            if (fullScreen) {
                fullScreen = false;
            }

            // During a level-up in state 5, while the hero is not invisible, the play area is
            // filled on every even frameCount.
            if (GameScreen.state == 5 && Actor.hero.levelingUp && !Actor.hero.invisible) {
                if (GameScreen.frameCount % 2 == 0) {
                    g.setClip(0, 32, 240, 288);
                    g.setColor(16774023);
                    g.fillRect(0, 32, 240, 288);
                }
            }
        }

    }

    /**
     * Draw order: map, flash, sorted back-layer actors, ground images, remaining actors, floating
     * texts, menu, stage banner, top and bottom bars, level-up sequence, countdown, popup. Each
     * later layer covers the earlier ones. paint also advances several counters: hpBarShown, buff
     * times, floating texts, the level-up state and the countdown.
     */
    public final void paint(Graphics g2d) {
        if (guard0 != Guard.expected[0]) {
            return;
        }
        int draw_x;
        int index;
        this.tileMap.paint(g2d);
        this.drawFade(g2d);

        int count = drawCount;

        Actor current;
        boolean changed;
        // 按图层、纵坐标排序
        for (index = 0; index < count - 1; ++index) {
            // Selection sort: each position takes the remaining actor with the lowest layer, then
            // the smallest ground y, so actors lower on screen are drawn later and cover those
            // above.
            int best = index;

            for (int next = index + 1; next < count; ++next) {
                current = drawList[next];
                Actor other = drawList[best];
                if (current != null && other != null) {
                    // Actors of kinds 23 and 24 are cast to Effect, so those kinds must be Effect
                    // instances.
                    int priorityA = current.kind == 23 || current.kind == 24 ? ((Effect) current).floorY : current.groundY;
                    int priorityB = other.kind == 23 || other.kind == 24 ? ((Effect) other).floorY : other.groundY;
                    changed = current.layer < other.layer || current.layer <= other.layer && priorityA < priorityB;
                } else {
                    changed = false;
                }

                if (changed) {
                    best = next;
                }
            }

            if (index != best) {
                current = drawList[index];
                drawList[index] = drawList[best];
                drawList[best] = current;
            }
        }


        // After the sort, sortedActors and drawList hold the same order, which is why the passes
        // below mix the two arrays.
        this.sortedCount = 0;
        for (index = 0; index < drawCount; ) {
            this.sortedActors[this.sortedCount++] = drawList[index++];
        }

        com.obvilio.engine.GameCanvas cam = this.view.getCanvas();
        int camX = cam.x >> 10;
        int camY = cam.y >> 10;
        g2d.setClip(0, 0, 240, 320);
        // 后层角色
        for (index = 0; index < this.sortedCount; ++index) {
            // Back-layer actors are skipped entirely while a flash runs or the hero is levelling
            // up.
            if (drawList[index].isBackLayer() && fadeFrames <= 0 && !Actor.hero.levelingUp) {
                this.sortedActors[index].draw(g2d, camX, camY);
            }
        }
        // 角色脚下的图片
        for (index = 0; index < this.sortedCount; ++index) {
            // Enemies and allies get the image 24 pixels below groundY, projectiles 35 pixels
            // below floorY, both anchored at horizontal centre and top (17). Other actors get
            // none.
            if (!drawList[index].isEnemy() && !drawList[index].isAlly()) {
                if (drawList[index].isProjectile()) {
                    Effect effect = (Effect) drawList[index];
                    if (fadeFrames <= 0 && !Actor.hero.levelingUp) {
                        draw_x = (drawList[index].posX >> 10) - camX;
                        int draw_y = (effect.floorY >> 10) - camY;
                        g2d.drawImage(hudImage, draw_x, draw_y + 35, 17);
                    }
                }
            } else if (fadeFrames <= 0 && !Actor.hero.levelingUp) {
                draw_x = (drawList[index].posX >> 10) - camX;
                int draw_y = (drawList[index].groundY >> 10) - camY;
                g2d.drawImage(hudImage, draw_x, draw_y + 24, 17);
            }
        }
        // 其余角色
        for (index = 0; index < this.sortedCount; ++index) {
            // While a flash or level-up is running, only actors reporting alwaysVisible are drawn,
            // whatever their layer.
            if (fadeFrames <= 0 && !Actor.hero.levelingUp) {
                if (!drawList[index].isBackLayer()) {
                    this.sortedActors[index].draw(g2d, camX, camY);
                }
            } else if (this.sortedActors[index].alwaysVisible()) {
                this.sortedActors[index].draw(g2d, camX, camY);
            }
        }

        // Each paint draws a live text in colours alternating by the parity of life, raises it 2
        // pixels and counts life down. life 10 therefore rises 20 pixels over 10 frames, and the
        // slot is freed on the next paint after life reaches 0.
        for (int n = 0; n < Actor.hero.floatingTexts.length; ++n) {
            if (Actor.hero.floatingTexts[n] != null) {
                FloatingText text;
                if ((text = Actor.hero.floatingTexts[n]).life > 0) {
                    if (text.life % 2 == 0) {
                        com.obvilio.util.Ui.drawOutlined(g2d, text.text, text.x, text.y, 33, 0, 11402018);
                        text.y -= 2;
                    } else {
                        com.obvilio.util.Ui.drawOutlined(g2d, text.text, text.x, text.y, 33, 0, 16777215);
                        text.y -= 2;
                    }

                    --text.life;
                } else {
                    Actor.hero.floatingTexts[text.slot] = null;
                }
            }
        }

        if (Actor.hero.menuOpen) {
            Actor.hero.drawMenu(g2d);
        }

        // Banner frames 0-2 widen a bright line (frame 0 also restarts track 0 when music is on),
        // and later frames draw the full band with borders. Animation 13 runs over it with the
        // same frame number, and updateWaveState stops the banner once animFrame passes 36.
        if (this.animating) {
            if (this.animFrame == 0) {

                if (GameScreen.musicOn) {
                    GameScreen.soundPlayer.stop();
                    GameScreen.soundPlayer.play(0, 1);
                }

                g2d.setColor(16777215);
                g2d.drawLine(0, 90, 240, 90);
            } else if (this.animFrame == 1) {
                g2d.setColor(16777215);
                g2d.drawLine(0, 88, 240, 88);
                g2d.drawLine(0, 91, 240, 91);
                g2d.drawLine(0, 89, 240, 89);
                g2d.drawLine(0, 90, 240, 90);
            } else if (this.animFrame == 2) {
                g2d.setColor(16777215);
                g2d.fillRect(0, 84, 240, 11);
            } else {
                g2d.setColor(15790350);
                g2d.fillRect(0, 80, 240, 2);
                g2d.fillRect(0, 99, 240, 2);
                g2d.setColor(142850);
                g2d.drawLine(0, 82, 240, 82);
                g2d.drawLine(0, 98, 240, 98);
                g2d.setColor(909117);
                g2d.fillRect(0, 83, 240, 15);
            }

            com.obvilio.engine.Animation bannerAnim;
            (bannerAnim = com.obvilio.engine.Animation.get(13)).draw(g2d, 120, 107, 1, this.animFrame, 0);
            ++this.animFrame;
        }
        ////////////////////////Draw taskbar/////////////////////////
        if (Enemy.storyMode && transitionState > 0) {
            // Story mode replaces the HUD with two 32-pixel bars; the centred caption is skipped
            // on every tenth frame, so it blinks.
            com.obvilio.util.Ui.fillPanel(g2d, 0, 0, 240, 32, 1114129);
            g2d.setColor(13631);
            g2d.drawLine(0, 32, 240, 32);
            com.obvilio.util.Ui.fillPanel(g2d, 0, 288, 240, 32, 1114129);
            g2d.setColor(13631);
            g2d.drawLine(0, 288, 240, 288);
            if (GameScreen.frameCount % 10 != 0) {

                com.obvilio.util.Ui.drawOutlined(g2d, "剧  情", 120, (32 - (com.obvilio.engine.GameCanvas.fontHeight - 1)) / 2, 17, 20480, 16580429);
            }

        } else {
            // Normal HUD: the top bar's height is sprite frame 0 of sheet 1 plus 4 pixels.
            com.obvilio.engine.Animation cornerAnim = com.obvilio.engine.Animation.get(29);

            draw_x = sprites[1].frameHeight(0) + 4;
            g2d.setColor(1114129);
            g2d.fillRect(0, 0, 240, draw_x);
            sprites[1].draw(g2d, 1, 2, 0);
            sprites[1].draw(g2d, 132, 2, 30);
            g2d.setColor(6825104);
            g2d.drawLine(0, draw_x, 240, draw_x);
            com.obvilio.util.Ui.drawNumber(g2d, sprites[1], 50, 26, Actor.hero.level, false);
            sprites[1].draw(g2d, 208, 2, 30);
            sprites[1].draw(g2d, 208, 16, -1073741794);
            com.obvilio.util.Ui.drawNumber(g2d, sprites[1], 228, 4, Actor.hero.money[0], false);

            // In story mode the gauge is shown empty and charge is reset to 0. Otherwise charge is
            // clamped to the weapon's maximum before scaling, so the gauge cannot overflow.
            sprites[2].draw(g2d, 205, 15, WeaponInfo.iconFrame(Actor.hero.weapon));
            if (Enemy.storyMode) {
                com.obvilio.util.Ui.drawGauge(g2d, 207, 17, sprites[2].frameWidth(0) - 4, 0);
                Actor.hero.charge = 0;
            } else {
                if (Actor.hero.charge > Actor.hero.maxCharge(Actor.hero.weapon)) {
                    Actor.hero.charge = Actor.hero.maxCharge(Actor.hero.weapon);
                }
                // Example: a frame height of 24 gives a 20-pixel range, and half of max charge
                // fills 10 pixels.
                com.obvilio.util.Ui.drawGauge(g2d, 207, 17, sprites[2].frameWidth(0) - 4, (sprites[2].frameHeight(0) - 4) * Actor.hero.charge / Actor.hero.maxCharge(Actor.hero.weapon));
            }


            g2d.setClip(0, 0, 240, 320);
            // HP is treated as a percentage of the 117-pixel bar: hp 50 gives 58 pixels, and hp
            // 200 gives 234, which spills into a second coloured segment.
            index = 117;
            draw_x = Actor.hero.hp * index / 100;
            // The shown width drops by 2 pixels per frame while it is above the real width and
            // jumps straight up when HP rises.
            if (hpBarShown > draw_x) {
                hpBarShown = hpBarShown - 2;
            } else {
                hpBarShown = draw_x;
            }

            // At zero HP the lag is removed, so no trailing segment stays visible.
            if (draw_x == 0) {
                hpBarShown = 0;
            }

            int i;

            g2d.setColor(16777215);
            // The HP bar is not drawn in GameScreen.state 19.
            if (GameScreen.state != 19) {
                drawSegmentedBar(g2d, 41, 6, 117, Actor.hero.hp * index / 100, hpBarColors, true, hpBarShown, hpBarEdgeColors, hpBarHeights);
            }

            if (Actor.hero.mp < 0) {
                Actor.hero.mp = 0;
            }

            // MP is clamped to 0 first and then scaled to 85 pixels per 100. main_flag is false,
            // so the hpBarShown argument has no effect here.
            drawSegmentedBar(g2d, 41, 18, 85, Actor.hero.mp * 85 / 100, expBarColors, false, hpBarShown, null, expBarHeights);

            {
                // Draws two 1-pixel lines whose length is the progress from expFloor to expCeil
                // scaled to 65 pixels; exp 150 between 100 and 200 gives 32 pixels. expCeil must
                // differ from expFloor whenever exp differs from expFloor.
                i = Actor.hero.exp - Actor.hero.expFloor;
                int i_shown = Actor.hero.expCeil - Actor.hero.expFloor;
                if (i != 0) {
                    int augs = 65;
                    int offsetX = 54;
                    int offsetY = 29;
                    g2d.setColor(16739584);
                    g2d.drawLine(offsetX, offsetY, offsetX + i * augs / i_shown, offsetY);
                    g2d.setColor(16729881);
                    g2d.drawLine(offsetX, offsetY + 1, offsetX + i * augs / i_shown, offsetY + 1);
                }
            }

            // Buff timers count down here, so their duration is measured in paint frames, and each
            // buff switches off when its timer reaches 0.
            if (Actor.hero.powerBuff) {
                Actor.hero.powerBuffTime--;
                if (Actor.hero.powerBuffTime <= 0) {
                    Actor.hero.powerBuffTime = 0;
                    Actor.hero.powerBuff = false;
                }
            }

            if (Actor.hero.guardBuff) {
                Actor.hero.guardBuffTime--;
                if (Actor.hero.guardBuffTime <= 0) {
                    Actor.hero.guardBuffTime = 0;
                    Actor.hero.guardBuff = false;
                }
            }

            // drawBar maps about 300 frames onto the full 139-pixel strip.
            if (Actor.hero.powerBuff) {
                this.drawBar(g2d, 4, 46, 139, 3, Actor.hero.powerBuffTime, 0, 16742080);
            }

            if (Actor.hero.guardBuff) {
                this.drawBar(g2d, 4, 50, 139, 3, Actor.hero.guardBuffTime, 0, 7798750);
            }

            // Bottom bar: background, top line and, when an enemy is targeted, its HP bar.
            g2d.setColor(1114129);
            g2d.fillRect(0, 288, 240, 32);
            g2d.setClip(0, 288, 240, 288);
            g2d.setColor(6825104);
            g2d.drawLine(0, 288, 240, 288);
            if (targetEnemy != null) {
                if (targetEnemy.hp > 0) {
                    g2d.setColor(0);
                    g2d.fillRect(26, 293, 200, 5);
                    g2d.setColor(13362);
                    g2d.drawRect(25, 292, 201, 6);
                    // Enemy HP is scaled so that 300 fills 196 pixels; more HP wraps into further
                    // segments with later skillBarColors rows, up to three.
                    targetEnemy.setBarValue(targetEnemy.hp * 196 / 300);
                    drawSegmentedBar(g2d, 27, 294, 197, targetEnemy.hp * 196 / 300, skillBarColors, true, targetEnemy.shownHp, hpBarEdgeColors, skillBarHeights);

                    g2d.setColor(15809811);
                    // rank must lie in 0-5 for the rankNames lookup.
                    g2d.drawString(rankNames[targetEnemy.rank], 215, 315, 40);
                    targetEnemy.portrait.draw(g2d, 0, 289, 13, 0, 0);
                } else {
                    targetEnemy = null;
                }
            }
            // The two corner animations loop over 14 frames in step with frameCount.
            cornerAnim.draw(g2d, 0, 310, 3, GameScreen.frameCount % 14, 0);
            cornerAnim.draw(g2d, 227, 310, 4, GameScreen.frameCount % 14, 0);

        }

        ///////////////////////Draw menu//////////////////////////////////////////////////
        if (Actor.hero.levelUpPending) {
            // A pending level-up starts only when the hero is idle, on the ground, has no menu
            // open and mode is at most 9. It then plays action 42 and freezes other actors through
            // Enemy.storyMode.
            if (!Actor.hero.busy && !Actor.hero.inAir && !Actor.hero.menuOpen && Actor.hero.mode <= 9) {
                Actor.hero.playAction(42 | Actor.hero.facing);
                Enemy.storyMode = true;
                Actor.hero.levelUpPending = false;
                Actor.hero.levelingUp = true;
                Actor.hero.menuOpen = false;
            }
        } else if (Actor.hero.levelingUp) {
            // The sequence: action 42 runs to its end, then action 0 plays. At frame 2 the screen
            // shakes and the hero bursts, and when action 0 ends the hero is released.
            Actor.hero.animate();
            if (Actor.hero.action == 42 && Actor.hero.isActionOver()) {
                Actor.hero.playAction(0 | Actor.hero.facing);
            } else if (Actor.hero.action == 0 && Actor.hero.frame == 2) {
                startShake(9, 1);
                Actor.hero.burst();
            } else if (Actor.hero.action == 0 && Actor.hero.isActionOver()) {
                Actor.hero.levelingUp = false;
                Enemy.storyMode = false;
                Actor.hero.changeAction(0, Actor.hero.stance, Actor.hero.facing);
                FloatingText levelText = Actor.hero.nextFloatingText();
                com.obvilio.engine.GameCanvas levelCam = this.view.getCanvas();
                int camLeft = levelCam.x >> 10;
                int camTop = levelCam.y >> 10;
                levelText.show("升 级 ！！", (Actor.hero.posX >> 10) - camLeft + 2, (Actor.hero.posY >> 10) - camTop - 5);

                // For job 3 and up, a tip is shown on each even level while level < 2 *
                // jobTips.length + 7, using entry job - 3.
                if (Actor.hero.job > 2 && Actor.hero.level < GameText.jobTips.length + GameText.jobTips.length + 2 + 5) {
                    if (Actor.hero.level % 2 == 0) {
                        showPopup(GameText.jobTips[Actor.hero.job - 3], 40);
                    }
                }
                for (int i1 = 0; i1 < actors.length; ++i1) {
                    Enemy enemy;
                    if (actors[i1] != null && actors[i1].isEnemy()) {
                        (enemy = (Enemy) actors[i1]).onHeroLevelUp();
                    }
                }
            }
        }

        if (timerActive) {
            // The countdown is driven by wall-clock time checked at paint: one second is
            // subtracted each time more than 1000 ms have passed since the last step.
            if ((frameTimeMs = System.currentTimeMillis()) - timerStartMs > 1000L) {
                timerStartMs = frameTimeMs;
                --timerSeconds;
            }
            // Drawn at the right edge just under the top bar, with anchor 24 (right, top).
            com.obvilio.util.Ui.drawOutlined(g2d, "剩余 " + timerSeconds + " 秒", 240, 34, 24, 0, 16736256);
        }

        // Drawn last so the popup covers everything else.
        drawPopup(g2d);
    }

    /**
     * Replaces any popup that is showing; drawPopup shows the text for the given number of paint
     * frames.
     */
    public static void showPopup(String text, int frames) {
        if (guard7 != Guard.expected[7]) {
            return;
        }
        popupText = text;
        popupTimer = frames;
    }

    /**
     * Draws a filled box starting at x 38, whose bottom edge is y, 20 pixels wider than the text
     * and 2 pixels taller than the font. The corner frame goes at each corner with different
     * high-bit flags, and the outlined text goes inside. The x and style arguments are not read.
     */
    public static void drawLabel(Graphics g, int x, int y, String text, int style) {
        if (guard6 != Guard.expected[6]) {
            return;
        }
        g.setColor(10031871);
        int width = 20 + g.getFont().stringWidth(text);
        int height = 2 + com.obvilio.engine.GameCanvas.fontHeight;
        int top = y - height;
        g.fillRect(38, top, width, height);
        int edge = sprites[1].frameWidth(frameIndex);
        sprites[1].draw(g, edge + 38, top - 1, frameIndex | Integer.MIN_VALUE);
        sprites[1].draw(g, edge + 38, top + height + 1, frameIndex | Integer.MIN_VALUE | 1073741824);
        sprites[1].draw(g, edge + 38 + width - 2 * sprites[1].frameWidth(frameIndex), top - 1, frameIndex);
        sprites[1].draw(g, edge + 38 + width - 2 * sprites[1].frameWidth(frameIndex), top + height + 1, frameIndex | 1073741824);
        com.obvilio.util.Ui.drawOutlined(g, text, 48, top + 1, 20, 5723492, 16777215);
    }

    /**
     * Only y, value and bg_color affect the output; the strip is always at x 4, 139 pixels wide
     * and 3 tall. value 152 fills (150 * 139) / 300 = 69 pixels.
     */
    private void drawBar(Graphics gr, int x, int y, int width, int height, int value, int min, int bg_color) {
        if (guard7 != Guard.expected[7]) {
            return;
        }
        gr.setColor(0);
        gr.fillRect(4, y, 139, 3);
        gr.setColor(bg_color);
        gr.fillRect(5, y + 1, ((value - 2) * 139) / 300, 1);
    }

    // 填充背景
    public static void drawBackground(Graphics g, int x, int y, int width, int height) {
        if (guard0 != Guard.expected[0]) {
            return;
        }
        // Fills the whole 240x320 screen regardless of the arguments, then places bgFrame at the
        // four corners with different flag bits.
        g.setColor(1114129);
        g.fillRect(0, 0, 240, 320);
        g.setColor(7592486);
        g.drawRect(0, 0, 239, 319);
        sprites[1].draw(g, 0, 0, bgFrame);
        sprites[1].draw(g, 0, 320, bgFrame | 1073741824);
        sprites[1].draw(g, 240, 0, bgFrame | Integer.MIN_VALUE | Integer.MIN_VALUE);
        sprites[1].draw(g, 240, 320, bgFrame | Integer.MIN_VALUE | Integer.MIN_VALUE | 1073741824);
    }

    // == 辅助绘制 ==
    private static void drawColorBands(Graphics g, int x, int y, int length, int colors[], int widths[]) {
        if (guard2 != Guard.expected[2]) {
            return;
        }
        if (length == 0) {
            return;
        }

        // widths must have at least as many entries as colors.
        for (int idx = 0; idx < colors.length; ++idx) {
            g.setColor(colors[idx]);
            int offset = 0;

            int i;
            int[] list = widths;
            for (i = 0; i < idx; ++i) {
                offset += list[i];
            }

            g.fillRect(x, y + offset, length, widths[idx]);
        }
    }

    /**
     * Splits fill_len into segments of length max, drawn on top of each other from the same x with
     * colours from successive rows. For max 117 and fill 150 there are 2 segments: row 0 at 117
     * pixels, then row 1 at 33 pixels over it.
     */
    public static void drawSegmentedBar(Graphics g, int leftoffset_x, int baseY, int max, int fill_len, int[][] colors, boolean main_flag, int bg_val, int[][] bg_colors, int[] widths) {
        if (guard4 != Guard.expected[4]) {
            return;
        }
        int segments;
        // This is ceil(fill_len / max), and a zero fill draws nothing. fill_len is expected to be
        // non-negative: -max, for example, gives -1 segments and the array allocation throws.
        if (fill_len % max == 0) {
            if (fill_len == 0) {
                return;
            }

            segments = fill_len / max;
        } else {
            segments = fill_len / max + 1;
        }

        // Segments beyond the colour rows are dropped, so the bar never shows more than
        // colors.length rows.
        if (segments > colors.length) {
            segments = colors.length;
        }

        int[] fills = new int[segments];
        int[] backs = new int[segments];

        int idx;
        for (idx = 0; idx < segments; ++idx) {
            fills[idx] = fill_len - idx * max < max ? fill_len - idx * max : max;
        }

        // The lagging value uses the same segment count as the fill, so any lag beyond the fill's
        // last segment is not drawn.
        if (main_flag) {
            for (idx = 0; idx < segments; ++idx) {
                backs[idx] = bg_val - idx * max < max ? bg_val - idx * max : max;
            }
        }

        // For each segment the lagging band is drawn first and the fill over it, so the lag shows
        // only where it is longer than the fill.
        for (idx = 0; idx < segments; ++idx) {
            if (backs[idx] > 0 && main_flag) {
                drawColorBands(g, leftoffset_x, baseY, backs[idx], bg_colors[0], widths);
            }

            if (fills[idx] > 0) {
                drawColorBands(g, leftoffset_x, baseY, fills[idx], colors[idx], widths);
            }
        }

    }


    /**
     * Paint frames the popup stays visible; drawPopup counts it down.
     */
    public static int popupTimer; // 消息残留时间
    private static String popupText; // 消息文本

    public static void drawPopup(Graphics g) {
        if (guard6 != Guard.expected[6]) {
            return;
        }
        if (popupTimer > 0) {
            // When the count reaches 0, the shared Ui.tipBox is cleared: empty text, no content
            // and every coordinate -1.
            --popupTimer;
            com.obvilio.util.Ui.drawTip(g, 100, 16, popupText, 1114129, 36864, 4507533);
            if (popupTimer == 0) {
                com.obvilio.util.DialogCursor tip;
                (tip = com.obvilio.util.Ui.tipBox).text = "";
                tip.content = null;
                tip.x = -1;
                tip.y = -1;
                tip.width = -1;
                tip.height = -1;
            }

        }
    }


    // 重置场景：清除角色
    public final void start() {
        // Resets the scene for play. It frees all pooled actors, clears the flags and slots, then
        // respawns the fixed actors in index order so actors[0] exists before it becomes the
        // player. A reused scene replays removals and fast-forwards the story, and finally the
        // camera is centred and the map redrawn.
        if (guard7 != Guard.expected[7]) {
            return;
        }
        int i;
        for (i = 0; i < actorPools.length; ++i) {
            for (int j = 0; actorPools[i] != null && j < actorPools[i].length; ++j) {
                actorPools[i][j].active = false;
            }
        }

        for (i = 0; i < removedFlags.length; ++i) {
            removedFlags[i] = false;
        }

        for (i = 0; i < eventDone.length; ++i) {
            eventDone[i] = false;
        }

        for (i = 0; i < actors.length; ++i) {
            actors[i] = null;
        }

        for (i = 0; i < drawList.length; ++i) {
            drawList[i] = null;
        }

        // 放置场景中的固定角色
        for (i = 0; i < actorCount; ++i) {
            // A fixed actor flagged in removedFlags is not respawned; removedFlags was just
            // cleared, so every fixed actor with a free pool entry comes back.
            this.spawnActor(-1, i);
        }

        // For a reused scene, every disactiveEnemy event in the script is replayed first, so
        // actors it removed stay gone.
        if (GameScreen.sceneReused) {
            GameScreen.sceneReused = false;
            Enemy.storyMode = false;
            int total = this.storyScript.size();

            this.storyIndex = 0;

            int[] targets;
            while (this.storyIndex < total) {
                com.obvilio.story.StoryEvent event;
                String name;
                if ((name = (event = this.storyScript.get(this.storyIndex)).getName()).compareTo(eventNames[12]) == 0) {
                    targets = event.getInts();

                    for (i = 0; i < targets.length; ++i) {
                        if (actors[targets[i]] != null) {
                            actors[targets[i]].kill();
                        }
                    }
                }

                ++this.storyIndex;
            }
            // Unless the exit is already open, the story restarts at the first BossHpLow,
            // passLevelCaptor or task event, skipping everything before it. With waitingInput set,
            // storyIndex stays at the end from the replay loop.
            if (!waitingInput) {
                total = this.storyScript.size();
                this.storyIndex = 0;

                while (this.storyIndex < total) {
                    com.obvilio.story.StoryEvent event;
                    String name;
                    if ((name = (event = this.storyScript.get(this.storyIndex)).getName()).compareTo(eventNames[16]) == 0 || name.compareTo(eventNames[13]) == 0 || name.compareTo(eventNames[8]) == 0) {
                        break;
                    }

                    ++this.storyIndex;
                }
            }
        }

        this.player = actors[0];

        // Centres on actors[0]; if no fixed actor could spawn into slot 0, the player is null.
        com.obvilio.engine.GameCanvas cam;
        (cam = this.view.getCanvas()).centerOn(actors[0], this.tileMap.getWidth(), this.tileMap.getHeight());
        i = cam.x >> 10;
        int camY = cam.y >> 10;
        this.tileMap.setView(i, camY);
        this.tileMap.redraw();
    }

    // == 角色管理 ==
    // 组建角色
    public final Actor spawnActor(int actorID, int instanceID) {
        if (guard6 != Guard.expected[6]) {
            return null;
        }
        Actor actor = null;

        if (actorID < 0) {
            actorID = actorScripts[instanceID][0]; // +0 角色ID
        }

        int idx = 0;
        while (idx < actorPools[actorID].length && (actor = actorPools[actorID][idx]).active) {
            ++idx;
        }

        // 池中有空闲的角色
        if (idx < actorPools[actorID].length) {
            // Run-time spawns call onSpawn but do not set active; the callers in this file set
            // active after placing the actor.
            if (instanceID < 0) {
                for (int slot = actorCount; slot < actors.length; ++slot) {
                    if (actors[slot] == null) {
                        actors[slot] = actor.spawn(this, slot);
                        actors[slot].onSpawn();
                        return actor;
                    }
                }
                return null;
            } else {
                // Fixed actors are configured from their script record through init instead of
                // onSpawn.
                if (!removedFlags[instanceID]) {
                    actors[instanceID] = actor.spawn(this, instanceID);
                    actors[instanceID].init(actorScripts[instanceID]);
                    return actor;
                }
            }
        }

        return null;
    }

    // 移除角色
    public final void removeActor(int actorIndex) {
        if (guard2 != Guard.expected[2]) {
            return;
        }
        if (actors[actorIndex] == null) {
            return;
        }

        actors[actorIndex].active = false;
        actors[actorIndex] = null;
    }

    // 淘汰角色
    public final void releaseActor(int index) {
        if (guard4 != Guard.expected[4]) {
            return;
        }
        if (actors[index] == null) {
            return;
        }

        actors[index].active = false;
        if (!actors[index].isRespawnable()) {
            removedFlags[index] = true;
        }

        actors[index] = null;
    }

    /**
     * Replaces any running shake; update applies it one frame per call.
     */
    public static void startShake(int frames, int amount) {
        if (guard4 != Guard.expected[4]) {
            return;
        }
        shakeFrames = frames;
        shakeAmount = amount;
    }

    /**
     * Drops all per-scene data and clears the actor arrays. Pools whose animation
     * Animation.isResident reports resident keep their objects but lose animation and frame data;
     * other pools are discarded. update, paint and start cannot run again until loadScene has
     * rebuilt the arrays.
     */
    public final void release() {
        if (guard3 != Guard.expected[3]) {
            return;
        }
        this.tileMap.release();
        this.tileMap = null;
        this.storyScript = null;

        int i;
        for (i = 0; i < actors.length; ++i) {
            actors[i] = null;
        }

        actors = null;

        for (i = 0; i < drawList.length; ++i) {
            drawList[i] = null;
        }

        drawList = null;

        for (i = 0; i < actorPools.length; ++i) {
            // Because resident pools stay non-null, preloadActors skips re-creating them on the
            // next load.
            if (com.obvilio.engine.Animation.isResident(i, 1)) {
                if (actorPools[i] != null) {
                    for (int j = 0; j < actorPools[i].length; ++j) {
                        actorPools[i][j].animData = null;
                        actorPools[i][j].frameData = null;
                    }
                }
            } else if (actorPools[i] != null) {
                for (int j = 0; j < actorPools[i].length; ++j) {
                    actorPools[i][j] = null;
                }

                actorPools[i] = null;
            }
        }

        for (i = 0; i < actorScripts.length; ++i) {
            actorScripts[i] = null;
        }

        actorScripts = null;

        for (i = 0; i < eventScripts.length; ++i) {
            eventScripts[i] = null;
        }

        eventScripts = null;

        for (i = 0; i < this.sortedActors.length; ++i) {
            this.sortedActors[i] = null;
        }

        this.sortedActors = null;
        eventDone = null;
        removedFlags = null;
        this.view.canvas.clearKeys();
        System.gc();
    }

    /**
     * Creates count actors for the ID from its already loaded animation, so Animation.load must
     * run first. It does nothing when the pool exists, so the first requested size is kept.
     */
    private static void preloadActors(int actorID, int count) {
        if (guard5 != Guard.expected[5]) {
            return;
        }
        if (actorPools[actorID] != null) {
            return;
        }

        actorPools[actorID] = new Actor[count];

        for (int i = 0; i < count; ++i) {
            actorPools[actorID][i] = Actor.create(actorID, com.obvilio.engine.Animation.get(actorID));
        }

    }

    public static boolean loadCommonStep(int sceneId) {
        if (guard7 != Guard.expected[7]) {
            return false;
        }
        // The argument selects one loading step: step 19 returns true, and every other value,
        // listed or not, does its work (if any) and returns false.
        switch (sceneId) {
            case 0:
                hudImage = com.obvilio.util.ResourceUtil.loadImage("/res/sptpng5.bin", 4);
                com.obvilio.engine.Animation.load(28, 1);
                break;
            case 2:
                sprites[0] = com.obvilio.engine.SpriteSheet.load(39, 1);
                sprites[1] = com.obvilio.engine.SpriteSheet.load(41, 1);
                com.obvilio.engine.Animation.load(29, 1);
                break;
            case 3:
                sprites[2] = com.obvilio.engine.SpriteSheet.load(26, 1);
                sprites[3] = com.obvilio.engine.SpriteSheet.load(23, 1);
                break;
            default:
                break;
            case 5:
                com.obvilio.engine.Animation.load(19, 1);
                preloadActors(19, 20);
                break;
            case 6:
                com.obvilio.engine.Animation.load(42, 1);
                preloadActors(42, 2);
                break;
            case 7:
                com.obvilio.engine.Animation.load(0, 1);
                preloadActors(0, 1);
                com.obvilio.engine.Animation.load(26, 1);
                preloadActors(26, 2);
                break;
            case 8:
                com.obvilio.engine.Animation.load(25, 1);
                preloadActors(25, 10);
                break;
            case 9:
                com.obvilio.engine.Animation.load(22, 1);
                preloadActors(22, 10);
                com.obvilio.engine.Animation.load(34, 1);
                preloadActors(34, 5);
                com.obvilio.engine.Animation.load(21, 1);
                preloadActors(21, 3);
                break;
            case 10:
                com.obvilio.engine.Animation.load(23, 1);
                preloadActors(23, 10);
                break;
            case 11:
                com.obvilio.engine.Animation.load(18, 1);
                preloadActors(18, 10);
                break;
            case 12:
                com.obvilio.engine.Animation.load(31, 1);
                preloadActors(31, 10);
                break;
            // The 0-7 volume setting is scaled to 0-100: 7 gives 100 and 3 gives 42.
            case 13:
                (GameScreen.soundPlayer = com.obvilio.game.sound.SoundPlayer.create(1, ("/res/sound" + ".bin"), 7)).setVolume(GameScreen.volume * 100 / 7);
                break;
            case 14:
                com.obvilio.engine.Animation.load(24, 1);
                preloadActors(24, 10);
                break;
            case 15:
                com.obvilio.engine.Animation.load(29, 1);
                GameScreen.sprite = Actor.create(29, com.obvilio.engine.Animation.get(29));
                break;
            case 17:
                com.obvilio.engine.Animation.load(13, 1);
                preloadActors(13, 5);
                break;

            case 19:
                return true;
        }

        return false;
    }

    public static void loadBackground() {
        if (guard7 != Guard.expected[7]) {
            return;
        }
        bgImage = com.obvilio.util.ResourceUtil.loadImage("/res/sptpng6.bin", 1);
    }

    public static void clearAll() {
        if (guard7 != Guard.expected[7]) {
            return;
        }
        bgImage = null;
    }

    /**
     * Loads a scene in three calls that must come in order 0, 1, 2, because they share
     * sceneStream. Step 0 creates the new instance and map and reads the header, step 1 reads the
     * preload table and the event and actor records, and step 2 loads animations and the story.
     * Only step 2 returns true; any exception is printed and the result is false.
     */
    public static boolean loadScene(GameScreen view, int sceneId, int step) {
        if (guard4 != Guard.expected[4]) {
            return false;
        }
        try {
            int i;
            int size;

            switch (step) {
                // A new Scene replaces instance here, so everything afterwards must go through
                // instance.
                case 0:
                    (instance = new Scene()).tileMap = new com.obvilio.engine.TileMap(240, 256);

                    instance.view = view;
                    com.obvilio.util.ResourceUtil.skipHeader(sceneStream = com.obvilio.util.ResourceUtil.openStream("/res/scene.bin", sceneId));
                    com.obvilio.util.ResourceUtil.skipHeader(sceneStream);
                    // A format byte of 2 is followed by two extra bytes that are skipped.
                    if (sceneStream.read() == 2) {
                        com.obvilio.util.ResourceUtil.readByte(sceneStream);
                        com.obvilio.util.ResourceUtil.readByte(sceneStream);
                    }

                    com.obvilio.util.ResourceUtil.readByte(sceneStream);

                    byte style = com.obvilio.util.ResourceUtil.readByte(sceneStream);
                    instance.tileMap.setStyle(style);
                    debugStage = "loadScene, case=0";
                    break;

                case 1:
                    // read() returns an unsigned value from 0 to 255, but preloadTable has only 50
                    // rows.
                    preloadCount = sceneStream.read(); // 预载动画数量
                    for (i = 0; i < preloadCount; ++i) {
                        preloadTable[i][0] = com.obvilio.util.ResourceUtil.readByte(sceneStream); // 预载动画ID
                        byte extra = com.obvilio.util.ResourceUtil.readByte(sceneStream);
                        // The preload count is the sum of two signed bytes, each in the range -128
                        // to 127.
                        preloadTable[i][1] = com.obvilio.util.ResourceUtil.readByte(sceneStream) + extra;
                    }

                    byte eventCount;
                    eventScripts = new byte[eventCount = com.obvilio.util.ResourceUtil.readByte(sceneStream)][];
                    eventDone = new boolean[eventCount];

                    for (i = 0; i < eventCount; ++i) {
                        // Each event record is 22 bytes longer than its stored length byte.
                        size = com.obvilio.util.ResourceUtil.readByte(sceneStream);
                        size += 22;
                        eventScripts[i] = new byte[size];
                        sceneStream.read(eventScripts[i]);
                    }

                    // 20 extra slots are kept for actors spawned at run time, both here and in
                    // drawList.
                    actors = new Actor[(actorCount = sceneStream.read()) + 20];
                    drawList = new Actor[actorCount + 20];

                    actorScripts = new byte[actorCount][];
                    removedFlags = new boolean[actorCount];

                    for (i = 0; i < actorCount; ++i) {
                        size = com.obvilio.util.ResourceUtil.readByte(sceneStream);
                        size += 7;
                        actorScripts[i] = new byte[size];
                        sceneStream.read(actorScripts[i]);
                    }

                    debugStage = "loadScene, case=1";
                    break;

                case 2:
                    // Animations load before their pools, because preloadActors reads
                    // Animation.get.
                    for (i = 0; i < preloadCount; ++i) {
                        com.obvilio.engine.Animation.load(preloadTable[i][0], 2);
                        preloadActors(preloadTable[i][0], preloadTable[i][1]);
                    }

                    sceneStream.close();
                    debugStage = "loadScene, aniLoadOver";

                    Scene scene = instance;
                    try {
                        // Needs drawList, allocated in step 1, to size the sorted copy.
                        scene.sortedActors = new Actor[drawList.length];
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append("Scene::loadShelterMap() ERROR is : ").append(e).toString());
                    }
                    debugStage = "loadScene, ShelterMapLoadOver";

                    sceneStream = null;
                    Scene.sceneId = sceneId;

                    Enemy.storyMode = true;

                    // The story file is chosen by tens and the entry by units: scene 23 reads
                    // entry 3 of /res/story2.bin. Other actors start frozen because storyMode is
                    // set.
                    instance.storyScript = new com.obvilio.story.StoryScript();
                    // 场景剧情脚本
                    String path = "/res/story" + sceneId / 10 + ".bin";
                    instance.storyScript.load(path, sceneId % 10, false);
                    instance.storyIndex = 0;
                    debugStage = "loadScene, case=2";

                    return true;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    //story map
    public final void startDialog() {
        // Replaces instance's story with entry GameScreen.spriteIndex of /res/storyMap.bin and
        // restarts it; the story runs through dialogFinished.
        if (guard2 != Guard.expected[2]) {
            return;
        }
        instance.storyScript = new com.obvilio.story.StoryScript();
        com.obvilio.story.StoryScript script = instance.storyScript;
        String path = "/res/storyMap.bin";
        script.load(path, GameScreen.spriteIndex, false);
        instance.storyIndex = 0;
    }

    // 执行剧情，全部事件执行完时返回 true
    public final boolean dialogFinished() {
        // Steps the story script once and reports true when it has consumed every event.
        if (guard5 != Guard.expected[5]) {
            return false;
        }
        this.runStoryEvents();
        int count = instance.storyScript.size();
        if (instance.storyIndex == count) {
            return true;
        }

        return false;
    }


    /**
     * Runs events from storyIndex in order. An event that finishes leaves storyProgressFlag false
     * and the next event runs in the same call. An event that sets the flag stops the loop, and
     * the same event is polled again on the next call. Events with a Playing flag use their first
     * call to start and later calls to poll.
     */
    private void runStoryEvents() {
        if (guard6 != Guard.expected[6]) {
            return;
        }
        int total = this.storyScript.size();

        while (this.storyIndex < total) {
            boolean storyProgressFlag = false;
            com.obvilio.story.StoryEvent event;
            String name = (event = this.storyScript.get(this.storyIndex)).getName();
            int row;
            int col;
            if (name.compareTo(eventNames[0]) == 0) {
                // 每组3个数：角色编号、目标x、目标y
                int[] params = event.getInts();
                // Trailing values that do not make a full group of three are ignored.
                int groupCount = params.length / 3;
                if (!this.movePlaying) {
                    this.timedActors = new Role[groupCount];
                    for (row = 0; row < this.timedActors.length; ++row) {

                        // A missing or inactive actor is spawned from its fixed record first; if
                        // it cannot spawn, its entry stays null and is skipped.
                        if (actors[params[row * 3 + 0]] == null || !actors[params[row * 3 + 0]].active) {
                            actors[params[row * 3 + 0]] = this.spawnActor(-1, params[row * 3 + 0]);
                        }

                        timedActors[row] = (Role) actors[params[row * 3 + 0]];
                        if (this.timedActors[row] == null) {
                            continue;
                        }
                        int targetX = params[row * 3 + 1] << 10;
                        int targetY = params[row * 3 + 2] << 10;
                        // moveTo returns the number of frames the move will take, which becomes
                        // the countdown.
                        this.timedActors[row].timer = this.timedActors[row].moveTo(targetX, targetY);
                    }

                    this.movePlaying = true;
                    storyProgressFlag = true;
                } else {
                    int moving = 0;
                    col = 0;

                    // 依次推进，遇到第一个到时的角色即停
                    while (col < groupCount) {
                        // Only actors before the first expired one count as moving. With timers 5
                        // and 10, the fifth poll brings the first to 0, the loop breaks with
                        // moving 0 and the event ends.
                        if (this.timedActors[col] == null) {
                            ++col;
                            continue;
                        }
                        this.timedActors[col].timer -= 1;
                        if (this.timedActors[col].timer > 0) {
                            this.timedActors[col].updateMotion();
                            ++moving;
                            ++col;
                            continue;
                        }

                        // An actor in mode 1 is stopped and put back into action 0 with its stance
                        // and facing.
                        if (this.timedActors[col].mode == 1) {
                            this.timedActors[col].speedY = 0;
                            this.timedActors[col].speedX = 0;
                            this.timedActors[col].changeAction(0, this.timedActors[col].stance, this.timedActors[col].facing);
                        }
                        break;
                    }

                    if (moving == 0) {
                        this.movePlaying = false;
                        this.timedActors = null;
                    } else {
                        storyProgressFlag = true;
                    }
                }
            } else if (name.compareTo(eventNames[1]) == 0) {

                // 每组4个数：角色编号、动作、朝向、持续帧数
                int[] params = event.getInts();
                // Trailing values that do not make a full group of four are ignored.
                int[][] groups = new int[params.length / 4][];

                for (row = 0; row < groups.length; ++row) {
                    groups[row] = new int[4];
                    for (col = 0; col < 4; ++col) {
                        groups[row][col] = params[row * 4 + col];
                    }
                }

                if (!this.spinPlaying) {
                    this.spinActors = new Role[groups.length];
                    for (row = 0; row < groups.length; ++row) {
                        this.spinActors[row] = (Role) actors[groups[row][0]];
                        if (this.spinActors[row] == null) {
                            continue;
                        }
                        int actionId = groups[row][1];
                        // Facing 0 or Integer.MIN_VALUE; the top nibble of facing is merged into
                        // the action ID passed to playAction.
                        if (groups[row][2] == 0) {
                            this.spinActors[row].facing = 0;
                        } else {
                            this.spinActors[row].facing = Integer.MIN_VALUE;
                        }

                        this.spinActors[row].timer = groups[row][3];
                        this.spinActors[row].playAction(actionId | this.spinActors[row].facing & 0xf0000000);
                    }

                    this.spinPlaying = true;
                    storyProgressFlag = true;
                } else {
                    int playing = 0;

                    for (col = 0; col < groups.length; ++col) {
                        if (this.spinActors[col] == null) {
                            continue;
                        }
                        // An actor's timer counts down only on frames where its action has
                        // finished. When the timer runs out, the actor returns to action 0 if its
                        // mode is non-zero and the poll stops there.
                        if (this.spinActors[col].isActionOver()) {
                            this.spinActors[col].timer -= 1;
                            if (this.spinActors[col].timer <= 0) {
                                if (this.spinActors[col].mode != 0) {
                                    this.spinActors[col].changeAction(0, this.spinActors[col].stance, this.spinActors[col].facing);
                                }
                                break;
                            }

                            // Clearing holding lets animate run again after the action ends.
                            this.spinActors[col].holding = false;
                        }

                        if (!this.spinActors[col].holding) {
                            this.spinActors[col].animate();
                        }

                        ++playing;
                    }

                    // When the poll ends, holding is cleared on every listed actor.
                    if (playing == 0) {
                        this.spinPlaying = false;

                        for (col = 0; col < groups.length; ++col) {
                            if (this.spinActors[col] != null) {
                                this.spinActors[col].holding = false;
                            }
                        }
                    } else {
                        storyProgressFlag = true;
                    }
                }
            } else if (name.compareTo(eventNames[2]) == 0) {

                // 每组3个数：角色编号、魔法、持续帧数
                int[] params = event.getInts();
                int[][] groups = new int[params.length / 3][];

                for (row = 0; row < groups.length; ++row) {
                    groups[row] = new int[3];

                    for (col = 0; col < 3; ++col) {
                        groups[row][col] = params[row * 3 + col];
                    }
                }

                if (!this.stepPlaying) {
                    this.stepActors = new Role[groups.length];

                    for (row = 0; row < groups.length; ++row) {
                        this.stepActors[row] = (Role) actors[groups[row][0]];
                        if (this.stepActors[row] == null) {
                            continue;
                        }
                        int magicId = groups[row][1];
                        this.stepActors[row].timer = groups[row][2];
                        // Only actor 0 gets effect 31 attached before casting.
                        if (groups[row][0] == 0)
                            this.stepActors[row].attachEffect(2, 31, this.stepActors[row]);

                        this.stepActors[row].castMagic(magicId);
                    }

                    this.stepPlaying = true;
                    storyProgressFlag = true;
                } else {
                    int playing = 0;

                    for (col = 0; col < groups.length; ++col) {
                        if (this.stepActors[col] == null) {
                            continue;
                        }
                        this.stepActors[col].timer -= 1;
                        // Like moveActor, the poll ends when the first listed actor's timer runs
                        // out, whatever the others hold.
                        if (this.stepActors[col].timer <= 0) {
                            break;
                        }

                        ++playing;
                    }

                    if (playing == 0) {
                        this.stepPlaying = false;
                    } else {
                        storyProgressFlag = true;
                    }
                }
            } else if (name.compareTo(eventNames[3]) == 0) {
                // Its parameters are read and ignored, and the event finishes at once.
                event.getInts();
            } else if (name.compareTo(eventNames[4]) == 0) {
                // Mode 0 freezes the ordinary actors through Enemy.storyMode, and any other mode
                // releases them.
                int mode = event.getInts()[0];
                if (mode == 0) {
                    Enemy.storyMode = true;
                } else {
                    Enemy.storyMode = false;
                }
            } else if (name.compareTo(eventNames[5]) == 0) {
                int[] params = event.getInts();
                int targetX;
                int targetY;
                // The target is a pixel point turned into the camera's top-left by subtracting 120
                // and 128, so (500, 400) becomes (380, 272). A negative x uses the hero's position
                // instead.
                if (params[0] >= 0) {
                    targetX = params[0] - 120;
                    targetY = params[1] - 128;
                } else {
                    targetX = (Actor.hero.posX >> 10) - 120;
                    targetY = (Actor.hero.posY >> 10) - 128;
                }

                this.view.canvas.setTarget(targetX << 10, targetY << 10);
                // The event keeps polling until moveToTarget reports arrival.
                storyProgressFlag = !this.view.canvas.moveToTarget(this.tileMap.getWidth(), this.tileMap.getHeight());
            } else if (name.compareTo(eventNames[6]) == 0) {
                int[] params = event.getInts();

                // movePlaying marks that the item has been given. The event then waits for the
                // 10-frame popup to expire before it finishes.
                if (!this.movePlaying) {
                    int itemType = params[0];
                    int slot;
                    Item item;
                    // A negative second parameter gives random attributes through init.
                    // Otherwise every attribute byte is set to that value. If there is no free
                    // slot, the item is dropped and only the popup is shown.
                    if (params[1] < 0) {
                        if ((slot = Actor.hero.freeSlot(itemType)) >= 0) {
                            (item = new Item()).type = itemType;
                            item.init();
                            item.present = true;
                            Actor.hero.items[slot].copyFrom(item);
                            showPopup(new StringBuffer().append("获得").append(Item.names[item.type]).toString(), 10);
                        } else {
                            showPopup("装备栏已满,所得物品已丢弃", 10);
                        }
                    } else if ((slot = Actor.hero.freeSlot(itemType)) >= 0) {
                        (item = new Item()).type = itemType;
                        // Every attribute byte gets the same value, narrowed to a byte.
                        int attr = 0;

                        while (attr < item.attributes.length) {
                            item.attributes[attr] = (byte) params[1];
                            ++attr;
                        }

                        item.present = true;
                        Actor.hero.items[slot].copyFrom(item);
                        showPopup(new StringBuffer().append("获得").append(Item.names[item.type]).toString(), 10);
                    } else {
                        showPopup("装备栏已满,所得物品已丢弃", 10);
                    }

                    this.movePlaying = true;
                    storyProgressFlag = true;
                } else if (popupTimer <= 0) {
                    this.movePlaying = false;
                } else {
                    storyProgressFlag = true;
                }
            } else if (name.compareTo(eventNames[7]) == 0) {
                // String 0 is the title, string 1 a number parsed with Integer.parseInt, which
                // throws on non-numeric text, and string 2 the prompt.
                String[] lines = event.getStrings();

                if (!this.dialogOpen) {
                    com.obvilio.util.Ui.hintTitle = lines[0];
                    com.obvilio.util.Ui.hintBody = Integer.parseInt(lines[1]);
                    com.obvilio.util.Ui.prompt = lines[2];
                    com.obvilio.util.Ui.openPrompt();
                    // dialogOpen is set only when advanceHint returns false; otherwise the prompt
                    // is opened again on the next poll.
                    if (!this.dialogOpen && !com.obvilio.util.Ui.advanceHint(com.obvilio.engine.GameCanvas.hintData, 2)) {
                        this.dialogOpen = true;
                    }

                    // Switches GameScreen to state 20 while the prompt is shown.
                    GameScreen.state = 20;
                    storyProgressFlag = true;
                } else {
                    // The first poll that sees dialogOpen clears it and lets the event finish.
                    this.dialogOpen = false;
                }
            } else if (name.compareTo(eventNames[8]) == 0) {
                int[] params = event.getInts();
                switch (params[0]) {
                    // Type 0 waits as long as updateWaveState reports that actor params[1] is
                    // still present or the stage-clear sequence is still running.
                    case 0:
                        if (this.updateWaveState(params[1])) {
                            storyProgressFlag = true;
                        }
                        break;

                    // Type 1 adds a countdown: with timerSeconds at 0 and no timer running, it
                    // starts one of params[2] seconds and waits. Otherwise it waits on actor
                    // params[1] like type 0.
                    case 1:
                        if (timerSeconds == 0) {
                            if (timerActive) {
                                timerActive = false;
                                // When the countdown hits 0, hp is set to 2 before a 10-point hit,
                                // and the event then finishes.
                                Actor.hero.hp = 2;
                                Actor.hero.takeHit(10, Actor.hero, 1);
                            } else {
                                timerSeconds = params[2];
                                timerStartMs = System.currentTimeMillis();
                                timerActive = true;
                                storyProgressFlag = true;
                            }
                        } else if (this.updateWaveState(params[1])) {
                            storyProgressFlag = true;
                        }
                        break;

                    // Any other type keeps the script on this event.
                    default:
                        storyProgressFlag = true;
                        break;
                }
            } else if (name.compareTo(eventNames[9]) == 0) {
                // Finishes at once after unlocking the canvas.
                this.view.canvas.unlock();
            } else if (name.compareTo(eventNames[10]) == 0) {
                // Waits until a trigger has set pendingStory, then consumes the flag and finishes.
                event.getInts();
                if (this.pendingStory) {
                    this.pendingStory = false;
                } else {
                    storyProgressFlag = true;
                }
            } else if (name.compareTo(eventNames[11]) == 0) {
                event.getInts();

                storyProgressFlag = true;

            } else if (name.compareTo(eventNames[12]) == 0) {
                // 参数为要移除的角色编号
                int[] targets = event.getInts();

                // Kills each listed fixed actor that is present and finishes at once.
                for (row = 0; row < targets.length; ++row) {
                    if (actors[targets[row]] != null) {
                        actors[targets[row]].kill();
                    }
                }
            } else if (name.compareTo(eventNames[13]) == 0) {
                int[] params = event.getInts();
                // Waits until no enemy is inside the map and no wave is pending. It then opens the
                // exit by setting waitingInput and places an ID-26 actor on layer 1 at each (flag,
                // x, y) triple.
                if ((aliveCount = this.countAliveActors()) <= 0 && !this.pendingStory) {
                    this.waitingInput = true;

                    int[][] spots = new int[params.length / 3][];
                    for (row = 0; row < spots.length; ++row) {
                        spots[row] = new int[3];
                        for (col = 0; col < 3; ++col) {
                            spots[row][col] = params[row * 3 + col];
                        }
                    }

                    for (int idx = 0; idx < spots.length; ++idx) {
                        Actor actor;
                        if ((actor = instance.spawnActor(26, -1)) != null) {
                            actor.place(spots[idx][0], spots[idx][1], spots[idx][2]);
                            actor.active = true;
                            actor.layer = 1;
                        }
                    }
                } else {
                    storyProgressFlag = true;
                }
            } else if (name.compareTo(eventNames[14]) == 0) {
                String[] lines = event.getStrings();
                // -1 means no magic is learned, and only the popup is shown for 15 frames.
                int magic = Integer.parseInt(lines[0]);
                if (magic != -1)
                    Actor.hero.learnMagic(magic);
                showPopup("" + lines[1], 15);
            } else if (name.compareTo(eventNames[15]) == 0) {
                int[] params = event.getInts();
                // applyBuff returns false, so this event always finishes at once.
                storyProgressFlag = this.applyBuff(params);
            } else if (name.compareTo(eventNames[16]) == 0) {
                int[] params;
                // params[0] is an actor index and params[1] a percentage of that enemy's maxHp.
                int id = (params = event.getInts())[0];
                int pct = params[1];


                // The enemy is fixed at first sight and kept across polls; actors[id] must be an
                // Enemy or null.
                if (this.focusedEnemy == null) {
                    this.focusedEnemy = (Enemy) actors[id];
                }

                // Waits while hp is at or above the threshold: maxHp 400 with pct 30 waits until
                // hp < 120. A missing enemy ends the event at once.
                if (this.focusedEnemy == null || this.focusedEnemy.hp < this.focusedEnemy.maxHp * pct / 100) {
                    this.focusedEnemy = null;
                } else {
                    storyProgressFlag = true;
                }
            } else if (name.compareTo(eventNames[17]) == 0) {
                // Waits for any popup on screen to expire.
                event.getInts();

                if (popupTimer > 0) {
                    storyProgressFlag = true;
                }
            } else if (name.compareTo(eventNames[18]) == 0) {
                String[] lines = event.getStrings();

                // The popup duration comes from string 1, which must be numeric.
                int duration = Integer.parseInt(lines[1]);

                showPopup(lines[0], duration);
            } else if (name.compareTo(eventNames[19]) == 0) {
                // Passes only when levelIndex is 1 and the hero is at level 2 or higher. The flag
                // is set and consumed in the same poll, so otherwise the event keeps waiting.
                if (GameScreen.levelIndex == 1 && Actor.hero.level >= 2) {
                    instance.tipShown = true;
                }
                if (this.tipShown) {
                    this.tipShown = false;
                } else {
                    storyProgressFlag = true;
                }

            } else if (name.compareTo(eventNames[20]) == 0) {
                // Opens GameScreen state 17 at the start of its cursor, saves stats and shows a
                // 20-frame hint; the event finishes at once.
                GameScreen.state = 17;
                this.view.subState = -1;
                GameScreen.cursor = 0;
                GameScreen.saveStats();
                this.view.dialogOpen = false;
                showPopup("按5键加属性点,左右软键可翻页查看和退出", 20);
            }

            // A waiting event stops the loop without advancing, so the same event runs again on
            // the next call.
            if (storyProgressFlag) {
                break;
            }

            ++this.storyIndex;
        }

    }

    // 统计位于地图范围内的敌人数
    private int countAliveActors() {
        if (guard6 != Guard.expected[6]) {
            return 0;
        }
        // Counts enemies whose pixel position lies inside the map, edges included. m_test starts
        // true and is cleared only for positions inside, so enemies outside are not counted.
        int count = 0;

        for (int i = 0; i < actors.length; ++i) {
            if (actors[i] != null && actors[i].isEnemy()) {
                Actor actor = actors[i];
                boolean m_test = true;
                int x = actor.posX >> 10;
                int y = actor.posY >> 10;
                if (x >= 0 && y >= 0 && x <= this.tileMap.getWidth() && y <= this.tileMap.getHeight()) {
                    m_test = false;
                }

                if (!m_test) {
                    ++count;
                }
            }
        }


        return count;
    }

    // 给敌人升级
    private boolean applyBuff(int[] params) {
        if (guard6 != Guard.expected[6]) {
            return false;
        }
        // Types 1-5 raise speed and the attack or defense stats and set the rank that paint names.
        // Any other type changes no stat, but effect 31 is still attached. Repeated events add up.
        int type = params[0];
        for (int i = 0; i < actors.length; ++i) {
            if (actors[i] != null && actors[i].isEnemy()) {
                Enemy enemy = (Enemy) actors[i];

                switch (type) {
                    case 1:
                        enemy.speed += 3072;
                        enemy.rank = 1;
                        break;
                    case 2:
                        enemy.attack += 5;
                        enemy.speed += 1024;
                        enemy.rank = 2;
                        break;
                    case 3:
                        enemy.defense += 3;
                        enemy.speed += 1024;
                        enemy.rank = 3;
                        break;
                    case 4:
                        enemy.attack += 10;
                        enemy.speed += 2048;
                        enemy.rank = 4;
                        break;
                    case 5:
                        enemy.attack += 5;
                        enemy.defense += 3;
                        enemy.speed += 1024;
                        enemy.rank = 5;
                        break;
                }

                enemy.attachEffect(3, 31, enemy);
            }
        }
        // Always false, so abilityUp never holds the script.
        return false;
    }

    private boolean updateWaveState(int actorIndex) {
        if (guard0 != Guard.expected[0]) {
            return false;
        }
        boolean result;
        // pendingSpawnIndex records the watched actor; it returns to -1 only after the hand-off in
        // step -3.
        pendingSpawnIndex = actorIndex;

        // While the actor exists, the sequence resets to 0 and the caller keeps waiting. Once the
        // actor is gone, each call advances the stage-clear sequence one step.
        if (actors[actorIndex] == null) {
            switch (transitionState) {
                // Waits 5000 ms from the moment step 0 recorded, then plays hero action 33 and
                // freezes the others.
                case -4:
                    if ((timerStartMs = System.currentTimeMillis()) - frameTimeMs > 5000L) {
                        Actor.hero.playAction(33 | Actor.hero.facing);
                        Enemy.storyMode = true;
                        transitionState = -1;
                    }
                    break;
                // Plays the hero action to its end, holds the last frame and starts the banner
                // that paint draws.
                case -1:
                    Actor.hero.animate();
                    if (Actor.hero.isActionOver()) {
                        // Holding the last frame keeps the pose while the banner runs.
                        Actor.hero.frame = Actor.hero.frameCount - 1;
                        transitionState = -2;
                        this.animating = true;
                        this.animFrame = 0;
                    }
                    break;
                // First step: kills every enemy, stops the countdown and records the time for the
                // 5-second wait.
                case 0:
                    for (int i = 0; i < actors.length; ++i) {
                        if (actors[i] != null && actors[i].isEnemy()) {
                            actors[i].kill();
                        }
                    }
                    timerActive = false;
                    transitionState = -4;
                    frameTimeMs = System.currentTimeMillis();
                    break;
                // Waits until paint has advanced animFrame past 36, then stops the banner.
                case -2:
                    if (animFrame > 36) {
                        animFrame = 0;
                        transitionState = -3;
                        this.animating = false;
                    }
                    break;
                case -3:
                    // Hand-off: level 53 loads a different background and goes to state 9, while
                    // other levels go to state 21 with sub-state 4 and refreshed tier and rank.
                    if (GameScreen.levelIndex != 53) {
                        GameScreen.state = 21;
                        this.view.subState = 4;
                        this.view.updateLevelTier();
                        this.view.updateRank();
                    } else {
                        bgImage = com.obvilio.util.ResourceUtil.loadImage("/res/sptpng5.bin", 5);
                        GameScreen.state = 9;
                        transitionState = 0;
                        frameTimeMs = System.currentTimeMillis();
                    }

                    // Returns false only here, after resetting the sequence, so the waiting task
                    // event finishes.
                    result = false;
                    transitionState = 0;
                    pendingSpawnIndex = -1;
                    return result;
            }
        } else {
            transitionState = 0;
        }

        // true keeps the task event waiting, both while the actor exists and during steps 0
        // through -2.
        result = true;
        return result;
    }

}
