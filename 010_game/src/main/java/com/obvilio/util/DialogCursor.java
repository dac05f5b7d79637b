package com.obvilio.util;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.GameCanvas;

/**
 * A block of wrapped text with its place and size: the title of a choice dialog, and the shared
 * tip and dialogue box.
 */
public final class DialogCursor {

    /**
     * Ui.drawTip compares this by reference and Ui.drawDialog by equals; the initial " " makes the
     * first call of either wrap.
     */
    public String text = " ";
    public String[] content = new String[0];
    public int x, y;
    /**
     * Stays -1 until the first layout. drawDialog clamps it to 0.
     */
    public int width = -1;
    public int height = -1;

    /** Wraps str into lines no wider than w less one wide glyph. */
    public void wrap(Graphics g, String str, int nx, int ny, int w) {
        Vector lines = new Vector();
        String line = "";
        for (int k = 0; k < str.length(); k++) {
            line += str.charAt(k);
            // A line is closed once it is wider than w minus one wide glyph, keeping the character
            // that crossed. With w 200 and a 12 px glyph, a line closes on passing 188 px. The
            // last character always closes a line, so an empty str gives no lines and height 0.
            if (g.getFont().stringWidth(line) > w - g.getFont().charWidth('汉') || k == str.length() - 1) {
                lines.addElement(line);
                line = "";
            }
        }
        String[] sa = new String[lines.size()];
        lines.copyInto(sa);
        setLines(g, str, sa, nx, ny, w);
    }

    public void setLines(Graphics g, String str, String[] sa, int nx, int ny, int w) {
        content = sa;
        text = str;
        x = nx;
        y = ny;
        width = w;
        // Height counts the font height plus 1 per line, while draw steps lines by
        // GameCanvas.fontHeight.
        height = sa.length * (g.getFont().getHeight() + 1);
    }

    /** TOP draws down from y, BOTTOM up to y; a single line may be centred. */
    public void draw(Graphics g, String str, boolean centre, int anchor) {
        if (centre && content.length == 1) {
            Ui.drawOutlined(g, str, x + width / 2, y, anchor | Graphics.HCENTER, 0x5000, 0xFCFF4D);
            return;
        }
        for (int i = 0; i < content.length; i++) {
            // With BOTTOM the last line sits at y - 1 and each earlier one is a font height
            // higher. For three lines, fontHeight 16 and y 300, the lines are at 267, 283 and 299.
            int ly = anchor == Graphics.BOTTOM ? y - 1 - (content.length - 1 - i) * GameCanvas.fontHeight
                    : y + 1 + i * GameCanvas.fontHeight;
            Ui.drawOutlined(g, content[i], x, ly, Graphics.LEFT | anchor, 0x5000, 0xFCFF4D);
        }
    }
}
