/*
 * Detects digit sequences entered with game keys during a 50-second window that start() opens.
 * recordKey turns each mapped key into a digit and stores it in a six-slot ring, which is cleared
 * after a pause of more than 5 seconds. matchCode reads the six slots as a decimal number and
 * returns the index of the matching entry in codes, or -1.
 */
package com.obvilio.engine;

// ============================================================================
// 作弊码系统
// 使用游戏按键（按位键值，非 ASCII 数字键）输入预设数字序列
// ============================================================================
public final class CheatCodes {
    // 最近输入的按键历史
    private static int[] history = new int[6];
    /**
     * Starts at 0, so the first accepted key after launch always clears the history first.
     */
    private static long lastKeyTime;
    private static long windowStart;
    private static int position = 0;

    // 作弊码 → 选项索引
    private static final int[] codes = {191900, 282837, 373746, 464655, 513795, 646473, 737382, 828291};

    // 启动作弊码检测（50 秒窗口）
    public static void start() {
        clearHistory();
        windowStart = System.currentTimeMillis();
    }

    private static boolean isWithinWindow() {
        long elapsed = System.currentTimeMillis() - windowStart;
        return elapsed < 50000; // 50 秒
    }

    private static void clearHistory() {
        position = 0;
        for (int i = 0; i < history.length; i++) {
            history[i] = 0;
        }
    }

    // 记录按键命令
    public static boolean recordKey(int keyCode) {
        // Keys arrive as bit flags; any key not listed gives -1 and is ignored without touching
        // the history.
        int value;
        switch (keyCode) {
            case 128:   value = 0; break;
            case 256:   value = 1; break;
            case 512:   value = 2; break;
            case 1024:  value = 3; break;
            case 2048:  value = 4; break;
            case 4096:  value = 6; break;
            case 8192:  value = 7; break;
            case 16384: value = 8; break;
            case 32768: value = 9; break;
            default: value = -1; break;
        }

        // Before start() has run, windowStart is 0, so this check fails on every call.
        if (!isWithinWindow()) return false;
        if (value < 0) return false;

        if (System.currentTimeMillis() - lastKeyTime > 5000L) {
            clearHistory();
        }

        history[position] = value;
        position = (1 + position) % history.length;
        lastKeyTime = System.currentTimeMillis();
        return true;
    }

    // 检查作弊码是否匹配
    public static int matchCode() {
        if (!isWithinWindow()) return -1;

        int code = 0;
        for (int i = 0; i < history.length; i++) {
            // Slots are read from index 0 upward, e.g. 1,9,1,9,0,0 gives 191900, which matches
            // entry 0.
            code = code * 10 + history[i];
        }

        for (int i = 0; i < codes.length; i++) {
            if (code == codes[i]) {
                clearHistory();
                return i;
            }
        }
        return -1;
    }
}
