/*
 * Declares the pause, completion and pointer-input callbacks of a game part.
 */
package com.obvilio.game;

public interface GameComponent {

	boolean isFinished();

	void setPaused(boolean paused);

	void onPointer(int x, int y, int action);

}
