/*
 * Runs every screen of the game from one paint entry point that dispatches on screenState: preload
 * and title fades, the logo animation, main and in-game menus, help pages, save and load slots,
 * volume settings, item list, shop, map, game over and scrolling story text. Each screen paints
 * itself and polls one key per frame through ImageBank.pollKey, then moves on through setState,
 * which resets the per-screen step counter and loads images some targets need. Most dialogs share
 * one panel transition whose panelOpen and panelSettled flags tell callers when a panel has fully
 * opened or closed. Saving fills tempSaveSlot from the live GameState and copies its fields into
 * one of three slots; loading copies the other way. Play time is kept as accumulated seconds plus
 * the timestamp at which the current span began.
 */
package com.obvilio.scene;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import com.obvilio.effects.Painter;
import com.obvilio.effects.ResourceReader;
import com.obvilio.effects.SaveData;
import com.obvilio.engine.Animation;
import com.obvilio.engine.ImageBank;
import com.obvilio.engine.Sprite;

import app.ResourceProperties;

import sound.SoundPlayer;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Screen controller: menus, save slots, item screens, cutscenes and panel transitions.
 */
public final class TombGame {
	/**
	 * Pixel width of one glyph in the current font, measured once the preload finishes; used as
	 * the spacing unit for menu arrows and as the right margin in wrapText.
	 */
	public static int charWidth;

	/**
	 * Written into save header byte 3 by saveGame.
	 */
	public static int elapsedMinutes;

	/**
	 * Play time in whole seconds up to startTime; saveGame adds the time since startTime and
	 * setPlayTime rebuilds it from a slot's hours and minutes.
	 */
	private static long elapsedSeconds;

	/**
	 * Wall-clock seconds at which the current timing span began; markStartTime resets it after the
	 * span has been added to elapsedSeconds, so no second is counted twice.
	 */
	private static long startTime;

	/**
	 * Glow and shadow colours of the blinking prompt on the title picture.
	 */
	private static int highlightColor = 0xff7800;

	private static int shadowColor = 0x320000;
	/**
	 * Background and text colours of the main-menu item.
	 */
	private static int menuColor = 0xffd1;
	private static int menuTextColor = 0x5600ca;

	public static int selectedColor = 0xffff;

	public static int defaultLevel = 0;

	/**
	 * Stored in save header byte 2, but saveGame writes it only when the level is 2.
	 */
	public static boolean soundOn;

	public static int speed;

	public static int saveValue;

	public int soundMode;

	public static int normalColor = 0xffd1;

	public static int dimColor = 0x3c0096;

	/**
	 * Main-menu labels read from the "main_menu" entry of the config file; the action is chosen by
	 * position 0..8 in paint's state 2, not by label.
	 */
	private String[] mainMenuItems;

	/**
	 * In-game menu labels from the "small_menu" config entry; positions 0..4 map to shop menu,
	 * volume, help, back-to-main confirm and close.
	 */
	private String[] smallMenuItems;

	private int mainMenuIndex;

	private int smallMenuIndex;

	/**
	 * Current room; it indexes getLevelName, unlocked and blockRects, and selects the per-level
	 * rows written by saveGame.
	 */
	public int levelIndex;

	private String helpText;

	/**
	 * Character offset of the current help page, moved in steps of textParams[1].
	 */
	private int helpOffset;

	/**
	 * Screen painted by paint; change it through setState when the step counter must restart or
	 * images must be loaded.
	 */
	public int screenState;

	/**
	 * Screen that help, volume and load-slot screens return to when backed out of.
	 */
	public int returnState;

	private int frameCount;

	/**
	 * Counts preload calls in state 1 and level-loading frames in state 4; the loading bar
	 * compares it against 66.
	 */
	private int loadStep;

	private boolean levelLoaded;

	protected ImageBank gameHost;

	/**
	 * Running level; null until GameState.loadLevel reports completion in state 4.
	 */
	public GameState gameData;

	public SoundPlayer soundPlayer;

	public int counter;

	/**
	 * The three player save slots, each in its own record store opened by init.
	 */
	private SaveData saveSlot1;

	private SaveData saveSlot2;

	private SaveData saveSlot3;

	/**
	 * Working save: saveGame fills it, copySave moves its fields to a slot, and loading copies a
	 * slot back into it.
	 */
	public static SaveData tempSaveSlot;

	/**
	 * Its profile[1] value becomes startLevel in init.
	 */
	public SaveData profileSlot;

	public static int tradeFlag = 0;

	/** Page layout values filled by ResourceReader.readText. */
	private static int[] textParams = new int[5];

	/**
	 * UI sprite 37, loaded after preload: panel edges use frame 41, the soft-key marker frame 4,
	 * arrows frames 3 and 38, the icon box frame 1.
	 */
	Sprite frameSprite;

	/**
	 * Body of the cutscene in state 34, scrolled by drawPanel before the first level starts.
	 */
	private String introText = "雾灵山是一个无数盗墓者都想“征服”的地方。在这里有一座圣灵古墓，传说古墓中存放着一件宝物… …在圣灵古墓的入口处留下了无数盗墓者进入墓室的足迹，却从没有留下一个与墓室大门相反的足迹… …";

	/**
	 * Body of the cutscene in state 35; when it ends, state 38 shows thanksText.
	 */
	private String storyText = "几天后，世间流传着一条消息：圣灵古墓被盗… …后来，有人在圣灵墓室的废墟中发现了一把破损的盗墓铲和一条丝巾… … 人们开始纷纷议论着这位盗墓者，有人说他是盗墓经验丰富的老者，有人说他是身强力壮的小伙儿，还有人说她是一位年轻美丽的姑娘，更有人说他是一个少不更事的少年… …";

	/**
	 * Body of state 38, drawn centred rather than left-aligned.
	 */
	private String thanksText = "谢谢体验  恭喜通关";

	/**
	 * Drives states 50, 51 and 54; open takes a mode number and state 50 updates and paints it
	 * each frame.
	 */
	public GameCallback screenManager;

	private String helpTitle;

	/**
	 * Sprite 43 whose frames drawPanel puts at the four screen corners behind list screens; many
	 * branches load it lazily before entering such a screen.
	 */
	private Sprite imageBank;

	/**
	 * Frame counter for the title prompt, which shows when the count modulo 10 is 6 to 9, so 4 of
	 * every 10 frames.
	 */
	private int animationTick;

	private int idleTicks = 0;

	private int idleLimit = 0;

	/**
	 * Pause-menu labels; entry 1 is greyed and cannot be opened until Player.tradeUnlocked is set.
	 */
	private String[] menuTitles;

	/**
	 * Pause-menu position, wrapping between 0 and 3.
	 */
	private int pauseMenuIndex;

	/** Map rectangles of the rooms, indexed like the levels. */
	private static int[][] blockRects = { { 0x48, 0x9f, 0x5f, 0xc3 }, { 0x41, 0x5e, 0x66, 0x9d },
			{ 0x28, 0x65, 0x3f, 0x70 }, { 0xd, 0x5e, 0x26, 0x77 }, { 0x13, 0x79, 0x20, 0x87 }, { 0x22, 0xaa, 0x29, 0xb1 },
			{ 0x2b, 0xa5, 0x39, 0xb4 }, { 0x2e, 0x72, 0x35, 0xa3 }, { 0x68, 0x8b, 0x7a, 0x96 }, { 0x7c, 0x7a, 0x90, 0x96 },
			{ 0x7c, 0x4b, 0x90, 0x78 }, { 0x6c, 0x53, 0x7a, 0x61 }, { 0x6f, 0x63, 0x76, 0x89 }, { 0x4a, 0x49, 0x5d, 0x5c },
			{ 0x40, 0x32, 0x67, 0x47 }, { 0x32, 0xa, 0x75, 0x26 }, { 0x32, 0xa, 0x75, 0x26 }, { 0x40, 0x32, 0x67, 0x47 },
			{ 0x99, 0x88, 0xa7, 0x97 }, { 0x10, 0x89, 0x23, 0x96 }, { 0x13, 0x98, 0x20, 0xb4 }, { 0x45, 0x28, 0x4b, 0x30 },
			{ 0x5c, 0x28, 0x62, 0x30 }, { 0x92, 0x8c, 0x97, 0x93 },
	};

	/**
	 * One flag per map rectangle; markVisited sets them, saveGame stores them with setFlags, and
	 * the map fills only flagged rooms.
	 */
	public boolean[] unlocked;

	/**
	 * Top-left of the map image, centred on the 240x320 screen when the map opens.
	 */
	private int imageX;

	private int imageY;

	/**
	 * Blink counter for the current room on the map: the room is filled when the count modulo 10
	 * is 0 to 4, half of each ten-tick cycle.
	 */
	private int pulseTick;

	/**
	 * Level name per save slot, null when the slot's header level byte is negative, which
	 * paintSlots shows as empty.
	 */
	private String[] slotNames;

	/**
	 * Hours and minutes per slot, stored at 2*slot and 2*slot+1.
	 */
	private int[] slotPlaytimes;

	private int slotIndex;

	protected boolean hasSave;

	/**
	 * While set, the save screen shows the success panel and counts saveTimer down, closing the
	 * panel once it goes below zero.
	 */
	private boolean saveTimerActive;

	private int saveTimer;

	/**
	 * Step of the puzzle sequence in paintPuzzle: 0 create, 1 play, 2 intro, 3 fade out, 4 release
	 * and resume.
	 */
	protected int stepIndex;

	protected boolean readyFlag;

	private PuzzleScreen puzzle;

	/**
	 * Result of PuzzleScreen.processInput: 1 moves on to the intro, 2 jumps straight to the fade.
	 */
	protected int resultCode;

	/**
	 * Sub-step of the current screen; 0 usually runs a one-time layout set-up and returns without
	 * drawing, 1 paints and handles keys.
	 */
	private int step;

	private int volumeLabelX;

	private int volumeLabelY;

	private int barX;

	private int barHeight;

	private int barWidth;

	private int barGap;

	private int barHeightStep;

	/**
	 * The volume screen reads only its length, seven, as the number of bars.
	 */
	private int[] volumeLevels;

	/**
	 * -1 means sound off; 0..6 lights that many bars plus one and maps to volume 10 * index + 30,
	 * from 30 to 90.
	 */
	private int volumeIndex;

	/**
	 * Reused each loading frame to build the room title without a new buffer.
	 */
	private StringBuffer lineBuffer;

	private int barColor;

	private int loadPanelY;

	private int loadPanelHeight;

	private int loadBarWidth;

	private int loadBarX;

	/**
	 * Number of 3-pixel bar segments in the loading bar: 160 / 3 = 53.
	 */
	private int loadSegments;

	/**
	 * Green step between segments: 194 / 53 = 3, so segments go from 61 up to at most 254.
	 */
	private int loadColorStep;

	private StringBuffer slotLabel;

	/**
	 * Frames left on the game-over screen, shown divided by 10; division truncates toward zero, so
	 * -1 to -9 still show 0 and the screen leaves after 109 frames.
	 */
	private int continueCountdown;

	/**
	 * Six shop rows of {name, price string}; prices are parsed each time they are needed.
	 */
	private String[][] shopItems;

	/**
	 * Rows that fit in the list area, at most the number of entries; shared by the item list, the
	 * shop and the shop menu.
	 */
	private int visibleRows;

	private int listOffset;

	private int panelPad;

	private int titleY;

	private int rowHeight;

	private int cursor;

	/**
	 * First entry drawn in the visible window of the current list.
	 */
	private int scrollTop;

	private int rowStartY;

	private int listSpan;

	/**
	 * Set when the trade dialog is requested; isConfirmShown also requires the panel to have
	 * settled.
	 */
	private boolean confirmPending;

	/**
	 * Shows the decrease arrow beside the trade quantity.
	 */
	private boolean quantityChanged;

	/**
	 * Shows the increase arrow beside the trade quantity.
	 */
	private boolean canIncrement;

	/**
	 * Price times tradeQty, recomputed each frame while choosing a quantity; the purchase key
	 * compares it with the money held.
	 */
	private int totalCost;

	private int listX;

	private int iconY;

	/**
	 * Frames a shop error message stays up, armed by setTradeMode.
	 */
	private int msgTimer;

	private String[] wrappedLines;

	private int spaceLines;

	private int linesPerPage;

	/**
	 * 0 makes paintDescription rebuild its layout and rewrap the description; list moves reset it.
	 */
	private int scrollPhase;

	private int textStartY;

	private int textX;

	private int textWidth;

	private int scrollIndex;

	/**
	 * Frames since the description last advanced a line; it advances every 16 frames.
	 */
	private int scrollTick;

	/**
	 * Trade dialog mode: 0 opening, 1 choosing a quantity, 2 not enough money, 3 holding limit
	 * reached, 4 purchase refused, 5 purchase done.
	 */
	private int tradeMode;

	/**
	 * Pixels each transition step moves the trade panel's edges; with panelStep steps the top edge
	 * settles at 160 - panelOffset * panelStep, which anchors the dialog text.
	 */
	private int panelOffset;

	private int panelStep;

	private int tradeQty;

	private int tradeTimer;

	private int blinkPhase;

	private int blinkOffset;

	/**
	 * Number of list rows on the item screen, Bag.count + 1.
	 */
	private int itemCount;

	/** True while the panel is open or opening. */
	protected boolean panelOpen;

	/** True once the panel animation has finished. */
	protected boolean panelSettled;

	/**
	 * Starting y of the top and bottom transition edges: 0 and 320 for types 1 and 2, both 160 for
	 * type 3.
	 */
	private int transTopY;

	private int transBottomY;

	/**
	 * Steps taken so far, between 0 and transMax; paintTransition moves it toward transMax while
	 * open and toward 0 while closing.
	 */
	private int transProgress;

	private int transMax;

	/**
	 * Pixels per step; type 3 uses negative values so the edges move apart from the centre.
	 */
	private int transStep;

	/**
	 * Transition kind, 0 when none; startTransition ignores a request for the kind already set.
	 */
	private int transType;

	/**
	 * Set to 41 by startTransition; paintTransition does nothing until then.
	 */
	private int transSpriteId;

	/**
	 * Flag bits ORed into the edge frame id when drawing.
	 */
	private int transBlend;

	private int transColor;

	/**
	 * Counts 6 down to 1 and restarts; bobOffset is 3 on ticks 4 to 6 and 0 on ticks 1 to 3.
	 */
	private int bobTick;

	private int bobOffset;

	private String errorText;

	/**
	 * Five sparks of the logo animation: [0] x, [1] y, [3] red intensity that rises by 10 per
	 * frame.
	 */
	private int[][] bursts;

	private int burstPhase;

	private int phaseTick;

	/**
	 * Twenty particles: [0] x, [1] y, [2] draw flag, [3] x speed, [4] y speed, [5] animation
	 * frame.
	 */
	private int[][] particles;

	private int particleFrames;

	private int particleTick;

	private int introY;

	/**
	 * Logo sprite 40, loaded with frameSprite after preload.
	 */
	private Sprite backdropSprite;

	/**
	 * One 240 x 20 ARGB 4444 band, 4800 pixels, reused for each strip of the fade.
	 */
	private short[] pixelRow;

	private short fillColor;

	/**
	 * initFade sets the target to 225 and the step to 15, giving 15 opacity levels.
	 */
	private int fadeStep;

	private int fadeProgress;

	private int fadeTarget;

	/**
	 * 0 picks and wraps the cutscene text, 1 scrolls it.
	 */
	private int textState;

	/**
	 * Y of the first cutscene line, decreased one pixel per frame so the text moves upward.
	 */
	private int textOffsetY;

	private String textBody;

	private String[] textLines;

