/*
 * Looks up a display name and description for a magic id from two parallel four-entry tables, and
 * separately groups magic ids into categories. The two mappings are independent: getCategory
 * accepts ids such as 4 or 24 that setMagic does not handle.
 */
package com.obvilio.sprite;

public final class MagicInfo {
    public String name;
    public String description;
    public int magicId;

    private static String[] names = new String[] {
        "空牙", "三重空牙", "定向光枪", "光枪乱射"
    };

    private static String[] descriptions = new String[] {
        "空牙,向前挥砍出一道能量波，杀伤沿途碰到的敌人",
        "三重空牙,向前猛的劈砍，划出三道能量波，被能量波接触后受到伤害",
        "定向光枪,在释放技能者的正前方一条直线出现一排从天而降的激光",
        "光枪乱射,出现8个围成一圈的激光从天而降"
    };


    public final void setMagic(int magic) {
        magicId = magic;
        // Ids -1 and 7 map to entry 0, 1 to entry 2, 8 to entry 1, and both 9 and 10 to entry 3.
        // magicId is stored before the switch.
        switch (magicId) {
            case -1:
            case 7:
                name = names[0];
                description = descriptions[0];
                break;
            case 1:
                name = names[2];
                description = descriptions[2];
                break;
            case 8:
                name = names[1];
                description = descriptions[1];
                break;
            case 9:
                name = names[3];
                description = descriptions[3];
                break;
            case 10:
                name = names[3];
                description = descriptions[3];
                break;
            default:
                // Unknown ids only print a message; name and description keep their previous
                // values.
                System.out.println("magicId error");
        }
    }



    /**
     * Returns 0 for -1, 7, 8 and any unlisted id, 1 for 1, 9 and 10, and 3 for 4, 5, 11–13, 19 and
     * 24.
     */
    public static int getCategory(int magicid) {
        switch (magicid) {
            case -1:
            case 7:
            case 8:
                return 0;
            case 1:
            case 9:
            case 10:
                return 1;
            case 4:
            case 5:
            case 11:
            case 12:
            case 13:
                return 3;
            case 19:
                return 3;
            case 24:
                return 3;
            default:
                return 0;
        }
    }
}
