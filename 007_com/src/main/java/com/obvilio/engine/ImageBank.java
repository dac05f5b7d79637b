package com.obvilio.engine;

import com.obvilio.effects.Marker;
import com.obvilio.effects.ResourceReader;
import com.obvilio.scene.TombGame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The 240x320 full-screen canvas: it draws the splash screens, hands every frame to the
 * controller, turns key codes into key bits, and keeps the camera of the level view. Camera
 * positions are fixed point with 10 fractional bits.
 */
public final class ImageBank extends Canvas {
    /** Images of img.bin by entry: 0-3 splash, 4 title, 5-7 and 11 dialog icons, 8 puzzle, 9 map; 10 game over. */
    public static Image[] images = new Image[12];
    /** Key bits: 1 left, 2 right, 4 up, 8 down, 16 fire or 5, 65536 left soft key, 131072 right soft key. */
    private static int keyState;
    /**
     * Three slots hold at most two keys, because equal head and tail means empty.
     */
    private static int[] keyBuffer = new int[3];
    private static int keyHead;
    private static int keyTail;

    public MIDlet midlet;
    public int fontHeight;
    private TombGame controller;
    private int loadStage;
    private long stageStart;
    private boolean interrupted;

    public int scrollX;
    public int scrollY;
    private int targetX;
    private int targetY;
    private boolean targetLocked;
    private boolean frozen;
    private boolean settled;

    public ImageBank(MIDlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.controller = new TombGame(this);
        new Marker(true);
    }

    public final void paint(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.fontHeight = g.getFont().getHeight();
        this.controller.paint(g);
    }

    /**
     * Boot steps: stage 0 initialises the controller and loads the three logos; stages 1 to 3 each
     * show a logo for 1.7 s; stage 4 loads the dialog icons and starts loading the game.
     */
    public final void paintSplash(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (this.loadStage == 0) {
            this.controller.init();
            for (int index = 0; index < 4; ++index) {
                images[index] = ResourceReader.loadImage("/res/img.bin", index);
            }
            ++this.loadStage;
            this.stageStart = System.currentTimeMillis();
        } else if (this.loadStage < 4) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 240, 320);
            // Stage 1 shows image 0, and stages 2 and 3 show images 2 and 3. During stage 2, image
            // 1 also appears in the corner.
            Image logo = images[this.loadStage == 1 ? 0 : this.loadStage];
            g.drawImage(logo, 120, (320 - logo.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            if (this.loadStage == 2) {
                g.drawImage(images[1], 6, 6, Graphics.LEFT | Graphics.TOP);
            }
            // Each stage is timed from stageStart, which is reset whenever the stage advances.
            if (System.currentTimeMillis() - this.stageStart > 1700L) {
                // Logos that have been shown are dropped, so their memory can be freed.
                images[this.loadStage == 1 ? 0 : this.loadStage] = null;
                if (this.loadStage == 2) {
                    images[1] = null;
                }
                ++this.loadStage;
                this.stageStart = System.currentTimeMillis();
            }
        } else {
            images[5] = ResourceReader.loadImage("/res/img.bin", 5);
            images[6] = ResourceReader.loadImage("/res/img.bin", 6);
            images[7] = ResourceReader.loadImage("/res/img.bin", 7);
            images[11] = ResourceReader.loadImage("/res/img.bin", 11);
            this.controller.startLoading();
        }
    }

    /**
     * The key is held until released and is also queued; the soft keys reach the controller at
     * once as well.
     */
    protected final void keyPressed(int keyCode) {
        // Only one key is held at a time; a new press replaces the last one.
        switch (keyCode) {
        case -7:
            keyState = 131072;
            break;
        case -6:
            keyState = 65536;
            break;
        case -5:
        case 53:
            keyState = 16;
            break;
        case -4:
        case 54:
            keyState = 2;
            break;
        case -3:
        case 52:
            keyState = 1;
            break;
        case -2:
        case 56:
            keyState = 8;
            break;
        case -1:
        case 50:
            keyState = 4;
            break;
        default:
            // Unknown keys clear the held key and queue a 0, which pollKey cannot tell apart from
            // an empty queue.
            keyState = 0;
            break;
        }
        pushKey(keyState);
        if (keyState == 65536) {
            this.controller.onLeftSoftKey();
        } else if (keyState == 131072) {
            this.controller.onRightSoftKey();
        }
    }

