/*
 * Draws a scrolling tile map and answers per-pixel attribute queries. The map is a grid of blocks;
 * each block number picks a blockCols × blockRows window of a shared tile grid, and each tile
 * number picks a cell of a static tile sheet image. load reads both grids and the attribute rows,
 * drawTiles keeps a wrap-around off-screen buffer in step with the scroll and copies it to the
 * screen 32 pixels down, and drawAt paints single tiles directly, as FogOfWar uses it.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.ui.ResourceReader;

// 地图类
public final class TileMap {
    private int viewWidth;
    private int viewHeight;
    /**
     * Pixel offset of the view's top-left corner within the map.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Attribute rows; element 0 of each row is its encoding type 0, 1 or 2.
     */
    private byte[][] cellData;
    /**
     * Width and height in pixels of one attribute cell.
     */
    public int tileDivX;
    public int tileDivY;
    /**
     * Size of the shared tile grid in tiles.
     */
    private int mapWidth;
    private int mapHeight;
    private int tileWidth;
    private int tileHeight;
    /**
     * Tiles per block across and down.
     */
    private int blockCols;
    private int blockRows;
    /**
     * Number of blocks across and down the map.
     */
    private int blocksPerRow;
    private int blocksPerCol;
    /**
     * Block number for each block position, row-major, read as unsigned.
     */
    private byte[] blockIndex;
    /**
     * Shared by all maps; reloaded only when a map names a different sheet id.
     */
    public static Image tileSheet;
    private static int sheetId;
    private int tilesPerRow;
    private byte[] tileIndex;
    /**
     * Tile-aligned pixel range last drawn into the buffer; lastCol below zero forces a full
     * redraw.
     */
    private int lastCol;
    private int lastRow;
    private int lastRight;
    private int lastBottom;
    /**
     * Static, so created once with the tile size of the first map loaded and reused afterwards.
     */
    private static Image buffer;
    private static Graphics bufferGraphics;
    /**
     * Visible tile range as min column, max column, min row, max row, filled by updateViewBounds.
     */
    private int[] viewBounds = new int[4];

    public TileMap(final int viewWidth, final int viewHeight) {
        this.viewWidth = 176;
        this.viewHeight = 156;
    }

    /**
     * Returns the block number at map pixel (x, y): with 4×4 blocks of 16-pixel tiles and 10
     * blocks per row, pixel (70, 130) reads entry 130/64*10 + 70/64 = 21.
     */
    private int getTileIndex(final int x, final int y) {
        int index;
        if ((index = this.blockIndex[y / (this.blockRows * this.tileHeight) * this.blocksPerRow + x / (this.blockCols * this.tileWidth)]) < 0) {
            // Bytes are signed, so adding 256 makes the block number 0..255.
            index += 256;
        }
        return index;
    }

    public final void setScroll(final int x, final int y) {
        this.scrollX = x;
        this.scrollY = y;
    }

    /**
     * Makes the next drawTiles repaint the whole buffer instead of only newly exposed strips.
     */
    public final void resetCache() {
        this.lastCol = -1;
        this.lastRow = -1;
    }

    public final int getMapPixelWidth() {
        return this.tileWidth * this.blockCols * this.blocksPerRow;
    }

    public final int getMapPixelHeight() {
        return this.tileHeight * this.blockRows * this.blocksPerCol;
    }

    /**
     * Updates the buffer for the current scroll and copies the visible part to graphics; load must
     * have created the buffer first.
     */
    public final void drawTiles(final Graphics graphics) {
        final int scrollX = this.scrollX;
        final int scrollY = this.scrollY;
        final int viewWidth = this.viewWidth;
        final int viewHeight = this.viewHeight;
        final int width = buffer.getWidth();
        final int height = buffer.getHeight();
        bufferGraphics.setColor(16777215);
        // 得到可区域的地图区域,与buffer中对应
        final int left = scrollX - scrollX % this.tileWidth;
        final int top = scrollY - scrollY % this.tileHeight;
        // Start of the last tile that fits in the buffer: tile 16, buffer 192 and scrollX 40 give
        // left 32 and right 216 - 8 = 208, twelve tiles in all.
        final int right = scrollX + width - this.tileWidth - (scrollX + width - this.tileWidth) % this.tileWidth;
        final int bottom = scrollY + height - this.tileHeight - (scrollY + height - this.tileHeight) % this.tileHeight;
        // 重新绘制背景
        if (this.lastCol < 0) {
            this.drawTileRange(TileMap.bufferGraphics, left, top, right, bottom, width, height);
            this.lastCol = left;
            this.lastRow = top;
            this.lastRight = right;
            this.lastBottom = bottom;
        }
        // Horizontal scroll draws only newly exposed columns over the new row range: going from
        // lastCol 32 (lastRight 208) to left 48 with right 224 redraws column 224 alone.
        if (this.lastCol != left) {
            int from;
            int to;
            if (this.lastCol < left) {
                from = this.lastRight + this.tileWidth;
                to = right;
            }
            else {
                from = left;
                to = this.lastCol - this.tileWidth;
            }
            this.drawTileRange(TileMap.bufferGraphics, from, top, to, bottom, width, height);
            this.lastCol = left;
            this.lastRight = right;
        }
        // Vertical scroll then draws the new rows across the already updated column range.
        if (this.lastRow != top) {
            int from;
            int to;
            if (this.lastRow < top) {
                from = this.lastBottom + this.tileHeight;
                to = bottom;
            }
            else {
                from = top;
                to = this.lastRow - this.tileHeight;
            }
            this.drawTileRange(TileMap.bufferGraphics, left, from, right, to, width, height);
            this.lastRow = top;
            this.lastBottom = bottom;
        }
        // Buffer pixel (x % width, y % height) holds map pixel (x, y), so the view may straddle
        // the buffer's right or bottom edge.
        final int srcX = scrollX % width;
        final int srcY = scrollY % height;
        final int endX = (scrollX + viewWidth) % width;
        final int endY = (scrollY + viewHeight) % height;
        // endX greater than srcX means no horizontal wrap; otherwise the view splits at the edge,
        // the first piece being width - srcX = viewWidth - endX wide.
        if (endX > srcX) {
            if (endY > srcY) {
                this.drawBufferPart(graphics, srcX, srcY, viewWidth, viewHeight, 0, 0);
            }
            else {
                this.drawBufferPart(graphics, srcX, srcY, viewWidth, viewHeight - endY, 0, 0);
                this.drawBufferPart(graphics, srcX, 0, viewWidth, endY, 0, viewHeight - endY);
            }
        }
        else if (endY > srcY) {
            // If the view ends exactly on the buffer edge, endX is 0, the wrap branch runs and its
            // second piece is zero wide.
            this.drawBufferPart(graphics, srcX, srcY, viewWidth - endX, viewHeight, 0, 0);
            this.drawBufferPart(graphics, 0, srcY, endX, viewHeight, viewWidth - endX, 0);
        }
        else {
            // Wrapping on both axes takes four copies, one per quadrant.
            this.drawBufferPart(graphics, srcX, srcY, viewWidth - endX, viewHeight - endY, 0, 0);
            this.drawBufferPart(graphics, srcX, 0, viewWidth - endX, endY, 0, viewHeight - endY);
            this.drawBufferPart(graphics, 0, srcY, endX, viewHeight - endY, viewWidth - endX, 0);
            this.drawBufferPart(graphics, 0, 0, endX, endY, viewWidth - endX, viewHeight - endY);
        }
        // Resets the clip so it no longer holds the last piece's rectangle.
        graphics.setClip(0, 0, viewWidth, viewHeight);
    }

    /**
     * Takes map pixel coordinates; returns 10 within 3 pixels of the edge or outside the map, 0
     * for rows past the table or of type 0, and 1 when a row's data is too short for the column.
     */
    public final int getCellAttribute(final int x, final int y) {
        // 在地图范围内,否则返回10
        if (x > 3 && y > 3 && x < this.getMapPixelWidth() - 3 && y < this.getMapPixelHeight() - 3) {
            final int block;
            // Tile-grid column of the pixel is the block's first column in the grid plus the
            // tile's column within the block; the next line rescales it to attribute cells
            // tileDivX pixels wide.
            int column = (block = this.getTileIndex(x, y)) % (this.mapWidth / this.blockCols) * this.blockCols + x / this.tileWidth % this.blockCols;
            column = column * this.tileWidth / this.tileDivX;
            int row = block / (this.mapWidth / this.blockCols) * this.blockRows + y / this.tileHeight % this.blockRows;
            row = row * this.tileHeight / this.tileDivY;
            if (row >= this.cellData.length) {
                return 0;
            }
            if (this.cellData[row][0] == 0) {
                return 0;
            }
            try {
                // Type 1 rows hold one raw byte per column after the type byte.
                if (this.cellData[row][0] == 1) {
                    return this.cellData[row][column + 1];
                }
                // 按(值, 长度)对累计长度
                int sum = 0;
                // Pairs start at element 2; element 1 is unused. Lengths are summed until they
                // pass the column: runs (5,3),(7,4) and column 4 stop after the second pair and
                // return 7.
                int pos = 2;
                do {
                    // Only type 2 rows reach this loop.
                    sum += this.cellData[row][pos + 1];
                    // Lengths are unsigned bytes, up to 255 per run.
                    if (this.cellData[row][pos + 1] < 0) {
                        sum += 256;
                    }
                    pos += 2;
                } while (sum < column + 1);
                // Steps back to the value of the pair whose run contains the column.
                pos -= 2;
                return this.cellData[row][pos];
            }
            catch (Exception ex) {
                System.out.println(new StringBuffer().append("Get Phy err at:(").append(column).append(" ").append(row).append(") ").append(ex).toString());
                ex.printStackTrace();
                return 1;
            }
        }
        return 10;
    }

    // 绘制图块中部分
    private void drawTileRange(final Graphics graphics, final int left, final int top, final int right, final int bottom, final int width, final int height) {
        // Walks tile-aligned map pixels from (left, top) to (right, bottom) inclusive and draws
        // each tile into the wrap-around buffer; bufferY and bufferX wrap to exactly 0 because
        // buffer sizes are tile multiples and left and top are tile-aligned.
        int bufferY = top % height;
        for (int y = top; y <= bottom; y += this.tileHeight) {
            int bufferX = left % width;
            for (int x = left; x <= right; x += this.tileWidth) {
                int tile;
                try {
                    final int block = this.getTileIndex(x, y);
                    // Same block-to-tile-grid mapping as getCellAttribute, unscaled.
                    final int column = block % (this.mapWidth / this.blockCols) * this.blockCols + x / this.tileWidth % this.blockCols;
                    final int row = block / (this.mapWidth / this.blockCols) * this.blockRows + y / this.tileHeight % this.blockRows;
                    final int index = row * this.mapWidth + column;
                    int value = this.tileIndex[index];
                    if (this.tileIndex[index] < 0) {
                        value += 256;
                    }
                    if (value < 0) {
                        throw new Exception("error index");
                    }
                    tile = value;
                }
                catch (Exception ex) {
                    System.out.println(new StringBuffer().append("Exception: draw back error :").append(ex).toString());
                    ex.printStackTrace();
                    continue;
                }
                if (tile != -1) {
                    // The clip holds drawing to one cell and the sheet is shifted so the chosen
                    // tile lands in it: with 8 tiles per sheet row and 16-pixel tiles, tile 19 is
                    // sheet column 3 row 2, placed 48 and 32 pixels up-left; anchor 20 is
                    // TOP|LEFT.
                    graphics.setClip(bufferX, bufferY, this.tileWidth, this.tileHeight);
                    // 适合绘制的背景图区域
                    graphics.drawImage(TileMap.tileSheet, bufferX - tile % this.tilesPerRow * this.tileWidth, bufferY - tile / this.tilesPerRow * this.tileHeight, 20);
                }
                if ((bufferX += this.tileWidth) >= width) {
                    bufferX = 0;
                }
            }
            if ((bufferY += this.tileHeight) >= height) {
                bufferY = 0;
            }
        }
    }

    // 地图显示区域从屏幕顶部向下偏移32像素
    private void drawBufferPart(final Graphics graphics, final int srcX, final int srcY, final int width, final int height, final int destX, final int destY) {
        // Copies a width × height part of the buffer from (srcX, srcY) to (destX, destY) by
        // clipping and offsetting the whole image.
        graphics.setClip(destX, destY + 32, width, height);
        graphics.drawImage(TileMap.buffer, destX - srcX, destY - srcY + 32, 20);
    }

    /**
     * After release the map cannot be drawn or queried until load runs again.
     */
    public final void release() {
        for (int i = 0; i < this.cellData.length; ++i) {
            this.cellData[i] = null;
        }
        this.cellData = null;
        this.tileIndex = null;
        this.blockIndex = null;
        System.gc();
    }

    // 加载地图
    public final void load(final int id) {
        // Any read failure is swallowed, keeping whatever fields were read so far.
        try {
            InputStream inputStream;
            // Map entries must start with format byte 1; any other value returns with the map
            // unchanged.
            if (ResourceReader.readByte(inputStream = ResourceReader.openStream("/res/map.bin", id)) != 1) {
                return;
            }
            // 图块集ID
            final byte tileSetId = ResourceReader.readByte(inputStream);
            final InputStream tileStream;
            try {
                // Tile set entries are read only when their first byte is 0: image id, grid size,
                // tile size, tile numbers, attribute cell size, then attribute rows; otherwise, or
                // after a tile read error, the block data below is still read.
                if (ResourceReader.readByte(tileStream = ResourceReader.openStream("/res/tile.bin", tileSetId)) == 0) {
                    // 图片ID
                    final byte imageId = ResourceReader.readByte(tileStream);
                    this.mapWidth = ResourceReader.readShort(tileStream);
                    this.mapHeight = ResourceReader.readShort(tileStream);
                    this.tileWidth = ResourceReader.readByte(tileStream);
                    this.tileHeight = ResourceReader.readByte(tileStream);
                    this.tileIndex = new byte[this.mapWidth * this.mapHeight];
                    tileStream.read(this.tileIndex);
                    if (TileMap.tileSheet != null) {
                        if (TileMap.sheetId != imageId) {
                            TileMap.sheetId = imageId;
                            TileMap.tileSheet = null;
                            TileMap.tileSheet = ResourceReader.loadImage("/res/tilepng.bin", imageId);
                        }
                    }else{
                    	// 加载图块图片
                        TileMap.sheetId = imageId;
                        TileMap.tileSheet = ResourceReader.loadImage("/res/tilepng.bin", imageId);
                    }
                    // Tiles per sheet row, used to turn a tile number into a sheet position.
                    this.tilesPerRow = TileMap.tileSheet.getWidth() / this.tileWidth;
                    // 区块信息缓存的大小比值
                    this.tileDivX = ResourceReader.readByte(tileStream);
                    this.tileDivY = ResourceReader.readByte(tileStream);
                    // 区块横向块数
                    final int rowLength = this.tileWidth * this.mapWidth / this.tileDivX;
                    // 区块竖向块数
                    final int rowCount = this.tileHeight * this.mapHeight / this.tileDivY;
                    // rowLength and rowCount count attribute cells across and down the tile grid:
                    // 20 tiles of 16 pixels with tileDivX 8 give 40 columns.
                    this.cellData = new byte[rowCount][];
                    // 区块信息
                    for (int row = 0; row < rowCount; ++row) {
                        byte type;
                        // Type 0 rows store nothing, type 1 rows store rowLength raw bytes after
                        // the type, and any other type stores an unsigned pair count followed by
                        // (value, length) pairs from element 2.
                        if ((type = ResourceReader.readByte(tileStream)) == 0) {
                            this.cellData[row] = new byte[1];
                            this.cellData[row][0] = 0;
                        }
                        else if (type == 1) {
                            this.cellData[row] = new byte[rowLength + 1];
                            tileStream.read(this.cellData[row], 1, rowLength);
                            this.cellData[row][0] = 1;
                        }
                        else {
                            int runCount;
                            if ((runCount = ResourceReader.readByte(tileStream)) < 0) {
                                runCount += 256;
                            }
                            // With a pair count of 0, every lookup in this row runs past its end
                            // and getCellAttribute returns 1.
                            this.cellData[row] = new byte[2 + runCount * 2];
                            tileStream.read(this.cellData[row], 2, runCount * 2);
                            this.cellData[row][0] = 2;
                        }
                    }
                    final int viewWidth = this.viewWidth;
                    final int viewHeight = this.viewHeight;
                    // 创建缓存图片
                    if (TileMap.buffer == null) {
                    	// 缓存宽度
                        final int bufferWidth = (viewWidth % this.tileWidth == 0) ? (viewWidth + this.tileWidth) : (viewWidth - viewWidth % this.tileWidth + 2 * this.tileWidth);
                        // 缓存高度
                        final int bufferHeight = (viewHeight % this.tileHeight == 0) ? (this.viewHeight + this.tileHeight) : (viewHeight - viewHeight % this.tileHeight + 2 * this.tileHeight);
                        // The buffer is one tile larger than the view when the view is a tile
                        // multiple, else the view rounded up plus one tile: 176 wide with 16-pixel
                        // tiles gives 192, and 156 high gives 176.
                        TileMap.bufferGraphics = (TileMap.buffer = Image.createImage(bufferWidth, bufferHeight)).getGraphics();
                        // Only a newly created buffer resets the cache; after later loads
                        // resetCache must be called or drawTiles keeps the previous map's tiles.
                        this.resetCache();
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            // Block layout from the map entry: tiles per block, blocks across and down, then one
            // byte per block position.
            this.blockCols = ResourceReader.readByte(inputStream);
            this.blockRows = ResourceReader.readByte(inputStream);
            this.blocksPerRow = ResourceReader.readShort(inputStream);
            this.blocksPerCol = ResourceReader.readShort(inputStream);
            this.blockIndex = new byte[this.blocksPerRow * this.blocksPerCol];
            inputStream.read(this.blockIndex);
            inputStream.close();
        }
        catch (Exception ex2) {}
    }

    public final int[] getViewBounds() {
        return this.viewBounds;
    }

    /**
     * Must run after scrolling so getViewBounds and FogOfWar see the current range: scrollX 40,
     * view 176 and tile 16 give columns 2 to 215/16 = 13.
     */
    public final void updateViewBounds() {
        this.viewBounds[0] = this.scrollX / this.tileWidth;
        this.viewBounds[1] = this.toColumnEnd(this.scrollX + this.viewWidth);
        this.viewBounds[2] = this.scrollY / this.tileHeight;
        this.viewBounds[3] = this.toRowEnd(this.scrollY + this.viewHeight);
    }

    /**
     * Draws one tile straight to graphics at its screen position, 32 pixels down like the buffer
     * copy, leaving the buffer as it is.
     */
    public final void drawAt(final Graphics graphics, final int column, final int row) {
        final int x = column * this.tileWidth - this.scrollX;
        final int y = row * this.tileHeight - this.scrollY + 32;
        int block;
        // -1 表示空区块
        if ((block = this.blockIndex[row / this.blockRows * this.blocksPerRow + column / this.blockCols]) < -1) {
            block += 256;
        }
        int tile = -1;
        if (block != -1) {
            final int tileColumn = block % (this.mapWidth / this.blockCols) * this.blockCols + column % this.blockCols;
            final int tileRow = block / (this.mapWidth / this.blockCols) * this.blockRows + row % this.blockRows;
            if ((tile = this.tileIndex[tileRow * this.mapWidth + tileColumn]) < 0) {
                tile += 256;
            }
        }
        if (tile != -1) {
            graphics.setClip(x, y, this.tileWidth, this.tileHeight);
            graphics.drawImage(TileMap.tileSheet, x - tile % this.tilesPerRow * this.tileWidth, y - tile / this.tilesPerRow * this.tileHeight, 20);
        }
    }

    public final int toColumn(final int pixel) {
        return pixel / this.tileWidth;
    }

    /**
     * Treats pixel as an exclusive end: 32 with 16-pixel tiles gives column 1, the last one
     * covered; pixel 0 gives 0 too, since division truncates toward zero.
     */
    public final int toColumnEnd(final int pixel) {
        return (pixel - 1) / this.tileWidth;
    }

    public final int toRow(final int pixel) {
        return pixel / this.tileHeight;
    }

    public final int toRowEnd(final int pixel) {
        return (pixel - 1) / this.tileHeight;
    }
}
