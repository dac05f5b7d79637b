/*
 * Box actor that moves by its speed each tick and checks contact with the player. Type 32 waits in
 * frame 0 until the hero can hit it, switches to state 1, and when that animation ends fires its
 * effect and freezes on the last animation tick.
 */
package com.obvilio.actor;


/**
 * Box actor of types 14 and 32; type 32 opens once the hero reaches it.
 */
public final class ItemBox extends Actor {

    public ItemBox(int type, com.obvilio.engine.Scene data) {
        super(type, data);
    }

    public void updatePhysics() {
        animate();
        velX = speedX;
        velY = speedY;
        switch (type) {
            default:
                // Types other than 14 and 32 only log an error, but still move.
                System.out.println((new StringBuffer()).append("error box").append(type).toString());
                break;
            case 14:
            case 32:
                touchPlayer();
                break;
        }
        posX += velX;
        posY += velY;
        // Kept equal to posY after each move.
        lastPosY = posY;
    }

    public void onUpdate() {
        switch (type) {
            case 32:
                switch (frame) {
                    case 0:
                        if (Sprite.hero.canHitSprite((Sprite) this)) {
                            setState(1);
                        }
                        break;
                    case 1:
                        if (isAnimDone()) {
                            // The effect is skipped when the box is beyond the stage; the
                            // animation is stopped either way.
                            if (!isBeyondStage()) {
                                fireEffect();
                            }
                            stopSequence();
                            // Pins the animation on its final tick so the opened box stays on its
                            // last frame.
                            animTick = animLength - 1;
                        }
                        break;
                }
                break;
        }
    }
}
