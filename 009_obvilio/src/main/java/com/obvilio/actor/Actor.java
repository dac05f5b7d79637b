/*
 * Actor is the combat base for sprites in a scene. Each tick updatePhysics copies speed into
 * velocity, resolves wall, ceiling and floor contact, and then moves; positions and speeds carry
 * 10 fractional bits, so posX >> 10 is a pixel coordinate. An attack passes through canHitSprite
 * or isInAttackRange to decide contact, through attack to compute damage, and through takeHit to
 * subtract health and pick a reaction from the attacker's type and frame. setState turns an action
 * code into an animation frame; type 0 frames depend on hero.skillLevel and the shared
 * specialReady flag. Skills, projectiles and hit effects are Plane actors taken from the stage and
 * pointed back at their owner, and the duration isSolidTile gives is kept in spareB.
 */
package com.obvilio.actor;

import com.obvilio.ui.Screen;

public abstract class Actor extends Sprite {
    /**
     * The skill group used by useSkill; -1 until the level data gives one.
     */
    public int group = -1;
    public boolean active;
    /**
     * Subtracted from the attacker's attack value in attack(); the result is then floored at 1.
     */
    public int defense;
    public int attack;
    /**
     * takeHit subtracts from this with no floor and treats 0 or less as the fatal branch; heal
     * caps it at maxHealth.
     */
    public int health;
    public int maxHealth;
    /**
     * Capped at maxEnergy by restoreEnergy; a surviving player-type actor gains 2 on every hit it
     * takes.
     */
    public int energy;
    public int maxEnergy;
    public int power;
    public int delay;
    /**
     * On a type 0 target, attack halves the damage after the floor of 1, so a 1-point hit becomes
     * 0.
     */
    public boolean guarded;
    /**
     * Read only through hero: while the hero's flag is set, damage dealt to any non-type-0 target
     * doubles.
     */
    public boolean boosted;
    /**
     * Heading written by setState and the steering methods: 0 or Integer.MIN_VALUE for horizontal
     * moves, 2 for down and 1 for up; type 11 stores its mirror mask here instead.
     */
    public int direction;
    /**
     * Action code last passed to setState; a target with code 10 or above never counts in
     * isInAttackRange, and enemy reactions in setState read the hero's code.
     */
    public int action;
    public int timer;
    public int[] frames2;
    /**
     * Shared by all actors. When it is set, the next type 0 setState for action 4, 5 or 6 at a
     * listed skill level picks a special frame and clears the flag; action 5 at level 10 clears it
     * without changing the frame.
     */
    public static boolean specialReady = false;

    /**
     * Passes type and scene straight to Sprite; the combat fields start at Java defaults, except
     * group.
     */
    protected Actor(int type, com.obvilio.engine.Scene engine) {
        super(type, engine);
    }

    public boolean load(byte[] data) {
        return super.load(data);
    }

    /**
     * Velocity restarts from speed on every tick, so whatever the collision helpers leave in velX
     * and velY lasts only one tick. The right wall is checked only when slideAlongLeftWall returns
     * false, and the floor only when bounceOffCeiling returns false. Position moves after both
     * checks, so the adjusted velocity is what gets applied.
     */
    @Override
    public void updatePhysics() {
        animate();
        velX = speedX;
        velY = speedY;
        if (!slideAlongLeftWall()) {
            slideAlongRightWall();
        }
        if (!bounceOffCeiling()) {
            landOnFloor();
        }
        posX += velX;
        posY += velY;
    }

    /**
     * A proximity test that ignores animation timing. A target whose hit box has zero width or
     * height, or whose action is 10 or above, never counts. Otherwise hitsBoxFull is asked about a
     * 60 by 40 pixel box centred on this actor: with posX = 100 << 10 and posY = 50 << 10 the box
     * spans x 70 to 130 and y 30 to 70.
     */
    public final boolean isInAttackRange(Actor target) {
        if (target.hitLeft == target.hitRight
                || target.hitTop == target.hitBottom) {
            return false;
        }
        if (target.action >= 10) {
            return false;
        }
        if (target.type == 0 && target.action == 14) return false;
        return target.hitsBoxFull(
                (posX >> 10) - 30, (posY >> 10) - 20,
                (posX >> 10) + 30, (posY >> 10) + 20);
    }

    /**
     * Computes damage from this actor's attack and the target's defense, applies guard or hero
     * modifiers, hands the result to target.takeHit with hit type 0, and always returns true. For
     * a type 0 attacker the current action picks the formula. With attack 10 and defense 4, action
     * 4 gives 6, action 7 gives (10 << 1) - 4 = 16 and action 8 gives (10 - 4) << 1 = 12; any
     * other action leaves 0, which the floor then lifts to 1.
     */
    public final boolean attack(Actor target) {
        int dmg = 0;
        switch (type) {
            case 0:
                switch (action) {
                    case 3:
                        dmg = attack - target.defense - 4;
                        break;
                    case 4:
                        dmg = attack - target.defense;
                        break;
                    case 5:
                        dmg = attack - target.defense - 2;
                        break;
                    case 6:
                        dmg = attack - target.defense + 2;
                        break;
                    case 7:
                        dmg = (attack << 1) - target.defense;
                        break;
                    case 8:
                        dmg = (attack - target.defense) << 1;
                        break;
                }
                break;
            default:
                dmg = attack - target.defense;
                break;
        }
        // Every hit deals at least 1 before the modifiers below, even when defense is higher than
        // attack.
        if (dmg <= 0) dmg = 1;
        if (target.type == 0) {
            // the target turns to face the attacker
            target.mirrorMask = target.posX - posX < 0
                    ? 0 : Integer.MIN_VALUE;
            // Integer halving, so a guarded player takes 0 from a 1-point hit and 3 from a 7-point
            // hit.
            if (target.guarded) dmg /= 2;
        } else {
            // Both hero flags stack: a boosted, airborne hero multiplies damage to non-player
            // targets by 6, so 5 becomes 30.
            if (hero.boosted) dmg <<= 1;
            if (hero.airborne) dmg *= 3;
        }
        // Hit type 0 means the branches in takeHit that test for hit type 3 are never taken from
        // this call.
        target.takeHit(dmg, this, 0);
        return true;
    }

    /**
     * Adds and caps at maxHealth; there is no lower clamp, so a negative amount lowers health
     * without limit.
     */
    public final void heal(int amount) {
        health += amount;
        if (health > maxHealth) health = maxHealth;
    }

