/*
 * Defines the base game actor: a fixed-point body with velocity and acceleration, a frame-driven
 * animation clock, per-frame hit and clip boxes that flip with state bits, and tile-grid collision
 * against a TileMap. The static create factory picks a subclass by numeric type, load or placeAt
 * sets the starting pose, and attachTo must run before any tile collision, stage call or
 * getBounds, because it supplies stage and tileMap. The collision methods treat velX and velY as
 * the pending move and shorten or redirect it so edges stop at solid cells. The static hero is
 * shared by every instance: create fills it for type 0, and the wall checks use it to keep other
 * sprites near it.
 */
package com.obvilio.actor;

import com.obvilio.engine.Drawable;
import com.obvilio.engine.TileMap;
import com.obvilio.ui.ResourceReader;
import com.obvilio.ui.Screen;
import javax.microedition.lcdui.Graphics;

public class Sprite implements Drawable {
    // Positions and velocities are fixed-point values with 10 fractional bits
    private static final int MOVEMENT_SHIFT = 10;
    /**
     * Each constructor call takes the current value and advances it by 1000000, so the first
     * sprite gets a base of 0 and the second a base of 1000000.
     */
    private static int idCounter = 0;
    /**
     * Shared player instance, created by create(0, ...) on first request; the wall checks read its
     * posX for every non-player sprite, so it must exist before those run.
     */
    public static Fighter hero;
    public static int FALL_LIMIT = 10240;
    public static int JUMP_LIMIT = 2048;
    /**
     * Chooses between the two formula sets in screenXOffset and screenYOffset; nothing shown here
     * changes it.
     */
    private static boolean fastMode = true;
    public int posX;
    public int posY;
    /**
     * Vertical position after the last physics step; the side-wall scans use it to find the foot
     * row, and getFloorY uses it too.
     */
    public int lastPosY;
    public int priority;
    public boolean attached;
    public boolean visible;
    public int velX;
    public int velY;
    public int speedX;
    public int speedY;
    public int accelX;
    public int accelY;
    public int maxSpeed;
    public int level;
    public int extraFlags;
    public int flags;
    public int stateIndex;
    public GameScreen anim;
    public int startX;
    public int startY;
    public int spareA;
    public int spareB;
    public boolean landed;
    public boolean flipped;
    /**
     * Holds bit 31 when the load data asked for a horizontal flip, else 0; wall hits reuse it so
     * the knock-back frame keeps the load-time facing.
     */
    public int mirrorMask;
    /**
     * Numeric kind chosen at creation; 0 is the player, and isFixed, isEnemyType and the wall
     * checks branch on it.
     */
    protected int type;
    /**
     * Full state word from setState: the low 16 bits are the frame index, bit 31 flips
     * horizontally and bit 30 flips vertically.
     */
    protected int frameIndex;
    protected int frame;
    protected boolean animDone;
    protected int animTick;
    protected short animLength;
    /**
     * Hit box edges in whole pixels relative to the position, taken from the frame data and
     * negated and swapped when flipped; equal left and right, or equal top and bottom, mean the
     * frame has no hit box.
     */
    protected int hitLeft;
    protected int hitRight;
    protected int hitTop;
    protected int hitBottom;
    protected int clipLeft;
    protected int clipRight;
    protected int clipTop;
    protected int clipBottom;
    /**
     * Engine-side frame source that supplies geometry, frame counts and drawing, unlike stage,
     * which is the actor-package Scene given by attachTo.
     */
    protected com.obvilio.engine.Scene scene;
    protected Scene stage;
    protected TileMap tileMap;
    /**
     * Whole-sprite extent relative to the position, the same for every frame of the scene and
     * flipped like the hit box; draw uses it for culling and getBounds for tile ranges.
     */
    private int boxRight;
    private int boxLeft;
    private int boxBottom;
    private int boxTop;
    /**
     * Blink countdown used by draw; zero means always drawn.
     */
    private int blinkTimer;
    private boolean mirrored;
    /**
     * When true the animation wraps to tick 0 at the end; when false it holds on the last tick.
     */
    private boolean loopAnim;
    private int frameFlags;
    /**
     * Starts as this sprite's block base from idCounter and grows by one on every setState call.
     */
    private int instanceBase;
    /**
     * Attribute of the last cell scanTiles read, so after a hit it is the type of the solid cell
     * found.
     */
    private int lastTileType;
    /**
     * Marks boundsCache as current; only invalidateBounds clears it, moving the sprite does not.
     */
    private boolean boundsCached;
    private int[] boundsCache = new int[4];

    /**
     * Stores type and frame source only; stage and tileMap stay null until attachTo.
     */
    public Sprite(int type, com.obvilio.engine.Scene scene) {
        this.type = type;
        this.scene = scene;
        this.attached = false;
        int seed = Sprite.idCounter;
        this.instanceBase = seed;
        Sprite.idCounter = seed + 1000000;
    }

    /**
     * Types 18, 25 and 31 are fixed outright; every other type, including the listed ones that
     * fall through to default, is fixed only when it is an enemy or the player type 0.
     */
    public final boolean isFixed() {
        switch (this.type) {
            case 18:
            case 25:
            case 31:
                return true;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 32:
            case 33:
            case 34:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            default:
                if (this.isEnemyType()) {
                    return true;
                }
                return this.isPlayerType();
        }
    }

