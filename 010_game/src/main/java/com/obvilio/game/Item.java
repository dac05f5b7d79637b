/*
 * Game items, indexed by type across the name, price, description and icon tables. A new item
 * rolls its attributes in init. Hero keeps a fixed set of Item objects and moves items between
 * them with copyFrom, which makes the hero recompute its stats after every copy. Items are saved
 * as 6-byte records and drawn as frames of the first scene sprite sheet.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import com.obvilio.util.Ui;

/**
 * An item: weapons (types 0-3), stones and techniques (4-10), shells (11-17) and the attribute
 * books (18-20). Its record is 6 bytes: a present flag, the type and four attribute bytes.
 */
public final class Item {

    /**
     * The names, prices and descriptions tables each have 21 entries, one per type 0 to 20.
     */
    public static final String[] names = {"忍者棍", "旋风棍", "雷霆棍", "混铁神棍", "火石", "冰石", "青绿石",
            "红耀石", "静休忍术", "精修忍术", "忍者攻击术", "真红龟甲", "白银龟甲", "龙纹龟甲", "恒金龟甲", "普通龟甲",
            "铁壳龟甲", "合金龟甲", "忍者龟甲术", "忍者静休书", "忍者潜能书"};
    public static final int[] prices = {100, 500, 1500, 9000, 9000, 9000, 5000, 5000, 6000, 6000, 6000, 9000,
            5000, 8000, 9000, 400, 2000, 4000, 3000, 3000, 3000};
    private static final String[] descriptions = {"普通木棍。", "忍者训练用棍。", "忍者实战用棍。", "金属长棍，威力无比。",
            "燃烧的火石，武器附加火焰伤害。", "被寒气笼罩的冰石，武器附加冰冻伤害。", "蕴藏生命能量之石，大幅提升体力。",
            "含有毁灭力量的石头，能恢复必杀值。", "忍者心法，有自动治愈的效果。", "增加体力的忍术书。", "古老忍术书。",
            "用药物浸泡得通红的龟甲。", "银制龟甲，显著提升防御力。", "雕刻有龙图案的龟甲，防御效果较强。",
            "用恒金打造的龟甲，大幅提升防御力。", "普通穿戴的龟甲，小幅提升防御力。", "铁制的龟甲，提升防御力。",
            "多种合金打造的龟甲，较大提高防御力。", "永久增加忍耐5点。", "永久增加体力5点。", "永久增加力量5点。"};
    /** Per type: the first attribute's base and random range; weapons also roll a second. */
    private static final int[] base = {1, 6, 12, 25, 30, 3, 5, 1, 1, 5, 5, 60, 28, 10, 36, 1, 8, 12};
    private static final int[] range = {5, 4, 4, 14, 0, 0, 16, 0, 0, 25, 11, 0, 6, 16, 11, 5, 3, 9};
    private static final int[] secondBase = {0, 7, 13, 18};
    private static final int[] secondRange = {6, 9, 8, 7};
    /**
     * The frame of Scene.sprites[0] shown for each of the 21 types.
     */
    private static final int[] icons = {0, 2, 8, 6, 5, 4, 4, 5, 7, 1, 7, 9, 9, 3, 9, 3, 3, 3, 1, 7, 7};

    public int type;
    public boolean present;
    public byte[] attributes = new byte[4];

    private static int roll(int n) {
        // Shifting right by one makes the value non-negative, so the result is 0 to n-1; n 0 gives
        // 0 and avoids dividing by zero.
        return n == 0 ? 0 : (Ui.random.nextInt() >>> 1) % n;
    }

    /** Rolls the attributes of the type; the books (18-20) keep theirs. */
    public void init() {
        if (type >= base.length) {
            return;
        }
        // Type 1 gets 6 to 9, then a second value of 7 to 15, and attributes[3] is 5.
        attributes[0] = (byte) (base[type] + roll(range[type]));
        if (type <= 3) {
            attributes[1] = 0;
            attributes[2] = (byte) (secondBase[type] + roll(secondRange[type]));
            attributes[3] = (byte) (5 * type);
        }
    }

