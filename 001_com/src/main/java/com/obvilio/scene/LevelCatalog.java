package com.obvilio.scene;

/**
 * The inventory and item manager: the rows of held items ({item id, count}, filled from row 0),
 * the names and descriptions of the 22 items, their icon parts in sprite 37, and the six shop
 * rows (items 0 and 17 to 21).
 */
public final class LevelCatalog
{
    /**
     * Index of the last filled inventory row, -1 when nothing is held.
     */
    public static int lastItemIndex = -1;
    private static final int[] SHOP_ITEMS = {0, 17, 18, 19, 20, 21};
    /**
     * First icon part in sprite 37; item n uses part ICON_PART + n.
     */
    private static final int ICON_PART = 42;
    /**
     * 22 rows, one per item id; rows stay packed from row 0.
     */
    public int[][] items = new int[22][2];
    public String[] names = {
        "\u6b62\u8840\u8349", "\u53e4\u7389", "\u94dc\u94b1", "\u706b\u628a", "\u7ef3\u7d22", "\u94f2\u5b50",
        "\u9676\u7f50", "\u94dc\u955c", "\u7389\u4f69", "\u5370\u7ae0", "\u53e4\u4e66", "\u94c1\u94a5\u5319",
        "\u94f6\u94a5\u5319", "\u91d1\u94a5\u5319", "\u5730\u56fe\u6b8b\u7247", "\u7b26\u7eb8", "\u9999\u70db",
        "\u89e3\u6bd2\u836f", "\u8865\u8840\u4e39", "\u62a4\u8eab\u7b26", "\u706b\u6298\u5b50", "\u5723\u7075\u73e0"};
    public String[] descriptions = new String[22];

    public LevelCatalog()
    {
        for (int i = 0; i < descriptions.length; i++)
            descriptions[i] = names[i] + "\uff0c\u53e4\u5893\u4e2d\u5bfb\u5f97\u7684\u7269\u54c1\u3002";
        lastItemIndex = -1;
    }

    public final String getName(int itemId)
    {
        return names[itemId];
    }

    /**
     * Description of the item sold in a shop row.
     */
    public final String getDescription(int shopRow)
    {
        // shopRow is 0 to 5, an index into SHOP_ITEMS, not an item id; row 2 is item 18.
        return descriptions[SHOP_ITEMS[shopRow]];
    }

    /**
     * How many of a shop row's item are held.
     */
    public final int getCount(int shopRow)
    {
        // Same as getHeldCount.
        return getHeldCount(shopRow);
    }

    public final int getHeldCount(int shopRow)
    {
        final int row = findRow(SHOP_ITEMS[shopRow]);
        // An item with no row counts as 0 held.
        return row < 0 ? 0 : items[row][1];
    }

    public final int getShopItem(int shopRow)
    {
        return SHOP_ITEMS[shopRow];
    }

    public final int getIconFrame(int itemId)
    {
        // Item 3 uses part 45.
        return ICON_PART + itemId;
    }

    public final int getShopIconFrame(int shopRow)
    {
        return getIconFrame(SHOP_ITEMS[shopRow]);
    }

    /**
     * Adds to the item's row, or opens a new row after the last.
     */
    public final void addItem(int itemId, int count)
    {
        int row = findRow(itemId);
        if (row < 0)
        {
            // The new row goes right after the last, so findRow's scan up to lastItemIndex sees
            // it.
            row = ++lastItemIndex;
            items[row][0] = itemId;
            items[row][1] = 0;
        }
        // A count that reaches 0 keeps its row; restore drops that row and every row after it.
        items[row][1] += count;
    }

    /**
     * Takes the rows back from a saved copy; rows with a zero count are empty.
     */
    final void restore(int[][] saved)
    {
        lastItemIndex = -1;
        // Stops at the first row with a count of 0 or less; saved must have no more than 22 rows.
        // Old rows past the copy stay in items but lie beyond lastItemIndex.
        for (int row = 0; row < saved.length && saved[row][1] > 0; row++)
        {
            items[row][0] = saved[row][0];
            items[row][1] = saved[row][1];
            lastItemIndex = row;
        }
    }

    private int findRow(int itemId)
    {
        for (int row = 0; row <= lastItemIndex; row++)
        {
            if (items[row][0] == itemId)
                return row;
        }
        return -1;
    }
}
