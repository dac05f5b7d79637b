package com.obvilio.scene;

import com.obvilio.effects.Painter;
import com.obvilio.effects.ParticleSystem;
import com.obvilio.effects.RisingParticles;
import com.obvilio.effects.ResourceReader;
import com.obvilio.effects.SaveData;
import com.obvilio.engine.ImageBank;
import com.obvilio.engine.Sprite;
import com.obvilio.engine.TileMap;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The level being played: its map, its entities, the cutscene player and the bag. A level is read
 * from "/res/s.bin" (entry = level): the music track, the entity count, then per entity its kind,
 * x and y in pixels (16 bits each) and one argument. Kinds: 0 player, 1, 3 and 8 push box, 2
 * partner, 12 gate, 20 door (argument = level it leads to), 21 save point, 22 script trigger
 * (argument = entry of "/res/sc.bin"), 23 walker, 35 bonus effect, 41 bonus item; any other kind
 * is a plain character. Between levels the working save (TombGame.tempSaveSlot) carries the bag,
 * the souls and which entities are gone.
 */
public final class GameState {
	public static int currentLevel = -1;
	/** Set by a script: the view goes black until the next level starts. */
	public static boolean fadeOut;
	public static int level;
	public static int area;
	public static int direction;
	/** The souls, the currency of the trade screen. */
	public static int money;
	public static boolean soundOn;
	public static boolean musicOn;
	public static boolean vibrateOn;
	public static boolean autoSave;
	private static GameState instance;
	private static int previousLevel = -1;

	public TombGame canvas;
	public MessageBox dialog;
	public Bag items;
	public int musicId;
	/** 5 while a cutscene plays. */
	public int state;
	public boolean locked;
	/** Per entity slot: the entity has left the level for good. */
	public boolean[] actors = new boolean[30];
	/** Per gate slot (below 20): the gate is open. */
	public boolean[] objects = new boolean[20];
	public Player player;
	/** The save point, fixed point. */
	public int posX;
	public int posY;
	public int health = 100;
	public int energy = 100;
	public boolean eventFlag;
	boolean scriptRunning;
	private SceneBase[] entities = new SceneBase[30];
	private SceneBase focus;
	private TileMap tiles;
	private ParticleSystem stars;

	private GameState(TombGame canvas) {
		this.canvas = canvas;
	}

	/** Loads what all levels share; true when done. */
	public static boolean preload(int step) {
		Sprite.load(SceneBase.SPRITE, 1);
		return true;
	}

	/**
	 * Loads the level one step per call: the map, then the dialog and the bag, then the puzzle
	 * picture of rooms 5 and 11, then the entities. True once the level is ready.
	 */
	public static boolean loadLevel(TombGame game, int level, int step) {
		switch (step) {
		case 0:
			instance = new GameState(game);
			instance.tiles = new TileMap(240, 287);
			instance.tiles.load(level);
			return false;
		case 1:
			instance.dialog = new MessageBox(instance);
			instance.items = new Bag();
			instance.restore(level);
			return false;
		case 2:
			if (level == 5 || level == 11) {
				ImageBank.images[8] = ResourceReader.loadImage("/res/img.bin", 8);
			}
			return false;
		default:
			instance.spawnAll(level);
			previousLevel = currentLevel;
			currentLevel = level;
			return true;
		}
	}

	public static GameState getInstance() {
		return instance;
	}

	/** Reads the working save: the bag, the souls and what has left this level. */
	private void restore(int level) {
		SaveData save = TombGame.tempSaveSlot;
		int[] settings = save.getSettings();
		if (settings == null) {
			money = 0;
			Player.specialBought = false;
			Player.tradeUnlocked = false;
		} else {
			money = settings[5];
			health = settings[10];
			energy = settings[11];
			// |= keeps trade open once it is unlocked. Souls carried over also unlock it.
			Player.tradeUnlocked |= money > 0;
		}
		items.restore(save.getPairs());
		// Owning item 21 means the one-off trade item was bought.
		Player.specialBought = items.getCount(21) > 0;
		int[] gone = save.getRouteData(level);
		// slot 0 is the player, who never leaves; a cleared entry reads -1
		for (int n = 0; n < gone.length; n++) {
			if (gone[n] > 0 && gone[n] < actors.length) {
				actors[gone[n]] = true;
			}
		}
		int[] open = save.getSlotIds(level);
		for (int n = 0; n < open.length; n++) {
			// Ids outside the gate range are ignored.
			if (open[n] >= 0 && open[n] < objects.length) {
				objects[open[n]] = true;
			}
		}
	}

