package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.SpriteSheet;
import com.obvilio.util.ResourceUtil;

/**
 * The player (kind 0). Keys: arrows walk (up and down along the depth lane), 5 or fire attacks
 * (pressed again during a swing it chains the next combo swing), 0 casts the current spell, *
 * switches to the next learned spell, # equips the item the hero stands on, 1 releases the full
 * power gauge. The level is ownerTag and the experience is timer.
 */
public final class HeroSprite extends Fighter {
  // Spell order for switching, and the mana each costs
  private static final int[] spells = {1, 2, 3, 4, 5, 6, 7, 8, 26, 27};
  /**
   * Parallel to spells: the mana cost of spells[i] is manaCosts[i], so both arrays must keep the
   * same length and order.
   */
  private static final int[] manaCosts = {20, 16, 20, 80, 100, 40, 100, 50, 80, 60};

  public HeroUnit attachedUnit;
  public HeroUnit[] equipment = new HeroUnit[5];
  public boolean inputLocked;
  public boolean recentering;
  public boolean effectVisible;
  public GameObject pendingTarget;
  public int[] coinCount = new int[1];
  public int progressStart;
  public int progressEnd;
  public int chargeAmount;
  public int chargeMax = 10;

  /**
   * One flag per entry of spells, at the same index. It is set by respawnHero, read by switchSpell
   * and stored at save bytes 60 onwards.
   */
  private boolean[] learned = new boolean[spells.length];
  private int baseAttack = 10;
  private int baseDefense = 2;
  private int baseMaxHp = 100;
  private boolean queued;
  private boolean dying;
  private int effectTimer;

  public HeroSprite(int kind, SpriteSheet sheet) {
    super(kind, sheet);
    for (int i = 0; i < equipment.length; i++) {
      equipment[i] = new HeroUnit(38, SpriteSheet.get(38));
    }
    // Positions and speeds are fixed point with 10 fraction bits (posX >> 10 gives pixels), so
    // 6144 is 6 pixels per tick.
    moveSpeed = 6144;
    maxEnergy = 100;
    ownerTag = 1;
    progressEnd = 100;
    // Passing true fills hit points (renderY) and mana to their new maximums.
    recalcStats(true);
  }

  public boolean readHeader(byte[] data) {
    dying = false;
    inputLocked = false;
    return super.readHeader(data);
  }

  public void step() {
    super.step();
    land();
  }

  // Per-tick hook while playing: death, level-up, running actions, then the keys.
  public void respawnHero() {
    for (int i = 0; i < spells.length; i++) {
      // Any spell that becomes current through multiplier counts as learned from then on; |= never
      // clears a flag.
      learned[i] |= spells[i] == multiplier;
    }
    // renderY holds the hit points. The first tick at 0 starts the death action, later ticks wait
    // for its animation to end, and the return skips level-up and input while dying.
    if (renderY <= 0) {
      if (!dying) {
        dying = true;
        spawnFromSpawner(12, mirrorMask, facing);
      } else if (isAnimEnded()) {
        handleDeath();
      }
      return;
    }
    // At most one level per tick. From level 1 (end 100), reaching 100 gives level 2 with a range
    // of 100..300, and 300 gives level 3 with 300..600.
    if (timer >= progressEnd) {
      ownerTag++;
      progressStart = progressEnd;
      progressEnd += ownerTag * 100;
      baseAttack += 2;
      baseDefense++;
      baseMaxHp += 20;
      recalcStats(true);
      effectVisible = true;
      effectTimer = 12;
    }
    // Counts down the knockback set by onStep; actions 9 to 11 wait for it to reach 0.
    if (renderX > 0) {
      renderX--;
    }
    int key = camera.getEngine().getSelection();
    // Swings (2 to 4), cast and power release (8, 19) and knockback (9 to 11) run to their end. No
    // walking or new command starts until they do.
    switch (actionType) {
      case 2:
      case 3:
      case 4:
        swing(key);
        return;
      case 8:
      case 19:
        if (isAnimEnded()) {
          inputLocked = false;
          Stage.cameraLocked = false;
          spawnFromSpawner(0, mirrorMask, facing);
        }
        return;
      case 9:
      case 10:
      case 11:
        if (renderX <= 0) {
          spawnFromSpawner(0, mirrorMask, facing);
        }
        return;
      default:
        break;
    }
    // Movement and commands only run once the running actions above have finished and nothing
    // holds the hero or the camera.
    if (inputLocked || Stage.cameraLocked || !canAct()) {
      return;
    }
    control(key);
  }

