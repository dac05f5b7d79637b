/*
 * Models one equipment item that lies in the world and can be picked up. generate either rolls a
 * grade and rarity from level-tiered weight tables or takes a preset id, and applyItem turns the
 * id into stats from the static tables. approachTarget launches the item beside a target sprite,
 * and step moves it each frame until spawnTimer runs out. spawnBoss then runs the per-frame pickup
 * logic against the shared Sprite.player, setting player.pendingSet and the static pendingBonus
 * while the two touch. save and load persist only the equipped flag and item id, and load rebuilds
 * the rest through applyItem.
 */
package com.obvilio.sprite;

import com.obvilio.engine.AnimationSprite;
import com.obvilio.ui.MessagePanel;
import com.obvilio.ui.ResourceReader;

import javax.microedition.lcdui.Graphics;

public final class EquipItem extends Sprite {
    public boolean equipped;
    /**
     * Ids 0..94 index itemTable and encode category*15 + rarity*5 + (grade-1); ids above 94 select
     * bonusTable row id-95.
     */
    private int itemId;
    public int category;
    private int iconIndex;
    public int rarity;
    public int attack;
    public int defense;
    private int price;
    private int speed;
    /**
     * Frames left before spawnBoss moves to the next animation: 200 after generate, 20 after
     * approachTarget, minus one per spawnBoss call.
     */
    private int timer;
    /**
     * Indexed by dropType-1 to pick the part icon for category 4 in drawInfoPanel.
     */
    private static byte[] levelIcons = new byte[]{4, 5, 4, 5, 4};
    /**
     * Each row is {iconIndex, attack, defense, price}; 75 rows, one per id that generate can
     * produce (max 4*15 + 2*5 + 4 = 74).
     */
    private static int[][] itemTable = new int[][]{{0, 0, 1, 100}, {0, 0, 2, 400}, {2, 0, 3, 900}, {2, 0, 5, 1600}, {4, 0, 8, 2500}, {0, 0, 2, 200}, {0, 0, 4, 600}, {2, 0, 6, 1200}, {2, 0, 10, 2000}, {4, 0, 16, 3000}, {0, 0, 3, 300}, {0, 0, 6, 800}, {2, 0, 9, 1200}, {2, 0, 15, 2400}, {4, 0, 24, 3500}, {6, 1, 1, 100}, {6, 1, 2, 400}, {8, 1, 3, 900}, {8, 1, 4, 1600}, {10, 1, 5, 2500}, {6, 1, 2, 200}, {6, 1, 3, 600}, {8, 1, 4, 1200}, {8, 1, 5, 2000}, {10, 1, 6, 3000}, {6, 1, 3, 300}, {6, 1, 4, 800}, {8, 1, 5, 1200}, {8, 1, 6, 2400}, {10, 1, 7, 3500}, {12, 1, 2, 100}, {12, 1, 3, 400}, {14, 1, 4, 900}, {14, 1, 5, 1600}, {16, 1, 6, 2500}, {12, 1, 3, 200}, {12, 1, 5, 600}, {14, 1, 7, 1200}, {14, 1, 9, 2000}, {16, 1, 11, 3000}, {12, 1, 4, 300}, {12, 1, 7, 800}, {14, 1, 10, 1200}, {14, 1, 13, 2400}, {16, 1, 16, 3500}, {18, 1, 1, 100}, {18, 1, 2, 400}, {20, 1, 3, 900}, {20, 1, 4, 1600}, {22, 1, 5, 2500}, {18, 1, 2, 200}, {18, 1, 3, 600}, {20, 1, 4, 1200}, {20, 1, 5, 2000}, {22, 1, 6, 3000}, {18, 1, 3, 300}, {18, 1, 4, 800}, {20, 1, 5, 1200}, {20, 1, 6, 2400}, {22, 1, 7, 3500}, {24, 0, 1, 1000}, {24, 1, 1, 1000}, {26, 0, 2, 1000}, {26, 1, 2, 1000}, {28, 0, 3, 1000}, {24, 0, 2, 2500}, {24, 1, 2, 2500}, {26, 0, 3, 2500}, {26, 1, 3, 2500}, {28, 0, 4, 2500}, {24, 0, 4, 5000}, {24, 1, 4, 5000}, {26, 0, 7, 5000}, {26, 1, 7, 5000}, {28, 0, 10, 5000}};

