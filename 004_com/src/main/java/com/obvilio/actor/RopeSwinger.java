/*
 * Runs a stage-17 actor through a tick-driven state machine in act(). The actor walks and turns at
 * walls or ledges, teleports to a random floor row found by findPivots, and then either drops two
 * helper actors at the player's X or jumps toward the player. Before each jump it simulates the
 * arc with update() to work out the horizontal speed. The tile callbacks (resolveTiles, blockLeft,
 * blockRight, landOnFloor, hitCeiling) share state, step, mode and phase with act(), so during the
 * jump only type-10 tiles stop the actor above its target row. While active is true (set by
 * loadData, cleared by onPointer), act() idles and draw() paints two jittered lines from actor 2
 * to this actor; otherwise draw() adds a health bar.
 */
package com.obvilio.actor;

import com.obvilio.game.GameComponent;

import com.obvilio.engine.FrameSet;
import com.obvilio.engine.TileView;
import com.obvilio.util.GraphicsUtil;

import javax.microedition.lcdui.Graphics;

/**
 * RopeSwinger — stage 17 actor that jumps between the floor rows found under it.
 * <p>
 * While {@code active} is set the state machine stays idle and the actor draws
 * two jittered lines from actor 2 to itself.
 */
public final class RopeSwinger extends Sprite implements GameComponent {
    // ── State machine ──────────────────────────────────────────────────────
    private int mode;    // 0=normal movement; 3=jump
    /**
     * Values 0 to 10 select a branch of act(). Values 2, 6, 8 and 9 make isFinished false. In
     * state 1 a wall hit turns the actor around and player hits deal no damage.
     */
    private int state;  // current state of act()
    /**
     * Used only by the jump block inside state 5: phase 0 sets the horizontal speed, 1 launches, 2
     * waits for the apex and 3 idles until landing.
     */
    private int phase;   // sub-state counter within mode
    /**
     * Each state's branch expects step to start at 0 on entry, which setState guarantees only when
     * the state actually changes.
     */
    private int step;  // sub-state counter within state

    // ── Swing physics ──────────────────────────────────────────────────────
    private int swingSpeed;         // horizontal jump speed
    /**
     * Index into pivots. State 3 compares it with endIndex, and state 5 copies it into pivotIndex
     * so the jump aims at the player's row.
     */
    private int startIndex;         // row index of the player
    /**
     * snapshotPositions sets this to the actor's own row, but state 2 overwrites it with the
     * randomly chosen destination before state 3 reads it.
     */
    private int endIndex;            // row index of this actor / jump target row
    /**
     * Fixed-point X (pixels shifted left by 10). Written by snapshotPositions and by state 4 step
     * 1, and adjusted after the trial jump in state 5.
     */
    private int targetX;     // target world X (snapshotted from the player)
    private int savedY;      // player world Y (snapshotted)
    /**
     * Zero means not captured yet, so draw() keeps re-reading actor 2's Y for as long as that Y
     * stays 0.
     */
    private int savedAnchor; // resting world Y of actor 2 (set on first draw)

    // ── Level / pivot data ─────────────────────────────────────────────────
    private TileView tileMap;        // ref to level collision map
    /**
     * Only findPivots increments it. It doubles as the write cursor into the five-entry scratch
     * array there.
     */
    private int pivotCount;             // number of entries in pivots
    /**
     * Filled bottom-up, so pivots[0] is the lowest floor (largest row number) and the row numbers
     * shrink as the index grows; pivotIndexAt depends on this order.
     */
    private int[] pivots;         // top rows of the solid runs under this actor

    /**
     * Both are removed in state 4 step 3 but still referenced afterwards; no other code in this
     * class reads them.
     */
    private Sprite leftSprite;     // helper actors spawned in state 4
    private Sprite rightSprite;

    // ── Line painter state (rendering) ────────────────────────────────────
    private int[][] leftCurve = new int[80][2];        // first line's points
    private int[][] rightCurve = new int[80][2];       // second line's points

    /**
     * Besides choosing the teleport row in state 2, in state 5 it selects which pivot row
     * blockLeft, blockRight and landOnFloor compare against.
     */
    private int pivotIndex;          // index of the row to jump to
    private int offsetX;             // screen X of actor 2
    private int offsetY;              // screen Y of actor 2
    private int anchorX;              // screen X of this actor
    /**
     * Computed exactly like anchorBottomY in draw(). interpolateY uses this value as the line's
     * end.
     */
    private int anchorY;                  // screen Y of this actor, offset by half of boundTop
    private int anchorBottomY;            // end point Y of both lines
    private int labelY;            // screen Y of the effect frame
    /**
     * draw() resets it to 1 and grows it by one per segment. The drawing loop uses entries 0 to
     * pointCount-1.
     */
    private int pointCount = 1;          // number of line points
    private byte jitterY1;          // Y jitter for first line
    private byte segmentDx1;       // X step for first line
    private byte jitterY2;          // Y jitter for second line
    private byte segmentDx2;       // X step for second line
    private int accumX;    // accumulated X (init = 0)
    /**
     * Counterpart of accumX for the second line.
     */
    private int accumY;    // accumulated X of second line (init = 0)
    private boolean lowEnergyWarned; // init = false
    /**
     * Advances 0, then 1 (hit during state 6), then 2 (state 8 jumps to state 7), then 3 (state 7
     * spawns an extra actor), which makes that spawn happen once per load.
     */
    private int stage2;
    /**
     * No code in this class clears it, so draw() rebuilds both curves, with fresh random jitter,
     * on every call.
     */
    private boolean firstFrame = true;
    /**
     * Cycles 0 to 3 in draw() to step through the effect sprite frames.
     */
    private int animFrame;
    private boolean active;                  // set by loadData on stage 17; idles the state machine and enables the line effect

