/*
 * Walks an actor to the x stored in actionId: canRemove steps through actionTimer 0 to 2, and
 * resolveTiles latches wall contact into flags that the walk reads while airborne.
 */
package com.obvilio.actor;

import com.obvilio.engine.FrameSet;

public final class EnemyController extends Sprite {

    private boolean isLeftBlocked;
    private boolean isRightBlocked;

    public EnemyController(int frameSet, FrameSet pbuf) {
        super(frameSet, pbuf);
    }

    /**
     * The latches must be cleared here because resolveTiles only ever sets them, so they would
     * otherwise carry over from earlier use of this instance.
     */
    public final boolean loadData(byte[] data) {
        actionTimer = 0;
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
     * Walks toward x = actionId at 8192 per tick. It returns true only after arriving and
     * snapping into place. Arrival needs a gap of 8192 or less, so one step cannot skip over the
     * window.
     */
    protected final boolean canRemove() {
        switch (actionTimer) {
            case 0:
                if (actionId < xFixed) {
                    setFrame(0x80000001);
                    velX = -8192;
                } else {
                    setFrame(0x00000001);
                    velX = 8192;
                }
                ++actionTimer;
                break;
            case 1:
                // While airborne it falls at twice gravity, and a latched wall stops horizontal
                // motion and consumes one latch, left before right, so with both set the right
                // latch waits for a later airborne tick.
                if (!grounded) {
                    velY = 2 * gravity;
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

                // Once grounded after stopping, it resumes walking toward the target.
                if (velX == 0 && grounded) {
                    if (actionId < xFixed) {
                        setFrame(0x80000001);
                        velX = -8192;
                    } else {
                        setFrame(0x00000001);
                        velX = 8192;
                    }
                }
                if (Math.abs(actionId - xFixed) <= 8192) {
                    ++actionTimer;
                }
                break;
            // actionTimer stays at 2 until loadData resets it, so every later call snaps again and
            // keeps returning true.
            case 2:
                // Snaps exactly onto the target and clears prevXFixed.
                xFixed = actionId;
                prevXFixed = 0;
                velX = 0;
                setFrame(0 | flipBits);
                return true;
        }
        return false;
    }

    protected final void setFrameFlags(int flags) {
        // Only the low 12 bits choose the case, so 0x80000001 counts as 1 and reaches setFrame
        // with its high bit intact; any other low value, such as 2, sets no frame.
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
