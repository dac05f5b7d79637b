/*
 * Animates 100 small red squares that rise, fade and reappear, drawn relative to a moving view
 * offset. One shared instance holds parallel arrays of x, y, sideways sway and red level. update
 * moves the squares and wraps them around the view, and paint draws them. The instance is dropped
 * with release.
 */
package com.obvilio.util;

import javax.microedition.lcdui.Graphics;

public final class Snowfall {
   private static Snowfall instance;
   private int width;
   private int height;
   private int micx;
   private int micy;
   private int[] rx;
   private int[] ry;
   private int[] rs;
   private int[] ra;

   public static final void release() {
      instance = null;
   }

   /**
    * The first call builds a 240 by 320 instance whatever sizes are passed. Later calls return
    * that same instance until release is called.
    */
   public static final Snowfall getInstance(int width, int height) {
      if(instance == null) {
         instance = new Snowfall(240, 320);
         instance.width = 240;
         instance.height = 320;
      }

      return instance;
   }

   public final void update(int x, int y) {
      // Stores the view offset. paint subtracts it to turn positions into screen coordinates.
      micx = x;
      micy = y;

      for(int i = 0; i < 100; ++i) {
         int[] xs = rx;
         // drift sideways in the direction of the flake's current sway
         int moved = xs[i] + ResourceReader.nextRandomBelow(3) * (rs[i] < 0?-1:(rs[i] == 0?0:1));
         xs[i] = moved;
         // Each update moves a square 5 pixels up. Once it is above the bottom of the view, its
         // red level drops by 5, and it respawns when that level reaches 50 or less.
         ry[i] -= 5;
         if(ra[i] > 50) {
            if(ry[i] < micy + height) {
               ra[i] -= 5;
            }
         } else {
            respawn(i);
         }

         // The sway counts toward zero. At zero a new random sway is drawn, so drift direction
         // changes over time.
         if(rs[i] > 0) {
            --rs[i];
         } else if(rs[i] < 0) {
            ++rs[i];
         } else {
            rs[i] = GraphicsUtil.nextRandomInt() % 22;
         }

         // Wraps x so each square stays within the 240-pixel span starting at micx.
         if(rx[i] < micx) {
            rx[i] = micx + 240;
         } else if(rx[i] > micx + 240) {
            rx[i] = micx;
         }
      }

   }

   public final void paint(Graphics g) {
      g.setClip(0, 0, width, height);

      for(int i = 0; i < 100; ++i) {
         g.setColor(ra[i], 0, 0);
         g.fillRect(rx[i] - 1 - micx, ry[i] - 1 - micy, 2, 2);
      }

   }

   private void respawn(int i) {
      rx[i] = GraphicsUtil.nextRandomInt() % width + micx;
      // Starts the square one to two view heights below the view top, at full red, so it rises
      // into sight.
      ry[i] = (height << 1) + GraphicsUtil.nextRandomInt() % height + micy;
      ra[i] = 255;
   }

   private Snowfall(int width, int height) {
      this.width = width;
      this.height = height;
      rx = new int[100];
      ry = new int[100];
      rs = new int[100];
      ra = new int[100];

      for(int i = 0; i < 100; ++i) {
         respawn(i);
      }

   }
}
