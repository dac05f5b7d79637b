/*
 * Base sprite logic: fixed-point positions with 10 fractional bits, animation state read from an
 * AnimationSprite frame table, hit-box overlap tests, tile collision that trims velocities,
 * screen-culled painting and item drops. create picks a subclass by type code and reuses one
 * shared Hero for type 0. A sprite is filled by loadFromBytes or placeAt, and attach must give it
 * its Stage before any method that reads stage, camera or tileGrid. The collision scans correct
 * velX or velY from tile data, and step advances the frame and adds the velocities to the
 * position. setAnimation refreshes the boxes that overlaps, collidesWith and the scans read.
 */
package com.obvilio.sprite;

import com.obvilio.engine.AnimationSprite;
import com.obvilio.engine.PageCache;
import com.obvilio.ui.MessagePanel;
import com.obvilio.ui.ResourceReader;
import javax.microedition.lcdui.Graphics;

public class Sprite {

		/**
		 * Set true by attach, and on each actor created by spawnEffect.
		 */
		public boolean attached;
		protected int type;
		/**
		 * Counts down inside paint. While it is nonzero the sprite is drawn only on some frames.
		 * loadFromBytes and reset clear it.
		 */
		protected int blinkTimer;
		/**
		 * Last value passed to setAnimation: the low 16 bits are the animation index, bit 31
		 * mirrors horizontally and bit 30 vertically. paint passes it on to drawFrame.
		 */
		protected int flags;
		protected int spriteId;
		private boolean mirrored;

		/**
		 * Set by advanceFrame once the frame counter reaches frameCount, and cleared only by
		 * setAnimation.
		 */
		protected boolean animEnded;
		protected boolean looping;
		protected int frameTick;
		protected short frameCount;
		/**
		 * Hit box edges in pixels, relative to posX >> 10 and posY >> 10, with mirroring already
		 * applied by setAnimation. A box whose left equals its right, or whose top equals its
		 * bottom, never overlaps anything.
		 */
		protected int hitLeft;
		protected int hitRight;
		protected int hitTop;
		protected int hitBottom;
		/**
		 * Second box, taken from the frameBox arrays with the same mirroring rules as the hit box.
		 */
		protected int secondLeft;
		protected int secondRight;
		protected int secondTop;
		protected int secondBottom;
		public int slot;
		/**
		 * Fixed point: the pixel value shifted left by 10, so 1024 units make one pixel.
		 */
		public int posX;
		public int posY;
		/**
		 * Start Y. The loose wall checks take their tile rows from this value instead of the
		 * current Y.
		 */
		public int homeY;  
		public int homeX;  
		public int spawnY; 
		/**
		 * Added to the position in step. The wall and floor checks overwrite it with the exact
		 * distance to the blocking tile.
		 */
		public int velX;
		public int velY;
		/**
		 * Copied into velX at each step, so these hold the velocity for the next tick.
		 */
		public int nextVelX;
		public int nextVelY;
		public int stepX;
		public int stepY;
		public int scaleX;
		public int scaleY;
		public int animIndex;
		public int signBits;
		public int direction; // facing: 0 = right, Integer.MIN_VALUE = left
		public int layer;
		public int flagBits;
		public int dropType;
		private int updateCount;
		/**
		 * Shared Hero, created on first use by create for type 0.
		 */
		public static Hero player;
		public static SummonerFighter gameState;
		public int spawnTimer;
		public int hitCount;
		public int stateTimer;
		protected AnimationSprite frameTable;
		protected MainCanvas camera;
		protected Stage stage;
		protected PageCache tileGrid;
		/**
		 * Chooses which fractions getDrawX and getDrawY subtract.
		 */
		private static boolean altScale = true;

	    /**
	     * Each instance starts its update counter at the current nextIdBase and moves the base on
	     * by MAX_UPDATE_PER_ACTION, so successive sprites start 1,000,000 apart. setAnimation adds
	     * one per call that has a valid index.
	     */
	    public Sprite( int newType,  AnimationSprite newFrames) 
	    {
	        type = newType;
	        frameTable = newFrames;
	        attached = false;
	        updateCount = nextIdBase;
	        nextIdBase += Sprite.MAX_UPDATE_PER_ACTION;
	    }

	    private static int nextIdBase = 0;
	    private static final int MAX_UPDATE_PER_ACTION = 1000000;

