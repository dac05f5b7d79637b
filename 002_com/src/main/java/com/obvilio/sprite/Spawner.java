/*
 * Drives short-lived attack objects and effects tied to an owner Role. update moves them, pins
 * type 31 to its owner, and removes shots that stray too far or hit walls. onSpawn runs a per-kind
 * state machine of falling, landing, timed and owner-bound phases, and each phase ends by removing
 * the object. getLevelWidth aims the hit checks by owner, and attackTarget tests the alt box and
 * computes damage.
 */
package com.obvilio.sprite;

import com.obvilio.engine.Animation;
import javax.microedition.lcdui.Graphics;

public final class Spawner extends Sprite {
    public static final int[] spawnIntervals = {10, 40, 50, 15};
    public static final int[][] frameOffsets = new int[][]{{0, -40, -40}, {-30, -20, -20}, {-50, 0, 0},
            {-30, 20, 20}, {0, 40, 40}, {30, 20, 60}, {50, 0, 80}, {30, -20, 100}};
    /**
     * Pixel offsets of the four fragments a landing shot bursts into: left, right, above and
     * below.
     */
    private static final int[][] spawnOffsets = new int[][]{{-20, 0}, {20, 0}, {0, -15}, {0, 15}};
    /**
     * Supplies the facing, position and state that several kinds follow, and the attack bonus;
     * attackTarget skips the bonus when this is null.
     */
    public Role owner = null;
    /**
     * Behaviour code separate from type; it selects the state machine in onSpawn, the removal
     * rules in update and the base damage.
     */
    public int kind;
    /**
     * Fixed-point y where falling kinds stop; kind 21 is removed on reaching it, and type 24
     * centres its vertical hit band on it.
     */
    public int limitY;

    public Spawner(int def, Animation animation) {
        super(def, animation);
    }

    /**
     * Type 13 draws tile frame frameIndex at 88,100 plus a full-width flash 10 pixels below the
     * sprite's screen row. Frames 1 and 4 draw one line, frame 2 a four-line band in two colours,
     * and frame 3 fills the whole 176 by 220 area.
     */
    public final void draw(Graphics gfx, int x, int y) {
        if (this.type == 13) {
            this.tileMap.draw(gfx, 88, 100, 0, this.frameIndex, 0);
            int lineY = (this.posY - this.levelData.gameCanvas.scrollY >> 10) + 10;
            switch (this.frameIndex) {
                case 1:
                    gfx.setColor(16777215);
                    gfx.drawLine(0, lineY, 176, lineY);
                    return;
                case 2:
                    gfx.setClip(0, 0, 176, 220);
                    gfx.setColor(16777215);
                    gfx.drawLine(0, lineY - 2, 176, lineY - 2);
                    gfx.drawLine(0, lineY + 1, 176, lineY + 1);
                    gfx.setColor(10023152);
                    gfx.drawLine(0, lineY - 1, 176, lineY - 1);
                    gfx.drawLine(0, lineY, 176, lineY);
                    return;
                case 3:
                    gfx.setColor(16777215);
                    gfx.fillRect(0, 0, 176, 220);
                    return;
                case 4:
                    gfx.setColor(16777215);
                    gfx.drawLine(0, lineY, 176, lineY);
                    return;
                default:
                    return;
            }
        } else {
            super.draw(gfx, x, y);
        }
    }

    public final void update() {
        if (this.type == 31) {
            // Stays 4 pixels in front of the owner (to the left when facingBits is
            // Integer.MIN_VALUE) and follows its y except at action 0.
            this.posX = this.owner.posX + (this.owner.facingBits == Integer.MIN_VALUE ? -4096 : 4096);
            if (this.action != 0) {
                this.posY = this.owner.posY;
            }

            this.mode = 1;
        } else if (this.kind == 21 && this.posY >= this.limitY) {
            this.removeFromManager();
            Scene.panels[0] = null;
        }

        // Shots that travelled too far from their start are dropped
        if (this.startX - this.posX <= 333824 && this.startX - this.posX >= -333824 &&
                this.startY - this.posY <= 333824 && this.startY - this.posY >= -333824) {
            // The limit is 326 pixels (333824 units) on either axis. In range, kinds -1, 7 and 8
            // die on touching a wall; super.update runs afterwards either way.
            switch (this.kind) {
                case -1:
                case 7:
                case 8:
                    if (this.climbLeftWall() || this.climbRightWall()) {
                        this.removeFromManager();
                    }
                    break;
                default:
            }
        } else {
            switch (this.kind) {
                case -1:
                case 7:
                case 8:
                case 15:
                case 16:
                case 19:
                case 20:
                case 25:
                    this.removeFromManager();
                default:
            }
        }

        super.update();
    }

