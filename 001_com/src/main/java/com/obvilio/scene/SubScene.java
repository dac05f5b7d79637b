package com.obvilio.scene;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.engine.GameCanvas;
import com.obvilio.util.Painter;

/**
 * The 5x5 sliding puzzle that seals a gate: 24 tiles cut from the tile sheet (img.bin entry 8)
 * and one gap. An arrow key slides the tile beside the gap into it; the board is solved when every
 * tile is back in order with the gap bottom right. The left soft key puts the start layout back,
 * the right soft key gives up.
 */
public final class SubScene
{
    /**
     * Tiles are numbered 0 to 23 by their place on the sheet and on the solved board; -1 marks the
     * one gap.
     */
    private static final int SIZE = 5;
    /**
     * A solved board with a few tiles moved: cells 18, 19, 23 and 24 hold 23, 18, -1 and 19.
     * Restart copies this array, so the same layout always comes back.
     */
    private static final int[] START = {
        0, 1, 2, 3, 4,
        5, 6, 7, 8, 9,
        10, 11, 12, 13, 14,
        15, 16, 17, 23, 18,
        20, 21, 22, -1, 19};
    private GameScreen screen;
    int[] board = new int[SIZE * SIZE];
    int gap;
    private boolean quit;
    private int cell;
    private int outroTimer;

    public static SubScene create(GameScreen screen)
    {
        final SubScene scene = new SubScene();
        scene.screen = screen;
        scene.restart();
        final Image sheet = GameCanvas.images[8];
        // Sheet cells sit one pixel apart, so width = SIZE * cell + SIZE - 1. A 144-pixel sheet
        // gives (144 - 4) / 5 = 28. With no sheet the size is 28.
        scene.cell = sheet == null ? 28 : (sheet.getWidth() - SIZE + 1) / SIZE;
        return scene;
    }

    private void restart()
    {
        System.arraycopy(START, 0, board, 0, board.length);
        for (int i = 0; i < board.length; i++)
        {
            // Finds the gap by scanning, since START holds exactly one negative entry.
            if (board[i] < 0)
                gap = i;
        }
    }

    /**
     * Slides the tile on the side the key points away from: the left key moves the tile right of
     * the gap leftwards, and so on. Returns false when no tile is there.
     */
    final boolean slide(int key)
    {
        final int row = gap / SIZE;
        final int col = gap % SIZE;
        int from;
        switch (key)
        {
        case 1:
            // A gap in the last column has nothing to its right. Without the column test, gap + 1
            // would take the first cell of the next row.
            from = col < SIZE - 1 ? gap + 1 : -1;
            break;
        case 2:
            from = col > 0 ? gap - 1 : -1;
            break;
        case 4:
            from = row < SIZE - 1 ? gap + SIZE : -1;
            break;
        case 8:
            from = row > 0 ? gap - SIZE : -1;
            break;
        default:
            return false;
        }
        if (from < 0)
            return false;
        // The moved tile fills the gap and its old cell becomes the gap, so the board always keeps
        // exactly one -1.
        board[gap] = board[from];
        board[from] = -1;
        gap = from;
        return true;
    }

    final boolean isSolved()
    {
        // Stops before the last cell: once 0 to 23 are all in place, the last cell can only hold
        // the gap.
        for (int i = 0; i < board.length - 1; i++)
        {
            if (board[i] != i)
                return false;
        }
        return true;
    }

    /**
     * 0 while playing, 1 when solved (the outro follows), 2 when given up.
     */
    public final int update()
    {
        // Checked before any slide, so giving up wins even on a solved board.
        if (quit)
            return 2;
        // Any code other than 1, 2, 4 or 8 leaves the board as it is.
        slide(screen.canvas.getKeyPressed());
        return isSolved() ? 1 : 0;
    }

    public final void paint(Graphics g)
    {
        Painter.fillRect(g, 0, 0, 240, 320, 0);
        g.setColor(8694783);
        g.drawString("\u6e38\u620f\u62fc\u56fe", 120, 10, 17);
        // Each cell takes cell + 1 pixels and the board is centred on 240x320. With cell 28 the
        // board is 145 wide, so left = 48 and top = 88.
        final int left = 120 - (SIZE * (cell + 1)) / 2;
        final int top = 160 - (SIZE * (cell + 1)) / 2;
        final Image sheet = GameCanvas.images[8];
        for (int i = 0; i < board.length; i++)
        {
            final int tile = board[i];
            if (tile < 0)
                continue;
            final int x = left + i % SIZE * (cell + 1);
            final int y = top + i / SIZE * (cell + 1);
            if (sheet != null)
                g.drawRegion(sheet, tile % SIZE * (cell + 1), tile / SIZE * (cell + 1), cell, cell, 0, x, y, 20);
            g.setColor(0x3C0096);
            g.drawRect(x, y, cell - 1, cell - 1);
            g.setColor(0xFFFFFF);
            g.drawString(Integer.toString(tile + 1), x + cell / 2, y + cell / 2 - 6, 17);
        }
        Painter.drawOutlinedString(g, "\u91cd\u6765", 0, 320, 12704, 56319, 36);
        Painter.drawOutlinedString(g, "\u653e\u5f03", 240, 320, 12704, 56319, 40);
    }

    /**
     * Flashes the finished board for ten frames; true when done.
     */
    public final boolean paintOutro(Graphics g)
    {
        paint(g);
        // Paints white on frames 0, 2, 4, 6 and 8, then reports done on the tenth call.
        if (outroTimer % 2 == 0)
            Painter.fillRect(g, 0, 0, 240, 320, 0xFFFFFF);
        return ++outroTimer >= 10;
    }

    public final void onLeftSoftKey()
    {
        restart();
    }

    public final void onRightSoftKey()
    {
        quit = true;
    }

    public final void dispose()
    {
        // After this, update, paint and slide would fail on the null fields, so the scene must not
        // be used again.
        board = null;
        screen = null;
    }
}
