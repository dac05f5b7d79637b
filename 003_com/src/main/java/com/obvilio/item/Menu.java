/*
 * Runs the menu as one object that owns a page index and an optional yes/no prompt. The canvas
 * passes it one key bit per frame through handleKey and then calls paint. Keys go to the prompt
 * first, then to the soft keys, then to the current page. The prompt kind decides in confirm
 * whether a move becomes active, an item is equipped or one is bought.
 */
package com.obvilio.item;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.GameConfig;
import com.obvilio.ui.TextPanel;
import com.obvilio.ui.UiDraw;

/**
 * The menu screen: its pages are the move list, the equipment grid, the shop and the sound
 * volume. Left soft key turns the page, right soft key leaves; a two-option prompt confirms.
 */
public final class Menu {

  /**
   * These start at -100, outside the 240x320 screen, and drawCorners on the equipment page draws
   * the selection corners at this point.
   */
  public static int cursorX = -100, cursorY = -100;
  private static final String[] PAGES = {"Ниндзюцу", "Снаряжение", "Магазин", "Звук"};
  private static final String[] YES_NO = {"Да", "Нет"};

  public int page;
  private final SkillMenuItem moves = new SkillMenuItem(this);
  private final ShopList shop = new ShopList();
  private int slot;
  /** The open prompt: -1 none, 0 replace the move, 1 equip, 2 buy. */
  public int prompt = -1;
  private String promptTitle;
  private int promptRow;
  private final TextPanel promptPanel = new TextPanel();

  public Menu() {
    // The row height follows the font, so GameConfig.fontHeight must already be set when a Menu is
    // built.
    moves.setBounds(16, 140, 211, 90, Game.instance.getItemCount(), 211, GameConfig.fontHeight + 6);
    shop.setBounds(16, 40, 211, 110, ShopList.TYPES.length, 211, 24);
  }

  /**
   * Opens the prompt that asks whether the move in row becomes the active one.
   */
  static void activateItem(Menu owner, int row) {
    owner.openPrompt(0, row, "Заменить ниндзюцу?");
  }

  private void openPrompt(int kind, int row, String title) {
    prompt = kind;
    promptRow = row;
    promptTitle = title;
    // Every prompt opens with the first option, yes, selected.
    UiDraw.selectedOption = 0;
  }

  /**
   * Takes a key bit (1 left, 2 right, 4 up, 8 down, 16 fire, 0x10000 left soft key). Returns
   * false when the right soft key leaves the menu.
   */
  public boolean handleKey(int key) {
    // An open prompt takes every key: left and right pick yes or no, fire closes the prompt and
    // acts only on yes, and all other keys, soft keys included, are swallowed.
    if (prompt >= 0) {
      if (key == 1 || key == 2) {
        UiDraw.selectedOption = key == 1 ? 0 : 1;
      } else if (key == 16) {
        if (UiDraw.selectedOption == 0) {
          confirm();
        }
        prompt = -1;
      }
      return true;
    }
    if (key == 0x20000) {
      Game.instance.save();
      return false;
    }
    if (key == 0x10000) {
      page = (page + 1) % PAGES.length;
      return true;
    }
    switch (page) {
      case 0:
        moves.handleKey(key);
        break;
      case 1:
        moveSlot(key);
        break;
      case 2:
        shop.handleKey(key);
        if (key == 16) {
          // The prompt row carries the shop's item type, not the list index, because confirm
          // passes it to buy.
          openPrompt(2, ShopList.TYPES[shop.selectedIndex], "Купить?");
        }
        break;
      default:
        if (key == 1 && Game.instance.volume > 0) {
          Game.instance.setVolume(Game.instance.volume - 1);
        } else if (key == 2 && Game.instance.volume < 7) {
          Game.instance.setVolume(Game.instance.volume + 1);
        }
    }
    return true;
  }