    protected final void keyReleased(int keyCode) {
        // Any release clears the held key, even while another key stays down.
        keyState = 0;
    }

    /** A three-slot ring; when it is full the oldest key is dropped. */
    private static void pushKey(int key) {
        keyBuffer[keyHead] = key;
        keyHead = (keyHead + 1) % 3;
        // Pushing a, b, c drops a; polling then gives b, then c.
        if (keyHead == keyTail) {
            keyTail = (keyTail + 1) % 3;
        }
    }

    /** The oldest queued key, or 0 when none is queued. */
    public static int pollKey() {
        if (keyHead == keyTail) {
            return 0;
        }
        int key = keyBuffer[keyTail];
        keyTail = (keyTail + 1) % 3;
        return key;
    }

    /** The key held down now, or 0. */
    public static int getKey() {
        return keyState;
    }

    /** Empties the key queue. */
    public final void clearKeys() {
        keyHead = keyTail = 0;
    }

    /** Forgets the held key, so it counts only once. */
    public final void releaseKeys() {
        keyState = 0;
    }

    protected final void hideNotify() {
        this.interrupted = true;
        this.controller.openGameMenu();
    }

    /** True from an interruption until the small menu is closed. */
    public final boolean isInterrupted() {
        return this.interrupted;
    }

    public final void closeMenu() {
        this.interrupted = false;
    }

    public final Displayable getScreen() {
        return this;
    }

    /**
     * Moves the camera at most 15 pixels toward its goal and keeps it inside the map: the goal is
     * the scroll target while one is set, the current position while frozen, otherwise the view
     * centred on (x, y). The view below the 33-pixel status bar is 240x287.
     */
    public final void follow(int x, int y, int mapWidth, int mapHeight) {
        int goalX = this.scrollX;
        int goalY = this.scrollY;
        // A scroll target takes priority over freeze.
        if (this.targetLocked) {
            goalX = this.targetX;
            goalY = this.targetY;
        } else if (!this.frozen) {
            // 120 and 143 are half of the 240x287 view, in fixed point.
            goalX = x - (120 << 10);
            goalY = y - (143 << 10);
        }
        goalX = clamp(goalX, mapWidth - 240);
        goalY = clamp(goalY, mapHeight - 287);
        // 15360 is 15 pixels in fixed point, so a goal 40 pixels away takes steps of 15, 15 and
        // 10.
        this.scrollX += Math.max(-15360, Math.min(15360, goalX - this.scrollX));
        this.scrollY += Math.max(-15360, Math.min(15360, goalY - this.scrollY));
        this.settled = this.scrollX == goalX && this.scrollY == goalY;
    }

    private static int clamp(int value, int max) {
        // The lower bound is applied last, so a map smaller than the view pins the camera at 0.
        return Math.max(0, Math.min(value, max << 10));
    }

    /** Scrolls to (x, y) and stays there until refresh. */
    public final void scrollTo(int x, int y) {
        this.targetX = x;
        this.targetY = y;
        this.targetLocked = true;
        this.settled = false;
    }

    /** Jumps to x at once, keeping y, and stays there until refresh. */
    public final void scrollToX(int x) {
        // Setting scrollX first makes the jump immediate; the locked target then keeps follow from
        // moving x.
        this.scrollX = x;
        scrollTo(x, this.scrollY);
    }

    public final boolean isSettled() {
        return this.settled;
    }

    /** Drops the scroll target, so the camera follows again. */
    public final void refresh() {
        this.targetLocked = false;
    }

    public final void freeze() {
        this.frozen = true;
    }

    public final void unfreeze() {
        this.frozen = false;
    }
}
