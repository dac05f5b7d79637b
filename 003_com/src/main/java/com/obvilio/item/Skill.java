/*
 * Holds one skill or equipment slot. `type` is an index, 0 to 20, into the parallel `names`,
 * `descriptions` and `costs` tables. `rollData` fills four per-type data bytes with random stats.
 * `getTitle` and `getDescription` turn those bytes into display text. `writeTo` and `readFrom`
 * store a slot as six bytes: enabled flag, type, then the four data bytes. The draw methods show
 * the sprite frame chosen by `frameIndex`, or an empty box when the slot is disabled.
 */
package com.obvilio.item;

import javax.microedition.lcdui.Graphics;

import com.obvilio.ui.ByteUtil;
import com.obvilio.ui.UiDraw;

public final class Skill {
  public int type;
  public boolean enabled;// 是否可用
  /**
   * data[0] is the main stat; for types 0 to 3, data[2] is a second stat and data[3] an offset
   * from `slotOffsets`.
   */
  public byte[] data = new byte[4];
  private int level = 0;
  /**
   * One entry for each of types 0 to 3. `rollData` stores it in data[3].
   */
  private static int[] slotOffsets = {0, 5, 10, 15};
  public static final String[] names;
  private static String[] descriptions;
  static {
    names = new String[]{"Ninja палкой ", "Циклоны палкой ",
      "Тандер палкой ", "1",
      "Кремень ", "Бинг Ши ",
      "Зеленый камень ", "Хун Яо-Shi ",
      "Jing Хью Ниндзюцу ", "Интенсивный Ниндзюцу ", "1",
      "Красный Снаряд. ", "Серебряный снаряд. ", "Дракон черепаха ",
      "Хенг Джин снарядов ", "От снарядов", "Стальные корпуса ",
      "Сплав снарядов ", "Черепашки-ниндзя Armor ",
      "Книга Хью Ninja статического ", "Книга Ninja потенциальных "};
  }
  static {
    descriptions = new String[]{"Обыкновенные палкой. ",
      "1 ", "Ninja борьбы и пряника. ", "1", "от огня.", "1 ", "1",
      "Содержащие разрушительная сила камень, стоимость возвращения, чтобы убить. ",
      "Лечение.", "Повышение Навыков.", "1", "1", "1", "1", "1", "1",
      "1", "1", "Постоянный рост маны 5. ", "Прибавить атаку. ",
      "Постоянное увеличение в силы 5. "};
  }
  /**
   * Indexed by `type`, with 21 entries like `names` and `descriptions`.
   */
  public static final int[] costs = {100, 500, 1500,
    9000, 9000, 9000, 5000, 5000, 6000, 6000, 6000, 9000, 5000, 8000,
    9000, 400, 2000, 4000, 3000, 3000, 3000};

