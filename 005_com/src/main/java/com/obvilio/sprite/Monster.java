/*
 * Runs one kind of enemy in the game: its stats, its per-tick behaviour, its movement and how it
 * reacts to being hit. setLevel turns a type and level into stats from levelData, and
 * loadFromBytes calls it when a record is read. spawnBoss is the per-tick state machine: it
 * branches on type and then on subState, with spawnTimer as the countdown that moves each state
 * on. step applies velocity and collisions, and it ends the airborne arc that subState 9 stands
 * for. tryAttack and reactToProjectile start that arc, mostly through launchAttack. Landing gives
 * subState 10, where spawnBoss either kills the monster and drops loot or sends it back into the
 * fight.
 */
package com.obvilio.sprite;

import com.obvilio.engine.AnimationSprite;
import com.obvilio.ui.MessagePanel;
import com.obvilio.ui.ResourceReader;
import javax.microedition.lcdui.Graphics;

public final class Monster extends Creature {
	/**
	 * Set by setLevel for unknown types and by loadFromBytes, and never cleared here. It widens
	 * the canReach box and selects the longer move timer in chooseRandomMove and pickDirection.
	 */
	private boolean isBoss;
	/**
	 * While true, step, paint and most of spawnBoss do nothing and tryAttack refuses hits. It
	 * comes from byte 14 of a load record, or spawnAlly sets it; unfreeze clears it.
	 */
	private boolean frozen;
	
	public Monster(int spriteId, AnimationSprite as) {
		super(spriteId, as);
	}
	
	/**
	 * One row per monster kind, chosen in setLevel. Each row is read with getIntLine at positions
	 * 0 to 9 as five pairs of base value and per-level growth.
	 */
	public static String[] levelData;
	/**
	 * Level kept from the last setLevel call; type 3 reads it to choose which shot to fire.
	 */
	private int level2;
	
	/**
	 * Maps type to a levelData row and sets each stat as base + (level - 1) * growth. For example,
	 * a base of 100 with growth 20 gives 140 at level 3. moveSpeed2 is the half-width of the
	 * roaming box that avoidEdge checks: 100<<10 is 100 units in the 10-bit fixed point used for
	 * positions. Any type not listed becomes a boss with row 1 and a 120-unit box.
	 */
	public final void setLevel(int type, int level) {
		int index = 0;
		switch (type) {
			case 9:
				index = 1;
				moveSpeed2 = 100<<10;
				break;
			case 10:
				index = 2;
				moveSpeed2 = 100<<10;
				break;
			case 7:
				index = 3;
				moveSpeed2 = 100<<10;
				break;
			case 5:
				index = 4;
				moveSpeed2 = 100<<10;
				break;
			case 1:
				index = 5;
				moveSpeed2 = 100<<10;
				break;
			case 8:
				index = 7;
				moveSpeed2 = 100<<10;
				break;
			case 3:
				index = 8;
				moveSpeed2 = 100<<10;
				break;
			case 4:
				index = 9;
				moveSpeed2 = 100<<10;
				break;
			default:
				isBoss = true;
				moveSpeed2 = 120<<10;
				index = 1;
				break;
		}
		String s = levelData[index];
		// All three start equal, so updateDisplayedHp has nothing to count down until the monster
		// takes damage.
		this.hitCount = this.maxCharge = this.displayedHp = ResourceReader.getIntLine(s, 0) + (level - 1) * ResourceReader.getIntLine(s, 1);
		// dropType holds the level. paint shows the type 4 bar only when it is nonzero, and
		// spawnAlly passes it on as the ally's level.
		this.dropType = level;
		this.attack = ResourceReader.getIntLine(s, 2) + (level - 1) * ResourceReader.getIntLine(s, 3);
		this.defense = ResourceReader.getIntLine(s, 4) + (level - 1) * ResourceReader.getIntLine(s, 5);
		this.hitCount2 = ResourceReader.getIntLine(s, 6) + (level - 1) * ResourceReader.getIntLine(s, 7);
		// Held at 1 or more, so a row whose base and growth come to zero still yields 1.
		if (hitCount2 == 0) hitCount2 = 1;
		// Division binds tighter than the shift, so the sum is read in tenths and whole units are
		// kept. For example, a sum of 25 gives 25/10 = 2, then 2<<10 = 2048 per tick.
		this.moveSpeed = (ResourceReader.getIntLine(s, 8) + (level - 1) * ResourceReader.getIntLine(s, 9)) / 10 << 10;
		this.level2 = level;
	}
	
	/**
	 * Percent chance for each of the four loot slots, tested in order by dropLoot.
	 */
	private static int[] hpThresholds = new int[] {80, 60, 40, 20};
	/**
	 * Unit offsets from the monster for each loot slot, one per corner of a 10-unit square.
	 */
	private static byte[][] attackOffsets = new byte[][] {new byte[] {-5, -5}, new byte[] {5, -5}, new byte[] {-5, 5}, new byte[] {5, 5}};
	
	/**
	 * First rolls against the percent in column 9 of this slot's spawnData. On success, each of
	 * the four slots then rolls on its own and may drop the item in column 10+i. For example, slot
	 * 2 drops column 12 at (-5, +5) units when its roll is under 40.
	 */
	private void dropLoot() {
		if (MessagePanel.randomPositive(100) < Stage.spawnData[slot][9]) {
			for (byte i = 0; i < hpThresholds.length; i++) {
				int r = MessagePanel.randomPositive(100);
				if (r < hpThresholds[i]) {
					dropByType(Stage.spawnData[slot][10+i], posX + (attackOffsets[i][0] << 10), posY + (attackOffsets[i][1] << 10));
				}
			}
		}
	}
	
	/**
	 * The base class fills in position and type first, so homeY can start at the loaded posY. Byte
	 * 7 is the level. Because isBoss is set before setLevel and setLevel never clears it, every
	 * monster loaded this way ends up with isBoss true.
	 */
	public final boolean loadFromBytes(byte[] b) {
		super.loadFromBytes(b);
		homeY = super.posY;
		frozen = b[14] != 0;
		
		isBoss = true;
		setLevel(type, b[7]);
		
		return true;
	}
	
