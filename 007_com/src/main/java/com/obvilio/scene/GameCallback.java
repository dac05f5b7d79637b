package com.obvilio.scene;

import app.launch.GameLauncher;
import game.engine.core.task.GameThread;
import game.engine.core.task.TaskListener;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.obvilio.effects.Painter;

/**
 * The purchase screens (state 50): it sends one request through the billing host, waits for its
 * answer and then leaves state 50. Kinds 1 to 3 buy souls or a power-up by SMS, 4 is the
 * full-version gate, 6 the gate before a saved game loads, 7 the free rating SMS.
 */
public final class GameCallback implements TaskListener {
	private TombGame game;
	private int kind;
	private int color;
	/** The host's answer, or -1 while it is still awaited. */
	private volatile int result;
	/** Frames the answer stays on screen before the state changes. */
	private int resultTimer;

	public GameCallback(TombGame game) {
		this.game = game;
	}

	/**
	 * The full-version and load gates pass at once once the full version is bought (profile byte
	 * 0); every other request goes to the billing host.
	 */
	public final void open(int kind, Displayable screen, int color) {
		this.kind = kind;
		this.color = color;
		// -1 marks the answer as awaited. update and paint both test it until taskFinished sets
		// it.
		this.result = -1;
		this.resultTimer = 10;
		game.screenState = 50;
		MIDlet midlet = (MIDlet) game.gameHost.midlet;
		switch (kind) {
		case 4:
		case 6:
			if (game.profileSlot.profile[0] != 0) {
				result = GameThread.PAID;
				resultTimer = 0;
			} else if (kind == 6) {
				GameLauncher.launchAlternate(midlet, kind, kind, 0, this);
			} else {
				GameLauncher.launch(midlet, kind, kind, 1, this);
			}
			break;
		case 7:
			GameLauncher.launch(midlet, kind, kind, game.ratingIndex, this);
			break;
		default:
			GameLauncher.launch(midlet, kind, kind, 0, this);
			break;
		}
	}

	public final void taskFinished(int gameType, int gameScene, int result) {
		this.result = result;
	}

	/** Once the answer has shown long enough, applies it and leaves state 50. */
	public final void update() {
		// Waits for the answer, then shows it before applying it. With a timer of 10 the call
		// returns 10 more times and applies on the 11th. Gates that pass at once set the timer to
		// 0.
		if (result < 0 || resultTimer-- > 0) {
			return;
		}
		boolean paid = result == GameThread.PAID;
		switch (kind) {
		case 1:
			if (paid) {
				GameState.money += 1000;
			}
			game.screenState = 40;
			break;
		case 2:
		case 3:
			if (paid) {
				Player.boostFrames = 600;
			}
			game.screenState = 40;
			break;
		case 4:
			if (paid) {
				game.profileSlot.setProfileValue(1);
				game.profileSlot.saveProfile();
				game.screenState = 5;
			} else {
				game.soundPlayer.stop();
				game.screenState = 2;
			}
			break;
		case 6:
			if (paid) {
				game.enterLevel();
			} else {
				game.hasSave = false;
				game.screenState = 22;
			}
			break;
		default:
			// Kind 7 and any other kind: state 2 when paid, 55 otherwise.
			game.screenState = paid ? 2 : 55;
			break;
		}
	}

	public final void paint(Graphics g) {
		game.paintBlankFrame(g);
		String text;
		if (result < 0) {
			text = "正在连接，请稍候…";
		} else if (result == GameThread.PAID) {
			text = kind == 7 ? "发送成功，谢谢评分" : "购买成功";
		} else {
			text = kind == 7 ? "发送失败" : "购买未成功";
		}
		Painter.drawText(g, text, 120, 150, 0, color, 17);
	}
}
