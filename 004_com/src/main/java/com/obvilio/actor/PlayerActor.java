/*
 * Drives two kinds of actor, chosen by type. Type 1 turns the engine's key state into walking,
 * jumping and using a nearby type 22 actor. Type 49 is a computer-run opponent with hp and charge
 * bars that chases the focus actor across stacked floors. Each tick, act() branches on extraState
 * as the current action and on subState as the step inside it, while type 49 movement runs a
 * second machine in mode and subStep that runMode turns into velocity and pose. For type 49,
 * loadData must run before act, because it binds tileMap and builds levelBounds, which every floor
 * lookup reads. Collision hooks called from resolveTiles feed back into both machines, and
 * extraState 9 swaps in its own tile scans.
 */
package com.obvilio.actor;

import com.obvilio.game.GameComponent;

import com.obvilio.engine.GameEngine;
import com.obvilio.engine.FrameSet;
import com.obvilio.engine.TileView;
import com.obvilio.util.GraphicsUtil;
import javax.microedition.lcdui.Graphics;

/**
 * Positions and speeds use 10 fractional bits, so xFixed >> 10 is a whole pixel and a speed of
 * 8192 is 8 whole units. A frame id with the top bit set (Integer.MIN_VALUE | id) is the mirrored
 * version of that frame; setPose and the key handlers build ids this way.
 */
public final class PlayerActor extends Sprite implements GameComponent {
    /**
     * Set to 1 by a frame-6 hit and back to 0 by a frame-5 hit in tryHit. While it is 1, frame-5
     * hits cost hp instead of charge, and a hit taken during action 8 launches the high knockback
     * arc instead of the short dash.
     */
    private int flag;
    /**
     * Set by the two diagonal jump keys and cleared by onLandingB. While it is set and prevYFixed
     * is negative, action 2 keeps forcing horizontal speed in the facing direction.
     */
    private boolean jumpLocked;
    /**
     * Recomputed on every tick of type 1 by the scan over actor slots. The use key (key state 16)
     * only starts action 12 when it is true.
     */
    private boolean nearEnemy;
    /**
     * The action that was running when tryHit struck. Action 9 reads it to choose between the
     * short dash and the high arc.
     */
    private int savedState;
    /**
     * Marks that action 8 was started by the low-health idle timer, so that the end of action 8
     * can restore savedAction and savedMode.
     */
    private boolean pendingRetreat;
    /**
     * Low-health timer phase: 0 arms idleTimer, 1 counts it down. The end of action 8 resets it to
     * 0 so the timer arms again.
     */
    private int phase;
    private int savedMode;
    private int savedAction;
    /**
     * Reset to 30 whenever the actor is in an action other than 0, 4, 5 or 7. Once it drops below
     * zero, action 8 starts.
     */
    private int idleTimer;
    /**
     * Floor index picked at random by action 7. The do-while loop rejects the focus actor's floor,
     * so it always differs from nearIndex.
     */
    private int randomChoice;
    /**
     * 1 means flee with mode 1 (walk left) and 2 means flee with mode 2 (walk right). Action 7
     * picks the side away from the focus actor, and turnAround swaps it when a wall is hit.
     */
    private int turnDirection;
    private int targetX;
    /**
     * Floor index of the focus actor, as computed by getLevelIndex(true).
     */
    private int nearIndex;
    /**
     * Floor index of this actor, as computed by getLevelIndex(false). Action 9 also refreshes it
     * before the arc so that landOnFloor knows which floor to land on.
     */
    private int farIndex;
    /**
     * 1 while a jump, drop or knockback is in flight. Decisions that would start a new move wait
     * for 0, which runMode mode 0 or action 9 step 6 sets.
     */
    private int busy;
    /**
     * Step counter inside modes 3 and 4. It is reset by setMode and advanced by runMode and
     * onLandingA.
     */
    private int subStep;
    /**
     * 0 stands, 1 walks left, 2 walks right, 3 jumps up to the floor above, and 4 drops to the
     * floor below. The value also changes which tiles isSolidTile treats as solid.
     */
    private int mode;
    /**
     * Focus floor recorded when startRandomDelay ran. Action 5 step 2 keeps pursuing until this
     * actor's own floor matches it.
     */
    private int savedNear;
    private int targetPos;
    /**
     * Drawn from GraphicsUtil.randomBelow(10) at each startRandomDelay. tryAttack only flees
     * (action 7) when health is low and this value is 6 or more.
     */
    private int randomDelay;
    private int numLevels;
    /**
     * Row number of the top solid cell of each floor in this actor's column, gathered bottom-up in
     * loadData. Index 0 is the lowest floor, so the values shrink as the index grows.
     */
    private int[] levelBounds;
    private TileView tileMap;
    /**
     * Set by loadData for type 49 and cleared by startAction. While it is set, type 49 only acts
     * in actions 6 and 8, and draw hides the bars.
     */
    private boolean loaded;
    /**
     * Read from data[7]. Action 11 uses it as the actor slot that gets placed where this actor
     * dies.
     */
    private int initialDir;
    /**
     * Read from data[8] and passed to stage.goToScene when hp runs out.
     */
    private int initialArg;
    private int hp;
    /**
     * The most recent type 35 actors spawned by spawnShot or spawnEffect. moveChildren repositions
     * them during action 9.
     */
    private Sprite effectL;
    private Sprite effectR;
    private int subState;
    /**
     * Skips super.update and most of type 1 act. setPaused(false) sets it, and loadData sets it on
     * stage 17.
     */
    private boolean frozen;
    /**
     * Set by beginAim. While it is set, resolveTiles lets the top edge of actor 0 serve as a
     * floor.
     */
    private boolean autoMode;
    public boolean inSpecial;
    /**
     * Set to 65536 (64 units) by activateSpecial. While it is non-zero, special state 21 stops
     * this far from lockedX instead of on it.
     */
    private int snapRange;
    /**
     * Set to 81920 (80 units) by activateSpecial. Special state 20 only starts moving once the
     * horizontal gap to actor 0 is larger than this.
     */
    private int attackRange;
    /**
     * Actor 0's x, captured when special state 20 starts a move. State 21 measures the stopping
     * point from it.
     */
    private int lockedX;
    /**
     * Countdown length for the recoil states 13 and 22 that checkInteractions starts.
     */
    private int retryDelay = 5;
    /**
     * Countdown before special state 23 calls showEndCard.
     */
    private int waitDelay = 10;

    public PlayerActor(int type, FrameSet frameSet) {
        super(type, frameSet);
    }

    /**
     * Gate for every key action of type 1. A key is ignored unless frame is 0 and the actor is
     * grounded, so presses in mid-air or mid-animation do nothing.
     */
    private boolean isGroundedIdle() {
        return this.frame == 0 && this.grounded;
    }

    /**
     * Pose 3 with velY +30720, the opposite sign of the -30720 launch in mode 3. It pushes the
     * actor down, ending a rise or starting a drop.
     */
    private void prepareJump() {
        setPose(3);
        this.velY = 30720;
    }

    /**
     * Pushes away from the player: when this actor is to the right, velX becomes +2048. Action 9
     * step 1 then counts the 5-tick countdown before returning to action 0.
     */
    private void startDash() {
        setPose(6);
        if (this.xFixed > this.stage.getPlayer().xFixed) {
            this.velX = 2048;
        } else {
            this.velX = -2048;
        }
        this.subState = 1;
        setCountdown(5);
    }

    /**
     * True once hp has dropped to 2 or below. hp starts at 5, so three frame-5 hits while flag is
     * 1 are enough.
     */
    private boolean isLowHealth(int threshold) {
        return this.hp <= 2;
    }

    /**
     * Turns a pixel y into a floor index by finding the band with levelBounds[i] >= row >
     * levelBounds[i + 1]. For example, with bounds {20, 14, 8}, row 17 gives 0 and row 10 gives 1.
     * Row 5 matches no band and falls through to the last index, 2. Rows below the lowest floor
     * also fall through to the last index.
     */
    private int getLevelIndex(boolean isPlayer) {
        int row;
        if (isPlayer) {
            row = (this.stage.getFocusOrPlayer().yFixed >> 10) / this.tileMap.cellHeight;
        } else {
            row = (this.yFixed >> 10) / this.tileMap.cellHeight;
        }
        for (int i = 0; i < this.levelBounds.length - 1; i++) {
            if (row <= this.levelBounds[i] && row > this.levelBounds[i + 1]) {
                return i;
            }
        }
        return this.levelBounds.length - 1;
    }

