package com.obvilio.util;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.SpriteSheet;
import com.obvilio.game.GameScreen;
import com.obvilio.game.Scene;

/**
 * The UI helpers the screens and the scene share: outlined text, soft-key labels, fills, the
 * translucent fill and the ARGB gauge buffer, the tip bar, the choice dialog, the paged dialogue
 * text and the speaker box.
 */
public final class Ui {

    /**
     * drawCursor pulses on this value's parity.
     */
    public static int tick;
    /**
     * The highlighted option of drawDialog, shared by every dialog. A new dialog starts on
     * whatever the last one left unless it is reset.
     */
    public static int choice;
    /**
     * Shared and reseedable; the tests seed it to fix the shop's random stock.
     */
    public static Random random = new Random();
    /** The dialogue text, its speaker and the speaker's portrait. */
    public static String prompt = "";
    public static String hintTitle;
    public static int hintBody;
    public static DialogCursor tipBox = new DialogCursor();
    /**
     * A 240x10 strip: fillAlpha stamps it 32 times down the screen, and drawGauge reads it as rows
     * w wide.
     */
    private static final int[] pixels = new int[240 * 10];
    private static int wrapPos;
    private static final int TEXT_TOP = 160;

    static {
        setSeed(0xCC332222);
    }

    private Ui() {
    }

    /** Fills the ARGB buffer behind the gauge and the translucent fills with one colour. */
    public static void setSeed(int argb) {
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
    }

    public static void fill(Graphics g, int x, int y, int w, int h, int rgb) {
        g.setClip(x, y, w, h);
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    /** A fill that leaves the clip on the whole screen. */
    public static void fillPanel(Graphics g, int x, int y, int w, int h, int rgb) {
        g.setClip(0, 0, 240, 320);
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    /** Covers the whole screen with a translucent ARGB colour. */
    public static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
        // Replaces the buffer's colour, so a later drawGauge draws in this argb. The whole screen
        // is covered whatever the box given.
        setSeed(argb);
        g.setClip(0, 0, 240, 320);
        for (int row = 0; row < 320; row += 10) {
            g.drawRGB(pixels, 0, 240, 0, row, 240, 10, true);
        }
    }

    /** Draws w x h of the ARGB buffer at x, y. */
    public static void drawGauge(Graphics g, int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            g.setClip(x, y, w, h);
            // Rows are capped at what the buffer holds at width w: w 100 allows 24 rows.
            g.drawRGB(pixels, 0, w, x, y, w, Math.min(h, pixels.length / w), true);
            g.setClip(0, 0, 240, 320);
        }
    }

