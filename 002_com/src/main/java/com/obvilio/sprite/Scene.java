/*
 * Runs one loaded level: a pool of actor sprites, trigger-event records and per-slot group records
 * read from a scene resource, plus a story script that drives cutscenes and win conditions.
 * Loading happens in numbered steps: loadStage fills shared assets, loadScene reads one scene in
 * three steps, and reset then spawns the slot actors and places the camera. Each tick, update
 * fires overlapping events, moves actors, scrolls the camera, advances the script, spawns enemy
 * waves and applies shake. Each frame, render draws the map, the depth-sorted actors with shadows,
 * popups and the HUD, and also advances the level-up, timer and countdown state. Most state is
 * static, so one scene is live at a time, reached through instance.
 */
package com.obvilio.sprite;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import audio.MusicPlayer;
import com.obvilio.config.PropertyEntry;
import com.obvilio.config.PropertyLoader;
import com.obvilio.engine.Animation;
import com.obvilio.engine.FrameSet;
import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.TileMap;
import com.obvilio.util.Render;
import com.obvilio.util.ResourceReader;
import com.obvilio.util.TextBlock;
import unnamed.GameStarter;

/**
 * Two lookup tables hold the pools. actorGroups maps an animation/group id to preloaded sprite
 * templates. actors maps a scene slot to the sprite currently placed there.
 */
public final class Scene {
   /**
    * Shadow image loaded in loadStage step 0; render draws it under every enemy, player and
    * special trigger.
    */
   private static Image spriteSheet;
   /**
    * Up to 50 template arrays indexed by group id; spawnActor takes the first template whose
    * active flag is false, so active means "in use".
    */
   public static Sprite[][] actorGroups;
   /**
    * One flag per scene slot, set by releaseActor so spawnActor refuses to refill that slot until
    * reset clears it.
    */
   private static boolean[] groupDisabled;
   /**
    * One flag per event record; once set, the event's trigger box is ignored until reset.
    */
   private static boolean[] eventDone;
   /**
    * Slots below groupCount belong to the scene's group records; the 20 slots above them take
    * dynamic spawns. Slot 0 becomes the camera focus in reset.
    */
   public static Sprite[] actors;
   /**
    * Rebuilt every update from the non-null actors, then sorted in place by render; holds
    * drawCount live entries.
    */
   private static Sprite[] drawOrder;
   /**
    * Per-scene [group id, template count] pairs; only the first rangeCount rows are filled by
    * loadScene.
    */
   private static int[][] sceneRanges;
   /**
    * Raw event records of at least 22 bytes. update reads the type at offset 0, the position at 2
    * and 4, the trigger box at 14 to 21, and parameters from 22 on.
    */
   private static byte[][] eventData;
   /**
    * Raw per-slot records of at least 7 bytes. Byte 0 is the group id, and the whole record is
    * handed to readSpriteData.
    */
   public static byte[][] groupData;
   public static int groupCount;
   /**
    * Number of leading non-null entries in drawOrder after update compacts it; render sorts only
    * that many.
    */
   private static int drawCount;
   private static int rangeCount;
   public static int sceneId;
   private static byte flagA;
   /**
    * Frame indices into uiSprites[1] used by drawBanner and the HUD footer.
    */
   private static byte bannerFrameB;
   private static byte bannerFrameC;
   private static byte bannerFrameD;
   public static byte colorIndexA;
   public static byte colorIndexB;
   public static byte colorIndexC;
   public static byte colorIndexD;
   public static byte colorIndexE;
   public static byte colorIndexF;
   private GameScreen stage;
   public TileMap world;
   /**
    * Set to actors[0] by reset. The camera follows it, and event trigger boxes are tested against
    * its body box.
    */
   private Sprite focusActor;
   /**
    * State of the win sequence in checkSlot: 0, then -4, -1, -2, -3, and back to 0.
    */
   public static int phase;
   /**
    * Frames left of the fade flash started by setFade; drawFade counts it down, and render hides
    * shadows and most sprites while it is positive.
    */
   public static int shakeTime;
   /**
    * Widens the fade fill from the play area, y 32 to 220, to the whole 176 by 220 screen;
    * drawFade clears it once the flash has run out.
    */
   public static boolean clearScreen;
   private static int clearColor;
   public static Enemy heroPanel;
   private static String[] itemNames;
   private static String messageText;
   public static int messageTime;
   /**
    * Stripe heights shared with drawStripes: each colour row in a bar table is drawn as stacked
    * stripes of these heights.
    */
   private static int[][] hpBarColors;
   private static int[] hpBarHeights;
   private static int[] mpBarHeights;
   private static int[] expBarHeights;
   private static int[][] mpBarColors;
   /**
    * Colour rows for the trailing part of a gauge; drawGauge uses only row 0 of this table.
    */
   public static int[][] barColors;
   private static int[][] expBarColors;
   /**
    * Width in pixels of the trailing HP bar, which falls 2 pixels per frame towards the real
    * width.
    */
   private static int displayedHp;
   /**
    * Set when an exit event fires; update then stops scanning events and skips the rest of the
    * tick.
    */
   public static boolean paused;
   /**
    * Holds the index of the event record that started the current waves, not an actor slot.
    */
   private int scriptActor;
   /**
    * Intro sprite from group 33, spawned by a type-4 event; when its animation ends, update
    * creates the real object chosen by spawnKind and removes this sprite.
    */
   private static Sprite pendingSpawn;
   private static int spawnX;
   private static int spawnY;
   /**
    * Copy of the type-4 event's kind byte (0, 1 or 2), or -1 when no spawn is pending.
    */
   private static int spawnKind;
   /**
    * Only panels[0] is used; while it is non-null, kind 0 and 2 spawn events do not fire again.
    */
   public static Spawner[] panels;
   /**
    * Set by a passLevelCaptor entry; a type-0 exit event only fires after this is true.
    */
   private boolean dialogOpen;
   /**
    * Four frame sets loaded in loadStage steps 2 and 3. Index 1 holds the HUD frames and digits,
    * and index 2 holds the magic icons and meter.
    */
   public static FrameSet[] uiSprites;
   public static Image overlayImage;
   public static Scene instance;
   /**
    * Stays open across loadScene steps 0 to 2, which read it in sequence; step 2 closes it and
    * drops the reference.
    */
   private static InputStream scriptStream;
   public static String debugLabelA;
   public static String debugLabel;
   /**
    * Script keys. runScript and reset look them up by index, so the order of this array has to
    * stay as it is.
    */
   private static final String[] PROPERTYNAME;
   private boolean skipFlag;
   public static boolean countdownActive;
   public static int countdownSeconds;
   /**
    * Enemy watched by a BossHpLow entry across ticks; cleared once its HP drops under the
    * threshold.
    */
   private Enemy waitActor = null;
   private static int aliveCount;
   /**
    * Waves still to spawn for the current type-2 event.
    */
   private static int ambientCount;
   /**
    * Shared by two timers: the countdown in render and the 5-second wait in checkSlot both write
    * these fields.
    */
   private static long timeNowA;
   private static long lastTick;
   public static int waitSlot;
   /**
    * Frame count of the band animation in render; checkSlot reads it to end phase -2.
    */
   private int phaseTicks;
   private boolean tickFlag;
   /**
    * Per-entry state for moveActor, actionActor and magic. Each Active flag marks that the entry's
    * first tick has already run.
    */
   private Role[] groupA;
   private Role[] groupB;
   private Role[] groupC;
   private boolean groupAActive;
   private boolean groupBActive;
   private boolean groupCActive;
   private boolean eventPending;
   /**
    * Two-call handshake for the dialog entry: the first call sets up the text, and the entry ends
    * on a later call that finds this true.
    */
   public boolean needsRedraw;
   /**
    * Copy of the sorted drawOrder made by render; orderCount holds its length.
    */
   private Sprite[] actorOrder;
   private int orderCount;
   public static int shakeCount;
   /**
    * Pixel offset applied each shake frame, alternately added and subtracted.
    */
   private static int shakeAmount;
   private PropertyLoader storyScript;
   /**
    * Position of the current entry in storyScript; runScript moves it forward only past entries
    * that are not waiting.
    */
   private int scriptIndex;
   // Each method only runs while its key matches the value held by GameStarter.
   public static int integrityKey0 = 32280;
   public static int integrityKey1 = 40637;
   public static int integrityKey2 = 26649;
   public static int integrityKey3 = 26447;
   public static int integrityKey4 = 36711;
   public static int integrityKey5 = 17828;
   public static int integrityKey6 = 40395;
   public static int integrityKey7 = 51023;

   static {
      rangeCount = 0;
      flagA = 0;
      bannerFrameB = 4;
      bannerFrameC = 3;
      bannerFrameD = 2;
      colorIndexA = 1;
      colorIndexB = 18;
      colorIndexC = 19;
      colorIndexD = 27;
      colorIndexE = 20;
      colorIndexF = 2;
      sceneId = -1;
      // Group ids index this array directly, so every group id used by loadStage, loadScene or
      // spawnActor must be below 50.
      actorGroups = new Sprite[50][];
      sceneRanges = new int[50][2];
      clearColor = 16777215;
      itemNames = new String[]{"", "\u51b2\u950b", "\u52c7\u731b", "\u575a\u5b88", "\u72c2\u66b4", "\u9ad8\u6602"};
      hpBarColors = new int[][]{{16777215, 16775936, 9012737}, {15138787, 65288, 100612}, {15202303, 2343423, 297443}};
      hpBarHeights = new int[]{1, 4, 1};
      mpBarHeights = new int[]{1, 1, 1};
      expBarHeights = new int[]{1, 3, 1};
      mpBarColors = new int[][]{{16383857, 16766506, 16748842}, {15138787, 2096896, 2337046}, {15202303, 2343423, 297443}};
      barColors = new int[][]{{16748585, 16711680, 16711680}, {16748585, 16711680, 16711680}, {16748585, 16711680, 16711680}};
      expBarColors = new int[][]{{16777215, 42751, 89225}, {16777215, 56575, 31370}};
      pendingSpawn = null;
      spawnKind = -1;
      panels = new Spawner[]{null, null, null};
      uiSprites = new FrameSet[4];
      (new String[1])[0] = "audio/midi";
      // Lets static callers reach a Scene before any scene is loaded; loadScene step 0 replaces
      // it.
      instance = new Scene();
      scriptStream = null;
      debugLabelA = "";
      debugLabel = "";
      PROPERTYNAME = new String[]{"moveActor", "actionActor", "magic", "moveMain", "ai", "move", "getItem", "dialog", "task", "unlock", "captorWait", "captorCreateEnemy", "disactiveEnemy", "passLevelCaptor", "getMagic", "abilityUp", "BossHpLow", "idle", "drawTip", "conditionTouchOff", "enterToHelp"};
      // Starts above the two-enemy limit that update uses before spawning a wave.
      aliveCount = 5;
      ambientCount = 0;
      waitSlot = -1;
   }

