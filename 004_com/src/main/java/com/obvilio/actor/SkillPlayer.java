/*
 * Runs a stage actor whose behaviour is chosen by a kind number read from byte 7 of its data
 * record. loadData fills kind-specific fields from the bytes that follow, and act then reacts to
 * overlap with the player (actor 0) or with actor 1. Depending on kind, a reaction gives items to
 * stage.itemBar, checks the selected item against itemId, switches the frames of linked actors, or
 * jumps the stage to another scene. Many kinds then enter phase 1, where kinds 1 and 4 wait for
 * the actors they changed to settle before returning to phase 0.
 */
package com.obvilio.actor;

import com.obvilio.engine.FrameSet;
import com.obvilio.engine.TileView;
import javax.microedition.lcdui.Graphics;

public final class SkillPlayer extends Sprite {
    /**
     * Target frame for kind 3, applied while the actor shows frame 6 and the tile under it is
     * empty.
     */
    private int arg;
    private int subKind;
    protected int kind;
    /**
     * Actor indices for kind 4; entries of zero or less are skipped both when starting slides and
     * when waiting for them to end.
     */
    private int[] slots = new int[3];
    /**
     * Actor indices that kind 12 switches to frame 1 and later back; a value of zero or less means
     * the slot is unused.
     */
    private int linkSlot;    private int linkSlotTwo;    private int linkSlotThree;
    /**
     * For kind 12, the frame linkSlot's actor had before linking; for kinds 13 and 14, the actor's
     * own frame at load time, restored once the stage is finished.
     */
    private int restoreValue;
    private int itemId;      private int itemIndex;
    private int argValue;
    /**
     * Actor indices whose Hero state kind 1 changes; kind 2 uses only slotThree.
     */
    private int slotOne; private int slotTwo; private int slotThree;
    private int alternateSlot;
    private int followUpSlot;
    /**
     * Actor 1, but only while the stage player shows frame 20; it is looked up again on every act
     * call, otherwise null, which disables the kind 15 and 16 checks.
     */
    private PlayerActor trigger;
    private boolean linkActive;
    private int linkValue;
    private boolean linked;
    /**
     * Set by tryLink and cleared once the camera is still and the linked actors have been
     * switched.
     */
    private boolean awaitingUse;
    private int conditionSlotA; private int conditionSlotB;
    private int fromSlot; private int mergeItemId;
    private int discardItemId;
    private int useItemSlot;

    private boolean waiting;
    private int phase; // 0=normal, 1=activated/consumed

    public SkillPlayer(int entityId, FrameSet frames) {
        super(entityId, frames);
    }

    /**
     * Sets the fields directly instead of reading a data record; unlike loadData it leaves phase
     * unchanged, and followUpSlot here is the scene kind 3 jumps to.
     */
    public final void setup(int type, int arg, int subType, int arg4, boolean hasWait) {
        this.kind = type;
        this.arg = arg;
        this.subKind = subType;
        this.waiting = hasWait;
        this.followUpSlot = arg4;
        this.velY = 0x1800;
        switch (this.kind) {
	        case 3: this.waiting = hasWait;
	        }
    }


    /**
     * Forces kind 3 and derives subKind from the current frame: frame 8 gives 5 and frame 10 gives
     * 1. Any other frame keeps the old subKind.
     */
    public final void applyState(int flags) {
        this.kind = 3;
        switch (this.frame) {
            case 8:
                this.subKind = 5;
                return;
            case 10:
                this.subKind = 1;
                return;
        }
    }

