/*
 * Base type for stage sprites: it holds a fixed-point position (10 fractional bits, so pixel =
 * value >> 10), the current sheet frame with flip bits, body and attack boxes copied from the
 * SpriteSheet, and animation ticks. create picks a subclass by kind; readHeader or placeAt then
 * positions the object, and attach binds it to a Stage, its game canvas and its tile map. Each
 * step advances the animation and moves the object by the pending velocity. The resolve methods
 * trim velX or velY against solid tiles, and the fire and loot helpers spawn further sprites
 * through the stage. The hero and gameContext references are static, so every instance shares
 * them.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.SpriteSheet;
import com.obvilio.engine.TileMap;
import com.obvilio.util.ResourceUtil;
import com.obvilio.util.UiDraw;

public class GameObject {
    /**
     * Each constructor call adds one million here, so each instance's tickCount starts in its own
     * block of a million; after about 2148 instances the value wraps past the int range to
     * negative numbers.
     */
    private static int idCounter = 0; // Global instance ID counter
    public boolean active; // Active flag
    protected int kind; // Object type/kind
    protected int blinkTimer; // Blink timer
    /**
     * The low 16 bits select the sheet frame, bit 31 mirrors horizontally and bit 30 vertically;
     * setFrame stores the value even when the frame index is out of range.
     */
    protected int orientation; // Current frame id with flip flags
    protected int frameIndex; // Current frame index
    private boolean flipped; // Any flip flag set
    protected boolean animEnded; // Animation ended flag
    protected boolean looping; // Animation loop mode
    protected int frameTick; // Animation tick counter
    protected short frameCount; // Total ticks in animation
    /**
     * Box edges are pixel offsets from (posX >> 10, posY >> 10), already mirrored by setFrame;
     * equal left and right, or equal top and bottom, means the box is empty.
     */
    protected int boxLeft; // Collision box left
    protected int boxRight; // Collision box right
    protected int boxTop; // Collision box top
    protected int boxBottom; // Collision box bottom
    protected int attackLeft; // Attack box left
    protected int attackRight; // Attack box right
    protected int attackTop; // Attack box top
    protected int attackBottom; // Attack box bottom
    public int slot; // Sprite slot in stage
    /**
     * With 10 fractional bits, one pixel is 1024 units, so pixel 100 is stored as 102400.
     */
    public int posX; // World X position (fixed-point)
    public int posY; // World Y position (fixed-point)
    /**
     * readHeader and placeAt set it together with posY, and the anchored horizontal resolvers take
     * their tile rows from it instead of from posY + velY.
     */
    public int anchorY; // Y position used by the anchored wall checks
    public int originX; // Initial X position
    public int originY; // Initial Y position
    public int velX; // Velocity X (fixed-point)
    public int velY; // Velocity Y (fixed-point)
    /**
     * step copies these into velX and velY before moving; resolveLeft, resolveRight,
     * resolveCeiling and resolveFloor zero them on a hit.
     */
    public int pendingVelX; // Velocity X applied on the next step
    public int pendingVelY; // Velocity Y applied on the next step
    public int jumpTimer;
    public int fallTimer;
    /**
     * reset sets both limits to 15360, which is 15 pixels in fixed-point.
     */
    public int maxVelX;
    public int maxVelY;
    public int paletteIndex; // Palette variant index
    /**
     * readHeader takes it from bit 7 of header byte 5, and respawnHero passes it on to the hero.
     */
    public int mirrorMask; // Horizontal mirror flag (0 or 0x80000000)
    public int flagBits; // High flag bits of the current frame (bit31=hflip, bit30=vflip)
    public int ownerTag; // Owner identifier
    private int tickCount; // Instance ID plus number of frame changes
    /**
     * create(0) builds this instance once and returns the same object on later calls, ignoring the
     * sheet they pass.
     */
    public static HeroSprite hero; // Static hero sprite reference
    public static Monster gameContext; // Shared monster reference
    public int renderX;
    public int renderY;
    public int facing; // Facing: 0 right, Integer.MIN_VALUE left (flip bit of the frame)
    public int spawnX;
    public int spawnY;
    // references
    protected SpriteSheet sheet; // Sprite sheet for rendering
    protected GameCanvas camera; // Game canvas
    protected Stage stage; // Stage reference
    protected TileMap tileMap; // Tile map reference
    /**
     * When true, cameraTargetX and cameraTargetY keep the object centered rather than offset
     * toward one side.
     */
    private static boolean centerView = true;

    /**
     * The object starts inactive; attach marks it active and supplies the stage, canvas and tile
     * map that the other methods read.
     */
    public GameObject(int kind, SpriteSheet sheet) {
        this.kind = kind;
        this.sheet = sheet;
        this.active = false; // Initialize as inactive
        this.tickCount = idCounter; // Assign unique tick ID
        idCounter += 1000000;
    }

    /**
     * Kind groups here match the predicates below (isEnemy for Hero, isEffect for Monster,
     * isTrigger for HeroUnit, isSpawner for ItemDrop), which is what lets findNearestEnemy cast an
     * enemy-kind sprite to Hero.
     */
    public static final GameObject create(int kind, SpriteSheet sheet) {
        switch (kind) {
            case 0:
                if (hero == null) {
                    hero = new HeroSprite(kind, sheet);
                }
                return hero;
            case 1:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
                return new Hero(kind, sheet);
            case 6:
            case 11:
                return new Monster(kind, sheet);
            case 12:
            case 13:
            case 18:
                return new Projectile(kind, sheet);
            case 17:
            case 43:
                return new PickupSprite(kind, sheet);
            case 38:
                return new HeroUnit(kind, sheet);
            case 42:
                return new ItemDrop(kind, sheet);
            default:
                return new GameObject(kind, sheet);
        }
    }

    /**
     * Reads X from bytes 1–2 and Y from bytes 3–4 through ResourceUtil.bytesToInt, the frame and
     * flip bits from byte 5 and the palette from byte 6; it returns true in every case.
     */
    public boolean readHeader(final byte[] data) {
        this.originX = (this.posX = ResourceUtil.bytesToInt(data, 1, 2) << 10);
        this.posY = (this.originY = (this.anchorY = ResourceUtil.bytesToInt(data, 3, 2) << 10));
        this.paletteIndex = data[6];
        // Example: byte 5 = 0xC5 gives frame 5 with bit 31 (from 0x80) and bit 30 (from 0x40) set,
        // so the frame is mirrored both ways.
        int frame = data[5] & 0xFF & 0x3F;
        if ((data[5] & 0xFF & 0x80) != 0x0) {
            frame |= Integer.MIN_VALUE;
            this.flagBits = Integer.MIN_VALUE;
            this.mirrorMask = Integer.MIN_VALUE;
        } else {
            this.flagBits = 0;
            this.mirrorMask = 0;
        }
        if ((data[5] & 0xFF & 0x40) != 0x0) {
            frame |= 0x40000000;
        }
        // setFrame then recomputes flagBits from the top four bits of the frame value, while
        // mirrorMask keeps only the horizontal flag.
        this.setFrame(frame);
        this.velY = (this.velX = (this.blinkTimer = 0));
        this.pendingVelY = (this.pendingVelX = 0);
        this.jumpTimer = (this.fallTimer = 0);
        this.looping = true;
        return true;
    }

    /**
     * Zeroes position, velocities and timers and selects frame 0; originX, originY and mirrorMask
     * are left as they were.
     */
    public final void reset() {
        this.velY = (this.velX = (this.posY = (this.posX = 0)));
        this.paletteIndex = 0;
        this.pendingVelY = (this.pendingVelX = 0);
        this.jumpTimer = (this.fallTimer = 0);
        this.maxVelX = 15360;
        this.maxVelY = 15360;
        this.blinkTimer = 0;
        this.looping = true;
        this.setFrame(0);
        this.spawnY = 0;
    }

    /**
     * Must run before any method that reads stage, camera or tileMap (tile resolvers, fire,
     * dropLoot, findNearestEnemy, respawnHero); returns this so the call can be chained after
     * create.
     */
    public final GameObject attach(final Stage stage, final int slot) {
        this.slot = slot;
        this.active = true;
        this.camera = (this.stage = stage).getGame();
        this.tileMap = stage.getCamera();
        return this;
    }

    public final void remove() {
        Stage.removeSprite(this.slot);
    }

    public final void deactivate() {
        Stage.removeAndBlock(this.slot);
    }

    /**
     * When the index fits the sheet, it copies the frame's body and attack boxes, mirroring them
     * for the flip bits, and restarts the animation; otherwise only orientation changes and the
     * old boxes stay.
     */
    public final void setFrame(final int orientation) {
        Object o = null;
        if (GameCanvas.verifyChecksum10()) {
            return;
        }
        this.orientation = orientation;
        final int frameIndex = orientation & 0xFFFF;
        if (frameIndex >= 0 && frameIndex <= this.sheet.getLastFrame()) {
            if ((this.orientation & Integer.MIN_VALUE) == 0x0) {
                this.boxLeft = this.sheet.boxLeft[frameIndex];
                this.boxRight = this.sheet.boxRight[frameIndex];
                this.attackLeft = this.sheet.attackLeft[frameIndex];
                this.attackRight = this.sheet.attackRight[frameIndex];
            } else {
                this.boxLeft = -this.sheet.boxRight[frameIndex];
                this.boxRight = -this.sheet.boxLeft[frameIndex];
                this.attackLeft = -this.sheet.attackRight[frameIndex];
                this.attackRight = -this.sheet.attackLeft[frameIndex];
            }
            if ((this.orientation & 0x40000000) == 0x0) {
                this.boxTop = this.sheet.boxTop[frameIndex];
                this.boxBottom = this.sheet.boxBottom[frameIndex];
                this.attackTop = this.sheet.attackTop[frameIndex];
                this.attackBottom = this.sheet.attackBottom[frameIndex];
            } else {
                this.boxTop = -this.sheet.boxBottom[frameIndex];
                this.boxBottom = -this.sheet.boxTop[frameIndex];
                this.attackTop = -this.sheet.attackBottom[frameIndex];
                this.attackBottom = -this.sheet.attackTop[frameIndex];
            }
            // Ticks restart from 0 on every accepted call, even when the same frame is set again.
            this.frameCount = this.sheet.getFrameLength(frameIndex);
            this.frameTick = 0;
            this.animEnded = false;
            this.frameIndex = frameIndex;
            this.flagBits = (this.orientation & 0xF0000000);
            this.flipped = ((this.orientation & 0xF0000000) != 0x0);
            ++this.tickCount;
        }
    }

    /**
     * Example with frameCount 4: ticks go 1, 2, 3, then reach 4 and either wrap to 0 when looping
     * or fall back to 3 when not; animEnded stays true until the next setFrame.
     */
    public final void advanceFrame() {
        Object o = null;
        if (GameCanvas.verifyChecksum10()) {
            return;
        }
        if (++this.frameTick >= this.frameCount) {
            if (this.looping) {
                this.frameTick = 0;
            } else {
                --this.frameTick;
            }
            this.animEnded = true;
        }
    }

    public final boolean isAnimEnded() {
        return this.animEnded;
    }

    /**
     * Animation advances first, then the pending velocities become velX and velY and are added to
     * the position in the same call.
     */
    public void step() {
        Object o = null;
        if (GameCanvas.verifyChecksum17()) {
            return;
        }
        this.advanceFrame();
        this.posX += (this.velX = this.pendingVelX);
        this.posY += (this.velY = this.pendingVelY);
    }

    /**
     * A kind-40 object whose body box touches the hero's body box teleports the hero to a tile
     * stored in this object's spawn row, unless the hero's actionType is above 1 or the engine
     * reports busy.
     */
    public void respawnHero() {
        if (this.kind == 40 && this.collidesWith(GameObject.hero, 0)) {
            if (GameObject.hero.actionType > 1) {
                return;
            }
            if (this.stage.game.engine.isBusy()) {
                return;
            }
            // Spawn bytes are signed in Java, so adding 256 reads them as 0 to 255; for example
            // -56 becomes 200.
            int tileX = Stage.spawnData[this.slot][7];
            if (tileX < 0) {
                tileX += 256;
            }
            int tileY = Stage.spawnData[this.slot][8];
            if (tileY < 0) {
                tileY += 256;
            }
            // Tile numbers scale by 8 pixels and then into fixed-point: tile 200 gives pixel 1600,
            // stored as 1638400.
            final int targetX = tileX * 8 << 10;
            final int targetY = tileY * 8 << 10;
            // Fired before the position changes, so the kind-12 projectile appears at the hero's
            // old spot; its frame keeps the hero's flip bits.
            GameObject.hero.fire((GameObject.hero.flagBits | 0x12), 12, GameObject.hero);
            GameObject.hero.posX = targetX;
            GameObject.hero.posY = targetY;
            GameObject.hero.anchorY = targetY;
            Stage.cameraLocked = true;
            GameObject.hero.recentering = true;
            GameObject.hero.spawnFromSpawner(0, this.mirrorMask, this.flagBits);
        }
    }

    /**
     * Kinds 32, 36, 37 and 41 are not drawn while Stage.flashActive is set; every other object is
     * drawn subject to blinking and screen culling.
     */
    public void render(final Graphics graphics, final int viewX, final int viewY) {
        if ((this.kind != 36 && this.kind != 32 && this.kind != 37 && this.kind != 41) || !Stage.flashActive) {
            // Blinking counts down one per call and draws only on odd remaining counts: blinkTimer
            // 4 draws at 3, skips at 2, draws at 1, skips at 0, then draws normally from the next
            // call.
            if (this.blinkTimer == 0 || (--this.blinkTimer > 0 && (this.blinkTimer & 0x1) != 0x0)) {
                final int screenX = (this.posX >> 10) - viewX;
                final int screenY = (this.posY >> 10) - viewY;
                final int hFlip = this.orientation & Integer.MIN_VALUE;
                final int vFlip = this.orientation & 0x40000000;
                int left;
                int right;
                if (hFlip != 0) {
                    left = -this.sheet.boundRight;
                    right = -this.sheet.boundLeft;
                } else {
                    left = this.sheet.boundLeft;
                    right = this.sheet.boundRight;
                }
                // Culls against a 240 by 320 pixel view using the sheet's overall bounds, mirrored
                // the same way setFrame mirrors boxes.
                if (screenX + right < 0 || screenX + left > 240) {
                    return;
                }
                int top;
                int bottom;
                if (vFlip != 0) {
                    top = -this.sheet.boundBottom;
                    bottom = -this.sheet.boundTop;
                } else {
                    top = this.sheet.boundTop;
                    bottom = this.sheet.boundBottom;
                }
                if (screenY + bottom < 0 || screenY + top > 320) {
                    return;
                }
                if (this.orientation >= 40) {
                    System.out.println(this.kind);
                }
                // The full orientation, flip bits included, is passed to the sheet together with
                // the current frame tick and palette.
                this.sheet.paint(graphics, screenX, screenY, this.orientation, this.frameTick, this.paletteIndex);
            }
        }
    }

    /**
     * Compares this object's body box, in world pixels, with an inclusive rectangle; an empty box
     * on either side never overlaps.
     */
    public final boolean overlaps(final int left, final int top, final int right, final int bottom) {
        if (this.boxLeft == this.boxRight || this.boxTop == this.boxBottom) {
            return false;
        }
        if (left == right || top == bottom) {
            return false;
        }
        final int myLeft = (this.posX >> 10) + this.boxLeft;
        final int myRight = (this.posX >> 10) + this.boxRight;
        final int myTop = (this.posY >> 10) + this.boxTop;
        final int myBottom = (this.posY >> 10) + this.boxBottom;
        // Edges are inclusive, so a box spanning 10..20 overlaps a range 20..30 because the shared
        // edge counts.
        return myRight >= left && myLeft <= right && myBottom >= top && myTop <= bottom;
    }

    /**
     * boxType 0 uses the body box, 1 the attack box; any other value leaves all edges 0, so the
     * result is false. The other object is always tested with its body box.
     */
    protected final boolean collidesWith(final GameObject gameObject, final int boxType) {
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        if (boxType == 0) {
            left = this.boxLeft;
            right = this.boxRight;
            top = this.boxTop;
            bottom = this.boxBottom;
        } else if (boxType == 1) {
            left = this.attackLeft;
            right = this.attackRight;
            top = this.attackTop;
            bottom = this.attackBottom;
        }
        if (left == right || top == bottom) {
            return false;
        }
        final int worldLeft = left + (this.posX >> 10);
        final int worldRight = right + (this.posX >> 10);
        final int worldTop = top + (this.posY >> 10);
        final int worldBottom = bottom + (this.posY >> 10);
        return gameObject.overlaps(worldLeft, worldTop, worldRight, worldBottom);
    }

    // True for objects in slots beyond the stage's placed spawn entries
    public final boolean isTemporary() {
        // Slots below Stage.dynamicBase belong to placed spawn entries and index Stage.spawnData.
        // Higher slots have no spawn row.
        return this.slot >= Stage.dynamicBase;
    }

    // View origin X that keeps this object at a fixed part of the view
    public int cameraTargetX(int viewWidth) {
        // Non-centered mode places the object one third into the view, or two thirds when any flip
        // bit is set; centered mode places it halfway across.
        if (!centerView) {
            if (this.flipped) {
                return this.posX - (viewWidth << 1) / 3;
            }
            return this.posX - viewWidth / 3;
        }
        return this.posX - viewWidth / 2;
    }

    // View origin Y that keeps this object at a fixed part of the view
    public int cameraTargetY(int viewHeight) {
        if (!centerView) {
            return this.posY - viewHeight * 3 / 4;
        }
        return this.posY - viewHeight * 3 / 5;
    }

    protected boolean canHit(final GameObject gameObject) {
        return false;
    }

    /**
     * Only leftward motion is checked: it sweeps the columns between the current and the target
     * left edge, on each tile row the box covers at its new Y.
     */
    protected final boolean resolveLeft() {
        if (this.velX >= 0) {
            return false;
        }
        final int blockWidth = this.tileMap.blockWidth;
        final int blockHeight = this.tileMap.blockHeight;
        // Edges snap down to the block grid by integer division: with 8-pixel blocks, edge 96
        // stays 96 and edge 86 becomes 80.
        final int startX = ((this.posX >> 10) + this.boxLeft) / blockWidth * blockWidth;
        final int endX = ((this.posX + this.velX >> 10) + this.boxLeft) / blockWidth * blockWidth;
        // The box is shrunk 2 pixels at top and bottom so rows only touched at a corner are not
        // tested.
        final int top = (this.posY + this.velY >> 10) + this.boxTop + 2;
        final int bottom = (this.posY + this.velY >> 10) + this.boxBottom - 2;
        final int startY = top / blockHeight * blockHeight;
        final int endY = bottom / blockHeight * blockHeight;
        final int[] hitTile = new int[1];
        for (int i = startY; i <= endY; i += blockHeight) {
            if (this.sweepTiles(startX, i, endX, i, -blockWidth, 0, hitTile)) {
                this.pendingVelX = 0;
                // Example: posX at pixel 100, boxLeft -4, velX -10 pixels; a solid tile at 88
                // gives velX = (96 << 10) - (96 << 10) = 0, so the left edge stops flush against
                // the tile's right side.
                this.velX = (hitTile[0] + blockWidth << 10) - (this.posX + (this.boxLeft << 10));
                return true;
            }
        }
        return false;
    }

    /**
     * Mirror of resolveLeft for rightward motion, sweeping the right edge's columns in increasing
     * X.
     */
    protected final boolean resolveRight() {
        if (this.velX <= 0) {
            return false;
        }
        final int blockWidth = this.tileMap.blockWidth;
        final int blockHeight = this.tileMap.blockHeight;
        final int startX = ((this.posX >> 10) + this.boxRight) / blockWidth * blockWidth;
        final int endX = ((this.posX + this.velX >> 10) + this.boxRight) / blockWidth * blockWidth;
        final int top = (this.posY + this.velY >> 10) + this.boxTop + 2;
        final int bottom = (this.posY + this.velY >> 10) + this.boxBottom - 2;
        final int startY = top / blockHeight * blockHeight;
        final int endY = bottom / blockHeight * blockHeight;
        final int[] hitTile = new int[1];
        for (int i = startY; i <= endY; i += blockHeight) {
            if (this.sweepTiles(startX, i, endX, i, blockWidth, 0, hitTile)) {
                this.pendingVelX = 0;
                // Example: right edge at 103 moving 10 pixels; a solid tile at 104 gives velX =
                // (103 - 103) << 10 = 0, leaving the edge one pixel before the tile. A solid tile
                // in the starting column gives a negative velX that pushes the box back.
                this.velX = (hitTile[0] - 1 << 10) - (this.posX + (this.boxRight << 10));
                return true;
            }
        }
        return false;
    }

    /**
     * Checks motion toward larger Y with the box's bottom edge, sweeping rows across each column
     * under the box at its new X; a hit also clears fallTimer.
     */
    protected final boolean resolveCeiling() {
        if (this.velY <= 0) {
            return false;
        }
        final int blockWidth = this.tileMap.blockWidth;
        final int blockHeight = this.tileMap.blockHeight;
        // Shrinking 4 pixels per side keeps columns only grazed by the box's side edges out of the
        // vertical test.
        final int left = (this.posX + this.velX >> 10) + this.boxLeft + 4;
        final int right = (this.posX + this.velX >> 10) + this.boxRight - 4;
        final int startX = left / blockWidth * blockWidth;
        final int endX = right / blockWidth * blockWidth;
        final int startY = ((this.posY >> 10) + this.boxBottom) / blockHeight * blockHeight;
        final int endY = ((this.posY + this.velY >> 10) + this.boxBottom) / blockHeight * blockHeight;
        final int[] hitTile = new int[1];
        for (int i = startX; i <= endX; i += blockWidth) {
            if (this.sweepTiles(i, startY, i, endY, 0, blockHeight, hitTile)) {
                this.fallTimer = 0;
                this.pendingVelY = 0;
                // The resulting velY moves the bottom edge to one pixel past the hit row's
                // starting coordinate.
                this.velY = (hitTile[0] + 1 << 10) - (this.posY + (this.boxBottom << 10));
                return true;
            }
        }
        return false;
    }

    /**
     * Checks motion toward smaller Y with the box's top edge, sweeping rows downward in Y from the
     * current to the target edge.
     */
    protected final boolean resolveFloor() {
        if (this.velY >= 0) {
            return false;
        }
        final int blockWidth = this.tileMap.blockWidth;
        final int blockHeight = this.tileMap.blockHeight;
        final int left = (this.posX + this.velX >> 10) + this.boxLeft + 4;
        final int right = (this.posX + this.velX >> 10) + this.boxRight - 4;
        final int startX = left / blockWidth * blockWidth;
        final int endX = right / blockWidth * blockWidth;
        final int startY = ((this.posY >> 10) + this.boxTop) / blockHeight * blockHeight;
        final int endY = ((this.posY + this.velY >> 10) + this.boxTop) / blockHeight * blockHeight;
        final int[] hitTile = new int[1];
        for (int i = startX; i <= endX; i += blockWidth) {
            if (this.sweepTiles(i, startY, i, endY, 0, -blockHeight, hitTile)) {
                this.pendingVelY = 0;
                // The top edge ends one pixel past the far side of the hit tile: with 8-pixel
                // blocks and a hit at row 40, it lands at 49.
                this.velY = (hitTile[0] + blockHeight + 1 << 10) - (this.posY + (this.boxTop << 10));
                return true;
            }
        }
        return false;
    }

    /**
     * Like resolveRight but with rows taken from anchorY, and pendingVelX is left as it is on a
     * hit. Returns false without changes when GameCanvas.verifyChecksum10() is true.
     */
    protected final boolean resolveRightAnchored() {
        Object o = null;
        if (GameCanvas.verifyChecksum10()) {
            return false;
        }
        if (this.velX <= 0) {
            return false;
        }
        final int blockWidth = this.tileMap.blockWidth;
        final int blockHeight = this.tileMap.blockHeight;
        final int startX = ((this.posX >> 10) + this.boxRight) / blockWidth * blockWidth;
        final int endX = ((this.posX + this.velX >> 10) + this.boxRight) / blockWidth * blockWidth;
        final int top = (this.anchorY >> 10) + this.boxTop + 2;
        final int bottom = (this.anchorY >> 10) + this.boxBottom - 2;
        final int startY = top / blockHeight * blockHeight;
        final int endY = bottom / blockHeight * blockHeight;
        final int[] hitTile = new int[1];
        for (int i = startY; i <= endY; i += blockHeight) {
            if (this.sweepTiles(startX, i, endX, i, blockWidth, 0, hitTile)) {
                this.velX = (hitTile[0] - 1 << 10) - (this.posX + (this.boxRight << 10));
                return true;
            }
        }
        return false;
    }

    /**
     * Like resolveLeft but with rows from anchorY and pendingVelX untouched; the edge lands one
     * pixel further right than in resolveLeft.
     */
    protected final boolean resolveLeftAnchored() {
        if (this.velX >= 0) {
            return false;
        }
        final int blockWidth = this.tileMap.blockWidth;
        final int blockHeight = this.tileMap.blockHeight;
        final int startX = ((this.posX >> 10) + this.boxLeft) / blockWidth * blockWidth;
        final int endX = ((this.posX + this.velX >> 10) + this.boxLeft) / blockWidth * blockWidth;
        final int top = (this.anchorY >> 10) + this.boxTop + 2;
        final int bottom = (this.anchorY >> 10) + this.boxBottom - 2;
        final int startY = top / blockHeight * blockHeight;
        final int endY = bottom / blockHeight * blockHeight;
        final int[] hitTile = new int[1];
        for (int i = startY; i <= endY; i += blockHeight) {
            if (this.sweepTiles(startX, i, endX, i, -blockWidth, 0, hitTile)) {
                this.velX = (hitTile[0] + blockWidth + 1 << 10) - (this.posX + (this.boxLeft << 10));
                return true;
            }
        }
        return false;
    }

    // Walks tiles along one axis; stores the coordinate of the first solid tile in hit[0]
    private boolean sweepTiles(final int fromX, final int fromY, final int toX, final int toY, final int stepX, final int stepY, final int[] hit) {
        int tile = 0;
        if (stepX != 0) {
            if (stepX < 0) {
                for (int i = fromX; i >= toX; i += stepX) {
                    tile = this.tileMap.getCellValue(i, fromY);
                    if (this.isSolidTile(tile)) {
                        hit[0] = i;
                        return true;
                    }
                }
            } else {
                for (int j = fromX; j <= toX; j += stepX) {
                    tile = this.tileMap.getCellValue(j, fromY);
                    if (this.isSolidTile(tile)) {
                        hit[0] = j;
                        return true;
                    }
                }
            }
        } else if (stepY < 0) {
            for (int k = fromY; k >= toY; k += stepY) {
                tile = this.tileMap.getCellValue(fromX, k);
                if (this.isSolidTile(tile)) {
                    hit[0] = k;
                    return true;
                }
            }
        } else {
            for (int l = fromY; l <= toY; l += stepY) {
                tile = this.tileMap.getCellValue(fromX, l);
                if (this.isSolidTile(tile)) {
                    hit[0] = l;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only cell values 1 and 10 block movement; every other value is passable.
     */
    protected final boolean isSolidTile(final int tile) {
        return tile == 1 || tile == 10;
    }

    public final boolean isSpawner() {
        switch (this.kind) {
            case 42: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public final boolean isEffect() {
        Object o = null;
        if (GameCanvas.verifyChecksum17()) {
            return false;
        }
        switch (this.kind) {
            case 6:
            case 11: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public final boolean isHero() {
        switch (this.kind) {
            case 0: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * True for any kind in the enemy, hero or effect groups.
     */
    public final boolean isCharacter() {
        return this.isEnemy() || this.isHero() || this.isEffect();
    }

    /**
     * Kind 17 counts as a bullet here although create builds it as a PickupSprite.
     */
    public final boolean isBullet() {
        switch (this.kind) {
            case 12:
            case 13:
            case 17:
            case 18: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public final boolean isEnemy() {
        switch (this.kind) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public final boolean isTrigger() {
        return this.kind == 38;
    }

    /**
     * Same test as overlaps but with this object's top edge raised 23 pixels, so targets above the
     * body box also count.
     */
    public final boolean overlapsExtended(final int left, final int top, final int right, final int bottom) {
        if (this.boxLeft == this.boxRight || this.boxTop == this.boxBottom) {
            return false;
        }
        if (left == right || top == bottom) {
            return false;
        }
        final int myLeft = (this.posX >> 10) + this.boxLeft;
        final int myRight = (this.posX >> 10) + this.boxRight;
        final int myTop = (this.posY >> 10) + this.boxTop - 23;
        final int myBottom = (this.posY >> 10) + this.boxBottom;
        return myRight >= left && myLeft <= right && myBottom >= top && myTop <= bottom;
    }

    // Sets the frame and moves the object to the given pixel position
    public final boolean placeAt(final int frame, final int x, final int y) {
        this.setFrame(frame);
        this.originX = (this.posX = x << 10);
        this.originY = (this.posY = (this.anchorY = y << 10));
        this.velY = 0;
        this.velX = 0;
        this.pendingVelY = 0;
        this.pendingVelX = 0;
        return true;
    }

    // Spawns a projectile at this object's position aimed at the given target
    public final void fire(final int frame, final int projectileKind, final Fighter fighter) {
        final Projectile projectile = (Projectile)this.stage.spawnSprite(projectileKind, -1);
        if (projectile != null) {
            if (projectileKind == 12) {
                projectile.placeAt(frame, this.posX >> 10, this.posY >> 10);
            }
            else {
                projectile.placeAt(frame, this.posX >> 10, this.posY >> 10);
            }
            projectile.active = true;
            projectile.target = fighter;
            projectile.spawnY = 1;
            projectile.state = 0;
        }
    }

    // Spawns a projectile at the given position aimed at the hero
    public final void fireTowardHero(final int frame, final int projectileKind, final int x, final int y) {
        final Projectile projectile = (Projectile)this.stage.spawnSprite(projectileKind, -1);
        if (projectile != null) {
            if (projectileKind == 12) {
                projectile.placeAt(frame, x >> 10, y >> 10);
            }
            else {
                projectile.placeAt(frame, x >> 10, y >> 10);
            }
            projectile.active = true;
            projectile.target = GameObject.hero;
            projectile.state = 0;
        }
    }

    /**
     * Searches in widening radius bands of 20 pixels up to 220; the first pass (radius 0) can
     * never match. Within a band, sprites are scanned in slot order, and the first living enemy
     * that is not in actionType 12, not exactly at (x, y), and inside the view is returned.
     */
    public final Fighter findNearestEnemy(final int x, final int y, final int reserved, final int direction) {
        for (int i = 0; i < 240; i += 20) {
            for (int j = 0; j < Stage.sprites.length; ++j) {
                if (Stage.sprites[j] != null && Stage.sprites[j].isEnemy()) {
                    final Hero currentEnemy = (Hero)Stage.sprites[j];
                    if (!currentEnemy.isDead()) {
                        if (currentEnemy.actionType != 12) {
                            if (currentEnemy.posX != x || currentEnemy.posY != y) {
                                // 122880 is 120 << 10, so posX must lie strictly between viewX and
                                // viewX + 240 pixels; 163840 likewise bounds Y to 320 pixels.
                                if (Math.abs(currentEnemy.posX - this.camera.getEngine().viewX - 122880) < 122880) {
                                    if (Math.abs(currentEnemy.posY - this.camera.getEngine().viewY - 163840) < 163840) {
                                        final int dx = currentEnemy.posX - x >> 10;
                                        // Direction 1 accepts only enemies to the right; 0 accepts
                                        // either side; -1 falls through into the 0 check; any
                                        // other value skips the enemy.
                                        switch (direction) {
                                            case -1:
                                                if (-dx < i && dx < 0) {
                                                    return currentEnemy;
                                                }
                                                // falls through
                                            case 0:
                                                if (Math.abs(dx) < i) {
                                                    return currentEnemy;
                                                }
                                                break;
                                            case 1:
                                                break;
                                            default:
                                                continue;
                                        }
                                        if (dx < i && dx > 0) {
                                            return currentEnemy;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Placed objects read a summon type from column 8 of their spawn row; temporary objects use 0.
     */
    public final void dropLoot() {
        byte summonType;
        if (this.isTemporary()) {
            summonType = 0;
        }
        else {
            summonType = Stage.spawnData[this.slot][8];
        }
        // With type 0 nothing drops unless UiDraw.randomIndex(3) returns 0.
        if (summonType == 0 && UiDraw.randomIndex(3) != 0) {
            return;
        }
        if (summonType == 0) {
            if (UiDraw.randomIndex(5) < 3) {
                // Rolls 0–1 give item 1, 3–4 item 0, 5–6 item 16, 7–8 item 18 when a further
                // randomIndex(5) is 0 and item 17 otherwise; all other rolls, including 2 and 9,
                // give item 2 plus randomIndex(4).
                switch (UiDraw.randomIndex(10)) {
                    case 0:
                    case 1: {
                        this.dropItem(1, this.posX, this.posY);
                        return;
                    }
                    case 3:
                    case 4: {
                        this.dropItem(0, this.posX, this.posY);
                        return;
                    }
                    case 5:
                    case 6: {
                        this.dropItem(16, this.posX, this.posY);
                        return;
                    }
                    case 7:
                    case 8: {
                        if (UiDraw.randomIndex(5) == 0) {
                            this.dropItem(18, this.posX, this.posY);
                            return;
                        }
                        this.dropItem(17, this.posX, this.posY);
                        return;
                    }
                    default: {
                        this.dropItem(2 + UiDraw.randomIndex(4), this.posX, this.posY);
                        return;
                    }
                }
            }
            // Reached when randomIndex(5) is 3 or more: a kind-38 unit is spawned and rolled with
            // summon type 0 and this object's ownerTag.
            final HeroUnit heroUnit = (HeroUnit)this.stage.spawnSprite(38, -1);
            if (heroUnit != null) {
                heroUnit.rollAndPlace(this.posX >> 10, this.posY >> 10, summonType, this.ownerTag);
            }
        }
        else {
            this.spawnByType(summonType, this.posX, this.posY);
        }
    }

    // Spawn loot item by type code
    public final void spawnByType(final int type, final int x, final int y) {
        if (type == 0) {
            return;
        }
        if (type >= 76 && type <= 94) {
            this.dropItem(type - 76, x, y);
        }
        else {
            final HeroUnit heroUnit = (HeroUnit)this.stage.spawnSprite(38, -1);
            if (heroUnit != null) {
                heroUnit.rollAndPlace(x >> 10, y >> 10, type, this.ownerTag);
            }
        }
    }

    /**
     * Spawns a kind-42 ItemDrop and hands it the item type with the position converted to pixels;
     * nothing happens when no sprite is returned.
     */
    private void dropItem(final int itemType, final int x, final int y) {
        final ItemDrop itemDrop = (ItemDrop)this.stage.spawnSprite(42, -1);
        if (itemDrop != null) {
            itemDrop.spawnFromSpawner(itemType, x >> 10, y >> 10);
        }
    }
}
