/*
 * Base game actor that keeps position, velocity and acceleration in fixed point with 10 fractional
 * bits (1024 units per pixel) and turns a packed frame value into an animation frame plus
 * left/right and up/down flips. Each tick, update() advances the animation and velocity, then
 * resolveTiles() trims the pending movement in prevXFixed/prevYFixed against solid map cells
 * through scanTiles(), and only then is that movement added to the position. act() applies
 * behaviour chosen by the numeric type, and draw() culls and paints the current frame. create()
 * picks a subclass by type. setFrame() (through loadData or place) must run before the bounds are
 * used, and attachTo() before any method that reads stage.
 */
package com.obvilio.actor;

import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.FrameSet;
import com.obvilio.engine.TileView;
import com.obvilio.util.GraphicsUtil;
import com.obvilio.util.ResourceReader;

/**
 * Base actor class for all game entities.
 */
public class Sprite
{
	/**
	 * Shared across all instances; each construction advances it by 1000000 so every sprite's
	 * serial starts in its own block.
	 */
	private static int idSeed = 0;

	/**
	 * Set by attachTo; updateOnScreen treats an unattached sprite as off-screen.
	 */
	public boolean attached;

	/**
	 * Set true by landOnFloor on a hit and false when moving up or when no floor is found.
	 */
	public boolean grounded;

	protected int type;

	/**
	 * Draw-call countdown that makes the sprite flash; draw decrements it once per call.
	 */
	protected int blinkCount;

	/**
	 * The full value last passed to setFrame, flip bits included; draw passes it on to the frame
	 * set, and act compares it with plain indices.
	 */
	protected int transform;

	// Current frame index.
	public int frame;

	/**
	 * Top four bits of the last frame value; flipped is true when any of them is set, so a
	 * vertical flip alone also counts as flipped.
	 */
	protected int flipBits;

	protected boolean flipped;

	/**
	 * Raised by update when frameTick reaches frameLength and cleared by setFrame.
	 */
	protected boolean frameEnded;

	/**
	 * When false the animation holds on its last tick instead of wrapping to 0.
	 */
	protected boolean looping;

	protected int frameTick;

	/**
	 * Tick count of the current sequence, read from the frame set by setFrame.
	 */
	protected short frameLength;
	/**
	 * Collision box as pixel offsets from the position, mirrored by setFrame for flipped frames;
	 * used by overlaps and by collidesWith with index 0.
	 */
	protected int boundLeft;
	protected int boundRight;
	protected int boundTop;
	protected int boundBottom;
	/**
	 * Second box taken from the frame set's clip arrays; collidesWith uses it when given index 1.
	 */
	protected int altBoundLeft;
	protected int altBoundRight;
	protected int altBoundTop;
	protected int altBoundBottom;

	// Slot index in the stage actor array.
	public int slot;

	// Position in fixed-point 10-bit format (x >> 10 = pixels).
	public int xFixed;
	public int yFixed;

	// Movement applied this tick in fixed-point.
	public int prevXFixed;
	public int prevYFixed;

	// Velocity in fixed-point.
	public int velX;
	public int velY;

	// Acceleration in fixed-point.
	public int accelX;
	public int accelY;

	// Maximum velocity limits.
	public int maxVelX;
	public int maxVelY;

	// Gravity in fixed-point.
	protected int gravity;

	// Y coordinate of the ground the actor last landed on.
	protected int landedTile;

	// Index into the palette array for this actor's colors.
	protected int paletteIndex;

	/**
	 * Only reset to 0 here, when a type 54 actor hits a type 8 actor showing frame 3.
	 */
	public int charge;

	// Extra state variable for subclass use.
	protected int extraState;

	// Serial number seeded at creation and bumped on each frame change.
	private int spawnSerial;

	// True when standing on a slope tile.
	protected boolean onSlope;

	// True when actor is sliding (player-related).
	protected boolean slipping;

	/**
	 * Request flags drained by runPending, which clears both whether or not the hooks run.
	 */
	protected boolean pendingUpdate;

	protected boolean pendingAction;

	// General flag for subclass use.
	protected boolean dirtyFlag;

	// Frame animation data.
	protected FrameSet frameData;

	// Back-reference to the game stage.
	protected GameWorld stage;

	// True if a collision occurred this frame.
	private boolean collided;

	// Chooses the vertical anchor for type 35 with transform 8.
	public boolean fromTop;

	// True if slope mode was detected during terrain navigation.
	private boolean slopeMode;

	// Countdown timer
	private int countdown;
	private int elapsed;
	private int countdownMax;

	// General action state variable
	protected int actionId;

	// General action timer
	protected int actionTimer;

	// Whether this sprite is currently on-screen. Updated by updateOnScreen().
	private boolean onScreen;

	/**
	 * The serial taken here is bumped again by each setFrame call, so it keeps changing as frames
	 * change.
	 */
	public Sprite(int type, FrameSet frameData)
	{
		this.type = type;
		this.frameData = frameData;
		this.attached = false;
		this.spawnSerial = idSeed;
		idSeed += 1000000;
	}

	/**
	 * Any type not listed below gets a plain Sprite, whose behaviour comes only from the type
	 * switches in this class.
	 */
	public static final Sprite create(int type, FrameSet frameData)
	{
		switch (type)
		{
		case 0:
			return new Player(type, frameData);
		case 1:
		case 49:
			return new PlayerActor(type, frameData);
		case 2:
			return new RopeSwinger(type, frameData);
		case 16:
		case 46:
			return new Claw(type, frameData);
		case 19:
		case 21:
		case 24:
		case 30:
		case 33:
		case 39:
		case 40:
		case 43:
		case 44:
		case 55:
		case 56:
		case 58:
		case 59:
			return new Hero(type, frameData);
		case 57:
			return new EnemyController(type, frameData);
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 28:
		case 31:
		case 51:
		case 53:
			return new EnemySprite(type, frameData);
		case 22:
			return new SkillPlayer(type, frameData);
		case 7:
			return new PlayerController(type, frameData);
		}

		return new Sprite(type, frameData);
	}