	    /**
	     * Creates the sprite instance for the given type; the hero is shared.
	     *
	     * @param type sprite type
	     * @param frames frame table of the sprite
	     * @return sprite instance
	     */
	    public static final Sprite create( int type,  AnimationSprite frames) {
	        // These groups match isMobType (Monster), isVehicleType (SummonerFighter), type 38
	        // (EquipItem) and type 42 (MagicItem), which the casts to Monster, EquipItem and
	        // MagicItem in this class line up with. Unlisted types get a plain Sprite.
	        switch (type) {
	            case 0: {
	                // Every later call for type 0 returns the same Hero and ignores the frames
	                // argument.
	                if (player == null) {
	                    player = new Hero(type, frames);
	                }
	                return player;
	            }
	            case 1:
	            case 3:
	            case 4: case 5: case 7: case 8: case 9: case 10: {
	                return new Monster(type, frames);
	            }
	            case 6:
	            case 11: {
	                return new SummonerFighter(type, frames);
	            }
	            case 12:
	            case 13:
	            case 18:           { return new Actor(type, frames); }
	            case 17:
	            case 43:           { return new SequenceSprite(type, frames); }
	            case 38:           { return new EquipItem(type, frames); }
	            case 42:           { return new MagicItem(type, frames); }
	            default:           { return new Sprite(type, frames); }
	        }
	    }
	    
	    /**
	     * Reads a placement record: bytes 1-2 give X and bytes 3-4 give Y in pixels, byte 6 gives
	     * animIndex, and byte 5 holds the animation index and mirror bits. When
	     * MainCanvas.checkSlot0() is true it returns false and changes nothing.
	     */
	    public boolean loadFromBytes( byte[] data) 
	    {
	        if (MainCanvas.checkSlot0()) {
	            return false;
	        }
	        homeX = posX = ResourceReader.unpackInt(data, 1, 2)<<10;
	        posY = ResourceReader.unpackInt(data, 3, 2)<<10;
	        spawnY = posY;
	        homeY = posY;
	        animIndex = data[6];
	        
	        // Only six bits give the index, so 0..63. For example data[5] = 0xC5 gives i = 5 |
	        // 0x80000000 | 0x40000000: animation 5, mirrored both ways.
	        int i = data[5] & 0x3F;
	        if ((data[5] & 0x80) != 0) {
	            i |= 0x80000000;
	            // When the index is valid, setAnimation below replaces this flagBits with the top
	            // four bits of i.
	            flagBits = 0x80000000;
	            signBits = 0x80000000;
	        } else {
	            flagBits = 0;
	            signBits = 0;
	        }
	        if ((data[5] & 0x40) != 0) {
	            i |= 0x40000000;
	        }            
	        setAnimation(i);
	        
	        // Clears all motion, so a reused sprite starts at rest.
	        velX = velY = 0;
	        nextVelX = nextVelY = 0;
	        stepX = stepY = 0;
	        blinkTimer = 0;
	        looping = true;
	        
	        return true;
	    }

	    public final void reset()
	    {
	        // Puts the sprite at the origin with no motion, both scales at 0x3c00 and animation 0.
	        // placeAt calls this first and then sets its own animation over it.
	        posY = posX = 0;
	        animIndex = 0;
	        velY = velX = 0;
	        nextVelY = nextVelX = 0;
	        stepY = stepX = 0;
	        scaleY = scaleX = 0x3c00;
	        blinkTimer = 0;
	        looping = true;
	        this.setAnimation(0);
	        stateTimer = 0;
	    }

	    /**
	     * Must run before unregister, register, the collision scans, the spawn and drop methods
	     * and findNearestTarget, because they read stage, camera or tileGrid. camera comes from
	     * getGame and tileGrid from getCamera. Returns this so calls can be chained.
	     */
	    public final Sprite attach(Stage stage, int slot ) 
	    {
	        this.slot = slot;
	        this.attached = true;
	        this.stage = stage;
	        this.camera = stage.getGame();
	        this.tileGrid = stage.getCamera();
	        return this;
	    }

	    /**
	     * Hands this sprite's slot to stage.removeActor.
	     */
	    public final void unregister() {
	        stage.removeActor(slot);
	    }

	    /**
	     * Hands this sprite's slot to stage.killActor.
	     */
	    public final void register() {
	        stage.killActor(slot);
	    }

