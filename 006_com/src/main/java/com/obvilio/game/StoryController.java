/*
 * Runs scripted story steps for a Stage. The constructor loads a story script through a
 * ScriptRunner that is handed this controller. Most step methods that take a LeafCommand use
 * command.done to tell a first call from later ones. They return false while the step is still
 * running and true when it finishes, so a caller has to repeat them until they return true. A
 * seconds countdown is shared by runStoryStep, tick and paintCountdown. runResultPhase walks
 * Stage.pendingScene through a sequence of phases that ends in a banner drawn by paintResult.
 * Pixel coordinates are shifted left by 10 to become positions, and positions are shifted right by
 * 10 to become pixels.
 */
package com.obvilio.game;

import com.obvilio.core.LeafCommand;
import com.obvilio.core.ScriptRunner;
import com.obvilio.effects.ScrollEffect;
import com.obvilio.effects.SlideEffect;
import com.obvilio.effects.Snowfall;
import com.obvilio.engine.GameEngine;
import com.obvilio.engine.SpriteSheet;
import com.obvilio.util.UiDraw;
import javax.microedition.lcdui.Graphics;

public final class StoryController {
   public ScriptRunner loader;
   private Stage owner;
   /**
    * Keys accepted by getStatValue, matched by index: 0 gives the hero's x, 1 gives the countdown
    * and 2 gives the hero's renderY.
    */
   public static final String[] statKeys = new String[]{"x", "timer", "hp"};
   private boolean active;
   /**
    * Static flag read by startStoryLoad. When it is true, the next call resets the UI selection,
    * clears the flag and reports completion.
    */
   public static boolean loading;
   public boolean loadSucceeded;
   private boolean finishPending;
   /**
    * Seconds left on the story timer. It is set by runStoryStep, lowered once per elapsed second
    * by tick, and never allowed below 0.
    */
   private int countdown;
   private long now;
   private long lastTick;

   public StoryController(Stage level) {
      this.owner = level;
      // The script is bound to the current Stage.sceneId and loaded at once, so sceneId must be
      // set before the controller is built.
      this.loader = new ScriptRunner("/res/story.bin", Stage.sceneId, this);
      this.loader.load();
   }

   public final boolean scrollTo(int x, int y) {
      // Moves the engine view to the pixel point and returns whether the engine reports it visible
      // within the scene's width and height.
      this.owner.game.engine.setPosition(x << 10, y << 10);
      return this.owner.game.engine.isVisible(this.owner.getSCNWidth(), this.owner.getSCNHeight());
   }

   public final boolean setPaused(int paused) {
      // Stage.menuOpen is assigned inside the condition. Unpausing also zeroes the hero's pending
      // velocity so the hero does not move on with input from before the pause.
      if(!(Stage.menuOpen = paused != 0)) {
         GameObject.hero.pendingVelY = GameObject.hero.pendingVelX = 0;
         this.owner.setSlideOffset(-3);
      } else {
         this.owner.setSlideOffset(3);
      }

      return true;
   }

   /**
    * Has three outcomes. It returns false while an exit is pending. When not loading, it fills the
    * UiDraw title, hint and sprite, lays out GameEngine.result, records in loadSucceeded whether
    * that worked, flags the exit and returns false. Once loading is true, it resets the selection
    * to 0 and the sprite to 25 and returns true.
    */
   public final boolean startStoryLoad(int index, String title, String hint) {
      if(this.owner.pendingExit) {
         return false;
      } else if(!loading) {
         UiDraw.selectedIndex = index;
         UiDraw.titleText = title;
         UiDraw.spriteId = UiDraw.typeFromName(title);
         UiDraw.hintText = hint;
         SpriteSheet.loadSheet(UiDraw.spriteId, 2);
         UiDraw.resetLayout();
         if(!UiDraw.layoutText(GameEngine.result, 2)) {
            this.loadSucceeded = false;
         } else {
            this.loadSucceeded = true;
         }

         this.owner.pendingExit = true;
         return false;
      } else {
         UiDraw.selectedIndex = 0;
         UiDraw.spriteId = 25;
         loading = false;
         return true;
      }
   }

