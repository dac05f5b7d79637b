/*
 * Implements a collectible that applies its reward when the player touches it. onSpawn picks the
 * effect from frameCode: adding money, healing, restoring mp, setting a player flag with a 300
 * counter, or placing an equipment item. It then removes the pickup. showMessage floats the result
 * text above the player through a Popup from the player's effect pool, and setupItem places the
 * pickup and records the equipment type it grants.
 */
package com.obvilio.sprite;

import com.obvilio.engine.Animation;
import com.obvilio.engine.GameCanvas;

public final class ItemPickup extends Sprite {
    /**
     * Texts for the non-money effects; only indices 2 to 7 are read, by frameCodes 4 to 9.
     */
    private static String[] itemNames = {"金钱＋100", "金钱＋500", "生命＋30",
            "生命＋60", "生命＋200", "必杀＋200",
            "增加攻击30秒", "增加防御30秒", "金钱＋250"};
    /**
     * Equipment type granted by frameCode 3; setupItem sets it.
     */
    private int itemIndex;

    public ItemPickup(int def, Animation animation) {
        super(def, animation);
    }

    /**
     * Shows nothing when addEffect returns null. The text goes at the player's pixel position
     * minus the scroll, 2 right and 5 up: a player at 50 px with scrollX at 20 px gives x = 32.
     */
    private void showMessage(String msg) {
        Popup effect;
        if ((effect = Sprite.player.addEffect()) != null) {
            GameCanvas engine = this.levelData.getEngine();
            int scrollX = engine.scrollX >> 10;
            int scrollY = engine.scrollY >> 10;
            effect.show(msg, (Sprite.player.posX >> 10) - scrollX + 2, (Sprite.player.posY >> 10) - scrollY - 5);
        }
    }

    /**
     * Adds delta to the player's first counter, floats a text built from delta, and removes the
     * pickup; every money frameCode goes through here.
     */
    private void isSolidTile(int delta) {
        Sprite.player.counters[0] += delta;
        this.showMessage("金钱+" + delta);
        this.removeFromManager();
    }

    public final void onSpawn() {
        // Needs box 0 contact, a living player and screenState other than 19. spawnEffect runs
        // before the switch, even for frameCodes that do nothing.
        if (this.collidesWith(Sprite.player, 0) && Sprite.player.hp > 0 && GameScreen.screenState != 19) {
            this.spawnEffect(1, 31, Sprite.player);
            switch (this.frameCode) {
                case 0:
                    this.isSolidTile(100);
                    return;
                case 1:
                    this.isSolidTile(500);
                    return;
                case 2:
                    this.isSolidTile(250);
                    return;
                case 3:
                    int slot;
                    // With a free slot, a freshly rolled Item is copied into player.items. With
                    // none, only a message shows and the pickup stays, so it is tried again on the
                    // next contact.
                    if ((slot = Sprite.player.findFreeSlot(this.itemIndex)) >= 0) {
                        Item item;
                        (item = new Item()).typeId = this.itemIndex;
                        item.rollStats();
                        item.present = true;
                        Sprite.player.items[slot].copyFrom(item);
                        this.removeFromManager();
                        Scene.showMessage(Item.names[item.typeId], 10);
                        return;
                    }

                    Scene.showMessage("装备栏已满", 10);
                    return;
                case 4:
                    Sprite.player.heal(30);
                    this.showMessage(itemNames[2]);
                    this.removeFromManager();
                    return;
                case 5:
                    Sprite.player.heal(60);
                    this.showMessage(itemNames[3]);
                    this.removeFromManager();
                    return;
                case 6:
                    Sprite.player.heal(200);
                    this.showMessage(itemNames[4]);
                    this.removeFromManager();
                    return;
                case 7:
                    Sprite.player.restoreMp(200);
                    this.showMessage(itemNames[5]);
                    this.removeFromManager();
                    return;
                case 8:
                    Sprite.player.hasShield = true;
                    Sprite.player.range = 300;
                    this.showMessage(itemNames[6]);
                    this.removeFromManager();
                    return;
                case 9:
                    Sprite.player.guarding = true;
                    Sprite.player.cooldown = 300;
                    this.showMessage(itemNames[7]);
                    this.removeFromManager();
                    return;
                case 10:
                    this.isSolidTile(10);
                    return;
                case 11:
                    this.isSolidTile(150);
                    return;
                case 12:
                    this.isSolidTile(5);
                    return;
                case 13:
                    this.isSolidTile(50);
                    return;
                case 14:
                    this.isSolidTile(5000);
                    return;
                case 15:
                    this.isSolidTile(120);
                    return;
                case 16:
                    this.isSolidTile(200);
                    return;
                case 17:
                    this.isSolidTile(160);
                    return;
                case 18:
                    this.isSolidTile(300);
                    return;
                case 19:
                    this.isSolidTile(600);
                    return;
                case 20:
                    this.isSolidTile(3000);
                    return;
                case 21:
                    this.isSolidTile(1500);
                    return;
                case 22:
                    this.isSolidTile(750);
                    return;
                case 23:
                    this.isSolidTile(2500);
                    return;
                // Unlisted frameCodes leave the pickup in place.
                default:
            }
        }
    }

    /**
     * Must run before the pickup can be touched, since frameCode 3 reads itemIndex.
     */
    public final void setupItem(int spawnX, int spawnY, int animId, int itemIndex) {
        this.placeAt(animId, spawnX, spawnY);
        this.itemIndex = itemIndex;
    }
}