	    /**
	     * The low 16 bits select the animation. The top bits are mirror flags. If the index is
	     * negative or not below getFrameCount(), the method returns early: flags is already stored,
	     * but the boxes, frame counter and updateCount keep their old values.
	     */
	    public final void setAnimation( int flags)
	    {
	        this.flags = flags;
	        // After the mask the index lies in 0..65535, so the bounds check only has to test it
	        // against getFrameCount.
	        int i = flags & 0xffff;
	        if (i < 0 || i >= frameTable.getFrameCount()) return;
	        // horizontal bounds, swapped and negated when mirrored on X
	        if ((this.flags & 0x80000000) == 0) {
	            hitLeft = frameTable.frameLeft[i];
	            hitRight = frameTable.frameTop[i];
	            secondLeft = frameTable.frameBoxLeft[i];
	            secondRight = frameTable.frameBoxTop[i];
	        } else {
	            hitLeft = -frameTable.frameTop[i];
	            hitRight = -frameTable.frameLeft[i];
	            secondLeft = -frameTable.frameBoxTop[i];
	            secondRight = -frameTable.frameBoxLeft[i];
	        }

	        // The vertical edges follow the same rule, using bit 30.
	        if ((this.flags & 0x40000000) == 0) {
	            hitTop = frameTable.frameRight[i];
	            hitBottom = frameTable.frameBottom[i];
	            secondTop = frameTable.frameBoxRight[i];
	            secondBottom = frameTable.frameBoxBottom[i];
	        } else {
	            hitTop = -frameTable.frameBottom[i];
	            hitBottom = -frameTable.frameRight[i];
	            secondTop = -frameTable.frameBoxBottom[i];
	            secondBottom = -frameTable.frameBoxRight[i];
	        }
	        
	        // Number of entries in this animation. advanceFrame uses it as the loop length.
	        frameCount = frameTable.getFrameEntryCount(i);

	        frameTick = 0;
	        animEnded = false;
	        spriteId = i;
	        flagBits = this.flags & 0xf0000000;
	        // True when any of the top four flag bits is set. getDrawX reads it.
	        mirrored = ((this.flags & 0xf0000000) != 0 );
	        ++this.updateCount;
	    }

	    /**
	     * Increments the frame counter. For example, with frameCount 4 the counter goes 1, 2, 3,
	     * and on reaching 4 it wraps to 0 if looping or stays at 3 otherwise. animEnded is set in
	     * both cases.
	     */
	    public final void advanceFrame() {
	        if (++frameTick >= frameCount) {
	            if (looping) {
	                frameTick = 0;
	            } else {
	                --frameTick;
	            }
	            animEnded = true;
	        }
	    }

	    public final boolean isAnimEnded() { return animEnded; }

	    /**
	     * Advances the animation, copies the pending velocities in, then moves. Any value written
	     * straight into velX or velY before this runs is replaced by nextVelX or nextVelY.
	     */
	    public void step() {
	        advanceFrame();
	        velX = nextVelX;
	        velY = nextVelY;
	        posX += velX;
	        posY += velY;
	    }
	    
	    public void spawnBoss() {
	        // Applies only to type 40, when its hit box overlaps the player's and the player's
	        // actionState is 0 or 1.
	        if ((type == 40) && collidesWith(player,0)) {     
	            if (player.actionState > 1) return;
	            if (stage.game.gameHost.isTargetSet()) {
	                return;
	            }
	            int x = Stage.spawnData[slot][7];
	            // The spawn data bytes are signed, so adding 256 maps them to 0..255. For example,
	            // a stored -56 becomes 200.
	            if (x < 0) { x += 256; }
	            int y = Stage.spawnData[slot][8];
	            if (y < 0) { y += 256; }
	            // The value counts in 8-pixel units, then is shifted into fixed point. For
	            // example, 200 gives 1600 pixels, which is 1,638,400.
	            x *= 8;
	            x <<= 10;
	            y *= 8;
	            y <<= 10;
	            // Moves the player to that spot, sets homeY to match, and sets Stage.inEvent and
	            // player.dirty.
	            player.spawnEffect(player.flagBits | 18, 12, player);
	            player.posX = x;
	            player.posY = y;
	            player.homeY = y;
	            Stage.inEvent = true;
	            player.dirty = true;
	            player.spawnDrop(0, signBits, flagBits);
	        }
	    }

	    public void paint(Graphics g, int screenX, int screenY) 
	    {
	        // These four types are not drawn at all while Stage.flashPending is set.
	        if (Stage.flashPending && (
	               (type == 36) || (type == 32) || (type == 37) || (type == 41))) {
	            return;
	        }
	        // When blinkTimer is 0 the sprite is drawn every call. Otherwise the timer drops by
	        // one and the sprite is drawn only if the result is positive and odd. From 5: 4
	        // skipped, 3 drawn, 2 skipped, 1 drawn, 0 skipped, and after that it is drawn every
	        // call.
	        if (blinkTimer == 0 || (--blinkTimer > 0 && (blinkTimer&1) != 0)) {
	             // Converts the world position to screen pixels relative to the given scroll
	             // offsets.
	             int cameraCenterX = posX >> 10;
	             cameraCenterX -= screenX;
	             int cameraCenterY = posY >> 10;
	             cameraCenterY -= screenY;
	             
	             int mirrorx = flags & 0x80000000;
	             int mirrory = flags & 0x40000000;
	            
	             int tempX = 0;
	             int tempY = 0;
	             
	             // boundX and boundY give the horizontal extent. When mirrored they are swapped
	             // and negated, just as setAnimation does with the hit box.
	             if (mirrorx != 0) 
	             {
	                 tempX = -frameTable.boundY;
	                 tempY = -frameTable.boundX;
	             }
	             else
	             {
	                 tempX = frameTable.boundX;
	                 tempY = frameTable.boundY;
	             }
	             // skip when horizontally off screen
	             if (cameraCenterX + tempY < 0 || cameraCenterX + tempX > 176) {
	                 return;
	             }
	             // The vertical extent comes from boundWidth and boundHeight and is tested against
	             // a 208-pixel height.
	             if (mirrory != 0) 
	             {
	                 tempX = -frameTable.boundHeight;
	                 tempY = -frameTable.boundWidth;
	             } else 
	             {
	                 tempX = frameTable.boundWidth;
	                 tempY = frameTable.boundHeight;
	             }
	             
	             if (cameraCenterY + tempY < 0 || cameraCenterY + tempX > 208) 
	             {
	                 return;
	             }

	             frameTable.drawFrame(g, cameraCenterX, cameraCenterY, flags, frameTick, animIndex);
	        }
	    }

