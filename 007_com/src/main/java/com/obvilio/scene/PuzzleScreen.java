/*
 * A 5×5 sliding-tile puzzle that cuts ImageBank.images[8] into cells and draws every board entry n
 * as the image cell at row n/5, column n%5, with -1 marking the empty cell. A single shared
 * instance is built through getInstance, and reset copies the level's start layout from
 * solvedBoard into board. playIntro runs a flash, shake and settle animation and returns true when
 * it ends. After that the caller drives render, processInput, onSelect and onBack, which share
 * state: 0 is play, 1 is the instruction dialog and exit prompt, 2 is shuffling. processInput
 * changes board at once and sets movingTile and moveDir, and render then animates that slide over
 * the next frames.
 */
package com.obvilio.scene;

import com.obvilio.effects.Painter;
import com.obvilio.effects.ResourceReader;
import com.obvilio.engine.ImageBank;
import javax.microedition.lcdui.Graphics;

public final class PuzzleScreen {
    private TombGame game;
    /**
     * Shared singleton; release clears it so the next getInstance builds a fresh one, whose
     * constructor runs reset.
     */
    private static PuzzleScreen instance;
    /**
     * Each entry is a tile number naming its source cell in the image (row n/5, column n%5), or -1
     * for the one empty cell.
     */
    private int[][] board = new int[5][5];
    /**
     * Start layout that reset copies into board; it is picked only once per instance, and only
     * levels 5 and 11 assign it here.
     */
    private int[][] solvedBoard = null;
    /**
     * Layout that processInput compares board against to detect completion: tiles in order with
     * the empty cell bottom-right.
     */
    private int[][] goalBoard = {
        {          0,        1,        2,        3,        4 },
        {          5,        6,        7,        8,        9 },
        {         10,       11,       12,       13,       14 },
        {         15,       16,       17,       18,       19 },
        {         20,       21,       22,       23,       -1 }
    };
    private int[][] altGoalBoard = { // used when levelIndex is 5
        {          0,        1,        2,        3,        4 },
        {          5,        6,        7,        8,        9 },
        {         10,       11,       12,       13,       14 },
        {         15,       16,       17,       23,       18 },
        {         20,       21,       22,       -1,       19 }
    };
    private int[][] hardGoalBoard = { // used when levelIndex is 11
        {          0,        1,        2,        3,        4 },
        {          5,        6,        7,        8,        9 },
        {         10,       11,       17,       12,       13 },
        {         15,       16,       22,       18,       14 },
        {         20,       21,       23,       19,       -1 }
    };
    /**
     * Row*5+column of the -1 cell; processInput reads this instead of scanning, so every move must
     * update it together with board.
     */
    private int emptyIndex; // index of empty space
    private int boardX = 0; // x location of left upper tile on the board
    private int boardY = 0; // y location of left upper tile on the board
    private int slideStep; // internal use for sliding animation
    /**
     * Pixel offsets of the sliding tile from its old cell, grown by half a cell per frame until
     * they reach a whole cell.
     */
    private int slideOffsetX; // internal use for sliding animation
    private int slideOffsetY; // internal use for sliding animation
    /**
     * Set by reset to (image width - 4) / 5, so the image holds five cells separated by 1-pixel
     * gaps; for a 139-pixel image that is 27, and 5*27+4 = 139 fits the 141-pixel frame with a
     * 1-pixel border.
     */
    private int cellSize; // cell width & height

    private int dialSize = 80; // dial width & height
    private static int darkColor = 0x3239;
    private static int lightColor = 0x89A0;