  private void control(int key) {
    switch (key) {
      case 16:
        queued = false;
        spawnFromSpawner(2, mirrorMask, facing);
        return;
      case 128:
        cast();
        return;
      case 32:
        camera.getEngine().hide();
        switchSpell();
        return;
      case 64:
        camera.getEngine().hide();
        equip();
        return;
      case 256:
        camera.getEngine().hide();
        if (chargeAmount >= chargeMax) {
          chargeAmount = 0;
          spawnFromSpawner(19, mirrorMask, facing);
          spawnEffect(26);
        }
        return;
      default:
        break;
    }
    // Vertical speed is half the horizontal, so walking along the depth lane is slower. For
    // example 6144 becomes 3072.
    int vx = key == 1 ? -moveSpeed : key == 2 ? moveSpeed : 0;
    int vy = key == 4 ? -moveSpeed / 2 : key == 8 ? moveSpeed / 2 : 0;
    pendingVelX = vx;
    pendingVelY = vy;
    if (vx != 0) {
      // The sign bit serves as the mirror flag: 0 faces right and Integer.MIN_VALUE faces left. It
      // is compared with the sign bit of orientation below.
      facing = vx > 0 ? 0 : Integer.MIN_VALUE;
    }
    if (vx != 0 || vy != 0) {
      // The walk action starts only once. Later ticks just flip the frame when the direction
      // changes, so the walk animation is not restarted every tick.
      if (actionType != 1) {
        spawnFromSpawner(1, facing, facing);
      } else if ((orientation & Integer.MIN_VALUE) != facing) {
        setFrame(1 | facing);
      }
    } else if (actionType != 0) {
      spawnFromSpawner(0, mirrorMask, facing);
    }
  }

  // One combo swing: strike every enemy in reach, chain to the next swing when fire was pressed.
  private void swing(int key) {
    pendingVelX = pendingVelY = 0;
    // Fire pressed during a swing is remembered and takes effect when this swing's animation ends.
    if (key == 16) {
      queued = true;
      camera.getEngine().hide();
    }
    int[] count = new int[1];
    GameObject[] sprites = Stage.getActiveSprites(count);
    for (int i = 0; i < count[0]; i++) {
      // Each enemy struck in a tick adds one to the power gauge, capped at chargeMax.
      if (sprites[i].isEnemy() && canHit2(sprites[i]) && strikeUnit((Fighter) sprites[i])) {
        Stage.enemy = (Hero) sprites[i];
        if (chargeAmount < chargeMax) {
          chargeAmount++;
        }
      }
    }
    if (isAnimEnded()) {
      // Chains 2 to 3 to 4. After swing 4, or with no queued press, the hero returns to standing.
      if (queued && actionType < 4) {
        queued = false;
        spawnFromSpawner(actionType + 1, mirrorMask, facing);
      } else {
        spawnFromSpawner(0, mirrorMask, facing);
      }
    }
  }

  private int spellIndex() {
    for (int i = 0; i < spells.length; i++) {
      if (spells[i] == multiplier) {
        return i;
      }
    }
    // -1 when the current multiplier is not a spell. Cast then does nothing, and switchSpell
    // starts its search at index 0.
    return -1;
  }

  private void cast() {
    int i = spellIndex();
    if (i < 0 || energy < manaCosts[i]) {
      return;
    }
    energy -= manaCosts[i];
    spawnFromSpawner(8, mirrorMask, facing);
    spawnEffect(multiplier);
  }

