package com.obvilio.scene;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.obvilio.effects.Painter;
import com.obvilio.engine.ImageBank;
import script.GroupScript;
import script.Script;
import script.ScriptLoader;

/**
 * Plays a loaded script command by command and draws the dialog box, its text pages and the
 * opening and closing transition of the box. Per-command state lives in flags that a command sets
 * on its first run and clears on the run that reports it finished.
 */
public final class MessageBox

{

    /**
     * stepSize, halfStepSize and stepCount are static, so every constructor call recomputes them
     * for all instances from the current font height.
     */
    private static int stepSize = 15;

    private static int halfStepSize = 20;

    private static int stepCount = 2;

    /**
     * True from a move's first run until updateTarget sees moveDone. This keeps the move from
     * being restarted on every frame.
     */
    private boolean moving;

    /**
     * Set by paintCommand when the moved entity has arrived, and cleared by updateTarget once it
     * has been reported.
     */
    private boolean moveDone;

    /**
     * Set by paintCommand when the view has settled, or at once by a horizontal scroll. Cleared by
     * scroll once it has been reported.
     */
    private boolean scrollDone;

    private int target;

    private boolean scrolling;

    /**
     * Keeps the group list captured by advance from being replaced until paintCommand sees a type
     * 15 command.
     */
    private boolean inGroup;

    private int textX;

    /**
     * A page shows this many wrapped lines. Key 16 moves firstLine forward by this amount.
     */
    private int linesPerPage = 2;

    private int effectMode;

    private int layoutMode;

    /**
     * 0 means the text still has to be wrapped on the next draw; 1 means pages are being drawn.
     */
    private int textPhase;

    private int textWidth;

    private int firstLine;

    private String[] lines;

    private String message;

    private String title;

    private int scrollY;

    private int scrollX;

    /**
     * True while a text or title is on screen. It stops showText and showTitle from laying the
     * text out again on every run.
     */
    private boolean textActive;

    /** Set once the last page of the current text has been shown. */
    public boolean scriptfinished;

    /**
     * Transition position in steps, from 0 up to effectSteps. It counts up while the effect is
     * active and back down once it is not.
     */
    private int progress;

    private int textY;

    private int icon;

    private int effectTop;

    private int effectBottom;

    private int effectSteps;

    private int effectDistance;

    private int effectSprite;

    private int effectFlags;

    private int fillColor;

    protected boolean effectActive;

    protected boolean effectReady;

    protected boolean overshoot;

    /** The owning game context. */
    private GameState game;

    /** The loaded script. */
    private ScriptLoader loader;

    /** The script element currently being processed. */
    Script current;

    private Vector items;

    private int index;

    public static int textColor = 0x78e6ff;

    /**
     * Construct the message-box state and compute the step sizes used by the
     * box transitions.
     *
     * @param context the owning {@link GameState}
     */
    public MessageBox( GameState context )
    {
        this.game = context;
        // The box holds two text lines of fontHeight + 2 plus 24 pixels of padding. For example,
        // fontHeight 12 gives 24 + 28 = 52. With stepCount 2 that makes stepSize 26 and
        // halfStepSize 13.
        int boxHeight = 24 + ( ( this.game.getView().fontHeight + 2 ) << 1 );
        halfStepSize = ( boxHeight / 2 ) / stepCount;
        stepSize = boxHeight / stepCount;
    }

    /**
     * Load and start playing a script.
     *
     * @param row    value passed to the script loader
     * @param column value passed to the script loader
     */
    public final void show( String row, int column )
    {
        // The loader is given this box. The loaded commands call back into its methods when they
        // run.
        this.loader = new ScriptLoader( row, column, this );
        this.loader.load();
        this.index = 0;
        this.effectMode = 0;
        this.progress = 0;
        this.effectActive = false;
        // effectReady starts true so that the first startEffect call can open the box.
        this.effectReady = true;
    }