	/**
	 * Byte 0 is not read; bytes 1 and 2 hold x and bytes 3 and 4 hold y in pixels, shifted into
	 * fixed point. Byte 5 packs the frame: its low 6 bits are the index, bit 7 maps to the
	 * horizontal flip (bit 31) and bit 6 to the vertical flip (bit 30). For example, 0xC3 gives
	 * frame 3 with both flips.
	 */
	public boolean loadData(byte[] data)
	{
		this.xFixed = ResourceReader.bytesToInt(data, 1, 2) << 10;
		this.yFixed = ResourceReader.bytesToInt(data, 3, 2) << 10;
		this.paletteIndex = data[6];

		int frameIndex = data[5] & 0x3F;

		if ((data[5] & 0x80) != 0)
			frameIndex |= Integer.MIN_VALUE;

		if ((data[5] & 0x40) != 0)
			frameIndex |= 1 << 30;

		setFrame(frameIndex);

		prevYFixed = velY = velX = prevXFixed = accelY = accelX = 0;
		// Speed caps of 15 and 20 pixels per tick, and gravity of 10 pixels per tick squared, all
		// in fixed point.
		maxVelX = 15 << 10;
		maxVelY = 20 << 10;
		blinkCount = 0;
		grounded = true;
		looping = true;
		onScreen = false;
		gravity = 10 << 10;

		return true;
	}

	// ================================================================
	// Placement and setup
	// ================================================================
	public void place(int frameIndex, int x, int y)
	{
		this.xFixed = x << 10;
		this.yFixed = y << 10;
		paletteIndex = 0;
		prevYFixed = velY = velX = prevXFixed = accelY = accelX = 0;
		maxVelX = 15 << 10;
		maxVelY = 20 << 10;
		blinkCount = 0;
		grounded = true;
		looping = true;
		gravity = 10 << 10;
		setFrame(frameIndex);
	}

	/**
	 * Returns this so the call can be chained after a spawn; stage stays null until this runs.
	 */
	public final Sprite attachTo(GameWorld stage, int slot)
	{
		this.slot = slot;
		this.attached = true;
		this.stage = stage;
		return this;
	}

	public final void remove()
	{
		stage.removeActor(slot);
	}

	public final void dieWithEffect()
	{
		Sprite effect;

		// Only types 3 through 13 leave a type 56 effect, placed at half the top bound above the
		// actor's y. No effect is placed when the spawn finds no free slot.
		boolean killEffect = type >= 3 && type <= 13;

		if (killEffect)
		{
			effect = stage.spawnActor(56, -1);
			if (effect != null)
				effect.place(0, this.xFixed >> 10, (this.yFixed >> 10) + (this.boundTop / 2));
		}

		stage.detach(this.slot);
	}

	/**
	 * transform is stored before the range check, so an index past the last sequence updates
	 * transform but leaves the bounds, frame and timers unchanged. A horizontal flip negates and
	 * swaps left/right; for example, boundLeft -10 and boundRight 6 become -6 and 10. A vertical
	 * flip does the same for top/bottom. The frame index is the low 16 bits.
	 */
	public final void setFrame(int frameIndex)
	{
		this.transform = frameIndex;
		int index;

		if ((index = frameIndex & 0xFFFF) < 0 || index > this.frameData.getSequenceCount() - 1)
		{
			return;
		}

		if ((this.transform & Integer.MIN_VALUE) == 0)
		{
			this.boundLeft = this.frameData.boundLeft[index];
			this.boundRight = this.frameData.boundRight[index];
			this.altBoundLeft = this.frameData.clipLeft[index];
			this.altBoundRight = this.frameData.clipRight[index];
		}
		else
		{
			this.boundLeft = -this.frameData.boundRight[index];
			this.boundRight = -this.frameData.boundLeft[index];
			this.altBoundLeft = -this.frameData.clipRight[index];
			this.altBoundRight = -this.frameData.clipLeft[index];
		}

		if ((this.transform & (1 << 30)) == 0)
		{
			this.boundTop = this.frameData.boundTop[index];
			this.boundBottom = this.frameData.boundBottom[index];
			this.altBoundTop = this.frameData.clipTop[index];
			this.altBoundBottom = this.frameData.clipBottom[index];
		}
		else
		{
			this.boundTop = -this.frameData.boundBottom[index];
			this.boundBottom = -this.frameData.boundTop[index];
			this.altBoundTop = -this.frameData.clipBottom[index];
			this.altBoundBottom = -this.frameData.clipTop[index];
		}

		this.frameLength = this.frameData.getSequenceLength(index);
		this.frameTick = 0;
		this.frameEnded = false;
		this.frame = index;
		this.flipBits = frameIndex & 0xF0000000;
		this.flipped = (frameIndex & 0xF0000000) != 0;
		this.spawnSerial++;
	}

	public final boolean isFrameEnded()
	{
		return this.frameEnded;
	}

	// ================================================================
	// Main update (physics + tile collision)
	// ================================================================
	public void update()
	{
		Sprite self = this;
		self.frameTick++;

		// A non-looping animation steps back one tick and stays on its last tick.
		if (self.frameTick >= self.frameLength)
		{
			if (self.looping)
				self.frameTick = 0;
			else
				self.frameTick--;
			self.frameEnded = true;
		}

		prevXFixed = velX;
		prevYFixed = velY;
		velX += accelX;

		if (accelX > 0 && velX > maxVelX)
			velX = maxVelX;

		if (accelX < 0 && velX < -maxVelX)
			velX = -maxVelX;

		velY += accelY;

		if (accelY > 0 && velY > maxVelY)
			velY = maxVelY;

		if (accelY < 0 && velY < -maxVelY)
			velY = -maxVelY;

		// Tile navigation
		resolveTiles();

		xFixed += prevXFixed;
		yFixed += prevYFixed;
	}

	/**
	 * Only type 54 is resolved here. When navigateSlope reports that the vertical hit comes first,
	 * floor and ceiling are resolved before the walls; otherwise the walls come first. collided
	 * records whether any check clamped the movement, and act reads it.
	 */
	protected void resolveTiles()
	{
		boolean moved = false;

		switch (type)
		{
		case 54:
			moved = false;
			if (navigateSlope())
			{
				// landOnFloor returns early when moving up and hitCeiling returns early when not
				// moving up, so at most one of them clamps.
				if (this.landOnFloor())
					moved = true;
				else if (this.hitCeiling())
					moved = true;

				if (this.blockLeft())
					moved = true;

				if (this.blockRight())
					moved = true;
			}
			else
			{
				if (this.blockLeft())
					moved = true;

				if (this.blockRight())
					moved = true;

				if (this.landOnFloor())
					moved = true;
				else if (this.hitCeiling())
					moved = true;
			}

			collided = moved;
			break;
		}
	}

