package com.obvilio.sprite;

import com.obvilio.engine.Animation;
import com.obvilio.util.Render;

abstract class Role extends Sprite {
    protected Role(int id, Animation animation) {
        super(id, animation);
    }

    public boolean readSpriteData(byte[] data) {
        return super.readSpriteData(data);
    }

    public void update() {
        this.advanceFrame();
        this.moveX = this.velX;
        this.moveY = this.velY;
        if (!this.climbLeftWall()) {
            this.climbRightWall();
        }

        if (!this.bumpHeadAndStick()) {
            this.settleOnGround();
        }

        this.posX += this.moveX;
        this.posY += this.moveY;
    }

    public final boolean canHit(Role other) {
        if (other.hitLeft == other.hitRight || other.hitTop == other.hitBottom) {
            return false;
        } else if (other.state >= 10) {
            return false;
        } else if (other.type == 0 && other.state == 14) {
            return false;
        } else {
            return other.overlapsBodyBox((this.posX >> 10) - 30, (this.posY >> 10) - 20, (this.posX >> 10) + 30, (this.posY >> 10) + 20);
        }
    }

    public final boolean attack(Role target) {
        int hitType = 0;
        int damage = 0;
        switch(this.type) {
            case 0:
                switch(this.state) {
                    case 3:
                        damage = this.attack - target.defense - 4;
                        break;
                    case 4:
                        damage = this.attack - target.defense;
                        break;
                    case 5:
                        damage = this.attack - target.defense - 2;
                        break;
                    case 6:
                        if(!Sprite.player.heavyCombo) {
                            damage = this.attack - target.defense + 2;
                        } else {
                            damage = 2 * (this.attack - target.defense + 2);
                        }
                        break;
                    case 7:
                        damage = this.attack - target.defense << 1;
                        break;
                    case 8:
                        damage = 3 * (this.attack - target.defense) / 2;
                }

                if(Sprite.player.chargingSpecial) {
                    damage = damage * 3 / 2;
                }
                break;
            default:
                damage = this.attack - target.defense;
        }

        if(damage <= 0) {
            damage = 5;
        }

        if(target.type == 0) {
            target.facingBits = target.posX - this.posX < 0?0:Integer.MIN_VALUE;
            if(target.guarding) {
                damage /= 2;
            }
        } else {
            if(Sprite.player.hasShield) {
                damage <<= 1;
            }

            if(Sprite.player.specialFinish) {
                if(!Sprite.player.specialHit) {
                    damage *= 3;
                } else {
                    damage = Sprite.player.selectedIndex;
                }
            }
        }

        target.takeDamage(damage, this, hitType);
        return true;
    }

    public final void heal(int amount) {
        this.hp += amount;
        if(this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }

    }

    public final void restoreMp(int amount) {
        this.mp += amount;
        if(this.mp > this.maxMp) {
            this.mp = this.maxMp;
        }

    }

    public final boolean canTarget(Sprite target) {
        if(this.altLeft == this.altRight || this.altTop == this.altBottom) {
            return false;
        } else if(target.hitLeft == target.hitRight || target.hitTop == target.hitBottom) {
            return false;
        } else if(this.lastY - target.lastY > 20480 || this.lastY - target.lastY < -20480) {
            return false;
        } else if(this.isPlayerType()) {
            switch(this.action) {
                case 4:
                    if(!this.lockedFacing) {
                        if(this.frameIndex != 1) {
                            return false;
                        }
                    } else if(this.frameIndex != 1) {
                        return false;
                    }
                    break;
                case 5:
                case 25:
                    if(this.frameIndex != 2) {
                        return false;
                    }
                    break;
                case 6:
                case 14:
                case 18:
                case 26:
                case 30:
                case 38:
                    if(this.frameIndex != 0) {
                        return false;
                    }
                    break;
                case 7:
                case 15:
                case 19:
                case 27:
                case 31:
                    if(this.frameIndex != 3) {
                        return false;
                    }
                    break;
                case 8:
                    if(this.frameIndex != 2) {
                        return false;
                    }
                    break;
                case 9:
                    if(this.frameIndex != 4) {
                        return false;
                    }
                    break;
                case 39:
                    if(player.specialFinish) {
                        if(this.frameIndex != 1 && this.frameIndex != 2 && this.frameIndex != 3) {
                            return false;
                        }
                    } else if(this.frameIndex != 3) {
                        return false;
                    }
                    break;
                case 44:
                    if(player.chargingSpecial && this.frameIndex % 5 != 1) {
                        return false;
                    }
                    break;
                default:
                    if(this.frameIndex != 1) {
                        return false;
                    }
            }
        } else if(this.isEnemyType()) {
            if(this.frameIndex != 2 && (this.type == 6 && this.action == 5 || this.type == 6 && this.action == 6 || this.type == 6 && this.action == 11 || this.type == 7 && this.action == 5 || this.type == 7 && this.action == 6 || this.type == 7 && this.action == 11 || this.type == 36 && this.action == 5 || this.type == 36 && this.action == 11)) {
                return false;
            }

            if(this.frameIndex != 4 && (this.type == 41 && this.action == 5 || this.type == 41 && this.action == 6 || this.type == 16 && this.action == 5)) {
                return false;
            }

            if(this.frameIndex != 5 && (this.type == 3 && this.action == 5 || this.type == 4 && this.action == 5 || this.type == 8 && this.action == 5 || this.type == 35 && this.action == 5)) {
                return false;
            }

            if(this.frameIndex != 6 && this.type == 5 && this.action == 5) {
                return false;
            }

            if(this.frameIndex != 7 && (this.type == 16 && this.action == 6 || this.type == 5 && this.action == 10 || this.type == 16 && this.action == 10 || this.type == 5 && this.action == 6)) {
                return false;
            }

            if(this.frameIndex != 8 && this.type == 3 && this.action == 6) {
                return false;
            }

            if(this.frameIndex != 9 && (this.type == 4 && this.action == 6 || this.type == 8 && this.action == 6 || this.type == 36 && this.action == 6 || this.type == 35 && this.action == 6)) {
                return false;
            }

            if(this.frameIndex != 3 && (this.type == 6 && this.action == 12 || this.type == 7 && this.action == 12 || this.type == 36 && this.action == 12)) {
                return false;
            }
        } else if(this.frameIndex != 3) {
            return false;
        }

        if(target.type == 0 && ((Fighter)target).state == 14) {
            return false;
        } else {
            return target.overlapsHitBox((this.posX >> 10) + this.altLeft, (this.posY >> 10) + this.altTop, (this.posX >> 10) + this.altRight, (this.posY >> 10) + this.altBottom);
        }
    }

