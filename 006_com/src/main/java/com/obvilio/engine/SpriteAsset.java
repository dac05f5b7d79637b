/*
 * Loads an atlas once per id, caches it, and draws frame rectangles from it, clipped to the screen
 * and optionally flipped. load reads the frame table from an spt.bin entry, then the image bytes
 * from a sptpng entry. Each extra part rebuilds an Image after overwriting one byte range with the
 * next patch read from the same stream, so parts differ only in that range. paintAt picks the part
 * by index.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.obvilio.util.ResourceUtil;

/**
 * An image atlas: frame rectangles from /res/spt.bin entry id over the image in
 * /res/sptpng{id/10}.bin entry id%10. Further parts patch bytes of the same image data.
 */
public final class SpriteAsset {
  private static SpriteAsset[] cache = new SpriteAsset[50];

  private short[] frameX;
  private short[] frameY;
  private short[] frameW;
  private short[] frameH;
  private Image[] images;

  private SpriteAsset() {
  }

  public static SpriteAsset load(int id, int mode) {
    if (cache[id] != null) {
      return cache[id];
    }
    try {
      InputStream in = ResourceUtil.openEntryStream("/res/spt.bin", id);
      // The two leading header bytes are read and discarded.
      ResourceUtil.readByte(in);
      ResourceUtil.readByte(in);
      SpriteAsset a = new SpriteAsset();
      int n = ResourceUtil.readShort(in);
      a.frameX = new short[n];
      a.frameY = new short[n];
      a.frameW = new short[n];
      a.frameH = new short[n];
      for (int i = 0; i < n; i++) {
        a.frameX[i] = ResourceUtil.readShort(in);
        a.frameY[i] = ResourceUtil.readShort(in);
        a.frameW[i] = (short) (ResourceUtil.readByte(in) & 0xFF);
        a.frameH[i] = (short) (ResourceUtil.readByte(in) & 0xFF);
      }
      int parts = ResourceUtil.readByte(in);
      int patchOffset = 0;
      byte[] patch = null;
      // The patch offset and length follow the frame table only when there is more than one part.
      if (parts > 1) {
        patchOffset = ResourceUtil.readShort(in);
        patch = new byte[ResourceUtil.readShort(in)];
      }
      byte[] png = ResourceUtil.readEntryBytes("/res/sptpng" + (id / 10) + ".bin", id % 10);
      a.images = new Image[parts];
      for (int i = 0; i < parts; i++) {
        // Patches build on each other: part 2 keeps part 1's bytes outside the range, and every
        // patch has the same length and offset.
        if (i > 0) {
          in.read(patch);
          System.arraycopy(patch, 0, png, patchOffset, patch.length);
        }
        a.images[i] = Image.createImage(png, 0, png.length);
      }
      in.close();
      cache[id] = a;
      return a;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  // Width of a frame
  public int getFrame(int frame) {
    return frameW[frame & 0xFFF];
  }

  public void paint(Graphics g, int x, int y, int frame) {
    paintAt(g, x, y, frame, 0);
  }

  /**
   * Draws frame (low 12 bits) with its top-left at x, y. Bit 31 mirrors it horizontally and bit 30
   * vertically; a mirrored frame is anchored at its right (or bottom) edge.
   */
  public void paintAt(Graphics g, int x, int y, int frame, int part) {
    int f = frame & 0xFFF;
    if (f >= frameW.length || frameW[f] == 0 || frameH[f] == 0) {
      return;
    }
    int transform = Sprite.TRANS_NONE;
    if ((frame & Integer.MIN_VALUE) != 0) {
      x -= frameW[f];
      transform = Sprite.TRANS_MIRROR;
    }
    if ((frame & 0x40000000) != 0) {
      y -= frameH[f];
      // Both flips together give a 180° rotation; a vertical flip alone is a mirror plus a 180°
      // rotation.
      transform = transform == Sprite.TRANS_MIRROR ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR_ROT180;
    }
    if (x > 240 || y > 320 || x + frameW[f] < 0 || y + frameH[f] < 0) {
      return;
    }
    // A part index past the loaded images falls back to part 0.
    g.drawRegion(images[part < images.length ? part : 0], frameX[f], frameY[f], frameW[f],
        frameH[f], transform, x, y, Graphics.TOP | Graphics.LEFT);
  }
}