	// ================================================================
	// Follow-up logic
	// ================================================================
	public void act()
	{
		switch (type)
		{
		case 27:
			if (!looping && frameEnded)
				dieWithEffect();
			break;
		case 54:
			// A type 54 actor is removed with a frame 4 effect when it hit a tile this tick, or
			// when it overlaps any visible actor other than the player (type 0) or another type
			// 54.
			if (collided)
			{
				dieWithEffect();
				spawnAt(4);
				return;
			}

			int count = this.stage.getActiveCount();
			int[] ids = this.stage.getVisibleIds();
			Sprite other;
			for (int i = 0; i < count; i++)
			{
				other = this.stage.getActor(ids[i]);

				switch (other.type)
				{
				case 0:
				case 54:
					break;

				default:
					if (this.collidesWith(other, 0))
					{
						this.dieWithEffect();
						this.spawnAt(4);
						switch (other.type)
						{
						case 8:
							if (other.frame == 3)
								other.charge = 0;
						}
					}
					break;
				}
			}
			break;
		case 29:
			// Toggle frame based on player touch
			if (collidesWith(stage.getFocusOrPlayer(), 0))
			{
				if (this.transform != 1)
					this.setFrame(1);
			}
			else if (this.transform != 0)
			{
				this.setFrame(0);
			}
			break;
		case 35:
			// The frame 5 to 6 step also raises the actor by 0x5000, which is 20 pixels.
			switch (this.frame)
			{
			case 5:
				if (this.frameEnded)
				{
					this.setFrame(6);
					this.frameEnded = false;
					this.yFixed -= 0x5000;
				}
				break;
			case 6:
				if (this.frameEnded)
				{
					this.setFrame(7);
					this.frameEnded = false;
				}
				break;
			}
			if (!this.looping && this.frameEnded)
			{
				this.dieWithEffect();
				return;
			}
			break;
		case 36:
			switch (this.frame)
			{
			// Once the one-shot frame 2 ends, the actor switches to frame 3 and loops it.
			case 2:
				if (!this.looping && this.frameEnded)
				{
					this.setFrame(3);
					this.looping = true;
				}
				break;
			}

			break;
		}
	}

	// ================================================================
	// Rendering
	// ================================================================
	public void draw(Graphics gc, int cameraX, int cameraY)
	{
		int left, top, width, height;

		// Type 22 on frames 12 and 13 first fills its collision box in black, after resetting the
		// clip to 240 by 320.
		if (type == 22 && (frame == 12 || frame == 13))
		{
			left = (xFixed >> 10) + boundLeft - cameraX;
			top = (yFixed >> 10) + boundTop - cameraY + 33;
			width = -boundLeft + boundRight;
			height = -boundTop + boundBottom;
			gc.setClip(0, 0, 240, 320);
			gc.setColor(0);
			gc.fillRect(left, top, width, height);
		}

		Sprite self = this;
		// Type 35 with transform 8 is pinned to the camera's fixed-point y: its top bound sits on
		// cameraY when fromTop is set, and otherwise sits one box height lower.
		if (type == 35 && self.transform == 8)
		{
			if (this.fromTop)
			{
				this.yFixed = this.stage.getViewState().cameraY - (this.boundTop << 10);
			}
			else
			{
				this.yFixed = this.stage.getViewState().cameraY - (this.boundTop << 10) + ((this.boundBottom - this.boundTop) << 10);
			}
		}

		// While blinking, draw only on odd counter values.
		if (blinkCount == 0 || --blinkCount > 0 && (blinkCount & 1) != 0)
		{
			left = (xFixed >> 10) - cameraX;
			top = (yFixed >> 10) - cameraY + 33;
			int extentLeft, extentRight, extentTop, extentBottom;

			// The horizontal extents come from the frame set's origin and size and are negated and
			// swapped when mirrored. The sprite is skipped when it lies entirely outside 0..240.
			if ((transform & 0x80000000) != 0)
			{
				extentLeft = -frameData.spriteWidth;
				extentRight = -frameData.originX;
			}
			else
			{
				extentLeft = frameData.originX;
				extentRight = frameData.spriteWidth;
			}

			if (left + extentRight < 0 || left + extentLeft > 240)
			{
				return;
			}

			if ((transform & 1 << 30) != 0)
			{
				extentTop = -frameData.spriteHeight;
				extentBottom = -frameData.originY;
			}
			else
			{
				extentTop = frameData.originY;
				extentBottom = frameData.spriteHeight;
			}

			// The vertical cull uses 33 and 320 as limits, matching the 33 added to every screen
			// top.
			if (top + extentBottom < 33 || top + extentTop > 320)
			{
				return;
			}

			try
			{
				// While the player is on the rope, the frame is clipped at ropeY. In stage state 8
				// ropeY is used as given; otherwise the camera's pixel y is subtracted first.
				if (type == 0 && Player.onRope)
				{
					switch (this.stage.state)
					{
					case 8:
						frameData.drawSpriteClipped(gc, left, top, transform, frameTick, paletteIndex, Player.ropeY + 33);
						return;
					default:
						frameData.drawSpriteClipped(gc, left, top, transform, frameTick, paletteIndex, Player.ropeY - (this.stage.getViewState().cameraY >> 10) + 33);
						return;
					}
				}

				frameData.drawSprite(gc, left, top, transform, frameTick, paletteIndex);
				return;
			}
			catch (Exception ex)
			{
				// A failing draw is printed and skipped, so one bad frame does not stop the rest
				// of the frame from rendering.
				ex.printStackTrace();
				return;
			}
		}
	}

	// ================================================================
	// Collision detection
	// ================================================================
	public final boolean overlaps(int x1, int y1, int x2, int y2)
	{
		if (boundLeft == boundRight || boundBottom == boundTop || x1 == x2 || y1 == y2)
		{
			return false;
		}

		int left = (xFixed >> 10) + boundLeft;
		int right = (xFixed >> 10) + boundRight;
		int top = (yFixed >> 10) + boundTop;
		int bottom = (yFixed >> 10) + boundBottom;

		if (right < x1 || left > x2 || bottom < y1 || top > y2)
		{
			return false;
		}

		return true;
	}

