/*
 * Runs scripted story commands for a stage: the constructor loads a ScriptPlayer with this
 * controller, and the public boolean methods act as step handlers that return true once their
 * command has finished and false while it needs further calls. Multi-call commands keep their
 * progress in the passed ActionCommand, in its done flag and listener creature, and clear both on
 * completion so the command can be reused. A countdown is started by runScriptStep, lowered once
 * per second by update, drawn by render and read through getVariable("timer"). Wave steps use
 * chooseAction to spawn random mobs and updateWait to run an ending sequence tracked in
 * Stage.pendingCount, whose message is drawn by renderMessage through the static fadeTicks and
 * showingMessage pair.
 */
package com.obvilio.sprite;

import com.obvilio.effect.CometSwarm;
import com.obvilio.effect.ParticleField;
import com.obvilio.effect.SparkRain;
import com.obvilio.engine.AnimationSprite;
import com.obvilio.engine.GameCanvas;
import com.obvilio.script.ActionCommand;
import com.obvilio.script.ScriptPlayer;
import com.obvilio.ui.MessagePanel;
import javax.microedition.lcdui.Graphics;

public final class StoryController {

    private Stage game;
    public ScriptPlayer loader;

    /**
     * Names matched by getVariable, by index: 0 is the player's x in whole units, 1 the countdown,
     * 2 the player's hitCount.
     */
    public static final String[] queryKeys = {"x", "timer", "hp"};

    /**
     * While set, the next beginStory call resets the message box and completes instead of showing
     * new text.
     */
    public static boolean loading;
    /**
     * Records whether drawTextPage reported true for the first page of the last message.
     */
    public boolean loadSucceeded;

    /**
     * Each flag is set by handleEvent when its event number arrives and is never cleared in this
     * class.
     */
    public static boolean enteredScene3;
    public static boolean enteredScene9;
    public static boolean enteredScene10;
    public static boolean enteredScene13;
    public static boolean enteredScene15;

    /**
     * now and lastTick drive the one-second countdown ticks; waitStart and checkTime time the 8000
     * ms wait in updateWait.
     */
    private long now;
    private long lastTick;
    private long waitStart;
    private long checkTime;
    /**
     * active means a countdown started by runScriptStep is running; finishPending makes update end
     * the player's action once the countdown reaches zero.
     */
    private boolean active;
    private boolean finishPending;
    private int countdown;

    /**
     * Pool of actionType values that chooseAction samples with randomPositive(6); types 3, 7 and 9
     * each appear twice.
     */
    private static final int[] choiceCounts = {3, 3, 7, 7, 9, 9};

    /**
     * Advanced by renderMessage on every draw while showingMessage is set; updateWait's -2 stage
     * waits for it to pass 20.
     */
    private static int fadeTicks;
    private static boolean showingMessage;

    /**
     * The script is loaded at once, so Stage.sceneId must already hold the scene to play.
     */
    public StoryController(Stage game) {
        this.game = game;
        this.loader = new ScriptPlayer("/res/story.bin", Stage.sceneId, this);
        this.loader.load();
    }

    /**
     * Coordinates are shifted left by 10 into fixed point (x = 5 gives 5120); returns true only
     * once the camera reports arrival, so callers can poll it each tick.
     */
    public final boolean scrollTo(int x, int y) {
        game.game.gameHost.setTarget(x << 10, y << 10);
        if (game.game.gameHost.isCameraAt(game.getWidth(), game.getHeight())) {
            return true;
        }
        return false;
    }

    /**
     * Registers the actor if its slot is filled; with a nonzero mode the actor is also left in
     * cmd.listener. currentBoss is cleared and the command completes even when the slot is empty.
     */
    public final boolean releaseActor(int id, int mode, ActionCommand cmd) {
        if (Stage.actors[id] != null) {
            if (mode != 0) {
                cmd.listener = (Creature) Stage.actors[id];
            }
            Stage.actors[id].register();
        }
        Stage.currentBoss = null;
        return true;
    }

