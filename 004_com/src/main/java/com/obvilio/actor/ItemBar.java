/*
 * Keeps 22 inventory slots, each holding an item code and a count, and draws them as a bar of
 * icons centred on the selected slot. addItem and addItems stack onto a slot that already holds
 * the code or fill the first empty one. useItem acts on the selected slot's code through the
 * GameWorld and the Player. The consume and remove methods empty a slot and call compactSlots to
 * close the gap. selectedIndex and lastFilledIndex are shared by all of these and by handleMove,
 * and paint slides the bar by 5 pixels per call in the direction set by show or hide.
 */
package com.obvilio.actor;

import com.obvilio.engine.FrameSet;
import com.obvilio.util.GraphicsUtil;
import javax.microedition.lcdui.Graphics;

public final class ItemBar {

    /**
     * Indexed by item code; only addItem reads it, handing the entry to the screen's textAlpha
     * along with the pickup message.
     */
    private int[] iconIds = {23, 48, 25, 34, 36, 22, 37, 46, 47, 53, 54, 52, 51, 49, 50, 55, 6, 45, 44, 43, 24, 42};
    // Each slot holds {item code, count}; an empty slot has item code -1.
    int[][] slots;
    /**
     * Static, so every ItemBar instance shares one selection; compactSlots and removeItem move it
     * as well as handleMove.
     */
    static int selectedIndex;
    /**
     * Index of the most recently filled slot, or -1 when there are none; handleMove uses it as the
     * right-hand limit of the selection.
     */
    static int lastFilledIndex;
    boolean showTitle;
    public boolean itemUsed;
    private boolean leftPressed;
    private boolean rightPressed;
    /**
     * Counts down once per paint call while the bar is fully raised, and the item name label is
     * drawn only while it is above zero.
     */
    private int cooldown;
    private GameWorld screen;
    private Sprite sprite;
    /**
     * Vertical pixel offset added to every drawn y; 0 is the fully raised bar and 34 the fully
     * lowered one.
     */
    private int offset;
    private int baseY;
    private int centerX;
    /**
     * Horizontal distance between neighbouring icon centres, used in multiples of 1, 2 and 3 in
     * paint.
     */
    private int slotSpacing;
    /**
     * While false, paint draws nothing at all, so the bar vanishes once hide has finished lowering
     * it.
     */
    private boolean animating;
    private boolean retracting;
    protected String[] itemNames;
    protected String[] itemDescriptions;


