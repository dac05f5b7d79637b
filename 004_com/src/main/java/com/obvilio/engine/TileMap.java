/*
 * Holds one level's tile map and draws it into a shared off-screen buffer that is addressed as a
 * wrap-around ring and follows the scroll position. loadLevelData reads the level's object tiles,
 * optional two-bit mirror flags, optional animation frames and run-length-coded cell rows. It then
 * replays changes recorded by CellObserver. drawScrollView draws only the tile strips uncovered
 * since its last call, redraws the queued animated cells on every call, and copies the buffer to
 * the screen in up to four pieces. pushBlock edits cellRows and objectData, redraws the tiles it
 * touched, and records each change.
 */
package com.obvilio.engine;

import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.actor.CellObserver;
import com.obvilio.util.GraphicsUtil;
import com.obvilio.util.ResourceReader;

public final class TileMap extends TileView
{
    /**
     * Pixel width of the object sheet, used to work out how many tiles fit across it.
     */
    private int imageWidth;
    // Two flag bits per cell, four cells packed into each byte.
    private byte[] cellFlags;
    /**
     * Animation frames per cell, indexed like objectData. An entry is null for a still cell, and
     * the whole array is null when the level has no animation.
     */
    private byte[][] cellData;
    /**
     * Animated cells currently inside the buffer window. The cell index is stored as both key and
     * value, and drawScrollView redraws these cells on every call.
     */
    private ObjectTable dirtyCells = new ObjectTable(100);
    /**
     * Counts setScroll calls since the last clearDirty and picks each animated cell's frame.
     */
    private int animTick;
    /**
     * Number of rows tick() copies, counted upward from the margin.
     */
    private static int viewMargin = 4;
    /**
     * A byte mask; it is XORed with the shifted two-bit slot mask in
     * tick().
     */
    private static int flagMask = 0xFF;
    
    public TileMap(final int width, final int height) {
        // The view size passed to TileView is fixed at 240 by 287.
        super(240, 287);
    }
    
    @Override
    public final void setScroll(final int x, final int y) {
        super.setScroll(x, y);
        // Each scroll advances the animation clock by one, so animations step with scroll calls
        // rather than with elapsed time.
        ++this.animTick;
    }
    
    @Override
    public final void clearDirty() {
        super.clearDirty();
        // Zeroing the clock puts every animated cell back on frame 0.
        this.animTick = 0;
    }
    
    @Override
    public final void setMargin(final int margin) {
        super.setMargin(margin);
        // Makes the next tick() copy rows.
        super.dirty = true;
    }
    
    @Override
    public final void tick() {
        // Copies each of the viewMargin rows ending just above mapRows - margin from the row below
        // it. The copy covers cellRows, objectData, cellData and the mirror flags. Example: with
        // mapRows 20, margin 2 and viewMargin 4, rows 14 to 17 take the contents of rows 15 to 18.
        if (super.dirty) {
            final int margin = super.margin;
            for (int row = super.mapRows - TileMap.viewMargin - margin; row < super.mapRows - margin; ++row) {
                super.cellRows[row] = super.cellRows[row + 1];
                for (int col = 0; col < super.mapCols; ++col) {
                    final int index = row * super.mapCols + col;
                    super.objectData[index] = super.objectData[index + super.mapCols];
                    if (this.cellData != null) {
                        this.cellData[index] = this.cellData[index + super.mapCols];
                    }
                    if (this.cellFlags == null) {
                        continue;
                    }
                    // Slot s of a flag byte sits at bits (3 - s) * 2, so slot 0 is the top two
                    // bits. kept clears the destination slot. Example: for slot 1 the mask is 3 <<
                    // 4, which is 0x30, and XOR with 0xFF gives 0xCF.
                    final int slot = index % 4;
                    final int byteIndex = index / 4;
                    final int srcSlot = (index + super.mapCols) % 4;
                    final int srcByteIndex = (index + super.mapCols) / 4;
                    final int kept = this.cellFlags[byteIndex] & (3 << (4 - slot - 1 << 1) ^ TileMap.flagMask);
                    final int moved = this.cellFlags[srcByteIndex] & 3 << (4 - srcSlot - 1 << 1);
                    int shifted;
                    // Moving between slots shifts by two bits per slot. Example: source slot 3
                    // into destination slot 1 shifts left by 4, from bits 1 and 0 to bits 5 and 4.
                    if (slot - srcSlot > 0) {
                        shifted = moved >> (slot - srcSlot << 1);
                    }
                    else {
                        shifted = moved << (srcSlot - slot << 1);
                    }
                    this.cellFlags[byteIndex] = (byte)(kept | shifted);
                }
            }
            // The override also zeroes animTick, so copying rows restarts every animation.
            this.clearDirty();
            super.dirty = false;
        }
    }
    
