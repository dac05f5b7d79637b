/*
 * Runs every screen outside gameplay as a frame-driven state machine on nowMenu. Each frame, paint
 * dispatches to one draw method, which renders, polls gc for a key and sets nowMenu to choose the
 * next screen. Control flows from splash through staged resource loading, the star intro, the
 * title and the main menu, then scene loading, story text and a colored-stripe sweep into
 * gameplay, where the GameScene in overlay updates and draws itself. Progress is shared through
 * static fields and the SaveData rs, which loadSettings must open first. A paywall sub-machine on
 * shopStep and payType, closed by the show_jl callback, writes unlock values to rs and raises
 * GameScene.lives.
 */
package com.obvilio.game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.obvilio.data.Catalog;
import com.obvilio.data.Keyframe;
import com.obvilio.data.Group;
import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.FrameSheet;
import com.obvilio.engine.SpriteSheet;
import com.obvilio.util.GameUtil;
import com.obvilio.util.SaveData;
import com.obvilio.util.StreamUtil;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import sound.SoundPlayer;

/**
 * 游戏屏幕主控制器
 * 管理所有游戏场景的渲染、输入处理和状态转换
 */
public final class GameScreen {

	public static final String[] characterNames = { "\u5c0f\u6817\u65ec", "\u5c0f\u827e", "\u590f\u6811\u9759", "\u5434\u826f",
			"\u897f\u6751\u592a\u90ce", "\u6c88\u73cd\u73e0", "\u84dd\u739b", "\u9646\u8b66\u957f",
			"\u5c0f\u53f6\u8b66\u5458", "\u590f\u6811\u60a6\u5b50", "\uff1f\uff1f\uff1f" };
	public static final int[] fs = new int[10];
	public static final String[] dtnames = new String[35];

	// 持久化数据存储和操作
	public static Catalog saves;
	// 当前场景序号
	public static int save;

	/**
	 * Selected row of the main menu (0..6) and, reused, of the pause menu (0..3). The pause menu
	 * is entered through pause, which resets it to 0. The paths from pause or play back to the
	 * main menu reset it to 0 too.
	 */
	private int gmMenuStep;
	/**
	 * Highlighted volume row, clamped to 0..3 by the up and down keys. It is not reset on leaving,
	 * so the screen reopens on the last row chosen.
	 */
	private int volumeStep;
	private String helpText;
	// 帮助文字的翻页偏移
	private int jx;
	// 当前界面状态
	public int nowMenu;
	/**
	 * Frame counter shared by the story flash and the title blink. Each hand-off into a new state
	 * resets it to 0, so the next screen counts from zero.
	 */
	private int timer;
	protected GameCanvas gc;
	protected GameScene overlay;
	public SaveData rs;
	protected GameSave stateHandler;
	/**
	 * Created once in loadResources. startSound and stopSound touch it only while soundOn is true,
	 * and soundOn is static, so the setting outlives this screen object.
	 */
	private static SoundPlayer sp;
	private static boolean soundOn;
	/**
	 * Layout numbers filled by StreamUtil.readText along with helpText. drawAbout2 compares [0]
	 * with [1] to decide whether a next-page label is drawn, advances jx by [1] per page, takes
	 * the text x from [2], and passes [3] and [4] on to drawWrappedText.
	 */
	private static int[] helpLayout = new int[5];

	/**
	 * Top y of the first menu row (48); the volume rows start 71 px below it.
	 */
	private int drawY = 16 + 32;
	private int menuStep;
	private int logoX;
	/**
	 * Current x of each of the seven menu bars. They start at -80, settle at 27 when flying in and
	 * stop at -115 when flying out.
	 */
	private int[] menuX = new int[7];
	private int speed;
	private int accel;
	private int itemSpeed;
	/**
	 * Number of leading bars that have reached their target in the current fly-in or fly-out; bars
	 * from this index on are still moving.
	 */
	private int settledCount;
	/**
	 * Target state stored while the main menu plays its exit animation, copied into nowMenu once
	 * the last bar has left.
	 */
	private int pendingMenu = 0;
	private int menuSpace;
	private int itemColor;
	public int musicId;
	/**
	 * Copy of rs slot 81. A new game starts at once only when it is 0, loading needs it to be 2,
	 * and leaving play for the main menu sets it to 1.
	 */
	public static int saveState;