	/**
	 * Places the entities that have not left the level. The player enters at the door from the
	 * level it came from, or at the saved position when a saved game is loaded.
	 */
	private void spawnAll(int level) {
		InputStream stream = ResourceReader.openEntry("/res/s.bin", level);
		musicId = ResourceReader.readByte(stream);
		int count = ResourceReader.readByte(stream);
		byte[] record = new byte[6];
		try {
			for (int slot = 0; slot < count; slot++) {
				// Every record is read, whether or not it is spawned, so the next one starts at
				// the right byte.
				stream.read(record);
				// The player (kind 0) is always spawned, even if its slot is marked gone.
				if (!actors[slot] || record[0] == 0) {
					spawn(record[0], slot).loadData(record);
					// A gate saved as open starts open.
					if (entities[slot] instanceof Mechanism && objects[slot]) {
						((Mechanism) entities[slot]).trigger(1);
					}
				}
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (int slot = 0; slot < count; slot++) {
			SceneBase door = entities[slot];
			// currentLevel still holds the level just left, because loadLevel updates it only
			// after spawnAll. So this finds the door leading back there.
			if (door != null && door.kind == 20 && door.arg == currentLevel) {
				player.posX = door.posX;
				// Lines up the feet. For a door 48 px tall and a player 32 px tall, y moves down
				// (48 - 32) << 10, i.e. 16 px.
				player.posY = door.posY + (door.height() - player.height() << 10);
			}
		}
		// A loaded save overrides the door position. hasSave is then cleared so the next level
		// entry uses a door again.
		if (canvas.hasSave) {
			int[] settings = TombGame.tempSaveSlot.getSettings();
			player.posX = settings[0];
			player.posY = settings[1];
			canvas.unlocked = TombGame.tempSaveSlot.getFlags();
			canvas.hasSave = false;
		}
		focus = player;
	}

	/** Starts the level's music and effects and centres the camera on the player. */
	public final void start() {
		level = currentLevel;
		fadeOut = false;
		canvas.markVisited();
		canvas.soundPlayer.stop();
		canvas.soundPlayer.play(musicId, -1);
		if (currentLevel == 15) {
			stars = new ParticleSystem(240, 320);
		}
		ImageBank view = getView();
		view.refresh();
		view.unfreeze();
		// Centres the player, clamped to the 240 x 287 view. For a 480 px wide map, scrollX stays
		// within 0 to 240 << 10. A map narrower than the view gives 0.
		view.scrollX = Math.max(0, Math.min(player.posX - (120 << 10), tiles.getPixelWidth() - 240 << 10));
		view.scrollY = Math.max(0, Math.min(player.posY - (143 << 10), tiles.getPixelHeight() - 287 << 10));
	}

	/** One frame: the cutscene, the entities, touches and hazards, then the camera. */
	public final void update() {
		if (scriptRunning) {
			dialog.advance();
		}
		for (int slot = 0; slot < entities.length; slot++) {
			SceneBase e = entities[slot];
			if (e == null) {
				continue;
			}
			if (e.kind == 35) {
				// a bonus effect rises for 12 frames and is gone
				e.posY -= 2048;
				if (++e.stepCount > 12) {
					entities[slot] = null;
				}
				continue;
			}
			if (e.active) {
				e.update();
			}
			e.step();
			move(e);
		}
		// Slot 0 holds the player, so it is skipped.
		for (int slot = 1; slot < entities.length; slot++) {
			SceneBase e = entities[slot];
			// While a cutscene plays there are no touches, and touched keeps its value.
			if (e == null || e.kind == 35 || scriptRunning) {
				continue;
			}
			boolean over = overlaps(player, e.posX, e.posY, e.width(), e.height());
			// Only the frame on which the overlap starts counts.
			if (over && !e.touched) {
				if (e.kind == 22) {
					// The trigger is removed before its script starts, so it never fires again,
					// even when the player comes back.
					remove(e);
					play(e.arg);
				} else {
					if (e instanceof BonusItem) {
						money += 100;
						Player.tradeUnlocked = true;
					}
					e.collect();
				}
			}
			e.touched = over;
		}
		direction = player.flipFlag != 0 ? 1 : 0;
		int feetY = (player.posY >> 10) + player.height();
		// Reaching the bottom of the map, or standing with the centre of the feet on block 2, ends
		// the game.
		if (feetY >= tiles.getPixelHeight() || blockAt((player.posX >> 10) + player.width() / 2, feetY) == 2) {
			health = 0;
			canvas.showGameOver();
			return;
		}
		// width << 9 is half the width in fixed point, so the camera follows the focus's centre.
		getView().follow(focus.posX + (focus.width() << 9), focus.posY + (focus.height() << 9), tiles.getPixelWidth(),
				tiles.getPixelHeight());
		// play reads the held key, so presses queued meanwhile are dropped
		getView().clearKeys();
	}

	/** Draws the map, the entities, the status bar and the cutscene box. */
	public final void paint(Graphics g) {
		ImageBank view = getView();
		// The map scrolls in whole pixels, by the difference from where it was.
		tiles.moveBy((view.scrollX >> 10) - tiles.scrollX, (view.scrollY >> 10) - tiles.scrollY);
		tiles.paint(g);
		// Entities are clipped to the play area below the 33 px status bar.
		g.setClip(0, 33, 240, 287);
		for (int slot = 1; slot < entities.length; slot++) {
			if (entities[slot] != null) {
				entities[slot].paint(g, view.scrollX, view.scrollY);
			}
		}
		// The player is drawn after the other entities.
		player.paint(g, view.scrollX, view.scrollY);
		if (stars != null) {
			stars.render(g);
		}
		if (currentLevel == 4) {
			RisingParticles embers = RisingParticles.getInstance(240, 320);
			embers.update(view.scrollX >> 10, view.scrollY >> 10);
			embers.render(g);
		}
		if (fadeOut) {
			Painter.fillRect(g, 0, 33, 240, 287, 0);
		}
		Painter.fillRect(g, 0, 0, 240, 33, 0);
		Painter.drawText(g, TombGame.getLevelName(currentLevel), 4, 8, 0, MessageBox.textColor, 20);
		Painter.drawText(g, "魂魄 " + money, 236, 8, 0, 0xffc800, 24);
		g.setClip(0, 0, 240, 320);
		if (scriptRunning) {
			dialog.paintEffect(g);
			dialog.paintCommand(g, dialog.current);
		}
	}

	/** Frees the map and the puzzle picture. */
	public final void release() {
		tiles.dispose();
		ImageBank.images[8] = null;
		RisingParticles.clearInstance();
		stars = null;
	}

	/** Plays entry n of "/res/sc.bin" as a cutscene. */
	private void play(int n) {
		dialog.show("/res/sc.bin", n);
		scriptRunning = true;
		state = 5;
		player.stopAction();
	}

	public final void endScript(int result) {
		scriptRunning = false;
		state = 0;
		focus = player;
		getView().refresh();
	}

	/**
	 * Fire acts on the door or save point the player stands at; otherwise it strikes the entity,
	 * or the loose block, just in front.
	 */
	final void act(Player p) {
		for (int slot = 1; slot < entities.length; slot++) {
			SceneBase e = entities[slot];
			if (e != null && overlaps(p, e.posX, e.posY, e.width(), e.height())) {
				if (e.kind == 20) {
					enter(e.arg);
					return;
				}
				if (e.kind == 21) {
					// >> 14 turns fixed point into 16 px tiles (10 fraction bits plus 4), so the
					// save point is kept at tile precision.
					setSavePoint(p.posX >> 14, p.posY >> 14);
					return;
				}
			}
		}
		// The strike point is 8 px beyond the front edge, half way up the player.
		int x = (p.posX >> 10) + (p.flipFlag != 0 ? -8 : p.width() + 8);
		int y = (p.posY >> 10) + p.height() / 2;
		for (int slot = 1; slot < entities.length; slot++) {
			SceneBase e = entities[slot];
			if (e != null && x >= e.posX >> 10 && x < (e.posX >> 10) + e.width() && y >= e.posY >> 10
					&& y < (e.posY >> 10) + e.height()) {
				e.disable();
				return;
			}
		}
		tiles.handleTouch(x, y);
	}

	/** Keeps the save point and asks whether to save. */
	public final void setSavePoint(int tileX, int tileY) {
		posX = tileX << 14;
		posY = tileY << 14;
		player.stopAction();
		canvas.soundPlayer.stop();
		canvas.screenState = 26;
		canvas.resetTransition();
		canvas.startTransition(3, 2, -15, 0);
	}

	/** Level 30 is the sliding puzzle; any other level is entered. */
	public final void loadLevel(int level) {
		if (level == 30) {
			canvas.screenState = 30;
		} else {
			enter(level);
		}
	}

	public final void loadNext() {
		enter(currentLevel + 1);
	}

	/** Leaves for another level, keeping this one's state in the working save. */
	private void enter(int next) {
		SaveData save = TombGame.tempSaveSlot;
		// Written before enterLevel, so the next level's restore reads this level's state.
		save.captureState(this);
		save.setPairs(items.owned);
		save.setRouteFlags(currentLevel, actors);
		save.setSlotFlags(currentLevel, objects);
		canvas.levelIndex = next;
		canvas.enterLevel();
	}

	/** Plays the level's music while TombGame.soundOn is set, and stops it otherwise. */
	public final void updateSound() {
		canvas.soundPlayer.stop();
		if (TombGame.soundOn) {
			canvas.soundPlayer.play(musicId, -1);
		}
	}

	/** The camera follows the player again. */
	public final void resetState() {
		focus = player;
		getView().unfreeze();
		getView().refresh();
	}

	/** Clears the level's event flag and any fade. */
	public final void clearAll() {
		eventFlag = false;
		fadeOut = false;
	}

	/** Creates an entity of the kind in the slot; slot -1 takes the last free one. */
	public final SceneBase spawn(int kind, int slot) {
		if (slot < 0) {
			// There must be a free slot. If every slot is filled, the search runs below slot 0 and
			// throws ArrayIndexOutOfBoundsException.
			for (slot = entities.length - 1; entities[slot] != null; slot--) {
			}
		}
		SceneBase e;
		switch (kind) {
		case 0:
			e = player = new Player(kind, this);
			break;
		case 1:
		case 3:
		case 8:
			e = new PushBox(kind, this);
			break;
		case 2:
			e = new Partner(kind, this);
			break;
		case 12:
			e = new Mechanism(kind, this);
			break;
		case 20:
		case 21:
		case 22:
		case 35:
			e = new SceneBase(kind, this);
			break;
		case 23:
			e = new SwipeScreen(kind, this);
			break;
		case 41:
			e = new BonusItem(kind, this);
			break;
		default:
			e = new Avatar(kind, this);
			break;
		}
		e.id = slot;
		entities[slot] = e;
		return e;
	}

	/** Takes the entity out of the level for good. */
	final void remove(SceneBase e) {
		entities[e.id] = null;
		actors[e.id] = true;
	}

	public final SceneBase getEntity(int slot) {
		return entities[slot];
	}

	public final SceneBase[] getEntities() {
		return entities;
	}

	public final Player getPlayer() {
		return player;
	}

	public final SceneBase getFocusEntity() {
		return focus;
	}

	/** The camera follows this entity until the cutscene ends. */
	public final void select(SceneBase e) {
		focus = e;
	}

	public final ImageBank getView() {
		return canvas.gameHost;
	}

	public final TombGame getCanvas() {
		return canvas;
	}

	public final TileMap getBackdrop() {
		return tiles;
	}

	/**
	 * Moves the entity by its speed. A heavy entity falls and stops at the map's blocks and at
	 * blocking entities; the player pushes a movable box it walks into.
	 */
	private void move(SceneBase e) {
		if (!e.heavy) {
			e.posX += e.velocityX;
			return;
		}
		int dir = e.velocityX < 0 ? -1024 : 1024;
		// Moves one pixel per step so a fast entity cannot pass through a thin wall. For example,
		// 4096 gives 4 steps.
		for (int n = Math.abs(e.velocityX) >> 10; n > 0; n--) {
			// Only the player pushes. The box moves first, so the player's own step then finds the
			// way clear.
			SceneBase box = e == player ? blocker(e, e.posX + dir, e.posY) : null;
			if (box instanceof PushBox && ((PushBox) box).movable() && free(box, box.posX + dir, box.posY)) {
				box.posX += dir;
			}
			if (!free(e, e.posX + dir, e.posY)) {
				break;
			}
			e.posX += dir;
		}
		// Gravity adds 1 px a frame to the fall speed, up to 8 px a frame. It is added before
		// moving.
		e.velocityY = Math.min(e.velocityY + 1024, 8192);
		dir = e.velocityY < 0 ? -1024 : 1024;
		e.grounded = false;
		for (int n = Math.abs(e.velocityY) >> 10; n > 0; n--) {
			if (!free(e, e.posX, e.posY + dir)) {
				// Only a hit below counts as ground. Hitting a ceiling just ends the rise.
				e.grounded = dir > 0;
				e.velocityY = 0;
				break;
			}
			e.posY += dir;
		}
	}

	/** Whether the entity fits at (x, y) without overlapping a block or a blocking entity. */
	private boolean free(SceneBase e, int x, int y) {
		int left = x >> 10;
		int top = y >> 10;
		int w = e.width();
		int h = e.height();
		// Samples every 8 px, plus the right column and the bottom row.
		for (int dy = 0; dy < h; dy += 8) {
			for (int dx = 0; dx < w; dx += 8) {
				if (blockAt(left + dx, top + dy) != 0) {
					return false;
				}
			}
			if (blockAt(left + w - 1, top + dy) != 0) {
				return false;
			}
		}
		for (int dx = 0; dx < w; dx += 8) {
			if (blockAt(left + dx, top + h - 1) != 0) {
				return false;
			}
		}
		return blockAt(left + w - 1, top + h - 1) == 0 && blocker(e, x, y) == null;
	}

	/** The blocking entity that e would overlap at (x, y), or null. */
	private SceneBase blocker(SceneBase e, int x, int y) {
		for (int slot = 0; slot < entities.length; slot++) {
			SceneBase o = entities[slot];
			if (o != null && o != e && o.blocking() && overlaps(o, x, y, e.width(), e.height())) {
				return o;
			}
		}
		return null;
	}

	/** The map block at pixel (x, y); outside the sides it is wall (1), above or below it empty. */
	private int blockAt(int x, int y) {
		if (x < 0 || x >= tiles.getPixelWidth()) {
			return 1;
		}
		if (y < 0 || y >= tiles.getPixelHeight()) {
			return 0;
		}
		byte[] row = tiles.blockTable[y / tiles.blockHeight];
		// A row whose first byte is 0 is empty. Otherwise the block for pixel x is at index x /
		// blockWidth + 1.
		return row[0] == 0 ? 0 : row[x / tiles.blockWidth + 1];
	}

	private static boolean overlaps(SceneBase e, int x, int y, int w, int h) {
		// x and y are fixed point, w and h are pixels. Edges that only meet do not overlap.
		return e.posX < x + (w << 10) && x < e.posX + (e.width() << 10) && e.posY < y + (h << 10)
				&& y < e.posY + (e.height() << 10);
	}
}
