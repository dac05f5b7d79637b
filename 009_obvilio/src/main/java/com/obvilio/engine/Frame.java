/*
 * Turns key codes into single bits and queues them for GameScreen. It also keeps the bit of the
 * key now down and forwards soft keys to GameScreen as they are pressed. paint stores the font
 * height and Graphics in statics and hands the rest to GameScreen.paint, while hideNotify opens
 * the pause menu. The camera lives in 10-bit fixed point: follow eases it toward a set target or a
 * sprite-derived point, snapTo jumps there, and both clamp it. drawSplash loads resources on its
 * first call and starts the intro on each later call.
 */
package com.obvilio.engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.actor.GameScreen;
import com.obvilio.actor.Sprite;

/**
 * The canvas: queues key bits for GameScreen, hands the soft keys to it, keeps the camera and
 * runs the splash. All game logic runs inside paint.
 */
public final class Frame extends Canvas {
    public static Image[] images = new Image[1];
    /**
     * Refreshed on every paint, so code that draws without a Graphics argument uses the current
     * one.
     */
    public static int fontHeight;
    public static Graphics graphics;
    /**
     * Camera position in 10-bit fixed point.
     */
    public int x;
    public int y;
    public GameMIDlet midlet;
    /**
     * A three-slot ring of key bits; when it fills, the oldest key is dropped.
     */
    private static int[] keyQueue = new int[3];
    /**
     * queueHead is the next slot to write and queueTail the next to read. Equal means empty, so
     * the three slots hold at most two unread keys.
     */
    private static int queueHead;
    private static int queueTail;
    /**
     * Holds the bit of the last key pressed. Any release clears it, even the release of a
     * different key.
     */
    private int keyState;
    private boolean splashDone;
    /**
     * While set, follow heads for targetX and targetY instead of the sprite.
     */
    private boolean hasTarget;
    private int targetX;
    private int targetY;
    /**
     * Half a screen (176 by 188 px) in fixed point, passed to the sprite's screen offsets.
     */
    private final int halfWidth = 176 << 10;
    private final int halfHeight = 188 << 10;
    private GameScreen screen;

    protected Frame(GameMIDlet midlet) {
        this.setFullScreenMode(true);
        this.screen = new GameScreen(this);
        this.midlet = midlet;
    }

    public final void paint(Graphics g) {
        // The constants are the system face, plain style and small size.
        g.setFont(Font.getFont(0, 0, 8));
        Frame.fontHeight = g.getFont().getHeight();
        Frame.graphics = g;
        this.screen.paint(g);
    }

    protected final void hideNotify() {
        this.screen.openPauseMenu();
    }

    /**
     * Loads the shared resources once, then starts the loading screen.
     */
    public final void drawSplash(Graphics g) {
        Frame.graphics = g;
        // The splash blanks a fixed 176 by 220 area in black.
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        if (!this.splashDone) {
            this.screen.loadResources();
            this.splashDone = true;
        } else {
            this.screen.startIntro();
        }
    }

    public final void keyPressed(int keyCode) {
        // Cleared first, so an unlisted code is queued as 0.
        this.keyState = 0;
        switch (keyCode) {
            case -7:
                this.keyState = 0x20000;
                break;
            case -6:
                this.keyState = 0x10000;
                break;
            // Fire and the directions share bits with keys 5, 6, 4, 8 and 2, so the keypad works
            // like the joystick.
            case -5:
            case 53:
                this.keyState = 0x10;
                break;
            case -4:
            case 54:
                this.keyState = 0x2;
                break;
            case -3:
            case 52:
                this.keyState = 0x1;
                break;
            case -2:
            case 56:
                this.keyState = 0x8;
                break;
            case -1:
            case 50:
                this.keyState = 0x4;
                break;
            case 35:
                this.keyState = 0x40;
                break;
            case 42:
                this.keyState = 0x20;
                break;
            case 48:
                this.keyState = 0x80;
                break;
            case 49:
                this.keyState = 0x100;
                break;
            case 51:
                this.keyState = 0x400;
                break;
            case 55:
                this.keyState = 0x2000;
                break;
            case 57:
                this.keyState = 0x8000;
                break;
        }
        // The key is written and head advanced. If head catches tail, tail moves on and drops the
        // oldest key. With keys in slots 0 and 1, a third press writes slot 2, head wraps to 0,
        // and tail moves to 1, losing slot 0.
        Frame.keyQueue[queueHead] = this.keyState;
        if (++queueHead >= 3) {
            queueHead = 0;
        }
        if (queueHead == queueTail && ++queueTail >= 3) {
            queueTail = 0;
        }
        // After queuing, the soft keys also reach GameScreen at once: the left one calls update,
        // the right one handleSelect.
        if (this.keyState == 0x10000) {
            this.screen.update();
        } else if (this.keyState == 0x20000) {
            this.screen.handleSelect();
        }
    }