   /**
    * Spawns a sprite of the given kind. An x of 0 means the hero's current x. Enemy kinds get
    * extra set-up per kind, and the method returns true even if spawnSprite gave null.
    */
   public final boolean spawnActor(int kind, int x, int y, int mode, int side, LeafCommand command) {
      command.listener = (Fighter)this.owner.spawnSprite(kind, -1);
      if(command.listener != null) {
         if(x == 0) {
            x = GameObject.hero.posX >> 10;
         }

         command.listener.placeAt(0, x, y);
         if(command.listener.isEnemy()) {
            Hero actor = (Hero)command.listener;
            actor.setMode(kind, mode);
            Projectile projectile;
            switch(kind) {
            case 1:
               if(side == 0) {
                  // 10240 is 10 pixels in position units. Side 0 starts the actor 10 pixels past
                  // the camera's right edge, and any other side starts it 10 pixels before the
                  // left edge.
                  actor.posX = (this.owner.camera.getRight() << 10) + 10240;
               } else {
                  actor.posX = (this.owner.camera.getLeft() << 10) - 10240;
               }

               actor.dashTo(x << 10, y << 10);
               break;
            case 3:
               actor.fire(actor.facing | 21, 12, actor);
               break;
            case 5:
               if(side == 0) {
                  actor.posX = (this.owner.camera.getRight() << 10) + 10240;
               } else {
                  actor.posX = (this.owner.camera.getLeft() << 10) - 10240;
               }

               actor.prepare();
               actor.actionType = 14;
               break;
            case 7:
               // A kind-12 projectile is placed one pixel above the actor and aimed at it. If that
               // spawn returns null, the actor still launches.
               if((projectile = (Projectile)this.owner.spawnSprite(12, -1)) != null) {
                  projectile.placeAt(actor.facing | 22, x, y - 1);
                  projectile.active = true;
                  projectile.target = actor;
                  projectile.spawnY = 0;
                  projectile.state = 0;
               }

               actor.launch();
               break;
            case 8:
               actor.charge();
               actor.spawnSmokeAt(x << 10, y << 10, 0);
               break;
            case 9:
            case 10:
               // viewY is in position units already, since other code shifts it by 10, so it is
               // copied without shifting. The actor then starts at the view's top with a downward
               // pending velocity.
               actor.posY = this.owner.game.engine.viewY;
               actor.prepare();
               actor.pendingVelX = 0;
               actor.pendingVelY = 16384;
               actor.fallTimer = 4096;
            }
         }
      }

      return true;
   }

   /**
    * The optional attack is fired before deactivating. Stage.enemy is cleared and true is returned
    * even when the slot was empty.
    */
   public static boolean releaseActor(int actorIndex, int attack, LeafCommand command) {
      if(Stage.sprites[actorIndex] != null) {
         if(attack != 0) {
            command.listener = (Fighter)Stage.sprites[actorIndex];
            command.listener.fire(attack, 12, command.listener);
         }

         Stage.sprites[actorIndex].deactivate();
      }

      Stage.enemy = null;
      return true;
   }

   /**
    * The first call sets the frame and marks the command done. Later calls advance one frame each
    * until the animation ends. The actor then gets spawnFromSpawner(0, ...) if it can act and its
    * frameIndex is not 0, and the command is cleared for reuse.
    */
   public static boolean waitActorAction(int actorIndex, int frame, LeafCommand command) {
      if(!command.done) {
         command.listener = (Fighter)Stage.sprites[actorIndex];
         command.listener.setFrame(frame);
         command.done = true;
      } else {
         if(command.listener.isAnimEnded()) {
            if(command.listener.frameIndex != 0 && command.listener.canAct()) {
               command.listener.spawnFromSpawner(0, command.listener.mirrorMask, command.listener.facing);
            }

            command.done = false;
            command.listener.animEnded = false;
            command.listener = null;
            return true;
         }

         command.listener.advanceFrame();
         // frameTick is clamped to the last frame index so the final frame holds until the next
         // call sees the ended animation.
         if(command.listener.isAnimEnded()) {
            command.listener.frameTick = command.listener.frameCount - 1;
         }
      }

      return false;
   }