	/**
	 * Blend levels from 0 to 100 for lines in the bottom and top blend zones of the cutscene band.
	 */
	private int bottomAlpha;

	private int topAlpha;

	private int alphaStep;

	private int textPadTop;

	private int lineHeight;

	/**
	 * Line estimate made by wrapText before the text is split.
	 */
	public int wrappedLineCount;

	/**
	 * Shop menu entries; each opens screenManager in its own mode 1 to 3.
	 */
	private String[] shopOptions;

	public int maxLevel;
	public int startLevel;
	public boolean pausedFlag;

	/**
	 * Five rating labels; ratingIndex marks the chosen one.
	 */
	private static final String[] ratingTexts = { "[5分]极品游戏", "[4分]好游戏", "[3分]一般", "[2分]不知所云", "[1分]太差了", };
	public int ratingIndex;

	/**
	 * Builds the fixed tables and starts on the splash screen (state 0); init must run before
	 * menus, saving or sound are used.
	 */
	public TombGame(ImageBank host) {
		new String("面对新危机，神龟们再次挺身而出。丰富的技能装备，独特的成长系统，完美的打击感，众多隐藏要素，绝对颠覆动作游戏想像极限。");
		menuTitles = new String[] { "物品说明", "物品交易", "地图", "返回游戏" };
		// One flag per map rectangle, 24 in all.
		unlocked = new boolean[blockRects.length];
		pulseTick = 0;
		slotNames = new String[] { null, null, null };
		// Two values, hours and minutes, for each of the three slots.
		slotPlaytimes = new int[] { 0, 0, 0, 0, 0, 0 };
		volumeLevels = new int[] { 3161577, 3170025, 3182569, 3195369, 3203817, 8191733, 12189438 };
		lineBuffer = new StringBuffer();
		continueCountdown = 99;
		bobTick = 6;
		bursts = new int[5][4];
		particles = new int[20][6];
		wrappedLineCount = 0;
		shopOptions = new String[] { "购买灵魂", "购买短时双倍攻击", "购买兴奋状态" };

		ratingIndex = 1;
		maxLevel = 55;
		startLevel = 0;
		pausedFlag = false;

		gameHost = host;
		screenState = 0;
		screenManager = new GameCallback(this);
	}

	/**
	 * Shop screen (state 20). Step 0 builds the six rows once and works out the list layout; step
	 * 1 paints the list, runs the trade dialog according to tradeMode, and handles one key. The
	 * dialog is a type 3 panel from openTradeDialog, and its text is drawn only after the panel
	 * settles.
	 */
	private void paintShop(Graphics graphics) {
		if (Sprite.getCached(43) == null) {
			Sprite.load(43, 1);
		}
		if (imageBank == null) {
			imageBank = Sprite.getCached(43);
		}
		switch (step) {
		case 0:
			// Built only while shopItems is still null, so the rows keep their strings across
			// visits.
			if (shopItems == null) {
				shopItems = new String[6][2];
				for (int row = 0; row < shopItems.length; row++) {
					switch (row) {
					case 0:
						// Rows map to item ids 0 and 17 to 21; only the last row costs 1000 and
						// may be bought only once.
						shopItems[row][0] = gameData.items.getName(0);
						shopItems[row][1] = "100";
						break;
					case 1:
						shopItems[row][0] = gameData.items.getName(17);
						shopItems[row][1] = "100";
						break;
					case 2:
						shopItems[row][0] = gameData.items.getName(18);
						shopItems[row][1] = "100";
						break;
					case 3:
						shopItems[row][0] = gameData.items.getName(19);
						shopItems[row][1] = "100";
						break;
					case 4:
						shopItems[row][0] = gameData.items.getName(20);
						shopItems[row][1] = "100";
						break;
					case 5:
						shopItems[row][0] = gameData.items.getName(21);
						shopItems[row][1] = "1000";
						break;
					default:
						break;
					}
				}
			}
			confirmPending = false;
			listOffset = 37;
			panelPad = 30;
			titleY = gameHost.fontHeight << 1;
			iconY = 160 + panelPad + 30;
			rowHeight = 18;
			cursor = 0;
			listX = 20;
			scrollTop = 0;
			scrollPhase = 0;
			quantityChanged = false;
			canIncrement = true;
			// Example with a font 16 high: rowStartY = 63, listSpan = 190 - 26 - 37 = 127,
			// visibleRows = 127 / 34 + 1 = 4, so four of the six rows show.
			rowStartY = gameHost.fontHeight + 10 + listOffset;
			listSpan = 160 + panelPad - (gameHost.fontHeight + 10) - listOffset;
			visibleRows = listSpan / (gameHost.fontHeight + rowHeight) + 1;
			if (visibleRows > shopItems.length) {
				visibleRows = shopItems.length;
			}
			// The set-up frame draws nothing; painting starts on the next frame.
			step++;
			return;
		case 1:
			// While the dialog is open and settled the list is not repainted; the panel is drawn
			// over it.
			if (!isConfirmShown()) {
				graphics.setClip(0, 0, 240, 320);
				Painter.fillRect(graphics, 0, 0, 240, 320, 0);
				drawScreenFrame(graphics, "物品交易", true, titleY, true);
				drawDivider(graphics, 120, 160 + panelPad, 41, false);
				for (int row = scrollTop; row < scrollTop + visibleRows; row++) {
					if (row == cursor) {
						graphics.setColor(7416412);
						graphics.fillRect(listX - 2,
								rowStartY + (row - scrollTop) * (rowHeight + gameHost.fontHeight) - gameHost.fontHeight,
								240 - (listX - 2 << 1), gameHost.fontHeight);
					}
					graphics.setColor(8055531);
					// Once the one-time item has been bought its row is greyed.
					if (Player.specialBought && row == shopItems.length - 1) {
						graphics.setColor(9474192);
					} else {
						graphics.setColor(8055531);
					}
					graphics.drawString(shopItems[row][0], listX,
							rowStartY + (row - scrollTop) * (rowHeight + gameHost.fontHeight), 36);
					graphics.setColor(16762880);
					graphics.drawString(shopItems[row][1], 120,
							rowStartY + (row - scrollTop) * (rowHeight + gameHost.fontHeight), 33);
					graphics.setColor(8055531);
					graphics.drawString(new StringBuffer("持有：").append(gameData.items.getCount(Bag.shopItemId(row))).toString(), 210,
							rowStartY + (row - scrollTop) * (rowHeight + gameHost.fontHeight), 40);
				}
				// The scroll thumb moves over listSpan - 14 pixels: with listSpan 127 and cursor 5
				// of 6 it sits 113 pixels down, at the bottom.
				if (visibleRows < shopItems.length) {
					graphics.setColor(1066861);
					graphics.fillRect(230, rowStartY - gameHost.fontHeight, 4, listSpan);
					graphics.setColor(0);
					graphics.fillRect(231, rowStartY - gameHost.fontHeight + 3, 2, listSpan - 6);
					graphics.setColor(2590134);
					graphics.fillRect(230,
							rowStartY - gameHost.fontHeight + 3 + (listSpan - 6 - 8) * cursor / (shopItems.length - 1), 4,
							8);
					graphics.setColor(3983103);
					graphics.fillRect(231,
							rowStartY - gameHost.fontHeight + 3 + (listSpan - 8 - 6) * cursor / (shopItems.length - 1), 2,
							8);
				}
				// Icon box frame 1, with the selected item's icon centred over it horizontally.
				frameSprite.draw(graphics, listX, iconY, 1);
				frameSprite.draw(graphics,
						listX + (frameSprite.getFrameWidth(1)
								- frameSprite.getFrameWidth(Bag.iconFrame(Bag.shopItemId(cursor)))) / 2,
						iconY + 6, Bag.iconFrame(Bag.shopItemId(cursor)));
				graphics.setClip(0, 0, 240, 320);
				paintDescription(graphics, cursor);
				graphics.setColor(8445283);
				graphics.drawString("魂魄数量", 116, 320 - gameHost.fontHeight, 40);
				graphics.setColor(16762880);
				graphics.drawString(Integer.toString(GameState.money), 124, 320 - gameHost.fontHeight, 36);
				drawSoftKey(graphics, false, 4);
				Painter.drawText(graphics, "交换", 0, 320, 12704, 56319, 36);
			}
			if (confirmPending) {
				switch (tradeMode) {
				// Mode 0 opens the panel and picks the outcome: too little money for one unit goes
				// to mode 2, holding 9 or more goes to mode 3, otherwise mode 1.
				case 0:
					openTradeDialog();
					if (GameState.money < Integer.parseInt(shopItems[cursor][1])) {
						setTradeMode(2);
						break;
					}
					if (gameData.items.getCount(Bag.shopItemId(cursor)) >= 9) {
						setTradeMode(3);
						break;
					}
					tradeMode = 1;
					break;
				case 1:
					paintTransition(graphics);
					if (panelSettled) {
						graphics.setClip(0, 0, 240, 320);
						graphics.setColor(8055531);
						// Dialog lines sit below the settled top edge at 160 - panelOffset *
						// panelStep plus the edge height.
						graphics.drawString(shopItems[cursor][0], 60,
								160 - panelOffset * panelStep + frameSprite.getFrameHeight(41) + 8, 20);
						graphics.drawString("魂魄：", 68 + graphics.getFont().stringWidth(shopItems[cursor][0]),
								160 - panelOffset * panelStep + frameSprite.getFrameHeight(41) + 8, 20);
						graphics.setColor(16762880);
						graphics.drawString(shopItems[cursor][1],
								68 + graphics.getFont().stringWidth(shopItems[cursor][0])
										+ graphics.getFont().stringWidth("魂魄："),
								160 - panelOffset * panelStep + frameSprite.getFrameHeight(41) + 8, 20);
						graphics.setColor(8694783);
						graphics.drawString("交换数量", 60,
								160 - panelOffset * panelStep + frameSprite.getFrameHeight(41) + 16 + gameHost.fontHeight,
								20);
						graphics.drawString(Integer.toString(tradeQty),
								68 + graphics.getFont().stringWidth("交换数量") + 20,
								160 - panelOffset * panelStep + frameSprite.getFrameHeight(41) + 16 + gameHost.fontHeight,
								20);
						graphics.setColor(8694783);
						graphics.drawString("总计:", 60, 160 - panelOffset * panelStep + frameSprite.getFrameHeight(41)
								+ 24 + (gameHost.fontHeight << 1), 20);
						graphics.setColor(16762880);
						// Recomputed each frame so a quantity change shows at once; the purchase
						// key uses this value.
						totalCost = Integer.parseInt(shopItems[cursor][1]) * tradeQty;
						graphics.drawString(Integer.toString(totalCost), 68 + graphics.getFont().stringWidth("总计:") + 9,
								160 - panelOffset * panelStep + frameSprite.getFrameHeight(41) + 24
										+ (gameHost.fontHeight << 1),
								20);
						updateBlink();
						if (quantityChanged) {
							drawArrow(graphics, 68 + graphics.getFont().stringWidth("交换数量") + 20 - blinkOffset,
									160 - panelOffset * panelStep + frameSprite.getFrameHeight(41) + 14
											+ gameHost.fontHeight + gameHost.fontHeight / 3,
									40, true);
						}
						if (canIncrement) {
							drawArrow(graphics,
									68 + graphics.getFont().stringWidth("交换数量") + 20
											+ graphics.getFont().stringWidth(Integer.toString(tradeQty)) + blinkOffset,
									160 - panelOffset * panelStep + frameSprite.getFrameHeight(41) + 14
											+ gameHost.fontHeight + gameHost.fontHeight / 3,
									40, false);
						}
					}
					break;
				case 2:
					paintTransition(graphics);
					if (panelSettled) {
						graphics.setClip(0, 0, 240, 320);
						graphics.setColor(8055531);
						graphics.drawString("抱歉！您的魂魄数不足！", 120,
								160 - panelOffset * panelStep + frameSprite.getFrameHeight(41) + 16 + gameHost.fontHeight,
								17);
					}
					// msgTimer is compared before it is decremented, so from 10 the message stays
					// 12 frames before the dialog closes.
					if (msgTimer-- < 0) {
						msgTimer = 0;
						confirmPending = false;
						tradeMode = 0;
					}
					break;
				case 3:
					paintTransition(graphics);
					if (panelSettled) {
						graphics.setClip(0, 0, 240, 320);
						graphics.setColor(8055531);
						graphics.drawString("抱歉！所持物品已达上限！", 120,
								160 - panelOffset * panelStep + frameSprite.getFrameHeight(41) + 16 + gameHost.fontHeight,
								17);
					}
					if (msgTimer-- < 0) {
						msgTimer = 0;
						confirmPending = false;
						tradeMode = 0;
					}
					break;
				// After a refused purchase the message stays 10 settled frames, then the quantity
				// choice returns.
				case 4:
					paintTransition(graphics);
					if (panelSettled) {
						tradeTimer++;
						graphics.setClip(0, 0, 240, 320);
						graphics.setColor(8055531);
						graphics.drawString("抱歉！您的魂魄数不足！", 120,
								160 - panelOffset * panelStep + frameSprite.getFrameHeight(41) + 16 + gameHost.fontHeight,
								17);
						if (tradeTimer >= 10) {
							tradeMode = 1;
							tradeTimer = 0;
						}
					}
					break;
				// After a purchase the message stays 5 settled frames, then the dialog closes.
				case 5:
					paintTransition(graphics);
					if (panelSettled) {
						tradeTimer++;
						graphics.setClip(0, 0, 240, 320);
						graphics.setColor(8055531);
						graphics.drawString("交换成功！", 120,
								160 - panelOffset * panelStep + frameSprite.getFrameHeight(41) + 16 + gameHost.fontHeight,
								17);
						if (tradeTimer >= 5) {
							tradeMode = 0;
							confirmPending = false;
							tradeTimer = 0;
						}
					}
					break;
				default:
					break;
				}
			}
			switch (ImageBank.pollKey()) {
			// Key 1 lowers the quantity, never below 1, and hides the decrease arrow at 1.
			case 1:
				if (isConfirmShown() && tradeMode == 1) {
					quantityChanged = true;
					if (cursor == 5) {
						canIncrement = false;
					} else {
						canIncrement = true;
					}
					tradeQty--;
					if (tradeQty <= 1) {
						tradeQty = 1;
						quantityChanged = false;
					}
				}
				break;
			case 2:
				// The last row never raises the quantity; it only clamps it to one minus the count
				// held, which leaves it at 1 while none is held.
				if (cursor == 5) {
					if (tradeQty >= 1 - gameData.items.getCount(Bag.shopItemId(cursor))) {
						tradeQty = 1 - gameData.items.getCount(Bag.shopItemId(cursor));
						canIncrement = false;
					}
					break;
				}
				// Key 2 raises the quantity, undoes the step when the cost would exceed the money,
				// and caps it at 9 minus the count held: holding 7 allows at most 2.
				if (isConfirmShown() && tradeMode == 1) {
					quantityChanged = true;
					canIncrement = true;
					tradeQty++;
					if (Integer.parseInt(shopItems[cursor][1]) * tradeQty > GameState.money) {
						tradeQty--;
						canIncrement = false;
					}
					if (tradeQty >= 9 - gameData.items.getCount(Bag.shopItemId(cursor))) {
						tradeQty = 9 - gameData.items.getCount(Bag.shopItemId(cursor));
						canIncrement = false;
					}
				}
				break;
			// Moving up scrolls the window only while the cursor is inside the list and the window
			// is not at the top; the cursor stops at 0.
			case 4:
				if (!confirmPending) {
					if (cursor > 1 && cursor <= shopItems.length - 3 && scrollTop > 0) {
						scrollTop--;
					}
					cursor--;
					if (cursor < 0) {
						cursor = 0;
						break;
					}
					scrollPhase = 0;
				}
				break;
			case 8:
				if (!confirmPending) {
					// With 6 rows and 4 visible, moving down from rows 1 and 2 scrolls the window
					// to 1 and then 2, where scrollTop reaches 6 - 4 and stops.
					if (cursor >= 1 && cursor < shopItems.length - 2 && scrollTop < shopItems.length - visibleRows) {
						scrollTop++;
					}
					cursor++;
					if (cursor > shopItems.length - 1) {
						cursor = shopItems.length - 1;
						break;
					}
					scrollPhase = 0;
				}
				break;
			// Key 65536 advances the dialog: the first press opens it, in mode 1 it buys when the
			// money covers totalCost, in mode 4 it returns to the choice, and in other modes it
			// closes.
			case 65536:
				// The last item can be bought only once.
				if (cursor == 5) {
					if (!isConfirmShown()) {
						confirmPending = true;
						break;
					}
					// A second purchase of the one-time item only shows the holding-limit message.
					if (Player.specialBought) {
						openTradeDialog();
						setTradeMode(3);
						confirmPending = true;
						break;
					}
					if (tradeMode == 1) {
						if (GameState.money >= totalCost) {
							GameState.money -= totalCost;
							gameData.items.add(Bag.shopItemId(cursor), tradeQty);
							tradeMode = 5;
							Player.specialBought = true;
							tradeTimer = 0;
							break;
						}
						tradeMode = 4;
						tradeTimer = 0;
						break;
					}
					if (tradeMode == 4) {
						tradeMode = 1;
						break;
					}
					confirmPending = false;
					tradeMode = 0;
					break;
				}
				if (!isConfirmShown()) {
					confirmPending = true;
					break;
				}
				if (tradeMode == 1) {
					if (GameState.money >= totalCost) {
						GameState.money -= totalCost;
						gameData.items.add(Bag.shopItemId(cursor), tradeQty);
						tradeMode = 5;
						tradeTimer = 0;
						break;
					}
					tradeMode = 4;
					tradeTimer = 0;
					break;
				}
				if (tradeMode == 4) {
					tradeMode = 1;
					break;
				}
				confirmPending = false;
				tradeMode = 0;
				break;
			// Key 131072 is swallowed while the limit message shows, closes an open dialog, and
			// otherwise returns to the pause menu.
			case 131072:
				if (tradeMode == 3) {
					gameHost.clearKeys();
					gameHost.releaseKeys();
					break;
				}
				if (isConfirmShown()) {
					confirmPending = false;
					tradeMode = 0;
					break;
				}
				setState(18);
				break;
			default:
				break;
			}
			// Key state is cleared at the end of every frame of this screen.
			gameHost.clearKeys();
			gameHost.releaseKeys();
			break;
		default:
			break;
		}
	}

