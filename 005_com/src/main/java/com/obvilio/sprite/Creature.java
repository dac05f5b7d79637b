/*
 * Shared base for every moving combatant: frame-by-frame motion, melee damage, reactions to hits,
 * action-state and animation changes, and spawning of projectiles and effects. Motion uses two
 * velocity pairs. The move methods and hit reactions write nextVelX/nextVelY, and step copies them
 * into velX/velY, accelerates the pending pair, runs collision checks and then moves the position.
 * Combat runs canHit (overlap, lane and frame gate), then attackUnit (damage), then applyHit,
 * which branches on isPlayerType, isMobType or isVehicleType and calls spawnDrop to switch
 * actionState and animation. Much of the state is shared statics: Sprite.player, Stage.inEvent,
 * Stage.currentBoss and Stage.actors are read and written from here.
 */
package com.obvilio.sprite;

import com.obvilio.engine.AnimationSprite;
import javax.microedition.lcdui.Graphics;

/**
 * Positions, velocities and moveSpeed are fixed point with 10 fractional bits, so value >> 10 is
 * the pixel coordinate used for hit boxes and spawn placement. A facing of 0 means the +x side,
 * since spawns go to posX plus an offset and move with positive velocity; Integer.MIN_VALUE means
 * the −x side.
 */
public abstract class Creature extends Sprite {
    /**
     * Current action, set by spawnDrop; canHit and attackUnit read it, and a value of 12 makes a
     * creature unhittable in canHit.
     */
    public int actionState;
    /**
     * Finer state set by hit reactions and dashTo (6, 10, 17 and 21 here); applyHit also reads a
     * Monster attacker's subState, where 19 takes the same branch as a locked hero.
     */
    public int subState;
    public int extraStat;
    public int stamina;
    /**
     * Upper bound that addCharge clamps hitCount to.
     */
    public int maxCharge;
    /**
     * Upper bound that addStamina clamps stamina to.
     */
    public int maxStamina;
    /**
     * Subtracted from the attacker's attack in attackUnit.
     */
    public int defense;
    /**
     * Base of the damage formula in attackUnit; for type 0 in action 4 it is doubled first.
     */
    public int attack;
    /**
     * Cleared by placeAt; when set, applyHit gives the hero the turn-and-effect reaction instead
     * of the knockback action change.
     */
    public boolean locked;
    /**
     * Per-frame speed along the major axis in the move methods; a value of 0 is reported and
     * replaced with 4 << 10.
     */
    public int moveSpeed;
    public boolean invincible;
    /**
     * Set to 20 when the hero is hit by a type 7 Monster in subState 19.
     */
    public int attackTimer;
    /**
     * Every creature starts at level 1.
     */
    public int level = 1;
    public int[] skillLevels;
    public boolean dead;
    public int respawnTimer;
    public int hitCount2; // the hero's experience; a monster's experience reward

    protected Creature(int type, AnimationSprite animationSprite) {
        super(type, animationSprite);
    }

    /**
     * Both state fields are cleared before the base loader runs, so a reloaded creature starts in
     * action 0 whatever it was doing; the base result is passed through unchanged.
     */
    public boolean loadFromBytes(byte[] data) {
        this.actionState = 0;
        this.subState = 0;
        return super.loadFromBytes(data);
    }

    /**
     * Always returns true, whatever the base placeAt does, and releases locked so a reused
     * creature starts unlocked.
     */
    public final boolean placeAt(int x, int y, int initType) {
        super.placeAt(x, y, initType);
        this.locked = false;
        return true;
    }

    /**
     * The velocity used this frame is the one chosen last frame. The pending value is then
     * accelerated by stepX/stepY and clamped to ±scaleX/±scaleY, but only on the side the step
     * points to. Example: nextVelX 3072, stepX 1024 and scaleX 3584 give velX 3072 now and a
     * pending 3584 after the clamp.
     */
    @Override
    public void step() {
        // The animation advances before any movement, whatever the velocity.
        this.advanceFrame();

        // Copying before accelerating means the step below only shows up in the next frame's
        // velocity.
        this.velX = this.nextVelX;
        this.velY = this.nextVelY;

        this.nextVelX += stepX;
        if (stepX > 0 && this.nextVelX > scaleX) {
            this.nextVelX = scaleX;
        }
        if (stepX < 0 && this.nextVelX < -scaleX) {
            this.nextVelX = -scaleX;
        }

        this.nextVelY += stepY;
        if (stepY > 0 && this.nextVelY > scaleY) {
            this.nextVelY = scaleY;
        }
        if (stepY < 0 && this.nextVelY < -scaleY) {
            this.nextVelY = -scaleY;
        }

        // Collision tests depend on vertical motion. Moving vertically checks ceiling and ground;
        // otherwise the left and right walls are checked, so a diagonal move skips the wall
        // checks. They run before posX/posY change, so they see the pre-move position.
        if (this.velY != 0) {
            this.hitCeiling();
            this.landOnGround();
        } else {
            this.hitWallLeft();
            this.hitWallRight();
        }

        this.posX += velX;
        this.posY += velY;
    }


