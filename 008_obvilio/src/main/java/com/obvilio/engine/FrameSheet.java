/*
 * Abstract set of drawable frames, plus a static cache of up to 57 sheets indexed by resource id.
 * load returns the cached sheet or builds one from the packed resource, and writes a usage flag
 * for its slot. resetUsage, then load or markUsed, then releaseUnused work as mark and sweep:
 * slots left at 0 are unloaded and cleared, and slots flagged 1 are kept by both resetUsage and
 * releaseUnused. draw and drawFrame forward to the subclass paint methods with zero alpha, angle
 * and offsets.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.util.StreamUtil;

public abstract class FrameSheet {
	public abstract void paintFrame(Graphics g, int x, int y, int frame, int alpha, int angle);
	public abstract void paintClipped(Graphics g, int x, int y, int frame, int offsetX, int offsetY, int alpha, int angle);
	public abstract void unload();
	protected short[] frameSizes;
	protected short[] frameIndexTable;
	protected short[] frameOffsetX;
	protected short[] frameOffsetY;
	protected short flags = 0;

	  /**
	   * Slots are indexed directly by resId, so ids must lie in 0..56; a larger id throws
	   * ArrayIndexOutOfBoundsException.
	   */
	  private static FrameSheet[] cache = new FrameSheet[57];
	  /**
	   * Per-slot flag: 0 means free to release, 1 means pinned, and any other value counts as in
	   * use until the next resetUsage.
	   */
	  private static int[] cacheUsage = new int[57];
	  protected int width;
	  protected int height;
	  protected int anchorX;
	  protected static int sharedIndex = 0;
	  protected static int sharedCursor = 0;
	  protected static int sharedLimit = 0;
	  protected static int sharedStep = 0;

	  protected FrameSheet() {
	  }

	  public final int getFrameX(int i)
	  {
	    return this.frameOffsetY[i];
	  }

	  public final int getFrameY(int i) {
	    return this.frameSizes[i];
	  }

	  public final void draw(Graphics g, int x, int y, int frame) {
	    paintFrame(g, x, y, frame, 0, 0);
	  }

	  public static final FrameSheet get(int resId)
	  {
	    return cache[resId];
	  }

	  // entries marked 1 are never overwritten or released
	  public static final void markUsed(int resId, int flags)
	  {
	    if (cacheUsage[resId] != 1) {
	      cacheUsage[resId] = flags;
	    }
	  }

	  /**
	   * Starts a sweep cycle: every unpinned slot drops to 0, so only sheets marked again by load
	   * or markUsed before releaseUnused are kept.
	   */
	  public static final void resetUsage()
	  {
	    for (int i = 0; i < cacheUsage.length; i++) {
	      if (cacheUsage[i] != 1) {
	        cacheUsage[i] = 0;
	      }
	    }
	  }

	  /**
	   * Later get calls on released ids return null until load runs again.
	   */
	  public static final void releaseUnused()
	  {
	    for (int i = 0; i < cacheUsage.length; i++)
	      if ((cacheUsage[i] == 0) && (cache[i] != null)) {
	        cache[i].unload();
	        cache[i] = null;
	      }
	  }

	  public static FrameSheet load(int resId, int flags)
	  {
	    if (cache[resId] != null) {
	      markUsed(resId, flags);
	      return cache[resId];
	    }

	    InputStream is = StreamUtil.openResourceAt("/res/t.bin", resId);
	    // Bit 2 of the first byte chooses the kind, and only a clear bit builds an ImageSprite
	    // from the rest of the stream. Otherwise, or on IOException, the slot stays null and null
	    // is returned, while the usage flag is still written.
	    int type = StreamUtil.readByte(is) & 0x4;
	    if (type == 0)
	      try {
	        cache[resId] = ImageSprite.loadFromStream(is, resId);
	      } catch (java.io.IOException e) {
	      }

	    cacheUsage[resId] = flags;
	    return cache[resId];
	  }

	  public final void drawFrame(Graphics g, int xo, int yo, int frame, int alpha, int angle)
	  {
	    paintClipped(g, xo, yo, frame, 0, 0, alpha, angle);
	  }
	
	  
	  
}
