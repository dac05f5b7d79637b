/*
 * Provides static drawing helpers for a 240 by 320 screen: outlined text, menus, title and dialog
 * bars, pulsing corner marks, digit strings from a NumberFont, and full-screen fills through
 * DirectGraphics. Dialog text is paged: resetCursor, then each drawTextLines call lays the next
 * page of currentText into the shared textPanel from textCursor. drawDialog paints that panel
 * under a bar at textTop. frame drives the corner animation and selectedOption the highlighted
 * menu item; callers set both.
 */
package com.obvilio.ui;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.obvilio.engine.GameConfig;
import com.obvilio.engine.NumberFont;
import com.obvilio.item.FontSet;
import com.obvilio.item.IconSet;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class UiDraw {

    public static Random random = new Random();
    public static TextPanel textPanel = new TextPanel();
    public static int frame;
    /**
     * Scratch ARGB pixels for drawPixels; 1760 covers seven 240-pixel rows per band.
     */
    private static int[] pixelBuffer = new int[1760];
    public static int selectedOption;
    private static int textTop;
    public static String currentText;
    public static String title;
    public static int pageIndex;
    private static int textCursor;

    private UiDraw() {
    }

    /**
     * Folds the draw to non-negative before taking it modulo max.
     */
    public static int randomInt(int max) {
        int j = random.nextInt();
        if (j < 0) {
            j = -j;
        }
        j %= max;
        return j;
    }

    /**
     * Keeps the draw's sign, so results run from -(max - 1) to max - 1.
     */
    public static int randomRemainder(int max) {
        return random.nextInt() % max;
    }

    /**
     * Skips skipLines lines, then draws up to maxLines at lineHeight steps with top-left anchor
     * 20. Returns true once the last line is reached and false when maxLines runs out with text
     * left. Example: A, B, C with skip 1 and max 1 draws B and returns false.
     */
    public static boolean drawWrappedText(Graphics g, String s, int skipLines, int maxLines, int x, int y, int lineHeight, int lett) {
        int x1 = 0;
        int posN;
        // lines are separated by "\r\n"
        do {
            posN = s.indexOf('\r', x1);
            if (--skipLines < 0) {
                maxLines--;
                if (posN == -1) {
                    drawOutlinedText(g, s.substring(x1), x, y, 20, 0x5000, 0xFCFF4D);
                } else {
                    drawOutlinedText(g, s.substring(x1, posN), x, y, 20, 0x5000, 0xFCFF4D);
                }
                y += lineHeight;
            }
            x1 = posN + 2;
        } while (posN >= 0 && maxLines > 0);

        if (posN < 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws val right to left, so digitsWidth is the right edge, with one pixel between digits,
     * and returns the left edge reached. Negatives show 0, and only the lowest five digits appear,
     * so 123456 shows 23456. Digit d is frame d + 7 of the font.
     */
    public static int drawNumber(Graphics g, NumberFont nf, int digitsWidth, int y, int val, boolean isOverflown) {
        int x = 0;
        int d = 0;
        if (val < 0) {
            val = 0;
        }
        for (d = 0; d < 5;) {
            int dig = (int) val % 10;
            val /= 10;
            digitsWidth -= (nf.getFrameWidth(dig + 7)) + 1;
            nf.drawFrame(g, digitsWidth, y, dig + 7);
            d++;
            if (val == 0) {
                break;
            }
        }
        return digitsWidth;
    }

    public static void fillRect(Graphics g, int x, int y, int width, int height, int colour) {
        g.setClip(x, y, width, height);
        g.setColor(colour);
        g.fillRect(x, y, width, height);
    }

    /**
     * Alternates on frame parity between one pixel outside and one pixel inside the box, giving a
     * two-step pulse. Each corner gets two lines cornerSize long.
     */
    public static void drawCorners(Graphics g, int x, int y, int width, int height, int colour, int cornerSize) {
        if (frame % 2 == 0) {
            y--;
            width += 2;
            x--;
            height += 2;
        } else {
            width -= 2;
            x++;
            height -= 2;
            y++;
        }
        g.setColor(colour);
        g.drawLine(x, y, x + cornerSize, y);
        g.drawLine(x, y, x, y + cornerSize);
        g.drawLine(x + width - cornerSize, y, x + width, y);
        g.drawLine(x + width, y, x + width, y + cornerSize);
        g.drawLine(x, y + height, x + cornerSize, y + height);
        g.drawLine(x, y + height, x, y + height - cornerSize);
        g.drawLine(x + width, y + height, x + width - cornerSize, y + height);
        g.drawLine(x + width, y + height, x + width, y + height - cornerSize);
    }

    public static void drawTitleBar(Graphics g, int y, int height, String title, int colour, int titleColour, int extra) {
        if (textPanel.text != title) {
            textPanel.layout(g, title, g.getFont().charWidth('\u6c49') + 0, y + 3, 240 - (g.getFont().charWidth('\u6c49') << 1));
        }
        g.setColor(colour);
        g.fillRect(0, y, 240, 3 + textPanel.height);
        g.setColor(titleColour);
        g.drawLine(0, y, 240, y);
        g.drawLine(0, y + 3 + textPanel.height, 240, y + 3 + textPanel.height);
        textPanel.paint(g, title, true, 16);
    }

    public static void fillBuffer(int fillColour) {
        for (int i = 0; i < 1760; i++) {
            pixelBuffer[i] = fillColour;
        }

    }

    /**
     * Fills the whole 240 by 320 screen from pixelBuffer in 7-row bands; the last band is cut to
     * 320 - 315 = 5 rows.
     */
    public static void fillBackground(Graphics g, int x, int y, int width, int height, int fillColour) {
        for (int i = 0; i < 1760; i++) {
            pixelBuffer[i] = fillColour;
        }
        g.setClip(0, 0, 240, 320);
        int h = 7;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        for (int j = 0; j < 320; j += h) {
            if (j + h > 320) {
                h = 320 - j;
            }
            dg.drawPixels(pixelBuffer, true, 0, 240, 0, j, 240, h, 0, 8888);
        }
    }

    /**
     * Draws at the fixed point (207, 17) in bands of as many full rows as pixelBuffer holds; width
     * 40 gives 44 rows per band.
     */
    public static void drawBufferArea(Graphics g, int x, int y, int width, int height) {
        g.setClip(207, 17, width, height);
        int h = pixelBuffer.length / width;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        for (int j = 17; j < height + 17; j += h) {
            if (j + h > height + 17) {
                h = height + 17 - j;
            }
            dg.drawPixels(pixelBuffer, true, 0, width, 207, j, width, h, 0, 8888);
        }
    }

    /**
     * The bar is anchored at the bottom edge, y 320. Item i is centred at 240 / (count + 1) * (i +
     * 1) with bottom-centre anchor 33, so three items sit at 60, 120 and 180. Only the item at
     * selectedOption gets outlined text.
     */
    public static void drawMenu(Graphics g, int menuItemColour, String menuTitle, TextPanel menuTitleTextPanel, String menuItems[], boolean isMainPage) {
        int menuHeight = 320;
        int menuItemHeight = (g.getFont().getHeight() * 3) / 2 + 1;
        drawHeaderBar(g, menuHeight, menuItemHeight + menuTitleTextPanel.height, 32, 1114129, 7592486);
        g.setColor(menuItemColour);
        if (isMainPage) {
            // Here text is compared with equals, so the title is laid out again only when its
            // content changes.
            if (!menuTitleTextPanel.text.equals(menuTitle)) {
                menuTitleTextPanel.layout(g, menuTitle, 5, menuHeight - (GameConfig.fontHeight * 3) / 2 - 1, 235);
            }
            menuTitleTextPanel.paint(g, menuTitle, true, 32);
        }
        int menuItemY = menuHeight - 5;
        for (int i = 0; i < menuItems.length; i++) {
            if (i == selectedOption) {
                drawOutlinedText(g, menuItems[i], (240 / (menuItems.length + 1)) * (i + 1), menuItemY, 33, 20480, 16580429);
            } else {
                g.setColor(2456613);
                g.drawString(menuItems[i], (240 / (menuItems.length + 1)) * (i + 1), menuItemY, 33);
            }
        }

    }

    /**
     * Anchor 32, the bottom anchor, makes y the bar's lower edge; any other value makes it the
     * top.
     */
    private static void drawHeaderBar(Graphics g, int y, int height, int anchor, int fillColour, int lineColour) {
        if (anchor == 32) {
            y -= height;
        }
        g.setColor(fillColour);
        g.fillRect(0, y, 240, height);
        g.setColor(lineColour);
        g.drawLine(0, y, 240, y);
        g.drawLine(0, y + height - 2, 240, y + height - 2);
    }

    /**
     * Draws the text at all eight one-pixel offsets in the outline colour, then once on top in the
     * fill colour, giving a one-pixel border.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int outlineColour, int fillColour) {
        g.setColor(outlineColour);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.setColor(fillColour);
        g.drawString(text, x, y, anchor);
    }

    /**
     * A value of -1 leaves that side empty. The right label is right-aligned so it ends at x 229.
     */
    public static void drawSoftKeys(Graphics g, int leftLabel, int rightLabel) {
        if (leftLabel != -1) {
            FontSet.fonts[1].drawFrame(g, 11, 300, leftLabel);
        }
        if (rightLabel != -1) {
            FontSet.fonts[1].drawFrame(g, 229 - FontSet.fonts[1].getFrameWidth(rightLabel), 300, rightLabel);
        }
    }

    /**
     * The box starts 5 pixels above textTop and is 10 pixels taller than the panel laid out by
     * drawTextLines, whose text it paints.
     */
    public static void drawDialog(Graphics g, String title, int iconIndex) {
        int y = textTop - 5;
        int height = 10 + textPanel.height;
        drawHeaderBar(g, y, height, 16, 4352, 36864);
        g.setColor(16748124);
        FontSet.drawString(g, 38, y + 2, title, 36);
        IconSet.drawIcon(iconIndex, 11, y + 3, g);
        g.setColor(14721631);
        textPanel.paint(g, textPanel.text, false, 16);
    }

    /**
     * Fills up to n lines from currentText, starting at textCursor, and hands them to textPanel.
     * Each line grows one character at a time until it is wider than 240 minus three character
     * widths or the text ends. Returns true when text remains for another call and false on the
     * last page.
     */
    public static boolean drawTextLines(Graphics g, int n) {
        String lines[] = new String[n];
        int lastEndOfLine = 0;
        for (int j = 0; j < n; j++) {
            lines[j] = "";
        }

        int width = 240 - g.getFont().charWidth('\u6c49') * 3;
        for (int l1 = 0; l1 < n; l1++) {
            for (int k1 = textCursor; k1 <= currentText.length(); k1++) {
                lines[l1] = currentText.substring(textCursor, k1);
                lastEndOfLine = k1;
                if (g.getFont().stringWidth(lines[l1]) > width) {
                    textCursor = k1;
                    break;
                }
            }

            if (lastEndOfLine == currentText.length()) {
                break;
            }
        }

        String s1 = "";
        for (int i2 = 0; i2 < n; i2++) {
            s1 += lines[i2];
        }

        if (s1 == "") {
            return false;
        }
        textPanel.setLines(g, s1, lines, g.getFont().charWidth('\u6c49'), textTop, 240 - g.getFont().charWidth('\u6c49') * 3);
        // On the last page the panel height is set to n full lines, so the dialog keeps its size
        // however few lines are left.
        if (lastEndOfLine == currentText.length()) {
            textPanel.height = (g.getFont().getHeight() + 1) * n;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Call this before paging a new currentText from its start.
     */
    public static void resetCursor() {
        textCursor = 0;
    }

    static {
        // textTop 160 places dialogs from screen y 155.
        fillBuffer(0xCC332222);
        textTop = 160;
        currentText = "";
    }
}
