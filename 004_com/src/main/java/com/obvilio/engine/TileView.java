/*
 * Draws and queries a scrolling two-layer tile map. A background layer uses frame-sized tiles from
 * a b-numbered sheet, an object layer uses tile-sized tiles from an f-numbered sheet, and a
 * coarser grid of cell codes serves lookups. loadStage reads the layers and cells, then creates
 * one static off-screen buffer shared by all instances. paint redraws into that buffer, treated as
 * wrapping in both axes, only the tile strips exposed since the last call, then copies it to the
 * screen 33 pixels down. collectItem and pushBlock edit cells, redraw single tiles and report each
 * change to CellObserver; loadLevelData replays those changes on the next load.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.actor.CellObserver;
import com.obvilio.util.GraphicsUtil;
import com.obvilio.util.ResourceReader;

// 瓦片地图系统 - 支持多层地图绘制
public class TileView {
    
    // 屏幕宽度（可见区域）
    private int viewWidth;
    // 屏幕高度（可见区域）
    private int viewHeight;
    // 当前滚动位置 X
    private int scrollX;
    // 当前滚动位置 Y
    private int scrollY;
    // 单元格数据（行）
    protected byte[][] cellRows;
    // 单元格宽度
    public int cellWidth;
    // 单元格高度
    public int cellHeight;
    // 背景层列数
    private int layerCols;
    // 背景层行数
    private int layerRows;
    // 瓦片宽度
    protected int frameWidth;
    // 瓦片高度
    protected int frameHeight;
    // 瓦片图片
    protected static Image tileSheet;
    // 瓦片图集列数
    protected int frameCols;
    // 背景层数据
    protected byte[] layerData;
    // 地图总列数
    public int mapCols;
    // 地图总行数
    public int mapRows;
    // 图集瓦片宽度
    public int tileWidth;
    // 图集瓦片高度
    public int tileHeight;
    // 对象图片
    protected static Image objectSheet;
    // 对象图集列数
    protected int objectSheetCols;
    // 前景层数据（逻辑瓦片）
    protected byte[] objectData;
    // 当前加载阶段
    private int loadPhase;
    // 当前关卡
    int level;
    // 已加载的对象图集
    public static int loadedObjectSheet = -1;
    // 已加载的地图图集
    private static int loadedTileSheet = -1;
    // 地图锁偏移
    private int lockStart;
    // 是否锁定地图
    private boolean locked;
    // 边距
    int margin;
    // 是否需要重绘
    boolean dirty;
    // 脏矩形左边界
    protected int dirtyLeft;
    // 脏矩形上边界
    protected int dirtyTop;
    // 脏矩形右边界
    protected int dirtyRight;
    // 脏矩形下边界
    protected int dirtyBottom;
    // 缓冲图片
    protected static Image buffer;
    // 缓冲图片图形上下文
    protected static Graphics bufferGraphics;
    
    /**
     * Only stores the view size. loadStage must run before painting or lookups, because it creates
     * the buffer and the map arrays.
     */
    public TileView(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }
    
    // 设置滚动位置
    public void setScroll(int x, int y) {
        scrollX = x;
        scrollY = y;
    }
    
    // 清除脏矩形
    public void clearDirty() {
        // A negative dirtyLeft makes the next drawScrollView repaint the whole buffer instead of
        // only the new strips.
        dirtyLeft = -1;
        dirtyTop = -1;
    }
    
    // 设置边距
    public void setMargin(int margin) {
        this.margin = margin;
    }
    
    // 每帧更新，默认不做任何事
    public void tick() {}
    
    // 获取地图总宽度（像素）
    public final int getMapWidth() {
        return tileWidth * mapCols;
    }
    
    // 获取地图总高度（像素）
    public final int getMapHeight() {
        // Removes margin rows from the height: 30 rows of 16 pixels with margin 2 give 480 - 32 =
        // 448.
        return tileHeight * mapRows - margin * tileHeight;
    }
    
    // 绘制地图（委托给 drawScrollView）
    public final void paint(Graphics g) {
        drawScrollView(g, scrollX, scrollY, viewWidth, viewHeight);
    }
    
    // 锁定地图范围
    public final void lockRange(int offset) {
        // While the map is locked, getCellTile treats everything outside the 240-pixel-wide span
        // starting at offset as code 10.
        lockStart = offset;
        locked = true;
    }
    
    // 解锁地图范围
    public final void unlockRange() {
        locked = false;
    }
    
    // 获取指定位置的瓦片 ID
    public final int getCellTile(int x, int y) {
        // Points left of, above or right of the map give 10. Points below the map are not checked
        // here; rows past the grid return 0 instead.
        if (x < 0 || y < 0 || x >= getMapWidth()) return 10;
        // 如果地图被锁定且点在锁定范围外，返回 10
        if (locked && (x < lockStart || x >= lockStart + 240)) return 10;
        
        // Example with 16-pixel cells: (40, 70) gives column 2, row 4, read from cellRows[4][3],
        // because element 0 of each row is its empty/filled flag.
        int col = x / cellWidth;
        int row = y / cellHeight;
        // 安全边界检查
        if (row >= cellRows.length) return 0;
        // A row loaded as empty holds only its flag byte, so every column in it reads as 0.
        if (cellRows[row][0] == 0) return 0;
        return cellRows[row][col + 1];
    }
    
    // 获取指定位置的瓦片 ID（忽略锁定范围）
    public final int peekCellTile(int x, int y) {
        // Does the same lookup as getCellTile but ignores the lock window, so it sees the whole
        // map width.
        if (x < 0 || y < 0 || x >= getMapWidth()) return 10;
        int col = x / cellWidth;
        int row = y / cellHeight;
        // 安全边界检查
        if (row >= cellRows.length) return 0;
        if (cellRows[row][0] == 0) return 0;
        return cellRows[row][col + 1];
    }
    
    // 收集道具
    public final void collectItem(int x, int y, int[] itemCount) {
        // y = 0 is excluded along with the lower edge, which getMapHeight shortens by margin rows.
        if (x < 0 || y <= 0 || x >= getMapWidth() || y >= getMapHeight()) return;
        
        int col = x / cellWidth;
        int row = y / cellHeight;
        // 安全边界检查
        if (row >= cellRows.length) return;
        if (cellRows[row][0] == 0) return;
        
        // Only cell code 4 is collectable. The same column and row index both cellRows and
        // objectData, which line up when the cell size equals the tile size.
        if (cellRows[row][col + 1] == 4) {
            cellRows[row][col + 1] = 0;
            int index = row * mapCols + col;
            // -1 clears the object; read back unsigned, it becomes 255.
            objectData[index] = -1;
            int drawX = col * tileWidth;
            int drawY = row * tileHeight;
            // itemCount is a one-element array that serves as an out-counter.
            itemCount[0]++;
            // Start and end name the same tile, so drawTiles repaints only this tile into the
            // buffer and uses the buffer size for wrapping.
            drawTiles(bufferGraphics, drawX, drawY, drawX, drawY, buffer.getWidth(), buffer.getHeight());
            // 记录第 level 关 (col,row) 处的格子变化
            CellObserver.recordChange(level, col, row, objectData[index], cellRows[row][col + 1]);
        }
    }
    
    // 推动方块
    public void pushBlock(int x, int y) {
        // Uses the same bounds as collectItem, including the exclusion of y = 0.
        if (x < 0 || y <= 0 || x >= getMapWidth() || y >= getMapHeight()) return;
        
        int col = x / cellWidth;
        int row = y / cellHeight;
        // 安全边界检查
        if (row >= cellRows.length) return;
        if (cellRows[row][0] == 0) return;
        
        // Only code-4 cells move. Their fate depends on the cell directly below, which counts as 0
        // at the bottom of the grid or in an empty row. Any code other than 0, 1 or 4 below leaves
        // everything unchanged.
        if (cellRows[row][col + 1] == 4) {
            // 按下方格子的类型处理
            int below = row + 1 < cellRows.length && cellRows[row + 1][0] != 0 ? cellRows[row + 1][col + 1] : 0;
            switch (below) {
                case 0: // 下方为 0：清除当前格
                    cellRows[row][col + 1] = 0;
                    int index = row * mapCols + col;
                    objectData[index] = -1;
                    int drawX = col * tileWidth;
                    int drawY = row * tileHeight;
                    drawTiles(bufferGraphics, drawX, drawY, drawX, drawY, buffer.getWidth(), buffer.getHeight());
                    // 记录格子变化
                    CellObserver.recordChange(level, col, row, objectData[index], cellRows[row][col + 1]);
                    break;
                    
                case 1: // 下方为 1：对象 0/1 转换后下移，其余清除
                    cellRows[row][col + 1] = 0;
                    index = row * mapCols + col;
                    // Object codes 0 and 1 are converted with toObjectCode and written into the
                    // lower object cell. The lower cell's code is left as it is.
                    switch (objectData[index]) {
                        case 0: // 当前位置是 0
                        case 1: // 当前位置是 1
                            int lowerIndex = (row + 1) * mapCols + col;
                            // With object sheet 0 loaded, object 1 becomes 11 below. With sheet 1
                            // loaded, both 0 and 1 map to 0.
                            objectData[lowerIndex] = toObjectCode(objectData[index]);
                            objectData[index] = -1;
                            drawX = col * tileWidth;
                            drawY = row * tileHeight;
                            drawTiles(bufferGraphics, drawX, drawY, drawX, drawY, buffer.getWidth(), buffer.getHeight());
                            drawX = col * tileWidth;
                            drawY = (row + 1) * tileHeight;
                            drawTiles(bufferGraphics, drawX, drawY, drawX, drawY, buffer.getWidth(), buffer.getHeight());
                            // 记录两个格子的变化
                            CellObserver.recordChange(level, col, row, objectData[index], cellRows[row][col + 1]);
                            CellObserver.recordChange(level, col, row + 1, objectData[lowerIndex], cellRows[row + 1][col + 1]);
                            break;
                            
                        default:
                            // Any other object is removed rather than moved.
                            objectData[index] = -1;
                            drawX = col * tileWidth;
                            drawY = row * tileHeight;
                            drawTiles(bufferGraphics, drawX, drawY, drawX, drawY, buffer.getWidth(), buffer.getHeight());
                            // 记录格子变化
                            CellObserver.recordChange(level, col, row, objectData[index], cellRows[row][col + 1]);
                    }
                    break;
                    
                case 4: // 下方为 4：对象下移一格
                    cellRows[row][col + 1] = 0;
                    index = row * mapCols + col;
                    int lowerIndex = (row + 1) * mapCols + col;
                    // The object byte is copied unchanged, and the lower cell keeps code 4, so
                    // pushBlock acts on it again at its new position.
                    objectData[lowerIndex] = objectData[index];
                    objectData[index] = -1;
                    drawX = col * tileWidth;
                    drawY = row * tileHeight;
                    drawTiles(bufferGraphics, drawX, drawY, drawX, drawY, buffer.getWidth(), buffer.getHeight());
                    drawX = col * tileWidth;
                    drawY = (row + 1) * tileHeight;
                    drawTiles(bufferGraphics, drawX, drawY, drawX, drawY, buffer.getWidth(), buffer.getHeight());
                    // 记录两个格子的变化
                    CellObserver.recordChange(level, col, row, objectData[index], cellRows[row][col + 1]);
                    CellObserver.recordChange(level, col, row + 1, objectData[lowerIndex], cellRows[row + 1][col + 1]);
            }
        }
    }
    
    // 将数据代码转换为对象码
    protected final byte toObjectCode(int dataCode) {
        // The result depends on the static id of the object sheet loaded last, not on this
        // instance. Unknown sheets or codes give 0.
        switch (loadedObjectSheet) {
            case 0: // 图集 0
                switch (dataCode) {
                    case 0:
                    case 18:
                        return 10;
                    case 1:
                    case 19:
                        return 11;
                    default:
                        return 0;
                }
            case 1: // 图集 1
                switch (dataCode) {
                    case 40: return 20;
                    case 41: return 21;
                    default:
                        return 0;
                }
            default:
                return 0;
        }
    }
    
    // 获取对象数据
    protected int getObjectCell(int x, int y) {
        int mapWidth = tileWidth * mapCols;
        int mapHeight = tileHeight * mapRows;
        
        // Coordinates wrap modulo the map's pixel size: with 16-pixel tiles and 20 columns (320
        // pixels), x = 330 reads column 0.
        int localX = x % mapWidth;
        int localY = y % mapHeight;
        
        int index = (localY / tileHeight) * mapCols + localX / tileWidth;
        int value = objectData[index];
        
        // Bytes are read unsigned, so results range from 0 to 255.
        if (objectData[index] < 0) {
            value += 256;
        }
        
        return value;
    }
    
    // 获取背景层值
    protected final int getLayerValue(int x, int y) {
        // Wraps coordinates the same way as getObjectCell, but in background frame units with
        // layerCols.
        int mapWidth = frameWidth * layerCols;
        int mapHeight = frameHeight * layerRows;
        
        int localX = x % mapWidth;
        int localY = y % mapHeight;
        
        int index = (localY / frameHeight) * layerCols + localX / frameWidth;
        int value = layerData[index];
        
        if (layerData[index] < 0) {
            value += 256;
        }
        
        return value;
    }
    
    // 绘制瓦片
    protected void drawTiles(Graphics g, int startX, int startY, int endX, int endY, int width, int height) {
        // World coordinates map to buffer coordinates modulo the buffer size, and drawX/drawY wrap
        // to 0 at the buffer edge. The buffer therefore acts as a ring that new tiles overwrite.
        int drawY = startY % height;
        
        // Both bounds are inclusive and steps use the object tile size, so a call with start equal
        // to end draws exactly one tile.
        for (int y = startY; y <= endY; y += tileHeight) {
            int drawX = startX % width;
            
            for (int x = startX; x <= endX; x += tileWidth) {
                // 绘制背景瓦片
                if (layerData != null) {
                    int tileId = getLayerValue(x, y);
                    if (tileId != -1) {
                        // Each tile is drawn by clipping to its cell and drawing the whole sheet
                        // shifted so the wanted tile lands inside the clip. Anchor 20 is TOP|LEFT.
                        g.setClip(drawX, drawY, frameWidth, frameHeight);
                        // 根据图集不同选择不同的绘制逻辑
                        switch (loadedTileSheet) {
                            case 0: // b0.png - 49 是特殊瓦片
                                // On sheet 0, tile 49 is filled with color 0 instead of being
                                // drawn from the sheet; on sheet 1, tile 27 is. Any other sheet id
                                // draws no background.
                                if (tileId == 49) {
                                    GraphicsUtil.fillRectColor(g, drawX, drawY, tileWidth, tileHeight, 0);
                                } else {
                                    // Example with 8 columns of 16-pixel frames: tile 19 sits at
                                    // sheet column 3, row 2, so the sheet is drawn 48 pixels left
                                    // of and 32 pixels above the cell.
                                    int drawXOffset = drawX - tileId % frameCols * frameWidth;
                                    int drawYOffset = drawY - tileId / frameCols * frameHeight;
                                    g.drawImage(tileSheet, drawXOffset, drawYOffset, 20);
                                }
                                break;
                            case 1: // b1.png - 27 是特殊瓦片
                                if (tileId == 27) {
                                    GraphicsUtil.fillRectColor(g, drawX, drawY, tileWidth, tileHeight, 0);
                                } else {
                                    int drawXOffset = drawX - tileId % frameCols * frameWidth;
                                    int drawYOffset = drawY - tileId / frameCols * frameHeight;
                                    g.drawImage(tileSheet, drawXOffset, drawYOffset, 20);
                                }
                                break;
                        }
                    }
                }
                
                // 绘制对象瓦片
                int objectId = getObjectCell(x, y);
                if (objectId != -1) {
                    int drawXOffset = drawX - objectId % objectSheetCols * tileWidth;
                    int drawYOffset = drawY - objectId / objectSheetCols * tileHeight;
                    g.drawImage(objectSheet, drawXOffset, drawYOffset, 20);
                }
                
                drawX += tileWidth;
                if (drawX >= width) {
                    drawX = 0;
                }
            }
            
            drawY += tileHeight;
            if (drawY >= height) {
                drawY = 0;
            }
        }
    }
    
    // 绘制缓冲区域
    protected final void drawBufferRegion(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
        // Clips to the destination rectangle moved 33 pixels down, then draws the buffer so its
        // point (srcX, srcY) lands at (destX, destY + 33).
        g.setClip(destX, destY + 33, width, height);
        g.drawImage(buffer, destX - srcX, destY - srcY + 33, 20);
    }
    
    // 绘制滚动视图
    protected void drawScrollView(Graphics g, int scrollX, int scrollY, int viewWidth, int viewHeight) {
        // left and top snap the scroll position down to the tile grid; right and bottom are the
        // last tile starts that fit in the buffer. Example: with 16-pixel tiles, scrollX 37 and
        // buffer width 256, left is 32 and right is 277 - 5 = 272, giving 16 columns that fill the
        // buffer exactly.
        int bufferWidth = buffer.getWidth();
        int bufferHeight = buffer.getHeight();
        
        bufferGraphics.setColor(16777215); // 白色
        
        // 计算瓦片边界
        int left = scrollX - scrollX % tileWidth;
        int top = scrollY - scrollY % tileHeight;
        int tmp1 = scrollX + bufferWidth - tileWidth;
        int right = tmp1 - tmp1 % tileWidth;
        int tmp2 = scrollY + bufferHeight - tileHeight;
        int bottom = tmp2 - tmp2 % tileHeight;
        
        // On the first draw after clearDirty, the whole tile range is painted and remembered as
        // the buffer's contents.
        if (dirtyLeft < 0) {
            // 首次绘制
            drawTiles(bufferGraphics, left, top, right, bottom, bufferWidth, bufferHeight);
            dirtyLeft = left;
            dirtyTop = top;
            dirtyRight = right;
            dirtyBottom = bottom;
        } else {
            // 增量更新
            if (dirtyLeft != left) {
                // Scrolling right paints from one column past the old right edge up to the new
                // right. Scrolling left paints from the new left up to one column before the old
                // left. Because the buffer wraps, these columns overwrite the ones that scrolled
                // out. Example: left 32 → 48 with right 272 → 288 paints only column 288.
                int startX = dirtyLeft < left ? dirtyRight + tileWidth : left;
                int endX = dirtyLeft < left ? right : dirtyLeft - tileWidth;
                
                drawTiles(bufferGraphics, startX, top, endX, bottom, bufferWidth, bufferHeight);
                dirtyLeft = left;
                dirtyRight = right;
            }
            
            // Runs after the horizontal update and uses the new left and right, so a diagonal
            // scroll fills both new strips and their corner.
            if (dirtyTop != top) {
                int startY = dirtyTop < top ? dirtyBottom + tileHeight : top;
                int endY = dirtyTop < top ? bottom : dirtyTop - tileHeight;
                
                drawTiles(bufferGraphics, left, startY, right, endY, bufferWidth, bufferHeight);
                dirtyTop = top;
                dirtyBottom = bottom;
            }
        }
        
        // 计算缓冲区偏移
        int bufferX = scrollX % bufferWidth;
        int bufferY = scrollY % bufferHeight;
        // bufferX/bufferY mark where the view starts in the buffer, and edgeX/edgeY where it ends
        // after wrapping. When the end is not past the start, the view crosses the buffer seam and
        // is copied in two or four pieces.
        int edgeX = (scrollX + viewWidth) % bufferWidth;
        int edgeY = (scrollY + viewHeight) % bufferHeight;
        
        // 绘制到屏幕
        if (edgeX > bufferX) {
            if (edgeY > bufferY) {
                // 情况 1：水平正向，垂直正向
                drawBufferRegion(g, bufferX, bufferY, viewWidth, viewHeight, 0, 0);
            } else {
                // 情况 2：水平正向，垂直反向
                drawBufferRegion(g, bufferX, bufferY, viewWidth, viewHeight - edgeY, 0, 0);
                drawBufferRegion(g, bufferX, 0, viewWidth, edgeY, 0, viewHeight - edgeY);
            }
        } else {
            if (edgeY > bufferY) {
                // 情况 3：水平反向，垂直正向
                drawBufferRegion(g, bufferX, bufferY, viewWidth - edgeX, viewHeight, 0, 0);
                // Example: buffer width 256, view width 240 and scrollX 37 give bufferX 37 and
                // edgeX 21. The first 219 pixels come from buffer x 37, and the last 21 come from
                // buffer x 0, drawn at screen x 219.
                drawBufferRegion(g, 0, bufferY, edgeX, viewHeight, viewWidth - edgeX, 0);
            } else {
                // 情况 4：水平反向，垂直反向
                drawBufferRegion(g, bufferX, bufferY, viewWidth - edgeX, viewHeight - edgeY, 0, 0);
                drawBufferRegion(g, bufferX, 0, viewWidth - edgeX, edgeY, 0, viewHeight - edgeY);
                drawBufferRegion(g, 0, bufferY, edgeX, viewHeight - edgeY, viewWidth - edgeX, 0);
                drawBufferRegion(g, 0, 0, edgeX, edgeY, viewWidth - edgeX, viewHeight - edgeY);
            }
        }
        
        // Restores a view-sized clip after the piecewise copies.
        g.setClip(0, 0, viewWidth, viewHeight);
    }
    
    // 释放资源
    public void release() {
        // Frees only this instance's arrays; the static sheets and buffer stay loaded. loadStage
        // must run again before any lookup or paint.
        for (int i = 0; i < cellRows.length; i++) {
            cellRows[i] = null;
        }
        cellRows = null;
        layerData = null;
        objectData = null;
        System.gc();
    }
    
    // 加载关卡阶段
    public final void loadStage(int stageId, int resId, int loadPhase) {
        try {
            this.loadPhase = loadPhase;
            
            // 根据阶段加载
            switch (this.loadPhase) {
                case 2: // 加载背景，然后继续执行 case 1
                    // Background record layout: a type byte (only 0 is read), a sheet id byte,
                    // column and row shorts, frame width and height bytes, then one byte per
                    // frame.
                    InputStream is = ResourceReader.openEntry("/res/m.bin", resId);
                    byte type = ResourceReader.readByte(is);
                    
                    if (type == 0) {
                        int version = ResourceReader.readByte(is);
                        layerCols = ResourceReader.readShort(is);
                        layerRows = ResourceReader.readShort(is);
                        frameWidth = ResourceReader.readByte(is);
                        frameHeight = ResourceReader.readByte(is);
                        layerData = new byte[layerCols * layerRows];
                        is.read(layerData);
                        
                        // The sheet image is static and is reloaded only when the id changes, so
                        // stages that share a sheet reuse it.
                        if (version != loadedTileSheet) {
                            loadedTileSheet = version;
                            tileSheet = null;
                            tileSheet = Image.createImage(ResourceReader.openResource("/res/b" + version + ".png"));
                        }
                        
                        // frameCols lets drawTiles split a tile id into sheet column and row.
                        frameCols = tileSheet.getWidth() / frameWidth;
                        is.close();
                    }
                    
                case 1: // 加载关卡数据
                    loadLevelData(stageId);
                    this.level = stageId;
                    break;
            }
            
            // 创建缓冲图片
            int width = viewWidth;
            int height = viewHeight;
            
            // The buffer is created only once and sized from the first stage's tiles. Later loads
            // neither resize it nor reset the dirty rectangle, so a full redraw needs clearDirty.
            if (buffer == null) {
                // The size is the view rounded up to whole tiles plus one spare tile: width 240
                // with 16-pixel tiles gives 256, and width 250 gives 240 + 32 = 272.
                int bufferWidth = width % tileWidth == 0 ? width + tileWidth : width - (width % tileWidth) + 2 * tileWidth;
                int bufferHeight = height % tileHeight == 0 ? viewHeight + tileHeight : height - (height % tileHeight) + 2 * tileHeight;
                buffer = Image.createImage(bufferWidth, bufferHeight);
                bufferGraphics = buffer.getGraphics();
                clearDirty();
            }
            
        } catch (Exception e) {
            // Exceptions, including ones rethrown from loadLevelData, are printed, and loading
            // stops where it failed.
            e.printStackTrace();
        }
    }
    
    // 加载关卡数据
    protected void loadLevelData(int stageId) {
        try {
            InputStream is;
            // Stages above 10 come from the second file, with entries counted from 11: stage 12
            // reads f1.bin entry 1.
            if (stageId > 10) {
                is = ResourceReader.openEntry("/res/f1.bin", stageId - 11);
            } else {
                is = ResourceReader.openEntry("/res/f0.bin", stageId);
            }
            
            // A nonzero type stops loading before anything is replaced, so the previous layer and
            // cell data stay in place.
            int type = ResourceReader.readByte(is);
            if (type != 0) return;
            
            int version = ResourceReader.readByte(is);
            mapCols = ResourceReader.readShort(is);
            mapRows = ResourceReader.readShort(is);
            tileWidth = ResourceReader.readByte(is);
            tileHeight = ResourceReader.readByte(is);
            objectData = new byte[mapCols * mapRows];
            is.read(objectData);
            
            int subType = ResourceReader.readByte(is);
            // A nonzero subtype or subversion stops loading after the object layer is read, before
            // the cell grid is rebuilt.
            if (subType != 0) return;
            
            int subVersion = ResourceReader.readByte(is);
            if (subVersion != 0) return;
            
            // The object sheet is reloaded only when its id changes; toObjectCode reads the same
            // static id.
            if (version != loadedObjectSheet) {
                loadedObjectSheet = version;
                objectSheet = null;
                objectSheet = Image.createImage(ResourceReader.openResource("/res/f" + version + ".png"));
            }
            
            objectSheetCols = objectSheet.getWidth() / tileWidth;
            cellWidth = ResourceReader.readByte(is);
            cellHeight = ResourceReader.readByte(is);
            
            // 创建单元格数组
            int cellCols = tileWidth * mapCols / cellWidth;
            // The grid size is the map's pixel size divided by the cell size: 20 columns of
            // 16-pixel tiles with 8-pixel cells give 40 cell columns.
            int cellRowCount = tileHeight * mapRows / cellHeight;
            cellRows = new byte[cellRowCount][];
            
            // 加载单元格数据
            for (int i = 0; i < cellRowCount; i++) {
                if (i == 20) {
                    i = 20; // 无实际作用
                }
                
                int cellType = ResourceReader.readByte(is);
                switch (cellType) {
                    // Row type 0 stores only the flag byte, which marks a row whose every cell
                    // reads as 0.
                    case 0:
                        cellRows[i] = new byte[1];
                        cellRows[i][0] = 0;
                        break;
                        
                    // Row type 1 holds cellCols raw bytes after the flag byte.
                    case 1:
                        cellRows[i] = new byte[cellCols + 1];
                        is.read(cellRows[i], 1, cellCols);
                        cellRows[i][0] = 1;
                        break;
                        
                    default:
                        // 游程编码：count 组（值, 重复次数）
                        int idx = 1;
                        // The pair count is unsigned. Pairs fill the row from column 1 onward, and
                        // any cells left unfilled stay 0. Example: pairs (3, 5) and (0, 15) give
                        // five cells of 3, then fifteen of 0.
                        int count = ResourceReader.readByte(is);
                        if (count < 0) {
                            count += 256;
                        }
                        
                        cellRows[i] = new byte[cellCols + 1];
                        for (int j = 0; j < count; j++) {
                            byte data = ResourceReader.readByte(is);
                            for (int k = ResourceReader.readByte(is); k > 0; k--) {
                                cellRows[i][idx++] = data;
                            }
                        }
                        cellRows[i][0] = 1;
                }
            }
            // 应用该关已记录的格子变化
            applyUpdates(CellObserver.getChanges(stageId));

            is.close();
        } catch (Throwable t) {
            // sneakyThrow lets a checked IOException leave a method that declares none, and
            // loadStage's catch receives it.
            throw sneakyThrow(t);
        }
    }

    // 把同步数组应用到 cellRows 和 objectData（用于关卡加载时恢复场景状态）。
    public void applyUpdates(byte[] updates) {
        // Replays recorded cell changes once the cell grid is built. A null array is skipped.
        if (updates == null) return;
        // Records are four bytes: column, row, object value and cell value. A first byte of zero
        // or less ends the scan.
        for (int i = 0; i < updates.length; i += 4) {
            if (updates[i] <= 0) break;   // 0 终止
            // The column is offset by one past the row's flag byte, as in every cellRows lookup.
            cellRows[updates[i + 1]][updates[i] + 1] = updates[i + 3];
            int idx = updates[i + 1] * mapCols + updates[i];
            objectData[idx] = updates[i + 2];
        }
    }
    
    // 画单个物体
    public final void drawObjectAt(Graphics g, int col, int row) {
        int tileWidth = this.tileWidth;
        int tileHeight = this.tileHeight;
        // Converts to view coordinates. The visibility test uses fixed bounds of 240 by 320, with
        // 33 as the top limit.
        int drawX = col * tileWidth - scrollX;
        int drawY = row * tileHeight - scrollY;
        
        // 检查是否在可见区域内
        if (drawX < 240 && drawX + tileWidth > 0 && 
            drawY < 320 && drawY + tileHeight > 33) {
            
            // Reads the object byte unsigned, as a value from 0 to 255.
            int objectId = objectData[row * mapCols + col];
            if (objectId < 0) {
                objectId += 256;
            }
            
            // 设置剪切区域
            g.setClip(drawX, drawY + 33, tileWidth, tileHeight);
            
            // 计算 sprite 偏移并绘制
            int spriteY = objectId / objectSheetCols * tileHeight;
            // Only ids whose sheet row lies within the sheet image are drawn. The sheet is offset
            // so the tile lands at (drawX, drawY + 33), matching drawBufferRegion.
            if (spriteY < objectSheet.getHeight()) {
                g.drawImage(objectSheet,
                    drawX - objectId % objectSheetCols * tileWidth,
                    drawY - (spriteY - 33),
                    20);
            }
        }
    }
    
    // 获取对象数据引用
    public final byte[] getObjectData() {
        return objectData;
    }
    
    public final int toColumn(int x) {
        return x / tileWidth;
    }
    
    public final int toColumnEnd(int x) {
        // Steps back one pixel so an exclusive right edge maps to the last covered column: with
        // 16-pixel tiles, toColumnEnd(32) is 1 while toColumn(32) is 2.
        x--;
        return x / tileWidth;
    }
    public final int toRow(int y) {
        return y / tileHeight;
    }
    public final int toRowEnd(int y) {
        // Works like toColumnEnd, but for rows and tileHeight.
        y--;
        return y / tileHeight;
    }

    // 不声明地重新抛出受检异常
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the cast is unchecked, so any
        // Throwable is thrown as it is without being declared. The method never returns; callers
        // write throw before the call only so the compiler sees the path end.
        throw (T) thrown;
    }
}