    /**
     * Phase 0 runs, in order, the per-kind polling checks, the trigger-overlap checks, the plain
     * player-overlap check and the player-action check; kinds 13, 15 and 16 return early until the
     * stage is finished, which skips the later checks.
     */
    public final void act() {
        switch (this.phase) {
            case 0: {
                Sprite player = (Player) this.stage.getActor(0);
                this.trigger = null;
                if (this.stage.getPlayer().frame == 20) {
                    this.trigger = (PlayerActor)this.stage.getActor(1);
                }
                switch (this.kind) {
	                // Kind 3 leaves frame 6 for frame arg only when the cell it stands in holds
	                // tile 0.
	                case 3 : if (this.frame == 6 && this.isTileFree()) { this.setFrame(this.arg); } break;
	                case 7: 
		                // reacts once both linked actors are gone
		                if (this.frame == 6 &&
		                    this.isTileFree() &&
		                    this.conditionSlotA > 0 &&
		                    this.conditionSlotB > 0 &&
		                    this.stage.getActor(this.conditionSlotA) == null &&
		                    this.stage.getActor(this.conditionSlotB) == null) {
			                // Both condition slots must be positive, so a record with 0 in either
			                // never fires; the frame comes from d[8].
			                this.setFrame(this.fromSlot);
		                }
	                break;
	                case 12:
		                // Kind 12 works in two steps: tryLink arms awaitingUse, and this branch
		                // waits until the camera is still before it switches the linked actors.
		                if (this.awaitingUse) {
			                if (this.stage.getViewState().cameraStill) {
				                if (this.slot == 17) {
					                this.slot = 17;
				                }
				                if (this.linkSlot > 0) {
					                // The saved frame is read before the setFrame(1) below;
					                // reversing the order would record 1 and the revert would
					                // restore nothing.
					                this.restoreValue = this.stage.getActor(this.linkSlot).frame;
				                }
				                if (this.linkSlot > 0) {
					                this.stage.getActor(this.linkSlot).setFrame(1);
				                }
				                if (this.linkSlotTwo > 0) {
					                this.stage.getActor(this.linkSlotTwo).setFrame(1);
				                }
				                if (this.linkSlotThree > 0) {
					                this.stage.getActor(this.linkSlotThree).setFrame(1);
				                }
				                // Only when d[11] was positive does a countdown start; with 0, the
				                // linked actors stay on frame 1.
				                if (this.linkActive) {
					                this.setCountdown(this.linkValue);
				                }
				                this.awaitingUse = false;
			                }
		                } else if (this.linked &&
				                this.linkActive &&
				                this.stage.state != 7 &&
				                this.stage.state != 8 &&
				                this.tickCountdown()) {
			                // change linked actors back
			                if (this.linkSlot > 0) {
				                this.stage.getActor(this.linkSlot).setFrame(this.restoreValue);
			                }
			                if (this.linkSlotTwo > 0) {
				                this.stage.getActor(this.linkSlotTwo).setFrame(this.restoreValue);
			                }
			                if (this.linkSlotThree > 0) {
				                this.stage.getActor(this.linkSlotThree).setFrame(this.restoreValue);
			                }
			                this.linked = false;
			                // Clearing linked and returning to frame 0 lets tryLink fire again on
			                // a later overlap.
			                this.setFrame(0);
		                }
		                break;
                }
	            if (this.trigger != null && (this.trigger.collidesWith(this, 0)) != false) {
		            switch (this.kind) {
			            case 16:
			                if (!this.stage.finished) { return; }
			                if (this.frame != 6) { this.setFrame(6); }
			                break;
		            } }
	            // Kind 15 also needs the trigger on frameTick 3 with extraState 12 and within
	            // 10240 fixed units horizontally, which is 10 in the >>10 units isTileFree uses.
	            if (this.trigger != null && (this.trigger.collidesWith(this, 0)) != false &&
				            this.trigger.frameTick == 3 && this.trigger.extraState == 12 &&
				            Math.abs(this.trigger.xFixed - this.xFixed) < 10240) {
		            switch (this.kind) {
			            case 15:
			                if (!this.stage.finished) { return; }
			                if (this.frame != 6) { this.setFrame(6); }
			                break;
		            }
	            }
                // Plain overlap with the player, with no action required.
                if ((player.collidesWith(this, 0)) != false) {
                    switch (this.kind) {
                        case 3:
                            // A kind 3 pickup without waiting is collected at once; a waiting one
                            // also needs game mode other than 4 or 5 and linkActive set.
                            if (!this.waiting) {
                                this.stage.itemBar.addItem(this.subKind);
                                this.dieWithEffect();
                                break;
                            }
                            if (this.stage.getGameMode() != 5 && this.stage.getGameMode() != 4 && this.linkActive) {
                                this.stage.itemBar.addItem(this.subKind);
                                this.dieWithEffect();
                                if (this.followUpSlot != 0) { this.stage.goToScene(this.followUpSlot); }
                            }
                            break;
                        case 12: this.tryLink(); break;
                        case 13:
                            if (!this.stage.finished) { return; }
                            if (this.frame == 6) { this.setFrame(this.restoreValue); }
                            break;
                    }
                }
                // Action hits need player action 9 on frameTick 3, or frameTick 4 when the stage
                // player is charged, with the same 10240 horizontal range.
                if ((player.collidesWith(this, 0)) != false && Player.getAction() == 9 && (player.frameTick == 3 || this.stage.getPlayer().charged && player.frameTick == 4) && Math.abs(player.xFixed - this.xFixed) < 10240) {
                    switch (this.kind) {
                        case 0:
                            // With a scene index from d[8], kind 0 goes to phase 1, jumps and
                            // disappears; otherwise it only switches to frame 6 and can be hit
                            // again.
                            if (this.useItemSlot > 0) {
                                this.phase = 1;
                                this.stage.goToScene(this.useItemSlot);
                                this.dieWithEffect();
                                break;
                            }
                            this.setFrame(6);
                            break;

	                    case 1 :
		                    // Each positive slot's actor is cast to Hero and set facing left with
		                    // extraState 4 and a zero countdown; phase 1 then waits for slotOne's
		                    // actor, as handled below.
		                    if (this.slotOne > 0) {
			                    Hero hero = (Hero) this.stage.getActor(this.slotOne);
			                    hero.facingRight = false; hero.extraState = 4; hero.setCountdown(0);
		                    }
		                    if (this.slotTwo > 0) {
			                    Hero hero = (Hero) this.stage.getActor(this.slotTwo);
			                    hero.facingRight = false; hero.extraState = 4; hero.setCountdown(0);
		                    }
		                    if (this.slotThree > 0) {
			                    Hero hero = (Hero) this.stage.getActor(this.slotThree);
			                    hero.facingRight = false; hero.extraState = 4; hero.setCountdown(0);
		                    }
		                    this.setFrame(6);
		                    if (this.followUpSlot > 0) { this.stage.goToScene(this.followUpSlot); }
		                    this.phase = 1;
		                    break;

                        case 2:
                            // The Hero in slotThree gets countdown argValue and faces right, the
                            // mirror of kind 1, before itemIndex is given.
                            if (this.slotThree > 0) {
                                Hero hero = (Hero) this.stage.getActor(this.slotThree);
                                hero.setCountdown(this.argValue);
                                hero.facingRight = true;
                                hero.extraState = 4;
                            }
                            this.stage.itemBar.addItem(this.itemIndex);
                            this.dieWithEffect();
                            break;

                    	case 4:
		                    // Every positive slot's Hero starts sliding, and phase 1 below holds
		                    // this actor until none of them is sliding.
		                    for (int j = 0; j < this.slots.length; j++) {
			                    if (this.slots[j] <= 0) continue;
			                    Hero player2 = (Hero)this.stage.getActor(this.slots[j]);
			                    player2.startSlide();
		                    }
		                    this.setFrame(6);
		                    this.phase = 1;
		                    break;

                        case 8:
                            // The first hit of kind 8 gives discardItemId and moves to frame 5;
                            // hits while on frame 5 fall through to the item check of kind 5.
                            if (this.frame != 5) {
                                this.stage.itemBar.addItem(this.discardItemId);
                                this.setFrame(5);
                                break;
                            }
                            // falls through to the item use of kind 5
	                    case 5:
		                    // Success needs both that the selected item's id equals itemId and
		                    // that itemUsed is set. A wrong item shows the fixed message and
		                    // clears the flag; no item shows the requirement text for itemId.
		                    if (this.stage.itemBar.slots[ItemBar.selectedIndex][0] != this.itemId ||
		                        !this.stage.itemBar.itemUsed) {
			                    if (this.stage.itemBar.itemUsed) {  // a different item was used
				                    this.stage.showText("使用后没有任何效果"); this.stage.itemBar.itemUsed = false; break;
			                    }
			                    this.stage.showText(this.stage.itemBar.getRequirement(this.itemId));
		                    } else {
			                    // itemUsed is cleared after the item is consumed, so the same use
			                    // is not counted again on the next call.
			                    this.stage.itemBar.consumeSelected();
			                    this.phase = 1;
			                    if (this.useItemSlot > 0) { this.stage.goToScene(this.useItemSlot); }
			                    this.dieWithEffect();
			                    this.stage.itemBar.itemUsed = false;
		                    } break;

	                    case 9:
		                    if (this.stage.itemBar.slots[ItemBar.selectedIndex][0] != this.itemId ||
		                        !this.stage.itemBar.itemUsed) {
			                    if (this.stage.itemBar.itemUsed) {  // a different item was used
				                    this.stage.showText("使用后没有任何效果"); this.stage.itemBar.itemUsed = false; break;
			                    }
			                    this.stage.showText(this.stage.itemBar.getRequirement(this.itemId));
		                    } else {
			                    // Kind 9 also needs the stage player to be charged; otherwise it
			                    // sets the player's timer to 30 and keeps the item. On success,
			                    // the scene jump is skipped when Player.getMode() is 2, and
			                    // charged is reset.
			                    if (!this.stage.getPlayer().charged) { this.stage.getPlayer().timer = 30;
			                    } else {
				                    this.stage.itemBar.consumeSelected();
				                    this.phase = 1;
				                    if (this.useItemSlot > 0 && Player.getMode() != 2) { this.stage.goToScene(this.useItemSlot); }
				                    this.dieWithEffect();
				                    this.stage.itemBar.itemUsed = false;
				                    this.stage.getPlayer().charged = false;
			                    } } break;

                        case 6: this.phase = 1; this.setFrame(6); break;
                        case 7:
                            this.stage.itemBar.addItem(this.mergeItemId);
                            this.dieWithEffect();
                            break;
                        case 10:
                            this.stage.setFinished();
                            this.setFrame(6);
                            this.phase = 1;
                            break;
                        case 11:
	                        // The first hit of kind 11 maps the current frame to an item, for
	                        // example frame 13 gives item 11 and an unlisted frame gives item 0,
	                        // then moves to frame 5. The alternateSlot actor is dereferenced
	                        // without a null check, so that index must name a live actor.
	                        if (this.frame != 5) {
		                        int item;
		                        switch (this.frame) {
			                        case 2: item = 7; break;
			                        case 3: item = 8; break;
			                        case 12: item = 12; break;
			                        case 13: item = 11; break;
			                        case 14: item = 13; break;
			                        case 15: item = 14; break;
			                        case 16: item = 15; break;
			                        case 17: item = 9; break;
			                        case 18: item = 10; break;
			                        default: item = 0;
		                        }
		                        this.stage.itemBar.addItem(item);
		                        this.setFrame(5);
		                        if (this.stage.getActor(this.alternateSlot).type == 43 || this.stage.getActor(this.alternateSlot).type == 44) {
			                        Hero hero2 = (Hero) this.stage.getActor(this.alternateSlot);
			                        switch (hero2.type) {
				                        case 44: hero2.setIdleState(); break;
			                        }
		                        } break;
	                        }

	                           // Because && binds tighter than ||, this reads as: neither itemId
	                           // nor discardItemId is selected, or no item was used.
	                           if (this.stage.itemBar.slots[ItemBar.selectedIndex][0] != this.itemId &&
			                           this.stage.itemBar.slots[ItemBar.selectedIndex][0] != this.discardItemId ||
			                       !this.stage.itemBar.itemUsed) {
		                             if (this.stage.itemBar.itemUsed) {  // a different item was used
			                             this.stage.showText("使用后没有任何效果"); this.stage.itemBar.itemUsed = false; return;
		                             }
		                             this.stage.showText(this.stage.itemBar.getRequirement(this.itemId)); return;
	                           }

	                           // Using itemId removes the actor. Any other accepted item sets the
	                           // frame through the inverse of the table above, for example item 11
	                           // goes back to frame 13.
	                           if (this.stage.itemBar.slots[ItemBar.selectedIndex][0] == this.itemId) { this.dieWithEffect();
	                           } else {
		                           int item;
		                           switch (this.stage.itemBar.slots[ItemBar.selectedIndex][0]) {
			                           case 7: item = 2; break;
			                           case 8: item = 3; break;
			                           case 9: item = 17; break;
			                           case 10: item = 18; break;
			                           case 11: item = 13; break;
			                           case 12: item = 12; break;
			                           case 13: item = 14; break;
			                           case 14: item = 15; break;
			                           case 15: item = 16; break;
			                           default: item = 0;
		                           }
		                           this.setFrame(item);
	                           }
	                           // The selected item is consumed on both branches, and a type 44
	                           // actor in alternateSlot returns to its run state, undoing
	                           // setIdleState.
	                           this.stage.itemBar.consumeSelected();
	                           if (this.useItemSlot > 0) { this.stage.goToScene(this.useItemSlot); }
	                           if (this.stage.getActor(this.alternateSlot).type == 43 || this.stage.getActor(this.alternateSlot).type == 44) {
		                           Hero hero3 = (Hero) this.stage.getActor(this.alternateSlot);
		                           switch (hero3.type) {
			                           case 44: hero3.setRunState(); break;
		                           }
	                           }
	                           this.stage.itemBar.itemUsed = false;
	                           return;

                            case 14:
                            	// Kind 14 restores its load-time frame on an action hit once the
                            	// stage is finished, whereas kind 13 restores it on plain overlap.
                            	if (this.stage.finished && this.frame == 6) this.setFrame(this.restoreValue);
                            	break;
                        }
                    }
                return;
            }
            case 1: {
                int i = 0;
                switch (this.kind) {
                    case 1: {
                        // Kind 1 keeps waiting while slotOne's actor is missing or has a nonzero
                        // transform, then returns to phase 0 on frame 1.
                        if (this.stage.getActor(this.slotOne) == null || this.stage.getActor(this.slotOne).transform != 0) break;
                        this.setFrame(1);
                        this.phase = 0;
                        return;
                    }
                    case 4: {
                        // Any slot Hero still sliding keeps kind 4 in phase 1 for another call.
                        for (i = 0; i < this.slots.length; ++i) {
                            if (this.slots[i] <= 0) continue;
                            Hero player3 = (Hero)this.stage.getActor(this.slots[i]);
                            if (!(player3.isSliding())) continue;
                            return;
                        }
                        this.setFrame(1);
                        this.phase = 0;
                        return;
                    }
                    // Kind 0 and every kind not handled here stay in phase 1 until loadData resets
                    // phase.
                    case 0: {
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Byte 7 holds the kind and bytes 8 to 11 hold its parameters. Bytes are signed, so a value
     * above 127 reads as negative, which the "> 0" checks in act treat as an unused slot. Kinds 7
     * and 12 read d[11] without a length check and need at least 12 bytes; kind 1 reads it only if
     * present.
     */
    public final boolean loadData(byte[] d) {
        super.loadData(d);
        // Resetting waiting here means only a kind 3 record with positive d[10] ends up waiting.
        this.waiting = false;
        this.phase = 0;
        this.kind = d[7];
        switch (this.kind) {
            case 2:
                this.itemIndex = d[8];
                this.slotThree = d[9];
                this.argValue = d[10];
                break;
            case 8:
                this.discardItemId = d[8];
                this.itemId = d[9];
                break;
            case 1:
                this.slotOne = d[8];
                this.slotTwo = d[9];
                this.slotThree = d[10];
                if (d.length > 11) {
                	this.followUpSlot = d[11];
                } else
                	this.followUpSlot = 0;
                break;
            case 4:
                this.slots[0] = d[8];
                this.slots[1] = d[9];
                this.slots[2] = d[10];
                break;
            case 0:
                this.useItemSlot = d[8];
                break;
            case 9:
                this.itemId  = d[8];
                break;
            case 5:
                this.useItemSlot = d[8];
                 this.itemId  = d[9];
                break;
            case 3:
                this.arg = d[8];
                this.subKind  = d[9];
                if (d[10] > 0) {
                    this.waiting = true;
                }
                break;
            case 11:
	            // fromSlot starts as the current frame, except that frame 2 becomes 4 and frame 3
	            // becomes 5.
	            this.fromSlot  = this.frame;
	            switch (this.frame) {
		            case 2: this.fromSlot = 4; break;
		            case 3: this.fromSlot = 5; break;
		            default: break;
	            }
	            this.discardItemId = d[8];
	            this.itemId = d[9];
	            this.alternateSlot = d[10];
	            break;
            case 12:
                this.linkSlot = d[8];
                 this.linkSlotTwo = d[9];
                 this.linkSlotThree = d[10];
                // Both fields come from d[11]: for example 40 enables the revert after a countdown
                // of 40, while 0 disables it.
                this.linkActive = d[11] > 0;
                this.linkValue = d[11];
                break;
            case 13:
            case 14:
	            this.restoreValue = this.frame;
                break;
            case 7:
                this.fromSlot = d[8];
                this.mergeItemId  = d[9];
                this.conditionSlotA  = d[10];
                this.conditionSlotB = d[11];
                break;
            default: break;
        }
        return true;
    }

    /**
     * Once this is cleared, the kind 12 revert and the waiting kind 3 pickup can no longer fire.
     */
    protected final void clearLinkFlag() {
        this.linkActive = false;
    }

    protected final int getKind() {
        return this.kind;
    }

    /**
     * Fires only when not already linked and linkSlot's actor shows frame 6; linkSlot must name a
     * live actor because its frame is read without a check. Stage state 7 holds back the revert in
     * act until the stage leaves that state.
     */
    public final void tryLink() {
        if (!this.linked && this.stage.getActor(this.linkSlot).frame == 6) {
            this.stage.setFocus(this.stage.getActor(this.linkSlot));
            this.stage.state = 7;
            this.awaitingUse = true;
            this.linked = true;
            this.setFrame(6);
        }
    }

    /**
     * Converts the fixed-point position with >>10 and rounds it down to the cell's corner; for
     * example x 53 with cellWidth 16 gives 48. Tile 0 counts as free.
     */
    private boolean isTileFree() {
    	TileView camera = this.stage.getCamera();
        int nTX = this.stage.getCamera().cellWidth; 
        int nTY = this.stage.getCamera().cellHeight;
        int nTile = camera.getCellTile(((this.xFixed >> 10) / nTX * nTX), ((this.yFixed >> 10) / nTY * nTY));
        return nTile == 0;
    }

    public final void draw(Graphics graphics, int x, int y) {
        super.draw(graphics, x, y);
    }
    /**
     * A waiting actor skips the normal tile resolution and only lands on the floor, except on
     * frame 6, where it is left in place.
     */
    protected final void resolveTiles() {
        if (!this.waiting) { super.resolveTiles(); return; }
        if (this.frame != 6) { this.landOnFloor(); }
    }
}