    /**
     * Slot table, sprite and sheet 37 must all exist before paint runs, so the constructor builds
     * them and leaves every slot empty with the selection at 0.
     */
    public ItemBar(GameWorld screen) {
        this.itemNames = new String[]{"\u751f\u547d\u5242", "\u5b9a\u9b42\u4e39", "\u706b\u6298\u5b50", "\u516b\u5366\u677f",
                "\u725b\u773c\u6cea", "\u4e5d\u9f99\u722a", "\u9a74\u8e44\u5b50", "\u6c34\u6ef4\u77f3",
                "\u706b\u7130\u77f3", "\u5706\u5f62\u73af", "\u65b9\u5f62\u73af", "\u8273\u9633\u7235",
                "\u8fb0\u6708\u7235", "\u51e1\u95f4\u956f", "\u5409\u4e91\u956f", "\u7965\u571f\u956f",
                "\u751f\u547d\u7403", "\u89e3\u6bd2\u5242", "\u8fd8\u795e\u5242", "\u89e3\u4e4f\u5242",
                "\u654f\u6377\u5242", "\u4e7e\u5764\u7389\u724c"};
        this.itemDescriptions = new String[]{"\u795e\u5947\u7684\u836f\u6c34\uff0c\u4f7f\u7528\u540e\u80fd\u6062\u590d\u751f\u547d\u503c\u4e00\u683c",
                "\u4e00\u79cd\u53ef\u4f7f\u4eba\u8d77\u6b7b\u56de\u751f\u7684\u836f\u54c1",
                "\u5728\u9ed1\u6697\u4e2d\u53ef\u4ee5\u7167\u4eae\u56db\u5468",
                "\u5f00\u542f\u67d0\u4e2a\u5927\u95e8\u7684\u94a5\u5319",
                "\u4f7f\u7528\u540e\u53ef\u4ee5\u53d1\u73b0\u65e0\u5f62\u9b3c",
                "\u8de8\u8d8a\u6df1\u6e0a\u7684\u5de5\u5177",
                "\u6d88\u706d\u65e0\u654c\u8840\u5c38\u7684\u552f\u4e00\u7269\u54c1",
                "\u5f00\u542f\u67d0\u4e2a\u5927\u95e8\u7684\u94a5\u5319",
                "\u5f00\u542f\u67d0\u4e2a\u5927\u95e8\u7684\u94a5\u5319",
                "\u5f00\u542f\u67d0\u4e2a\u5927\u95e8\u7684\u94a5\u5319",
                "\u5f00\u542f\u67d0\u4e2a\u5927\u95e8\u7684\u94a5\u5319",
                "\u5f00\u542f\u67d0\u4e2a\u5927\u95e8\u7684\u94a5\u5319",
                "\u5f00\u542f\u67d0\u4e2a\u5927\u95e8\u7684\u94a5\u5319",
                "\u5f00\u542f\u67d0\u4e2a\u5927\u95e8\u7684\u94a5\u5319",
                "\u5f00\u542f\u67d0\u4e2a\u5927\u95e8\u7684\u94a5\u5319",
                "\u5f00\u542f\u67d0\u4e2a\u5927\u95e8\u7684\u94a5\u5319", "", "\u89e3\u9664\u4e2d\u6bd2\u72b6\u6001",
                "\u89e3\u9664\u6df7\u4e71\u72b6\u6001", "\u89e3\u9664\u75b2\u52b3\u72b6\u6001",
                "\u89e3\u9664\u7f13\u6162\u72b6\u6001",
                "\u4f69\u6234\u540e\u53ef\u5438\u53d6\u53cc\u500d\u7684\u9b42\u9b44"};
        // One slot per item code: the name table has 22 entries, so codes 0 to 21 can each hold
        // their own slot.
        this.slots = new int[22][2];
        this.clearSlots();
        this.sprite = Sprite.create(42, FrameSet.load(42, 1));
        this.screen = screen;
        // Sheet 37 is loaded only if it is not already cached; paint repeats this check before
        // each draw.
        if (com.obvilio.engine.Sprite.getSprite(37) == null) {
            com.obvilio.engine.Sprite.load(37, 1);
        }

        com.obvilio.engine.Sprite sheet = com.obvilio.engine.Sprite.getSprite(37);
        // Icons are centred vertically around half the height reported for frame 0, measured up
        // from the 320-pixel bottom edge.
        this.baseY = 320 - sheet.getOffsetY(0) / 2;
        this.centerX = 120;
        this.slotSpacing = sheet.nextRandomBelow(0) - 1;
        // Runs after clearSlots, so no slot code is above 0 and the selection ends at 0 with
        // lastFilledIndex -1.
        this.resetSelection();
    }

