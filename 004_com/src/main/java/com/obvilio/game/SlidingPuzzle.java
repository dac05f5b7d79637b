/*
 * Runs a stage's 5x5 sliding puzzle through per-frame calls. update() reads one key, slides a
 * neighbouring tile into the empty cell and records it in ic and movePoint, which paint() then
 * animates over a few frames before update() accepts another key. update() returns 1 once the
 * board matches solvedLayout and 2 after the exit is confirmed. onSelect() starts the shuffle
 * display and onBack() opens the break dialog; both flows advance through subState inside paint(),
 * so paint() must run every frame for them to progress. playBreakAnimation() is a separate flash,
 * spread and settle sequence that returns true when it is done.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import com.obvilio.actor.GameScreen;
import com.obvilio.engine.GameEngine;
import com.obvilio.util.GraphicsUtil;

/**
 * One 5x5 sliding puzzle per stage, drawn from the tile sheet GameEngine.images[8]. Tile
 * values are row*5+col into that sheet and -1 marks the empty cell; state 0 is play, 1 is the
 * break dialog, 2 is the shuffle.
 */
public final class SlidingPuzzle{
	
	private static SlidingPuzzle instance;
	private GameScreen canvas;
	
	//5*5格棋盘状态值;
	private int[][] board = new int[5][5];

	//5*5格棋盘初始状态值;
	private int[][] layout;
	
	//5*5格棋盘完成状态值;
	private int[][] solvedLayout = { 
						{0,1,2,3,4}, 
						{5,6,7,8,9}, 
						{10,11,12,13,14}, 
						{15,16,17,18,19}, 
						{20,21,22,23,-1} 
				      };
	
	//第5关的初始布局;
	private int[][] layoutFive = {
						{0,1,2,3,4}, 
						{5,6,7,8,9}, 
						{10,11,12,13,14}, 
						{15,16,17,23,18}, 
						{20,21,22,-1,19} 
				    };
	
	//第11关的初始布局;
	private int[][] layoutEleven = {
						{0,1,2,3,4}, 
						{5,6,7,8,9}, 
						{10,11,17,12,13}, 
						{15,16,22,18,14}, 
						{20,21,23,19,-1} 
				    };
	
	//棋盘空方块索引;
	private int emptyIndex;
	
	//棋盘绘制位置;
	private int[] pos = { 0, 0 };
	
	//方块尺寸及间隔;
	private int imgX;
	/**
	 * One pixel between tiles, both on screen and in the sheet; every cell and sheet offset steps
	 * by imgX + gap.
	 */
	private int gap = 1;
	
	//动画;
	private int[] dx = { -5  , -3    , 0   , 3     , 5     };
	/**
	 * Used instead of dx when animDirection is neither 0 nor 1: a fixed offset per column or row,
	 * mirrored from dx.
	 */
	private int[] restOffset = {  2   ,  1    , 0   , -1    , -2    };
	private int animFrame;
	private int animFrameTime;
	/**
	 * 0 spreads the tiles outward and 1 pulls them back; it starts at 0 as a field default.
	 */
	private int animDirection;
	/**
	 * Per-cell x,y pixel offset in the break animation, changed each tick by dx of the cell's
	 * column (x) and row (y): outer tiles drift 5 px per tick, the next ones 3, and the centre row
	 * and column stay put.
	 */
	private int[][][] animThis = new int[5][5][2];
	
	//对话文本
	private String enjoyMsg = "像这样击碎石板是很危险的！";

	private int state;
	private int shuffleCount;
	/**
	 * Flattened copy of the board that the shuffle draws from; index i holds cell (i/5, i%5).
	 */
	private int[] shuffleBuffer = new int[25];
	private int shuffleIndex = 0;
	/**
	 * Direction of the tile slide being animated: 0 none, 1 up, 2 right, 3 down, 4 left.
	 */
	private int movePoint;
	private int moveFrames;
	/**
	 * mS and offsetY are the moving tile's pixel offset from its old cell, grown by half a tile
	 * per frame.
	 */
	private int mS;
	private int offsetY;
	/**
	 * Value of the tile currently sliding; -1 means none, so no real tile is skipped when drawing.
	 */
	private int ic = 0;
	
	private boolean versa;	//确认退出;
	
	private int subState;
	
	private SlidingPuzzle(GameScreen canvas) {
		this.canvas = canvas;
		reset();
	}
	
