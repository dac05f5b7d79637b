package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.util.ResourceUtil;

/**
 * The level map, drawn 32 px below the top of the screen through a 240x256 view. A map entry
 * of /res/map.bin is a grid of blocks; its tile set (/res/tile.bin) is a palette grid of tiles,
 * cut into blocks, with its collision cells; the tiles' sheet is a PNG of /res/tilepng.bin.
 * The tiles under the view are kept in a buffer one tile larger that is redrawn when the view
 * crosses a tile edge or after redraw().
 */
public final class TileMap {

    /** The shared tile sheet; cleared when the game returns to the title. */
    public static Image active;
    /**
     * -1 matches no sheet id, so the first map always loads its sheet.
     */
    private static int activeId = -1;
    public int viewX, viewY;
    private final int viewWidth, viewHeight;
    public int collisionCellWidth, collisionCellHeight;
    private int tileCols, tileWidth, tileHeight, sheetCols;
    private int blockWide, blockHigh, mapBlocksWide, mapBlocksHigh;
    private byte[] tiles, blocks;
    private byte[][] cells;
    private Image buffer;
    /**
     * -1 matches no tile column, so the next update() redraws the whole buffer.
     */
    private int bufferCol = -1, bufferRow;

    public TileMap(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /** Loads map entry index with its tile set, cells and sheet. */
    public void setStyle(byte index) {
        try {
            InputStream map = ResourceUtil.openStream("/res/map.bin", index);
            // Only entries whose first byte is 1 are loaded; any other keeps the previous map.
            if (ResourceUtil.readByte(map) != 1) {
                return;
            }
            // The map's second byte picks the tile set entry.
            InputStream set = ResourceUtil.openStream("/res/tile.bin", ResourceUtil.readByte(map));
            ResourceUtil.readByte(set);
            int sheet = ResourceUtil.readByte(set);
            tileCols = ResourceUtil.readShort(set);
            int tileRows = ResourceUtil.readShort(set);
            tileWidth = ResourceUtil.readByte(set);
            tileHeight = ResourceUtil.readByte(set);
            tiles = new byte[tileCols * tileRows];
            set.read(tiles);
            // The sheet is read again only when its id changes or after active has been cleared.
            if (active == null || activeId != sheet) {
                active = ResourceUtil.loadImage("/res/tilepng.bin", sheet);
                activeId = sheet;
            }
            sheetCols = active.getWidth() / tileWidth;
            collisionCellWidth = ResourceUtil.readByte(set);
            collisionCellHeight = ResourceUtil.readByte(set);
            // The collision grid spans the whole tile set in pixels. Example: 16 tiles of 16 px
            // with 8 px cells give 32 cells across.
            int cols = tileCols * tileWidth / collisionCellWidth;
            cells = new byte[tileRows * tileHeight / collisionCellHeight][cols];
            for (int r = 0; r < cells.length; r++) {
                // Row format 1 is raw bytes and 0 leaves the row all 0, that is free. Any other
                // format is run-length: a run count, then value and length pairs. Runs are cut at
                // the row's width, and cells past the last run stay 0.
                int format = ResourceUtil.readByte(set);
                if (format == 1) {
                    set.read(cells[r]);
                } else if (format != 0) {
                    int runs = ResourceUtil.readByte(set) & 0xff;
                    for (int i = 0, c = 0; i < runs; i++) {
                        byte value = ResourceUtil.readByte(set);
                        for (int n = ResourceUtil.readByte(set) & 0xff; n > 0 && c < cols; n--) {
                            cells[r][c++] = value;
                        }
                    }
                }
            }
            set.close();
            // Block size, in tiles, is read from the map after the tile set.
            blockWide = ResourceUtil.readByte(map);
            blockHigh = ResourceUtil.readByte(map);
            mapBlocksWide = ResourceUtil.readShort(map);
            mapBlocksHigh = ResourceUtil.readShort(map);
            blocks = new byte[mapBlocksWide * mapBlocksHigh];
            map.read(blocks);
            map.close();
            // The buffer is made once, sized by the first map's tiles, and reused by later maps.
            if (buffer == null) {
                buffer = Image.createImage(viewWidth + tileWidth, viewHeight + tileHeight);
            }
            // A new map forces a full redraw on the next update().
            redraw();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getWidth() {
        return tileWidth * blockWide * mapBlocksWide;
    }

    public int getHeight() {
        return tileHeight * blockHigh * mapBlocksHigh;
    }

    public void setView(int x, int y) {
        viewX = x;
        viewY = y;
    }

    public void redraw() {
        bufferCol = -1;
    }

    /** The palette tile under map pixel x, y. */
    private int paletteTile(int x, int y) {
        // The map grid holds unsigned block numbers. A block is found in the tile set by its
        // number, then the tile within it by the pixel's place in the block. Example: blockWide 4
        // and tileCols 16 give 4 blocks per row, so block 5 covers columns 4..7 of the second
        // band.
        int block = blocks[y / (blockHigh * tileHeight) * mapBlocksWide + x / (blockWide * tileWidth)] & 0xff;
        int blocksPerRow = tileCols / blockWide;
        int col = block % blocksPerRow * blockWide + x / tileWidth % blockWide;
        int row = block / blocksPerRow * blockHigh + y / tileHeight % blockHigh;
        return row * tileCols + col;
    }

    /**
     * The collision value at map pixel x, y: 0 free; 10 within 3 px of the map's edge.
     */
    public int getTileAt(int x, int y) {
        // The 3 px border reads as 10, so lookups never reach past the map's edges.
        if (x <= 3 || y <= 3 || x >= getWidth() - 3 || y >= getHeight() - 3) {
            return 10;
        }
        int tile = paletteTile(x, y);
        // The cell is the palette tile's place in the tile set plus the pixel's offset within the
        // tile.
        int cx = (tile % tileCols * tileWidth + x % tileWidth) / collisionCellWidth;
        int cy = (tile / tileCols * tileHeight + y % tileHeight) / collisionCellHeight;
        return cells[cy][cx];
    }

    /** Brings the buffer to the tiles under the view. */
    public void update() {
        int col = viewX / tileWidth;
        int row = viewY / tileHeight;
        // Only a change of the top-left tile redraws. Scrolling within a tile only shifts where
        // the buffer is drawn.
        if (col == bufferCol && row == bufferRow) {
            return;
        }
        bufferCol = col;
        bufferRow = row;
        Graphics bg = buffer.getGraphics();
        // The extra tile row and column cover the right and bottom edges while the view sits
        // partway into a tile.
        for (int r = 0; r * tileHeight < buffer.getHeight(); r++) {
            for (int c = 0; c * tileWidth < buffer.getWidth(); c++) {
                int mx = (col + c) * tileWidth, my = (row + r) * tileHeight;
                // drawImage draws the whole sheet, so the clip keeps only the one tile cell.
                bg.setClip(c * tileWidth, r * tileHeight, tileWidth, tileHeight);
                // Cells past the map's edge are painted black.
                if (mx >= getWidth() || my >= getHeight()) {
                    bg.setColor(0);
                    bg.fillRect(c * tileWidth, r * tileHeight, tileWidth, tileHeight);
                    continue;
                }
                int index = tiles[paletteTile(mx, my)] & 0xff;
                // The sheet is shifted so that the palette tile's index, an unsigned byte, lands
                // in this cell.
                bg.drawImage(active, c * tileWidth - index % sheetCols * tileWidth,
                        r * tileHeight - index / sheetCols * tileHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void paint(Graphics g) {
        update();
        g.setClip(0, 32, viewWidth, viewHeight);
        // The buffer is shifted by the view's offset within its top-left tile.
        g.drawImage(buffer, -(viewX - bufferCol * tileWidth), 32 - (viewY - bufferRow * tileHeight),
                Graphics.TOP | Graphics.LEFT);
        // The clip is put back to the full 240x320 screen.
        g.setClip(0, 0, 240, 320);
    }

    public void release() {
        // The buffer and the shared sheet are kept.
        tiles = null;
        blocks = null;
        cells = null;
    }
}