    /**
     * One row per level tier (7), holding percentage weights for grades 1..5; every row sums to
     * 100, so a roll below 100 always lands on a grade.
     */
    private static int[][] levelWeights = new int[][]{{80, 15, 5, 0, 0}, {35, 45, 15, 3, 2}, {20, 50, 20, 5, 5}, {0, 25, 45, 20, 10}, {0, 15, 50, 20, 15}, {0, 5, 35, 40, 20}, {0, 0, 20, 50, 30}};

    /**
     * Same tiers as levelWeights, with weights for rarities 0..2; every row sums to 100.
     */
    private static int[][] rarityWeights = new int[][]{{70, 30, 0}, {60, 38, 2}, {50, 45, 5}, {40, 50, 10}, {30, 45, 25}, {15, 40, 45}, {0, 35, 65}};

    /**
     * Indexed by category*5 + dropType-1, so rarity does not change the name.
     */
    private static String[] names = new String[]{"\u957f\u5251", "\u89d2\u6597\u58eb\u4e4b\u63e1", "\u55dc\u8840\u8005", "\u5de8\u9f99\u4e4b\u722a", "\u9ea6\u8fea\u6587\u7b26\u6587\u5251", "\u6b65\u5175\u5934\u76d4", "\u5927\u6cd5\u5e08\u4e4b\u5e3d", "\u529b\u91cf\u5934\u76d4", "\u9ea6\u8fea\u6587\u7b26\u6587\u5934\u76d4", "\u51b0\u96ea\u5934\u76d4", "\u58eb\u5175\u6218\u7532", "\u89d2\u6597\u58eb\u7684\u94e0\u7532", "\u5927\u6cd5\u5e08\u957f\u888d", "\u9ea6\u8fea\u6587\u7b26\u6587\u957f\u888d", "\u6cb8\u817e\u7684\u751f\u547d\u957f\u888d", "\u6b65\u5175\u957f\u9774", "\u89d2\u6597\u58eb\u4e4b\u9774", "\u5927\u6cd5\u5e08\u957f\u9774", "\u9ed1\u9f99\u9774", "\u9ea6\u8fea\u6587\u7b26\u6587\u9774", "\u653b\u51fb\u4e4b\u6212", "\u9632\u5fa1\u4e4b\u6212", "\u9ed1\u6697\u4e4b\u6212", "\u6c38\u6052\u4e4b\u6212", "\u5149\u8292\u4e4b\u6307"};

    private static String[] descriptions = new String[]{"\u666e\u901a\u7684\u653b\u51fb\u6b66\u5668\u3002", "\u89d2\u6597\u58eb\u4e60\u60ef\u4f7f\u7528\u7684\u6b66\u5668\u3002", "\u66fe\u6740\u6b7b\u4e86\u4e0a\u767e\u4eba\u7684\u5229\u5668\u3002", "\u7528\u5de8\u9f99\u7684\u94c1\u722a\u6253\u9020\uff0c\u653b\u51fb\u529b\u6781\u5f3a\u3002", "\u88ab\u6ce8\u5165\u4e86\u9b54\u6cd5\u7684\u6b66\u5668\u3002", "\u666e\u901a\u7684\u5934\u76d4\u3002", "\u6cd5\u5e08\u7528\u7684\u9632\u5fa1\u5e3d\uff0c\u9632\u5fa1\u8f83\u4f4e\u3002", "\u7cbe\u94a2\u6253\u9020\u7684\u5934\u76d4\uff0c\u6709\u5f88\u5f3a\u7684\u9632\u5fa1\u529b\u3002", "\u88ab\u6ce8\u5165\u4e86\u9b54\u6cd5\u7684\u5934\u76d4\u3002", "\u51b0\u96ea\u4e2d\u5f62\u6210\u7684\u7a00\u6709\u5934\u76d4\u3002", "\u666e\u901a\u6218\u58eb\u7684\u9632\u5fa1\u7532\u3002", "\u89d2\u6597\u58eb\u4f7f\u7528\u7684\u94e0\u7532\uff0c\u80fd\u62b5\u5fa1\u4e00\u822c\u4f24\u5bb3\u3002", "\u6cd5\u5e08\u7684\u957f\u888d\uff0c\u6709\u9b54\u6cd5\u80fd\u62b5\u5fa1\u8f83\u5f3a\u7684\u4f24\u5bb3\u3002", "\u88ab\u6ce8\u5165\u4e86\u9b54\u6cd5\u7684\u94e0\u7532\u3002", "\u4f20\u8bf4\u4e2d\u7684\u7ea2\u9f99\u4e4b\u76ae\u6253\u9020\uff0c\u9632\u5fa1\u529b\u8d85\u5f3a\u3002", "\u666e\u901a\u6218\u58eb\u7684\u957f\u9774\u3002", "\u7528\u9ed1\u94c1\u9632\u5fa1\u811a\u8155\u7684\u6218\u9774\u3002", "\u76ae\u5236\u957f\u9774\uff0c\u9632\u5fa1\u529b\u5f88\u5f3a\u3002", "\u7a00\u6709\u7684\u9ed1\u9f99\u76ae\u5236\u6210\u7684\u6218\u9774\u3002", "\u88ab\u6ce8\u5165\u4e86\u9b54\u6cd5\u7684\u6218\u9774\u3002", "\u4f69\u5e26\u540e\u80fd\u6709\u6548\u63d0\u5347\u653b\u51fb\u529b\u3002", "\u4f69\u5e26\u540e\u80fd\u6709\u6548\u63d0\u5347\u9632\u5fa1\u529b\u3002", "\u4f7f\u4f69\u5e26\u8005\u80fd\u6709\u6548\u63d0\u5347\u653b\u51fb\u529b\u3002", "\u4f7f\u4f69\u5e26\u8005\u80fd\u6709\u6548\u63d0\u5347\u9632\u5fa1\u529b\u3002", "\u4f7f\u4f69\u5e26\u8005\u80fd\u6709\u6548\u63d0\u5347\u8d85\u5f3a\u653b\u51fb\u529b\u3002"};

