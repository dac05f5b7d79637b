package com.obvilio.scene;

/**
 * The item bag: up to 22 slots of {item id, count}, filled from slot 0 without gaps.
 */
public final class Bag {
	/** Index of the last filled slot; -1 when the bag is empty. */
	public static int count = -1;

	/** Item ids sold in the trade screen, by row. */
	private static final int[] shopItems = { 0, 17, 18, 19, 20, 21 };

	public String[] names = { "\u751f\u547d\u5242", "\u5b9a\u9b42\u4e39", "\u706b\u6298\u5b50", "\u516b\u5366\u677f",
			"\u725b\u773c\u6cea", "\u4e5d\u9f99\u722a", "\u9a74\u8e44\u5b50", "\u6c34\u6ef4\u77f3",
			"\u706b\u7130\u77f3", "\u5706\u5f62\u73af", "\u65b9\u5f62\u73af", "\u8273\u9633\u7235",
			"\u8fb0\u6708\u7235", "\u51e1\u95f4\u956f", "\u5409\u4e91\u956f", "\u7965\u571f\u956f",
			"\u751f\u547d\u7403", "\u89e3\u6bd2\u5242", "\u8fd8\u795e\u5242", "\u89e3\u4e4f\u5242",
			"\u654f\u6377\u5242", "\u4e7e\u5764\u7389\u724c" };

	public String[] descriptions = { "\u795e\u5947\u7684\u836f\u6c34\uff0c\u4f7f\u7528\u540e\u80fd\u6062\u590d\u751f\u547d\u503c\u4e00\u683c",
			"\u4e00\u79cd\u53ef\u4f7f\u4eba\u8d77\u6b7b\u56de\u751f\u7684\u836f\u54c1",
			"\u5728\u9ed1\u6697\u4e2d\u53ef\u4ee5\u7167\u4eae\u56db\u5468",
			"\u5f00\u542f\u67d0\u4e2a\u5927\u95e8\u7684\u94a5\u5319",
			"\u4f7f\u7528\u540e\u53ef\u4ee5\u53d1\u73b0\u65e0\u5f62\u9b3c",
			"\u8de8\u8d8a\u6df1\u6e0a\u7684\u5de5\u5177",
			"\u6d88\u706d\u65e0\u654c\u8840\u5c38\u7684\u552f\u4e00\u7269\u54c1",
			"\u5f00\u542f\u67d0\u4e2a\u5927\u95e8\u7684\u94a5\u5319",
			"\u5f00\u542f\u67d0\u4e2a\u5927\u95e8\u7684\u94a5\u5319",
			"\u5f00\u542f\u67d0\u4e2a\u5927\u95e8\u7684\u94a5\u5319",
			"\u5f00\u542f\u67d0\u4e2a\u5927\u95e8\u7684\u94a5\u5319",
			"\u5f00\u542f\u67d0\u4e2a\u5927\u95e8\u7684\u94a5\u5319",
			"\u5f00\u542f\u67d0\u4e2a\u5927\u95e8\u7684\u94a5\u5319",
			"\u5f00\u542f\u67d0\u4e2a\u5927\u95e8\u7684\u94a5\u5319",
			"\u5f00\u542f\u67d0\u4e2a\u5927\u95e8\u7684\u94a5\u5319",
			"\u5f00\u542f\u67d0\u4e2a\u5927\u95e8\u7684\u94a5\u5319", "", "\u89e3\u9664\u4e2d\u6bd2\u72b6\u6001",
			"\u89e3\u9664\u6df7\u4e71\u72b6\u6001", "\u89e3\u9664\u75b2\u52b3\u72b6\u6001",
			"\u89e3\u9664\u7f13\u6162\u72b6\u6001",
			"\u4f69\u6234\u540e\u53ef\u5438\u53d6\u53cc\u500d\u7684\u9b42\u9b44" };

	/**
	 * Each slot holds {item id, count}. Unused slots hold id -1, which restore reads as the end of
	 * the list.
	 */
	public int[][] owned = new int[22][2];

	public Bag() {
		// count is static and shared by every bag, so a new bag also resets the count an older bag
		// used.
		count = -1;
		for (int slot = 0; slot < owned.length; slot++) {
			owned[slot][0] = -1;
		}
	}

	/** The frame of sprite 37 that shows the item: item icons start at frame 10. */
	public static int iconFrame(int id) {
		return 10 + id;
	}

	public static int shopItemId(int row) {
		// row must be 0 to 5. Any other row throws ArrayIndexOutOfBoundsException.
		return shopItems[row];
	}

	public final String getName(int id) {
		return names[id];
	}

	public final String getDescription(int id) {
		return descriptions[id];
	}

	/** How many of the item are held; 0 when none. */
	public final int getCount(int id) {
		for (int slot = 0; slot <= count; slot++) {
			if (owned[slot][0] == id) {
				return owned[slot][1];
			}
		}
		return 0;
	}

	/**
	 * Adds qty of the item; a negative qty takes items away, and a slot that reaches 0 is removed
	 * and the later slots move up.
	 */
	public final void add(int id, int qty) {
		int slot = 0;
		// Only slots 0 to count are searched, since later slots are unused.
		while (slot <= count && owned[slot][0] != id) {
			slot++;
		}
		if (slot > count) {
			// Taking away an item that is not held does nothing. So does adding a new item to a
			// full bag (count 21).
			if (qty <= 0 || count == owned.length - 1) {
				return;
			}
			// After the search, slot is count + 1, the first free slot.
			count = slot;
			owned[slot][0] = id;
			owned[slot][1] = 0;
		}
		owned[slot][1] += qty;
		if (owned[slot][1] <= 0) {
			// Shifts the later slots up by one. For example, emptying slot 1 of slots 0 to 3 moves
			// slots 2 and 3 to 1 and 2, then clears slot 3.
			for (; slot < count; slot++) {
				owned[slot][0] = owned[slot + 1][0];
				owned[slot][1] = owned[slot + 1][1];
			}
			owned[count][0] = -1;
			owned[count][1] = 0;
			count--;
		}
	}

	/** Refills the bag from saved {id, count} pairs; a pair with a negative id ends the list. */
	public final void restore(int[][] pairs) {
		for (int slot = 0; slot < pairs.length && pairs[slot][0] >= 0; slot++) {
			add(pairs[slot][0], pairs[slot][1]);
		}
	}
}
