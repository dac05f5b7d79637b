/*
 * Full-screen MIDP canvas that hands painting to a GameScreen, runs a timed logo sequence, turns
 * key presses into bit masks and moves a camera. Camera values scrollX, scrollY and the scroll
 * target are fixed point with 10 fractional bits; loadStage snaps the camera to the actor,
 * scrollToStage steps toward the actor or a target set by setTarget, and both finish in
 * clampCamera. keyPressed writes each mask to keyState and to a static three-slot ring queue read
 * by pollKey, and passes the two soft keys straight to the scene. drawSplash advances through
 * phases 0 to 4 on successive calls, each logo phase lasting over 1700 ms.
 */
package com.obvilio.engine;

import com.obvilio.sprite.Sprite;
import com.obvilio.sprite.GameScreen;
import com.obvilio.util.ResourceReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布类 (GameCanvas)
 * <p>
 * 继承 J2ME Canvas，负责:
 * <ul>
 *   <li>屏幕滚动控制</li>
 *   <li>键盘输入事件处理</li>
 *   <li>启动画面显示</li>
 *   <li>绘制分发到 GameScreen</li>
 * </ul>
 */
public final class GameCanvas extends Canvas {

	// ==================== 静态资源 ====================

	/** 启动画面Logo图片数组 (4张) */
	public static Image[] logoImages = new Image[4];

	// ==================== 键盘状态 ====================

	/** 键盘事件队列缓冲区 (3个槽位的环形缓冲) */
	private static int[] keyQueue = new int[3];
	/** 队列头索引 */
	private static int queueHead = 0;
	/** 队列尾索引 */
	private static int queueTail = 0;
	/** 当前键盘状态位掩码 */
	private int keyState;

	// ==================== 屏幕滚动 ====================

	/** X方向滚动偏移 (定点数, 低10位为小数) */
	public int scrollX;
	/** Y方向滚动偏移 (定点数, 低10位为小数) */
	public int scrollY;

	// ==================== 字体信息 ====================

	/** 当前字体高度 */
	public static int fontHeight;

	/** 启动画面阶段: 0:加载 1:Logo1 2:Logo2(含名字) 3:Logo3 4:进入游戏 */
	private int splashPhase;
	/** 绘制标志 */
	private boolean painting;
	/** 当前时间戳（毫秒） */
	private long now;
	/** 阶段开始时间戳（毫秒） */
	private long phaseStart;

	/** 滚动标志 */
	private boolean scrolling;
	/** 滚动起始X坐标 */
	private int startX;
	/** 滚动起始Y坐标 */
	private int startY;
	/** X方向滚动速度 */
	private int velocityX;
	/** Y方向滚动速度 */
	private int velocityY;
	/** 滚动目标X坐标 */
	private int targetX;
	/** 滚动目标Y坐标 */
	private int targetY;

	/** 游戏屏幕管理器 */
	private GameScreen scene;
	/** MIDlet 引用 */
	public GameMIDlet midlet;
	/** 当前图形上下文引用 */
	public static Graphics graphics;

	// ==================== 构造函数 ====================

	/**
	 * 构造函数
	 * @param midlet MIDlet 引用
	 */
	protected GameCanvas(GameMIDlet midlet) {
		this.setFullScreenMode(true);
		scene = new GameScreen(this);
		this.midlet = midlet;
		painting = false;
		// These equal 176 << 10 and 188 << 10 in the 10-bit fixed point used for scrolling; they
		// are passed to the actor whenever the camera position is derived from it.
		startX = 180224;
		startY = 192512;
	}

	// ==================== 滚动控制 ====================

