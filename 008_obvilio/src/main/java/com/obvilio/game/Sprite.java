/*
 * Moves a sprite in fixed-point world coordinates (1024 units per pixel) and takes its collision
 * boxes and animation timing from the current SpriteSheet entry. Frame flags pick the entry and
 * mirroring, and applyFlags recomputes every box from them. load or placeAt sets the starting
 * state; attach must run before update, draw or the tile checks, because it supplies the tile map
 * they read. Each update copies speed into velocity and adds velocity to position; subclasses can
 * call the four tile checks in between to clip velocity against solid cells.
 */
package com.obvilio.game;

import com.obvilio.engine.SpriteSheet;
import com.obvilio.engine.TileMap;
import com.obvilio.util.GameUtil;
import com.obvilio.util.StreamUtil;
import javax.microedition.lcdui.Graphics;

/**
 * Base class for all game sprites with position, velocity, animation, and collision support.
 */
public class Sprite {
   // Sprite behavior flags
   private static final int FLAG_MIRROR_H = 0x80000000;
   /**
    * Bit 30, set by load from bit 0x40 of byte 5; the horizontal flag is the sign bit, so a
    * horizontally mirrored frameFlags value is negative.
    */
   private static final int FLAG_MIRROR_V = 0x40000000;
   /**
    * The low 16 bits select the sheet entry used for bounds and frame duration.
    */
   private static final int MASK_FRAME = 0xffff;
   /**
    * Any of the top four bits sets flipped, so a vertical mirror alone also marks the sprite
    * flipped.
    */
   private static final int MASK_TRANSFORM = 0xf0000000;

   public boolean active;
   protected int typeId;
   public int layer;
   protected int frameFlags;
   protected int frameIndex;
   protected SpriteSheet frameSet;

   /**
    * Pixel offsets from worldX >> 10 and worldY >> 10, refreshed by applyFlags; the alt bounds
    * serve collidesWith mode 1 and the hit bounds serve draw culling.
    */
   protected int boundLeft;
   protected int boundTop;
   protected int boundRight;
   protected int boundBottom;
   protected int altBoundLeft;
   protected int altBoundTop;
   protected int altBoundRight;
   protected int altBoundBottom;
   protected int hitLeft;
   protected int hitTop;
   protected int hitRight;
   protected int hitBottom;
   protected int frameTick;
   private short frameDuration;
   protected boolean flipped;
   private boolean finished;
   protected int blinkTimer;
   /**
    * When true the animation loops; when false advanceFrame holds on the last tick and sets
    * finished.
    */
   protected boolean running;
   private int renderFlags;
   public int worldX;
   public int worldY;
   public int velocityX;
   public int velocityY;
   /**
    * update overwrites velocity with speed each tick, so the tile checks clip only this tick's
    * movement and zero speed to stop later ticks.
    */
   public int speedY;
   public int speedX;
   public int accelX;
   public int accelY;
   public int limitX;
   public int limitY;

   /**
    * Null until attach runs; draw and the tile checks dereference it.
    */
   private TileMap tileMap;
   protected GameScreen context;
   protected GameScene level;

   /**
    * Constructor
    * @param type Sprite type ID
    * @param frames Sprite frame set
    */
   public Sprite(int type, SpriteSheet frames) {
      typeId = type;
      frameSet = frames;
      active = false;
   }

   /**
    * Load sprite data from bytes
    * @param data Byte array containing sprite data
    * @return true if loaded successfully
    */
   public boolean load(byte[] data) {
      // Bytes 1–2 and 3–4 are pixel coordinates shifted into fixed point, e.g. x = 100 becomes
      // 102400.
      worldX = StreamUtil.bytesToInt(data, 1, 2) << 10;
      worldY = StreamUtil.bytesToInt(data, 3, 2) << 10;
      renderFlags = data[6];

      // Parse sprite flags from byte 5
      int flags = data[5] & 0x3f;
      if ((data[5] & 0x80) != 0) {
         flags |= FLAG_MIRROR_H;
      }
      if ((data[5] & 0x40) != 0) {
         flags |= FLAG_MIRROR_V;
      }

      applyFlags(flags);

      // Sprites of type 14 start at a random animation tick
      if (typeId == 14) {
         // Runs after applyFlags, which has just reset frameTick to 0; the start tick comes from
         // GameUtil.random applied to the duration of entry 1 in sheet slot 14.
         frameTick = GameUtil.random(SpriteSheet.getSlot(14).getEntryFrame(1));
      }

      // Initialize physics/state
      velocityY = 0;
      velocityX = 0;
      speedY = 0;
      speedX = 0;
      accelY = 0;
      accelX = 0;
      // 15360 fixed-point units equal 15 pixels.
      limitY = 15360;  // 15 * 1024
      limitX = 15360;
      blinkTimer = 0;
      running = true;

      return true;
   }

