/*
 * Shows the game canvas when started and drives it from a background thread that requests a
 * repaint about every 100 ms.
 */
package com.obvilio.engine;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    
    private Frame canvas = new Frame(this);
    
    private Display display = Display.getDisplay(this);

    /**
     * The canvas field is already set when the thread starts, since field initializers run before
     * the constructor body.
     */
    public GameMIDlet() {
    	(new Thread(this)).start();
        
    }
    
    protected void pauseApp() {
    	canvas.hideNotify();
    }

    protected void startApp() {
    	this.display.setCurrent(canvas);
    }

    protected void destroyApp(boolean unconditional) {
    	display.setCurrent((Displayable)null);
    	notifyDestroyed();
    }

    public void run() {
        final int frameTime = 100;
        try {
            long lastTime = System.currentTimeMillis();
            // Sleeps only the remainder of the 100 ms frame, so 30 ms elapsed means a 70 ms sleep;
            // the loop keeps running while paused and ends only through an exception.
            for(;;){
                final long elapsed = System.currentTimeMillis() - lastTime;
                if (elapsed < (long)frameTime) {
                    Thread.sleep((long)frameTime - elapsed);
                }
                canvas.repaint();
                lastTime = System.currentTimeMillis();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