	/**
	 * Index 0 selects the main box and 1 the alternate box; any other index leaves all offsets 0,
	 * which returns false.
	 */
	protected final boolean collidesWith(Sprite other, int boundIndex)
	{
		int left = 0;
		int right = 0;
		int top = 0;
		int bottom = 0;

		if (boundIndex == 0)
		{
			left = boundLeft;
			right = boundRight;
			top = boundTop;
			bottom = boundBottom;
		}
		else if (boundIndex == 1)
		{
			left = altBoundLeft;
			right = altBoundRight;
			top = altBoundTop;
			bottom = altBoundBottom;
		}

		if (left == right || top == bottom)
		{
			return false;
		}

		int left2 = left + (xFixed >> 10);
		int right2 = right + (xFixed >> 10);
		int top2 = top + (yFixed >> 10);
		int bottom2 = bottom + (yFixed >> 10);

		return other.overlaps(left2, top2, right2, bottom2);
	}

	/**
	 * True when this actor's slot is at or beyond the stage's firstSlot.
	 */
	public final boolean isPastLimit()
	{
		if (slot >= this.stage.firstSlot)
		{
			return true;
		}
		return false;
	}

	/**
	 * The argument is subtracted in fixed-point units, so a pixel width must be shifted by 10
	 * before it is passed.
	 */
	public int leftOf(int width)
	{
		return xFixed - width / 2;
	}

	public final int topOf(int height)
	{
		return yFixed - height / 2;
	}

	public void paintExtra(Graphics gc)
	{
	}

	// Handles diagonal movement: decides whether the corner is hit on the side first.
	protected final boolean navigateSlope()
	{
		switch (this.type)
		{
		case 0:
			if ((this.prevXFixed == 0 || this.prevYFixed == 0) && this.frame != 20)
			{
				return false;
			}
			break;
		default:
			if (this.prevXFixed == 0 || this.prevYFixed == 0)
			{
				return false;
			}
		}

		TileView map = this.stage.getCamera();
		int cellW = map.cellWidth;
		int cellH = map.cellHeight;
		int leftCell = ((this.xFixed >> 10) - 8) / cellW * cellW;
		int rightCell = ((this.xFixed >> 10) + 8) / cellW * cellW;
		int topCell = ((this.yFixed >> 10) + this.boundTop) / cellH * cellH;
		int bottomCell = ((this.yFixed >> 10) + this.boundBottom) / cellH * cellH;
		int nextLeftCell = ((this.xFixed + this.prevXFixed >> 10) - 8) / cellW * cellW;
		int nextRightCell = ((this.xFixed + this.prevXFixed >> 10) + 8) / cellW * cellW;
		int nextTopCell = ((this.yFixed + this.prevYFixed >> 10) + this.boundTop) / cellH * cellH;
		int nextBottomCell = ((this.yFixed + this.prevYFixed >> 10) + this.boundBottom) / cellH * cellH;
		// -1 marks that the scan found nothing.
		int[] hitX = new int[]
			{
				-1
			};
		int[] hitY = new int[]
			{
				-1
			};

		if (this.prevYFixed < 0 && this.prevXFixed < 0)
		{
			this.scanTiles(leftCell, topCell, nextLeftCell, topCell, -cellW, 0, hitX, 0);
			this.scanTiles(leftCell, topCell, leftCell, nextTopCell, 0, -cellH, hitY, 0);

			// Moving up-left, the vertical resolution goes first when the ceiling hit is nearer
			// than the wall hit or no wall was found. At equal distances, the horizontal movement
			// is first trimmed so the left bound ends at the wall cell's right edge.
			if (topCell - hitY[0] < leftCell - hitX[0] || hitX[0] == -1)
			{
				this.slopeMode = true;
				return true;
			}

			if (topCell - hitY[0] == leftCell - hitX[0])
			{
				this.prevXFixed = ((hitX[0] + cellW) - ((this.xFixed >> 10) + this.boundLeft)) << 10;
				this.slopeMode = true;
				return true;
			}
		}

		if (this.prevYFixed < 0 && this.prevXFixed > 0)
		{
			this.scanTiles(rightCell, topCell, nextRightCell, topCell, cellW, 0, hitX, 0);
			this.scanTiles(rightCell, topCell, rightCell, nextTopCell, 0, -cellH, hitY, 0);

			if (topCell - hitY[0] < hitX[0] - rightCell || hitX[0] < 0)
			{
				this.slopeMode = true;
				return true;
			}

			if (topCell - hitY[0] == hitX[0] - rightCell)
			{
				this.prevXFixed = ((hitX[0] - 1) - ((this.xFixed >> 10) + this.boundRight)) << 10;
				this.slopeMode = true;
				return true;
			}
		}

		if (this.prevYFixed > 0 && this.prevXFixed < 0)
		{
			this.scanTiles(leftCell, bottomCell, nextLeftCell, bottomCell, -cellW, 0, hitX, 0);
			this.scanTiles(leftCell, bottomCell, leftCell, nextBottomCell, 0, cellH, hitY, 0);

			// Moving down, the floor goes first only when a floor hit exists and is no farther
			// than the wall hit, or when no wall hit exists.
			if ((hitY[0] != -1 && hitY[0] - bottomCell <= leftCell - hitX[0]) || hitX[0] < 0)
			{
				this.slopeMode = true;
				return true;
			}
		}

		if (this.prevYFixed > 0 && this.prevXFixed > 0)
		{
			this.scanTiles(rightCell, bottomCell, nextRightCell, bottomCell, cellW, 0, hitX, 0);
			this.scanTiles(rightCell, bottomCell, rightCell, nextBottomCell, 0, cellH, hitY, 0);

			if ((hitY[0] != -1 && hitY[0] - bottomCell <= hitX[0] - rightCell) || hitX[0] < 0)
			{
				this.slopeMode = true;
				return true;
			}
		}

		this.slopeMode = false;
		return false;
	}

