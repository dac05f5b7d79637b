/*
 * Runs the player character one tick at a time and paints its HUD. act() first checks for exit
 * tiles and the timed drain. It then runs a state machine keyed on the static action code, inside
 * one of two modes: 0 is the normal branch and 1 the hanging branch entered through startJumpBack.
 * Each branch scans tiles and other actors for hits and turns key codes from the view state into
 * moves, strikes and item use. resolveTiles() runs the tile-side checks, and paintExtra() draws
 * the health pips and a sliding location name. Most gameplay state is static (action, mode, ammo,
 * the timed-effect flags), so it is shared by every Player and survives reloads. ammo works as the
 * hit-point count: touches call consumeAmmo, and reaching zero starts the action-7 sequence that
 * ends in showEndCard.
 */
package com.obvilio.actor;

import com.obvilio.game.GameComponent;

import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.FrameSet;
import com.obvilio.engine.GameEngine;
import com.obvilio.engine.TileView;
import com.obvilio.util.GraphicsUtil;

/**
 * Positions and speeds are fixed point with 10 fractional bits, so xFixed >> 10 is a pixel and a
 * velX of 8192 is 8 px per tick. Facing travels in the sign bit: setActiveFrame and setFrameFlags
 * receive a frame number ORed with 0 or Integer.MIN_VALUE.
 */
public final class Player extends Sprite {

    /**
     * 0 selects the normal state machine in act() and 1 the hanging one. startKick, tryGrab,
     * tryLand and tryWalk put it back to 0, and startJumpBack sets it to 1.
     */
    private static int mode;
    /**
     * Current state code, written by setState and setStateReset and read by act, onTouch,
     * canControl, tryWalk and others. Being static, it is shared with any code that calls
     * getAction().
     */
    protected static int action;
    public static boolean soundOn;
    /**
     * Shown after the "X" in the sliding HUD counter. It is restored from values[5] by loadFrom
     * and cleared on stage 0.
     */
    public static int count;
    private static boolean climbing;
    protected static boolean dashing;
    protected static boolean hurt;
    protected static int hurtTimer;
    /**
     * Set for 120 ticks by tryStopRightA. While set, every left/right, up/down and jump key
     * mapping in both modes is swapped.
     */
    private static boolean reversed;
    /**
     * Set for 120 ticks by tryStopLeft. While set, act() calls consumeAmmo whenever actionTimer2
     * is a multiple of 40. Counting down from 120 that is the values 120, 80, 40 and 0, so four
     * points are lost if nothing interrupts.
     */
    private static boolean leftHeld;
    /**
     * Set by tryStopGuardA. While set, resolveTiles halves this tick's displacement in both axes.
     */
    private static boolean upHeld;
    /**
     * Set by tryStopRightB and cleared by stopCharge when its 120-tick timer runs out.
     */
    public static boolean rightHeld;
    /**
     * blocked, swimming and sliding are cleared by resolveHits whenever no type-21 or type-24
     * actor claims the player. Clearing sliding there also sets turning and runs landOnFloor2.
     */
    protected static boolean blocked;
    protected static boolean swimming;
    protected static boolean sliding;
    /**
     * Set in action 4 only when swimming, and cleared otherwise.
     */
    protected static boolean jumpHeld;
    protected static boolean locked;
    protected static boolean turning;
    /**
     * Upper limit for addAmmo and the number of usable HUD pips. loadData sets it to 5 on stage 0
     * and loadFrom restores it, and slotPositions has room for 8.
     */
    public static int maxSlots = 6;
    public static int bagSize = 8;
    /**
     * Pixel x and y of each 3x7 HUD pip. Pip i is drawn red while i < ammo, and pips at or beyond
     * maxSlots are painted grey.
     */
    private int[][] slotPositions = {{34, 10}, {43, 9}, {52, 8}, {61, 8}, {70, 7}, {79, 7}, {88, 7}, {97, 7}};
    /**
     * Countdown for whichever timed effect the weapon frame shows. The tryStop* methods set it to
     * 120, and the weapon switch at the end of act() decrements it once per tick.
     */
    private int actionTimer2;
    public static int coins;
    public static int ammo;
    /**
     * Set by sideways jumps. While rising it forces horizontal speed to 8 px per tick, and landing
     * clears it.
     */
    private boolean jumpingSideways;
    protected boolean nearEnemy;
    /**
     * y at the start of a jump. Once the player is below it again, or grounded, act() releases the
     * view state if canRemove allows.
     */
    private int jumpStartY;
    /**
     * Actor spawned once by spawnTrail. act() keeps it 20 px ahead of the player's facing side and
     * 30 px above the anchor.
     */
    private Sprite trail;
    /**
     * Type-50 actor spawned in loadData. Its frame encodes the timed effect: 0, 1, 4 and 5 are the
     * four effects, 2 is a short transient, and 3 means none.
     */
    Sprite weapon;
    public static boolean hasKey;
    // Enemies lose half the charge to the player's shots while it is set.
    public static boolean reducedDamage;
    // Charged by the right item; an item used uncharged only starts the timer.
    public boolean charged;
    public int timer;
    private boolean gripping;
    protected boolean pushing;
    private int scanX;
    private int scanY;
    private int gridX;
    private int gridY;
    /**
     * Slots of up to 20 actors picked as candidates by the frame-20 diagonal scan. -1 marks an
     * unused entry, and entries fill in slot order.
     */
    private int[] nearbyIds = new int[20];
    private boolean stuck;
    /**
     * pendingX and pendingY are in pixels. resolveTiles copies them once into prevXFixed and
     * prevYFixed, replacing that tick's displacement.
     */
    private int pendingX;
    private int pendingY;
    private boolean hasPendingMove;
    /**
     * Step of the action-7 sequence. startAimingMode raises it to 3 once frame 9 has finished.
     */
    private int stepIndex;
    /**
     * 4 px per tick horizontally and 12 px per tick upward, used to throw the player back at the
     * start of action 7.
     */
    private int kickSpeed = 4096;
    private int kickAccel = 12288;
    /**
     * 0 while action 12 is still looking for a type-39 actor. Any non-zero value means the target
     * slot is known.
     */
    private int phase;
    private int targetSlot;
    /**
     * onRope and ropeY describe the tile-5 cell 5 px above the anchor. ropeY is that cell's row in
     * screen pixels, so the value changes as the camera scrolls.
     */
    public static boolean onRope;
    public static int ropeY;
    private int hitCount;
    private boolean climbStarted;
    /**
     * Ticks spent while stage.pendingFlag is set. Every 41st tick costs a point and shows a
     * message.
     */
    private int idleTicks;
    /**
     * Slot of the type-21 actor whose collideWith claimed the player in resolveHits, or 0 when
     * none did.
     */
    protected int lastCollided;
    private String hudText;
    /**
     * Paint cache flag for the HUD. Every change to ammo clears it so the next paintExtra redraws,
     * and action 15 clears it every tick.
     */
    private boolean shownOnce;
    /**
     * While false, paintExtra redraws the HUD every frame. The counter slide and the pip blink
     * both hold it false until they finish.
     */
    private boolean blinkAllowed;
    private int blinkPhase = 0;
    public static boolean blinking = false;
    /**
     * Vertical speed given when the player leaves frame 20. Jumps reset it to 0, and tryGrab sets
     * 2048 when sliding.
     */
    private int riseSpeed;
    private int blinkTick = 0;
    /**
     * fadeDelay, offsetY and the three fade flags drive the counter that slides 30 px into view
     * beneath the location name. beginFade starts the slide.
     */
    private int fadeDelay;
    private int offsetY;
    private boolean fadingIn;
    private boolean fadeWaiting;
    private boolean fadingOut;
    private boolean showingX;
    /**
     * Weapon frame saved before the transient frame 2 plays, so the running effect is restored
     * afterwards. Weapon frame 3 resets it to 3.
     */
    public static int savedDir;

    public Player(int id, FrameSet frameData) {
        super(id, frameData);
    }

    @Override
    public final boolean loadData(byte[] data) {
        super.loadData(data);
        if (stage.screen.stageIndex == 0) {
            maxSlots = 5;
            ammo = 5;
            count = 0;
            soundOn = false;
            blinking = false;
            hasKey = false;
        }
        // The idle frame must be set before setState(0), because setState(0) runs landOnFloor2,
        // which reads the tiles under the current position.
        setActiveFrame(0, flipOffset());
        setState(0);
        mode = 0;
        this.weapon = stage.spawnActor(50, -1);
        this.weapon.looping = true;
        this.weapon.setFrameFlags(3);
        stuck = false;
        reversed = false;
        leftHeld = false;
        upHeld = false;
        rightHeld = false;
        shownOnce = false;
        blinkAllowed = true;
        hurt = false;
        blinking = false;
        showingX = false;
        fadingIn = false;
        offsetY = 0;
        return true;
    }