    /**
     * Same capping rule as heal, applied to energy and maxEnergy.
     */
    public final void restoreEnergy(int amount) {
        energy += amount;
        if (energy > maxEnergy) energy = maxEnergy;
    }

    /**
     * A frame-timed hit test for this actor's attack box. Both boxes must be non-empty, the two
     * lastPosY values must lie within 20 pixels of each other, and the current animTick must be
     * the active tick for the frame being shown. Only then is other.hitsBox asked about the clip
     * box offset by this actor's pixel position: posX = 100 << 10 with clipLeft -10 and clipRight
     * 30 tests x 90 to 130.
     */
    public final boolean canHitSprite(Sprite other) {
        if (clipLeft == clipRight || clipTop == clipBottom) return false;
        if (other.hitLeft == other.hitRight
                || other.hitTop == other.hitBottom) {
            return false;
        }
        // Compares lastPosY, not posY. Both bounds are strict, so a gap of exactly 20 << 10 still
        // passes.
        if (lastPosY - other.lastPosY > (20 << 10)
                || lastPosY - other.lastPosY < -(20 << 10)) {
            return false;
        }
        // For player types, each attack frame lands on one animation tick. Frame 39 accepts ticks
        // 1 to 3 while hero.airborne is set and only tick 3 otherwise; setState can pick that
        // frame for action 6.
        if (isPlayerType()) {
            switch (frame) {
                case 19:
                case 27:
                case 31:
                case 15:
                case 7:
                    if (animTick != 3) return false;
                    break;
                case 4:
                    // Both branches accept only tick 1, so visibility makes no difference for
                    // frame 4.
                    if (visible) {
                        if (animTick != 1) return false;
                    } else if (animTick != 1) {
                        return false;
                    }
                    break;
                case 39:
                    if (hero.airborne) {
                        if (animTick != 1 && animTick != 2 && animTick != 3)
                            return false;
                    } else {
                        if (animTick != 3) return false;
                    }
                    break;
                case 25:
                case 5:
                    if (animTick != 2) return false;
                    break;
                case 30:
                case 6:
                case 38:
                case 14:
                case 18:
                case 26:
                    if (animTick != 0) return false;
                    break;
                case 9:
                    if (animTick != 4) return false;
                    break;
                case 8:
                    if (animTick != 2) return false;
                    break;
                default:
                    if (animTick != 1) return false;
                    break;
            }
        } else if (isEnemyType()) {
            // Enemies connect only on tick 3.
            // Type 4 enemies on frame 6 connect on tick 9 instead.
            if (type == 4 && frame == 6) {
                if (animTick != 9) return false;
            } else if (animTick != 3) {
                return false;
            }
        } else {
            // Actors that are neither player nor enemy type also strike only on tick 3.
            if (animTick != 3) return false;
        }
        // A type 0 sprite in action 14 is never hit. The sprite is cast to Fighter to read its
        // action, so any type 0 sprite reaching this line must be a Fighter.
        if (other.type == 0 && ((Fighter) other).action == 14) {
            return false;
        }
        return other.hitsBox(
                (posX >> 10) + clipLeft, (posY >> 10) + clipTop,
                (posX >> 10) + clipRight, (posY >> 10) + clipBottom);
    }