    /**
     * Subtracts damage from hitCount and picks a reaction by creature kind and hitType. hitType 0
     * comes from attackUnit. For hitType 3, attacker types 12, 13 and 18 are the same numbers this
     * class passes to stage.spawnActor for its projectiles and effects. Above zero the creature
     * survives with a hurt reaction; at zero or below the fatal branch runs. Damage is not
     * clamped, so hitCount can go negative.
     */
    public final void applyHit(int damage, Sprite attacker, int hitType) {
        this.hitCount -= damage;
        if (this.hitCount > 0) {
            if (this.isPlayerType()) {
                // Every surviving hit on the hero cancels an attack in progress, before either
                // hitType branch.
                Sprite.player.cancelAttack();

                if (hitType == 0) {
                    Sprite.player.clearAttackFlag();
                    // The cast requires a hitType 0 attacker of the hero to be a Monster; any
                    // other Creature throws ClassCastException here.
                    Monster monster = (Monster) attacker;
                    if (this.locked || monster.subState == 19) {
                        // Only a type 7 attacker in subState 19 gives the heavy reaction: action
                        // 6, a 20-frame attackTimer, a 10-frame spawnTimer and a state 13 effect.
                        if (monster.subState == 19 && monster.type == 7) {
                            this.attackTimer = 20;
                            this.spawnDrop(6, this.signBits, this.direction);
                            this.spawnTimer = 10;
                            this.spawnEffect(16, 12, this, 13);
                        } else {
                            // Facing is set from which side the attacker stands on before the
                            // state 1 effect is spawned.
                            Sprite.player.direction = attacker.posX - this.posX > 0 ? Integer.MIN_VALUE : 0;
                            Sprite.player.spawnEffect(1, 12, this);
                        }
                    } else {
                        // A hero that is not idle is knocked into action 6 with a 3-frame
                        // spawnTimer; an idle one only turns and gets the state 1 effect.
                        if (!Sprite.player.isIdle()) {
                            this.spawnDrop(6, this.signBits, this.direction);
                            this.spawnTimer = 3;
                            Sprite.player.spawnEffect(0, 12, this);
                        } else {
                            Sprite.player.direction = attacker.posX - this.posX > 0 ? Integer.MIN_VALUE : 0;
                            Sprite.player.spawnEffect(1, 12, this);
                        }
                    }
                } else if (hitType == 3) {
                    // Hits from the spawned projectile or effect types go to the hero's collision
                    // handler instead of the knockdown below.
                    if (attacker.type == 13 || attacker.type == 12 || attacker.type == 18) {
                        Sprite.player.onCollide(attacker);
                    } else {
                        // An unlocked hero enters action 11, which also zeroes pending velocity in
                        // spawnDrop, with subState 21.
                        if (!this.locked) {
                            this.subState = 21;
                            this.spawnDrop(11, this.signBits, this.direction);
                            this.spawnTimer = 3;
                            Sprite.player.spawnEffect(13, 12, this);
                        } else {
                            Sprite.player.direction = attacker.posX - this.posX > 0 ? Integer.MIN_VALUE : 0;
                            Sprite.player.spawnEffect(1, 12, this);
                        }
                    }
                }
            } else if (this.isMobType()) {
                // The cast requires an isMobType creature to be a Monster.
                Monster monster = (Monster) this;
                if (hitType == 3) {
                    // Type 4 reacts to any hitType 3 hit, but only in subState 0; switching to
                    // subState 6 means later hits skip this block until subState returns to 0. It
                    // also starts a 3-frame stage flash.
                    if (this.type == 4) {
                        if (this.subState == 0) {
                            this.spawnDrop(6, this.signBits, this.direction);
                            this.subState = 6;
                            this.spawnTimer = 4;
                            monster.fireProjectile(1, 12, this);
                            Stage.startFlash(3, 0xFF0000);
                        }
                    } else if (attacker.type == 13 || attacker.type == 12 || attacker.type == 18) {
                        monster.reactToProjectile(attacker);
                    }
                }
            } else if (this.isVehicleType()) {
                // Vehicles react the same way to every surviving hit: action 6 for 3 frames, a
                // state 0 effect through gameState, and subState 6.
                this.spawnDrop(6, this.signBits, this.direction);
                this.spawnTimer = 3;
                Sprite.gameState.spawnEffect(0, 12, this, 0);

                this.subState = 6;
            }
        } else {
            if (this.isPlayerType()) {
                // A fatal hit knocks the hero down; landing with no life left ends the mission.
                Sprite.player.hopBack();

                // Shake and flash last spawnTimer + 3 frames, so a longer current spawnTimer
                // lengthens them; spawnTimer 10 gives 13 frames each.
                Sprite.player.direction = attacker.posX - this.posX > 0 ? Integer.MIN_VALUE : 0;
                Stage.shakeSetup(this.spawnTimer + 3);
                Stage.startFlash(this.spawnTimer + 3, 0xFF0000);
            } else if (this.isMobType()) {
                Monster monster = (Monster) this;
                // Every mob death starts the stage blink before the per-type handling.
                this.stage.startBlink();
                // Type 4 dies into action 12, which canHit then refuses. It also gets subState 10,
                // a shake, a 15-frame flash and flashSkipped set.
                if (this.type == 4) {
                    this.spawnDrop(12, this.signBits, this.direction);
                    this.subState = 10;
                    Stage.startShake(10, 1);
                    Stage.startFlash(15, 0xFF0000);
                    Stage.flashSkipped = true;
                } else if (hitType == 3) {
                    if (attacker.type == 13 || attacker.type == 12 || attacker.type == 18) {
                        monster.reactToProjectile(attacker);
                    }
                }
            } else if (this.isVehicleType()) {
                // The actionState 12 test keeps a vehicle already in that action from restarting
                // its animation on further fatal hits. It is still stopped and given subState 10
                // and a 5-frame spawnTimer.
                if (this.actionState != 12) {
                    this.spawnDrop(12, this.signBits, this.direction);
                }
                this.nextVelY = 0;
                this.nextVelX = 0;
                this.subState = 10;

                this.spawnTimer = 5;
            }
        }
    }

