/*
 * Scrolling map drawn from two tile layers: a back layer read from physicsIndices using
 * tileCellWidth, tileCellHeight and sheet B, and a front layer from tileIndices using tileWidth,
 * tileHeight and sheet A. loadMap reads both layers, their run-length row tables and the sheet
 * images, then builds a static ring buffer slightly larger than the screen. render fills only the
 * strips of that buffer exposed since the last call, copies the visible part to the screen in up
 * to four pieces, and overlays window images at blocks found while filling. The buffer, the sheet
 * images and the cache bounds are static, so every instance shares them.
 */
package com.obvilio.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.util.StreamUtil;

public final class TileMap {
    public int tileSheetCols;
    public int tileSheetRows;
    public int mapCols;
    public int tileWidth;
    public int tileHeight;
    private int viewX;
    private int viewY;
    private int screenWidth;
    private int screenHeight;
    private int tilesPerRowA;
    private byte[] tileIndices;
    private int mapPixelCols;
    private int mapPixelRows;
    private byte[][] mapRows;
    private int tileCellWidth;
    private int tileCellHeight;
    private byte[] physicsIndices;
    private byte[][] physicsRows;
    private int[][] specialCells;
    /**
     * World-pixel bounds of the tile range now drawn in the buffer; cachedX below 0 means the
     * buffer holds nothing valid, so the next render redraws all of it.
     */
    private static int cachedX;
    private static int cachedY;
    private static int cachedRight;
    private static int cachedBottom;
    private static Image tileImageA;
    private static Image tileImageB;
    /**
     * Ring buffer addressed by world coordinate modulo its size; both sides are whole multiples of
     * the tile size, so tile edges land on the same buffer positions after wrapping.
     */
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static int bufferWidth;
    private static int bufferHeight;
    private static Image windowImage;
    /**
     * Set when a block of tile 9 (A) or tile 8 (B) was found under an empty back cell; the block's
     * top-left world pixel is kept in specialCells[0] or specialCells[1].
     */
    private boolean hasSpecialA;
    private boolean hasSpecialB;
    private int tilesPerRowB;
    private int mapRowCount;

    /**
     * Screen size is fixed at 240 by 320; drawTile tests against the same numbers.
     */
    public TileMap(int width, int height) {
        specialCells = new int[2][2];
        screenWidth = 240;
        screenHeight = 320;
    }
    
    public final void setViewport(int x, int y) {
        viewX = x;
        viewY = y;
    }
    
    /**
     * Needed after switching maps while the buffer already exists, because loadMap calls this only
     * when it first creates the buffer.
     */
    public final void invalidateCache() {
        cachedX = -1;
        cachedY = -1;
    }
    
    public final int getPixelWidth() {
        return tileWidth * mapCols;
    }
    
    public final int getPixelHeight() {
        return tileHeight * mapRowCount;
    }
    
