/*
 * Runs a level object whose behaviour is chosen in loadFromBytes from the low six bits of data
 * byte 5: a bonus spawned when the object is hit, an item dropped when hit, a bonus spawned after
 * a delay on screen, or a sequence puzzle. spawnBoss runs the per-frame logic for the chosen
 * state. paint draws the puzzle markers or falls back to the parent sprite. step registers the
 * item-drop variant near the end of its animation. The puzzle shares arrNum (the target order),
 * arrNum2 (its inverse), arrStep (phase flag plus the touch record), spawnTimer and count between
 * spawnBoss and paint.
 */
package com.obvilio.sprite;

import com.obvilio.engine.AnimationSprite;
import com.obvilio.ui.MessagePanel;
import com.obvilio.ui.ResourceReader;
import javax.microedition.lcdui.Graphics;

/**
 * Sprite that either spawns a bonus actor when triggered or runs a
 * sequence puzzle in which the player must touch markers in the shown order.
 */
public final class SequenceSprite extends Sprite {

    private int state;
    private boolean help = false;
    private int arrState;
    /**
     * Target order: arrNum[k] is the marker the player must touch k-th.
     */
    private int[] arrNum = {0, 0, 0, 0, 0};
    /**
     * Inverse of arrNum: arrNum2[m] is the step at which marker m must be touched, used by paint
     * to light markers in order.
     */
    private int[] arrNum2 = {0, 0, 0, 0, 0};
    /**
     * Slot 0 is a phase flag: -2 means idle and -1 means the player has come close. Slots 1..5
     * hold touched marker indices in order, with -1 meaning empty.
     */
    private int[] arrStep = {-2, -1, -1, -1, -1, -1};
    private int count;
    private int arrCount;

    public SequenceSprite(int i, AnimationSprite tmp) {
        super(i, tmp);
    }

    public final void step() {
        // Registers while the second-to-last frame is shown, not after the animation ends, as case
        // 0 of spawnBoss does.
        if (state == 3 && spriteId == 1 && frameTick == frameCount - 2) {
            register();
        }
        super.step();
    }

    public final boolean loadFromBytes(byte[] data) {
        // Returns false without loading anything; every other path returns true.
        if (MainCanvas.checkSlot0())
            return false;
        super.loadFromBytes(data);
        switch (data[5] & 0x3f) {
        case 2: // bonus spawned after a delay
            state = 1;
            count = ResourceReader.unpackInt(data, 7, 1);
            // Handed to the spawned bonus as its range in spawnBonus(21).
            arrState = Stage.spawnData[slot][8];
            homeY = posY;
            break;

        case 3:
        case 4: // sequence puzzle
            // Clearing both arrays and the touch record lets a reloaded puzzle start over with a
            // fresh order.
            for (int i1 = 0; i1 < arrNum.length; i1++) {
                arrNum[i1] = 0;
                arrNum2[i1] = 0;
            }
            arrStep[0] = -2;
            for (int i1 = 1; i1 < 6; i1++)
                arrStep[i1] = -1;
            state = 2;
            homeY = 0;
            arrCount = ResourceReader.unpackInt(data, 7, 1);
            break;

        case 0:
        case 1: // bonus spawned when hit
            if ((type == 43 ? 1 : 0) != 0) {
                state = 3;
            } else {
                state = 0;
                spawnTimer = 0;
                help = false;
            }
            homeY = posY;
            break;

        default:
            break;
        }
        return true;
    }

