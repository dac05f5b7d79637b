package com.obvilio.game;

import com.obvilio.engine.Animation;

/**
 * A pick-up lying in the level; the hero takes it by walking over it. Its placed action is what
 * it gives: 0 money, 1 hit points, 2 mana, 3 the power buff, 4 the guard buff.
 */
final class Pickup extends Actor {

    Pickup(int kind, Animation animation) {
        super(kind, animation);
    }

    public void updateLogic() {
        int[] b = box(0);
        // The hero takes it within 12 px of its lane while touching its box.
        if (Math.abs(hero.posY - posY) >> 10 > 12 || !hero.intersects(b[0], b[1], b[2], b[3])) {
            return;
        }
        switch (action) {
            case 0:
                hero.money[0] += 100;
                Scene.showPopup("金钱＋100", 10);
                break;
            case 1:
                hero.hp = Math.min(hero.maxHp, hero.hp + 50);
                Scene.showPopup("生命＋50", 10);
                break;
            case 2:
                // Mana is capped at the bare mana attribute, not a maximum raised by equipment.
                hero.mp = Math.min(hero.attributes[3], hero.mp + 30);
                Scene.showPopup("必杀＋30", 10);
                break;
            case 3:
                hero.powerBuff = true;
                // Both buffs set their time to 300, so a second pick-up restarts it.
                hero.powerBuffTime = 300;
                Scene.showPopup("攻击力上升", 10);
                break;
            // Action 4, and any value not listed, gives the guard buff.
            default:
                hero.guardBuff = true;
                hero.guardBuffTime = 300;
                Scene.showPopup("防御力上升", 10);
        }
        // It is removed after being taken once.
        kill();
    }
}
