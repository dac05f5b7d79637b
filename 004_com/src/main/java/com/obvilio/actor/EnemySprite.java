/*
 * Drives every enemy and hazard kind from one class, choosing its behaviour by the inherited type
 * code. Each tick act() runs the per-type state machine, then runPending, and then a removal check
 * on charge, which acts as the hit points left. The state machine is keyed on state for most types
 * and on phase, subState, kind or mode for some. resolveTiles then settles tile contact, and draw
 * renders the sprite under per-type visibility rules. loadData or place sets each type's starting
 * state and charge, and the two hit hooks lower charge and push the machine into recoil or
 * knockback states. Positions and velocities are fixed point with 10 fractional bits (1024 is one
 * pixel), and the high bit of a frame value selects horizontal mirroring.
 */
package com.obvilio.actor;

import com.obvilio.game.GameComponent;

import com.obvilio.engine.FrameSet;
import com.obvilio.engine.GameEngine;
import com.obvilio.engine.TileView;
import com.obvilio.util.GraphicsUtil;
import javax.microedition.lcdui.Graphics;

/**
 * Implements GameComponent, so setPaused and onPointer are present; only setPaused has an effect,
 * and it writes active.
 */
public final class EnemySprite extends Sprite implements GameComponent {
    /**
     * Main state-machine index for most types; its meaning differs per type, and every setState
     * call also clears idleTicks.
     */
    private int state;
    private int speed;
    /**
     * Home column in whole pixels for type 3, recorded at load or placement; the sprite walks back
     * here when it gives up on the player.
     */
    private int anchorX;
    /**
     * Type 3 flag: true while state 2 is heading home to anchorX, false while the same state is
     * chasing the player.
     */
    private boolean attacking;
    /**
     * Inverse of the last setPaused argument; while true, types 3 and 8 are forced into state 5 at
     * the start of each act().
     */
    private boolean active;
    /**
     * Type 9 spawn point in fixed point; the sprite returns here, and the player's height is
     * compared against targetY.
     */
    private int targetX;
    private int targetY;
    /**
     * Type 51 selector from data byte 7; only kind 1 has behaviour.
     */
    private int kind;
    /**
     * Type 51 thread anchor in world pixels, found by an upward tile scan in loadData and drawn to
     * by drawTrail.
     */
    private int trailX;
    private int trailY;
    /**
     * Type 53 selector from data byte 7; only mode 1 has behaviour.
     */
    private int mode;
    /**
     * Type 53 x held while shaking, so the jitter stays one pixel either side of it and the fall
     * starts from it.
     */
    private int startX;
    /**
     * Type 6 spawn height; every landing resets yFixed to it.
     */
    private int homeY;
    /**
     * Type 31 role: 0 makes the sprite an emitter, 1 a shot that an emitter spawned.
     */
    private int subState;
    /**
     * Type 31 ticks between shots, loaded from a data byte and re-armed after every shot.
     */
    private int delay;
    /**
     * Type 31 shot speed in fixed point, taken from a whole-pixel data byte shifted by 10.
     */
    private int force;
    /**
     * Type 31 rest frame: the transform at load, restored once the firing frame ends.
     */
    private int spawnType;
    /**
     * Type 12 only: set when the sprite is placed at runtime. Such a crawler does not steer along
     * floor edges; it falls when it leaves the floor.
     */
    private boolean fired;
    /**
     * Step of the four-phase type 28 cycle.
     */
    private int phase;
    /**
     * Type 28 data byte 7; a value above zero selects the cycling variant.
     */
    public int direction;
    /**
     * Per-type mode. Type 28 runs its cycle when this is 1. Type 13 looks for ladders only when it
     * is 0, and picks reappear rows from leftColumns when it is 1.
     */
    private int variant;
    /**
     * Type 10 follow position from the previous tick; act() moves the sprite here before reading
     * the new target, so the sprite trails by one tick.
     */
    private int camX;
    private int camY;
    /**
     * Type 10 recoil push in fixed point per tick, started at 10240 by recoil and lowered by
     * maxSpeed on each charging tick until it goes negative.
     */
    private int accelStep;
    /**
     * Negative per-tick change applied to accelStep, so the push fades by 3 pixels per tick.
     */
    private int maxSpeed;
    /**
     * Type 10: true while the recoil push runs; draw jitters the sprite while it is set.
     */
    private boolean charging;
    /**
     * Type 10 clip height while sinking in state 4; draw lowers it by 8 per frame and restores 58
     * once it goes below zero.
     */
    private int bobOffset = 58;
    /**
     * Type 10 animation frame counters for nine bubbles, advanced together in draw.
     */
    private int[] bubbles;
    /**
     * Type 13 data value, scaled to 16-pixel units when choosing randomX.
     */
    private int level;
    /**
     * Type 13 climb gate for ladders found above: -1 after a roll on this floor, 0 again once a
     * floor tile is seen above. rightTries does the same for ladders below, and both must be
     * non-negative for a roll.
     */
    private int leftTries;
    private int rightTries;
    /**
     * Type 13 reappear x in fixed point, set in act() state 3 and applied by resolveTiles in state
     * 2.
     */
    private int randomX;
    /**
     * Tile map cached at load for types 10 and 13.
     */
    private TileView tileMap;
    /**
     * Type 13 candidate floor rows of 16 pixels each; loadData sets the values.
     */
    private int[] leftColumns;
    private int[] rightColumns;
    /**
     * Type 11 swoop target in fixed point; setGoal also resets stage3.
     */
    private int goalX;
    private int goalY;
    /**
     * Type 11 per-tick flight step, derived once in stage3 0 from the distance to the goal.
     */
    private int stepX;
    private int stepY;
    /**
     * Type 11 flight stage within state 2, running from 0 to 3.
     */
    private int stage3;
    /**
     * Type 14 lowest y reached while drifting in state 2, set 10 to 50 pixels below the start.
     */
    private int jumpTargetY;
    /**
     * Reset by every setState call.
     */
    private int idleTicks;

    /**
     * Reports completion for two types only: type 10 once in state 3 and type 13 once back in
     * state 0; every other type returns false.
     */
    public final boolean isFinished() {
        switch (this.type) {
            case 10:
                if (this.state == 3) {
                    return true;
                }
                return false;
            case 13:
                if (this.state == 0) {
                    return true;
                }
                return false;
            default: {
                return false;
            }
        }
    }

    /**
     * Only hands the type and frame set to Sprite; per-type values are set later by loadData or
     * place.
     */
    public EnemySprite(int type, FrameSet frameSet) {
        super(type, frameSet);
    }

