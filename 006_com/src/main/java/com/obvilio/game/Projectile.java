/*
 * Runs the per-tick behaviour of projectiles, beams and spell effects, chosen by the integer state
 * that step, respawnHero, attackTarget and render all switch on. step copies the pending velocity
 * into the applied one, runs the state's motion and lifetime rules, then adds velocity to the
 * position. Positions are fixed-point with 10 fractional bits, so 122880 is 120 pixels.
 * respawnHero runs hit checks for damaging states through attackTarget and ends states on
 * animation or target conditions, often spawning follow-up projectiles. render draws trails,
 * particles and lightning, and for state 3 it also sets the attack box that attackTarget tests, so
 * that box depends on render having run.
 */
package com.obvilio.game;

import com.obvilio.engine.SpriteSheet;
import com.obvilio.util.UiDraw;
import javax.microedition.lcdui.Graphics;

public final class Projectile extends GameObject {
	public static final int[] sizes = { 40, 30 };

	/**
	 * Selects the branch in step, respawnHero, attackTarget and render; spawned children get it
	 * assigned directly, for example 12, 18, 25 or 29.
	 */
	public int state;

	/**
	 * Meaning depends on state: the turning row in 3, the landing height in screen pixels in 23,
	 * the motion pattern selector in 24.
	 */
	public int heading;

	/**
	 * State 3 keeps the last five applied horizontal velocities here, newest first, for its trail;
	 * state 7's render reuses the array as per-particle horizontal offsets.
	 */
	public int[] horizontalHistory = { 0, 0, 0, 0, 0 };

	/**
	 * State 3 keeps the last six vertical velocities; state 26 reads the entries as the renderX
	 * ticks at which each child spawns; state 7's render uses them as particle vertical offsets.
	 */
	public int[] verticalHistory = { 0, 0, 0, 0, 0, 0 };

	/**
	 * Screen-pixel column, and below it the row, chosen for the latest child spawned by state 5.
	 */
	private int spawnColumn;

	private int spawnRow;

	/**
	 * Half period of the flicker in state 21, target screen column in 23, motion pattern in 24.
	 */
	public int variant;

	/**
	 * Fighter whose anchor row is the landing row for states 2 and 9, and whose position is
	 * followed in states 13, 15 and 28.
	 */
	public Fighter target;

	public Projectile(int type, SpriteSheet sprite) {
		super(type, sprite);
	}

