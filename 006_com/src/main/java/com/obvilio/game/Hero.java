package com.obvilio.game;

import com.obvilio.engine.SpriteSheet;
import com.obvilio.util.UiDraw;

/**
 * The enemies, kinds 1, 3, 4, 5, 7, 8, 9 and 10: they close in on the hero or the companion,
 * strike on tick 2 of their attack, kinds 5 and 9 also cast from a distance; hits stagger them,
 * and at 0 hit points they fall, give experience and drop loot. Their portrait is animation 11 of
 * their sheet; shownHp trails the hit points on the HUD bar.
 */
public final class Hero extends Fighter {
  // Per kind: hit points, attack, defense, walking speed (fixed point)
  private static final int[][] stats = {{0, 0, 0, 0}, {60, 6, 1, 4096}, {0, 0, 0, 0},
      {80, 7, 2, 3072}, {200, 10, 4, 3072}, {70, 6, 1, 3072}, {0, 0, 0, 0}, {120, 8, 3, 4096},
      {150, 9, 3, 3072}, {70, 6, 1, 3072}, {200, 10, 5, 4096}};

  public Fighter opponent;
  public SpriteSheet statusSheet;
  public int shownHp;
  private int lastHp;
  private int cooldown;
  private int mode;
  private boolean charged;

  public Hero(int kind, SpriteSheet sheet) {
    super(kind, sheet);
    statusSheet = sheet;
  }

  public boolean readHeader(byte[] data) {
    super.readHeader(data);
    // setMode sets ownerTag to 1, so the tag from the header has to be applied after it.
    setMode(kind, 1);
    // Byte 7, when positive, is the tag; each tag adds 10 to the hero's timer when this enemy
    // dies.
    ownerTag = data.length > 7 && data[7] > 0 ? data[7] : 1;
    return true;
  }

  // A free-standing actor for a cutscene pose, tied to the current stage.
  public void init() {
    reset();
    stage = Stage.instance;
    camera = stage.getGame();
    tileMap = stage.getCamera();
    setMode(kind, 0);
  }

  // Kind stats at full health; mode 0 stands still until hit, others hunt.
  public void setMode(int kind, int mode) {
    this.mode = mode;
    // kind must be 0-10. Kinds 0, 2 and 6 have all-zero stats.
    maxHp = stats[kind][0];
    attack = stats[kind][1];
    defense = stats[kind][2];
    moveSpeed = stats[kind][3];
    // renderY holds the hit points. Starting shownHp and lastHp at the same value means no hit is
    // detected on the first update.
    renderY = shownHp = lastHp = maxHp;
    phase = 0;
    renderX = 0;
    cooldown = 10;
    ownerTag = 1;
  }

  public boolean isDead() {
    return renderY <= 0;
  }

  public boolean isGrounded() {
    return !locked;
  }

  // In the air (dropping in, or knocked up) the enemy passes over the walls; it lands on anchorY.
  public void step() {
    if (fallTimer > 0) {
      advanceFrame();
      // While airborne, pendingVelY grows by fallTimer each step, so fallTimer 2 adds 2 to the
      // fall speed every frame.
      posX += velX = pendingVelX;
      posY += velY = pendingVelY;
      pendingVelY += fallTimer;
    } else {
      super.step();
    }
    // Landing staggers the enemy.
    if (land()) {
      hurt();
    }
  }

  public void syncPosition() {
    anchorY = originY = posY;
    originX = posX;
  }

  public void prepare() {
    mode = 1;
    phase = 0;
    renderX = 0;
  }

  // Appearing in a flash: stands for a moment first.
  public void launch() {
    mode = 1;
    phase = 6;
    renderX = 8;
  }

  // Rising out of smoke: stands a little longer.
  public void charge() {
    mode = 1;
    phase = 6;
    renderX = 12;
  }

  // Staggered by a hit.
  public void hurt() {
    spawnFromSpawner(9, mirrorMask, facing);
    pendingVelX = pendingVelY = 0;
    phase = 6;
    renderX = 4;
  }

  public void knockDown() {
    spawnFromSpawner(12, mirrorMask, facing);
    pendingVelX = pendingVelY = 0;
    phase = 6;
    renderX = 10;
  }

  // The enemy's beam is spent: a pause before the next attack.
  public void endBeam() {
    phase = 0;
    cooldown = 30;
    spawnFromSpawner(0, mirrorMask, facing);
  }