    // internal use for shaking animation
    private int introPhase;
    private int frameCounter;
    private int shakeX, shakeY, shakeDir;
    /**
     * Per-column (x) and per-row (y) offsets added each shake frame, so the outer cells move 5
     * pixels while the middle ones stay put.
     */
    private int[] shakeXs = {-5, -3, 0, 3, 5};
    private int[] shakeYs = {2, 1, 0, -1, -2};
    /**
     * Accumulated x and y shake offset of each cell.
     */
    private int[][][] shakeCells = new int[5][5][2];
    /**
     * Step within the current state; setState resets it to 0 on a state change.
     */
    private int subState;
    private String hintText = "\u50cf\u8fd9\u6837\u51fb\u788e\u77f3\u677f\u662f\u5f88\u5371\u9669\u7684\uff01";
    /**
     * Pool of the 25 tile values that a shuffle round draws from.
     */
    private int[] shuffleBuffer = new int[25];
    private int shuffleCount = 0;
    private int shuffleRounds;
    /**
     * Tile currently sliding, or -1; render skips its normal draw and draws it at the slide offset
     * instead.
     */
    private int movingTile = 0;
    /**
     * 0 when idle, 1 to 4 for the slide direction; while it is nonzero processInput ignores keys.
     */
    private int moveDir = 0;
    private boolean solved;
    private int state;

    private PuzzleScreen(TombGame game) {
        this.game = game;
        reset();
    }

    /**
     * The game passed in is used only on the first call; later calls return the existing instance.
     */
    public static PuzzleScreen getInstance(TombGame gameInstance) {
        if(instance == null) {
            instance = new PuzzleScreen(gameInstance);
        }
        return instance;
    }

    private void reset() {
        solved = false;
        setState(0);
        subState = 0;
        if (solvedBoard == null) {
            switch(game.levelIndex) {
                default:
                    break;
                case 5:
                    solvedBoard = altGoalBoard; break;
                case 11:
                    solvedBoard = hardGoalBoard; break;
            }
        }
        // Recreates the array if release cleared it.
        if (board == null) board = new int[5][5];
        int i;
        for(i = 0; i < board.length; ++i) {
            int j;
            for(j = 0; j < board[i].length; ++j) {
                board[i][j] = solvedBoard[i][j];
                // The copy also records where the empty cell is, keeping emptyIndex consistent
                // with board.
                if(board[i][j] == -1) emptyIndex = i * 5 + j;
            }
        }
        movingTile = -1;
        boardX = 50;
        boardY = 95;
        // Cell size follows the puzzle image so the board fits any image width.
        cellSize = (ImageBank.images[8].getWidth() - 4) / 5;
        introPhase = 0;
        frameCounter = 0;
    }

    /**
     * Draws the two-colour disc above the board from half-disc and dot arcs; the clip is widened
     * to the full 240×320 screen first because earlier calls may leave a one-cell clip.
     */
    private void drawDial(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(darkColor);
        g.fillArc(80, 5, dialSize, dialSize, 270, 180);
        g.setColor(lightColor);
        g.fillArc(80, 5, dialSize, dialSize, 90, 180);
        g.fillArc(100, 5, dialSize >> 1, dialSize >> 1, 270, 180);
        g.setColor(darkColor);
        g.fillArc(100, 5 + (dialSize >> 1), dialSize >> 1, dialSize >> 1, 90, 180);
        g.setColor(darkColor);
        g.fillArc(112, 5 + dialSize / 6, dialSize / 6, dialSize / 6, 0, 360);
        g.setColor(lightColor);
        g.fillArc(112, 5 + dialSize / 2 + dialSize / 6, dialSize / 6, dialSize / 6, 0, 360);
    }