    public final void render(Graphics graphics) {
        int startX = viewX;
        int startY = viewY;
        int screenW = screenWidth;
        int screenH = screenHeight;
        
        // Snap the view to the tile grid and take the last tile whose edge fits within one buffer
        // span. Example: viewX 37, tileWidth 16, bufferWidth 256 gives startX 32 and endX
        // 37+256-16 = 277, snapped to 272.
        startX -= startX % tileWidth;
        startY -= startY % tileHeight;
        int endX = viewX + bufferWidth - tileWidth;
        endX -= endX % tileWidth;
        int endY = viewY + bufferHeight - tileHeight;
        endY -= endY % tileHeight;
        if (endY >= tileCellHeight * mapPixelRows)
            endY = tileCellHeight * (mapPixelRows - 1);
        if (cachedX < 0) {
            try {
                drawTiles(bufferGraphics, startX, startY, endX, endY);
            } catch (Exception e) {
                e.printStackTrace();
            }
            cachedX = startX;
            cachedY = startY;
            cachedRight = endX;
            cachedBottom = endY;
        }
        int drawX;
        int drawW;
        // After a horizontal move only the newly exposed columns are drawn: moving right fills
        // from one cell past the old right edge to endX, and moving left fills from startX to one
        // cell before the old left edge.
        if (cachedX != startX) {
            if (cachedX < startX) {
                drawX = cachedRight + tileCellWidth;
                drawW = endX;
            } else {
                drawX = startX;
                drawW = cachedX - tileCellWidth;
            }
            try {
                drawTiles(bufferGraphics, drawX, startY, drawW, endY);
            } catch (Exception e) {
                e.printStackTrace();
            }
            cachedX = startX;
            cachedRight = endX;
        }
        int drawY;
        int drawH;
        // Vertical moves use the full new column range, so after a diagonal move the corner is
        // covered by this pass.
        if (cachedY != startY) {
            if (cachedY < startY) {
                drawY = cachedBottom + tileCellHeight;
                drawH = endY;
            } else {
                drawY = startY;
                drawH = cachedY - tileCellHeight;
            }
            try {
                drawTiles(bufferGraphics, startX, drawY, endX, drawH);
            } catch (Exception e) {
                e.printStackTrace();
            }
            cachedY = startY;
            cachedBottom = endY;
        }
        // the buffer wraps around, so the view may need up to four blits
        drawX = viewX % bufferWidth;
        drawY = viewY % bufferHeight;
        drawW = (viewX + screenW) % bufferWidth;
        drawH = (viewY + screenH) % bufferHeight;
        // drawW and drawH here are the buffer positions of the screen's right and bottom edges.
        // Example: bufferWidth 256, viewX 200: left edge 200, right edge (200+240)%256 = 184,
        // below 200, so the view wraps: buffer 200..255 goes to screen x 0 with width 56, and
        // buffer 0..183 goes to screen x 56.
        if (drawW > drawX) {
            if (drawH > drawY)
                drawBuffer(graphics, drawX, drawY, screenW, screenH, 0, 0);
            else {
                drawBuffer(graphics, drawX, drawY, screenW, screenH - drawH, 0, 0);
                drawBuffer(graphics, drawX, 0, screenW, drawH, 0, screenH - drawH);
            }
        } else if (drawH > drawY) {
            drawBuffer(graphics, drawX, drawY, screenW - drawW, screenH, 0, 0);
            drawBuffer(graphics, 0, drawY, drawW, screenH, screenW - drawW, 0);
        } else {
            drawBuffer(graphics, drawX, drawY, screenW - drawW, screenH - drawH, 0, 0);
            drawBuffer(graphics, drawX, 0, screenW - drawW, drawH, 0, screenH - drawH);
            drawBuffer(graphics, 0, drawY, drawW, screenH - drawH, screenW - drawW, 0);
            drawBuffer(graphics, 0, 0, drawW, drawH, screenW - drawW, screenH - drawH);
        }
        // Window images go straight to the screen over the map, clipped to a 72 by 64 box at the
        // stored top-left corner.
        if (hasSpecialA) {
            graphics.setClip(specialCells[0][0] - viewX, specialCells[0][1] - viewY, 72, 64);
            graphics.drawImage(windowImage, specialCells[0][0] - viewX, specialCells[0][1] - viewY, 0);
        }
        if (hasSpecialB) {
            graphics.setClip(specialCells[1][0] - viewX, specialCells[1][1] - viewY, 72, 64);
            graphics.drawImage(windowImage, specialCells[1][0] - viewX, specialCells[1][1] - viewY, 0);
        }
        graphics.setClip(0, 0, screenW, screenH);
    }
    
    /**
     * Reads the value at world pixel (x, y) from mapRows; any point outside the front layer's
     * pixel size returns 1.
     */
    public final int getTileAt(int x, int y) {
        if (x < 0 || y < 0 || x >= getPixelWidth() || y >= getPixelHeight())
            return 1;
        int col = x / tileWidth;
        int row = y / tileHeight;
        // Row type 0 holds no data and reads as tile 0 everywhere; type 1 holds raw bytes after the
        // header byte; other rows are read as runs.
        if (mapRows[row][0] == 0)
            return 0;
        if (mapRows[row][0] == 1)
            return mapRows[row][1 + col];
        // run-length encoded row: value/length pairs starting at index 2
        int count = 0;
        int pos = 2;
        // Example: row {2, 0, 5, 3, 7, 10}, col 4: the first run's length brings count to 3, the
        // second to 13, which covers col, so the value 7 at index 4 is returned. Lengths are read
        // as unsigned bytes.
        do {
            count += mapRows[row][pos + 1];
            if (mapRows[row][pos + 1] < 0)
                count += 256;
            pos += 2;
        } while (count < col + 1);
        return mapRows[row][pos - 2];
    }
    
