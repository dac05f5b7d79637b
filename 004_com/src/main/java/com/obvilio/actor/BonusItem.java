/*
 * A sprite created with type 41 that can drop a frozen, non-looping actor of type 35 at its own
 * position. On update it fires burst 9 and on action it fires effect 1, each with the top bit set
 * when it is level with or left of the player.
 */
package com.obvilio.actor;

import com.obvilio.engine.FrameSet;

public final class BonusItem extends Sprite
{

	public BonusItem(int depth, FrameSet shotType) {
		super(41, shotType);
	}

    protected final void spawnAt(int shotId)
    {
        Sprite shot;
        // The spawn may fail and return null, and then nothing is placed.
        if ((shot = stage.spawnActor(35, -1)) == null)
        {
            return;
        }
        shot.setFrame(shotId);
        shot.frameTick = -1;
        shot.xFixed = xFixed;
        shot.yFixed = yFixed;
        shot.looping = false;
    }

    protected final void onUpdateHook()
    {
        if(xFixed > stage.getPlayer().xFixed)
            spawnBurst(9);
        else
            spawnBurst(0x80000009);
        fallSpeed -= 2;
    }

    protected final void onActionHook()
    {
        if(xFixed > stage.getPlayer().xFixed)
            spawnEffect(1);
        else
            spawnEffect(0x80000001);
        fallSpeed -= 4;
    }
    
    private int fallSpeed;
}
