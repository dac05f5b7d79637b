/*
 * Drives one enemy soldier. The two loaders, setupAt and load, place it and read its stats from a
 * param row chosen by its type. Positions and speeds are fixed point with 10 fractional bits, so
 * 1024 means one pixel. updatePhysics moves the soldier each frame and handles walls, launches and
 * landings. onUpdate counts down the shared spareA timer and runs a per-type state machine keyed
 * on priority, then checks whether the hero's current attack connects and applies knockback, a
 * launch or a juggle arc. That reaction feeds back into updatePhysics through priority 9
 * (airborne) and priority 10 (down).
 */
package com.obvilio.actor;

import com.obvilio.ui.ResourceReader;
import com.obvilio.ui.Screen;
import javax.microedition.lcdui.Graphics;

/// Generic enemy: patrol, chase and attack AI.
public final class Soldier extends Actor {
    /**
     * Used by spawnEffects as the leash half-width on both axes around home. Both loaders set it
     * to 40960, 61440 or 122880, which is 40, 60 or 120 pixels.
     */
    private int attackRange;    // how far the soldier may wander from home
    /**
     * Centre of the leash box and the point steerTowards heads for when the soldier gives up a
     * chase. load copies the spawn position here, but setupAt orientations 0 and 1 take the hero's
     * x at spawn time instead.
     */
    private int homeX, homeY;    // spawn position for leash
    /**
     * Set by leap to the launch x when knockback has horizontal deceleration. updatePhysics zeroes
     * accelX once posX reaches or passes it in the direction accelX points.
     */
    private int stopX;          // position where deceleration stops
    /**
     * While jumping, updatePhysics reads row jumpTableIndex of jumpTable at column jumpStep and
     * advances jumpStep by one entry per frame.
     */
    private int jumpStep, jumpTableIndex;
    /**
     * Reset to 0 by load. After a stagger or knockdown in updateAi, a positive counter allows an
     * immediate counterattack just as kind 1 does.
     */
    public int counter;

    /**
     * returning ignores the hero until the homeward countdown ends. chasing marks the one-frame
     * hold before an attack decision. engaged means a strike is in progress whose hit has not
     * landed yet. elite widens the sight box and lengthens patrol pauses.
     */
    private boolean returning, chasing, loaded, elite, engaged;
    private boolean jumping;

    /**
     * Taken from byte 11 of the load record. It selects how a knocked-down soldier recovers: in
     * the first type group kind 0 attacks at once and kind 1 may use its skill.
     */
    private int kind;
    public String name = "Knife soldier";
    /**
     * Eased toward a target value by isSolidTile rather than assigned directly.
     */
    public int displayHp;

    /**
     * The initial direction is 10. The state calls in this class pass it back into setState
     * unchanged.
     */
    public Soldier(int id, com.obvilio.engine.Scene engine) {
        super(id, engine);
        direction = 10;
    }

    /**
     * Places the soldier from a spawn record plus an index tileCol, so several soldiers from one
     * record are spread apart. It picks a param row and a leash size from type, loads the stats,
     * then positions the soldier by orientation. It returns true on every path.
     */
    public final boolean setupAt(byte[] range, int tileCol) {
        // Reads one byte each at offsets 24, 25, 26 and 28. The tag becomes the level passed to
        // loadParams.
        int tag = ResourceReader.bytesToInt(range, 24, 1);
        // The coordinates are multiplied by 8 here and shifted into fixed point later.
        int wx = ResourceReader.bytesToInt(range, 25, 1) << 3;
        int wy = ResourceReader.bytesToInt(range, 26, 1) << 3;
        int orient = ResourceReader.bytesToInt(range, 28, 1);

        int slot = 0;
        // This type-to-row mapping repeats the one in load; the two must stay in step, or a
        // soldier's stats would depend on which loader created it.
        switch (this.type) {
            case 9:
            case 37:
            case 39:
                slot = 1;
                // A group of -1 puts these types on the longer 5-to-12 frame patrol pause in
                // chooseAction and chooseRandomAction, since those test group <= 0.
                group = -1;
                attackRange = 12288*5;
                break;
            case 10:
            case 38:
            case 40:
                slot = 2;
                attackRange = 12288*5;
                group = -1;
                break;
            case 5:
            case 50:
                slot = 5;
                attackRange = 8192*5;
                break;
            case 11:
                slot = 3;
                attackRange = 8192*5;
                break;
            case 41:
                slot = 4;
                attackRange = 8192*5;
                break;
            case 6:
                slot = 8;
                attackRange = 24576*5;
                break;
            case 35:
                slot = 7;
                attackRange = 24576*5;
                break;
            case 8:
                slot = 6;
                attackRange = 24576*5;
                break;
            case 7:
                slot = 10;
                attackRange = 24576*5;
                break;
            case 36:
                slot = 9;
                attackRange = 24576*5;
                break;
            case 3:
            case 4:
                slot = 11;
                attackRange = 12288*5;
                break;
            default:
                slot = 1;
                // Any type not listed falls back to row 1 but is marked elite, which gives it the
                // 176-pixel sight box in canHit.
                elite = true;
                attackRange = 24576*5;
                break;
        }
        // loaded is also the condition under which a hit soldier is recorded as Scene.boss in
        // onUpdate.
        this.loaded = true;
        this.loadParams(slot, tag);

        // An orientation outside 0 to 3 matches no case and leaves the position unchanged.
        switch (orient) {
            case 0:
                // Orientation 0 staggers soldiers diagonally. For example, wx 80 with tileCol 2
                // gives posX (80 + 40) << 10 = 122880, and posY moves down 10 pixels.
                posX = (wx + tileCol * 20) << 10;
                posY = (wy + tileCol * 5) << 10;
                // spareA receives the result of a blocking probe 20 pixels to the left of the
                // spawn point.
                spareA = isBlockedAt((wx - 20) << 10, posY);
                // The leash is centred on the hero's x, so a soldier spawned beside the hero is
                // pulled back toward the hero's column.
                homeX = Sprite.hero.posX;
                homeY = posY;
                break;
            case 1:
                posX = (wx - tileCol * 10) << 10;
                posY = wy << 10;
                spareA = isBlockedAt(posX + 20480, posY);
                homeX = Sprite.hero.posX;
                homeY = posY;
                break;
            case 2:
                // Orientations 2 and 3 space soldiers 10 pixels apart, starting 10 pixels right of
                // wx. Home is set 40 pixels (40960) below or above the spawn point, so the leash
                // draws them vertically onto the field.
                posX = (wx + 10 + tileCol * 10) << 10;
                posY = wy << 10;
                setState(0, 2, Integer.MIN_VALUE);
                spareA = isBlockedAt(posX, posY + 40960);
                homeX = posX;
                homeY = posY + 40960;
                break;
            case 3:
                posX = (wx + 10 + tileCol * 10) << 10;
                posY = wy << 10;
                setState(0, 1, 0);
                spareA = isBlockedAt(posX, posY - 40960);
                homeX = posX;
                homeY = posY - 40960;
                break;
        }
        // Marked attached only after position and stats are set, on every orientation.
        attached = true;
        return true;
    }

    /**
     * Holds 32 entries indexed by byte 14 of the load record. A byte outside 0 to 31 throws
     * ArrayIndexOutOfBoundsException in load.
     */
    private static String[] generalNames = {
    "Cao Bingli", "Cao Bingzhao", "Cao Bingtao",
    "Cao Bingwang", "Cao Bingzhou", "Cao Bingzhang",
    "Cao Bingma", "Cao Bingdong", "Fat",
    "Cao Cao", "Li Dian", "Xiahou deep pool",
    "Xu Zhu", "Cao Ren", "Liu Bei",
    "Lu Kuang", "Lu Xiang", "Lv Bu",
    "Chen Gong", "Zhang Liao", "Sable imperial sacrifices",
    "Young Qiao", "Jan Yong", "Cai Mao",
    "Guo Jia", "Xu You", "Yu Jin",
    "Zhang Yun", "Xiahou sincere", "Cao Hong",
    "Wen Pin", "Yu Jin"};