    public final void takeDamage(int amount, Sprite source, int hitType) {
        if(Sprite.player.charging) {
            return;
        }
        int damage = amount;
        if(amount <= 0) {
            damage = -amount;
        }

        // In cheat mode the player hits ten times harder and enemies deal no damage.
        if(this.levelData.cheatEnabled) {
            switch(source.type) {
                case 0:
                    damage *= 10;
                    break;
                default:
                    damage = 0;
            }
        }

        this.hp -= damage;
        if(GameScreen.soundOn) {
            GameScreen.audioManager.play(0, 1);
        }
        if(this.hp > 0) {
            int roll;
            if(this.isPlayerType()) {
                this.restoreMp(2);
                roll = Render.randomBelow(20);
                if(this.state == 11 || roll == 0 || source.type == 12 || hitType == 3 && source.type != 24 && source.type != 34 || source.type == 24 && source.action == 3) {
                    this.onInterrupted();
                    if(Sprite.player.flipping) {
                        Sprite.player.flipRising = false;
                        Sprite.player.flipping = false;
                    }

                    if(source.type == 19 || source.type == 24 && source.action == 3) {
                        this.spawnEffect(3 | this.facingBits, 21, this, 24);
                        return;
                    }

                    this.spawnEffect(3, 18, this);
                    return;
                }

                if(source.type == 34) {
                    if(source.action == 0) {
                        this.onInterrupted();
                        this.spawnEffect(3 | this.facingBits, 21, this, 24);
                        return;
                    }

                    if(!this.lockedFacing) {
                        this.setState(11, this.direction, this.facingBits);
                        this.velY = 0;
                        this.velX = 0;
                        this.accY = 0;
                        this.accX = 0;
                        this.spawnEffect(0 | this.facingBits, 21, this, 23);
                        return;
                    }
                } else if(!this.lockedFacing) {
                    this.setState(9, this.direction, this.facingBits);
                    this.tileX = 3;
                    this.hitPoints = 6;
                    this.spawnEffect(3, 18, this);
                    return;
                }
            } else if(this.isEnemyType() && hitType == 3) {
                if(source.type != 19 && source.type != 22 && source.type != 23 && source.type != 44) {
                    if(source.type != 34) {
                        this.setState(9, this.direction, this.facingBits);
                        this.tileX = 3;
                        this.hitPoints = 6;
                        this.velY = 0;
                        this.velX = 0;
                        return;
                    }

                    if(source.action == 0) {
                        this.onTouched();
                        this.spawnEffect(3 | this.facingBits, 21, this, 24);
                        return;
                    }

                    if(!this.lockedFacing) {
                        this.setState(11, this.direction, this.facingBits);
                        this.velY = 0;
                        this.velX = 0;
                        this.accY = 0;
                        this.accX = 0;
                        this.lockedFacing = false;
                        this.spawnEffect(0 | this.facingBits, 21, this, 23);
                        this.hitPoints = 4;
                        return;
                    }
                } else {
                    this.onTouched();
                    if(source.type == 19) {
                        this.spawnEffect(3 | this.facingBits, 21, this, 24);
                        return;
                    }

                    if(source.type == 22 || source.type == 44) {
                        this.spawnEffect(0 | this.facingBits, 18, this);
                        return;
                    }
                }
            }
        } else {
            if(this.isPlayerType()) {
                this.setState(10, this.direction, this.facingBits);
                this.velX = Sprite.player.facingBits != 0?Enemy.walkSpeed << 1:-Enemy.walkSpeed << 1;
                this.velY = -Enemy.gravity;
                this.accY = Enemy.jumpSpeed / 2;
                this.lockedFacing = true;
                this.tileX = 2 * this.velY / this.accY;
                if(this.tileX < 0) {
                    this.tileX = -this.tileX;
                }

                Scene.setFade(this.tileX + 3, 255 << 16);
                return;
            }

            if(this.isEnemyType()) {
                if(Scene.waitSlot == this.dataIndex) {
                    this.onInterrupted();
                    Scene.setFade(15, 255 << 16);
                    Scene.phase = 0;
                    return;
                }

                if(hitType == 3) {
                    this.onTouched();
                    return;
                }
            }
        }

    }

