/*
 * Runs short-lived skill, projectile and effect actors, each one behaving according to the integer
 * state field. step plans and applies movement: it copies nextVelX/nextVelY into the current
 * velocity, runs the state's motion rule, then adds velocity to position, where positions are
 * fixed point with 1024 units per pixel. spawnBoss handles contact through attackTarget and
 * removes each state when its timer, animation, distance or owner condition ends. paint draws the
 * state's visuals in screen pixels on a 176x208 view. range, targetX, spawnTimer, velHistory and
 * posHistory mean different things in different states, and new effects are made with
 * stage.spawnActor, then reset, and then given position, owner and state.
 */
package com.obvilio.sprite;

import com.obvilio.engine.AnimationSprite;
import com.obvilio.ui.MessagePanel;
import javax.microedition.lcdui.Graphics;

/**
 * 行为体 - 技能、投射物、多形态移动/渲染。
 */
public final class Actor extends Sprite {
	/**
	 * 范围参数/作用参数. Range parameter/effect parameter
	 */
	public int range;

	/**
	 * 目标参数（视state而定：坐标、方向或模式）. Target parameter (coordinate, direction or mode depending on state)
	 */
	public int targetX;

	/** 速度历史记录 Velocity history */
	public int[] velHistory = { 0, 0, 0, 0, 0 };

	/** 位置历史记录 Position history */
	public int[] posHistory = { 0, 0, 0, 0, 0, 0 };

	/** 出生位置X Spawn position X */
	private int spawnX;

	/** 出生位置Y Spawn position Y */
	private int spawnY2;

	/**
	 * 尺寸数据.
	 */
	public static final int[] sizes = { 40, 30 };

	/**
	 * 所有者.    <br> Owner
	 */
	public Creature owner;

	/**
	 * 状态. State
	 */
	public int state;

	/**
	 * 构造函数.
	 * @param maxHp 最大生命值.
	 * @param anim 动画.
	 */
	public Actor(int maxHp, AnimationSprite anim) {
		super(maxHp, anim);
	}