	public final void step() {
		advanceFrame();
		// Velocities the switch writes go to pendingVel*, so they only take effect at this copy on
		// the next tick.
		velX = pendingVelX;
		velY = pendingVelY;
		switch (state) {
			case 0:
			default:
				break;
			case 1:
				if (posX - originX < -122880 || posX - originX > 122880) {
					remove();
				}
				break;
			case 2:
				// Fall speed grows with horizontal distance from launch: 50 pixels out (51200)
				// gives 10240, 10 pixels per tick from the next tick.
				pendingVelY = Math.abs(posX - originX) / 5;
				// Tests the next position so the shot stops exactly on the target's row rather
				// than passing through it.
				if (posY + velY > target.anchorY) {
					posY = anchorY = target.anchorY;
					velY = 0;
					velX = 0;
					remove();
					spawnEffect(posX, posY, 12, target);
				}
				break;
			case 3:
				// Shifts both histories one slot older before storing this tick's velocities at
				// index 0.
				for (int n1 = 4; n1 > 0; n1--) {
					horizontalHistory[n1] = horizontalHistory[n1 - 1];
				}
				horizontalHistory[0] = pendingVelX;
				for (int n1 = 5; n1 > 0; n1--) {
					verticalHistory[n1] = verticalHistory[n1 - 1];
				}
				verticalHistory[0] = pendingVelY;
				if (posX < originX - 245760 || posX > originX + 245760) {
					remove();
				}
				// Within 20 pixels of the launch x the anchor row follows the shot while it rises,
				// or sits 35 pixels below the launch row when heading is below it; farther out it
				// sits 20 pixels below heading.
				if (posX < originX + 20480 && posX > originX - 20480) {
					if (posY < originY - 4096 && heading < originY) {
						anchorY = posY;
					}
					if (heading > originY) {
						anchorY = originY + 40960 - 5120 + 1;
					}
				} else {
					anchorY = heading + 40960 - 20480 + 1;
				}
				// Worked case, orientation 0, originY 0, heading 40960: the offset is -20480, so
				// pendingVelX is -5 times pendingVelY at posY 0, zero at the midpoint 20480 and +5
				// times at 40960.
				if (heading > originY ? heading > posY : heading < posY) {
					pendingVelX = (orientation == 0 ? 1 : -1)
							* 10
							* (posY - originY + (heading > originY ? -1 : 1) * (Math.abs(heading - originY) / 2))
							* pendingVelY / Math.abs(heading - originY);
				} else {
					// Once past the turning row, vertical motion stops and horizontal speed grows
					// by 3 pixels per tick in the facing direction.
					pendingVelX = (orientation == 0 ? 1 : -1) * (Math.abs(pendingVelX) + 3072);
					pendingVelY = 0;
				}
				break;
			case 4:
				// renderX serves as a tick counter; the camera lock is released at 25 and the
				// effect is removed after 30.
				renderX++;
				if (renderX == 25) {
					Stage.cameraLocked = false;
				}
				if (renderX > 30) {
					remove();
				}
				break;
			case 5:
				renderX++;
				if (renderX == 25) {
					Stage.cameraLocked = false;
				}
				if (renderX > 30) {
					remove();
				}
				// Every third tick picks a random screen column around 40 pixels ahead of centre
				// and spawns one falling child there.
				if (renderX % 3 == 0) {
					spawnColumn = 120 + (orientation == 0 ? 40 : -40) + UiDraw.signedRandomMod(60);
					int n1 = spawnColumn;
					Projectile projectile = this;
					int n4 = 0;
					int n5 = 0;
					// find the first open tile in the column, then the first solid tile below it
					for (int n6 = 0; n6 < 320; n6 += projectile.tileMap.blockHeight) {
						int tile = projectile.tileMap.getCellValue((projectile.camera.getEngine().viewX >> 10) + n1,
								(projectile.camera.getEngine().viewY >> 10) + n6);
						// 160 is the start row used when the column holds no tile of value 0.
						n4 = 160;
						if (tile == 0) {
							n4 = n6;
							break;
						}
					}
					for (int n6 = n4; n6 < 320; n6 += projectile.tileMap.blockHeight) {
						int tile = projectile.tileMap.getCellValue((projectile.camera.getEngine().viewX >> 10) + n1,
								(projectile.camera.getEngine().viewY >> 10) + n6);
						// 320, the screen height, is the floor used when no solid tile is found
						// below the start row.
						n5 = 320;
						if (projectile.isSolidTile(tile)) {
							n5 = n6;
							break;
						}
					}
					if (n5 >= 320) {
						System.out.println("downline: " + n5);
						n5 = 320;
					}
					// The random row lies between the open row and the floor; a zero-height gap is
					// widened to 1 so randomIndex gets a positive bound.
					spawnRow = n4 + UiDraw.randomIndex(n5 - n4 == 0 ? 1 : n5 - n4);
					int n2 = spawnColumn;
					int n3 = spawnRow;
					int n7 = orientation;
					Projectile projectile2;
					if ((projectile2 = (Projectile) stage.spawnSprite(13, -1)) != null) {
						projectile2.reset();
						projectile2.setFrame(7 | projectile.orientation);
						int n9;
						// The child starts on a 45-degree diagonal ending at the chosen cell,
						// clipped to the screen edge: column 150, row 100 gives n9 100, so it
						// starts at screen (50, 0).
						if (n7 == 0) {
							n9 = Math.min(n2, n3);
							projectile2.posX = projectile.camera.getEngine().viewX + (n2 - n9 << 10);
							projectile2.pendingVelX = 0;
							projectile2.pendingVelY = 0;
							// State 29 adds these to the pending velocities each tick, so the
							// child accelerates equally on both axes and stays on the diagonal
							// until it reaches anchorY.
							projectile2.jumpTimer = 3072;
							projectile2.fallTimer = 3072;
						} else {
							// Mirrored for the other facing: the start is measured from the right
							// edge and the horizontal acceleration is negative.
							n9 = Math.min(240 - n2, n3);
							projectile2.posX = projectile.camera.getEngine().viewX + (n2 + n9 << 10);
							projectile2.pendingVelX = 0;
							projectile2.pendingVelY = 0;
							projectile2.jumpTimer = -3072;
							projectile2.fallTimer = 3072;
						}
						projectile2.posY = projectile.camera.getEngine().viewY + (n3 - n9 << 10);
						projectile2.anchorY = projectile.camera.getEngine().viewY + (n3 << 10);
						projectile2.target = projectile.target;
						projectile2.state = 29;
					}
				}
				break;
			case 6:
				renderX++;
				// Lifetime scales with on-screen enemies, capped at 4: three enemies give 3 × 2 +
				// 10 = 16 ticks.
				if (renderX > (Math.min(4, countNearby()) << 1) + 10) {
					remove();
					Stage.cameraLocked = false;
				}
				break;
			case 7:
				renderX++;
				// On even ticks, while an enemy is within range, the target gains a tenth of
				// damage[6] and the nearest enemy takes the same amount.
				if (renderX % 2 == 0
						&& findNearestEnemy(posX, posY, 240, 0) != null
						&& target != null) {
					target.addHeal(GameConfig.damage[6] / 10);
					findNearestEnemy(posX, posY, 240, 0).onCollide(GameConfig.damage[6] / 10, this, 3);
				}
				if (renderX > 20) {
					remove();
					Stage.cameraLocked = false;
				}
				break;
			case 8:
			case 27:
				if (posX - originX < -122880 || posX - originX > 122880) {
					remove();
				}
				break;
			case 9:
				// Same fall rule as state 2, but it compares the current position, keeps its
				// velocity and spawns effect 18 instead of 12.
				pendingVelY = Math.abs(posX - originX) / 5;
				if (posY > target.anchorY) {
					posY = anchorY = target.anchorY;
					remove();
					spawnEffect(posX, posY, 18, target);
				}
				break;
			case 21:
				renderX++;
				// Wraps the counter into 0 to 2 × variant − 1; with variant 4 posY is reset to
				// originY at 0 and set to 0 at 4.
				renderX = renderX >= 2 * variant ? renderX - 2 * variant : renderX;
				if (renderX == 0) {
					posY = originY;
				}
				if (renderX == variant) {
					posY = 0;
				}
				// Removed once it leaves the camera's 240-pixel-wide view horizontally.
				if (posX < camera.getEngine().viewX || posX > camera.getEngine().viewX + 245760) {
					remove();
				}
				break;
			case 23:
				// fallTimer acts as gravity, added to the vertical speed each tick.
				pendingVelY += fallTimer;
				if (orientation == 0) {
					// x is derived from y: when posY reaches viewY plus heading pixels, posX is
					// viewX plus variant pixels, starting from the left edge for orientation 0 and
					// the right edge otherwise.
					posX = camera.getEngine().viewX + variant * (posY - camera.getEngine().viewY) / heading;
				} else {
					posX = camera.getEngine().viewX + 245760 + (variant - 240) * (posY - camera.getEngine().viewY)
							/ heading;
				}
				break;
			case 24:
				// Variants 1 and 2 zigzag vertically, switching sign every 16 or 6 ticks, with
				// opposite phase for heading -1; variant 0 sets one horizontal burst at tick 15 or
				// tick 1.
				if (variant == 1) {
					if (heading == 1) {
						if (renderX / 16 % 2 == 0) {
							pendingVelY = 5120;
						} else {
							pendingVelY = -5120;
						}
					} else if (heading == -1) {
						if (renderX / 16 % 2 == 1) {
							pendingVelY = 5120;
						} else {
							pendingVelY = -5120;
						}
					}
				} else if (variant == 0) {
					if (heading == 1 || heading == -1) {
						if (renderX == 15) {
							pendingVelX = (orientation == 0 ? 20 : -20) << 10;
						}
					} else if (renderX == 1) {
						pendingVelX = (orientation == 0 ? 6 : -6) << 10;
					}
				} else if (variant == 2) {
					if (heading == 1) {
						if (renderX / 6 % 2 == 0) {
							pendingVelY = 5120;
						} else {
							pendingVelY = -5120;
						}
					} else if (heading == -1) {
						if (renderX / 6 % 2 == 1) {
							pendingVelY = 3072;
						} else {
							pendingVelY = -3072;
						}
					}
				}
				renderX++;
				break;
			case 26:
				// Spawns child i when renderX equals verticalHistory[i]; against the hero they
				// line up 30 + 25i pixels ahead, otherwise they form a ring: (-30,+25), (0,+50),
				// (30,+25), (30,-25), (0,-50), (-30,-25) pixels.
				for (int n1 = 0; n1 < 6; n1++) {
					if (renderX == verticalHistory[n1]) {
						int n2 = n1;
						Projectile projectile = this;
						Projectile projectile2;
						if ((projectile2 = (Projectile) stage.spawnSprite(18, -1)) != null) {
							projectile2.reset();
							projectile2.setFrame(2);
							if (projectile.target == GameObject.hero) {
								if (projectile.orientation == 0) {
									projectile2.posX = projectile.posX + (30 + n2 * 25 << 10);
								} else {
									projectile2.posX = projectile.posX - (30 + n2 * 25 << 10);
								}
								projectile2.posY = projectile.posY;
							} else {
								projectile2.posX = projectile.posX
										+ ((n2 < 3 ? n2 - 1 : 4 - n2) * 30 << 10);
								projectile2.posY = projectile.posY
										+ (n2 < 3 ? 1 : -1)
										* ((n2 - 1) % 3 == 0 ? 51200 : 25600);
							}
							projectile2.anchorY = projectile2.posY;
							projectile2.target = projectile.target;
							projectile2.state = 25;
						}
					} else if (renderX > verticalHistory[5]) {
						remove();
					}
				}
				renderX++;
				break;
		}
		posX += velX;
		posY += velY;
		// State 24 keeps its depth row equal to its position so the depth check in attackTarget
		// follows its zigzag.
		if (state == 24) {
			anchorY = posY;
		}
	}

