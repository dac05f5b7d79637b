/*
 * Animates 96 particles in a buffer a quarter larger than the 176x208 view and centred on it, so
 * dots can wrap out of sight. Each draw sets the clip and colour, then moves every particle toward
 * the scroll target and paints those that fall inside the view. setScroll supplies that target and
 * keeps only its x.
 */
package com.obvilio.effect;

import com.obvilio.ui.MessagePanel;

import javax.microedition.lcdui.Graphics;

// ============================================================================
// 粒子场背景效果
// 一组自引力运动的粒子在扩展区域内按网格随机分布，被滚动方向牵引
// ============================================================================
public final class ParticleField implements Effect {
    // 可视区域大小
    private int width, height;
    // 物理缓冲区
    private int bufferWidth, bufferHeight;
    // 可视偏移量
    private int offsetX, offsetY;
    // 粒子数组
    private Particle[] particles;
    // 可视粒子颜色（白色）
    private int color;
    // 方向控制
    private int scrollX, scrollY;

    public ParticleField(int unused1, int unused2) {
        this.width = 176;
        this.height = 208;
        // With the fixed view size the buffer is 220x260 and the offsets are 22 and 26, which puts
        // the view in the middle of the buffer.
        this.bufferWidth = this.width + (this.width >> 2);
        this.bufferHeight = this.height + (this.height >> 2);
        this.offsetX = (this.bufferWidth - this.width) >> 1;
        this.offsetY = (this.bufferHeight - this.height) >> 1;
        this.color = 0xFFFFFF;
        initParticles(96);
    }

    private void initParticles(int count) {
        Particle[] particles = new Particle[96];
        int index = 0;
        // 在缓冲区内随机分布粒子
        int cellW = this.bufferWidth / 4;
        int cellH = this.bufferHeight / 4;
        // A 4x4 grid of 55x65-pixel cells with 6 particles per cell fills exactly the 96 slots,
        // which spreads the dots over the whole buffer.
        for (int gy = 0; gy < 4; gy++) {
            int baseY = gy * cellH;
            int baseX = 0;
            for (int gx = 0; gx < 4; gx++) {
                // 每个网格放置 6 个粒子
                for (int k = 0; k < 6; k++) {
                    int rx = baseX + MessagePanel.randomPositive(cellW);
                    int ry = baseY + MessagePanel.randomPositive(cellH);
                    particles[index++] = new Particle(rx, ry);
                }
                baseX += cellW;
            }
        }
        this.particles = particles;
        // Particle holds the area in static fields, so this call also sets the wrap bounds for
        // every other Particle.
        Particle.setArea(this.bufferWidth, this.bufferHeight);
    }

    public final void draw(Graphics g) {
        g.setClip(0, 0, this.width, this.height);
        g.setColor(this.color);

        Particle[] particles = this.particles;
        int scrollX = this.scrollX;
        int scrollY = this.scrollY;
        int offX = this.offsetX;
        int offY = this.offsetY;
        int w = this.width;
        int h = this.height;

        for (int k = 0; k < particles.length; k++) {
            Particle p = particles[k];
            p.moveTowards(scrollX, scrollY);
            p.draw(g, offX, offY, w, h);
        }
    }

    public final void setScroll(int x, int y) {
        this.scrollX = x;
        this.scrollY = 0; // 只使用 x，y 固定为 0
    }
}