    public final void keyReleased(int keyCode) {
        this.keyState = 0;
    }

    public final int getPressedKey() {
        // An empty queue returns 0, the same value as an unmapped key.
        if (queueHead == queueTail) {
            return 0;
        }
        int key = Frame.keyQueue[queueTail];
        if (++queueTail >= 3) {
            queueTail = 0;
        }
        return key;
    }

    public final int getKeyState() {
        return this.keyState;
    }

    /**
     * Drops queued keys but leaves keyState; resetInput does the opposite.
     */
    public final void clearKeys() {
        queueHead = 0;
        queueTail = 0;
    }

    public final void resetInput() {
        this.keyState = 0;
    }

    public final void setTarget(int targetX, int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
        this.hasTarget = true;
    }

    public final void reset() {
        this.hasTarget = false;
    }

    /**
     * True once the camera stands on the target, clamped like the camera itself.
     */
    public final boolean moveTowards(int mapWidth, int mapHeight) {
        // Moves nothing, only compares whole pixels. On a 400 px wide map, a target at 300 px
        // clamps to 221, so the camera must stand at 221.
        int tx = Math.max(Math.min(this.targetX >> 10, mapWidth - 179), 3);
        int ty = Math.max(Math.min(this.targetY >> 10, mapHeight - 165), 3);
        return this.x >> 10 == tx && this.y >> 10 == ty;
    }

    public final void snapTo(Sprite sprite, int mapWidth, int mapHeight) {
        this.hasTarget = false;
        // The sprite turns the half-screen size into the camera corner that centres it.
        this.x = sprite.screenXOffset(this.halfWidth);
        this.y = sprite.screenYOffset(this.halfHeight);
        this.clamp(mapWidth, mapHeight);
    }

    /**
     * Moves the camera towards the target or the sprite, 10 px a frame at most on each axis.
     */
    public final void follow(Sprite sprite, int mapWidth, int mapHeight) {
        int tx = this.hasTarget ? this.targetX : sprite.screenXOffset(this.halfWidth);
        int ty = this.hasTarget ? this.targetY : sprite.screenYOffset(this.halfHeight);
        this.x = Frame.step(this.x, tx);
        this.y = Frame.step(this.y, ty);
        this.clamp(mapWidth, mapHeight);
    }

    private static int step(int from, int to) {
        // 10240 is 10 px in fixed point. From 0 toward 30720 the result is 10240, and a gap of 10
        // px or less lands exactly on the target.
        if (to - from > 10240) {
            return from + 10240;
        }
        if (from - to > 10240) {
            return from - 10240;
        }
        return to;
    }

    private void clamp(int mapWidth, int mapHeight) {
        // Truncates to whole pixels, then keeps the camera between 3 and the map size less 179 by
        // 165. On a map narrower than 182 px the minimum gives a value under 3 and max lifts it to
        // 3, e.g. width 150 gives 3.
        this.x = Math.max(Math.min(this.x >> 10, mapWidth - 179), 3) << 10;
        this.y = Math.max(Math.min(this.y >> 10, mapHeight - 165), 3) << 10;
    }
}
