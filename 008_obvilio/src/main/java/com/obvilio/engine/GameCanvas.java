/*
 * Full-screen canvas that owns the game screen, turns key presses and screen taps into bit-flag
 * key codes, and keeps the camera scroll position. Keys reach the game in two ways: the code of
 * the latest press stays in keyState until release, and each press is also queued in a three-slot
 * ring that popKey drains. Scroll values are fixed point with 10 fractional bits and are clamped
 * so a 240x320 view stays inside the world size the caller passes. runSplash advances a timed
 * state machine by one step per call, and its last step sizes the touch zones that pointerPressed
 * tests.
 */
package com.obvilio.engine;

import com.nokia.mid.ui.FullCanvas;
import com.obvilio.game.Sprite;
import com.obvilio.game.GameScreen;
import com.obvilio.util.StreamUtil;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements billing.sdk.core.PurchaseListener
{

	/**
	 * Camera position in 1/1024 pixel units; after clampScroll it is always a whole pixel count
	 * shifted left by 10.
	 */
	public int scrollX;

	public int scrollY;

	private int defaultX;

	public int defaultY;

	private int velocityX;

	private int velocityY;

	private int targetX;

	private int targetY;

	private boolean hasTarget;

	/**
	 * Splash step for runSplash: 0 loads, 2 shows the first image, 3 shows the second, 4 sets up
	 * input.
	 */
	private int state;

	private int keyState;

	public int fontHeight;

	private int cjkCharWidth;

	public Font font;

	private boolean painting;

	private long nowTime;

	private long startTime;

	private static Image splashImages[] = new Image[4];

	/**
	 * Ring buffer of pressed key codes; queueHead is the next write slot and queueTail the next
	 * read slot, and the two are equal when empty.
	 */
	private static int keyQueue[] = new int[3];

	private static int queueHead = 0;

	private static int queueTail = 0;

	public GameMIDlet midlet;

	private GameScreen screen;
	
	/**
	 * Bottom-left (band) and bottom-right (pad) tap rectangles, set in runSplash state 4; while
	 * all are 0 no tap matches any zone.
	 */
	private int bandLeft;
	
	private int bandRight;
	
	private int bandTop;
	
	private int bandBottom;
	
	private int padLeft;
	
	private int padRight;
	
	private int padTop;
	
	private int padBottom;

	public GameCanvas(GameMIDlet midlet)
	{
		new String();
		new String();
		new String();
		new String();
		new String();
		setFullScreenMode(true);
		screen = new GameScreen(this);
		this.midlet = midlet;
		painting = false;
		// 240 and 320 pixels, the view size, in the same fixed point as scrollX and scrollY.
		defaultX = 3 * 80 << 10;
		defaultY = 4 * 80 << 10;

	}

	public final void setTarget(int targetX, int targetY)
	{
		this.targetX = targetX;
		this.targetY = targetY;
		hasTarget = true;
	}

	public final void clearTarget()
	{
		hasTarget = false;
	}

	public final void paint(Graphics graphics)
	{
		painting = true;
		// Font.getFont(0, 0, 8) is the system face in plain style and small size; fontHeight is
		// refreshed on every paint.
		graphics.setFont(Font.getFont(0, 0, 8));
		fontHeight = graphics.getFont().getHeight();
		if(cjkCharWidth == 0)
			cjkCharWidth = graphics.getFont().stringWidth("\u6211");
		screen.paint(graphics);
		painting = false;
	}

	public final void resetScroll(Sprite sprite, int width, int height)
	{
		hasTarget = false;
		scrollX = sprite.getLeftX(defaultX);
		scrollY = sprite.getTopY(defaultY);
		velocityY = 0;
		velocityX = 0;
		clampScroll(width, height);
	}

	/**
	 * Moves at most 8 pixels (1 << 13) per axis toward the target, or toward the sprite-derived
	 * position when no target is set, and snaps when closer than that.
	 */
	public final boolean scrollTowardTarget(Sprite sprite, int width, int height)
	{
		int targetX;
		int targetY;
		if(hasTarget)
		{
			targetX = this.targetX;
			targetY = this.targetY;
		} else
		{
			targetX = sprite.getLeftX(defaultX);
			targetY = sprite.getTopY(defaultY);
		}
		velocityY = 0;
		velocityX = 0;
		if(scrollX < targetX)
		{
			if(targetX - scrollX > 1 << 13)
				velocityX = 1 << 13;
			else
				scrollX = targetX;
		} else if(scrollX > targetX)
		{
			if(scrollX - targetX > 1 << 13)
				velocityX = -(1 << 13);
			else
				scrollX = targetX;
		}
		if(scrollY < targetY)
		{
			if(targetY - scrollY > 1 << 13)
				velocityY = 1 << 13;
			else
				scrollY = targetY;
		} else if(scrollY > targetY)
		{
			if(scrollY - targetY > 1 << 13)
				velocityY = -(1 << 13);
			else
				scrollY = targetY;
		}
		scrollX += velocityX;
		scrollY += velocityY;
		clampScroll(width, height);
		if(hasTarget)
		{
			// Arrival compares with the target truncated to whole pixels, because clampScroll
			// drops the fraction; for example target X 5000 gives 5000 >> 10 << 10 = 4096. Sitting
			// at either clamp edge also counts, so a target past the world border still ends the
			// move.
			if((scrollX == targetX >> 10 << 10 || scrollX == 0 || scrollX == (width - 240 - 1) << 10) && (scrollY == targetY >> 10 << 10 || scrollY == 0 || scrollY == (height - 320 - 1) << 10))
				return true;
			else
				return false;
		}
		if((scrollX == targetX >> 10 << 10 || scrollX == 0 || scrollX == (width - 240 - 1) << 10) && (scrollY == targetY >> 10 << 10 || scrollY == 0 || scrollY == (height - 320 - 1) << 10))
			return true;
		else
			return false;
	}

	/**
	 * Clamps in pixels to 0..width-241 and 0..height-321, then shifts back. Example: width 600 and
	 * scrollX 400 << 10 give min(400, 359) = 359; a world narrower than 241 pixels clamps to 0.
	 */
	private void clampScroll(int width, int height)
	{
		int offsetX = scrollX >> 10;
		int offsetY = scrollY >> 10;
		offsetX = Math.min(offsetX, width - 240 - 1);
		offsetX = Math.max(offsetX, 0);
		offsetY = Math.min(offsetY, height - 320 - 1);
		offsetY = Math.max(offsetY, 0);
		scrollX = offsetX << 10;
		scrollY = offsetY << 10;
	}

	public final void runSplash(Graphics graphics)
	{
		graphics.setClip(0, 0, 240, 320);
		if(state == 0)
		{
			screen.loadSettings();
			splashImages[2] = StreamUtil.loadImage("/res/sina.bin", 2);
			splashImages[3] = StreamUtil.loadImage("/res/sina.bin", 3);
			// State 1 is skipped; this start time times both images.
			state = 2;
			startTime = System.currentTimeMillis();
			return;
		}
		if(state == 2)
		{
			graphics.setColor(255, 148, 0);
			graphics.fillRect(0, 0, 240, 320);
			// Anchor 20 is TOP | LEFT, so (240 - w) / 2 centres the image.
			graphics.drawImage(splashImages[2], (240 - splashImages[2].getWidth()) / 2, (320 - splashImages[2].getHeight()) / 2, 20);
			nowTime = System.currentTimeMillis();
	        if(nowTime - startTime > 1700)
	        {
				state++;
				splashImages[2] = null;
	        }
		} else if(state == 3)
		{
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(splashImages[3], (240 - splashImages[3].getWidth()) / 2, (320 - splashImages[3].getHeight()) / 2, 20);
	        nowTime = System.currentTimeMillis();
	        // Measured from the same start time, so the second image shows for about another 1700
	        // ms.
	        if(nowTime - startTime > 1700 + 1700)
	        {
				state++;
				splashImages[3] = null;
				splashImages = null;
	        }
		} else if(state == 4) {
			midlet.getAppProperty("ChannelID");
			screen.showSoundPrompt();
			font = graphics.getFont();
			resetInput();
			
			Graphics g = graphics;
			GameCanvas canvas = this;
			// The zone unit is twice a CJK glyph width. With 12-pixel glyphs the unit is 24,
			// giving band x 0..96, pad x 144..240 and y 272..320 for both.
			int cjkWidth = g.getFont().charWidth('\u6c49');
            cjkWidth <<= 1;
            canvas.bandLeft = 0;
            canvas.bandRight = cjkWidth << 2;
            canvas.bandTop = 320 - (cjkWidth << 1);
            canvas.bandBottom = 320;
            canvas.padLeft = 240 - (cjkWidth << 2);
            canvas.padRight = 240;
            canvas.padTop = 320 - (cjkWidth << 1);
            canvas.padBottom = 320;

		}
	}

	/**
	 * Maps a key code to one bit flag. -6 and -7 are the Nokia soft keys; directions accept arrow
	 * codes -1 to -4, the MIDP game action values and the digits 2, 4, 6 and 8. Select or 5 gives
	 * 16, and an unmapped key gives 0, which is still stored and queued.
	 */
	protected final void keyPressed(int keyCode)
	{
		int nextKey = 0;
		switch(keyCode)
		{
		case -6: 
			nextKey = 65536;
			break;

		case -7: 
			nextKey = 131072;
			break;

		default:
			switch(keyCode)
			{
			case -5: 
			case 53: 
				nextKey = 16;
				break;

			case -4: 
			case 5: 
			case 54: 
				nextKey = 2;
				break;

			case -3: 
			case 2: 
			case 52: 
				nextKey = 1;
				break;

			case -2: 
			case 6: 
			case 56: 
				nextKey = 8;
				break;

			case -1: 
			case 1: 
			case 50: 
				nextKey = 4;
				break;

			case 42: 
				nextKey = 32;
				break;

			case 35: 
				nextKey = 64;
				break;

			case 48: 
				nextKey = 128;
				break;

			case 49: 
				nextKey = 256;
				break;

			case 51: 
				nextKey = 1024;
				break;

			case 55: 
				nextKey = 8192;
				break;

			case 57: 
				nextKey = 32768;
				break;
			}
			break;
		}
		keyState = nextKey;
		// The left soft key also resumes the game screen before it is queued, as a bottom-left tap
		// does.
		if(keyState == 65536)
			screen.onResume();
		pushKey(keyState);
	}

	/**
	 * Only the held state is cleared; the queued press survives, so a short tap is still seen by
	 * popKey.
	 */
	protected final void keyReleased(int keyCode)
	{
		keyState = 0;
	}

	public final void resetInput()
	{
		queueHead = queueTail = 0;
	}

	/**
	 * When a write catches up with the read index, the oldest entry is dropped, so at most two
	 * keys wait. Example: pushing A, B and C from empty leaves head 0, tail 1 and the queue
	 * holding B then C.
	 */
	private final void pushKey(int keyCode)
	{
		keyQueue[queueHead] = keyCode;
		if(++queueHead >= 3)
			queueHead = 0;
		if(queueHead == queueTail)
		{
			++queueTail;
			if(queueTail >= 3)
				queueTail = 0;
		}
	}

	/**
	 * Returns 0 when the queue is empty, the same value an unmapped key queues.
	 */
	public final int popKey()
	{
		if(queueHead == queueTail)
			return 0;
		int key = keyQueue[queueTail]; 
	    if(++queueTail == 3)
			queueTail = 0;
		return key;
	}

	public final int getKey()
	{
		return keyState;
	}

	public final void clearKey()
	{
		keyState = 0;
	}

	protected final void hideNotify()
	{
		screen.pause();
	}
	
	/**
	 * Taps act like keys: bottom-left as the left soft key, bottom-right as the right soft key,
	 * and the top 40-pixel strip over the pad and band widths as the 9 and 7 flags. The bounds are
	 * strict, so edge pixels miss.
	 */
	protected final void pointerPressed(int x, int y) {
		if(x > 0 && x < bandRight && y > bandTop && y < bandBottom) {
			keyState = 65536;
			screen.onResume();
			pushKey(keyState);
		} else if(x > padLeft && x < padRight && y > padTop && y < padBottom) {
			keyState = 131072;
			pushKey(keyState);
		} else if(x > padLeft && x < padRight && y > 0 && y < 40) {
			keyState = 32768;
			pushKey(keyState);
		} else if(x > 0 && x < bandRight && y > 0 && y < 40) {
			keyState = 8192;
			pushKey(keyState);
		}
	}
	
	protected final void pointerReleased(int x, int y) {
		keyState = 0;
	}

	/**
	 * Both panel callbacks ignore their arguments and pass a fixed code to the game screen: 6 to
	 * open, 7 to close.
	 */
	public final void openPanel(int type, String content)
	{
		((GameScreen) screen).show_jl(6);
	}

	public final void closePanel(int type, String content)
	{
		((GameScreen) screen).show_jl(7);
	}

	/**
	 * Items 0 to 5 each start a purchase request with a fixed pair of codes and this canvas as the
	 * listener; any other index does nothing.
	 */
	public final void purchaseItem(int itemIndex, int quantity)
	{
		switch(itemIndex)
		{
        case 0:
            billing.sdk.core.PurchaseHelper.requestPurchase(this.midlet, 2, "01", "01", this);
            break;
        case 1:
            billing.sdk.core.PurchaseHelper.requestPurchase(this.midlet, 2, "01", "02", this);
            break;
        case 2:
            billing.sdk.core.PurchaseHelper.requestPurchase(this.midlet, 2, "01", "03", this);
            break;
        case 3:
            billing.sdk.core.PurchaseHelper.requestPurchase(this.midlet, 2, "17", "04", this);
            break;
        case 4:
            billing.sdk.core.PurchaseHelper.requestPurchase(this.midlet, 2, "17", "05", this);
            break;
        case 5:
            billing.sdk.core.PurchaseHelper.requestPurchase(this.midlet, 2, "17", "06", this);
            break;
      	default:
      	    break;

		}
	}
}
