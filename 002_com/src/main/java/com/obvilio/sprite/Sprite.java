/*
 * Game object base with fixed-point position and motion, hit boxes that follow the current
 * animation frame, and tile-collision sweeps that clip the per-step move. create builds the
 * subclass for a type code, and readSpriteData or placeAt sets the start position and frame.
 * attachTo binds the sprite to a Scene and takes that scene's world as tileLayer, so it must run
 * before any collision, removal or spawning method. update advances the animation and turns
 * velocity into moveX/moveY and then position, while the collision helpers shorten moveX/moveY and
 * snap edges against solid tiles. The static player is shared by all sprites, which read it to
 * keep their distance and to check its flipRising flag.
 */
package com.obvilio.sprite;

import com.obvilio.engine.Animation;
import com.obvilio.engine.TileMap;
import com.obvilio.util.Render;
import com.obvilio.util.ResourceReader;
import javax.microedition.lcdui.Graphics;

public class Sprite {
	/**
	 * Each constructor call advances this by a million, so each sprite's uid starts in its own
	 * block of a million values, and setFrame then counts up within that block.
	 */
	private static int nextUid = 0;

	public int hitPoints;

	public boolean active;

	public boolean lockedFacing;

	protected int type;

	private int blinkTimer;

	/**
	 * The low 16 bits hold the frame index, bit 31 mirrors horizontally and bit 30 mirrors
	 * vertically.
	 */
	protected int frameCode;

	protected int action;

	private boolean inverted;

	protected boolean animEnded;

	private boolean loopAnim;

	protected int frameIndex;

	protected short frameCount;

	/**
	 * Hit box edges in pixels, relative to the pixel position, refreshed by setFrame; the body box
	 * checks use these four values.
	 */
	protected int hitLeft;

	protected int hitRight;

	protected int hitTop;

	protected int hitBottom;

	/**
	 * Draw bounds from the animation, used by draw to skip sprites that would cross the screen
	 * edges.
	 */
	private int drawRight;

	private int drawLeft;

	private int drawBottom;

	private int drawTop;

	/**
	 * Second box, used only by collidesWith when kind is 1.
	 */
	protected int altLeft;

	protected int altRight;

	protected int altTop;

	protected int altBottom;

	public int dataIndex;

	// Positions and speeds are fixed-point values with 10 fractional bits.
	public int posX;

	public int posY;

	/**
	 * Set to posY at the end of update and by readSpriteData; the wall sweeps and the height test
	 * in collidesWith read it rather than posY.
	 */
	public int lastY;

	/**
	 * Displacement for the current step; the collision methods shorten it before it is added to
	 * the position.
	 */
	public int moveX;

	public int moveY;

	public int velX;

	public int velY;

	public int accX;

	public int accY;

	public int maxVelX;

	/**
	 * 10240 is 10 pixels per step in this fixed-point scale.
	 */
	public static int maxFallSpeed = 10240;

	/**
	 * 4096 is 4 pixels.
	 */
	public static int stepSize = 4096;

	public int sideOffset;

	private int drawFlags;

	public int delay;

	private int uid;

	public int mode;

	protected Animation tileMap;

	public GameScreen levelData;

	protected Scene spriteManager;

	protected TileMap tileLayer;

	public static Fighter player;

	/**
	 * Physics value of the last tile probed by sweepTiles, solid or not; bumpHeadAndStick reads it
	 * to tell sloped tiles 2 and 3 apart.
	 */
	private int lastTile;

	public int startX;

	public int startY;

	public int tileX;

	public int tileY;

	/**
	 * While true, getDrawX and getDrawY use the one-half and three-fifths factors.
	 */
	private static boolean legacyMath = true;

	public boolean hitWall;

	public boolean dying;

	public int facingBits;

	/**
	 * New sprites start inactive; attachTo sets active.
	 */
	public Sprite(int type, Animation animation) {
		this.type = type;
		tileMap = animation;
		active = false;
		uid = nextUid;
		nextUid += 1000000;
	}