    /**
     * Two-call protocol: with loading clear, the message panel is filled, its effect animation
     * loaded, the first page drawn and waitingInput set, returning false. The call keeps returning
     * false while waitingInput is set; once loading is set and waitingInput cleared, the next call
     * resets the box and completes.
     */
    public final boolean beginStory(int chapter, String name, String text) {
        if (game.waitingInput) {
            return false;
        }
        if (!loading) {
            MessagePanel.messageBoxId = chapter;
            MessagePanel.nameText = name;
            MessagePanel.messageBoxEffectId = MessagePanel.getCategoryId(name);
            MessagePanel.messageText = text;
            AnimationSprite.load(MessagePanel.messageBoxEffectId, 2);
            MessagePanel.resetWrap();
            if (!MessagePanel.drawTextPage(GameCanvas.currentGraphics, 2)) {
                loadSucceeded = false;
            } else {
                loadSucceeded = true;
            }
            game.waitingInput = true;
            return false;
        } else {
            MessagePanel.messageBoxId = 0;
            MessagePanel.messageBoxEffectId = 25;
            loading = false;
            return true;
        }
    }

    /**
     * The first call starts a dash whose returned tick count is kept in spawnTimer; later calls
     * step the creature and count down. If the slot is empty the call logs, stays not done and is
     * retried on every call.
     */
    public final boolean moveActorTo(int id, int x, int y, ActionCommand cmd) {
        if (!cmd.done) {
            if (Stage.actors[id] != null) {
                cmd.listener = (Creature) Stage.actors[id];
                cmd.listener.spawnTimer = cmd.listener.dashTo(x << 10, y << 10);
                cmd.done = true;
            } else {
                System.out.println(new StringBuffer().append("id: ").append(id).append("moveActor 未激活").toString());
            }
        } else {
            // Example: a dash of 3 ticks steps on the next two calls and finishes on the third,
            // when the counter reaches 0.
            cmd.listener.spawnTimer--;
            if (cmd.listener.spawnTimer <= 0) {
                // Velocities are zeroed so the creature stops where the dash ended; spawnDrop(0,
                // ...) runs only for a nonzero spriteId.
                if (cmd.listener.spriteId != 0) {
                    Sprite player = cmd.listener;
                    cmd.listener.nextVelY = 0;
                    player.nextVelX = 0;
                    cmd.listener.spawnDrop(0, cmd.listener.signBits, cmd.listener.direction);
                }
                cmd.done = false;
                cmd.listener = null;
                return true;
            } else {
                cmd.listener.step();
            }
        }
        return false;
    }

    /**
     * Completes immediately: it records entry flags for events 3, 9, 10, 13 and 15, switches the
     * chapter and pauses the stage.
     */
    public final boolean handleEvent(int event, int arg) {
        switch (event) {
            default:
                break;
            case 3:
                enteredScene3 = true;
                break;
            case 9:
                enteredScene9 = true;
                break;
            case 10:
                enteredScene10 = true;
                break;
            case 13:
                enteredScene13 = true;
                break;
            case 15:
                enteredScene15 = true;
                break;
        }
        // The flags are checked before this replacement, so a negative event sets none of them and
        // loads MainCanvas.savedLevel.
        if (event < 0) {
            event = MainCanvas.savedLevel;
        }
        game.setChapter(event);
        game.paused = true;
        return true;
    }

    /**
     * Teleports an existing actor and unfreezes it if it is a mob; for an empty slot it spawns one
     * with spawnActor(-1, id), places it and logs. cmd.listener is cleared on both paths, and the
     * call always completes.
     */
    public final boolean placeActor(int id, int x, int y, ActionCommand cmd) {
        if (Stage.actors[id] != null) {
            cmd.listener = (Creature) Stage.actors[id];
            cmd.listener.posX = x << 10;
            cmd.listener.posY = y << 10;
            if (cmd.listener.isMobType()) {
                Monster monster;
                (monster = (Monster) cmd.listener).unfreeze();
            }
            cmd.listener = null;
        } else {
            cmd.listener = (Creature) game.spawnActor(-1, id);
            cmd.listener.posX = x << 10;
            cmd.listener.posY = y << 10;
            cmd.listener = null;
            System.out.println(new StringBuffer().append("id: ").append(id).append("moveActor 未激活").toString());
        }
        return true;
    }