	/**
	 * 判断当前是否已在指定视口中居中
	 *
	 * @param viewportWidth  视口宽度 (像素)
	 * @param viewportHeight 视口高度 (像素)
	 * @return 如果滚动到目标位置返回true
	 */
	public final boolean isCentered(int viewportWidth, int viewportHeight) {
		// Compares whole pixels only, against the target clamped to the same range clampCamera
		// enforces, so a target beyond an edge still counts as reached once the camera rests at
		// that edge.
		int curX = this.scrollX >> 10;
		int curY = this.scrollY >> 10;
		int tX = this.targetX >> 10;
		// Upper bounds work out to viewportWidth - 179 and viewportHeight - 165; with
		// viewportWidth 400 a target of 300 px clamps to 221.
		tX = Math.min(tX, viewportWidth - 176 - 3);
		tX = Math.max(tX, 3);
		int tY = this.targetY >> 10;
		tY = Math.min(tY, viewportHeight - 188 + 32 - 3 - 6);
		tY = Math.max(tY, 3);
		if (curX == tX && curY == tY)
			return true;
		return false;
	}

	/**
	 * 设置滚动目标坐标
	 *
	 * @param targetColX 目标列坐标
	 * @param targetRowY 目标行坐标
	 */
	public final void setTarget(int targetColX, int targetRowY) {
		// Coordinates must use the same 10-bit fixed point as scrollX and scrollY; the target
		// stays in force until stopScroll.
		this.targetX = targetColX;
		this.targetY = targetRowY;
		this.scrolling = true;
	}

	/**
	 * 停止滚动
	 */
	public final void stopScroll() {
		this.scrolling = false;
	}

	// ==================== 绘制 ====================

	/**
	 * Canvas 绘制回调 - 设置字体后分发到 GameScreen
	 *
	 * @param g 图形上下文
	 */
	public final void paint(Graphics g) {
		this.painting = true;
		/* 设置默认字体 */
		g.setFont(Font.getFont(0, 0, 8));
		GameCanvas.fontHeight = g.getFont().getHeight();
		this.scene.render(g);
		this.painting = false;
	}

	// ==================== 场景滚动 ====================

	/**
	 * 场景装载时初始化滚动参数 (立即定位到目标)
	 */
	public final void loadStage(Sprite actor, int viewportWidth, int viewportHeight) {
		// Cancels any target so the camera follows the actor, and clears the velocities so
		// scrolling starts from rest.
		this.scrolling = false;
		this.scrollX = actor.getDrawX(this.startX);
		this.scrollY = actor.getDrawY(this.startY);
		this.velocityY = 0;
		this.velocityX = 0;
		this.clampCamera(viewportWidth, viewportHeight);
	}

	/**
	 * 平滑滚动到目标位置 (每帧调用一次)
	 */
	public final void scrollToStage(Sprite actor, int viewportWidth, int viewportHeight) {
		int targetDrawX;
		int targetDrawY;
		if (this.scrolling) {
			targetDrawX = this.targetX;
			targetDrawY = this.targetY;
		} else {
			targetDrawX = actor.getDrawX(this.startX);
			targetDrawY = actor.getDrawY(this.startY);
		}
		// Velocity is rebuilt from zero each call, so speed never accumulates across frames.
		this.velocityY = 0;
		this.velocityX = 0;

		/* X方向: 大距离匀速移动, 小距离直接定位 */
		if (this.scrollX < targetDrawX) {
			// 10240 is 10 pixels: gaps over 10 px move exactly 10 px per call and smaller gaps
			// snap. Example: from 0 to 25 px the camera goes to 10, 20, then snaps to 25.
			if (targetDrawX - this.scrollX > 10240) {
				this.velocityX = 10240;
			} else {
				this.scrollX = targetDrawX;
			}
		} else if (this.scrollX > targetDrawX) {
			if (this.scrollX - targetDrawX > 10240) {
				this.velocityX = -10240;
			} else {
				this.scrollX = targetDrawX;
			}
		}

		/* Y方向 */
		if (this.scrollY < targetDrawY) {
			if (targetDrawY - this.scrollY > 10240) {
				this.velocityY = 10240;
			} else {
				this.scrollY = targetDrawY;
			}
		} else if (this.scrollY > targetDrawY) {
			if (this.scrollY - targetDrawY > 10240) {
				this.velocityY = -10240;
			} else {
				this.scrollY = targetDrawY;
			}
		}

		// Clamping after the move also drops the fraction bits.
		this.scrollX += this.velocityX;
		this.scrollY += this.velocityY;
		this.clampCamera(viewportWidth, viewportHeight);
	}

