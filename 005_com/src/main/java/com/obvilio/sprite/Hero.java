/*
 * Drives the player-controlled hero: spawnBoss ticks timers, advances an action-state machine and
 * turns keys into nextVelX/nextVelY and spawnDrop calls, and step applies those velocities with
 * wall and floor tests. Positions and speeds carry 10 fractional bits (posX >> 10 is the pixel),
 * so 4096 means 4 pixels per frame. While locked the hero flies an arc above homeY, pulled back by
 * stepY each step until step lands it. Equipment slots, talismans, skill levels and experience
 * feed recalcStats and refreshStats, and save and load share one byte layout. Several paths read
 * Sprite.player instead of this.
 */
package com.obvilio.sprite;

import com.obvilio.engine.AnimationSprite;
import com.obvilio.engine.GameCanvas;
import com.obvilio.ui.ResourceReader;
import javax.microedition.lcdui.Graphics;

public final class Hero extends Creature {
    /**
     * Five equipment slots indexed by an item's category. The constructor fills each one with a
     * placeholder, so a slot is never null and its equipped flag is what marks it empty.
     */
    public EquipItem[] sets;
    /**
     * Scratch item used only for the three-way copy when a new item replaces an equipped one, so
     * the swap allocates nothing.
     */
    private EquipItem tempSet;
    /**
     * Item offered for pickup; key 8192 equips it and then sets this back to null.
     */
    public EquipItem pendingSet;
    /**
     * Ten spell slots that addTalisman fills from the front, so the first null ends the list.
     * talismanIndex selects the active slot, and its id is mirrored in level.
     */
    public Spell[] talismans;
    public boolean dirty;
    /**
     * Zero when no follow-up attack is queued. The attack key sets it to -1 during a combo swing,
     * and the animation-end code consumes it.
     */
    private int attackFlag;
    public boolean shaking;
    /**
     * Toggles between the two follow-ups of spriteId 4, so successive combo hits alternate
     * spawnDrop(2) and spawnDrop(3).
     */
    private boolean charging;
    /**
     * Raised by incIdle and zeroed every 100th frame and by launch; isIdle reports when it is
     * above two.
     */
    private int idleTicks;
    private int talismanIndex;
    /**
     * Frames left before the next cast. spawnBoss decrements it every frame with no floor; a cast
     * sets it from the spell, and maxCooldown keeps that starting value.
     */
    public int cooldown;
    public int maxCooldown;
    /**
     * Stamina cost per spell id, read only through getManaCost: ids 1 to 8 use entries 0 to 7, id
     * 27 uses entry 8 and id 26 uses entry 9.
     */
    private static final byte[] manaCosts = new byte[]{20, 16, 20, 80, 100, 40, 100, 50, 60, 80};
    /**
     * Stamina that spawnBoss restores every 100th frame. recalcStats sets it to 8 plus a quarter
     * of skillLevels[3], and a full level-3 set raises it to 50.
     */
    private int bonusDefense;
    /**
     * Two counters, saved as three bytes each at offsets 24 and 27; upgrades 16 to 18 add to
     * stats[0].
     */
    public int[] stats = new int[]{0, 0};
    /**
     * Experience bounds of level L: prevLevelExp is 100*(L-1)*(L-1) + 200*(L-1) and nextLevelExp
     * is 100*L*L + 200*L. Level 1 therefore spans 0 to 300, and level 2 ends at 800.
     */
    public int prevLevelExp;
    public int nextLevelExp;
    /**
     * Set by gainExp and consumed by the next spawnBoss frame in which the hero is not locked;
     * that frame plays the level-up effect.
     */
    private boolean levelUp;
    public int heroLevel;
    /**
     * Set when the current swing of spriteId 4, 5 or 6 struck a monster. A queued follow-up
     * advances the combo only when this is set.
     */
    private boolean comboHit;

    /**
     * Creates five skill levels, five placeholder equipment items built from cached sprite 38 and
     * ten empty talisman slots. moveSpeed 4096 is 4 pixels per frame in the 10-bit fixed point.
     */
    public Hero(int id, AnimationSprite sprite) {
        super(id, sprite);
        this.skillLevels = new int[5];
        this.sets = new EquipItem[5];
        this.talismans = new Spell[10];
        for (int idx = 0; idx < this.sets.length; idx++) {
            this.sets[idx] = new EquipItem(38, AnimationSprite.getCached(38));
        }
        // The scratch item is built once here so that equipping never has to allocate one.
        this.tempSet = new EquipItem(38, AnimationSprite.getCached(38));
        this.moveSpeed = 4096;
    }