    /**
     * Subtracts amount from health with no floor, plays sound 0 when sound is enabled, then reacts
     * by health and kind. A surviving player may stagger or enter a frozen state, and a surviving
     * enemy reacts only to hit type 3. At 0 or less a player is launched backwards, while an enemy
     * calls onFinish or onHurt. Inside this method type is the parameter, which shadows the field,
     * so every type == 3 test reads the hit type and not the actor's own type.
     */
    public final void takeHit(int amount, Sprite attacker, int type) {
        health -= amount;
        if (GameScreen.soundEnabled) {
            GameScreen.soundManager.play(0, 1);
        }
        if (health > 0) {
            if (isPlayerType()) {
                // A surviving player-type actor regains 2 energy on every hit, capped by
                // restoreEnergy.
                restoreEnergy(2);

                // When Screen.randomInt(20) returns 0, the stagger branch below is taken whatever
                // the attacker is.
                int dice = Screen.randomInt(20);
                // Stagger conditions: the actor is already in action 11, the random roll, an
                // attacker of type 12, hit type 3 from any attacker except types 24 and 34, or
                // attacker 24 on frame 3. Each one calls onFinish, spawns a reaction and returns
                // without calling setState here.
                if (action == 11 || dice == 0
                        || attacker.type == 12
                        || (type == 3
                        && attacker.type != 24
                        && attacker.type != 34)
                        || (attacker.type == 24 && attacker.frame == 3)) {
                    onFinish();
                    // Attacker 19, or attacker 24 on frame 3, gets an effect of type 24, whose
                    // flags are set to 1; every other stagger uses spawnChild(3, 18).
                    if (attacker.type == 19 || (
                            attacker.type == 24 && attacker.frame == 3)) {
                        spawnEffect(
                                3 | mirrorMask,
                                21, this, 24);
                    } else {
                        spawnChild(3, 18, this);
                    }
                    return;
                }
                // Attacker type 34 has two reactions. On its frame 0 the player staggers with a
                // type-24 effect. While the player is not visible, it enters action 11 with all
                // speeds and accelerations zeroed and gets a type-23 effect, which sets spareA to
                // 20 on a type 0 actor. A visible player hit by type 34 off frame 0 only loses
                // health.
                if (attacker.type == 34) {
                    if (attacker.frame == 0) {
                        onFinish();
                        spawnEffect(3 | mirrorMask,
                                21, this, 24);
                        return;
                    }
                    if (!visible) {
                        setState(11, direction, mirrorMask);
                        speedY = 0;
                        speedX = 0;
                        accelY = 0;
                        accelX = 0;
                        spawnEffect(0 | mirrorMask, 21, this, 23);
                        return;
                    }
                } else {
                    // Any other attacker against a non-visible player puts it in action 9 with
                    // spareA 3 and priority 6; a visible player gets no reaction beyond the health
                    // and energy changes.
                    if (!visible) {
                        setState(9, direction, mirrorMask);
                        spareA = 3;
                        priority = 6;
                        spawnChild(3, 18, this);
                        return;
                    }
                }
            } else if (isEnemyType()) {
                // Enemies react only to hit type 3, which attack() never passes, so hits from
                // attack() change only their health.
                if (type == 3) {
                    // Attackers 19, 22 and 23 call onHurt; only 19 adds a type-24 effect, and the
                    // other two fall through to the end of the method.
                    if (attacker.type == 19
                            || attacker.type == 22
                            || attacker.type == 23) {
                        onHurt();

                        if (attacker.type == 19) {
                            spawnEffect(3 | mirrorMask,
                                    21, this, 24);
                            return;
                        }
                    } else if (attacker.type == 34) {
                        if (attacker.frame == 0) {
                            onHurt();
                            spawnEffect(3 | mirrorMask,
                                    21, this, 24);
                            return;
                        }
                        // A non-visible enemy hit by type 34 off frame 0 freezes in action 11 with
                        // a type-23 effect, which sets spareA to 30 on it, and its priority is set
                        // to 4.
                        if (!visible) {
                            setState(11, direction, mirrorMask);
                            speedY = 0;
                            speedX = 0;
                            accelY = 0;
                            accelX = 0;
                            visible = false;
                            spawnEffect(0 | mirrorMask, 21, this, 23);
                            priority = 4;
                            return;
                        }
                    } else {
                        // Any other attacker with hit type 3 sends the enemy to action 9 with
                        // spareA 3 and priority 6, and zeroes both speeds.
                        setState(9, direction, mirrorMask);
                        spareA = 3;
                        priority = 6;
                        speedY = 0;
                        speedX = 0;
                        return;
                    }
                }
            }
        } else {
            // Fatal branch for a player: action 10, launched upward at Soldier.jumpSpeed and
            // sideways at twice Soldier.walkSpeed. It moves right when hero.mirrorMask is non-zero
            // and left otherwise.
            if (isPlayerType()) {
                setState(10, direction, mirrorMask);
                speedX = (hero.mirrorMask != 0)
                        ? (Soldier.walkSpeed << 1) : (-Soldier.walkSpeed << 1);
                speedY = -Soldier.jumpSpeed;
                // accelY must not be zero, because it is the divisor on the next line; that holds
                // only while Soldier.knockSpeed is 2 or more.
                accelY = Soldier.knockSpeed / 2;
                visible = true;
                // spareA is the absolute value of 2 * speedY / accelY; it makes the red flash
                // last longer on stronger knockbacks.
                spareA = ((speedY << 1) / accelY >= 0)
                        ?
                        ((speedY << 1) / accelY) :
                        -((speedY << 1) / accelY);
                // If speedY is -(12 << 10) and accelY is 2 << 10, spareA is 12 and the flash lasts
                // 15.
                Scene.setFlash(3 + spareA, 0xff0000);
            } else if (isEnemyType()) {
                // An enemy whose stateIndex matches Scene.lastActorSlot calls onFinish, flashes
                // red for 15 and sets Scene.loadingState to 0; any other dying enemy calls onHurt,
                // and only for hit type 3.
                if (Scene.lastActorSlot == stateIndex) {
                    onFinish();
                    Scene.setFlash(15, 0xff0000);
                    Scene.loadingState = 0;
                } else {
                    if (type == 3) {
                        onHurt();
                    }
                }
            }
        }
    }

    /**
     * Empty hook that subclasses can override. takeHit calls it for an enemy hit with type 3 by
     * attackers 19, 22, 23 or 34 on frame 0, and for a fatal type 3 hit on an enemy outside
     * Scene.lastActorSlot.
     */
    public void onHurt() {
    }

    /**
     * Empty hook that subclasses can override. takeHit calls it when a player staggers and when a
     * fatal hit lands on the enemy in Scene.lastActorSlot.
     */
    public void onFinish() {
    }

    /**
     * Takes a kind-21 actor from stage.spawnActor and does nothing when none is returned. The
     * effect is placed one pixel below this actor's pixel position using effectIndex, which
     * carries the mirror bit callers OR in. It is then attached to opponent and given type as its
     * state. Type 23 writes the same spareA into both the opponent and the effect, 20 when the
     * opponent is type 0 and 30 otherwise; type 24 sets flags to 1.
     */
    public final void spawnEffect(
            int effectIndex, int dir, Actor opponent, int type) {
        Plane plane;
        if ((plane = (Plane) stage.spawnActor(21, -1)) == null) return;
        plane.placeAt(effectIndex, posX >> 10, 1 + (posY >> 10));
        plane.attached = true;
        plane.target = opponent;
        plane.state = type;
        switch (type) {
            case 23:
                if (opponent.type == 0) {
                    opponent.spareA = 20;
                    plane.spareA = 20;
                } else {
                    opponent.spareA = 30;
                    plane.spareA = 30;
                }
                break;
            case 24:
                plane.flags = 1;
                break;
        }
    }