   /**
    * Drops the map's cached drawing and the canvas key state, so the next frame repaints fully and
    * no held key carries over.
    */
   public final void resetView() {
      if (integrityKey4 != GameStarter.checkValues[4]) {
         return;
      }
      this.world.resetDrawCache();
      this.stage.gameCanvas.resetKeys();
   }

   public final GameScreen getStage() {
      // Yields null when the key check fails, so callers see no stage.
      return integrityKey3 == GameStarter.checkValues[3] ? this.stage : null;
   }

   public final TileMap getWorld() {
      return integrityKey0 == GameStarter.checkValues[0] ? this.world : null;
   }

   /**
    * Runs one game tick. Event triggers come first, then pending spawns, actor logic, camera,
    * script, waves and shake. The script runs after the camera so its camera entries see the
    * current scroll.
    */
   public final void update() {
      if (integrityKey5 != GameStarter.checkValues[5]) {
         return;
      }
      // Every record is checked each tick, but only events not yet done and overlapped by the
      // focus actor fire.
      int eventTotal = eventDone.length;
      for (int index = 0; index < eventTotal; index++) {
         byte ev = (byte) index;
         int x = ResourceReader.bytesToInt(eventData[ev], 2, 2);
         int y = ResourceReader.bytesToInt(eventData[ev], 4, 2);
         int boxLeft = ResourceReader.bytesToInt(eventData[ev], 14, 2);
         int boxTop = ResourceReader.bytesToInt(eventData[ev], 16, 2);
         int boxRight = ResourceReader.bytesToInt(eventData[ev], 18, 2);
         int boxBottom = ResourceReader.bytesToInt(eventData[ev], 20, 2);
         if (this.focusActor.overlapsBodyBox(boxLeft, boxTop, boxRight, boxBottom) && !eventDone[ev]) {
            // Event type byte: 0 exits the level, 1 marks a pending event, 2 starts waves, 4
            // spawns a falling object after an intro.
            switch (ResourceReader.bytesToInt(eventData[ev], 0, 1)) {
            case 0:
               // An exit needs dialogOpen, which a passLevelCaptor entry sets, and the player must
               // not be charging. Otherwise the event stays armed for later ticks.
               if (this.dialogOpen && !Sprite.player.chargingSpecial) {
                  this.dialogOpen = false;
                  eventDone[ev] = true;
                  // Byte 22 of an exit record gives the level to go to.
                  GameScreen.currentLevel = ResourceReader.bytesToInt(eventData[ev], 22, 1);
                  GameScreen.audioManager.stop2();
                  this.stage.backToLevelSelect();
                  paused = true;
               }
               break;
            case 1:
               eventDone[ev] = true;
               this.eventPending = true;
               break;
            case 2:
               eventDone[ev] = true;
               this.scriptActor = ev;
               this.eventPending = true;
               // Byte 27 is the wave count; the waves spawn below, one whenever fewer than 2
               // enemies are inside the map.
               ambientCount = ResourceReader.bytesToInt(eventData[ev], 27, 1);
               break;
            case 4: {
               int kind;
               // Kind byte at offset 22 picks the intro placement here and, through spawnKind, the
               // object created once the intro ends.
               switch (kind = ResourceReader.bytesToInt(eventData[ev], 22, 1)) {
               case 0:
               case 2:
                  // Kinds 0 and 2 are not marked done, so they rearm once pendingSpawn and
                  // panels[0] are both empty again.
                  if (pendingSpawn == null && panels[0] == null && (pendingSpawn = this.spawnActor(33, -1)) != null) {
                     pendingSpawn.placeAt(0, x, y);
                     spawnX = x;
                     spawnY = y;
                     pendingSpawn.active = true;
                     spawnKind = kind;
                  }
                  break;
               case 1:
                  eventDone[ev] = true;
                  if (pendingSpawn == null && (pendingSpawn = this.spawnActor(33, -1)) != null) {
                     int side;
                     // Byte 23 picks the side: 0 puts the intro 68 pixels (88 minus 20) right of
                     // the event point, otherwise 68 pixels left.
                     if ((side = ResourceReader.bytesToInt(eventData[ev], 23, 1)) == 0) {
                        pendingSpawn.placeAt(0, x + 88 - 20, y);
                     } else {
                        pendingSpawn.placeAt(0, x - 88 + 20, y);
                     }
                     // for this kind spawnX carries the side flag
                     spawnX = side;
                     spawnY = y;
                     pendingSpawn.active = true;
                     spawnKind = kind;
                  }
                  break;
               default:
                  break;
               }
               break;
            }
            default:
               break;
            }
         }
         // Once an exit has paused the scene, the remaining records are not scanned.
         if (paused) {
            break;
         }
      }

      // The intro sprite's finished animation is the signal to create the real object; positions
      // given to placeAt are in pixels, and limitY is in 1024ths of a pixel.
      if (pendingSpawn != null && pendingSpawn.isAnimEnded()) {
         switch (spawnKind) {
         case 0:
            panels[0] = (Spawner) this.spawnActor(24, -1);
            if (panels[0] != null) {
               // Shifting spawnX by 10 puts it in the same fixed-point scale as posX. If the
               // player is to the right, the object starts 98 pixels up and left and falls
               // diagonally right; otherwise it starts up and right, mirrored, and moves left. For
               // spawnX 200 and the player at x 300, it starts at (102, spawnY - 98).
               if (spawnX << 10 < Sprite.player.posX) {
                  int startX = spawnX - 88 - 10;
                  int startY = spawnY - 88 - 10;
                  panels[0].placeAt(2, startX, startY);
                  panels[0].velX = Sprite.maxFallSpeed;
                  panels[0].velY = Sprite.maxFallSpeed;
               } else {
                  int flip = Integer.MIN_VALUE;
                  int startX = spawnX + 88 + 10;
                  int startY = spawnY - 88 - 10;
                  panels[0].placeAt(2 | flip & 0xf0000000, startX, startY);
                  panels[0].velX = -Sprite.maxFallSpeed;
                  panels[0].velY = Sprite.maxFallSpeed;
               }
               // Fall target in fixed point; render also uses it for this object's depth and
               // shadow.
               panels[0].limitY = spawnY << 10;
               panels[0].active = true;
               panels[0].kind = 21;
               panels[0].owner = null;
            }
            break;
         case 1: {
            Spawner spawner;
            if ((spawner = (Spawner) this.spawnActor(12, -1)) != null) {
               // spawnX holds the side flag here: 0 brings the object in 98 pixels right of the
               // player moving left, and 1 brings it in from the left, mirrored.
               if (spawnX == 0) {
                  spawner.placeAt(1, (Sprite.player.posX >> 10) + 88 + 10, spawnY);
                  spawner.velX = -Sprite.maxFallSpeed;
               } else {
                  spawner.placeAt(1 | 0x80000000 & 0xf0000000, (Sprite.player.posX >> 10) - 88 - 10, spawnY);
                  spawner.velX = Sprite.maxFallSpeed;
               }
               spawner.limitY = spawnY << 10;
               spawner.active = true;
               spawner.kind = -1;
               spawner.owner = null;
            }
            break;
         }
         case 2: {
            Spawner spawner = (Spawner) this.spawnActor(23, -1);
            panels[0] = spawner;
            if (spawner != null) {
               spawner.limitY = spawnY << 10;
               // Kind 2 drops straight down from 94 pixels above the event point.
               spawner.placeAt(2, spawnX, spawnY - 94);
               spawner.velY = Sprite.maxFallSpeed;
               spawner.active = true;
               spawner.kind = 14;
            }
            break;
         }
         default:
            break;
         }
         // The intro sprite is removed even when the pool had no template for the real object.
         pendingSpawn.removeFromManager();
         pendingSpawn = null;
      }

      if (paused) {
         return;
      }

      // Compacts the live actors so render can sort a gap-free list.
      drawCount = 0;
      for (int i = 0; i < actors.length; i++) {
         if (actors[i] != null) {
            drawOrder[drawCount++] = actors[i];
         }
      }

      // The listed types always run their full logic. Every other actor runs it only while
      // Enemy.enabled is false; while it is true, such an actor just advances its animation, and
      // only if frameCode is 0.
      for (int i = 0; i < drawCount; i++) {
         if (drawOrder[i].active) {
            switch (drawOrder[i].type) {
            case 13:
            case 18:
            case 22:
            case 23:
            case 31:
            case 34:
            case 44:
               drawOrder[i].update();
               drawOrder[i].onSpawn();
               break;
            default:
               if (!Enemy.enabled) {
                  drawOrder[i].update();
                  drawOrder[i].onSpawn();
                  break;
               }
               if (drawOrder[i].frameCode == 0) {
                  drawOrder[i].advanceFrame();
               }
               break;
            }
         }
      }

      // Scroll values are fixed point with 10 fraction bits, so shifting right by 10 gives the map
      // origin in pixels.
      GameCanvas engine = this.stage.getEngine();
      engine.scrollToStage(this.focusActor, this.world.getPixelWidth(), this.world.getPixelHeight());
      int originX = engine.scrollX >> 10;
      int originY = engine.scrollY >> 10;
      this.world.setOrigin(originX, originY);
      this.runScript();
      // While a type-2 event has waves left, a wave of byte-22 enemies from group byte 23 spawns
      // whenever fewer than 2 enemies are on the map. Once the count reaches 0, the next tick
      // clears eventPending. For example, with 3 waves, three separate moments of low enemy count
      // are needed.
      if (this.eventPending) {
         if (ambientCount > 0) {
            int ev = this.scriptActor;
            if ((aliveCount = this.countAliveActors()) < 2) {
               --ambientCount;
               int spawnTotal = ResourceReader.bytesToInt(eventData[ev], 22, 1);
               int group = ResourceReader.bytesToInt(eventData[ev], 23, 1);
               for (int i = 0; i < spawnTotal; i++) {
                  Enemy enemy;
                  if ((enemy = (Enemy) this.spawnActor(group, -1)) != null) {
                     // setupAt reads the i-th enemy's placement from the same event record.
                     enemy.setupAt(eventData[ev], i);
                  }
               }
            }
         } else {
            this.eventPending = false;
         }
      }

      // Odd and even counts alternate the direction. With setShake(9, 1), the counts 8, 6, 4, 2
      // and 0 move the view one pixel one way, and 7, 5, 3 and 1 move it back.
      if (shakeCount > 0) {
         GameCanvas shakeEngine = this.stage.getEngine();
         if ((--shakeCount & 1) == 0) {
            shakeEngine.scrollX += shakeAmount << 10;
            this.world.mapX += shakeAmount;
            shakeEngine.scrollY += shakeAmount << 10;
            this.world.mapY += shakeAmount;
         } else {
            shakeEngine.scrollX -= shakeAmount << 10;
            this.world.mapX -= shakeAmount;
            shakeEngine.scrollY -= shakeAmount << 10;
            this.world.mapY -= shakeAmount;
         }
      }

      // Runs after the shake so the map bounds match the final offset of this tick.
      this.world.updateBounds();
   }

