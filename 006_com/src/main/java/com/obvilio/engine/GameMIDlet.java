package com.obvilio.engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: builds the engine canvas, shows it and repaints it from a frame loop thread.
 */
public class GameMIDlet extends MIDlet implements Runnable {
  private GameEngine engine;
  private Thread loop;

  protected void startApp() {
    // startApp runs again after a pause. The engine and the loop thread are created only on the
    // first call; later calls just show the canvas again.
    if (engine == null) {
      engine = new GameEngine(this);
      loop = new Thread(this);
      loop.start();
    }
    Display.getDisplay(this).setCurrent(engine);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    // Clearing loop makes run() stop after the frame in progress.
    loop = null;
    notifyDestroyed();
  }

  // Frame loop: one repaint every 80 ms at most.
  public void run() {
    while (loop != null) {
      long start = System.currentTimeMillis();
      engine.repaint();
      engine.serviceRepaints();
      long elapsed = System.currentTimeMillis() - start;
      try {
        // Sleeps for the rest of the 80 ms, so 30 ms of work is followed by 50 ms of sleep. A
        // frame that takes 80 ms or more still sleeps 1 ms.
        Thread.sleep(elapsed < 80 ? 80 - elapsed : 1);
      } catch (InterruptedException e) {
        return;
      }
    }
  }
}