    /**
     * Enters action animState and records signBits and facing; animMode and animFrame carry those
     * values, not animation ids. Each chosen animation id has the top four bits of the facing ORed
     * in, so Integer.MIN_VALUE carries its sign bit into the id. When checkSlot13 reports true the
     * whole call is skipped, including the actionState change. A state with no case, or a kind
     * with no matching branch, only updates the three fields and keeps the current animation.
     */
    public final void spawnDrop(int animState, int animMode, int animFrame) {
        if (MainCanvas.checkSlot13()) return;

        this.actionState = animState;
        signBits = animMode;
        direction = animFrame;
        switch (animState) {
            // Action 0 also stops pending motion.
            case 0 -> {
                this.nextVelX = 0;
                this.nextVelY = 0;
                this.setAnimation(0 | animFrame & 0xF0000000);
            }
            // Only the hero gets an animation and an 18-frame spawnTimer for action 15.
            case 15 -> {
                if (this.isPlayerType()) {
                    this.setAnimation(7 | animFrame & 0xF0000000);
                    this.spawnTimer = 18;
                }
            }
            case 1 -> this.setAnimation(1 | animFrame & 0xF0000000);
            case 2 -> {
                if (this.isPlayerType()) {
                    this.setAnimation(4 | animFrame & 0xF0000000);
                } else if (this.isMobType() || this.isVehicleType()) {
                    this.setAnimation(7 | animFrame & 0xF0000000);
                }
            }
            case 3 -> {
                if (this.isPlayerType()) {
                    this.setAnimation(5 | animFrame & 0xF0000000);
                }
            }
            case 4 -> this.setAnimation(6 | animFrame & 0xF0000000);
            case 5 -> {
                if (this.isPlayerType()) {
                    // Hero levels 1, 2, 8 and 27 use animation 9 for action 5; every other level
                    // uses 7.
                    switch (Sprite.player.level) {
                        case 1, 2, 8, 27:
                            this.setAnimation(9 | animFrame & 0xF0000000);
                            break;
                        default:
                            this.setAnimation(7 | animFrame & 0xF0000000);
                            break;
                    }
                } else if (this.isVehicleType()) {
                    this.setAnimation(7 | animFrame & 0xF0000000);
                }
            }
            case 6 -> {
                if (this.isPlayerType()) {
                    this.setAnimation(2 | animFrame & 0xF0000000);
                } else if (this.isMobType() || this.isVehicleType()) {
                    this.setAnimation(2 | animFrame & 0xF0000000);
                }
            }
            case 7 -> this.setAnimation(3 | animFrame & 0xF0000000);
            case 8 -> this.setAnimation(4 | animFrame & 0xF0000000);
            case 9 -> this.setAnimation(2 | animFrame & 0xF0000000);
            case 10 -> {
                if (this.isPlayerType()) {
                    this.setAnimation(2 | animFrame & 0xF0000000);
                } else if (this.isMobType()) {
                    this.setAnimation(4 | animFrame & 0xF0000000);
                }
            }
            // Action 11 stops pending motion for every kind, even one that gets no new animation.
            case 11 -> {
                this.nextVelY = 0;
                this.nextVelX = 0;
                if (this.isPlayerType()) {
                    this.setAnimation(2 | animFrame & 0xF0000000);
                } else if (this.isMobType()) {
                    this.setAnimation(2 | animFrame & 0xF0000000);
                }
            }
            case 12 -> {
                if (this.isPlayerType()) {
                    this.setAnimation(3 | animFrame & 0xF0000000);
                } else if (this.isMobType() || this.isVehicleType()) {
                    // A mob or vehicle with hitCount left gets animation 5 and one without gets 6.
                    // applyHit's fatal branches call this after hitCount has dropped, so they get
                    // 6.
                    if (this.hitCount > 0) {
                        this.setAnimation(5 | animFrame & 0xF0000000);
                    } else {
                        this.setAnimation(6 | animFrame & 0xF0000000);
                    }
                }
            }
            case 16 -> this.setAnimation(8 | animFrame & 0xF0000000);
            case 17 -> this.setAnimation(9 | animFrame & 0xF0000000);
            case 18 -> this.setAnimation(10 | animFrame & 0xF0000000);
            case 14 -> {
                if (this.isMobType()) {
                    this.setAnimation(1 | animFrame & 0xF0000000);
                } else {
                    this.setAnimation(1 | animFrame & 0xF0000000);
                }
            }
            // getSetLevel results 1, 2 and 3 all get the same event setup: animation 7, an
            // 18-frame flash, an 18-frame spawnTimer, the hero shaking and Stage.inEvent set. Any
            // other result gets only animation 8.
            case 19 -> {
                if (Sprite.player.getSetLevel() == 1) {
                    this.setAnimation(7 | animFrame & 0xF0000000);
                    Stage.startFlash(18, 0);
                    this.spawnTimer = 18;
                    Sprite.player.shaking = true;
                    Stage.inEvent = true;
                } else if (Sprite.player.getSetLevel() == 2) {
                    this.setAnimation(7 | animFrame & 0xF0000000);
                    Stage.startFlash(18, 0);
                    this.spawnTimer = 18;
                    Sprite.player.shaking = true;
                    Stage.inEvent = true;
                } else if (Sprite.player.getSetLevel() == 3) {
                    this.setAnimation(7 | animFrame & 0xF0000000);
                    Stage.startFlash(18, 0);
                    this.spawnTimer = 18;
                    Sprite.player.shaking = true;
                    Stage.inEvent = true;
                } else {
                    this.setAnimation(8 | animFrame & 0xF0000000);
                }
            }
            case 20 -> this.setAnimation(12 | animFrame & 0xF0000000);
        }
    }

