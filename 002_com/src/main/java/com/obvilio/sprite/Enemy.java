/*
 * Drives one enemy fighter. It takes its stats and starting spot either from level bytes or from
 * sprite bytes. Each frame, onSpawn counts down the timers in tileX and tileY and runs an AI state
 * machine chosen by type group, then reacts to the player's attack and, for melee types, runs a
 * button-combo prompt. update integrates velocity and acceleration in fixed point with 10
 * fractional bits, resolves walls and floors, follows leap curves and handles landing. Every
 * method but the constructor returns early unless its expected token equals the matching entry of
 * GameStarter.tokens.
 */
package com.obvilio.sprite;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.Animation;
import com.obvilio.util.Render;
import com.obvilio.util.ResourceReader;

import unnamed.GameStarter;

/**
 * Inherited fields take AI roles here. hitPoints holds the AI state number, while hp holds health.
 * tileX is the frame countdown until the next decision, and tileY is a second countdown that gates
 * the type move. onSpawn decrements both every frame.
 */
public final class Enemy extends Role {
    /**
     * One flag per entry of HP_THRESHOLDS, set the first time hp drops below that fraction of
     * maxHp, so each threshold starts at most one combo prompt. readSpriteData clears the flags
     * for melee types.
     */
    private boolean[] thresholdReached;
    /**
     * Health thresholds in tenths of maxHp: 6, 3 and 1 mean 60%, 30% and 10%. With maxHp 200, the
     * first prompt fires once hp falls below 200 * 6 / 10 = 120.
     */
    private static final int[] HP_THRESHOLDS;
    /**
     * The three keys the player must match during a combo prompt, each rolled as
     * Render.randomBelow(3) + 1 so none is the empty value 0. draw passes each key to the prompt
     * sprite, and matchesSlots compares them with the player's entries.
     */
    private int[] comboKeys;
    /**
     * Frames since the current combo prompt began. It is reset when a threshold is crossed, ends
     * the display phase after 24 and grades the player's finish in steps of 8 after that.
     */
    private int comboTimer;
    /**
     * Cached animation 28, used by draw for the combo prompt icons.
     */
    Animation sprite;
    /**
     * Read from byte 11 of the sprite data. After a knockdown it decides the follow-up: 0
     * re-engages at once, 1 may first play the type move, and any other value leaves the enemy
     * with no further action in that state.
     */
    private int kind;
    /**
     * Reset to 0 by readSpriteData. In runState, a kind other than 1 with cooldown2 at or below
     * zero always moves near the player after a stun instead of re-engaging.
     */
    public int cooldown2;
    /**
     * Set by both setup methods. While it is true, a connecting hit from the player makes this
     * enemy the one shown in Scene.heroPanel.
     */
    private boolean active2;
    /**
     * Fixed-point leash distance from homeX and homeY, passed to spawnBurst. 40960, 61440 and
     * 122880 are 40, 60 and 120 whole units.
     */
    private int attackRange;
    /**
     * Set when the enemy has just turned to face the player with a one-frame countdown. The next
     * state-2 tick then starts engage, or for types 11 and 41 a charged strike directly.
     */
    private boolean engaged;
    /**
     * True from chargeStrike until the strike lands or its countdown runs out, and cleared on
     * landing, so one charged strike hits the player at most once.
     */
    private boolean pendingStrike;
    /**
     * Anchor point for the leash test in spawnBurst and the place pursue and state 7 walk back to
     * when the player is too far away.
     */
    private int homeX;
    private int homeY;
    /**
     * Changed only by isSolidTile: it falls by 2 per call toward a lower value, jumps straight up
     * to a higher one, and is zeroed by a value of 0.
     */
    public int momentum;
    /**
     * True for types not listed in the setup switches. It widens isInRange to 176 units and gives
     * random waits the longer range.
     */
    private boolean fallbackKind;
    /**
     * X position recorded by launchLeap when a sideways deceleration is set. update clears accX
     * and stopX once posX gets back to it in the direction accX points.
     */
    private int stopX;
    /**
     * Vertical offsets in whole units, applied to lastY one per frame while leaping. Each curve
     * ends at 1, which puts posY past lastY, so update's landing test fires on the last step. The
     * second, longer curve follows a heavy combo.
     */
    private static int[][] jumpCurves;
    /**
     * leaping walks stepIndex through the curve picked by curveIndex, and update clears it after
     * the last entry.
     */
    private boolean leaping;
    private int stepIndex;
    private int curveIndex;
    /**
     * Knockback tuning, all fixed point. fastSpeed, turnSpeed, walkSpeed, and gravity as the
     * upward launch speed, set velocities. fastAccel, turnAccel, friction, and jumpSpeed as the
     * opposing pull, set accelerations. The static block gives their starting values.
     */
    public static int fastSpeed;
    public static int fastAccel;
    public static int turnSpeed;
    public static int turnAccel;
    public static int walkSpeed;
    public static int gravity;
    public static int jumpSpeed;
    public static int friction;

    /**
     * True while walking back home. The idle state does nothing else until the tileX countdown
     * reaches zero, then clears the flag.
     */
    private boolean waiting;

    /**
     * Starts with no thresholds crossed and an empty combo, and sets direction to 10 before either
     * setup method runs.
     */
    public Enemy(final int id, final Animation animation) {
        super(id, animation);
        this.thresholdReached = new boolean[] { false, false, false };
        this.comboKeys = new int[] { 0, 0, 0 };
        this.sprite = Animation.getCached(28);
        this.direction = 10;
    }

    /**
     * Places the index-th member of a group described by a level record. Bytes 24, 25 and 26 give
     * level, base X and base Y (base X and Y in 8-unit steps, hence << 3), and byte 28 the
     * placement mode. It returns false only when the token check fails.
     */
    public final boolean setupAt(final byte[] array, final int index) {
        if (Enemy.expectedTokenD != GameStarter.tokens[17]) {
            return false;
        }
        final int level = ResourceReader.bytesToInt(array, 24, 1);
        final int baseX = ResourceReader.bytesToInt(array, 25, 1) << 3;
        final int baseY = ResourceReader.bytesToInt(array, 26, 1) << 3;
        final int placement = ResourceReader.bytesToInt(array, 28, 1);
        int paramIndex = 0;
        // Type selects the param.bin row and the leash distance. readSpriteData has the same
        // table, so a new type must go into both. Types 9, 10, 37, 39 and 40 also get targetIndex
        // -1, which makes wander pauses use the longer range.
        switch (this.type) {
            case 3:
            case 4: {
                paramIndex = 11;
                this.attackRange = 61440;
                break;
            }
            case 5:
            case 16: {
                paramIndex = 5;
                this.attackRange = 40960;
                break;
            }
            case 6: {
                paramIndex = 8;
                this.attackRange = 122880;
                break;
            }
            case 7: {
                paramIndex = 10;
                this.attackRange = 122880;
                break;
            }
            case 8: {
                paramIndex = 6;
                this.attackRange = 122880;
                break;
            }
            case 9:
            case 37:
            case 39: {
                paramIndex = 1;
                this.targetIndex = -1;
                this.attackRange = 61440;
                break;
            }
            case 10:
            case 40: {
                paramIndex = 2;
                this.attackRange = 61440;
                this.targetIndex = -1;
                break;
            }
            case 11: {
                paramIndex = 3;
                this.attackRange = 40960;
                break;
            }
            case 35: {
                paramIndex = 7;
                this.attackRange = 122880;
                break;
            }
            case 36: {
                paramIndex = 9;
                this.attackRange = 122880;
                break;
            }
            case 41: {
                paramIndex = 4;
                this.attackRange = 40960;
                break;
            }
            default: {
                this.fallbackKind = true;
                this.attackRange = 122880;
                paramIndex = 1;
                break;
            }
        }
        this.active2 = true;
        // Stats can only be loaded after the type switch has chosen the row. Here the level byte
        // scales them.
        this.loadParams(paramIndex, level);
        // Placement mode sets the formation and the first walk. Mode 0 staggers members 20 units
        // apart in X and 5 in Y, mode 1 lines them toward smaller X 10 apart, and modes 2 and 3
        // line them the other way starting 10 past baseX. For index 2 in mode 0 with baseX 100,
        // posX is (100 + 40) << 10.
        switch (placement) {
            case 0: {
                this.posX = (baseX + index * 20 << 10);
                this.posY = (baseY + index * 5 << 10);
                // The enemy walks left to 20 pixels before baseX. isBlockedAt returns the countdown
                // that is stored in tileX.
                this.tileX = this.isBlockedAt(baseX - 20 << 10, this.posY);
                // homeX takes the player's posX, which is in the same units as posX.
                this.homeX = Sprite.player.posX;
                this.homeY = this.posY;
                break;
            }
            case 1: {
                this.posX = (baseX - index * 10 << 10);
                this.posY = baseY << 10;
                // Mode 1 walks first to a point 20 units past its own X; 20480 is 20 << 10.
                this.tileX = this.isBlockedAt(this.posX + 20480, this.posY);
                // Because homeX copies the player's X at setup time, the leash centres on where
                // the player stood then, not on the spawn point.
                this.homeX = Sprite.player.posX;
                this.homeY = this.posY;
                break;
            }
            case 2: {
                this.posX = (baseX + 10 + index * 10 << 10);
                this.posY = baseY << 10;
                // Modes 2 and 3 start idle facing opposite ways and walk 40 units along Y, in
                // opposite directions. That end point becomes home, so the leash is measured from
                // there.
                this.setState(0, 2, Integer.MIN_VALUE);
                this.tileX = this.isBlockedAt(this.posX, this.posY + 40960);
                this.homeX = this.posX;
                this.homeY = this.posY + 40960;
                break;
            }
            case 3: {
                this.posX = (baseX + 10 + index * 10 << 10);
                this.posY = baseY << 10;
                this.setState(0, 1, 0);
                this.tileX = this.isBlockedAt(this.posX, this.posY - 40960);
                this.homeX = this.posX;
                this.homeY = this.posY - 40960;
                break;
            }
        }
        // Only after the position and stats are set is the enemy marked active.
        this.active = true;
        return true;
    }