    /**
     * The first call starts the animation; later calls advance frames until the animation has
     * ended, then finish.
     */
    public final boolean stepWait(int id, int animation, ActionCommand cmd) {
        if (!cmd.done) {
            cmd.listener = (Creature) Stage.actors[id];
            cmd.listener.setAnimation(animation);
            cmd.done = true;
        } else {
            if (cmd.listener.isAnimEnded()) {
                if (cmd.listener.spriteId != 0 && cmd.listener.isTargetable()) {
                    cmd.listener.spawnDrop(0, cmd.listener.signBits, cmd.listener.direction);
                }
                cmd.done = false;
                // Clearing animEnded keeps the next stepWait on this creature from finishing on
                // its first check.
                cmd.listener.animEnded = false;
                cmd.listener = null;
                return true;
            }
            cmd.listener.advanceFrame();
            if (cmd.listener.isAnimEnded()) {
                // Holds the last frame so the creature stays posed until the next call sees the
                // end and completes.
                cmd.listener.frameTick = cmd.listener.frameCount - 1;
            }
        }
        return false;
    }

    /**
     * Phase 0 locks the horizontal camera range to 176 units from the current camera x; phase 1
     * clears the camera target and unlocks the range; phase 2 polls for mobs; phase 3 swaps the
     * effect kept in dialogBox. Unknown phases return false.
     */
    public final boolean runPhase(int phase, int arg2, int arg3, int mode, int param, ActionCommand cmd) {
        switch (phase) {
            default:
                return false;
            case 0: {
                // The shift turns the camera's fixed-point position back into units, which
                // scrollTo shifts back, so the target becomes the current position.
                scrollTo(game.game.gameHost.cameraX >> 10, game.game.gameHost.cameraY >> 10);
                game.camera.setRange(game.game.gameHost.cameraX >> 10, (game.game.gameHost.cameraX >> 10) + 176, -1, -1);
                return true;
            }
            case 1: {
                tickEngine();
                game.camera.setRange(-1, -1, -1, -1);
                return true;
            }
            case 2: {
                // Done once every mob is inside the visible area.
                int offscreenCount = 0;
                // A stage with no mobs counts zero and completes at once.
                for (int index = 0; index < Stage.actors.length; index++) {
                    if (Stage.actors[index] != null && Stage.actors[index].isMobType()) {
                        if (game.camera.isBlocked(Stage.actors[index].posX >> 10, Stage.actors[index].posY >> 10, true)) {
                            offscreenCount++;
                        }
                    }
                }
                if (offscreenCount == 0) {
                    return true;
                } else {
                    return false;
                }
            }
            case 3: {
                // Mode 0 removes the effect; mode 1 scrolls particles by +10, -10 or 0 for param
                // 1, 2 or anything else; mode 2 uses param as the comet scroll; other modes keep
                // the current effect.
                switch (mode) {
                    default:
                        break;
                    case 0: {
                        game.dialogBox = null;
                        break;
                    }
                    case 1: {
                        game.dialogBox = new ParticleField(176, 208);
                        if (param == 1) {
                            game.dialogBox.setScroll(10, 0);
                        } else if (param == 2) {
                            game.dialogBox.setScroll(-10, 0);
                        } else {
                            game.dialogBox.setScroll(0, 0);
                        }
                        break;
                    }
                    case 2: {
                        game.dialogBox = new CometSwarm();
                        game.dialogBox.setScroll(param, 0);
                        break;
                    }
                    case 3: {
                        game.dialogBox = new SparkRain();
                        break;
                    }
                }
                return true;
            }
        }
    }

    /**
     * Phase 0 makes an existing actor fire at the given level for timer calls; a type 0 actor also
     * sets the player's level and restores it to 2 at the end. Phase 1 creates a new Monster at
     * (x, y) that fires and waits timer calls. Other phases never complete.
     */
    public final boolean runActorAction(int phase, int level, int x, int y, int actorId, int timer, int extra, ActionCommand cmd) {
        switch (phase) {
            case 0: {
                if (!cmd.done) {
                    cmd.listener = (Creature) Stage.actors[actorId];
                    cmd.listener.spawnTimer = timer;
                    if (cmd.listener.type == 0) {
                        Sprite.player.level = level;
                    }
                    cmd.listener.spawnDrop(5, cmd.listener.signBits, cmd.listener.direction);
                    cmd.listener.spawnProjectile(level);
                    cmd.done = true;
                } else {
                    cmd.listener.spawnTimer--;
                    if (cmd.listener.spawnTimer <= 0) {
                        cmd.listener.spawnDrop(0, cmd.listener.signBits, cmd.listener.direction);
                        cmd.done = false;
                        if (cmd.listener.type == 0) {
                            Sprite.player.level = 2;
                        }
                        cmd.listener = null;
                        return true;
                    }
                }
                break;
            }
            case 1: {
                if (!cmd.done) {
                    cmd.listener = new Monster(1, AnimationSprite.getCached(1));
                    cmd.listener.attach(game, -1);
                    cmd.listener.posX = x << 10;
                    cmd.listener.posY = y << 10;
                    // The new monster is dropped from cmd at completion; attach(game, -1) is what
                    // links it to the stage.
                    cmd.listener.spawnTimer = timer;
                    cmd.listener.spawnProjectile(level);
                    cmd.done = true;
                } else {
                    cmd.listener.spawnTimer--;
                    if (cmd.listener.spawnTimer <= 0) {
                        cmd.done = false;
                        cmd.listener = null;
                        return true;
                    }
                }
                break;
            }
        }
        return false;
    }