  public void updateStatus() {
    if (shownHp > renderY) {
      // Closes a quarter of the gap each frame, at least 1: going from 100 to 60 shows 90, then
      // 83.
      shownHp -= Math.max(1, (shownHp - renderY) / 4);
    } else {
      shownHp = renderY;
    }
  }

  public void respawnHero() {
    // cooldown counts down on every update, even while staggered or airborne.
    --cooldown;
    if (renderY <= 0) {
      // Phase 10 plays the fall once. When that animation ends, the experience and loot are given
      // and the enemy is removed.
      if (phase != 10) {
        spawnFromSpawner(12, mirrorMask, facing);
        phase = 10;
        pendingVelX = pendingVelY = 0;
      } else if (isAnimEnded()) {
        GameObject.hero.timer += 10 * ownerTag;
        dropLoot();
        deactivate();
      }
      return;
    }
    // A drop in hit points since the last update counts as a hit and wakes an idle mode 0 enemy. A
    // hit during a stagger does not restart it.
    if (renderY < lastHp && phase != 6) {
      mode = 1;
      hurt();
    }
    lastHp = renderY;
    // No decisions are made while airborne.
    if (fallTimer > 0) {
      return;
    }
    opponent = GameObject.hero;
    // The companion becomes the target when it is alive and nearer in x than the hero.
    if (GameObject.gameContext != null && GameObject.gameContext.renderY > 0
        && Math.abs(GameObject.gameContext.posX - posX) < Math.abs(GameObject.hero.posX - posX)) {
      opponent = GameObject.gameContext;
    }
    int dx = opponent.posX - posX;
    // The mirror bit, set when the opponent is to the left.
    int side = dx < 0 ? Integer.MIN_VALUE : 0;
    switch (phase) {
      case 0:
        if (mode == 0) {
          break;
        }
        if (renderX > 0) {
          renderX--;
          break;
        }
        // Kinds 5 and 9 cast when roughly level with the opponent (under 10240 apart) and between
        // 61440 and 163840 away in x.
        if ((kind == 5 || kind == 9) && cooldown <= 0 && Math.abs(opponent.anchorY - anchorY) < 10240
            && Math.abs(dx) > 61440 && Math.abs(dx) < 163840) {
          pendingVelX = pendingVelY = 0;
          spawnFromSpawner(2, side, side);
          charged = true;
          phase = 3;
        } else if (Math.abs(opponent.anchorY - anchorY) >= 10240 || Math.abs(dx) > 40960) {
          // Walks to a point 30720 short of the opponent on this enemy's side. The return value,
          // capped at 8, delays the next decision.
          renderX = Math.min(8, walkTo(opponent.posX + (dx > 0 ? -30720 : 30720), opponent.anchorY));
        } else if (cooldown <= 0) {
          pendingVelX = pendingVelY = 0;
          spawnFromSpawner(2, side, side);
          phase = 2;
        } else if (actionType != 0) {
          spawnFromSpawner(0, side, side);
        }
        break;
      case 2:
        if (canHit2(opponent)) {
          strikeUnit(opponent);
        }
        if (isAnimEnded()) {
          phase = 0;
          // Adds a random extra delay before the next attack.
          cooldown = 15 + UiDraw.randomIndex(15);
          spawnFromSpawner(0, mirrorMask, facing);
        }
        break;
      case 3:
        // charged makes the spell fire only once, even if tick 2 lasts several updates.
        if (charged && frameTick == 2) {
          // Kind 5 casts effect 2; kind 9 casts effect 1.
          spawnEffect(kind == 5 ? 2 : 1);
          charged = false;
        }
        if (isAnimEnded()) {
          phase = 0;
          cooldown = 40;
          spawnFromSpawner(0, mirrorMask, facing);
        }
        break;
      case 6:
        // Counts renderX down, so launch, charge, hurt and knockDown each set how long this pause
        // lasts.
        if (--renderX <= 0) {
          phase = 0;
          spawnFromSpawner(0, mirrorMask, facing);
        }
        break;
      case 17:
        // Ends once the enemy is within one step (moveSpeed) of originX.
        if (Math.abs(posX - originX) <= moveSpeed) {
          phase = 0;
          spawnFromSpawner(0, mirrorMask, facing);
        }
        break;
      default:
        break;
    }
  }
}