	/**
	 * The canvas is used only on the first call; later calls return the existing puzzle whatever
	 * canvas is passed.
	 */
	public static SlidingPuzzle getInstance(GameScreen canvas){
		if(instance==null){
			instance = new SlidingPuzzle(canvas);
		}
		return instance;
	}
	
	/**
	 * Restores the initial layout and play state. layout is chosen once from the stage index and
	 * kept across later resets, so each reset returns the board to the stage's start position.
	 */
	private void reset() {
		versa = false;
		
		setState(0);
		
		subState=0;
		
		//初始化拼图布局;
		if(layout == null){
			switch (canvas.stageIndex) {
			case 5:
				layout = layoutFive;
				break;
			case 11:
				layout = layoutEleven;
			default:
				break;
			}
		}
		
		if (board == null) board = new int[5][5];

		for (int i = 0; i < board.length; i++) {
			for (int j = 0; j < board[i].length; j++) {
				board[i][j] = layout[i][j];

				// Whichever cell holds -1 becomes emptyIndex; layoutFive, for example, has it at
				// row 4, col 3, giving 23.
				if (board[i][j] == -1) {
					//空方块索引;
					emptyIndex = i * 5 + j;
				}
			}
		}

		ic = -1;

		pos[0] = 50;
		pos[1] = 95;
		// Sheet width minus the four one-pixel gaps, split in five. A 139-pixel sheet gives imgX
		// 27, and 5*27 + 4 = 139, which fits inside the 141-pixel frame drawn one pixel outside
		// pos.
		imgX = (GameEngine.images[8].getWidth() - 4) / 5;

		//************************************************BeginAnimate动画;
		animFrame = 0;
		animFrameTime = 0;
		//************************************************EndAnimate动画;
	}

	private int count = 80;
	private static int sunColor = 0x3239;
	private static int shadowColor = 0x89a0;
	
	/** 画太极图 **/
	private void drawSun(Graphics g){
		// Full-screen clip so the disc is not cut by a tile clip left over from earlier drawing.
		g.setClip(0, 0, 240, 320);
		g.setColor(sunColor);
		// The right half in sunColor and the left half in shadowColor form an 80-pixel disc
		// centred at x 120. The half-size semicircles at x 100 then bulge each colour into the
		// other half to give the S curve, and the two count/6 dots sit in opposite colours.
		g.fillArc(80, 5, count, count, 270, 180);
		g.setColor(shadowColor);
		g.fillArc(80, 5, count, count, 90, 180);
		g.fillArc(100, 5, count >> 1, count >> 1, 270, 180);
		g.setColor(sunColor);
		g.fillArc(100, 5 + (count >> 1), count >> 1, count >> 1, 90, 180);
		g.setColor(sunColor);
		g.fillArc(112, 5 + count / 6, count / 6, count / 6, 0, 360);
		g.setColor(shadowColor);
		g.fillArc(112, 5 + count / 2 + count / 6 , count / 6, count / 6, 0, 360);
	}
	