	/**
	 * 行为体每帧的状态更新. Per-frame state update of the actor.
	 */
	public final void step() {
		advanceFrame(); // 帧推进 Frame advance

		// The velocity planned on the previous call becomes current here, before the switch plans
		// new values, so a nextVelX/nextVelY change made below moves the actor from the following
		// frame on.
		velX = nextVelX;
		velY = nextVelY;

		switch (this.state) {
		case 1: // 石球状态. Stones sphere state.

			// 90112 is 88 pixels (88 * 1024): the stone is removed once it drifts more than 88 px
			// either side of homeX. States 8 and 27 use the same limit.
			if (this.posX - this.homeX < -90112 || this.posX - this.homeX > 90112) {
				this.unregister();
			}

			break;

		case 2: // 闪电效果.    <br> Lightning effect.
			// Downward speed grows with horizontal distance from homeX: 50 px away (51200 units)
			// gives nextVelY 10240, i.e. 10 px per frame, so the bolt bends toward the ground.
			this.nextVelY = Math.abs(this.posX - this.homeX) / 5;

			// The test uses the next position, so the bolt snaps to the owner's ground line homeY
			// instead of passing it, stops, removes itself and leaves a state 12 explosion.
			if (this.posY + this.velY > this.owner.homeY) {
				this.posY = this.homeY = this.owner.homeY;
				this.velY = this.velX = 0;
				this.unregister();
				this.spawnImpactEffect(this.posX, this.posY, 12, this.owner);
			}

			break;

		case 8: // 水实体的形态.    <br> Water entity forms.

			if (this.posX - this.homeX < -90112 || this.posX - this.homeX > 90112) {
				this.unregister();
			}

			break;

		case 9: // 地裂效果.    <br> Ground cracks effect.
			this.nextVelY = Math.abs(this.posX - this.homeX) / 5;

			// Unlike state 2 this tests the current posY, so the crack may move one frame past the
			// owner's homeY before it is snapped back; it leaves a state 18 ring impact.
			if (this.posY > this.owner.homeY) {
				this.posY = this.homeY = this.owner.homeY;
				this.unregister();
				this.spawnImpactEffect(this.posX, this.posY, 18, this.owner);
			}

			break;

		case 27: // 毒实体的形态.    <br> The form of poisonous entities.

			if (this.posX - this.homeX < -90112 || this.posX - this.homeX > 90112) {
				this.unregister();
			}

			break;

		case 3:
			// 风吼效果
			// 速度/位置历史轨迹
			for (int i = 4; i > 0; i--) {
				// velHistory keeps the last five nextVelX values, with slot 0 the newest; paint
				// sums these to place the trailing images and to stretch the hit box.
				this.velHistory[i] = this.velHistory[i - 1];
			}
			this.velHistory[0] = this.nextVelX;

			// posHistory has six slots and here receives nextVelY, not a position; paint sums
			// slots 1 onward as the vertical trail offsets.
			for (int i = 5; i > 0; i--) {
				this.posHistory[i] = this.posHistory[i - 1];
			}
			this.posHistory[0] = this.nextVelY;

			// 越界消失
			if (this.posX < this.homeX - 180224 || this.posX > this.homeX + 180224) {
				this.unregister();
			}

			// homeY sets the height that attackTarget compares. Within 20 px of homeX it follows
			// the actor upward once the actor is more than 4 px above spawnY (for a target above),
			// or is held 35 px below spawnY (for a target below); farther out it sits 20 px below
			// targetX.
			if (this.posX < this.homeX + 20480 && this.posX > this.homeX - 20480)
			{
				if (this.posY < this.spawnY - 4096 && this.targetX < this.spawnY) {
					this.homeY = this.posY;
				}

				if (this.targetX > this.spawnY) {
					this.homeY = this.spawnY + 35 * 1024 + 1;
				}
			}
			else
			{
				this.homeY = this.targetX + 20480 + 1;
			}

			// 尚未越过目标高度时按比例调整水平速度
			boolean action = (this.targetX > this.spawnY) ? this.targetX > this.posY : this.targetX < this.posY;

			// action stays true until posY reaches the target height targetX, moving from spawnY
			// toward targetX.
			if (action) {
				// Horizontal speed scales linearly with progress toward the target height.
				// Example: spawnY 0, targetX 40960 (40 px below), nextVelY 1024, direction 0: posY
				// 0 gives -5120, posY 20480 (halfway) gives 0, posY 40960 gives +5120, so the path
				// curves back across its start.
				this.nextVelX = (this.direction == 0 ? 1 : -1) * (10 * (this.posY - this.spawnY + (this.targetX > this.spawnY ? -1 : 1) * (Math.abs(this.targetX - this.spawnY) / 2)) * this.nextVelY) / Math.abs(this.targetX - this.spawnY);
			}
			else {
				// Once past the target height the vertical speed stops and the horizontal speed
				// gains 3 px per frame on every step, keeping the sign of direction.
				this.nextVelX = (this.direction == 0 ? 1 : -1) * (Math.abs(this.nextVelX) + 3 * 1024);
				this.nextVelY = 0;
			}

			break;

		case 4:
			// 黑暗斩 Dark Slash
			this.spawnTimer++;

			// Stage.inEvent is cleared at tick 25 and the actor is removed after tick 30; the hit
			// on mobs is dealt by spawnBoss at tick 1.
			if (this.spawnTimer == 25) {
				Stage.inEvent = false;
			}

			if (this.spawnTimer > 30) {
				this.unregister();
			}

			break;

		case 5:
			// 暗影突袭 Shadow Raid
			this.spawnTimer++;

			if (this.spawnTimer == 25) {
				Stage.inEvent = false;
			}

			if (this.spawnTimer > 30) {
				this.unregister();
			}

			// 每3tick生成影子实体
			if (this.spawnTimer % 3 == 0) {
				// spawnX is a screen pixel column: 120, moved 40 px forward for direction 0 or 40
				// px back otherwise, plus MessagePanel.randomRemainder(60).
				this.spawnX = 120 + (this.direction == 0 ? 40 : -40) + MessagePanel.randomRemainder(60);

				// 在出生点上方寻找空的瓦片
				int buxianY1 = 0;
				int buxianY2 = 0;

				// Walks the column downward in steps of the overlay camera's blockCountY and takes
				// the first row with collision type 0; if the loop runs and finds none, buxianY1
				// is left at 104, mid-screen.
				for (int i = 0; i < 208; i += this.camera.overlay.camera.blockCountY) {
					int yTile = this.tileGrid.getCollisionType((this.camera.gameHost.cameraX >> 10) + this.spawnX, (this.camera.gameHost.cameraY >> 10) + i);

					buxianY1 = 104;

					if (yTile == 0) {
						buxianY1 = i;

						break;
					}
				}
				// 在出生点下方寻找实心地面
				for (int i = buxianY1; i < 208; i += this.camera.overlay.camera.blockCountY) {
					// From that row, looks for the first tile isSolidTile accepts; if none is
					// found, buxianY2 is left at 208, the bottom of the screen.
					int yTile = this.tileGrid.getCollisionType((this.camera.gameHost.cameraX >> 10) + this.spawnX, (this.camera.gameHost.cameraY >> 10) + i);

					buxianY2 = 208;

					if (this.isSolidTile(yTile)) {
						buxianY2 = i;

						break;
					}
				}

				if (buxianY2 >= 208) {
					System.out.println("downline: " + buxianY2);

					buxianY2 = 208;
				}
				// 在两者之间随机选取高度
				this.spawnY2 = buxianY1 + MessagePanel.randomPositive((buxianY2 - buxianY1 == 0) ? 1 : (buxianY2 - buxianY1) - 0);

				{
					// Spawns a shadow actor (kind 13, state 29) that falls onto the chosen screen
					// point (spawnX, spawnY2) and is then moved by spawnBoss state 29.
					int x2 = this.spawnX;
					int y2 = this.spawnY2;
					int direction = this.direction;
					int facing = direction;
					Actor effect2;

					if ((effect2 = (Actor) this.stage.spawnActor(13, -1)) != null) {
						effect2.reset();
						effect2.setAnimation(7 | this.direction);

						int min;

						// The start is moved back diagonally by min(x, y) pixels, so equal
						// stepX/stepY accelerations carry it along a 45 degree line to the point;
						// e.g. x 170, y 60 gives min 60 and a start at screen (110, 0). The other
						// direction mirrors this with 176 - x, the distance to the right edge.
						if (facing == 0) {
							min = Math.min(x2, y2);

							effect2.posX = this.camera.gameHost.cameraX + ((x2 - min) << 10);
							effect2.nextVelX = effect2.nextVelY = 0;
							effect2.stepX = 3 * 1024;
							effect2.stepY = 3 * 1024;
						}
						else {
							min = Math.min(176 - x2, y2);

							effect2.posX = this.camera.gameHost.cameraX + ((x2 + min) << 10);
							effect2.nextVelX = effect2.nextVelY = 0;
							effect2.stepX = -(3 * 1024);
							effect2.stepY = 3 * 1024;
						}
						effect2.posY = this.camera.gameHost.cameraY + ((y2 - min) << 10);
						// homeY is the landing height; state 29 in spawnBoss snaps the shadow
						// there and ends it.
						effect2.homeY = this.camera.gameHost.cameraY + (y2 << 10);
						effect2.owner = this.owner;

						effect2.state = 29;
					}
				}
			}

			break;

		case 6: // 连锁闪电.    <br> chained lightning.
			this.spawnTimer++;

			// 闪电消失
			if (this.spawnTimer > (Math.min(4, this.countNearby()) << 1) + 10) {
				this.unregister();
				Stage.inEvent = false;
			}

			break;

		case 7: // 集束光.    <br> Beam of light.
			// 每2帧执行伤害
			this.spawnTimer++;

			// On every even tick a target found by findNearestTarget(posX, posY, 176, 0) takes a
			// tenth of Spell.slotIds[6] as damage, and the owner gains the same amount through
			// addCharge.
			if (this.spawnTimer % 2 == 0) {
				if (this.findNearestTarget(this.posX, this.posY, 176, 0) != null && this.owner != null) {
					this.owner.addCharge(Spell.slotIds[6] / 10);
					this.findNearestTarget(this.posX, this.posY, 176, 0).applyHit(Spell.slotIds[6] / 10, this, 3);
				}
			}

			// 20帧后结束
			if (this.spawnTimer > 20) {
				this.unregister();
				Stage.inEvent = false;
			}

			break;

		case 24: // 音爆. Sonic Booms
			// range picks the pattern and targetX the phase. Range 1 flips vertical speed between
			// +5 and -5 px every 16 ticks, with targetX -1 in opposite phase to 1; range 0 sets
			// one horizontal launch, 20 px per frame at tick 15 for targetX of 1 or -1, else 6 px
			// per frame at tick 1; range 2 flips every 6 ticks, at 3 px for targetX -1.
			if (this.range == 1) {
				if (this.targetX == 1) {
					if (this.spawnTimer / 16 % 2 == 0) {
						this.nextVelY = 5 * 1024;
					}
					else {
						this.nextVelY = -5 * 1024;
					}
				}
				else if (this.targetX == -1) {
					if (this.spawnTimer / 16 % 2 == 1) {
						this.nextVelY = 5 * 1024;
					}
					else {
						this.nextVelY = -5 * 1024;
					}
				}

			}
			else if (this.range == 0) {
				if (this.targetX == 1 || this.targetX == -1) {
					if (this.spawnTimer == 15) {
						this.nextVelX = (this.direction == 0 ? 20 : -20) * 1024;
					}
				}
				else {
					if (this.spawnTimer == 1) {
						this.nextVelX = (this.direction == 0 ? 6 : -6) * 1024;
					}
				}
			}
			else if (this.range == 2) {
				if (this.targetX == 1) {
					if (this.spawnTimer / 6 % 2 == 0) {
						this.nextVelY = 5 * 1024;
					}
					else {
						this.nextVelY = -5 * 1024;
					}
				}
				else if (this.targetX == -1) {
					if (this.spawnTimer / 6 % 2 == 1) {
						this.nextVelY = 3 * 1024;
					}
					else {
						this.nextVelY = -3 * 1024;
					}
				}
			}

			// The timer is advanced after the pattern checks above, so each check reads the count
			// from before this step.
			this.spawnTimer++;

			break;

		case 23: // 旋涡. Twister.
			// nextVelY gains stepY each frame, and posX is derived from height: the twister runs
			// in a straight line from the top-left corner (direction 0) or top-right corner to
			// screen point (range, targetX), reaching it when posY - cameraY equals targetX
			// pixels.
			this.nextVelY += this.stepY;

			if (this.direction == 0) {
				this.posX = this.camera.gameHost.cameraX + (this.posY - this.camera.gameHost.cameraY) * this.range / this.targetX;
			}
			else {
				this.posX = this.camera.gameHost.cameraX + 176 * 1024 + (this.posY - this.camera.gameHost.cameraY) * (this.range - 176) / this.targetX;
			}

			break;

		case 21: // 死亡尖刺多形态.    <br> Death spikes multi-form.
			// The timer wraps in a cycle of 2 * range ticks: at 0 posY returns to spawnY and at
			// range posY is set to 0; e.g. range 5 gives a 10 tick cycle switching at ticks 0 and
			// 5.
			this.spawnTimer++;
		this.spawnTimer = (this.spawnTimer >= 2 * this.range) ? this.spawnTimer - 2 * this.range : this.spawnTimer;

			if (this.spawnTimer == 0) {
				this.posY = this.spawnY;
			}
		if (this.spawnTimer == this.range) {
				this.posY = 0;
			}

			// Removed once posX leaves the 176 px screen span that starts at cameraX.
			if (this.posX < this.camera.gameHost.cameraX || this.posX > this.camera.gameHost.cameraX + 176 * 1024) {
				this.unregister();
			}

			break;

		case 26: // 毒液效果.    <br> Poisonous effects.
			{
				// 遍历6个槽位，在对应时间点生成毒迹
				for (int i = 0; i < 6; i++) {
					// Here posHistory holds six spawn ticks: when the timer equals slot i, a
					// poison footmark (kind 18, state 25) is spawned for that slot.
					if (this.spawnTimer == this.posHistory[i]) {
						int i2 = i;
						Actor effect;

						if ((effect = (Actor) this.stage.spawnActor(18, -1)) != null) {
							effect.reset();
							effect.setAnimation(1 * 2);

							if (this.owner == Sprite.player) {
								effect.posX = this.posX + ((this.direction == 0 ? (30 + i2 * 25) : (-30 - i2 * 25)) << 10);
								effect.posY = this.posY;
							}
							else {
								// For non-player owners slots 0 to 5 give offsets (-30, 25), (0,
								// 50), (30, 25), (30, -25), (0, -50), (-30, -25) px, a ring around
								// the actor; the player's marks step ahead 30, 55, 80 px and so
								// on.
								effect.posX = this.posX + (((i2 < 3 ? i2 - 1 : 4 - i2) * 30) << 10);
								effect.posY = this.posY + ((i2 < 3 ? 1 : -1) * ((i2 - 1) % 3 == 0 ? 50 * 1024 : 25 * 1024));
							}

							effect.homeY = effect.posY;
							effect.owner = this.owner;

							effect.state = 25;
						}
					}
					else if (this.spawnTimer > this.posHistory[5]) {
						// 最后一个毒迹生成后，消失
						this.unregister();
					}
			}
			}

			this.spawnTimer++;

			break;
		} // 状态结束. End state.

		this.posX += this.velX;
		this.posY += this.velY;

		// Sonic booms keep homeY equal to posY, so the height check in attackTarget uses their
		// current height while they weave.
		if (this.state == 24) {
			this.homeY = this.posY;
		}
	}

