package com.obvilio.engine;

import com.obvilio.effects.ResourceReader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scrolling two-layer map drawn through a wrapping off-screen buffer one tile larger than the
 * view. The background layer ("/res/m.bin", sheet "/res/b<N>.png") lies under the object layer
 * that the subclass loads; the view is copied to the screen below the 33-pixel status bar.
 */
public abstract class TileView {
    protected boolean dirty;
    /** Rows that flushDirty moves, counted from the bottom of the map. */
    protected int scrollOffset;
    public int mapRows;
    public int mapColumns;
    /** Collision rows: byte 0 tells whether the row holds data, then one value per block. */
    public byte[][] blockTable;
    protected byte[] tileIndices;
    public int tileWidth;
    public int tileHeight;
    public int blockWidth;
    public int blockHeight;
    protected int sheetColumns;
    protected int drawWidth;
    protected int drawHeight;
    protected int flagColumns;
    private int flagMapColumns;
    private int flagMapRows;
    protected byte[] flagMap;
    /** Map area held by the buffer; a negative viewX makes the next paint redraw it all. */
    protected int viewX = -1;
    protected int viewY;
    protected int viewRight;
    protected int viewBottom;
    /** The level shown, reported with each tile change. */
    public int profile;
    public int scrollX;
    public int scrollY;
    private int viewWidth;
    private int viewHeight;

    protected static Image tileSheet;
    protected static byte sheetId = -1;
    protected static Image flagImage;
    private static int flagSheetId = -1;
    protected static Image screenImage;
    protected static Graphics screenGraphics;

    public TileView(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    /** Scrolls the view by dx, dy pixels. */
    public void moveBy(int dx, int dy) {
        this.scrollX += dx;
        this.scrollY += dy;
    }

    /** Makes the next paint redraw the whole view. */
    public void resetState() {
        this.viewX = -1;
    }

    /** Sets how many bottom rows the next flushDirty moves. */
    public void markDirty(int rows) {
        this.scrollOffset = rows;
    }

    /** Jumps the view to column x (pixels) and redraws it. */
    public final void setScroll(int x) {
        this.scrollX = x;
        this.resetState();
    }

    public final void paint(Graphics g) {
        this.redrawDirty(g, this.scrollX, this.scrollY, this.viewWidth, this.viewHeight);
    }

    /** Loads the background layer and the objects of the level, and the buffer on first use. */
    public final void load(int level) {
        try {
            InputStream stream = ResourceReader.openEntry("/res/m.bin", level);
            // A first byte of 0 means the level has a background layer; any other value leaves it
            // without one.
            if (ResourceReader.readByte(stream) == 0) {
                int sheet = ResourceReader.readByte(stream);
                this.flagMapColumns = ResourceReader.readShort(stream);
                this.flagMapRows = ResourceReader.readShort(stream);
                this.drawWidth = ResourceReader.readByte(stream);
                this.drawHeight = ResourceReader.readByte(stream);
                this.flagMap = new byte[this.flagMapColumns * this.flagMapRows];
                // One byte per cell, row by row; 255 marks an empty cell.
                stream.read(this.flagMap);
                stream.close();
                // The sheet is static and shared, so it is reloaded only when a level names a
                // different one.
                if (sheet != flagSheetId) {
                    flagSheetId = sheet;
                    // The old sheet is dropped before the new one is created, so both need not be
                    // held at once.
                    flagImage = null;
                    flagImage = Image.createImage(ResourceReader.openResource("/res/b" + sheet + ".png"));
                }
                // Columns of the sheet, from its width: a 160-wide sheet of 16-pixel tiles gives
                // 10.
                this.flagColumns = flagImage.getWidth() / this.drawWidth;
            } else {
                this.flagMap = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // loadLevel must set tileWidth and tileHeight before the buffer below is sized from them.
        this.loadLevel(level);
        this.profile = level;
        // The buffer is static and made once, so the first level's tile size fixes its size.
        if (screenImage == null) {
            // one tile more than the view, in whole tiles: 240 wide with 16-pixel tiles gives 256
            screenImage = Image.createImage(this.viewWidth - this.viewWidth % this.tileWidth + 2 * this.tileWidth,
                    this.viewHeight - this.viewHeight % this.tileHeight + 2 * this.tileHeight);
            screenGraphics = screenImage.getGraphics();
        }
        this.resetState();
    }

    /** The background tile at pixel (x, y), or -1 where the layer has none. */
    public final int getFlagIndex(int x, int y) {
        if (this.flagMap == null) {
            return -1;
        }
        // With a drawWidth of 16, x 40 lies in column 2.
        int column = x / this.drawWidth;
        int row = y / this.drawHeight;
        // Only the right and bottom edges are checked.
        if (column >= this.flagMapColumns || row >= this.flagMapRows) {
            return -1;
        }
        int tile = this.flagMap[row * this.flagMapColumns + column] & 0xff;
        return tile == 255 ? -1 : tile;
    }

    /** Copies a part of the buffer to (destX, destY) of the view. */
    protected final void copyRegion(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
        // 33 pixels down clears the status bar, and the clip keeps the rest of the buffer off the
        // screen.
        g.setClip(destX, destY + 33, width, height);
        // Anchor 20 is TOP | LEFT. The image is shifted so buffer point (srcX, srcY) lands on
        // (destX, destY).
        g.drawImage(screenImage, destX - srcX, destY - srcY + 33, 20);
    }

    public final int getPixelWidth() {
        return this.tileWidth * this.mapColumns;
    }

    public final int getPixelHeight() {
        return this.tileHeight * this.mapRows;
    }

    /** A loose tile that falls lands as the tile ten places on in the sheet. */
    protected static byte nextTileOf(byte tile) {
        // Byte arithmetic wraps, so tile 120 gives -126.
        return (byte)(tile + 10);
    }

    protected abstract int getTile(int x, int y);

    protected abstract void drawVisibleTiles(Graphics g, int left, int top, int right, int bottom, int bufferWidth, int bufferHeight);

    protected abstract void redrawDirty(Graphics g, int x, int y, int viewWidth, int viewHeight);

    protected abstract void loadLevel(int level);
}