    /**
     * Raises hitCount by amount, capped at maxCharge; hitCount 90, maxCharge 100 and amount 25
     * give 100. There is no lower bound, so a negative amount can push hitCount below zero without
     * running applyHit's reactions.
     */
    public final void addCharge(int amount) {
        this.hitCount += amount;
        if (this.hitCount > this.maxCharge) {
            this.hitCount = this.maxCharge;
        }
    }

    /**
     * Same upward cap as addCharge, applied to stamina against maxStamina.
     */
    public final void addStamina(int amount) {
        this.stamina += amount;
        if (this.stamina > this.maxStamina) {
            this.stamina = this.maxStamina;
        }
    }

    /**
     * Decides whether this creature's attack box reaches target on this frame. The checks run in
     * order and the first failure returns false: dead or action-12 targets, stunned mobs,
     * zero-size boxes, lane distance, then the frame tick.
     */
    public final boolean canHit(Sprite target) {
        if (target.isActorType()) {
            if (target.hitCount <= 0) return false;
            // The cast requires an isActorType sprite to be a Creature.
            Creature creature = (Creature) target;
            if (creature.actionState == 12) return false;
        }
        if (target.isMobType()) {
            Monster monster = (Monster) target;
            // A stun above 5 blocks this hit and also clears stunTimer. Calling canHit therefore
            // has a side effect, and the next check can succeed.
            if (monster.stunTimer > 5) {
                monster.stunTimer = 0;
                return false;
            }
        }

        // A box with equal left/right or top/bottom edges counts as absent, both for this attack
        // box (second*) and for the target's hit box.
        if (this.secondLeft == this.secondRight || this.secondTop == this.secondBottom
                || target.hitLeft == target.hitRight || target.hitTop == target.hitBottom) {
            return false;
        }

        // Targets whose homeY differs by more than 18 << 10 (18 pixels) are out of reach. homeY
        // 100 << 10 against 119 << 10 fails; against 118 << 10 it passes.
        if (this.homeY - target.homeY > 18 << 10 || this.homeY - target.homeY < -(18 << 10)) {
            return false;
        }

        // Hits are accepted only while frameTick is 1 for the hero and 2 for any other creature.
        if (this.isPlayerType()) {
            if (this.frameTick != 1) {
                return false;
            }
        } else {
            if (this.frameTick != 2) {
                return false;
            }
        }
        // The attack box is relative to the creature's pixel position. posX 10240 is pixel 10, so
        // secondLeft −5 and secondRight 20 span x 5 to 30.
        return target.overlapsExtended((this.posX >> 10) + this.secondLeft, (this.posY >> 10) + this.secondTop, (this.posX >> 10) + this.secondRight, (this.posY >> 10) + this.secondBottom);
    }

    /**
     * Computes damage and applies it as a hitType 0 hit; returns false only when the target has no
     * hitCount left. It does no overlap test, so reach is decided by canHit.
     */
    public final boolean attackUnit(Creature target) {
        if (target.hitCount <= 0) return false;
        int damage = 0;
        switch (this.type) {
            // For type 0, damage depends on the action: 2 gives attack − defense, 3 adds 2, and 4
            // doubles attack first. With attack 10 and defense 4 that gives 6, 8 and 16. Any other
            // action leaves damage at 0, which the floor below turns into 1.
            case 0 -> {
                switch (this.actionState) {
                    case 2 -> damage = this.attack - target.defense;
                    case 3 -> damage = this.attack - target.defense + 2;
                    case 4 -> damage = (this.attack << 1) - target.defense;
                }
            }
            default -> damage = this.attack - target.defense;
        }

        // Every landed hit does at least 1, even when defense exceeds attack.
        if (damage <= 0) {
            damage = 1;
        }

        // A type 0 target is turned to face this attacker before applyHit runs; applyHit may set
        // the hero's facing again.
        if (target.type == 0) {
            target.direction = target.posX - this.posX < 0 ? 0 : Integer.MIN_VALUE;
        }

        target.applyHit(damage, this, 0);
        return true;
    }

    public void paint(Graphics g, int x, int y) {
        super.paint(g, x, y);
    }