    /**
     * Second setup path, from a sprite record that Role reads first. Home and lastY start at the
     * read position, byte 11 gives kind, byte 10 targetIndex and byte 7 the level. It returns
     * false only on a failed token check.
     */
    public final boolean readSpriteData(final byte[] array) {
        if (Enemy.expectedTokenC != GameStarter.tokens[16]) {
            return false;
        }
        super.readSpriteData(array);
        this.homeX = this.posX;
        this.homeY = this.posY;
        this.lastY = this.posY;
        // cooldown2 starts at zero, so a kind other than 1 never re-engages straight out of a stun
        // until something raises it.
        this.cooldown2 = 0;
        this.kind = array[11];
        // The record's targetIndex survives only for types the switch does not reset to -1. States
        // 3 and 16 play it as an animation.
        this.targetIndex = array[10];
        int paramIndex = 0;
        switch (this.type) {
            case 3:
            case 4: {
                paramIndex = 11;
                this.attackRange = 61440;
                break;
            }
            case 5:
            case 16: {
                paramIndex = 5;
                this.attackRange = 40960;
                break;
            }
            case 6: {
                paramIndex = 8;
                this.attackRange = 122880;
                break;
            }
            case 7: {
                paramIndex = 10;
                this.attackRange = 122880;
                break;
            }
            case 8: {
                paramIndex = 6;
                this.attackRange = 122880;
                break;
            }
            case 9:
            case 37:
            case 39: {
                paramIndex = 1;
                this.targetIndex = -1;
                this.attackRange = 61440;
                break;
            }
            case 10:
            case 40: {
                paramIndex = 2;
                this.attackRange = 61440;
                this.targetIndex = -1;
                break;
            }
            case 11: {
                paramIndex = 3;
                this.attackRange = 40960;
                break;
            }
            case 35: {
                paramIndex = 7;
                this.attackRange = 122880;
                break;
            }
            case 36: {
                paramIndex = 9;
                this.attackRange = 122880;
                break;
            }
            case 41: {
                paramIndex = 4;
                this.attackRange = 40960;
                break;
            }
            default: {
                this.fallbackKind = true;
                this.attackRange = 122880;
                paramIndex = 1;
                break;
            }
        }
        this.active2 = true;
        this.loadParams(paramIndex, array[7]);
        // Melee types restart with all three combo thresholds open. Both branches return true.
        if (this.isMeleeType()) {
            for (int i = 0; i < 3; ++i) {
                this.thresholdReached[i] = false;
            }
            return true;
        }
        return true;
    }

    /**
     * Draws the role, then for melee types the combo prompt at fixed screen spots. The display
     * phase shows one icon at (89, 80). During input, each empty player slot i shows this enemy's
     * key at x = 44 + 30i, so slots 0 to 2 sit at 44, 74 and 104. GameScreen.frameCounter % 5 is
     * passed as the cycling argument.
     */
    public final void draw(final Graphics graphics, final int offsetX, final int offsetY) {
        if (Enemy.expectedTokenD != GameStarter.tokens[17]) {
            return;
        }
        super.draw(graphics, offsetX, offsetY);
        if (this.isMeleeType()) {
            if (Sprite.player.spareFlag) {
                this.sprite.draw(graphics, 89, 80, 0, GameScreen.frameCounter % 5, 0);
                return;
            }
            // Icons appear only while every key entered so far matches. One wrong key hides all of
            // them.
            if (Sprite.player.comboInput && this.matchesSlots()) {
                for (int i = 0; i < 3; ++i) {
                    if (Sprite.player.comboKeys[i] == 0) {
                        this.sprite.draw(graphics, 44 + i * 30, 80, this.comboKeys[i], GameScreen.frameCounter % 5, 0);
                    }
                }
            }
        }
    }

    /**
     * Moves momentum toward value: above value it drops by 2 per call, otherwise it takes value,
     * and a value of 0 zeroes it. From momentum 10 with value 4, calls give 8, 6, 4 and then stay
     * at 4.
     */
    public final void isSolidTile(final int value) {
        if (Enemy.expectedTokenD != GameStarter.tokens[17]) {
            return;
        }
        if (this.momentum > value) {
            this.momentum -= 2;
        }
        else {
            this.momentum = value;
        }
        if (value == 0) {
            this.momentum = 0;
        }
    }

    /**
     * True when the fighter's body box overlaps a square around this enemy's whole-unit position,
     * with half-size 78 units normally or 176 for fallbackKind. A null fighter, a zero-size hit
     * box on either side, or a fighter in state 10 or above counts as out of range.
     */
    private boolean isInRange(final Fighter fighter) {
        if (Enemy.expectedTokenA != GameStarter.tokens[14]) {
            return false;
        }
        if (fighter == null) {
            return false;
        }
        if (this.hitLeft == this.hitRight || this.hitTop == this.hitBottom) {
            return false;
        }
        if (fighter.hitLeft == fighter.hitRight || fighter.hitTop == fighter.hitBottom) {
            return false;
        }
        if (fighter.state < 10) {
            if (fighter.type == 0 && fighter.state == 14) {
                return false;
            }
            final int reach = this.fallbackKind ? 176 : 78;
            return fighter.overlapsBodyBox((this.posX >> 10) - reach, (this.posY >> 10) - reach, (this.posX >> 10) + reach, (this.posY >> 10) + reach);
        }
        else {
            return false;
        }
    }

    /**
     * Per-frame physics. It advances the animation, adds accX to velX, and adds accY to velY only
     * while lockedFacing is set, as during a knockback arc. Collision tests read moveX and moveY
     * before these are added to the position, and the leap curve then overrides posY, so the order
     * of these steps matters.
     */
    public final void update() {
        if (Enemy.expectedTokenD != GameStarter.tokens[17]) {
            return;
        }
        this.advanceFrame();
        this.velX += this.accX;
        if (this.lockedFacing) {
            this.velY += this.accY;
        }
        this.moveX = this.velX;
        this.moveY = this.velY;
        // dying and hitWall form a two-frame sequence. A hitWall frame spawns a type-18 actor and
        // sets dying. The next frame stops the enemy, gives it accY 9216 (9 units) and a 3-frame
        // countdown.
        if (this.dying) {
            this.dying = false;
            this.velX = 0;
            this.accX = 0;
            this.velY = 0;
            this.accY = 9216;
            this.tileX = 3;
        }
        else if (this.hitWall) {
            this.hitWall = false;
            this.dying = true;
            final int facingBit = this.facingBits;
            final Spawner spawner;
            // spawnActor may return null, and then nothing is placed. Otherwise the actor sits 5
            // units to the side given by facingBits (-5 when the bits are 0) and 1 unit further in
            // Y.
            if ((spawner = (Spawner)this.spriteManager.spawnActor(18, -1)) != null) {
                spawner.placeAt(0 | facingBit, (this.posX >> 10) + ((facingBit == 0) ? -5 : 5), (this.posY >> 10) + 1);
                spawner.active = true;
                spawner.mode = 1;
            }
        }
        // State 14 skips all collision. States 9, 10 and 12 only stop at surfaces. Other grounded
        // states also pick a new move when they touch one: each surface passes its own excluded
        // and preferred move to chooseAction, and the preferred move is taken 4 times in 10.
        if (this.state != 14) {
            if (!this.lockedFacing) {
                if (this.state == 9 || this.state == 10 || this.state == 12) {
                    if (!this.climbLeftWall()) {
                        this.climbRightWall();
                    }
                    if (!this.bumpHead()) {
                        this.settleOnPlatform();
                    }
                }
                else {
                    if (this.settleOnGround()) {
                        this.chooseAction(3, 1, 4, 2);
                    }
                    else if (this.bumpHead()) {
                        this.chooseAction(4, 2, 4, 1);
                    }
                    if (this.climbLeftWall()) {
                        this.chooseAction(1, 4, 4, 0);
                    }
                    else if (this.climbRightWall()) {
                        this.chooseAction(2, 3, 4, Integer.MIN_VALUE);
                    }
                }
            }
            else if (this.moveX < 0) {
                this.collideLeftWall();
            }
            else if (this.moveX > 0) {
                this.collideRightWall();
            }
        }
        this.posX += this.moveX;
        this.posY += this.moveY;
        // During a curve leap, posY is rebuilt from lastY plus the curve entry, discarding the Y
        // movement just added. lastY stays fixed because lockedFacing is set together with
        // leaping.
        if (this.leaping) {
            this.posY = this.lastY + (Enemy.jumpCurves[this.curveIndex][this.stepIndex] << 10);
            ++this.stepIndex;
            if (this.stepIndex == Enemy.jumpCurves[this.curveIndex].length) {
                this.leaping = false;
            }
        }
        // lastY follows posY on the ground and freezes while lockedFacing. It therefore holds the
        // height that an arc must come back to.
        if (!this.lockedFacing) {
            this.lastY = this.posY;
        }
        // A sideways deceleration ends when posX returns to stopX from the side accX pushes
        // toward. Both are then cleared so the test stops running.
        if (this.accX != 0) {
            if (this.accX < 0) {
                if (this.posX <= this.stopX) {
                    this.accX = 0;
                    this.stopX = 0;
                }
            }
            else if (this.posX >= this.stopX) {
                this.accX = 0;
                this.stopX = 0;
            }
        }
        // AI state 9 ends when posY reaches or passes lastY. The enemy snaps to lastY, stops,
        // enters AI state 10 and takes knockdown pose 12, unless it is already in that pose with
        // health left. Types 6 and 7 also shake the scene.
        if (this.hitPoints == 9 && this.posY >= this.lastY) {
            this.posY = this.lastY;
            this.accY = 0;
            this.accX = 0;
            this.velY = 0;
            this.velX = 0;
            this.lockedFacing = false;
            this.hitPoints = 10;
            if (this.state != 12 || this.hp <= 0) {
                this.setState(12, this.direction, this.facingBits);
                if (this.type == 6 || this.type == 7) {
                    Scene.setShake(3, 2);
                }
            }
            // An arc launched with invincible set bounces once: a second, smaller arc with velY
            // -6144 and accY 2048 under AI state 9. The flag is cleared first, so the next landing
            // is final.
            if (this.invincible) {
                this.invincible = false;
                this.velY = -6144;
                this.accY = 2048;
                this.hitPoints = 9;
                this.lockedFacing = true;
                return;
            }
            // The knockdown lasts 10 frames with health left or 15 when defeated. After that, AI
            // state 10 either removes the enemy or sends it back to fighting.
            if (this.hp > 0) {
                this.tileX = 10;
            }
            else {
                this.tileX = 15;
            }
        }
    }