    public void onTouched() {
    }

    public void onInterrupted() {
    }

    public final void spawnEffect(int frame, int effectId, Role target, int kind) {
        Spawner effect;
        if((effect = (Spawner)spriteManager.spawnActor(21, -1)) != null) {
            effect.placeAt(frame, this.posX >> 10, (this.posY >> 10) + 1);
            effect.active = true;
            effect.owner = target;
            effect.kind = kind;
            if(kind == 23) {
                if(target.type == 0) {
                    target.tileX = 20;
                    effect.tileX = 20;
                } else {
                    target.tileX = 30;
                    effect.tileX = 30;
                }
            } else if(kind == 24) {
                effect.mode = 1;
            }
        }

    }

    // Frame ids are combined with the flip flags held in the top four bits of the facing value.
    public final void setState(int state, int direction, int facingBits) {
        this.state = state;
        this.direction = direction;
        this.facingBits = facingBits;
        switch(state) {
            case 0:
                this.velX = 0;
                this.velY = 0;
                this.setFrame('\u0000' | facingBits & -268435456);
                break;
            case 1:
                this.setFrame('\u0001' | facingBits & -268435456);
                break;
            case 2:
                switch(this.type) {
                    case 0:
                        short frame = 9;
                        switch(Sprite.player.rank) {
                            case 1:
                            case 3:
                            case 4:
                                frame = 9;
                                break;
                            case 5:
                            case 6:
                            case 7:
                                frame = 21;
                                break;
                            case 8:
                            case 9:
                            case 10:
                                frame = 33;
                                break;
                            case 2:
                        }

                        this.setFrame(frame | facingBits & -268435456);
                        break;
                    default:
                        this.setFrame(10 | facingBits & -268435456);
                        this.tileX = this.tileMap.getFramePartCount(10);
                }
                break;
            case 3:
                if(this.isPlayerType()) {
                    if(Fighter.kills > 0) {
                        Fighter.kills = 0;
                    }

                    short hurtFrame = 4;
                    switch(Sprite.player.rank) {
                        case 1:
                        case 3:
                        case 4:
                            hurtFrame = 4;
                            break;
                        case 5:
                        case 6:
                        case 7:
                            hurtFrame = 16;
                            break;
                        case 8:
                        case 9:
                            hurtFrame = 24;
                            break;
                        case 10:
                            hurtFrame = 28;
                            break;
                        default:
                            hurtFrame = 4;
                    }

                    this.setFrame(hurtFrame | facingBits & -268435456);
                } else if(this.isEnemyType()) {
                    this.setFrame(5 | facingBits & -268435456);
                } else {
                    this.setFrame(5 | facingBits & -268435456);
                }
                break;
            case 4:
                if(this.type == 0) {
                    byte attackFrame = 5;
                    switch(Sprite.player.rank) {
                        case 1:
                        case 3:
                        case 4:
                            if(superReady) {
                                superReady = false;
                                attackFrame = 25;
                            } else {
                                attackFrame = 5;
                            }
                            break;
                        case 5:
                        case 6:
                        case 7:
                            if(superReady) {
                                superReady = false;
                                attackFrame = 37;
                            } else {
                                attackFrame = 17;
                            }
                            break;
                        case 8:
                        case 9:
                            if(superReady) {
                                superReady = false;
                                attackFrame = 37;
                            } else {
                                attackFrame = 25;
                            }
                            break;
                        case 10:
                            if(superReady) {
                                superReady = false;
                                attackFrame = 37;
                            } else {
                                attackFrame = 29;
                            }
                            break;
                        case 2:
                    }

                    this.setFrame(attackFrame | facingBits & -268435456);
                } else if(this.type != 5 && this.type != 16) {
                    if(this.type != 6 && this.type != 7 && this.type != 36) {
                        this.setFrame(6 | facingBits & -268435456);
                    } else {
                        byte choice = (byte)Render.randomBelow(3);
                        switch(choice) {
                            case 0:
                                this.setFrame(6 | facingBits & -268435456);
                                break;
                            case 1:
                                this.setFrame(11 | facingBits & -268435456);
                                break;
                            case 2:
                                this.setFrame(12 | facingBits & -268435456);
                        }
                    }
                } else if(Render.randomBelow(3) == 0) {
                    this.setFrame(10 | facingBits & -268435456);
                } else {
                    this.setFrame(6 | facingBits & -268435456);
                }
                break;
            case 5:
                if(this.type == 0) {
                    byte attackFrame = 6;
                    switch(Sprite.player.rank) {
                        case 1:
                        case 3:
                        case 4:
                            attackFrame = 6;
                            break;
                        case 5:
                        case 6:
                        case 7:
                            if(superReady) {
                                superReady = false;
                                attackFrame = 30;
                            } else {
                                attackFrame = 18;
                            }
                            break;
                        case 8:
                        case 9:
                            if(superReady) {
                                superReady = false;
                                attackFrame = 30;
                            } else {
                                attackFrame = 26;
                            }
                            break;
                        case 10:
                            if(superReady) {
                                superReady = false;
                            }

                            attackFrame = 30;
                            break;
                        case 2:
                            ;
                    }

                    this.setFrame(attackFrame | facingBits & -268435456);
                } else {
                    this.setFrame(6 | facingBits & -268435456);
                }
                break;
            case 6:
                if(this.type == 0) {
                    byte attackFrame = 7;
                    switch(Sprite.player.rank) {
                        case 1:
                        case 3:
                        case 4:
                            attackFrame = 7;
                            break;
                        case 5:
                        case 6:
                        case 7:
                            if(superReady) {
                                superReady = false;
                                attackFrame = 39;
                            } else {
                                attackFrame = 19;
                            }
                            break;
                        case 8:
                        case 9:
                            if(superReady) {
                                superReady = false;
                                attackFrame = 39;
                            } else {
                                attackFrame = 27;
                            }
                            break;
                        case 10:
                            if(superReady) {
                                superReady = false;
                                attackFrame = 39;
                            } else {
                                attackFrame = 31;
                            }
                            break;
                        case 2:
                    }

                    this.setFrame(attackFrame | facingBits & -268435456);
                } else {
                    this.setFrame(7 | facingBits & -268435456);
                }
                break;
            case 7:
                Scene.setShake(6, 2);
                if(this.type == 0) {
                    byte attackFrame = 8;
                    switch(Sprite.player.rank) {
                        case 1:
                        case 3:
                        case 4:
                            attackFrame = 8;
                            break;
                        case 5:
                        case 6:
                        case 7:
                            attackFrame = 23;
                            break;
                        case 8:
                        case 9:
                        case 10:
                            attackFrame = 32;
                            break;
                        case 2:
                    }

                    this.setFrame(attackFrame | facingBits & -268435456);
                } else {
                    this.setFrame(8 | facingBits & -268435456);
                }
                break;
            case 8:
                if(this.isPlayerType()) {
                    byte skillFrame = 10;
                    switch(Sprite.player.rank) {
                        case 1:
                        case 3:
                        case 4:
                            skillFrame = 10;
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            skillFrame = 22;
                            break;
                        case 9:
                        case 10:
                            skillFrame = 34;
                            break;
                        case 2:
                    }

                    this.setFrame(skillFrame | facingBits & -268435456);
                } else {
                    this.setFrame(10 | facingBits & -268435456);
                }
                break;
            case 9:
            case 10:
                if(this.isPlayerType()) {
                    if(this.state == 10) {
                        this.setFrame(2 | facingBits & -268435456);
                    } else {
                        this.setFrame(40 | facingBits & -268435456);
                    }
                } else if(this.isEnemyType()) {
                    switch(player.state) {
                        case 3:
                            if(this.state == 10) {
                                this.setFrame(3 | facingBits & -268435456);
                            } else if(this.type == 5) {
                                this.setFrame(2 | facingBits & -268435456);
                            } else {
                                this.setFrame(7 | facingBits & -268435456);
                            }
                            break;
                        case 4:
                            this.setFrame(2 | facingBits & -268435456);
                            break;
                        case 5:
                            if(player.chargingSpecial) {
                                if(Render.randomBelow(2) == 0) {
                                    this.setFrame(3 | facingBits & -268435456);
                                } else {
                                    this.setFrame(2 | facingBits & -268435456);
                                }
                            } else {
                                this.setFrame(3 | facingBits & -268435456);
                            }
                            break;
                        case 6:
                            this.setFrame(2 | facingBits & -268435456);
                            break;
                        case 7:
                            this.setFrame(3 | facingBits & -268435456);
                            break;
                        case 8:
                            this.setFrame(3 | facingBits & -268435456);
                            break;
                        default:
                            this.setFrame(2 | facingBits & -268435456);
                    }
                } else {
                    this.setFrame(2 | facingBits & -268435456);
                }
                break;
            case 11:
                if(this.isPlayerType()) {
                    this.setFrame(41 | facingBits & -268435456);
                } else if(this.isEnemyType()) {
                    this.setFrame(8 | facingBits & -268435456);
                } else {
                    this.setFrame(0 | facingBits & -268435456);
                }
                break;
            case 12:
                this.spawnEffect(4, 31, this);
                if(this.isPlayerType()) {
                    this.setFrame(3 | facingBits & -268435456);
                } else if(this.isEnemyType()) {
                    if(this.hp > 0) {
                        this.setFrame(4 | facingBits & -268435456);
                    } else {
                        this.setFrame(9 | facingBits & -268435456);
                    }
                } else {
                    this.setFrame(4 | facingBits & -268435456);
                }
                break;
            case 13:
            default:
                break;
            case 14:
                if(this.isEnemyType()) {
                    this.setFrame(1 | facingBits & -268435456);
                } else {
                    System.out.println("STATE_STORY　ＥＲＲＯＲ");
                }
        }

    }

