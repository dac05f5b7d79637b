/*
 * Runs several level objects that share one class and branch on their type code. Types 32, 38 and
 * 46 are exits: once opened, player contact sets GameScreen.currentLevel to charge and returns to
 * level select. Type 44 is a block that shoves actors aside and, when struck, slides off and
 * damages whatever it passes. readSpriteData loads charge and the overlay id, onSpawn holds each
 * type's state logic, update moves the object by its velocity, and the private helpers predict
 * actor boxes one step ahead.
 */
package com.obvilio.sprite;

import com.obvilio.engine.Animation;
import com.obvilio.util.ResourceReader;
import javax.microedition.lcdui.Graphics;

public final class Hero extends Role {
    /**
     * Set only when charge is positive; it gates both the exit logic in onSpawn and the overlay in
     * draw.
     */
    private boolean charged;
    private int effectId;
    private int charge;

    public Hero(int def, Animation animation) {
        super(def, animation);
    }

    /**
     * Only types 32, 38, 46 and 44 read base sprite data; other types read nothing yet still
     * return true. Byte 7 gives charge, and a positive charge also takes the overlay id from
     * column 8 of this sprite's Scene.groupData row.
     */
    public final boolean readSpriteData(byte[] data) {
        if (this.type == 32 || this.type == 38 || this.type == 46) {
            super.readSpriteData(data);
            this.charge = ResourceReader.bytesToInt(data, 7, 1);
            if (this.charge > 0) {
                this.charged = true;
                this.effectId = Scene.groupData[this.dataIndex][8];
            }
        } else if (this.type == 44) {
            super.readSpriteData(data);
        }
        return true;
    }

    /**
     * Moves by the full velocity on every call; moveX and moveY keep the step taken, and lastY is
     * refreshed so vertical-band checks elsewhere see the new position.
     */
    public final void update() {
        advanceFrame();
        this.moveX = this.velX;
        this.moveY = this.velY;
        this.posX += this.moveX;
        this.posY += this.moveY;
        this.lastY = this.posY;
    }

    public final void onSpawn() {
        if (this.type != 44) {
            if (this.charged) {
                // Exits 32 and 38 open in steps: frame 1 once the player can target them, frame 2
                // when that animation ends, and only at action 2 does contact count.
                if (this.type == 38 || this.type == 32) {
                    if (Sprite.player.canTarget((Sprite) this) && this.action == 0) {
                        this.setFrame(1);
                        return;
                    }

                    if (this.action == 1 && this.animEnded) {
                        this.setFrame(2);
                        return;
                    }

                    if (this.action != 2) {
                        return;
                    }

                    // Touching the open exit loads the level stored in charge
                    switch (this.type) {
                        case 32:
                            // Type 32 also needs the player within 7 pixels horizontally (7168
                            // units at 1024 per pixel), on top of box 0 contact.
                            if (Math.abs(this.posX - Sprite.player.posX) < 7168 &&
                                    this.collidesWith(Sprite.player, 0)) {
                                GameScreen.currentLevel = this.charge;
                                GameScreen.audioManager.stop2();
                                this.levelData.backToLevelSelect();
                            }
                            return;
                        case 38:
                            if (this.collidesWith(Sprite.player, 0)) {
                                GameScreen.currentLevel = this.charge;
                                GameScreen.audioManager.stop2();
                                this.levelData.backToLevelSelect();
                                return;
                            }

                            return;
                        default:
                            return;
                    }
                }

                // A charged type 46 opens at action 3 only when some type 46 actor's box 1
                // collides with it, then plays frame 4, settles on frame 5, and at action 5 player
                // contact loads the level.
                if (this.type == 46) {
                    if (this.action == 3) {
                        int found = 0;

                        for (int i = 0; i < Scene.actors.length; ++i) {
                            if (Scene.actors[i] != null && Scene.actors[i].type == 46 &&
                                    Scene.actors[i].collidesWith(this, 1)) {
                                found = 1;
                                break;
                            }
                        }

                        if (found != 0) {
                            this.setFrame(4);
                            return;
                        }
                    }

                    if (this.action == 4 && this.isAnimEnded()) {
                        this.setFrame(5);
                        return;
                    }

                    if (this.action == 5 && this.collidesWith(Sprite.player, 0)) {
                        GameScreen.currentLevel = this.charge;
                        GameScreen.audioManager.stop2();
                        this.levelData.backToLevelSelect();
                    }
                }
            } else if (this.type == 46) {
                // An uncharged type 46 only animates open (frames 1 then 2) and never loads a
                // level.
                if (this.action == 0 && Sprite.player.canTarget((Sprite) this)) {
                    this.setFrame(1);
                    return;
                }

                if (this.action == 1 && this.isAnimEnded()) {
                    this.setFrame(2);
                    return;
                }
            }
        } else {
            Role fighter;
            switch (this.action) {
                case 0:
                    this.bounceOffEnemies();
                    return;
                case 1:
                    this.bounceOffEnemies();

                    // An actor touching box 1 kicks the block away from itself: an actor to the
                    // right gives facingBits Integer.MIN_VALUE and velX -14 << 10 (14 pixels left
                    // per update), otherwise 14 pixels right. With several hits, the last one in
                    // the array wins.
                    for (int i = 0; i < Scene.actors.length; ++i) {
                        if (Scene.actors[i] != null && Scene.actors[i].collidesWith(this, 1)) {
                            if (Scene.actors[i].posX > this.posX) {
                                this.facingBits = Integer.MIN_VALUE;
                            } else {
                                this.facingBits = 0;
                            }

                            this.setFrame(2 | this.facingBits);
                            this.velX = (this.facingBits == Integer.MIN_VALUE ? -14 : 14) << 10;
                        }
                    }

                    return;
                case 2:
                    for (int i = 0; i < Scene.actors.length; ++i) {
                        if (Scene.actors[i] != null &&
                                (Scene.actors[i].isEnemyType() || Scene.actors[i].isPlayerType()) &&
                                Scene.actors[i].collidesWith(this, 0)) {
                            fighter = (Role) Scene.actors[i];
                            int damage;
                            // Damage is twice (10 - defense), with a floor of 1: defense 3 gives
                            // 14, and defense 10 or more gives 1. Each overlapping enemy or player
                            // is hit on every call.
                            if ((damage = (10 - fighter.defense) << 1) <= 0) {
                                damage = 1;
                            }

                            fighter.takeDamage(damage, this, 3);
                        }
                    }

                    // Removed once outside the 176-pixel window (180224 units) that starts at
                    // scrollX.
                    if (this.posX < this.levelData.gameCanvas.scrollX || this.posX > this.levelData.gameCanvas.scrollX + 180224) {
                        this.removeFromManager();
                        return;
                    }
            }
        }
    }

