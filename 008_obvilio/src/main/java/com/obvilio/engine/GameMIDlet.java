/*
 * MIDlet entry point that shows one game canvas and drives its repaints from a background thread.
 * The constructor creates the canvas and starts the thread, startApp puts the canvas on screen,
 * pauseApp forwards to the canvas's hideNotify, and quit goes through destroyApp to
 * notifyDestroyed.
 */
package com.obvilio.engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet implements Runnable {
    private Display display;
    private GameCanvas gameCanvas;
    private boolean slowDevice;
    
    public GameMIDlet() {
        // slowDevice is set when the platform string contains either of two model names; a null
        // property leaves it false.
        String platform = System.getProperty("microedition.platform");
        if (platform != null)
            slowDevice = platform.indexOf("NokiaN70") >= 0 || platform.indexOf("NokiaN72") >= 0;
        
        gameCanvas = new GameCanvas(this);
        display = Display.getDisplay(this);
        Thread thread = new Thread(this);
        thread.start();
    }
    
    protected void pauseApp() {
        gameCanvas.hideNotify();
    }
    
    protected void startApp() {
        display.setCurrent(gameCanvas);
    }
    
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        display.setCurrent(null);
        notifyDestroyed();
    }
    
    public final void quit() {
        try {
			destroyApp(true);
		} catch (MIDletStateChangeException e) {
			
		}
    }
    
    public void run() {
        try {
            long time = System.currentTimeMillis();
            while (true) {
                // at most one repaint every 100 ms
                long elapsed = System.currentTimeMillis() - time;
                if (elapsed < 100L)
                    Thread.sleep(100L - elapsed);
                
                // serviceRepaints blocks until the paint finishes, so on these devices the next
                // 100 ms wait starts after the frame is drawn rather than overlapping it.
                if (slowDevice) {
                    gameCanvas.repaint();
                    gameCanvas.serviceRepaints();
                } else {
                    gameCanvas.repaint();
                }
                time = System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