   /**
    * Starts a flash of the given number of frames in the given colour; drawFade plays it.
    */
   public static void setFade(int time, int color) {
      if (integrityKey6 != GameStarter.checkValues[6]) {
         return;
      }
      shakeTime = time;
      clearColor = color;
   }

   /**
    * Each call uses up one flash frame. Even remaining counts fill the area with clearColor; odd
    * ones fill it with a fixed colour only while the player has no HP. For time 4 with a living
    * player, the fills happen at 2 and 0.
    */
   public final void drawFade(Graphics g) {
      if (integrityKey1 != GameStarter.checkValues[1]) {
         return;
      }
      if (shakeTime > 0) {
         if ((--shakeTime & 1) == 0) {
            if (clearScreen) {
               g.setClip(0, 0, 176, 220);
               g.setColor(clearColor);
               g.fillRect(0, 0, 176, 220);
               return;
            }
            // The play area runs from y 32 down to the bottom, leaving the 32-pixel HUD header
            // unpainted.
            g.setClip(0, 32, 176, 188);
            g.setColor(clearColor);
            g.fillRect(0, 32, 176, 188);
            return;
         }

         if (Sprite.player.hp <= 0) {
            if (clearScreen) {
               g.setClip(0, 0, 176, 220);
               g.setColor(16777215);
               g.fillRect(0, 0, 176, 220);
               return;
            }
            g.setClip(0, 32, 176, 188);
            g.setColor(16777215);
            g.fillRect(0, 32, 176, 188);
            return;
         }
      } else {
         // With no flash running, the full-screen flag is dropped, so the next flash covers only
         // the play area unless it is set again.
         if (clearScreen) {
            clearScreen = false;
         }
         // During the level-up animation in screen state 5, every other frame tints the play area.
         if (GameScreen.screenState == 5 && Sprite.player.extraFlag && !Sprite.player.statusFlag && GameScreen.frameCounter % 2 == 0) {
            g.setClip(0, 32, 176, 188);
            g.setColor(16774023);
            g.fillRect(0, 32, 176, 188);
         }
      }
   }

