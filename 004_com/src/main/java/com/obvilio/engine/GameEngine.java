/*
 * Drives a full-screen canvas: it runs a staged splash and loading sequence, hands painting to a
 * GameScreen controller, turns key and touch input into game key bits, and moves a fixed-point
 * camera toward an actor or a target. Each input becomes a bit value that is kept both as the
 * current keyState and in a small static ring buffer that pollKey drains; the two soft-key bits
 * also call the controller at once. updateCamera picks a goal from the lock flags, steps toward
 * it, clamps to the map and may add a shake, and clampCamera records whether the camera moved
 * since its previous call.
 */
package com.obvilio.engine;

import com.nokia.mid.ui.FullCanvas;
import com.obvilio.actor.GameScreen;
import com.obvilio.actor.Sprite;
import com.obvilio.util.Marker;
import com.obvilio.util.ResourceReader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for a 240x320 screen. Camera positions are fixed point with 10 fractional bits (x << 10).
 * cameraX holds the camera x and cameraY the camera y.
 */
public final class GameEngine extends FullCanvas {
	
	public int cameraX;
	public int cameraY;
	private int defaultCameraX;
	public int focusOffset;
	private int scrollDeltaX;
	public int scrollDeltaY;
	/**
	 * Clamped camera x from the latest updateCamera, taken before any shake offset is added.
	 */
	public static int cameraXSnapshot;
	private int lastCameraX;
	private int lastCameraY;
	public boolean cameraStill;
	public boolean cameraYStill;
	private int targetX;
	private int targetY;
	private boolean hasTargetLock;
	private boolean lockYToTarget;
	private boolean lockXToTarget;
	/**
	 * Splash stage for drawLoadingScreen: 0 loads, 1 to 3 each show an image for over 1700 ms, and
	 * 4 finishes setup.
	 */
	private int loadStage;
	private int keyState;
	public int fontHeight;
	private boolean painting;
	private long currentTime;
	private long stageStartTime;
	public static Image[] images = new Image[12];
	public static Image[] tileImages = new Image[3];
	/**
	 * Static, so all instances share one queue; keyHead is the next write slot and keyTail the
	 * next read slot, and equal indices mean empty.
	 */
	private static int[] keyBuffer = new int[3];
	private static int keyHead = 0;
	private static int keyTail = 0;
	public GameMIDlet midlet;
	private GameScreen controller;
	public Font font;
	private int animFrames;
	private boolean animating;
	private boolean animLooping;
	private boolean hidden;
	/**
	 * Soft-key touch rectangles, set at loading stage 4; until then they are all 0 and
	 * pointerPressed matches nothing.
	 */
	private int zoneLeft;
	private int zoneRight;
	private int zoneTop;
	private int zoneBottom;
	private int zone2Left;
	private int zone2Right;
	private int zone2Top;
	private int zone2Bottom;
	
	protected GameEngine(GameMIDlet midlet) {
		super();
		setFullScreenMode(true);
		// Screen size in fixed point (240 and 320 pixels shifted by 10), passed to the actor's
		// leftOf and topOf to get the follow position.
		this.defaultCameraX = 240 << 10;
		this.focusOffset = 320 << 10;
		this.midlet = midlet;
		this.controller = new GameScreen(this);
		this.painting = false;
		new Marker(true);
	}
	
	/**
	 * Locks both axes; updateCamera checks this flag first, so it overrides the other locks.
	 */
	public final void setTarget(int x, int y) {
		this.targetX = x;
		this.targetY = y;
		this.hasTargetLock = true;
	}
	
	/**
	 * X heads for targetX while Y follows the actor; the full lock is cleared so that this case
	 * applies.
	 */
	public final void setTargetX(int x) {
		this.targetX = x;
		this.hasTargetLock = false;
		this.lockYToTarget = true;
	}
	
	/**
	 * Holds Y at the camera's current y while X follows the actor.
	 */
	public final void lockYToCurrent() {
		this.targetY = this.cameraY;
		this.lockXToTarget = true;
	}
	
	public final boolean isStationary() {
		return this.cameraStill;
	}
	
	public final void clearTargetLocks() {
		this.hasTargetLock = false;
		this.lockYToTarget = false;
	}
	
	public final void unlockY() {
		this.lockXToTarget = false;
	}
	
