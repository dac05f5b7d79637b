/*
 * Full-screen canvas that runs the startup splash sequence, moves a fixed-point camera toward a
 * sprite or an explicit target across a map, and turns key presses into bit flags. paint sets the
 * small system font, stores its height in a static field and hands the frame to the MainCanvas
 * renderer. drawSplash is called repeatedly and moves to the next stage based on elapsed time. The
 * camera methods share cameraX and cameraY, and every move passes through clampCamera. Each key
 * press updates keyState and also enters a static three-slot ring buffer that pollKey drains.
 */
package com.obvilio.engine;

import com.obvilio.sprite.MainCanvas;
import com.obvilio.sprite.Sprite;
import com.obvilio.ui.ResourceReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
   private MainCanvas renderer;
   public GameMIDlet midlet;
   /**
    * Set by drawSplash to the Graphics it was last given; it is static, so every instance shares
    * it.
    */
   public static Graphics currentGraphics;
   private boolean painting;
   /**
    * Height of the font chosen in paint, refreshed on every paint.
    */
   public static int fontHeight;
   // Camera position in fixed point (10 fractional bits)
   public int cameraX;
   public int cameraY;
   /**
    * Screen width and height in fixed point, set in the constructor: 176 << 10 = 180224 and 208 <<
    * 10 = 212992.
    */
   private int worldWidthFixed;
   private int worldHeightFixed;
   /**
    * Per-call step computed by followTarget, either 0 or plus or minus 10240, which is 10 pixels.
    */
   private int velocityX;
   private int velocityY;
   private int targetX;
   private int targetY;
   /**
    * When true, followTarget and isSettled aim at targetX and targetY instead of the sprite.
    */
   private boolean targetSet;
   /**
    * Splash stage from 0 to 4, advanced by drawSplash; stageStartTime marks when the current stage
    * began.
    */
   private int stage;
   private long stageStartTime;
   private long currentTime;
   /**
    * Number of sixths of the last logo's width revealed in stage 3, rising from 2 to 6.
    */
   private byte logoProgress;
   private long lastStepTime;
   private static Image[] logoImages = new Image[4];
   /**
    * Bit flag of the last pressed key, or 0 after a release or an unmapped key.
    */
   private int keyState;
   // Ring buffer of pressed keys
   private static int[] keyBuffer = new int[3];
   /**
    * keyWriteIndex is the next slot to fill and keyReadIndex the next slot to read; equal indices
    * mean empty, so at most two unread keys are held.
    */
   private static int keyWriteIndex;
   private static int keyReadIndex = 0;

   static {
      keyWriteIndex = 0;
   }

   protected GameCanvas(GameMIDlet midlet) {
      setFullScreenMode(true);
      this.renderer = new MainCanvas(this);
      this.midlet = midlet;
      this.painting = false;
      this.worldWidthFixed = 180224;
      this.worldHeightFixed = 212992;
   }

   /**
    * Compares whole pixels, so any fraction below 1024 is ignored; mapWidth and mapHeight are in
    * pixels, not fixed point.
    */
   public final boolean isCameraAt(int mapWidth, int mapHeight) {
      int cameraPixelX = this.cameraX >> 10;
      int cameraPixelY = this.cameraY >> 10;
      int targetPixelX = this.targetX >> 10;
      int targetPixelY = this.targetY >> 10;
      // The target is clamped with clampCamera's bounds, so a target near a map edge still
      // compares equal to the clamped camera.
      targetPixelX = Math.max(Math.min(targetPixelX, mapWidth - 176 - 3), 3);
      targetPixelY = Math.max(Math.min(targetPixelY, mapHeight - 163 - 3), 3);
      return cameraPixelX == targetPixelX && cameraPixelY == targetPixelY;
   }

   public final void setTarget(int x, int y) {
      this.targetX = x;
      this.targetY = y;
      this.targetSet = true;
   }

   public final boolean isTargetSet() {
      return this.targetSet;
   }

   public final void clearTarget() {
      this.targetSet = false;
   }

   /**
    * The painting flag is true only while renderFrame runs. Font.getFont(0, 0, 8) is the system
    * face in plain style and small size.
    */
   public final void paint(Graphics g) {
      this.painting = true;
      g.setFont(Font.getFont(0, 0, 8));
      fontHeight = g.getFont().getHeight();
      this.renderer.renderFrame(g);
      this.painting = false;
   }

   /**
    * Jumps straight to the sprite's position without stepping, drops any explicit target, zeroes
    * velocity and then clamps.
    */
   public final void snapCamera(Sprite sprite, int mapWidth, int mapHeight) {
      this.targetSet = false;
      this.cameraX = sprite.getDrawX(this.worldWidthFixed);
      this.cameraY = sprite.getDrawY(this.worldHeightFixed);
      this.velocityX = this.velocityY = 0;
      this.clampCamera(mapWidth, mapHeight);
   }

   /**
    * Checks only the horizontal axis, and mapWidthFixed is in fixed point, unlike the pixel sizes
    * the other camera methods take.
    */
   public final boolean isSettled(Sprite sprite, int mapWidthFixed) {
      int destX;
      if (this.targetSet) {
         destX = this.targetX;
      } else {
         destX = sprite.getDrawX(this.worldWidthFixed);
      }

      // Within 5 fixed-point pixels (5120 = 5 << 10) of the left or right edge counts as settled,
      // because clampCamera may keep the camera from ever reaching destX there.
      if (mapWidthFixed - this.worldWidthFixed - this.cameraX < 5120 || this.cameraX < 5120) {
         return true;
      } else {
         return destX == this.cameraX;
      }
   }

   /**
    * Moves each axis at most 10 pixels (10240) per call and snaps once within that distance. For
    * example, a camera at 0 with destination 25600 (25 px) goes to 10240, then 20480, then 25600
    * over three calls, before clamping.
    */
   public final void followTarget(Sprite sprite, int mapWidth, int mapHeight) {
      int destX;
      int destY;
      if (this.targetSet) {
         destX = this.targetX;
         destY = this.targetY;
      } else {
         destX = sprite.getDrawX(this.worldWidthFixed);
         destY = sprite.getDrawY(this.worldHeightFixed);
      }

      this.velocityX = this.velocityY = 0;
      if (this.cameraX < destX) {
         if (destX - this.cameraX > 10240) {
            this.velocityX = 10240;
         } else {
            this.cameraX = destX;
         }
      } else if (this.cameraX > destX) {
         if (this.cameraX - destX > 10240) {
            this.velocityX = -10240;
         } else {
            this.cameraX = destX;
         }
      }

      if (this.cameraY < destY) {
         if (destY - this.cameraY > 10240) {
            this.velocityY = 10240;
         } else {
            this.cameraY = destY;
         }
      } else if (this.cameraY > destY) {
         if (this.cameraY - destY > 10240) {
            this.velocityY = -10240;
         } else {
            this.cameraY = destY;
         }
      }

      this.cameraX += this.velocityX;
      this.cameraY += this.velocityY;
      this.clampCamera(mapWidth, mapHeight);
   }

   /**
    * Truncates to whole pixels and keeps the left and top edges between 3 and the map size minus
    * 179 for width or minus 166 for height. On a 400-pixel-wide map the X limit is 221. If the map
    * is too small, Math.max wins and the camera sits at 3.
    */
   private void clampCamera(int mapWidth, int mapHeight) {
      int pixelX = this.cameraX >> 10;
      int pixelY = this.cameraY >> 10;
      pixelX = Math.max(Math.min(pixelX, mapWidth - 176 - 3), 3);
      pixelY = Math.max(Math.min(pixelY, mapHeight - 163 - 3), 3);
      this.cameraX = pixelX << 10;
      this.cameraY = pixelY << 10;
   }

   /**
    * Called once per frame; each stage draws, then checks elapsed time against 1700 ms before
    * moving on.
    */
   public final void drawSplash(Graphics g) {
      currentGraphics = g;
      g.setClip(0, 0, 176, 208);
      // Stage 0 draws nothing: it loads the renderer's resources and the four logo frames from one
      // resource file, then starts the clock.
      if (this.stage == 0) {
         this.renderer.loadResources();

         for(int i = 0; i < 4; ++i) {
            logoImages[i] = ResourceReader.loadImage("/res/logo.bin", i);
         }

         ++this.stage;
         this.stageStartTime = MainCanvas.nowMillis();
      } else if (this.stage == 1) {
         // Anchor 17 is HCENTER|TOP, which centres the image on x = 88; the y value centres it
         // vertically on the 208-pixel screen.
         g.drawImage(logoImages[0], 88, (208 - logoImages[0].getHeight()) / 2, 17);
         this.currentTime = MainCanvas.nowMillis();
         if (this.currentTime - this.stageStartTime > 1700L) {
            ++this.stage;
            this.stageStartTime = MainCanvas.nowMillis();
            // Each logo reference is cleared after its stage, so the image can be collected.
            logoImages[0] = null;
         }
      } else if (this.stage == 2) {
         g.setColor(16777215);
         g.fillRect(0, 0, 176, 208);
         g.drawImage(logoImages[1], 6, 6, 20);
         g.drawImage(logoImages[2], 88, (208 - logoImages[2].getHeight()) / 2, 17);
         g.setColor(155, 166, 173);
         g.drawString("星海互动代理发行", 88, (208 - logoImages[2].getHeight()) / 2 + logoImages[2].getHeight() + 2, 17);
         this.currentTime = MainCanvas.nowMillis();
         if (this.currentTime - this.stageStartTime > 1700L) {
            ++this.stage;
            this.stageStartTime = MainCanvas.nowMillis();
            this.lastStepTime = MainCanvas.nowMillis();
            logoImages[1] = null;
            logoImages[2] = null;
            // The reveal starts with a third of the width already visible.
            this.logoProgress = 2;
         }
      } else if (this.stage == 3) {
         g.setColor(16777215);
         g.fillRect(0, 0, 176, 208);
         // Reveal the logo progressively from left to right
         g.setClip((176 - logoImages[3].getWidth()) / 2, (208 - logoImages[3].getHeight()) / 2, logoImages[3].getWidth() * this.logoProgress / 6, logoImages[3].getHeight());
         g.drawImage(logoImages[3], (176 - logoImages[3].getWidth()) / 2, (208 - logoImages[3].getHeight()) / 2, 20);
         this.currentTime = MainCanvas.nowMillis();
         // Progress rises by one sixth whenever more than 1 ms has passed since the last step. A
         // 120-pixel logo therefore shows 40, 60, 80, 100 and then 120 pixels over a few frames.
         if (this.currentTime - this.lastStepTime > 1L) {
            this.lastStepTime = this.currentTime;
            ++this.logoProgress;
            if (this.logoProgress > 6) {
               this.logoProgress = 6;
            }
         }

         if (this.currentTime - this.stageStartTime > 1700L) {
            ++this.stage;
            logoImages[3] = null;
         }
      } else if (this.stage == 4) {
         // Stage 4 never advances: the loading bar is drawn and startLoading is invoked on every
         // call for as long as drawSplash is called.
         MainCanvas.drawLoadingBar(g);
         this.renderer.startLoading();
      }

   }

   /**
    * Maps device codes to one bit flag. Codes 48 to 57, 35 and 42 are the standard number, pound
    * and star keys. Unmapped codes yield 0, which is still buffered.
    */
   public final void keyPressed(int keyCode) {
      switch (keyCode) {
         case -7:
            this.keyState = 131072;
            break;
         case -6:
            this.keyState = 65536;
            break;
         case -5:
         case 53:
            this.keyState = 16;
            break;
         case -4:
         case 5:
         case 54:
            this.keyState = 2;
            break;
         case -3:
         case 2:
         case 52:
            this.keyState = 1;
            break;
         case -2:
         case 6:
         case 56:
            this.keyState = 8;
            break;
         case -1:
         case 1:
         case 50:
            this.keyState = 4;
            break;
         case 35:
            this.keyState = 64;
            break;
         case 42:
            this.keyState = 32;
            break;
         case 48:
            this.keyState = 128;
            break;
         case 49:
            this.keyState = 256;
            break;
         case 51:
            this.keyState = 1024;
            break;
         case 55:
            this.keyState = 8192;
            break;
         case 57:
            this.keyState = 32768;
            break;
         default:
            this.keyState = 0;
      }

      // The two soft-key flags are also passed to the renderer at once, before buffering.
      if (this.keyState == 65536) {
         this.renderer.onPrimaryKey();
      } else if (this.keyState == 131072) {
         this.renderer.onSecondaryKey();
      }

      // Example with the read index at 0: three presses fill slots 0, 1 and 2 and wrap the write
      // index to 0. That equals the read index, so it moves to 1 and only the last two presses
      // remain.
      keyBuffer[keyWriteIndex] = this.keyState;
      ++keyWriteIndex;
      if (keyWriteIndex >= 3) {
         keyWriteIndex = 0;
      }

      // Buffer full: drop the oldest key
      if (keyWriteIndex == keyReadIndex) {
         ++keyReadIndex;
         if (keyReadIndex >= 3) {
            keyReadIndex = 0;
         }
      }

   }

   /**
    * Clears only the held state; keys already in the buffer stay queued.
    */
   public final void keyReleased(int keyCode) {
      this.keyState = 0;
   }

   /**
    * Equal indices mean empty, so this discards any queued keys.
    */
   public final void resetKeyBuffer() {
      keyReadIndex = 0;
      keyWriteIndex = 0;
   }

   /**
    * Returns 0 when the buffer is empty, the same value an unmapped key stores, so callers cannot
    * tell the two apart.
    */
   public final int pollKey() {
      if (keyWriteIndex == keyReadIndex) {
         return 0;
      } else {
         int key = keyBuffer[keyReadIndex];
         ++keyReadIndex;
         if (keyReadIndex == 3) {
            keyReadIndex = 0;
         }

         return key;
      }
   }

   public final int getKeyState() {
      return this.keyState;
   }

   public final void clearKeyState() {
      this.keyState = 0;
   }

   /**
    * Passes the hide event to the renderer; showNotify does nothing.
    */
   protected final void hideNotify() {
      this.renderer.resumeGame();
   }

   protected final void showNotify() {
   }
}