    /**
     * Per-frame hero logic, skipped entirely while MainCanvas.checkSlot0() is true. It ticks
     * timers, then runs either the level-up branch or the subState/actionState machine. Last, if
     * canAct allows, it turns one key into velocities or a new action, and the early returns end
     * the frame once that key is handled.
     */
    public final void spawnBoss() {
        int[] iArr;
        if (!MainCanvas.checkSlot0()) {
            // Both timers are decremented every frame with no floor, so they go negative, and
            // every test reads them with <= 0 rather than == 0.
            this.spawnTimer--;
            this.cooldown--;
            // Velocities are rebuilt from zero on every unlocked frame. Walking therefore lasts
            // only while a direction is held, and one-frame pushes such as the lunges below start
            // from zero. An arc keeps its velocity because step owns it while locked.
            if (!this.locked) {
                this.nextVelY = 0;
                this.nextVelX = 0;
            }
            // With no life left, queued and held keys are flushed every frame, so nothing acts on
            // input during the death sequence.
            if (this.hitCount <= 0) {
                this.camera.gameHost.resetKeyBuffer();
                this.camera.gameHost.clearKeyState();
            }
            if (MainCanvas.frameCounter % 100 == 0) {
                addStamina(this.bonusDefense);
                this.idleTicks = 0;
            }
            // While attackTimer runs, hitCount drops by one per frame, but it is held at 1 and the
            // timer stops once it would reach zero. This drain alone never empties hitCount.
            // Example: hitCount 3 with attackTimer 5 gives 2, then 1, then a would-be 0 that is
            // clamped to 1 with the timer cleared.
            if (this.attackTimer > 0) {
                this.attackTimer--;
                int i = this.hitCount - 1;
                this.hitCount = i;
                if (i <= 0) {
                    this.hitCount = 1;
                    this.attackTimer = 0;
                }
            }
            if (this.levelUp && !this.locked) {
                // Level-up: play the effect and stop all movement.
                this.levelUp = false;
                spawnDrop(15, this.signBits, this.direction);
                spawnEffect(11, 12, this);
                Stage.startFlash(18, 16777215);
                // Stage.inEvent stays set until endPause or paint(Graphics) runs its countdown
                // out; those are the methods here that clear it.
                Stage.inEvent = true;
                this.attackFlag = 0;
                this.velY = 0;
                this.velX = 0;
                this.nextVelY = 0;
                this.nextVelX = 0;
                this.camera.gameHost.resetKeyBuffer();
                this.camera.gameHost.clearKeyState();
            } else {
                // The label lets case 18 leave the whole switch and skip the lunge, animation-end
                // and hit-scan code below. Plain breaks in the inner switch fall through to that
                // code instead.
                subStates:
                switch (this.subState) {
                    // subState 4, in which paint hides the hero, ends with a launch once
                    // spawnTimer runs out; launch resets subState to 0.
                    case 4:
                        if (this.spawnTimer <= 0) {
                            launch(-1);
                            break;
                        }
                        break;
                    // onCollide sets subState 21 with a 3-frame timer for actor states 1 and 20.
                    // When the timer expires the hero moves to subState 4, and because the timer
                    // is already at or below zero, the next frame launches at once.
                    case 21:
                        if (this.spawnTimer <= 0) {
                            this.subState = 4;
                            spawnEffect(3 | this.direction, 12, this, 16);
                            break;
                        }
                        break;
                    default:
                        switch (this.actionState) {
                            // Casting. The projectile and its flash appear only on frame 1. For
                            // spells 1, 2, 8 and 27 the flash sits 20 pixels toward +x when
                            // direction is 0 (toward -x otherwise) and 6 pixels up (6144 >> 10).
                            // Other spells place it on the hero.
                            case 5:
                                if (this.frameTick == 1) {
                                    spawnProjectile(this.level);
                                    switch (this.level) {
                                        case 1:
                                        case 2:
                                        case 8:
                                        case 27:
                                            spawnEffect(15, 12, this.posX + ((this.direction == 0 ? 20 : -20) << 10), this.posY - 6144);
                                            break;
                                        default:
                                            spawnEffect(15, 12, this);
                                            break;
                                    }
                                }
                                if (isAnimEnded()) {
                                    spawnDrop(0, this.signBits, this.direction);
                                    break;
                                }
                                break;
                            case 6:
                                if (this.spawnTimer <= 0) {
                                    spawnDrop(0, this.signBits, this.direction);
                                    break;
                                }
                                break;
                            // Action 10 is the flight started by launch and hopBack. When its
                            // timer ends the hero stops, is marked dead and moves to action 12.
                            case 10:
                                if (this.spawnTimer <= 0) {
                                    spawnDrop(12, this.signBits, this.direction);
                                    this.nextVelX = 0;
                                    this.nextVelY = 0;
                                    this.dead = true;
                                    break;
                                }
                                break;
                            // Action 12 runs twice. When the timer first ends with dead set, the
                            // hero makes a small second bounce whose horizontal side follows
                            // respawnTimer, the speed that launch stored. When that bounce ends,
                            // dead is clear. A hero with hitCount <= 0 then switches MainCanvas to
                            // screen state 9 and pauses the stage; any other hero returns to
                            // action 0.
                            case 12:
                                if (this.spawnTimer <= 0) {
                                    if (this.dead) {
                                        this.dead = false;
                                        this.nextVelY = -6144;
                                        this.stepY = 2048;
                                        this.nextVelX = this.respawnTimer > 0 ? 2048 : -2048;
                                        this.locked = true;
                                        // The timer covers the whole arc: the frames stepY needs
                                        // to cancel nextVelY, doubled for the fall. Here |(-6144 *
                                        // 2) / 2048| = 6, and the sign flip is needed because
                                        // nextVelY is negative.
                                        this.spawnTimer = (this.nextVelY * 2) / this.stepY;
                                        if (this.spawnTimer < 0) {
                                            this.spawnTimer = -this.spawnTimer;
                                            break;
                                        }
                                    } else if (this.hitCount <= 0) {
                                        MainCanvas.screenState = 9;
                                        this.stage.paused = true;
                                        this.camera.recordStartTime();
                                        this.camera.overlay.update();
                                        break;
                                    } else {
                                        spawnDrop(0, this.signBits, this.direction);
                                        break;
                                    }
                                }
                                break;
                            // Action 18 is started by cancelAttack. After frame 2 it moves the
                            // hero 2 pixels per frame toward -x when direction is 0 and toward +x
                            // otherwise. nextVelX was zeroed above, so this is a steady speed, not
                            // an acceleration. At the end frameTick is pinned to the last frame
                            // before the return to action 0.
                            case 18:
                                if (isAnimEnded()) {
                                    this.frameTick = this.frameCount - 1;
                                    spawnDrop(0, this.signBits, this.direction);
                                    break subStates;
                                } else if (this.frameTick > 2) {
                                    if (this.direction == 0) {
                                        this.nextVelX -= 2048;
                                        break subStates;
                                    } else {
                                        this.nextVelX += 2048;
                                        break subStates;
                                    }
                                }
                                break subStates;
                            // Action 19 follows an equip; with spriteId 7 it does not end here.
                            case 19:
                                if (this.spriteId != 7 && isAnimEnded()) {
                                    spawnDrop(0, this.signBits, this.direction);
                                    break;
                                }
                        }
                        // Lunges. On frame 1 of action 3 the hero is pushed 8 pixels (8192), and
                        // on frame 1 of action 4 by 20 pixels (20480). nextVelX is rebuilt every
                        // frame, so each push is a single-frame jump, not a lasting speed.
                        if (this.actionState == 3) {
                            if (this.frameTick == 1) {
                                // Only the top four bits of direction are tested, so any facing flag
                                // stored there counts as "facing left".
                                if ((this.direction & (-268435456)) != 0) {
                                    this.nextVelX -= 8192;
                                } else {
                                    this.nextVelX += 8192;
                                }
                            }
                        } else if (this.actionState == 4 && this.frameTick == 1) {
                            if ((this.direction & (-268435456)) != 0) {
                                this.nextVelX -= 20480;
                            } else {
                                this.nextVelX += 20480;
                            }
                        }
                        // Combo resolution when a swing ends. A queued follow-up advances only if
                        // the swing hit: spriteId 4 alternates spawnDrop(2) and spawnDrop(3)
                        // through charging, 5 goes to spawnDrop(4) and 6 goes to spawnDrop(2).
                        // After a miss, a queued follow-up restarts with spawnDrop(2). With
                        // nothing queued the combo state clears, and actions 2 to 4 return to 0.
                        if (isAnimEnded()) {
                            if (this.attackFlag != 0) {
                                this.attackFlag = 0;
                                if (this.comboHit) {
                                    this.comboHit = false;
                                    switch (this.spriteId) {
                                        case 4:
                                            if (this.charging) {
                                                this.charging = false;
                                                spawnDrop(3, this.signBits, this.direction);
                                                break;
                                            } else {
                                                spawnDrop(2, this.signBits, this.direction);
                                                this.charging = true;
                                                break;
                                            }
                                        case 5:
                                            spawnDrop(4, this.signBits, this.direction);
                                            break;
                                        case 6:
                                            spawnDrop(2, this.signBits, this.direction);
                                            break;
                                    }
                                } else {
                                    spawnDrop(2, this.signBits, this.direction);
                                }
                            } else {
                                this.comboHit = false;
                                this.charging = false;
                                if (this.actionState == 2 || this.actionState == 3 || this.actionState == 4) {
                                    spawnDrop(0, this.signBits, this.direction);
                                }
                            }
                        }
                        // On every frame of a swing with sprites 4 to 6, the stage's actors are
                        // scanned for attached monsters other than the hero. Each monster that
                        // both canHit and tryAttack accept sets comboHit and gains one stunTimer
                        // point.
                        switch (this.spriteId) {
                            case 4:
                            case 5:
                            case 6:
                                Hero owner = this;
                                int[] iArr2 = new int[1];
                                iArr2[0] = 0;
                                iArr = iArr2;
                                // getActors writes into iArr[0] how many entries of the returned
                                // array are valid, so the loop stops there and not at the array's
                                // length.
                                Sprite[] actors = owner.stage.getActors(iArr);
                                int i2 = 0;
                                while (i2 < iArr[0]) {
                                    Sprite actor = actors[i2];
                                    if (actor.attached && actor != owner && actor.isMobType()) {
                                        Monster target = (Monster) actor;
                                        if (owner.canHit(target) && target.tryAttack((Sprite) owner)) {
                                            this.comboHit = true;
                                            target.stunTimer++;
                                        }
                                    }
                                    i2++;
                                }
                                break;
                        }
                        break;
                }
            }
            // Input is read only while canAct holds: hitCount above zero, not locked, and not in
            // action 11 or 18.
            if (canAct()) {
                GameCanvas canvas = this.camera.getEngine();
                int keyCode = canvas.pollKey();
                switch (keyCode) {
                    // Key 256 moves to the next talisman once Sprite.player's cooldown has run
                    // out. Going past the last slot or onto an empty slot wraps to 0. Example:
                    // with slots [A, B, empty…] and index 1, the next press reaches slot 2, finds
                    // it empty and selects A.
                    case 256:
                        if (Sprite.player.cooldown <= 0) {
                            Stage.showEffect(1, 29, 161, 12, 12, 16777215);
                            if (this.talismanIndex < this.talismans.length - 1) {
                                this.talismanIndex++;
                            } else {
                                this.talismanIndex = 0;
                            }
                            if (this.talismans[this.talismanIndex] == null) {
                                this.talismanIndex = 0;
                            }
                            this.level = this.talismans[this.talismanIndex].getMagicId();
                            return;
                        }
                        return;
                    // Key 1024 casts the active spell, except in actions 9 to 12 or while already
                    // casting (action 5). The cast needs stamina of at least getManaCost(level)
                    // and an expired cooldown, and the spell's own getManaCost then becomes the
                    // cooldown length. With too little stamina it only sets Stage.flashTimer to 1.
                    case 1024:
                        if (this.actionState < 9 || this.actionState > 12) {
                            if (this.actionState == 5) {
                                return;
                            }
                            if (this.stamina >= getManaCost(this.level)) {
                                if (this.cooldown <= 0) {
                                    this.stamina -= getManaCost(this.level);
                                    this.cooldown = this.talismans[this.talismanIndex].getManaCost();
                                    this.maxCooldown = this.cooldown;
                                    spawnDrop(5, this.signBits, this.direction);
                                    return;
                                }
                                return;
                            }
                            Stage.flashTimer = 1;
                            return;
                        }
                        return;
                    // Key 8192 takes pendingSet. Captions depend on the piece's rarity and on the
                    // set level before the swap: a piece of another rarity breaks a full set, and
                    // a same-rarity piece replaces one. If the level is -N (four of five pieces of
                    // rarity N) and the new piece has rarity N, result records N so that a
                    // completion caption can follow the swap.
                    case 8192:
                        if (this.pendingSet != null) {
                            this.pendingSet.equipped = true;
                            int result = 0;
                            switch (this.pendingSet.rarity) {
                                case 0:
                                    switch (getSetLevel()) {
                                        case 1:
                                            Stage.setCaption("无畏套装已失效", 10);
                                            break;
                                        case 2:
                                            Stage.setCaption("霜之哀伤套装已失效", 10);
                                            break;
                                        case 3:
                                            Stage.setCaption("古尔丹套装已失效", 10);
                                            // Losing a full level-3 set resets the base stats and
                                            // sets stamina to the base maxStamina that recalcStats
                                            // just computed, so the set's cap of 500 no longer
                                            // applies.
                                            recalcStats();
                                            this.stamina = this.maxStamina;
                                            break;
                                    }
                                    break;
                                case 1:
                                    switch (getSetLevel()) {
                                        case -1:
                                            result = 1;
                                            break;
                                        case 1:
                                            Stage.setCaption("无畏套装已更换", 20);
                                            break;
                                        case 2:
                                            Stage.setCaption("霜之哀伤套装已失效", 10);
                                            break;
                                        case 3:
                                            Stage.setCaption("古尔丹套装已失效", 10);
                                            recalcStats();
                                            this.stamina = this.maxStamina;
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (getSetLevel()) {
                                        case -2:
                                            result = 2;
                                            break;
                                        case 1:
                                            Stage.setCaption("无畏套装已失效", 10);
                                            break;
                                        case 2:
                                            Stage.setCaption("霜之哀伤套装已更换", 10);
                                            break;
                                        case 3:
                                            Stage.setCaption("古尔丹套装已失效", 10);
                                            recalcStats();
                                            this.stamina = this.maxStamina;
                                            break;
                                    }
                                    break;
                                case 3:
                                    switch (getSetLevel()) {
                                        case -3:
                                            result = 3;
                                            break;
                                        case 1:
                                            Stage.setCaption("无畏套装已失效", 10);
                                            break;
                                        case 2:
                                            Stage.setCaption("霜之哀伤套装已失效", 10);
                                            break;
                                        case 3:
                                            Stage.setCaption("古尔丹套装已更换", 10);
                                            break;
                                    }
                                    break;
                            }
                            // If the slot is already equipped, the two items trade places through
                            // tempSet: the slot gets the new item, and pendingSet ends up holding
                            // the old one before approachTarget is called on it. Otherwise the new
                            // item fills the slot and pendingSet is reset.
                            if (this.sets[this.pendingSet.category].equipped) {
                                this.tempSet.copyFrom(this.pendingSet);
                                this.pendingSet.copyFrom(this.sets[this.pendingSet.category]);
                                this.pendingSet.approachTarget(this);
                                this.sets[this.pendingSet.category].copyFrom(this.tempSet);
                            } else {
                                this.sets[this.pendingSet.category].copyFrom(this.pendingSet);
                                this.pendingSet.reset();
                            }
                            int i3 = this.pendingSet.category;
                            Hero hero = this;
                            // The slot icon effect is placed at x = 78 + 17 * category and y =
                            // 193; category 2, for example, gives x = 112.
                            Stage.showEffect(1, (i3 * 17) + 78, 193, 12, 12, 16777215);
                            hero.refreshStats(false);
                            this.pendingSet = null;
                            // getSetLevel is asked again after refreshStats, so these captions
                            // appear only when the swap actually completed a full set of the
                            // recorded rarity.
                            if (result == 1 && getSetLevel() == 1) {
                                Stage.setCaption("唤醒无畏套装最大潜能", 20);
                            } else if (result == 2 && getSetLevel() == 2) {
                                Stage.setCaption("唤醒霜之哀伤套装最大潜能", 20);
                            } else if (result == 3 && getSetLevel() == 3) {
                                Stage.setCaption("古尔丹套装－－拥有远古强大力量", 20);
                            }
                            spawnDrop(19, this.signBits, this.direction);
                            return;
                        }
                        // With no pendingSet, key 8192 falls through to the movement handling
                        // below, as an unhandled key does; every other handled key returns.
                        break;
                }
                // Direction states apply only outside actions 5 to 12. State 1 sets 6 pixels per
                // frame toward -x with Integer.MIN_VALUE as signBits and direction, and state 2
                // sets 6 toward +x with 0. State 4 sets 4 pixels toward -y with signBits 1, and
                // state 8 sets 4 toward +y with signBits 2. spawnDrop(1, …) is called again only
                // when actionState or signBits differ.
                switch (canvas.getKeyState()) {
                    case 1:
                        if (this.actionState < 5 || this.actionState > 12) {
                            this.nextVelX = -6144;
                            if (!(this.actionState == 1 && this.signBits == Integer.MIN_VALUE)) {
                                spawnDrop(1, Integer.MIN_VALUE, Integer.MIN_VALUE);
                                return;
                            }
                        }
                        return;
                    case 2:
                        if (this.actionState < 5 || this.actionState > 12) {
                            this.nextVelX = 6144;
                            if (!(this.actionState == 1 && this.signBits == 0)) {
                                spawnDrop(1, 0, 0);
                                return;
                            }
                        }
                        return;
                    case 4:
                        if (this.actionState < 5 || this.actionState > 12) {
                            this.nextVelY = -4096;
                            if (!(this.actionState == 1 && this.signBits == 1)) {
                                spawnDrop(1, 1, this.direction);
                                return;
                            }
                        }
                        return;
                    case 8:
                        if (this.actionState < 5 || this.actionState > 12) {
                            this.nextVelY = 4096;
                            if (!(this.actionState == 1 && this.signBits == 2)) {
                                spawnDrop(1, 2, this.direction);
                                return;
                            }
                        }
                        return;
                    // Attack key, below action 9. Outside the combo sprites 4 to 6 it calls
                    // spawnDrop(2) at once. During one of them it only queues the next hit in
                    // attackFlag, which the animation-end code above acts on.
                    case 16:
                        if (this.actionState < 9) {
                            boolean active = false;
                            switch (this.spriteId) {
                                case 4:
                                case 5:
                                case 6:
                                    active = true;
                                    break;
                            }
                            if (!active) {
                                spawnDrop(2, this.signBits, this.direction);
                                return;
                            } else if (this.attackFlag == 0) {
                                this.attackFlag = -1;
                                return;
                            } else {
                                return;
                            }
                        }
                        return;
                    // With no key held, a hero in action 1 returns to action 0.
                    default:
                        if (this.actionState == 1) {
                            spawnDrop(0, this.signBits, this.direction);
                            return;
                        }
                        return;
                }
            }
        }
    }

    /**
     * Applies one frame of movement from nextVelX and nextVelY. While locked, stepY is added as
     * gravity and only the loose wall tests run. Otherwise the ceiling and ground tests run when
     * moving vertically, and the two wall tests run when not. homeY follows posY on the ground and
     * anchors the arc while locked.
     */
    public final void step() {
        advanceFrame();

        // Gravity is added before the velocity is copied, so the first arc step already uses
        // nextVelY + stepY. For launch that is -16384 + 2048 = -14336; the hero rises for seven
        // steps, has zero speed on the eighth and is back at homeY on the fifteenth.
        if (this.locked) {
            this.nextVelY += this.stepY;
        }
        this.velX = this.nextVelX;
        this.velY = this.nextVelY;
        if (!this.locked) {
            if (this.velY != 0) {
                hitCeiling();
                landOnGround();
            } else {
                hitWallLeft();
                hitWallRight();
            }
        } else {
            // In an arc posY is the height above homeY, not a place on the floor: a floor test
            // here would take a blocked column for ground and leave the hero hanging in the air.
            hitWallRightLoose();
            hitWallLeftLoose();
        }
        this.posX += this.velX;
        this.posY += this.velY;
        if (!this.locked) {
            this.homeY = this.posY;
        }
        // Landing happens once the arc brings posY back to homeY or past it. An actor of type 12
        // is placed one pixel above the landing point, and velocities, gravity and posY are reset
        // before the lock is released.
        if (this.locked && this.posY >= this.homeY) {
            Actor actor = (Actor) this.stage.spawnActor(12, -1);
            if (actor != null) {
                actor.placeAt(20 | this.direction, this.posX >> 10, (this.posY >> 10) - 1);
                actor.attached = true;
                actor.owner = this;
                actor.stateTimer = 0;
                actor.state = 0;
            }
            this.nextVelY = 0;
            this.nextVelX = 0;
            this.stepY = 0;
            this.stepX = 0;
            this.posY = this.homeY;
            this.locked = false;
        }
    }

    /**
     * Clears the queued follow-up on Sprite.player and starts action 18, the slide that spawnBoss
     * handles.
     */
    public final void cancelAttack() {
        Hero player = Sprite.player;
        player.attackFlag = 0;
        spawnDrop(18, this.signBits, this.direction);
    }

    public final void clearAttackFlag() {
        this.attackFlag = 0;
    }

    public final void incIdle() {
        if (!MainCanvas.checkSlot13()) {
            this.idleTicks++;
        }
    }

    /**
     * True once idleTicks exceeds 2, that is, after three counted incIdle calls since the last
     * reset by spawnBoss or launch.
     */
    public final boolean isIdle() {
        return this.idleTicks > 2;
    }

    /**
     * Examples: spell 4 costs 80, spell 27 costs 60 and spell 26 costs 80. Any other id, such as
     * 0, costs 20 like spell 1.
     */
    private int getManaCost(int magicId) {
        switch (magicId) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return manaCosts[magicId - 1];
            case 26:
                return manaCosts[9];
            case 27:
                return manaCosts[8];
            default:
                return manaCosts[0];
        }
    }