    /**
     * Sets pending velocity toward (targetX, targetY) and returns the integer number of frames the
     * longer axis needs at moveSpeed, at least 1. The longer axis gets full moveSpeed and the
     * shorter one is scaled to arrive together, all in integer division. With moveSpeed 4096, dx
     * 40960 and dy −10240: divisor 10, nextVelX 4096, nextVelY −1 × (10240 / 10) = −1024.
     */
    public final int moveToPoint(int targetX, int targetY) {
        this.nextVelX = targetX - this.posX;
        this.nextVelY = targetY - this.posY;
        int absX = this.nextVelX < 0 ? -this.nextVelX : this.nextVelX;
        int absY = this.nextVelY < 0 ? -this.nextVelY : this.nextVelY;
        // Zero distances become 1 so the divisions below cannot divide by zero; with a zero delta
        // the sign term nextVel / abs is 0, so that axis stays still.
        absX = absX == 0 ? 1 : absX;
        absY = (absY == 0 ? 1 : absY);
        if (this.moveSpeed == 0) {
            System.out.println("Speed error");
            this.moveSpeed = 4 << 10;
        }
        int finalDirection;
        int divisor;
        // Ties go to the vertical branch here, unlike moveToward.
        if (absX > absY) {
            // A horizontal move gives signBits 0 or Integer.MIN_VALUE; a vertical one gives 2 for
            // positive y and 1 otherwise.
            finalDirection = this.nextVelX > 0 ? 0 : Integer.MIN_VALUE;
            divisor = absX / this.moveSpeed;
            if (divisor == 0) divisor = 1;
            this.nextVelX = this.moveSpeed * (this.nextVelX / absX);
            this.nextVelY = this.nextVelY / absY * (absY / divisor);
        } else {
            finalDirection = this.nextVelY > 0 ? 2 : 1;
            divisor = absY / this.moveSpeed;
            if (divisor == 0) divisor = 1;
            this.nextVelY = this.moveSpeed * (this.nextVelY / absY);
            this.nextVelX = this.nextVelX / absX * (absX / divisor);
        }

        // The walk action is re-entered on any motion, a new direction or a different current
        // action. Standing at the point while already walking in the same direction leaves the
        // animation alone.
        if (this.nextVelX != 0 || this.nextVelY != 0 || finalDirection != this.signBits || this.actionState != 1) {
            this.signBits = finalDirection;
            // During an event the facing follows horizontal velocity, with zero counting as the
            // Integer.MIN_VALUE side; otherwise it depends on targetX against the player's posX.
            if (Stage.inEvent) {
                this.direction = this.nextVelX > 0 ? 0 : Integer.MIN_VALUE;
            } else {
                this.direction = targetX < Sprite.player.posX ? 0 : Integer.MIN_VALUE;
            }
            this.spawnDrop(1, this.signBits, this.direction);
        }

        return divisor;
    }

    /**
     * Like moveToPoint, but moves along one axis only. The longer axis gets ±moveSpeed (ties go
     * horizontal) and the other is zeroed. Returns the frame estimate for that axis.
     */
    public final int moveToward(int x, int targetY) {
        this.nextVelX = x - this.posX;
        this.nextVelY = targetY - this.posY;

        int divisor = 0;
        int absX = this.nextVelX < 0 ? -this.nextVelX : this.nextVelX;
        int absY = this.nextVelY < 0 ? -this.nextVelY : this.nextVelY;
        absX = absX == 0 ? 1 : absX;
        absY = absY == 0 ? 1 : absY;
        if (this.moveSpeed == 0) {
            System.out.println("Speed error type is: " + this.type);
            this.moveSpeed = 4 << 10;
        }

        int finalDirection;
        if (absX >= absY) {
            finalDirection = this.nextVelX > 0 ? 0 : Integer.MIN_VALUE;
            divisor = absX / this.moveSpeed;
            if (divisor == 0) divisor = 1;
            this.nextVelX = this.moveSpeed * (this.nextVelX / absX);
            this.nextVelY = 0;
        } else {
            finalDirection = this.nextVelY > 0 ? 2 : 1;
            divisor = absY / this.moveSpeed;
            if (divisor == 0) divisor = 1;
            this.nextVelY = this.moveSpeed * (this.nextVelY / absY);
            this.nextVelX = 0;
        }

        // Nothing changes when already at the point. Otherwise the walk action is restarted on
        // every call, with no check that it is already running.
        if (this.nextVelX != 0 || this.nextVelY != 0) {
            this.signBits = finalDirection;
            // In an event a vertical move keeps the previous facing. Outside events the creature
            // faces the player's side, and keeps its facing when level with them.
            if (Stage.inEvent) {
                if (this.nextVelX != 0) {
                    this.direction = this.nextVelX > 0 ? 0 : Integer.MIN_VALUE;
                }
            } else if (this.posX != Sprite.player.posX) {
                this.direction = this.posX < Sprite.player.posX ? 0 : Integer.MIN_VALUE;
            }
            this.spawnDrop(1, this.signBits, this.direction);

        }
        return divisor;
    }

