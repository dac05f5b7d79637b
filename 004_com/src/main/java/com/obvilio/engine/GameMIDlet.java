/*
 * Creates the game canvas, makes it the current display when the MIDlet starts, and runs a
 * background thread that repaints the canvas about ten times a second. The constructor creates the
 * GameEngine and reads the microedition.platform property to choose the loop variant. It then
 * starts the thread at once, so repainting begins before startApp makes the canvas current.
 * startApp and destroyApp only switch what the display shows, and pauseApp forwards to the
 * canvas's hideNotify. The thread runs until it is interrupted.
 */
package com.obvilio.engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    private GameEngine canvas;
    private Display display;
    /**
     * Set only in the constructor. True selects the loop that also calls serviceRepaints.
     */
    private boolean needsServiceRepaints;
    /**
     * End of the previous repaint in milliseconds. frameTime is the time elapsed since then.
     */
    private long lastFrameTime;
    private long frameTime;

    public GameMIDlet() {
        this.canvas = new GameEngine(this);
        this.display = Display.getDisplay(this);
        this.needsServiceRepaints = false;
        final String platform;
        // A null property leaves the flag false, so an unknown platform gets the plain loop.
        if ((platform = System.getProperty("microedition.platform")) != null) {
            this.needsServiceRepaints = (platform.equals("NokiaN72") || platform.equals("NokiaN70"));
        }
        new Thread(this).start();
    }

    protected void pauseApp() {
        this.canvas.hideNotify();
    }

    protected void startApp() {
        this.display.setCurrent(this.canvas);
    }

    protected void destroyApp(final boolean unconditional) {
        this.display.setCurrent(null);
    }

    public void run() {
        this.lastFrameTime = System.currentTimeMillis();
        // Repaint at most once every 100 ms; on the listed devices each repaint is also flushed at once.
        if (this.needsServiceRepaints) {
            while (true) {
                try {
                    // Example: if the last repaint ended 30 ms ago, frameTime is 30 and the thread
                    // sleeps 70 ms. At 100 ms or more it repaints without sleeping.
                    this.frameTime = System.currentTimeMillis() - this.lastFrameTime;
                    if (this.frameTime < 100L) {
                        Thread.sleep(100L - this.frameTime);
                    }
                    ((Canvas)this.canvas).repaint();
                    ((Canvas)this.canvas).serviceRepaints();
                    // Taken after the repaint calls, so the next wait counts from the end of this
                    // frame.
                    this.lastFrameTime = System.currentTimeMillis();
                }
                catch (InterruptedException ex) {
                    // An interrupt ends the thread, and nothing here starts it again.
                    ex.printStackTrace();
                    return;
                }
            }
        }
        // Reached only when needsServiceRepaints is false, because the first loop exits only by
        // return.
        while (true) {
            try {
                this.frameTime = System.currentTimeMillis() - this.lastFrameTime;
                if (this.frameTime < 100L) {
                    Thread.sleep(100L - this.frameTime);
                }
                ((Canvas)this.canvas).repaint();
                this.lastFrameTime = System.currentTimeMillis();
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
                return;
            }
        }
    }
}
