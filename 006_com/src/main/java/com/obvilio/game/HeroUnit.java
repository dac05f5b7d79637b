/*
 * Handles a dropped equipment item. rollAndPlace draws or forces an item id, which applyItem
 * decodes into grade, kind2, ownerTag, slot2 and bonus fields, before placing the item at tx, ty.
 * launchAt throws the item on a straight line that step follows until renderX reaches zero.
 * respawnHero attaches the item to the hero on contact, and sends it away when lifeTicks runs out
 * or the item is far from the hero. The decoded fields also drive the names, the slot and tooltip
 * drawing, and the two-byte save record.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.SpriteSheet;
import com.obvilio.util.ResourceUtil;
import com.obvilio.util.UiDraw;

public final class HeroUnit extends GameObject
{
	public HeroUnit(int id, SpriteSheet sheet)
	{
		super(id, sheet);
	}
	
	/**
	 * Each row is a level tier giving percent odds for ownerTag 1 to 5; each row sums to 100 and
	 * is read as running totals by sumRow.
	 */
	private static int[][] gradeChances = new int[][] {
		{80, 15, 5, 0, 0}, 
		{35, 45, 15, 3, 2}, 
		{20, 50, 20, 5, 5},
		{0, 25, 45, 20, 10},
		{0, 15, 50, 20, 15}, 
		{0, 5, 35, 40, 20}, 
		{0, 0, 20, 50, 30}
	};
	
	/**
	 * Each row is a level tier giving percent odds for kind2 0 to 2; each of these rows also sums
	 * to 100.
	 */
	private static int[][] kindChances = new int[][] {
		{70, 30, 0},
		{60, 38, 2}, 
		{50, 45, 5},
		{40, 50, 10},
		{30, 45, 25},
		{15, 40, 45},
		{0, 35, 65}
	};
	
	public void copyFrom(HeroUnit other)
	{
		if (GameCanvas.verifyChecksum17())
		{
			return;
		}
		
		grade = other.grade;
		slot2 = other.slot2;
		kind2 = other.kind2;
		ownerTag = other.ownerTag;
		attackBonus = other.attackBonus;
		defenseBonus = other.defenseBonus;
		hpBonus = other.hpBonus;
		itemId = other.itemId;
		equipped = other.equipped;
		hero.recalcStats(false);
	}
	
	public void launchAt(GameObject src)
	{
		setFrame(slot2);
		int oldX = posX;
		posX = src.posX;
		// Positions are in 1/1024-pixel units, as drawTooltip shifts them by 10, so this starts
		// the item 24 pixels above the source.
		posY = src.posY - 24576;
		speed = 10240;
		// The landing point sits on the other side of the source: 30 pixels left when the item was
		// at or right of the source, 26 pixels right otherwise.
		int tx = src.posX + (((oldX - src.posX) >= 0) ? -30720 : 26624);
		int ty = src.posY + 15360;
		nextX = posX;
		nextY = posY;
		nextX = tx - nextX;
		nextY = ty - nextY;
		int dx = 0;
		int dy = 0;
		dx = nextX < 0 ? -nextX : nextX;
		dy = nextY < 0 ? -nextY : nextY;
		if (dx == 0) {
			dx = 1;
		}
		if (dy == 0) {
			dy = 1;
		}
		int vx = 0;
		int vy = 0;
		if (speed == 0) {
			System.out.println("Speed error");
			speed = 10240;
		}
		// The longer axis moves a full speed each step and sets the step count, and the other axis
		// has its distance split over those steps. For example, dx 30720 and dy 10000 give vx 3,
		// nextX ±10240 and nextY ±3333.
		if (dx > dy) {
			if ((vx = dx / speed) == 0) {
				vx = 1;
			}
			nextX = speed * (nextX / (dx));
			nextY = (nextY / dy) * (dy /  vx);
		} else {
			if ((vy = dy /speed) == 0) {
				vy = 1;
			}
			nextY = speed * (nextY / dy);
			nextX = (nextX / dx) * (dx /  vy);
			
			
		}
		renderX = (dx > dy) ? vx : vy;
		lifeTicks = 20;
	}
	
	private static int sumRow(int[][] table, int row, int count)
	{
		int sum = 0;
		for (int i = 0 ; i < count ; i++) {
			sum += table[row][i];
		}
		
		return sum;
	}
	
	public String getName()
	{
		// Ids above 94 are the five skull pieces; other ids index the 25 names by grade and
		// ownerTag, so grade 2 with ownerTag 3 gives entry 12.
		if (itemId > 94) {
			return "古尔丹头骨碎片之" + partNames[itemId - 95];
		} else {
			return weaponNames[grade * 5 + ownerTag - 1];
		}
	}
	
	public String getDescription()
	{
		if (itemId > 94) {
			return "古尔丹的头骨碎片，共分为五件，集齐后拥有巨大的神秘力量";
		} else {
			return weaponDescriptions[grade * 5 + ownerTag - 1];
		}
	}
	
	public void writeState(byte[] data, int offset)
	{
		// Writes two bytes, a 1 marker and then the item id, only when the item is equipped;
		// otherwise the bytes stay as they were, and readState treats anything but 1 as empty.
		if (equipped) {
			data[offset] = 1;
			data[offset + 1] = (byte) itemId;
		}
	}
	
	public void readState(byte[] data, int offset)
	{
		if (GameCanvas.verifyChecksum10())
		{
			return;
		}
		
		int empty = ResourceUtil.bytesToInt(data, offset, 1);
		if (empty == 1) {
			equipped = true;
			itemId = ResourceUtil.bytesToInt(data, offset + 1, 1);
			applyItem(itemId);
		} else {
			equipped = false;
		}
	}
	
	public void render(Graphics g, int mapX, int wy)
	{
		super.render(g, mapX, wy);
	}
	
	private void setTierColor(Graphics g)
	{
		switch (kind2)
		{
		case 1:
			g.setColor(0x42FFC2);
			break;
		case 2:
			g.setColor(0xFF4521);
			break;
		case 3:
			g.setColor(0xA800FF);
			break;
		default:
			g.setColor(0);
		}
	}
	
	public void drawSlot(Graphics g, int x, int y)
	{
		setTierColor(g);
		g.fillRect(x, y, 12, 12);
		// slot2 holds even values up to 28, so half of it stays within the 15 slot icons.
		Stage.images[3].paintAt(g, x, y, slotIcons[slot2 / 2],0);
		Stage.images[0].paintAt(g, x - 2, y - 9, getIconId(),0);
		UiDraw.drawNumber(g, Stage.images[0], x + 5, y - 9 - 2, ownerTag, false, true);
	}
	
	public void drawTooltip(Graphics g, int x, int y)
	{
		int sx = (posX >> 10) - x;
		int sy = (posY >> 10) - y;
		sy -= 16;
		g.setColor(0);
		g.fillRect(sx - 36, sy - 80, 53, 55);
		g.setColor(0x343427);
		g.drawRoundRect(sx - 37, sy - 81, 54, 57, 3, 3);
		g.drawLine(sx - 35, sy - 54, sx + 16, sy - 54);
		g.setColor(0xAEAEAE);
		g.drawRoundRect(sx - 36, sy - 81, 53, 56, 2, 2);
		Stage.images[0].paintAt(g, sx - 30, sy - 76,4,0);
		Stage.images[0].paintAt(g, sx - 30, sy - 49,4,0);
		setTierColor(g);
		g.fillRect(sx - 27, sy - 73, 12, 12);
		Stage.images[3].paintAt(g, sx - 27, sy - 73, slotIcons[slot2 / 2],0);
		Stage.images[0].paintAt(g, sx - 5, sy - 70, getIconId(),0);
		UiDraw.drawNumber(g, Stage.images[0], sx + 5, sy - 71, ownerTag, false, true);
		byte partIcon;
		switch (grade) {
		case 0:
			partIcon = 4;
			break;
		case 1:
		case 2: 
		case 3: 
			partIcon = 5;
			break;
		case 4: 
			partIcon = ownerTag > 0 ? partIcons[ownerTag - 1] : 4; 
			break;
		default: 
			partIcon = 4;
			break;
		}
		Stage.images[1].paintAt(g, sx - 27, sy - 46, partIcon,0);
		// bonusValue is static, so each tooltip shows the value stored by the last unit that
		// attached; the icon shows its sign and the number shows its size.
		if (bonusValue >= 0) {
			Stage.images[0].paintAt(g, sx - 8, sy - 45, 40,0);
		} else {
			Stage.images[0].paintAt(g, sx - 8, sy - 45, 37,0);
		}
		UiDraw.drawNumber(g, Stage.images[0], sx, sy - 44, Math.abs(bonusValue), false, true);
		SpriteSheet.get(13).asset.paint(g, sx + 1, sy - 25,23);
	}
	
	public void respawnHero()
	{
		lifeTicks--;
		// An odd orientation marks the leaving animation: the unit can no longer be picked up, and
		// once the animation ends it holds its last frame and deactivates.
		if ((orientation % 2) != 0) {
			if (isAnimEnded()) {
				frameTick = frameCount - 1;
				deactivate();
			}
			
			return;
		}
		
		if (hero.attachedUnit == null) {
			// Pick-up needs contact and a finished flight, and only one unit can be attached at a
			// time; attaching stores the slot difference in bonusValue.
			if (collidesWith(hero, 0) && renderX <= 0) {
				hero.attachedUnit = this;
				bonusValue = getAttackDiff();
			}
			else if (!overlaps((hero.posX >> 10) + hero.boxLeft - 160, (hero.posY >> 10) + hero.boxTop - 213, (hero.posX >> 10) + hero.boxRight + 160, (hero.posY >> 10) + hero.boxBottom + 213)) 
			{
				// The test box is the hero's own box widened by 160 pixels on each side and 213
				// above and below; a unit outside it leaves.
				dropAway();
			}
		} else {
			if (!(collidesWith(hero, 0)) && hero.attachedUnit == this) {
				hero.attachedUnit = null;
			}
		}
		
		// Expiry waits for the flight to finish, and it releases the hero's hold before the unit
		// leaves.
		if (lifeTicks <= 0 && renderX <= 0) 
		{
			if (hero.attachedUnit == this)
			{
				hero.attachedUnit = null;
			}
			dropAway();
		}
	}
	
	public void step()
	{
		advanceFrame();
		if (renderX > 0)
		{
			renderX--;
		} else {
			moveAccel = 0;
			nextY = 0;
			nextX = 0;
		}
		velX = nextX;
		velY = nextY;
		posX += velX;
		posY += velY;
		motionState = posY;
	}
	
	private void dropAway()
	{
		setFrame(orientation + 1);
	}
	
	private byte getIconId()
	{
		switch (kind2)
		{
		case 0:
		default:
			return 51;
		case 1:
			return 53;
		case 2:
		case 3:
			return 52;
		}
	}
	
	public void rollAndPlace(int tx, int ty, int forceId, int heroLevel)
	{
		if (forceId == 0) {
			int equipRoll = UiDraw.randomIndex(100);
			int qualityRoll = UiDraw.randomIndex(100);	
			int tier = 0;
			
			// Levels map to tiers in steps of five: up to 5 is tier 0, 26 to 30 is tier 5, and
			// anything above 30 is tier 6.
			if (heroLevel <= 5) tier = 0;
			else if (heroLevel <=  10) tier = 1;
			else if (heroLevel <=  15) tier = 2;
			else if (heroLevel <=  20) tier = 3;
			else if (heroLevel <= 25) tier = 4;
			else if (heroLevel <=  30) tier = 5;
			else tier = 6;
			// The running totals turn the row into bands; for tier 1, a roll of 50 is not below 35
			// but is below 80, so ownerTag is 2.
			if (equipRoll < sumRow(gradeChances, tier, 1)) {
				ownerTag = 1;
			} else if (equipRoll < sumRow(gradeChances, tier, 2)) {
				ownerTag = 2;
			} else if (equipRoll < sumRow(gradeChances, tier, 3)) {
				ownerTag = 3;
			} else if (equipRoll < sumRow(gradeChances, tier, 4)) {
				ownerTag = 4;
			} else {
				ownerTag = 5;
			}
			
			// For tier 1, a roll of 99 is not below 60 + 38, so kind2 is 2.
			if (qualityRoll < sumRow(kindChances, tier, 1)) {
				kind2 = 0;
			} else if (qualityRoll < sumRow(kindChances, tier, 2)) {
				kind2 = 1;
			} else {
				kind2 = 2;
			}
			grade = UiDraw.randomIndex(5);
			// Packs the three draws into one id, the reverse of applyItem's decoding: grade 3,
			// kind2 1 and ownerTag 2 give 51, and the largest reachable id is 74, the last
			// itemTable row.
			itemId = grade * 15 + kind2 * 5 + (ownerTag - 1);
			if (ownerTag == 0) {
				System.out.println("Equip grade error:" + ownerTag);
			}
			// forceId 0 means roll; any other value is applied as given, so id 0 itself can only
			// come from a roll.
			applyItem(itemId);
		} else {
			applyItem(forceId);
		}
		
		placeAt(slot2, tx, ty);
		lifeTicks = 200;
	}
	
	private void applyItem(int id)
	{
		if (GameCanvas.verifyChecksum17())
		{
			return;
		}
		
		itemId = id;
		int[] cfg = null;
		
		// Ids 95 to 99 read equipStats row id - 95 and get kind2 3 and ownerTag 0. Lower ids read
		// itemTable and split as id = grade*15 + kind2*5 + ownerTag - 1.
		if (itemId > 94) {
			grade = id - 95;
			kind2 = 3;
			ownerTag = 0;
			slot2 = equipStats[id - 95][0];
			attackBonus = equipStats[id - 95][1];
			defenseBonus = equipStats[id - 95][2];
			hpBonus = equipStats[id - 95][3];
		} else {
			cfg = itemTable[id];
			grade = id / 15;
			kind2 = (id % 15) / 5;
			ownerTag = (id % 15) % 5 + 1;
			slot2 = cfg[0];
			attackBonus = cfg[1];
			defenseBonus = cfg[2];
			hpBonus = cfg[3];
		}
	}
	
	public int getHpBonus()
	{
		if (GameCanvas.verifyChecksum17())
		{
			return 0;
		}
		
		return hpBonus;
	}
	
	// difference against the item the hero wears in the same slot
	public int getAttackDiff()
	{
		// grade is used as the hero's equipment slot index, and the difference is taken in
		// defenseBonus; an empty slot returns the full value.
		if (hero.equipment[grade].equipped) {
			return defenseBonus - hero.equipment[grade].defenseBonus;
		}
		
		return defenseBonus;
	}
	//DATA
	private int itemId;
	
	public int grade;
	
	public int kind2;
	
	private int slot2;
	
	private int speed;
	
	private int nextX, nextY, moveAccel, motionState;
	
	public int attackBonus;
	
	public int defenseBonus;
	
	private int hpBonus;
	
	public boolean equipped;
	
	// counts down each update; the item drops away at zero
	private int lifeTicks;
	
	private static int bonusValue;
	
	private static String[] weaponNames = new String[] {"长剑", "角斗士之握", "嗜血者", "巨龙之爪", "麦迪文符文剑", "步兵头盔", "大法师之帽", "力量头盔", "麦迪文符文头盔", "冰雪头盔", "士兵战甲", "角斗士的铠甲", "大法师长袍", "麦迪文符文长袍", "沸腾的生命长袍", "步兵长靴", "角斗士之靴", "大法师长靴", "黑龙靴", "麦迪文符文靴", "攻击之戒", "防御之戒", "黑暗之戒", "永恒之戒", "光芒之指"};
	
	private static String[] weaponDescriptions = new String[] {"普通的攻击武器。", "角斗士习惯使用的武器。", "曾杀死了上百人的利器。", "用巨龙的铁爪打造，攻击力极强。", "被注入了魔法的武器。", "普通的头盔。", "法师用的防御帽，防御较低。", "精钢打造的头盔，有很强的防御力。", "被注入了魔法的头盔。", "冰雪中形成的稀有头盔。", "普通战士的防御甲。", "角斗士使用的铠甲，能抵御一般伤害。", "法师的长袍，有魔法能抵御较强的伤害。", "被注入了魔法的铠甲。", "传说中的红龙之皮打造，防御力超强。", "普通战士的长靴。", "用黑铁防御脚腕的战靴。", "皮制长靴，防御力很强。", "稀有的黑龙皮制成的战靴。", "被注入了魔法的战靴。", "佩带后能有效提升攻击力。", "佩带后能有效提升防御力。", "使佩带者能有效提升攻击力。", "使佩带者能有效提升防御力。", "使佩带者能有效提升超强攻击力。"};
	
	private static byte[][] equipStats = new byte[][] {{4, 0, 1, 0}, {10, 1, 1, 0}, {16, 1, 1, 0}, {22, 1, 1, 0}, {28, 0, 1, 0}};
	
	private static String[] partNames = new String[] {"剑", "盔", "甲", "靴", "戒"};
	
	private static byte[] partIcons = new byte[] {4, 5, 4, 5, 4};
	
	private static byte[] slotIcons = new byte[] {0, 1, 2, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
	
	/**
	 * Indexed by item id 0 to 74, each row holds slot2, attackBonus, defenseBonus and hpBonus in
	 * the order applyItem reads them.
	 */
	private static int[][] itemTable = new int[][] {{0, 0, 1, 0x64}, {0, 0, 2, 0x190}, {2, 0, 3, 0x384}, {2, 0, 5, 0x640}, {4, 0, 8, 0x9c4}, {0, 0, 2, 0xc8}, {0, 0, 4, 0x258}, {2, 0, 6, 0x4b0}, {2, 0, 10, 0x7d0}, {4, 0, 0x10, 0xbb8}, {0, 0, 3, 0x12c}, {0, 0, 6, 0x320}, {2, 0, 9, 0x4b0}, {2, 0, 0xf, 0x960}, {4, 0, 0x18, 0xdac}, {6, 1, 1, 0x64}, {6, 1, 2, 0x190}, {8, 1, 3, 0x384}, {8, 1, 4, 0x640}, {0xa, 1, 5, 0x9c4}, {6, 1, 2, 0xc8}, {6, 1, 3, 0x258}, {8, 1, 4, 0x4b0}, {8, 1, 5, 0x7d0}, {0xa, 1, 6, 0xbb8}, {6, 1, 3, 0x12c}, {6, 1, 4, 0x320}, {8, 1, 5, 0x4b0}, {8, 1, 6, 0x960}, {0xa, 1, 7, 0xdac}, {0xc, 1, 2, 0x64}, {0xc, 1, 3, 0x190}, {0xe, 1, 4, 0x384}, {0xe, 1, 5, 0x640}, {0x10, 1, 6, 0x9c4}, {0xc, 1, 3, 0xc8}, {0xc, 1, 5, 0x258}, {0xe, 1, 7, 0x4b0}, {0xe, 1, 9, 0x7d0}, {0x10, 1, 0xb, 0xbb8}, {0xc, 1, 4, 0x12c}, {0xc, 1, 7, 0x320}, {0xe, 1, 0xa, 0x4b0}, {0xe, 1, 0xd, 0x960}, {0x10, 1, 0x10, 0xdac}, {0x12, 1, 1, 0x64}, {0x12, 1, 2, 0x190}, {0x14, 1, 3, 0x384}, {0x14, 1, 4, 0x640}, {0x16, 1, 5, 0x9c4}, {0x12, 1, 2, 0xc8}, {0x12, 1, 3, 0x258}, {0x14, 1, 4, 0x4b0}, {0x14, 1, 5, 0x7d0}, {0x16, 1, 6, 0xbb8}, {0x12, 1, 3, 0x12c}, {0x12, 1, 4, 0x320}, {0x14, 1, 5, 0x4b0}, {0x14, 1, 6, 0x960}, {0x16, 1, 7, 0xdac}, {0x18, 0, 1, 0x3e8}, {0x18, 1, 1, 0x3e8}, {0x1a, 0, 2, 0x3e8}, {0x1a, 1, 2, 0x3e8}, {0x1c, 0, 3, 0x3e8}, {0x18, 0, 2, 0x9c4}, {0x18, 1, 2, 0x9c4}, {0x1a, 0, 3, 0x9c4}, {0x1a, 1, 3, 0x9c4}, {0x1c, 0, 4, 0x9c4}, {0x18, 0, 4, 0x1388}, {0x18, 1, 4, 0x1388}, {0x1a, 0, 7, 0x1388}, {0x1a, 1, 7, 0x1388}, {0x1c, 0, 0xa, 0x1388}};
}
