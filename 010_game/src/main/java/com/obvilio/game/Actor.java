package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.Animation;
import com.obvilio.engine.TileMap;
import com.obvilio.util.ResourceUtil;

/**
 * Anything placed in a scene: an animation played at a position in 10-bit fixed point. The
 * action is the bare animation action; facing (0 or the sign bit) mirrors it.
 */
public class Actor {

    public static Hero hero;
    /** The speed of thrown and falling hazards. */
    public static int moveSpeed = 10240;

    public boolean active;
    public int kind;
    public int action;
    public int posX, posY;
    /** The y of the ground under the actor, which orders the drawing. */
    public int groundY;
    public int layer;
    public int speedX, speedY;
    public int frame, frameCount;
    public int facing;
    protected Animation animation;
    /** The scene and its map the actor is placed in; a finished level lets go of them. */
    public Scene animData;
    public TileMap frameData;
    protected int slot;
    private int code;
    private boolean ended;

    Actor(int kind, Animation animation) {
        this.kind = kind;
        this.animation = animation;
    }

    /** The actor for an animation id: the hero, an enemy, an effect, or a plain actor. */
    public static Actor create(int id, Animation animation) {
        switch (id) {
            case 0:
                // There is one hero, reused across scenes; each create gives it the new animation.
                if (hero == null) {
                    hero = new Hero(animation);
                }
                hero.animation = animation;
                return hero;
            case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 16:
            case 35: case 36: case 37: case 39: case 40: case 41:
                return new Enemy(id, animation);
            case 12: case 13: case 18: case 19: case 21: case 22: case 23: case 24: case 31: case 34:
                return new Effect(id, animation);
            case 25:
                return new Pickup(id, animation);
            default:
                return new Actor(id, animation);
        }
    }

    public Actor spawn(Scene s, int at) {
        animData = s;
        frameData = s.getTileMap();
        slot = at;
        active = true;
        // Every spawn starts on layer 0; only layer 1 counts as the back layer.
        layer = 0;
        return this;
    }

    public void onSpawn() {
    }

    /** Places the actor from its instance script: x, y, then the action with its mirror bits. */
    public void init(byte[] script) {
        // Pixel positions from the script are shifted into 10-bit fixed point. Byte 0 is not read
        // here.
        posX = ResourceUtil.readInt(script, 1, 2) << 10;
        posY = ResourceUtil.readInt(script, 3, 2) << 10;
        groundY = posY;
        // Bit 7 of byte 5 mirrors the actor and becomes the sign bit. Bit 6 adds the flip bit 30.
        // The low 6 bits are the action, 0 to 63.
        facing = (script[5] & 0x80) != 0 ? Integer.MIN_VALUE : 0;
        playAction(script[5] & 0x3f | facing | ((script[5] & 0x40) != 0 ? 0x40000000 : 0));
        speedX = speedY = 0;
    }

    public void place(int actionCode, int x, int y) {
        playAction(actionCode);
        // facing keeps only the mirror bit; a flip stays in the action code.
        facing = actionCode & Integer.MIN_VALUE;
        posX = x << 10;
        posY = y << 10;
        groundY = posY;
        speedX = speedY = 0;
    }

    /** Starts an action; bits 31 and 30 mirror and flip it. */
    public void playAction(int actionCode) {
        // code keeps the mirror and flip bits for drawing; action is only the index.
        code = actionCode;
        action = actionCode & 0xffff;
        frame = 0;
        frameCount = animation.stepCount(action);
        ended = false;
    }

    /** Steps the action; at its end it starts over, and reports the end once reached. */
    public void animate() {
        // ended stays true through later loops until the next playAction().
        if (++frame >= frameCount) {
            frame = 0;
            ended = true;
        }
    }

    public boolean isActionOver() {
        return ended;
    }

    public void resetAnimation() {
        posX = posY = speedX = speedY = 0;
        playAction(0);
    }

    public void updateMotion() {
        animate();
        posX += speedX;
        posY += speedY;
        groundY = posY;
    }

    public void updateLogic() {
    }

    public void draw(Graphics g, int camX, int camY) {
        // The map is drawn 32 px below the top of the screen, so actors are shifted down to match.
        animation.draw(g, (posX >> 10) - camX, (posY >> 10) - camY + 32, code, frame, 0);
    }

    /** The box of the action in map pixels: 0 the body, 4 the attack box; mirrored with facing. */
    protected int[] box(int which) {
        byte[] b = animation.boxes[action];
        int x = posX >> 10, y = posY >> 10;
        // Mirroring swaps and negates left and right, so left stays below right. Example: left -4
        // and right 10 at x 100 give 96..110, or 90..104 when mirrored.
        return facing != 0 ? new int[] {x - b[which + 1], y + b[which + 2], x - b[which], y + b[which + 3]}
                : new int[] {x + b[which], y + b[which + 2], x + b[which + 1], y + b[which + 3]};
    }

    /** Whether the body box meets the rectangle left, top, right, bottom. */
    public boolean intersects(int left, int top, int right, int bottom) {
        int[] b = box(0);
        // A box of zero width or height meets nothing, so an action whose box is all 0 cannot be
        // hit. The edges count as touching.
        return b[0] != b[2] && b[1] != b[3] && b[2] >= left && b[0] <= right && b[3] >= top && b[1] <= bottom;
    }

    public void recycle() {
        animData.removeActor(slot);
    }

    public void kill() {
        animData.releaseActor(slot);
    }

    public boolean isBackLayer() {
        return layer == 1;
    }

    public boolean isEnemy() {
        return false;
    }

    public boolean isAlly() {
        return false;
    }

    public boolean isProjectile() {
        return false;
    }

    /** Drawn even while the screen flashes. */
    public boolean alwaysVisible() {
        return isEnemy() || isAlly();
    }

    /** Runtime spawns come back; placed instances, once released, stay away. */
    public boolean isRespawnable() {
        // Slots from Scene.actorCount upward hold runtime spawns.
        return slot >= Scene.actorCount;
    }
}