	public final boolean isTargetLocked() {
		return this.hasTargetLock;
	}
	
	public final boolean isYLocked() {
		return this.lockYToTarget;
	}
	
	public final boolean isXLocked() {
		return this.lockXToTarget;
	}
	
	/**
	 * Font.getFont(0, 0, 8) is the system face, plain style, small size. The font and fontHeight
	 * are refreshed on every paint, so they stay unset until the first paint.
	 */
	public final void paint(Graphics g) {
		this.painting = true;
		g.setFont(Font.getFont(0, 0, 8));
		this.font = g.getFont();
		this.fontHeight = g.getFont().getHeight();
		this.controller.paint(g);
		this.painting = false;
	}
	
	/**
	 * Drops all locks and puts the camera on the actor's follow position at once, with no
	 * stepping.
	 */
	public final void init(Sprite actor, int mapWidth, int mapHeight) {
		this.hasTargetLock = false;
		this.lockYToTarget = false;
		this.lockXToTarget = false;
		this.cameraX = actor.leftOf(this.defaultCameraX);
		this.cameraY = actor.topOf(this.focusOffset);
		this.scrollDeltaY = 0;
		this.scrollDeltaX = 0;
		this.clampCamera(mapWidth, mapHeight);
	}
	
	public final void startAnimation(int frames) {
		if(!this.animating) {
			this.animFrames = frames;
			this.animating = true;
		}
	}
	
	public final void startLoop() {
		this.animLooping = true;
		this.animating = true;
		this.animFrames = 4;
	}
	
	public final void stopAnimation() {
		this.animLooping = false;
		this.animating = false;
	}
	
	public final void updateCamera(Sprite actor, int mapWidth, int mapHeight) {
		int goalX = 0;
		int goalY = 0;
		// Lock precedence: the full target lock wins, then lockYToTarget, then lockXToTarget; with
		// none set, both axes follow the actor.
		if(this.hasTargetLock) {
			goalX = this.targetX;
			goalY = this.targetY;
		} else if(this.lockYToTarget) {
			goalX = this.targetX;
			goalY = actor.topOf(this.focusOffset);
		} else if(this.lockXToTarget) {
			goalX = actor.leftOf(this.defaultCameraX);
			goalY = this.targetY;
		} else {
			goalX = actor.leftOf(this.defaultCameraX);
			goalY = actor.topOf(this.focusOffset);
		}

		this.scrollDeltaY = 0;
		this.scrollDeltaX = 0;
		// scroll at most 15 pixels (fixed point 10 bits) per step
		if(this.cameraX < goalX) {
			if(goalX - this.cameraX > 15360) {
				this.scrollDeltaX = 15360;
			} else {
				this.cameraX = goalX;
			}
		} else if(this.cameraX > goalX) {
			if(this.cameraX - goalX > 15360) {
				this.scrollDeltaX = -15360;
			} else {
				this.cameraX = goalX;
			}
		}

		if(this.cameraY < goalY) {
			if(goalY - this.cameraY > 15360) {
				this.scrollDeltaY = 15360;
			} else {
				this.cameraY = goalY;
			}
		} else if(this.cameraY > goalY) {
			if(this.cameraY - goalY > 15360) {
				this.scrollDeltaY = -15360;
			} else {
				this.cameraY = goalY;
			}
		}

		this.cameraX += this.scrollDeltaX;
		this.cameraY += this.scrollDeltaY;
		this.clampCamera(mapWidth, mapHeight);
		cameraXSnapshot = this.cameraX;
		// The shake is added after the clamp and the snapshot, so the camera can sit 2 pixels past
		// the clamped range this frame, and the next update starts from there.
		if(this.animating) {
			// shake the camera by two pixels
			int phase;
			switch(phase = this.animFrames % 4) {
			case 0:
				this.cameraX += 2048;
				this.cameraY -= 2048;
				break;
			case 1:
				this.cameraX -= 2048;
				this.cameraY += 2048;
				break;
			case 2:
				this.cameraX -= 2048;
				this.cameraY -= 2048;
				break;
			case 3:
				this.cameraX += 2048;
				this.cameraY += 2048;
			}

			// Non-looping: a start value of 2 plays phases 2, 1 and 0 and then stops, so N gives N
			// + 1 shakes. Looping cycles through phases 0, 3, 2, 1 as the count wraps back to 4.
			if(!this.animLooping) {
				if(--this.animFrames < 0) {
					this.animating = false;
				}
			} else if(--this.animFrames <= 0) {
				this.animFrames = 4;
			}
		}

	}
	
