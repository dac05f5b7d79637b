/*
 * Runs two enemy behaviours, chosen by the loaded type. The claw throws three chains along its row
 * and hops between three rows. The saw blade charges across the screen between three lanes and
 * sometimes sweeps a beam from a hook point. loadData must run first: it reads effect values from
 * bytes 7 to 11, sets health and the starting state, and spawns the claw's chains or the blade's
 * helper sprites. Each tick, act advances a state machine held in extraState and subState, runs
 * pending work, and calls checkDone, which moves to a death state once health reaches zero. update
 * moves the helper sprites, draw renders them with a health bar, and damage arrives through
 * onUpdateHook and onActionHook.
 */
package com.obvilio.actor;

import com.obvilio.game.GameComponent;

import com.obvilio.engine.FrameSet;
import com.obvilio.util.GraphicsUtil;
import javax.microedition.lcdui.Graphics;

public final class Claw extends Sprite implements GameComponent {
    
    /**
     * Type codes compared with this.type in act, draw, update and the hooks; the last four are the
     * types passed to stage.spawnActor for helper and effect sprites.
     */
    private static final int TYPE_CLAW = 16;
    private static final int TYPE_SAW_BLADE = 46;
    private static final int TYPE_RING = 47;
    private static final int TYPE_HOOK = 48;
    private static final int TYPE_LASER = 50;
    private static final int TYPE_SKILL_PLAYER = 22;
    
    // Animation actions
    private static final int ACTION_CLOSE = 0;
    /**
     * Frame indices for setAnimation; ACTION_CLOSE is also passed to setState as state 0 and
     * ACTION_FIGHT as the stunned state 3.
     */
    private static final int ACTION_THROW = 1;
    private static final int ACTION_HIT = 2;
    private static final int ACTION_FIGHT = 3;
    
    /**
     * loadData fills this from the starting yFixed, not xFixed; pickSlot and jumpTo treat it as
     * the row of slot 0.
     */
    private int startX;
    /**
     * loadData fills this from the starting xFixed; jumpTo returns the claw to this column or to
     * one 176 units to its left (180224 >> 10).
     */
    private int startY;
    /**
     * The claw's three chains; an entry whose velX is not 0 is in flight, and only such entries
     * deflect, hurt or get drawn. State 5 nulls the array.
     */
    private BonusItem[] chains;
    /**
     * Ticks since a chain was deflected; pulling ends when this reaches 3.
     */
    private int cooldown;
    /**
     * Step within the current extraState; setState resets it to 0 on every call.
     */
    private int subState;
    /**
     * One-based index of the next chain to launch: chain chainIndex - 1 is thrown, so 1 to 3 cover
     * the array and 4 ends the volley.
     */
    private int chainIndex;
    /**
     * Slot the player stood in when the claw was stunned, or -1 after a hop. It starts at 0, so a
     * relocation before any stun hops away from slot 0.
     */
    private int targetSlot;
    /**
     * Copy of flipped taken when chains or the bonus hook are laid; the sign of the launch
     * velocity follows it.
     */
    private boolean facingLeft;
    /**
     * Set when the player deflects a chain or touches the bonus hook; in normal mode it clears
     * after the cooldown.
     */
    private boolean pulling;
    /**
     * Pixel rows for the saw blade's three lanes; the chosen value is shifted left by 10 and
     * stored in yFixed.
     */
    private int[] anchorXs = new int[]{0x70, 0xD0, 0x120};
    /**
     * Runs parallel to anchorXs and marks the lanes used since the last clearSlots, so
     * pickSafeSlot does not repeat one.
     */
    private boolean[] slotUsed;
    /**
     * Helper sprites spawned in loadData for the saw blade; placeRings sets them apart from the
     * blade horizontally and alignRings gives them its row.
     */
    private Sprite leftRing;
    private Sprite rightRing;
    /**
     * Spawned as TYPE_LASER; act keeps it 30 units ahead of the blade and 70 units above it, and
     * switches its frame between 3 and 5 around a sweep.
     */
    private Sprite arrow;
    /**
     * The claw starts at 15 and the saw blade at 100; checkDone sends either to its death state
     * once this is 0 or less.
     */
    private int health;
    /**
     * Screen span in whole units, captured on the saw blade's first Y-locked tick: cameraX >> 10
     * and that value plus 240.
     */
    private int minX;
    private int maxX;
    /**
     * Set on the first tick the view is Y locked, so the saw blade's lane and bounds are chosen
     * only once.
     */
    private boolean initialized;
    /**
     * Beam origin in whole units, 37 units in front of the blade and 58 units above its position.
     */
    private int hookX;
    private int hookY;
    /**
     * Far end of the beam in whole units; it is recomputed on each sweep tick except at exactly 90
     * degrees.
     */
    private int swingX;
    private int swingY;
    /**
     * Vertical limits of the beam in whole units, found by tile scans from the hook; minY is 0
     * when nothing is found above.
     */
    private int minY;
    private int maxY;
    /**
     * Sweep angle in degrees, stepped by 15 from 0 to 180 while extraState is 3.
     */
    private int swingAngle;
    /**
     * loadData sets this for the claw and onPointer clears it. While it is set, act runs only the
     * bonus hook sequence and draw skips the claw's health bar.
     */
    private boolean inBonus;
    // Cleared while a pulled chain must not hurt; nothing reads it back.
    private boolean canHurt;
    /**
     * A single hook thrown in bonus mode, attached at -3 and driven through bonusState 1 to 3.
     */
    private BonusItem bonusHook;
    /**
     * 0 idle, 1 set up the hook, 2 wait, 3 launched; setFrameFlags sets it to 1.
     */
    private int bonusState;
    /**
     * Delay before the bonus hook launches; starting from 1, it takes two decrements to drop below
     * 0.
     */
    private int bonusTimer = 0;
    
    /**
     * These five come from bytes 7 to 11 in loadData and are used at death, for the spawned
     * TYPE_SKILL_PLAYER actor and for stage.goToScene.
     */
    private int effectType;
    private int effectFrame;
    private int effectDelay;
    private int effectCount;
    private int effectSound;

    
    /**
     * Only passes id and frames up; all setup that depends on the type waits for loadData.
     */
    public Claw(int id, FrameSet frames) {
        super(id, frames);
    }
    
    // ============================================================
    // Chain creation
    // ============================================================
    
