package com.obvilio.scene;


/**
 * Bonus item entity.
 */
public final class BonusItem extends SceneBase
{

    private int offset;

    /**
     * Construct an item.
     *
     * @param subType   entity sub type (unused)
     * @param gc        the engine
     */
    public BonusItem( int subType, GameState gc )
    {
        // The sub type is ignored. Every item is built as kind 41.
        super( 41, gc );


    }

    /**
     * Spawn a child entity at the item's position.
     *
     */
    protected final void spawnChild( int child_type )
    {

        // The child starts inactive at the item's position, with no parent.
        SceneBase bonus = context.spawn( 35, -1 );
        bonus.setAction( child_type );
        bonus.parentId = -1;
        bonus.posX = posX;
        bonus.posY = posY;
        bonus.active = false;
    }

    /**
     * Start the motion matching the side of the player the item is on.
     */
    protected final void collect()
    {
        if ( this.posX > context.getPlayer().posX )
        {
            startMotion( 9 );
        }
        else
        {
            // This is 9 with bit 31 set, used when the item is not right of the player.
            startMotion( -2147483639 );
        }
        this.offset -= 2;
    }

    /**
     * Start the recoil matching the side of the player the item is on.
     */
    protected final void disable()
    {
        if ( this.posX > context.getPlayer().posX ) {
            startRecoil( 1 );
        } else {
            // This is 1 with bit 31 set, the counterpart of recoil 1 for the other side.
            startRecoil( -2147483647 );
        }
        this.offset -= 4;
    }
}
