/*
 * Implements a fighter whose onUpdate runs once per tick: it counts down timers, steps a numbered
 * action state machine, then reacts to one input value read from anim.getEngine().getKeyState().
 * Input that arrives during an attack only queues the next state in pendingAction, which is
 * applied once isAnimDone() reports that the current animation has finished. updatePhysics then
 * moves the fighter in fixed point (1024 units per pixel), adding gravity and checking for landing
 * only while visible is true. Level, the base values in frames2 and the three worn equipment slots
 * feed applyBonuses, which rebuilds health, energy, attack, defense and effect flags; gainExp,
 * initFromParams and restore each call it, and save and restore share one fixed 150-byte layout.
 * hitCount and comboCount are static, so every Fighter instance shares them.
 */
package com.obvilio.actor;

import com.obvilio.engine.Frame;
import com.obvilio.ui.ResourceReader;
import com.obvilio.ui.Screen;
import javax.microedition.lcdui.Graphics;

/**
 * The action field holds a state number. onUpdate treats 1 as the moving state set by direction
 * input, 3 to 8 as attack-chain states, 9 to 12 as timed launch-and-bounce states during which
 * attack input is ignored, and 2 as a skill use that ends in useSkill.
 */
public final class Fighter extends Actor {
    /**
     * Static, so it is shared by all fighters. It goes up by one each time the skill level 2 to 9
     * chain enters state 8, and the 1024 handler compares it with 1, 2 or 3 to limit how often
     * state 8 repeats. This class only ever increments it after the static initializer.
     */
    public static int hitCount;
    /**
     * Used only at skill level 1. It is reset to 0 when an attack starts from outside the chain
     * and incremented when state 3 is re-entered, so the second press during state 3 queues state
     * 4 instead of another state 3.
     */
    static int comboCount = 0;

    /**
     * Two counters saved as 3 bytes each at offsets 24 and 27; apart from saving and restoring
     * them, this class only zeroes them in initFromParams.
     */
    public int[] stats;
    public String school;

    /**
     * Power needed to pass the current level, computed as 500*level + 100*(level-1)*level: 500 at
     * level 1, 1200 at level 2 and 2100 at level 3.
     */
    public int levelThreshold;
    /**
     * Evaluates the same formula for level-1, so it holds the threshold of the previous level: 500
     * at level 2 and 0 at level 1.
     */
    public int nextLevelThreshold;
    public boolean levelUpFlag;
    /**
     * Next state queued by input while an attack animation plays. onUpdate consumes it once
     * isAnimDone() is true and then resets it to 0. Negative values come from the 1024 input and
     * positive ones from the 16 input, and skill level 1 maps them to states differently from
     * levels 2 to 9. While dead is true it counts through the chained segments instead.
     */
    private int pendingAction;
    /**
     * Selects the combo table: 1 uses the basic table and 2 to 9 the extended one, while any other
     * value makes the attack states and attack inputs do nothing. It is read from param field 7,
     * raised on every even level up to 9, and saved as one byte at offset 130.
     */
    public int skillLevel;
    private EmptyMarker[] skills;
    /**
     * Fifteen preallocated items. Slots 0, 1 and 2 are the worn positions for type ranges 0-7,
     * 8-11 and 12-21, and slots 3 to 14 hold carried items; the equipped flag marks a slot as
     * occupied. Each slot is saved as 6 bytes starting at offset 37.
     */
    public Equipment[] slots;
    public static final String[] descriptions;
    /**
     * Scratch item reused by isSolidTile so it can swap two slots' contents through copyFrom
     * without allocating.
     */
    private Equipment tempSlot;
    /**
     * Read from param field 5, raised by 5 on each level-up and saved in 2 bytes at offset 35.
     */
    public int power2;

    /**
     * Flags recomputed from scratch by applyBonuses. hasAutoStrike makes onUpdate heal 1 and
     * hasAutoGuard makes it restore 1 energy, each on every eighth frame.
     */
    public boolean hasMultiHit;
    public boolean hasSpeedBoost;
    private boolean hasAutoStrike;
    private boolean hasAutoGuard;
    public boolean hasExtra;

    /**
     * Fixed pool of five entries; allocateAttack fills the first empty one.
     */
    public Attack[] attacks;
    /**
     * While true, onUpdate skips normal input and runs the energy-draining chain at its end
     * instead. It is set by the 8192 input when energy is at least 100, and cleared when energy
     * has run out and the current animation is done.
     */
    public boolean dead;
    /**
     * Set when the 1024 input arrives during state 3 and cleared by the 16 input during state 4 at
     * skill levels 2 to 9; this class only writes it.
     */
    public boolean finisher;
    /**
     * Cleared on every update unless action is 6. applyGravity reads it to choose a three-tick
     * 30720 push over a one-tick 16384 push.
     */
    public boolean airborne;
    /**
     * Sheet 13, fetched once by drawOverlay and cached here.
     */
    private com.obvilio.engine.Scene sprite;

    static {
        hitCount = 0;
        descriptions = new String[]{
                "Custom \"brave fighter double hit\", 5+5+5+3+3 uses.",
                "Custom \"silver dragon reversal gun 2 stages\"",
                "Custom \"brave fighter double hit 2 stages\"",
                "The custom \"the silver dragon series cuts\", 5+5+3+3+3 uses",
                "Custom \"brave fighter double hit third-order section\"",
                "The custom \"Thunderclap circles the gun\", 5+5+3+3+3 uses",
                "The custom results in the skill \"the Thunderclap double hit\", 5+5+5+3+3 uses"};
    }