    /**
     * Stores the action, direction and mirror mask, then chooses a frame and passes it to the
     * one-argument setState with the top four bits of mirrorMask ORed in, so a mask of
     * Integer.MIN_VALUE yields a mirrored frame. Type 0 frames are grouped by hero.skillLevel in
     * bands such as 1, 3, 4, then 5 to 7, then 8 to 10. A level outside the listed cases keeps the
     * frame the switch starts from. Action codes with no case, such as 13, only update the three
     * fields.
     */
    public final void setState(int aState, int direction, int mirrorMask) {
        action = aState;
        this.direction = direction;
        this.mirrorMask = mirrorMask;
        switch (action) {
            case 0:
                // Both speeds are zeroed here, so any switch to action 0 also stops movement.
                speedY = speedX = 0;
                setState(0 | (mirrorMask & 0xf0000000));
                break;
            case 1:
                setState(1 | (mirrorMask & 0xf0000000));
                break;
            // Action 14 has a frame only for enemy types; for any other type a message is printed
            // and the frame stays as it was.
            case 14:
                if (isEnemyType()) {
                    setState(1 | (mirrorMask & 0xf0000000));
                } else {
                    System.out.println("STATE_STORY　ＥＲＲＯＲ");
                }
                break;
            case 2:
                // A type 0 actor at skill level 6 gets frame 21. Other types use frame 10 and copy
                // that frame's length from scene.getFrameLength into spareA.
                switch (type) {
                    case 0:
                        int fr = 9;
                        switch (hero.skillLevel) {
                            case 1:
                            case 3:
                            case 4:
                                fr = 9;
                                break;
                            case 5:
                            case 6:
                            case 7:
                                fr = 21;
                                break;
                            case 8:
                            case 9:
                            case 10:
                                fr = 33;
                                break;
                        }
                        setState(fr | (mirrorMask & 0xf0000000));
                        break;
                    default:
                        setState(0xa | (mirrorMask & 0xf0000000));
                        spareA = scene.getFrameLength(10);
                        break;
                }
                break;
            case 3:
                if (isPlayerType()) {
                    // Entering action 3 clears Fighter.comboCount for player types.
                    if (Fighter.comboCount > 0) {
                        Fighter.comboCount = 0;
                    }
                    int fr = 4;
                    switch (hero.skillLevel) {
                        case 1:
                        case 3:
                        case 4:
                            fr = 4;
                            break;
                        case 5:
                        case 6:
                        case 7:
                            fr = 16;
                            break;
                        case 8:
                        case 9:
                            fr = 24;
                            break;
                        case 10:
                            fr = 28;
                            break;
                    }
                    setState(fr | (mirrorMask & 0xf0000000));
                } else if (isEnemyType()) {
                    setState(5 | (mirrorMask & 0xf0000000));
                } else {
                    setState(5 | (mirrorMask & 0xf0000000));
                }
                break;
            case 4:
                if (type == 0) {
                    int fr = 5;
                    switch (hero.skillLevel) {
                        case 1:
                        case 3:
                        case 4:
                            // specialReady swaps the normal frame for a special one and is
                            // consumed; level 5 gives 37 instead of 17. Levels outside the cases
                            // keep frame 5 and leave the flag set.
                            if (specialReady) {
                                specialReady = false;
                                fr = 25;
                            } else {
                                fr = 5;
                            }
                            break;
                        case 5:
                        case 6:
                        case 7:
                            if (specialReady) {
                                specialReady = false;
                                fr = 37;
                            } else {
                                fr = 17;
                            }
                            break;
                        case 8:
                        case 9:
                            if (specialReady) {
                                specialReady = false;
                                fr = 37;
                            } else {
                                fr = 25;
                            }
                            break;
                        case 10:
                            if (specialReady) {
                                specialReady = false;
                                fr = 37;
                            } else {
                                fr = 29;
                            }
                            break;
                    }
                    setState(fr | (mirrorMask & 0xf0000000));
                } else {
                    setState(6 | (mirrorMask & 0xf0000000));
                }
                break;
            case 7:
                // Action 7 shakes the scene for every type before the frame is chosen.
                Scene.setShake(6, 2);
                if (type == 0) {
                    int fr = 8;
                    switch (hero.skillLevel) {
                        case 1:
                        case 3:
                        case 4:
                            fr = 8;
                            break;
                        case 5:
                        case 6:
                        case 7:
                            fr = 23;
                            break;
                        case 8:
                        case 9:
                        case 10:
                            fr = 32;
                            break;
                    }
                    setState(fr | (mirrorMask & 0xf0000000));
                } else {
                    setState(8 | (mirrorMask & 0xf0000000));
                }
                break;
            case 5:
                if (type == 0) {
                    int fr = 6;
                    switch (hero.skillLevel) {
                        case 1:
                        case 3:
                        case 4:
                            if (specialReady) {
                                specialReady = false;
                                fr = 26;
                            } else {
                                fr = 6;
                            }
                            break;
                        case 5:
                        case 6:
                        case 7:
                            if (specialReady) {
                                specialReady = false;
                                fr = 30;
                            } else {
                                fr = 18;
                            }
                            break;
                        case 8:
                        case 9:
                            if (specialReady) {
                                specialReady = false;
                                fr = 30;
                            } else {
                                fr = 26;
                            }
                            break;
                        case 10:
                            if (specialReady) {
                                specialReady = false;
                            }
                            // At level 10 the flag is cleared, but frame 30 is used either way.
                            fr = 30;
                            break;
                    }
                    setState(fr | (mirrorMask & 0xf0000000));
                } else {
                    setState(6 | (mirrorMask & 0xf0000000));
                }
                break;
            case 12:
                // A child effect spawns before the frame is chosen; enemies pick frame 4 while
                // health is above 0 and frame 9 otherwise.
                spawnChild(4, 31, this);
                if (isPlayerType()) {
                    setState(3 | (mirrorMask & 0xf0000000));
                } else if (isEnemyType()) {
                    if (health > 0) {
                        setState(4 | (mirrorMask & 0xf0000000));
                    } else {
                        setState(9 | (mirrorMask & 0xf0000000));
                    }
                } else {
                    setState(4 | (mirrorMask & 0xf0000000));
                }
                break;
            case 6:
                if (type == 0) {
                    int fr = 7;
                    int dice = 0;
                    // When Screen.randomInt(10) returns 0, hero.airborne is set and frame 39 is
                    // used without reading or clearing specialReady. That flag widens
                    // canHitSprite's tick window for frame 39 and makes attack triple damage to
                    // non-player targets while it stays set.
                    if ((dice = Screen.randomInt(10)) == 0) {
                        hero.airborne = true;
                        fr = 39;
                    } else {
                        switch (hero.skillLevel) {
                            case 1:
                            case 3:
                            case 4:
                                if (specialReady) {
                                    specialReady = false;
                                    fr = 27;
                                } else {
                                    fr = 7;
                                }
                                break;
                            case 5:
                            case 6:
                            case 7:
                                if (specialReady) {
                                    specialReady = false;
                                    fr = 39;
                                } else {
                                    fr = 19;
                                }
                                break;

                            case 8:
                            case 9:
                                if (specialReady) {
                                    specialReady = false;
                                    fr = 39;
                                } else {
                                    fr = 27;
                                }
                                break;

                            case 10:
                                if (specialReady) {
                                    specialReady = false;
                                    fr = 39;
                                } else {
                                    fr = 31;
                                }
                                break;
                        }
                    }

                    setState(fr | (mirrorMask & 0xf0000000));
                } else {
                    setState(7 | (mirrorMask & 0xf0000000));
                }
                break;
            case 8:
                // Level 8 shares frame 22 with levels 5 to 7; only levels 9 and 10 reach frame 34.
                if (isPlayerType()) {
                    int fr = 10;
                    switch (hero.skillLevel) {
                        case 1:
                        case 3:
                        case 4:
                            fr = 10;
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            fr = 22;
                            break;
                        case 9:
                        case 10:
                            fr = 34;
                            break;
                    }
                    setState(fr | (mirrorMask & 0xf0000000));
                } else {
                    setState(0xa | (mirrorMask & 0xf0000000));
                }
                break;
            case 9:
            case 10:
                // Players use frame 2 for action 10 and frame 40 for action 9. Enemies pick by the
                // hero's current action: hero action 5, 7 or 8 gives frame 3. Hero action 3 gives
                // frame 3 for action 10, frame 2 for type 5, and frame 7 otherwise.
                if (isPlayerType()) {
                    if (action == 10) {
                        setState(2 | (mirrorMask & 0xf0000000));
                    } else {
                        setState(0x28 | (mirrorMask & 0xf0000000));
                    }
                } else if (isEnemyType()) {
                    switch (hero.action) {
                        case 3:
                            if (action == 10) {
                                setState(3 | (mirrorMask & 0xf0000000));
                            } else if (type == 5) {
                                setState(2 | (mirrorMask & 0xf0000000));
                            }  else {
                                setState(7 | (mirrorMask & 0xf0000000));
                            }
                            break;
                        case 5:
                            setState(3 | (mirrorMask & 0xf0000000));
                            break;
                        case 7:
                            setState(3 | (mirrorMask & 0xf0000000));
                            break;
                        case 6:
                            setState(2 | (mirrorMask & 0xf0000000));
                            break;
                        case 4:
                            setState(2 | (mirrorMask & 0xf0000000));
                            break;
                        case 8:
                            setState(3 | (mirrorMask & 0xf0000000));
                            break;
                        default:
                            setState(2 | (mirrorMask & 0xf0000000));
                            break;
                    }
                } else {
                    setState(2 | (mirrorMask & 0xf0000000));
                }
                break;
            case 11:
                // Action 11 maps to frame 41 for players, 8 for enemies and 0 for all others.
                if (isPlayerType()) {
                    setState(0x29 | (mirrorMask & 0xf0000000));
                } else if (isEnemyType()) {
                    setState(8 | (mirrorMask & 0xf0000000));
                } else {
                    setState(0 | (mirrorMask & 0xf0000000));
                }
                break;
        }
    }