    /**
     * Run the script commands from the current index until one of them has
     * not finished yet.
     */
    public final void advance()
    {
        try
        {

            // The index is kept across calls. A command that is not finished yet is run again on
            // the next call instead of being skipped.
            for ( ; this.index < this.loader.scripts.size(); this.index++ )
            {
                this.current = (Script)this.loader.scripts.elementAt( this.index );
                switch ( this.current.getType() )
                {
                // A group command fixes the list that paintCommand draws. The first group stays in
                // place until type 15 clears inGroup.
                case 14:
                    if ( !this.inGroup )
                    {
                        this.items = ((GroupScript)this.current).children;
                        this.inGroup = true;
                    }
                    break;
                }

                switch ( this.current.getType() )
                {
                // Type 11 opens the box from the screen centre with a negative step, so it grows
                // outwards. Every other command uses mode 1. startEffect ignores a mode that is
                // already running.
                case 11:
                    startEffect( 3, stepCount, -halfStepSize, 0 );
                    if ( this.game.getEntity( 0 ) != null )
                    {
                        this.game.getEntity( 0 ).update();
                    }
                    break;
                default:
                    startEffect( 1, stepCount, stepSize, 0 );
                    break;
                }

                // Move on only while the transition is running and ready
                // and the command itself has finished.
                if ( !this.effectActive || !this.effectReady )
                {
                    break;
                }
                // A command's run returns false while it is still waiting. The loop then stops
                // with the index still on that command.
                if ( !this.current.run( this ) )
                {
                    break;
                }
            }
        }
        catch ( Exception exception )
        {
            exception.printStackTrace();
        }

        // Exit on the last line.
        if ( this.index >= this.loader.scripts.size() )
        {
            // The script is reported as ended only once the closing transition has run back to
            // zero and set effectReady.
            if ( !this.effectActive && this.effectReady )
            {
                this.game.endScript( 0 );
            }

            // Clearing effectActive starts the closing transition in paintEffect.
            reset();
            if ( this.game.getEntity( 0 ) != null )
            {
                this.game.getEntity( 0 ).update();
            }
        }
    }

    /**
     * Paint one command and check whether a pending move or scroll has
     * finished.
     *
     * @param g       graphics
     * @param command element to process
     */
    public final void paintCommand( Graphics g, Script command )
    {
        if ( command == null )
        {
            return;
        }

        // The whole 240 x 320 screen, the size that every layout constant in this class assumes.
        g.setClip( 0, 0, 240, 320 );

        switch ( command.getType() )
        {
        case 6:
            drawText( g );
            break;
        case 11:
            drawText( g );
            break;
        case 14:
            // Draws each command of the group captured by advance. Nested groups recurse.
            paintGroup( g, this.items );
            break;
        case 15:
            this.inGroup = false;
            break;
        // The completion check for a move. updateTarget reads moveDone on the command's next run.
        case 0:
            if ( this.game.getEntity( this.target ).hasArrived() )
            {
                this.moveDone = true;
            }
            break;
        case 3:
            if ( this.game.getView().isSettled() )
            {
                this.scrollDone = true;
            }
            break;
        }
        // The pending key is cleared only in canvas state 5.
        if ( this.game.canvas.screenState != 5 )
        {
            return;
        }
        this.game.getCanvas().gameHost.releaseKeys();

    }

    /**
     * Paint the commands of one group. A nested group is painted from its own children.
     */
    private void paintGroup( Graphics g, Vector group )
    {
        for ( int i = 0; i < group.size(); i++ )
        {
            Script s = (Script)group.elementAt( i );
            if ( s != null && s.getType() == 14 )
            {
                paintGroup( g, ((GroupScript)s).children );
            }
            else
            {
                paintCommand( g, s );
            }
        }
    }

    /**
     * Move the entity. Exit when done.
     *
     * @param n         entity index
     * @param m         target x in tiles
     * @param mobility  target y in tiles
     * @return true only when the move is actually finished
     */
    public final boolean updateTarget( int n, int m, int mobility )
    {
        if ( !this.moving )
        {
            this.moving = true;
            this.target = n;
            // Tile coordinates are shifted left by 14 into the entity's fixed-point position.
            this.game.getEntity( this.target ).moveTo( m << 14, mobility << 14 );
        }

        if ( this.moveDone )
        {
            this.moving = false;
            this.moveDone = false;
            return true;
        }

        return false;
    }

