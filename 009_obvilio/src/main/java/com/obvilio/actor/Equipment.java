/*
 * Holds one equipment item (a type index from 0 to 24, four stat bytes and an equipped flag)
 * together with static name, description and price tables indexed by that type. randomizeStats
 * fills the stats for the current type, and the text methods turn type and stats into the lines
 * the shop and inventory show. write and read save and restore the item as six bytes in a shared
 * buffer. draw, drawAt and drawCursor paint either the item's icon frame from Scene.imageSets[0]
 * or an empty slot. copyFrom moves an item into a hero slot and then calls
 * Sprite.hero.applyBonuses(false), so the hero must exist before any copy.
 */
package com.obvilio.actor;

import com.obvilio.ui.ResourceReader;
import com.obvilio.ui.Screen;
import javax.microedition.lcdui.Graphics;

public final class Equipment {

    /**
     * Index into names, descriptions and prices, and the value every switch in this class branches
     * on; it must stay within 0..24 for those lookups to work.
     */
    public int type;
    /**
     * Four per-item values whose meaning depends on type: for weapons (0..7) index 0 is attack, 2
     * is the unparalleled bonus and 3 a tier value from statShift; most other types use only index
     * 0.
     */
    public byte[] stats = new byte[4];
    /**
     * False marks an empty slot: drawing shows a blank box and write stores nothing.
     */
    public boolean equipped;
    /**
     * Copied only for types 0..7 in copyFrom; no other code here assigns it.
     */
    private int extra;
    /**
     * Tier values stored into stats[3] by randomizeStats, indexed by the weapon's position within
     * its group of four (types 0..3 and 4..7).
     */
    private static int[] statShift;
    static {
        statShift = new int[] {
            0, 5, 10, 15
        };
    }


    //装备名字列表
    public static final String names[] = {
        "Long-barrelled gun", "Pear short spear trick", "Silver Long Qiang",
        "Fang Tianhua halberd", "Long sword", "Big Dipper sword", "Blue rainbow sword", "Relies on the day sword",
        "Fire jade", "Father-in-law and son-in-law", "Shenlong jade", "Ashura jade", "Peace wants the book",
        "Meng De new book", "Sun Zi Bingfa", "Red violet armor", "Lion shoulder silver armor", "Long Wenzhan armor",
        "The overlord fights the armor", "Soldier armor", "Party chief battle dress", "General battle dress",
        "Books", "Enlarged medicinal ointment", "Bold fierce book"
    };

    //描述
    private static String descriptions[];
    static {
        descriptions = new String[]{
            "The soldier uses long sword.", "Zhao cloud training gun.",
            "Zhao cloud special-purpose gun.", "Lv Bu uses the picture halberd, the might is incomparable.",
            "The soldier uses long sword.", "The rare treasure, on the sword besets with by seven gems.",
            "By sharp famous treasured sword.", "Cao Cao wears along with treasure, sharp incomparable.",
            "Combustion jade, for weapon attachment flame injury.",
            "Jade which covers by the cold air, freezes the injury for the weapon attachment.",
            "The implication ancient times the king energy's jade, promoted military commander's physical strength.",
            "Jade which covers by the perverse trend, carrier very rambunctious mood.",
            "Flare angle treasure which obtains from the immortal place, has the automatic cure effect.",
            "Cao Cao composes related military tactics book.", "Military tactics ancient book.",
            "Soaks the very red war armor with the medicine, promotes military commander's physical strength.",
            "Glistens the military might war armor, all heroes yearned for treasure.",
            "The carving has the dragon design helmet and armor, reduces receives injures.",
            "Xiang Yu has dressed the war armor, enhances the defensive power large scale.",
            "The soldier dresses the helmet and armor, the small scope enhances the defensive power.",
            "Party chief dresses the helmet and armor, enhances the defensive power.",
            "General dresses the helmet and armor, the great degree enhances the defensive power.",
            "Increases intelligence 5 o'clock.", "Increases physical strength 5 o'clock.",
            "Increases military force 5 o'clock."
        };
    }   

