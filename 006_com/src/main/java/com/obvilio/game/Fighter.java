package com.obvilio.game;

import com.obvilio.engine.SpriteSheet;
import javax.microedition.lcdui.Graphics;

public abstract class Fighter extends GameObject {
    public int actionType;
    public int phase;
    public int timer;
    public int energy;
    public int maxHp;
    public int maxEnergy;
    public int defense;
    public int attack;
    public boolean locked;
    public int moveSpeed;
    public boolean active2;
    public int specialTimer;
    public int multiplier;
    public int[] attackFrames;
    public boolean falling;
    public int score;

    protected Fighter(int type, SpriteSheet sheet) {
        super(type, sheet);
        this.multiplier = 1;
    }

    public boolean readHeader(byte[] data) {
        this.actionType = 0;
        this.phase = 0;
        return super.readHeader(data);
    }

    public void step() {
        this.advanceFrame();
        this.velX = this.pendingVelX;
        this.velY = this.pendingVelY;
        this.pendingVelX += this.jumpTimer;
        if (this.jumpTimer > 0 && this.pendingVelX > this.maxVelX) {
            this.pendingVelX = this.maxVelX;
        }

        if (this.jumpTimer < 0 && this.pendingVelX < -this.maxVelX) {
            this.pendingVelX = -this.maxVelX;
        }

        this.pendingVelY += this.fallTimer;
        if (this.fallTimer > 0 && this.pendingVelY > this.maxVelY) {
            this.pendingVelY = this.maxVelY;
        }

        if (this.fallTimer < 0 && this.pendingVelY < -this.maxVelY) {
            this.pendingVelY = -this.maxVelY;
        }

        if (this.velY != 0) {
            this.resolveFloor();
            this.resolveCeiling();
        }

        this.resolveLeft();
        this.resolveRight();

        this.posX += this.velX;
        this.posY += this.velY;
    }

    public final void onCollide(int damage, GameObject source, int hitType) {
        this.renderY -= damage;
        if (this.renderY > 0) {
            if (this.isHero()) {
                GameObject.hero.startAttack();
                if (hitType == 0) {
                    GameObject.hero.endAttack();
                    Hero hitter = (Hero)source;
                    if (!this.locked && hitter.phase != 19) {
                        if (!GameObject.hero.isReady()) {
                            this.spawnFromSpawner(9, this.mirrorMask, this.facing);
                            this.renderX = 3;
                            this.fire(0, 12, this);
                            return;
                        }

                        GameObject.hero.onStep(source.posX - this.posX > 0 ? Integer.MIN_VALUE : 0);
                        this.fire(1, 12, this);
                        return;
                    }

                    if (hitter.phase == 19 && hitter.kind == 7) {
                        this.specialTimer = 20;
                        this.spawnFromSpawner(9, this.mirrorMask, this.facing);
                        this.renderX = 10;
                        this.spawnProjectile(16, 12, this, 13);
                        return;
                    }

                    GameObject.hero.onStep(source.posX - this.posX > 0 ? Integer.MIN_VALUE : 0);
                    this.fire(1, 12, this);
                    return;
                }

                if (hitType == 3) {
                    if (source.kind != 13 && source.kind != 12 && source.kind != 18) {
                        if (!this.locked) {
                            this.phase = 21;
                            this.spawnFromSpawner(11, this.mirrorMask, this.facing);
                            this.renderX = 3;
                            this.fire(13, 12, this);
                            return;
                        }

                        GameObject.hero.onStep(source.posX - this.posX > 0 ? Integer.MIN_VALUE : 0);
                        this.fire(1, 12, this);
                        return;
                    }

                    this.reactTo(source);
                    return;
                }
            } else if (this.isEnemy()) {
                if (hitType == 3) {
                    if (this.kind == 4) {
                        if (this.phase == 0) {
                            this.spawnFromSpawner(9, this.mirrorMask, this.facing);
                            this.phase = 6;
                            this.renderX = 4;
                            this.fire(1, 12, this);
                            Stage.flash(3, 16711680);
                        }

                        return;
                    }

                    if (source.kind == 13 || source.kind == 12 || source.kind == 18) {
                        this.reactTo(source);
                        return;
                    }
                }
            } else if (this.isEffect()) {
                this.spawnFromSpawner(9, this.mirrorMask, this.facing);
                this.renderX = 3;
                this.fire(0, 12, this);
                this.phase = 6;
                return;
            }
        } else {
            if (this.isHero()) {
                GameObject.hero.startAttack();
                GameObject.hero.onStep(source.posX - this.posX > 0 ? Integer.MIN_VALUE : 0);
                Stage.setMusic(this.renderX + 3);
                Stage.flash(this.renderX + 3, 16711680);
                return;
            }

            if (this.isEnemy()) {
                this.stage.resetLives();
                if (this.kind == 4) {
                    this.spawnFromSpawner(12, this.mirrorMask, this.facing);
                    this.phase = 10;
                    Stage.shake(10, 1);
                    Stage.flash(15, 16711680);
                    Stage.flashSuppressed = true;
                    return;
                }

                if (hitType == 3 && (source.kind == 13 || source.kind == 12 || source.kind == 18)) {
                    this.reactTo(source);
                    return;
                }
            } else if (this.isEffect()) {
                if (this.actionType != 12) {
                    this.spawnFromSpawner(12, this.mirrorMask, this.facing);
                }

                this.pendingVelY = this.pendingVelX = 0;
                this.phase = 10;
                this.renderX = 5;
            }
        }

    }