	/**
	 * Returns whether a hit from s lands, and sets up this monster's reaction. Frozen monsters
	 * ignore hits. Type 8 cannot be hit in its states 19 and 23. Type 4 takes a hit only from
	 * state 0 while it has hit count left; at zero it goes to state 10 with an 8-tick timer. For
	 * other types, the attacker's spriteId chooses between a stop-in-place flinch and being
	 * knocked airborne.
	 */
	protected final boolean tryAttack(Sprite s) {
		if (frozen) return false;
		Stage.currentBoss = this;
		// counter the hit when the attacker faces the other way
		if ((type == 10 || (type == 1 && MessagePanel.randomPositive(8) == 0)) && !locked && s.direction != direction) {
			spawnDrop(18, signBits, direction);
			subState = 20;
			spawnTimer = 10;
			// Slides back against its facing at 4 units per tick. State 20 in spawnBoss takes 1024
			// off each tick, so the slide stops after four ticks and the monster then moves to
			// state 7.
			nextVelX = direction == 0 ? -4096 : 4096;
			nextVelY = 0;
			fireProjectile(24 | direction, 12, this);
			Sprite.player.hopBack();
			return false;
		} else if (type == 8 && (subState == 19 || subState == 23)) {
			return false;
		} else {
			if (type == 4) {
				if (hitCount > 0) {
					// Mid-action hits are refused, so the counter-volley below only starts from
					// the idle state.
					if (subState != 0) return false;
					spawnDrop(6, signBits, direction);
					subState = 6;
					spawnTimer = 4;
					fireProjectile(0 | direction, 12, this);
					fireProjectile(9 | direction, 13, this);
					player.attackUnit(this);
				} else {
					spawnDrop(12, signBits, direction);
					subState = 10;
					spawnTimer = 8;
				}
			} else {
				player.attackUnit(this);
				switch (s.spriteId) {
					case 4:
						// With hit count left and on the ground, the monster freezes in place in
						// pose 9 for 4 ticks. When it is airborne or out of hit count, it is
						// launched instead.
						if (hitCount > 0) {
							if (!locked) {
								nextVelX = nextVelY = stepX = stepY = 0;
								spawnDrop(9, signBits, direction);
								spawnTimer = 4;
							} else {
								launchAttack(-1);
							}
						} else {
							launchAttack(-1);
						}
						fireProjectile(0 | direction, 12, this);
						fireProjectile(9 | direction, 13, this);
						break;
					case 5:
						if (hitCount > 0) {
							// Pushed 2 units per tick in the player's facing direction, since a
							// nonzero direction means facing left. dead marks that one more bounce
							// is due when step lands it.
							nextVelX = Sprite.player.direction != 0 ? -1<<11 : 1<<11;
							nextVelY = -1<<14;
							stepY = 1<<12;
							spawnDrop(10, signBits, direction);
							locked = true;
							subState = 9;
							dead = true;
						} else {
							launchAttack(-1);
						}
						fireProjectile(0 | direction, 12, this);
						fireProjectile(10 | direction, 13, this);
						break;
					case 6:
						// A stronger launch at 24 units per tick. A grounded monster is first
						// lifted 8 units above homeY, so step does not count it as landed on the
						// first tick.
						nextVelX = Sprite.player.direction == Integer.MIN_VALUE ? -6<<12 : 6<<12;
						if (locked) {
							nextVelY = -1<<10;
						} else {
							posY = this.homeY - (8<<10);
							nextVelY = 0;
						}
						stepY = 1<<12;
						spawnDrop(10, signBits, direction);
						dead = true;
						locked = true;
						subState = 9;
						fireProjectile(1 | direction, 12, this);
						fireProjectile(11 | direction, 13, this);
						break;
				}
			}
			return true;
		}
	}
	
	/**
	 * Faces the target and enters state 22. spawnBoss waits there for the animation to end, then
	 * puts the monster back to idle.
	 */
	public final void flee() {
		faceTarget();
		spawnDrop(20, signBits, direction);
		subState = 22;
		return;
	}
	
	/**
	 * Starts the airborne arc of state 9. v of -1 uses the player's facing; otherwise 0 pushes
	 * right and any other value pushes left, at 2 units per tick. Vertical speed starts at -16384,
	 * and step adds 4096 before moving while locked, giving -12288, -8192, -4096, 0, 4096, 8192,
	 * 12288. After seven ticks the net rise is zero and posY reaches the homeY it left from.
	 */
	private void launchAttack(int v) {
		if (v == -1) {
			nextVelX = Sprite.player.direction == Integer.MIN_VALUE ? -2<<10 : 2<<10;
		} else {
			nextVelX = v == 0 ? 2<<10 : -2<<10;
		}
		nextVelY = -1<<14;
		stepY = 1<<12;
		spawnDrop(10, signBits, direction);
		dead = true;
		locked = true;
		subState = 9;	
	}
	
