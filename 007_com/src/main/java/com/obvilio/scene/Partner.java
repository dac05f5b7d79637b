package com.obvilio.scene;

/**
 * A companion: it joins when the player reaches it and then keeps walking up to the player.
 */
public final class Partner extends Avatar {

	public Partner(int kind, GameState context) {
		super(kind, context);
		active = false;
	}

	protected final void collect() {
		active = true;
	}

	public final void update() {
		// Walks only when not already walking and more than 32 px from the player.
		if (!isMoving() && Math.abs(context.getPlayer().posX - posX) > 32 << 10) {
			moveTo(context.getPlayer().posX, posY);
		}
	}
}