    public final void spawnFromSpawner(int action, int mirror, int newFacing) {
        this.actionType = action;
        this.mirrorMask = mirror;
        this.facing = newFacing;
        // the top four bits of the facing value carry the flip flags into the frame
        switch(action) {
        case 0:
            this.pendingVelX = 0;
            this.pendingVelY = 0;
            this.setFrame(0 | newFacing & -268435456);
            return;
        case 1:
            this.setFrame('\u0001' | newFacing & -268435456);
            return;
        case 2:
            if (!this.isHero()) {
                if (this.isEnemy() || this.isEffect()) {
                    this.setFrame('\u0007' | newFacing & -268435456);
                    return;
                }
                break;
            }

            this.setFrame('\u0004' | newFacing & -268435456);
            return;
        case 3:
            if (this.isHero()) {
                this.setFrame('\u0005' | newFacing & -268435456);
                return;
            }
            break;
        case 4:
            this.setFrame('\u0006' | newFacing & -268435456);
            return;
        case 5:
            this.setFrame('\u0002' | newFacing & -268435456);
            return;
        case 6:
            this.setFrame('\u0003' | newFacing & -268435456);
            return;
        case 7:
            this.setFrame('\u0004' | newFacing & -268435456);
            return;
        case 8:
            if (this.isHero()) {
                switch (GameObject.hero.multiplier) {
                case 1:
                case 2:
                case 8:
                case 27:
                    this.setFrame('\t' | newFacing & -268435456);
                    return;
                default:
                    this.setFrame('\u0007' | newFacing & -268435456);
                    return;
                }
            }

            if (!this.isEffect()) {
                return;
            }

            this.setFrame('\u0007' | newFacing & -268435456);
            return;
        case 9:
            if (this.isHero()) {
                this.setFrame('\u0002' | newFacing & -268435456);
                return;
            }

            if (!this.isEnemy() && !this.isEffect()) {
                return;
            }

            this.setFrame('\u0002' | newFacing & -268435456);
            return;
        case 10:
            if (this.isHero()) {
                this.setFrame('\u0002' | newFacing & -268435456);
                return;
            }

            if (this.isEnemy()) {
                this.setFrame('\u0004' | newFacing & -268435456);
                return;
            }
            break;
        case 11:
            this.pendingVelY = this.pendingVelX = 0;
            if (this.isHero()) {
                this.setFrame('\u0002' | newFacing & -268435456);
                return;
            } else {
                if (this.isEnemy()) {
                    this.setFrame('\u0002' | newFacing & -268435456);
                }

                return;
            }
        case 12:
            if (this.isHero()) {
                this.setFrame('\u0003' | newFacing & -268435456);
                return;
            }

            if (!this.isEnemy() && !this.isEffect()) {
                return;
            }

            if (this.renderY > 0) {
                this.setFrame('\u0005' | newFacing & -268435456);
                return;
            }

            this.setFrame('\u0006' | newFacing & -268435456);
            return;
        case 13:
        default:
            break;
        case 14:
            if (this.isEnemy()) {
                this.setFrame('\u0001' | newFacing & -268435456);
                return;
            }

            this.setFrame('\u0001' | newFacing & -268435456);
            return;
        case 15:
            if (this.isHero()) {
                this.setFrame('\u0007' | newFacing & -268435456);
                this.renderX = 18;
                return;
            }
            break;
        case 16:
            this.setFrame('\b' | newFacing & -268435456);
            return;
        case 17:
            this.setFrame('\t' | newFacing & -268435456);
            return;
        case 18:
            this.setFrame('\n' | newFacing & -268435456);
            return;
        case 19:
            if (GameObject.hero.getWeaponLevel() == 1) {
                this.setFrame('\u0007' | newFacing & -268435456);
                Stage.flash(18, 0);
                this.renderX = 18;
                GameObject.hero.inputLocked = true;
                Stage.cameraLocked = true;
                return;
            }

            if (GameObject.hero.getWeaponLevel() == 2) {
                this.setFrame('\u0007' | newFacing & -268435456);
                Stage.flash(18, 0);
                this.renderX = 18;
                GameObject.hero.inputLocked = true;
                Stage.cameraLocked = true;
                return;
            }

            if (GameObject.hero.getWeaponLevel() == 3) {
                this.setFrame('\u0007' | newFacing & -268435456);
                Stage.flash(18, 0);
                this.renderX = 18;
                GameObject.hero.inputLocked = true;
                Stage.cameraLocked = true;
                return;
            } else {
                this.setFrame('\b' | newFacing & -268435456);
                return;
            }
        case 20:
            this.setFrame('\f' | newFacing & -268435456);
        }

    }

