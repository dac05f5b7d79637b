package com.obvilio.game;

import com.obvilio.engine.Animation;

/**
 * A fighter: hit points, mana, attack and defence, a mode (0 idle, 1 walking, 2 hurt, 3-5 the
 * combo, 6 the special, 7 casting, 8 jumping, 9 dying), and walking to a point for the story.
 */
public abstract class Role extends Actor {

    public int timer;
    public int mode;
    public int stance;
    /** Set while the story holds the actor on its action's last step. */
    public boolean holding;
    public int hp, maxHp, mp, attack, defense;

    Role(int kind, Animation animation) {
        super(kind, animation);
    }

    /** Walks toward x, y (fixed point) at 4 px a frame; returns the frames it takes. */
    public int moveTo(int x, int y) {
        int dx = x - posX, dy = y - posY;
        // 4096 is 4 px. At least one frame is used, so a zero distance doesn't divide by zero.
        // Truncated steps can stop short by a fraction of the distance.
        int frames = Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)) / 4096);
        speedX = dx / frames;
        speedY = dy / frames;
        changeAction(1, stance, dx < 0 ? Integer.MIN_VALUE : dx > 0 ? 0 : facing);
        return frames;
    }

    public void changeAction(int newMode, int newStance, int newFacing) {
        mode = newMode;
        stance = newStance;
        facing = newFacing;
        // Facing is 0 or Integer.MIN_VALUE, the sign bit, so it ORs into the action id beside the
        // mode.
        playAction(newMode | newFacing);
    }

    /** Puts effect id on the target for kind's length of time. */
    public void attachEffect(int kindOfEffect, int id, Role target) {
        Actor a = animData.spawnActor(id, -1);
        // Ids that don't spawn an Effect get no target or timer.
        if (a instanceof Effect) {
            Effect e = (Effect) a;
            e.place(0, target.posX >> 10, target.posY >> 10);
            e.target = target;
            e.nextState = -1;
            // The effect lasts 8 frames per kind, so kind 2 lasts 16 frames.
            e.timer = 8 * kindOfEffect;
        }
    }

    /** Plays the casting action. */
    public void castMagic(int id) {
        changeAction(7, stance, facing);
    }

    /** Loses damage less defence (at least 1) and flinches; dies at 0. */
    public void takeHit(int damage, Actor from, int kindOfHit) {
        if (mode == 9) {
            return;
        }
        // A hit always costs at least 1, however high the defence.
        hp -= Math.max(1, damage - defense);
        if (hp <= 0) {
            hp = 0;
            changeAction(9, stance, facing);
        } else {
            // The fighter faces the attacker and is pushed away at 4 px a frame.
            changeAction(2, stance, from.posX < posX ? Integer.MIN_VALUE : 0);
            speedX = from.posX < posX ? 4096 : -4096;
            speedY = 0;
        }
    }

    /** Walks within the map: a step into a wall cell is not taken. */
    protected void stepWithin() {
        int nx = posX + speedX, ny = posY + speedY;
        // A step into a wall is refused whole, with no sliding along it.
        if (frameData.getTileAt(nx >> 10, ny >> 10) == 0) {
            posX = nx;
            posY = ny;
        }
        groundY = posY;
    }
}
