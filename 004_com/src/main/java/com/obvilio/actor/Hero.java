/*
 * Runs many kinds of game sprite from one Sprite subclass, and the type given at construction
 * picks a branch in most of its overridden methods. loadData reads each kind's settings from a
 * byte record, from index 7 on. place sets up kinds that are spawned at run time. act advances a
 * per-kind state machine kept in extraState once per tick, and resolveTiles, hitCeiling and
 * landOnFloor turn the tick's planned displacement in prevXFixed and prevYFixed into tile
 * contacts. collideWith and standOn let a block act as solid ground for the Player: they probe one
 * physics step, restore the block, then rewrite the player's planned displacement and the static
 * Player flags. Positions and speeds are fixed point with 10 fractional bits, so 1024 is one pixel
 * and 4096 is four pixels per tick.
 */
package com.obvilio.actor;

import com.obvilio.engine.FrameSet;
import com.obvilio.engine.TileView;
import com.obvilio.util.GraphicsUtil;
import com.obvilio.util.ResourceReader;
import javax.microedition.lcdui.Graphics;

/**
 * One class backs many sprite kinds, and many fields below matter to only one kind. A type that
 * matches no case does nothing in act and resolveTiles, and uses the inherited code in update,
 * hitCeiling, landOnFloor and draw.
 */
public final class Hero extends Sprite {
    /**
     * Type 43 with moveMode 0: the number of ticks the open state waits before closing again.
     * startJumpState arms that wait only when this value is positive.
     */
    private int jumpTicksLeft;
    /**
     * Destination read by tryGrab for types 43 and 44. A value below 30 becomes the level's
     * stageIndex; 30 or more starts a screen transition instead.
     */
    private int walkLeft;
    /**
     * Type 43 only, from data[11]. 0 means data[7] is jumpTicksLeft; 1 means it is partnerIndex.
     */
    private int moveMode;
    private boolean pendingJump;
    /**
     * Type 43 with moveMode 1: a sprite slot that must be empty (getSprite returns null) before
     * this sprite opens by itself.
     */
    private int partnerIndex;
    /**
     * Target coordinates used by tryGrab. setFocusPosition gets them as given, with y plus one;
     * startTransition gets them shifted left by 14 bits.
     */
    private int spawnX;
    private int spawnY;
    /**
     * Type 44: the first of two sprite slots. The sprite opens only when both slot numbers are
     * positive and both slots are empty.
     */
    private int touchingWall;
    private int secondIndex;
    /**
     * Type 33: the countdown in ticks spent at rest frame 3 or 7 before frame 1 or 5 plays.
     */
    private int animStart;
    /**
     * Type 33: the countdown in ticks spent at rest frame 0 or 4 before frame 2 or 6 plays.
     */
    private int animEnd;
    /**
     * Type 33 with data[7] equal to 0: the animation keeps cycling between both rest frames on its
     * own.
     */
    private boolean grounded2;
    /**
     * Type 33 with data[7] equal to 1: together with climbFrame, the sprite only leaves the rest
     * frame it was not loaded in. It therefore drifts back to its starting frame and stays there.
     */
    private boolean climbing;
    /**
     * The frame a type 33 sprite had when it was loaded with data[7] equal to 1.
     */
    private int climbFrame;
    /**
     * Read by type 33 in state 4: true moves on to state 1 (frames 1 or 5), false to state 2
     * (frames 2 or 6).
     */
    protected boolean facingRight;
    /**
     * Set by the type 19 hitCeiling override on contact and cleared by each upward check that
     * misses. act reads it, and clears it when a new move begins.
     */
    private boolean hitCeiling;
    /**
     * Works like hitCeiling, but is set by the type 19 landOnFloor override.
     */
    private boolean hitFloor;
    /**
     * Type 19: the pixel end point of the two lines drawn in draw. loadData places it one cell
     * below the tile it finds above the sprite.
     */
    private int slideStartX;
    private int slideStartY;
    /**
     * Type 19: the starting countdown in ticks, from data[9].
     */
    private int launchSpeed;
    /**
     * Type 19: rise speed, data[7] pixels per tick in fixed point. A pendingAction launch rises at
     * three times this speed.
     */
    private int runSpeed;
    /**
     * Type 19: the vertical speed used after a ceiling contact, data[8] pixels per tick.
     */
    private int jumpSpeed;
    /**
     * Type 19: the countdown length armed by pendingAction, always 10.
     */
    private int targetFrame;
    /**
     * Degrees added to swingDeg per tick while spinning. The field is static, so the sign set by
     * the last swing place call (-45 when the camera target is flipped, else 45) applies to every
     * instance.
     */
    private static int speedLimit = 45;
    /**
     * Type 39 pendulum step in degrees. State 5 recomputes it each tick as swingSpeed / 4, clamped
     * to 3..10.
     */
    private int swingStep = 10;
    /**
     * Pendulum angle in degrees. It moves between -swingSpeed and +swingSpeed.
     */
    private int swingAngle;
    /**
     * Angle in degrees chosen by searchAngle from the offset between anchor and hook. State 4
     * stops spinning when swingDeg reaches it.
     */
    private int swingTarget;
    /**
     * Current spin angle in degrees, kept inside (-360, 360) by the % 360 after each step.
     */
    private int swingDeg;
    /**
     * Fixed-point end of the rope. The rope is drawn between it and the sprite; in states 3 and 5
     * it is recomputed from the sprite, and the camera follows it.
     */
    private int anchorX;
    private int anchorY;
    /**
     * Set to 16 by the swing place. aimArc uses it as pixels per tick of horizontal flight.
     */
    private int ropeLength;
    /**
     * Pendulum direction: 1 moves swingAngle down, 2 moves it up. It flips at each end of the
     * swing.
     */
    private int swingDir;
    /**
     * Lower bound for ropeDist while reeling in during state 3. Reaching it starts the pendulum.
     */
    private int minRopeLength = 80;
    /**
     * Upper bound on swingSpeed, enforced by addSwing.
     */
    private static int maxSwingSpeed = 60;
    /**
     * Slot of the sprite that startThrow aims at.
     */
    private int targetIndex;
    /**
     * Pendulum amplitude in degrees. It drops by 2 at each turn and rises by 6 per accepted
     * addSwing, within 0..maxSwingSpeed.
     */
    private int swingSpeed;
    /**
     * Slots of up to five candidate sprites gathered by findNearestTarget; -1 marks an empty
     * entry.
     */
    private int[] nearbyIds = new int[5];
    private int nearbyCount;
    private int hookX;
    private int hookY;
    /**
     * Scratch offset from the anchor, or from the sprite, to the hook, in fixed point. startThrow,
     * state 2 of act and aimArc all share it.
     */
    private int dx;
    private int dy;
    private int unitDirX;
    /**
     * The multiplier used in states 3 and 5 to place the anchor away from the sprite. Each reel-in
     * tick shortens it by 10.
     */
    private int ropeDist;
    /**
     * Reset to 0 by setState whenever extraState actually changes.
     */
    private int stateTimer;
    /**
     * Type 30: the frame shown when frame 5 finds tile 0 in its own cell.
     */
    private int hurtFrame;
    /**
     * Type 21: travel distance in fixed point. startSlide flips its sign so it points the way the
     * block first moves.
     */
    private int throwPower;
    /**
     * Type 21: ticks waited at the far end, and also at the start when slides repeat.
     */
    private int recoilFrame;
    /**
     * Type 21: slide speed in pixels per tick, fixed at 5 by loadData.
     */
    private int throwSpeed;
    /**
     * Type 21: fixed-point position at load time. The return leg ends here.
     */
    private int startX;
    private int startY;
    /**
     * Type 21: far end of the slide, equal to startX or startY plus throwPower.
     */
    private int limitX;
    private int limitY;
    /**
     * Type 21 motion from data[8]: 0 starts with negative velY, 1 with positive velY, 2 with
     * negative velX, 3 with positive velX. 4 is a timed frame cycle with no motion.
     */
    private int throwKind;
    /**
     * Type 21: true from startSlide until the countdown at the far end expires.
     */
    private boolean thrown;
    /**
     * Type 21, from data[7] > 0: slides repeat, starting at load and again after each return to
     * the start.
     */
    private boolean thrownAgain;
    /**
     * Type 21: set on reaching the start when slides repeat, so the next countdown end calls
     * startSlide.
     */
    private boolean returning;
    /**
     * Type 21 kind 4 countdowns: idleFrame is spent on frame 2, hitFrame on frame 0 and deadFrame
     * on frame 1.
     */
    private int idleFrame;
    private int hitFrame;
    private int deadFrame;
    /**
     * While true, moveCreature hands velocity to a riding player in actions 25 to 30 instead of
     * shifting the player's y.
     */
    private boolean inThrow;
    /**
     * Full-mode type 21: records that the block was still vertically, so a later downward tick
     * carries the player once more.
     */
    private boolean stoppedAtTop;
    /**
     * Full-mode type 21: id of the current move target, -1 when there is none. setGrabTarget takes
     * a new one only when this is -1 or the target has been reached.
     */
    private int trackedTarget = -1;
    // Set on a type 33 block when a trigger record names it.
    protected boolean linked;

    // A pushed block is sliding while it still moves sideways.
    protected final boolean isSliding() {
        return velX != 0;
    }
    /**
     * Full-mode type 21: the fixed-point destination.
     */
    private int targetX;
    private int targetY;
    /**
     * Static cap on the longer-axis step toward targetX and targetY. setGrabTarget lowers it to
     * 4096 (4 pixels) for every instance.
     */
    private static int maxSpeed = 5120;
    /**
     * Full-mode type 21: while this is nonzero, a wall on the right stops horizontal motion in
     * resolveTiles.
     */
    private int followTicks;
    /**
     * Set by setSpeedBoost. Full-mode act then skips both steering and carrying.
     */
    private boolean dying;
    /**
     * Type 24 variant: 1 on stageIndex 16, otherwise 0.
     */
    private int mode;
    /**
     * Type 24: set by standOn when the block comes down onto a player well below its top. update
     * then knocks the player back and clears the flag.
     */
    private boolean wallBumped;
    /**
     * Type 24 mode 1: velX just before a wall contact. It is negated when the block next lands.
     */
    private int savedVelX;
    /**
     * Type 24 mode 1: set by a wall contact and cleared on the landing that reverses direction.
     */
    private boolean bouncing;
    /**
     * Type 24: the horizontal speed applied by state 5, and by landings while knockedBack is set.
     */
    private int bounceSpeed;
    /**
     * Type 24: marks a slide started by setBounce or push. A landing while it is set restarts the
     * slide; a wall contact clears it.
     */
    private boolean knockedBack;
    /**
     * Type 56 arc: radius in pixels. arcStep is the degrees added per tick; arcRight and arcDown
     * pick the mirrored position formulas.
     */
    private int arcRadius = 50;
    private int arcAngle;
    private int arcStep = 10;
    private boolean arcRight;
    private boolean arcDown;
    /**
     * Type 56: fixed-point centre of the arc, arcRadius pixels from the start on the side of
     * sprite 0.
     */
    private int arcCenterX;
    private int arcCenterY;
    /**
     * Type 56: offset from sprite 0, recorded at the grab and kept while following it.
     */
    private int grabOffX;
    private int grabOffY;
    /**
     * Type 56: the longest step per tick on the longer axis in aimAtPlayer, 30 pixels.
     */
    private int maxStep = 30720;
    /**
     * Type 56: the countdown armed by place before the sprite starts steering.
     */
    private int swingTicks = 6;
    /**
     * Type 59: initial fall speed, 2 pixels per tick.
     */
    private int fallSpeed = 2048;
    /**
     * Type 58: set from data[7] > 0, together with firePressed. While it stays set, landing does
     * not trigger the spawn.
     */
    private boolean fireHeld;
    /**
     * Type 58: one-shot latch for the landing trigger, cleared when the trigger fires.
     */
    private boolean firePressed;
    /**
     * Types 55 and 58: the sprite type to spawn when triggered (22, 30 or 56), and the kind passed
     * to its place.
     */
    private int commandKind;
    private int commandArg;
    /**
     * Type 58: set by a landing trigger while the focus sprite's type is not 0. Focus then returns
     * to sprite 0 ten ticks after the spawn.
     */
    private boolean pickupPending;

    public Hero(int type, FrameSet frameSet) {
        super(type, frameSet);
    }