	/**
	 * Runs one tick of the break animation per call and returns true only after the last frame;
	 * animFrame moves through 0 (flash), 1 (spread and return) and 2 (settle).
	 */
	public final boolean playBreakAnimation(Graphics g) {
		
		GraphicsUtil.fillRectColor(g, 0, 0, 240, 320, 0x000000);
		
		switch (animFrame) {
			case 0:
				drawSun(g);
				//************************************************BeginPic1闪烁;
				animFrameTime++;
				g.setClip(pos[0] - 1, pos[1] - 1, 141, 141);
				
				// animFrameTime is incremented first, so the white flashes fall on even ticks and
				// the step ends on tick 12, the first even tick above 10.
				if(animFrameTime % 2 == 0){
					g.setColor(0x00ffffff);
					g.fillRect(pos[0] - 1, pos[1] - 1, 141, 141);
					
					if(animFrameTime > 10){
						animFrame++;
						animFrameTime = 0;
					}
				}
				
				for (int i = 0; i < board.length; i++) {
					for (int j = 0; j < board[i].length; j++) {
						if(board[i][j] != -1){
							int picI = board[i][j] / 5;
							int picJ = board[i][j] % 5;
							g.setClip(pos[0] + j * (imgX + gap), pos[1] + i * (imgX + gap), imgX, imgX);
							g.drawImage(GameEngine.images[8], pos[0] + j * (imgX + gap) - picJ * (imgX + gap), pos[1] + i * (imgX + gap) - picI * (imgX + gap), 0);
						}else{
							int picI = 4;
							int picJ = 4;
							g.setClip(pos[0] + j * (imgX + gap), pos[1] + i * (imgX + gap), imgX, imgX);
							g.drawImage(GameEngine.images[8], pos[0] + j * (imgX + gap) - picJ * (imgX + gap), pos[1] + i * (imgX + gap) - picI * (imgX + gap), 0);
						}
					}
				}
				//************************************************EndPic1闪烁;
				break;
			case 1:
				drawSun(g);
				//************************************************BeginPic2过程;
				for (int i = 0; i < board.length; i++) {
					for (int j = 0; j < board[i].length; j++) {
						
						if(animDirection==0){
							animThis[i][j][0]+=dx[j];
							animThis[i][j][1]+=dx[i];
						}
						else if(animDirection==1){
							animThis[i][j][0]-=dx[j];
							animThis[i][j][1]-=dx[i];
						}
						else{
							animThis[i][j][0]=restOffset[j];
							animThis[i][j][1]=restOffset[i];
						}
						
						set_x=animThis[i][j][0];
						set_y=animThis[i][j][1];
						
						if(board[i][j] != -1){
							int picI = board[i][j] / 5;
							int picJ = board[i][j] % 5;
							g.setClip(set_x + pos[0] + j * (imgX + gap), set_y + pos[1] + i * (imgX + gap), imgX, imgX);
							g.drawImage(GameEngine.images[8], set_x + pos[0] + j * (imgX + gap) - picJ * (imgX + gap), set_y + pos[1] + i * (imgX + gap) - picI * (imgX + gap), 0);
						}else{
							int picI = 4;
							int picJ = 4;
							g.setClip(set_x + pos[0] + j * (imgX + gap), set_y + pos[1] + i * (imgX + gap), imgX, imgX);
							g.drawImage(GameEngine.images[8], set_x + pos[0] + j * (imgX + gap) - picJ * (imgX + gap), set_y + pos[1] + i * (imgX + gap) - picI * (imgX + gap), 0);
						}
					}
				}
				
				if(animDirection==0){
					// Starting from 0 with dx[0] = -5, the top-left tile reaches -15 after three
					// ticks, which triggers the return; three ticks of +5 bring it back to 0 and
					// end the step.
					if(animThis[0][0][0]<-10){
						animDirection=1;
					}
				}
				else if(animDirection==1){
					if(animThis[0][0][0]>=0){
						animFrame++;
					}
				}
				//************************************************EndPic2过程;
				break;
			case 2:
				//************************************************BeginPic3回位;
				if(animFrameTime % 2 == 0 && animFrameTime<=4){
					g.drawImage(GameEngine.images[8], pos[0]+gap-2, pos[1]+gap-2, 0);
				}
				else{
					g.drawImage(GameEngine.images[8], pos[0]+gap, pos[1]+gap, 0);
				}
				animFrameTime++;
				if (animFrameTime > 6) {
					return true;
				}
				//************************************************EndPic3回位;
				break;
		}
		return false;
	}
	
	private int set_x;
	private int set_y;
	
