/*
 * A FrameSet whose frames are rectangles within a PNG page, drawn by clipping the Graphics to the
 * frame and drawing the page through Nokia DirectGraphics with optional mirroring. load reads the
 * frame rectangles from the given stream and the PNG bytes from /res/sptpng<id/10>.bin entry
 * id%10; for each extra page it patches a block of those bytes with data from the stream before
 * decoding. Here frameOffsetX/Y hold a frame's position in the page, frameLeft/frameTop its width
 * and height, frameHeight and frameCount the page's width and height, frameDuration the frame
 * count and frameWidth the page count.
 */
package com.obvilio.engine;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.obvilio.sprite.Scene;
import com.obvilio.util.ResourceReader;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 2D精灵表实现 (SpriteSheet)
 * <p>
 * 继承 Sprite 抽象基类，支持:
 * <ul>
 *   <li>帧绘制 (含水平/垂直翻转)</li>
 *   <li>裁剪绘制</li>
 *   <li>二进制文件加载 (含PNG打包)</li>
 * </ul>
 */
public final class SpriteSheet extends FrameSet {

	static {
		/* 变换顺序表 */
		int[][] order = {
			{0, 2, 1, 3},
			{5, 4, 7, 6},
			{3, 1, 2, 0},
			{6, 7, 4, 5}
		};
	}

	/** 精灵表页面图像数组 */
	private Image[] pages;

	private SpriteSheet() {}

	// ==================== 绘制实现 ====================

	/**
	 * 绘制整帧
	 */
	public final void paintFrame(Graphics g, int x, int y, int frameId, int flags, int rotation) {
		paintClipped(g, x, y, frameId, flags, 0, -1, -1, -1, -1);
	}

	/**
	 * 绘制裁剪后的帧
	 */
	public final void paintClipped(Graphics g, int x, int y, int frameId, int flags,
			int rotation, int clipX, int clipY, int clipW, int clipH) {

		int spriteX = 0;
		DirectGraphics directGraphics = null;
		// Only the low 12 bits pick the frame; bits 31, 30, 15 and 14 carry mirror flags read
		// below.
		int id = frameId & 0x0FFF;
		/* 安全检查: 帧区域越界则自动调整 */
		if (this.frameOffsetX[id] + this.frameLeft[id] > this.frameHeight) {
			this.frameLeft[id] = (short) (this.frameHeight - this.frameOffsetX[id]);
			System.out.println("SptError_W");
		}
		if (this.frameOffsetY[id] + this.frameTop[id] > this.frameCount) {
			this.frameTop[id] = (short) (this.frameCount - this.frameOffsetY[id]);
			System.out.println("SptError_H");
		}

		/* 提取翻转标志 */
		FrameSet.viewX = frameId >> 31 & 0x1;
		FrameSet.viewY = frameId >> 15 & 0x1;
		int flipXor = FrameSet.viewX ^ FrameSet.viewY;

		int drawX;
		int drawY;

		/* 根据翻转组合计算绘制位置 */
		if (flipXor != 0) {
			// 8192 is DirectGraphics.FLIP_HORIZONTAL. Mirrored, the frame sits at pageWidth -
			// offsetX - width: page 100 wide, frame at 20 with width 10, x 50 gives drawX = 50 -
			// 70 = -20, placing the frame at 50.
			spriteX = 8192;
			if (FrameSet.viewX > 0) {
				drawX = x - (this.frameHeight - this.frameOffsetX[id]);
				// With bit 31 the frame is anchored at its right edge: page origin and clip both
				// shift left by the frame width.
				x -= this.frameLeft[id];
			} else {
				drawX = x - (this.frameHeight - this.frameOffsetX[id] - this.frameLeft[id]);
			}
		} else {
			drawX = x - this.frameOffsetX[id];
			// Both bits set: no mirroring, but the frame still shifts left by its width as bit 31
			// asks.
			if (FrameSet.viewX > 0 && FrameSet.viewY > 0) {
				drawX -= this.frameLeft[id];
				x -= this.frameLeft[id];
			}
		}

		FrameSet.blockWidth = frameId >> 30 & 0x1;
		FrameSet.blockHeight = frameId >> 14 & 0x1;
		flipXor = FrameSet.blockWidth ^ FrameSet.blockHeight;
		if (flipXor != 0) {
			// 16384 is DirectGraphics.FLIP_VERTICAL; the vertical case follows the horizontal one
			// using bits 30 and 14, frameTop and the page height.
			spriteX |= 16384;
			if (FrameSet.blockWidth > 0) {
				drawY = y - (this.frameCount - this.frameOffsetY[id]);
				y -= this.frameTop[id];
			} else {
				drawY = y - (this.frameCount - this.frameOffsetY[id] - this.frameTop[id]);
			}
		} else {
			drawY = y - this.frameOffsetY[id];
			if (FrameSet.blockWidth > 0 && FrameSet.blockHeight > 0) {
				drawY -= this.frameTop[id];
				y -= this.frameTop[id];
			}
		}

		/* 边界检查 */
		if (x > 176 || x + this.frameLeft[id] < 0) return;
		if (y > 220 || y + this.frameTop[id] < 0) return;

		directGraphics = DirectUtils.getDirectGraphics(g);
		// Intersection of the frame with the caller's clip rectangle; used only when clipX is not
		// -1, the value paintFrame passes.
		int clipDrawX = x > clipX ? x : clipX;
		int clipDrawY = y > clipY ? y : clipY;
		int maxCalcWidth = x + this.frameLeft[id] < clipX + clipW ? x + this.frameLeft[id] - clipDrawX : clipX + clipW - clipDrawX;
		int maxCalcHeight = y + this.frameTop[id] < clipY + clipH ? y + this.frameTop[id] - clipDrawY : clipY + clipH - clipDrawY;

		if (clipX != -1) {
			g.setClip(clipDrawX, clipDrawY, maxCalcWidth, maxCalcHeight);
		} else {
			g.setClip(x, y, this.frameLeft[id], this.frameTop[id]);
		}

		int drawPageX = drawX;
		int drawPageY = drawY;
		int page = 0;
		// The whole page is drawn; the clip set above leaves only this frame visible.
		directGraphics.drawImage(this.pages[page], drawPageX, drawPageY, 0, spriteX);
		// The clip is reset to the full screen, not to what the caller had set.
		g.setClip(0, 0, 176, 220);
	}