    public final boolean canAct() {
        // hitCount <= 0 counts as dead here, and locked covers the whole arc of launch, hopBack or
        // the death bounce.
        if (this.hitCount <= 0 || this.locked || this.actionState == 11 || this.actionState == 18) {
            return false;
        }
        return true;
    }

    public final int getDrawX(int frame) {
        return super.getDrawX(frame);
    }

    public final int getDrawY(int frame) {
        return super.getDrawY(frame);
    }

    /**
     * Restores the hero from the layout that save writes. The experience bounds are recomputed
     * from heroLevel, not read from the record.
     */
    public final void load(byte[] buffer) {
        int i;
        this.heroLevel = ResourceReader.unpackInt(buffer, 0, 1);
        this.prevLevelExp = (((this.heroLevel - 1) * 100) * (this.heroLevel - 1)) + (((this.heroLevel - 1) * 100) * 2);
        this.nextLevelExp = ((this.heroLevel * 100) * this.heroLevel) + ((this.heroLevel * 100) * 2);
        this.hitCount2 = ResourceReader.unpackInt(buffer, 1, 3);
        for (i = 0; i < this.skillLevels.length; i++) {
            this.skillLevels[i] = ResourceReader.unpackInt(buffer, (i * 2) + 4, 2);
        }
        this.stats[0] = ResourceReader.unpackInt(buffer, 24, 3);
        this.stats[1] = ResourceReader.unpackInt(buffer, 27, 3);
        this.hitCount = ResourceReader.unpackInt(buffer, 30, 2);
        this.stamina = ResourceReader.unpackInt(buffer, 32, 2);
        // Byte 34 is read only while MainCanvas.currentLevel is below 19. Level 23 maps to 18, and
        // the other levels from 19 up are left as they are.
        if (MainCanvas.currentLevel < 19) {
            MainCanvas.currentLevel = buffer[34];
        } else if (MainCanvas.currentLevel == 23) {
            MainCanvas.currentLevel = 18;
        }
        for (i = 0; i < this.sets.length; i++) {
            this.sets[i].load(buffer, (i << 2) + 35);
        }
        for (i = 0; i < 10; i++) {
            this.talismans[i] = null;
        }
        // Talismans are rebuilt through addTalisman, stopping at the first zero id. Each call
        // selects the spell it adds, so the active id in byte 67 is read afterwards and searched
        // for, with slot 0 as the fallback when it is absent.
        for (i = 0; i < 10; i++) {
            int magicId = ResourceReader.unpackInt(buffer, i + 55, 1);
            if (magicId == 0) {
                break;
            }
            addTalisman(magicId);
        }
        StoryController.enteredScene3 = ResourceReader.unpackInt(buffer, 68, 1) != 0;
        StoryController.enteredScene9 = ResourceReader.unpackInt(buffer, 69, 1) != 0;
        StoryController.enteredScene10 = ResourceReader.unpackInt(buffer, 70, 1) != 0;
        StoryController.enteredScene13 = ResourceReader.unpackInt(buffer, 71, 1) != 0;
        StoryController.enteredScene15 = ResourceReader.unpackInt(buffer, 72, 1) != 0;
        this.level = ResourceReader.unpackInt(buffer, 67, 1);
        int activeMagicId = this.level;
        Hero hero = this;
        int index = 0;
        for (int i2 = 0; i2 < hero.talismans.length; i2++) {
            if (hero.talismans[i2] != null && hero.talismans[i2].getMagicId() == activeMagicId) {
                index = i2;
                break;
            }
        }
        talismanIndex = index;
        // refreshStats(false) rebuilds the derived stats but keeps the hitCount and stamina just
        // read from the record.
        refreshStats(false);
    }