	/**
	 * Runs the hit checks for damaging states, then the per-state end conditions, several of which
	 * spawn follow-up projectiles through spawnEffect or fireTowardHero.
	 */
	public final void respawnHero() {
		Projectile projectile = this;
		int n1;
		// n1 marks the states that deal contact damage through attackTarget.
		switch (state) {
			default:
				n1 = 0;
				break;
			case 1:
			case 2:
			case 3:
			case 8:
			case 12:
			case 18:
			case 20:
			case 21:
			case 24:
			case 25:
			case 27:
				n1 = 1;
				break;
		}
		if (n1 != 0) {
			// With no target the shot tests the hero; with an enemy target it tests that enemy's
			// opponent; with a non-enemy target it tests every enemy for which canAct() is false.
			if (target == null || projectile.target.isEnemy()) {
				if (projectile.target == null || !projectile.target.isEnemy()) {
					projectile.attackTarget(GameObject.hero);
				} else {
					projectile.attackTarget(((Hero) projectile.target).opponent);
				}
			} else {
				for (int n2 = 0; n2 < Stage.sprites.length; n2++) {
					if (Stage.sprites[n2] != null && Stage.sprites[n2].isEnemy()) {
						Hero fighter;
						if (!(fighter = (Hero) Stage.sprites[n2]).canAct()) {
							projectile.attackTarget(fighter);
						}
					}
				}
			}
		}
		switch (state) {
			case 4:
				// Damages once, on the tick renderX equals 1, every enemy that fails canAct(), is
				// grounded and has an actionType outside 9 to 16, then records the nearest enemy
				// as Stage.enemy.
				if (renderX == 1) {
					int n3;
					for (n3 = 0; n3 < Stage.sprites.length; n3++) {
						if (Stage.sprites[n3] != null && Stage.sprites[n3].isEnemy()) {
							Hero fighter2;
							if (!(fighter2 = (Hero) Stage.sprites[n3]).canAct()
									&& (fighter2.actionType < 9 || fighter2.actionType > 16)
									&& fighter2.isGrounded()) {
								fighter2.onCollide(GameConfig.damage[3], this, 3);
							}
						}
					}
					Stage.enemy = (Hero) findNearestEnemy(posX, posY, 240, 1);
				}
				break;
			case 5:
				// Same area hit as state 4, fired at tick 18 with damage[4].
				if (renderX == 18) {
					int n4;
					for (n4 = 0; n4 < Stage.sprites.length; n4++) {
						if (Stage.sprites[n4] != null && Stage.sprites[n4].isEnemy()) {
							Hero fighter3;
							if (!(fighter3 = (Hero) Stage.sprites[n4]).canAct()
									&& (fighter3.actionType < 9 || fighter3.actionType > 16)
									&& fighter3.isGrounded()) {
								fighter3.onCollide(GameConfig.damage[4], this, 3);
							}
						}
					}
					Stage.enemy = (Hero) findNearestEnemy(posX, posY, 240, 1);
				}
				break;
			case 0:
			case 10:
			case 11:
			case 12:
			case 17:
			case 20:
			case 25:
				if (projectile.isAnimEnded()) {
					// Setting frameTick to the last frame before remove keeps the final frame
					// shown instead of restarting the animation.
					projectile.frameTick = projectile.frameCount - 1;
					projectile.remove();
				}
				break;
			case 13:
				projectile.posX = projectile.target.posX;
				projectile.posY = projectile.target.posY;
				// Follows the target and ends once the target's phase drops to 0 or below.
				if (projectile.target.phase <= 0) {
					projectile.frameTick = projectile.frameCount - 1;
					projectile.remove();
				}
				break;
			case 15:
			case 28:
				projectile.posX = projectile.target.posX;
				projectile.posY = projectile.target.posY;
				// Follows the target and ends when the target leaves actionType 10 or becomes
				// inactive.
				if (projectile.target.actionType != 10 || !projectile.target.active) {
					projectile.frameTick = projectile.frameCount - 1;
					projectile.remove();
				}
				break;
			case 16:
				// Ends once the target's specialTimer leaves 4 and makes the target spawn the
				// state 17 follow-up.
				if (projectile.target.specialTimer != 4) {
					projectile.frameTick = projectile.frameCount - 1;
					projectile.remove();
					projectile.target.spawnProjectile(4, 12, projectile.target, 17);
				}
				break;
			case 18:
				// Reached from state 9's effect: when the animation ends it fires a new shot
				// toward the hero from this point.
				if (projectile.isAnimEnded()) {
					projectile.frameTick = projectile.frameCount - 1;
					projectile.remove();
					projectile.fireTowardHero(5, 12, projectile.posX, projectile.posY);
				}
				break;
			case 23:
				projectile.renderX++;
				// Lands below anchorY: spawns an impact effect 5 pixels above it, shakes the stage
				// and hurts a Hero target, knocking it down unless its specialTimer is 5.
				if (projectile.posY > projectile.anchorY) {
					projectile.spawnEffect(projectile.posX, projectile.anchorY - 5120, 12,
							projectile.target);
					if (projectile.target instanceof Hero) {
						Stage.shake(3, 1);
						Hero hero;
						(hero = (Hero) projectile.target).hurt();
						if (hero.specialTimer != 5) {
							hero.knockDown();
						}
					}
					projectile.remove();
				}
				break;
			case 24:
				if (projectile.variant == 2) {
					// Variant 2 beams end 80 pixels from launch, others 180; the owning Hero's
					// beam is ended first.
					if (Math.abs(projectile.posX - projectile.originX >> 10) > 80) {
						if (projectile.target != null) {
							Hero hero;
							(hero = (Hero) projectile.target).endBeam();
						}
						projectile.remove();
					}
				} else if (Math.abs(projectile.posX - projectile.originX >> 10) > 180) {
					if (projectile.target != null) {
						Hero hero;
						(hero = (Hero) projectile.target).endBeam();
					}
					projectile.remove();
				}
				break;
			case 29:
				// Applies the acceleration set by state 5 until the landing row, then fires a shot
				// 5 pixels above the landing point.
				projectile.pendingVelX += projectile.jumpTimer;
				projectile.pendingVelY += projectile.fallTimer;
				if (projectile.posY >= projectile.anchorY) {
					projectile.posY = projectile.anchorY;
					projectile.remove();
					projectile.fireTowardHero(12, 12, projectile.posX, projectile.posY - 5120);
					Stage.flash(1, 16777215);
				}
				break;
		}
	}

