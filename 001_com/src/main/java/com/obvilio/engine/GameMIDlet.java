package com.obvilio.engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.splash.LogoScreen;

/**
 * Start class: builds the canvas and the splash, and repaints the canvas about every 100 ms, since
 * every frame of the game advances once per paint.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    public static LogoScreen splash;
    private GameCanvas canvas;
    private Display display;

    public GameMIDlet() {
        GameMIDlet.splash = LogoScreen.create(0, this, 1, 240, 320, this);
        this.canvas = new GameCanvas(this);
        this.display = Display.getDisplay(this);
        new Thread(this).start();
    }

    /**
     * The oldest queued key of the canvas, 0 when none.
     */
    public int getPressedKey() {
        return this.canvas.getKeyPressed();
    }

    protected void startApp() {
        this.display.setCurrent(this.canvas);
    }

    protected void pauseApp() {
        this.canvas.hideNotify();
    }

    protected void destroyApp(final boolean unconditional) {
        this.display.setCurrent(null);
    }

    public void run() {
        long lastFrameTime = System.currentTimeMillis();
        while (true) {
            try {
                // Time since the last repaint; the sleep tops it up to 100 ms, so a 30 ms frame
                // sleeps 70 ms and a 130 ms frame repaints at once.
                final long frameTime = System.currentTimeMillis() - lastFrameTime;
                if (frameTime < 100L) {
                    Thread.sleep(100L - frameTime);
                }
                this.canvas.repaint();
                // Timed after repaint() returns, so the wait counts from the request, not from the
                // finished paint.
                lastFrameTime = System.currentTimeMillis();
            }
            catch (InterruptedException ex) {
                // An interrupt ends the loop and the thread, so repaints stop for good.
                return;
            }
        }
    }
}