    public final void spawnBoss() {
        switch (state) {
        case 0: // waits for a hit, then plays effects and spawns a bonus
            if (spriteId == 1 && isAnimEnded())
                register();
            if (help) {
                spawnTimer++;
                if (spawnTimer == 1 || spawnTimer == 8 || spawnTimer == 15) {
                    spawnEffect(0, 18, posX, posY);
                } else if (spawnTimer == 16) {
                    setAnimation(1);
                    spawnBonus(20);
                } else {
                    return;
                }
            } else if (isTriggered()) {
                help = true;
            }
            return;

        case 1: // counts while on screen, then spawns a bonus
            // While the object is outside this horizontal window, the timer is held at count. If
            // count is 3, it counts 4..10 once the object is back in view and spawns seven frames
            // later.
            if (posX > camera.gameHost.cameraX && posX < camera.gameHost.cameraX + 180224) {
                spawnTimer++;
            } else {
                spawnTimer = count;
            }
            if (spawnTimer == 10)
                spawnBonus(21);
            break;

        case 2: // sequence puzzle
            if (spriteId == 5) {
                if (isAnimEnded())
                    register();
                return;
            }
            // Arms the puzzle once the player is within a fixed distance left of the object or
            // past it and is not locked.
            if (player.posX >= posX - 51200 && !player.locked) {
                arrStep[0] = -1;
            }
            if (arrStep[0] == -1) {
                spawnTimer++;
            } else {
                spawnTimer = 0;
            }
            // Ends the event after ten frames per marker, which is how long paint spends showing
            // the order.
            if (spawnTimer == 10 * arrCount) {
                Stage.inEvent = false;
                stage.game.gameHost.clearTarget();
            }
            // Setup runs on the first timer tick only while the fifth record slot is still empty.
            if (spawnTimer == 1 && arrStep[5] == -1) {
                player.setAnimation(0);
                Stage.inEvent = true;
                player.spawnDrop(0, 0, 0);
                // pick a random order of the markers, decoded from a random
                // index in the factorial number system
                int[] numbers = arrNum;
                // This local count shadows the field, so the lightning counter used by paint is
                // untouched here.
                int count = arrCount;
                int[] temp = numbers;
                SequenceSprite tmp = this;
                int[] pool = new int[temp.length];
                for (int p = 0; p < count; p++)
                    pool[p] = p;
                // Picks a random index into the count! orders; for count 5 that is factorial(5) =
                // 120 orders.
                int rand = MessagePanel.randomPositive(tmp.factorial(count));
                for (int p = 0; p < count; p++) {
                    // For count 3 and rand 4: 4/2 picks pool[2] = 2, then rand becomes 0 and
                    // yields 0, then 1, giving the order 2, 0, 1.
                    temp[p] = pool[rand / tmp.factorial(count - 1 - p)];
                    for (int p1 = 0; p1 < pool.length; p1++) {
                        if (pool[p1] != temp[p])
                            continue;
                        for (int p2 = p1; p2 < pool.length - 1; p2++)
                            pool[p2] = pool[p2 + 1];

                        // Shifting the used value to the end keeps the unused values at the front,
                        // in ascending order.
                        pool[pool.length - 1] = temp[p];
                        break;
                    }

                    rand %= tmp.factorial(count - 1 - p);
                }

                // temp aliases arrNum, so the order was already written in place.
                arrNum = temp;
                // position of each marker within the sequence
                int[] idx = arrNum;
                count = arrCount;
                temp = idx;
                tmp = this;
                pool = new int[temp.length];
                // For the order 2, 0, 1 this gives arrNum2 = 1, 2, 0: marker 0 is touched second.
                for (int p = 0; p < count; p++) {
                    for (int p1 = 0; p1 < count; p1++) {
                        if (temp[p1] != p)
                            continue;
                        pool[p] = p1;
                        break;
                    }

                }

                arrNum2 = pool;
                int i1 = (posX >> 10) - 38;
                int i2 = camera.gameHost.cameraY >> 10;
                int i3 = i1;
                int i4 = i2;
                // Aims the camera at a point left of the object and keeps the current camera
                // height.
                tmp.stage.game.gameHost.setTarget(i3 << 10, i4 << 10);
                if (tmp.stage.game.gameHost.isCameraAt(tmp.stage.getWidth(), tmp.stage.getHeight())) {
                }
            }
            for (int i1 = 0; i1 < arrCount; i1++) {
                // Marker i1 sits i1*20 to the right, and odd markers are 30 higher, matching the
                // positions paint draws.
                if (Math.abs((player.posX - posX >> 10) - i1 * 20) >= 10 || Math.abs((player.posY - posY >> 10) + 7 + (i1 % 2) * 30) >= 7)
                    continue;
                for (int i2 = 1; i2 < 6; i2++) {
                    if (arrStep[i2] != -1)
                        continue;
                    boolean flag = false;

                    // Skips a marker that is already recorded. Slot 0 only ever holds -1 or -2, so
                    // it never matches a marker index.
                    for (int j = 0; j < arrStep.length; j++) {
                        if (arrStep[j] != i1)
                            continue;
                        flag = true;
                        break;
                    }

                    // Only the first free slot is considered, so at most one marker is recorded
                    // per frame.
                    if (player.locked || flag) {
                        break;
                    }
                    arrStep[i2] = i1;
                    break;
                }

            }

            for (int i1 = 0; i1 < arrCount; i1++) {
                // A wrong touch costs a third of the player's charge; one that leaves no life
                // knocks the hero down as a fatal hit does, so the mission fails. It also clears
                // the record and sets arrStep[0] back to -2, so the player must approach again.
                // spawnTimer of -20 delays the next timer run, and count of 3 makes paint draw the
                // zigzag lines for three frames.
                if (arrStep[i1 + 1] != arrNum[i1] && arrStep[i1 + 1] != -1) {
                    player.clearAttackFlag();
                    player.hitCount -= player.maxCharge / 3;
                    if (player.hitCount <= 0)
                        player.hopBack();
                    spawnTimer = -20;
                    count = 3;
                    arrStep[0] = -2;
                    for (int i2 = 1; i2 < 6; i2++)
                        arrStep[i2] = -1;
                    break;
                }
            }

            // Until the last expected slot is filled, the player cannot move past a fixed distance
            // right of the object.
            if (arrStep[arrCount] == -1) {
                player.posX = Math.min(player.posX, posX + 92160);
                return;
            }
            // A full and correct record switches to animation 5; the spriteId 5 branch then waits
            // for it to end and registers.
            if (arrStep[arrCount] == arrNum[arrCount - 1])
                setAnimation(5);
            return;

        case 3:
            // The item-drop variant drops its item once on the first hit; isTriggered then fails
            // because spriteId is 1.
            if (isTriggered()) {
                setAnimation(1);
                dropItem();
            }
            return;
        }
    }