    public final int isBlockedAt(int targetX, int targetY) {
        this.velX = targetX - this.posX;
        this.velY = targetY - this.posY;
        boolean reached = false;
        int distX = this.velX;
        int distY = this.velY;
        if(distX < 0) {
            distX = -distX;
        }

        if(distY < 0) {
            distY = -distY;
        }

        if(distX == 0) {
            distX = 1;
        }

        if(distY == 0) {
            distY = 1;
        }

        if(this.sideOffset == 0) {
            System.out.println("Speed error");
            this.sideOffset = 2048;
        }

        int steps;
        int newDirection;
        if(distX > distY) {
            newDirection = this.velX > 0?0:Integer.MIN_VALUE;
            steps = distX / this.sideOffset;
            if(steps == 0) {
                steps = 1;
            }

            this.velX = this.sideOffset * (this.velX / distX);
            this.velY = this.velY / distY * (distY / steps);
        } else {
            newDirection = this.velY > 0?2:1;
            steps = distY / this.sideOffset;
            if(steps == 0) {
                steps = 1;
            }

            this.velY = this.sideOffset * (this.velY / distY);
            this.velX = this.velX / distX * (distX / steps);
        }

        if(this.velX != 0 || this.velY != 0 || newDirection != this.direction || this.state != 1) {
            this.direction = newDirection;
            if(Enemy.enabled) {
                this.facingBits = this.velX > 0?0:Integer.MIN_VALUE;
            } else {
                this.facingBits = targetX < player.posX?0:Integer.MIN_VALUE;
            }

            if(this.type == 11) {
                this.direction = this.facingBits;
            }

            this.setState(14, this.direction, this.facingBits);
            this.hitPoints = 17;
        }

        return steps;
    }