  /**
   * Data bytes are copied only for types 0 to 17, and `level` only for types 0 to 3. For types 18
   * to 20 this object keeps its own data bytes but takes the source type and enabled flag. The
   * game is then refreshed without a full reset flag.
   */
  public final void copyFrom(Skill skill) {
    switch (skill.type) {
      case 0:
      case 1:
      case 2:
      case 3:
        this.level = skill.level;
        for (int i = 0; i < this.data.length; i++) {
          this.data[i] = skill.data[i];
        }
        break;
      case 4:
      case 5:
        for (int i = 0; i < this.data.length; i++) {
          this.data[i] = skill.data[i];
        }
        break;
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
        for (int i = 0; i < this.data.length; i++) {
          this.data[i] = skill.data[i];
        }
        break;
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
        for (int i = 0; i < this.data.length; i++) {
          this.data[i] = skill.data[i];
        }
        break;
    }
    this.type = skill.type;
    this.enabled = skill.enabled;
    Game.instance.refresh(false);
  }
  /**
   * Types that share an icon map to the same frame, for example 4 and 7 both give 5. Any type
   * outside 0 to 20 falls back to frame 1.
   */
  private int frameIndex() {
    switch (this.type) {
      case 0:
        return 0;
      case 1:
        return 2;
      case 2:
        return 8;
      case 3:
        return 6;
      case 4:
        return 5;
      case 5:
        return 4;
      case 6:
        return 4;
      case 7:
        return 5;
      case 8:
        return 7;
      case 9:
        return 1;
      case 10:
        return 7;
      case 11:
        return 9;
      case 12:
        return 9;
      case 13:
        return 3;
      case 14:
        return 9;
      case 15:
        return 3;
      case 16:
        return 3;
      case 17:
        return 3;
      case 18:
        return 1;
      case 19:
        return 7;
      case 20:
        return 7;
    }
    return 1;
  }
  /**
   * Leaves the data bytes untouched for types 18 to 20 and leaves data[1] to data[3] untouched for
   * types 4 to 17. Values are cast to byte, so each stat must stay within -128..127.
   */
  public final void rollData() {
    switch (this.type) {
      case 0:
        // Base 1 plus UiDraw.randomInt(5); the other cases follow the same pattern of a base plus
        // a random spread.
        this.data[0] = (byte) (1 + UiDraw.randomInt(5));
        this.data[1] = 0;
        this.data[2] = (byte) (0 + UiDraw.randomInt(6));
        this.data[3] = (byte) slotOffsets[0];
        break;
      case 1:
        this.data[0] = (byte) (6 + UiDraw.randomInt(4));
        this.data[1] = 0;
        this.data[2] = (byte) (7 + UiDraw.randomInt(9));
        this.data[3] = (byte) slotOffsets[1];
        break;
      case 2:
        this.data[0] = (byte) (12 + UiDraw.randomInt(4));
        this.data[1] = 0;
        this.data[2] = (byte) (13 + UiDraw.randomInt(8));
        this.data[3] = (byte) slotOffsets[2];
        break;
      case 3:
        this.data[0] = (byte) (25 + UiDraw.randomInt(14));
        this.data[1] = 0;
        this.data[2] = (byte) (18 + UiDraw.randomInt(7));
        this.data[3] = (byte) slotOffsets[3];
        break;
      case 4:
        this.data[0] = 30;
        break;
      case 5:
        this.data[0] = 3;
        break;
      case 6:
        this.data[0] = (byte) (5 + UiDraw.randomInt(16));
        break;
      case 7:
        this.data[0] = 1;
        break;
      case 8:
        this.data[0] = 1;
        break;
      case 9:
        this.data[0] = (byte) (5 + UiDraw.randomInt(25));
        break;
      case 10:
        this.data[0] = (byte) (5 + UiDraw.randomInt(11));
        break;
      case 11:
        this.data[0] = 60;
        break;
      case 12:
        this.data[0] = (byte) (28 + UiDraw.randomInt(6));
        break;
      case 13:
        this.data[0] = (byte) (10 + UiDraw.randomInt(16));
        break;
      case 14:
        this.data[0] = (byte) (36 + UiDraw.randomInt(11));
        break;
      case 15:
        this.data[0] = (byte) (1 + UiDraw.randomInt(5));
        break;
      case 16:
        this.data[0] = (byte) (8 + UiDraw.randomInt(3));
        break;
      case 17:
        this.data[0] = (byte) (12 + UiDraw.randomInt(9));
    }
  }
  public final String getTitle() {
    switch (this.type) {
      case 0: // +attack
      case 1:
      case 2:
      case 3:
        return new StringBuffer().append("Атака + ").append(this.data[0]).toString();
      case 4:
        return "Кремень ";
      case 5:
        return "Бинг Ши ";
      case 6: // 生命+
        return new StringBuffer().append("Жизнь + ").append(this.data[0]).toString();
      case 7: // 力量+
        return new StringBuffer().append("Сила + ").append(this.data[0]).toString();
      case 8:
        return "Восстановление жизни ";
      case 9:
        return "Восстановление будет убивать ";
      case 10:
        return new StringBuffer().append("Атака + ").append(this.data[0]).append("% ").toString();
      case 11:
        return new StringBuffer().append("Жизнь + ").append(this.data[0]).toString();
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
        return new StringBuffer().append("Защита + ").append(this.data[0]).toString();
      default:
        break;
    }
    // Types 18 to 20 have no case and show their `descriptions` text as the title.
    return descriptions[this.type];
  }
  public final String getDescription() {
    switch (this.type) {
      case 0: // +attack
      case 1:
      case 2:
      case 3:
        // The attack value comes from data[0] and the second stat from data[2], matching what
        // `rollData` stores for types 0 to 3.
        return new StringBuffer().append(descriptions[this.type]).append("Атака + ").append(this.data[0])
            .append("Слей + ").append(this.data[2]).toString();
      case 4:
      case 5:
        return descriptions[this.type];
      case 6: // 生命+
        return new StringBuffer().append(descriptions[this.type]).append("Жизнь + ").append(this.data[0]).toString();
      case 7: // 力量+
        return new StringBuffer().append(descriptions[this.type]).append("Сила + ").append(this.data[0]).toString();
      case 8:
      case 9:
        return descriptions[this.type];
      case 10:
        return new StringBuffer().append(descriptions[this.type]).append("Атака + ").append(this.data[0]).append("% ").toString();
      case 11:
        return new StringBuffer().append(descriptions[this.type]).append("Жизнь + ").append(this.data[0]).toString();
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
        return new StringBuffer().append(descriptions[this.type]).append("Защита + ").append(this.data[0]).toString();
      default:
        break;
    }
    return descriptions[this.type];
  }
  /**
   * Needs six bytes from `offset`. A disabled slot writes nothing, so the caller's buffer keeps
   * whatever it held there.
   */
  public final void writeTo(byte[] bytes, int offset) {
    if (this.enabled) {
      bytes[offset] = 1;
      bytes[(offset + 1)] = (byte) this.type;
      for (int i = 0; i < this.data.length; i++) {
        bytes[(offset + 2 + i)] = this.data[i];
      }
    }
  }
  public final void readFrom(byte[] bytes, int offset) {
    // Any flag byte other than 1 marks the slot disabled and keeps the previous type and data.
    if (ByteUtil.readInt(bytes, offset, 1) == 1) {
      this.enabled = true;
      this.type = ByteUtil.readInt(bytes, offset + 1, 1);
      this.data[0] = (byte) ByteUtil.readInt(bytes, offset + 2, 1);
      this.data[1] = (byte) ByteUtil.readInt(bytes, offset + 3, 1);
      this.data[2] = (byte) ByteUtil.readInt(bytes, offset + 4, 1);
      this.data[3] = (byte) ByteUtil.readInt(bytes, offset + 5, 1);
    } else {
      this.enabled = false;
    }
  }
  public final void drawIcon(Graphics g, int x, int y, int size) {
    if (!this.enabled) {
      // An empty slot is drawn as a 20x20 box with a one-pixel border, outer colour first, then a
      // darker 18x18 fill.
      g.setColor(0x26312E);
      g.fillRect(x + 1, y + 1, 20, 20);
      g.setColor(0x070908);
      g.fillRect(x + 2, y + 2, 18, 18);
    } else {
      UI.sprites[0].drawFrame(g, x, y, frameIndex());
    }
  }
  public final void drawIconLarge(Graphics g, int x, int y, int size,
    int x_0, int y_0, int left, int right) {
    if (!this.enabled) {
      g.setColor(0x221E14);
      g.fillRect(x + 1, y + 1, 20, 20);
      g.setColor(0x060600);
      g.fillRect(x + 2, y + 2, 18, 18);
    } else {
      // The extra coordinates and bounds go to `drawFrame` to limit the icon to a region.
      UI.sprites[0].drawFrame(g, x, y, frameIndex(), x_0, y_0, left,
        right);
    }
  }
  public final void drawIconAt(Graphics g, int x, int y, int size,
    boolean flag) {
    if (flag) {
      // The menu cursor is put one pixel up and left of the icon so it frames the 20x20 icon box.
      Menu.cursorX = x - 1;
      Menu.cursorY = y - 1;
    }
    drawIcon(g, x, y, 20);
  }
  public final void drawInfo(Graphics g, int size) {
    // Shows the skill name and its full description on one line in a title bar at y 160.
    UiDraw.drawTitleBar(g, 160, 16, new StringBuffer().append(
      names[this.type]).append(",").append(getDescription()).toString(),
      1114129, 36864, 12145768);
  }
}
