/*
 * Runs one loaded stage of a tile-scrolling game as a single shared instance: load builds it step
 * by step from a resource stream, initScene fills it with pooled sprites, and update and paint
 * then drive it once per frame. The map is split into cells of cellWidth by cellHeight pixels, and
 * the cell under the camera decides which spawn slots are attached and which trigger records are
 * tested. A trigger record is a byte array whose first byte picks a behaviour, such as a script, a
 * stage switch, a warp, an enemy wave, falling objects or a switch puzzle. The behaviour starts on
 * the first overlap and then advances each frame through a per-type update method, and these
 * methods share one set of step counters and timers. The state field picks what update and paint
 * do: playScript sets it to 5, which leads into state 4, and returnToPlay sets it back to 0.
 */
package com.obvilio.actor;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.FrameSet;
import com.obvilio.engine.GameEngine;
import midi.MidiPlayer;
import com.obvilio.engine.TileMap;
import com.obvilio.engine.TileView;
import com.obvilio.util.GraphicsUtil;
import com.obvilio.util.ResourceReader;
import com.obvilio.util.Snowfall;
import com.obvilio.util.StarField;

/**
 * 游戏世界类，管理游戏实体及场景流程
 */
public final class GameWorld
{
    /**
     * Indexed by spawn slot. True marks a slot whose actor was removed, either during play by
     * removeActor or by the save's removed list in initScene, so spawn(-1, slot) will not attach
     * it again (stage 9 excepted).
     */
    protected boolean[] spawnAllowed;
    /**
     * One entry per map record. Set when the record fires so that the overlap test in
     * checkTriggers does not start it again; many cases clear it at once so the record is tested
     * again on the next frame.
     */
    protected boolean[] triggerFlags;
    /**
     * One entry per map record. True while the record's ongoing behaviour is running; each
     * per-type update method returns early while it is false.
     */
    private boolean[] actionFlags;
    /**
     * Indexed by slot. Slots below firstSlot belong to spawn records, and the 20 slots above them
     * are free places for sprites spawned with a negative slot (load step 3 sizes the array to
     * firstSlot + 20).
     */
    private Sprite[] actors;
    /**
     * Compacted list of the non-null actors, rebuilt at the start of each updateActors;
     * paintActors reorders it in place for drawing.
     */
    private Sprite[] visibleActors;
    /**
     * Slots of the actors that reported isOnScreen during the last updateActors, packed from index
     * 0, with -1 in the unused tail.
     */
    private int[] visibleIds;
    /**
     * Scratch list of spawn slots that enter view during a cell change; they are spawned only
     * after the merge has removed the actors leaving view.
     */
    private static byte[] tmpBuffer = new byte[40];
    /**
     * Per frame set, the sprite type and the pool size read in load step 2; the size byte is made
     * unsigned, so a stored -1 becomes 255.
     */
    private static int[][] setDefs = new int[60][2];
    /**
     * Static pools of sprites, one row per sprite type; spawn takes the first sprite whose
     * attached flag is false, and the rows outlive a single GameWorld.
     */
    private static Sprite[][] poolSprites = new Sprite[60][];
    /**
     * Trigger records. Byte 0 is the type, bytes 14 to 21 hold the left, top, right and bottom
     * edges as 2-byte values, and parameters start at byte 22; each record is 22 bytes plus a
     * length read from the stream.
     */
    private byte[][] mapRecords;
    /**
     * One record per spawn slot, 7 bytes plus a stored length. Byte 0 is the sprite type and the
     * whole record goes to loadData.
     */
    protected byte[][] spawnRecords;
    private int mapCellCount;
    /**
     * Cell size in pixels. A cell index is row * (mapWidth / cellWidth) + column, computed from
     * the camera's top-left pixel.
     */
    private int cellWidth;
    private int cellHeight;
    /**
     * Cell index the camera was in at the last cell check; updateCamera compares against it to
     * decide which actors to add or remove.
     */
    private int currentCell;
    /**
     * For each cell, the indices of the map records to test there, or null if it has none.
     */
    private byte[][] cellTriggers;
    /**
     * For each cell, the spawn slots that live there. updateCamera merges two of these lists as
     * sorted sequences, so each one must be in ascending slot order.
     */
    private byte[][] cellActors;
    /**
     * Spawn slots attached by every initScene whatever the camera cell; slot 0 must come from this
     * list, since initScene reads actors[0] before any cell actors are spawned.
     */
    private byte[] globalSpawns;
    private int globalSpawnCount;
    private int visibleCount;
    /**
     * Number of frame sets listed in load step 2; load steps from 5 onward each load one set.
     */
    private int sceneCount;
    /**
     * 0 is normal play; 4 runs messageBox.update; 5 and 7 wait for the leader to land; 6 is the
     * shuffled demo of a type 13 record; 8 moves the camera back to slot 0. In paint, states 0 to
     * 8 all draw the actors, and only 4 also draws the message box.
     */
    public int state;
    /**
     * First free slot and also the count of spawn records, read in load step 3.
     */
    public int firstSlot;
    public GameScreen screen;
    private TileView tileLayer;
    /**
     * Sprite the camera follows, handed to engine.updateCamera every frame; puzzles and scripts
     * move it to other actors and back.
     */
    private Sprite focus;
    private Player player;
    public MessageBox messageBox;
    protected ItemBar itemBar;
    private Snowfall snow;
    private StarField starField;
    /**
     * Arrival position in 10-bit fixed point, kept static so that a stage switch can store it
     * before the next stage's GameWorld exists; the next initScene uses it once and clears
     * hasFocus.
     */
    private static int focusX;
    private static int focusY;
    private static boolean hasFocus;
    private boolean paused;
    /**
     * Cleared by paintActors on any frame where neither the black screen nor the dark overlay is
     * drawn.
     */
    protected boolean drawPending;
    /**
     * Id of the last stage entry opened by load step 0, or -1 before the first load.
     */
    public static int currentSceneId = -1;
    /**
     * Number of actors that reported themselves on screen in the last updateActors.
     */
    private int activeCount;
    /**
     * Frames left to show the transition after the screen reports it ready; startTransition sets
     * 5, so the fade lasts six ready frames.
     */
    private int fadeFrames;
    public boolean inTransition;
    /**
     * Where the leader is placed when the transition becomes ready, in 10-bit fixed point.
     */
    private int transitionX;
    private int transitionY;
    /**
     * True until the leader has been moved for the current transition, so that the move happens on
     * only one frame.
     */
    private boolean transitionPending;
    /**
     * While true, update pushes the tile layer margin down one row at a time; scrollDelay and
     * scrollCounter pace the steps, and scrollStep counts the rows pushed so far.
     */
    private boolean scrolling;
    private int scrollDelay;
    private int scrollCounter;
    private int scrollStep;
    /**
     * While true, paintActors counts down textTimer and draws textLines over the scene.
     */
    protected boolean showingText;
    private String[] textLines;
    private int textTimer;
    /**
     * Number drawn beside text lines that start with the matching prefix; zero or less hides it.
     */
    public int textAlpha = 0;
    // Movable-block triples (slot, x, y) a save writes before the stage lists its own.
    protected int[] packed = new int[6];
    // The track that play resumes with after a menu.
    public int trackId;
    // Air warning raised by a script; the player clears it when the trail spawns.
    public boolean pendingFlag;
    /**
     * Public flag that nothing in this class reads or writes.
     */
    public boolean isTrailSpawned;
    protected boolean clearScreen;
    protected boolean darkened;
    protected boolean nightVision;
    /**
     * Set when a type 6 wave locked the camera; once the wave's last enemy is gone, update calls
     * messageBox.endScene and clears it.
     */
    private boolean flagClear;
    /**
     * Progress of the three-switch record (type 9): entry 0 when only the first is on, 1 when the
     * first two are on, 2 when all three are on.
     */
    private int[] comboHits = {0, 0, 0};
    /**
     * Frame number that counts as a switch being on in the type 9 puzzle.
     */
    private int comboTarget = 6;
    /**
     * Sprite type of the wave started by a type 6 record, or 0 when no wave is being watched.
     */
    private int pendingTrigger;
    /**
     * Random horizontal offset added to each type 5 wave enemy.
     */
    private int jitter;
    /**
     * Step of the side-spawn sequence (type 7): 0 sets up, 1 waits for the first pair to walk in,
     * 2 keeps spawning until the wave is over.
     */
    private int spawnStep;
    /**
     * Script id played by the side spawn once its first pair has entered the screen; 0 or less
     * plays nothing.
     */
    private int nextScene;
    /**
     * Sprite type, total count and base interval in frames for the side and escort spawns.
     */
    private int spawnKind;
    private int spawnTotal;
    private int spawnGap;
    /**
     * Extra random frames added to spawnGap for the left and right spawn timers, drawn again after
     * each spawn.
     */
    private int randomGapA;
    private int randomGapB;
    private int spawnTimerA;
    private int spawnTimerB;
    /**
     * Spawn attempts counted by spawnEnemy, including ones where the pool had no free sprite.
     */
    private int spawnedCount;
    /**
     * One-element out parameter for getVisibleActors. Its value (the visible count) is later used
     * as the first slot scanned by updateRandomSpawn and updateRain, and finished waves set it
     * back to 0.
     */
    private int[] cursorSlot = {0};
    /**
     * Parameters of the random-x spawn (type 10): step, sprite type, how many may exist at once,
     * frame interval, frame timer, live count, the slot that must stay occupied, and the x range
     * in pixels.
     */
    private int effectStep;
    private int effectKind;
    private int effectMax;
    private int effectInterval;
    private int effectTimer;
    private int effectCount;
    private int effectTarget;
    private int effectMinX;
    private int effectMaxX;
    /**
     * Slot from a type 11 record. While it is non-zero, the falling objects repeat after a pause,
     * and the run ends when that slot becomes empty.
     */
    private int pendingSlot;
    /**
     * Falling-object state: drops made, drops wanted, frames between drops, frame timer, x range,
     * drop row in pixels and the step of updateRain.
     */
    private int movedCount;
    private int moveCount;
    private int moveDelay;
    private int moveTimer;
    private int minMoveX;
    private int maxMoveX;
    private int moveY;
    private int moveState;
    /**
     * True once a run of falling objects has finished, false from startRain until then; canAct
     * falls back on it.
     */
    private boolean moveDone;
    private int waitTimer;
    /**
     * The five switch slots of a type 12 record; when all show frame 6, the actor in hitSlot
     * reacts.
     */
    private int[] slotIds = new int[5];
    private int hitSlot;
    private boolean hitPending;
    /**
     * Data of the type 13 demo: its step, the shuffled slot order, the record's five slots in
     * stored order, and for each shuffled entry the index it came from.
     */
    private int seqStep;
    private Vector seqOrder;
    private int[] seqValues;
    private int[] seqIndex;
    /**
     * Set when the demo of a type 13 record has finished; type 14 records only start after it.
     */
    private boolean seqDone;
    /**
     * Phase of the camera visit to one demo slot, with waitFrames as its frame counter and seqPos
     * as the entry being shown.
     */
    private int seqPhase;
    private int waitFrames;
    private int seqPos;
    /**
     * Phase of state 8: wait for the camera, wait 12 frames, refocus slot 0, wait for the camera
     * again.
     */
    private int introPhase;
    /**
     * Script id played when a switch or order puzzle is solved.
     */
    private int returnScene;
    /**
     * Last position of the puzzle order entered correctly, -1 before the first; chainBroken stays
     * set after any position arrives out of turn until the puzzle resets.
     */
    private int chainStep;
    private boolean chainBroken;
    /**
     * 0 while the order puzzle (type 14) takes input, 1 while its failure rain runs.
     */
    private int selectMode;
    /**
     * Slots of the reverse puzzle (type 15) in the order they must be lit.
     */
    private Vector selection;
    /**
     * Step of the escort wave (type 16), with the same meaning as spawnStep.
     */
    private int fadeState;
    /**
     * Slot of the Hero told to start its jump when an escort starts or ends.
     */
    private int partnerSlot;
    /**
     * 0 while the reverse puzzle takes input, 1 while its failure rain runs.
     */
    private int selectPhase;
    private int triggerArg;
    private int triggerFlag;
    /**
     * Raised by a type 2 record after it has saved and changed screen.stageIndex; previousStage
     * keeps the stage that was left.
     */
    protected boolean stageSwitched = false;
    protected int previousStage = 0;
    /**
     * Target of the last warpTo, in 10-bit fixed point.
     */
    private int warpX;
    private int warpY;
    /**
     * The one live world, replaced by each load step 0.
     */
    private static GameWorld instance = null;
    /**
     * Stage entry stream, opened in load step 0 and closed at the end of step 4.
     */
    private InputStream dataStream = null;
    /**
     * Header values from load step 1, passed on to tileLayer.loadStage.
     */
    private int levelTile;
    private int levelHeight;
    private int levelWidth;
    /**
     * Counter lowered by damage; stage 17 resets it from defaultHealth in initScene.
     */
    private int health = 50;
    public static int defaultHealth = 50;
    /**
     * Tables read only when fullMode is set: per-record point data, per-record frame pairs, record
     * pairs, and for each cell the pair indices to check.
     */
    protected byte[][] spriteData;
    private byte[][][] frameTable;
    private byte[][] pairTable;
    private byte[][] pendingLinks;
    /**
     * Decided in load step 1 from screen.stageIndex: true only for stage 13, which also decides
     * whether the extra tables are read and released.
     */
    private boolean fullMode = true;
    /**
     * Together with fullMode, allows the per-cell link checks in update.
     */
    protected boolean finished = false;

    /**
     * 暂停游戏
     */
    public final void pause(int param)
    {
        // Only sets the flag, which isPaused returns; update does not read it, and the parameter
        // is not used.
        paused = true;
    }

    /**
     * 恢复游戏（并聚焦到实体0）
     */
    public final void resume()
    {
        paused = false;
        // Giving the camera back to slot 0 ends any camera visit a puzzle or script started.
        focus = actors[0];
    }

