/*
 * A square dot moved in 10-bit fixed point. attractTo takes three times the target minus the
 * velocity, adds gravity on y, scales by inverse mass into velocity, then moves the dot and wraps
 * it inside bounds that setBounds sets for all particles, so setBounds must run before stepping.
 */
package com.obvilio.effects;

import javax.microedition.lcdui.Graphics;

final class Particle {

    private int m;
    private int py;
    private int gravity;

    // positions and velocities are fixed-point values with 10 fractional bits
    private int x;
    private int y;
    private int vx;
    private int vy;

    private static int maxX;
    private static int maxY;

    Particle(int px, int py) {
        x = px << 10;
        y = py << 10;

        vx = 0;
        vy = 0;

        // Mass lies in 3.0 to 9.0; size is 1 pixel below 6.0, else 2.
        int mass = 3 * 1024 + RandomUtil.randomInt(3 * 2 * 1024);

        gravity = mass;
        gravity <<= 1;

        // Inverse mass: mass 4096 (4.0) gives 256 (0.25).
        m = 1024 * 1024 / mass;
        this.py = mass / (3 * 1024);
    }

    final void draw(Graphics g, int xBound, int yBound) {

        g.fillRect((x >> 10) - xBound, (y >> 10) - yBound, py, py);
    }

    final void attractTo(int px, int py) {

        px <<= 10;
        py <<= 10;

        px -= vx;
        py -= vy;

        px *= 3;
        py *= 3;

        py += gravity;

        px *= m;
        px >>= 10;

        py *= m;
        py >>= 10;

        vx += px;
        vy += py;

        x += vx;
        y += vy;

        if (x < 0) x += maxX;
        else if (x > maxX) x = 0;

        if (y < 0) y += maxY;
        else if (y > maxY) y = 0;
    }

    static final void setBounds(int sX, int sY) {
        maxX = sX << 10;
        maxY = sY << 10;
    }

}
