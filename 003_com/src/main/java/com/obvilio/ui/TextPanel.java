package com.obvilio.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.GameConfig;

/**
 * A block of wrapped text with its place and size.
 */
public final class TextPanel {

    public String text = " ";
    public String[] lines = new String[0];
    public int x, y;
    public int width = -1;
    public int height = -1;

    /**
     * Wraps text into lines no wider than width less one wide glyph.
     */
    public void layout(Graphics g, String str, int nx, int ny, int nwidth) {
        Vector v = new Vector();
        String s = "";
        for (int k = 0; k < str.length(); k++) {
            s += str.charAt(k);
            // Breaks by character, not by word, and keeps one wide glyph's width in reserve; the
            // last character flushes the rest. An empty string gives no lines.
            if (g.getFont().stringWidth(s) > nwidth - g.getFont().charWidth('\u6c49') || k == str.length() - 1) {
                v.addElement(s);
                s = "";
            }
        }
        String[] sa = new String[v.size()];
        v.copyInto(sa);
        setLines(g, str, sa, nx, ny, nwidth);
    }

    public void setLines(Graphics g, String str, String[] sa, int nx, int ny, int nwidth) {
        lines = sa;
        text = str;
        x = nx;
        y = ny;
        width = nwidth;
        // Each line counts the font height plus one pixel.
        height = sa.length * (g.getFont().getHeight() + 1);
    }

    /**
     * TOP draws the lines down from y, BOTTOM up to y; a single line may be centred.
     */
    public void paint(Graphics g, String str, boolean centreSingleLine, int anchor) {
        if (centreSingleLine && lines.length == 1) {
            // A single line is centred on the panel's middle instead of starting at x.
            UiDraw.drawOutlinedText(g, str, x + width / 2, y, anchor | Graphics.HCENTER, 0x5000, 0xFCFF4D);
            return;
        }
        for (int i = 0; i < lines.length; i++) {
            // BOTTOM puts the last line just above y and stacks the earlier ones upward; TOP
            // starts the first line just below y. Both use GameConfig.fontHeight as the spacing.
            int ly = anchor == Graphics.BOTTOM ? y - 1 - (lines.length - 1 - i) * GameConfig.fontHeight
                    : y + 1 + i * GameConfig.fontHeight;
            UiDraw.drawOutlinedText(g, lines[i], x, ly, Graphics.LEFT | anchor, 0x5000, 0xFCFF4D);
        }
    }
}