    public final boolean isPaused()
    {
        // Reports the flag set by pause and cleared by resume.
        return paused;
    }

    /**
     * 设置焦点坐标
     * @param x
     * @param y
     */
    public final void setFocusPosition(int x, int y)
    {
        // The shift by 14 is a shift by 4 into 16-pixel cells followed by a shift by 10 into fixed
        // point: x = 3 gives 49152, which is pixel 48. The position is held until the next
        // initScene.
        focusX = x << 14;
        focusY = y << 14;
        hasFocus = true;
    }

    /**
     * Instances are made only by load step 0.
     */
    private GameWorld()
    {
    }

    /**
     * 获取实例
     * @return
     */
    public static GameWorld getInstance()
    {
        // Null until load step 0 has run; afterwards it is the world most recently loaded.
        return instance;
    }

    /**
     * 标记完成实体0并回到游戏状态
     */
    public final void returnToPlay(int param)
    {
        // Goes through instance while the test reads this object's array; both are the same object
        // after load. The parameter is not used.
        if (actors[0] != null)
        {
            instance.actors[0].markFinished();
        }
        state = 0;
    }

    /**
     * 设置焦点实体
     * @param s
     */
    public final void setFocus(Sprite s)
    {
        // The camera follows the new sprite from the next updateCamera onward.
        focus = s;
    }

    /**
     * 获取实体0，为空时返回焦点实体
     * @return
     */
    public final Sprite getLeader()
    {
        // Falls back on the focus when slot 0 is empty, so callers get a sprite as long as one of
        // the two is set.
        if (actors[0] == null)
        {
            return focus;
        }
        return actors[0];
    }

    /**
     * 获取焦点实体
     * @return
     */
    public final Sprite getFocus()
    {
        return focus;
    }

    /**
     * 获取玩家实例
     * @return
     */
    public final Player getPlayer()
    {
        return player;
    }

    /**
     * 获取屏幕实例
     * @return
     */
    public final GameScreen getScreen()
    {
        return screen;
    }

    /**
     * 获取引擎实例
     * @return
     */
    public final GameEngine getEngine()
    {
        return screen.engine;
    }

    /**
     * 获取道具栏
     * @return
     */
    public final ItemBar getItemBar()
    {
        return itemBar;
    }

    /**
     * 获取瓦片地图层
     * @return
     */
    public final TileView getTileLayer()
    {
        return tileLayer;
    }

    // The actor classes reach the same parts under these names.
    public final TileView getCamera() { return tileLayer; }
    /**
     * These methods return the same objects as the getters above; nothing separates them apart
     * from their names.
     */
    public final TileView getMap() { return tileLayer; }
    public final TileView getTileMap() { return tileLayer; }
    public final GameEngine getViewState() { return screen.engine; }
    public final GameEngine getView() { return screen.engine; }
    public final ItemBar getMapView() { return itemBar; }
    public final GameScreen getSession() { return screen; }
    public final GameScreen getLevel() { return screen; }
    public final Sprite getFocusOrPlayer() { return getLeader(); }
    public final Sprite getTarget() { return getLeader(); }
    public final Player getCameraTarget() { return player; }
    /**
     * No range check: the index must be below firstSlot + 20.
     */
    public final Sprite getSprite(int index) { return actors[index]; }
    /**
     * Entries past visibleCount are null, and the order is whatever the last paint sort left.
     */
    public final Sprite[] getSprites() { return visibleActors; }
    public final Sprite[] getSprites(int[] out) { return getVisibleActors(out); }
    /**
     * Both names forward to spawn; a negative spawnSlot takes the first free slot from firstSlot
     * up.
     */
    public final Sprite spawnActor(int spriteType, int spawnSlot) { return spawn(spriteType, spawnSlot); }
    public final Sprite createSprite(int spriteType, int spawnSlot) { return spawn(spriteType, spawnSlot); }
    /**
     * playScript also sets state to 5.
     */
    public final void goToScene(int id) { playScript(id); }
    public final int getMode() { return state; }
    public final int getGameMode() { return state; }
    /**
     * The sound player belongs to the screen, not to the world.
     */
    public final MidiPlayer getAudio() { return screen.soundPlayer; }

    /**
     * 获取可见角色数组
     * @param out out[0] 返回可见数量
     * @return
     */
    public final Sprite[] getVisibleActors(int[] out)
    {
        // out[0] gets the count of non-null entries; the array itself is as long as actors.
        out[0] = visibleCount;
        return visibleActors;
    }