    /**
     * Types 18, 13 and 31 play out their animation and are removed on its last frame; for all
     * other types, kind picks the state machine.
     */
    public final void onSpawn() {
        if (this.type == 18) {
            if (this.isAnimEnded()) {
                this.frameIndex = this.frameCount - 1;
                this.removeFromManager();
            }
            return;
        }
        if (this.type == 13) {
            if (this.isAnimEnded()) {
                this.frameIndex = this.frameCount - 1;
                this.removeFromManager();
            }
            return;
        }
        if (this.type == 31) {
            if (this.isAnimEnded()) {
                this.frameIndex = this.frameCount - 1;
                // Kind 26 ending sets Enemy.enabled to false. Type 31 runs hit checks on every
                // call, whatever Enemy.enabled is.
                if (this.kind == 26) {
                    Enemy.enabled = false;
                }

                this.removeFromManager();
            }

            this.getLevelWidth();
            return;
        }
        // Kind 24 sits 1 pixel under its owner and ends once the owner leaves state 10.
        if (this.kind == 24) {
            this.posX = this.owner.posX;
            this.posY = this.owner.posY + 1024;
            if (this.owner.state != 10) {
                this.frameIndex = this.frameCount - 1;
                this.removeFromManager();
            }
        } else if (this.kind == 22) {
            // tileX serves as a countdown; the fragments made below start at 20, so they last 20
            // calls.
            --this.tileX;
            if (this.tileX <= 0) {
                this.removeFromManager();
                Scene.panels[0] = null;
            }
        } else {
            if (this.kind == 23) {
                --this.tileX;
                // Action 0 plays out, then switches to frame 1 with the owner's facing; action 1
                // holds while tileX is positive and the owner stays in state 11; action 2 ends
                // with its animation. Kind 23 never runs hit checks.
                switch (this.action) {
                    case 0:
                        if (this.isAnimEnded()) {
                            this.setFrame(1 | this.owner.facingBits);
                            return;
                        }

                        return;
                    case 1:
                        if (this.tileX > 0 && this.owner.state == 11) {
                            return;
                        }

                        this.setFrame(2 | this.owner.facingBits);
                        return;
                    case 2:
                        if (this.isAnimEnded()) {
                            this.frameIndex = this.frameCount - 1;
                            this.removeFromManager();
                        }

                        return;
                    default:
                }
                return;
            } else if (this.kind != 1 && this.kind != 9 && this.kind != 10) {
                if (this.kind == 14 || this.kind == 4 || this.kind == 5 || this.kind == 11 ||
                        this.kind == 12 || this.kind == 13) {
                    // Actions 0 and 2 fall until posY reaches limitY, then land: kind 4 in frame
                    // 1, the rest in frame 3. Landing phases hit only while Enemy.enabled is
                    // false.
                    switch (this.action) {
                        case 0:
                        case 2:
                            if (this.posY >= this.limitY) {
                                this.velY = 0;
                                if (this.kind == 4) {
                                    this.setFrame(1);
                                } else {
                                    this.setFrame(3);
                                }

                                return;
                            }

                            return;
                        case 1:
                            if (!Enemy.enabled) {
                                this.getLevelWidth();
                            }

                            if (this.isAnimEnded()) {
                                this.removeFromManager();
                                this.frameIndex = this.frameCount - 1;
                            }

                            return;
                        case 3:
                            if (!Enemy.enabled) {
                                this.getLevelWidth();
                            }

                            if (this.isAnimEnded()) {
                                // A landing at (100, 200) px gives fragments at (80, 200), (120,
                                // 200), (100, 185) and (100, 215); a null from spawnActor just
                                // skips one.
                                int baseX = this.posX >> 10;
                                int baseY = this.posY >> 10;

                                // Burst into four fragments around the landing point
                                for (int i = 0; i < 4; ++i) {
                                    Spawner child;
                                    if ((child = (Spawner) this.spriteManager.spawnActor(19, -1)) != null) {
                                        child.placeAt(0, baseX + spawnOffsets[i][0], baseY + spawnOffsets[i][1]);
                                        child.limitY = child.posY;
                                        child.active = true;
                                        child.kind = 22;
                                        child.tileX = 20;
                                        child.owner = this.owner;
                                    }
                                }

                                this.removeFromManager();
                                this.frameIndex = this.frameCount - 1;
                            }

                            return;
                        default:
                            return;
                    }
                }
            } else {
                // Kinds 1, 9 and 10 fall at action 4 to limitY, switch to frame 5, then hit until
                // that animation ends.
                switch (this.action) {
                    case 4:
                        if (this.posY >= this.limitY) {
                            this.velY = 0;
                            this.setFrame(5);
                        }
                        break;
                    case 5:
                        if (!Enemy.enabled) {
                            this.getLevelWidth();
                        }

                        if (this.isAnimEnded()) {
                            this.removeFromManager();
                            this.frameIndex = this.frameCount - 1;
                        }
                }

                return;
            }
        }

        // Kinds 22 and 24, and any kind without its own branch, reach this shared hit check.
        if (!Enemy.enabled) {
            this.getLevelWidth();
        }
    }

