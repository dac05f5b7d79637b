/*
 * Creates the canvas on the first start along with one thread that repaints it in a loop, and
 * later starts only make it current again. Each pass aims at 100 ms: a 30 ms paint sleeps 70 ms,
 * while a pass of 100 ms or more does not sleep at all.
 */
package com.obvilio.engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game canvas and repaints it about every 100 ms.
 */
public class GameMIDlet extends MIDlet implements Runnable {

    private GameCanvas canvas;

    protected void startApp() {
        // The null check keeps a restart after a pause from starting a second repaint thread.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            new Thread(this).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        // The canvas's hideNotify sends its screen back to the menu.
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void run() {
        try {
            while (true) {
                long start = System.currentTimeMillis();
                canvas.repaint();
                // serviceRepaints waits until the paint is done, so the measured time includes
                // drawing.
                canvas.serviceRepaints();
                long spent = System.currentTimeMillis() - start;
                if (spent < 100) {
                    Thread.sleep(100 - spent);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