    public final void draw(Graphics gfx, int x, int y) {
        int i;
        int j;
        // A charged exit at action 2 also draws animation 26 at the sprite's pixel position
        // relative to x,y, using effectId and GameScreen.frameCounter % 5, which cycles 0 to 4.
        if (this.charged && this.action == 2) {
            i = (this.posX >> 10) - x;
            j = (this.posY >> 10) - y;
            super.draw(gfx, x, y);
            Animation anim;
            (anim = Animation.getCached(26)).draw(gfx, i, j, this.effectId, GameScreen.frameCounter % 5, 0);
        }

        super.draw(gfx, x, y);
    }

    /**
     * Unlocked enemy or player actors already overlapping the block (and not in state 6) get velX
     * widened just enough to end 5 pixels past the matching edge; those only about to overlap are
     * stopped. Locked-facing actors about to overlap bounce back with velX reversed and accY set
     * to Enemy.jumpSpeed.
     */
    private final void bounceOffEnemies() {
        for (int i = 0; i < Scene.actors.length; ++i) {
            if (Scene.actors[i] != null) {
                if (!Scene.actors[i].lockedFacing && (Scene.actors[i].isEnemyType() || Scene.actors[i].isPlayerType())) {
                    Role fighter = (Role) Scene.actors[i];
                    if (this.collidesWith(fighter, 0) && fighter.state != 6) {
                        if (fighter.velX > 0) {
                            // Example: block at 100 px with hitRight 8, actor at 104 px with
                            // hitLeft -6 moving right gives (8+6+5)<<10 - 4096 = 15360, so velX
                            // becomes at least 15 pixels.
                            fighter.velX = Math.max(fighter.velX, (this.hitRight - fighter.hitLeft + 5 << 10) - fighter.posX +
                                    this.posX);
                        } else if (fighter.velX < 0) {
                            fighter.velX = Math.min(fighter.velX, (this.hitLeft - fighter.hitRight - 5 << 10) - fighter.posX +
                                    this.posX);
                        }
                    } else if (this.overlapsBox((Sprite) fighter)) {
                        fighter.velX = 0;
                        fighter.velY = 0;
                    }
                } else if (Scene.actors[i].lockedFacing &&
                        (Scene.actors[i].isPlayerType() || Scene.actors[i].isEnemyType()) &&
                        this.overlapsBox(Scene.actors[i])) {
                    Scene.actors[i].velX = -Scene.actors[i].velX;
                    Scene.actors[i].accY = Enemy.jumpSpeed;
                }
            }
        }

    }

    /**
     * Builds the sprite's hit box in pixels one velocity step ahead and tests it against this
     * block's body box; a sprite with zero velocity on both axes never counts.
     */
    private final boolean overlapsBox(Sprite sprite) {
        int hl = sprite.hitLeft;
        int hr = sprite.hitRight;
        int ht = sprite.hitTop;
        int hb = sprite.hitBottom;

        if (sprite.velX == 0 && sprite.velY == 0) {
            return false;
        }

        final int left = hl + (sprite.posX + sprite.velX >> 10);
        final int right = hr + (sprite.posX + sprite.velX >> 10);
        final int top = ht + (sprite.posY + sprite.velY >> 10);
        final int bottom = hb + (sprite.posY + sprite.velY >> 10);

        return this.overlapsBodyBox(left, top, right, bottom);
    }
}