    public void copyFrom(Item item) {
        type = item.type;
        present = item.present;
        System.arraycopy(item.attributes, 0, attributes, 0, 4);
        // Needs Actor.hero to be set.
        Actor.hero.updateStats(false);
    }

    /** The short effect, or the description for types without one. */
    public String getName() {
        switch (type) {
            case 0: case 1: case 2: case 3:
                return "攻＋" + attributes[0];
            case 6: case 11:
                return "生命＋" + attributes[0];
            case 7:
                return "必杀＋" + attributes[0];
            case 10:
                return "攻＋" + attributes[0] + "%";
            case 12: case 13: case 14: case 15: case 16: case 17:
                return "防＋" + attributes[0];
            case 4: case 5: case 8: case 9:
                return names[type];
            default:
                return descriptions[type];
        }
    }

    /**
     * Weapons also show attribute 2, their mana bonus.
     */
    public String getDescription() {
        switch (type) {
            case 0: case 1: case 2: case 3:
                return descriptions[type] + "攻击＋" + attributes[0] + " 必杀＋" + attributes[2];
            case 6: case 11:
                return descriptions[type] + "生命＋" + attributes[0];
            case 7:
                return descriptions[type] + "必杀＋" + attributes[0];
            case 10:
                return descriptions[type] + "攻击＋" + attributes[0] + "%";
            case 12: case 13: case 14: case 15: case 16: case 17:
                return descriptions[type] + "防御＋" + attributes[0];
            default:
                return descriptions[type];
        }
    }

    /**
     * An absent item writes nothing, so its 6 bytes keep whatever the array held.
     */
    public void writeTo(byte[] data, int at) {
        if (present) {
            data[at] = 1;
            data[at + 1] = (byte) type;
            System.arraycopy(attributes, 0, data, at + 2, 4);
        }
    }

    /**
     * An absent record leaves type and attributes as they were.
     */
    public void readFrom(byte[] data, int at) {
        present = data[at] == 1;
        if (present) {
            type = data[at + 1];
            System.arraycopy(data, at + 2, attributes, 0, 4);
        }
    }

    /** The icon, or a dark empty slot. */
    public void draw(Graphics g, int x, int y, int size) {
        // size is not used, and the clip is left at the full 240 by 320 area.
        drawClipped(g, x, y, 0, 0, 240, 320);
    }

    /** The icon clipped to a rectangle, as the shop rows draw it. */
    public void drawClipped(Graphics g, int x, int y, int cx, int cy, int cw, int ch) {
        g.setClip(cx, cy, cw, ch);
        // An empty slot is a 20-pixel square with a darker 18-pixel inside; an icon is clipped to
        // its frame size.
        if (!present) {
            g.setColor(0x26312E);
            g.fillRect(x + 1, y + 1, 20, 20);
            g.setColor(0x070908);
            g.fillRect(x + 2, y + 2, 18, 18);
        } else {
            g.clipRect(x, y, Scene.sprites[0].frameWidth(icons[type]), Scene.sprites[0].frameHeight(icons[type]));
            Scene.sprites[0].draw(g, x, y, icons[type]);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** The icon; a selected slot also places the cursor. */
    public void drawSlot(Graphics g, int x, int y, int size, boolean selected) {
        if (selected) {
            // The cursor goes one pixel above and left of the slot.
            GameScreen.cursorX = x - 1;
            GameScreen.cursorY = y - 1;
        }
        draw(g, x, y, size);
    }

    public void drawInfo(Graphics g, int y) {
        // The tip combines the type's name and full description.
        Ui.drawTip(g, y, 16, names[type] + "，" + getDescription(), 1114129, 36864, 12145768);
    }
}
