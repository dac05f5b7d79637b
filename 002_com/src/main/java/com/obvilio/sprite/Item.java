/*
 * Models one inventory slot: typeId indexes the parallel 21-entry names, prices and descriptions
 * tables, stats holds the values rolled for that type, and present says whether the slot holds
 * anything. rollStats fills stats according to type, and getEffectText and getDescription build
 * short and long text from them. writeTo and readFrom move a 6-byte record (flag, type, four
 * stats). The draw methods paint a frame from Scene.uiSprites[0], or an empty box when the slot is
 * unused. copyFrom copies another item and then has the player recompute derived stats.
 */
package com.obvilio.sprite;

import javax.microedition.lcdui.Graphics;

import com.obvilio.util.Render;
import com.obvilio.util.ResourceReader;

public final class Item {
    public int typeId;
    public boolean present;
    // 属性数据：武器为[攻击, 0, 必杀, 攻击加成]，其他物品只使用第0项
    public byte[] stats = new byte[4];
    private int tier;

    /**
     * Indexed by weapon type 0–3 and stored into stats[3] by rollStats, e.g. type 2 gets 10.
     */
    private static int[] attackBonuses = new int[] {
        0,  5,  10,  15
    };

    /**
     * Indexed by typeId 0–20, in the same order as prices and descriptions.
     */
    public static final String[] names = new String[] {
        "忍者棍"       , "旋风棍"       , "雷霆棍"       , "混铁神棍"     , "火石"       ,
        "冰石"         , "青绿石"       , "红耀石"       , "静休忍术"     , "精修忍术"   ,
        "忍者攻击术"   , "真红龟甲"     , "白银龟甲"     , "龙纹龟甲"     , "恒金龟甲"   ,
        "普通龟甲"     , "铁壳龟甲"     , "合金龟甲"     ,  "忍者龟甲术"  ,   "忍者静休书",
        "忍者潜能书"
    };

    public static final int[] prices = {
        100            , 500            , 1500           , 9000           , 9000         ,
        9000           , 5000           , 5000           , 6000           , 6000         ,
        6000           , 9000           , 5000           , 8000           , 9000         ,
        400            , 2000           , 4000           , 3000           , 3000         ,
        3000
    };
   

    /**
     * Also serves as the whole text of getEffectText for types 18–20, which have no stat-based
     * label.
     */
    private static String[] descriptions = new String[] {
        "普通木棍。"                 , "忍者训练用棍。"           , "忍者实战用棍。"           , "金属长棍，威力无比。"         ,
        "燃烧的火石，武器附加火焰伤害。", "被寒气笼罩的冰石，武器附加冰冻伤害。", "蕴藏生命能量之石，大幅提升体力。", "含有毁灭力量的石头，能恢复必杀值。",
        "忍者心法，有自动治愈的效果。"   , "增加体力的忍术书。"             , "古老忍术书。"             ,"用药物浸泡得通红的龟甲，故得名“真红”。",
        "银制龟甲，外型华丽，显著提升防御力。", "雕刻有龙图案的龟甲，防御效果较强。"   , "用恒金打造的龟甲，大幅提升防御力。", "普通穿戴的龟甲，小幅提升防御力。",
        "铁制的龟甲，提升防御力。"            , "多种合金打造的龟甲，较大提高防御力。", "永久增加忍耐5点。" ,  "永久增加体力5点。",
        "永久增加力量5点。"

    };

    public Item() {
    }