    /**
     * Uses the same velocity split as moveToPoint, but enters action 14 with subState 17 and
     * stores the destination in homeX and spawnY. The facing always follows horizontal velocity,
     * whether or not an event is running.
     */
    public final int dashTo(int x, int y) {
        this.nextVelX = x - this.posX;
        this.nextVelY = y - this.posY;

        int divisor = 0;
        int absX = this.nextVelX < 0 ? -this.nextVelX : this.nextVelX;
        int absY = this.nextVelY < 0 ? -this.nextVelY : this.nextVelY;
        absX = absX == 0 ? 1 : absX;
        absY = absY == 0 ? 1 : absY;
        if (this.moveSpeed == 0) {
            System.out.println("Speed error type is: " + this.type);
            this.moveSpeed = 4 << 10;
        }

        int finalDirection;
        if (absX > absY) {
            finalDirection = this.nextVelX > 0 ? 0 : Integer.MIN_VALUE;
            divisor = absX / this.moveSpeed;
            if (divisor == 0) divisor = 1;
            this.nextVelX = this.moveSpeed * (this.nextVelX / absX);
            this.nextVelY = this.nextVelY / absY * (absY / divisor);
        } else {
            finalDirection = this.nextVelY > 0 ? 2 : 1;
            divisor = absY / this.moveSpeed;
            if (divisor == 0) divisor = 1;
            this.nextVelY = this.moveSpeed * (this.nextVelY / absY);
            this.nextVelX = this.nextVelX / absX * (absX / divisor);
        }

        if (this.nextVelX != 0 || this.nextVelY != 0 || finalDirection != this.signBits || this.actionState != 1) {
            this.signBits = finalDirection;
            this.direction = this.nextVelX > 0 ? 0 : Integer.MIN_VALUE;
            this.spawnDrop(14, this.signBits, this.direction);
            this.subState = 17;
            this.homeX = x;
            this.spawnY = y;
        }

        return divisor;
    }


