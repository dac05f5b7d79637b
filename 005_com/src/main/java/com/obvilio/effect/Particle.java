/*
 * Moves and paints one dot of ParticleField in 10-bit fixed point. Each moveTowards call steers
 * the velocity toward the target plus a downward drift, moves the dot and wraps it inside the
 * shared area. draw converts back to pixels and paints the dot only when it falls inside the view.
 */
package com.obvilio.effect;

import com.obvilio.ui.MessagePanel;

import javax.microedition.lcdui.Graphics;

// ============================================================================
// 粒子场背景的单个粒子
// 使用 10-bit 定点精度的自引力运动模型
// ============================================================================
final class Particle {
    private int x, y;        // 当前位置（定点数，10 位小数）
    private int velocityX, velocityY;  // 当前速度
    private int ease;        // 缓动系数
    private int drift;       // 随机漂移
    private int size;        // 粒子大小

    // 静态区域引用
    private static int areaWidth;
    private static int areaHeight;

    Particle(int startX, int startY) {
        this.x = startX << 10;
        this.y = startY << 10;
        this.velocityX = 0;
        this.velocityY = 0;
        // r sets all three traits: e.g. r = 5000 gives size 1, drift 10000 and ease 209, so a
        // larger r gives faster drift but a weaker pull.
        int r = 3072 + MessagePanel.randomPositive(6144);
        this.size = r / 3072;
        this.drift = r << 1;
        this.ease = 1048576 / r;
    }

    final void draw(Graphics g, int offX, int offY, int viewW, int viewH) {
        int screenX = (this.x >> 10) - offX;
        int screenY = (this.y >> 10) - offY;
        if (screenX > 0 && screenX < viewW && screenY > 0 && screenY < viewH) {
            g.fillRect(screenX, screenY, this.size, this.size);
        }
    }

    /**
     * Velocity settles where (tx - v) * 3 + drift is 0, i.e. v = tx + drift / 3; with target 0 and
     * drift 10000 that is about 3333, roughly 3.3 pixels per frame downward.
     */
    final void moveTowards(int targetX, int targetY) {
        int tx = targetX << 10;
        int ty = targetY << 10;
        // 拉力 = (目标位置 - 当前速度) * 3
        int pullX = (tx - this.velocityX) * 3;
        int pullY = (ty - this.velocityY) * 3;
        // 漂移只作用于 y 方向
        pullY += this.drift;
        // 缓动
        pullX = (pullX * this.ease) >> 10;
        pullY = (pullY * this.ease) >> 10;
        // 更新速度
        this.velocityX += pullX;
        this.velocityY += pullY;
        // 更新位置
        this.x += this.velocityX;
        this.y += this.velocityY;
        // 环绕（wrapping）
        if (this.x < 0) this.x += areaWidth;
        else if (this.x > areaWidth) this.x = 0;
        // A coordinate past the far edge restarts at 0 and drops the overshoot, while one below 0
        // keeps it.
        if (this.y < 0) this.y += areaHeight;
        else if (this.y > areaHeight) this.y = 0;
    }

    /**
     * The bounds are static and shared by every Particle, and both start at 0, so this must run
     * before any moveTowards call.
     */
    static final void setArea(int w, int h) {
        areaWidth = w << 10;
        areaHeight = h << 10;
    }
}
