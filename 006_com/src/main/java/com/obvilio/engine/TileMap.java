package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.util.ResourceUtil;

/**
 * The map: /res/map.bin lays segments of the tile sheet in /res/tile.bin out on a grid; the tile
 * sheet also holds the collision rows in blocks of blockWidth x blockHeight pixels, as runs of
 * (type, length). A horizontal range set by follow() closes the map outside it.
 */
public final class TileMap {
  private int viewWidth;
  private int viewHeight;
  public int offsetX;
  public int offsetY;
  public int blockWidth;
  public int blockHeight;
  private byte[][] collision;
  private int sheetW;
  private int tileW;
  private int tileH;
  private int segW;
  private int segH;
  private int gridW;
  private int gridH;
  private byte[] grid;
  private byte[] tiles;
  private Image tileImage;
  private int tilesPerRow;
  /**
   * A bound of -1 on either side means no range is set.
   */
  private int minX = -1;
  private int maxX = -1;

  public TileMap(int viewWidth, int viewHeight) {
    this.viewWidth = viewWidth;
    this.viewHeight = viewHeight;
  }

  public void load(int mapId) {
    try {
      InputStream in = ResourceUtil.openEntryStream("/res/map.bin", mapId);
      // Only format 1 is loaded; any other format leaves the previous map data in place.
      if (ResourceUtil.readByte(in) != 1) {
        return;
      }
      InputStream t = ResourceUtil.openEntryStream("/res/tile.bin", ResourceUtil.readByte(in));
      ResourceUtil.readByte(t);
      int imgId = ResourceUtil.readByte(t);
      sheetW = ResourceUtil.readShort(t);
      int sheetH = ResourceUtil.readShort(t);
      tileW = ResourceUtil.readByte(t);
      tileH = ResourceUtil.readByte(t);
      // One byte per sheet cell, row-major and sheetW wide, giving the tile's index in the image.
      tiles = new byte[sheetW * sheetH];
      t.read(tiles);
      tileImage = ResourceUtil.loadImage("/res/tilepng.bin", imgId);
      // Tile indices run across the image rows: a 160 px wide image of 16 px tiles holds 10 per
      // row.
      tilesPerRow = tileImage.getWidth() / tileW;
      blockWidth = ResourceUtil.readByte(t);
      blockHeight = ResourceUtil.readByte(t);
      // One collision row per blockHeight px of sheet height: 8 sheet rows of 16 px tiles with 8
      // px blocks give 16 rows.
      collision = new byte[sheetH * tileH / blockHeight][];
      for (int y = 0; y < collision.length; y++) {
        if (ResourceUtil.readByte(t) == 0) {
          collision[y] = new byte[0];
        } else {
          // The run count is an unsigned byte. Each run takes two bytes: a type, then a length in
          // blocks.
          collision[y] = new byte[(ResourceUtil.readByte(t) & 0xFF) * 2];
          t.read(collision[y]);
        }
      }
      t.close();
      // A segment is segW x segH tiles, and the grid holds one segment index per cell.
      segW = ResourceUtil.readByte(in);
      segH = ResourceUtil.readByte(in);
      gridW = ResourceUtil.readShort(in);
      gridH = ResourceUtil.readShort(in);
      grid = new byte[gridW * gridH];
      in.read(grid);
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void release() {
    collision = null;
    tiles = null;
    grid = null;
    tileImage = null;
  }

  public int getPixelWidth() {
    // For example, 16 px tiles, 4-tile segments and 20 grid cells give 1280 px.
    return tileW * segW * gridW;
  }

  public int getPixelHeight() {
    return tileH * segH * gridH;
  }

  public void setOffset(int x, int y) {
    offsetX = x;
    offsetY = y;
  }

  // Tiles are drawn straight from the sheet each frame; there is no cache to clear.
  public void resetCache() {
  }

  // The sheet column and row of map pixel x, y
  private int sheetColumn(int x, int y) {
    // Segment indices run across the sheet in segW-wide columns. On a sheet 12 tiles wide with
    // 4-tile segments there are 3 per row, so segment 5 starts at column 8, row segH. x and y must
    // lie inside the map.
    int seg = grid[y / (segH * tileH) * gridW + x / (segW * tileW)] & 0xFF;
    return seg % (sheetW / segW) * segW + x / tileW % segW;
  }

  private int sheetRow(int x, int y) {
    int seg = grid[y / (segH * tileH) * gridW + x / (segW * tileW)] & 0xFF;
    return seg / (sheetW / segW) * segH + y / tileH % segH;
  }

  public void paint(Graphics g) {
    // Starts at the tile edge at or before the offset, so tiles cut off at the top and left edges
    // still draw.
    for (int y = offsetY - offsetY % tileH; y < offsetY + viewHeight && y < getPixelHeight(); y += tileH) {
      for (int x = offsetX - offsetX % tileW; x < offsetX + viewWidth && x < getPixelWidth(); x += tileW) {
        int tile = tiles[sheetRow(x, y) * sheetW + sheetColumn(x, y)] & 0xFF;
        int sx = x - offsetX;
        int sy = y - offsetY;
        // Clips to this tile's cell and then to the view, so drawing the whole sheet image shows
        // only this tile.
        g.setClip(sx, sy, tileW, tileH);
        g.clipRect(0, 0, viewWidth, viewHeight);
        g.drawImage(tileImage, sx - tile % tilesPerRow * tileW, sy - tile / tilesPerRow * tileH,
            Graphics.TOP | Graphics.LEFT);
      }
    }
    // Restores the full 240x320 clip for later drawing.
    g.setClip(0, 0, 240, 320);
  }

  /**
   * Collision type at a map pixel: 10 outside the map or the open range, 1 solid, 0 free.
   */
  public int getCellValue(int x, int y) {
    // Pixel 0 on either axis counts as outside the map, the same as pixels beyond the open range.
    if (x <= 0 || y <= 0 || x >= getPixelWidth() || y >= getPixelHeight() || !isVisible(x, y, false)) {
      return 10;
    }
    // Collision is looked up by sheet position, so a tile has the same collision everywhere it is
    // placed.
    int column = (sheetColumn(x, y) * tileW + x % tileW) / blockWidth;
    byte[] row = collision[(sheetRow(x, y) * tileH + y % tileH) / blockHeight];
    int end = 0;
    // Runs add up from column 0. With runs (0,3),(1,2), columns 0-2 give 0, columns 3-4 give 1 and
    // anything past them gives 0.
    for (int i = 0; i < row.length; i += 2) {
      end += row[i + 1] & 0xFF;
      if (column < end) {
        return row[i];
      }
    }
    return 0;
  }

  public void clearRange() {
    minX = -1;
    maxX = -1;
  }

  public int getLeft() {
    return minX;
  }

  public int getRight() {
    return maxX;
  }

  // Limits the open part of the map to minX..maxX; -1 leaves it open. The vertical bounds are
  // not used.
  public void follow(int minX, int maxX, int minY, int maxY) {
    this.minX = minX;
    this.maxX = maxX;
  }

  // Inside the open range (widened by 20 px), or no range set.
  public boolean isVisible(int x, int y, boolean widen) {
    if (minX < 0 || maxX < 0) {
      return true;
    }
    int margin = widen ? 20 : 0;
    // Both ends are inclusive: a range of 100-300 widened gives 80-320.
    return x >= minX - margin && x <= maxX + margin;
  }
}