    /**
     * Packs the hero into a 150-byte record, writing wider values low byte first. The fields are:
     * 0 heroLevel; 1–3 hitCount2; 4–13 five skill levels of two bytes each; 24–29 stats; 30–31
     * hitCount; 32–33 stamina; 34 level; 35 onward the five sets at stride 4; 55–64 talisman ids;
     * 67 active id; 68–72 story flags. Each field keeps only its low bytes, and unwritten bytes
     * stay 0.
     */
    public final byte[] save() {
        int i;
        byte[] data = new byte[150];
        data[0] = (byte) this.heroLevel;
        for (i = 0; i < 3; i++) {
            data[i + 1] = (byte) (this.hitCount2 >> (i << 3));
        }
        for (i = 0; i < this.skillLevels.length; i++) {
            for (int j = 0; j < 2; j++) {
                data[(j + 4) + (i << 1)] = (byte) (this.skillLevels[i] >> (j << 3));
            }
        }
        for (i = 0; i < 3; i++) {
            data[i + 24] = (byte) (this.stats[0] >> (i << 3));
        }
        for (i = 0; i < 3; i++) {
            data[i + 27] = (byte) (this.stats[1] >> (i << 3));
        }
        // A dead hero is refilled before writing, so a record never stores zero hitCount; this
        // also refills the live hero.
        if (this.hitCount <= 0) {
            this.hitCount = this.maxCharge;
            this.stamina = this.maxStamina;
        }
        for (i = 0; i < 2; i++) {
            data[i + 30] = (byte) (this.hitCount >> (i << 3));
        }
        for (i = 0; i < 2; i++) {
            data[i + 32] = (byte) (this.stamina >> (i << 3));
        }
        // From level 19 on, byte 34 stays 0.
        if (MainCanvas.currentLevel < 19) {
            data[34] = (byte) MainCanvas.currentLevel;
        }
        for (i = 0; i < this.sets.length; i++) {
            this.sets[i].save(data, (i << 2) + 35);
        }
        for (i = 0; i < this.talismans.length; i++) {
            if (this.talismans[i] != null) {
                data[i + 55] = (byte) this.talismans[i].getMagicId();
            } else {
                data[i + 55] = (byte) 0;
            }
        }
        data[68] = StoryController.enteredScene3 ? (byte) 1 : (byte) 0;
        data[69] = StoryController.enteredScene9 ? (byte) 1 : (byte) 0;
        data[70] = StoryController.enteredScene10 ? (byte) 1 : (byte) 0;
        data[71] = StoryController.enteredScene13 ? (byte) 1 : (byte) 0;
        data[72] = StoryController.enteredScene15 ? (byte) 1 : (byte) 0;
        data[67] = (byte) this.level;
        return data;
    }