   /**
    * Unlike load, x and y are taken as fixed-point already and are not shifted.
    */
   public void placeAt(int flags, int x, int y) {
      worldX = x;
      worldY = y;
      renderFlags = 0;
      velocityY = 0;
      velocityX = 0;
      speedY = 0;
      speedX = 0;
      accelY = 0;
      accelX = 0;
      limitY = 15360;
      limitX = 15360;
      blinkTimer = 0;
      running = true;
      applyFlags(flags);
   }

   /**
    * Returns this so creation and attachment can be chained.
    */
   public Sprite attach(GameScene scene, int slot) {
      layer = slot;
      active = true;
      level = scene;
      context = level.getEngine();
      tileMap = level.getCamera();
      return this;
   }

   public final void removeFromLevel() {
      level.removeSprite(layer);
   }

   public final void applyFlags(int flags) {
      frameFlags = flags;
      int frameIdx = frameFlags & MASK_FRAME;

      // Out-of-range indexes return after frameFlags is stored, leaving the previous frame's
      // bounds, duration and tick in place.
      if (frameIdx < 0 || frameIdx > frameSet.getEntryCount()) {
         return;
      }

      // Set horizontal bounds (handle mirror flag)
      if ((frameFlags & FLAG_MIRROR_H) == 0) {
         boundLeft = frameSet.entryIds[frameIdx];
         boundRight = frameSet.entryGroups[frameIdx];
         hitLeft = frameSet.boundsLeft;
         hitRight = frameSet.boundsRight;
         altBoundLeft = frameSet.entryExtraX[frameIdx];
         altBoundRight = frameSet.entryExtraY[frameIdx];
      } else {
         boundLeft = -frameSet.entryGroups[frameIdx];
         boundRight = -frameSet.entryIds[frameIdx];
         hitLeft = -frameSet.boundsRight;
         hitRight = -frameSet.boundsLeft;
         altBoundLeft = -frameSet.entryExtraY[frameIdx];
         altBoundRight = -frameSet.entryExtraX[frameIdx];
      }

      // Set vertical bounds (handle mirror flag)
      if ((frameFlags & FLAG_MIRROR_V) == 0) {
         boundTop = frameSet.entryLinks[frameIdx];
         boundBottom = frameSet.entryStates[frameIdx];
         hitTop = frameSet.boundsTop;
         hitBottom = frameSet.boundsBottom;
         altBoundTop = frameSet.entryExtraW[frameIdx];
         altBoundBottom = frameSet.entryExtraH[frameIdx];
      } else {
         boundTop = -frameSet.entryStates[frameIdx];
         boundBottom = -frameSet.entryLinks[frameIdx];
         hitTop = frameSet.boundsBottom;
         hitBottom = -frameSet.boundsTop;
         altBoundTop = -frameSet.entryExtraH[frameIdx];
         altBoundBottom = -frameSet.entryExtraW[frameIdx];
      }

      // Choosing a frame always restarts its animation at tick 0.
      frameDuration = frameSet.getEntryFrame(frameIdx);
      frameTick = 0;
      finished = false;
      frameIndex = frameIdx;
      flipped = (frameFlags & MASK_TRANSFORM) != 0;
   }

   public final void advanceFrame() {
      // With a duration of 4, a looping sprite counts 1, 2, 3 and then wraps to 0; a non-running
      // one stays at 3 and reports finished.
      if (++frameTick >= frameDuration) {
         if (running) {
            frameTick = 0;
         } else {
            --frameTick;
            finished = true;
         }
      }
   }

   public final boolean isFinished() {
      return finished;
   }

   public void update() {
      advanceFrame();
      velocityX = speedX;
      velocityY = speedY;
      speedX = speedX;
      speedY = speedY;
      worldX += velocityX;
      worldY += velocityY;
   }

   public void onTick() {
      // Hook for subclasses
   }