    public final void copyFrom(Item item) {
        // All three groups copy stats, and weapons (0–3) also copy tier. Types 18–20 match no
        // case, so only typeId and present are copied and the old stats remain.
        switch (item.typeId) {
            case 0:
            case 1:
            case 2:
            case 3:
                tier = item.tier;
                for (int i = 0; i < stats.length; i++) {
                    stats[i] = item.stats[i];
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                for (int i = 0; i < stats.length; i++) {
                    stats[i] = item.stats[i];
                }
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                for (int i = 0; i < stats.length; i++) {
                    stats[i] = item.stats[i];
                }
                break;
        }
        typeId = item.typeId;
        present = item.present;
        // Runs after typeId and present change, so the player's stats reflect the copied item.
        Sprite.player.refreshStats(false);
    }


    /**
     * Several types share a frame of uiSprites[0], e.g. 11, 12 and 14 all use 9. Any type outside
     * 0–20 falls back to 1.
     */
    private int getIconIndex() {
        switch (typeId) {
            case 0:
                return 0;
            case 1:
                return 2;
            case 2:
                return 8;
            case 3:
                return 6;
            case 4:
                return 5;
            case 5:
                return 4;
            case 6:
                return 4;
            case 7:
                return 5;
            case 8:
                return 7;
            case 9:
                return 1;
            case 10:
                return 7;
            case 11:
                return 9;
            case 12:
                return 9;
            case 13:
                return 3;
            case 14:
                return 9;
            case 15:
                return 3;
            case 16:
                return 3;
            case 17:
                return 3;
            case 18:
                return 1;
            case 19:
                return 7;
            case 20:
                return 7;
            default:
                return 1;
        }
    }

    public final void rollStats() {
        // 按物品类型随机生成属性值
        switch (typeId) {
            case 0:
                stats[0] = (byte) (1 + Render.randomBelow(5));
                stats[1] = 0;
                stats[2] = (byte) (0 + Render.randomBelow(6));
                stats[3] = (byte) attackBonuses[0];
                return;
            case 1:
                stats[0] = (byte) (6 + Render.randomBelow(4));
                stats[1] = 0;
                stats[2] = (byte) (7 + Render.randomBelow(9));
                stats[3] = (byte) attackBonuses[1];
                return;
            case 2:
                stats[0] = (byte) (12 + Render.randomBelow(4));
                stats[1] = 0;
                stats[2] = (byte) (13 + Render.randomBelow(8));
                stats[3] = (byte) attackBonuses[2];
                return;
            case 3:
                stats[0] = (byte) (25 + Render.randomBelow(14));
                stats[1] = 0;
                stats[2] = (byte) (18 + Render.randomBelow(7));
                stats[3] = (byte) attackBonuses[3];
                return;
            case 4:
                stats[0] = 30;
                return;
            case 5:
                stats[0] = 3;
                return;
            case 6:
                stats[0] = (byte) (5 + Render.randomBelow(16));
                return;
            case 7:
                stats[0] = 1;
                return;
case 8:
    stats[0] = 1;
    return;
            case 9:
                stats[0] = (byte) (5 + Render.randomBelow(25));
                return;
            case 10:
                stats[0] = (byte) (5 + Render.randomBelow(11));
                return;
            case 11:
                stats[0] = (byte) (60);
                return;
            case 12:
                stats[0] = (byte) (28 + Render.randomBelow(6));
                return;
            case 13:
                stats[0] = (byte) (10 + Render.randomBelow(16));
                return;
            case 14:
                stats[0] = (byte) (36 + Render.randomBelow(11));
                return;
            case 15:
                stats[0] = (byte) (1 + Render.randomBelow(5));
                return;
            case 16:
                stats[0] = (byte) (8 + Render.randomBelow(3));
                return;
            case 17:
                stats[0] = (byte) (12 + Render.randomBelow(9));
                return;
        }
    }

    public final String getEffectText() {
        // Types 4, 5, 8 and 9 have fixed labels. Type 10 is shown as a percentage, and types 18–20
        // fall through to their description text.
        switch (typeId) {
            case 0:
            case 1:
            case 2:
            case 3:
                return "攻＋" + stats[0];
            case 4:
                return "火石";
            case 5:
                return "冰石";
            case 6:
                return "生命＋" + stats[0];
            case 7:
                return "必杀＋" + stats[0];
            case 8:
                return "恢复生命";
            case 9:
                return "恢复必杀";
            case 10:
                return "攻＋" + stats[0] + "%";
            case 11:
                return "生命＋" + stats[0];
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                return "防＋" + stats[0];
        }
        return descriptions[typeId];
    }

    public final String getDescription() {
        switch (typeId) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Weapons show both attack (stats[0]) and special (stats[2]). stats[1] and
                // stats[3] never appear in text.
                return descriptions[typeId] + "攻击＋" + stats[0] + " 必杀＋" + stats[2];
            case 4:
            case 5:
                return descriptions[typeId];
            case 6:
                return descriptions[typeId] + "生命＋" + stats[0];
            case 7:
                return descriptions[typeId] + "必杀＋" + stats[0];
            case 8:
            case 9:
                return descriptions[typeId];
            case 10:
                return descriptions[typeId] + "攻击＋" + stats[0] + "%";
            case 11:
                return descriptions[typeId] + "生命＋" + stats[0];
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                return descriptions[typeId] + "防御＋" + stats[0];
        }
        return descriptions[typeId];
    }

