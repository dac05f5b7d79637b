/*
 * Ties the MIDlet lifecycle to the game: the first startApp hands control to MainCanvas, and later
 * calls show the canvas again. startGame builds the GameCanvas, takes the Display and starts a
 * thread whose run loop requests a repaint about every 100 ms. showCanvas, resumeGame and pauseApp
 * need startGame to have run first.
 */
package com.obvilio.engine;

import com.obvilio.sprite.MainCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// ============================================================================
// 游戏 MIDlet — 应用入口点
// 处理 MIDlet 生命周期和主循环
// ============================================================================
public class GameMIDlet extends MIDlet implements Runnable {
    private GameCanvas canvas;
    private Display display;

    // 静态启动计数器：首次启动后设为 1
    public static int launchCount = 0;

    protected void pauseApp() {
        // 暂停：通知主画布隐藏
        this.canvas.hideNotify();
    }

    protected void startApp() {
        if (launchCount == 0) {
            // 首次启动
            new MainCanvas(this, 0).startGameThread();
            launchCount++;
        } else {
            // 恢复显示
            showCanvas();
        }
    }

    protected void destroyApp(boolean unconditional) {
        this.display.setCurrent(null);
        this.notifyDestroyed();
    }

    // 主循环：100ms 帧间隔，固定帧率
    public void run() {
        try {
            long prevTime = System.currentTimeMillis();
            for (;;) {
                long elapsed;
                // Sleeps only for the rest of the 100 ms, so after a slow frame the next repaint
                // is requested at once.
                if ((elapsed = System.currentTimeMillis() - prevTime) < 100L) {
                    Thread.sleep(100L - elapsed);
                }
                this.canvas.repaint();
                prevTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            // Any exception, including an interrupt during sleep, ends the loop permanently.
            e.printStackTrace();
        }
    }

    // 外部调用接口
    public void startGame() {
        this.canvas = new GameCanvas(this);
        this.display = Display.getDisplay(this);
        Thread thread = new Thread(this);
        thread.start();
    }

    public void showCanvas() {
        this.display.setCurrent(this.canvas);
    }

    public void restartGame() {
        startGame();
    }

    public void resumeGame() {
        showCanvas();
    }
}