   public void draw(Graphics g, int offsetX, int offsetY) {
      boolean shouldDraw = true;

      if (blinkTimer == 0) {
         shouldDraw = true;
      } else {
         // While blinking, draw only on odd remaining ticks
         blinkTimer--;
         // The timer is decremented first, so a timer of 4 draws on 3 and 1 and hides on 2 and 0.
         shouldDraw = blinkTimer > 0 && (blinkTimer & 1) != 0;
      }

      if (shouldDraw) {
         int screenX = (worldX >> 10) - offsetX;
         int screenY = (worldY >> 10) - offsetY;

         // Visibility culling
         if (screenX + hitRight < 0 || screenX + hitLeft > 240) {
            return;
         }
         if (screenY + hitBottom < 0 || screenY + hitTop > 320) {
            return;
         }

         // Draw sprite frame
         frameSet.drawEntry(g, screenX, screenY, frameFlags, frameTick, renderFlags);

         // Draw foreground tiles for map-limited sprites
         if (typeId <= 10) {
            int spriteWorldX = worldX >> 10;
            int spriteWorldY = worldY >> 10;

            int startTileX = (spriteWorldX + hitLeft) / tileMap.tileWidth;
            int endTileX = (spriteWorldX + hitRight - 1) / tileMap.tileWidth;
            int startTileY = (spriteWorldY + hitTop) / tileMap.tileHeight;
            int endTileY = (spriteWorldY + hitBottom - 1) / tileMap.tileHeight;

            int mapIndex = tileMap.mapCols;
            byte[] tiles = tileMap.getTileIndices();

            for (int ty = startTileY; ty <= endTileY; ty++) {
               for (int tx = startTileX; tx <= endTileX; tx++) {
                  if (ty * mapIndex + tx < tiles.length && tiles[ty * mapIndex + tx] != -1) {
                     boolean behind = false;
                     for (int checkY = ty; checkY < endTileY; checkY++) {
                        if (tileMap.getPhysicsCell(tx, checkY) == 4) {
                           behind = true;
                           break;
                        }
                     }
                     if (!behind) {
                        tileMap.drawTile(g, tx, ty);
                     }
                  }
               }
            }
         }
      }
   }

   public final boolean overlaps(int x1, int y1, int x2, int y2) {
      // A zero-width or zero-height box on either side never overlaps.
      if (boundLeft == boundRight || boundTop == boundBottom || x1 == x2 || y1 == y2) {
         return false;
      }

      int bleft = (worldX >> 10) + boundLeft;
      int bright = (worldX >> 10) + boundRight;
      int btop = (worldY >> 10) + boundTop;
      int bbottom = (worldY >> 10) + boundBottom;

      // Edges are inclusive, so boxes that share a pixel edge count as overlapping.
      return bright >= x1 && bleft <= x2 && bbottom >= y1 && btop <= y2;
   }

   protected final boolean collidesWith(Sprite other, int mode) {
      int left, right, top, bottom;

      // Mode 0 uses this sprite's main bounds and mode 1 its alt bounds; any other mode gives an
      // empty box and returns false. The box is always tested against the other sprite's main
      // bounds.
      if (mode == 0) {
         left = boundLeft;
         right = boundRight;
         top = boundTop;
         bottom = boundBottom;
      } else if (mode == 1) {
         left = altBoundLeft;
         right = altBoundRight;
         top = altBoundTop;
         bottom = altBoundBottom;
      } else {
         left = 0;
         right = 0;
         top = 0;
         bottom = 0;
      }

      if (left == right || top == bottom) {
         return false;
      }

      int x1 = left + (worldX >> 10);
      int x2 = right + (worldX >> 10);
      int y1 = top + (worldY >> 10);
      int y2 = bottom + (worldY >> 10);

      return other.overlaps(x1, y1, x2, y2);
   }

   public int getLeftX(int spriteWidth) {
      // Both branches subtract half of spriteWidth from worldX, whichever way flipped is set.
      return flipped ? worldX - spriteWidth / 2 : worldX - spriteWidth / 2;
   }
   
   public int getTopY(int spriteHeight) {
      return worldY - spriteHeight / 3;
   }