	/**
	 * Returns true after steering the monster back toward the box of half-size area around homeX
	 * and spawnY. With chance 10, pickDirection takes the forced inward direction on any roll
	 * below 10. Only the first axis found outside is corrected on each call.
	 */
	private boolean avoidEdge(int area, int range) {
		if (posX > homeX + area) {
			pickDirection(-1, 1, 10, Integer.MIN_VALUE);
		} else if (posX < homeX - area) {
			pickDirection(-1, 2, 10, 0);
		} else if (posY > spawnY + area) {
			pickDirection(-1, 3, 10, 1);
		} else if (posY < spawnY - area) {
			pickDirection(-1, 4, 10, 2);
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * True when the position lies strictly inside a 176 by 208 unit window starting at the camera
	 * origin.
	 */
	public final boolean isInArena() {
		if (
			posX > camera.gameHost.cameraX && posX < camera.gameHost.cameraX + (176<<10) &&
			posY > camera.gameHost.cameraY && posY < camera.gameHost.cameraY + (208<<10)) return true;
		return false;
	}

	/**
	 * Type 4 counts as busy in every state except 0; other types are busy only while frozen or
	 * fleeing in state 22.
	 */
	public final boolean isBusy() {
		if (type == 4) {
			if (subState == 0) return false;
		} else if (!frozen && subState != 22) return false;
		return true;
	}
	
	/**
	 * Per-tick update. A flee in progress is handled first and returns. In a cutscene, only a
	 * monster knocked into state 9 keeps moving. After that, the timers count down before the
	 * type-specific state machine runs.
	 */
	public final void spawnBoss() {
		Object o = null;
		if (MainCanvas.checkSlot13()) return;
		if (subState == 22) {
			if (Stage.inCutscene) advanceFrame();
			if (isAnimEnded()) {
				// Holds the last frame so the finished pose stays on screen.
				frameTick = frameCount - 1;
				idleWander();
				subState = 0;
				if (type == 8 && owner != null) owner.resetIdleTimer();
			}
			return;
		}
		if (Stage.inCutscene) {
			if (subState != 9) return;
			step();
		}
		if (frozen) return;
		--spawnTimer;
		--cooldown;
		// hitCount drains by 1 per tick while attackTimer runs, but never below 1. For example,
		// hitCount 3 with attackTimer 5 becomes 2, then 1, and on the third tick it would reach 0,
		// so it resets to 1 and the timer is cleared.
		if (attackTimer > 0) {
			--attackTimer;
			--hitCount;
			if (hitCount <= 0) {
				hitCount = 1;
				attackTimer = 0;
			}
		}
		if (subState == 17 && spawnTimer <= 0) {
			subState = 0;
		}
		if (target == null) target = findNearestTarget();
		
		// Type 4 cycles through idle (0), deciding (7), summoning (5) and volleys. This switch has
		// no case for states 2 and 3, so it leaves them through other methods such as
		// resetIdleTimer.
		switch (type) {
			case 4:
				if (idleTimer > 0) --idleTimer;
				switch (subState) {
					case 0:
						idleWander();
						if (idleTimer <= 0) {
							subState = 7;
							break;
						}
						break;
						
					case 5:
						if (spawnTimer == 5) {
							// The summon goes off when spawnTimer reaches 5, which is 15 ticks
							// after state 7 set it to 20. The ally appears at the player's x and
							// this monster's y plus a random offset, both in whole units.
							spawnAlly(8, dropType, player.posX >> 10, (posY >> 10) + MessagePanel.randomRemainder(10));
							subState = 2;
							break;
						}
						break;
						
					case 6:
						if (spawnTimer <= 0) {
							subState = 0;
							if (idleTimer <= 0) subState = 7;
						}
						break;
					
					case 7:
						// A summon is made only when no type 8 unit exists; otherwise a random
						// pair of shots is fired.
						if (countUnitsOfType(8) < 1) {
							spawnDrop(2, signBits, direction);
							subState = 5;
							spawnTimer = 20;
							break;
						}
						// Five patterns, each a pair of spawnProjectile calls. Category 0 with dir
						// ±1 or ±2 places a shot 25 units above or below, and ±3 places it 35
						// units away.
						int rand = MessagePanel.randomPositive(5);
						spawnDrop(2, signBits, direction);
						switch (rand) {
							case 0:
								spawnProjectile(0, 1);
								spawnProjectile(0, -1);
								break;
							case 1:
								spawnProjectile(0, -3);
								spawnProjectile(0, -2);
								break;
							case 2:
								spawnProjectile(0, 2);
								spawnProjectile(0, 3);
								break;
							case 3:
								spawnProjectile(2, 1);
								spawnProjectile(2, -1);
								break;
							case 4:
								spawnProjectile(1, 1);
								spawnProjectile(1, -1);
								break;
						}
						subState = 3;
						break;
					case 10:
						// Once the defeat animation ends, the monster is registered and held on
						// its last frame.
						if (isAnimEnded()) {
							register();
							frameTick = frameCount - 1;
							Stage.flashSkipped = false;
							break;
						}
				}
				break;
				
			case 1:
			case 9:
			case 10:
			case 5:
			case 7:
			case 8:
				//walk
				switch (subState) {
					case 0:
						if (wandering) {
							if (spawnTimer <= 0) {
								wandering = false;
							}
							break;
						} else {
							if (spawnTimer <= 0) {
								chooseRandomMove();
							}
							avoidEdge(moveSpeed2, 10);
							if (canReach(target)) {
								repositionBeside();
							}
							break;
						}
					case 11:
						if (spawnTimer <= 0) {
							// If it is already within 5 units horizontally, it is too close to
							// swing, so it moves out to the 25-unit side spot instead.
							if (target.posX - posX > -5<<10 && target.posX - posX < 5<<10) {
								repositionBeside();
							} else {
								direction = target.posX - posX < 0 ? Integer.MIN_VALUE : 0;
								spawnDrop(0, signBits, direction);
								spawnTimer = 1;
								subState = 2;
								attackPending = true;
							}
						}
						break;
					case 12:
						if (spawnTimer <= 0) {
							subState = 11;
							// moveToward's result becomes the countdown before state 11 checks
							// again. States 12 to 15 differ only in the x offset: ±25 or ±40
							// units.
							spawnTimer = moveToward(target.posX + (25<<10), target.posY);
						}
						break;
					case 13:
						if (spawnTimer <= 0) {
							subState = 11;
							spawnTimer = moveToward(target.posX - (25<<10), target.posY);
						}
						break;
					case 14:
						if (spawnTimer <= 0) {
							subState = 11;
							spawnTimer = moveToward(target.posX + (40<<10), target.posY);
						}
						break;
					case 15:
						if (spawnTimer <= 0) {
							subState = 11;
							spawnTimer = moveToward(target.posX - (40<<10), target.posY);
						}
						break;
					case 19:
						switch (type) {
							case 5:
								// Type 5's charge hurts the target on contact while the target's
								// actionState is under 10, until the timer set by moveToward runs
								// out.
								if (canHit(target) && target.actionState < 10) attackUnit(target);
								if (spawnTimer <= 0) {
									subState = 7;
								}
								break;
							case 9:
							case 10:
								// Types 9 and 10 land when posY gets back to homeY. The landing
								// animation's frame count then becomes the strike window in state
								// 2.
								if (locked && posY >= homeY) {
									posY = homeY;
									nextVelX = stepY = stepX = 0;
									nextVelY = 0;
									locked = false;
									spawnDrop(17, signBits, direction);
									spawnTimer = frameTable.getFrameEntryCount(9);
									subState = 2;
									engaged = true;
									break;
								}
								break;
							case 1:
								if (frameTick == 2) spawnProjectile(9);
								if (isAnimEnded()) {
									subState = 7;
								}
								break;
							case 8:
								// Type 8 fires 33 ticks into its 48-tick wind-up and returns to
								// state 7 at zero.
								if (spawnTimer == 15) spawnProjectile(26);
								if (spawnTimer == 0) subState = 7;
								break;
							case 7:
								// Type 7 hurts the target during the leap while the target's
								// actionState is under 6.
								if (canHit(target) && target.actionState < 6) attackUnit(target);
								if (locked && posY >= homeY) {
									posY = homeY;
									nextVelX = 0;
									nextVelY = 0;
									stepX = 0;
									stepY = 0;
									locked = false;
									subState = 7;
								}
								break;
						}
						break;
					case 21:
						if (spawnTimer <= 0) {
							subState = 4;
							spawnEffect(3|direction, 12, this, 16);
						}
						break;
					case 20:
						if (spawnTimer > 0) {
							if (nextVelX != 0) {
								if (nextVelX > 0) nextVelX -= 1024;
								else nextVelX += 1024;
							}
						} else {
							subState = 7;
						}
						break;
					case 23: {
						if (isAnimEnded()) {
							retreat();
							engaged = true;
							subState = 2;
							hopCount = 2;
							break;
						}
						break;
					}
					case 4:
						if (spawnTimer <= 0) {
							launchAttack(direction);
						}
						break;
						
					case 2:
						// A wind-up set by state 11 resolves only once. It strikes if the target
						// is inside the 30 by 20 box and approaches otherwise.
						if (attackPending && spawnTimer <= 0) {
							attackPending = false;
							if (isTargetInRange(target, 30, 20)) {
								if (type == 8) {
									if (MessagePanel.randomPositive(5) == 0) {
										dashAtTarget();
									} else {
										subState = 23;
										nextVelX = nextVelY = 0;
										spawnDrop(16, signBits, direction);
									}
								} else {
									retreat();
									engaged = true;
								}
							} else {
								approachTarget();
							}
							break;
						}
						// During the strike window, at most one hit lands, because engaged is
						// cleared on the first contact.
						if (engaged) {
							if (spawnTimer > 0) {
								if (canHit(target)) {
									engaged = false;
									if (target.actionState < 10) attackUnit(target);
								}
								break;
							}
							engaged = false;
							break;
						}
						if (spawnTimer <= 0) {
							// After its state 23 wind-up, type 8 strikes hopCount more times,
							// which is two, before it decides again.
							if (type == 8 && hopCount > 0) {
								retreat();
								engaged = true;
								--hopCount;
								break;
							} else {
								if (isTargetInRange(target, 30, 20)) {
									// In range: a roll of 0 to 2 strikes, 3 flanks and 4 backs off
									// to 40 units. Out of range but within 60 units it dashes;
									// farther than that it approaches.
									int rand = MessagePanel.randomPositive(5);
									if (rand < 3) {
										if (type == 8) {
											if (MessagePanel.randomPositive(5) == 0) {
												dashAtTarget();
											} else {
												subState = 23;
												nextVelX = nextVelY = 0;
												spawnDrop(16, signBits, direction);
											}
										} else {
											retreat();
											engaged = true;
										}
									} else if (rand == 3) {
										chooseFlankPosition(14, 15, 25<<10);
									} else if (rand == 4) {
										approachTarget();
									}
								} else {
									if (isTargetInRange(target, 60, 20)) {
										dashAtTarget();
									} else {
										approachTarget();
									}
								}
							}
						}
						break;
						
					case 6: {
						if (spawnTimer <= 0) {
							nextVelX = nextVelY = 0;
							repositionBeside();
						}
						break;
					}

					case 7:
						if (spawnTimer <= 0) {
							target = findNearestTarget();
							int dx;
							// Within 45 units horizontally it engages; otherwise it walks home
							// with wandering set, so state 0 only waits out the walk.
							if ((dx = Math.abs(target.posX - posX)) <= (45<<10)) {
								if (isTargetInRange(target, 30, 20)) {
									if (type == 8) {
										if (MessagePanel.randomPositive(5) == 0) {
											dashAtTarget();
										} else {
											subState = 23;
											nextVelX = nextVelY = 0;
											spawnDrop(16, signBits, direction);
										}
									} else {
										retreat();
										engaged = true;
										subState = 2;
									}
								} else {
									if (isTargetInRange(target, 60, 20)) {
										dashAtTarget();
									} else {
										switch (MessagePanel.randomPositive(3)) {
											case 0:
												idleWander();
												break;
											case 1:
												chooseFlankPosition(14, 15, 25<<10);
												break;
											case 2:
												repositionBeside();
												break;
										}
									}
								}
								break;
							} else {
								spawnTimer = moveToward(homeX, spawnY);
								wandering = true;
								subState = 0;
								break;
							}
						}
						break;
						
					case 10:
						// Type 8 shows its defeat effect 8 ticks before the timer ends, only when
						// it has no hit count left.
						if (type == 8 && spawnTimer == 8 && hitCount <= 0) spawnEffect(27, 12, posX, posY);
						if (spawnTimer <= 0) {
							nextVelX = nextVelY = 0;
							if (hitCount <= 0) {
								// With no hit count left, the player gains experience, items drop
								// and the monster is registered. Otherwise it moves back beside
								// its target.
								player.gainExp(this);
								dropItem();
								if (!isSpecial()) dropLoot();
								register();
								break;
							} else {
								repositionBeside();
								break;
							}
						}
						break;
				}
				// Only the moving and deciding states turn toward the target, so strikes and
				// knockback keep the facing they started with.
				if (subState == 11 || subState == 7 || subState == 14 || subState == 15 || subState == 12 || subState == 13) faceTarget();
				break;
			case 3:
				// ranged attacker: keeps its distance and fires from the same height as the target
				switch (subState) {
					case 0:
						if (wandering) {
							if (spawnTimer <= 0) {
								wandering = false;
							}
							return;
						}
						if (spawnTimer <= 0) {
							chooseRandomMove();
						}
						avoidEdge(moveSpeed2, 10);
						if (canReach(target)) {
							// Keeps its x and moves to the target's homeY, lining up on the
							// target's row before shooting.
							int x = posX;
							if (target.posX - posX < 0) {
								direction = Integer.MIN_VALUE;
							} else {
								direction = 0;
							}
							spawnTimer = moveToPoint(x, target.homeY);
							break;
						}
						return;
					case 2:
						if (attackPending && spawnTimer <= 0) {
							retreat();
							engaged = true;
							attackPending = false;
							return;
						}
						// The shot fires on the last frame of the strike animation.
						if (engaged && frameTick == frameCount - 1) {
							switch (level2) {
								case 0:
									spawnProjectile(2);
									break;
								case 1:
									spawnProjectile(1);
									break;
								default:
									if (MessagePanel.randomPositive(2) == 0) {
										spawnProjectile(2);
										cooldown = getStatFor(2);
										break;
									}
									spawnProjectile(1);
									cooldown = getStatFor(1);
									break;
							}
							// cooldown counts down once per tick at the top of spawnBoss, and
							// state 7 shoots again only once it is zero or less.
							cooldown = getStatFor(2);
							engaged = false;
							return;
						}
						if (spawnTimer <= 0) {
							break;
						}
						return;
					case 4:
						if (spawnTimer <= 0) {
							launchAttack(-1);
						}
						return;
					case 6:
						if (spawnTimer <= 0) {
							subState = 7;
							nextVelX = nextVelY = 0;
						}
						return;
					case 7:
						if (spawnTimer <= 0) {
							target = findNearestTarget();
							// Within 118 units, 2 of 7 rolls idle and 5 of 7 try to line up a
							// shot.
							if (Math.abs(target.posX - posX) <= (118<<10)) {
								switch (MessagePanel.randomPositive(7)) {
									case 0:
									case 1:
										idleWander();
										return;
									case 2:
									case 3:
									case 4:
									case 5:
									case 6:
										if (canReach(target)) {
											// Within 18 units of the target's row, it shoots if
											// the cooldown has run out and idles if not.
											if (homeY - target.homeY > -(18<<10) && homeY - target.homeY < (18<<10)) {
												if (cooldown <= 0) {
													direction = target.posX - posX < 0 ? Integer.MIN_VALUE : 0;
													spawnDrop(0, signBits, direction);
													spawnTimer = 1;
													attackPending = true;
													subState = 2;
													return;
												}
												idleWander();
												return;
											}
											// keep between 10 and 78 units away from the target horizontally
											int x = posX;
											int dx = target.posX - posX;
											if (dx < 0) {
												// Worked case: a target 100 units to the left makes
												// dx -102400. The move is 100 - 78 = 22 units left,
												// which ends exactly 78 units away.
												if (-dx > (78<<10)) {
													x -= -dx - (78<<10);
													direction = Integer.MIN_VALUE;
												} else if (-dx < (10<<10)) {
													// Too close: it backs off by 20 units plus a random
													// amount, away from the target.
													x += (20<<10) + (MessagePanel.randomPositive(10) << 10);
													direction = 0;
												}
											} else if (dx > (78<<10)) {
												x += dx - (78<<10);
												direction = 0;
											} else if (dx < (10<<10)) {
												x -= (20<<10) + (MessagePanel.randomPositive(10) << 10);
												direction = Integer.MIN_VALUE;
											}
											spawnTimer = moveToPoint(x, target.posY);
											subState = 7;
											return;
										}
										subState = 0;
										break;
								}
								return;
							}
							// Farther than 118 units, it walks home with wandering set.
							spawnTimer = moveToPoint(homeX, spawnY);
							wandering = true;
							subState = 0;
						}
						return;
					case 10:
						if (spawnTimer <= 0) {
							nextVelX = nextVelY = 0;
							if (hitCount <= 0) {
								player.gainExp(this);
								dropItem();
								if (!isSpecial()) dropLoot();
								register();
								return;
							}
							break;
						}
						return;
					case 21:
						if (spawnTimer <= 0) {
							subState = 4;
							spawnEffect(3|direction, 12, this, 16);
						}
						return;
					default:
						return;
				}
				// Reached only by the breaks in states 0, 2 and 10; every other path returns
				// first.
				subState = 7;
				return;
		}
	}

	/**
	 * Spawns a kind-8 actor at whole-unit coordinates. If it is a monster, it becomes a frozen
	 * type 8 at the given level, with a flame effect at its fixed-point position. owner lets it
	 * report back to this monster.
	 */
	private void spawnAlly(int type, int level, int x, int y) {
		Creature c;
		if ((c = (Creature)stage.spawnActor(8, -1)) != null) {
			c.placeAt(0, x, y);
			if (c.isMobType()) {
				Monster a = (Monster)c;
				a.setLevel(8, level);
				a.frozen = true;
				a.spawnFlame(x<<10, y<<10, 0);
				a.owner = this;
			}
		}
	}

	/**
	 * The type 4 monster that summoned this one. When this monster's flee ends, spawnBoss calls
	 * owner.resetIdleTimer.
	 */
	private Monster owner;
	private byte hopCount;
	private boolean attackPending;
	public int stunTimer;
	/**
	 * Health value that lags behind hitCount, moved toward it by updateDisplayedHp.
	 */
	public int displayedHp;
	/**
	 * Puts the monster back in state 0 with idleTimer at 50 plus a random amount. Type 4 waits
	 * that many ticks before its next attack decision.
	 */
	public final void resetIdleTimer() {
		Object o = null;
		if (MainCanvas.checkSlot0()) return;
		subState = 0;
		idleTimer = 50 + MessagePanel.randomRemainder(20);
	}
	
	/**
	 * Compares horizontal distance only. On a tie it picks gameState, and it picks the player when
	 * gameState is null.
	 */
	private Creature findNearestTarget() {
		if (Sprite.gameState == null) return Sprite.player;
		if (Math.abs(Sprite.player.posX - posX) < Math.abs(Sprite.gameState.posX - posX)) {
			return Sprite.player;
		} else {
			return Sprite.gameState;
		}
	}

	/**
	 * Marks an open strike window in state 2 for melee types, and the firing frame for type 3.
	 */
	private boolean engaged;
	private int cooldown;
	public Creature target;
	/**
	 * Set when walking home, so state 0 only waits out spawnTimer instead of choosing new moves.
	 */
	private boolean wandering;
	private int moveSpeed2;
	private int idleTimer = 50;
	
	/**
	 * Base of the longer move timer, used for bosses and level-0 monsters.
	 */
	private static final int ATTACK_GAP_LOW = 5;
	private static final int RUSH_RANGE = 25<<10;
	private static final int WANDER_RADIUS = 40<<10;
	
	/**
	 * Starts the type's special move in state 19. Type 1 waits for its animation to end, and type
	 * 8 stands still for 48 ticks. Types 9 and 10 jump at 4 units per tick and type 7 jumps at 6
	 * units per tick, on the same arc as launchAttack. Type 5 charges to 132 units past its
	 * position on the target's side. Other types are left unchanged.
	 */
	public final void dashAtTarget() {
		if (target == null) target = findNearestTarget();
		int dir = target.posX - posX > 0 ? 0 : Integer.MIN_VALUE;
		switch (type) {
			case 1:
				direction = posX - target.posX < 0 ? 0 : Integer.MIN_VALUE;
				spawnDrop(16, direction, direction);
				subState = 19;
				return;
			case 8: {
				direction = posX - target.posX < 0 ? 0 : Integer.MIN_VALUE;
				spawnDrop(16, direction, direction);
				spawnTimer = 48;
				nextVelX = nextVelY = 0;
				subState = 19;
				break;
			}
			case 10:
			case 9:
				nextVelX = dir == Integer.MIN_VALUE ? -4<<10 : 4<<10;
				nextVelY = -1<<14;
				stepY = 1<<12;
				spawnDrop(16, dir, dir);
				locked = true;
				subState = 19;
				return;
			case 7:
				nextVelX = dir == Integer.MIN_VALUE ? -6<<10 : 6<<10;
				nextVelY = -1<<14;
				stepY = 1<<12;
				spawnDrop(16, dir, dir);
				locked = true;
				subState = 19;
				looping = false;
				return;
			case 5: {
				int dx = (posX - target.posX < 0 ? 132 : -132) << 10;
				spawnTimer = moveToward(posX + dx, posY);
				direction = dx > 0 ? 0 : Integer.MIN_VALUE;
				spawnDrop(16, direction, direction);
				subState = 19;
				return;
			}
		}
	}
	
	/**
	 * Picks a spot 25 units from the target on the side this monster is already on, at the
	 * target's homeY plus a random offset, then enters state 11.
	 */
	private void repositionBeside() {
		if (target == null) target = findNearestTarget();
		int dir = 0;
		int x;
		if (target.posX < posX) {
			x = (target.posX + RUSH_RANGE);
		} else {
			x = (target.posX - RUSH_RANGE);
		}
		spawnTimer = this.moveToward(x, (target.homeY + (MessagePanel.randomRemainder(10)<<10)));
		subState = 11;
	}

	/**
	 * Faces the target, stops, and sets spawnTimer to the frame count of animation 7. Callers use
	 * that span as the strike window.
	 */
	private void retreat() {
		spawnDrop(2, target.posX - posX > 0 ? 0 : Integer.MIN_VALUE, target.posX - posX > 0 ? 0 : Integer.MIN_VALUE);
		spawnTimer = frameTable.getFrameEntryCount(7);
		nextVelX = nextVelY = 0;
	}

	/**
	 * A moving monster switches to pose 0; types other than 4 also face the target. It then waits
	 * 5 plus a random amount of ticks.
	 */
	private void idleWander() {
		if (actionState != 0) {
			if (type != 4) direction = target.posX - posX < 0 ? Integer.MIN_VALUE : 0;
			spawnDrop(0, signBits, direction);
		}
		spawnTimer = 5 + MessagePanel.randomPositive(5);
	}

	/**
	 * Of ten rolls, three go left, three go right, one goes up, one goes down and two stop. Bosses
	 * and level-0 monsters wait 5 plus a random amount; others wait 2 plus a random amount.
	 */
	private void chooseRandomMove() {
		int rand = MessagePanel.randomPositive(10);
		nextVelX = 0;
		nextVelY = 0;
		switch (rand) {
			case 0:
				if (actionState != 0) spawnDrop(0, signBits, direction);
				break;
			case 1:
			case 5:
			case 4:
				spawnDrop(1, Integer.MIN_VALUE, Integer.MIN_VALUE);
				nextVelX = -moveSpeed;
				break;
			case 2:
			case 7:
			case 8:
				spawnDrop(1, 0, 0);
				nextVelX = moveSpeed;
				break;
			case 3:
				spawnDrop(1, 1, direction);
				nextVelY = -moveSpeed;
				break;
			case 6:
				spawnDrop(1, 2, direction);
				nextVelY = moveSpeed;
				break;
			case 9:
			default:
				if (actionState != 0) spawnDrop(0, signBits, direction);
				break;
		}
		if (this.level > 0 && !this.isBoss)
			spawnTimer = 2 + MessagePanel.randomPositive(4);
		else
			spawnTimer = ATTACK_GAP_LOW + MessagePanel.randomPositive(8);
	}

	/**
	 * A roll below chance takes forceDir; otherwise the roll mod 5 is used, bumped by one if it
	 * repeats last. Codes are 0 stop, 1 left, 2 right, 3 up, 4 down. For example, after a ceiling
	 * hit step passes last 3 and chance 4, so a roll of 8 gives 3, which is bumped to 4 (down).
	 */
	private void pickDirection(int last, int forceDir, int chance, int axis) {
		int rand = MessagePanel.randomPositive(10);
		int dirChoice;
		if (rand < chance) {
			dirChoice = forceDir;
		} else {
			if ((dirChoice = rand % 5) == last) dirChoice = (dirChoice + 1) % 5;
		}
		nextVelX = nextVelY = 0;
		
		switch (dirChoice) {
			case 0:
				if (actionState != 0) spawnDrop(0, axis, direction);
				break;
			case 1:
				spawnDrop(1, Integer.MIN_VALUE, Integer.MIN_VALUE);
				nextVelX = -moveSpeed;
				break;
			case 2:
				spawnDrop(1, 0, 0);
				nextVelX = moveSpeed;
				break;
			case 3:
				spawnDrop(1, 1, direction);
				nextVelY = -moveSpeed;
				break;
			case 4:
				spawnDrop(1, 2, direction);
				nextVelY = moveSpeed;
				break;
		}
		if (this.level > 0 && !this.isBoss)
			spawnTimer = 2 + MessagePanel.randomPositive(4);
		else
			spawnTimer = ATTACK_GAP_LOW + MessagePanel.randomPositive(8);
	}

	/**
	 * Rejects targets with an empty hit box, an actionState of 10 or more, or type 0 in state 14.
	 * It then tests a box x units to each side and 20 units above and below.
	 */
	private boolean isTargetInRange(Creature target, int x, int y) {
		if (target.hitLeft == target.hitRight || target.hitTop == target.hitBottom || target.actionState >= 10) return false;
		if (target.type == 0 && target.actionState == 14) return false;
		return target.overlaps((posX >> 10) - x, (posY >> 10) - 20, (posX >> 10) + x, (posY >> 10) + 20);
	}
	
	/**
	 * Chooses state 14 or 15 by side. It heads to the target's x at 25 units above or below the
	 * target's row; those states then move out to 40 units.
	 */
	private void chooseFlankPosition(int state1, int state2, int range) {
		int x, y;
		if (posX < target.posX) {
			subState = 14;
			int side = MessagePanel.randomPositive(2);
			if (side == 0) {
				x = target.posX;
				y = target.homeY + (25<<10);
				spawnTimer = moveToward(x, y);
			} else {
				x = target.posX;
				y = target.homeY - (25<<10);
				spawnTimer = moveToward(x, y);
			}
		} else {
			subState = 15;
			int side = MessagePanel.randomPositive(2);
			if (side == 0) {
				x = target.posX;
				y = target.homeY + (25<<10);
				spawnTimer = moveToward(x, y);
			} else {
				x = target.posX;
				y = target.homeY - (25<<10);
				spawnTimer = moveToward(x, y);
			}			
		}
		return;
	}
	
	/**
	 * Uses a square of half-size 176 units for bosses and 98 units for others. It fails when
	 * either box is empty or the target is down, as in isTargetInRange.
	 */
	private boolean canReach(Creature target) {
		if (target == null) return false;
		if (hitLeft == hitRight || hitTop == hitBottom || target.hitLeft == target.hitRight || target.hitTop == target.hitBottom || target.actionState >= 10) return false;
		if (target.type == 0 && target.actionState == 14) return false;
		int r = isBoss ? 88*2 : 49*2;
		return target.overlaps((posX >> 10) - r, (posY >> 10) - r, (posX >> 10) + r, (posY >> 10) + r);
	}
	
	/**
	 * Within 88 units horizontally, it moves to the spot 40 units from the target on its own side
	 * and decides again in state 7. Beyond that, it walks home.
	 */
	private void approachTarget() {
		int dx = Math.abs(target.posX - posX);
		if (dx <= 88<<10) {
			subState = 7;
			if (target.posX < posX) {
				spawnTimer = moveToward(target.posX + WANDER_RADIUS, target.homeY);
			} else {
				spawnTimer = moveToward(target.posX - WANDER_RADIUS, target.homeY);
			}
		} else {
			spawnTimer = moveToward(homeX, spawnY);
			wandering = true;
			subState = 0;
		}
	}
	
	private void faceTarget() {
		if (target == null) target = findNearestTarget();
		// Facing is left alone while the target is airborne.
		if (target.locked) return;
		int dir = posX < target.posX ? 0 : Integer.MIN_VALUE;
		if (dir != direction) {
			direction = dir;
			// Only the top 4 bits of direction are kept. This merges the facing sign bit into the
			// animation id.
			setAnimation(spriteId|(direction&0xf0000000));
		}
	}
	
	/**
	 * Spawns a kind-12 shot 30 units in front that moves forward at 1 unit per tick. Category and
	 * dir are stored in range and targetX. State 24 is the shot state that reactToProjectile also
	 * handles.
	 */
	private void spawnProjectile(int cat, int dir) {
		Actor a;
		if ((a = (Actor)stage.spawnActor(12, -1)) != null) {
			a.setAnimation(23);
			a.homeX = posX + (direction == 0 ? 18<<10 : -(18<<10));
			a.spawnY = posY - (96<<10);
			a.posX = posX + (direction == 0 ? 30<<10 : -(30<<10));
			if (cat == 0) {
				switch (dir) {
					case 1:
					case 2:
						a.posY = posY + (25<<10);
						break;
					case -1:
					case -2:
						a.posY = posY - (25<<10);
						break;
					case 3:
						a.posY = posY + (35<<10);
						break;
					case -3:
						a.posY = posY - (35<<10);
						break;
				}
			} else {
				a.posY = posY + (dir == 1 ? -(35<<10) : (35<<10));
			}
			a.nextVelX = (direction == 0 ? 1 : -1) << 10;
			a.nextVelY = 0;
			a.spawnTimer = 0;
			a.direction = direction;
			a.state = 24;
			a.range = cat;
			a.targetX = dir;
			a.owner = this;
		}
	}
	
	/**
	 * Applies one tick of motion. While locked, stepY works as gravity, and only loose wall checks
	 * run. On the ground, walking states turn away from walls and floors through pickDirection,
	 * while states 6, 10 and 12 only collide.
	 */
	public final void step() {
		if (frozen) return;
		advanceFrame();
		if (locked) nextVelY += stepY;
		velX = nextVelX;
		velY = nextVelY;
		
		if (actionState != 14) {
			
			if (!locked) {
				if (actionState == 6 || actionState == 10 || actionState == 12) {
					if (velY != 0) {
						hitCeiling();
						landOnGround();
						if (velX != 0) {
							hitWallLeft();
							hitWallRight();
						}
					} else {
						hitWallLeft();
						hitWallRight();
					}
				} else {
					if (velY != 0) {
						if (hitCeiling()) {
							pickDirection(3, 1, 4, 2);
						} else if (landOnGround()) {
							pickDirection(4, 2, 4, 1);
						}
						if (velX != 0) {
							hitWallLeft();
							hitWallRight();
						}
					} else {
						if (hitWallLeft()) {
							pickDirection(1, 4, 4, 0);
						} else if (hitWallRight()) {
							pickDirection(2, 3, 4, Integer.MIN_VALUE);
						}
					}
				}
			} else {
				if (velX != 0) {
					hitWallRightLoose();
					hitWallLeftLoose();
				}
			}
		}
		posX += velX;
		posY += velY;
		// homeY follows posY on the ground and is fixed while airborne, so an arc lands at the
		// height it left from.
		if (!locked) homeY = posY;
		
		if (subState == 9 && posY >= homeY) {
			posY = homeY;
			stepX = stepY = 0;
			nextVelX = nextVelY = 0;
			locked = false;
			subState = 10;
			fireProjectile(20, 12, this);
			stunTimer = 0;
			// Plays pose 12 unless the monster is already in it with hit count left.
			if (actionState != 12 || hitCount <= 0) spawnDrop(12, signBits, direction);
			if (dead) {
				dead = false;
				// The pending second bounce adds 2048 per tick to -6144, giving -4096, -2048, 0,
				// 2048, 4096. It lands after five ticks, moving 3 units per tick away from the
				// player.
				nextVelY = -(3 << 11);
				stepY = 2<<10;
				nextVelX = posX - Sprite.player.posX > 0 ? 3<<10 : -3<<10;
				locked = true;
				subState = 9;
				return;
			} else if (hitCount > 0) {
				// The pause before state 10 resolves: 10 ticks with hit count left and 15 ticks at
				// zero.
				spawnTimer = 10;
				return;
			}
			spawnTimer = 15;
			return;
		}
	}
	
	/**
	 * For type 4, the bar is idleTimer*2 pixels wide at a fixed screen spot, so 50 ticks draws 100
	 * pixels. Sprite 49 is drawn at homeY, the ground height, even while the body is in the air.
	 * The body is hidden in state 4.
	 */
	public final void paint(Graphics g, int cx, int cy) {
		if (frozen) return;
		int sx = (posX >> 10) - cx, sy = (homeY >> 10) - cy;
		if (type == 4) {
			if (idleTimer > 0 && dropType != 0) {
				MessagePanel.fillRect(g, 52, 30, idleTimer<<1, 3, 0xff9d33);
				MessagePanel.fillRect(g, 52, 31, idleTimer<<1, 1, 0xfcffb2);
			}
		}
		AnimationSprite flame = AnimationSprite.getCached(49);
		flame.drawFrame(g, sx, sy, 0, 0, 0);
		if (subState != 4) super.paint(g, cx, cy);	
	}
	
	public final void freeze() {
		Object o = null;
		if (MainCanvas.checkSlot0()) return;
		frozen = true;
	}
	
	public final void unfreeze() {
		frozen = false;
	}
	
	public final void updateDisplayedHp() {
		Object o = null;
		if (MainCanvas.checkSlot13()) return;
		// Drops by 2 per call, then snaps to hitCount once it is no longer above it. For example,
		// going from 10 to 5 shows 10, 8, 6, 4, then 5.
		if (this.displayedHp > this.hitCount) this.displayedHp -= 2; else this.displayedHp = this.hitCount; 
	}
	
	/**
	 * The shot actor's state selects the reaction. Most states launch the monster away from the
	 * shot; for example, a shot to its right gives a leftward push. State 27 is a stronger launch
	 * with half the usual gravity. States 1 and 4 lead into state 4, after 3 ticks for state 1.
	 */
	public final void reactToProjectile(Sprite s) {
		Actor a = (Actor)s;
		switch (a.state) {
			case 24:
				launchAttack(s.posX - posX > 0 ? Integer.MIN_VALUE : 0);
				spawnEffect(7|direction, 12, this, 28);
				break;
			case 27:
				nextVelX = Sprite.player.direction == Integer.MIN_VALUE ? -6<<12 : 6<<12;
				if (locked) {
					nextVelY = -1<<10;
				} else {
					posY = this.homeY - (8<<10);
					nextVelY = 0;
				}
				stepY = 1<<11;
				spawnDrop(10, signBits, direction);
				dead = true;
				locked = true;
				subState = 9;
				fireProjectile(0, 12, this);
				break;
			case 18:
			case 25:
			case 21:
			case 2:
			case 5:
			case 12:
				launchAttack(s.posX - posX > 0 ? Integer.MIN_VALUE : 0);
				spawnEffect(2|direction, 12, this, 15);
				break;
			case 7:
			case 6:
				launchAttack(s.posX - posX > 0 ? Integer.MIN_VALUE : 0);
				break;
			case 8:
				launchAttack(s.posX - posX > 0 ? Integer.MIN_VALUE : 0);
				fireProjectile(1|direction, 12, this);
				break;
			case 3:
				launchAttack(s.posX - posX > 0 ? Integer.MIN_VALUE : 0);
				fireProjectile(14, 12, this);
				break;
			case 1:
				subState = 21;
				spawnDrop(11, signBits, direction);
				spawnTimer = 3;
				fireProjectile(13, 12, this);
				break;
			case 4:
				spawnDrop(11, signBits, direction);
				subState = 4;
				spawnEffect(3|direction, 12, this, 16);
				break;
		}
	}
	
	/**
	 * Spawns an actor attached to owner o at this monster's whole-unit position. s is passed to
	 * placeAt, and callers combine a facing into it.
	 */
	public final void fireProjectile(int s, int spriteId, Creature o) {
		Actor a;
		if ((a = (Actor)stage.spawnActor(spriteId, -1)) != null) {
			a.placeAt(s, posX >> 10, posY >> 10);
			a.attached = true;
			a.stateTimer = 1;
			a.owner = o;
			a.state = 0;
		}
	}
}