   /**
    * Draws a frame and also advances per-frame state: popups, timers, the level-up sequence and
    * the countdown. It is meant to run once per displayed frame. The fade fill goes on top of the
    * map but under the actors.
    */
   public final void render(Graphics g) {
      if (integrityKey7 != GameStarter.checkValues[7]) {
         return;
      }
      this.world.paint(g);
      this.drawFade(g);

      // selection sort by layer, then by foot position
      Sprite[] list = drawOrder;
      int count = drawCount;
      // Selection sort: lower mode draws first, and within a mode the smaller foot Y draws first.
      // Types 23 and 24 sort by limitY, their landing point, rather than their current position.
      // Null entries never move ahead.
      for (int i = 0; i < count - 1; i++) {
         int best = i;
         for (int k = i + 1; k < count; k++) {
            Sprite candidate = list[k];
            Sprite current = list[best];
            boolean before;
            if (candidate != null && current != null) {
               int candidateY;
               if (candidate.type != 23 && candidate.type != 24) {
                  candidateY = candidate.lastY;
               } else {
                  candidateY = ((Spawner) candidate).limitY;
               }
               int currentY;
               if (current.type != 23 && current.type != 24) {
                  currentY = current.lastY;
               } else {
                  currentY = ((Spawner) current).limitY;
               }
               before = candidate.mode < current.mode ? true : candidate.mode <= current.mode && candidateY < currentY;
            } else {
               before = false;
            }
            if (before) {
               best = k;
            }
         }
         if (i != best) {
            Sprite swap = list[i];
            list[i] = list[best];
            list[best] = swap;
         }
      }

      this.orderCount = 0;
      int next = 0;
      while (next < drawCount) {
         this.actorOrder[this.orderCount++] = drawOrder[next++];
      }

      GameCanvas engine = this.stage.getEngine();
      int camX = engine.scrollX >> 10;
      int camY = engine.scrollY >> 10;
      g.setClip(0, 0, 176, 220);

      // Interactive sprites go under the shadows, other sprites go over them, and all of this is
      // skipped during a flash or the level-up animation.
      for (int i = 0; i < this.orderCount; i++) {
         if (drawOrder[i].isInteractive() && shakeTime <= 0 && !Sprite.player.extraFlag) {
            this.actorOrder[i].draw(g, camX, camY);
         }
      }

      for (int i = 0; i < this.orderCount; i++) {
         if (!drawOrder[i].isEnemyType() && !drawOrder[i].isPlayerType()) {
            // Special triggers cast their shadow at the landing point limitY, 35 pixels lower;
            // enemies and the player cast theirs 24 pixels below lastY. Anchor 17 centres the
            // image horizontally at its top edge.
            if (drawOrder[i].isSpecialTrigger()) {
               Spawner spawner = (Spawner) drawOrder[i];
               if (shakeTime <= 0 && !Sprite.player.extraFlag) {
                  int shadowX = (drawOrder[i].posX >> 10) - camX;
                  int shadowY = (spawner.limitY >> 10) - camY;
                  g.drawImage(spriteSheet, shadowX, shadowY + 35, 17);
               }
            }
         } else if (shakeTime <= 0 && !Sprite.player.extraFlag) {
            int shadowX = (drawOrder[i].posX >> 10) - camX;
            int shadowY = (drawOrder[i].lastY >> 10) - camY;
            g.drawImage(spriteSheet, shadowX, shadowY + 24, 17);
         }
      }

      // During a flash or the level-up animation, only sprites reporting isActive are drawn, and
      // they are drawn without shadows.
      for (int i = 0; i < this.orderCount; i++) {
         if (shakeTime <= 0 && !Sprite.player.extraFlag) {
            if (!drawOrder[i].isInteractive()) {
               this.actorOrder[i].draw(g, camX, camY);
            }
         } else if (this.actorOrder[i].isActive()) {
            this.actorOrder[i].draw(g, camX, camY);
         }
      }

      // Each popup rises 2 pixels per frame and switches colour every frame. When its life reaches
      // 0, it is cleared one frame later through its own extra index.
      for (int i = 0; i < Sprite.player.popups.length; i++) {
         if (Sprite.player.popups[i] != null) {
            Popup popup = Sprite.player.popups[i];
            if (popup.lifeFrames > 0) {
               if (popup.lifeFrames % 2 == 0) {
                  Render.drawOutlinedText(g, popup.text, popup.posX, popup.posY, 33, 0, 11402018);
                  popup.posY -= 2;
               } else {
                  Render.drawOutlinedText(g, popup.text, popup.posX, popup.posY, 33, 0, 16777215);
                  popup.posY -= 2;
               }
               popup.lifeFrames--;
            } else {
               Sprite.player.popups[popup.extra] = null;
            }
         }
      }

      if (Sprite.player.specialFinish) {
         Sprite.player.drawEffects(g);
      }

      // Band shown by checkSlot in phase -1 and after: a line at tick 0, four lines at tick 1, an
      // 11-pixel block at tick 2, and the full styled band from tick 3 on, with animation 13
      // stepped by the same counter at the centre.
      if (this.tickFlag) {
         switch (this.phaseTicks) {
         case 0:
            g.setColor(16777215);
            g.drawLine(0, 65, 176, 65);
            break;
         case 1:
            g.setColor(16777215);
            g.drawLine(0, 63, 176, 63);
            g.drawLine(0, 66, 176, 66);
            g.drawLine(0, 64, 176, 64);
            g.drawLine(0, 65, 176, 65);
            break;
         case 2:
            g.setColor(16777215);
            g.fillRect(0, 59, 176, 11);
            break;
         default:
            g.setColor(15790350);
            g.fillRect(0, 55, 176, 2);
            g.fillRect(0, 74, 176, 2);
            g.setColor(142850);
            g.drawLine(0, 57, 176, 57);
            g.drawLine(0, 73, 176, 73);
            g.setColor(909117);
            g.fillRect(0, 58, 176, 15);
            break;
         }
         Animation.getCached(13).draw(g, 88, 82, 1, this.phaseTicks, 0);
         this.phaseTicks++;
      }

      // phase is only set to values of 0 or below by the code shown; while it is positive and
      // enemies are frozen, letterbox bars replace the HUD and the caption blinks off one frame in
      // ten.
      if (Enemy.enabled && phase > 0) {
         Render.fillShade(g, 0, 0, 176, 32, 1114129);
         g.setColor(13631);
         g.drawLine(0, 32, 176, 32);
         Render.fillShade(g, 0, 188, 176, 32, 1114129);
         g.setColor(13631);
         g.drawLine(0, 188, 176, 188);
         if (GameScreen.frameCounter % 10 != 0) {
            Render.drawOutlinedText(g, "\u5267  \u60c5", 88, (32 - (GameCanvas.fontHeight - 1)) / 2, 17, 20480, 16580429);
         }
      } else {
         // The header is as tall as HUD frame 0 plus 4 pixels.
         int headerHeight = uiSprites[1].getFrameTop(0) + 4;
         g.setColor(1114129);
         g.fillRect(0, 0, 176, headerHeight);
         uiSprites[1].paint(g, 1, 2, 0);
         uiSprites[1].paint(g, 102, 2, 30);
         g.setColor(6825104);
         g.drawLine(0, headerHeight, 176, headerHeight);
         Render.drawNumber(g, uiSprites[1], 48, 24, Sprite.player.delay, false);
         uiSprites[1].paint(g, 153, 2, 30);
         uiSprites[1].paint(g, 153, 14, -1073741794);
         Render.drawNumber(g, uiSprites[1], 173, 4, Sprite.player.counters[0], false);
         uiSprites[2].paint(g, 151, 18, MagicInfo.getCategory(Sprite.player.targetIndex));
         // While enemies are frozen, the meter is drawn empty and its charge is reset. Otherwise
         // the charge is clamped to getSpeedFor of the selected magic and filled in proportion.
         // For example, a 24-pixel frame and a charge of 5 out of 10 fill 10 pixels.
         if (Enemy.enabled) {
            Render.drawPixelArea(g, 153, 20, uiSprites[2].getFrameLeft(0) - 4, 0);
            Sprite.player.tileY = 0;
         } else {
            if (Sprite.player.tileY > Sprite.player.getSpeedFor(Sprite.player.targetIndex)) {
               Sprite.player.tileY = Sprite.player.getSpeedFor(Sprite.player.targetIndex);
            }
            Render.drawPixelArea(g, 153, 20, uiSprites[2].getFrameLeft(0) - 4, (uiSprites[2].getFrameTop(0) - 4) * Sprite.player.tileY / Sprite.player.getSpeedFor(Sprite.player.targetIndex));
         }

         g.setClip(0, 0, 176, 220);
         // 100 HP maps to 84 pixels, one gauge segment. For example, 50 HP gives 42, and the trail
         // then falls from 84 by 2 per frame, taking 21 frames.
         int hpWidth = Sprite.player.hp * 84 / 100;
         // the trailing bar shrinks towards the current value
         if (displayedHp > hpWidth) {
            displayedHp -= 2;
         } else {
            displayedHp = hpWidth;
         }
         // A dead player's trail snaps to zero at once instead of sliding down.
         if (hpWidth == 0) {
            displayedHp = 0;
         }
         g.setColor(16777215);
         if (GameScreen.screenState != 19) {
            // drawGauge stacks extra 84-pixel segments in new colour rows, so HP above 100 shows
            // as a second and third colour up to 300.
            drawGauge(g, 38, 5, 84, Sprite.player.hp * 84 / 100, hpBarColors, true, displayedHp, barColors, hpBarHeights);
         }

         if (Sprite.player.mp < 0) {
            Sprite.player.mp = 0;
         }

         // MP uses 58 pixels per 100 and two colour rows; no trail is drawn, so the trail argument
         // has no effect.
         drawGauge(g, 38, 17, 58, Sprite.player.mp * 58 / 100, expBarColors, false, displayedHp, null, expBarHeights);
         // Experience since the last level, scaled to a 42-pixel line. For example, thresholds of
         // 100 and 200 with 150 exp give 21 pixels.
         int expDone = Sprite.player.timer - Sprite.player.prevLevelExp;
         int expSpan = Sprite.player.nextLevelExp - Sprite.player.prevLevelExp;
         if (expDone != 0) {
            g.setColor(16739584);
            g.drawLine(53, 28, 53 + expDone * 42 / expSpan, 28);
            g.setColor(16729881);
            g.drawLine(53, 29, 53 + expDone * 42 / expSpan, 29);
         }

         // These timers count down once per rendered frame and switch their flag off at zero.
         if (Sprite.player.hasShield) {
            Sprite.player.range--;
            if (Sprite.player.range <= 0) {
               Sprite.player.range = 0;
               Sprite.player.hasShield = false;
            }
         }

         if (Sprite.player.guarding) {
            Sprite.player.cooldown--;
            if (Sprite.player.cooldown <= 0) {
               Sprite.player.cooldown = 0;
               Sprite.player.guarding = false;
            }
         }

         if (Sprite.player.hasShield) {
            // Both bars use 300 as full scale in drawBar.
            this.drawBar(g, 4, 36, 75, 3, Sprite.player.range, 0, 16742080);
         }

         if (Sprite.player.guarding) {
            this.drawBar(g, 4, 40, 75, 3, Sprite.player.cooldown, 0, 7798750);
         }

         // The footer runs from y 188 to the bottom of the screen.
         g.setColor(1114129);
         g.fillRect(0, 188, 176, 32);
         g.setClip(0, 188, 176, 188);
         g.setColor(6825104);
         g.drawLine(0, 188, 176, 188);
         // The tracked enemy panel shows 300 HP as 132 pixels, with the trail taken from its
         // momentum value. The label comes from itemNames[cooldown2], which applyItemEffect sets
         // to 1 to 5; 0 is the empty label.
         if (heroPanel != null) {
            if (heroPanel.hp > 0) {
               g.setColor(0);
               g.fillRect(26, 193, 136, 5);
               g.setColor(13362);
               g.drawRect(25, 192, 137, 6);
               heroPanel.isSolidTile(heroPanel.hp * 132 / 300);
               drawGauge(g, 27, 194, 133, heroPanel.hp * 132 / 300, mpBarColors, true, heroPanel.momentum, barColors, mpBarHeights);
               g.setColor(15809811);
               g.drawString(itemNames[heroPanel.cooldown2], 151, 215, 40);
               heroPanel.sprite.draw(g, 0, 189, 13, 0, 0);
            } else {
               heroPanel = null;
            }
         }
         uiSprites[1].paint(g, 3, 210, bannerFrameD);
         uiSprites[1].paint(g, 163, 207, bannerFrameC);
      }

      // A level-up waits until the player is free: not charging, not locked, not finishing a
      // special, and in state 9 or below. It then starts action 42, freezes enemies through
      // Enemy.enabled, and sets extraFlag so the branch below runs.
      if (Sprite.player.leveledUp) {
         if (!Sprite.player.chargingSpecial && !Sprite.player.lockedFacing && !Sprite.player.specialFinish && Sprite.player.state <= 9) {
            Sprite.player.setFrame(0x2a | Sprite.player.facingBits);
            Enemy.enabled = true;
            Sprite.player.leveledUp = false;
            Sprite.player.extraFlag = true;
            Sprite.player.specialFinish = false;
         }
      } else if (Sprite.player.extraFlag) {
         // Sequence: action 42 plays out, then action 0. Frame 2 of action 0 shakes the view for 9
         // frames and spawns a hit effect. When action 0 ends, the player is released, a popup and
         // possibly a skill message appear, and every enemy is knocked down.
         Sprite.player.advanceFrame();
         if (Sprite.player.action == 42 && Sprite.player.isAnimEnded()) {
            Sprite.player.setFrame(0 | Sprite.player.facingBits);
         } else if (Sprite.player.action == 0 && Sprite.player.frameIndex == 2) {
            setShake(9, 1);
            Sprite.player.spawnHitEffect();
         } else if (Sprite.player.action == 0 && Sprite.player.isAnimEnded()) {
            Sprite.player.extraFlag = false;
            Sprite.player.setState(0, Sprite.player.direction, Sprite.player.facingBits);
            Popup popup = Sprite.player.addEffect();
            GameCanvas popupEngine = this.stage.getEngine();
            int viewX = popupEngine.scrollX >> 10;
            int viewY = popupEngine.scrollY >> 10;
            popup.show("\u5347 \u7ea7 \uff01\uff01", (Sprite.player.posX >> 10) - viewX + 2, (Sprite.player.posY >> 10) - viewY - 5);
            // A skill message is shown only for rank 3 and above, and only while delay is even and
            // below 2 times the number of messages plus 7. Rank 3 picks the first message.
            if (Sprite.player.rank > 2 && Sprite.player.delay < 2 * Fighter.skillMessages.length + 7 && Sprite.player.delay % 2 == 0) {
               showMessage(Fighter.skillMessages[Sprite.player.rank - 3], 40);
            }
            for (int i = 0; i < actors.length; i++) {
               if (actors[i] != null && actors[i].isEnemyType()) {
                  ((Enemy) actors[i]).stopAndFall();
               }
            }
         }
      }

      // Counts down one second each time more than 1000 ms have passed since lastTick. The text is
      // anchored top-right (24) at x 176.
      if (countdownActive) {
         if ((timeNowA = System.currentTimeMillis()) - lastTick > 1000L) {
            lastTick = timeNowA;
            countdownSeconds--;
         }
         Render.drawOutlinedText(g, new StringBuffer().append("\u5269\u4f59 ").append(countdownSeconds).append(" \u79d2").toString(), 176, 34, 24, 0, 16736256);
      }

      // Drawn last so the message bar sits above everything else.
      drawMessage(g);
   }

   /**
    * Shows text in the title bar for the given number of drawMessage calls; a newer call replaces
    * the current message.
    */
   public static void showMessage(String text, int time) {
      if (integrityKey7 != GameStarter.checkValues[7]) {
         return;
      }
      messageText = text;
      messageTime = time;
   }