    /**
     * Called once per frame; returns true only on the frame that finishes phase 2.
     */
    public final boolean playIntro(Graphics g) {
        Painter.fillRect(g, 0, 0, 240, 320, 0);
        switch(introPhase) {
            case 0:
            {
                drawDial(g);
                ++frameCounter;
                // Clip to the board frame, which is five cells, four gaps and a 1-pixel border on
                // each side.
                g.setClip(boardX - 1, boardY - 1, 141, 141);
                // The white flash shows on even frames only; the first even frame past 10 (frame
                // 12) moves on to the shake.
                if(frameCounter % 2 == 0) {
                    g.setColor(0xffffff);
                    g.fillRect(boardX - 1, boardY - 1, 141, 141);
                    if(frameCounter > 10) {
                        ++introPhase;
                        frameCounter = 0;
                    }
                }
                for(int i = 0; i < board.length; ++i) {
                    for(int j = 0; j < board[i].length; ++j) {
                        if (board[i][j] != -1) {
                            int iOrig = board[i][j] / 5;
                            int jOrig = board[i][j] % 5;
                            g.setClip(boardX + j * (cellSize + 1), boardY + i * (cellSize + 1), cellSize, cellSize);
                            // The image is shifted so its source cell lands on board cell (i, j),
                            // and the clip keeps only that cell; e.g. tile 7 at (0,0) has iOrig 1
                            // and jOrig 2, so the image is drawn at boardX - 2*(cellSize+1),
                            // boardY - (cellSize+1).
                            g.drawImage(ImageBank.images[8], boardX + j * (cellSize + 1) - jOrig * (cellSize + 1), boardY + i * (cellSize + 1) - iOrig * (cellSize + 1), 0);
                        } else {
                            int iEmpty = 0;
                            int jEmpty = 0;
                            g.setClip(boardX + j * (cellSize + 1), boardY + i * (cellSize + 1), cellSize, cellSize);
                            g.drawImage(ImageBank.images[8], boardX + j * (cellSize + 1) - 4 * (cellSize + 1), boardY + i * (cellSize + 1) - 4 * (cellSize + 1), 0); // the empty cell shows the image's last tile
                        }
                    }
                }

                break;
            }
            case 1:
            {
                drawDial(g);
                for (int i = 0; i < board.length; ++i) {
                    for (int j = 0; j < board[i].length; ++j) {
                        // With shakeDir 0 the offsets grow by shakeXs each frame, and with
                        // shakeDir 1 they shrink back by the same amounts.
                        if(shakeDir == 0) {
                            shakeCells[i][j][0] += shakeXs[j];
                            shakeCells[i][j][1] += shakeXs[i];
                        } else if(shakeDir == 1) {
                            shakeCells[i][j][0] -= shakeXs[j];
                            shakeCells[i][j][1] -= shakeXs[i];
                        } else {
                            shakeCells[i][j][0] = shakeYs[j];
                            shakeCells[i][j][1] = shakeYs[i];
                        }
                        shakeX = shakeCells[i][j][0];
                        shakeY = shakeCells[i][j][1];
                        if(board[i][j] != -1) {
                            int iOrig = board[i][j] / 5;
                            int jOrig = board[i][j] % 5;
                            g.setClip(shakeX + boardX + j * (cellSize + 1), shakeY + boardY + i * (cellSize + 1), cellSize, cellSize);
                            g.drawImage(ImageBank.images[8], shakeX + boardX + j * (cellSize + 1) - jOrig * (cellSize + 1), shakeY + boardY + i * (cellSize + 1) - iOrig * (cellSize + 1), 0);
                        } else {
                            g.setClip(shakeX + boardX + j * (cellSize + 1), shakeY + boardY + i * (cellSize + 1), cellSize, cellSize);
                            g.drawImage(ImageBank.images[8], shakeX + boardX + j * (cellSize + 1) - 4 * (cellSize + 1), shakeY + boardY + i * (cellSize + 1) - 4 * (cellSize + 1), 0);
                        }
                    }
                }
                // Cell (0,0) moves -5 per frame: -5, -10, -15, then it turns around and returns
                // -10, -5, 0, which ends the shake after six frames.
                if(shakeDir == 0) {
                    if(shakeCells[0][0][0] < -10) shakeDir = 1;
                } else if(shakeDir == 1) {
                    if(shakeCells[0][0][0] >= 0) ++introPhase;
                }
                break;
            }
            case 2:
            {
                // frameCounter starts at 0 here because phase 0 cleared it; the image is nudged 2
                // pixels up-left on frames 0, 2 and 4 and drawn in place otherwise, and the
                // seventh call returns true.
                if((frameCounter % 2 != 0) || (frameCounter > 4)) {
                    g.drawImage(ImageBank.images[8], boardX + 1, boardY + 1, 0);
                } else {
                    g.drawImage(ImageBank.images[8], -2 + boardX + 1, -2 + boardY + 1, 0);
                }
                ++frameCounter;
                if (frameCounter > 6)
                    return true;
                break;
            }
        }
        return false;
    }