	/**
	 * The player is still scanned with zero horizontal movement while swimming, sliding or on
	 * frame 20, which keeps it out of walls it is pressed against.
	 */
	protected boolean blockLeft()
	{
		switch (this.type)
		{
		case 0:
			if (this.prevXFixed > 0)
			{
				return false;
			}
			if (this.prevXFixed == 0 && !Player.swimming && !Player.sliding && this.frame != 20)
			{
				return false;
			}
			break;
		default:
			if (this.prevXFixed >= 0)
			{
				return false;
			}
		}

		TileView map = this.stage.getCamera();
		int cellW = map.cellWidth;
		int cellH = map.cellHeight;
		int startCell = 0;

		if (this.type == 0 && this.slopeMode && this.prevXFixed != 0 && this.prevYFixed != 0)
		{
			startCell = ((this.xFixed + this.prevXFixed >> 10) + this.boundLeft) / cellW * cellW;
		}
		else
		{
			startCell = ((this.xFixed >> 10) + this.boundLeft) / cellW * cellW;
		}

		// Integer division rounds toward zero, so a target of zero or less is moved one cell
		// further left. With cellW 16, -5 becomes -16, and 0 also becomes -16.
		int endCell = (this.xFixed + this.prevXFixed >> 10) + this.boundLeft;

		if (endCell > 0)
		{
			endCell = endCell / cellW * cellW;
		}
		else
		{
			endCell = endCell / cellW * cellW - cellW;
		}

		int topCell = 0;
		int bottomCell = 0;

		// Rows come from the post-move y, except for a diagonally moving player outside slope mode
		// that is not moving down-left; that case uses the current rows.
		if (this.type != 0 || this.slopeMode || this.prevXFixed == 0 || this.prevYFixed == 0 || this.prevXFixed < 0 && this.prevYFixed > 0)
		{
			topCell = ((this.yFixed + this.prevYFixed >> 10) + this.boundTop) / cellH * cellH;
			bottomCell = ((this.yFixed + this.prevYFixed >> 10) + this.boundBottom) / cellH * cellH;
		}
		else
		{
			topCell = ((this.yFixed >> 10) + this.boundTop) / cellH * cellH;
			bottomCell = ((this.yFixed >> 10) + this.boundBottom) / cellH * cellH;
		}

		int[] hit = new int[]
			{
				0
			};

		// In Player mode 1 without sliding, only the top row of the body is tested against walls.
		if (this.type == 0)
		{
			switch (Player.getMode())
			{
			case 1:
				if (!Player.sliding)
				{
					bottomCell = topCell;
				}
			}
		}

		for (int row = topCell; row <= bottomCell; row += cellH)
		{
			if (this.scanTiles(startCell, row, endCell, row, -cellW, 0, hit, 3))
			{
				if (this.type == 1)
				{
					this.type = 1;
				}

				this.velX = 0;
				// Places the left bound on the solid cell's right edge. For example, with x at 72,
				// boundLeft -8, a move of -10 pixels and cellW 16: the scan skips 64 and hits 48,
				// so the movement becomes 64 - 64 = 0 and the actor stays flush at 64.
				this.prevXFixed = ((hit[0] + cellW) << 10) - (this.xFixed + (this.boundLeft << 10));
				return true;
			}
		}

		return false;
	}