   /**
    * The box always starts at x 38 and ignores the x and anchor arguments. It is 20 pixels wider
    * than the text and one font height plus 2 tall. One corner frame is reused for all four
    * corners with different high flag bits.
    */
   public static void drawBanner(Graphics g, int x, int y, String text, int anchor) {
      if (integrityKey6 != GameStarter.checkValues[6]) {
         return;
      }
      g.setColor(10031871);
      int width = 20 + g.getFont().stringWidth(text);
      int height = 2 + GameCanvas.fontHeight;
      int top = y - height;
      g.fillRect(38, top, width, height);
      int cornerWidth = uiSprites[1].getFrameLeft(bannerFrameB);
      uiSprites[1].paint(g, cornerWidth + 38, top - 1, bannerFrameB | 0x80000000);
      uiSprites[1].paint(g, cornerWidth + 38, top + height + 1, bannerFrameB | 0x80000000 | 0x40000000);
      uiSprites[1].paint(g, cornerWidth + 38 + width - 2 * uiSprites[1].getFrameLeft(bannerFrameB), top - 1, bannerFrameB);
      uiSprites[1].paint(g, cornerWidth + 38 + width - 2 * uiSprites[1].getFrameLeft(bannerFrameB), top + height + 1, bannerFrameB | 0x40000000);
      Render.drawOutlinedText(g, text, 48, top + 1, 20, 5723492, 16777215);
   }

   /**
    * Only y, value and color shape the output: the bar is always at x 4 and 75 pixels wide, with
    * 300 as full scale. For example, a value of 152 fills 37 pixels.
    */
   private void drawBar(Graphics g, int x, int y, int width, int height, int value, int min, int color) {
      if (integrityKey6 != GameStarter.checkValues[6]) {
         return;
      }
      g.setColor(0);
      g.fillRect(4, y, 75, 3);
      g.setColor(color);
      g.fillRect(5, y + 1, (value - 2) * 75 / 300, 1);
   }

   /**
    * Clears the whole screen, outlines it, and places corner frame colorIndexA at the four screen
    * corners using flag bits; the position and size arguments are not read.
    */
   public static void drawBackground(Graphics g, int x, int y, int width, int height) {
      if (integrityKey7 != GameStarter.checkValues[7]) {
         return;
      }
      g.setColor(1114129);
      g.fillRect(0, 0, 176, 220);
      g.setColor(7592486);
      g.drawRect(0, 0, 175, 219);
      uiSprites[1].paint(g, 0, 0, colorIndexA);
      uiSprites[1].paint(g, 0, 220, colorIndexA | 0x40000000);
      uiSprites[1].paint(g, 176, 0, colorIndexA | 0x80000000);
      uiSprites[1].paint(g, 176, 220, colorIndexA | 0x80000000 | 0x40000000);
   }

   /**
    * Stacks one stripe per colour, each offset by the sum of the earlier heights. For example,
    * heights {1, 4, 1} give rows at y, y+1 to y+4, and y+5, so 6 pixels in all.
    */
   private static void drawStripes(Graphics g, int x, int y, int width, int[] colors, int[] heights) {
      if (integrityKey0 != GameStarter.checkValues[0]) {
         return;
      }
      if (width == 0) {
         return;
      }
      for (int i = 0; i < colors.length; i++) {
         g.setColor(colors[i]);
         int offset = 0;
         for (int k = 0; k < i; k++) {
            offset += heights[k];
         }
         g.fillRect(x, y + offset, width, heights[i]);
      }
   }

   /**
    * Splits value into segmentWidth-sized pieces, rounding up and capped at the number of colour
    * rows. All pieces start at x, so each later row paints over the earlier one. For example,
    * value 126 with width 84 gives pieces of 84 and 42. A value of 0 draws nothing, and pieces of
    * zero or negative width are skipped.
    */
   public static void drawGauge(Graphics g, int x, int y, int segmentWidth, int value, int[][] colors, boolean showTrail, int trailValue, int[][] trailColors, int[] heights) {
      if (integrityKey7 != GameStarter.checkValues[7]) {
         return;
      }
      int segments;
      if (value % segmentWidth == 0) {
         if (value == 0) {
            return;
         }
         segments = value / segmentWidth;
      } else {
         segments = value / segmentWidth + 1;
      }

      if (segments > colors.length) {
         segments = colors.length;
      }

      int[] widths = new int[segments];
      int[] trailWidths = new int[segments];
      for (int i = 0; i < segments; i++) {
         widths[i] = value - i * segmentWidth < segmentWidth ? value - i * segmentWidth : segmentWidth;
      }

      // The trail widths are cut into the same number of pieces as value and drawn under each
      // piece in trailColors[0].
      if (showTrail) {
         for (int i = 0; i < segments; i++) {
            trailWidths[i] = trailValue - i * segmentWidth < segmentWidth ? trailValue - i * segmentWidth : segmentWidth;
         }
      }

      for (int i = 0; i < segments; i++) {
         if (trailWidths[i] > 0 && showTrail) {
            drawStripes(g, x, y, trailWidths[i], trailColors[0], heights);
         }
         if (widths[i] > 0) {
            drawStripes(g, x, y, widths[i], colors[i], heights);
         }
      }
   }

   /**
    * Counts the message down one frame per call. When it expires, the shared text block is emptied
    * so the next layout starts from nothing.
    */
   public static void drawMessage(Graphics g) {
      if (integrityKey5 != GameStarter.checkValues[5]) {
         return;
      }
      if (messageTime > 0) {
         --messageTime;
         Render.drawTitleBar(g, 60, 16, messageText, 1114129, 36864, 4507533);
         if (messageTime == 0) {
            TextBlock block;
            (block = Render.textBlock).text = "";
            block.lines = null;
            block.x = -1;
            block.y = -1;
            block.height = -1;
            block.width = -1;
         }
      }
   }

   /**
    * Returns the scene to its loaded state. All pooled templates are freed, the event and slot
    * flags are cleared, and every group slot is respawned from its record. The camera is then
    * centred on slot 0, which must hold an actor afterwards.
    */
   public final void reset() {
      if (integrityKey0 != GameStarter.checkValues[0]) {
         return;
      }
      for (int i = 0; i < actorGroups.length; i++) {
         for (int k = 0; actorGroups[i] != null && k < actorGroups[i].length; k++) {
            actorGroups[i][k].active = false;
         }
      }

      for (int i = 0; i < groupDisabled.length; i++) {
         groupDisabled[i] = false;
      }

      for (int i = 0; i < eventDone.length; i++) {
         eventDone[i] = false;
      }

      for (int i = 0; i < actors.length; i++) {
         actors[i] = null;
      }

      for (int i = 0; i < drawOrder.length; i++) {
         drawOrder[i] = null;
      }

      for (int i = 0; i < groupCount; i++) {
         this.spawnActor(-1, i);
      }

      // When GameScreen.isLoading is set, enemies are unfrozen and every disactiveEnemy entry of
      // the script is replayed at once. Unless dialogOpen is set, the script then jumps to its
      // first BossHpLow, passLevelCaptor or task entry, or to its end if none exists.
      if (GameScreen.isLoading) {
         GameScreen.isLoading = false;
         Enemy.enabled = false;
         int total = this.storyScript.getEntryCount();
         this.scriptIndex = 0;
         while (this.scriptIndex < total) {
            PropertyEntry entry;
            String key;
            if ((key = (entry = this.storyScript.getEntry(this.scriptIndex)).getKey()).compareTo(PROPERTYNAME[12]) == 0) {
               int[] ids = entry.splitValuesAsInts();
               for (int i = 0; i < ids.length; i++) {
                  if (actors[ids[i]] != null) {
                     actors[ids[i]].onInterrupted();
                  }
               }
            }
            this.scriptIndex++;
         }

         if (!this.dialogOpen) {
            int count = this.storyScript.getEntryCount();
            this.scriptIndex = 0;
            String key;
            // skip forward to the first boss, level-pass or task entry
            while (this.scriptIndex < count && ((key = this.storyScript.getEntry(this.scriptIndex).getKey()).compareTo(PROPERTYNAME[16]) != 0
                  && key.compareTo(PROPERTYNAME[13]) != 0 && key.compareTo(PROPERTYNAME[8]) != 0)) {
               this.scriptIndex++;
            }
         }
      }

      this.focusActor = actors[0];
      GameCanvas engine = this.stage.getEngine();
      Sprite first = actors[0];
      int mapWidth = this.world.getPixelWidth();
      engine.loadStage(first, mapWidth, this.world.getPixelHeight());
      int originX = engine.scrollX >> 10;
      int originY = engine.scrollY >> 10;
      this.world.setOrigin(originX, originY);
      this.world.resetDrawCache();
   }

   /**
    * A negative group reads the group id from byte 0 of the slot's record. The first inactive
    * template is used; if all are in use, the call yields null. The template is only taken out of
    * the pool once someone sets its active flag, so callers activate it right after.
    */
   public final Sprite spawnActor(int group, int slot) {
      if (integrityKey2 != GameStarter.checkValues[2]) {
         return null;
      }
      Sprite template = null;
      if (group < 0) {
         group = groupData[slot][0];
      }

      int index;
      for (index = 0; index < actorGroups[group].length && (template = actorGroups[group][index]).active; index++) {
      }

      if (index < actorGroups[group].length) {
         // Dynamic spawns take the first empty slot at or above groupCount and are reset. Group
         // slots are filled from their record unless releaseActor disabled them.
         if (slot < 0) {
            for (int free = groupCount; free < actors.length; free++) {
               if (actors[free] == null) {
                  actors[free] = template.attachTo(this, free);
                  actors[free].reset();
                  return template;
               }
            }
            return null;
         }

         if (!groupDisabled[slot]) {
            actors[slot] = template.attachTo(this, slot);
            actors[slot].readSpriteData(groupData[slot]);
            return template;
         }
      }

      return null;
   }

   /**
    * Frees the slot and returns its sprite to the pool; the slot can be refilled by any later
    * spawn.
    */
   public final void removeActor(int slot) {
      if (integrityKey0 != GameStarter.checkValues[0]) {
         return;
      }
      if (actors[slot] == null) {
         return;
      }
      actors[slot].active = false;
      actors[slot] = null;
   }