    /**
     * Loads a soldier from a full record after the base class has read its position. It sets home
     * and the ground baseline lastPosY to that position, then applies the same type mapping as
     * setupAt, using byte 7 as the level.
     */
    public final boolean load(byte[] range) {
        super.load(range);
        this.homeX = this.posX;
        this.homeY = this.posY;
        // lastPosY is the ground line that launches and landings measure against, so it must start
        // equal to posY.
        this.lastPosY = this.posY;
        this.counter = 0;
        this.kind = range[11];
        // Several types then override group with -1 in the switch below, so the record's byte 10
        // only matters for the others.
        this.group = range[10];
        this.name = generalNames[range[14]];
        int paramSet = 0;

        switch (this.type) {
            case 3:
            case 4:
                paramSet = 11;
                attackRange = 12288*5;
                break;
            case 5:
            case 50:
                paramSet = 5;
                attackRange = 8192*5;
                break;
            case 6:
                paramSet = 8;
                attackRange = 24576*5;
                break;
            case 7:
                paramSet = 10;
                attackRange = 24576*5;
                break;
            case 8:
                paramSet = 6;
                attackRange = 24576*5;
                break;
            case 9:
            case 37:
            case 39:
                paramSet = 1;
                this.group = -1;
                attackRange = 12288*5;
                break;
            case 10:
            case 38:
            case 40:
                paramSet = 2;
                group = -1;
                attackRange = 12288*5;
                break;
            case 11:
                paramSet = 3;
                attackRange = 8192*5;
                break;
            case 35:
                paramSet = 7;
                attackRange = 24576*5;
                break;
            case 36:
                paramSet = 9;
                attackRange = 24576*5;
                break;
            case 41:
                paramSet = 4;
                attackRange = 8192*5;
                break;
            default:
                paramSet = 1;
                elite = true;
                attackRange = 24576*5;
                break;
        }
        this.loaded = true;
        // Byte 7 plays the role that byte 24 plays in setupAt: it becomes the level that scales
        // every stat.
        this.loadParams(paramSet, range[7]);
        return true;
    }

    /**
     * Adds nothing to the inherited drawing.
     */
    public final void draw(Graphics g, int frameId, int screenX) {
        super.draw(g, frameId, screenX);
    }

    /**
     * Despite its name, it eases displayHp toward tile by 2 per call and snaps once it is no
     * longer above. For example, from 20 toward 15 it goes 18, 16, 14, then snaps up to 15. Rising
     * targets are taken at once.
     */
    public final void isSolidTile(int tile) {
        if (this.displayHp > tile) {
            this.displayHp -= 2;
        } else {
            this.displayHp = tile;
        }
        // A target of zero is forced immediately, so an emptied bar does not count down.
        if (tile == 0) {
            this.displayHp = 0;
        }
    }

    /**
     * Reports whether the fighter stands inside this soldier's sight square. It is used to notice
     * the hero while patrolling and, for ranged types, to decide whether to keep lining up a shot.
     */
    private boolean canHit(Fighter fighter) {
        if (fighter == null) {
            return false;
        }
        // A hitbox with zero width or height on either side counts as absent. A fighter in action
        // 10 or above is ignored, and so is type 0 in action 14.
        if (this.hitLeft == this.hitRight || this.hitTop == this.hitBottom || fighter.hitLeft == fighter.hitRight || fighter.hitTop == fighter.hitBottom || fighter.action >= 10) {
            return false;
        } else if (fighter.type == 0 && fighter.action == 14) {
            return false;
        }
        // The half-size of the square in pixels: 176 for elite soldiers and 78 otherwise.
        int range = elite ? 11 * 16 : 78;
        // Positions are shifted down by 10 to pixels. A soldier at pixel (300, 120) that is not
        // elite checks the box from (222, 42) to (378, 198).
        return fighter.hitsBoxFull((int) (this.posX >> 10) - range, (int) (this.posY >> 10) - range, (int) (this.posX >> 10) + range, (int) (this.posY >> 10) + range);
    }

    /**
     * Runs once per frame. It integrates velocity, resolves collisions according to the current
     * mode, replays a juggle arc if one is active, and ends airborne phases by landing on
     * lastPosY.
     */
    public final void updatePhysics() {
        this.animate();
        this.speedX += this.accelX;
        if (this.visible) {
            // Vertical acceleration applies only while visible, which this class uses to mean
            // airborne. Grounded vertical speed comes only from patrol moves.
            this.speedY += this.accelY;
        }
        this.velX = this.speedX;
        this.velY = this.speedY;

        // A landed flag becomes flipped on the next frame. The frame after that resets motion,
        // sets accelY to 9216 and sets spareA to 3, so the reset lags landing by two frames.
        if (this.flipped) {
            this.flipped = false;
            this.speedX = 0;
            this.accelX = 0;
            this.speedY = 0;
            this.accelY = 9216;
            this.spareA = 3;
        } else if (this.landed) {
            this.landed = false;
            this.flipped = true;
        }

        // Action 14 skips all collision handling.
        if (this.action != 14) {
            if (this.visible) {
                // Airborne soldiers test only the wall on the side they are moving toward.
                if (velX < 0) {
                    this.hitLeftWall();
                } else if (this.velX > 0) {
                    this.hitRightWall();
                }
            } else if (this.action == 9 || this.action == 10 || this.action == 12) {
                if (!this.slideAlongLeftWall()) {
                    this.slideAlongRightWall();
                }
                if (!this.hitCeiling()) {
                    this.snapToFloor();
                }
            } else {
                // During patrol, touching a boundary re-rolls the movement. The fourth argument of
                // chooseRandomAction is the facing to use if it rolls idle, and the second
                // argument is preferred 4 times in 10 when the roll is 0 to 9.
                if (this.bounceOffCeiling()) {
                    this.chooseRandomAction(3, 1, 4, 2);
                } else if (this.landOnFloor()) {
                    this.chooseRandomAction(4, 2, 4, 1);
                }
                if (this.slideAlongLeftWall()) {
                    this.chooseRandomAction(1, 4, 4, 0);
                } else if (this.slideAlongRightWall()) {
                    this.chooseRandomAction(2, 3, 4, Integer.MIN_VALUE);
                }
            }
        }

        // Velocity is added before the jump arc so that the arc can overwrite the vertical result
        // below.
        this.posX = this.posX + this.velX;
        this.posY = this.posY + this.velY;

        if (this.jumping) {
            // The table gives pixel offsets from the frozen ground line, negative meaning up. Row
            // 0 peaks 60 pixels above the ground after 3 frames.
            this.posY = this.lastPosY + (jumpTable[this.jumpTableIndex][this.jumpStep] << 10);
            this.jumpStep++;
            // Both rows end at +1, one pixel below the ground line, so the priority 9 landing test
            // below is sure to fire on the last step.
            if (this.jumpStep == jumpTable[this.jumpTableIndex].length) {
                this.jumping = false;
            }
        }

        // The ground line follows the soldier only while grounded, so it stays frozen during
        // launches and arcs.
        if (!this.visible) {
            this.lastPosY = this.posY;
        }

        // Deceleration toward stopX stops as soon as the soldier reaches it, leaving speedX at
        // whatever value it has then.
        if (this.accelX != 0) {
            if (this.accelX < 0) {
                if (this.posX <= this.stopX) {
                    this.accelX = 0;
                    this.stopX = 0;
                }
            } else if (this.posX >= this.stopX) {
                this.accelX = 0;
                this.stopX = 0;
            }
        }

        // This is the landing for every launch (priority 9). The soldier snaps to the ground line,
        // stops, and becomes knocked down (priority 10).
        if (this.priority == 9 && this.posY >= this.lastPosY) {
            this.posY = this.lastPosY;
            this.accelY = 0;
            this.accelX = 0;
            this.speedY = 0;
            this.speedX = 0;
            this.visible = false;
            this.priority = 10;
            // The first landing switches to the lying action 12. A second landing while still
            // alive is already in action 12 and does not restart it.
            if (this.action != 12 || this.health <= 0) {
                this.setState(12, this.direction, this.mirrorMask);
                if (this.type == 6 || this.type == 7) {
                    Scene.setShake(3, 2);
                }
            }
            // active grants exactly one bounce: 6 pixels per frame upward with gravity 2048, back
            // into priority 9. The next landing takes the branch below.
            if (this.active) {
                this.active = false;
                this.speedY = -6144;
                this.accelY = 2048;
                this.priority = 9;
                this.visible = true;
            } else if (this.health > 0) {
                this.spareA = 10;
            } else {
                this.spareA = 15;
            }
        }
    }

