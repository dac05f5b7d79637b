/*
 * Loads a level's tile grid, segment layout and collision table from packed resources, draws the
 * visible map through an off-screen buffer and answers collision queries. A map position resolves
 * in three steps: segmentAt picks a segment id, the id and the offset inside it give a cell in
 * tileIds, and that byte picks a picture in tileSheet. The buffer is used as a ring: paint redraws
 * only tiles that scrolling exposes, then copies the screen window out in up to four pieces.
 * loadLevel must run before paint, getPhysicsAt or updateBounds.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.util.ResourceReader;

public final class TileMap {

    private int screenWidth;
    private int screenHeight;

    // 记录当前的地图坐标（左上角的坐标）
    public int mapX;
    public int mapY;

    // 碰撞信息，每行一个数组，首字节为该行的压缩类型
    private byte [][] collisionRows;
	// 碰撞信息列宽
	public int collisionCellWidth;
	// 碰撞信息行高
	public int collisionCellHeight;
	// 瓦块的行列数和宽高，segment宽
	private int tileColumns, tileRows,
                    tileWidth, tileHeight, segmentWidth;
    // segment宽高，个数
    private int segmentHeight, segmentColumns,
                    segmentRows;
    // 场景地板的seg信息
    private byte []segmentIds;
    // 当前的瓦块图片
    public static Image tileSheet =null;
    /**
     * tileSheet and this id are static, so a sheet stays loaded across levels and maps and is
     * reloaded only when a level names a different picture index.
     */
    private static int tileSheetId = -1;
    private int sheetColumns;
    // 瓦块索引数据
    private byte []tileIds;

    // 上一次绘制到缓存图的区域
    private int cachedLeft, cachedTop, cachedRight, cachedBottom;

    // 缓存图
    private static Image bufferImage;
    /**
     * Static like bufferImage: one buffer serves every TileMap and is sized once, from the tile
     * size of the first level loaded.
     */
    private static Graphics bufferGraphics;
        
    public TileMap(int width, int height) {
    	super();
    	screenWidth = 176;
    	screenHeight = 156; 
    }
 
    /**
     * 得到x，y坐标的segment id
     * @param x 地图上的x坐标
     * @param y 地图上的y坐标
     * @return segment id
     */
    private int segmentAt(int x, int y)
    {
        // Segments are tileWidth*segmentWidth pixels wide: with 16-pixel tiles and 4-tile
        // segments, x = 130 falls in segment column 2. The byte is read as unsigned, so -3 becomes
        // 253.
        int id = segmentIds[(segmentColumns * (y / (tileHeight * segmentHeight))) + (x / (tileWidth * segmentWidth))];

        if (id < 0)
        {
            id = 256 + id;
        }
        
        return id;
    }

    /**
     * 设置地图的显示位置（左上角）
     * @param x 地图左上角的x坐标
     * @param y 地图左上角的y坐标
     */
    public final void setOrigin(int x, int y)
    {
        mapX = x;
        mapY = y;
    }

    /**
     * 重置地图的绘制缓存
     */
    public final void resetDrawCache()
    {
        // A negative cachedLeft makes the next paint fill the whole buffer; loadLevel calls this
        // only when it creates the buffer, so a level change on an existing buffer needs an
        // explicit call.
        cachedLeft = -1;  // Indicates no caching done yet.
        cachedTop = -1;
    }
    
    /**
     * 得到地图的宽度
     * @return 地图的像素宽度
     */
    public final int getPixelWidth()
    {
        return tileWidth * segmentWidth * segmentColumns;
    }
    
    /**
     * 得到地图的高度
     * @return 地图的像素高度
     */
    public final int getPixelHeight()
    {
        return tileHeight * segmentHeight * segmentRows;
    }

    /**
     * 绘制地图
     * @param g 绘制对象
     */
    public final void paint(Graphics g) {

    	// 得到map的x，y
    	int mapX = this.mapX;
    	int mapY = this.mapY;
    	
    	// 得到屏幕的宽高
        int screenWidth = this.screenWidth;
        int screenHeight = this.screenHeight;
       
        int bufferWidth = bufferImage.getWidth();
        int bufferHeight = bufferImage.getHeight();
 
        // 缓存图按环形方式使用，只重绘滚动时新露出的部分
        
       	// 需要绘制的区域
        int left, top, right, bottom;
        
        // 设置缓存图的绘制颜色
        bufferGraphics.setColor(0xffffff);

        // 得到缓存图的绘制范围
        left = mapX - (mapX % tileWidth);
        top = mapY - (mapY % tileHeight);
        // Bounds are tile-aligned start coordinates, inclusive: with mapX 37, 16-pixel tiles and a
        // 192-pixel buffer, left is 32 and right is 213 rounded down to 208, so twelve columns
        // exactly fill the buffer width.
        right = mapX + bufferWidth - tileWidth -
            ((mapX + bufferWidth - tileWidth) % tileWidth);
        bottom = mapY + bufferHeight - tileHeight -
            ((mapY + bufferHeight - tileHeight) % tileHeight);

        // 初次进入地图，需要对缓存图的整体进行渲染
        if (cachedLeft < 0)  // First time.
        {
            drawTiles(bufferGraphics, left, top, right, bottom,
                       bufferWidth, bufferHeight);
            cachedLeft = left;
            cachedTop = top;
            cachedRight = right;
            cachedBottom = bottom;
        }

        // 横向滚动时补画新露出的列
        if (cachedLeft != left)
        {
            int updateStartX, updateEndX;
            // Scrolling right keeps the old columns and draws from just past cachedRight to right:
            // cached 32..208 moved to 48..224 draws only the column at 224. Scrolling left draws
            // from left up to the column before cachedLeft.
            if (cachedLeft < left)
            {
                updateStartX = cachedRight + tileWidth;
                updateEndX = right;
            }
            else
            {
                updateStartX = left;
                updateEndX = cachedLeft - tileWidth;
            }
        	drawTiles(bufferGraphics, updateStartX, top, updateEndX, bottom, bufferWidth, bufferHeight);
            cachedLeft = left;
            cachedRight = right;
        }

        // 纵向滚动时补画新露出的行
        if (cachedTop != top)
        {
            // This runs after the horizontal step, so it uses the new left and right and draws
            // full-width rows; a diagonal scroll updates both strips.
            int updateStartY, updateEndY;
            if (cachedTop < top)
            {
                updateStartY = cachedBottom + tileHeight;
                updateEndY = bottom;
            }
            else
            {
                updateStartY = top;
                updateEndY = cachedTop - tileHeight;
            }
            drawTiles(bufferGraphics, left, updateStartY, right, updateEndY, bufferWidth, bufferHeight);
            cachedTop = top;
            cachedBottom = bottom;
        }

        
        
        // The same window is now mapped into buffer coordinates; right <= left or bottom <= top
        // means the window wraps past the buffer edge in that direction.
        left = mapX % bufferWidth;
        top = mapY % bufferHeight;

        right = (mapX + screenWidth) % bufferWidth;
        bottom = (mapY + screenHeight) % bufferHeight;

        if (right > left)
        {
        	if (bottom > top)
            {
                drawBufferPart(g, left, top, screenWidth, screenHeight, 0, 0);
            }
            else
            {
            	drawBufferPart(g, left, top, screenWidth, screenHeight - bottom, 0, 0);
            	drawBufferPart(g, left, 0, screenWidth, bottom, 0, screenHeight - bottom);
            }
        }
        else // right <= left
        {
        	if (bottom > top)
            {
        		// Example: a 192-pixel buffer with mapX 150 gives left 150 and right 134, so the
        		// first piece is 176 - 134 = 42 pixels wide, reaching the buffer's edge, and the
        		// second takes the remaining 134 from buffer column 0.
        		drawBufferPart(g, left, top, screenWidth - right, screenHeight, 0, 0);
        		drawBufferPart(g, 0, top, right, screenHeight, screenWidth - right, 0);
            }
            else
            {
            	// With both directions wrapping, the four calls fill the screen's top-left,
            	// bottom-left, top-right and bottom-right parts from the matching corners of the
            	// buffer.
            	drawBufferPart(g, left, top, screenWidth - right, screenHeight - bottom, 0, 0);
            	drawBufferPart(g, left, 0, screenWidth - right, bottom, 0, screenHeight - bottom);
            	drawBufferPart(g, 0, top, right, screenHeight - bottom, screenWidth - right, 0);
            	drawBufferPart(g, 0, 0, right, bottom, screenWidth - right, screenHeight - bottom);
            }
        }
        
        // 背景图画完，恢复clip
        g.setClip(0, 0,
                screenWidth, screenHeight);
    }
 
    // Tiles use precalculated indicies in map block data.  Physics info is stored in a map of RLE encoded
    // data.  collisionCellWidth/Height is the number of pixels per collision cell.
    public final int getPhysicsAt(int x, int y) {

    	// Points within 3 pixels of the map edge report 10 without touching the tables.
    	if (x <= 3 || y <= 3 || x >= getPixelWidth() - 3 || y >= getPixelHeight() - 3) return 10; 
    	
        int segmentId = segmentAt(x, y);

        // get tileId
        int sX = (segmentId % (tileColumns / segmentWidth)) * segmentWidth + (x / tileWidth) % segmentWidth;
        int sY = (segmentId / (tileColumns / segmentWidth)) * segmentHeight + (y / tileHeight) % segmentHeight;
        
        // The tile column is derived as in drawTiles, then scaled to collision cells from the
        // tile's left edge, so every point in a tile reads that tile's first collision column:
        // tile column 12 with 16-pixel tiles and 8-pixel cells gives cell 24.
        int tileId = (sX * tileWidth / collisionCellWidth);
        int midY = (sY * tileHeight / collisionCellHeight);
        
        if (midY >= collisionRows.length) return 0;
        
        // 如果row type是0，表示整行都不能过
        if (collisionRows[midY][0] == 0) {
        	return 0;
        }
        
        // type 1 不压缩，每个单元一个字节，从下标1开始
        if (collisionRows[midY][0] == 1) {
        	// Cell values are signed bytes, so stored values 128..255 come back negative.
        	return collisionRows[midY][tileId + 1];
        }
        
        // 按(值, 长度)成对读取，直到覆盖到要查询的单元
    	int cellPos = 0;
    	int i = 0;
    	try {
    		// Runs start at index 2 as (value, length) pairs with unsigned lengths; index 1 is not
    		// read. Example: row bytes 2, 0, 5, 3, 7, 10 and cell 4: the first run reaches 3, the
    		// second 13, which covers cell 4, so the loop stops with i = 6 and returns 7.
    		i = 2;
	        do {
	        	cellPos += collisionRows[midY][i + 1];
	        	if (collisionRows[midY][i + 1] < 0) {
	        	    cellPos += 256;
	        	}
	        	i += 2;
	        } while (cellPos < tileId + 1);
	        return collisionRows[midY][i - 2];
		} catch (Exception e) {
			// Running past the stored runs throws ArrayIndexOutOfBoundsException, which is logged
			// and reported as 1.
			System.out.println("Get Phy err at:" + "(" + tileId + " " + midY + ") " + e);
			e.printStackTrace();
			return 1;
		}
    }

    // 把tile瓦片显示在image上的函数
    private void drawTiles(Graphics g, int leftTileX, int topTileY,
        int rightTileX, int bottomTileY, int bufferWidth, int bufferHeight)
    {
        int x, y;  // These are used to compute the tile index.
        // Buffer positions start at the map coordinate modulo the buffer size and wrap to 0 at its
        // edge; this matches the modulo math in paint because loadLevel makes each buffer side a
        // whole number of tiles.
        int screenY = topTileY % bufferHeight;
        for (y=topTileY; y<=bottomTileY; y+=tileHeight)
        {
            int bufferTop = screenY;
            int screenX = leftTileX % bufferWidth;
            for (x=leftTileX; x<=rightTileX; x+=tileWidth)
            {
            	int tileId = 0;
            	try {
            		
            		int tileX, tileY;

	            	int x2 = x;
	            	int y2 = y;
	            	
	            	int segmentId = segmentAt(x2, y2);

	            	// Segments lie in the tile grid in rows of tileColumns/segmentWidth: with 40
	            	// tile columns and 4-tile segments, segment 23 is segment row 2, column 3, so
	            	// tile column 12 plus the tile's offset inside it.
	            	tileX = (segmentId % (tileColumns / segmentWidth)) * segmentWidth + (x2 / tileWidth) % segmentWidth;
	                tileY = (segmentId / (tileColumns / segmentWidth)) * segmentHeight + (y2 / tileHeight) % segmentHeight;
	            	
	                int index = (tileColumns * tileY) + tileX;
            	    tileId = tileIds[index];
            	    if (tileIds[index] < 0) {
            	    	tileId = 256 + tileId;
            	    }
	                if (tileId < 0) {
	                	throw new Exception("error index");
	                }
            	} catch (Exception e) {
            		System.out.println("Exception: draw back error :" + e);
            		e.printStackTrace();
            		continue;
            	}
            	
            	if (tileId != -1)
                {
                    // The clip is one tile cell and the whole sheet is drawn shifted so only the
                    // wanted picture lands in it: with 8 sheet columns and 16-pixel tiles, id 19
                    // is column 3, row 2, so the sheet is offset by 48 and 32 pixels.
                    g.setClip(screenX, bufferTop, tileWidth, tileHeight);
                    g.drawImage(tileSheet,
                    		screenX - (tileId % sheetColumns) * tileWidth,
                    		bufferTop  - (tileId / sheetColumns) * tileHeight,
                    		(Graphics.TOP | Graphics.LEFT));
                }

                screenX += tileWidth;
                if (screenX >= bufferWidth)
                {
                    screenX = 0;
                }
            }

            screenY += tileHeight;
            if (screenY >= bufferHeight)
            {
                screenY = 0;
            }
        }
    }
    
    private void drawBufferPart(Graphics g, int left, int top, int width, int height, int screenX, int screenY)
    {
    	// 绘制时整体向下偏移32像素
    	int blobBufferHeight = 32;
    	// Drawing at screen position minus (left, top) puts buffer point (left, top) at the clip's
    	// top-left corner.
    	g.setClip(screenX, screenY + blobBufferHeight, width, height);
        g.drawImage(bufferImage,
                screenX - (left), (screenY+blobBufferHeight) - (top), (Graphics.TOP | Graphics.LEFT));
    }
    
    public final void release()
    {
    	// Only per-level arrays are dropped; the static tileSheet and bufferImage stay for the
    	// next level, and loadLevel must run again before paint or getPhysicsAt.
    	for (int i = 0; i < collisionRows.length; i++) {
    		collisionRows[i] = null;
    	}
    	collisionRows = null;
    		
    	tileIds = null;
    	segmentIds = null;
        
        System.gc();
    }

    public final void loadLevel(int level) {

    	// 读取地图文件
    	try {
    		// Map entry layout: version byte (only 1 loads anything), tile-set index byte, then,
    		// after the tile set, segment width and height bytes, segment column and row shorts
    		// and the segment id bytes.
    		InputStream is = ResourceReader.openStream("/res/map.bin", level);
        	int version = ResourceReader.readByte(is);
        	
        	if(version != 1) {
        		return ;
        	}	else {
        		// 地图瓦块的索引
    			byte tileIndex = ResourceReader.readByte(is);
    			
    			// 装载瓦块
            	try {
            	    InputStream stream = ResourceReader.openStream("/res/tile.bin", tileIndex);
            	    // Tile-set entry layout: version 0, picture index, column and row shorts, tile
            	    // width and height, tileIds, collision cell width and height, then one encoded
            	    // collision row per cell row.
            	    if (ResourceReader.readByte(stream) == 0) { // version
                		byte tilePngIndex = ResourceReader.readByte(stream);
                		
                		tileColumns = ResourceReader.readShort(stream);
                		tileRows = ResourceReader.readShort(stream);
                		
                		tileWidth = ResourceReader.readByte(stream);
                		tileHeight = ResourceReader.readByte(stream);
                		
                		tileIds = new byte[tileColumns * tileRows];
                		stream.read(tileIds); // 读取流中对应的地图数据
                		
                		if (tileSheet == null) {
                			tileSheetId = tilePngIndex;
                			// 加载瓦块图片
                    		tileSheet = ResourceReader.loadImage("/res/tilepng.bin",
                    				tilePngIndex);
                		} else {
                			if (tileSheetId != tilePngIndex) {
                				tileSheetId = tilePngIndex;
                				
                				// 先置空，再加载新的瓦块图片
                				tileSheet = null;
                				tileSheet = ResourceReader.loadImage("/res/tilepng.bin",
                        				tilePngIndex);
                			}
                		}
                		
                		 sheetColumns = 
                			  tileSheet.getWidth() / tileWidth;
                		
                		collisionCellWidth = ResourceReader.readByte(stream);
                		collisionCellHeight = ResourceReader.readByte(stream);

		                // Get collision info
                		int rowCellNum = tileWidth * tileColumns / collisionCellWidth;
                		int colCellNum = tileHeight * tileRows / collisionCellHeight;
                		 
                		collisionRows = new byte[colCellNum][];
                		for (int i = 0; i < colCellNum; i++) {
                			int compressType = ResourceReader.readByte(stream);
                			
                			/* 
                			 * 碰撞表格每行的压缩类型：
                			 * 0：整行不可过，不带数据
                			 * 1：不压缩，每个单元一个字节
                			 * 2：RLE压缩，先是组数，之后每组两个字节
                			 */
                			
                			if (compressType == 0) { // 整行不可过
                				collisionRows[i] = new byte[1];
                				collisionRows[i][0] = 0;
                				continue;
                			} else if (compressType == 1) {
                				collisionRows[i] = new byte[rowCellNum + 1];
                				stream.read(collisionRows[i], 1, rowCellNum);
                				collisionRows[i][0] = 1;
                				continue;
                			}
                			// RLE压缩数据
                			int comCount = ResourceReader.readByte(stream);
        	        		if (comCount < 0) {
        	        			comCount += 256;
        	        		}
        	        		// The run count is read as unsigned and each run takes two bytes
        	        		// stored from index 2; index 0 holds the type and index 1 stays 0,
        	        		// matching where getPhysicsAt reads.
        	        		collisionRows[i] = new byte[2 + comCount * 2];
        	        		stream.read(collisionRows[i], 2, comCount * 2);
        	        		collisionRows[i][0] = 2;
                		}

                		int widthV = screenWidth;
                		int heightV = screenHeight;
                		
	                	// Example: width 176 with 16-pixel tiles is an exact multiple, so the
	                	// buffer gets one extra tile, 192; height 156 is not, so it is rounded
	                	// down to 144 and given two extra tiles, 176. Either way each side is a
	                	// multiple of the tile size.
	                	if (bufferImage == null) {
                			// 缓存图比屏幕多出一到两个Tile
                			if (widthV % tileWidth == 0) {
                				widthV = widthV + tileWidth;
                			} else {
                				widthV = widthV - widthV % tileWidth + 2 * tileWidth;
                			}
                			if (heightV % tileHeight == 0) {
    	                		heightV = this.screenHeight + tileHeight;
                			} else {
                				heightV = heightV - heightV % tileHeight + 2 * tileHeight;
                			}
                			
                       	    bufferImage = Image.createImage(widthV, heightV);
                		
	                	    bufferGraphics = bufferImage.getGraphics();
 
                            // 新建缓存图后，重置画图标记
	                        resetDrawCache();
	                	}
                	}            		
            	} catch (Exception e) {
            		// A failure in the tile set is only printed; reading continues with the
            		// segment data from the map stream.
            		e.printStackTrace();
            	}
                
            	// 读取segment信息
            	
            	segmentWidth = ResourceReader.readByte(is);
        		segmentHeight = ResourceReader.readByte(is);
        		segmentColumns = ResourceReader.readShort(is);
        		segmentRows = ResourceReader.readShort(is);
        		
        		segmentIds = new byte[segmentColumns * segmentRows];
        		// 读取外层瓦块对应的逻辑信息
        		is.read(segmentIds);
        
                is.close();
        	}
    	} catch (Exception e) {
    	}
    	
    	return;

    }

    private int []tileBounds = new int[4];
    
    public final void updateBounds() {
    	
        // 记录当前屏幕覆盖的tile范围
        tileBounds[0] = mapX / tileWidth;
        // Indices are inclusive: mapX 37 with 16-pixel tiles and a 176-pixel screen gives columns
        // 2 through 13.
        tileBounds[1] = (mapX + screenWidth - 1) / tileWidth;
        tileBounds[2] = mapY / tileHeight;
        tileBounds[3] = (mapY + screenWidth - 1) / tileHeight;
        
    }
    
}