	    /**
	     * Inclusive test in pixels: shared edges count. For example, a sprite at pixel 100 with
	     * hit box -8..8 spans 92..108, so a rectangle starting at left 108 overlaps it.
	     */
	    public final boolean overlaps( int left, int top, int right, int bottom) 
	    {
	    	int x;
	    	int x2;
	    	int y;
	    	int y2;
	    	
	        if (((hitLeft == hitRight) || (hitTop == hitBottom))
	                    || ((left == right) || (top == bottom))) {
	            return false;
	        }
	        x = (posX >> 10) + hitLeft;
	        x2 = (posX >> 10) + hitRight;
	        y = (posY >> 10) + hitTop;
	        y2 = (posY >> 10) + hitBottom;
	        if ((((x2 >= left) && (x <= right)) && (y2 >= top)) && (y <= bottom)) {
	            return true;
	        }
	        return false;
	    }

	    /**
	     * Turns this sprite's hit box into world pixels and asks other.overlaps, which also
	     * rejects the call when other's own box is empty.
	     */
	    protected final boolean collidesWith(final Sprite other, int frameIdx2 ) 
	    {
	    	int x = 0;
	    	int x2 = 0;
	    	int y = 0;
	    	int y2 = 0;
	    	
	        x = hitLeft;
	        x2 = hitRight;
	        y = hitTop;
	        y2 = hitBottom;
	        
	        if (x == x2 || y == y2) return false;

	        return other.overlaps(x + (posX >> 10),
	                y + (posY >> 10), x2 + (posX >> 10), y2 + (posY >> 10));
	    }
	    
	    /**
	     * Slots at or beyond Stage.spawnTypeCount have no spawnData row. dropItem checks this
	     * before reading spawnData[slot].
	     */
	    public final boolean isSpecial() {
	    	
	        if (slot >= Stage.spawnTypeCount ) { return true; }
	        return false;
	    }

	    /**
	     * Returns the X position offset by a share of the given width.
	     * @param actorWidth width to offset by
	     * @return offset X position
	     */
	    public int getDrawX(int actorWidth){
	        // Returns 0 outright when MainCanvas.checkSlot0() is true.
	        if (MainCanvas.checkSlot0()) {
	            return 0;
	        }
	        // The width is subtracted straight from fixed-point posX. For example, width 30 gives
	        // posX - 15 with altScale; without it, 20 is subtracted when mirrored and 10
	        // otherwise.
	        if (!altScale) {
	           if (mirrored) {
	               return posX - (actorWidth << 1) / 3;
	           } else {
	               return posX - actorWidth / 3;
	            }
	        } else {
	            return posX - actorWidth / 2;
	        }
	    }
	    
	    /**
	     * Returns the Y position offset by a share of the given height.
	     * @param actorHeight height to offset by
	     * @return offset Y position
	     */
	    public int getDrawY(int actorHeight) {
	    	
	        if (!altScale) {
	            // Multiplying first keeps precision. For example, height 100 gives 75 here and 60
	            // in the altScale branch.
	            return posY - actorHeight * 3 / 4;
	        } else {
	            return posY - actorHeight * 3 / 5;
	        }
	    }