	/**
	 * True for enemy types, the player type 0 and types 18, 25 and 31, and false for every other
	 * type; the active field is not consulted.
	 */
	public final boolean isActive() {
		if (!isEnemyType()) {
			boolean special = false;
			switch (type) {
				case 18: case 25: case 31: special = true; break;
			}
			if (!special && !isPlayerType()) return false;
		}
		return true;
	}

	public static final Sprite create(int type, Animation animation) {
		// Fixed types map to subclasses; type 0 always returns the one shared Fighter, created on
		// first request and stored in player.
		return switch (type) {
			case 15, 17, 32, 38, 44, 46 -> new Hero(type, animation);
			case 0 -> { if (player == null) player = new Fighter(type, animation); yield player; }
			case 12, 13, 18, 19, 21, 22, 23, 24, 31, 34 -> new Spawner(type, animation);
			case 3, 4, 5, 6, 7, 8, 9, 10, 11, 16, 35, 36, 37, 39, 40, 41 -> new Enemy(type, animation);
			case 25 -> new ItemPickup(type, animation);
			// Unlisted types get a plain Sprite with no subclass behavior.
			default -> new Sprite(type, animation);
		};
	}

	/**
	 * Record layout: bytes 1-2 are x and bytes 3-4 are y in pixels (shifted into fixed point),
	 * byte 5 holds the frame and mirror bits, and byte 6 holds the draw flags. Byte 0 is not read.
	 * For example, 0xC5 in byte 5 gives frame 5 with both mirror bits set. The result is always
	 * true.
	 */
	public boolean readSpriteData(byte[] data) {
		posX = ResourceReader.bytesToInt(data, 1, 2) << 10;
		posY = ResourceReader.bytesToInt(data, 3, 2) << 10;
		lastY = posY;
		drawFlags = data[6];
		int code;
		// Bit 7 mirrors horizontally, bit 6 mirrors vertically.
		if ((data[5] & 0x80) != 0) {
			// Only the low 6 bits select the frame, so records can address frames 0 to 63.
			code = (data[5] & 0x3F) | Integer.MIN_VALUE;
			facingBits = Integer.MIN_VALUE;
		} else {
			code = (data[5] & 0x3F);
			facingBits = 0;
		}
		if ((data[5] & 0x40) != 0) {
			code |= 1073741824;
		}
		setFrame(code);
		// Clears any motion left over from earlier use before the sprite starts moving.
		moveX = moveY = velX = velY = accY = accX = 0;
		blinkTimer = 0;
		loopAnim = true;
		return true;
	}

	/**
	 * Position and motion go to zero and frame 0 is shown; facingBits and drawFlags keep their
	 * values.
	 */
	public final void reset() {
		posX = posY = moveX = moveY = velX = velY = accY = accX = 0;
		blinkTimer = 0;
		loopAnim = true;
		setFrame(0);
	}

	/**
	 * x and y are in pixels, and the same point is also stored as the start position. The result
	 * is always true.
	 */
	public final boolean placeAt(int code, int x, int y) {
		setFrame(code);
		startX = posX = x << 10;
		startY = posY = y << 10;
		moveX = moveY = velX = velY = 0;
		return true;
	}

