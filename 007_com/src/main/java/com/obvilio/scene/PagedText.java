package com.obvilio.scene;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Splits a text into lines that fit a given width and shows them page by page with a scroll bar.
public final class PagedText {

    // maximum lines that can displayed within a page
    private int linesPerPage;

    // x position of sub-strings
    private int x;
    // y position of sub-strings
    private int y;
    // line width
    private int width;
    // line height
    private int lineHeight;
    
    // padding used within the screen 
    private int padding = 6;
    // not used
    private int spare = 0;
    // width of scroll bar
    private int barWidth = 4;
    // scroll thumb size
    private int thumbSize = 10;
    // scroll arrow color, at the top and bottom of the scroll bar
    private int arrowColor = 0x333333;
    // scroll bar color
    private int barColor = 0x333333;
    // scroll thumb color
    private int thumbColor = 0x555555;
    
    // center x-coordinate of the scroll bar and thumb
    private int centerX;
    // top of scroll bar (also serve as the start coordinate of the scroll thumb)
    private int barTop;
    // scroll bar left
    private int barLeft;
    // scroll thumb left
    private int thumbLeft;
    // scroll thumb top
    private int thumbTop;
    // scroll thumb offset from top in pixels (times 1024)
    private int scrollOffset;

    // bottom of the scroll bar 
    private int barBottom;
    // length of scroll bar(barBottom - padding - 1)
    private int barHeight;
    // maximal scroll thumb moving distance
    private int maxScroll;
    // thumb move step per scrolled line (maxScroll / scrollable lines), in pixel times 1024
    private int scrollStep;

    // The constants for 4 directions to indicate arrow orientation
    private static int DIR_DOWN=0,DIR_UP=1,DIR_RIGHT=2,DIR_LEFT=3;

    // array of sub-strings that split from the original string which includes 
    // the entire text
    private String[] lines;
    // the line position at the top of the page
    private int topLine;
    // total number of lines in the text
    private int lineCount;
    
    private static Font font;

    /**
      * Splits the text into lines that fit the width and sets up the scroll bar.
      */
    public final void setText(int x1, int x2, int nWidth, int nHeight, String text, Font ft) {
        try {
        String ss[] = null;
            font = ft;
            this.x = x1;
            this.y = x2;
            this.width = nWidth - padding;
            if( text != null ) {
                int i;
                int n;
                int l;
                int strid = 0;
                int strcount = 0;
                int off1 = 0;
                int off2;
                int str_length = text.length();
                int pp;
                lineHeight = font.getHeight();
                //first pass, find out number of rows
                for( i = 0; i < text.length(); i++ ) {
                    l = i - off1;
                    // Width of the text from off1 up to but not including i, so the check runs one
                    // character behind the loop index.
                    n = font.substringWidth(text, off1, l);
                    if( n > width ) {
                        // Step back one so the character that overflowed starts the next row; the
                        // next iteration re-measures from there. A single too-wide character
                        // keeps a row of its own.
                        if( l > 1 )
                            i--;
                        off1 = i;
                        strcount++;
                    }
                }
                // The last row is never closed inside the loop, so it is counted here; empty text
                // still gets one row.
                strcount++;

                String as[] = new String[strcount];
                int row = 0;
                //second pass, store each row
                while( strid < str_length ) {
                    pp = x;
                    // Grows the row one character at a time until the pixel end passes x + width
                    // or the text runs out.
                    for( off2 = strid + 1; pp < x + width && off2 < str_length; off2++ ) {
                        pp = x + font.substringWidth(text, strid, off2 - strid);
                        // Stops early when adding one more character would overflow, so a row
                        // never ends past the width.
                        if( off2 + 1 < str_length && font.substringWidth(text, strid, off2 + 1 - strid) > width )
                            break;
                    }
                    as[row] = text.substring(strid, strid + off2 - strid);
                    strid = off2;
                    row++;
                }
                // shrink the array when fewer rows were filled than counted
                if( row <= as.length - 1 )
                {
                        String as1[] = new String[row];
                        for( int c = 0; c < as1.length; c++ )
                                as1[c] = as[c];
                        as = as1;
                }
                ss = as;
            }

            // With null text lines stays null and the next lines throw; the catch below only
            // prints the error.
            lines = ss;
            // A page shows at least one line even when nHeight is smaller than a line.
            linesPerPage = nHeight / lineHeight;
            if( linesPerPage == 0 )
                linesPerPage = 1;
            lineCount = lines.length;
            topLine = 0;
            // The scroll bar sits in the padding strip to the right of the text, centred in it.
            centerX = x + width;
            centerX += padding / 2;
            
            barTop = y;
            barLeft = centerX - barWidth / 2;

            thumbLeft = centerX - thumbSize / 2;
            thumbTop = barTop + padding;
            scrollOffset = 0;

            // Measured from barTop; e.g. 10 lines of 16 px with padding 6 gives barBottom 154 and
            // barHeight 147.
            barBottom = linesPerPage * lineHeight - padding;
            barHeight = barBottom - padding - 1;
            // Room left for the thumb to travel; e.g. barHeight 147 and thumbSize 10 give 147 - 15
            // + 1 = 133.
            maxScroll = barHeight - thumbSize * 3 / 2 + 1;
            // Number of topLine positions plus one; zero only when lineCount is one less than
            // linesPerPage, which would divide by zero.
            int nXTotal = lineCount - linesPerPage + 1;
            if( nXTotal != 0 ) {
                //  (value << 10) keeps ten fractional bits, so scrollStep is the
                //  thumb's move per scrolled line in 1/1024 pixels.
                //  It is used to move the thumb in the paint function.
                scrollStep = (maxScroll << 10) / nXTotal;
                // A step that rounds to zero would freeze the thumb, so it is forced to a small
                // fixed value.
                if( scrollStep == 0 )
                    scrollStep = 120;
            }
        } catch (Exception e) {
            System.out.println("initDrawText err:" + e);
        }
    }