	/**
	 * Works in whole pixels and drops the fraction. x is limited to 0..mapWidth-241 and y to
	 * 0..mapHeight-288; the lower bound is applied last, so a map narrower than 241 pixels pins x
	 * to 0. A 480-wide map caps x at 239 pixels.
	 */
	private final void clampCamera(int mapWidth, int mapHeight) {
		int x = this.cameraX >> 10;
		int y = this.cameraY >> 10;
		x = Math.min(x, mapWidth - 240 - 1);
		x = Math.max(x, 0);
		y = Math.min(y, mapHeight - 320 - 1 + 33);
		y = Math.max(y, 0);
		this.cameraX = x << 10;
		this.cameraY = y << 10;
		if(this.lastCameraY == this.cameraY) {
			this.cameraYStill = true;
		} else {
			this.cameraYStill = false;
		}

		if(this.lastCameraX == this.cameraX && this.lastCameraY == this.cameraY) {
			this.cameraStill = true;
		} else {
			this.cameraStill = false;
		}

		this.lastCameraX = this.cameraX;
		this.lastCameraY = this.cameraY;
	}
	
	public final void drawLoadingScreen(Graphics g) {
		g.setClip(0, 0, 240, 320);
		// All loading happens in one call, and the timer starts only afterwards, so the first
		// splash still gets its full time.
		if(this.loadStage == 0) {
			this.controller.loadResources();

			for(int index = 0; index < 4; ++index) {
				images[index] = ResourceReader.loadImage("/res/img.bin", index);
			}

			++this.loadStage;
			this.stageStartTime = System.currentTimeMillis();
		} else {
			if(this.loadStage == 1) {
				// 16777215 is white; anchor 17 centres the image horizontally at its top edge.
				g.setColor(16777215);
				g.fillRect(0, 0, 240, 320);
				g.drawImage(images[0], 240 / 2,
						(320 - images[0].getHeight()) / 2, 17);
				this.currentTime = System.currentTimeMillis();
				if(this.currentTime - this.stageStartTime > 1700L) {
					++this.loadStage;
					this.stageStartTime = System.currentTimeMillis();
					images[0] = null;
				}
			} else if(this.loadStage == 2) {
				g.setColor(16777215);
				g.fillRect(0, 0, 240, 320);
				g.drawImage(images[1], 6, 6, 20);
				g.drawImage(images[2], 240 / 2,
						(320 - images[2].getHeight()) / 2, 17);
				g.setColor(155, 166, 173);
				g.drawString("示例公司代理发行",
						240 / 2,
						(320 - images[2].getHeight()) / 2
								+ images[2].getHeight() + 2, 17);
				this.currentTime = System.currentTimeMillis();
				if(this.currentTime - this.stageStartTime > 1700L) {
					++this.loadStage;
					this.stageStartTime = System.currentTimeMillis();
					images[1] = null;
					images[2] = null;
				}
			} else if(this.loadStage == 3) {
				g.setColor(16777215);
				g.fillRect(0, 0, 240, 320);
				g.drawImage(images[3], (240 - images[3].getWidth()) / 2,
						(320 - images[3].getHeight()) / 2, 20);
				this.currentTime = System.currentTimeMillis();
				if(this.currentTime - this.stageStartTime > 1700L) {
					++this.loadStage;
					images[3] = null;
				}
			} else if(this.loadStage == 4) {
				images[5] = ResourceReader.loadImage("/res/img.bin", 5);
				images[6] = ResourceReader.loadImage("/res/img.bin", 6);
				images[7] = ResourceReader.loadImage("/res/img.bin", 7);
				images[11] = ResourceReader.loadImage("/res/img.bin", 11);
				this.controller.startIntro();
				// touch zones for the soft keys, sized from the font
				int buttonSize = g.getFont().charWidth('\u6c49') << 1;
				// Each zone is 4 button sizes wide and 2 tall, in a bottom corner: a character 12
				// pixels wide gives buttonSize 24, so each zone is 96 by 48 and starts at y 272.
				this.zoneLeft = 0;
				this.zoneRight = buttonSize << 2;
				this.zoneTop = 320 - (buttonSize << 1);
				this.zoneBottom = 320;
				this.zone2Left = 240 - (buttonSize << 2);
				this.zone2Right = 240;
				this.zone2Top = 320 - (buttonSize << 1);
				this.zone2Bottom = 320;
			}
		}

	}
	