   /**
    * The first call spawns the actor at the hero's pixel position. When the animation ends with
    * frameIndex 0 or 5, it returns true but keeps done and the listener. The command is only
    * cleared for other frame indexes.
    */
   public final boolean walkActor(int kind, LeafCommand command) {
      if(!command.done) {
         command.listener = (Fighter)this.owner.spawnSprite(kind, -1);
         command.listener.placeAt(0, GameObject.hero.posX >> 10, GameObject.hero.posY >> 10);
         command.done = true;
      } else {
         if(command.listener.isAnimEnded()) {
            if(command.listener.frameIndex != 0 && command.listener.frameIndex != 5) {
               command.listener.spawnFromSpawner(0, command.listener.mirrorMask, command.listener.facing);
               command.done = false;
               command.listener.animEnded = false;
               command.listener = null;
            }

            return true;
         }

         command.listener.advanceFrame();
         if(command.listener.isAnimEnded()) {
            command.listener.frameTick = command.listener.frameCount - 1;
         }
      }

      return false;
   }

   // Mode 0 poses an existing actor, mode 1 shows a temporary one at (x, y); both last for the given number of ticks.
   public final boolean holdPose(int mode, int pose, int x, int y, int actorIndex, int duration, LeafCommand command) {
      switch(mode) {
      case 0:
         if(!command.done) {
            command.listener = (Fighter)Stage.sprites[actorIndex];
            // renderX serves as the tick counter. With a duration of 3, calls two to four count it
            // down 2, 1, 0, and the fourth call returns true.
            command.listener.renderX = duration;
            // For kind 0 the hero's multiplier takes the pose value while the pose lasts and is
            // set back to 2 at the end.
            if(command.listener.kind == 0) {
               GameObject.hero.multiplier = pose;
            }

            command.listener.spawnFromSpawner(8, command.listener.mirrorMask, command.listener.facing);
            command.listener.spawnEffect(pose);
            command.done = true;
            break;
         }

         --command.listener.renderX;
         if(command.listener.renderX <= 0) {
            command.listener.spawnFromSpawner(0, command.listener.mirrorMask, command.listener.facing);
            command.done = false;
            if(command.listener.kind == 0) {
               GameObject.hero.multiplier = 2;
            }

            command.listener = null;
            return true;
         }
         break;
      case 1:
         if(!command.done) {
            // Mode 1 builds a Hero that is never put into Stage.sprites. It is held only through
            // the command and dropped when the count runs out.
            command.listener = new Hero(1, SpriteSheet.get(1));
            ((Hero) command.listener).init();
            command.listener.posX = x << 10;
            command.listener.posY = y << 10;
            command.listener.renderX = duration;
            command.listener.spawnEffect(pose);
            command.done = true;
            break;
         }

         --command.listener.renderX;
         if(command.listener.renderX <= 0) {
            command.done = false;
            command.listener = null;
            return true;
         }
      }

      return false;
   }

   /**
    * dashTo returns the number of steps, which is stored in renderX and counted down with one
    * step() per call. If the slot is empty, a message is printed, done stays false, and the method
    * keeps returning false.
    */
   public static boolean stepMove(int actorIndex, int x, int y, LeafCommand command) {
      if(!command.done) {
         if(Stage.sprites[actorIndex] != null) {
            command.listener = (Fighter)Stage.sprites[actorIndex];
            command.listener.renderX = command.listener.dashTo(x << 10, y << 10);
            command.done = true;
         } else {
            System.out.println(new StringBuffer().append("id: ").append(actorIndex).append("moveActor 未激活").toString());
         }
      } else {
         --command.listener.renderX;
         if(command.listener.renderX <= 0) {
            if(command.listener.frameIndex != 0) {
               // An actor that did not finish in frame 0 is stopped and given spawnFromSpawner(0,
               // ...).
               command.listener.pendingVelY = command.listener.pendingVelX = 0;
               command.listener.spawnFromSpawner(0, command.listener.mirrorMask, command.listener.facing);
            }

            command.done = false;
            command.listener = null;
            return true;
         }

         command.listener.step();
      }

      return false;
   }