    /**
     * Refreshes the focus actor's x and both floor indices. Action 5 calls it every tick, and
     * isAtTarget(true) calls it on demand.
     */
    private void updateTargets() {
        this.targetX = this.stage.getFocusOrPlayer().xFixed;
        this.nearIndex = getLevelIndex(true);
        this.farIndex = getLevelIndex(false);
    }

    /**
     * Resets subStep even when the mode is unchanged. Calling it again with the current mode
     * therefore restarts a jump or drop at its first step.
     */
    private void setMode(int newMode) {
        this.subStep = 0;
        if (this.mode != newMode) {
            this.mode = newMode;
        }
    }

    /**
     * Chooses how to reach floor `level` by scanning that floor's row for a tile of kind 3 in both
     * directions. dir 0 means going up and becomes mode 3; any other value means going down and
     * becomes mode 4 once the actor stands at the tile.
     */
    private void planMove(int dir, int level) {
        // Modes 3 and 4 are mid-jump. Re-planning here would call setMode and reset subStep, so
        // each tick of pursuit would restart the jump.
        if (this.mode == 3 || this.mode == 4) return;

        // levelRow << 4 below turns the row into a pixel y with 16-pixel cells, which matches the
        // 16-pixel column step of both scans.
        int cellX = this.xFixed >> 10;
        int levelRow = this.levelBounds[level];
        int rightDist = 0;
        int leftDist = 0;

        // walk right in 16 pixel steps until a tile of kind 3 is found
        int checkX;
        // rightDist counts the probes made, including the one that finds the tile. A tile in the
        // first probe gives 1.
        for (checkX = cellX + this.boundRight; checkX <= 432; checkX += 16) {
            int cellId = this.tileMap.getCellTile(checkX, levelRow << 4);
            rightDist++;
            if (cellId == 3) break;
        }
        // Running past pixel 432 without a match marks that side as having no tile.
        if (checkX > 432) rightDist = -1;

        // The left scan starts from the centre and adds boundLeft to each probe. Running below
        // pixel 192 marks the left side as having no tile.
        for (checkX = cellX; checkX >= 192; checkX -= 16) {
            int actualX = checkX + this.boundLeft;
            int cellId = this.tileMap.getCellTile(actualX, levelRow << 4);
            leftDist++;
            if (cellId == 3) break;
        }
        if (checkX < 192) leftDist = -1;

        // The nearer side wins. For example, rightDist 3 and leftDist 2 give bestDir 1, which
        // walks left. Equal distances above 1 keep the current facing. Both distances equal to 1
        // mean the tile is under the actor already, so it jumps or drops (bestDir 3). No tile on
        // either side stops the actor (mode 0).
        int bestDir;
        if (rightDist == -1 && leftDist == -1) {
            bestDir = 0;
        } else if (rightDist == -1 && leftDist != -1) {
            bestDir = 1;
        } else if (leftDist == -1 && rightDist != -1) {
            bestDir = 2;
        } else if (leftDist < rightDist) {
            bestDir = 1;
        } else if (leftDist > rightDist) {
            bestDir = 2;
        } else if (leftDist == rightDist && rightDist > 1) {
            bestDir = this.flipped ? 1 : 2;
        } else {
            bestDir = 3;
        }

        switch (bestDir) {
            case 0:
                setMode(0);
                return;
            case 1:
                setMode(1);
                return;
            case 2:
                setMode(2);
                return;
            case 3:
                if (dir == 0) {
                    setMode(3);
                } else {
                    setMode(4);
                }
                break;
        }
    }

    /**
     * Floor 0 always heads up to floor 1, and floor 2 always heads down on its own row. Floor 1
     * heads up when the focus actor is on the same floor or higher, and otherwise falls into the
     * floor 2 case. Other floor indices plan nothing.
     */
    private void pursue() {
        switch (this.farIndex) {
            case 0:
                planMove(0, this.farIndex + 1);
                return;
            case 1:
                if (this.nearIndex >= this.farIndex) {
                    planMove(0, this.farIndex + 1);
                    return;
                }
                // target is above: same as level 2
            case 2:
                // The downward case scans this actor's own floor row, since the tile to drop
                // through lies on the floor it stands on.
                planMove(1, this.farIndex);
                break;
        }
    }

    /**
     * Picks a walking mode toward the given x: left when the x is smaller, otherwise right,
     * including when it is equal.
     */
    private void faceTowards(int targetXFixed) {
        if (targetXFixed < this.xFixed) {
            setMode(1);
        } else {
            setMode(2);
        }
    }

    /**
     * Applies the current mode to speed and pose each tick. Modes 0 to 2 also clear busy, which
     * releases the checks that wait for a finished move.
     */
    private void runMode() {
        switch (this.mode) {
            case 0:
                this.velX = 0;
                this.velY = 0;
                this.busy = 0;
                setPose(0);
                break;
            case 1:
                this.flipped = true;
                setPose(1);
                this.velX = -10240;
                this.busy = 0;
                break;
            case 2:
                this.flipped = false;
                setPose(1);
                this.velX = 10240;
                this.busy = 0;
                break;
            case 3:
                // Step 0 falls through into step 1 in the same tick, so the launch starts at once.
                // Step 2 waits for the apex (velY no longer negative) or for onLandingA hitting a
                // ceiling. Step 3 pushes down with prepareJump. In steps 3 and 4, isSolidTile
                // treats tiles 3 and 4 as solid again, so the actor lands on the upper floor.
                switch (this.subStep) {
                    case 0:
                        this.velX = 0;
                        this.subStep++;
                    case 1:
                        this.busy = 1;
                        setPose(2);
                        this.velY = -30720;
                        this.subStep++;
                        break;
                    case 2:
                        if (this.velY >= 0) {
                            setPose(3);
                            this.subStep++;
                        }
                        break;
                    case 3:
                        prepareJump();
                        this.subStep++;
                }
                break;
            case 4:
                // Steps 0 and 1 run in one tick: stop, mark busy and push down. Because mode 4 is
                // outside isSolidTile's full list, tiles 3 and 4 are passable and the actor drops
                // through. onLandingB then sets mode 0, and the next runMode clears busy.
                switch (this.subStep) {
                    case 0:
                        this.velX = 0;
                        this.subStep++;
                    case 1:
                        this.busy = 1;
                        prepareJump();
                        this.subStep++;
                }
        }
    }

    /**
     * Below the low-health line it always closes in or strikes. When hp is 2 or less, a
     * randomDelay of 6 or more sends it to flee (action 7) instead.
     */
    private void tryAttack() {
        if (!isLowHealth(20)) {
            moveTowardPlayer();
        } else if (this.randomDelay >= 6) {
            setAction(7);
        } else {
            moveTowardPlayer();
        }
    }

    /**
     * Enters step 2 of action 5 and freezes the current focus floor and x. That step then steers
     * by these stored values rather than by the live ones.
     */
    private void startRandomDelay() {
        this.subState = 2;
        this.savedNear = this.nearIndex;
        this.targetPos = this.targetX;
        this.randomDelay = GraphicsUtil.randomBelow(10);
    }

    /**
     * Strikes (action 6) at once when already touching the focus actor on box 0. Otherwise it
     * faces the target and builds the reach box from frame 4's clip rectangle, mirrored when
     * flipped. For example, with clipLeft 4, clipRight 20 and x 100, the box spans 104 to 120, or
     * 80 to 96 when flipped. It only strikes if the focus actor overlaps that box; otherwise it
     * keeps walking toward it.
     */
    private void moveTowardPlayer() {
        if (!this.collidesWith(this.stage.getFocusOrPlayer(), 0)) {
            this.faceDirection(this.targetX);
            int top = this.frameData.clipTop[4] + (this.yFixed >> 10);
            int bottom = this.frameData.clipBottom[4] + (this.yFixed >> 10);
            int left;
            int right;
            if (this.flipped) {
                left = -this.frameData.clipRight[4] + (this.xFixed >> 10);
                right = -this.frameData.clipLeft[4] + (this.xFixed >> 10);
            } else {
                left = this.frameData.clipLeft[4] + (this.xFixed >> 10);
                right = this.frameData.clipRight[4] + (this.xFixed >> 10);
            }

            if (!this.stage.getFocusOrPlayer().overlaps(left, top, right, bottom)) {
                this.faceTowards(this.targetX);
                return;
            }
        }

        setAction(6);
    }