	/**
	 * 释放精灵表资源
	 */
	public final void update() {
		// After this the sheet can no longer be drawn.
		this.frameOffsetX = null;
		this.frameOffsetY = null;
		this.frameLeft = null;
		this.frameTop = null;

		for (int i = 0; i < this.pages.length; i++) {
			this.pages[i] = null;
		}
		this.pages = null;
	}

	// ==================== 加载 ====================

	/**
	 * 从输入流加载 SpriteSheet
	 */
	protected static FrameSet load(InputStream inputStream, int spriteId) {

		SpriteSheet spriteSheet = new SpriteSheet();

		try {
			/* 读取帧边界信息 */
			ResourceReader.readByte(inputStream);
			spriteSheet.frameDuration = ResourceReader.readShort(inputStream);
			spriteSheet.frameOffsetX = new short[spriteSheet.frameDuration];
			spriteSheet.frameOffsetY = new short[spriteSheet.frameDuration];
			spriteSheet.frameLeft = new short[spriteSheet.frameDuration];
			spriteSheet.frameTop = new short[spriteSheet.frameDuration];

			for (int i = 0; i < spriteSheet.frameDuration; i++) {
				spriteSheet.frameOffsetX[i] = ResourceReader.readShort(inputStream);
				spriteSheet.frameOffsetY[i] = ResourceReader.readShort(inputStream);
				spriteSheet.frameLeft[i] = (short) ResourceReader.readByte(inputStream);
				// Sizes are unsigned: a read of -56 becomes 200, so widths and heights reach 255.
				if (spriteSheet.frameLeft[i] < 0) {
					spriteSheet.frameLeft[i] = (short) (256 + spriteSheet.frameLeft[i]);
				}
				spriteSheet.frameTop[i] = (short) ResourceReader.readByte(inputStream);
				if (spriteSheet.frameTop[i] < 0) {
					spriteSheet.frameTop[i] = (short) (256 + spriteSheet.frameTop[i]);
				}
			}

			/* 读取PNG分页信息 */
			spriteSheet.frameWidth = ResourceReader.readByte(inputStream);

			int targetId = 0; // 补充数据长度
			int insertPoint = 0; // 插入位置
			byte[] externalBuffer = null; // 补充片数据缓冲

			spriteSheet.pages = new Image[spriteSheet.frameWidth];

			if (spriteSheet.frameWidth > 1) {
				// Only multi-page sheets carry a patch offset and a patch length.
				insertPoint = ResourceReader.readShort(inputStream);
				targetId = ResourceReader.readShort(inputStream);
			}

			/* 加载PNG文件: 每10个Sprite一个PNG文件 */
			byte[] bytes = ResourceReader.loadBytes("/res/sptpng" + spriteId / 10 + ".bin", spriteId % 10);

			/* 合并分块PNG数据 */
			for (int i = 0; i < spriteSheet.frameWidth; i++) {
				// Each later page overwrites the same patch area, so page n is the base data with
				// the nth patch from the stream; patches must come in page order.
				if (i > 0) {
					if (externalBuffer == null) {
						externalBuffer = new byte[targetId];
					}
					new DataInputStream(inputStream).readFully(externalBuffer);
					System.arraycopy(externalBuffer, 0, bytes, insertPoint, targetId);
				}
				spriteSheet.pages[i] = Image.createImage(bytes, 0, bytes.length);
			}
			inputStream.close();
			// Page size comes from page 0 and feeds the bounds and mirroring math in paintClipped.
			spriteSheet.frameHeight = spriteSheet.pages[0].getWidth();
			spriteSheet.frameCount = spriteSheet.pages[0].getHeight();
		} catch (Exception e) {
			// On failure the error and sprite id go to Scene.debugLabelA and null is returned.
			Scene.debugLabelA = new StringBuffer().append(e).append("\n").append("SptLoad,Error:").append(spriteId).toString();
			e.printStackTrace();
			return null;
		}
		return spriteSheet;
	}
}