	/**
	 * Hit test against one fighter: filters by actionType, requires a non-empty attack box,
	 * compares depth rows, tests box overlap, then deals damage chosen by state.
	 */
	private void attackTarget(Fighter victim) {
		Object o = null;
		// No hit is tested while GameCanvas reports hit checks blocked.
		if (GameCanvas.isHitCheckBlocked()) {
			return;
		}
		// State 25 still hits enemies in actionType 9 or 10; every other case ignores fighters in
		// 9 to 16.
		if (state == 25) {
			if (victim.isEnemy()) {
				if (victim.actionType >= 11 && victim.actionType <= 16) {
					return;
				}
			} else if (victim.actionType >= 9 && victim.actionType <= 16) {
				return;
			}
		} else if (victim.actionType >= 9 && victim.actionType <= 16) {
			return;
		}
		GameObject other = victim;
		Projectile projectile = this;
		int n1 = 0;
		int n2 = 0;
		int n3 = 0;
		int n4 = 0;
		int n5 = projectile.attackLeft;
		int n6 = projectile.attackRight;
		int n7 = projectile.attackTop;
		int n8 = projectile.attackBottom;
		boolean b;
		// An attack box with equal left and right or equal top and bottom counts as no hitbox; its
		// edges are pixel offsets from the projectile position.
		if (n5 != n6 && n7 != n8) {
			int n9 = n5 + (projectile.posX >> 10);
			int n10 = n6 + (projectile.posX >> 10);
			int n11 = n7 + (projectile.posY >> 10);
			int n12 = n8 + (projectile.posY >> 10);
			// Depth rows must be within 10 pixels for states 21 and 24 and within 25 pixels
			// otherwise.
			if ((projectile.state == 21 || projectile.state == 24)
					&& (projectile.anchorY - other.anchorY > 10240
					|| projectile.anchorY - other.anchorY < -10240)) {
				b = false;
			} else if (projectile.anchorY - other.anchorY <= 25600
					&& projectile.anchorY - other.anchorY >= -25600) {
				b = other.overlaps(n9, n11, n10, n12);
			} else {
				b = false;
			}
		} else {
			b = false;
		}
		if (b) {
			if (victim.isEnemy()) {
				Stage.enemy = (Hero) victim;
			}
			// States without a case, such as 12, 18 or 20, deal 5.
			int n13 = 5;
			switch (state) {
				// States 1 and 2 end on their first hit; the other listed states keep going and
				// can hit again on later ticks.
				case 1:
					n13 = GameConfig.damage[0];
					frameTick = frameCount - 1;
					remove();
					break;
				case 2:
					n13 = GameConfig.damage[1];
					frameTick = frameCount - 1;
					remove();
					break;
				case 3:
					n13 = GameConfig.damage[2];
					break;
				case 8:
					n13 = GameConfig.damage[7];
					break;
				case 21:
					n13 = GameConfig.damage[11];
					break;
				case 24:
					n13 = GameConfig.damage[10];
					break;
				case 25:
					// Children of state 26 aimed at the hero use damage[9]; the ring variant deals
					// a fixed 15.
					if (target == GameObject.hero) {
						n13 = GameConfig.damage[9];
					} else {
						n13 = 15;
					}
					break;
				case 27:
					n13 = GameConfig.damage[8];
					break;
			}
			victim.onCollide(n13, this, 3);
		}
	}

