/*
 * Draws a scrolling tile map through a wrap-around off-screen buffer and answers collision queries
 * in map pixel coordinates. loadMap reads four things from resource archives: the block grid, the
 * tile layout, the shared tile image and the collision rows. It must run before painting or
 * querying. paintMap keeps the buffer in step with scrollX and scrollY by drawing only the tile
 * rows and columns newly exposed since the last paint, then copies the visible window to the
 * screen 32 pixels down. getTileAt maps a pixel through its block into the tile layout and then
 * into the collision rows.
 */
package com.obvilio.engine;

import com.obvilio.ui.ByteUtil;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    /**
     * Size of the visible window in pixels. paintMap copies this much of the buffer, and loadMap
     * sizes the buffer from it.
     */
    private int viewWidth, viewHeight;
    public int scrollX, scrollY;
    /**
     * Collision rows, one per collision-cell row of the tile layout. Element 0 of each row is its
     * format: 0 empty, 1 raw cells, anything else runs.
     */
    private byte[][] blockTable;
    /**
     * Collision cell size in pixels, read after the tile data. getTileAt divides layout pixel
     * positions by it.
     */
    public int collisionCellWidth;
    public int collisionCellHeight;
    /**
     * Size of the tile layout in tiles; tileIndices holds one unsigned tile-image index per cell,
     * row by row. The layout is cut into blocks of blockTilesWide by blockTilesHigh tiles, with
     * mapTileCols / blockTilesWide blocks per layout row.
     */
    private int mapTileCols, mapTileRows;
    private int tileWidth, tileHeight;
    private int blockTilesWide, blockTilesHigh;
    /**
     * The map itself is a grid of mapBlocksWide by mapBlocksHigh block numbers in blockIndices,
     * each naming a block of the tile layout.
     */
    private int mapBlocksWide, mapBlocksHigh;
    private byte[] blockIndices;
    /**
     * Shared by every instance. loadedImageId records which tilepng.bin entry it holds, so a later
     * load can skip reloading it.
     */
    public static Image tileImage;
    private static int loadedImageId = -1;
    private int tileImageCols;
    private byte[] tileIndices;
    /**
     * Tile-aligned map pixel range currently drawn into bufferImage, where the end values are the
     * origin of the last tile. A negative cacheStartX forces a full redraw.
     */
    private int cacheStartX;
    private int cacheStartY;
    private int cacheEndX;
    private int cacheEndY;
    /**
     * Off-screen buffer shared by all instances. Its sides are tile multiples larger than the
     * view, and map pixel (x, y) lives at (x mod width, y mod height), so scrolling never moves
     * pixels already drawn.
     */
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    /**
     * Filled by updateTileBounds with the first and last tile column, then the first and last tile
     * row, that the view touches.
     */
    private int[] tileBounds;

    public TileMap(int nscrollSpeed, int gap) {
        tileBounds = new int[4];
        viewWidth = 240;
        viewHeight = 256;
    }

    /**
     * Returns the unsigned block number under map pixel (x, y); block size in pixels is block
     * tiles times tile size. For example, with 4-tile blocks of 16-pixel tiles, x 130 and y 70
     * fall in block column 2, block row 1. Callers keep (x, y) inside the map.
     */
    private int getBlockIndex(int x, int y) {
        int tmp = blockIndices[(y / (blockTilesHigh * tileHeight)) * mapBlocksWide + x / (blockTilesWide * tileWidth)];
        if (tmp < 0) {
            // Bytes are signed, so 256 is added to read block numbers 128 to 255.
            tmp += 256;
        }
        return tmp;
    }

    public final void setScroll(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    /**
     * After this the next paintMap redraws the whole buffer. New instances start with cacheStartX
     * 0, so this call is needed before the first paint whenever loadMap finds the shared buffer
     * already created.
     */
    public final void invalidateCache() {
        cacheStartX = -1;
        cacheStartY = -1;
    }

    /**
     * Map size in pixels: blocks times tiles per block times tile size.
     */
    public final int getPixelWidth() {
        return tileWidth * blockTilesWide * mapBlocksWide;
    }

    public final int getPixelHeight() {
        return tileHeight * blockTilesHigh * mapBlocksHigh;
    }

    public final void paintMap(Graphics g) {
        int dx = scrollX;
        int dy = scrollY;
        int isx = dx;
        int isy = dy;
        int iex = viewWidth;
        int iey = viewHeight;
        int width = bufferImage.getWidth();
        int height = bufferImage.getHeight();
        bufferGraphics.setColor(0xffffff);
        // sx and sy give the tile-aligned origin under the view's top-left; ex and ey give the
        // origin of the last whole tile in a buffer-sized area starting at the scroll point. With
        // 16-pixel tiles, a 256-wide buffer and dx 37: sx is 32, and 37 + 240 = 277 snaps to ex
        // 272, sixteen tiles in all.
        int sx = dx - dx % tileWidth;
        int sy = dy - dy % tileHeight;
        int ex = dx + width - tileWidth - (dx + width - tileWidth) % tileWidth;
        int ey = dy + height - tileHeight - (dy + height - tileHeight) % tileHeight;
        // With no valid cache, every tile of the buffer area is drawn and its range is recorded.
        if (cacheStartX < 0) {
            drawTileRegion(bufferGraphics, sx, sy, ex, ey, width, height);
            cacheStartX = sx;
            cacheStartY = sy;
            cacheEndX = ex;
            cacheEndY = ey;
        }
        // When the horizontal scroll crosses a tile edge, only the newly exposed columns are
        // drawn, over rows sy to ey. Moving right adds cacheEndX + tileWidth through ex; moving
        // left adds sx through cacheStartX - tileWidth. This runs before the vertical step, which
        // then draws new rows across the already updated column range.
        if (cacheStartX != sx) {
            int br1x, br1y;

            if (cacheStartX < sx) {
                br1x = cacheEndX + tileWidth;
                br1y = ex;
            } else {
                br1x = sx;
                br1y = cacheStartX - tileWidth;
            }
            drawTileRegion(bufferGraphics, br1x, sy, br1y, ey, width, height);
            cacheStartX = sx;
            cacheEndX = ex;

        }

        // The same update applies to rows, drawn across the full new column span sx to ex.
        if (cacheStartY != sy) {
            int br1x, br1y;

            if (cacheStartY < sy) {
                br1x = cacheEndY + tileHeight;
                br1y = ey;
            } else {
                br1x = sy;
                br1y = cacheStartY - tileHeight;
            }
            drawTileRegion(bufferGraphics, sx, br1x, ex, br1y, width, height);
            cacheStartY = sy;
            cacheEndY = ey;
        }

        // isx and isy are where the view's top-left sits in the wrapped buffer; iwidth1 and
        // iheight1 are where its far edges land. A far edge past the near one means no wrap on
        // that axis; otherwise the view is split. Example: buffer width 256, dx 250, view 240 give
        // isx 250 and iwidth1 490 mod 256 = 234, so 6 pixels come from buffer x 250 and 234 from
        // buffer x 0, drawn at screen x 6.
        isx %= width;
        isy %= height;
        int iwidth1 = (dx + iex) % width, iheight1 = (dy + iey) % height;
        if (iwidth1 > isx) {
            if (iheight1 > isy) {
                drawCachedRegion(g, isx, isy, iex, iey, 0, 0);
            } else {
                drawCachedRegion(g, isx, isy, iex, iey - iheight1, 0, 0);
                drawCachedRegion(g, isx, 0, iex, iheight1, 0, iey - iheight1);
            }

        } else if (iheight1 > isy) {
            drawCachedRegion(g, isx, isy, iex - iwidth1, iey, 0, 0);
            drawCachedRegion(g, 0, isy, iwidth1, iey, (iex - iwidth1), 0);
        } else {

            drawCachedRegion(g, isx, isy, iex - iwidth1, iey - iheight1, 0, 0);
            drawCachedRegion(g, isx, 0, iex - iwidth1, iheight1, 0, iey - iheight1);
            drawCachedRegion(g, 0, isy, iwidth1, iey - iheight1, iex - iwidth1, 0);
            drawCachedRegion(g, 0, 0, iwidth1, iheight1, iex - iwidth1, iey - iheight1);
        }

        // Resets g's clip to the view size from the origin after the narrow clips set by
        // drawCachedRegion.
        g.setClip(0, 0, iex, iey);
    }

    /**
     * Points within 3 pixels of the map edge, or beyond it, return 10 without reading any table.
     */
    public final int getTileAt(int x, int y) {
        if (x > 3 && y > 3 && x < getPixelWidth() - 3
                && y < getPixelHeight() - 3) {
            // bx and by give the origin of the layout tile this map pixel copies, so the result
            // depends only on the tile, not the offset inside it. Example: 32 layout columns and
            // 4-by-4 blocks give 8 blocks per layout row, so block 10 starts at layout tile column
            // 8, row 4. A map x in the block's third tile column adds 2 more.
            int bIndex = getBlockIndex(x, y);
            int bx = (bIndex % (mapTileCols / blockTilesWide) * blockTilesWide
                    + (x / tileWidth) % blockTilesWide) * tileWidth;

            int by = (bIndex / (mapTileCols / blockTilesWide) * blockTilesHigh + (y / tileHeight) % blockTilesHigh) * tileHeight;
            int sx, tx;
            tx = sx = bx / collisionCellWidth;
            int ty, sy;
            ty = sy = by / collisionCellHeight;
            // Layout rows past the collision table count as 0, as do format-0 rows.
            if (sy >= blockTable.length) {
                return 0;
            }
            if (blockTable[sy][0] == 0) {
                return 0;
            }

            // Format-1 rows hold the raw cells from index 1. Format-2 rows hold (value, unsigned
            // run) pairs from index 2. Runs are summed until they cover cell tx, and that pair's
            // value is returned. Runs (3,4) with tx 5: 3 < 6, 7 >= 6, so the second value.
            if (blockTable[sy][0] == 1) {
                return blockTable[sy][tx + 1];
            }
            // A read past the row end, such as runs that stop short of tx, is caught and printed,
            // and the cell then counts as 1.
            try {
                int tmp = 0;
                int parasLen = 2;

                // run-length encoded row: (value, run length) pairs
                do {
                    tmp += blockTable[sy][parasLen + 1];
                    if (blockTable[sy][parasLen + 1] < 0) {
                        tmp += 256;
                    }
                    parasLen += 2;
                } while (tmp < tx + 1);
                // The loop has already stepped past the covering pair, so this backs up one pair
                // to its value byte.
                parasLen -= 2;
                return blockTable[sy][parasLen];
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("Get Phy err at:(").append(tx).append(" ").append(sy).append(") ").append(e).toString());
                e.printStackTrace();
            }
            return 1;
        }
        return 10;
    }

    /**
     * Draws every tile whose origin lies in the inclusive map range (sx..ex, sy..ey) into the
     * wrapped buffer of size sw by sh. tdx and tdy track the buffer slot: they start at the range
     * origin modulo the buffer and wrap to 0 at its edge. This lines up because loadMap makes sw
     * and sh tile multiples. A tile whose lookup throws is printed and skipped.
     */
    private void drawTileRegion(Graphics g, int sx, int sy, int ex, int ey, int sw, int sh) {
        int tdx = sx;
        int tdy = sy;
        int di = 0;
        tdy = sy % sh;
        for (int i = sy; i <= ey; i += tileHeight) {
            tdx = sx % sw;
            for (int j = sx; j <= ex; j += tileWidth) {
                int index = -1;
                try {
                    int tx = 0, ty = 0;
                    int bIndex = getBlockIndex(j, i);
                    // Uses the same layout mapping as getTileAt; di then indexes tileIndices row
                    // by row.
                    tx = bIndex % (mapTileCols / blockTilesWide) * blockTilesWide + (j / tileWidth) % blockTilesWide;
                    ty = bIndex / (mapTileCols / blockTilesWide) * blockTilesHigh + (i / tileHeight) % blockTilesHigh;
                    di = ty * mapTileCols + tx;
                    index = tileIndices[di];
                    if (tileIndices[di] < 0) {
                        index += 256;
                    }
                    if (index < 0) {
                        throw (new Exception("error index"));
                    }

                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("Exception: draw back error :").append(e).toString());
                    e.printStackTrace();
                    continue;
                }
                if (index != -1) {
                    // Clips to one buffer slot and shifts the tile sheet so the chosen tile lands
                    // there. With 6 tiles per sheet row, index 13 is sheet column 1, row 2.
                    g.setClip(tdx, tdy, tileWidth, tileHeight);
                    g.drawImage(tileImage, tdx - index % tileImageCols * tileWidth, tdy - index / tileImageCols * tileHeight, Graphics.TOP | Graphics.LEFT);
                }
                tdx += tileWidth;
                if (tdx >= sw) {
                    tdx = 0;
                }

            }
            tdy += tileHeight;
            if (tdy >= sh) {
                tdy = 0;
            }

        }

    }

    /**
     * Copies the iwidth by iheight buffer area at (sx, sy) to screen (dstx, dsty + 32) by clipping
     * to the target and offsetting the whole buffer image.
     */
    private void drawCachedRegion(Graphics g, int sx, int sy, int iwidth, int iheight, int dstx, int dsty) {
        g.setClip(dstx, 32 + dsty, iwidth, iheight);
        g.drawImage(bufferImage, dstx - sx, (32 + dsty) - sy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Drops this map's tables only; tileImage and the buffer are static and remain for the next
     * map.
     */
    public final void dispose() {
        for (int i = 0; i < blockTable.length; i++) {
            blockTable[i] = null;
        }
        blockTable = null;
        tileIndices = null;
        blockIndices = null;
        System.gc();
    }

    public final void loadMap(int mapIndex) {
        try {
            InputStream mapStream = null;
            int tmpLoadPos = 0;

            // Each map.bin entry must start with byte 1; any other value returns at once and
            // leaves earlier fields as they were.
            mapStream = ByteUtil.openEntry("/res/map.bin", mapIndex);
            if (ByteUtil.readByte(mapStream) != 1) {
                return;
            }
            // Number of the tile.bin entry holding the tile layout, image number and collision
            // rows. That entry is read only when its first byte is 0.
            byte tileBinIndex = ByteUtil.readByte(mapStream);

            try {
                InputStream tileStream = null;

                tileStream = ByteUtil.openEntry("/res/tile.bin", tileBinIndex);
                if (ByteUtil.readByte(tileStream) == 0) {
                    byte tilePngIndex = ByteUtil.readByte(tileStream);
                    mapTileCols = ByteUtil.readInt(tileStream);
                    mapTileRows = ByteUtil.readInt(tileStream);
                    tileWidth = ByteUtil.readByte(tileStream);
                    tileHeight = ByteUtil.readByte(tileStream);
                    tileIndices = new byte[mapTileCols * mapTileRows];
                    tileStream.read(tileIndices);

                    // The shared image is reloaded only when the requested entry differs from
                    // loadedImageId.
                    if (tileImage != null) {
                        if (loadedImageId != tilePngIndex) {
                            loadedImageId = tilePngIndex;
                            tileImage = null;
                            tileImage = ByteUtil.loadImage("/res/tilepng.bin", tilePngIndex);
                        }
                    } else {
                        tileImage = ByteUtil.loadImage("/res/tilepng.bin", tilePngIndex);
                    }
                    // Tiles per sheet row, which drawTileRegion uses to locate a tile in the
                    // sheet.
                    tileImageCols = tileImage.getWidth() / tileWidth;
                    collisionCellWidth = ByteUtil.readByte(tileStream);
                    collisionCellHeight = ByteUtil.readByte(tileStream);
                    // Collision cells across and down the whole tile layout; one table row is read
                    // for each cell row.
                    int xcells = ((mapTileCols * tileWidth) / collisionCellWidth);
                    int ycells = ((mapTileRows * tileHeight) / collisionCellHeight);

                    blockTable = new byte[ycells][];
                    for (int i = 0; i < ycells; i++) {
                        byte state = 0;
                        if ((state = ByteUtil.readByte(tileStream)) == 0) {
                            this.blockTable[i] = new byte[1];
                            blockTable[i][0] = 0;
                        } else if (state == 1) {
                            blockTable[i] = new byte[xcells + 1];
                            tileStream.read(blockTable[i], 1, xcells);
                            blockTable[i][0] = 1;
                        } else {
                            int rnLen = ByteUtil.readByte(tileStream);
                            // The run count is an unsigned byte, so a row holds up to 255 (value,
                            // run) pairs. Index 1 of such a row stays 0.
                            if (rnLen < 0) {
                                rnLen += 256;
                            }
                            blockTable[i] = new byte[2 + (rnLen * 2)];

                            tileStream.read(blockTable[i], 2, rnLen * 2);
                            blockTable[i][0] = 2;
                        }
                    }
                    int iwidth = viewWidth;
                    int iheight = viewHeight;
                    // The buffer is built once, from the first map's tile size. If the view is
                    // already a tile multiple, the buffer is one tile larger; otherwise the view
                    // is rounded down and two tiles are added. A 240 view with 16-pixel tiles
                    // gives 256; with 14-pixel tiles it gives 240 - 2 + 28 = 266.
                    if (bufferImage == null) {
                        if (iwidth % tileWidth == 0) {
                            iwidth += tileWidth;
                        } else {
                            iwidth = iwidth - iwidth % tileWidth + 2 * tileWidth;
                        }
                        if (iheight % tileHeight == 0) {
                            iheight += tileHeight;
                        } else {
                            iheight = iheight - iheight % tileHeight + 2 * tileHeight;
                        }

                        bufferImage = Image.createImage(iwidth, iheight);
                        bufferGraphics = bufferImage.getGraphics();
                        invalidateCache();
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The block grid comes next in map.bin and is read even if the tile section threw. Any
            // exception from here on is dropped by the outer catch.
            blockTilesWide = ByteUtil.readByte(mapStream);
            blockTilesHigh = ByteUtil.readByte(mapStream);
            mapBlocksWide = ByteUtil.readInt(mapStream);
            mapBlocksHigh = ByteUtil.readInt(mapStream);
            blockIndices = new byte[mapBlocksWide * mapBlocksHigh];
            mapStream.read(blockIndices);
            mapStream.close();

        } catch (Exception e) {
        }

    }

    /**
     * Works out the tile range under the view, ends included, using the last visible pixel.
     * scrollX 20, 16-pixel tiles and a 240 view give columns 1 to 259 / 16 = 16.
     */
    public final void updateTileBounds() {
        tileBounds[0] = scrollX / tileWidth;
        tileBounds[1] = (scrollX + viewWidth - 1) / tileWidth;
        tileBounds[2] = scrollY / tileHeight;
        tileBounds[3] = (scrollY + viewHeight - 1) / tileHeight;
    }
}
