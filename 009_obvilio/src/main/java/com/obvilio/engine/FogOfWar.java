/*
 * Redraws map tiles over the cells where layers listed in front of this one overlap its rectangle,
 * whose bounds are tile coordinates ordered min column, max column, min row, max row. Each draw
 * intersects that rectangle with the map's visible tiles, marks every cell an earlier layer covers
 * in a bit mask, then asks the TileMap to redraw each marked cell.
 */
package com.obvilio.engine;

import javax.microedition.lcdui.Graphics;

public final class FogOfWar implements Drawable {
    
    private TileMap tileMap;
    
    private Drawable[] layers;
    
    private int[] bounds;
    
    private int cellCount;
    
    private int width;
    
    private int height;
    
    /**
     * One bit per cell of the rectangle, row-major from its top-left corner.
     */
    private BitMask visited;
    
    private boolean dirty;
    
    private int[] prevBounds;
    
    /**
     * Scratch output of intersectBounds; each call overwrites it.
     */
    private int[] dirtyBounds;
    
    private static int[] directionSigns;
    
    static {
        (FogOfWar.directionSigns = new int[4])[0] = 1;
        FogOfWar.directionSigns[1] = -1;
        FogOfWar.directionSigns[2] = 1;
        FogOfWar.directionSigns[3] = -1;
    }
    
    public FogOfWar(final TileMap tileMap, final int[] bounds, final Drawable[] layers) {
        super();
        this.tileMap = tileMap;
        this.bounds = bounds;
        this.layers = layers;
        this.width = this.bounds[1] - this.bounds[0] + 1;
        this.height = this.bounds[3] - this.bounds[2] + 1;
        this.cellCount = this.width * this.height;
        this.visited = new BitMask(this.cellCount);
        this.prevBounds = new int[4];
        this.dirtyBounds = new int[4];
    }
    
    public final boolean isFixed() {
        return false;
    }
    
    public final void draw(final Graphics graphics, final int x, final int y) {
        this.intersectBounds(this.bounds, this.tileMap.getViewBounds());
        if (this.dirtyBounds[0] <= this.dirtyBounds[1] && this.dirtyBounds[2] <= this.dirtyBounds[3]) {
            // Saved before the layer loop because each intersectBounds call below overwrites
            // dirtyBounds.
            System.arraycopy(this.dirtyBounds, 0, this.prevBounds, 0, 4);
            this.dirty = false;
            int i = 0;
            this.visited.clear();
            // mark cells covered by the layers in front of this one
            while (true) {
                final Drawable drawable;
                // The layers array must contain this object; layers before it count as in front,
                // and the loop stops on reaching it.
                if ((drawable = this.layers[i++]) == this) {
                    break;
                }
                this.intersectBounds(this.prevBounds, drawable.getBounds());
                final int top = this.dirtyBounds[2];
                final int bottom = this.dirtyBounds[3];
                final int left = this.dirtyBounds[0];
                final int right = this.dirtyBounds[1];
                for (int row = top; row <= bottom; ++row) {
                    for (int column = left; column <= right; ++column) {
                        // Cell index is relative to the rectangle's corner: with bounds
                        // {2,5,10,12} (width 4), column 4 row 11 is cell 1*4+2 = 6.
                        this.visited.set((row - this.bounds[2]) * this.width + (column - this.bounds[0]));
                        this.dirty = true;
                    }
                }
            }
            if (this.dirty) {
                final byte[] bytes = this.visited.getBytes();
                int byteIndex = 0;
                int cell = 0;
                while (true) {
                    for (int bit = 0; bit < 8; ++bit) {
                        if ((bytes[byteIndex] & BitMask.BITS[bit]) != 0x0) {
                            // Bits are scanned in the order set wrote them, so cell 6 maps back to
                            // column 2+6%4 = 4 and row 10+6/4 = 11.
                            this.tileMap.drawAt(graphics, this.bounds[0] + cell % this.width, this.bounds[2] + cell / this.width);
                        }
                        if (++cell >= this.cellCount) {
                            return;
                        }
                    }
                    ++byteIndex;
                }
            }
        }
    }
    
    /**
     * Stores the overlap of two [minX, maxX, minY, maxY] rectangles; an empty overlap shows as min
     * greater than max.
     */
    private void intersectBounds(final int[] first, final int[] second) {
        this.dirtyBounds[0] = Math.max(first[0], second[0]);
        this.dirtyBounds[1] = Math.min(first[1], second[1]);
        this.dirtyBounds[2] = Math.max(first[2], second[2]);
        this.dirtyBounds[3] = Math.min(first[3], second[3]);
    }
    
    public final int getMaxY() {
        return this.bounds[3];
    }
    
    /**
     * Returns {1,-1,1,-1}, whose minimum exceeds its maximum on both axes, so another FogOfWar
     * listed in front intersects to nothing and marks no cells.
     */
    public final int[] getBounds() {
        return FogOfWar.directionSigns;
    }
}