    // Turns back toward home once the enemy strays farther than range; the second argument is unused.
    private boolean spawnBurst(final int range, final int slack) {
        if (Enemy.expectedTokenD != GameStarter.tokens[17]) {
            return false;
        }
        // X is checked before Y, so an enemy outside on both axes first turns back along X.
        // preferChance 10 makes chooseAction always take the given move. With homeX at 100 units
        // and range 60, posX beyond 160 units triggers move 1, toward smaller X.
        if (this.posX > this.homeX + range) {
            this.chooseAction(-1, 1, 10, Integer.MIN_VALUE);
        }
        else if (this.posX < this.homeX - range) {
            this.chooseAction(-1, 2, 10, 0);
        }
        else if (this.posY > this.homeY + range) {
            this.chooseAction(-1, 3, 10, 1);
        }
        else {
            if (this.posY >= this.homeY - range) {
                return false;
            }
            this.chooseAction(-1, 4, 10, 2);
        }
        return true;
    }

    /**
     * Picks a wander move from a roll of Render.randomBelow(10). Rolls 0 and 9 stand still, 1 and
     * 2 walk along X at sideOffset, and 3-5 and 6-8 walk along Y, so each Y direction is three
     * times as likely as each X direction.
     */
    private void pickRandomAction() {
        if (Enemy.expectedTokenD != GameStarter.tokens[17]) {
            return;
        }
        final int randomBelow = Render.randomBelow(10);
        this.velX = 0;
        this.velY = 0;
        switch (randomBelow) {
            case 0: {
                if (this.state != 0) {
                    this.setState(0, this.direction, this.facingBits);
                    break;
                }
                break;
            }
            case 1: {
                this.setState(1, Integer.MIN_VALUE, Integer.MIN_VALUE);
                this.velX = -this.sideOffset;
                break;
            }
            case 2: {
                this.setState(1, 0, 0);
                this.velX = this.sideOffset;
                break;
            }
            case 3:
            case 4:
            case 5: {
                this.setState(1, 1, this.facingBits);
                this.velY = -this.sideOffset;
                break;
            }
            case 6:
            case 7:
            case 8: {
                this.setState(1, 2, this.facingBits);
                this.velY = this.sideOffset;
                break;
            }
            default: {
                if (this.state != 0) {
                    this.setState(0, this.direction, this.facingBits);
                    break;
                }
                break;
            }
        }
        // The pause before the next decision has base 2 plus randomBelow(4) for enemies with a
        // positive targetIndex that are not fallbackKind. Otherwise it has base 5 plus
        // randomBelow(8).
        if (this.targetIndex > 0 && !this.fallbackKind) {
            this.tileX = 2 + Render.randomBelow(4);
        }
        else {
            this.tileX = 5 + Render.randomBelow(8);
        }
    }

    // Picks the preferred move with chance preferChance/10, else a random one other than excluded.
    private void chooseAction(final int excluded, final int preferred, final int preferChance, final int idleDirection) {
        if (Enemy.expectedTokenD != GameStarter.tokens[17]) {
            return;
        }
        final int randomBelow = Render.randomBelow(10);
        int choice;
        if (randomBelow < preferChance) {
            choice = preferred;
        }
        else {
            // On a miss the roll is folded by % 5, and a result equal to excluded moves on to the
            // next choice, so excluded is never picked this way. With preferChance 4, roll 7
            // misses and gives 7 % 5 = 2; if excluded is 2, move 3 is used.
            choice = randomBelow % 5;
            if (choice == excluded) {
                choice = (choice + 1) % 5;
            }
        }
        this.velX = 0;
        this.velY = 0;
        switch (choice) {
            // Move 0 sets the idle pose facing idleDirection only if not already idle. Moves 1 to
            // 4 clear both velocities and then set one axis to plus or minus sideOffset.
            case 0: {
                if (this.state != 0) {
                    this.setState(0, idleDirection, this.facingBits);
                    break;
                }
                break;
            }
            case 1: {
                this.setState(1, Integer.MIN_VALUE, Integer.MIN_VALUE);
                this.velX = -this.sideOffset;
                break;
            }
            case 2: {
                this.setState(1, 0, 0);
                this.velX = this.sideOffset;
                break;
            }
            case 3: {
                this.setState(1, 1, this.facingBits);
                this.velY = -this.sideOffset;
                break;
            }
            case 4: {
                this.setState(1, 2, this.facingBits);
                this.velY = this.sideOffset;
                break;
            }
        }
        if (this.targetIndex > 0 && !this.fallbackKind) {
            this.tileX = 2 + Render.randomBelow(4);
        }
        else {
            this.tileX = 5 + Render.randomBelow(8);
        }
    }

    /**
     * Pushes the enemy in the direction the player faces with half the usual opposing pull and
     * cancels any curve leap. launchLeap then chooses between a ground stun and an airborne arc.
     */
    public final void onInterrupted() {
        if (Enemy.expectedTokenC != GameStarter.tokens[16]) {
            return;
        }
        this.leaping = false;
        this.velX = ((Sprite.player.facingBits != 0) ? (-Enemy.walkSpeed) : Enemy.walkSpeed);
        this.velY = -Enemy.gravity;
        this.accY = Enemy.jumpSpeed / 2;
        this.accX = ((this.velX > 0) ? (-Enemy.friction) : Enemy.friction);
        this.launchLeap();
    }

    /**
     * Decides how a knockback plays out. With no vertical motion (velY or accY zero), the player
     * not in state 6 and hp positive, the enemy is stunned on the ground in pose 9 with AI state
     * 6. Otherwise it is thrown into an arc: lockedFacing, pose 10, AI state 9, and invincible for
     * the single bounce handled by update.
     */
    private void launchLeap() {
        if (Enemy.expectedTokenD != GameStarter.tokens[17]) {
            return;
        }
        if ((this.velY == 0 || this.accY == 0) && Sprite.player.state != 6 && this.hp > 0) {
            if (this.hp > 0) {
                this.setState(9, this.direction, this.facingBits);
                this.hitPoints = 6;
            }
            // With no sideways deceleration, the stun countdown depends on which attack the player
            // used.
            if (this.accX == 0) {
                switch (Sprite.player.state) {
                    case 3: {
                        this.tileX = this.tileMap.getFramePartCount(7);
                        break;
                    }
                    case 4: {
                        this.tileX = this.tileMap.getFramePartCount(2);
                        break;
                    }
                    case 6: {
                        this.tileX = this.tileMap.getFramePartCount(2);
                        break;
                    }
                    case 5: {
                        this.tileX = this.tileMap.getFramePartCount(3);
                        break;
                    }
                    case 7: {
                        // The state-7 attack stuns three times the frame count of part 4. The
                        // other attacks use the count of a single part.
                        this.tileX = 3 * this.tileMap.getFramePartCount(4);
                        break;
                    }
                    case 8: {
                        this.tileX = this.tileMap.getFramePartCount(3);
                        break;
                    }
                    default: {
                        this.tileX = this.tileMap.getFramePartCount(3);
                        break;
                    }
                }
                return;
            }
            // With a sideways deceleration, the stun lasts as long as velX takes to run out and
            // reverse: 2 * velX / accX frames, made positive. For velX 8192 and accX -1024 that is
            // 16 frames.
            this.stopX = this.posX;
            this.tileX = 2 * this.velX / this.accX;
            if (this.tileX < 0) {
                this.tileX = -this.tileX;
            }
        }
        else {
            this.lockedFacing = true;
            // maxVelX records the X where the arc began.
            this.maxVelX = this.posX;
            this.setState(10, this.direction, this.facingBits);
            this.hitPoints = 9;
            this.invincible = true;
        }
    }