	public final void paint(Graphics g) {
		
		GraphicsUtil.fillRectColor(g, 0, 0, 240, 320, 0x000000);
		drawSun(g);
		
		switch (state) {
		// Shuffle display: subState 0 shuffles, 1 decides whether to shuffle again, and 2 resets.
		// With shuffleCount set to 0 by onSelect, three shuffles are shown. reset() then restores
		// the stage layout and state 0, so play resumes from the start position, not from a
		// shuffled board.
		case 2:
			switch (subState) {
			case 0:
				// 备份;
				shuffleIndex = 0;
				while (shuffleIndex < 25) {
					shuffleBuffer[shuffleIndex] = board[shuffleIndex / 5][shuffleIndex % 5];
					shuffleIndex++;
				}
				// Leaves shuffleIndex at 24, the last valid buffer index.
				shuffleIndex--;
				//扰乱;
				for (int i=0; i<board.length; i++) {
					for (int j=0; j<board[i].length; j++) {
						if (shuffleIndex != 0) {
							// Each cell takes a random remaining value, and the last remaining
							// value fills the slot it was taken from. Each of the 25 values, the
							// empty -1 included, is therefore placed once.
							int r = GraphicsUtil.randomBelow(shuffleIndex+1);
							board[i][j] = shuffleBuffer[r];
							shuffleBuffer[r] = shuffleBuffer[shuffleIndex];
							shuffleIndex--;
						} else
							board[i][j] = shuffleBuffer[shuffleIndex];
					}
				}
				subState = 1;
				shuffleCount++;
				break;
			case 1:
				if (shuffleCount <= 2)
					subState = 0;
				else
					subState = 2;
				break;
			case 2:
				reset();
				break;
			}
			
			drawBoard(g);
			break;
		case 0:
			// 拼图进行中;
			g.setClip(pos[0] - 1, pos[1] - 1, 141, 141);
			g.setColor(0x333c);
			g.fillRect(pos[0] - 1, pos[1] - 1, 141, 141);
			
			for (int i = 0; i < board.length; i++) {
				for (int j = 0; j < board[i].length; j++) {
					// 除空格和移动方块外都绘制;
					if (board[i][j] != -1 && board[i][j] != ic) {
						int stepI = board[i][j] / 5;
						int stepJ = board[i][j] % 5;
							g.setClip(pos[0] + j * (imgX + gap), pos[1] + i * (imgX + gap), imgX, imgX);
							g.drawImage(GameEngine.images[8], pos[0] + j * (imgX + gap) - stepJ * (imgX + gap), pos[1] + i * (imgX + gap) - stepI * (imgX + gap), 0);
					//点击按钮开始移动数字快时;
					} else if (board[i][j] == ic && movePoint != 0) {
						int y = 4;
						int x = 4;
						int stepI = board[i][j] / 5;
						int stepJ = board[i][j] % 5;
						int special1 = i;
						int special2 = j;

						// special1 and special2 point back to the cell the tile left. For example,
						// movePoint 1 means the tile moved up into row i, so drawing starts at row
						// i+1 and offsetY goes negative.
						switch (movePoint) {
						case 1:
							y = -imgX / 2;
							x = 0;
							special1 = i + 1;
							break;
						case 2:
							y = 0;
							x = imgX / 2;
							special2 = j - 1;
							break;
						case 3:
							//数字块向下移动;
							special1 = i - 1;
							y = imgX / 2;
							x = 0;
							break;
						case 4:
							y = 0;
							x = -imgX / 2;
							special2 = j + 1;
							break;
						}
						
						g.setClip(pos[0] + special2 * (imgX + gap) + mS, pos[1] + special1 * (imgX + gap) + offsetY, imgX, imgX);
						
						g.drawImage(GameEngine.images[8], pos[0] + special2 * (imgX + gap) - stepJ * (imgX + gap) + mS, pos[1] + special1 * (imgX + gap) - stepI * (imgX + gap) + offsetY, 0);

						mS += x;
						offsetY += y;
						moveFrames++;
						
						// Ends once the offset reaches a full tile in either direction. With imgX
						// 27 the step is 13, so the tile is drawn at 0, 13 and 26; the third frame
						// brings the offset to 39, which stops the slide, and the tile is then
						// drawn in its new cell.
						if (mS >= imgX || offsetY >= imgX || mS <= -imgX || offsetY <= -imgX) {
							movePoint = 0;
							moveFrames = 0;
							mS = 0;
							offsetY = 0;
							ic = -1;
						}
					}
				}
			}
			g.setClip(0,0,240,320);
			// Labels for the two soft keys in the bottom corners.
			GraphicsUtil.drawShadowedText(g,"重置",0,320,0x31a0, 0xdbff, 36);
			GraphicsUtil.drawShadowedText(g,"击碎",240,320,0x31a0, 0xdbff, 40);
			break;
		case 1:
			drawBoard(g);
			switch (subState) {
			case 0:
				canvas.FontRenderer.draw(g, 120, 261, -2147483607);
				canvas.FontRenderer.draw(g, 120, 261, 41);
				canvas.gameData.messageBox.paintDialog(g);

				// When the first dialog closes, the dialog is shown again and the scene is
				// changed. subState 1 then waits on the exit prompt until onSelect sets versa or
				// onBack returns to play.
				if (canvas.gameData.messageBox.finished) {
					canvas.gameData.messageBox.finished = false;
					subState = 1;
					canvas.gameData.messageBox.showDialog(-1 , "昭君", enjoyMsg);
					canvas.resetScene();
					canvas.changeScene(3, 2, -25, 0);
				}
				break;
			case 1:
				if(!versa){
					canvas.drawExitPrompt(g);
				}
				break;
			}
			break;
		}//endState;
	}