    /**
     * Writes Stage.inCutscene; update is skipped while it is set, so the countdown pauses during
     * cutscenes.
     */
    public final boolean setSuspended(int suspended, int arg) {
        if (!(Stage.inCutscene = suspended != 0)) {
            Sprite player = Sprite.player;
            // On leaving, the player's pending velocities are zeroed so it does not carry motion
            // out of the cutscene.
            Sprite.player.nextVelY = 0;
            player.nextVelX = 0;
            game.setCurtain(-3);
        } else {
            game.setCurtain(3);
        }
        return true;
    }

    // Places the creature just outside the visible area on the chosen side.
    private void placeAtEdge(int side, Creature creature) {
        // 10240 is 10 units in fixed point, so side 0 starts 10 units past the right edge and any
        // other side 10 units before the left edge.
        if (side == 0) {
            creature.posX = (game.camera.getMaxX() << 10) + 10240;
        } else {
            creature.posX = (game.camera.getMinX() << 10) - 10240;
        }
    }

    /**
     * Returns false without spawning while MainCanvas.checkSlot0() is true, so the command is
     * retried; otherwise it completes even if no actor could be spawned.
     */
    public final boolean spawnActor(int actionType, int x, int y, int arg, int dir, ActionCommand cmd) {
        Object scratch = null;
        if (MainCanvas.checkSlot0()) {
            return false;
        }
        cmd.listener = (Creature) game.spawnActor(actionType, -1);
        if (cmd.listener != null) {
            // An x of 0 means the player's current x in whole units.
            if (x == 0) {
                x = Sprite.player.posX >> 10;
            }
            cmd.listener.placeAt(0, x, y);
            if (cmd.listener.isMobType()) {
                Monster monster;
                (monster = (Monster) cmd.listener).setLevel(actionType, arg);
                // Type 5 enters from the edge, dashes at its target and takes actionState 14; 3
                // fires a projectile; 9 and 10 drop from the camera top; 1 enters from the edge
                // and dashes to (x, y); 8 freezes with a flame; 7 spawns an attached type 12 actor
                // one unit above and flees.
                switch (actionType) {
                    case 5:
                        placeAtEdge(dir, monster);
                        monster.dashAtTarget();
                        monster.actionState = 14;
                        break;
                    case 3:
                        monster.fireProjectile(0x15 | monster.direction, 12, monster);
                        break;
                    case 9:
                    case 10:
                        // cameraY is already fixed point, so unlike the other positions it is not
                        // shifted.
                        monster.posY = game.game.gameHost.cameraY;
                        monster.dashAtTarget();
                        monster.nextVelX = 0;
                        // 16384 is 16 units per step downward in fixed point, with stepY at 4
                        // units.
                        monster.nextVelY = 16384;
                        monster.stepY = 4096;
                        break;
                    case 1:
                        placeAtEdge(dir, monster);
                        monster.dashTo(x << 10, y << 10);
                        break;
                    case 8:
                        monster.freeze();
                        monster.spawnFlame(x << 10, y << 10, 0);
                        break;
                    case 7:
                        Actor spawned;
                        if ((spawned = (Actor) game.spawnActor(12, -1)) != null) {
                            spawned.placeAt(0x16 | monster.direction, x, y - 1);
                            spawned.attached = true;
                            spawned.owner = monster;
                            spawned.stateTimer = 0;
                            spawned.state = 0;
                        }
                        monster.flee();
                        break;
                }
            }
        }
        return true;
    }

    public final int getCountdown() {
        return countdown;
    }

    /**
     * Exposes the player's maxCharge.
     */
    public final int getStat() {
        return Sprite.player.maxCharge;
    }