	/**
	 * Stores the slot so that removeFromManager, addToManager, isFlagged and activateTrigger can
	 * find this sprite's entry in the scene.
	 */
	public final Sprite attachTo(Scene scene, int slot) {
		dataIndex = slot;
		active = true;
		spriteManager = scene;
		levelData = scene.getStage();
		tileLayer = scene.getWorld();
		return this;
	}
	public final void removeFromManager() {
		spriteManager.removeActor(dataIndex);
	}
	public final void addToManager() {
		spriteManager.releaseActor(dataIndex);
	}
	/**
	 * frameCode is stored before the range check, so an index past the frame count keeps the old
	 * boxes and frame state under the new code.
	 */
	public final void setFrame(int code) {
		frameCode = code;
		int index = frameCode & 0xFFFF;
		if (index < 0 || index > tileMap.getFrameCount()) {
			return;
		}
		if ((frameCode & 0x80000000) == 0) {
			hitLeft = tileMap.frameIds[index];
			hitRight = tileMap.frameTimes[index];
			drawRight = tileMap.boundX;
			drawLeft = tileMap.boundY;
			altLeft = tileMap.frameExtraC[index];
			altRight = tileMap.frameExtraD[index];
		} else {
			hitLeft = -tileMap.frameTimes[index];
			hitRight = -tileMap.frameIds[index];
			drawRight = -tileMap.boundY;
			drawLeft = -tileMap.boundX;
			altLeft = -tileMap.frameExtraD[index];
			altRight = -tileMap.frameExtraC[index];
		}
		if ((frameCode & 0x40000000) == 0) {
			hitTop = tileMap.frameExtraA[index];
			hitBottom = tileMap.frameExtraB[index];
			drawBottom = tileMap.boundW;
			drawTop = tileMap.boundH;
			altTop = tileMap.frameExtraE[index];
			altBottom = tileMap.frameExtraF[index];
		} else {
			hitTop = -tileMap.frameExtraB[index];
			hitBottom = -tileMap.frameExtraA[index];
			drawBottom = -tileMap.boundH;
			drawTop = -tileMap.boundW;
			altTop = -tileMap.frameExtraF[index];
			altBottom = -tileMap.frameExtraE[index];
		}
		// Every call restarts the animation from its first part, even when the code is the same as
		// before.
		frameCount = tileMap.getFramePartCount(index);
		frameIndex = 0;
		animEnded = false;
		action = index;
		// True when either mirror bit is set; getDrawX reads it.
		inverted = ((frameCode & 0xF0000000) != 0);
		uid++;
	}
	/**
	 * A looping animation wraps to part 0, and a non-looping one stays on its last part. Either
	 * way, animEnded becomes true the first time the end is passed. With 3 parts and no looping,
	 * the index runs 0, 1, 2, 2, and so on.
	 */
	public final void advanceFrame() {
		frameIndex++;
		if (frameIndex >= frameCount) {
			if (loopAnim) {
				frameIndex = 0;
			} else {
				frameIndex--;
			}
			animEnded = true;
		}
	}
	public final boolean isAnimEnded() {
		return animEnded;
	}
	/**
	 * The move for this step uses the velocity before acceleration is added, so a change to acc
	 * takes effect on the next step.
	 */
	public void update() {
		advanceFrame();
		moveX = velX;
		moveY = velY;
		velX += accX;
		// Speed is capped at maxVelX only in the direction the acceleration pushes.
		if (accX > 0 && velX > maxVelX) {
			velX = maxVelX;
		}
		if (accX < 0 && velX < -maxVelX) {
			velX = -maxVelX;
		}
		// Vertical acceleration only brings velY toward zero and stops there. With velY -3072 and
		// accY 1024, velY runs -2048, -1024, 0, 0.
		velY += accY;
		if (accY > 0 && velY > 0) {
			velY = 0;
		}
		if (accY < 0 && velY < 0) {
			velY = 0;
		}
		posX += moveX;
		posY += moveY;
		lastY = posY;
	}

	public void onSpawn() {
	}

	public void onInterrupted() {
	}