    public final int moveToQuiet(int targetX, int targetY) {
        this.velX = targetX - this.posX;
        this.velY = targetY - this.posY;
        boolean reached = false;
        int distX = this.velX;
        int distY = this.velY;
        if(distX < 0) {
            distX = -distX;
        }

        if(distY < 0) {
            distY = -distY;
        }

        if(distX == 0) {
            distX = 1;
        }

        if(distY == 0) {
            distY = 1;
        }

        if(this.sideOffset == 0) {
            System.out.println("Speed error");
            this.sideOffset = 2048;
        }

        int steps;
        int newDirection;
        if(distX > distY) {
            newDirection = this.velX > 0?0:Integer.MIN_VALUE;
            steps = distX / this.sideOffset;
            if(steps == 0) {
                steps = 1;
            }

            this.velX = this.sideOffset * (this.velX / distX);
            this.velY = this.velY / distY * (distY / steps);
        } else {
            newDirection = this.velY > 0?2:1;
            steps = distY / this.sideOffset;
            if(steps == 0) {
                steps = 1;
            }

            this.velY = this.sideOffset * (this.velY / distY);
            this.velX = this.velX / distX * (distX / steps);
        }

        if(this.velX != 0 || this.velY != 0 || newDirection != this.direction || this.state != 1) {
            this.direction = newDirection;
            if(Enemy.enabled) {
                this.facingBits = this.velX > 0?0:Integer.MIN_VALUE;
            } else {
                this.facingBits = targetX < player.posX?0:Integer.MIN_VALUE;
            }

            if(this.type == 11) {
                this.direction = this.facingBits;
            }

            this.setState(1, this.direction, this.facingBits);
        }

        return steps;
    }