    /**
     * Base stats from skill levels, using integer division. The new-game skills 24, 16, 20 and 10
     * give attack 12, maxCharge 88, defense 4, maxStamina 84 and bonusDefense 10. The cheat flag
     * then overrides attack, defense, maxStamina, stamina and stats[0].
     */
    private void recalcStats() {
        this.attack = this.skillLevels[0] / 2;
        this.maxCharge = (this.skillLevels[0] * 3) + 16;
        this.defense = this.skillLevels[1] / 4;
        this.maxStamina = 4 + (this.skillLevels[2] << 2);
        this.bonusDefense = 8 + (this.skillLevels[3] / 4);
        if (MainCanvas.cheatEnabled) {
            this.attack = 1000;
            this.defense = 1000;
            this.maxStamina = 10000;
            this.stamina = 10000;
            this.stats[0] = 10000;
        }
    }

    /**
     * Rebuilds the derived stats from scratch on every call, because recalcStats runs first;
     * bonuses therefore never stack across calls. isReset also refills hitCount and stamina to the
     * new maxima.
     */
    public final void refreshStats(boolean isReset) {
        recalcStats();
        Hero hero = this;
        int[] iArr = {0, 0};
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        // Each equipped item adds its defense value to attack when its attack field is 0, and to
        // defense when that field is 1; other values add nothing.
        while (i3 < hero.sets.length) {
            if (hero.sets[i3].equipped) {
                if (hero.sets[i3].attack == 0) {
                    i += hero.sets[i3].defense;
                } else if (hero.sets[i3].attack == 1) {
                    i2 += hero.sets[i3].defense;
                }
            }
            i3++;
        }
        iArr[0] = i;
        iArr[1] = i2;

        this.attack += iArr[0];
        this.defense += iArr[1];
        // Only full sets give a bonus. Level 1 adds 10% and level 2 adds 30%, computed as (x / 10)
        // * 3, so attack 20 becomes 22 or 26. Level 3 adds a flat 150 attack and 100 defense and
        // fixes maxStamina at 500 and bonusDefense at 50.
        if (getSetLevel() == 1) {
            this.attack += this.attack / 10;
            this.defense += this.defense / 10;
        } else if (getSetLevel() == 2) {
            this.attack += (this.attack / 10) * 3;
            this.defense += (this.defense / 10) * 3;
        } else if (getSetLevel() == 3) {
            this.attack += 150;
            this.defense += 100;
            this.maxCharge = (this.skillLevels[0] * 3) + 16;
            this.maxStamina = 500;
            this.bonusDefense = 50;
        }
        if (isReset) {
            this.hitCount = this.maxCharge;
            this.stamina = this.maxStamina;
        }
    }