   /**
    * Finishes in one call. An existing sprite is moved, and enemies also get syncPosition. An
    * empty slot is filled through spawnSprite(-1, actorIndex) at the same pixel point.
    */
   public final boolean placeActor(int actorIndex, int x, int y, LeafCommand command) {
      if(Stage.sprites[actorIndex] != null) {
         command.listener = (Fighter)Stage.sprites[actorIndex];
         command.listener.posX = x << 10;
         command.listener.posY = y << 10;
         if(command.listener.isEnemy()) {
            ((Hero)command.listener).syncPosition();
         }

         command.listener = null;
      } else {
         command.listener = (Fighter)this.owner.spawnSprite(-1, actorIndex);
         command.listener.posX = x << 10;
         command.listener.posY = y << 10;
         command.listener = null;
         System.out.println(new StringBuffer().append("id: ").append(actorIndex).append("moveActor 未激活").toString());
      }

      return true;
   }

   /**
    * States 3, 9, 10, 13 and 15 set their seen flags. A negative state is replaced by
    * GameCanvas.coins before setGameState, and the stage is marked disposed.
    */
   public final boolean handleKey(int state) {
      switch(state) {
      case 3:
         event3Seen = true;
         break;
      case 9:
         event9Seen = true;
         break;
      case 10:
         event10Seen = true;
         break;
      case 13:
         event13Seen = true;
         break;
      case 15:
         event15Seen = true;
      }

      this.owner.setGameState(state < 0?GameCanvas.coins:state);
      this.owner.disposed = true;
      return true;
   }

   /**
    * Type 0 pins the camera to a 240-pixel-wide window at the current view. Type 1 updates the
    * engine and frees the camera. Type 2 is true only when no enemy is off camera. Type 3 swaps
    * the overlay. Unknown types return false.
    */
   public final boolean runTransition(int type, int arg, int value) {
      switch(type) {
      case 0:
         this.scrollTo(this.owner.game.engine.viewX >> 10, this.owner.game.engine.viewY >> 10);
         this.owner.camera.follow(this.owner.game.engine.viewX >> 10, (this.owner.game.engine.viewX >> 10) + 240, -1, -1);
         return true;
      case 1:
         this.updateGame();
         this.owner.camera.follow(-1, -1, -1, -1);
         return true;
      case 2:
         int offscreen = 0;

         for(int i = 0; i < Stage.sprites.length; ++i) {
            if(Stage.sprites[i] != null && Stage.sprites[i].isEnemy() && !this.owner.camera.isVisible(Stage.sprites[i].posX >> 10, Stage.sprites[i].posY >> 10, true)) {
               ++offscreen;
            }
         }

         if(offscreen == 0) {
            return true;
         }

         return false;
      case 3:
         switch(arg) {
         case 0:
            this.owner.overlay = null;
            break;
         case 1:
            // value 1 scrolls at 10, value 2 scrolls at -10, and any other value stays still. An
            // arg outside 0 to 3 keeps the old overlay but still returns true.
            this.owner.overlay = new ScrollEffect(240, 320);
            if(value == 1) {
               this.owner.overlay.setSpeed(10, 0);
            } else if(value == 2) {
               this.owner.overlay.setSpeed(-10, 0);
            } else {
               this.owner.overlay.setSpeed(0, 0);
            }
            break;
         case 2:
            this.owner.overlay = new SlideEffect();
            this.owner.overlay.setSpeed(value, 0);
            break;
         case 3:
            this.owner.overlay = new Snowfall();
         }

         return true;
      default:
         return false;
      }
   }

   public final boolean updateGame() {
      this.owner.game.engine.update();
      return true;
   }

   public static int getCurrentLevel() {
      // Returns the hero's maxHp field as it stands.
      return GameObject.hero.maxHp;
   }