    protected final int getObjectCell(int x, int y) {
        // Coordinates wrap modulo the map's pixel size, so positions past the right or bottom edge
        // read from the start. A negative coordinate stays negative after %.
        x %= super.tileWidth * super.mapCols;
        y %= super.tileHeight * super.mapRows;
        x = super.objectData[y / super.tileHeight * super.mapCols + x / super.tileWidth];
        // objectData holds signed bytes. Adding 256 maps them to 0 to 255, so an empty cell stored
        // as -1 comes back as 255.
        if (x < 0) {
            x += 256;
        }
        return x;
    }
    
    /**
     * Returns the cell's two flag bits moved to bits 15 and 14, which drawFlipped tests. Example:
     * index 5 is slot 1 of byte 1, and the shift is 2 + 8 = 10, so bits 5 and 4 land on bits 15
     * and 14. The % length keeps the byte index inside the array.
     */
    private int getAttr(final int x, final int y) {
        final int index = y / super.tileHeight * super.mapCols + x / super.tileWidth;
        if (this.cellFlags == null) {
            return 0;
        }
        return this.cellFlags[index / 4 % this.cellFlags.length] << (index % 4 << 1) + 8;
    }
    
    // Cells with animation frames are queued in dirtyCells; the rest are drawn at once.
    protected final void drawTiles(final Graphics graphics, final int left, final int top, final int right, final int bottom, final int bufferWidth, final int bufferHeight) {
        // drawX and drawY are the tile's place in the ring buffer, which is the map coordinate
        // modulo the buffer size. Example: with a 256-pixel-wide buffer, map x 272 draws at 16.
        int drawY = top % bufferHeight;
        for (int y = top; y <= bottom; y += super.tileHeight) {
            int drawX = left % bufferWidth;
            for (int x = left; x <= right; x += super.tileWidth) {
                if (!this.isCellEmpty(x, y)) {
                    final int col = x / super.tileWidth;
                    final int row = y / super.tileHeight;
                    final int cell = row * super.mapCols + col;
                    // The cell is not drawn here. The loop in drawScrollView draws it with its
                    // current frame.
                    this.dirtyCells.put(new Integer(cell), new Integer(cell));
                }
                else {
                    if (super.layerData != null) {
                        final int layerValue;
                        if ((layerValue = this.getLayerValue(x, y)) != -1) {
                            // Shifts the whole layer sheet so that frame layerValue of a grid
                            // frameCols wide lands at drawX, drawY, and the clip shows just that
                            // frame. Example: with frameCols 8, layerValue 10 shifts the sheet 2
                            // frames left and 1 frame up.
                            graphics.setClip(drawX, drawY, super.frameWidth, super.frameHeight);
                            graphics.drawImage(TileMap.tileSheet, drawX - layerValue % super.frameCols * super.frameWidth, drawY - layerValue / super.frameCols * super.frameHeight, 20);
                        }
                    }
                    final int objectCell = this.getObjectCell(x, y);
                    final int attr = this.getAttr(x, y);
                    // Cell 255, stored as byte -1, is empty, so only the layer tile shows there.
                    if (objectCell != -1 && objectCell != 255) {
                        try {
                            // The object sheet has objectSheetCols tiles per row, so tile n is
                            // taken from column n % objectSheetCols and row n / objectSheetCols.
                            this.drawFlipped(graphics, TileMap.objectSheet, objectCell % super.objectSheetCols * super.tileWidth, objectCell / super.objectSheetCols * super.tileHeight, super.tileWidth, super.tileHeight, drawX, drawY, attr);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // The buffer is used as a wrap-around ring.
                if ((drawX += super.tileWidth) >= bufferWidth) {
                    drawX = 0;
                }
            }
            // Rows wrap the same way as columns.
            if ((drawY += super.tileHeight) >= bufferHeight) {
                drawY = 0;
            }
        }
    }
    
    /**
     * Removes the animated cells inside the given map rectangle from dirtyCells, so cells that
     * have left the buffer window are no longer redrawn. Still cells need nothing here because
     * they are never queued.
     */
    private void cacheHidden(final int left, final int top, final int right, final int bottom) {
        for (int y = top; y <= bottom; y += super.tileHeight) {
            for (int x = left; x <= right; x += super.tileWidth) {
                if (!this.isCellEmpty(x, y)) {
                    final int col = x / super.tileWidth;
                    final int row = y / super.tileHeight;
                    final int cell = row * super.mapCols + col;
                    try {
                        this.dirtyCells.remove(new Integer(cell));
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
     * Bit 15 selects transform 2, TRANS_MIRROR (left-right). Bit 14 selects 1, TRANS_MIRROR_ROT180
     * (top-bottom), and wins when both bits are set. Anchor 20 is TOP | LEFT.
     */
    private void drawFlipped(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int x, final int y, final int attr) {
        int transform = 0;
        if ((attr & 0x8000) != 0x0) {
            transform = 2;
        }
        if ((attr & 0x4000) != 0x0) {
            transform = 1;
        }
        graphics.setClip(x, y, width, height);
        graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, 20);
    }
    
    /**
     * True when the cell has no animation frames, meaning cellData is null or the cell's entry is
     * null. Coordinates wrap as in getObjectCell.
     */
    private boolean isCellEmpty(final int x, final int y) {
        final int wrappedX = x % (super.tileWidth * super.mapCols);
        final int wrappedY = y % (super.tileHeight * super.mapRows);
        final int index = wrappedY / super.tileHeight * super.mapCols + wrappedX / super.tileWidth;
        if (this.cellData == null) {
            return this.cellData == null;
        }
        if (this.cellData[index] == null) {
            this.cellData[index] = null;
        }
        return this.cellData[index] == null;
    }
    
    @Override
    protected final void drawScrollView(final Graphics graphics, final int x, final int y, final int viewWidth, final int viewHeight) {
        // The buffer holds a window of the map addressed modulo its size. dirtyLeft, dirtyTop,
        // dirtyRight and dirtyBottom record the tile-aligned map rectangle it holds now.
        final int width = TileMap.buffer.getWidth();
        final int height = TileMap.buffer.getHeight();
        TileMap.bufferGraphics.setColor(16777215);
        // left and top round the view origin down to a tile edge. right and bottom are the last
        // tile origins that fit in a window of buffer size. Example: with tileWidth 16, buffer
        // width 256 and x 37, left is 32, rightEdge is 277 and right is 272.
        final int left = x - x % super.tileWidth;
        final int top = y - y % super.tileHeight;
        final int rightEdge = x + width - super.tileWidth;
        final int right = rightEdge - rightEdge % super.tileWidth;
        final int bottomEdge = y + height - super.tileHeight;
        final int bottom = bottomEdge - bottomEdge % super.tileHeight;
        // A negative dirtyLeft makes this call draw the whole window and rebuild the animation
        // queue from scratch.
        if (super.dirtyLeft < 0) {
            this.dirtyCells.clear();
            this.drawTiles(TileMap.bufferGraphics, left, top, right, bottom, width, height);
            super.dirtyLeft = left;
            super.dirtyTop = top;
            super.dirtyRight = right;
            super.dirtyBottom = bottom;
        }
        else {
            // Horizontal step: only columns not yet in the buffer are drawn, and columns that
            // dropped off the other side are unqueued. Example: with tileWidth 16, moving from
            // dirtyLeft 0 to left 32 draws from dirtyRight + 16 to right and unqueues columns 0 to
            // 16.
            if (super.dirtyLeft != left) {
                int drawLeft;
                int drawRight;
                if (super.dirtyLeft < left) {
                    drawLeft = super.dirtyRight + super.tileWidth;
                    drawRight = right;
                    this.cacheHidden(super.dirtyLeft, super.dirtyTop, left - super.tileWidth, super.dirtyBottom);
                }
                else {
                    drawLeft = left;
                    drawRight = super.dirtyLeft - super.tileWidth;
                    this.cacheHidden(right + super.tileWidth, super.dirtyTop, super.dirtyRight, super.dirtyBottom);
                }
                this.drawTiles(TileMap.bufferGraphics, drawLeft, top, drawRight, bottom, width, height);
            }
            // Vertical step: the new rows are drawn only across the columns the horizontal step
            // did not already cover. It uses the old dirtyLeft and dirtyRight, which are still
            // unchanged at this point.
            if (super.dirtyTop != top) {
                int drawTop;
                int drawBottom;
                int hideTop;
                int hideBottom;
                if (super.dirtyTop < top) {
                    drawTop = super.dirtyBottom + super.tileHeight;
                    drawBottom = bottom;
                    hideTop = super.dirtyTop;
                    hideBottom = top - super.tileHeight;
                }
                else {
                    drawTop = top;
                    drawBottom = super.dirtyTop - super.tileHeight;
                    hideTop = bottom + super.tileHeight;
                    hideBottom = super.dirtyBottom;
                }
                if (super.dirtyLeft < left) {
                    this.cacheHidden(left, hideTop, super.dirtyRight, hideBottom);
                    this.drawTiles(TileMap.bufferGraphics, left, drawTop, super.dirtyRight, drawBottom, width, height);
                }
                else if (super.dirtyLeft > left) {
                    this.cacheHidden(super.dirtyLeft, hideTop, right, hideBottom);
                    this.drawTiles(TileMap.bufferGraphics, super.dirtyLeft, drawTop, right, drawBottom, width, height);
                }
                else {
                    this.cacheHidden(left, hideTop, right, hideBottom);
                    this.drawTiles(TileMap.bufferGraphics, left, drawTop, right, drawBottom, width, height);
                }
                // Top and bottom are saved here and left and right after this block, so both steps
                // compare against the previous rectangle.
                super.dirtyTop = top;
                super.dirtyBottom = bottom;
            }
            super.dirtyLeft = left;
            super.dirtyRight = right;
        }
        final Graphics target = TileMap.bufferGraphics;
        final int bufferHeight = height;
        final int bufferWidth = width;
        // Every queued animated cell is redrawn on every call, first its layer tile or a fill,
        // then its current frame on top.
        final Enumeration elements = this.dirtyCells.elements();
        while (elements.hasMoreElements()) {
            final Integer cellKey = (Integer)elements.nextElement();
            final int cellIndex = cellKey.intValue();
            final int cellX = cellIndex % super.mapCols * super.tileWidth;
            final int cellY = cellIndex / super.mapCols * super.tileHeight;
            final int drawX = cellX % bufferWidth;
            final int drawY = cellY % bufferHeight;
            final int wrappedX = cellX % (super.tileWidth * super.mapCols);
            final int wrappedY = cellY % (super.tileHeight * super.mapRows);
            final int index = wrappedY / super.tileHeight * super.mapCols + wrappedX / super.tileWidth;
            byte[] frames = this.cellData[index];
            int tile;
            if (frames != null) {
                // First byte is the frame delay; frame 0 shows the base tile.
                final int frameCount = frames.length;
                final int frame;
                // Example: with a delay of 3 and 4 bytes, frame is animTick / 3 % 4. Ticks 0 to 2
                // show the base tile, and ticks 3 to 5 show byte 1.
                if ((frame = this.animTick / frames[0] % frameCount) == 0) {
                    tile = super.objectData[index];
                }
                else {
                    tile = frames[frame];
                }
            }
            else {
                tile = -1;
            }
            // Bytes -128 to -2 become 128 to 254, and -1 stays -1 as the empty tile.
            if (tile < -1) {
                tile += 256;
            }
            final int drawTile = tile;
            if (super.layerData != null) {
                if (drawTile != -1) {
                    final int layerValue;
                    if ((layerValue = this.getLayerValue(cellX, cellY)) != -1) {
                        target.setClip(drawX, drawY, super.frameWidth, super.frameHeight);
                        target.drawImage(TileMap.tileSheet, drawX - layerValue % super.frameCols * super.frameWidth, drawY - layerValue / super.frameCols * super.frameHeight, 20);
                    }
                }
            }
            else {
                // With no layer data the cell is filled with colour value 0 before the tile is
                // drawn.
                GraphicsUtil.fillRectColor(target, drawX, drawY, super.frameWidth, super.frameHeight, 0);
            }
            final int attr = this.getAttr(cellX, cellY);
            if (drawTile < 0) {
                break;
            }
            try {
                this.drawFlipped(target, TileMap.objectSheet, drawTile % super.objectSheetCols * super.tileWidth, drawTile / super.objectSheetCols * super.tileHeight, super.tileWidth, super.tileHeight, drawX, drawY, attr);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The view starts at (srcX, srcY) in the buffer, and endX and endY are where it ends after
        // wrapping. An end that is not past its start means the view crosses the buffer edge on
        // that axis.
        final int srcX = x % width;
        final int srcY = y % height;
        final int endX = (x + viewWidth) % width;
        final int endY = (y + viewHeight) % height;
        // Makes one copy when nothing wraps, two when one axis wraps, and four when both do.
        // Example: with buffer width 256, view width 240 and x 100, srcX is 100 and endX is 84.
        // Columns 100 to 255 go to screen x 0, and columns 0 to 83 go to screen x 156.
        if (endX > srcX) {
            if (endY > srcY) {
                this.drawBufferRegion(graphics, srcX, srcY, viewWidth, viewHeight, 0, 0);
            }
            else {
                this.drawBufferRegion(graphics, srcX, srcY, viewWidth, viewHeight - endY, 0, 0);
                this.drawBufferRegion(graphics, srcX, 0, viewWidth, endY, 0, viewHeight - endY);
            }
        }
        else if (endY > srcY) {
            this.drawBufferRegion(graphics, srcX, srcY, viewWidth - endX, viewHeight, 0, 0);
            this.drawBufferRegion(graphics, 0, srcY, endX, viewHeight, viewWidth - endX, 0);
        }
        else {
            this.drawBufferRegion(graphics, srcX, srcY, viewWidth - endX, viewHeight - endY, 0, 0);
            this.drawBufferRegion(graphics, srcX, 0, viewWidth - endX, endY, 0, viewHeight - endY);
            this.drawBufferRegion(graphics, 0, srcY, endX, viewHeight - endY, viewWidth - endX, 0);
            this.drawBufferRegion(graphics, 0, 0, endX, endY, viewWidth - endX, viewHeight - endY);
        }
        // Leaves the screen clip covering the full view for whatever draws next.
        graphics.setClip(0, 0, viewWidth, viewHeight);
    }
    
    /**
     * Drops every level array and the animation queue so they can be collected. Nothing here
     * creates dirtyCells again, so this TileMap cannot be drawn after release.
     */
    public final void release() {
        for (int i = 0; i < super.cellRows.length; ++i) {
            super.cellRows[i] = null;
        }
        for (int j = 0; this.cellData != null && j < this.cellData.length; ++j) {
            this.cellData[j] = null;
        }
        super.cellRows = null;
        super.layerData = null;
        this.cellData = null;
        this.cellFlags = null;
        this.dirtyCells.clear();
        this.dirtyCells = null;
        super.objectData = null;
        System.gc();
    }
    
    @Override
    protected final void loadLevelData(final int levelIndex) {
        try {
            InputStream inputStream;
            // Levels above 10 come from the second archive with the index shifted by 11, so level
            // 11 is entry 0 of f1.bin.
            if (levelIndex > 10) {
                inputStream = ResourceReader.openEntry("/res/f1.bin", levelIndex - 11);
            }
            else {
                inputStream = ResourceReader.openEntry("/res/f0.bin", levelIndex);
            }
            // A nonzero first byte returns early, leaving the arrays from the previous level in
            // place.
            if (ResourceReader.readByte(inputStream) != 0) {
                return;
            }
            final byte sheetIndex = ResourceReader.readByte(inputStream);
            super.mapCols = ResourceReader.readShort(inputStream);
            super.mapRows = ResourceReader.readShort(inputStream);
            super.tileWidth = ResourceReader.readByte(inputStream);
            super.tileHeight = ResourceReader.readByte(inputStream);
            super.objectData = new byte[super.mapCols * super.mapRows];
            for (int i = 0; i < super.mapCols * super.mapRows; ++i) {
                super.objectData[i] = ResourceReader.readByte(inputStream);
            }
            if (ResourceReader.readByte(inputStream) != 0) {
                // Rounds up to whole bytes at four cells per byte. Example: 10 cells need 3 bytes.
                this.cellFlags = new byte[super.mapCols * super.mapRows / 4 + ((super.mapCols * super.mapRows % 4 > 0) ? 1 : 0)];
                inputStream.read(this.cellFlags);
            }
            if (ResourceReader.readByte(inputStream) != 0) {
                this.cellData = new byte[super.mapCols * super.mapRows][];
                for (int j = 0; j < super.mapCols * super.mapRows; ++j) {
                    final byte frameCount;
                    // A count of zero or less leaves the cell still. The count includes the delay
                    // byte.
                    if ((frameCount = ResourceReader.readByte(inputStream)) > 0) {
                        this.cellData[j] = new byte[frameCount];
                        inputStream.read(this.cellData[j]);
                    }
                }
            }
            // The sheet image is static and reloaded only when the level names a different sheet.
            // Nulling it first releases the old image before the new one is created.
            if (sheetIndex != TileMap.loadedObjectSheet) {
                TileMap.loadedObjectSheet = sheetIndex;
                TileMap.objectSheet = null;
                TileMap.objectSheet = Image.createImage(ResourceReader.openResource("/res/f" + sheetIndex + ".png"));
            }
            this.imageWidth = TileMap.objectSheet.getWidth();
            TileMap.objectSheet.getHeight();
            // Example: a 128-pixel sheet with 16-pixel tiles gives 8 tiles per row.
            super.objectSheetCols = this.imageWidth / super.tileWidth;
            super.cellWidth = ResourceReader.readByte(inputStream);
            super.cellHeight = ResourceReader.readByte(inputStream);
            // cellRows uses its own grid of cellWidth by cellHeight over the map's pixel area.
            // Example: 40 columns of 16 pixels with cellWidth 8 give 80 cells per row.
            final int rowCells = super.tileWidth * super.mapCols / super.cellWidth;
            final int rowCount = super.tileHeight * super.mapRows / super.cellHeight;
            super.cellRows = new byte[rowCount][];
            for (int k = 0; k < rowCount; ++k) {
                // Row encoding: 0 = empty, 1 = raw bytes, otherwise run-length pairs (value, count).
                switch (ResourceReader.readByte(inputStream)) {
                    case 0: {
                        (super.cellRows[k] = new byte[1])[0] = 0;
                        break;
                    }
                    case 1: {
                        (super.cellRows[k] = new byte[rowCells + 1])[0] = 1;
                        inputStream.read(super.cellRows[k], 1, rowCells);
                        break;
                    }
                    default: {
                        // The run count is read as unsigned, 0 to 255.
                        int runCount = ResourceReader.readByte(inputStream);
                        if (runCount < 0) {
                            runCount += 256;
                        }
                        (super.cellRows[k] = new byte[rowCells + 1])[0] = 1;
                        int run = 0;
                        int pos = 1;
                        while (run < runCount) {
                            final byte value = ResourceReader.readByte(inputStream);
                            byte count = ResourceReader.readByte(inputStream);
                            ++run;
                            // Example: the pair (2, 3) writes the value 2 into the next three
                            // cells. A count byte above 127 reads as negative and writes nothing.
                            while (count > 0) {
                                super.cellRows[k][pos++] = value;
                                --count;
                            }
                        }
                        break;
                    }
                }
            }
            // Recorded changes are applied after the base data, so edits made by pushBlock survive
            // reloading the level.
            this.applyUpdates(CellObserver.getChanges(levelIndex));
            inputStream.close();
        }
        catch (Throwable thrown) {
            // Any failure, checked or not, leaves this method as it was thrown, without wrapping.
            throw sneakyThrow(thrown);
        }
    }
    
    // Each update is four bytes: column, row, object tile, cell value.
    public final void applyUpdates(final byte[] updates) {
        if (updates == null) {
            return;
        }
        for (int i = 0; i < updates.length; i += 4) {
            // A column byte of zero or less stops processing of the remaining entries.
            if (updates[i] <= 0) {
                return;
            }
            super.cellRows[updates[i + 1]][updates[i] + 1] = updates[i + 3];
            final int index = updates[i + 1] * super.mapCols + updates[i];
            super.objectData[index] = updates[i + 2];
            // Clears the cell's two flag bits, so the new tile draws unmirrored. Example: index 6
            // is slot 2, and the mask is 255 - (192 >> 4), which is 243 or 0xF3.
            final int mask = 255 - (192 >> (index % 4 << 1));
            if (this.cellFlags != null) {
                this.cellFlags[index / 4] &= (byte)mask;
            }
        }
    }
    
    /**
     * Acts only on a cell at pixel (x, y) holding 4, and the result depends on the cell below. A 0
     * below clears the cell and its tile. A 1 below moves tile 0 or 1 down one row as toObjectCode
     * of itself, and clears any other tile. A 4 below moves the tile down one row. Every changed
     * cell is redrawn into the buffer and passed to CellObserver.
     */
    public final void pushBlock(final int x, final int y) {
        // y of 0 is rejected as well as negative values.
        if (x < 0 || y <= 0 || x >= this.getMapWidth() || y >= this.getMapHeight()) {
            return;
        }
        final int col = x / super.cellWidth;
        final int row = y / super.cellHeight;
        if (row + 1 >= super.cellRows.length) {
            return;
        }
        if (super.cellRows[row][0] == 0) {
            return;
        }
        if (super.cellRows[row][col + 1] == 4) {
            // The row below is read here; the check above keeps row + 1 inside cellRows, and a row
            // stored empty reads as 0.
            switch (super.cellRows[row + 1][0] == 0 ? 0 : super.cellRows[row + 1][col + 1]) {
                case 0: {
                    super.cellRows[row][col + 1] = 0;
                    final int index = row * super.mapCols + col;
                    // -1 is the empty tile. getObjectCell reads it back as 255, and drawTiles
                    // skips it.
                    super.objectData[index] = -1;
                    final int px = col * super.tileWidth;
                    final int py = row * super.tileHeight;
                    // Redraws just this tile into the buffer so the change shows without waiting
                    // for a scroll.
                    this.drawTiles(TileMap.bufferGraphics, px, py, px, py, TileMap.buffer.getWidth(), TileMap.buffer.getHeight());
                    // CellObserver's getChanges feeds these records back through applyUpdates when
                    // the level loads again.
                    CellObserver.recordChange(super.level, col, row, super.objectData[index], super.cellRows[row][col + 1]);
                    break;
                }
                case 1: {
                    super.cellRows[row][col + 1] = 0;
                    final int index = row * super.mapCols + col;
                    switch (super.objectData[index]) {
                        case 0:
                        case 1: {
                            final int below = (row + 1) * super.mapCols + col;
                            // The tile one row down is replaced and its flag bits cleared, so it
                            // draws unmirrored.
                            super.objectData[below] = toObjectCode(super.objectData[index]);
                            super.objectData[index] = -1;
                            final int mask = 255 - (192 >> (below % 4 << 1));
                            if (this.cellFlags != null) {
                                this.cellFlags[below / 4] &= (byte)mask;
                            }
                            final int px = col * super.tileWidth;
                            final int py = row * super.tileHeight;
                            this.drawTiles(TileMap.bufferGraphics, px, py, px, py, TileMap.buffer.getWidth(), TileMap.buffer.getHeight());
                            final int belowX = col * super.tileWidth;
                            final int belowY = (row + 1) * super.tileHeight;
                            this.drawTiles(TileMap.bufferGraphics, belowX, belowY, belowX, belowY, TileMap.buffer.getWidth(), TileMap.buffer.getHeight());
                            CellObserver.recordChange(super.level, col, row, super.objectData[index], super.cellRows[row][col + 1]);
                            CellObserver.recordChange(super.level, col, row + 1, super.objectData[below], super.cellRows[row + 1][col + 1]);
                            break;
                        }
                        default: {
                            super.objectData[index] = -1;
                            final int px = col * super.tileWidth;
                            final int py = row * super.tileHeight;
                            this.drawTiles(TileMap.bufferGraphics, px, py, px, py, TileMap.buffer.getWidth(), TileMap.buffer.getHeight());
                            CellObserver.recordChange(super.level, col, row, super.objectData[index], super.cellRows[row][col + 1]);
                            break;
                        }
                    }
                    break;
                }
                case 4: {
                    super.cellRows[row][col + 1] = 0;
                    final int index = row * super.mapCols + col;
                    final int below = (row + 1) * super.mapCols + col;
                    // The tile moves down one row and overwrites whatever tile was below.
                    super.objectData[below] = super.objectData[index];
                    super.objectData[index] = -1;
                    final int px = col * super.tileWidth;
                    final int py = row * super.tileHeight;
                    this.drawTiles(TileMap.bufferGraphics, px, py, px, py, TileMap.buffer.getWidth(), TileMap.buffer.getHeight());
                    final int belowX = col * super.tileWidth;
                    final int belowY = (row + 1) * super.tileHeight;
                    this.drawTiles(TileMap.bufferGraphics, belowX, belowY, belowX, belowY, TileMap.buffer.getWidth(), TileMap.buffer.getHeight());
                    CellObserver.recordChange(super.level, col, row, super.objectData[index], super.cellRows[row][col + 1]);
                    CellObserver.recordChange(super.level, col, row + 1, super.objectData[below], super.cellRows[row + 1][col + 1]);
                    break;
                }
            }
        }
    }
    
    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is unchecked, so a checked Throwable escapes. The RuntimeException return
        // type only lets callers write throw sneakyThrow(...).
        throw (T)thrown;
    }
}