   /**
    * Like removeActor, but also stops spawnActor from refilling the slot until reset. The slot
    * must be below groupCount unless the actor isFlagged, because groupDisabled only has that many
    * entries.
    */
   public final void releaseActor(int slot) {
      if (integrityKey0 != GameStarter.checkValues[0]) {
         return;
      }
      if (actors[slot] == null) {
         return;
      }
      actors[slot].active = false;
      if (!actors[slot].isFlagged()) {
         groupDisabled[slot] = true;
      }
      actors[slot] = null;
   }

   /**
    * Starts a view shake that update plays over count ticks with the given pixel offset.
    */
   public static void setShake(int count, int amount) {
      if (integrityKey3 != GameStarter.checkValues[3]) {
         return;
      }
      shakeCount = count;
      shakeAmount = amount;
   }

   /**
    * Tears down the scene. Groups whose animation is still loaded under key 1 keep their
    * templates, detached from this scene's manager and layer; all others are dropped. Because
    * loadActorGroup skips existing groups, the kept templates are reused by the next scene. No
    * other Scene method should run after this until loadScene builds a new instance.
    */
   public final void dispose() {
      if (integrityKey1 != GameStarter.checkValues[1]) {
         return;
      }
      this.world.release();
      this.world = null;
      this.storyScript = null;

      for (int i = 0; i < actors.length; i++) {
         actors[i] = null;
      }
      actors = null;

      for (int i = 0; i < drawOrder.length; i++) {
         drawOrder[i] = null;
      }
      drawOrder = null;

      for (int i = 0; i < actorGroups.length; i++) {
         if (Animation.isLoaded(i, 1)) {
            if (actorGroups[i] != null) {
               for (int k = 0; k < actorGroups[i].length; k++) {
                  actorGroups[i][k].spriteManager = null;
                  actorGroups[i][k].tileLayer = null;
               }
            }
         } else if (actorGroups[i] != null) {
            for (int k = 0; k < actorGroups[i].length; k++) {
               actorGroups[i][k] = null;
            }
            actorGroups[i] = null;
         }
      }

      for (int i = 0; i < groupData.length; i++) {
         groupData[i] = null;
      }
      groupData = null;

      for (int i = 0; i < eventData.length; i++) {
         eventData[i] = null;
      }
      eventData = null;

      for (int i = 0; i < this.actorOrder.length; i++) {
         this.actorOrder[i] = null;
      }
      this.actorOrder = null;
      eventDone = null;
      groupDisabled = null;
      this.stage.gameCanvas.resetKeys();
      System.gc();
   }

   /**
    * Creates size templates for a group once; a later call for the same group does nothing, even
    * with a different size.
    */
   private static void loadActorGroup(int group, int size) {
      if (integrityKey1 != GameStarter.checkValues[1]) {
         return;
      }
      if (actorGroups[group] != null) {
         return;
      }
      actorGroups[group] = new Sprite[size];
      for (int i = 0; i < size; i++) {
         actorGroups[group][i] = Sprite.create(group, Animation.getCached(group));
      }
   }

   /**
    * Loads shared assets one step per call. Callers step upward until it returns true at step 19;
    * steps without a case do nothing. Assets loaded here use cache key 1, which dispose keeps
    * alive between scenes.
    */
   public static boolean loadStage(int step) {
      if (integrityKey4 != GameStarter.checkValues[4]) {
         return false;
      }
      switch (step) {
      case 0:
         spriteSheet = ResourceReader.loadImage("/res/sptpng5.bin", 4);
         Animation.load(28, 1);
         break;
      case 2:
         uiSprites[0] = FrameSet.load(39, 1);
         uiSprites[1] = FrameSet.load(41, 1);
         Animation.load(29, 1);
         break;
      case 3:
         uiSprites[2] = FrameSet.load(26, 1);
         uiSprites[3] = FrameSet.load(23, 1);
         break;
      case 5:
         Animation.load(19, 1);
         loadActorGroup(19, 20);
         break;
      case 6:
         Animation.load(42, 1);
         loadActorGroup(42, 2);
         break;
      case 7:
         Animation.load(0, 1);
         loadActorGroup(0, 1);
         Animation.load(26, 1);
         loadActorGroup(26, 2);
         break;
      case 8:
         Animation.load(25, 1);
         loadActorGroup(25, 10);
         break;
      case 9:
         Animation.load(22, 1);
         loadActorGroup(22, 10);
         Animation.load(34, 1);
         loadActorGroup(34, 5);
         Animation.load(21, 1);
         loadActorGroup(21, 3);
         break;
      case 10:
         Animation.load(23, 1);
         loadActorGroup(23, 10);
         break;
      case 11:
         Animation.load(18, 1);
         loadActorGroup(18, 10);
         break;
      case 12:
         Animation.load(31, 1);
         loadActorGroup(31, 10);
         break;
      case 13:
         (GameScreen.audioManager = MusicPlayer.create(1, "/res/sound.bin", 1)).setVolume(GameScreen.volume * 100 / 7);
         break;
      case 14:
         Animation.load(24, 1);
         loadActorGroup(24, 10);
         break;
      case 15:
         Animation.load(29, 1);
         GameScreen.uiSprite = Sprite.create(29, Animation.getCached(29));
         break;
      case 17:
         Animation.load(13, 1);
         loadActorGroup(13, 5);
         break;
      case 19:
         return true;
      default:
         break;
      }
      return false;
   }

   public static void loadSkillImage() {
      if (integrityKey6 != GameStarter.checkValues[6]) {
         return;
      }
      overlayImage = ResourceReader.loadImage("/res/sptpng6.bin", 1);
   }

   public static void unloadSkillImage() {
      if (integrityKey7 != GameStarter.checkValues[7]) {
         return;
      }
      overlayImage = null;
   }