    /**
     * Indexed by itemId-95 for the five bonus items.
     */
    private static String[] partNames = new String[]{"\u5251", "\u76d4", "\u7532", "\u9774", "\u6212"};

    /**
     * Static, so one value is shared by all items: set in spawnBoss from getDefenseDiff when the
     * player first touches an item, and shown by drawInfoPanel.
     */
    private static int pendingBonus;

    /**
     * Indexed by iconIndex/2; table iconIndex values are even 0..28, giving indices 0..14.
     */
    private static byte[] frameIcons = new byte[]{0, 1, 2, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};

    /**
     * Rows {iconIndex, attack, defense, price} for ids 95..99.
     */
    private static byte[][] bonusTable = new byte[][]{{4, 0, 1, 0}, {10, 1, 1, 0}, {16, 1, 1, 0}, {22, 1, 1, 0}, {28, 0, 1, 0}};


    public EquipItem(int id, AnimationSprite animation) {
        super(id, animation);
    }

    /**
     * Copies the item identity and stats but not price or timers, then has the player recompute
     * totals so the copy takes effect at once.
     */
    public final void copyFrom(EquipItem o) {
        this.category = o.category;
        this.iconIndex = o.iconIndex;
        this.rarity = o.rarity;
        this.dropType = o.dropType;
        this.attack = o.attack;
        this.defense = o.defense;
        this.itemId = o.itemId;
        this.equipped = o.equipped;
        Sprite.player.refreshStats(false);
    }

    /**
     * Starts 24 px above the target (24576 >> 10) and aims 15 px below it, 30 px left or 26 px
     * right. Speed 10240 is 10 px per frame. Example: started right of the target, deltaX = -30720
     * and deltaY = 39936. Since absY is larger, steps = 39936/10240 = 3, velY = 10240 and velX =
     * -1*(30720/3) = -10240. Over three step calls the item moves 30 px left and ends 6 px below
     * the target.
     */
    public final void approachTarget(Sprite target) {
        this.setAnimation(this.iconIndex);
        int startX = this.posX;
        this.posX = target.posX;
        this.posY = target.posY - 24576;
        this.speed = 10240;
        // 落点位于目标的一侧 (坐标为 10 位定点数)
        int deltaX = (startX - target.posX >= 0 ? -30720 : 26624) + target.posX - this.posX;
        int deltaY = target.posY + 15360 - this.posY;
        this.nextVelY = deltaY;
        this.nextVelX = deltaX;
        int steps = 0;
        int absX = this.nextVelX;
        int absY = this.nextVelY;
        if (absX < 0) {
            absX = -absX;
        }

        if (absY < 0) {
            absY = -absY;
        }

        if (absX == 0) {
            absX = 1;
        }

        if (absY == 0) {
            absY = 1;
        }

        if (this.speed == 0) {
            System.out.println("Speed error");
            this.speed = 10240;
        }

        if (absX > absY) {
            steps = absX / this.speed;
            if (steps == 0) {
                steps = 1;
            }

            // nextVelX/absX is the sign (±1), or 0 when the delta was 0 because absX was forced to
            // 1.
            this.nextVelX = this.speed * (this.nextVelX / absX);
            this.nextVelY = this.nextVelY / absY * (absY / steps);
        } else {
            steps = absY / this.speed;
            if (steps == 0) {
                steps = 1;
            }

            this.nextVelY = this.speed * (this.nextVelY / absY);
            this.nextVelX = this.nextVelX / absX * (absX / steps);
        }

        // step keeps the velocity for this many frames.
        this.spawnTimer = steps;
        this.timer = 20;
    }

