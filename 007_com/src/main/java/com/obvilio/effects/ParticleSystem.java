/*
 * Scatters 96 particles over a field a quarter larger than the screen; each render call steps
 * every particle with a target of (0, 0) and draws it, shifted so the extra margin is split evenly
 * past each edge.
 */
package com.obvilio.effects;

import javax.microedition.lcdui.Graphics;

public final class ParticleSystem {

    private int screenWidth; 
    private int screenHeight;
    private int worldWidth; 
    private int worldHeight; 
    private int offsetX;
    private int offsetY;

    private Particle[] particles;
    private int backgroundColor;
    private int frameCount; 
    private int lastFrame; 

    private static final int NUM_PARTICLES = 16 * 6;

    public ParticleSystem(int sW, int sH) {

        screenWidth = 240;
        screenHeight = 320;
        // 240 by 320 gives a 300 by 400 field and offsets of 30 and 40.
        worldWidth  = screenWidth  + (screenWidth  >> 2);
        worldHeight = screenHeight + (screenHeight >> 2);

        offsetX = (worldWidth - screenWidth) >> 1;
        offsetY = (worldHeight - screenHeight) >> 1;

        backgroundColor = 0xffffff;

        createParticles(NUM_PARTICLES);
    }

    private final void createParticles(int num) {

        particles = new Particle[NUM_PARTICLES];

        int count = 0;

        // A 4 by 4 grid of 75 by 100 cells with 6 particles each fills exactly 96 slots.
        int xDivisor = worldWidth / 4;
        int yDivisor = worldHeight / 4;
        int xOffset = 0;
        int yOffset = 0;

        for (int i = 0; i < 4; i++) {
            yOffset = i * yDivisor;
            xOffset = 0;

            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 6; k++) {

                    int px = xOffset + RandomUtil.randomInt(xDivisor);
                    int py = yOffset + RandomUtil.randomInt(yDivisor);

                    particles[count++] = new Particle(px, py);
                }

                xOffset += xDivisor;
            }
        }

        // Bounds are static in Particle, so the last system built sets them for all.
        Particle.setBounds(worldWidth, worldHeight);
    }

    public final void render(Graphics g) {

        int attractX = 0;
        int attractY = 0;

        // Clipping to the screen hides particles drawn in the margin.
        g.setClip(0, 0, screenWidth, screenHeight); 
        g.setColor(backgroundColor);

        int l = particles.length;
        for (int count = 0; count < l; count++) {
            particles[count].attractTo(attractX, attractY);
            particles[count].draw(g, offsetX, offsetY);
        }

        frameCount = 0;
        lastFrame = 0;
    }
}