    /**
     * Maps a type number to the class that runs it; unlisted numbers and the explicit fall-through
     * list get a plain Sprite.
     */
    public static final Sprite create(int type, com.obvilio.engine.Scene scene) {
        switch (type) {
            case 0:
                // Only the first call builds the hero, so the scene passed on later type-0 calls
                // is ignored and the same object is returned.
                if (Sprite.hero == null) {
                    Sprite.hero = new Fighter(type, scene);
                }
                return Sprite.hero;
            case 12:
            case 18:
            case 19:
            case 21:
            case 22:
            case 23:
            case 24:
            case 31:
            case 34:
                return new Plane(type, scene);
            case 13:
            case 14:
            case 15:
            case 17:
            case 32:
                return new ItemBox(type, scene);
            case 25:
                return new ShopEffect(type, scene);
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 50:
                return new Soldier(type, scene);
            case 1:
            case 2:
            case 16:
            case 20:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 33:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            default:
                return new Sprite(type, scene);
        }
    }

    /**
     * Reads a placement record: bytes 1-2 and 3-4 are pixel x and y, byte 5 packs the frame and
     * flip bits, and byte 6 becomes frameFlags; the array needs at least 7 bytes and the method
     * always returns true.
     */
    public boolean load(byte[] data) {
        // Shifting by 10 turns the whole-pixel value into the fixed-point form every position
        // uses.
        this.posX = ResourceReader.bytesToInt(data, 1, 2) << MOVEMENT_SHIFT;
        this.posY = ResourceReader.bytesToInt(data, 3, 2) << MOVEMENT_SHIFT;
        this.lastPosY = this.posY;
        // Kept as a signed byte and passed unchanged to drawFrame.
        this.frameFlags = data[6];
        // Low six bits give frame 0-63; bit 7 maps to bit 31 (horizontal flip) and bit 6 to bit 30
        // (vertical flip); for example byte 0xC5 gives frame 5 with both flips set.
        int stateBits = data[5] & 63;
        // The byte is sign-extended, so masking with -128 tests bit 7 only.
        if ((data[5] & -128) != 0) {
            stateBits |= Integer.MIN_VALUE;
            this.mirrorMask = Integer.MIN_VALUE;
        } else {
            this.mirrorMask = 0;
        }
        if ((data[5] & 64) != 0) {
            stateBits |= 1073741824;
        }
        this.setState(stateBits);
        this.velY = 0;
        this.velX = 0;
        this.speedY = 0;
        this.speedX = 0;
        this.accelY = 0;
        this.accelX = 0;
        this.blinkTimer = 0;
        // Looping is restored on every load, so a hold-on-last-frame setting from earlier does not
        // carry over.
        this.loopAnim = true;
        return true;
    }

    /**
     * Returns the sprite to the origin at frame 0 with no motion; mirrorMask, startX and startY
     * keep their values.
     */
    public final void reset() {
        this.posX = 0;
        this.posY = 0;
        this.velY = 0;
        this.velX = 0;
        this.speedY = 0;
        this.speedX = 0;
        this.accelY = 0;
        this.accelX = 0;
        this.blinkTimer = 0;
        this.loopAnim = true;
        this.setState(0);
    }

    /**
     * Places the sprite at a whole-pixel point and records it as startX/startY; unlike load and
     * reset it leaves accelX, accelY and the blink timer as they were.
     */
    public final boolean placeAt(int stateFlags, int x, int y) {
        // Runs before the coordinates are set, so setState sees the previous position; setState
        // itself reads no position.
        this.setState(stateFlags);
        this.posX = x << 10;
        this.startX = this.posX;
        this.posY = y << 10;
        this.startY = this.posY;
        this.velY = 0;
        this.velX = 0;
        this.speedY = 0;
        this.speedX = 0;
        return true;
    }

    /**
     * Links the sprite to its stage slot and takes the game state and tile map from it; returns
     * this so a call can be chained after creation.
     */
    public final Sprite attachTo(Scene stage, int idx) {
        this.stateIndex = idx;
        this.attached = true;
        this.stage = stage;
        this.anim = stage.getGameState();
        this.tileMap = stage.getCamera();
        return this;
    }

    /**
     * Passes this sprite's slot index to the stage's removeActor; attachTo must have run or stage
     * is null.
     */
    public final void startSequence() {
        this.stage.removeActor(this.stateIndex);
    }

    /**
     * Like startSequence but calls disableActor for the same slot.
     */
    public final void stopSequence() {
        this.stage.disableActor(this.stateIndex);
    }

