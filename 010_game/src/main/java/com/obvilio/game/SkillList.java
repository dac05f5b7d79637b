/*
 * Lists the hero's ninjutsu by title, draws a marker beside the one in use and shows the selected
 * one's text as a tip. Fire either reports that the selected skill is already in use or passes its
 * row to the screen's replace menu.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.GameCanvas;
import com.obvilio.util.ListPanel;
import com.obvilio.util.Ui;

/**
 * The hero's ninjutsu: a row each, the one in use marked; fire offers to change to the row.
 */
final class SkillList extends ListPanel {

    private final GameScreen screen;

    SkillList(GameScreen screen) {
        this.screen = screen;
    }

    public void paint(Graphics g) {
        super.paint(g);
        // The tip text is looked up again on every paint from the skill at the selected row.
        Ui.drawTip(g, 51, 16, new WeaponInfo(Actor.hero.skillAt(selected)).text, 1114129, 36864, 4705684);
    }

    public void paintItem(Graphics g, int px, int py, int index) {
        int id = Actor.hero.skillAt(index);
        if (index == selected) {
            g.setColor(0x95C00);
            g.fillRect(px, py, highlightWidth, rowHeight);
            g.setColor(0xFCFF4D);
        } else {
            g.setColor(0x509623);
        }
        g.drawString(new WeaponInfo(id).title, x + width / 2, py + rowHeight / 2 - GameCanvas.fontHeight / 2,
                Graphics.HCENTER | Graphics.TOP);
        // The marker is centred on the row at the panel's left edge.
        if (id == Actor.hero.weapon) {
            Scene.sprites[3].draw(g, x, py + rowHeight / 2 - Scene.sprites[3].frameHeight(Scene.mapFrameE) / 2,
                    Scene.mapFrameE);
            // Puts the clip back on the panel's box so the following rows stay clipped to it.
            g.setClip(x, y, width, height);
        }
    }

    public void handleKey(int key) {
        // The base class runs first, so any up or down move and scroll happen before fire is
        // checked.
        super.handleKey(key);
        if (key == 16) {
            if (Actor.hero.skillAt(selected) == Actor.hero.weapon) {
                Scene.showPopup("您正在使用该忍术", 6);
            } else {
                GameScreen.openReplaceMenu(screen, selected);
            }
        }
    }
}