    /**
     * Player-owned objects test every enemy actor. Any other owner, null included, tests only the
     * player, and not while the player is charging a special.
     */
    private void getLevelWidth() {
        if (this.owner == Sprite.player) {
            for (int i = 0; i < Scene.actors.length; ++i) {
                if (Scene.actors[i] != null && Scene.actors[i].isEnemyType()) {
                    this.attackTarget((Role) Scene.actors[i]);
                }
            }
        } else {
            if (!Sprite.player.chargingSpecial) {
                this.attackTarget(Sprite.player);
            }

        }
    }

    private void attackTarget(Role enemy) {
        // Targets in state 9 or above are ignored, as is an alt box of zero width or height. A hit
        // also needs the target's lastY within 20 pixels (20480 units) of this object's lastY, or
        // of limitY for type 24.
        if (enemy.state >= 9) {
            return;
        }

        boolean hit = false;

        int altLeft = this.altLeft;
        int altRight = this.altRight;
        int altTop = this.altTop;
        int altBottom = this.altBottom;

        if (altLeft != altRight && altTop != altBottom) {
            altLeft += this.posX >> 10;
            altRight += this.posX >> 10;
            altTop += this.posY >> 10;
            altBottom += this.posY >> 10;

            if (this.type == 24) {
                if (this.limitY - enemy.lastY <= 20480 && this.limitY - enemy.lastY >= -20480) {
                    hit = enemy.overlapsHitBox(
                            altLeft, altTop, altRight, altBottom
                    );
                }
            } else if (this.lastY - enemy.lastY <= 20480 && this.lastY - enemy.lastY >= -20480) {
                hit = enemy.overlapsHitBox(altLeft, altTop, altRight, altBottom);
            }
        }

        if (hit) {
            int damage = 5;
            // Kinds 15, 16, 25 and 21 jump to their last frame and fall through into the removal
            // shared with 19 and 20, so all six vanish on their first hit.
            switch (this.kind) {
                case -1:
                    damage = 10;
                    break;
                case 1:
                case 9:
                case 10:
                    damage = 10;
                    break;
                case 7:
                    damage = 20;
                    break;
                case 8:
                    damage = 30;
                    break;
                case 15:
                case 16:
                case 25:
                case 21:
                    damage = 5;
                    this.frameIndex = this.frameCount - 1;
                case 19:
                case 20:
                    this.removeFromManager();
                    break;
                case 22:
                    damage = 3;
                    break;
                case 26:
                    damage = 10;
                    break;
                default:
                    break;
            }

            // Bonus from the owner's attack against the target's defense
            if (this.owner != null) {
                // A type 0 owner adds three times its attack margin, or four times it for kinds 1,
                // 9 and 10, and a flat 10 or 20 when attack does not exceed defense. Example: kind
                // 7 with attack 12 against defense 5 deals 20 + 21 = 41.
                if (this.owner.type == 0) {
                    if (this.kind != 1 && this.kind != 9 && this.kind != 10) {
                        damage += this.owner.attack > enemy.defense ? (this.owner.attack - enemy.defense) * 3 : 10;
                    } else {
                        damage += this.owner.attack > enemy.defense ? this.owner.attack - enemy.defense << 2 : 20;
                    }
                } else {
                    damage += this.owner.attack > enemy.defense ? 5 : 0;
                }
            }

            enemy.takeDamage(damage, this, 3);
        }
    }
}
