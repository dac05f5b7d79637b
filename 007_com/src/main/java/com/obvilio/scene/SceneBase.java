package com.obvilio.scene;

import com.obvilio.engine.ImageBank;
import com.obvilio.engine.Sprite;

import javax.microedition.lcdui.Graphics;

/**
 * An entity of a room. Positions and speeds are fixed point with 10 fractional bits; the position
 * is the top-left corner of the entity's frame. An action code holds the action in its low 12
 * bits; bit 31 faces the entity left.
 */
public class SceneBase {
	/** Frames of the entities, one per kind, in this t.bin entry. */
	static final int SPRITE = 20;

	public GameState context;
	public int kind;
	/** The slot of the entity in its room. */
	public int id;
	public int state;
	/** The current action code. */
	public int flags;
	public int parentId = -1;
	public int posX;
	public int posY;
	public int targetX;
	public int velocityX;
	public int velocityY;
	public int accelX;
	/** An inactive entity is drawn and touched but does not act. */
	public boolean active = true;
	public int animStep;
	/** True once the entity has stood still for stepCount frames. */
	public boolean stopped;
	public int stepCount;
	public int stepUnit = 2;
	/** The facing bit of the current action. */
	public int flipFlag;
	/** The value that follows the position in the room data (a level, a script, a mode). */
	public int arg;
	/** Set while the player overlaps the entity, so a touch counts once. */
	boolean touched;
	/** Set while the entity stands on the ground. */
	public boolean grounded;
	/** Falls and collides with the map. */
	protected boolean heavy;
	private boolean moving;
	private int motionTimer;

	public SceneBase(int kind, GameState context) {
		this.kind = kind;
		this.context = context;
	}

	/** Reads a room record: kind, x and y in pixels (16 bits each, little endian), then the argument. */
	public boolean loadData(byte[] data) {
		// data[2] and data[4] are signed, so a high byte of 0x80 or more gives a negative
		// coordinate. Bytes 0x10, 0x01 give 272 px, stored as 272 << 10.
		posX = ((data[1] & 0xff) | data[2] << 8) << 10;
		posY = ((data[3] & 0xff) | data[4] << 8) << 10;
		arg = data[5] & 0xff;
		return true;
	}

	public final void setAction(int action) {
		flags = action;
		// Keeps bit 31 only, so flipFlag is 0 or Integer.MIN_VALUE. Callers OR it into an action
		// to keep the facing.
		flipFlag = action & 0x80000000;
	}

	/** The entity's own behaviour for one frame; the world moves it afterwards. */
	public void update() {
	}

	/** One frame of the scripted move, timers and the still count, run by the world. */
	final void step() {
		if (moving && stepAnimation()) {
			moving = false;
		}
		// Counts down only when set. State 1 (recoil) ends standing. Any other state, as set by
		// startMotion, ends with the entity removed for good.
		if (motionTimer > 0 && --motionTimer == 0) {
			if (state == 1) {
				stopAction();
			} else {
				spawnChild(flags & 0xfff);
				context.remove(this);
			}
		}
		// In a recoil, 4096 with accelX -1024 gives 3072, 2048 and 1024, so the entity slides 3, 2
		// and 1 px. On the fourth frame stopAction sets the speed to 0.
		velocityX += accelX;
		if (velocityX == 0) {
			// stepCount counts down only while the entity stands. stopped turns true once it
			// reaches 0.
			if (stepCount > 0) {
				stepCount--;
			}
			stopped = stepCount <= 0;
		} else {
			stopped = false;
		}
	}

	/** Takes the held key as an action and passes it to handleKey. */
	public final void control() {
		int key = ImageBank.getKey();
		// Bits 1, 2, 4 and 16 are tested in that order, so only one key counts per frame.
		if ((key & 1) != 0) {
			handleKey(1 | 0x80000000);
		} else if ((key & 2) != 0) {
			handleKey(1);
		} else if ((key & 4) != 0) {
			// Jump, fire and standing keep the current facing bit.
			handleKey(2 | flipFlag);
		} else if ((key & 16) != 0) {
			handleKey(3 | flipFlag);
		} else {
			handleKey(flipFlag);
		}
	}

	/** Action 1 walks in the facing direction; any other action stands. */
	protected void handleKey(int action) {
		setAction(action);
		// Walking is 4 px a frame, with the sign taken from bit 31.
		velocityX = (action & 0xfff) != 1 ? 0 : action < 0 ? -4096 : 4096;
	}

	public final boolean checkUp() {
		return (ImageBank.getKey() & 4) != 0;
	}

	public final boolean checkDown() {
		return (ImageBank.getKey() & 8) != 0;
	}

	/** Starts walking to (x, y); the entity falls to the ground, so only x is walked to. */
	public final void moveTo(int x, int y) {
		targetX = x;
		animStep = 0;
		moving = true;
	}

	public final boolean isMoving() {
		return moving;
	}

	public final boolean hasArrived() {
		return !moving;
	}

	/** One step of a scripted move; true once the target is reached. */
	protected boolean stepAnimation() {
		// Snaps to the target within 8 px, the walk speed, so it never steps past it.
		if (Math.abs(targetX - posX) <= 8192) {
			posX = targetX;
			velocityX = 0;
			// Stands facing the way it last walked.
			setAction(flipFlag);
			return true;
		}
		setAction(targetX < posX ? 1 | 0x80000000 : 1);
		velocityX = targetX < posX ? -8192 : 8192;
		return false;
	}

	/** Plays the action for 8 frames, then hands it to spawnChild and leaves the room for good. */
	public final void startMotion(int action) {
		setAction(action);
		motionTimer = 8;
		state = 2;
	}

	/** Plays the action for 4 frames while sliding in its facing direction. */
	public final void startRecoil(int action) {
		setAction(action);
		velocityX = action < 0 ? -4096 : 4096;
		accelX = action < 0 ? 1024 : -1024;
		motionTimer = 4;
		state = 1;
	}

	/** Ends any action: the entity stands, facing the same way. */
	public void stopAction() {
		velocityX = 0;
		accelX = 0;
		state = 0;
		setAction(flipFlag);
	}

	/** A script sets the action. */
	public void handleMessage(int msg) {
		setAction(msg);
	}

	/** A script takes the entity out of the room, through its closing motion. */
	public void activate() {
		startMotion(flags);
	}

	/** Called when the motion started by startMotion ends. */
	protected void spawnChild(int childType) {
	}

	/** Called when the player touches the entity. */
	protected void collect() {
	}

	/** Called when the player strikes the entity. */
	protected void disable() {
	}

	/** Whether the entity stops the player like a wall. */
	protected boolean blocking() {
		return false;
	}

	final int width() {
		return Sprite.getCached(SPRITE).getFrameWidth(kind);
	}

	final int height() {
		return Sprite.getCached(SPRITE).getFrameHeight(kind);
	}

	/** Draws the entity's frame relative to the camera, below the status bar. */
	void paint(Graphics g, int cameraX, int cameraY) {
		int x = (posX - cameraX) >> 10;
		if (flipFlag != 0) {
			x += width();
		}
		Sprite.getCached(SPRITE).draw(g, x, ((posY - cameraY) >> 10) + 33, kind | flipFlag);
	}
}
