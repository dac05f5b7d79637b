package com.obvilio.engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: builds the canvas, shows it and repaints it about every 100 ms.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    private ImageBank canvas;
    private Display display;

    public GameMIDlet() {
        this.canvas = new ImageBank(this);
        this.display = Display.getDisplay(this);
        // The repaint loop starts in the constructor, before startApp shows the canvas.
        new Thread(this).start();
    }

    protected void startApp() {
        this.display.setCurrent(this.canvas);
    }

    protected void pauseApp() {
        // Through hideNotify, this opens the game menu.
        this.canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        this.display.setCurrent(null);
    }

    /** A frame that took 30 ms sleeps 70 ms; one that took longer than 100 ms does not sleep. */
    public void run() {
        long lastFrame = System.currentTimeMillis();
        while (true) {
            try {
                long frameTime = System.currentTimeMillis() - lastFrame;
                if (frameTime < 100L) {
                    Thread.sleep(100L - frameTime);
                }
                // repaint only queues a paint, so the next frame time counts from this request and
                // not from the paint.
                this.canvas.repaint();
                lastFrame = System.currentTimeMillis();
            } catch (InterruptedException e) {
                // An interrupt ends the loop for good.
                return;
            }
        }
    }
}
