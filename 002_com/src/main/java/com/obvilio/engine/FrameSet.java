/*
 * Base for drawable frame sets, plus a static 50-slot cache of sets read from entries of
 * /res/spt.bin, each slot with an age value. load returns a cached set or reads a new one, storing
 * the caller's age; age 1 locks a slot. To free memory, releaseUnlocked zeroes every unlocked age,
 * callers re-touch what they still need through load or touchCache, and flushCache then calls
 * update() on each zero-aged set and empties its slot.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.util.ResourceReader;

public abstract class FrameSet
{

    protected FrameSet()
    {
    }

    public final int getFrameLeft(int i)
    {
        return frameLeft[i];
    }

    public final int getFrameTop(int i)
    {
        return frameTop[i];
    }

    /**
     * Both public paint calls pass zero for the last two arguments of the overridable hooks, whose
     * base bodies draw nothing.
     */
    public final void paint(Graphics graphics, int i, int j, int k)
    {
        paintFrame(graphics, i, j, k, 0, 0);
    }

    public final void paintScaled(Graphics graphics, int i, int j, int k, int l, int i1, int j1, int k1)
    {
        paintClipped(graphics, i, j, k, 0, 0, l, i1, j1, k1);
    }

    public void paintFrame(Graphics graphics, int i, int j, int k, int l, int i1)
    {
    }

    public void paintClipped(Graphics graphics, int i, int j, int k, int l, int i1, int j1, int k1, int l1, 
            int i2)
    {
    }

    public abstract void update();

    // 标记为1的缓存项保持锁定，不会被改写
    public static final void touchCache(int i, int j)
    {
        if(cacheAges[i] != 1)
        {
            cacheAges[i] = j;
        }
    }

    public static final void releaseUnlocked()
    {
        for(int i = 0; i < cacheAges.length; i++)
        {
            if(cacheAges[i] != 1)
            {
                cacheAges[i] = 0;
            }
        }

    }

    public static final void flushCache()
    {
        for(int i = 0; i < cacheAges.length; i++)
        {
            if(cacheAges[i] == 0 && cache[i] != null)
            {
                cache[i].update();
                cache[i] = null;
            }
        }

    }

    public static FrameSet load(int i, int j)
    {
        // A hit refreshes the age through touchCache, so a locked slot stays locked whatever j is.
        if(cache[i] != null)
        {
            touchCache(i, j);
            return cache[i];
        }
        try
        {
            InputStream inputstream = ResourceReader.openStream("/res/spt.bin", i);
            int k = ResourceReader.readByte(inputstream);
            // Only when the 4 bit of the first byte is clear is the rest of the stream handed to
            // SpriteSheet.load; the age is stored either way.
            if((k & 4) == 0)
            {
                cache[i] = SpriteSheet.load(inputstream, i);
            } 
            
            cacheAges[i] = j;
            return cache[i];
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return null;
        }
    }

    protected int frameWidth;
    protected int frameHeight;
    protected int frameCount;
    protected short frameDuration;
    protected short frameOffsetX[];
    protected short frameOffsetY[];
    protected short frameLeft[];
    protected short frameTop[];
    protected static int viewX;
    protected static int viewY;
    protected static int blockWidth;
    protected static int blockHeight;
    private static FrameSet cache[] = new FrameSet[50];
    private static int cacheAges[] = new int[50];

}
