package com.obvilio.scene;

/**
 * A box the player pushes along the floor. A disabled box neither blocks nor moves; in mode 1 it
 * is fixed in place and only blocks.
 */
public final class PushBox extends SceneBase {
	private boolean enabled = true;
	private int mode;

	public PushBox(int kind, GameState context) {
		super(kind, context);
		heavy = true;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	protected final boolean blocking() {
		return enabled;
	}

	/** Whether the player can push it. */
	final boolean movable() {
		// A fixed box (mode 1) still blocks but is never pushed.
		return enabled && mode == 0;
	}
}