    public RopeSwinger(int id, FrameSet fs) {
        super(id, fs);
    }

    /**
     * Switch movement mode and restart its phase counter.
     */
    private void setMode(int mode) {
        // The phase restarts even when the mode is unchanged, so setMode(3) during a jump replays
        // the launch from phase 0.
        this.phase = 0;
        if (this.mode != mode) {
            this.mode = mode;
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  STATE HELPER
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Set state; resets sub-step counter to 0 (sub-tick) when state changes.
     */
    private void setState(int newState) {
        // Setting the current state again keeps step. onKeyPress's setState(1) and the repeated
        // setState(9) from act() therefore do not restart their sequences.
        if (state != newState) {
            state = newState;
            step = 0;
        }
    }

    /**
     * Runs the tile checks; a wall turns the actor around in state 1 and
     * landing ends a jump.
     */
    @Override
    public final void resolveTiles() {
        // Both wall checks run each tick; if both report a block, the two turns in state 1 cancel
        // out.
        if (blockLeft()) {
            // The argument is ignored by onKeyPress; only the current state matters.
            onKeyPress(1);
        }
        if (blockRight()) {
            onKeyPress(0);
        }
        if (landOnFloor()) {
            switch (mode) {
                case 3:
                    // Motion is cleared so the next jump or walk starts from rest.
                    accelY = 0;
                    velX = 0;
                    velY = 0;
                    // landed from the jump
                    setMode(0);
                    break;
                default:
                    break;
            }
            // A landing skips the ceiling check for this tick.
            return;
        }
        this.hitCeiling();
    }

    @Override
    public final void act() {
        // On any stage other than 17, act() does nothing.
        switch (stage.getSession().stageIndex) {
            case 17: {
                // While active is set, none of the code below runs, including the health checks.
                if (!active) {
                    if (!lowEnergyWarned) {
                        // Health as a percentage of GameWorld.defaultHealth. With health 15 and
                        // resumeFlag 100 the result is 15, below 20, so the warning state runs
                        // once.
                        int hp = this.stage.getHealth() * 100;
                        // Multiplying by 100 before dividing keeps the percentage an integer.
                        // lowEnergyWarned makes state 10 trigger only once per load.
                        if (hp / GameWorld.defaultHealth < 20) {
                            setState(10);
                            lowEnergyWarned = true;
                        }
                    }
                    // This is checked every tick, so health below zero overrides whatever state
                    // the switch would otherwise run; state 9 then continues because setState does
                    // not reset it.
                    if (stage.getHealth() < 0) {
                        setState(9);
                    }
                    switch (state) {
                        case 0: {
                            looping = true;
                            setAnimation(0);
                            setState(1);
                            break;
                        }
                        case 1: {
                            // The hit result is ignored here, and in state 1 tryGrab plays only
                            // the effect, so walking hits cost no health.
                            tryGrab();
                            if (flipped) {
                                // 4096 is 4 pixels in the shifted-by-10 fixed point used by
                                // xFixed.
                                velX = -4096;
                            } else {
                                velX = 4096;
                            }
                            setAnimation(1);
                            switch (step) {
                                case 0:
                                    // The walk lasts at most 24 ticks of the countdown before the
                                    // actor teleports.
                                    setCountdown(24);
                                    step++;
                                    break;
                                case 1: {
                                    int x2, x1;
                                    // The trigger box extends 64 pixels past the actor's
                                    // horizontal bounds and stops 5 pixels above its bottom. For
                                    // example, with boundLeft -10, boundRight 10 and X 300
                                    // unflipped, it spans 226 to 374.
                                    int threshold = 64;
                                    int y1 = boundTop + (yFixed >> 10);
                                    int y2 = boundBottom + (yFixed >> 10) - 5;
                                    if (flipped) {
                                        x1 = -threshold - boundLeft + (xFixed >> 10);
                                        x2 = threshold - boundRight + (xFixed >> 10);
                                    } else {
                                        x1 = -threshold + boundLeft + (xFixed >> 10);
                                        x2 = threshold + boundRight + (xFixed >> 10);
                                    }
                                    // Either the player entering the box or the countdown running
                                    // out ends the walk.
                                    if (stage.getFocusOrPlayer().overlaps(x1, y1, x2, y2) || tickCountdown()) {
                                        setState(2);
                                        setAnimation(0);
                                        velX = 0;
                                        return;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }

                            // ── boundary guard + edge check ──────────────────
                            if (xFixed >= 262144) {
                                int tileSize = this.stage.getCamera().cellWidth;
                                int lo, hi;
                                if (flipped) {
                                    // Probes the span the actor's leading side will cover after
                                    // this tick's move, taking the facing side of the bounds into
                                    // account.
                                    lo = (xFixed + velX >> 10) + boundLeft;
                                    hi = xFixed + velX >> 10;
                                } else {
                                    lo = xFixed + velX >> 10;
                                    hi = (xFixed + velX >> 10) + boundRight;
                                }
                                // The probe row lies 8 pixels below the actor's Y. A tile 0 there,
                                // which findPivots also treats as not solid, means no floor ahead.
                                int probeY = (yFixed >> 10) + 8;
                                for (int probeX = lo; probeX <= hi; probeX += tileSize) {
                                    int tileId = tileMap.getCellTile(probeX, probeY);
                                    if (tileId == 0) {
                                        // prevXFixed is cleared together with velX so no
                                        // horizontal move remains pending when the actor turns
                                        // back.
                                        prevXFixed = 0;
                                        velX = 0;
                                        flipped = !flipped;
                                        return;
                                    }
                                }
                            }
                            // ────────────────────────────────────────────────
                            break;
                        }
                        case 2: {
                            switch (step) {
                                case 0: {
                                    // Records the player's row index in startIndex before the
                                    // destination is picked.
                                    snapshotPositions();
                                    pivotIndex = 0;
                                    // Redraws until the index differs from the player's row, so
                                    // the actor never teleports onto the player's floor.
                                    do {
                                        pivotIndex = GraphicsUtil.randomBelow(3);
                                    } while (pivotIndex == startIndex);
                                    // endIndex now holds the destination, which is what state 3
                                    // compares with startIndex.
                                    endIndex = pivotIndex;
                                    setAnimation(7);
                                    // Non-looping, so frameEnded in step 1 marks the end of the
                                    // vanish animation before the position changes.
                                    looping = false;
                                    step++;
                                    break;
                                }
                                case 1:
                                    if (frameEnded) {
                                        // pivots stores a cell row. For example, row 20 with
                                        // 16-pixel cells gives Y 320 pixels, stored as 327680
                                        // after the shift.
                                        int targetRow = pivots[pivotIndex] * tileMap.cellHeight;
                                        yFixed = targetRow << 10;
                                        // Each destination row has its own X band in pixels. Row
                                        // index 1 picks one of two outer bands, 256–304 or
                                        // 400–448, and never the middle.
                                        switch (pivotIndex) {
                                            case 0:
                                                xFixed = GraphicsUtil.randomInRange(256, 448) << 10;
                                                break;
                                            case 1: {
                                                int roll = GraphicsUtil.randomBelow(2);
                                                if (roll == 0) {
                                                    xFixed = GraphicsUtil.randomInRange(256, 304) << 10;
                                                } else {
                                                    xFixed = GraphicsUtil.randomInRange(400, 448) << 10;
                                                }
                                                break;
                                            }
                                            case 2:
                                                xFixed = GraphicsUtil.randomInRange(288, 416) << 10;
                                                break;
                                            default:
                                                break;
                                        }
                                        // Reappear animation. Step 2 waits for it to end before
                                        // state 3 decides the attack.
                                        setAnimation(8);
                                        looping = false;
                                        step++;
                                    }
                                    break;
                                case 2:
                                    if (frameEnded) {
                                        setState(3);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 3: {
                            switch (step) {
                                case 0:
                                    looping = true;
                                    setAnimation(0);
                                    // state 3: decide between state 4 and the jump (state 5)
                                    if (endIndex < startIndex) {
                                        setState(4);
                                    } else {
                                        setState(5);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 4: {
                            switch (step) {
                                case 0:
                                    // Sequence: animation 2 for 3 ticks, then animation 3 while
                                    // the player's X is captured, then after 5 more ticks two
                                    // helpers spawn and are removed 20 ticks later.
                                    setAnimation(2);
                                    setCountdown(3);
                                    step++;
                                    break;
                                case 1:
                                    if (tickCountdown()) {
                                        setAnimation(3);
                                        // The helpers drop where the player stood when this line
                                        // ran, not where the player is when they spawn.
                                        targetX = this.stage.getFocusOrPlayer().xFixed;
                                        setCountdown(5);
                                        step++;
                                    }
                                    break;
                                case 2:
                                    if (tickCountdown()) {
                                        Sprite ropeL = stage.spawnActor(35, -1);
                                        leftSprite = ropeL;
                                        ropeL.setFrame(8);
                                        // frameTick -1 together with setFrame(8) puts both helpers
                                        // on frame 8 before they first update.
                                        ropeL.frameTick = -1;
                                        ropeL.xFixed = targetX;
                                        // The first helper starts boundTop pixels above the
                                        // engine's cameraY, both in fixed point.
                                        int rx1 = stage.getEngine().cameraY - (boundTop << 10);
                                        ropeL.yFixed = rx1;
                                        ropeL.fromTop = true;
                                        Sprite rope = stage.spawnActor(35, -1);
                                        rightSprite = rope;
                                        rope.setFrame(8);
                                        rope.frameTick = -1;
                                        rope.xFixed = targetX;
                                        // The shift binds after the subtraction, so the second
                                        // helper sits one actor height (boundBottom - boundTop)
                                        // below the first.
                                        int rx2 = rx1 + (boundBottom - boundTop << 10);
                                        rope.yFixed = rx2;
                                        leftSprite.looping = true;
                                        rightSprite.looping = true;
                                        stage.getEngine().startAnimation(20);
                                        setCountdown(20);
                                        step++;
                                    }
                                    break;
                                case 3:
                                    if (tickCountdown()) {
                                        // Both helpers are removed together and the walk restarts.
                                        leftSprite.remove();
                                        rightSprite.remove();
                                        setState(1);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 5: {
                            switch (step) {
                                case 0: {
                                    // ── face the player ───────────────────────────────────
                                    if (targetX + (stage.getFocusOrPlayer().boundRight << 10) < this.xFixed + (boundLeft << 10)) {
                                        flipped = true;
                                    } else if (targetX + (stage.getFocusOrPlayer().boundLeft << 10) > this.xFixed + (boundRight << 10)) {
                                        flipped = false;
                                    }

                                    // ── save physics state ────────────────────────────────
                                    snapshotPositions();
                                    // The jump aims at the player's row. The tile overrides read
                                    // pivotIndex during the simulated updates below as well.
                                    pivotIndex = startIndex;
                                    int savedX = xFixed;
                                    // This local shadows the field savedY. The restores use the
                                    // local, while the early-stop test below reads this.savedY,
                                    // which is the player's Y.
                                    int savedY = yFixed;
                                    int savedAy = accelY;
                                    int savedVy = velY;
                                    int savedVx = velX;
                                    int savedType = mode;

                                    // ── pre-pass: count the steps of a vertical jump ──────
                                    int arcSteps = 0;
                                    // Same launch values as phase 1 of the jump block further
                                    // down, so the simulated arc matches the real one. Setting
                                    // mode to 3 lets resolveTiles' landing end the loops.
                                    accelY = 10240;
                                    velY = -30720;
                                    mode = 3;
                                    // The loops below end only when a landing inside update()
                                    // returns mode to 0, and state is 5 throughout, so the custom
                                    // wall and floor checks apply.
                                    if (stage.getFocusOrPlayer().grounded) {
                                        // player on the ground — count all steps
                                        while (mode != 0) {
                                            // Each call advances the physics one tick; arcSteps
                                            // counts the ticks in the air.
                                            this.update();
                                            arcSteps++;
                                        }
                                    } else {
                                        // player in the air — stop once below the player's height
                                        while (mode != 0) {
                                            this.update();
                                            arcSteps++;
                                            // 16384 is 16 pixels. The count stops once the next Y
                                            // would pass 16 pixels below the player's Y.
                                            if (yFixed + velY > this.savedY + 16384) {
                                                break;
                                            }
                                        }

                                        // ── restore physics state ─────────────────────────
                                        accelY = savedAy;
                                        velY = savedVy;
                                        velX = savedVx;
                                        yFixed = savedY;
                                        xFixed = savedX;
                                        mode = 3;
                                        // ── trial jump toward the target ──────────────────
                                        accelY = 10240;
                                        velY = -30720;
                                        // Spreads the horizontal distance evenly over the counted
                                        // ticks. For example, 40 pixels (40960) over 20 steps
                                        // gives 2048 per tick. arcSteps is at least 1 because mode
                                        // is 3 when the loop is entered.
                                        swingSpeed = Math.abs((targetX - xFixed) / arcSteps);
                                        if (flipped) {
                                            velX = -swingSpeed;
                                        } else {
                                            velX = swingSpeed;
                                        }
                                        // The trial jump runs to landing to find where the actor
                                        // would actually come down.
                                        while (mode != 0) {
                                            this.update();
                                        }

                                        // ── adjust the target by the tiles at the landing spot ─
                                        int t1;
                                        int t2;
                                        // t1 and t2 are the tiles under the actor's two horizontal
                                        // bounds at the landing Y, with the sides swapped when
                                        // flipped.
                                        if (!flipped) {
                                            t1 = tileMap.getCellTile((xFixed >> 10) + boundLeft, yFixed >> 10);
                                            t2 = tileMap.getCellTile((xFixed >> 10) + boundRight, yFixed >> 10);
                                        } else {
                                            t2 = tileMap.getCellTile((xFixed >> 10) - boundLeft, yFixed >> 10);
                                            t1 = tileMap.getCellTile((xFixed >> 10) - boundRight, yFixed >> 10);
                                        }
                                        // When only one side is on tile 1 and the other on tile 0,
                                        // the target shifts 16 pixels (16384) in the direction the
                                        // code gives. Otherwise the landing point itself becomes
                                        // the target.
                                        if (t1 == 1 && t2 == 0) {
                                            targetX = xFixed - 16384;
                                        } else if (t2 == 1 && t1 == 0) {
                                            targetX = xFixed + 16384;
                                        } else {
                                            targetX = xFixed;
                                        }
                                    }
                                    // ── restore physics state ─────────────────────────────
                                    accelY = savedAy;
                                    velY = savedVy;
                                    velX = savedVx;
                                    yFixed = savedY;
                                    xFixed = savedX;
                                    mode = savedType;
                                    // Recomputed from the final target with the same arcSteps. In
                                    // the grounded-player case this is the first and only speed
                                    // calculation.
                                    swingSpeed = Math.abs((targetX - xFixed) / arcSteps);

                                    setAnimation(4);
                                    step++;
                                    break;
                                }
                                case 1:
                                    // start the jump
                                    setMode(3);
                                    step++;
                                    break;
                                case 2:
                                    // mode becomes 0 only in resolveTiles' landing branch.
                                    if (mode == 0) {
                                        // landed
                                        setAnimation(5);
                                        // Starts engine animation 3 when the actor lands.
                                        stage.getEngine().startAnimation(3);
                                        looping = false;
                                        step++;
                                    }
                                    break;
                                case 3: {
                                    Player cw;
                                    // After the landing slam, the grounded player is hurt each
                                    // tick of the animation unless Player.action is 7.
                                    if ((cw = (Player) stage.getFocusOrPlayer()).grounded && Player.action != 7) {
                                        cw.onTouch(this);
                                    }
                                    if (frameEnded) {
                                        // Moves to state 6, the window in which tryGrab applies
                                        // damage.
                                        looping = true;
                                        setAnimation(6);
                                        setState(6);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            // ── jump mode (inline) ───────────────────────────────────────
                            switch (mode) {
                                case 3: {
                                    switch (phase) {
                                        case 0:
                                            // velX is cleared and then set from the facing, so a
                                            // stale speed from walking never carries into the
                                            // jump.
                                            velX = 0;
                                            phase++;
                                            if (flipped) {
                                                velX = -swingSpeed;
                                            } else {
                                                velX = +swingSpeed;
                                            }
                                            // falls through
                                        case 1:
                                            setAnimation(4);
                                            accelY = 10240;
                                            velY = -30720;
                                            phase++;
                                            break;
                                        case 2:
                                            // velY reaching 0 marks the apex. Phase 3 does
                                            // nothing, and landOnFloor through resolveTiles
                                            // finishes the jump.
                                            if (velY >= 0) {
                                                phase++;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            // ─────────────────────────────────────────────────────────────
                            break;
                        }
                        case 6: {
                            // A hit moves the actor to the hit reaction. stage2 starts the 0 to 3
                            // sequence only when (stage.getHealth() <= 0) is false.
                            if (tryGrab()) {
                                // hit by the player
                                if (!(stage.getHealth() <= 0) && stage2 == 0) {
                                    stage2 = 1;
                                }
                                // Any hit, damaging or not, leads to the hit reaction in state 8.
                                setState(8);
                                break;
                            }
                            switch (step) {
                                case 0:
                                    step++;
                                    // Without a hit, the actor waits 29 ticks of the countdown and
                                    // then goes to state 7.
                                    setCountdown(29);
                                    break;
                                case 1:
                                    if (tickCountdown()) {
                                        setState(7);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 7: {
                            switch (step) {
                                case 0:
                                    // Animation 3 plays for 8 ticks, after which the walk resumes.
                                    setAnimation(3);
                                    setCountdown(8);
                                    step++;
                                    break;
                                case 1:
                                    if (!(stage.getHealth() <= 0) && stage2 == 2) {
                                        // The spawned type-2 actor must be a RopeSwinger for this
                                        // cast. Its place override ends by setting its position to
                                        // 357 and 101 pixels, after super.place has handled 441
                                        // and 303.
                                        RopeSwinger laserProj = (RopeSwinger) stage.spawnActor(2, -1);
                                        laserProj.place(0, 441, 303);
                                        stage2 = 3;
                                    }
                                    if (tickCountdown()) {
                                        setState(1);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 8: {
                            switch (step) {
                                case 0:
                                    // Animation 9 for 6 ticks, then the walk resumes.
                                    setAnimation(9);
                                    setCountdown(6);
                                    step++;
                                    break;
                                case 1:
                                    if (tickCountdown()) {
                                        setState(1);
                                    }
                                    // Checked after the countdown, so while stage2 is 1 this
                                    // setState(7) wins even when the countdown has just ended.
                                    if (!(stage.getHealth() <= 0) && stage2 == 1) {
                                        setState(7);
                                        stage2 = 2;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 9: {
                            switch (step) {
                                case 0:
                                    // Plays animation 10 for one tick; step 1 then asks the stage
                                    // to switch scenes once, and step 2 idles.
                                    setAnimation(10);
                                    step++;
                                    break;
                                case 1:
                                    stage.goToScene(108);
                                    step++;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 10: {
                            switch (step) {
                                case 0:
                                    setAnimation(3);
                                    step++;
                                    setCountdown(20);
                                    break;
                                case 1:
                                    if (tickCountdown()) {
                                        // Health of exactly 0 is not caught by the check above
                                        // (which needs a negative value), so it reaches this
                                        // branch: animation 7 plays and the actor dies when it
                                        // ends. Positive health teleports instead.
                                        if ((stage.getHealth() <= 0)) {
                                            setAnimation(7);
                                            step++;
                                            looping = false;
                                        } else {
                                            setState(2);
                                        }
                                    }
                                    break;
                                case 2:
                                    if (frameEnded) {
                                        dieWithEffect();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public final boolean loadData(byte[] data) {
        // The base data is loaded first; the stage and difficulty checks then decide whether the
        // actor survives.
        super.loadData(data);
        // On stage 1 the actor is removed when data[7] is below the current difficulty; on stage 9
        // it is removed unless data[7] equals it.
        if (stage.getSession().stageIndex == 1 && data[7] < GameScreen.difficulty) {
            this.dieWithEffect();
            return true;
        }
        if (stage.getSession().stageIndex == 9 && data[7] != GameScreen.difficulty) {
            this.dieWithEffect();
            return true;
        }
        // Every other stage keeps the actor but skips all stage-17 setup, and act() ignores it
        // there.
        if (stage.getSession().stageIndex != 17) {
            return true;
        }
        // cache the tile map and scan the floor rows
        this.tileMap = stage.getCamera();
        this.findPivots();
        // Holds the state machine idle and enables the line effect until onPointer clears it.
        this.active = true;
        this.charge = 100;
        this.stage2 = 0;
        this.lowEnergyWarned = false;
        return true;
    }

    // ── helpers ────────────────────────────────────────────────────────────

    @Override
    protected final boolean canRemove() {
        // A scripted walk to the X stored in actionTimer. It returns true only after the actor has
        // snapped to that X.
        switch (actionId) {
            case 0:
                // walk toward actionTimer
                if (actionTimer < xFixed) {
                    // -2147483647 is frame 1 with the 0x80000000 flip bit that setAnimation uses,
                    // and Integer.MIN_VALUE below is frame 0 with that bit.
                    setFrame(-2147483647);
                    velX = -4096;
                } else {
                    setFrame(1);
                    velX = +4096;
                }
                actionId++;
                break;
            case 1:
                // wait until close to actionTimer
                if (Math.abs(actionTimer - xFixed) <= 4096) {
                    actionId++;
                }
                break;
            case 2:
                // snap to actionTimer and face the current direction
                xFixed = actionTimer;
                // prevXFixed is cleared with velX so no leftover horizontal move remains after the
                // snap.
                prevXFixed = 0;
                velX = 0;
                if (flipped) {
                    setFrame(Integer.MIN_VALUE);
                } else {
                    setFrame(0);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Checks whether the player's attack hits this actor and applies the hit.
     * Returns true on a hit.
     */
    private boolean tryGrab() {
        // The player is read from static Player state, so only the focused player's attack
        // counts.
        Sprite player = (Player) stage.getFocusOrPlayer();
        // Counts only during Player actions 3 or 8, on overlap with collision box 1, and on the
        // tick where the player's frameTick is 3.
        if (Player.getAction() == 3 || Player.getAction() == 8) {
            if (player.collidesWith(this, 1) && player.frameTick == 3) {
                // Frame 5 deals 2 and frame 6 deals 4 to this actor's slot, except in state 1,
                // where only the effect plays. Any other frame still returns true without damage
                // or effect.
                switch (player.frame) {
                    case 5:
                        if (state != 1) {
                            spawnBurst(9);
                            stage.damage(2, this.slot);
                        } else {
                            spawnBurst(9);
                        }
                        break;
                    case 6:
                        if (state != 1) {
                            spawnEffect(1);
                            stage.damage(4, this.slot);
                        } else {
                            spawnEffect(1);
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Set animation frame; automatically applies mirror flip bit (0x80000000)
     * when flipped=true.
     */
    private void setAnimation(int anim) {
        // setFrame is skipped when transform already holds the value, so calling this every tick
        // does not restart the animation. For example, animation 4 when flipped is 4 | 0x80000000.
        if (!flipped) {
            if (transform != anim) {
                setFrame(anim);
                return;
            }
        } else if (transform != (anim | 0x80000000)) {
            setFrame(anim | 0x80000000);
        }
    }

    /**
     * Returns false while in state 2, 6, 8 or 9.
     */
    public final boolean isFinished() {
        // These are the teleport, open-window, hit-reaction and defeat states.
        if (state == 6 || state == 2 || state == 8 || state == 9) {
            return false;
        }
        return true;
    }

    /**
     * In state 1, turns around when blocked by a wall.
     */
    private void onKeyPress(int action) {
        switch (state) {
            case 1:
                // Only state 1 turns around. setState(1) keeps the current step, so the walk
                // countdown continues.
                flipped = !flipped;
                setState(1);
                break;
            default:
                break;
        }
    }

    /**
     * Scan the tile column under this actor from the bottom up and store the
     * top row of each solid run (tiles other than 0 and 10) in {@code pivots}.
     */
    private void findPivots() {
        // Room for five solid runs; pivotCount indexes it directly.
        int[] raw = new int[5];
        // Starts at the map height and moves up one cell per pass; X is snapped to the left edge
        // of the actor's cell.
        int scanRow = tileMap.getMapHeight();
        boolean prevSolid = false;
        while (scanRow >= 0) {
            int tile = tileMap.getCellTile((xFixed >> 10) / tileMap.cellWidth * tileMap.cellWidth, scanRow);
            if (tile == 0 || tile == 10) {
                if (prevSolid) {
                    // Stored when the scan passes from a solid cell into an empty one above it.
                    // For example, with 16-pixel cells, solid rows 18–19 and empty row 17,
                    // reaching Y 272 stores 272/16+1 = 18, the top solid row.
                    raw[pivotCount++] = (scanRow / tileMap.cellHeight) + 1;
                }
                prevSolid = false;
            } else {
                prevSolid = true;
            }
            scanRow -= tileMap.cellHeight;
        }
        // trim array to actual pivot count
        if (pivots == null) {
            pivots = new int[pivotCount];
        }
        System.arraycopy(raw, 0, pivots, 0, pivotCount);
    }

    /**
     * Returns the index of the row the player (inWorld=true) or this actor
     * (inWorld=false) stands on.
     */
    private int pivotIndexAt(boolean inWorld) {
        int row;
        if (inWorld) {
            // Pixel Y divided by cell height gives the cell row, the same unit pivots uses.
            row = (stage.getFocusOrPlayer().yFixed >> 10) / tileMap.cellHeight;
        } else {
            row = (yFixed >> 10) / tileMap.cellHeight;
        }
        for (int i = 0; i < pivots.length - 1; i++) {
            // Returns the i whose row lies in the range above pivots[i+1] and up to pivots[i].
            // With pivots {18, 12, 6}, row 15 gives 0, row 10 gives 1, and anything else falls
            // through to 2.
            if (row <= pivots[i] && row > pivots[i + 1]) {
                return i;
            }
        }
        return pivots.length - 1;
    }

    /**
     * Capture the player's position and the row indices of the player and
     * this actor.
     */
    private void snapshotPositions() {
        // Both snapshots use the focused actor, so targetX, savedY and startIndex describe the
        // same moment.
        targetX = stage.getFocusOrPlayer().xFixed;
        savedY = stage.getFocusOrPlayer().yFixed;
        startIndex = pivotIndexAt(true);
        endIndex = pivotIndexAt(false);
    }

    /**
     * Skipped in state 5; all other states use the base implementation.
     */
    @Override
    protected final boolean hitCeiling() {
        // During the jump no ceiling stops the actor, which lets it rise through the floors above.
        switch (state) {
            case 5:
                return false;
            default:
                return super.hitCeiling();
        }
    }

    /**
     * Left-wall check in state 5: above the target row, tiles of type 10
     * block movement to the left.
     */
    @Override
    protected final boolean blockLeft() {
        switch (state) {
            case 5: {
                // Within two rows of the target row, and whenever pivotIndex is not 0, normal wall
                // collision applies. Elsewhere only type-10 tiles block.
                if (pivotIndex != 0) {
                    int row = (yFixed >> 10) / stage.getCamera().cellHeight;
                    if (row > pivots[pivotIndex] - 2) {
                        return super.blockLeft();
                    }
                }
                // prevXFixed is the pending horizontal move; a zero or rightward move needs no
                // left check.
                if (prevXFixed >= 0) {
                    return false;
                }
                int tw = stage.getCamera().cellWidth;
                int th = stage.getCamera().cellHeight;
                int startX = (((xFixed >> 10) + boundLeft) / tw) * tw;
                // Integer division truncates toward zero, so negative X values are shifted one
                // cell further left to reach the correct cell. For example, -5 with 16-pixel cells
                // gives -16.
                int scanL = (xFixed + prevXFixed >> 10) + boundLeft;
                if (scanL > 0) {
                    scanL = (scanL / tw) * tw;
                } else {
                    scanL = ((scanL / tw) * tw) - tw;
                }
                // The +3 keeps the top 3 pixels of the actor out of the wall scan.
                int yTop = ((((yFixed + prevYFixed) >> 10) + boundTop + 3) / th) * th;
                int yBot = (((yFixed + prevYFixed) >> 10) + boundBottom) / th * th;
                int[] hitX = {0};
                for (int y = yTop; y <= yBot; y += th) {
                    if (scanRow(startX, y, scanL, -1 * tw, hitX)) {
                        velX = 0;
                        // Shortens the move so the left edge stops at the right side of the hit
                        // cell (hitX plus one cell width).
                        prevXFixed = ((hitX[0] + 1 * tw) << 10) - (xFixed + (boundLeft << 10));
                        return true;
                    }
                }

                return false;
            }
            default:
                return super.blockLeft();
        }
    }

    /**
     * Right-wall check in state 5. Mirrors blockLeft.
     */
    @Override
    protected final boolean blockRight() {
        switch (state) {
            case 5: {
                if (pivotIndex != 0) {
                    int row = (yFixed >> 10) / stage.getCamera().cellHeight;
                    if (row > pivots[pivotIndex] - 2) {
                        return super.blockRight();
                    }
                }
                // A zero or leftward move needs no right check.
                if (prevXFixed <= 0) {
                    return false;
                }
                int tw = stage.getCamera().cellWidth;
                int th = stage.getCamera().cellHeight;
                int startX = (((xFixed >> 10) + boundRight) / tw) * tw;
                int scanR = (((xFixed + prevXFixed >> 10) + boundRight) / tw) * tw;
                int yTop = ((((yFixed + prevYFixed) >> 10) + boundTop + 3) / th) * th;
                int yBot = (((yFixed + prevYFixed) >> 10) + boundBottom) / th * th;
                int[] hitX = {0};
                for (int y = yTop; y <= yBot; y += th) {
                    if (scanRow(startX, y, scanR, tw, hitX)) {
                        velX = 0;
                        // Shortens the move so the right edge stops 1 pixel left of the hit cell's
                        // X.
                        prevXFixed = ((hitX[0] - 1) << 10) - (xFixed + (boundRight << 10));
                        return true;
                    }
                }

                return false;
            }
            default:
                return super.blockRight();
        }
    }

    /**
     * Scan tiles from start to end at step in the given Y row.
     * Returns true and fills out[0] when a tile of type 10 is found.
     */
    private boolean scanRow(int start, int y, int end, int step, int[] out) {
        int method = 0;
        TileView tm = stage.getCamera();

        // A zero step would never advance, so it returns at once.
        if (step == 0) {
            return false;
        }
        // The sign of step picks the direction. The first type-10 cell found is reported, which is
        // the one nearest start.
        if (step < 0) {
            for (int x = start; x >= end; x += step) {
                method = tm.getCellTile(x, y);
                if (method == 10) {
                    out[0] = x;
                    return true;
                }
            }
            return false;
        }

        for (int x = start; x <= end; x += step) {
            method = tm.getCellTile(x, y);
            if (method == 10) {
                out[0] = x;
                return true;
            }
        }

        return false;
    }

    /**
     * Floor check in state 5: at or below the target row, lands on tiles of
     * type 10 and may end the player's dash when touching them.
     */
    @Override
    protected final boolean landOnFloor() {
        switch (state) {
            case 5:
                // Only a downward or zero vertical move within two rows of the target row can
                // land. Higher floors and the rising part of the jump pass through.
                if (prevYFixed >= 0) {
                    int row = (yFixed >> 10) / stage.getCamera().cellHeight;
                    if (row >= pivots[pivotIndex] - 2) {
                        int tw = stage.getCamera().cellWidth;
                        int th = stage.getCamera().cellHeight;
                        // Probes the cells 8 pixels either side of the next X, from the current
                        // bottom down to the bottom after this tick's move.
                        int xStart = ((((xFixed + prevXFixed) >> 10) - 8) / tw) * tw;
                        int xEnd = ((((xFixed + prevXFixed) >> 10) + 8) / tw) * tw;
                        int yTop = (((yFixed >> 10) + boundBottom) / th) * th;
                        int yBot = (((yFixed + prevYFixed) >> 10) + boundBottom) / th * th;
                        int[] hitAt = {0};
                        for (int x = xStart; x <= xEnd; x += tw) {
                            if (scanTiles(x, yTop, x, yBot, 0, th, hitAt, 2)) {
                                grounded = true;
                                accelY = 0;
                                velY = 0;
                                // Shortens the fall so the bottom lands at hitAt[0] + 1, and
                                // records that Y in landedTile.
                                prevYFixed = ((hitAt[0] + 1) << 10) - (yFixed + (boundBottom << 10));
                                landedTile = hitAt[0] + 1;
                                return true;
                            }
                        }
                        // With no hit, gravity is restored and the actor counts as airborne.
                        accelY = gravity;
                        grounded = false;
                        // A dash is ended only while type is 0.
                        if (type == 0 && Player.dashing && isClear(xStart, yTop, xEnd, yBot, tw, th)) {
                            Player.dashing = false;
                            slipping = false;
                        }
                        return false;
                    }
                }

                // The case ends with its own returns, so state 5 never reaches the base floor
                // check.
                grounded = false;
                return false;
        }
        return super.landOnFloor();
    }

    // ── lifecycle ──────────────────────────────────────────────────────────

    @Override
    public final void place(int frame, int x, int y) {
        // findPivots runs at the X left by super.place, before the fixed position below overwrites
        // it.
        super.place(frame, x, y);
        this.tileMap = stage.getCamera();
        this.findPivots();
        this.lowEnergyWarned = false;

        // 365568 and 103424 are 357 and 101 pixels.
        xFixed = 365568;
        yFixed = 103424;
    }

    @Override
    public final void onPointer(int p1, int p2, int p3) {
        // Any state number can be injected here. Clearing active starts the state machine on the
        // next act() and hides the line effect.
        setState(p1);
        looping = true;
        this.active = false;
    }

    @Override
    public final void setPaused(boolean paused) {
    }

    @Override
    public final void draw(Graphics g, int x, int y) {
        // -2147483645 is animation 3 with the flip bit, as setAnimation builds it, so the effect
        // shows only while that frame is set.
        if (stage.getSession().stageIndex == 17 && active && transform == -2147483645) {
            // Subtracting x and y converts world pixels to screen pixels.
            offsetX = (stage.getActor(2).xFixed >> 10) - x;
            offsetY = (stage.getActor(2).yFixed >> 10) - y;
            if (savedAnchor == 0) {
                savedAnchor = stage.getActor(2).yFixed;
            }
            labelY = (savedAnchor >> 10) + 15 - y;
            // Actor 2 is moved back to the captured Y plus random jitter on each draw, so the
            // jitter never accumulates.
            stage.getActor(2).yFixed = savedAnchor + (GraphicsUtil.randomAnyInt(5) << 10);
            anchorX = (xFixed >> 10) - x;
            anchorY = (yFixed >> 10) + (boundTop >> 1) - y;
            anchorBottomY = (yFixed >> 10) + (boundTop >> 1) - y;
            // The clip is set to a 240 by 320 area before the lines are drawn.
            g.setClip(0, 0, 240, 320);
            stage.getEngine().startAnimation(3);
            // Each line advances by random segment widths, each point clamped to the horizontal
            // distance between the two actors. Its Y is the straight line from interpolateY plus a
            // random jitter. The loop ends when accumX reaches that distance or either line's last
            // point has been clamped to it.
            if (firstFrame) {
                leftCurve[0][0] = 0;
                leftCurve[0][1] = offsetY;
                rightCurve[0][0] = 0;
                rightCurve[0][1] = offsetY;
                // ── pick per-segment jitter parameters ────────────────────────
                pointCount = 1;
                accumX = 0;
                accumY = 0;
                do {
                    jitterY1 = (byte) (GraphicsUtil.randomAnyInt(10));
                    segmentDx1 = (byte) (GraphicsUtil.randomBelow(10) + 3);
                    jitterY2 = (byte) GraphicsUtil.randomAnyInt(10);
                    segmentDx2 = (byte) (GraphicsUtil.randomBelow(10) + 3);
                    // ── first line ────────────────────────────────────────────────
                    leftCurve[pointCount][0] = accumX + segmentDx1;
                    if (leftCurve[pointCount][0] > anchorX - offsetX) {
                        leftCurve[pointCount][0] = anchorX - offsetX;
                    }
                    leftCurve[pointCount][1] = interpolateY(offsetX + leftCurve[pointCount][0]) + jitterY1;
                    // ── second line ───────────────────────────────────────────────
                    rightCurve[pointCount][0] = accumY + segmentDx2;
                    if (rightCurve[pointCount][0] > anchorX - offsetX) {
                        rightCurve[pointCount][0] = anchorX - offsetX;
                    }
                    rightCurve[pointCount][1] = interpolateY(offsetX + rightCurve[pointCount][0]) + jitterY2;
                    pointCount++;
                    accumX += segmentDx1;
                    accumY += segmentDx2;
                } while (accumX < anchorX - offsetX
                        && leftCurve[pointCount - 1][0] != anchorX - offsetX
                        && rightCurve[pointCount - 1][0] != anchorX - offsetX);
                // ── snap final points to exact anchor X ──────────────────────
                leftCurve[pointCount - 1][0] = anchorX - offsetX;
                leftCurve[pointCount - 1][1] = anchorBottomY;
                rightCurve[pointCount - 1][0] = anchorX - offsetX;
                rightCurve[pointCount - 1][1] = anchorBottomY;
            }
            // ── draw line segments (indices 1..n-2) ───────────────────────
            for (int i = 1; i < pointCount - 1; i++) {
                g.setColor(1608438);
                g.drawLine(offsetX + leftCurve[i - 1][0], leftCurve[i - 1][1] + 33, offsetX + leftCurve[i][0], leftCurve[i][1] + 33);
                g.drawLine(offsetX + leftCurve[i][0], leftCurve[i][1] + 33, offsetX + leftCurve[i + 1][0], leftCurve[i + 1][1] + 33);
                g.setColor(10014206);
                g.drawLine(offsetX + rightCurve[i - 1][0], rightCurve[i - 1][1] + 33, offsetX + rightCurve[i][0], rightCurve[i][1] + 33);
                g.drawLine(offsetX + rightCurve[i][0], rightCurve[i][1] + 33, offsetX + rightCurve[i + 1][0], rightCurve[i + 1][1] + 33);
            }
            // The effect sprite sits at actor 2's screen X, using the Y captured from savedAnchor.
            FrameSet.getInstance(2).drawSprite(g, offsetX, labelY + 33, 11, animFrame, 0);
            animFrame = (animFrame + 1) % 4;
        }
        // The actor's own sprite is drawn in every case, after the effect.
        super.draw(g, x, y);
        // The health bar shows only once the state machine runs, while frame is not 10 and health
        // is not negative.
        if (stage.getSession().stageIndex == 17 && !active && frame != 10 && stage.getHealth() >= 0) {
            drawProgressBar(g, 60, 260, 120, 10, stage.getHealth(), GameWorld.defaultHealth, 16711680);
        }
    }

    /**
     * Y on the line from (offsetX, offsetY) to (anchorX, anchorY) at the
     * given X, capped at anchorY.
     */
    private int interpolateY(int x) {
        // slope is the X change per unit of Y in fixed point. For example, from (0,0) to (100,50)
        // it is 102400/50 = 2048, and x = 40 gives 40960/2048 = 20.
        int slope = ((anchorX << 10) - (offsetX << 10)) / (anchorY - offsetY);
        int y = ((x - offsetX << 10) / slope) + offsetY;
        // Clamping keeps the jittered lines from ending below this actor's anchor.
        if (y > anchorY) {
            y = anchorY;
        }
        return y;
    }
}
