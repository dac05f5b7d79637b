/*
 * Simulates one comet for CometSwarm. It waits startDelay frames, then each draw() call paints a
 * diagonal streak of coloured line segments from its head point. The same call moves the comet
 * down and to the left, with a speed that grows by 3 each frame. Once the comet has passed the
 * bottom or left edge, reset() picks a new edge position, style and length, and the speed starts
 * again from 0.
 */
package com.obvilio.effect;

import com.obvilio.ui.MessagePanel;

import javax.microedition.lcdui.Graphics;

// ============================================================================
// 彗星粒子 — CometSwarm 的单颗彗星
// 2 种彗星样式随机选择：4 段长型或 3 段短型
// ============================================================================
public final class Comet {
    /**
     * Head of the streak in screen pixels; the segments extend up and to the right of this point,
     * trailing behind the motion.
     */
    private int x, y;        // 当前位置
    private int speed;       // 移动速度
    private int style;       // 0=长型(4 段), 1=短型(3 段)
    private int frameCount = 0; // 帧计数
    /**
     * Delays only the first appearance: frameCount is never reset, so after a reset the comet
     * shows again at once.
     */
    private int startDelay;  // 出现的延迟
    private int length;      // 彗星长度

    public Comet() {
        this.startDelay = MessagePanel.randomPositive(30);
        reset();
    }

    private void reset() {
        // 从上边缘（y=0）或右边缘（x=176）的随机位置开始
        int r = MessagePanel.randomPositive(384);
        if (r < 176) {
            this.x = r;
            this.y = 0;
        } else {
            this.x = 176; // SCREEN_W
            this.y = r - 176;
        }
        // 初始速度
        this.speed = 0; // 先设为 0，逐帧增加
        // 随机选择彗星样式（3/5 为长型，2/5 为短型）
        int t = MessagePanel.randomPositive(5);
        if (t < 3) {
            this.style = 0; // 长型
        } else {
            this.style = 1; // 短型
        }
        // 长度
        if (this.style == 0) {
            this.length = 8 + MessagePanel.randomPositive(9);
        } else {
            this.length = 6 + MessagePanel.randomPositive(6);
        }
    }

    public final void draw(Graphics g) {
        this.frameCount++;
        if (this.startDelay > this.frameCount) return;

        switch (this.style) {
            case 0: {
                // 渐变线：白 → 灰 → 深灰
                int[] colors = {0xFFFFFF, 0xBABABA, 0x979797, 0x848484};
                int x = this.x, y = this.y;
                int len = this.length;
                // 分 4 段绘制，颜色逐段变暗
                for (int i = 0; i < 4; i++) {
                    // Segment i spans len*i/4 to len*(i+1)/4 along the diagonal; with len 10 the
                    // break points are 0, 2, 5, 7, 10, so integer division still leaves the
                    // segments joined end to end.
                    g.setColor(colors[i]);
                    g.drawLine(x + len * i / 4, y - len * i / 4,
                            x + len * (i + 1) / 4, y - len * (i + 1) / 4);
                }
                break;
            }
            case 1: {
                // 短型：3 段灰色渐变
                int len = this.length;
                int[] colors = {0x929292, 0x6A6A6A, 0x5E5E5E};
                int x = this.x, y = this.y;
                for (int i = 0; i < 3; i++) {
                    g.setColor(colors[i]);
                    g.drawLine(x + len * i / 3, y - len * i / 3,
                            x + len * (i + 1) / 3, y - len * (i + 1) / 3);
                }
                break;
            }
        }
        // 更新位置
        this.x -= this.speed;
        this.y += this.speed;
        // The move uses speed before this increment, so the head moves 0, then 3, 6, 9... pixels
        // per frame on each axis.
        this.speed += 3; // 加速
        // 飞出屏幕则重置
        if (this.y > 208 + this.length || this.x < -this.length) {
            // The length margin in the test lets the whole tail leave the screen before the comet
            // respawns.
            reset();
        }
    }
}
