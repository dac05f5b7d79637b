package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.util.ResourceUtil;

/**
 * An enemy of a wave: it walks to the hero's lane, strikes when close, flinches when hit and,
 * beaten, gives the hero experience, money and a kill. While storyMode is on, the scene holds
 * the enemies still.
 */
public final class Enemy extends Role {

    public static boolean storyMode;
    /** The rank a story buff gives (0 none), shown beside the boss bar. */
    public int rank;
    /** The boss bar's trailing value. */
    public int shownHp;
    public Animation portrait;
    /** The walking speed a story buff adds, in fixed point. */
    public int speed;
    private int cooldown, exp, gold;

    Enemy(int kind, Animation animation) {
        super(kind, animation);
    }

    public void onSpawn() {
        portrait = Animation.get(28);
        setLevel(1);
    }

    public void init(byte[] script) {
        super.init(script);
        onSpawn();
        // Script byte 7 is the level, at least 1. Shorter scripts keep level 1.
        setLevel(script.length > 7 ? Math.max(1, script[7]) : 1);
    }

    private void setLevel(int level) {
        // For example, level 3 gives 90 hp, attack 10, defence 1, 250 experience and 40 money.
        maxHp = hp = 30 + 20 * level;
        attack = 4 + 2 * level;
        defense = level / 2;
        exp = 100 + 50 * level;
        gold = 10 + 10 * level;
        rank = 0;
        speed = 0;
        mode = 0;
        cooldown = 20;
        changeAction(0, 0, facing);
    }

    /**
     * Enters as member i of a wave event: from beyond the screen's edge on the side the hero faces,
     * byte 24 the level.
     */
    public void initWave(byte[] event, int i) {
        // Members fill three lanes in turn, 16 px apart: i % 3 - 1 gives -16, 0 and +16 px.
        int y = ResourceUtil.readInt(event, 4, 2) + (i % 3 - 1) * 16;
        int side = hero.facing == 0 ? 1 : -1;
        // Facing 0 puts the wave ahead on the right, facing left. Each member starts 20 px further
        // out, so member 2 is 170 px away.
        place(side > 0 ? Integer.MIN_VALUE : 0, (hero.posX >> 10) + side * (130 + 20 * i), y);
        setLevel(event.length > 24 ? Math.max(1, event[24]) : 1);
    }

    public boolean isEnemy() {
        return true;
    }

    /** The boss bar's trailing value follows the bar down 2 a frame and up at once. */
    public void setBarValue(int value) {
        // From 50 toward 40 it shows 48, 46 … 40. When the bar is at or below the value, it snaps
        // to it.
        shownHp = shownHp > value ? shownHp - 2 : value;
    }

    /** The hero's level-up burst throws every enemy back. */
    public void onHeroLevelUp() {
        if (mode != 9) {
            // The enemy faces the hero and is pushed away. Mode 2 then slows the push each frame.
            changeAction(2, stance, hero.posX < posX ? Integer.MIN_VALUE : 0);
            speedX = hero.posX < posX ? Tuning.walkSpeed : -Tuning.walkSpeed;
        }
    }

    public void updateMotion() {
        animate();
        stepWithin();
    }

    public void updateLogic() {
        switch (mode) {
            case 9:
                speedX = speedY = 0;
                // The reward comes once, when the dying action ends. targetEnemy is cleared so the
                // boss bar drops a killed actor.
                if (isActionOver()) {
                    hero.reward(exp, gold);
                    if (Scene.targetEnemy == this) {
                        Scene.targetEnemy = null;
                    }
                    kill();
                }
                return;
            case 2:
                // The knock-back speed keeps 3/4 of itself each frame.
                speedX = speedX * 3 / 4;
                if (isActionOver()) {
                    changeAction(0, stance, facing);
                }
                return;
            case 3:
                // The strike checks only on frame 1, so each swing hits at most once: within 40 px
                // and the same 16 px lane.
                if (frame == 1 && Math.abs(hero.posY - posY) >> 10 <= 16
                        && Math.abs(hero.posX - posX) >> 10 <= 40) {
                    hero.takeHit(attack, this, 0);
                }
                if (isActionOver()) {
                    changeAction(0, stance, facing);
                    cooldown = 20;
                }
                return;
            default:
                chase();
        }
    }

    /** Walks to the hero's lane and side, then strikes after a pause. */
    private void chase() {
        int dx = (hero.posX - posX) >> 10;
        int dy = (hero.posY - posY) >> 10;
        int face = dx < 0 ? Integer.MIN_VALUE : 0;
        // The base step is Tuning.gravity, plus any story buff.
        int walk = Tuning.gravity + speed;
        // In reach (36 px across, 8 px of lane) it stands. The cooldown runs down only while it
        // stands, and each strike resets it to 20.
        if (Math.abs(dx) <= 36 && Math.abs(dy) <= 8) {
            speedX = speedY = 0;
            if (--cooldown <= 0 && hero.mode != 9) {
                changeAction(3, stance, face);
            } else if (mode != 0) {
                changeAction(0, stance, face);
            }
            return;
        }
        // Dead zones of 30 px and 4 px keep it from jittering around the hero. Lane moves go at
        // half speed.
        speedX = Math.abs(dx) > 30 ? (dx < 0 ? -walk : walk) : 0;
        speedY = Math.abs(dy) > 4 ? (dy < 0 ? -walk / 2 : walk / 2) : 0;
        // The walk restarts only on a change of mode or facing, so its animation isn't reset each
        // frame.
        if (mode != 1 || face != facing) {
            changeAction(1, stance, face);
        }
    }
}
