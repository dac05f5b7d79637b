/*
 * Drives a sprite through a state machine chosen by its state, type and animation frame.
 * updatePhysics pins the sprite beside its target, or ends its sequence when it reaches homeY,
 * strays too far from its start, or meets a wall, and then defers to the base physics. onUpdate
 * steps frames, follows the target, counts down spareA and can spawn four type-19 copies.
 * engageTargets and attackTarget then hit-test against the hero or every enemy actor and apply
 * damage, depending on which side the target belongs to.
 */
package com.obvilio.actor;

import javax.microedition.lcdui.Graphics;

public final class Plane extends Sprite {

    public static final int[] frameDurations = {30, 40, 50, 15};

    /**
     * Actor this sprite is tied to; it sets the facing mask, the follow position, the side it
     * attacks and the attack bonus to damage.
     */
    public Actor target;
    public static final int[][] waypoints = {
        {0, -40, -40}, {-30, -20, -20}, {-50, 0, 0}, {-30, 20, 20},
        {0, 40, 40}, {30, 20, 60}, {50, 0, 80}, {30, -20, 100}
    };
    /**
     * Selects the onUpdate branch and the base damage in attackTarget.
     */
    public int state;
    /**
     * Y level at which falling frames stop; type 24 also measures vertical hit range from it.
     */
    public int homeY;

    public Plane(int i, com.obvilio.engine.Scene s) {
        super(i, s);
        this.target = null;
    }

    @Override
    public final void draw(Graphics g, int x, int y) {
        super.draw(g, x, y);
    }

    @Override
    public final void updatePhysics() {
        if (this.type == 31) {
            // Offset is 4 units (4096 >> 10): to the left when the target's mirrorMask is
            // 0x80000000, otherwise to the right.
            this.posX = this.target.posX + (this.target.mirrorMask == 0x80000000 ? -4096 : 4096);
            this.posY = this.target.posY;
            this.flags = 1;
        } else if (this.state == 21 && this.posY >= this.homeY) {
            // State 21 ends once it reaches homeY and clears effect slot 0.
            this.startSequence();
            Scene.effectSlots[0] = null;
        }
        // moved too far away from the start position
        if (this.startX - this.posX > 333824 || this.startX - this.posX < -333824
                || this.startY - this.posY > 333824 || this.startY - this.posY < -333824) {
            // 333824 >> 10 is 326 units on either axis; only the listed states end here, so others
            // may keep going.
            switch (this.state) {
                case -1: case 7: case 8: case 15: case 16: case 19: case 25:
                    this.startSequence();
            }
        } else {
            switch (this.state) {
                case -1: case 7: case 8:
                    // The right wall is only tested when the left-wall slide returns false.
                    if (this.slideAlongLeftWall() || this.slideAlongRightWall()) {
                        this.startSequence();
                    }
            }
        }
        // Runs after the position overrides above, so the base physics sees the pinned position.
        super.updatePhysics();
    }

    @Override
    public final void onUpdate() {
        // Types 18 and 31 only play their animation out and skip all state logic.
        if (this.type == 18 || this.type == 31) {
            if (this.isAnimDone()) {
                this.animTick = this.animLength - 1;
                this.startSequence();
            }
            return;
        }
        if (this.state == 20) {
            if (this.isAnimDone()) {
                this.animTick = this.animLength - 1;
                this.startSequence();
            }
        } else if (this.state == 24) {
            this.posX = this.target.posX;
            this.posY = this.target.posY + 1024;
            // Following stops as soon as the target's action is no longer 10.
            if (this.target.action != 10) {
                this.animTick = this.animLength - 1;
                this.startSequence();
            }
        } else if (this.state == 22) {
            // Spawned pieces start at 20, so they last 20 updates before ending.
            this.spareA--;
            if (this.spareA <= 0) {
                this.startSequence();
                Scene.effectSlots[0] = null;
            }
        } else if (this.state == 23) {
            this.spareA--;
            switch (this.frame) {
                case 0:
                    if (this.isAnimDone()) {
                        // Frames 0, 1, 2 play in order; each setState ORs in the target's
                        // mirrorMask.
                        this.setState(1 | this.target.mirrorMask);
                    }
                    break;
                case 1:
                    if (this.spareA <= 0 || this.target.action != 11) {
                        this.setState(2 | this.target.mirrorMask);
                    }
                    break;
                case 2:
                    if (this.isAnimDone()) {
                        this.animTick = this.animLength - 1;
                        this.startSequence();
                    }
                    break;
            }
            return;
        } else if (this.state == 1 || this.state == 9 || this.state == 10) {
            // Frame 4 falls until homeY, then frame 5 hit-tests until its animation ends.
            switch (this.frame) {
                case 4:
                    if (this.posY >= this.homeY) {
                        this.speedY = 0;
                        this.setState(5);
                    }
                    break;
                case 5:
                    // Hit tests are skipped while Soldier.paused is set.
                    if (!Soldier.paused) this.engageTargets();
                    if (this.isAnimDone()) {
                        this.startSequence();
                        this.animTick = this.animLength - 1;
                    }
                    break;
            }
            return;
        } else if (this.state == 14 || this.state == 4 || this.state == 5 || this.state == 11 || this.state == 12 || this.state == 13) {
            Plane ts;
            switch (this.frame) {
                case 0: case 2:
                    if (this.posY >= this.homeY) {
                        this.speedY = 0;
                        // State 4 lands into frame 1; the other states land into frame 3, which
                        // spawns pieces.
                        if (this.state == 4) this.setState(1);
                        else this.setState(3);
                    }
                    break;
                case 1:
                    if (!Soldier.paused) this.engageTargets();
                    if (this.isAnimDone()) {
                        this.startSequence();
                        this.animTick = this.animLength - 1;
                    }
                    break;
                case 3:
                    if (!Soldier.paused) this.engageTargets();
                    if (this.isAnimDone()) {
                        // spawn four pieces around the current position
                        for (int i = 0, tx = this.posX >> 10, ty = this.posY >> 10; i < 4; i++) {
                            // A null spawn is skipped, so fewer than four pieces may appear.
                            if ((ts = (Plane) this.stage.spawnActor(19, -1)) != null) {
                                ts.placeAt(0, tx + spawnOffsets[i][0], ty + spawnOffsets[i][1]);
                                ts.homeY = ts.posY;
                                ts.attached = true;
                                ts.state = 22;
                                ts.spareA = 20;
                                ts.target = this.target;
                            }
                        }
                        this.startSequence();
                        this.animTick = this.animLength - 1;
                    }
            }
            return;
        }
        // Any other state hit-tests on every update.
        if (!Soldier.paused) {
            this.engageTargets();
        }
    }