    public final void render(Graphics g) {
        Painter.fillRect(g, 0, 0, 240, 320, 0);
        drawDial(g);
        switch(state) {
            default:
                break;
            case 0:
            {
                // Play state: fill the board frame, then draw every tile except the empty one and
                // the sliding one.
                g.setClip(boardX - 1, boardY - 1, 141, 141);
                g.setColor(0x333c);
                g.fillRect(boardX - 1, boardY - 1, 141, 141);
                for (int i = 0; i < board.length; ++i) {
                    for (int j = 0; j < board[i].length; ++j) {
                        if(board[i][j] != -1 && board[i][j] != movingTile) {
                            int iOrig = board[i][j] / 5;
                            int jOrig = board[i][j] % 5;
                            g.setClip(boardX + j * (cellSize + 1), boardY + i * (cellSize + 1), cellSize, cellSize);
                            g.drawImage(ImageBank.images[8], boardX + j * (cellSize + 1) - jOrig * (cellSize + 1), boardY + i * (cellSize + 1) - iOrig * (cellSize + 1), 0);
                        } else if(board[i][j] == movingTile && moveDir != 0) {
                            int iOrig = board[i][j] / 5;
                            int jOrig = board[i][j] % 5;
                            int dy = 4;
                            int dx = 4;
                            int idelta = i;
                            int jdelta = j;

                            // the tile is drawn from its old cell, sliding half a cell per frame
                            switch(moveDir) {
                                // moveDir 1 means the tile came from the row below and moves up;
                                // cases 2 to 4 match processInput's moves from the left, from
                                // above and from the right.
                                case 1:
                                    idelta += 1;
                                    dy = -cellSize / 2;
                                    dx = 0;
                                    break;
                                case 2:
                                    jdelta -= 1;
                                    dy = 0;
                                    dx = cellSize / 2;
                                    break;
                                case 3:
                                    idelta -= 1;
                                    dy = cellSize / 2;
                                    dx = 0;
                                    break;
                                case 4:
                                    jdelta += 1;
                                    dy = 0;
                                    dx = -cellSize / 2;
                                    break;
                            }
                            g.setClip(boardX + jdelta * (cellSize + 1) + slideOffsetX, boardY + idelta * (cellSize + 1) + slideOffsetY, cellSize, cellSize);
                            g.drawImage(ImageBank.images[8], boardX + jdelta * (cellSize + 1) - jOrig * (cellSize + 1) + slideOffsetX, boardY + idelta * (cellSize + 1) - iOrig * (cellSize + 1) + slideOffsetY, 0);
                            slideOffsetX += dx;
                            slideOffsetY += dy;
                            ++slideStep;
                            // After a whole cell the slide ends; e.g. with cellSize 27 and steps
                            // of -13 the tile is drawn at offsets 0, -13 and -26, then the next
                            // frame draws it normally and keys are accepted again.
                            if (slideOffsetX >= cellSize || slideOffsetY >= cellSize || slideOffsetX <= -cellSize || slideOffsetY <= -cellSize) {
                                moveDir = 0;
                                slideStep = 0;
                                slideOffsetX = 0;
                                slideOffsetY = 0;
                                movingTile = -1;
                            }
                        }
                    }
                }
                // Restore the full-screen clip before drawing the soft-key labels at the bottom
                // corners.
                g.setClip(0, 0, 240, 320);
                Painter.drawText(g, "\u91cd\u7f6e", 0, 320, 0x31a0, 0xdbff, 36); // "Reset"
                Painter.drawText(g, "\u51fb\u788e", 240, 320, 0x31a0, 0xdbff, 40); // "Break"
                break;
            }
            case 1:
            {
                // Instruction state: the board is drawn still, under the dialog.
                drawBoard(g);
                switch(subState) {
                    case 0:
                    {
                        game.frameSprite.draw(g, 120, 261, -2147483607);
                        game.frameSprite.draw(g, 120, 261, 41);
                        game.gameData.dialog.drawText(g);
                        // If the dialog is closed, continue
                        if(game.gameData.dialog.scriptfinished) {
                            // The finished flag is cleared so the next script end is seen afresh;
                            // subState 1 is the exit prompt that onSelect and onBack act on.
                            game.gameData.dialog.scriptfinished = false;
                            String s = "\u662d\u541b"; // Text above dialog window
                            subState = 1;
                            game.gameData.dialog.showText(-1, s, hintText);
                            game.closeTransition();
                            game.resetTransition();
                            game.startTransition(3, 2, -25, 0);
                        }
                        break;
                    }
                    case 1:
                    {
                        if(!solved) {
                            game.paintExitConfirm(g);
                        }
                        break;
                    }
                }
                break;
            }
            case 2:
            {
                switch(subState) {
                    case 0:
                    {
                        // Shuffle round: copy all 25 values into the pool, then let shuffleCount
                        // index its last entry (24).
                        shuffleCount = 0;
                        for(shuffleCount = 0; shuffleCount < 25; ++shuffleCount) {
                            int i = shuffleCount / 5;
                            int j = shuffleCount % 5;
                            shuffleBuffer[shuffleCount] = board[i][j];
                        }

                        shuffleCount--;

                        // Each cell takes the pool entry at a random index up to shuffleCount, the
                        // last entry fills that slot and the pool shrinks by one, so every value
                        // is used exactly once; the last cell takes the one entry left.
                        for (int i = 0; i < board.length; ++i) {
                            for (int j = 0; j < board[i].length; ++j) {
                                if(shuffleCount != 0) {
                                    int iDest = ResourceReader.randomInt(shuffleCount + 1);
                                    board[i][j] = shuffleBuffer[iDest];
                                    shuffleBuffer[iDest] = shuffleBuffer[shuffleCount];
                                    --shuffleCount;
                                } else {
                                    board[i][j] = shuffleBuffer[shuffleCount];
                                }
                            }
                        }
                        subState = 1;
                        ++shuffleRounds;
                        break;
                    }
                    case 1:
                    {
                        // Rounds repeat until shuffleRounds passes 2, i.e. three rounds; subState
                        // 2 then calls reset, which returns to state 0 with board reloaded from
                        // solvedBoard.
                        if(shuffleRounds > 2) {
                            subState = 2;
                        } else {
                            subState = 0;
                        }
                        break;
                    }
                    case 2:
                    {
                        reset();
                        break;
                    }
                }
                drawBoard(g);
                break;
            }
        }
    }