	/**
	 * Mirrors blockLeft toward the right, but the end cell uses plain division, and diagonal moves
	 * down-right have no row exception.
	 */
	protected boolean blockRight()
	{
		switch (this.type)
		{
		case 0:
			if (this.prevXFixed < 0)
			{
				return false;
			}
			if (this.prevXFixed == 0 && !Player.swimming && !Player.sliding && this.frame != 20)
			{
				return false;
			}
			break;
		default:
			if (this.prevXFixed <= 0)
			{
				return false;
			}
		}

		TileView map = this.stage.getCamera();
		int cellW = map.cellWidth;
		int cellH = map.cellHeight;
		int startCell = 0;
		if (this.type == 0 && this.slopeMode && this.prevXFixed != 0 && this.prevYFixed != 0)
		{
			startCell = ((this.xFixed + this.prevXFixed >> 10) + this.boundRight) / cellW * cellW;
		}
		else
		{
			startCell = ((this.xFixed >> 10) + this.boundRight) / cellW * cellW;
		}

		int endCell = ((this.xFixed + this.prevXFixed >> 10) + this.boundRight) / cellW * cellW;
		int topCell = 0;
		int bottomCell = 0;

		if (this.type != 0 || this.slopeMode || this.prevXFixed == 0 || this.prevYFixed == 0)
		{
			topCell = ((this.yFixed + this.prevYFixed >> 10) + this.boundTop) / cellH * cellH;
			bottomCell = ((this.yFixed + this.prevYFixed >> 10) + this.boundBottom) / cellH * cellH;
		}
		else
		{
			topCell = ((this.yFixed >> 10) + this.boundTop) / cellH * cellH;
			bottomCell = ((this.yFixed >> 10) + this.boundBottom) / cellH * cellH;
		}

		int[] hit = new int[]
			{
				0
			};

		if (this.type == 0)
		{
			switch (Player.getMode())
			{
			case 1:
				if (!Player.sliding)
				{
					bottomCell = topCell;
				}
			}
		}

		for (int row = topCell; row <= bottomCell; row += cellH)
		{
			if (this.scanTiles(startCell, row, endCell, row, cellW, 0, hit, 4))
			{
				this.velX = 0;
				// Leaves the right bound one pixel left of the solid cell's left edge.
				this.prevXFixed = ((hit[0] - 1) << 10) - (this.xFixed + (this.boundRight << 10));
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks the cells just under the bottom bound (2 pixels down) from the current row to the row
	 * after the move. Type 24 spans its own bounds (2 pixels in from the left), while other types
	 * use columns 8 pixels either side of the centre.
	 */
	protected boolean landOnFloor()
	{
		if (this.prevYFixed < 0)
		{
			this.grounded = false;
			return false;
		}

		// In player mode 1, vertical movement is cancelled and the floor is not checked.
		if (this.type == 0 && Player.getMode() == 1)
		{
			this.grounded = false;
			this.prevYFixed = 0;
			return false;
		}

		TileView map = this.stage.getCamera();
		int cellW = map.cellWidth;
		int cellH = map.cellHeight;
		int rightCell = 0;
		int leftCell = 0;

		switch (this.type)
		{
		case 24:
			leftCell = ((this.xFixed + this.prevXFixed >> 10) + this.boundLeft + 2) / cellW * cellW;
			rightCell = ((this.xFixed + this.prevXFixed >> 10) + this.boundRight) / cellW * cellW;
			break;
		default:
			leftCell = ((this.xFixed + this.prevXFixed >> 10) - 8) / cellW * cellW;
			rightCell = ((this.xFixed + this.prevXFixed >> 10) + 8) / cellW * cellW;
		}

		int startRow = ((this.yFixed >> 10) + this.boundBottom + 2) / cellH * cellH;

		int endRow = ((this.yFixed + this.prevYFixed >> 10) + this.boundBottom + 2) / cellH * cellH;

		int[] hit = new int[]
			{
				0
			};
		int column;

		for (column = leftCell; column <= rightCell; column += cellW)
		{
			if (this.scanTiles(column, startRow, column, endRow, 0, cellH, hit, 2))
			{
				if (this.type == 1)
				{
					this.type = 1;
				}

				this.grounded = true;
				this.accelY = this.velY = 0;
				// Puts the bottom bound one pixel above the solid cell; landedTile keeps that y in
				// pixels.
				this.prevYFixed = ((hit[0] - 1) << 10) - (this.yFixed + (this.boundBottom << 10));
				this.landedTile = hit[0] - 1;

				if (this.type == 0)
				{
					this.slipping = false;
					Player.dashing = false;
				}

				if (this.type == 0 && this.frame == 20)
				{
					this.hitCeiling();
				}

				return true;
			}
		}

		// No floor was found, so gravity is applied for the following ticks.
		this.accelY = gravity;
		this.grounded = false;

		// A dashing player that is not swimming stops dashing once every cell in the scanned area
		// is tile 0.
		if (this.type == 0 && Player.dashing && this.isClear(leftCell, startRow, rightCell, endRow, cellW, cellH) && !Player.swimming)
		{
			Player.dashing = false;
			this.slipping = false;
		}

		return false;
	}

	/**
	 * For the player, the probe height is frame 12's top bound plus one cell, rather than the
	 * current top bound.
	 */
	protected boolean hitCeiling()
	{
		if (this.prevYFixed >= 0)
		{
			return false;
		}

		TileView map = this.stage.getCamera();
		int cellW = map.cellWidth;
		int cellH = map.cellHeight;
		int leftCell = ((this.xFixed + this.prevXFixed >> 10) + this.boundLeft) / cellW * cellW;
		int rightCell = ((this.xFixed + this.prevXFixed >> 10) + this.boundRight) / cellW * cellW;
		int ceilingOffset = this.type == 0 ? this.frameData.boundTop[12] + cellH : this.boundTop;
		int startRow = ((this.yFixed >> 10) + ceilingOffset) / cellH * cellH;
		int endRow = ((this.yFixed + this.prevYFixed >> 10) + ceilingOffset) / cellH * cellH;
		int[] hit = new int[]
			{
				0
			};

		for (int column = leftCell; column <= rightCell; column += cellW)
		{
			if (this.scanTiles(column, startRow, column, endRow, 0, -cellH, hit, 1))
			{
				this.velY = 0;
				this.accelY = 10240;

				if (this.type == 0 && this.onSlope)
				{
					// After the scan marks onSlope, the player is placed using the probe offset
					// instead of its current top bound.
					this.prevYFixed = (hit[0] + cellH << 10) - (this.yFixed + (ceilingOffset << 10));
				}
				else
				{
					this.prevYFixed = (hit[0] + cellH << 10) - (this.yFixed + (this.boundTop << 10));
				}

				return true;
			}
		}

		// Near the top of a jump, while upward speed is less than one tick of gravity, the pull
		// drops to 2 pixels per tick squared. Otherwise full gravity applies, and the player gets
		// at least 10.
		if (this.velY < 0 && this.velY > -gravity)
		{
			this.accelY = 2048;
		}
		else
		{
			switch (this.type)
			{
			case 0:
				if (gravity < 10240)
				{
					this.accelY = 10240;
				}
				else
				{
					this.accelY = gravity;
				}
				break;
			default:
				this.accelY = gravity;
			}
		}

		return false;
	}

	// Checks the tile row just above the top bound for tiles 1 or 10.
	protected final boolean hasGroundBelow()
	{
		TileView map = this.stage.getCamera();
		int cellW = map.cellWidth;
		int cellH = map.cellHeight;
		// Only tiles 1 and 10 count here, unlike isSolidTile, which also treats 3 and 4 as solid.
		int column = ((this.xFixed >> 10) + this.boundLeft) / cellW * cellW;
		int rightCell = ((this.xFixed >> 10) + this.boundRight) / cellW * cellW;
		int row = ((this.yFixed >> 10) + this.boundTop) / cellH * cellH;
		row -= cellH;
		int tile;

		while (column <= rightCell)
		{
			if ((tile = map.getCellTile(column, row)) == 1 || tile == 10)
			{
				return true;
			}

			column += cellW;
		}

		return false;
	}

	/**
	 * Checks the same columns as hasGroundBelow, but on the row at y plus box height plus 32
	 * pixels, rounded down and then raised one cell. With y 100, height 24 and cellH 16, the sum
	 * 156 rounds to 144 and the row checked is 128.
	 */
	protected final boolean hasGroundBelowAlt()
	{
		TileView map = this.stage.getCamera();
		int cellW = map.cellWidth;
		int cellH = map.cellHeight;
		int column = ((this.xFixed >> 10) + this.boundLeft) / cellW * cellW;
		int rightCell = ((this.xFixed >> 10) + this.boundRight) / cellW * cellW;
		int row = ((this.yFixed >> 10) + (this.boundBottom - this.boundTop + 32)) / cellH * cellH;
		row -= cellH;
		int tile;

		while (column <= rightCell)
		{
			if ((tile = map.getCellTile(column, row)) == 1 || tile == 10)
			{
				return true;
			}

			column += cellW;
		}

		return false;
	}

	// Steps from the start toward the end cell; stores the first solid coordinate in outCoord[0].
	protected final boolean scanTiles(int startX, int startY, int endX, int endY, int dirX, int dirY, int[] outCoord, int moveDir)
	{
		TileView map = this.stage.getCamera();
		int x, y;

		int tile;
		if (dirX != 0)
		{
			if (dirX < 0)
			{
				x = startX;
				while (x >= endX)
				{

					switch (this.type)
					{
					case 3:
						tile = map.peekCellTile(x, startY);
						break;
					default:
						tile = map.getCellTile(x, startY);
					}

					if (!isSolidTile(tile))
					{
						x += dirX;
					}
					else
					{
						outCoord[0] = x;
						return true;
					}
				}
			}
			else
			{
				x = startX;
				while (x <= endX)
				{

					switch (this.type)
					{
					case 3:
						tile = map.peekCellTile(x, startY);
						break;
					default:
						tile = map.getCellTile(x, startY);
					}

					if (!isSolidTile(tile))
					{
						x += dirX;
					}
					else
					{
						outCoord[0] = x;
						return true;
					}
				}
			}
		}
		else if (dirY < 0)
		{
			y = startY;
			while (y >= endY)
			{

				switch (this.type)
				{
				case 3:
					tile = map.peekCellTile(startX, y);
					break;
				default:
					tile = map.getCellTile(startX, y);
				}

				if (!isSolidTile(tile))
				{
					y += dirY;
				}
				else
				{
					// The player probes a column frameData.boundRight[12] pixels ahead in its facing
					// direction. If the ceiling cell there is tile 3, onSlope is set, and
					// hitCeiling then resolves against ceilingOffset.
					outCoord[0] = y;

					if (this.type == 0)
					{
						int tx = this.xFixed >> 10;
						int probeX = this.flipped ? tx - this.frameData.boundRight[12] : tx + this.frameData.boundRight[12];

						if (map.getCellTile(probeX, y) == 3)
						{
							this.onSlope = true;
						}
					}

					return true;
				}
			}
		}
		else
		{
			y = startY;
			while (y <= endY)
			{

				switch (this.type)
				{
				case 3:
					tile = map.peekCellTile(startX, y);
					break;
				default:
					tile = map.getCellTile(startX, y);
				}

				if (!isSolidTile(tile))
				{
					y += dirY;
				}
				else
				{
					outCoord[0] = y;

					// A dashing player landing on tile 3 or 2 is pushed 32 pixels (1 << 15) down,
					// marked slipping and reported as no hit, so landOnFloor does not stop it.
					if (this.type == 0 && Player.dashing && (tile == 3 || tile == 2))
					{
						this.slipping = true;
						this.yFixed += 1 << 15;
						return false;
					}

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns false on any nonzero tile in the inclusive grid; both steps must be positive for the
	 * loops to end.
	 */
	protected final boolean isClear(int x1, int y1, int x2, int y2, int stepX, int stepY)
	{
		TileView map = this.stage.getCamera();

		for (int x = x1; x <= x2; x += stepX)
		{
			for (int y = y1; y <= y2; y += stepY)
			{
				if (map.getCellTile(x, y) != 0)
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Tiles 1, 3, 4 and 10 block movement; a subclass can override this to change what scanTiles
	 * and hasClearLine stop on.
	 */
	protected boolean isSolidTile(int tile)
	{
		if (tile == 1 || tile == 10 || tile == 4 || tile == 3)
		{
			return true;
		}
		return false;
	}

	/**
	 * The result can be ORed into a frame index so setFrame keeps the current horizontal facing.
	 */
	protected final int flipOffset()
	{
		if (flipped)
			return 0x80000000;
		return 0;
	}

	// ================================================================
	// Countdown timer
	// ================================================================

	protected final void setCountdown(int value)
	{
		countdown = value;
		countdownMax = value;
		elapsed = 0;
	}

	protected final int getCountdown()
	{
		return countdown;
	}

	/**
	 * In stage state 5, or in state 4 for actors other than type 49 and the player outside frame
	 * 2, the count is frozen and reports true only if it is already 0. Otherwise each call
	 * decrements it, so setCountdown(3) reports true on the fourth call, when the count reaches
	 * -1.
	 */
	protected final boolean tickCountdown()
	{
		if (stage.state == 5 || (stage.state == 4 && type != 49 && (type != 0 || frame != 2)))
		{
			if (countdown == 0)
				return true;
		}
		else
		{
			if (--countdown < 0)
				return true;
		}
		return false;
	}

	protected final boolean isCountdownLow()
	{
		if (stage.state == 5 || stage.state == 4)
		{
			return false;
		}
		// Low means below half the start value, so with countdownMax 10 the count is low from 4
		// down.
		return (countdown < countdownMax / 2);
	}

	/**
	 * Maps types to group numbers; unlisted types fall into group 0.
	 */
	public final int getCategory()
	{
		switch (type)
		{

		case 35:
			return 10;
		case 20:
		case 50:
			return 8;
		case 18:
			return 11;
		case 27:
			return 9;
		case 22:
			return 2;
		case 28:
			return 5;
		case 3:
		case 59:
			return 4;
		case 24:
			return 6;
		case 21:
			return 3;
		case 0:
		case 1:
		case 2:
		case 9:
		case 16:
		case 46:
			return 7;
		case 56:
			return 12;

		default:
			return 0;
		}
	}

	protected boolean isNearPlayer()
	{

		// Compares vertical distance to actor 0 only, in whole pixels: true when under 16.
		if (Math.abs(this.stage.getActor(0).yFixed - this.yFixed) >> 10 < 16)
			return true;

		return false;
	}

	protected void setFrameFlags(int data)
	{
		int frame = data & 0xFFF;
		// Here frame index is 12 bits with flips at bits 15 and 14, or at bits 31 and 30 as the
		// player passes its facing. Types 33 and 36 pass data unchanged and play once.
		int flipH = (data & 0x80008000) == 0 ? 0 : 0x80000000;
		int flipV = (data & 0x40004000) == 0 ? 0 : 1 << 30;

		switch (this.type)
		{

		case 2:
			this.setFrame(frame | flipH | flipV);
			return;

		case 33:
			this.setFrame(data);
			this.looping = false;
			return;
		case 36:
			this.setFrame(data);
			this.looping = false;
			return;
		default:
			this.setFrame(frame | flipH | flipV);
			return;
		}
	}

	/**
	 * Only the id is stored and the timer restarted; data is not kept.
	 */
	protected final void setAction(int actionId, int data)
	{
		this.actionId = actionId;
		this.actionTimer = 0;
	}

	protected boolean canRemove()
	{
		return false;
	}

	// Spawns an effect at a random point inside the bounds plus a second one beside it.
	protected void spawnBurst(int frame)
	{
		Sprite spark;
		if ((spark = this.stage.spawnActor(35, -1)) == null)
		{
			return;
		}

		spark.setFrame(frame);
		int baseX;
		int rangeX;
		switch (this.type)
		{
		case 10:
		case 46:
			if (flipped)
			{
				baseX = this.xFixed + (this.boundRight << 10) / 2;
				rangeX = this.boundRight - this.boundLeft << 2;
				break;
			}
			baseX = this.xFixed + (this.boundLeft << 10) / 2;
			rangeX = this.boundRight - this.boundLeft << 2;
			break;
		default:
			baseX = this.xFixed + (this.boundLeft << 10) / 2;
			rangeX = this.boundRight - this.boundLeft << 2;
			break;
		}

		int baseY = this.yFixed + (this.boundTop << 10);
		int rangeY = (this.boundBottom - this.boundTop) / 2 << 10;
		// Starting at -1 lets the first update's increment land on tick 0.
		spark.frameTick = -1;
		// Spark x starts at half the left bound and is offset randomly by up to (width << 2), a
		// quarter of the width in fixed-point. The trail sits 5 pixels (5120) beside it on the
		// facing side; it is skipped when no slot is free.
		spark.xFixed = baseX + GraphicsUtil.randomInRange(1, rangeX);
		spark.yFixed = baseY + GraphicsUtil.randomInRange(1, rangeY);
		spark.looping = false;

		Sprite trail = this.stage.spawnActor(35, -1);
		if (trail == null)
		{
			return;
		}
		if (spark.flipped)
		{
			// This value has bit 31 set and low bits equal to 2, so setFrame shows frame 2
			// mirrored.
			trail.setFrame(-2147483646);
			trail.xFixed = spark.xFixed - 5120;
		}
		else
		{
			trail.setFrame(2);
			trail.xFixed = spark.xFixed + 5120;
		}

		trail.frameTick = -1;
		trail.yFixed = spark.yFixed;
		trail.looping = false;
	}

	/**
	 * The spawned effect is placed at a random point in the box the same way spawnBurst places its
	 * spark, and is left without velocity.
	 */
	protected final void spawnPuff(int frame, int offsetX, int offsetY)
	{
		Sprite puff;
		if ((puff = this.stage.spawnActor(35, -1)) == null)
		{
			return;
		}

		puff.setFrame(frame);
		int baseX = this.xFixed + (this.boundLeft << 10) / 2;
		int rangeX = this.boundRight - this.boundLeft << 2;
		int baseY = this.yFixed + (this.boundTop << 10);
		int rangeY = (this.boundBottom - this.boundTop) / 2 << 10;
		puff.frameTick = -1;
		puff.xFixed = baseX + GraphicsUtil.randomInRange(1, rangeX);
		puff.yFixed = baseY + GraphicsUtil.randomInRange(1, rangeY);
		puff.looping = false;
		puff.velX = puff.velY = 0;
	}

	protected void spawnEffect(int frame)
	{
		Sprite fx;
		if ((fx = this.stage.spawnActor(35, -1)) == null)
		{
			return;
		}

		fx.setFrame(frame);
		fx.frameTick = -1;
		int offsetX;
		switch (this.type)
		{
		case 46:
			if (flipped)
			{
				offsetX = this.boundRight << 10;
			}
			else
			{
				offsetX = this.boundLeft << 10;
			}
			break;
		default:
			// Other types put the effect 0x1400, which is 5 pixels, right of the centre, at half
			// the top bound.
			offsetX = 0x1400;
		}

		int offsetY = (this.boundTop / 2) << 10;
		fx.xFixed = this.xFixed + offsetX;
		fx.yFixed = this.yFixed + offsetY;
		fx.looping = false;

	}

	/**
	 * The one-shot frame plays at this actor's exact position.
	 */
	protected void spawnAt(int frame)
	{
		Sprite fx;
		if ((fx = this.stage.spawnActor(35, -1)) == null)
		{
			return;
		}

		fx.setFrame(frame);
		fx.xFixed = this.xFixed;
		fx.yFixed = this.yFixed;
		fx.looping = false;
	}

	/**
	 * Takes fixed-point coordinates, unlike place.
	 */
	protected final void setPosition(int newX, int newY)
	{
		this.xFixed = newX;
		this.yFixed = newY;
	}

	/**
	 * Both flags are cleared on every path. The hooks run only when canRunPending allows it, and
	 * the default here always refuses.
	 */
	protected final void runPending()
	{
		if (!this.canRunPending())
		{
			this.pendingUpdate = false;
			this.pendingAction = false;
			return;
		}

		if (this.pendingUpdate)
		{
			this.onUpdateHook();
		}

		if (this.pendingAction)
		{
			this.onActionHook();
		}

		this.pendingUpdate = false;
		this.pendingAction = false;
	}

	protected void onUpdateHook()
	{
	}

	protected void onActionHook()
	{
	}

	protected boolean canRunPending()
	{
		return false;
	}

	protected final void clearPending()
	{
		pendingUpdate = false;
		pendingAction = false;
	}

	/**
	 * Steps 16 pixels at a time from the smaller to the larger of this actor's x and actor 0's x,
	 * along the row at half the top bound. It returns true at the first solid tile and false when
	 * none is found.
	 */
	protected final boolean hasClearLine()
	{
		int fromX = this.xFixed >> 10;
		int rowY = (this.yFixed >> 10) + this.boundTop / 2;
		Sprite Player = this.stage.getActor(0);
		int toX = Player.xFixed >> 10;
		int x;
		if (fromX > toX)
		{
			x = fromX;
			fromX = toX;
			toX = x;
		}

		TileView map = this.stage.getCamera();
		x = fromX;
		while (x < toX)
		{
			if (isSolidTile(map.getCellTile(x, rowY)))
				return true;

			x += 16;
		}

		return false;
	}

	/**
	 * The outline is always 10 pixels tall and the fill 9, whatever height is given. With width
	 * 50, current 30 and max 100, fillWidth is 15 and the fill is 14 wide starting at x + 1. A max
	 * of 0 throws an ArithmeticException.
	 */
	protected final void drawProgressBar(Graphics g, int x, int y, int width, int height, int current, int max, int color)
	{
		g.setClip(0, 0, 240, 320);
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, width, 10);
		int fillWidth = current * width / max;
		g.setColor(color);
		g.fillRect(x + 1, y + 1, fillWidth - 1, 9);
	}

	protected final void updateOnScreen()
	{
		if (this.attached == false)
		{
			this.onScreen = false;
			return;
		}

		// Uses the engine camera in fixed point; the limits are exclusive, so a sprite exactly on
		// the left or top screen edge counts as off-screen.
		int screenX = (this.xFixed - this.stage.getEngine().cameraX) >> 10;
		int screenY = (this.yFixed - this.stage.getEngine().cameraY) >> 10;

		if (screenX > 0 && screenX < 240 && screenY > 0 && screenY < 320)
		{
			this.onScreen = true;
		}
		else
		{
			this.onScreen = false;
		}
	}

	protected final boolean isOnScreen()
	{
		return this.onScreen;
	}

	protected void onReset()
	{
	}

	// Hooks the world and the script player call on any actor; an actor with nothing to finish
	// keeps these defaults.
	public void markFinished()
	{
	}

	public void endCameraAnim()
	{
	}

	public boolean isFinished()
	{
		return false;
	}
}
