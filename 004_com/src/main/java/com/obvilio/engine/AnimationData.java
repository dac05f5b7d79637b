/*
 * Parses an animation record from a stream in the constructor, filling per-frame size and offset
 * tables, a frame table and a raw pixel block. Counts are kept in size fields inherited from
 * Sprite. All three paint methods are empty, so an instance holds the parsed data without drawing
 * it. The stream must be positioned at the start of the record, because fields are read in a fixed
 * order.
 */
package com.obvilio.engine;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.util.ResourceReader;

// 序列帧动画数据
final class AnimationData extends Sprite {
    
    /**
     * One byte per frame, read first in each frame's record.
     */
    private byte[] tileData;
    private byte[] pixelData;
    /**
     * Has one row per count read into originX, and each row holds subFrameCount × 16 shorts.
     */
    private short[][] frames;
    
    protected AnimationData(InputStream dataStream, int fileId) throws IOException {
        InputStream is = dataStream;
        AnimationData data = this;
        
        // 读取帧数量
        data.frameRate = ResourceReader.readShort(is);
        // frameRate holds the frame count here and sizes all five per-frame arrays.
        data.widths = new short[data.frameRate];
        data.heights = new short[data.frameRate];
        data.offsetXs = new short[data.frameRate];
        data.offsetYs = new short[data.frameRate];
        data.tileData = new byte[data.frameRate];
        
        for (int i = 0; i < data.frameRate; i++) {
            data.tileData[i] = ResourceReader.readByte(is);
            data.widths[i] = ResourceReader.readShort(is);
            data.heights[i] = ResourceReader.readShort(is);
            
            // Offsets are stored as unsigned bytes: adding 256 to a negative value maps -1 to 255,
            // which gives a 0–255 range.
            data.offsetXs[i] = (short) ResourceReader.readByte(is);
            if (data.offsetXs[i] < 0) data.offsetXs[i] += 256;
            
            data.offsetYs[i] = (short) ResourceReader.readByte(is);
            if (data.offsetYs[i] < 0) data.offsetYs[i] += 256;
        }
        
        // 读取帧信息
        data.originX = ResourceReader.readByte(is);
        byte subFrameCount = ResourceReader.readByte(is);
        // With subFrameCount 3, each row gets 3 << 4 = 48 shorts.
        data.frames = new short[data.originX][subFrameCount << 4];
        
        for (int i = 0; i < data.originX; i++) {
            for (int j = 0; j < (subFrameCount << 4); j++) {
                data.frames[i][j] = ResourceReader.readShort(is);
            }
        }
        
        // 读取像素数据
        data.originY = ResourceReader.readShort(is);
        data.layer = ResourceReader.readShort(is);
        
        // The stored value is halved before it sizes the pixel block: 100 with a layer of 20 gives
        // 50 × 20 = 1000 bytes.
        data.originY /= 2;
        data.pixelData = new byte[data.originY * data.layer];
        is.read(data.pixelData);
    }
    
    // 空实现：不绘制动画帧
    public final void paintAnimation(Graphics g, int type, int frame, int x, int y, int anchor, int flags) {}
    
    // 空实现：不绘制带变换的动画帧
    public final void paintTransformed(Graphics g, int type, int frame, int x, int y, int anchor, int flags, int scaleX, int scaleY) {}
    
    // 空实现：不绘制动画帧画面
    public final void paintFrame(Graphics g, int frame, int x, int y, int anchor) {}
}