  private void switchSpell() {
    int i = spellIndex();
    for (int n = 1; n <= spells.length; n++) {
      // The search wraps around. With the current spell at index 1 and only indexes 0 and 1
      // learned, it picks index 0. If only the current spell is learned, n == spells.length lands
      // back on it.
      int next = (i + n) % spells.length;
      if (learned[next]) {
        multiplier = spells[next];
        return;
      }
    }
  }

  // Wears the item the hero stands on in its slot, in place of the old one.
  private void equip() {
    if (attachedUnit == null) {
      return;
    }
    HeroUnit unit = attachedUnit;
    unit.equipped = true;
    // Each item goes into the slot given by its grade. The worn unit is overwritten in place, so
    // equipment entries are never null.
    equipment[unit.grade].copyFrom(unit);
    // The flash position moves 21 pixels to the right per slot.
    Stage.startEffect(0, 125 + unit.grade * 21, 306, 12, 12, 0xFFFFFF);
    attachedUnit = null;
    unit.deactivate();
  }

  // Consumables 0-5 and coins 16-18; spell books 6-15 are granted by the item itself.
  public void useMagic(int id) {
    switch (id) {
      case 0:
        addHeal(maxHp / 4);
        break;
      case 1:
        gainEnergy(maxEnergy / 3);
        break;
      case 2:
        baseAttack++;
        break;
      case 3:
        baseDefense++;
        break;
      case 4:
        maxEnergy += 10;
        break;
      case 5:
        baseMaxHp += 10;
        break;
      case 16:
        coinCount[0] += 1;
        break;
      case 17:
        coinCount[0] += 10;
        break;
      case 18:
        coinCount[0] += 50;
        break;
      default:
        break;
    }
    // Passing false caps hit points at the new maximum without refilling them, so a higher
    // baseMaxHp leaves current hit points as they were.
    recalcStats(false);
  }

  // Attack and defense from the base values and the worn equipment: an item with attackBonus 0
  // (weapons, attack rings) adds its defenseBonus value to attack, the others to defense.
  public void recalcStats(boolean refill) {
    attack = baseAttack;
    defense = baseDefense;
    maxHp = baseMaxHp;
    for (int i = 0; i < equipment.length; i++) {
      if (equipment[i].equipped) {
        // An item with attackBonus 0 raises attack by its defenseBonus; any other item raises
        // defense.
        if (equipment[i].attackBonus == 0) {
          attack += equipment[i].defenseBonus;
        } else {
          defense += equipment[i].defenseBonus;
        }
      }
    }
    if (refill) {
      renderY = maxHp;
      energy = maxEnergy;
    } else if (renderY > maxHp) {
      renderY = maxHp;
    }
  }

  // 1-3 by the quality of the worn weapon, 0 without one.
  public int getWeaponLevel() {
    // kind2 of the weapon slot is 0 to 2 here, which gives the 1 to 3 result.
    return equipment[0].equipped ? equipment[0].kind2 + 1 : 0;
  }

  // Hit while attacking: knocked back.
  public boolean isReady() {
    return actionType >= 2 && actionType <= 4;
  }

  public void startAttack() {
    queued = false;
    pendingVelX = pendingVelY = 0;
  }

  public void endAttack() {
    // Never goes below 0.
    chargeAmount = chargeAmount > 0 ? chargeAmount - 1 : 0;
  }

  // Knockback away from the hit, direction being the side the hit came from.
  public void onStep(int direction) {
    spawnFromSpawner(10, mirrorMask, facing);
    // A nonzero direction pushes the hero left. The speed is 8 pixels per tick in fixed point.
    pendingVelX = direction != 0 ? -8192 : 8192;
    pendingVelY = 0;
    // Four ticks of knockback, counted down in respawnHero.
    renderX = 4;
  }

  // The timed part of the story is over: the hero stands and takes input again.
  public void endStory() {
    pendingVelX = pendingVelY = 0;
    inputLocked = false;
    spawnFromSpawner(0, mirrorMask, facing);
  }

  // The hero or the escorted companion died: the mission fails.
  public void handleDeath() {
    if (GameCanvas.gameState == 8) {
      GameCanvas.sound.stop2();
      GameCanvas.setFade(false, false);
    }
  }