	public final void keyPressed(int keyCode) {
		// map device key codes to game key bits
		int key = 0;
		switch(keyCode) {
		// Soft keys -6 and -7 give 65536 and 131072; arrow codes -1 to -4 share bits with the
		// digit codes for 2, 8, 4 and 6, and -5 shares 16 with 5.
		case -7:
			key = 131072;
			break;
		case -6:
			key = 65536;
			break;
		case -5:
		case 53:
			key = 16;
			break;
		case -4:
		case 5:
		case 54:
			key = 2;
			break;
		case -3:
		case 0:
		case 52:
			key = 1;
			break;
		case -2:
		case 6:
		case 56:
			key = 8;
			break;
		case -1:
		case 1:
		case 50:
			key = 4;
			break;
		case 35:
			key = 64;
			break;
		case 42:
			key = 32;
			break;
		case 48:
			key = 128;
			break;
		case 49:
			key = 256;
			break;
		case 51:
			key = 1024;
			break;
		case 55:
			key = 8192;
			break;
		case 57:
			key = 32768;
			break;
		default:
			break;
		}

		// An unmapped code stores 0 and still queues it, so a polled 0 can mean either an empty
		// queue or an unmapped key. The soft keys call the controller after queuing.
		this.keyState = key;
		pushKey(this.keyState);
		if(this.keyState == 65536) {
			this.controller.update();
		} else if(this.keyState == 131072) {
			this.controller.handleBack();
		}

	}
	
	public final void keyReleased(int keyCode) {
		this.keyState = 0;
	}
	
	// Jump input lock: a jump takes it, and the player gives it back once falling or landed.
	public boolean ready = true;

	public final void fire() {
		this.ready = false;
	}

	public final boolean canRemove() {
		return !this.ready;
	}

	public final void release() {
		this.ready = true;
	}

	public final void clearKeys() {
		keyHead = keyTail = 0;
		this.keyState = 0;
	}
	
	// three-slot ring buffer; the oldest key is dropped when full
	private final void pushKey(int key) {
		keyBuffer[keyHead] = key;
		if(++keyHead >= 3) {
			keyHead = 0;
		}

		// Head meeting tail after a write means full, so tail moves on and the oldest key is lost,
		// which leaves at most two keys pending. Pushing A, B and C leaves B and C.
		if(keyHead == keyTail) {
			++keyTail;
			if(keyTail >= 3) {
				keyTail = 0;
			}
		}

	}
	
	public final int pollKey() {
		if(keyHead == keyTail) {
			return 0;
		} else {
			int key = keyBuffer[keyTail];
			++keyTail;
			if(keyTail == 3) {
				keyTail = 0;
			}

			return key;
		}
	}
	
	public final int getKeyState() {
		return this.keyState;
	}
	
	public final void clearKeyState() {
		this.keyState = 0;
	}
	
	protected final void hideNotify() {
		this.hidden = true;
		this.controller.returnToMenu();
	}
	
	public final boolean isHidden() {
		return this.hidden;
	}
	
	public final void clearHidden() {
		this.hidden = false;
	}
	
	/**
	 * The bounds are strict, so edge pixels miss. Unlike keyPressed, this calls the controller
	 * before queuing the key.
	 */
	protected final void pointerPressed(int x, int y) {
		if(x > 0 && x < this.zoneRight && y > this.zoneTop && y < this.zoneBottom) {
			this.keyState = 65536;
			this.controller.update();
			pushKey(this.keyState);
		} else if(x > this.zone2Left && x < this.zone2Right && y > this.zone2Top && y < this.zone2Bottom) {
			this.keyState = 131072;
			this.controller.handleBack();
			pushKey(this.keyState);
		}

	}
	
	protected final void pointerReleased(int x, int y) {
		this.keyState = 0;
	}
	
}