    /**
     * Pauses for 5 plus randomBelow(5) frames. It turns to face the player first only when it was
     * not already idle, so an idle enemy keeps its facing.
     */
    private void randomStep() {
        if (Enemy.expectedTokenB != GameStarter.tokens[15]) {
            return;
        }
        if (this.state != 0) {
            this.facingBits = ((Sprite.player.posX - this.posX < 0) ? Integer.MIN_VALUE : 0);
            this.setState(0, this.direction, this.facingBits);
        }
        this.tileX = 5 + Render.randomBelow(5);
    }

    /**
     * AI state 0. While walking home, nothing happens until the countdown ends. Otherwise the
     * enemy wanders when the countdown is out, turns back past the leash, and moves near the
     * player once isInRange sees the player.
     */
    private void idleTick() {
        if (Enemy.expectedTokenC != GameStarter.tokens[16]) {
            return;
        }
        if (this.waiting) {
            if (this.tileX <= 0) {
                this.waiting = false;
            }
            return;
        }
        if (this.tileX <= 0) {
            this.pickRandomAction();
        }
        this.spawnBurst(this.attackRange, 10);
        if (!this.isInRange(Sprite.player)) {
            return;
        }
        this.moveNear();
    }

    /**
     * State machine for types 5, 16, 37, 39 and every unlisted type. In state 7, spread sets the
     * odds: roll 0 pauses, roll 1 moves near and every other roll flanks. With spread 3 (types 37
     * and 39) the enemy flanks 1 time in 3, and with spread 4 it flanks 2 times in 4.
     */
    private void runState(final int spread) {
        if (Enemy.expectedTokenA != GameStarter.tokens[14]) {
            return;
        }
        switch (this.hitPoints) {
            case 0: {
                this.idleTick();
                break;
            }
            case 1: {
                // State 1 is the strike window. While the countdown runs, a pending strike lands
                // on the first frame the player is targetable, but does no damage if the player is
                // charging a special below state 10. When the window ends, the enemy decides
                // again.
                if (this.tileX > 0) {
                    if (this.pendingStrike && this.canTarget(Sprite.player)) {
                        this.pendingStrike = false;
                        if (!Sprite.player.chargingSpecial || Sprite.player.state >= 10) {
                            this.attack(Sprite.player);
                        }
                    }
                    break;
                }
                this.pendingStrike = false;
                this.attackOrRetreat();
                break;
            }
            case 2: {
                // engaged means the enemy has just turned to the player, so it acts as soon as the
                // one-frame countdown ends. A pending strike that never finds a target is dropped
                // when the countdown expires.
                if (this.engaged && this.tileX <= 0) {
                    this.engaged = false;
                    this.engage();
                    break;
                }
                if (this.pendingStrike) {
                    if (this.tileX > 0) {
                        if (this.canTarget(Sprite.player)) {
                            this.pendingStrike = false;
                            if (!Sprite.player.chargingSpecial || Sprite.player.state >= 10) {
                                this.attack(Sprite.player);
                            }
                        }
                        break;
                    }
                    this.pendingStrike = false;
                    break;
                }
                // With the countdown out and the player hittable, a charged strike, a 25-unit
                // flank and a pursuit each come 1 time in 3. A player out of reach is pursued.
                if (this.tileX <= 0) {
                    if (this.canHit(Sprite.player)) {
                        final int randomBelow;
                        if ((randomBelow = Render.randomBelow(3)) == 0) {
                            this.chargeStrike();
                            this.pendingStrike = true;
                        }
                        else if (randomBelow == 1) {
                            this.approachFlank(14, 15, 25600);
                        }
                        else if (randomBelow == 2) {
                            this.pursue();
                        }
                    }
                    else {
                        this.pursue();
                    }
                }
                break;
            }
            case 4: {
                // State 4, set by the accessoryType5 effect, ends with the same knockback launch
                // as an ordinary hit, pushed along the player's facing.
                if (this.tileX <= 0) {
                    this.velX = ((Sprite.player.facingBits != 0) ? (-Enemy.walkSpeed) : Enemy.walkSpeed);
                    this.velY = -Enemy.gravity;
                    this.accY = Enemy.jumpSpeed;
                    this.accX = ((this.velX > 0) ? (-Enemy.friction) : Enemy.friction);
                    this.launchLeap();
                }
                break;
            }
            case 6: {
                // State 6 follows a ground stun. The enemy stops and moves near the player, except
                // that a kind-1 enemy, or one with cooldown2 above zero, re-engages 1 time in 3
                // with AI state 1.
                if (this.tileX <= 0) {
                    this.velY = 0;
                    this.velX = 0;
                    final int randomBelow2 = Render.randomBelow(3);
                    if ((this.kind != 1 && this.cooldown2 <= 0) || randomBelow2 != 0) {
                        this.moveNear();
                    }
                    else {
                        this.hitPoints = 1;
                        this.engage();
                    }
                }
                break;
            }
            case 7: {
                if (this.tileX <= 0) {
                    final int abs;
                    // Within 55 units of X distance (56320) the enemy strikes if it can, or else
                    // rolls by spread. Farther away it walks home and waits in state 0.
                    if ((abs = Math.abs(Sprite.player.posX - this.posX)) <= 56320) {
                        if (this.canHit(Sprite.player)) {
                            this.chargeStrike();
                            this.pendingStrike = true;
                            this.hitPoints = 2;
                            break;
                        }
                        final int randomBelow4 = Render.randomBelow(spread);
                        switch (randomBelow4) {
                            case 0: {
                                this.randomStep();
                                break;
                            }
                            case 1: {
                                this.moveNear();
                                break;
                            }
                            default: {
                                this.approachFlank(14, 15, 35840);
                                break;
                            }
                        }
                        break;
                    }
                    this.tileX = this.moveToQuiet(this.homeX, this.homeY);
                    this.waiting = true;
                    this.hitPoints = 0;
                }
                break;
            }
            case 10: {
                if (this.tileX <= 0) {
                    this.velY = 0;
                    this.velX = 0;
                    // When the knockdown ends with no health left, the player gains experience, a
                    // trigger fires unless the enemy is flagged, and the enemy leaves its manager.
                    // The return also skips the facing step below.
                    if (this.hp <= 0) {
                        Sprite.player.gainExp(this);
                        if (!this.isFlagged()) {
                            this.activateTrigger();
                        }
                        this.removeFromManager();
                        return;
                    }
                    final int randomBelow3 = Render.randomBelow(3);
                    if ((this.kind != 1 && this.cooldown2 <= 0) || randomBelow3 != 0) {
                        this.moveNear();
                        break;
                    }
                    this.hitPoints = 1;
                    this.engage();
                }
                break;
            }
            case 11: {
                if (this.tileX <= 0) {
                    // State 11 has arrived near the player. Within 5 units in X it repositions
                    // again to avoid standing on the player. Otherwise it faces the player and
                    // sets a one-frame countdown, so state 2 engages on the next tick.
                    if (Sprite.player.posX - this.posX > -5120 && Sprite.player.posX - this.posX < 5120) {
                        this.moveNear();
                        break;
                    }
                    this.facingBits = ((Sprite.player.posX - this.posX < 0) ? Integer.MIN_VALUE : 0);
                    this.setState(0, this.direction, this.facingBits);
                    this.tileX = 1;
                    this.hitPoints = 2;
                    this.engaged = true;
                }
                break;
            }
            case 12: {
                if (this.tileX <= 0) {
                    // States 12 and 13 move to 25 units on either side of the player, and 14 and
                    // 15 to 50 units, each measured from where the player is when the countdown
                    // ends. All four continue in state 11.
                    this.hitPoints = 11;
                    this.tileX = this.moveToQuiet(Sprite.player.posX + 25600, Sprite.player.posY);
                }
                break;
            }
            case 13: {
                if (this.tileX <= 0) {
                    this.hitPoints = 11;
                    this.tileX = this.moveToQuiet(Sprite.player.posX - 25600, Sprite.player.posY);
                }
                break;
            }
            case 14: {
                if (this.tileX <= 0) {
                    this.hitPoints = 11;
                    this.tileX = this.moveToQuiet(Sprite.player.posX + 51200, Sprite.player.posY);
                }
                break;
            }
            case 15: {
                if (this.tileX <= 0) {
                    this.hitPoints = 11;
                    this.tileX = this.moveToQuiet(Sprite.player.posX - 51200, Sprite.player.posY);
                }
                break;
            }
        }
        // Moving and deciding states keep turning toward the player every frame, so the enemy
        // faces the player while it walks.
        if (this.hitPoints == 11 || this.hitPoints == 7 || this.hitPoints == 14 || this.hitPoints == 15 || this.hitPoints == 12 || this.hitPoints == 13) {
            this.faceTarget();
        }
    }