	public void draw(Graphics graphics, int cameraX, int cameraY) {
		// While blinking, only every other frame is drawn.
		if (blinkTimer == 0 || --blinkTimer > 0 && (blinkTimer & 1) != 0) {
			int screenX = (posX >> 10) - cameraX;
			// The visible area runs from 0 to 176 in x and from 32 to 220 in y. A sprite whose
			// draw bounds cross an edge is skipped entirely, not clipped.
			int screenY = (posY >> 10) - cameraY + 32;
			if (screenX + drawLeft < 0 || screenX + drawRight > 176) {
				return;
			}
			if (screenY + drawTop < 32 || screenY + drawBottom > 220) {
				return;
			}
			tileMap.draw(graphics, screenX, screenY, frameCode, frameIndex, drawFlags);
		}
	}
	/**
	 * The arguments are pixel coordinates, and touching edges count as overlap. An empty box on
	 * either side never overlaps. The top edge reaches 23 pixels higher than in overlapsBodyBox.
	 */
	public final boolean overlapsHitBox(int left, int top, int right, int bottom) {
		if (hitLeft == hitRight || hitTop == hitBottom || left == right || top == bottom) {
			return false;
		}
		int hitX1 = (posX >> 10) + hitLeft;
		int hitX2 = (posX >> 10) + hitRight;
		int hitY1 = (posY >> 10) + hitTop - 23;
		int hitY2 = (posY >> 10) + hitBottom;
		if (hitX2 < left || hitX1 > right || hitY2 < top || hitY1 > bottom) {
			return false;
		}
		return true;
	}

	public final boolean overlapsBodyBox(int left, int top, int right, int bottom) {
		if (hitLeft == hitRight || hitTop == hitBottom || left == right || top == bottom) {
			return false;
		}
		int hitX1 = (posX >> 10) + hitLeft;
		int hitX2 = (posX >> 10) + hitRight;
		int hitY1 = (posY >> 10) + hitTop;
		int hitY2 = (posY >> 10) + hitBottom;
		if (hitX2 < left || hitX1 > right || hitY2 < top || hitY1 > bottom) {
			return false;
		}
		return true;
	}

	/**
	 * Kind 0 tests this sprite's hit box against the other sprite's body box. Kind 1 tests the alt
	 * box against the other's taller hit box, but only when the two lastY values differ by at most
	 * 20 pixels (20480). Any other kind leaves an empty box, so the result is false.
	 */
	protected final boolean collidesWith(Sprite other, int kind) {
		int boxLeft = 0;
		int boxRight = 0;
		int boxTop = 0;
		int boxBottom = 0;
		if (kind == 0) {
			boxLeft = hitLeft;
			boxRight = hitRight;
			boxTop = hitTop;
			boxBottom = hitBottom;
		} else if (kind == 1) {
			boxLeft = altLeft;
			boxRight = altRight;
			boxTop = altTop;
			boxBottom = altBottom;
		}
		if (boxLeft == boxRight || boxTop == boxBottom) {
			return false;
		}
		int x1 = boxLeft + (posX >> 10);
		int x2 = boxRight + (posX >> 10);
		int y1 = boxTop + (posY >> 10);
		int y2 = boxBottom + (posY >> 10);
		if (kind == 1) {
			if (lastY - other.lastY > 20480 || lastY - other.lastY < -20480) {
				return false;
			}
			return other.overlapsHitBox(x1, y1, x2, y2);
		}
		return other.overlapsBodyBox(x1, y1, x2, y2);
	}

	/**
	 * Slots at or beyond Scene.groupCount count as flagged.
	 */
	public final boolean isFlagged() {
		if (dataIndex >= Scene.groupCount) {
			return true;
		}
		return false;
	}

	/**
	 * Subtracts a fraction of the camera value for a parallax offset. With legacyMath and cam 300,
	 * the result is posX - 150.
	 */
	public int getDrawX(int cam) {
		if (!legacyMath) {
			if (inverted) {
				return posX - (cam << 1) / 3;
			}
			return posX - cam / 3;
		}
		return posX - cam / 2;
	}

	public int getDrawY(int cam) {
		if (!legacyMath) {
			return posY - cam * 3 / 4;
		}
		return posY - cam * 3 / 5;
	}