	/**
	 * Marks the current room on the map; levels 15, 16 and 20 also light map rectangles 21 to 23.
	 */
	public final void markVisited() {
		switch (levelIndex) {
		case 15:
			unlocked[21] = true;
			break;
		case 16:
			unlocked[22] = true;
			break;
		case 20:
			unlocked[23] = true;
			break;
		default:
			break;
		}
		unlocked[levelIndex] = true;
	}

	/**
	 * Reloads all three slots and refreshes their names and play times; header byte (1, 1) holds
	 * the level and a negative value marks the slot empty.
	 */
	private void loadSlotSummaries() {
		saveSlot1.load();
		saveSlot2.load();
		saveSlot3.load();
		if (saveSlot1.readHeaderByte(1, 1) >= 0) {
			slotNames[0] = getLevelName(saveSlot1.readHeaderByte(1, 1));
			slotPlaytimes[0] = saveSlot1.getCounters()[0];
			slotPlaytimes[1] = saveSlot1.getCounters()[1];
		} else {
			// Play times of an empty slot are left as they were; paintSlots shows none because the
			// name is null.
			slotNames[0] = null;
		}
		if (saveSlot2.readHeaderByte(1, 1) >= 0) {
			slotNames[1] = getLevelName(saveSlot2.readHeaderByte(1, 1));
			slotPlaytimes[2] = saveSlot2.getCounters()[0];
			slotPlaytimes[3] = saveSlot2.getCounters()[1];
		} else {
			slotNames[1] = null;
		}
		if (saveSlot3.readHeaderByte(1, 1) >= 0) {
			slotNames[2] = getLevelName(saveSlot3.readHeaderByte(1, 1));
			slotPlaytimes[4] = saveSlot3.getCounters()[0];
			slotPlaytimes[5] = saveSlot3.getCounters()[1];
			return;
		}
		slotNames[2] = null;
	}

	/**
	 * Names levels 0 to 20; any other number gets a fixed fallback label.
	 */
	public static String getLevelName(int level) {
		switch (level) {
		case 0:
			return "墓室通道";
		case 1:
			return "墓室大厅";
		case 2:
			return "左墓室走廊";
		case 3:
			return "左墓室上层";
		case 4:
			return "左墓室下层";
		case 5:
			return "左墓室后厅";
		case 6:
			return "左密室";
		case 7:
			return "左墓室通道";
		case 8:
			return "右墓室走廊";
		case 9:
			return "右墓室上层";
		case 10:
			return "右墓室下层";
		case 11:
			return "右墓室后厅";
		case 12:
			return "右密室";
		case 13:
			return "中心走廊";
		case 14:
			return "主墓室";
		case 15:
			return "天宫山糜";
		case 16:
			return "天宫溶洞";
		case 17:
			return "圣灵密室";
		case 18:
			return "墓室山涧";
		case 19:
			return "左墓室中层";
		case 20:
			return "惩罚密室";
		default:
			return "测试";
		}
	}

	/**
	 * Overwrite prompt drawn over the save slots (state 25). Step 0 opens a type 3 panel, two
	 * steps of 25 pixels, then falls through to paint it in the same frame.
	 */
	private void paintOverwriteConfirm(Graphics graphics) {
		paintSlots(graphics);
		switch (step) {
		case 0:
			closeTransition();
			resetTransition();
			startTransition(3, 2, -25, 0);
			step++;
			// falls through
		case 1:
			paintTransition(graphics);
			if (panelSettled) {
				graphics.setClip(0, 0, 240, 320);
				Painter.drawText(graphics, "是否覆盖存档", 120, 160 - gameHost.fontHeight / 2, 0, MessageBox.textColor, 33);
				Painter.drawText(graphics, "是", 32, 190, 0, MessageBox.textColor, 36);
				Painter.drawText(graphics, "否", 208, 190, 0, MessageBox.textColor, 40);
			}
			break;
		default:
			break;
		}
		switch (ImageBank.pollKey()) {
		// Key 65536 saves into the selected slot, returns to the save screen with refreshed
		// summaries and shows the success panel; key 131072 returns without saving.
		case 65536:
			saveGame();
			switch (slotIndex) {
			case 0:
				copySave(saveSlot1, tempSaveSlot);
				saveSlot1.save();
				break;
			case 1:
				copySave(saveSlot2, tempSaveSlot);
				saveSlot2.save();
				break;
			case 2:
				copySave(saveSlot3, tempSaveSlot);
				saveSlot3.save();
				break;
			default:
				break;
			}
			screenState = 24;
			if (Sprite.getCached(43) == null) {
				Sprite.load(43, 1);
			}
			if (imageBank == null) {
				imageBank = Sprite.getCached(43);
			}
			loadSlotSummaries();
			showSaveSuccess();
			break;
		case 131072:
			screenState = 24;
			if (Sprite.getCached(43) == null) {
				Sprite.load(43, 1);
			}
			if (imageBank == null) {
				imageBank = Sprite.getCached(43);
			}
			break;
		default:
			// With no key pressed it returns before clearing keys.
			return;
		}
		gameHost.clearKeys();
	}

	/**
	 * Fills tempSaveSlot from the running level: general state, a partner position in level 19,
	 * header bytes, route and slot flags, owned items, play time, map flags, and rows of actor
	 * states and positions for the current level.
	 */
	protected final void saveGame() {
		tempSaveSlot.captureState(gameData);
		switch (levelIndex) {
		case 19: {
			Partner partner = (Partner) gameData.getEntity(1);
			if (partner.active) {
				tempSaveSlot.capturePosition(partner);
			}
			break;
		}
		default:
			break;
		}
		tempSaveSlot.setHeaderByte(1, 1, levelIndex);
		if (levelIndex == 2) {
			// The sound byte is written only for level 2.
			tempSaveSlot.setHeaderByte(2, 1, soundOn ? 1 : 0);
		}
		tempSaveSlot.setHeaderByte(3, 1, elapsedMinutes);
		tempSaveSlot.setRouteFlags(levelIndex, gameData.actors);
		tempSaveSlot.setSlotFlags(levelIndex, gameData.objects);
		tempSaveSlot.setPairs(gameData.items.owned);
		int[] playTime = { 0, 0 };
		// Adds the current span to the total, then restarts the span so the next save does not
		// count it again.
		elapsedSeconds += System.currentTimeMillis() / 1000L - startTime;
		markStartTime();
		// Example: 7500 seconds gives 7500 / 60 = 125 minutes, so 2 hours and 125 % 60 = 5
		// minutes.
		playTime[0] = (int) (elapsedSeconds / 60L / 60L);
		playTime[1] = (int) (elapsedSeconds / 60L % 60L);
		tempSaveSlot.setCounters(playTime);
		tempSaveSlot.setFlags(unlocked);
		// Room for 30 {id, state, flags >> 28} triples and 2 {id, x, y} triples.
		int[] states = new int[90];
		int[] positions = new int[6];
		int stateCount = 0;
		int positionCount = 0;
		for (int n = 0; n < gameData.actors.length; n++) {
			SceneBase actor;
			if ((actor = gameData.getEntity(n)) != null) {
				// Kinds 43, 44 and 58 are recorded in every level; kinds 33 and 22 only in levels
				// 1, 3, 5, 8, 9, 16 and 19.
				if (actor.kind == 43 || actor.kind == 44 || actor.kind == 58
						|| (levelIndex == 16 || levelIndex == 19 || levelIndex == 8 || levelIndex == 5 || levelIndex == 3
								|| levelIndex == 9 || levelIndex == 1) && (actor.kind == 33 || actor.kind == 22)) {
					states[stateCount] = actor.id;
					states[stateCount + 1] = actor.state;
					// The top four flag bits; the shift is arithmetic, so a set sign bit gives a
					// negative value.
					states[stateCount + 2] = actor.flags >> 28;
					stateCount += 3;
				}
				if (actor.kind == 24) {
					positions[positionCount] = actor.id;
					// Positions are stored divided by 1024.
					positions[positionCount + 1] = actor.posX >> 10;
					positions[positionCount + 2] = actor.posY >> 10;
					positionCount += 3;
				}
			}
		}
		// Rows are written only when something was recorded, leaving earlier rows for this level
		// in place otherwise.
		if (stateCount > 0) {
			tempSaveSlot.setRowData(levelIndex, states);
		}
		if (positionCount > 0) {
			tempSaveSlot.setTimingData(levelIndex, positions);
		}
	}

	/**
	 * Assigns each save field of source to target; note the argument order, target first, so
	 * saving copies tempSaveSlot into a slot and loading copies a slot into tempSaveSlot.
	 */
	private static void copySave(SaveData target, SaveData source) {
		target.header = source.header;
		target.settings = source.settings;
		target.routeFlags = source.routeFlags;
		target.slotFlags = source.slotFlags;
		target.pairs = source.pairs;
		target.blockData = source.blockData;
		target.rowData = source.rowData;
		target.timingData = source.timingData;
		target.counters = source.counters;
		target.flags = source.flags;
		target.position = source.position;
	}

	/**
	 * Shows the save-success panel; the save screen counts saveTimer from 10 and closes the panel
	 * once it goes below zero, 11 frames later.
	 */
	private void showSaveSuccess() {
		saveTimerActive = true;
		saveTimer = 10;
		resetTransition();
		startTransition(3, 2, -15, 0);
	}

	/**
	 * Draws the exit prompt only once its panel has fully opened.
	 */
	public final void paintExitConfirm(Graphics graphics) {
		paintTransition(graphics);
		graphics.setClip(0, 0, 240, 320);
		if (panelOpen && panelSettled) {
			Painter.drawText(graphics, "是否要退出", 120, 130, 0, MessageBox.textColor, 17);
			Painter.drawText(graphics, "是", 32, 190, 0, MessageBox.textColor, 36);
			Painter.drawText(graphics, "否", 208, 190, 0, MessageBox.textColor, 40);
		}
	}

	/**
	 * Left soft-key action per screen: opens the in-game menu from play unless busy, leaves the
	 * save prompt for the save slots, forwards to the puzzle while it runs, and goes to the main
	 * menu from the back-to-main prompt.
	 */
	public final void onLeftSoftKey() {
		switch (screenState) {
		case 5:
			if (isBusy()) {
				gameHost.clearKeys();
				return;
			}
			openGameMenu();
			return;
		case 26:
			screenState = 24;
			if (Sprite.getCached(43) == null) {
				Sprite.load(43, 1);
			}
			if (imageBank == null) {
				imageBank = Sprite.getCached(43);
			}
			loadSlotSummaries();
			gameHost.clearKeys();
			return;
		case 30:
			if (stepIndex == 1) {
				puzzle.onSelect();
			}
			gameHost.clearKeys();
			return;
		case 37:
			setState(2);
			gameHost.clearKeys();
			break;
		default:
			break;
		}
	}

	/**
	 * Right soft-key action per screen: opens the pause menu with music stopped, leaves the save
	 * slots back to play, or closes the open prompt panel.
	 */
	public final void onRightSoftKey() {
		switch (screenState) {
		case 5:
			if (isBusy()) {
				gameHost.clearKeys();
				return;
			}
			setState(18);
			pauseMenuIndex = 0;
			resetTransition();
			startTransition(3, 2, -15, 0);
			gameHost.clearKeys();
			if (soundPlayer != null) {
				soundPlayer.stop();
				return;
			}
			break;
		case 24:
			saveTimerActive = false;
			saveTimer = 0;
			setState(5);
			gameHost.clearKeys();
			return;
		case 26:
			closeTransition();
			gameHost.clearKeys();
			return;
		case 30:
			if (stepIndex == 1) {
				puzzle.onBack();
			}
			gameHost.clearKeys();
			return;
		case 37:
			closeTransition();
			gameHost.clearKeys();
			break;
		default:
			break;
		}
	}

	/**
	 * State 1 then calls GameState.preload with a rising step each frame until it reports
	 * completion.
	 */
	public final void startLoading() {
		screenState = 1;
		loadStep = 0;
	}

	/**
	 * Opens the temporary, three player and profile record stores, then reads the menu labels and
	 * creates the sound player. In each config entry the first value is the count and the labels
	 * follow.
	 */
	public final void init() {
		tempSaveSlot = SaveData.open("Rm000p", 4);
		saveSlot1 = SaveData.open("Rm001p", 4);
		saveSlot2 = SaveData.open("Rm002p", 4);
		saveSlot3 = SaveData.open("Rm003p", 4);
		profileSlot = SaveData.open("Rm004p", 4);
		startLevel = profileSlot.profile[1];
		ResourceProperties config = new ResourceProperties();
		config.load("/res/config.txt");
		String[] mainMenu = config.find("main_menu").getValues();
		int mainCount = Integer.parseInt(mainMenu[0]);
		mainMenuItems = new String[mainCount];
		for (int n = 0; n < mainCount; n++) {
			mainMenuItems[n] = mainMenu[n + 1];
		}
		config.find("sound").getValues();
		soundPlayer = SoundPlayer.create(1, "/res/sound.bin", 4);
		String[] smallMenu = config.find("small_menu").getValues();
		int smallCount = Integer.parseInt(smallMenu[0]);
		smallMenuItems = new String[smallCount];
		for (int n = 0; n < smallCount; n++) {
			smallMenuItems[n] = smallMenu[n + 1];
		}
		System.gc();
	}

