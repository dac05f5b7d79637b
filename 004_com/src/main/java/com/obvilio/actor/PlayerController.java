/*
 * Drives a ground actor that patrols a range around its spawn, chases the player fetched from the
 * stage, recoils from hits and dies once its hit counter runs out. Each tick, act first consumes
 * the pendingUpdate and pendingAction flags, then runs the state switch on the possibly changed
 * state. resolveTiles latches wall and floor contact into checkLeft and checkRight, which patrol
 * consumes when it turns. place starts it in state 7, where transfer keeps it walking toward the
 * player until it is close enough to pause.
 */
package com.obvilio.actor;

import com.obvilio.engine.FrameSet;

public final class PlayerController extends Sprite {
    private int state;

    /**
     * Resolved from stage.getFocusOrPlayer() in both loadData and place; every chase and distance
     * test reads its xFixed, bounds and grounded flag.
     */
    private Player p;
    private int numHits, startX;
    /**
     * patrol is the patrol sub-step: 0 starts walking, 2 walks and watches the bounds, 1 turns
     * around.
     */
    private int patrol, maxLeft, maxRight, moveDirection;
    /**
     * Latched blocks set by resolveTiles; patrol clears one only when it turns away from that
     * side.
     */
    private boolean checkLeft, checkRight;
    private int jumpTimer;
    /**
     * Set to 7 when state 7 enters the pause, so state 2 returns to transfer instead of chase.
     */
    private int lstate;
    
    public PlayerController(int frameSet, FrameSet pbuf) {
        super(frameSet, pbuf);
    }

    public final boolean loadData(byte[] data) {
        super.loadData(data);
        p = (Player) stage.getFocusOrPlayer();
        startX = xFixed;
        patrol = 0;
        state = 0;
        numHits = 12;
        jumpTimer = 0;
        // Patrol range is 100000 either side of the spawn point, in xFixed units (xFixed >> 10 gives
        // pixels).
        maxLeft = startX - 100000;
        // Example: spawning at xFixed 204800 (200 px) gives bounds 104800 and 304800, about 97 px
        // either way.
        maxRight = startX + 100000;
        // Keeps only the mirror bit: 0 or Integer.MIN_VALUE. It is ORed into frame numbers to
        // choose the flipBits.
        moveDirection = transform & 0x80000000;
        return true;
    }

    /**
     * Unlike loadData, this leaves the patrol bounds and sub-step alone and starts in state 7, so
     * the next act turns it toward the player.
     */
    public final void place(int x, int y, int layer) {
        super.place(x, y, layer);
        p = (Player) stage.getFocusOrPlayer();
        numHits = 12;
        state = 7;
    }

    /**
     * When landOnFloor reports false while moving, the side it is moving toward is latched as
     * blocked, so patrol turns back just as it would at a wall.
     */
    public final void resolveTiles() {
        if (!landOnFloor()) {
            if (velX < 0) {
                checkLeft = true;
            } else if (velX > 0) {
                checkRight = true;
            }
        }

        if (blockLeft()) {
            checkLeft = true;
        }
        if (blockRight()) {
            checkRight = true;
        }
    }