    /**
     * One game tick. The order is: pause exit, end-of-level checks, the leftHeld drain, the mode's
     * state machine with its touch checks and key handling, then a shared tail. The tail counts
     * down the hurt timer, moves the trail and weapon with the player, runs the weapon's effect
     * timer and applies the idle drain while stage.pendingFlag is set.
     */
    @Override
    public final void act() {
        if (stage.isPaused()) {
            return;
        }

        // Falling so far that the top of the bounding box passes the map height ends the level
        // through showEndCard.
        int xPos = this.xFixed >> 10;
        int yPos = this.yFixed >> 10;
        if (yPos + this.boundTop > stage.getCamera().getMapHeight()) {
            stage.screen.showEndCard();
        }

        // Snaps the anchor to its 16-px cell, so x 37 gives 32. Tile 6 in that cell, or in the
        // cell just above, also calls showEndCard.
        int cellCol = (xPos / 16) << 4;
        int cellRow = (yPos / 16) << 4;
        switch (stage.getCamera().getCellTile(cellCol, cellRow)) {
            case 6:
                stage.screen.showEndCard();
            default:
                break;
        }

        switch (stage.getCamera().getCellTile(cellCol, cellRow - 16)) {
            case 6:
                stage.screen.showEndCard();
            default:
                break;
        }

        // The leftHeld drain runs outside stage states 4 and 5 and outside action 7. Its timing
        // depends on actionTimer2 before this tick's decrement in the weapon switch.
        switch (stage.getState()) {
            case 4:
            case 5:
                break;
            default:
                switch (action) {
                    case 7:
                        break;
                    default:
                        if (leftHeld && actionTimer2 % 40 == 0) {
                            consumeAmmo(this.flipBits);
                        }
                        break;
                }
        }

        switch (mode) {
            // Mode 0 covers standing, walking, jumping, attacking, holding and the item bar. Each
            // case moves to the next action through setState or by writing action directly.
            case 0: {
                actionSwitch:
                switch (action) {
                    case 0:
                        // The idle pose alternates between frameData 0 and 11 each time the countdown
                        // expires. Any other frame is forced to 11.
                        if (this.tickCountdown()) {
                            switch (this.frame) {
                                case 0 -> setActiveFrame(11, flipOffset());
                                case 11 -> setActiveFrame(0, flipOffset());
                                default -> setActiveFrame(11, flipOffset());
                            }
                        }
                        break;
                    case 2: {
                        // prevYFixed is this tick's vertical displacement, so a negative value
                        // means moving up. While rising in a sideways jump, velX is forced to 8 px
                        // per tick in the facing direction, or to 0 on frame 20.
                        if (this.jumpingSideways && this.prevYFixed < 0) {
                            if (this.frame == 20) {
                                if (this.flipped) {
                                    this.velX = 0;
                                } else {
                                    this.velX = 0;
                                }
                            } else if (this.flipped) {
                                this.velX = -8192;
                            } else {
                                this.velX = 8192;
                            }
                        }

                        boolean landZone;
                        // `landZone` decides whether the rising or falling frame (3 or 4) should
                        // be reconsidered this tick. While rising, frame 3 qualifies only when the
                        // feet are more than 16 px above `landedTile`, or when grounded.
                        if (this.prevYFixed < 0) {
                            switch (this.frame) {
                                case 3 -> {
                                    if ((this.yFixed >> 10) + this.boundBottom < this.landedTile - 16) {
                                        landZone = true;
                                    } else if (this.grounded) {
                                        landZone = true;
                                    } else {
                                        landZone = false;
                                    }
                                }
                                case 4 -> landZone = swimming;
                                default -> landZone = false;
                            }
                        } else {
                            // When not rising, frames 3 and 4 always qualify, so the landing
                            // checks below run every tick of the fall.
                            switch (this.frame) {
                                case 3, 4 -> landZone = true;
                                default -> landZone = false;
                            }
                        }

                        // Frame 3 changes to the taller frame 4 while rising and shifts y by
                        // groundOffset so the feet stay put. A grounded frame 3 lands back at
                        // idle. Frame 4 changes back to frame 3 when moving down.
                        if (landZone) {
                            switch (this.frame) {
                                case 3 -> {
                                    if (this.prevYFixed < 0 && !swimming) {
                                        this.setActiveFrame(4, this.flipOffset());
                                        this.yFixed -= this.groundOffset();
                                        clearFlags();
                                    } else if (this.grounded) {
                                        this.setActiveFrame(0, this.flipOffset());
                                        this.setState(0);
                                        this.jumpingSideways = false;
                                    }
                                }
                                case 4 -> {
                                    if (this.prevYFixed > 0) {
                                        this.yFixed += this.groundOffset();
                                        this.setActiveFrame(3, this.flipOffset());
                                        // pushing is true only while this resolveHits call runs,
                                        // so type-21 and type-24 actors can tell this check apart
                                        // from the others.
                                        this.pushing = true;
                                        this.resolveHits();
                                        this.pushing = false;
                                    } else if (this.grounded) {
                                        this.setActiveFrame(0, this.flipOffset());
                                        this.setState(0);
                                        this.jumpingSideways = false;
                                    }
                                }
                                default -> {
                                }
                            }
                        }

                        // Frame 20 is left when its animation has ended and the player is moving
                        // down or not moving vertically. Gravity is restored to 10 px and a
                        // downward speed of 5 px per tick starts the fall.
                        if (this.frame == 20) {
                            if (this.frameEnded && this.prevYFixed > 0) {
                                this.gravity = 10240;
                                this.velY = 5120;
                            }
                            if (this.frameEnded && this.prevYFixed == 0) {
                                this.gravity = 10240;
                                this.velY = 5120;
                            }

                            // Only frame steps 1 and 3 cast the diagonal, so it fires twice per
                            // cycle of the frame.
                            if (this.frameTick != 1 && this.frameTick != 3) {
                                break;
                            }

                            // walk a diagonal line from the hand until a solid tile or the screen edge
                            if (this.frame == 20) {
                                TileView camera2 = this.stage.getCamera();
                                int cellW = this.stage.getCamera().cellWidth;
                                int cellH = this.stage.getCamera().cellHeight;
                                // The limits are the visible screen in map pixels: 240 px wide
                                // from the camera x and 320 px tall from the camera y. cellMinX is
                                // the left edge.
                                int cellMinX = this.stage.getViewState().cameraX >> 10;
                                int cellMaxX = (this.stage.getViewState().cameraX >> 10) + 240;
                                int cellMaxY = (this.stage.getViewState().cameraY >> 10) + 320;
                                // The scan origin is 22 px in front of and 33 px above the anchor.
                                // When flipped, the origin is on the left.
                                this.scanX = this.flipped ? (this.xFixed >> 10) - 22 : (this.xFixed >> 10) + 22;
                                this.scanY = (this.yFixed >> 10) - 33;
                                // Snaps the origin to its cell. For example, scanX 122 with 16-px
                                // cells gives gridX 112.
                                this.gridX = (this.scanX / cellW) * cellW;
                                this.gridY = (this.scanY / cellH) * cellH;

                                // Each round moves one cell forward and one cell down. It stops at
                                // the first solid tile, at the left or right screen edge
                                // (clamped), or at the bottom edge. gridY ends as the lowest row
                                // the diagonal reaches.
                                while (true) {
                                    if (this.isSolidTile(camera2.getCellTile(this.gridX, this.gridY))) {
                                        break;
                                    }
                                    if (this.flipped) {
                                        this.gridX -= cellW;
                                        if (this.gridX <= cellMinX) {
                                            this.gridX = cellMinX;
                                            break;
                                        }
                                    } else {
                                        this.gridX += cellW;
                                        if (this.gridX >= cellMaxX) {
                                            this.gridX = cellMaxX;
                                            break;
                                        }
                                    }
                                    this.gridY += cellH;
                                    if (this.gridY < cellMaxY) continue;
                                    this.gridY = cellMaxY;
                                    break;
                                }
                            }

                            // gx and gy restart at the unsnapped origin, so the fine 5-px walk
                            // below follows the same diagonal at a finer step.
                            int gx = this.scanX;
                            int gy = this.scanY;

                            for (int i = 0; i < this.nearbyIds.length; i++) {
                                this.nearbyIds[i] = -1;
                            }

                            // Slots 1 to firstSlot+19 are examined. Slot 0 is skipped here and in
                            // every other actor loop of this class.
                            int totalSlots = this.stage.firstSlot + 20;
                            for (int i = 1; i < totalSlots; i++) {
                                Sprite s;
                                if ((s = this.stage.getActor(i)) != null
                                        && (this.isSolidType(s.type) || this.canInteract(s, 0))) {
                                    int ax = s.xFixed >> 10;
                                    int ay = s.yFixed >> 10;
                                    // A candidate must lie ahead of scanX in the facing direction
                                    // and below scanY. Only the first 20 such actors, by slot
                                    // order, are kept.
                                    if ((!this.flipped || ax < this.scanX)
                                            && (this.flipped || ax > this.scanX)
                                            && ay > this.scanY) {
                                        for (int j = 0; j < this.nearbyIds.length; j++) {
                                            if (this.nearbyIds[j] < 0) {
                                                this.nearbyIds[j] = i;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // With no candidate the fine walk is skipped and the tick continues
                            // after the action switch.
                            if (this.nearbyIds[0] < 0) {
                                break;
                            }

                            // Walks a 5x5 box down the diagonal: 5 px forward for each 5 px down,
                            // until gy passes gridY. From origin y 67 with gridY 131 that is 13
                            // boxes, y 67 to 127. The first overlapping candidate gets
                            // pendingUpdate and the whole action switch is left.
                            for (; gy <= this.gridY; gy += 5) {
                                int checkX1, checkX2;
                                if (this.flipped) {
                                    checkX1 = gx - 5;
                                    checkX2 = gx;
                                } else {
                                    checkX1 = gx;
                                    checkX2 = gx + 5;
                                }
                                int checkY1 = gy;
                                int checkY2 = gy + 5;

                                for (int i = 0; i < this.nearbyIds.length && this.nearbyIds[i] >= 0; i++) {
                                    if (this.stage.getActor(this.nearbyIds[i]).overlaps(checkX1, checkY1, checkX2, checkY2)) {
                                        // A type-12 actor stops the walk whether or not it is
                                        // marked. It only gets pendingUpdate when bit 0x40000000
                                        // of its flipBits is clear.
                                        if (this.stage.getActor(this.nearbyIds[i]).type == 12) {
                                            if ((this.stage.getActor(this.nearbyIds[i]).flipBits & 0x40000000) == 0) {
                                                this.stage.getActor(this.nearbyIds[i]).pendingUpdate = true;
                                            }
                                            break actionSwitch;
                                        }
                                        this.stage.getActor(this.nearbyIds[i]).pendingUpdate = true;
                                        break actionSwitch;
                                    }
                                }

                                if (this.flipped) {
                                    gx -= 5;
                                } else {
                                    gx += 5;
                                }
                            }
                        }
                        break;
                    }
                    // Action 3 is a swing that missed everything in handleAction. It returns to
                    // idle when the frame ends, and targetNearest may still mark the closest
                    // target on steps 1 and 3.
                    case 3:
                        if (this.frameEnded) {
                            this.setActiveFrame(0, this.flipOffset());
                            this.setState(0);
                        }
                        this.targetNearest();
                        break;
                    // Action 4 comes from tryRoll. In the air and not swimming it becomes the
                    // action-5 slam on frame 7. Otherwise it becomes a jump on frame 4, and a
                    // non-swimming player is also moved 48 px down.
                    case 4:
                        if (!this.grounded && !swimming) {
                            this.setState(5);
                            this.setActiveFrame(7, this.flipOffset());
                            break;
                        }
                        this.setState(2);
                        this.setActiveFrame(4, this.flipOffset());
                        clearFlags();
                        if (swimming) {
                            jumpHeld = true;
                            break;
                        }
                        jumpHeld = false;
                        this.yFixed += 49152;
                        break;
                    case 5:
                        // On step 2 of the slam, pushBlock is called on every cell across ±8 px of
                        // the position after this tick's move, 2 px below the feet. At x 100 with
                        // 16-px cells that is cells 80 and 96. An effect of frame 0 is then
                        // spawned.
                        if (this.frameTick == 2) {
                            TileView camera2 = this.stage.getCamera();
                            int cellW = this.stage.getCamera().cellWidth;
                            int cellH = this.stage.getCamera().cellHeight;
                            int cellX1 = ((this.xFixed + this.prevXFixed >> 10) - 8) / cellW * cellW;
                            int cellX2 = ((this.xFixed + this.prevXFixed >> 10) + 8) / cellW * cellW;
                            int cellYPos = ((this.yFixed >> 10) + this.boundBottom + 2) / cellH * cellH;

                            for (int cx = cellX1; cx <= cellX2; cx += cellW) {
                                camera2.pushBlock(cx, cellYPos);
                            }

                            this.spawnEffect(0);
                        }
                        if (this.frameEnded) {
                            this.setActiveFrame(0, this.flipOffset());
                            this.setState(0);
                        }
                        break;
                    // Action 6 is a recoil. setActiveFrame(2) gave it 4 ticks. It then stops in
                    // action 10 with a 10-tick countdown and 10 ticks of hurt. If the item bar
                    // title is up, it goes to action 19 instead.
                    case 6:
                        if (this.tickCountdown()) {
                            this.velX = 0;
                            this.setActiveFrame(0, this.flipOffset());
                            this.setState(10);
                            this.setCountdown(10);
                            hurtTimer = 10;
                            hurt = true;
                            if (this.stage.itemBar.showTitle) {
                                this.setState(19);
                            }
                        }
                        break;
                    case 7:
                        switch (this.stepIndex) {
                            // The action-7 steps are: 0 throws the player back and up on frame 2;
                            // 1 waits 3 ticks and switches to frame 9. Step 2 has no case and
                            // waits for startAimingMode to raise it to 3. Step 3 only advances.
                            // Step 4 stops all motion and sets a 2-tick countdown. Step 5 calls
                            // showEndCard when that countdown expires.
                            case 0:
                                if (this.flipped) {
                                    this.velX = this.kickSpeed;
                                } else {
                                    this.velX = -this.kickSpeed;
                                }
                                this.velY = -this.kickAccel;
                                this.setFrameFlags(2 | this.flipBits);
                                ++this.stepIndex;
                                this.setCountdown(3);
                                break;
                            case 1:
                                if (this.tickCountdown()) {
                                    this.setFrameFlags(9 | this.flipBits);
                                    ++this.stepIndex;
                                }
                                break;
                            case 3:
                                this.setCountdown(5);
                                ++this.stepIndex;
                                break;
                            case 4:
                                this.velX = 0;
                                this.velY = 0;
                                this.setCountdown(2);
                                ++this.stepIndex;
                                break;
                            case 5:
                                if (this.tickCountdown()) {
                                    this.stage.screen.showEndCard();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // Action 8 is a strike, on frame 6 against actors or frame 19 against item
                    // tiles.
                    case 8:
                        switch (this.frame) {
                            case 6: {
                                // On steps 1 and 3, every visible qualifying actor touching hit
                                // box 1 gets pendingAction. A type-19 actor is marked only on step
                                // 1, so it takes one mark per cycle.
                                if (this.frameTick != 1 && this.frameTick != 3) {
                                    break;
                                }
                                int totalVisible = this.stage.getActiveCount();
                                int[] visibleIds = this.stage.getVisibleIds();
                                for (int i = 0; i < totalVisible; ++i) {
                                    Sprite target = this.stage.getActor(visibleIds[i]);
                                    if ((this.isSolidType(target.type) || this.canInteract(target, 0))
                                            && this.collidesWith(target, 1)) {
                                        if (target.type != 19) {
                                            target.pendingAction = true;
                                        } else if (this.frameTick == 1) {
                                            target.pendingAction = true;
                                        }
                                    }
                                }
                                break;
                            }
                            // On step 3 of frame 19, the tile scan collects items, a frame-1
                            // effect is spawned, and the player lunges 16 px per tick forward
                            // unless swimming.
                            case 19:
                                if (this.frameTick == 3) {
                                    this.scanTiles();
                                    this.spawnEffect(1);
                                    if (!swimming) {
                                        if (this.flipped) {
                                            this.velX = -16384;
                                        } else {
                                            this.velX = 16384;
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        // resolveHits runs before the return to idle so a platform or carrier can
                        // still claim the player at the end of the strike.
                        if (this.frameEnded) {
                            this.resolveHits();
                            this.setActiveFrame(0, this.flipOffset());
                            this.setState(0);
                        }
                        break;
                    case 9:
                        if (this.frameEnded) {
                            this.setActiveFrame(0, this.flipOffset());
                            this.setState(0);
                        }
                        break;
                    // Action 10 waits for its countdown. Frame 0 returns to idle, and frame 13,
                    // set by action 38, returns to the action-15 hold.
                    case 10:
                        if (this.tickCountdown()) {
                            switch (this.frame) {
                                case 0:
                                    this.setActiveFrame(0, this.flipOffset());
                                    this.setState(0);
                                    break;
                                case 13:
                                    this.setFrameFlags(13 | this.flipBits);
                                    this.setState(15);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    // Action 12 runs in two phases. Phase 0 takes the slot of the first visible
                    // type-39 actor. After that, key code 16 starts action 13.
                    case 12:
                        switch (this.phase) {
                            case 0: {
                                int visibleCount = this.stage.getActiveCount();
                                int[] vis = this.stage.getVisibleIds();
                                for (int i = 0; i < visibleCount; ++i) {
                                    Sprite va = this.stage.getActor(vis[i]);
                                    switch (va.type) {
                                        case 39 -> {
                                            this.targetSlot = va.slot;
                                            ++this.phase;
                                            break actionSwitch;
                                        }
                                        default -> {
                                        }
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        if (this.phase != 0) {
                            GameEngine input = this.stage.getViewState();
                            switch (input.getKeyState()) {
                                case 16 -> {
                                    // The actor in targetSlot is cast to Hero. Its swing point is
                                    // placed 25 px in front of the player and 23 px above the
                                    // anchor.
                                    Hero hero = (Hero) this.stage.getActor(this.targetSlot);
                                    if (this.flipped) {
                                        hero.setSwingX(this.xFixed - 25600);
                                    } else {
                                        hero.setSwingX(this.xFixed + 25600);
                                    }
                                    hero.setSwingY(this.yFixed - 23552);
                                    action = 13;
                                    this.setFrameFlags(8 | this.flipBits);
                                    ++this.frameTick;
                                    input.clearKeyState();
                                }
                                default -> {
                                }
                            }
                        }
                        break;
                    // Every tick of action 13 calls startThrow on the target. When frame 8 ends
                    // the player moves to action 14 on frame 22.
                    case 13: {
                        Hero hero = (Hero) stage.getActor(this.targetSlot);
                        hero.startThrow();
                        if (this.frameEnded) {
                            action = 14;
                            this.setFrameFlags(22 | this.flipBits);
                        }
                        break;
                    }
                    // Action 14 waits until the target's extraState reaches 3, then enters the
                    // action-15 hold on frame 13.
                    case 14: {
                        Hero hero2 = (Hero) stage.getActor(this.targetSlot);
                        if (hero2.extraState == 3) {
                            action = 15;
                            this.setFrameFlags(13 | this.flipBits);
                            this.shownOnce = false;
                        }
                        break;
                    }
                    case 15:
                        switch (this.stage.getState()) {
                            case 4:
                            case 5:
                                break;
                            default:
                                // Key handling here runs only while ammo remains.
                                // `input.clearKeyState()` runs after any key, recognised or not.
                                if (ammo > 0) {
                                    // Key codes 1 and 2 pass a direction to addSwing. Code 16
                                    // looks for something to hit. Codes 256 and 1024 release the
                                    // target with dieWithEffect and jump away to the left or
                                    // right.
                                    Hero hero3 = (Hero) this.stage.getActor(this.targetSlot);
                                    GameEngine input = this.stage.getViewState();
                                    switch (input.getKeyState()) {
                                        case 1 -> hero3.addSwing(6, 1);
                                        case 2 -> hero3.addSwing(6, 2);
                                        // The search stops at the first match, in slot order. A
                                        // type-16 Claw whose chain touches the box gives a
                                        // frame-18 strike (action 8). Any other overlapping actor
                                        // gives action 36. Reaching the end with no match gives
                                        // action 35 on frame 17, which keeps calling
                                        // targetNearest.
                                        case 16 -> {
                                            int total = this.stage.firstSlot + 20;
                                            int i = 1;
                                            while (true) {
                                                if (i >= total) {
                                                    action = 35;
                                                    this.setFrameFlags(17 | this.flipBits);
                                                    break;
                                                }
                                                Sprite sprite;
                                                if ((sprite = this.stage.getActor(i)) != null
                                                        && (this.isSolidType(sprite.type) || this.canInteract(sprite, 0))) {
                                                    if (sprite.type == 16 && ((Claw) sprite).hitsChain(this.boundLeft, this.boundTop, this.boundRight, this.boundBottom)) {
                                                        this.setActiveFrame(18, this.flipOffset());
                                                        this.setState(8);
                                                        break;
                                                    }
                                                    if (sprite.overlaps(this.boundLeft, this.boundTop, this.boundRight, this.boundBottom)) {
                                                        action = 36;
                                                        this.setFrameFlags(18 | this.flipBits);
                                                        break;
                                                    }
                                                }
                                                i++;
                                            }
                                        }
                                        case 256 -> {
                                            this.stage.getActor(this.targetSlot).dieWithEffect();
                                            this.setState(2);
                                            this.setActiveFrame(3, Integer.MIN_VALUE);
                                            this.velX = -10240;
                                            this.velY = -6144;
                                            // Sets up the same first move as tryJumpLeft: 20 px
                                            // left and 32 px up on the first resolveTiles.
                                            // Horizontal speed here is 10 px per tick instead of
                                            // 6, and riseSpeed is cleared.
                                            this.setPendingTarget(-20, -32);
                                            this.riseSpeed = 0;
                                            this.jumpingSideways = true;
                                            this.jumpStartY = this.yFixed;
                                            this.stage.getViewState().fire();
                                        }
                                        case 1024 -> {
                                            this.stage.getActor(this.targetSlot).dieWithEffect();
                                            this.setState(2);
                                            this.setActiveFrame(3, 0);
                                            this.velX = 10240;
                                            this.velY = -6144;
                                            this.setPendingTarget(20, -32);
                                            this.riseSpeed = 0;
                                            this.jumpingSideways = true;
                                            this.jumpStartY = this.yFixed;
                                            this.stage.getViewState().fire();
                                        }
                                        default -> {
                                        }
                                    }
                                    input.clearKeyState();
                                }
                                break;
                        }
                        // Clearing shownOnce on every tick of the hold makes paintExtra redraw the
                        // HUD each frame.
                        this.shownOnce = false;
                        break;
                    // Action 19 is the open item bar. Keys are read only while itemBar.getOffset()
                    // returns 0. Code 8192 closes the bar without using an item.
                    case 19:
                        if (this.stage.itemBar.getOffset() == 0) {
                            GameEngine input = this.stage.getViewState();
                            switch (input.getKeyState()) {
                                case 1 -> this.stage.getMapView().handleMove("left", null);
                                case 2 -> this.stage.getMapView().handleMove(null, "right");
                                case 16 -> {
                                    this.stage.getMapView().useItem();
                                    // useItem may itself start actions 9, 12 or 20, for example
                                    // through startAiming or startSlide. Those are kept, and any
                                    // other action drops to idle.
                                    if (action != 9 && action != 12 && action != 20) {
                                        this.setActiveFrame(0, this.flipOffset());
                                        this.setState(0);
                                    }
                                    this.stage.itemBar.hide();
                                    input.clearKeyState();
                                    this.stage.itemBar.showTitle = false;
                                }
                                case 8192 -> {
                                    this.setActiveFrame(0, this.flipOffset());
                                    this.setState(0);
                                    this.stage.itemBar.hide();
                                    input.clearKeyState();
                                    this.stage.itemBar.showTitle = false;
                                }
                                default -> {
                                }
                            }
                        }
                        break;
                    case 20:
                        if (this.frameTick == 0) {
                            // On step 0 a type-54 actor is placed at the top of the bounding box.
                            // It moves 20 px per tick in the facing direction and 5 px per tick
                            // down.
                            Sprite shot = this.stage.spawnActor(54, -1);
                            shot.place(0, this.xFixed >> 10, (this.yFixed >> 10) + this.boundTop);
                            if (this.flipped) {
                                shot.velX = -20480;
                            } else {
                                shot.velX = 20480;
                            }
                            shot.velY = 5120;
                        }
                        if (this.frameEnded) {
                            this.setActiveFrame(0, this.flipOffset());
                            this.setState(0);
                        }
                        break;
                    case 21:
                        if (this.frameEnded) {
                            this.setActiveFrame(0, this.flipOffset());
                            this.setState(0);
                        }
                        break;
                    case 35:
                        if (this.frameEnded) {
                            action = 15;
                            this.setFrameFlags(13 | this.flipBits);
                        }
                        this.targetNearest();
                        break;
                    case 36:
                        if (this.frameEnded) {
                            action = 15;
                            this.setFrameFlags(13 | this.flipBits);
                        }
                        break;
                    // Action 38 is a hit taken during the hold. After the 3 ticks of frame 15 it
                    // moves to action 10 on frame 13 with 10 ticks of hurt. Action 10 then returns
                    // it to action 15.
                    case 38:
                        if (this.tickCountdown()) {
                            this.setFrameFlags(13 | this.flipBits);
                            this.setState(10);
                            this.setCountdown(10);
                            hurtTimer = 10;
                            hurt = true;
                        }
                        break;
                    default:
                        break;
                }

                // getVisibleActors writes the number of actors it returned into visibleCount[0].
                int[] visibleCount = {0};
                // `onSlope` is recomputed every tick. It means the lever (type 55) is in reach of
                // frame 23's hit box.
                this.onSlope = false;
                Sprite[] list = this.stage.getVisibleActors(visibleCount);

                for (int i = 0; i < visibleCount[0]; ++i) {
                    if (list[i] != null) {
                        Sprite member = list[i];
                        switch (member.type) {
                            case 55 -> {
                                Sprite lever = (Hero) member;
                                int top;
                                int bottom;
                                int leftX;
                                int rightX;
                                if (this.flipped) {
                                    // Frame 23's hit box is mirrored when flipped. With clipLeft 4
                                    // and clipRight 20 at x 100, it spans 104 to 120 facing right
                                    // and 80 to 96 facing left.
                                    top = (this.yFixed >> 10) + this.frameData.clipTop[23];
                                    bottom = (this.yFixed >> 10) + this.frameData.clipBottom[23];
                                    leftX = (this.xFixed >> 10) - this.frameData.clipRight[23];
                                    rightX = (this.xFixed >> 10) - this.frameData.clipLeft[23];
                                } else {
                                    top = (this.yFixed >> 10) + this.frameData.clipTop[23];
                                    bottom = (this.yFixed >> 10) + this.frameData.clipBottom[23];
                                    leftX = (this.xFixed >> 10) + this.frameData.clipLeft[23];
                                    rightX = (this.xFixed >> 10) + this.frameData.clipRight[23];
                                }

                                if (lever.overlaps(leftX, top, rightX, bottom)) {
                                    if (this.frame == 23) {
                                        // The lever is thrown on frame step 2 of frame 23. This
                                        // also clears `onSlope`, so fire does not retrigger it.
                                        if (this.frameTick == 2) {
                                            lever.extraState = 1;
                                            lever.setFrameFlags(1);
                                            this.onSlope = false;
                                        }
                                    } else {
                                        this.onSlope = true;
                                    }
                                }
                            }
                            default -> {
                            }
                        }
                    }
                }

                // stuck is set when any type-29 actor touches box 0, and that actor is switched to
                // frame 1. The next key code 16 then changes scene in handleAction.
                this.stuck = false;
                int total = this.stage.firstSlot + 20;

                for (int i = 1; i < total; ++i) {
                    if (this.stage.getActor(i) != null
                            && this.stage.getActor(i).type == 29
                            && this.collidesWith(this.stage.getActor(i), 0)) {
                        if (this.stage.getActor(i).frame != 1) {
                            this.stage.getActor(i).setFrameFlags(1);
                        }
                        if (!this.stuck) {
                            this.stuck = true;
                        }
                    }
                }

                // Touch damage is checked against actors in slots 1 onward, whichever of the two
                // boxes collides. It is skipped while hurt and during action 7.
                if (!hurt && action != 7) {
                    int touchTotal = this.stage.firstSlot + 20;

                    for (int i = 1; i < touchTotal; ++i) {
                        Sprite other;
                        if ((other = this.stage.getActor(i)) != null
                                && (this.isSolidType(other.type) || this.canInteract(other, 1))
                                && (this.collidesWith(other, 0) || other.collidesWith(this, 1))) {
                            switch (other.type) {
                                // A type-8 actor only hurts on its frame step 5, and a type-35
                                // actor only on frameData 5 to 8.
                                case 8 -> {
                                    if (other.frameTick == 5) {
                                        this.onTouch(other);
                                    }
                                }
                                case 35 -> {
                                    if (other.frame == 5 || other.frame == 6 || other.frame == 7 || other.frame == 8) {
                                        this.onTouch(other);
                                    }
                                }
                                default -> this.onTouch(other);
                            }
                        }
                    }
                }

                total = this.stage.firstSlot + 20;
                int index = 1;

                // Sets `nearEnemy` when a type-22 actor of an eligible transform overlaps actor 0 and
                // lies within 10 px horizontally. Kinds 6, 9, 13 and 16 are excluded.
                while (true) {
                    if (index >= total) {
                        this.nearEnemy = false;
                        break;
                    }

                    nearCheck:
                    {
                        if (this.stage.getActor(index) != null
                                && this.stage.getActor(index).type == 22
                                && this.stage.getActor(index).transform != 9) {
                            SkillPlayer player = (SkillPlayer) this.stage.getActor(index);
                            // Kinds 13 and 16 are always skipped. Kind 14 passes with any
                            // transform that reached this point, including 6. Every other kind is
                            // skipped when its transform is 6.
                            switch (player.getKind()) {
                                case 13:
                                case 16:
                                    break nearCheck;
                                case 14:
                                    if (this.stage.getActor(index).transform == 9) {
                                        break nearCheck;
                                    }
                                    break;
                                default:
                                    if (this.stage.getActor(index).transform != 6 && this.stage.getActor(index).transform != 9) {
                                        break;
                                    }
                                    break nearCheck;
                            }
                            // Unlike the other actor checks, the candidate is tested against the
                            // actor in slot 0. Its x must also be within 10 px (10240 fixed) of
                            // the player's.
                            if (player.collidesWith(this.stage.getActor(0), 0)
                                    && Math.abs(player.xFixed - this.xFixed) < 10240) {
                                this.nearEnemy = true;
                                break;
                            }
                        }
                    }
                    ++index;
                }

                if ((this.yFixed > this.jumpStartY || this.grounded) && this.stage.getViewState().canRemove()) {
                    this.stage.getViewState().release();
                }

                // canControl runs every tick in mode 0. It can advance the action-25 countdown and
                // drop a frame-20 hang when the stage state is 4 to 8.
                if (this.canControl()) {
                    // A stage-wide freeze stops horizontal motion. The player drops to a pose
                    // keeping only the facing bit taken from `transform`.
                    if (this.stage.isPaused()) {
                        if (this.velX != 0) {
                            this.velX = 0;
                            if (this.frame != 0) {
                                this.setFrameFlags(this.transform & 0x80000000);
                            }
                        }
                    } else if (action != 19) {
                        // Key codes are read once. Handlers that consume a key call clearKeyState,
                        // and the codes left uncleared here (1, 2, 128 and unmatched codes) stay
                        // in place.
                        GameEngine input = this.stage.getViewState();
                        int keys = input.getKeyState();
                        // While stage.pendingFlag is set, the only key that works is code 8192,
                        // which opens the item bar without the grounded check used later.
                        if (this.stage.pendingFlag) {
                            switch (keys) {
                                case 8192 -> {
                                    this.setState(19);
                                    this.stage.itemBar.showTitle = true;
                                    this.stage.itemBar.show();
                                    this.stage.itemBar.resetCooldown(20);
                                    input.clearKeyState();
                                }
                                default -> {
                                }
                            }
                        } else {
                            keyHandling:
                            switch (keys) {
                                // Code 16 works in any screen state. After handleAction, a player
                                // hanging on frame 20 who is falling and at or below 16 px above
                                // landedTile drops back to frame 3. For example, landedTile 200
                                // gives a limit of y 184.
                                case 16:
                                    this.handleAction();
                                    input.clearKeyState();
                                    if (action == 2
                                            && this.frame == 20
                                            && this.prevYFixed > 0
                                            && this.yFixed >= this.landedTile - 16 << 10) {
                                        this.gravity = 10240;
                                        this.velY = this.riseSpeed;
                                        int offset = this.ceilingOffset();
                                        // & binds tighter than |, so only the facing bit of
                                        // flipBits is kept alongside frame 3.
                                        this.setFrameFlags(3 | 0x80000000 & this.flipBits);
                                        this.yFixed += offset;
                                    }
                                    break;
                                default:
                                    // Without code 16, a jump on frame 20 that is moving down, or
                                    // any grounded jump, drops back to frame 3 with riseSpeed as
                                    // its vertical speed. ceilingOffset keeps the head out of the
                                    // tiles above.
                                    if (action == 2 && (this.frame == 20 && this.prevYFixed > 0 || this.grounded)) {
                                        this.gravity = 10240;
                                        this.velY = this.riseSpeed;
                                        int offset = this.ceilingOffset();
                                        this.setFrameFlags(3 | 0x80000000 & this.flipBits);
                                        this.yFixed += offset;
                                    }

                                    // Movement keys work only in screen state 5 and not during a
                                    // jump (action 2). Every branch except code 128 leaves the key
                                    // switch through keyHandling.
                                    if (this.stage.screen.screenState == 5) {
                                        if (action == 2
                                                && this.frame == 20
                                                && this.prevYFixed > 0
                                                && this.yFixed >= this.landedTile - 16 << 10) {
                                            this.gravity = 10240;
                                            this.velY = this.riseSpeed;
                                            int offset = this.ceilingOffset();
                                            this.setFrameFlags(3 | 0x80000000 & this.flipBits);
                                            this.yFixed += offset;
                                        }

                                        if (action != 2) {
                                            switch (keys) {
                                                // The first press of a direction turns the player,
                                                // and a second press walks. reversed swaps left and
                                                // right.
                                                case 1:
                                                    if (reversed) {
                                                        this.tryRight();
                                                    } else {
                                                        this.tryLeft();
                                                    }
                                                    break keyHandling;
                                                case 2:
                                                    if (reversed) {
                                                        this.tryLeft();
                                                    } else {
                                                        this.tryRight();
                                                    }
                                                    break keyHandling;
                                                case 4:
                                                    if (reversed) {
                                                        this.tryRoll();
                                                    } else {
                                                        this.tryAttackLeft();
                                                    }
                                                    input.clearKeyState();
                                                    break keyHandling;
                                                case 8:
                                                    if (reversed) {
                                                        this.tryAttackLeft();
                                                    } else {
                                                        this.tryRoll();
                                                    }
                                                    input.clearKeyState();
                                                    break keyHandling;
                                                case 16:
                                                    this.handleAction();
                                                    input.clearKeyState();
                                                    break keyHandling;
                                                case 128: {
                                                    // look for a free slot holding a restorative
                                                    ItemBar bar = this.stage.itemBar;
                                                    int slotIndex = -1;
                                                    // Looks for the first item-bar slot whose transform field
                                                    // is 0 and treats it as the restorative. When there
                                                    // is none, a message is shown.
                                                    for (int i = 0; i < bar.slots.length; ++i) {
                                                        // The slot index found is passed on to consumeAt and
                                                        // compared with ItemBar.selectedIndex.
                                                        if (bar.slots[i][0] == 0) {
                                                            slotIndex = i;
                                                            break;
                                                        }
                                                    }

                                                    switch (slotIndex) {
                                                        case -1:
                                                            this.stage.showText("没有携带恢复剂");
                                                            break;
                                                        default:
                                                            // addAmmo fails when ammo already equals maxSlots.
                                                            // In that case a text message is shown and nothing
                                                            // is consumed.
                                                            if (this.addAmmo()) {
                                                                // The current weapon frame is saved so the transient
                                                                // frame 2 can hand the running timed effect back
                                                                // when it ends.
                                                                savedDir = this.weapon.frame;
                                                                this.weapon.setFrameFlags(2);
                                                                this.stage.itemBar.consumeAt(slotIndex);
                                                                if (this.stage.itemBar.slots[slotIndex][0] == 0) {
                                                                    // While the slot still holds type 0, items keep
                                                                    // being used until slots[slotIndex][1] reaches 0,
                                                                    // addAmmo fails, or the slot changes. For example,
                                                                    // ammo 3 of 6 with plenty left uses three items and
                                                                    // stops when ammo reaches 6.
                                                                    for (int left = this.stage.itemBar.slots[slotIndex][1];
                                                                         left > 0 && this.addAmmo();
                                                                         left = this.stage.itemBar.slots[slotIndex][1]) {
                                                                        this.stage.itemBar.consumeAt(slotIndex);
                                                                        if (this.stage.itemBar.slots[slotIndex][0] != 0) {
                                                                            break;
                                                                        }
                                                                    }
                                                                    break;
                                                                }
                                                                // When one use changes the slot's type, the
                                                                // selection index is shifted down by one if it lay
                                                                // after that slot.
                                                                if (slotIndex < ItemBar.selectedIndex) {
                                                                    ItemBar.selectedIndex--;
                                                                }
                                                                break;
                                                            }
                                                            this.stage.showText("健康状态无需使用");
                                                            break;
                                                    }
                                                    input.clearKeyState();
                                                    break;
                                                }
                                                // Only the left jump on code 256 resets hitCount.
                                                // handleAction raises it each time it hangs on frame
                                                // 20.
                                                case 256:
                                                    this.hitCount = 0;
                                                    if (reversed) {
                                                        this.tryJumpRight();
                                                    } else {
                                                        this.tryJumpLeft();
                                                    }
                                                    input.clearKeyState();
                                                    break keyHandling;
                                                case 1024:
                                                    if (reversed) {
                                                        this.tryJumpLeft();
                                                    } else {
                                                        this.tryJumpRight();
                                                    }
                                                    input.clearKeyState();
                                                    break keyHandling;
                                                // Code 8192 opens the item bar only while standing
                                                // grounded on idle frame 0. The key is cleared
                                                // either way.
                                                case 8192:
                                                    if (this.grounded && this.frame == 0) {
                                                        this.tryStop();
                                                        this.setState(19);
                                                        this.stage.itemBar.showTitle = true;
                                                        this.stage.itemBar.show();
                                                        this.stage.itemBar.resetCooldown(20);
                                                    }
                                                    input.clearKeyState();
                                                    break keyHandling;
                                                // Code 32768 is cleared here and has no effect.
                                                case 32768:
                                                    input.clearKeyState();
                                                    break keyHandling;
                                                default:
                                                    break;
                                            }

                                            // This switch is reached after code 128 and after any
                                            // unmatched code, including no key. A walk (action 1)
                                            // then stops, so walking lasts only while a direction
                                            // key is reported.
                                            switch (action) {
                                                case 1 -> {
                                                    this.setState(0);
                                                    this.setActiveFrame(0, this.flipOffset());
                                                }
                                                default -> {
                                                }
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                }

                TileView camera = this.stage.getCamera();
                int cellH = this.stage.getCamera().cellHeight;
                // ropeRow is the 16-px-aligned row 5 px above the anchor. For example, y 85 with
                // 16-px cells gives row 80.
                int ropeRow = ((this.yFixed >> 10) - 5) / cellH * cellH;
                if (camera.getCellTile(this.xFixed >> 10, ropeRow) == 5) {
                    // Screen row = map row minus the camera's y in pixels, so a row 80 px down the
                    // map with the camera at 48 gives ropeY 32.
                    int screenRow = ropeRow - (this.stage.getViewState().cameraY >> 10);
                    if (ropeY != screenRow) {
                        ropeY = screenRow;
                    }
                    if (!onRope) {
                        onRope = true;
                    }
                } else if (onRope) {
                    onRope = false;
                }
                break;
            }
            // Mode 1 is the hanging pose on frame 12 (isKickPose). Its actions are 25 (waiting),
            // 26 (moving), 27 (a missed reach), 28 (a grab or strike), 29 (recoil) and 30 (hurt).
            case 1: {
                switch (action) {
                    // After the frame-17 miss ends, the player returns to pose 25. targetNearest
                    // can still mark the closest target, on steps 1 and 3 only.
                    case 27:
                        if (this.frameEnded) {
                            this.setStateReset(25);
                            this.setStateTimed(12, this.flipOffset());
                            this.targetNearest();
                        }
                        break;
                    // Without a grip, frame 18's step 2 collects items from the tile scan. Steps 1
                    // and 3 mark actors with pendingAction, and type 19 only on step 1, as in the
                    // mode-0 strike.
                    case 28:
                        if (!this.gripping && this.frame == 18 && this.frameTick == 2) {
                            this.scanTiles();
                            this.spawnEffect(1);
                        }
                        if (this.frameTick == 1 || this.frameTick == 3) {
                            int totalVisible = this.stage.getActiveCount();
                            int[] visibleIds = this.stage.getVisibleIds();
                            for (int i = 0; i < totalVisible; ++i) {
                                Sprite target = this.stage.getActor(visibleIds[i]);
                                if ((this.isSolidType(target.type) || this.canInteract(target, 0))
                                        && this.collidesWith(target, 1)) {
                                    if (target.type != 19) {
                                        target.pendingAction = true;
                                    } else if (this.frameTick == 1) {
                                        target.pendingAction = true;
                                    }
                                }
                            }
                        }
                        if (this.frameEnded) {
                            this.setStateReset(25);
                            this.setStateTimed(12, this.flipOffset());
                        }
                        break;
                    // A recoil in mode 1 lasts the 3 ticks of frame 15. Then action 30 holds 10
                    // ticks of hurt before the player returns to pose 25.
                    case 29:
                        if (this.tickCountdown()) {
                            this.velX = 0;
                            this.setStateTimed(12, this.flipOffset());
                            this.setStateReset(30);
                            this.setCountdown(10);
                            hurtTimer = 10;
                            hurt = true;
                        }
                        break;
                    case 30:
                        if (this.tickCountdown()) {
                            this.setStateReset(25);
                            this.setStateTimed(12, this.flipOffset());
                        }
                        break;
                    default:
                        break;
                }

                if (!hurt) {
                    int total = this.stage.firstSlot + 20;
                    int left = (this.xFixed >> 10) + this.boundLeft;
                    int right = (this.xFixed >> 10) + this.boundRight;
                    // Mode 1 uses the plain bounding box, with its top moved down 1 px, instead of
                    // collidesWith box 0. Type-8 actors hurt here on frame step 4, while in mode 0
                    // it is step 5.
                    int top = (this.yFixed >> 10) + this.boundTop + 1;
                    int bottom = (this.yFixed >> 10) + this.boundBottom;
                    for (int i = 1; i < total; i++) {
                        Sprite other;
                        if ((other = this.stage.getActor(i)) != null
                                && (this.isSolidType(other.type) || this.canInteract(other, 1))
                                && (other.overlaps(left, top, right, bottom) || other.collidesWith(this, 1))) {
                            switch (other.type) {
                                case 8 -> {
                                    if (other.frameTick == 4) {
                                        this.onTouch(other);
                                    }
                                }
                                case 35 -> {
                                    if (other.frame == 5 || other.frame == 6 || other.frame == 7 || other.frame == 8) {
                                        this.onTouch(other);
                                    }
                                }
                                default -> this.onTouch(other);
                            }
                        }
                    }
                }

                if (this.canControl()) {
                    GameEngine input = this.stage.getViewState();
                    switch (input.getKeyState()) {
                        case 1:
                            if (reversed) {
                                this.tryWalkRight();
                                break;
                            }
                            this.tryWalkLeft();
                            break;
                        case 2:
                            if (reversed) {
                                this.tryWalkLeft();
                                break;
                            }
                            this.tryWalkRight();
                            break;
                        // Codes 4 and 8, swapped by reversed, leave mode 1. tryGrab climbs up in a
                        // jump, and tryLand drops.
                        case 4:
                            if (reversed) {
                                this.tryLand();
                            } else {
                                this.tryGrab();
                            }
                            input.clearKeyState();
                            break;
                        case 8:
                            if (reversed) {
                                this.tryGrab();
                            } else {
                                this.tryLand();
                            }
                            input.clearKeyState();
                            break;
                        case 16: {
                            // Code 16 does something only in the frame-12 pose. gripping is
                            // cleared first and set again only by an actor grab.
                            if (this.isKickPose()) {
                                this.gripping = false;
                                // Frame 18's hit box is mirrored when flipped, the same way as
                                // frame 23's in mode 0.
                                int top = this.frameData.clipTop[18] + (this.yFixed >> 10);
                                int bottom = this.frameData.clipBottom[18] + (this.yFixed >> 10);
                                int left;
                                int right;
                                if (this.flipped) {
                                    left = -this.frameData.clipRight[18] + (this.xFixed >> 10);
                                    right = -this.frameData.clipLeft[18] + (this.xFixed >> 10);
                                } else {
                                    left = this.frameData.clipLeft[18] + (this.xFixed >> 10);
                                    right = this.frameData.clipRight[18] + (this.xFixed >> 10);
                                }
                                TileView camera = this.stage.getCamera();
                                int cellW = this.stage.getCamera().cellWidth;
                                int cellH = this.stage.getCamera().cellHeight;
                                // Rows step down by cellH from the unsnapped top. The first row
                                // holding tile 4 ends the search: a strike on action 25 with the
                                // countdown below 100, otherwise nothing.
                                int row = top;
                                grabSearch:
                                while (true) {
                                    // Once no row held tile 4, actors are tested, including type
                                    // 24. A Claw chain or an overlapping actor gives a grab with
                                    // gripping set. Otherwise frame 17 and action 27 mark a miss.
                                    if (row > bottom) {
                                        int total = this.stage.firstSlot + 20;
                                        for (int i = 1; i < total; i++) {
                                            Sprite other;
                                            if ((other = this.stage.getActor(i)) != null
                                                    && (this.isSolidType(other.type) || this.isType24(other.type) || this.canInteract(other, 0))) {
                                                if (other.type == 16 && ((Claw) other).hitsChain(left, top, right, bottom)) {
                                                    this.setActiveFrame(18, this.flipOffset());
                                                    this.setState(28);
                                                    this.gripping = true;
                                                    break grabSearch;
                                                }
                                                if (other.overlaps(left, top, right, bottom)) {
                                                    this.setActiveFrame(18, this.flipOffset());
                                                    this.setState(28);
                                                    this.gripping = true;
                                                    break grabSearch;
                                                }
                                            }
                                        }
                                        this.setActiveFrame(17, this.flipOffset());
                                        this.setState(27);
                                        break;
                                    }
                                    if (this.flipped) {
                                        for (int cx = right; cx >= left; cx -= cellW) {
                                            if (camera.getCellTile(cx, row) == 4) {
                                                if (action == 25 && this.getCountdown() < 100) {
                                                    this.setActiveFrame(18, this.flipOffset());
                                                    this.setState(28);
                                                }
                                                break grabSearch;
                                            }
                                        }
                                    } else {
                                        for (int cx = left; cx <= right; cx += cellW) {
                                            if (camera.getCellTile(cx, row) == 4) {
                                                if (action == 25 && this.getCountdown() < 100) {
                                                    this.setActiveFrame(18, this.flipOffset());
                                                    this.setState(28);
                                                }
                                                break grabSearch;
                                            }
                                        }
                                    }
                                    row += cellH;
                                }
                            }
                            input.clearKeyState();
                            break;
                        }
                        default:
                            // With no key or an unmatched one, a moving hang (action 26) settles
                            // back to pose 25, and the view state is released if canRemove allows.
                            switch (action) {
                                case 26:
                                    this.setStateReset(25);
                                    this.setStateTimed(12, this.flipOffset());
                                    break;
                                default:
                                    break;
                            }
                            if (this.stage.getViewState().canRemove()) {
                                this.stage.getViewState().release();
                            }
                            break;
                    }
                }
                break;
            }
            default:
                break;
        }

        // Post-decrement: hurtTimer 10 keeps hurt true for twelve passes of this check (10 down to
        // 0, then -1), counting the tick that set it.
        if (hurt && hurtTimer-- < 0) {
            hurtTimer = 0;
            hurt = false;
        }

        // The trail follows 20 px ahead of the facing side and 30 px above the anchor, the same
        // offsets spawnTrail uses.
        if (this.trail != null) {
            if (this.flipped) {
                this.trail.xFixed = this.xFixed - 20480;
                this.trail.yFixed = this.yFixed - 30720;
            } else {
                this.trail.xFixed = this.xFixed + 20480;
                this.trail.yFixed = this.yFixed - 30720;
            }
        }

        // The weapon follows 64 px above the anchor. Its effect timer is skipped while the stage
        // state is 4.
        this.weapon.xFixed = this.xFixed;
        this.weapon.yFixed = this.yFixed - 65536;
        if (this.weapon != null && this.stage.state != 4) {
            switch (this.weapon.frame) {
                case 0:
                    // Weapon frameData 0, 1, 4 and 5 are the timed effects. Each ends after the 120
                    // ticks set by its `tryStop*` method.
                    if (--this.actionTimer2 < 0) {
                        this.stopWalkLeft();
                    }
                    break;
                case 1:
                    if (--this.actionTimer2 < 0) {
                        this.stopWalkRight();
                    }
                    break;
                // The transient frame 2 lasts one animation. It then restores savedDir, or frame 3
                // if no effect was running.
                case 2:
                    if (this.weapon.frameEnded) {
                        if (savedDir != 3) {
                            this.weapon.frame = savedDir;
                            this.weapon.setFrameFlags(this.weapon.frame);
                        } else {
                            this.weapon.setFrameFlags(3);
                        }
                    }
                    break;
                // Frame 3 means no effect, so savedDir becomes 3 and a later transient returns to
                // frame 3.
                case 3:
                    savedDir = 3;
                    break;
                case 4:
                    if (--this.actionTimer2 < 0) {
                        this.stopGuard();
                    }
                    break;
                case 5:
                    if (--this.actionTimer2 < 0) {
                        this.stopCharge();
                    }
                    break;
                default:
                    break;
            }
        }

        switch (this.stage.getState()) {
            case 4:
            case 5:
                return;
            default:
                // Outside stage.pendingFlag the counter resets each tick. spawnTrail clears the
                // flag, which stops the drain.
                if (!this.stage.pendingFlag) {
                    this.idleTicks = 0;
                    return;
                }
                // The pre-increment reaches 41 before the test passes, so a point is lost and the
                // message shown every 41 ticks.
                if (++this.idleTicks > 40) {
                    this.idleTicks = 0;
                    this.consumeAmmo(this.flipBits);
                    this.stage.showText("空气越来越稀薄...,按7键打开物品栏,使用火折子");
                }
        }
    }

    @Override
    public final void update() {
        super.update();
    }

    /**
     * Consumes any pending move from a jump, halves it while upHeld, then runs the tile and
     * carrier checks. With navigateSlope true, the state checks run before the floor and ceiling;
     * otherwise the floor and ceiling run first. Integer halving rounds toward zero, so -7 px
     * becomes -3 px.
     */
    @Override
    public final void resolveTiles() {
        if (this.hasPendingMove) {
            this.prevXFixed = this.pendingX << 10;
            this.prevYFixed = this.pendingY << 10;
            this.hasPendingMove = false;
        }

        if (upHeld) {
            this.prevXFixed /= 2;
            this.prevYFixed /= 2;
        }

        // The same three outcomes follow in both orders. A finished frame runs startAimingMode.
        // Ground below runs tryLanding and tryFallBack. Otherwise, if no carrier claims the
        // player, tryWalk may start a fall and applyGravity looks for a ledge to catch.
        if (this.navigateSlope()) {
            if (this.isFrameEnded()) {
                this.startAimingMode();
                this.resolveHits();
            } else if (this.hasGroundBelow()) {
                this.tryLanding();
                this.tryFallBack();
                this.resolveHits();
            } else if (!this.resolveHits()) {
                this.tryWalk();
                this.applyGravity();
            }

            this.landOnFloor();
            if (this.hitCeiling()) {
                return;
            }
        } else {
            this.landOnFloor();
            this.hitCeiling();
            if (this.isFrameEnded()) {
                this.startAimingMode();
                this.resolveHits();
                return;
            }
            if (this.hasGroundBelow()) {
                this.tryLanding();
                this.tryFallBack();
                this.resolveHits();
                return;
            }
            if (!this.resolveHits()) {
                this.tryWalk();
                this.applyGravity();
            }
        }
    }

    /**
     * Sets `landedTile` to one pixel above the 16-px cell holding the player's feet, provided some
     * solid tile (1, 3, 4 or 10) exists in that column below. Without one it uses the last map
     * row.
     */
    private void findGround() {
        int mapHeight = stage.getCamera().getMapHeight();
        int col = (this.xFixed >> 10) / 16 << 4;
        int startRow;
        // Both values are snapped to 16-px cells, so feet at y 70 start the search at row 64.
        int row = startRow = (this.yFixed >> 10) / 16 << 4;

        while (true) {
            if (row >= mapHeight) {
                this.landedTile = mapHeight - 1;
                return;
            }

            switch (stage.getCamera().getCellTile(col, row)) {
                case 1:
                case 3:
                case 4:
                case 10:
                    // landedTile comes from the starting row, not the row where the tile was
                    // found: start row 64 gives 63 even if the solid tile is at row 128.
                    this.landedTile = startRow - 1;
                    return;
                default:
                    row += 16;
            }
        }
    }

    /**
     * Offsets are in pixels and are applied on the next resolveTiles only. A second call before
     * then overwrites the first.
     */
    private void setPendingTarget(int x, int y) {
        this.pendingX = x;
        this.pendingY = y;
        this.hasPendingMove = true;
    }

    /**
     * Returns the fixed-point y shift needed when changing between the jump frameData. It scans the
     * cells under the feet (±8 px) for tiles 1, 3, 4 and 10. It searches down to the taller
     * frame's reach when falling, and the feet row only when rising.
     */
    private int groundOffset() {
        TileView camera = this.stage.getCamera();
        int cellW = this.stage.getCamera().cellWidth;
        int cellH = this.stage.getCamera().cellHeight;
        // left and right are cell-aligned, and the column loops stop before right. At x 100 with
        // 16-px cells only column 80 is tested.
        int left = ((this.xFixed >> 10) - 8) / cellW * cellW;
        int right = ((this.xFixed >> 10) + 8) / cellW * cellW;
        int bottomRow = ((this.yFixed >> 10) + this.boundBottom) / cellH * cellH;
        int reachRow = ((this.yFixed >> 10) + this.boundBottom + (this.boundTop - this.frameData.boundTop[3])) / cellH * cellH;
        // When falling or still, the search runs from the feet row down to where the feet would be
        // with frame 3's top bound. A hit returns the gap from the anchor to that row. For
        // example, y 200 with a tile at row 192 returns 8 px (8192).
        if (this.prevYFixed >= 0) {
            for (int row = bottomRow; row <= reachRow; row += cellH) {
                for (int cx = left; cx < right; cx += cellW) {
                    switch (camera.getCellTile(cx, row)) {
                        case 1:
                        case 3:
                        case 4:
                        case 10:
                            return (this.yFixed >> 10) - row << 10;
                        default:
                            break;
                    }
                }
            }
        } else {
            // While rising, only the feet row is examined.
            for (int row = bottomRow; row <= bottomRow; row += cellH) {
                for (int cx = left; cx < right; cx += cellW) {
                    switch (camera.getCellTile(cx, row)) {
                        case 1:
                        case 3:
                        case 4:
                        case 10:
                            return (this.yFixed >> 10) - row << 10;
                        default:
                            break;
                    }
                }
            }
        }

        // With no solid tile, the shift is the difference between the current top bound and frame
        // 3's. For example, -30 and -40 give 10 px.
        return this.boundTop - this.frameData.boundTop[3] << 10;
    }

    /**
     * Searches upward from the row at half the top bound to the row at the top bound. The first
     * solid tile gives the shift that places frame 3's top 1 px below that tile's cell: at y 200,
     * frame-3 top -40 and a tile at row 160, the result is 160+17-160 = 17 px.
     */
    private int ceilingOffset() {
        TileView camera = this.stage.getCamera();
        int cellW = this.stage.getCamera().cellWidth;
        int cellH = this.stage.getCamera().cellHeight;
        int left = ((this.xFixed >> 10) - 8) / cellW * cellW;
        int right = ((this.xFixed >> 10) + 8) / cellW * cellW;
        int topRow = ((this.yFixed >> 10) + this.boundTop) / cellH * cellH;
        int midRow = ((this.yFixed >> 10) + this.boundTop / 2) / cellH * cellH;

        for (int row = midRow; row >= topRow; row -= cellH) {
            for (int cx = left; cx < right; cx += cellW) {
                switch (camera.getCellTile(cx, row)) {
                    case 1:
                    case 3:
                    case 4:
                    case 10:
                        return row + 16 + 1 - ((this.yFixed >> 10) + this.frameData.boundTop[3]) << 10;
                    default:
                        break;
                }
            }
        }

        return this.boundTop - this.frameData.boundTop[3] << 10;
    }

    /**
     * Action 7 is entered from consumeAmmo when the last point goes, and from a frame-4 type-33
     * touch. Mode is forced to 0 so the mode-0 switch runs the sequence.
     */
    public final void startKick() {
        action = 7;
        mode = 0;
        this.stepIndex = 0;
    }

    /**
     * Action 20 on frame 8 spawns one shot on step 0 and returns to idle when the frame ends.
     */
    public final void startSlide() {
        action = 20;
        this.setFrameFlags(8 | this.flipBits);
    }

    /**
     * Resetting phase makes action 12 search for a type-39 actor again.
     */
    public final void startAiming() {
        this.phase = 0;
        action = 12;
        this.setFrameFlags(21 | this.flipBits);
    }

    /**
     * Expects fixed-point arguments. The anchor goes 4 px behind the facing side and 55 px below
     * the given y.
     */
    public final void setScroll(int x, int y) {
        if (this.flipped) {
            this.xFixed = x + 4096;
        } else {
            this.xFixed = x - 4096;
        }
        this.yFixed = y + 56320;
    }

    private void tryLeft() {
        // Allowed from a standing pose, or while already walking (action 1) unless facing left
        // with the walk frame still playing. Facing right only turns the player to idle facing
        // left; facing left starts an 8-px-per-tick walk.
        if (this.canAct() || action == 1 && (flipped && this.frameEnded || !flipped)) {
            if (!this.flipped) {
                this.velX = 0;
                this.setActiveFrame(0, Integer.MIN_VALUE);
            } else {
                this.setActiveFrame(1, Integer.MIN_VALUE);
                this.velX = -8192;
                this.setState(1);
            }
        }
    }

    private void tryRight() {
        // Mirror of tryLeft: facing left only turns the player right, and facing right starts an
        // 8-px-per-tick walk.
        if (this.canAct() || action == 1 && (!flipped && this.frameEnded || flipped)) {
            if (this.flipped) {
                this.velX = 0;
                this.setActiveFrame(0, 0);
            } else {
                this.setActiveFrame(1, 0);
                this.velX = 8192;
                this.setState(1);
            }
        }
    }

    /**
     * Runs only from a standing pose. It takes the first match in this order: the lever in reach,
     * a type-29 trap (stuck), a type-28 exit, an adjacent type-22 actor, then a strike.
     * Separately, a jump not yet on frame 20 catches onto frame 20.
     */
    private void handleAction() {
        if (this.canAct()) {
            if (this.onSlope) {
                this.setActiveFrame(23, this.flipBits);
                this.setState(21);
                return;
            }

            // stuck leads to a fixed scene change with screenState 26, and the flag is cleared so
            // the next tick starts fresh.
            if (this.stuck) {
                this.stage.screen.screenState = 26;
                this.stage.screen.resetScene();
                this.stage.screen.changeScene(3, 2, -25, 0);
                this.stuck = false;
                return;
            }

            int total = this.stage.firstSlot + 20;
            boolean entered = false;

            // The first type-28 actor touching box 0 sends the stage to the scene in its direction
            // field.
            for (int i = 1; i < total; ++i) {
                if (this.stage.getActor(i) != null && this.stage.getActor(i).type == 28) {
                    EnemySprite spring = (EnemySprite) this.stage.getActor(i);
                    if (this.collidesWith(spring, 0)) {
                        this.stage.goToScene(spring.direction);
                        entered = true;
                        break;
                    }
                }
            }

            if (!entered) {
                if (this.nearEnemy && this.frame != 10) {
                    this.setActiveFrame(10, 0);
                    this.setState(9);
                } else {
                    // The strike box is frame 19's, mirrored when flipped. The tile rows are tried
                    // before any actor.
                    int top = this.frameData.clipTop[19] + (this.yFixed >> 10);
                    int bottom = this.frameData.clipBottom[19] + (this.yFixed >> 10);
                    int left;
                    int right;
                    if (this.flipped) {
                        left = -this.frameData.clipRight[19] + (this.xFixed >> 10);
                        right = -this.frameData.clipLeft[19] + (this.xFixed >> 10);
                    } else {
                        left = this.frameData.clipLeft[19] + (this.xFixed >> 10);
                        right = this.frameData.clipRight[19] + (this.xFixed >> 10);
                    }

                    TileView camera = this.stage.getCamera();
                    int cellW = this.stage.getCamera().cellWidth;
                    int cellH = this.stage.getCamera().cellHeight;
                    // Tile 4 anywhere in the box ends the search. It starts the frame-19 collect
                    // strike only from idle with the countdown below the 100 set by
                    // setActiveFrame(0). Actors are tested only when no row held tile 4.
                    int row = top;

                    attackSearch:
                    while (true) {
                        if (row > bottom) {
                            int actorTotal = this.stage.firstSlot + 20;
                            for (int i = 1; i < actorTotal; ++i) {
                                Sprite other;
                                if ((other = this.stage.getActor(i)) != null) {
                                    if (!this.isSolidType(other.type) && !this.isType24(other.type)
                                            && !this.canInteract(other, 0) && other.type != 58) {
                                        continue;
                                    }
                                    if (other.type == 16 && ((Claw) other).hitsChain(left, top, right, bottom)) {
                                        this.setActiveFrame(6, this.flipOffset());
                                        this.setState(8);
                                        break attackSearch;
                                    }
                                    // Type 58 can be struck even though isSolidType excludes it. A
                                    // type-33 actor only counts through its Claw check, never by
                                    // overlap.
                                    if (other.overlaps(left, top, right, bottom) && other.type != 33) {
                                        this.setActiveFrame(6, this.flipOffset());
                                        this.setState(8);
                                        break attackSearch;
                                    }
                                }
                            }
                            this.setActiveFrame(5, this.flipOffset());
                            this.setState(3);
                            break;
                        }

                        if (this.flipped) {
                            for (int cx = right; cx >= left; cx -= cellW) {
                                if (camera.getCellTile(cx, row) == 4) {
                                    if (action == 0 && this.getCountdown() < 100) {
                                        this.setActiveFrame(19, this.flipOffset());
                                        this.setState(8);
                                    }
                                    break attackSearch;
                                }
                            }
                        } else {
                            for (int cx = left; cx <= right; cx += cellW) {
                                if (camera.getCellTile(cx, row) == 4) {
                                    if (action == 0 && this.getCountdown() < 100) {
                                        this.setActiveFrame(19, this.flipOffset());
                                        this.setState(8);
                                    }
                                    break attackSearch;
                                }
                            }
                        }

                        row += cellH;
                    }
                }
            }
        }

        // Catching onto frame 20 in mid-jump. Rows are scanned upward from frame 20's top row
        // while they stay at or below the current top row. The first solid tile sets frame 20's
        // top 1 px under that cell. With none, the shift is the difference between the two top
        // bounds. Gravity and vertical speed are cleared so the player hangs.
        if (action == 2 && this.frame != 20) {
            TileView camera = this.stage.getCamera();
            int cellW = this.stage.getCamera().cellWidth;
            int cellH = this.stage.getCamera().cellHeight;
            int left = ((this.xFixed >> 10) - 8) / cellW * cellW;
            int right = ((this.xFixed >> 10) + 8) / cellW * cellW;
            int topRow = ((this.yFixed >> 10) + this.boundTop) / cellH * cellH;
            int row = ((this.yFixed >> 10) + this.frameData.boundTop[20]) / cellH * cellH;

            int offset;
            rowScan:
            while (true) {
                if (row < topRow) {
                    offset = this.boundTop - this.frameData.boundTop[20] << 10;
                    break;
                }

                for (int cx = left; cx < right; cx += cellW) {
                    switch (camera.getCellTile(cx, row)) {
                        case 1:
                        case 3:
                        case 4:
                        case 10:
                            offset = row + 16 + 1 - ((this.yFixed >> 10) + this.frameData.boundTop[20]) << 10;
                            break rowScan;
                        default:
                            break;
                    }
                }

                row -= cellH;
            }

            this.setFrameFlags(20 | 0x80000000 & this.flipBits);
            this.yFixed += offset;
            this.velY = 0;
            this.gravity = 0;
            ++this.hitCount;
        }
    }

    /**
     * Returns true when the last point has gone, after starting action 7. Each call also clears
     * shownOnce so the pips are repainted.
     */
    protected final boolean consumeAmmo(int flip) {
        if (--ammo <= 0) {
            this.startKick();
            this.shownOnce = false;
            return true;
        } else {
            this.shownOnce = false;
            return false;
        }
    }

    /**
     * Applies a touch from sprite. In action 12 the grabbed target is released first, and gravity
     * is restored to 10 px. Actions 6, 7, 29 and 38 and the hurt window ignore touches. A type-33
     * actor on frame 4 zeroes ammo and coins at once. Anything else costs one point and, unless
     * that was the last, picks a recoil by mode and actor type.
     */
    protected final void onTouch(Sprite sprite) {
        switch (action) {
            case 12:
                if (this.stage.getActor(this.targetSlot) != null) {
                    this.stage.getActor(this.targetSlot).dieWithEffect();
                }
                break;
            default:
                break;
        }

        this.gravity = 10240;
        switch (action) {
            case 6:
            case 7:
            case 29:
            case 38:
                return;
            default:
                if (hurt) {
                    return;
                }
                if (sprite.type == 33 && sprite.frame == 4) {
                    ammo = 0;
                    coins = 0;
                    this.startKick();
                    return;
                }
                // `flipOffset() ^ Integer.MIN_VALUE` flips the facing bit, so the recoil faces back
                // toward the attacker.
                if (this.consumeAmmo(sprite.flipOffset() ^ Integer.MIN_VALUE)) {
                    return;
                }

                switch (mode) {
                    case 0:
                        switch (action) {
                            // During the hold and its follow-ups (15, 35, 36, 37), a hit becomes
                            // action 38 on frame 15. The facing is taken from the attacker, and
                            // type 31 is not flipped.
                            case 15:
                            case 35:
                            case 36:
                            case 37:
                                this.setState(38);
                                if (sprite.type == 41) {
                                    this.setActiveFrame(15, sprite.flipOffset() ^ Integer.MIN_VALUE);
                                } else if (sprite.type == 31) {
                                    this.setActiveFrame(15, sprite.flipOffset());
                                } else {
                                    this.setActiveFrame(15, sprite.flipOffset() ^ Integer.MIN_VALUE);
                                }
                                break;
                            default:
                                // A type-19 actor sets facing from the relative x: when the player
                                // is to its right, the recoil frame faces left.
                                switch (sprite.type) {
                                    case 19:
                                        this.setState(6);
                                        if (this.xFixed > sprite.xFixed) {
                                            this.setActiveFrame(2, Integer.MIN_VALUE);
                                            break;
                                        }
                                        this.setActiveFrame(2, 0);
                                        break;
                                    case 31:
                                        this.setState(6);
                                        this.setActiveFrame(2, sprite.flipOffset());
                                        break;
                                    // A type-33 actor not on frame 4 skips the recoil frame and
                                    // goes straight to the 10-tick stop with hurt set.
                                    case 33:
                                        this.velX = 0;
                                        this.setActiveFrame(0, this.flipOffset());
                                        this.setState(10);
                                        this.setCountdown(10);
                                        hurtTimer = 10;
                                        hurt = true;
                                        break;
                                    case 41:
                                        this.setState(6);
                                        this.setActiveFrame(2, sprite.flipOffset() ^ Integer.MIN_VALUE);
                                        break;
                                    default:
                                        this.setState(6);
                                        this.setActiveFrame(2, sprite.flipOffset() ^ Integer.MIN_VALUE);
                                        break;
                                }
                                break;
                        }
                        break;
                    case 1:
                        switch (sprite.type) {
                            // In mode 1 a type may also start a timed effect: 7 the drain, 9
                            // reversed controls, 11 the weapon frame 5 effect, 12 halved movement.
                            // Type 31 only when transform XOR facing is 1, and type 35 only on
                            // frames 5 to 7. The recoil itself is the same for every type.
                            case 7 -> this.tryStopLeft();
                            case 9 -> this.tryStopRightA();
                            case 11 -> this.tryStopRightB();
                            case 12 -> this.tryStopGuardA();
                            case 31 -> {
                                // A type-31 actor starts the left effect only when its `transform` XOR
                                // its facing equals 1.
                                if ((sprite.transform ^ sprite.flipOffset()) == 1) {
                                    this.tryStopLeft();
                                }
                            }
                            case 35 -> {
                                if (sprite.frame == 5 || sprite.frame == 6 || sprite.frame == 7) {
                                    this.tryStopLeft();
                                }
                            }
                            default -> {
                            }
                        }
                        this.setStateReset(29);
                        this.setStateTimed(15, sprite.flipOffset() ^ Integer.MIN_VALUE);
                        this.setPushSpeed(sprite.flipOffset() ^ Integer.MIN_VALUE);
                        return;
                    default:
                        break;
                }

                // After a mode-0 recoil, the attacker's type picks the push and any timed effect.
                // Most types push 2 px per tick through setPushSpeed, and type 53 adds no push.
                switch (sprite.type) {
                    case 2:
                    case 41:
                        if (mode != 1) {
                            this.setPushSpeed(sprite.flipOffset() ^ Integer.MIN_VALUE);
                            return;
                        }
                        break;
                    case 3:
                    case 22:
                        this.setPushSpeed(sprite.flipOffset() ^ Integer.MIN_VALUE);
                        return;
                    case 4:
                    case 5:
                    case 8:
                    case 46: {
                        // dir is 0 when the attacker's flipOffset() is Integer.MIN_VALUE. Types 4,
                        // 5, 8 and 46 then throw the player 6 px per tick left and 2 px per tick
                        // up, and otherwise to the right.
                        int dir = sprite.flipOffset() ^ Integer.MIN_VALUE;
                        if (dir == 0) {
                            this.velX = -6144;
                            this.velY = -2048;
                            break;
                        }
                        this.velX = 6144;
                        this.velY = -2048;
                        return;
                    }
                    case 7:
                        this.tryStopLeft();
                        if (action != 38) {
                            this.setPushSpeed(sprite.flipOffset() ^ Integer.MIN_VALUE);
                            return;
                        }
                        break;
                    case 9:
                        this.tryStopRightA();
                        return;
                    case 11:
                        this.tryStopRightB();
                        if (action != 38) {
                            this.setPushSpeed(sprite.flipOffset() ^ Integer.MIN_VALUE);
                            return;
                        }
                        break;
                    case 12:
                        this.tryStopGuardA();
                        return;
                    case 19:
                        if (this.xFixed > sprite.xFixed) {
                            this.setPushSpeed(Integer.MIN_VALUE);
                            return;
                        }
                        this.setPushSpeed(0);
                        return;
                    case 31:
                        if ((sprite.transform ^ sprite.flipOffset()) == 1) {
                            this.tryStopLeft();
                            this.setPushSpeed(sprite.flipOffset());
                            return;
                        }
                        this.setPushSpeed(sprite.flipOffset());
                        return;
                    case 35:
                        if (sprite.frame == 5 || sprite.frame == 6 || sprite.frame == 7) {
                            this.tryStopLeft();
                        }
                        if (action != 38) {
                            this.setPushSpeed(sprite.flipOffset() ^ Integer.MIN_VALUE);
                            return;
                        }
                        break;
                    case 53:
                        return;
                    default:
                        if (action != 38) {
                            this.setPushSpeed(sprite.flipOffset() ^ Integer.MIN_VALUE);
                        }
                        break;
                }
                return;
        }
    }

    /**
     * 0 pushes 2 px per tick to the left, and any other value 2 px per tick to the right. Vertical
     * speed is cleared.
     */
    private void setPushSpeed(int dir) {
        if (dir == 0) {
            this.velX = -2048;
            this.velY = 0;
        } else {
            this.velX = 2048;
            this.velY = 0;
        }
    }

    /**
     * On frame steps 1 and 3, marks the nearest qualifying actor ahead with pendingUpdate. The
     * reach runs from the anchor to 16 px inside the screen edge in the facing direction, cut at
     * the first solid tile along the top row. Vertically it spans the alt bounds.
     */
    private void targetNearest() {
        if (this.frameTick != 1 && this.frameTick != 3) {
            return;
        }
        int bestDist = -1;
        int bestSlot = -1;
        int total = this.stage.firstSlot + 20;
        int top = this.yFixed + (this.altBoundTop << 10) >> 10;
        int bottom = this.yFixed + (this.altBoundBottom << 10) >> 10;
        int left;
        int right;
        // clip the reach at the first solid tile in the facing direction
        if (this.flipped) {
            // Facing left, the loop walks from the anchor toward the screen edge. A solid tile
            // moves left up to it, which ends the loop, so the reach stops at the nearest solid
            // tile.
            left = (this.stage.getViewState().cameraX >> 10) + 16;
            for (int cx = right = this.xFixed >> 10; cx > left; cx -= 16) {
                if (isSolidTile(stage.getCamera().getCellTile(cx, top))) {
                    left = cx;
                }
            }
        } else {
            left = this.xFixed >> 10;
            right = (this.stage.getViewState().cameraX >> 10) + 240 - 16;
            for (int cx = left; cx < right; cx += 16) {
                if (isSolidTile(stage.getCamera().getCellTile(cx, top))) {
                    right = cx;
                }
            }
        }

        for (int i = 1; i < total; ++i) {
            Sprite target;
            if ((target = this.stage.getActor(i)) != null
                    && (isSolidType(target.type) || canInteract(target, 0))
                    && target.overlaps(left, top, right, bottom)) {
                // Actors that canInteract rejects also need clear tiles along mid-height between
                // the two x positions. One blocked line ends the whole search with nothing marked,
                // even if a clear target was found earlier.
                if (!this.canInteract(target, 0)) {
                    int midY = (this.yFixed >> 10) + (this.altBoundTop + this.altBoundBottom) / 2;
                    int from = this.xFixed >> 10;
                    int to = target.xFixed >> 10;
                    if (from > to) {
                        int swap = to;
                        to = from;
                        from = swap;
                    }
                    for (int cx = from; cx < to; cx += 16) {
                        if (isSolidTile(stage.getCamera().getCellTile(cx, midY))) {
                            return;
                        }
                    }
                }

                if (bestDist < 0) {
                    bestDist = Math.abs(target.xFixed - this.xFixed);
                    bestSlot = i;
                } else if (bestDist > Math.abs(target.xFixed - this.xFixed)) {
                    bestDist = Math.abs(target.xFixed - this.xFixed);
                    bestSlot = i;
                }
            }
        }

        // The nearest is chosen by horizontal distance, keeping the earlier slot on ties. A target
        // at exactly the player's x leaves bestDist 0 and is not marked.
        if (bestDist > 0 && bestSlot > 0) {
            this.stage.getActor(bestSlot).pendingUpdate = true;
        }
    }

    /**
     * Actor types that can be struck and that hurt on touch without any further test.
     */
    private boolean isSolidType(int actorType) {
        switch (actorType) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 19:
            case 33:
            case 35:
            case 46:
            case 47:
            case 48:
            case 59:
                return true;
            default:
                return false;
        }
    }

    /**
     * check 0 is used by strike and search scans, check 1 by touch damage. Types 2, 16 and 49
     * count only outside stage indexes 1 and 9, and for touch only once finished. Type 10 counts
     * only when finished, type 13 only for check 0, type 35 only with transform 8, and type 41
     * always.
     */
    private boolean canInteract(Sprite sprite, int check) {
        switch (sprite.type) {
            case 2:
            case 16:
            case 49:
                if (this.stage.screen.stageIndex != 9 && this.stage.screen.stageIndex != 1) {
                    if (check == 0) {
                        return true;
                    }
                    return ((GameComponent) sprite).isFinished();
                }
                return false;
            case 10:
                return ((GameComponent) sprite).isFinished();
            case 13:
                return check == 0;
            case 35:
                if (sprite.transform == 8) {
                    return true;
                }
                break;
            case 41:
                return true;
            default:
                break;
        }
        return false;
    }

    private boolean isType24(int actorType) {
        switch (actorType) {
            case 24 -> {
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Straight-up jump at 6 px per tick with a first move of 32 px up. It needs a standing pose,
     * no ground below as reported by hasGroundBelow, and either engine.ready or swimming. A
     * swimming jump also runs findGround to set landedTile.
     */
    private void tryAttackLeft() {
        if (this.canAct() && !this.hasGroundBelow() && (this.stage.getSession().engine.ready && !swimming || swimming)) {
            this.setState(2);
            this.setActiveFrame(3, this.flipOffset());
            this.velX = 0;
            this.velY = -6144;
            this.setPendingTarget(0, -32);
            this.jumpStartY = this.yFixed;
            this.stage.getViewState().fire();
            if (swimming) {
                this.findGround();
            }
        }
    }

    /**
     * Allowed when in the air and not swimming, or whenever canControl refuses. It starts action 4
     * with a downward speed of 5 px per tick and sets dashing.
     */
    private void tryRoll() {
        if (!this.grounded && !swimming || !this.canControl()) {
            this.setState(4);
            this.velX = 0;
            this.velY = 5120;
            dashing = true;
        }
    }

    /**
     * Left jump: frame 3 facing left, 6 px per tick left and up, and a first move of 20 px left
     * and 32 px up. The conditions are the same as for the straight jump.
     */
    private void tryJumpLeft() {
        if (this.canAct() && !this.hasGroundBelow() && (this.stage.getSession().engine.ready && !swimming || swimming)) {
            this.setState(2);
            this.setActiveFrame(3, Integer.MIN_VALUE);
            this.velX = -6144;
            this.velY = -6144;
            this.setPendingTarget(-20, -32);
            this.jumpingSideways = true;
            this.jumpStartY = this.yFixed;
            this.stage.getViewState().fire();
            if (swimming) {
                this.findGround();
            }
        }
    }

    /**
     * Mirror of tryJumpLeft, to the right.
     */
    private void tryJumpRight() {
        if (this.canAct() && !this.hasGroundBelow() && (this.stage.getSession().engine.ready && !swimming || swimming)) {
            this.setState(2);
            this.setActiveFrame(3, 0);
            this.velX = 6144;
            this.velY = -6144;
            this.setPendingTarget(20, -32);
            this.jumpingSideways = true;
            this.jumpStartY = this.yFixed;
            this.stage.getViewState().fire();
            if (swimming) {
                this.findGround();
            }
        }
    }

    /**
     * Entering action 0 stops all motion and runs landOnFloor2, which may start the player sliding
     * off an edge.
     */
    protected final void setState(int state) {
        switch (state) {
            case 0:
                this.velX = 0;
                this.velY = 0;
                this.landOnFloor2();
                break;
            default:
                break;
        }
        action = state;
    }

    /**
     * Skipped while blocked, swimming or sliding. If the tile 5 px below the anchor is 0, the
     * player gets a speed of half a cell per tick toward an empty neighbour, right first. tryWalk
     * may then start the fall. With 16-px cells that is 8 px per tick.
     */
    protected final void landOnFloor2() {
        if (this.stage != null && !blocked && !swimming && !sliding) {
            TileView camera = this.stage.getCamera();
            int cellWidth = this.stage.getCamera().cellWidth;
            int x = this.xFixed >> 10;
            int y = (this.yFixed >> 10) + 5;
            // nudge off a ledge edge when standing over an empty tile
            if (camera.getCellTile(x, y) == 0) {
                if (camera.getCellTile(x + cellWidth, y) == 0) {
                    this.velX = (cellWidth / 2) << 10;
                } else if (camera.getCellTile(x - cellWidth, y) == 0) {
                    this.velX = (-cellWidth / 2) << 10;
                }
                this.tryWalk();
            }
        }
    }

    /**
     * Sets the frame with facing bit dir and the countdown for that frame: 0 gives 100, 2 gives 4,
     * 9 gives 10, 11 gives 14 and 15 gives 3. Frame 9 also stops motion.
     */
    protected final void setActiveFrame(int state, int dir) {
        switch (state) {
            case 0:
                this.setCountdown(100);
                break;
            case 2:
                this.setCountdown(4);
                // Frame 2 moves the anchor down by the difference between the two top bounds when
                // that difference exceeds 7 px. For example, current top -30 against frame 2's -40
                // moves it 10 px down.
                this.yFixed += (this.boundTop > this.frameData.boundTop[2] + 7) ? ((this.boundTop - this.frameData.boundTop[2]) << 10) : 0;
                break;
            case 9:
                this.setCountdown(10);
                this.velX = 0;
                this.velY = 0;
                break;
            case 11:
                this.setCountdown(14);
                break;
            case 15:
                this.setCountdown(3);
                break;
            default:
                break;
        }
        this.setFrameFlags(state | dir);
    }

    /**
     * Standing poses: idle frame 0 once its countdown is below 100, frame 11, or frame 2, and only
     * while grounded.
     */
    private boolean canAct() {
        return ((this.frame == 0 && this.getCountdown() < 100)
                || this.frame == 11
                || this.frame == 2)
                && this.grounded;
    }

    /**
     * Spawns a non-looping type-27 effect at the anchor's y. It is 16 px ahead in the facing
     * direction, or centred during the action-5 slam.
     */
    protected final void spawnEffect(int effectFrame) {
        Sprite effect = this.stage.spawnActor(27, -1);
        effect.setFrameFlags(effectFrame);
        effect.frameTick = -1;
        switch (action) {
            case 5:
                effect.xFixed = this.xFixed;
                break;
            default:
                if (this.flipped) {
                    effect.xFixed = this.xFixed - 16384;
                } else {
                    effect.xFixed = this.xFixed + 16384;
                }
        }

        effect.yFixed = this.yFixed;
        effect.looping = false;
    }

    /**
     * Calls collectItem on the cells of the alt box column by column, right to left when flipped.
     * A column is finished in full, and the scan stops after the first column in which found[0]
     * became non-zero.
     */
    private void scanTiles() {
        TileView camera = this.stage.getCamera();
        int cellW = this.stage.getCamera().cellWidth;
        int cellH = this.stage.getCamera().cellHeight;
        int top = ((this.yFixed >> 10) + this.altBoundTop) / cellH * cellH;
        int bottom = ((this.yFixed >> 10) + this.altBoundBottom) / cellH * cellH;
        int left = ((this.xFixed >> 10) + this.altBoundLeft) / cellW * cellW;
        int right = ((this.xFixed >> 10) + this.altBoundRight) / cellW * cellW;
        int[] found = {0};
        if (this.flipped) {
            for (int cx = right; cx >= left; cx -= cellW) {
                for (int cy = top; cy <= bottom; cy += cellH) {
                    camera.collectItem(cx, cy, found);
                }
                if (found[0] != 0) {
                    return;
                }
            }
            return;
        }

        for (int cx = left; cx <= right; cx += cellW) {
            for (int cy = top; cy <= bottom; cy += cellH) {
                camera.collectItem(cx, cy, found);
            }
            if (found[0] != 0) {
                break;
            }
        }
    }

    /**
     * Returns to idle only when grounded. Frame 10 also waits for its animation to end.
     */
    protected final void tryStop() {
        switch (this.frame) {
            case 10:
                if (this.grounded && this.frameEnded) {
                    this.setActiveFrame(0, this.flipOffset());
                    this.setState(0);
                    return;
                }
                break;
            default:
                if (this.grounded) {
                    this.setActiveFrame(0, this.flipOffset());
                    this.setState(0);
                }
                break;
        }
    }

    /**
     * Only from the frame-12 pose. Facing right it just turns left. Facing left it moves 4 px per
     * tick on frame 14 in action 26, and the default key branch stops it when the key is gone.
     */
    private void tryWalkLeft() {
        if (this.isKickPose()) {
            if (!this.flipped) {
                this.velX = 0;
                this.setStateTimed(12, Integer.MIN_VALUE);
                return;
            }
            this.velX = -4096;
            this.setStateTimed(14, Integer.MIN_VALUE);
            this.setStateReset(26);
            this.climbStarted = false;
        }
    }

    /**
     * Mirror of tryWalkLeft, to the right.
     */
    private void tryWalkRight() {
        if (this.isKickPose()) {
            if (this.flipped) {
                this.velX = 0;
                this.setStateTimed(12, 0);
                return;
            }
            this.velX = 4096;
            this.setStateTimed(14, 0);
            this.setStateReset(26);
            this.climbStarted = false;
        }
    }

    /**
     * Leaves mode 1 with a climb: action 2 on frame 3, 15 px per tick upward and a first move of
     * 60 px up, with climbing set. When sliding, riseSpeed becomes 2 px and findGround sets
     * landedTile.
     */
    private void tryGrab() {
        if (this.isKickPose()) {
            mode = 0;
            this.setState(2);
            this.setActiveFrame(3, this.flipOffset());
            climbing = true;
            this.velX = 0;
            this.jumpingSideways = false;
            this.velY = -15360;
            this.jumpStartY = this.yFixed;
            this.setPendingTarget(0, -60);
            if (sliding) {
                this.riseSpeed = 2048;
                this.findGround();
                sliding = false;
            }

            this.stage.getViewState().fire();
        }
    }

    /**
     * Leaves mode 1 by dropping. climbing and sliding are cleared and gravity is restored, with no
     * added speed.
     */
    private void tryLand() {
        if (this.isKickPose()) {
            mode = 0;
            this.setState(2);
            this.setActiveFrame(3, this.flipOffset());
            clearFlags();
            this.gravity = 10240;
            this.jumpingSideways = false;
        }
    }

    /**
     * Mode-1 counterpart of setState. Action 25 stops motion and sets a 1-tick countdown, which
     * canControl must see expire before keys are read again.
     */
    private void setStateReset(int state) {
        switch (state) {
            case 25:
                this.velX = 0;
                this.velY = 0;
                this.setCountdown(1);
                break;
            default:
                break;
        }
        action = state;
    }

    /**
     * Mode-1 frame setter. Frames 15 and 17 get a 3-tick countdown, and every other frame keeps
     * the current one.
     */
    private void setStateTimed(int state, int dir) {
        switch (state) {
            case 15:
                this.setCountdown(3);
                break;
            case 17:
                this.setCountdown(3);
                break;
            default:
                break;
        }

        this.setFrameFlags(state | dir);
    }

    private boolean isKickPose() {
        return this.frame == 12;
    }

    /**
     * Clears climbing and sliding, which changes which tiles isSolidTile reports and stops
     * applyGravity's early return for sliding.
     */
    protected static void clearFlags() {
        climbing = false;
        if (sliding) {
            sliding = false;
        }
    }

    protected static boolean isClimbing() {
        return climbing;
    }

    /**
     * Enters mode 1 in pose 25 on frame 12. Called when applyGravity or tryLanding catches a
     * ledge.
     */
    protected final void startJumpBack() {
        mode = 1;
        this.setStateReset(25);
        this.setStateTimed(12, this.flipOffset());
        this.climbStarted = false;
    }

    protected static int getMode() {
        return mode;
    }

    protected static int getAction() {
        return action;
    }

    /**
     * False in actions 5, 6, 7, 12, 13, 14 and 29, and in action 25 until its countdown expires;
     * each call in action 25 advances that countdown. Stage states 4 to 8 also refuse and drop a
     * frame-20 hang to idle. Otherwise control needs at least one point and a ready view state.
     */
    private boolean canControl() {
        switch (action) {
            case 5:
            case 6:
            case 7:
            case 12:
            case 13:
            case 14:
            case 29:
                return false;
            case 25:
                if (!this.tickCountdown()) {
                    return false;
                }
                break;
            default:
                break;
        }

        switch (this.stage.getState()) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                if (this.frame == 20) {
                    this.setState(0);
                    this.setActiveFrame(0, this.flipOffset());
                }
                return false;
            default:
                if (ammo <= 0) {
                    return false;
                }
                if (!this.stage.getViewState().ready) {
                    return false;
                }
                return true;
        }
    }

    /**
     * Runs when resolveTiles finds the frame ended. It only moves the action-7 sequence from its
     * waiting step to step 3 once frame 9 is done.
     */
    private void startAimingMode() {
        switch (this.frame) {
            case 9 -> {
                if (this.stepIndex < 3) {
                    this.stepIndex = 3;
                }
            }
            default -> {
            }
        }
    }

    /**
     * Starts a fall from an edge: not grounded and not already jumping, in mode 0, or in mode 1
     * while turning (which returns to mode 0). The hold, recoil and frame-13 recovery states keep
     * their own frames. The fall moves 8 px down and starts at 8 px per tick.
     */
    private void tryWalk() {
        if (!this.grounded && action != 2 && (mode != 1 || mode == 1 && turning)) {
            if (turning) {
                mode = 0;
                turning = false;
            }

            switch (action) {
                case 6:
                case 7:
                case 15:
                case 35:
                case 36:
                case 37:
                case 38:
                    return;
                default:
                    if (action == 10 && this.frame == 13) {
                        return;
                    }
                    this.setState(2);
                    this.setActiveFrame(3, this.flipOffset());
                    if (!swimming && !sliding) {
                        clearFlags();
                    }

                    this.velX = 0;
                    this.yFixed += 8192;
                    this.velY = 8192;
            }
        }
    }

    private void applyGravity() {
        if (sliding) {
            return;
        }
        // Runs only while moving down, climbing, dashing or in mode 1, and never during action 7
        // or while sliding.
        if (this.velY <= 0 && !climbing && !dashing && mode != 1) {
            return;
        }
        if (action == 7) {
            return;
        }
        if (climbing) {
            clearFlags();
        }

        // Tests the cell row one cell below frame 12's top, at the position after this tick's
        // move, across the bounding box. The eight-argument scanTiles and slipping decide whether
        // a ledge is caught.
        int cellW = this.stage.getCamera().cellWidth;
        int cellH = this.stage.getCamera().cellHeight;
        int cellX1 = ((this.xFixed + this.prevXFixed >> 10) + this.boundLeft) / cellW * cellW;
        int cellX2 = ((this.xFixed + this.prevXFixed >> 10) + this.boundRight) / cellW * cellW;
        int reach = this.frameData.boundTop[12] + cellH;
        int cellY = ((this.yFixed + this.prevYFixed >> 10) + reach) / cellH * cellH;
        int[] resultY = {0};

        for (int cx = cellX1; cx <= cellX2; cx += cellW) {
            if (this.scanTiles(cx, cellY, cx, cellY, 0, -cellH, resultY, 1) && this.slipping) {
                this.slipping = false;
                switch (mode) {
                    case 0:
                        this.startJumpBack();
                        // Sets this tick's move so the top bound meets resultY[0]. For example,
                        // resultY 160 at y 200 with a top of -40 gives a move of 0.
                        this.prevYFixed = resultY[0] - ((this.yFixed >> 10) + this.boundTop) << 10;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Outside mode 1, and not in actions 6 or 7 or on frame 20, the player becomes a jump on frame
     * 4. Coming from frame 3, y is also shifted by groundOffset.
     */
    private void tryFallBack() {
        if (action == 7) {
            return;
        }
        if (mode != 1) {
            if (action == 6) {
                return;
            }
            if (this.frame == 20) {
                return;
            }
            this.setState(2);
            if (this.frame == 3) {
                this.setActiveFrame(4, this.flipOffset());
                this.yFixed -= this.groundOffset();
                return;
            }
            this.setActiveFrame(4, this.flipOffset());
        }
    }

    /**
     * Acts only when slipping is set, and not in action 7. In mode 0 it enters the hang and snaps
     * to a tile 3 in either of the two cells above the top row.
     */
    private void tryLanding() {
        if (!this.slipping) {
            return;
        }
        if (action == 7) {
            return;
        }
        this.slipping = false;
        switch (mode) {
            case 0: {
                this.startJumpBack();
                int col = (this.xFixed >> 10) / 16 << 4;
                int startRow;
                int row = startRow = ((this.yFixed + this.prevYFixed >> 10) + this.boundTop) / 16 << 4;
                // snap onto a one-way platform within two tiles above
                while (row > 0 && row > startRow - 32) {
                    // Only the starting row and the row 16 px above it are tested. For example,
                    // start row 96 with tile 3 at row 80 moves the player 16 px up.
                    switch (this.stage.getCamera().getCellTile(col, row)) {
                        case 3:
                            this.yFixed += row - startRow << 10;
                            return;
                        default:
                            row -= 16;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Tiles 1, 10 and 4 always count. In mode 0, tile 3 also counts while airborne and not
     * climbing. In mode 1, tile 0 also counts unless sliding.
     */
    protected final boolean isSolidTile(int tile) {
        switch (mode) {
            case 0:
                if (!climbing && !this.grounded) {
                    return tile == 1 || tile == 10 || tile == 3 || tile == 4;
                }
                return tile == 1 || tile == 10 || tile == 4;
            case 1:
                if (sliding) {
                    return tile == 1 || tile == 10 || tile == 4;
                }
                return tile == 1 || tile == 10 || tile == 0 || tile == 4;
            default:
                return tile == 1 || tile == 10 || tile == 4;
        }
    }

    /**
     * Returns true when a visible type-21 actor's collideWith or a type-24 actor's standOn claims
     * the player; a type-21 claim also records its slot. When none does, the flags are reset and
     * false is returned. Zero ammo or action 15 returns false without the reset.
     */
    private boolean resolveHits() {
        if (ammo <= 0) {
            return false;
        }
        switch (action) {
            case 15:
                return false;
            default:
                for (int i = 0; i < this.stage.getVisibleList().length; ++i) {
                    Sprite sprite;
                    if ((sprite = this.stage.getVisibleList()[i]) != null) {
                        switch (sprite.type) {
                            case 21: {
                                Hero hero = (Hero) sprite;
                                if (hero.collideWith(this)) {
                                    this.lastCollided = hero.slot;
                                    return true;
                                }
                                break;
                            }
                            case 24: {
                                Hero heroB = (Hero) sprite;
                                if (heroB.standOn(this)) {
                                    return true;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }

                this.lastCollided = 0;
                blocked = false;
                swimming = false;
                if (sliding) {
                    sliding = false;
                    turning = true;
                    this.landOnFloor2();
                }

                return false;
        }
    }

    /**
     * A reset clears the paint cache so the next paintExtra redraws the HUD.
     */
    @Override
    public final void onReset() {
        this.shownOnce = false;
    }

    /**
     * Draws the HUD. Two control hints appear in screen state 5 with stage state 0. Except on
     * stage 15, the rest is drawn only when shownOnce is clear or blinkAllowed is false. It then
     * draws the location name with the sliding counter, one red pip per point, the blink of new
     * pips, and grey pips for locked slots.
     */
    @Override
    public final void paintExtra(Graphics graphics) {
        if (this.stage.screen.screenState == 5 && this.stage.getState() == 0) {
            this.stage.screen.FontRenderer.draw(graphics, 0, 302, 4);
            this.stage.screen.FontRenderer.draw(graphics, 222, 302, 5);
        }

        switch (this.stage.screen.stageIndex) {
            case 15:
                break;
            default:
                if (this.shownOnce && this.blinkAllowed) {
                    return;
                }

                if (!this.shownOnce) {
                    this.shownOnce = true;
                }
        }

        graphics.setClip(0, 0, 240, 320);
        this.stage.screen.FontRenderer.draw(graphics, 0, 0, 2);
        // After a stage switch the name of the previous stage is shown once. Screen state 4 shows
        // the entry before the current stage index.
        if (this.stage.stageSwitched) {
            this.hudText = this.stage.getSession().locationName(this.stage.previousStage);
            this.stage.stageSwitched = false;
        } else if (this.stage.screen.screenState != 4) {
            this.hudText = this.stage.getSession().locationName(this.stage.getSession().stageIndex);
        } else {
            this.hudText = this.stage.getSession().locationName(this.stage.getSession().stageIndex - 1);
        }

        // slide the counter in, hold it, then slide it back out
        if (this.fadingIn) {
            // The counter slides 4 px per frame up to 30 px, holds for 11 frameData, then slides
            // back. That is about 8 frameData each way.
            this.offsetY += 4;
            if (this.offsetY >= 30) {
                this.offsetY = 30;
                this.fadeDelay = 10;
                this.fadingIn = false;
                this.fadeWaiting = true;
            }
        }

        // Post-decrement: fadeDelay 10 holds the counter for 11 paints before it slides out.
        if (this.fadeWaiting && this.fadeDelay-- <= 0) {
            this.fadeWaiting = false;
            this.fadingOut = true;
        }

        if (this.fadingOut) {
            this.offsetY -= 4;
            if (this.offsetY <= 0) {
                this.offsetY = 0;
                this.fadingOut = false;
                this.showingX = false;
                this.blinkAllowed = true;
            }
        }

        // Centres one font line in the HUD band drawn by FontRenderer frame 2. The location name
        // moves up by offsetY and the counter follows 30 px below it.
        int clipTop = (this.stage.screen.FontRenderer.getOffsetY(2) - this.stage.screen.engine.fontHeight) / 2;
        graphics.setClip(0, clipTop, 240, this.stage.screen.engine.fontHeight);
        GraphicsUtil.drawOutlinedText(graphics, this.hudText, 160, clipTop - this.offsetY, 0, GameScreen.colorPlain, 17);
        if (this.showingX) {
            // The counter is frame 7 behind "  X  " plus count. Its width is half of
            // GameScreen.charWidth per character plus 10 px, centred on x 160.
            String text = new StringBuffer().append("  X  ").append(count).toString();
            int textWidth = GameScreen.charWidth * text.length() / 2 + 10;
            this.stage.screen.FontRenderer.drawFrame(graphics, 160 - textWidth / 2,
                    (this.stage.screen.FontRenderer.getOffsetY(2) - this.stage.screen.FontRenderer.getOffsetY(7)) / 2 + 30 - this.offsetY, 7,
                    (this.stage.screen.FontRenderer.getOffsetY(2) + this.stage.screen.engine.fontHeight) / 2);
            graphics.setClip(0, (this.stage.screen.FontRenderer.getOffsetY(2) - this.stage.screen.engine.fontHeight) / 2, 240, this.stage.screen.engine.fontHeight);
            GraphicsUtil.drawOutlinedText(graphics, text, 160 - textWidth / 2 + 10,
                    (this.stage.screen.FontRenderer.getOffsetY(2) - this.stage.screen.engine.fontHeight) / 2 + 30 - this.offsetY, 0, GameScreen.colorPlain, 20);
        }

        graphics.setClip(0, 0, 240, 35);

        // Red (0xFF0000) pips, one per point, taking positions from slotPositions in order.
        for (int i = 0; i < ammo; ++i) {
            graphics.setColor(16711680);
            graphics.fillRect(this.slotPositions[i][0], this.slotPositions[i][1], 3, 7);
        }

        // After a slot upgrade, the newest pips blink for 15 frameData, blacked out on even ticks.
        // Repaint caching is held off meanwhile.
        if (maxSlots > 5 && this.blinking) {
            switch (this.blinkPhase) {
                case 0:
                    ++this.blinkTick;
                    this.blinkAllowed = false;
                    if (blinkOn()) {
                        graphics.setColor(0);
                        // Black boxes blank the newest pips on ticks where blinkOn is true: index
                        // 5 for six slots, 5 and 6 for seven, 6 and 7 for eight.
                        if (maxSlots == 6) {
                            graphics.fillRect(79, 7, 3, 7);
                        } else if (maxSlots == 7) {
                            graphics.fillRect(79, 7, 3, 7);
                            graphics.fillRect(88, 7, 3, 7);
                        } else if (maxSlots == 8) {
                            graphics.fillRect(88, 7, 3, 7);
                            graphics.fillRect(97, 7, 3, 7);
                        }
                    }

                    // After 15 ticks the next paint ends the blink, clears blinking and allows
                    // caching again.
                    if (this.blinkTick >= 15) {
                        this.blinkTick = 0;
                        ++this.blinkPhase;
                    }
                    break;
                case 1:
                    this.blinkAllowed = true;
                    this.blinkPhase = 0;
                    this.blinking = false;
                    break;
                default:
                    break;
            }
        }

        // Grey (0x404040) marks slots above maxSlots: index 7 for seven slots, 6 and 7 for six, 5
        // to 7 for five.
        if (maxSlots == 7) {
            graphics.setColor(4210752);
            graphics.fillRect(this.slotPositions[7][0], this.slotPositions[7][1], 3, 7);
        }

        if (maxSlots == 6) {
            graphics.setColor(4210752);
            graphics.fillRect(this.slotPositions[7][0], this.slotPositions[7][1], 3, 7);
            graphics.fillRect(this.slotPositions[6][0], this.slotPositions[6][1], 3, 7);
        }

        if (maxSlots == 5) {
            graphics.setColor(4210752);
            graphics.fillRect(this.slotPositions[6][0], this.slotPositions[6][1], 3, 7);
            graphics.fillRect(this.slotPositions[7][0], this.slotPositions[7][1], 3, 7);
            graphics.fillRect(this.slotPositions[5][0], this.slotPositions[5][1], 3, 7);
        }
    }

    /**
     * True on even values of blinkTick, so the pips blank every other paint.
     */
    private boolean blinkOn() {
        for (int i = 0; i < 1; ++i) {
            if (this.blinkTick % 2 == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Ignored while the counter is sliding. During its hold the hold restarts at 10. Otherwise the
     * counter starts sliding in from offset 0, and caching is off until it is back.
     */
    public final void beginFade() {
        if (!this.fadingIn && !this.fadingOut) {
            if (this.fadeWaiting) {
                this.fadeDelay = 10;
                return;
            }
            this.showingX = true;
            this.fadingIn = true;
            this.offsetY = 0;
            this.blinkAllowed = false;
        }
    }

    /**
     * Adds one point up to maxSlots and returns whether it did. shownOnce is cleared on both
     * paths.
     */
    public final boolean addAmmo() {
        if (ammo < maxSlots) {
            ++ammo;
            this.shownOnce = false;
            return true;
        } else {
            this.shownOnce = false;
            return false;
        }
    }

    /**
     * Runs once while stage.isTrailSpawned is false. It spawns a looping type-18 actor at the
     * follow offset and clears stage.pendingFlag, which ends the idle drain.
     */
    public final void spawnTrail() {
        if (this.stage.isTrailSpawned) {
            return;
        }

        this.trail = this.stage.spawnActor(18, -1);
        if (this.flipped) {
            this.trail.xFixed = this.xFixed - 20480;
            this.trail.yFixed = this.yFixed - 30720;
        } else {
            this.trail.xFixed = this.xFixed + 20480;
            this.trail.yFixed = this.yFixed - 30720;
        }

        this.trail.looping = true;
        this.stage.pendingFlag = false;
        this.stage.isTrailSpawned = true;
    }

    /**
     * tryStopLeft, tryStopRightA, tryStopGuardA and tryStopRightB each set a weapon frame (0, 1,
     * 4, 5), a 120-tick timer and their flag. The matching stop method, called by act() when the
     * timer runs out, clears the flag and sets weapon frame 3.
     */
    private void tryStopLeft() {
        this.weapon.setFrameFlags(0);
        this.actionTimer2 = 120;
        leftHeld = true;
    }

    protected final void stopWalkLeft() {
        this.actionTimer2 = 0;
        leftHeld = false;
        this.weapon.setFrameFlags(3);
    }

    private void tryStopRightA() {
        this.weapon.setFrameFlags(1);
        this.actionTimer2 = 120;
        reversed = true;
    }

    protected final void stopWalkRight() {
        this.actionTimer2 = 0;
        reversed = false;
        this.weapon.setFrameFlags(3);
    }

    private void tryStopGuardA() {
        this.weapon.setFrameFlags(4);
        this.actionTimer2 = 120;
        upHeld = true;
    }

    protected final void stopGuard() {
        this.actionTimer2 = 0;
        upHeld = false;
        this.weapon.setFrameFlags(3);
    }

    private void tryStopRightB() {
        this.weapon.setFrameFlags(5);
        this.actionTimer2 = 120;
        rightHeld = true;
    }

    protected final void stopCharge() {
        this.actionTimer2 = 0;
        rightHeld = false;
        this.weapon.setFrameFlags(3);
    }

    /**
     * Expects at least eight values: x and y in fixed point, coins, maxSlots, ammo, count, then
     * hasKey and soundOn as positive-means-true. Horizontal speed is cleared.
     */
    protected final void loadFrom(int[] values) {
        this.xFixed = values[0];
        this.yFixed = values[1];
        coins = values[2];
        maxSlots = values[3];
        ammo = values[4];
        count = values[5];
        hasKey = values[6] > 0;
        soundOn = values[7] > 0;
        this.velX = 0;
    }

    /**
     * Returns the fixed-point x minus half the given width, with no pixel conversion.
     */
    public final int getOffsetFrom(int width) {
        return this.xFixed - width / 2;
    }

    /**
     * The low 12 bits select the state and bit 15 the facing. For example, 0x8004 is code 4 facing
     * left, a jump to the left. Code 2 starts a recoil, and codes with no case are ignored.
     */
    protected final void applyState(int value) {
        int code = value & 0xfff;
        int dir = (value & 0x8000) == 0 ? 0 : Integer.MIN_VALUE;
        switch (code) {
            case 0:
                this.setActiveFrame(0, dir);
                this.setState(0);
                return;
            case 2:
                this.setState(6);
                this.setActiveFrame(2, this.flipBits);
                break;
            case 3:
                this.setState(2);
                this.setActiveFrame(3, this.flipOffset());
                this.velX = 0;
                this.velY = -6144;
                this.setPendingTarget(0, -32);
                this.jumpStartY = this.yFixed;
                this.stage.getViewState().fire();
                return;
            case 4:
                if (dir == 0) {
                    this.setState(2);
                    this.setActiveFrame(3, this.flipOffset());
                    this.velX = 6144;
                    this.velY = -6144;
                    this.setPendingTarget(20, -32);
                    this.jumpingSideways = true;
                    this.jumpStartY = this.yFixed;
                    this.stage.getViewState().fire();
                    return;
                }
                this.setState(2);
                this.setActiveFrame(3, Integer.MIN_VALUE);
                this.velX = -6144;
                this.velY = -6144;
                this.setPendingTarget(-20, -32);
                this.jumpingSideways = true;
                this.jumpStartY = this.yFixed;
                this.stage.getViewState().fire();
                return;
            case 5:
                this.setActiveFrame(5, this.flipOffset());
                this.setState(3);
                return;
            case 10:
                this.setActiveFrame(10, 0);
                this.setState(9);
                return;
            default:
                break;
        }
    }

    /**
     * Walks the player to the fixed x stored in actionId, using actionTimer as the step. Step 0
     * starts an 8-px-per-tick walk toward it. Step 1 restarts the walk if stopped on the ground
     * and advances when within 8 px. Step 2 snaps to the exact x, goes idle and returns true.
     */
    protected final boolean tryStop2() {
        switch (this.actionTimer) {
            case 0:
                if (this.actionId < this.xFixed) {
                    this.setActiveFrame(1, Integer.MIN_VALUE);
                    this.velX = -8192;
                } else {
                    this.setActiveFrame(1, 0);
                    this.velX = 8192;
                }
                ++this.actionTimer;
                break;
            case 1:
                if (this.velX == 0 && this.grounded) {
                    if (this.actionId < this.xFixed) {
                        this.setActiveFrame(1, Integer.MIN_VALUE);
                        this.velX = -8192;
                    } else {
                        this.setActiveFrame(1, 0);
                        this.velX = 8192;
                    }
                }
                if (Math.abs(this.actionId - this.xFixed) <= 8192) {
                    ++this.actionTimer;
                }
                break;
            case 2:
                this.xFixed = this.actionId;
                this.prevXFixed = 0;
                this.velX = 0;
                this.setActiveFrame(0, this.flipOffset());
                this.setState(0);
                return true;
            default:
                break;
        }

        return false;
    }
}