  // The victory pose counts down, then the hero stands again.
  public void finishAction() {
    // Decrements first, so a renderX of 1 or less ends the pose on this call.
    if (--renderX <= 0) {
      spawnFromSpawner(0, mirrorMask, facing);
      Stage.cameraLocked = false;
    }
  }

  // Level-up: a ring around the hero and the word, for effectTimer frames.
  public void paintEffect(Graphics g) {
    // effectTimer runs from 12 down to 1, so the ring step runs from 0 up to 11.
    drawEffect(g, 12 - effectTimer);
    g.setColor(0xFFD040);
    // Converts world fixed point to screen pixels and draws the word 70 pixels above the hero's
    // position.
    g.drawString("升级", (posX - camera.getEngine().viewX >> 10), (posY - camera.getEngine().viewY >> 10) - 70,
        Graphics.TOP | Graphics.HCENTER);
    if (--effectTimer <= 0) {
      effectVisible = false;
    }
  }

  // A glow ring around the hero that widens with step.
  public void drawEffect(Graphics g, int step) {
    int x = posX - camera.getEngine().viewX >> 10;
    int y = (posY - camera.getEngine().viewY >> 10) - 20;
    int r = 10 + step * 2;
    // Resets the clip to the whole 240x320 screen, so the ring is not cut off by a clip set
    // earlier.
    g.setClip(0, 0, 240, 320);
    g.setColor(step % 2 == 0 ? 0xFFFFFF : 0x60C0FF);
    g.drawArc(x - r, y - r, r * 2, r * 2, 0, 360);
  }

  /**
   * The 150-byte record: level, experience and its bounds, base stats, mana, coins, scene, spell
   * and learned spells, then two bytes per equipment slot.
   */
  public byte[] getSaveData() {
    // Layout: 11 ints at bytes 0 to 43, learned flags at 60 to 69, and two bytes per equipment
    // slot at 80 to 89. The other bytes stay 0. More than 15 ints would run into the learned
    // flags.
    byte[] d = new byte[150];
    int[] values = {ownerTag, timer, progressStart, progressEnd, baseAttack, baseDefense, baseMaxHp,
        maxEnergy, coinCount[0], GameCanvas.gameMode, multiplier};
    for (int i = 0; i < values.length; i++) {
      for (int b = 0; b < 4; b++) {
        // Low byte first. loadSaveData reads the same offsets back.
        d[i * 4 + b] = (byte) (values[i] >> (b * 8));
      }
    }
    for (int i = 0; i < learned.length; i++) {
      d[60 + i] = (byte) (learned[i] ? 1 : 0);
    }
    for (int i = 0; i < equipment.length; i++) {
      equipment[i].writeState(d, 80 + i * 2);
    }
    return d;
  }

  public void loadSaveData(byte[] d) {
    ownerTag = ResourceUtil.bytesToInt(d, 0, 4);
    timer = ResourceUtil.bytesToInt(d, 4, 4);
    progressStart = ResourceUtil.bytesToInt(d, 8, 4);
    progressEnd = ResourceUtil.bytesToInt(d, 12, 4);
    baseAttack = ResourceUtil.bytesToInt(d, 16, 4);
    baseDefense = ResourceUtil.bytesToInt(d, 20, 4);
    baseMaxHp = ResourceUtil.bytesToInt(d, 24, 4);
    maxEnergy = ResourceUtil.bytesToInt(d, 28, 4);
    coinCount[0] = ResourceUtil.bytesToInt(d, 32, 4);
    GameCanvas.gameMode = ResourceUtil.bytesToInt(d, 36, 4);
    multiplier = ResourceUtil.bytesToInt(d, 40, 4);
    for (int i = 0; i < learned.length; i++) {
      // Only a byte of exactly 1 counts as learned.
      learned[i] = d[60 + i] == 1;
    }
    for (int i = 0; i < equipment.length; i++) {
      equipment[i].readState(d, 80 + i * 2);
    }
    // Hit points and mana are not in the record; loading always restores them full.
    recalcStats(true);
  }
}
