/*
 * Draws rectangular frames cut from one sheet image, with optional horizontal and vertical
 * mirroring through the Nokia DirectGraphics API. loadFromStream reads the per-frame rectangles
 * from a descriptor stream and the image from a PNG resource. paintFrame and paintClipped decode
 * the flip bits packed into the frame id, work out where the whole sheet must be drawn so that the
 * chosen rectangle lands at x, y, and clip to that rectangle. Each draw writes the decoded bits
 * into inherited fields.
 */
package com.obvilio.engine;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.util.StreamUtil;

public final class ImageSprite extends FrameSheet
{

	private Image frames[];
	
	static
	{
		int flipLookup[][] = {
			{
				0, 2, 1, 3
			},
			{
				5, 4, 7, 6
			},
			{
				3, 1, 2, 0
			},
			{
				6, 7, 4, 5
			}
		};
	}

	private ImageSprite()
	{
	}

	/**
	 * Low 12 bits of frameId pick the rectangle. Bits 15 and 14 flip it in place. Bits 31 and 30
	 * make it extend left of x or up from y, and they also flip it unless bit 15 or 14 is set too,
	 * because each pair is XORed.
	 */
	public final void paintFrame(Graphics graphics, int x, int y, int frameId, int styleIndexModifier, int unusedPlaceholder)
	{
		int transform = 0;
		int rawFrameId = frameId;
		// frameIndexTable, frameOffsetX, frameOffsetY and frameSizes hold each rectangle's x, y,
		// width and height in the sheet; height and anchorX hold the sheet's pixel width and
		// height.
		frameId &= 4095;
		sharedCursor = rawFrameId >> 31 & 1;
		sharedIndex = rawFrameId >> 15 & 1;
		int anchorX;
		// A mirrored sheet puts the rectangle's left edge at sheetWidth - srcX - w. Example: a
		// sheet 100 wide, srcX 10, w 20 and x 50 with only bit 15 give an anchor of 50 - 70 = -20,
		// and source columns 29 down to 10 land on 50..69.
		if((sharedCursor ^ sharedIndex) != 0)
		{
			transform |= 8192;
			if(sharedCursor > 0)
			{
				// With bit 31 the screen rectangle moves left by its width so it ends at the given
				// x.
				anchorX = x - (height - frameIndexTable[frameId]);
				x = x - frameOffsetY[frameId];
			} else
			{
				anchorX = x - ((height - frameIndexTable[frameId]) - frameOffsetY[frameId]);
			}
		} else
		{
			anchorX = x - frameIndexTable[frameId];
			if(sharedCursor > 0 && sharedIndex > 0)
			{
				anchorX -= frameOffsetY[frameId];
				x = x - frameOffsetY[frameId];
			}
		}
		sharedLimit = rawFrameId >> 30 & 1;
		sharedStep = rawFrameId >> 14 & 1;
		int anchorY;
		if((sharedLimit ^ sharedStep) != 0)
		{
			transform |= 0x4000;
			if(sharedLimit > 0)
			{
				anchorY = y - (this.anchorX - frameOffsetX[frameId]);
				y = y - this.frameSizes[frameId];
			} else
			{
				anchorY = y - ((this.anchorX - frameOffsetX[frameId]) - this.frameSizes[frameId]);
			}
		} else
		{
			anchorY = y - frameOffsetX[frameId];
			if(sharedLimit > 0 && sharedStep > 0)
			{
				anchorY -= this.frameSizes[frameId];
				y = y - this.frameSizes[frameId];
			}
		}
		// Culls against the 240x320 screen; x and y are now the rectangle's top-left corner.
		if(x > 240 || x + frameOffsetY[frameId] < 0 || y > 320 || y + this.frameSizes[frameId] < 0)
		{
			return;
		} else
		{
			DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
			// Drawing the whole sheet at the anchor under this clip shows only the rectangle; the
			// clip stays set after return.
			graphics.setClip(x, y, frameOffsetY[frameId], this.frameSizes[frameId]);
			directGraphics.drawImage(frames[styleIndexModifier], anchorX, anchorY, 0, transform);
			return;
		}
	}