    /**
      * Draws the visible lines and the scroll bar; key 4 scrolls up, key 8 scrolls down.
      */
    public final void paint(Graphics g, int nKey, int color) {
        int yPaint = 0;
        int nEnd = topLine + linesPerPage;
        // Also bounded by lines.length so the last page can be shorter than linesPerPage.
        for( int nIndex = topLine; nIndex < nEnd && nIndex < lines.length; nIndex++ ) {
            g.setColor(color);
                g.drawString(lines[nIndex], x, y + yPaint, 20);
            yPaint += lineHeight;
        }
        // The bar, arrows and key scrolling only apply when the text is longer than one page.
        if( linesPerPage < lineCount )
        {
                // The bar and thumb are drawn only when the bar is at least twice the thumb size.
                if (barHeight >= (thumbSize << 1)) {
                    g.setColor(barColor);
                    g.fillRect(barLeft, barTop + padding, barWidth, barHeight);
                    g.setColor(thumbColor);
                    // scrollOffset holds 1/1024 pixels, so >> 10 turns it back into whole pixels.
                    g.fillArc(thumbLeft, thumbTop + (scrollOffset >> 10), thumbSize, thumbSize, 0, 360);
                }
                drawArrow(g, centerX, barTop, DIR_RIGHT, padding, arrowColor);
                // With a very short bar the lower arrow is placed just below the upper one
                // instead.
                if( barBottom > padding )
                        drawArrow(g,centerX, barTop + barBottom, DIR_LEFT, padding, arrowColor);
                else
                        drawArrow(g,centerX, barTop + (padding << 1) + 1, DIR_LEFT, padding, arrowColor);
                // Scrolling happens after drawing, so the new position shows on the next paint.
                if( nKey == 4 )
                {
                        topLine--;
                        if( topLine < 0 )
                                topLine = 0;
                        // The thumb is clamped on its own, so at the ends it can stop even though
                        // topLine has not changed.
                        scrollOffset -= scrollStep;
                        if( scrollOffset < 0 )
                                scrollOffset = 0;
                } else
                if( nKey == 8 )
                {
                        topLine++;
                        if( topLine + linesPerPage > lineCount )
                                topLine = lineCount - linesPerPage;
                        scrollOffset += scrollStep;
                        // Clamped to the full travel in the same 1/1024 pixel units.
                        if( scrollOffset > (maxScroll << 10) )
                                scrollOffset = maxScroll << 10;
                }
        }
    }

    /**
      * draw the arrow as count lines whose ends move apart step by step
      */
    private static void drawArrow(Graphics g, int x, int y, int dir, int count, int color)
    {
            int end_x;
            int end_y;
            int start_x = end_x = x;
            int start_y = end_y = y;
            int si,sf,ei,ef;

            g.setColor(color);

            if( dir == DIR_DOWN )
            {
                    si = 1;
                    ei = 1;
                    sf = -1;
                    ef = 1;
            }else if( dir == DIR_UP )
            {
                    si = -1;
                    ei = -1;
                    sf = -1;
                    ef = 1;
            } else if( dir == DIR_RIGHT )
            {
                    si = -1;
                    ei = 1;
                    sf = 1;
                    ef = 1;
            } else if( dir == DIR_LEFT )
            {
                    si = -1;
                    ei = 1;
                    sf = -1;
                    ef = -1;
            }else
            {
                    si = 0;
                    ei = 0;
                    sf = 0;
                    ef = 0;
            }

            for( int i2 = 0; i2 < count; i2++ )
            {
                    g.drawLine(start_x, start_y, end_x, end_y);

                    start_x += si;
                    start_y += sf;
                    end_x += ei;
                    end_y += ef;
            }
    }
}