	/**
	 * Same tile drawing as the play view but with no moving tile; used for the shuffle and
	 * break-dialog screens.
	 */
	private void drawBoard(Graphics g) {
		g.setClip(pos[0] - 1, pos[1] - 1, 141, 141);
		g.setColor(0x333c);
		g.fillRect(pos[0] - 1, pos[1] - 1, 141, 141);
		for (int i = 0; i < board.length; i++) {
			for (int j = 0; j < board[i].length; j++) {
				if(board[i][j] != -1){
					// Tile value v sits in the sheet at row v/5, col v%5. The sheet is drawn
					// shifted so that tile lands in the clipped cell; tile 7, for example, is
					// shifted back by one tile row and two tile columns.
					int h = board[i][j] / 5;
					int w = board[i][j] % 5;
					
					g.setClip(pos[0] + j * (imgX + gap), pos[1] + i * (imgX + gap), imgX, imgX);
					g.drawImage(GameEngine.images[8], pos[0] + j * (imgX + gap) - w * (imgX + gap), pos[1] + i * (imgX + gap) - h * (imgX + gap), 0);
				}
			}
		}
	}

	public final int update() {
		int ret = 0;
		GameEngine engine = canvas.engine;
		int key = engine.getKeyState();

		// Input and the solved check wait until the slide animation ends; keys pressed in the
		// meantime are dropped.
		if (movePoint == 0) {
			// 检查是否拼好;
			if (state == 0 && board[4][4] == -1 && board[0][0] == 0) {
				boolean finished = true;
				
				for (int i = 0; i < board.length; i++) {
					// break leaves only the inner loop; finished stays false once any cell
					// differs.
					for (int j = 0; j < solvedLayout.length; j++) {
						if (board[i][j] != solvedLayout[i][j]) {
							finished = false;
							break;
						}
					}
				}

				if (finished) {
					ret = 1;
				}
			}

			if (ret == 0) {
				
				if (state == 0) {
					
					int row = emptyIndex / 5;
					int col = emptyIndex % 5;

					// Each key moves the neighbour on one side into the empty cell, so the tile
					// travels toward the gap. Key 8 pulls the tile above down (movePoint 3), 4 the
					// tile below up, 2 the left tile right, and 1 the right tile left. Moves that
					// would leave the board are ignored.
					switch (key) {
					case 8:
						if (row - 1 >= 0) {
							emptyIndex = 5 * (row - 1) + col;
							board[row][col] = board[row - 1][col];
							ic = board[row][col];

							board[row - 1][col] = -1;
							movePoint = 3;
						}
						break;
					case 4:
						if (row + 1 < board.length) {
							emptyIndex = 5 * (row + 1) + col;
							board[row][col] = board[row + 1][col];
							ic = board[row][col];

							board[row + 1][col] = -1;
							movePoint = 1;
						}
						break;
					case 2:
						if (col - 1 >= 0) {
							emptyIndex = row * 5 + col - 1;
							board[row][col] = board[row][col - 1];
							ic = board[row][col];

							board[row][col - 1] = -1;
							movePoint = 2;
						}
						break;
					case 1:
						if (col + 1 < board[row].length) {
							emptyIndex = row * 5 + col + 1;
							board[row][col] = board[row][col + 1];
							ic = board[row][col];

							board[row][col + 1] = -1;
							movePoint = 4;
						}
						break;
					}
				}
				
				engine.clearKeyState();
			}
		} else {
			engine.clearKeyState();
		}

		// A solved board takes precedence over a confirmed exit.
		if (ret == 1) {
			return 1;
		}
		
		if(versa){
			return 2;
		}
		
		return 0;
	}

	/**
	 * Drops the shared instance so the next getInstance builds a new one; this object must not be
	 * painted or updated afterwards, because board is null.
	 */
	public final void release() {
		board = null;
		instance = null;
		layoutFive = null;
	}

	public final void onSelect() {
		switch (state) {
		case 0:
			// Starts the shuffle display, which paint() then runs.
			setState(2);
			shuffleCount = 0;
			break;
		case 1:
			if (subState == 1) {
				versa=true;
			}
		}
	}
	
	/**
	 * subState is reset only on a real change, so re-entering the current state keeps its substep.
	 */
	private void setState(int newState) {
		if(state == newState){
			return;
		}
		state = newState;
		this.subState = 0;
	}

	public final void onBack() {
		switch (state) {
		case 0:
			//击碎石板;
			setState(1);
			canvas.gameData.messageBox.showDialog(-1 , "昭君", enjoyMsg);
			break;
		case 1:
			if(subState==1){
				setState(0);
				canvas.sceneStep = 0;
			}
			break;
		}
	}

}