    /**
     * New-game state: level 1 with 0 of 300 experience, base skills 24, 16, 20 and 10, stats[0] at
     * 200, nothing equipped and only spell 2. With the cheat flag it holds spells 1–8, 27 and 26,
     * filling all ten slots. The story flags are cleared, and refreshStats(true) fills hitCount
     * and stamina.
     */
    public final void reset2() {
        this.heroLevel = 1;
        this.prevLevelExp = (((this.heroLevel - 1) * 100) * (this.heroLevel - 1)) + (((this.heroLevel - 1) * 100) * 2);
        this.nextLevelExp = ((this.heroLevel * 100) * this.heroLevel) + ((this.heroLevel * 100) * 2);
        this.hitCount2 = 0;
        this.skillLevels[0] = 24;
        this.skillLevels[1] = 16;
        this.skillLevels[2] = 20;
        this.skillLevels[3] = 10;
        for (int i = 4; i < this.skillLevels.length; i++) {
            this.skillLevels[i] = 0;
        }
        this.stats[0] = 200;
        this.stats[1] = 0;
        if (this.hitCount <= 0) {
            this.hitCount = this.maxCharge;
        }
        for (int i2 = 0; i2 < 5; i2++) {
            this.sets[i2].equipped = false;
        }
        for (int i3 = 0; i3 < 10; i3++) {
            this.talismans[i3] = null;
        }
        addTalisman(2);
        if (MainCanvas.cheatEnabled) {
            for (int i4 = 0; i4 < 10; i4++) {
                this.talismans[i4] = null;
            }
            for (int i5 = 1; i5 < 9; i5++) {
                addTalisman(i5);
            }
            addTalisman(27);
            addTalisman(26);
        }
        StoryController.enteredScene3 = false;
        StoryController.enteredScene9 = false;
        StoryController.enteredScene10 = false;
        StoryController.enteredScene13 = false;
        StoryController.enteredScene15 = false;
        refreshStats(true);
    }

    /**
     * Adds the victim's hitCount2 to the hero's, but only while the hero is alive. One call raises
     * at most one level: from 250, a gain of 600 reaches 850, past both 300 and 800, yet only
     * level 2 is reached until the next gain. Each level adds 2, 1, 2 and 1 to the first four
     * skills and refills hitCount and stamina.
     */
    public final void gainExp(Monster victim) {
        if (this.hitCount > 0) {
            this.hitCount2 += victim.hitCount2;
            if (this.hitCount2 >= this.nextLevelExp) {
                this.heroLevel++;
                this.prevLevelExp = (((this.heroLevel - 1) * 100) * (this.heroLevel - 1)) + (((this.heroLevel - 1) * 100) * 2);
                this.nextLevelExp = ((this.heroLevel * 100) * this.heroLevel) + ((this.heroLevel * 100) * 2);
                int[] iArr = this.skillLevels;
                iArr[0] = iArr[0] + 2;
                iArr = this.skillLevels;
                iArr[1] = iArr[1] + 1;
                iArr = this.skillLevels;
                iArr[2] = iArr[2] + 2;
                iArr = this.skillLevels;
                iArr[3] = iArr[3] + 1;
                refreshStats(true);
                this.levelUp = true;
            }
        }
    }