	/**
	 * 行为体效果. Actor effects.
	 */
	public final void spawnBoss() {
		// These states are damaging projectiles or areas; they test contact through attackTarget
		// on each call before their state-specific lifetime check.
		boolean attackback =
				this.state == 27 || this.state == 8 || this.state == 12 || this.state == 20 || this.state == 1 || this.state == 24 || this.state == 25 || this.state == 2 || this.state == 3 || this.state == 18 || this.state == 21;

		if (attackback) {
			// With no owner the actor can hit the player; with a mob owner it hits that monster's
			// target; with any other owner it tests every non-busy mob in Stage.actors.
			if (this.owner == null || this.owner.isMobType()) {
				if (this.owner != null && this.owner.isMobType()) {
					this.attackTarget(((Monster) this.owner).target);
			}
			else {
					this.attackTarget(Sprite.player);
					}
			}
			else {
				// 遍历所有敌人寻找目标
				for (int i = 0; i < Stage.actors.length; i++) {
					if (Stage.actors[i] == null || !Stage.actors[i].isMobType()) {
						continue;
					}

					Monster m = (Monster) Stage.actors[i];

					if (m.isBusy()) {
						continue;
					}

					this.attackTarget(m);
				}
			}
		}

		switch (this.state) {
		case 18: // 环冲击. Ring impact.
			if (this.isAnimEnded()) {
				this.frameTick = frameCount - 1;
				this.unregister();
				this.spawnEffect(5, 12, this.posX, this.posY);
			}

			break;

		case 13: // 天空恶魔实体. Sky demon entities.
			// Follows the owner each tick and ends when the owner's attackTimer reaches zero or
			// below.
			this.posX = this.owner.posX;
			this.posY = this.owner.posY;

			if (this.owner.attackTimer <= 0) {
				this.frameTick = frameCount - 1;
				this.unregister();
			}

			break;

		case 15: // 邪恶光环. Evil ring.
		case 28: // 冰圣领域.
			this.posX = this.owner.posX;
			this.posY = this.owner.posY;

			// Both auras stay on the owner only while its actionState is 10 and attached is true.
			if (this.owner.actionState != 10 || !this.owner.attached) {
				this.frameTick = frameCount - 1;
				this.unregister();
			}

			break;

		case 16: // 石化光环.
			// When the owner leaves subState 4, the aura is removed and the owner is asked to
			// spawn its follow-up effect.
			if (this.owner.subState != 4) {
				this.frameTick = frameCount - 1;
				this.unregister();
				this.owner.spawnEffect(4, 12, this.owner, 17);
			}

			break;

		case 0: // 普通攻击. General attack.
		case 20: // 月之力状态.
		case 17: // 熊熊烈焰效果.
		case 10: // 爆炸效果.    <br> Explosion effect.
		case 25: // 毒迹.    <br> Poison footmarks.
			if (this.isAnimEnded()) {
				this.frameTick = frameCount - 1;
				this.unregister();
			}

			break;

		case 11: // 冲击效果.    <br> Impact effects.

			if (this.isAnimEnded()) {
				this.frameTick = frameCount - 1;
				this.unregister();
			}

			break;
		case 29: // 蓄力时间. Accumulating time.
			// The shadow from state 5 accelerates by stepX/stepY each tick; on reaching homeY it
			// snaps there, removes itself, calls spawnEffect 5 px above and flashes the screen
			// white.
			this.nextVelX += this.stepX;
			this.nextVelY += this.stepY;

			if (this.posY >= this.homeY) {
				this.posY = this.homeY;
				this.unregister();
				this.spawnEffect(12, 12, this.posX, this.posY - 5 * 1024);
				Stage.startFlash(1, 0xffffff);
			}

			break;

		case 24: // 音爆.    <br> Sonic booms.
			if (this.range == 2) {
				// Range 2 booms end 58 px from homeX and all others at 132 px; a non-null owner,
				// cast to Monster, has its idle timer reset first.
				if (Math.abs(this.posX - this.homeX >> 10) > 58) {
					if (this.owner != null) {
						((Monster) this.owner).resetIdleTimer();
		}

					this.unregister();
				}
			}
			else {
				if (Math.abs(this.posX - this.homeX >> 10) > 132) {
					if (this.owner != null) {
						((Monster) this.owner).resetIdleTimer();
		}

					this.unregister();
				}
			}

			break;

		case 23: // 旋涡 Whirlpool
			this.spawnTimer++;

			// When the twister falls below homeY it leaves an explosion 5 px above that line; a
			// Monster owner also shakes the screen, flees and unfreezes.
			if (this.posY > this.homeY) {
				// 落地时生成爆炸效果
				this.spawnImpactEffect(this.posX, this.homeY - 5 * 1024, 12, this.owner);

				if (this.owner instanceof Monster) {
					Stage.startShake(3, 1);
					Monster m = (Monster) this.owner;
					m.flee();
					m.unfreeze();
				}

				this.unregister();
			}

			break;

		case 5: { // 暗影突袭.    <br> Shadow Raid.
				// At tick 18 every non-busy mob outside actionState 6 to 16 that isInArena reports
				// true takes Spell.slotIds[4]; the nearest target found with mode 1 then becomes
				// Stage.currentBoss.
				if (this.spawnTimer == 18) {
					for (int i = 0; i < Stage.actors.length; i++) {
						if (Stage.actors[i] == null || !Stage.actors[i].isMobType()) {
						continue;
					}

						Monster m = (Monster) Stage.actors[i];

					if (m.isBusy()) {
						continue;
					}

					if (m.actionState < 6 || m.actionState > 16) {
						if (!m.isInArena()) {
							continue;
						}

						m.applyHit(Spell.slotIds[4], this, 3);
			}
			}

				Stage.currentBoss = (Monster) this.findNearestTarget(this.posX, this.posY, 176, 1);
			}

			break;
		}

		case 4: { // 黑暗斩.    <br> Dark Slash.
			// Same sweep as Shadow Raid, but at tick 1 and with Spell.slotIds[3] as damage.
			if (this.spawnTimer == 1) {
				for (int i = 0; i < Stage.actors.length; i++) {
					if (Stage.actors[i] == null || !Stage.actors[i].isMobType()) {
						continue;
					}

					Monster m = (Monster) Stage.actors[i];

				if (m.isBusy()) {
					continue;
				}

					if (m.actionState < 6 || m.actionState > 16) {
						if (!m.isInArena()) {
							continue;
						}

					m.applyHit(Spell.slotIds[3], this, 3);
				}
			}

				Stage.currentBoss = (Monster) this.findNearestTarget(this.posX, this.posY, 176, 1);
			}

				break;
		}

		case 12: // 爆炸.    <br> Explosion.
			if (this.isAnimEnded()) {
				this.frameTick = frameCount - 1;
				this.unregister();
			}

			break;
		}
	}

