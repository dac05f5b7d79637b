package com.obvilio.scene;

import javax.microedition.lcdui.Graphics;

/**
 * A character of a room: it falls and collides with the map, and scripts can hide it, show it or
 * put it back where the room placed it.
 */
public class Avatar extends SceneBase {
	private boolean hidden;
	private int startX;
	private int startY;

	public Avatar(int kind, GameState context) {
		super(kind, context);
		heavy = true;
	}

	public boolean loadData(byte[] data) {
		super.loadData(data);
		// Kept so resetPosition can put the character back where the room placed it after scripts
		// have moved it.
		startX = posX;
		startY = posY;
		return true;
	}

	public final void hide() {
		hidden = true;
	}

	public final void show() {
		hidden = false;
	}

	public final void resetPosition() {
		posX = startX;
		posY = startY;
		velocityX = 0;
		velocityY = 0;
	}

	void paint(Graphics g, int cameraX, int cameraY) {
		if (!hidden) {
			super.paint(g, cameraX, cameraY);
		}
	}
}