  /**
   * Slots 0-2 are the equipped row, 3-14 the bag in two rows of six.
   */
  private void moveSlot(int key) {
    switch (key) {
      case 1:
        slot = slot == 0 || slot == 3 || slot == 9 ? slot : slot - 1;
        break;
      case 2:
        slot = slot == 2 || slot == 8 || slot == 14 ? slot : slot + 1;
        break;
      case 4:
        // Up from the first bag row goes to the equipped slot above or to slot 2, so 4 goes to 1
        // and 7 goes to min(4, 2) = 2; from the second bag row it goes six back, so 12 goes to 6.
        slot = slot < 3 ? slot : slot < 9 ? Math.min(slot - 3, 2) : slot - 6;
        break;
      case 8:
        // Down goes from equipped slot s to bag slot s + 3 and from the first bag row six forward;
        // the last row stays put.
        slot = slot < 3 ? slot + 3 : slot < 9 ? slot + 6 : slot;
        break;
      case 16:
        // Only a filled bag slot can be equipped; fire on an equipped slot does nothing.
        if (slot >= 3 && Game.instance.skills[slot].enabled) {
          openPrompt(1, slot, "Экипировать?");
        }
    }
  }

  private void confirm() {
    Game game = Game.instance;
    switch (prompt) {
      case 0:
        game.activeItemId = game.getItemId(promptRow);
        break;
      case 1:
        game.equip(promptRow);
        UI.showMessage("Предмет экипирован", 6);
        break;
      default:
        // buy returns the slot on success, -1 for too little gold and -2 for a full bag, and each
        // result gets its own message.
        int got = game.buy(promptRow);
        UI.showMessage(got >= 0 ? "Получено: " + Skill.names[promptRow]
            : got == -1 ? "Недостаточно денег" : "Сумка полна", 6);
    }
  }

  public void paint(Graphics g) {
    Game game = Game.instance;
    g.setClip(0, 0, 240, 320);
    g.setColor(0x110011);
    g.fillRect(0, 0, 240, 320);
    UiDraw.drawOutlinedText(g, PAGES[page], 120, 4, Graphics.HCENTER | Graphics.TOP, 0x5000, 0xFCFF4D);
    switch (page) {
      case 0:
        moves.paint(g);
        break;
      case 1:
        for (int i = 0; i < game.skills.length; i++) {
          // Equipped slots sit 34 pixels apart at y 40; bag slot i goes to column (i - 3) % 6 and
          // row (i - 3) / 6, so slot 10 lands at x 62, y 122.
          int x = i < 3 ? 70 + i * 34 : 30 + (i - 3) % 6 * 32;
          int y = i < 3 ? 40 : 90 + (i - 3) / 6 * 32;
          game.skills[i].drawIconAt(g, x, y, 20, i == slot);
        }
        UiDraw.drawCorners(g, cursorX, cursorY, 22, 22, 0x9DFFB2, 6);
        if (game.skills[slot].enabled) {
          game.skills[slot].drawInfo(g, 0);
        }
        g.setColor(0xFCFF4D);
        g.drawString("Атака " + game.attack + "  Жизнь " + game.maxHp, 120, 250, Graphics.HCENTER | Graphics.TOP);
        g.drawString("Сила " + game.strength + "  Защита " + game.defence, 120, 250 + GameConfig.fontHeight,
            Graphics.HCENTER | Graphics.TOP);
        break;
      case 2:
        shop.paint(g);
        UiDraw.drawTitleBar(g, 160, 16, "Золото " + game.gold,
            1114129, 36864, 4705684);
        break;
      default:
        g.setColor(0xFCFF4D);
        g.drawString("< " + game.volume + " >", 120, 140, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0x95c00);
        // The bar width scales with the 0-7 volume, so volume 4 fills 140 * 4 / 7 = 80 pixels.
        g.fillRect(50, 170, 140 * game.volume / 7, 10);
    }
    UiDraw.drawSoftKeys(g, 1, 2);
    if (prompt >= 0) {
      UiDraw.drawMenu(g, 0xFCFF4D, promptTitle, promptPanel, YES_NO, true);
    }
    UI.drawMessage(g);
  }
}