    public final void fireProjectile() {
        Spawner projectile;
        if((projectile = (Spawner)spriteManager.spawnActor(24, -1)) != null) {
            short frame = 0;
            switch(this.type) {
                case 11:
                    frame = 0;
                    projectile.kind = 15;
                    break;
                case 41:
                    frame = 3;
                    projectile.kind = 25;
            }

            switch(this.facingBits) {
                case -2147483648:
                    projectile.placeAt(frame | Integer.MIN_VALUE, (this.posX >> 10) - 2, (this.posY >> 10) - 32);
                    projectile.velX = -Sprite.maxFallSpeed;
                    projectile.limitY = this.lastY = this.posY;
                    break;
                case 0:
                    projectile.placeAt(frame, (this.posX >> 10) + 2, (this.posY >> 10) - 32);
                    projectile.velX = Sprite.maxFallSpeed;
                    projectile.limitY = this.lastY = this.posY;
            }

            projectile.active = true;
            projectile.owner = this;
            this.tileY = this.getSpeedFor(projectile.kind);
        }

    }

    private void spawnBurst(int count, int kind) {
        for(int i = 0; i < count; ++i) {
            Spawner shot = null;
            int offset;
            switch(kind) {
                case -1:
                case 7:
                case 8:
                    if((shot = (Spawner)spriteManager.spawnActor(22, -1)) != null) {
                        switch(this.facingBits) {
                            case Integer.MIN_VALUE:
                                shot.placeAt(Integer.MIN_VALUE, (this.posX >> 10) - 2, (this.posY >> 10) + 1);
                                shot.velX = -Sprite.maxFallSpeed;
                                this.lastY = this.posY;
                                break;
                            case 0:
                                shot.placeAt(0, (this.posX >> 10) + 2, (this.posY >> 10) + 1);
                                shot.velX = Sprite.maxFallSpeed;
                                this.lastY = this.posY;
                        }

                        switch(i) {
                            case 1:
                                shot.velY = -Sprite.stepSize;
                                break;
                            case 2:
                                shot.velY = Sprite.stepSize;
                        }
                    }
                    break;
                case 1:
                    if((shot = (Spawner)spriteManager.spawnActor(23, -1)) != null) {
                        switch(this.facingBits) {
                            case Integer.MIN_VALUE:
                                shot.placeAt(4, (this.posX >> 10) - 15 * (i + 1), (this.posY >> 10) - (120 + i * 20));
                                break;
                            case 0:
                                shot.placeAt(4, (this.posX >> 10) + 15 * (i + 1), (this.posY >> 10) - (120 + i * 20));
                        }

                        shot.lastY = shot.limitY = this.posY - 10240;
                        shot.velY = Sprite.maxFallSpeed << 1;
                    }
                    break;
                case 2:
                case 3:
                case 6:
                default:
                    break;
                case 4:
                    if((shot = (Spawner)spriteManager.spawnActor(23, -1)) != null) {
                        offset = Render.randomSigned(88);
                        shot.limitY = this.posY + (Render.randomSigned(94) << 10);
                        shot.placeAt(0, (this.posX >> 10) + offset, (this.posY >> 10) - i * 188 / 2);
                        shot.velY = Sprite.maxFallSpeed << 1;
                    }
                    break;
                case 5:
                    if((shot = (Spawner)spriteManager.spawnActor(23, -1)) != null) {
                        offset = 10 * Render.randomBelow(5);
                        switch(this.facingBits) {
                            case Integer.MIN_VALUE:
                                switch(i) {
                                    case 0:
                                        shot.placeAt(2, (this.posX >> 10) + 88, (this.posY >> 10) - 110);
                                        shot.velX = -Sprite.maxFallSpeed;
                                        shot.limitY = this.posY;
                                        break;
                                    case 1:
                                        shot.placeAt(2, (this.posX >> 10) + 88, (this.posY >> 10) - 110 - 20 + offset);
                                        shot.velX = -(4 * Sprite.stepSize);
                                        shot.lastY = shot.limitY = this.posY - 20480;
                                        break;
                                    case 2:
                                        shot.placeAt(2, (this.posX >> 10) + 88, (this.posY >> 10) - 110 + 20 + offset);
                                        shot.velX = -(4 * Sprite.stepSize);
                                        shot.lastY = shot.limitY = this.posY + 20480;
                                        break;
                                    case 3:
                                        shot.placeAt(2, (this.posX >> 10) + 88 - 60, (this.posY >> 10) - 110 - 20 + offset);
                                        shot.velX = -(4 * Sprite.stepSize);
                                        shot.lastY = shot.limitY = this.posY - 20480;
                                        break;
                                    case 4:
                                        shot.placeAt(2, (this.posX >> 10) + 88 - 60, (this.posY >> 10) - 110 + 20 + offset);
                                        shot.velX = -(4 * Sprite.stepSize);
                                        shot.lastY = shot.limitY = this.posY + 20480;
                                }
                                break;
                            case 0:
                                switch(i) {
                                    case 0:
                                        shot.placeAt(2, (this.posX >> 10) - 88, (this.posY >> 10) - 110);
                                        shot.velX = Sprite.maxFallSpeed;
                                        shot.limitY = this.posY;
                                        break;
                                    case 1:
                                        shot.placeAt(2, (this.posX >> 10) - 88, (this.posY >> 10) - 110 - 20 + offset);
                                        shot.velX = 4 * Sprite.stepSize;
                                        shot.lastY = shot.limitY = this.posY - 20480;
                                        break;
                                    case 2:
                                        shot.placeAt(2, (this.posX >> 10) - 88, (this.posY >> 10) - 110 + 20 + offset);
                                        shot.velX = 4 * Sprite.stepSize;
                                        shot.lastY = shot.limitY = this.posY + 20480;
                                        break;
                                    case 3:
                                        shot.placeAt(2, (this.posX >> 10) - 88 + 60, (this.posY >> 10) - 110 - 20 + offset);
                                        shot.velX = 4 * Sprite.stepSize;
                                        shot.lastY = shot.limitY = this.posY - 20480;
                                        break;
                                    case 4:
                                        shot.placeAt(2, (this.posX >> 10) - 88 + 60, (this.posY >> 10) - 110 + 20 + offset);
                                        shot.velX = 4 * Sprite.stepSize;
                                        shot.lastY = shot.limitY = this.posY + 20480;
                                }
                        }

                        shot.velY = 10240;
                    }
                    break;
                case 9:
                    if((shot = (Spawner)spriteManager.spawnActor(23, -1)) != null) {
                        switch(this.facingBits) {
                            case Integer.MIN_VALUE:
                            case 0:
                                shot.placeAt(4, (this.posX >> 10) + Spawner.frameOffsets[i][0], (this.posY >> 10) - (120 + i * 20 + Spawner.frameOffsets[i][2]));
                        }

                        shot.lastY = shot.limitY = this.posY + (Spawner.frameOffsets[i][1] << 10);
                        shot.velY = Sprite.maxFallSpeed << 1;
                    }
                    break;
                case 10:
                    if((shot = (Spawner)spriteManager.spawnActor(23, -1)) != null) {
                        offset = Render.randomSigned(88);
                        shot.limitY = this.posY + (Render.randomSigned(94) << 10);
                        shot.placeAt(4, (this.posX >> 10) + offset, (this.posY >> 10) - i * 188 / 2);
                        shot.velY = Sprite.maxFallSpeed << 1;
                    }
                    break;
                case 11:
                    if((shot = (Spawner)spriteManager.spawnActor(23, -1)) != null) {
                        shot.limitY = player.posY;
                        shot.placeAt(0, player.posX >> 10, (this.posY >> 10) - 94);
                        shot.velY = Sprite.maxFallSpeed << 1;
                    }
                    break;
                case 12:
                    if((shot = (Spawner)spriteManager.spawnActor(23, -1)) != null) {
                        offset = Render.randomSigned(68);
                        shot.lastY = shot.limitY = this.posY + (-25 + Render.randomSigned(60) << 10);
                        shot.placeAt(2, (this.posX >> 10) + offset, (this.posY >> 10) - i * 188 / 2);
                        shot.velY = Sprite.maxFallSpeed << 1;
                    }
                    break;
                case 13:
                    if((shot = (Spawner)spriteManager.spawnActor(23, -1)) != null) {
                        shot.limitY = player.posY;
                        switch(i) {
                            case 0:
                                shot.placeAt(0, player.posX >> 10, (this.posY >> 10) - 94);
                                shot.velY = 5 * Sprite.stepSize;
                                break;
                            case 1:
                                shot.placeAt(0, player.posX >> 10, (this.posY >> 10) - 188);
                                shot.velY = 5 * Sprite.stepSize;
                                break;
                            case 2:
                                shot.placeAt(0, player.posX >> 10, (this.posY >> 10) - 94 - 188);
                                shot.velY = 5 * Sprite.stepSize;
                        }
                    }
            }

            if(shot != null) {
                shot.active = true;
                shot.owner = this;
                shot.kind = kind;
            }
        }

    }

