package com.obvilio.ui;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.obvilio.engine.AnimationSprite;
import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.SpriteSheet;
import com.obvilio.sprite.MainCanvas;
import com.obvilio.sprite.Stage;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static utility class for text rendering, background drawing, and the dialogue
 * panel shown at the bottom of the 176x208 screen.
 *
 * <p>Uses the Nokia {@link DirectGraphics} API for filling the background.</p>
 */
public final class MessagePanel
{
    /** Random number generator instance. */
    private static Random random = new Random();

    /** Text of the current message. */
    public static String messageText = "";

    /** Speaker name shown in the dialogue panel. */
    public static String nameText;

    /** Animation entry drawn in the dialogue panel. */
    public static int messageBoxId = 0;

    /** Animation id drawn in the dialogue panel. */
    public static int messageBoxEffectId = 25;

    /** Position in the message where the next page starts. */
    private static int textWrapPos;

    /** Returns a random positive integer in [0, bound). */
    public static int randomPositive( int bound )
    { int r = random.nextInt(); if (r < 0) r = -r; return r % bound; }

    /** Returns a random integer mod bound (may be negative). */
    public static int randomRemainder( int bound )
    { return random.nextInt() % bound; }

    /**
     * Holds the current two-line page, set by drawTextPage and drawn by drawDialog.
     */
    private static TextBlock textRenderer = new TextBlock();

    /** Draws '\r\n'-separated text, skipping the first lines. Returns true if the text ended. */
    public static boolean drawWrappedText( Graphics g, String text,
            int skipLines, int maxLines, int x, int y, int lineHeight, int color )
    {
        int start = 0;
        int end = 0;
        do
        {
            end = text.indexOf( '\r', start );
            if ( -- skipLines < 0 )
            {
                -- maxLines;
                if (end == -1)
                    g.drawString( text.substring(start), x, y, 20 );
                else
                    g.drawString( text.substring(start, end), x, y, 20 );
                y += lineHeight;
            }
            // Steps past "\r\n", which is two characters.
            start = end + 2;
        }
        while ( end >= 0 && maxLines > 0 );
        return end < 0;
    }

    /** Draws a number digit by digit leftwards from rightX and returns the final x. */
    public static int drawNumber( Graphics g, SpriteSheet digitImg,
            int rightX, int y, int number, boolean highlight, boolean fixedWidth )
    {
        int digit = 0;
        int len = 0;
        int value = number;
        // Negative numbers are drawn as 0.
        if (value < 0) value = 0;
        if ( fixedWidth )
        {
            int tmp = value;
            for ( int i = 0; i < 5; ++ i )
            {
                tmp /= 10;
                if (tmp == 0) { len = i; break; }
            }
        }
        for ( int i = 0; i < 5; ++ i )
        {
            digit = value % 10;
            value /= 10;
            // Each digit moves left by the frame width minus 1, so neighbouring digits overlap by
            // one pixel.
            rightX -= digitImg.getFrameWidth( 8 ) - 1;
            if ( fixedWidth )
                digitImg.draw( g, rightX + (digitImg.getFrameWidth(8) - 1) * (len + 1), y, 8 + digit );
            else
                digitImg.draw( g, rightX, y, 8 + digit );
            // Zero still draws one digit. At most 5 digits are drawn, so larger numbers lose their
            // high digits.
            if (value == 0) break;
        }
        return rightX;
    }

    /** Sets a clip region and fills it with the given colour. */
    public static void fillRect( Graphics g, int x, int y, int w, int h, int color )
    {
        g.setClip(x, y, w, h);
        g.setColor( color );
        g.fillRect(x, y, w, h);
    }

    /** Draws the left and right soft-key labels at the bottom of the screen. */
    public static void drawFooterLabels( Graphics g, int x, int y, int w, int h,
            String left, String right )
    {
        if (left != null)
            g.drawString( left, 8, 196, 36);
        if (right != null)
            g.drawString( right, 168, 196, 40 );
    }

    /** Ten screen rows of ARGB pixels. */
    private static int[] pixelBuf = new int[ 1760 ];
    static
    {
        // Fills the buffer before the first fillBackground; 0xCC alpha makes the colour partly
        // see-through.
        fillPixelBuffer(0xCC332222);
        AnimationSprite.load( 25, 1 );
    }

    static private void fillPixelBuffer( int color )
    {
        for ( int i = 0; i < 1760; ++ i )
            pixelBuf[i] = color;
    }

    /** Fills the canvas with the given colour using DirectGraphics pixel blitting. */
    public static void fillBackground( Graphics g, int x, int y, int w, int h, int color )
    {
        fillPixelBuffer( color );
        g.setClip(0, 0, 176, 208);
        int blockH = 10;
        DirectGraphics dg = DirectUtils.getDirectGraphics( g );
        // Draws in strips of 10 rows, since the buffer holds only 176 x 10 pixels.
        for ( int bk = 0; bk < 208; bk += blockH )
        {
            // Trims the last strip; 208 is not a multiple of 10, so the final strip is 8 rows.
            if ( bk + blockH > 208 )
                blockH = 208 - bk;
            // Format 8888 is ARGB, so the alpha byte of the colour takes effect.
            dg.drawPixels( pixelBuf, true, 0, 176,
                    0, bk, 176, blockH, 0, 8888 );
        }
    }