	/**
	 * Draws by state; some branches also change state data (the state 3 attack box, the state 7
	 * particle arrays, the state 6 damage and enemy frames).
	 */
	public final void render(Graphics g, int camX, int camY) {
        int n1, n2, n3, n4;
        n1 = (posX >> 10) - camX;
        n2 = (posY >> 10) - camY;
        switch (state) {
            default:
                super.render(g, camX, camY);
                break;
            case 3:
                // Draws every frame when blinkTimer is 0; otherwise it counts down and draws only
                // on odd values: 4 gives drawn, hidden, drawn, hidden, then steady.
                if (blinkTimer == 0
                        || --blinkTimer > 0
                        && (blinkTimer & 1) != 0) {
                    n3 = sheet.boundLeft;
                    n4 = sheet.boundRight;
                    int n5 = sheet.boundTop;
                    int n6 = sheet.boundBottom;
                    if (orientation == 0) {
                        if (pendingVelX > 0) {
                            // The box extends back by the distance covered in the last five ticks
                            // plus 20 pixels, so a fast shot hits along its whole streak.
                            attackLeft = -(sum(horizontalHistory, 0, 5) >> 10) - 20;
                            attackRight = 20;
                            attackTop = 0;
                            attackBottom = 20;
                        }
                    } else if (pendingVelX < 0) {
                        attackLeft = -20;
                        attackRight = -(sum(horizontalHistory, 0, 5) >> 10) + 20;
                        attackTop = 0;
                        attackBottom = 20;
                    }
                    // Skips drawing when the sprite bounds fall outside the 240 × 320 screen.
                    if (n1 + n4 >= 0 && n1 + n3 <= 240 && n2 + n6 >= 0 && n2 + n5 <= 320) {
                        // Copy k is drawn where the shot was about k ticks ago, using partial sums
                        // of the histories; copies past the fourth reuse frame 3.
                        for (int n7 = 0; n7 < 5; n7++) {
                            sheet.paint(g, n1 - (sum(horizontalHistory, 0, n7) >> 10),
                                    n2 - (sum(verticalHistory, 1, n7 + 1) >> 10), 6,
                                    n7 > 3 ? 3 : n7, paletteIndex);
                        }
                    }
                }
                break;
            case 4:
                // One hundred random particles are drawn each frame, mirrored about screen column
                // 120.
                for (n3 = 0;
                     n3 < 100;
                     n3++) {
                    int n5;
                    n5 = UiDraw.randomIndex(240);
                    // Base column widens with row: at row 120 it is 20 + 120·4·120/960 = 80,
                    // mirrored to 160, before the random jitter.
                    n4 = 20 + n5 * 4 * n5 / 960 + UiDraw.signedRandomMod(20 + n5 / 2);
                    int n6;
                    n6 = 240 - n4;
                    g.setColor(47871);
                    int n7;
                    n7 = 1 + UiDraw.randomIndex(3);
                    g.fillRect(n4, n5, n7, n7);
                    g.fillRect(n6, n5, n7, n7);
                    g.setColor(16777215);
                    g.fillRect(n4 + n7 - 1, n5, 1, 1);
                    g.fillRect(n6 + n7 - 1, n5, 1, 1);
                }
                break;
            case 6:
                // Chain lightning: with an enemy near the launch point it hops from enemy to
                // enemy, first in the facing direction, then the other way.
                if (findNearestEnemy(originX, originY, 240, 0) != null) {
                    n3 = posX;
                    n4 = posY;
                    int n5 = posX;
                    int n6 = target.posY;
                    int n7;
                    n7 = 0;
                    int n8 = orientation == 0 ? 1 : -1;
                    // Link count is min(on-screen enemies capped at 4, 1 + renderX/2), so the
                    // chain gains a link every two ticks.
                    while (findNearestEnemy(n5, n6, 240, n8) != null
                            && n7 < Math.min(Math.min(4, countNearby()), 1 + renderX / 2)) {
                        Fighter fighter = findNearestEnemy(n5, n6, 240, n8);
                        stage.drawLightning(g, n3, n4 - 20480, fighter.posX, fighter.posY, 16777215, 37119);
                        stage.drawLightning(g, n3, n4 - 20480, fighter.posX, fighter.posY, 16777215, 37119);
                        n3 = fighter.posX;
                        n4 = fighter.posY;
                        sheet.paint(g, n3 - camera.getEngine().viewX >> 10,
                                n4 - camera.getEngine().viewY >> 10, 7, renderX % 4, paletteIndex);
                        // Hit enemies are held in a hurt frame during the first 2 × count ticks;
                        // kind 4 uses frame 2.
                        if (renderX <= Math.min(4, countNearby()) << 1) {
                            if (fighter.kind != 4) {
                                fighter.setFrame(3 | (orientation == 0 ? Integer.MIN_VALUE : 0));
                            } else {
                                fighter.setFrame(2 | (orientation == 0 ? Integer.MIN_VALUE : 0));
                            }
                        }
                        // Damage lands when renderX equals the limit that step removes the effect
                        // just after.
                        if (renderX == (Math.min(4, countNearby()) << 1) + 10) {
                            fighter.onCollide(GameConfig.damage[5], this, 3);
                        }
                        n5 = n3;
                        n6 = n4;
                        n7++;
                    }
                    // The reverse pass restarts the search at the caster but keeps the last link
                    // point and the link count.
                    n5 = posX;
                    n6 = target.posY;
                    while (findNearestEnemy(n5, n6, 240, -n8) != null) {
                        if (n7 >= Math.min(
                                Math.min(4, countNearby()), 1 + renderX / 2)) {
                            break;
                        }
                        Fighter fighter = findNearestEnemy(n5, n6, 240, -n8);
                        stage.drawLightning(g, n3, n4 - 20480, fighter.posX, fighter.posY, 16777215, 37119);
                        stage.drawLightning(g, n3, n4 - 20480, fighter.posX, fighter.posY, 16777215, 37119);
                        n3 = fighter.posX;
                        n4 = fighter.posY;
                        sheet.paint(g, n3 - camera.getEngine().viewX >> 10,
                                n4 - camera.getEngine().viewY >> 10, 7, renderX % 4, paletteIndex);
                        if (renderX <= Math.min(4, countNearby()) << 1) {
                            fighter.setFrame(3 | orientation);
                        }
                        if (renderX > (Math.min(4, countNearby()) << 1) + 10) {
                            fighter.onCollide(GameConfig.damage[5], this, 3);
                        }
                        n5 = n3;
                        n6 = n4;
                        n7++;
                    }
                } else {
                    // With no enemy, two bolts go from 20 pixels above the launch point to the
                    // screen edge in the facing direction, 160 pixels down.
                    stage.drawLightning(g, originX, originY - 20480,
                            camera.getEngine().viewX + ((orientation == 0 ? 240 : 0) << 10),
                            camera.getEngine().viewY + 163840, 16777215, 37119);
                    stage.drawLightning(g, originX, originY - 20480,
                            camera.getEngine().viewX + (((orientation == 0 ? 240 : 0)) << 10),
                            camera.getEngine().viewY + 163840, 16777215, 37119);
                }
                break;
            case 7:
                // Drain beam from the caster's hand to the nearest enemy, plus five particles
                // flowing back along it.
                if (findNearestEnemy(posX, posY, 240, 0) != null) {
                    stage.drawLightning(g,
                            posX + (mirrorMask == 0 ? -12288 : 12288),
                            originY - 60416,
                            findNearestEnemy(posX, posY, 240, 0).posX,
                            findNearestEnemy(posX, posY, 240, 0).posY, 16733268, 9502792);
                    int n5 = (findNearestEnemy(posX, posY, 240, 0).posX) - camera.getEngine().viewX >> 10;
                    int n6 = (findNearestEnemy(posX, posY, 240, 0).posY - camera.getEngine().viewY >> 10) - 20;
                    int n7 = originX - camera.getEngine().viewX >> 10;
                    int n8 = originY - camera.getEngine().viewY >> 10;
                    for (int n9 = 0;
                         n9 < 5;
                         n9++) {
                        // Particles parked at -1000 are not drawn.
                        if (verticalHistory[n9] >= 0
                                || verticalHistory[n9] < 0 && horizontalHistory[n9] != 0) {
                            sheet.paint(g, n5 + horizontalHistory[n9], n6 + horizontalHistory[n9]
                                            * (n8 - n6) / (n7 - n5)
                                            + (n9 - 2)
                                            * (verticalHistory[n9] - horizontalHistory[n9]
                                            * (n8 - n6) / (n7 - n5)), 19,
                                    (renderX + n9) % 4, 0);
                        }
                        // From zero a particle first swings out on a parabola: v 5 gives 18
                        // pixels, v 20 gives 40, v 40 returns to 0, then it moves an eighth of the
                        // way back each frame.
                        if ((orientation == 0 ? -1 : 1)
                                * horizontalHistory[n9] <= 0
                                && verticalHistory[n9] <= 35) {
                            verticalHistory[n9] += 5;
                            horizontalHistory[n9] = (orientation == 0 ? -1 : 1)
                                    * (verticalHistory[n9] * verticalHistory[n9]
                                    / 10 - 4 * verticalHistory[n9]);
                        } else {
                            verticalHistory[n9] += (n8 - n6 - 40) / 8;
                            horizontalHistory[n9] += (n7 - n5) / 8;
                        }
                        // A particle that has travelled past the caster is parked at -1000 and an
                        // arrival sprite is drawn at the caster.
                        if (Math.abs(horizontalHistory[n9]) > Math.abs(n7 - n5)) {
                            verticalHistory[n9] = -1000;
                            horizontalHistory[n9] = -1000;
                            sheet
                                    .paint(g, n7 - (orientation == 0 ? -20 : 20), n8, 19, 0, 0);
                        }
                    }
                } else {
                    stage.drawLightning(g, originX + (orientation == 0 ? 8192 : -8192),
                            originY - 60416,
                            camera.getEngine().viewX + (((orientation == 0 ? 240 : 0)) << 10),
                            camera.getEngine().viewY + 163840, 16733268, 9502792);
                }
                break;
            case 23:
                SpriteSheet spriteSheet;
                spriteSheet = SpriteSheet.get(49);
                // On odd ticks marks the landing point at screen (variant, heading + 10) from
                // sheet 49.
                if (renderX % 2 == 1) {
                    spriteSheet.paint(g, variant, heading + 10, 0, 0, 0);
                }
                super.render(g, camX, camY);
                break;
            case 24:
                // Heading 1, -2 and 2 select the first colour pair for the beam; any other heading
                // selects the second.
                if (heading == 1 || heading == -2 || heading == 2) {
                    stage.drawLightning(g, originX, originY, posX, posY, 16758503, 6557695);
                    stage.drawLightning(g, originX, originY, posX, posY, 16758503, 6557695);
                } else {
                    stage.drawLightning(g, originX, originY, posX, posY, 16777215, 37119);
                    stage.drawLightning(g, originX, originY, posX, posY, 16777215, 37119);
                }
                super.render(g, camX, camY);
                break;
            case 5:
            case 26:
            case 27:
                break;
        }
    }