   protected final boolean landOnGround() {
      // Runs only for upward motion (negative velocityY) and tests the top edge at the next
      // position against cells whose size in pixels is tileSheetCols by tileSheetRows.
      if (velocityY >= 0) {
         return false;
      }

      int tileCols = tileMap.tileSheetCols;
      int tileRows = tileMap.tileSheetRows;
      int testX1 = (((worldX + velocityX) >> 10) + boundLeft) / tileCols * tileCols;
      int testX2 = (((worldX + velocityX) >> 10) + boundRight) / tileCols * tileCols;
      int testY = (((worldY + velocityY) >> 10) + boundTop) / tileRows * tileRows;

      // Integer division truncates toward zero, so a top edge at pixel -3 with 8-pixel rows rounds
      // to 0; subtracting rows - 1 gives -7 instead.
      if (((worldY + velocityY) >> 10) + boundTop < 0) {
         testY = testY - tileRows + 1;
      }

      // Samples every 8 pixels from the left cell to the right cell, whatever the cell width.
      for (int x = testX1; x <= testX2; x += 8) {
         if (isSolidAt(x, testY)) {
            speedY = 0;
            // With 8-pixel rows, worldY = 20480, boundTop = -10 and velocityY = -4096, testY is 0
            // and velocityY becomes 8192 - 10240 = -2048, so the top edge ends at pixel 8, just
            // under the solid cell.
            velocityY = (testY + tileRows << 10) - (worldY + (boundTop << 10));
            return true;
         }
      }
      return false;
   }

   protected final boolean hitCeiling() {
      if (velocityY <= 0) {
         return false;
      }

      int tileCols = tileMap.tileSheetCols;
      int tileRows = tileMap.tileSheetRows;
      int testX1 = (((worldX + velocityX) >> 10) + boundLeft) / tileCols * tileCols;
      int testX2 = (((worldX + velocityX) >> 10) + boundRight) / tileCols * tileCols;
      int testY = (((worldY + velocityY) >> 10) + boundBottom) / tileRows * tileRows;

      for (int x = testX1; x <= testX2; x += 8) {
         if (isSolidAt(x, testY)) {
            speedY = 0;
            // Clips so the bottom edge ends one pixel above the solid cell's row.
            velocityY = (testY - 1 << 10) - (worldY + (boundBottom << 10));
            return true;
         }
      }
      return false;
   }

   protected final boolean hitWallLeft() {
      if (velocityX >= 0) {
         return false;
      }

      int tileCols = tileMap.tileSheetCols;
      int tileRows = tileMap.tileSheetRows;
      int testX1 = (((worldX + velocityX) >> 10) + boundLeft) / tileCols * tileCols;
      int testY1 = (((worldY + velocityY) >> 10) + boundTop) / tileRows * tileRows;
      int testY2 = (((worldY + velocityY) >> 10) + boundBottom) / tileRows * tileRows;

      if (((worldX + velocityX) >> 10) + boundLeft < 0) {
         testX1 = testX1 - tileCols + 1;
      }

      // Samples from the bottom row upward in 8-pixel steps along the left edge.
      for (int y = testY2; y >= testY1; y -= 8) {
         if (isSolidAt(testX1, y)) {
            speedX = 0;
            velocityX = (testX1 + tileCols << 10) - (worldX + (boundLeft << 10));
            return true;
         }
      }
      return false;
   }

   protected final boolean hitWallRight() {
      if (velocityX <= 0) {
         return false;
      }

      int tileCols = tileMap.tileSheetCols;
      int tileRows = tileMap.tileSheetRows;
      int testX1 = (((worldX + velocityX) >> 10) + boundRight) / tileCols * tileCols;
      int testY1 = (((worldY + velocityY) >> 10) + boundTop) / tileRows * tileRows;
      int testY2 = (((worldY + velocityY) >> 10) + boundBottom) / tileRows * tileRows;

      for (int y = testY2; y >= testY1; y -= 8) {
         if (isSolidAt(testX1, y)) {
            speedX = 0;
            // Clips so the right edge ends one pixel left of the solid cell's column.
            velocityX = (testX1 - 1 << 10) - (worldX + (boundRight << 10));
            return true;
         }
      }
      return false;
   }

   private boolean isSolidAt(int x, int y) {
      int tileValue = tileMap.getTileAt(x, y);
      // Only type 0 ever reports solid, so the four tile checks never clip any other type.
      if (typeId == 0) {
         // Only type 0 collides, with tile types 1 and 10
         return tileValue == 1 || tileValue == 10;
      }
      return false;
   }

   public final int getYOffset() {
      switch (typeId) {
         case 18:
            return -10;
         case 23:
            return -5;
         default:
            return 0;
      }
   }

   public int getTypeId() {
      return typeId;
   }
}
