package com.obvilio.actor;

import com.obvilio.engine.FrameSet;

public final class EnemyController extends Sprite {

    private boolean isLeftBlocked;
    private boolean isRightBlocked;

    public EnemyController(int frameSet, FrameSet pbuf) {
        super(frameSet, pbuf);
    }

    /**
     * The walk state is reset before the base data is loaded.
     */
    public final boolean loadData(byte[] data) {
        move = 0;
        isLeftBlocked = false;
        isRightBlocked = false;
        return super.loadData(data);
    }

    public final void act() {
    }

    public final void resolveTiles() {
        if (blockLeft()) {
            isLeftBlocked = true;
        }

        if (blockRight()) {
            isRightBlocked = true;
        }

        if (!landOnFloor()) {
            hitCeiling();
        }
    }

    /**
     * Walks toward x = actionScript at 8192 per tick. It returns true only after arriving and
     * snapping into place. Arrival needs a gap of 8192 or less, so one step cannot skip over the
     * window.
     */
    protected final boolean canRemove() {
        switch (move) {
            case 0:
                if (actionScript < relX) {
                    setFrame(0x80000001);
                    velX = -8192;
                } else {
                    setFrame(0x00000001);
                    velX = 8192;
                }
                ++move;
                break;
            case 1:
                if (!landed) {
                    // While airborne it falls at double speed, and a wall hit stops the horizontal
                    // motion.
                    velY = 2 * fall;
                    if (isLeftBlocked) {
                        velX = 0;
                        isLeftBlocked = false;
                        setFrame(0x80000000);
                    } else if (isRightBlocked) {
                        velX = 0;
                        isRightBlocked = false;
                        setFrame(0x80000000);
                    }
                }

                // Once landed after stopping, it resumes walking toward the target.
                if (velX == 0 && landed) {
                    if (actionScript < relX) {
                        setFrame(0x80000001);
                        velX = -8192;
                    } else {
                        setFrame(0x00000001);
                        velX = 8192;
                    }
                }
                if (Math.abs(actionScript - relX) <= 8192) {
                    ++move;
                }
                break;
            case 2:
                // Snaps exactly onto the target and clears lastRelX.
                relX = actionScript;
                lastRelX = 0;
                velX = 0;
                setFrame(0 | facing);
                return true;
        }
        return false;
    }

    protected final void setFrameFlags(int flags) {
        // Only low-12-bit values 0 and 1 are applied; other flags are ignored.
        switch (flags & 0x00000fff) {
            case 0:
                setFrame(flags);
                break;
            case 1:
                setFrame(flags);
                break;
        }
    }
}