	/**
	 * Restarts the level-loading sequence of state 4 for levelIndex.
	 */
	public final void enterLevel() {
		levelLoaded = levelIndex == GameState.currentLevel;
		loadStep = 0;
		setState(4);
	}

	/**
	 * Paints one frame of the current screen and handles its input. Any exception switches to
	 * state 29, which prints the exception text.
	 */
	public final void paint(Graphics graphics) {
		frameCount++;
		try {
			switch (screenState) {
			case 0:
				gameHost.paintSplash(graphics);
				break;
			case 1:
				Painter.fillRect(graphics, 0, 0, 240, 320, 0);
				// Once preload finishes it measures a glyph, loads the UI and logo sprites, and
				// moves to the title fade-in (state 36).
				if (GameState.preload(loadStep++)) {
					gameHost.clearKeys();
					charWidth = graphics.getFont().substringWidth("牛", 0, 1);
					Sprite.load(37, 1);
					Sprite.load(40, 1);
					frameSprite = Sprite.getCached(37);
					backdropSprite = Sprite.getCached(40);
					setState(36);
					animationTick = 0;
				}
				break;
			// Main menu: keys 1 and 2 move through the items and wrap; key 16 or 65536 runs the
			// item at that position and sets returnState to 2 so sub-screens return here.
			case 2: {
				// Main menu
				Painter.fillRect(graphics, 0, 0, 240, 320, 0);
				paintLogo(graphics, true, 320 - backdropSprite.getFrameHeight(0) >> 1);
				drawBobbingArrows(graphics, 310 - gameHost.fontHeight / 2 - 9, charWidth << 2, 3);
				graphics.setClip(0, 0, 240, 320);
				Painter.drawText(graphics, mainMenuItems[mainMenuIndex], 120, 310 - gameHost.fontHeight, menuTextColor,
						menuColor, 17);
				int last = mainMenuItems.length - 1;
				int key = ImageBank.pollKey();
				if (key == 1) {
					if (mainMenuIndex >= 0) {
						mainMenuIndex--;
					}
					if (mainMenuIndex < 0) {
						mainMenuIndex = last;
					}
					break;
				}
				if (key == 2) {
					if (mainMenuIndex <= last) {
						mainMenuIndex++;
					}
					if (mainMenuIndex > last) {
						mainMenuIndex = 0;
					}
					break;
				}
				if (key != 16 && key != 65536) {
					break;
				}
				gameHost.clearKeys();
				returnState = 2;
				switch (mainMenuIndex) {
				case 0:
					// New game: plays track 0 once, resets play time and starts the logo animation
					// (state 31).
					screenState = 31;
					soundPlayer.stop();
					soundPlayer.play(0, 1);
					if (Sprite.getCached(43) == null) {
						Sprite.load(43, 1);
					}
					if (imageBank == null) {
						imageBank = Sprite.getCached(43);
					}
					burstPhase = 0;
					startTime = 0L;
					elapsedSeconds = 0L;
					break;
				case 1:
					screenState = 22;
					if (Sprite.getCached(43) == null) {
						Sprite.load(43, 1);
					}
					if (imageBank == null) {
						imageBank = Sprite.getCached(43);
					}
					loadSlotSummaries();
					slotIndex = 0;
					break;
				case 2:
					try {
						// platformRequest returning true means the platform needs the MIDlet to
						// exit before the request is handled, so it destroys itself; any failure
						// is ignored.
						if (((MIDlet) gameHost.midlet).platformRequest(new StringBuffer()
								.append("http://games.example/sms/more.php?id=")
								.append(((MIDlet) gameHost.midlet).getAppProperty("AppID")).append("&from=")
								.append(((MIDlet) gameHost.midlet).getAppProperty("SINA_CHANNEL_1ST")).toString())) {
							((MIDlet) gameHost.midlet).notifyDestroyed();
						}
					} catch (Exception e) {
					}
					break;
				case 3:
					setState(27);
					if (Sprite.getCached(43) == null) {
						Sprite.load(43, 1);
					}
					if (imageBank == null) {
						imageBank = Sprite.getCached(43);
					}
					break;
				case 4:
					try {
						if (((MIDlet) gameHost.midlet).platformRequest(new StringBuffer()
								.append("http://games.example/sms/guide.php?id=")
								.append(((MIDlet) gameHost.midlet).getAppProperty("AppID")).append("&from=")
								.append(((MIDlet) gameHost.midlet).getAppProperty("SINA_CHANNEL_1ST")).toString())) {
							((MIDlet) gameHost.midlet).notifyDestroyed();
						}
					} catch (Exception e) {
					}
					break;
				case 5:
					screenState = 55;
					if (Sprite.getCached(43) == null) {
						Sprite.load(43, 1);
					}
					if (imageBank == null) {
						imageBank = Sprite.getCached(43);
					}
					break;
				case 6:
					// Help and about read string-table entries 0 and 1, which also fill textParams
					// with page layout values.
					helpText = ResourceReader.readStringTable("/res/string.bin", 0, textParams);
					helpOffset = 0;
					screenState = 10;
					helpTitle = "游戏帮助";
					if (Sprite.getCached(43) == null) {
						Sprite.load(43, 1);
					}
					if (imageBank == null) {
						imageBank = Sprite.getCached(43);
					}
					break;
				case 7:
					helpText = ResourceReader.readStringTable("/res/string.bin", 1, textParams);
					helpOffset = 0;
					screenState = 11;
					helpTitle = "游戏关于";
					if (Sprite.getCached(43) == null) {
						Sprite.load(43, 1);
					}
					if (imageBank == null) {
						imageBank = Sprite.getCached(43);
					}
					break;
				case 8:
					setState(28);
					break;
				default:
					break;
				}
				break;
			}
			case 3: {
				// In-game menu
				gameData.paint(graphics);
				paintTransition(graphics);
				if (panelSettled && panelOpen) {
					drawBobbingArrows(graphics, 151, charWidth * 3, 3);
					graphics.setClip(0, 0, 240, 320);
					Painter.drawText(graphics, smallMenuItems[smallMenuIndex], 120, 160 - gameHost.fontHeight / 2, 0,
							MessageBox.textColor, 17);
				}
				switch (ImageBank.pollKey()) {
				case 1:
					if (smallMenuIndex >= 0) {
						smallMenuIndex--;
					}
					if (smallMenuIndex < 0) {
						smallMenuIndex = smallMenuItems.length - 1;
					}
					break;
				case 2:
					if (smallMenuIndex <= smallMenuItems.length - 1) {
						smallMenuIndex++;
					}
					if (smallMenuIndex > smallMenuItems.length - 1) {
						smallMenuIndex = 0;
					}
					break;
				case 16:
				case 65536:
					gameHost.clearKeys();
					returnState = 3;
					switch (smallMenuIndex) {
					case 0:
						setState(40);
						break;
					case 1:
						setState(27);
						break;
					case 2:
						helpText = ResourceReader.readStringTable("/res/string.bin", 0, textParams);
						helpOffset = 0;
						screenState = 10;
						helpTitle = "游戏帮助";
						mainMenuIndex = 0;
						break;
					case 3:
						setState(37);
						break;
					case 4:
						if (panelSettled && panelOpen) {
							closeTransition();
						}
						gameHost.closeMenu();
						break;
					default:
						break;
					}
					break;
				case 131072:
					gameHost.clearKeys();
					if (panelSettled && panelOpen) {
						closeTransition();
					}
					gameHost.closeMenu();
					break;
				default:
					break;
				}
				if (panelSettled && !panelOpen) {
					setState(5);
					soundPlayer.stop();
					soundPlayer.play(gameData.musicId, -1);
				}
				break;
			}
			case 4: {
				// Level loading
				switch (step) {
				case 0:
					loadPanelHeight = 34;
					loadPanelY = 320 - loadPanelHeight >> 1;
					loadBarWidth = 160;
					loadBarX = 240 - loadBarWidth >> 1;
					loadSegments = loadBarWidth / 3;
					loadColorStep = 194 / loadSegments;
					step++;
					break;
				case 1:
					lineBuffer.delete(0, lineBuffer.length());
					Painter.fillRect(graphics, 0, 0, 240, 320, 0);
					graphics.setColor(8694783);
					graphics.drawString(lineBuffer.append("－").append(getLevelName(levelIndex)).append("－").toString(),
							120, loadPanelY - 10, 33);
					drawPanel(graphics, 120, loadPanelY, 240, loadPanelHeight, 41, false, false);
					// Segments light in proportion to loadStep out of 66: at step 33, segments 0
					// to 26 (33 * 53 / 66 = 26).
					for (int segment = 0; segment < loadSegments && segment <= loadStep * loadSegments / 66; segment++) {
						barColor = 61 + segment * loadColorStep > 254 ? 254 : 61 + segment * loadColorStep;
						graphics.setColor(48, barColor, 233);
						graphics.fillRect(loadBarX + segment * 3, 158, 2, 3);
					}
					break;
				default:
					break;
				}
				// Any level still held is released and dropped each frame, so gameData stays null
				// until loading completes.
				levelLoaded = false;
				if (gameData != null) {
					gameData.release();
					gameData = null;
				}
				if (levelLoaded) {
					if (loadStep == 66) {
						gameData.start();
						setState(5);
						gameHost.releaseKeys();
					}
				} else if (loadStep == 0) {
					if (gameData != null) {
						gameData.release();
					}
				} else if (GameState.loadLevel(this, levelIndex, loadStep - 1)) {
					gameData = GameState.getInstance();
					gameData.start();
					setState(5);
					gameHost.releaseKeys();
					gameHost.clearKeys();
				}
				loadStep++;
				break;
			}
			case 5:
				// Gameplay: the level updates and paints itself each frame.
				gameData.update();
				gameData.paint(graphics);
				break;
			case 6:
				screenState = 6;
				break;
			case 7:
				screenState = 7;
				break;
			case 8:
				paintGameOver(graphics);
				break;
			case 10:
			case 11: {
				// Help and about pages
				drawScreenFrame(graphics, helpTitle, true, gameHost.fontHeight << 1, false);
				// textParams[0] is the total and textParams[1] one page: with 250 and 100 this
				// shows pages 1 to 3, with arrows only on the sides that have more.
				if (textParams[0] > textParams[1]) {
					int page = helpOffset / textParams[1] + 1;
					int pages = 1 + textParams[0] / textParams[1];
					StringBuffer buffer = new StringBuffer().append(page).append("/").append(pages);
					updateBlink();
					if (page != 1) {
						drawArrow(graphics, (240 - graphics.getFont().stringWidth(buffer.toString()) >> 1) - blinkOffset,
								320 - gameHost.fontHeight - (gameHost.fontHeight << 1) / 3, 38, true);
					}
					if (page != pages) {
						drawArrow(graphics, (244 + graphics.getFont().stringWidth(buffer.toString()) >> 1) + blinkOffset,
								320 - gameHost.fontHeight - (gameHost.fontHeight << 1) / 3, 38, false);
					}
					graphics.setColor(8694783);
					graphics.drawString(buffer.toString(), 120, 320 - gameHost.fontHeight, 33);
				}
				drawSoftKey(graphics, false, 4);
				graphics.setColor(7923455);
				// drawPage returns true on the last page, which stops key 2 from paging further.
				boolean lastPage = Painter.drawPage(graphics, helpText, helpOffset, textParams[1], 120, textParams[3],
						textParams[4], 17);
				int key = ImageBank.pollKey();
				if (key == 2) {
					if (!lastPage) {
						helpOffset += textParams[1];
					}
					gameHost.clearKeys();
					return;
				}
				if (key == 1) {
					if (helpOffset > 0) {
						helpOffset -= textParams[1];
					}
					gameHost.clearKeys();
					return;
				}
				// Key 131072 returns to returnState and drops the help text.
				if (key == 131072) {
					helpOffset = 0;
					setState(returnState);
					helpText = null;
					gameHost.clearKeys();
				}
				break;
			}
			case 12:
			case 13:
				break;
			case 14: {
				// Sound on/off prompt
				Painter.fillRect(graphics, 0, 0, 240, 320, 0);
				switch (step) {
				case 0:
					volumeIndex = 3;
					closeTransition();
					resetTransition();
					startTransition(3, 3, -10, 855621);
					step++;
					return;
				case 1:
					paintTransition(graphics);
					if (panelSettled) {
						graphics.setClip(0, 0, 240, 320);
						graphics.setColor(8055531);
						graphics.drawString("是否开启声音", 120, 320 - gameHost.fontHeight >> 1, 17);
						Painter.drawText(graphics, "是", 0, 320, 12704, 56319, 36);
						Painter.drawText(graphics, "否", 240, 320, 12704, 56319, 40);
					}
					switch (ImageBank.pollKey()) {
					case 65536:
						soundPlayer.setVolume(70);
						soundPlayer.enable();
						setState(36);
						break;
					case 131072:
						setState(36);
						soundPlayer.setVolume(0);
						volumeIndex = -1;
						break;
					default:
						break;
					}
					gameHost.clearKeys();
					break;
				default:
					break;
				}
				break;
			}
			case 15: {
				// Clear-save prompt: key 65536 starts the level, key 131072 returns to the main
				// menu.
				Painter.drawDialog(graphics, 0, 0, 240, 320, "是", "否");
				graphics.setColor(255);
				graphics.drawString("是否清空存档?", 120, 160, 17);
				int key = ImageBank.pollKey();
				if (key == 65536) {
					enterLevel();
					return;
				}
				if (key == 131072) {
					setState(2);
					gameHost.clearKeys();
				}
				break;
			}
			case 16: {
				// Level select
				Painter.fillRect(graphics, 0, 0, 240, 320, 0);
				paintTransition(graphics);
				if (panelOpen && panelSettled) {
					drawBobbingArrows(graphics, 151, 40, 3);
					graphics.setClip(0, 0, 240, 320);
					Painter.drawText(graphics, new StringBuffer().append("Level ").append(levelIndex).append(" ").toString(),
							120, 160 - gameHost.fontHeight / 2, 0, 16777215, 17);
				}
				if (!panelOpen && panelSettled) {
					if (levelIndex == 0) {
						tempSaveSlot.reset();
					}
					enterLevel();
				}
				switch (ImageBank.pollKey()) {
				case 1:
					if (levelIndex > 0) {
						levelIndex--;
						return;
					}
					break;
				case 2:
					if (levelIndex < 21) {
						levelIndex++;
						return;
					}
					break;
				case 16:
					if (panelOpen && panelSettled) {
						closeTransition();
					}
					break;
				default:
					break;
				}
				break;
			}
			case 17: {
				// Title picture
				Painter.fillRect(graphics, 0, 0, 240, 320, 0);
				graphics.drawImage(ImageBank.images[4], 0, 0, 20);
				graphics.setClip(0, 0, 240, 320);
				if (animationTick++ % 10 >= 6) {
					Painter.drawGlowText(graphics, "按5键继续", 120, 310 - charWidth, shadowColor, highlightColor, 17);
				}
				boolean pressed = false;
				switch (ImageBank.pollKey()) {
				case 16:
					pressed = true;
					break;
				default:
					break;
				}
				// Pressing key 16 drops the title picture and fades out to the logo screen.
				if (pressed) {
					ImageBank.images[4] = null;
					screenState = 32;
					initFade(15, 0, 0, 0);
					gameHost.clearKeys();
				}
				break;
			}
			case 18: {
				// Pause menu
				gameData.paint(graphics);
				paintTransition(graphics);
				if (panelSettled && panelOpen) {
					drawBobbingArrows(graphics, 151, charWidth * 3, 3);
					graphics.setClip(0, 0, 240, 320);
					switch (pauseMenuIndex) {
					case 1:
						if (!Player.tradeUnlocked) {
							Painter.drawText(graphics, menuTitles[pauseMenuIndex], 120, 160 - gameHost.fontHeight / 2, 0,
									9474192, 17);
							break;
						}
						Painter.drawText(graphics, menuTitles[pauseMenuIndex], 120, 160 - gameHost.fontHeight / 2, 0,
								MessageBox.textColor, 17);
						break;
					case 2:
						// Highlighting the map entry restarts the room blink so it begins lit.
						pulseTick = 0;
						Painter.drawText(graphics, menuTitles[pauseMenuIndex], 120, 160 - gameHost.fontHeight / 2, 0,
								MessageBox.textColor, 17);
						break;
					default:
						Painter.drawText(graphics, menuTitles[pauseMenuIndex], 120, 160 - gameHost.fontHeight / 2, 0,
								MessageBox.textColor, 17);
						break;
					}
				}
				if (panelSettled && !panelOpen) {
					setState(5);
					soundPlayer.stop();
					soundPlayer.play(gameData.musicId, -1);
				}
				switch (ImageBank.pollKey()) {
				case 1:
					pauseMenuIndex--;
					if (pauseMenuIndex < 0) {
						pauseMenuIndex = 3;
					}
					gameHost.clearKeys();
					return;
				case 2:
					pauseMenuIndex++;
					if (pauseMenuIndex > 3) {
						pauseMenuIndex = 0;
					}
					gameHost.clearKeys();
					return;
				case 16:
				case 65536:
					switch (pauseMenuIndex) {
					case 0:
						setState(19);
						break;
					case 1:
						// The trade screen opens only once Player.tradeUnlocked is set; otherwise
						// the press is ignored.
						if (Player.tradeUnlocked) {
							setState(20);
						}
						break;
					case 2:
						setState(21);
						// The map image is loaded on entry and freed on exit, then centred from
						// its size.
						if (ImageBank.images[9] == null) {
							ImageBank.images[9] = ResourceReader.loadImage("/res/img.bin", 9);
						}
						if (Sprite.getCached(43) == null) {
							Sprite.load(43, 1);
						}
						if (imageBank == null) {
							imageBank = Sprite.getCached(43);
						}
						imageX = (240 - ImageBank.images[9].getWidth()) / 2;
						imageY = (320 - ImageBank.images[9].getHeight()) / 2;
						break;
					case 3:
						if (panelSettled && panelOpen) {
							closeTransition();
						}
						break;
					default:
						break;
					}
					gameHost.clearKeys();
					return;
				case 131072:
					if (panelSettled && panelOpen) {
						closeTransition();
					}
					gameHost.clearKeys();
					break;
				default:
					break;
				}
				break;
			}
			case 19: {
				// Item descriptions
				if (Sprite.getCached(43) == null) {
					Sprite.load(43, 1);
				}
				if (imageBank == null) {
					imageBank = Sprite.getCached(43);
				}
				switch (step) {
				case 0:
					itemCount = Bag.count + 1;
					listOffset = 37;
					panelPad = 30;
					titleY = gameHost.fontHeight << 1;
					iconY = 160 + panelPad + 30;
					rowHeight = 18;
					cursor = 0;
					listX = 20;
					scrollTop = 0;
					scrollPhase = 0;
					rowStartY = gameHost.fontHeight + 10 + listOffset;
					listSpan = 160 + panelPad - (gameHost.fontHeight + 10) - listOffset;
					visibleRows = listSpan / (gameHost.fontHeight + rowHeight) + 1;
					if (visibleRows > itemCount) {
						visibleRows = itemCount;
					}
					step++;
					return;
				case 1:
					graphics.setClip(0, 0, 240, 320);
					Painter.fillRect(graphics, 0, 0, 240, 320, 0);
					drawScreenFrame(graphics, "物品说明", true, titleY, true);
					drawDivider(graphics, 120, 160 + panelPad, 41, false);
					// The list is drawn while Bag.count + 1 is positive; otherwise a no-items
					// message appears.
					if (itemCount > 0) {
						for (int row = scrollTop; row < scrollTop + visibleRows; row++) {
							if (row == cursor) {
								graphics.setColor(7416412);
								graphics.fillRect(listX - 2,
										rowStartY + (row - scrollTop) * (rowHeight + gameHost.fontHeight)
												- gameHost.fontHeight,
										240 - (listX - 2) - 18, gameHost.fontHeight + 2);
							}
							graphics.setColor(8055531);
							// owned[row][0] is the item id used to look up the name, icon and
							// description.
							graphics.drawString(gameData.items.names[gameData.items.owned[row][0]], 120,
									rowStartY + (row - scrollTop) * (rowHeight + gameHost.fontHeight), 33);
						}
						if (visibleRows < itemCount) {
							graphics.setColor(1066861);
							graphics.fillRect(230, rowStartY - gameHost.fontHeight, 4, listSpan);
							graphics.setColor(0);
							graphics.fillRect(231, rowStartY - gameHost.fontHeight + 3, 2, listSpan - 6);
							graphics.setColor(2590134);
							graphics.fillRect(230,
									rowStartY - gameHost.fontHeight + 3 + (listSpan - 6 - 8) * cursor / (itemCount - 1), 4,
									8);
							graphics.setColor(3983103);
							graphics.fillRect(231,
									rowStartY - gameHost.fontHeight + 3 + (listSpan - 8 - 6) * cursor / (itemCount - 1), 2,
									8);
						}
						frameSprite.draw(graphics, listX, iconY, 1);
						frameSprite.draw(graphics,
								listX + (frameSprite.getFrameWidth(1)
										- frameSprite.getFrameWidth(Bag.iconFrame(gameData.items.owned[cursor][0]))) / 2,
								iconY + 6, Bag.iconFrame(gameData.items.owned[cursor][0]));
						graphics.setClip(0, 0, 240, 320);
						paintDescription(graphics, gameData.items.owned[cursor][0]);
					} else {
						graphics.setClip(0, 0, 240, 320);
						graphics.setColor(8055531);
						graphics.drawString("暂时没有物品！", 120, iconY + 3, 17);
					}
					drawSoftKey(graphics, false, 4);
					switch (ImageBank.pollKey()) {
					case 4:
						if (cursor > 1 && cursor <= itemCount - 3 && scrollTop > 0) {
							scrollTop--;
						}
						cursor--;
						if (cursor < 0) {
							cursor = 0;
							break;
						}
						scrollPhase = 0;
						break;
					case 8:
						if (cursor >= 1 && cursor < itemCount - 2 && scrollTop < itemCount - visibleRows) {
							scrollTop++;
						}
						cursor++;
						if (cursor > itemCount - 1) {
							cursor = itemCount - 1;
							break;
						}
						scrollPhase = 0;
						break;
					case 131072:
						setState(18);
						break;
					default:
						break;
					}
					gameHost.clearKeys();
					gameHost.releaseKeys();
					break;
				default:
					break;
				}
				break;
			}
			case 20:
				paintShop(graphics);
				break;
			case 21: {
				// Map of visited rooms, the current one blinks
				drawScreenFrame(graphics, "地图", true, gameHost.fontHeight << 1, false);
				graphics.setClip(0, 0, 240, 320);
				graphics.drawImage(ImageBank.images[9], imageX, imageY, 20);
				graphics.setClip(0, 0, 240, 320);
				for (int room = 0; room < blockRects.length; room++) {
					if (unlocked[room]) {
						if (room == levelIndex) {
							graphics.setColor(16711680);
							boolean lit = false;
							for (int phase = 0; phase < 5; phase++) {
								if (pulseTick % 10 == phase) {
									lit = true;
									break;
								}
							}
							if (lit) {
								graphics.fillRect(imageX + blockRects[room][0], imageY + blockRects[room][1],
										blockRects[room][2] - blockRects[room][0] + 1,
										blockRects[room][3] - blockRects[room][1] + 1);
							}
							pulseTick++;
							continue;
						}
						graphics.setColor(5263440);
						graphics.fillRect(imageX + blockRects[room][0], imageY + blockRects[room][1],
								blockRects[room][2] - blockRects[room][0] + 1, blockRects[room][3] - blockRects[room][1] + 1);
					}
				}
				Painter.drawText(graphics, getLevelName(levelIndex), 120, 280, 0, 8694783, 17);
				Painter.drawText(graphics, "返回", 235, 320 - gameHost.fontHeight - 2, 0, 8694783, 24);
				switch (ImageBank.pollKey()) {
				case 131072:
					ImageBank.images[9] = null;
					setState(18);
					gameHost.clearKeys();
					break;
				default:
					break;
				}
				break;
			}
			case 22: {
				// Load slots
				paintSlots(graphics);
				switch (ImageBank.pollKey()) {
				case 4:
					if (--slotIndex < 0) {
						slotIndex = 2;
					}
					gameHost.clearKeys();
					return;
				case 8:
					if (++slotIndex > 2) {
						slotIndex = 0;
					}
					gameHost.clearKeys();
					return;
				case 16:
				case 65536:
					if (slotNames[slotIndex] != null) {
						switch (slotIndex) {
						case 0:
							saveSlot1.load();
							copySave(tempSaveSlot, saveSlot1);
							setPlayTime(tempSaveSlot.getCounters());
							break;
						case 1:
							saveSlot2.load();
							copySave(tempSaveSlot, saveSlot2);
							setPlayTime(tempSaveSlot.getCounters());
							break;
						case 2:
							saveSlot3.load();
							copySave(tempSaveSlot, saveSlot3);
							setPlayTime(tempSaveSlot.getCounters());
							break;
						default:
							break;
						}
						hasSave = true;
						levelIndex = tempSaveSlot.readHeaderByte(1, 1);
						screenState = 54;
					}
					gameHost.clearKeys();
					return;
				case 131072:
					setState(returnState);
					gameHost.clearKeys();
					break;
				default:
					break;
				}
				break;
			}
			case 24: {
				// Save slots
				paintSlots(graphics);
				if (saveTimerActive) {
					if (--saveTimer < 0) {
						saveTimerActive = false;
						closeTransition();
					}
					paintTransition(graphics);
					if (panelSettled) {
						graphics.setClip(0, 0, 240, 320);
						Painter.drawText(graphics, "游戏记录成功", 120, 160 - gameHost.fontHeight / 2, 0, 7923455, 17);
					}
				}
				switch (ImageBank.pollKey()) {
				case 4:
					if (--slotIndex < 0) {
						slotIndex = 0;
					}
					gameHost.clearKeys();
					return;
				case 8:
					if (++slotIndex > 2) {
						slotIndex = 2;
					}
					gameHost.clearKeys();
					return;
				case 16:
				case 65536:
					if (slotNames[slotIndex] == null) {
						saveGame();
						switch (slotIndex) {
						case 0:
							copySave(saveSlot1, tempSaveSlot);
							saveSlot1.save();
							break;
						case 1:
							copySave(saveSlot2, tempSaveSlot);
							saveSlot2.save();
							break;
						case 2:
							copySave(saveSlot3, tempSaveSlot);
							saveSlot3.save();
							break;
						default:
							break;
						}
						loadSlotSummaries();
						showSaveSuccess();
					} else if (!saveTimerActive) {
						setState(25);
					}
					gameHost.clearKeys();
					break;
				default:
					break;
				}
				break;
			}
			case 25:
				paintOverwriteConfirm(graphics);
				break;
			case 26: {
				// Save prompt over the level; when its panel has closed, play resumes.
				gameData.paint(graphics);
				paintTransition(graphics);
				graphics.setClip(0, 0, 240, 320);
				if (panelOpen && panelSettled) {
					Painter.drawText(graphics, "是否记录游戏", 120, 130, 0, MessageBox.textColor, 17);
					Painter.drawText(graphics, "是", 32, 190, 0, MessageBox.textColor, 36);
					Painter.drawText(graphics, "否", 208, 190, 0, MessageBox.textColor, 40);
				}
				if (!panelOpen && panelSettled) {
					setState(5);
					soundPlayer.stop();
					soundPlayer.play(gameData.musicId, -1);
				}
				break;
			}
			case 27: {
				// Volume settings
				graphics.setColor(0);
				graphics.setClip(0, 0, 240, 320);
				graphics.fillRect(0, 0, 240, 320);
				switch (step) {
				case 0:
					volumeLabelX = 60;
					volumeLabelY = 160 + gameHost.fontHeight;
					barHeightStep = 6;
					barHeight = 6;
					barGap = 9;
					barWidth = 3;
					barX = volumeLabelX + graphics.getFont().stringWidth("音量") / 2 * 3;
					step++;
					return;
				case 1:
					graphics.setClip(0, 0, 240, 320);
					drawScreenFrame(graphics, "声音选项", true, 38, false);
					graphics.setColor(12189438);
					graphics.drawString("音量", volumeLabelX, volumeLabelY + 2, 36);
					if (volumeIndex != -1) {
						for (int bar = 0; bar < volumeLevels.length; bar++) {
							graphics.setColor(12189438);
							if (bar > volumeIndex) {
								break;
							}
							graphics.fillRect(barX + (barGap + barWidth) * bar,
									volumeLabelY - (barHeight + bar * barHeightStep) - 1, barWidth,
									barHeight + bar * barHeightStep);
						}
					} else {
						graphics.drawString("关闭", 120, volumeLabelY + 2, 33);
					}
					updateBlink();
					drawArrow(graphics, (240 - graphics.getFont().stringWidth("声音选项")) / 2 - 3 - blinkOffset,
							7 + gameHost.fontHeight / 3, 38, true);
					drawArrow(graphics, (240 + graphics.getFont().stringWidth("声音选项")) / 2 + 3 + blinkOffset,
							7 + gameHost.fontHeight / 3, 38, false);
					drawSoftKey(graphics, false, 4);
					switch (ImageBank.pollKey()) {
					case 1:
						// The old value is compared before the post-decrement and the decremented
						// value is then assigned back, so 0 becomes -1 and -1 stays -1.
						volumeIndex = volumeIndex-- <= -1 ? -1 : volumeIndex;
						break;
					case 2:
						// Same pattern upward, capped at 6.
						volumeIndex = volumeIndex++ >= 6 ? 6 : volumeIndex;
						break;
					case 131072:
						if (volumeIndex >= 0) {
							// Leaving applies the volume, from 30 at index 0 to 90 at index 6; off
							// sets volume 0.
							soundPlayer.setVolume(10 * volumeIndex + 30);
							soundPlayer.enable();
						} else {
							soundPlayer.setVolume(0);
						}
						setState(returnState);
						break;
					default:
						break;
					}
					gameHost.clearKeys();
					break;
				default:
					break;
				}
				break;
			}
			case 28:
				paintQuitConfirm(graphics);
				break;
			case 29:
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(16711680);
				graphics.drawString(errorText, 0, 0, 20);
				graphics.drawString(errorText, 0, 0, 20);
				break;
			case 30:
				paintPuzzle(graphics);
				break;
			case 31: {
				// Opening logo animation
				switch (burstPhase) {
				case 0:
					phaseTick = 0;
					Painter.fillRect(graphics, 0, 0, 240, 320, 0);
					burstPhase = 1;
					introY = (320 - backdropSprite.getFrameHeight(0)) / 2;
					initSparks(105, (320 - backdropSprite.getFrameHeight(0)) / 2 + 9, 30, 140);
					Animation.load(14, 1);
					particleFrames = Animation.get(14).getFrameCount(1);
					initParticles(96, (320 - backdropSprite.getFrameHeight(0) / 2) / 2, 48,
							backdropSprite.getFrameHeight(0) / 3);
					return;
				case 1:
					Painter.fillRect(graphics, 0, 0, 240, 320, 0);
					paintLogo(graphics, false, introY);
					phaseTick++;
					if (phaseTick % 2 == 0) {
						Painter.fillRect(graphics, 0, 0, 240, 320, 16777215);
					}
					if (phaseTick > 10) {
						burstPhase++;
						phaseTick = 0;
						return;
					}
					break;
				case 2:
					Painter.fillRect(graphics, 0, 0, 240, 320, 0);
					paintLogo(graphics, false, introY);
					paintParticles(graphics, 96, (320 - backdropSprite.getFrameHeight(0) / 2) / 2, 48,
							backdropSprite.getFrameHeight(0) / 3);
					phaseTick++;
					if (phaseTick >= 20) {
						burstPhase++;
						phaseTick = 0;
						return;
					}
					break;
				case 3:
					Painter.fillRect(graphics, 0, 0, 240, 320, 0);
					paintLogo(graphics, false, introY);
					paintSparks(graphics, 105, (320 - backdropSprite.getFrameHeight(0)) / 2 + 9, 30, 140);
					paintParticles(graphics, 96, (320 - backdropSprite.getFrameHeight(0) / 2) / 2, 48,
							backdropSprite.getFrameHeight(0) / 3);
					phaseTick++;
					if (phaseTick >= 30) {
						burstPhase++;
						phaseTick = 0;
						return;
					}
					break;
				case 4:
					if (fadeOut(graphics)) {
						gameHost.clearKeys();
						initFade(15, 0, 0, 0);
						burstPhase++;
						return;
					}
					break;
				case 5:
					screenState = 34;
					burstPhase = 0;
					break;
				default:
					break;
				}
				break;
			}
			case 32:
				// Fade out, then the logo fades in (state 33), then the main menu.
				if (fadeOut(graphics)) {
					gameHost.clearKeys();
					initFade(15, 0, 0, 0);
					screenState = 33;
					break;
				}
				return;
			case 33:
				Painter.fillRect(graphics, 0, 0, 240, 320, 0);
				paintLogo(graphics, true, 320 - backdropSprite.getFrameHeight(0) >> 1);
				if (fadeIn(graphics)) {
					gameHost.clearKeys();
					initFade(15, 0, 0, 0);
					setState(2);
					break;
				}
				return;
			case 34:
				// The cutscene text scrolls inside drawPanel, which drawScreenFrame calls for
				// states 34, 35 and 38.
				drawScreenFrame(graphics, "", true, gameHost.fontHeight << 1, false);
				Painter.drawText(graphics, "跳过", 230, 310, 0, 7923455, 40);
				break;
			case 35:
				paintStory(graphics);
				break;
			case 36:
				Painter.fillRect(graphics, 0, 0, 240, 320, 0);
				// Title picture fading in, then its press-key screen (state 17).
				graphics.drawImage(ImageBank.images[4], 0, 0, 20);
				if (fadeIn(graphics)) {
					gameHost.clearKeys();
					setState(17);
				}
				break;
			case 37: {
				// Back-to-main prompt over the level; closing its panel reopens the in-game menu,
				// while the left soft key goes to the main menu.
				gameData.paint(graphics);
				paintTransition(graphics);
				graphics.setClip(0, 0, 240, 320);
				if (panelOpen && panelSettled) {
					Painter.drawText(graphics, "是否回到主菜单", 120, 130, 0, MessageBox.textColor, 17);
					Painter.drawText(graphics, "是", 32, 190, 0, MessageBox.textColor, 36);
					Painter.drawText(graphics, "否", 208, 190, 0, MessageBox.textColor, 40);
				}
				if (!panelOpen && panelSettled) {
					resetTransition();
					startTransition(3, 2, -15, 0);
					setState(3);
				}
				break;
			}
			case 38:
				paintThanks(graphics);
				break;
			case 40:
				paintShopMenu(graphics);
				break;
			case 50:
				screenManager.update();
				screenManager.paint(graphics);
				break;
			case 51:
				// States 51 and 54 open screenManager in modes 4 and 6 for one frame, then hand
				// over to state 50.
				screenManager.open(4, gameHost.getScreen(), MessageBox.textColor);
				screenState = 50;
				break;
			case 54:
				screenManager.open(6, gameHost.getScreen(), MessageBox.textColor);
				screenState = 50;
				break;
			case 55:
				paintRating(graphics);
				return;
			case 100:
				paintMoreGames(graphics);
				break;
			default:
				return;
			}
		} catch (Exception e) {
			showError(e);
			e.printStackTrace();
		}
	}

