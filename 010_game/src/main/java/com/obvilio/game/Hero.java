/*
 * The player's fighter. Each frame updateLogic reads a key press and the held keys from the
 * scene's canvas and picks a mode: 1 walks, 3 to 5 chain the combo, 6 is the special, 8 the jump,
 * and 9 ends the stage. While an attack mode runs, strike hurts enemies on the swing's first step
 * and adds charge. Enemy kills come back through reward into gainExp, which moves the level
 * bounds. Slots 0 to 2 of items are the worn gear that updateStats folds into attack, defence, hp
 * and mana, and writeSave and readSave keep all of this in one 150-byte record.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.Animation;
import com.obvilio.engine.GameCanvas;
import com.obvilio.util.ResourceUtil;
import com.obvilio.util.Resources;

/**
 * The hero, moved by the keys: arrows walk (up and down change the depth lane), 5 strikes a
 * three-hit combo, 3 is the special (20 mana, hits all around), 9 casts the ninjutsu once the
 * charge gauge is full, 1 jumps. Hits fill the gauge; kills give experience, money and rank.
 */
public final class Hero extends Role {

    /**
     * setLevel derives expFloor and expCeil from level; exp is kept between them.
     */
    public int level, exp, expFloor, expCeil;
    /** The technique rank; its rises bring the tips of GameText. */
    public int job;
    public int kills;
    /** Power, life, endurance, mana, rank bonus and the rank title's index. */
    public int[] attributes = new int[6];
    public int skillPoints;
    /**
     * Follows attributes[5] each time updateStats runs.
     */
    public String rankTitle = GameScreen.rankTitles[0];
    /**
     * Only index 0 gains gold and is saved; reset clears both.
     */
    public int[] money = new int[2];
    /**
     * Slots 0 to 2 are worn (weapon, accessory, shell) and 3 to 14 are the bag; the constructor
     * fills every slot, so none is null.
     */
    public Item[] items = new Item[15];
    /** The ninjutsu in use and those learnt. */
    public int weapon = -1;
    /**
     * The first skillTotal entries are the learnt ids, with no repeats, at most 10.
     */
    private final int[] skills = new int[10];
    private int skillTotal;
    /**
     * Rises by one for each enemy a strike hits; pressing 9 needs maxCharge(weapon) of it and
     * spends it all.
     */
    public int charge;
    public boolean powerBuff, guardBuff;
    public int powerBuffTime, guardBuffTime;
    public boolean levelUpPending, levelingUp;
    public boolean busy, inAir, invisible, menuOpen;
    public boolean airborne, attacking, hurt, blocking, charging, climbing;
    public FloatingText[] floatingTexts = new FloatingText[5];
    /**
     * walkFrames lets a tap walk for 4 frames; nextStrike is a queued combo mode (0 none); jumpY
     * is the jump's vertical speed and lift its height, both in fixed point, with lift negative
     * while up.
     */
    private int walkFrames, nextStrike, jumpY, lift;

    Hero(Animation animation) {
        super(0, animation);
        for (int i = 0; i < items.length; i++) {
            items[i] = new Item();
        }
    }

    /** The charge a ninjutsu needs. */
    public int maxCharge(int id) {
        // Modes 7 damage also scales with the same iconFrame, by 2 plus it.
        return WeaponInfo.iconFrame(id) == 0 ? 10 : 20;
    }

    public int skillAt(int i) {
        return skills[i];
    }

    public int skillCount() {
        return skillTotal;
    }

    /**
     * An id already learnt is ignored, and so is any new one once all 10 places are used.
     */
    public void learnMagic(int id) {
        for (int i = 0; i < skillTotal; i++) {
            if (skills[i] == id) {
                return;
            }
        }
        if (skillTotal < skills.length) {
            skills[skillTotal++] = id;
        }
    }

    /** Starts a new game from the values of /res/param.bin entry 0. */
    public void reset() {
        // Entry fields: 0 the level, 1 to 4 the first four attributes, 5 skill points, 7 the rank.
        String p = Resources.loadString("/res/param.bin", 0);
        setLevel(Resources.paramAt(p, 0));
        exp = expFloor;
        for (int i = 0; i < 4; i++) {
            attributes[i] = Resources.paramAt(p, i + 1);
        }
        attributes[4] = attributes[5] = 0;
        skillPoints = Resources.paramAt(p, 5);
        job = Resources.paramAt(p, 7);
        money[0] = money[1] = 0;
        kills = 0;
        for (int i = 0; i < items.length; i++) {
            items[i].present = false;
        }
        skillTotal = 0;
        // The list therefore starts with -1, the same value weapon takes for no ninjutsu.
        learnMagic(-1);
        weapon = -1;
        charge = 0;
        // True refills hp and mana to their new maxima.
        updateStats(true);
        changeAction(0, 0, 0);
    }