    public final void playAnimation(int kind) {
        switch(kind) {
            case -1:
                this.spawnBurst(1, -1);
                break;
            case 0:
            case 2:
            case 3:
            case 6:
            default:
                return;
            case 1:
                this.spawnBurst(6, 1);
                this.tileY = this.getSpeedFor(kind);
                Scene.setFade(5, 16777215);
                return;
            case 4:
                Scene.setShake(Spawner.spawnIntervals[0] - 10, 2);
                this.spawnBurst(4, 4);
                break;
            case 5:
                Scene.setShake(Spawner.spawnIntervals[1] - 10, 2);
                this.spawnBurst(5, 5);
                break;
            case 7:
                this.spawnBurst(2, 7);
                break;
            case 8:
                this.spawnBurst(3, 8);
                break;
            case 9:
                this.spawnBurst(8, 9);
                this.tileY = this.getSpeedFor(kind);
                Scene.setFade(5, 16777215);
                return;
            case 10:
                this.spawnBurst(11, 10);
                this.tileY = this.getSpeedFor(kind);
                Scene.setFade(5, 16777215);
                return;
            case 11:
                this.spawnBurst(1, 11);
                break;
            case 12:
                this.spawnBurst(7, 12);
                break;
            case 13:
                this.spawnBurst(1, 13);
                break;
            case 14:
                Spawner shot;
                if((shot = (Spawner)spriteManager.spawnActor(23, -1)) != null) {
                    shot.limitY = this.posY;
                    switch(this.facingBits) {
                        case Integer.MIN_VALUE:
                            shot.placeAt(2, (this.posX >> 10) + 88, (this.posY >> 10) - 110);
                            shot.velX = -Sprite.maxFallSpeed;
                            break;
                        case 0:
                            shot.placeAt(2, (this.posX >> 10) - 88, (this.posY >> 10) - 110);
                            shot.velX = Sprite.maxFallSpeed;
                    }

                    shot.kind = kind;
                    shot.owner = this;
                    shot.velY = 10240;
                    shot.active = true;
                }
                break;
            case 19:
                if((shot = (Spawner)spriteManager.spawnActor(34, -1)) != null) {
                    switch(this.facingBits) {
                        case Integer.MIN_VALUE:
                            shot.placeAt(-2147483647, (this.posX >> 10) - 35, (this.posY >> 10) + 1);
                            shot.velX = -2 * Sprite.stepSize;
                            break;
                        case 0:
                            shot.placeAt(1, (this.posX >> 10) + 35, (this.posY >> 10) + 1);
                            shot.velX = 2 * Sprite.stepSize;
                    }

                    shot.limitY = shot.lastY = shot.posY;
                    shot.active = true;
                    shot.owner = this;
                    shot.kind = kind;
                }

                this.tileY = this.getSpeedFor(kind);
                return;
            case 20:
                if((shot = (Spawner)spriteManager.spawnActor(34, -1)) != null) {
                    switch(this.facingBits) {
                        case Integer.MIN_VALUE:
                            shot.placeAt(Integer.MIN_VALUE, (this.posX >> 10) - 35, (this.posY >> 10) + 1);
                            shot.velX = -2 * Sprite.stepSize;
                            break;
                        case 0:
                            shot.placeAt(0, (this.posX >> 10) + 35, (this.posY >> 10) + 1);
                            shot.velX = 2 * Sprite.stepSize;
                    }

                    shot.lastY = shot.limitY = this.posY;
                    shot.active = true;
                    shot.owner = this;
                    shot.kind = kind;
                }

                this.tileY = this.getSpeedFor(kind);
                return;
        }

        this.tileY = this.getSpeedFor(kind);
    }

