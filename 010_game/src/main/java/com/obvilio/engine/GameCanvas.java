package com.obvilio.engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.game.Actor;
import com.obvilio.game.GameScreen;

/**
 * The full-screen canvas and the camera. Key codes become bits (1 left, 2 right, 4 up, 8 down,
 * 16 fire, 32 *, 64 #, 128 0, 256 1, 1024 3, 8192 7, 32768 9, 0x10000 and 0x20000 the soft keys)
 * in a three-slot ring; the held key stays readable until release. The camera is the top-left of
 * the 240x256 map view in 10-bit fixed point.
 */
public final class GameCanvas extends Canvas {

    public static int fontHeight;
    public static Image[] images = new Image[4];
    public static Graphics hintData;
    public Object midlet;
    private final GameScreen screen;
    /**
     * A three-slot ring keeps one slot empty so that full and empty can be told apart, so at most
     * two keys wait.
     */
    private final int[] keyQueue = new int[3];
    private int queueHead, queueTail;
    private int keyState;
    public int x, y;
    private int targetX, targetY;
    private boolean targeting;

    GameCanvas(GameMIDlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        screen = new GameScreen(this);
    }

    protected void paint(Graphics g) {
        // Refreshed on every paint so that other classes can read the current font's height.
        fontHeight = g.getFont().getHeight();
        hintData = g;
        screen.render(g);
    }

    public void paintSplash(Graphics g) {
        g.setColor(0);
        // The screen is taken to be 240x320.
        g.fillRect(0, 0, 240, 320);
        screen.loadResources();
        screen.startLoading();
    }

    protected void hideNotify() {
        screen.returnToMenu();
    }

    protected void keyPressed(int keyCode) {
        int bit;
        switch (keyCode) {
            case -6:
                bit = 0x10000;
                break;
            case -7:
                bit = 0x20000;
                break;
            case KEY_STAR:
                bit = 32;
                break;
            case KEY_POUND:
                bit = 64;
                break;
            case KEY_NUM0:
                bit = 128;
                break;
            case KEY_NUM1:
                bit = 256;
                break;
            case KEY_NUM3:
                bit = 1024;
                break;
            case KEY_NUM7:
                bit = 8192;
                break;
            case KEY_NUM9:
                bit = 32768;
                break;
            default:
                switch (getGameAction(keyCode)) {
                    case LEFT:
                        bit = 1;
                        break;
                    case RIGHT:
                        bit = 2;
                        break;
                    case UP:
                        bit = 4;
                        break;
                    case DOWN:
                        bit = 8;
                        break;
                    case FIRE:
                        bit = 16;
                        break;
                    default:
                        bit = 0;
                }
        }
        // Only the last pressed key is held. A second press replaces it, and releasing any key
        // clears it.
        keyState = bit;
        // Unmapped keys queue 0, which pollKey() cannot tell from an empty queue.
        keyQueue[queueHead] = bit;
        queueHead = (queueHead + 1) % 3;
        // When the ring is full, the oldest key is dropped.
        if (queueHead == queueTail) {
            queueTail = (queueTail + 1) % 3;
        }
        // Soft keys act at once in the key event, and they are also queued.
        if (bit == 0x10000) {
            screen.update();
        } else if (bit == 0x20000) {
            screen.onCancel();
        }
    }

    protected void keyReleased(int keyCode) {
        keyState = 0;
    }

    /** Takes the oldest queued key, or 0. */
    public int pollKey() {
        if (queueHead == queueTail) {
            return 0;
        }
        int key = keyQueue[queueTail];
        queueTail = (queueTail + 1) % 3;
        return key;
    }

    /** The key held now. */
    public int peekKey() {
        return keyState;
    }

    /** Empties the queue. */
    public void clearKeys() {
        queueTail = queueHead;
    }

    /** Forgets the held key. */
    public void resetKeys() {
        keyState = 0;
    }

    /** Moves the camera toward the actor, or the target while one is set, 10 px a frame at most. */
    public void follow(Actor actor, int mapW, int mapH) {
        // These targets put the actor at 120, 140 px in the view, which is centered across the 240
        // px width.
        int tx = targeting ? targetX : actor.posX - (120 << 10);
        int ty = targeting ? targetY : actor.posY - (140 << 10);
        // 10240 is 10 px in 10-bit fixed point, the most the camera moves per call on each axis.
        x += Math.max(-10240, Math.min(10240, tx - x));
        y += Math.max(-10240, Math.min(10240, ty - y));
        clamp(mapW, mapH);
    }

    public void centerOn(Actor actor, int mapW, int mapH) {
        targeting = false;
        x = actor.posX - (120 << 10);
        y = actor.posY - (140 << 10);
        clamp(mapW, mapH);
    }

    public void setTarget(int tx, int ty) {
        targetX = tx;
        targetY = ty;
        targeting = true;
    }

    /** Whether the camera stands at the target, as the map's bounds allow. */
    public boolean moveToTarget(int mapW, int mapH) {
        // This is a trial clamp of the target that is then undone. It reports true once the camera
        // sits where the clamped target would be.
        int saveX = x, saveY = y;
        x = targetX;
        y = targetY;
        clamp(mapW, mapH);
        boolean there = x == saveX && y == saveY;
        x = saveX;
        y = saveY;
        return there;
    }

    public void unlock() {
        targeting = false;
    }

    /** The view stays inside the map, less the one tile that the map's buffer reads ahead. */
    private void clamp(int mapW, int mapH) {
        // Converting to pixels and back drops the fraction, so the camera always sits on whole
        // pixels. On a map narrower than 256 px the position becomes 0. Example: a map 640 wide
        // gives an x of at most 384 px.
        x = Math.max(0, Math.min(x >> 10, mapW - 256)) << 10;
        y = Math.max(0, Math.min(y >> 10, mapH - 272)) << 10;
    }
}