	/**
	 * Places the frame as paintFrame does, but always draws frames[0] and narrows the clip to the
	 * horizontal band clipX..clipX + clipBandWidth.
	 */
	public final void paintClipped(Graphics graphics, int x, int y, int frameId, int styleIndexModifier, int unusedPlaceholder, int clipX, int clipBandWidth)
	{
		int transform = 0;
		int rawFrameId = frameId;
		frameId &= 4095;
		sharedCursor = rawFrameId >> 31 & 1;
		sharedIndex = rawFrameId >> 15 & 1;
		int anchorX;
		if((sharedCursor ^ sharedIndex) != 0)
		{
			transform |= 8192;
			if(sharedCursor > 0)
			{
				anchorX = x - (height - frameIndexTable[frameId]);
				x = x - frameOffsetY[frameId];
			} else
			{
				anchorX = x - ((height - frameIndexTable[frameId]) - frameOffsetY[frameId]);
			}
		} else
		{
			anchorX = x - frameIndexTable[frameId];
			if(sharedCursor > 0 && sharedIndex > 0)
			{
				anchorX -= frameOffsetY[frameId];
				x = x - frameOffsetY[frameId];
			}
		}
		sharedLimit = rawFrameId >> 30 & 1;
		sharedStep = rawFrameId >> 14 & 1;
		int anchorY;
		if((sharedLimit ^ sharedStep) != 0)
		{
			transform |= 0x4000;
			if(sharedLimit > 0)
			{
				anchorY = y - (this.anchorX - frameOffsetX[frameId]);
				y = y - this.frameSizes[frameId];
			} else
			{
				anchorY = y - ((this.anchorX - frameOffsetX[frameId]) - this.frameSizes[frameId]);
			}
		} else
		{
			anchorY = y - frameOffsetX[frameId];
			if(sharedLimit > 0 && sharedStep > 0)
			{
				anchorY -= this.frameSizes[frameId];
				y = y - this.frameSizes[frameId];
			}
		}
		if(x > 240 || x + frameOffsetY[frameId] < 0 || y > 320 || y + this.frameSizes[frameId] < 0)
		{
			return;
		} else
		{
			DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
			// Clip width is the frame's overlap with the band. Example: x 50, width 20, clipX 60
			// and band 100 give a clip from 60 with width 70 - 60 = 10; clipX 0 with band 55 gives
			// 55 - 50 = 5; a frame ending left of clipX gives 0.
			graphics.setClip(x < clipX ? clipX : x, y, clipX + clipBandWidth >= x + frameOffsetY[frameId] ? (x > clipX ? frameOffsetY[frameId] : x + frameOffsetY[frameId] > clipX ? (x + frameOffsetY[frameId]) - clipX : 0) : clipX + clipBandWidth - (x < clipX ? clipX : x), this.frameSizes[frameId]);
			directGraphics.drawImage(frames[0], anchorX, anchorY, 0, transform);
			return;
		}
	}

	/**
	 * Drops every table and image reference, so nothing can be drawn afterwards.
	 */
	public final void unload()
	{
		frameIndexTable = null;
		frameOffsetX = null;
		frameOffsetY = null;
		this.frameSizes = null;
		for(int i = 0; i < frames.length; i++)
			frames[i] = null;

		frames = null;
	}

	/**
	 * Reads one skipped byte, a frame count, then per frame two shorts (x, y) and two unsigned
	 * bytes (width, height), then an image count byte, with two more shorts when that count
	 * exceeds one. The image comes from /res/<pageId>.png, and the descriptor stream is closed
	 * here.
	 */
	protected static FrameSheet loadFromStream(InputStream inputStream, int pageId)
		throws IOException
	{
		ImageSprite sprite = new ImageSprite();
		StreamUtil.readByte(inputStream);
		sprite.flags = StreamUtil.readShort(inputStream);
		sprite.frameIndexTable = new short[sprite.flags];
		sprite.frameOffsetX = new short[sprite.flags];
		sprite.frameOffsetY = new short[sprite.flags];
		sprite.frameSizes = new short[sprite.flags];
		for(int index = 0; index < sprite.flags; index++)
		{
			sprite.frameIndexTable[index] = StreamUtil.readShort(inputStream);
			sprite.frameOffsetX[index] = StreamUtil.readShort(inputStream);
			sprite.frameOffsetY[index] = StreamUtil.readByte(inputStream);
			// Adding 256 turns a negative signed byte into its 0..255 value.
			if(sprite.frameOffsetY[index] < 0)
				sprite.frameOffsetY[index] += 256;
			sprite.frameSizes[index] = StreamUtil.readByte(inputStream);
			if(sprite.frameSizes[index] < 0)
				sprite.frameSizes[index] += 256;
		}

		sprite.width = StreamUtil.readByte(inputStream);
		int indexOffset = 0;
		byte buffer[] = null;
		sprite.frames = new Image[sprite.width];
		if(sprite.width > 1)
		{
			StreamUtil.readShort(inputStream);
			indexOffset = StreamUtil.readShort(inputStream);
		}
		InputStream asset = StreamUtil.openResource((new StringBuffer()).append("/res/").append(pageId).append(".png").toString());
		// Only the first image is read, from the PNG resource.
		for(int index = 0; index < 1; index++)
		{
			if(index > 0) {
        		if(buffer == null)
        			buffer = new byte[indexOffset];
        		inputStream.read(buffer);
			}
	        sprite.frames[index] = Image.createImage(asset);
		}
		
		inputStream.close();
		// The paint methods use these sheet dimensions in their mirrored placement math.
		sprite.height = sprite.frames[0].getWidth();
		sprite.anchorX = sprite.frames[0].getHeight();
		return sprite;
	}
	
}
