/*
 * Loads multi-part animations from entries of /res/ani.bin into a 50-slot static cache and draws
 * one frame part by drawing each of its component sprites through the referenced FrameSet. load
 * reads the whole entry, stores it in cache[slot], then loads the sprite sheet named by its sheet
 * id with the same lock state. A later load of the same slot returns the cached object and only
 * refreshes the lock states. Lock state 1 keeps a slot; releaseUnused resets every other state to
 * 0, and releaseAll then frees the slots at 0, so calling them in that order frees everything not
 * locked.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.util.ResourceReader;

/**
 * 动画类 (Animation)
 * <p>
 * 管理一组帧序列，每帧由多个 Sprite 组合而成。
 * 支持 X/Y 翻转。通过静态缓存管理所有动画资源的加载与释放。
 */
public final class Animation {

	/** 引用的 Sprite 资源 ID */
	private short sheetId;
	/** 引用的 Sprite 精灵表 */
	private FrameSet sheet;
	/** 每个序列的组件数量 */
	private short[] partCounts;
	/** 组件 Sprite ID 表 [序列][组件] */
	private short[][] partIds;
	/** 组件 X 偏移量表 [序列][组件] */
	private byte[][] partOffsetX;
	/** 组件 Y 偏移量表 [序列][组件] */
	private byte[][] partOffsetY;
	/** 总序列数 */
	private short sequenceCount;
	/** 总帧数 */
	private short frameCount;
	/** 每帧的组件数量 */
	private short[] framePartCounts;
	/** 帧的组件索引表 [帧][组件] */
	private short[][] partIndices;

	/** 帧 ID 表 */
	public byte[] frameIds;
	/** 帧时间表 */
	public byte[] frameTimes;
	/** 帧扩展数组 A */
	public byte[] frameExtraA;
	/** 帧扩展数组 B */
	public byte[] frameExtraB;
	/** 帧扩展数组 C */
	public byte[] frameExtraC;
	/** 帧扩展数组 D */
	public byte[] frameExtraD;
	/** 帧扩展数组 E */
	public byte[] frameExtraE;
	/** 帧扩展数组 F */
	public byte[] frameExtraF;
	/** 包围盒 X */
	public short boundX;
	/** 包围盒 Y */
	public short boundY;
	/** 包围盒宽度 */
	public short boundW;
	/** 包围盒高度 */
	public short boundH;

	// ==================== 静态资源管理 ====================

	/** 动画资源缓存 */
	private static Animation[] cache = new Animation[50];
	/** 各槽位的锁定状态 */
	private static int[] lockStates = new int[50];

	/** 私有默认构造函数 */
	private Animation() {
	}

	// ==================== 实例方法 ====================

	/** 获取总帧数 */
	public final short getFrameCount() {
		return this.frameCount;
	}

	/**
	 * 获取某帧的组件数量
	 * @param frameIndex 帧索引
	 */
	public final short getFramePartCount(int frameIndex) {
		return this.framePartCounts[frameIndex];
	}

