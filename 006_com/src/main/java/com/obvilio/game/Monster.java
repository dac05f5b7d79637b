/*
 * A Fighter whose AI, in respawnHero, runs only for kind 6 while GameObject.gameContext is set,
 * and readHeader sets or clears that field from the header. The non-passive variant is a state
 * machine on phase: it uses renderX as a countdown for walks and animations and cooldown as the
 * attack delay, and both counters drop on every call. The passive variant only holds action 8, and
 * render draws its lightning. step applies the pending velocity with wall and floor checks, and
 * anchorY tracks the ground line that the shadow is drawn on.
 */
package com.obvilio.game;

import com.obvilio.engine.SpriteSheet;
import com.obvilio.util.UiDraw;
import javax.microedition.lcdui.Graphics;

public final class Monster
        extends Fighter {
    private boolean charged;
    private int cooldown;
    private boolean passive;
    private int collided;

    public Monster(int id, SpriteSheet images) {
        super(id, images);
    }

    @Override
    public void respawnHero() {
        // Both counters decrease every tick for every kind, even when no AI runs.
        --this.cooldown;
        --this.renderX;
        switch (this.kind) {
            case 6: {
                int distance;
                GameObject enemy;
                if (GameObject.gameContext == null) break;
                if (!this.passive) {
                    switch (this.phase) {
                        case 0: {
                            // Passive monsters restart action 8 only when it is not already
                            // playing, so the animation is not reset each tick.
                            if (this.actionType == 8) break;
                            this.spawnFromSpawner(8, this.mirrorMask, this.facing);
                            break;
                        }
                        case 6: {
                            if (this.renderX > 0) break;
                            this.phase = 0;
                            break;
                        }
                        // Phase 10 waits for its countdown, then removes the monster and calls
                        // handleDeath on the hero.
                        case 10: {
                            if (this.renderX > 0) break;
                            this.deactivate();
                            GameObject.hero.handleDeath();
                        }
                    }
                    break;
                }
                switch (this.phase) {
                    case 0: {
                        // Nothing is decided until the previous walk or animation countdown has
                        // gone negative.
                        if (this.renderX >= 0) break;
                        distance = Math.abs(GameObject.hero.posX - this.posX);
                        // Beyond 30 px it walks to 5 px short of the hero on its own side; e.g.
                        // hero at 100000 and monster at 50000 walk to 94880, and walkTo's result
                        // becomes the new countdown.
                        if (distance > 30720) {
                            if (GameObject.hero.posX - this.posX > 0) {
                                this.renderX = this.walkTo(GameObject.hero.posX - 5120, GameObject.hero.anchorY);
                                break;
                            }
                            this.renderX = this.walkTo(GameObject.hero.posX + 5120, GameObject.hero.anchorY);
                            break;
                        }
                        // With no units counted or no enemy within range 240, it just turns toward
                        // the hero.
                        if (this.countUnits(-1) == 0 || (enemy = this.findNearestEnemy(this.posX, this.posY, 240, 0)) == null) {
                            this.faceTarget();
                            break;
                        }
                        // A vertical gap of 25 px or more is closed first by walking along the
                        // same x.
                        if (this.anchorY - enemy.anchorY <= -25600 || this.anchorY - enemy.anchorY >= 25600) {
                            this.renderX = this.walkTo(this.posX, enemy.anchorY);
                            break;
                        }
                        if (this.cooldown > 0) {
                            this.faceTarget();
                            break;
                        }
                        // Facing and mirror become Integer.MIN_VALUE when the enemy is left of it
                        // or level with it, otherwise 0; movement stops and phase 2 waits out the
                        // frame length.
                        this.spawnFromSpawner(2, enemy.posX - this.posX <= 0 ? Integer.MIN_VALUE : 0, enemy.posX - this.posX <= 0 ? Integer.MIN_VALUE : 0);
                        this.renderX = this.sheet.getFrameLength(7);
                        this.pendingVelX = 0;
                        this.pendingVelY = 0;
                        this.charged = true;
                        this.phase = 2;
                        break;
                    }
                    case 2: {
                        // charged makes the cast happen once per attack, on frame tick 2, picking
                        // effect 1 or 2 at random, with that effect's cost as the new cooldown.
                        if (this.charged && this.frameTick == 2) {
                            if (UiDraw.randomIndex(2) == 0) {
                                this.spawnEffect(2);
                                this.cooldown = Fighter.getCost(2);
                            } else {
                                this.spawnEffect(1);
                                this.cooldown = Fighter.getCost(1);
                            }
                            this.charged = false;
                            break;
                        }
                        if (this.renderX > 0) break;
                        this.phase = 0;
                        break;
                    }
                    case 6: {
                        if (this.renderX > 0) break;
                        this.phase = 0;
                        break;
                    }
                    case 10: {
                        if (this.renderX > 0) break;
                        this.deactivate();
                        GameObject.hero.handleDeath();
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean readHeader(byte[] header) {
        // The base header is read first, so posY is set before anchorY copies it.
        super.readHeader(header);
        this.anchorY = this.posY;
        this.moveSpeed = 6144;
        if (this.kind == 6) {
            // header[7] scaled by 20 gives maxHp, e.g. 5 gives 100; renderY starts full.
            this.maxHp = 20 * header[7];
            this.renderY = this.maxHp;
            this.passive = header[8] == 0;
            if (header[9] == 0) {
                GameObject.gameContext = this;
            } else {
                GameObject.gameContext = null;
            }
        }
        return true;
    }

    @Override
    public void onStep(int index) {
    }

    @Override
    public void render(Graphics g, int camX, int camY) {
        if (!(this.kind == 11 && this.collided == 1)) {
            // The shadow is drawn at anchorY, the ground line, so it stays put while posY rises or
            // falls.
            SpriteSheet.get(49).paint(g, (this.posX >> 10) - camX, (this.anchorY >> 10) - camY, 0, 0, 0);
        }
        // Phase 4 hides the body but still draws the shadow.
        if (this.phase != 4) {
            super.render(g, camX, camY);
        }
        if (this.kind == 6 && this.actionType == 8 && !this.passive) {
            // Bolts start 35 px ahead of and above the monster and end at the view's top-left
            // corner, or 240 px to its right when facing is 0.
            if (this.facing == 0) {
                this.stage.drawLightning(g, this.posX + 35840, this.posY - 35840, 245760 + camera.getEngine().viewX, camera.getEngine().viewY, 0xFFFFFF, 37119);
                this.stage.drawLightning(g, this.posX + 35840, this.posY - 35840, 245760 + camera.getEngine().viewX, camera.getEngine().viewY, 0xFFFFFF, 37119);
            } else {
                this.stage.drawLightning(g, this.posX - 35840, this.posY - 35840, camera.getEngine().viewX, camera.getEngine().viewY, 0xFFFFFF, 37119);
                this.stage.drawLightning(g, this.posX - 35840, this.posY - 35840, camera.getEngine().viewX, camera.getEngine().viewY, 0xFFFFFF, 37119);
            }
        }
    }

    private void faceTarget() {
        // The guard avoids restarting action 0 on every tick while it is already playing.
        if (this.actionType != 0) {
            this.facing = GameObject.hero.posX - this.posX < 0 ? Integer.MIN_VALUE : 0;
            this.spawnFromSpawner(0, this.mirrorMask, this.facing);
        }
    }

    @Override
    public void step() {
        this.advanceFrame();
        // Pending velocity is copied before the resolve calls so they work on this tick's
        // movement; action 14 skips collision entirely.
        this.velX = this.pendingVelX;
        this.velY = this.pendingVelY;
        if (this.actionType != 14) {
            // Vertical movement checks floor and ceiling; left and right are always checked.
            if (this.velY != 0) {
                this.resolveFloor();
                this.resolveCeiling();
            }
            this.resolveLeft();
            this.resolveRight();
        }
        this.posX = this.posX + this.velX;
        this.posY = this.posY + this.velY;
        // While locked, anchorY keeps the old ground line.
        if (!this.locked) {
            this.anchorY = this.posY;
        }
    }
}