    public final void addHeal(int amount) {
        this.renderY += amount;
        if (this.renderY > this.maxHp) {
            this.renderY = this.maxHp;
        }

    }

    public final void gainEnergy(int amount) {
        if (!GameCanvas.verifyChecksum17()) {
            this.energy += amount;
            if (this.energy > this.maxEnergy) {
                this.energy = this.maxEnergy;
            }
        }
    }

    public final boolean canHit2(GameObject target) {
        if (target.isCharacter()) {
            if (target.renderY <= 0) {
                return false;
            }

            Fighter fighter = (Fighter)target;
            if (fighter.actionType == 12) {
                return false;
            }
        }

        if (target.spawnX > 5) {
            target.spawnX = 0;
            return false;
        } else if (this.attackLeft == this.attackRight || this.attackTop == this.attackBottom || target.boxLeft == target.boxRight || target.boxTop == target.boxBottom) {
            return false;
        } else if (this.anchorY - target.anchorY <= 25600 && this.anchorY - target.anchorY >= -25600) {
            if (this.isHero()) {
                if (this.frameTick != 1) {
                    return false;
                }
            } else if (this.isEnemy()) {
                if (this.phase == 19) {
                    if (this.kind == 7) {
                        if (this.frameTick == 0) {
                            return false;
                        }
                    }
                } else if (this.frameTick != 2) {
                    return false;
                }
            }

            return target.overlapsExtended((this.posX >> 10) + this.attackLeft, (this.posY >> 10) + this.attackTop, (this.posX >> 10) + this.attackRight, (this.posY >> 10) + this.attackBottom);
        } else {
            return false;
        }
    }