    /**
     * The enemy faces smaller X when at or past the player's X. setFrame is called only when the
     * side changes, so an unchanged facing leaves the animation alone.
     */
    private void faceTarget() {
        if (Enemy.expectedTokenA != GameStarter.tokens[14]) {
            return;
        }
        final int facing;
        if ((facing = ((this.posX >= Sprite.player.posX) ? Integer.MIN_VALUE : 0)) != this.facingBits) {
            this.facingBits = facing;
            this.setFrame(this.action | this.facingBits & 0xF0000000);
        }
    }

    // The first two arguments are unused.
    private void approachFlank(final int nearState, final int farState, final int offsetY) {
        if (Enemy.expectedTokenD != GameStarter.tokens[17]) {
            return;
        }
        // A flank first goes to the player's X, offsetY away in Y on a coin flip. State 14 or 15
        // then carries the enemy to 50 units beyond the player on the side opposite its start: an
        // enemy at smaller X than the player ends 50 units past the player's X.
        if (this.posX < Sprite.player.posX) {
            this.hitPoints = 14;
            final int randomBelow;
            if ((randomBelow = Render.randomBelow(2)) == 0) {
                this.tileX = this.moveToQuiet(Sprite.player.posX, Sprite.player.posY + offsetY);
            }
            else {
                this.tileX = this.moveToQuiet(Sprite.player.posX, Sprite.player.posY - offsetY);
            }
        }
        else {
            this.hitPoints = 15;
            final int randomBelow2;
            if ((randomBelow2 = Render.randomBelow(2)) == 0) {
                this.tileX = this.moveToQuiet(Sprite.player.posX, Sprite.player.posY + offsetY);
            }
            else {
                this.tileX = this.moveToQuiet(Sprite.player.posX, Sprite.player.posY - offsetY);
            }
        }
    }

    /**
     * Within 88 units of X distance (90112), the enemy moves to 50 units from the player on its
     * own side and enters state 7. Farther away it gives up, walks home and waits in state 0.
     */
    private void pursue() {
        if (Enemy.expectedTokenB != GameStarter.tokens[15]) {
            return;
        }
        final int abs;
        if ((abs = Math.abs(Sprite.player.posX - this.posX)) <= 90112) {
            this.hitPoints = 7;
            if (Sprite.player.posX < this.posX) {
                this.tileX = this.moveToQuiet(Sprite.player.posX + 51200, Sprite.player.posY);
            }
            else {
                this.tileX = this.moveToQuiet(Sprite.player.posX - 51200, Sprite.player.posY);
            }
        }
        else {
            this.tileX = this.moveToQuiet(this.homeX, this.homeY);
            this.waiting = true;
            this.hitPoints = 0;
        }
    }

    /**
     * Strikes when the player can be hit and pursues otherwise. Callers that want the state-1
     * window set hitPoints before calling.
     */
    private void engage() {
        if (Enemy.expectedTokenA != GameStarter.tokens[14]) {
            return;
        }
        if (this.canHit(Sprite.player)) {
            this.chargeStrike();
            this.pendingStrike = true;
        }
        else {
            this.pursue();
        }
    }

    /**
     * With a hittable player, a roll of 4 decides: 0 gives a charged strike, 1 a flank 25 units
     * off, 2 a pursuit, and 3 the type move (pose 2, AI state 3) when tileY is negative and the
     * type is not 8, 9, 10, 37, 39 or 40, else a pursuit. A player out of reach is always pursued.
     */
    private void attackOrRetreat() {
        if (Enemy.expectedTokenC != GameStarter.tokens[16]) {
            return;
        }
        if (this.canHit(Sprite.player)) {
            final int randomBelow;
            if ((randomBelow = Render.randomBelow(4)) == 0) {
                this.chargeStrike();
                this.pendingStrike = true;
                return;
            }
            if (randomBelow == 1) {
                this.approachFlank(14, 15, 25600);
                return;
            }
            if (randomBelow != 2) {
                if (this.tileY >= 0 || this.type == 9 || this.type == 10 || this.type == 40 || this.type == 37 || this.type == 39 || this.type == 8) {
                    this.pursue();
                    return;
                }
                this.facingBits = ((Sprite.player.posX - this.posX < 0) ? Integer.MIN_VALUE : 0);
                this.setState(2, this.direction, this.facingBits);
                this.velY = 0;
                this.velX = 0;
                this.hitPoints = 3;
                return;
            }
        }
        this.pursue();
    }

