/*
 * Draws a tiled map through a wrap-around off-screen buffer a little larger than the view, and
 * answers per-pixel collision queries. The map is a grid of segments: gridIndex gives, for each
 * grid cell, a segment of the tileMap tile array, so a cell can reuse map content. drawMap redraws
 * only the tile columns and rows newly exposed since its last call, then copies the buffer to the
 * screen in up to four pieces. load must run before drawMap, and resetCache forces a full redraw.
 * The buffer, its Graphics and the tile image are static, so they are shared by every instance.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.ui.ResourceReader;

public final class PageCache {
	private int viewWidth;
	private int viewHeight;
	public int cameraX;
	public int cameraY;
	private byte[][] blockFlags;
	public int blockCountX;
	public int blockCountY;
	private int mapWidth;
	private int mapHeight;
	private int tileWidth;
	private int tileHeight;
	/**
	 * Segment size in tiles; gridWidth and gridHeight count segments.
	 */
	private int segmentWidth;
	private int segmentHeight;
	private int gridWidth;
	private int gridHeight;
	private byte[] gridIndex;
	private static Image tileImage;
	private int tilesPerRow;
	private byte[] tileMap;
	private int minX = -1;
	private int maxX = -1;
	private int minY = -1;
	private int maxY = -1;
	/**
	 * Tile-aligned world rectangle currently held in the buffer; lastLeft < 0 means nothing is
	 * held.
	 */
	private int lastLeft;
	private int lastTop;
	private int lastRight;
	private int lastBottom;
	private static Image buffer;
	private static Graphics bufferGraphics;

	/**
	 * Converts a pixel position to its grid cell and returns that cell's segment as an unsigned
	 * byte. With segmentWidth 8 and tileWidth 16, a cell is 128 px wide, so x = 300 falls in
	 * column 2. An out-of-range position prints the point and yields 0.
	 */
	private int getSegmentIndex(int x, int y) {
		int segIdx = 0;
		try {
			segIdx = gridIndex[y / (segmentHeight * tileHeight) * gridWidth
					+ x / (segmentWidth * tileWidth)];
		} catch (Exception ex) {
			System.out.println("x=" + x + " y= " + y);
		}
		if (segIdx < 0) {
			segIdx += 256;
		}
		return segIdx;
	}

	public final void setOffset(int ox, int oy) {
		cameraX = ox;
		cameraY = oy;
	}

	public final void resetCache() {
		lastLeft = -1;
		lastTop = -1;
	}

	public final int getPixelWidth() {
		return tileWidth * segmentWidth * gridWidth;
	}

	public final int getPixelHeight() {
		return tileHeight * segmentHeight * gridHeight;
	}

	/**
	 * left and top are the camera snapped down to tile boundaries, and right and bottom are the
	 * last tile starts that fit in the buffer. With tileWidth 16, ox 37 and srcW 192: left = 32
	 * and right = 213 - 5 = 208, giving 12 columns that fill 192 px.
	 */
	public final void drawMap(Graphics g) {
		int ox = cameraX;
		int oy = cameraY;
		int viewW = viewWidth;
		int viewH = viewHeight;
		int srcW = buffer.getWidth();
		int srcH = buffer.getHeight();
		bufferGraphics.setColor(16777215);
		int left = ox - ox % tileWidth;
		int top = oy - oy % tileHeight;
		int right = ox + srcW - tileWidth - (ox + srcW - tileWidth) % tileWidth;
		int bottom = oy + srcH - tileHeight
				- (oy + srcH - tileHeight) % tileHeight;
		if (lastLeft < 0) {
			drawTiles(bufferGraphics, left, top, right, bottom, srcW, srcH);
			lastLeft = left;
			lastTop = top;
			lastRight = right;
			lastBottom = bottom;
		}
		// Buffer positions are world positions modulo the buffer size, so newly exposed columns
		// overwrite exactly the ones that scrolled out. When scrolling right, drawing starts one
		// tile after the old right edge.
		if (lastLeft != left) {
			int startX;
			int endX;
			if (lastLeft < left) {
				startX = lastRight + tileWidth;
				endX = right;
			} else {
				startX = left;
				endX = lastLeft - tileWidth;
			}
			drawTiles(bufferGraphics, startX, top, endX, bottom, srcW, srcH);
			lastLeft = left;
			lastRight = right;
		}
		// Rows use the already updated left and right, so a diagonal scroll also redraws the new
		// corner.
		if (lastTop != top) {
			int startY;
			int endY;
			if (lastTop < top) {
				startY = lastBottom + tileHeight;
				endY = bottom;
			} else {
				startY = top;
				endY = lastTop - tileHeight;
			}
			drawTiles(bufferGraphics, left, startY, right, endY, srcW, srcH);
			lastTop = top;
			lastBottom = bottom;
		}
		// The buffer wraps around, so the view may need up to four pieces
		int mapX1 = ox % srcW;
		int mapY1 = oy % srcH;
		int mapX2 = (ox + viewW) % srcW;
		int mapY2 = (oy + viewH) % srcH;
		if (mapX2 > mapX1) {
			if (mapY2 > mapY1) {
				drawBuffer(g, mapX1, mapY1, viewW, viewH, 0, 0);
			} else {
				drawBuffer(g, mapX1, mapY1, viewW, viewH - mapY2, 0, 0);
				drawBuffer(g, mapX1, 0, viewW, mapY2, 0, viewH - mapY2);
			}
		} else if (mapY2 > mapY1) {
			drawBuffer(g, mapX1, mapY1, viewW - mapX2, viewH, 0, 0);
			drawBuffer(g, 0, mapY1, mapX2, viewH, viewW - mapX2, 0);
		} else {
			drawBuffer(g, mapX1, mapY1, viewW - mapX2, viewH - mapY2, 0, 0);
			drawBuffer(g, mapX1, 0, viewW - mapX2, mapY2, 0, viewH - mapY2);
			drawBuffer(g, 0, mapY1, mapX2, viewH - mapY2, viewW - mapX2, 0);
			drawBuffer(g, 0, 0, mapX2, mapY2, viewW - mapX2, viewH - mapY2);
		}
		// Leaves the clip covering the whole view for later drawing.
		g.setClip(0, 0, viewW, viewH);
	}

	public final void resetClip() {
		minX = -1;
		maxX = -1;
		minY = -1;
		maxY = -1;
	}

	public final int getMinX() {
		return minX;
	}

	public final int getMaxX() {
		return maxX;
	}

	/**
	 * A minimum below -1 shifts the range to start at 0 while keeping its width; for example,
	 * -10..100 becomes 0..110. The vertical limits are always cleared here.
	 */
	public final void setRange(int newMinX, int newMaxX, int newMinY, int newMaxY) {
		if (newMinX < -1) {
			minX = 0;
			maxX = newMaxX - newMinX;
		} else {
			minX = newMinX;
			maxX = newMaxX;
		}
		minY = -1;
		maxY = -1;
	}

	/**
	 * Limits apply only when both horizontal bounds are non-negative and maxX is within the map
	 * width; otherwise nothing is blocked. expand widens the range by 20 px on each side. A point
	 * inside the range returns false, and a point outside returns true.
	 */
	public final boolean isBlocked(int x, int y, boolean expand) {
		if (minX >= 0 && maxX >= 0 && maxX <= getPixelWidth()) {
			if (expand) {
				if (minY >= 0 && maxY >= 0) {
					if (x >= minX - 20 && x <= maxX + 20 && y >= minY
							&& y <= maxY) {
						return false;
					}
					return true;
				}
				if (x >= minX - 20 && x <= maxX + 20) {
					return false;
				}
				return true;
			} else {
				if (minY >= 0 && maxY >= 0) {
					if (x >= minX && x <= maxX && y >= minY && y <= maxY) {
						return false;
					}
					return true;
				}
				if (x >= minX && x <= maxX) {
					return false;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns 10 for points on or beyond the map edge or outside the range set by setRange.
	 * Otherwise the pixel is traced through its segment to a tile column and row in tileMap
	 * coordinates. Multiplying by the tile size and dividing by the block size then gives the
	 * collision block.
	 */
	public final int getCollisionType(int x, int y) {
		if (x > 0 && y > 0 && x < getPixelWidth() && y < getPixelHeight()
				&& !isBlocked(x, y, false)) {
			int segIdx = getSegmentIndex(x, y);
			int tileX = x / tileWidth;
			int segStartX = mapWidth / segmentWidth;
			int tileCol = segIdx % segStartX * segmentWidth + tileX
					% segmentWidth;
			tileCol = tileCol * tileWidth / blockCountX;
			int tileY = y / tileHeight;
			int segStartY = segIdx / segStartX * segmentHeight;
			int tileRow = segStartY + tileY % segmentHeight;
			tileRow = tileRow * tileHeight / blockCountY;

			// Rows not stored and rows with flag 0 have type 0.
			if (tileRow >= blockFlags.length) {
				return 0;
			}
			if (blockFlags[tileRow][0] == 0) {
				return 0;
			}
			// Flag 1 marks a row of raw types, one byte per block from index 1.
			if (blockFlags[tileRow][0] == 1) {
				return blockFlags[tileRow][tileCol + 1];
			}
			// Rows are stored as (type, run length) pairs starting at index 2
			try {
				// Sums unsigned run lengths pair by pair until they cover tileCol, then returns
				// that pair's type. Take a row [2, _, 3, 4, 5, 2] and tileCol 5: the runs give 4
				// and then 6, at least 6, so the type returned is 5. An index error prints and
				// returns 1.
				int cx = 0;
				int i = 2;
				do {
					cx += blockFlags[tileRow][i + 1];
					if (blockFlags[tileRow][i + 1] < 0) {
						cx += 256;
					}
					i += 2;
				} while (cx < tileCol + 1);
				i -= 2;
				return blockFlags[tileRow][i];
			} catch (Exception ex) {
				System.out.println("Get Phy err at:(" + tileCol + " " + tileRow
						+ ") " + ex);
				ex.printStackTrace();
			}
			return 1;
		}
		return 10;
	}

	/**
	 * Walks world coordinates tile by tile. x and drawY are the matching buffer positions, which
	 * wrap to 0 at the buffer edge. Rows below the map height are skipped.
	 */
	private void drawTiles(Graphics g, int startX, int startY, int endX,
			int endY, int cellW, int cellH) {
		int drawX = 0;
		int drawY = startY % cellH;
		for (int y = startY; y <= endY; y += tileHeight) {
			int x = startX % cellW;
			for (int cx = startX; cx <= endX; cx += tileWidth) {
				int tileIdx = 0;
				try {
					if (y >= getPixelHeight()) {
						continue;
					}
					int segIdx = getSegmentIndex(cx, y);
					int tx = cx / tileWidth;
					int segWcnt = mapWidth / segmentWidth;
					int tileX = segIdx % segWcnt * segmentWidth + tx
							% segmentWidth;
					int ty = y / tileHeight;
					int segHcnt = mapWidth / segmentWidth;
					int tileY = segIdx / segHcnt * segmentHeight + ty
							% segmentHeight;
					tileIdx = tileMap[tileY * mapWidth + tileX];
					if (tileMap[tileY * mapWidth + tileX] < 0) {
						tileIdx += 256;
					}
					if (tileIdx < 0) {
						throw new Exception("error index");
					}
				} catch (Exception ex) {
					System.out.println("Exception: draw back error :" + ex);
					ex.printStackTrace();
					continue;
				}
				if (tileIdx != -1) {
					// Clipping to one cell shows only this tile of the sheet image, which is
					// offset by the tile's column and row in the sheet. Anchor 20 is TOP | LEFT.
					g.setClip(x, drawY, tileWidth, tileHeight);
					int srcX = tileIdx % tilesPerRow;
					int srcY = tileIdx / tilesPerRow;
					g.drawImage(tileImage, x - srcX * tileWidth, drawY - srcY
							* tileHeight, 20);
				}
				if ((x += tileWidth) >= cellW) {
					x = 0;
				}
			}
			if ((drawY += tileHeight) >= cellH) {
				drawY = 0;
			}
		}
	}

	private void drawBuffer(Graphics g, int srcX, int srcY, int w, int h,
			int destX, int destY) {
		g.setClip(destX, destY, w, h);
		g.drawImage(buffer, destX - srcX, destY - srcY, 20);
	}

	/**
	 * The static tile image is cleared for every instance, while the shared buffer is kept.
	 */
	public final void release() {
		for (int i = 0; i < blockFlags.length; i++) {
			blockFlags[i] = null;
		}
		blockFlags = null;
		tileMap = null;
		tileImage = null;
		gridIndex = null;
		System.gc();
	}

	/**
	 * The map record must start with byte 1, otherwise nothing loads. In a tile record of type 0,
	 * the block size fields give the pixel size of a collision block. Each block row then starts
	 * with a flag: 0 stores just that flag, 1 stores countX raw types from index 1, and any other
	 * value is followed by an unsigned pair count with pairs from index 2. Errors in the map
	 * stream are silently ignored.
	 */
	public final void load(int mapId) {
		try {
			String fileName = "/res/map.bin";
			InputStream is = ResourceReader.openStreamAt(fileName, mapId);
			if (ResourceReader.readByte(is) != 1) {
				return;
			}
			int tileId = ResourceReader.readByte(is);
			try {
				String tileFile = "/res/tile.bin";
				InputStream tileStream = ResourceReader.openStreamAt(tileFile, tileId);
				if (ResourceReader.readByte(tileStream) == 0) {
					int imgId = ResourceReader.readByte(tileStream);
					mapWidth = ResourceReader.readShort(tileStream);
					mapHeight = ResourceReader.readShort(tileStream);
					tileWidth = ResourceReader.readByte(tileStream);
					tileHeight = ResourceReader.readByte(tileStream);
					tileMap = new byte[mapWidth * mapHeight];
					tileStream.read(tileMap);
					tileImage = ResourceReader.loadImage("/res/tilepng.bin", imgId);
					tilesPerRow = tileImage.getWidth() / tileWidth;
					blockCountX = ResourceReader.readByte(tileStream);
					blockCountY = ResourceReader.readByte(tileStream);
					int countX = tileWidth * mapWidth / blockCountX;
					int countY = tileHeight * mapHeight / blockCountY;
					blockFlags = new byte[countY][];
					for (int y = 0; y < countY; y++) {
						byte flag = ResourceReader.readByte(tileStream);
						if (flag == 0) {
							blockFlags[y] = new byte[1];
							blockFlags[y][0] = 0;
						} else if (flag == 1) {
							blockFlags[y] = new byte[countX + 1];
							tileStream.read(blockFlags[y], 1, countX);
							blockFlags[y][0] = 1;
						} else {
							int cnt = ResourceReader.readByte(tileStream);
							if (cnt < 0) {
								cnt += 256;
							}
							blockFlags[y] = new byte[2 + cnt * 2];
							tileStream.read(blockFlags[y], 2, cnt * 2);
							blockFlags[y][0] = 2;
						}
					}
					// The buffer is created once and sized to the view rounded up to whole tiles
					// plus one tile. With a 176x163 view and 16 px tiles, that gives 192x192.
					if (buffer == null) {
						int bufW;
						if (viewWidth % tileWidth == 0) {
							bufW = viewWidth + tileWidth;
						} else {
							bufW = viewWidth - viewWidth % tileWidth + 2
									* tileWidth;
						}
						int bufH;
						if (viewHeight % tileHeight == 0) {
							bufH = viewHeight + tileHeight;
						} else {
							bufH = viewHeight - viewHeight % tileHeight + 2
									* tileHeight;
						}
						buffer = Image.createImage(bufW, bufH);
						bufferGraphics = buffer.getGraphics();
						resetCache();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			segmentWidth = ResourceReader.readByte(is);
			segmentHeight = ResourceReader.readByte(is);
			gridWidth = ResourceReader.readShort(is);
			gridHeight = ResourceReader.readShort(is);
			gridIndex = new byte[gridWidth * gridHeight];
			is.read(gridIndex);
			is.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * The view size is fixed at 176 by 163 pixels, and the buffer size in load derives from it.
	 */
	public PageCache(int width, int height) {
		viewWidth = 176;
		viewHeight = 163;
	}
}