	/**
	 * 限制摄像机范围，确保始终在合法视口内
	 *
	 * @param viewportWidth  视口宽度 (像素)
	 * @param viewportHeight 视口高度 (像素)
	 */
	private final void clampCamera(int viewportWidth, int viewportHeight) {
		// Works in whole pixels and writes back with the fraction cleared. Math.max runs last, so
		// a viewport narrower than 182 px pins the camera at x = 3.
		int x = this.scrollX >> 10;
		x = Math.min(x, viewportWidth - 176 - 1 - 2);
		x = Math.max(x, 3);
		int y = this.scrollY >> 10;
		y = Math.min(y, viewportHeight - 188 + 32 - 1 - 2 - 6);
		y = Math.max(y, 3);
		this.scrollX = x << 10;
		this.scrollY = y << 10;
	}

	// ==================== 启动画面 ====================

	/**
	 * 绘制启动画面 (Logo动画)
	 *
	 * @param g 图形上下文
	 */
	public final void drawSplash(Graphics g) {
		GameCanvas.graphics = g;
		// Every phase draws on the full 176 by 220 screen.
		g.setClip(0, 0, 176, 220);

		// Phase 0 does all loading in one call and draws nothing; the timer starts after loading,
		// so load time does not shorten the first logo.
		if (this.splashPhase == 0) {
			/* 阶段0: 加载资源 */
			this.scene.loadResources();
			for (int i = 0; i < 4; i++) {
				GameCanvas.logoImages[i] = ResourceReader.loadImage("/res/logo.bin", i);
			}
			this.splashPhase++;
			this.phaseStart = System.currentTimeMillis();
		} else if (this.splashPhase == 1) {
			/* 阶段1: 显示第一张Logo */
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 176, 220);
			g.drawImage(GameCanvas.logoImages[0], 88, (220 - GameCanvas.logoImages[0].getHeight()) / 2,
					Graphics.TOP | Graphics.HCENTER);
			this.now = System.currentTimeMillis();
			// Each logo image is set to null as its phase ends so it can be reclaimed; later
			// phases never touch it again.
			if (this.now - this.phaseStart > 1700L) {
				this.splashPhase++;
				this.phaseStart = System.currentTimeMillis();
				GameCanvas.logoImages[0] = null;
			}
		} else if (this.splashPhase == 2) {
			/* 阶段2: 厂商Logo + 名字 */
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 176, 220);
			// Image 1 sits in the top-left corner, image 2 is centered vertically, and the text
			// sits 2 px below image 2.
			g.drawImage(GameCanvas.logoImages[1], 6, 6, Graphics.TOP | Graphics.LEFT);
			g.drawImage(GameCanvas.logoImages[2], 88, (220 - GameCanvas.logoImages[2].getHeight()) / 2,
					Graphics.TOP | Graphics.HCENTER);
			g.setColor(155, 166, 173);
			g.drawString("示例公司代理发行", 88,
					(220 - GameCanvas.logoImages[2].getHeight()) / 2 + GameCanvas.logoImages[2].getHeight() + 2,
					Graphics.TOP | Graphics.HCENTER);
			this.now = System.currentTimeMillis();
			if (this.now - this.phaseStart > 1700L) {
				this.splashPhase++;
				this.phaseStart = System.currentTimeMillis();
				GameCanvas.logoImages[1] = null;
				GameCanvas.logoImages[2] = null;
			}
		} else if (this.splashPhase == 3) {
			/* 阶段3: 第四张Logo */
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 176, 220);
			g.drawImage(GameCanvas.logoImages[3], (176 - GameCanvas.logoImages[3].getWidth()) / 2,
					(220 - GameCanvas.logoImages[3].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			this.now = System.currentTimeMillis();
			// Phase 3 ends on a black screen without restarting the timer; phase 4 never changes
			// here, so every later call goes to scene.beginIntro.
			if (this.now - this.phaseStart > 1700L) {
				this.splashPhase++;
				GameCanvas.logoImages[3] = null;
				g.setColor(0);
				g.fillRect(0, 0, 176, 220);
			}
		} else if (this.splashPhase == 4) {
			/* 阶段4: 进入游戏 */
			this.scene.beginIntro();
		}
	}

	// ==================== 键盘输入 ====================

	/**
	 * 按键按下事件处理
	 * <p>
	 * 支持方向键、数字键、* 键、# 键与左右软键。
	 * 左右软键直接转发到GameScreen处理。
	 *
	 * @param keyCode 按键代码
	 */
	public final void keyPressed(int keyCode) {
		// Unlisted key codes leave 0, which is still queued.
		keyState = 0;
		switch (keyCode) {
			case -7:
				// 右软键
				keyState = 0x20000;
				break;
			case -6:
				// 左软键
				keyState = 0x10000;
				break;
			// Direction keys accept three codes each: the negative device code, the Canvas
			// game-action constant (1 up, 2 left, 5 right, 6 down) and the ASCII digit; fire is -5
			// or '5'.
			case -5:
			case 53:
				keyState = 0x10;
				break;
			case -4:
			case 5:
			case 54:
				keyState = 0x2;
				break;
			case -3:
			case 2:
			case 52:
				keyState = 0x1;
				break;
			case -2:
			case 6:
			case 56:
				keyState = 0x8;
				break;
			case -1:
			case 1:
			case 50:
				keyState = 0x4;
				break;
			case 35:
				keyState = 0x40;
				break;
			case 42:
				keyState = 0x20;
				break;
			// 48 to 57 are ASCII '0' to '9'; the digits not used for directions each get their own
			// bit, as do '#' (35) and '*' (42).
			case 48:
				keyState = 0x80;
				break;
			case 49:
				keyState = 0x100;
				break;
			case 51:
				keyState = 0x400;
				break;
			case 55:
				keyState = 0x2000;
				break;
			case 57:
				keyState = 0x8000;
				break;
		}

		/* 写入事件队列 */
		GameCanvas.keyQueue[queueHead] = keyState;
		queueHead++;
		if (queueHead >= 3)
			queueHead = 0;
		if (queueHead == queueTail) {
			queueTail++;
			if (queueTail >= 3)
				queueTail = 0;
		}

		/* 左右软键转发到GameScreen */
		if (keyState == 0x10000) {
			this.scene.handleInput();
			return;
		}
		if (keyState == 0x20000) {
			this.scene.handleBack();
			return;
		}
	}

	/**
	 * 按键释放事件处理
	 *
	 * @param keyCode 按键代码
	 */
	public final void keyReleased(int keyCode) {
		// Only the current mask is cleared; queued presses stay for pollKey.
		keyState = 0;
	}

	/**
	 * 清空键盘事件队列
	 */
	public final void resetKeys() {
		// Equal indices mean empty; old slot contents are overwritten by later presses.
		GameCanvas.queueTail = 0;
		GameCanvas.queueHead = 0;
	}

	/**
	 * 从队列中获取一个按键事件
	 *
	 * @return 按键状态值，队列为空返回0
	 */
	public final int pollKey() {
		// An empty queue and a queued unmapped key both return 0.
		if (queueHead == queueTail)
			return 0;
		int sendValue = GameCanvas.keyQueue[queueTail];
		queueTail++;
		if (queueTail == 3)
			queueTail = 0;
		return sendValue;
	}

	/**
	 * 获取当前键盘状态位掩码
	 *
	 * @return 当前按键位掩码
	 */
	public final int getKeyState() {
		return keyState;
	}

	/**
	 * 清空当前按键状态
	 */
	public final void clearKeyState() {
		keyState = 0;
	}

	/**
	 * 隐藏通知回调
	 */
	protected final void hideNotify() {
		// Runs whenever the platform hides the canvas.
		this.scene.updateChapter2();
	}
}