	    /**
	     * For leftward motion, scans each tile row the box covers at its new Y. Each scan runs
	     * from the left edge's current tile column to its destination column. On the first solid
	     * tile it zeroes nextVelX and sets velX so the left edge stops at that tile's right side.
	     */
	    protected final boolean hitWallLeft() {
	        if (velX >= 0) { return false; }
	    	int tileW = 0;
	    	int tileH = 0;
	    	int leftX = 0;
	    	int edgeX = 0;
	    	int topY = 0;
	    	int bottomY = 0;
	        // blockCountX and blockCountY serve as tile width and height in pixels. The form (v /
	        // t) * t snaps a non-negative pixel value down to the start of its tile.
	        tileH = tileGrid.blockCountY;
	        tileW = tileGrid.blockCountX;
	        leftX = (((posX >> 10) + hitLeft) / tileW) * tileW;
	        // Shift binds more loosely than +, so this is (posX + velX) >> 10, the left edge's
	        // destination.
	        edgeX = (((posX + velX >> 10) + hitLeft) / tileW) * tileW;
	        // Insetting the rows by 2 pixels keeps floor or ceiling tiles that only touch the
	        // box's top or bottom from counting as walls.
	        topY = (((posY + velY >> 10) + hitTop + 2) / tileH) * tileH;
	        bottomY = (((posY + velY >> 10) + hitBottom - 2) / tileH)* tileH;
	        int[] result = new int[] { 0 };
	        for (int i = topY; i <= bottomY; i += tileH) {
	            if (scanForSolid(leftX, i, edgeX, i, -tileW, 0, result)) {
	                nextVelX = 0;
	                // Example: left edge at 92, velX = -20 pixels, tile width 16. Columns 80 and
	                // 64 are scanned. If 64 is solid, velX = (80 << 10) - (92 << 10), so the edge
	                // stops at pixel 80.
	                velX = (result[0] + tileW << 10)
	                        - (posX + (hitLeft << 10));
	                return true;
	            }
	        }
	        return false;
	    }

	    /**
	     * Mirror of hitWallLeft for rightward motion. It scans right from the right edge's current
	     * column and stops the edge one pixel before the solid tile.
	     */
	    protected final boolean hitWallRight() {
	        if (velX <= 0) { return false; }
	    	int tileW = 0;
	    	int tileH = 0;
	    	int leftX = 0;
	    	int edgeX = 0;
	    	int topY = 0;
	    	int bottomY = 0;
	        tileH = tileGrid.blockCountY;
	        tileW = tileGrid.blockCountX;
	        leftX = (((posX >> 10) + hitRight) / tileW) * tileW;
	        edgeX = (((posX + velX >> 10) + hitRight) / tileW) * tileW;
	        topY = (((posY + velY >> 10) + hitTop + 2) / tileH) * tileH;
	        bottomY = (((posY + velY >> 10) + hitBottom - 2) / tileH) * tileH;
	        int[] result = new int[] { 0 };
	        for (int i = topY; i <= bottomY; i += tileH) {
	            if (scanForSolid(leftX, i, edgeX, i, tileW, 0, result)) {
	                nextVelX = 0;
	                // Parsed as (result[0] - 1) << 10, the pixel just left of the tile.
	                velX = (result[0] - 1 << 10) - (posX + (hitRight << 10));
	                return true;
	            }
	        }
	        return false;
	    }

	    /**
	     * For downward motion, scans each tile column under the box at its new X, insetting 4
	     * pixels from each side. Each scan runs down from the bottom edge's current row to its
	     * destination row, and on a hit places the bottom edge one pixel below the tile's top.
	     */
	    protected final boolean landOnGround() {
	        if (velY <= 0) { return false; }
	    	int tileW = 0;
	    	int tileH = 0;
	    	int leftX = 0;
	    	int frontX = 0;
	    	int topY = 0;
	    	int bottomY = 0;
	        tileH = tileGrid.blockCountY;
	        tileW = tileGrid.blockCountX;
	        leftX = (((posX + velX >> 10) + hitLeft + 4) / tileW) * tileW;
	        frontX = (((posX + velX >> 10) + hitRight - 4) / tileW) * tileW;
	        topY = (((posY >> 10) + hitBottom) / tileH) * tileH;
	        bottomY = (((posY + velY >> 10) + hitBottom) / tileH) * tileH;
	        int[] result = new int[] { 0 };
	        for (int i = leftX; i <= frontX; i += tileW) {
	            if (scanForSolid(i, topY, i, bottomY, 0, tileH, result)) {
	                // Clearing stepY and nextVelY means the next step carries no further fall.
	                stepY = 0;
	                nextVelY = 0;
	                velY = (result[0] + 1 << 10) - (posY + (hitBottom << 10));
	                return true;
	            }
	        }
	        return false;
	    }