    private void layChains(int x, int y) {
        // Places every chain, creating any that is missing, 34 units ahead of the given
        // fixed-point spot on the facing side (24 + 10, written as + 24 - -10 on the right), and
        // stops it. Chains stay invisible and harmless until act gives them a velX. Chain i is
        // attached at -i, so the three use 0, -1 and -2.
        facingLeft = this.flipped;
        for (int i = 0; i < chains.length; i++) {
            if (chains[i] == null) {
                // Created lazily, so the array allocated in loadData is filled on the first call
                // and its chains are reused afterwards.
                chains[i] = new BonusItem(41, FrameSet.load(41, 0));
                chains[i].attachTo(this.stage, -i);
            }
            chains[i].velX = 0;
            if (facingLeft) {
                // A first place argument of 0x80000000 mirrors the chain; setAnimation uses the
                // same high bit for a flipped frame.
                chains[i].place(0x80000000, (x >> 10) - 24 - 10, y >> 10);
            } else {
                chains[i].place(0, (x >> 10) + 24 - -10, y >> 10);
            }
        }
    }
    
    /**
     * Reports whether any chain in flight overlaps the given point, type and role, ignoring
     * stopped chains. It reads every entry, so chains must be allocated and filled, as loadData's
     * call to layChains does.
     */
    public final boolean hitsChain(int px, int py, int ptype, int prole) {
        for (int i = 0; i < chains.length; i++) {
            if (chains[i].velX != 0 && chains[i].overlaps(px, py, ptype, prole)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Enters state 3, where act plays the hit animation and then picks a new slot; both damage
     * hooks call it for the claw.
     */
    private void stun() {
        setState(ACTION_FIGHT);
        looping = true;
    }
    
    // ============================================================
    // Proximity detection to player
    // ============================================================
    
    protected final boolean isNearPlayer() {
        // Checks rows only: true when the focus-or-player yFixed lies strictly within 0xC000 above
        // and 0x8000 below this sprite, which is 48 whole units up and 32 down. Horizontal
        // distance is never checked.
        if (this.stage.getFocusOrPlayer().yFixed <= this.yFixed - 0xC000
         || this.stage.getFocusOrPlayer().yFixed >= this.yFixed + 0x8000) {
            return false;
        }
        return true;
    }
    
    // ============================================================
    // Slot selection and movement
    // ============================================================
    
    private int pickSlot() {
        // Returns which of the three claw rows the focus-or-player is in, using the same 48-up,
        // 32-down window around startX, startX - 0x18000 and startX - 0x30000, and falls back to 0
        // when none match. These offsets equal slot * 6 << 14 in jumpTo; for example, slot 2 gives
        // 12 << 14 = 0x30000.
        if (this.stage.getFocusOrPlayer().yFixed >= this.startX - 0xC000
         && this.stage.getFocusOrPlayer().yFixed < this.startX + 0x8000) {
            return 0;
        }
        if (this.stage.getFocusOrPlayer().yFixed >= (this.startX - 0x18000) - 0xC000
         && this.stage.getFocusOrPlayer().yFixed < (this.startX - 0x18000) + 0x8000) {
            return 1;
        }
        if (this.stage.getFocusOrPlayer().yFixed >= (this.startX - 0x30000) - 0xC000
         && this.stage.getFocusOrPlayer().yFixed < (this.startX - 0x30000) + 0x8000) {
            return 2;
        }
        return 0;
    }
    
    /**
     * Moves the claw to the row for slot, 96 units higher per slot (98304 >> 10). When roll is 0
     * and slot is not 0, it stands 176 units left of startY facing unflipped; otherwise it stands
     * at startY flipped. It then restarts the attack in state 0 with the closed animation.
     */
    private void jumpTo(int slot) {
        int roll = GraphicsUtil.randomBelow(2);
        this.yFixed = this.startX - (slot * 6 << 14);
        if (roll == 0 && slot != 0) {
            this.xFixed = this.startY - 180224;
            this.flipped = false;
        } else {
            this.xFixed = this.startY;
            this.flipped = true;
        }
        setState(ACTION_CLOSE);
        setAnimation(ACTION_CLOSE);
    }
    
    // ============================================================
    // Slot assignment helpers
    // ============================================================
    
    private void clearSlots() {
        // Frees all saw lanes; called at load and once every lane has been used.
        for (int j = 0; j < this.slotUsed.length; j++) {
            this.slotUsed[j] = false;
        }
    }
    
    /**
     * Places the rings on one side of the blade: leftRing 146 units from xFixed (149504 >> 10) and
     * rightRing a further 111 units (113664 >> 10) in the same direction, leftward when flipped.
     * Does nothing until both rings exist.
     */
    private void placeRings() {
        if (this.leftRing == null || this.rightRing == null) {
            return;
        }
        if (this.flipped) {
            this.leftRing.xFixed = this.xFixed - 149504;
            this.rightRing.xFixed = this.leftRing.xFixed - 113664;
        } else {
            this.leftRing.xFixed = this.xFixed + 149504;
            this.rightRing.xFixed = this.leftRing.xFixed + 113664;
        }
    }
    
    /**
     * Copies the blade's row to both rings; act calls it after every lane change.
     */
    private void alignRings() {
        if (this.leftRing == null || this.rightRing == null) {
            return;
        }
        this.leftRing.yFixed = this.yFixed;
        this.rightRing.yFixed = this.yFixed;
    }
    
    /**
     * Picks a lane index from randomInRange(1, length) - 1 without checking slotUsed, marks it
     * used and returns its row in fixed point.
     */
    private int pickRandomSlot() {
        int idx = GraphicsUtil.randomInRange(1, this.anchorXs.length) - 1;
        this.slotUsed[idx] = true;
        return this.anchorXs[idx] << 10;
    }
    
    /**
     * Draws random lane indices until an unused one turns up, marks it used and returns its row in
     * fixed point. It relies on at least one free lane, which act confirms through foundFree
     * before calling.
     */
    private int pickSafeSlot() {
        int idx = -1;
        try {
            while (idx < 0 || this.slotUsed[idx]) {
                idx = GraphicsUtil.randomInRange(1, this.anchorXs.length) - 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.slotUsed[idx] = true;
        return this.anchorXs[idx] << 10;
    }
    
    /**
     * Puts the blade to one side of the camera: 326 units right of cameraX when flipped (0x51800
     * >> 10), otherwise 86 units left of it (0x15800 >> 10). It also stops both rings and sets
     * their flip bit from flipBits; update later copies prevXFixed into the rings' velX.
     */
    private void resetPosition() {
        if (this.flipped) {
            this.xFixed = this.stage.getViewState().cameraX + 0x51800;
        } else {
            this.xFixed = this.stage.getViewState().cameraX - 0x15800;
        }
        setFrame(0 | 0x80000000 ^ this.flipBits);
        if (this.leftRing != null && this.rightRing != null) {
            this.leftRing.setFrame(this.leftRing.frame | 0x80000000 & this.flipBits);
            this.rightRing.setFrame(this.rightRing.frame | 0x80000000 & this.flipBits);
            this.leftRing.velX = 0;
            this.rightRing.velX = 0;
        }
    }
    
    // ============================================================
    // Laser drawing
    // ============================================================
    
    private void drawLaser(Graphics g, int x1, int y1, int x2, int y2) {
        // Draws a thick beam as a fan of lines from (x1, y1): first a white core, then pairs whose
        // far end is shifted by 6 and 5 in red, 4 and 3 in orange, and 2 and 1 in amber. The shift
        // is sideways for a mostly vertical beam and up and down for a mostly horizontal one.
        // Inner colours are drawn last, so they cover the outer ones.
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        if (dy > dx) {
            g.setColor(0xFFFFFF);
            g.drawLine(x1, y1, x2, y2);
            g.setColor(0xFF0800);
            g.drawLine(x1, y1, x2 - 6, y2);
            g.drawLine(x1, y1, x2 + 6, y2);
            g.drawLine(x1, y1, x2 - 5, y2);
            g.drawLine(x1, y1, x2 + 5, y2);
            g.setColor(0xFF6300);
            g.drawLine(x1, y1, x2 - 3, y2);
            g.drawLine(x1, y1, x2 + 3, y2);
            g.drawLine(x1, y1, x2 - 4, y2);
            g.drawLine(x1, y1, x2 + 4, y2);
            g.setColor(0xFFAD00);
            g.drawLine(x1, y1, x2 - 2, y2);
            g.drawLine(x1, y1, x2 + 2, y2);
            g.drawLine(x1, y1, x2 - 1, y2);
            g.drawLine(x1, y1, x2 + 1, y2);
        } else {
            g.setColor(0xFFFFFF);
            g.drawLine(x1, y1, x2, y2);
            g.setColor(0xFF0800);
            g.drawLine(x1, y1, x2, y2 - 6);
            g.drawLine(x1, y1, x2, y2 + 6);
            g.drawLine(x1, y1, x2, y2 - 5);
            g.drawLine(x1, y1, x2, y2 + 5);
            g.setColor(0xFF6300);
            g.drawLine(x1, y1, x2, y2 - 3);
            g.drawLine(x1, y1, x2, y2 + 3);
            g.drawLine(x1, y1, x2, y2 - 4);
            g.drawLine(x1, y1, x2, y2 + 4);
            g.setColor(0xFFAD00);
            g.drawLine(x1, y1, x2, y2 - 2);
            g.drawLine(x1, y1, x2, y2 + 2);
            g.drawLine(x1, y1, x2, y2 - 1);
            g.drawLine(x1, y1, x2, y2 + 1);
        }
    }
    
    // ============================================================
    // Act methods
    // ============================================================
    
    public final void act() {
        // Advances one tick of the state machine for this type. For the claw, the break at the end
        // of the normal-mode block leaves the type switch, so the bonusState switch below runs
        // only in bonus mode. The saw blade does nothing until the view reports isYLocked.
        switch (this.type) {
            case TYPE_CLAW: {
                if (!this.inBonus) {
                    int i;
                    if (this.chains != null) {
                        for (i = 0; i < this.chains.length; i++) {
                            // A chain whose screen x in whole units falls outside 0 to 240 is
                            // stopped, so it disappears and can no longer hurt.
                            int px = (this.chains[i].xFixed >> 10) - (this.stage.getViewState().cameraX >> 10);
                            if (px < 0 || px > 240) {
                                this.chains[i].velX = 0;
                            } else if (this.chains[i].velX != 0) {
                                // A deflection needs the player in action 3 or 8, touching the
                                // chain through collidesWith mode 1, on frameTick 1 or 3. Player
                                // frame 5 gives a burst and frame 6 an effect, mirrored with the
                                // high bit when the chain is left of the player.
                                if ((Player.getAction() == 3 || Player.getAction() == 8)
                                        && ((Player)this.stage.getFocusOrPlayer()).collidesWith(this.chains[i], 1)
                                        && this.chains[i].velX != 0
                                        && (((Player)this.stage.getFocusOrPlayer()).frameTick == 1 || ((Player)this.stage.getFocusOrPlayer()).frameTick == 3)) {
                                    this.chains[i].velX = 0;
                                    this.pulling = true;
                                    this.cooldown = 0;
                                    switch (((Player)this.stage.getFocusOrPlayer()).frame) {
                                        case 5:
                                            if (this.chains[i].xFixed > this.stage.getPlayer().xFixed) {
                                                this.chains[i].spawnBurst(9);
                                            } else {
                                                this.chains[i].spawnBurst(0x80000009);
                                            }
                                            break;
                                        case 6:
                                            if (this.chains[i].xFixed > this.stage.getPlayer().xFixed) {
                                                this.chains[i].spawnEffect(2);
                                            } else {
                                                this.chains[i].spawnEffect(0x80000002);
                                            }
                                            break;
                                    }
                                    this.canHurt = false;
                                    // Leaves the chain loop, so at most one chain is deflected per
                                    // tick and later chains skip their player test for that tick.
                                    break;
                                } else if (this.chains[i].collidesWith((Player)this.stage.getFocusOrPlayer(), 0)) {
                                    ((Player)this.stage.getFocusOrPlayer()).onTouch(this.chains[i]);
                                    // A chain that reaches the player is used up: onTouch lets the
                                    // player react, then the chain plays spawnAt(0) and stops.
                                    this.chains[i].spawnAt(0);
                                    this.chains[i].velX = 0;
                                }
                            }
                        }
                    }
                    // pulling lasts until cooldown reaches 3; a new deflection resets cooldown to
                    // 0 and so extends it.
                    if (this.pulling) {
                        this.cooldown++;
                        this.canHurt = false;
                        if (this.cooldown >= 3) {
                            this.pulling = false;
                            this.cooldown = 0;
                        }
                    }
                    // Claw states: 0 wind-up, 1 volley, 6 pause, 2 decide, 3 stunned, 4 relocate,
                    // 5 death. State 7, set at load for bonus mode, has no case here.
                    switch (this.extraState) {
                        case 0:
                            switch (this.subState) {
                                case 0:
                                    // After a three-tick wait the throw animation starts, the
                                    // chains are laid at the claw, and state 1 begins with a
                                    // two-tick countdown.
                                    this.setCountdown(3);
                                    this.subState++;
                                    break;
                                case 1:
                                    if (this.tickCountdown()) {
                                        this.setAnimation(ACTION_THROW);
                                        this.setState(ACTION_THROW);
                                        this.chainIndex = 1;
                                        this.looping = false;
                                        this.layChains(this.xFixed, this.yFixed);
                                        this.setCountdown(2);
                                    }
                                    break;
                            }
                            break;
                        // Volley: launch chain chainIndex - 1 at ±10240, wait for the non-looping
                        // throw frame to end, then loop back through subState 2 or move to state
                        // 6. Trace: chainIndex 1, 2 and 3 launch chains 0, 1 and 2; the step to 4
                        // exceeds the length of 3 and ends the volley.
                        case 1:
                            switch (this.subState) {
                                case 0:
                                    if (this.tickCountdown()) {
                                        i = this.chainIndex - 1;
                                        // The bounds test keeps chainIndex from indexing outside
                                        // the array.
                                        if (i >= 0 && i < this.chains.length) {
                                            if (this.facingLeft) {
                                                this.chains[i].velX = -10240;
                                            } else {
                                                this.chains[i].velX = 10240;
                                            }
                                        }
                                        this.subState++;
                                    }
                                    break;
                                case 1:
                                    if (this.frameEnded) {
                                        this.chainIndex++;
                                        this.setAnimation(ACTION_CLOSE);
                                        this.looping = true;
                                        if (this.chainIndex > this.chains.length) {
                                            this.setState(6);
                                        } else {
                                            this.setCountdown(2);
                                            this.subState++;
                                        }
                                    }
                                    break;
                                case 2:
                                    if (this.tickCountdown()) {
                                        this.setAnimation(ACTION_THROW);
                                        this.looping = false;
                                        this.subState = 0;
                                        this.setCountdown(2);
                                    }
                                    break;
                            }
                            break;
                        // After the pause, a player off the claw's row sends it to state 4 to hop;
                        // a player on the row gets another volley from state 0.
                        case 2:
                            if (!this.isNearPlayer()) {
                                this.setState(4);
                            } else {
                                this.setState(ACTION_CLOSE);
                                this.setAnimation(ACTION_CLOSE);
                            }
                            break;
                        case 3:
                            boolean shouldRetreat = false;
                            // A hit that pushed health below 0 goes straight to the death state;
                            // checkDone at the end of the tick covers health of exactly 0.
                            if (this.health < 0) {
                                this.setState(5);
                                this.spawnAt(3);
                                shouldRetreat = true;
                            }
                            if (!shouldRetreat) {
                                switch (this.subState) {
                                    case 0:
                                        this.setAnimation(ACTION_HIT);
                                        // Ten ticks of hit animation, then the player's current
                                        // slot is stored so that state 4 hops away from it.
                                        this.setCountdown(10);
                                        this.subState++;
                                        break;
                                    case 1:
                                        if (this.tickCountdown()) {
                                            this.targetSlot = this.pickSlot();
                                            this.setState(4);
                                        }
                                        break;
                                }
                            }
                            break;
                        // Plays the fight animation once, then hops. After a stun, targetSlot
                        // holds the player's slot and subState 3 chooses another slot; when
                        // targetSlot is -1, subState 2 hops to the player's slot. Both hops call
                        // jumpTo, which returns to state 0.
                        case 4:
                            switch (this.subState) {
                                case 0:
                                    this.setAnimation(ACTION_FIGHT);
                                    this.looping = false;
                                    this.subState++;
                                    break;
                                case 1:
                                    if (this.frameEnded) {
                                        if (this.targetSlot == -1) {
                                            this.subState++;
                                        } else {
                                            this.subState = 3;
                                        }
                                        this.looping = true;
                                    }
                                    break;
                                case 2:
                                    this.jumpTo(this.pickSlot());
                                    break;
                                case 3:
                                    // Draws again until the slot differs from targetSlot, then
                                    // sets targetSlot to -1 so the next relocation follows the
                                    // player.
                                    while ((i = GraphicsUtil.randomBelow(3)) == this.targetSlot) {
                                    }
                                    this.jumpTo(i);
                                    this.targetSlot = -1;
                                    break;
                            }
                            break;
                        case 5:
                            // Death: the chains are dropped, and a TYPE_SKILL_PLAYER actor is
                            // placed 16 units ahead of the claw with the loaded effect values. The
                            // stage then switches to the effectSound scene and the claw dies.
                            for (i = 0; i < this.chains.length; i++) {
                                this.chains[i] = null;
                            }
                            this.chains = null;
                            Sprite effectActor = this.stage.spawnActor(TYPE_SKILL_PLAYER, -1);
                            if (this.flipped) {
                                effectActor.place(this.effectFrame, (this.xFixed >> 10) - 16, this.yFixed >> 10);
                            } else {
                                effectActor.place(this.effectFrame, (this.xFixed >> 10) + 16, this.yFixed >> 10);
                            }
                            ((SkillPlayer)effectActor).setup(this.effectType, this.effectFrame, this.effectDelay, this.effectCount, true);
                            this.stage.goToScene(this.effectSound);
                            this.dieWithEffect();
                            break;
                        case 6:
                            switch (this.subState) {
                                case 0:
                                    // A 25-tick pause after a volley, before state 2 decides the
                                    // next move.
                                    this.setCountdown(25);
                                    this.subState++;
                                    break;
                                case 1:
                                    if (this.tickCountdown()) {
                                        this.setState(2);
                                    }
                                    break;
                            }
                            break;
                    }
                    // Both run on every normal-mode tick after the state step; canRunPending
                    // blocks pending work in states 2 to 5 and 7.
                    this.runPending();
                    this.checkDone();
                    break;
                }
                switch (this.bonusState) {
                    case 1:
                        // Sets up a single hook the way layChains sets up chains: same 34-unit
                        // offset, attached at -3 and stopped, then launched in state 2 once
                        // bonusTimer drops below 0.
                        int placeX = this.xFixed;
                        int placeY = this.yFixed;
                        this.facingLeft = this.flipped;
                        if (this.bonusHook == null) {
                            this.bonusHook = new BonusItem(41, FrameSet.load(41, 0));
                            this.bonusHook.attachTo(this.stage, -3);
                        }
                        this.bonusHook.velX = 0;
                        if (this.facingLeft) {
                            this.bonusHook.place(0x80000000, (placeX >> 10) - 24 - 10, placeY >> 10);
                        } else {
                            this.bonusHook.place(0, (placeX >> 10) + 24 - -10, placeY >> 10);
                        }
                        this.bonusTimer = 1;
                        this.bonusState++;
                        break;
                    case 2:
                        this.bonusTimer--;
                        if (this.bonusTimer < 0) {
                            if (this.bonusHook != null) {
                                if (this.facingLeft) {
                                    this.bonusHook.velX = -10240;
                                } else {
                                    this.bonusHook.velX = 10240;
                                }
                            }
                            this.bonusState++;
                        }
                        break;
                    case 3:
                        // Contact with a player in action 3 or 8 sets pulling, but the hook stops
                        // and shows an effect only on frameTick 3 or 4. State 3 is never left
                        // here, so the check repeats every tick.
                        if (this.bonusHook != null && (Player.getAction() == 3 || Player.getAction() == 8) && ((Player)this.stage.getFocusOrPlayer()).collidesWith(this.bonusHook, 1)) {
                                this.pulling = true;
                                if (((Player)this.stage.getFocusOrPlayer()).frameTick == 3 || ((Player)this.stage.getFocusOrPlayer()).frameTick == 4) {
                                    this.bonusHook.velX = 0;
                                    switch (((Player)this.stage.getFocusOrPlayer()).frame) {
                                        case 5:
                                            this.bonusHook.spawnBurst(9);
                                            break;
                                        case 6:
                                            this.bonusHook.spawnEffect(2);
                                            break;
                                    }
                                }
                        }
                        break;
                }
				
                break;
            }
            case TYPE_SAW_BLADE: {
                // The first Y-locked tick picks a random lane and fixes minX and maxX to the
                // screen span visible then.
                if (this.stage.getViewState().isYLocked()) {
                    if (!this.initialized) {
                        this.yFixed = this.pickRandomSlot();
                        this.minX = this.stage.getViewState().cameraX >> 10;
                        this.maxX = (this.stage.getViewState().cameraX >> 10) + 240;
                        this.resetPosition();
                        this.placeRings();
                        this.alignRings();
                        this.initialized = true;
                    }
                    
                    int i;
                    // Saw states: 0 wait, 6 move in, 1 decide, 2 charge, 3 beam sweep, 5 pause
                    // with damage enabled, 8 death. checkDone sets 8.
                    switch (this.extraState) {
                        case 0:
                            // After the countdown the blade moves in at ±4096, positive when
                            // flipped.
                            if (this.tickCountdown()) {
                                this.extraState = 6;
                                if (this.flipped) {
                                    this.velX = 4096;
                                } else {
                                    this.velX = -4096;
                                }
                            }
                            break;
                        case 1:
                            // If the player is off the blade's row, it charges at ±30720 with
                            // frame 1 and starts the view's loop. If the player is on the row, it
                            // stops, shows frame 2 and sets up a beam from a hook point in front
                            // of and above the blade.
                            if (this.tickCountdown()) {
                                if (!this.isNearPlayer()) {
                                    this.extraState = 2;
                                    this.setCountdown(12);
                                    this.setFrame(1 | 0x80000000 & this.flipBits);
                                    this.stage.getViewState().startLoop();
                                    if (this.flipped) {
                                        this.velX = 30720;
                                    } else {
                                        this.velX = -30720;
                                    }
                                } else {
                                    this.extraState = 3;
                                    this.setFrame(2 | 0x80000000 & this.flipBits);
                                    this.velX = 0;
                                    if (this.flipped) {
                                        this.hookX = (this.xFixed >> 10) + 37;
                                    } else {
                                        this.hookX = (this.xFixed >> 10) - 37;
                                    }
                                    this.hookY = (this.yFixed >> 10) - 58;
                                    int tileW = this.stage.getCamera().tileWidth;
                                    int tileH = this.stage.getCamera().tileHeight;
                                    // Integer division rounds the hook point down to its tile
                                    // corner for non-negative values, and both scans start there.
                                    int startTileY = this.hookY / tileH * tileH;
                                    int startTileX = this.hookX / tileW * tileW;
                                    int[] overlap = new int[]{0};
                                    // Scans up one tile height at a time toward row 0; a hit puts
                                    // minY just below the tile found. The scan down to the map
                                    // height sets maxY one unit above its hit and leaves maxY
                                    // unchanged when nothing is found.
                                    if (this.scanTiles(startTileX, startTileY, startTileX, 0, 0, -tileH, overlap, 1)) {
                                        this.minY = overlap[0] + tileH;
                                    } else {
                                        this.minY = 0;
                                    }
                                    if (this.scanTiles(startTileX, startTileY, startTileX, this.stage.getCamera().getMapHeight(), 0, tileH, overlap, 1)) {
                                        this.maxY = overlap[0] - 1;
                                    }
                                    this.swingAngle = 0;
                                }
                            }
                            break;
                        case 2:
                            // edgeX is 120 units past rightRing in the direction of travel; the
                            // charge counts as over once it passes maxX when flipped or minX
                            // otherwise.
                            int edgeX;
                            if (this.flipped) {
                                edgeX = (this.rightRing.xFixed >> 10) - 120;
                            } else {
                                edgeX = (this.rightRing.xFixed >> 10) + 120;
                            }
                            boolean hitBound = false;
                            if (this.flipped) {
                                if (edgeX > this.maxX) {
                                    hitBound = true;
                                }
                            } else if (edgeX < this.minX) {
                                hitBound = true;
                            }
                            // Once past the bound and the 12-tick countdown is done, health under
                            // 200 allows the lane check. If a lane is still unused, the blade
                            // reappears there and charges again. If all three are used, they are
                            // cleared and the blade returns to state 0 in a random lane, stopped,
                            // with the view's animation stopped.
                            if (hitBound && this.tickCountdown()) {
                                this.setCountdown(12);
                                boolean shouldAct = false;
                                if (this.health < 200) {
                                    boolean foundFree = false;
                                    for (i = 0; i < this.slotUsed.length; i++) {
                                        if (!this.slotUsed[i]) {
                                            foundFree = true;
                                            break;
                                        }
                                    }
                                    if (foundFree) {
                                        shouldAct = true;
                                    } else {
                                        this.clearSlots();
                                    }
                                }
                                if (shouldAct) {
                                    this.yFixed = this.pickSafeSlot();
                                    this.resetPosition();
                                    this.placeRings();
                                    this.alignRings();
                                    this.extraState = 2;
                                    this.setFrame(1 | 0x80000000 & this.flipBits);
                                    this.stage.getViewState().startLoop();
                                    if (this.flipped) {
                                        this.velX = 30720;
                                    } else {
                                        this.velX = -30720;
                                    }
                                } else {
                                    this.velX = 0;
                                    this.yFixed = this.pickRandomSlot();
                                    this.resetPosition();
                                    this.placeRings();
                                    this.alignRings();
                                    this.extraState = 0;
                                    this.setCountdown(12);
                                    this.setFrame(0 | 0x80000000 & this.flipBits);
                                    this.stage.getViewState().stopAnimation();
                                }
                            }
                            break;
                        case 3:
                            // Each tick adds 15 degrees, so 180 is reached after 12 ticks. At
                            // exactly 90 the end point is left as it was, and draw uses a
                            // horizontal beam instead.
                            this.swingAngle += 15;
                            if (this.swingAngle == 90) {
                            } else {
                                // At 180 the sweep ends: state 5 with a 30-tick countdown, frame 3
                                // and arrow frame 5; the end point is still computed for this
                                // tick.
                                if (this.swingAngle >= 180) {
                                    this.extraState = 5;
                                    this.arrow.setFrame(5);
                                    this.setCountdown(30);
                                    this.setFrame(3 | 0x80000000 & this.flipBits);
                                }
                                
                                // Below 90 degrees the far end lies on minY, and from 90 up on
                                // maxY. Its horizontal distance from the hook is that vertical
                                // span times tanDegrees / 10000, added when flipped and subtracted
                                // otherwise.
                                if (this.flipped) {
                                    if (this.swingAngle < 90) {
                                        this.swingX = this.hookX + ((this.hookY - this.minY) * GraphicsUtil.tanDegrees(this.swingAngle) / 10000);
                                    } else {
                                        this.swingX = this.hookX + ((this.maxY - this.hookY) * GraphicsUtil.tanDegrees(this.swingAngle) / 10000);
                                    }
                                } else {
                                    if (this.swingAngle < 90) {
                                        this.swingX = this.hookX - ((this.hookY - this.minY) * GraphicsUtil.tanDegrees(this.swingAngle) / 10000);
                                    } else {
                                        this.swingX = this.hookX - ((this.maxY - this.hookY) * GraphicsUtil.tanDegrees(this.swingAngle) / 10000);
                                    }
                                }
                                if (this.swingAngle < 90) {
                                    this.swingY = this.minY;
                                } else if (this.swingAngle <= 180) {
                                    this.swingY = this.maxY;
                                }
                            }
                            break;
                        case 5:
                            // After the 30-tick pause the blade charges again from its current
                            // lane. The damage hooks lower the blade's health only in this state.
                            if (this.tickCountdown()) {
                                this.extraState = 2;
                                this.setCountdown(12);
                                this.setFrame(1 | 0x80000000 & this.flipBits);
                                this.stage.getViewState().startLoop();
                                this.arrow.setFrame(3);
                                if (this.flipped) {
                                    this.velX = 30720;
                                } else {
                                    this.velX = -30720;
                                }
                            }
                            break;
                        case 6:
                            // Moving in ends once x passes minX when flipped, or is below maxX
                            // otherwise. State 1 then waits 10 ticks at the same slow speed before
                            // deciding.
                            boolean reachedEdge = false;
                            if (this.flipped) {
                                if (this.xFixed >> 10 > this.minX) {
                                    reachedEdge = true;
                                }
                            } else if (this.xFixed >> 10 < this.maxX) {
                                reachedEdge = true;
                            }
                            if (reachedEdge) {
                                this.extraState = 1;
                                if (this.flipped) {
                                    this.velX = 4096;
                                } else {
                                    this.velX = -4096;
                                }
                                this.setCountdown(10);
                            }
                            break;
                        case 8:
                            // Death: the effect actor is placed at the blade's right or left
                            // bound, the scene switches, the rings and arrow die, and then the
                            // blade itself.
                            Sprite deathFx = this.stage.spawnActor(TYPE_SKILL_PLAYER, -1);
                            if (this.flipped) {
                                deathFx.place(this.effectFrame, (this.xFixed >> 10) + this.boundRight, this.yFixed >> 10);
                            } else {
                                deathFx.place(this.effectFrame, (this.xFixed >> 10) + this.boundLeft, this.yFixed >> 10);
                            }
                            ((SkillPlayer)deathFx).setup(this.effectType, this.effectFrame, this.effectDelay, this.effectCount, true);
                            this.stage.goToScene(this.effectSound);
                            this.leftRing.dieWithEffect();
                            this.rightRing.dieWithEffect();
                            this.arrow.dieWithEffect();
                            
                            this.spawnEffect(7);
                            this.dieWithEffect();
                            break;
                    }
                    
                    int angleMod = 0;
                    // Beam hit test, run only while sweeping with an angle above 0 and while the
                    // player's vertical span overlaps minY to maxY. It compares the beam slope
                    // refAngle with dx * 10000 / dy, first for the player's top edge and then the
                    // bottom edge, both measured from the hook. The player is touched only when a
                    // forward or backward test passes for both edges.
                    if ((((Player)this.stage.getFocusOrPlayer()).yFixed >> 10) + ((Player)this.stage.getFocusOrPlayer()).boundTop <= this.maxY
                     && (((Player)this.stage.getFocusOrPlayer()).yFixed >> 10) + ((Player)this.stage.getFocusOrPlayer()).boundBottom >= this.minY
                     && this.extraState == 3 && this.swingAngle > 0
                     && (((Player)this.stage.getFocusOrPlayer()).xFixed > this.xFixed + (this.boundRight << 10)
                      || ((Player)this.stage.getFocusOrPlayer()).xFixed < this.xFixed + (this.boundRight << 10))) {
                        int refAngle = GraphicsUtil.tanDegrees(this.swingAngle);
                        int dx = ((Player)this.stage.getFocusOrPlayer()).xFixed - (this.hookX << 10);
                        int dy = Math.abs(((Player)this.stage.getFocusOrPlayer()).yFixed + (((Player)this.stage.getFocusOrPlayer()).boundTop << 10) - (this.hookY << 10));
                        try {
                            // dy is an absolute value, so this replaces only 0 and keeps the
                            // division defined; for example, dx of 2048 with dy of 0 gives
                            // angleMod 2048.
                            if (dy <= 0) {
                                dy = 10000;
                            }
                            angleMod = dx * 10000 / dy;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        boolean forward = ((this.swingAngle < 90 && angleMod < refAngle)
                                       || (this.swingAngle > 90 && angleMod > refAngle))
                                       && ((Player)this.stage.getFocusOrPlayer()).xFixed > this.xFixed;
                        boolean backward = ((this.swingAngle > -90 && angleMod < refAngle)
                                        || (this.swingAngle < -90 && angleMod > refAngle))
                                        && ((Player)this.stage.getFocusOrPlayer()).xFixed < this.xFixed;
                        dy = Math.abs(((Player)this.stage.getFocusOrPlayer()).yFixed + (((Player)this.stage.getFocusOrPlayer()).boundBottom << 10) - (this.hookY << 10));
                        try {
                            if (dy <= 0) {
                                dy = 10000;
                            }
                            angleMod = dx * 10000 / dy;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        boolean forward2 = (this.swingAngle > 90 && angleMod < refAngle)
                                        || (this.swingAngle < 90 && angleMod > refAngle)
                                        && ((Player)this.stage.getFocusOrPlayer()).xFixed > this.xFixed;
                        boolean backward2 = (this.swingAngle < -90 && angleMod < refAngle)
                                         || (this.swingAngle > -90 && angleMod > refAngle)
                                            && ((Player)this.stage.getFocusOrPlayer()).xFixed < this.xFixed;
                        if ((forward || backward) && (forward2 || backward2)) {
                            ((Player)this.stage.getFocusOrPlayer()).onTouch(this);
                        }
                    }
                    
                    this.runPending();
                    this.checkDone();
                    
                    // The arrow follows the blade each tick, 30 units ahead (30720 >> 10), on the
                    // right when flipped, and 70 units above (71680 >> 10).
                    if (this.arrow != null) {
                        if (this.flipped) {
                            this.arrow.xFixed = this.xFixed - -30720;
                        } else {
                            this.arrow.xFixed = this.xFixed - 30720;
                        }
                        this.arrow.yFixed = this.yFixed - 71680;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Overridden with an empty body, so no tile handling happens for this sprite here.
     */
    protected final void resolveTiles() {
    }
    
    // ============================================================
    // Data loading
    // ============================================================
    
    public final boolean loadData(byte[] data) {
        // Reads the base fields, then the five effect bytes used at death, then sets up the sprite
        // for its type. Spawning goes through this.stage, so the sprite must already be on a
        // stage. Always returns true.
        super.loadData(data);
        switch (this.type) {
            case TYPE_CLAW: {
                this.effectType = data[7];
                this.effectFrame = data[8];
                this.effectDelay = data[9];
                this.effectCount = data[10];
                this.effectSound = data[11];
                
                this.health = 15;
                // The start position is stored crosswise: startX gets yFixed and startY gets
                // xFixed, and pickSlot and jumpTo read them that way.
                this.startX = this.yFixed;
                this.startY = this.xFixed;
                // With state 7 and inBonus set, no claw state case runs and pending work is
                // blocked until onPointer supplies a state.
                this.extraState = 7;
                this.inBonus = true;
                if (this.chains == null) {
                    // Reused if already allocated, so a reload keeps the same three chains.
                    this.chains = new BonusItem[3];
                }
                this.layChains(this.xFixed, this.yFixed);
                break;
            }
            case TYPE_SAW_BLADE: {
                this.effectType = data[7];
                this.effectFrame = data[8];
                this.effectDelay = data[9];
                this.effectCount = data[10];
                this.effectSound = data[11];
                
                this.extraState = 0;
                // A 12-tick wait in state 0 before the first move in; minX and maxX stay 0 until
                // the first Y-locked tick in act.
                this.setCountdown(12);
                this.health = 100;
                this.minX = 0;
                this.maxX = 0;
                this.slotUsed = new boolean[3];
                this.clearSlots();
                // Rings and arrow are spawned here, so they exist before act or update uses them;
                // frame 1 takes only the flip bit from flipBits.
                this.leftRing = this.stage.spawnActor(TYPE_RING, -1);
                this.leftRing.setFrame(1 | 0x80000000 & this.flipBits);
                this.rightRing = this.stage.spawnActor(TYPE_HOOK, -1);
                this.rightRing.setFrame(1 | 0x80000000 & this.flipBits);
                this.placeRings();
                this.alignRings();
                this.arrow = this.stage.spawnActor(TYPE_LASER, -1);
                this.arrow.looping = true;
                this.arrow.setFrame(3);
                break;
            }
        }
        return true;
    }
    
    // ============================================================
    // Drawing
    // ============================================================
    
    public final void draw(Graphics g, int viewOffX, int viewOffY) {
        // Draws the sprite, then extras by type. The claw adds its chains in flight and a 120 by
        // 10 health bar at (60, 260) out of 15, or only the moving hook in bonus mode. The saw
        // blade adds the beam during a sweep, plus a bar out of 100 when the stage state is 0 and
        // the view is Y locked.
        super.draw(g, viewOffX, viewOffY);
        int i;
        switch (this.type) {
            case TYPE_CLAW: {
                if (!this.inBonus) {
                    if (this.chains != null) {
                        for (i = 0; i < this.chains.length; i++) {
                            if (this.chains[i].velX != 0) {
                                this.chains[i].draw(g, viewOffX, viewOffY);
                            }
                        }
                    }
                    drawProgressBar(g, 60, 260, 120, 10, this.health, 15, 0xff0000);
                } else {
                    if (this.bonusHook != null && this.bonusHook.velX != 0) {
                        this.bonusHook.draw(g, viewOffX, viewOffY);
                    }
                }
                break;
            }
            case TYPE_SAW_BLADE: {
                if (this.extraState == 3 && this.swingAngle > 0) {
                    // The clip starts 33 pixels down, and every beam y below gets the same 33
                    // added, so beam coordinates land inside the clipped area.
                    g.setClip(0, 33, 240, 287);
                    g.setColor(0xF71300);
                    int sx = this.hookX - (this.stage.getViewState().cameraX >> 10);
                    int sy = this.hookY - (this.stage.getViewState().cameraY >> 10) + 33;
                    int hx = this.swingX - (this.stage.getViewState().cameraX >> 10);
                    // The far end is drawn 6 pixels above swingY.
                    int hy = this.swingY - (this.stage.getViewState().cameraY >> 10) + 33 - 6;
                    // At 90 degrees swingX is not updated, so a horizontal beam runs from the hook
                    // to 240 pixels further right when flipped, or to x 0 otherwise.
                    if (this.swingAngle == 90) {
                        if (this.flipped) {
                            this.drawLaser(g, sx, sy, sx + 240, sy);
                        } else {
                            this.drawLaser(g, sx, sy, 0, sy);
                        }
                    } else {
                        this.drawLaser(g, sx, sy, hx, hy);
                    }
                }
                if (this.stage.state == 0 && !this.inBonus && this.stage.getViewState().isYLocked()) {
                    drawProgressBar(g, 60, 260, 120, 10, this.health, 100, 0xff0000);
                }
                break;
            }
        }
    }
    
    // ============================================================
    // Update
    // ============================================================
    
    public final void update() {
        // For the claw, moves the sprite and then, outside bonus mode, every chain including
        // stopped ones; in bonus mode only a moving hook. For the saw blade, moves the sprite and
        // then copies prevXFixed into both rings' velX.
        int i;
        switch (this.type) {
            case TYPE_CLAW: {
                super.update();
                if (!this.inBonus) {
                    if (this.chains != null) {
                        for (i = 0; i < this.chains.length; i++) {
                            this.chains[i].update();
                        }
                    }
                } else {
                    if (this.bonusHook != null && this.bonusHook.velX != 0) {
                        this.bonusHook.update();
                    }
                }
                break;
            }
            case TYPE_SAW_BLADE: {
                super.update();
                if (this.leftRing != null && this.rightRing != null) {
                    this.leftRing.velX = this.prevXFixed;
                    this.rightRing.velX = this.prevXFixed;
                }
            }
        }
    }
    
    /**
     * True for the claw except while stunned (3) or relocating (4); false for every other type.
     */
    public final boolean isFinished() {
        switch (this.type) {
            case TYPE_CLAW:
                return this.extraState != 3 && this.extraState != 4;
        }
        return false;
    }
    
    /**
     * Unpacks a frame value: bit 0x8000 becomes the 0x80000000 flip bit and the low 12 bits give
     * the frame, so 0x8001 gives frame 1 flipped. Frame 1 plays once and starts the bonus hook
     * sequence in act; any other frame loops.
     */
    protected final void setFrameFlags(int frame) {
        int flipMask = 0;
        if ((0x8000 & frame) != 0) {
            flipMask |= 0x80000000;
        }
        frame &= 4095;
        this.setFrame(frame | flipMask);
        if (frame == 1) {
            this.looping = false;
            this.bonusState = 1;
        } else {
            this.looping = true;
        }
    }
    
    /**
     * Uses x as the new extraState and leaves bonus mode, dropping the bonus hook; y and id are
     * ignored.
     */
    public final void onPointer(int x, int y, int id) {
        this.setState(x);
        this.looping = true;
        this.bonusHook = null;
        this.inBonus = false;
    }
    
    /**
     * Ignores pause requests.
     */
    public final void setPaused(boolean paused) {
    }
    
    /**
     * subState is cleared even when the state does not change, so a repeated call restarts the
     * current state's steps.
     */
    private void setState(int state) {
        this.subState = 0;
        if (this.extraState != state) {
            this.extraState = state;
        }
    }
    
    /**
     * Sets the frame only when transform differs, so repeated calls do not restart a running
     * animation; when flipped, the high bit is added before comparing.
     */
    private void setAnimation(int anim) {
        if (!this.flipped) {
            if (this.transform != anim) {
                this.setFrame(anim);
            }
        } else {
            if (this.transform != (anim | 0x80000000)) {
                this.setFrame(anim | 0x80000000);
            }
        }
    }
    
    /**
     * Runs at the end of each active tick. At health 0 or below, the claw goes to state 5 with
     * spawnAt(3) and the saw blade to state 8, and act carries out the death there.
     */
    private void checkDone() {
        if (this.health > 0) {
            return;
        }
        switch (this.type) {
            case TYPE_CLAW:
                this.setState(5);
                this.spawnAt(3);
                break;
            case TYPE_SAW_BLADE:
                this.extraState = 8;
                break;
        }
    }
    
    /**
     * Shows burst 9, mirrored when the sprite is not right of the player. The claw then loses 2
     * and is stunned, while the saw blade loses 2 only in state 5. A claw at 15 therefore dies on
     * the eighth such hit (15 - 16 = -1).
     */
    protected final void onUpdateHook() {
        if (this.xFixed > this.stage.getPlayer().xFixed) {
            this.spawnBurst(9);
        } else {
            this.spawnBurst(0x80000009);
        }
        switch (this.type) {
            case TYPE_CLAW:
                this.health -= 2;
                this.stun();
                break;
            case TYPE_SAW_BLADE:
                if (this.extraState == 5) {
                    this.health -= 2;
                }
                break;
        }
    }
    
    /**
     * Shows effect 1, mirrored by side. The claw loses 4 and is stunned; the saw blade loses 5,
     * only in state 5, so 100 health lasts 20 such hits.
     */
    protected final void onActionHook() {
        if (this.xFixed > this.stage.getPlayer().xFixed) {
            this.spawnEffect(1);
        } else {
            this.spawnEffect(0x80000001);
        }
        switch (this.type) {
            case TYPE_CLAW:
                this.health -= 4;
                this.stun();
                break;
            case TYPE_SAW_BLADE:
                if (this.extraState == 5) {
                    this.health -= 5;
                }
                break;
        }
    }
    
    /**
     * Blocks pending work once health is 0 or less, and for the claw also in states 2, 3, 4, 5 and
     * 7; every other case allows it.
     */
    protected final boolean canRunPending() {
        if (this.health <= 0) {
            return false;
        }
        switch (this.type) {
            case TYPE_CLAW:
                switch (this.extraState) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                        return false;
                    default:
                        return true;
                }
        }
        return true;
    }
}
