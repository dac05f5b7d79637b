package com.obvilio.item;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.NumberFont;
import com.obvilio.ui.UiDraw;

/**
 * The UI frame sheets (0 item icons, 1 soft-key labels and digits 7-16, 2 move-class icons,
 * 3 the active-move marker, 4 portraits) and the timed message bar.
 */
public final class UI {

  public static NumberFont[] sprites;
  public static int markerFrame = 2;
  private static String messageText;
  private static int messageTime;

  private UI() {
  }

  public static void load() {
    sprites = new NumberFont[5];
    for (int i = 0; i < sprites.length; i++) {
      sprites[i] = NumberFont.load(i);
    }
    // FontSet shares this array rather than getting its own.
    FontSet.fonts = sprites;
  }

  /**
   * Counted in paints: at one paint per 100 ms, 6 frames last about 0.6 s.
   */
  public static void showMessage(String text, int frames) {
    messageText = text;
    messageTime = frames;
  }

  /**
   * Shows the message bar for its frames; when it ends the shared text panel is laid out anew.
   */
  public static void drawMessage(Graphics g) {
    if (messageTime > 0) {
      messageTime--;
      UiDraw.drawTitleBar(g, 60, 16, messageText, 1114129, 36864, 4507533);
      if (messageTime == 0) {
        UiDraw.textPanel.text = "";
      }
    }
  }
}