    /**
     * Aims this actor at the point (x, y), given in the same fixed-point units as posX. It returns
     * how many steps of size extraFlags cover the longer axis, at least 1. The dominant axis moves
     * exactly extraFlags per step, and the other axis moves its distance divided by the step
     * count, keeping its sign. When anything changed, the actor enters action 14 with priority 17.
     * It faces by the sign of speedX while Soldier.paused is set, and otherwise by whether x lies
     * left of the hero.
     */
    public final int isBlockedAt(int x, int y) {
        speedX = x - posX;
        speedY = y - posY;
        int a = speedX, b = speedY;
        int k, r;
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
        // A zero distance becomes 1 so the divisions below never divide by zero. With the target
        // already reached, both speeds become 0, the vertical branch runs with k set to 1, and r
        // is 1.
        if (a == 0) a = 1;
        if (b == 0) b = 1;
        // extraFlags is the step size and a divisor of r, so a zero value is replaced by 2 << 10
        // after a message is printed.
        if (extraFlags == 0) {
            System.out.println("Speed error");
            extraFlags = 2 << 10;
        }
        // move along the dominant axis at full speed; r is the number of steps
        if (a > b) {
            // With dx 10 << 10, dy 2 << 10 and extraFlags 2 << 10, r is 5, speedX is 2048 and
            // speedY is 1 * (2048 / 5) = 409. Horizontal targets set k to 0 for right and
            // Integer.MIN_VALUE for left.
            if (speedX > 0) k = 0;
            else k = Integer.MIN_VALUE;
            if ((r = a / extraFlags) == 0) r = 1;
            speedX = extraFlags * (speedX / a);
            // speedY / b is -1, 0 or 1, so the minor axis moves b / r per step with the sign of
            // its offset.
            speedY = speedY / b * (b / r);
        } else {
            if (speedY > 0) k = 2;
            else k = 1;
            if ((r = b / extraFlags) == 0) r = 1;
            speedY = extraFlags * (speedY / b);
            speedX = speedX / a * (a / r);
        }
        // The state is refreshed on any movement or heading change, and also whenever action is
        // not 1, so only a still actor already in action 1 with the same heading is left alone.
        if (speedX != 0 || speedY != 0
                || k != direction
                || action != 1) {
            direction = k;
            if (Soldier.paused) {
                mirrorMask = (speedX > 0) ? 0 : Integer.MIN_VALUE;
            } else {
                mirrorMask = (x < Sprite.hero.posX) ? 0 : Integer.MIN_VALUE;
            }
            // Type 11 keeps its mirror mask in direction instead of the axis heading.
            if (type == 11) {
                direction = mirrorMask;
            }

            setState(14, direction, mirrorMask);
            priority = 17;
        }
        return r;
    }

    /**
     * Uses the same step computation as isBlockedAt, but a change puts the actor in action 1 and
     * leaves priority alone. Repeated calls at the target with an unchanged heading therefore stop
     * resetting the state.
     */
    public final int steerTowards(int x, int y) {
        speedX = x - posX;
        speedY = y - posY;
        int a = speedX, b = speedY;
        int k, r;
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
        if (a == 0) a = 1;
        if (b == 0) b = 1;
        if (extraFlags == 0) {
            System.out.println("Speed error");
            extraFlags = 2 << 10;
        }
        // move along the dominant axis at full speed; r is the number of steps
        if (a > b) {
            if (speedX > 0) k = 0;
            else k = Integer.MIN_VALUE;
            if ((r = a / extraFlags) == 0) r = 1;
            speedX = extraFlags * (speedX / a);
            speedY = speedY / b * (b / r);
        } else {
            if (speedY > 0) k = 2;
            else k = 1;
            if ((r = b / extraFlags) == 0) r = 1;
            speedY = extraFlags * (speedY / b);
            speedX = speedX / a * (a / r);
        }
        if (speedX != 0 || speedY != 0
                || k != direction
                || action != 1) {
            direction = k;
            if (Soldier.paused) {
                mirrorMask = (speedX > 0) ? 0 : Integer.MIN_VALUE;
            } else {
                mirrorMask = (x < Sprite.hero.posX) ? 0 : Integer.MIN_VALUE;
            }
            if (type == 11) {
                direction = mirrorMask;
            }
            setState(1, direction, mirrorMask);
        }
        return r;
    }