	// 主菜单项列表
	private String[] gmMenus = { "\u65b0\u7684\u6e38\u620f", "\u8f7d\u5165\u8fdb\u5ea6", "QQ\u6e38\u620f\u4e2d\u5fc3",
			"\u97f3\u91cf\u63a7\u5236", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f" };
	// 暂停菜单项列表
	private String[] gmMenus2 = { "\u8fd4\u56de\u6e38\u620f", "\u97f3\u91cf\u63a7\u5236", "\u5e2e\u52a9",
			"\u8fdb\u5165\u4e3b\u83dc\u5355" };
	// 音量选项列表
	private String[] gmMenus3 = { "\u5927", "\u4e2d", "\u5c0f", "\u5173\u95ed" };
	// 音量选项对应颜色
	private int[] soundColor = { 16656172, 16763460, 3997656, 7706367 };
	// 颜色调色板（用于音量格显示）
	private int[] rgbColor = { 7864298, 9437124, 12189583, 14810983, 16772439, 16766251, 16757291, 16746278, 16732701,
			16714507 };
	private int volTextY = 63;
	private int volTextX = 75;
	private int loadBarX = 43;
	private int loadBarY = 144;
	/**
	 * Scene index the next load will use. startScene copies it into save, loadProgress and
	 * sceneTransitionOut set it, and saveGame stores it as rs value 1.
	 */
	private int savedScene;

	public static Image[][] sprites = new Image[10][];
	public static Image background;
	private Image titleLogo;
	private Image titleFigure;
	private Image titleText;

	/**
	 * Filled once by loadResources from txt.bin entry 0. Slot index holds count pairs flattened
	 * into 2 * count ints.
	 */
	public static int[][] levelData = new int[10][];
	/**
	 * Step counter shared by the staged loaders: each frame passes it to the loader and then adds
	 * one. drawLoadBar treats loadTotal steps as a full bar.
	 */
	private static int loading;
	private static int loadTotal = 10;

	// 片头两个角色的环绕动画
	private int orbitX1 = 50;
	private int orbitY1 = 50;
	private int orbitX2 = 50;
	private int orbitY2 = 50;
	private int orbitAngle;
	/**
	 * radiusX shrinks by 3 per frame while radiusY follows as a quarter of it, so the two intro
	 * sprites spiral inward.
	 */
	private int radiusX = 100;
	private int radiusY = 30;
	/**
	 * Draw flags handed to drawEntry for each orbiting sprite, picked in drawOrbit by the sector
	 * the current angle falls in.
	 */
	private int flip1;
	private int flip2;
	private boolean orbiting;

	private int noticeTimer = 0;
	private int noticeReturnMenu = -1;

	// 标题画面动画
	private int titleStep;
	private int figureX;
	private int figureY;
	private int titleLogoX;
	private int titleLogoY;
	private int titleSpeed;
	private int titleAccel;

	// 片头星空
	private int starFrame;
	private int starRows;
	private int starWidth;
	/**
	 * stars[i] is the x of the single star on row i, or -1 when that row is empty; updateStars
	 * shifts the rows down by one per frame.
	 */
	private int[] stars;
	private int starRoll;
	private Random rd;
	private int starShade;

	private int transitionStep;

	// 剧情文字
	private static String[] storyLines;
	/**
	 * Index into storyLines. Entries alternate scene number and text, so after findStoryLine it
	 * points at the text for the current scene.
	 */
	private int storyPos;
	private int storyStep;
	/**
	 * Set by both new-game paths. drawStory plays the opening dialog only while it is true and
	 * clears it right after, so a loaded game goes straight to its scene text.
	 */
	private boolean newGame;
	public boolean flash;
	/**
	 * Pieces of the current story line built by splitStoryLine. A lone "@" marks the break from
	 * the head row to the body row, and the first null entry ends the text.
	 */
	private String[] textTokens;
	private int typeTimer;
	private int tokenIndex;
	private int textX;
	private int textStartX;
	private int textY;
	private int charWidth;
	private int lineHeight;

	/**
	 * Twelve rows of {x, y, duration}, seeded from the first keyframe of each catalog group and
	 * persisted as rs records 3i, 3i + 1 and 3i + 2.
	 */
	public static int[][] nodes;
	/**
	 * Checkpoint reached in the current run; -1 on a new game, stored as rs value 4.
	 */
	public int checkpoint;
	/**
	 * Frame counter for the title-text wobble, running from 0 through revealTotal (12) before the
	 * text is drawn still.
	 */
	private int revealStep;
	private int revealTotal;
	int bandWidth;

	// 波浪线
	private int[][] wave1;
	/**
	 * Each row of wave1 and wave2 holds (x, y offset) for one polyline point; the 80 rows bound
	 * how many points a line can have.
	 */
	private int[][] wave2;
	private int wavePoints;
	private byte dy1;
	private byte dx1;
	private byte dy2;
	private byte dx2;
	private int wave1End;
	private int wave2End;
	int waveY;
	private boolean waveInit;

	// 过场色条
	private static int[][][] stripes = new int[170][5][5];

	// 渐变
	private short[] dp;
	/**
	 * fadeColor is ORed under the alpha nibble of every overlay pixel; 0 gives a black fade.
	 */
	private short fadeColor;
	private int alphaStep;
	private int alphaValue;
	private int finalValue;

	// 付费提示
	private String[] payTexts;
	private String[] pageLines;
	private int borderX;
	private int borderY;
	private int borderWidth;
	private int borderHeight;
	private int contentStep;
	/**
	 * Number of lines that fit in the pay dialog at once; pageStart is the first line shown and
	 * moves by pageSize.
	 */
	private int pageSize;
	private int pageStart;
	/**
	 * Selects both the payTexts page and the purchase. On success, show_jl treats 0 to 2 as scene
	 * unlocks, 3 as a revive, 4 as an rs flag and 5 as one more life. Types 8 and 9 are notice
	 * pages with no purchase.
	 */
	private int payType;
	private boolean lastPage;
	private int pageEnd;
	private String[] shopItems;
	private int shopIndex;
	private int shopStep;
	/**
	 * True only on the result page. drawContent then appends the new lives count to the success
	 * text when payType is 5.
	 */
	private boolean paid;
	private int payResult;
	/**
	 * Rows of {scene, pay type}. getContrast matches a scene and asks isUnlocked about the row
	 * index.
	 */
	private int[][] triggers;
	private boolean triggerPending;
	private int triggerType;
	/**
	 * True when the pay page was opened from play by applyUnlock. Back then resumes the game
	 * instead of returning to the item list.
	 */
	private boolean fromGame;

	/**
	 * GameScreen构造函数，初始化游戏状态管理器
	 * 
	 * @param gc 画布对象，用于图形渲染
	 */
	public GameScreen(GameCanvas gc) {
		new Random();
		rd = new Random();
		textTokens = new String[10];
		checkpoint = -1;
		revealStep = 0;
		revealTotal = 12;
		bandWidth = 0;
		wave1 = new int[80][2];
		wave2 = new int[80][2];
		wavePoints = 1;
		waveY = 110;
		waveInit = true;
		payTexts = new String[] {
				"\u597d\u534e\u4e3d\u7684\u522b\u5885\u554a\uff01\u4e3a\u4ec0\u4e48\u8981\u627e\u6211\u4eec\u6765\u5462\uff1f\u4e00\u5b9a\u4f1a\u6709\u4e8b\u60c5\u53d1\u751f\uff01\u540e\u9762\u7684\u5185\u5bb9\u66f4\u7cbe\u5f69\uff01\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u672c\u6e38\u620f\u901a\u5173\u5171\u97004\u5143\u3002",
				"\u51f6\u624b\u662f\u5434\u826f\u5417\uff1f\u5b9e\u5728\u662f\u592a\u53ef\u7591\u4e86\u3002\u8fd8\u4f1a\u6709\u5e55\u540e\u9ed1\u624b\u5417\uff1f\u63a5\u4e0b\u6765\u5c06\u9010\u4e00\u4e3a\u60a8\u63ed\u6653\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u672c\u6e38\u620f\u901a\u5173\u5171\u97004\u5143\u3002",
				"\u5230\u5e95\u8fd8\u6709\u54ea\u513f\u6ca1\u6709\u60f3\u5230\u5462\uff1f\u4e00\u5b9a\u80fd\u627e\u5230\u51b3\u5b9a\u6027\u7684\u4e1c\u897f\u3002\u4e0d\u80fd\u518d\u62d6\u4e86\uff0c\u4e00\u5b9a\u8981\u5feb\u70b9\u628a\u4e8b\u60c5\u8c03\u67e5\u6e05\u695a\u3002\u63a5\u4e0b\u6765\u53d1\u751f\u7684\u6545\u4e8b\uff0c\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u672c\u6e38\u620f\u901a\u5173\u5171\u97004\u5143\u3002",
				"\u4fe1\u4efb\u5ea6\u964d\u4f4e\u4e3a\u96f6\u5566\uff0c\u770b\u6765\u4f60\u8fd8\u4e0d\u591f\u8ba4\u771f\u54e6\u3002\u66f4\u7cbe\u5f69\u7684\u5185\u5bb9\u8fd8\u5728\u540e\u9762\uff0c\u5343\u4e07\u522b\u653e\u5f03\u54df\uff01\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002",
				"\u662f\u4e0d\u662f\u89c9\u5f97\u6709\u4e9b\u6162\u5462\u3002\u8ba9\u4ed6\u4eec\u52a0\u5feb\u5bf9\u8bdd\u7684\u901f\u5ea6\u5427\u3002\u66f4\u7cbe\u5f69\u7684\u5185\u5bb9\u5c31\u8981\u5230\u4e86\uff0c\u5343\u4e07\u522b\u653e\u5f03\u5466\uff01\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002",
				"\u4f60\u7684\u4fe1\u4efb\u5ea6\u6bd4\u8f83\u4f4e\u5566\uff0c\u8fd8\u662f\u5148\u589e\u52a0\u70b9\u4fe1\u4efb\u5427\u3002\u540e\u9762\u7684\u6311\u6218\u66f4\u7cbe\u5f69\uff01\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002",
				"\u4ed8\u8d39\u6210\u529f\uff01", "\u4ed8\u8d39\u5931\u8d25\uff01",
				"\u5bf9\u8bdd\u901f\u5ea6\u5df2\u7ecf\u8fbe\u5230\u6700\u5feb\uff01",
				"\u4fe1\u4efb\u5ea6\u5df2\u7ecf\u8fbe\u5230\u6700\u9ad8\uff01" };
		lastPage = false;
		shopItems = new String[] { "\u8d2d\u4e70\u6781\u9650\u5bf9\u8bdd\u901f\u5ea6", "\u8d2d\u4e70\u4fe1\u5fc3\u6307\u6570" };
		paid = false;
		// Scenes 3, 9 and 15 are paywalled, mapped to pay types 0, 1 and 2.
		triggers = new int[][] { { 3, 0 }, { 9, 1 }, { 15, 2 } };
		this.gc = gc;
		stateHandler = GameSave.getInstance();
		nowMenu = 0;
	}

	public final GameScene getOverlay() {
		return overlay;
	}

	public final GameCanvas getEngine() {
		return gc;
	}

	public final GameSave getStateHandler() {
		return stateHandler;
	}

	/**
	 * 绘制菜单条
	 */
	public final void drawBar(Graphics g, int x, int y, int frame, int topCap, int bottomCap, int width, int color) {
		g.setClip(0, 0, 240, 320);
		g.setColor(6827264);
		// The bar body starts after the left cap, whose width is hudSheet.getFrameX(frame), and
		// runs for width pixels. Dark rows at y, y + 2 and near the bottom outline it, and light
		// and shade rows fill y + 1 and the second-to-last row. Paired vertical lines at width + 6
		// to width + 9 shade the edge of the right cap.
		g.fillRect(x + GameScene.hudSheet.getFrameX(frame), y, width, 1);
		g.fillRect(x + GameScene.hudSheet.getFrameX(frame), y + 2, width, 1);
		g.fillRect(x + GameScene.hudSheet.getFrameX(frame), y + GameScene.hudSheet.getFrameY(frame) - 1, width, 1);
		g.fillRect(x + GameScene.hudSheet.getFrameX(frame), y + GameScene.hudSheet.getFrameY(frame) - 3, width, 1);
		g.drawLine(x + GameScene.hudSheet.getFrameX(frame) + width + 6, y + GameScene.hudSheet.getFrameY(38),
				x + GameScene.hudSheet.getFrameX(frame) + width + 6,
				y + GameScene.hudSheet.getFrameY(frame) - GameScene.hudSheet.getFrameY(39));
		g.drawLine(x + GameScene.hudSheet.getFrameX(frame) + width + 9, y + GameScene.hudSheet.getFrameY(38),
				x + GameScene.hudSheet.getFrameX(frame) + width + 9,
				y + GameScene.hudSheet.getFrameY(frame) - GameScene.hudSheet.getFrameY(39));
		g.setColor(16768392);
		g.fillRect(x + GameScene.hudSheet.getFrameX(frame), y + 1, width, 1);
		g.setColor(16756551);
		g.fillRect(x + GameScene.hudSheet.getFrameX(frame), y + GameScene.hudSheet.getFrameY(frame) - 2, width, 1);
		g.drawLine(x + GameScene.hudSheet.getFrameX(frame) + width + 7, y + GameScene.hudSheet.getFrameY(38),
				x + GameScene.hudSheet.getFrameX(frame) + width + 7,
				y + GameScene.hudSheet.getFrameY(frame) - GameScene.hudSheet.getFrameY(39));
		g.drawLine(x + GameScene.hudSheet.getFrameX(frame) + width + 8, y + GameScene.hudSheet.getFrameY(38),
				x + GameScene.hudSheet.getFrameX(frame) + width + 8,
				y + GameScene.hudSheet.getFrameY(frame) - GameScene.hudSheet.getFrameY(39));
		GameScene.hudSheet.draw(g, x, y, frame);
		GameScene.hudSheet.draw(g, x + GameScene.hudSheet.getFrameX(frame) + width, y, 38);
		GameScene.hudSheet.draw(g, x + GameScene.hudSheet.getFrameX(frame) + width,
				y + GameScene.hudSheet.getFrameY(frame) - GameScene.hudSheet.getFrameY(39), 39);
		g.setClip(0, 0, 240, 320);
		g.setColor(color);
		// The fill covers the body between the outline rows plus 6 px into the right cap; its
		// height is the cap frame height minus 6.
		g.fillRect(x + GameScene.hudSheet.getFrameX(frame), y + 3, width + 6, GameScene.hudSheet.getFrameY(frame) - 6);
		// Only the color passed for main-menu row 2 gets an extra 6 px tab left of the cap. The
		// tab is a block from y + 7 plus four lines at y + 3 to y + 6, each one pixel longer than
		// the last, forming a slanted top.
		if (color == 16711680) {
			g.fillRect(x + GameScene.hudSheet.getFrameX(frame) - 6, y + 7, 6, GameScene.hudSheet.getFrameY(frame) - 10);
			g.drawLine(x + GameScene.hudSheet.getFrameX(frame) - 6 + 3, y + 3, x + GameScene.hudSheet.getFrameX(frame),
					y + 3);
			g.drawLine(x + GameScene.hudSheet.getFrameX(frame) - 6 + 2, y + 4, x + GameScene.hudSheet.getFrameX(frame),
					y + 4);
			g.drawLine(x + GameScene.hudSheet.getFrameX(frame) - 6 + 1, y + 5, x + GameScene.hudSheet.getFrameX(frame),
					y + 5);
			g.drawLine(x + GameScene.hudSheet.getFrameX(frame) - 6, y + 6, x + GameScene.hudSheet.getFrameX(frame),
					y + 6);
		}
	}

	/**
	 * Plays track c with argument a only while sound is enabled. bl true first turns sound on and
	 * writes 1 to rs value 0, the same value the sound prompt writes for yes.
	 */
	public final void startSound(int c, int a, boolean bl) {
		if (bl) {
			this.rs.setValue(0, 1, 1);
			soundOn = true;
		}
		if (soundOn) {
			sp.play(c, a);
		}
	}

	/**
	 * With bl false, only the current track stops and the setting is kept, as when entering a
	 * scene or the pause menu. bl true also turns sound off and writes -1 to rs value 0, so later
	 * startSound calls stay silent until sound is chosen again.
	 */
	public final void stopSound(boolean bl) {
		if (soundOn) {
			sp.stop();
		}
		if (bl) {
			rs.setValue(0, 1, -1);
			soundOn = false;
		}
	}

	/**
	 * The left label sits at x 10 and the right at x 230, both at y 315; a null left label draws
	 * only the right one.
	 */
	private void drawSoftKeys(Graphics g, String left, String right) {
		g.setClip(0, 0, 240, 320);
		if (left != null) {
			GameUtil.drawOutlinedText(g, left, 10, 315, 6827264, 16768392, 36);
		}
		GameUtil.drawOutlinedText(g, right, 230, 315, 6827264, 16768392, 40);
	}

	private void drawNoSave(Graphics g) {
		GameUtil.fillRect(g, 0, 0, 240, 320, 0);
		GameUtil.drawOutlinedText(g, "\u6682\u65e0\u5b58\u6863", 120, 160, 16740643, 16449399, 17);
		drawSoftKeys(g, null, "\u8fd4\u56de");
		// Shared by states 19 and 27. Only the back code 131072 leaves, to the main menu; other
		// keys keep the message up.
		switch (gc.getKey()) {
		case 131072:
			nowMenu = 2;
			gc.clearKey();
			gc.resetInput();
			break;
		default:
			break;
		}
	}

	// 菜单背景面板
	private void drawPanel(Graphics g) {
		// Fills the screen, draws the inner panel at (7, 15) and frames it with drawWindow; every
		// menu-style screen starts with this.
		GameUtil.fillRect(g, 0, 0, 240, 320, 11644838);
		g.setColor(14539210);
		g.fillRect(7, 15, 226, 275);
		drawWindow(g, 7, 15, 226, 275, 6);
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * 音量设置界面
	 * 
	 * @param g    图形对象
	 * @param i    0：从主菜单进入，其他：从暂停菜单进入
	 */
	private void sound(Graphics g, int i) {
		drawPanel(g);
		GameUtil.drawOutlinedText(g, "\u58f0\u97f3\u9009\u62e9", 120, volTextY, 9522973, 16768392, 17);
		for (int j = 0; j < gmMenus3.length; j++) {
			g.setClip(0, 0, 240, 320);
			// Both branches draw the same label; the selected row also gets hud frame 25 at x 38
			// as its marker.
			if (j != volumeStep) {
				GameUtil.drawOutlinedText(g, gmMenus3[j], volTextX, drawY + 71 + j * gc.fontHeight, 6827264, soundColor[j], 17);
			} else {
				GameUtil.drawOutlinedText(g, gmMenus3[j], volTextX, drawY + 71 + j * gc.fontHeight, 6827264, soundColor[j], 17);
				GameScene.hudSheet.draw(g, 38, drawY + 71 + j * gc.fontHeight, 25);
			}
			// Each row shows its level as colored cells starting 19 px right of the label.
			drawVolumeBars(g, volTextX + 19, drawY + 71 + j * gc.fontHeight + 5, j);
		}
		drawSoftKeys(g, "\u8bbe\u7f6e", "\u8fd4\u56de");
		switch (gc.getKey()) {
		case 4:
			if (--volumeStep < 0) {
				volumeStep = 0;
			}
			gc.clearKey();
			gc.resetInput();
			return;
		case 8:
			if (++volumeStep >= gmMenus3.length) {
				volumeStep = gmMenus3.length - 1;
			}
			gc.clearKey();
			gc.resetInput();
			return;
		case 16:
		case 65536:
			// Rows 0 to 2 enable sound and set volume 80, 50 or 20. The preview is track 0 with -1
			// from the main menu, or track 1 with 1 from pause. Row 3 turns sound off and stores
			// that choice.
			switch (volumeStep) {
			case 0:
				if (i == 0) {
					startSound(0, -1, true);
				} else {
					startSound(1, 1, true);
				}
				sp.setVolume(80);
				break;
			case 1:
				if (i == 0) {
					startSound(0, -1, true);
				} else {
					startSound(1, 1, true);
				}
				sp.setVolume(50);
				break;
			case 2:
				if (i == 0) {
					startSound(0, -1, true);
				} else {
					startSound(1, 1, true);
				}
				sp.setVolume(20);
				break;
			case 3:
				stopSound(true);
				break;
			default:
				break;
			}
			gc.clearKey();
			gc.resetInput();
			return;
		case 131072:
			// Leaving the pause-side volume screen stops the preview, since the pause menu is
			// silent until play resumes and restarts musicId.
			if (i == 0) {
				nowMenu = 2;
			} else {
				nowMenu = 3;
				stopSound(false);
			}
			gc.clearKey();
			gc.resetInput();
			break;
		default:
			break;
		}
	}

	// 音量格
	private void drawVolumeBars(Graphics g, int x, int y, int level) {
		// Level 0 draws all ten palette cells, level 1 draws six, level 2 draws two and level 3
		// none. Cells are 9 px apart, each a 7 x 10 outline around a 5 x 8 fill colored from
		// rgbColor in order.
		int count = 0;
		switch (level) {
		case 0:
			count = rgbColor.length;
			break;
		case 1:
			count = 6;
			break;
		case 2:
			count = 2;
			break;
		case 3:
			count = 0;
			break;
		default:
			break;
		}
		g.setClip(0, 0, 240, 320);
		for (int z = 0; z < count; z++) {
			g.setColor(9522973);
			g.drawRect(x + z * 9, y, 6, 9);
			g.setColor(rgbColor[z]);
			g.fillRect(x + z * 9 + 1, y + 1, 5, 8);
		}
	}

	public final void setMyMenu(int a) {
		nowMenu = a;
	}

	/**
	 * 帮助与关于的分页文字
	 */
	private void drawAbout2(Graphics g, int a) {
		drawPanel(g);
		if (helpLayout[0] > helpLayout[1]) {
			drawSoftKeys(g, "\u4e0b\u4e00\u9875", "\u8fd4\u56de");
		} else {
			drawSoftKeys(g, null, "\u8fd4\u56de");
		}
		g.setColor(7164741);
		int anchor = 0;
		int x = helpLayout[2];
		// State 11 centers the text at x 120 with anchor 17, instead of the left x from
		// helpLayout[2] with anchor 0.
		if (nowMenu == 11) {
			anchor = 17;
			x = 120;
		}
		boolean result = GameUtil.drawWrappedText(g, helpText, jx, helpLayout[1], x, helpLayout[3], helpLayout[4], anchor);
		int key;
		// drawWrappedText returns true when the text ends on this page, so the page key wraps back
		// to the first page (jx 0); otherwise jx advances by helpLayout[1].
		if ((key = gc.getKey()) == 65536) {
			if (result) {
				jx = 0;
			} else {
				jx += helpLayout[1];
			}
			gc.clearKey();
			gc.resetInput();
			return;
		}
		if (key == 131072) {
			jx = 0;
			// a is 0 for help and about opened from the main menu, so back returns there (2);
			// otherwise it returns to the pause menu (3). helpText is dropped, so the next open
			// rereads it.
			if (a == 0) {
				nowMenu = 2;
			} else {
				nowMenu = 3;
			}
			helpText = null;
			gc.clearKey();
			gc.resetInput();
		}
	}

	/**
	 * A resume enters the pause menu only if play (5) was running; any other state is left as it
	 * was.
	 */
	public final void onResume() {
		if (nowMenu == 5) {
			pause();
		}
	}

	public final void showSoundPrompt() {
		nowMenu = 14;
	}

	public final void loadSettings() {
		// Opens the store, then reads slot 81 into saveState. This must run before any screen
		// touches rs.
		rs = SaveData.open("KONAN0.9", 9);
		saveState = rs.readInt(81, 1);
	}

	/**
	 * GameScreen的绘制方法，按当前状态绘制并处理输入
	 * 
	 * @param g 图形对象，用于绘制游戏内容
	 */
	public final void paint(Graphics g) {
		try {
			// One state per frame. States 33, 34 and 35 run the same fade and then hand over to
			// the title (32), the ending (21) or game over (8), each starting a fresh fade.
			switch (nowMenu) {
			case 0:
				gc.runSplash(g);
				break;
			case 1:
				loadResources(g);
				break;
			case 2:
				drawMainMenu(g);
				break;
			case 3:
				drawPauseMenu(g);
				break;
			case 4:
				drawSceneLoading(g);
				break;
			case 5:
				overlay.updateState();
				overlay.render(g);
				// Gameplay: the scene advances its state and then draws, once per frame.
				break;
			case 8:
				drawGameOver(g);
				break;
			case 10:
			case 11:
				drawAbout2(g, 0);
				break;
			case 14:
				drawSoundPrompt(g);
				break;
			case 15:
				drawOverwritePrompt(g);
				break;
			case 17:
				startScene(g);
				break;
			case 19:
				drawNoSave(g);
				break;
			case 20:
				drawExitPrompt(g);
				break;
			case 21:
				drawEnding(g);
				break;
			case 23:
				sound(g, 0);
				break;
			case 25:
				drawIntro(g);
				break;
			case 26:
				sceneTransitionOut(g);
				break;
			case 27:
				drawNoSave(g);
				break;
			case 28:
				sound(g, 1);
				break;
			case 29:
				drawAbout2(g, 1);
				break;
			case 30:
				overlay.updateState();
				overlay.render(g);
				// The scene keeps running under the incoming stripe sweep, so it is revealed as
				// the stripes move off.
				sceneTransitionIn(g);
				break;
			case 31:
				drawStory(g);
				break;
			case 32:
				drawTitle(g);
				break;
			case 33:
				if (fadeStepFrame(g)) {
					gc.clearKey();
					resetFade(15, 0, 0, 0);
					nowMenu = 32;
					timer = 0;
					jx = 0;
				}
				break;
			case 34:
				if (fadeStepFrame(g)) {
					gc.clearKey();
					resetFade(15, 0, 0, 0);
					nowMenu = 21;
					timer = 0;
					jx = 0;
				}
				break;
			case 35:
				if (fadeStepFrame(g)) {
					gc.clearKey();
					resetFade(15, 0, 0, 0);
					nowMenu = 8;
					timer = 0;
					jx = 0;
				}
				break;
			case 36:
				drawShop(g);
				break;
			case 37:
				drawMoreGames(g);
				break;
			case 38:
				drawTrustFull(g);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// Any exception leaves the screen in state 100, which paint has no case for, so
			// nothing more is drawn or handled.
			nowMenu = 100;
			e.toString();
			e.printStackTrace();
		}
	}

	// 首次载入资源
	private void loadResources(Graphics g) throws java.io.IOException {
		gc.clearKey();
		// Called once per frame with the step count. Until GameScene.loadResources reports done,
		// only loading advances; the waiting text below is drawn either way.
		if (GameScene.loadResources(loading)) {
			sp = SoundPlayer.create(1, "/res/sound.bin", 4);
			String s = StreamUtil.readString("/res/txt.bin", 0);
			int start = 0;
			// end starts at 0 so the loop test passes on the first pass; the loop exits through
			// the length check below.
			int end = 0;
			// 格式：序号-数量-数值-数值-...
			while (end >= 0) {
				// txt.bin entry 0 is a run of dash-terminated integers: index, count, then count
				// pairs of values. For example "0-2-1-2-3-4-" sets levelData[0] = {1, 2, 3, 4}.
				// Every number, including the last, needs a trailing dash, or indexOf returns -1
				// and substring throws.
				int dash = s.indexOf('-', start);
				int index = Integer.parseInt(s.substring(start, dash));
				int countStart = dash + 1;
				end = s.indexOf('-', countStart);
				int count = Integer.parseInt(s.substring(countStart, end));
				levelData[index] = new int[count << 1];
				start = end + 1;
				for (int i = 0; i < count << 1; i++) {
					end = s.indexOf('-', start);
					int value = Integer.parseInt(s.substring(start, end));
					levelData[index][i] = value;
					start = end + 1;
				}
				// Parsing stops only once start has stepped past the final dash. levelData has 10
				// slots, so index must stay below 10.
				if (start >= s.length()) {
					break;
				}
			}
			System.gc();
			// Three images from one archive: index 0 is the logo used by the title and all menus,
			// 1 the title figure, and 2 the title text. The last two are freed when the title
			// ends.
			titleLogo = StreamUtil.loadImage("/res/l0.bin", 0);
			titleFigure = StreamUtil.loadImage("/res/l0.bin", 1);
			titleText = StreamUtil.loadImage("/res/l0.bin", 2);
			loading++;
			// Starts a fresh session: scene 0, the first menu row, and the node table reseeded
			// from the catalog in saves.
			save = 0;
			gmMenuStep = 0;
			resetNodes();
			loadNodes(0);
			System.gc();
			// false keeps the stored choice, so track 0 plays only if the prompt enabled sound.
			startSound(0, -1, false);
			nowMenu = 25;
			initStars();
			timer = 0;
		} else {
			loading++;
		}
		GameUtil.fillRect(g, 0, 0, 240, 320, 0);
		GameUtil.drawOutlinedText(g, "\u8f7d\u5165\u6e38\u620f\u4e2d\uff0c\u8bf7\u7b49\u5019....", 120, 177, 2515967,
				11337212, 17);
	}

	private void initStars() {
		orbiting = true;
		starRows = 320;
		starWidth = 240;
		stars = new int[starRows];
		// rd.nextInt() may be negative, so (nextInt % 720) / 2 lies in -359..359. Values of 240
		// and above become -1, an empty row, and negative values fall off the left edge.
		for (int i = 0; i < starRows; i++) {
			stars[i] = rd.nextInt() % (3 * starWidth) / 2;
			if (stars[i] >= starWidth) {
				stars[i] = -1;
			}
		}
	}

	private void resetMenuAnim() {
		// The logo starts off the right edge and every bar off the left at -80. speed and
		// itemSpeed grow by accel each frame, so both motions accelerate.
		logoX = 240;
		menuSpace = 3;
		speed = 30;
		accel = 10;
		itemSpeed = 40;
		settledCount = 0;
		for (int i = 0; i < menuX.length; i++) {
			menuX[i] = -80;
		}
	}

	// 主菜单（含飞入飞出动画）
	private void drawMainMenu(Graphics g) {
		drawPanel(g);
		// menuStep 0 resets and starts the logo, 1 slides it to x 46, 2 flies the bars in, 3 takes
		// input, and 4 flies everything out and then applies pendingMenu.
		switch (menuStep) {
		case 0:
			resetMenuAnim();
			g.drawImage(titleLogo, logoX, 84, 0);
			logoX -= speed;
			speed += accel;
			menuStep++;
			break;
		case 1:
			// Example: after step 0, logoX is 210 with speed 40; it then goes to 170, 120, 60 and
			// -10, which clamps to 46 on the fourth frame of this step.
			g.drawImage(titleLogo, logoX, 84, 0);
			logoX -= speed;
			speed += accel;
			if (logoX <= 46) {
				logoX = 46;
				speed = 30;
				menuStep++;
			}
			break;
		case 2:
			g.drawImage(titleLogo, 46, 84, 0);
			// Only the first unsettled bar moves by itemSpeed; each later bar is placed itemSpeed
			// behind the one before, so the bars reach x 27 one after another. On the first frame,
			// bar 0 moves from -80 to -40 and bar 1 sits at -80.
			for (int i = settledCount; i < menuX.length; i++) {
				if (i == settledCount) {
					menuX[i] += itemSpeed;
				} else {
					menuX[i] = menuX[i - 1] - itemSpeed;
				}
				if (menuX[i] >= 27) {
					menuX[i] = 27;
					settledCount++;
				}
			}
			itemSpeed += accel;
			for (int i = 0; i < gmMenus.length; i++) {
				g.setClip(0, 0, 240, 320);
				// Unselected rows use frame 37 in one color, except row 2, which has its own color
				// and the notched tab. The selected row uses frame 36 and is drawn at the fixed x
				// 44 only once it has settled.
				if (i != gmMenuStep) {
					if (i != 2) {
						itemColor = 11512472;
					} else {
						itemColor = 16711680;
					}
					drawBar(g, menuX[i], drawY + i * (menuSpace + GameScene.hudSheet.getFrameY(37)), 37, 38, 39, 100,
							itemColor);
					GameUtil.drawOutlinedText(g, gmMenus[i], menuX[i] + 76,
							drawY + i * (menuSpace + GameScene.hudSheet.getFrameY(37)) + GameScene.hudSheet.getFrameY(37)
									- 4,
							9992042, 16775849, 33);
				} else if (settledCount >= i + 1) {
					drawBar(g, 44, drawY + i * (menuSpace + GameScene.hudSheet.getFrameY(36)), 36, 38, 39, 100,
							14799255);
					GameUtil.drawOutlinedText(g, gmMenus[i], 110,
							drawY + i * (menuSpace + GameScene.hudSheet.getFrameY(36)) + GameScene.hudSheet.getFrameY(36)
									- 4,
							14843904, 16775500, 33);
				} else {
					drawBar(g, menuX[i], drawY + i * (menuSpace + GameScene.hudSheet.getFrameY(36)), 36, 38, 39, 100,
							14799255);
					GameUtil.drawOutlinedText(g, gmMenus[i], menuX[i] + 76,
							drawY + i * (menuSpace + GameScene.hudSheet.getFrameY(36)) + GameScene.hudSheet.getFrameY(36)
									- 4,
							14843904, 16775500, 33);
				}
			}
			// All seven bars are in place: input opens, and settledCount and itemSpeed are reset
			// for the exit.
			if (settledCount == menuX.length) {
				menuStep++;
				settledCount = 0;
				itemSpeed = 40;
			}
			break;
		case 3:
			g.drawImage(titleLogo, 46, 84, 0);
			for (int i = 0; i < gmMenus.length; i++) {
				g.setClip(0, 0, 240, 320);
				if (i != gmMenuStep) {
					if (i != 2) {
						itemColor = 11512472;
					} else {
						itemColor = 16711680;
					}
					drawBar(g, menuX[i], drawY + i * (menuSpace + GameScene.hudSheet.getFrameY(37)), 37, 38, 39, 100,
							itemColor);
					GameUtil.drawOutlinedText(g, gmMenus[i], 103,
							drawY + i * (menuSpace + GameScene.hudSheet.getFrameY(37)) + GameScene.hudSheet.getFrameY(37)
									- 4,
							9992042, 16775849, 33);
				} else {
					drawBar(g, 44, drawY + i * (menuSpace + GameScene.hudSheet.getFrameY(36)), 36, 38, 39, 105,
							14799255);
					GameUtil.drawOutlinedText(g, gmMenus[i], 120,
							drawY + i * (menuSpace + GameScene.hudSheet.getFrameY(36)) + GameScene.hudSheet.getFrameY(36)
									- 4,
							14843904, 16775500, 33);
				}
			}
			break;
		case 4:
			g.drawImage(titleLogo, logoX, 84, 0);
			logoX += speed;
			speed += accel;
			if (logoX >= 240) {
				logoX = 240;
				speed = 30;
			}
			// Mirror of the entry: bars leave to -115. Trailing bars are placed itemSpeed to the
			// right of the previous one, so they are clamped at 27 and never pass their resting
			// place.
			for (int i = settledCount; i < menuX.length; i++) {
				if (i == settledCount) {
					menuX[i] -= itemSpeed;
				} else {
					menuX[i] = menuX[i - 1] + itemSpeed;
				}
				if (menuX[i] <= -115) {
					menuX[i] = -115;
					settledCount++;
				}
				if (menuX[i] >= 27) {
					menuX[i] = 27;
				}
			}
			itemSpeed += accel;
			for (int i = 0; i < gmMenus.length; i++) {
				g.setClip(0, 0, 240, 320);
				if (i != gmMenuStep) {
					if (i != 2) {
						itemColor = 11512472;
					} else {
						itemColor = 16711680;
					}
					drawBar(g, menuX[i], drawY + i * (menuSpace + GameScene.hudSheet.getFrameY(37)), 37, 38, 39, 100,
							itemColor);
					GameUtil.drawOutlinedText(g, gmMenus[i], menuX[i] + 76,
							drawY + i * (menuSpace + GameScene.hudSheet.getFrameY(37)) + GameScene.hudSheet.getFrameY(37)
									- 4,
							9992042, 16775849, 33);
				} else {
					drawBar(g, menuX[i], drawY + i * (menuSpace + GameScene.hudSheet.getFrameY(36)), 36, 38, 39, 100,
							14799255);
					GameUtil.drawOutlinedText(g, gmMenus[i], menuX[i] + 76,
							drawY + i * (menuSpace + GameScene.hudSheet.getFrameY(36)) + GameScene.hudSheet.getFrameY(36)
									- 4,
							14843904, 16775500, 33);
				}
			}
			// Completion waits only on the bars; the logo clamps at 240 on its own.
			if (settledCount == menuX.length) {
				settledCount = 0;
				itemSpeed = 40;
				menuStep = 0;
				nowMenu = pendingMenu;
			}
			break;
		default:
			break;
		}
		drawSoftKeys(g, "\u786e\u8ba4", "\u9000\u51fa");
		// Selection keys are handled only in step 3, while the menu is fully shown.
		if (menuStep == 3) {
			switch (gc.getKey()) {
			case 4:
				if (--gmMenuStep < 0) {
					gmMenuStep = 0;
				}
				gc.clearKey();
				gc.resetInput();
				break;
			case 8:
				if (++gmMenuStep >= gmMenus.length) {
					gmMenuStep = gmMenus.length - 1;
				}
				gc.clearKey();
				gc.resetInput();
				break;
			case 16:
			case 65536:
				gc.clearKey();
				gc.resetInput();
				switch (gmMenuStep) {
				case 0:
					// A new game starts at once only when slot 81 reads 0: rs and the text flags
					// are cleared, nodes are reseeded and the first scene is queued. Any other
					// value asks to overwrite first (15).
					if ((saveState = rs.readInt(81, 1)) == 0) {
						rs.reset();
						GameScene.textTable.clearFlags();
						resetNodes();
						loadNodes(0);
						checkpoint = -1;
						save = 0;
						savedScene = 0;
						stopSound(false);
						newGame = true;
						nowMenu = 17;
						break;
					}
					nowMenu = 15;
					break;
				case 1:
					// Loading needs slot 81 to read 2. The scene comes from rs value 1,
					// loadProgress restores nodes and checkpoint, and stateHandler.load restores
					// the rest before state 17 loads the scene.
					if ((saveState = rs.readInt(81, 1)) == 2) {
						if (overlay != null) {
							overlay = null;
						}
						save = rs.getValue(1, 1);
						loadProgress();
						stateHandler.load(this);
						nowMenu = 17;
						stopSound(false);
						break;
					}
					nowMenu = 27;
					break;
				case 2:
					openGameCenter();
					break;
				case 3:
					nowMenu = 23;
					break;
				case 4:
					// Help and about read pages 0 and 1 of the same text resource; the layout
					// array is filled in the same call.
					helpText = StreamUtil.readText("/res/string.bin", 0, helpLayout);
					jx = 0;
					nowMenu = 10;
					break;
				case 5:
					helpText = StreamUtil.readText("/res/string.bin", 1, helpLayout);
					jx = 0;
					nowMenu = 11;
					break;
				case 6:
					((MIDlet) gc.midlet).notifyDestroyed();
					break;
				default:
					break;
				}
				gc.clearKey();
				gc.resetInput();
				break;
			case 131072:
				((MIDlet) gc.midlet).notifyDestroyed();
				break;
			default:
				break;
			}
		}
		// 选中菜单后先播放退场动画，结束后再进入目标界面
		if (nowMenu != 2 && menuStep == 3) {
			pendingMenu = nowMenu;
			nowMenu = 2;
			menuStep = 4;
		}
	}

	// 从存档读取进度
	private void loadProgress() {
		// Mirrors saveGame: node i is read from records 3i to 3i + 2, the checkpoint from value 4
		// and the scene from value 1.
		resetNodes();
		for (int i = 0; i < nodes.length; i++) {
			nodes[i][0] = rs.getRecord(i * 3, 1);
			nodes[i][1] = rs.getRecord(i * 3 + 1, 1);
			nodes[i][2] = rs.getRecord(i * 3 + 2, 1);
		}
		checkpoint = rs.getValue(4, 1);
		savedScene = rs.getValue(1, 1);
	}

	private void openGameCenter() {
		// Sound stops and rs is saved before the platform request. A true result from
		// platformRequest means the MIDlet must exit for the request to go ahead, and then it
		// quits. Any exception is swallowed and the menu stays up.
		stopSound(false);
		rs.save();
		String url = ((MIDlet) gc.midlet).getAppProperty("QQGameUrl");
		try {
			if (((MIDlet) gc.midlet).platformRequest(url)) {
				gc.midlet.quit();
			}
			gc.clearKey();
			gc.resetInput();
		} catch (Exception e) {
		}
	}

	// 游戏暂停菜单
	private void drawPauseMenu(Graphics g) {
		// No fly-in animation here. Rows are spaced 11 px plus the frame height, wider than the
		// main menu's 3 px.
		drawPanel(g);
		g.drawImage(titleLogo, 46, 84, 0);
		for (int i = 0; i < gmMenus2.length; i++) {
			g.setClip(0, 0, 240, 320);
			if (i != gmMenuStep) {
				drawBar(g, 27, drawY + i * (11 + GameScene.hudSheet.getFrameY(37)), 37, 38, 39, 104, 11512472);
				GameUtil.drawOutlinedText(g, gmMenus2[i], 93,
						drawY + i * (11 + GameScene.hudSheet.getFrameY(37)) + GameScene.hudSheet.getFrameY(37) - 4,
						9992042, 16775849, 33);
			} else {
				drawBar(g, 44, drawY + i * (11 + GameScene.hudSheet.getFrameY(36)), 36, 38, 39, 104, 14799255);
				GameUtil.drawOutlinedText(g, gmMenus2[i], 110,
						drawY + i * (11 + GameScene.hudSheet.getFrameY(37)) + GameScene.hudSheet.getFrameY(37) - 4,
						14843904, 16775500, 33);
			}
		}
		drawSoftKeys(g, "\u786e\u8ba4", "\u8fd4\u56de");
		switch (gc.getKey()) {
		case 4:
			if (--gmMenuStep < 0) {
				gmMenuStep = 0;
			}
			gc.resetInput();
			gc.clearKey();
			return;
		case 8:
			if (++gmMenuStep >= gmMenus2.length) {
				gmMenuStep = gmMenus2.length - 1;
			}
			gc.resetInput();
			return;
		case 16:
		case 65536:
			switch (gmMenuStep) {
			case 0:
				nowMenu = 5;
				startSound(musicId, -1, false);
				break;
			case 1:
				nowMenu = 28;
				break;
			case 2:
				helpText = StreamUtil.readText("/res/string.bin", 0, helpLayout);
				jx = 0;
				nowMenu = 29;
				break;
			case 3:
				// The exit to the main menu saves only while GameScene.state is 0, writing the
				// handler state first and then rs; it then restarts menu track 0.
				if (GameScene.state == 0) {
					stateHandler.save(this, 1);
					saveGame();
				}
				nowMenu = 2;
				gmMenuStep = 0;
				stopSound(false);
				musicId = 0;
				startSound(0, -1, false);
				saveState = 1;
				break;
			default:
				break;
			}
			gc.resetInput();
			gc.clearKey();
			return;
		case 131072:
			nowMenu = 5;
			startSound(musicId, -1, false);
			gc.resetInput();
			gc.clearKey();
			break;
		default:
			break;
		}
	}

	// 场景载入
	private void drawSceneLoading(Graphics g) throws java.io.IOException {
		GameUtil.fillRect(g, 0, 0, 240, 320, 0);
		// With the defaults, the bar starts at x 62, y 146 and is 240 - 86 - 40 + 4 = 118 px wide,
		// between the two caps drawn by drawLoadBar.
		int barX = loadBarX + 19;
		int barY = loadBarY + 2;
		int barWidth = 240 - 2 * loadBarX - 40 + 4;
		drawLoadBar(g, barX, barY, barWidth, 8, 6827264, 16768392, 15106560, loading, loadTotal);
		// One loader step runs per frame. When loadStageBin reports done, the new scene becomes
		// overlay, sprites marked by startScene are evicted, the level is set up, and the story
		// state (31) starts with black stripes ready for the sweep in.
		if (GameScene.loadStageBin(this, save, loading)) {
			overlay = GameScene.instance;
			loading++;
			SpriteSheet.evictUnused();
			overlay.initLevel();
			nowMenu = 31;
			timer = 0;
			resetParticles(0);
			gc.resetInput();
		} else {
			loading++;
		}
		g.setClip(0, 0, 240, 320);
		GameUtil.drawOutlinedText(g, "\u8f7d\u5165\u6e38\u620f\u4e2d\uff0c\u8bf7\u7b49\u5019....", 120, 177, 2515967,
				11337212, 17);
		gc.clearKey();
	}

	// 载入进度条
	private void drawLoadBar(Graphics g, int x, int y, int width, int height, int darkColor, int lightColor,
			int shadeColor, int value, int max) {
		// Frame 43 is drawn at the left cap, and the same frame with the top flag bit set
		// (-2147483605 is 43 | 0x80000000) at the mirrored x 240 - loadBarX.
		GameScene.hudSheet.paintFrame(g, loadBarX, loadBarY, 43, 0, 0);
		GameScene.hudSheet.paintFrame(g, 240 - loadBarX, loadBarY, -2147483605, 0, 0);
		g.setClip(0, 0, 240, 320);
		g.setColor(darkColor);
		g.drawLine(x, y, x + width, y);
		g.drawLine(x, y + height, x + width, y + height);
		g.setColor(lightColor);
		g.drawLine(x, y + 1, x + width, y + 1);
		g.setColor(shadeColor);
		g.drawLine(x, y + height - 1, x + width, y + height - 1);
		g.setColor(darkColor);
		g.drawLine(x, y + 2, x + width, y + 2);
		g.drawLine(x, y + height - 2, x + width, y + height - 2);
		g.setColor(196744);
		g.fillRect(x, y + 3, width, 3);
		g.setColor(3275007);
		if (value >= max) {
			value = max;
		}
		// The fill uses 10-bit fixed point. With width 118, max 10 and value 3: 118 << 10 =
		// 120832, / 10 = 12083, * 3 = 36249, >> 10 = 35 px.
		int fill = (width << 10) / max * value >> 10;
		g.fillRect(x, y + 3, fill, 3);
		g.setColor(3246335);
		g.fillRect(x, y + 4, fill, 1);
	}

	private void drawGameOver(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setClip(0, 0, 240, 320);
		GameUtil.drawOutlinedText(g, "\u6e38\u620f\u5931\u8d25", 120, 160, 2515967, 11337212, 17);
		GameUtil.drawOutlinedText(g, "\u7ee7\u7eed", 230, 310, 0, 12577679, 40);
		// Only the back code 131072 leaves, returning to the first main-menu row with track 0.
		switch (gc.getKey()) {
		case 131072:
			gmMenuStep = 0;
			nowMenu = 2;
			stopSound(false);
			musicId = 0;
			startSound(0, -1, false);
			gc.clearKey();
			gc.resetInput();
			break;
		default:
			break;
		}
	}

	private void drawSoundPrompt(Graphics g) {
		GameUtil.fillRect(g, 0, 0, 240, 320, 0);
		drawSoftKeys(g, "\u662f", "\u5426");
		GameUtil.drawOutlinedText(g, "\u662f\u5426\u64ad\u653e\u58f0\u97f3", 120, 160, 16740643, 16449399, 17);
		int key = gc.getKey();
		boolean chosen = false;
		// Either soft key stores the answer as rs value 0 (1 for yes, -1 for no) and moves on to
		// resource loading (1); other keys leave the prompt up.
		switch (key) {
		case 65536:
			soundOn = true;
			rs.setValue(0, 1, 1);
			chosen = true;
			break;
		case 131072:
			soundOn = false;
			rs.setValue(0, 1, -1);
			chosen = true;
			break;
		default:
			break;
		}
		if (chosen) {
			nowMenu = 1;
			gc.clearKey();
			gc.resetInput();
		}
	}

	private void drawOverwritePrompt(Graphics g) {
		GameUtil.fillRect(g, 0, 0, 240, 320, 0);
		GameUtil.drawOutlinedText(g, "\u662f\u5426\u8986\u76d6\u5b58\u6863", 120, 160, 16740643, 16449399, 17);
		drawSoftKeys(g, "\u662f", "\u5426");
		switch (gc.getKey()) {
		// Confirm does what the main menu's direct new game does and also sets saveState to 0;
		// back returns to the menu and keeps the save.
		case 65536:
			rs.reset();
			GameScene.textTable.clearFlags();
			resetNodes();
			loadNodes(0);
			nowMenu = 17;
			saveState = 0;
			checkpoint = -1;
			save = 0;
			savedScene = 0;
			newGame = true;
			stopSound(false);
			gc.resetInput();
			return;
		case 131072:
			nowMenu = 2;
			gc.resetInput();
			break;
		default:
			break;
		}
	}

	// 释放旧场景并进入场景载入
	private void startScene(Graphics g) {
		save = savedScene;
		GameUtil.fillRect(g, 0, 0, 240, 320, 0);
		// Any previous scene is unloaded, its sprites are marked unused, and it is released before
		// loading; drawSceneLoading evicts the marked sprites once the new stage is in.
		if (GameScene.instance != null) {
			GameScene.instance.unload();
			SpriteSheet.markUnused();
			GameScene.instance.release();
		}
		stopSound(false);
		nowMenu = 4;
		// loading restarts at 0 for both the stage loader and the load bar.
		loading = 0;
	}

	private void drawExitPrompt(Graphics g) {
		GameUtil.fillRect(g, 0, 0, 240, 320, 0);
		GameUtil.drawOutlinedText(g, "\u662f\u5426\u9000\u51fa\u6e38\u620f", 120, 160, 2515967, 11337212, 17);
		drawSoftKeys(g, "\u662f", "\u5426");
		switch (gc.getKey()) {
		case 16:
		case 65536:
			// Confirm saves rs and shows the more-games screen (37) instead of quitting at once.
			rs.save();
			stopSound(false);
			nowMenu = 37;
			gc.clearKey();
			gc.resetInput();
			return;
		case 131072:
			nowMenu = 2;
			gc.clearKey();
			gc.resetInput();
			break;
		default:
			break;
		}
	}

	// 结局对话
	private void drawEnding(Graphics g) {
		// Same dialog steps as drawStory: 0 sets up the box and enters stage (14, 2, 0), and 1
		// loads and draws a line. Step 2 waits for drawChoices and loops back to 1 until
		// choiceIndex reaches choiceCount. Step 3 fades, and 4 shows the closing text until back
		// is pressed.
		switch (storyStep) {
		case 0:
			splitStoryLine(g);
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			overlay.setupDialog(0, 220, 30, 240, 100, g.getFont(), 7344233, 15844594);
			storyStep++;
			overlay.enterStageAt(14, 2, 0);
			return;
		case 1:
			overlay.loadStageData();
			overlay.loadLine(g.getFont());
			overlay.drawBox(g, 4268550);
			if (overlay.speaker != "-1") {
				GameUtil.drawOutlinedText(g, overlay.speaker, overlay.hintX, overlay.hintY, overlay.speakerColor,
						overlay.speakerShade, 33);
			}
			overlay.drawName(g);
			storyStep++;
			return;
		case 2:
			overlay.drawBox(g, 4268550);
			overlay.drawName(g);
			if (overlay.drawChoices(g, GameScene.lines)) {
				if (++GameScene.choiceIndex >= overlay.choiceCount) {
					overlay.resume();
					storyStep = 3;
					splitStoryLine(g);
					g.setClip(0, 0, 240, 320);
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
					return;
				}
				storyStep = 1;
				overlay.applyFlags();
				return;
			}
			break;
		case 3:
			if (fadeStepFrame(g)) {
				gc.clearKey();
				resetFade(15, 0, 0, 0);
				storyStep = 4;
				timer = 0;
				jx = 0;
				return;
			}
			break;
		case 4:
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setClip(0, 0, 240, 320);
			GameUtil.drawOutlinedText(g, "\u8c22\u8c22\u89c2\u8d4f", 120, 160, 2515967, 11337212, 17);
			GameUtil.drawOutlinedText(g, "\u7ee7\u7eed", 230, 310, 0, 12577679, 40);
			switch (gc.getKey()) {
			case 131072:
				gmMenuStep = 0;
				nowMenu = 2;
				gmMenuStep = 0;
				stopSound(false);
				musicId = 0;
				startSound(0, -1, false);
				storyStep = 0;
				gc.clearKey();
				gc.resetInput();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	// 片头星空与环绕动画
	private void drawIntro(Graphics g) {
		starFrame++;
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(112);
		updateStars(g);
		g.setColor(16777215);
		// When the orbit ends, the two sprites are drawn once more in fixed poses and the fade to
		// the title (33) begins.
		if (orbiting) {
			drawOrbit(g);
		} else {
			SpriteSheet.getSlot(1).drawEntry(g, orbitX2, orbitY2, 1, 0, 0);
			SpriteSheet.getSlot(0).drawEntry(g, orbitX1, orbitY1, -2147483647, 0, 0);
			resetFade(15, 0, 0, 0);
			nowMenu = 33;
		}
		// Any key skips the intro; the star rows are dropped to free memory before the fade.
		if (gc.getKey() != 0) {
			stars = null;
			System.gc();
			resetFade(15, 0, 0, 0);
			nowMenu = 33;
		}
		gc.clearKey();
		gc.resetInput();
	}

	private void updateStars(Graphics g) {
		// Rows move down by one from the bottom up, so each row reads the previous row's old
		// value. A star also moves 2 px right, wrapping at starWidth, and row 0 gets a new star by
		// the initStars rule.
		for (int i = starRows - 1; i > 0; i--) {
			if (stars[i - 1] != -1) {
				stars[i] = (stars[i - 1] + 2) % starWidth;
			} else {
				stars[i] = stars[i - 1];
			}
		}
		stars[0] = rd.nextInt() % (3 * starWidth) / 2;
		if (stars[0] >= starWidth) {
			stars[0] = -1;
		}
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, starWidth, starRows);
		for (int i = 0; i < starRows; i++) {
			int x;
			if ((x = stars[i]) != -1) {
				// A star whose roll is 2 is skipped this frame; the rest get a fresh gray from
				// randomSpan(100, 255), so they flicker.
				starRoll = GameUtil.random(3);
				if (starRoll != 2) {
					starShade = GameUtil.randomSpan(100, 255);
					g.setColor(starShade, starShade, starShade);
					g.drawLine(x, i, x, i);
				}
			}
		}
	}

	private void drawOrbit(Graphics g) {
		// Products are shifted right by 10, treating the trig values as fixed point with 10
		// fraction bits. Sprite 0 sits at the angle and sprite 1 opposite it, around (120, 150).
		orbitX1 = (GameUtil.cos(orbitAngle) * radiusX >> 10) + 120;
		orbitY1 = (GameUtil.sin(orbitAngle) * radiusY >> 10) + 150;
		orbitX2 = (GameUtil.cos((orbitAngle + 180) % 360) * radiusX >> 10) + 120;
		orbitY2 = (GameUtil.sin((orbitAngle + 180) % 360) * radiusY >> 10) + 150;
		// Four sectors, 300 to 60, 60 to 120, 120 to 240 and 240 to 300 degrees, each pick one
		// pair of flags.
		if (orbitAngle <= 60 && orbitAngle >= 0 || orbitAngle >= 300 && orbitAngle <= 360) {
			flip1 = 1;
			flip2 = -2147483647;
		} else if (orbitAngle <= 120 && orbitAngle >= 60) {
			flip1 = 0;
			flip2 = 2;
		} else if (orbitAngle <= 240 && orbitAngle >= 120) {
			flip1 = -2147483647;
			flip2 = 1;
		} else {
			flip1 = 2;
			flip2 = 0;
		}
		// 靠后的先画
		if (orbitY1 < orbitY2) {
			SpriteSheet.getSlot(0).drawEntry(g, orbitX1, orbitY1, flip1, 0, 0);
			SpriteSheet.getSlot(1).drawEntry(g, orbitX2, orbitY2, flip2, 0, 0);
		} else {
			SpriteSheet.getSlot(1).drawEntry(g, orbitX2, orbitY2, flip2, 0, 0);
			SpriteSheet.getSlot(0).drawEntry(g, orbitX1, orbitY1, flip1, 0, 0);
		}
		// The angle steps 10 degrees a frame. radiusX drops 3 a frame from 100 and reaches its
		// floor of 12 on the 30th frame (100 - 90 = 10, clamped); radiusY stays a quarter of it,
		// with a floor of 3.
		orbitAngle = (orbitAngle + 10) % 360;
		if (orbiting) {
			radiusX -= 3;
			radiusY = radiusX / 4;
		}
		if (radiusX < 12) {
			radiusX = 12;
		}
		if (radiusY < 3) {
			radiusY = 3;
		}
		// Stops once the angle has just stepped to 180 and sprite 1 is 1 to 23 px right of sprite
		// 0, so the pair ends side by side.
		if (orbitAngle == 180 && orbitX2 - orbitX1 <= 23 && orbitX2 - orbitX1 > 0) {
			orbiting = false;
		}
	}

	private void sceneTransitionOut(Graphics g) {
		g.setClip(0, 0, 240, 320);
		// The first frame only resets the stripes to black; the sweep runs from the next frame.
		if (transitionStep == 0) {
			resetParticles(0);
			transitionStep = 1;
			return;
		}
		// Mode 1 draws every block 640 px right of its stored x and moves all blocks 48 px left
		// per frame. When it is done, the next scene index comes from overlay.timerLimit, progress
		// is saved, and state 17 loads the scene.
		if (runPara(g, 1)) {
			nowMenu = 17;
			transitionStep = 0;
			savedScene = overlay.timerLimit;
			overlay.resetTables();
			stateHandler.save(this, 0);
			saveGame();
		}
	}

	private void sceneTransitionIn(Graphics g) {
		g.setClip(0, 0, 240, 320);
		// Four black frames (steps 0 to 3) come before the stripes sweep. At the end, play starts
		// with track 2 and the stripes are recolored for drawGlow.
		if (transitionStep <= 3) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			transitionStep++;
			return;
		}
		if (runPara(g, 0)) {
			nowMenu = 5;
			musicId = 2;
			startSound(musicId, -1, false);
			resetParticles(1);
			GameScene.state = 0;
			transitionStep = 0;
		}
	}

	// 场景开始前的剧情
	private void drawStory(Graphics g) {
		// Steps 3 and 4 skip the black fill and draw only the newest token each frame.
		if (storyStep != 3 && storyStep != 4) {
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			// While flash is set, timer counts 1 to 11 and the even counts paint the flash color,
			// five colored frames in all; then flash clears.
			if (flash) {
				timer++;
				if (timer % 2 == 0) {
					g.setColor(13370372);
					g.fillRect(0, 0, 240, 320);
				}
				if (timer > 10) {
					flash = false;
					timer = 0;
				}
			}
		}
		switch (storyStep) {
		case 0: {
			// Entry 1 of txt.bin is a count followed by that many dash-terminated strings; for
			// example, "2-3-ab-" gives storyLines {"3", "ab"}. The strings alternate scene number
			// and text, as findStoryLine expects.
			String s = StreamUtil.readString("/res/txt.bin", 1);
			int index = 0;
			int dash = s.indexOf('-', 0);
			int total = Integer.parseInt(s.substring(0, dash));
			int pos = dash + 1;
			storyLines = new String[total];
			while (index < total) {
				int next = s.indexOf('-', pos);
				storyLines[index++] = s.substring(pos, next);
				pos = next + 1;
			}
			System.gc();
			// A loaded game skips the opening dialog and goes straight to its scene line;
			// GameScene.state 10 is set on both paths before typing starts.
			if (!newGame) {
				storyStep = 3;
				GameScene.state = 10;
				if (findStoryLine()) {
					splitStoryLine(g);
					g.setClip(0, 0, 240, 320);
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
					return;
				}
				break;
			}
			overlay.setupDialog(0, 220, 30, 240, 100, g.getFont(), 7344233, 15844594);
			storyStep++;
			overlay.enterStageAt(14, 1, 0);
			newGame = false;
			flash = false;
			startSound(3, -1, false);
			return;
		}
		case 1:
			overlay.loadStageData();
			overlay.loadLine(g.getFont());
			overlay.drawBox(g, 4268550);
			if (overlay.speaker != "-1") {
				GameUtil.drawOutlinedText(g, overlay.speaker, overlay.hintX, overlay.hintY, overlay.speakerColor,
						overlay.speakerShade, 33);
			}
			storyStep++;
			return;
		case 2:
			overlay.drawBox(g, 4268550);
			// When choiceIndex reaches choiceCount the opening dialog is done. Its music stops,
			// and the scene line follows, or the sweep in if the scene has none.
			if (overlay.drawChoices(g, GameScene.lines)) {
				if (++GameScene.choiceIndex < overlay.choiceCount) {
					storyStep = 1;
					overlay.applyFlags();
					return;
				}
				overlay.resume();
				stopSound(false);
				storyStep = 3;
				GameScene.state = 10;
				if (findStoryLine()) {
					splitStoryLine(g);
					g.setClip(0, 0, 240, 320);
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
					return;
				}
			}
			break;
		case 3: {
			boolean done;
			// typeTimer alternates 0 and 1, and a token is typed only at 0, so the text appears
			// one piece every second frame.
			if (typeTimer == 0) {
				done = typeNextToken(g, 16777215);
			} else {
				done = false;
			}
			if (done) {
				storyStep++;
				typeTimer = 0;
			}
			typeTimer++;
			if (typeTimer >= 2) {
				typeTimer = 0;
			}
			break;
		}
		case 4:
			typeTimer++;
			// After the last token, the text stays for 6 frames before the sweep in (30) starts;
			// the typing counters are reset for the next story.
			if (typeTimer >= 6) {
				nowMenu = 30;
				storyStep = 0;
				typeTimer = 0;
				tokenIndex = 0;
			}
			break;
		default:
			break;
		}
	}

	// 逐字显示，返回是否已显示完
	private boolean typeNextToken(Graphics g, int color) {
		g.setColor(color);
		// For scenes other than 0, the head pieces come first, so the break check follows each
		// draw. For scene 0 the first token is the lone "@", so the break is taken before the
		// first draw and the body starts at textStartX.
		if (save != 0) {
			GameUtil.drawOutlinedText(g, textTokens[tokenIndex++], textX, textY, 2515967, 11337212, 0);
			textX += charWidth;
			if (textTokens[tokenIndex] == null) {
				return true;
			}
			if (textTokens[tokenIndex].endsWith("@")) {
				tokenIndex++;
				textY += lineHeight;
				textX = textStartX;
			}
			return false;
		}
		if (textTokens[tokenIndex].endsWith("@")) {
			tokenIndex++;
			textY += lineHeight;
			textX = textStartX;
		}
		GameUtil.drawOutlinedText(g, textTokens[tokenIndex++], textX, textY, 2515967, 11337212, 0);
		textX += charWidth;
		if (textTokens[tokenIndex] == null) {
			return true;
		}
		return false;
	}

	// 标题画面
	private void drawTitle(Graphics g) {
		GameUtil.fillRect(g, 0, 0, 240, 320, 0);
		// Step 0 places the figure off the left and the logo off the right, both on the bottom
		// edge. Step 1 slides the figure in to x -15 and step 2 slides the logo to x 3. Steps 3 to
		// 5 hold, 6 adds the background, 7 wobbles the title text in, and 8 waits for a key.
		switch (titleStep) {
		case 0:
			figureX = -titleFigure.getWidth();
			figureY = 320 - titleFigure.getHeight();
			titleLogoX = 240;
			titleLogoY = 320 - titleLogo.getHeight();
			titleSpeed = 30;
			titleAccel = 10;
			titleStep++;
			break;
		case 1:
			g.drawImage(titleFigure, figureX, figureY, 0);
			figureX += titleSpeed;
			titleSpeed += titleAccel;
			if (figureX >= -15) {
				figureX = -15;
				titleStep++;
			}
			break;
		case 2:
			g.drawImage(titleFigure, figureX, figureY, 0);
			g.drawImage(titleLogo, titleLogoX, titleLogoY, 0);
			// titleSpeed carries on from step 1 without a reset, so the logo enters faster than
			// the figure did.
			titleLogoX -= titleSpeed;
			titleSpeed += titleAccel;
			if (titleLogoX <= 3) {
				titleLogoX = 3;
				titleStep++;
			}
			break;
		case 3:
		case 4:
			g.drawImage(titleFigure, figureX, figureY, 0);
			g.drawImage(titleLogo, titleLogoX, titleLogoY, 0);
			titleStep++;
			break;
		case 5:
			titleStep++;
			break;
		case 6:
			// The area from 5 px above the background's bottom edge down to 320 is filled first,
			// because the background is drawn at (-5, -5) and this color covers whatever it leaves
			// below.
			g.setColor(7152144);
			g.fillRect(0, background.getHeight() - 5, 240, 320 - (background.getHeight() - 5));
			g.drawImage(background, -5, -5, 0);
			g.drawImage(titleFigure, figureX, figureY, 0);
			g.drawImage(titleLogo, titleLogoX, titleLogoY, 0);
			titleStep++;
			break;
		case 7:
			g.setColor(7152144);
			g.fillRect(0, background.getHeight() - 5, 240, 320 - (background.getHeight() - 5));
			g.drawImage(background, -5, -5, 0);
			g.drawImage(titleFigure, figureX, figureY, 0);
			g.drawImage(titleLogo, titleLogoX, titleLogoY, 0);
			GameUtil.drawImageWobble(g, revealStep, revealTotal, 0, titleText, 240 - titleText.getWidth() - 3, 16, 15);
			revealStep++;
			// The wobble runs for revealTotal + 1 frames, with revealStep going from 0 to 12.
			if (revealStep > revealTotal) {
				titleStep++;
			}
			break;
		case 8:
			g.setColor(7152144);
			g.fillRect(0, background.getHeight() - 5, 240, 320 - (background.getHeight() - 5));
			g.drawImage(background, -5, -5, 0);
			g.drawImage(titleFigure, figureX, figureY, 0);
			g.drawImage(titleLogo, titleLogoX, titleLogoY, 0);
			g.drawImage(titleText, 240 - titleText.getWidth() - 3, 16, 0);
			// timer cycles 0 to 11 and the prompt is hidden at 0 and 6, so it blinks twice per 12
			// frames.
			timer = (timer + 1) % 12;
			if (timer % 6 != 0) {
				GameUtil.drawOutlinedText(g, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 300, 16740643, 16449399, 33);
			}
			if (gc.getKey() != 0) {
				// The figure and title text are freed; titleLogo stays because the menus draw it.
				titleFigure = null;
				titleText = null;
				System.gc();
				nowMenu = 2;
				timer = 0;
			}
			gc.clearKey();
			gc.resetInput();
			break;
		default:
			break;
		}
	}

	// 付费购买界面
	private void drawShop(Graphics g) {
		GameUtil.fillRect(g, 0, 0, 240, 320, 0);
		switch (shopStep) {
		case 0: {
			// The list box is sized from item 0's width plus 20 px and centered on x 120. Its
			// height is at least 80; for example, a font height of 16 gives 2 * 16 + 38 = 70,
			// which is raised to 80.
			int stringWidth = g.getFont().stringWidth(shopItems[0]);
			int height;
			if ((height = gc.fontHeight * shopItems.length + 38) <= 80) {
				height = 80;
			}
			setBorder(120 - (stringWidth + 20) / 2, 106, stringWidth + 20, height);
			fromGame = false;
			setShopStep(1);
			shopIndex = 0;
			break;
		}
		// Steps 0 and 1 both fall through to the item list below the switch; the other steps
		// return.
		case 1:
			break;
		case 2:
			paid = false;
			drawContent(g, payType);
			handlePayKeys();
			if (payType != 8 && payType != 9) {
				if (lastPage) {
					drawSoftKeys(g, "\u7ee7\u7eed", "\u8fd4\u56de");
					return;
				}
				drawSoftKeys(g, null, "\u8fd4\u56de");
				return;
			}
			drawSoftKeys(g, null, "\u8fd4\u56de");
			return;
		case 3:
			setShopStep(4);
			sendMsg(g);
			gc.purchaseItem(payType, 2);
			return;
		case 4:
			sendMsg(g);
			return;
		case 5:
			paid = true;
			drawContent(g, payResult);
			handleResultKeys();
			drawSoftKeys(g, null, "\u8fd4\u56de");
			return;
		default:
			return;
		}
		drawBorder(g, 4268550);
		drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
		g.setClip(0, 0, 240, 320);
		for (int i = 0; i < shopItems.length; i++) {
			int row = i;
			if (shopItems[i] != null) {
				// If item 0 is null, the remaining item is drawn on the first row and the keys
				// below keep the selection on index 1.
				if (shopItems[0] == null) {
					row = 0;
				}
				if (shopIndex == i) {
					g.setColor(9371522);
				} else {
					g.setColor(13158600);
				}
				g.drawString(shopItems[i], 120, 125 + row * gc.fontHeight, 17);
			}
		}
		switch (gc.getKey()) {
		case 4:
			if (shopItems[0] == null) {
				shopIndex = 1;
				break;
			}
			shopIndex = shopIndex - 1 < 0 ? 0 : shopIndex - 1;
			break;
		case 8:
			if (shopItems[0] == null) {
				shopIndex = 1;
				break;
			}
			shopIndex = shopIndex + 1 >= shopItems.length ? shopItems.length - 1 : shopIndex + 1;
			break;
		case 16:
		case 65536:
			// Item 0 leads to pay type 4, or to notice 8 if unlock 4 is already owned. Item 1
			// leads to type 5 while lives are below 5, otherwise to notice 9.
			if (shopIndex == 0) {
				if (!isUnlocked(4)) {
					setPayType(4);
				} else {
					setPayType(8);
				}
			} else if (GameScene.lives < 5) {
				setPayType(5);
			} else {
				setPayType(9);
			}
			setShopStep(2);
			break;
		case 131072:
			leaveShop(true);
			break;
		default:
			break;
		}
		gc.resetInput();
		gc.clearKey();
	}

	// 付费说明页的按键
	private void handlePayKeys() {
		int key = gc.getKey();
		// lastPage is true when the text fits on one page or the current page reaches its end. It
		// decides whether confirm can buy and which soft-key labels drawShop shows.
		pageEnd = pageStart + pageSize;
		if (pageLines.length > pageSize && pageEnd < pageLines.length) {
			lastPage = false;
		} else {
			lastPage = true;
		}
		switch (key) {
		case 4:
			pageStart -= pageSize;
			if (pageStart < 0) {
				pageStart = 0;
			}
			break;
		case 8:
			pageStart += pageSize;
			// Paging past the end wraps to the first page; paging back from the start stops at 0.
			if (pageStart >= pageLines.length) {
				pageStart = 0;
			}
			break;
		case 65536:
			// Only pay types 0 to 5, and only from their last page, start a purchase; payResult
			// holds 7 until show_jl reports.
			if (payType >= 0 && payType <= 5 && lastPage) {
				setShopStep(3);
				stopSound(false);
				payResult = 7;
			}
			break;
		case 131072:
			// Back from scene unlocks returns to the main menu, and back from the revive page goes
			// to the game-over fade (35). From types 4, 5, 8 and 9 it goes to the item list or
			// back to play, depending on where the shop was opened.
			switch (payType) {
			case 0:
			case 1:
			case 2:
				leaveShop(false);
				break;
			case 3:
				nowMenu = 35;
				break;
			case 4:
			case 5:
			case 8:
			case 9:
				if (!fromGame) {
					setShopStep(0);
					break;
				}
				leaveShop(true);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		gc.resetInput();
		gc.clearKey();
	}

	// 付费结果页的按键
	private void handleResultKeys() {
		switch (gc.getKey()) {
		case 131072:
			// On success, types 0 to 3 resume play. On failure, 0 to 2 return to the main menu and
			// 3 goes to the game-over fade. Types 4 and 5 go to the item list or back to play,
			// depending on where the shop was opened.
			switch (payType) {
			case 0:
			case 1:
			case 2:
				if (payResult != 6) {
					leaveShop(false);
				} else {
					leaveShop(true);
				}
				break;
			case 3:
				if (payResult != 6) {
					nowMenu = 35;
				} else {
					leaveShop(true);
				}
				break;
			case 4:
			case 5:
				if (!fromGame) {
					setShopStep(0);
				} else {
					leaveShop(true);
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		gc.resetInput();
		gc.clearKey();
	}

	private void drawMoreGames(Graphics g) {
		GameUtil.fillRect(g, 0, 0, 240, 320, 0);
		GameUtil.drawOutlinedText(g, "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 120, 160 - gc.fontHeight, 0, 16777215, 17);
		GameUtil.drawOutlinedText(g, "\u5c3d\u5728\u6e38\u620f\u793e\u533a", 120, 160, 0, 16777215, 17);
		GameUtil.drawOutlinedText(g, "games.example", 120, 160 + gc.fontHeight, 0, 16777215, 17);
		drawSoftKeys(g, "\u786e\u8ba4", "\u9000\u51fa");
		// Confirm asks the platform to open the site and then quits; back closes the MIDlet
		// directly.
		switch (gc.getKey()) {
		case 16:
		case 65536:
			try {
				((MIDlet) gc.midlet).platformRequest("http://games.example");
				gc.midlet.quit();
				gc.clearKey();
				gc.resetInput();
			} catch (Exception e) {
			}
			break;
		case 131072:
			((MIDlet) gc.midlet).notifyDestroyed();
			gc.clearKey();
			gc.resetInput();
			break;
		default:
			break;
		}
	}

	private void drawTrustFull(Graphics g) {
		// Shown for 21 frames; then nowMenu becomes noticeReturnMenu and the counter restarts.
		noticeTimer++;
		if (noticeTimer > 20) {
			noticeTimer = 0;
			nowMenu = noticeReturnMenu;
		}
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0, 255, 255);
		g.drawString("\u4fe1\u4efb\u503c\u6ee1\uff0c\u4e0d\u9700\u8d2d\u4e70\uff01", 120, 150, 17);
	}

	/**
	 * 查找当前场景对应的剧情文字
	 * 
	 * @return 找到返回true，否则直接进入场景并返回false
	 */
	private boolean findStoryLine() {
		storyPos = 0;
		// Scene numbers sit at even indices, and on a match storyPos steps to the text after it.
		// Example: {"0", a, "3", b} with save 3 stops at index 3. Every even entry must parse as
		// an int.
		while (storyPos < storyLines.length) {
			if (save == Integer.parseInt(storyLines[storyPos])) {
				storyPos++;
				return true;
			}
			storyPos += 2;
		}
		// There is no line for this scene, so the story is skipped and the sweep in (30) starts
		// directly, with the typing counters reset.
		nowMenu = 30;
		storyStep = 0;
		typeTimer = 0;
		tokenIndex = 0;
		return false;
	}

	// 把剧情文字拆成逐字显示的片段，“@”之后的正文一字一段
	private void splitStoryLine(Graphics g) {
		int index = 0;
		int pos = 0;
		int count = 0;
		for (int i = 0; i < this.textTokens.length; i++) {
			this.textTokens[i] = null;
		}
		// For scenes other than 0, the line is split at its first separator character into the
		// head text and the separator. That head, plus the text up to "@", makes up the head row.
		if (save != 0) {
			int colon = storyLines[storyPos].indexOf("\uff1a", 0);
			textTokens[index++] = storyLines[storyPos].substring(0, colon);
			textTokens[index++] = "\uff1a";
			pos = colon + 1;
		}
		int at = storyLines[storyPos].indexOf("@", pos);
		if (save != 0) {
			textTokens[index++] = storyLines[storyPos].substring(pos, at);
		}
		textTokens[index++] = "@";
		// headCount counts the pieces before "@". With a head of name, separator and text, index
		// is 4 and headCount is 3, so the head row is centered as 3 cells the width of "10" with 1
		// px gaps.
		int headCount = index - 1;
		int c = at + 1;
		// One token is made per body character, and the do-while takes at least one, so "@" must
		// not be the last character. All tokens must fit in the ten slots with one left null as
		// the end mark; for example, at most five body characters after a three-piece head.
		do {
			textTokens[index++] = storyLines[storyPos].substring(c, c + 1);
			c++;
			count++;
		} while (c < storyLines[storyPos].length());
		// The body row is centered from count glyph widths plus count - 1 gaps; charWidth adds
		// that 1 px gap to each step.
		textX = (240 - headCount * g.getFont().stringWidth("10") - (headCount - 1)) / 2;
		textStartX = (240 - count * g.getFont().stringWidth("\u6211") - (count - 1)) / 2;
		textY = 160;
		lineHeight = g.getFont().getHeight();
		charWidth = g.getFont().stringWidth("\u6211") + 1;
		System.gc();
	}

	public final void saveGame() {
		// Scene, checkpoint, selected flags and node records are written and saved; then, after
		// refresh, the lives count is written to value 3 and saved again.
		rs.setValue(1, 1, savedScene);
		rs.setValue(4, 1, checkpoint);
		rs.setFlags(LevelTable.selectedFlags);
		for (int i = 0; i < nodes.length; i++) {
			rs.setRecord(i * 3, 1, nodes[i][0]);
			rs.setRecord(i * 3 + 1, 1, nodes[i][1]);
			rs.setRecord(i * 3 + 2, 1, nodes[i][2]);
		}
		rs.save();
		rs.refresh();
		rs.setValue(3, 1, GameScene.lives);
		rs.save();
	}

	public static int getSlot() {
		return save;
	}

	public final void pause() {
		// Only during play does pause open the pause menu at row 0; in any other state it just
		// stops sound and clears input.
		if (nowMenu == 5) {
			stopSound(false);
			nowMenu = 3;
			gmMenuStep = 0;
			gc.resetInput();
			gc.clearKey();
			return;
		}
		stopSound(false);
		gc.resetInput();
		gc.clearKey();
	}

	public static int currentSave() {
		return save;
	}

	private static void resetNodes() {
		if (nodes != null) {
			nodes = null;
		}
		// Always creates a fresh 12 x 3 table; rows not filled by loadNodes stay 0.
		nodes = new int[12][3];
	}

	private static void loadNodes(int i) {
		// Each group's id selects its row, so ids must be 0 to 11. The row takes the first
		// keyframe's start x, start y and duration.
		for (int j = 0; j < saves.getGroups().size(); j++) {
			int id = ((Group) saves.getGroups().elementAt(j)).getId();
			nodes[id][0] = ((Keyframe) ((Group) saves.getGroups().elementAt(j)).getKeyframes().elementAt(0)).getStartX();
			nodes[id][1] = ((Keyframe) ((Group) saves.getGroups().elementAt(j)).getKeyframes().elementAt(0)).getStartY();
			nodes[id][2] = ((Keyframe) ((Group) saves.getGroups().elementAt(j)).getKeyframes().elementAt(0)).getDuration();
		}
	}

	/**
	 * 绘制带花边的窗口边框
	 */
	public final void drawWindow(Graphics g, int x, int y, int w, int h, int style) {
		try {
			// Frame sheet 16 is loaded on first use; a load failure is only printed and drawing
			// goes on.
			if (FrameSheet.get(16) == null) {
				FrameSheet.load(16, 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		int cornerW = GameScene.hudSheet.getFrameX(6);
		int cornerH = GameScene.hudSheet.getFrameY(6);
		GameScene.hudSheet.draw(g, x, y, 6);
		// Corner frame 6 is drawn at the top left, and the same frame with both top flag bits set
		// at (x + w, y + h) for the opposite corner.
		GameScene.hudSheet.draw(g, x + w, y + h, 6 | 0x80000000 | 0x40000000);
		g.setClip(0, 0, 240, 320);
		GameScene.hudSheet.draw(g, x + cornerW, y, 5);
		GameScene.hudSheet.draw(g, x, y + cornerH, 7);
		// Edge pieces 51 px long follow the corners. The four-line borders then run from corner +
		// 51 to the far corner, colored dark, light, shade and dark from the outside in.
		GameScene.hudSheet.draw(g, x + w - cornerW - 51, y + h - 5, 10);
		GameScene.hudSheet.draw(g, x + w - 5, y + h - cornerH - 51, 8);
		g.setClip(0, 0, 240, 320);
		g.setColor(6827264);
		g.drawLine(x + cornerW + 51, y, x + w - 1, y);
		g.setColor(16768392);
		g.drawLine(x + cornerW + 51, y + 1, x + w - 1, y + 1);
		g.setColor(16756551);
		g.drawLine(x + cornerW + 51, y + 2, x + w - 2, y + 2);
		g.setColor(6827264);
		g.drawLine(x + cornerW + 51, y + 3, x + w - 3, y + 3);
		g.setClip(0, 0, 240, 320);
		g.setColor(6827264);
		g.drawLine(x + w - cornerW - 51, y + h - 1, x, y + h - 1);
		g.setColor(16768392);
		g.drawLine(x + w - cornerW - 51, y + h - 2, x + 1, y + h - 2);
		g.setColor(16756551);
		g.drawLine(x + w - cornerW - 51, y + h - 3, x + 2, y + h - 3);
		g.setColor(6827264);
		g.drawLine(x + w - cornerW - 51, y + h - 4, x + 3, y + h - 4);
		g.setColor(6827264);
		g.drawLine(x, y + h - 1, x, y + cornerH + 51);
		g.setColor(16768392);
		g.drawLine(x + 1, y - 2 + h, x + 1, y + cornerH + 51);
		g.setColor(16756551);
		g.drawLine(x + 2, y - 3 + h, x + 2, y + cornerH + 51);
		g.setColor(6827264);
		g.drawLine(x + 3, y - 4 + h, x + 3, y + cornerH + 51);
		g.setColor(6827264);
		g.drawLine(x - 1 + w, y, x - 1 + w, y + h - cornerH - 51);
		g.setColor(16768392);
		g.drawLine(x - 1 + w - 1, y + 1, x - 1 + w - 1, y + h - cornerH - 51);
		g.setColor(16756551);
		g.drawLine(x - 1 + w - 2, y + 2, x - 1 + w - 2, y + h - cornerH - 51);
		g.setColor(6827264);
		g.drawLine(x - 1 + w - 3, y + 3, x - 1 + w - 3, y + h - cornerH - 51);
	}

	/**
	 * 绘制标题栏
	 */
	public final void drawTitleBar(Graphics g, int x, int y, int width, int height, int style) {
		g.setClip(0, 0, 240, 320);
		g.setColor(9779787);
		// Fills the bar across the given width from y + 1, then draws five colored lines near the
		// top between the two end caps and a six-line trim below the given height. The caps and
		// the center piece (frame 0) are drawn last, over the lines.
		g.fillRect(0, y + 1, width, height);
		g.setClip(0, 0, 240, 320);
		g.setColor(6828032);
		g.drawLine(GameScene.hudSheet.getFrameX(1), y + 1, width - GameScene.hudSheet.getFrameX(2), y + 1);
		g.setColor(16637318);
		g.drawLine(GameScene.hudSheet.getFrameX(1), y + 1 + 1, width - GameScene.hudSheet.getFrameX(2), y + 1 + 1);
		g.setColor(16756550);
		g.drawLine(GameScene.hudSheet.getFrameX(1), y + 1 + 2, width - GameScene.hudSheet.getFrameX(2), y + 1 + 2);
		g.setColor(16756550);
		g.drawLine(GameScene.hudSheet.getFrameX(1), y + 1 + 3, width - GameScene.hudSheet.getFrameX(2), y + 1 + 3);
		g.setColor(6828032);
		g.drawLine(GameScene.hudSheet.getFrameX(1), y + 1 + 4, width - GameScene.hudSheet.getFrameX(2), y + 1 + 4);
		g.setColor(6827520);
		g.drawLine(0, y + height, width, y + height);
		g.setColor(16691016);
		g.drawLine(0, y + height + 1, width, y + height + 1);
		g.setColor(6958336);
		g.drawLine(0, y + height + 2, width, y + height + 2);
		g.setColor(16767882);
		g.drawLine(0, y + height + 3, width, y + height + 3);
		g.setColor(16756296);
		g.drawLine(0, y + height + 4, width, y + height + 4);
		g.setColor(16756296);
		g.drawLine(0, y + height + 4, width, y + height + 4);
		g.setColor(7025929);
		g.drawLine(0, y + height + 5, width, y + height + 5);
		GameScene.hudSheet.draw(g, 0, y, 1);
		GameScene.hudSheet.draw(g, width - GameScene.hudSheet.getFrameX(2), y, 2);
		GameScene.hudSheet.draw(g, (width - GameScene.hudSheet.getFrameX(0)) / 2, y + height - 3, 0);
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * 绘制两条随机波浪线
	 */
	public final void drawWaves(Graphics g) {
		// While waveInit is true the points are regenerated. Each step moves right by dx =
		// random(10) + 3 and picks a new y offset for each line, until wave1 passes x 240. wave2
		// gets the same number of points, so its end x may differ.
		if (waveInit) {
			wave1[0][0] = 0;
			wave1[0][1] = 0;
			wave2[0][0] = 0;
			wave2[0][1] = 0;
			wavePoints = 1;
			wave1End = 0;
			wave2End = 0;
			do {
				dy1 = (byte) GameUtil.randomInt(20);
				dx1 = (byte) (GameUtil.random(10) + 3);
				dy2 = (byte) GameUtil.randomInt(20);
				dx2 = (byte) (GameUtil.random(10) + 3);
				wave1[wavePoints][0] = wave1End + dx1;
				wave1[wavePoints][1] = dy1;
				wave2[wavePoints][0] = wave2End + dx2;
				wave2[wavePoints][1] = dy2;
				wavePoints++;
				wave1End += dx1;
				wave2End += dx2;
			} while (wave1End <= 240);
		}
		// For i from 1 to wavePoints - 2, both adjoining segments are drawn, so inner segments are
		// drawn twice and the line runs from point 0 to the last point.
		for (int i = 1; i < wavePoints - 1; i++) {
			g.setColor(4357375);
			g.drawLine(wave1[i - 1][0], waveY + wave1[i - 1][1], wave1[i][0], waveY + wave1[i][1]);
			g.drawLine(wave1[i][0], waveY + wave1[i][1], wave1[i + 1][0], waveY + wave1[i + 1][1]);
			g.setColor(15038);
			g.drawLine(wave2[i - 1][0], waveY + wave2[i - 1][1], wave2[i][0], waveY + wave2[i][1]);
			g.drawLine(wave2[i][0], waveY + wave2[i][1], wave2[i + 1][0], waveY + wave2[i + 1][1]);
		}
	}

	/**
	 * 重置过场色条，mode为1时随机上色，否则为黑色
	 */
	private void resetParticles(int mode) {
		int top = 0;
		// stripes holds 170 rows of 5 blocks, each stored as {x, y, width, height, color}. Rows
		// stack down from y 0 with random heights, and the last row stretches to 320 if short. In
		// each row block 0 ends at x 240 and each next block sits directly to its left, with width
		// random(64) + 64.
		for (int row = 0; row < stripes.length; row++) {
			int height = GameUtil.random(2) + 1;
			if (row == stripes.length - 1 && top < 320) {
				height = 320 - top;
			}
			for (int i = 0; i < stripes[row].length; i++) {
				stripes[row][i][3] = height;
				if (mode == 1) {
					stripes[row][i][4] = randomStripeColor();
				} else {
					stripes[row][i][4] = 0;
				}
				stripes[row][i][2] = GameUtil.random(64) + 64;
				if (i == 0) {
					stripes[row][i][0] = 240 - stripes[row][i][2];
					stripes[row][i][1] = top;
				} else {
					stripes[row][i][0] = stripes[row][i - 1][0] - stripes[row][i][2];
					stripes[row][i][1] = top;
				}
			}
			top += height;
		}
	}

	private int randomStripeColor() {
		int color;
		switch (GameUtil.random(6)) {
		case 0:
			color = 12609318;
			break;
		case 1:
			color = 13806594;
			break;
		case 2:
			color = 16772997;
			break;
		case 3:
			color = 15387691;
			break;
		case 4:
			color = 13808661;
			break;
		case 5:
			color = 12886274;
			break;
		default:
			color = 15387691;
			break;
		}
		return color;
	}

	public final void drawGlow(Graphics g) {
		// Draws every block, then moves all blocks right by 48 px; the stripes must have been
		// reset with colors first.
		for (int row = 0; row < stripes.length; row++) {
			for (int i = 0; i < stripes[row].length; i++) {
				g.setColor(stripes[row][i][4]);
				g.fillRect(stripes[row][i][0], stripes[row][i][1], stripes[row][i][2], stripes[row][i][3]);
			}
		}
		for (int row = 0; row < stripes.length; row++) {
			for (int i = 0; i < stripes[row].length; i++) {
				stripes[row][i][0] += 48;
				// 移出屏幕的色块补到队尾
				if (stripes[row][i][0] > 240) {
					int width = GameUtil.random(64) + 64;
					int color = stripes[row][0][4];
					for (int j = 0; j < 4; j++) {
						stripes[row][j][0] = stripes[row][j + 1][0];
						stripes[row][j][2] = stripes[row][j + 1][2];
						stripes[row][j][4] = stripes[row][j + 1][4];
					}
					stripes[row][4][0] = stripes[row][3][0] - width;
					stripes[row][4][2] = width;
					stripes[row][4][4] = color;
					// When a block passes x 240, the row shifts left in the array, a new block
					// with the old first color is added at the far left, and i-- rechecks the slot
					// that just moved in. y and height are not shifted because the whole row
					// shares them.
					i--;
				}
			}
		}
	}

	/**
	 * 色条横扫过场，mode为1时向左移出，0时向右移入
	 * 
	 * @return 过场结束返回true
	 */
	private boolean runPara(Graphics g, int mode) {
		for (int row = 0; row < stripes.length; row++) {
			for (int i = 0; i < stripes[row].length; i++) {
				g.setColor(stripes[row][i][4]);
				switch (mode) {
				case 0:
					g.fillRect(stripes[row][i][0], stripes[row][i][1], stripes[row][i][2], stripes[row][i][3]);
					break;
				default:
					g.fillRect(640 + stripes[row][i][0], stripes[row][i][1], stripes[row][i][2], stripes[row][i][3]);
					break;
				}
			}
		}
		int step;
		if (mode == 1) {
			step = -48;
		} else {
			step = 48;
		}
		for (int row = 0; row < stripes.length; row++) {
			for (int i = 0; i < stripes[row].length; i++) {
				stripes[row][i][0] += step;
			}
		}
		// Mode 1 ends when block 0's right edge, with the 640 offset, is left of x 240; from 880
		// at 48 px a frame that takes 14 frames (880 - 672 = 208). Mode 0 ends when block 4, the
		// leftmost, is past x 320.
		if (640 + stripes[0][0][0] + stripes[0][0][2] < 240 && mode == 1 || stripes[0][4][0] > 320 && mode == 0) {
			return true;
		}
		return false;
	}

	private void resetFade(int ms, int en, int ws, int hs) {
		// Restarts fully transparent, with alphaStep 225 / 15 = 15 and a fresh 4800-short buffer
		// holding one 240 x 20 band.
		alphaValue = 0;
		finalValue = 225;
		alphaStep = finalValue / 15;
		fadeColor = 0;
		dp = null;
		dp = new short[4800];
	}

	/**
	 * 透明渐变过程
	 * 
	 * @param g Graphics 渲染引擎
	 * @return 渐变结束返回true
	 */
	private boolean fadeStepFrame(Graphics g) {
		// alphaValue rises by 45 a frame and level = alphaValue / 15, clamped to 15. The frames
		// give levels 3, 6, 9, 12 and 15, and then 270 > 225 returns true on the sixth frame.
		alphaValue += alphaStep * 3;
		short level = (short) (alphaValue / alphaStep);
		if (level < 0) {
			level = 0;
		}
		if (level > 15) {
			level = 15;
		}
		g.setClip(0, 0, 240, 320);
		short alpha;
		// level goes into the top 4 bits, the alpha of a 4444 ARGB pixel, above fadeColor in the
		// low bits.
		short pixel = (short) ((alpha = (short) (level << 12)) | fadeColor);
		for (int i = 0; i < dp.length; i++) {
			dp[i] = pixel;
		}
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		// 17 bands of 20 rows cover 340 px, and the full-screen clip bounds what is drawn. 4444 is
		// the DirectGraphics 4444 ARGB pixel type.
		for (int i = 0; i < 17; i++) {
			dg.drawPixels(dp, true, 0, 240, 0, i * 20, 240, 20, 0, 4444);
		}
		if (alphaValue > finalValue) {
			return true;
		}
		return false;
	}

	private void drawBorder(Graphics g, int x) {
		g.setClip(0, 0, 240, 320);
		g.setColor(x);
		g.fillRect(borderX, borderY, borderWidth, borderHeight);
		drawWindow(g, borderX, borderY, borderWidth, borderHeight, 6);
	}

	private void setBorder(int x, int y, int w, int h) {
		borderX = x;
		borderY = y;
		borderWidth = w;
		borderHeight = h;
	}

	private void setPayType(int type) {
		contentStep = 0;
		payType = type;
	}

	private void drawContent(Graphics g, int x) {
		switch (contentStep) {
		// Step 0 wraps the text to 190 px once and sizes the page. With font height 16, h = 315 -
		// 16 - 25 = 274, the text height is 248 and pageSize is 248 / 16 - 1 = 14. It falls
		// through, so the page is drawn on the same frame.
		case 0: {
			int h = 315 - g.getFont().getHeight() - 25;
			// Only the success result of a life purchase appends the current lives to the text.
			if (paid && x == 6 && payType == 5) {
				GameScene hud = this.overlay;
				StringBuffer buffer = new StringBuffer();
				pageLines = hud.wrapText(buffer.append(payTexts[x]).append("\u4fe1\u4efb\u5ea6\u589e\u52a0\u5230\uff1a")
						.append(GameScene.lives).toString(), g.getFont(), 190);
			} else {
				GameScene hud = this.overlay;
				pageLines = hud.wrapText(payTexts[x], g.getFont(), 190);
			}
			setBorder(0, 5, 240, h);
			int textHeight = h - gc.fontHeight - 10;
			pageSize = textHeight / gc.fontHeight - 1;
			pageStart = 0;
			GameUtil.fillRect(g, 0, 0, 240, 320, 0);
			contentStep++;
		}
		case 1:
			drawBorder(g, 4268550);
			// A one-line text is centered at x 120; longer text pages through drawGuide.
			if (pageLines.length == 1) {
				g.setColor(9371522);
				g.drawString(pageLines[0], 120, 5 + gc.fontHeight, 17);
				return;
			}
			drawGuide(g, 9371522, 20, 5 + gc.fontHeight, pageStart, pageSize);
			break;
		default:
			break;
		}
	}

	private void drawGuide(Graphics g, int color, int x, int y, int num, int drawPage) {
		g.setClip(0, 0, 240, 320);
		g.setColor(color);
		// Draws lines num to num + drawPage - 1 at x 20; the cursor at the bottom of the box shows
		// while lines remain.
		for (int i = num; i < num + drawPage && i < pageLines.length; i++) {
			g.drawString(pageLines[i], 20, y + (i - num) * gc.fontHeight, 0);
		}
		if (num + drawPage < pageLines.length) {
			overlay.drawCursor(g, 120, borderY + borderHeight - GameScene.hudSheet.getFrameY(26) - 5);
		}
	}

	private void setShopStep(int step) {
		// Resetting contentStep makes drawContent rewrap and resize on the next frame.
		contentStep = 0;
		shopStep = step;
	}

	private void sendMsg(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(16777215);
		g.drawString("\u53d1\u9001\u4e2d....", 10, 10, 0);
	}

	/**
	 * 付费结果回调，6表示成功
	 */
	public final void show_jl(int hst) {
		// Repeat callbacks are ignored once the result page is up. On success (6), types 0 to 2
		// write rs values 5 to 7 and open the save menu, and 3 sets lives to 1. Type 4 writes
		// value 8 and saves, and 5 adds one life, capped at 5, and saves. Any result then shows
		// the result page.
		if (shopStep == 5) {
			return;
		}
		startSound(musicId, -1, false);
		payResult = hst;
		if (hst == 6) {
			switch (payType) {
			case 0:
				rs.setValue(5, 1, 1);
				overlay.openSaveMenu();
				break;
			case 1:
				rs.setValue(6, 1, 1);
				overlay.openSaveMenu();
				break;
			case 2:
				rs.setValue(7, 1, 1);
				overlay.openSaveMenu();
				break;
			case 3:
				GameScene.lives = 1;
				break;
			case 4:
				rs.setValue(8, 1, 1);
				saveGame();
				break;
			case 5:
				if (++GameScene.lives >= 5) {
					GameScene.lives = 5;
				}
				saveGame();
				break;
			default:
				break;
			}
		}
		setShopStep(5);
	}

	// 场景需要付费且尚未解锁时返回true
	public final boolean getContrast(int i) {
		// Returns true only for a scene listed in triggers whose row is not unlocked, remembering
		// its pay type for showTip(-1). Example: scene 9 is row 1, so rs value 6 is read, and
		// unless it is 1, triggerType becomes 1. Unlisted scenes return false and leave
		// triggerPending unchanged.
		for (int j = 0; j < triggers.length; j++) {
			if (triggers[j][0] == i) {
				if (!isUnlocked(j)) {
					triggerPending = true;
					triggerType = triggers[j][1];
					return true;
				}
				triggerPending = false;
				return false;
			}
		}
		return false;
	}

	public final void applyUnlock(int type) {
		// Opens the pay page straight from play. Type 4 swaps to notice 8 when it is already
		// owned, and type 5 swaps to notice 9 at 5 lives; any other type keeps the previous
		// payType.
		if (type == 4) {
			if (isUnlocked(4)) {
				setPayType(8);
			} else {
				setPayType(type);
			}
		}
		if (type == 5) {
			if (GameScene.lives < 5) {
				setPayType(type);
			} else {
				setPayType(9);
			}
		}
		fromGame = true;
		nowMenu = 36;
		setShopStep(2);
	}

	public final void showTip(int type) {
		// -1 shows the pending trigger once and clears it, doing nothing if none is pending; any
		// other type is shown directly.
		if (type == -1) {
			if (!triggerPending) {
				return;
			}
			setPayType(triggerType);
			triggerPending = false;
		} else {
			setPayType(type);
		}
		nowMenu = 36;
		// Branches on the stored triggerType: 3 or less goes straight to the pay page, anything
		// higher to the item list.
		if (triggerType <= 3) {
			setShopStep(2);
			return;
		}
		setShopStep(0);
	}

	private void leaveShop(boolean resume) {
		// resume true returns to play and restarts its music. false goes to the first main-menu
		// row with track 0 and sets saveState to 1.
		if (resume) {
			nowMenu = 5;
			startSound(musicId, -1, false);
			return;
		}
		nowMenu = 2;
		gmMenuStep = 0;
		stopSound(false);
		musicId = 0;
		startSound(0, -1, false);
		saveState = 1;
	}

	public final boolean isUnlocked(int i) {
		// Row 0 is always unlocked. Rows 1, 2 and 4 are unlocked when rs values 6, 7 and 8 read 1,
		// which show_jl writes for pay types 1, 2 and 4; anything else is locked.
		switch (i) {
		case 0:
			return true;
		case 1:
			if (this.rs.getValue(6, 1) == 1) {
				return true;
			}
			return false;
		case 2:
			if (this.rs.getValue(7, 1) == 1) {
				return true;
			}
			return false;
		case 4:
			if (this.rs.getValue(8, 1) == 1) {
				return true;
			}
			return false;
		default:
			return false;
		}
	}

}
