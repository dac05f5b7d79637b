/*
 * Shows the player's moves as a scrolling list, where selecting a move not currently in use opens
 * a swap popup. paint draws two separator lines, lets ScrollList draw the rows through paintItem,
 * then resets the clip and shows the selected move's name in a title bar. paintItem highlights the
 * selected row and marks the move in use. onKey lets the base list move the selection first and
 * then acts on key 16 using that updated selection.
 */
package com.obvilio.sprite;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.GameCanvas;
import com.obvilio.util.Render;
import com.obvilio.util.ScrollList;

/**
 * 游戏中物品/技能菜单条目，显示忍术列表并支持替换技能
 */
final class ItemMenuEntry extends ScrollList {

    /** 所属游戏菜单 */
    private final GameScreen menu;

    ItemMenuEntry(GameScreen gameScreen) {
        menu = gameScreen;
    }

    /**
     * 绘制忍术列表及标题栏
     * @param graphics 目标 Graphics
     */
    public final void paint(Graphics graphics) {
        graphics.setColor(0x5000);
        graphics.drawLine(originX - 5, originY - 1, originX + viewWidth + 4, originY - 1);
        graphics.drawLine(originX - 5, originY + viewHeight + 1, originX + viewWidth + 4, originY + viewHeight + 1);
        super.paint(graphics);
        // The base list leaves a clip set, so the full 176×220 screen is restored before drawing
        // the title bar above the list.
        graphics.setClip(0, 0, 176, 220);
        Render.drawTitleBar(graphics, 51, 16,
                Sprite.player.getMoveName(selected), 1114129, 36864, 4705684);
    }

    /**
     * 绘制单个忍术条目
     * @param graphics 目标 Graphics
     * @param x        左上角 x 坐标
     * @param y        左上角 y 坐标
     * @param index    条目索引
     */
    public final void paintItem(Graphics graphics, int x, int y, int index) {
        if (index == selected) {
            graphics.setColor(613376);
            graphics.fillRect(x, y, left, itemHeight);
            graphics.setColor(16580429);
        } else {
            graphics.setColor(
                5281315
            );
        }
        // Anchor 17 is Graphics.HCENTER|TOP. The text is centred in the view width and lifted by
        // half the font height so it sits mid-row.
        graphics.drawString(Sprite.player.getMoveDesc(index), originX + viewWidth / 2,
            y + itemHeight / 2 - GameCanvas.fontHeight / 2, 17);
        // A move counts as in use when its level equals the player's targetIndex.
        if (Sprite.player.targetIndex == Sprite.player.getMoveLevel(index)) {
            Scene.uiSprites[3].paintScaled(graphics, originX, y + itemHeight / 2
                - (Scene.uiSprites[3].getFrameTop(Scene.colorIndexF) / 2), Scene.colorIndexF, originX,
                originY, viewWidth, viewHeight);
            // Re-applies the list viewport clip so later rows stay inside the list.
            graphics.setClip(originX, originY, viewWidth, viewHeight);
        }
    }

    /**
     * 处理按键事件，按键码16时替换忍术
     * @param keyCode 按键码
     */
    public final void onKey(int keyCode) {
        // Called before the switch so that selected already reflects any navigation done by this
        // key.
        super.onKey(keyCode);
        switch (keyCode) {
            case 16:
                if (Sprite.player.getMoveLevel(selected) == Sprite.player.targetIndex) {
                    Scene.showMessage("您正在使用该忍术", 6);
                } else {
                    GameScreen.openSwapPopup(menu, selected);
                }
        }
    }
}