	/**
	 * 攻击目标. Attack target
	 * @param stuff 目标.
	 */
	private void attackTarget(Creature stuff) {
		// Targets in actionState 6 to 16 are skipped; poison footmarks striking a mob skip only 11
		// to 16, so they also land on states 6 to 10.
		if (this.state == 25 && stuff.isMobType()) {
			if (stuff.actionState >= 11 && stuff.actionState <= 16) {
				return;
			}
		}
		else {
			if (stuff.actionState >= 6 && stuff.actionState <= 16) {
				return;
			}
		}

		boolean hit;
		int left = this.hitLeft;
		int right = this.hitRight;
		int top = this.hitTop;
		int bottom = this.hitBottom;

		// A box with zero width or height never hits; otherwise the frame-relative box is moved to
		// the actor's pixel position.
		if (left != right && top != bottom) {
			int x1 = left + (this.posX >> 10);
			int x2 = right + (this.posX >> 10);
			int y1 = top + (this.posY >> 10);
			int y2 = bottom + (this.posY >> 10);

			// 死亡尖刺与音爆要求更小的高度差
			if ((this.state == 21 || this.state == 24) && (this.homeY - stuff.homeY > 10240 || this.homeY - stuff.homeY < -10240)) {
				hit = false;
			}
			else if (this.homeY - stuff.homeY > 18432 || this.homeY - stuff.homeY < -18432) {
				hit = false;
			}
			else {
				hit = stuff.overlaps(x1, y1, x2, y2);
			}
		}
		else {
			hit = false;
		}

		if (hit) {
			if (stuff.isMobType()) {
				Stage.currentBoss = (Monster) stuff;
		}

		// Damage defaults to 15 and each state maps to its own Spell.slotIds entry; stones and
		// lightning are removed on their first hit, while the other states can keep hitting.
		int serial = 15;

		switch (this.state) {
		case 1: // 石球状态.     <br> Stone sphere state
			serial = Spell.slotIds[0];
		this.frameTick = frameCount - 1;
		this.unregister();

			break;

		case 2: // 雷电效果.     <br> Thunder effect
			serial = Spell.slotIds[1];
			this.frameTick = frameCount - 1;
		this.unregister();

			break;

		case 8: // 水实体的形态.     <br> Water entity forms
			serial = Spell.slotIds[7];

			break;

		case 3: // 飓风攻击.     <br> Hurricane attack
			serial = Spell.slotIds[2];

			break;

		case 21: // 死亡尖刺.     <br> Death spikes
			serial = Spell.slotIds[11];

			break;

		case 27: // 毒实体的形态.     <br> The form of poisonous entities
			serial = Spell.slotIds[8];
		break;

		case 25:
			// 毒迹.     <br> Poison footmarks
			serial = (this.owner == Sprite.player ? Spell.slotIds[9] : 15);
			break;

		case 24:
			// 音爆.     <br> Sound blasting
			serial = Spell.slotIds[10];

			break;
		}

			stuff.applyHit(serial, this, 3);
		}
	}