    /**
     * 检查当前格子中的触发区域
     */
    private final void checkTriggers()
    {
        // Tests only the records listed for the camera's cell. A record fires the first time the
        // target's box overlaps its rectangle while its trigger flag is clear, and then every
        // record in the cell gets its per-type update, whether or not it still overlaps.
        if (cellTriggers[currentCell] != null)
        {
            for (int i = 0; i < cellTriggers[currentCell].length; i++)
            {
                byte rec = cellTriggers[currentCell][i];
                // The edges are read with bytesToInt as 2-byte values at offsets 14, 16, 18 and
                // 20, in the same pixel space as overlaps.
                int left = ResourceReader.bytesToInt(mapRecords[rec], 14, 2);
                int top = ResourceReader.bytesToInt(mapRecords[rec], 16, 2);
                int right = ResourceReader.bytesToInt(mapRecords[rec], 18, 2);
                int bottom = ResourceReader.bytesToInt(mapRecords[rec], 20, 2);
                Sprite target;
                // A type 1 focus is tested itself; any other focus type defers to slot 0, or to
                // the focus if slot 0 is empty.
                switch (focus.type)
                {
                    case 1:
                        target = focus;
                        break;
                    default:
                        target = getLeader();
                        break;
                }
                if (target != null)
                {
                    // The latch in triggerFlags keeps a record from starting again while the
                    // target stays inside it, unless the case clears the latch.
                    if (target.overlaps(left, top, right, bottom) && !triggerFlags[rec])
                    {
                        int triggerType;
                        // Type 8 records are not latched here; in stage 13 they are latched by the
                        // type 21 loop at the end of the method.
                        if ((triggerType = ResourceReader.bytesToInt(mapRecords[rec], 0, 1)) != 8)
                        {
                            triggerFlags[rec] = true;
                        }
                        switch (triggerType)
                        {
                            case 1:
                                // Byte 22 is the script id and byte 23 a condition. With 0 it
                                // always plays; with a positive value it plays only when that
                                // value equals GameScreen.difficulty; otherwise the latch is
                                // cleared and the record is tested again next frame.
                                triggerArg = mapRecords[rec][22];
                                triggerFlag = mapRecords[rec][23];
                                if (triggerFlag != 0 && (triggerFlag <= 0 || triggerFlag != GameScreen.difficulty))
                                {
                                    triggerFlags[rec] = false;
                                    break;
                                }
                                playScript(triggerArg);
                                break;
                            case 2:
                                // Saves before changing stageIndex, so the save is made under the
                                // stage being left; bytes 23 and 24 give the arrival cell, which
                                // the next initScene applies.
                                previousStage = screen.stageIndex;
                                screen.saveGame();
                                screen.stageIndex = mapRecords[rec][22];
                                screen.markVisited();
                                instance.setFocusPosition(mapRecords[rec][23], mapRecords[rec][24]);
                                stageSwitched = true;
                                break;
                            case 3:
                                // Warps to cell (byte 22, byte 23) only while slot 0 is grounded.
                                // The latch is always cleared, so the record retries each frame;
                                // warpTo does nothing while a transition is already running.
                                if (actors[0].grounded)
                                {
                                    warpTo(mapRecords[rec][22], mapRecords[rec][23]);
                                }
                                triggerFlags[rec] = false;
                                break;
                            case 4:
                            {
                                // Acts while slot A, or with a non-zero slot B either of A and B,
                                // still holds an actor. A grounded player is moved to row byte 22
                                // in 16-pixel units, and the camera to 48 pixels (49152 in fixed
                                // point) below the player's top for the engine's focus offset.
                                byte slotA = mapRecords[rec][23];
                                byte slotB = mapRecords[rec][24];
                                if (slotB == 0)
                                {
                                    if (actors[slotA] == null)
                                    {
                                        break;
                                    }
                                }
                                else if (actors[slotA] == null && actors[slotB] == null)
                                {
                                    break;
                                }
                                if (player.grounded)
                                {
                                    player.yFixed = mapRecords[rec][22] << 14;
                                    screen.engine.cameraY = player.topOf(screen.engine.focusOffset) + 49152;
                                    triggerFlags[rec] = false;
                                }
                                triggerFlags[rec] = false;
                                break;
                            }
                            case 5:
                            {
                                // Waits for the watched slots to empty: slot A alone when slot B
                                // is 0, otherwise both. Then it calls clearEffects and stays
                                // latched; until then the latch is cleared so the record is tested
                                // again each frame.
                                byte slotA = mapRecords[rec][22];
                                byte slotB = mapRecords[rec][23];
                                if (slotB == 0)
                                {
                                    if (actors[slotA] == null)
                                    {
                                        clearEffects();
                                        break;
                                    }
                                }
                                else if (actors[slotA] == null && actors[slotB] == null)
                                {
                                    clearEffects();
                                    break;
                                }
                                triggerFlags[rec] = false;
                                break;
                            }
                            case 6:
                            {
                                // Spawns a whole wave at once. Byte 22 is the sprite type (5 or
                                // 14), 23 the count, 24 the row in cells, 25 the side (0 right
                                // edge, 1 left edge) and 26 whether the camera may keep moving.
                                byte effectType = mapRecords[rec][22];
                                byte count = mapRecords[rec][23];
                                byte row = mapRecords[rec][24];
                                byte side = mapRecords[rec][25];
                                byte keepCamera = mapRecords[rec][26];
                                // With 0, the camera is held at its current x, and flagClear lets
                                // update end the message scene once the wave is gone.
                                if (keepCamera == 0)
                                {
                                    flagClear = true;
                                    screen.engine.setTargetX(screen.engine.cameraX);
                                    tileLayer.lockRange(screen.engine.cameraX >> 10);
                                }
                                else
                                {
                                    flagClear = false;
                                }
                                switch (effectType)
                                {
                                    case 5:
                                    {
                                        int startX = 0;
                                        int flags = 0;
                                        if (side == 0)
                                        {
                                            // 245760 is 240 << 10, the right screen edge.
                                            // Integer.MIN_VALUE is passed as a flag to launch for
                                            // right-side enemies; any side other than 0 or 1
                                            // leaves startX at 0.
                                            startX = screen.engine.cameraX + 245760;
                                            flags = Integer.MIN_VALUE;
                                        }
                                        else if (side == 1)
                                        {
                                            startX = screen.engine.cameraX;
                                            flags = 0;
                                        }
                                        // Addition binds before the shift, so this is (row + 1) <<
                                        // 14: row 4 gives pixel 80.
                                        int startY = row + 1 << 14;
                                        int step;
                                        if (side == 0)
                                        {
                                            step = 24;
                                        }
                                        else
                                        {
                                            step = -24;
                                        }
                                        // Enemies come in pairs: k / 2 moves each pair 24 pixels
                                        // inward, and k % 2 raises every second one by 8 pixels.
                                        // From the right edge with jitter 0 and base x 1000: k=0
                                        // at (1000, y-1), k=1 at (1000, y-9), k=2 at (1024, y-1).
                                        for (int k = 0; k < count; k++)
                                        {
                                            jitter = GraphicsUtil.randomAnyInt(16);
                                            EnemySprite enemy;
                                            // A null result means the pool for that type has no
                                            // free sprite, and that enemy is skipped.
                                            if ((enemy = (EnemySprite) spawn(5, -1)) != null)
                                            {
                                                enemy.launch(0, (startX >> 10) + step * (k / 2) + jitter,
                                                             (startY >> 10) - 1 - (k % 2 << 3), flags);
                                            }
                                        }
                                        // update keeps checking for actors of this type until none
                                        // is left.
                                        pendingTrigger = 5;
                                        break;
                                    }
                                    case 14:
                                    {
                                        // Type 14 enemies are scattered instead: up to 120 pixels
                                        // inward from the chosen edge and up to 30 pixels down
                                        // from row * 16, each taken from GraphicsUtil.randomBelow.
                                        int startX = 0;
                                        if (side == 0)
                                        {
                                            startX = screen.engine.cameraX + 245760;
                                        }
                                        else if (side == 1)
                                        {
                                            startX = screen.engine.cameraX;
                                        }
                                        int startY = row << 14;
                                        for (int k = 0; k < count; k++)
                                        {
                                            int offsetX;
                                            if (side == 0)
                                            {
                                                offsetX = GraphicsUtil.randomBelow(120);
                                            }
                                            else
                                            {
                                                offsetX = -GraphicsUtil.randomBelow(120);
                                            }
                                            int offsetY = GraphicsUtil.randomBelow(30);
                                            EnemySprite enemy;
                                            if ((enemy = (EnemySprite) spawn(14, -1)) != null)
                                            {
                                                enemy.startWander(0, (startX >> 10) + offsetX,
                                                                  (startY >> 10) + offsetY);
                                            }
                                        }
                                        // Type 14 waves are watched the same way as type 5,
                                        // without the engine animation that update starts for type
                                        // 5.
                                        pendingTrigger = 14;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 7:
                                // startSideSpawn either latches and sets up the wave or clears the
                                // latch to retry.
                                startSideSpawn(rec);
                                break;
                            case 9:
                            {
                                byte slotA = mapRecords[rec][22];
                                byte slotB = mapRecords[rec][23];
                                byte slotC = mapRecords[rec][24];
                                byte script = mapRecords[rec][25];
                                // Bytes 22 to 24 are the three switch slots and byte 25 the
                                // script. Each condition records one stage of lighting them in
                                // order A, then A and B, then all three; all three actors must
                                // exist.
                                if (actors[slotA].frame == comboTarget && actors[slotB].frame != comboTarget && actors[slotC].frame != comboTarget)
                                {
                                    comboHits[0] = 1;
                                }
                                if (actors[slotA].frame == comboTarget && actors[slotB].frame == comboTarget && actors[slotC].frame != comboTarget)
                                {
                                    comboHits[1] = 1;
                                }
                                if (actors[slotA].frame == comboTarget && actors[slotB].frame == comboTarget && actors[slotC].frame == comboTarget)
                                {
                                    comboHits[2] = 1;
                                    // Once all three are on, a missing earlier stage means they
                                    // were lit out of order, so the progress and all three frames
                                    // are reset to 1.
                                    int k;
                                    for (k = 0; k < comboHits.length; k++)
                                    {
                                        // 顺序错误时全部复位
                                        if (comboHits[k] < 1)
                                        {
                                            for (int m = 0; m < comboHits.length; m++)
                                            {
                                                comboHits[m] = 0;
                                            }
                                            actors[slotA].setFrame(1);
                                            actors[slotB].setFrame(1);
                                            actors[slotC].setFrame(1);
                                            break;
                                        }
                                    }
                                    // k reaches the length only when no stage was missing: the
                                    // record is latched, its script starts and the three switches
                                    // die with their effect.
                                    if (k >= comboHits.length)
                                    {
                                        triggerFlags[rec] = true;
                                        playScript(script);
                                        actors[slotA].dieWithEffect();
                                        actors[slotB].dieWithEffect();
                                        actors[slotC].dieWithEffect();
                                        break;
                                    }
                                }
                                // Reached while the switches are not yet all on, or after a reset,
                                // so the record is tested again next frame.
                                triggerFlags[rec] = false;
                                break;
                            }
                            case 10:
                                // Starts only when slot byte 22 holds an actor and play is in
                                // state 0. Bytes 26 and 27 become the x range in pixels, times 16:
                                // 5 and 10 give 80 to 160.
                                effectTarget = mapRecords[rec][22];
                                if (actors[effectTarget] != null && state == 0)
                                {
                                    effectStep = 0;
                                    effectKind = mapRecords[rec][23];
                                    effectMax = mapRecords[rec][24];
                                    effectInterval = mapRecords[rec][25];
                                    effectMinX = mapRecords[rec][26] << 4;
                                    effectMaxX = mapRecords[rec][27] << 4;
                                    effectCount = 0;
                                    actionFlags[rec] = true;
                                    triggerFlags[rec] = true;
                                    break;
                                }
                                triggerFlags[rec] = false;
                                break;
                            case 11:
                                // Bytes 22 and 23 are the drop count and the frame delay; byte 24
                                // is the slot whose removal ends the run.
                                startRain(mapRecords[rec][22], mapRecords[rec][23]);
                                pendingSlot = mapRecords[rec][24];
                                actionFlags[rec] = true;
                                triggerFlags[rec] = true;
                                break;
                            case 12:
                                // No condition: the latch set above stays, and updateSwitches
                                // waits for the five slots to reach frame 6.
                                slotIds[0] = mapRecords[rec][22];
                                slotIds[1] = mapRecords[rec][23];
                                slotIds[2] = mapRecords[rec][24];
                                slotIds[3] = mapRecords[rec][25];
                                slotIds[4] = mapRecords[rec][26];
                                hitSlot = mapRecords[rec][27];
                                returnScene = mapRecords[rec][28];
                                hitPending = false;
                                actionFlags[rec] = true;
                                break;
                            case 13:
                                // Outside normal play the record waits. Otherwise its five slots
                                // are shuffled into a demo order, buildSeqIndex records where each
                                // came from, and state 6 keeps update running triggers while the
                                // demo moves the camera.
                                if (state != 0)
                                {
                                    triggerFlags[rec] = false;
                                    break;
                                }
                                seqStep = 0;
                                seqOrder = new Vector();
                                seqValues = new int[5];
                                seqIndex = new int[5];
                                seqValues[0] = mapRecords[rec][22];
                                seqValues[1] = mapRecords[rec][23];
                                seqValues[2] = mapRecords[rec][24];
                                seqValues[3] = mapRecords[rec][25];
                                seqValues[4] = mapRecords[rec][26];
                                for (int k = 0; k < seqValues.length; k++)
                                {
                                    seqOrder.addElement(new Integer(seqValues[k]));
                                }
                                seqOrder = shuffle(seqOrder);
                                buildSeqIndex();
                                seqDone = false;
                                state = 6;
                                actionFlags[rec] = true;
                                triggerFlags[rec] = true;
                                break;
                            case 14:
                                // Starts only after the demo of a type 13 record has finished;
                                // byte 22 is the script played when the order is repeated
                                // correctly.
                                if (seqDone && state == 0)
                                {
                                    returnScene = mapRecords[rec][22];
                                    chainStep = -1;
                                    chainBroken = false;
                                    triggerFlags[rec] = true;
                                    actionFlags[rec] = true;
                                    break;
                                }
                                triggerFlags[rec] = false;
                                break;
                            case 15:
                                // Uses seqIndex left by a type 13 record, so that record must have
                                // fired first.
                                startReversePuzzle(rec);
                                break;
                            case 16:
                                // startEscort decides between the two escort starts from
                                // screen.pendingFlag.
                                startEscort(rec);
                                break;
                            default:
                                break;
                        }
                    }
                    // Runs for every record in the cell on every frame while a target exists, not
                    // only on the frame it fires.
                    switch (ResourceReader.bytesToInt(mapRecords[rec], 0, 1))
                    {
                        case 7:
                            updateSideSpawn(rec);
                            break;
                        case 10:
                            updateRandomSpawn(rec);
                            break;
                        case 11:
                            // The run ends when updateRain reports that all drops have landed, or
                            // early when the slot from byte 24 has become empty.
                            if (actionFlags[rec] && state == 0)
                            {
                                if (updateRain())
                                {
                                    actionFlags[rec] = false;
                                }
                                if (pendingSlot != 0 && actors[pendingSlot] == null)
                                {
                                    // In stage 6 the camera locks stay in place after the run.
                                    if (screen.stageIndex != 6)
                                    {
                                        screen.engine.clearTargetLocks();
                                        tileLayer.unlockRange();
                                    }
                                    screen.engine.stopAnimation();
                                    actionFlags[rec] = false;
                                }
                            }
                            break;
                        case 12:
                            updateSwitches(rec);
                            break;
                        case 13:
                            if (actionFlags[rec] && (state == 0 || state == 6))
                            {
                                // Step 0 starts at the first shuffled slot; step 1 visits each
                                // slot in turn; step 2 waits for the camera to settle on slot 0
                                // and then hands control back.
                                switch (seqStep)
                                {
                                    case 0:
                                        seqPos = 0;
                                        seqStep++;
                                        break;
                                    case 1:
                                    {
                                        if (seqPos < seqOrder.size())
                                        {
                                            int slot = (Integer) seqOrder.elementAt(seqPos);
                                            boolean advance = false;
                                            // 依次把镜头移到每个目标上并点亮
                                            switch (seqPhase)
                                            {
                                                case 0:
                                                    // Moving the focus makes updateCamera pan to the
                                                    // slot; phase 1 waits until the engine reports the
                                                    // camera still.
                                                    focus = actors[slot];
                                                    seqPhase++;
                                                    break;
                                                case 1:
                                                    if (screen.engine.cameraStill)
                                                    {
                                                        waitFrames = 10;
                                                        seqPhase++;
                                                    }
                                                    break;
                                                case 2:
                                                    // The post-decrement test fails for 10 down to 0 and
                                                    // passes at -1, so the wait is 12 frames. Only type
                                                    // 22 actors are lit with frame 6 and move the demo
                                                    // on.
                                                    if (waitFrames-- < 0)
                                                    {
                                                        switch (actors[slot].type)
                                                        {
                                                            case 22:
                                                                actors[slot].setFrame(6);
                                                                waitFrames = 0;
                                                                seqPhase = 0;
                                                                advance = true;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (advance)
                                            {
                                                seqPos++;
                                            }
                                            break;
                                        }
                                        // Reached once seqPos has passed the last slot: the camera
                                        // is sent back to slot 0.
                                        focus = actors[0];
                                        seqStep++;
                                        break;
                                    }
                                    case 2:
                                        if (screen.engine.cameraStill)
                                        {
                                            seqStep = 0;
                                            seqDone = true;
                                            actionFlags[rec] = false;
                                            // returnToPlay marks slot 0 finished and sets state 0,
                                            // so type 14 records can start.
                                            returnToPlay(0);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 14:
                            updateOrderPuzzle(rec);
                            break;
                        case 15:
                            updateReversePuzzle(rec);
                            break;
                        case 16:
                            updateEscort(rec);
                            break;
                        default:
                            break;
                    }
                    // In stage 13, type 21 actors may also set off type 8 records; the record is
                    // latched first, so it fires once per latch.
                    if (instance.screen.stageIndex == 13)
                    {
                        for (int k = 0; k < actors.length; k++)
                        {
                            if (actors[k] != null && actors[k].type == 21 && actors[k].overlaps(left, top, right, bottom) && !triggerFlags[rec])
                            {
                                switch (ResourceReader.bytesToInt(mapRecords[rec], 0, 1))
                                {
                                    case 8:
                                        triggerFlags[rec] = true;
                                        triggerLinks(rec);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    protected final int getActiveCount()
    {
        return activeCount;
    }

    private final void updateActors()
    {
        // Rebuilds the compacted list, refreshes the on-screen list, runs every attached actor,
        // then lets the tile under each actor of a non-zero type kill it.
        visibleCount = 0;
        for (int i = 0; i < visibleActors.length; i++)
        {
            visibleActors[i] = null;
        }
        for (int i = 0; i < actors.length; i++)
        {
            if (actors[i] != null)
            {
                visibleActors[visibleCount++] = actors[i];
            }
        }
        for (int i = 0; i < visibleIds.length; i++)
        {
            visibleIds[i] = -1;
        }
        // The count is copied so the loop bound does not move if an actor changes visibleCount
        // during its update.
        int count = visibleCount;
        activeCount = 0;
        for (int i = 0; i < count; i++)
        {
            visibleActors[i].updateOnScreen();
            if (visibleActors[i].isOnScreen())
            {
                visibleIds[activeCount] = visibleActors[i].slot;
                activeCount++;
            }
        }
        for (int i = 0; i < visibleCount; i++)
        {
            // Actors detached earlier in this frame are skipped; update, act and onReset always
            // run in this order.
            if (visibleActors[i].attached)
            {
                visibleActors[i].update();
                visibleActors[i].act();
                visibleActors[i].onReset();
            }
        }
        for (int i = 0; i < visibleCount; i++)
        {
            if (visibleActors[i].type != 0)
            {
                int x = visibleActors[i].xFixed >> 10;
                int y = visibleActors[i].yFixed >> 10;
                // Divides then shifts, which snaps the pixel to its 16-pixel cell: x = 37 becomes
                // 32.
                int cellX = x / 16 << 4;
                int cellY = y / 16 << 4;
                // Tile value 6 under an actor kills it with its effect; type 0 actors are left out
                // of this check.
                switch (instance.tileLayer.getCellTile(cellX, cellY))
                {
                    case 6:
                        visibleActors[i].dieWithEffect();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private final void updateCamera()
    {
        // The engine moves the camera toward the focus; the copy given to the tile layer is then
        // kept inside the map.
        screen.engine.updateCamera(focus, tileLayer.getMapWidth(), tileLayer.getMapHeight());
        int camX = screen.engine.cameraX >> 10;
        int camY = screen.engine.cameraY >> 10;
        // The view is 240 wide and 287 high (320 - 33), one pixel short of the map edge: a map 480
        // pixels wide allows camX up to 239.
        camX = Math.max(Math.min(camX, tileLayer.getMapWidth() - 240 - 1), 0);
        camY = Math.max(Math.min(camY, tileLayer.getMapHeight() - 320 - 1 + 33), 0);
        tileLayer.setScroll(camX, camY);
        int cell;
        // The camera's top-left pixel picks the cell: with cells 240 by 320 and a map 960 wide,
        // (500, 330) is row 1, column 2, cell 6.
        if ((cell = camY / cellHeight * (tileLayer.getMapWidth() / cellWidth) + camX / cellWidth) != currentCell)
        {
            // 两个格子的角色列表都是有序的，合并比较出离开和新进入的角色
            int oldIndex = 0;
            int newIndex = 0;
            int added = 0;
            while (cellActors[currentCell] != null && cellActors[cell] != null &&
                   oldIndex < cellActors[currentCell].length && newIndex < cellActors[cell].length)
            {
                // Only runs while both lists exist; if either is null, the loops below handle all
                // of the other list.
                byte oldSlot = cellActors[currentCell][oldIndex];
                byte newSlot = cellActors[cell][newIndex];
                // A slot only in the old list is removed; a slot only in the new list is queued; a
                // slot in both is kept as it is.
                if (oldSlot < newSlot)
                {
                    if (actors[oldSlot] != null)
                    {
                        actors[oldSlot].remove();
                    }
                    oldIndex++;
                    continue;
                }
                if (oldSlot > newSlot)
                {
                    tmpBuffer[added++] = cellActors[cell][newIndex++];
                    continue;
                }
                oldIndex++;
                newIndex++;
            }
            // Old slots left after the merge have no match and are removed.
            for (; cellActors[currentCell] != null && oldIndex < cellActors[currentCell].length; oldIndex++)
            {
                if (actors[cellActors[currentCell][oldIndex]] != null)
                {
                    actors[cellActors[currentCell][oldIndex]].remove();
                }
            }
            for (; cellActors[cell] != null && newIndex < cellActors[cell].length; newIndex++)
            {
                // New slots left after the merge are queued, except slot 0.
                if (cellActors[cell][newIndex] != 0)
                {
                    tmpBuffer[added++] = cellActors[cell][newIndex];
                }
            }
            // Spawning comes after all removals, so pool sprites freed by leaving actors can be
            // reused.
            for (int i = 0; i < added; i++)
            {
                spawn(-1, tmpBuffer[i]);
            }
            currentCell = cell;
        }
    }

    protected final int getState()
    {
        return state;
    }

    /**
     * 处理游戏世界更新逻辑
     */
    public final void update()
    {
        switch (state)
        {
            case 0:
            case 6:
            {
                checkTriggers();
                // Only in stage 13 once setFinished has been called: each pair listed for the
                // camera's cell links a source point to a target point, read from bytes 1 to 4 of
                // two point records.
                if (fullMode && finished && pendingLinks[currentCell] != null)
                {
                    for (int i = 0; i < pendingLinks[currentCell].length; i++)
                    {
                        byte link = pendingLinks[currentCell][i];
                        // Slot 1 must hold a Hero here; the cast fails otherwise.
                        Hero hero = (Hero) actors[1];
                        int[] from = {0, 0};
                        int[] to = {0, 0};
                        byte linkFlag = 0;
                        byte fromRecord = pairTable[link][0];
                        from[0] = ResourceReader.bytesToInt(spriteData[fromRecord], 1, 2);
                        from[1] = ResourceReader.bytesToInt(spriteData[fromRecord], 3, 2);
                        byte toRecord = pairTable[link][1];
                        to[0] = ResourceReader.bytesToInt(spriteData[toRecord], 1, 2);
                        to[1] = ResourceReader.bytesToInt(spriteData[toRecord], 3, 2);
                        byte fromIndex = pairTable[link][0];
                        byte toIndex = pairTable[link][1];
                        // A non-empty frame list for the source gives the flag passed on to
                        // setGrabTarget.
                        if (frameTable[fromIndex] != null)
                        {
                            linkFlag = frameTable[fromIndex][0][1];
                        }
                        // Each point has a 32-pixel box. Standing at the target, whose frame list
                        // is empty, gives a speed boost; standing at the source gives a grab
                        // toward the target.
                        if (hero.overlaps(to[0] - 16, to[1] - 16, to[0] + 16, to[1] + 16) && frameTable[toIndex].length == 0)
                        {
                            hero.setSpeedBoost();
                        }
                        else if (hero.overlaps(from[0] - 16, from[1] - 16, from[0] + 16, from[1] + 16))
                        {
                            hero.setGrabTarget(to[0], to[1], link, linkFlag);
                        }
                    }
                }
                if (pendingTrigger != 0)
                {
                    // A type 5 wave restarts engine animation 2 on each frame while it is being
                    // watched.
                    if (pendingTrigger == 5)
                    {
                        screen.engine.startAnimation(2);
                    }
                    int kind = pendingTrigger;
                    boolean stillActive = false;
                    // The wave counts as running while any actor of its type from firstSlot up
                    // reports isPastLimit.
                    for (int i = firstSlot; i < actors.length; i++)
                    {
                        if (actors[i] != null && actors[i].isPastLimit() && actors[i].type == kind)
                        {
                            stillActive = true;
                            break;
                        }
                    }
                    if (!stillActive)
                    {
                        if (flagClear)
                        {
                            messageBox.endScene();
                            flagClear = false;
                        }
                        pendingTrigger = 0;
                    }
                }
                updateActors();
                updateCamera();
                if (scrolling)
                {
                    // (rows - step) << 4 is the pixel line of the remaining map bottom; "below" is
                    // true while slot 0 is more than 212 pixels above it. Example: 40 rows at step
                    // 0 give 640 - 212 = 428, so a player at y 400 skips the wait.
                    boolean below = actors[0] != null && (tileLayer.mapRows - scrollStep << 4) - 212 > actors[0].yFixed >> 10;
                    // Otherwise one margin row is added every 30 frames.
                    if (!below && --scrollCounter >= 0)
                    {
                        break;
                    }
                    scrollCounter = scrollDelay;
                    // Scrolling stops once the remaining rows fit in the 320-pixel screen: with
                    // 16-pixel tiles, at 20 rows.
                    if (tileLayer.mapRows - scrollStep > 320 / tileLayer.tileWidth)
                    {
                        scrollStep++;
                        tileLayer.setMargin(scrollStep);
                        break;
                    }
                    scrolling = false;
                }
                break;
            }
            case 4:
                updateActors();
                // The actors keep moving and the camera keeps following while messageBox.update
                // runs its script.
                messageBox.update();
                updateCamera();
                break;
            case 5:
            {
                Player p = (Player) getLeader();
                // Player.action is static. Actions 15 and 35 to 37 go to state 4 at once; any
                // other action waits until the leader is grounded and then stops it.
                switch (Player.action)
                {
                    case 15:
                    case 35:
                    case 36:
                    case 37:
                        state = 4;
                        break;
                    default:
                        if (p.grounded)
                        {
                            p.tryStop();
                            state = 4;
                        }
                        break;
                }
                updateActors();
                updateCamera();
                break;
            }
            case 7:
            {
                checkTriggers();
                Player p = (Player) getLeader();
                // Like state 5, but actions 25 and 26 stop the player at once, and the next state
                // is 8 instead of 4.
                switch (Player.action)
                {
                    case 15:
                    case 35:
                    case 36:
                    case 37:
                        state = 4;
                        break;
                    case 25:
                    case 26:
                        p.tryStop();
                        state = 8;
                        break;
                    default:
                        if (p.grounded)
                        {
                            p.tryStop();
                            state = 8;
                        }
                        break;
                }
                updateActors();
                updateCamera();
                break;
            }
            case 8:
            {
                checkTriggers();
                updateActors();
                updateCamera();
                boolean done;
                // Phase 0 waits for the camera to settle, phase 1 waits 12 frames (the same
                // post-decrement count as the demo) and refocuses slot 0, and phase 2 waits for
                // the camera again.
                switch (introPhase)
                {
                    case 0:
                        if (screen.engine.cameraStill)
                        {
                            waitFrames = 10;
                            introPhase++;
                        }
                        done = false;
                        break;
                    case 1:
                        if (waitFrames-- < 0)
                        {
                            focus = actors[0];
                            introPhase++;
                        }
                        done = false;
                        break;
                    case 2:
                        if (screen.engine.cameraStill)
                        {
                            introPhase = 0;
                            done = true;
                            break;
                        }
                        done = false;
                        break;
                    default:
                        done = false;
                        break;
                }
                if (done)
                {
                    returnToPlay(0);
                }
                break;
            }
            default:
                break;
        }
    }

    public final void paint(Graphics graphics)
    {
        // The tile layer is drawn first, so actors and overlays cover it.
        tileLayer.paint(graphics);
        switch (state)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
                paintActors(graphics);
                paintOverlay(graphics);
                break;
            case 4:
                paintActors(graphics);
                paintOverlay(graphics);
                messageBox.paintTransition(graphics);
                // The action is drawn only once the transition has started, finished and overshot,
                // as the three flags report.
                if (messageBox.transitionStarted && messageBox.transitionDone && messageBox.transitionOvershoot)
                {
                    messageBox.drawAction(graphics, messageBox.currentAction, true);
                }
                break;
            default:
                break;
        }
        // Advanced once per frame in every state, after the layers have been drawn.
        tileLayer.tick();
        if (inTransition)
        {
            if (screen.transitionActive && screen.transitionReady)
            {
                // The leader is moved on the first frame the screen reports the transition active
                // and ready, so the jump happens while the screen is covered.
                if (transitionPending)
                {
                    switch (screen.stageIndex)
                    {
                        case 19:
                        case 20:
                            // In stages 19 and 20 a type 0 focus puts slot 0 at the target and a
                            // type 1 slot 1 sits 32 pixels (32768) to its right with its state
                            // reset; a type 1 focus only gets the camera reset; any other focus
                            // type keeps transitionPending set.
                            switch (focus.type)
                            {
                                case 0:
                                    focus = actors[0];
                                    getLeader().setPosition(transitionX, transitionY);
                                    switch (actors[1].type)
                                    {
                                        case 1:
                                            actors[1].xFixed = transitionX + 32768;
                                            actors[1].yFixed = transitionY;
                                            actors[1].velX = 0;
                                            actors[1].setFrame(Integer.MIN_VALUE);
                                            actors[1].extraState = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Resetting the engine camera on the moved leader stops
                                    // updateCamera from panning across the map after the move.
                                    screen.engine.init(getLeader(), tileLayer.getMapWidth(), tileLayer.getMapHeight());
                                    tileLayer.clearDirty();
                                    transitionPending = false;
                                    break;
                                case 1:
                                    screen.engine.init(focus, tileLayer.getMapWidth(), tileLayer.getMapHeight());
                                    tileLayer.clearDirty();
                                    transitionPending = false;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            getLeader().setPosition(transitionX, transitionY);
                            screen.engine.init(getLeader(), tileLayer.getMapWidth(), tileLayer.getMapHeight());
                            tileLayer.clearDirty();
                            transitionPending = false;
                            break;
                    }
                }
                // fadeFrames is counted down only on ready frames; with 5 it ends on the sixth,
                // marks the leader finished and hides the scene.
                if (--fadeFrames < 0)
                {
                    inTransition = false;
                    getLeader().markFinished();
                    screen.hideScene();
                }
            }
            // Drawn on every frame of the transition, ready or not.
            screen.drawTransition(graphics);
        }
    }

    /**
     * 开始场景切换过渡，并在过渡后移动到指定坐标
     */
    public final void startTransition(int param, int x, int y)
    {
        // x and y are in 10-bit fixed point, as warpTo passes them. The parameter is not used, and
        // paint finishes the move.
        inTransition = true;
        fadeFrames = 5;
        screen.resetScene();
        screen.changeScene(1, 4, 42, 0);
        transitionX = x;
        transitionY = y;
        transitionPending = true;
    }

    public final void stopScrolling()
    {
        scrolling = false;
    }

    /**
     * 开始卷动地图
     */
    public final void startScrolling(int param)
    {
        // A call during scrolling keeps the current step and only restarts the 30-frame delay; the
        // parameter is not used.
        if (!scrolling)
        {
            scrolling = true;
            scrollStep = 0;
        }
        scrollDelay = 30;
        scrollCounter = 30;
    }

    /**
     * 显示文本信息
     * @param text
     */
    protected final void showText(String text)
    {
        // Lines are wrapped to 220 pixels with the engine font; paintActors draws them and hides
        // the scene after 11 painted frames.
        textLines = screen.wrapText(text, screen.engine.font, 220);
        showingText = true;
        textTimer = 10;
        screen.resetScene();
        screen.changeScene(3, 2, -17, 0);
    }

    /**
     * 清除遮屏效果
     */
    public final void clearEffects()
    {
        // Leaves both overlays off. When the dark overlay was on, type 18 actors in the visible
        // list die with their effect and type 36 actors go back to a looping frame 0.
        if (clearScreen)
        {
            clearScreen = false;
        }
        if (darkened)
        {
            darkened = false;
            for (int i = 0; i < visibleActors.length; i++)
            {
                if (visibleActors[i] != null)
                {
                    switch (visibleActors[i].type)
                    {
                        case 18:
                            visibleActors[i].dieWithEffect();
                            break;
                        case 36:
                            visibleActors[i].setFrame(0);
                            visibleActors[i].looping = true;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private final void paintActors(Graphics graphics)
    {
        // Sorts the visible list by category and then by y, so lower sprites are drawn later and
        // appear in front.
        int size = visibleCount;
        Sprite[] list = visibleActors;
        // 按层级和纵坐标排序
        for (int i = 0; i < size - 1; i++)
        {
            int min = i;
            for (int j = i + 1; j < size; j++)
            {
                Sprite a = list[j];
                Sprite b = list[min];
                if (a != null && b != null &&
                    (a.getCategory() < b.getCategory() || (a.getCategory() <= b.getCategory() && a.yFixed < b.yFixed)))
                {
                    min = j;
                }
            }
            if (i != min)
            {
                Sprite tmp = list[i];
                list[i] = list[min];
                list[min] = tmp;
            }
        }
        int camX = screen.engine.cameraX >> 10;
        int camY = screen.engine.cameraY >> 10;
        for (int i = 0; i < visibleCount; i++)
        {
            if (visibleActors[i].type == 0)
            {
                // While the player is hurt, type 0 actors are drawn only on even hurtTimer values,
                // which makes them blink.
                if (Player.hurt)
                {
                    if (Player.hurtTimer % 2 == 0)
                    {
                        visibleActors[i].draw(graphics, camX, camY);
                    }
                }
                else
                {
                    visibleActors[i].draw(graphics, camX, camY);
                }
            }
            else
            {
                // A failing draw is printed and skipped, so the other sprites still get drawn.
                try
                {
                    visibleActors[i].draw(graphics, camX, camY);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        if (clearScreen)
        {
            // Covers everything below the 33-pixel top strip in black.
            graphics.setClip(0, 33, 240, 287);
            graphics.setColor(0);
            graphics.fillRect(0, 33, 240, 287);
        }
        if (darkened)
        {
            // 只留出玩家周围的可见区域
            int viewX = instance.screen.engine.cameraX >> 10;
            // Coordinates are made relative to the view, which starts at y 33. Example: leader at
            // (200, 300) facing right, camera at (100, 200): top 32, bottom 174, left 50, right
            // 191, a 142-pixel window shifted 20 pixels ahead and 30 up.
            int viewY = (instance.screen.engine.cameraY >> 10) - 33;
            int top = (actors[0].yFixed >> 10) - 71 - viewY - 30;
            int bottom = (actors[0].yFixed >> 10) + 71 - viewY - 30;
            int left;
            int right;
            if (instance.actors[0].flipped)
            {
                left = (actors[0].xFixed >> 10) - 71 - viewX - 20 + 1;
                right = (actors[0].xFixed >> 10) + 71 - viewX - 20;
            }
            else
            {
                left = (actors[0].xFixed >> 10) - 71 - viewX + 20 + 1;
                right = (actors[0].xFixed >> 10) + 71 - viewX + 20;
            }
            graphics.setClip(0, 33, 240, 287);
            graphics.setColor(0);
            // Each of the four black bands is drawn only if the window edge is inside the screen.
            if (top > 0)
            {
                graphics.fillRect(0, 0, 240, top);
            }
            if (bottom < 320)
            {
                graphics.fillRect(0, bottom, 240, 320 - bottom);
            }
            if (left > 0)
            {
                graphics.fillRect(0, 0, left, 320);
            }
            if (right < 240)
            {
                graphics.fillRect(right, 0, 240 - right, 320);
            }
        }
        if (!clearScreen && !darkened)
        {
            drawPending = false;
        }
        com.obvilio.engine.Sprite numberFont = com.obvilio.engine.Sprite.getSprite(37);
        // textTimer runs out after 11 frames and hides the scene, but the lines stay until the
        // screen stops reporting the transition ready.
        if (showingText)
        {
            if (--textTimer < 0)
            {
                showingText = false;
                screen.hideScene();
            }
            screen.drawTransition(graphics);
            if (screen.transitionReady)
            {
                graphics.setClip(0, 0, 240, 320);
                for (int i = 0; i < textLines.length; i++)
                {
                    // Mode 2 draws the lines at x 15 with the plain font height as spacing; mode 1
                    // centres them at x 120 with 3 extra pixels per line and a 6-pixel shift down.
                    if (screen.pendingFlag == 2)
                    {
                        GraphicsUtil.drawShadowedText(graphics, textLines[i], 15,
                                                      160 - screen.engine.fontHeight + i * screen.engine.fontHeight, 0,
                                                      MessageBox.textColor, 20);
                    }
                    else if (screen.pendingFlag == 1)
                    {
                        GraphicsUtil.drawShadowedText(graphics, textLines[i], 120,
                                                      160 - screen.engine.fontHeight + i * (screen.engine.fontHeight + 3) + 6, 0,
                                                      MessageBox.textColor, 17);
                    }
                    // A line that starts with this two-character prefix also gets textAlpha drawn
                    // as a number to the left of the centred text. Shorter lines never match.
                    if (textLines[i].startsWith("获得") && textAlpha > 0)
                    {
                        // The number is placed half the line's estimated width (length times font
                        // height) left of centre, moved further left by a random amount below
                        // textAlpha from numberFont.
                        numberFont.draw(graphics,
                                        120 - textLines[i].length() * screen.engine.fontHeight / 2 - numberFont.nextRandomBelow(textAlpha),
                                        160 - screen.engine.fontHeight + i * (screen.engine.fontHeight + 3) + 6, textAlpha);
                    }
                }
            }
        }
    }

    private final void paintOverlay(Graphics graphics)
    {
        // The item bar, slot 0's extra drawing, stars and snow are drawn over the actors, in this
        // order.
        itemBar.paint(graphics);
        if (actors[0] != null)
        {
            actors[0].paintExtra(graphics);
        }
        if (starField != null)
        {
            starField.draw(graphics);
        }
        if (snow != null)
        {
            // Snow is updated with the camera position on each painted frame, so it moves only
            // while the world is being painted.
            snow.update(screen.engine.cameraX >> 10, screen.engine.cameraY >> 10);
            snow.paint(graphics);
        }
    }

    /**
     * 初始化场景中的角色、存档状态和镜头
     */
    public final void initScene(Graphics graphics)
    {
        // Reads, for the current stage, the spawn slots removed, the records already fired, the
        // actor frames and the actor positions. It then rebuilds every actor from the global list
        // and the camera's cell and applies the saved frames and positions on top.
        GameScreen.difficulty = GameScreen.saveStore.getSetting(3, 1);
        int[] removedSlots;
        int[] triggeredRecords;
        int[] actorFrames;
        int[] actorPositions;
        if (GameScreen.saveStore != null)
        {
            removedSlots = GameScreen.saveStore.getStageItems(screen.stageIndex);
            triggeredRecords = GameScreen.saveStore.getStageEvents(screen.stageIndex);
            actorFrames = GameScreen.saveStore.getStageTiles(screen.stageIndex);
            actorPositions = GameScreen.saveStore.getStageCoords(screen.stageIndex);
        }
        else
        {
            removedSlots = new int[0];
            triggeredRecords = new int[0];
            actorFrames = new int[0];
            actorPositions = new int[0];
        }
        // Every pool sprite is detached first, since the actor array is rebuilt from scratch.
        for (int i = 0; i < poolSprites.length; i++)
        {
            for (int j = 0; poolSprites[i] != null && j < poolSprites[i].length; j++)
            {
                poolSprites[i][j].attached = false;
            }
        }
        for (int i = 0; i < spawnAllowed.length; i++)
        {
            spawnAllowed[i] = false;
        }
        for (int i = 0; i < triggerFlags.length; i++)
        {
            triggerFlags[i] = false;
            actionFlags[i] = false;
        }
        if (GameScreen.saveStore != null && removedSlots != null)
        {
            for (int i = 0; i < removedSlots.length; i++)
            {
                // Slot 0 is excluded, so the saved removals cannot block it.
                if (removedSlots[i] > 0 && removedSlots[i] < spawnAllowed.length)
                {
                    spawnAllowed[removedSlots[i]] = true;
                }
            }
        }
        if (GameScreen.saveStore != null && triggeredRecords != null)
        {
            for (int i = 0; i < triggeredRecords.length; i++)
            {
                // Saved fired records are latched so they do not fire again in this visit.
                if (triggeredRecords[i] >= 0 && triggeredRecords[i] < triggerFlags.length)
                {
                    triggerFlags[triggeredRecords[i]] = true;
                }
            }
        }
        for (int i = 0; i < actors.length; i++)
        {
            actors[i] = null;
        }
        for (int i = 0; i < visibleActors.length; i++)
        {
            visibleActors[i] = null;
        }
        // Global spawns come before everything else, so slots 0 and 1 exist when the save data is
        // loaded into them.
        for (int i = 0; i < globalSpawns.length; i++)
        {
            spawn(-1, globalSpawns[i]);
        }
        // Used once: the saved player data goes into slot 0, plus partner data into slot 1 in
        // stage 19, and the flag is cleared.
        if (screen.resumeFlag && GameScreen.saveStore != null && GameScreen.saveStore.getPlayerData() != null)
        {
            Player hero;
            (hero = (Player) actors[0]).loadFrom(GameScreen.saveStore.getPlayerData());
            if (screen.stageIndex == 19)
            {
                PlayerActor partner;
                (partner = (PlayerActor) actors[1]).onPickup(GameScreen.saveStore.getActorData());
            }
            screen.resumeFlag = false;
        }
        // The slots come from the save's pairs; lastFilledIndex becomes the index before the first
        // negative entry and is left unchanged if none is negative.
        itemBar.slots = GameScreen.saveStore.getPairs();
        for (int i = 0; i < itemBar.slots.length; i++)
        {
            if (itemBar.slots[i][0] < 0)
            {
                ItemBar.lastFilledIndex = i - 1;
                break;
            }
        }
        focus = actors[0];
        player = (Player) actors[0];
        GameEngine gameEngine = screen.engine;
        // A position from a type 2 record of the previous stage replaces slot 0's spawn position
        // before the camera is placed.
        if (hasFocus)
        {
            focus.xFixed = focusX;
            focus.yFixed = focusY;
            hasFocus = false;
        }
        gameEngine.init(getLeader(), tileLayer.getMapWidth(), tileLayer.getMapHeight());
        int camX = gameEngine.cameraX >> 10;
        int camY = gameEngine.cameraY >> 10;
        tileLayer.clearDirty();
        tileLayer.setScroll(camX, camY);
        // The same cell formula as updateCamera, so currentCell matches the first camera check and
        // no actors are added twice.
        int cell = camY / cellHeight * (tileLayer.getMapWidth() / cellWidth) + camX / cellWidth;
        for (int i = 0; cellActors[cell] != null && i < cellActors[cell].length; i++)
        {
            spawn(-1, cellActors[cell][i]);
        }
        // 每条记录占三项：角色位置、帧、标志
        if (actorFrames != null)
        {
            for (int i = 0; i < actorFrames.length; i++)
            {
                if (actorFrames[i] > 0 && actors[actorFrames[i]] != null)
                {
                    switch (actors[actorFrames[i]].type)
                    {
                        case 43:
                            // A stage 1 rule: slot 6 starts at frame 0 whenever difficulty is
                            // below 45, whatever frame was saved.
                            if (screen.stageIndex == 1 && actorFrames[i] == 6 && GameScreen.difficulty < 45)
                            {
                                // The third value goes into the top four bits of the frame: frame
                                // 3 with flag 1 becomes 3 | (1 << 28) = 268435459.
                                actors[actorFrames[i]].setFrame(0 | actorFrames[i + 2] << 28);
                            }
                            else
                            {
                                actors[actorFrames[i]].setFrame(actorFrames[i + 1] | actorFrames[i + 2] << 28);
                            }
                            // For types 43 and 44, extraState follows the frame when it is 0 or 3.
                            switch (actors[actorFrames[i]].frame)
                            {
                                case 0:
                                    actors[actorFrames[i]].extraState = 0;
                                    break;
                                case 3:
                                    actors[actorFrames[i]].extraState = 3;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 44:
                            actors[actorFrames[i]].setFrame(actorFrames[i + 1] | actorFrames[i + 2] << 28);
                            switch (actors[actorFrames[i]].frame)
                            {
                                case 0:
                                    actors[actorFrames[i]].extraState = 0;
                                    break;
                                case 3:
                                    actors[actorFrames[i]].extraState = 3;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            actors[actorFrames[i]].setFrame(actorFrames[i + 1] | actorFrames[i + 2] << 28);
                            break;
                    }
                    // Together with the loop's increment this steps over a whole triple, whether
                    // or not the slot exists.
                    i += 2;
                    continue;
                }
                i += 2;
            }
        }
        if (actorPositions != null)
        {
            // Triples of slot, x and y in pixels; slot 0 and empty slots are skipped.
            for (int i = 0; i < actorPositions.length; i += 3)
            {
                if (actorPositions[i] > 0 && actors[actorPositions[i]] != null)
                {
                    actors[actorPositions[i]].xFixed = actorPositions[i + 1] << 10;
                    actors[actorPositions[i]].yFixed = actorPositions[i + 2] << 10;
                }
            }
        }
        currentCell = cell;
        // Stage 2 restores the black-screen flag from setting 2, stage 4 makes new snow, stage 15
        // a star field, and stage 17 resets health.
        switch (screen.stageIndex)
        {
            case 2:
                instance.clearScreen = GameScreen.saveStore.getSetting(2, 1) > 0;
                break;
            case 4:
                Snowfall.release();
                snow = Snowfall.getInstance(240, 320);
                break;
            case 15:
                starField = new StarField(240, 320);
                break;
            case 17:
                health = defaultHealth;
                break;
            default:
                break;
        }
        // The visited list is restored from the save before markVisited adds this stage.
        screen.visitedPlaces = GameScreen.saveStore.getSwitches();
        screen.markVisited();
        screen.updateStartTime();
        screen.keyHandler.reset();
        screen.keyHandler.setKeys(1, -1);
        instance.screen.pendingFlag = 1;
        screen.engine.stopAnimation();
        if (screen.stageIndex == 3)
        {
            // Stage 3 replaces the first three tile images with entries from a separate resource
            // file.
            GameEngine.tileImages[0] = ResourceReader.loadImage("/res/ad.bin", 0);
            GameEngine.tileImages[1] = ResourceReader.loadImage("/res/ad.bin", 1);
            GameEngine.tileImages[2] = ResourceReader.loadImage("/res/ad.bin", 2);
        }
    }

    /**
     * 从对象池中取出角色放入场景
     * @param spriteType 类型，小于0时从出生记录中读取
     * @param spawnSlot 出生记录位置，小于0时放入空闲位置
     */
    public final Sprite spawn(int spriteType, int spawnSlot)
    {
        // A negative type is read from byte 0 of the spawn record. The sprite is the first free
        // one in that type's pool; a negative slot takes the first free actor slot from firstSlot
        // up, and a slot index attaches the sprite there and loads its record.
        Sprite pooled = null;
        if (spriteType < 0)
        {
            try
            {
                spriteType = spawnRecords[spawnSlot][0];
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        int i;
        // Stops at the first sprite not attached; running off the end means the pool is exhausted,
        // and the method returns null.
        for (i = 0; i < poolSprites[spriteType].length && (pooled = poolSprites[spriteType][i]).attached; i++)
        {
        }
        if (i < poolSprites[spriteType].length)
        {
            if (spawnSlot < 0)
            {
                // Slots below firstSlot stay reserved for spawn records; null is returned if every
                // free slot is taken.
                for (int slot = firstSlot; slot < actors.length; slot++)
                {
                    if (actors[slot] == null)
                    {
                        actors[slot] = pooled.attachTo(this, slot);
                        // A type 18 sprite is also put right after the last non-null visible entry
                        // and counted, so paintActors includes it before the next updateActors
                        // rebuild.
                        if (spriteType == 18)
                        {
                            for (int k = visibleActors.length - 1; k >= 0; k--)
                            {
                                if (visibleActors[k] != null)
                                {
                                    visibleActors[k + 1] = actors[slot];
                                    visibleCount++;
                                    return pooled;
                                }
                            }
                            return pooled;
                        }
                        return pooled;
                    }
                }
                return null;
            }
            // A slot not marked in spawnAllowed is attached and given its record.
            if (!spawnAllowed[spawnSlot])
            {
                actors[spawnSlot] = pooled.attachTo(this, spawnSlot);
                actors[spawnSlot].loadData(spawnRecords[spawnSlot]);
                return pooled;
            }
            switch (screen.stageIndex)
            {
                // In stage 9 a marked slot is still attached, then removed again unless its type
                // is 2; null is returned either way.
                case 9:
                    actors[spawnSlot] = pooled.attachTo(this, spawnSlot);
                    actors[spawnSlot].loadData(spawnRecords[spawnSlot]);
                    if (actors[spawnSlot] != null && actors[spawnSlot].type != 2)
                    {
                        actors[spawnSlot].remove();
                    }
                    break;
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Frees the slot and its pool sprite without changing spawnAllowed, so the cell's spawn slot
     * can come back later.
     */
    public final void detach(int index)
    {
        if (actors[index] == null)
        {
            return;
        }
        actors[index].attached = false;
        actors[index] = null;
    }

    public final void removeActor(int index)
    {
        if (actors[index] == null)
        {
            return;
        }
        actors[index].attached = false;
        // An actor not past its limit is also kept from respawning; this is how killed or
        // collected spawn-slot actors stay gone.
        if (!actors[index].isPastLimit())
        {
            spawnAllowed[index] = true;
        }
        actors[index] = null;
    }

    private void triggerLinks(int rec)
    {
        // Bytes 22 to 29 list up to eight slots; type 33 actors among them are marked linked and
        // set to extraState 4.
        for (int i = 22; i <= 29; i++)
        {
            byte slot;
            if ((slot = mapRecords[rec][i]) > 0)
            {
                if (actors[slot].type == 33)
                {
                    Hero hero = (Hero) actors[slot];
                    hero.linked = true;
                    hero.extraState = 4;
                }
            }
        }
    }

    private void startSideSpawn(int rec)
    {
        // Starts only while slot byte 22 is empty, or is 0, and the leader is grounded; otherwise
        // the latch is cleared and it is tried again next frame.
        byte slot = mapRecords[rec][22];
        try
        {
            if ((actors[slot] == null || slot == 0) && getLeader().grounded)
            {
                spawnStep = 0;
                spawnedCount = 0;
                spawnTimerA = 0;
                spawnTimerB = 0;
                nextScene = mapRecords[rec][23];
                spawnKind = mapRecords[rec][24];
                spawnTotal = mapRecords[rec][25];
                spawnGap = mapRecords[rec][26];
                actionFlags[rec] = true;
                triggerFlags[rec] = true;
                return;
            }
            triggerFlags[rec] = false;
        }
        catch (Exception ex)
        {
            // Any exception, such as a slot outside the actor array, is printed, and the record
            // stays as it was.
            ex.printStackTrace();
        }
    }

    /**
     * 从屏幕两侧持续刷出敌人
     * @param rec
     */
    private void updateSideSpawn(int rec)
    {
        if (!actionFlags[rec])
        {
            return;
        }
        // Step 0 holds the camera and sends one enemy in from each edge, 3 pixels inside, at the
        // focus's height; the right one gets Integer.MIN_VALUE as its flag.
        switch (spawnStep)
        {
            case 0:
                instance.getVisibleActors(cursorSlot);
                screen.engine.setTargetX(screen.engine.cameraX);
                tileLayer.lockRange(screen.engine.cameraX >> 10);
                spawnEnemy(spawnKind, (screen.engine.cameraX >> 10) + 3, focus.yFixed >> 10, 0);
                spawnEnemy(spawnKind, (screen.engine.cameraX >> 10) + 240 - 3, focus.yFixed >> 10, Integer.MIN_VALUE);
                randomGapA = GraphicsUtil.randomInRange(1, 10);
                randomGapB = GraphicsUtil.randomInRange(1, 10);
                spawnStep++;
                return;
            case 1:
            {
                // Steps 1 and 2 read actors by index up to the visible list's length, which equals
                // the actor array's length.
                Sprite[] list = getVisibleActors(new int[] {0});
                for (int i = 0; i < list.length; i++)
                {
                    if (actors[i] != null && actors[i].type == spawnKind)
                    {
                        int x = actors[i].xFixed;
                        // 8192 is 8 pixels and 237568 is 232 pixels in fixed point: the step waits
                        // until each enemy moving right is at least 8 pixels in from the left edge
                        // and each one moving left at least 8 pixels in from the right edge.
                        if (actors[i].velX > 0 && x < screen.engine.cameraX + 8192)
                        {
                            return;
                        }
                        if (actors[i].velX < 0 && x > screen.engine.cameraX + 237568)
                        {
                            return;
                        }
                    }
                }
                // Once the first pair is in, byte 23's script plays, which moves state to 5; step
                // 2 only runs again after play is back in state 0.
                if (nextScene > 0)
                {
                    playScript(nextScene);
                }
                spawnStep++;
                return;
            }
            case 2:
                if (state == 0)
                {
                    if (spawnedCount < spawnTotal)
                    {
                        // Two timers so that the sides spawn independently: with spawnGap 20 and
                        // randomGapA 5, the left side spawns when its timer reaches 26.
                        spawnTimerA++;
                        spawnTimerB++;
                        if (spawnTimerA > spawnGap + randomGapA)
                        {
                            spawnTimerA = 0;
                            spawnEnemy(spawnKind, (screen.engine.cameraX >> 10) + 3, focus.yFixed >> 10, 0);
                            randomGapA = GraphicsUtil.randomInRange(1, 10);
                        }
                        if (spawnTimerB > spawnGap + randomGapB)
                        {
                            spawnTimerB = 0;
                            spawnEnemy(spawnKind, (screen.engine.cameraX >> 10) + 240 - 3, focus.yFixed >> 10, Integer.MIN_VALUE);
                            randomGapB = GraphicsUtil.randomInRange(1, 10);
                        }
                    }
                    Sprite[] list = getVisibleActors(new int[] {0});
                    // The wave ends when no actor of the type is left from firstSlot up, after
                    // spawnTotal attempts or earlier if they are all killed first; then the camera
                    // locks are released.
                    for (int i = firstSlot; i < list.length; i++)
                    {
                        if (actors[i] != null && actors[i].type == spawnKind)
                        {
                            return;
                        }
                    }
                    cursorSlot[0] = 0;
                    spawnStep = 0;
                    actionFlags[rec] = false;
                    screen.engine.clearTargetLocks();
                    tileLayer.unlockRange();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 刷出一个敌人
     * @param spawnType
     * @param spawnX
     * @param spawnY
     * @param spawnFlag
     */
    private void spawnEnemy(int spawnType, int spawnX, int spawnY, int spawnFlag)
    {
        // Counted before the pool is tried, so a failed spawn still counts toward spawnTotal.
        spawnedCount++;
        Sprite sprite = spawn(spawnType, -1);
        if (sprite == null)
        {
            return;
        }
        // Types 3, 7 and 8 get a speed whose sign follows flipped after place: 1024 is one pixel
        // and 3072 three pixels in fixed point. Types 12 and 59 get only a position, and other
        // types are left unplaced.
        switch (spawnType)
        {
            case 3:
                sprite.place(2 | spawnFlag, spawnX, spawnY);
                if (sprite.flipped)
                {
                    sprite.velX = -1024;
                    return;
                }
                sprite.velX = 1024;
                return;
            case 7:
                sprite.place(1 | spawnFlag, spawnX, spawnY);
                if (sprite.flipped)
                {
                    sprite.velX = -3072;
                    return;
                }
                sprite.velX = 3072;
                break;
            case 8:
                sprite.place(1 | spawnFlag, spawnX, spawnY);
                if (sprite.flipped)
                {
                    sprite.velX = -1024;
                    return;
                }
                sprite.velX = 1024;
                return;
            case 12:
                sprite.place(1 | spawnFlag, spawnX, spawnY);
                return;
            case 59:
                // Type 59 drops ignore the side flag.
                sprite.place(0, spawnX, spawnY);
                return;
            default:
                break;
        }
    }

    /**
     * 在随机横坐标处持续刷出敌人
     * @param rec
     */
    private void updateRandomSpawn(int rec)
    {
        if (actionFlags[rec] && state == 0)
        {
            // When the watched slot empties, the run is switched off, but the step below still
            // runs once more on this call.
            if (actors[effectTarget] == null)
            {
                spawnStep = 0;
                actionFlags[rec] = false;
            }
            switch (effectStep)
            {
                case 0:
                    instance.getVisibleActors(cursorSlot);
                    // The first enemy appears at a random x in the record's range at the camera's
                    // top edge.
                    spawnEnemy(effectKind, GraphicsUtil.randomInRange(effectMinX, effectMaxX), screen.engine.cameraY >> 10, 0);
                    effectStep++;
                    return;
                case 1:
                {
                    int[] countOut = {0};
                    effectCount = 0;
                    Sprite[] list = getVisibleActors(countOut);
                    // Counting starts at cursorSlot[0], the visible count stored when step 0 ran,
                    // and stops at the array's end.
                    for (int i = cursorSlot[0]; i < list.length; i++)
                    {
                        if (actors[i] != null && actors[i].type == effectKind)
                        {
                            effectCount++;
                        }
                    }
                    // While fewer than effectMax exist, one more spawns each time effectTimer
                    // passes effectInterval; with interval 30 that is every 31 frames.
                    if (effectCount < effectMax)
                    {
                        effectTimer++;
                        if (effectTimer > effectInterval)
                        {
                            effectTimer = 0;
                            spawnEnemy(effectKind, GraphicsUtil.randomInRange(effectMinX, effectMaxX), screen.engine.cameraY >> 10, 0);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void startRain(int moveCount, int moveDelay)
    {
        // moveDone stays false until updateRain's last drop has landed.
        this.moveCount = moveCount;
        this.moveDelay = moveDelay;
        moveState = 0;
        moveDone = false;
        screen.engine.startLoop();
    }

    /**
     * 从上方落下物体，全部落完时返回 true
     */
    private boolean updateRain()
    {
        // State 0 chooses the drop row and x range, state 1 drops moveCount objects, state 2 waits
        // for them to land, and state 3 pauses before another round when pendingSlot is set.
        switch (moveState)
        {
            case 0:
            {
                screen.engine.setTargetX(screen.engine.cameraX);
                tileLayer.lockRange(screen.engine.cameraX >> 10);
                movedCount = 0;
                moveTimer = moveDelay;
                // Scans upward from the focus's feet in tile steps along the screen's centre
                // column for tile value 1, stopping at the camera top.
                int startY = (focus.yFixed >> 10) + focus.boundBottom;
                int topY = screen.engine.cameraY >> 10;
                int centerX = (screen.engine.cameraX >> 10) + 120;
                moveY = topY;
                // 向上寻找第一块实心瓦片作为落下起点
                for (int y = startY; y >= topY; y -= tileLayer.tileWidth)
                {
                    if (tileLayer.getCellTile(centerX, y) == 1)
                    {
                        // The drop row ends two tiles below the tile found: with 16-pixel tiles,
                        // feet at 300 and tile 1 at 220, moveY is 252. With no hit it is the
                        // camera top plus one tile.
                        moveY = y + tileLayer.tileWidth;
                        break;
                    }
                }
                moveY += tileLayer.tileWidth;
                // Drops land at least one tile inside each screen edge.
                minMoveX = (screen.engine.cameraX >> 10) + tileLayer.tileWidth;
                maxMoveX = (screen.engine.cameraX >> 10) + 240 - tileLayer.tileWidth;
                moveState++;
                break;
            }
            case 1:
                if (movedCount < moveCount)
                {
                    // A delay of 6 drops one object every 7 calls, since the timer is counted down
                    // from 6 to 0 before each drop.
                    if (moveTimer <= 0)
                    {
                        if (screen.stageIndex == 6)
                        {
                            // In stage 6 drops start at the map top instead.
                            moveY = 0;
                        }
                        spawnEnemy(59, GraphicsUtil.randomInRange(minMoveX, maxMoveX), moveY, 0);
                        moveTimer = moveDelay;
                        if (moveCount != 0)
                        {
                            movedCount++;
                        }
                        break;
                    }
                    moveTimer--;
                    break;
                }
                // With a slot to watch, the run repeats after 100 frames, and only the type 11
                // handler in checkTriggers ends it when the slot empties. Order and reverse puzzle
                // rains use whatever pendingSlot a type 11 record left.
                if (movedCount >= moveCount && pendingSlot != 0)
                {
                    moveState = 3;
                    waitTimer = 100;
                    screen.engine.stopAnimation();
                    break;
                }
                moveState++;
                break;
            case 2:
            {
                Sprite[] list = getVisibleActors(new int[] {0});
                // Reports completion only once no type 59 actor remains from cursorSlot[0] up.
                for (int i = cursorSlot[0]; i < list.length; i++)
                {
                    if (actors[i] != null && actors[i].type == 59)
                    {
                        return false;
                    }
                }
                screen.engine.clearTargetLocks();
                tileLayer.unlockRange();
                spawnStep = 0;
                moveDone = true;
                screen.engine.stopAnimation();
                return true;
            }
            case 3:
                if (--waitTimer <= 0)
                {
                    waitTimer = 0;
                    movedCount = 0;
                    moveState = 1;
                    screen.engine.startLoop();
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * 检查谜题是否处于可操作状态
     * @return
     */
    public final boolean canAct()
    {
        // With a type 0 focus the answer is true unless the order puzzle's rain is running; with a
        // type 1 focus, true unless the reverse puzzle's rain is running; otherwise it is
        // moveDone.
        switch (focus.type)
        {
            case 0:
                if (selectMode != 1)
                {
                    return true;
                }
                break;
            case 1:
                if (selectPhase != 1)
                {
                    return true;
                }
                break;
            default:
                break;
        }
        return moveDone;
    }

    /**
     * 处理开关机关
     * @param rec
     */
    private void updateSwitches(int rec)
    {
        if (actionFlags[rec] && state == 0)
        {
            // Once the reaction has started, this waits for hitSlot to reach frame 2, plays
            // returnScene and ends the record.
            if (hitPending)
            {
                if (actors[hitSlot].frame == 2)
                {
                    playScript(returnScene);
                    actionFlags[rec] = false;
                    hitPending = false;
                }
                return;
            }
            int i;
            // All five switch slots must show frame 6, and all five must hold actors.
            for (i = 0; i < slotIds.length; i++)
            {
                if (actors[slotIds[i]].frame != 6)
                {
                    break;
                }
            }
            if (i >= slotIds.length)
            {
                // Only a type 58 actor in hitSlot reacts: it starts its jump, the camera follows
                // it, and the type 22 switches clear their link flag.
                switch (actors[hitSlot].type)
                {
                    case 58:
                    {
                        Hero hero;
                        (hero = (Hero) actors[hitSlot]).startJumpState();
                        focus = instance.actors[hitSlot];
                        for (int k = 0; k < slotIds.length; k++)
                        {
                            if (actors[slotIds[k]].type == 22)
                            {
                                SkillPlayer skill;
                                (skill = (SkillPlayer) actors[slotIds[k]]).clearLinkFlag();
                            }
                        }
                        hitPending = true;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The input vector is emptied: each pass takes a random element (randomInRange(1, size) used
     * as a 1-based index) and moves it to the result.
     */
    private Vector shuffle(Vector vector)
    {
        Vector result = new Vector();
        while (vector.size() != 0)
        {
            int pick = GraphicsUtil.randomInRange(1, vector.size());
            result.addElement(vector.elementAt(pick - 1));
            vector.removeElementAt(pick - 1);
        }
        return result;
    }

    /**
     * 记录打乱后的顺序在原数组中的下标
     */
    private void buildSeqIndex()
    {
        // For each shuffled value, the index it had in seqValues: values {7, 8, 9, 10, 11}
        // shuffled to {9, 7, ...} give {2, 0, ...}. A repeated value adds every matching index,
        // and filled stops at the array length.
        int filled = 0;
        for (int i = 0; i < seqOrder.size(); i++)
        {
            int value = (Integer) seqOrder.elementAt(i);
            for (int k = 0; k < seqValues.length; k++)
            {
                if (value == seqValues[k] && filled < seqIndex.length)
                {
                    seqIndex[filled] = k;
                    filled++;
                }
            }
        }
    }

    /**
     * 按演示顺序熄灭机关的谜题
     * @param rec
     */
    private void updateOrderPuzzle(int rec)
    {
        if (actionFlags[rec] && state == 0)
        {
            // The demo order must be undone: switches go off (leave frame 6) in demo order, and
            // all off with no mistakes solves the puzzle.
            switch (selectMode)
            {
                case 0:
                {
                    int i;
                    // i ends at the last position in the order whose switch is off, or -1 when all
                    // are still on.
                    for (i = seqOrder.size() - 1; i >= 0; i--)
                    {
                        Integer slot = (Integer) seqOrder.elementAt(i);
                        if (actors[slot.intValue()].frame != 6)
                        {
                            break;
                        }
                    }
                    // Each position may only follow the one before it: with order A to E, turning
                    // off A gives 0, then B gives 1; turning off C right after A gives 2 while
                    // chainStep is 0, which breaks the chain.
                    switch (i)
                    {
                        case 0:
                        {
                            Integer slot = (Integer) seqOrder.elementAt(0);
                            if (actors[slot.intValue()].frame != 6)
                            {
                                if (chainStep == -1 && !chainBroken)
                                {
                                    chainStep = 0;
                                    break;
                                }
                                if (chainStep != 0)
                                {
                                    chainBroken = true;
                                }
                            }
                            break;
                        }
                        case 1:
                            if (chainStep == 0 && !chainBroken)
                            {
                                chainStep = 1;
                                break;
                            }
                            if (chainStep != 1)
                            {
                                chainBroken = true;
                            }
                            break;
                        case 2:
                            if (chainStep == 1 && !chainBroken)
                            {
                                chainStep = 2;
                                break;
                            }
                            if (chainStep != 2)
                            {
                                chainBroken = true;
                            }
                            break;
                        case 3:
                            if (chainStep == 2 && !chainBroken)
                            {
                                chainStep = 3;
                                break;
                            }
                            if (chainStep != 3)
                            {
                                chainBroken = true;
                            }
                            break;
                        case 4:
                            if (chainStep == 3 && !chainBroken)
                            {
                                chainStep = 4;
                                break;
                            }
                            if (chainStep != 4)
                            {
                                chainBroken = true;
                            }
                            break;
                        default:
                            break;
                    }
                    // Nothing is decided while any switch is still on.
                    for (int k = 0; k < seqOrder.size(); k++)
                    {
                        Integer slot = (Integer) seqOrder.elementAt(k);
                        if (actors[slot.intValue()].frame == 6)
                        {
                            return;
                        }
                    }
                    // chainStep 4 means all five positions arrived in order.
                    if (chainStep == 4)
                    {
                        playScript(returnScene);
                        actionFlags[rec] = false;
                        return;
                    }
                    // On a wrong order every switch is turned back on and 10 objects drop 6 frames
                    // apart; input is accepted again after updateRain reports the run finished.
                    for (int k = 0; k < seqOrder.size(); k++)
                    {
                        Integer slot = (Integer) seqOrder.elementAt(k);
                        actors[slot.intValue()].setFrame(6);
                    }
                    chainStep = -1;
                    selectMode = 1;
                    chainBroken = false;
                    startRain(10, 6);
                    return;
                }
                case 1:
                    if (updateRain())
                    {
                        selectMode = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void startReversePuzzle(int rec)
    {
        selection = new Vector();
        // Builds the reverse puzzle's order from record bytes 22 to 26, taken in the shuffled
        // order of the type 13 demo: seqIndex {2, 0, 1, 4, 3} picks bytes 24, 22, 23, 26, 25.
        for (int i = 0; i < seqIndex.length; i++)
        {
            switch (seqIndex[i])
            {
                case 0:
                    selection.addElement(new Integer(mapRecords[rec][22]));
                    break;
                case 1:
                    selection.addElement(new Integer(mapRecords[rec][23]));
                    break;
                case 2:
                    selection.addElement(new Integer(mapRecords[rec][24]));
                    break;
                case 3:
                    selection.addElement(new Integer(mapRecords[rec][25]));
                    break;
                case 4:
                    selection.addElement(new Integer(mapRecords[rec][26]));
                    break;
                default:
                    break;
            }
        }
        // Reversed, so the switches must be lit in the opposite order to the demo: the example
        // above becomes 25, 26, 23, 22, 24.
        selection = reverse(selection);
        chainStep = -1;
        chainBroken = false;
        triggerFlags[rec] = true;
        actionFlags[rec] = true;
    }

    private void startEscort(int rec)
    {
        byte slot = mapRecords[rec][22];
        // With screen.pendingFlag 1 the record only starts the partner's jump; with 2 it sets up a
        // two-sided wave like startSideSpawn and sets the flag to 0; otherwise it retries each
        // frame.
        if (actors[slot] == null && screen.pendingFlag == 1 && getLeader().grounded)
        {
            actionFlags[rec] = false;
            triggerFlags[rec] = true;
            partnerSlot = mapRecords[rec][27];
            Hero partner;
            if ((partner = (Hero) actors[partnerSlot]) != null)
            {
                partner.startJumpState();
            }
            return;
        }
        try
        {
            if (actors[slot] == null && screen.pendingFlag == 2 && getLeader().grounded)
            {
                screen.pendingFlag = 0;
                fadeState = 0;
                spawnedCount = 0;
                spawnTimerA = 0;
                spawnTimerB = 0;
                nextScene = mapRecords[rec][23];
                spawnKind = mapRecords[rec][24];
                spawnTotal = mapRecords[rec][25];
                spawnGap = mapRecords[rec][26];
                partnerSlot = mapRecords[rec][27];
                actionFlags[rec] = true;
                triggerFlags[rec] = true;
                return;
            }
            triggerFlags[rec] = false;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void updateEscort(int rec)
    {
        if (!actionFlags[rec])
        {
            return;
        }
        // Follows the same steps as updateSideSpawn but plays no script after the first pair; when
        // the wave is over, the partner starts its jump instead.
        switch (fadeState)
        {
            case 0:
                instance.getVisibleActors(cursorSlot);
                screen.engine.setTargetX(screen.engine.cameraX);
                tileLayer.lockRange(screen.engine.cameraX >> 10);
                spawnEnemy(spawnKind, (screen.engine.cameraX >> 10) + 3, focus.yFixed >> 10, 0);
                spawnEnemy(spawnKind, (screen.engine.cameraX >> 10) + 240 - 3, focus.yFixed >> 10, Integer.MIN_VALUE);
                randomGapA = GraphicsUtil.randomInRange(1, 10);
                randomGapB = GraphicsUtil.randomInRange(1, 10);
                fadeState++;
                return;
            case 1:
            {
                Sprite[] list = getVisibleActors(new int[] {0});
                for (int i = 0; i < list.length; i++)
                {
                    if (actors[i] != null && actors[i].type == spawnKind)
                    {
                        int x = actors[i].xFixed;
                        // The same entry margins as the side spawn: 8 pixels inside each edge.
                        if (actors[i].velX > 0 && x < screen.engine.cameraX + 8192)
                        {
                            return;
                        }
                        if (actors[i].velX < 0 && x > screen.engine.cameraX + 237568)
                        {
                            return;
                        }
                    }
                }
                fadeState++;
                return;
            }
            case 2:
                if (state == 0)
                {
                    if (spawnedCount < spawnTotal)
                    {
                        spawnTimerA++;
                        spawnTimerB++;
                        if (spawnTimerA > spawnGap + randomGapA)
                        {
                            spawnTimerA = 0;
                            spawnEnemy(spawnKind, (screen.engine.cameraX >> 10) + 3, focus.yFixed >> 10, 0);
                            randomGapA = GraphicsUtil.randomInRange(1, 10);
                        }
                        if (spawnTimerB > spawnGap + randomGapB)
                        {
                            spawnTimerB = 0;
                            spawnEnemy(spawnKind, (screen.engine.cameraX >> 10) + 240 - 3, focus.yFixed >> 10, Integer.MIN_VALUE);
                            randomGapB = GraphicsUtil.randomInRange(1, 10);
                        }
                    }
                    Sprite[] list = getVisibleActors(new int[] {0});
                    // The camera locks are left as they are when the escort ends.
                    for (int i = firstSlot; i < list.length; i++)
                    {
                        if (actors[i] != null && actors[i].type == spawnKind)
                        {
                            return;
                        }
                    }
                    Hero partner;
                    if ((partner = (Hero) actors[partnerSlot]) != null)
                    {
                        partner.startJumpState();
                    }
                    cursorSlot[0] = 0;
                    fadeState = 0;
                    actionFlags[rec] = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns a new vector; the input is left unchanged.
     */
    private Vector reverse(Vector vector)
    {
        Vector result = new Vector();
        for (int i = vector.size() - 1; i >= 0; i--)
        {
            result.addElement(vector.elementAt(i));
        }
        return result;
    }

    /**
     * 按相反顺序点亮机关的谜题
     * @param rec
     */
    private void updateReversePuzzle(int rec)
    {
        if (actionFlags[rec] && state == 0)
        {
            // Each switch must be lit with frame 6 in the order held in selection; all lit in that
            // order solves the puzzle.
            switch (selectPhase)
            {
                case 0:
                {
                    int i;
                    // i ends at the last position in the order whose switch is lit, or -1 when
                    // none is.
                    for (i = selection.size() - 1; i >= 0; i--)
                    {
                        Integer slot = (Integer) selection.elementAt(i);
                        if (actors[slot.intValue()].frame == 6)
                        {
                            break;
                        }
                    }
                    switch (i)
                    {
                        case 0:
                        {
                            Integer slot = (Integer) selection.elementAt(0);
                            if (actors[slot.intValue()].frame == 6)
                            {
                                if (chainStep == -1 && !chainBroken)
                                {
                                    chainStep = 0;
                                    break;
                                }
                                if (chainStep != 0)
                                {
                                    chainBroken = true;
                                }
                            }
                            break;
                        }
                        case 1:
                            if (chainStep == 0 && !chainBroken)
                            {
                                chainStep = 1;
                                break;
                            }
                            if (chainStep != 1)
                            {
                                chainBroken = true;
                            }
                            break;
                        case 2:
                            if (chainStep == 1 && !chainBroken)
                            {
                                chainStep = 2;
                                break;
                            }
                            if (chainStep != 2)
                            {
                                chainBroken = true;
                            }
                            break;
                        case 3:
                            if (chainStep == 2 && !chainBroken)
                            {
                                chainStep = 3;
                                break;
                            }
                            if (chainStep != 3)
                            {
                                chainBroken = true;
                            }
                            break;
                        case 4:
                            if (chainStep == 3 && !chainBroken)
                            {
                                chainStep = 4;
                                break;
                            }
                            if (chainStep != 4)
                            {
                                chainBroken = true;
                            }
                            break;
                        default:
                            break;
                    }
                    // Nothing is decided while any switch is still unlit.
                    for (int k = 0; k < selection.size(); k++)
                    {
                        Integer slot = (Integer) selection.elementAt(k);
                        if (actors[slot.intValue()].frame != 6)
                        {
                            return;
                        }
                    }
                    // Solving it gives the camera back to slot 0 and warps to cell (byte 27, byte
                    // 28); in stage 9 the player's current frame is set again.
                    if (chainStep == 4)
                    {
                        resume();
                        warpTo(mapRecords[rec][27], mapRecords[rec][28]);
                        if (screen.stageIndex == 9)
                        {
                            player.setFrame(player.frame);
                        }
                        actionFlags[rec] = false;
                        return;
                    }
                    for (int k = 0; k < selection.size(); k++)
                    {
                        Integer slot = (Integer) selection.elementAt(k);
                        // On failure type 22 switches are reset by kind, kind 15 to frame 1 and
                        // kind 16 to frame 0, and then a rain of 10 objects runs before input is
                        // accepted again.
                        switch (actors[slot.intValue()].type)
                        {
                            case 22:
                            {
                                SkillPlayer skill = (SkillPlayer) actors[slot.intValue()];
                                switch (skill.kind)
                                {
                                    case 15:
                                        skill.setFrame(1);
                                        continue;
                                    case 16:
                                        skill.setFrame(0);
                                        continue;
                                    default:
                                        continue;
                                }
                            }
                            default:
                                break;
                        }
                    }
                    chainStep = -1;
                    chainBroken = false;
                    startRain(10, 6);
                    selectPhase = 1;
                    return;
                }
                case 1:
                    if (updateRain())
                    {
                        selectPhase = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 播放剧情脚本，编号的十位为文件，个位为脚本序号
     */
    public final void playScript(int id)
    {
        // The tens give the file and the units the entry: 27 starts entry 7 of the file for 2. Ids
        // of 130 and above start no script, but the state still changes.
        int file = id / 10;
        int index = id % 10;
        switch (file)
        {
            case 0:
                messageBox.start("/res/sc0.bin", index);
                break;
            case 1:
                messageBox.start("/res/sc1.bin", index);
                break;
            case 2:
                messageBox.start("/res/sc2.bin", index);
                break;
            case 3:
                messageBox.start("/res/sc3.bin", index);
                break;
            case 4:
                messageBox.start("/res/sc4.bin", index);
                break;
            case 5:
                messageBox.start("/res/sc5.bin", index);
                break;
            case 6:
                messageBox.start("/res/sc6.bin", index);
                break;
            case 7:
                messageBox.start("/res/sc7.bin", index);
                break;
            case 8:
                messageBox.start("/res/sc8.bin", index);
                break;
            case 9:
                messageBox.start("/res/sc9.bin", index);
                break;
            case 10:
                messageBox.start("/res/sc10.bin", index);
                break;
            case 11:
                messageBox.start("/res/sc11.bin", index);
                break;
            case 12:
                messageBox.start("/res/sc12.bin", index);
                break;
            default:
                break;
        }
        // State 5 waits for the leader to land before state 4 runs the script.
        state = 5;
    }

    /**
     * 传送到指定的格子坐标
     */
    public final void warpTo(int cellX, int cellY)
    {
        // Cells are 16 pixels: (3, 5) becomes pixels (48, 80), stored as 49152 and 81920.
        warpX = cellX << 4 << 10;
        warpY = cellY << 4 << 10;
        // A warp during a running transition only updates warpX and warpY; the leader still goes
        // to the position given when that transition started.
        if (!inTransition)
        {
            startTransition(5, warpX, warpY);
        }
    }

    /**
     * 释放场景资源
     */
    public final void release()
    {
        // Drops the stage's data and sprites; the static focus fields and setDefs are kept.
        tileLayer.release();
        tileLayer = null;
        snow = null;
        itemBar = null;
        messageBox = null;
        starField = null;
        for (int i = 0; i < actors.length; i++)
        {
            actors[i] = null;
        }
        actors = null;
        for (int i = 0; i < visibleActors.length; i++)
        {
            visibleActors[i] = null;
        }
        visibleActors = null;
        for (int i = 0; i < poolSprites.length; i++)
        {
            // Pools whose type FrameSet.isLoaded(i, 1) reports as loaded are kept for the next
            // stage; preloadCommon loads its types at that level.
            if (!FrameSet.isLoaded(i, 1) && poolSprites[i] != null)
            {
                for (int j = 0; j < poolSprites[i].length; j++)
                {
                    poolSprites[i][j] = null;
                }
                poolSprites[i] = null;
            }
        }
        for (int i = 0; i < cellTriggers.length; i++)
        {
            cellTriggers[i] = null;
        }
        cellTriggers = null;
        for (int i = 0; i < cellActors.length; i++)
        {
            cellActors[i] = null;
        }
        cellActors = null;
        for (int i = 0; i < spawnRecords.length; i++)
        {
            spawnRecords[i] = null;
        }
        spawnRecords = null;
        for (int i = 0; i < mapRecords.length; i++)
        {
            mapRecords[i] = null;
        }
        mapRecords = null;
        triggerFlags = null;
        actionFlags = null;
        spawnAllowed = null;
        globalSpawns = null;
        // The extra tables exist only when fullMode was set in load step 1.
        if (fullMode)
        {
            for (int i = 0; i < spriteData.length; i++)
            {
                spriteData[i] = null;
            }
            spriteData = null;
            for (int i = 0; i < frameTable.length; i++)
            {
                for (int j = 0; j < frameTable[i].length; j++)
                {
                    frameTable[i][j] = null;
                }
                frameTable[i] = null;
            }
            frameTable = null;
            for (int i = 0; i < pairTable.length; i++)
            {
                pairTable[i] = null;
            }
            pairTable = null;
            for (int i = 0; i < pendingLinks.length; i++)
            {
                pendingLinks[i] = null;
            }
            pendingLinks = null;
        }
        System.gc();
    }

    private static void createPool(int type, int count)
    {
        // An existing pool is kept as it is, so a type's pool size is fixed by its first creation.
        if (poolSprites[type] != null)
        {
            return;
        }
        poolSprites[type] = new Sprite[count];
        for (int i = 0; i < count; i++)
        {
            poolSprites[type][i] = Sprite.create(type, FrameSet.getInstance(type));
        }
    }

    public static boolean preloadCommon(int id)
    {
        // Id 0 makes one type 0 sprite and returns false; id 1 makes one type 42 sprite and two
        // type 50 sprites and returns true; other ids load nothing.
        switch (id)
        {
            case 0:
                FrameSet.load(0, 1);
                createPool(0, 1);
                break;
            case 1:
                FrameSet.load(42, 1);
                createPool(42, 1);
                FrameSet.load(50, 1);
                createPool(50, 2);
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * 分步加载场景数据，全部完成时返回 true
     */
    public static boolean load(GameScreen screen, int id, int step)
    {
        // Reads one part of the stage entry per call. Steps 0 to 4 must run in order on the same
        // instance, and later steps load one frame set each. Any exception is printed and the call
        // returns false.
        try
        {
            switch (step)
            {
                case 0:
                {
                    GameWorld world;
                    (world = new GameWorld()).tileLayer = new TileMap(240, 287);
                    world.dataStream = ResourceReader.openEntry("/res/s.bin", id);
                    world.screen = screen;
                    currentSceneId = id;
                    world.messageBox = new MessageBox(world);
                    world.itemBar = new ItemBar(world);
                    // Stages 5 and 11 need engine image 8; any other stage releases it.
                    switch (id)
                    {
                        case 5:
                        case 11:
                            GameEngine.images[8] = ResourceReader.loadImage("/res/img.bin", 8);
                            break;
                        default:
                            if (GameEngine.images[8] != null)
                            {
                                GameEngine.images[8] = null;
                            }
                            break;
                    }
                    // Set last, so later steps and getInstance see the new world.
                    instance = world;
                    break;
                }
                case 1:
                {
                    GameWorld world = instance;
                    // fullMode depends on the screen's current stage index, not on the id passed
                    // in.
                    if (world.screen.stageIndex == 13)
                    {
                        world.fullMode = true;
                    }
                    else
                    {
                        world.fullMode = false;
                    }
                    // Header: two shorts for the cell size, a byte for levelWidth, two more bytes
                    // only when that byte is 2 (the second becomes levelHeight), one skipped byte
                    // and the tile byte.
                    world.cellWidth = ResourceReader.readShort(world.dataStream);
                    world.cellHeight = ResourceReader.readShort(world.dataStream);
                    world.levelWidth = world.dataStream.read();
                    if (world.levelWidth == 2)
                    {
                        ResourceReader.readByte(world.dataStream);
                        world.levelHeight = ResourceReader.readByte(world.dataStream);
                    }
                    ResourceReader.readByte(world.dataStream);
                    world.levelTile = ResourceReader.readByte(world.dataStream);
                    world.tileLayer.loadStage(world.levelTile, world.levelHeight, world.levelWidth);
                    break;
                }
                case 2:
                {
                    GameWorld world;
                    (world = instance).sceneCount = world.dataStream.read();
                    for (int i = 0; i < world.sceneCount; i++)
                    {
                        setDefs[i][0] = ResourceReader.readByte(world.dataStream);
                        setDefs[i][1] = ResourceReader.readByte(world.dataStream);
                        if (setDefs[i][1] < 0)
                        {
                            setDefs[i][1] += 256;
                        }
                    }
                    // The record count is a signed byte, so at most 127 records fit.
                    byte recordCount = ResourceReader.readByte(world.dataStream);
                    world.mapRecords = new byte[recordCount][];
                    world.triggerFlags = new boolean[recordCount];
                    world.actionFlags = new boolean[recordCount];
                    for (int i = 0; i < recordCount; i++)
                    {
                        // Each stored length has 22 added, which covers the fixed part read by
                        // checkTriggers.
                        int length = ResourceReader.readByte(world.dataStream);
                        length += 22;
                        world.mapRecords[i] = new byte[length];
                        world.dataStream.read(world.mapRecords[i]);
                    }
                    if (world.fullMode)
                    {
                        byte dataCount = ResourceReader.readByte(world.dataStream);
                        world.spriteData = new byte[dataCount][];
                        world.frameTable = new byte[dataCount][][];
                        for (int i = 0; i < dataCount; i++)
                        {
                            int length = ResourceReader.readByte(world.dataStream);
                            length += 5;
                            world.spriteData[i] = new byte[length];
                            world.dataStream.read(world.spriteData[i]);
                            byte frameCount = ResourceReader.readByte(world.dataStream);
                            world.frameTable[i] = new byte[frameCount][];
                            for (int j = 0; j < frameCount; j++)
                            {
                                world.frameTable[i][j] = new byte[2];
                                world.dataStream.read(world.frameTable[i][j]);
                            }
                        }
                        byte pairCount = ResourceReader.readByte(world.dataStream);
                        world.pairTable = new byte[pairCount][];
                        for (int i = 0; i < pairCount; i++)
                        {
                            world.pairTable[i] = new byte[2];
                            world.dataStream.read(world.pairTable[i]);
                        }
                    }
                    break;
                }
                case 3:
                {
                    GameWorld world;
                    (world = instance).firstSlot = world.dataStream.read();
                    world.actors = new Sprite[world.firstSlot + 20];
                    world.visibleActors = new Sprite[world.firstSlot + 20];
                    world.spawnRecords = new byte[world.firstSlot][];
                    world.spawnAllowed = new boolean[world.firstSlot];
                    world.visibleIds = new int[world.firstSlot + 20];
                    world.activeCount = 0;
                    for (int i = 0; i < world.firstSlot; i++)
                    {
                        // Each spawn record is its stored length plus 7 bytes.
                        int length = ResourceReader.readByte(world.dataStream);
                        length += 7;
                        world.spawnRecords[i] = new byte[length];
                        world.dataStream.read(world.spawnRecords[i]);
                    }
                    break;
                }
                case 4:
                {
                    GameWorld world;
                    (world = instance).mapCellCount = world.tileLayer.getMapHeight() / world.cellHeight *
                                                      (world.tileLayer.getMapWidth() / world.cellWidth);
                    world.cellTriggers = new byte[world.mapCellCount][];
                    for (int i = 0; i < world.mapCellCount; i++)
                    {
                        byte count;
                        // A count of 0 or less leaves the cell's list null, which checkTriggers
                        // and updateCamera treat as empty.
                        if ((count = ResourceReader.readByte(world.dataStream)) > 0)
                        {
                            world.cellTriggers[i] = new byte[count];
                            world.dataStream.read(world.cellTriggers[i]);
                        }
                    }
                    if (world.fullMode)
                    {
                        world.pendingLinks = new byte[world.mapCellCount][];
                        for (int i = 0; i < world.mapCellCount; i++)
                        {
                            byte count;
                            if ((count = ResourceReader.readByte(world.dataStream)) > 0)
                            {
                                world.pendingLinks[i] = new byte[count];
                                world.dataStream.read(world.pendingLinks[i]);
                            }
                        }
                    }
                    world.globalSpawnCount = ResourceReader.readByte(world.dataStream);
                    world.globalSpawns = new byte[world.globalSpawnCount];
                    world.dataStream.read(world.globalSpawns);
                    world.cellActors = new byte[world.mapCellCount][];
                    for (int i = 0; i < world.mapCellCount; i++)
                    {
                        int count;
                        // Actor counts are read unsigned, unlike the trigger counts above.
                        if ((count = world.dataStream.read()) > 0)
                        {
                            world.cellActors[i] = new byte[count];
                            world.dataStream.read(world.cellActors[i]);
                        }
                    }
                    // Everything in the entry has now been read; the later steps load from other
                    // resources.
                    world.dataStream.close();
                    world.dataStream = null;
                    break;
                }
                default:
                {
                    // The first call here is step 5, which loads set index 1. Once step - 4
                    // reaches 60, the call returns true to end the loading.
                    int setIndex = step - 4;
                    GameWorld world = instance;
                    if (setIndex < world.sceneCount)
                    {
                        FrameSet.load(setDefs[setIndex][0], 2);
                        createPool(setDefs[setIndex][0], setDefs[setIndex][1]);
                    }
                    if (setIndex >= 60)
                    {
                        return true;
                    }
                    return false;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    public final Sprite getActor(int index)
    {
        return actors[index];
    }

    protected final Sprite[] getVisibleList()
    {
        return visibleActors;
    }

    protected final int[] getVisibleIds()
    {
        return visibleIds;
    }

    public final int getHealth()
    {
        return health;
    }

    public final void damage(int val, int param)
    {
        // Damage stops once health is below zero: 50 hit by 60 leaves -10, and later hits do
        // nothing, while 0 still takes damage.
        if (health < 0)
        {
            return;
        }
        health -= val;
    }

    public final void setFinished()
    {
        // Lets update run the per-cell link checks when fullMode is set.
        finished = true;
    }

    public final boolean isFullMode()
    {
        return fullMode;
    }
}