    public final void paint(Graphics g, int x, int y) {
        if (MainCanvas.checkSlot0())
            return;
        int i1 = (posX >> 10) - x;
        int i2 = (posY >> 10) - y;
        switch (state) {
        case 2: // sequence puzzle markers
            if (spriteId == 5) {
                for (int i3 = 0; i3 < arrCount; i3++)
                    frameTable.drawFrame(g, i1 + i3 * 20, i2 - (i3 % 2) * 30, 5, frameTick, 0);

                return;
            }
            // During the show phase a marker lights when (spawnTimer+8)/10 equals its step plus
            // one. The marker for step 0 is lit for ticks 2..11, the next for ticks 12..21.
            if (spawnTimer < 10 * arrCount && arrStep[arrCount] == -1) {
                for (int i3 = 0; i3 < arrCount; i3++)
                    if ((spawnTimer + 8) / 10 == arrNum2[i3] + 1)
                        frameTable.drawFrame(g, i1 + i3 * 20, i2 - (i3 % 2) * 30, 4, 0, 0);
                    else
                        frameTable.drawFrame(g, i1 + i3 * 20, i2 - (i3 % 2) * 30, 3, 0, 0);

            } else {
                // After the show, the marker for each filled record slot is drawn lit.
                for (int i3 = 0; i3 < arrCount; i3++)
                    if (arrStep[i3 + 1] != -1)
                        frameTable.drawFrame(g, i1 + arrNum[i3] * 20, i2 - (arrNum[i3] % 2) * 30, 4, 0, 0);
                    else
                        frameTable.drawFrame(g, i1 + arrNum[i3] * 20, i2 - (arrNum[i3] % 2) * 30, 3, 0, 0);

            }
            if (count > 0) {
                count--;
                stage.drawLightning(g, camera.gameHost.cameraX + 180224, camera.gameHost.cameraY + 106496, player.posX, player.posY, 0xffffff, 37119);
                stage.drawLightning(g, camera.gameHost.cameraX + 180224, camera.gameHost.cameraY + 106496, player.posX, player.posY, 0xffffff, 37119);
            }
            return;
        }
        super.paint(g, x, y);
    }

    /**
     * Returns 1 for zero or negative input; otherwise the product 1..i.
     */
    private int factorial(int i) {
        int j = 1;
        if (i > 0) {
            for (int k = 1; k < i + 1; k++)
                j *= k;

            return j;
        } else {
            return j;
        }
    }

    /**
     * Case 21 also stores the spawn point and arrState for the new actor. If spawnActor returns
     * null, nothing is spawned.
     */
    private void spawnBonus(int i) {
        switch (i) {
        case 20:
            Actor obj1;
            if ((obj1 = (Actor)stage.spawnActor(18, -1)) != null) {
                obj1.reset();
                obj1.setAnimation(1);
                obj1.posX = posX;
                obj1.posY = posY;
                obj1.homeY = posY;
                obj1.nextVelX = 0;
                obj1.nextVelY = 0;
                obj1.owner = null;
                obj1.state = 20;
            }
            return;

        case 21:
            Actor obj;
            if ((obj = (Actor)stage.spawnActor(18, -1)) != null) {
                obj.reset();
                obj.setAnimation(2);
                obj.posX = posX;
                obj.posY = posY;
                obj.homeX = obj.posX;
                obj.spawnY = obj.posY;
                obj.homeY = posY;
                obj.nextVelX = 0;
                obj.nextVelY = 0;
                obj.owner = null;
                obj.state = 21;
                obj.range = arrState;
                obj.spawnTimer = 0;
            }
            return;
        }
    }

    private boolean isTriggered() {
        // spriteId 1 means the hit has already been handled, so the object cannot be triggered a
        // second time.
        if (spriteId == 1)
            return false;
        return player.canHit(this);
    }
}