	/**
	 * 实体绘制与效果. Entity drawing and effects.
	 * @param g 画笔.     <br> Drawing device.
	 * @param x x位置.     <br> x position.
	 * @param y y位置.     <br> y position.
	 */
	public final void paint(Graphics g, int x, int y) {
		// Screen pixel position: fixed-point position shifted down 10 bits, minus the camera
		// offset x, y passed in.
		int drawX = (this.posX >> 10) - x;
		int drawY = (this.posY >> 10) - y;

		switch (this.state) {
		case 3: {
				// 风吼
				// 闪烁时隔帧不绘制
				if (this.blinkTimer != 0 && (--this.blinkTimer <= 0 || (this.blinkTimer & 1) == 0)) {
					break;
				}

				short frameLeft = this.frameTable.boundX;
				short frameRight = this.frameTable.boundY;
				short frameTop = this.frameTable.boundWidth;
				short frameBottom = this.frameTable.boundHeight;

				// 按轨迹长度调整碰撞盒
				if (this.direction == 0) {
					// The hit box reaches back over the distance covered in the last five ticks
					// plus 20 px, so the whole trail can hit; e.g. a history summing to 40960
					// gives hitLeft -60.
					if (this.nextVelX > 0) {
						this.hitLeft = -(this.sumRange(this.velHistory, 0, 5) >> 10) - 20;
						this.hitRight = 20;
						this.hitTop = 0;
						this.hitBottom = 20;
					}
				}
				else if (this.nextVelX < 0) {
					this.hitLeft = -20;
					this.hitRight = -(this.sumRange(this.velHistory, 0, 5) >> 10) + 20;
					this.hitTop = 0;
					this.hitBottom = 20;
				}

				// Draws only when the frame bounds overlap the 176x208 screen; trail image i is
				// moved back by the sum of the i newer velocities, and frame indices above 3 use
				// 3.
				if (drawX + frameRight >= 0 && drawX + frameLeft <= 176) {
					if (drawY + frameBottom >= 0 && drawY + frameTop <= 208) {
						for (int i = 0; i < 5; i++) {
							this.frameTable.drawFrame(g, drawX - (this.sumRange(this.velHistory, 0, i) >> 10), drawY - (this.sumRange(this.posHistory, 1, i + 1) >> 10), 6, i > 3 ? 3 : i, this.animIndex);
						}
					}
				}

				break;
			}

		case 23:
			int leiyuan = this.range;
			int lixinY = this.targetX;
			AnimationSprite mainMotion = AnimationSprite.getCached(49);

			// On odd ticks draws cached animation 49 at screen point (range, targetX + 10), the
			// point the twister flies toward in step.
			if (this.spawnTimer % 2 == 1) {
				mainMotion.drawFrame(g, leiyuan, lixinY + 10, 0, 0, 0);
			}

			super.paint(g, x, y);

			break;

		case 6: // 连锁闪电     <br> chained lightning
			// With a target, bolts chain to successive nearest targets, first in the facing
			// direction, then the other; both loops share hct2, capping total links at min(4,
			// on-screen mobs) and at one more link per 2 ticks, e.g. 3 links at tick 4 with 5
			// mobs.
			if (this.findNearestTarget(this.homeX, this.spawnY, 176, 0) != null) {
				int lsx2 = this.posX;
				int lsy2 = this.posY;
				int lkx1 = this.posX;
				int lky1 = this.owner.posY;
			int hct2 = 0;
			int hchd = (this.direction == 0 ? 1 : -1);

				while ((this.findNearestTarget(lkx1, lky1, 176, hchd) != null) && hct2 < Math.min(Math.min(4, this.countNearby()), 1 + this.spawnTimer / 2)) {
					Creature hcstuff = this.findNearestTarget(lkx1, lky1, 176, hchd);
					this.stage.drawLightning(g, lsx2, lsy2 - 5 * 4096, hcstuff.posX, hcstuff.posY, 0xffffff, 0x0090ff);
					this.stage.drawLightning(g, lsx2, lsy2 - 5 * 4096, hcstuff.posX, hcstuff.posY, 0xffffff, 0x0090ff);

					lsx2 = hcstuff.posX;
					lsy2 = hcstuff.posY;
					// 画闪电.
				this.frameTable.drawFrame(g, lsx2 - this.camera.gameHost.cameraX >> 10, lsy2 - this.camera.gameHost.cameraY >> 10, 7, this.spawnTimer % 4, this.animIndex);

					// Struck targets play a hit animation while the timer is at most twice the
					// capped mob count, and take Spell.slotIds[5] exactly 10 ticks later.
					if (this.spawnTimer <= (Math.min(4, this.countNearby()) << 1)) {
				if (hcstuff.type != 4) {
							hcstuff.setAnimation(3 | (this.direction == 0 ? 0x80000000 : 0));
						} else {
							hcstuff.setAnimation(2 | (this.direction == 0 ? 0x80000000 : 0));
						}
			}

				if (this.spawnTimer == (Math.min(4, this.countNearby()) << 1) + 10) {
						hcstuff.applyHit(Spell.slotIds[5], this, 3);
					}

						lkx1 = lsx2;
					lky1 = lsy2;
					hct2++;
				}

				// 连锁闪电的反向连接.     <br> The reverse connection of chained lightning.
			lkx1 = this.posX;
				lky1 = this.owner.posY;

				while ((this.findNearestTarget(lkx1, lky1, 176, -hchd) != null) && (hct2 < Math.min(Math.min(4, this.countNearby()), 1 + this.spawnTimer / 2))) {
					Creature hcstuff = this.findNearestTarget(lkx1, lky1, 176, -hchd);
				this.stage.drawLightning(g, lsx2, lsy2 - 5 * 4096, hcstuff.posX, hcstuff.posY, 0xffffff, 0x0090ff);
				this.stage.drawLightning(g, lsx2, lsy2 - 5 * 4096, hcstuff.posX, hcstuff.posY, 0xffffff, 0x0090ff);

				lsx2 = hcstuff.posX;
					lsy2 = hcstuff.posY;

				this.frameTable.drawFrame(g, lsx2 - this.camera.gameHost.cameraX >> 10, lsy2 - this.camera.gameHost.cameraY >> 10, 7, this.spawnTimer % 4, this.animIndex);

					if (this.spawnTimer <= (Math.min(4, this.countNearby()) << 1)) {
						hcstuff.setAnimation(3 | this.direction);
					}

						if (this.spawnTimer > (Math.min(4, this.countNearby()) << 1) + 10) { // 攻击判定
							hcstuff.applyHit(Spell.slotIds[5], this, 3);
						}

						lkx1 = lsx2;
						lky1 = lsy2;
						hct2++;
					}
				}
				else {

				// Without a target, a bolt runs from 20 px above spawnY at homeX to the screen
				// edge the actor faces, at mid-height 104 px.
				this.stage.drawLightning(g, this.homeX, this.spawnY - 20 * 1024, this.camera.gameHost.cameraX + ((this.direction == 0 ? 176 : 0) << 10), this.camera.gameHost.cameraY + 104 * 1024, 0xffffff, 0x0090ff);
				this.stage.drawLightning(g, this.homeX, this.spawnY - 20 * 1024, this.camera.gameHost.cameraX + ((this.direction == 0 ? 176 : 0) << 10), this.camera.gameHost.cameraY + 104 * 1024, 0xffffff, 0x0090ff);
				}
			break;

		case 7: // 集束光
			// Beam starts 12 px to the side chosen by signBits and 59 px above spawnY and ends at
			// the nearest target.
			if (this.findNearestTarget(this.posX, this.posY, 176, 0) != null) {
				int lkxc = this.posX + (this.signBits == 0 ? -12 * 1024 : 12 * 1024);
				int lkyc = this.spawnY - 59 * 1024;
				this.stage.drawLightning(g, lkxc, lkyc, this.findNearestTarget(this.posX, this.posY, 176, 0).posX, this.findNearestTarget(this.posX, this.posY, 176, 0).posY, 0xff5454, 0x910048);

				int mdx = this.findNearestTarget(this.posX, this.posY, 176, 0).posX - this.camera.gameHost.cameraX >> 10;
				int mdy = (this.findNearestTarget(this.posX, this.posY, 176, 0).posY - this.camera.gameHost.cameraY >> 10) - 20;

				int jsx = this.homeX - this.camera.gameHost.cameraX >> 10;
				int jsy = this.spawnY - this.camera.gameHost.cameraY >> 10;

				// Five particles reuse velHistory as an x offset and posHistory as a curve
				// parameter, both in pixels, moving between the target (mdx, mdy) and the source
				// (jsx, jsy).
				for (int i = 0; i < 5; i++) {
					if (this.posHistory[i] >= 0 || (this.posHistory[i] < 0 && this.velHistory[i] != 0)) {
						this.frameTable.drawFrame(g, mdx + this.velHistory[i], mdy + this.velHistory[i] * (jsy - mdy) / (jsx - mdx) + (i - 2) * (this.posHistory[i] - this.velHistory[i] * (jsy - mdy) / (jsx - mdx)), 19, (this.spawnTimer + i) % 4, 0);
			}
				// Early on a particle swings out on a quadratic: parameter 20 gives 40 - 80 = -40,
				// an offset of +40 for direction 0; later it moves an eighth of the
				// target-to-source span per frame and is reset to -1000 once past the source.
				if ((this.direction == 0 ? -1 : 1) * this.velHistory[i] <= 0 && this.posHistory[i] <= 35) {
					this.posHistory[i] += 5;
					this.velHistory[i] = (this.direction == 0 ? -1 : 1) * (this.posHistory[i] * this.posHistory[i] / 10 - 4 * this.posHistory[i]);
				}
				else {
					this.posHistory[i] += (jsy - mdy - 40) / 8;
					this.velHistory[i] += (jsx - mdx) / 8;
				}
				if (Math.abs(this.velHistory[i]) > Math.abs(jsx - mdx)) {
					this.posHistory[i] = -1000;
					this.velHistory[i] = -1000;
					this.frameTable.drawFrame(g, jsx - (this.direction == 0 ? -20 : 20), jsy, 19, 0, 0);
			}
			}
		} else {
				this.stage.drawLightning(g, this.homeX + (this.direction == 0 ? 8 * 1024 : -8 * 1024), this.spawnY - 59 * 1024, this.camera.gameHost.cameraX + ((this.direction == 0 ? 176 : 0) << 10), this.camera.gameHost.cameraY + 104 * 1024, 0xff5454, 0x910048);
			}
			break;

		case 4: // 黑暗斩 Dark Slash
			// 在屏幕两侧随机生成小方块
			for (int tempi193 = 0; tempi193 < 100; tempi193++) {
				// 随机产生一个Y坐标
				int y5 = MessagePanel.randomPositive(156);
				// 左侧抛物线X坐标
				int x5 = 20 + (4 * y5) * y5 / 624 + MessagePanel.randomRemainder(20 + y5 / 2);
				// 右侧镜像
				int mirrorX = 176 - x5;
				// 100 random squares per frame along a parabola and its mirror about the 176 px
				// width; e.g. y 78 gives x = 20 + 4*78*78/624 = 59, plus a random spread.
				g.setColor(0x00baff);

				// 随机产生方形大小, 并绘制
				int size = 1 + MessagePanel.randomPositive(3);
				g.fillRect(x5, y5, size, size);
				g.fillRect(mirrorX, y5, size, size);
				// 绘制方形右上角的白色点
				g.setColor(0xFFFFFF);
				g.fillRect(x5 + size - 1, y5, 1, 1);
				g.fillRect(mirrorX + size - 1, y5, 1, 1);
			}

			break;

		case 24: // 音爆 Sonic Booms
			// targetX of 1, -2 or 2 draws the bolt in pink and purple; other values use white and
			// blue.
			if (this.targetX == 1 || this.targetX == -2 || this.targetX == 2) {
				this.stage.drawLightning(g, this.homeX, this.spawnY, this.posX, this.posY, 0xffb6e7, 0x640fff);
				this.stage.drawLightning(g, this.homeX, this.spawnY, this.posX, this.posY, 0xffb6e7, 0x640fff);
			}
			else {
				this.stage.drawLightning(g, this.homeX, this.spawnY, this.posX, this.posY, 0xffffff, 0x0090ff);
				this.stage.drawLightning(g, this.homeX, this.spawnY, this.posX, this.posY, 0xffffff, 0x0090ff);
			}

			super.paint(g, x, y);

			break;

		case 26: // 毒液
		case 27: // 毒实体的形态 The form of poisonous entities
			// Poison spray and poison entity states draw nothing.
			break;

		default:
			super.paint(g, x, y);

			break;
		}
	}