    /**
     * Per-frame AI entry. The countdowns drop first, so every state below sees them already
     * decremented this frame. State 17 only waits for its countdown and then becomes idle.
     */
    public final void onSpawn() {
        if (Enemy.expectedTokenA != GameStarter.tokens[14]) {
            return;
        }
        --this.tileX;
        --this.tileY;
        if (this.hitPoints == 17 && this.tileX <= 0) {
            this.hitPoints = 0;
        }
        // Types 3, 4, 6, 7, 8, 35 and 36 run their own machine, with states 3 and 16 that play the
        // type's animation. Types 11 and 41 fight from range. Types 5, 16, 37, 39 and all others
        // use runState.
        typeSwitch: switch (this.type) {
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 35:
            case 36: {
                switch (this.hitPoints) {
                    case 0: {
                        this.idleTick();
                        break;
                    }
                    case 1: {
                        if (this.tileX > 0) {
                            if (this.pendingStrike && this.canTarget(Sprite.player)) {
                                this.pendingStrike = false;
                                if (Sprite.player.chargingSpecial && Sprite.player.state < 10) {
                                    break;
                                }
                                this.attack(Sprite.player);
                            }
                            break;
                        }
                        this.pendingStrike = false;
                        this.attackOrRetreat();
                        break;
                    }
                    case 2: {
                        if (this.engaged && this.tileX <= 0) {
                            this.engaged = false;
                            this.engage();
                            break;
                        }
                        if (this.pendingStrike) {
                            if (this.tileX > 0) {
                                if (this.canTarget(Sprite.player)) {
                                    this.pendingStrike = false;
                                    if (Sprite.player.chargingSpecial && Sprite.player.state < 10) {
                                        break;
                                    }
                                    this.attack(Sprite.player);
                                }
                                break;
                            }
                            this.pendingStrike = false;
                            break;
                        }
                        if (this.tileX <= 0) {
                            this.attackOrRetreat();
                        }
                        break;
                    }
                    case 3: {
                        // State 3 plays targetIndex's animation when the pose reaches frame 2.
                        // When the pose ends, the enemy pauses and moves to state 7.
                        switch (this.type) {
                            case 5: {
                                if (this.frameIndex == 3) {
                                    this.playAnimation(this.targetIndex);
                                }
                                break;
                            }
                            default: {
                                if (this.frameIndex == 2) {
                                    this.playAnimation(this.targetIndex);
                                }
                                break;
                            }
                        }
                        if (this.isAnimEnded()) {
                            this.randomStep();
                            this.hitPoints = 7;
                        }
                        break;
                    }
                    case 4: {
                        if (this.tileX <= 0) {
                            this.velX = ((Sprite.player.facingBits != 0) ? (-Enemy.walkSpeed) : Enemy.walkSpeed);
                            this.velY = -Enemy.gravity;
                            this.accY = Enemy.jumpSpeed;
                            this.accX = ((this.velX > 0) ? (-Enemy.friction) : Enemy.friction);
                            this.launchLeap();
                        }
                        break;
                    }
                    case 6: {
                        // After a ground stun these types roll 1 in 5. Roll 0 does the type move
                        // if tileY is below zero, roll 1 re-engages, and anything else, including
                        // roll 0 with tileY not below zero, moves near.
                        if (this.tileX <= 0) {
                            this.velY = 0;
                            this.velX = 0;
                            final int randomBelow = Render.randomBelow(5);
                            if (this.tileY < 0 && randomBelow == 0) {
                                this.facingBits = ((Sprite.player.posX - this.posX < 0) ? Integer.MIN_VALUE : 0);
                                this.setState(2, this.direction, this.facingBits);
                                this.velY = 0;
                                this.velX = 0;
                                this.hitPoints = 16;
                                break;
                            }
                            if (randomBelow == 1) {
                                this.hitPoints = 1;
                                this.engage();
                                break;
                            }
                            this.moveNear();
                        }
                        break;
                    }
                    case 7: {
                        if (this.tileX <= 0) {
                            final int abs;
                            if ((abs = Math.abs(Sprite.player.posX - this.posX)) <= 56320) {
                                if (this.canHit(Sprite.player)) {
                                    this.chargeStrike();
                                    this.pendingStrike = true;
                                    this.hitPoints = 2;
                                    break;
                                }
                                // Roll of 3: move near, the type move when tileY is below zero (a
                                // pause otherwise), or a flank 35 units off.
                                switch (Render.randomBelow(3)) {
                                    case 0: {
                                        this.moveNear();
                                        break;
                                    }
                                    case 1: {
                                        if (this.tileY < 0) {
                                            this.facingBits = ((Sprite.player.posX - this.posX < 0) ? Integer.MIN_VALUE : 0);
                                            this.setState(2, this.direction, this.facingBits);
                                            this.velY = 0;
                                            this.velX = 0;
                                            this.hitPoints = 3;
                                            break;
                                        }
                                        this.randomStep();
                                        break;
                                    }
                                    default: {
                                        this.approachFlank(14, 15, 35840);
                                        break;
                                    }
                                }
                                break;
                            }
                            this.tileX = this.moveToQuiet(this.homeX, this.homeY);
                            this.waiting = true;
                            this.hitPoints = 0;
                        }
                        break;
                    }
                    case 10: {
                        if (this.tileX <= 0) {
                            this.velY = 0;
                            this.velX = 0;
                            if (this.hp <= 0) {
                                Sprite.player.gainExp(this);
                                if (!this.isFlagged()) {
                                    this.activateTrigger();
                                }
                                this.removeFromManager();
                                break typeSwitch;
                            }
                            // kind 0 re-engages. kind 1 does the type move half the time when
                            // tileY allows and re-engages otherwise. Any other kind stays in state
                            // 10 with no further action.
                            switch (this.kind) {
                                case 0: {
                                    this.hitPoints = 1;
                                    this.engage();
                                    break;
                                }
                                case 1: {
                                    final int randomBelow = Render.randomBelow(2);
                                    if (this.tileY < 0 && randomBelow == 0) {
                                        this.facingBits = ((Sprite.player.posX - this.posX < 0) ? Integer.MIN_VALUE : 0);
                                        this.setState(2, this.direction, this.facingBits);
                                        this.velY = 0;
                                        this.velX = 0;
                                        this.hitPoints = 16;
                                        break;
                                    }
                                    this.hitPoints = 1;
                                    this.engage();
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 11: {
                        if (this.tileX <= 0) {
                            if (Sprite.player.posX - this.posX > -5120 && Sprite.player.posX - this.posX < 5120) {
                                this.moveNear();
                                break;
                            }
                            this.facingBits = ((Sprite.player.posX - this.posX < 0) ? Integer.MIN_VALUE : 0);
                            this.setState(0, this.direction, this.facingBits);
                            this.tileX = 1;
                            this.hitPoints = 2;
                            this.engaged = true;
                        }
                        break;
                    }
                    case 12: {
                        if (this.tileX <= 0) {
                            this.hitPoints = 11;
                            this.tileX = this.moveToQuiet(Sprite.player.posX + 25600, Sprite.player.posY);
                        }
                        break;
                    }
                    case 13: {
                        if (this.tileX <= 0) {
                            this.hitPoints = 11;
                            this.tileX = this.moveToQuiet(Sprite.player.posX - 25600, Sprite.player.posY);
                        }
                        break;
                    }
                    case 14: {
                        if (this.tileX <= 0) {
                            this.hitPoints = 11;
                            this.tileX = this.moveToQuiet(Sprite.player.posX + 51200, Sprite.player.posY);
                        }
                        break;
                    }
                    case 15: {
                        if (this.tileX <= 0) {
                            this.hitPoints = 11;
                            this.tileX = this.moveToQuiet(Sprite.player.posX - 51200, Sprite.player.posY);
                        }
                        break;
                    }
                    case 16: {
                        // State 16 plays the animation at frame 2 like state 3, but ends with a
                        // fresh decision instead of a pause.
                        switch (this.type) {
                            case 5: {
                                if (this.frameIndex == 2) {
                                    this.playAnimation(this.targetIndex);
                                }
                                break;
                            }
                            default: {
                                if (this.frameIndex == 2) {
                                    this.playAnimation(this.targetIndex);
                                }
                                break;
                            }
                        }
                        if (this.isAnimEnded()) {
                            this.attackOrRetreat();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Unlike runState, this group also keeps facing the player while idle in state 0.
                if (this.hitPoints != 11 && this.hitPoints != 7 && this.hitPoints != 14 && this.hitPoints != 15 && this.hitPoints != 12 && this.hitPoints != 13 && this.hitPoints != 0) {
                    break;
                }
                this.faceTarget();
                break;
            }
            case 5:
            case 16: {
                this.runState(4);
                break;
            }
            case 11:
            case 41: {
                // Ranged types. A few paths leave only this inner switch and fall through to the
                // state-7 assignment after it; the rest leave the whole type switch directly.
                switch (this.hitPoints) {
                    case 0: {
                        if (this.waiting) {
                            if (this.tileX <= 0) {
                                this.waiting = false;
                            }
                            break typeSwitch;
                        }
                        if (this.tileX <= 0) {
                            this.pickRandomAction();
                        }
                        this.spawnBurst(this.attackRange, 10);
                        if (this.isInRange(Sprite.player)) {
                            // In range, the enemy keeps its own X and moves to the player's Y,
                            // then continues in state 7.
                            final int posX = this.posX;
                            if (Sprite.player.posX - this.posX < 0) {
                                this.facingBits = Integer.MIN_VALUE;
                            }
                            else {
                                this.facingBits = 0;
                            }
                            this.tileX = this.moveToQuiet(posX, Sprite.player.posY);
                            break;
                        }
                        break typeSwitch;
                    }
                    case 1: {
                        if (this.tileX > 0) {
                            if (this.pendingStrike && this.canTarget(Sprite.player)) {
                                this.pendingStrike = false;
                                if (!Sprite.player.chargingSpecial || Sprite.player.state >= 10) {
                                    this.attack(Sprite.player);
                                }
                            }
                            break typeSwitch;
                        }
                        this.pendingStrike = false;
                        this.attackOrRetreat();
                        break typeSwitch;
                    }
                    case 2: {
                        // engaged starts the charged strike at once. The projectile leaves when
                        // the strike pose reaches frame 11, and an expired countdown hands over to
                        // state 7.
                        if (this.engaged && this.tileX <= 0) {
                            this.chargeStrike();
                            this.pendingStrike = true;
                            this.engaged = false;
                            break typeSwitch;
                        }
                        if (this.pendingStrike && this.frameIndex == 11) {
                            this.fireProjectile();
                            this.pendingStrike = false;
                            break typeSwitch;
                        }
                        if (this.tileX <= 0) {
                            break;
                        }
                        break typeSwitch;
                    }
                    case 4: {
                        if (this.tileX <= 0) {
                            this.velX = ((Sprite.player.facingBits != 0) ? (-Enemy.walkSpeed) : Enemy.walkSpeed);
                            this.velY = -Enemy.gravity;
                            this.accY = Enemy.jumpSpeed;
                            this.accX = ((this.velX > 0) ? (-Enemy.friction) : Enemy.friction);
                            this.launchLeap();
                        }
                        break typeSwitch;
                    }
                    case 6: {
                        // After a ground stun these types simply go back to state 7.
                        if (this.tileX <= 0) {
                            this.hitPoints = 7;
                            this.velY = 0;
                            this.velX = 0;
                        }
                        break typeSwitch;
                    }
                    case 7: {
                        if (this.tileX <= 0) {
                            final int abs;
                            // Within 98 units (100352): rolls 0 and 1 pause, and rolls 2 to 6 act
                            // if isInRange sees the player, otherwise the enemy goes idle. When
                            // both lastY values are within 20 units, it faces and engages if tileY
                            // allows; otherwise it repositions to keep its range.
                            if ((abs = Math.abs(Sprite.player.posX - this.posX)) <= 100352) {
                                switch (Render.randomBelow(7)) {
                                    case 0:
                                    case 1: {
                                        this.randomStep();
                                        break;
                                    }
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6: {
                                        if (this.isInRange(Sprite.player)) {
                                            if (this.lastY - Sprite.player.lastY > -20480 && this.lastY - Sprite.player.lastY < 20480) {
                                                if (this.tileY <= 0) {
                                                    this.facingBits = ((Sprite.player.posX - this.posX < 0) ? Integer.MIN_VALUE : 0);
                                                    this.setState(0, this.direction, this.facingBits);
                                                    this.tileX = 1;
                                                    this.engaged = true;
                                                    this.hitPoints = 2;
                                                    break;
                                                }
                                                this.randomStep();
                                                break;
                                            }
                                            // keep a shooting distance from the player
                                            int targetX = this.posX;
                                            final int distance;
                                            // X distance is held between 10 and 78 units. If the
                                            // player is 100 units toward larger X, the target
                                            // moves 22 units toward the player. Closer than 10
                                            // units, the enemy backs off 20 units plus a random
                                            // extra.
                                            if ((distance = Sprite.player.posX - this.posX) < 0) {
                                                if (-distance > 79872) {
                                                    targetX -= -distance - 79872;
                                                    this.facingBits = Integer.MIN_VALUE;
                                                }
                                                else if (-distance < 10240) {
                                                    targetX += 20480 + (Render.randomBelow(10) << 10);
                                                    this.facingBits = 0;
                                                }
                                            }
                                            else if (distance > 79872) {
                                                targetX += distance - 79872;
                                                this.facingBits = 0;
                                            }
                                            else if (distance < 10240) {
                                                targetX -= 20480 + (Render.randomBelow(10) << 10);
                                                this.facingBits = Integer.MIN_VALUE;
                                            }
                                            this.tileX = this.moveToQuiet(targetX, Sprite.player.posY);
                                            this.hitPoints = 7;
                                            break;
                                        }
                                        this.hitPoints = 0;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                            else {
                                this.tileX = this.moveToQuiet(this.homeX, this.homeY);
                                this.waiting = true;
                                this.hitPoints = 0;
                            }
                        }
                        break typeSwitch;
                    }
                    case 10: {
                        if (this.tileX <= 0) {
                            this.velY = 0;
                            this.velX = 0;
                            // A surviving ranged enemy falls through to state 7. A defeated one is
                            // removed as in the other groups.
                            if (this.hp > 0) {
                                break;
                            }
                            Sprite.player.gainExp(this);
                            if (!this.isFlagged()) {
                                this.activateTrigger();
                            }
                            this.removeFromManager();
                        }
                        break typeSwitch;
                    }
                    default: {
                        break typeSwitch;
                    }
                }
                // Reached only by the breaks that leave the inner switch rather than the whole
                // type switch.
                this.hitPoints = 7;
                break;
            }
            case 37:
            case 39: {
                this.runState(3);
                break;
            }
            default: {
                this.runState(4);
                break;
            }
        }
        // react to the player's attack
        if (this.hp > 0 && this.hitPoints != 10 && this.state != 12 && this.hitPoints != 1 && (this.hitPoints != 16 || this.type == 4 || this.type == 3)) {
            // Skipped while knocked down (AI state 10 or pose 12), in the strike window (state 1),
            // and in state 16 except for types 3 and 4. Only player states 3 to 8 count as
            // attacks, and canTarget decides whether this one connects.
            switch (Sprite.player.state) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8: {
                    if (Sprite.player.canTarget(this)) {
                        final int effect;
                        // The hit effect is variant 0 for state 3, 2 for state 7 and 1 otherwise,
                        // combined with the player's facing bits.
                        if (Sprite.player.state == 3) {
                            effect = 0;
                        }
                        else if (Sprite.player.state == 7) {
                            effect = 2;
                        }
                        else {
                            effect = 1;
                        }
                        this.spawnEffect(effect | Sprite.player.facingBits, 18, this);
                        Sprite.player.attack(this);
                        // A 1-in-20 roll applies only when the player has a fire or ice stone
                        // set. A critical deals double the attack minus defense, for example
                        // attack 30 against defense 10 gives 40.
                        int chance = -1;
                        if (Sprite.player.accessoryType4 || Sprite.player.accessoryType5) {
                            chance = Render.randomBelow(20);
                        }
                        // Both effects use the same roll, and the accessoryType4 check comes
                        // first, so with both set that effect wins.
                        if (Sprite.player.accessoryType4 && chance == 0) {
                            this.onTouched();
                            this.takeDamage(Sprite.player.attack - this.defense << 1, Sprite.player, 0);
                            this.spawnEffect(3 | this.facingBits, 21, this, 24);
                        }
                        else if (Sprite.player.accessoryType5 && chance == 0 && this.state != 11 && !this.lockedFacing) {
                            // This effect freezes the enemy in pose 11 with AI state 4 instead of
                            // knocking it back. It does not apply to an enemy already frozen or in
                            // an arc.
                            this.setState(11, this.direction, this.facingBits);
                            this.velY = 0;
                            this.velX = 0;
                            this.accY = 0;
                            this.accX = 0;
                            this.lockedFacing = false;
                            this.hitPoints = 4;
                            this.takeDamage(Sprite.player.attack - this.defense << 1, Sprite.player, 0);
                            this.spawnEffect(0 | this.facingBits, 21, this, 23);
                        }
                        else if (Sprite.player.specialFinish) {
                            // During the special finish, velX has the opposite sign to every other
                            // knockback here, so the enemy flies against the player's facing.
                            this.velX = ((Sprite.player.facingBits != 0) ? Enemy.walkSpeed : (-Enemy.walkSpeed));
                            this.velY = -Enemy.gravity;
                            this.accY = Enemy.jumpSpeed;
                            this.accX = ((this.velX > 0) ? (-Enemy.friction) : Enemy.friction);
                            this.launchLeap();
                        }
                        else {
                            switch (Sprite.player.state) {
                                // A living, grounded enemy hit by state 3 slides away from the
                                // player at fastSpeed with no vertical motion, which launchLeap
                                // turns into a ground stun. An enemy in an arc or frozen gets a
                                // fresh arc instead, cancelling any curve leap.
                                case 3: {
                                    if (this.hp > 0) {
                                        if (this.lockedFacing || this.state == 11) {
                                            this.leaping = false;
                                            this.velX = ((Sprite.player.facingBits != 0) ? (-Enemy.walkSpeed) : Enemy.walkSpeed);
                                            this.velY = -Enemy.gravity;
                                            this.accY = Enemy.jumpSpeed;
                                            this.accX = ((this.velX > 0) ? (-Enemy.friction) : Enemy.friction);
                                        }
                                        else {
                                            this.velX = ((Sprite.player.posX - this.posX > 0) ? (-Enemy.fastSpeed) : Enemy.fastSpeed);
                                            this.accX = ((Sprite.player.posX - this.posX > 0) ? Enemy.fastAccel : (-Enemy.fastAccel));
                                            this.velY = 0;
                                        }
                                    }
                                    else {
                                        this.velX = ((Sprite.player.facingBits != 0) ? (-Enemy.walkSpeed) : Enemy.walkSpeed);
                                        this.velY = -Enemy.gravity;
                                        this.accY = Enemy.jumpSpeed;
                                        this.accX = ((this.velX > 0) ? (-Enemy.friction) : Enemy.friction);
                                    }
                                    this.launchLeap();
                                    break;
                                }
                                // A grounded living enemy is pushed away at turnSpeed with its
                                // vertical motion left as it was, so that leftover motion decides
                                // in launchLeap between a stun and an arc.
                                case 4: {
                                    if (this.hp > 0) {
                                        if (this.lockedFacing) {
                                            this.velX = ((Sprite.player.facingBits != 0) ? (-Enemy.walkSpeed) : Enemy.walkSpeed);
                                            this.velY = -Enemy.gravity;
                                            this.accY = Enemy.jumpSpeed;
                                            this.accX = ((this.velX > 0) ? (-Enemy.friction) : Enemy.friction);
                                        }
                                        else {
                                            this.velX = ((this.posX > Sprite.player.posX) ? Enemy.turnSpeed : (-Enemy.turnSpeed));
                                            this.accX = ((this.velX > 0) ? (-Enemy.turnAccel) : Enemy.turnAccel);
                                        }
                                    }
                                    else {
                                        this.velX = ((Sprite.player.facingBits != 0) ? (-Enemy.walkSpeed) : Enemy.walkSpeed);
                                        this.velY = -Enemy.gravity;
                                        this.accY = Enemy.jumpSpeed;
                                        this.accX = ((this.velX > 0) ? (-Enemy.friction) : Enemy.friction);
                                    }
                                    this.launchLeap();
                                    break;
                                }
                                // State 5 starts a curve leap. Velocity is cleared, lastY is
                                // frozen by lockedFacing, and the longer curve is chosen when the
                                // player's heavyCombo is set. update applies the curve and then
                                // the state-9 landing and bounce.
                                case 5: {
                                    this.leaping = true;
                                    this.stepIndex = 0;
                                    this.lockedFacing = true;
                                    this.hitPoints = 9;
                                    this.velY = 0;
                                    this.velX = 0;
                                    this.accX = 0;
                                    this.curveIndex = (Sprite.player.heavyCombo ? 1 : 0);
                                    this.setState(10, this.direction, this.facingBits);
                                    this.invincible = true;
                                    break;
                                }
                                case 6: {
                                    this.leaping = false;
                                    // The enemy is shoved 30 units per frame along the player's
                                    // facing and lifted 8 units off lastY with no vertical motion.
                                    // Because the player is in state 6, launchLeap throws it into
                                    // an arc.
                                    this.velX = ((Sprite.player.facingBits != 0) ? -30720 : 30720);
                                    this.posY = this.lastY - 8192;
                                    this.accY = 0;
                                    this.velY = 0;
                                    this.launchLeap();
                                    break;
                                }
                                case 7: {
                                    this.velX = ((Sprite.player.facingBits != 0) ? (-Enemy.walkSpeed) : Enemy.walkSpeed);
                                    this.velY = -Enemy.gravity;
                                    this.accY = Enemy.jumpSpeed;
                                    this.accX = ((this.velX > 0) ? (-Enemy.friction) : Enemy.friction);
                                    this.launchLeap();
                                    break;
                                }
                                case 8: {
                                    // State 8 knocks the enemy back three times as fast as state 7
                                    // does.
                                    this.velX = ((Sprite.player.facingBits != 0) ? (-3 * Enemy.walkSpeed) : (3 * Enemy.walkSpeed));
                                    this.velY = -Enemy.gravity;
                                    this.accY = Enemy.jumpSpeed;
                                    this.accX = ((this.velX > 0) ? (-Enemy.friction) : Enemy.friction);
                                    this.launchLeap();
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        if (this.active2) {
                            Scene.heroPanel = this;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // crossing a health threshold starts a combo prompt for the player
        if (this.isMeleeType()) {
            // Thresholds are checked only while the player is not charging a special and the enemy
            // lives. At most one is taken per frame, the first unreached in order 60%, 30%, 10%,
            // so a big hit past two of them starts two prompts on consecutive frames.
            int crossed = 0;
            if (this.isMeleeType() && !Sprite.player.chargingSpecial && this.hp > 0) {
                for (int i = 0; i < 3; ++i) {
                    // With maxHp 95 and i = 1, the limit is 95 * 3 / 10 = 28 by integer division,
                    // so hp 27 crosses it.
                    if (!this.thresholdReached[i] && this.hp < this.maxHp * Enemy.HP_THRESHOLDS[i] / 10) {
                        this.thresholdReached[i] = true;
                        crossed = 1;
                        break;
                    }
                }
            }
            // A new crossing rolls three keys, starts the display phase through player.spareFlag
            // and restarts the timer.
            if (crossed != 0) {
                for (int j = 0; j < 3; ++j) {
                    this.comboKeys[j] = Render.randomBelow(3) + 1;
                }
                Sprite.player.spareFlag = true;
                this.comboTimer = 0;
                return;
            }
            // After 24 display frames, input opens: spareFlag is cleared, comboInput is set and
            // the canvas's key state is cleared, so a press made during the display cannot count.
            if (Sprite.player.spareFlag) {
                ++this.comboTimer;
                if (this.comboTimer > 24) {
                    Sprite.player.spareFlag = false;
                    Sprite.player.comboInput = true;
                    this.levelData.gameCanvas.clearKeyState();
                    return;
                }
            }
            else if (Sprite.player.comboInput) {
                ++this.comboTimer;
                // While the entry so far matches but slot 2 is still empty at frame 48 (24 display
                // plus 24 input), the prompt times out and the player's slots are cleared.
                if (this.matchesSlots() && Sprite.player.comboKeys[2] == 0 && this.comboTimer == 48) {
                    Sprite.player.comboInput = false;
                    for (int k = 0; k < 3; ++k) {
                        Sprite.player.comboKeys[k] = 0;
                    }
                }
                // Only the highest crossed threshold is consulted, and reaching it ends the check.
                // A full correct entry starts the player's finisher; a wrong key cancels the
                // prompt; a partial match keeps waiting.
                for (int l = 2; l >= 0; --l) {
                    if (this.thresholdReached[l]) {
                        if (this.matchesSlots() && Sprite.player.comboKeys[2] != 0) {
                            Sprite.player.setState(6, Sprite.player.direction, Sprite.player.facingBits);
                            Sprite.player.specialFinish = true;
                            Sprite.player.specialHit = true;
                            final Fighter player = Sprite.player;
                            // (comboTimer - 24) / 8 grades the speed: within 8 input frames the
                            // value is 30% of maxHp, within 16 it is 15%, later 10%. With maxHp
                            // 200 and comboTimer 35, (35 - 24) / 8 = 1, so selectedIndex is 3 *
                            // 200 / 20 = 30.
                            player.selectedIndex = ((this.comboTimer - 24) / 8 == 0) ? (3 * this.maxHp / 10) : (((this.comboTimer - 24) / 8 == 1) ? (3 * this.maxHp / 20) : (this.maxHp / 10));
                            Sprite.player.comboInput = false;
                            for (int slot = 0; slot < 3; ++slot) {
                                Sprite.player.comboKeys[slot] = 0;
                            }
                            return;
                        }
                        if (!this.matchesSlots()) {
                            Sprite.player.comboInput = false;
                            for (int slot = 0; slot < 3; ++slot) {
                                Sprite.player.comboKeys[slot] = 0;
                            }
                            return;
                        }
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Moves to 25 units from the player on this enemy's side, with a Y offset from
     * Render.randomSigned(10) in whole units so that groups do not stack. It then continues in
     * state 11.
     */
    private void moveNear() {
        if (Enemy.expectedTokenC != GameStarter.tokens[16]) {
            return;
        }
        int targetX = 0;
        if (Sprite.player.posX < this.posX) {
            targetX = Sprite.player.posX + 25600;
        }
        else {
            targetX = Sprite.player.posX - 25600;
        }
        this.tileX = this.moveToQuiet(targetX, Sprite.player.posY + (Render.randomSigned(10) << 10));
        this.hitPoints = 11;
    }

    /**
     * Throws the enemy into an arc along the player's facing without launchLeap's ground-stun
     * choice. invincible grants the single bounce in update.
     */
    public final void onTouched() {
        if (Enemy.expectedTokenB != GameStarter.tokens[15]) {
            return;
        }
        this.velX = ((Sprite.player.facingBits != 0) ? (-Enemy.walkSpeed) : Enemy.walkSpeed);
        this.velY = -Enemy.gravity;
        this.accY = Enemy.jumpSpeed;
        this.accX = ((this.velX > 0) ? (-Enemy.friction) : Enemy.friction);
        this.lockedFacing = true;
        this.maxVelX = this.posX;
        this.setState(10, this.direction, this.facingBits);
        this.hitPoints = 9;
        this.invincible = true;
    }

    /**
     * Same arc as onTouched but with no sideways motion, so the enemy rises and falls in place.
     */
    public final void stopAndFall() {
        if (Enemy.expectedTokenD != GameStarter.tokens[17]) {
            return;
        }
        this.accX = (this.velX = 0);
        this.velY = -Enemy.gravity;
        this.accY = Enemy.jumpSpeed;
        this.lockedFacing = true;
        this.maxVelX = this.posX;
        this.setState(10, this.direction, this.facingBits);
        this.hitPoints = 9;
        this.invincible = true;
    }

    /**
     * Turns toward the player and picks one of two strike poses, 3 or 4, at even odds. The
     * countdown is the frame count of part 5 or 6, which bounds the window in which pendingStrike
     * can land.
     */
    private void chargeStrike() {
        if (Enemy.expectedTokenC != GameStarter.tokens[16]) {
            return;
        }
        final int randomBelow;
        if ((randomBelow = Render.randomBelow(2)) == 0) {
            this.setState(3, (Sprite.player.posX - this.posX > 0) ? 0 : Integer.MIN_VALUE, (Sprite.player.posX - this.posX > 0) ? 0 : Integer.MIN_VALUE);
            this.tileX = this.tileMap.getFramePartCount(5);
        }
        else {
            this.setState(4, (Sprite.player.posX - this.posX > 0) ? 0 : Integer.MIN_VALUE, (Sprite.player.posX - this.posX > 0) ? 0 : Integer.MIN_VALUE);
            this.tileX = this.tileMap.getFramePartCount(6);
        }
        this.velX = 0;
        this.velY = 0;
    }

    /**
     * Reads row paramIndex of /res/param.bin as integer fields. Base and growth pairs give hp,
     * attack and timer scaled by delay - 1, defense grows only every second level, and field 8 is
     * the wander speed in whole units. For base hp 50, growth 10 and delay 3, maxHp is 10 * 2 + 50
     * = 70.
     */
    private void loadParams(final int paramIndex, final int delay) {
        if (Enemy.expectedTokenD != GameStarter.tokens[17]) {
            return;
        }
        final String loadString = ResourceReader.loadString("/res/param.bin", paramIndex);
        this.delay = delay;
        this.maxHp = ResourceReader.getIntField(loadString, 1) * (delay - 1) + ResourceReader.getIntField(loadString, 0);
        this.hp = this.maxHp;
        this.attack = ResourceReader.getIntField(loadString, 3) * (delay - 1) + ResourceReader.getIntField(loadString, 2);
        this.defense = ResourceReader.getIntField(loadString, 5) * ((delay - 1) / 2) + ResourceReader.getIntField(loadString, 4);
        this.timer = ResourceReader.getIntField(loadString, 7) * (delay - 1) + ResourceReader.getIntField(loadString, 6);
        // A timer of zero is raised to 1, so the stored timer is never zero.
        if (this.timer == 0) {
            this.timer = 1;
        }
        this.sideOffset = ResourceReader.getIntField(loadString, 8) << 10;
    }

    /**
     * Types 6, 7, 8, 35 and 36 get the health-threshold combo prompt and its icons.
     */
    private final boolean isMeleeType() {
        if (Enemy.expectedTokenC != GameStarter.tokens[16]) {
            return false;
        }
        switch (this.type) {
            case 6:
            case 7:
            case 8:
            case 35:
            case 36: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * True while every slot the player has filled equals this enemy's key. Empty slots (0) match
     * anything, so an empty entry counts as matching, and callers test slot 2 to tell a finished
     * entry apart.
     */
    private final boolean matchesSlots() {
        if (Enemy.expectedTokenC != GameStarter.tokens[16]) {
            return false;
        }
        for (int i = 0; i < 3; ++i) {
            if (Sprite.player.comboKeys[i] != this.comboKeys[i] && Sprite.player.comboKeys[i] != 0) {
                return false;
            }
        }
        return true;
    }

    static {
        // With these starting values fastAccel, turnAccel and friction are zero, so knockback
        // pushes do not decelerate and launchLeap takes the per-attack stun length.
        HP_THRESHOLDS = new int[] { 6, 3, 1 };
        final int[][] elements = { { 16383857 }, { 2337046 }, { 2343423 } };
        Enemy.jumpCurves = new int[][] { { -42, -57, -60, -49, -26, -11, 1 }, { -42, -60, -74, -66, -55, -36, -16, -4, 1 } };
        Enemy.fastSpeed = 8192;
        Enemy.fastAccel = 0;
        Enemy.turnSpeed = 8192;
        Enemy.turnAccel = 0;
        Enemy.walkSpeed = 2048;
        Enemy.gravity = 6144;
        Enemy.jumpSpeed = 1024;
        Enemy.friction = 0;
    }

    public static boolean enabled;
    /**
     * Values the guarded methods compare with GameStarter.tokens: A with entry 14, B with 15, C
     * with 16 and D with 17.
     */
    public static int expectedTokenA = 39660;
    public static int expectedTokenB = 20440;
    public static int expectedTokenC = 7739;
    public static int expectedTokenD = 26485;
}