    /**
     * Selects a frame and flip state, copies that frame's boxes, and restarts the animation clock.
     */
    public final void setState(int stateFlags) {
        this.frameIndex = stateFlags;
        // The mask keeps the value at 0-65535, so the negative test never fires; only an index
        // above getFrameCount() returns early, and then only frameIndex changes while boxes and
        // animation keep their old values.
        int idx = this.frameIndex & 65535;
        if (idx < 0 || idx > this.scene.getFrameCount()) {
            return;
        }
        // A horizontal flip mirrors around the position: left and right swap and change sign, so
        // hitLeft -8 and hitRight 12 become -12 and 8.
        if ((this.frameIndex & Integer.MIN_VALUE) == 0) {
            this.hitLeft = this.scene.hitLeft[idx];
            this.hitRight = this.scene.hitRight[idx];
            this.boxRight = this.scene.boxRight;
            this.boxLeft = this.scene.boxLeft;
            this.clipLeft = this.scene.clipLeft[idx];
            this.clipRight = this.scene.clipRight[idx];
        } else {
            this.hitLeft = -this.scene.hitRight[idx];
            this.hitRight = -this.scene.hitLeft[idx];
            this.boxRight = -this.scene.boxLeft;
            this.boxLeft = -this.scene.boxRight;
            this.clipLeft = -this.scene.clipRight[idx];
            this.clipRight = -this.scene.clipLeft[idx];
        }
        // Bit 30 does the same for the vertical axis, swapping and negating top and bottom.
        if ((this.frameIndex & 1073741824) == 0) {
            this.hitTop = this.scene.hitTop[idx];
            this.hitBottom = this.scene.hitBottom[idx];
            this.boxBottom = this.scene.boxBottom;
            this.boxTop = this.scene.boxTop;
            this.clipTop = this.scene.clipTop[idx];
            this.clipBottom = this.scene.clipBottom[idx];
        } else {
            this.hitTop = -this.scene.hitBottom[idx];
            this.hitBottom = -this.scene.hitTop[idx];
            this.boxBottom = -this.scene.boxTop;
            this.boxTop = -this.scene.boxBottom;
            this.clipTop = -this.scene.clipBottom[idx];
            this.clipBottom = -this.scene.clipTop[idx];
        }
        this.animLength = this.scene.getFrameLength(idx);
        this.animTick = 0;
        this.animDone = false;
        this.frame = idx;
        // Set when any of the top four bits is set, so the vertical flip bit alone also counts as
        // mirrored for screenXOffset.
        this.mirrored = (this.frameIndex & -268435456) != 0;
        int cnt = this.instanceBase;
        this.instanceBase = cnt + 1;
    }

    /**
     * Advances one tick; at animLength the tick wraps to 0 when looping or sticks at animLength-1
     * otherwise, and animDone stays true until the next setState.
     */
    public final void animate() {
        this.animTick++;
        if (this.animTick >= this.animLength) {
            if (this.loopAnim) {
                this.animTick = 0;
            } else {
                // With animLength 4 the tick goes 1, 2, 3, then 4 is pulled back to 3, the last
                // valid tick.
                int tmp = this.animTick - 1;
                this.animTick = tmp;
            }
            this.animDone = true;
        }
    }

    public final boolean isAnimDone() {
        return this.animDone;
    }

    /**
     * One physics step: the animation advances, the move uses the speed from before this step's
     * acceleration, and the new position becomes lastPosY.
     */
    public void updatePhysics() {
        this.animate();
        // Velocity is taken before acceleration is added, so a change in accelX or accelY first
        // moves the sprite one step later.
        this.velX = this.speedX;
        this.velY = this.speedY;
        this.speedX += this.accelX;
        // The cap applies only in the direction of acceleration: with speedX 2048, accelX 1024 and
        // maxSpeed 3072, the speed goes 3072, then 4096 is cut back to 3072.
        if (this.accelX > 0 && this.speedX > this.maxSpeed) {
            this.speedX = this.maxSpeed;
        }
        if (this.accelX < 0 && this.speedX < -this.maxSpeed) {
            this.speedX = -this.maxSpeed;
        }
        this.speedY += this.accelY;
        // Vertical acceleration can only bring speedY to zero, never past it: speedY -3072 with
        // accelY 1024 goes -2048, -1024, 0 and then stays 0.
        if (this.accelY > 0 && this.speedY > 0) {
            this.speedY = 0;
        }
        if (this.accelY < 0 && this.speedY < 0) {
            this.speedY = 0;
        }
        this.posX += this.velX;
        this.posY += this.velY;
        this.lastPosY = this.posY;
    }

    public void onUpdate() {
    }

    /**
     * While blinkTimer is above zero, each call decrements it, and the tick that brings it to zero
     * is not drawn. A sprite is skipped whole when any part of its box would leave the 176-wide
     * area, or the band from y 32 to 220.
     */
    public void draw(Graphics g, int camX, int camY) {
        // While blinking, the sprite is only drawn on odd ticks
        if (this.blinkTimer == 0 || --this.blinkTimer > 0 && (this.blinkTimer & 1) != 0) {
            int screenX = (this.posX >> MOVEMENT_SHIFT) - camX;
            // Pixel y is shifted down 32 so world row 0 meets the top of the drawing band that the
            // vertical cull checks.
            int screenY = (this.posY >> MOVEMENT_SHIFT) - camY + 32;
            if (screenX + this.boxLeft < 0 || screenX + this.boxRight > 176) {
                return;
            }
            if (screenY + this.boxTop < 32 || screenY + this.boxBottom > 220) {
                return;
            }
            // The full state word goes with the tick so drawFrame can apply the flip bits itself.
            this.scene.drawFrame(g, screenX, screenY, this.frameIndex, this.animTick, this.frameFlags);
        }
    }