    public final int walkTo(int targetX, int targetY) {
        this.pendingVelX = targetX - this.posX;
        this.pendingVelY = targetY - this.posY;
        int steps = 0;
        int distX = this.pendingVelX;
        int distY = this.pendingVelY;
        if (distX < 0) {
            distX = -distX;
        }

        if (distY < 0) {
            distY = -distY;
        }

        if (distX == 0) {
            distX = 1;
        }

        if (distY == 0) {
            distY = 1;
        }

        if (this.moveSpeed == 0) {
            System.out.println(new StringBuffer().append("Speed error").toString());
            this.moveSpeed = 4096;
        }

        int direction;
        if (distX > distY) {
            direction = this.pendingVelX > 0 ? 0 : Integer.MIN_VALUE;
            steps = distX / this.moveSpeed;
            if (steps == 0) {
                steps = 1;
            }

            this.pendingVelX = this.moveSpeed * (this.pendingVelX / distX);
            this.pendingVelY = this.pendingVelY / distY * (distY / steps);
        } else {
            direction = this.pendingVelY > 0 ? 2 : 1;
            steps = distY / this.moveSpeed;
            if (steps == 0) {
                steps = 1;
            }

            this.pendingVelY = this.moveSpeed * (this.pendingVelY / distY);
            this.pendingVelX = this.pendingVelX / distX * (distX / steps);
        }

        if (this.pendingVelX == 0 && this.pendingVelY == 0 && direction == this.mirrorMask && this.actionType == 1) {
            return steps;
        } else {
            this.mirrorMask = direction;
            if (Stage.cameraLocked) {
                this.facing = this.pendingVelX > 0 ? 0 : Integer.MIN_VALUE;
            } else {
                this.facing = targetX < GameObject.hero.posX ? 0 : Integer.MIN_VALUE;
            }

            this.spawnFromSpawner(1, this.mirrorMask, this.facing);
            return steps;
        }
    }

    public final int runTo(int targetX, int targetY) {
        if (GameCanvas.verifyChecksum17()) {
            return 0;
        }
        this.pendingVelX = targetX - this.posX;
        this.pendingVelY = targetY - this.posY;
        int steps = 0;
        int distX = this.pendingVelX;
        int distY = this.pendingVelY;
        if (distX < 0) {
            distX = -distX;
        }

        if (distY < 0) {
            distY = -distY;
        }

        if (distX == 0) {
            distX = 1;
        }

        if (distY == 0) {
            distY = 1;
        }

        if (this.moveSpeed == 0) {
            System.out.println(new StringBuffer().append("Speed error type is: ").append(this.kind).toString());
            this.moveSpeed = 4096;
        }

        int direction;
        if (distX >= distY) {
            direction = this.pendingVelX > 0 ? 0 : Integer.MIN_VALUE;
            steps = distX / this.moveSpeed;
            if (steps == 0) {
                steps = 1;
            }

            this.pendingVelX = this.moveSpeed * (this.pendingVelX / distX);
            this.pendingVelY = 0;
        } else {
            direction = this.pendingVelY > 0 ? 2 : 1;
            steps = distY / this.moveSpeed;
            if (steps == 0) {
                steps = 1;
            }

            this.pendingVelY = this.moveSpeed * (this.pendingVelY / distY);
            this.pendingVelX = 0;
        }

        if (this.pendingVelX == 0 && this.pendingVelY == 0) {
            return steps;
        } else {
            this.mirrorMask = direction;
            if (Stage.cameraLocked) {
                if (this.pendingVelX != 0) {
                    this.facing = this.pendingVelX > 0 ? 0 : Integer.MIN_VALUE;
                }
            } else if (this.posX != GameObject.hero.posX) {
                this.facing = this.posX < GameObject.hero.posX ? 0 : Integer.MIN_VALUE;
            }

            this.spawnFromSpawner(1, this.mirrorMask, this.facing);
            return steps;
        }
    }

