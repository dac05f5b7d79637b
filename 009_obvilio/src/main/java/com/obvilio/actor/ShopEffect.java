/*
 * Pick-up sprite that acts when it touches a living hero. frameIndex selects the effect: money
 * amounts, healing, energy, timed attack or defense boosts, or a new equipment item whose type was
 * stored by activate. Each effect shows a short floating message near the hero and calls
 * startSequence. A full equipment bar instead shows a message without calling startSequence.
 */
package com.obvilio.actor;

import com.obvilio.engine.Frame;

/**
 * Pick-up sprite collected by the hero.
 * Grants money, healing, energy, buffs or equipment.
 */
public final class ShopEffect extends Sprite {

    /**
     * Message texts for cases 4..9 (indexes 2..7); money cases build their own text in
     * isSolidTile.
     */
    private static String[] effectNames;
    static {
        effectNames = new String[]{
            "Money +100", "Money +500", "Life +30", "Life +60", "Life +200", "Unparalleled +200",
            "Increases attacks for 30 seconds", "Increases defends for 30 seconds", "Money +250"
        };
    }

    /**
     * Equipment type handed to the hero in case 3, set by activate.
     */
    private int slotIndex;

    public ShopEffect(int type, com.obvilio.engine.Scene data) {
        super(type, data);
    }

    /**
     * Borrows a free Attack from the hero to show floating text; if none is free the message is
     * dropped. Both the hero and frame positions are shifted right 10 bits to the same scale, and
     * the text is placed 2 pixels right and 5 above the adjusted hero position.
     */
    private void showMessage(String msg) {
        Attack attack;
        if ((attack = Sprite.hero.allocateAttack()) != null) {
            Frame f = anim.getEngine();
            int w = f.x >> 10;
            int h = f.y >> 10;
            attack.setText(msg, (Sprite.hero.posX >> 10) - w + 2, (Sprite.hero.posY >> 10) - h - 5);
        }
    }

    /**
     * Adds amount to the hero's stats[0], the money value in every call here, and shows "Money
     * +amount", e.g. amount 250 gives "Money +250".
     */
    private void isSolidTile(int amount) {
        Sprite.hero.stats[0] += amount;
        showMessage((new StringBuffer()).append("Money +").append(amount).toString());
        startSequence();
    }

    public void onUpdate() {
        Fighter sprite;
        int slot;
        // Only a hero with health above zero can collect; spawnChild runs on every such contact,
        // before the switch.
        if (collidesWith((Sprite) (sprite = Sprite.hero), 0) && sprite.health > 0) {
            spawnChild(1, 31, sprite);
            switch (frameIndex) {
                default:
                    break;
                case 0:
                    isSolidTile(100);
                    return;
                case 1:
                    isSolidTile(500);
                    return;
                case 2:
                    isSolidTile(250);
                    return;
                case 3:
                    // findFreeSlot is asked for a slot for this item type and a negative result
                    // means no room; the new item gets rolled stats and is marked equipped before
                    // being copied into that slot.
                    if ((slot = sprite.findFreeSlot(slotIndex)) >= 0) {
                        Equipment player;
                        (player = new Equipment()).type = slotIndex;
                        player.randomizeStats();
                        player.equipped = true;
                        Equipment equip = player;
                        sprite.slots[slot].copyFrom(equip);
                        startSequence();
                        Scene.setMessage(Equipment.names[equip.type], 10);
                    } else {
                        Scene.setMessage("Equips the fence to be full", 10);
                    }
                    return;
                case 4:
                    sprite.heal(30);
                    showMessage(effectNames[2]);
                    startSequence();
                    return;
                case 5:
                    sprite.heal(60);
                    showMessage(effectNames[3]);
                    startSequence();
                    return;
                case 6:
                    sprite.heal(200);
                    showMessage(effectNames[4]);
                    startSequence();
                    return;
                case 7:
                    sprite.restoreEnergy(200);
                    showMessage(effectNames[5]);
                    startSequence();
                    return;
                case 8:
                    sprite.boosted = true;
                    // A timer of 300 matches the "30 seconds" text, i.e. ten ticks per second if
                    // one tick is counted per frame.
                    sprite.timer = 300;
                    showMessage(effectNames[6]);
                    startSequence();
                    return;
                case 9:
                    sprite.guarded = true;
                    sprite.delay = 300;
                    showMessage(effectNames[7]);
                    startSequence();
                    return;
                case 10:
                    isSolidTile(10);
                    return;
                case 11:
                    isSolidTile(150);
                    return;
                case 12:
                    isSolidTile(5);
                    return;
                case 13:
                    isSolidTile(50);
                    return;
                case 14:
                    isSolidTile(5000);
                    return;
                case 15:
                    isSolidTile(120);
                    return;
                case 16:
                    isSolidTile(200);
                    return;
                case 17:
                    isSolidTile(160);
                    return;
                case 18:
                    isSolidTile(300);
                    return;
                case 19:
                    isSolidTile(600);
                    return;
                case 20:
                    isSolidTile(3000);
                    return;
                case 21:
                    isSolidTile(1500);
                    return;
                case 22:
                    isSolidTile(750);
                    return;
                case 23:
                    isSolidTile(2500);
                    return;
            }
        }
    }

    /**
     * Places the sprite with its type and position and stores slot as the equipment type that case
     * 3 creates.
     */
    public void activate(int x, int y, int type, int slot) {
        placeAt(type, x, y);
        slotIndex = slot;
    }
}