   /**
    * compareTo returning 0 means the strings are equal. An unknown key gives 0. For example,
    * "timer" with 7 seconds left gives 7.
    */
   public final int getStatValue(String key) {
      int value = 0;
      if(key.compareTo(statKeys[0]) == 0) {
         value = GameObject.hero.posX >> 10;
      } else if(key.compareTo(statKeys[1]) == 0) {
         value = this.countdown;
      } else if(key.compareTo(statKeys[2]) == 0) {
         value = GameObject.hero.renderY;
      }

      return value;
   }

   /**
    * Op 0 runs spawnWave. Ops 1 and 4 are timed in three stages: start the countdown, run
    * spawnWave while it is nonzero, then finish. Op 1 finishes by ending the story, and op 4 by
    * running runResultPhase until it returns true. Op 2 starts a countdown that tick ends by
    * itself. Op 3 sets gameContext from an effect sprite.
    */
   public final boolean runStoryStep(int op, int actorIndex, int seconds, LeafCommand command) {
      switch(op) {
      case 0:
         if(this.spawnWave(actorIndex, true, command)) {
            return true;
         }
         break;
      case 1:
         if(this.countdown != 0) {
            if(this.spawnWave(actorIndex, true, command)) {
               return true;
            }
         } else if(this.active) {
            this.active = false;
            GameObject.hero.endStory();
            return true;
         } else {
            // The first call arrives with countdown 0 and active false. It sets up the timer and
            // resets pendingScene so a later runResultPhase starts from its first phase.
            this.countdown = seconds;
            this.lastTick = GameCanvas.timeMillis();
            this.active = true;
            Stage.pendingScene = 0;
         }
         break;
      case 2:
         this.countdown = seconds;
         this.lastTick = GameCanvas.timeMillis();
         this.active = true;
         this.finishPending = true;
         return true;
      case 3:
         GameObject.gameContext = null;
         if(Stage.sprites[actorIndex] == null || !Stage.sprites[actorIndex].isEffect()) {
            if(GameObject.gameContext != null) {
               System.out.println("Story ok");
            }

            return true;
         }

         // An effect sprite becomes the game context and the step returns false. An empty or
         // non-effect slot returns true with the context cleared.
         GameObject.gameContext = (Monster)Stage.sprites[actorIndex];
         break;
      case 4:
         if(this.countdown != 0) {
            if(this.spawnWave(actorIndex, false, command)) {
               return true;
            }
         } else if(this.active) {
            if(this.runResultPhase()) {
               this.active = false;
               return true;
            }
         } else {
            Stage.pendingScene = 0;
            this.countdown = seconds;
            this.lastTick = GameCanvas.timeMillis();
            this.active = true;
            // Type 0 pins the camera to the current view for the timed fight.
            this.runTransition(0, 0, 0);
         }
      }

      return false;
   }

   public final void reset() {
      this.active = false;
      this.countdown = 0;
   }

   /**
    * Counts only while active, the camera is unlocked, the menu is closed and GameCanvas.isActive
    * is false. One decrement happens per call no matter how long the gap was, so a 5-second pause
    * costs 1 second.
    */
   public final void tick() {
      if(this.active && !Stage.cameraLocked && !Stage.menuOpen && !GameCanvas.isActive) {
         this.now = GameCanvas.timeMillis();
         if(this.now - this.lastTick > 1000L) {
            this.lastTick = this.now;
            --this.countdown;
            if(this.countdown < 0) {
               this.countdown = 0;
            }
         }

         // With finishPending set by op 2, the story ends on the first tick that sees the
         // countdown at 0.
         if(this.finishPending) {
            boolean expired = this.countdown <= 0;
            if(expired) {
               this.finishPending = false;
               GameObject.hero.endStory();
            }
         }

      }
   }

   /**
    * Kinds picked for wave spawns by randomIndex(6). The table holds kinds 3, 7 and 9 twice each.
    */
   private static final int[] spawnKinds = new int[]{3, 3, 7, 7, 9, 9};
   private static int animFrame;
   private static boolean showResult;
   private long phaseStart;
   private long phaseNow;
   public static boolean event3Seen;
   public static boolean event9Seen;
   public static boolean event10Seen;
   public static boolean event13Seen;
   public static boolean event15Seen;