    /**
     * Returns the cumulative threshold for the first count weights of a row, e.g. levelWeights
     * tier 2 with count 2 gives 20+50 = 70.
     */
    private int sumRow(int[][] table, int row, int count) {
        int sum = 0;

        for(int column = 0; column < count; ++column) {
            sum += table[row][column];
        }

        return sum;
    }

    public final String getDescription() {
        // Bonus items have dropType 0, so the table formula would index one slot too low; they
        // share one fixed text instead.
        return this.itemId > 94 ? "\u53e4\u5c14\u4e39\u7684\u5934\u9aa8\u788e\u7247\uff0c\u5171\u5206\u4e3a\u4e94\u4ef6\uff0c\u96c6\u9f50\u540e\u62e5\u6709\u5de8\u5927\u7684\u795e\u79d8\u529b\u91cf\u3002" : descriptions[this.category * 5 + this.dropType - 1];
    }

    public final String getName() {
        return this.itemId > 94 ? new StringBuffer().append("\u53e4\u5c14\u4e39\u5934\u9aa8\u788e\u7247\u4e4b").append(partNames[this.itemId - 95]).toString() : names[this.category * 5 + this.dropType - 1];
    }

    /**
     * Writes nothing when not equipped, so the caller's buffer must already hold a value other
     * than 1 at offset for load to treat the slot as empty. Ids up to 99 fit in a signed byte.
     */
    public final void save(byte[] data, int offset) {
        if (this.equipped) {
            data[offset] = 1;
            data[offset + 1] = (byte)this.itemId;
        }
    }

    public final void load(byte[] data, int offset) {
        int flag = 0;
        // Any flag other than 1 means an empty slot; otherwise the stats are rebuilt from the id
        // alone.
        if ((flag = ResourceReader.unpackInt(data, offset, 1)) == 1) {
            this.equipped = true;
            this.itemId = ResourceReader.unpackInt(data, offset + 1, 1);
            this.applyItem(this.itemId);
        } else {
            this.equipped = false;
        }
    }

    public final void paint(Graphics graphics, int x, int y){
        super.paint(graphics, x, y);
    }

    /**
     * Rarity 0 and any unlisted value use black. When checkSlot13 is true the current colour is
     * left as it is.
     */
    private void setRarityColor(Graphics graphics) {
        if (MainCanvas.checkSlot13()) {
            return;
        }

        switch(this.rarity) {
            default:
                graphics.setColor(0);
                break;
            case 1:
                graphics.setColor(4390850);
                break;
            case 2:
                graphics.setColor(16729377);
                break;
            case 3:
                graphics.setColor(11010303);
        }

    }

    /**
     * Draws a 12x12 rarity backdrop, the item icon, a rarity marker, and the grade number above
     * it.
     */
    public final void drawIcon(Graphics graphics, int x, int y) {
        this.setRarityColor(graphics);
        graphics.fillRect(x, y, 12, 12);
        Stage.images[3].drawFrame(graphics, x, y, frameIcons[this.iconIndex / 2], 0, 0);
        Stage.images[0].drawFrame(graphics, x - 2, y - 7, (int)this.getFrame(), 0, 0);
        MessagePanel.drawNumber(graphics, Stage.images[0], x + 7, y - 7 - 2, this.dropType, false, true);
    }