    // Resolves a script variable by its name in queryKeys.
    public final int getVariable(String key) {
        String variable = key;
        int result = 0;
        // A name matching none of the keys yields 0.
        if (variable.compareTo(queryKeys[0]) == 0) {
            result = Sprite.player.posX >> 10;
        } else if (variable.compareTo(queryKeys[1]) == 0) {
            StoryController controller = this;
            result = controller.countdown;
        } else if (variable.compareTo(queryKeys[2]) == 0) {
            result = Sprite.player.hitCount;
        }
        return result;
    }

    /**
     * Stops the countdown but leaves finishPending as it is.
     */
    public final void reset() {
        active = false;
        countdown = 0;
    }

    /**
     * Runs only while a countdown is active and no event, cutscene or game menu is open.
     */
    public final void update() {
        if (active && !Stage.inEvent && !Stage.inCutscene && !MainCanvas.gameMenuOpen) {
            StoryController controller = this;
            Object scratch = null;
            long scratch2 = 0L;
            Object scratch3 = null;
            now = MainCanvas.nowMillis();
            long elapsed = controller.now - controller.lastTick;
            // lastTick jumps to now rather than forward by 1000, so leftover milliseconds are
            // dropped; after a pause the first call ticks once at once if over a second has
            // passed.
            if (elapsed > 1000L) {
                controller.lastTick = controller.now;
                controller.countdown--;
                if (controller.countdown < 0) {
                    controller.countdown = 0;
                }
            }
            // With finishPending, the player's action ends once, on the first update after the
            // countdown reaches zero.
            if (finishPending) {
                StoryController controller2 = this;
                if ((countdown <= 0 ? 1 : 0) != 0) {
                    finishPending = false;
                    Sprite.player.endAction();
                }
            }
        }
    }

    /**
     * Draws the countdown at (120, 4) with Stage.images[0]; the second parameter is ignored.
     */
    public final void render(Graphics graphics, int unused) {
        MessagePanel.drawNumber(graphics, Stage.images[0], 120, 4, countdown, false, false);
    }

    // Ending sequence: 0 -> -4 (wait) -> -1 (player animation) -> -2 (message) -> -3 (done).
    private boolean updateWait() {
        switch (Stage.pendingCount) {
            default:
                break;
            // All mobs are registered before the 8000 ms wait begins.
            case 0: {
                for (int index = 0; index < Stage.actors.length; index++) {
                    if (Stage.actors[index] != null && Stage.actors[index].isMobType()) {
                        Stage.actors[index].register();
                    }
                }
                Stage.pendingCount = -4;
                Object scratch = null;
                long scratch2 = 0L;
                Object scratch3 = null;
                waitStart = MainCanvas.nowMillis();
                break;
            }
            case -1:
                Sprite.player.advanceFrame();
                // The last frame is held, then the message starts from fadeTicks 0.
                if (Sprite.player.isAnimEnded()) {
                    Sprite.player.frameTick = Sprite.player.frameCount - 1;
                    Stage.pendingCount = -2;
                    showingMessage = true;
                    fadeTicks = 0;
                }
                break;
            case -2:
                // fadeTicks only rises while renderMessage is drawn, so this stage waits on
                // rendering.
                if (fadeTicks > 20) {
                    fadeTicks = 0;
                    showingMessage = false;
                    Stage.pendingCount = -3;
                }
                break;
            // After 8000 ms the player spawns drop 15 and sets Stage.inEvent, which also stops
            // update from ticking; the flag is not cleared here.
            case -4:
                Object scratch = null;
                long scratch2 = 0L;
                Object scratch3 = null;
                checkTime = MainCanvas.nowMillis();
                if (checkTime - waitStart > 8000L) {
                    Sprite.player.spawnDrop(15, Sprite.player.signBits, Sprite.player.direction);
                    Sprite.player.actionState = 0;
                    Stage.inEvent = true;
                    Stage.pendingCount = -1;
                }
                break;
            // Resets pendingCount so the sequence can run again from 0.
            case -3:
                Stage.pendingCount = 0;
                return true;
        }
        return false;
    }