    private void clearSlots() {
        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i][0] = -1;
            this.slots[i][1] = 0;
        }

        lastFilledIndex = -1;
    }

    /**
     * Codes 11, 12 and 13 share one fixed message; every other code builds its text from a prefix
     * plus that item's name.
     */
    protected final String getRequirement(int item) {
        String text;
        switch (item) {
            case 11:
            case 12:
            case 13:
                text = "需要一件物品";
                break;
            default:
                text = "需要" + this.itemNames[item];
        }

        return text;
    }

    /**
     * A pickup message is shown unless the screen is in state 4 or the code is 1. The slot search
     * stops at the first slot holding the code or the first empty one, and finding an empty slot
     * means the code is absent. If all 22 slots hold other codes, nothing is stored.
     */
    public final void addItem(int item) {
        if (this.screen.state != 4) {
            switch (item) {
                case 1:
                    break;
                default:
                    this.screen.showText("获得" + this.itemNames[item]);
                    this.screen.textAlpha = this.iconIds[item];
            }
        }

        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i][0] == item) {
                int[] slot = this.slots[i];
                slot[1] = slot[1] + 1;
                // Stacks are capped at 9; for example, a count of 8 plus one gives 9, which is
                // then set to 9.
                if (this.slots[i][1] > 8) {
                    this.slots[i][1] = 9;
                }
                break;
            }

            if (this.slots[i][0] == -1) {
                this.slots[i][0] = item;
                int[] slot = this.slots[i];
                slot[1] = slot[1] + 1;
                // Only a newly occupied slot moves lastFilledIndex; adding to an existing stack
                // leaves it unchanged.
                lastFilledIndex = i;
                break;
            }
        }

    }

    /**
     * Same search as addItem, but adds amount at once and shows no message. A stack that goes over
     * 8 is set to 9, so 7 plus 5 gives 9.
     */
    public final void addItems(int item, int amount) {
        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i][0] == item) {
                int[] slot = this.slots[i];
                slot[1] += amount;
                if (this.slots[i][1] > 8) {
                    this.slots[i][1] = 9;
                }
                break;
            }

            if (this.slots[i][0] == -1) {
                this.slots[i][0] = item;
                int[] slot = this.slots[i];
                slot[1] += amount;
                lastFilledIndex = i;
                break;
            }
        }

    }

    /**
     * Dispatches on the code in the selected slot, and an empty slot (-1) matches no case. Only
     * codes 0 and 17 to 20 call consumeSelected. Codes 2, 3, 7 to 15, 4, 5 and 6 act without using
     * up the item.
     */
    public final void useItem() {
        Player player = (Player) this.screen.getFocusOrPlayer();
        switch (this.slots[selectedIndex][0]) {
            case 0:
                // The weapon frame is saved to Player.savedDir before addAmmo runs, whether or not
                // the item is then used.
                Player.savedDir = player.weapon.frame;
                if (((Player) this.screen.getFocusOrPlayer()).addAmmo() ^ true) {
                    this.screen.showText("健康状态，无需治疗");
                    break;
                }

                player.weapon.setFrame(2);
                this.consumeSelected();
                break;
            case 2:
                if (!this.screen.clearScreen) {
                    this.screen.showText("无需使用");
                    break;
                }

                player.spawnTrail();
                break;
            case 3:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                // Codes 3 and 7 to 15 act only when player.nearEnemy is set; they switch the
                // player to state 9 and raise itemUsed for other code to read.
                if (player.nearEnemy) {
                    player.setActiveFrame(10, 0);
                    player.setState(9);
                    this.itemUsed = true;
                    break;
                }

                this.screen.showText("无需使用");
                break;
            case 4:
                // These checks run in sequence, so one call can show more than one message. For
                // example, when darkened is set, nightVision is switched on first and the next
                // check then shows its message at once.
                if (this.screen.darkened && !this.screen.nightVision) {
                    this.screen.nightVision = true;
                }

                if (this.screen.nightVision) {
                    this.screen.showText("已经开启夜视功能");
                }

                if (this.screen.clearScreen && !this.screen.darkened) {
                    this.screen.showText("请先使用火折子");
                }

                if (!this.screen.clearScreen && !this.screen.darkened) {
                    this.screen.showText("无需使用");
                }
                break;
            case 5:
                int[] count = new int[]{0};
                Sprite[] actors = this.screen.getVisibleActors(count);

                int i;
                // Only one hook of actor type 39 may be attached at a time; finding one already
                // attached ends useItem with no effect.
                for (i = 0; i < count[0]; ++i) {
                    Sprite actor;
                    if ((actor = actors[i]).attached && actor != null && actor.type == 39) {
                        return;
                    }
                }

                Hero hook;
                // findNearestTarget returning -1 means there is no target, so the new hook is
                // removed again at once.
                if ((i = (hook = (Hero) this.screen.spawnActor(39, -1)).findNearestTarget()) == -1) {
                    hook.dieWithEffect();
                    this.screen.showText("无需使用九龙爪");
                } else {
                    // Positions are fixed-point with 10 fractional bits, so shifting right by 10
                    // gives pixels. The hook is placed 16 pixels to the side chosen by
                    // player.flipped and 44 pixels above the player.
                    if (player.flipped) {
                        hook.place((player.xFixed >> 10) + 16, (player.yFixed >> 10) - 44, 0, i);
                    } else {
                        hook.place((player.xFixed >> 10) - 16, (player.yFixed >> 10) - 44, 0, i);
                    }

                    hook.forceState(1);
                    player.startAiming();
                }
                break;
            case 6:
                player.startSlide();
                return;
            case 17:
                // Codes 17 to 20 each require one particular weapon frame (0, 1, 5 or 4). When it
                // matches, the frame is set to 2, the matching player stop method runs and one
                // item is used; otherwise a message is shown.
                if (player.weapon.frame == 0) {
                    player.weapon.setFrame(2);
                    player.stopWalkLeft();
                    this.consumeSelected();
                } else {
                    this.screen.showText("健康状态，无需治疗");
                }
                break;
            case 18:
                if (player.weapon.frame == 1) {
                    player.weapon.setFrame(2);
                    player.stopWalkRight();
                    this.consumeSelected();
                } else {
                    this.screen.showText("健康状态，无需治疗");
                }
                break;
            case 19:
                if (player.weapon.frame == 5) {
                    player.weapon.setFrame(2);
                    player.stopCharge();
                    this.consumeSelected();
                } else {
                    this.screen.showText("健康状态，无需治疗");
                }
                break;
            case 20:
                if (player.weapon.frame == 4) {
                    player.weapon.setFrame(2);
                    player.stopGuard();
                    this.consumeSelected();
                } else {
                    this.screen.showText("健康状态，无需治疗");
                }
                break;
            case 21:
                this.screen.showText("无需使用");
        }

    }

    /**
     * Lowers the selected stack by one. When it reaches zero, the slot is emptied, the gap is
     * closed and lastFilledIndex drops by one to match.
     */
    protected final void consumeSelected() {
        int[] slot = this.slots[selectedIndex];
        --slot[1];
        if (this.slots[selectedIndex][1] <= 0) {
            this.slots[selectedIndex][1] = 0;
            this.slots[selectedIndex][0] = -1;
            this.compactSlots();
            if (lastFilledIndex >= 0) {
                --lastFilledIndex;
            }
        }

    }

    /**
     * compactSlots works only on selectedIndex, so it is pointed at index for the call and then
     * restored. After the shift, the restored index may refer to a different item.
     */
    protected final void consumeAt(int index) {
        int[] slot = this.slots[index];
        --slot[1];
        if (this.slots[index][1] <= 0) {
            int previousIndex = selectedIndex;
            selectedIndex = index;
            this.slots[index][1] = 0;
            this.slots[index][0] = -1;
            this.compactSlots();
            selectedIndex = previousIndex;
            if (lastFilledIndex >= 0) {
                --lastFilledIndex;
            }
        }

    }

    /**
     * Clears every slot holding the code. Each match leaves selectedIndex on that slot, or on the
     * slot compactSlots moves it to.
     */
    protected final void removeItem(int item) {
        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i][0] == item) {
                this.slots[i][1] = 0;
                this.slots[i][0] = -1;
                selectedIndex = i;
                this.compactSlots();
                if (lastFilledIndex >= 0) {
                    --lastFilledIndex;
                }
            }
        }

    }

    // Shifts the following slots left into the emptied selected slot, or moves the selection back.
    private void compactSlots() {
        // Example: slots A, B, C with B at index 1 emptied; C's count at index 2 is above 0, so C
        // moves to index 1 and index 2 becomes empty.
        boolean shifted = false;
        int i;
        if (selectedIndex + 1 < this.slots.length && this.slots[selectedIndex + 1][1] > 0) {
            for (i = selectedIndex; i < this.slots.length - 1 && this.slots[i + 1][1] > 0; ++i) {
                this.slots[i][1] = this.slots[i + 1][1];
                this.slots[i][0] = this.slots[i + 1][0];
                this.slots[i + 1][1] = 0;
                this.slots[i + 1][0] = -1;

                shifted = true;
            }
        }

        // Example: slots A, B with B at index 1 emptied. Nothing follows it, and index 0 still
        // holds A, so the selection moves back to 0. The loop returns early if any earlier slot is
        // empty.
        if (!shifted && selectedIndex - 1 >= 0 && this.slots[selectedIndex - 1][1] > 0) {
            for (i = selectedIndex; i > 0; --i) {
                if (this.slots[i - 1][1] <= 0) {
                    return;
                }
            }

            if (selectedIndex > 0) {
                --selectedIndex;
            }
        }

    }

    /**
     * Scans downward from the last slot to 1, so the final assignment is the lowest slot above 0
     * with a code above 0; if there is none, the selection stays 0.
     */
    private void resetSelection() {
        selectedIndex = 0;

        for (int i = this.slots.length - 1; i > 0; --i) {
            if (this.slots[i][0] > 0) {
                selectedIndex = i;
            }
        }

        lastFilledIndex = -1;
    }

    /**
     * Starts the bar fully lowered at offset 34 and sets it rising, so paint reaches 0 after 7
     * calls (34, 29, ... 4, 0).
     */
    public final void show() {
        this.offset = 34;
        this.animating = true;
        this.retracting = true;
    }

    /**
     * Only reverses the direction; paint keeps running until the offset is back at 34 and then
     * clears animating.
     */
    public final void hide() {
        this.retracting = false;
    }

    public final int getOffset() {
        return this.offset;
    }

    public final void paint(Graphics g) {
        if (this.animating) {
            if (this.retracting) {
                this.offset -= 5;
                if (this.offset <= 0) {
                    this.offset = 0;
                }
            }

            if (!this.retracting) {
                this.offset += 5;
                if (this.offset >= 34) {
                    this.offset = 34;
                    this.animating = false;
                }
            }

            if (com.obvilio.engine.Sprite.getSprite(37) == null) {
                com.obvilio.engine.Sprite.load(37, 1);
            }

            com.obvilio.engine.Sprite sheet = com.obvilio.engine.Sprite.getSprite(37);
            int viewX = this.screen.getViewState().cameraX >> 10;
            int viewY = this.screen.getViewState().cameraY >> 10;
            // 122880 is 120 << 10, so the bar sprite sits 120 pixels right of the camera, the
            // centre of the 240-pixel width.
            this.sprite.xFixed = (viewX << 10) + 122880;
            this.sprite.yFixed = (viewY << 10) + (287 - sheet.getOffsetY(0) / 2 << 10) + (this.offset << 10);
            this.sprite.draw(g, viewX, viewY);
            // Resets the clip to the full 240 by 320 area before drawing, whatever clip
            // sprite.draw left behind.
            g.setClip(0, 0, 240, 320);
            if (this.showTitle) {
                sheet.draw(g, 120 - sheet.nextRandomBelow(0) / 2, 320 - sheet.getOffsetY(0) + this.offset, 32);
            }

            // Each arrow is drawn for a single paint call after handleMove sets its flag, and the
            // flag is cleared here.
            if (this.leftPressed) {
                sheet.draw(g, 42, 320 - sheet.getOffsetY(0) / 2 - 8, 33);
                this.leftPressed = false;
            }

            if (this.rightPressed) {
                sheet.draw(g, 198, 320 - sheet.getOffsetY(0) / 2 - 8, -2147483615);
                this.rightPressed = false;
            }

            // Icons are drawn only when getIconId is above 0, so empty slots and code 16 are
            // skipped. Each icon is centred on its slot by subtracting half of the sheet values
            // for its frame.
            if (this.getIconId(this.slots[selectedIndex][0]) > 0) {
                sheet.draw(g, this.centerX - sheet.nextRandomBelow(this.getIconId(this.slots[selectedIndex][0])) / 2, this.baseY - sheet.getOffsetY(this.getIconId(this.slots[selectedIndex][0])) / 2 + this.offset, this.getIconId(this.slots[selectedIndex][0]));
            }

            // Up to three neighbours on each side are drawn at whole multiples of slotSpacing from
            // centerX, as long as the slot index stays within 0 to 21.
            if (selectedIndex - 1 >= 0 && this.getIconId(this.slots[selectedIndex - 1][0]) > 0) {
                sheet.draw(g, this.centerX - sheet.nextRandomBelow(this.getIconId(this.slots[selectedIndex - 1][0])) / 2 - this.slotSpacing, this.baseY - sheet.getOffsetY(this.getIconId(this.slots[selectedIndex - 1][0])) / 2 + this.offset, this.getIconId(this.slots[selectedIndex - 1][0]));
            }

            if (selectedIndex - 2 >= 0 && this.getIconId(this.slots[selectedIndex - 2][0]) > 0) {
                sheet.draw(g, this.centerX - sheet.nextRandomBelow(this.getIconId(this.slots[selectedIndex - 2][0])) / 2 - (this.slotSpacing << 1), this.baseY - sheet.getOffsetY(this.getIconId(this.slots[selectedIndex - 2][0])) / 2 + this.offset, this.getIconId(this.slots[selectedIndex - 2][0]));
            }

            if (selectedIndex - 3 >= 0 && this.getIconId(this.slots[selectedIndex - 3][0]) > 0) {
                sheet.draw(g, this.centerX - sheet.nextRandomBelow(this.getIconId(this.slots[selectedIndex - 3][0])) / 2 - this.slotSpacing * 3, this.baseY - sheet.getOffsetY(this.getIconId(this.slots[selectedIndex - 3][0])) / 2 + this.offset, this.getIconId(this.slots[selectedIndex - 3][0]));
            }

            if (selectedIndex + 1 < this.slots.length && this.getIconId(this.slots[selectedIndex + 1][0]) > 0) {
                sheet.draw(g, this.centerX - sheet.nextRandomBelow(this.getIconId(this.slots[selectedIndex + 1][0])) / 2 + this.slotSpacing, this.baseY - sheet.getOffsetY(this.getIconId(this.slots[selectedIndex + 1][0])) / 2 + this.offset, this.getIconId(this.slots[selectedIndex + 1][0]));
            }

            if (selectedIndex + 2 < this.slots.length && this.getIconId(this.slots[selectedIndex + 2][0]) > 0) {
                sheet.draw(g, this.centerX - sheet.nextRandomBelow(this.getIconId(this.slots[selectedIndex + 2][0])) / 2 + (this.slotSpacing << 1), this.baseY - sheet.getOffsetY(this.getIconId(this.slots[selectedIndex + 2][0])) / 2 + this.offset, this.getIconId(this.slots[selectedIndex + 2][0]));
            }

            if (selectedIndex + 3 < this.slots.length && this.getIconId(this.slots[selectedIndex + 3][0]) > 0) {
                sheet.draw(g, this.centerX - sheet.nextRandomBelow(this.getIconId(this.slots[selectedIndex + 3][0])) / 2 + this.slotSpacing * 3, this.baseY - sheet.getOffsetY(this.getIconId(this.slots[selectedIndex + 3][0])) / 2 + this.offset, this.getIconId(this.slots[selectedIndex + 3][0]));
            }

            // The name and count label appears only while the bar is fully raised, the cooldown
            // has not run out and the selected slot is filled. Each call spends one tick of the
            // cooldown, so a move shows the label for 20 calls.
            if (this.offset != 0) {
                ;
            } else if (this.cooldown > 0 && this.slots[selectedIndex][0] >= 0) {
                --this.cooldown;
                g.setClip(0, 0, 240, 320);
                GraphicsUtil.drawShadowedText(g, this.itemNames[this.slots[selectedIndex][0]] + " X " + this.slots[selectedIndex][1], 120, 284 - this.screen.getViewState().fontHeight, GameScreen.colorDim, GameScreen.colorNormal, 17);
            }
        }
    }

    /**
     * Converts the index through toItemCode and returns the count of the first slot holding that
     * code, or 0 if no slot holds it.
     */
    public final int getCount(int index) {
        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i][0] == this.toItemCode(index)) {
                return this.slots[i][1];
            }
        }

        return 0;
    }

    public final String getItemName(int index) {
        return this.itemNames[this.toItemCode(index)];
    }

    public final String getDescription(int index) {
        return this.itemDescriptions[this.toItemCode(index)];
    }

    // Maps indices 1..5 onto the potion and jade-tablet item codes 17..21.
    public final int toItemCode(int index) {
        int code;
        switch (index) {
            case 0:
                code = 0;
                break;
            case 1:
                code = 17;
                break;
            case 2:
                code = 18;
                break;
            case 3:
                code = 19;
                break;
            case 4:
                code = 20;
                break;
            case 5:
                code = 21;
                break;
            default:
                code = index;
        }

        return code;
    }

    /**
     * Left stops at slot 0 and right stops at lastFilledIndex, or at 0 when no slot has been
     * filled. For example, with lastFilledIndex 2, moving right from 2 gives 3, which is set back
     * to 2. The cooldown restarts only when the selection actually moved.
     */
    protected final void handleMove(String leftKey, String rightKey) {
        if (leftKey == "left") {
            this.leftPressed = true;
            --selectedIndex;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            } else {
                this.cooldown = 20;
            }
        }

        if (rightKey == "right") {
            this.rightPressed = true;
            ++selectedIndex;
            if (selectedIndex >= lastFilledIndex + 1) {
                if (lastFilledIndex < 0) {
                    selectedIndex = lastFilledIndex + 1;
                } else {
                    selectedIndex = lastFilledIndex;
                }
            } else {
                this.cooldown = 20;
            }
        }

    }

    /**
     * Sets the 20-call label timer regardless of the argument passed.
     */
    public final void resetCooldown(int item) {
        this.cooldown = 20;
    }

    public final int getIconIdByIndex(int index) {
        return this.getIconId(this.toItemCode(index));
    }

    /**
     * Code 16 and any unlisted code, including -1 for an empty slot, give -1, which paint treats
     * as having no icon.
     */
    public final int getIconId(int item) {
        byte id;
        switch (item) {
            case 0:
                id = 23;
                break;
            case 1:
                id = 48;
                break;
            case 2:
                id = 25;
                break;
            case 3:
                id = 34;
                break;
            case 4:
                id = 36;
                break;
            case 5:
                id = 22;
                break;
            case 6:
                id = 37;
                break;
            case 7:
                id = 46;
                break;
            case 8:
                id = 47;
                break;
            case 9:
                id = 53;
                break;
            case 10:
                id = 54;
                break;
            case 11:
                id = 52;
                break;
            case 12:
                id = 51;
                break;
            case 13:
                id = 49;
                break;
            case 14:
                id = 50;
                break;
            case 15:
                id = 55;
                break;
            case 16:
            default:
                id = -1;
                break;
            case 17:
                id = 45;
                break;
            case 18:
                id = 44;
                break;
            case 19:
                id = 43;
                break;
            case 20:
                id = 24;
                break;
            case 21:
                id = 42;
        }
        return id;
    }
}