	    /**
	     * For upward motion, scans the same columns upward from the top edge. On a hit it sets
	     * velY so the top edge sits one pixel below the solid tile's bottom.
	     */
	    protected final boolean hitCeiling() {
	        if (velY >= 0) { return false; }
	    	int tileW = 0;
	    	int tileH = 0;
	    	int leftX = 0;
	    	int frontX = 0;
	    	int topY = 0;
	    	int bottomY = 0;
	        tileH = tileGrid.blockCountY;
	        tileW = tileGrid.blockCountX;
	        leftX = (((posX + velX >> 10) + hitLeft + 4) / tileW) * tileW;
	        frontX = (((posX + velX >> 10) + hitRight - 4) / tileW) * tileW;
	        topY = (((posY >> 10) + hitTop) / tileH) * tileH;
	        bottomY = (((posY + velY >> 10) + hitTop) / tileH) * tileH;
	        int[] result = new int[] { 0 };
	        for (int i = leftX; i <= frontX; i += tileW) {
	            if (scanForSolid(i, topY, i, bottomY, 0, -tileH, result)) {
	                nextVelY = 0;
	                velY = (result[0] + tileH + 1 << 10)
	                        - (posY + (hitTop << 10));
	                return true;
	            }
	        }
	        return false;
	    }

	    /**
	     * Like hitWallRight, but takes rows from homeY and leaves nextVelX untouched, so only this
	     * tick's velX is trimmed.
	     */
	    protected final boolean hitWallRightLoose() {
	        if (velX <= 0) { return false; }
	    	int tileW = 0;
	    	int tileH = 0;
	    	int leftX = 0;
	    	int edgeX = 0;
	    	int topY = 0;
	    	int bottomY = 0;
	        tileH = tileGrid.blockCountY;
	        tileW = tileGrid.blockCountX;
	        leftX = (((posX >> 10) + hitRight) / tileW) * tileW;
	        edgeX = (((posX + velX >> 10) + hitRight) / tileW) * tileW;
	        topY = (((homeY >> 10) + hitTop + 2) / tileH) * tileH;
	        bottomY = (((homeY >> 10) + hitBottom - 2) / tileH) * tileH;
	        int[] result = new int[] { 0 };
	        for (int i = topY; i <= bottomY; i += tileH) {
	            if (scanForSolid(leftX, i, edgeX, i, tileW, 0, result)) {
	                velX = (result[0] - 1 << 10) - (posX + (hitRight << 10));
	                return true;
	            }
	        }
	        return false;
	    }

	    /**
	     * Like hitWallLeft, but takes rows from homeY and leaves nextVelX untouched. Its stop
	     * point, result + tileW + 1, lies one pixel further right than hitWallLeft's.
	     */
	    protected final boolean hitWallLeftLoose() {
	        if (velX >= 0) { return false; }
	    	int tileW = 0;
	    	int tileH = 0;
	    	int leftX = 0;
	    	int edgeX = 0;
	    	int topY = 0;
	    	int bottomY = 0;
	        tileH = tileGrid.blockCountY;
	        tileW = tileGrid.blockCountX;
	        leftX = (((posX >> 10) + hitLeft) / tileW) * tileW;
	        edgeX = (((posX + velX >> 10) + hitLeft) / tileW) * tileW;
	        topY = (((homeY >> 10) + hitTop + 2) / tileH) * tileH;
	        bottomY = (((homeY >> 10) + hitBottom - 2) / tileH) * tileH;
	        int [] result = new int[] { 0 };
	        for (int i = topY; i <= bottomY; i += tileH) {
	            if (scanForSolid(leftX, i, edgeX, i, -tileW, 0, result)) {
	                velX = (result[0] + tileW + 1 << 10)
	                        - (posX + (hitLeft << 10));
	                return true;
	            }
	        }
	        return false;
	    }

	    /**
	     * Walks from start to end inclusive along X when dx is nonzero, otherwise along Y. It
	     * checks each tile's collision type and writes the first solid coordinate into out[0], a
	     * one-element array used as the return slot. If the start is already past the end in the
	     * step direction, no tile is checked and it returns false.
	     */
	    private boolean scanForSolid( int startX, int startY,  int endX,
	             int endY,  int dx,  int dy, int[] out) {
	    	int shift = 0;
	        if (dx != 0) {
	            if (dx < 0) {
	                while (startX >= endX) {
	                    shift = tileGrid.getCollisionType(startX, startY);
	                    if (isSolidTile(shift)) {
	                        out[0] = startX;
	                        return true;
	                    }
	                    startX += dx;
	                }
	            } else {
	                while (startX <= endX) {
	                    shift = tileGrid.getCollisionType(startX, startY);
	                    if (isSolidTile(shift)) {
	                        out[0] = startX;
	                        return true;
	                    }
	                    startX += dx;
	                }
	            }
	        } else {
	            if (dy < 0) {
	                while (startY >= endY) {
	                    shift = tileGrid.getCollisionType(startX, startY);
	                    if (isSolidTile(shift)) {
	                        out[0] = startY;
	                        return true;
	                    }
	                    startY += dy;
	                }
	            } else {
	                while (startY <= endY) {
	                    shift = tileGrid.getCollisionType(startX, startY);
	                    if (isSolidTile(shift)) {
	                        out[0] = startY;
	                        return true;
	                    }
	                    startY += dy;
	                }
	            }
	        }
	        return false;
	    }

