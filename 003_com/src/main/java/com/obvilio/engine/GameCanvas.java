/*
 * Runs the game screen: key presses become bits in a small ring buffer, and each paint takes at
 * most one bit and gives it to the active mode. With a menu open, the menu gets the key and draws
 * the whole frame. Otherwise the key either moves the hero or pages through the master's talk, and
 * then the map, the hero square, the HUD and any dialog are drawn.
 */
package com.obvilio.engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.midi.BasePlayer;

import com.obvilio.item.Game;
import com.obvilio.item.Menu;
import com.obvilio.item.UI;
import com.obvilio.item.Weapon;
import com.obvilio.ui.UiDraw;

/**
 * The full-screen canvas: turns key codes into key bits (1 left, 2 right, 4 up, 8 down, 16 fire,
 * 0x10000 and 0x20000 the soft keys) in a three-slot queue, and runs one frame per paint: the map
 * with the hero and the HUD, the master's paged talk, or the menu.
 */
public final class GameCanvas extends Canvas {

    private static final String SPEAKER = "Учитель";
    private static final String TALK = "Добро пожаловать, ниндзя. Стены этого двора не пропустят тебя. "
            + "Левая софт-клавиша открывает меню: там ниндзюцу, снаряжение, магазин и звук. "
            + "Огонь на карте снова позовёт меня.";

    private final int[] keyQueue = new int[3];
    private int queueHead, queueTail;
    private final TileMap map = new TileMap(240, 256);
    private int heroX = 40, heroY = 40;
    private Menu menu;
    /** Talk state: 0 none, 1 turn to the next page, 2 showing a page. */
    private int talk = 1;
    private boolean moreText;

    GameCanvas() {
        setFullScreenMode(true);
        UI.load();
        // Game's constructor makes itself Game.instance and loads or seeds the hero's state; music
        // must be assigned before the next line, because setVolume passes the volume on to it.
        new Game().music = BasePlayer.create(1, "/res/sound.bin", 1);
        Game.instance.setVolume(Game.instance.volume);
        map.loadMap(0);
        UiDraw.currentText = TALK;
    }

    protected void keyPressed(int keyCode) {
        int bit;
        switch (keyCode) {
            // Soft keys are matched by their raw codes before the game-action mapping; any other
            // key without a mapped action is ignored.
            case -6:
                bit = 0x10000;
                break;
            case -7:
                bit = 0x20000;
                break;
            default:
                switch (getGameAction(keyCode)) {
                    case LEFT:
                        bit = 1;
                        break;
                    case RIGHT:
                        bit = 2;
                        break;
                    case UP:
                        bit = 4;
                        break;
                    case DOWN:
                        bit = 8;
                        break;
                    case FIRE:
                        bit = 16;
                        break;
                    default:
                        return;
                }
        }
        keyQueue[queueHead] = bit;
        queueHead = (queueHead + 1) % 3;
        // An empty queue is head == tail, so a push that makes head reach tail drops the oldest
        // bit instead: pushing a, b, c into an empty queue leaves head 0 and tail 1, with only b
        // and c kept.
        if (queueHead == queueTail) {
            queueTail = (queueTail + 1) % 3;
        }
    }

    private int pollKey() {
        if (queueHead == queueTail) {
            return 0;
        }
        int key = keyQueue[queueTail];
        queueTail = (queueTail + 1) % 3;
        return key;
    }

    protected void hideNotify() {
        Game.instance.music.stop2();
    }

    protected void paint(Graphics g) {
        // Menu's constructor sizes its rows from this value, and a menu can only be opened from
        // inside a paint, after this line has run.
        GameConfig.fontHeight = g.getFont().getHeight();
        UiDraw.frame++;
        int key = pollKey();
        if (menu != null) {
            // A key that handleKey rejects (the right soft key, after it saves) closes the menu
            // and falls through, so this same paint already shows the map; otherwise the menu
            // draws the frame, and the music check and the map are skipped.
            if (key != 0 && !menu.handleKey(key)) {
                menu = null;
                map.invalidateCache();
            } else {
                menu.paint(g);
                return;
            }
        }
        // During talk the arrow keys do nothing; fire turns to the next page or, after the last
        // page, ends the talk, and walking starts only on the next frame.
        if (talk == 0) {
            walk(key);
        } else if (key == 16) {
            talk = moreText ? 1 : 0;
        }
        // Starts the track again whenever it is not playing, for example after hideNotify stopped
        // it.
        if (!Game.instance.music.isPlaying()) {
            Game.instance.music.play(0, -1);
        }
        paintMap(g);
        // A page is laid out only on the frame that turns to it; the returned flag records whether
        // more text follows and decides what the next fire does.
        if (talk == 1) {
            moreText = UiDraw.drawTextLines(g, 2);
            talk = 2;
        }
        if (talk == 2) {
            UiDraw.drawDialog(g, SPEAKER, 0);
        }
        UI.drawMessage(g);
    }

    /**
     * Moves the hero a tile for each arrow key unless a wall is there; fire calls the master,
     * the left soft key opens the menu.
     */
    private void walk(int key) {
        // Each arrow key moves one 16-pixel step, so heroX 40 with right gives 56; any other key
        // leaves x and y unchanged, which sends it to the else branches.
        int x = heroX + (key == 1 ? -16 : key == 2 ? 16 : 0);
        int y = heroY + (key == 4 ? -16 : key == 8 ? 16 : 0);
        if ((x != heroX || y != heroY) && map.getTileAt(x, y) == 0) {
            heroX = x;
            heroY = y;
        } else if (key == 16) {
            UiDraw.resetCursor();
            talk = 1;
        } else if (key == 0x10000) {
            menu = new Menu();
        }
    }

    private void paintMap(Graphics g) {
        // Puts the hero 120 and 128 pixels in from the top-left, clamped to the map's edges: at
        // heroX 40, 40 - 120 is negative and clamps to 0.
        map.setScroll(Math.max(0, Math.min(heroX - 120, map.getPixelWidth() - 256)),
                Math.max(0, Math.min(heroY - 128, map.getPixelHeight() - 272)));
        map.updateTileBounds();
        map.paintMap(g);
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFCFF4D);
        // The 12-pixel square is centred on the hero's position, and the +32 places map rows below
        // the top HUD strip.
        g.fillRect(heroX - map.scrollX - 6, heroY - map.scrollY + 32 - 6, 12, 12);
        // the HUD strip: gold, hit points, the active move's class and the life gauge
        g.setColor(1114129);
        g.fillRect(0, 0, 240, 32);
        g.fillRect(0, 288, 240, 32);
        Game game = Game.instance;
        UiDraw.drawNumber(g, UI.sprites[1], 90, 8, game.gold, false);
        UiDraw.drawNumber(g, UI.sprites[1], 180, 8, game.hp, false);
        UI.sprites[2].drawFrame(g, 205, 15, Weapon.getDamageClass(game.activeItemId));
        UiDraw.fillBuffer(0xCC00CC00);
        // The gauge height scales with hp: a frame 24 high at hp 50 of maxHp 100 gives (24 - 4) *
        // 50 / 100 = 10 pixels.
        UiDraw.drawBufferArea(g, 207, 17, UI.sprites[2].getFrameWidth(0) - 4,
                (UI.sprites[2].getFrameHeight(0) - 4) * game.hp / game.maxHp);
        g.setClip(0, 0, 240, 320);
        UiDraw.drawSoftKeys(g, 0, -1);
    }
}