    public final int dashTo(int targetX, int targetY) {
        this.pendingVelX = targetX - this.posX;
        this.pendingVelY = targetY - this.posY;
        int steps = 0;
        int distX = this.pendingVelX;
        int distY = this.pendingVelY;
        if (distX < 0) {
            distX = -distX;
        }

        if (distY < 0) {
            distY = -distY;
        }

        if (distX == 0) {
            distX = 1;
        }

        if (distY == 0) {
            distY = 1;
        }

        if (this.moveSpeed == 0) {
            System.out.println(new StringBuffer().append("Speed error type is: ").append(this.kind).toString());
            this.moveSpeed = 4096;
        }

        int direction;
        if (distX > distY) {
            direction = this.pendingVelX > 0 ? 0 : Integer.MIN_VALUE;
            steps = distX / this.moveSpeed;
            if (steps == 0) {
                steps = 1;
            }

            this.pendingVelX = this.moveSpeed * (this.pendingVelX / distX);
            this.pendingVelY = this.pendingVelY / distY * (distY / steps);
        } else {
            direction = this.pendingVelY > 0 ? 2 : 1;
            steps = distY / this.moveSpeed;
            if (steps == 0) {
                steps = 1;
            }

            this.pendingVelY = this.moveSpeed * (this.pendingVelY / distY);
            this.pendingVelX = this.pendingVelX / distX * (distX / steps);
        }

        if (this.pendingVelX == 0 && this.pendingVelY == 0 && direction == this.mirrorMask && this.actionType == 1) {
            return steps;
        } else {
            this.mirrorMask = direction;
            this.facing = this.pendingVelX > 0 ? 0 : Integer.MIN_VALUE;
            this.spawnFromSpawner(14, this.mirrorMask, this.facing);
            this.phase = 17;
            this.originX = targetX;
            this.originY = targetY;
            return steps;
        }
    }

    public final boolean strikeUnit(Fighter target) {
        if (target.renderY <= 0) {
            return false;
        } else {
            int damage = 0;
            switch(this.kind) {
            case 0:
                switch(this.actionType) {
                case 2:
                    damage = this.attack - target.defense;
                    break;
                case 3:
                    damage = this.attack - target.defense + 2;
                    break;
                case 4:
                    damage = (this.attack << 1) - target.defense;
                }
                break;
            default:
                damage = this.attack - target.defense;
            }

            if (damage <= 0) {
                damage = 1;
            }

            if (target.kind == 0) {
                target.facing = target.posX - this.posX < 0 ? 0 : Integer.MIN_VALUE;
            }

            target.onCollide(damage, this, 0);
            return true;
        }
    }

