/*
 * Animates 24 sparks that rise from the bottom, sway on a 24-step sine wave and cycle through six
 * reds. Per-spark state lives in parallel arrays indexed by spark number. Each draw advances every
 * spark by one phase and moves it up by speed/24 pixels. A spark that passes the top returns to
 * the bottom at a new random x.
 */
package com.obvilio.effect;

import com.obvilio.ui.MessagePanel;

import javax.microedition.lcdui.Graphics;

// ============================================================================
// 红色火花雨效果
// 24 粒子从底部向上飘升，正弦左右摇摆，颜色变化
// ============================================================================
public final class SparkRain implements Effect {
    // 相位 0-23，每帧前进一相
    private int[] phase = new int[24];
    private int[] amplitude = new int[24];
    private int[] speed = new int[24];
    private int[] y = new int[24];     // 当前 y 坐标
    private int[] x = new int[24];     // 当前 x 坐标
    // 正弦查表（放大 10000 倍）
    private int[] sinTable = {0, 2588, 5000, 7071, 8660, 9658, 10000};
    // 颜色
    private int[] colors = {0xFF6600, 0xFF0000, 0xA90000, 0xA90000, 0x5C0000, 0x5C0000};
    private int[] colorIndex = new int[24];

    public SparkRain() {
        for (int i = 0; i < 24; i++) {
            phase[i] = i;
            y[i] = 208;      // SCREEN_H
            // i % 7 spreads the starting columns over 0..176 in steps of about 29, e.g. i = 3
            // gives 88.
            x[i] = (176 * (i % 7)) / 6; // 按 i % 7 横向分布
            colorIndex[i] = i;
            amplitude[i] = 0;
            speed[i] = 0;
        }
    }

    public final void setScroll(int x, int y) { /* 火花雨不随滚动而移动 */ }

    public final void draw(Graphics g) {
        for (int i = 0; i < 24; i++) {
            // Amplitude and speed start at 0, so spark i (i > 0) stays still until its phase wraps
            // to 0 after 24 - i frames, which staggers the launches.
            if (phase[i] == 0) {
                // 重置振幅和速度
                amplitude[i] = 5 + MessagePanel.randomPositive(8);
                speed[i] = 20 + MessagePanel.randomPositive(69);
            }

            // 四段查表得到一个完整周期的正弦摆动
            int swayX;
            // The seven table entries cover a quarter wave in 15-degree steps and are mirrored for
            // the rest; e.g. amplitude 8 gives 8*7071/10000 = 5 at phase 3 and -5 at phase 15.
            if (phase[i] < 6) {
                swayX = (amplitude[i] * sinTable[phase[i]]) / 10000;
            } else if (phase[i] < 12) {
                swayX = (amplitude[i] * sinTable[12 - phase[i]]) / 10000;
            } else if (phase[i] < 18) {
                swayX = -(amplitude[i] * sinTable[phase[i] - 12]) / 10000;
            } else {
                swayX = -(amplitude[i] * sinTable[24 - phase[i]]) / 10000;
            }

            // Speed is in 24ths of a pixel: speed 48 rises 2 pixels per frame, and the division
            // drops any remainder.
            y[i] -= speed[i] / 24;
            if (y[i] < 0) {
                y[i] += 208;
                x[i] = MessagePanel.randomPositive(176);
            }

            g.setColor(colors[colorIndex[i] % 6]);
            g.fillRect(x[i] + swayX, y[i], 2, 2);

            phase[i]++;
            if (phase[i] > 23) {
                phase[i] -= 24;
                colorIndex[i]++;
            }
        }
    }
}