	/**
	 * 绘制指定帧的所有组件
	 * @param g       图形上下文
	 * @param x       屏幕 X 坐标
	 * @param y       屏幕 Y 坐标
	 * @param frameId 逻辑帧 ID（低16位有效，bit31=X翻转，bit30=Y翻转）
	 * @param partIdx 组件索引
	 * @param flags   翻转标志
	 */
	public final void draw(Graphics g, int x, int y, int frameId, int partIdx, int flags) {
		// Bits 31 and 30 are kept in place, not shifted, so they can be ORed straight into each
		// component's frame id below; the low 16 bits then index partIndices.
		int flipX = frameId & 0x80000000;
		int flipY = frameId & 0x40000000;
		frameId &= 0x0000FFFF;

		// A frame entry names a sequence, not a sprite: partIndices[frame][part] selects the row
		// of partCounts, partIds and the offset tables whose components are all drawn.
		int animIdx = this.partIndices[frameId][partIdx];
		int count = this.partCounts[animIdx];
		// An exception from any component is caught below, so the remaining components of this
		// part are skipped but the caller carries on.
		try {
			for (int i = 0; i < count; i++) {
				/* 低24位为 Sprite 帧 ID */
				int spriteFrameId = (this.partIds[animIdx][i] & 0x00FFFFFF);
				// Masking keeps the stored id's own bits 14 and 15, which SpriteSheet.paintFrame
				// combines by XOR with bits 31 and 30 added below; a part stored mirrored and
				// drawn with flipX ends up unmirrored.
				int spriteFrameHigh = 0 | (spriteFrameId & 0x00FFFFFF);
				/* 翻转计算 */
				int dx, dy;
				dx = (int) this.partOffsetX[animIdx][i];
				// Offsets mirror around the anchor: a component at dx = 5 lands at x - 5 when the
				// frame is flipped horizontally.
				if (flipX != 0)
					dx = -dx;
				dy = (int) this.partOffsetY[animIdx][i];
				if (flipY != 0)
					dy = -dy;
				/* 添加翻转标志并绘制 */
				spriteFrameHigh |= flipX;
				spriteFrameHigh |= flipY;
				this.sheet.paintFrame(g, x + dx, y + dy, spriteFrameHigh, flags, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ==================== 静态资源管理方法 ====================

	/**
	 * 将所有未锁定的槽位标记为未使用
	 */
	public static void releaseUnused() {
		for (int i = 0; i < lockStates.length; i++) {
			// State 1 means locked and survives; every other state drops to 0, which is what
			// releaseAll looks for.
			if (lockStates[i] != 1)
				lockStates[i] = 0;
		}
		FrameSet.releaseUnlocked();
	}

	/**
	 * 释放所有未使用的动画资源对象
	 */
	public static void releaseAll() {
		for (int i = 0; i < lockStates.length; i++) {
			// Only slots at state 0 that hold an object are freed, so releaseUnused must run first
			// for non-locked slots to be released.
			if (lockStates[i] != 0 || cache[i] == null)
				continue;

			Animation ani = cache[i];
			// Clearing the fields, not just the slot, lets the arrays be collected even while
			// other code still holds this Animation.
			ani.frameIds = null;
			ani.frameTimes = null;
			ani.frameExtraA = null;
			ani.frameExtraB = null;
			ani.frameExtraC = null;
			ani.frameExtraD = null;
			ani.frameExtraE = null;
			ani.frameExtraF = null;
			for (int j = 0; j < ani.partIndices.length; j++)
				ani.partIndices[j] = null;
			ani.partIndices = null;
			for (int j = 0; j < ani.partIds.length; j++) {
				ani.partIds[j] = null;
				ani.partOffsetX[j] = null;
				ani.partOffsetY[j] = null;
			}
			ani.partIds = null;
			ani.partOffsetX = null;
			ani.partOffsetY = null;
			ani.partCounts = null;
			ani.framePartCounts = null;
			ani.sheet = null;
			cache[i] = null;
		}
		// The sheet cache is flushed only after every freed animation has dropped its sheet field.
		FrameSet.flushCache();
	}

	/**
	 * 检查指定槽位是否处于锁定状态
	 * @param group 槽号
	 * @param slot  未使用
	 * @return 锁定返回 true
	 */
	public static boolean isLoaded(int group, int slot) {
		if (lockStates[group] == 1)
			return true;
		return false;
	}

	/**
	 * 获取已缓存的动画资源对象
	 * @param slot 槽号
	 * @return Animation 对象
	 */
	public static Animation getCached(int slot) {
		// Returns null for an empty or freed slot; slot must lie in 0..49.
		return cache[slot];
	}

	/**
	 * 加载动画资源
	 * @param slot      槽号
	 * @param lockState 锁定状态
	 * @return 加载完成的 Animation 对象
	 */
	public static Animation load(int slot, int lockState) {
		// A collection runs before every load, cache hits included.
		System.gc();
		Animation ani;
		InputStream dis;
		if (cache[slot] != null) {
			// A locked slot stays locked even when a later caller passes a different lock state.
			if (lockStates[slot] != 1) {
				lockStates[slot] = lockState;
			}
			// The sheet's lock is refreshed on every hit, so an animation reused after
			// releaseUnused keeps its sprites as well.
			FrameSet.touchCache(cache[slot].sheetId, lockState);
			return cache[slot];
		}
		ani = new Animation();
		/*--- 读取动画索引 ---*/
		try {
			// The slot number is also the entry index in /res/ani.bin; the first byte is skipped
			// and the second names the sprite sheet.
			dis = ResourceReader.openStream("/res/ani.bin", slot);
			ResourceReader.readByte(dis);
			int spriteId = ResourceReader.readByte(dis);
			ani.sheetId = (short) spriteId;
			// Sequence table: a short count, then per sequence a short component count followed,
			// per component, by a short sprite frame id and signed byte x and y offsets.
			ani.sequenceCount = ResourceReader.readShort(dis);
			ani.partCounts = new short[ani.sequenceCount];
			ani.partIds = new short[ani.sequenceCount][];
			ani.partOffsetX = new byte[ani.sequenceCount][];
			ani.partOffsetY = new byte[ani.sequenceCount][];
			for (int i = 0; i < ani.sequenceCount; i++) {
				ani.partCounts[i] = ResourceReader.readShort(dis);
				ani.partIds[i] = new short[ani.partCounts[i]];
				ani.partOffsetX[i] = new byte[ani.partCounts[i]];
				ani.partOffsetY[i] = new byte[ani.partCounts[i]];
				for (int j = 0; j < ani.partCounts[i]; j++) {
					ani.partIds[i][j] = ResourceReader.readShort(dis);
					ani.partOffsetX[i][j] = ResourceReader.readByte(dis);
					ani.partOffsetY[i][j] = ResourceReader.readByte(dis);
				}
			}
			// Frame table: per frame an id, a time and two extra bytes, then a flag byte; four
			// more bytes follow only when the flag is positive, otherwise C to F stay 0.
			ani.frameCount = ResourceReader.readShort(dis);
			ani.frameIds = new byte[ani.frameCount];
			ani.frameTimes = new byte[ani.frameCount];
			ani.frameExtraA = new byte[ani.frameCount];
			ani.frameExtraB = new byte[ani.frameCount];
			ani.frameExtraC = new byte[ani.frameCount];
			ani.frameExtraD = new byte[ani.frameCount];
			ani.frameExtraE = new byte[ani.frameCount];
			ani.frameExtraF = new byte[ani.frameCount];
			ani.framePartCounts = new short[ani.frameCount];
			ani.partIndices = new short[ani.frameCount][];
			for (int i = 0; i < ani.frameCount; i++) {
				ani.frameIds[i] = ResourceReader.readByte(dis);
				ani.frameTimes[i] = ResourceReader.readByte(dis);
				ani.frameExtraA[i] = ResourceReader.readByte(dis);
				ani.frameExtraB[i] = ResourceReader.readByte(dis);
				byte hasExtra = ResourceReader.readByte(dis);
				if (hasExtra > 0) {
					ani.frameExtraC[i] = ResourceReader.readByte(dis);
					ani.frameExtraD[i] = ResourceReader.readByte(dis);
					ani.frameExtraE[i] = ResourceReader.readByte(dis);
					ani.frameExtraF[i] = ResourceReader.readByte(dis);
				} else {
					ani.frameExtraC[i] = 0;
					ani.frameExtraD[i] = 0;
					ani.frameExtraE[i] = 0;
					ani.frameExtraF[i] = 0;
				}
				ani.framePartCounts[i] = ResourceReader.readShort(dis);
				ani.partIndices[i] = new short[ani.framePartCounts[i]];
				for (int j = 0; j < ani.framePartCounts[i]; j++) {
					// Part indices are stored as unsigned bytes, so a read of -1 becomes 255,
					// allowing up to 256 sequences.
					ani.partIndices[i][j] = (short) ResourceReader.readByte(dis);
					if (ani.partIndices[i][j] < 0)
						ani.partIndices[i][j] += 256;
				}
			}
			// Four shorts closing the entry give the bounding box.
			ani.boundX = ResourceReader.readShort(dis);
			ani.boundY = ResourceReader.readShort(dis);
			ani.boundW = ResourceReader.readShort(dis);
			ani.boundH = ResourceReader.readShort(dis);
			cache[slot] = ani;
			dis.close();
			/* 加载依赖的 Sprite 资源 */
			ani.sheet = FrameSet.load(ani.sheetId, lockState);
			lockStates[slot] = lockState;
		} catch (Exception e) {
			e.printStackTrace();
			// Any read failure returns null, which callers must check.
			return null;
		}

		return ani;
	}
}