    public final void act() {
        // type selects the behaviour kind. Each case is an independent state machine, driven
        // by extraState and by the frame set through setFrame.
        switch (type) {
            // Type 19 waits out a countdown in state 0, then moves vertically in state 1 until the
            // type 19 tile checks report a ceiling or floor contact, and then waits again. A
            // pendingAction starts state 3 instead, which ends at the next ceiling contact.
            case 19: {
                // pendingUpdate is consumed once: it spawns puff 9 and clears itself.
                if (pendingUpdate) {
                    spawnPuff(9, 0, 0);
                    pendingUpdate = false;
                }
                // Launch: with data[7] equal to 2, runSpeed is 2048 and velY becomes -6144, that
                // is 6 pixels per tick upward.
                if (pendingAction) {
                    targetFrame = 10;
                    velY = -runSpeed * 3;
                    extraState = 3;
                    setCountdown(targetFrame);
                    spawnPuff(1, 0, 0);
                    pendingAction = false;
                }
                switch (extraState) {
                    case 0:
                        // The direction alternates. After a ceiling contact the sprite moves at
                        // jumpSpeed, otherwise it rises at runSpeed. Both contact flags are
                        // cleared so that state 1 only ends on a fresh contact.
                        if (tickCountdown()) {
                            extraState = 1;
                            setFrame(1);
                            if (hitCeiling) {
                                velY = jumpSpeed;
                            } else {
                                velY = -runSpeed;
                            }
                            hitCeiling = false;
                            hitFloor = false;
                        }
                        break;
                    case 1:
                        // A contact in either direction stops the sprite. prevYFixed is zeroed as
                        // well, so no leftover planned displacement is applied this tick.
                        if (hitCeiling || hitFloor) {
                            extraState = 0;
                            prevYFixed = 0;
                            velY = 0;
                        }
                        break;
                    case 3:
                        // State 3 holds frame 0 only while hitCeiling stays set, and counts down
                        // the 10 ticks armed by pendingAction before it returns to state 0.
                        if (hitCeiling) {
                            setFrame(0);
                            if (tickCountdown()) {
                                extraState = 0;
                            }
                        }
                        break;
                }
                // getPlayer is cast to Player, so that sprite must be a Player or a
                // ClassCastException follows.
                Player player = (Player) stage.getPlayer();
                // The player is resolved against this sprite as a solid moving block, through
                // collideWith.
                if (collidesWith(player, 0)) {
                    this.collideWith(player);
                }
                return;
            }
            // Type 21 has two behaviours. In full mode it steers toward trackedTarget and carries
            // the player. Otherwise the extraState machine below slides it from startX/startY to
            // the limit and back.
            case 21:
                if (stage.isFullMode()) {
                    // The static Player flags swimming and sliding are set by collideWith while
                    // the player rides a block. pushCreature acts only if this slot was the
                    // player's last collision.
                    if (Player.swimming || Player.sliding) {
                        pushCreature();
                    }
                    if (!dying) {
                        // Remembers a vertical stop, so that the first tick moving down again
                        // carries the player once more.
                        if (velY == 0) {
                            stoppedAtTop = true;
                        }
                        if (trackedTarget != -1) {
                            // step toward the tracked target, at most maxSpeed on the longer axis
                            int distX = Math.abs(targetX - xFixed);
                            int distY = Math.abs(targetY - yFixed);
                            boolean arrived;
                            // For example, a target 10 pixels right and 3 pixels down gives distX
                            // 10240 and distY 3072. velX becomes maxSpeed 5120 and velY = 5120 *
                            // 3072 / 10240 = 1536, so the step is 5 pixels right and 1.5 pixels
                            // down.
                            if (distX > distY) {
                                if (distX < maxSpeed) {
                                    arrived = true;
                                } else {
                                    if (targetX != xFixed) {
                                        velX = targetX > xFixed ? maxSpeed : -maxSpeed;
                                        velY = velX * (targetY - yFixed) / (targetX - xFixed);
                                    } else {
                                        velY = targetY - yFixed;
                                        velX = 0;
                                    }
                                    arrived = false;
                                }
                            } else if (distY < maxSpeed) {
                                arrived = true;
                            } else {
                                if (targetY != yFixed) {
                                    velY = targetY > yFixed ? maxSpeed : -maxSpeed;
                                    velX = velY * (targetX - xFixed) / (targetY - yFixed);
                                } else {
                                    velY = 0;
                                    velX = targetX - xFixed;
                                }
                                arrived = false;
                            }
                            // Within one step of the target, velocity becomes the exact remaining
                            // offset, so the block lands on the target with no overshoot.
                            if (arrived) {
                                velX = targetX - xFixed;
                                velY = targetY - yFixed;
                            }
                            // For purely horizontal motion, sprite 0's box is compared with this
                            // block's next-tick box. The bottom test allows a one-pixel gap, so a
                            // player standing on top counts. If the player's centre lies right of
                            // the block and the boxes meet, velX is cut so the right edge stops
                            // one pixel short of the player.
                            if (velX != 0 && velY == 0) {
                                Sprite block = stage.getSprite(0);
                                int bLeft = (block.xFixed >> 10) + block.boundLeft;
                                int bRight = (block.xFixed >> 10) + block.boundRight;
                                int bTop = (block.yFixed >> 10) + block.boundTop;
                                int bBottom = (block.yFixed >> 10) + block.boundBottom;
                                int bCenter = block.xFixed >> 10;
                                int hLeft = (xFixed + velX >> 10) + boundLeft;
                                int hRight = (xFixed + velX >> 10) + boundRight;
                                int hTop = (yFixed + velY >> 10) + boundTop;
                                int hBottom = (yFixed + velY >> 10) + boundBottom;
                                if (bRight >= hLeft && bLeft <= hRight && bBottom >= hTop - 1 && bTop <= hBottom && bCenter > hRight) {
                                    // For example, with hRight 100 and bLeft 98, velX grows by (98
                                    // - 1 - 100) << 10 = -3072, so the block moves 3 pixels less
                                    // to the right.
                                    velX = (bLeft - 1 - hRight << 10) + velX;
                                }
                            }
                        }
                        // The first downward tick after a stop carries the rider. The flag is then
                        // cleared until the block stops again.
                        if (velY > 0 && stoppedAtTop) {
                            pushCreature();
                        }
                        stoppedAtTop = false;
                    }
                    return;
                }
                // State 0 waits at an end, state 1 heads to the limit, and state 2 returns to the
                // start. States 3 and 4 run the kind 4 frame cycle.
                switch (extraState) {
                    case 0:
                        // State 0 only counts down after a slide started, when slides repeat, or
                        // for kind 4. A one-shot slide that has returned stays idle here until
                        // startSlide is called again.
                        if (thrown || thrownAgain || throwKind == 4) {
                            if (tickCountdown()) {
                                thrown = false;
                                // Back at the start with repeats enabled, a new outbound slide
                                // begins instead of another return.
                                if (thrownAgain && returning) {
                                    returning = false;
                                    startSlide();
                                    return;
                                }
                                extraState = 2;
                                // The return velocity is the reverse of the one startSlide chose.
                                // For the vertical kinds, moveCreature runs at once with inThrow
                                // set, so a riding player picks up the new vertical speed in the
                                // same tick.
                                switch (throwKind) {
                                    case 0:
                                        inThrow = true;
                                        velY = throwSpeed << 10;
                                        moveCreature();
                                        inThrow = false;
                                        return;
                                    case 1:
                                        inThrow = true;
                                        velY = -(throwSpeed << 10);
                                        moveCreature();
                                        inThrow = false;
                                        return;
                                    case 2:
                                        velX = throwSpeed << 10;
                                        return;
                                    case 3:
                                        velX = -(throwSpeed << 10);
                                        return;
                                }
                            }
                        }
                        return;
                    case 1:
                        switch (throwKind) {
                            case 0:
                                // velY becomes the exact step from last tick's position (yFixed -
                                // velY) to the limit, and yFixed snaps there. For example, with
                                // the limit at 100 px, a previous position of 104 px and velY
                                // -5120, yFixed reaches 99 px; velY becomes 102400 - 106496 =
                                // -4096, and yFixed becomes 100 px.
                                if (yFixed < limitY) {
                                    velY = limitY - (yFixed - velY);
                                    yFixed = limitY;
                                    extraState = 0;
                                    setCountdown(recoilFrame);
                                }
                                break;
                            case 1:
                                if (yFixed > limitY) {
                                    velY = limitY - (yFixed - velY);
                                    yFixed = limitY;
                                    extraState = 0;
                                    setCountdown(recoilFrame);
                                }
                                break;
                            case 2:
                                if (xFixed < limitX) {
                                    velX = limitX - (xFixed - velX);
                                    xFixed = limitX;
                                    extraState = 0;
                                    setCountdown(recoilFrame);
                                }
                                break;
                            case 3:
                                if (xFixed > limitX) {
                                    velX = limitX - (xFixed - velX);
                                    xFixed = limitX;
                                    extraState = 0;
                                    setCountdown(recoilFrame);
                                }
                                break;
                        }
                        // The rider is moved by the corrected step, not by the full slide speed.
                        if (Player.swimming || Player.sliding) {
                            moveCreature();
                        }
                        // At an end, velocity and the planned displacement are both cleared so the
                        // block stays still while it waits.
                        if (extraState == 0) {
                            prevYFixed = 0;
                            velY = 0;
                            prevXFixed = 0;
                            velX = 0;
                        }
                        return;
                    // The return leg clamps at startX or startY in the same way. Only repeating
                    // slides arm the wait and set returning; otherwise the block settles at the
                    // start.
                    case 2:
                        switch (throwKind) {
                            case 0:
                                if (yFixed > startY) {
                                    velY = startY - (yFixed - velY);
                                    yFixed = startY;
                                    extraState = 0;
                                    if (thrownAgain) {
                                        setCountdown(recoilFrame);
                                        returning = true;
                                    }
                                }
                                break;
                            case 1:
                                if (yFixed < startY) {
                                    velY = startY - (yFixed - velY);
                                    yFixed = startY;
                                    extraState = 0;
                                    if (thrownAgain) {
                                        setCountdown(recoilFrame);
                                        returning = true;
                                    }
                                }
                                break;
                            case 2:
                                if (xFixed > startX) {
                                    velX = startX - (xFixed - velX);
                                    xFixed = startX;
                                    extraState = 0;
                                    if (thrownAgain) {
                                        setCountdown(recoilFrame);
                                        returning = true;
                                    }
                                }
                                break;
                            case 3:
                                if (xFixed < startX) {
                                    velX = startX - (xFixed - velX);
                                    xFixed = startX;
                                    extraState = 0;
                                    if (thrownAgain) {
                                        setCountdown(recoilFrame);
                                        returning = true;
                                    }
                                }
                                break;
                        }
                        if (Player.swimming || Player.sliding) {
                            moveCreature();
                        }
                        if (extraState == 0) {
                            prevYFixed = 0;
                            velY = 0;
                            prevXFixed = 0;
                            velX = 0;
                        }
                        return;
                    // Kind 4 cycles frame 0 (hitFrame ticks), then frame 1 in state 4 (deadFrame
                    // ticks), then frame 2 (idleFrame ticks), and back to frame 0.
                    case 3:
                        if (tickCountdown()) {
                            switch (frame) {
                                case 0:
                                    extraState = 4;
                                    setFrame(1);
                                    setCountdown(deadFrame);
                                    return;
                                case 2:
                                    setFrame(0);
                                    setCountdown(hitFrame);
                                    break;
                            }
                        }
                        return;
                    case 4:
                        if (tickCountdown()) {
                            setFrame(2);
                            extraState = 3;
                            setCountdown(idleFrame);
                        }
                        return;
                }
                return;
            case 22:
                return;
            case 24:
                // Mode 0 is kicked by the player and can slide off ledges. Mode 1 only holds still
                // while in state 0.
                switch (mode) {
                    case 0:
                        switch (extraState) {
                            case 0: {
                                // Outside stageIndex 3, the sprite checks the tile one 16-pixel
                                // cell below its own cell. col rounds the pixel x down to a
                                // multiple of 16; for example, 37 gives 32. If that tile is 0, an
                                // empty-looking neighbour below on the right (tried first) or on
                                // the left arms a bounce in that direction.
                                if (stage.getLevel().stageIndex != 3) {
                                    TileView map = stage.getMap();
                                    int cellW = stage.getMap().cellWidth;
                                    int col = (xFixed >> 10) / 16 << 4;
                                    int row = ((yFixed >> 10) + 16) / 16 << 4;
                                    if (map.getCellTile(col, row) == 0) {
                                        if (map.getCellTile(col + cellW, row) == 0) {
                                            setBounce(4096);
                                        } else if (map.getCellTile(col - cellW, row) == 0) {
                                            setBounce(-4096);
                                        }
                                    }
                                }
                                // The trigger box uses the player's alt bounds, with the top bound
                                // halved. When the player's action is 8 and the box overlaps this
                                // sprite, it starts sliding at 4 pixels per tick in the direction
                                // the player faces.
                                Player player = (Player) stage.getPlayer();
                                int left = (player.xFixed >> 10) + player.altBoundLeft;
                                int right = (player.xFixed >> 10) + player.altBoundRight;
                                int top = (player.yFixed >> 10) + player.altBoundTop / 2;
                                int bottom = (player.yFixed >> 10) + player.altBoundBottom;
                                if (Player.getAction() == 8 && overlaps(left, top, right, bottom)) {
                                    extraState = 1;
                                    if (stage.getPlayer().flipped) {
                                        // frame 1 with the horizontal flip bit
                                        setFrame(-2147483647);
                                        velX = -4096;
                                        return;
                                    }
                                    setFrame(1);
                                    velX = 4096;
                                    return;
                                }
                                return;
                            }
                            // The sound plays on every tick of state 1 while the block slides.
                            // State 2 plays it once and then returns to rest.
                            case 1:
                                stage.getAudio().play(2, 1);
                                return;
                            case 2:
                                stage.getAudio().play(2, 1);
                                extraState = 0;
                                return;
                            case 3:
                            case 4:
                                return;
                            // State 5 waits until the bounce countdown ends and nothing is planned
                            // vertically. It then slides at bounceSpeed with the frame flipped to
                            // match the direction.
                            case 5:
                                if (tickCountdown() && prevYFixed == 0) {
                                    velX = bounceSpeed;
                                    if (velX > 0) {
                                        setFrame(1);
                                    } else {
                                        setFrame(-2147483647);
                                    }
                                    extraState = 1;
                                    knockedBack = true;
                                }
                                return;
                            default:
                                return;
                        }
                    case 1:
                        switch (extraState) {
                            case 0:
                                velX = 0;
                                return;
                        }
                        return;
                }
                return;
            case 30:
                // A frame 5 pickup whose own cell holds tile 0 changes to hurtFrame and skips the
                // collection test for this tick.
                switch (frame) {
                    case 5: {
                        TileView map = stage.getMap();
                        int cellW = stage.getMap().cellWidth;
                        int cellH = stage.getMap().cellHeight;
                        int col = (xFixed >> 10) / cellW * cellW;
                        int row = (yFixed >> 10) / cellH * cellH;
                        if (map.getCellTile(col, row) == 0) {
                            setFrame(hurtFrame);
                            return;
                        }
                        break;
                    }
                }
                // Touching sprite 0 collects the pickup, and its frame decides the effect. Most
                // frames add an item id to the item bar and remove the sprite.
                if (stage.getSprite(0).collidesWith(this, 0)) {
                    switch (frame) {
                        case 0:
                            dieWithEffect();
                            return;
                        case 2:
                            // Outside stage state 4, frame 2 shows a message built from
                            // itemNames[16]. While maxSlots is below bagSize, it raises maxSlots
                            // by 1 on stage 3 or by 2 on stage 15, refills ammo and resets sprite
                            // 0. In state 4 the pickup is left untouched.
                            if (stage.state != 4) {
                                stage.showText(new StringBuffer().append("获得").append(stage.itemBar.itemNames[16]).append(", 增加生命上限").toString());
                                stage.textAlpha = -1;
                                if (Player.maxSlots < Player.bagSize) {
                                    if (stage.screen.stageIndex == 3) {
                                        Player.maxSlots++;
                                    } else if (stage.screen.stageIndex == 15) {
                                        Player.maxSlots += 2;
                                    }
                                    Player.ammo = Player.maxSlots;
                                    stage.getSprite(0).onReset();
                                    stage.getCameraTarget().blinking = true;
                                }
                                dieWithEffect();
                                return;
                            }
                            return;
                        case 3:
                            stage.itemBar.addItem(20);
                            dieWithEffect();
                            return;
                        case 4:
                            stage.itemBar.addItem(0);
                            dieWithEffect();
                            return;
                        case 6:
                            stage.itemBar.addItem(19);
                            dieWithEffect();
                            return;
                        case 7:
                            stage.itemBar.addItem(18);
                            dieWithEffect();
                            return;
                        case 8:
                            stage.itemBar.addItem(17);
                            dieWithEffect();
                            return;
                    }
                }
                return;
            case 33:
                // The frames come in groups of four: 0..3, or 4..7 when frame >= 4, with flipBits
                // kept. Rest frames 0/4 use state 0 and 3/7 use state 3. Frames 2/6 (state 2) lead
                // to 3/7, and frames 1/5 (state 1) lead back to 0/4.
                switch (extraState) {
                    case 0:
                        // With data[7] equal to 1, climbFrame holds the loaded frame. For example,
                        // a sprite loaded at frame 3 leaves frame 0 after animEnd ticks but never
                        // leaves frame 3 by itself.
                        if (grounded2
                            || (climbing
                                && climbFrame != 0
                                && climbFrame != 4)) {
                            if (tickCountdown()) {
                                extraState = 2;
                                if (frame < 4) {
                                    setFrame(2 | flipBits);
                                    return;
                                }
                                setFrame(6 | flipBits);
                                return;
                            }
                        }
                        return;
                    case 1:
                        // A transition frame plays to its end, then the matching rest frame is set
                        // and its countdown is armed.
                        if (frameEnded) {
                            extraState = 0;
                            if (frame < 4) {
                                setFrame(0 | flipBits);
                            } else {
                                setFrame(4 | flipBits);
                            }
                            setCountdown(animEnd);
                        }
                        return;
                    case 2:
                        if (frameEnded) {
                            extraState = 3;
                            if (frame < 4) {
                                setFrame(3 | flipBits);
                            } else {
                                setFrame(7 | flipBits);
                            }
                            setCountdown(animStart);
                        }
                        return;
                    case 3:
                        if (grounded2
                            || (climbing
                                && climbFrame != 3
                                && climbFrame != 7)) {
                            if (tickCountdown()) {
                                extraState = 1;
                                if (frame < 4) {
                                    setFrame(1 | flipBits);
                                    return;
                                }
                                setFrame(5 | flipBits);
                                return;
                            }
                        }
                        return;
                    // State 4 waits out a countdown, then takes the branch chosen by facingRight.
                    case 4:
                        if (tickCountdown()) {
                            if (facingRight) {
                                extraState = 1;
                                if (frame < 4) {
                                    setFrame(1 | flipBits);
                                    return;
                                }
                                setFrame(5 | flipBits);
                                return;
                            }
                            extraState = 2;
                            if (frame < 4) {
                                setFrame(2 | flipBits);
                                return;
                            }
                            setFrame(6 | flipBits);
                        }
                        return;
                }
                return;
            // Type 39 is a rope. State 0 is idle, 1 and 4 spin around the anchor, and 2 flies to
            // the hook. State 3 reels the anchor in toward the hook, and state 5 swings the anchor
            // as a pendulum.
            case 39:
                switch (extraState) {
                    case 1:
                        // setAngle plans velX/velY so the sprite reaches the point at swingDeg on
                        // a circle around the anchor. The angle then advances by speedLimit.
                        setAngle(swingDeg);
                        if (extraState == 1 || extraState == 4) {
                            swingDeg = (swingDeg + speedLimit) % 360;
                        }
                        break;
                    case 2:
                        // The flight ends once the horizontal gap is smaller than one step. The
                        // sprite snaps onto the hook, and the offset from the anchor picks
                        // swingTarget the same way startThrow does.
                        if (Math.abs(hookX - xFixed) < Math.abs(velX)) {
                            xFixed = hookX;
                            yFixed = hookY;
                            velX = 0;
                            velY = 0;
                            int originX = anchorX;
                            int originY = anchorY;
                            dx = xFixed - originX;
                            dy = yFixed - originY;
                            // The offsets are squared in whole pixels, from shifting each by 10
                            // bits. unitDirX is dx divided by the triangularRoot result.
                            ropeDist = GraphicsUtil.triangularRoot(
                                (dx >> 10) * (dx >> 10)
                                    + (dy >> 10) * (dy >> 10));
                            unitDirX = dx / ropeDist;
                            // swingTarget changes only in the branches shown. With dx equal to 0
                            // it is 180; otherwise it keeps its earlier value unless unitDirX is
                            // negative.
                            if (dx > 0) {
                                if (unitDirX < 0) {
                                    int angle = 90 + GraphicsUtil.searchAngle(-unitDirX, 0, 90) + 1;
                                    System.out.println(angle);
                                    swingTarget = angle;
                                }
                            } else if (dx == 0) {
                                swingTarget = 180;
                            } else if (unitDirX < 0) {
                                int angle = 180 + GraphicsUtil.searchAngle(-unitDirX, 0, 90) + 1;
                                System.out.println(angle);
                                swingTarget = angle;
                            }
                            setState(3);
                        }
                        break;
                    case 3: {
                        velX = 0;
                        velY = 0;
                        // While reeling in, the sprite stays put as the pivot. The anchor is
                        // placed ropeDist along the angle 180 + swingTarget, and the camera
                        // follows it.
                        int newAnchorX = xFixed + ropeDist * GraphicsUtil.sinDegrees(180 + swingTarget);
                        int newAnchorY = yFixed + ropeDist * GraphicsUtil.cosDegrees(180 + swingTarget);
                        anchorX = newAnchorX;
                        anchorY = newAnchorY;
                        stage.getCameraTarget().setScroll(anchorX, anchorY);
                        // ropeDist shrinks by 10 per tick. At minRopeLength the pendulum starts
                        // with an amplitude equal to the current offset: for example, swingTarget
                        // 200 gives swingAngle 20, swingSpeed 20 and swingDir 1.
                        ropeDist -= 10;
                        if (ropeDist < minRopeLength) {
                            ropeDist = minRopeLength;
                            setState(5);
                            swingAngle = swingTarget - 180;
                            swingSpeed = Math.abs(swingAngle);
                            if (swingAngle < 0) {
                                swingDir = 2;
                            } else {
                                swingDir = 1;
                            }
                        }
                        break;
                    }
                    // Spins like state 1 but checks whether this tick's step crosses swingTarget.
                    // For example, with speedLimit 45, swingDeg 90 and target 120, fromDeg is 90
                    // and toDeg is 135, so the angle snaps to 120 and aimArc starts the flight.
                    case 4: {
                        setAngle(swingDeg);
                        int fromDeg = swingDeg;
                        int toDeg = (swingDeg + speedLimit) % 360;
                        // A negative swingDeg (counter-rotation) is shifted by 360 so it can be
                        // compared with the positive swingTarget. A crossing then snaps to
                        // swingTarget - 360, keeping the sign.
                        if (fromDeg < 0) {
                            fromDeg += 360;
                            toDeg += 360;
                        }
                        if (swingDeg >= 0) {
                            if (fromDeg <= swingTarget && toDeg > swingTarget) {
                                swingDeg = swingTarget;
                                setAngle(swingDeg);
                                aimArc();
                            }
                        } else if (fromDeg >= swingTarget && toDeg < swingTarget) {
                            swingDeg = swingTarget - 360;
                            setAngle(swingDeg);
                            aimArc();
                        }
                        if (extraState == 1 || extraState == 4) {
                            swingDeg = (swingDeg + speedLimit) % 360;
                        }
                        break;
                    }
                    // The anchor hangs ropeDist from the sprite at swingAngle, and the camera
                    // follows it. For example, swingSpeed 20 gives a step of 5, swingSpeed 60 is
                    // capped to 10, and swingSpeed 8 is raised to 3.
                    case 5:
                        anchorX = xFixed + ropeDist * GraphicsUtil.sinDegrees(swingAngle);
                        anchorY = yFixed + ropeDist * GraphicsUtil.cosDegrees(swingAngle);
                        stage.getCameraTarget().setScroll(anchorX, anchorY);
                        swingStep = swingSpeed >> 2;
                        if (swingStep > 10) {
                            swingStep = 10;
                        }
                        if (swingStep <= 3) {
                            swingStep = 3;
                        }
                        if (swingSpeed == 0) {
                            swingAngle = 0;
                        } else {
                            // Reaching plus or minus swingSpeed turns the swing and removes 2
                            // degrees of amplitude. Without addSwing the motion dies out and
                            // swingAngle stays at 0.
                            switch (swingDir) {
                                case 1:
                                    if (swingAngle - swingStep < -swingSpeed) {
                                        swingAngle = -swingSpeed;
                                        swingDir = 2;
                                        swingSpeed -= 2;
                                    } else {
                                        swingAngle -= swingStep;
                                    }
                                    break;
                                case 2:
                                    if (swingAngle + swingStep > swingSpeed) {
                                        swingAngle = swingSpeed;
                                        swingDir = 1;
                                        swingSpeed -= 2;
                                    } else {
                                        swingAngle += swingStep;
                                    }
                                    break;
                            }
                            if (swingSpeed < 0) {
                                swingSpeed = 0;
                            }
                        }
                        break;
                }
                // Every state except 1 forces frame 0.
                if (extraState != 1) {
                    setFrame(0);
                }
                return;
            case 40:
                return;
            case 43:
                // State 0 rests, state 2 plays the opening frame, state 3 stays open and lets
                // tryGrab run, and state 1 plays the closing frame back to state 0.
                switch (extraState) {
                    case 0:
                        switch (moveMode) {
                            case 1:
                                // With moveMode 1, outside stage states 4 and 5, the sprite opens
                                // once the slot in partnerIndex is empty.
                                switch (stage.state) {
                                    case 4:
                                    case 5:
                                        break;
                                    default:
                                        if (stage.getSprite(partnerIndex) == null) {
                                            setFrame(2);
                                            extraState = 2;
                                            pendingJump = false;
                                        }
                                        break;
                                }
                                break;
                        }
                        return;
                    case 1:
                        if (frameEnded) {
                            setFrame(0);
                            extraState = 0;
                            pendingJump = false;
                        }
                        return;
                    case 2:
                        if (frameEnded) {
                            setFrame(3);
                            extraState = 3;
                            // With moveMode 0, a pendingJump arms the jumpTicksLeft countdown when
                            // the open frame 3 is reached.
                            switch (moveMode) {
                                case 0:
                                    if (pendingJump) {
                                        setCountdown(jumpTicksLeft);
                                    }
                                    break;
                            }
                        }
                        return;
                    case 3:
                        tryGrab();
                        // The sprite closes again only if pendingJump was set and the countdown
                        // has run out.
                        if (pendingJump && tickCountdown()) {
                            setFrame(1);
                            extraState = 1;
                        }
                        return;
                }
                return;
            case 44:
                switch (extraState) {
                    case 0:
                        // Type 44 opens only when both slot numbers are positive and both slots
                        // have become empty. Once open in state 3, it keeps calling tryGrab.
                        if (touchingWall > 0
                            && secondIndex > 0
                            && stage.getSprite(touchingWall) == null
                            && stage.getSprite(secondIndex) == null) {
                            setFrame(3);
                            extraState = 1;
                        }
                        return;
                    case 1:
                        if (frameEnded) {
                            setFrame(3);
                            extraState = 3;
                        }
                        return;
                    case 2:
                        if (frameEnded) {
                            setFrame(0);
                            extraState = 0;
                        }
                        return;
                    case 3:
                        tryGrab();
                        return;
                }
                return;
            case 55:
                switch (extraState) {
                    case 0: {
                        // The trigger box is the player's frame 23 box, taken from the frame data
                        // bound arrays and mirrored when the player is flipped (left = x -
                        // boundRight). For example, with x at 100, boundLeft -4 and boundRight 6
                        // flipped, the box spans 94 to 104.
                        Sprite player = stage.getPlayer();
                        int top;
                        int bottom;
                        int left;
                        int right;
                        if (player.flipped) {
                            top = (player.yFixed >> 10) + player.frameData.boundTop[23];
                            bottom = (player.yFixed >> 10) + player.frameData.boundBottom[23];
                            left = (player.xFixed >> 10) - player.frameData.boundRight[23];
                            right = (player.xFixed >> 10) - player.frameData.boundLeft[23];
                        } else {
                            top = (player.yFixed >> 10) + player.frameData.boundTop[23];
                            bottom = (player.yFixed >> 10) + player.frameData.boundBottom[23];
                            left = (player.xFixed >> 10) + player.frameData.boundLeft[23];
                            right = (player.xFixed >> 10) + player.frameData.boundRight[23];
                        }
                        if (overlaps(left, top, right, bottom)) {
                            // The sprite fires only when the player is in frame 23 at frameTick 2
                            // and overlaps. Overlap at any other frame sets the player's
                            // dirtyFlag; leaving the box clears it.
                            if (player.frame == 23) {
                                if (player.frameTick == 2) {
                                    extraState = 1;
                                    setFrame(1);
                                    player.dirtyFlag = false;
                                    return;
                                }
                                return;
                            }
                            player.dirtyFlag = true;
                            return;
                        }
                        player.dirtyFlag = false;
                        return;
                    }
                    case 1:
                        // On frameTick 4 the command spawns its sprite: type 22 for commandKind
                        // 22, type 30 for 30 and type 56 for 56. The trigger sprite then removes
                        // itself.
                        if (frameTick == 4) {
                            switch (commandKind) {
                                case 22:
                                    throwAtHook(commandArg);
                                    break;
                                case 30:
                                    throwAtTarget(commandArg);
                                    break;
                                case 56:
                                    throwBomb();
                                    break;
                            }
                            dieWithEffect();
                        }
                        return;
                }
                return;
            case 56:
                switch (extraState) {
                    // After the initial countdown, isFacingLeft also sets arcRight. A sprite
                    // already moving toward sprite 0 goes straight to homing; otherwise it starts
                    // an arc whose centre lies arcRadius pixels toward that side.
                    case 0: {
                        if (tickCountdown()) {
                            boolean movingToward;
                            if (isFacingLeft()) {
                                movingToward = velX < 0;
                            } else {
                                movingToward = velX > 0;
                            }
                            if (movingToward) {
                                extraState = 2;
                                return;
                            }
                            extraState = 1;
                            if (isFacingLeft()) {
                                arcCenterX = xFixed - (arcRadius << 10);
                            } else {
                                arcCenterX = xFixed + (arcRadius << 10);
                            }
                            if (velY < 0) {
                                arcDown = true;
                            } else {
                                arcDown = false;
                            }
                            arcCenterY = yFixed;
                            arcAngle = 0;
                        }
                        return;
                    }
                    case 1:
                        // Positions are set directly, not through velocity, with arcRadius times
                        // the trig result added to a fixed-point centre. At arcAngle 0 the cos
                        // term puts the sprite back at its start. With arcStep 10 the arc ends
                        // after five ticks, when the angle first reaches 50, which is at least 45.
                        arcAngle += arcStep;
                        if (arcRight) {
                            xFixed = arcCenterX + arcRadius * GraphicsUtil.cosDegrees(arcAngle);
                        } else {
                            xFixed = arcCenterX - arcRadius * GraphicsUtil.cosDegrees(arcAngle);
                        }
                        if (arcDown) {
                            yFixed = arcCenterY - arcRadius * GraphicsUtil.sinDegrees(arcAngle);
                        } else {
                            yFixed = arcCenterY + arcRadius * GraphicsUtil.sinDegrees(arcAngle);
                        }
                        if (arcAngle >= 45) {
                            extraState = 2;
                            aimAtPlayer();
                        }
                        return;
                    case 2:
                        // Homing re-aims every tick. On contact, the frame is flipped by bit 31
                        // when moving left and by bit 30 when moving up, and the offset to sprite
                        // 0 is stored.
                        aimAtPlayer();
                        if (collidesWith(stage.getPlayer(), 0)) {
                            extraState = 3;
                            int flags = 0;
                            if (velX < 0) {
                                flags = 0 | 0x80000000;
                            }
                            if (velY < 0) {
                                flags |= 0x40000000;
                            }
                            setFrame(1 | flags);
                            grabOffX = stage.getPlayer().xFixed - xFixed;
                            grabOffY = stage.getPlayer().yFixed - yFixed;
                            velX = 0;
                            velY = 0;
                        }
                        return;
                    case 3:
                        // While grabbed, the sprite follows sprite 0, lifted by half its top
                        // bound. At frameTick 2 it removes itself and calls beginFade on the
                        // player.
                        xFixed = stage.getPlayer().xFixed - grabOffX;
                        yFixed = stage.getPlayer().yFixed + (stage.getPlayer().boundTop / 2 >> 10) - grabOffY;
                        if (frameTick == 2) {
                            dieWithEffect();
                            Player player = (Player) stage.getSprite(0);
                            player.beginFade();
                            // The count rises by 20 while Player.blinking, otherwise by 10.
                            if (Player.blinking) {
                                Player.count += 20;
                                return;
                            }
                            Player.count += 10;
                        }
                        return;
                }
                return;
            case 58:
                switch (extraState) {
                    case 0: {
                        Sprite player = stage.getSprite(0);
                        // The sprite is struck when sprite 0 shows frame 6 at frameTick 2 and
                        // collides using mode 1. The new frame 1 faces away from the player,
                        // because bit 31 of its flip bits is toggled.
                        if (player.frame == 6 && player.collidesWith(this, 1) && player.frameTick == 2) {
                            setFrame(1 | player.flipBits ^ 0x80000000);
                            extraState = 1;
                        }
                        return;
                    }
                    case 1:
                        // After the struck frame ends, the same spawn table as type 55 runs, and
                        // the sprite stays in frame 2 instead of being removed.
                        if (frameEnded) {
                            switch (commandKind) {
                                case 22:
                                    throwAtHook(commandArg);
                                    break;
                                case 30:
                                    throwAtTarget(commandArg);
                                    break;
                                case 56:
                                    throwBomb();
                                    break;
                            }
                            setFrame(2 | flipBits);
                            extraState = 2;
                            if (pickupPending) {
                                setCountdown(10);
                            }
                        }
                        return;
                    case 2:
                        // Only a landing trigger sets pickupPending. Ten ticks later the focus
                        // moves back to sprite 0.
                        if (pickupPending && tickCountdown()) {
                            stage.setFocus(stage.getSprite(0));
                            pickupPending = false;
                        }
                        return;
                }
                return;
            case 59:
                switch (extraState) {
                    case 0:
                        // Type 59 falls until it lands or until its top edge passes below the map
                        // height, where it removes itself. After landing, frame 1 removes it at
                        // frameTick 2.
                        if ((yFixed >> 10) + boundTop > stage.getMap().getMapHeight()) {
                            dieWithEffect();
                        }
                        return;
                    case 1:
                        if (frameTick == 2) {
                            dieWithEffect();
                        }
                        return;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Sprite.loadData runs first; then the bytes from index 7 on are read according to the type.
     * The result is always true.
     */
    public final boolean loadData(byte[] data) {
        super.loadData(data);
        switch (type) {
            case 19: {
                extraState = 0;
                // The data bytes are signed pixel counts. Shifting by 10 turns them into
                // fixed-point speeds.
                runSpeed = data[7] << 10;
                jumpSpeed = data[8] << 10;
                launchSpeed = data[9];
                setCountdown(launchSpeed);
                // The scan runs up the sprite's column from its own cell toward row 0, in steps of
                // -cellH. On a hit, hit[0] holds the row found, and the line end is set one cell
                // below it at the sprite's pixel x. Without a hit, the end point keeps its earlier
                // value.
                int cellW = stage.getMap().cellWidth;
                int cellH = stage.getMap().cellHeight;
                int row = (yFixed >> 10) / cellH * cellH;
                int col = (xFixed >> 10) / cellW * cellW;
                int[] hit = {0};
                if (scanTiles(col, row, col, 0, 0, -cellH, hit, 1)) {
                    slideStartY = hit[0] + cellH;
                    slideStartX = xFixed >> 10;
                }
                break;
            }
            case 21:
                super.loadData(data);
                // In full mode the position comes from the first spawn record: x from bytes 1-2
                // and y from bytes 3-4, in pixels. The target equals the start, so the block
                // begins at rest with no target.
                if (stage.isFullMode()) {
                    trackedTarget = -1;
                    dying = false;
                    xFixed = ResourceReader.bytesToInt(stage.spawnRecords[0], 1, 2) << 10;
                    yFixed = ResourceReader.bytesToInt(stage.spawnRecords[0], 3, 2) << 10;
                    targetX = xFixed;
                    targetY = yFixed;
                    break;
                }
                thrownAgain = data[7] > 0;
                throwKind = data[8];
                switch (throwKind) {
                    case 4:
                        idleFrame = data[9];
                        hitFrame = data[10];
                        deadFrame = data[11];
                        extraState = 3;
                        setFrame(0);
                        setCountdown(hitFrame);
                        break;
                    default:
                        // Additive binds tighter than shift, so this is ((data[9] << 4) +
                        // data[10]) << 10. For example, data[9] 2 and data[10] 8 give 40 pixels,
                        // which is 40960.
                        throwPower = (data[9] << 4) + data[10] << 10;
                        throwSpeed = 5;
                        recoilFrame = data[12];
                        startX = xFixed;
                        startY = yFixed;
                        extraState = 0;
                        break;
                }
                thrown = false;
                // Repeating slides leave the start point at once. One-shot slides wait until
                // startSlide is called.
                if (thrownAgain) {
                    startSlide();
                }
                returning = false;
                break;
            case 24:
                super.loadData(data);
                extraState = 0;
                if (stage.getLevel().stageIndex == 16) {
                    mode = 1;
                    break;
                }
                mode = 0;
                break;
            case 30:
                super.loadData(data);
                hurtFrame = data[7];
                break;
            case 33:
                // data[7] picks the type 33 mode: 0 keeps cycling with separate rest lengths; 1
                // returns to the loaded frame, using data[8] for both lengths; 2 moves only when
                // setFrameFlags drives it.
                switch (data[7]) {
                    case 0:
                        grounded2 = true;
                        animStart = data[8];
                        animEnd = data[9];
                        break;
                    case 1:
                        grounded2 = false;
                        climbing = true;
                        climbFrame = frame;
                        animStart = data[8];
                        animEnd = data[8];
                        break;
                    case 2:
                        grounded2 = false;
                        climbing = false;
                        break;
                }
                // The starting state follows the loaded rest frame. Other frames leave extraState
                // as it is.
                switch (frame) {
                    case 0:
                    case 4:
                        extraState = 0;
                        break;
                    case 3:
                    case 7:
                        extraState = 3;
                        break;
                }
                break;
            case 43:
                // data[11] decides whether data[7] is a jump countdown or a partner slot. data[8]
                // to data[10] are the tryGrab destination either way.
                moveMode = data[11];
                switch (moveMode) {
                    case 0:
                        jumpTicksLeft = data[7];
                        walkLeft = data[8];
                        spawnX = data[9];
                        spawnY = data[10];
                        break;
                    case 1:
                        partnerIndex = data[7];
                        walkLeft = data[8];
                        spawnX = data[9];
                        spawnY = data[10];
                        break;
                }
                switch (frame) {
                    case 0:
                        extraState = 0;
                        break;
                    case 3:
                        extraState = 3;
                        break;
                }
                break;
            case 44:
                switch (frame) {
                    case 0:
                        extraState = 0;
                        break;
                    case 3:
                        extraState = 3;
                        break;
                }
                walkLeft = data[8];
                spawnX = data[9];
                spawnY = data[10];
                touchingWall = data[11];
                secondIndex = data[12];
                break;
            case 55:
                extraState = 0;
                commandKind = data[7];
                commandArg = data[8];
                break;
            case 58:
                fireHeld = data[7] > 0;
                if (fireHeld) {
                    firePressed = true;
                }
                extraState = 0;
                commandKind = data[8];
                commandArg = data[9];
                break;
        }
        return true;
    }

    /**
     * Only types 56 and 59 add set-up after Sprite.place.
     */
    public final void place(int kind, int x, int y) {
        super.place(kind, x, y);
        switch (type) {
            case 56:
                extraState = 0;
                setCountdown(swingTicks);
                // Both velocity components are drawn at random from GraphicsUtil.randomInRange(4,
                // 5), in pixel units.
                velX = GraphicsUtil.randomInRange(4, 5) << 10;
                velY = GraphicsUtil.randomInRange(4, 5) << 10;
                return;
            case 59:
                extraState = 0;
                velX = 0;
                velY = fallSpeed;
                break;
        }
    }

    /**
     * Types 19 and 21 and the default case only run Sprite.update. Type 24 adds a contact check
     * with the player afterwards.
     */
    public final void update() {
        switch (type) {
            case 19:
                super.update();
                return;
            case 21:
                super.update();
                if (stage.isFullMode()) {
                    return;
                }
                break;
            case 24: {
                super.update();
                Player player = (Player) stage.getPlayer();
                // The check is skipped while Player.action is 7 or ammo is 0. It uses a
                // 14-pixel-wide column around the player's centre and the player's full height,
                // minus one pixel at the bottom.
                if (Player.action != 7 && Player.ammo != 0) {
                    int left = (player.xFixed >> 10) - 7;
                    int right = (player.xFixed >> 10) + 7;
                    if (overlaps(left, (player.yFixed >> 10) + player.boundTop, right, (player.yFixed >> 10) + player.boundBottom - 1)) {
                        if (type == 24 && mode == 1 && (velX != 0 || velY != 0) && extraState == 7) {
                            player.startKick();
                            Player.ammo = 0;
                            player.onReset();
                            break;
                        }
                        // A block moving toward the player horizontally, with the player no lower
                        // than it, hits the player. The hit calls startKick, zeroes ammo and
                        // resets the player.
                        if (velX > 0 && xFixed < player.xFixed && player.yFixed <= yFixed && player.yFixed > (yFixed >> 10) - 5120) {
                            player.startKick();
                            Player.ammo = 0;
                            player.onReset();
                            break;
                        }
                        if (velX < 0 && xFixed > player.xFixed && player.yFixed <= yFixed && player.yFixed > (yFixed >> 10) - 5120) {
                            player.startKick();
                            Player.ammo = 0;
                            player.onReset();
                            break;
                        }
                        // A block coming straight down hits the player when the player is more
                        // than 3 pixels below it (3072), or when standOn flagged wallBumped.
                        if (velX == 0 && velY > 0 && (player.yFixed > yFixed + 3072 || wallBumped)) {
                            player.startKick();
                            Player.ammo = 0;
                            player.onReset();
                            if (wallBumped) {
                                wallBumped = false;
                            }
                            break;
                        }
                        // Otherwise, the player is pushed out to 7 pixels beyond the block edge on
                        // its own side. For example, with the right edge at 120 and the player
                        // centre at 125, x moves by (120 + 7 - 125) pixels, to 127.
                        if (type == 24 && mode == 1 || player.prevYFixed == 0) {
                            if ((player.velX < 0 || player.flipped && player.velX == 0) && player.xFixed > xFixed) {
                                player.xFixed += (xFixed >> 10) + boundRight - (player.xFixed >> 10) + 7 << 10;
                                player.velX = 0;
                            }
                            if ((player.velX > 0 || !player.flipped && player.velX == 0) && player.xFixed < xFixed) {
                                player.xFixed += (xFixed >> 10) + boundLeft - (player.xFixed >> 10) - 7 << 10;
                                player.velX = 0;
                            }
                        }
                    }
                    return;
                }
                break;
            }
            default:
                super.update();
                break;
        }
    }

    /**
     * Resolves tile contacts for the displacement planned in prevXFixed/prevYFixed. collideWith
     * and standOn also call it inside their probes, so any side effects here also happen during
     * those probes.
     */
    protected final void resolveTiles() {
        switch (type) {
            case 19:
                if (slot == 19) {
                    slot = 19;
                }
                // The type 19 ceiling and floor checks each scan only one column and set the
                // contact flags read by act.
                hitCeiling();
                if (landOnFloor()) {
                    return;
                }
                break;
            case 21:
                if (stage.isFullMode() && followTicks != 0 && blockRight()) {
                    velX = 0;
                }
                return;
            case 22:
                return;
            case 24: {
                switch (mode) {
                    case 0:
                        // When nothing is planned vertically, a side wall stops the slide with a
                        // sound, puts the sprite back at rest and clears knockedBack. Floor and
                        // ceiling are then checked.
                        if (prevYFixed == 0) {
                            if (blockLeft()) {
                                clearFall();
                                extraState = 0;
                                setFrame(0);
                                stage.getAudio().play(4, 1);
                                velX = 0;
                                knockedBack = false;
                            }
                            if (blockRight()) {
                                clearFall();
                                extraState = 0;
                                setFrame(0);
                                stage.getAudio().play(4, 1);
                                velX = 0;
                                knockedBack = false;
                            }
                            // superLandOnFloor calls Sprite.landOnFloor directly. clearFall turns
                            // falling state 3 into state 2, so act plays the landing sound once.
                            if (superLandOnFloor()) {
                                clearFall();
                                break;
                            }
                            if (!hitCeiling()) {
                                // No floor and no ceiling: landOrFall makes a sliding block (state
                                // 1) drop at 2 pixels per tick.
                                landOrFall();
                            }
                            break;
                        }
                        if (superLandOnFloor()) {
                            clearFall();
                            // A knocked-back block that lands while stopped, or not in frame 1,
                            // restarts its slide at bounceSpeed.
                            if (knockedBack && (velX == 0 || frame != 1)) {
                                velX = bounceSpeed;
                                if (velX > 0) {
                                    setFrame(1);
                                } else {
                                    setFrame(-2147483647);
                                }
                                extraState = 1;
                            }
                        } else if (!hitCeiling()) {
                            landOrFall();
                        }
                        if (blockLeft()) {
                            clearFall();
                            extraState = 0;
                            setFrame(0);
                            stage.getAudio().play(4, 1);
                            velX = 0;
                            knockedBack = false;
                        }
                        if (blockRight()) {
                            clearFall();
                            extraState = 0;
                            setFrame(0);
                            stage.getAudio().play(4, 1);
                            velX = 0;
                            knockedBack = false;
                        }
                        break;
                    case 1: {
                        // The velocity before any wall contact this tick is kept. A landing after
                        // a wall hit can then send the block back the other way.
                        if (!bouncing) {
                            savedVelX = velX;
                        }
                        if (blockLeft()) {
                            if (!bouncing) {
                                bouncing = true;
                            }
                            velX = 0;
                        }
                        if (blockRight()) {
                            if (!bouncing) {
                                bouncing = true;
                            }
                            velX = 0;
                        }
                        // floor check across every column under the sprite
                        boolean hit = false;
                        // The floor is scanned in every column under the next-tick box. The
                        // leading half is skipped: moving left scans from the centre to the right
                        // edge, moving right from the left edge to the centre, and a still block
                        // scans edge to edge inset by one pixel.
                        if (prevYFixed >= 0) {
                            int cellW = stage.getMap().cellWidth;
                            int cellH = stage.getMap().cellHeight;
                            int col = velX < 0
                                ? (xFixed + prevXFixed >> 10) / cellW * cellW
                                : velX > 0
                                    ? ((xFixed + prevXFixed >> 10) + boundLeft) / cellW * cellW
                                    : ((xFixed + prevXFixed >> 10) + boundLeft + 1) / cellW * cellW;
                            int rightEdge = velX < 0
                                ? ((xFixed + prevXFixed >> 10) + boundRight) / cellW * cellW
                                : velX > 0
                                    ? (xFixed + prevXFixed >> 10) / cellW * cellW
                                    : ((xFixed + prevXFixed >> 10) + boundRight - 1) / cellW * cellW;
                            // The scan covers the rows from the current bottom + 2 to next tick's
                            // bottom + 2.
                            int currentY = ((yFixed >> 10) + boundBottom + 2) / cellH * cellH;
                            int nextY = ((yFixed + prevYFixed >> 10) + boundBottom + 2) / cellH * cellH;
                            int[] result = {0};
                            for (int colIt = col; colIt <= rightEdge; colIt += cellW) {
                                if (scanTiles(colIt, currentY, colIt, nextY, 0, cellH, result, 2)) {
                                    grounded = true;
                                    accelY = 0;
                                    velY = 0;
                                    // The planned displacement puts the bottom one pixel above the
                                    // row found, and landedTile records that pixel row.
                                    prevYFixed = (result[0] - 1 << 10) - (yFixed + (boundBottom << 10));
                                    landedTile = result[0] - 1;
                                    hit = true;
                                    break;
                                }
                            }
                            if (!hit) {
                                if (velX < 0) {
                                    // No floor ahead: the block is pulled back so its right or
                                    // left bound sits on the last scanned cell's left x. For
                                    // example, with rightEdge 64 and boundRight 8, x becomes 56.
                                    // Gravity then resumes.
                                    xFixed = rightEdge - boundRight << 10;
                                } else if (velX > 0) {
                                    xFixed = col - boundLeft << 10;
                                }
                                accelY = gravity;
                                grounded = false;
                            }
                        } else {
                            grounded = false;
                        }
                        if (hit) {
                            // Landing after a wall hit reverses savedVelX and flips the frame to
                            // match. Landing from falling state 3 parks the block in state 4.
                            if (bouncing) {
                                extraState = 1;
                                velX = -savedVelX;
                                if (velX > 0) {
                                    setFrame(1);
                                } else {
                                    setFrame(-2147483647);
                                }
                                bouncing = false;
                                break;
                            }
                            if (extraState == 3) {
                                extraState = 4;
                                velX = 0;
                            }
                            break;
                        }
                        if (!hitCeiling()) {
                            landOrFall();
                        }
                        break;
                    }
                }
                // After tile handling, sprites in slots 1 up to firstSlot + 19 that collide with
                // the block are handled by type. Type 12 gets pendingUpdate, a type 22 of kind 12
                // gets tryLink, and type 33 is removed. A type 22 in frame 6 ends the whole
                // method.
                int end = stage.firstSlot + 20;
                for (int i = 1; i < end; i++) {
                    Sprite other = stage.getSprite(i);
                    if (other != null && collidesWith(other, 0)) {
                        switch (other.type) {
                            case 12:
                                other.pendingUpdate = true;
                                break;
                            case 22:
                                if (other.frame != 6) {
                                    SkillPlayer skill = (SkillPlayer) other;
                                    switch (skill.getKind()) {
                                        case 12:
                                            skill.tryLink();
                                            continue;
                                        default:
                                            continue;
                                    }
                                }
                                return;
                            case 33:
                                other.dieWithEffect();
                                break;
                        }
                    }
                }
                return;
            }
            case 33:
                return;
            case 39:
                return;
            case 43:
            case 44:
                // Tile contacts for types 43 and 44 apply only on screen stageIndex 4, and only if
                // the column below holds tile 6 before any tile 1 and before the map height.
                // Otherwise the sprite ignores tiles.
                switch (stage.screen.stageIndex) {
                    case 4: {
                        TileView map = stage.getMap();
                        int cellH = map.cellHeight;
                        int cellW = map.cellWidth;
                        int startRow = (yFixed >> 10) / cellH * cellH;
                        int col = (xFixed >> 10) / cellW * cellW;
                        boolean onJunction = false;
                        // scan downward until an empty (1) or junction (6) tile
                        for (int row = startRow; row < stage.getMap().getMapHeight(); row += cellH) {
                            int tile = map.getCellTile(col, row);
                            if (tile == 1) {
                                break;
                            }
                            if (tile == 6) {
                                onJunction = true;
                                break;
                            }
                        }
                        if (!onJunction) {
                            return;
                        }
                        blockLeft();
                        blockRight();
                        if (!landOnFloor()) {
                            hitCeiling();
                        }
                        return;
                    }
                    default:
                        return;
                }
            case 55:
                landOnFloor();
                return;
            case 58:
                // A latched firePressed triggers once, on the first landing after resetFlags has
                // cleared fireHeld.
                if (!fireHeld && landOnFloor() && firePressed) {
                    setFrame(1 | flipBits);
                    extraState = 1;
                    firePressed = false;
                    if (stage.getFocus().type != 0) {
                        pickupPending = true;
                    }
                }
                break;
            case 59:
                if (frame != 1 && landOnFloor()) {
                    setFrame(1);
                    extraState = 1;
                }
                return;
            default:
                break;
        }
    }

    /**
     * The custom check is for type 19 only, and runs only while moving up (prevYFixed < 0). When
     * not moving up, it returns false and leaves hitCeiling unchanged.
     */
    protected final boolean hitCeiling() {
        switch (type) {
            case 19:
                if (prevYFixed >= 0) {
                    return false;
                } else {
                    int cellW = stage.getMap().cellWidth;
                    int cellH = stage.getMap().cellHeight;
                    int cellX = (xFixed >> 10) / cellW * cellW;
                    int cellY = ((yFixed >> 10) + boundTop) / cellH * cellH;
                    int cellY2 = ((yFixed + prevYFixed >> 10) + boundTop) / cellH * cellH;
                    int[] xPos = {0};
                    hitCeiling = false;
                    // On a hit, the planned displacement puts the top edge one cell below the row
                    // found. For example, with the row at 32, cellH 16 and the top at 52, the
                    // displacement is 48 - 52 = -4 pixels.
                    if (scanTiles(cellX, cellY, cellX, cellY2, 0, -cellH, xPos, 1)) {
                        velY = 0;
                        prevYFixed = (xPos[0] + cellH << 10) - (yFixed + (boundTop << 10));
                        hitCeiling = true;
                        return true;
                    } else {
                        return false;
                    }
                }
        }
        if (super.hitCeiling()) {
            return true;
        }
        return false;
    }

    /**
     * The custom check is for type 19 only, and runs only while moving down. It scans the sprite's
     * centre column from the current bottom cell to next tick's bottom cell.
     */
    protected final boolean landOnFloor() {
        switch (type) {
            case 19:
                if (prevYFixed <= 0) {
                    return false;
                } else {
                    int cellW = stage.getMap().cellWidth;
                    int cellH = stage.getMap().cellHeight;
                    int cellY = ((yFixed >> 10) + boundBottom) / cellH * cellH;
                    int cellY2 = ((yFixed + prevYFixed >> 10) + boundBottom) / cellH * cellH;
                    int cellX = (xFixed >> 10) / cellW * cellW;
                    int[] xPos = {0};
                    hitFloor = false;
                    if (scanTiles(cellX, cellY, cellX, cellY2, 0, cellH, xPos, 2)) {
                        accelY = 0;
                        velY = 0;
                        // Plans the displacement so the bottom ends one pixel above the row
                        // reported by the scan.
                        prevYFixed = (xPos[0] - 1 << 10) - (yFixed + (boundBottom << 10));
                        hitFloor = true;
                        return true;
                    } else {
                        return false;
                    }
                }
        }
        if (super.landOnFloor()) {
            return true;
        }
        return false;
    }

    /**
     * orientation and count are subtracted from the coordinates as the camera offset. Special
     * kinds draw their line first, and then every type falls through to Sprite.draw.
     */
    public final void draw(Graphics graphics, int orientation, int count) {
        switch (type) {
            case 19: {
                int x = xFixed >> 10;
                int y = yFixed >> 10;
                // The two lines, one pixel apart, are shifted down 33 pixels and clipped to start
                // at y 33. Together they draw a 2-pixel-wide line from the sprite to the end point
                // found in loadData.
                graphics.setClip(0, 33, 240, 320);
                graphics.setColor(1205348);
                graphics.drawLine(x - orientation, y - count - 2 + 33, slideStartX - orientation, slideStartY - count + 33);
                graphics.drawLine(x - orientation - 1, y - count - 2 + 33, slideStartX - orientation - 1, slideStartY - count + 33);
                break;
            }
            case 39: {
                // The rope is hidden in state 0 while the camera target shows frame 22, and in
                // state 5 while Player.action is 2.
                if (extraState == 0 && stage.getCameraTarget().frame == 22) {
                    return;
                }
                if (extraState == 5 && Player.action == 2) {
                    return;
                }
                int x1 = (xFixed >> 10) - orientation;
                int y1 = (yFixed >> 10) - count + 33;
                int x2 = (anchorX >> 10) - orientation;
                int y2 = (anchorY >> 10) - count + 33;
                graphics.setClip(0, 0, 240, 287);
                graphics.setColor(16777215);
                graphics.drawLine(x1, y1, x2, y2);
                break;
            }
        }
        switch (type) {
            case 24:
                super.draw(graphics, orientation, count);
                return;
            default:
                super.draw(graphics, orientation, count);
                return;
        }
    }

    /**
     * The grab needs sprite 0 to be grounded, within 8 pixels horizontally (8192) and colliding. A
     * destination below 30 saves the game, switches the level index and moves the focus. Stage
     * screen 19 only changes screenState instead of entering the level.
     */
    private void tryGrab() {
        Sprite player = stage.getSprite(0);
        if (player.grounded && Math.abs(xFixed - player.xFixed) <= 8192 && collidesWith(player, 0)) {
            if (walkLeft < 30) {
                if (GameScreen.saveStore != null) {
                    stage.screen.saveNotice = true;
                }
                stage.getLevel().saveGame();
                stage.getLevel().stageIndex = walkLeft;
                stage.setFocusPosition(spawnX, spawnY + 1);
                if (stage.screen.stageIndex == 19) {
                    stage.screen.screenState = 39;
                    return;
                }
                stage.getLevel().enterLevel();
                return;
            }
            // The transition starts only when none is running and MessageBox.transitionProgress is
            // 0 or less, so an ongoing overlap does not restart it. spawnX << 14 equals (spawnX *
            // 16) << 10.
            if (!stage.inTransition && MessageBox.transitionProgress <= 0) {
                stage.startTransition(5, spawnX << 14, spawnY << 14);
            }
        }
    }

    /**
     * The frame code keeps the frame in its low 12 bits, with 0x8000 for a horizontal flip and
     * 0x4000 for a vertical one. The flips move to bits 31 and 30. For example, 0x8002 becomes
     * frame 2 with Integer.MIN_VALUE set.
     */
    protected final void setFrameFlags(int frameCode) {
        int plainFrame = frameCode & 0xfff;
        int xFlag = (frameCode & 0x8000) == 0 ? 0 : Integer.MIN_VALUE;
        int yFlag = (frameCode & 0x4000) == 0 ? 0 : 1073741824;
        switch (type) {
            case 33: {
                int flags = xFlag | yFlag;
                // For type 33, the state is set to the one that owns the transition frame, so act
                // finishes the move and settles on the following rest frame.
                switch (plainFrame) {
                    case 1:
                        extraState = 1;
                        break;
                    case 2:
                        extraState = 2;
                        break;
                    case 5:
                        extraState = 1;
                        break;
                    case 6:
                        extraState = 2;
                        break;
                }
                setFrame(plainFrame | flags);
                break;
            }
            case 43:
                switch (plainFrame) {
                    case 1:
                        // This passes the raw code with the flag bits added, not plainFrame. State
                        // 1 then closes back to frame 0.
                        setFrame(frameCode | xFlag | yFlag);
                        extraState = 1;
                        return;
                    case 2:
                        startJumpState();
                        break;
                }
                return;
            case 44:
                switch (plainFrame) {
                    case 1:
                        setRunState();
                        return;
                    case 2:
                        setIdleState();
                        break;
                }
                return;
        }
    }

    /**
     * Opens a type 43 sprite. A positive jumpTicksLeft arms pendingJump, so the sprite closes
     * again after that many ticks.
     */
    protected final void startJumpState() {
        setFrame(2);
        extraState = 2;
        if (jumpTicksLeft > 0) {
            pendingJump = true;
            return;
        }
        pendingJump = false;
    }

    public final void setIdleState() {
        extraState = 2;
        setFrame(2);
    }

    public final void setRunState() {
        extraState = 1;
        setFrame(1);
    }

    /**
     * Aims from the anchor at the targetIndex sprite's position. swingTarget is picked like state
     * 2 does it; the spin then starts in state 4, with setAngle planned one speedLimit step behind
     * swingDeg. The result is always true.
     */
    public final boolean startThrow() {
        int hookPosX = stage.getSprite(targetIndex).xFixed;
        int hookPosY = stage.getSprite(targetIndex).yFixed;
        hookX = hookPosX;
        hookY = hookPosY;
        dx = hookX - anchorX;
        dy = hookY - anchorY;
        ropeDist = GraphicsUtil.triangularRoot(
            (dx >> 10) * (dx >> 10)
                + (dy >> 10) * (dy >> 10));
        unitDirX = dx / ropeDist;
        if (dx > 0) {
            if (unitDirX < 0) {
                int angle = 90 + GraphicsUtil.searchAngle(-unitDirX, 0, 90) + 1;
                System.out.println(angle);
                swingTarget = angle;
            }
        } else if (dx == 0) {
            swingTarget = 180;
        } else if (unitDirX < 0) {
            int angle = 180 + GraphicsUtil.searchAngle(-unitDirX, 0, 90) + 1;
            System.out.println(angle);
            swingTarget = angle;
        }
        setAngle(swingDeg - speedLimit);
        setState(4);
        return true;
    }

    /**
     * steps is how many ticks the gap needs at ropeLength pixels per tick. Beyond 3, x moves at
     * that speed and y moves dy / steps per tick; otherwise both axes close a third of the gap per
     * tick. For example, dx 160 px with ropeLength 16 gives steps 10, velX 16384 and velY dy / 10.
     */
    private void aimArc() {
        dx = hookX - xFixed;
        dy = hookY - yFixed;
        int steps = Math.abs(dx / (ropeLength << 10));
        if (steps > 3) {
            if (dx == 0) {
                velX = 0;
            } else if (dx > 0) {
                velX = ropeLength << 10;
            } else {
                velX = -ropeLength << 10;
            }
            if (steps != 0) {
                velY = dy / steps;
            } else {
                velY = dy;
            }
        } else {
            velX = dx / 3;
            velY = dy / 3;
        }
        setState(2);
    }

    /**
     * Collects up to five attached, on-screen type 40 sprites other than this one. It returns the
     * nearest one on the side the camera target faces, or -1 when there are none.
     */
    public final int findNearestTarget() {
        int[] count = {0};
        nearbyCount = 0;
        for (int i = 0; i < nearbyIds.length; i++) {
            nearbyIds[i] = -1;
        }
        Sprite[] sprites = stage.getSprites(count);
        for (int i = 0; i < count[0]; i++) {
            Sprite other = sprites[i];
            if (other.attached && other != this && other.type == 40
                && isOnScreen(other.xFixed >> 10, other.yFixed >> 10) && nearbyCount < nearbyIds.length) {
                nearbyIds[nearbyCount++] = other.slot;
            }
        }
        if (nearbyCount > 0) {
            int fallbackId = 0;
            int behindDist = 0;
            int behindId = 0;
            int aheadDist = 0;
            int aheadId = 0;
            boolean facingLeft = stage.getCameraTarget().flipped;
            for (int i = 0; i < nearbyIds.length; i++) {
                if (nearbyIds[i] != -1) {
                    // A positive dis means the candidate lies left of the camera target; 0 or less
                    // counts as the other side. A slot id of 0 is treated as "not found yet".
                    int dis = stage.getCameraTarget().xFixed - stage.getSprite(nearbyIds[i]).xFixed;
                    if (dis > 0) {
                        if (behindId == 0) {
                            behindDist = dis;
                            behindId = nearbyIds[i];
                        } else if (dis < behindDist) {
                            behindDist = dis;
                            behindId = nearbyIds[i];
                        }
                    } else {
                        int absDis = Math.abs(dis);
                        if (aheadId == 0) {
                            aheadDist = absDis;
                            aheadId = nearbyIds[i];
                        } else if (absDis < aheadDist) {
                            aheadDist = absDis;
                            aheadId = nearbyIds[i];
                        }
                    }
                    // fallbackId starts as the first candidate and is replaced by later ones whose
                    // distance is below behindDist.
                    int absDis = Math.abs(dis);
                    if (fallbackId == 0) {
                        fallbackId = nearbyIds[i];
                    } else if (absDis < behindDist) {
                        fallbackId = nearbyIds[i];
                    }
                }
            }
            int result;
            // A flipped camera target takes the nearest candidate to its left, otherwise the
            // nearest to its right. If that side is empty, the camera target is turned around, its
            // frame is re-set with flipOffset, and fallbackId is returned.
            if (facingLeft) {
                if (behindId != 0) {
                    result = behindId;
                } else {
                    stage.getCameraTarget().flipped = !stage.getCameraTarget().flipped;
                    stage.getCameraTarget().setFrame(stage.getCameraTarget().frame & 0xfff | stage.getCameraTarget().flipOffset());
                    result = fallbackId;
                }
            } else if (aheadId != 0) {
                result = aheadId;
            } else {
                stage.getCameraTarget().flipped = !stage.getCameraTarget().flipped;
                stage.getCameraTarget().setFrame(stage.getCameraTarget().frame & 0xfff | stage.getCameraTarget().flipOffset());
                result = fallbackId;
            }
            return result;
        }
        return -1;
    }

    /**
     * The point must be strictly inside the 240 by 320 view at the engine camera, and more than 32
     * pixels above the camera target's y.
     */
    public final boolean isOnScreen(int x, int y) {
        int viewX = stage.getEngine().cameraX >> 10;
        int viewY = stage.getEngine().cameraY >> 10;
        if (x > viewX && x < viewX + 240 && y > viewY && y < viewY + 320 && y < (stage.getCameraTarget().yFixed >> 10) - 32) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * stateTimer restarts only on a real change of state, so repeating the current state keeps its
     * timer.
     */
    private void setState(int newState) {
        if (extraState != newState) {
            stateTimer = 0;
            extraState = newState;
        }
    }

    /**
     * Sets up a rope. The anchor is the placed point, and the sprite starts at angle 0, 30 units
     * from it. ropeLength is 16. The spin direction is written to the static speedLimit, so it
     * affects every instance.
     */
    public final void place(int x, int y, int direction, int targetIndex) {
        super.place(0, x, y);
        anchorX = xFixed;
        anchorY = yFixed;
        accelY = 0;
        xFixed = anchorX;
        yFixed = anchorY;
        setState(0);
        swingDeg = 0;
        xFixed = anchorX + 30 * GraphicsUtil.sinDegrees(swingDeg);
        yFixed = anchorY + 30 * GraphicsUtil.cosDegrees(swingDeg);
        setAngle(swingDeg);
        ropeLength = 16;
        this.targetIndex = targetIndex;
        if (stage.getCameraTarget().flipped) {
            speedLimit = -45;
            return;
        }
        speedLimit = 45;
    }

    /**
     * A negative angle is wrapped once by adding 360. For example, -45 becomes 315. Velocity is
     * the offset to the circle point, so the sprite gets there in one tick.
     */
    private void setAngle(int deg) {
        if (deg < 0) {
            deg += 360;
        }
        int newX = anchorX + 30 * GraphicsUtil.sinDegrees(deg);
        int newY = anchorY + 30 * GraphicsUtil.cosDegrees(deg);
        velX = newX - xFixed;
        velY = newY - yFixed;
    }

    public final void forceState(int state) {
        setState(state);
    }

    public final void setSwingX(int anchorX) {
        this.anchorX = anchorX;
    }

    public final void setSwingY(int anchorY) {
        this.anchorY = anchorY;
    }

    /**
     * Pumping adds 6 degrees of amplitude when swingAngle is 10 or less, including any negative
     * angle, or when dir matches the current swingDir. The result is clamped to 0..maxSwingSpeed.
     */
    public final void addSwing(int speed, int dir) {
        if (swingAngle <= 10) {
            swingSpeed += 6;
        } else {
            switch (dir) {
                case 1:
                    if (swingDir == 1) {
                        swingSpeed += 6;
                    }
                    break;
                case 2:
                    if (swingDir == 2) {
                        swingSpeed += 6;
                    }
                    break;
            }
        }
        if (swingSpeed > maxSwingSpeed) {
            swingSpeed = maxSwingSpeed;
        }
        if (swingSpeed < 0) {
            swingSpeed = 0;
        }
    }

    /**
     * Probes the block: it saves velocity, frame and extraState, integrates one step
     * (prevXFixed/prevYFixed take the old velocity, and velocity adds acceleration within maxVel),
     * runs resolveTiles, then restores the saved values. The tile-corrected displacement stays in
     * prevXFixed/prevYFixed.
     */
    public final boolean collideWith(Player player) {
        int tX = velX;
        int tY = velY;
        int tF = frame;
        int tS = extraState;
        prevXFixed = velX;
        prevYFixed = velY;
        velX += accelX;
        if (accelX > 0 && velX > maxVelX) {
            velX = maxVelX;
        }
        if (accelX < 0 && velX < -maxVelX) {
            velX = -maxVelX;
        }
        velY += accelY;
        if (accelY > 0 && velY > maxVelY) {
            velY = maxVelY;
        }
        if (accelY < 0 && velY < -maxVelY) {
            velY = -maxVelY;
        }
        resolveTiles();
        velX = tX;
        velY = tY;
        frame = tF;
        extraState = tS;
        // The p* and h* boxes are the next-tick boxes of the player and the block. The *2 values
        // are the current boxes, before either moves.
        int pLeft = (player.xFixed + player.prevXFixed >> 10) + player.boundLeft;
        int pRight = (player.xFixed + player.prevXFixed >> 10) + player.boundRight;
        int pTop = (player.yFixed + player.prevYFixed >> 10) + player.boundTop;
        int pBottom = (player.yFixed + player.prevYFixed >> 10) + player.boundBottom;
        int pHeight = player.boundTop;
        int hLeft = (xFixed + prevXFixed >> 10) + boundLeft;
        int hRight = (xFixed + prevXFixed >> 10) + boundRight;
        int hTop = (yFixed + prevYFixed >> 10) + boundTop;
        int hBottom = (yFixed + prevYFixed >> 10) + boundBottom;
        int pCenterX = player.xFixed + player.prevXFixed >> 10;
        int pTop2 = (player.yFixed >> 10) + player.boundTop;
        int pBottom2 = (player.yFixed >> 10) + player.boundBottom;
        int pLeft2 = (player.xFixed >> 10) + player.boundLeft;
        int pRight2 = (player.xFixed >> 10) + player.boundRight;
        int hTop2 = (yFixed >> 10) + boundTop;
        int hBottom2 = (yFixed >> 10) + boundBottom;
        int hLeft2 = (xFixed >> 10) + boundLeft;
        int hRight2 = (xFixed >> 10) + boundRight;
        // The overlap test allows a one-pixel gap above the block, so a player standing on it
        // counts. Without overlap the result is false.
        if (pRight >= hLeft && pLeft <= hRight
            && pBottom >= hTop - 1 && pTop <= hBottom) {
            // A climbing player moving up or staying level passes through. Otherwise the climb
            // flags are cleared before the contact is resolved.
            if (Player.isClimbing()) {
                if (player.prevYFixed <= 0) {
                    return false;
                }
                Player.clearFlags();
            }
            // With jumpHeld, the player is bounced back and marked sliding and locked. Its planned
            // y moves its top to one pixel below the block's top, and its x is pulled one pixel
            // inside whichever block edge it crosses.
            if (Player.jumpHeld) {
                player.startJumpBack();
                Player.sliding = true;
                Player.locked = true;
                player.prevYFixed = (hTop + 1 - (pTop - pHeight + player.boundTop) << 10) + player.prevYFixed;
                if (pLeft <= hLeft) {
                    player.prevXFixed = (hLeft + 1 - pLeft << 10) + player.prevXFixed;
                }
                if (pRight >= hRight) {
                    player.prevXFixed = (hRight - 1 - pRight << 10) + player.prevXFixed;
                }
                Player.swimming = false;
                Player.jumpHeld = false;
                return true;
            }
            // In actions 25 to 30, only the horizontal overlap is corrected, keeping the player
            // one pixel inside the block edges.
            switch (Player.action) {
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                    if (pLeft <= hLeft) {
                        player.prevXFixed = (hLeft + 1 - pLeft << 10) + player.prevXFixed;
                    }
                    if (pRight >= hRight) {
                        player.prevXFixed = (hRight - 1 - pRight << 10) + player.prevXFixed;
                    }
                    return true;
                default:
                    // Player.swimming is cleared here and set again only when the player ends up
                    // standing on the block.
                    Player.swimming = false;
                    // Moving right on a level path: a player exactly one pixel above the top
                    // stands on the block. Otherwise it is stopped at the left side: for example,
                    // with hLeft 100 and pRight 103, the planned x changes by (99 - 103) pixels.
                    if (player.prevXFixed > 0 && player.prevYFixed == 0) {
                        if (pBottom2 == hTop2 - 1) {
                            player.accelY = 0;
                            player.grounded = true;
                            Player.swimming = true;
                            return true;
                        }
                        if (pLeft2 <= hLeft2) {
                            player.velX = 0;
                            player.prevXFixed = (hLeft - 1 - pRight << 10) + player.prevXFixed;
                            return true;
                        }
                    }
                    if (player.prevXFixed < 0 && player.prevYFixed == 0) {
                        if (pBottom2 == hTop2 - 1) {
                            player.accelY = 0;
                            player.grounded = true;
                            Player.swimming = true;
                            return true;
                        }
                        if (pRight2 >= hRight2) {
                            player.velX = 0;
                            player.prevXFixed = (hRight + 1 - pLeft << 10) + player.prevXFixed;
                            return true;
                        }
                    }
                    // A still player at or above the top either slides off a side, when its centre
                    // is outside the block, or stands on it.
                    if (player.prevXFixed == 0 && player.prevYFixed == 0 && pBottom2 <= hTop2) {
                        player.velY = 0;
                        if (pCenterX < hLeft) {
                            player.prevXFixed = (hLeft - 1 - pRight << 10) + player.prevXFixed;
                            return true;
                        }
                        if (pCenterX > hRight) {
                            player.prevXFixed = (hRight + 1 - pLeft << 10) + player.prevXFixed;
                            return true;
                        }
                        player.accelY = 0;
                        player.grounded = true;
                        Player.swimming = true;
                        return true;
                    }
                    // Falling: a player already below the top that is not pushing is blocked at
                    // the side. Otherwise its bottom is set one pixel above the block's top; a
                    // pushing player is moved at once, not through the planned displacement.
                    if (player.prevXFixed > 0 && player.prevYFixed > 0) {
                        if (pBottom2 > hTop2 && !player.pushing) {
                            player.velX = 0;
                            player.prevXFixed = (hLeft - 1 - pRight << 10) + player.prevXFixed;
                            return true;
                        }
                        player.velY = 0;
                        player.prevYFixed = (hTop - 1 - pBottom << 10) + player.prevYFixed;
                        if (player.pushing) {
                            player.yFixed += player.prevYFixed;
                        }
                        if (pCenterX < hLeft) {
                            player.prevXFixed = (hLeft - 1 - pRight << 10) + player.prevXFixed;
                            return true;
                        }
                        if (pCenterX > hRight) {
                            player.prevXFixed = (hRight + 1 - pLeft << 10) + player.prevXFixed;
                            return true;
                        }
                        player.accelY = 0;
                        player.grounded = true;
                        Player.swimming = true;
                        return true;
                    }
                    if (player.prevXFixed < 0 && player.prevYFixed > 0) {
                        if (pBottom2 > hTop2 && !player.pushing) {
                            player.velX = 0;
                            player.prevXFixed = (hRight + 1 - pLeft << 10) + player.prevXFixed;
                            return true;
                        }
                        player.velY = 0;
                        player.prevYFixed = (hTop - 1 - pBottom << 10) + player.prevYFixed;
                        if (player.pushing) {
                            player.yFixed += player.prevYFixed;
                        }
                        if (pCenterX < hLeft) {
                            player.prevXFixed = (hLeft - 1 - pRight << 10) + player.prevXFixed;
                            return true;
                        }
                        if (pCenterX > hRight) {
                            player.prevXFixed = (hRight + 1 - pLeft << 10) + player.prevXFixed;
                            return true;
                        }
                        player.accelY = 0;
                        player.grounded = true;
                        Player.swimming = true;
                        return true;
                    }
                    // Straight down: a player below the top that is not pushing and not in frame 3
                    // just loses its x speed.
                    if (player.prevXFixed == 0 && player.prevYFixed > 0) {
                        if (pBottom2 > hTop2 && !player.pushing && player.frame != 3) {
                            player.velX = 0;
                            return true;
                        }
                        player.velY = 0;
                        if (player.pushing) {
                            player.yFixed += (hTop - 1 - pBottom << 10) + player.prevYFixed;
                        } else {
                            player.prevYFixed = (hTop - 1 - pBottom << 10) + player.prevYFixed;
                        }
                        if (pCenterX < hLeft) {
                            player.prevXFixed = (hLeft - 1 - pRight << 10) + player.prevXFixed;
                            return true;
                        }
                        if (pCenterX > hRight) {
                            player.prevXFixed = (hRight + 1 - pLeft << 10) + player.prevXFixed;
                            return true;
                        }
                        player.accelY = 0;
                        player.grounded = true;
                        Player.swimming = true;
                        return true;
                    }
                    // Rising: a player exactly on top stands. One whose top is below the block's
                    // bottom gets the jump-back treatment; any other is blocked at the side.
                    if (player.prevXFixed > 0 && player.prevYFixed < 0) {
                        if (pBottom2 == hTop2 - 1) {
                            player.accelY = 0;
                            player.grounded = true;
                            Player.swimming = true;
                            return true;
                        }
                        if (pTop2 > hBottom2) {
                            player.startJumpBack();
                            Player.sliding = true;
                            Player.locked = true;
                            player.prevYFixed = (hTop + 1 - (pTop - pHeight + player.boundTop) << 10) + player.prevYFixed;
                            if (pLeft <= hLeft) {
                                player.prevXFixed = (hLeft + 1 - pLeft << 10) + player.prevXFixed;
                            }
                            if (pRight >= hRight) {
                                player.prevXFixed = (hRight - 1 - pRight << 10) + player.prevXFixed;
                            }
                        } else {
                            player.velX = 0;
                            player.prevXFixed = (hLeft - 1 - pRight << 10) + player.prevXFixed;
                        }
                        return true;
                    }
                    if (player.prevXFixed < 0 && player.prevYFixed < 0) {
                        if (pBottom2 == hTop2 - 1) {
                            player.accelY = 0;
                            player.grounded = true;
                            Player.swimming = true;
                            return true;
                        }
                        if (pTop2 > hBottom2) {
                            player.startJumpBack();
                            Player.sliding = true;
                            Player.locked = true;
                            player.prevYFixed = (hTop + 1 - (pTop - pHeight + player.boundTop) << 10) + player.prevYFixed;
                            if (pLeft <= hLeft) {
                                player.prevXFixed = (hLeft + 1 - pLeft << 10) + player.prevXFixed;
                            }
                            if (pRight >= hRight) {
                                player.prevXFixed = (hRight - 1 - pRight << 10) + player.prevXFixed;
                            }
                        } else {
                            player.velX = 0;
                            player.prevXFixed = (hRight + 1 - pLeft << 10) + player.prevXFixed;
                        }
                        return true;
                    }
                    // Rising straight up into the block: the planned y stops the player's top one
                    // pixel below the block's bottom.
                    if (player.prevXFixed == 0 && player.prevYFixed < 0) {
                        if (pBottom2 == hTop2 - 1) {
                            player.accelY = 0;
                            player.grounded = true;
                            Player.swimming = true;
                            return true;
                        }
                        if (pTop2 > hBottom2) {
                            player.startJumpBack();
                            Player.sliding = true;
                            Player.locked = true;
                            player.prevYFixed = (hTop + 1 - (pTop - pHeight + player.boundTop) << 10) + player.prevYFixed;
                            if (pLeft <= hLeft) {
                                player.prevXFixed = (hLeft + 1 - pLeft << 10) + player.prevXFixed;
                            }
                            if (pRight >= hRight) {
                                player.prevXFixed = (hRight - 1 - pRight << 10) + player.prevXFixed;
                            }
                        } else {
                            player.prevYFixed = (hBottom + 1 - pTop << 10) + player.prevYFixed;
                        }
                        return true;
                    }
                    // Any other case is still reported as a contact.
                    return true;
            }
        }
        return false;
    }

    /**
     * Starts an outbound slide in state 1. throwPower's sign is forced to match the direction, and
     * the limit is set from the start point. For example, kind 0 with throwPower 40960 gives velY
     * -5120 and limitY = startY - 40 pixels. A rider is moved at once, with inThrow set.
     */
    public final void startSlide() {
        thrown = true;
        inThrow = true;
        extraState = 1;
        switch (throwKind) {
            case 0:
                velY = -(throwSpeed << 10);
                if (throwPower > 0) {
                    throwPower = -throwPower;
                }
                limitY = startY + throwPower;
                break;
            case 1:
                velY = throwSpeed << 10;
                if (throwPower < 0) {
                    throwPower = -throwPower;
                }
                limitY = startY + throwPower;
                break;
            case 2:
                velX = -(throwSpeed << 10);
                if (throwPower > 0) {
                    throwPower = -throwPower;
                }
                limitX = startX + throwPower;
                break;
            case 3:
                velX = throwSpeed << 10;
                if (throwPower < 0) {
                    throwPower = -throwPower;
                }
                limitX = startX + throwPower;
                break;
        }
        moveCreature();
        inThrow = false;
    }

    public final boolean isTriggered() {
        return thrown;
    }

    /**
     * Carries the player along with a full-mode block. It acts only when the player's last
     * collision was this slot.
     */
    private void pushCreature() {
        Player player = (Player) stage.getSprite(0);
        if (player.lastCollided == slot) {
            switch (Player.action) {
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                    // In actions 25 to 30, a player with no planned vertical move shifts directly
                    // with a block that is not rising. Otherwise it takes the block's velY.
                    if (player.prevYFixed == 0 && velY >= 0) {
                        player.yFixed += velY;
                    } else {
                        player.velY = velY;
                    }
                    break;
                default:
                    // In other actions, a resting player takes a falling block's speed, and a
                    // rising block lifts the player by its own step. When the player had a planned
                    // move, the block's prevYFixed is removed first.
                    if (player.velY == 0 && velY > 0) {
                        player.velY = velY;
                    }
                    if (player.velY > 0 && velY < 0) {
                        if (player.prevYFixed == 0) {
                            player.yFixed += velY;
                        } else {
                            player.yFixed = player.yFixed - prevYFixed + velY;
                        }
                    }
                    if (player.velY == 0 && velY < 0 && player.prevYFixed >= 0) {
                        player.yFixed += velY;
                    }
                    break;
            }
            player.xFixed += velX;
            switch (Player.action) {
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                    // The horizontal wall check is re-run with prevXFixed zeroed, so only the wall
                    // correction from blockRight or blockLeft is added after the carry.
                    player.prevXFixed = 0;
                    if (velX > 0) {
                        player.blockRight();
                    }
                    if (velX < 0) {
                        player.blockLeft();
                    }
                    player.xFixed += player.prevXFixed;
                    // Sliding stops once the player's x passes either box edge. For these actions,
                    // Player.locked is set and landOnFloor2 is called whatever the sliding checks
                    // decide.
                    if (Player.sliding && player.xFixed < xFixed + (boundLeft << 10)) {
                        Player.sliding = false;
                        Player.locked = true;
                        player.landOnFloor2();
                    }
                    if (Player.sliding && player.xFixed > xFixed + (boundRight << 10)) {
                        Player.sliding = false;
                    }
                    Player.locked = true;
                    player.landOnFloor2();
                    break;
            }
        }
    }

    /**
     * Like pushCreature but driven by extraState. In state 0, Y replaces the previous
     * displacement; in other states the velocity is handed on. Clears Player.locked after use.
     */
    private void moveCreature() {
        Player player = (Player) stage.getPlayer();
        if (player.lastCollided == slot) {
            switch (Player.action) {
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                    switch (extraState) {
                        case 0:
                            // Player.locked decides whose planned displacement is replaced by
                            // velY: this block's prevYFixed when locked, the player's own
                            // otherwise.
                            if (Player.locked) {
                                player.yFixed = player.yFixed - prevYFixed + velY;
                            } else {
                                player.yFixed = player.yFixed - player.prevYFixed + velY;
                            }
                            break;
                        default:
                            if (player.prevYFixed == 0 && velY >= 0 && !inThrow) {
                                player.yFixed += velY;
                            } else {
                                player.velY = velY;
                            }
                            break;
                    }
                    break;
                default:
                    switch (extraState) {
                        case 0:
                            // In other actions at a stop (state 0), the player's y is reset by
                            // velY and its vertical speed is cleared. While moving, the block's
                            // velY is handed over only to a player with no vertical speed.
                            if (velY != 0) {
                                if (Player.sliding) {
                                    player.yFixed = player.yFixed - prevYFixed + velY;
                                } else {
                                    player.yFixed = player.yFixed - player.prevYFixed + velY;
                                }
                                player.velY = 0;
                            }
                            break;
                        default:
                            if (player.velY == 0) {
                                player.velY = velY;
                            }
                            break;
                    }
                    break;
            }
            // The horizontal carry is applied in every case, and Player.locked is cleared
            // afterwards.
            player.xFixed += velX;
            if (Player.locked) {
                Player.locked = false;
            }
        }
    }

    /**
     * The position is given in pixels. On each axis, a new value within 3 pixels of the old target
     * keeps the old coordinate: for example, an old x of 100 with a new x of 102 leaves 100.
     */
    protected final void setGrabTarget(int x, int y, int trackedTarget, int followTicks) {
        maxSpeed = 4096;
        if ((this.trackedTarget == -1
                || xFixed == targetX && yFixed == targetY)
            && this.trackedTarget != trackedTarget) {
            int oldX = targetX;
            int oldY = targetY;
            this.trackedTarget = trackedTarget;
            if (Math.abs((oldX >> 10) - x) >= 3) {
                targetX = x << 10;
            }
            if (Math.abs((oldY >> 10) - y) >= 3) {
                targetY = y << 10;
            }
            this.followTicks = followTicks;
        }
    }

    /**
     * Drops the block: dying stops steering in act, and it falls from 8 pixels per tick, gaining 1
     * pixel per tick each tick.
     */
    protected final void setSpeedBoost() {
        dying = true;
        velY = 8192;
        accelY = 1024;
    }

    /**
     * Same probe-and-restore scheme as collideWith, used when the player stands on this sprite.
     * Success sets Player.blocked and records the landing row in landedTile.
     */
    public final boolean standOn(Player player) {
        Player.blocked = false;
        int tVX = velX;
        int tVY = velY;
        int tF = frame;
        int tS = extraState;
        // For type 24 mode 1, bouncing is saved as well, because resolveTiles sets it on wall
        // contacts during the probe.
        boolean tB = false;
        if (type == 24 && mode == 1) {
            tB = bouncing;
        }
        prevXFixed = velX;
        prevYFixed = velY;
        velX += accelX;
        if (accelX > 0 && velX > maxVelX) {
            velX = maxVelX;
        }
        if (accelX < 0 && velX < -maxVelX) {
            velX = -maxVelX;
        }
        velY += accelY;
        if (accelY > 0 && velY > maxVelY) {
            velY = maxVelY;
        }
        if (accelY < 0 && velY < -maxVelY) {
            velY = -maxVelY;
        }
        resolveTiles();
        velX = tVX;
        velY = tVY;
        frame = tF;
        extraState = tS;
        if (type == 24 && mode == 1) {
            bouncing = tB;
        }
        int pLeft = (player.xFixed + player.prevXFixed >> 10) + player.boundLeft;
        int pRight = (player.xFixed + player.prevXFixed >> 10) + player.boundRight;
        int pTop = (player.yFixed + player.prevYFixed >> 10) + player.boundTop;
        int pBottom = (player.yFixed + player.prevYFixed >> 10) + player.boundBottom;
        int hLeft = (xFixed + prevXFixed >> 10) + boundLeft;
        int hRight = (xFixed + prevXFixed >> 10) + boundRight;
        int hTop = (yFixed + prevYFixed >> 10) + boundTop;
        int hBottom = (yFixed + prevYFixed >> 10) + boundBottom;
        int pCenterX = player.xFixed + player.prevXFixed >> 10;
        int pBottom2 = (player.yFixed >> 10) + player.boundBottom;
        int pLeft2 = (player.xFixed >> 10) + player.boundLeft;
        int pRight2 = (player.xFixed >> 10) + player.boundRight;
        int hTop2 = (yFixed >> 10) + boundTop;
        int hLeft2 = (xFixed >> 10) + boundLeft;
        int hRight2 = (xFixed >> 10) + boundRight;
        if (pRight >= hLeft && pLeft <= hRight && pBottom >= hTop - 1 && pTop <= hBottom) {
            if (velY != 0) {}
            // A block coming down onto a player whose y is more than boundTop + 3 pixels below the
            // block's y is not stood on. This holds while the block's y is above the player's
            // landedTile minus 16. wallBumped is set so that update hits the player.
            if (velY > 0 && player.yFixed > yFixed + (boundTop + 3 << 10) && yFixed < player.landedTile - 16 << 10) {
                wallBumped = true;
                return false;
            }
            wallBumped = false;
            // Contacts resolve only while the block has no horizontal speed, or when the two y
            // values differ by 16 pixels or more; otherwise standOn reports no contact.
            if (velX >= 0 && velX <= 0 || Math.abs((yFixed >> 10) - (player.yFixed >> 10)) >= 16) {
                if (player.prevXFixed > 0 && player.prevYFixed == 0) {
                    if (pBottom2 == hTop2 - 1) {
                        player.accelY = 0;
                        player.grounded = true;
                        Player.blocked = true;
                        // Standing also sets Player.blocked and landedTile, which is one pixel
                        // above the block's next-tick top.
                        player.landedTile = hTop - 1;
                        return true;
                    }
                    if (pLeft2 <= hLeft2) {
                        player.velX = 0;
                        player.prevXFixed = (hLeft - 1 - pRight << 10) + player.prevXFixed;
                        return true;
                    }
                }
                if (player.prevXFixed < 0 && player.prevYFixed == 0) {
                    if (pBottom2 == hTop2 - 1) {
                        player.accelY = 0;
                        player.grounded = true;
                        Player.blocked = true;
                        player.landedTile = hTop - 1;
                        return true;
                    }
                    if (pRight2 >= hRight2) {
                        player.velX = 0;
                        player.prevXFixed = (hRight + 1 - pLeft << 10) + player.prevXFixed;
                        return true;
                    }
                }
                if (player.prevXFixed == 0 && player.prevYFixed == 0 && pBottom2 <= hTop2) {
                    player.velY = 0;
                    if (pCenterX < hLeft) {
                        player.prevXFixed = (hLeft - 1 - pRight << 10) + player.prevXFixed;
                        return true;
                    }
                    if (pCenterX > hRight) {
                        player.prevXFixed = (hRight + 1 - pLeft << 10) + player.prevXFixed;
                        return true;
                    }
                    player.accelY = 0;
                    player.grounded = true;
                    Player.blocked = true;
                    player.landedTile = hTop - 1;
                    return true;
                }
                if (player.prevXFixed > 0 && player.prevYFixed > 0) {
                    if (pBottom2 > hTop2 && !player.pushing) {
                        player.velX = 0;
                        player.prevXFixed = (hLeft - 1 - pRight << 10) + player.prevXFixed;
                        return true;
                    }
                    player.velY = 0;
                    player.prevYFixed = (hTop - 1 - pBottom << 10) + player.prevYFixed;
                    if (player.pushing) {
                        player.yFixed += player.prevYFixed;
                    }
                    if (pCenterX < hLeft) {
                        player.prevXFixed = (hLeft - 1 - pRight << 10) + player.prevXFixed;
                        return true;
                    }
                    if (pCenterX > hRight) {
                        player.prevXFixed = (hRight + 1 - pLeft << 10) + player.prevXFixed;
                        return true;
                    }
                    player.accelY = 0;
                    player.grounded = true;
                    Player.blocked = true;
                    player.landedTile = hTop - 1;
                    return true;
                }
                if (player.prevXFixed < 0 && player.prevYFixed > 0) {
                    if (pBottom2 > hTop2 && !player.pushing) {
                        player.velX = 0;
                        player.prevXFixed = (hRight + 1 - pLeft << 10) + player.prevXFixed;
                        return true;
                    }
                    player.velY = 0;
                    player.prevYFixed = (hTop - 1 - pBottom << 10) + player.prevYFixed;
                    if (player.pushing) {
                        player.yFixed += player.prevYFixed;
                    }
                    if (pCenterX < hLeft) {
                        player.prevXFixed = (hLeft - 1 - pRight << 10) + player.prevXFixed;
                        return true;
                    }
                    if (pCenterX > hRight) {
                        player.prevXFixed = (hRight + 1 - pLeft << 10) + player.prevXFixed;
                        return true;
                    }
                    player.accelY = 0;
                    player.grounded = true;
                    Player.blocked = true;
                    player.landedTile = hTop - 1;
                    return true;
                }
                if (player.prevXFixed == 0 && player.prevYFixed > 0) {
                    if (pBottom2 > hTop2 && !player.pushing) {
                        player.velX = 0;
                        return true;
                    }
                    player.velY = 0;
                    player.prevYFixed = (hTop - 1 - pBottom << 10) + player.prevYFixed;
                    if (player.pushing) {
                        player.yFixed += player.prevYFixed;
                    }
                    if (pCenterX < hLeft) {
                        player.prevXFixed = (hLeft - 1 - pRight << 10) + player.prevXFixed;
                        return true;
                    }
                    if (pCenterX > hRight) {
                        player.prevXFixed = (hRight + 1 - pLeft << 10) + player.prevXFixed;
                        return true;
                    }
                    player.accelY = 0;
                    player.grounded = true;
                    Player.blocked = true;
                    player.landedTile = hTop - 1;
                    return true;
                }
                // Unlike collideWith, a player rising diagonally is always blocked at the side. No
                // jump-back happens here.
                if (player.prevXFixed > 0 && player.prevYFixed < 0) {
                    if (pBottom2 == hTop2 - 1) {
                        player.accelY = 0;
                        player.grounded = true;
                        Player.blocked = true;
                        player.landedTile = hTop - 1;
                        return true;
                    }
                    player.velX = 0;
                    player.prevXFixed = (hLeft - 1 - pRight << 10) + player.prevXFixed;
                    return true;
                }
                if (player.prevXFixed < 0 && player.prevYFixed < 0) {
                    if (pBottom2 == hTop2 - 1) {
                        player.accelY = 0;
                        player.grounded = true;
                        Player.blocked = true;
                        player.landedTile = hTop - 1;
                        return true;
                    }
                    player.velX = 0;
                    player.prevXFixed = (hRight + 1 - pLeft << 10) + player.prevXFixed;
                    return true;
                }
                if (player.prevXFixed == 0 && player.prevYFixed < 0) {
                    if (pBottom2 == hTop2 - 1) {
                        player.accelY = 0;
                        player.grounded = true;
                        Player.blocked = true;
                        player.landedTile = hTop - 1;
                        return true;
                    }
                    player.prevYFixed = (hBottom + 1 - pTop << 10) + player.prevYFixed;
                    return true;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Arms a delayed slide: state 5 in act waits the 10-tick countdown and then applies this
     * speed.
     */
    private void setBounce(int bounceSpeed) {
        this.bounceSpeed = bounceSpeed;
        setCountdown(10);
        extraState = 5;
        knockedBack = true;
    }

    private void clearFall() {
        if (extraState == 3) {
            extraState = 2;
        }
    }

    /**
     * Only type 24 in state 1 reacts: it switches to falling state 3 at 2 pixels per tick with a
     * sound, and stops horizontally. In mode 1, a moving block also drops its planned x step for
     * this tick.
     */
    private void landOrFall() {
        switch (type) {
            case 24:
                if (extraState == 1) {
                    extraState = 3;
                    velY = 2048;
                    setFrame(0);
                    stage.getAudio().play(4, 1);
                    if (mode == 1) {
                        if (velX != 0) {
                            prevXFixed = 0;
                        }
                        velX = 0;
                        return;
                    }
                    velX = 0;
                }
                break;
        }
    }

    /**
     * Only direction 0 acts: it knocks the block left at 6 pixels per tick, using frame 1 flipped.
     */
    public final void push(int dir, int sh, int key) {
        switch (dir) {
            case 0:
                knockedBack = true;
                extraState = 1;
                setFrame(-2147483647);
                velX = -6144;
                break;
        }
    }

    /**
     * Type 55 also treats terrain 3 as solid. Every other type uses terrains 1, 10 and 4.
     */
    protected final boolean isSolidTerrain(int terrain) {
        switch (type) {
            case 55:
                return terrain == 1
                    || terrain == 10
                    || terrain == 4
                    || terrain == 3;
        }
        return terrain == 1
            || terrain == 10
            || terrain == 4;
    }

    /**
     * Aims at the player's mid-height, with at most maxStep on the longer axis. steps is rounded
     * up: for example, distX 100 px and distY 20 px give steps 3 + 1 = 4, velX 30720 and velY
     * 20480 / 4 = 5120.
     */
    private void aimAtPlayer() {
        int distX = stage.getPlayer().xFixed - xFixed;
        int distY = stage.getPlayer().yFixed + (stage.getPlayer().boundTop / 2 >> 10) - yFixed;
        if (Math.abs(distX) > Math.abs(distY)) {
            int steps = Math.abs(distX) / maxStep + (Math.abs(distX) % maxStep > 0 ? 1 : 0);
            if (steps <= 1) {
                velX = distX;
            } else {
                velX = distX > 0 ? maxStep : -maxStep;
            }
            if (steps != 0) {
                velY = distY / steps;
            }
        } else {
            int steps = Math.abs(distY) / maxStep + (Math.abs(distY) % maxStep > 0 ? 1 : 0);
            if (steps <= 1) {
                velY = distY;
            } else {
                velY = distY > 0 ? maxStep : -maxStep;
            }
            if (steps != 0) {
                velX = distX / steps;
            }
        }
    }

    /**
     * Returns true when sprite 0 lies left of this sprite, and stores the same answer in arcRight.
     */
    private boolean isFacingLeft() {
        int ownerX = stage.getSprite(0).xFixed;
        if (ownerX < xFixed) {
            arcRight = true;
            return true;
        } else {
            arcRight = false;
            return false;
        }
    }

    protected final void resetFlags() {
        fireHeld = false;
        pickupPending = false;
    }

    /**
     * Spawns a type 30 sprite at this sprite's pixel position with the given kind.
     */
    private void throwAtTarget(int kind) {
        Sprite hook = stage.createSprite(30, -1);
        hook.place(kind, xFixed >> 10, yFixed >> 10);
    }

    /**
     * Spawns a type 22 sprite, which is cast to SkillPlayer and put in state 3.
     */
    private void throwAtHook(int kind) {
        Sprite skill = stage.createSprite(22, -1);
        skill.place(kind, xFixed >> 10, yFixed >> 10);
        SkillPlayer s = (SkillPlayer) skill;
        s.applyState(3);
    }

    private void throwBomb() {
        Sprite bomb = stage.createSprite(56, -1);
        bomb.place(0, xFixed >> 10, yFixed >> 10);
    }

    /**
     * Calls Sprite.landOnFloor directly, skipping this class's override.
     */
    private boolean superLandOnFloor() {
        return super.landOnFloor();
    }
}
