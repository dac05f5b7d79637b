package com.obvilio.ui;

import javax.microedition.lcdui.Graphics;

/**
 * A block of pre-wrapped text lines drawn inside the bottom dialogue panel.
 *
 * <p>Used by {@link MessagePanel} to hold the lines of the current message page.</p>
 */
public final class TextBlock
{
    /** Raw text content (set when text changes). */
    public String text       = " ";

    /** Pre-wrapped lines of text, ready for rendering. */
    public String[] lines;

    /** X coordinate of the text block's top-left corner. */
    public int originX;

    /** Y coordinate of the text block's top-left corner. */
    public int originY;

    /** Maximum pixel width of a line. */
    private int wrapWidth = -1;

    /**
     * Copies the given lines into the block and stores the text. The position and
     * wrap width are always set to the fixed panel values (48, 156) and 116; the
     * corresponding arguments are not used.
     *
     * @param graphics the graphics context used for font measurement
     * @param text     the full text to display
     * @param lines    pre-wrapped text lines (used for rendering)
     * @param originX  X coordinate of the top-left corner (not used)
     * @param originY  Y coordinate of the top-left corner (not used)
     * @param wrapWidth maximum pixel width of a line (not used)
     */
    public final void layout( Graphics graphics, String text, String[] lines,
                              int originX, int originY, int wrapWidth )
    {
        // The array is copied, so later changes to the caller's array do not show up in what is
        // drawn.
        this.lines = new String[lines.length];
        for ( int i = 0; i < lines.length; ++ i )
        {
            this.lines[i] = lines[i];
            graphics.getFont().getHeight();
        }
        // Fixed panel position and width; the originX, originY and wrapWidth arguments are not
        // used.
        this.originX = 48;
        this.originY = 156;
        this.text    = text;
        this.wrapWidth = 116;
    }
}
