/*
 * Loads an animation set once per id from an ani.bin entry, caches it with a residency mode, and
 * draws one tick of an animation by painting each part of that tick's sequence through the linked
 * SpriteAsset. The stream holds, in order: a skipped byte, the atlas id, the sequences, the
 * animations with their boxes and ticks, and four overall bounds.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.util.ResourceUtil;

/**
 * Animation set from /res/ani.bin: sequences of atlas parts, and animations made of ticks that
 * each show one sequence, with a collision box and an attack box per animation.
 */
public final class SpriteSheet {
  /**
   * Both arrays are indexed by sheet id, so ids must be below 50.
   */
  private static SpriteSheet[] cache = new SpriteSheet[50];
  private static int[] modes = new int[50];

  private short[][] partFrames;
  private byte[][] partX;
  private byte[][] partY;
  private short[][] ticks;
  public byte[] boxLeft;
  public byte[] boxRight;
  public byte[] boxTop;
  public byte[] boxBottom;
  public byte[] attackLeft;
  public byte[] attackRight;
  public byte[] attackTop;
  public byte[] attackBottom;
  public short boundLeft;
  public short boundRight;
  public short boundTop;
  public short boundBottom;
  public SpriteAsset asset;

  private SpriteSheet() {
  }

  public static SpriteSheet get(int id) {
    return cache[id];
  }

  // Mode 1 keeps a sheet resident across scenes.
  public static boolean isResident(int id, int mode) {
    return modes[id] == 1;
  }

  public static SpriteSheet loadSheet(int id, int mode) {
    if (cache[id] != null) {
      // A cached sheet already in mode 1 keeps it, so a later load with another mode cannot make
      // it non-resident.
      if (modes[id] != 1) {
        modes[id] = mode;
      }
      return cache[id];
    }
    try {
      InputStream in = ResourceUtil.openEntryStream("/res/ani.bin", id);
      SpriteSheet s = new SpriteSheet();
      ResourceUtil.readByte(in);
      int atlasId = ResourceUtil.readByte(in);
      int n = ResourceUtil.readShort(in);
      s.partFrames = new short[n][];
      s.partX = new byte[n][];
      s.partY = new byte[n][];
      for (int i = 0; i < n; i++) {
        // Each sequence is a list of parts, each an atlas frame with signed byte x and y offsets.
        int parts = ResourceUtil.readShort(in);
        s.partFrames[i] = new short[parts];
        s.partX[i] = new byte[parts];
        s.partY[i] = new byte[parts];
        for (int j = 0; j < parts; j++) {
          s.partFrames[i][j] = ResourceUtil.readShort(in);
          s.partX[i][j] = ResourceUtil.readByte(in);
          s.partY[i][j] = ResourceUtil.readByte(in);
        }
      }
      n = ResourceUtil.readShort(in);
      s.boxLeft = new byte[n];
      s.boxRight = new byte[n];
      s.boxTop = new byte[n];
      s.boxBottom = new byte[n];
      s.attackLeft = new byte[n];
      s.attackRight = new byte[n];
      s.attackTop = new byte[n];
      s.attackBottom = new byte[n];
      s.ticks = new short[n][];
      for (int i = 0; i < n; i++) {
        s.boxLeft[i] = ResourceUtil.readByte(in);
        s.boxRight[i] = ResourceUtil.readByte(in);
        s.boxTop[i] = ResourceUtil.readByte(in);
        s.boxBottom[i] = ResourceUtil.readByte(in);
        // A flag byte marks an attack box; without one, that animation's attack bounds stay 0.
        if (ResourceUtil.readByte(in) > 0) {
          s.attackLeft[i] = ResourceUtil.readByte(in);
          s.attackRight[i] = ResourceUtil.readByte(in);
          s.attackTop[i] = ResourceUtil.readByte(in);
          s.attackBottom[i] = ResourceUtil.readByte(in);
        }
        s.ticks[i] = new short[ResourceUtil.readShort(in)];
        for (int j = 0; j < s.ticks[i].length; j++) {
          // Each tick entry is a sequence index from 0 to 255.
          s.ticks[i][j] = (short) (ResourceUtil.readByte(in) & 0xFF);
        }
      }
      s.boundLeft = ResourceUtil.readShort(in);
      s.boundRight = ResourceUtil.readShort(in);
      s.boundTop = ResourceUtil.readShort(in);
      s.boundBottom = ResourceUtil.readShort(in);
      in.close();
      s.asset = SpriteAsset.load(atlasId, mode);
      cache[id] = s;
      modes[id] = mode;
      return s;
    } catch (Exception e) {
      // On failure, null is returned and neither cache nor mode is set.
      e.printStackTrace();
      return null;
    }
  }

  public int getLastFrame() {
    return ticks.length - 1;
  }

  // Ticks in an animation
  public short getFrameLength(int anim) {
    // The mask drops the flip bits 31 and 30.
    return (short) ticks[anim & 0xFFFF].length;
  }

  /**
   * Draws tick `tick` of animation `anim` (low 16 bits) at x, y; bits 31 and 30 of anim flip it,
   * mirroring the part offsets around the anchor.
   */
  public void paint(Graphics g, int x, int y, int anim, int tick, int palette) {
    short[] t = ticks[anim & 0xFFFF];
    if (t.length == 0) {
      return;
    }
    // The tick wraps modulo the animation length: tick 7 of a 3-tick animation shows entry 1.
    int seq = t[tick % t.length];
    int flipX = anim & Integer.MIN_VALUE;
    int flipY = anim & 0x40000000;
    for (int i = 0; i < partFrames[seq].length; i++) {
      // Negating the offset, together with paintAt anchoring a flipped frame at its right edge,
      // mirrors the part about x. For offset +10 and width 20, the part covers x+10..x+30
      // unflipped and x-30..x-10 flipped.
      int dx = flipX != 0 ? -partX[seq][i] : partX[seq][i];
      int dy = flipY != 0 ? -partY[seq][i] : partY[seq][i];
      // The flip bits pass through to the atlas, and palette selects its image part.
      asset.paintAt(g, x + dx, y + dy, partFrames[seq][i] | flipX | flipY, palette);
    }
  }
}
