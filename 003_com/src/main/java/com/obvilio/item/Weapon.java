package com.obvilio.item;

/**
 * Turns a magic id into a weapon's display title and text taken from two parallel four-entry
 * tables. `getDamageClass` separately sorts weapon ids into damage classes 0, 1 or 3.
 */
public final class Weapon {
  public String title;
  public String text;
  public int magicId;
  private static String[] titles;
  private static String[] texts;
  static {
    titles = new String[]{"Пустой зуб",
      "Три пустые зуба", "Направленный световой пистолет",
      "Световой пистолет без разбора"};
  }
  static {
    texts = new String[]{"Пустой зуб, помогает в бою.",
      "Трехместный воздуха зубы, вперед Хакер Мэна, нарисуйте три энергии волн, которые страдают после облучения энергии",
      "Направленный световой пистолет, освобождение квалификации тех, кто по прямой линии перед лазерной происходит в строке с небес",
      "Световой пистолет без разбора, есть лазер с небес 8 круга"};
  }

  public final void setMagicId(int magicId) {
    this.magicId = magicId;
    // Ids -1 and 7 share the first entry, and 9 and 10 share the last. Any other id prints an
    // error and keeps the earlier title and text while `magicId` still changes.
    switch (this.magicId) {
      case -1:
      case 7:
        this.title = titles[0];
        this.text = texts[0];
        break;
      case 1:
        this.title = titles[2];
        this.text = texts[2];
        break;
      case 8:
        this.title = titles[1];
        this.text = texts[1];
        break;
      case 9:
        this.title = titles[3];
        this.text = texts[3];
        break;
      case 10:
        this.title = titles[3];
        this.text = texts[3];
        break;
      default:
        System.out.println("magicId error");
    }
  }

  /**
   * Ids with no case, for example 2, get class 0, the same as -1, 7 and 8; class 2 is never
   * returned.
   */
  public static int getDamageClass(int weaponId) {
    switch (weaponId) {
      case -1:
      case 7:
      case 8:
        return 0;
      case 1:
      case 9:
      case 10:
        return 1;
      case 4:
      case 5:
      case 11:
      case 12:
      case 13:
        return 3;
      case 19:
        return 3;
      case 24:
        return 3;
    }
    return 0;
  }
}
