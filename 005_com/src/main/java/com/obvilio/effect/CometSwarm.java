/*
 * Owns 20 Comet instances and draws them in order on each call. Every comet moves and respawns
 * itself, so the swarm keeps no timing state and ignores scroll input.
 */
package com.obvilio.effect;

import javax.microedition.lcdui.Graphics;

// ============================================================================
// 彗星群效果
// 20 个彗星从屏幕上边或右边斜向左下穿过屏幕
// 彗星由逐渐变色的线段组成
// 速度越来越快，自动回收到边缘重新发射
// ============================================================================
public final class CometSwarm implements Effect {
    private Comet[] comets;

    public CometSwarm() {
        comets = new Comet[20];
        for (int i = 0; i < 20; i++) {
            comets[i] = new Comet();
        }
    }

    public final void setScroll(int x, int y) { /* 彗星不随滚动而移动 */ }

    public final void draw(Graphics g) {
        for (int i = 0; i < 20; i++) {
            comets[i].draw(g);
        }
    }
}
