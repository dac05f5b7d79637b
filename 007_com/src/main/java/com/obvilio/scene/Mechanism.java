package com.obvilio.scene;

import javax.microedition.lcdui.Graphics;

/**
 * A gate that scripts open (trigger 1) and close (trigger 0). A closed gate blocks the way; an open
 * one is not drawn, and stays open when the player comes back.
 */
public final class Mechanism extends SceneBase {

	public Mechanism(int kind, GameState context) {
		super(kind, context);
	}

	public final void trigger(int mode) {
		state = mode;
		setAction(mode);
		// Records the open state by slot, so spawnAll reopens the gate on return.
		context.objects[id] = mode != 0;
	}

	protected final boolean blocking() {
		return state == 0;
	}

	void paint(Graphics g, int cameraX, int cameraY) {
		if (state == 0) {
			super.paint(g, cameraX, cameraY);
		}
	}
}