    /**
     * Direction 1 starts 32 pixels above the feet and scans upward; direction 0 starts at the feet
     * and scans downward. Each probe moves 8 pixels and stops at a tile of kind 1, 3 or 10, or
     * once y goes negative. Only a stop on kind 3 counts as a way through, so action 7 only jumps
     * or drops where such a tile is reachable.
     */
    private boolean hasGroundAhead(int direction) {
        int checkY;
        if (direction == 1) {
            checkY = (this.yFixed >> 10) - 32;
        } else {
            checkY = this.yFixed >> 10;
        }

        int checkX;
        // The probe column is boundLeft when not flipped and boundRight when flipped.
        if (!this.flipped) {
            checkX = (this.xFixed >> 10) + this.boundLeft;
        } else {
            checkX = (this.xFixed >> 10) + this.boundRight;
        }

        int cellId = this.tileMap.getCellTile(checkX, checkY);

        while (cellId != 1 && cellId != 3 && cellId != 10 && checkY >= 0) {
            if (direction == 0) {
                checkY += 8;
            } else {
                checkY -= 8;
            }
            cellId = this.tileMap.getCellTile(checkX, checkY);
        }

        return cellId == 3;
    }

    // It keeps its distance while a snap range is set.
    private boolean isKeepingDistance() {
        return this.snapRange != 0;
    }

    public final void onPointer(int x, int y, int action) {
    }