    private void setLevel(int l) {
        level = l;
        // Level 1 spans 0 to 500, level 2 500 to 1200, level 3 1200 to 2100; each floor equals the
        // previous level's ceiling.
        expCeil = 500 * l + 100 * (l - 1) * l;
        expFloor = 500 * (l - 1) + 100 * (l - 2) * (l - 1);
    }

    /** Recomputes hp, mana, attack and defence from the attributes and the equipment. */
    public void updateStats(boolean refill) {
        maxHp = attributes[1];
        int maxMp = attributes[3];
        // Power 45 gives attack 4, and endurance 80 gives defence 1.
        attack = attributes[0] / 10;
        defense = (attributes[2] - 50) / 30;
        rankTitle = GameScreen.rankTitles[attributes[5]];
        if (items[0].present) {
            attack += items[0].attributes[0];
            maxMp += items[0].attributes[2];
        }
        // The accessory's percentage applies to the total reached so far, so an attack bonus
        // includes the weapon's; 10 attack with a type-10 value of 20 becomes 12.
        if (items[1].present) {
            int v = items[1].attributes[0];
            switch (items[1].type) {
                case 6:
                    maxHp += maxHp * v / 100;
                    break;
                case 9:
                    maxMp += maxMp * v / 100;
                    break;
                case 10:
                    attack += attack * v / 100;
                    break;
            }
        }
        if (items[2].present) {
            // A type-11 shell adds to max hp; every other shell adds to defence.
            defense += items[2].type == 11 ? 0 : items[2].attributes[0];
            maxHp += items[2].type == 11 ? items[2].attributes[0] : 0;
        }
        if (refill) {
            hp = maxHp;
            mp = maxMp;
        }
        // Without a refill, a lower maximum still cuts the current hp and mana down to it.
        hp = Math.min(hp, maxHp);
        mp = Math.min(mp, maxMp);
    }

    /** The equipped slot of a type: 0 weapon, 1 accessory, 2 shell. */
    private static int slotOf(int type) {
        // Types 0 to 3 go to slot 0, 11 to 17 to slot 2, and all others, including the books, to
        // slot 1.
        return type <= 3 ? 0 : type >= 11 && type <= 17 ? 2 : 1;
    }

    /** The free slot for a new item: its equipped slot if empty, else the first free bag slot. */
    public int freeSlot(int type) {
        if (!items[slotOf(type)].present) {
            return slotOf(type);
        }
        for (int i = 3; i < items.length; i++) {
            if (!items[i].present) {
                return i;
            }
        }
        // -1 when the worn slot and all 12 bag slots are taken.
        return -1;
    }

    /** Swaps a bag item with its equipped slot. */
    public void equip(int index) {
        int to = slotOf(items[index].type);
        // Items are swapped by content through a spare Item; each copyFrom recomputes the stats,
        // so they are right after the last copy.
        Item held = new Item();
        held.copyFrom(items[to]);
        items[to].copyFrom(items[index]);
        items[index].copyFrom(held);
    }

    public FloatingText nextFloatingText() {
        for (int i = 0; i < floatingTexts.length; i++) {
            if (floatingTexts[i] == null) {
                floatingTexts[i] = new FloatingText();
                floatingTexts[i].slot = i;
                return floatingTexts[i];
            }
        }
        // Once all five exist, slot 0 is always reused.
        return floatingTexts[0];
    }

    /** The level-up burst: a glow on the hero. */
    public void burst() {
        attachEffect(2, 31, this);
    }

    /** Adds experience; crossing the ceiling raises the level (and every second one the rank). */
    public void gainExp(int n) {
        // A loop, so one large gain can cross several levels: at level 1 with 400, gaining 900
        // reaches level 3, adds 10 skill points and one rank.
        exp += n;
        while (exp >= expCeil) {
            setLevel(level + 1);
            skillPoints += 5;
            if (level % 2 == 0) {
                job++;
            }
            levelUpPending = true;
        }
    }

    /** Money and a kill for a defeated enemy. */
    void reward(int xp, int gold) {
        kills++;
        money[0] += gold;
        gainExp(xp);
    }

    /** The frame's physics: the action steps, the hero moves within the walls, a jump falls back. */
    public void updateMotion() {
        animate();
        stepWithin();
        // lift only shifts the drawing, so posY stays on the ground lane. With the fallback speeds
        // a jump lasts 13 frames and peaks 21 pixels up.
        if (inAir) {
            lift += jumpY;
            jumpY += Tuning.gravity > 0 ? Tuning.gravity / 2 : 1024;
            if (lift >= 0) {
                lift = 0;
                inAir = airborne = false;
                // Landing always returns to idle.
                changeAction(0, stance, facing);
            }
        }
    }