    private void engageTargets() {
        int i;
        // When the target is the hero, this sprite hits every enemy actor; otherwise it hits the
        // hero unless the hero is dead.
        if (this.target == Sprite.hero) {
            i = 0;
            while (i < Scene.actors.length) {
                if (Scene.actors[i] != null && Scene.actors[i].isEnemyType()) {
                    this.attackTarget((Actor) Scene.actors[i]);
                }
                i++;
            }
        } else if (!Sprite.hero.dead) {
            this.attackTarget(Sprite.hero);
        }
    }

    private void attackTarget(Actor target) {
        // Actors whose action is 9 or higher take no hits.
        if (target.action >= 9) {
            return;
        }
        Plane s1 = this;
        Actor s2 = target;
        int a1 = s1.clipLeft;
        int a2 = s1.clipRight;
        int a3 = s1.clipTop;
        int a4 = s1.clipBottom;
        int a5 = 0;
        // A clip box of zero width or height never hits.
        if (a1 != a2 && a3 != a4) {
            a1 += s1.posX >> 10;
            a2 += s1.posX >> 10;
            a3 += s1.posY >> 10;
            a4 += s1.posY >> 10;
            if (s1.type == 24) {
                // Vertical gap above 20 units (20480 >> 10) means no hit; type 24 measures it from
                // homeY rather than its own last Y.
                if (s1.homeY - s2.lastPosY > 20480 || s1.homeY - s2.lastPosY < -20480) {
                    a5 = 0;
                } else {
                    a5 = s2.hitsBox(a1, a3, a2, a4) ? 1 : 0;
                }
            } else if (s1.lastPosY - s2.lastPosY > 20480 || s1.lastPosY - s2.lastPosY < -20480) {
                a5 = 0;
            } else {
                a5 = s2.hitsBox(a1, a3, a2, a4) ? 1 : 0;
            }
        }
        if (a5 != 0) {
            // Base damage depends on state; states 15, 16, 21 and 25 also end their own sequence
            // on a hit.
            int dmg = 5;
            switch (this.state) {
                case -1: dmg = 10; break;
                case 1: case 9: case 10: dmg = 10; break;
                case 7: dmg = 20; break;
                case 8: dmg = 30; break;
                case 15: case 16: case 21: case 25: dmg = 5; this.animTick = this.animLength - 1; this.startSequence(); break;
                case 22: dmg = 3;
            }
            if (this.target != null) {
                // With attacker type 0, attack 8 and defense 5, state 7 gives 20 + 9 = 29; attack
                // not above defense adds a flat 10.
                if (this.target.type == 0) {
                    dmg += this.target.attack > target.defense ? (this.target.attack - target.defense) * 3 : 10;
                } else {
                    dmg += this.target.attack > target.defense ? 5 : 0;
                }
            }
            target.takeHit(dmg, this, 3);
        }
    }
    /**
     * Offsets in whole units, applied around the parent's position when frame 3 spawns pieces.
     */
    private static final int[][] spawnOffsets = {{-20, 0}, {20, 0}, {0, -15}, {0, 15}};
}