    /** Draws text with a 1-pixel outline in the shadow colour. */
    public static void drawOutlinedText( Graphics g, String text,
            int x, int y, int anchor, int shadowColor, int textColor )
    {
        g.setColor( shadowColor );
        g.drawString( text, x, y - 1, anchor );
        g.drawString( text, x - 1, y - 1, anchor );
        g.drawString( text, x - 1, y, anchor );
        g.drawString( text, x - 1, y + 1, anchor );
        g.drawString( text, x, y + 1, anchor );
        g.drawString( text, x + 1, y + 1, anchor );
        g.drawString( text, x + 1, y, anchor );
        g.drawString( text, x + 1, y - 1, anchor );
        g.setColor( textColor );
        g.drawString( text, x, y, anchor );
    }

    /** Draws the soft-key icons; -1 hides a key. */
    public static void drawSoftKeys( Graphics g, int softKey0, int softKey1, boolean isShowing )
    {
        if ( softKey0 != -1 )
            Stage.images[0].draw( g, 11, 177, softKey0 );
        if ( softKey1 != -1 )
            Stage.images[0].draw( g, 165 - Stage.images[0].getFrameWidth( softKey1 ), 177, softKey1 );
    }

    /** Draws the dialogue box with its animation, speaker name, and text. */
    public static void drawDialog( Graphics g )
    {
        AnimationSprite image = AnimationSprite.getCached( messageBoxEffectId );
        // The frame follows the global frame counter, which keeps the box animating.
        image.drawFrame( g, 5, 163, messageBoxId, MainCanvas.frameCounter % image.getFrameEntryCount(messageBoxId), 0 );

        image = AnimationSprite.getCached( 16 );
        image.drawFrame( g, 5, 163, 9, 0, 0 );

        // short names are centred, longer ones are left-aligned at x = 0
        int nameX = 20;
        int nameAnchor;
        // Names shorter than 3 characters are centred on x = 20 (anchor 17 is HCENTER|TOP). Longer
        // names start at x = 0 (anchor 20 is LEFT|TOP).
        if ( nameText.length() < 3 )
        {
            nameAnchor = 17;
        }
        else
        {
            nameAnchor = 20;
            nameX = 0;
        }
        drawOutlinedText(g, nameText, nameX, 187, nameAnchor, 0, 0xF2990D);

        TextBlock tb = textRenderer;
        int y = 16;
        String text = tb.text;
        int textColor = 0xC7C7C7;
        int shadowColor = 0;
        Graphics gfx = g;
        TextBlock textLines = tb;

        gfx.setColor(textColor);
        int delY = GameCanvas.fontHeight;
        for (int i = 0; i < textLines.lines.length; i++)
        {
            gfx.drawString(textLines.lines[i], textLines.originX,  textLines.originY + 1 + delY * i, 20);
        }
        
    }

    /** Lays out the next two lines of the message text. Returns true if more remains. */
    public static boolean drawTextPage( Graphics g, int index )
    {
        String[] lines= new String[2];
        int pos = 0;
        for ( int i = 0; i < 2; ++ i )
            lines[i] = "";
        for ( int i = 0; i < 2; ++ i )
        {
            int k = textWrapPos;
            // The line grows one character at a time until it is wider than 116 px. Then the next
            // page starts at k, the character that overflowed.
            for ( ;  k <= messageText.length(); ++ k )
            {
                lines[i] = messageText.substring(textWrapPos, k);
                pos      = k;
                // The overflowing character stays in lines[i], so a drawn line can be one
                // character over the width limit.
                if ( g.getFont().stringWidth( lines[i] ) > 116 )
                {
                    textWrapPos = k;
                    break;
                }
            }
            // Stops early once the message is used up, leaving the second line empty.
            if ( pos == messageText.length() ) break;
        }
        String str = "";
        for ( int i = 0; i < 2; ++ i )
            str = str + lines[i];
        // Compares by reference. It works only because concatenating two "" literals may give back
        // the same interned object, so it is not a reliable empty check.
        if ( str == "" )
            return false;
        textRenderer.layout( g, str, lines, 48, 156, 116 );
        if (pos == messageText.length())
        {
            int lineH = g.getFont().getHeight();
            return false;
        }
        return true;
    }

    /** Resets the text wrap position for a new message. */
    public static void resetWrap()
    {
        textWrapPos = 0;
    }

    /** Maps a speaker name (Chinese) to the animation id for the message box. */
    public static int getCategoryId( String category )
    {
        // Names not listed here fall back to animation 25.
        if (category.compareTo("阿尔塞斯") == 0)
            return 25;
        if (category.compareTo("巫妖") == 0)
            return 26;
        if (category.compareTo("兽人") == 0)
            return 27;
        if (category.compareTo("灵魂") == 0)
            return 28;
        if (category.compareTo("步兵") == 0)
            return 29;
        if (category.compareTo("巫师") == 0)
            return 30;
        if (category.compareTo("吉安娜") == 0)
            return 31;
        if (category.compareTo("先知") == 0)
            return 46;
        if (category.compareTo("操作说明") == 0)
            return 28;
        else
            return 25;
    }

    /** Tiles the image across the screen width from startY down over endY + 1 rows. */
    public static void tileImage( Graphics g, Image image, int startX, int startY, int endX, int endY )
    {
        g.setClip(0, startY, 177, endY + 1);
        int x = 0;
        int y = startY;
        int imgW = image.getWidth();
        int imgH = image.getHeight();

        do
        {
            g.drawImage(image, x, y, 20);
            if ( (x += imgW) > 176 )
            {
                x = 0;
                // Stops once a row would start below startY + endY. Rows are 177 pixels wide, to
                // match the clip.
                if ( (y += imgH) > endY + startY )
                {
                    g.setClip(0, 0, 176, 208);
                    return;
                }
            }
        }
        while ( true );
    }

    /** Private constructor to prevent instantiation. */
    private MessagePanel() { }

}