	/**
	 * Counts enemies strictly inside the 240 × 320 view; one at screen column 0 is excluded
	 * because |0 − 120| is not below 120.
	 */
	private int countNearby() {
		int n1 = 0;
		for (int n3 = 0; n3 < Stage.sprites.length; n3++) {
			if (Stage.sprites[n3] != null && Stage.sprites[n3].isEnemy()) {
				int n4 = Stage.sprites[n3].posY - camera.getEngine().viewY >> 10;
				if (Math.abs((Stage.sprites[n3].posX - camera.getEngine().viewX >> 10) - 120) < 120
						&& Math.abs(n4 - 160) < 160) {
					n1++;
				}
			}
		}
		return n1;
	}

	/**
	 * Sums array[startIndex] up to but not including endIndex; returns 0 when the range is empty.
	 */
	private static int sum(int[] array, int startIndex, int endIndex) {
        int result = 0;
        int idx = startIndex;
        while (idx < endIndex) {
            result += array[idx];
            idx++;
        }
        return result;
    }

	/**
	 * Spawns an impact sprite of type 12 that takes the given code as its state, so it is later
	 * handled by respawnHero.
	 */
	private void spawnEffect(int x, int y, int n3, Fighter fighter) {
		Object o = null;
		if (GameCanvas.isEffectBlocked()) {
			return;
		}
		// Code 12 uses frame 12 and code 18 frame 17; any other code spawns nothing.
		switch (n3) {
			case 12:
				Projectile projectile3;
				if ((projectile3 = (Projectile) stage.spawnSprite(
						12, -1)) != null) {
					projectile3.reset();
					projectile3.setFrame(12);
					projectile3.posX = x;
					projectile3.posY = y;
					projectile3.anchorY = y;
					projectile3.state = n3;
					projectile3.target = fighter;
				}
				break;
			case 18:
				Projectile projectile5;
				if ((projectile5 = (Projectile) stage.spawnSprite(
						12, -1)) != null) {
					projectile5.reset();
					projectile5.setFrame(17);
					projectile5.posX = x;
					projectile5.posY = y;
					projectile5.anchorY = y;
					projectile5.state = n3;
					projectile5.target = fighter;
				}
				break;
			default:
				break;
		}
	}
}