    /**
     * Preallocates every Equipment slot and tempSlot, so save, restore, applyBonuses and the slot
     * helpers can dereference slots[0..14] without null checks; items move between slots by
     * copyFrom rather than by replacing references. frames2 gets 10 entries, which matches the 20
     * bytes that save writes at offsets 4 to 23.
     */
    public Fighter(int characterId, com.obvilio.engine.Scene sheet) {
        super(characterId, sheet);
        stats = new int[2];
        frames2 = new int[10];
        slots = new Equipment[15];
        attacks = new Attack[5];
        skills = new EmptyMarker[10];
        school = "School Wei";
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Equipment();
        }
        tempSlot = new Equipment();
    }

    public final boolean load(byte[] data) {
        return super.load(data);
    }

    /**
     * Scans for the first null entry, creates an Attack there and records its index in slot. When
     * all five entries are taken it returns null, so callers must check the result.
     */
    public final Attack allocateAttack() {
        for (int i = 0; i < attacks.length; i++) {
            if (attacks[i] == null) {
                attacks[i] = new Attack();
                attacks[i].slot = i;
                return attacks[i];
            }
        }
        return null;
    }

    /**
     * Starts the launch arc in state 10 with the same values as case 11 in onUpdate. The
     * horizontal sign comes from the hero's mirror bits, not this fighter's: speedX is positive
     * walkSpeed when hero.mirrorMask is non-zero. Setting visible to true is what makes
     * updatePhysics apply accelY and later detect the landing. spareA then counts the ticks that
     * case 10 waits before switching to state 12.
     */
    public final void onFinish() {
        setState(10, direction, mirrorMask);
        speedX = ((hero.mirrorMask != 0) ? Soldier.walkSpeed : (-Soldier.walkSpeed));
        speedY = -Soldier.jumpSpeed;
        accelY = Soldier.knockSpeed;
        visible = true;
        spareA = 2 * speedY / accelY;
        if (spareA < 0) {
            spareA = -spareA;
        }
    }

    /**
     * Packs the fighter into a fixed 150-byte little-endian record, using the layout that restore
     * reads. The layout is: level at 0, power in 3 bytes at 1, frames2 as ten 2-byte values at 4,
     * stats at 24 and 27, health at 30, energy at 32, GameScreen.level at 34, power2 at 35,
     * fifteen 6-byte slots at 37 to 126, group at 128 and skillLevel at 130. Each value is cut to
     * its byte width, so power above 16777215 or health above 65535 loses its high bits.
     */
    public final byte[] save() {
        final byte[] array = new byte[150];
        array[0] = (byte) level;
        for (int i = 0; i < 3; ++i) {
            // Byte i takes bits 8*i to 8*i+7. For example, power 70000 (0x011170) is stored as
            // 0x70, 0x11, 0x01.
            array[i + 1] = (byte) (power >> (i << 3));
        }
        for (int j = 0; j < frames2.length; ++j) {
            for (int k = 0; k < 2; ++k) {
                // Entry j goes to offsets 4+2j and 5+2j, so frames2[9] ends at offset 23, just
                // before stats at 24.
                array[k + 4 + (j << 1)] = (byte) (frames2[j] >> (k << 3));
            }
        }
        for (int l = 0; l < 3; ++l) {
            array[l + 24] = (byte) (stats[0] >> (l << 3));
        }
        for (int n = 0; n < 3; ++n) {
            array[n + 27] = (byte) (stats[1] >> (n << 3));
        }
        // Side effect: a fighter at zero or negative health is refilled to maxHealth before
        // saving, so the live object changes too and the record never holds health 0 or below.
        if (health <= 0) {
            health = maxHealth;
        }
        for (int n2 = 0; n2 < 2; ++n2) {
            array[n2 + 30] = (byte) (health >> (n2 << 3));
        }
        for (int n3 = 0; n3 < 2; ++n3) {
            array[n3 + 32] = (byte) (energy >> (n3 << 3));
        }
        // Stored as one byte, and restore reads the raw signed byte back, so only values 0 to 127
        // return unchanged.
        array[34] = (byte) GameScreen.level;
        for (int n4 = 0; n4 < 2; ++n4) {
            array[n4 + 35] = (byte) (power2 >> (n4 << 3));
        }
        for (int n5 = 0; n5 < 15; ++n5) {
            // Each Equipment writes its own 6 bytes; 37 + 14*6 = 121, so the last slot covers
            // offsets 121 to 126.
            slots[n5].write(array, 37 + n5 * 6);
        }
        array[128] = (byte) group;
        array[130] = (byte) skillLevel;
        for (int n6 = 0; n6 < 10 && skills[n6] != null; ++n6) {
            array[n6 + 131] = 0;
        }
        return array;
    }

    /**
     * Builds a fresh character from the fields of /res/param.bin: field 0 is level, fields 1 to 4
     * are the base values frames2[0..3], field 5 is power2 and field 7 is skillLevel. Power, the
     * counters frames2[4..9] and stats start at 0, and every slot is emptied. applyBonuses(true)
     * then derives the stats and fills health and energy. Because frames2[5] becomes 0, school is
     * taken from GameScreen.rankNames[0].
     */
    public final void initFromParams() {
        final String loadString = ResourceReader.loadString("/res/param.bin", 0);
        level = ResourceReader.parseIntField(loadString, 0);
        // Example: level 3 gives levelThreshold 1500 + 600 = 2100 and nextLevelThreshold 1000 +
        // 200 = 1200.
        levelThreshold = 500 * level + 100 * (level - 1) * level;
        nextLevelThreshold = 500 * (level - 1) + 100 * (level - 2) * (level - 1);
        power = 0;
        frames2[0] = ResourceReader.parseIntField(loadString, 1);
        frames2[1] = ResourceReader.parseIntField(loadString, 2);
        frames2[2] = ResourceReader.parseIntField(loadString, 3);
        frames2[3] = ResourceReader.parseIntField(loadString, 4);
        frames2[4] = 0;
        for (int i = 4; i < frames2.length; ++i) {
            frames2[i] = 0;
        }
        stats[0] = 0;
        stats[1] = 0;
        if (health <= 0) {
            health = maxHealth;
        }
        for (int j = 0; j < 15; ++j) {
            // Only the occupied flag is cleared, so the item data stays in the slot, but
            // applyBonuses and findFreeSlot treat the slot as empty.
            slots[j].equipped = false;
        }
        power2 = ResourceReader.parseIntField(loadString, 5);
        skillLevel = ResourceReader.parseIntField(loadString, 7);
        applyBonuses(true);
        setState(0, 0, 0);
    }

    /**
     * Inverse of save: reads each field back from the same offsets and widths, then recomputes
     * both thresholds from level. It calls applyBonuses(false), which rebuilds the derived stats
     * but keeps the stored health and energy instead of refilling them. Bytes 127, 129 and 131
     * onward are not read.
     */
    public final void restore(byte[] array) {
        level = ResourceReader.bytesToInt(array, 0, 1);
        levelThreshold = 500 * level + 100 * (level - 1) * level;
        nextLevelThreshold = 500 * (level - 1) + 100 * (level - 2) * (level - 1);
        power = ResourceReader.bytesToInt(array, 1, 3);
        for (int i = 0; i < frames2.length; ++i) {
            frames2[i] = ResourceReader.bytesToInt(array, 4 + i * 2, 2);
        }
        stats[0] = ResourceReader.bytesToInt(array, 24, 3);
        stats[1] = ResourceReader.bytesToInt(array, 27, 3);
        health = ResourceReader.bytesToInt(array, 30, 2);
        energy = ResourceReader.bytesToInt(array, 32, 2);
        GameScreen.level = array[34];
        power2 = ResourceReader.bytesToInt(array, 35, 2);
        for (int j = 0; j < 15; ++j) {
            slots[j].read(array, 37 + j * 6);
        }
        group = ResourceReader.bytesToInt(array, 128, 1);
        skillLevel = ResourceReader.bytesToInt(array, 130, 1);
        applyBonuses(false);
        setState(0, 0, 0);
    }

    /**
     * The first block handles normal play: timers, the action state machine, then one input value.
     * The last block runs instead while dead is true. Every input case returns early except the
     * default and the 1024 break, so only those reach the check that ends state 1.
     */
    public final void onUpdate() {
        // While visible is false, speed is cleared at the start of each tick, so ground movement
        // lasts only while a direction input keeps setting it again.
        if (!visible) {
            speedX = 0;
            speedY = 0;
        }
        // Only state 6 keeps airborne; any other state clears it.
        if (airborne && (action != 6)) {
            airborne = false;
        }
        if (!dead) {
            // spareA is the countdown that states 9 to 12 wait on; spareB is only decremented in
            // this class.
            spareA--;
            spareB--;
            // The test GameScreen.frameCounter % 8 == 0 restores one point every 8 frames, so 80
            // frames give 10 points.
            if (hasAutoStrike && (GameScreen.frameCounter % 8) == 0) {
                heal(1);
            }
            if (hasAutoGuard && (GameScreen.frameCounter % 8) == 0) {
                restoreEnergy(1);
            }
            switch (action) {
                case 9: {
                    if (spareA <= 0) {
                        setState(0, direction, mirrorMask);
                    }
                    break;
                }
                // End of the launch arc. The fighter holds still in state 12 for two ticks, with
                // active set so that case 12 knows a second bounce is still to come.
                case 10: {
                    if (spareA <= 0) {
                        setState(12, direction, mirrorMask);
                        spareA = 2;
                        speedY = 0;
                        speedX = 0;
                        active = true;
                    }
                    break;
                }
                case 11: {
                    if (spareA <= 0) {
                        setState(10, direction, mirrorMask);
                        speedX = ((hero.mirrorMask != 0) ? Soldier.walkSpeed : (-Soldier.walkSpeed));
                        speedY = -Soldier.jumpSpeed;
                        accelY = Soldier.knockSpeed;
                        visible = true;
                        // spareA is set to the airtime in frames: the time to rise and fall back
                        // is 2*|speedY|/accelY. Example: speedY -6144 with accelY 2048 gives 6
                        // frames.
                        spareA = 2 * speedY / accelY;
                        if (spareA < 0) {
                            spareA = -spareA;
                        }
                    }
                    break;
                }
                // Sequence reached from onFinish or case 11: state 10 (the arc), then state 12
                // with active true for two ticks, then the fixed bounce, then state 12 again with
                // active false. Health is checked only at that second expiry. At 0 or below, the
                // scene image is loaded if missing and GameScreen.state becomes 19; otherwise the
                // fighter returns to state 0.
                case 12: {
                    if (spareA <= 0) {
                        if (active) {
                            active = false;
                            speedY = -6144;
                            accelY = 2048;
                            visible = true;
                            spareA = 2 * speedY / accelY;
                            if (spareA < 0) {
                                spareA = -spareA;
                            }
                        } else if (health <= 0) {
                            if (Scene.sceneImage == null) {
                                Scene.loadSceneImage();
                            }
                            GameScreen.state = 19;
                            anim.startCountdown();
                            anim.spriteSheet.clear();
                        } else {
                            setState(0, direction, mirrorMask);
                        }
                    }
                    break;
                }
                // useSkill runs only after the animation has finished, and the fighter then
                // returns to state 0.
                case 2: {
                    if (isAnimDone()) {
                        useSkill(group);
                        setState(0, direction, mirrorMask);
                    }
                    break;
                }
                // A -1 queued by the 1024 input while in state 0 starts state 7 once the current
                // animation ends.
                case 0: {
                    if (isAnimDone()) {
                        if (pendingAction == -1) {
                            pendingAction = 0;
                            setState(7, direction, mirrorMask);
                        }
                    }
                    break;
                }
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                // Attack chain. applyGravity adds the forward push for the current frame, and when
                // the animation ends pendingAction picks the next state and is reset to 0. With no
                // new input the chain therefore drops back to state 0.
                case 8: {
                    switch (skillLevel) {
                        // Worked chain for skill level 1 with repeated 16 input: state 3
                        // (comboCount 0), state 3 again (comboCount 1), then 4, then 6, then 0.
                        case 1: {
                            applyGravity();
                            if (isAnimDone()) {
                                switch (pendingAction) {
                                    case -4:
                                        setState(6, direction, mirrorMask);
                                        break;
                                    case -3:
                                        setState(4, direction, mirrorMask);
                                        break;
                                    case -2:
                                        setState(5, direction, mirrorMask);
                                        break;
                                    case -1:
                                        setState(7, direction, mirrorMask);
                                        break;
                                    case 0:
                                        setState(0, direction, mirrorMask);
                                        break;
                                    case 1:
                                        setState(4, direction, mirrorMask);
                                        break;
                                    case 2:
                                        setState(6, direction, mirrorMask);
                                        break;
                                    case 3:
                                        setState(3, direction, mirrorMask);
                                        ++comboCount;
                                        break;
                                    default:
                                        pendingAction = 0;
                                        break;
                                }
                                pendingAction = 0;
                            }
                            break;
                        }
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        // Levels 2 to 9 with repeated 16 input run states 3, 4, 5, 6, then 0. A
                        // queued -3 or -4 both lead to state 8 and add one to hitCount, which the
                        // 1024 handler reads to decide whether state 8 repeats.
                        case 9: {
                            applyGravity();
                            if (isAnimDone()) {
                                switch (pendingAction) {
                                    case -4:
                                        ++hitCount;
                                        setState(8, direction, mirrorMask);
                                        break;
                                    case -3:
                                        ++hitCount;
                                        setState(8, direction, mirrorMask);
                                        break;
                                    case -2:
                                        setState(5, direction, mirrorMask);
                                        break;
                                    case -1:
                                        setState(7, direction, mirrorMask);
                                        break;
                                    case 0:
                                        setState(0, direction, mirrorMask);
                                        break;
                                    case 1:
                                        setState(4, direction, mirrorMask);
                                        break;
                                    case 2:
                                        setState(5, direction, mirrorMask);
                                        break;
                                    case 3:
                                        setState(6, direction, mirrorMask);
                                        break;
                                    case 5:
                                        setState(4, direction, mirrorMask);
                                        break;
                                    case 6:
                                        setState(6, direction, mirrorMask);
                                        break;
                                    default:
                                        pendingAction = 0;
                                        break;
                                }
                                pendingAction = 0;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
            // Input is read only while health is above 0.
            if (isAlive()) {
                final Frame currentFrame = anim.getEngine();
                // The switch compares the whole value, so a combined value such as 3 matches no
                // case and falls to the default, which ends state 1.
                switch (currentFrame.getKeyState()) {
                    // Movement is ignored during states 2 to 12. Passing Integer.MIN_VALUE as
                    // direction and mirror bits pairs with negative speedX, and the 0xF0000000
                    // tests elsewhere read those bits as facing negative x. setState is skipped
                    // when the fighter is already moving the same way, so state 1 is not
                    // re-entered every tick.
                    case 1: {
                        if ((action >= 2) && (action <= 12)) {
                            return;
                        }
                        // -8192 is 8 pixels per tick at 1024 units per pixel.
                        speedX = -8192;
                        if ((action == 1) && (direction == Integer.MIN_VALUE)) {
                            return;
                        }
                        setState(1, Integer.MIN_VALUE, Integer.MIN_VALUE);
                        return;
                    }
                    case 2: {
                        if ((action >= 2) && (action <= 12)) {
                            return;
                        }
                        speedX = 8192;
                        if ((action == 1) && (direction == 0)) {
                            return;
                        }
                        setState(1, 0, 0);
                        return;
                    }
                    // Vertical movement keeps the current mirror bits and uses direction 1 for
                    // negative y and direction 2 for positive y; alignTo reads these same
                    // direction values.
                    case 4: {
                        if ((action >= 2) && (action <= 12)) {
                            return;
                        }
                        speedY = -4096;
                        if ((action == 1) && (direction == 1)) {
                            return;
                        }
                        setState(1, 1, mirrorMask);
                        return;
                    }
                    case 8: {
                        if ((action >= 2) && (action <= 12)) {
                            return;
                        }
                        speedY = 4096;
                        if ((action == 1) && (direction == 2)) {
                            return;
                        }
                        setState(1, 2, mirrorMask);
                        return;
                    }
                    // Attack input is ignored in states 9 to 12 and in state 2. From any state
                    // outside the chain it starts state 3 directly; inside the chain it only
                    // queues pendingAction, which takes effect when the current animation ends.
                    case 16: {
                        if ((action >= 9) && (action <= 12) || (action == 2)) {
                            return;
                        }
                        switch (skillLevel) {
                            case 1: {
                                switch (action) {
                                    case 3:
                                        spareA = 0;
                                        if (comboCount > 0) {
                                            pendingAction = 1;
                                            return;
                                        }
                                        pendingAction = 3;
                                        return;
                                    case 4:
                                        pendingAction = 2;
                                        spareA = 0;
                                        return;
                                    case 6:
                                        pendingAction = 0;
                                        spareA = 0;
                                        return;
                                    case 7:
                                        pendingAction = 0;
                                        return;
                                    default:
                                        setState(3, direction, mirrorMask);
                                        comboCount = 0;
                                        spareA = scene.getFrameLength(4);
                                        return;
                                }
                            }
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9: {
                                switch (action) {
                                    case 3:
                                        pendingAction = 1;
                                        return;
                                    case 4:
                                        pendingAction = 2;
                                        finisher = false;
                                        return;
                                    case 5:
                                        pendingAction = 3;
                                        return;
                                    case 6:
                                        pendingAction = 0;
                                        return;
                                    case 7:
                                        pendingAction = 0;
                                        return;
                                    default:
                                        setState(3, direction, mirrorMask);
                                        return;
                                }
                            }
                            default:
                                return;
                        }
                    }
                    case 32:
                    case 128:
                    case 256:
                    case 32768:
                        return;
                    // Ignored in states 9 to 12, where the break falls through to the check after
                    // the switch. At every skill level, state 3 queues -2 (state 5) and sets
                    // finisher. State 4 depends on the inherited frame value, 25 for levels 1 to 3
                    // and 37 for levels 4 to 9. State 8 compares hitCount with a per-level limit,
                    // and other states queue -1 (state 7) only once the animation is done.
                    case 1024: {
                        if ((action >= 9) && (action <= 12) && (action != 2)) {
                            break;
                        }
                        switch (skillLevel) {
                            case 1: {
                                switch (action) {
                                    // At level 1, state 4 leads to state 6 when frame is 25 (-4)
                                    // and otherwise to state 4 again (-3); at this level neither
                                    // value touches hitCount.
                                    case 3:
                                        specialReady = true;
                                        pendingAction = -2;
                                        finisher = true;
                                        return;
                                    case 4:
                                        specialReady = true;
                                        if (frame == 25) {
                                            pendingAction = -4;
                                            return;
                                        }
                                        pendingAction = -3;
                                        return;
                                    default:
                                        if (isAnimDone()) {
                                            pendingAction = -1;
                                        }
                                        return;
                                }
                            }
                            // Worked example at level 2 with hitCount 0. Pressing 1024 in state 4
                            // away from frame 25 queues -3, giving state 8 and hitCount 1. In
                            // state 8, hitCount 1 is at most 1, so -4 repeats state 8 and hitCount
                            // becomes 2. The next press finds 2 and, once the animation is done,
                            // queues -1 for state 7.
                            case 2: {
                                switch (action) {
                                    case 3:
                                        specialReady = true;
                                        pendingAction = -2;
                                        finisher = true;
                                        return;
                                    case 4:
                                        if (frame == 25) {
                                            specialReady = true;
                                            pendingAction = 6;
                                            return;
                                        }
                                        pendingAction = -3;
                                        return;
                                    case 5:
                                        specialReady = true;
                                        pendingAction = 5;
                                        return;
                                    case 8:
                                        if (hitCount <= 1) {
                                            pendingAction = -4;
                                            return;
                                        }
                                        if (isAnimDone()) {
                                            pendingAction = -1;
                                            return;
                                        }
                                        return;
                                    default:
                                        if (isAnimDone()) {
                                            pendingAction = -1;
                                        }
                                        return;
                                }
                            }
                            // Same as level 2, except that state 8 repeats while hitCount is at
                            // most 2.
                            case 3: {
                                switch (action) {
                                    case 3:
                                        specialReady = true;
                                        pendingAction = -2;
                                        finisher = true;
                                        return;
                                    case 4:
                                        if (frame == 25) {
                                            specialReady = true;
                                            pendingAction = 6;
                                            return;
                                        }
                                        pendingAction = -3;
                                        return;
                                    case 5:
                                        specialReady = true;
                                        pendingAction = 5;
                                        return;
                                    case 8:
                                        if (hitCount <= 2) {
                                            pendingAction = -4;
                                            return;
                                        }
                                        if (isAnimDone()) {
                                            pendingAction = -1;
                                            return;
                                        }
                                        return;
                                    default:
                                        if (isAnimDone()) {
                                            pendingAction = -1;
                                        }
                                        return;
                                }
                            }
                            // With hitCount exactly 2, state 8 queues 3, which the levels 2 to 9
                            // table turns into state 6.
                            case 4: {
                                switch (action) {
                                    case 3:
                                        specialReady = true;
                                        pendingAction = -2;
                                        finisher = true;
                                        return;
                                    case 4:
                                        if (frame == 37) {
                                            specialReady = true;
                                            pendingAction = 6;
                                            return;
                                        }
                                        pendingAction = -3;
                                        return;
                                    case 5:
                                        specialReady = true;
                                        pendingAction = 5;
                                        return;
                                    case 8:
                                        if (hitCount <= 1) {
                                            pendingAction = -4;
                                            return;
                                        }
                                        if (hitCount == 2) {
                                            pendingAction = 3;
                                            return;
                                        }
                                        if (isAnimDone()) {
                                            pendingAction = -1;
                                            return;
                                        }
                                        return;
                                    default:
                                        if (isAnimDone()) {
                                            pendingAction = -1;
                                        }
                                        return;
                                }
                            }
                            // Levels 5 and 6 repeat state 8 while hitCount is at most 2 and branch
                            // to state 6 at exactly 3.
                            case 5: {
                                switch (action) {
                                    case 3:
                                        specialReady = true;
                                        pendingAction = -2;
                                        finisher = true;
                                        return;
                                    case 4:
                                        if (frame == 37) {
                                            specialReady = true;
                                            pendingAction = 6;
                                            return;
                                        }
                                        pendingAction = -3;
                                        return;
                                    case 5:
                                        specialReady = true;
                                        pendingAction = 5;
                                        return;
                                    case 8:
                                        if (hitCount <= 2) {
                                            pendingAction = -4;
                                            return;
                                        }
                                        if (hitCount == 3) {
                                            pendingAction = 3;
                                            return;
                                        }
                                        if (isAnimDone()) {
                                            pendingAction = -1;
                                            return;
                                        }
                                        return;
                                    default:
                                        if (isAnimDone()) {
                                            pendingAction = -1;
                                        }
                                        return;
                                }
                            }
                            case 6: {
                                switch (action) {
                                    case 3:
                                        specialReady = true;
                                        pendingAction = -2;
                                        finisher = true;
                                        return;
                                    case 4:
                                        if (frame == 37) {
                                            specialReady = true;
                                            pendingAction = 6;
                                            return;
                                        }
                                        pendingAction = -3;
                                        return;
                                    case 5:
                                        specialReady = true;
                                        pendingAction = 5;
                                        return;
                                    case 8:
                                        if (hitCount <= 2) {
                                            pendingAction = -4;
                                            return;
                                        }
                                        if (hitCount == 3) {
                                            pendingAction = 3;
                                            return;
                                        }
                                        if (isAnimDone()) {
                                            pendingAction = -1;
                                            return;
                                        }
                                        return;
                                    default:
                                        if (isAnimDone()) {
                                            pendingAction = -1;
                                        }
                                        return;
                                }
                            }
                            // For levels 7, 8 and 9, a count of exactly 3 queues -1 (state 7) at
                            // once, without waiting for isAnimDone.
                            case 7: {
                                switch (action) {
                                    case 3:
                                        specialReady = true;
                                        pendingAction = -2;
                                        finisher = true;
                                        return;
                                    case 4:
                                        if (frame == 37) {
                                            specialReady = true;
                                            pendingAction = 6;
                                            return;
                                        }
                                        pendingAction = -3;
                                        return;
                                    case 5:
                                        specialReady = true;
                                        pendingAction = 5;
                                        return;
                                    case 8:
                                        if (hitCount <= 2) {
                                            pendingAction = -4;
                                            return;
                                        }
                                        if (hitCount == 3) {
                                            pendingAction = -1;
                                            return;
                                        }
                                        if (isAnimDone()) {
                                            pendingAction = -1;
                                            return;
                                        }
                                        return;
                                    default:
                                        if (isAnimDone()) {
                                            pendingAction = -1;
                                        }
                                        return;
                                }
                            }
                            case 8: {
                                switch (action) {
                                    case 3:
                                        specialReady = true;
                                        pendingAction = -2;
                                        finisher = true;
                                        return;
                                    case 4:
                                        if (frame == 37) {
                                            specialReady = true;
                                            pendingAction = 6;
                                            return;
                                        }
                                        pendingAction = -3;
                                        return;
                                    case 5:
                                        specialReady = true;
                                        pendingAction = 5;
                                        return;
                                    case 8:
                                        if (hitCount <= 2) {
                                            pendingAction = -4;
                                            return;
                                        }
                                        if (hitCount == 3) {
                                            pendingAction = -1;
                                            return;
                                        }
                                        if (isAnimDone()) {
                                            pendingAction = -1;
                                            return;
                                        }
                                        return;
                                    default:
                                        if (isAnimDone()) {
                                            pendingAction = -1;
                                        }
                                        return;
                                }
                            }
                            case 9: {
                                switch (action) {
                                    case 3:
                                        specialReady = true;
                                        pendingAction = -2;
                                        finisher = true;
                                        return;
                                    case 4:
                                        if (frame == 37) {
                                            specialReady = true;
                                            pendingAction = 6;
                                            return;
                                        }
                                        pendingAction = -3;
                                        return;
                                    case 5:
                                        specialReady = true;
                                        pendingAction = 5;
                                        return;
                                    case 8:
                                        if (hitCount <= 2) {
                                            pendingAction = -4;
                                            return;
                                        }
                                        if (hitCount == 3) {
                                            pendingAction = -1;
                                            return;
                                        }
                                        if (isAnimDone()) {
                                            pendingAction = -1;
                                            return;
                                        }
                                        return;
                                    default:
                                        if (isAnimDone()) {
                                            pendingAction = -1;
                                        }
                                        return;
                                }
                            }
                            default:
                                return;
                        }
                    }
                    // Enters the dead mode only with at least 100 energy and outside state 10.
                    // pendingAction -1 makes the mode start from its opening segment.
                    case 8192: {
                        if ((energy >= 100) && (action != 10)) {
                            dead = true;
                            pendingAction = -1;
                            return;
                        }
                        return;
                    }
                    default:
                        break;
                }
                // Reached by unmatched input values: a fighter in state 1 with no direction input
                // goes back to state 0.
                if (action == 1) {
                    setState(0, direction, mirrorMask);
                }
            }
            return;
        }
        // Worked example: entering with 100 energy gives 50 ticks before energy reaches 0. The
        // mode then ends on the first tick the animation is done, with energy clamped to 0 and
        // pendingAction reset to 0.
        if (dead) {
            // special mode: drains energy while chaining attack frames
            energy -= 2;
            if ((energy <= 0) && isAnimDone()) {
                energy = 0;
                dead = false;
                pendingAction = 0;
            } else {
                // n keeps only the facing bits, so each setState below combines a segment id with
                // the current facing.
                final int n = mirrorMask & 0xF0000000;
                if (isAnimDone()) {
                    // pendingAction counts segments here. -1 plays 0x21 once; then 0, 1, 2 and 3
                    // play 0x24 to 0x27, assign action 3 to 6, and loop back to 0. Segments 1 and
                    // 3 add 2048 and 4096 to speedX in the facing direction. After each segment
                    // starts, spawnChild is called with this fighter.
                    switch (pendingAction) {
                        case -1: {
                            setState(0x21 | n);
                            ++pendingAction;
                            break;
                        }
                        case 0: {
                            action = 3;
                            setState(0x24 | n);
                            ++pendingAction;
                            break;
                        }
                        case 1: {
                            if ((mirrorMask & 0xF0000000) != 0x0) {
                                speedX -= 2048;
                            } else {
                                speedX += 2048;
                            }
                            action = 4;
                            setState(0x25 | n);
                            ++pendingAction;
                            break;
                        }
                        case 2: {
                            action = 5;
                            setState(0x26 | n);
                            ++pendingAction;
                            break;
                        }
                        case 3: {
                            if ((mirrorMask & 0xF0000000) != 0x0) {
                                speedX -= 4096;
                            } else {
                                speedX += 4096;
                            }
                            action = 6;
                            setState(0x27 | n);
                            pendingAction = 0;
                            break;
                        }
                    }
                    if (pendingAction == -1) {
                        spawnChild(2, 31, this);
                    } else {
                        spawnChild(3, 31, this);
                    }
                }
                // Turning in this mode keeps the current action and only flips the facing, making
                // speedX point the new way; pressing toward the side already faced does nothing.
                if (isAlive()) {
                    final Frame currentFrame2 = anim.getEngine();
                    switch (currentFrame2.getKeyState()) {
                        case 1: {
                            if (mirrorMask == Integer.MIN_VALUE) {
                                break;
                            }
                            if (speedX > 0) {
                                speedX = -speedX;
                            }
                            setState(action, Integer.MIN_VALUE, Integer.MIN_VALUE);
                            break;
                        }
                        case 2: {
                            if (mirrorMask == 0) {
                                break;
                            }
                            if (speedX < 0) {
                                speedX = -speedX;
                            }
                            setState(action, 0, 0);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Zero health counts as not alive; only values above 0 return true.
     */
    private boolean isAlive() {
        if (health > 0) {
            return true;
        }
        return false;
    }

    // pushes the fighter forward during certain attack frames
    private void applyGravity() {
        // Forward follows the facing: set top bits of mirrorMask push toward negative x. State 6
        // in the air adds 30720 on animTick 1, 2 and 3, and on the ground 16384 on animTick 2.
        // State 4 adds 12288 on animTick 1, and state 8 adds 6144 on every tick. While visible is
        // false, onUpdate clears speedX at its start, so a push does not carry into the next
        // onUpdate.
        if (action == 6) {
            if (airborne) {
                if ((animTick == 1) || (animTick == 2) || (animTick == 3)) {
                    if ((mirrorMask & 0xF0000000) != 0x0) {
                        speedX -= 30720;
                    } else {
                        speedX += 30720;
                    }
                }
            } else if (animTick == 2) {
                if ((mirrorMask & 0xF0000000) != 0x0) {
                    speedX -= 16384;
                } else {
                    speedX += 16384;
                }
            }
        } else if ((action == 4) && (animTick == 1)) {
            if ((mirrorMask & 0xF0000000) != 0x0) {
                speedX -= 12288;
            } else {
                speedX += 12288;
            }
        } else if (action == 8) {
            if ((mirrorMask & 0xF0000000) != 0x0) {
                speedX -= 6144;
            } else {
                speedX += 6144;
            }
        }
    }

    /**
     * Advances one tick in fixed point. visible acts as the in-air flag: only then is accelY
     * added, and landing is detected against lastPosY. Worked example with the case 12 bounce
     * values, speedY -6144 and accelY 2048: the offsets from takeoff go -4096, -6144, -6144,
     * -4096, then 0, so the fighter lands on the fifth tick.
     */
    public final void updatePhysics() {
        animate();
        if (visible) {
            speedY += accelY;
        }
        velX = speedX;
        velY = speedY;
        // The collision helpers run after speed is copied into velX and velY and before the
        // position moves, so they act on this tick's step. On the ground, vertical motion uses the
        // ceiling and floor checks and otherwise the two wall slides. In the air only the walls
        // are checked, and the right wall only when the left one reports no hit.
        if (!visible) {
            if (velY != 0) {
                bounceOffCeiling();
                landOnFloor();
            } else {
                slideAlongLeftWall();
                slideAlongRightWall();
            }
        } else if (!hitLeftWall()) {
            hitRightWall();
        }
        posX += velX;
        posY += velY;
        // lastPosY follows the ground height while on the ground and stays frozen during a jump.
        // Since y grows downward, returning to it or below counts as landing.
        if (!visible) {
            lastPosY = posY;
        }
        // On landing, every speed and acceleration is zeroed and posY snaps to lastPosY, which
        // removes any overshoot from the last step.
        if (visible && (posY >= lastPosY)) {
            speedY = 0;
            speedX = 0;
            accelY = 0;
            accelX = 0;
            posY = lastPosY;
            visible = false;
        }
    }

    /**
     * Places this fighter just outside a box given in pixel offsets from sprite's position: n and
     * n2 are the left and top edges, n3 and n4 the right and bottom. It works along the axis of
     * the fighter's direction, leaves a 2-pixel gap, then stops motion. hitRight + 2 << 10 parses
     * as (hitRight + 2) << 10. Example: sprite.posX 102400 (100 px), n -8 and hitRight 6 give n5 =
     * 94208, so posX = 94208 - 8192 = 86016 (84 px).
     */
    public final void alignTo(Sprite sprite, int n, int n2, int n3, int n4) {
        final int n5 = sprite.posX + (n << 10);
        final int n6 = sprite.posX + (n3 << 10);
        final int n7 = sprite.posY + (n2 << 10);
        final int n8 = sprite.posY + (n4 << 10);
        // Horizontal directions (Integer.MIN_VALUE and 0) choose a side by comparing x with
        // sprite's x, and directions 1 and 2 compare y. Any other direction moves nothing, but the
        // speeds below are still zeroed.
        if (direction == Integer.MIN_VALUE) {
            if (posX < sprite.posX) {
                posX = n5 - (hitRight + 2 << 10);
            } else {
                posX = n6 - (hitLeft - 2 << 10);
            }
        } else if (direction == 1) {
            if (posY >= sprite.posY) {
                posY = n8 - (hitTop - 2 << 10);
            } else {
                posY = n7 - (hitBottom + 2 << 10);
            }
        } else if (direction == 2) {
            if (posY < sprite.posY) {
                posY = n7 - (hitBottom + 2 << 10);
            } else {
                posY = n8 - (hitTop - 2 << 10);
            }
        } else if (direction == 0) {
            if (posX < sprite.posX) {
                posX = n5 - (hitRight + 2 << 10);
            } else {
                posX = n6 - (hitLeft - 2 << 10);
            }
        }
        velX = 0;
        speedX = 0;
        velY = 0;
        speedY = 0;
    }

    /**
     * Adds the given soldier's power, counts the call in frames2[4] and restores 5 energy. At most
     * one level is gained per call, even if power passes several thresholds. Example: at level 1
     * with power 480, a soldier worth 40 brings power to 520, which is at least 500, so the
     * fighter reaches level 2 with levelThreshold 1200.
     */
    public final void gainExp(Soldier soldier) {
        power += soldier.power;
        ++frames2[4];
        restoreEnergy(5);
        if (power >= levelThreshold) {
            ++level;
            nextLevelThreshold = 500 * (level - 1) + 100 * (level - 2) * (level - 1);
            levelThreshold = 500 * level + 100 * (level - 1) * level;
            power2 += 5;
            // Each of frames2[0..2] grows by 2 plus Screen.randomInt(2), frames2[3] grows by a
            // fixed 5, and applyBonuses(true) then turns the new values into stats and refills
            // health and energy.
            frames2[0] += 2 + Screen.randomInt(2);
            frames2[1] += 2 + Screen.randomInt(2);
            frames2[2] += 2 + Screen.randomInt(2);
            frames2[3] += 5;
            // skillLevel rises on reaching each even level and stops at 9; starting from 1, it is
            // 2 at level 2 and 5 at level 8.
            if ((level % 2) == 0 && (skillLevel < 9)) {
                ++skillLevel;
            }
            applyBonuses(true);
            // Reaching level 2 only sets ObjectPool.firstLevelUp. Later levels switch to state
            // 0x2A with the hero's facing bits, set levelUpFlag and set Soldier.paused.
            if (level == 2) {
                ObjectPool.firstLevelUp = true;
            } else {
                setState(0x2A | hero.mirrorMask);
                levelUpFlag = true;
                Soldier.paused = true;
            }
        }
    }

    /**
     * Recomputes every derived stat from the base values in frames2 and the three worn slots. In
     * this class nothing else refreshes maxHealth, maxEnergy, attack, defense or the flags, so it
     * must run after frames2 or slots change. With levelUp false, health and energy keep their
     * values even when above the new maxima.
     */
    public final void applyBonuses(boolean levelUp) {
        hasMultiHit = false;
        hasSpeedBoost = false;
        hasAutoStrike = false;
        hasAutoGuard = false;
        hasExtra = false;
        maxHealth = frames2[1];
        maxEnergy = frames2[3];
        attack = frames2[0] / 10;
        // Java integer division truncates toward zero, so frames2[2] 110 gives defense 2 and 40
        // gives 0 rather than -1.
        defense = (frames2[2] - 50) / 30;
        // frames2[5] indexes GameScreen.rankNames directly; this class sets it to 0 in
        // initFromParams and otherwise only from the saved record.
        school = GameScreen.rankNames[frames2[5]];
        // Slot 0 adds a flat stats[0] to attack and a flat stats[2] to maxEnergy.
        if (slots[0].equipped) {
            attack += slots[0].stats[0];
            maxEnergy += slots[0].stats[2];
        }
        if (slots[1].equipped) {
            // Slot 1 percentages use integer math on the current value: maxHealth 200 with
            // stats[0] 15 becomes 200 + 30 = 230.
            switch (slots[1].type) {
                case 10: {
                    maxHealth += maxHealth * slots[1].stats[0] / 100;
                    break;
                }
                case 11: {
                    maxEnergy += maxEnergy * slots[1].stats[0] / 100;
                    break;
                }
                case 8: {
                    hasMultiHit = true;
                    break;
                }
                case 9: {
                    hasSpeedBoost = true;
                    break;
                }
            }
        }
        // Slot 2 runs after slots 0 and 1. Its flat +50 health therefore lands after slot 1's
        // percentage, and its attack percentage applies to attack that already includes slot 0's
        // bonus.
        if (slots[2].equipped) {
            switch (slots[2].type) {
                case 15: {
                    maxHealth += 50;
                    break;
                }
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21: {
                    defense += slots[2].stats[0];
                    break;
                }
                case 14: {
                    attack += attack * slots[2].stats[0] / 100;
                    break;
                }
                case 13: {
                    hasAutoGuard = true;
                    break;
                }
                case 12: {
                    hasAutoStrike = true;
                    break;
                }
            }
        }
        if (levelUp) {
            // The refill uses the maxima just computed, including the equipment bonuses.
            health = maxHealth;
            energy = maxEnergy;
        }
    }

    /**
     * Returns the worn slot for the type's range (0 for 0-7, 1 for 8-11, 2 for 12-21) when that
     * slot is empty. Otherwise it returns the lowest empty carried slot from 3 to 14, or -1 when
     * all are full. Types outside 0 to 21 go straight to the carried-slot search.
     */
    public final int findFreeSlot(int equipType) {
        switch (equipType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                if (!slots[0].equipped) {
                    return 0;
                }
                break;
            }
            case 8:
            case 9:
            case 10:
            case 11: {
                if (!slots[1].equipped) {
                    return 1;
                }
                break;
            }
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21: {
                if (!slots[2].equipped) {
                    return 2;
                }
                break;
            }
        }
        int i = 3;
        while (i < slots.length) {
            if (!slots[i].equipped) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Moves the item in slot i into the worn slot for its type. When that worn slot is occupied
     * the two are swapped; otherwise the item is copied there and slot i is freed. Items whose
     * type is outside 0 to 21 stay where they are. Derived stats are not recomputed here, so
     * applyBonuses has to follow.
     */
    public final void isSolidTile(int i) {
        switch (slots[i].type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                if (slots[0].equipped) {
                    // tempSlot holds slot i's item while the worn item is copied back into slot i,
                    // and is then copied into the worn slot to finish the swap.
                    tempSlot.copyFrom(slots[i]);
                    slots[i].copyFrom(slots[0]);
                    slots[0].copyFrom(tempSlot);
                    break;
                }
                slots[0].copyFrom(slots[i]);
                slots[i].equipped = false;
                break;
            }
            case 8:
            case 9:
            case 10:
            case 11: {
                if (slots[1].equipped) {
                    tempSlot.copyFrom(slots[i]);
                    slots[i].copyFrom(slots[1]);
                    slots[1].copyFrom(tempSlot);
                    break;
                }
                slots[1].copyFrom(slots[i]);
                slots[i].equipped = false;
                break;
            }
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21: {
                if (slots[2].equipped) {
                    tempSlot.copyFrom(slots[i]);
                    slots[i].copyFrom(slots[2]);
                    slots[2].copyFrom(tempSlot);
                } else {
                    slots[2].copyFrom(slots[i]);
                    slots[i].equipped = false;
                }
                break;
            }
        }
    }

    public final int screenXOffset(int n) {
        return super.screenXOffset(n);
    }

    public final int screenYOffset(int n) {
        return super.screenYOffset(n);
    }

    /**
     * Draws a full-screen effect keyed by animTick on a 176 by 220 area, centering sheet 13's
     * sprite at (88, 110). animTick 0 draws nothing, and neither does any value outside 1 to 5.
     */
    public final void drawOverlay(Graphics graphics) {
        if (sprite == null) {
            sprite = com.obvilio.engine.Scene.get(13);
        }
        final Frame currentFrame = anim.getEngine();
        // The subtraction binds before the shift, and Java uses only the low five bits of an int
        // shift count, so >> 42 shifts by 10. That converts fixed-point units to pixels, giving n
        // as the row of posY relative to currentFrame.y.
        final int n = posY - currentFrame.y >> 42;
        switch (animTick) {
            case 0:
                return;
            case 1: {
                sprite.draw(graphics, 88, 110, 0, 0, 0);
                return;
            }
            case 2: {
                // 16777215 is 0xFFFFFF, white in the RGB value that Graphics.setColor takes.
                graphics.setColor(16777215);
                graphics.drawLine(0, n, 176, n);
                sprite.draw(graphics, 88, 110, 0, 0, 0);
                return;
            }
            case 3: {
                // The clip is widened to the whole screen first, so an earlier clip cannot cut the
                // lines. The band is four rows: white at n-2 and n+1, framing rows n-1 and n in a
                // second color.
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(16777215);
                graphics.drawLine(0, n - 2, 176, n - 2);
                graphics.drawLine(0, n + 1, 176, n + 1);
                graphics.setColor(10023152);
                graphics.drawLine(0, n - 1, 176, n - 1);
                graphics.drawLine(0, n, 176, n);
                sprite.draw(graphics, 88, 110, 0, 0, 0);
                return;
            }
            case 4: {
                // Frame 4 fills the whole screen white before drawing the sprite on top.
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 220);
                sprite.draw(graphics, 88, 110, 0, 0, 0);
                return;
            }
            case 5: {
                graphics.setColor(16777215);
                graphics.drawLine(0, n, 176, n);
                sprite.draw(graphics, 88, 110, 0, 0, 0);
                break;
            }
            default:
                break;
        }
    }

    public final void draw(Graphics graphics, int cameraX, int cameraY) {
        super.draw(graphics, cameraX, cameraY);
    }
}
