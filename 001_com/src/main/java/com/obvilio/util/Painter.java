package com.obvilio.util;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing helpers for the 240x320 screen: filled rectangles, outlined text, paged text, the
 * translucent fade bands over scrolling text, and random numbers.
 */
public final class Painter
{
    private static Random random = new Random();
    private static final int STRIP_HEIGHT = 40;
    /**
     * Each band holds one strip 240 wide and 40 rows high. drawBand reuses it for any height.
     */
    private static int[] topBand = new int[240 * STRIP_HEIGHT];
    private static int[] bottomBand = new int[240 * STRIP_HEIGHT];

    public static void fillRect(Graphics g, int x, int y, int w, int h, int rgb)
    {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    /**
     * Draws the text over a copy offset one pixel in each of the four directions. An outline
     * colour of 0 draws no outline.
     */
    public static void drawOutlinedString(Graphics g, String s, int x, int y, int outlineRgb, int textRgb, int anchor)
    {
        if (outlineRgb != 0)
        {
            g.setColor(outlineRgb);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y + 1, anchor);
            g.drawString(s, x - 1, y, anchor);
        }
        g.setColor(textRgb);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Like drawOutlinedString, but with all eight neighbours and always drawn.
     */
    public static void drawShadowString(Graphics g, String s, int x, int y, int shadowRgb, int textRgb, int anchor)
    {
        g.setColor(shadowRgb);
        for (int dx = -1; dx <= 1; dx++)
        {
            for (int dy = -1; dy <= 1; dy++)
            {
                // Skips the centre, so the text itself is drawn once, in the text colour.
                if (dx != 0 || dy != 0)
                    g.drawString(s, x + dx, y + dy, anchor);
            }
        }
        g.setColor(textRgb);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Clears the screen and writes the two soft-key labels in the bottom corners.
     */
    public static void drawSoftKeyScreen(Graphics g, int x, int y, int dx, int dy, String left, String right)
    {
        fillRect(g, 0, 0, 240, 320, 0);
        g.setColor(0xFFFFFF);
        g.drawString(left, 3, 318, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(right, 237, 318, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Draws up to linesPerPage lines of text, whose lines end in "\r\n", starting at line
     * firstLine. Returns true when the last line of the text has been drawn.
     */
    public static boolean drawPagedText(Graphics g, String text, int firstLine, int linesPerPage, int x, int y, int lineStep, int anchor)
    {
        int start = 0;
        int end;
        do
        {
            end = text.indexOf('\r', start);
            // Lines before firstLine are passed over without drawing.
            if (--firstLine < 0)
            {
                g.drawString(end < 0 ? text.substring(start) : text.substring(start, end), x, y, anchor);
                linesPerPage--;
                y += lineStep;
            }
            // Skips the "\r\n" pair. On the last line end is -1, and the loop ends before start is
            // used.
            start = end + 2;
        } while (end >= 0 && linesPerPage > 0);
        // True once the final line was reached, even if it came before firstLine and was never
        // drawn.
        return end < 0;
    }

    /**
     * Sets the colour and opacity (0-100 percent) of the band drawTopFade lays over a line.
     */
    public static void setTopFade(int rgb, int percent)
    {
        fillBand(topBand, rgb, percent);
    }

    public static void setBottomFade(int rgb, int percent)
    {
        fillBand(bottomBand, rgb, percent);
    }

    private static void fillBand(int[] band, int rgb, int percent)
    {
        // Percent becomes an alpha byte: 50 gives 127 and 100 gives 255. The colour is cut to 24
        // bits.
        final int argb = (percent * 255 / 100) << 24 | (rgb & 0xFFFFFF);
        // Every pixel of a band is always written with the same value, so the first pixel stands
        // for all of them.
        if (band[0] == argb)
            return;
        for (int i = 0; i < band.length; i++)
            band[i] = argb;
    }

    /**
     * Lays the top band over the full-width rows by to by+len.
     */
    public static void drawTopFade(Graphics g, int x, int y, int w, int by, int bh, int len, boolean alpha)
    {
        drawBand(g, topBand, by, len, alpha);
    }

    public static void drawBottomFade(Graphics g, int x, int y, int w, int by, int bh, int len, boolean alpha)
    {
        drawBand(g, bottomBand, by, len, alpha);
    }

    private static void drawBand(Graphics g, int[] band, int by, int len, boolean alpha)
    {
        // A band starting above the screen is cut at row 0. With by -10 and len 50, rows 0 to 39
        // are covered.
        if (by < 0)
        {
            len += by;
            by = 0;
        }
        // Drawn in strips of up to 40 rows because the band holds only 40. The last strip is
        // shorter.
        for (int k = 0; k < len; k += STRIP_HEIGHT)
            g.drawRGB(band, 0, 240, 0, by + k, 240, Math.min(STRIP_HEIGHT, len - k), alpha);
    }

    /**
     * A random number from lo to hi, both included.
     */
    public static int randomRange(int lo, int hi)
    {
        // hi must not be below lo, and hi == lo always gives lo.
        return lo + random(hi - lo + 1);
    }

    /**
     * A random number from 0 to n-1.
     */
    public static int random(int n)
    {
        // Clearing the sign bit keeps the result in 0 to n-1. n must be positive, and 0 throws
        // ArithmeticException.
        return (random.nextInt() & 0x7FFFFFFF) % n;
    }

    private Painter()
    {
    }
}
