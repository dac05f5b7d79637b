/*
 * Animates a fixed pool of 100 red 2x2 particles that rise from below a 240x320 view, drift
 * sideways, fade once inside the view and respawn below it when dim. One shared instance comes
 * from getInstance. Each frame, update takes the current view offset and moves the particles in
 * world coordinates, and render draws them relative to that same offset.
 */
package com.obvilio.effects;

import javax.microedition.lcdui.Graphics;

public final class RisingParticles {
    /**
     * Per-particle state in parallel arrays indexed 0 to 99: world position, a countdown that sets
     * the drift direction, and the red intensity.
     */
    private int[] xs;
    private int[] ys;
    private int[] speeds;
    private int[] shades;
    private int width;
    private int height;
    private static RisingParticles instance;
    private int offsetX;
    private int offsetY;

    private RisingParticles(int width, int height) {
        this.width = width;
        this.height = height;
        this.xs = new int[100];
        this.ys = new int[100];
        this.speeds = new int[100];
        this.shades = new int[100];

        for(int index = 0; index < 100; ++index) {
            resetParticle(index);
        }

    }

    /**
     * Respawns below the visible band by 2*height plus a random part, so the particle rises
     * through empty space before it shows, and restores full red 255.
     */
    private void resetParticle(int index) {
        xs[index] = Painter.nextRandom()%this.width + offsetX;
        ys[index] = 2*this.height + Painter.nextRandom() % this.height + this.offsetY;
        shades[index] = 255;
    }

    public static final void clearInstance() {
        instance = null;
    }

    public static final RisingParticles getInstance(int width, int height) {
        if(instance == null) {
            // The arguments are ignored: the one instance is always built for 240x320, and later
            // calls return it unchanged until clearInstance.
            instance = new RisingParticles(240, 320);
            instance.width = 240;
            instance.height = 320;
        }

        return instance;
    }

    public final void update(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;

        for(int index = 0; index < 100; ++index) {
            // the random drift is drawn every frame, its sign follows the speed
            int drift = ResourceReader.randomInt(3);
            if(this.speeds[index] < 0) {
                drift = -drift;
            } else if(this.speeds[index] == 0) {
                drift = 0;
            }
            xs[index] += drift;
            // Each call lifts every particle 5 pixels. Fading starts only once the particle is
            // above the view's bottom edge. At 5 per call, a shade of 255 falls to 50 after 41
            // calls, and the next call respawns the particle.
            ys[index] -= 5;
            if(this.shades[index] > 50) {
                if(this.ys[index] < this.offsetY + this.height) {
                    this.shades[index] -= 5;
                }
            } else {
                this.resetParticle(index);
            }

            // speeds counts toward zero by one per call, so a drift direction lasts that many
            // calls; at zero it is reloaded from nextRandom() % 22.
            if(this.speeds[index] > 0) {
                --this.speeds[index];
            } else if(this.speeds[index] < 0) {
                ++this.speeds[index];
            } else {
                this.speeds[index] = Painter.nextRandom() % 22;
            }

            // Horizontal wrap keeps x within offsetX..offsetX+width.
            if(this.xs[index] < this.offsetX) {
                this.xs[index] = this.offsetX + this.width;
            } else if(this.xs[index] > this.offsetX + this.width) {
                this.xs[index] = this.offsetX;
            }
        }

    }

    public final void render(Graphics g) {
        g.setClip(0, 0, this.width, this.height);

        for(int index = 0; index < 100; ++index) {
            // Only the red channel varies, so fading darkens toward black; subtracting the offset
            // turns world positions into screen positions, and the -1 centres the 2x2 square.
            g.setColor(this.shades[index], 0, 0);
            g.fillRect(this.xs[index] - 1 - this.offsetX, this.ys[index] - 1 - this.offsetY, 2, 2);
        }

    }
}