    /**
     * Writes 6 bytes from index: 1, typeId, then stats[0..3]. An absent item writes nothing, so
     * the caller's buffer decides what readFrom sees there; a 0 byte reads back as absent.
     */
    public final void writeTo(byte[] data, int index) {
        if (present) {
            data[index++] = 1;
            data[index++] = (byte) typeId;
            for (int i = 0; i < stats.length; i++) {
                data[index++] = stats[i];
            }
        } else {
            return;
        }
    }

    public final void readFrom(byte[] data, int index) {
        int isItemPresent = ResourceReader.bytesToInt(data, index++, 1);
        // Only an exact 1 marks a present item. Otherwise the slot is marked absent and typeId and
        // stats are left unchanged.
        if (isItemPresent != 1) {
            present = false;
            return;
        }
        present = true;
        typeId = ResourceReader.bytesToInt(data, index++, 1);
        stats[0] = (byte) ResourceReader.bytesToInt(data, index++, 1);
        stats[1] = (byte) ResourceReader.bytesToInt(data, index++, 1);
        stats[2] = (byte) ResourceReader.bytesToInt(data, index++, 1);
        stats[3] = (byte) ResourceReader.bytesToInt(data, index++, 1);
    }

    /**
     * alpha is not used. An empty slot is drawn as a 20×20 square with an 18×18 inner square,
     * leaving a 1-pixel border.
     */
    public final void drawIcon(Graphics graphics, int iconX, int iconY, int alpha) {

        if (!present) {
            graphics.setColor(2502958);
            graphics.fillRect(iconX + 1, iconY + 1, 20, 20);
            graphics.setColor(461064);
            graphics.fillRect(iconX + 2, iconY + 2, 18, 18);
            return;
        }
        Scene.uiSprites[0].paint(graphics, iconX, iconY, getIconIndex());
    }

    public final void drawIconWithRect(Graphics g,int iconX, int iconY, int alpha,int rectX,int rectY,int rectWidth,int rectHeight){
        if (!present) {
            g.setColor(2235924);
            g.fillRect(iconX + 1, iconY + 1, 20, 20);
            g.setColor(394752);
            g.fillRect(iconX + 2, iconY + 2, 18, 18);
            return;
        }
        // Same as drawIcon but passes the given rectangle through to paintScaled, and the empty
        // box uses different colours.
        Scene.uiSprites[0].paintScaled(g, iconX, iconY, getIconIndex(),rectX,rectY,rectWidth,rectHeight);
        
    }

    public final void drawSelected(Graphics graphics, int x, int y, int alpha, boolean refresh) {
        // Places the menu cursor one pixel up and left of the icon.
        if (refresh) {
            GameScreen.cursorX = x - 1;
            GameScreen.cursorY = y - 1;
        }
        drawIcon(graphics, x, y, 20);
    }

    public final void drawInfo(Graphics graphics, int length) {
        // length is not used. The bar shows the name, a full-width comma, and then the long
        // description.
        Render.drawTitleBar(graphics, 86, 16, names[typeId] + "，" + getDescription(),
                1114129, 36864, 12145768);
    }
}
