package com.obvilio.engine;

import com.obvilio.effects.ResourceReader;

import java.io.InputStream;

/**
 * Sprite whose frames are equal cells of the sheet, so no per-frame table is stored: after the
 * flag byte come the cell width and height and the frame count (16 bits each), then the image as
 * in RawSprite. Frames run left to right, then top to bottom.
 */
final class CompressedSprite extends RawSprite {

    protected CompressedSprite(InputStream stream, int index) {
        int cellWidth = ResourceReader.readShort(stream);
        int cellHeight = ResourceReader.readShort(stream);
        this.frameCount = ResourceReader.readShort(stream);
        // allocate needs frameCount. readImage must come after the table because it closes the
        // stream.
        this.allocate();
        this.readImage(stream);
        // width is set by readImage. A 64-wide sheet of 16-pixel cells has 4 columns, so frame 5
        // starts at (16, cellHeight).
        int columns = this.width / cellWidth;
        for(int frame = 0; frame < this.frameCount; ++frame) {
            this.offsetsX[frame] = (short)(frame % columns * cellWidth);
            this.offsetsY[frame] = (short)(frame / columns * cellHeight);
            this.frameWidths[frame] = (short)cellWidth;
            this.frameHeights[frame] = (short)cellHeight;
        }
    }
}