    /** The frame's input and action logic. */
    public void updateLogic() {
        GameCanvas canvas = animData.getView().getCanvas();
        int key = canvas.pollKey();
        int held = canvas.peekKey();
        // The low four bits are the direction: 1 left, 2 right, 4 up, 8 down.
        int dir = held & 15;
        if (dir == 0 && (key & 15) != 0) {
            dir = key & 15;
            walkFrames = 4;
        }
        // The jump, mode 8, is not counted as busy.
        busy = mode >= 2 && mode <= 9 && mode != 8;
        // Mode 9 freezes the hero until its action ends, then hands over to the countdown and
        // screen state 19.
        if (mode == 9) {
            speedX = speedY = 0;
            if (isActionOver()) {
                if (Scene.bgImage == null) {
                    Scene.loadBackground();
                }
                animData.getView().startCountdown();
                GameScreen.state = 19;
                Scene.transitionState = 0;
            }
            return;
        }
        // strike runs every frame but acts only on frame 1. Pressing 5 in mode 3 or 4 queues the
        // next mode, so the combo goes 3, 4, 5. Mode 2, the flinch, also waits here for its action
        // to end.
        if (mode >= 2 && mode <= 7) {
            strike();
            if (key == 16 && mode >= 3 && mode <= 4) {
                nextStrike = mode + 1;
            }
            if (isActionOver()) {
                menuOpen = attacking = hurt = false;
                speedX = speedY = 0;
                if (nextStrike > 0) {
                    changeAction(nextStrike, stance, facing);
                    nextStrike = 0;
                } else {
                    changeAction(0, stance, facing);
                }
            }
            return;
        }
        // One action per frame, in this order: strike, special for 20 mana, ninjutsu, jump, walk,
        // stop.
        if (key == 16) {
            attacking = true;
            speedX = speedY = 0;
            changeAction(3, stance, facing);
        } else if (key == 1024 && mp >= 20) {
            mp -= 20;
            menuOpen = attacking = true;
            speedX = speedY = 0;
            changeAction(6, stance, facing);
        } else if (key == 32768 && charge >= maxCharge(weapon)) {
            charge = 0;
            castMagic(weapon);
        } else if (key == 256 && !inAir) {
            inAir = airborne = true;
            jumpY = -(Tuning.maxFallSpeed > 0 ? Tuning.maxFallSpeed : 6144);
            changeAction(8, stance, facing);
        } else if (dir != 0 && (held != 0 || walkFrames > 0)) {
            walkFrames--;
            speedX = dir == 1 ? -4096 : dir == 2 ? 4096 : 0;
            speedY = dir == 4 ? -2048 : dir == 8 ? 2048 : 0;
            int face = dir == 1 ? Integer.MIN_VALUE : dir == 2 ? 0 : facing;
            if (mode != 1 || face != facing) {
                changeAction(inAir ? 8 : 1, stance, face);
                mode = 1;
            }
        } else if (mode == 1) {
            speedX = speedY = 0;
            changeAction(0, stance, facing);
        }
    }

    /** On an attack's first step, hits the enemies in reach. */
    private void strike() {
        // Acting only on frame 1 means each swing hits a given enemy once.
        if (frame != 1 || mode < 3 || mode > 7) {
            return;
        }
        int damage = attack + (powerBuff ? attack / 2 : 0);
        // Reach 0 means modes 3 to 5 use the attack box within a 16-pixel lane; the special
        // reaches 60 across and 30 deep, mode 7 240 and 128.
        int reach = mode == 6 ? 60 : mode == 7 ? 240 : 0;
        int[] a = box(4);
        for (int i = 0; i < Scene.actors.length; i++) {
            Actor other = Scene.actors[i];
            if (other == null || !other.isEnemy() || ((Enemy) other).mode == 9) {
                continue;
            }
            Enemy enemy = (Enemy) other;
            boolean hit = reach > 0 ? Math.abs(enemy.posX - posX) >> 10 <= reach
                    && Math.abs(enemy.posY - posY) >> 10 <= (mode == 7 ? 128 : 30)
                    : Math.abs(enemy.posY - posY) >> 10 <= 16 && enemy.intersects(a[0], a[1], a[2], a[3]);
            if (hit) {
                // Attack 10 with the power buff gives 15 damage, and the special deals 22 of it.
                int dealt = mode == 7 ? damage * (2 + WeaponInfo.iconFrame(weapon)) : mode == 6 ? damage * 3 / 2 : damage;
                enemy.takeHit(dealt, this, 0);
                Scene.targetEnemy = enemy;
                charge++;
                // The number shown is the damage dealt less the enemy's defence, at least 1,
                // placed at the enemy's screen position.
                nextFloatingText().show(String.valueOf(Math.max(1, dealt - enemy.defense)),
                        (enemy.posX >> 10) - (animData.getView().getCanvas().x >> 10),
                        (enemy.posY >> 10) - (animData.getView().getCanvas().y >> 10));
            }
        }
    }