    /**
     * Overlap test that stretches this sprite's hit box 23 pixels above its top; with pixel y 100,
     * hitTop -20 and hitBottom 0 it covers rows 57-100 instead of 80-100. Edges that only touch
     * count as a hit, and an empty box on either side never hits.
     */
    public final boolean hitsBox(int bx1, int by1, int bx2, int by2) {
        if (this.hitLeft == this.hitRight || this.hitTop == this.hitBottom) {
            return false;
        }
        if (bx1 == bx2 || by1 == by2) {
            return false;
        }
        int left = (this.posX >> MOVEMENT_SHIFT) + this.hitLeft;
        int right = (this.posX >> MOVEMENT_SHIFT) + this.hitRight;
        int top = (this.posY >> MOVEMENT_SHIFT) + this.hitTop - 23;
        int bottom = (this.posY >> MOVEMENT_SHIFT) + this.hitBottom;
        if (right < bx1 || left > bx2) {
            return false;
        }
        if (bottom < by1 || top > by2) {
            return false;
        }
        return true;
    }

    /**
     * Same inclusive overlap test as hitsBox with the hit box used as is.
     */
    public final boolean hitsBoxFull(int bx1, int by1, int bx2, int by2) {
        if (this.hitLeft == this.hitRight || this.hitTop == this.hitBottom) {
            return false;
        }
        if (bx1 == bx2 || by1 == by2) {
            return false;
        }
        int left = (this.posX >> MOVEMENT_SHIFT) + this.hitLeft;
        int right = (this.posX >> MOVEMENT_SHIFT) + this.hitRight;
        int top = (this.posY >> MOVEMENT_SHIFT) + this.hitTop;
        int bottom = (this.posY >> MOVEMENT_SHIFT) + this.hitBottom;
        if (right < bx1 || left > bx2) {
            return false;
        }
        if (bottom < by1 || top > by2) {
            return false;
        }
        return true;
    }

    /**
     * Builds this sprite's hit box in pixels and asks the other sprite whether it overlaps; the
     * margin argument plays no part in the result.
     */
    protected final boolean collidesWith(Sprite other, int margin) {
        int marginLeft = 0;
        int marginTop = 0;
        int marginRight = 0;
        int marginBottom = 0;
        int left = this.hitLeft;
        int right = this.hitRight;
        int top = this.hitTop;
        int bottom = this.hitBottom;
        if (left == right || top == bottom) {
            return false;
        }
        int ax1 = left + (this.posX >> MOVEMENT_SHIFT);
        int ax2 = right + (this.posX >> MOVEMENT_SHIFT);
        return other.hitsBoxFull(ax1, top + (this.posY >> MOVEMENT_SHIFT), ax2, bottom + (this.posY >> MOVEMENT_SHIFT));
    }

    /**
     * Stage-created sprites hold a row index into Scene.actorInitData; an index at or past
     * actorDataCount means the sprite has no such row.
     */
    public final boolean isBeyondStage() {
        return this.stateIndex >= Scene.actorDataCount;
    }

    /**
     * Result stays in posX's fixed-point units and integer division truncates; with halfW 300,
     * fast mode subtracts 150, otherwise 200 when mirrored and 100 when not.
     */
    public int screenXOffset(int halfW) {
        if (!Sprite.fastMode) {
            if (this.mirrored) {
                return this.posX - (halfW << 1) / 3;
            }
            return this.posX - halfW / 3;
        }
        return this.posX - halfW / 2;
    }

    /**
     * Multiplies before dividing, so halfH 100 gives 60 in fast mode and 75 otherwise.
     */
    public int screenYOffset(int halfH) {
        if (Sprite.fastMode) {
            return this.posY - halfH * 3 / 5;
        }
        return this.posY - halfH * 3 / 4;
    }