	/**
	 * 计算屏幕范围内的生物数量.
	 * @return 生物数量.
	 */
	private int countNearby() {
		int result = 0;

		for (int i = 0; i < Stage.actors.length; i++) {
			Sprite stuff;

			if (Stage.actors[i] != null && (stuff = Stage.actors[i]).isMobType()) {
				// Counts mobs whose pixel position lies strictly inside the 176x208 view around
				// the camera, i.e. within 88 px of x 88 and 104 px of y 104.
				if (Math.abs((stuff.posX - this.camera.gameHost.cameraX >> 10) - 88) < 88 && Math.abs((stuff.posY - this.camera.gameHost.cameraY >> 10) - 104) < 104) {
				++result;
			}
		}
		}

		return result;
	}

	/**
	 * 辅助方法：计算数组指定范围内的元素和.
	 * @param arr 数组.
	 * @param from 起始索引（含）.
	 * @param to 结束索引（不含）.
	 * @return 元素和.
	 */
	private int sumRange(int[] arr, int from, int to) {
		// Sums arr[from] through arr[to - 1]; from equal to to gives 0.
		int sum = 0;

		for (int i = from; i < to; i++) {
		sum += arr[i];
		}
		return sum;
	}

	/**
	 * 在指定位置生成命中效果.
	 * @param x x位置.
	 * @param y y位置.
	 * @param effectState 效果状态.
	 * @param owner 所有者.
	 */
	private void spawnImpactEffect(int x, int y, int effectState, Creature owner) {
		// Both effects come from spawnActor kind 12, with animation 12 for state 12 and animation
		// 17 for state 18; other states, or a null spawn, create nothing.
		switch (effectState) {
		case 12: {
				Actor effect;

				if ((effect = (Actor) this.stage.spawnActor(12, -1)) != null) {
					effect.reset();
					effect.setAnimation(12);
					effect.posX = x;
					effect.posY = y;
					effect.homeY = y;
					effect.state = effectState;
					effect.owner = owner;
					return;
				}

				break;
			}

		case 18: {
				Actor effect;

				if ((effect = (Actor) this.stage.spawnActor(12, -1)) != null) {
					effect.reset();
					effect.setAnimation(17);
					effect.posX = x;
					effect.posY = y;
					effect.homeY = y;
					effect.state = effectState;
					effect.owner = owner;
				}

				break;
			}

		default:
			break;
		}
	}
}