    /**
     * Fires a kind-24 Plane from 2 pixels ahead of and 32 pixels above this actor, moving at
     * FALL_LIMIT in the facing direction and attached back to this actor. Type 11 uses frame 0 and
     * state 15, type 41 uses frame 3 and state 25, and other types keep frame 0 and the Plane's
     * existing state. The projectile's homeY and this actor's lastPosY are both set to posY.
     */
    public final void spawnProjectile() {
        int k = 0;
        Plane p;
        if ((p = (Plane) stage.spawnActor(24, -1)) == null) return;
        switch (type) {
            case 11:
                k = 0;
                p.state = 15;
                break;
            case 41:
                k = 3;
                p.state = 25;
                break;
        }
        // Only masks of exactly 0 or Integer.MIN_VALUE place the projectile and give it speed.
        switch (mirrorMask) {
            case Integer.MIN_VALUE:
                p.placeAt(k | Integer.MIN_VALUE,
                        (posX >> 10) - 2, (posY >> 10) - 32);
                p.speedX = -Sprite.FALL_LIMIT;
                p.homeY = lastPosY = posY;
                break;
            case 0:
                p.placeAt(k, (posX >> 10) + 2, (posY >> 10) - 32);
                p.speedX = Sprite.FALL_LIMIT;
                p.homeY = lastPosY = posY;
                break;
        }
        p.attached = true;
        p.target = this;
        // State 15 reads Plane.frameDurations[3] and state 25 falls to the default, entry 0;
        // either value is multiplied by 10 for player types.
        spareB = isSolidTile(p.state);
    }