    public final int getSpeedFor(int kind) {
        int interval = Spawner.spawnIntervals[0];
        switch(kind) {
            case -1:
                interval = Spawner.spawnIntervals[0];
                break;
            case 1:
                interval = Spawner.spawnIntervals[0];
                break;
            case 4:
                interval = Spawner.spawnIntervals[0];
                break;
            case 5:
                interval = Spawner.spawnIntervals[1];
                break;
            case 7:
                interval = Spawner.spawnIntervals[1];
                break;
            case 8:
                interval = Spawner.spawnIntervals[2];
                break;
            case 9:
                interval = Spawner.spawnIntervals[1];
                break;
            case 10:
                interval = Spawner.spawnIntervals[2];
                break;
            case 11:
                interval = Spawner.spawnIntervals[1];
                break;
            case 12:
                interval = Spawner.spawnIntervals[1];
                break;
            case 13:
                interval = Spawner.spawnIntervals[1];
                break;
            case 14:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            default:
                break;
            case 15:
                interval = Spawner.spawnIntervals[3];
        }

        if(this.isPlayerType()) {
            return interval * 10;
        } else {
            return interval;
        }
    }

    public int targetIndex = -1;
    public int state;
    public int timer;
    public int hp;
    public int mp;
    public int maxHp;
    public int maxMp;
    public int defense;
    public int attack;
    public int range;
    public int cooldown;
    public boolean hasShield;
    public boolean guarding;
    public boolean invincible;
    public int direction;
    public int[] frames;
    public static boolean superReady = false;
}