    /**
     * Spawns one projectile or effect actor for projectileType through stage.spawnActor with −1;
     * when that returns null the case does nothing. Each case records this creature as owner and
     * the type as state. Unknown types are only printed.
     */
    public final void spawnProjectile(int projectileType) {
        switch (projectileType) {
            case 1:
                Actor projectile;
                if ((projectile = (Actor) stage.spawnActor(13, -1)) != null) {
                    projectile.reset();
                    // Starts 24 pixels ahead on the facing side at posY minus 43 pixels, with
                    // nextVelX ±12288 (12 << 10) along the facing.
                    projectile.posX = this.direction == 0 ? this.posX + (24 << 10) : this.posX - (24 << 10);
                    projectile.posY = this.posY - (43 << 10);
                    projectile.homeY = this.posY;
                    projectile.homeX = projectile.posX;
                    projectile.spawnY = projectile.posY;
                    projectile.nextVelX = this.direction == 0 ? 12288 : -12288;
                    projectile.nextVelY = 0;
                    projectile.signBits = this.direction == 0 ? 0 : Integer.MIN_VALUE;
                    projectile.direction = this.direction;
                    projectile.setAnimation(5 | this.direction);
                    projectile.owner = this;
                    projectile.attached = true;
                    projectile.state = projectileType;
                }
                break;
            case 2:
                if ((projectile = (Actor) stage.spawnActor(13, -1)) != null) {
                    projectile.reset();
                    projectile.setAnimation(1 | this.direction);
                    projectile.posX = this.direction == 0 ? this.posX + (24 << 10) : this.posX - (24 << 10);
                    projectile.posY = this.posY - (38 << 10);
                    projectile.homeY = this.homeY;
                    projectile.homeX = projectile.posX;
                    projectile.spawnY = projectile.posY;
                    projectile.nextVelX = this.direction == 0 ? 12288 : -12288;
                    projectile.nextVelY = 0;
                    projectile.direction = this.direction;
                    projectile.owner = this;
                    projectile.state = projectileType;
                }
                break;
            case 3:
                if ((projectile = (Actor) stage.spawnActor(13, -1)) != null) {
                    projectile.reset();
                    // Both history arrays are cleared so this actor starts without leftover
                    // values; velHistory needs at least 5 slots and posHistory at least 6.
                    for (int j = 0; j < 5; j++) {
                        projectile.velHistory[j] = 0;
                    }
                    for (int k = 0; k < 6; k++) {
                        projectile.posHistory[k] = 0;
                    }
                    projectile.setAnimation(6);
                    projectile.posX = this.posX;
                    projectile.posY = this.posY - (35 << 10);
                    projectile.homeY = this.homeY + 1;
                    projectile.homeX = projectile.posX;
                    projectile.spawnY = projectile.posY;
                    projectile.owner = this;
                    projectile.attached = true;
                    projectile.state = projectileType;
                    Sprite sprite;
                    // Aims at the nearest target found within 176 of this creature. range gets the
                    // target's x and targetX a y 20 pixels less than its posY. With no target, the
                    // aim point is 176 pixels ahead and 65 pixels up.
                    if ((sprite = this.findNearestTarget(this.posX, this.posY, 176, 0)) != null) {
                        projectile.range = sprite.posX;
                        projectile.targetX = sprite.posY - (20 << 10);
                    } else {
                        projectile.range = this.posX + ((this.direction == 0 ? 176 : -176) << 10);
                        projectile.targetX = this.posY - (65 << 10);
                    }
                    projectile.direction = projectile.range < projectile.homeX ? Integer.MIN_VALUE : 0;
                    // Only the vertical pending speed is set, ±4096 toward the aim height;
                    // nextVelX starts at 0.
                    projectile.nextVelY = projectile.targetX - projectile.spawnY > 0 ? 4096 : -4096;
                    projectile.nextVelX = 0;
                }
                break;
            case 4:
                if ((projectile = (Actor) stage.spawnActor(13, -1)) != null) {
                    projectile.reset();
                    // Placed at the camera position rather than at the creature, and Stage.inEvent
                    // is set.
                    projectile.posX = camera.gameHost.cameraX;
                    projectile.posY = camera.gameHost.cameraY;
                    projectile.signBits = this.direction == 0 ? 0 : Integer.MIN_VALUE;
                    projectile.direction = this.direction;
                    projectile.owner = this;
                    projectile.state = projectileType;
                    Stage.inEvent = true;
                    projectile.spawnTimer = 0;
                }
                break;
            case 5:
                if ((projectile = (Actor) stage.spawnActor(13, -1)) != null) {
                    projectile.reset();
                    // No position is set after reset; the actor is attached to this creature and
                    // Stage.inEvent is set.
                    projectile.setAnimation(7 | this.direction);
                    projectile.direction = this.direction;
                    projectile.owner = this;
                    projectile.attached = true;
                    projectile.state = projectileType;
                    Stage.inEvent = true;
                    projectile.spawnTimer = 0;
                }
                break;
            case 6:
                if ((projectile = (Actor) stage.spawnActor(12, -1)) != null) {
                    projectile.reset();
                    projectile.posX = projectile.homeX = this.posX + (this.direction == 0 ? -12288 : 12288);
                    projectile.posY = projectile.spawnY = this.posY - (79 << 10);
                    // The found sprite also becomes Stage.currentBoss, which requires it to be a
                    // Monster; findNearestTarget runs up to three times with the same arguments.
                    if (this.findNearestTarget(this.posX, this.posY, 176, 0) != null) {
                        projectile.direction = this.posX - this.findNearestTarget(this.posX, this.posY, 176, 0).posX > 0 ? Integer.MIN_VALUE : 0;
                        Stage.currentBoss = (Monster) this.findNearestTarget(this.posX, this.posY, 176, 0);
                    } else {
                        projectile.direction = this.direction;
                    }
                    projectile.attached = true;
                    projectile.owner = this;
                    projectile.state = projectileType;
                    projectile.spawnTimer = 0;
                    Stage.inEvent = true;
                }
                break;
            case 7:
                if ((projectile = (Actor) stage.spawnActor(12, -1)) != null) {
                    projectile.reset();
                    projectile.setAnimation(19);
                    projectile.signBits = this.direction;
                    Sprite sprite1;
                    // The target gets animation 3 with a facing opposite the projectile's, becomes
                    // Stage.currentBoss, and homeY takes the larger of the two posY values plus 1.
                    if ((sprite1 = this.findNearestTarget(this.posX, this.posY, 176, 0)) != null) {
                        projectile.direction = this.posX - sprite1.posX > 0 ? Integer.MIN_VALUE : 0;
                        projectile.homeY = Math.max(sprite1.posY, this.posY) + 1;
                        sprite1.setAnimation(3 | (projectile.direction == 0 ? Integer.MIN_VALUE : 0));
                        Stage.currentBoss = (Monster) sprite1;
                    } else {
                        projectile.direction = this.direction;
                    }
                    // The loop body writes the same values on each pass: velHistory[0..4] cleared
                    // and posHistory slots 0 to 4 set to 0, 0, −10, 0, −10.
                    for (int k = 0; k < 5; k++) {
                        projectile.velHistory[k] = 0;
                        projectile.posHistory[0] = 0;
                        projectile.posHistory[1] = 0;
                        projectile.posHistory[2] = -10;
                        projectile.posHistory[3] = 0;
                        projectile.posHistory[4] = -10;
                    }
                    projectile.posX = this.posX;
                    // homeX sits 20 pixels from this creature on the side opposite the chosen
                    // facing; facing 0 gives posX − 20480.
                    projectile.homeX = this.posX - ((projectile.direction == 0 ? 1 : -1) * 20 << 10);
                    projectile.posY = projectile.spawnY = this.posY - (40 << 10);
                    projectile.attached = true;
                    projectile.owner = this;
                    projectile.state = projectileType;
                    projectile.spawnTimer = 0;
                    Stage.inEvent = true;
                }
                break;
            case 8:
                if ((projectile = (Actor) stage.spawnActor(13, -1)) != null) {
                    projectile.reset();
                    projectile.posX = this.direction == 0 ? this.posX + (24 << 10) : this.posX - (24 << 10);
                    projectile.posY = this.posY - (43 << 10);
                    projectile.homeX = projectile.posX;
                    projectile.spawnY = projectile.posY;
                    projectile.nextVelX = this.direction == 0 ? 12288 : -12288;
                    projectile.nextVelY = 0;
                    projectile.signBits = this.direction == 0 ? 0 : Integer.MIN_VALUE;
                    projectile.direction = this.direction;
                    // Same start point and speed as type 1, but with animation 2.
                    projectile.setAnimation(2 | this.direction);
                    projectile.attached = true;
                    projectile.state = projectileType;
                    projectile.homeY = this.posY;
                    projectile.owner = this;
                }
                break;
            case 9:
                if ((projectile = (Actor) stage.spawnActor(13, -1)) != null) {
                    projectile.reset();
                    projectile.setAnimation(8);
                    // Starts 12 pixels ahead at posY minus 25 pixels and copies this creature's
                    // homeY.
                    projectile.posX = this.direction == 0 ? this.posX + (12 << 10) : this.posX - (12 << 10);
                    projectile.posY = this.posY - (25 << 10);
                    projectile.homeY = this.homeY;
                    projectile.homeX = projectile.posX;
                    projectile.spawnY = projectile.posY;
                    projectile.nextVelX = this.direction == 0 ? 12288 : -12288;
                    projectile.nextVelY = 0;
                    projectile.direction = this.direction;
                    projectile.state = projectileType;
                    projectile.owner = this;
                }
                break;
            case 27:
                if ((projectile = (Actor) stage.spawnActor(13, -1)) != null) {
                    projectile.reset();
                    projectile.setAnimation(5);
                    projectile.posX = this.direction == 0 ? this.posX + (24 << 10) : this.posX - (24 << 10);
                    projectile.posY = this.posY - (43 << 10);
                    projectile.homeX = projectile.posX;
                    projectile.spawnY = projectile.posY;
                    projectile.homeY = this.posY;
                    // Faster than the other straight shots: ±15360 (15 << 10) instead of ±12288.
                    // An extra effect is spawned at the same point, 24 pixels ahead and 42 up.
                    projectile.nextVelX = this.direction == 0 ? 15360 : -15360;
                    projectile.nextVelY = 0;
                    projectile.direction = this.direction;
                    projectile.owner = this;
                    projectile.state = projectileType;
                    this.spawnEffect(25 | this.direction, 12, this.posX + (this.direction == 0 ? 24 << 10 : -24 << 10), this.posY - (42 << 10));
                }
                break;
            case 26:
                // Unlike the other cases this uses spawnActor(18, −1) and calls no reset;
                // posHistory is filled with 0, 3, 6, 9, 12 and 15.
                if ((projectile = (Actor) stage.spawnActor(18, -1)) != null) {
                    projectile.posX = this.posX;
                    projectile.posY = this.posY;
                    projectile.direction = this.direction;
                    for (int l = 0; l < 6; l++) {
                        projectile.posHistory[l] = l * 3;
                    }
                    projectile.owner = this;
                    projectile.state = 26;
                    projectile.spawnTimer = 0;
                }
                break;
            default:
                System.out.println("magicType Error:" + projectileType);
                break;
        }
    }

