/*
 * Full-screen canvas that turns key and touch input into bit flags, drives a camera over a map,
 * and hands painting to the GameScreen it creates. Camera coordinates are fixed point with 10
 * fractional bits. update moves the camera toward a target chosen by the follow flags, clamps it
 * through clampToMap, then adds a shake offset. Key presses set keyState and go into a small
 * static queue that getKeyPressed drains. The two soft-key flags, and touches in the button areas
 * set up by paintLoading, also call the world's left and right handlers.
 */
package com.obvilio.engine;

import com.obvilio.scene.Actor;
import com.obvilio.scene.GameScreen;
import com.obvilio.util.Config;
import com.obvilio.util.ResourceLoader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    /**
     * Camera x after clamping and before the shake offset.
     */
    public static int lastCameraX;
    private static boolean layoutReady;
    public static Image[] images;
    private static int[] keyQueue;
    private static int keyHead;
    private static int keyTail;
    public int cameraX;
    public int cameraY;
    private int defaultX;
    public int defaultY;
    private int scrollX;
    public int scrollY;
    private int prevX;
    private int prevY;
    public boolean still;
    public boolean yStill;
    private int targetX;
    private int targetY;
    private boolean followXY;
    private boolean followX;
    private boolean followY;
    private int keyState;
    public int fontHeight;
    private boolean painting;
    private int animStep;
    private boolean animating;
    private boolean animLoop;
    private boolean hidden;
    private int leftBtnMinX;
    private int leftBtnMaxX;
    private int leftBtnMinY;
    private int leftBtnMaxY;
    private int rightBtnMinX;
    private int rightBtnMaxX;
    private int rightBtnMinY;
    private int rightBtnMaxY;
    public GameMIDlet midlet;
    private GameScreen world;
    public Font font;

    protected GameCanvas(final GameMIDlet midlet) {
        this.setFullScreenMode(true);
        // 240 << 10 and 320 << 10, passed to the actor whenever its view position is asked for.
        this.defaultX = 245760;
        this.defaultY = 327680;
        this.midlet = midlet;
        this.world = new GameScreen(this);
        this.painting = false;
        new Config(false);
    }

    public final void setTarget(final int targetX, final int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
        this.followXY = true;
    }

    public final void setTargetX(final int targetX) {
        this.targetX = targetX;
        this.followXY = false;
        this.followX = true;
    }

    public final void lockY() {
        this.targetY = this.cameraY;
        this.followY = true;
    }

    public final boolean isStill() {
        return this.still;
    }

    public final void clearFollow() {
        this.followXY = false;
        this.followX = false;
    }

    public final void clearFollowY() {
        this.followY = false;
    }

    public final boolean isFollowingXY() {
        return this.followXY;
    }

    public final boolean isFollowingX() {
        return this.followX;
    }

    public final boolean isFollowingY() {
        return this.followY;
    }

    public final void paint(final Graphics graphics) {
        // painting is true only while world.render runs.
        this.painting = true;
        // Face 0, style 0 and size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL; the font and its
        // height are refreshed on every paint.
        graphics.setFont(Font.getFont(0, 0, 8));
        this.font = graphics.getFont();
        this.fontHeight = graphics.getFont().getHeight();
        this.world.render(graphics);
        this.painting = false;
    }

    /**
     * Snaps straight to the actor's view position with all follow modes off and no easing, then
     * clamps.
     */
    public final void centerOn(final Actor actor, final int mapWidth, final int mapHeight) {
        this.followXY = false;
        this.followX = false;
        this.followY = false;
        this.cameraX = actor.getViewX(this.defaultX);
        this.cameraY = actor.getViewY(this.defaultY);
        this.scrollY = 0;
        this.scrollX = 0;
        this.clampToMap(mapWidth, mapHeight);
    }

    /**
     * Ignored while a shake runs; a one-shot shake lasts animStep + 1 updates, so 3 gives four
     * offsets.
     */
    public final void startAnimation(final int animStep) {
        if (!this.animating) {
            this.animStep = animStep;
            this.animating = true;
        }
    }

    /**
     * The step restarts at 4 each time it falls to 0, cycling through the offset cases 0, 3, 2 and
     * 1.
     */
    public final void startLoopAnimation() {
        this.animLoop = true;
        this.animating = true;
        this.animStep = 4;
    }

    public final void stopAnimation() {
        this.animLoop = false;
        this.animating = false;
    }

    /**
     * followXY uses both targets, followX only the target x and followY only the target y;
     * otherwise the actor's view position is used. followX wins when both it and followY are set.
     */
    public final void update(final Actor actor, final int mapWidth, final int mapHeight) {
        int viewX = 0;
        int viewY = 0;
        if (this.followXY) {
            viewX = this.targetX;
            viewY = this.targetY;
        } else if (this.followX) {
            viewX = this.targetX;
            viewY = actor.getViewY(this.defaultY);
        } else if (this.followY) {
            viewX = actor.getViewX(this.defaultX);
            viewY = this.targetY;
        } else {
            viewX = actor.getViewX(this.defaultX);
            viewY = actor.getViewY(this.defaultY);
        }
        this.scrollX = 0;
        this.scrollY = 0;
        // Each axis snaps to the target when within 15360 (15 pixels) and otherwise moves 15
        // pixels per update; from 0 toward 40960 the camera goes to 15360, then 30720, then snaps
        // to 40960.
        if (this.cameraX < viewX) {
            if (viewX - this.cameraX > 15360) {
                this.scrollX = 15360;
            } else {
                this.cameraX = viewX;
            }
        } else if (this.cameraX > viewX) {
            if (this.cameraX - viewX > 15360) {
                this.scrollX = -15360;
            } else {
                this.cameraX = viewX;
            }
        }
        if (this.cameraY < viewY) {
            if (viewY - this.cameraY > 15360) {
                this.scrollY = 15360;
            } else {
                this.cameraY = viewY;
            }
        } else if (this.cameraY > viewY) {
            if (this.cameraY - viewY > 15360) {
                this.scrollY = -15360;
            } else {
                this.cameraY = viewY;
            }
        }
        this.cameraX += this.scrollX;
        this.cameraY += this.scrollY;
        this.clampToMap(mapWidth, mapHeight);
        GameCanvas.lastCameraX = this.cameraX;
        if (this.animating) {
            // Shake the camera diagonally, one step per frame
            switch (this.animStep % 4) {
                // Offsets are 2 pixels per axis and sum to zero over four steps; they are added
                // after clamping, so the camera can sit up to 2 pixels outside the clamped range.
                case 0: {
                    this.cameraX += 2048;
                    this.cameraY -= 2048;
                    break;
                }
                case 1: {
                    this.cameraX -= 2048;
                    this.cameraY += 2048;
                    break;
                }
                case 2: {
                    this.cameraX -= 2048;
                    this.cameraY -= 2048;
                    break;
                }
                case 3: {
                    this.cameraX += 2048;
                    this.cameraY += 2048;
                    break;
                }
            }
            if (!this.animLoop) {
                if (--this.animStep < 0) {
                    this.animating = false;
                }
            } else if (--this.animStep <= 0) {
                this.animStep = 4;
            }
        }
    }

    /**
     * Works in whole pixels, so any fraction below 1024 is dropped. X stays in 0 to mapWidth - 241
     * and y in 0 to mapHeight - 288; a map 500 wide allows at most 259, and one narrower than 241
     * pins x to 0.
     */
    private final void clampToMap(final int mapWidth, final int mapHeight) {
        final int pixelX = this.cameraX >> 10;
        final int pixelY = this.cameraY >> 10;
        final int clampedX = Math.max(Math.min(pixelX, mapWidth - 240 - 1), 0);
        final int clampedY = Math.max(Math.min(pixelY, mapHeight - 320 - 1 + 33), 0);
        this.cameraX = clampedX << 10;
        this.cameraY = clampedY << 10;
        // Compared with the previous clamped position, so still and yStill tell whether the last
        // centerOn or update moved the camera.
        if (this.prevY == this.cameraY) {
            this.yStill = true;
        } else {
            this.yStill = false;
        }
        if (this.prevX == this.cameraX && this.prevY == this.cameraY) {
            this.still = true;
        } else {
            this.still = false;
        }
        this.prevX = this.cameraX;
        this.prevY = this.cameraY;
    }

    public final void paintLoading(final Graphics graphics) {
        if (GameCanvas.layoutReady) {
            // Soft key touch areas, sized from the width of a CJK glyph
            final int unit = graphics.getFont().charWidth('\u6c49') << 1;
            this.leftBtnMinX = 0;
            this.leftBtnMaxX = unit << 2;
            this.leftBtnMinY = 320 - (unit << 1);
            this.leftBtnMaxY = 320;
            this.rightBtnMinX = 240 - (unit << 2);
            this.rightBtnMaxX = 240;
            this.rightBtnMinY = 320 - (unit << 1);
            this.rightBtnMaxY = 320;
            // Cleared so the layout is computed only on the first call.
            GameCanvas.layoutReady = false;
        }
        GameMIDlet.splash.paint(graphics);
        // Once the splash has finished, image slots 5 to 11 are loaded and the world loads its
        // resources and restarts.
        if (GameMIDlet.splash.isFinished()) {
            for (int i = 5; i < 12; ++i) {
                GameCanvas.images[i] = ResourceLoader.loadImage("/res/img.bin", i);
            }
            this.world.loadResources();
            this.world.resetToStart();
        }
    }

    public final void keyPressed(int keyState) {
        // Raw codes map to single-bit flags: the digit keys 48 to 57, '*' (42) and '#' (35) each
        // get one, and several codes share a flag, such as 53 and -5 giving 16. Unmapped codes
        // become 0 and are still queued.
        switch (keyState) {
            case 53: {
                keyState = 16;
                break;
            }
            case 49: {
                keyState = 256;
                break;
            }
            case 50:
            case 1:
            case -1: {
                keyState = 4;
                break;
            }
            case 52:
            case 0: {
                keyState = 1;
                break;
            }
            case 54:
            case 5: {
                keyState = 2;
                break;
            }
            case 56:
            case 6: {
                keyState = 8;
                break;
            }
            case 55: {
                keyState = 8192;
                break;
            }
            case 51: {
                keyState = 1024;
                break;
            }
            case 42: {
                keyState = 32;
                break;
            }
            case 48: {
                keyState = 128;
                break;
            }
            case 35: {
                keyState = 64;
                break;
            }
            case 57: {
                keyState = 32768;
                break;
            }
            case -5: {
                keyState = 16;
                break;
            }
            case -3: {
                keyState = 1;
                break;
            }
            case -4: {
                keyState = 2;
                break;
            }
            case -2: {
                keyState = 8;
                break;
            }
            case -7:
            case -11: {
                keyState = 524288;
                break;
            }
            case -6: {
                keyState = 262144;
                break;
            }
            default: {
                keyState = 0;
                break;
            }
        }
        // keyState holds only the latest flag and replaces any earlier one.
        this.keyState = keyState;
        this.queueKey(this.keyState);
        // After being queued, 262144 and 524288 also go straight to the world's left and right
        // handlers.
        if (this.keyState == 262144) {
            this.world.onLeftKey();
        } else if (this.keyState == 524288) {
            this.world.onRightKey();
        }
    }

    public final void keyReleased(final int keyCode) {
        // Any release clears keyState, but queued keys stay.
        this.keyState = 0;
    }

    public final void clearKeys() {
        // Resetting both indices empties the queue; the slots keep their old values.
        GameCanvas.keyTail = 0;
        GameCanvas.keyHead = 0;
        this.keyState = 0;
    }

    // Ring buffer of three keys; the oldest entry is dropped when full
    private final void queueKey(final int key) {
        // Head equal to tail means empty, so at most two keys are pending. After A and B, queuing
        // C writes slot 2 and head wraps to 0 and meets tail, so tail moves to 1 and A is lost.
        GameCanvas.keyQueue[GameCanvas.keyHead] = key;
        if (++GameCanvas.keyHead >= 3) {
            GameCanvas.keyHead = 0;
        }
        if (GameCanvas.keyHead == GameCanvas.keyTail && ++GameCanvas.keyTail >= 3) {
            GameCanvas.keyTail = 0;
        }
    }

    public final int getKeyPressed() {
        // 0 comes back both for an empty queue and for a queued unmapped key.
        if (GameCanvas.keyHead == GameCanvas.keyTail) {
            return 0;
        }
        final int key = GameCanvas.keyQueue[GameCanvas.keyTail];
        if (++GameCanvas.keyTail == 3) {
            GameCanvas.keyTail = 0;
        }
        return key;
    }

    public final int getKeyCurrent() {
        return this.keyState;
    }

    public final void refresh() {
        this.repaint();
    }

    public final void resetKeyState() {
        this.keyState = 0;
    }

    /**
     * Called by the platform when the canvas leaves the screen. hidden stays true until
     * resumeGame.
     */
    protected final void hideNotify() {
        this.hidden = true;
        this.world.returnToMenu();
    }

    public final boolean isInterrupted() {
        return this.hidden;
    }

    public final void resumeGame() {
        this.hidden = false;
    }

    /**
     * Bounds are exclusive and stay 0 until the first paintLoading, so no touch hits before then. The
     * left area also excludes x=0.
     */
    protected final void pointerPressed(final int x, final int y) {
        // Touches set the same flags as the soft keys, but call the world before queuing.
        if (x > 0 && x < this.leftBtnMaxX && y > this.leftBtnMinY && y < this.leftBtnMaxY) {
            this.keyState = 262144;
            this.world.onLeftKey();
            this.queueKey(this.keyState);
        } else if (x > this.rightBtnMinX && x < this.rightBtnMaxX && y > this.rightBtnMinY && y < this.rightBtnMaxY) {
            this.keyState = 524288;
            this.world.onRightKey();
            this.queueKey(this.keyState);
        }
    }

    protected final void pointerReleased(final int x, final int y) {
        this.keyState = 0;
    }

    static {
        // layoutReady starts true so the first paintLoading computes the touch areas.
        GameCanvas.images = new Image[12];
        GameCanvas.keyQueue = new int[3];
        GameCanvas.keyHead = 0;
        GameCanvas.keyTail = 0;
        GameCanvas.layoutReady = true;
    }
}