    /**
     * Draws sprite 49 at posX and homeY, which stays at ground level while posY rises in an arc.
     * Then it draws the hero, unless subState is 4. For combo sprites 4 to 6 it adds an overlay
     * from sprite 33 on frames 1 and 2. The overlay's third argument combines spriteId - 4 with
     * the top bit of flags, and its fourth argument is 0 on frame 1 and 1 on frame 2.
     */
    public final void paint(Graphics g, int offsetX, int offsetY) {
        AnimationSprite.getCached(49).drawFrame(g, (this.posX >> 10) - offsetX, (this.homeY >> 10) - offsetY, 0, 0, 0);
        if (this.subState != 4) {
            super.paint(g, offsetX, offsetY);
        }
        AnimationSprite sprite = AnimationSprite.getCached(33);
        int drawX = (this.posX >> 10) - offsetX;
        int drawY = (this.posY >> 10) - offsetY;
        int flip = this.flags & (-2147483648);
        switch (this.spriteId) {
            case 4:
                switch (this.frameTick) {
                    case 1:
                        sprite.drawFrame(g, drawX, drawY, 0 | flip, 0, 0);
                        return;
                    case 2:
                        sprite.drawFrame(g, drawX, drawY, 0 | flip, 1, 0);
                        return;
                    default:
                        return;
                }
            case 5:
                switch (this.frameTick) {
                    case 1:
                        sprite.drawFrame(g, drawX, drawY, 1 | flip, 0, 0);
                        return;
                    case 2:
                        sprite.drawFrame(g, drawX, drawY, 1 | flip, 1, 0);
                        return;
                    default:
                        return;
                }
            case 6:
                switch (this.frameTick) {
                    case 1:
                        sprite.drawFrame(g, drawX, drawY, 2 | flip, 0, 0);
                        return;
                    case 2:
                        sprite.drawFrame(g, drawX, drawY, 2 | flip, 1, 0);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Throws the hero into a locked arc in action 10. A direction of -1 takes the side from
     * Sprite.player's facing, where nonzero means +x. Otherwise 0 gives +x and any other value
     * gives -x. respawnTimer keeps the horizontal speed for the bounce in action 12, and
     * spawnTimer becomes |-32768 / 2048| = 16.
     */
    public final void launch(int direction) {
        this.subState = 0;
        if (direction == -1) {
            this.nextVelX = Sprite.player.direction != 0 ? 4096 : -4096;
        } else {
            this.nextVelX = direction == 0 ? 4096 : -4096;
        }
        this.respawnTimer = this.nextVelX;
        this.nextVelY = -16384;
        this.stepY = 2048;
        spawnDrop(10, this.signBits, this.direction);
        this.locked = true;
        this.spawnTimer = (this.nextVelY * 2) / this.stepY;
        if (this.spawnTimer < 0) {
            this.spawnTimer = -this.spawnTimer;
        }
        this.idleTicks = 0;
    }

    /**
     * A flatter arc than launch: 15 pixels per frame toward -x, starting 3 pixels up, with stepY
     * 512. That gives spawnTimer |-6144 / 512| = 12, and the hero is back at homeY on step 11.
     */
    public final void hopBack() {
        this.nextVelX = -15360;
        this.nextVelY = -3072;
        this.stepY = 512;
        spawnDrop(10, this.signBits, this.direction);
        this.locked = true;
        this.spawnTimer = (this.nextVelY * 2) / this.stepY;
        if (this.spawnTimer < 0) {
            this.spawnTimer = -this.spawnTimer;
        }
    }

    /**
     * The script's countdown ran out ("主角死亡，或时限到达"): the hero is thrown down with no
     * life left, so the death landing in action 12 ends the mission.
     */
    public final void endAction() {
        this.hitCount = 0;
        launch(-1);
    }

    /**
     * The ally died ("主角或吉安娜死亡"): the mission ends as when the countdown runs out.
     */
    public final void refresh() {
        endAction();
    }

    /**
     * Counts spawnTimer down once per call. When it runs out, the hero returns to action 0 and
     * Stage.inEvent is cleared.
     */
    public final void endPause() {
        this.spawnTimer--;
        if (this.spawnTimer <= 0) {
            spawnDrop(0, this.signBits, this.direction);
            Stage.inEvent = false;
        }
    }

    /**
     * Runs the same countdown as endPause, but also passes the remaining time to renderStatus on
     * each call, so the flash colour and the lightning follow the timer. When it ends, shaking is
     * cleared as well.
     */
    public final void paint(Graphics g) {
        this.spawnTimer--;
        renderStatus(g, this.spawnTimer);
        if (this.spawnTimer <= 0) {
            spawnDrop(0, this.signBits, this.direction);
            Stage.inEvent = false;
            this.shaking = false;
        }
    }

    /**
     * Classifies the equipped pieces: 1, 2 or 3 when all five slots carry rarity 1, 2 or 3; -1, -2
     * or -3 when exactly four do; 0 otherwise. Rarity-0 pieces and unequipped slots count toward
     * no rarity. Example: four rarity-2 pieces and one rarity-1 piece give -2.
     */
    public final int getSetLevel() {
        int fullBlue = 0;
        int fullOrange = 0;
        int fullPurple = 0;
        for (int i = 0; i < this.sets.length; i++) {
            if (this.sets[i].equipped) {
                if (this.sets[i].rarity == 1) {
                    fullBlue++;
                } else if (this.sets[i].rarity == 2) {
                    fullOrange++;
                } else if (this.sets[i].rarity == 3) {
                    fullPurple++;
                }
            }
        }
        if (fullBlue == this.sets.length) {
            return 1;
        }
        if (fullOrange == this.sets.length) {
            return 2;
        }
        if (fullPurple == this.sets.length) {
            return 3;
        }
        if (fullBlue == this.sets.length - 1) {
            return -1;
        }
        if (fullOrange == this.sets.length - 1) {
            return -2;
        }
        if (fullPurple == this.sets.length - 1) {
            return -3;
        }
        return 0;
    }

    /**
     * Puts magicId in the first empty slot and selects it through level and talismanIndex. If an
     * earlier slot already holds that id, that slot is selected and nothing is added, so ids stay
     * unique. When all ten slots are full, nothing is added, the last slot is selected and a
     * message is printed.
     */
    private void addTalisman(int magicId) {
        for (int i = 0; i < this.talismans.length; i++) {
            if (this.talismans[i] == null) {
                Hero hero = this;
                int magicId2 = magicId;
                int idx2 = i;
                boolean found = false;
                for (int i2 = 0; i2 < idx2; i2++) {
                    if (hero.talismans[i2].getMagicId() == magicId2) {
                        hero.level = magicId2;
                        hero.talismanIndex = i2;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    return;
                }
                this.talismans[i] = new Spell();
                this.talismans[i].setMagicId(magicId);
                this.level = this.talismans[i].getMagicId();
                this.talismanIndex = i;
                return;
            }
        }
        this.level = this.talismans[this.talismans.length - 1].getMagicId();
        this.talismanIndex = this.talismans.length - 1;
        System.out.println("magic Take out of length");
    }

    /**
     * Equips an item straight into its category slot, overwriting what was there, without captions
     * or the swap through pendingSet. Stats are rebuilt without refilling hitCount or stamina.
     */
    public final void equipSet(EquipItem set) {
        set.equipped = true;
        EquipItem item = set;
        Hero hero = this;
        hero.sets[set.category].copyFrom(item);
        Stage.showEffect(1, (set.category * 17) + 78, 193, 12, 12, 16777215);
        hero.refreshStats(false);
    }

    /**
     * Upgrade codes: 0 passes maxCharge / 4 to addCharge and 1 passes maxStamina / 3 to
     * addStamina. Codes 2–5 raise skillLevels[code - 2] by one, 6–13 add spells 1–8 (code - 5), 14
     * adds spell 27 and 15 adds spell 26. Codes 16–18 add 100, 200 or 400 to stats[0]. Skill
     * raises do not call refreshStats, so the derived stats change only at its next call.
     */
    public final void applyUpgrade(int upgradeType) {
        switch (upgradeType) {
            case 0:
                addCharge(this.maxCharge / 4);
                return;
            case 1:
                addStamina(this.maxStamina / 3);
                return;
            case 2:
            case 3:
            case 4:
            case 5:
                int[] iArr = this.skillLevels;
                int i = upgradeType;
                int i2 = 0;
                switch (i) {
                    case 2:
                        i2 = 0;
                        break;
                    case 3:
                        i2 = 1;
                        break;
                    case 4:
                        i2 = 2;
                        break;
                    case 5:
                        i2 = 3;
                        break;
                }
                iArr[i2] = iArr[i2] + 1;
                return;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                int i3 = upgradeType;
                int i4 = 0;
                switch (i3) {
                    case 6:
                        i4 = 1;
                        break;
                    case 7:
                        i4 = 2;
                        break;
                    case 8:
                        i4 = 3;
                        break;
                    case 9:
                        i4 = 4;
                        break;
                    case 10:
                        i4 = 5;
                        break;
                    case 11:
                        i4 = 6;
                        break;
                    case 12:
                        i4 = 7;
                        break;
                    case 13:
                        i4 = 8;
                        break;
                    case 14:
                        i4 = 27;
                        break;
                    case 15:
                        i4 = 26;
                        break;
                    default:
                        System.out.println(new StringBuffer().append("getConsumerMagicId error id= ").append(i3).toString());
                        break;
                }
                addTalisman(i4);
                return;
            case 16:
                this.stats[0] = this.stats[0] + 100;
                return;
            case 17:
                this.stats[0] = this.stats[0] + 200;
                return;
            case 18:
                this.stats[0] = this.stats[0] + 400;
                return;
            default:
                return;
        }
    }

    /**
     * Sets hitCount to 2 and plays effect 10 on Sprite.player.
     */
    public final void revive() {
        this.hitCount = 2;
        spawnEffect(10, 12, Sprite.player);
    }

    /**
     * Flashes white (0xFFFFFF) for category 5 or 7 and black otherwise. For categories 3 to 24 it
     * also draws lightning in a column 12 pixels toward -x of the player when the player's
     * direction is 0, toward +x otherwise, from 90 pixels above the player (92160 >> 10) down to
     * the engine's cameraY. With paint(Graphics)'s countdown, a value of 5 flashes white with
     * lightning and 2 flashes black without.
     */
    public final void renderStatus(Graphics g, int category) {
        switch (category) {
            case 5:
            case 7:
                Stage.startFlash(1, 16777215);
                break;
            default:
                Stage.startFlash(1, 0);
                break;
        }
        if (category > 2 && category < 25) {
            int wallX = Sprite.player.posX + (Sprite.player.direction == 0 ? -12288 : 12288);
            this.stage.drawLightning(g, wallX, Sprite.player.posY - 92160, wallX, this.camera.getEngine().cameraY, 16777215, 16711790);
            this.stage.drawLightning(g, wallX, Sprite.player.posY - 92160, wallX, this.camera.getEngine().cameraY, 16777215, 16711790);
        }
    }

    /**
     * Reacts to a touching actor according to its state. States 1 and 20 start the delayed
     * sequence through subStates 21 and 4, and most other listed states launch the hero with a
     * state-specific effect. States not listed do nothing.
     */
    public final void onCollide(Sprite other) {
        Actor actor = (Actor) other;
        switch (actor.state) {
            case 1:
            case 20:
                this.subState = 21;
                spawnDrop(11, this.signBits, this.direction);
                this.spawnTimer = 3;
                spawnEffect(13, 12, this);
                return;
            case 2:
            case 12:
            case 18:
            case 21:
            case 25:
                // launch receives Integer.MIN_VALUE when the actor lies toward +x and 0 otherwise,
                // so the knock-back always points away from the actor.
                launch(other.posX - this.posX > 0 ? Integer.MIN_VALUE : 0);
                spawnEffect(2 | this.direction, 12, this, 15);
                return;
            case 3:
                launch(other.posX - this.posX > 0 ? Integer.MIN_VALUE : 0);
                spawnEffect(14, 12, this);
                return;
            case 5:
                launch(other.posX - this.posX > 0 ? Integer.MIN_VALUE : 0);
                spawnEffect(2 | this.direction, 12, this, 15);
                return;
            case 6:
                launch(other.posX - this.posX > 0 ? Integer.MIN_VALUE : 0);
                return;
            case 7:
                launch(other.posX - this.posX > 0 ? Integer.MIN_VALUE : 0);
                return;
            case 8:
                launch(other.posX - this.posX > 0 ? Integer.MIN_VALUE : 0);
                spawnEffect(1 | this.direction, 12, this);
                return;
            case 24:
                launch(other.posX - this.posX > 0 ? Integer.MIN_VALUE : 0);
                spawnEffect(7 | this.direction, 12, this, 28);
                return;
            case 27:
                // State 27 throws the hero 24 pixels per frame, toward -x when Sprite.player's
                // direction is Integer.MIN_VALUE and +x otherwise. It also marks the hero dead, so
                // the fall ends in the action-12 bounce. A grounded hero is first lifted 8 pixels
                // above homeY so that step's landing test does not end the arc at once; it then
                // falls back within three steps.
                this.nextVelX = Sprite.player.direction == Integer.MIN_VALUE ? -24576 : 24576;
                if (this.locked) {
                    this.nextVelY = -1024;
                } else {
                    this.posY = this.homeY - 8192;
                    this.nextVelY = 0;
                }
                this.stepY = 2048;
                spawnDrop(10, this.signBits, this.direction);
                this.dead = true;
                this.locked = true;
                this.subState = 9;
                spawnEffect(0, 12, this);
                return;
            default:
                return;
        }
    }

    /**
     * Places an actor of type 12 at the hero's pixel position, tied to owner, with stateTimer 1,
     * where the landing actor in step uses 0. It does nothing while MainCanvas.checkSlot0() is
     * true or when the stage returns no actor.
     */
    public final void spawnEffect(int dir, int type, Creature owner) {
        if (!MainCanvas.checkSlot0()) {
            Actor effect = (Actor) this.stage.spawnActor(12, -1);
            if (effect != null) {
                effect.placeAt(dir, this.posX >> 10, this.posY >> 10);
                effect.attached = true;
                effect.owner = owner;
                effect.stateTimer = 1;
                effect.state = 0;
            }
        }
    }
}