    /**
     * Leash test against home with a square half-width of threshold. Once outside, it forces a
     * walk back. Because probDiv is 10, chooseRandomAction always takes the preferred choice; for
     * example, 41 pixels to the right of home with a 40-pixel threshold forces choice 1, a walk to
     * the left. It returns whether it redirected.
     */
    private boolean spawnEffects(int threshold, int dir) {
        if (this.posX > this.homeX + threshold) {
            this.chooseRandomAction(-1, 1, 10, Integer.MIN_VALUE);
        } else if (this.posX < this.homeX - threshold) {
            this.chooseRandomAction(-1, 2, 10, 0);
        } else if (this.posY > this.homeY + threshold) {
            this.chooseRandomAction(-1, 3, 10, 1);
        } else if (this.posY < this.homeY - threshold) {
            this.chooseRandomAction(-1, 4, 10, 2);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Rolls the next patrol step. Rolls 0 and 9 idle, 1 walks left, 2 walks right, 3 to 5 move up,
     * and 6 to 8 move down, each at the extraFlags speed from the param table. Vertical moves take
     * 6 of the 10 rolls.
     */
    private void chooseAction() {
        int roll = Screen.randomInt(10);
        // Speeds are cleared first, so a roll that only changes state leaves the soldier standing
        // still.
        this.speedX = 0;
        this.speedY = 0;
        switch (roll) {
            case 0:
                // Idle is re-entered only when not already idle, so the running idle animation is
                // not restarted.
                if (action != 0) {
                    this.setState(0, this.direction, this.mirrorMask);
                }
                break;
            case 1:
                this.setState(1, Integer.MIN_VALUE, Integer.MIN_VALUE);
                this.speedX = -extraFlags;
                break;
            case 2:
                this.setState(1, 0, 0);
                this.speedX = extraFlags;
                break;
            case 3:
            case 4:
            case 5:
                this.setState(1, 1, this.mirrorMask);
                this.speedY = -extraFlags;
                break;
            case 6:
            case 7:
            case 8:
                this.setState(1, 2, this.mirrorMask);
                this.speedY = extraFlags;
                break;
            default:
                if (action != 0) {
                    this.setState(0, this.direction, this.mirrorMask);
                }
                break;
        }
        // Pause before the next roll: 5 to 12 frames for grouped-out or elite soldiers, 2 to 5
        // otherwise, if randomInt(n) yields 0 to n - 1.
        if (this.group <= 0 || elite) {
            this.spareA = 5 + Screen.randomInt(8);
        } else {
            this.spareA = 2 + Screen.randomInt(4);
        }
    }

    /**
     * Rolls 0 to 9. A roll below probDiv picks preferSecond. Any other roll picks roll % 5, moved
     * up by one when it equals avoid. With avoid 3 and probDiv 4, roll 8 gives 3, which becomes 4.
     * An avoid of -1 never matches.
     */
    private void chooseRandomAction(int avoid, int preferSecond, int probDiv, int dir) {
        int roll = Screen.randomInt(10);
        int choice;
        if (roll < probDiv) {
            choice = preferSecond;
        } else {
            choice = roll % 5;
            if (choice == avoid) {
                choice = (choice + 1) % 5;
            }
        }
        speedX = 0;
        speedY = 0;

        // The choices match chooseAction's mapping: 0 idle facing dir, 1 left, 2 right, 3 up, 4
        // down.
        switch (choice) {
            case 0:
                if (action != 0) {
                    this.setState(0, dir, this.mirrorMask);
                }
                break;
            case 1:
                this.setState(1, Integer.MIN_VALUE, Integer.MIN_VALUE);
                this.speedX = -extraFlags;
                break;
            case 2:
                this.setState(1, 0, 0);
                this.speedX = extraFlags;
                break;
            case 3:
                this.setState(1, 1, this.mirrorMask);
                this.speedY = -extraFlags;
                break;
            case 4:
                this.setState(1, 2, this.mirrorMask);
                this.speedY = extraFlags;
                break;
        }
        if (this.group <= 0 || elite) {
            this.spareA = 5 + Screen.randomInt(8);
        } else {
            this.spareA = 2 + Screen.randomInt(4);
        }
    }

    /**
     * A knockback in the hero's facing direction with half the normal knock gravity, then passed
     * to leap to decide between a launch and a stagger.
     */
    public final void onFinish() {
        this.jumping = false;
        this.speedX = Sprite.hero.mirrorMask != 0 ? -walkSpeed : walkSpeed;
        this.speedY = -jumpSpeed;
        this.accelY = knockSpeed / 2;
        this.accelX = this.speedX > 0 ? -recoilFriction : recoilFriction;
        this.leap();
    }

    /**
     * Turns the velocities set up by a hit into a reaction. A knockback with vertical motion, the
     * hero's action 6, or zero health launches the soldier (priority 9). Anything else is a
     * grounded stagger (priority 6) whose length comes from the hero's attack or from the slide
     * deceleration.
     */
    private void leap() {
        // The launch needs both speedY and accelY to be nonzero. With the default statics,
        // jumpSpeed 6144 and knockSpeed 1024 make every standard knockback a launch.
        if ((this.speedY != 0 && this.accelY != 0) || Sprite.hero.action == 6 || this.health <= 0) {
            this.visible = true;
            // maxSpeed is set to the position x at the moment of launch.
            this.maxSpeed = this.posX;
            this.setState(10, this.direction, this.mirrorMask);
            this.priority = 9;
            this.active = true;
        } else {
            if (this.health > 0) {
                this.setState(9, this.direction, this.mirrorMask);
                this.priority = 6;
            }
            // Without horizontal deceleration, the stagger lasts one animation length chosen by
            // the hero's action. Hero action 7 holds for three lengths of animation 4.
            if (accelX == 0) {
                switch (Sprite.hero.action) {
                    case 3:
                        this.spareA = this.scene.getFrameLength(7);
                        break;
                    case 7:
                        this.spareA = 3 * this.scene.getFrameLength(4);
                        break;
                    case 8:
                        this.spareA = this.scene.getFrameLength(3);
                        break;
                    case 5:
                        this.spareA = this.scene.getFrameLength(3);
                        break;
                    case 6:
                        this.spareA = this.scene.getFrameLength(2);
                        break;
                    case 4:
                        this.spareA = this.scene.getFrameLength(2);
                        break;
                    default:
                        this.spareA = this.scene.getFrameLength(3);
                        break;
                }
            } else {
                this.stopX = this.posX;
                // With deceleration, the stagger lasts as long as the slide takes to reverse and
                // return to its start. For example, speedX 8192 and accelX -1024 give 2 * 8192 /
                // 1024 = 16 frames.
                this.spareA = (2 * this.speedX) / this.accelX;
                if (this.spareA < 0) {
                    this.spareA = -this.spareA;
                }
            }
        }
    }

    // Stand still facing the hero for a short while.
    private void faceTarget() {
        // Facing and state change only when the soldier is not already idle. An idle soldier keeps
        // its current facing.
        if (this.action != 0) {
            this.mirrorMask = Sprite.hero.posX - this.posX < 0 ? Integer.MIN_VALUE : 0;
            this.setState(0, this.direction, this.mirrorMask);
        }
        // Then holds for 5 to 9 frames.
        this.spareA = 5 + Screen.randomInt(5);
    }

    /**
     * Priority 0 behaviour: patrol around home until the hero enters the sight square, then move
     * to a point beside the hero (priority 11). While returning, it only waits for the homeward
     * countdown to end.
     */
    private void idle() {
        if (this.returning) {
            if (this.spareA <= 0) {
                this.returning = false;
            }
        } else {
            if (this.spareA <= 0) {
                this.chooseAction();
            }
            // The leash runs every frame, even in the same frame a new patrol step was rolled, so
            // a soldier outside its box is turned back at once.
            this.spawnEffects(attackRange, 10);
            if (this.canHit(Sprite.hero)) {
                int softTargetX, softTargetY;
                if (Sprite.hero.posX < this.posX) {
                    // The target is 25 pixels (25600) from the hero on the side facing the
                    // soldier, with a random vertical spread, so the soldier arrives beside the
                    // hero rather than on top of it.
                    softTargetX = Sprite.hero.posX + 25600;
                    softTargetY = Sprite.hero.posY + (Screen.randomSignedInt(10) << 10);
                } else {
                    softTargetX = Sprite.hero.posX - 25600;
                    softTargetY = Sprite.hero.posY + (Screen.randomSignedInt(10) << 10);
                }
                this.spareA = this.steerTowards(softTargetX, softTargetY);
                this.priority = 11;
            }
        }
    }

    /**
     * State machine for types 8, 9, 10, 37 to 40 and any type not listed in onUpdate. spareA is a
     * countdown and most states act only once it reaches zero. There are no skill states here, so
     * these soldiers only strike, reposition or retreat.
     */
    private void updateAi() {
        switch (priority) {
            case 0:
                idle();
                break;
            
            case 1:
                // Priority 1 is the counterattack window entered from a stagger or knockdown. When
                // it expires a new attack is chosen. While a strike is engaged, the hit lands
                // once, on the first frame the strike hitbox touches the hero.
                if (this.spareA <= 0) {
                    this.engaged = false;
                    this.chooseAttack();
                } else if (this.engaged) {
                    if (this.canHitSprite((Sprite) Sprite.hero)) {
                        this.engaged = false;
                        // engaged is already cleared, so a hit withheld from a hero who is dead
                        // and in an action below 10 is spent, not retried.
                        if (Sprite.hero.dead && Sprite.hero.action < 10) {
                            break;
                        }
                        this.attack(Sprite.hero);
                    }
                }
                break;
            case 2:
                // chasing comes from priority 11 with a one-frame countdown, so the attack
                // decision runs on the frame after the soldier stops beside the hero.
                if (this.chasing && this.spareA <= 0) {
                    this.chasing = false;
                    this.tryAttack();
                } else if (this.engaged) {
                    // A strike can land only while its animation countdown, set by startStrike, is
                    // still running. After that the engagement lapses.
                    if (this.spareA > 0) {
                        if (this.canHitSprite((Sprite) Sprite.hero)) {
                            this.engaged = false;
                            if (Sprite.hero.dead && Sprite.hero.action < 10) {
                                break;
                            }
                            this.attack(Sprite.hero);
                        }
                    } else {
                        engaged = false;
                    }
                } else if (this.spareA <= 0) {
                    if (this.isInAttackRange((Actor) Sprite.hero)) {
                        int roll;
                        // In range, the rolls split evenly between a strike, a flanking approach
                        // 25 pixels above or below the hero, and backing off through seekTarget.
                        if ((roll = Screen.randomInt(3)) == 0) {
                            this.startStrike();
                            engaged = true;
                        } else if (roll == 1) {
                            this.approach(14, 15, 25600);
                        } else if (roll == 2) {
                            this.seekTarget();
                        }
                    } else {
                        this.seekTarget();
                    }
                }
                break;
            case 11:
                if (this.spareA <= 0) {
                    // A gap under 5 pixels (5120) is too close to strike, so the soldier
                    // repositions beside the hero again.
                    if (Sprite.hero.posX - this.posX > -5120 && Sprite.hero.posX - this.posX < 5120) {
                        this.approachTarget();
                        break;
                    }
                    this.mirrorMask = Sprite.hero.posX - this.posX < 0 ? Integer.MIN_VALUE : 0;
                    this.setState(0, this.direction, this.mirrorMask);
                    // The one-frame countdown with chasing set makes the priority 2 branch call
                    // tryAttack next frame.
                    this.spareA = 1;
                    this.priority = 2;
                    this.chasing = true;
                }
                break;
            case 4:
                if (this.spareA > 0) {
                    break;
                }
                // Priority 4 holds the frozen state set by the speed-boost proc until its
                // countdown ends, then launches the soldier in the hero's facing direction.
                this.speedX = Sprite.hero.mirrorMask != 0 ? -walkSpeed : walkSpeed;
                this.speedY = -jumpSpeed;
                this.accelY = knockSpeed;
                this.accelX = this.speedX > 0 ? -recoilFriction : recoilFriction;
                this.leap();
                break;
            case 6:
                if (this.spareA <= 0) {
                    this.speedY = 0;
                    this.speedX = 0;
                    int roll = Screen.randomInt(3);
                    // This reads as (kind != 1 && counter <= 0) || roll != 0. It counterattacks
                    // only on roll 0 when kind is 1 or counter is positive; otherwise it
                    // re-approaches. With kind 0 and counter 0 it always re-approaches.
                    if (kind != 1 && counter <= 0 || roll != 0) {
                        this.approachTarget();
                    } else {
                        this.priority = 1;
                        this.tryAttack();
                    }
                }
                break;
            case 10:
                if (this.spareA <= 0) {
                    this.speedY = 0;
                    this.speedX = 0;
                    // A dead soldier waits out the 15-frame lie-down, awards experience, and stops
                    // its sequence. The return skips the facing update below.
                    if (this.health <= 0) {
                        Sprite.hero.gainExp(this);
                        if (!this.isBeyondStage()) {
                            this.fireEffect();
                        }
                        this.stopSequence();
                        return;
                    } else {
                        int roll = Screen.randomInt(3);
                        if (kind != 1 && counter <= 0 || roll != 0) {
                            this.approachTarget();
                        } else {
                            this.priority = 1;
                            this.tryAttack();
                        }
                    }
                }
                break;
            case 7:
                if (this.spareA <= 0) {
                    int dist;
                    // Priority 7 hovers near the hero. Within 55 pixels (56320) it strikes if in
                    // range, else rolls: facing the hero 1 in 4, a flank 35 pixels above or below
                    // 2 in 4, a fresh approach 1 in 4. Farther away it heads home and patrols.
                    if ((dist = Math.abs(Sprite.hero.posX - this.posX)) <= 56320) {
                        if (this.isInAttackRange((Actor) Sprite.hero)) {
                            this.startStrike();
                            this.engaged = true;
                            this.priority = 2;
                        } else {
                            int roll;
                            switch (roll = Screen.randomInt(4)) {
                                case 0:
                                    this.faceTarget();
                                    break;
                                case 1:
                                case 2:
                                    this.approach(14, 15, 35840);
                                    break;
                                case 3:
                                    this.approachTarget();
                                    break;
                            }
                        }
                    } else {
                        this.spareA = this.steerTowards(this.homeX, this.homeY);
                        this.returning = true;
                        this.priority = 0;
                    }
                }
                break;
            case 12:
                if (this.spareA <= 0) {
                    // Priorities 12 to 15 are the second leg of a move. When it ends, the soldier
                    // steers to 25 or 50 pixels right or left of the hero and re-enters the
                    // arrival state 11.
                    priority = 11;
                    spareA = this.steerTowards(Sprite.hero.posX + 25600, Sprite.hero.posY);
                }
                break;
            case 13:
                if (this.spareA <= 0) {
                    priority = 11;
                    spareA = this.steerTowards(Sprite.hero.posX - 25600, Sprite.hero.posY);
                }
                break;
            case 14:
                if (this.spareA <= 0) {
                    priority = 11;
                    spareA = this.steerTowards(Sprite.hero.posX + 51200, Sprite.hero.posY);
                }
                break;
            case 15:
                if (this.spareA <= 0) {
                    priority = 11;
                    spareA = this.steerTowards(Sprite.hero.posX - 51200, Sprite.hero.posY);
                }
                break;
        }
        // Facing tracks the hero only in the moving states. Attacks, staggers and knockdowns keep
        // the facing they started with.
        if (this.priority == 11 || this.priority == 7 || this.priority == 14 || this.priority == 15 || this.priority == 12 || this.priority == 13) {
            this.updateFacing();
        }
    }

    /**
     * Mirrors the current frame toward the hero when the side has changed. It keeps the frame and
     * ORs in the top four bits of the mask.
     */
    private void updateFacing() {
        int newMirror;
        if ((newMirror = (this.posX < Sprite.hero.posX) ? 0 : Integer.MIN_VALUE) != this.mirrorMask) {
            this.mirrorMask = newMirror;
            this.setState(this.frame | (this.mirrorMask & 0xf0000000));
        }
    }

    /**
     * Sends the soldier to the hero's x but offset vertically by offset, with a random choice of
     * above or below. The priority records which side it started on.
     */
    private void approach(int rightPri, int leftPri, int offset) {
        int roll;
        // A soldier starting left of the hero gets rightPri (14), whose follow-up in case 14 aims
        // 50 pixels right of the hero, so the move circles past the hero to the far side. Starting
        // on the right mirrors this through 15.
        if (this.posX < Sprite.hero.posX) {
            this.priority = rightPri;
            if ((roll = Screen.randomInt(2)) == 0) {
                this.spareA = this.steerTowards(Sprite.hero.posX, Sprite.hero.posY + offset);
            } else {
                this.spareA = this.steerTowards(Sprite.hero.posX, Sprite.hero.posY - offset);
            }
        } else {
            this.priority = leftPri;
            if ((roll = Screen.randomInt(2)) == 0) {
                this.spareA = this.steerTowards(Sprite.hero.posX, Sprite.hero.posY + offset);
            } else {
                this.spareA = this.steerTowards(Sprite.hero.posX, Sprite.hero.posY - offset);
            }
        }
    }

    /**
     * Within 88 pixels (90112) horizontally, it backs off to 50 pixels on the soldier's own side
     * of the hero and hovers (priority 7). Farther away it gives up, steers home, and returns to
     * patrol with returning set.
     */
    private void seekTarget() {
        int dist;
        if ((dist = Math.abs(Sprite.hero.posX - this.posX)) <= 90112) {
            this.priority = 7;
            if (Sprite.hero.posX < this.posX) {
                this.spareA = this.steerTowards(Sprite.hero.posX + 51200, Sprite.hero.posY);
            } else {
                this.spareA = this.steerTowards(Sprite.hero.posX - 51200, Sprite.hero.posY);
            }
        } else {
            this.spareA = this.steerTowards(this.homeX, this.homeY);
            this.returning = true;
            this.priority = 0;
        }
    }

    /**
     * Strikes if the hero is in attack range, marking the strike engaged so the hit is applied in
     * priority 1 or 2. Otherwise it falls back to seekTarget.
     */
    private void tryAttack() {
        if (this.isInAttackRange((Actor) Sprite.hero)) {
            this.startStrike();
            this.engaged = true;
        } else {
            this.seekTarget();
        }
    }

    /**
     * Rolls 0 to 3 when the hero is in attack range: 0 strikes, 1 flanks by 25 pixels, 2 backs
     * off, 3 uses the skill if it is off cooldown. Out of range it always backs off.
     */
    private void chooseAttack() {
        if (this.isInAttackRange((Actor) Sprite.hero)) {
            int roll;
            if ((roll = Screen.randomInt(4)) == 0) {
                this.startStrike();
                this.engaged = true;
            } else if (roll == 1) {
                this.approach(14, 15, 25600);
            } else if (roll != 2) {
                // The skill needs spareB below zero, and spareB falls by one every frame in
                // onUpdate. The excluded types are exactly those that onUpdate sends to updateAi,
                // which has no priority 3 handler.
                if (this.spareB < 0 && type != 9 && type != 10 && type != 40 && type != 37 && type != 38 && type != 39 && type != 8) {
                    this.mirrorMask = Sprite.hero.posX - this.posX < 0 ? Integer.MIN_VALUE : 0;
                    this.setState(2, this.direction, this.mirrorMask);
                    this.speedY = 0;
                    this.speedX = 0;
                    this.priority = 3;
                } else {
                    this.seekTarget();
                }
            } else {
                this.seekTarget();
            }
        } else {
            this.seekTarget();
        }
    }

    /**
     * Runs once per frame. It counts down both timers, dispatches to one of three AI tables by
     * type, and then checks whether the hero's attack hits this soldier.
     */
    public final void onUpdate() {
        // Every state's countdown and the skill cooldown drop here before any state reads them, so
        // a countdown of 1 fires on the next frame.
        --this.spareA;
        --this.spareB;

        // Priority 17 is a plain wait that ends in patrol.
        if (this.priority == 17 && this.spareA <= 0) {
            this.priority = 0;
        }
        // Three tables: the melee types with a skill (35, 36, 3 to 7, 50) are handled inline; 8 to
        // 10 and 37 to 40 use updateAi; 11 and 41 are ranged. Any other type also uses updateAi.
        switch (this.type) {
            case 35:
            case 36:
            case 3:
            case 4:
            case 5:
            case 50:
            case 6:
            case 7:
                switch (this.priority) {
                    case 0:
                        this.idle();
                        break;
                    case 1:
                        if (this.spareA <= 0) {
                            this.engaged = false;
                            this.chooseAttack();
                        } else if (this.engaged) {
                            if (this.canHitSprite((Sprite) Sprite.hero)) {
                                this.engaged = false;
                                if (Sprite.hero.dead && Sprite.hero.action < 10) {
                                    break;
                                }
                                this.attack(Sprite.hero);
                            }
                        }
                        break;
                    case 2:
                        if (this.chasing && this.spareA <= 0) {
                            this.chasing = false;
                            this.tryAttack();
                        } else if (this.engaged) {
                            if (this.spareA > 0) {
                                if (this.canHitSprite((Sprite) Sprite.hero)) {
                                    this.engaged = false;
                                    if (Sprite.hero.dead && Sprite.hero.action < 10) {
                                        break;
                                    }
                                    this.attack(Sprite.hero);
                                }
                                break;
                            } else {
                                engaged = false;
                            }
                        } else if (this.spareA <= 0) {
                            // Unlike updateAi, an expired countdown here goes straight to
                            // chooseAttack, which can also use the skill.
                            this.chooseAttack();
                        }
                        break;
                    // Priority 3 plays the skill animation. The skill fires on one animation tick,
                    // tick 3 for type 5 and tick 2 otherwise, then the soldier faces the hero and
                    // hovers.
                    case 3:
                        switch (this.type) {
                            case 5:
                                if (this.animTick == 3) {
                                    this.useSkill(this.group);
                                }
                                break;
                            default:
                                if (this.animTick == 2) {
                                    this.useSkill(this.group);
                                }
                                break;
                        }
                        if (this.isAnimDone()) {
                            this.faceTarget();
                            this.priority = 7;
                        }
                        break;
                    case 4:
                        if (this.spareA > 0) {
                            break;
                        }
                        this.speedX = Sprite.hero.mirrorMask != 0 ? -walkSpeed : walkSpeed;
                        this.speedY = -jumpSpeed;
                        this.accelY = knockSpeed;
                        this.accelX = this.speedX > 0 ? -recoilFriction : recoilFriction;
                        this.leap();
                        break;
                    case 6:
                        if (this.spareA <= 0) {
                            this.speedY = 0;
                            this.speedX = 0;
                            int roll = Screen.randomInt(5);
                            // After a stagger, rolls 0 to 4: roll 0 uses the skill (priority 16)
                            // if it is off cooldown, roll 1 counterattacks, and every other
                            // outcome re-approaches, including roll 0 with the skill still cooling
                            // down.
                            if (this.spareB < 0 && roll == 0) {
                                this.mirrorMask = Sprite.hero.posX - this.posX < 0 ? Integer.MIN_VALUE : 0;
                                this.setState(2, this.direction, this.mirrorMask);
                                this.speedY = 0;
                                this.speedX = 0;
                                this.priority = 16;
                                break;
                            }
                            if (roll == 1) {
                                this.priority = 1;
                                this.tryAttack();
                                break;
                            }
                            this.approachTarget();
                        }
                        break;
                    case 7:
                        if (this.spareA <= 0) {
                            int dist;
                            // Same 55-pixel hover as updateAi, but the rolls split three ways
                            // between approaching, the skill (or facing the hero while it cools
                            // down) and a 35-pixel flank.
                            if ((dist = Math.abs(Sprite.hero.posX - this.posX)) <= 56320) {
                                if (this.isInAttackRange((Actor) Sprite.hero)) {
                                    this.startStrike();
                                    this.engaged = true;
                                    this.priority = 2;
                                } else {
                                    int roll;
                                    switch (roll = Screen.randomInt(3)) {
                                        case 0:
                                            this.approachTarget();
                                            break;
                                        case 1:
                                            if (this.spareB < 0) {
                                                this.mirrorMask = Sprite.hero.posX - this.posX < 0 ? Integer.MIN_VALUE : 0;
                                                this.setState(2, this.direction, this.mirrorMask);
                                                this.speedY = 0;
                                                this.speedX = 0;
                                                this.priority = 3;
                                                break;
                                            }
                                            this.faceTarget();
                                            break;
                                        case 2:
                                            this.approach(14,15, 35840);
                                            break;
                                    }
                                }
                                break;
                            }
                            this.spareA = this.steerTowards(this.homeX, this.homeY);
                            this.returning = true;
                            this.priority = 0;
                        }
                        break;
                    case 10:
                        if (this.spareA <= 0) {
                            this.speedY = 0;
                            this.speedX = 0;
                            if (this.health <= 0) {
                                Sprite.hero.gainExp(this);
                                if (!this.isBeyondStage()) {
                                    this.fireEffect();
                                }
                                this.stopSequence();
                                return;
                            }
                            // Recovery depends on kind. Kind 0 counterattacks. Kind 1 uses the
                            // skill half the time when it is off cooldown. Other kinds set no new
                            // priority and stay down.
                            switch (kind) {
                                case 0:
                                    this.priority = 1;
                                    this.tryAttack();
                                    break;
                                case 1:
                                    int roll = Screen.randomInt(2);
                                    if (this.spareB < 0 && roll == 0) {
                                        this.mirrorMask = Sprite.hero.posX - this.posX < 0 ? Integer.MIN_VALUE : 0;
                                        this.setState(2, this.direction, this.mirrorMask);
                                        this.speedY = 0;
                                        this.speedX = 0;
                                        this.priority = 16;
                                    } else {
                                        this.priority = 1;
                                        this.tryAttack();
                                    }
                                    break;
                            }
                        }
                        break;
                    case 11:
                        if (this.spareA <= 0) {
                            if (Sprite.hero.posX - this.posX > -5120 && Sprite.hero.posX - this.posX < 5120) {
                                this.approachTarget();
                                break;
                            }
                            this.mirrorMask = Sprite.hero.posX - this.posX < 0 ? Integer.MIN_VALUE : 0;
                            this.setState(0, this.direction, this.mirrorMask);
                            this.spareA = 1;
                            this.priority = 2;
                            this.chasing = true;
                        }
                        break;
                    case 12:
                        if (this.spareA <= 0) {
                            priority = 11;
                            spareA = this.steerTowards(Sprite.hero.posX + 25600, Sprite.hero.posY);
                        }
                        break;
                    case 13:
                        if (this.spareA <= 0) {
                            priority = 11;
                            spareA = this.steerTowards(Sprite.hero.posX - 25600, Sprite.hero.posY);
                        }
                        break;
                    case 14:
                        if (this.spareA <= 0) {
                            priority = 11;
                            spareA = this.steerTowards(Sprite.hero.posX + 51200, Sprite.hero.posY);
                        }
                        break;
                    case 15:
                        if (this.spareA <= 0) {
                            priority = 11;
                            spareA = this.steerTowards(Sprite.hero.posX - 51200, Sprite.hero.posY);
                        }
                        break;
                    case 16:
                        // Priority 16 is the skill used as a counter. It fires on tick 2 for every
                        // type, then goes straight back to choosing an attack instead of hovering.
                        switch (this.type) {
                            case 5:
                                if (this.animTick == 2) {
                                    this.useSkill(this.group);
                                }
                                break;
                            default:
                                if (this.animTick == 2) {
                                    this.useSkill(this.group);
                                }
                                break;
                        }
                        if (this.isAnimDone()) {
                            this.chooseAttack();
                        }
                        break;
                }
                // This table also turns patrolling soldiers (priority 0) toward the hero.
                if (this.priority == 11 || this.priority == 7 || this.priority == 14 || this.priority == 15 || this.priority == 12 || this.priority == 13 || this.priority == 0) {
                    this.updateFacing();
                    break;
                }
                break;
            case 8:
            case 9:
            case 10:
            case 37:
            case 38:
            case 39:
            case 40:
                updateAi();
                break;
            // Ranged soldiers keep their distance and line up vertically with the hero, then fire
            // a projectile instead of striking in melee.
            case 11:
            case 41:
                switch (this.priority) {
                    case 0:
                        if (this.returning) {
                            if (this.spareA <= 0) {
                                this.returning = false;
                            }
                            break;
                        }
                        if (this.spareA <= 0) {
                            this.chooseAction();
                        }
                        this.spawnEffects(attackRange, 10);
                        if (this.canHit(Sprite.hero)) {
                            // The target x is its own x, so the soldier only moves vertically to
                            // the hero's row before hovering.
                            int targetX = this.posX;
                            if (Sprite.hero.posX - this.posX < 0) {
                                this.mirrorMask = Integer.MIN_VALUE;
                            } else {
                                this.mirrorMask = 0;
                            }
                            this.spareA = this.steerTowards(targetX, Sprite.hero.posY);
                            this.priority = 7;
                            break;
                        }
                        break;
                    case 1:
                        if (this.spareA <= 0) {
                            this.engaged = false;
                            this.chooseAttack();
                        } else if (this.engaged) {
                            if (this.canHitSprite((Sprite) Sprite.hero)) {
                                this.engaged = false;
                                if (Sprite.hero.dead && Sprite.hero.action < 10) {
                                    break;
                                }
                                this.attack(Sprite.hero);
                            }
                        }
                        break;
                    case 2:
                        // The one-frame chasing hold leads into the shooting animation. The
                        // projectile appears on animation tick 3, once per engagement.
                        if (this.chasing && this.spareA <= 0) {
                            this.startStrike();
                            this.engaged = true;
                            this.chasing = false;
                            break;
                        }
                        // When not shooting, the countdown running out returns the soldier to
                        // hovering.
                        if (!this.engaged || this.animTick != 3) {
                            if (this.spareA <= 0) {
                                this.priority = 7;
                            }
                            break;
                        }
                        this.spawnProjectile();
                        this.engaged = false;
                        break;
                    case 4:
                        if (this.spareA <= 0) {
                            this.speedX = Sprite.hero.mirrorMask != 0 ? -walkSpeed : walkSpeed;
                            this.speedY = -jumpSpeed;
                            this.accelY = knockSpeed;
                            this.accelX = this.speedX > 0 ? -recoilFriction : recoilFriction;
                            this.leap();
                        }
                        break;
                    case 6:
                        if (this.spareA <= 0) {
                            this.priority = 7;
                            this.speedY = 0;
                            this.speedX = 0;
                        }
                        break;
                    case 7:
                        if (this.spareA <= 0) {
                            int dist;
                            // Ranged hover works within 98 pixels (100352). If randomInt(7) yields
                            // 0 to 6, it repositions or shoots 5 times in 7 and faces the hero
                            // otherwise. Beyond that range it heads home.
                            if ((dist = Math.abs(Sprite.hero.posX - this.posX)) <= 100352) {
                                int roll;
                                switch (roll = Screen.randomInt(7)) {
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                        if (this.canHit(Sprite.hero)) {
                                            // Rows are compared using ground lines. Within 20
                                            // pixels (20480) of the hero's row it shoots if spareB
                                            // has run out, or faces the hero while waiting.
                                            if (this.lastPosY - Sprite.hero.lastPosY > -20480 && this.lastPosY - Sprite.hero.lastPosY < 20480) {
                                                if (this.spareB <= 0) {
                                                    this.mirrorMask = Sprite.hero.posX - this.posX < 0 ? Integer.MIN_VALUE : 0;
                                                    this.setState(0, this.direction, this.mirrorMask);
                                                    this.spareA = 1;
                                                    this.chasing = true;
                                                    this.priority = 2;
                                                } else {
                                                    this.faceTarget();
                                                }
                                                break;
                                            }
                                            // Otherwise it keeps a horizontal gap of 10 to 78
                                            // pixels. A hero 100 pixels to the left gives a target
                                            // 22 pixels further left. A gap inside the band leaves
                                            // x alone and only changes rows.
                                            int targetX = this.posX;
                                            int dx;
                                            if ((dx = Sprite.hero.posX - this.posX) < 0) {
                                                if (-dx > 79872) {
                                                    targetX = this.posX - (-dx - 79872);
                                                    this.mirrorMask = Integer.MIN_VALUE;
                                                } else if (-dx < 10240) {
                                                    targetX = this.posX + 20480 + (Screen.randomInt(10) << 10);
                                                    this.mirrorMask = 0;
                                                }
                                            } else if (dx > 79872) {
                                                targetX = this.posX + dx - 79872;
                                                this.mirrorMask = 0;
                                            } else if (dx < 10240) {
                                                targetX = this.posX - 20480 - (Screen.randomInt(10) << 10);
                                                this.mirrorMask = Integer.MIN_VALUE;
                                            }
                                            this.spareA = this.steerTowards(targetX, Sprite.hero.posY);
                                            this.priority = 7;
                                        } else {
                                            // Losing sight of the hero drops it back to patrol.
                                            this.priority = 0;
                                        }
                                        break;
                                    case 0:
                                    case 1:
                                        this.faceTarget();
                                        break;
                                }
                            } else {
                                this.spareA = this.steerTowards(this.homeX, this.homeY);
                                this.returning = true;
                                this.priority = 0;
                            }
                        }
                        break;
                    case 10:
                        if (this.spareA <= 0) {
                            this.speedY = 0;
                            this.speedX = 0;
                            if (this.health <= 0) {
                                Sprite.hero.gainExp(this);
                                if (!this.isBeyondStage()) {
                                    this.fireEffect();
                                }
                                this.stopSequence();
                                // The break, unlike the return in the other tables, still reaches
                                // the hit check below, which the zero health then skips.
                                break;
                            }
                            this.priority = 7;
                        }
                        break;
                }
                break;
            default:
                updateAi();
                break;
        }

        // Hits are checked only on a live soldier that is not down or lying, and not in the
        // counter window (priority 1) or skill counter (16). Airborne soldiers (priority 9) can
        // still be hit, which makes juggles possible.
        if (this.health > 0 && this.priority != 10 && this.action != 12 && this.priority != 1 && this.priority != 16) {
            int effIdx;
            int animId;
            switch (Sprite.hero.action) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    // Hero actions 3 to 8 are the attacks that can connect. The hero's own hitbox
                    // test decides contact.
                    if (Sprite.hero.canHitSprite((Sprite) this)) {
                        // The hit effect variant: 0 for hero action 3, 2 for action 7, 1 for the
                        // rest, combined with the hero's facing bits.
                        if (Sprite.hero.action == 3) {
                            animId = 0;
                        } else {
                            animId = Sprite.hero.action == 7 ? 2 : 1;
                        }
                        this.spawnChild(Sprite.hero.mirrorMask | animId, 18, this);
                        Sprite.hero.attack(this);
                        effIdx = -1;
                        // With either perk, effIdx rolls 0 to 19, so each proc below fires on a
                        // 1-in-20 roll. Without perks it stays -1 and neither proc can fire.
                        if (Sprite.hero.hasMultiHit || Sprite.hero.hasSpeedBoost) {
                            effIdx = Screen.randomInt(20);
                        }
                        // The multi-hit proc launches the soldier directly through onHurt instead
                        // of through the per-action reactions.
                        if (Sprite.hero.hasMultiHit && effIdx == 0) {
                            this.onHurt();
                            this.spawnEffect(3 | this.mirrorMask, 21, this, 24);
                        } else if (Sprite.hero.hasSpeedBoost && effIdx == 0 && this.action != 11 && !this.visible) {
                            this.setState(11, this.direction, this.mirrorMask);
                            this.speedY = 0;
                            this.speedX = 0;
                            this.accelX = 0;
                            this.accelY = 0;
                            this.visible = false;
                            this.priority = 4;
                            this.spawnEffect(0 | this.mirrorMask, 21, this, 23);
                        } else if (Sprite.hero.airborne) {
                            this.speedX = Sprite.hero.mirrorMask != 0 ? walkSpeed : -walkSpeed;
                            this.speedY = -jumpSpeed;
                            this.accelY = knockSpeed;
                            this.accelX = this.speedX > 0 ? -recoilFriction : recoilFriction;
                            this.leap();
                        } else {
                            switch (Sprite.hero.action) {
                                case 3:
                                    if (this.health > 0) {
                                        // A soldier already airborne or frozen is knocked up
                                        // again. A grounded one slides away from the hero at
                                        // dashSpeedX and then staggers in leap.
                                        if (this.visible || this.action == 11) {
                                            this.jumping = false;
                                            this.speedX = Sprite.hero.mirrorMask != 0 ? -walkSpeed : walkSpeed;
                                            this.speedY = -jumpSpeed;
                                            this.accelY = knockSpeed;
                                            this.accelX = this.speedX > 0 ? -recoilFriction : recoilFriction;
                                        } else {
                                            this.speedX = Sprite.hero.posX - this.posX > 0 ? -dashSpeedX : dashSpeedX;
                                            this.accelX = Sprite.hero.posX - this.posX > 0 ? dashFriction : -dashFriction;
                                            this.speedY = 0;
                                        }
                                    } else {
                                        this.speedX = Sprite.hero.mirrorMask != 0 ? -walkSpeed : walkSpeed;
                                        this.speedY = -jumpSpeed;
                                        this.accelY = knockSpeed;
                                        this.accelX = this.speedX > 0 ? -recoilFriction : recoilFriction;
                                    }
                                    this.leap();
                                    break;
                                case 4:
                                    if (this.health > 0) {
                                        if (this.visible) {
                                            this.speedX = Sprite.hero.mirrorMask != 0 ? -walkSpeed : walkSpeed;
                                            this.speedY = -jumpSpeed;
                                            this.accelY = knockSpeed;
                                            this.accelX = this.speedX > 0 ? -recoilFriction : recoilFriction;
                                        } else {
                                            // The push for hero action 4 is chosen from the
                                            // soldier's side of the hero, not from the hero's
                                            // facing.
                                            this.speedX = this.posX > Sprite.hero.posX ? chaseSpeedX : -chaseSpeedX;
                                            this.accelX = this.speedX > 0 ? -chaseFriction : chaseFriction;
                                        }
                                    } else {
                                        this.speedX = Sprite.hero.mirrorMask != 0 ? -walkSpeed : walkSpeed;
                                        this.speedY = -jumpSpeed;
                                        this.accelY = knockSpeed;
                                        this.accelX = this.speedX > 0 ? -recoilFriction : recoilFriction;
                                    }
                                    this.leap();
                                    break;
                                case 5:
                                    // Hero action 5 replays a jumpTable arc from the frozen ground
                                    // line. The hero's finisher flag selects the taller 9-frame
                                    // row, which peaks 74 pixels up. active grants the bounce
                                    // after landing.
                                    this.jumping = true;
                                    this.jumpStep = 0;
                                    this.visible = true;
                                    this.priority = 9;
                                    this.speedY = 0;
                                    this.speedX = 0;
                                    this.accelX = 0;
                                    if (Sprite.hero.finisher) {
                                        this.jumpTableIndex = 1;
                                    } else {
                                        this.jumpTableIndex = 0;
                                    }
                                    this.setState(10, this.direction, this.mirrorMask);
                                    this.active = true;
                                    break;
                                case 6:
                                    this.jumping = false;
                                    // Hero action 6 shoves the soldier at 30 pixels per frame and
                                    // lifts it 8 pixels above the ground line. In leap, hero
                                    // action 6 forces the launch branch.
                                    this.speedX = Sprite.hero.mirrorMask != 0 ? -30720 : 30720;
                                    this.posY = this.lastPosY - 8192;
                                    this.accelY = 0;
                                    this.speedY = 0;
                                    this.leap();
                                    break;
                                case 7:
                                    this.speedX = Sprite.hero.mirrorMask != 0 ? -walkSpeed : walkSpeed;
                                    this.speedY = -jumpSpeed;
                                    this.accelY = knockSpeed;
                                    this.accelX = this.speedX > 0 ? -recoilFriction : recoilFriction;
                                    this.leap();
                                    break;
                                case 8:
                                    this.speedX = Sprite.hero.mirrorMask != 0 ? -walkSpeed : walkSpeed;
                                    this.speedY = -jumpSpeed;
                                    this.accelY = knockSpeed;
                                    this.accelX = this.speedX > 0 ? -recoilFriction : recoilFriction;
                                    this.leap();
                                    break;
                            }
                        }
                        // Records the soldier that was just hit as Scene.boss. loaded is set by
                        // both loaders.
                        if (this.loaded) {
                            Scene.boss = this;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Shared move-beside-the-hero step: 25 pixels on the soldier's side with a random vertical
     * spread, ending in the arrival state 11.
     */
    private void approachTarget() {
        int targetX = 0;
        if (Sprite.hero.posX < this.posX) {
            targetX = Sprite.hero.posX + 25600;
        } else {
            targetX = Sprite.hero.posX - 25600;
        }
        this.spareA = this.steerTowards(targetX, Sprite.hero.posY + (Screen.randomSignedInt(10) << 10));
        this.priority = 11;
    }

    /**
     * Forces a launch no matter what: knockback in the hero's facing direction, airborne (priority
     * 9), with one bounce allowed.
     */
    public final void onHurt() {
        this.speedX = Sprite.hero.mirrorMask != 0 ? -walkSpeed : walkSpeed;
        this.speedY = -jumpSpeed;
        this.accelY = knockSpeed;
        this.accelX = this.speedX > 0 ? -recoilFriction : recoilFriction;
        this.visible = true;
        this.maxSpeed = this.posX;
        this.setState(10, this.direction, this.mirrorMask);
        this.priority = 9;
        this.active = true;
    }

    /**
     * Like onHurt but straight up, with no horizontal motion.
     */
    public final void dropBack() {
        this.accelX = 0;
        this.speedX = 0;
        this.speedY = -jumpSpeed;
        this.accelY = knockSpeed;
        this.visible = true;
        this.maxSpeed = this.posX;
        this.setState(10, this.direction, this.mirrorMask);
        this.priority = 9;
        this.active = true;
    }

    /**
     * Picks strike animation 3 or 4 at random, faces the hero, and stands still. The countdown is
     * the length of frame set 5 or 6, which is the window in which priorities 1 and 2 may land the
     * hit. The hero at exactly the same x counts as being to the left.
     */
    private void startStrike() {
        int roll;
        if ((roll = Screen.randomInt(2)) == 0) {
            this.setState(3, Sprite.hero.posX - this.posX > 0 ? 0 : Integer.MIN_VALUE, Sprite.hero.posX - this.posX > 0 ? 0 : Integer.MIN_VALUE);
            this.spareA = this.scene.getFrameLength(5);
        } else {
            this.setState(4, Sprite.hero.posX - this.posX > 0 ? 0 : Integer.MIN_VALUE, Sprite.hero.posX - this.posX > 0 ? 0 : Integer.MIN_VALUE);
            this.spareA = this.scene.getFrameLength(6);
        }
        this.speedX = 0;
        this.speedY = 0;
    }

    // Each stat is a base column plus an increment column scaled by (tag - 1).
    private void loadParams(int rowIndex, int tag) {
        // Reads the text row for rowIndex from /res/param.bin. Fields 0 to 8 are base values,
        // per-level increments and the move speed.
        String params = ResourceReader.loadString("/res/param.bin", rowIndex);
        this.level = tag;
        // At level 1 every stat equals its base field. For example, base 100 with increment 20 at
        // level 3 gives 140 health.
        this.health = ResourceReader.parseIntField(params, 1) * (tag - 1) + ResourceReader.parseIntField(params, 0);
        this.maxHealth = this.health;
        this.attack = ResourceReader.parseIntField(params, 3) * (tag - 1) + ResourceReader.parseIntField(params, 2);
        // Defense grows only every second level because of integer division: levels 2 and 3 add
        // nothing, and level 4 adds one increment.
        this.defense = ResourceReader.parseIntField(params, 5) * ((tag - 1) / 2) + ResourceReader.parseIntField(params, 4);
        this.power = ResourceReader.parseIntField(params, 7) * (tag - 1) + ResourceReader.parseIntField(params, 6);
        // A zero result is raised to 1, so power is at least 1 whenever the computed value is not
        // negative.
        if (this.power == 0) {
            this.power = 1;
        }
        // The move speed field is in whole pixels per frame and is converted to fixed point for
        // patrol moves.
        this.extraFlags = ResourceReader.parseIntField(params, 8) << 10;
    }

    /// Vertical offsets in pixels for the launch arc; row 1 is used when the hero's finisher flag is set.
    private static int[][] jumpTable;

    /// Gravity applied while knocked into the air.
    public static int knockSpeed;

    /// Horizontal push speed when hit by the hero's action 4.
    public static int chaseSpeedX;

    /// Deceleration for that push.
    public static int chaseFriction;

    /// Horizontal push speed when hit by the hero's action 3.
    public static int dashSpeedX;

    /// Deceleration for that push.
    public static int dashFriction;

    /// Upward knockback velocity after hit.
    public static int jumpSpeed;

    /// Horizontal knockback speed after a hit.
    public static int walkSpeed;

    /// Horizontal deceleration during knockback.
    public static int recoilFriction;

    public static boolean paused;

    static {
        // Row 0 covers 7 frames and row 1 covers 9. Both end at +1 so that the landing in
        // updatePhysics triggers.
        jumpTable = new int[][] {
            { -42, -57, -60, -49, -26, -11, 1 },
            { -42, -60, -74, -66, -55, -36, -16, -4, 1 }
        };
        // At the defaults both push speeds are 8 pixels per frame with zero friction, so leap
        // times those staggers from the hero's animation lengths.
        dashSpeedX = 8192;
        dashFriction = 0;
        chaseSpeedX = 8192;
        chaseFriction = 0;
        // Defaults: 2 pixels per frame sideways, 6 up (6 << 10), and 1 pixel per frame squared of
        // knock gravity. recoilFriction 0 keeps accelX at zero, so standard knockbacks never use
        // stopX.
        walkSpeed = 2048;
        jumpSpeed = 6 << 10;
        knockSpeed = 1 << 10;
        recoilFriction = 0;
    }
}