    /**
     * One game tick: the type's state machine runs first, then runPending, and only after both is
     * charge tested, so a hit landing in this tick is handled before removal.
     */
    @Override
    public final void act() {
        switch (this.type) {
            // Type 3 walker: wakes near the player, chases, strikes and walks back to anchorX.
            case 3: {
                if (this.active && this.state != 5) {
                    this.setState(5);
                    this.setMotion(5, this.flipOffset());
                }
                switch (this.state) {
                    case 0: {
                        // Wakes only when on screen, within 100 pixels of the player horizontally,
                        // and with the stage in plain play. It then faces the player, using the
                        // high bit to face left.
                        if (!this.isOnScreen() || Math.abs(this.stage.getPlayer().xFixed - this.xFixed) >> 10 >= 100 || this.isBusy()) break;
                        this.setState(1);
                        if (this.stage.getPlayer().xFixed <= this.xFixed) {
                            this.setMotion(1, Integer.MIN_VALUE);
                            break;
                        }
                        this.setMotion(1, 0);
                        break;
                    }
                    case 1: {
                        // Waits for the wake animation to finish before entering the chase state.
                        if (!this.frameEnded) break;
                        this.setState(5);
                        this.setMotion(5, this.flipOffset());
                        break;
                    }
                    case 2: {
                        // Homing: once within one whole pixel of anchorX it snaps exactly onto
                        // that column and clears motion. Example: anchorX 100 and x at 101.6
                        // pixels give 101, a gap of 1, so it snaps.
                        if (this.attacking) {
                            if (Math.abs((this.xFixed >> 10) - this.anchorX) <= 1) {
                                this.xFixed = this.anchorX << 10;
                                this.prevXFixed = 0;
                                this.accelX = 0;
                                this.velX = 0;
                                this.setState(4);
                                this.setMotion(4, this.flipOffset());
                            }
                            break;
                        }
                        // Chasing in state 2: a strike may switch to state 3, and leaving the
                        // screen returns the sprite to state 5.
                        this.tryAttack();
                        if (this.isOnScreen()) break;
                        this.setState(5);
                        this.setMotion(5, this.flipOffset());
                        break;
                    }
                    case 3: {
                        // Recovers once the countdown armed by setMotion for action 3 runs out.
                        if (!this.tickCountdown()) break;
                        this.setState(5);
                        this.setMotion(5, this.flipOffset());
                        break;
                    }
                    case 4: {
                        // Goes back to sleep in state 0 once the homecoming animation ends.
                        if (!this.frameEnded) break;
                        this.setState(0);
                        this.setMotion(0, this.flipOffset());
                        break;
                    }
                    case 5: {
                        // Frozen while stage mode is 4. Otherwise it may strike, and each
                        // countdown expiry either resumes the chase when on screen or, when the
                        // player stands on ground and this sprite is off screen, sends it home.
                        if (this.stage.getMode() == 4) break;
                        this.tryAttack();
                        if (!this.tickCountdown()) break;
                        this.approachPlayer();
                        Sprite player = this.stage.getPlayer();
                        if (player.grounded && !this.isOnScreen()) {
                            this.setState(2);
                            // Walks toward anchorX. When already exactly on it, no motion is set,
                            // but attacking is still raised and state 2 snaps it on the next tick.
                            if (this.xFixed >> 10 > this.anchorX) {
                                this.setMotion(2, Integer.MIN_VALUE);
                            } else if (this.xFixed >> 10 < this.anchorX) {
                                this.setMotion(2, 0);
                            }
                            this.attacking = true;
                            break;
                        }
                        this.attacking = false;
                        break;
                    }
                    case 6: {
                        // Knockback state entered from bounceOff or onUpdateHook; setMotion 6 or 7
                        // armed the countdown.
                        if (!this.tickCountdown()) break;
                        this.setState(5);
                        this.setMotion(5, this.flipOffset());
                        break;
                    }
                }
                break;
            }
            // Type 4 dasher: turns toward the player while inside the view, dashes at 15 pixels
            // per tick, and removes itself once out of view.
            case 4: {
                switch (this.state) {
                    case 0: {
                        // Offsets are in whole pixels, and playerOffset is positive when the
                        // player is to the left. Example: sprite at 150 and player at 100 give 50,
                        // so it faces left.
                        int viewOffset = (this.xFixed >> 10) - (this.stage.getView().cameraX >> 10);
                        int playerOffset = (this.xFixed >> 10) - (this.stage.getPlayer().xFixed >> 10);
                        if (!this.isOnScreen() || viewOffset <= 0 || viewOffset >= 240 || !this.frameEnded || this.isBusy()) break;
                        if (playerOffset > 0 && playerOffset < 240) {
                            this.setMotion(0, Integer.MIN_VALUE);
                            this.setState(2);
                        }
                        // A player to the right within 240 pixels makes it face right; both checks
                        // read the same offset, so at most one of them applies.
                        if (playerOffset >= 0 || playerOffset <= -240) break;
                        this.setMotion(0, 0);
                        this.setState(2);
                        break;
                    }
                    case 1: {
                        int viewOffset = (this.xFixed >> 10) - (this.stage.getView().cameraX >> 10);
                        // The sprite stays while 0 to 240 pixels from the camera's left edge;
                        // outside that range it removes itself with no death effect.
                        if (viewOffset >= 0 && viewOffset <= 240) break;
                        this.remove();
                        break;
                    }
                    case 2: {
                        // After the turn animation, setMotion action 1 sets the dash velocity from
                        // the facing.
                        if (!this.frameEnded) break;
                        this.setState(1);
                        this.setMotion(1, this.flipOffset());
                        break;
                    }
                }
                break;
            }
            // Type 5 ground walker: turns at ledges and pauses at random.
            case 5: {
                switch (this.state) {
                    case 0: {
                        // On ground it turns back at a ledge; airborne and off screen it loses all
                        // charge and is removed at the end of this call.
                        if (!!this.grounded) {
                            this.checkEdge();
                        } else if (this.isOffScreen()) {
                            this.charge = 0;
                        }
                        // When the walk countdown expires it holds for 5 ticks in state 3, then
                        // plays state 2 before walking again.
                        if (this.tickCountdown()) {
                            this.setState(3);
                            this.setMotion(3, this.flipOffset());
                            this.setCountdown(5);
                        }
                        break;
                    }
                    case 1: {
                        // State 1 comes from onUpdateHook; once its animation ends, charge hits
                        // zero and the sprite is removed.
                        if (!this.frameEnded) break;
                        this.charge = 0;
                        break;
                    }
                    case 2: {
                        if (!this.frameEnded) break;
                        this.setState(0);
                        this.setMotion(0, this.flipOffset());
                        // Starts a new random walk of 10 to 30 ticks.
                        this.setCountdown(GraphicsUtil.randomInRange(10, 30));
                        break;
                    }
                    case 3: {
                        if (!this.tickCountdown()) break;
                        this.setState(2);
                        this.setMotion(2, this.flipOffset());
                    }
                }
                break;
            }
            // Type 6 hopper: walks, leaps when a tile 5 lies 80 pixels ahead, and lands back at
            // homeY.
            case 6: {
                switch (this.state) {
                    case 0: {
                        // On each walk-countdown expiry it either crouches for a leap (state 1) or
                        // searches ahead in state 5. The flipped frame values carry the high bit;
                        // -2147483647 is that bit plus 1.
                        if (this.tickCountdown()) {
                            if (this.isJumpTileAhead()) {
                                this.state = 1;
                                if (this.flipped) {
                                    this.setFrame(-2147483647);
                                } else {
                                    this.setFrame(1);
                                }
                            } else {
                                this.state = 5;
                            }
                        }
                        this.checkEdge();
                        break;
                    }
                    case 1: {
                        // Leap velocity: 10 pixels per tick up and 10 forward.
                        if (!this.frameEnded) break;
                        this.state = 3;
                        if (this.flipped) {
                            this.setFrame(-2147483645);
                            this.velY = -10240;
                            this.velX = -10240;
                            break;
                        }
                        this.setFrame(3);
                        this.velY = -10240;
                        this.velX = 10240;
                        break;
                    }
                    case 2: {
                        if (!this.frameEnded) break;
                        // Landed: walks again at 2 pixels per tick for 10 to 15 ticks, placed back
                        // at homeY so its height never drifts.
                        this.state = 0;
                        this.setCountdown(GraphicsUtil.randomInRange(10, 15));
                        if (this.flipped) {
                            this.velX = -2048;
                            this.setFrame(Integer.MIN_VALUE);
                        } else {
                            this.velX = 2048;
                            this.setFrame(0);
                        }
                        this.yFixed = this.homeY;
                        break;
                    }
                    case 3: {
                        // Gravity of 5 pixels per tick per tick; once velY turns positive the
                        // sprite is descending and switches to the falling state.
                        this.velY += 5120;
                        if (this.velY <= 0) break;
                        this.state = 4;
                        if (this.flipped) {
                            this.setFrame(-2147483644);
                            break;
                        }
                        this.setFrame(4);
                        break;
                    }
                    case 4: {
                        boolean landed = false;
                        // Checks for ground only when the pending vertical move is zero or
                        // downward. The scan runs from the row holding the box bottom now to the
                        // row it reaches after the pending move.
                        if (this.prevYFixed >= 0) {
                            int tileWidth = this.stage.getTileMap().tileWidth;
                            int tileHeight = this.stage.getTileMap().tileHeight;
                            int fromColumn = (this.xFixed + this.prevXFixed >> 10) / tileWidth * tileWidth;
                            int toColumn = (this.xFixed + this.prevXFixed >> 10) / tileWidth * tileWidth;
                            int fromRow = ((this.yFixed >> 10) + this.boundBottom) / tileHeight * tileHeight;
                            int toRow = ((this.yFixed + this.prevYFixed >> 10) + this.boundBottom) / tileHeight * tileHeight;
                            int[] hit = new int[]{0};
                            for (int column = fromColumn; column <= toColumn; column += tileWidth) {
                                if (this.scanTiles(column, fromRow, column, toRow, 0, tileHeight, hit, 2)) {
                                    this.accelY = 0;
                                    this.velY = 0;
                                    // Shortens the pending move so the box bottom ends at hit[0] +
                                    // 1 pixels.
                                    this.prevYFixed = (hit[0] + 1 << 10) - (this.yFixed + (this.boundBottom << 10));
                                    landed = true;
                                    break;
                                }
                            }
                        }
                        // On landing all motion is cleared and the landing frame plays in state 2;
                        // otherwise gravity keeps adding 5 pixels per tick.
                        if (landed) {
                            this.state = 2;
                            if (this.flipped) {
                                this.setFrame(-2147483646);
                            } else {
                                this.setFrame(2);
                            }
                            this.prevYFixed = 0;
                            this.prevXFixed = 0;
                            this.velY = 0;
                            this.velX = 0;
                            break;
                        }
                        this.velY += 5120;
                        break;
                    }
                    case 5: {
                        // Searches every tick until a jump tile appears, then crouches with motion
                        // stopped.
                        if (this.isJumpTileAhead()) {
                            this.state = 1;
                            if (this.flipped) {
                                this.setFrame(-2147483647);
                            } else {
                                this.setFrame(1);
                            }
                            this.velY = 0;
                            this.velX = 0;
                        }
                        this.checkEdge();
                    }
                }
                break;
            }
            // Type 8 patroller: approaches the player, walks along its floor, strikes when the
            // player enters its frame-2 hit box, and staggers when charge runs low.
            case 8: {
                if (this.active && this.state != 5) {
                    this.setState(5);
                    this.setMotion(5, this.flipOffset());
                }
                switch (this.state) {
                    case 0: {
                        int distance;
                        // distance is the player's x minus the sprite's x in whole pixels, so a
                        // positive value means the player is to the right and the sprite faces
                        // right. It wakes only within 120 pixels.
                        if (!this.isOnScreen() || Math.abs(distance = this.stage.getPlayer().xFixed - this.xFixed >> 10) >= 120) break;
                        this.setState(4);
                        if (distance > 0) {
                            this.setMotion(4, 0);
                            break;
                        }
                        this.setMotion(4, Integer.MIN_VALUE);
                        break;
                    }
                    case 1: {
                        // Keeps to its floor. Each countdown expiry re-approaches the player if
                        // the player is grounded and rearms the countdown for 10 to 20 ticks.
                        this.steer('+');
                        if (this.tickCountdown()) {
                            if (this.stage.getPlayer().grounded) {
                                this.approachPlayer();
                            }
                            this.setCountdown(GraphicsUtil.randomInRange(10, 20));
                        }
                        Player player = (Player) this.stage.getPlayer();
                        // only strike when the player is in front
                        if (this.flipped && player.xFixed > this.xFixed || !this.flipped && player.xFixed < this.xFixed) break;
                        int top;
                        int bottom;
                        int left;
                        int right;
                        // The strike box comes from the clip rectangle of frame 2 and is mirrored
                        // when flipped. Example: clipLeft 4 and clipRight 20 at x 100 give 104 to
                        // 120, or 80 to 96 when flipped.
                        if (this.flipped) {
                            top = (this.yFixed >> 10) + this.frameData.clipTop[2];
                            bottom = (this.yFixed >> 10) + this.frameData.clipBottom[2];
                            left = (this.xFixed >> 10) - this.frameData.clipRight[2];
                            right = (this.xFixed >> 10) - this.frameData.clipLeft[2];
                        } else {
                            top = (this.yFixed >> 10) + this.frameData.clipTop[2];
                            bottom = (this.yFixed >> 10) + this.frameData.clipBottom[2];
                            left = (this.xFixed >> 10) + this.frameData.clipLeft[2];
                            right = (this.xFixed >> 10) + this.frameData.clipRight[2];
                        }
                        if (player.overlaps(left, top, right, bottom)) {
                            this.setState(2);
                            this.setMotion(2, this.flipOffset());
                        }
                        break;
                    }
                    case 2: {
                        if (!this.frameEnded) break;
                        this.setState(5);
                        this.setMotion(5, this.flipOffset());
                        break;
                    }
                    case 3: {
                        if (!this.tickCountdown()) break;
                        // Recovers from the stagger with charge restored to 10, then walks toward
                        // the player.
                        this.charge = 10;
                        this.setState(1);
                        if (this.stage.getPlayer().xFixed > this.xFixed) {
                            this.setMotion(1, 0);
                            break;
                        }
                        this.setMotion(1, Integer.MIN_VALUE);
                        break;
                    }
                    case 4: {
                        if (!this.frameEnded) break;
                        this.setState(1);
                        if (this.stage.getPlayer().xFixed > this.xFixed) {
                            this.setMotion(1, 0);
                            break;
                        }
                        this.setMotion(1, Integer.MIN_VALUE);
                        break;
                    }
                    case 5: {
                        if (!this.tickCountdown()) break;
                        this.setState(1);
                        if (this.stage.getPlayer().xFixed > this.xFixed) {
                            this.setMotion(1, 0);
                            break;
                        }
                        this.setMotion(1, Integer.MIN_VALUE);
                    }
                }
                break;
            }
            // Type 9 platform rider. It wakes near the slot-0 sprite, rises 40 pixels and moves at
            // 10 pixels per tick. It returns to targetX when the player leaves and hurts the
            // player on contact.
            case 9: {
                switch (this.state) {
                    case 0: {
                        // 98304 is 96 pixels in fixed point.
                        if (!this.isOnScreen() || Math.abs(this.stage.getSprite(0).xFixed - this.xFixed) >= 98304 || this.isBusy()) break;
                        this.state = 1;
                        this.setFrame(1);
                        break;
                    }
                    case 1: {
                        if (!this.frameEnded) break;
                        this.state = 5;
                        // Faces the player; -2147483643 is the high bit plus 5.
                        if (this.stage.getPlayer().xFixed < this.xFixed) {
                            this.setFrame(-2147483643);
                            break;
                        }
                        this.setFrame(5);
                        break;
                    }
                    case 2: {
                        // Leaving the platform means the player stands on ground at least 48
                        // pixels above or below targetY.
                        if (this.stage.getPlayer().grounded && Math.abs(this.stage.getPlayer().yFixed - this.targetY >> 10) >= 48) {
                            // player left the platform: head back to the start point
                            if (this.xFixed > this.targetX) {
                                this.setFrame(-2147483646);
                                this.velX = -10240;
                            } else if (this.xFixed < this.targetX) {
                                this.setFrame(2);
                                this.velX = 10240;
                            }
                            this.state = 7;
                            break;
                        }
                        // Touching the player stops the sprite in state 3 and reports the contact
                        // through onTouch.
                        if (this.collidesWith(this.stage.getPlayer(), 0)) {
                            this.state = 3;
                            this.setFrame(3);
                            this.prevXFixed = 0;
                            this.accelX = 0;
                            this.velX = 0;
                            Player player = (Player) this.stage.getPlayer();
                            player.onTouch(this);
                        }
                        break;
                    }
                    case 3: {
                        // After the contact animation, charge drops to zero, so the end of act
                        // removes the sprite.
                        if (!this.frameEnded) break;
                        this.charge = 0;
                        break;
                    }
                    case 4: {
                        if (!this.frameEnded) break;
                        this.state = 0;
                        this.setFrame(0);
                        break;
                    }
                    case 5: {
                        // Starts moving in its facing, lifted 40 pixels; state 7 lowers it by the
                        // same amount on arriving home.
                        if (!this.frameEnded) break;
                        this.state = 2;
                        this.setFrame(2 | this.flipBits);
                        if (this.flipped) {
                            this.velX = -10240;
                        } else {
                            this.velX = 10240;
                        }
                        this.yFixed -= 40960;
                        break;
                    }
                    case 6: {
                        if (!this.frameEnded) break;
                        this.state = 4;
                        this.setFrame(4);
                        break;
                    }
                    case 7: {
                        if (this.stage.getPlayer().grounded && Math.abs(this.stage.getPlayer().yFixed - this.targetY >> 10) >= 48) {
                            // Within 2 pixels of home it snaps to targetX, drops 40 pixels and
                            // plays the settle frames through states 6 and 4 back to 0.
                            if (Math.abs(this.xFixed - this.targetX) <= 2048) {
                                this.xFixed = this.targetX;
                                this.prevXFixed = 0;
                                this.accelX = 0;
                                this.velX = 0;
                                this.yFixed += 40960;
                                this.state = 6;
                                this.setFrame(6);
                            }
                            break;
                        }
                        // With the player back in range it turns toward the slot-0 sprite and
                        // resumes state 2, or keeps returning if it already faces that way.
                        if (this.stage.getSprite(0).xFixed <= this.xFixed) {
                            if (this.flipped) break;
                            this.setFrame(-2147483646);
                            this.velX = -10240;
                            this.state = 2;
                            break;
                        }
                        if (!this.flipped) break;
                        this.setFrame(2);
                        this.velX = 10240;
                        this.state = 2;
                    }
                }
                break;
            }
            // Type 10 follower: not drawn in state 0. Once touched it tracks the target from
            // above, and after it is set down it spends a 40-tick window in which hits push it
            // away.
            case 10: {
                // All logic is skipped while Player.getAction() is 13, 14 or 20.
                switch (Player.getAction()) {
                    case 13:
                    case 14:
                    case 20: {
                        break;
                    }
                    default: {
                        Hero hero = null;
                        switch (this.state) {
                            case 0: {
                                if (!this.stage.getPlayer().collidesWith(this, 0)) break;
                                // Activates only when no other attached type-10 sprite in the
                                // first firstSlot + 20 slots is past state 0, so only one follower
                                // at a time leaves state 0 this way.
                                int count = this.stage.firstSlot + 20;
                                boolean alone = true;
                                for (int index = 0; index < count; ++index) {
                                    if (this.stage.getSprite(index) == null || !this.stage.getSprite(index).attached || this.stage.getSprite(index).slot == this.slot || this.stage.getSprite(index).type != 10 || ((EnemySprite) this.stage.getSprite(index)).state == 0) continue;
                                    alone = false;
                                    break;
                                }
                                if (!alone) break;
                                this.setState(1);
                                this.setFacingAnim(0);
                                this.snapToTarget();
                                this.setCountdown(30);
                                break;
                            }
                            case 1: {
                                // Position comes from last tick's camX and camY before they are
                                // refreshed to 10 pixels above the player, so the sprite trails by
                                // one tick.
                                this.xFixed = this.camX;
                                this.yFixed = this.camY;
                                this.camX = this.stage.getPlayer().xFixed;
                                this.camY = this.stage.getPlayer().yFixed - 10240;
                                if (this.tickCountdown() && this.stage.getPlayer().grounded) {
                                    // Continues only when Player.getAction() returns 0 or 1; any
                                    // other action waits for a later tick.
                                    if (Player.getAction() != 0) {
                                        if (Player.getAction() != 1) break;
                                    }
                                    this.snapToTarget();
                                    // After snapping onto the target, it stays in state 1 while
                                    // its box overlaps a tile or a Hero found in the scan.
                                    if (this.isBlocked()) {
                                        this.setState(1);
                                        this.setFacingAnim(0);
                                    } else {
                                        int index;
                                        // hero keeps the last type-40 sprite seen, so once one is
                                        // found every later index is also tested against it.
                                        // Finishing the loop without a break means no overlap.
                                        for (index = 0; index < this.stage.getSprites().length; ++index) {
                                            if (this.stage.getSprite(index) == null) continue;
                                            if (this.stage.getSprite(index).type == 40) {
                                                hero = (Hero) this.stage.getSprite(index);
                                            }
                                            if (hero == null || !this.collidesWith(hero, 0)) continue;
                                            this.setState(1);
                                            this.setFacingAnim(0);
                                            break;
                                        }
                                        if (index >= this.stage.getSprites().length) {
                                            // Clear to settle: stop all motion, restart the
                                            // animation and wait 15 ticks.
                                            this.setState(2);
                                            this.resetMotion();
                                            this.frameTick = 0;
                                            this.setCountdown(15);
                                        }
                                    }
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                if (!this.tickCountdown()) break;
                                // Opens a 40-tick window in state 3.
                                this.setFacingAnim(1);
                                this.setState(3);
                                this.setCountdown(40);
                                break;
                            }
                            case 3: {
                                if (this.tickCountdown()) {
                                    this.setState(5);
                                    this.setCountdown(10);
                                    this.setFacingAnim(0);
                                    this.charging = false;
                                    this.velX = 0;
                                    break;
                                }
                                // While charging, velX pushes along the facing, away from the
                                // player, and shrinks by 3 pixels each tick. Example: 10, 7 and 4
                                // pixels, then accelStep reaches -2048 and the push ends with
                                // accelStep reset to 0.
                                this.facePlayer();
                                if (this.charging) {
                                    this.stage.getEngine().startAnimation(1);
                                    if (this.flipped) {
                                        this.velX = this.accelStep;
                                    } else {
                                        this.velX = -this.accelStep;
                                    }
                                    this.accelStep += this.maxSpeed;
                                }
                                if (this.accelStep >= 0) break;
                                this.accelStep = 0;
                                this.velX = 0;
                                this.charging = false;
                                break;
                            }
                            case 5: {
                                // After 10 ticks it snaps back to the target and follows again for
                                // 30 ticks.
                                if (!this.tickCountdown()) break;
                                this.setState(1);
                                this.snapToTarget();
                                this.setCountdown(30);
                            }
                        }
                    }
                }
                break;
            }
            // Type 11 swooper: when the player passes below, it flies down to a goal beside the
            // player, then climbs away and removes itself once off screen.
            case 11: {
                switch (this.state) {
                    case 0: {
                        // The goal is 48 pixels from the player on the sprite's own side, at the
                        // player's height.
                        if (!this.isPlayerBelow(100)) break;
                        this.setState(1);
                        if (this.xFixed > this.stage.getPlayer().xFixed) {
                            this.setGoal(this.stage.getPlayer().xFixed + 49152, this.stage.getPlayer().yFixed);
                            break;
                        }
                        this.setGoal(this.stage.getPlayer().xFixed - 49152, this.stage.getPlayer().yFixed);
                        break;
                    }
                    case 1: {
                        // Plays animation 1 once with looping off, then restores looping for the
                        // flight.
                        this.setFacingAnim(1);
                        this.looping = false;
                        if (!this.isFrameEnded()) break;
                        this.setState(2);
                        this.looping = true;
                        break;
                    }
                    case 2: {
                        this.facePlayer();
                        switch (this.stage3) {
                            case 0: {
                                this.setFacingAnim(2);
                                int distanceX = this.goalX - this.xFixed;
                                int distanceY = this.goalY - this.yFixed;
                                // A zero x distance becomes one pixel so the division is never by
                                // zero. stepX covers a tenth of the x distance per tick, and stepY
                                // keeps the slope but is never negative. Example: dx -100 and dy
                                // 80 pixels give stepX -10 and stepY 8 pixels.
                                if (distanceX == 0) {
                                    distanceX = 1024;
                                }
                                this.stepX = distanceX / 10;
                                this.stepY = Math.abs(distanceY * this.stepX / distanceX);
                                ++this.stage3;
                                break;
                            }
                            case 1: {
                                // Flies at the base step until within 50 pixels of goalX.
                                if (Math.abs(this.goalX - this.xFixed) < 51200) {
                                    ++this.stage3;
                                    this.setFacingAnim(3);
                                }
                                this.velX = this.stepX;
                                this.velY = this.stepY;
                                break;
                            }
                            case 2: {
                                // Flies half again as fast. Once either axis is within one and a
                                // half steps, a final velocity takes it straight to 16 pixels
                                // above the goal.
                                if (Math.abs(this.goalX - this.xFixed) <= Math.abs(this.stepX * 3 / 2) || Math.abs(this.goalY - this.yFixed) - 16384 <= Math.abs(this.stepY * 3 / 2)) {
                                    this.velX = this.goalX - this.xFixed;
                                    this.velY = this.goalY - 16384 - this.yFixed;
                                    this.setFacingAnim(2);
                                    ++this.stage3;
                                    break;
                                }
                                this.velX = this.stepX * 3 / 2;
                                this.velY = this.stepY * 3 / 2;
                                break;
                            }
                            case 3: {
                                // Climbs away at 8 pixels per tick on both axes, keeping the x
                                // direction of the swoop.
                                if (this.stepX <= 0) {
                                    this.velX = -8192;
                                } else {
                                    this.velX = 8192;
                                }
                                this.velY = -8192;
                            }
                        }
                        // Once off screen it is removed through the stage by its slot.
                        if (!this.isOffScreen()) break;
                        this.stage.removeActor(this.slot);
                        break;
                    }
                    case 4: {
                        // State 4 is set by the charge check at the end of act; the next call
                        // spawns effect 3 and removes the sprite.
                        this.spawnAt(3);
                        this.remove();
                    }
                }
                break;
            }
            // Type 12 crawler on a floor or, when vertically flipped, on a ceiling.
            case 12: {
                switch (this.state) {
                    case 0: {
                        if ((this.flipBits & 0x40000000) != 0) {
                            // hanging from the ceiling: drop when the player passes below with nothing in between
                            this.steer('-');
                            // Drops only when the player's y is lower, the sprite is within 32
                            // pixels horizontally, and every tile from its box bottom down to the
                            // player's y is empty, sampled one tile height apart.
                            if (this.yFixed >= this.stage.getPlayer().yFixed) break;
                            int distance = Math.abs(this.xFixed - this.stage.getSprite(0).xFixed >> 10);
                            if (distance > 32) break;
                            int fromY = this.yFixed;
                            int toY = this.stage.getSprite(0).yFixed;
                            TileView map = this.stage.getTileMap();
                            int column = this.xFixed >> 10;
                            int fromRow = (fromY >> 10) + this.boundBottom;
                            int toRow = toY >> 10;
                            int tileHeight = this.stage.getTileMap().tileHeight;
                            boolean blocked = false;
                            for (int row = fromRow; row < toRow; row += tileHeight) {
                                if (map.getCellTile(column, row) == 0) continue;
                                blocked = true;
                                break;
                            }
                            if (blocked) break;
                            this.state = 1;
                            if ((this.flipBits & Integer.MIN_VALUE) != 0) {
                                this.setFrame(-2147483647);
                            } else {
                                this.setFrame(1);
                            }
                            this.velX = 0;
                            this.velY = 2048;
                            // Starts falling at 2 pixels per tick after a 36-pixel shift down.
                            this.yFixed += 36864;
                            break;
                        }
                        // A fired crawler does not steer; resolveTiles makes it fall off ledges
                        // instead.
                        if (this.fired) break;
                        this.steer('+');
                        break;
                    }
                    case 1: {
                        // Landed: walks again at 2 pixels per tick, left when the high bit is
                        // clear and right when it is set.
                        if (!this.landOnFloor()) break;
                        // Computed before landOnGround's prevYFixed is cleared, so the sprite settles
                        // exactly on the ground contact line.
                        int groundY = this.yFixed + this.prevYFixed + (this.boundBottom << 10);
                        this.state = 0;
                        if ((this.flipBits & Integer.MIN_VALUE) != 0) {
                            this.setFrame(Integer.MIN_VALUE);
                            this.velX = 2048;
                        } else {
                            this.setFrame(0);
                            this.velX = -2048;
                        }
                        this.velY = 0;
                        this.yFixed = groundY - (this.boundBottom << 10);
                        break;
                    }
                    case 2: {
                        // State 2 is the hit frame from onUpdateHook; once it ends, charge drops
                        // to zero.
                        if (!this.frameEnded) break;
                        this.charge = 0;
                    }
                }
                // Contact with the player is checked every tick in any state.
                Player player = (Player) this.stage.getPlayer();
                if (this.collidesWith(player, 0)) {
                    player.onTouch(this);
                }
                break;
            }
            // Type 13 floor walker, active only after stage.finished; it changes floors by ladder,
            // or by vanishing after a hit and reappearing on a random floor.
            case 13: {
                // Until then it stands still and returns at once, skipping runPending and the
                // charge check.
                if (!this.stage.finished) {
                    this.velX = 0;
                    this.resetMotion();
                    return;
                }
                switch (this.state) {
                    case 0: {
                        if (!this.flipped) {
                            // Walks 4 pixels per tick in its facing; only variant 0 looks for
                            // ladders.
                            this.velX = 4096;
                        } else {
                            this.velX = -4096;
                        }
                        this.setFacingAnim(0);
                        if (this.variant != 0) break;
                        // Samples the trailing edge of the box: boundLeft when facing right and
                        // boundRight when facing left.
                        int column = !this.flipped ? (this.xFixed >> 10) + this.boundLeft : (this.xFixed >> 10) + this.boundRight;
                        // look upward for the nearest ladder, floor or wall tile
                        int upRow = this.yFixed >> 10;
                        int upTile = this.tileMap.getCellTile(column, upRow);
                        // Searches upward in 8-pixel steps, and a row below zero ends the search.
                        while (upTile != 1 && upTile != 3 && upTile != 10 && upRow >= 0) {
                            upRow -= 8;
                            upTile = this.tileMap.getCellTile(column, upRow);
                        }
                        boolean climbing = false;
                        // At most one roll per floor. randomBelow(10) above 4 climbs and sets both
                        // gates to -1; a failed roll sets only leftTries.
                        if (upTile == 3 && this.leftTries >= 0 && this.rightTries >= 0) {
                            // yFixed >> 14 is a 16-pixel row; climbing is only offered when the
                            // sprite is at least 3 rows below rightColumns[3].
                            if (this.yFixed >> 14 >= this.rightColumns[3] + 3) {
                                this.leftTries = GraphicsUtil.randomBelow(10);
                                if (this.leftTries > 4) {
                                    this.setState(5);
                                    this.rightTries = -1;
                                    this.leftTries = -1;
                                    climbing = true;
                                } else {
                                    this.leftTries = -1;
                                }
                            }
                        } else if (this.leftTries == -1 && upTile == 1) {
                            this.leftTries = 0;
                        }
                        if (climbing) break;
                        // look downward the same way
                        int downRow = this.yFixed >> 10;
                        int downTile = this.tileMap.getCellTile(column, downRow);
                        // Steps down until tile 1, 3 or 10; the map height ends the search at the
                        // bottom of the map.
                        while (downTile != 1 && downTile != 3 && downTile != 10 && downRow < this.tileMap.getMapHeight()) {
                            downRow += 8;
                            downTile = this.tileMap.getCellTile(column, downRow);
                        }
                        if (downTile == 3 && this.rightTries >= 0 && this.leftTries >= 0) {
                            // Going down is offered only while the 16-pixel row is at most
                            // rightColumns[0] - 3, which is 62.
                            if (this.yFixed >> 14 > this.rightColumns[0] - 3) break;
                            this.rightTries = GraphicsUtil.randomBelow(10);
                            if (this.rightTries > 4) {
                                this.setState(6);
                                this.rightTries = -1;
                                this.leftTries = -1;
                                break;
                            }
                            this.rightTries = -1;
                        }
                        if (this.rightTries == -1 && downTile == 1) {
                            this.rightTries = 0;
                        }
                        break;
                    }
                    case 2: {
                        // One tick after reappearing, it walks again.
                        this.setState(0);
                        break;
                    }
                    case 3: {
                        // The stagger countdown ends in state 2, where resolveTiles moves the
                        // sprite to randomX on another floor.
                        if (!this.tickCountdown()) break;
                        this.setState(2);
                        // The horizontal spot is derived from level in 16-pixel units, then
                        // shifted into fixed point.
                        this.randomX = GraphicsUtil.randomInRange(this.level << 4, this.level << 4);
                        this.randomX <<= 10;
                        this.velX = 0;
                        this.accelX = 0;
                        this.setFacingAnim(0);
                        break;
                    }
                    case 4: {
                        // As with type 11, it spawns death effect 3 and is removed on the call
                        // after charge runs out.
                        this.spawnAt(3);
                        this.remove();
                        break;
                    }
                    case 5: {
                        // Climbs at 4 pixels per tick until the tile 52 pixels below its y is tile
                        // 3.
                        this.velX = 0;
                        this.velY = -4096;
                        int row = (this.yFixed >> 10) + 48 + 4;
                        int column = !this.flipped ? (this.xFixed >> 10) + this.boundLeft : (this.xFixed >> 10) + this.boundRight;
                        if (this.tileMap.getCellTile(column, row) != 3) break;
                        this.setState(0);
                        this.velY = 0;
                        break;
                    }
                    case 6: {
                        // Descends at 4 pixels per tick until the tile 4 pixels below its y is
                        // tile 1.
                        this.velX = 0;
                        this.velY = 4096;
                        int row = (this.yFixed >> 10) + 4;
                        int column = !this.flipped ? (this.xFixed >> 10) + this.boundLeft : (this.xFixed >> 10) + this.boundRight;
                        if (this.tileMap.getCellTile(column, row) != 1) break;
                        this.setState(0);
                        this.velY = 0;
                        break;
                    }
                }
                break;
            }
            // Type 14 drifts off from above the player and is removed once off screen.
            case 14: {
                switch (this.state) {
                    case 0: {
                        // Needs the player lower, within 120 pixels horizontally and less than 128
                        // pixels down.
                        if (!this.isPlayerBelow(120) || this.stage.getPlayer().yFixed >= this.yFixed + 131072) break;
                        this.setState(5);
                        this.facePlayer();
                        this.jumpTargetY = this.yFixed + (GraphicsUtil.randomInRange(10, 40) << 10);
                        this.setFacingAnim(1);
                        break;
                    }
                    case 2: {
                        // Moves by changing its position directly by 16 pixels per tick, sideways
                        // in its facing and down until jumpTargetY.
                        if (this.flipped) {
                            this.xFixed -= 16384;
                        } else {
                            this.xFixed += 16384;
                        }
                        if (this.yFixed < this.jumpTargetY) {
                            this.yFixed += 16384;
                        }
                        if (!this.isOffScreen()) break;
                        this.remove();
                        break;
                    }
                    case 5: {
                        // Each tick picks a new angle of 20 to 50 degrees and aims upward along
                        // its facing, scaled by 16.
                        int angle = GraphicsUtil.randomInRange(20, 50);
                        if (this.flipped) {
                            this.velX = -16 * GraphicsUtil.cosDegrees(angle);
                            this.velY = -16 * GraphicsUtil.sinDegrees(angle);
                        } else {
                            this.velX = 16 * GraphicsUtil.cosDegrees(angle);
                            this.velY = -16 * GraphicsUtil.sinDegrees(angle);
                        }
                        if (!this.isOffScreen()) break;
                        this.remove();
                    }
                }
                break;
            }
            // Type 28 with variant 1 loops four phases: wait, play frame 1, hold frame 2 for 20
            // ticks, play frame 3, then hold frame 0 for 20 ticks. Variant 0 does nothing here.
            case 28: {
                switch (this.variant) {
                    case 1: {
                        switch (this.phase) {
                            case 0: {
                                if (!this.tickCountdown()) break;
                                this.phase = 1;
                                this.setFrame(1);
                                break;
                            }
                            case 1: {
                                if (!this.frameEnded) break;
                                this.setCountdown(20);
                                this.phase = 2;
                                this.setFrame(2);
                                break;
                            }
                            case 2: {
                                if (!this.tickCountdown()) break;
                                this.phase = 3;
                                this.setFrame(3);
                                break;
                            }
                            case 3: {
                                if (!this.frameEnded) break;
                                this.setCountdown(20);
                                this.phase = 0;
                                this.setFrame(0);
                            }
                        }
                    }
                }
                break;
            }
            // Type 31 covers both an emitter and its shots, and both hurt the player on contact.
            case 31: {
                switch (this.subState) {
                    case 0: {
                        // Every delay ticks it spawns a type 31 shot placed with this sprite's
                        // transform. The sign of the shot's speed comes from the shot's own flip
                        // after placement, and the emitter then plays firing frame 2.
                        if (this.tickCountdown()) {
                            this.setCountdown(this.delay);
                            EnemySprite shot = (EnemySprite) this.stage.spawn(31, -1);
                            shot.subState = 1;
                            shot.place(this.transform, this.xFixed >> 10, this.yFixed >> 10);
                            shot.charge = 10;
                            if (shot.flipped) {
                                shot.velX = this.force;
                            } else {
                                shot.velX = -this.force;
                            }
                            this.setFrame(2 | this.flipBits);
                        }
                        // When firing frame 2 ends, the emitter returns to the rest frame saved at
                        // load.
                        if (this.isFrameEnded() && this.frame == 2) {
                            this.setFrame(this.spawnType);
                        }
                        break;
                    }
                    case 1: {
                        // A flipped shot moves right and ends once its left edge passes the right
                        // screen edge; an unflipped one ends once its right edge passes the left
                        // edge. Both use the engine's camera snapshot.
                        if (this.flipped) {
                            if ((this.xFixed >> 10) + this.boundLeft > (GameEngine.cameraXSnapshot >> 10) + 240) {
                                this.charge = 0;
                            }
                        } else if ((this.xFixed >> 10) + this.boundRight < GameEngine.cameraXSnapshot >> 10) {
                            this.charge = 0;
                        }
                        switch (this.subState) {
                            case 1: {
                                // A shot also ends when its leading edge, boundRight when flipped
                                // and boundLeft otherwise, lies in a solid tile at the shot's y.
                                if (this.flipped) {
                                    int row = this.yFixed >> 10;
                                    int column = (this.xFixed >> 10) + this.boundRight;
                                    if (!this.isSolidTile(this.stage.getTileMap().getCellTile(column, row))) break;
                                    this.charge = 0;
                                    break;
                                }
                                int row = this.yFixed >> 10;
                                int column = (this.xFixed >> 10) + this.boundLeft;
                                if (!this.isSolidTile(this.stage.getTileMap().getCellTile(column, row))) break;
                                this.charge = 0;
                            }
                        }
                    }
                }
                // Slot 0 is cast to Player here.
                Player player = (Player) this.stage.getSprite(0);
                if (this.collidesWith(player, 0)) {
                    player.onTouch(this);
                }
                break;
            }
            // Type 51 kind 1 hangs on a thread and drops onto the player.
            case 51: {
                switch (this.kind) {
                    case 1: {
                        switch (this.state) {
                            case 0: {
                                Player player = (Player) this.stage.getPlayer();
                                // Needs the player lower and within 64 pixels horizontally.
                                if (player.yFixed <= this.yFixed || Math.abs(player.xFixed - this.xFixed >> 10) > 64) break;
                                // Rows and column are aligned down to 16 pixels. Example: y 40 and
                                // player y 100 check rows 32 to 96; reaching 112 with no solid
                                // tile starts the drop.
                                int fromRow = (this.yFixed >> 10) / 16 << 4;
                                int toRow = (player.yFixed >> 10) / 16 << 4;
                                int column = (this.xFixed >> 10) / 16 << 4;
                                // drop only when no solid tile lies between it and the player
                                for (int row = fromRow; ; row += 16) {
                                    if (row > toRow) {
                                        this.state = 2;
                                        this.setFrame(4 | this.flipBits);
                                        this.setCountdown(5);
                                        break;
                                    }
                                    if (this.isSolidTile(this.stage.getTileMap().getCellTile(column, row))) break;
                                }
                                break;
                            }
                            case 1: {
                                Player player = (Player) this.stage.getPlayer();
                                // Hurts on contact only while on frame 0, before landing, and ends
                                // on the last tick of landing frame 1.
                                if (this.frame == 0 && this.collidesWith(player, 0)) {
                                    player.onTouch(this);
                                }
                                if (this.frame != 1 || this.frameTick != this.frameLength - 1) break;
                                this.charge = 0;
                                break;
                            }
                            case 2: {
                                // After 5 ticks it falls at 15 pixels per tick.
                                if (!this.tickCountdown()) break;
                                this.velY = 15360;
                                this.state = 1;
                                this.setFrame(0 | this.flipBits);
                                break;
                            }
                            case 3: {
                                Player player = (Player) this.stage.getPlayer();
                                if (!this.collidesWith(player, 0)) break;
                                player.onTouch(this);
                            }
                        }
                    }
                }
                break;
            }
            // Type 53 mode 1 falls onto a player directly beneath it.
            case 53: {
                switch (this.mode) {
                    case 1: {
                        switch (this.state) {
                            case 0: {
                                Player player = (Player) this.stage.getPlayer();
                                // Needs the player lower and within 16 pixels. Rows step by 16
                                // from its exact pixel y, without tile alignment.
                                if (player.yFixed <= this.yFixed || Math.abs(player.xFixed - this.xFixed >> 10) > 16) break;
                                int fromRow = this.yFixed >> 10;
                                int toRow = player.yFixed >> 10;
                                int column = this.xFixed >> 10;
                                for (int row = fromRow; ; row += 16) {
                                    if (row >= toRow) {
                                        this.setCountdown(10);
                                        this.startX = this.xFixed;
                                        this.state = 2;
                                        break;
                                    }
                                    if (this.isSolidTile(this.stage.getTileMap().getCellTile(column, row))) break;
                                }
                                break;
                            }
                            case 1: {
                                Player player = (Player) this.stage.getPlayer();
                                // On contact it hurts the player and stops on frame 1, then ends
                                // on that frame's last tick.
                                if (this.collidesWith(player, 0)) {
                                    player.onTouch(this);
                                    this.setFrame(1);
                                    this.prevYFixed = 0;
                                    this.velY = 0;
                                }
                                if (this.frame != 1 || this.frameTick != this.frameLength - 1) break;
                                this.charge = 0;
                                break;
                            }
                            case 2: {
                                // shake in place before falling
                                if (this.getCountdown() % 2 == 0) {
                                    // Alternates one pixel either side of startX by the parity of
                                    // the countdown for 10 ticks, then falls at 15 pixels per tick
                                    // from startX.
                                    this.xFixed = this.startX - 1024;
                                } else {
                                    this.xFixed = this.startX + 1024;
                                }
                                if (!this.tickCountdown()) break;
                                this.xFixed = this.startX;
                                this.velY = 15360;
                                this.state = 1;
                            }
                        }
                    }
                }
                break;
            }
        }
        this.runPending();
        // charge is the hit count left. Types 3, 4 and 8 spawn effect 3 and then reach remove.
        // Types 10, 11 and 13 enter state 4 without removal, and type 14 is never removed here.
        // Types 31 and 51 vanish with no effect, and other types are simply removed.
        if (this.charge <= 0) {
            switch (this.type) {
                case 3:
                case 4:
                case 8: {
                    this.spawnAt(3);
                    break;
                }
                case 10: {
                    // Type 10 state 4 is the sink that draw plays out before removing the sprite.
                    this.velX = 0;
                    this.setState(4);
                    return;
                }
                case 11: {
                    this.setState(4);
                    return;
                }
                case 13: {
                    this.setState(4);
                    return;
                }
                case 14: {
                    return;
                }
                case 31: {
                    this.remove();
                    return;
                }
                case 51: {
                    this.remove();
                    return;
                }
                default: {
                    break;
                }
            }
            this.remove();
        }
    }

    /**
     * Settles tile contact per type after movement. Wall checks come first; floor, ceiling or
     * landing checks follow only for the types that have them.
     */
    @Override
    public final void resolveTiles() {
        switch (this.type) {
            case 3: {
                this.blockLeft();
                this.blockRight();
                // The ceiling is tested only when the sprite did not land, and either outcome ends
                // the method.
                if (!this.landOnFloor() && this.hitCeiling()) {
                    return;
                }
                break;
            }
            case 4: {
                // A wall reverses the dash in state 1: blocked on the left it dashes right,
                // blocked on the right it dashes left.
                if (this.blockLeft()) {
                    this.setMotion(1, 0);
                    this.state = 1;
                }
                if (this.blockRight()) {
                    this.setMotion(1, Integer.MIN_VALUE);
                    this.state = 1;
                }
                if (!this.landOnFloor() && this.hitCeiling()) {
                    return;
                }
                break;
            }
            case 8: {
                // Wall contact sends type 8 into its walk state, facing away from the wall.
                if (this.blockLeft()) {
                    this.setState(1);
                    this.setMotion(1, 0);
                }
                if (this.blockRight()) {
                    this.setState(1);
                    this.setMotion(1, Integer.MIN_VALUE);
                }
                if (!this.landOnFloor() && this.hitCeiling()) {
                    return;
                }
                break;
            }
            case 9: {
                // Type 9 checks walls, then runs the type 51 ground test below.
                this.blockLeft();
                this.blockRight();
            }
            // type 9 continues with the falling check below
            case 51: {
                // Skipped when not moving vertically or already on landing frame 1; a landing
                // calls onLanded.
                if (this.velY == 0) {
                    return;
                }
                if (this.frame == 1) {
                    return;
                }
                if (this.landOnFloor()) {
                    this.onLanded();
                    return;
                }
                break;
            }
            case 10: {
                switch (this.state) {
                    // Type 10 gets wall handling only in states 2 and 3: push-out in state 2,
                    // blocking in state 3.
                    case 2: {
                        this.pushOutLeft();
                        this.pushOutRight();
                        break;
                    }
                    case 3: {
                        this.blockLeft();
                        this.blockRight();
                        return;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 12: {
                // No tile work during hit frame 2.
                if (this.frame == 2) {
                    return;
                }
                if (this.blockLeft()) {
                    // A left wall sets the high bit and moves the crawler right at 2 pixels per
                    // tick.
                    this.setFrame(0 | this.flipBits | 0x80000000);
                    this.velX = 2048;
                }
                if (this.blockRight()) {
                    // Written as flipBits XOR the flip bit, so a right-wall hit toggles the
                    // facing rather than forcing left.
                    this.setFrame(0 | this.flipBits ^ 0x80000000);
                    this.velX = -2048;
                }
                // A fired crawler in state 0 with no floor under it starts to fall, as in state 1.
                if (this.fired && this.state == 0 && !this.landOnFloor()) {
                    if ((this.flipBits & 0x80000000) != 0) {
                        this.setFrame(-2147483647);
                    } else {
                        this.setFrame(1);
                    }
                    this.state = 1;
                    this.velX = 0;
                    this.velY = 2048;
                    return;
                }
                break;
            }
            case 13: {
                // In state 2 it reappears at randomX on a candidate row at least 4 rows from the
                // current one. Candidates are 7 or more rows apart, so at most one is ever
                // rejected. Example: current row 61 rejects leftColumns[1] (61) but accepts 68 or
                // 54.
                if (this.state == 2) {
                    // reappear on a random floor that differs from the current one
                    this.xFixed = this.randomX;
                    if (this.variant == 1) {
                        int currentRow = this.yFixed >> 10 >> 4;
                        int pick;
                        do {
                            pick = GraphicsUtil.randomBelow(3);
                        } while (this.leftColumns[pick] - 3 <= currentRow && currentRow <= this.leftColumns[pick] + 3);
                        // Row number times 16 pixels, put into fixed point by the shift of 14.
                        this.yFixed = this.leftColumns[pick] << 14;
                    } else {
                        int currentRow = this.yFixed >> 10 >> 4;
                        int pick;
                        do {
                            pick = GraphicsUtil.randomBelow(4);
                        } while (this.rightColumns[pick] - 3 <= currentRow && currentRow <= this.rightColumns[pick] + 3);
                        this.yFixed = this.rightColumns[pick] << 14;
                    }
                    // Pushes out of a wall on the right first, otherwise on the left.
                    if (!this.pushOutRight()) {
                        this.pushOutLeft();
                    }
                    break;
                }
                // Outside state 2, walls turn it around; flipped means facing left.
                if (this.blockLeft()) {
                    this.flipped = false;
                }
                if (this.blockRight()) {
                    this.flipped = true;
                }
                return;
            }
            case 31: {
                // Shots get no tile resolution here; act checks solid tiles itself.
                return;
            }
            case 53: {
                if (this.velY == 0) {
                    return;
                }
                if (this.frame == 1) {
                    return;
                }
                if (this.landOnFloor()) {
                    this.onLanded();
                    return;
                }
                break;
            }
            default: {
                super.resolveTiles();
                break;
            }
        }
    }

    /**
     * Types 51 and 53 settle on landing frame 1 with vertical speed cleared; type 51 also enters
     * state 1.
     */
    private void onLanded() {
        switch (this.type) {
            case 3:
            case 4:
            case 8:
            case 9: {
                return;
            }
            case 51: {
                this.state = 1;
                this.setFrame(1);
                this.velY = 0;
                return;
            }
            case 53: {
                this.setFrame(1);
                this.prevYFixed = 0;
                this.velY = 0;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Reads the placement record through Sprite, clears motion and sets each type's starting
     * state, charge and parameters; per-type settings start at byte 7. Always returns true.
     */
    @Override
    public final boolean loadData(byte[] dataArray) {
        super.loadData(dataArray);
        this.resetMotion();
        switch (this.type) {
            case 3: {
                this.setState(0);
                // Home column for the walk back.
                this.anchorX = this.xFixed >> 10;
                this.charge = 20;
                break;
            }
            case 4: {
                this.setState(0);
                this.charge = 10;
                break;
            }
            case 5: {
                this.setState(0);
                // Walk speed of 6 pixels per tick.
                this.speed = 6144;
                this.setMotion(0, this.flipOffset());
                this.setCountdown(GraphicsUtil.randomInRange(10, 30));
                this.charge = 10;
                break;
            }
            case 6: {
                GraphicsUtil.randomInRange(10, 15);
                this.setCountdown(GraphicsUtil.randomInRange(10, 15));
                if (this.flipped) {
                    this.velX = -2048;
                } else {
                    this.velX = 2048;
                }
                // Landing height for later hops.
                this.homeY = this.yFixed;
                this.charge = 10;
                break;
            }
            case 8: {
                this.setState(0);
                this.setMotion(0, this.flipOffset());
                this.charge = 10;
                break;
            }
            case 9: {
                // Home point for the return trip.
                this.targetX = this.xFixed;
                this.targetY = this.yFixed;
                this.charge = 10;
                this.state = 0;
                break;
            }
            case 10: {
                this.tileMap = this.stage.getTileMap();
                // Nine bubble frame counters, all starting at frame 0.
                this.bubbles = new int[9];
                for (int index = 0; index < this.bubbles.length; ++index) {
                    this.bubbles[index] = 0;
                }
                this.state = 0;
                this.charge = 30;
                // The recoil push starts at 10 pixels per tick and changes by -3 per tick.
                this.accelStep = 10240;
                this.maxSpeed = -3072;
                break;
            }
            case 11:
            case 14: {
                // A single hit removes types 11 and 14.
                this.charge = 1;
                this.state = 0;
                break;
            }
            case 12: {
                this.state = 0;
                // With the high bit clear the crawler walks left; with it set, right.
                if ((this.flipBits & 0x80000000) == 0) {
                    this.velX = -2048;
                } else {
                    this.velX = 2048;
                }
                this.charge = 10;
                this.fired = false;
                break;
            }
            case 13: {
                this.tileMap = this.stage.getTileMap();
                this.charge = 10;
                // Candidate floor heights in 16-pixel rows; variant 1 reappears on leftColumns,
                // other variants on rightColumns, and act() also compares yFixed against
                // rightColumns.
                this.leftColumns = new int[3];
                // Example: row 68 lies 68 × 16 = 1088 pixels down.
                this.rightColumns = new int[4];
                this.leftColumns[0] = 68;
                this.leftColumns[1] = 61;
                this.leftColumns[2] = 54;
                this.rightColumns[0] = 65;
                this.rightColumns[1] = 57;
                this.rightColumns[2] = 50;
                this.rightColumns[3] = 43;
                // Bytes 11 and 12 carry the variant and level.
                this.variant = dataArray[11];
                this.level = dataArray[12];
                break;
            }
            case 28: {
                // Byte 7 above zero selects the cycling variant with a first wait of 20 ticks.
                this.direction = dataArray[7];
                if (this.direction > 0) {
                    this.variant = 1;
                    this.setCountdown(20);
                } else {
                    this.variant = 0;
                }
                this.charge = 10;
                break;
            }
            case 31: {
                // The load transform is kept as the rest frame; bytes 7 to 9 give the role, the
                // shot interval and the whole-pixel shot speed.
                this.spawnType = this.transform;
                this.subState = dataArray[7];
                this.delay = dataArray[8];
                // Example: byte 9 of 3 gives 3072, three pixels per tick.
                this.force = dataArray[9] << 10;
                this.setCountdown(this.delay);
                this.charge = 10;
                break;
            }
            case 51: {
                this.kind = dataArray[7];
                int tileWidth = this.stage.getTileMap().tileWidth;
                int tileHeight = this.stage.getTileMap().tileHeight;
                // Starting row and column aligned down to whole tiles.
                int row = (this.yFixed >> 10) / tileHeight * tileHeight;
                int column = (this.xFixed >> 10) / tileWidth * tileWidth;
                int[] hit = new int[]{0};
                // find the ceiling the thread hangs from
                if (this.scanTiles(column, row, column, 0, 0, -tileHeight, hit, 1)) {
                    // scanTiles walks up one tile at a time toward row 0; on a hit, the thread
                    // anchor is the bottom of that tile at the sprite's x.
                    this.trailY = hit[0] + tileHeight;
                    this.trailX = this.xFixed >> 10;
                }
                this.charge = 10;
                break;
            }
            case 53: {
                this.mode = dataArray[7];
                this.charge = 10;
                break;
            }
            default: {
                break;
            }
        }
        return true;
    }

    /**
     * Positions a runtime-spawned sprite through Sprite, clears motion and sets type-specific
     * start values; types 4 and 9 keep their charge as it was.
     */
    @Override
    public final void place(int animation, int x, int y) {
        super.place(animation, x, y);
        this.resetMotion();
        switch (this.type) {
            case 3: {
                // A placed type 3 starts in its chase state, with its current column as home.
                this.setState(2);
                this.anchorX = this.xFixed >> 10;
                this.charge = 20;
                return;
            }
            case 4: {
                return;
            }
            case 8: {
                // Only a frame-1 type 8 starts walking, with charge 10.
                switch (this.frame) {
                    case 1: {
                        this.setCountdown(10);
                        this.charge = 10;
                        this.setState(1);
                        break;
                    }
                }
                return;
            }
            case 9: {
                return;
            }
            case 12: {
                // Placed crawlers are marked fired and start falling.
                this.fired = true;
                this.state = 1;
                this.velX = 0;
                this.velY = 2048;
            }
            // type 12 also takes the shared charge below
            case 31: {
                this.charge = 10;
                break;
            }
        }
    }

    /**
     * Places at animation 0, then starts state 0 along flipBits with a 10 to 30 tick countdown and
     * charge 5. The random speed of 6 to 10 pixels per tick is what setMotion's type 5 walk uses.
     */
    protected final boolean launch(int animation, int x, int y, int flipBits) {
        this.place(0, x, y);
        this.resetMotion();
        this.speed = GraphicsUtil.randomInRange(6, 10) << 10;
        this.setState(0);
        this.setMotion(0, flipBits);
        this.setCountdown(GraphicsUtil.randomInRange(10, 30));
        this.charge = 5;
        this.accelY = 0;
        return true;
    }

    /**
     * idleTicks is reset even when the state does not change.
     */
    private void setState(int state) {
        this.idleTicks = 0;
        if (this.state == state) {
            return;
        }
        this.state = state;
    }

    /**
     * Skipped when frame and flip already match, so repeated calls do not rearm countdowns or
     * velocities. direction carries flip bits that are ORed into the frame.
     */
    private void setMotion(int action, int direction) {
        if (this.frame == action && direction == this.flipBits) {
            return;
        }
        switch (this.type) {
            case 3: {
                switch (action) {
                    case 2: {
                        // Walks 1 pixel per tick for 30 ticks; any nonzero direction walks left.
                        if (direction != 0) {
                            this.velX = -1024;
                        } else {
                            this.velX = 1024;
                        }
                        this.setCountdown(30);
                        break;
                    }
                    case 3: {
                        this.velX = 0;
                        this.setCountdown(5);
                        break;
                    }
                    case 4: {
                        this.velX = 0;
                        this.setCountdown(7);
                        break;
                    }
                    case 5: {
                        this.velX = 0;
                        // Coming from action 7 the recovery countdown is 0, otherwise 10.
                        if (this.frame == 7) {
                            this.setCountdown(0);
                            break;
                        }
                        this.setCountdown(10);
                        break;
                    }
                    case 6: {
                        this.setCountdown(1);
                        break;
                    }
                    case 7: {
                        // A fast knockback keeps its speed with a 1-tick countdown; a slower one
                        // drifts half a pixel per tick along the facing for 10 ticks.
                        if (Math.abs(this.velX) > 1024) {
                            this.setCountdown(1);
                            break;
                        }
                        this.setCountdown(10);
                        if (this.flipped) {
                            this.velX = -512;
                            break;
                        }
                        this.velX = 512;
                        break;
                    }
                }
                break;
            }
            case 4: {
                switch (action) {
                    case 1: {
                        // Dash of 15 pixels per tick.
                        if (direction != 0) {
                            this.velX = -15360;
                            break;
                        }
                        this.velX = 15360;
                    }
                }
                break;
            }
            case 5: {
                switch (action) {
                    case 0: {
                        // Walks at speed, to the left for a nonzero direction.
                        if (direction == 0) {
                            this.velX = this.speed;
                            break;
                        }
                        this.velX = -this.speed;
                        break;
                    }
                    case 1:
                    case 2:
                    case 3: {
                        this.velX = 0;
                        this.velY = 0;
                    }
                }
                break;
            }
            case 8: {
                switch (action) {
                    case 1: {
                        // Walks 1 pixel per tick for 10 ticks.
                        this.setCountdown(10);
                        if (direction == 0) {
                            this.velX = 1024;
                            break;
                        }
                        this.velX = -1024;
                        break;
                    }
                    case 2: {
                        this.velX = 0;
                        this.velY = 0;
                        break;
                    }
                    case 3: {
                        this.velX = 0;
                        this.velY = 0;
                        // The stagger lasts 35 ticks.
                        this.setCountdown(35);
                        break;
                    }
                    case 5: {
                        this.velX = 0;
                        this.velY = 0;
                        this.setCountdown(5);
                        break;
                    }
                }
                break;
            }
        }
        // The action number is the frame, and direction supplies its flip bits.
        this.setFrame(action | direction);
    }

    /**
     * False whenever charge is spent and always for type 14. Otherwise false in the listed states
     * of each type, and for type 13 also before stage.finished; true in all other cases.
     */
    protected final boolean canRunPending() {
        if (this.charge <= 0) {
            return false;
        }
        switch (this.type) {
            case 10: {
                switch (this.state) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                    case 5: {
                        return false;
                    }
                }
                break;
            }
            case 6: {
                switch (this.state) {
                    case 0:
                    case 1:
                    case 2:
                    case 5: {
                        return false;
                    }
                }
                break;
            }
            case 8: {
                switch (this.state) {
                    case 0:
                    case 3:
                    case 4: {
                        return false;
                    }
                }
                break;
            }
            case 13: {
                if (!this.stage.finished) {
                    return false;
                }
                switch (this.state) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6: {
                        return false;
                    }
                }
                break;
            }
            case 3: {
                switch (this.state) {
                    case 0:
                    case 1:
                    case 4: {
                        return false;
                    }
                }
                break;
            }
            case 4: {
                switch (this.state) {
                    case 0: {
                        return false;
                    }
                }
                break;
            }
            case 5: {
                switch (this.state) {
                    case 1: {
                        return false;
                    }
                }
                break;
            }
            case 9: {
                switch (this.state) {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 6: {
                        return false;
                    }
                }
                break;
            }
            case 14: {
                return false;
            }
            case 11: {
                switch (this.state) {
                    case 0:
                    case 1:
                    case 4: {
                        return false;
                    }
                }
                break;
            }
        }
        return true;
    }

    /**
     * Knocks the sprite back along the slot-0 sprite's facing with a mirrored effect, using action
     * 7 above 10 pixels per tick. Example: 12288 is 12 pixels, so action 7; 2048 gets action 6.
     */
    private void bounceOff(int impulse) {
        if (this.stage.getSprite(0).flipped) {
            this.spawnEffect(-2147483647);
            this.velX = -impulse;
        } else {
            this.spawnEffect(1);
            this.velX = impulse;
        }
        this.state = 6;
        if (Math.abs(this.velX) > 10240) {
            this.setMotion(7, this.flipBits);
            return;
        }
        this.setMotion(6, this.flipBits);
    }

    /**
     * One hit reaction per type. Player.reducedDamage halves the loss for types 3, 10 and 13,
     * while types 4, 6, 9 and 11 lose all charge at once.
     */
    public final void onUpdateHook() {
        switch (this.type) {
            case 3: {
                if (Player.reducedDamage) {
                    --this.charge;
                } else {
                    this.charge -= 2;
                }
                // The burst is mirrored by the player's facing; -2147483639 is the high bit plus
                // 9.
                if (this.stage.getPlayer().flipped) {
                    this.spawnBurst(-2147483639);
                } else {
                    this.spawnBurst(9);
                }
                this.state = 6;
                this.setMotion(7, this.flipOffset());
                return;
            }
            case 4: {
                this.charge = 0;
                return;
            }
            case 5: {
                this.state = 1;
                this.setFrame(1);
                return;
            }
            case 6: {
                this.charge = 0;
                this.spawnSplash();
                return;
            }
            case 8: {
                if (this.stage.getPlayer().xFixed < this.xFixed) {
                    this.spawnBurst(9);
                } else {
                    this.spawnBurst(-2147483639);
                }
                --this.charge;
                // At 2 charge or less type 8 falls into state 3, facing away from the player's
                // flipBits.
                if (this.charge <= 2) {
                    this.setState(3);
                    this.setMotion(3, this.stage.getPlayer().flipOffset() ^ 0x80000000);
                }
                return;
            }
            case 9: {
                this.charge = 0;
                this.spawnHitEffect();
                return;
            }
            case 10: {
                if (Player.reducedDamage) {
                    --this.charge;
                } else {
                    this.charge -= 2;
                }
                // Spawns a burst on the player's side and starts the state-3 push.
                this.recoil(9);
                return;
            }
            case 11: {
                this.charge = 0;
                this.stun(9);
                return;
            }
            case 12: {
                // Enters hit frame 2 once; further hits while on that frame change nothing.
                if (this.frame != 2) {
                    this.state = 2;
                    if ((this.flipBits & 0x80000000) == 0) {
                        this.setFrame(2);
                    } else {
                        this.setFrame(-2147483646);
                    }
                    this.prevYFixed = 0;
                    this.prevXFixed = 0;
                }
                return;
            }
            case 13: {
                if (Player.reducedDamage) {
                    this.charge -= 2;
                } else {
                    this.charge -= 4;
                }
                this.stagger(9);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Second hit reaction. reducedDamage lowers the loss for types 3, 10 and 13; type 9 spawns an
     * effect but keeps its charge.
     */
    public final void onActionHook() {
        Player player = (Player) this.stage.getPlayer();
        switch (this.type) {
            case 3: {
                if (Player.reducedDamage) {
                    this.charge -= 2;
                } else {
                    this.charge -= 5;
                }
                // the player's attack frame decides how far it is knocked back
                if (player.frameTick == 1) {
                    this.bounceOff(2048);
                }
                // Player attack frame 3 sends it off at 12 pixels per tick in the big knockback;
                // frame 1 gives 2 pixels per tick.
                if (player.frameTick == 3) {
                    this.bounceOff(12288);
                    return;
                }
                break;
            }
            case 4: {
                this.charge = 0;
                return;
            }
            case 6: {
                this.charge = 0;
                this.spawnSplash();
                return;
            }
            case 8: {
                // Burst 1, mirrored by which side the player is on.
                if (this.stage.getPlayer().xFixed < this.xFixed) {
                    this.spawnBurst(1);
                } else {
                    this.spawnBurst(-2147483647);
                }
                --this.charge;
                if (this.charge <= 2) {
                    this.setState(3);
                    this.setMotion(3, this.stage.getPlayer().flipOffset() ^ 0x80000000);
                }
                return;
            }
            case 9: {
                this.spawnHitEffect();
                return;
            }
            case 10: {
                if (Player.reducedDamage) {
                    this.charge -= 2;
                } else {
                    this.charge -= 4;
                }
                this.recoil(1);
                return;
            }
            case 11: {
                this.charge = 0;
                this.stun(1);
                return;
            }
            case 13: {
                if (Player.reducedDamage) {
                    this.charge -= 2;
                } else {
                    this.charge -= 4;
                }
                this.stagger(9);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Unpacks a packed action: the low 12 bits are the id, bit 15 becomes the high flip bit and
     * bit 14 the vertical bit 0x40000000. Example: 0x8001 gives id 1, mirrored. Only type 3 with
     * id 1 and type 28 react, and type 28 passes the packed value straight to setFrame.
     */
    protected final void setFrameFlags(int action) {
        int actionId = action & 0xFFF;
        int flipX = (action & 0x8000) == 0 ? 0 : Integer.MIN_VALUE;
        int flipY = (action & 0x4000) == 0 ? 0 : 0x40000000;
        switch (this.type) {
            case 3: {
                switch (actionId) {
                    case 1: {
                        this.setState(1);
                        this.setMotion(1, flipX | flipY);
                    }
                }
                return;
            }
            case 4: {
                return;
            }
            case 28: {
                this.setFrame(action);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Samples tiles across the box's next-tick x span, one tile width apart, on the row of its
     * next-tick y.
     */
    private void checkEdge() {
        TileView map = this.stage.getTileMap();
        int tileWidth = this.stage.getTileMap().tileWidth;
        int left = (this.xFixed + this.velX >> 10) + this.boundLeft;
        int right = (this.xFixed + this.velX >> 10) + this.boundRight;
        int row = this.yFixed + this.velY >> 10;
        for (int column = left; column <= right; column += tileWidth) {
            int tile = map.getCellTile(column, row);
            switch (this.type) {
                case 5: {
                    // Type 5 reverses on an empty tile by toggling the high bit of its facing.
                    if (tile == 0) {
                        this.prevXFixed = 0;
                        this.velX = 0;
                        this.setMotion(0, this.flipOffset() ^ 0x80000000);
                        return;
                    }
                    break;
                }
                case 6: {
                    // On tile 0 or 1, type 6 turns around and walks again at 2 pixels per tick for
                    // 10 to 15 ticks.
                    if (tile != 0 && tile != 1) {
                        break;
                    }
                    this.prevXFixed = 0;
                    this.velX = 0;
                    this.state = 0;
                    this.setCountdown(GraphicsUtil.randomInRange(10, 15));
                    if (this.flipped) {
                        this.velX = 2048;
                        this.setFrame(0);
                        return;
                    }
                    this.velX = -2048;
                    this.setFrame(Integer.MIN_VALUE);
                    return;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Draws with screen y shifted down 33 pixels and culls against a 240 by 320 area. Types 10 and
     * 13 are hidden in some states, type 51 adds its thread, and errors while drawing are printed,
     * not thrown.
     */
    @Override
    public final void draw(Graphics g, int offsetX, int offsetY) {
        switch (this.type) {
            default: {
                break;
            }
            case 13: {
                boolean shown = false;
                // Type 13 is drawn only outside state 2 and once the stage is finished.
                if (this.state != 2) {
                    shown = true;
                }
                if (shown && this.stage.finished) break;
                return;
            }
            case 51: {
                // The thread shows only while hanging still on frame 0 or 4.
                if (this.frame != 0 && this.frame != 4 || this.velY != 0) break;
                this.drawTrail(g, offsetX, offsetY);
                break;
            }
            case 10: {
                // Type 10 is drawn only in states 1, 3 and 4.
                if (this.state != 1 && this.state != 3 && this.state != 4) {
                    return;
                }
                break;
            }
        }
        // blink while the counter runs
        if (this.blinkCount != 0 && (--this.blinkCount <= 0 || (this.blinkCount & 1) == 0)) return;
        // When blinkCount is nonzero, the count drops on each draw and the sprite shows only on
        // odd counts. Example: starting at 4, it draws at 3 and 1 and is hidden at 2 and 0.
        int screenX = (this.xFixed >> 10) - offsetX;
        int screenY = (this.yFixed >> 10) - offsetY + 33;
        int flipX = this.transform & Integer.MIN_VALUE;
        int flipY = this.transform & 0x40000000;
        // The box extent from frameData is mirrored when the transform carries a flip bit.
        int left = flipX != 0 ? -this.frameData.spriteWidth : this.frameData.originX;
        int right = flipX != 0 ? -this.frameData.originX : this.frameData.spriteWidth;
        if (screenX + right < 0 || screenX + left > 240) {
            return;
        }
        int top = flipY != 0 ? -this.frameData.spriteHeight : this.frameData.originY;
        int bottom = flipY != 0 ? -this.frameData.originY : this.frameData.spriteHeight;
        if (screenY + bottom < 33 || screenY + top > 320) {
            return;
        }
        try {
            switch (this.type) {
                case 13: {
                    this.frameData.drawSprite(g, screenX, screenY, this.transform, this.frameTick, this.paletteIndex);
                    break;
                }
                case 10: {
                    if (this.state == 4) {
                        // sink out of sight, trailing bubbles
                        this.bobOffset -= 8;
                        // Sinks 8 pixels each draw from 58: it is drawn clipped at 50 down to 2,
                        // then at -6 the offset is reset and the sprite removed.
                        if (this.bobOffset < 0) {
                            this.bobOffset = 58;
                            this.remove();
                            return;
                        }
                        this.frameData.drawSpriteClipped(g, screenX, screenY, this.transform, this.frameTick, this.paletteIndex, this.bobOffset);
                        // Nine bubbles sit 7 pixels apart starting 28 pixels left, lifted less the
                        // farther they are from the middle one; even-numbered ones use the
                        // mirrored sequence 4.
                        for (int index = 0; index < this.bubbles.length; ++index) {
                            if (index % 2 == 0) {
                                FrameSet.getInstance(35).drawSprite(g, screenX - 28 + index * 7, screenY + this.bobOffset - 50 - Math.abs(4 - index), -2147483644, this.bubbles[index], 0);
                                continue;
                            }
                            FrameSet.getInstance(35).drawSprite(g, screenX - 28 + index * 7, screenY + this.bobOffset - 50 - Math.abs(4 - index), 4, this.bubbles[index], 0);
                        }
                        for (int index = 0; index < this.bubbles.length; ++index) {
                            // Each bubble's frame wraps at the length of sequence 4.
                            this.bubbles[index] = (this.bubbles[index] + 1) % FrameSet.getInstance(35).getSequenceLength(4);
                        }
                        break;
                    }
                    if (!this.charging) {
                        this.frameData.drawSprite(g, screenX, screenY, this.transform, this.frameTick, this.paletteIndex);
                    } else {
                        // Jitters by random offsets while the recoil push runs.
                        int shakeX = GraphicsUtil.randomAnyInt(5);
                        int shakeY = GraphicsUtil.randomAnyInt(5);
                        this.frameData.drawSprite(g, screenX + shakeX, screenY + shakeY, this.transform, this.frameTick, this.paletteIndex);
                    }
                    if (this.state != 1) break;
                    // redraw the tiles in front so it appears to be inside the wall
                    int pixelX = this.xFixed >> 10;
                    int pixelY = this.yFixed >> 10;
                    // Redraws the map objects in the tile cells the box covers; entries of -1 and
                    // indices past the object array are skipped.
                    int firstColumn = this.tileMap.toColumn(pixelX + this.boundLeft);
                    int lastColumn = this.tileMap.toColumnEnd(pixelX + this.boundRight);
                    int firstRow = this.tileMap.toRow(pixelY + this.boundTop);
                    int lastRow = this.tileMap.toRowEnd(pixelY + this.boundBottom);
                    int columns = this.tileMap.mapCols;
                    for (int row = firstRow; row <= lastRow; ++row) {
                        for (int column = firstColumn; column <= lastColumn && this.tileMap.getObjectData() != null; ++column) {
                            if (row * columns + column >= this.tileMap.getObjectData().length || this.tileMap.getObjectData()[row * columns + column] == -1) continue;
                            this.tileMap.drawObjectAt(g, column, row);
                        }
                    }
                    break;
                }
                default: {
                    this.frameData.drawSprite(g, screenX, screenY, this.transform, this.frameTick, this.paletteIndex);
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Draws a white line from 2 pixels above the box top to the thread anchor, with the same
     * 33-pixel shift and the clip set to the play area.
     */
    private void drawTrail(Graphics g, int offsetX, int offsetY) {
        int pixelX = this.xFixed >> 10;
        int pixelY = (this.yFixed >> 10) + this.boundTop;
        g.setClip(0, 33, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawLine(pixelX - offsetX, pixelY - offsetY - 2 + 33, this.trailX - offsetX, this.trailY - offsetY + 33);
    }

    /**
     * Acts only on screen: enters chase state 2 facing the player, facing left when the x values
     * are equal.
     */
    private void approachPlayer() {
        if (this.isOnScreen()) {
            this.setState(2);
            if (this.stage.getPlayer().xFixed > this.xFixed) {
                this.setMotion(2, 0);
            } else {
                this.setMotion(2, Integer.MIN_VALUE);
            }
        }
    }

    /**
     * Strikes when the gap between its left edge and the player's right edge is at most 4 pixels,
     * or between its right edge and the player's left edge with the player grounded. && binds
     * before ||, so grounded guards only the second test.
     */
    private void tryAttack() {
        Sprite player = this.stage.getPlayer();
        int playerLeft = (player.xFixed >> 10) + player.boundLeft;
        int playerRight = (player.xFixed >> 10) + player.boundRight;
        int left = (this.xFixed >> 10) + this.boundLeft;
        int right = (this.xFixed >> 10) + this.boundRight;
        if (Math.abs(left - playerRight) <= 4 || Math.abs(right - playerLeft) <= 4 && player.grounded) {
            this.setState(3);
            this.setMotion(3, this.flipOffset());
        }
    }

    /**
     * active is the inverse of paused.
     */
    @Override
    public final void setPaused(boolean paused) {
        this.active = !paused;
    }

    /**
     * Pointer input is ignored.
     */
    @Override
    public final void onPointer(int x, int y, int action) {
    }

    /**
     * Spawns effect type 35 in any free slot (slot -1), playing frame 1 once, at the sprite's x
     * and half of boundTop below its y; nothing happens when spawn returns null.
     */
    private void spawnHitEffect() {
        Sprite sprite = this.stage.spawn(35, -1);
        if (sprite == null) {
            return;
        }
        sprite.setFrame(1);
        sprite.xFixed = this.xFixed;
        sprite.yFixed = this.yFixed + (this.boundTop / 2 << 10);
        sprite.looping = false;
    }

    /**
     * Tiles 1, 3, 4 and 10 are solid for most types. Type 51 leaves out tile 3, and type 6 with
     * transform 4 counts only tile 5.
     */
    @Override
    protected final boolean isSolidTile(int tile) {
        switch (this.type) {
            case 6: {
                if (this.transform == 4) {
                    if (tile == 5) {
                        return true;
                    }
                    return false;
                }
                break;
            }
            case 10:
            case 13: {
                break;
            }
            case 51: {
                if (tile != 1 && tile != 4 && tile != 10) {
                    return false;
                }
                return true;
            }
            default: {
                if (tile != 1 && tile != 4 && tile != 3 && tile != 10) {
                    return false;
                }
                return true;
            }
        }
        if (tile != 1 && tile != 10 && tile != 4 && tile != 3) {
            return false;
        }
        return true;
    }

    /**
     * True when the tile 80 pixels ahead in its facing, at its own y, is tile 5.
     */
    private boolean isJumpTileAhead() {
        int column = (this.xFixed >> 10) + (this.flipped ? -80 : 80);
        int row = this.yFixed >> 10;
        TileView map = this.stage.getTileMap();
        if (map.getCellTile(column, row) != 5) return false;
        return true;
    }

    /**
     * Spawns the same effect as spawnHitEffect.
     */
    private void spawnSplash() {
        Sprite sprite = this.stage.spawn(35, -1);
        if (sprite == null) {
            return;
        }
        sprite.setFrame(1);
        sprite.xFixed = this.xFixed;
        sprite.yFixed = this.yFixed + (this.boundTop / 2 << 10);
        sprite.looping = false;
    }

    /**
     * Walks along a floor ('+', checking 5 pixels below y) or a ceiling ('-', 5 pixels above). An
     * empty tile under the next-tick span stops it, and a stop turns it around at 2 pixels per
     * tick.
     */
    private void steer(char side) {
        TileView map = this.stage.getTileMap();
        int tileWidth = this.stage.getTileMap().tileWidth;
        int left = (this.xFixed + this.velX >> 10) + this.boundLeft;
        int right = (this.xFixed + this.velX >> 10) + this.boundRight;
        int row = 0;
        switch (side) {
            case '+': {
                row = (this.yFixed >> 10) + 5;
                break;
            }
            case '-': {
                row = (this.yFixed >> 10) - 5;
                break;
            }
        }
        // stop at the edge of the floor or ceiling it walks on
        for (int column = left; column <= right; column += tileWidth) {
            if (map.getCellTile(column, row) == 0) {
                this.prevXFixed = 0;
                this.velX = 0;
            }
        }
        // On a stop the flip bit is swapped. The ceiling case keeps the vertical bit 0x40000000,
        // and -1073741824 is both bits together; type 8 walks on through setMotion instead.
        if (this.velX == 0) {
            if ((this.flipBits & Integer.MIN_VALUE) != 0) {
                switch (side) {
                    case '+': {
                        switch (this.type) {
                            case 8: {
                                this.setMotion(1, 0);
                                break;
                            }
                            default: {
                                this.setFrame(0);
                                this.velX = -2048;
                                break;
                            }
                        }
                        break;
                    }
                    case '-': {
                        this.setFrame(0x40000000);
                        this.velX = -2048;
                    }
                }
            } else {
                switch (side) {
                    case '+': {
                        switch (this.type) {
                            case 8: {
                                this.setMotion(1, Integer.MIN_VALUE);
                                break;
                            }
                            default: {
                                this.setFrame(Integer.MIN_VALUE);
                                this.velX = 2048;
                                break;
                            }
                        }
                        break;
                    }
                    case '-': {
                        this.setFrame(-1073741824);
                        this.velX = 2048;
                    }
                }
            }
        }
    }

    /**
     * Walks to actionId at 4 pixels per tick, snaps once within 4 pixels and returns true on
     * the following call.
     */
    @Override
    protected final boolean canRemove() {
        // actionTimer steps from 0 to 2, and actionId holds the target x in fixed point.
        switch (this.actionTimer) {
            case 0: {
                if (this.actionId < this.xFixed) {
                    this.setFrame(Integer.MIN_VALUE);
                    this.velX = -4096;
                } else {
                    this.setFrame(0);
                    this.velX = 4096;
                }
                ++this.actionTimer;
                break;
            }
            case 1: {
                if (Math.abs(this.actionId - this.xFixed) > 4096) break;
                ++this.actionTimer;
                break;
            }
            case 2: {
                this.xFixed = this.actionId;
                this.prevXFixed = 0;
                this.velX = 0;
                if (this.flipped) {
                    this.setFrame(Integer.MIN_VALUE);
                } else {
                    this.setFrame(0);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * True when far from the target (more than 240 pixels in x and more than 320 in y), or when
     * the box has passed the screen edge it is heading toward: the left edge when flipped, the
     * right edge when not.
     */
    private boolean isOffScreen() {
        int cameraX = this.stage.getEngine().cameraX >> 10;
        int screenX = (this.xFixed >> 10) - cameraX;
        if (Math.abs(this.stage.getTarget().xFixed - this.xFixed) > 245760 && Math.abs(this.stage.getTarget().yFixed - this.yFixed) > 327680) {
            return true;
        }
        if (this.flipped) {
            if (screenX + this.boundRight < 0) {
                return true;
            }
        } else if (screenX + this.boundLeft > 240) {
            return true;
        }
        return false;
    }

    /**
     * Puts both the sprite and its follow point 10 pixels above the target.
     */
    private void snapToTarget() {
        this.camX = this.stage.getTarget().xFixed;
        this.camY = this.stage.getTarget().yFixed - 10240;
        this.xFixed = this.camX;
        this.yFixed = this.camY;
    }

    /**
     * Like blockLeft but without its direction test. It scans rows below the top 20 pixels of the
     * box, leftward from the current edge to the edge after the pending move, and shortens the
     * move so the left edge sits just right of the hit tile.
     */
    private boolean pushOutLeft() {
        int tileWidth = this.stage.getTileMap().tileWidth;
        int tileHeight = this.stage.getTileMap().tileHeight;
        int fromColumn = ((this.xFixed >> 10) + this.boundLeft) / tileWidth * tileWidth;
        int toColumn = ((this.xFixed + this.prevXFixed >> 10) + this.boundLeft) / tileWidth * tileWidth;
        int topRow = ((this.yFixed + this.prevYFixed >> 10) + this.boundTop + 20) / tileHeight * tileHeight;
        int bottomRow = ((this.yFixed + this.prevYFixed >> 10) + this.boundBottom) / tileHeight * tileHeight;
        int[] hit = new int[]{0};
        for (int row = topRow; row <= bottomRow; row += tileHeight) {
            if (!this.scanTiles(fromColumn, row, toColumn, row, -tileWidth, 0, hit, 3)) continue;
            this.velX = 0;
            this.prevXFixed = (hit[0] + tileWidth << 10) - (this.xFixed + (this.boundLeft << 10));
            return true;
        }
        return false;
    }

    /**
     * Mirror of pushOutLeft; the right edge ends one pixel left of hit[0].
     */
    private boolean pushOutRight() {
        int tileWidth = this.stage.getTileMap().tileWidth;
        int tileHeight = this.stage.getTileMap().tileHeight;
        int fromColumn = ((this.xFixed >> 10) + this.boundRight) / tileWidth * tileWidth;
        int toColumn = ((this.xFixed + this.prevXFixed >> 10) + this.boundRight) / tileWidth * tileWidth;
        int topRow = ((this.yFixed + this.prevYFixed >> 10) + this.boundTop + 20) / tileHeight * tileHeight;
        int bottomRow = ((this.yFixed + this.prevYFixed >> 10) + this.boundBottom) / tileHeight * tileHeight;
        int[] hit = new int[]{0};
        for (int row = topRow; row <= bottomRow; row += tileHeight) {
            if (!this.scanTiles(fromColumn, row, toColumn, row, tileWidth, 0, hit, 4)) continue;
            this.velX = 0;
            this.prevXFixed = (hit[0] - 1 << 10) - (this.xFixed + (this.boundRight << 10));
            return true;
        }
        return false;
    }

    /**
     * Clears velocity, acceleration and pending moves on both axes.
     */
    private void resetMotion() {
        this.prevYFixed = this.velY = this.velX = this.prevXFixed = this.accelY = this.accelX = 0;
    }

    // A sprite does not wake while the world runs anything but plain play.
    private boolean isBusy() {
        return this.stage.getState() != 0;
    }

    // True when a tile that is not empty lies inside the sprite box.
    private boolean isBlocked() {
        // Checks the box through isClear with 16 by 16 steps.
        int x = this.xFixed >> 10;
        int y = this.yFixed >> 10;
        return !this.isClear(x + this.boundLeft, y + this.boundTop, x + this.boundRight, y + this.boundBottom, 16, 16);
    }

    /**
     * Resetting stage3 makes the next flight recompute its steps.
     */
    private void setGoal(int goalX, int goalY) {
        this.goalX = goalX;
        this.goalY = goalY;
        this.stage3 = 0;
    }

    /**
     * Places at animation 0 and starts the type 14 drift, state 5, facing the player, with 10 to
     * 50 pixels of drop and a random start tick in which 3 becomes -1.
     */
    protected final boolean startWander(int animation, int x, int y) {
        this.place(0, x, y);
        this.setState(5);
        this.facePlayer();
        this.jumpTargetY = this.yFixed + (GraphicsUtil.randomInRange(10, 50) << 10);
        this.setFacingAnim(1);
        this.frameTick = GraphicsUtil.randomBelow(4);
        if (this.frameTick == 3) {
            this.frameTick = -1;
        }
        return true;
    }

    /**
     * The player must be lower by less than 160 pixels and within range pixels horizontally.
     */
    private boolean isPlayerBelow(int range) {
        boolean below = false;
        if (this.stage.getPlayer().yFixed - this.yFixed >> 10 < 160 && this.stage.getPlayer().yFixed - this.yFixed > 0) {
            below = true;
        }
        if (below) {
            if (Math.abs(this.stage.getPlayer().xFixed - this.xFixed) >> 10 < range) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Spawns the burst with the mirror bit when the target is to the right, then arms the type 10
     * push at 10 pixels per tick.
     */
    private void recoil(int animation) {
        if (this.xFixed > this.stage.getTarget().xFixed) {
            this.spawnBurst(animation);
        } else {
            this.spawnBurst(animation | Integer.MIN_VALUE);
        }
        this.charging = true;
        this.accelStep = 10240;
    }

    /**
     * Spawns the same burst and stops all velocity.
     */
    private void stun(int animation) {
        if (this.xFixed > this.stage.getTarget().xFixed) {
            this.spawnBurst(animation);
        } else {
            this.spawnBurst(animation | Integer.MIN_VALUE);
        }
        this.velX = 0;
        this.velY = 0;
    }

    /**
     * Always spawns burst 9. With charge left it enters state 3 for 5 ticks, after which type 13
     * moves to state 2 and reappears elsewhere.
     */
    private void stagger(int animation) {
        if (this.xFixed > this.stage.getTarget().xFixed) {
            this.spawnBurst(9);
        } else {
            this.spawnBurst(9 | Integer.MIN_VALUE);
        }
        this.setFacingAnim(1);
        this.velX = 0;
        if (this.charge > 0) {
            this.setState(3);
            this.setCountdown(5);
        }
    }

    /**
     * Calls setFrame only when the transform differs, so calling it every tick does not restart
     * the animation.
     */
    private void setFacingAnim(int animation) {
        if (!this.flipped) {
            if (this.transform != animation) {
                this.setFrame(animation);
            }
        } else if (this.transform != (animation | Integer.MIN_VALUE)) {
            this.setFrame(animation | Integer.MIN_VALUE);
        }
    }

    /**
     * Flipped means the player is to the left; with equal x it faces right.
     */
    private void facePlayer() {
        if (this.stage.getPlayer().xFixed < this.xFixed) {
            this.flipped = true;
        } else {
            this.flipped = false;
        }
    }

    /**
     * Type 10 stays frozen in state 0, and type 13 until stage.finished; other types use
     * Sprite.update.
     */
    @Override
    public final void update() {
        switch (this.type) {
            case 10: {
                switch (this.state) {
                    case 0: {
                        return;
                    }
                    default: {
                        super.update();
                        return;
                    }
                }
            }
            case 13: {
                if (!this.stage.finished) {
                    return;
                }
                super.update();
                return;
            }
            default: {
                super.update();
                break;
            }
        }
    }

    /**
     * Handles types 10 and 13 only, and only when moving left. It scans wall rows below the top 20
     * pixels of the box and shortens the pending move so the left edge rests at hit[0] +
     * tileWidth.
     */
    @Override
    protected final boolean blockLeft() {
        if (this.type != 13 && this.type != 10) {
            return super.blockLeft();
        }
        if (this.prevXFixed >= 0) {
            return false;
        }
        int tileWidth = this.stage.getTileMap().tileWidth;
        int tileHeight = this.stage.getTileMap().tileHeight;
        int fromColumn = ((this.xFixed >> 10) + this.boundLeft) / tileWidth * tileWidth;
        int edge = (this.xFixed + this.prevXFixed >> 10) + this.boundLeft;
        int toColumn;
        // round down to the tile column also for negative coordinates
        if (edge > 0) {
            // Java division truncates toward zero, so edges at or below zero subtract one extra
            // tile. Example: width 16 and edge -5 give 0 - 16 = -16.
            toColumn = edge / tileWidth * tileWidth;
        } else {
            toColumn = edge / tileWidth * tileWidth - tileWidth;
        }
        int topRow = ((this.yFixed + this.prevYFixed >> 10) + this.boundTop + 20) / tileHeight * tileHeight;
        int bottomRow = ((this.yFixed + this.prevYFixed >> 10) + this.boundBottom) / tileHeight * tileHeight;
        int[] hit = new int[]{0};
        for (int row = topRow; row <= bottomRow; row += tileHeight) {
            if (!this.scanTiles(fromColumn, row, toColumn, row, -tileWidth, 0, hit, 3)) continue;
            this.velX = 0;
            this.prevXFixed = (hit[0] + tileWidth << 10) - (this.xFixed + (this.boundLeft << 10));
            return true;
        }
        return false;
    }

    /**
     * Handles types 10 and 13 only, and only when moving right; the right edge stops at hit[0] -
     * 1.
     */
    @Override
    protected final boolean blockRight() {
        if (this.type != 13 && this.type != 10) {
            return super.blockRight();
        }
        if (this.prevXFixed <= 0) {
            return false;
        }
        int tileWidth = this.stage.getTileMap().tileWidth;
        int tileHeight = this.stage.getTileMap().tileHeight;
        int fromColumn = ((this.xFixed >> 10) + this.boundRight) / tileWidth * tileWidth;
        int toColumn = ((this.xFixed + this.prevXFixed >> 10) + this.boundRight) / tileWidth * tileWidth;
        int topRow = ((this.yFixed + this.prevYFixed >> 10) + this.boundTop + 20) / tileHeight * tileHeight;
        int bottomRow = ((this.yFixed + this.prevYFixed >> 10) + this.boundBottom) / tileHeight * tileHeight;
        int[] hit = new int[]{0};
        for (int row = topRow; row <= bottomRow; row += tileHeight) {
            if (!this.scanTiles(fromColumn, row, toColumn, row, tileWidth, 0, hit, 4)) continue;
            this.velX = 0;
            this.prevXFixed = (hit[0] - 1 << 10) - (this.xFixed + (this.boundRight << 10));
            return true;
        }
        return false;
    }
}
