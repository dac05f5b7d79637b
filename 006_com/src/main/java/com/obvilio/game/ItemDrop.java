/*
 * A pickup identified by magicId (0–18), which indexes the parallel names and descriptions tables
 * and selects its sprite frame, icon and pickup result. spawnFromSpawner resets it and, for spell
 * ids 6–15, launches it in an arc that step later bends into a homing flight toward the hero. Once
 * respawnHero sees the hero touch it, collected becomes 1 and render starts advancing renderX as a
 * post-pickup timer. respawnHero reads that timer to hand spells to the hero at tick 25 and to
 * remove the drop at 36 (44 for id 12), so render must run for the timer to move.
 */
package com.obvilio.game;

import com.obvilio.engine.SpriteAsset;
import com.obvilio.engine.SpriteSheet;
import javax.microedition.lcdui.Graphics;

public final class ItemDrop
        extends GameObject {
    public int magicId;
    private int collected;
    private int age;
    /**
     * Indexed by magicId 0–18; descriptions below has the same order and length.
     */
    private static final String[] names = new String[]{"\u8840\u74f6", "\u9b54\u74f6", "\u529b\u91cf\u4e66", "\u654f\u6377\u4e66", "\u667a\u529b\u4e66", "\u7cbe\u795e\u4e66", "\u51b0\u9525", "\u706b\u7403", "\u6b7b\u4ea1\u7f20\u7ed5", "\u66b4\u98ce\u96ea", "\u9668\u77f3\u96e8", "\u95ea\u7535\u94fe", "\u751f\u547d\u62bd\u53d6", "\u51b2\u51fb\u6ce2", "\u7a7a\u6c14\u5f39", "\u706b\u7130\u67f1", "\u51e0\u4e2a\u91d1\u5e01", "\u4e00\u5806\u91d1\u5e01", "\u4e00\u888b\u91d1\u5e01"};
    private static final String[] descriptions = new String[]{"\u886525%\u8840", "\u886533%\u9b54", "\u529b\u91cf + 1", "\u654f\u6377 + 1", "\u667a\u529b + 1", "\u7cbe\u795e + 1", "\u9886\u609f\u51b0\u9525\u9b54\u6cd5", "\u9886\u609f\u706b\u7403\u9b54\u6cd5", "\u9886\u609f\u6b7b\u4ea1\u7f20\u7ed5\u9b54\u6cd5", "\u9886\u609f\u66b4\u98ce\u96ea\u9b54\u6cd5", "\u9886\u609f\u9668\u77f3\u96e8\u9b54\u6cd5", "\u9886\u609f\u8fde\u9501\u95ea\u7535\u9b54\u6cd5", "\u9886\u609f\u751f\u547d\u62bd\u53d6\u9b54\u6cd5", "\u9886\u609f\u51b2\u51fb\u6ce2\u9b54\u6cd5", "\u9886\u609f\u7a7a\u6c14\u5f39\u9b54\u6cd5", "\u9886\u609f\u706b\u7130\u67f1\u9b54\u6cd5", "\u83b7\u5f97\u4e00\u4e2a\u91d1\u5e01", "\u83b7\u5f97\u4e00\u5806\u91d1\u5e01", "\u83b7\u5f97\u4e00\u888b\u91d1\u5e01"};
    private static final int[] prices = new int[]{100, 100, 2000, 2000, 2000, 2000, 5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000};

    public ItemDrop(int id, SpriteSheet images) {
        super(id, images);
        // Positions are fixed point with 10 fractional bits, so 1024 is one pixel.
        this.anchorY = this.posY;
    }

    @Override
    public void respawnHero() {
        if (this.isSpell()) {
            ++this.age;
            // renderX stays 0 until pickup and then rises once per render, so this fires once, 25
            // frames after the spell was collected, and also releases the camera that the pickup
            // locked.
            if (this.renderX == 25) {
                // renderY is what Monster initialises to maxHp, so the spell is granted only while
                // the hero's value is positive.
                if (GameObject.hero.renderY > 0) {
                    Fighter fighter = GameObject.hero;
                    int id = this.magicId;
                    int magic;
                    // maps the picked-up spell item to the hero's magic id
                    switch (id) {
                        case 6: magic = 1; break;
                        case 7: magic = 2; break;
                        case 8: magic = 3; break;
                        case 9: magic = 4; break;
                        case 10: magic = 5; break;
                        case 11: magic = 6; break;
                        case 12: magic = 7; break;
                        case 13: magic = 8; break;
                        case 14: magic = 27; break;
                        case 15: magic = 26; break;
                        default: {
                            System.out.println(new StringBuffer().append("getConsumerMagicId error id= ").append(id).toString());
                            magic = 0;
                            break;
                        }
                    }
                    fighter.multiplier = magic;
                    GameObject.hero.spawnFromSpawner(8, GameObject.hero.mirrorMask, GameObject.hero.facing);
                }
                Stage.cameraLocked = false;
            }
        }
        // Setting collected to 1 below makes this pickup branch run at most once per spawn.
        if (!GameObject.hero.canAct() ? false : (this.collected == 1 ? false : this.collidesWith(GameObject.hero, 0))) {
            GameObject.hero.pendingTarget = null;
            this.collected = 1;
            GameObject.hero.useMagic(this.magicId);
            // Id 0 fires effect 10, ids 1–5 and 16–18 fire effect 26, and spells pose the hero and
            // lock the camera until tick 25 above.
            switch (this.magicId) {
                case 0: {
                    this.fireTowardHero(10, 12, GameObject.hero.posX, GameObject.hero.posY);
                    break;
                }
                case 1: 
                case 2: 
                case 3: 
                case 4: 
                case 5: 
                case 16: 
                case 17: 
                case 18: {
                    this.fireTowardHero(26, 12, GameObject.hero.posX, GameObject.hero.posY);
                    break;
                }
                default: {
                    GameObject.hero.setFrame(7 | GameObject.hero.facing);
                    Stage.cameraLocked = true;
                    break;
                }
            }
        }
        int timer = this.renderX;
        int id = this.magicId;
        // Lifetime after pickup: the banner ends at 36, and id 12 lives 8 frames longer.
        if (timer > (id == 12 ? 44 : 36)) {
            this.remove();
            return;
        }
        // Subtraction binds tighter than the shift, so this is the pixel distance from the view's
        // left edge; only non-spells are culled beyond 480 px right or 240 px left, since spells
        // home back.
        if (this.posX - camera.getEngine().viewX >> 10 > 480 || this.posX - camera.getEngine().viewX >> 10 < -240) {
            if (!this.isSpell()) {
                this.remove();
            }
        }
    }

    @Override
    public void step() {
        this.advanceFrame();
        if (this.isSpell()) {
            // At age 9 the arc is replaced by a fresh one: a gap of 81920 gives velX 10240, velY
            // 10240 and fallTimer −2560, which brakes the drop.
            if (this.age == 9) {
                this.pendingVelX = (GameObject.hero.posX - this.posX) / 8;
                this.pendingVelY = Math.abs(this.pendingVelX);
                this.fallTimer = -this.pendingVelY / 4;
            } else if (this.age > 13) {
                this.pendingVelX = GameObject.hero.posX - this.posX > 0 ? 10240 : -10240;
                this.pendingVelY = GameObject.hero.posY - this.posY > 0 ? 3072 : -3072;
            }
            this.posX = this.posX + this.pendingVelX;
            this.posY = this.posY + this.pendingVelY;
            // fallTimer acts as a constant acceleration added after each move.
            this.pendingVelY = this.pendingVelY + this.fallTimer;
        }
    }

    @Override
    public void render(Graphics g, int camX, int camY) {
        // renderX is incremented before use, so the first banner value is 1.
        if (this.collected == 1) {
            ++this.renderX;
            if (this.isSpell()) {
                GameObject.hero.drawEffect(g, this.renderX);
            }
            // The last argument ramps 1..5 in, then 30 down to 1 out; e.g. renderX 20 passes 16,
            // and nothing is drawn from 36 on.
            if (this.renderX < 6) {
                GameCanvas.drawBanner(g, descriptions[this.magicId], 64, 0x271F27, 16763648, false, this.renderX);
            } else if (this.renderX < 36) {
                GameCanvas.drawBanner(g, descriptions[this.magicId], 64, 0x271F27, 16763648, false, 36 - this.renderX);
            }
        } else {
            super.render(g, camX, camY);
        }
    }

    public void spawnFromSpawner(int id, int posX, int facing) {
        this.magicId = id;
        // All three counters must be cleared because the object is reused for each spawn.
        this.renderX = 0;
        this.age = 0;
        this.collected = 0;
        int frame;
        switch (this.magicId) {
            case 0: frame = 3; break;
            case 1: frame = 2; break;
            case 2:
            case 3:
            case 4:
            case 5: frame = 0; break;
            case 16: frame = 4; break;
            case 17: frame = 5; break;
            case 18: frame = 6; break;
            default: frame = 1; break;
        }
        this.placeAt(frame, posX, facing);
        // Launch arc: a gap of 40960 gives velX 10240, velY −20480 and fallTimer 5120, so it rises
        // for 4 steps and then falls.
        if (this.isSpell()) {
            this.pendingVelX = (GameObject.hero.posX - this.posX) / 4;
            this.pendingVelY = -2 * Math.abs(this.pendingVelX);
            this.fallTimer = -this.pendingVelY / 4;
        }
    }

    public String getName() {
        return names[this.magicId];
    }

    public String getDescription() {
        // Returns null instead of text while the canvas has descriptions hidden.
        if (GameCanvas.isDescriptionHidden()) {
            return null;
        }
        return descriptions[this.magicId];
    }

    public void drawIcon(Graphics g, int posX, int posY) {
        SpriteAsset icons = Stage.images[3];
        int frame;
        // Ids 14–18 fall through to frame 0.
        switch (this.magicId) {
            case 0: frame = 6; break;
            case 1: frame = 7; break;
            case 2:
            case 3:
            case 4:
            case 5: frame = 4; break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13: frame = 5; break;
            default: frame = 0; break;
        }
        icons.paintAt(g, posX, posY, frame, 0);
    }

    public int getPrice() {
        return prices[this.magicId];
    }

    /**
     * True exactly for ids 6 through 15.
     */
    private boolean isSpell() {
		return this.magicId == 6 || this.magicId == 7 || this.magicId == 8 || this.magicId == 9 || this.magicId == 10 || this.magicId == 11
				|| this.magicId == 12 || this.magicId == 13 || this.magicId == 14 || this.magicId == 15;
    }
}