    public final void drawInfoPanel(Graphics graphics, int viewX, int viewY) {
        // Positions are 10-bit fixed point, so >> 10 gives pixels before subtracting the view
        // origin.
        int x = (this.posX >> 10) - viewX;
        int y = (this.posY >> 10) - viewY;
        y -= 16;
        graphics.setColor(0);
        graphics.fillRect(x - 36, y - 80, 53, 55);
        graphics.setColor(3421223);
        graphics.drawRoundRect(x - 37, y - 81, 54, 57, 3, 3);
        graphics.drawLine(x - 35, y - 54, x + 16, y - 54);
        graphics.setColor(11447982);
        graphics.drawRoundRect(x - 36, y - 81, 53, 56, 2, 2);
        Stage.images[0].drawFrame(graphics, x - 30 + 1, y - 76 + 1, 4, 0, 0);
        Stage.images[0].drawFrame(graphics, x - 30 + 1, y - 49 + 1, 4, 0, 0);
        this.setRarityColor(graphics);
        graphics.fillRect(x - 27, y - 73, 12, 12);
        Stage.images[3].drawFrame(graphics, x - 27, y - 73, frameIcons[this.iconIndex / 2], 0, 0);
        Stage.images[0].drawFrame(graphics, x - 5, y - 70, (int)this.getFrame(), 0, 0);
        MessagePanel.drawNumber(graphics, Stage.images[0], x + 5, y - 71, this.dropType, false, true);
        byte partIcon;
        switch(this.category) {
            case 0:
                partIcon = 4;
                break;
            case 1:
            case 2:
            case 3:
                partIcon = 5;
                break;
            case 4:
                if (this.dropType > 0) {
                    partIcon = levelIcons[this.dropType - 1];
                    break;
                }
                // 等级为 0 时使用默认图标
            default:
                partIcon = 4;
                break;
        }
        Stage.images[1].drawFrame(graphics, x - 27, y - 46, partIcon, 0, 0);
        // The sign of pendingBonus selects frame 40 (zero or gain) or 37 (loss), and the magnitude
        // is drawn beside it.
        if (pendingBonus >= 0) {
            Stage.images[0].drawFrame(graphics, x - 8, y - 45, 40, 0, 0);
        } else {
            Stage.images[0].drawFrame(graphics, x - 8, y - 45, 37, 0, 0);
        }

        MessagePanel.drawNumber(graphics, Stage.images[0], x, y - 44, Math.abs(pendingBonus), false, true);
        AnimationSprite.getCached(13).atlas.draw(graphics, x + 1, y - 25, 23);
    }


    /**
     * Per-frame pickup logic. An odd flags value means the closing animation: when it ends, the
     * item holds its last frame and calls register. Otherwise, once landed (spawnTimer <= 0), the
     * first item the player touches while nothing is pending becomes player.pendingSet. An item
     * outside a box 117 px wider and 138 px taller on each side of the player's hitbox advances
     * its animation.
     */
    public final void spawnBoss() {
        if (MainCanvas.checkSlot13()) {
            return;
        }

        --this.timer;
        if (this.flags % 2 != 0) {
            if (this.isAnimEnded()) {
                this.frameTick = this.frameCount - 1;
                this.register();
            }

            return;
        } else if (Sprite.player.pendingSet == null) {
            if (this.collidesWith(Sprite.player, 0) && this.spawnTimer <= 0) {
                Sprite.player.pendingSet = this;
                pendingBonus = this.getDefenseDiff();
            } else if (!this.overlaps((Sprite.player.posX >> 10) + Sprite.player.hitLeft - 117, (Sprite.player.posY >> 10) + Sprite.player.hitTop - 138, (Sprite.player.posX >> 10) + Sprite.player.hitRight + 117, (Sprite.player.posY >> 10) + Sprite.player.hitBottom + 138)) {
                // 离开玩家周围区域时切换到下一段动画
                this.advance();
            }
        } else if (!this.collidesWith(Sprite.player, 0) && Sprite.player.pendingSet == this) {
            // Releases the claim only if this item holds it and contact has ended.
            Sprite.player.pendingSet = null;
        }

        // On expiry after landing, the item gives up any claim before advancing, so the player
        // never keeps a reference to an item that is leaving.
        if (this.timer <= 0 && this.spawnTimer <= 0) {
            if (Sprite.player.pendingSet == this) {
                Sprite.player.pendingSet = null;
            }

            this.advance();
        }

    }

    /**
     * The decrement comes before the move, so spawnTimer 3 gives exactly three moves. On the next
     * call it is 0, the velocities are zeroed and the item rests, with homeY following posY.
     */
    public final void step() {
        this.advanceFrame();
        if (this.spawnTimer > 0) {
            --this.spawnTimer;
        } else {
            this.stepY = this.nextVelY = this.nextVelX = 0;
        }

        this.velX = this.nextVelX;
        this.velY = this.nextVelY;
        this.posX += this.velX;
        this.posY += this.velY;
        this.homeY = this.posY;
    }

