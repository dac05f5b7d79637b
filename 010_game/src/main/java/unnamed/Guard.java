package unnamed;

/**
 * The integrity table that every method of GameScreen and Scene compares its own key with:
 * entries 0-7 for Scene, 8-13 for GameScreen. It holds the values those classes' keys carry.
 */
public final class Guard {

    public static final int[] expected = {46822, 55096, 31318, 47980, 50074, 60740, 61164, 39909,
            56474, 22301, 7368, 22301, 20560, 53597};
    /**
     * The same array object as expected, not a copy: a write through either shows in both.
     */
    public static final int[] codes = expected;

    private Guard() {
    }
}