    /**
     * Spawns an actor from spawnActor(12, −1), placed at this creature's pixel position with y + 1
     * and attached to owner with the given state. animDirection becomes placeAt's first argument.
     */
    public final void spawnEffect(int animDirection, int spriteType, Creature owner, int state) {
        Actor effect;
        if ((effect = (Actor) stage.spawnActor(12, -1)) != null) {
            effect.placeAt(animDirection, this.posX >> 10, (this.posY >> 10) + 1);
            effect.attached = true;
            effect.owner = owner;
            effect.state = state;
            // State 16 starts the same timer on owner and effect: 20 frames for a type 0 owner, 24
            // otherwise. Other states get stateTimer 1 instead.
            if (state == 16) {
                effect.spawnY = effect.posY;
                if (owner.type == 0) {
                    owner.spawnTimer = 20;
                    effect.spawnTimer = 20;
                } else {
                    owner.spawnTimer = 24;
                    effect.spawnTimer = 24;
                }
            } else {
                effect.stateTimer = 1;
            }
        }
    }

    /**
     * Skipped when checkSlot13 reports true. The actor sits at the camera position and keeps (i,
     * j) as pixel offsets from the camera in range and targetX, plus raw j in homeY. It starts
     * with nextVelY −6144 and stepY 2048.
     */
    public final void spawnFlame(int i, int j, int direction) {
        if (MainCanvas.checkSlot13()) return;

        Actor flame;
        if ((flame = (Actor) stage.spawnActor(13, -1)) != null) {
            flame.posX = camera.gameHost.cameraX;
            flame.posY = camera.gameHost.cameraY;
            flame.homeY = j;
            flame.setAnimation(7);
            // Subtraction binds tighter than >>, so the whole difference is shifted: i − cameraX =
            // 51200 gives 50.
            flame.range = i - camera.gameHost.cameraX >> 10;
            flame.targetX = j - camera.gameHost.cameraY >> 10;
            flame.nextVelY = -6144;
            flame.stepY = 2048;
            flame.direction = 0;
            flame.state = 23;
            flame.owner = this;
        }
    }

    /**
     * Returns false for spriteId 2 to 6, 8 and 9, and true for 7 and every other id.
     */
    public final boolean isTargetable() {
        switch (this.spriteId) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
                return false;
            case 7:
            default:
                return true;
        }
    }

    /**
     * With −1, counts every non-null Stage.actors slot whose isMobType is true; any other value
     * counts exact type matches. Null slots are skipped in both modes.
     */
    public final int countUnitsOfType(int enemyType) {
        int count = 0;
        for (int i = 0; i < Stage.actors.length; i++) {
            if (Stage.actors[i] == null) continue;
            if (enemyType != -1) {
                if (Stage.actors[i].type == enemyType) count++;
                continue;
            }
            if (Stage.actors[i].isMobType()) count++;
        }

        return count;
    }

    /**
     * Stat 1 maps to Actor.sizes[1] and stat 2 to Actor.sizes[0]; any other value gives 0.
     */
    public final int getStatFor(int statType) {

        switch (statType) {
            case 1:
                return Actor.sizes[1];
            case 2:
                return Actor.sizes[0];
        }
        return 0;
    }
}
