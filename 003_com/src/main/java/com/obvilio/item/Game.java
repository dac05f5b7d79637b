package com.obvilio.item;

import javax.microedition.rms.RecordStore;

import app.midi.BasePlayer;

import com.obvilio.ui.ByteUtil;

/**
 * The hero's state: the move list, the equipped items (slots 0 weapon, 1 accessory, 2 armour) and
 * the bag (slots 3-14), gold, the stats the items give, the music volume, and their record store.
 */
public final class Game {

  /**
   * The most recently constructed Game; the constructor sets it first, so later code can read it
   * right away.
   */
  public static Game instance;
  /** The moves the hero knows, by magic id. */
  private static final int[] MOVE_IDS = {-1, 8, 1, 9};
  private static final String STORE = "Rm003";
  /**
   * 15 slots of 6 bytes fill bytes 0-89; then come the active move at 90, gold at 91-94 and volume
   * at 95, 96 bytes in all.
   */
  private static final int RECORD_SIZE = 15 * 6 + 6;

  public int activeItemId = -1;
  private final Weapon[] moves = new Weapon[MOVE_IDS.length];
  public final Skill[] skills = new Skill[15];
  private final Skill swap = new Skill();
  public int gold = 3000;
  public int volume = 4;
  public int attack, maxHp, hp, strength, defence, mana;
  public BasePlayer music;

  public Game() {
    instance = this;
    for (int i = 0; i < moves.length; i++) {
      moves[i] = new Weapon();
      moves[i].setMagicId(MOVE_IDS[i]);
    }
    for (int i = 0; i < skills.length; i++) {
      skills[i] = new Skill();
    }
    // With no saved record: the starting weapon in slot 0 and two items in bag slots 3 and 4.
    if (!load()) {
      give(0, 0);
      give(3, 6);
      give(4, 12);
    }
    // A new game always starts with full hp.
    refresh(true);
  }

  private void give(int slot, int type) {
    skills[slot].type = type;
    skills[slot].enabled = true;
    skills[slot].rollData();
  }

  public int getItemCount() {
    return moves.length;
  }

  public String getItemName(int i) {
    return moves[i].title;
  }

  public String getItemInfo(int i) {
    return moves[i].text;
  }

  public int getItemId(int i) {
    return moves[i].magicId;
  }

  /**
   * Rebuilds the stats from the base values and the equipped items; refill restores hp.
   */
  public void refresh(boolean refill) {
    attack = 10;
    maxHp = 100;
    strength = 10;
    defence = 0;
    mana = 50;
    if (skills[0].enabled) {
      attack += skills[0].data[0];
      mana += skills[0].data[2];
    }
    if (skills[1].enabled) {
      switch (skills[1].type) {
        case 6:
          maxHp += skills[1].data[0];
          break;
        case 7:
          strength += skills[1].data[0];
          break;
        case 10:
          // The percentage applies to attack after the weapon's bonus: 20 attack with 15 gives 20
          // + 3 = 23.
          attack += attack * skills[1].data[0] / 100;
          break;
      }
    }
    if (skills[2].enabled) {
      if (skills[2].type == 11) {
        maxHp += skills[2].data[0];
      } else {
        defence += skills[2].data[0];
      }
    }
    // Without refill, hp is kept but capped at the new maxHp.
    if (refill || hp > maxHp) {
      hp = maxHp;
    }
  }

  /** The equipped slot an item type goes to. */
  static int slotFor(int type) {
    // Types 0-3 go to the weapon slot, 11-17 to armour, and every other type to the accessory
    // slot.
    if (type <= 3) {
      return 0;
    }
    return type >= 11 && type <= 17 ? 2 : 1;
  }

  /**
   * Moves a bag item into its equipped slot, swapping with what was there.
   */
  public void equip(int index) {
    int slot = slotFor(skills[index].type);
    // Contents are copied through a spare Skill, so the Skill objects stay in their slots; an
    // empty equipped slot ends up in the bag.
    swap.copyFrom(skills[index]);
    skills[index].copyFrom(skills[slot]);
    skills[slot].copyFrom(swap);
  }

  /**
   * Buys an item of the type into the first free bag slot with freshly rolled stats. Returns the
   * slot, -1 without enough gold, -2 with a full bag.
   */
  public int buy(int type) {
    if (gold < Skill.costs[type]) {
      return -1;
    }
    // Only the bag slots 3-14 take new items.
    for (int i = 3; i < skills.length; i++) {
      if (!skills[i].enabled) {
        gold -= Skill.costs[type];
        give(i, type);
        return i;
      }
    }
    return -2;
  }

  public void setVolume(int v) {
    volume = v;
    // Maps 0-7 onto 0-100: a volume of 4 gives 57.
    music.setVolume(volume * 100 / 7);
  }

  public void save() {
    byte[] record = new byte[RECORD_SIZE];
    for (int i = 0; i < skills.length; i++) {
      skills[i].writeTo(record, i * 6);
    }
    // Stored as one signed byte, so -1 survives the round trip through load.
    record[90] = (byte) activeItemId;
    // Gold goes in as four little-endian bytes, the order that readInt(record, 91, 4) reads back.
    record[91] = (byte) gold;
    record[92] = (byte) (gold >> 8);
    record[93] = (byte) (gold >> 16);
    record[94] = (byte) (gold >> 24);
    record[95] = (byte) volume;
    try {
      RecordStore rs = RecordStore.openRecordStore(STORE, true);
      // The store holds one record, id 1.
      if (rs.getNumRecords() == 0) {
        rs.addRecord(record, 0, record.length);
      } else {
        rs.setRecord(1, record, 0, record.length);
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private boolean load() {
    try {
      RecordStore rs = RecordStore.openRecordStore(STORE, true);
      // The store is created if missing; an empty store means the defaults are used.
      byte[] record = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
      rs.closeRecordStore();
      if (record == null) {
        return false;
      }
      for (int i = 0; i < skills.length; i++) {
        skills[i].readFrom(record, i * 6);
      }
      activeItemId = record[90];
      gold = ByteUtil.readInt(record, 91, 4);
      volume = record[95];
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }
}
