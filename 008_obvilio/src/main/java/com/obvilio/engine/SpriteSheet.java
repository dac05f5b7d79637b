/*
 * Caches up to 56 sprite sheets read from records of /res/a.bin and draws their animation entries
 * as groups of parts through a FrameSheet renderer. Each sheet holds composite frames, which are
 * lists of part ids with x and y offsets, and entries, which are sequences of composite frame
 * indices plus per-entry bytes and overall bounds. The cache is swept in three steps: markUnused
 * clears every slot not pinned at 1, load re-marks each sheet still needed, and evictUnused frees
 * the slots left at 0. Each step calls the matching FrameSheet step.
 */
package com.obvilio.engine;

import java.io.IOException;
import java.io.InputStream;

import com.obvilio.util.StreamUtil;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet 
{
	/**
	 * Per slot: 0 means evictable, 1 pinned (markUnused never clears it), and any other value is
	 * the level from the latest load.
	 */
	private static int slotStates[] = new int[56];

	private static SpriteSheet pool[] = new SpriteSheet[56];

	private short frameCount;

	private short partCounts[];

	private short partImageIds[][];

	private byte partDx[][];

	private byte partDy[][];
	
	private short entryCount;

	private short entryFrames[];

	private short entryFrameTable[][];
	
	public byte entryIds[];

	public byte entryGroups[];
	
	public byte entryLinks[];

	public byte entryStates[];

	public byte entryExtraX[];
	
	public byte entryExtraY[];
	
	public byte entryExtraW[];
	
	public byte entryExtraH[];
	
	public short boundsLeft;
	
	public short boundsTop;
	
	public short boundsRight;
	
	public short boundsBottom;

	private short resourceId;

	private FrameSheet renderer;

	private SpriteSheet()
	{
	}

	public final short getEntryCount()
	{
		return entryCount;
	}
	
	public final short getEntryFrame(int index) {
		return entryFrames[index];
	}

	/**
	 * Draws every part of composite frame entryFrameTable[entry][frame]. Bits 31 and 30 of entry
	 * mirror the whole drawing horizontally and vertically, and the low 16 bits select the entry.
	 */
	public final void drawEntry(Graphics graphics, int x, int y, int entry, int frame, int style)
	{
		// Bit 31 makes transformKey negative, so it is tested with != 0; bit 30 alone is positive,
		// so > 0 works.
		int transformKey = entry & 0x80000000;
		int transformValue = entry & 1073741824;
		short imageIndex = entryFrameTable[entry & 65535][frame];
		int partCount = partCounts[imageIndex];
		// An exception stops the rest of this frame's parts and is only printed.
		try
		{
			for(int part = 0; part < partCount; part++)
			{
				// Masking to 24 bits keeps a part's own bits 14 and 15, which paintFrame XORs with
				// the entry's bits 30 and 31.
				int frameId = (partImageIds[imageIndex][part] & 16777215) | transformKey | transformValue;
				int offsetX = partDx[imageIndex][part];
				// The offset is negated and paintFrame draws the part ending at that point.
				// Example: a part at dx 5 with width 10, normally at x+5..x+15, is drawn at
				// x-15..x-5.
				if(transformKey != 0)
					offsetX = -offsetX;
				int offsetY = partDy[imageIndex][part];
				if(transformValue > 0)
					offsetY = -offsetY;
				renderer.paintFrame(graphics, x + offsetX, y + offsetY, frameId, style, 0);
			}

		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	/**
	 * Walks the parts as drawEntry does, but passes clipType to the renderer's drawFrame.
	 */
	public final void drawEntryClipped(Graphics graphics, int x, int y, int entry, int frame, int style, int clipType)
	{
		int transformKey = entry & 0x80000000;
		int transformValue = entry & 1073741824;
		short imageIndex = entryFrameTable[entry & 65535][frame];
		int partCount = partCounts[imageIndex];
		try
		{
			for(int part = 0; part < partCount; part++)
			{
				int frameId = (partImageIds[imageIndex][part] & 16777215) | transformKey | transformValue;
				int offsetX = partDx[imageIndex][part];
				if(transformKey != 0)
					offsetX = -offsetX;
				int offsetY = partDy[imageIndex][part];
				if(transformValue > 0)
					offsetY = -offsetY;
				renderer.drawFrame(graphics, x + offsetX, y + offsetY, frameId, style, clipType);
			}

		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	public static void markUnused()
	{
		for(int index = 0; index < slotStates.length; index++)
		{
			if(slotStates[index] != 1)
				slotStates[index] = 0;
		}

		FrameSheet.resetUsage();
	}

	/**
	 * For each slot still at 0, drops its tables and renderer reference and empties the slot;
	 * FrameSheet.releaseUnused then sweeps the renderers.
	 */
	public static void evictUnused()
	{
		for(int index = 0; index < slotStates.length; index++)
		{
			if(slotStates[index] != 0 || pool[index] == null)
				continue;
			pool[index].entryIds = null;
			pool[index].entryGroups = null;
			pool[index].entryLinks = null;
			pool[index].entryStates = null;
			for(int i = 0; i < pool[index].entryFrameTable.length; i++)
				pool[index].entryFrameTable[i] = null;

			pool[index].entryFrameTable = null;
			for(int i = 0; i < pool[index].partImageIds.length; i++)
			{
				pool[index].partImageIds[i] = null;
				pool[index].partDx[i] = null;
				pool[index].partDy[i] = null;
			}

			pool[index].partImageIds = null;
			pool[index].partDx = null;
			pool[index].partDy = null;
			pool[index].partCounts = null;
			pool[index].entryFrames = null;
			pool[index].renderer = null;
			pool[index] = null;
		}

		FrameSheet.releaseUnused();
	}

	public static boolean isSlotLocked(int index, int level)
	{
		if(slotStates[index] == 1)
			return true;
		else
			return false;
	}

	/**
	 * Returns null for a slot that was never loaded or has been evicted.
	 */
	public static SpriteSheet getSlot(int index)
	{
		return pool[index];
	}

	/**
	 * A cached sheet is returned with its state set to level (unless pinned) and its renderer
	 * marked used. Otherwise the record is parsed and the renderer loaded. Level 0 leaves the slot
	 * evictable at the next sweep, and level 1 pins it.
	 */
	public static SpriteSheet load(int n, int level)
		throws IOException
	{
		if(pool[n] != null)
		{
			if(slotStates[n] != 1)
				slotStates[n] = level;
			FrameSheet.markUsed(pool[n].resourceId, level);
			return pool[n];
		}
		SpriteSheet sprite = new SpriteSheet();
		InputStream in;
		// Record: a skipped byte, the renderer resource byte, the frame count, then per frame a
		// part count and, per part, an id short and two signed offset bytes.
		StreamUtil.readByte(in = StreamUtil.openResourceAt("/res/a.bin", n));
		sprite.resourceId = StreamUtil.readByte(in);
		sprite.frameCount = StreamUtil.readShort(in);
		sprite.partCounts = new short[sprite.frameCount];
		sprite.partImageIds = new short[sprite.frameCount][];
		sprite.partDx = new byte[sprite.frameCount][];
		sprite.partDy = new byte[sprite.frameCount][];
		for(int index = 0; index < sprite.frameCount; index++)
		{
			sprite.partCounts[index] = StreamUtil.readShort(in);
			if(sprite.partCounts[index] < 0) {
				System.out.println(1);
			}
			sprite.partImageIds[index] = new short[sprite.partCounts[index]];
			sprite.partDx[index] = new byte[sprite.partCounts[index]];
			sprite.partDy[index] = new byte[sprite.partCounts[index]];
			for(int index1 = 0; index1 < sprite.partCounts[index]; index1++)
			{
				sprite.partImageIds[index][index1] = StreamUtil.readShort(in);
				sprite.partDx[index][index1] = StreamUtil.readByte(in);
				sprite.partDy[index][index1] = StreamUtil.readByte(in);
			}

		}

		// Per entry: four bytes, then a flag byte; a positive flag is followed by four extra
		// bytes, and otherwise they are zero. Next come a frame count and that many unsigned frame
		// indices. Four bound shorts end the record.
		sprite.entryCount = StreamUtil.readShort(in);
		sprite.entryIds = new byte[sprite.entryCount];
		sprite.entryGroups = new byte[sprite.entryCount];
		sprite.entryLinks = new byte[sprite.entryCount];
		sprite.entryStates = new byte[sprite.entryCount];
		sprite.entryExtraX = new byte[sprite.entryCount];
		sprite.entryExtraY = new byte[sprite.entryCount];
		sprite.entryExtraW = new byte[sprite.entryCount];
		sprite.entryExtraH = new byte[sprite.entryCount];
		sprite.entryFrames = new short[sprite.entryCount];
		sprite.entryFrameTable = new short[sprite.entryCount][];
		for(int index = 0; index < sprite.entryCount; index++)
		{
			sprite.entryIds[index] = StreamUtil.readByte(in);
			sprite.entryGroups[index] = StreamUtil.readByte(in);
			sprite.entryLinks[index] = StreamUtil.readByte(in);
			sprite.entryStates[index] = StreamUtil.readByte(in);
			byte hasExtra;
			if((hasExtra = StreamUtil.readByte(in)) > 0)
			{
				sprite.entryExtraX[index] = StreamUtil.readByte(in);
				sprite.entryExtraY[index] = StreamUtil.readByte(in);
				sprite.entryExtraW[index] = StreamUtil.readByte(in);
				sprite.entryExtraH[index] = StreamUtil.readByte(in);
			} else {
				sprite.entryExtraX[index] = 0;
				sprite.entryExtraY[index] = 0;
				sprite.entryExtraW[index] = 0;
				sprite.entryExtraH[index] = 0;
			}
			sprite.entryFrames[index] = StreamUtil.readShort(in);
			sprite.entryFrameTable[index] = new short[sprite.entryFrames[index]];
			for(int index1 = 0; index1 < sprite.entryFrames[index]; index1++)
			{
				sprite.entryFrameTable[index][index1] = StreamUtil.readByte(in);
				// Adding 256 keeps indices 128..255 non-negative.
				if(sprite.entryFrameTable[index][index1] < 0)
					sprite.entryFrameTable[index][index1] += 256;
			}

		}

		sprite.boundsLeft = StreamUtil.readShort(in);
		sprite.boundsTop = StreamUtil.readShort(in);
		sprite.boundsRight = StreamUtil.readShort(in);
		sprite.boundsBottom = StreamUtil.readShort(in);
		pool[n] = sprite;
		// The stream is closed before the renderer for resourceId loads at the same level; the
		// slot state is recorded last.
		in.close();
		sprite.renderer = FrameSheet.load(sprite.resourceId, level);
		slotStates[n] = level;
		return sprite;
	}
}
