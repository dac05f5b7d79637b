/*
 * Maps a numeric magic id to one of ten spells, filling a Spell's name, description and mana cost
 * from three parallel static tables. Ids 1 to 8 map to table positions 0 to 7, id 27 to position 8
 * and id 26 to position 9. setMagicId and indexOfMagicId repeat this same mapping, so both must
 * change together if the ids or tables change.
 */
package com.obvilio.sprite;

public final class Spell {
	/**
	 * These fields are set only through setMagicId. No constructor fills them, so a new Spell
	 * returns null name and description and zero cost until that call.
	 */
	private String name, description;
	private int magicId;	// 魔法物品的编码
	private int manaCost;	// 魔法消耗的蓝

	// 10种魔法的耗蓝量
	private static byte[] manaCosts = {
		5, 10, 5, 25, 40, 
		15, 100, 10, 5, 30
	};
	
	public static int[] slotIds;
	
	/**
	 * Names sit at the same positions as their costs in manaCosts and their texts in
	 * spellDescriptions, so all three tables must stay aligned and ten entries long.
	 */
	private static String[] spellNames = {
		"\u51b0\u9525", // 冰锥
		"\u706b\u7403", // 火球
		"\u6b7b\u4ea1\u7f20\u7ed5", // 死亡缠绕
		"\u66b4\u98ce\u96ea", // 暴风雪
		"\u9668\u77f3\u96e8", // 陨石雨
		"\u8fde\u9501\u95ea\u7535", // 连锁闪电
		"\u751f\u547d\u62bd\u53d6", // 生命抽取
		"\u51b2\u51fb\u6ce2", // 冲击波
		"\u7a7a\u6c14\u5f39", // 空气弹
		"\u706b\u7130\u67f1" // 火焰柱
	};
	private static String[] spellDescriptions = {
		"\u51b0\u9525\uff1a\u53d1\u5c04\u51b0\u9525\uff0c\u51fb\u4e2d\u654c\u4eba\u540e\u4f7f\u5176\u51b0\u51bb\u6570\u79d2",
		"\u706b\u7403\uff1a\u5411\u524d\u629b\u63b7\u4e00\u679a\u71c3\u70e7\u7684\u706b\u7403",
		"\u6b7b\u4ea1\u7f20\u7ed5\uff1a\u53d1\u5c04\u81ea\u52a8\u98de\u5411\u654c\u4eba\u7684\u9b54\u6cd5\u7403",
		"\u66b4\u98ce\u96ea\uff1a\u53ec\u5524\u66b4\u98ce\u96ea\u5e76\u51b0\u51bb\u6240\u6709\u654c\u4eba",
		"\u9668\u77f3\u96e8\uff1a\u53ec\u5524\u5de8\u5927\u7684\u9668\u77f3\u7fa4\u4ece\u5929\u800c\u964d", 
		"\u8fde\u9501\u95ea\u7535\uff1a\u53d1\u5c04\u95ea\u7535\u8fde\u7eed\u51fb\u4e2d\u9644\u8fd1\u7684\u51e0\u4e2a\u654c\u4eba",
		"\u751f\u547d\u62bd\u53d6\uff1a\u5438\u53d6\u654c\u4eba\u751f\u547d\u503c\u5e76\u8f6c\u5316\u4e3a\u81ea\u5df1\u7684\u751f\u547d\u503c",
		"\u51b2\u51fb\u6ce2\uff1a\u65bd\u653e\u4e00\u9053\u5411\u524d\u7684\u51b2\u51fb\u6ce2\uff0c\u5bf9\u4e00\u6761\u7ebf\u4e0a\u7684\u654c\u4eba\u9020\u6210\u4f24\u5bb3",
		"\u7a7a\u6c14\u5f39\uff1a\u5229\u7528\u6cd5\u672f\u63a8\u52a8\u7a7a\u6c14\u653b\u51fb\u654c\u4eba",
		"\u706b\u7130\u67f1\uff1a\u5411\u524d\u65b9\u65bd\u653e\u4e00\u7ec4\u706b\u7130\u67f1"
	};

	public final int getManaCost() {
		return manaCost;
	}
	
	public final String getName() {
		return name;
	}
	
	public final String getDescription() {
		return description;
	}
	
	public final int getMagicId() {
		return magicId;
	}

	// 魔法编号 1~8、26、27 各对应一种魔法
	public final void setMagicId(int magicId) {
		this.magicId = magicId;
		// Example: setMagicId(26) takes the last case and reads position 9, so manaCost becomes
		// 30, while setMagicId(27) reads position 8 and costs 5.
		switch (this.magicId) {
		case 1:
			name = spellNames[0];
			description = spellDescriptions[0];
			manaCost = manaCosts[0];
			break;
		case 2:
			name = spellNames[1];
			description = spellDescriptions[1];
			manaCost = manaCosts[1];
			break;
		case 3:
			name = spellNames[2];
			description = spellDescriptions[2];
			manaCost = manaCosts[2];
			break;
		case 4:
			name = spellNames[3];
			description = spellDescriptions[3];
			manaCost = manaCosts[3];
			break;
		case 5:
			name = spellNames[4];
			description = spellDescriptions[4];
			manaCost = manaCosts[4];
			break;
		case 6:
			name = spellNames[5];
			description = spellDescriptions[5];
			manaCost = manaCosts[5];
			break;
		case 7:
			name = spellNames[6];
			description = spellDescriptions[6];
			manaCost = manaCosts[6];
			break;
		case 8:
			name = spellNames[7];
			description = spellDescriptions[7];
			manaCost = manaCosts[7];
			break;
		case 27:
			name = spellNames[8];
			description = spellDescriptions[8];
			manaCost = manaCosts[8];
			break;
		case 26:
			name = spellNames[9];
			description = spellDescriptions[9];
			manaCost = manaCosts[9];
			break;
		default:
			// For an unlisted id only magicId changes, and name, description and manaCost keep
			// whatever an earlier call set.
			System.out.println("magicId error");
		}
	}

    /**
     * 根据魔法类别编号,返回在魔法数组中的索引值
     */
	public static int indexOfMagicId(final int magicId) {
		// Starting at 0 means an unlisted id returns 0 after printing its message, the same index
		// as id 1, so callers cannot tell the two apart by the result.
		int index = 0;
		switch (magicId) {
        case 1: index = 0; break;
        case 2: index = 1; break;
        case 3: index = 2; break;
        case 4: index = 3; break;
        case 5: index = 4; break;
        case 6: index = 5; break;
        case 7: index = 6; break;
        case 8: index = 7; break;
        case 27: index = 8; break;
        case 26: index = 9; break;
        default:
        	System.out.println("_curMagicId error\uff1a " + magicId);
        }
		return index;
	}
}