	/**
	 * Probes the column swept by the right edge, on each tile row from 2 pixels below the box top
	 * down to the row holding lastY. On a hit, the edge is snapped to one pixel left of the tile.
	 * With posX at 100 pixels, hitRight 6 and a tile at 112, moveX becomes 5 pixels.
	 */
	protected final boolean collideRightWall() {
		if (moveX <= 0) return false;
		int tileW = tileLayer.collisionCellWidth;
		int tileH = tileLayer.collisionCellHeight;
		int x1 = ((posX >> 10) + hitRight) / tileW * tileW;
		int x2 = ((posX + moveX >> 10) + hitRight) / tileW * tileW;
		int yStart = ((lastY >> 10) + hitTop + 2) / tileH * tileH;
		int yEnd = (lastY >> 10) / tileH * tileH;
		int[] hit = {0};
		for (int y = yStart; y <= yEnd; y += tileH) {
			if (sweepTiles(x1, y, x2, y, tileW, 0, hit)) {
				moveX = (hit[0] - 1 << 10) - (posX + (hitRight << 10));
				if (type == 0 && player.flipRising) {
					facingBits = Integer.MIN_VALUE;
				} else {
					// Non-player sprites bounce left at a speed built from 6 plus a random term,
					// and switch to frame 3 with their current mirror bits.
					velX = -(6 + Render.randomBelow(5) << 10);
					setFrame(3 | facingBits & 0xF0000000);
				}
				hitWall = true;
				return true;
			}
		}
		// Non-player sprites may not stray too far from the player.
		if (type != 0) {
			// 84992 is 83 pixels. The sprite is held one pixel inside that limit to the right of
			// the player.
			int wallX = player.posX + 84992;
			if (posX + moveX > wallX) {
				moveX = wallX - posX - 1024;
				velX = -(Render.randomBelow(15) << 10);
				setFrame(3 | facingBits & 0xF0000000);
				hitWall = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * Mirror of collideRightWall: on a hit, the left edge is snapped to one pixel past the right
	 * side of the tile.
	 */
	protected final boolean collideLeftWall() {
		if (moveX >= 0) return false;
		int tileW = tileLayer.collisionCellWidth;
		int tileH = tileLayer.collisionCellHeight;
		int x1 = ((posX >> 10) + hitLeft) / tileW * tileW;
		int x2 = ((posX + moveX >> 10) + hitLeft) / tileW * tileW;
		int yStart = ((lastY >> 10) + hitTop + 2) / tileH * tileH;
		int yEnd = (lastY >> 10) / tileH * tileH;
		int[] hit = {0};
		for (int y = yStart; y <= yEnd; y += tileH) {
			if (sweepTiles(x1, y, x2, y, -tileW, 0, hit)) {
				moveX = (hit[0] + tileW + 1 << 10) - (posX + (hitLeft << 10));
				if (type == 0 && player.flipRising) {
					facingBits = 0;
				} else {
					velX = 6 + Render.randomBelow(5) << 10;
					setFrame(3 | facingBits & 0xF0000000);
				}
				hitWall = true;
				return true;
			}
		}
		if (type != 0) {
			int wallX = player.posX - 84992;
			if (posX + moveX < wallX) {
				moveX = wallX - posX + 1024;
				velX = Render.randomBelow(15) << 10;
				setFrame(3 | facingBits & 0xF0000000);
				hitWall = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * Only level 53 sweeps tiles. Every other level just clamps posY to the value returned by
	 * getLevelWidth. Level 53 first clamps at 300 pixels (307200) and then probes columns inset 4
	 * pixels from the box sides. On a hit, vertical motion stops and the box bottom lands one
	 * pixel below the top of the tile row.
	 */
	protected final boolean settleOnGround() {
		if (moveY <= 0) return false;
		if (GameScreen.currentLevel != 53) {
			if (posY + moveY > getLevelWidth() << 10) {
				posY = getLevelWidth() << 10;
				moveY = 0;
				return true;
			}
			return false;
		}
		if (posY + moveY > 307200) {
			posY = 307200;
			moveY = 0;
			return true;
		}
		int tileW = tileLayer.collisionCellWidth;
		int tileH = tileLayer.collisionCellHeight;
		int x1 = ((posX + moveX >> 10) + hitLeft + 4) / tileW * tileW;
		int x2 = ((posX + moveX >> 10) + hitRight - 4) / tileW * tileW;
		int yStart = ((posY >> 10) + hitBottom) / tileH * tileH;
		int yEnd = ((posY + moveY >> 10) + hitBottom) / tileH * tileH;
		int[] hit = {0};
		for (int x = x1; x <= x2; x += tileW) {
			if (sweepTiles(x, yStart, x, yEnd, 0, tileH, hit)) {
				accY = 0;
				velY = 0;
				moveY = (hit[0] + 1 << 10) - (posY + (hitBottom << 10));
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike settleOnGround, this runs on any level, also runs when moveY is zero, insets the
	 * columns by 2 pixels, and sweeps from the row of posY rather than from the box bottom.
	 */
	protected final boolean settleOnPlatform() {
		if (moveY < 0) return false;
		int tileW = tileLayer.collisionCellWidth;
		int tileH = tileLayer.collisionCellHeight;
		int x1 = ((posX + moveX >> 10) + hitLeft + 2) / tileW * tileW;
		int x2 = ((posX + moveX >> 10) + hitRight - 2) / tileW * tileW;
		int yStart = (posY >> 10) / tileH * tileH;
		int yEnd = (posY + moveY >> 10) / tileH * tileH;
		int[] hit = {0};
		for (int x = x1; x <= x2; x += tileW) {
			if (sweepTiles(x, yStart, x, yEnd, 0, tileH, hit)) {
				accY = 0;
				velY = 0;
				moveY = (hit[0] + 1 << 10) - (posY + (hitBottom << 10));
				return true;
			}
		}
		return false;
	}

	/**
	 * On a hit, the box top is snapped to one pixel below the ceiling tile, and velY is cleared
	 * but accY is kept.
	 */
	protected final boolean bumpHead() {
		if (moveY > 0) return false;
		int tileW = tileLayer.collisionCellWidth;
		int tileH = tileLayer.collisionCellHeight;
		int x1 = ((posX + moveX >> 10) + hitLeft + 2) / tileW * tileW;
		int x2 = ((posX + moveX >> 10) + hitRight - 2) / tileW * tileW;
		int yStart = ((posY >> 10) + hitTop) / tileH * tileH;
		int yEnd = ((posY + moveY >> 10) + hitTop) / tileH * tileH;
		int[] hit = {0};
		for (int x = x1; x <= x2; x += tileW) {
			if (sweepTiles(x, yStart, x, yEnd, 0, -tileH, hit)) {
				velY = 0;
				moveY = (hit[0] + tileH + 1 << 10) - (posY + (hitTop << 10));
				return true;
			}
		}
		return false;
	}

	/**
	 * Handles only upward motion. Sloped tiles turn the upward motion into sideways motion of the
	 * same size while moveY is kept: tile 3 pushes right and tile 2 pushes left, and for the
	 * player the matching wall climb runs afterwards. The result is true whenever a solid tile was
	 * met.
	 */
	protected final boolean bumpHeadAndStick() {
		if (moveY >= 0) return false;
		int tileW = tileLayer.collisionCellWidth;
		int tileH = tileLayer.collisionCellHeight;
		int x1 = ((posX + moveX >> 10) + hitLeft + 4) / tileW * tileW;
		int x2 = ((posX + moveX >> 10) + hitRight - 4) / tileW * tileW;
		int yStart = ((posY >> 10) + hitTop) / tileH * tileH;
		int yEnd = ((posY + moveY >> 10) + hitTop) / tileH * tileH;
		int[] hit = {0};
		for (int x = x1; x <= x2; x += tileW) {
			if (sweepTiles(x, yStart, x, yEnd, 0, -tileH, hit)) {
				// Sloped ceiling tiles turn the upward motion into sideways motion.
				if (lastTile == 3) {
					moveX = -moveY;
					if (isPlayerType()) {
						climbRightWall();
					}
				} else if (lastTile == 2) {
					moveX = moveY;
					if (isPlayerType()) {
						climbLeftWall();
					}
				} else {
					// Other tiles snap the box top below the ceiling. If the new top is still
					// solid and lies below posY, settleOnGround runs as well.
					moveY = (hit[0] + tileH + 1 << 10) - (posY + (hitTop << 10));
					int probeY = (posY + moveY >> 10) + hitTop;
					boolean blocked;
					if ((blocked = isBlockedAt(posX >> 10, probeY)) && probeY > (posY >> 10)) {
						settleOnGround();
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Tests the rows between 4 pixels below the box top and 4 pixels above the origin, taken after
	 * the vertical move. On a hit, the left edge is snapped as in collideLeftWall. If the new edge
	 * is still solid and lies right of the origin, climbRightWall runs too.
	 */
	protected final boolean climbLeftWall() {
		if (moveX >= 0) return false;
		int tileW = tileLayer.collisionCellWidth;
		int tileH = tileLayer.collisionCellHeight;
		int y1 = ((posX >> 10) + hitLeft) / tileW * tileW;
		int y2 = ((posX + moveX >> 10) + hitLeft) / tileW * tileW;
		int yStart = ((posY + moveY >> 10) + hitTop + 4) / tileH * tileH;
		int yEnd = ((posY + moveY >> 10) - 4) / tileH * tileH;
		int[] hit = {0};
		for (int y = yStart; y <= yEnd; y += tileH) {
			if (sweepTiles(y1, y, y2, y, -tileW, 0, hit)) {
				moveX = (hit[0] + tileW + 1 << 10) - (posX + (hitLeft << 10));
				int probeX = (posX + moveX >> 10) + hitLeft;
				boolean blocked;
				if ((blocked = isBlockedAt(probeX, posY >> 10)) && probeX > (posX >> 10)) {
					climbRightWall();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Mirror of climbLeftWall for the right edge.
	 */
	protected final boolean climbRightWall() {
		if (moveX <= 0) return false;
		int tileW = tileLayer.collisionCellWidth;
		int tileH = tileLayer.collisionCellHeight;
		int x1 = ((posX >> 10) + hitRight) / tileW * tileW;
		int x2 = ((posX + moveX >> 10) + hitRight) / tileW * tileW;
		int yStart = ((posY + moveY >> 10) + hitTop + 4) / tileH * tileH;
		int yEnd = ((posY + moveY >> 10) - 4) / tileH * tileH;
		int[] hit = {0};
		for (int y = yStart; y <= yEnd; y += tileH) {
			if (sweepTiles(x1, y, x2, y, tileW, 0, hit)) {
				moveX = (hit[0] - 1 << 10) - (posX + (hitRight << 10));
				int probeX = (posX + moveX >> 10) + hitRight;
				boolean blocked;
				if ((blocked = isBlockedAt(probeX, posY >> 10)) && probeX < (posX >> 10)) {
					climbLeftWall();
				}
				return true;
			}
		}
		return false;
	}
	
	// Steps along one axis and stores the first solid coordinate in hit[0].
	private boolean sweepTiles(int x1, int y1, int x2, int y2, int stepX, int stepY, int[] hit) {
		// Callers pass one nonzero step. A horizontal sweep reads only y1 and a vertical sweep
		// reads only x1. If the start lies past the end in the step direction, nothing is probed
		// and the result is false.
		if (stepX != 0) {
			if (stepX < 0) {
				for (int x = x1; x >= x2; x += stepX) {
					int physics = tileLayer.getPhysicsAt(x, y1);
					lastTile = physics;
					if (isSolidTile(physics)) {
						hit[0] = x;
						return true;
					}
				}
			} else {
				for (int x = x1; x <= x2; x += stepX) {
					int physics = tileLayer.getPhysicsAt(x, y1);
					lastTile = physics;
					if (isSolidTile(physics)) {
						hit[0] = x;
						return true;
					}
				}
			}
		} else if (stepY < 0) {
			for (int y = y1; y >= y2; y += stepY) {
				int physics = tileLayer.getPhysicsAt(x1, y);
				lastTile = physics;
				if (isSolidTile(physics)) {
					hit[0] = y;
					return true;
				}
			}
		} else {
			for (int y = y1; y <= y2; y += stepY) {
				int physics = tileLayer.getPhysicsAt(x1, y);
				lastTile = physics;
				if (isSolidTile(physics)) {
					hit[0] = y;
					return true;
				}
			}
		}
		return false;
	}

	private boolean isBlockedAt(int x, int y) {
		return isSolidTile(tileLayer.getPhysicsAt(x, y));
	}

	/**
	 * Physics values 1, 2, 3 and 10 block movement, and bumpHeadAndStick also treats 2 and 3 as
	 * slopes.
	 */
	private boolean isSolidTile(int physics) {
		return physics == 1 || physics == 10 || physics == 3 || physics == 2;
	}

	public final boolean isPlayerType() {
		return switch (type) {
			case 0 -> true;
			default -> false;
		};
	}
	public final boolean isEnemyType() {
		return switch (type) {
			case 3, 4, 5, 6, 7, 8, 9, 10, 11, 16, 35, 36, 37, 39, 40, 41 -> true;
			default -> false;
		};
	}
	/**
	 * action holds the frame index set by setFrame, so this is true for type 23 only while frame 0
	 * is set.
	 */
	public final boolean isSpecialTrigger() {
		if (type == 23 && action == 0) {
			return true;
		}
		return false;
	}
	/**
	 * Type 30 counts only while frame 0, 1 or 2 is set; type 32 always counts.
	 */
	public final boolean isInteractive() {
		return switch (type) {
			case 30 -> (action == 0 || action == 1 || action == 2) ? true : false;
			case 32 -> true;
			default -> false;
		};
	}
	/**
	 * Column 8 of this sprite's group row holds the item id, and a negative value means there is
	 * nothing to drop. The pickup is created as type 25, placed at this sprite's pixel position,
	 * and given columns 8 and 13.
	 */
	public final void activateTrigger() {
		int id;
		if ((id = Scene.groupData[dataIndex][8]) < 0) {
			return;
		}
		ItemPickup pickup;
		if ((pickup = (ItemPickup) spriteManager.spawnActor(25, -1)) == null) {
			return;
		}
		pickup.setupItem(posX >> 10, posY >> 10, Scene.groupData[dataIndex][8], Scene.groupData[dataIndex][13]);
	}
	/**
	 * The spawned object is placed one pixel below this sprite, made active, given the owner, and
	 * set to mode 1 and kind 0. Nothing happens when spawnActor returns null.
	 */
	public final void spawnEffect(int variant, int spawnType, Role owner) {
		Spawner spawner;
		if ((spawner = (Spawner) spriteManager.spawnActor(spawnType, -1)) == null) {
			return;
		}
		if (spawnType == 18 || spawnType == 31) {
			spawner.placeAt(variant, posX >> 10, (posY >> 10) + 1);
		} else {
			spawner.placeAt(variant, posX >> 10, (posY >> 10) + 1);
		}
		spawner.active = true;
		spawner.owner = owner;
		spawner.mode = 1;
		spawner.kind = 0;
	}
	/**
	 * Pixel value that settleOnGround uses as the floor for every level except 53; unlisted levels
	 * get 300.
	 */
	private int getLevelWidth() {
		return switch (GameScreen.currentLevel) {
			case 3, 5, 6, 8, 9, 10, 16, 18, 19, 21, 30, 31, 32, 33, 34, 35, 36, 42, 46 -> 286;
			case 23, 41, 43, 51 -> 330;
			case 26, 28, 29 -> 364;
			default -> 300;
		};
	}
}