    private void advance() {
        this.setAnimation(this.flags + 1);
    }

    /**
     * Rarities 2 and 3 share frame 52; rarity 0 and any unlisted value use 51.
     */
    private byte getFrame() {
        if (MainCanvas.checkSlot13()) {
            return 0;
        } else {
            byte frame = 51;
            switch(this.rarity) {
                case 0:
                    frame = 51;
                    break;
                case 1:
                    frame = 53;
                    break;
                case 2:
                case 3:
                    frame = 52;
            }

            return frame;
        }
    }

    public final void generate(int x, int y, int presetId, int level) {
        // A presetId of 0 means random, so id 0 can only come from a roll, never from a preset.
        if (presetId == 0) {
            int gradeRoll = MessagePanel.randomPositive(100);
            int rarityRoll = MessagePanel.randomPositive(100);
            // 按等级划分概率档位
            int tier;
            // Example: level 12 gives tier 2. A gradeRoll of 65 passes 20 but not 70, so the grade
            // is 2. A rarityRoll of 97 passes 50 and 95, so the rarity is 2.
            if (level <= 5) {
                tier = 0;
            } else if (level <= 10) {
                tier = 1;
            } else if (level <= 15) {
                tier = 2;
            } else if (level <= 20) {
                tier = 3;
            } else if (level <= 25) {
                tier = 4;
            } else if (level <= 30) {
                tier = 5;
            } else {
                tier = 6;
            }

            if (gradeRoll < this.sumRow(levelWeights, tier, 1)) {
                this.dropType = 1;
            } else if (gradeRoll < this.sumRow(levelWeights, tier, 2)) {
                this.dropType = 2;
            } else if (gradeRoll < this.sumRow(levelWeights, tier, 3)) {
                this.dropType = 3;
            } else if (gradeRoll < this.sumRow(levelWeights, tier, 4)) {
                this.dropType = 4;
            } else {
                this.dropType = 5;
            }

            if (rarityRoll < this.sumRow(rarityWeights, tier, 1)) {
                this.rarity = 0;
            } else if (rarityRoll < this.sumRow(rarityWeights, tier, 2)) {
                this.rarity = 1;
            } else {
                this.rarity = 2;
            }

            // Rarity 3 is never rolled here; only bonus ids set it.
            this.category = MessagePanel.randomPositive(5);
            // Example: category 3, rarity 2, grade 2 gives 45 + 10 + 1 = 56.
            this.itemId = this.category * 15 + this.rarity * 5 + (this.dropType - 1);
            if (this.dropType == 0) {
                System.out.println(new StringBuffer().append("Equip grade error:").append(this.dropType).toString());
            }

            this.applyItem(this.itemId);
        } else {
            this.applyItem(presetId);
        }

        // Uses iconIndex as the animation, so applyItem must run first.
        this.placeAt(this.iconIndex, x, y);
        this.timer = 200;
    }

    /**
     * Returns without changing anything when checkSlot0 is true. Example: id 56 gives category
     * 56/15 = 3, rarity (56%15)/5 = 2, dropType 1%5+1 = 2, and itemTable[56] = {18, 1, 4, 800}.
     */
    private void applyItem(int id) {
        if (MainCanvas.checkSlot0()) {
            return;
        }

        this.itemId = id;
        int[] stats;
        if (id > 94) {
            // Bonus items use id-95 as category, rarity 3 and grade 0, which getName,
            // getDescription and drawInfoPanel treat specially.
            this.category = id - 95;
            this.rarity = 3;
            this.dropType = 0;
            this.iconIndex = bonusTable[id - 95][0];
            this.attack = bonusTable[id - 95][1];
            this.defense = bonusTable[id - 95][2];
            this.price = bonusTable[id - 95][3];
        } else {
            stats = itemTable[id];
            this.category = id / 15;
            this.rarity = id % 15 / 5;
            this.dropType = id % 15 % 5 + 1;
            this.iconIndex = stats[0];
            this.attack = stats[1];
            this.defense = stats[2];
            this.price = stats[3];
        }

    }

    public final int getPrice() {
        return this.price;
    }

    /**
     * Compares against the item equipped in the same category slot. Example: defense 4 against an
     * equipped 2 gives +2; with an empty slot the full 4 counts.
     */
    public final int getDefenseDiff() {
        return Sprite.player.sets[this.category].equipped ? this.defense - Sprite.player.sets[this.category].defense : this.defense;
    }
}