	/**
	 * Loads the game-over picture if needed, restarts the countdown and plays track 3 once.
	 */
	protected final void showGameOver() {
		screenState = 8;
		if (ImageBank.images[10] == null) {
			try {
				ImageBank.images[10] = Image.createImage(ResourceReader.openResource("/res/07.png"));
			} catch (IOException e) {
				// The picture stays unset when it cannot be read.
			}
		}
		continueCountdown = 99;
		soundPlayer.stop();
		soundPlayer.play(3, 1);
	}

	/**
	 * Runs the puzzle: create it, pass input until it reports 1 (play its intro) or 2 (skip to the
	 * fade), fade out, then release it and resume play.
	 */
	private void paintPuzzle(Graphics graphics) {
		switch (stepIndex) {
		case 0:
			puzzle = PuzzleScreen.getInstance(this);
			readyFlag = false;
			stepIndex++;
			return;
		case 1:
			resultCode = puzzle.processInput();
			if (resultCode == 1) {
				stepIndex++;
			} else if (resultCode == 2) {
				stepIndex = 3;
			}
			puzzle.render(graphics);
			return;
		case 2:
			if (puzzle.playIntro(graphics)) {
				stepIndex++;
				return;
			}
			break;
		case 3:
			if (fadeOut(graphics)) {
				gameHost.clearKeys();
				initFade(15, 0, 0, 0);
				readyFlag = true;
				stepIndex++;
				return;
			}
			break;
		case 4:
			puzzle.release();
			puzzle = null;
			stepIndex = 0;
			setState(5);
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the in-game menu from gameplay only; the close entry is preselected when the host
	 * reports an interruption and returnState is not 50.
	 */
	public final void openGameMenu() {
		if (screenState == 5) {
			setState(3);
			if (gameHost.isInterrupted() && returnState != 50) {
				smallMenuIndex = 4;
			} else {
				smallMenuIndex = 0;
			}
			resetTransition();
			startTransition(3, 2, -15, 0);
			gameHost.clearKeys();
			if (soundPlayer != null) {
				soundPlayer.stop();
			}
		}
	}

	/**
	 * True while the level's state is 4 or 5 or it is locked; the soft keys ignore menu requests
	 * then.
	 */
	public final boolean isBusy() {
		switch (gameData.state) {
		case 4:
		case 5:
			return true;
		default:
			if (gameData.locked) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Draws a panel's top and bottom edges at y and y + height; panels taller than 160 are inset
	 * by 6 pixels at each end. When filled, list screens get corner art, cutscene screens run the
	 * text scroller, and other screens fill the body between the edges.
	 */
	private void drawPanel(Graphics graphics, int x, int y, int width, int height, int anchor, boolean filled,
			boolean lowered) {
		if (height > 160) {
			y += 6;
			height -= 12;
		}
		if (filled) {
			switch (screenState) {
			case 10:
			case 11:
			case 19:
			case 20:
			case 21:
			case 22:
			case 24:
			case 27:
			case 40:
			case 50:
			case 51:
			case 55:
				if (imageBank != null) {
					imageBank.draw(graphics, 120, 0, Integer.MIN_VALUE);
					imageBank.draw(graphics, 120, 0, 0);
					imageBank.draw(graphics, 120, 320, -1073741824);
					imageBank.draw(graphics, 120, 320, 1073741824);
				}
				break;
			case 34:
			case 35:
			case 38: {
				// Scrolling story text that fades in at the top and out at the bottom
				if (imageBank != null) {
					imageBank.draw(graphics, 120, 0, Integer.MIN_VALUE);
					imageBank.draw(graphics, 120, 0, 0);
					imageBank.draw(graphics, 120, 320, -1073741824);
					imageBank.draw(graphics, 120, 320, 1073741824);
				}
				switch (textState) {
				case 0:
					textBody = null;
					switch (screenState) {
					case 34:
						textBody = introText;
						break;
					case 35:
						textBody = storyText;
						break;
					case 38:
						textBody = thanksText;
						break;
					default:
						break;
					}
					textLines = wrapText(textBody, graphics.getFont(), 180);
					alphaStep = 5;
					lineHeight = 30;
					// With a font 16 high the pad is 42 and the first line starts at 320 - 84 + 30
					// = 266.
					textPadTop = (gameHost.fontHeight << 1) + 10;
					textOffsetY = 320 - (textPadTop << 1) + 30;
					textState++;
					break;
				case 1:
					Painter.setBottomAlpha(0, bottomAlpha);
					Painter.setTopAlpha(0, topAlpha);
					graphics.setClip(0, textPadTop, 240, 320 - (textPadTop << 1));
					for (int line = 0; line < textLines.length; line++) {
						if (screenState != 38) {
							// A line is drawn only when it lies wholly inside the band.
							if (textOffsetY + line * lineHeight > textPadTop
									&& textOffsetY + (line + 1) * lineHeight < 320 - textPadTop) {
								Painter.drawText(graphics, textLines[line], 30, textOffsetY + line * lineHeight, 0, 7923455,
										20);
							}
						} else if (textOffsetY + line * lineHeight > textPadTop
								&& textOffsetY + (line + 1) * lineHeight < 320 - textPadTop) {
							Painter.drawText(graphics, textLines[line], 120, textOffsetY + line * lineHeight, 0, 7923455,
									17);
						}
						if (textOffsetY + line * lineHeight == lineHeight + textPadTop) {
							topAlpha = 0;
							Painter.setTopAlpha(0, topAlpha);
						}
						// A line inside the top zone, one line height below the top pad, is
						// blended with topAlpha, which rises by 5 per line up to 100.
						if (textOffsetY + line * lineHeight > textPadTop
								&& textOffsetY + line * lineHeight < lineHeight + textPadTop) {
							Painter.blendTop(graphics, 0, 240, 0, textOffsetY + line * lineHeight, 240, lineHeight, true);
							topAlpha += alphaStep;
							if (topAlpha > 100) {
								topAlpha = 100;
							}
						}
						if (textOffsetY + line * lineHeight == 320 - lineHeight - textPadTop) {
							bottomAlpha = 100;
							Painter.setBottomAlpha(0, bottomAlpha);
						}
						// A line inside the bottom zone, one line height above the bottom pad, is
						// blended with bottomAlpha, which falls by 5 per line down to 0.
						if (textOffsetY + line * lineHeight < 320 - textPadTop - lineHeight
								&& textOffsetY + line * lineHeight > 320 - textPadTop - (lineHeight << 1)) {
							Painter.blendBottom(graphics, 0, 240, 0, textOffsetY + line * lineHeight, 240, lineHeight,
									true);
							bottomAlpha -= alphaStep;
							if (bottomAlpha < 0) {
								bottomAlpha = 0;
							}
						}
					}
					textOffsetY--;
					break;
				default:
					break;
				}
				// Once the last line has passed the top pad, the text is dropped: the intro starts
				// level 0 with a fresh working save, the story moves on to the thanks text, and
				// the thanks text returns to the main menu.
				if (textOffsetY + (textLines.length - 1) * lineHeight < textPadTop && textState == 1
						&& textOffsetY + (textLines.length - 1) * lineHeight < 320) {
					textState = 0;
					switch (screenState) {
					case 34:
						textBody = null;
						for (int line = 0; line < textLines.length; line++) {
							textLines[line] = null;
						}
						textLines = null;
						setState(5);
						resetTransition();
						startTransition(3, 2, -15, 0);
						levelIndex = 0;
						tempSaveSlot.reset();
						enterLevel();
						markStartTime();
						break;
					case 35:
						textBody = null;
						for (int line = 0; line < textLines.length; line++) {
							textLines[line] = null;
						}
						textLines = null;
						MessageBox.lastProgress = 0;
						setState(38);
						break;
					case 38:
						textBody = null;
						for (int line = 0; line < textLines.length; line++) {
							textLines[line] = null;
						}
						textLines = null;
						MessageBox.lastProgress = 0;
						setState(2);
						break;
					default:
						break;
					}
					break;
				}
				// Key 131072 skips the cutscene to the same destinations, except that the story
				// goes straight to the main menu.
				switch (ImageBank.pollKey()) {
				case 131072:
					textState = 0;
					switch (screenState) {
					case 34:
						setState(5);
						levelIndex = 0;
						tempSaveSlot.reset();
						enterLevel();
						markStartTime();
						break;
					case 35:
						MessageBox.lastProgress = 0;
						setState(2);
						break;
					case 38:
						MessageBox.lastProgress = 0;
						setState(2);
						break;
					default:
						break;
					}
					gameHost.clearKeys();
					break;
				default:
					break;
				}
				break;
			}
			// Fills the panel body between the two edges, each edge being the frame 41 height
			// minus 4.
			default:
				graphics.setColor(855621);
				graphics.fillRect(0, y + frameSprite.getFrameHeight(41) - 4, 240,
						height - 2 * (frameSprite.getFrameHeight(41) - 4));
				break;
			}
		}
		// The map draws no edges.
		if (screenState == 21) {
			return;
		}
		if (!lowered) {
			frameSprite.draw(graphics, 120, y, 0x29 | 0x80000000);
			frameSprite.draw(graphics, 120, y, 41);
		} else {
			frameSprite.draw(graphics, 120, y + frameSprite.getFrameHeight(41), 0x29 | 0x80000000 | 0x40000000);
			frameSprite.draw(graphics, 120, y + frameSprite.getFrameHeight(41), 0x29 | 0x40000000);
		}
		frameSprite.draw(graphics, 120, y + height, 0x29 | 0x80000000 | 0x40000000);
		frameSprite.draw(graphics, 120, y + height, 0x29 | 0x40000000);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws one panel edge at height y.
	 */
	private void drawDivider(Graphics graphics, int x, int y, int anchor, boolean flipped) {
		frameSprite.draw(graphics, 120, y, 0x29 | 0x80000000);
		frameSprite.draw(graphics, 120, y, 41);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws the soft-key marker at the bottom left, or right-aligned at the bottom right.
	 */
	private void drawSoftKey(Graphics graphics, boolean left, int frame) {
		if (left) {
			frameSprite.draw(graphics, 0, 302, 4);
		} else {
			frameSprite.draw(graphics, 240 - frameSprite.getFrameWidth(4), 302 + frameSprite.getFrameHeight(4),
					4 | 0x40000000);
		}
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws arrow frame, with the high bit ORed into the frame id when mirrored, and resets the
	 * clip.
	 */
	private void drawArrow(Graphics graphics, int x, int y, int frame, boolean mirrored) {
		if (mirrored) {
			frameSprite.draw(graphics, x, y, frame | 0x80000000);
		} else {
			frameSprite.draw(graphics, x, y, frame);
		}
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Numbers 1 to 3 for the slot labels; other values give a placeholder.
	 */
	private static String toChineseNumeral(int number) {
		switch (number) {
		case 1:
			return "一";
		case 2:
			return "二";
		case 3:
			return "三";
		default:
			return "X";
		}
	}

	/**
	 * Clears the screen, draws a filled panel from fontHeight + 10 down to bottomMargin above the
	 * bottom edge, and centres the title above it.
	 */
	private void drawScreenFrame(Graphics graphics, String title, boolean filled, int bottomMargin, boolean lowered) {
		Painter.fillRect(graphics, 0, 0, 240, 320, 0);
		drawPanel(graphics, 120, gameHost.fontHeight + 10, 240, 320 - bottomMargin - (gameHost.fontHeight + 10), 41, true,
				lowered);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(8694783);
		graphics.drawString(title, 120, 7, 17);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws the three slots, each with label, level name or empty marker, and play time; the
	 * selected slot is highlighted.
	 */
	private void paintSlots(Graphics graphics) {
		drawScreenFrame(graphics, "存储读档", true, 46, false);
		if (screenState == 24 || screenState == 22) {
			drawSoftKey(graphics, true, 4);
			drawSoftKey(graphics, false, 4);
		}
		// Example with font 16 and edge 10: area = 274 - 42 - 10 - 5 = 217, gap = 72 - 16 = 56,
		// top = 52, so slots sit at 52, 124 and 196.
		int area = 274 - ((gameHost.fontHeight << 1) + 10) - frameSprite.getFrameHeight(41) - 5;
		int gap = area / 3 - gameHost.fontHeight;
		if (gap < 0) {
			gap = 0;
		}
		int top = gameHost.fontHeight + 10 + frameSprite.getFrameHeight(41) + gameHost.fontHeight;
		if (slotLabel == null) {
			slotLabel = new StringBuffer("");
		}
		for (int slot = 0; slot < 3; slot++) {
			// The label buffer is rebuilt for each slot and emptied after drawing it.
			if (slotLabel.length() == 0) {
				slotLabel = slotLabel.append("存档").append(toChineseNumeral(slot + 1)).append("：");
			} else {
				slotLabel.delete(0, slotLabel.length());
				slotLabel = slotLabel.append("存档").append(toChineseNumeral(slot + 1)).append("：");
			}
			if (slotIndex == slot) {
				graphics.setColor(7416412);
				graphics.fillRect(0, top + slot * (gap + gameHost.fontHeight) - gameHost.fontHeight / 2, 240,
						gameHost.fontHeight * 3 + gameHost.fontHeight / 5);
				Painter.drawText(graphics, slotNames[slot] != null ? slotNames[slot] : "空", 120,
						top + slot * (gap + gameHost.fontHeight), 0, 16777215, 20);
				Painter.drawText(graphics,
						slotNames[slot] != null
								? new StringBuffer().append(slotPlaytimes[slot << 1]).append(" 小时")
										.append(slotPlaytimes[(slot << 1) + 1]).append(" 分钟").toString()
								: "",
						120, top + slot * (gap + gameHost.fontHeight) + gameHost.fontHeight + 3, 0, 16777215, 20);
			} else {
				Painter.drawText(graphics, slotNames[slot] != null ? slotNames[slot] : "空", 120,
						top + slot * (gap + gameHost.fontHeight), 0, 65535, 20);
				Painter.drawText(graphics,
						slotNames[slot] != null
								? new StringBuffer().append(slotPlaytimes[slot << 1]).append(" 小时")
										.append(slotPlaytimes[(slot << 1) + 1]).append(" 分钟").toString()
								: "",
						120, top + slot * (gap + gameHost.fontHeight) + gameHost.fontHeight + 3, 0, 65535, 20);
			}
			Painter.drawText(graphics, slotLabel.toString(), 115, top + slot * (gap + gameHost.fontHeight), 0, 65535, 24);
			slotLabel.delete(0, slotLabel.length());
		}
	}

	/**
	 * Game-over screen: key 65536 opens the load slots with returnState 8, key 131072 goes to the
	 * main menu, and the countdown leaves for the main menu on its own.
	 */
	private void paintGameOver(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(ImageBank.images[10], 0, 30 + frameSprite.getFrameHeight(41) - 2, 20);
		drawPanel(graphics, 120, 30, 240, 148, 41, false, false);
		graphics.setColor(8694783);
		graphics.drawString("游戏结束，是否继续探索？", 120, 240, 33);
		graphics.setColor(16745726);
		graphics.drawString(Integer.toString(continueCountdown / 10), 120, 240 + gameHost.fontHeight, 17);
		drawSoftKey(graphics, true, 4);
		drawSoftKey(graphics, false, 4);
		switch (ImageBank.pollKey()) {
		case 65536:
			returnState = 8;
			screenState = 22;
			loadSlotSummaries();
			ImageBank.images[10] = null;
			gameHost.clearKeys();
			break;
		case 131072:
			setState(2);
			ImageBank.images[10] = null;
			if (Sprite.getCached(43) == null) {
				Sprite.load(43, 1);
			}
			if (imageBank == null) {
				imageBank = Sprite.getCached(43);
			}
			gameHost.clearKeys();
			break;
		default:
			break;
		}
		continueCountdown--;
		if (continueCountdown / 10 < 0) {
			ImageBank.images[10] = null;
			setState(2);
			continueCountdown = 99;
		}
	}

	/**
	 * Modes 2 and 3 arm the message timer for 10 frames.
	 */
	private void setTradeMode(int mode) {
		switch (mode) {
		case 2:
		case 3:
			msgTimer = 10;
			break;
		default:
			break;
		}
		tradeMode = mode;
	}

	/**
	 * True only when a dialog has been requested and its panel has settled.
	 */
	private boolean isConfirmShown() {
		if (panelSettled && confirmPending) {
			return true;
		}
		return false;
	}

	/**
	 * Shows the description of item in the box beside its icon, two lines at most at a time,
	 * scrolling by one line every 16 frames and wrapping back to the start. Phase 0 sets the
	 * layout and wraps the text, then falls through to draw.
	 */
	private void paintDescription(Graphics graphics, int item) {
		graphics.setClip(0, 0, 240, 320);
		switch (scrollPhase) {
		case 0:
			wrappedLines = null;
			scrollIndex = 0;
			// Example with font 16: 320 - 32 - 220 - 10 = 58 pixels, 58 / 21 = 2 lines.
			spaceLines = 320 - titleY - iconY - 10;
			linesPerPage = spaceLines / (gameHost.fontHeight + 5);
			textStartY = iconY + gameHost.fontHeight;
			textX = listX + frameSprite.getFrameWidth(1) + 10;
			textWidth = 240 - textX - 20;
			switch (screenState) {
			case 19:
				// The item list indexes descriptions by item id; the shop passes its cursor row to
				// getDescription.
				wrappedLines = MessageBox.wrapText(gameData.items.descriptions[item], graphics.getFont(), textWidth);
				break;
			case 20:
				wrappedLines = MessageBox.wrapText(gameData.items.getDescription(item), graphics.getFont(), textWidth);
				break;
			default:
				break;
			}
			if (linesPerPage >= 2) {
				linesPerPage = 2;
			}
			if (linesPerPage == 0) {
				linesPerPage = 1;
			}
			scrollTick = 0;
			scrollPhase++;
			// falls through
		case 1:
			graphics.setColor(8694783);
			for (int line = scrollIndex; line < wrappedLines.length && line <= scrollIndex + (linesPerPage - 1); line++) {
				graphics.drawString(wrappedLines[line], textX,
						textStartY + (line - scrollIndex) * (gameHost.fontHeight + 5), 36);
			}
			scrollTick++;
			if (scrollTick > 15) {
				// With 5 lines and 2 per page the first shown line goes 0, 1, 2, 3 and then back
				// to 0.
				if (scrollIndex < wrappedLines.length - linesPerPage) {
					scrollIndex++;
				} else {
					scrollIndex = 0;
				}
				scrollTick = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Resets the quantity to 1 and opens the trade panel; the one-time row starts with its
	 * increase arrow hidden.
	 */
	private void openTradeDialog() {
		tradeQty = 1;
		quantityChanged = false;
		if (cursor == 5) {
			canIncrement = false;
		} else {
			canIncrement = true;
		}
		totalCost = 0;
		closeTransition();
		resetTransition();
		panelStep = 2;
		blinkPhase = 0;
		// Edge movement per step for a panel fitting three text lines: font 16 and edge 10 give
		// (48 + 32 + 20) / 4 = 25 pixels, and never less than 14.
		panelOffset = (gameHost.fontHeight * 3 + 32 + (frameSprite.getFrameHeight(41) << 1)) / (panelStep << 1);
		if (panelOffset < 14) {
			panelOffset = 14;
		}
		startTransition(3, panelStep, -panelOffset, 855621);
	}

	/**
	 * Cycles 0, 1, 2 and pushes arrows out 4 pixels on phase 1, otherwise 2, a nudge every third
	 * frame.
	 */
	private void updateBlink() {
		blinkPhase = (blinkPhase + 1) % 3;
		if (blinkPhase == 1) {
			blinkOffset = 4;
			return;
		}
		blinkOffset = 2;
	}

	/**
	 * Starts opening a panel transition. A request for the kind already active is ignored, and
	 * nothing starts while a panel is open or not settled, so callers call resetTransition first.
	 */
	protected final void startTransition(int type, int steps, int stepSize, int color) {
		if (transType == type) {
			return;
		}
		if (panelOpen) {
			closeTransition();
		}
		if (panelSettled) {
			transType = type;
			transSpriteId = 41;
			transMax = steps;
			transStep = stepSize;
			panelOpen = true;
			panelSettled = false;
			transColor = color;
			switch (transType) {
			case 1:
				transBlend = 1073741824;
				transTopY = 0;
				transBottomY = 320;
				return;
			case 2:
				transBlend = 1073741824;
				transTopY = 0;
				transBottomY = 320;
				return;
			case 3:
				// Type 3 opens both edges from the screen centre.
				transBlend = 0;
				transTopY = 160;
				transBottomY = 160;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Closes any panel at once with no animation and marks it settled, allowing a new
	 * startTransition.
	 */
	protected final void resetTransition() {
		transType = 0;
		transProgress = 0;
		panelOpen = false;
		panelSettled = true;
	}

	/**
	 * Starts the closing animation; paintTransition then counts progress down to 0 and sets
	 * panelSettled.
	 */
	protected final void closeTransition() {
		panelOpen = false;
		panelSettled = false;
	}

	/**
	 * Advances the transition one step and draws its fill and edges. At full open or full close it
	 * sets panelSettled; when fully closed it draws nothing.
	 */
	protected final void paintTransition(Graphics graphics) {
		if (transSpriteId != 41) {
			return;
		}
		if (panelOpen) {
			if (++transProgress >= transMax) {
				transProgress = transMax;
				panelSettled = true;
			}
		} else if (--transProgress <= 0) {
			transProgress = 0;
			panelSettled = true;
			return;
		}
		switch (transType) {
		case 1:
			Painter.fillRect(graphics, 0, transTopY, 240, transProgress * transStep - 5, transColor);
			Painter.fillRect(graphics, 0, transBottomY + transProgress * -transStep + 5, 240, transProgress * transStep,
					transColor);
			break;
		case 2:
			Painter.fillRect(graphics, 0, transBottomY + transProgress * -transStep + 5, 240, transProgress * transStep,
					transColor);
			break;
		// Example for type 3 with step -15 and progress 2: top edge at 130, bottom at 190, body
		// filled from 135 with height 50.
		case 3:
			Painter.fillRect(graphics, 0, transTopY + transProgress * transStep + 5, 240,
					(transProgress * -transStep << 1) - 10, transColor);
			break;
		default:
			break;
		}
		if (transType != 2) {
			frameSprite.draw(graphics, 120, transTopY + transProgress * transStep,
					transSpriteId | transBlend | 0x80000000);
			frameSprite.draw(graphics, 120, transTopY + transProgress * transStep, transSpriteId | transBlend);
		}
		frameSprite.draw(graphics, 120, transBottomY + transProgress * -transStep,
				transSpriteId | (transBlend | 0x80000000) ^ 0x40000000);
		frameSprite.draw(graphics, 120, transBottomY + transProgress * -transStep,
				transSpriteId | transBlend ^ 0x40000000);
	}

	protected final void drawSelectorArrows(Graphics graphics, int y, int spread) {
		frameSprite.draw(graphics, 120 - spread, y, 3);
		frameSprite.draw(graphics, spread + 120, y, -2147483645);
	}

	/**
	 * Draws a pair of selector arrows that move out 3 pixels for three frames and back for three;
	 * state 39 shows only the right arrow.
	 */
	private void drawBobbingArrows(Graphics graphics, int y, int spread, int frame) {
		if (--bobTick < 1) {
			bobTick = 6;
		}
		if (bobTick > 3) {
			bobOffset = 3;
		} else {
			bobOffset = 0;
		}
		if (screenState != 39) {
			frameSprite.draw(graphics, 120 - spread - bobOffset, y, 3);
		}
		frameSprite.draw(graphics, spread + 120 + bobOffset, y, -2147483645);
	}

	/**
	 * Switches screen and restarts its step at 0. Entering states 3, 18 and 37 opens a panel,
	 * states 3, 5 and 18 stop the player's current action, and states 8, 17 and 36 load their
	 * pictures if missing.
	 */
	private void setState(int state) {
		switch (state) {
		case 3:
			resetTransition();
			startTransition(3, 2, -15, 0);
			if (gameData != null && gameData.getEntity(0) != null) {
				gameData.getEntity(0).stopAction();
			}
			break;
		case 5:
			if (gameData != null && gameData.getEntity(0) != null) {
				gameData.getEntity(0).stopAction();
			}
			break;
		case 8:
			if (ImageBank.images[10] == null) {
				try {
					ImageBank.images[10] = Image.createImage(ResourceReader.openResource("/res/07.png"));
				} catch (IOException e) {
					// The picture stays unset when it cannot be read.
				}
			}
			break;
		case 17:
			if (ImageBank.images[4] == null) {
				ImageBank.images[4] = ResourceReader.loadImage("/res/img.bin", 4);
			}
			break;
		case 18:
			resetTransition();
			startTransition(3, 2, -15, 0);
			if (gameData != null && gameData.getEntity(0) != null) {
				gameData.getEntity(0).stopAction();
			}
			break;
		case 36:
			if (ImageBank.images[4] == null) {
				ImageBank.images[4] = ResourceReader.loadImage("/res/img.bin", 4);
				initFade(15, 0, 0, 0);
			}
			break;
		case 37:
			resetTransition();
			startTransition(3, 2, -25, 0);
			break;
		default:
			break;
		}
		screenState = state;
		step = 0;
	}

	/**
	 * Quit prompt: step 0 opens a type 3 panel and falls through; yes goes to the more-games
	 * screen, no to the main menu.
	 */
	private void paintQuitConfirm(Graphics graphics) {
		Painter.fillRect(graphics, 0, 0, 240, 320, 0);
		switch (step) {
		case 0:
			closeTransition();
			resetTransition();
			startTransition(3, 3, -10, 855621);
			step++;
			// falls through
		case 1:
			paintTransition(graphics);
			if (panelSettled) {
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(8055531);
				graphics.drawString("是否离开游戏", 120, 320 - gameHost.fontHeight >> 1, 17);
				Painter.drawText(graphics, "是", 0, 320, 12704, 56319, 36);
				Painter.drawText(graphics, "否", 240, 320, 12704, 56319, 40);
			}
			switch (ImageBank.pollKey()) {
			case 65536:
				setState(100);
				break;
			case 131072:
				setState(2);
				break;
			default:
				break;
			}
			gameHost.clearKeys();
			break;
		default:
			break;
		}
	}

	/**
	 * The error screen draws this text.
	 */
	private void showError(Exception e) {
		screenState = 29;
		errorText = e.toString();
	}

	private static void markStartTime() {
		startTime = System.currentTimeMillis() / 1000L;
	}

	/** Restores the play time from hours and minutes. */
	private void setPlayTime(int[] time) {
		elapsedSeconds = (time[0] * 60 + time[1]) * 60;
		markStartTime();
	}

	/**
	 * Scatters the five sparks: x is 105 plus randomBetween(1, 30), y below the given y, plus a
	 * starting red level.
	 */
	private void initSparks(int x, int y, int width, int height) {
		for (int n = 0; n < bursts.length; n++) {
			bursts[n][0] = 105 + Painter.randomBetween(1, 30);
			bursts[n][1] = y + Painter.randomBetween(1, 140);
			bursts[n][2] = Painter.randomBetween(1, 10);
			bursts[n][3] = Painter.randomBetween(1, 150);
		}
	}

	/**
	 * Draws each spark as two 4-pixel dots 8 pixels apart in red of rising intensity; past 255 the
	 * spark respawns dimmer at a new place.
	 */
	private void paintSparks(Graphics graphics, int x, int y, int width, int height) {
		graphics.setClip(0, 0, 240, 320);
		for (int n = 0; n < bursts.length; n++) {
			graphics.setColor(0 | bursts[n][3] << 16);
			graphics.fillArc(bursts[n][0], bursts[n][1], 4, 4, 0, 360);
			graphics.fillArc(bursts[n][0] + 8, bursts[n][1], 4, 4, 0, 360);
			bursts[n][3] = bursts[n][3] + 10;
			if (bursts[n][3] > 255) {
				bursts[n][3] = Painter.randomBetween(1, 75);
				bursts[n][0] = 105 + Painter.randomBetween(1, 30);
				bursts[n][1] = y + Painter.randomBetween(5, 140);
			}
		}
	}

	/**
	 * Places particle index at random in the box; the first ten get the flag in [2] and move left,
	 * the others move right, and all move up.
	 */
	private void resetParticle(int index, int x, int y, int width, int height) {
		particles[index][0] = x + Painter.randomBetween(1, width);
		particles[index][1] = y + Painter.randomBetween(1, height);
		if (index < 10) {
			particles[index][2] = Integer.MIN_VALUE;
		} else {
			particles[index][2] = 0;
		}
		if (particles[index][2] == Integer.MIN_VALUE) {
			particles[index][3] = -Painter.randomBetween(5, 10);
		} else {
			particles[index][3] = Painter.randomBetween(5, 10);
		}
		particles[index][4] = -Painter.randomBetween(5, 10);
		particles[index][5] = ResourceReader.randomInt(particleFrames);
	}

	private void initParticles(int x, int y, int width, int height) {
		for (int n = 0; n < particles.length; n++) {
			resetParticle(n, 96, y, 48, height);
		}
		particleTick = 0;
	}

	/**
	 * Draws and moves on-screen particles. Before the fifth tick only particles 0 to 4 and 10 to
	 * 13 show; particles leaving the screen respawn only during burstPhase 2, so in phase 3 they
	 * drift away.
	 */
	private void paintParticles(Graphics graphics, int x, int y, int width, int height) {
		particleTick++;
		for (int n = 0; n < particles.length; n++) {
			if ((particleTick >= 5 || (n < 5 || n >= 10) && n < 14) && particles[n][0] >= 0 && particles[n][0] <= 240
					&& particles[n][1] >= 0) {
				Animation.get(14).paint(graphics, particles[n][0], particles[n][1], 1 | particles[n][2], particles[n][5], 0);
				particles[n][0] += particles[n][3];
				particles[n][1] += particles[n][4];
				if (burstPhase == 2 && (particles[n][0] < 0 || particles[n][0] > 240 || particles[n][1] < 0)) {
					resetParticle(n, 96, y, 48, height);
				}
				particles[n][5] = (particles[n][5] + 1) % particleFrames;
			}
		}
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws the logo from sprite 40 parts around y; plain adds only the base frame, otherwise
	 * frame 1 pieces are added on both sides.
	 */
	private void paintLogo(Graphics graphics, boolean plain, int y) {
		Painter.fillRect(graphics, 0, 0, 240, 320, 0);
		graphics.drawRegion(backdropSprite.getImage(), backdropSprite.getOffsetX(2), backdropSprite.getOffsetY(2),
				backdropSprite.getFrameWidth(2), backdropSprite.getFrameHeight(2), 7,
				120 - backdropSprite.getFrameWidth(0) / 2,
				y - (backdropSprite.getFrameWidth(2) - backdropSprite.getFrameHeight(0) >> 1), 24);
		graphics.drawRegion(backdropSprite.getImage(), backdropSprite.getOffsetX(2), backdropSprite.getOffsetY(2),
				backdropSprite.getFrameWidth(2), backdropSprite.getFrameHeight(2), 4,
				120 + backdropSprite.getFrameWidth(0) / 2,
				y - (backdropSprite.getFrameWidth(2) - backdropSprite.getFrameHeight(0) >> 1), 20);
		backdropSprite.draw(graphics, 120 + backdropSprite.getFrameWidth(2) / 2, y, -1073741822);
		backdropSprite.draw(graphics, 120 - backdropSprite.getFrameWidth(2) / 2, y + backdropSprite.getFrameHeight(0), 2);
		if (plain) {
			backdropSprite.draw(graphics, 120 - backdropSprite.getFrameWidth(0) / 2, y, 0);
			return;
		}
		backdropSprite.draw(graphics, 120 - backdropSprite.getFrameWidth(0) / 2, y, 0);
		backdropSprite.draw(graphics, 120 - backdropSprite.getFrameWidth(0) / 2 + 6, y + 9, 1);
		backdropSprite.draw(graphics, 120 + backdropSprite.getFrameWidth(1), y + 9, -2147483647);
	}

	/** Covers the screen with black at the given opacity (0..15, ARGB 4444). */
	private void paintFade(Graphics graphics, short level) {
		if (level < 0) {
			level = 0;
		}
		if (level > 15) {
			level = 15;
		}
		graphics.setClip(0, 0, 240, 320);
		// The level goes in the alpha nibble of the 4444 pixel; the band is drawn 17 times, 340
		// pixels, which covers the 320-pixel screen.
		short color = (short) ((short) (level << 12) | fillColor);
		for (int n = 0; n < pixelRow.length; n++) {
			pixelRow[n] = color;
		}
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		for (int n = 0; n < 17; n++) {
			directGraphics.drawPixels(pixelRow, true, 0, 240, 0, n * 20, 240, 20, 0, 4444);
		}
	}

	/**
	 * Restarts a fade at 0 with target 225 and step 15; the parameters are not read.
	 */
	private void initFade(int unusedA, int unusedB, int unusedC, int unusedD) {
		fadeProgress = 0;
		fadeTarget = 225;
		fadeStep = fadeTarget / 15;
		fillColor = 0;
		pixelRow = null;
		pixelRow = new short[4800];
	}

	/**
	 * Each frame adds 15 and draws level 15 - progress / 15, from 14 down to 0; it reports done on
	 * the fifteenth frame.
	 */
	private boolean fadeIn(Graphics graphics) {
		fadeProgress += fadeStep;
		paintFade(graphics, (short) (15 - fadeProgress / fadeStep));
		if (fadeProgress >= fadeTarget) {
			return true;
		}
		return false;
	}

	/**
	 * Three times as fast: levels 3, 6, 9, 12, 15, then done on the sixth frame, once progress 270
	 * passes 225.
	 */
	private boolean fadeOut(Graphics graphics) {
		fadeProgress += fadeStep * 3;
		paintFade(graphics, (short) (fadeProgress / fadeStep));
		if (fadeProgress > fadeTarget) {
			return true;
		}
		return false;
	}

	/**
	 * Story screen; drawPanel, running in state 35, scrolls the text.
	 */
	private void paintStory(Graphics graphics) {
		drawScreenFrame(graphics, "", true, gameHost.fontHeight << 1, false);
		Painter.drawText(graphics, "跳过", 230, 310, 0, 7923455, 40);
	}

	private void paintThanks(Graphics graphics) {
		drawScreenFrame(graphics, "", true, gameHost.fontHeight << 1, false);
		Painter.drawText(graphics, "跳过", 230, 310, 0, 7923455, 40);
	}

	/**
	 * Splits text greedily by character into lines no wider than width. Returns null for null
	 * text; the array is sized from a total-width estimate and trimmed when fewer lines are used.
	 */
	public final String[] wrapText(String text, Font font, int width) {
		if (text == null) {
			return null;
		}
		// The loop stops only after a line reaches lineWidth, so a line can pass it by one
		// character; the charWidth margin keeps that within width. Example: width 180 with
		// charWidth 12 gives 168.
		int lineWidth = width - charWidth;
		int length = text.length();
		wrappedLineCount = font.substringWidth(text, 0, length) / lineWidth + 1;
		String[] lines = new String[wrappedLineCount];
		int count = 0;
		int start = 0;
		int end = 0;
		while (end <= length) {
			int substringWidth;
			do {
				substringWidth = font.substringWidth(text, start, end - start);
				end++;
			} while (substringWidth < lineWidth && end <= length);
			// The substring up to end - 1 is the last one measured, whose width reached lineWidth
			// or which ends the text.
			lines[count] = text.substring(start, end - 1);
			start = end - 1;
			count++;
		}
		if (count < lines.length) {
			String[] trimmed = new String[count];
			for (int n = 0; n < count; n++) {
				trimmed[n] = lines[n];
			}
			return trimmed;
		}
		return lines;
	}

	public final void paintBlankFrame(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		drawScreenFrame(graphics, "", true, 38, false);
	}

	/**
	 * Shop menu (state 40): step 0 sets the list layout, step 1 draws rows at y = 40 * (row + 2);
	 * key 65536 opens screenManager in mode 1 to 3, and key 131072 returns to the in-game menu.
	 */
	private void paintShopMenu(Graphics graphics) {
		switch (step) {
		case 0:
			listOffset = 37;
			panelPad = 30;
			titleY = gameHost.fontHeight << 1;
			iconY = 160 + panelPad + 30;
			rowHeight = 18;
			cursor = 0;
			listX = 20;
			scrollTop = 0;
			scrollPhase = 0;
			quantityChanged = false;
			canIncrement = true;
			rowStartY = gameHost.fontHeight + 10 + listOffset;
			listSpan = 160 + panelPad - (gameHost.fontHeight + 10) - listOffset;
			visibleRows = listSpan / (gameHost.fontHeight + rowHeight) + 1;
			if (visibleRows > shopOptions.length) {
				visibleRows = shopOptions.length;
			}
			step++;
			return;
		case 1:
			graphics.setClip(0, 0, 240, 320);
			Painter.fillRect(graphics, 0, 0, 240, 320, 0);
			drawScreenFrame(graphics, "", true, 38, false);
			for (int row = scrollTop; row < scrollTop + visibleRows; row++) {
				if (row == cursor) {
					graphics.setColor(7416412);
					graphics.fillRect(0, 40 * (row + 2) - gameHost.fontHeight, 240, gameHost.fontHeight);
				}
				graphics.setColor(MessageBox.textColor);
				graphics.drawString(shopOptions[row], 120, 40 * (row + 2), 33);
			}
			Painter.drawText(graphics, "是", 0, 315, 0, MessageBox.textColor, 36);
			Painter.drawText(graphics, "否", 240, 315, 0, MessageBox.textColor, 40);
			switch (ImageBank.pollKey()) {
			case 4:
				if (!confirmPending) {
					if (cursor > 1 && cursor <= shopOptions.length - 3 && scrollTop > 0) {
						scrollTop--;
					}
					cursor--;
					if (cursor < 0) {
						cursor = 0;
						break;
					}
					scrollPhase = 0;
				}
				break;
			case 8:
				if (!confirmPending) {
					if (cursor >= 1 && cursor < shopOptions.length - 2 && scrollTop < shopOptions.length - visibleRows) {
						scrollTop++;
					}
					cursor++;
					if (cursor > shopOptions.length - 1) {
						cursor = shopOptions.length - 1;
						break;
					}
					scrollPhase = 0;
				}
				break;
			case 65536:
				switch (cursor) {
				case 0:
					screenManager.open(1, gameHost.getScreen(), MessageBox.textColor);
					break;
				case 1:
					screenManager.open(2, gameHost.getScreen(), MessageBox.textColor);
					break;
				case 2:
					screenManager.open(3, gameHost.getScreen(), MessageBox.textColor);
					break;
				default:
					break;
				}
				screenState = 50;
				break;
			case 131072:
				setState(3);
				break;
			default:
				break;
			}
			gameHost.clearKeys();
			gameHost.releaseKeys();
			break;
		default:
			break;
		}
	}

	/**
	 * More-games screen: confirm tries the platform request and exits when the platform asks for
	 * it or when entered from the quit prompt (state 100); key 131072 exits at once.
	 */
	private void paintMoreGames(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.drawString("更多精彩游戏", 120, (320 - gameHost.fontHeight) / 2 - gameHost.fontHeight - 3, 17);
		graphics.drawString("尽在游戏频道", 120, (320 - gameHost.fontHeight) / 2, 17);
		graphics.drawString("确认", 0, 315, 36);
		graphics.drawString("退出", 240, 315, 40);
		switch (ImageBank.pollKey()) {
		case 65536:
			try {
				if (((MIDlet) gameHost.midlet).platformRequest(new StringBuffer()
						.append("http://games.example/sms/more.php?id=")
						.append(((MIDlet) gameHost.midlet).getAppProperty("AppID")).append("&from=")
						.append(((MIDlet) gameHost.midlet).getAppProperty("SINA_CHANNEL_1ST")).toString())) {
					((MIDlet) gameHost.midlet).notifyDestroyed();
					break;
				}
				if (screenState == 100) {
					((MIDlet) gameHost.midlet).notifyDestroyed();
				}
				break;
			} catch (Exception e) {
				break;
			}
		case 131072:
			((MIDlet) gameHost.midlet).notifyDestroyed();
			break;
		default:
			break;
		}
		gameHost.clearKeys();
	}

	/**
	 * Rating screen: keys 4 and 8 wrap the choice through the five labels, key 65536 opens
	 * screenManager in mode 7, and key 131072 returns to the main menu without resetting step.
	 */
	private void paintRating(Graphics graphics) {
		// The shift binds after the subtraction: (320 - 125) >> 1 = 97, so the five rows start at
		// y 97.
		int top = 320 - ratingTexts.length * 25 >> 1;
		drawScreenFrame(graphics, "玩家评分", true, 38, false);
		for (int n = 0; n < 5; n++) {
			graphics.setColor(12189438);
			graphics.drawRect(45, top + n * 25, 13, 13);
			graphics.drawString(ratingTexts[n], 61, top + n * 25, 20);
		}
		graphics.drawString("此条信息免费", 120, top - 25, 17);
		graphics.fillRect(48, top + ratingIndex * 25 + 3, 8, 8);
		Painter.drawText(graphics, "发送", 0, 320, 8891, 8191743, 36);
		Painter.drawText(graphics, "返回", 240, 320, 8891, 8191743, 40);
		switch (ImageBank.pollKey()) {
		case 4:
			ratingIndex--;
			if (ratingIndex < 0) {
				ratingIndex = ratingTexts.length - 1;
			}
			break;
		case 8:
			ratingIndex++;
			if (ratingIndex > ratingTexts.length - 1) {
				ratingIndex = 0;
			}
			break;
		case 65536:
			screenManager.open(7, gameHost.getScreen(), 12189438);
			break;
		case 131072:
			screenState = 2;
			break;
		default:
			break;
		}
		gameHost.releaseKeys();
		gameHost.clearKeys();
	}
}