    /**
     * With an empty slot and waiting set, this drives updateWait and returns true when it ends.
     * With a filled slot and waiting clear, it spawns randomPositive(3) + 1 mobs once every mob is
     * on screen, at a random x from 88 units past the camera and at the player's home y.
     */
    private boolean chooseAction(int actorId, boolean waiting, ActionCommand cmd) {
        if (Stage.actors[actorId] == null) {
            if (waiting && updateWait()) {
                return true;
            }
        } else if (!waiting && runPhase(2, 176, 208, 0, 0, cmd)) {
            int count = MessagePanel.randomPositive(3) + 1;
            for (int index = 0; index < count; index++) {
                StoryController controller = this;
                // Direction 0 makes edge-entering types come in from the right, past getMaxX.
                spawnActor(choiceCounts[MessagePanel.randomPositive(6)], (game.game.gameHost.cameraX >> 10) + 88 + MessagePanel.randomPositive(78), Sprite.player.homeY >> 10, MessagePanel.randomPositive(5) + 1, 0, cmd);
            }
            return false;
        }
        return false;
    }

    /**
     * Picks one of two texts by whether currentLevel exceeds 18. The last argument rises 0 to 5
     * while fadeTicks is under 6, then falls from 14 to 1 for fadeTicks 6 to 19 (fadeTicks 8 gives
     * 12); from 20 on nothing is drawn but fadeTicks keeps rising.
     */
    public static void renderMessage(Graphics graphics) {
        if (showingMessage) {
            Object scratch = null;
            String text;
            if (MainCanvas.currentLevel > 18) {
                text = "\u80dc\u8d1f\u5df2\u5206";
            } else {
                text = "\u4efb\u52a1\u5b8c\u6210";
            }
            if (fadeTicks < 6) {
                MainCanvas.drawTransitionText(graphics, text, 41, 2563879, 16763648, false, fadeTicks);
            } else if (fadeTicks > 5 && fadeTicks < 20) {
                MainCanvas.drawTransitionText(graphics, text, 41, 2563879, 16763648, false, 20 - fadeTicks);
            }
            fadeTicks++;
        }
    }

    /**
     * Clears the camera target and completes at once.
     */
    public final boolean tickEngine() {
        game.game.gameHost.clearTarget();
        return true;
    }

    /**
     * Phase 0 runs only the ending sequence. Phase 1 starts a countdown of duration, runs the
     * ending sequence while it counts, and ends the player's action when it reaches zero; a
     * duration of 0 ends on the next call. Phase 2 starts a countdown and completes, leaving
     * update to end the action.
     */
    public final boolean runScriptStep(int phase, int actorId, int duration, int extra1, int extra2, ActionCommand cmd) {
        switch (phase) {
            case 0: {
                if (chooseAction(actorId, true, cmd)) {
                    return true;
                }
                break;
            }
            case 1: {
                if (countdown == 0) {
                    if (active) {
                        active = false;
                        Sprite.player.endAction();
                        return true;
                    }
                    countdown = duration;
                    Object scratch = null;
                    long scratch2 = 0L;
                    Object scratch3 = null;
                    lastTick = MainCanvas.nowMillis();
                    active = true;
                    Stage.pendingCount = 0;
                } else if (chooseAction(actorId, true, cmd)) {
                    return true;
                }
                break;
            }
            case 2: {
                countdown = duration;
                Object scratch = null;
                long scratch2 = 0L;
                Object scratch3 = null;
                lastTick = MainCanvas.nowMillis();
                active = true;
                finishPending = true;
                return true;
            }
            case 3: {
                // Phase 3 stores a vehicle-type actor in Sprite.gameState and returns false; it
                // completes only when the slot holds no such actor.
                Sprite.gameState = null;
                if (Stage.actors[actorId] != null && Stage.actors[actorId].isVehicleType()) {
                    Sprite.gameState = (SummonerFighter) Stage.actors[actorId];
                    break;
                }
                if (Sprite.gameState != null) {
                    System.out.println("Story ok");
                }
                return true;
            }
            // Phase 4 starts a countdown and locks the camera on the first call, spawns waves
            // while counting, then runs updateWait after zero and completes when the sequence
            // ends.
            case 4: {
                if (countdown == 0) {
                    if (active) {
                        if (updateWait()) {
                            active = false;
                            return true;
                        }
                    } else {
                        Stage.pendingCount = 0;
                        countdown = duration;
                        Object scratch = null;
                        long scratch2 = 0L;
                        Object scratch3 = null;
                        lastTick = MainCanvas.nowMillis();
                        active = true;
                        runPhase(0, 176, 208, 0, 0, cmd);
                    }
                } else if (chooseAction(actorId, false, cmd)) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
}
