/*
 * Ties the application lifecycle to a GameCanvas and a repaint thread. The first startApp hands
 * the MIDlet to a GameStarter; later calls, such as after a pause, only show the canvas again.
 * initGame, reached through startGame, creates the canvas, takes the Display and starts run, which
 * repaints about every 100 ms.
 */
package com.obvilio.engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameStarter;

public class GameMIDlet
    extends MIDlet
    implements Runnable
{

    public GameMIDlet()
    {
    }

    protected void pauseApp()
    {
        gameCanvas.hideNotify();
    }

    protected void startApp()
    {
        if(startCount == 0)
        {
            (new GameStarter(this)).start();
            startCount++;
            return;
        } else
        {
            showCanvas();
            return;
        }
    }

    protected void destroyApp(boolean flag)
    {
        display.setCurrent(null);
        notifyDestroyed();
    }

    public void run()
    {
        long l = System.currentTimeMillis();
        try
        {
            do
            {
                long l1;
                // The delay counts from the last repaint: if 30 ms have passed the thread sleeps
                // 70 ms, and at 100 ms or more it repaints at once. The loop ends only through an
                // exception.
                if((l1 = System.currentTimeMillis() - l) < 100L)
                {
                    Thread.sleep(100L - l1);
                }
                if(isNokiaDevice)
                {
                    gameCanvas.repaint();
                    // On the platforms matched in initGame, serviceRepaints also makes this thread
                    // wait until the paint finishes.
                    gameCanvas.serviceRepaints();
                } else
                {
                	gameCanvas.repaint();
                }
                l = System.currentTimeMillis();
            } while(true);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public void initGame()
    {
        String s;
        if((s = System.getProperty("microedition.platform")) != null)
        {
            isNokiaDevice = s.indexOf("NokiaN70") >= 0 || s.indexOf("NokiaN72") >= 0;
        }
        gameCanvas = new GameCanvas(this);
        display = Display.getDisplay(this);
        Thread thread;
        (thread = new Thread(this)).start();
    }

    public void showCanvas()
    {
        display.setCurrent(gameCanvas);
    }

    public void startGame()
    {
        initGame();
    }

    public void resumeGame()
    {
        showCanvas();
    }

    private GameCanvas gameCanvas;
    private Display display;
    private boolean isNokiaDevice;
    /**
     * Static, so it counts starts for the whole run and decides which branch startApp takes.
     */
    public static int startCount = 0;
}
