/*
 * Tile map layer that loads a level from packed resources, draws it into a wrapping off-screen
 * buffer and copies the visible window to the screen. loadLevel fills the tile indices, optional
 * two-bit flip flags, optional per-tile animation frames and a separate block table, then
 * reapplies saved block changes. Each frame, redrawDirty draws only the tile rows and columns
 * newly exposed by scrolling, repaints the animated tiles it has collected and copies the view in
 * up to four pieces. moveBy advances the animation clock; handleTouch edits blocks and tiles in
 * place, redraws the affected cells and records each change in the save slot.
 */
package com.obvilio.engine;

import com.obvilio.effects.Painter;
import com.obvilio.effects.ResourceReader;
import com.obvilio.scene.TombGame;

import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap extends TileView {
    /**
     * Indices of buffered tiles that have animation frames: drawVisibleTiles adds them,
     * markRegionDirty drops those scrolled out, and drawDirtyTiles repaints them every frame.
     */
    private DirtyTileSet dirtyTiles = new DirtyTileSet(100);
    /**
     * Animation clock: one tick per moveBy, reset to 0 by resetState.
     */
    private int moveCount;
    private int mapImageWidth;
    /**
     * Per-tile animation data, or null: byte 0 is the frame delay and the remaining bytes are
     * frame tiles.
     */
    private byte[][] tileBlocks;
    // two flag bits per tile, four tiles per byte, first tile in the high bits
    private byte[] packedFlags;
    /**
     * Number of rows that flushDirty shifts up, counted back from mapRows - scrollOffset.
     */
    private static int scrollMargin = 4;
    private static int bitMask = 0xFF;

    public TileMap(int width, int height) {
        // The arguments are ignored; the view is always 240x287.
        super(240, 287);
    }

    /**
     * The clock advances only here, so tiles animate with movement rather than with elapsed time.
     */
    public final void moveBy(int dx, int dy) {
        super.moveBy(dx, dy);
        ++this.moveCount;
    }

    public final void resetState() {
        // Also restarts the animation clock, so every animated tile returns to frame 0.
        super.resetState();
        this.moveCount = 0;
    }

    public final void markDirty(int value) {
        super.markDirty(value);
        // Arms the one-shot row shift that flushDirty performs.
        this.dirty = true;
    }

    /**
     * Runs once per markDirty. It shifts the scrollMargin rows ending at mapRows - scrollOffset up
     * by one, copying each row's block row, tile indices, animation data and flag bits from the
     * row below, then resets state.
     */
    public final void flushDirty() {
        if(this.dirty) {
            int offset = this.scrollOffset;
            int firstRow = this.mapRows - scrollMargin - offset;

            for(int row = firstRow; row < this.mapRows - offset; ++row) {
                this.blockTable[row] = this.blockTable[row + 1];

                for(int column = 0; column < this.mapColumns; ++column) {
                    int index = row * this.mapColumns + column;
                    this.tileIndices[index] = this.tileIndices[index + this.mapColumns];
                    if(this.tileBlocks != null) {
                        this.tileBlocks[index] = this.tileBlocks[index + this.mapColumns];
                    }

                    if(this.packedFlags == null) {
                        continue;
                    }
                    // Moves two flag bits between bytes; a tile in slot s of its byte uses bits (3
                    // - s) * 2 and the bit above. With 10 columns, tile 5 (byte 1, slot 1, bits
                    // 4-5) takes from tile 15 (byte 3, slot 3, bits 0-1), so moved shifts left by
                    // 4.
                    int slot = index % 4;
                    int byteIndex = index / 4;
                    int sourceSlot = (index + this.mapColumns) % 4;
                    int sourceByte = (index + this.mapColumns) / 4;
                    // XOR with bitMask inverts the two-bit mask within the byte, so kept is the
                    // destination byte with only this tile's bits cleared.
                    int kept = this.packedFlags[byteIndex] & (3 << (4 - slot - 1 << 1) ^ bitMask);
                    int moved = this.packedFlags[sourceByte] & 3 << (4 - sourceSlot - 1 << 1);
                    int merged = (slot - sourceSlot > 0?moved >> (slot - sourceSlot << 1):moved << (sourceSlot - slot << 1)) | kept;
                    this.packedFlags[byteIndex] = (byte)merged;
                }
            }

            this.resetState();
            this.dirty = false;
        }

    }

    protected final int getTile(int x, int y) {
        int wrappedX = x % (this.tileWidth * this.mapColumns);
        int wrappedY = y % (this.tileHeight * this.mapRows);
        // Tile bytes are signed and negatives gain 256, so results fall in 0..255 and the empty
        // byte -1 comes back as 255.
        int tile = this.tileIndices[wrappedY / this.tileHeight * this.mapColumns + wrappedX / this.tileWidth];
        return this.tileIndices[wrappedY / this.tileHeight * this.mapColumns + wrappedX / this.tileWidth] < 0?tile + 256:tile;
    }

    private int getTileFlags(int x, int y) {
        if(this.packedFlags == null) {
            return 0;
        }

        int index;
        // The byte index is taken modulo the array length. Shifting by slot * 2 + 8 lifts the
        // tile's two bits to bits 15 and 14, which drawTileRegion tests; for slot 1, bits 5 and 4
        // move up by 10.
        int byteIndex = (index = y / this.tileHeight * this.mapColumns + x / this.tileWidth) / 4 % this.packedFlags.length;
        return this.packedFlags[byteIndex] << (index % 4 << 1) + 8;
    }

    protected final void drawVisibleTiles(Graphics g, int left, int top, int right, int bottom, int bufferWidth, int bufferHeight) {
        // Buffer positions wrap, so a world row at y lands at y % bufferHeight. Each step advances
        // one tile and resets to 0 at the buffer edge.
        int screenY = top % bufferHeight;

        for(int y = top; y <= bottom; y += this.tileHeight) {
            int screenX = left % bufferWidth;

            for(int x = left; x <= right; x += this.tileWidth) {
                // Tiles without animation data are drawn now; animated ones are only queued for
                // drawDirtyTiles.
                if(this.isClean(x, y)) {
                    int flag;
                    if(this.flagMap != null && (flag = this.getFlagIndex(x, y)) != -1) {
                        // Clips to one cell and offsets flagImage so that cell number flag, laid
                        // out flagColumns per row, lands on the tile position; anchor 20 is
                        // TOP|LEFT.
                        g.setClip(screenX, screenY, this.drawWidth, this.drawHeight);
                        g.drawImage(flagImage, screenX - flag % this.flagColumns * this.drawWidth, screenY - flag / this.flagColumns * this.drawHeight, 20);
                    }

                    int tile = this.getTile(x, y);
                    int flags = this.getTileFlags(x, y);
                    // getTile returns 0..255, so here 255 (a stored -1) marks an empty tile that
                    // gets no image.
                    if(tile != -1 && tile != 255) {
                        try {
                            drawTileRegion(g, tileSheet, tile % this.sheetColumns * this.tileWidth, tile / this.sheetColumns * this.tileHeight, this.tileWidth, this.tileHeight, screenX, screenY, flags);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    int index = (y / this.tileHeight) * this.mapColumns + (x / this.tileWidth);
                    // The tile index is stored as both key and value; drawDirtyTiles reads only
                    // the keys.
                    this.dirtyTiles.add(new Integer(index), new Integer(index));
                }

                if((screenX += this.tileWidth) >= bufferWidth) {
                    screenX = 0;
                }
            }

            if((screenY += this.tileHeight) >= bufferHeight) {
                screenY = 0;
            }
        }

    }

    /**
     * Removes animated tiles inside a world-pixel region from dirtyTiles, for strips that scrolled
     * out of the buffer; tiles without animation data are skipped.
     */
    private void markRegionDirty(int left, int top, int right, int bottom) {
        for(int y = top; y <= bottom; y += this.tileHeight) {
            for(int x = left; x <= right; x += this.tileWidth) {
                if(!this.isClean(x, y)) {
                    int index = (y / this.tileHeight) * this.mapColumns + (x / this.tileWidth);

                    try {
                        this.dirtyTiles.remove(new Integer(index));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Flag 0x8000 selects transform 2 (mirror) and 0x4000 transform 1 (mirror rotated 180, a
     * vertical flip). When both are set, the later test wins and 1 is used.
     */
    private static void drawTileRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int destX, int destY, int flags) {
        int transform = 0;
        if((flags & 0x8000) != 0) {
            transform = 2;
        }

        if((flags & 0x4000) != 0) {
            transform = 1;
        }

        g.setClip(destX, destY, width, height);
        g.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, 20);
    }

    /**
     * True when the tile has no animation data, including when the map has none at all;
     * coordinates wrap as in getTile.
     */
    private boolean isClean(int x, int y) {
        int wrappedX = x % (this.tileWidth * this.mapColumns);
        int wrappedY = y % (this.tileHeight * this.mapRows);
        int index = wrappedY / this.tileHeight * this.mapColumns + wrappedX / this.tileWidth;
        if(this.tileBlocks == null) {
            if(this.tileBlocks == null) {
                return true;
            }
        } else {
            if(this.tileBlocks[index] == null) {
                this.tileBlocks[index] = null;
            }

            if(this.tileBlocks[index] == null) {
                return true;
            }
        }

        return false;
    }

    protected final void redrawDirty(Graphics g, int x, int y, int viewWidth, int viewHeight) {
        int bufferWidth = screenImage.getWidth();
        int bufferHeight = screenImage.getHeight();
        screenGraphics.setColor(16777215);
        // Tile-aligned window that fills the buffer. With tileWidth 16, x 37 and a buffer 256
        // wide, left is 32 and right is 272, the start of the last of 16 columns.
        int left = x - x % this.tileWidth;
        int top = y - y % this.tileHeight;
        int rightEdge = x + bufferWidth - this.tileWidth;
        int right = rightEdge - rightEdge % this.tileWidth;
        int bottomEdge = y + bufferHeight - this.tileHeight;
        int bottom = bottomEdge - bottomEdge % this.tileHeight;
        // A negative viewX means no window has been drawn yet, so the whole buffer is redrawn and
        // the animated set is rebuilt from scratch.
        if(this.viewX < 0) {
            this.dirtyTiles.clear();
            this.drawVisibleTiles(screenGraphics, left, top, right, bottom, bufferWidth, bufferHeight);
            this.viewX = left;
            this.viewY = top;
            this.viewRight = right;
            this.viewBottom = bottom;
        } else {
            int drawStart;
            int staleStart;
            int drawEnd;
            int staleEnd;
            // A horizontal scroll draws the newly exposed columns over the full new height and
            // drops the animated tiles in the columns that left.
            if(this.viewX != left) {
                if(this.viewX < left) {
                    drawStart = this.viewRight + this.tileWidth;
                    drawEnd = right;
                    this.markRegionDirty(this.viewX, this.viewY, left - this.tileWidth, this.viewBottom);
                } else {
                    drawStart = left;
                    drawEnd = this.viewX - this.tileWidth;
                    this.markRegionDirty(right + this.tileWidth, this.viewY, this.viewRight, this.viewBottom);
                }

                this.drawVisibleTiles(screenGraphics, drawStart, top, drawEnd, bottom, bufferWidth, bufferHeight);
            }

            if(this.viewY != top) {
                if(this.viewY < top) {
                    drawStart = this.viewBottom + this.tileHeight;
                    drawEnd = bottom;
                    staleStart = this.viewY;
                    staleEnd = top - this.tileHeight;
                } else {
                    drawStart = top;
                    drawEnd = this.viewY - this.tileHeight;
                    staleStart = bottom + this.tileHeight;
                    staleEnd = this.viewBottom;
                }

                // Vertical strips cover only the columns shared with the old window, because the
                // new columns were already drawn above; this keeps the corner from being drawn
                // twice.
                if(this.viewX < left) {
                    this.markRegionDirty(left, staleStart, this.viewRight, staleEnd);
                    this.drawVisibleTiles(screenGraphics, left, drawStart, this.viewRight, drawEnd, bufferWidth, bufferHeight);
                } else if(this.viewX > left) {
                    this.markRegionDirty(this.viewX, staleStart, right, staleEnd);
                    this.drawVisibleTiles(screenGraphics, this.viewX, drawStart, right, drawEnd, bufferWidth, bufferHeight);
                } else {
                    this.markRegionDirty(left, staleStart, right, staleEnd);
                    this.drawVisibleTiles(screenGraphics, left, drawStart, right, drawEnd, bufferWidth, bufferHeight);
                }

                this.viewY = top;
                this.viewBottom = bottom;
            }

            // viewX is updated only here, after the vertical pass has used its old value to choose
            // its column range.
            this.viewX = left;
            this.viewRight = right;
        }

        // Animated tiles are repainted every frame, whether or not the view moved.
        this.drawDirtyTiles(screenGraphics, bufferWidth, bufferHeight);
        // the buffer wraps around, so the view is copied in up to four parts
        int srcX = x % bufferWidth;
        int srcY = y % bufferHeight;
        int endX = (x + viewWidth) % bufferWidth;
        int endY = (y + viewHeight) % bufferHeight;
        // endX > srcX means the view doesn't cross the buffer's right edge. Example: with a buffer
        // 256 wide, x 300 and width 240, srcX is 44 and endX is 28, so 212 columns come from
        // column 44 onward and the last 28 from column 0.
        if(endX > srcX) {
            if(endY > srcY) {
                copyRegion(g, srcX, srcY, viewWidth, viewHeight, 0, 0);
            } else {
                copyRegion(g, srcX, srcY, viewWidth, viewHeight - endY, 0, 0);
                copyRegion(g, srcX, 0, viewWidth, endY, 0, viewHeight - endY);
            }
        } else if(endY > srcY) {
            copyRegion(g, srcX, srcY, viewWidth - endX, viewHeight, 0, 0);
            copyRegion(g, 0, srcY, endX, viewHeight, viewWidth - endX, 0);
        } else {
            copyRegion(g, srcX, srcY, viewWidth - endX, viewHeight - endY, 0, 0);
            copyRegion(g, srcX, 0, viewWidth - endX, endY, 0, viewHeight - endY);
            copyRegion(g, 0, srcY, endX, viewHeight - endY, viewWidth - endX, 0);
            copyRegion(g, 0, 0, endX, endY, viewWidth - endX, viewHeight - endY);
        }

        // Leaves the clip covering the whole view for the drawing that follows.
        g.setClip(0, 0, viewWidth, viewHeight);
    }

    private void drawDirtyTiles(Graphics g, int bufferWidth, int bufferHeight) {
        // Keys are the tile indices that drawVisibleTiles queued.
        Enumeration keys = this.dirtyTiles.keys();
        while(keys.hasMoreElements()) {
            Integer key = (Integer)keys.nextElement();
            // stops at the first tile without a frame to draw
            if(!this.drawAnimatedTile(g, key.intValue(), bufferWidth, bufferHeight)) {
                break;
            }
        }

    }

    /**
     * Tile position comes from the index, and frame = moveCount / delay % length. With delay 3, a
     * 4-byte block and moveCount 7, frame is 2 and frames[2] is drawn. Frame 0 uses the base tile
     * because frames[0] holds the delay.
     */
    private boolean drawAnimatedTile(Graphics g, int index, int bufferWidth, int bufferHeight) {
        int x = index % this.mapColumns * this.tileWidth;
        int y = index / this.mapColumns * this.tileHeight;
        int screenX = x % bufferWidth;
        int screenY = y % bufferHeight;
        int wrappedX = x % (this.tileWidth * this.mapColumns);
        int wrappedY = y % (this.tileHeight * this.mapRows);
        int tileIndex = wrappedY / this.tileHeight * this.mapColumns + wrappedX / this.tileWidth;
        byte[] frames;
        int tile;
        if((frames = this.tileBlocks[tileIndex]) != null) {
            int length = frames.length;
            // the first byte is the frame delay, frame 0 is the base tile
            byte delay = frames[0];
            int frame;
            if((frame = this.moveCount / delay % length) == 0) {
                tile = this.tileIndices[tileIndex];
            } else {
                tile = frames[frame];
            }
        } else {
            tile = -1;
        }

        // -1 stays as the empty marker; other negative bytes become 128..254.
        if(tile < -1) {
            tile += 256;
        }

        // With a flagMap, the flag cell is drawn only under non-empty tiles; without one,
        // Painter.fillRect is first called on the cell with 0.
        if(this.flagMap != null) {
            int flag;
            if(tile != -1 && (flag = this.getFlagIndex(x, y)) != -1) {
                g.setClip(screenX, screenY, this.drawWidth, this.drawHeight);
                g.drawImage(flagImage, screenX - flag % this.flagColumns * this.drawWidth, screenY - flag / this.flagColumns * this.drawHeight, 20);
            }
        } else {
            Painter.fillRect(g, screenX, screenY, this.drawWidth, this.drawHeight, 0);
        }

        int flags = this.getTileFlags(x, y);
        if(tile < 0) {
            return false;
        }

        try {
            drawTileRegion(g, tileSheet, tile % this.sheetColumns * this.tileWidth, tile / this.sheetColumns * this.tileHeight, this.tileWidth, this.tileHeight, screenX, screenY, flags);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    public final void dispose() {
        // dirtyTiles is created only at construction, so the map must not be drawn again after
        // this.
        for(int index = 0; index < this.blockTable.length; ++index) {
            this.blockTable[index] = null;
        }

        for(int index = 0; this.tileBlocks != null && index < this.tileBlocks.length; ++index) {
            this.tileBlocks[index] = null;
        }

        this.blockTable = null;
        this.flagMap = null;
        this.tileBlocks = null;
        this.packedFlags = null;
        this.dirtyTiles.clear();
        this.dirtyTiles = null;
        this.tileIndices = null;
        System.gc();
    }

    protected final void loadLevel(int level) {
        try {
            InputStream stream;
            // Levels above 10 come from a second archive, with level 11 mapping to its entry 0.
            if(level > 10) {
                stream = ResourceReader.openEntry("/res/f1.bin", level - 11);
            } else {
                stream = ResourceReader.openEntry("/res/f0.bin", level);
            }

            // A nonzero leading byte ends loading and leaves the current map untouched.
            if(ResourceReader.readByte(stream) != 0) {
                return;
            }

            // Header: sheet id, columns and rows as shorts, tile width and height, then one signed
            // tile byte per cell in row order.
            byte sheet = ResourceReader.readByte(stream);
            this.mapColumns = ResourceReader.readShort(stream);
            this.mapRows = ResourceReader.readShort(stream);
            this.tileWidth = ResourceReader.readByte(stream);
            this.tileHeight = ResourceReader.readByte(stream);
            this.tileIndices = new byte[this.mapColumns * this.mapRows];
            int tileCount = this.mapColumns * this.mapRows;

            for(int index = 0; index < tileCount; ++index) {
                this.tileIndices[index] = ResourceReader.readByte(stream);
            }

            if(ResourceReader.readByte(stream) != 0) {
                // Four tiles per byte, rounded up: 70 tiles need 18 bytes.
                this.packedFlags = new byte[this.mapColumns * this.mapRows / 4 + (this.mapColumns * this.mapRows % 4 > 0?1:0)];
                stream.read(this.packedFlags);
            }

            if(ResourceReader.readByte(stream) != 0) {
                int blockCount = this.mapColumns * this.mapRows;
                this.tileBlocks = new byte[blockCount][];

                for(int index = 0; index < blockCount; ++index) {
                    byte blockLength;
                    // A length of zero or less leaves that tile without animation data.
                    if((blockLength = ResourceReader.readByte(stream)) > 0) {
                        this.tileBlocks[index] = new byte[blockLength];
                        stream.read(this.tileBlocks[index]);
                    }
                }
            }

            // The sheet image is static and reloaded only when the id changes, so consecutive
            // levels sharing a sheet reuse it.
            if(sheet != sheetId) {
                sheetId = sheet;
                tileSheet = null;
                tileSheet = Image.createImage(ResourceReader.openResource("/res/f" + sheet + ".png"));
            }

            this.mapImageWidth = tileSheet.getWidth();
            tileSheet.getHeight();
            // Number of tiles per sheet row, used to turn a tile number into its source cell.
            this.sheetColumns = this.mapImageWidth / this.tileWidth;
            this.blockWidth = ResourceReader.readByte(stream);
            this.blockHeight = ResourceReader.readByte(stream);
            // The block grid covers the map's pixel size in blockWidth by blockHeight units. Each
            // stored row keeps a marker in element 0 (0 empty, 1 filled) and its block values from
            // element 1 on.
            int rowLength = this.tileWidth * this.mapColumns / this.blockWidth;
            int rowCount = this.tileHeight * this.mapRows / this.blockHeight;
            this.blockTable = new byte[rowCount][];

            for(int row = 0; row < rowCount; ++row) {
                // Row encoding byte: 0 is an empty row holding only the marker, 1 is rowLength raw
                // bytes, and anything else is run-length pairs.
                switch(ResourceReader.readByte(stream)) {
                    case 0:
                        this.blockTable[row] = new byte[1];
                        this.blockTable[row][0] = 0;
                        break;
                    case 1:
                        this.blockTable[row] = new byte[rowLength + 1];
                        stream.read(this.blockTable[row], 1, rowLength);
                        this.blockTable[row][0] = 1;
                        break;
                    default:
                        // run-length encoded row: pairs of value and repeat count
                        int position = 1;
                        // The run count is read unsigned; cells past the last run stay 0.
                        int runCount = ResourceReader.readByte(stream);
                        if(runCount < 0) {
                            runCount += 256;
                        }

                        this.blockTable[row] = new byte[rowLength + 1];

                        for(int run = 0; run < runCount; ++run) {
                            byte value = ResourceReader.readByte(stream);

                            for(byte repeat = ResourceReader.readByte(stream); repeat > 0; --repeat) {
                                this.blockTable[row][position++] = value;
                            }
                        }

                        this.blockTable[row][0] = 1;
                }
            }

            // Saved changes for this level are applied after the base data, so they override it.
            this.applyPatch(TombGame.tempSaveSlot.getBlockData(level));
            stream.close();
        } catch (Throwable thrown) {
            // Any failure, checked or not, reaches the caller unwrapped.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Each four-byte record is column, row, new tile and new block value, and a first byte of zero
     * or less ends the patch. The block goes to column + 1 to skip the row marker, and the tile's
     * flag bits are cleared so the new tile draws unflipped.
     */
    public final void applyPatch(byte[] patch) {
        if(patch == null) {
            return;
        }

        for(int offset = 0; offset < patch.length; offset += 4) {
            if(patch[offset] <= 0) {
                return;
            }

            this.blockTable[patch[offset + 1]][patch[offset] + 1] = patch[offset + 3];
            int index = patch[offset + 1] * this.mapColumns + patch[offset];
            this.tileIndices[index] = patch[offset + 2];
            // clear the tile's two flag bits
            int mask = 255 - (192 >> (index % 4 << 1));
            if(this.packedFlags != null) {
                this.packedFlags[index / 4] &= mask;
            }
        }

    }

    /**
     * Acts only on block value 4 at the touched cell, choosing by the block below it. A 0 below
     * clears the cell; a 1 below clears it and, for tiles 0 or 1, puts nextTileOf that tile in the
     * cell below; a 4 below moves the tile down a row. Each changed cell is redrawn into the
     * buffer and passed to addBlockEntry as column, row, tile and block, the order of an
     * applyPatch record.
     */
    public final void handleTouch(int x, int y) {
        if(x >= 0 && y > 0 && x < this.getPixelWidth() && y < this.getPixelHeight()) {
            int column = x / this.blockWidth;
            int row;
            if((row = y / this.blockHeight) >= this.blockTable.length) {
                return;
            }

            // Empty rows hold only the marker element, so none of their columns are read.
            if(this.blockTable[row][0] == 0) {
                return;
            }

            if(this.blockTable[row][column + 1] == 4) {
                int index;
                // No row below, or an empty row below, counts as 0.
                switch(row + 1 >= this.blockTable.length || this.blockTable[row + 1][0] == 0 ? 0 : this.blockTable[row + 1][column + 1]) {
                    case 0:
                        this.blockTable[row][column + 1] = 0;
                        index = row * this.mapColumns + column;
                        this.tileIndices[index] = -1;
                        this.drawVisibleTiles(screenGraphics, column * this.tileWidth, row * this.tileHeight, column * this.tileWidth, row * this.tileHeight, screenImage.getWidth(), screenImage.getHeight());
                        TombGame.tempSaveSlot.addBlockEntry(this.profile, column, row, this.tileIndices[index], this.blockTable[row][column + 1]);
                        break;
                    case 1:
                        this.blockTable[row][column + 1] = 0;
                        index = row * this.mapColumns + column;
                        // Other tiles are simply removed; after this inner switch, control falls
                        // into default and leaves.
                        switch(this.tileIndices[index]) {
                            case 0:
                            case 1:
                                int below = (row + 1) * this.mapColumns + column;
                                this.tileIndices[below] = nextTileOf(this.tileIndices[index]);
                                this.tileIndices[index] = -1;
                                // Only the lower cell's flag bits are cleared, since the upper
                                // cell becomes empty.
                                int mask = 255 - (192 >> (below % 4 << 1));
                                if(this.packedFlags != null) {
                                    this.packedFlags[below / 4] &= mask;
                                }
                                this.drawVisibleTiles(screenGraphics, column * this.tileWidth, row * this.tileHeight, column * this.tileWidth, row * this.tileHeight, screenImage.getWidth(), screenImage.getHeight());
                                this.drawVisibleTiles(screenGraphics, column * this.tileWidth, (row + 1) * this.tileHeight, column * this.tileWidth, (row + 1) * this.tileHeight, screenImage.getWidth(), screenImage.getHeight());
                                TombGame.tempSaveSlot.addBlockEntry(this.profile, column, row, this.tileIndices[index], this.blockTable[row][column + 1]);
                                TombGame.tempSaveSlot.addBlockEntry(this.profile, column, row + 1, this.tileIndices[below], this.blockTable[row + 1][column + 1]);
                                break;
                            default:
                                this.tileIndices[index] = -1;
                                this.drawVisibleTiles(screenGraphics, column * this.tileWidth, row * this.tileHeight, column * this.tileWidth, row * this.tileHeight, screenImage.getWidth(), screenImage.getHeight());
                                TombGame.tempSaveSlot.addBlockEntry(this.profile, column, row, this.tileIndices[index], this.blockTable[row][column + 1]);
                        }
                    default:
                        break;
                    case 4:
                        this.blockTable[row][column + 1] = 0;
                        index = row * this.mapColumns + column;
                        int target = (row + 1) * this.mapColumns + column;
                        // The tile moves down unchanged, and the lower cell keeps its flag bits
                        // and its block value 4.
                        this.tileIndices[target] = this.tileIndices[index];
                        this.tileIndices[index] = -1;
                        this.drawVisibleTiles(screenGraphics, column * this.tileWidth, row * this.tileHeight, column * this.tileWidth, row * this.tileHeight, screenImage.getWidth(), screenImage.getHeight());
                        this.drawVisibleTiles(screenGraphics, column * this.tileWidth, (row + 1) * this.tileHeight, column * this.tileWidth, (row + 1) * this.tileHeight, screenImage.getWidth(), screenImage.getHeight());
                        TombGame.tempSaveSlot.addBlockEntry(this.profile, column, row, this.tileIndices[index], this.blockTable[row][column + 1]);
                        TombGame.tempSaveSlot.addBlockEntry(this.profile, column, row + 1, this.tileIndices[target], this.blockTable[row + 1][column + 1]);
                }
            }

        }
    }

    // passes checked exceptions on without declaring them
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Erasure makes the cast to T unchecked, so the original Throwable is thrown as is; the
        // RuntimeException return type only lets loadLevel write throw.
        throw (T) thrown;
    }
}