    /**
     * Steps up, then left, while the neighbouring tile still equals tile, reaching the block's
     * top-left corner; the corner's value decides which slot is filled.
     */
    private void recordSpecialTile(int x, int y, int tile) {
        while (getTileAt(x, y - tileHeight) == tile)
            y -= tileHeight;
        while (getTileAt(x - tileWidth, y) == tile)
            x -= tileWidth;
        if (getTileAt(x, y) == 9) {
            specialCells[0][0] = x;
            specialCells[0][1] = y;
            hasSpecialA = true;
        } else {
            specialCells[1][0] = x;
            specialCells[1][1] = y;
            hasSpecialB = true;
        }
    }
    
    /**
     * Paints every grid position from (startX, startY) to (endX, endY) inclusive, in world pixels,
     * into the buffer at the matching wrapped position: back cell first, then the front tile over
     * it.
     */
    private void drawTiles(Graphics graphics, int startX, int startY, int endX, int endY) {
        int tileIndex = 0;
        int bufferY = startY % bufferHeight;
        boolean foundSpecialA = false;
        boolean foundSpecialB = false;
        for (int worldY = startY; worldY <= endY; worldY += tileHeight) {
            int bx = startX % bufferWidth;
            for (int worldX = startX; worldX <= endX; worldX += tileWidth) {
                try {
                    // Bytes are signed: -1 stays as the empty marker while -128..-2 become
                    // 128..254, so 255 cannot name a tile.
                    tileIndex = physicsIndices[(worldY / tileCellHeight) * mapCols + worldX / tileCellWidth];
                    if (tileIndex < -1)
                        tileIndex += 256;
                } catch (Exception e) {
                e.printStackTrace();
                    continue;
                }
                if (tileIndex != -1) {
                    // Clipping to one cell and offsetting the whole sheet shows a single tile:
                    // column index % tilesPerRowB, row index / tilesPerRowB. Indices past the
                    // sheet's last row draw nothing.
                    graphics.setClip(bx, bufferY, tileCellWidth, tileCellHeight);
                    if (tileIndex / tilesPerRowB * tileCellHeight < tileImageB.getHeight())
                        graphics.drawImage(tileImageB, bx - tileIndex % tilesPerRowB * tileCellWidth, bufferY - tileIndex / tilesPerRowB * tileCellHeight, 20);
                } else if (tileIndex == -1) {
                    // An empty back cell may hold a window; only the first 9 and the first 8 found
                    // in each call record their block.
                    if (!foundSpecialA && getTileAt(worldX, worldY) == 9) {
                        hasSpecialA = false;
                        recordSpecialTile(worldX, worldY, 9);
                        foundSpecialA = true;
                    }
                    if (!foundSpecialB && getTileAt(worldX, worldY) == 8) {
                        hasSpecialB = false;
                        recordSpecialTile(worldX, worldY, 8);
                        foundSpecialB = true;
                    }
                }
                try {
                    tileIndex = tileIndices[worldY / tileHeight * mapCols + worldX / tileWidth];
                    if (tileIndex < -1)
                        tileIndex += 256;
                } catch (Exception e) {
                e.printStackTrace();
                    continue;
                }
                if (tileIndex != -1) {
                    graphics.setClip(bx, bufferY, tileWidth, tileHeight);
                    // Example: tilesPerRowA 8, 16-pixel tiles, index 19: column 3, row 2, so the
                    // sheet is drawn at bx-48, bufferY-32.
                    if (tileIndex / tilesPerRowA * tileHeight < tileImageA.getHeight())
                        graphics.drawImage(tileImageA, bx - tileIndex % tilesPerRowA * tileWidth, bufferY - tileIndex / tilesPerRowA * tileHeight, 20);
                }
                bx += tileWidth;
                // Wraps back to exactly 0 when startX lies on the tile grid, since bufferWidth is
                // a multiple of tileWidth.
                if (bx >= bufferWidth)
                    bx = 0;
            }
            bufferY += tileHeight;
            if (bufferY >= bufferHeight)
                bufferY = 0;
        }
    }
    
    /**
     * Shifts the whole buffer so buffer point (bufferX, bufferY) lands at (drawX, drawY); anchor
     * 20 is TOP|LEFT.
     */
    private void drawBuffer(Graphics graphics, int bufferX, int bufferY, int width, int height, int drawX, int drawY) {
        graphics.setClip(drawX, drawY, width, height);
        graphics.drawImage(bufferImage, drawX - bufferX, drawY - bufferY, 20);
    }
    
