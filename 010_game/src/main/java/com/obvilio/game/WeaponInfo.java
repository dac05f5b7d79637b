package com.obvilio.game;

/**
 * A ninjutsu by id: its title and text, and the class of its icon.
 */
final class WeaponInfo {

    private static final String[] titles = {"空牙", "三重空牙", "定向光炮", "无差别光炮"};
    private static final String[] texts = {"空牙，战斗中的辅助忍术。",
            "三重空牙，向前方放出三道能量波，被击中者受到能量伤害。",
            "定向光炮，对前方直线上的敌人降下天空的激光。",
            "无差别光炮，天空降下激光，覆盖周围八个方向。"};
    String title, text;
    int id;

    WeaponInfo(int id) {
        this.id = id;
        // Id 8 maps to entry 1, id 1 to entry 2, ids 9 and 10 to entry 3, and any other id to
        // entry 0, so no id indexes past the tables.
        int i = id == 8 ? 1 : id == 1 ? 2 : id == 9 || id == 10 ? 3 : 0;
        title = titles[i];
        text = texts[i];
    }

    /** Ids -1, 7 and 8 are class 0, 1, 9 and 10 class 1, the rest as listed. */
    static int iconFrame(int id) {
        // Title index and icon class differ: id 8 has title 1 but icon class 0.
        switch (id) {
            case 1:
            case 9:
            case 10:
                return 1;
            case 4:
            case 5:
            case 11:
            case 12:
            case 13:
            case 19:
            case 24:
                return 3;
            default:
                return 0;
        }
    }
}