    public final void act() {
        // Hits are only taken while numHits > 0 and hasClearLine() is false. A pendingUpdate costs 1 and a pendingAction
        // costs 2, from 12.
        if (numHits <= 0 || hasClearLine()) {
            pendingUpdate = false;
            pendingAction = false;
        } else if (pendingUpdate) {
            pendingUpdate = false;
            pendingAction = false;
            onUpdateHook();           
            
            // On the fifth consecutive pendingUpdate (jumpTimer reaches 5) it stops and enters state 3.
            // Only state 0 resets the counter.
            jumpTimer ++;          
            if(jumpTimer > 4)
            {
            	jumpTimer = 0;
            	setCountdown(3);
            	velX = 0;
            	setFrame(3 | moveDirection);
            	state = 3;
            }
            else if (!isVicinity() && state == 0) {
                state = 1;
            }
            
        } else if (pendingAction) {
            pendingUpdate = false;
            pendingAction = false;
            onActionHook();
            velX = 0;
            // The countdown armed here is what state 4 waits on before returning to chase at
            // walking speed.
            setCountdown(2);           
            // A pendingAction pushes it opposite to its flipBits.
            if (moveDirection == Integer.MIN_VALUE) {
                velX = 6000;
            } else {
                velX = -6000;
            }
            
            setFrame(4 | moveDirection);            
            state = 4;
        }
        
        // States: 0 patrol, 1 chase, 2/3/4 wait on tickCountdown(), 5 dying, 6 pause before 2, 7
        // transfer.
        switch (state) {
            case 0:
                if (isVicinity()) {
                    state = 1;
                } else {
                    switch (patrol) {
                        case 0:
                            setFrame(1 | moveDirection);
                            if (moveDirection == Integer.MIN_VALUE) {
                                velX = -3072;
                            } else {
                                velX = 3072;
                            }
                            patrol = 2;
                            break;
                        case 1:
                            velX = 0;
                            // Past the right bound or blocked on the right, it turns left.
                            // Otherwise past the left bound or blocked on the left, it turns
                            // right. If neither applies, the flipBits is kept.
                            if (xFixed <= maxRight && !checkRight) {
                                if (xFixed < maxLeft || checkLeft) {
                                    moveDirection = 0;
                                    checkLeft = false;
                                }
                            } else {
                                moveDirection = Integer.MIN_VALUE;
                                checkRight = false;
                            }
                            patrol = 0;
                            break;
                        case 2:
                            // Leaving the range or hitting a latch sends it to the turn step, and
                            // velX dropping to 0 any other way restarts the walk. Example: at
                            // xFixed 310000 with maxRight 304800 it turns left, and patrol 0 then
                            // walks at -3072.
                            if (xFixed > maxRight || xFixed < maxLeft || 
                                    checkRight || checkLeft) {
                                patrol = 1;
                            } else if (velX == 0) {
                                patrol = 0;
                            }
                            break;
                    }
                }
                jumpTimer = 0; 
                break;
            case 1:
                if (!isNearPlayer()) {
                    state = 0;
                } else {
                    if (p.xFixed < xFixed) {
                        velX = -3072;
                        moveDirection = Integer.MIN_VALUE;
                    } else if (p.xFixed > xFixed) {
                        velX = 3072;
                        moveDirection = 0;
                    }
                    // Redraws only when the flipBits has changed.
                    if ((transform & 0x80000000) != moveDirection) {
                        setFrame(1 | moveDirection);
                    }
                    rageExpire();
                    // Once distantEnough() holds it stops, pauses in state 6, then strikes in
                    // state 2 with frame 2.
                    if (distantEnough()) {
                        velX = 0;
                        setCountdown(3);
                        setFrame(0 | moveDirection);
                        state = 6;
                    }                    
                }             
                break;
            case 2:
                velX = 0;

                // distantEnough() is only checked on ticks where tickCountdown() returns true;
                // when it is true on such a tick, the actor stays in state 2 with velX at 0.
                if (tickCountdown() && !distantEnough()) {
                    if(lstate == 7)
                    {
                    	transfer();
                    }
                    else
                    {
                        setFrame(1 | moveDirection);
                    	state = 1;
                    }
                    
                }
                break;
            case 3:
                // States 3 and 4 drop back to patrol as soon as the player is out of range,
                // without waiting for the countdown.
                if (!isNearPlayer()) {
                    state = 0;
                } else if (tickCountdown()) {
                    setFrame(1 | moveDirection);
                    state = 1;
                }                
                break;
            case 4:
                if (!isNearPlayer()) {
                    state = 0;
                } else if (tickCountdown()) {
                    velX = 0;
                    setFrame(1 | moveDirection);
                    state = 1;
                }                
                break;
            case 5:
                // Entered from rageExpire; it waits for the last frame of frame 5 before
                // dieWithEffect and spawnAt(5).
                if (frameTick == frameLength - 1) {
                    dieWithEffect();
                    spawnAt(5);
                }
                break;
            case 7:
            {
            	// Re-aims every tick, then behaves like chase for rage and distance, recording
            	// lstate so the later strike returns here.
            	transfer();
            	rageExpire();
            	if (distantEnough()) {
                    velX = 0;
                    setCountdown(3);
                    setFrame(0 | flipBits);
                    state = 6;
                    lstate = 7;
                }                  			
            }
            	                    
                break;
            case 6:
                if (tickCountdown()) {
                    setCountdown(3);
                    setFrame(2 | moveDirection);
                    state = 2;
                }
                break;
        }
        
    }

    /**
     * Turns toward the player and, only when velX is 0 or points away, sets speed 3072 toward it
     * with frame 1, mirrored for the left. Example: player to the left with velX 3072 gives velX
     * -3072; with velX already -3072 only moveDirection is set.
     */
    private void transfer()
    {
    	   if (p.xFixed < xFixed) {
               moveDirection = Integer.MIN_VALUE;
               if(velX >= 0 )
               {
            	   velX = -3072;
                   setFrame(0x80000001);
                   state = 7;            	   
                   return;
               }
           } else {
               moveDirection = 0;
               if(velX <= 0 )
               {
            	   velX = 3072;
            	   setFrame(1);
                   state = 7;
            	   }
           }        
    }
    /**
     * False when both edge gaps exceed 10 px. It is also false when only the gap from my left edge
     * exceeds 10 px and the player is airborne. Example: gaps 12 and 4 give true while the player
     * is grounded.
     */
    private boolean distantEnough() {
        // Edges are in pixels: xFixed >> 10 plus the bound offsets, so xFixed 51200 with boundLeft
        // -8 gives a left edge of 42.
        int theirRLeft = (p.xFixed >> 10) + p.boundLeft;
        int theirRRight = (p.xFixed >> 10) + p.boundRight;
        int myRLeft = (xFixed >> 10) + boundLeft;
        int myRRight = (xFixed >> 10) + boundRight;
        if (Math.abs(myRLeft - theirRRight) > 10) {
            if (Math.abs(myRRight - theirRLeft) > 10 || !p.grounded) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the player stands between maxLeft and this actor, or between it and maxRight,
     * while isNearPlayer() holds and hasClearLine() does not; equal x fails both sides.
     */
    private boolean isVicinity() {
        if ((p.xFixed >= maxLeft && p.xFixed < xFixed || p.xFixed <= maxRight && p.xFixed > xFixed) && 
                isNearPlayer() && !hasClearLine()) {
            return true;
        }

        return false;
    }

    /**
     * Both hooks spawn the same burst, 9 with the high bit set when the player is at or right of
     * this actor; they differ only in the hit cost.
     */
    protected final void onUpdateHook() {
        --numHits;
        if (xFixed > p.xFixed) {
            spawnBurst(9);
        } else {
            spawnBurst(0x80000009);
        }
    }

    protected final void onActionHook() {
        numHits -= 2;
        if (xFixed > p.xFixed) {
            spawnBurst(9);
        } else {
            spawnBurst(0x80000009);
        }
    }

    /**
     * Called only from states 1 and 7, so a counter that reaches 0 during patrol, stagger or
     * recoil takes effect on the next tick spent in one of them.
     */
    private void rageExpire() {
        if (numHits <= 0) {
            setCountdown(7);
            velX = 0;
            setFrame(5 | moveDirection);
            state = 5;
        }
    }
}
