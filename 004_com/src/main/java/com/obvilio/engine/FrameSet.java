/*
 * Loads animation sets from indexed entries of a packed resource and draws them through a Sprite
 * renderer. load parses one entry into groups (lists of parts, each an id with x and y offsets),
 * sequences (bounds, an optional clip box and the group shown on each frame) and four trailing
 * shorts. It then loads the renderer and caches the set in a static 60-slot table alongside a
 * priority flag. The draw methods take a sequence whose low 16 bits index it and whose top two
 * bits mirror it, look up the frame's group, and paint each part at its offset, negated on a
 * mirrored axis.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.util.ResourceReader;

public final class FrameSet {
	
	/**
	 * Shared by every caller, with 60 slots, so valid indices are 0 to 59. Each slot holds the
	 * priority last given to load, and isLoaded counts only the value 1 as loaded.
	 */
	private static int[] loadedFlags = new int[60];
	private static FrameSet[] instances = new FrameSet[60];
	
	private short groupCount;
	private short[] partCounts;
	/**
	 * Per group, one entry per part: the id passed to the renderer, plus signed byte offsets from
	 * the draw position, so offsets range from -128 to 127.
	 */
	private short[][] partIds;
	private byte[][] partOffsetX;
	private byte[][] partOffsetY;
	private short sequenceCount;
	private short[] sequenceLengths;
	/**
	 * Per sequence, the group index shown on each frame, 0 to 255 after the unsigned fix-up in
	 * load.
	 */
	private short[][] sequenceFrames;
	public byte[] boundLeft;
	public byte[] boundTop;
	public byte[] boundRight;
	public byte[] boundBottom;
	public byte[] clipLeft;
	public byte[] clipTop;
	public byte[] clipRight;
	public byte[] clipBottom;
	public short originX;
	public short originY;
	public short spriteWidth;
	public short spriteHeight;
	private short resourceId;
	private Sprite renderer;
	
	private FrameSet() {}
	
	public final short getSequenceCount() { return this.sequenceCount; }
	public final short getSequenceLength(int sequence) { return this.sequenceLengths[sequence]; }
	
	public final void drawSprite(Graphics g, int x, int y, int sequence, int frame, int mode) {
		// the two top bits of sequence are the horizontal and vertical flip flags
		int flipX = sequence & Integer.MIN_VALUE;
		int flipY = sequence & 1073741824;
		// Only the low 16 bits pick the sequence, so 0x80000003 draws sequence 3 mirrored
		// horizontally. These lookups sit outside the try, so a bad sequence or frame index throws
		// to the caller.
		short group = this.sequenceFrames[sequence & '\uffff'][frame];
		short parts = this.partCounts[group];

		try {
			for(int part = 0; part < parts; ++part) {
				// Ids are shorts sign-extended to int. The 24-bit mask keeps a negative id such as
				// -2 (0xFFFFFFFE becomes 0x00FFFFFE) from setting the flip bits, which are then
				// OR-ed in unchanged.
				int partId = this.partIds[group][part] & 16777215;
				int offsetX = (int)this.partOffsetX[group][part];
				if(flipX != 0) {
					offsetX = -offsetX;
				}

				int offsetY = (int)this.partOffsetY[group][part];
				if(flipY != 0) {
					offsetY = -offsetY;
				}

				this.renderer.paintFrame(g, x + offsetX, y + offsetY, partId | flipX | flipY, mode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Same traversal as drawSprite, but each part goes through paintAnimation with a fixed 0 and
	 * the caller's extra value.
	 */
	public final void drawSpriteClipped(Graphics g, int x, int y, int sequence, int frame, int mode, int extra) {
		int flipX = sequence & Integer.MIN_VALUE;
		int flipY = sequence & 1073741824;
		short group = this.sequenceFrames[sequence & '\uffff'][frame];
		short parts = this.partCounts[group];

		try {
			for(int part = 0; part < parts; ++part) {
				int partId = this.partIds[group][part] & 16777215;
				int offsetX = (int)this.partOffsetX[group][part];
				if(flipX != 0) {
					offsetX = -offsetX;
				}

				int offsetY = (int)this.partOffsetY[group][part];
				if(flipY != 0) {
					offsetY = -offsetY;
				}

				this.renderer.paintAnimation(g, x + offsetX, y + offsetY,
						partId | flipX | flipY, mode, 0, extra);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public static boolean isLoaded(int index, int priority) {
		// The priority argument is ignored; only a stored value of exactly 1 counts.
		return loadedFlags[index] == 1;
	}
	
	public static FrameSet getInstance(int index) {
		return instances[index];
	}
	
	public static FrameSet load(int index, int priority) {
		// Cached path: a flag already at 1 stays 1, any other value is replaced, and the sprite
		// priority is updated either way.
		if(instances[index] != null) {
			if(loadedFlags[index] != 1) {
				loadedFlags[index] = priority;
			}
			
			Sprite.setPriority(instances[index].resourceId, priority);
			return instances[index];
		} else {
			FrameSet frameSet = new FrameSet();

			try {
				InputStream stream;
				// The entry's first byte is read and discarded; the next byte is the sprite
				// resource id.
				ResourceReader.readByte(stream = ResourceReader.openEntry("/res/a.bin", index));
				frameSet.resourceId = (short)ResourceReader.readByte(stream);
				frameSet.groupCount = ResourceReader.readShort(stream);
				frameSet.partCounts = new short[frameSet.groupCount];
				frameSet.partIds = new short[frameSet.groupCount][];
				frameSet.partOffsetX = new byte[frameSet.groupCount][];
				frameSet.partOffsetY = new byte[frameSet.groupCount][];

				// Reads must follow the entry layout: per group, a part count, then per part a
				// short id and two offset bytes.
				for(int group = 0; group < frameSet.groupCount; ++group) {
					frameSet.partCounts[group] = ResourceReader.readShort(stream);
					frameSet.partIds[group] = new short[frameSet.partCounts[group]];
					frameSet.partOffsetX[group] = new byte[frameSet.partCounts[group]];
					frameSet.partOffsetY[group] = new byte[frameSet.partCounts[group]];

					for(int part = 0; part < frameSet.partCounts[group]; ++part) {
						frameSet.partIds[group][part] = ResourceReader.readShort(stream);
						frameSet.partOffsetX[group][part] = ResourceReader.readByte(stream);
						frameSet.partOffsetY[group][part] = ResourceReader.readByte(stream);
					}
				}

				frameSet.sequenceCount = ResourceReader.readShort(stream);
				frameSet.boundLeft = new byte[frameSet.sequenceCount];
				frameSet.boundTop = new byte[frameSet.sequenceCount];
				frameSet.boundRight = new byte[frameSet.sequenceCount];
				frameSet.boundBottom = new byte[frameSet.sequenceCount];
				frameSet.clipLeft = new byte[frameSet.sequenceCount];
				frameSet.clipTop = new byte[frameSet.sequenceCount];
				frameSet.clipRight = new byte[frameSet.sequenceCount];
				frameSet.clipBottom = new byte[frameSet.sequenceCount];
				frameSet.sequenceLengths = new short[frameSet.sequenceCount];
				frameSet.sequenceFrames = new short[frameSet.sequenceCount][];

				for(int sequence = 0; sequence < frameSet.sequenceCount; ++sequence) {
					frameSet.boundLeft[sequence] = ResourceReader.readByte(stream);
					frameSet.boundTop[sequence] = ResourceReader.readByte(stream);
					frameSet.boundRight[sequence] = ResourceReader.readByte(stream);
					frameSet.boundBottom[sequence] = ResourceReader.readByte(stream);
					byte hasClip;
					// A positive flag byte means four clip bytes follow; zero or negative means
					// none are stored, and the clip is zeroed.
					if((hasClip = ResourceReader.readByte(stream)) > 0) {
						frameSet.clipLeft[sequence] = ResourceReader.readByte(stream);
						frameSet.clipTop[sequence] = ResourceReader.readByte(stream);
						frameSet.clipRight[sequence] = ResourceReader.readByte(stream);
						frameSet.clipBottom[sequence] = ResourceReader.readByte(stream);
					} else {
						frameSet.clipLeft[sequence] = 0;
						frameSet.clipTop[sequence] = 0;
						frameSet.clipRight[sequence] = 0;
						frameSet.clipBottom[sequence] = 0;
					}

					frameSet.sequenceLengths[sequence] = ResourceReader.readShort(stream);
					frameSet.sequenceFrames[sequence] = new short[frameSet.sequenceLengths[sequence]];

					for(int frame = 0; frame < frameSet.sequenceLengths[sequence]; ++frame) {
						// frame indices are stored as unsigned bytes
						frameSet.sequenceFrames[sequence][frame] = (short)ResourceReader.readByte(stream);
						// For example, a byte read as -1 becomes 255.
						if(frameSet.sequenceFrames[sequence][frame] < 0) {
							frameSet.sequenceFrames[sequence][frame] += 256;
						}
					}
				}

				frameSet.originX = ResourceReader.readShort(stream);
				frameSet.originY = ResourceReader.readShort(stream);
				frameSet.spriteWidth = ResourceReader.readShort(stream);
				frameSet.spriteHeight = ResourceReader.readShort(stream);
				instances[index] = frameSet;
				stream.close();
				frameSet.renderer = Sprite.load(frameSet.resourceId, priority);
				loadedFlags[index] = priority;
				return frameSet;
			} catch (Exception e) {
				// Any failure returns null without setting the slot's flag.
				e.printStackTrace();
				return null;
			}
		}
	}
	
	public final void drawSpriteAligned(Graphics g, int x, int y, int sequence, int frame, int mode, int extra) {
		int flipX = sequence & Integer.MIN_VALUE;
		int flipY = sequence & 1073741824;
		short group = this.sequenceFrames[sequence & '\uffff'][frame];
		short parts = this.partCounts[group];
		// smallest vertical offset among the parts
		int topOffset = 0;

		// The minimum is taken after flipping and starts from 0: offsets 4, -6 and 2 give -6,
		// while all-positive offsets give 0.
		for(int part = 0; part < (int)parts; ++part) {
			int partId = 0;
			int offsetY = (int)this.partOffsetY[group][part];
			if(flipY != 0) {
				offsetY = -offsetY;
			}

			if(offsetY <= topOffset) {
				topOffset = offsetY;
			}
		}

		try {
			for(int part = 0; part < parts; ++part) {
				int partId = this.partIds[group][part] & 16777215;
				int offsetX = (int)this.partOffsetX[group][part];
				if(flipX != 0) {
					offsetX = -offsetX;
				}

				int offsetY = (int)this.partOffsetY[group][part];
				if(flipY != 0) {
					offsetY = -offsetY;
				}

				// Every part gets the same y + topOffset, the top edge of the whole group at this
				// flip.
				this.renderer.paintTransformed(g, x + offsetX, y + offsetY,
						partId | flipX | flipY, mode, -1, y + topOffset, -1, extra);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
}
