package com.obvilio.scene;

import javax.microedition.lcdui.Graphics;

/**
 * The player: walks with left and right, jumps with up, and carries the souls and the shop
 * flags that outlive a room.
 */
public final class GameFlags extends Actor
{
    public static int souls;
    public static boolean shopUnlocked;
    public static boolean rareItemBought;
    static final int MAX_HP = 3;
    /**
     * Fixed point, per frame: walk 6 px, jump 20 px up, gravity 3 px, fall capped at 12 px.
     */
    static final int WALK = 6 << 10;
    static final int JUMP = -20 << 10;
    static final int GRAVITY = 3 << 10;
    static final int MAX_FALL = 12 << 10;
    int hp = MAX_HP;
    int vx;
    int vy;
    boolean onGround;
    int hurtTimer;
    boolean facingLeft;

    GameFlags(int x, int y)
    {
        super(0, 0, x, y);
        width = 12;
        height = 28;
    }

    /**
     * x, y (pixels) and hit points, as a save record keeps them.
     */
    public final int[] getSaveData()
    {
        // Pixels only; the fraction of x and y is dropped.
        return new int[] {x >> 10, y >> 10, hp};
    }

    public void resetInput()
    {
        vx = 0;
    }

    /**
     * Reads the held key (1 left, 2 right) and a queued jump (4 up), then moves through the
     * room's tiles.
     */
    final void move(Stage stage, int heldKey, boolean jump)
    {
        if (heldKey == 1)
        {
            vx = -WALK;
            facingLeft = true;
        }
        else if (heldKey == 2)
        {
            vx = WALK;
            facingLeft = false;
        }
        else
            vx = 0;
        if (jump && onGround)
            vy = JUMP;
        // Gravity acts on the take-off frame as well, so a jump starts at -17 px.
        vy = Math.min(vy + GRAVITY, MAX_FALL);
        // Each axis moves and is resolved on its own, so a wall ahead does not cancel a fall.
        x += vx;
        if (stage.blocked(this))
        {
            // Back out of the wall to the tile edge.
            x = (vx > 0 ? ((x >> 10) + width - 1) / Stage.TILE * Stage.TILE - width : ((x >> 10) / Stage.TILE + 1) * Stage.TILE) << 10;
        }
        y += vy;
        // Only a downward landing sets it again, so a player who walks off a ledge cannot jump in
        // the air.
        onGround = false;
        if (stage.blocked(this))
        {
            if (vy > 0)
            {
                y = (((y >> 10) + height - 1) / Stage.TILE * Stage.TILE - height) << 10;
                onGround = true;
            }
            else
                y = ((y >> 10) / Stage.TILE + 1) * Stage.TILE << 10;
            vy = 0;
        }
        if (hurtTimer > 0)
            hurtTimer--;
    }

    void paint(Graphics g, int screenX, int screenY)
    {
        // Blinks while hurt.
        if (hurtTimer % 2 == 1)
            return;
        g.setColor(0x40E040);
        g.fillRect(screenX, screenY, width, height);
        g.setColor(0);
        g.fillRect(facingLeft ? screenX + 2 : screenX + width - 5, screenY + 5, 3, 3);
    }
}
