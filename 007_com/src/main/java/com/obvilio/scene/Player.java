package com.obvilio.scene;

/**
 * The player, moved by the keys: left and right walk, up jumps, fire acts on what the player
 * stands at (a door, a save point) or strikes what is in front.
 */
public final class Player extends Avatar {
	/** The one-off trade item has been bought. */
	public static boolean specialBought;
	/** Trade opens once the player has collected souls. */
	public static boolean tradeUnlocked;
	/** Frames left of a bought power-up, which doubles the walking speed. */
	public static int boostFrames;
	private boolean acting;

	public Player(int kind, GameState context) {
		super(kind, context);
	}

	public final void update() {
		if (boostFrames > 0) {
			boostFrames--;
		}
		if (!context.scriptRunning) {
			control();
		}
	}

	protected final void handleKey(int action) {
		switch (action & 0xfff) {
		case 1:
			setAction(action);
			// 4 px a frame, doubled to 8 while boostFrames > 0.
			velocityX = (action < 0 ? -4096 : 4096) << (boostFrames > 0 ? 1 : 0);
			break;
		case 2:
			velocityX = 0;
			if (grounded) {
				// Since gravity is added before moving, a jump rises 9, 8, ... 1 px on successive
				// frames, 45 px in all.
				velocityY = -10240;
			}
			break;
		case 3:
			velocityX = 0;
			// acting stays set while fire is held, so one press acts only once.
			if (!acting) {
				context.act(this);
			}
			break;
		default:
			velocityX = 0;
			setAction(action);
			break;
		}
		acting = (action & 0xfff) == 3;
	}
}