    /**
     * When moving right, checks the cells between the current and intended right edge on each row
     * from just below the head to the foot. It stops a hit one pixel short of the wall, sets a
     * leftward knock-back, and switches to frame 3.
     */
    protected final boolean hitRightWall() {
        if (this.velX <= 0) {
            return false;
        }
        int cellW = this.tileMap.tileDivX;
        int cellH = this.tileMap.tileDivY;
        // Pixel edges are snapped to the start of their grid cell; Java division truncates toward
        // zero, so negative coordinates snap toward zero rather than down.
        int startX = ((this.posX >> MOVEMENT_SHIFT) + this.hitRight) / cellW * cellW;
        int endX = ((this.posX + this.velX >> MOVEMENT_SHIFT) + this.hitRight) / cellW * cellW;
        // Starts 2 pixels below the top of the hit box and ends at the foot row from lastPosY, so
        // the scan covers the body height.
        int yStart = ((this.lastPosY >> MOVEMENT_SHIFT) + this.hitTop + 2) / cellH * cellH;
        int yEnd = (this.lastPosY >> MOVEMENT_SHIFT) / cellH * cellH;
        int[] hitPos = new int[]{0};
        int y = yStart;
        while (y <= yEnd) {
            if (this.scanTiles(startX, y, endX, y, cellW, 0, hitPos)) {
                // Right edge ends at the pixel before the solid cell: with cellW 16, pixel x 50,
                // hitRight 10 and a solid cell at 64, velX becomes 3072 and the edge stops at 63.
                this.velX = (hitPos[0] - 1 << MOVEMENT_SHIFT) - (this.posX + (this.hitRight << MOVEMENT_SHIFT));
                // Addition binds before the shift, so the rebound is (6 + Screen.randomInt(5))
                // whole pixels, negated to point left.
                this.speedX = -(6 + Screen.randomInt(5) << MOVEMENT_SHIFT);
                // The & binds before the |, so only the top four bits of mirrorMask are added to
                // frame 3, which keeps the load-time facing.
                this.setState(3 | this.mirrorMask & -268435456);
                this.landed = true;
                return true;
            }
            y += cellH;
        }
        // Non-player sprites may not move too far right of the hero
        if (this.type != 0) {
            // 82944 plus 2048 is 83 whole pixels in fixed point; moving past 83 pixels right of
            // the hero is cut short so the sprite ends one pixel inside that limit, with a random
            // leftward speed.
            int cnt = Sprite.hero.posX + 82944 + 2048;
            if (this.posX + this.velX > cnt) {
                this.velX = cnt - this.posX - 1024;
                this.speedX = -(Screen.randomInt(15) << MOVEMENT_SHIFT);
                this.setState(3 | this.mirrorMask & -268435456);
                this.landed = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Mirror of hitRightWall for leftward moves, stepping leftward through the cells between the
     * current and intended left edge.
     */
    protected final boolean hitLeftWall() {
        if (this.velX >= 0) {
            return false;
        }
        int cellW = this.tileMap.tileDivX;
        int cellH = this.tileMap.tileDivY;
        int startX = ((this.posX >> MOVEMENT_SHIFT) + this.hitLeft) / cellW * cellW;
        int endX = ((this.posX + this.velX >> MOVEMENT_SHIFT) + this.hitLeft) / cellW * cellW;
        int yStart = ((this.lastPosY >> MOVEMENT_SHIFT) + this.hitTop + 2) / cellH * cellH;
        int yEnd = (this.lastPosY >> MOVEMENT_SHIFT) / cellH * cellH;
        int[] hitPos = new int[]{0};
        int y = yStart;
        while (y <= yEnd) {
            if (this.scanTiles(startX, y, endX, y, -cellW, 0, hitPos)) {
                // Left edge ends at hitPos + cellW + 1: with cellW 16 and a solid cell starting at
                // 32, the edge stops at pixel 49.
                this.velX = (hitPos[0] + cellW + 1 << MOVEMENT_SHIFT) - (this.posX + (this.hitLeft << MOVEMENT_SHIFT));
                this.speedX = 6 + Screen.randomInt(5) << MOVEMENT_SHIFT;
                this.setState(3 | this.mirrorMask & -268435456);
                this.landed = true;
                return true;
            }
            y += cellH;
        }
        // Non-player sprites may not move too far left of the hero
        if (this.type != 0) {
            // Same 83-pixel limit on the hero's left side; the sprite stops one pixel inside it
            // and gets a random rightward speed.
            int cnt = Sprite.hero.posX - 82944 - 2048;
            if (this.posX + this.velX < cnt) {
                this.velX = cnt - this.posX + 1024;
                this.speedX = Screen.randomInt(15) << MOVEMENT_SHIFT;
                this.setState(3 | this.mirrorMask & -268435456);
                this.landed = true;
                return true;
            }
        }
        return false;
    }

    /**
     * When falling, checks columns across the post-move body, inset 4 pixels on each side, from
     * the current foot row down to the post-move one. Cell types 3 and 2 turn the fall into
     * sideways motion, and any other solid cell snaps the fall to the surface. Returns true on any
     * hit.
     */
    protected final boolean landOnFloor() {
        if (this.velY <= 0) {
            return false;
        }
        int cellW = this.tileMap.tileDivX;
        int cellH = this.tileMap.tileDivY;
        // Uses the post-move x so the floor is checked where the sprite will be, not where it is.
        int startX = ((this.posX + this.velX >> MOVEMENT_SHIFT) + this.hitLeft + 4) / cellW * cellW;
        int endX = ((this.posX + this.velX >> MOVEMENT_SHIFT) + this.hitRight - 4) / cellW * cellW;
        int yStart = (this.posY >> MOVEMENT_SHIFT) / cellH * cellH;
        int yEnd = (this.posY + this.velY >> MOVEMENT_SHIFT) / cellH * cellH;
        int[] hitPos = new int[]{0};
        int x = startX;
        while (x <= endX) {
            if (this.scanTiles(x, yStart, x, yEnd, 0, cellH, hitPos)) {
                int surface = this.lastTileType;
                // Type 3 turns the fall into equal rightward motion and type 2 into leftward; only
                // the player then runs the matching side check.
                if (surface == 3) {
                    this.velX = this.velY;
                    if (this.isPlayerType()) {
                        this.slideAlongRightWall();
                    }
                } else if (surface == 2) {
                    this.velX = -this.velY;
                    if (this.isPlayerType()) {
                        this.slideAlongLeftWall();
                    }
                } else {
                    // Bottom edge lands on pixel hitPos + 1: a cell at 96 with pixel y 90 and
                    // hitBottom 0 gives velY 7168, a 7-pixel drop.
                    this.velY = (hitPos[0] + 1 << MOVEMENT_SHIFT) - (this.posY + (this.hitBottom << MOVEMENT_SHIFT));
                    int row = this.posY + this.velY >> MOVEMENT_SHIFT;
                    boolean z;
                    // bounceOffCeiling only acts if this correction made velY negative, since it
                    // returns at once otherwise.
                    z = this.isBlockedAt(this.posX, row) && row < this.posY;
                    if (z) {
                        this.bounceOffCeiling();
                    }
                }
                return true;
            }
            x += cellW;
        }
        return false;
    }

    /**
     * Unlike landOnFloor it also runs at zero vertical speed, insets only 2 pixels, and gives no
     * special case to types 2 and 3.
     */
    protected final boolean snapToFloor() {
        if (this.velY < 0) {
            return false;
        }
        int cellW = this.tileMap.tileDivX;
        int cellH = this.tileMap.tileDivY;
        int startX = ((this.posX + this.velX >> MOVEMENT_SHIFT) + this.hitLeft + 2) / cellW * cellW;
        int endX = ((this.posX + this.velX >> MOVEMENT_SHIFT) + this.hitRight - 2) / cellW * cellW;
        int yStart = (this.posY >> MOVEMENT_SHIFT) / cellH * cellH;
        int yEnd = (this.posY + this.velY >> MOVEMENT_SHIFT) / cellH * cellH;
        int[] hitPos = new int[]{0};
        int x = startX;
        while (x <= endX) {
            if (this.scanTiles(x, yStart, x, yEnd, 0, cellH, hitPos)) {
                // Zeroing speed and acceleration together keeps the sprite from sinking again on
                // the next physics step.
                this.accelY = 0;
                this.speedY = 0;
                this.velY = (hitPos[0] + 1 << MOVEMENT_SHIFT) - (this.posY + (this.hitBottom << MOVEMENT_SHIFT));
                return true;
            }
            x += cellW;
        }
        return false;
    }

    /**
     * While rising or still, scans each column upward from the current head row to the post-move
     * head row; on a hit it stops vertical speed and places the head just below the solid cell.
     */
    protected final boolean hitCeiling() {
        if (this.velY > 0) {
            return false;
        }
        int cellW = this.tileMap.tileDivX;
        int cellH = this.tileMap.tileDivY;
        int startX = ((this.posX + this.velX >> MOVEMENT_SHIFT) + this.hitLeft + 2) / cellW * cellW;
        int endX = ((this.posX + this.velX >> MOVEMENT_SHIFT) + this.hitRight - 2) / cellW * cellW;
        int yStart = ((this.posY >> MOVEMENT_SHIFT) + this.hitTop) / cellH * cellH;
        int yEnd = ((this.posY + this.velY >> MOVEMENT_SHIFT) + this.hitTop) / cellH * cellH;
        int[] hitPos = new int[]{0};
        int x = startX;
        while (x <= endX) {
            if (this.scanTiles(x, yStart, x, yEnd, 0, -cellH, hitPos)) {
                this.speedY = 0;
                // Top edge ends at hitPos + cellH + 1: with cellH 16 and a solid cell at 32, the
                // head stops at pixel 49.
                this.velY = (hitPos[0] + cellH + 1 << MOVEMENT_SHIFT) - (this.posY + (this.hitTop << MOVEMENT_SHIFT));
                return true;
            }
            x += cellW;
        }
        return false;
    }

    /**
     * Upward counterpart of landOnFloor with the same 4-pixel inset; it runs only when velY is
     * negative.
     */
    protected final boolean bounceOffCeiling() {
        if (this.velY >= 0) {
            return false;
        }
        int cellW = this.tileMap.tileDivX;
        int cellH = this.tileMap.tileDivY;
        int startX = ((this.posX + this.velX >> MOVEMENT_SHIFT) + this.hitLeft + 4) / cellW * cellW;
        int endX = ((this.posX + this.velX >> MOVEMENT_SHIFT) + this.hitRight - 4) / cellW * cellW;
        int yStart = ((this.posY >> MOVEMENT_SHIFT) + this.hitTop) / cellH * cellH;
        int yEnd = ((this.posY + this.velY >> MOVEMENT_SHIFT) + this.hitTop) / cellH * cellH;
        int[] hitPos = new int[]{0};
        int x = startX;
        while (x <= endX) {
            if (this.scanTiles(x, yStart, x, yEnd, 0, -cellH, hitPos)) {
                int surface = this.lastTileType;
                // Rising into type 3 gives rightward motion equal to the climb speed, and type 2
                // gives leftward.
                if (surface == 3) {
                    this.velX = -this.velY;
                    if (this.isPlayerType()) {
                        this.slideAlongRightWall();
                    }
                } else if (surface == 2) {
                    this.velX = this.velY;
                    if (this.isPlayerType()) {
                        this.slideAlongLeftWall();
                    }
                } else {
                    this.velY = (hitPos[0] + cellH + 1 << MOVEMENT_SHIFT) - (this.posY + (this.hitTop << MOVEMENT_SHIFT));
                    int row = (this.posY + this.velY >> MOVEMENT_SHIFT) + this.hitTop;
                    boolean z;
                    // landOnFloor returns at once unless the correction made velY positive, which
                    // limits the call back into it.
                    z = this.isBlockedAt(this.posX, row) && row > this.posY;
                    if (z) {
                        this.landOnFloor();
                    }
                }
                return true;
            }
            x += cellW;
        }
        return false;
    }

    /**
     * With a leftward velX, checks the post-move body rows, from 4 pixels below the head to 4
     * pixels above the foot, for solid cells between the current and intended left edge. On a hit
     * it moves the left edge to hitPos + cellW + 1.
     */
    protected final boolean slideAlongLeftWall() {
        if (this.velX >= 0) {
            return false;
        }
        int cellW = this.tileMap.tileDivX;
        int cellH = this.tileMap.tileDivY;
        int x1 = ((this.posX >> MOVEMENT_SHIFT) + this.hitLeft) / cellW * cellW;
        int x2 = ((this.posX + this.velX >> MOVEMENT_SHIFT) + this.hitLeft) / cellW * cellW;
        // Rows come from the post-move y so the side check matches where a floor or ceiling
        // correction has put the sprite.
        int rowBot = ((this.posY + this.velY >> MOVEMENT_SHIFT) + this.hitTop + 4) / cellH * cellH;
        int rowTop = ((this.posY + this.velY >> MOVEMENT_SHIFT) - 4) / cellH * cellH;
        int[] hitPos = new int[]{0};
        int y = rowBot;
        while (y <= rowTop) {
            if (this.scanTiles(x1, y, x2, y, -cellW, 0, hitPos)) {
                this.velX = (hitPos[0] + cellW + 1 << MOVEMENT_SHIFT) - (this.posX + (this.hitLeft << MOVEMENT_SHIFT));
                int col = (this.posX + this.velX >> MOVEMENT_SHIFT) + this.hitLeft;
                boolean z;
                // slideAlongRightWall acts only when velX is positive, which the assignment above
                // may have made it.
                z = this.isBlockedAt(col, this.posY) && col > this.posX;
                if (z) {
                    this.slideAlongRightWall();
                }
                return true;
            }
            y += cellH;
        }
        return false;
    }

    /**
     * Rightward twin of slideAlongLeftWall; on a hit the right edge stops one pixel before the
     * solid cell.
     */
    protected final boolean slideAlongRightWall() {
        if (this.velX <= 0) {
            return false;
        }
        int cellW = this.tileMap.tileDivX;
        int cellH = this.tileMap.tileDivY;
        int x1 = ((this.posX >> MOVEMENT_SHIFT) + this.hitRight) / cellW * cellW;
        int x2 = ((this.posX + this.velX >> MOVEMENT_SHIFT) + this.hitRight) / cellW * cellW;
        int rowBot = ((this.posY + this.velY >> MOVEMENT_SHIFT) + this.hitTop + 4) / cellH * cellH;
        int rowTop = ((this.posY + this.velY >> MOVEMENT_SHIFT) - 4) / cellH * cellH;
        int[] hitPos = new int[]{0};
        int y = rowBot;
        while (y <= rowTop) {
            if (this.scanTiles(x1, y, x2, y, cellW, 0, hitPos)) {
                this.velX = (hitPos[0] - 1 << MOVEMENT_SHIFT) - (this.posX + (this.hitRight << MOVEMENT_SHIFT));
                int col = (this.posX + this.velX >> MOVEMENT_SHIFT) + this.hitRight;
                boolean z;
                z = this.isBlockedAt(col, this.posY) && col < this.posX;
                if (z) {
                    this.slideAlongLeftWall();
                }
                return true;
            }
            y += cellH;
        }
        return false;
    }

    /**
     * Walks one axis from a start to an end coordinate, both included, in the given steps, and
     * returns true with the coordinate in hitPos[0] at the first solid cell. A non-zero stepX
     * walks row y1 and ignores y2; otherwise column x1 is walked and x2 ignored. The step must be
     * non-zero and point toward the end: a start already past the end returns false at once.
     */
    private boolean scanTiles(int x1, int y1, int x2, int y2, int stepX, int stepY, int[] hitPos) {
        int pos;
        if (stepX != 0) {
            if (stepX < 0) {
                pos = x1;
                while (true) {
                    if (pos < x2) {
                        return false;
                    }
                    int tile = this.tileMap.getCellAttribute(pos, y1);
                    this.lastTileType = tile;
                    if (this.isSolidTile(tile)) {
                        hitPos[0] = pos;
                        return true;
                    }
                    pos += stepX;
                }
            } else {
                pos = x1;
                while (true) {
                    if (pos > x2) {
                        return false;
                    }
                    int tile = this.tileMap.getCellAttribute(pos, y1);
                    this.lastTileType = tile;
                    if (this.isSolidTile(tile)) {
                        hitPos[0] = pos;
                        return true;
                    }
                    pos += stepX;
                }
            }
        } else if (stepY < 0) {
            pos = y1;
            while (true) {
                if (pos < y2) {
                    return false;
                }
                int tile = this.tileMap.getCellAttribute(x1, pos);
                this.lastTileType = tile;
                if (this.isSolidTile(tile)) {
                    hitPos[0] = pos;
                    return true;
                }
                pos += stepY;
            }
        } else {
            pos = y1;
            while (true) {
                if (pos > y2) {
                    return false;
                }
                int tile = this.tileMap.getCellAttribute(x1, pos);
                this.lastTileType = tile;
                if (this.isSolidTile(tile)) {
                    hitPos[0] = pos;
                    return true;
                }
                pos += stepY;
            }
        }
    }

    /**
     * Single-cell version of the scan test; lastTileType is not updated here.
     */
    private boolean isBlockedAt(int px, int py) {
        int cell = this.tileMap.getCellAttribute(px, py);
        return this.isSolidTile(cell);
    }

    /**
     * Types 1, 10, 2 and 3 block movement; the floor and ceiling checks give 2 and 3 their own
     * sideways response.
     */
    private boolean isSolidTile(int cell) {
        return cell == 1 || cell == 10 || cell == 3 || cell == 2;
    }

    /**
     * If the stage's main actor is the player and overlaps this sprite's current-frame hit box,
     * passes the player this sprite's frame-0 hit box, flipped by the current flip bits, to line
     * up against.
     */
    protected final void touchPlayer() {
        Sprite player = this.stage.getMainActor();
        // Only type 0 is handled, which lets the later cast to Fighter go through for the Fighter
        // that create makes.
        if (player.type != 0) {
            return;
        }
        // The hit box is rebuilt from the frame tables with setState's flip rules rather than read
        // from the copied fields.
        int cur = this.frameIndex;
        Sprite target = player;
        boolean hit;
        if (target == this) {
            hit = false;
        } else {
            int index = cur & 65535;
            int left;
            int right;
            if ((cur & Integer.MIN_VALUE) == 0) {
                left = this.scene.hitLeft[index];
                right = this.scene.hitRight[index];
            } else {
                left = -this.scene.hitRight[index];
                right = -this.scene.hitLeft[index];
            }
            int top;
            int bottom;
            if ((cur & 1073741824) == 0) {
                top = this.scene.hitTop[index];
                bottom = this.scene.hitBottom[index];
            } else {
                top = -this.scene.hitBottom[index];
                bottom = -this.scene.hitTop[index];
            }
            if (left != right && top != bottom) {
                int bx1 = left + (this.posX >> MOVEMENT_SHIFT);
                int bx2 = right + (this.posX >> MOVEMENT_SHIFT);
                int bby1 = top + (this.posY >> MOVEMENT_SHIFT);
                int bby2 = bottom + (this.posY >> MOVEMENT_SHIFT);
                hit = target.hitsBoxFull(bx1, bby1, bx2, bby2);
            } else {
                hit = false;
            }
        }
        if (!hit) {
            return;
        }
        // Frame 0's box is used whatever frame is showing, so the alignment box does not change as
        // the animation plays.
        int hl = this.scene.hitLeft[0];
        int hr = this.scene.hitRight[0];
        int ht = this.scene.hitTop[0];
        int hb = this.scene.hitBottom[0];
        if ((this.frameIndex & Integer.MIN_VALUE) != 0) {
            int oldLeft = hl;
            hl = -hr;
            hr = -oldLeft;
        }
        if ((this.frameIndex & 1073741824) != 0) {
            int oldTop = ht;
            ht = -hb;
            hb = -oldTop;
        }
        ((Fighter) player).alignTo(this, hl, ht, hr, hb);
    }

    /**
     * Returns the same four-element array each time: columns from boxRight and boxLeft, then rows
     * from boxBottom and boxTop. Callers must not keep it across moves, and invalidateBounds must
     * run after a move or stale values come back.
     */
    public final int[] getBounds() {
        if (this.boundsCached) {
            return this.boundsCache;
        }
        int tx = this.posX >> MOVEMENT_SHIFT;
        int ty = this.posY >> MOVEMENT_SHIFT;
        this.boundsCache[0] = this.tileMap.toColumn(tx + this.boxRight);
        this.boundsCache[1] = this.tileMap.toColumnEnd(tx + this.boxLeft);
        this.boundsCache[2] = this.tileMap.toRow(ty + this.boxBottom);
        this.boundsCache[3] = this.tileMap.toRowEnd(ty + this.boxTop);
        this.boundsCached = true;
        return this.boundsCache;
    }

    /**
     * Converts the pixel one above the last foot position to its row through toRowEnd.
     */
    public final int getFloorY() {
        int py = this.lastPosY >> MOVEMENT_SHIFT;
        return this.tileMap.toRowEnd(py - 1);
    }

    public final void invalidateBounds() {
        this.boundsCached = false;
    }

    /**
     * Only type 0 counts as the player.
     */
    public final boolean isPlayerType() {
        switch (this.type) {
            case 0:
                return true;
            default:
                return false;
        }
    }

    /**
     * Matches exactly the types that create builds as Soldier.
     */
    public final boolean isEnemyType() {
        switch (this.type) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 50:
                return true;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            default:
                return false;
        }
    }

    /**
     * Column 8 of this sprite's init row picks an effect; a negative value means none. Otherwise a
     * type-25 actor is spawned and started at this sprite's pixel position with columns 8 and 13.
     * A null spawn is skipped.
     */
    public final void fireEffect() {
        byte effect = Scene.actorInitData[this.stateIndex][8];
        if (effect >= 0) {
            ShopEffect fx = (ShopEffect) this.stage.spawnActor(25, -1);
            if (fx != null) {
                fx.activate(
                    this.posX >> MOVEMENT_SHIFT
                    , this.posY >> MOVEMENT_SHIFT
                    , Scene.actorInitData[this.stateIndex][8],
                    Scene.actorInitData[this.stateIndex][13]);
            }
        }
    }

    /**
     * Spawns a child of the given type, which must come back as a Plane for the cast, and places
     * it at this sprite's pixel position one pixel lower. Both branches place it the same way.
     */
    public final void spawnChild(int stateFlags, int typeId, Actor target) {
        Plane child = (Plane) this.stage.spawnActor(typeId, -1);
        if (child == null) {
            return;
        }
        if (typeId == 18 || typeId == 31) {
            child.placeAt(stateFlags, this.posX >> MOVEMENT_SHIFT, (this.posY >> MOVEMENT_SHIFT) + 1);
        } else {
            child.placeAt(stateFlags, this.posX >> MOVEMENT_SHIFT, (this.posY >> MOVEMENT_SHIFT) + 1);
        }
        // The child is marked attached with the given target and flags set to 1; a null spawn
        // returns before this and nothing is created.
        child.attached = true;
        child.target = target;
        child.flags = 1;
    }
}
