/*
 * Runs a loaded cutscene script and draws what its current instruction needs. update walks the
 * instruction list and passes this object to each instruction's check method, moving on only when
 * check returns true, so one instruction is retried on later calls until it completes. Step
 * methods such as moveTo, scrollTo, showDialog and showMessage return false until their flag is
 * set and then clear it. drawAction, called while painting, sets the camera and scene flags, and
 * paintDialog pages through text on key 16. A curtain of fills and bar frames is started by update
 * and animated by paintTransition; play resumes only after the curtain has retracted.
 */
package com.obvilio.actor;

import com.obvilio.game.GameComponent;

import java.util.Vector;

import com.obvilio.engine.GameEngine;
import script.Conjunction;
import com.obvilio.util.GraphicsUtil;
import script.Instruction;
import script.ScriptLoader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageBox
{
	
    private ScriptLoader script;
    Instruction currentAction;
    /**
     * Children of the last type 14 instruction. drawAction draws each of them, so update must have
     * stored them before such an instruction is drawn.
     */
    private Vector pendingActions;
    private int actionIndex;
    /**
     * These are static, so each new MessageBox overwrites the cell sizes for every instance.
     */
    private static int cellHeight = 15;
    private static int cellWidth = 20;
    private static int scaleFactor = 2;
    private GameWorld game;
    /**
     * Set when update meets a type 14 instruction and cleared when drawAction draws a type 15 one;
     * while it is set, a later type 14 does not replace pendingActions.
     */
    private boolean waitingForInput;
    /**
     * cameraStarted and cameraDone bracket one moveTo step: started on the first call, done when
     * drawAction sees the target actor finish.
     */
    private boolean cameraStarted;
    private boolean cameraDone;
    private int targetIndex;
    /**
     * sceneStarted and sceneDone bracket one scrollTo step in the same way, with completion
     * reported by drawAction once the view is stationary.
     */
    private boolean sceneStarted;
    private boolean sceneDone;
    private int cameraX;
    private int cameraY;
    private int textWidth;
    private int textX;
    private int textY;
    /**
     * Number of wrapped lines shown per dialog page.
     */
    private int pageSize = 2;
    private String[] lines;
    private String textSource;
    private String title;
    private int pageStart;
    private int buttonType;
    private boolean dialogActive;
    /**
     * Set by paintDialog when a key press pages past the last line; showDialog and showMessage
     * clear it when they report completion.
     */
    public boolean finished;
    /**
     * 0 means the text still has to be wrapped, and 1 means it is shown and accepting input.
     */
    private int stage;
    /**
     * 0 for the bottom dialog opened by showDialog, 1 for the centred message opened by
     * showMessage.
     */
    private int mode;
    // top edge of the transition
    private int helpOffset;
    // bottom edge of the transition
    private int returnState;
    // number of transition steps
    private int frameCount;
    // distance moved per transition step
    private int stateTimer;
    /**
     * Set to 41 by startTransition. paintTransition draws nothing until then and ORs this value
     * into every bar frame id.
     */
    private int leavingFlag;
    // frame flags of the transition bars
    private int saveSlot1;
    // fill colour of the transition
    private int saveSlot2;
    // transition type
    private int saveSlot3;
    // current transition step
    private int textParams;
    protected boolean transitionStarted;
    protected boolean transitionDone;
    /**
     * Set when the step counter was already past frameCount as a new transition finished, which
     * happens when a shorter transition follows a longer one without full retraction.
     */
    protected boolean transitionOvershoot;
    public static int textColor = 7923455;
    /**
     * Mirrors the current step only while the curtain is retracting.
     */
    public static int transitionProgress;

    public MessageBox(GameWorld game)
    {
        this.game = game;
        // The shift binds after the addition, so this is 24 + 2 * (fontHeight + 2). With
        // fontHeight 12 that is 52, which gives cellWidth 26 / 2 = 13 and cellHeight 52 / 2 = 26.
        int tileWidth = 24 + (game.getViewState().fontHeight + 2 << 1);
        tileWidth /= 2;
        int tileHeight = 24 + (game.getViewState().fontHeight + 2 << 1);
        cellWidth = tileWidth / scaleFactor;
        cellHeight = tileHeight / scaleFactor;
    }

    public final void start(String text, int index)
    {
        script = new ScriptLoader(text, index, this);
        script.load();
        actionIndex = 0;
        // Clearing the current transition type lets the first update start a fresh curtain, since
        // startTransition ignores a repeat of the type in use.
        saveSlot3 = 0;
        textParams = 0;
        transitionStarted = false;
        // Marking the transition done with none started lets startTransition proceed straight away
        // instead of waiting for a retraction.
        transitionDone = true;
    }

    public final void update()
    {
        try
        {
            // Several instructions can complete in one call, because the loop continues as long as
            // each check returns true.
            while(actionIndex < script.instructions.size())
            {
                currentAction = (Instruction)script.instructions.elementAt(actionIndex);
                switch(currentAction.getType())
                {
                case 14: // '\016'
                    if(!waitingForInput)
                    {
                        pendingActions = ((Conjunction)currentAction).children;
                        waitingForInput = true;
                    }
                    break;
                }
                // Instruction type 11 wants the mid-screen curtain and any other type wants the
                // top and bottom bars. Calling startTransition every pass is harmless, because it
                // returns at once when that type is already current.
                switch(currentAction.getType())
                {
                case 11: // '\013'
                    startTransition(3, scaleFactor, -cellWidth, 0);
                    if(game.getActor(0) != null)
                        game.getActor(0).endCameraAnim();
                    break;
                default:
                    startTransition(1, scaleFactor, cellHeight, 0);
                    break;
                }
                // No instruction is checked until its curtain has fully drawn in.
                if(transitionStarted && transitionDone)
                {
                    if(currentAction.check(this))
                        actionIndex++;
                    else
                        break;
                    continue;
                }
                break;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Once the script is exhausted, resetTransition makes paintTransition retract the curtain,
        // which sets transitionDone again. On the next update, started is false and done is true,
        // so returnToPlay fires only after the bars are gone.
        if(actionIndex >= script.instructions.size())
        {
            if(!transitionStarted && transitionDone)
                game.returnToPlay(0);
            resetTransition();
            if(game.getActor(0) != null)
                game.getActor(0).endCameraAnim();
        }
    }

    public final void drawAction(Graphics g, Instruction action, boolean curtainOnly)
    {
        if(action == null)
            return;
        // The full 240 by 320 screen is the clip for everything drawn here.
        g.setClip(0, 0, 240, 320);
        switch(action.getType())
        {
        // Types 0 and 3 only raise the completion flags that moveTo and scrollTo wait for; they
        // draw nothing themselves.
        case 0: // '\0'
            if(game.getActor(targetIndex).isFinished())
                cameraDone = true;
            break;

        case 3: // '\003'
            if(game.getViewState().isStationary())
                sceneDone = true;
            break;

        case 6: // '\006'
        case 11: // '\013'
            paintDialog(g);
            break;

        case 15: // '\017'
            waitingForInput = false;
            break;

        // A group draws each child in turn through this method, so nested groups recurse.
        case 14: // '\016'
            Graphics g2 = g;
            for(int i = 0; i < pendingActions.size(); i++)
                drawAction(g2, (Instruction)pendingActions.elementAt(i), false);

            break;
        }
        // In screen state 5 all pending keys are dropped after drawing, after paintDialog has had
        // its chance to read them.
        if(game.screen.screenState == 5)
            game.getSession().engine.clearKeys();
    }

    public final boolean moveTo(int id, int cellX, int cellY)
    {
        // The move is issued only once per step, converting cells to fixed point by shifting left
        // 14; cell 3 becomes 49152.
        if(!cameraStarted)
        {
            cameraStarted = true;
            targetIndex = id;
            game.getActor(id).setPosition(cellX << 14, cellY << 14);
        }
        if(cameraDone)
        {
            cameraStarted = false;
            cameraDone = false;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * The frame flags are applied directly, and true is returned even when setting them throws, so
     * the script never stalls here.
     */
    public final boolean applyEffect(int actorId, int effectId)
    {
        Sprite sprite = game.getActor(actorId);
        try
        {
            sprite.setFrameFlags(effectId);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Every visible entry whose type matches is visited, and the method always reports completion.
     */
    public final boolean setFlagsByType(int enable, int type)
    {
        for(int i = 0; i < game.getVisibleList().length; i++)
            if(game.getVisibleList()[i] != null && game.getVisibleList()[i].type == type)
            {
                // Only types 1, 3 and 8 are cast to GameComponent. An enable of 1 pauses them and
                // any other value resumes them.
                switch(game.getVisibleList()[i].type)
                {
                case 1: // '\001'
                case 3: // '\003'
                case 8: // '\b'
                    if(enable == 1)
                        ((GameComponent)game.getVisibleList()[i]).setPaused(true);
                    else
                        ((GameComponent)game.getVisibleList()[i]).setPaused(false);
                    break;

                default:
                    break;
                }
            }

        return true;
    }

    public final boolean scrollTo(int scrollType, int targetX, int targetY)
    {
        // The scroll target is set once per step and left alone on later calls until the step
        // completes.
        if(!sceneStarted)
        {
            sceneStarted = true;
            switch(scrollType)
            {
            default:
                break;

            // Type 1 pans horizontally only. A targetX of 0 keeps the current camera column
            // converted to pixels, and any other value is a cell times 16. The range is locked at
            // that column and the step completes on this same call.
            case 1: // '\001'
                if(targetX == 0)
                    cameraX = game.getViewState().cameraX >> 10;
                else
                    cameraX = targetX << 4;
                game.getViewState().setTargetX(cameraX << 10);
                game.getCamera().lockRange(cameraX);
                sceneDone = true;
                break;

            case 0: // '\0'
                // This centres the view on a cell: the shift binds last, so this is ((targetX *
                // 16) - 120) << 10. For targetX 10 that is (160 - 120) << 10 = 40960. Completion
                // waits for drawAction to see the view stop.
                cameraX = (targetX << 4) - 240 / 2 << 10;
                cameraY = (targetY << 4) - 320 / 2 << 10;
                game.getViewState().setTarget(cameraX, cameraY);
                break;
            }
        }
        if(sceneDone)
        {
            sceneStarted = false;
            sceneDone = false;
            return true;
        } else
        {
            return false;
        }
    }

    public final boolean endScene()
    {
        game.getViewState().clearTargetLocks();
        game.getCamera().unlockRange();
        return true;
    }

    public final boolean showDialog(int buttons, String text, String label)
    {
        if(!dialogActive)
            openDialog(0, buttons, text, label);
        if(finished)
        {
            finished = false;
            dialogActive = false;
            return true;
        } else
        {
            return false;
        }
    }

    private void openDialog(int type, int buttons, String text, String label)
    {
        mode = type;
        switch(mode)
        {
        case 0: // '\0'
            // With the constructor example where cellHeight is 26, the text starts at 320 - 52 +
            // 12 = 280. A button value outside -1 to 2 becomes -2, which drawButtons draws nothing
            // for.
            textY = 320 - cellHeight * scaleFactor + 12;
            if(buttons >= -1 && buttons < 3)
                buttonType = buttons;
            else
                buttonType = -2;
            textX = 16;
            break;

        case 1: // '\001'
            textY = 160 - cellWidth * scaleFactor + 12;
            // A positive button value in the centred message indents the text to 48 to leave room
            // for the graphic drawButtons draws at x 16; otherwise no button is used.
            if(buttons > 0)
            {
                textX = 48;
                buttonType = buttons;
            } else
            {
                textX = 16;
                buttonType = -1;
            }
            break;
        }
        title = text;
        textSource = label;
        stage = 0;
        dialogActive = true;
        // With textX 16 the wrap width is 208, and with 48 it is 176.
        textWidth = 224 - textX;
    }

    public final String[] wrapText(String s, Font f, int width)
    {
        // A null string gives null, and an empty string gives one empty line.
        if(s == null)
            return null;
        // Each line keeps the character that first reaches the limit, so the limit is first
        // reduced by one character width to keep lines inside the box.
        width -= GameScreen.charWidth;
        int max = s.length();
        int fullWid = f.substringWidth(s, 0, max);
        // The slot count estimates lines from the full text width, and the array is trimmed to the
        // lines actually produced at the end.
        String temp[] = new String[(fullWid / width) + 1];
        int i = 0;
        int start = 0;
        int end = 0;
        int wid = 0;
        while(end <= max)
        {
            // The end index grows until the text from start reaches the width or runs past the
            // string. The line then ends just before the final increment, and the next line starts
            // there.
            do
            {
                wid = f.substringWidth(s, start, end - start);
                end++;
            }
            while(wid < width && end <= max);
            temp[i] = s.substring(start, end - 1);
            start = end - 1;
            i++;
        }

        if(i < temp.length)
        {
            String fin[] = new String[i];
            for(int j = 0; j < i; j++)
                fin[j] = temp[j];

            return fin;
        } else
        {
            return temp;
        }
    }

    public final void paintDialog(Graphics g)
    {
        if(!dialogActive)
            return;
        switch(stage)
        {
        // Wrapping is done once, on the first paint after openDialog, using the font currently set
        // on the graphics.
        case 0: // '\0'
            lines = wrapText(textSource, g.getFont(), textWidth);
            pageStart = 0;
            drawTitle(g);
            drawButtons(g);
            stage++;
            return;

        case 1: // '\001'
            drawTitle(g);
            drawButtons(g);
            Graphics g2 = g;
            g2.setClip(0, 0, 240, 320);
            // In screen state 30 the lines sit at a fixed baseline of 256 plus the font height;
            // otherwise they start at textY. Each following line is the font height plus 2 lower.
            for(int i = pageStart; i < pageStart + pageSize && i < lines.length; i++)
                if(game.screen.screenState == 30)
                    GraphicsUtil.drawShadowedText(g2, lines[i], textX, 256 + game.screen.engine.fontHeight + (i - pageStart) * (2 + game.getViewState().fontHeight), 0, textColor, 20);
                else
                    GraphicsUtil.drawShadowedText(g2, lines[i], textX, textY + (i - pageStart) * (2 + game.getViewState().fontHeight), 0, textColor, 20);

            // Input is read only in screen states 5 and 30.
            if(game.screen.screenState != 5 && game.screen.screenState != 30)
                return;
            GameEngine engine = game.getSession().engine;
            switch(engine.pollKey())
            {
            case 16: // '\020'
                engine.clearKeys();
                // Key 16 turns the page. When that runs past the end, the page steps back so the
                // last page stays visible while finished is raised. With 5 lines, pages start at
                // 0, 2 and 4, and a press at 4 gives 6, which is back to 4 and finished.
                pageStart += pageSize;
                if(pageStart >= lines.length)
                {
                    pageStart -= pageSize;
                    finished = true;
                }
                return;
            }
            return;
        }
    }

    private void drawTitle(Graphics g)
    {
        // showMessage opens with a null title, so its message has no title line.
        if(title == null)
            return;
        g.setClip(0, 0, 240, 320);
        if(game.screen.screenState == 30)
        {
            // Anchor 17 is the MIDP combination of horizontal centre and top, so the title is
            // centred on x 120.
            GraphicsUtil.drawShadowedText(g, title, 120, 261 - game.screen.engine.fontHeight, 0, textColor, 17);
            game.screen.drawCornerMarks(g, 261 - game.screen.engine.fontHeight, (GameScreen.charWidth << 1) + 5);
        } else
        {
            GraphicsUtil.drawShadowedText(g, title, 120, 320 - cellHeight * scaleFactor - game.screen.engine.fontHeight - 2, 0, textColor, 17);
            game.screen.drawCornerMarks(g, 320 - cellHeight * scaleFactor - game.screen.engine.fontHeight / 2 - 9 - 1, (GameScreen.charWidth << 1) + 5);
        }
    }

    private void drawButtons(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        // Value -1 draws images[11] only in the bottom dialog; 1 and 2 draw images[6] and [7]
        // anchored bottom right, and 0 draws images[5] bottom left. The default branch draws only
        // for values of 3 or more, which only showMessage can set.
        switch(buttonType)
        {
        case -1: 
            if(mode == 0)
            {
                if(game.screen.screenState == 30)
                    g.drawImage(GameEngine.images[11], 250, 266, 32 | 8);
                else
                    g.drawImage(GameEngine.images[11], 250, 320 - cellHeight * scaleFactor + 5, 32 | 8);
            }
            break;

        case 1: // '\001'
        case 2: // '\002'
            g.drawImage(GameEngine.images[buttonType + 5], 250, 320 - cellHeight * scaleFactor + 5, 32 | 8);
            break;

        case 0: // '\0'
            g.drawImage(GameEngine.images[buttonType + 5], 0, 320 - cellHeight * scaleFactor + 5, 32 | 4);
            break;

        default:
            if(buttonType > 0)
                game.screen.FontRenderer.draw(g, 16, 320 / 2 - game.screen.FontRenderer.nextRandomBelow(buttonType) / 2, buttonType);
            break;
        }
    }

    public final boolean deactivate(int id, int param)
    {
        game.getActor(id).dieWithEffect();
        return true;
    }

    /**
     * id is the button value passed to openDialog, and the same finished handshake as showDialog
     * applies.
     */
    public final boolean showMessage(int id, int unused, String label)
    {
        if(!dialogActive)
            openDialog(1, id, null, label);
        if(finished)
        {
            finished = false;
            dialogActive = false;
            return true;
        } else
        {
            return false;
        }
    }

    public final boolean setVolume(int unused0, int vol, int unused1, int unused2, int unused3)
    {
        // The vol value is stored in GameScreen.difficulty, and the step always completes.
        GameScreen.difficulty = vol;
        return true;
    }

    /**
     * The op code selects one world change, each returning true at once. An unknown op returns
     * false. Several cases cast the actor at index a to a specific class.
     */
    public final boolean runCommand(int op, int a, int b, int c, int s)
    {
        switch(op)
        {
        case 0: // '\0'
            game.itemBar.addItem(a);
            return true;

        case 5: // '\005'
            game.itemBar.removeItem(a);
            return true;

        case 3: // '\003'
            game.getViewState().lockYToCurrent();
            return true;

        case 4: // '\004'
            game.getViewState().unlockY();
            return true;

        case 8: // '\b'
            game.pause(a);
            return true;

        case 9: // '\t'
            game.resume();
            return true;

        case 7: // '\007'
            GameScreen.optionFlag = false;
            game.clearEffects();
            return true;

        case 1: // '\001'
            Player.hasKey = true;
            return true;

        case 2: // '\002'
            // Values below 30 switch the screen into state 30, the layout paintDialog and
            // drawTitle handle separately.
            if(a < 30)
                game.screen.switchState(30);
            else
                game.getEngine().stopAnimation();
            return true;

        case 10: // '\n'
            GameComponent actor = (GameComponent)game.getActor(a);
            actor.onPointer(b, c, s);
            return true;

        case 11: // '\013'
            Hero activator = (Hero)game.getActor(a);
            activator.push(b, c, s);
            return true;

        case 12: // '\f'
            PlayerActor player = (PlayerActor)game.getActor(a);
            player.activateSpecial();
            return true;

        case 13: // '\r'
            game.setFocusPosition(game.getFocus().xFixed >> 14, game.getFocus().yFixed >> 14);
            return true;

        case 14: // '\016'
            game.getSession().screenState = 35;
            return true;

        case 6: // '\006'
            PlayerActor playerAction = (PlayerActor)game.getActor(a);
            switch(b)
            {
            case 0: // '\0'
                playerAction.beginAim();
                break;

            case 1: // '\001'
                playerAction.endAim();
                break;
            }
            return true;

        case 15: // '\017'
            PlayerActor ref = (PlayerActor)game.getActor(a);
            // The actor at index a gets frame 0 when the player is to its right, and the same
            // frame with the top bit set otherwise.
            if(game.getPlayer().xFixed > ref.xFixed)
                ref.setFrame(0);
            else
                ref.setFrame(0x80000000);
            return true;
        }
        return false;
    }

    public final int getCameraCell(String focusTag)
    {
        // For a matching tag this returns the cell under the screen centre: the camera in pixels
        // plus 120, divided by 16. A camera at pixel 200 gives 320 >> 4 = 20. Any other tag gives
        // -1.
        if(focusTag.compareTo("ingle") == 0)
        {
            int cameraFocus = game.getViewState().cameraX >> 10;
            int cellFocus = cameraFocus + 240 / 2 >> 4;
            return cellFocus;
        } else
        {
            return -1;
        }
    }

    public final boolean enterModeTwo(int unused)
    {
        // The key handler is reset before new keys are set, and the screen's pendingFlag records
        // which mode was entered.
        game.screen.keyHandler.reset();
        game.screen.keyHandler.setKeys(2, -1);
        game.screen.pendingFlag = 2;
        return true;
    }

    public final boolean enterModeOne()
    {
        game.screen.keyHandler.reset();
        game.screen.keyHandler.setKeys(1, -1);
        game.screen.pendingFlag = 1;
        return true;
    }

    public final boolean setSceneFlag(int flag)
    {
        // Only flag 0 is recognised, and any other value reports failure.
        switch(flag)
        {
        case 0: // '\0'
            game.pendingFlag = true;
            return true;
        }
        return false;
    }

    public final boolean useItem(int id)
    {
        game.setFocus(game.getActor(id));
        return true;
    }

    private void startTransition(int type, int start, int max, int speed)
    {
        // Repeating the type already in use changes nothing, so update can call this on every
        // pass.
        if(saveSlot3 == type)
            return;
        // A different type first sends the running curtain into retraction and waits. This method
        // returns here until paintTransition has counted the step back down and set
        // transitionDone, and then a later call sets up the new type.
        if(transitionStarted)
            resetTransition();
        if(!transitionDone)
            return;
        // The step counter is not reset, so the new curtain grows from wherever the last one
        // stopped, normally 0 after retraction.
        saveSlot3 = type;
        leavingFlag = 41;
        frameCount = start;
        stateTimer = max;
        transitionStarted = true;
        transitionDone = false;
        saveSlot2 = 0;
        switch(saveSlot3)
        {
        // Type 3 starts both edges at mid-screen; update passes a negative step, so the edges move
        // apart as the step grows. Types 1 and 2 start at the top and bottom edges and close
        // inward.
        case 3: // '\003'
            saveSlot1 = 0;
            helpOffset = 320 / 2;
            returnState = 320 / 2;
            break;

        case 1: // '\001'
            saveSlot1 = 0x40000000;
            helpOffset = 0;
            returnState = 320;
            break;

        case 2: // '\002'
            saveSlot1 = 0x40000000;
            helpOffset = 0;
            returnState = 320;
            break;
        }
    }

    /**
     * The next paintTransition call then counts the step down, and transitionDone becomes true
     * again only once it reaches zero.
     */
    private void resetTransition()
    {
        transitionStarted = false;
        transitionDone = false;
    }

    protected final void paintTransition(Graphics g)
    {
        if(leavingFlag != 41)
            return;
        // While drawing in, the step rises by one per paint until it reaches frameCount, which is
        // scaleFactor from update, so two paints by default.
        if(transitionStarted)
        {
            textParams++;
            if(textParams >= frameCount)
            {
                if(textParams > frameCount)
                    transitionOvershoot = true;
                else
                    transitionOvershoot = false;
                textParams = frameCount;
                transitionDone = true;
            }
        } else
        {
            // When retracting, type 3 finishes as soon as it reaches zero, while other types draw
            // one more frame at step 0 before finishing.
            switch(saveSlot3)
            {
            case 3: // '\003'
                textParams--;
                if(textParams <= 0)
                {
                    textParams = 0;
                    transitionDone = true;
                    return;
                }
                break;

            default:
                textParams--;
                if(textParams < 0)
                {
                    textParams = 0;
                    transitionDone = true;
                    return;
                }
                break;
            }
            transitionProgress = textParams;
        }
        switch(saveSlot3)
        {
        case 1: // '\001'
            // Type 1 fills a band from the top and one from the bottom, each the step times the
            // step size high; with cellHeight 26 at step 2 that is 52 pixels, trimmed by 5 on the
            // top band.
            GraphicsUtil.fillRectColor(g, 0, helpOffset, 240, textParams * stateTimer - 5, saveSlot2);
            GraphicsUtil.fillRectColor(g, 0, returnState + textParams * -stateTimer + 5, 240, textParams * stateTimer, saveSlot2);
            break;

        case 2: // '\002'
            GraphicsUtil.fillRectColor(g, 0, returnState + textParams * -stateTimer + 5, 240, textParams * stateTimer, saveSlot2);
            break;

        case 3: // '\003'
            // Type 3 fills between the two edges moving outward from mid-screen; the negative step
            // size makes the doubled height positive.
            GraphicsUtil.fillRectColor(g, 0, helpOffset + textParams * stateTimer + 5, 240, (textParams * -stateTimer << 1) - 10, saveSlot2);
            break;
        }
        // Type 2 has no top bar. Each bar frame is drawn twice, with and without the top bit, and
        // the bottom bar flips bit 0x40000000 relative to the top bar.
        if(saveSlot3 != 2)
        {
            game.screen.FontRenderer.draw(g, 240 / 2, helpOffset + textParams * stateTimer, leavingFlag | saveSlot1 | 0x80000000);
            game.screen.FontRenderer.draw(g, 240 / 2, helpOffset + textParams * stateTimer, leavingFlag | saveSlot1);
        }
        game.screen.FontRenderer.draw(g, 240 / 2, returnState + textParams * -stateTimer, leavingFlag | (saveSlot1 | 0x80000000) ^ 0x40000000);
        game.screen.FontRenderer.draw(g, 240 / 2, returnState + textParams * -stateTimer, leavingFlag | saveSlot1 ^ 0x40000000);
    }
}