    /**
     * Runs one tick of the behaviour picked by type. Type 1 returns early in several places, and
     * type 49 returns from inside each action case. All other types do nothing here.
     */
    public final void act() {
        switch (this.type) {
            case 1:
                // Special mode (activateSpecial) replaces normal control with states 20 to 23 and
                // ignores frozen and key input.
                if (this.inSpecial) {
                    switch (this.extraState) {
                        // State 20 idles until grounded. When snapRange is 0 and actor 0 is lower
                        // on screen and grounded, it walks toward actor 0 at 8 units and enters
                        // state 21. With a snap range, it only moves when the gap is larger than
                        // attackRange, and it locks actor 0's x as the goal.
                        case 20: {
                            if (!this.grounded) {
                                return;
                            }
                            Player player = (Player) this.stage.getActor(0);
                            if (player.grounded && !this.isKeepingDistance()) {
                                if (player.yFixed > this.yFixed) {
                                    if (player.grounded && player.xFixed - this.xFixed > 0) {
                                        this.setFrame(1);
                                        this.velX = 8192;
                                        this.extraState = 21;
                                    }

                                    if (player.grounded && player.xFixed - this.xFixed < 0) {
                                        this.setFrame(-2147483647);
                                        this.velX = -8192;
                                        this.extraState = 21;
                                    }
                                }
                                break;
                            }
                            if (player.grounded && player.xFixed - this.xFixed > this.attackRange) {
                                this.setFrame(1);
                                this.velX = 8192;
                                this.extraState = 21;
                                this.lockedX = player.xFixed;
                            }

                            if (player.grounded && player.xFixed - this.xFixed < -this.attackRange) {
                                this.setFrame(-2147483647);
                                this.velX = -8192;
                                this.extraState = 21;
                                this.lockedX = player.xFixed;
                            }
                            break;
                        }
                        // State 21 walks until close enough and then snaps exactly into place.
                        // With a snap range, it stops when its distance from lockedX is within
                        // 8192 of snapRange. For example, lockedX 200000 and xFixed 130000 moving
                        // right give |70000 - 65536| = 4464, so x becomes 200000 - 65536 = 134464.
                        case 21: {
                            Player player = (Player) this.stage.getActor(0);
                            if (player.grounded && !this.isKeepingDistance()) {
                                if (Math.abs(this.lockedX - this.xFixed) < 8192) {
                                    this.velX = 0;
                                    this.xFixed = this.lockedX;
                                    this.setFrame(0 | this.flipBits);
                                    this.extraState = 20;
                                }
                                break;
                            }
                            if (Math.abs(Math.abs(this.lockedX - this.xFixed) - this.snapRange) < 8192) {
                                this.velX = 0;
                                if (this.flipped) {
                                    this.xFixed = this.lockedX + this.snapRange;
                                } else {
                                    this.xFixed = this.lockedX - this.snapRange;
                                }

                                this.setFrame(0 | this.flipBits);
                                this.extraState = 20;
                            }
                            break;
                        }
                        // After the recoil countdown set by checkInteractions, it stops in frame 7
                        // and waits waitDelay ticks in state 23 before the end card.
                        case 22:
                            if (this.tickCountdown()) {
                                this.velX = 0;
                                this.extraState = 23;
                                this.setFrame(7 | this.flipBits);
                                this.setCountdown(this.waitDelay);
                            }
                            break;
                        case 23:
                            if (this.tickCountdown()) {
                                this.stage.screen.showEndCard();
                            }
                            break;
                        default:
                            break;
                    }
                    // Contact with hazards is checked on every special tick, even when no state
                    // changed.
                    this.checkInteractions();
                    return;
                }

                // A frozen type 1 skips actions, the skill scan, hazards and input alike.
                if (this.frozen) {
                    return;
                }

                switch (this.extraState) {
                    // Action 2 is a jump. A diagonal jump keeps its horizontal speed while rising.
                    // Landing returns to action 0 and zeroes both prevXFixed and velX, so no
                    // leftover step is applied.
                    case 2:
                        if (this.jumpLocked && this.prevYFixed < 0) {
                            if (this.flipped) {
                                this.velX = -8192;
                            } else {
                                this.velX = 8192;
                            }
                        }

                        if (this.grounded) {
                            this.extraState = 0;
                            this.setFrame(0 | this.flipBits);
                            this.prevXFixed = 0;
                            this.velX = 0;
                        }
                        break;
                    // Action 12 is the use animation, and it returns to idle once the frame
                    // sequence ends.
                    case 12:
                        if (this.frameEnded) {
                            this.velX = 0;
                            this.setFrame(0 | this.flipBits);
                            this.extraState = 0;
                        }
                        break;
                    // Action 13 is hit recoil. When the countdown ends with Player.ammo at 0 or
                    // below, frame 7 holds for 20 ticks in action 14 and then the end card shows;
                    // otherwise control returns to idle.
                    case 13:
                        if (this.tickCountdown()) {
                            this.velX = 0;
                            if (Player.ammo <= 0) {
                                this.setFrame(7 | this.flipBits);
                                this.extraState = 14;
                                this.setCountdown(20);
                                break;
                            }
                            this.setFrame(0 | this.flipBits);
                            this.extraState = 0;
                        }
                        break;
                    case 14:
                        if (this.tickCountdown()) {
                            this.velX = 0;
                            this.stage.screen.showEndCard();
                        }
                        break;
                    default:
                        break;
                }

                // look for a nearby skill actor that the player may use
                int actorLimit = this.stage.firstSlot + 20;
                // Slot 0 is skipped, and the scan covers slots up to firstSlot + 20. nearEnemy is
                // only set false when the whole range holds no match.
                int enemyEntity = 1;
                while (true) {
                    if (enemyEntity >= actorLimit) {
                        this.nearEnemy = false;
                        break;
                    }
                    // A `break check` leaves this block and goes on to the next slot. A plain
                    // `break` inside the switch only leaves the switch and falls through to the
                    // collision test below.
                    check:
                    {
                        if (this.stage.getActor(enemyEntity) != null && this.stage.getActor(enemyEntity).type == 22 && this.stage.getActor(enemyEntity).transform != 9) {
                            SkillPlayer skill = (SkillPlayer) this.stage.getActor(enemyEntity);
                            // Kinds 13 and 16 are never usable. The default case rejects actors
                            // whose transform is 6 or 9. A usable actor must also touch this one
                            // on box 0 and lie within 10240 (10 units) horizontally.
                            switch (skill.getKind()) {
                                case 13:
                                case 16:
                                    break check;
                                case 14:
                                    if (this.stage.getActor(enemyEntity).transform == 9) {
                                        break check;
                                    }
                                    break;
                                default:
                                    if (this.stage.getActor(enemyEntity).transform != 6 && this.stage.getActor(enemyEntity).transform != 9) {
                                        break;
                                    }
                                    break check;
                            }
                            if (skill.collidesWith(this, 0) && Math.abs(skill.xFixed - this.xFixed) < 10240) {
                                this.nearEnemy = true;
                                break;
                            }
                        }
                    }
                    enemyEntity++;
                }

                this.checkInteractions();
                // Key input is read only while stage.isPaused() returns true. Otherwise the tick
                // ends after the hazard check.
                if (!this.stage.isPaused()) {
                    return;
                }

                boolean inputBlocked;
                // Stage states 4 and 5 always block input. Any other state follows the view's
                // ready flag.
                switch (this.stage.getState()) {
                    case 4:
                    case 5:
                        inputBlocked = true;
                        break;
                    default:
                        inputBlocked = !this.stage.getViewState().ready;
                        break;
                }

                if (!inputBlocked) {
                    GameEngine viewState = this.stage.getViewState();
                    // Keys 1 and 2 are left and right and are not cleared, so holding them
                    // repeats. The first press toward the back only turns the actor to face that
                    // way (for example frame Integer.MIN_VALUE, which is frame 0 mirrored), and
                    // the next press walks at 8 units. Keys 4, 16, 256 and 1024 are cleared after
                    // one use, so each press fires once.
                    switch (viewState.getKeyState()) {
                        case 1:
                            if (this.isGroundedIdle()) {
                                if (this.flipped) {
                                    this.velX = -8192;
                                    this.setFrame(-2147483647);
                                    this.extraState = 1;
                                } else {
                                    this.velX = 0;
                                    this.setFrame(Integer.MIN_VALUE);
                                    this.extraState = 0;
                                }
                            }
                            return;
                        case 2:
                            if (this.isGroundedIdle()) {
                                if (this.flipped) {
                                    this.velX = 0;
                                    this.setFrame(0);
                                    this.extraState = 0;
                                } else {
                                    this.velX = 8192;
                                    this.setFrame(1);
                                    this.extraState = 1;
                                }
                            }
                            return;
                        case 4:
                            if (this.isGroundedIdle()) {
                                this.setFrame(2 | this.flipBits);
                                this.velY = -18432;
                                this.extraState = 2;
                            }
                            viewState.clearKeyState();
                            return;
                        case 16:
                            if (this.nearEnemy && this.isGroundedIdle()) {
                                this.setFrame(5 | this.flipBits);
                                this.extraState = 12;
                            }
                            viewState.clearKeyState();
                            return;
                        // Key 256 jumps up and left with frame 2 mirrored (Integer.MIN_VALUE | 2).
                        // Key 1024 below does the same to the right. Both set jumpLocked so the
                        // jump keeps its drift.
                        case 256:
                            if (this.isGroundedIdle()) {
                                this.setFrame(-2147483646);
                                this.velY = -18432;
                                this.velX = -8192;
                                this.extraState = 2;
                                this.jumpLocked = true;
                            }
                            viewState.clearKeyState();
                            return;
                        case 1024:
                            if (this.isGroundedIdle()) {
                                this.setFrame(2);
                                this.velY = -18432;
                                this.velX = 8192;
                                this.extraState = 2;
                                this.jumpLocked = true;
                            }
                            viewState.clearKeyState();
                            return;
                        default:
                            // With no key held, a walk (action 1) stops and drops back to idle.
                            if (this.extraState == 1) {
                                this.extraState = 0;
                                this.setFrame(0 | this.flipBits);
                                this.prevXFixed = 0;
                                this.velX = 0;
                            }
                            break;
                    }
                }
                return;
            case 49:
                // While loaded is set, type 49 waits for startAction unless it is in the strike
                // (6) or recover (8) action.
                if (this.loaded && this.extraState != 6 && this.extraState != 8) {
                    break;
                }

                // Being struck stores the running action and enters knockback. Action 9 itself
                // cannot be interrupted by another hit here.
                if (this.extraState != 9 && this.tryHit()) {
                    this.savedState = this.extraState;
                    this.setAction(9);
                }

                // When Player reports action 7, the opponent freezes in action 10 and stops all
                // movement modes.
                if (Player.getAction() == 7) {
                    this.setAction(10);
                    this.setMode(0);
                }

                // Charge at 0 or below stops it in pose 7. The guard avoids calling setAction(11)
                // again, because setAction would reset subState and restart the defeat steps every
                // tick.
                if (this.charge <= 0) {
                    this.velX = 0;
                    this.setPose(7);
                    if (this.extraState != 11) {
                        this.setAction(11);
                    }
                }

                // At low health an idle timer runs. Phase 0 sets 30, and phase 1 counts down only
                // in actions 0, 4, 5 and 7 with busy 0, so it fires on the 31st qualifying tick.
                // It then pauses in action 8 and records what to resume.
                if (this.isLowHealth(20)) {
                    switch (this.phase) {
                        case 0:
                            this.idleTimer = 30;
                            ++this.phase;
                            break;
                        case 1:
                            if (this.extraState != 0 && this.extraState != 7 && this.extraState != 4 && this.extraState != 5) {
                                this.idleTimer = 30;
                                break;
                            }
                            if (this.busy == 0 && !this.pendingRetreat && --this.idleTimer < 0) {
                                this.setAction(8);
                                this.pendingRetreat = true;
                                this.savedAction = this.extraState;
                                this.savedMode = this.mode;
                                this.velX = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }

                switch (this.extraState) {
                    // Action 0 only chooses the next action: wander (4) when hp is low, chase (5)
                    // otherwise.
                    case 0:
                        if (this.isLowHealth(20)) {
                            this.setAction(4);
                        } else {
                            this.setAction(5);
                        }
                        return;
                    // Action 4 walks in the facing direction at 10 units, with step 0 falling into
                    // step 1 in the same tick. It switches to chase once isAtTarget(true) finds
                    // both actors on the same floor. Wall contact flips the facing through
                    // turnAround.
                    case 4:
                        switch (this.subState) {
                            case 0:
                                this.setPose(1);
                                if (this.flipped) {
                                    this.velX = -10240;
                                } else {
                                    this.velX = 10240;
                                }

                                ++this.subState;
                            case 1:
                                if (this.isAtTarget(true)) {
                                    this.setAction(5);
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case 5:
                        // Action 5 is the chase. Step 0 either starts the fixed-target step 2
                        // (already on the same floor), wanders at low health, or plans a floor
                        // change first. In step 2, it keeps pursuing until its floor matches the
                        // recorded focus floor. It then attacks if the focus actor is still on
                        // that floor, or walks back to the recorded x and re-plans once it reaches
                        // or passes that x.
                        this.updateTargets();
                        switch (this.subState) {
                            case 0:
                                if (this.isAtTarget(false)) {
                                    this.startRandomDelay();
                                } else if (this.isLowHealth(20)) {
                                    this.setAction(4);
                                } else {
                                    this.pursue();
                                    this.startRandomDelay();
                                }
                                break;
                            case 1:
                                if (!this.isAtTarget(false)) {
                                    this.subState = 0;
                                    break;
                                }

                                if (this.busy == 0) {
                                    this.tryAttack();
                                }
                                break;
                            case 2:
                                if (this.savedNear != this.farIndex) {
                                    this.pursue();
                                    break;
                                }

                                if (this.busy == 0) {
                                    if (this.farIndex == this.nearIndex) {
                                        this.tryAttack();
                                        break;
                                    }

                                    if (this.flipped) {
                                        if (this.xFixed <= this.targetPos) {
                                            this.subState = 0;
                                            break;
                                        }
                                    } else if (this.xFixed >= this.targetPos) {
                                        this.subState = 0;
                                        break;
                                    }

                                    this.faceDirection(this.targetPos);
                                    this.faceTowards(this.targetPos);
                                }
                                break;
                            default:
                                break;
                        }
                        this.runMode();
                        return;
                    // Action 6 is the strike. It stops, holds pose 4 for 10 ticks, then recovers
                    // in action 8 with mode 0.
                    case 6:
                        switch (this.subState) {
                            case 0:
                                this.velX = 0;
                                this.velY = 0;
                                ++this.subState;
                                this.setCountdown(10);
                                break;
                            case 1:
                                this.setPose(4);
                                if (this.tickCountdown()) {
                                    this.setAction(8);
                                    this.setMode(0);
                                    this.subState = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    // Action 7 is a flee. Step 0 picks a floor other than the focus floor and the
                    // direction away from the focus actor. Step 1 drops (mode 4) when the pick is
                    // below the focus floor and hasGroundAhead(0) finds a tile of kind 3, jumps
                    // (mode 3) when it is above and hasGroundAhead(1) finds one, and otherwise
                    // keeps walking away. Step 2 waits for the move to finish and then wanders.
                    case 7:
                        switch (this.subState) {
                            case 0:
                                do {
                                    this.randomChoice = GraphicsUtil.randomBelow(3);
                                } while (this.randomChoice == this.nearIndex);

                                if (this.xFixed < this.stage.getFocusOrPlayer().xFixed) {
                                    this.turnDirection = 1;
                                } else {
                                    this.turnDirection = 2;
                                }

                                ++this.subState;
                                break;
                            case 1:
                                if (this.randomChoice < this.nearIndex) {
                                    if (this.hasGroundAhead(0)) {
                                        this.setMode(4);
                                        ++this.subState;
                                        break;
                                    }
                                } else if (this.hasGroundAhead(1)) {
                                    this.setMode(3);
                                    ++this.subState;
                                    break;
                                }

                                switch (this.turnDirection) {
                                    case 1:
                                        this.setMode(1);
                                        break;
                                    case 2:
                                        this.setMode(2);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                if (this.busy == 0) {
                                    this.setAction(4);
                                }
                                break;
                            default:
                                break;
                        }
                        this.runMode();
                        return;
                    // Action 8 is recovery. It holds pose 10 for 30 ticks. While loaded is set it
                    // returns to plain idle; otherwise it resumes the chase, or the action and
                    // mode saved by the low-health timer unless that saved action was 8 itself.
                    // Either way the timer rearms through phase 0.
                    case 8:
                        switch (this.subState) {
                            case 0:
                                this.setPose(10);
                                ++this.subState;
                                this.setCountdown(30);
                                break;
                            case 1:
                                if (this.tickCountdown()) {
                                    if (this.loaded) {
                                        this.extraState = 0;
                                        this.setFrame(0 | this.flipBits);
                                        this.prevXFixed = 0;
                                        this.velX = 0;
                                    } else {
                                        this.setAction(5);
                                        this.setMode(0);
                                        if (this.pendingRetreat && this.savedAction != 8) {
                                            this.setAction(this.savedAction);
                                            this.setMode(this.savedMode);
                                            this.pendingRetreat = false;
                                            this.phase = 0;
                                        } else {
                                            this.pendingRetreat = false;
                                            this.phase = 0;
                                        }

                                        this.subState = 0;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    // Action 9 is knockback. Step 0 uses the short dash unless the hit came during
                    // action 8 with flag set. In that case it launches a high arc: 10 units away
                    // with 1 unit per tick of braking (accelX) and -30 units up under accelY 4096.
                    // Steps 2 to 5 track the apex, the fall and a possible second mid-air hit.
                    // Steps 6 and 7 rest for 10 ticks, then return to action 0, or to defeat if hp
                    // is gone.
                    case 9:
                        switch (this.subState) {
                            case 0:
                                if (this.savedState != 8) {
                                    this.startDash();
                                    break;
                                }
                                if (this.flag == 0) {
                                    this.startDash();
                                    break;
                                }
                                this.setPose(6);
                                if (this.xFixed > this.stage.getFocusOrPlayer().xFixed) {
                                    this.velX = 10240;
                                    this.accelX = -1024;
                                } else {
                                    this.velX = -10240;
                                    this.accelX = 1024;
                                }

                                this.subState = 2;
                                this.accelY = 4096;
                                this.velY = -30720;
                                this.farIndex = this.getLevelIndex(false);
                                this.busy = 1;
                                break;
                            case 1:
                                if (this.tickCountdown()) {
                                    this.accelX = 0;
                                    this.velX = 0;
                                    this.setAction(0);
                                    this.pendingRetreat = false;
                                }
                                break;
                            case 2:
                                if (this.velY >= 0) {
                                    this.setPose(8);
                                    this.setCountdown(3);
                                    ++this.subState;
                                }
                                break;
                            case 3:
                                if (this.tickCountdown()) {
                                    this.setPose(9);
                                    ++this.subState;
                                }
                                break;
                            case 4:
                                if (this.grounded) {
                                    this.accelX = 0;
                                    this.velX = 0;
                                    this.subState = 6;
                                    break;
                                }
                                // A second hit while falling throws it 20 units away with no
                                // vertical speed. Step 5 then waits for landing.
                                if (this.tryHit()) {
                                    if (this.xFixed > this.stage.getPlayer().xFixed) {
                                        this.velX = 20480;
                                    } else {
                                        this.velX = -20480;
                                    }

                                    this.velY = 0;
                                    ++this.subState;
                                }
                                break;
                            case 5:
                                if (this.grounded) {
                                    this.accelX = 0;
                                    this.velX = 0;
                                    ++this.subState;
                                }
                                break;
                            case 6:
                                this.setPose(7);
                                this.busy = 0;
                                ++this.subState;
                                this.setCountdown(10);
                                break;
                            case 7:
                                if (this.hp <= 0) {
                                    this.setAction(11);
                                    break;
                                }
                                if (this.tickCountdown()) {
                                    this.setAction(0);
                                    this.pendingRetreat = false;
                                }
                                break;
                            default:
                                break;
                        }
                        // never drift back towards the player while knocked back
                        if (this.xFixed > this.stage.getPlayer().xFixed) {
                            if (this.velX <= 0) {
                                this.velX = 0;
                            }
                        } else if (this.velX >= 0) {
                            this.velX = 0;
                        }

                        // Keeps the spawned hit effects beside the body for every knockback tick,
                        // offset 20 units toward the back.
                        if (this.flipped) {
                            this.moveChildren(20480, -10240);
                        } else {
                            this.moveChildren(-20480, -10240);
                        }
                        return;
                    case 10:
                        this.setPose(0);
                        this.velX = 0;
                        return;
                    // Action 11 is defeat. With hp gone, it places the actor in slot initialDir at
                    // this position and pose. On the next tick it turns the player by this pose's
                    // low 16 bits, mirrored when the player is to the right, changes scene and
                    // removes itself. If only charge ran out, it shows the end card after 5 ticks.
                    case 11:
                        switch (this.subState) {
                            case 0:
                                if (this.hp <= 0) {
                                    this.stage.getActor(this.initialDir).place(this.transform, this.xFixed >> 10, this.yFixed >> 10);
                                    ++this.subState;
                                } else {
                                    this.subState = 2;
                                    this.setCountdown(5);
                                }

                                this.landOnFloor();
                                return;
                            case 1:
                                if (this.stage.getPlayer().xFixed < this.xFixed) {
                                    this.stage.getPlayer().setFrame(this.transform & 0xffff);
                                } else {
                                    this.stage.getPlayer().setFrame(this.transform & 0xffff | Integer.MIN_VALUE);
                                }

                                this.stage.goToScene(this.initialArg);
                                this.landOnFloor();
                                this.dieWithEffect();
                                return;
                            case 2:
                                if (this.tickCountdown()) {
                                    this.stage.screen.showEndCard();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * inSpecial is cleared before the superclass loads, so a reused instance never keeps special
     * mode. Every path returns true.
     */
    public final boolean loadData(byte[] data) {
        this.inSpecial = false;
        super.loadData(data);
        switch (this.type) {
            case 1:
                switch (this.stage.getSession().stageIndex) {
                    case 1:
                        // On stage 1, an entry whose data[7] is below GameScreen.difficulty is
                        // removed as soon as it loads.
                        if (data[7] < GameScreen.difficulty) {
                            this.dieWithEffect();
                        }
                        return true;
                    case 17:
                        if (this.stage.getSession().stageIndex == 17) {
                            this.frozen = true;
                        }
                        return true;
                    default:
                        return true;
                }
            case 49: {
                this.loaded = true;
                this.tileMap = this.stage.getCamera();
                // collect the rows just above each floor in this actor's column
                int[] rows = new int[5];
                // Walks up this actor's column from the map bottom. Each switch from solid to open
                // records the row of the solid cell just below. For example, with 16-pixel cells,
                // a solid cell at y 176 and an open one at 160 records 160 / 16 + 1 = 11. Tiles 0
                // and 10 count as open.
                int mapHeight = this.tileMap.getMapHeight();
                int wasSolid = 0;
                this.numLevels = 0;
                for (int rowY = mapHeight; rowY >= 0; rowY -= this.tileMap.cellHeight) {
                    // Snapping x down to a multiple of cellWidth probes the left edge of the cell
                    // that holds the actor's origin.
                    int tile = this.tileMap.getCellTile((this.xFixed >> 10) / this.tileMap.cellWidth * this.tileMap.cellWidth, rowY);
                    if (tile != 0 && tile != 10) {
                        wasSolid = 1;
                    } else {
                        if (wasSolid == 1) {
                            rows[this.numLevels++] = rowY / this.tileMap.cellHeight + 1;
                        }

                        wasSolid = 0;
                    }
                }

                // The array is sized to the floor count and reused while that count stays.
                if (this.levelBounds == null || this.levelBounds.length != this.numLevels) {
                    this.levelBounds = new int[this.numLevels];
                }

                // Only the first numLevels slots are copied, so a column with no floor leaves an
                // empty levelBounds.
                System.arraycopy(rows, 0, this.levelBounds, 0, this.numLevels);
                // Charge 25 and hp 5 match the maxima that draw passes to the two bars.
                this.charge = 25;
                this.hp = 5;
                this.initialDir = data[7];
                this.initialArg = data[8];
                break;
            }
            default:
                break;
        }

        return true;
    }

    /**
     * Only counts while Player's action is 3 or 8 and the player's box 1 touches this actor. A
     * frame-5 hit sparks, then costs 2 charge, or 1 hp if flag was set, and clears flag. A frame-6
     * hit lands only on frameTick 3, costs 4 charge outside action 8, and sets flag. For example,
     * 25 charge falls below 0 after seven frame-6 hits (25, 21, ..., 1, -3). Other player frames
     * return true with no damage.
     */
    private boolean tryHit() {
        Player player = (Player) this.stage.getFocusOrPlayer();
        if (Player.getAction() != 3 && Player.getAction() != 8) {
            return false;
        }

        if (player.collidesWith(this, 1)) {
            switch (player.frame) {
                case 5:
                    if (this.stage.getPlayer().xFixed <= this.xFixed) {
                        spawnShot(9);
                    } else {
                        spawnShot(-2147483639);
                    }
                    if (this.flag == 0) {
                        this.charge -= 2;
                    } else {
                        this.hp--;
                    }

                    this.flag = 0;
                    break;

                case 6:
                    // A frame-6 contact on any other tick returns false, so one swing counts once.
                    if (player.frameTick == 3) {
                        if (this.stage.getPlayer().xFixed <= this.xFixed) {
                            spawnEffect(1);
                        } else {
                            spawnEffect(-2147483647);
                        }

                        if (this.extraState != 8) {
                            this.charge -= 4;
                        }

                        this.flag = 1;
                        break;
                    }
                    return false;

                default:
                    break;
            }
            return true;
        }

        return false;
    }

    /**
     * Does nothing unless both effect actors exist. It then puts both at this x plus offsetL and
     * raises effectL to half of boundTop, minus 10 more units.
     */
    private void moveChildren(int offsetL, int offsetU) {
        if (this.effectL != null && this.effectR != null) {
            this.effectL.xFixed = this.xFixed + offsetL;
            this.effectR.xFixed = this.xFixed + offsetL;
            this.effectL.yFixed = this.yFixed + (this.boundTop / 2 << 10) - 10240;
        }
    }

    /**
     * Spawns a spark (type 35) at a random spot inside the body's bounds, then a second one 5
     * units to the side that the first one's flip points to. If either spawn fails, the method
     * stops, and a failed second spawn leaves effectR null, which makes moveChildren skip.
     */
    protected final void spawnShot(int frameId) {
        this.effectL = this.stage.spawnActor(35, -1);
        if (this.effectL == null) {
            return;
        }
        this.effectL.setFrame(frameId);
        int baseX = this.xFixed + (this.boundLeft << 10) / 2;
        int spreadX = this.boundRight - this.boundLeft << 2;
        int baseY = this.yFixed + (this.boundTop << 10);
        int spreadY = (this.boundBottom - this.boundTop) / 2 << 10;
        this.effectL.frameTick = -1;
        this.effectL.xFixed = baseX + GraphicsUtil.randomInRange(1, spreadX);
        this.effectL.yFixed = baseY + GraphicsUtil.randomInRange(1, spreadY);
        this.effectL.looping = false;
        this.effectR = this.stage.spawnActor(35, -1);
        if (this.effectR == null) {
            return;
        }
        if (this.effectL.flipped) {
            this.effectR.setFrame(-2147483646);
            this.effectR.xFixed = this.xFixed - 5120;
        } else {
            this.effectR.setFrame(2);
            this.effectR.xFixed = this.xFixed + 5120;
        }

        this.effectR.frameTick = -1;
        this.effectR.yFixed = this.effectL.yFixed;
        this.effectR.looping = false;
    }

    /**
     * The flip is the opposite of this actor's own: a flipped actor gets the plain id, and an
     * unflipped one gets the top bit added. An id that already carries the top bit, such as
     * -2147483647, stays mirrored either way.
     */
    protected final void spawnEffect(int frameId) {
        this.effectL = this.stage.spawnActor(35, -1);
        if (this.effectL == null) {
            return;
        }
        if (this.flipped) {
            this.effectL.setFrame(frameId);
        } else {
            this.effectL.setFrame(frameId | Integer.MIN_VALUE);
        }

        this.effectL.frameTick = -1;
        this.effectL.xFixed = this.xFixed;
        this.effectL.yFixed = this.yFixed + (this.boundTop / 2 << 10);
        this.effectL.looping = false;
    }

    /**
     * Unlike spawnEffect, the effect is mirrored the same way as this actor and placed at its
     * exact position.
     */
    protected final void spawnAt(int frameId) {
        Sprite effect = this.stage.spawnActor(35, -1);
        if (effect == null) {
            return;
        }
        if (!this.flipped) {
            effect.setFrame(frameId);
        } else {
            effect.setFrame(frameId | Integer.MIN_VALUE);
        }
        effect.frameTick = -1;
        effect.xFixed = this.xFixed;
        effect.yFixed = this.yFixed;
        effect.looping = false;
    }

    /**
     * subState is reset even when the action is unchanged, so calling it again restarts the action
     * from its first step.
     */
    private void setAction(int action) {
        this.subState = 0;
        if (this.extraState != action) {
            this.extraState = action;
        }
    }

    /**
     * Adds the mirror bit when flipped and skips setFrame when transform already equals the
     * requested id. Setting the same pose every tick therefore does not restart its frames.
     */
    private void setPose(int newPose) {
        if (!this.flipped) {
            if (this.transform != newPose) {
                this.setFrame(newPose);
            }
        } else if (this.transform != (newPose | Integer.MIN_VALUE)) {
            this.setFrame(newPose | Integer.MIN_VALUE);
        }
    }

    /**
     * False only during knockback (9) and defeat (11).
     */
    public final boolean isFinished() {
        return this.extraState != 9 && this.extraState != 11;
    }

    /**
     * Reacts to a wall on one side; direction 1 comes from blockLeft and 0 from blockRight.
     * Wandering (4) and any action not listed flip the facing, with wandering also restarting.
     * Fleeing (7) walks the other way and records that side. Knockback (9) just stops horizontal
     * motion.
     */
    private void turnAround(int direction) {
        switch (this.extraState) {
            case 4:
                this.flipped = !this.flipped;
                this.setAction(4);
                break;
            case 7:
                if (direction == 1) {
                    this.setMode(2);
                    this.turnDirection = 2;
                } else {
                    this.setMode(1);
                    this.turnDirection = 1;
                }
                break;
            case 9:
                this.velX = 0;
                this.accelX = 0;
                break;
            default:
                this.flipped = !this.flipped;
                break;
        }
    }

    private void onSideBlockedA() {
        switch (this.type) {
            case 1:
                break;
            case 49:
                this.turnAround(1);
                break;
            default:
        }
    }

    private void onSideBlockedB() {
        switch (this.type) {
            case 1:
                return;
            case 49:
                this.turnAround(0);
                return;
            default:
        }
    }

    /**
     * Called after hitCeiling. A mode-3 jump that meets a ceiling while still rising skips its
     * apex wait and begins pushing down at once.
     */
    private void onLandingA() {
        switch (this.type) {
            case 1:
                return;
            case 49:
                if (this.mode == 3 && this.subStep == 2) {
                    this.velY = 0;
                    this.setPose(3);
                    ++this.subStep;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Called after landOnFloor, but never in special mode. Type 1 ends the diagonal drift. Type 49
     * ends a jump or drop, and the next runMode clears busy.
     */
    private void onLandingB() {
        if (this.inSpecial) {
            return;
        }

        switch (this.type) {
            case 1:
                this.jumpLocked = false;
                break;
            case 49:
                switch (this.mode) {
                    case 3:
                        this.velY = 0;
                        this.velX = 0;
                        this.setMode(0);
                        break;
                    case 4:
                        this.velY = 0;
                        this.velX = 0;
                        this.setMode(0);
                        break;
                    default:
                }
        }
    }

    /**
     * For type 49, tiles 1 and 10 are always solid. Tiles 3 and 4 are solid only while standing or
     * walking (modes 0 to 2) and in the falling steps 3 and 4 of mode 3. In mode 4 and the rising
     * steps of mode 3 they are passed through, which lets it drop through or jump up past a floor.
     */
    protected final boolean isSolidTile(int tile) {
        switch (this.type) {
            case 1:
                return super.isSolidTile(tile);
            case 49:
                if (!(this.mode == 3 && (this.subStep == 3 || this.subStep == 4)) && this.mode != 0 && this.mode != 1 && this.mode != 2) {
                    if (tile == 1 || tile == 10) {
                        return true;
                    }
                } else if (tile == 1 || tile == 10 || tile == 4 || tile == 3) {
                    return true;
                }

                return false;
            default:
                return false;
        }
    }

    /**
     * Passing true refreshes both floor indices first. Otherwise it compares the values left by
     * the last updateTargets.
     */
    private boolean isAtTarget(boolean refresh) {
        if (refresh) {
            updateTargets();
        }
        return this.nearIndex == this.farIndex;
    }

    /**
     * Turns only when the two boxes are fully apart horizontally. For example, a target whose
     * right edge is left of this actor's left edge turns it left. Overlapping boxes keep the
     * current facing.
     */
    private void faceDirection(int targetXFixed) {
        if (targetXFixed + (this.stage.getFocusOrPlayer().boundRight << 10) < this.xFixed + (this.boundLeft << 10)) {
            this.flipped = true;
            return;
        }
        if (targetXFixed + (this.stage.getFocusOrPlayer().boundLeft << 10) > this.xFixed + (this.boundRight << 10)) {
            this.flipped = false;
        }
    }

    /**
     * The clip is reset to the full 240 by 320 area before the bars, so they are not cut by the
     * sprite's clip. Both bars appear only after startAction has cleared loaded: hp out of 5 and
     * charge out of 25.
     */
    public final void draw(Graphics g, int x, int y) {
        super.draw(g, x, y);
        if (this.type == 49) {
            g.setClip(0, 0, 240, 320);
            g.setColor(16777215);
            if (!this.loaded) {
                drawProgressBar(g, 50, 38, 70, 10, this.hp, 5, 16711680);
                drawProgressBar(g, 120, 38, 70, 10, this.charge, 25, 65280);
            }
        }
    }

    /**
     * Knockback ignores ceilings, so the high arc can rise through them.
     */
    protected final boolean hitCeiling() {
        switch (this.extraState) {
            case 9:
                return false;
            default:
                return super.hitCeiling();
        }
    }

    /**
     * In knockback, only leftward motion is checked, and only tile 10 blocks. Columns are scanned
     * from the cell of the current left edge to the cell of the next one, over rows covering the
     * body shrunk by 3 pixels at the top and 5 at the bottom. On a hit, the step is cut so the
     * left edge rests on that tile's right side.
     */
    protected final boolean blockLeft() {
        switch (this.extraState) {
            case 9:
                if (this.prevXFixed >= 0) {
                    return false;
                }

                int tileW = this.stage.getCamera().cellWidth;
                int tileH = this.stage.getCamera().cellHeight;
                int near = ((this.xFixed >> 10) + this.boundLeft) / tileW * tileW;
                int nextLeft = (this.xFixed + this.prevXFixed >> 10) + this.boundLeft;
                int far;
                if (nextLeft > 0) {
                    far = nextLeft / tileW * tileW;
                } else {
                    far = nextLeft / tileW * tileW - tileW;
                }

                int topRow = ((this.yFixed + this.prevYFixed >> 10) + this.boundTop + 3) / tileH * tileH;
                int bottomRow = ((this.yFixed + this.prevYFixed >> 10) + this.boundBottom - 5) / tileH * tileH;
                int[] leftmostHit = new int[]{0};

                for (int row = topRow; row <= bottomRow; row += tileH) {
                    if (this.scanForTile(near, row, far, -tileW, leftmostHit)) {
                        this.velX = 0;
                        this.prevXFixed = (leftmostHit[0] + tileW << 10) - (this.xFixed + (this.boundLeft << 10));
                        return true;
                    }
                }

                return false;
            default:
                return super.blockLeft();
        }
    }

    /**
     * The rightward case of blockLeft: the step is cut so the right edge stops one pixel short of
     * the matched tile 10.
     */
    protected final boolean blockRight() {
        switch (this.extraState) {
            case 9:
                if (this.prevXFixed <= 0) {
                    return false;
                }

                int tileW = this.stage.getCamera().cellWidth;
                int tileH = this.stage.getCamera().cellHeight;
                int near = ((this.xFixed >> 10) + this.boundRight) / tileW * tileW;
                int far = ((this.xFixed + this.prevXFixed >> 10) + this.boundRight) / tileW * tileW;
                int topRow = ((this.yFixed + this.prevYFixed >> 10) + this.boundTop + 3) / tileH * tileH;
                int bottomRow = ((this.yFixed + this.prevYFixed >> 10) + this.boundBottom - 5) / tileH * tileH;
                int[] rightmostHit = new int[]{0};

                for (int row = topRow; row <= bottomRow; row += tileH) {
                    if (this.scanForTile(near, row, far, tileW, rightmostHit)) {
                        this.velX = 0;
                        this.prevXFixed = (rightmostHit[0] - 1 << 10) - (this.xFixed + (this.boundRight << 10));
                        return true;
                    }
                }

                return false;
            default:
                return super.blockRight();
        }
    }

    // scans a row from startCol to endCol for a tile of kind 10
    private boolean scanForTile(int startCol, int startRow, int endCol, int columnStep, int[] matchedColumn) {
        TileView map = this.stage.getCamera();
        // A zero step scans nothing. Otherwise the column walks toward endCol inclusive and stores
        // the first tile-10 column in matchedColumn[0].
        if (columnStep != 0) {
            if (columnStep < 0) {
                for (; startCol >= endCol; startCol += columnStep) {
                    if (map.getCellTile(startCol, startRow) == 10) {
                        matchedColumn[0] = startCol;
                        return true;
                    }
                }
                return false;
            }
            for (; startCol <= endCol; startCol += columnStep) {
                if (map.getCellTile(startCol, startRow) == 10) {
                    matchedColumn[0] = startCol;
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    /**
     * During knockback it only lands while falling and once it is within 2 rows above the floor
     * recorded in farIndex, so the arc passes through higher floors on the way. On a hit it snaps
     * the feet onto the landing point. In every other case it restores gravity, which replaces the
     * arc's accelY.
     */
    protected final boolean landOnFloor() {
        switch (this.extraState) {
            case 9:
                if (this.velY >= 0 && (this.yFixed >> 10) / this.stage.getCamera().cellHeight >= this.levelBounds[this.farIndex] - 2) {
                    int tileW = this.stage.getCamera().cellWidth;
                    int tileH = this.stage.getCamera().cellHeight;
                    int leftCol = (this.xFixed + this.prevXFixed >> 10) / tileW * tileW;
                    int rightCol = (this.xFixed + this.prevXFixed >> 10) / tileW * tileW;
                    int bottomRow = ((this.yFixed >> 10) + this.boundBottom) / tileH * tileH;
                    int newBottomRow = ((this.yFixed + this.prevYFixed >> 10) + this.boundBottom) / tileH * tileH;
                    int[] landingPoint = new int[]{0};

                    for (int col = leftCol; col <= rightCol; col += tileW) {
                        if (this.scanTiles(col, bottomRow, col, newBottomRow, 0, tileH, landingPoint, 2)) {
                            this.grounded = true;
                            this.accelY = 0;
                            this.velY = 0;
                            this.prevYFixed = (landingPoint[0] + 1 << 10) - (this.yFixed + (this.boundBottom << 10));
                            return true;
                        }
                    }

                    this.accelY = this.gravity;
                    this.grounded = false;
                    return false;
                }

                this.grounded = false;
                return false;
            default:
                return super.landOnFloor();
        }
    }

    /**
     * The low 12 bits are the frame id and the top bit is the mirror flag. Frame 2 starts the same
     * jump as key 4 with 8 units of drift. Frames 4, 5 and 10 switch straight to the strike, use
     * and recovery actions. Frame 0 keeps the flip for type 49 and for the others maps it to frame
     * 0 or its mirrored version.
     */
    protected final void setFrameFlags(int frameWithFlags) {
        int frameId = frameWithFlags & 4095;
        int flipFlag = frameWithFlags & Integer.MIN_VALUE;
        switch (frameId) {
            case 0:
                if (this.type == 49) {
                    this.setFrame(0 | flipFlag);
                } else if (flipFlag == 0) {
                    this.setFrame(0);
                } else {
                    this.setFrame(Integer.MIN_VALUE);
                }
                return;
            case 2:
                this.setFrame(2 | flipFlag);
                if (flipFlag == 0) {
                    this.velX = 8192;
                    this.velY = -18432;
                } else {
                    this.velX = -8192;
                    this.velY = -18432;
                }

                this.extraState = 2;
                return;
            case 4:
                this.extraState = 6;
                return;
            case 5:
                this.setFrame(5 | this.flipBits);
                this.extraState = 12;
                return;
            case 10:
                this.extraState = 8;
                break;
            default:
                break;
        }
    }

    /**
     * Runs only when resolveTiles found neither a floor nor a ceiling. In special mode it stops
     * any horizontal motion and returns to state 20.
     */
    private void checkBump() {
        if (this.inSpecial && this.velX != 0) {
            this.velX = 0;
            this.setFrame(0 | this.flipBits);
            this.extraState = 20;
        }
    }

    /**
     * Walks the actor to the x held in actionId and returns true only on arrival. It waits while a
     * non-idle action runs at step 0. Step 1 walks until within 8192; leaving the ground stops it
     * in step 3 until it lands and walks again. Step 2 snaps exactly onto actionId, faces the way
     * it was going and reports done.
     */
    protected final boolean canRemove() {
        if (this.actionTimer == 0 && this.extraState != 0) {
            return false;
        }
        switch (this.actionTimer) {
            case 0:
                if (this.actionId < this.xFixed) {
                    this.setFrame(-2147483647);
                    this.velX = -8192;
                } else {
                    this.setFrame(1);
                    this.velX = 8192;
                }
                ++this.actionTimer;
                break;
            case 1:
                if (this.grounded) {
                    if (Math.abs(this.actionId - this.xFixed) <= 8192) {
                        ++this.actionTimer;
                    }
                } else {
                    this.velX = 0;
                    this.actionTimer = 3;
                }
                break;
            case 2:
                this.xFixed = this.actionId;
                this.prevXFixed = 0;
                this.velX = 0;
                if (this.flipped) {
                    this.setFrame(Integer.MIN_VALUE);
                } else {
                    this.setFrame(0);
                }

                return true;
            case 3:
                this.setPose(3);
                if (this.grounded) {
                    if (this.actionId < this.xFixed) {
                        this.setFrame(-2147483647);
                        this.velX = -8192;
                    } else {
                        this.setFrame(1);
                        this.velX = 8192;
                    }

                    this.actionTimer = 1;
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Runs the tile hooks in an order that depends on slopes. When navigateSlope reports false,
     * side walls go before floor and ceiling; when it reports true, floor and ceiling go first.
     * The floor, ceiling and bump checks are exclusive, with the first match winning.
     */
    protected final void resolveTiles() {
        if (this.autoMode) {
            // while riding, the top of actor 0 acts as the floor
            boolean landedOnPlayer;
            // A rising actor skips the carrier. A falling one whose bottom has reached actor 0's
            // top snaps onto it. For example, top 100 and bottom 103 give prevYFixed = (100 - 103)
            // << 10 = -3072, a lift of 3 pixels.
            if (this.prevYFixed < 0) {
                landedOnPlayer = false;
            } else {
                Sprite carrier = this.stage.getActor(0);
                int carrierTop = (carrier.yFixed >> 10) + carrier.boundTop;
                int myBottom = (this.yFixed >> 10) + this.boundBottom;
                if (myBottom >= carrierTop) {
                    this.accelY = 0;
                    this.velY = 0;
                    this.prevYFixed = carrierTop - myBottom << 10;
                    this.grounded = true;
                    landedOnPlayer = true;
                } else {
                    this.accelY = this.gravity;
                    this.grounded = false;
                    landedOnPlayer = false;
                }
            }

            if (!landedOnPlayer) {
                if (!this.navigateSlope()) {
                    if (this.blockLeft()) {
                        this.onSideBlockedA();
                    }

                    if (this.blockRight()) {
                        this.onSideBlockedB();
                    }

                    if (this.landOnFloor()) {
                        this.onLandingB();
                        return;
                    }
                    if (this.hitCeiling()) {
                        this.onLandingA();
                        return;
                    }
                    this.checkBump();
                    return;
                }

                if (this.landOnFloor()) {
                    this.onLandingB();
                } else if (this.hitCeiling()) {
                    this.onLandingA();
                } else {
                    this.checkBump();
                }

                if (this.blockLeft()) {
                    this.onSideBlockedA();
                }

                if (this.blockRight()) {
                    this.onSideBlockedB();
                }
            }
        } else if (this.navigateSlope()) {
            if (this.landOnFloor()) {
                this.onLandingB();
            } else if (this.hitCeiling()) {
                this.onLandingA();
            } else {
                this.checkBump();
            }

            if (this.blockLeft()) {
                this.onSideBlockedA();
            }

            if (this.blockRight()) {
                this.onSideBlockedB();
            }
        } else {
            if (this.blockLeft()) {
                this.onSideBlockedA();
            }

            if (this.blockRight()) {
                this.onSideBlockedB();
            }

            if (this.landOnFloor()) {
                this.onLandingB();
            } else if (this.hitCeiling()) {
                this.onLandingA();
            } else {
                this.checkBump();
            }
        }
    }

    /**
     * A frozen actor skips the superclass update entirely.
     */
    public final void update() {
        if (!this.frozen) {
            super.update();
        }
    }

    /**
     * Starting an action from outside clears loaded, which lets type 49 run its full behaviour and
     * shows its bars.
     */
    public final void startAction(int action, int param2, int param3) {
        this.setAction(action);
        this.looping = true;
        this.loaded = false;
    }

    /**
     * The flag is inverted: passing false freezes the actor, and passing true lets update and act
     * run.
     */
    public final void setPaused(boolean paused) {
        this.frozen = !paused;
    }

    /**
     * Starts a jump like key 4 and turns on autoMode, so the fall can end on top of actor 0.
     * endAim turns it off again.
     */
    public final void beginAim() {
        this.setFrame(2 | this.flipBits);
        this.velY = -18432;
        this.extraState = 2;
        this.autoMode = true;
    }

    public final void endAim() {
        this.autoMode = false;
    }

    /**
     * Switches type 1 into the special states and arms the two distances used by states 20 and 21.
     */
    protected final void activateSpecial() {
        this.inSpecial = true;
        this.snapRange = 65536;
        this.attackRange = 81920;
        this.extraState = 20;
    }

    /**
     * A null array is ignored. A positive first element turns on special mode and moves the actor
     * onto actor 0's position.
     */
    protected final void onPickup(int[] flag) {
        if (flag == null) {
            return;
        }

        if (flag[0] > 0) {
            this.activateSpecial();
            this.setFrame(0);
            this.xFixed = this.stage.getActor(0).xFixed;
            this.yFixed = this.stage.getActor(0).yFixed;
        }
    }

    /**
     * Skipped while frame is 6 or 7, so an actor already in recoil or finished is not hit again.
     * The first visible actor that touches it ends the scan. Type 7 hits on either box, types 33
     * and 59 hit on box 0, and type 59 also calls Player.consumeAmmo(0). The hit starts recoil:
     * state 22 in special mode and 13 otherwise, frame 6, and 6 units of push toward the back.
     */
    private void checkInteractions() {
        switch (this.frame) {
            case 6:
            case 7:
                return;
            default: {
                int[] count = new int[]{0};
                Sprite[] actors = this.stage.getVisibleActors(count);
                boolean hit = false;

                for (int index = 1; index < actors.length; ++index) {
                    if (actors[index] != null) {
                        switch (actors[index].type) {
                            case 7:
                                if (actors[index].collidesWith(this, 0)) {
                                    hit = true;
                                }
                                if (actors[index].collidesWith(this, 1)) {
                                    hit = true;
                                }
                                break;
                            case 33:
                                if (actors[index].collidesWith(this, 0)) {
                                    hit = true;
                                }
                                break;
                            case 59:
                                if (actors[index].collidesWith(this, 0)) {
                                    ((Player) this.stage.getActor(0)).consumeAmmo(0);
                                    hit = true;
                                }
                                break;
                            default:
                                break;
                        }

                        if (hit) {
                            this.setCountdown(this.retryDelay);
                            if (this.inSpecial) {
                                this.extraState = 22;
                            } else {
                                this.extraState = 13;
                            }

                            this.setFrame(6 | this.flipBits);
                            if (this.flipped) {
                                this.velX = 6144;
                            } else {
                                this.velX = -6144;
                            }
                            return;
                        }
                    }
                }
                return;
            }
        }
    }
}
