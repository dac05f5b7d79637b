/*
 * Moves the scene's sprite horizontally toward targetX at a fixed speed of 8192 per step, choosing
 * action and velocity sign by which side the target is on. update records up and down triggers
 * from checkUp and checkDown, and stepAnimation consumes a trigger by zeroing the velocity. Once
 * the sprite has stopped, it sets off toward the target again. When the sprite is within 8192 of
 * targetX, stepAnimation snaps it there and returns true.
 */
package com.obvilio.scene;


// Moves the sprite toward targetX; an up or down trigger stops it early.
public final class SwipeScreen extends SceneBase {
    /**
     * Set by update and cleared by stepAnimation when it acts on them.
     */
    private boolean swipedUp;
    private boolean swipedDown;

    public SwipeScreen(int id, GameState context) {
        super(id, context);
    }

    public final boolean loadData(byte[] data) {
        // Restart at step 0 so the direction is chosen afresh from the new data.
        animStep = 0;
        // no swipe at the start
        swipedUp = false;
        swipedDown = false;

        return super.loadData(data);
    }

    public final void idle() {
        // do nothing
    }

    public final void update() {
        if(checkUp()) {
            swipedUp = true;
        }

        if(checkDown()) {
            swipedDown = true;
        }

        // control runs only once the sprite is not moving.
        if(!isMoving()) {
            control();
        }
    }

    protected final boolean stepAnimation() {
        switch(animStep) {
            default:
                break;

                // start moving left or right toward the target
            case 0:
                if(targetX < posX) {
                    setAction(-2147483647);
                    velocityX = -8192;
                } else {
                    setAction(1);
                    velocityX = 8192;
                }

                animStep++;
                break;

            case 1:
                if(!stopped) {
                    // stepCount is refreshed every frame while the sprite is not stopped.
                    stepCount = 2 * stepUnit;

                    if(swipedUp) {
                        velocityX = 0;
                        swipedUp = false;
                        setAction(Integer.MIN_VALUE);
                        // consume input
                    } else
                    if(swipedDown) {
                        velocityX = 0;
                        swipedDown = false;
                        setAction(Integer.MIN_VALUE);
                    }
                }

                // A halted sprite restarts toward the target once stopped is set.
                if(velocityX == 0 && stopped) { // and already stopped
                    if(targetX < posX) {
                        setAction(-2147483647);
                        velocityX = -8192;
                    } else {
                        setAction(1);
                        velocityX = 8192;
                    }
                }

                // close enough to the target
                if(Math.abs(targetX - posX) <= 8192) {
                    animStep++;
                }

                break;

                // snap to the target and finish
            case 2:
                // Snapping removes whatever distance is left within the 8192 tolerance.
                posX = targetX;
                accelX = 0;
                velocityX = 0;
                setAction(0 | flipFlag);

                return true;
        }

        return false;
    }

    protected final void handleKey(int action) {
        // Only actions whose low 12 bits are 0 or 1 are applied, passed on with their high bits
        // intact; all others are ignored.
        switch(action & 0xfff) {
            default:
                return;

            case 0:
                setAction(action);
                return;

            case 1:
                setAction(action);
                return;
        }
    }
}
