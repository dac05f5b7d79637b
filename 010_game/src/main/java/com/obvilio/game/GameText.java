package com.obvilio.game;

/**
 * The tips shown when the hero's technique rank rises (index rank - 3).
 */
final class GameText {

    /**
     * Entry i is shown when the rank reaches i + 3, covering ranks 3 to 9.
     */
    static final String[] jobTips = {"习得“瞬间突击”，5＋5＋5＋3＋3使用。", "习得“回旋棍法2阶段”",
            "习得“瞬间突击2阶段”", "习得“疾速回旋”，5＋5＋3＋3＋3使用", "习得“战斗冲击”",
            "习得“疾速回旋2阶段”，5＋5＋3＋3＋3使用", "习得技能“战斗冲击2阶段”，5＋5＋5＋3＋3使用"};

    private GameText() {
    }
}