    /**
     * Keeps the sheet images and the buffer; loadMap must run again before render, getTileAt,
     * drawTile or getPhysicsCell.
     */
    public final void freeBuffers() {
        for (int i = 0; i < mapRows.length; i++)
            mapRows[i] = null;
        for (int i = 0; i < physicsRows.length; i++)
            physicsRows[i] = null;
        mapRows = null;
        physicsIndices = null;
        tileIndices = null;
        System.gc();
    }
    
    public final void loadMap(int foregroundId, int backgroundId, int option) {
        try {
            try {
                InputStream inputstream = StreamUtil.openResourceAt("/res/f.bin", foregroundId);
                // A leading byte other than 0 skips the whole front layer and its physics rows,
                // leaving the earlier values in place.
                if (StreamUtil.readByte(inputstream) == 0) {
                    byte imageIndex = StreamUtil.readByte(inputstream);
                    mapCols = StreamUtil.readShort(inputstream);
                    mapRowCount = StreamUtil.readShort(inputstream);
                    tileWidth = StreamUtil.readByte(inputstream);
                    tileHeight = StreamUtil.readByte(inputstream);
                    tileIndices = new byte[mapCols * mapRowCount];
                    new DataInputStream(inputstream).readFully(tileIndices);
                    tileImageA = null;
                    tileImageA = StreamUtil.loadImage("/res/fpng.bin", imageIndex);
                    tilesPerRowA = tileImageA.getWidth() / tileWidth;
                    int physCellWidth = StreamUtil.readByte(inputstream);
                    int physCellHeight = StreamUtil.readByte(inputstream);
                    // Physics grid size is the map's pixel size divided by the cell size. Example:
                    // 20 columns of 16-pixel tiles with 8-pixel cells gives 40 cells per row.
                    int physCols = tileWidth * mapCols / physCellWidth;
                    int physRowCount = tileHeight * mapRowCount / physCellHeight;
                    physicsRows = new byte[physRowCount][];
                    for (int row = 0; row < physRowCount; row++) {
                        byte rowType;
                        // Each row keeps its type in byte 0: 0 is an empty one-byte row, 1 holds
                        // physCols raw bytes from index 1, and any other type holds runCount
                        // value/length pairs from index 2, with index 1 left unused.
                        if ((rowType = StreamUtil.readByte(inputstream)) == 0) {
                            physicsRows[row] = new byte[1];
                            physicsRows[row][0] = (byte) 0;
                        } else if (rowType == 1) {
                            physicsRows[row] = new byte[1 + physCols];
                            inputstream.read(physicsRows[row], 1, physCols);
                            physicsRows[row][0] = (byte) 1;
                        } else {
                            int runCount = StreamUtil.readByte(inputstream);
                            if (runCount < 0)
                                runCount += 256;
                            physicsRows[row] = new byte[2 + runCount * 2];
                            inputstream.read(physicsRows[row], 2, runCount * 2);
                            physicsRows[row][0] = (byte) 2;
                        }
                    }
                    inputstream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                InputStream inputstream = StreamUtil.openResourceAt("/res/b.bin", backgroundId);
                StreamUtil.readByte(inputstream);
                byte imageIndex = StreamUtil.readByte(inputstream);
                mapPixelCols = StreamUtil.readShort(inputstream);
                mapPixelRows = StreamUtil.readShort(inputstream);
                tileCellWidth = StreamUtil.readByte(inputstream);
                tileCellHeight = StreamUtil.readByte(inputstream);
                physicsIndices = new byte[mapPixelCols * mapPixelRows];
                new DataInputStream(inputstream).readFully(physicsIndices);
                tileSheetCols = StreamUtil.readByte(inputstream);
                tileSheetRows = StreamUtil.readByte(inputstream);
                // Each mapRows row spans the back layer's pixel width divided by tileSheetCols,
                // with one row per tileSheetRows pixels of height.
                int rowLength = tileCellWidth * mapPixelCols / tileSheetCols;
                int rowCount = tileCellHeight * mapPixelRows / tileSheetRows;
                mapRows = new byte[rowCount][];
                for (int row = 0; row < rowCount; row++) {
                    byte rowType;
                    if ((rowType = StreamUtil.readByte(inputstream)) == 0) {
                        mapRows[row] = new byte[1];
                        mapRows[row][0] = (byte) 0;
                    } else if (rowType == 1) {
                        mapRows[row] = new byte[1 + rowLength];
                        inputstream.read(mapRows[row], 1, rowLength);
                        mapRows[row][0] = (byte) 1;
                    } else {
                        int runCount = StreamUtil.readByte(inputstream);
                        if (runCount < 0)
                            runCount += 256;
                        mapRows[row] = new byte[2 + runCount * 2];
                        inputstream.read(mapRows[row], 2, runCount * 2);
                        mapRows[row][0] = (byte) 2;
                    }
                }
                inputstream.close();
                tileImageB = null;
                tileImageB = StreamUtil.loadImage("/res/bpng.bin", imageIndex);
                tilesPerRowB = tileImageB.getWidth() / tileCellWidth;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // These background ids use the window overlay: its image is loaded once and shared,
            // and both special corners reset to -1 until drawTiles finds them.
            if (backgroundId == 2 || backgroundId == 3 || backgroundId == 4 || backgroundId == 6) {
                try {
                    if (windowImage == null)
                        windowImage = StreamUtil.loadImageFirst("/res/bwindows.bin", 0, 0, 0);
                } catch (Exception e) {
                }
                for (int idx = 0; idx < specialCells.length; idx++) {
                    specialCells[idx][0] = -1;
                    specialCells[idx][1] = -1;
                }
            }
            int width = screenWidth;
            int height = screenHeight;
            // The buffer is built only on the first load, so its size follows that map's tile
            // size. Example: width 240 with tileWidth 16 divides evenly, giving 256; tileWidth 32
            // leaves 16, giving 240-16+64 = 288. Either way it is a whole number of tiles and at
            // least one tile wider than the screen.
            if (bufferImage == null) {
                int bufferW;
                if (width % tileWidth == 0)
                    bufferW = width + tileWidth;
                else
                    bufferW = width - width % tileWidth + 2 * tileWidth;
                int bufferH;
                if (height % tileHeight == 0)
                    bufferH = screenHeight + tileHeight;
                else
                    bufferH = height - height % tileHeight + 2 * tileHeight;
                bufferImage = Image.createImage(bufferW, bufferH);
                bufferGraphics = bufferImage.getGraphics();
                bufferWidth = bufferImage.getWidth();
                bufferHeight = bufferImage.getHeight();
                invalidateCache();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Draws one front tile, given in tile coordinates, straight onto the screen, and skips it when
     * it lies fully outside 240 by 320. Here every negative byte maps to 0..255, so -1 draws tile
     * 255.
     */
    public final void drawTile(Graphics graphics, int tileX, int tileY) {
        int tileW = tileWidth;
        int tileH = tileHeight;
        int screenX = tileX * tileW - viewX;
        int screenY = tileY * tileH - viewY;
        if (screenX >= 240 || screenX + tileW <= 0 || screenY >= 320 || screenY + tileH <= 0)
            return;
        int tileIndex = tileIndices[tileY * mapCols + tileX];
        if (tileIndex < 0)
            tileIndex += 256;
        graphics.setClip(screenX, screenY, tileW, tileH);
        if (tileIndex / tilesPerRowA * tileHeight < tileImageA.getHeight())
            graphics.drawImage(tileImageA, screenX - tileIndex % tilesPerRowA * tileWidth, screenY - tileIndex / tilesPerRowA * tileHeight, 20);
    }
    
    /**
     * Returns the live array, so writes through it change later drawing.
     */
    public final byte[] getTileIndices() {
        return tileIndices;
    }
    
    /**
     * Same decoding as getTileAt, but col and row are physics cell indices, not pixels. In
     * run-length rows any error, such as col past the last run, is printed and 1 is returned.
     */
    public final int getPhysicsCell(int col, int row) {
        if (physicsRows[row][0] == 0)
            return 0;
        if (physicsRows[row][0] == 1)
            return physicsRows[row][1 + col];
        try {
            int count = 0;
            int pos = 2;
            do {
                count += physicsRows[row][pos + 1];
                if (physicsRows[row][pos + 1] < 0)
                    count += 256;
                pos += 2;
            } while (count < col + 1);
            return physicsRows[row][pos - 2];
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Get Phy err at:(").append(col).append(" ").append(row).append(") ").append(e).toString());
            e.printStackTrace();
            return 1;
        }
    }
}