    /**
     * Spawns p Plane actors for skill id, one per loop index j; several cases use j to fan out or
     * stack the pieces. A case that gets no actor from the stage, or an id with no case, leaves pl
     * null and moves on to the next j. Every actor spawned is attached to this actor with id as
     * its state.
     */
    private  void spawnEffects(int p, int id) {
        Plane pl;
        int k;
        for (int j = 0; j < p; j++) {
            switch (id) {
                // Ids -1, 7 and 8 fire kind-22 shots from 2 pixels ahead at FALL_LIMIT. For j 1
                // the shot also rises and for j 2 it falls at JUMP_LIMIT, so useSkill(8) makes a
                // three-way spread and useSkill(7) a pair.
                case -1:
                case 7:
                case 8:
                    if ((pl = (Plane) stage.spawnActor(22, -1)) == null) break;
                    switch (mirrorMask) {
                        case Integer.MIN_VALUE:
                            pl.placeAt(Integer.MIN_VALUE,
                                    (posX >> 10) - 2, (posY >> 10) + 1);
                            pl.speedX = -Sprite.FALL_LIMIT;
                            lastPosY = posY;
                            break;
                        case 0:
                            pl.placeAt(0, (posX >> 10) + 2, (posY >> 10) + 1);
                            pl.speedX = Sprite.FALL_LIMIT;
                            lastPosY = posY;
                            break;
                    }
                    switch (j) {
                        case 1:
                            pl.speedY = -Sprite.JUMP_LIMIT;
                            break;
                        case 2:
                            pl.speedY = Sprite.JUMP_LIMIT;
                            break;
                    }
                    break;
                // Id 1 drops frame-4 pieces from 120 + 20j pixels above, each one 15 pixels
                // further ahead; with mask 0 and j 2 that is 45 pixels ahead and 160 above. homeY
                // is 10 pixels above this actor.
                case 1:
                    if ((pl = (Plane) stage.spawnActor(23, -1)) == null) break;
                    switch (mirrorMask) {
                        case Integer.MIN_VALUE:
                            pl.placeAt(4,
                                    (posX >> 10) - 15 * (j + 1),
                                    (posY >> 10) - (120 + (j * 20)));
                            break;
                        case 0:
                            pl.placeAt(4,
                                    (posX >> 10) + 15 * (j + 1),
                                    (posY >> 10) - (120 + (j * 20)));
                            break;
                    }
                    pl.lastPosY = pl.homeY = posY - (10 << 10);
                    pl.speedY = Sprite.FALL_LIMIT << 1;
                    break;
                // Ids 10 and 4 scatter pieces sideways by Screen.randomSignedInt(88) pixels and
                // stack them 94 pixels apart upward (j * 188 / 2), with homeY at a random offset
                // from this actor; id 10 uses frame 4 and id 4 uses frame 0.
                case 10:
                    if ((pl = (Plane) stage.spawnActor(23, -1)) == null) break;
                    k = Screen.randomSignedInt(88);
                    pl.homeY = posY + (Screen.randomSignedInt(94) << 10);
                    pl.placeAt(4, (posX >> 10) + k,
                            (posY >> 10) - (j * 188) / 2);
                    pl.speedY = Sprite.FALL_LIMIT << 1;
                    break;
                case 4:
                    if ((pl = (Plane) stage.spawnActor(23, -1)) == null) break;
                    k = Screen.randomSignedInt(88);
                    pl.homeY = posY + (Screen.randomSignedInt(94) << 10);
                    pl.placeAt(0, (posX >> 10) + k,
                            (posY >> 10) - (j * 188) / 2);
                    pl.speedY = Sprite.FALL_LIMIT << 1;
                    break;
                // Id 11 drops one piece at the hero's x, 94 pixels above this actor's height, with
                // homeY taken from the hero.
                case 11:
                    if ((pl = (Plane) stage.spawnActor(23, -1)) == null) break;
                    pl.homeY = hero.posY;
                    pl.placeAt(0, hero.posX >> 10, (posY >> 10) - 94);
                    pl.speedY = Sprite.FALL_LIMIT << 1;
                    break;
                // Id 13 places pieces over the hero at 94, 188 and 282 pixels up for j 0 to 2,
                // falling at 5 * JUMP_LIMIT. useSkill passes p = 1, so it uses only the first; a
                // larger j would leave a piece unplaced.
                case 13:
                    if ((pl = (Plane) stage.spawnActor(23, -1)) == null) break;
                    pl.homeY = hero.posY;
                    switch (j) {
                        case 0:
                            pl.placeAt(0, hero.posX >> 10, (posY >> 10) - 94);
                            pl.speedY = 5 * Sprite.JUMP_LIMIT;
                            break;
                        case 1:
                            pl.placeAt(0, hero.posX >> 10, (posY >> 10) - 188);
                            pl.speedY = 5 * Sprite.JUMP_LIMIT;
                            break;
                        case 2:
                            pl.placeAt(0, hero.posX >> 10,
                                    (posY >> 10) - 94 - 188);
                            pl.speedY = 5 * Sprite.JUMP_LIMIT;
                            break;
                    }
                    break;
                // Id 12 uses frame 2, with a sideways scatter from randomSignedInt(68) and a homeY
                // offset of -25 pixels plus randomSignedInt(60).
                case 12:
                    if ((pl = (Plane) stage.spawnActor(23, -1)) == null) break;
                    k = Screen.randomSignedInt(68);
                    pl.lastPosY = pl.homeY = posY
                            + ((-25 + Screen.randomSignedInt(60)) << 10);
                    pl.placeAt(2, (posX >> 10) + k,
                            (posY >> 10) - (j * 188) / 2);
                    pl.speedY = Sprite.FALL_LIMIT << 1;
                    break;
                // Id 5 builds five pieces that start 88 pixels to the side opposite the facing,
                // 110 pixels up, and fly toward the facing side. j 0 moves at FALL_LIMIT with
                // homeY at this actor. j 1 to 4 sit 20 pixels higher or lower, with j 3 and 4 also
                // 60 pixels closer, and move at JUMP_LIMIT << 2. Each piece is raised by its own
                // multiple of 10 drawn from Screen.randomInt(5).
                case 5:
                    if ((pl = (Plane) stage.spawnActor(23, -1)) == null) break;
                    k = 10 * Screen.randomInt(5);
                    switch (mirrorMask) {
                        case Integer.MIN_VALUE:
                            switch (j) {
                                case 0:
                                    pl.placeAt(2,
                                            (posX >> 10) + 88,
                                            (posY >> 10) - 110);
                                    pl.speedX = -Sprite.FALL_LIMIT;
                                    pl.homeY = posY;
                                    break;
                                case 1:
                                    pl.placeAt(2,
                                            (posX >> 10) + 88,
                                            (posY >> 10) - 110 - 20 + k);
                                    pl.speedX = -(Sprite.JUMP_LIMIT << 2);
                                    pl.lastPosY = pl.homeY = posY - (20 << 10);
                                    break;
                                case 2:
                                    pl.placeAt(2,
                                            (posX >> 10) + 88,
                                            (posY >> 10) - 110 + 20 + k);
                                    pl.speedX = -(Sprite.JUMP_LIMIT << 2);
                                    pl.lastPosY = pl.homeY = posY + (20 << 10);
                                    break;
                                case 3:
                                    pl.placeAt(2,
                                            (posX >> 10) + 88 - 60,
                                            (posY >> 10) - 110 - 20 + k);
                                    pl.speedX = -(Sprite.JUMP_LIMIT << 2);
                                    pl.lastPosY = pl.homeY = posY - (20 << 10);
                                    break;
                                case 4:
                                    pl.placeAt(2,
                                            (posX >> 10) + 88 - 60,
                                            (posY >> 10) - 110 + 20 + k);
                                    pl.speedX = -(Sprite.JUMP_LIMIT << 2);
                                    pl.lastPosY = pl.homeY = posY + (20 << 10);
                                    break;
                            }
                            break;
                        case 0:
                            switch (j) {
                                case 0:
                                    pl.placeAt(2,
                                            (posX >> 10) - 88,
                                            (posY >> 10) - 110);
                                    pl.speedX = Sprite.FALL_LIMIT;
                                    pl.homeY = posY;
                                    break;
                                case 1:
                                    pl.placeAt(2,
                                            (posX >> 10) - 88,
                                            (posY >> 10) - 110 - 20 + k);
                                    pl.speedX = (Sprite.JUMP_LIMIT << 2);
                                    pl.lastPosY = pl.homeY = posY - (20 << 10);
                                    break;
                                case 2:
                                    pl.placeAt(2,
                                            (posX >> 10) - 88,
                                            (posY >> 10) - 110 + 20 + k);
                                    pl.speedX = (Sprite.JUMP_LIMIT << 2);
                                    pl.lastPosY = pl.homeY = posY + (20 << 10);
                                    break;
                                case 3:
                                    pl.placeAt(2,
                                            (posX >> 10) - 88 + 60,
                                            (posY >> 10) - 110 - 20 + k);
                                    pl.speedX = (Sprite.JUMP_LIMIT << 2);
                                    pl.lastPosY = pl.homeY = posY - (20 << 10);
                                    break;
                                case 4:
                                    pl.placeAt(2,
                                            (posX >> 10) - 88 + 60,
                                            (posY >> 10) - 110 + 20 + k);
                                    pl.speedX = (Sprite.JUMP_LIMIT << 2);
                                    pl.lastPosY = pl.homeY = posY + (20 << 10);
                                    break;
                            }
                            break;
                    }
                    // All id 5 pieces share the same vertical speed, 10 << 10.
                    pl.speedY = 10 << 10;
                    break;
                // Id 9 reads row j of Plane.waypoints for the x offset, height and homeY, so that
                // table needs a row for each of the 8 pieces useSkill(9) requests; the facing does
                // not change placement.
                case 9:
                    if ((pl = (Plane) stage.spawnActor(23, -1)) == null) break;
                    switch (mirrorMask) {
                        case Integer.MIN_VALUE:
                        case 0:
                            pl.placeAt(4,
                                    (posX >> 10) + Plane.waypoints[j][0],
                                    (posY >> 10)
                                            - (120 + (j * 20)
                                            + Plane.waypoints[j][2]));
                            break;
                    }
                    pl.lastPosY = pl.homeY = posY + (Plane.waypoints[j][1] << 10);
                    pl.speedY = Sprite.FALL_LIMIT << 1;
                    break;
                // Any other id spawns nothing.
                default:
                    pl = null;
                    break;
            }
            if (pl == null) continue;
            pl.attached = true;
            pl.target = this;
            pl.state = id;
        }
    }