   /**
    * Loads one scene across three calls (steps 0, 1 and 2) that share scriptStream, so they must
    * run in that order. Only step 2 returns true. Any exception is printed and reported as false.
    */
   public static boolean loadScene(GameScreen screen, int sceneNo, int step) {
      if (integrityKey7 != GameStarter.checkValues[7]) {
         return false;
      }
      try {
         switch (step) {
         case 0: {
            (instance = new Scene()).world = new TileMap(176, 156);
            instance.stage = screen;
            // Header: two shorts, a byte that adds two more bytes when it equals 2, one skipped
            // byte, then the map level. The map viewport is 176 by 156, the screen minus the
            // header and footer.
            ResourceReader.readShort(scriptStream = ResourceReader.openStream("/res/scene.bin", sceneNo));
            ResourceReader.readShort(scriptStream);
            if (scriptStream.read() == 2) {
               ResourceReader.readByte(scriptStream);
               ResourceReader.readByte(scriptStream);
            }
            ResourceReader.readByte(scriptStream);
            byte level = ResourceReader.readByte(scriptStream);
            instance.world.loadLevel(level);
            debugLabel = "loadScene, case=0";
            break;
         }
         case 1: {
            // Each range is three bytes: the group id, then two bytes added together to give the
            // template count.
            rangeCount = scriptStream.read();
            for (int i = 0; i < rangeCount; i++) {
               sceneRanges[i][0] = ResourceReader.readByte(scriptStream);
               byte base = ResourceReader.readByte(scriptStream);
               sceneRanges[i][1] = ResourceReader.readByte(scriptStream) + base;
            }

            byte eventCount;
            eventData = new byte[eventCount = ResourceReader.readByte(scriptStream)][];
            eventDone = new boolean[eventCount];
            for (int i = 0; i < eventCount; i++) {
               // Each event record has a length byte followed by that many plus 22 bytes, so every
               // record keeps the fixed 22-byte head that update reads.
               int size = ResourceReader.readByte(scriptStream);
               size += 22;
               eventData[i] = new byte[size];
               scriptStream.read(eventData[i]);
            }

            // 20 slots beyond the group records are reserved for dynamic spawns, and drawOrder is
            // sized to match.
            actors = new Sprite[(groupCount = scriptStream.read()) + 20];
            drawOrder = new Sprite[groupCount + 20];
            groupData = new byte[groupCount][];
            groupDisabled = new boolean[groupCount];
            for (int i = 0; i < groupCount; i++) {
               // Group records have the same layout, with a 7-byte minimum.
               int size = ResourceReader.readByte(scriptStream);
               size += 7;
               groupData[i] = new byte[size];
               scriptStream.read(groupData[i]);
            }

            debugLabel = "loadScene, case=1";
            break;
         }
         case 2: {
            // Scene animations are loaded under key 2, which dispose does not keep.
            for (int i = 0; i < rangeCount; i++) {
               Animation.load(sceneRanges[i][0], 2);
               loadActorGroup(sceneRanges[i][0], sceneRanges[i][1]);
            }

            scriptStream.close();
            debugLabel = "loadScene, aniLoadOver";
            Scene loaded = instance;
            try {
               loaded.actorOrder = new Sprite[drawOrder.length];
            } catch (Exception e) {
               System.out.println(new StringBuffer().append("Scene::loadShelterMap() ERROR is : ").append(e).toString());
            }

            debugLabel = "loadScene, ShelterMapLoadOver";
            scriptStream = null;
            sceneId = sceneNo;
            Enemy.enabled = true;
            instance.storyScript = new PropertyLoader();
            // The story file is picked by the tens of the scene number and the section by the
            // units. For example, scene 23 reads section 3 of /res/story2.bin.
            instance.storyScript.parse(new StringBuffer().append("/res/story").append(sceneNo / 10).append(".bin").toString(), sceneNo % 10, false);
            instance.scriptIndex = 0;
            debugLabel = "loadScene, case=2";
            return true;
         }
         default:
            break;
         }
         return false;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Replaces the scene script with the chapter's map script and restarts it from the first entry.
    */
   public final void loadStoryMap() {
      if (integrityKey1 != GameStarter.checkValues[1]) {
         return;
      }
      instance.storyScript = new PropertyLoader();
      instance.storyScript.parse("/res/storyMap.bin", GameScreen.chapterIndex, false);
      instance.scriptIndex = 0;
   }

   /**
    * Runs the script for one tick, then reports whether it has passed its last entry.
    */
   public final boolean isStoryFinished() {
      if (integrityKey2 != GameStarter.checkValues[2]) {
         return false;
      }
      this.runScript();
      int total = instance.storyScript.getEntryCount();
      if (instance.scriptIndex == total) {
         return true;
      }
      return false;
   }

   /**
    * Walks the story script from scriptIndex. Entries that finish at once are passed in the same
    * tick, while a waiting entry stops the walk and is evaluated again next tick. Keys that match
    * no name are passed over.
    */
   private void runScript() {
      if (integrityKey3 != GameStarter.checkValues[3]) {
         return;
      }
      int total = this.storyScript.getEntryCount();

      while (this.scriptIndex < total) {
         PropertyEntry entry = this.storyScript.getEntry(this.scriptIndex);
         boolean waiting = false;
         boolean stop;
         evaluate: {
            String key;
            // moveActor: triples of slot, x and y in pixels. The first tick spawns any missing
            // actor and starts its walk.
            if ((key = entry.getKey()).compareTo(PROPERTYNAME[0]) == 0) {
               int[] values = entry.splitValuesAsInts();
               int rows = values.length / 3;
               int[][] table = new int[rows][];
               for (int r = 0; r < rows; r++) {
                  table[r] = new int[3];
                  for (int c = 0; c < 3; c++) {
                     table[r][c] = values[r * 3 + c];
                  }
               }
               boolean busy;
               if (!this.groupAActive) {
                  this.groupA = new Role[table.length];
                  for (int r = 0; r < table.length; r++) {
                     if (actors[table[r][0]] == null || !actors[table[r][0]].active) {
                        actors[table[r][0]] = this.spawnActor(-1, table[r][0]);
                     }
                     this.groupA[r] = (Role) actors[table[r][0]];
                     int targetX = table[r][1] << 10;
                     int targetY = table[r][2] << 10;
                     // moveToQuiet returns the number of ticks the walk takes. That count decides
                     // when this entry ends.
                     this.groupA[r].tileX = this.groupA[r].moveToQuiet(targetX, targetY);
                  }
                  this.groupAActive = true;
                  busy = true;
               } else {
                  // Each later tick counts every row down until one runs out. That row is stopped
                  // if still walking, and rows after it are left for the next tick, so the entry
                  // ends when the first row's count runs out. A count of 3 updates the walk on two
                  // ticks and ends on the third.
                  int moving = 0;
                  int r = 0;
                  while (r < table.length) {
                     this.groupA[r].tileX--;
                     if (this.groupA[r].tileX > 0) {
                        this.groupA[r].update();
                        moving++;
                        r++;
                        continue;
                     }
                     if (this.groupA[r].state == 1) {
                        Sprite mover = this.groupA[r];
                        this.groupA[r].velY = 0;
                        mover.velX = 0;
                        this.groupA[r].setState(0, this.groupA[r].direction, this.groupA[r].facingBits);
                     }
                     break;
                  }
                  if (moving == 0) {
                     this.groupAActive = false;
                     this.groupA = null;
                     busy = false;
                  } else {
                     busy = true;
                  }
               }
               waiting = busy;
            } else if (key.compareTo(PROPERTYNAME[1]) == 0) {
               int[] values = entry.splitValuesAsInts();
               int rows = values.length / 4;
               int[][] table = new int[rows][];
               for (int r = 0; r < rows; r++) {
                  table[r] = new int[4];
                  for (int c = 0; c < 4; c++) {
                     table[r][c] = values[(r << 2) + c];
                  }
               }
               boolean busy;
               if (!this.groupBActive) {
                  this.groupB = new Role[table.length];
                  for (int r = 0; r < table.length; r++) {
                     this.groupB[r] = (Role) actors[table[r][0]];
                     int frame = table[r][1];
                     if (table[r][2] == 0) {
                        this.groupB[r].facingBits = 0;
                     } else {
                        this.groupB[r].facingBits = Integer.MIN_VALUE;
                     }
                     this.groupB[r].tileX = table[r][3];
                     this.groupB[r].setFrame(frame | this.groupB[r].facingBits & 0xf0000000);
                  }
                  this.groupBActive = true;
                  busy = true;
               } else {
                  int playing = 0;
                  for (int r = 0; r < table.length; r++) {
                     // Each row replays its animation until it has played tileX times.
                     if (this.groupB[r].isAnimEnded()) {
                        this.groupB[r].tileX--;
                        if (this.groupB[r].tileX <= 0) {
                           if (this.groupB[r].state != 0) {
                              this.groupB[r].setState(0, this.groupB[r].direction, this.groupB[r].facingBits);
                           }
                           break;
                        }
                        // Clearing animEnded lets the same animation play again from this tick.
                        this.groupB[r].animEnded = false;
                     }
                     if (!this.groupB[r].animEnded) {
                        this.groupB[r].advanceFrame();
                     }
                     playing++;
                  }
                  if (playing == 0) {
                     this.groupBActive = false;
                     // Leaves every animation ready to play again for the next entry.
                     for (int r = 0; r < table.length; r++) {
                        this.groupB[r].animEnded = false;
                     }
                     busy = false;
                  } else {
                     busy = true;
                  }
               }
               waiting = busy;
            } else if (key.compareTo(PROPERTYNAME[2]) == 0) {
               int[] values = entry.splitValuesAsInts();
               int rows = values.length / 3;
               int[][] table = new int[rows][];
               for (int r = 0; r < rows; r++) {
                  table[r] = new int[3];
                  for (int c = 0; c < 3; c++) {
                     table[r][c] = values[r * 3 + c];
                  }
               }
               boolean busy;
               if (!this.groupCActive) {
                  this.groupC = new Role[table.length];
                  for (int r = 0; r < table.length; r++) {
                     this.groupC[r] = (Role) actors[table[r][0]];
                     int level = table[r][1];
                     this.groupC[r].tileX = table[r][2];
                     if (table[r][0] == 0) {
                        this.groupC[r].spawnEffect(2, 31, this.groupC[r]);
                     }
                     this.groupC[r].playAnimation(level);
                  }
                  this.groupCActive = true;
                  busy = true;
               } else {
                  int running = 0;
                  for (int r = 0; r < table.length; r++) {
                     this.groupC[r].tileX--;
                     if (this.groupC[r].tileX <= 0) {
                        break;
                     }
                     running++;
                  }
                  if (running == 0) {
                     this.groupCActive = false;
                     busy = false;
                  } else {
                     busy = true;
                  }
               }
               waiting = busy;
            } else if (key.compareTo(PROPERTYNAME[3]) == 0) {
               entry.splitValuesAsInts();
            } else if (key.compareTo(PROPERTYNAME[4]) == 0) {
               int mode = entry.splitValuesAsInts()[0];
               if (mode == 0) {
                  Enemy.enabled = true;
               } else {
                  Enemy.enabled = false;
               }
            } else if (key.compareTo(PROPERTYNAME[5]) == 0) {
               int[] values = entry.splitValuesAsInts();
               int viewX;
               int viewY;
               if (values[0] >= 0) {
                  viewX = values[0] - 88;
                  viewY = values[1] - 78;
               } else {
                  viewX = (Sprite.player.posX >> 10) - 88;
                  viewY = (Sprite.player.posY >> 10) - 78;
               }
               this.stage.gameCanvas.setTarget(viewX << 10, viewY << 10);
               GameCanvas camera = this.stage.gameCanvas;
               int mapWidth = this.world.getPixelWidth();
               waiting = !camera.isCentered(mapWidth, this.world.getPixelHeight());
            } else if (key.compareTo(PROPERTYNAME[6]) == 0) {
               int[] values = entry.splitValuesAsInts();
               boolean busy;
               if (!this.groupAActive) {
                  int itemType = values[0];
                  if (values[1] < 0) {
                     int slot;
                     if ((slot = Sprite.player.findFreeSlot(itemType)) >= 0) {
                        Item item;
                        (item = new Item()).typeId = itemType;
                        item.rollStats();
                        item.present = true;
                        Sprite.player.items[slot].copyFrom(item);
                        showMessage(new StringBuffer().append("\u83b7\u5f97").append(Item.names[item.typeId]).toString(), 10);
                     } else {
                        showMessage("\u88c5\u5907\u680f\u5df2\u6ee1,\u6240\u5f97\u7269\u54c1\u5df2\u4e22\u5f03", 10);
                     }
                  } else {
                     int slot;
                     if ((slot = Sprite.player.findFreeSlot(itemType)) >= 0) {
                        Item item;
                        (item = new Item()).typeId = itemType;
                        for (int s = 0; s < item.stats.length; s++) {
                           item.stats[s] = (byte) values[1];
                        }
                        item.present = true;
                        Sprite.player.items[slot].copyFrom(item);
                        showMessage(new StringBuffer().append("\u83b7\u5f97").append(Item.names[item.typeId]).toString(), 10);
                     } else {
                        showMessage("\u88c5\u5907\u680f\u5df2\u6ee1,\u6240\u5f97\u7269\u54c1\u5df2\u4e22\u5f03", 10);
                     }
                  }
                  this.groupAActive = true;
                  busy = true;
               } else if (messageTime <= 0) {
                  this.groupAActive = false;
                  busy = false;
               } else {
                  busy = true;
               }
               waiting = busy;
            } else if (key.compareTo(PROPERTYNAME[7]) == 0) {
               String[] parts = entry.splitValues();
               boolean busy;
               if (!this.needsRedraw) {
                  Render.title = parts[0];
                  Render.scroll = Integer.parseInt(parts[1]);
                  Render.text = parts[2];
                  Render.resetWrap();
                  if (!this.needsRedraw && !Render.layoutText(GameCanvas.graphics, 2)) {
                     this.needsRedraw = true;
                  }
                  GameScreen.screenState = 20;
                  busy = true;
               } else {
                  this.needsRedraw = false;
                  busy = false;
               }
               waiting = busy;
            } else if (key.compareTo(PROPERTYNAME[8]) == 0) {
               int[] values = entry.splitValuesAsInts();
               boolean busy;
               switch (values[0]) {
               case 0:
                  if (!this.checkSlot(values[1])) {
                     busy = false;
                     break;
                  }
                  busy = true;
                  break;
               case 1:
                  // countdownSeconds is 0 both before the start and after the run-out, so
                  // countdownActive tells the two apart.
                  if (countdownSeconds == 0) {
                     if (countdownActive) {
                        countdownActive = false;
                        Sprite.player.hp = 2;
                        Sprite.player.takeDamage(10, Sprite.player, 1);
                        busy = false;
                        break;
                     }
                     countdownSeconds = values[2];
                     lastTick = System.currentTimeMillis();
                     countdownActive = true;
                     busy = true;
                     break;
                  }
                  if (!this.checkSlot(values[1])) {
                     busy = false;
                     break;
                  }
                  busy = true;
                  break;
               default:
                  busy = true;
                  break;
               }
               waiting = busy;
            } else if (key.compareTo(PROPERTYNAME[9]) == 0) {
               this.stage.gameCanvas.stopScroll();
            } else if (key.compareTo(PROPERTYNAME[10]) == 0) {
               entry.splitValuesAsInts();
               boolean busy;
               if (this.eventPending) {
                  this.eventPending = false;
                  busy = false;
               } else {
                  busy = true;
               }
               waiting = busy;
            } else if (key.compareTo(PROPERTYNAME[11]) == 0) {
               entry.splitValuesAsInts();
               waiting = true;
            } else if (key.compareTo(PROPERTYNAME[12]) == 0) {
               int[] values = entry.splitValuesAsInts();
               for (int i = 0; i < values.length; i++) {
                  if (actors[values[i]] != null) {
                     actors[values[i]].onInterrupted();
                  }
               }
               waiting = false;
            } else if (key.compareTo(PROPERTYNAME[13]) == 0) {
               int[] values = entry.splitValuesAsInts();
               if ((aliveCount = this.countAliveActors()) <= 0 && !this.eventPending) {
                  this.dialogOpen = true;
                  int rows = values.length / 3;
                  int[][] table = new int[rows][];
                  for (int r = 0; r < rows; r++) {
                     table[r] = new int[3];
                     for (int c = 0; c < 3; c++) {
                        table[r][c] = values[r * 3 + c];
                     }
                  }
                  for (int r = 0; r < table.length; r++) {
                     Sprite marker;
                     if ((marker = instance.spawnActor(26, -1)) != null) {
                        marker.placeAt(table[r][0], table[r][1], table[r][2]);
                        marker.active = true;
                        marker.mode = 1;
                     }
                  }
                  waiting = false;
               } else {
                  waiting = true;
               }
            } else if (key.compareTo(PROPERTYNAME[14]) == 0) {
               String[] parts = entry.splitValues();
               int magic;
               if ((magic = Integer.parseInt(parts[0])) != -1) {
                  Sprite.player.isSolidTile(magic);
               }
               showMessage(new StringBuffer().append("").append(parts[1]).toString(), 15);
               waiting = false;
            } else if (key.compareTo(PROPERTYNAME[15]) == 0) {
               waiting = this.applyItemEffect(entry.splitValuesAsInts());
            } else if (key.compareTo(PROPERTYNAME[16]) == 0) {
               int[] values = entry.splitValuesAsInts();
               int slot = values[0];
               int percent = values[1];
               if (this.waitActor == null) {
                  this.waitActor = (Enemy) actors[slot];
               }
               if (this.waitActor.hp < this.waitActor.maxHp * percent / 100) {
                  this.waitActor = null;
                  waiting = false;
               } else {
                  waiting = true;
               }
            } else if (key.compareTo(PROPERTYNAME[17]) == 0) {
               entry.splitValuesAsInts();
               if (messageTime <= 0) {
                  stop = false;
                  break evaluate;
               }
               waiting = true;
            } else {
               if (key.compareTo(PROPERTYNAME[18]) == 0) {
                  String[] parts;
                  int time = Integer.parseInt((parts = entry.splitValues())[1]);
                  showMessage(parts[0], time);
                  stop = false;
                  break evaluate;
               }
               // conditionTouchOff: passes only when the current level is 1 and the player's delay
               // is at least 2, and otherwise holds the script on this entry.
               if (key.compareTo(PROPERTYNAME[19]) == 0) {
                  if (GameScreen.currentLevel == 1 && Sprite.player.delay >= 2) {
                     instance.skipFlag = true;
                  }
                  if (this.skipFlag) {
                     this.skipFlag = false;
                     stop = false;
                     break evaluate;
                  }
                  stop = true;
                  break evaluate;
               }
               // enterToHelp: saves stats and opens the help screen (state 17) with a hint
               // message, then continues at once.
               if (key.compareTo(PROPERTYNAME[20]) == 0) {
                  GameScreen.screenState = 17;
                  this.stage.subState = -1;
                  GameScreen.menuCursor = 0;
                  GameScreen.saveStats();
                  this.stage.showPopup = false;
                  showMessage("\u63095\u952e\u52a0\u5c5e\u6027\u70b9,\u5de6\u53f3\u8f6f\u952e\u53ef\u7ffb\u9875\u67e5\u770b\u548c\u9000\u51fa", 20);
                  stop = false;
                  break evaluate;
               }
            }
            stop = waiting;
         }

         if (stop) {
            break;
         }

         ++this.scriptIndex;
      }
   }

   /**
    * Counts enemy-type actors whose pixel position lies inside the map, edges included. Enemies
    * that have left the map don't count towards the wave and level-pass checks.
    */
   private int countAliveActors() {
      if (integrityKey5 != GameStarter.checkValues[5]) {
         return 0;
      }
      int alive = 0;
      for (int i = 0; i < actors.length; i++) {
         if (actors[i] != null && actors[i].isEnemyType()) {
            Sprite actor = actors[i];
            int x = actor.posX >> 10;
            int y = actor.posY >> 10;
            boolean outside;
            if (x >= 0 && y >= 0) {
               if (x <= this.world.getPixelWidth()) {
                  if (y <= this.world.getPixelHeight()) {
                     outside = false;
                  } else {
                     outside = true;
                  }
               } else {
                  outside = true;
               }
            } else {
               outside = true;
            }
            if (!outside) {
               alive++;
            }
         }
      }
      return alive;
   }

   /**
    * Gives every current enemy the buff for effect 1 to 5, records the effect in cooldown2 for the
    * HUD label, and plays effect 3 on it. Other values only play the effect. Returns false so the
    * script never waits here.
    */
   private boolean applyItemEffect(int[] values) {
      if (integrityKey1 != GameStarter.checkValues[1]) {
         return false;
      }
      int effect = values[0];
      for (int i = 0; i < actors.length; i++) {
         if (actors[i] != null && actors[i].isEnemyType()) {
            Enemy enemy = (Enemy) actors[i];
            switch (effect) {
            case 1:
               enemy.sideOffset += 3072;
               enemy.cooldown2 = 1;
               break;
            case 2:
               enemy.attack += 5;
               enemy.sideOffset += 1024;
               enemy.cooldown2 = 2;
               break;
            case 3:
               enemy.defense += 3;
               enemy.sideOffset += 1024;
               enemy.cooldown2 = 3;
               break;
            case 4:
               enemy.attack += 10;
               enemy.sideOffset += 2048;
               enemy.cooldown2 = 4;
               break;
            case 5:
               enemy.attack += 5;
               enemy.defense += 3;
               enemy.sideOffset += 1024;
               enemy.cooldown2 = 5;
               break;
            default:
               break;
            }
            enemy.spawnEffect(3, 31, enemy);
         }
      }
      return false;
   }

   /**
    * Returns true while the task should keep waiting. While the slot is occupied, the phase is
    * held at 0. Once it is empty, the phase machine runs: interrupt the enemies, wait 5 seconds,
    * play the player's pose, show the band for more than 36 frames, then open the results screen
    * and return false.
    */
   private boolean checkSlot(int slot) {
      if (integrityKey2 != GameStarter.checkValues[2]) {
         return false;
      }
      waitSlot = slot;
      if (actors[slot] == null) {
         switch (phase) {
         case -4:
            // timeNowA was stamped when phase 0 ran, so this waits for 5000 ms after that moment.
            if ((lastTick = System.currentTimeMillis()) - timeNowA > 5000L) {
               Sprite.player.setFrame(0x21 | Sprite.player.facingBits);
               Enemy.enabled = true;
               phase = -1;
            }
            break;
         case -3:
            // Level 53 loads an ending image and goes to state 9 instead of the results screen.
            if (GameScreen.currentLevel != 53) {
               GameScreen.screenState = 21;
               this.stage.subState = 4;
               this.stage.updateChapter();
               this.stage.computeRank();
            } else {
               overlayImage = ResourceReader.loadImage("/res/sptpng5.bin", 5);
               GameScreen.screenState = 9;
               phase = 0;
               timeNowA = System.currentTimeMillis();
            }
            phase = 0;
            waitSlot = -1;
            return false;
         case -2:
            // phaseTicks is advanced by render, so this phase lasts more than 36 drawn frames.
            if (this.phaseTicks > 36) {
               this.phaseTicks = 0;
               phase = -3;
               this.tickFlag = false;
            }
            break;
         case -1:
            Sprite.player.advanceFrame();
            if (Sprite.player.isAnimEnded()) {
               // Holds the pose on its last frame while the band plays.
               Sprite.player.frameIndex = Sprite.player.frameCount - 1;
               phase = -2;
               this.tickFlag = true;
               this.phaseTicks = 0;
            }
            break;
         case 0:
            for (int i = 0; i < actors.length; i++) {
               if (actors[i] != null && actors[i].isEnemyType()) {
                  actors[i].onInterrupted();
               }
            }
            countdownActive = false;
            phase = -4;
            timeNowA = System.currentTimeMillis();
            break;
         default:
            break;
         }
      } else {
         phase = 0;
      }
      return true;
   }
}