    public void castMagic(int id) {
        attacking = true;
        speedX = speedY = 0;
        // Role's cast runs after the hero stops, and the same glow as the level-up burst follows.
        super.castMagic(id);
        attachEffect(2, 31, this);
    }

    /** Hurt unless blinking; a cheat run takes no damage. */
    public void takeHit(int damage, Actor from, int kindOfHit) {
        // A blinking hero ignores hits unless in mode 9 or hit by itself; the cheat flag ignores
        // every hit from others.
        if (invisible && mode != 9 && from != this) {
            return;
        }
        if (animData.getView().cheatEnabled && from != this) {
            return;
        }
        // The guard buff takes off half the damage, rounded down: 7 becomes 4.
        super.takeHit(damage + (guardBuff ? -damage / 2 : 0), from, kindOfHit);
        // Only a hit that left the hero in mode 2 starts the 10-frame blink.
        hurt = mode == 2;
        invisible = mode == 2;
        timer = 10;
    }

    public void draw(Graphics g, int camX, int camY) {
        // The blink counts down once per draw, and the sprite shows on even counts only.
        if (invisible && --timer <= 0) {
            invisible = false;
        }
        if (!invisible || timer % 2 == 0) {
            // lift is added only for the draw and then taken back.
            posY += lift;
            super.draw(g, camX, camY);
            posY -= lift;
        }
    }

    /** The dust ring of the special move. */
    public void drawMenu(Graphics g) {
        int x = (posX >> 10) - (animData.getView().getCanvas().x >> 10);
        int y = (posY >> 10) - (animData.getView().getCanvas().y >> 10) + 32;
        // The radius grows 6 pixels a step from 10; the ellipse is a third as tall as it is wide.
        int r = 10 + frame * 6;
        g.setColor(0xC8B480);
        g.drawArc(x - r, y - r / 3, 2 * r, 2 * r / 3, 0, 360);
    }

    /**
     * The 150-byte save: 0 level, 1-3 experience, 4-15 attributes (2 bytes each), 16-17 skill
     * points, 18 rank, 19-21 kills, 24-26 money, 30-31 hp, 32-33 mana, 34 level index, 37-126
     * the 15 items, 128 the ninjutsu in use, 131-140 those learnt (0 ends the list).
     */
    public byte[] writeSave() {
        byte[] d = new byte[150];
        d[0] = (byte) level;
        put(d, 1, exp, 3);
        for (int i = 0; i < 6; i++) {
            put(d, 4 + 2 * i, attributes[i], 2);
        }
        put(d, 16, skillPoints, 2);
        d[18] = (byte) job;
        put(d, 19, kills, 3);
        put(d, 24, money[0], 3);
        // A save made at 0 hp stores full health.
        put(d, 30, hp > 0 ? hp : maxHp, 2);
        put(d, 32, mp, 2);
        d[34] = (byte) GameScreen.levelIndex;
        for (int i = 0; i < items.length; i++) {
            items[i].writeTo(d, 37 + 6 * i);
        }
        d[128] = (byte) weapon;
        for (int i = 0; i < skillTotal; i++) {
            d[131 + i] = (byte) skills[i];
        }
        return d;
    }

    public void readSave(byte[] d) {
        setLevel(d[0]);
        // setLevel runs first so the level's bounds are in place; the 3-byte values are masked to
        // 24 bits.
        exp = ResourceUtil.readInt(d, 1, 3) & 0xffffff;
        for (int i = 0; i < 6; i++) {
            attributes[i] = ResourceUtil.readInt(d, 4 + 2 * i, 2);
        }
        skillPoints = ResourceUtil.readInt(d, 16, 2);
        job = d[18];
        kills = ResourceUtil.readInt(d, 19, 3) & 0xffffff;
        money[0] = ResourceUtil.readInt(d, 24, 3) & 0xffffff;
        hp = ResourceUtil.readInt(d, 30, 2);
        mp = ResourceUtil.readInt(d, 32, 2);
        GameScreen.levelIndex = d[34];
        for (int i = 0; i < items.length; i++) {
            items[i].readFrom(d, 37 + 6 * i);
        }
        weapon = d[128];
        skillTotal = 0;
        for (int i = 0; i < 10 && d[131 + i] != 0; i++) {
            skills[skillTotal++] = d[131 + i];
        }
        // False keeps the saved hp and mana, only capped by the new maxima.
        updateStats(false);
        changeAction(0, 0, 0);
    }

    /**
     * Low byte first: 0x012345 with n 3 writes 0x45, 0x23, 0x01.
     */
    private static void put(byte[] d, int at, int v, int n) {
        for (int i = 0; i < n; i++) {
            d[at + i] = (byte) (v >> 8 * i);
        }
    }
}