    /**
     * Runs skill id. Most ids call spawnEffects with a fixed piece count, some add a flash or a
     * screen shake, and a few spawn one Plane directly or heal. Ids 1, 9, 10, 19 and 20 set spareB
     * and return early, and every other listed id sets it at the end, so every listed id records
     * isSolidTile(id) in spareB. An unlisted id returns with spareB unchanged.
     */
    public final void useSkill(int id) {
        switch (id) {
            case -1:
                spawnEffects(1, -1);
                break;
            case 1:
                spawnEffects(6, 1);
                spareB = isSolidTile(id);
                Scene.setFlash(5, 0xffffff);
                return;
            case 3:
                // heal every enemy within 200 pixels on both axes
                for (int i = 0; i < Scene.actors.length; i++) {
                    if (Scene.actors[i] != null && Scene.actors[i].isEnemyType()) {
                        Soldier other = (Soldier) Scene.actors[i];
                        int range = 200 << 10;
                        // The range check is inclusive on both axes and includes this actor when
                        // it is an enemy type, since its own distance is 0. Each enemy in range
                        // heals 60, capped by its maxHealth.
                        if (posX - other.posX <= range && posX - other.posX >= -range
                                && posY - other.posY <= range && posY - other.posY >= -range) {
                            other.heal(60);
                            other.spawnChild(3, 31, other);
                        }
                    }
                }
                break;
            case 4:
                // The shake lasts 10 less than Plane.frameDurations[0], the entry isSolidTile uses
                // for id 4 before player scaling.
                Scene.setShake(Plane.frameDurations[0] - 10, 2);
                spawnEffects(4, 4);
                break;
            case 5:
                Scene.setShake(Plane.frameDurations[1] - 10, 2);
                spawnEffects(5, 5);
                break;
            case 7:
                spawnEffects(2, 7);
                break;
            case 8:
                spawnEffects(3, 8);
                break;
            case 9:
                spawnEffects(8, 9);
                spareB = isSolidTile(id);
                Scene.setFlash(5, 0xffffff);
                return;
            case 10:
                spawnEffects(11, 10);
                spareB = isSolidTile(id);
                Scene.setFlash(5, 0xffffff);
                return;
            case 11:
                spawnEffects(1, 11);
                break;
            case 12:
                spawnEffects(7, 12);
                break;
            case 13:
                spawnEffects(1, 13);
                break;

            // Id 14 spawns one kind-23 piece placed like spawnEffects id 5 with j 0: 88 pixels to
            // the side opposite the facing and 110 up, with homeY at this actor. If the stage
            // returns none, only spareB is set.
            case 14: {
                Plane p;
                if ((p = (Plane) stage.spawnActor(23, -1)) == null) break;
                p.homeY = posY;
                switch (mirrorMask) {
                    case Integer.MIN_VALUE:
                        p.placeAt(2, (posX >> 10) + 88, (posY >> 10) - 110);
                        p.speedX = -Sprite.FALL_LIMIT;
                        break;
                    case 0:
                        p.placeAt(2, (posX >> 10) - 88, (posY >> 10) - 110);
                        p.speedX = Sprite.FALL_LIMIT;
                        break;
                }
                p.state = 14;
                p.target = this;
                p.speedY = 10 << 10;
                p.attached = true;
            }
            break;

            case 18:
                heal(60);
                spawnChild(3, 31, this);
                break;
            // Id 19 fires a kind-34 piece with frame 1 from 2 pixels ahead at twice JUMP_LIMIT,
            // with homeY and lastPosY at its own placed y. An empty spawn breaks to the shared
            // spareB line.
            case 19: {
                Plane p;
                if ((p = (Plane) stage.spawnActor(34, -1)) == null) break;
                switch (mirrorMask) {
                    case Integer.MIN_VALUE:
                        p.placeAt(1 | Integer.MIN_VALUE,
                                (posX >> 10) - 2, (posY >> 10) + 1);
                        p.speedX = -Sprite.JUMP_LIMIT * 2;
                        break;
                    case 0:
                        p.placeAt(1, (posX >> 10) + 2, (posY >> 10) + 1);
                        p.speedX = Sprite.JUMP_LIMIT * 2;
                        break;
                }
                p.homeY = p.lastPosY = p.posY;
                p.attached = true;
                p.target = this;
                p.state = 19;
            }
            spareB = isSolidTile(id);
            return;
            // Id 20 places a kind-34 piece with no speed, and its mirror bit is the opposite of
            // this actor's mask.
            case 20: {
                Plane p;
                if ((p = (Plane) stage.spawnActor(34, -1)) == null) break;
                switch (mirrorMask) {
                    case Integer.MIN_VALUE:
                        p.placeAt(0, (posX >> 10) - 2, (posY >> 10) + 1);
                        break;
                    case 0:
                        p.placeAt(Integer.MIN_VALUE, (posX >> 10) + 2, (posY >> 10) + 1);
                        break;
                }
                p.lastPosY = p.homeY = posY;
                p.attached = true;
                p.target = this;
                p.state = 20;
            }
            spareB = isSolidTile(id);
            return;
            default:
                return;
        }
        spareB = isSolidTile(id);
    }

    /**
     * Returns a duration for skill id from Plane.frameDurations. Ids 5, 7, 9, 11, 12 and 13 use
     * entry 1, ids 8 and 10 use entry 2, id 15 uses entry 3, and every other id uses entry 0.
     * Player types get ten times the value, so id 8 on a player gives frameDurations[2] * 10.
     */
    private  int isSolidTile(int id) {
        int k = Plane.frameDurations[0];
        switch (id) {
            case -1:
                k = Plane.frameDurations[0];
                break;
            case 1:
                k = Plane.frameDurations[0];
                break;
            case 4:
                k = Plane.frameDurations[0];
                break;
            case 5:
                k = Plane.frameDurations[1];
                break;
            case 7:
                k = Plane.frameDurations[1];
                break;
            case 8:
                k = Plane.frameDurations[2];
                break;
            case 9:
                k = Plane.frameDurations[1];
                break;
            case 10:
                k = Plane.frameDurations[2];
                break;
            case 11:
                k = Plane.frameDurations[1];
                break;
            case 12:
                k = Plane.frameDurations[1];
                break;
            case 13:
                k = Plane.frameDurations[1];
                break;
            case 15:
                k = Plane.frameDurations[3];
                break;
        }
        if (isPlayerType()) {
            k = k * 10;
        }
        return k;
    }
}