    public final void spawnEffect(int magicType) {
        switch(magicType) {
        case 1:
            Projectile shot;
            if ((shot = (Projectile)this.stage.spawnSprite(13, -1)) != null) {
                shot.reset();
                shot.posX = this.posX + (this.facing == 0 ? 24576 : -24576);
                shot.posY = this.posY - 44032;
                shot.anchorY = this.posY;
                shot.originX = shot.posX;
                shot.originY = shot.posY;
                shot.pendingVelX = this.facing == 0 ? 12288 : -12288;
                shot.pendingVelY = 0;
                shot.mirrorMask = this.facing == 0 ? 0 : Integer.MIN_VALUE;
                shot.facing = this.facing;
                shot.setFrame('\u0005' | this.facing);
                shot.target = this;
                shot.active = true;
                shot.state = magicType;
            }
            break;
        case 2:
            if ((shot = (Projectile)this.stage.spawnSprite(13, -1)) != null) {
                shot.reset();
                shot.setFrame('\u0001' | this.facing);
                shot.posX = this.facing == 0 ? this.posX + 24576 : this.posX - 24576;
                shot.posY = this.posY - 38912;
                shot.anchorY = this.anchorY;
                shot.originX = shot.posX;
                shot.originY = shot.posY;
                shot.pendingVelX = this.facing == 0 ? 12288 : -12288;
                shot.pendingVelY = 0;
                shot.facing = this.facing;
                shot.target = this;
                shot.state = magicType;
            }
            break;
        case 3:
            if ((shot = (Projectile)this.stage.spawnSprite(13, -1)) != null) {
                shot.reset();
                for (int i = 0; i < 5; ++i) {
                    shot.horizontalHistory[i] = 0;
                }

                for (int i = 0; i < 6; ++i) {
                    shot.verticalHistory[i] = 0;
                }

                shot.setFrame(6);
                shot.posX = this.posX;
                shot.posY = this.posY - 35840;
                shot.anchorY = this.anchorY + 1;
                shot.originX = shot.posX;
                shot.originY = shot.posY;
                shot.target = this;
                shot.active = true;
                shot.state = magicType;
                if (this.findNearestEnemy(this.posX, this.posY, 240, 0) != null) {
                    shot.variant = this.findNearestEnemy(this.posX, this.posY, 240, 0).posX;
                    shot.heading = this.findNearestEnemy(this.posX, this.posY, 240, 0).posY - 20480;
                } else {
                    shot.variant = this.posX + ((this.facing == 0 ? 240 : -240) << 10);
                    shot.heading = this.posY - 66560;
                }

                shot.facing = shot.variant < shot.originX ? Integer.MIN_VALUE : 0;
                shot.pendingVelY = shot.heading - shot.originY > 0 ? 4096 : -4096;
                shot.pendingVelX = 0;
                return;
            }
            break;
        case 4:
            if ((shot = (Projectile)this.stage.spawnSprite(13, -1)) != null) {
                shot.reset();
                shot.posX = this.camera.getEngine().viewX;
                shot.posY = this.camera.getEngine().viewY;
                shot.pendingVelX = 0;
                shot.pendingVelY = 0;
                shot.mirrorMask = this.facing == 0 ? 0 : Integer.MIN_VALUE;
                shot.facing = this.facing;
                shot.active = true;
                shot.target = this;
                shot.state = magicType;
                Stage.cameraLocked = true;
                shot.renderX = 0;
                return;
            }
            break;
        case 5:
            if ((shot = (Projectile)this.stage.spawnSprite(13, -1)) != null) {
                shot.reset();
                shot.setFrame('\u0007' | this.facing);
                shot.facing = this.facing;
                shot.target = this;
                shot.active = true;
                shot.state = magicType;
                Stage.cameraLocked = true;
                shot.renderX = 0;
                return;
            }
            break;
        case 6:
            if ((shot = (Projectile)this.stage.spawnSprite(12, -1)) != null) {
                shot.reset();
                shot.posX = shot.originX = this.posX + (this.facing == 0 ? -12288 : 12288);
                shot.posY = shot.originY = this.posY - 80896;
                if (this.findNearestEnemy(this.posX, this.posY, 240, 0) != null) {
                    shot.facing = this.posX - this.findNearestEnemy(this.posX, this.posY, 240, 0).posX > 0 ? Integer.MIN_VALUE : 0;
                    Stage.enemy = (Hero)this.findNearestEnemy(this.posX, this.posY, 240, 0);
                } else {
                    shot.facing = this.facing;
                }

                shot.active = true;
                shot.target = this;
                shot.state = magicType;
                shot.renderX = 0;
                Stage.cameraLocked = true;
                return;
            }
            break;
        case 7:
            if ((shot = (Projectile)this.stage.spawnSprite(12, -1)) != null) {
                shot.reset();
                shot.setFrame(19);
                shot.mirrorMask = this.facing;
                GameObject enemy;
                if ((enemy = this.findNearestEnemy(this.posX, this.posY, 240, 0)) != null) {
                    shot.facing = this.posX - this.findNearestEnemy(this.posX, this.posY, 240, 0).posX > 0 ? Integer.MIN_VALUE : 0;
                    shot.anchorY = Math.max(this.findNearestEnemy(this.posX, this.posY, 240, 0).posY, this.posY) + 1;
                    enemy.setFrame('\u0003' | (shot.facing == 0 ? Integer.MIN_VALUE : 0));
                    Stage.enemy = (Hero)enemy;
                } else {
                    shot.facing = this.facing;
                }

                for (int i = 0; i < 5; ++i) {
                    shot.horizontalHistory[i] = 0;
                    shot.verticalHistory[0] = 0;
                    shot.verticalHistory[1] = 0;
                    shot.verticalHistory[2] = -10;
                    shot.verticalHistory[3] = 0;
                    shot.verticalHistory[4] = -10;
                }

                shot.posX = this.posX;
                shot.originX = this.posX - ((shot.facing == 0 ? 1 : -1) * 20 << 10);
                shot.posY = shot.originY = this.posY - 40960;
                shot.active = true;
                shot.target = this;
                shot.state = magicType;
                shot.renderX = 0;
                Stage.cameraLocked = true;
                return;
            }
            break;
        case 8:
            if ((shot = (Projectile)this.stage.spawnSprite(13, -1)) != null) {
                shot.reset();
                shot.posX = this.facing == 0 ? this.posX + 24576 : this.posX - 24576;
                shot.posY = this.posY - 44032;
                shot.originX = shot.posX;
                shot.originY = shot.posY;
                shot.pendingVelX = this.facing == 0 ? 12288 : -12288;
                shot.pendingVelY = 0;
                shot.mirrorMask = this.facing == 0 ? 0 : Integer.MIN_VALUE;
                shot.facing = this.facing;
                shot.setFrame(2 | this.facing);
                shot.active = true;
                shot.state = magicType;
                shot.anchorY = this.posY;
                shot.target = this;
                return;
            }
            break;
        case 9:
            if ((shot = (Projectile)this.stage.spawnSprite(13, -1)) != null) {
                shot.reset();
                shot.setFrame(8);
                shot.posX = this.facing == 0 ? this.posX + 12288 : this.posX - 12288;
                shot.posY = this.posY - 25600;
                shot.anchorY = this.anchorY;
                shot.originX = shot.posX;
                shot.originY = shot.posY;
                shot.pendingVelX = this.facing == 0 ? 12288 : -12288;
                shot.pendingVelY = 0;
                shot.facing = this.facing;
                shot.state = magicType;
                shot.target = this;
                return;
            }
            break;
        case 26:
            if ((shot = (Projectile)this.stage.spawnSprite(18, -1)) != null) {
                shot.posX = this.posX;
                shot.posY = this.posY;
                shot.facing = this.facing;

                for (int i = 0; i < 6; ++i) {
                    shot.verticalHistory[i] = i * 3;
                }

                shot.target = this;
                shot.state = 26;
                shot.renderX = 0;
                return;
            }
            break;
        case 27:
            if ((shot = (Projectile)this.stage.spawnSprite(13, -1)) != null) {
                shot.reset();
                shot.setFrame(5);
                shot.posX = this.facing == 0 ? this.posX + 24576 : this.posX - 24576;
                shot.posY = this.posY - 44032;
                shot.originX = shot.posX;
                shot.originY = shot.posY;
                shot.anchorY = this.posY;
                shot.pendingVelX = this.facing == 0 ? 15360 : -15360;
                shot.pendingVelY = 0;
                shot.facing = this.facing;
                shot.target = this;
                shot.state = magicType;
                this.fireTowardHero(25 | this.facing, 12, this.posX + (this.facing == 0 ? 24576 : -24576), this.posY - 43008);
                return;
            }
            break;
        default:
            System.out.println(new StringBuffer().append("magicType Error:").append(magicType).toString());
        }

    }

