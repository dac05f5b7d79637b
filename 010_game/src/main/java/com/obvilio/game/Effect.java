package com.obvilio.game;

import com.obvilio.engine.Animation;

/**
 * A moving or attached effect. With a target it follows that fighter for its timer (a glow, a
 * marker). Without one it is a hazard: it flies at its speed, hurts the hero it touches, and
 * one that falls lands on floorY, where the actor nextState names (if any) appears.
 */
public final class Effect extends Actor {

    /**
     * The level line a falling hazard lands on, in fixed point like posY.
     */
    public int floorY;
    public int nextState;
    public Role target;
    int timer;

    Effect(int kind, Animation animation) {
        super(kind, animation);
    }

    public boolean isProjectile() {
        return kind == 23 || kind == 24;
    }

    public boolean alwaysVisible() {
        return target != null;
    }

    public void updateMotion() {
        animate();
        if (target != null) {
            posX = target.posX;
            posY = target.posY;
            groundY = posY + 1;
            return;
        }
        posX += speedX;
        posY += speedY;
        groundY = posY;
    }

    public void updateLogic() {
        if (target != null) {
            if (--timer <= 0) {
                end();
            }
            return;
        }
        // Positions are fixed point with 10 fraction bits, so >> 10 gives pixels. A falling hazard
        // tests the hero's lane against floorY rather than its own height. A dying hero (mode 9)
        // is never hit.
        if (hero.mode != 9 && Math.abs(hero.posY - (isProjectile() ? floorY : posY)) >> 10 <= 16
                && hero.intersects((posX >> 10) - 8, (posY >> 10) - 8, (posX >> 10) + 8, (posY >> 10) + 8)) {
            hero.takeHit(10, this, 1);
            end();
        } else if (speedY > 0 && posY >= floorY) {
            if (nextState >= 0 && Scene.actorPools[nextState] != null) {
                Actor landed = animData.spawnActor(nextState, -1);
                if (landed != null) {
                    landed.place(0, posX >> 10, floorY >> 10);
                }
            }
            end();
        } else if (Math.abs(posX - hero.posX) >> 10 > 400) {
            end();
        }
    }

    private void end() {
        // The slot is cleared only while it still points here, so it never keeps a recycled
        // effect.
        if (Scene.effects[0] == this) {
            Scene.effects[0] = null;
        }
        recycle();
    }
}
