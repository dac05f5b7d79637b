package com.obvilio.scene;

import javax.microedition.lcdui.Graphics;

/**
 * A thing in a room. Position is the top-left corner in fixed point, 1024 units per pixel; size
 * is in pixels. Bit 28 of flags marks an actor that has left the room (taken or killed).
 */
public class Actor
{
    public static final int REMOVED = 0x10000000;
    public int type;
    public int id;
    public int state;
    public int flags;
    public int x;
    public int y;
    int width = 16;
    int height = 16;
    /**
     * Door target room, item id.
     */
    int param;

    Actor(int type, int id, int x, int y)
    {
        this.type = type;
        this.id = id;
        this.x = x;
        this.y = y;
    }

    /**
     * Camera X (fixed point) that centres this actor on a screen viewWidth wide.
     */
    public int getViewX(int viewWidth)
    {
        // width << 9 is half the width in fixed point. viewWidth is in fixed point too: x 10 px,
        // width 16, view 240 px gives 18 - 120 = -102 px.
        return x + (width << 9) - (viewWidth >> 1);
    }

    /**
     * Camera Y (fixed point) that centres this actor in the play area below the 33-row top band.
     */
    public int getViewY(int viewHeight)
    {
        // viewHeight is in fixed point; the 33-pixel band is taken off before halving.
        return y + (height << 9) - ((viewHeight - (33 << 10)) >> 1);
    }

    /**
     * Forgets any movement the keys started; only the player takes input.
     */
    public void resetInput()
    {
    }

    final boolean touches(Actor other)
    {
        // Compared in whole pixels; boxes that only share an edge do not touch.
        return (x >> 10) < (other.x >> 10) + other.width && (other.x >> 10) < (x >> 10) + width
                && (y >> 10) < (other.y >> 10) + other.height && (other.y >> 10) < (y >> 10) + height;
    }

    void paint(Graphics g, int screenX, int screenY)
    {
        switch (type)
        {
        case 22:
            g.setColor(0x8B5A2B);
            break;
        case 24:
            g.setColor(0xC02020);
            break;
        case 33:
            g.setColor(0x20A0E0);
            break;
        case 44:
            g.setColor(0xE0E040);
            break;
        case 58:
            g.setColor(0x808080);
            break;
        // Any type without its own case, such as 60, is drawn white.
        default:
            g.setColor(0xFFFFFF);
            break;
        }
        g.fillRect(screenX, screenY, width, height);
    }
}