    public void onStep(int direction) {
    }

    // After a fall the fighter lands on anchorY (true then); on the ground anchorY follows posY.
    protected final boolean land() {
        if (this.fallTimer > 0 && this.posY >= this.anchorY && this.pendingVelY > 0) {
            this.posY = this.anchorY;
            this.pendingVelY = 0;
            this.fallTimer = 0;
            this.locked = false;
            this.falling = false;
            return true;
        }
        if (this.fallTimer == 0) {
            this.anchorY = this.posY;
        }
        return false;
    }

    public final void spawnProjectile(int effect, int layer, Fighter owner, int state) {
        Projectile shot;
        if ((shot = (Projectile)this.stage.spawnSprite(12, -1)) != null) {
            shot.placeAt(effect, this.posX >> 10, (this.posY >> 10) + 1);
            shot.active = true;
            shot.target = owner;
            shot.state = state;
            if (state == 16) {
                shot.anchorY = shot.posY;
                if (owner.kind == 0) {
                    owner.renderX = 20;
                    shot.renderX = 20;
                } else {
                    owner.renderX = 24;
                    shot.renderX = 24;
                }
            } else {
                shot.spawnY = 1;
            }

        }
    }

    private void reactTo(GameObject other) {
        Projectile shot = (Projectile)other;
        switch(shot.state) {
        case 1:
        case 20:
            this.phase = 21;
            this.spawnFromSpawner(11, this.mirrorMask, this.facing);
            this.renderX = 3;
            this.fire(13, 12, this);
            break;
        case 2:
        case 12:
        case 18:
        case 21:
        case 25:
            this.onStep(other.posX - this.posX > 0 ? Integer.MIN_VALUE : 0);
            this.spawnProjectile(2 | this.facing, 12, this, 15);
            break;
        case 3:
            this.onStep(other.posX - this.posX > 0 ? Integer.MIN_VALUE : 0);
            this.fire(14, 12, this);
            break;
        case 4:
            this.spawnFromSpawner(11, this.mirrorMask, this.facing);
            this.phase = 4;
            this.spawnProjectile(3 | this.facing, 12, this, 16);
            break;
        case 5:
            this.onStep(other.posX - this.posX > 0 ? Integer.MIN_VALUE : 0);
            this.spawnProjectile(2 | this.facing, 12, this, 15);
            break;
        case 6:
        case 7:
            this.onStep(other.posX - this.posX > 0 ? Integer.MIN_VALUE : 0);
            break;
        case 8:
            this.onStep(other.posX - this.posX > 0 ? Integer.MIN_VALUE : 0);
            this.fire(1 | this.facing, 12, this);
            break;
        case 24:
            this.onStep(other.posX - this.posX > 0 ? Integer.MIN_VALUE : 0);
            this.spawnProjectile(7 | this.facing, 12, this, 28);
            break;
        case 27:
            this.pendingVelX = (GameObject.hero.facing == Integer.MIN_VALUE) ? -24576 : 24576;
            if (this.locked) {
                this.pendingVelY = -1024;
            } else {
                this.posY = this.anchorY - 8192;
                this.pendingVelY = 0;
            }

            this.fallTimer = 2048;
            this.spawnFromSpawner(10, this.mirrorMask, this.facing);
            this.falling = true;
            this.locked = true;
            this.phase = 9;
            this.fire(0, 12, this);
        }

    }