   /**
    * Returns false at once when verifyChecksum17 is true. An empty slot with waitForResult runs
    * the result phase. A filled slot without it spawns randomIndex(3) + 1 actors once no enemy is
    * off camera, at a view-relative x of 120 plus randomIndex(110), at the hero's anchor height.
    */
   private boolean spawnWave(int actorIndex, boolean waitForResult, LeafCommand command) {
      boolean skip = GameCanvas.verifyChecksum17();
      if(skip) {
         return false;
      } else {
         if(Stage.sprites[actorIndex] == null) {
            if(waitForResult) {
               return this.runResultPhase();
            }
         } else if(!waitForResult && this.runTransition(2, 0, 0)) {
            int count = UiDraw.randomIndex(3) + 1;

            for(int i = 0; i < count; ++i) {
               this.spawnActor(spawnKinds[UiDraw.randomIndex(6)], (this.owner.game.engine.viewX >> 10) + 120 + UiDraw.randomIndex(110), GameObject.hero.anchorY >> 10, UiDraw.randomIndex(2) + 1, 0, command);
            }

            return false;
         }

         return false;
      }
   }

   /**
    * Phases follow 0, -4, -1, -2, -3, and true is returned only at -3. Phase 0 clears the enemies
    * and starts a clock. Phase -4 waits 8000 ms, then locks the camera, which stops tick. Phase -1
    * plays the hero animation to its end. Phase -2 waits for paintResult to push animFrame past
    * 20.
    */
   private boolean runResultPhase() {
      switch(Stage.pendingScene) {
      case -3:
         Stage.pendingScene = 0;
         return true;
      case -2:
         if(animFrame > 20) {
            animFrame = 0;
            showResult = false;
            Stage.pendingScene = -3;
         }
         break;
      case -1:
         GameObject.hero.advanceFrame();
         if(GameObject.hero.isAnimEnded()) {
            GameObject.hero.frameTick = GameObject.hero.frameCount - 1;
            Stage.pendingScene = -2;
            showResult = true;
            animFrame = 0;
         }

         return false;
      case 0:
         for(int i = 0; i < Stage.sprites.length; ++i) {
            if(Stage.sprites[i] != null && Stage.sprites[i].isEnemy()) {
               Stage.sprites[i].deactivate();
            }
         }

         Stage.pendingScene = -4;
         this.phaseStart = GameCanvas.timeMillis();
         break;
      case -4:
         this.phaseNow = GameCanvas.timeMillis();
         if(this.phaseNow - this.phaseStart > 8000L) {
            GameObject.hero.spawnFromSpawner(15, GameObject.hero.mirrorMask, GameObject.hero.facing);
            GameObject.hero.actionType = 0;
            Stage.cameraLocked = true;
            Stage.pendingScene = -1;
         }
      }

      return false;
   }

   /**
    * Only draws while showResult is set. Each call advances animFrame: frames 0 to 5 pass 0 to 5
    * to the banner, 6 to 19 pass 14 down to 1, and later frames draw nothing. After 21 paints,
    * runResultPhase can move on.
    */
   public static void paintResult(Graphics g) {
      if(showResult) {
         String message;
         if(GameCanvas.currentStage > 18) {
            message = "胜负已分";
         } else {
            message = "任务完成";
         }

         if(animFrame < 6) {
            GameCanvas.drawBanner(g, message, 64, 2563879, 16763648, false, animFrame);
         } else if(animFrame > 5 && animFrame < 20) {
            GameCanvas.drawBanner(g, message, 64, 2563879, 16763648, false, 20 - animFrame);
         }

         ++animFrame;
      }

   }

   /**
    * Draws the countdown at pixel (169, 4) with Stage.images[0] unless verifyChecksum17 returns
    * true.
    */
   public final void paintCountdown(Graphics g, int anchor) {
      boolean skip = GameCanvas.verifyChecksum17();
      if(!skip) {
         UiDraw.drawNumber(g, Stage.images[0], 169, 4, this.countdown, false, false);
      }

   }

   public final int getCountdown() {
      return this.countdown;
   }
}
