package com.obvilio.scene;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.GameCanvas;
import com.obvilio.util.Painter;
import com.obvilio.util.ResourceLoader;
import com.obvilio.util.SaveRecord;

/**
 * The room being played: its tiles and actors read from /res/roomN.txt, the player's moves, the
 * camera, the top band, and the screens the room opens (save point, puzzle, ending, game over).
 * A room file holds the music track on its first line, the target room of each door (in grid
 * order, comma-separated) on the second, then one line per row of 16-pixel tiles: '#' solid,
 * '.' empty, 'P' player start, 'E' enemy, 'C' chest, 'I' item, 'S' save point, 'D' door,
 * 'G' puzzle gate, 'X' ending.
 */
public final class Stage
{
    static final int TILE = 16;
    /**
     * The room of the stage last built, -1 before the first.
     */
    public static int currentLevel = -1;
    private static Stage instance;
    /**
     * The stage between step 0 and step 1; instance switches only once the build is done.
     */
    private static Stage loading;
    /**
     * The inventory, kept from room to room.
     */
    private static LevelCatalog catalog;
    public LevelCatalog inventory;
    public Actor[] actors;
    /**
     * Flags of each actor as the save record keeps them.
     */
    public int[] actorFlags;
    public Room levelInfo;
    /**
     * 4 while the player dies, 5 while leaving through a door; soft keys wait meanwhile.
     */
    public int status;
    /**
     * True while the player blinks after a hit; soft keys wait meanwhile.
     */
    public boolean locked;
    public GameScreen screen;
    private GameFlags player;
    private Actor gate;
    private int timer;

    /**
     * The room data.
     */
    public static final class Room
    {
        public int musicId;
        int[] doorTargets;
        String[] rows;
    }

    private Stage()
    {
    }

    /**
     * Builds the inventory the rooms share; done in one step.
     */
    public static boolean preload(int step)
    {
        // step is ignored; every call makes a new, empty catalog.
        catalog = new LevelCatalog();
        return true;
    }

    /**
     * Step 0 reads the room file, step 1 builds the actors and restores the room and the player
     * from the working record; returns true when the stage is ready.
     */
    public static boolean loadLevel(GameScreen screen, int level, int step)
    {
        switch (step)
        {
        case 0:
            // Step 1 builds from this, so step 0 must come first.
            loading = new Stage();
            loading.screen = screen;
            loading.levelInfo = readRoom(level);
            return false;
        default:
            loading.build(level);
            instance = loading;
            loading = null;
            // Set after build, so restore still sees the room left in currentLevel and can place
            // the player at its door.
            currentLevel = level;
            return true;
        }
    }

    public static Stage getInstance()
    {
        return instance;
    }

    private static Room readRoom(int level)
    {
        final Room room = new Room();
        final StringBuffer text = new StringBuffer();
        try
        {
            final InputStream in = ResourceLoader.openStream("/res/room" + level + ".txt");
            int c;
            while ((c = in.read()) >= 0)
            {
                // Dropping '\r' makes CRLF files split the same as LF files.
                if (c != '\r')
                    text.append((char) c);
            }
            in.close();
        }
        catch (Exception ex)
        {
            // On a read failure, whatever text was read so far is parsed.
            ex.printStackTrace();
        }
        String[] lines = split(text.toString(), '\n');
        room.musicId = Integer.parseInt(lines[0].trim());
        // An empty second line means no doors. Each 'D' in the grid needs a target here, in grid
        // order.
        final String[] targets = lines[1].length() == 0 ? new String[0] : split(lines[1], ',');
        room.doorTargets = new int[targets.length];
        for (int i = 0; i < targets.length; i++)
            room.doorTargets[i] = Integer.parseInt(targets[i].trim());
        // Trailing empty lines are not rows: {music, doors, r0, r1, ""} gives count 3, then 2.
        int count = lines.length - 2;
        while (count > 0 && lines[count + 1].length() == 0)
            count--;
        room.rows = new String[count];
        System.arraycopy(lines, 2, room.rows, 0, count);
        return room;
    }

