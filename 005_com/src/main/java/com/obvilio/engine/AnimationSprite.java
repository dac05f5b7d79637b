/*
 * Loads animation records from a packed resource file, keeps up to 50 of them in a static cache by
 * id, and draws a frame by placing each of its parts through a SpriteSheet. Each frame holds, per
 * group, an index into a list of part sequences, and each part has a sprite id and x/y offsets
 * from the anchor. Cache lifetime is managed in three steps: markAllUnused resets the state of
 * every unpinned entry to 0, load sets the state of each animation that is still wanted, and
 * purgeUnused frees every cached entry left at 0. Both cache passes also run the matching
 * SpriteSheet pass.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.ui.ResourceReader;

public final class AnimationSprite {
	/**
	 * Per-id cache state: 1 pins the entry so markAllUnused never clears it, 0 makes it eligible
	 * for purgeUnused, and other values are whatever flag load last received.
	 */
	private static int[] lockStates = new int[50];
	private static AnimationSprite[] cache = new AnimationSprite[50];
	/**
	 * Each sequence is a list of parts; partSprites, partOffsetX and partOffsetY are indexed
	 * [sequence][part].
	 */
	private short sequenceCount;
	private short[] partCounts;
	private short[][] partSprites;
	private byte[][] partOffsetX;
	private byte[][] partOffsetY;
	private short frameCount;
	private short[] frameEntryCounts;
	/**
	 * frameEntries[frame][group] holds a sequence index read as an unsigned byte, so it lies in
	 * 0..255.
	 */
	private short[][] frameEntries;
	public byte[] frameLeft;
	public byte[] frameTop;
	public byte[] frameRight;
	public byte[] frameBottom;
	/**
	 * Stays all zero for a frame whose record stores no hitbox.
	 */
	public byte[] frameBoxLeft;
	public byte[] frameBoxTop;
	public byte[] frameBoxRight;
	public byte[] frameBoxBottom;
	public short boundX;
	public short boundY;
	public short boundWidth;
	public short boundHeight;
	private short resourceId;
	public SpriteSheet atlas;

	private AnimationSprite() {
	}

	public final short getFrameCount() {
		return frameCount;
	}

	public final short getFrameEntryCount(int frame) {
		return frameEntryCounts[frame];
	}

	/**
	 * The low 16 bits of frame select the frame, bit 31 mirrors horizontally and bit 30
	 * vertically. For example, frame 0x80000003 draws frame 3 mirrored, so a part stored at dx 5
	 * is drawn at x - 5. Exceptions are caught and the resource id is printed.
	 */
	public final void drawFrame(Graphics g, int x, int y, int frame, int group,
			int idx) {
		// The two top bits of frame request horizontal and vertical flipping
		int flipX = frame & -2147483648;
		int flipY = frame & 1073741824;
		short entryIdx = frameEntries[frame & 65535][group];
		short entryCount = partCounts[entryIdx];
		try {
			for (int i = 0; i < entryCount; i++) {
				// Keeping only the low 24 bits leaves the top bits free for the flip flags ORed in
				// below, so the sheet flips each part too.
				int spriteId = partSprites[entryIdx][i] & 16777215;
				int dx = partOffsetX[entryIdx][i];
				if (flipX != 0) {
					dx = -dx;
				}
				int dy = partOffsetY[entryIdx][i];
				if (flipY != 0) {
					dy = -dy;
				}
				atlas.drawFrame(g, x + dx, y + dy, spriteId | flipX | flipY,
						idx, 0);
			}
			return;
		} catch (Exception ex) {
			System.out.println(resourceId);
			ex.printStackTrace();
		}
	}

	/**
	 * Leaves pinned entries (state 1) untouched, so they survive the next purgeUnused.
	 */
	public static void markAllUnused() {
		for (int i = 0; i < lockStates.length; i++) {
			if (lockStates[i] != 1) {
				lockStates[i] = 0;
			}
		}
		SpriteSheet.markAllUnused();
	}

	public static void purgeUnused() {
		for (int i = 0; i < lockStates.length; i++) {
			// The arrays are nulled one by one, so their memory can be reclaimed even while other
			// references to this object remain.
			if (lockStates[i] == 0 && cache[i] != null) {
				AnimationSprite anim = cache[i];
				anim.frameLeft = null;
				anim.frameTop = null;
				anim.frameRight = null;
				anim.frameBottom = null;
				anim.frameBoxLeft = null;
				anim.frameBoxTop = null;
				anim.frameBoxRight = null;
				anim.frameBoxBottom = null;
				for (int j = 0; j < anim.frameEntries.length; j++) {
					anim.frameEntries[j] = null;
				}
				anim.frameEntries = null;
				for (int j = 0; j < anim.partSprites.length; j++) {
					anim.partSprites[j] = null;
					anim.partOffsetX[j] = null;
					anim.partOffsetY[j] = null;
				}
				anim.partSprites = null;
				anim.partOffsetX = null;
				anim.partOffsetY = null;
				anim.partCounts = null;
				anim.frameEntryCounts = null;
				anim.atlas = null;
				cache[i] = null;
			}
		}
		SpriteSheet.freeUnused();
	}

	public static boolean isPinned(int id, int flag) {
		if (lockStates[id] == 1) {
			return true;
		}
		return false;
	}

	public static AnimationSprite getCached(int id) {
		return cache[id];
	}

	/**
	 * id must be below 50, and cache[id] is read before the try block, so a larger id throws out
	 * of load instead of returning null. On a cache hit, only the lock state is updated (never for
	 * a pinned entry) and the sheet's use is refreshed. On a miss, the record at id is parsed into
	 * a new object. Any read failure returns null.
	 */
	public static AnimationSprite load(int id, int flag) {
		if (cache[id] != null) {
			if (lockStates[id] != 1) {
				lockStates[id] = flag;
			}
			SpriteSheet.setLastUsed(cache[id].resourceId, flag);
			return cache[id];

		}
		AnimationSprite anim = new AnimationSprite();
		try {
			String file = "/res/ani.bin";
			InputStream is = ResourceReader.openStreamAt(file, id);
			// The first byte of the record is read and discarded.
			ResourceReader.readByte(is);
			// This id selects the sprite sheet loaded at the end.
			anim.resourceId = (short) ResourceReader.readByte(is);
			anim.sequenceCount = ResourceReader.readShort(is);
			anim.partCounts = new short[anim.sequenceCount];
			anim.partSprites = new short[anim.sequenceCount][];
			anim.partOffsetX = new byte[anim.sequenceCount][];
			anim.partOffsetY = new byte[anim.sequenceCount][];
			for (int seq = 0; seq < anim.sequenceCount; seq++) {
				anim.partCounts[seq] = ResourceReader.readShort(is);
				anim.partSprites[seq] = new short[anim.partCounts[seq]];
				anim.partOffsetX[seq] = new byte[anim.partCounts[seq]];
				anim.partOffsetY[seq] = new byte[anim.partCounts[seq]];
				for (int part = 0; part < anim.partCounts[seq]; part++) {
					anim.partSprites[seq][part] = ResourceReader.readShort(is);
					anim.partOffsetX[seq][part] = ResourceReader.readByte(is);
					anim.partOffsetY[seq][part] = ResourceReader.readByte(is);
				}
			}
			anim.frameCount = ResourceReader.readShort(is);
			anim.frameLeft = new byte[anim.frameCount];
			anim.frameTop = new byte[anim.frameCount];
			anim.frameRight = new byte[anim.frameCount];
			anim.frameBottom = new byte[anim.frameCount];
			anim.frameBoxLeft = new byte[anim.frameCount];
			anim.frameBoxTop = new byte[anim.frameCount];
			anim.frameBoxRight = new byte[anim.frameCount];
			anim.frameBoxBottom = new byte[anim.frameCount];
			anim.frameEntryCounts = new short[anim.frameCount];
			anim.frameEntries = new short[anim.frameCount][];
			for (int frame = 0; frame < anim.frameCount; frame++) {
				anim.frameLeft[frame] = ResourceReader.readByte(is);
				anim.frameTop[frame] = ResourceReader.readByte(is);
				anim.frameRight[frame] = ResourceReader.readByte(is);
				anim.frameBottom[frame] = ResourceReader.readByte(is);
				// Only a positive count is followed by four box bytes, so the stream stays aligned
				// when the count is zero.
				byte hitboxCount = ResourceReader.readByte(is);
				if (hitboxCount > 0) {
					anim.frameBoxLeft[frame] = ResourceReader.readByte(is);
					anim.frameBoxTop[frame] = ResourceReader.readByte(is);
					anim.frameBoxRight[frame] = ResourceReader.readByte(is);
					anim.frameBoxBottom[frame] = ResourceReader.readByte(is);
				} else {
					anim.frameBoxLeft[frame] = 0;
					anim.frameBoxTop[frame] = 0;
					anim.frameBoxRight[frame] = 0;
					anim.frameBoxBottom[frame] = 0;
				}
				anim.frameEntryCounts[frame] = ResourceReader.readShort(is);
				anim.frameEntries[frame] = new short[anim.frameEntryCounts[frame]];
				for (int entry = 0; entry < anim.frameEntryCounts[frame]; entry++) {
					anim.frameEntries[frame][entry] = (short) ResourceReader
							.readByte(is);
					// This restores the unsigned value of the byte, for example -56 becomes 200.
					if (anim.frameEntries[frame][entry] < 0) {
						anim.frameEntries[frame][entry] += 256;
					}
				}
			}
			anim.boundX = ResourceReader.readShort(is);
			anim.boundY = ResourceReader.readShort(is);
			anim.boundWidth = ResourceReader.readShort(is);
			anim.boundHeight = ResourceReader.readShort(is);
			// The entry is cached before its sheet is loaded.
			cache[id] = anim;
			is.close();
			anim.atlas = SpriteSheet.load(anim.resourceId, flag);
			lockStates[id] = flag;
			return anim;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