	    /**
	     * Only collision types 1 and 10 block movement.
	     */
	    protected final boolean isSolidTile(int tileType) {
	        switch (tileType) {
	            case 1:
	            case 10: return true;
	        }
	        return false;
	    }

	    public final boolean isProjectileType() {
	        switch (type) {
	            case 42: return true;
	        }
	        return false;
	    }

	    public final boolean isVehicleType() {
	        switch (type) {
	            case 6:
	            case 11:
	                return true;
	        }
	        return false;
	    }

	    public final boolean isPlayerType() {
	        return type == 0;
	    }

	    /**
	     * When MainCanvas.checkSlot13() is true, isMobType and isEnemyType both return false, so
	     * this then counts only the player and vehicles.
	     */
	    public final boolean isActorType() {
	        return isMobType() || isPlayerType()|| isVehicleType();
	    }
	    public final boolean isEnemyType() {
	        if (MainCanvas.checkSlot13()) { return false; }
	        
	        switch (type) {
	            case 12:
	            case 13:
	            case 17:
	            case 18:
	                return true;
	        }
	        return false;
	    }
	    
	    public final boolean isMobType() {
	        if (MainCanvas.checkSlot13()) { return false; }
	        
	        switch (type) {
	            case 1:
	            case 3:
	            case 4:
	            case 5:
	            case 7:
	            case 8:
	            case 9:
	            case 10:
	                return true;
	        }
	        return false;
	    }

	    public final boolean isPickupType() {
	        if (type == 38) { return true; }
	        return false;
	    }

	    /**
	     * Same inclusive test as overlaps, but the sprite's box reaches 23 pixels higher.
	     */
	    public final boolean overlapsExtended( int left, int top, int right, int bottom)
	    {
	        if (((hitLeft == hitRight) || (hitTop == hitBottom))
	                || ((left == right) || (top == bottom))) {
	            return false;
	        }
	        int x = (posX >> 10) + hitLeft;
	        int x2 = (posX >> 10) + hitRight;
	        int y = (posY >> 10) + hitTop - 23;
	        int y2 = (posY >> 10) + hitBottom;

	        if (((x2 < left) || (x > right)) || (y2 < top) || (y > bottom)) {
	            return false;
	        }
	        return true;
	    }

	    /**
	     * Takes map coordinates in pixels. reset runs first, so the chosen animation and position
	     * replace reset's defaults. Home and spawn Y are set to the new Y.
	     */
	    public boolean placeAt( int spriteIdx,  int mapX,
	            int mapY) {
	        reset();
	        setAnimation(spriteIdx);
	        posX = mapX << 10;
	        homeX = posX;
	        homeY = mapY << 10;
	        posY = homeY;
	        spawnY = homeY;
	        velY = 0;
	        velX = 0;
	        nextVelY = 0;
	        nextVelX = 0;
	        return true;
	    }

	    /**
	     * Takes x and y in fixed point and shifts them to pixels, because placeAt expects pixels.
	     * The new actor's owner is always the shared player, not this sprite.
	     */
	    public final void spawnEffect( int newFlags,  int actorType,
	                                  int x, int y) 
	    {
	    	Actor newActor;
	        // The cast requires stage.spawnActor to return an Actor for actorType. A null result
	        // spawns nothing.
	        if ((newActor = (Actor) stage.spawnActor(actorType, -1)) != null) {
	            newActor.placeAt(newFlags, x >> 10, y >> 10);
	            newActor.attached = true;
	            newActor.owner = player;
	            newActor.state = 0;
	        }
	    }