    public final void spawnSmokeAt(int targetX, int targetY, int depth) {
        Projectile shot;
        if ((shot = (Projectile)this.stage.spawnSprite(13, -1)) != null) {
            shot.posX = this.camera.getEngine().viewX;
            shot.posY = this.camera.getEngine().viewY;
            shot.anchorY = targetY;
            shot.setFrame(7);
            shot.variant = targetX - this.camera.getEngine().viewX >> 10;
            shot.heading = targetY - this.camera.getEngine().viewY >> 10;
            shot.pendingVelY = -6144;
            shot.fallTimer = 2048;
            shot.facing = 0;
            shot.state = 23;
            shot.target = this;
        }

    }

    public void render(Graphics g, int x, int y) {
        super.render(g, x, y);
    }

    public final boolean canAct() {
        switch(this.frameIndex) {
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 8:
        case 9:
            return false;
        default:
            return true;
        }
    }

    public final int countUnits(int unitKind) {
        int count = 0;

        for (int i = 0; i < Stage.sprites.length; ++i) {
            if (Stage.sprites[i] != null) {
                if (unitKind != -1) {
                    if (Stage.sprites[i].kind == unitKind) {
                        ++count;
                    }
                } else if (Stage.sprites[i].isEnemy()) {
                    ++count;
                }
            }
        }

        return count;
    }

    public static int getCost(int type) {
        int cost = 0;
        switch(type) {
        case 1:
            cost = Projectile.sizes[1];
            break;
        case 2:
            cost = Projectile.sizes[0];
        }

        return cost;
    }
}