    /**
     * Forward a message to the entity.
     *
     * @param slot  entity index
     * @param msg   message passed to the entity
     * @return true always in order to advance to next command
     */
    public final boolean runCommand( int slot, int msg )
    {
        SceneBase ett = this.game.getEntity( slot );
        try
        {
            ett.handleMessage( msg );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Switch all push boxes of one kind on or off.
     *
     * @param index  1 switches them on, anything else off
     * @param msg    kind of the entities to change
     * @return true always in order to advance to next command
     */
    public final boolean setFlag( int index, int msg )
    {
        for ( int i = 0; i < this.game.getEntities().length; i++ )
        {
            if ( ( this.game.getEntities()[i] != null )
                    && ( this.game.getEntities()[i].kind == msg ) )
            {
                switch ( this.game.getEntities()[i].kind )
                {
                case 1:
                case 3:
                case 8:
                    if ( index == 1 )
                    {
                        ((PushBox)this.game.getEntities()[i]).setEnabled( true );
                    }
                    else
                    {
                        ((PushBox)this.game.getEntities()[i]).setEnabled( false );
                    }
                    break;
                default:
                    break;
                }
            }
        }

        return true;
    }

    /**
     * Scroll the view and exit when done.
     *
     * @param mode 0 to scroll to a position, 1 to scroll horizontally
     * @param x    target column in tiles, 0 in mode 1 keeps the current one
     * @param flag target row in tiles (mode 0)
     * @return true only when the scroll is actually finished
     */
    public final boolean scroll( int mode, int x, int flag )
    {
        if ( !this.scrolling )
        {
            this.scrolling = true;
            switch ( mode )
            {
            case 0:
                // Tiles are 16 pixels (<< 4). Subtracting 120 and 160, half of the 240 x 320
                // screen, centres the tile. The << 10 converts to view units. For example, x = 10
                // gives (160 - 120) << 10 = 40960.
                this.scrollX = ( ( x << 4 ) - 120 ) << 10;
                this.scrollY = ( ( flag << 4 ) - 160 ) << 10;
                this.game.getView().scrollTo( this.scrollX, this.scrollY );
                break;
            case 1:
                if ( x == 0 )
                {
                    // x = 0 keeps the view's current scroll in pixels, so only the backdrop is
                    // synced to it.
                    this.scrollX = this.game.getView().scrollX >> 10;
                }
                else
                {
                    this.scrollX = x << 4;
                }
                this.game.getView().scrollToX( this.scrollX << 10 );
                this.game.getBackdrop().setScroll( this.scrollX );
                // A horizontal scroll is treated as done at once, so this command finishes on its
                // first run.
                this.scrollDone = true;
                break;
            default:
                break;
            }
        }

        if ( this.scrollDone )
        {
            this.scrolling = false;
            this.scrollDone = false;
            return true;
        }
        return false;
    }

    /**
     * Refresh the view and the backdrop.
     *
     * @return always true in order to advance to next command
     */
    public final boolean refresh()
    {
        this.game.getView().refresh();
        this.game.getBackdrop().resetState();
        return true;
    }

    /**
     * Display texts and exit when done.
     *
     * @param index icon shown beside the text
     * @param label title line
     * @param msg   message text
     * @return true only when the text is actually finished
     */
    public final boolean showText( int index, String label, String msg )
    {
        if ( !this.textActive )
        {
            // Layout runs only on the first run of the command. Later runs just wait for drawText
            // to set scriptfinished.
            layout( 0, index, label, msg );
        }

        if ( this.scriptfinished )
        {
            this.scriptfinished = false;
            this.textActive = false;
            return true;
        }

        return false;
    }

    /**
     * Set the text layout.
     *
     * @param mode  0 for the dialog box at the bottom, 1 for a centred title
     * @param flag  icon shown beside the text
     * @param n1    the title line
     * @param n2    the message text
     */
    private void layout( int mode, int flag, String n1, String n2 )
    {
        this.layoutMode = mode;
        switch ( this.layoutMode )
        {
        case 0:
            // The text starts 12 pixels below the top of the box, which occupies stepSize *
            // stepCount pixels at the bottom. With 26 * 2 = 52 that is 320 - 52 + 12 = 280.
            this.textY = 320 - stepSize * stepCount + 12;
            // Only -1, 0, 1 and 2 are kept as the icon. Any other value becomes -2, which draws
            // nothing.
            if ( ( flag >= -1 ) && ( flag < 3 ) )
            {
                this.icon = flag;
            }
            else
            {
                this.icon = -2;
            }
            this.textX = 16;
            break;
        case 1:
            // A centred title box is halfStepSize * stepCount high above the middle of the screen.
            this.textY = 160 - halfStepSize * stepCount + 12;
            if ( flag > 0 )
            {
                this.textX = 48;
                this.icon = flag;
            }
            else
            {
                this.textX = 16;
                this.icon = -1;
            }
            break;
        default:
            break;
        }

        this.title = n1;
        this.message = n2;
        this.textPhase = 0;
        this.textActive = true;
        // The text keeps a 16-pixel margin on the right. With textX 16 the width is 208.
        this.textWidth = 240 - 16 - this.textX;

    }

    /**
     * Split a text into lines that fit the given width.
     *
     * @param label         input text
     * @param font          the text's font
     * @param maxLabelWidth maximum line width in pixels
     * @return the wrapped lines
     */
    public static String[] wrapText( String label, Font font, int maxLabelWidth )
    {
        // Null input gives null instead of an empty array.
        if ( label == null )
        {
            return null;
        }

        int end;
        int width = 0;

        // One character width is held back. The result must stay above zero, because it divides
        // the total width below.
        maxLabelWidth -= TombGame.charWidth;

        int maxRows = label.length();
        int lineWidth = font.substringWidth( label, 0, maxRows );

        // The first guess of the line count is the total width divided by the line width, plus
        // one. Unused slots are trimmed at the end.
        String[] buffer = new String[( lineWidth / maxLabelWidth ) + 1 ];
        int line = 0;

        int begin = 0;
        end = 0;

        while ( end <= maxRows )
        {

            // The substring grows by one character until it reaches the width or the end of the
            // text. The character that overflowed is left out of the line.
            do
            {
                width = font.substringWidth( label, begin, end - begin );

                end++;

            }
            while ( ( width < maxLabelWidth ) && ( end <= maxRows ) );

            buffer[line] = label.substring( begin, end - 1 );

            // The next line starts at the left-out character.
            begin = end - 1; // rewind
            line++;
        }

        // Lines are copied into an array of exactly the used length, so callers can rely on
        // length.
        if ( line < buffer.length )
        {
            String[] lines = new String[line];
            for ( int l = 0; l < line; l++ )
            {
                lines[l] = buffer[l];
            }

            return lines;
        }

        return buffer;
    }

    /**
     * Display the text page by page, turning pages on key presses.
     *
     * @param g graphics
     */
    public final void drawText( Graphics g )
    {
        if ( !this.textActive )
        {
            return;
        }

        switch ( this.textPhase )
        {
        case 0:
            // Wrapping happens once per text on the first draw. This frame draws only the title
            // and icon, and the lines appear from the next frame.
            this.lines = wrapText( this.message, g.getFont(), this.textWidth );
            this.firstLine = 0;
            drawTitle( g ); // When exists
            drawIcon( g );
            this.textPhase++;
            return;
        case 1:
            drawTitle( g );
            drawIcon( g );

            g.setClip( 0, 0, 240, 320 );
            for ( int i = this.firstLine; ( ( i < ( this.firstLine + this.linesPerPage ) ) && ( i < this.lines.length ) ); i++ )
            {
                // State 30 draws the text at a fixed height of 256 plus the bank height, in place
                // of the box layout.
                if( this.game.canvas.screenState == 30 )
                {
                    Painter.drawText(
                            g,
                            this.lines[i],
                            this.textX,
                            256 + this.game.canvas.gameHost.fontHeight + ( ( i - this.firstLine ) * ( 2 + this.game.getView().fontHeight ) ),
                            0,
                            textColor,
                            20 );
                }
                else
                {
                    Painter.drawText(
                            g,
                            this.lines[i],
                            this.textX,
                            this.textY + ( ( i - this.firstLine ) * ( 2 + this.game.getView().fontHeight ) ),
                            0,
                            textColor,
                            20 );
                }
            }

            // Pages turn only in states 5 and 30. In any other state the text stays on its page.
            if ( this.game.canvas.screenState != 5 )
            {
                if( this.game.canvas.screenState != 30 )
                {
                    return;
                }
            }

            ImageBank input = this.game.getCanvas().gameHost;
            switch ( ImageBank.getKey() )
            {
            // Key 16 turns the page. The key is cleared first so that one press turns only one
            // page.
            case 16:
                input.releaseKeys();
                this.firstLine += this.linesPerPage;
                // Past the last page: stay on it and report the text as finished.
                if ( this.firstLine >= this.lines.length )
                {
                    this.firstLine -= this.linesPerPage;
                    this.scriptfinished = true;
                }

                break;
            default:

                break;
            }
        default:
            break;
        }
    }

    /**
     * Draw the title line of the box.
     */
    private void drawTitle( Graphics g )
    {
        if ( this.title == null )
        {
            return;

        }

        g.setClip( 0, 0, 240, 320 );

        // State 30 puts the title and frame at fixed heights. In other states they sit above the
        // bottom box.
        if(this.game.canvas.screenState == 30)
        {
            Painter.drawText( g, this.title, 240 / 2, 258 + 3 - this.game.canvas.gameHost.fontHeight, 0, textColor, 17 );

            this.game.canvas.drawSelectorArrows( g, 261 - this.game.canvas.gameHost.fontHeight, ( TombGame.charWidth << 1 ) + 5 );
        }
        else
        {
            Painter.drawText( g, this.title, 240 / 2, 320 - ( stepSize * stepCount ) - this.game.canvas.gameHost.fontHeight - 2, 0, textColor, 17 );
            this.game.canvas.drawSelectorArrows( g, 320 - ( stepSize * stepCount ) - ( this.game.canvas.gameHost.fontHeight / 2 ) - 9 - 1, ( TombGame.charWidth << 1 ) + 5 );
        }
    }

    /**
     * Draw the icon beside the text.
     */
    private void drawIcon( Graphics g )
    {

        g.setClip( 0, 0, 240, 320 );
        switch ( this.icon )
        {
        case -2:
            /* do nothing */
            break;
        case -1:

            if ( this.layoutMode == 0 )
            {
                if( this.game.canvas.screenState == 30 )
                {
                    // Anchor 8 + 32 is right | bottom.
                    g.drawImage( ImageBank.images[11], 250, 266, 8 + 32 );
                }
                else
                {
                    g.drawImage( ImageBank.images[11], 250, 320 - ( stepSize * stepCount ) + 5, 8 + 32 );
                }
            }

            break;
        case 0:
            // Images 5 to 7 correspond to icons 0 to 2. Icon 0 is drawn anchored left | bottom at
            // x 0, and icons 1 and 2 right | bottom at x 250.
            g.drawImage( ImageBank.images[this.icon + 5], 0, 320 - ( stepSize * stepCount ) + 5, 4 + 32 );
            break;
        case 1:
        case 2:
            g.drawImage( ImageBank.images[this.icon + 5], 250, 320 - ( stepSize * stepCount ) + 5, 8 + 32 );
            break;
        default:

            // Values of 3 or more, which only a title layout can set, are drawn from the sprite
            // set and centred vertically on the screen.
            if ( this.icon > 0 )
            {
                this.game.canvas.frameSprite.draw( g, 16, 160 - ( this.game.canvas.frameSprite.getFrameHeight( this.icon ) / 2 ), this.icon );
            }
            break;
        }
    }

    /**
     * Activates the entity and exit.
     *
     * @param index entity index
     * @return true always in order to advance to next command
     */
    public final boolean activate( int index )
    {
        this.game.getEntity( index ).activate();
        return true;
    }

    /**
     * Display title and exit when done.
     *
     * @param index icon shown beside the title
     * @param mode  title text
     * @return true only when the text is actually finished
     */
    public final boolean showTitle( int index, String mode )
    {
        if ( !this.textActive )
        {
            layout( 1, index, null, mode );
        }

        if ( this.scriptfinished )
        {
            this.scriptfinished = false;
            this.textActive = false;
            return true;
        }

        return false;
    }

    /**
     * Set speed mode.
     *
     * @param index the new speed value
     * @return true always in order to advance to next command
     */
    public final boolean setSpeed( int index )
    {
        TombGame.speed = index;
        return true;
    }

    /**
     * Execute a game action.
     *
     * @param mode       action to execute
     * @param character  entity index or action argument
     * @param x_row      second action argument
     * @param y_x        unused
     * @param y_y        unused
     * @return true if the action is known
     */
    public final boolean execute( int mode, int character, int x_row, int y_x, int y_y )
    {
        switch ( mode )
        {
        case 0:
            this.game.items.add( character, 1 );
            return true;
        case 1:
            GameState.fadeOut = true;
            return true;
        case 2:
        {
            // Any argument below 30 loads level 30. Otherwise the next level is loaded.
            if( character < 30 )
            {
                this.game.loadLevel( 30 );
            }
            else
            {
                this.game.loadNext();
            }
            return true;
        }
        case 3:
            this.game.getView().freeze();
            return true;
        case 4:
            this.game.getView().unfreeze();
            return true;
        case 5:
            this.game.items.add( character, -1 );
            return true;
        case 6:
            Avatar player = (Avatar)this.game.getEntity( character );
            switch ( x_row )
            {
            case 0:
                player.hide();
                break;
            case 1:
                player.show();
                break;
            }
            return true;
        case 7:
            TombGame.soundOn = false;
            this.game.updateSound();
            return true;
        case 8:
            this.game.resetState();
            return true;
        case 9:
            this.game.clearAll();
            return true;
        case 10:
            PushBox box;
            (box = (PushBox)this.game.getEntity( character )).setMode( x_row );
            return true;
        case 11:
            Mechanism mechanism;
            (mechanism = (Mechanism)this.game.getEntity( character )).trigger( x_row );
            return true;
        case 12:
            Avatar lara;
            ( lara = (Avatar)this.game.getEntity( character ) ).resetPosition();
            return true;
        case 13:
            // The save point is the focus entity's position shifted right by 14, from fixed point
            // to tiles.
            this.game.setSavePoint( this.game.getFocusEntity().posX >> 14,
                        this.game.getFocusEntity().posY >> 14 );
            return true;
        case 14:
            this.game.getCanvas().screenState = 35;
            return true;
        case 15:
            Avatar enemy = (Avatar)this.game.getEntity( character );
            // The enemy gets action 0 when the player is to its right, and Integer.MIN_VALUE when
            // not.
            if ( this.game.getPlayer().posX > enemy.posX )
            {
                enemy.setAction( 0 );
            }
            else
            {
                enemy.setAction( Integer.MIN_VALUE );
            }
            return true;
        case 16:
            TombGame.saveValue = this.game.canvas.profileSlot.profile[0];
            if (TombGame.saveValue == 0)
            {
            	this.game.canvas.screenState = 51;
            }
            return true;
        }

        return false;
    }

    /**
     * Resolve a named value; "ingle" gives the view's current column.
     *
     * @param label the value's name
     * @return the value, or -1 if the name is unknown
     */
    public final int indexOfSingle( String label )
    {

        String el;
        // This is the inverse of the mode 0 scroll. For example, scrollX 40960 gives ((40 + 120)
        // >> 4) = 10.
        if ( ( el = "ingle" ).compareTo( label ) == 0 )
        {
            int aer = ( ( ( this.game.getView().scrollX >> 10 ) + 120 ) >> 4 );
            return aer;
        }
        return -1;
    }

    /**
     * Pause the play-back.
     */
    public final boolean pause()
    {
        this.game.canvas.soundPlayer.stop();
        this.game.canvas.soundPlayer.play( 2, -1 );
        this.game.canvas.soundMode = 2;
        return true;
    }

    /**
     * Resume the play-back.
     */
    public final boolean resume()
    {
        this.game.canvas.soundPlayer.stop();
        this.game.canvas.soundPlayer.play( 1, -1 );
        this.game.canvas.soundMode = 1;
        return true;
    }

    /**
     * Raise a flag on the game context.
     */
    public final boolean handleEvent( int eventType )
    {
        switch ( eventType )
        {
        case 0:
            this.game.eventFlag = true;
            return true;
        }
        return false;
    }

    /**
     * Pass an entity of the loaded scene to the game context.
     *
     * @param gID entity index
     */
    public final boolean selectGroup( int gID )
    {
        this.game.select( this.game.getEntity( gID ) );
        return true;
    }

    /**
     * Start the transition effect of the box.
     *
     * @param mode  animation mode
     * @param step  number of steps
     * @param y     distance per step
     * @param id    unused
     *
     */
    private void startEffect( int mode, int step, int y, int id )
    {
        // Asking for the mode that is already set does nothing. advance calls this on every
        // command, so this check keeps the transition from restarting.
        if ( this.effectMode == mode )
        {
            return;
        }
        if ( this.effectActive )
        {
            reset();
        }

        // A new transition starts only after the previous one has reached its end, when
        // paintEffect sets effectReady.
        if ( this.effectReady )
        {
            this.effectMode = mode;
            this.effectSprite = 41;
            this.effectSteps = step;
            this.effectDistance = y;
            this.effectActive = true;
            this.effectReady = false;
            this.fillColor = 0;
            switch ( this.effectMode )
            {
            // Mode 3 opens from the screen centre (y 160). Modes 1 and 2 work from both screen
            // edges, with bit 30 set in the sprite flags.
            case 3:
                this.effectFlags = 0;
                effectTop = 160;
                effectBottom = 160;
                break;
            case 2:
                this.effectFlags = 1 << 30;
                effectTop = 0;
                effectBottom = 320;

                break;
            case 1:
                this.effectFlags = 1 << 30;
                effectTop = 0;
                effectBottom = 320;
                break;
            }
        }
    }

    /**
     * Reset animation states.
     */
    private void reset()
    {
        // effectReady is cleared as well, so no new transition can start until paintEffect
        // finishes running this one down.
        this.effectActive = false;
        this.effectReady = false;
    }

    /**
     * Paint the transition effect of the box.
     *
     * @param g graphics
     */
    protected final void paintEffect( Graphics g )
    {
        // Only the transition sprite 41 set by startEffect is painted. Until then nothing is
        // drawn.
        if ( this.effectSprite != 41 )
        {
            return;
        }

        if ( this.effectActive )
        {
            if ( ++this.progress >= this.effectSteps )
            {
                // overshoot records whether progress had passed effectSteps before it was clamped.
                if ( this.progress > this.effectSteps )
                {
                    this.overshoot =  true ; //overshoot
                }
                else
                {
                    this.overshoot =  false ; //regular
                }

                this.progress = this.effectSteps;
                this.effectReady = true;
            }
        }
        else
        {
            switch ( this.effectMode )
            {
            case 3:
                // Mode 3 stops at 1 before counting down to 0, while the other modes also draw
                // step 0. The last drawn step is kept in lastProgress.
                if (--this.progress <= 0)
                {
                    this.progress = 0;
                    this.effectReady = true;
                    return;

                }
                break;
            default:
                if (--this.progress < 0)
                {
                    this.progress = 0;
                    this.effectReady = true;
                    return;

                }
                break;
            }
            lastProgress = this.progress;
        }
        int capByte = 5;
        switch ( this.effectMode )
        {
        case 3:
            // The band is centred on y 160 and twice the offset high, less 5 pixels at each edge.
            // With a negative step it grows as progress rises.
            Painter.fillRect( g, 0, effectTop + ( this.progress * this.effectDistance ) + capByte, 240, ( this.progress * -this.effectDistance << 1 ) - ( capByte << 1 ), this.fillColor );
            break;

        case 2:
            Painter.fillRect( g, 0, effectBottom + ( this.progress * -this.effectDistance ) + capByte, 240, this.progress * this.effectDistance, this.fillColor );
            break;

        case 1:
            Painter.fillRect( g, 0, effectTop, 240, ( this.progress * this.effectDistance ) - capByte, this.fillColor );
            Painter.fillRect( g, 0, effectBottom + ( this.progress * -this.effectDistance ) + capByte, 240, this.progress * this.effectDistance, this.fillColor );
            break;
        }
        // Mode 2 has no top sprite. The bottom sprite pair is drawn with bit 30 toggled.
        if ( this.effectMode != 2 )
        {
            // Each sprite is drawn twice, once with bit 31 added and once without.
            this.game.canvas.frameSprite.draw( g, 120, effectTop + ( this.progress * this.effectDistance ), this.effectSprite | this.effectFlags | 0x80000000 );
            this.game.canvas.frameSprite.draw( g, 120, effectTop + ( this.progress * this.effectDistance ), this.effectSprite | this.effectFlags );
        }

        this.game.canvas.frameSprite.draw( g, 120, effectBottom + ( this.progress * -this.effectDistance ), ( this.effectSprite | ( this.effectFlags | 0x80000000 ) ^ 0x40000000 ) );
        this.game.canvas.frameSprite.draw( g, 120, effectBottom + ( this.progress * -this.effectDistance ), this.effectSprite | ( this.effectFlags ^ 0x40000000 ) );
    }

    /**
     * The last progress of a closing transition.
     */
    public static int lastProgress;

}