	    public final Creature findNearestTarget( int peerX,
	            int peerY, int maxRange, int directionFilter)
	    {
	    	Monster result;
	    	int offsetX = 0;
	        // Widens the search radius in 20-pixel steps up to 160. Within each radius it returns
	        // the first qualifying mob in array order, so the result is nearest only to within one
	        // step.
	        for (int searchDist = 0; searchDist < 176; searchDist += 20) {
	            for (int i = 0; i < Stage.actors.length; i++) 
	            {
	                if (Stage.actors[i] != null) 
	                {
	                    if (Stage.actors[i].isMobType()) 
	                    {
	                    	result = (Monster) Stage.actors[i];
	                        if (result.isBusy()) { continue; }
	                        if (result.actionState == 12) { continue; }
	                        
	                        if ((result.posX != peerX) || (result.posY!= peerY))   
	                        {
	                        	int cameraX = camera.getEngine().cameraX;
	                        	int cameraY = camera.getEngine().cameraY;
	                           
	                        	// 0x16000 is 88 pixels and 0x1a000 is 104 pixels in fixed point.
	                        	// These are half of the 176 by 208 area used by paint, so only
	                        	// mobs inside the camera's view pass.
	                        	if ((Math.abs(result.posX - cameraX - 0x16000) < 0x16000)
	                                        && (Math.abs(result.posY - cameraY - 0x1a000) < 0x1a000)) 
	                            {
	                                offsetX = result.posX - peerX >> 10;
	                                // Case 0 accepts a target on either side within the radius.
	                                // Case 1 falls to the test below, which accepts only targets
	                                // to the right. Case -1 first tests the left side, then
	                                // continues into case 0. Any other value skips the mob.
	                                switch (directionFilter) {
	                                    case -1: {
	                                        if (((-offsetX < searchDist) && (offsetX < 0))) { return result; }
	                                    }
	                                    case 0: {
	                                        if (Math.abs(offsetX) < searchDist) return result;
	                                        break;
	                                    }
	                                    case 1: {
	                                        break;
	                                    }
	                                    default: {
	                                        continue;
	                                    }
	                                }
	                                if ((offsetX < searchDist) && (offsetX > 0)) return result;
	                            }
	                        }
	                    }
	                }
	            }
	        }
	        return null;
	    }
	    
	    /**
	     * Reads the drop code from spawnData[slot][8], or uses 0 for special slots. A nonzero code
	     * goes to dropByType. With code 0 it may drop nothing, or it rolls again for a magic item
	     * or a generated equipment item.
	     */
	    public final void dropItem() 
	    {
	    	int flags = 0;
	    	int rand = 0;
	    	EquipItem item = null;
	        if (isSpecial()) {
	            flags = 0;
	        } else {
	            flags = Stage.spawnData[slot][8];
	        }
	        if (flags == 0 && MessagePanel.randomPositive(3) != 0) { return; }
	        if (flags == 0) 
	        {
	            if (MessagePanel.randomPositive(5) < 3) 
	            {
	                // Roll to kind: 0 or 1 gives kind 1; 3 or 4 gives kind 0; 5 or 6 gives kind
	                // 16; 7 or 8 gives kind 18 or 17. Any other value gives kind 2 plus a further
	                // roll of randomPositive(4).
	                switch (rand = MessagePanel.randomPositive(10)) {
	                    case 3:
	                    case 4: {
	                        spawnDrop(0, posX, posY);
	                        return;
	                    }
	                    case 5:
	                    case 6: {
	                        spawnDrop(16, posX, posY);
	                        return;
	                    }
	                    case 0:
	                    case 1: {
	                        spawnDrop(1, posX, posY);
	                        return;
	                    }
	                    case 7:
	                    case 8: {
	                        if (MessagePanel.randomPositive(5) == 0) {
	                            spawnDrop(18, posX, posY);
	                        } else {
	                            spawnDrop(17, posX, posY);
	                        }
	                        return;
	                    }
	                }
	                spawnDrop(2 + MessagePanel.randomPositive(4), posX, posY);
	                return;
	            }
	        
	           // Equipment is generated at the sprite's pixel position with code 0 and this
	           // sprite's dropType.
	           if ((item = (EquipItem) stage.spawnActor(38, -1)) != null) {
	                item.generate(posX >> 10, posY >> 10, flags, dropType);
	            }
	        } else 
	        {
	            dropByType(flags, posX, posY);
	        }
	    }
	    
	    /**
	     * The parameter x is the drop code, and y and flags carry fixed-point X and Y. Code 0
	     * drops nothing. Codes 76..94 become MagicItem kinds 0..18, so 80 gives kind 4. Any other
	     * code generates an EquipItem at that pixel position.
	     */
	    public final void dropByType( int x, int y, int flags)
	    {
	    	EquipItem i;
	    	
	        if (x == 0) { return; }
	        if (x >= 76 && x <= 94) {
	            spawnDrop(x - 76, y, flags);
	        } else {
	            if ((i = (EquipItem) stage.spawnActor(38, -1)) != null) {
	                i.generate(y >> 10, flags >> 10, x, dropType);
	            }
	        }
	    }
	    
	    /**
	     * Creates a type-42 actor and sets it up at the pixel form of the fixed-point x and y.
	     * When spawnActor returns null, nothing is spawned.
	     */
	    private void spawnDrop( int kind,  int x, int y)
	    {
	        MagicItem item;
	        if ((item = (MagicItem) stage.spawnActor(42, -1)) != null) {
	            item.setup(kind, x >> 10, y >> 10, true);
	        }
	    }
}
