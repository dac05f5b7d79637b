/*
 * Contract for background effects: the host passes scroll offsets through setScroll and calls draw
 * to paint a frame, which in these effects also advances the animation.
 */
package com.obvilio.effect;

import javax.microedition.lcdui.Graphics;

// ============================================================================
// 视觉效果基础接口
// 所有背景效果实现此接口
// ============================================================================
public interface Effect {
    void setScroll(int x, int y);
    void draw(Graphics g);
}