    public static void drawOutlined(Graphics g, String s, int x, int y, int anchor, int outline, int fill) {
        g.setColor(outline);
        // Draws the text 8 times offset by one pixel, then once in the fill colour, giving a 1 px
        // outline.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx != 0 || dy != 0) {
                    g.drawString(s, x + dx, y + dy, anchor);
                }
            }
        }
        g.setColor(fill);
        g.drawString(s, x, y, anchor);
    }

    /** Draws right to left ending at x, at most five digits (frames 7-16); returns the left edge. */
    public static int drawNumber(Graphics g, SpriteSheet digits, int x, int y, int n, boolean unused) {
        // Negatives draw as 0, and 0 still draws one digit. Only the low five digits of larger
        // numbers show: 1234 draws 4, 3, 2, 1 leftwards.
        n = Math.max(n, 0);
        for (int d = 0; d < 5; d++) {
            x -= digits.frameWidth(n % 10 + 7) + 1;
            digits.draw(g, x, y, n % 10 + 7);
            n /= 10;
            if (n == 0) {
                break;
            }
        }
        return x;
    }

    public static void drawSoftkeys(Graphics g, int left, int right) {
        g.setClip(0, 0, 240, 320);
        if (left != -1) {
            Scene.sprites[1].draw(g, 11, 300, left);
        }
        if (right != -1) {
            // The right label's right edge sits at x 229.
            Scene.sprites[1].draw(g, 229 - Scene.sprites[1].frameWidth(right), 300, right);
        }
    }

    /** Pulsing corners around a box. */
    public static void drawCursor(Graphics g, int x, int y, int w, int h, int rgb, int d) {
        // Each tick the corners move out or in by one pixel, so the box swings by 2 px.
        int grow = tick % 2 == 0 ? 1 : -1;
        x -= grow;
        y -= grow;
        w += 2 * grow;
        h += 2 * grow;
        g.setColor(rgb);
        g.drawLine(x, y, x + d, y);
        g.drawLine(x, y, x, y + d);
        g.drawLine(x + w - d, y, x + w, y);
        g.drawLine(x + w, y, x + w, y + d);
        g.drawLine(x, y + h, x + d, y + h);
        g.drawLine(x, y + h, x, y + h - d);
        g.drawLine(x + w, y + h, x + w - d, y + h);
        g.drawLine(x + w, y + h, x + w, y + h - d);
    }

    /**
     * Draws the "\r\n" separated lines of s after skipping skip of them, at most lines of them;
     * true when the last line was drawn.
     */
    public static boolean drawScrollText(Graphics g, String s, int skip, int lines, int x, int y, int lineH, int w) {
        int start = 0;
        int end;
        do {
            end = s.indexOf('\r', start);
            // skip is decremented before the test, so skip 0 draws from the first line.
            if (--skip < 0) {
                lines--;
                drawOutlined(g, end < 0 ? s.substring(start) : s.substring(start, end), x, y,
                        Graphics.LEFT | Graphics.TOP, 0x5000, 0xFCFF4D);
                y += lineH;
            }
            // Steps over "\r\n". A line ended by a lone '\r' would lose its next line's first
            // character.
            start = end + 2;
        } while (end >= 0 && lines > 0);
        // True when the line just passed had no '\r' after it, even if every line was skipped and
        // none drawn.
        return end < 0;
    }

    /** A bar of the given colours with the tip text laid out in the shared box. */
    public static void drawTip(Graphics g, int y, int h, String text, int fill, int line, int unused) {
        // Reference comparison: only the same String object skips the rewrap; an equal new string
        // is wrapped again.
        if (tipBox.text != text) {
            int glyph = g.getFont().charWidth('汉');
            // Leaves one wide glyph of margin on each side.
            tipBox.wrap(g, text, glyph, y + 3, 240 - 2 * glyph);
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(fill);
        // The bar is 3 px above the wrapped text's height, whatever h is.
        g.fillRect(0, y, 240, 3 + tipBox.height);
        g.setColor(line);
        g.drawLine(0, y, 240, y);
        g.drawLine(0, y + 3 + tipBox.height, 240, y + 3 + tipBox.height);
        tipBox.draw(g, text, true, Graphics.TOP);
    }

    private static void drawBar(Graphics g, int y, int h, int fill, int line) {
        g.setColor(fill);
        g.fillRect(0, y, 240, h);
        g.setColor(line);
        g.drawLine(0, y, 240, y);
        g.drawLine(0, y + h - 2, 240, y + h - 2);
    }

    /** A choice bar at the bottom: an optional title, then the options, the chosen one outlined. */
    public static void drawDialog(Graphics g, int color, String title, DialogCursor box, String[] options, boolean withTitle) {
        // One option row is 1.5 font heights plus 1: 25 px for a 16 px font.
        int row = g.getFont().getHeight() * 3 / 2 + 1;
        int h = row + (withTitle ? Math.max(box.height, 0) : 0);
        g.setClip(0, 0, 240, 320);
        drawBar(g, 320 - h, h, 0x110011, 0x73DA26);
        g.setColor(color);
        if (withTitle) {
            // Compared by equals, unlike drawTip, so an equal title is not re-wrapped.
            if (!box.text.equals(title)) {
                box.wrap(g, title, 5, 320 - GameCanvas.fontHeight * 3 / 2 - 1, 235);
            }
            box.draw(g, title, true, Graphics.BOTTOM);
        }
        for (int i = 0; i < options.length; i++) {
            // Options sit evenly across the screen: two options at 80 and 160, three at 60, 120
            // and 180 (integer division).
            int ox = 240 / (options.length + 1) * (i + 1);
            if (i == choice) {
                drawOutlined(g, options[i], ox, 315, Graphics.BOTTOM | Graphics.HCENTER, 0x5000, 0xFCFF4D);
            } else {
                g.setColor(0x257C25);
                g.drawString(options[i], ox, 315, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /** Starts the dialogue text from its beginning. */
    public static void openPrompt() {
        wrapPos = 0;
    }

    /**
     * Lays the next page of at most n lines of the dialogue text into the tip box; true when
     * text remains after it.
     */
    public static boolean advanceHint(Graphics g, int n) {
        String[] lines = new String[n];
        int width = 240 - g.getFont().charWidth('汉') * 3;
        int end = wrapPos;
        int used = 0;
        while (used < n && end < prompt.length()) {
            int k = end;
            // Grows the line one character at a time while it still fits the width.
            while (k < prompt.length() && g.getFont().stringWidth(prompt.substring(end, k + 1)) <= width) {
                k++;
            }
            // Takes at least one character, so a glyph wider than the line still advances and the
            // loop ends.
            k = Math.max(k, end + 1);
            lines[used++] = prompt.substring(end, k);
            end = k;
        }
        // An exhausted prompt leaves the tip box as it was.
        if (used == 0) {
            return false;
        }
        String[] page = new String[used];
        System.arraycopy(lines, 0, page, 0, used);
        tipBox.setLines(g, prompt.substring(wrapPos, end), page, g.getFont().charWidth('汉'), TEXT_TOP, width);
        wrapPos = end;
        return end < prompt.length();
    }

    /** The dialogue box: the speaker's label and portrait over the current page. */
    public static void drawSpeaker(Graphics g, String name, int portrait) {
        int y = TEXT_TOP - 5;
        g.setClip(0, 0, 240, 320);
        // The bar is 10 px taller than the page's text.
        drawBar(g, y, tipBox.height + 10, 0x1100, 0x9000);
        g.setColor(0xFF8E5C);
        Scene.drawLabel(g, 38, y + 2, name, 36);
        GameScreen.drawActor(portrait, 11, y + 3, g);
        // Restores the full-screen clip before the page text.
        g.setClip(0, 0, 240, 320);
        g.setColor(0xE0A25F);
        tipBox.draw(g, tipBox.text, false, Graphics.TOP);
    }
}