    /**
     * Draws the board without any sliding tile.
     */
    private void drawBoard(Graphics g) {
        g.setClip(boardX - 1, boardY - 1, 141, 141);
        g.setColor(0x333c);
        g.fillRect(boardX - 1, boardY - 1, 141, 141);

        for (int i = 0; i < board.length; ++i) {
            for (int j = 0; j < board[i].length; ++j) {
                if (board[i][j] != -1) {
                    int iOrig = board[i][j] / 5;
                    int jOrig = board[i][j] % 5;
                    g.setClip(boardX + j * (cellSize + 1) , boardY + i * (cellSize + 1), cellSize, cellSize);
                    g.drawImage(ImageBank.images[8], boardX + j * (cellSize + 1) - jOrig * (cellSize + 1) , boardY + i * (cellSize + 1) - iOrig * (cellSize + 1), 0);
                }
            }
        }
    }

    /**
     * Returns 1 when board matches goalBoard in the play state, 2 once onSelect has set solved,
     * and 0 otherwise.
     */
    public final int processInput() {
        int keyCode = ImageBank.pollKey();

		boolean finished = false;
        // While a slide is running, keys are discarded so the board and the animation cannot get
        // out of step.
        if (moveDir != 0) {
			game.gameHost.clearKeys();
			return solved ? 2 : 0;
		}
		// The two corner checks skip the full comparison on most frames; the inner break only
		// leaves one row, and finished stays false.
		if (state == 0 && board[4][4] == -1 && board[0][0] == 0) {
			finished = true;
			for (int i = 0; i < board.length; ++i) {
				for (int j = 0; j < goalBoard.length; ++j) {
					if (board[i][j] != goalBoard[i][j]) {
						finished = false;
						break;
					}
				}
			}
		}
		if (finished) { // Solved it, so exit puzzle
			return 1;
		}

        int emptyI;
        int emptyJ;

        // Each key pulls a neighbour of the empty cell into it: key 1 the right one, 2 the left
        // one, 4 the one below, 8 the one above; e.g. empty at 24 (4,4) with key 2 moves the tile
        // from (4,3) to (4,4), sets emptyIndex 23 and moveDir 2, so render slides it right.
        if (state == 0) {
            emptyI = emptyIndex / 5;
            emptyJ = emptyIndex % 5;
            switch (keyCode) {
            default:
                break;
            case 1:
                if (emptyJ + 1 < board[emptyI].length) { // Shift the empty space
                    emptyIndex = (emptyI * 5) + (emptyJ + 1); // Update empty index
                    board[emptyI][emptyJ] = board[emptyI][emptyJ + 1]; // take the neighbouring tile
                    this.movingTile = board[emptyI][emptyJ]; // remember it for the sliding animation
                    board[emptyI][emptyJ + 1] = -1; // its old cell becomes empty
                    moveDir = 4;
                }
                break;
            case 2:
                if (emptyJ - 1 >= 0) {
                    emptyIndex = (emptyI * 5) + (emptyJ - 1);
                    board[emptyI][emptyJ] = board[emptyI][emptyJ - 1];
                    movingTile = board[emptyI][emptyJ];
                    board[emptyI][emptyJ - 1] = -1;
                    moveDir = 2;
                }
                break;
            case 4:
                if (emptyI + 1 < board.length) {
                    emptyIndex = (emptyI + 1) * 5 + emptyJ;
                    board[emptyI][emptyJ] = board[emptyI + 1][emptyJ];
                    movingTile = board[emptyI][emptyJ];
                    board[emptyI + 1][emptyJ] = -1;
                    moveDir = 1;
                }
                break;
            case 8:
                if (emptyI - 1 >= 0) {
                    emptyIndex = (emptyI - 1) * 5 + emptyJ;
                    board[emptyI][emptyJ] = board[emptyI - 1][emptyJ];
                    movingTile = board[emptyI][emptyJ];
                    board[emptyI - 1][emptyJ] = -1;
                    moveDir = 3;
                }
                break;
            }
        }

        // Keys are cleared after every call, whether or not a move was made.
        game.gameHost.clearKeys();

        return solved ? 2 : 0;
    }

    /**
     * Drops the board and the singleton; a later getInstance builds a new instance with fresh
     * arrays.
     */
    public final void release() {
        board = null;
        instance = null;
        altGoalBoard = null;
    }

    /**
     * In play, starts the shuffle with the round count reset; at the exit prompt, sets solved so
     * processInput returns 2.
     */
    public final void onSelect() {
        switch (state) {
            case 1:
                if( (subState == 1) ) solved = true;
                break;

            case 0:
                setState(2);
                shuffleRounds = 0;
                break;
        }
    }

    /**
     * subState is reset only when the state actually changes.
     */
    private void setState(int stateCode) {
		if (state != stateCode) {
			state = stateCode;
			subState = 0;
		}
    }

    /**
     * In play, opens the instructions; at the exit prompt, returns to play and resets
     * game.stepIndex.
     */
    public final void onBack() {
        switch (state) {
            case 1:
            {
                if( subState == 1 ) {
                    setState(0);
                    game.stepIndex = 0;
                }
                break;
            }
            case 0:
            {
                setState(1);
                // Display the puzzle instructions window
                String s = "\u662d\u541b"; // Text above dialog window
                game.gameData.dialog.showText(-1, s, hintText);
                break;
            }
        }
    }
}