    private static String[] split(String text, char separator)
    {
        // n separators give n + 1 parts, empty ones included: "a,,b" gives "a", "", "b", and ""
        // gives one empty part.
        int count = 1;
        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == separator)
                count++;
        }
        final String[] parts = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++)
        {
            int end = text.indexOf(separator, start);
            if (end < 0)
                end = text.length();
            parts[i] = text.substring(start, end);
            start = end + 1;
        }
        return parts;
    }

    private void build(int level)
    {
        final String[] rows = levelInfo.rows;
        // Starts at 1 because slot 0 is kept for the player.
        int count = 1;
        for (int r = 0; r < rows.length; r++)
        {
            for (int c = 0; c < rows[r].length(); c++)
            {
                if ("ECISDGX".indexOf(rows[r].charAt(c)) >= 0)
                    count++;
            }
        }
        actors = new Actor[count];
        actorFlags = new int[count];
        player = new GameFlags(0, 0);
        // n is both the slot and the actor id, so grid order fixes which saved entry belongs to
        // which actor.
        int n = 1;
        int doors = 0;
        for (int r = 0; r < rows.length; r++)
        {
            for (int c = 0; c < rows[r].length(); c++)
            {
                final int x = c * TILE << 10;
                final int y = r * TILE << 10;
                Actor actor = null;
                switch (rows[r].charAt(c))
                {
                case 'P':
                    // 2 px in from the tile's left, feet on its bottom: row 3 gives y = 64 - 28 =
                    // 36 px. With no 'P' the player stays at 0, 0.
                    player.x = (c * TILE + 2) << 10;
                    player.y = ((r + 1) * TILE - player.height) << 10;
                    break;
                case 'E':
                    actor = new Actor(24, n, x, y);
                    // param is the walking direction, -1 left or 1 right, that patrol uses.
                    actor.param = -1;
                    break;
                case 'C':
                    actor = new Chest(n, x, y);
                    break;
                case 'I':
                    actor = new Actor(44, n, x, y);
                    // An item's param is the item id that addItem gets on pickup.
                    actor.param = 1;
                    break;
                case 'S':
                    actor = new Actor(33, n, x, y);
                    break;
                case 'D':
                    // Doors and gates are two tiles tall, standing on the marked tile with the top
                    // one tile above.
                    actor = new Actor(22, n, x, y - (TILE << 10));
                    actor.height = 2 * TILE;
                    // Doors take targets in grid order: by row, then left to right.
                    actor.param = levelInfo.doorTargets[doors++];
                    break;
                case 'G':
                    actor = new Actor(58, n, x, y - (TILE << 10));
                    actor.height = 2 * TILE;
                    break;
                case 'X':
                    actor = new Actor(60, n, x, y);
                    break;
                default:
                    break;
                }
                if (actor != null)
                    actors[n++] = actor;
            }
        }
        // Filled last, since the loop above only writes slots 1 and up.
        actors[0] = player;
        // The shared catalog, so held items carry from room to room.
        inventory = catalog;
        restore(level);
        screen.unlockLevel();
    }

    /**
     * Puts back what the working record holds for this room, then the player: from the record
     * after a load, fresh on a new game (a cleared record), else at the door back to the room
     * left.
     */
    private void restore(int level)
    {
        final SaveRecord record = GameScreen.saveRecord;
        final int[] states = record.actorData[level];
        final int[] flags = record.actorStates[level];
        // Slot 0 is the player, placed below.
        for (int i = 1; i < actors.length; i++)
        {
            // A record shorter than the actor list leaves the rest at their built values.
            if (states != null && i < states.length)
                actors[i].state = states[i];
            if (flags != null && i < flags.length)
                actors[i].flags = actorFlags[i] = flags[i];
            if (actors[i] instanceof Chest)
                ((Chest) actors[i]).opened = actors[i].state == 1;
        }
        final int[] enemies = record.enemyData[level];
        // Triples of {actor index, x px, y px}; index 0 and out-of-range indexes are skipped.
        for (int i = 0; enemies != null && i < enemies.length; i += 3)
        {
            if (enemies[i] > 0 && enemies[i] < actors.length)
            {
                actors[enemies[i]].x = enemies[i + 1] << 10;
                actors[enemies[i]].y = enemies[i + 2] << 10;
            }
        }
        if (screen.levelLoaded)
        {
            // Cleared, so the next room change takes the door branch.
            screen.levelLoaded = false;
            player.x = record.playerData[0] << 10;
            player.y = record.playerData[1] << 10;
            player.hp = record.playerData[2];
            GameFlags.souls = record.progress[0];
            GameFlags.shopUnlocked = record.progress[1] == 1;
            GameFlags.rareItemBought = record.progress[2] == 1;
            catalog.restore(record.inventoryData);
            System.arraycopy(record.visitedData, 0, screen.levelUnlocked, 0, record.visitedData.length);
            // In room 19, slot 1 must be a Chest; chestData then overrides the state read above.
            if (level == 19 && record.chestData != null)
                ((Chest) actors[1]).opened = record.chestData[0] == 1;
        }
        else if (record.playerData == null)
        {
            GameFlags.souls = 0;
            GameFlags.shopUnlocked = false;
            GameFlags.rareItemBought = false;
            // A new game replaces the shared catalog, for later rooms as well.
            inventory = catalog = new LevelCatalog();
            for (int i = 0; i < screen.levelUnlocked.length; i++)
                screen.levelUnlocked[i] = false;
        }
        else
        {
            player.hp = record.playerData[2];
            for (int i = 1; i < actors.length; i++)
            {
                // Finds the door that leads back to the room left; if several match, the last
                // wins, and if none match the 'P' spot stays.
                if (actors[i].type == 22 && actors[i].param == currentLevel)
                {
                    // 2 px right and 4 px down from the top of the two-tile door.
                    player.x = actors[i].x + (2 << 10);
                    player.y = actors[i].y + (4 << 10);
                }
            }
        }
    }

    public final Actor getActor(int index)
    {
        return actors[index];
    }

    public final LevelCatalog getItemManager()
    {
        return inventory;
    }

    /**
     * True when the actor's box overlaps a solid tile or a closed gate.
     */
    final boolean blocked(Actor actor)
    {
        final int left = actor.x >> 10;
        final int top = actor.y >> 10;
        // Every tile the box covers, last pixel included: x 10 px, width 12 spans 10 to 21,
        // columns 0 and 1.
        for (int r = top / TILE; r <= (top + actor.height - 1) / TILE; r++)
        {
            for (int c = left / TILE; c <= (left + actor.width - 1) / TILE; c++)
            {
                if (solid(c, r))
                    return true;
            }
        }
        for (int i = 1; i < actors.length; i++)
        {
            // Only closed gates (state 0) block, and a gate does not block itself.
            if (actors[i].type == 58 && actors[i].state == 0 && actors[i] != actor && actors[i].touches(actor))
                return true;
        }
        return false;
    }

    private boolean solid(int column, int row)
    {
        final String[] rows = levelInfo.rows;
        // Outside the grid counts as solid, so nothing leaves the map; a short row is solid past
        // its end.
        return row < 0 || row >= rows.length || column < 0 || column >= rows[row].length() || rows[row].charAt(column) == '#';
    }

    private int mapWidth()
    {
        // Row 0 sets the map width for the camera.
        return levelInfo.rows[0].length() * TILE;
    }

    private int mapHeight()
    {
        return levelInfo.rows.length * TILE;
    }

    /**
     * One frame of play.
     */
    public final void update()
    {
        final GameCanvas canvas = screen.canvas;
        if (gate != null && screen.dialogDone)
        {
            // Back from the puzzle: a solved board opens the gate.
            screen.dialogDone = false;
            if (screen.transitionResult == 1)
                gate.state = 1;
            gate = null;
        }
        if (status == 4)
        {
            // While dying, the 10-frame timer runs out to game over, input is ignored, and the
            // camera still follows.
            if (--timer < 0)
                screen.showGameOver();
            canvas.update(player, mapWidth(), mapHeight());
            return;
        }
        final int held = canvas.getKeyCurrent();
        final int pressed = canvas.getKeyPressed();
        // A held up key counts as a jump too, so the player jumps again on each landing.
        player.move(this, held, pressed == 4 || held == 4);
        for (int i = 1; i < actors.length; i++)
        {
            final Actor actor = actors[i];
            // Removed actors neither move nor react.
            if ((actor.flags & Actor.REMOVED) != 0)
                continue;
            if (actor.type == 24)
                patrol(actor);
            // Closed gates are solid, so the player can never overlap one; near lets the gate be
            // used from beside it.
            if (!actor.touches(player) && !(actor.type == 58 && near(actor)))
                continue;
            switch (actor.type)
            {
            case 24:
                meetEnemy(i);
                break;
            case 44:
                // Marked removed at once, so the item is added once.
                remove(i);
                inventory.addItem(actor.param, 1);
                break;
            case 43:
                // 16 is the fire key that opens, saves, leaves and uses gates.
                if (pressed == 16)
                    ((Chest) actor).open();
                break;
            case 33:
                if (pressed == 16)
                {
                    canvas.clearKeys();
                    screen.resetCurtain();
                    screen.startCurtain(3, 2, -15, 0);
                    screen.state = 26;
                }
                break;
            case 22:
                if (pressed == 16)
                {
                    status = 5;
                    // The room is saved before screen.level moves to the target.
                    screen.saveGame();
                    screen.level = actor.param;
                    screen.startLevel();
                }
                break;
            case 58:
                if (pressed == 16 && actor.state == 0)
                {
                    gate = actor;
                    screen.state = 30;
                }
                break;
            case 60:
                GameConfig.endingFlag = 1;
                canvas.clearKeys();
                screen.state = 35;
                break;
            default:
                break;
            }
        }
        // Soft keys wait while the player blinks.
        locked = player.hurtTimer > 0;
        canvas.update(player, mapWidth(), mapHeight());
    }

    /**
     * Within two pixels of the player, for actors the player cannot walk into.
     */
    private boolean near(Actor actor)
    {
        final int px = player.x >> 10;
        final int ax = actor.x >> 10;
        // Up to a 2-pixel gap on the sides counts; vertically the boxes must overlap.
        return px + player.width + 2 >= ax && ax + actor.width + 2 >= px
                && (player.y >> 10) < (actor.y >> 10) + actor.height && (actor.y >> 10) < (player.y >> 10) + player.height;
    }

    /**
     * Walks two pixels a frame and turns at walls and ledges.
     */
    private void patrol(Actor enemy)
    {
        // param is -1 or 1, so an enemy moves 2 px a frame.
        enemy.x += enemy.param * (2 << 10);
        final int front = enemy.param > 0 ? (enemy.x >> 10) + enemy.width - 1 : enemy.x >> 10;
        // The tile row just under the feet; with front, it finds the ground ahead.
        final int below = ((enemy.y >> 10) + enemy.height) / TILE;
        if (blocked(enemy) || !solid(front / TILE, below))
        {
            // The step is undone before turning, so an enemy never stays in a wall or over a gap.
            enemy.x -= enemy.param * (2 << 10);
            enemy.param = -enemy.param;
        }
    }

    /**
     * Landing on an enemy kills it for 10 souls; any other touch costs a hit point, knocks the
     * player back and shakes the camera, and the last one starts the game over.
     */
    private void meetEnemy(int index)
    {
        final Actor enemy = actors[index];
        // A stomp needs a fall with the feet at or above the enemy's middle: enemy y 100 px,
        // height 16, feet at most 108.
        if (player.vy > 0 && (player.y >> 10) + player.height <= (enemy.y >> 10) + enemy.height / 2)
        {
            remove(index);
            enemy.state = 1;
            GameFlags.souls += 10;
            player.vy = GameFlags.JUMP / 2;
            return;
        }
        // No further damage for the 10 frames of hurtTimer.
        if (player.hurtTimer > 0)
            return;
        player.hurtTimer = 10;
        player.vy = GameFlags.JUMP / 2;
        // Knocked one tile away, unless a wall is there.
        final int away = (player.x < enemy.x ? -TILE : TILE) << 10;
        player.x += away;
        if (blocked(player))
            player.x -= away;
        // The enemy turns as well, so it walks away.
        enemy.param = -enemy.param;
        screen.canvas.startAnimation(3);
        if (--player.hp <= 0)
        {
            status = 4;
            timer = 10;
        }
    }

    private void remove(int index)
    {
        actors[index].flags |= Actor.REMOVED;
        // Keeps actorFlags equal to the flags for the save record.
        actorFlags[index] = actors[index].flags;
    }

    /**
     * Centres the camera on the player and draws the first frame.
     */
    public final void prepare(Graphics g)
    {
        screen.canvas.centerOn(player, mapWidth(), mapHeight());
        paint(g);
    }

    public final void paint(Graphics g)
    {
        final int cameraX = screen.canvas.cameraX >> 10;
        // Minus 33, so world y equal to the camera's top draws at screen row 33, under the band.
        final int cameraY = (screen.canvas.cameraY >> 10) - 33;
        // Only the play area below the 33-pixel band.
        g.setClip(0, 33, 240, 287);
        Painter.fillRect(g, 0, 33, 240, 287, 0x141020);
        g.setColor(0x6B5B45);
        final String[] rows = levelInfo.rows;
        // Starts at the first visible row, never below 0; the loop stops past the screen bottom.
        for (int r = Math.max(cameraY / TILE, 0); r < rows.length && r * TILE - cameraY < 320; r++)
        {
            for (int c = Math.max(cameraX / TILE, 0); c < rows[r].length() && c * TILE - cameraX < 240; c++)
            {
                if (rows[r].charAt(c) == '#')
                    g.fillRect(c * TILE - cameraX, r * TILE - cameraY, TILE, TILE);
            }
        }
        // Backwards, so the player in slot 0 is drawn last, on top.
        for (int i = actors.length - 1; i >= 0; i--)
        {
            final Actor actor = actors[i];
            // Open gates (state 1) are not drawn.
            if ((actor.flags & Actor.REMOVED) == 0 && !(actor.type == 58 && actor.state == 1))
                actor.paint(g, (actor.x >> 10) - cameraX, (actor.y >> 10) - cameraY);
        }
        // The clip is reset so the band can be drawn over the top rows.
        g.setClip(0, 0, 240, 320);
        Painter.fillRect(g, 0, 0, 240, 33, 0);
        g.setColor(8694783);
        g.drawString(screen.getLocationName(screen.level), 4, 2, 20);
        // Anchor 24 is TOP | RIGHT, so the count is right-aligned at x 236.
        g.drawString("\u9b42\u9b44 " + GameFlags.souls, 236, 2, 24);
        g.setColor(0xE04040);
        // One 9x8 block per hit point, 12 px apart.
        for (int i = 0; i < player.hp; i++)
            g.fillRect(4 + i * 12, 22, 9, 8);
    }

    public final void release()
    {
        // A stage built later stays as the instance.
        if (instance == this)
            instance = null;
        actors = null;
        player = null;
    }
}