    /**
     * Price per type, in the same order as names; ItemListRow shows Equipment.prices[equip.type]
     * next to each row.
     */
    public static final int prices[];
    static {
        prices = new int[]{
            100,500,1500,9000,100,700,2000,8000,9000,9000,5000,5000,6000,6000,6000,9000,5000,8000,9000,400,2000,4000,3000,3000,3000
        };
    }
    
    /**
     * Copies type, stats and the equipped flag from other. Stats and extra are copied only when
     * other.type is 0..7, stats alone for 8..21, and nothing from the arrays for 22..24 or any
     * other type. The applyBonuses call at the end runs after every copy, including into an
     * already equipped slot.
     */
    public void copyFrom(Equipment other) {
        switch(other.type) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
            stats[0] = other.stats[0];
            stats[1] = other.stats[1];
            stats[2] = other.stats[2];
            stats[3] = other.stats[3];
            extra = other.extra;
            break;
        case 8:
        case 9:
        case 10:
        case 11:
            stats[0] = other.stats[0];
            stats[1] = other.stats[1];
            stats[2] = other.stats[2];
            stats[3] = other.stats[3];
            break;
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
            stats[0] = other.stats[0];
            stats[1] = other.stats[1];
            stats[2] = other.stats[2];
            stats[3] = other.stats[3];
            break;
        }
        type = other.type;
        equipped = other.equipped;
        Sprite.hero.applyBonuses(false);
    }

    /**
     * Maps type to an icon frame in Scene.imageSets[0]. The two weapon groups share frames in the
     * same order (types 0 and 4 give 0, 1 and 5 give 2, 2 and 6 give 8, 3 and 7 give 6). Type 13
     * and any unlisted type fall back to frame 1.
     */
    private int getFrame() {
        int itemType = type;
        int frame = 1;
        switch(itemType) {
        case 0:
            frame = 0;
            break;
        case 1:
            frame = 2;
            break;
        case 2:
            frame = 8;
            break;
        case 3:
            frame = 6;
            break;
        case 4:
            frame = 0;
            break;
        case 5:
            frame = 2;
            break;
        case 6:
            frame = 8;
            break;
        case 7:
            frame = 6;
            break;
        case 8:
            frame = 5;
            break;
        case 9:
            frame = 4;
            break;
        case 10:
            frame = 4;
            break;
        case 11:
            frame = 5;
            break;
        case 12:
            frame = 7;
            break;
        // Left empty on purpose in effect: frame keeps its initial 1.
        case 13:
            break;
        case 14:
            frame = 7;
            break;
        case 15:
            frame = 9;
            break;
        case 16:
            frame = 3;
            break;
        case 17:
            frame = 9;
            break;
        case 18:
            frame = 9;
            break;
        case 19:
            frame = 3;
            break;
        case 20:
            frame = 3;
            break;
        case 21:
            frame = 3;
            break;
        case 22:
            frame = 5;
            break;
        case 23:
            frame = 4;
            break;
        case 24:
            frame = 7;
            break;
        default:
            frame = 1;
        }
        return frame;
    }

    /**
     * Rolls stats for the current type, so type must be set first. Weapons get a base plus
     * Screen.randomInt for attack and the unparalleled bonus, e.g. type 1 with randomInt(4)
     * returning 2 gives attack 8. Other types set only stats[0], some to a fixed value, and types
     * 22..24 leave every stat unchanged.
     */
    public void randomizeStats() {
        switch(type) {
        case 0:
            stats[0] = (byte)(1 + Screen.randomInt(5));
            stats[1] = 0;
            stats[2] = (byte)(0 + Screen.randomInt(6));
            // Types 0 and 4 are the first tier of their group, so both use statShift[0]; types
            // 1..3 and 5..7 step through indexes 1..3 the same way.
            stats[3] = (byte)statShift[0];
            break;
        case 1:
            stats[0] = (byte)(6 + Screen.randomInt(4));
            stats[1] = 0;
            stats[2] = (byte)(7 + Screen.randomInt(9));
            stats[3] = (byte)statShift[1];
            break;
        case 2:
            stats[0] = (byte)(12 + Screen.randomInt(4));
            stats[1] = 0;
            stats[2] = (byte)(13 + Screen.randomInt(8));
            stats[3] = (byte)statShift[2];
            break;
        case 3:
            stats[0] = (byte)(25 + Screen.randomInt(14));
            stats[1] = 0;
            stats[2] = (byte)(18 + Screen.randomInt(7));
            stats[3] = (byte)statShift[3];
            break;
        case 4:
            stats[0] = (byte)(1 + Screen.randomInt(5));
            stats[1] = 0;
            stats[2] = (byte)(0 + Screen.randomInt(6));
            stats[3] = (byte)statShift[0];
            break;
        case 5:
            stats[0] = (byte)(6 + Screen.randomInt(4));
            stats[1] = 0;
            stats[2] = (byte)(7 + Screen.randomInt(9));
            stats[3] = (byte)statShift[1];
            break;
        case 6:
            stats[0] = (byte)(12 + Screen.randomInt(4));
            stats[1] = 0;
            stats[2] = (byte)(13 + Screen.randomInt(8));
            stats[3] = (byte)statShift[2];
            break;
        case 7:
            stats[0] = (byte)(25 + Screen.randomInt(14));
            stats[1] = 0;
            stats[2] = (byte)(18 + Screen.randomInt(7));
            stats[3] = (byte)statShift[3];
            break;
        case 8:
            stats[0] = 30;
            break;
        case 9:
            stats[0] = 3;
            break;
        case 10:
            stats[0] = (byte)(5 + Screen.randomInt(16));
            break;
        case 11:
            stats[0] = (byte)(5 + Screen.randomInt(25));
            break;
        case 12:
            stats[0] = 1;
            break;
        case 13:
            stats[0] = 1;
            break;
        case 14:
            stats[0] = (byte)(5 + Screen.randomInt(11));
            break;
        case 15:
            stats[0] = 60;
            break;
        case 16:
            stats[0] = (byte)(28 + Screen.randomInt(6));
            break;
        case 17:
            stats[0] = (byte)(10 + Screen.randomInt(16));
            break;
        case 18:
            stats[0] = (byte)(36 + Screen.randomInt(11));
            break;
        case 19:
            stats[0] = (byte)(1 + Screen.randomInt(5));
            break;
        case 20:
            stats[0] = (byte)(8 + Screen.randomInt(3));
            break;
        case 21:
            stats[0] = (byte)(12 + Screen.randomInt(9));
            break;
        case 22:
        case 23:
        case 24:
        default:
        	break;
        }
    }

    /**
     * Builds the short effect line for the item. Weapons and types 10, 11, 14, 15 and 16..21
     * append stats[0] to a label, e.g. a type 2 item with stats[0] = 14 gives "Attacks +14". Types
     * 8, 9, 12 and 13 use a fixed label, and everything else falls back to the description.
     */
    public String getEffectText() {
        String text = null;
        switch(type) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
            StringBuffer sb = new StringBuffer();
            text = sb.append("Attacks +").append(stats[0]).toString();
            break;
        case 8:
            text = (new StringBuffer()).append("The fire is").toString();
            break;
        case 9:
            text = (new StringBuffer()).append("The ice is").toString();
            break;
        case 10:
            text = (new StringBuffer()).append("Life +").append(stats[0]).toString();
            break;
        case 11:
            text = (new StringBuffer()).append("Unparalleled +").append(stats[0]).toString();
            break;
        case 12:
            text = (new StringBuffer()).append("Restores the life").toString();
            break;
        case 13:
            text = (new StringBuffer()).append("Restores unparalleled").toString();
            break;
        case 14:
            text = (new StringBuffer()).append("Attacks +").append(stats[0]).append("%").toString();
            break;
        case 15:
            text = (new StringBuffer()).append("Life +").append(stats[0]).toString();
            break;
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
            text = (new StringBuffer()).append("Against +").append(stats[0]).toString();
            break;
        case 22:
        case 23:
        case 24:
        default:
        	// Type must be within 0..24 here; any other value indexes descriptions out of range.
        	text = descriptions[type];
        }
        return text;
    }

    /**
     * Same branching as getEffectText but prefixes descriptions[type]; weapons also append
     * stats[2] as the unparalleled bonus. The pieces are appended with no separator between them.
     */
    public String getDetailText() {
        String text = null;
        switch(type) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
            StringBuffer sb = new StringBuffer();
            sb.append(descriptions[type]).append("Attack +").append(stats[0]).append("Unparalleled +").append(stats[2]);
            text = sb.toString();
            break;
        case 8:
        case 9:
            text = descriptions[type];
            break;
        case 10:
            text = (new StringBuffer()).append(descriptions[type]).append("Life +").append(stats[0]).toString();
            break;
        case 11:
            text = (new StringBuffer()).append(descriptions[type]).append("Unparalleled +").append(stats[0]).toString();
            break;
        case 12:
        case 13:
            text = descriptions[type];
            break;
        case 14:
            text = (new StringBuffer()).append(descriptions[type]).append("Attack +").append(stats[0]).append("%").toString();
            break;
        case 15:
            text = (new StringBuffer()).append(descriptions[type]).append("Life +").append(stats[0]).toString();
            break;
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
            text = (new StringBuffer()).append(descriptions[type]).append("Defense +").append(stats[0]).toString();
            break;
        case 22:
        case 23:
        case 24:
        default:
        	text = descriptions[type];
        }
        return text;
    }

    /**
     * Writes a six-byte record starting at offset: a flag byte of 1, the type byte, then the four
     * stats. When the item is not equipped nothing is written, so the bytes there keep whatever
     * the caller left.
     */
    public void write(byte b[], int offset) {
        if(equipped) {
            int off = offset + 1;
            b[offset] = (byte)1;
            b[off] = (byte)type;
            off++;
            for(int i = 0; i < stats.length; i++) {
                b[off+i] = stats[i];
            }
        }
    }

    /**
     * Reads the layout produced by write. Any flag byte other than 1 marks the slot empty and
     * leaves type and stats unchanged, so a cleared buffer reads back as empty slots.
     */
    public void read(byte b[],int offset){
        int res = ResourceReader.bytesToInt(b, offset, 1);
        if(res == 1){
            equipped = true;
            int off = offset +1;
            type = ResourceReader.bytesToInt(b, off, 1);
            off++;
            stats[0] = (byte)ResourceReader.bytesToInt(b, off, 1);
            off++;
            stats[1] = (byte)ResourceReader.bytesToInt(b, off, 1);
            off++;
            stats[2] = (byte)ResourceReader.bytesToInt(b, off, 1);
            off++;
            stats[3] = (byte)ResourceReader.bytesToInt(b, off, 1);
        } else{
            equipped = false;
        }
    }

    /**
     * Unequipped slots draw as two nested filled squares, 20 then 18 pixels wide, inset by 1 and 2
     * pixels from (x, y); size is not used in either branch.
     */
    public void draw(Graphics g, int x, int y, int size) {
        if(!equipped) {
            g.setColor(2235924);
            g.fillRect(x + 1, y + 1, 20, 20);
            g.setColor(394752);
            g.fillRect(x + 2, y + 2, 18, 18);
        } else {
            Scene.imageSets[0].paint(g, x, y, getFrame());
        }
    }

    /**
     * Same as draw, except the icon is painted through paintFrame with a clip rectangle so list
     * rows scrolled partly out of view get cut off.
     */
    public void drawAt(Graphics g, int x, int y, int size, int clipX, int clipY, int clipW, int clipH) {
        if(!equipped) {
            g.setColor(2235924);
            g.fillRect(x + 1, y + 1, 20, 20);
            g.setColor(394752);
            g.fillRect(x + 2, y + 2, 18, 18);
        } else {
            Scene.imageSets[0].paintFrame(g, x, y, getFrame(), clipX, clipY, clipW, clipH);
        }
    }

    /**
     * When flag is set, records this slot's position one pixel up and left as the shared cursor
     * position in GameScreen before drawing the item.
     */
    public void drawCursor(Graphics g, int x, int y, int size, boolean flag) {
        if(flag) {
            GameScreen.cursorPosX = x - 1;
            GameScreen.cursorPosY = y - 1;
        }

        draw(g, x, y, 20);
    }

    public void drawInfo(Graphics g, int v) {
        // Shows the item name and getDetailText joined by a full-width comma in a title bar at y =
        // 86.
        Screen.drawTitleBar(g, 86, 16, (new StringBuffer()).append(names[type]).append("，").append(getDetailText()).toString(), 4352, 2054720, 12145768);
    }

    public Equipment() {
    }
}
