import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {

    /**
     * Returns 1 when the event is handled and -1 for any event this object does not react to; the
     * other two handlers follow the same rule.
     */
    private int handleKind70(int event) {
        switch (event) {
            case -1:
                this.nextState = 205;
                // one count per digit of the shot pattern
                for (int digits = this.params[7]; digits > 0; digits /= 10)
                    addCounter12(1);
                setKindDepth(this.kind, 62);
                break;
            case -4:
                setKindFlag(this.kind, 12);
                setKindDepth(this.kind, 62);
                break;
            case -2:
            case 5:
                break;
            case 0:
                switch (this.phase) {
                    case 2:
                    case 1:
                        flushPendingKey();
                        break;
                }
                break;
            case 1:
                updateHeroState();
                break;
            case 2004:
                if (this.phase == 0)
                    setRow(2);
                break;
            case 2009:
            case 2015:
                if (this.phase == 0)
                    setRow(1);
                break;
            case 3:
                switch (this.phase) {
                    case 3:
                        setDirectionFlag(65536);
                        setFrame(this.params[3] + 2);
                        break;
                    case 0:
                        setFrame(this.params[3]);
                        break;
                    case 1:
                    case 2: {
                        int pattern = this.params[7];
                        int digitCount = 0;
                        int baseAngle = 0;
                        int angleStep = 0;
                        // A pattern of zero or less counts as no digits, so no shot is picked. A
                        // zero inside the pattern still counts, so 105 has three digits.
                        for (; pattern > 0; pattern /= 10)
                            digitCount++;
                        // With offsets 0 to digitCount-1, the shots fan out evenly around 270.
                        // Three digits give 210, 270 and 330, and four give 216, 252, 288 and 324.
                        // Five or more digits leave both values at 0, so every shot gets angle 0.
                        switch (digitCount) {
                            case 1:
                                baseAngle = 270;
                                angleStep = 0;
                                break;
                            case 2:
                                baseAngle = 225;
                                angleStep = 90;
                                break;
                            case 3:
                                baseAngle = 210;
                                angleStep = 60;
                                break;
                            case 4:
                                baseAngle = 216;
                                angleStep = 36;
                                break;
                        }

                        // pick the digit of the pattern that belongs to the current shot
                        int digit = this.params[7];
                        // The digit taken is digitCount - shotIndex() places from the right. For
                        // pattern 132 an offset of 0 picks 2, 1 picks 3 and 2 picks 1.
                        for (int step = 0; step < digitCount - readCounter12(); step++)
                            digit /= 10;
                        // A digit of 3 spawns an effect instead of a bullet. A 1 gives bullet type
                        // 0 and any other digit gives type 5.
                        if (digit % 10 == 3) {
                            // State 2 spawns shots with no angle or speed on row 7. State 1 fires
                            // them along the fan angle at speed 7168.
                            if (this.phase == 2) {
                                GameCanvas effect = createEffect(this.params[1], this.params[2], 0, 0);
                                effect.setRow(7);
                                effect.nextState = this.nextState + 1;
                            } else {
                                GameCanvas effect = createEffect(this.params[1], this.params[2], baseAngle + angleStep * (digitCount - readCounter12()), 7168);
                                effect.setRow(9);
                                effect.nextState = this.nextState + 1;
                            }
                        } else {
                            int bulletType = (digit % 10 == 1) ? 0 : 5;
                            if (this.phase == 2) {
                                GameCanvas bullet = createBullet(bulletType, this.params[1], this.params[2], 0, 0);
                                bullet.setRow(7);
                                bullet.nextState = this.nextState + 1;
                            } else {
                                GameCanvas bullet = createBullet(bulletType, this.params[1], this.params[2], baseAngle + angleStep * (digitCount - readCounter12()), 7168);
                                bullet.setRow(12);
                                bullet.nextState = this.nextState + 1;
                            }
                        }
                        addCounter12(-1);
                        // The count has just been lowered. While shots remain the second argument
                        // is 0, and after the last shot it is 3.
                        playWithToken(this.params[3] + 1, readCounter12() > 0 ? 0 : 3);
                        break;
                    }
                }
                break;
            default:
                return -1;
        }
        return 1;
    }

    private int handleKind71(int event) {
        switch (event) {
            case 13:
                // The zone is stored as left, top, right, bottom. It starts at the position offset
                // by params[6] and params[7] and spans params[8] by params[9]. For posX 1000,
                // params[6] = -50 and params[8] = 100, it covers x 950 to 1050.
                bounds2[0] = this.posX + this.params[6];
                bounds2[1] = this.posY + this.params[7];
                bounds2[2] = this.posX + this.params[6] + this.params[8];
                bounds2[3] = this.posY + this.params[7] + this.params[9];
                if ((intersects(viewRect, this.bounds)) || (intersects(viewRect, bounds2)))
                    return 1;
                return 0;
            case -2:
            case -1:
                setDirectionFlag(16777216);
                break;
            case -4:
                addOffsetEntry(this.kind, 2, 0);
                setKindDepth(this.kind, 62);
                break;
            case 3:
                switch (this.phase) {
                    case 6:
                        setFrame(4);
                        setVelocity(3840, -3840);
                        break;
                    case 4:
                        playWithToken(2, 5);
                        break;
                    case 1:
                        setFrame(1);
                        break;
                    case 0:
                        setFrame(0);
                        break;
                    case 5: {
                        playWithToken(3, 6);
                        GameCanvas effect = createEffect(this.params[1], this.params[2], 0, 0);
                        effect.nextState = this.nextState + 1;
                        break;
                    }
                    case 2:
                        setRow(1);
                        break;
                    case 3:
                        setFrame(0);
                        // This random extra wait is added to params[10] before state 3 may fire
                        // again, so the cooldown ranges from params[10] to twice that.
                        this.counters[0] = Resources.randRange(0, this.params[10]);
                        break;
                }
                break;
            case 2015:
                if (this.phase < 4)
                    setRow(4);
                break;
            case 0:
                switch (this.phase) {
                    case 0:
                        // This is the same zone as event 13, tested against the player's position.
                        // Entering it loads params[11] shots and starts firing.
                        if (inRange(player.posX, this.posX + this.params[6], this.posX + this.params[6] + this.params[8])
                                && inRange(player.posY, this.posY + this.params[7], this.posY + this.params[7] + this.params[9])) {
                            this.counters[1] = this.params[11];
                            setRow(1);
                        }
                        if (overlapsWith(player))
                            player.handleEvent(2006, 64, 0, 0, this);
                        break;
                    case 1:
                        if (overlapsWith(player))
                            player.handleEvent(2006, 64, 0, 0, this);
                        if (this.subFrame == 3) {
                            GameCanvas shot = spawnStructure(2, this.posX, this.posY);
                            // The step is the distance divided into 50 parts when the player is
                            // more than 350 below, and into 30 parts otherwise. Integer division
                            // truncates toward zero. For dx 600 and dy 400 the divisor is 50,
                            // giving steps of 12 and 8.
                            int stepX = (player.posX - this.posX) / (player.posY - this.posY > 350 ? 50 : 30);
                            int stepY = (player.posY - this.posY) / (player.posY - this.posY > 350 ? 50 : 30);
                            // The shift by 8 turns whole steps into the 8-bit fixed-point
                            // velocity, so 12 becomes 3072.
                            shot.setVelocity(stepX << 8, stepY << 8);
                            shot.setDirectionFlag(65536);
                            // The frame follows the direction of the shot. Frames 6, 5 and 9 are
                            // for a player below, to the right, left or straight down. Frames 7
                            // and 8 are for above, right or left. A player directly above or level
                            // leaves the frame unchanged.
                            if (player.posY > this.posY) {
                                if (player.posX > this.posX)
                                    shot.setFrame(6);
                                else if (player.posX < this.posX)
                                    shot.setFrame(5);
                                else
                                    shot.setFrame(9);
                            } else if (player.posX > this.posX)
                                shot.setFrame(7);
                            else if (player.posX < this.posX) {
                                shot.setFrame(8);
                            }
                            this.counters[1]--;
                        }
                        // The decision below is made only on the last frame, after the shot has
                        // been fired on tick 3. Row 3 is chosen once extra[1] runs out, and row 2
                        // repeats the volley.
                        if (!isLastFrame())
                            break;
                        if (this.counters[1] == 0) {
                            setRow(3);
                        } else {
                            setRow(2);
                        }
                        break;
                    case 3:
                        if (overlapsWith(player))
                            player.handleEvent(2006, 64, 0, 0, this);
                        // Leaving the zone drops back to idle. If the cooldown also expires in
                        // this tick, the next check moves straight on to row 1.
                        if (!inRange(player.posX, this.posX + this.params[6], this.posX + this.params[6] + this.params[8])
                                || !inRange(player.posY, this.posY + this.params[7], this.posY + this.params[7] + this.params[9]))
                            setRow(0);
                        if (this.subFrame > this.params[10] + this.counters[0]) {
                            this.counters[1] = this.params[11];
                            setRow(1);
                        }
                        break;
                    case 6:
                        if (!isInView())
                            markLanded();
                        break;
                }
                moveWithCollision(false, false);
                flushPendingKey();
                break;
            default:
                return -1;
        }
        return 1;
    }

    private int handleKind72(int event) {
        GameCanvas currentPlayer = player;
        switch (event) {
            case 2010:
                clearDirectionFlag(1048576);
                clearDirectionFlag(64);
                setXYWithTarget(this.params[1], this.params[2]);
                resetAnimation(this.params[3]);
                clearMotion();
                setRow(0);
                break;
            case -2:
            case -1:
                if (Resources.difficulty == 1) {
                    if (hasParamFlag(2048))
                        removeFromLists();
                } else if ((Resources.difficulty == 0) && (hasParamFlag(4096)))
                    removeFromLists();
                if (this.params[7] > 0) this.nextState = this.params[7];
                break;
            case -4:
                addOffsetEntry(this.kind, 0, 11);
                break;
            case 3:
                switch (this.phase) {
                    case 2:
                        this.velocityX = player.velocityX;
                        this.velocityY = player.velocityY;
                        playWithToken(9, 6);
                        break;
                    case 0:
                        clearMotion();
                        break;
                    case 1: {
                        setFrame(0);
                        player.counters[3]++;
                        GameCanvas shot = obtainSprite(-2, this.posX, this.posY, player.kind == 0 ? 24 : 23, 0, Resources.spriteTable[16]);
                        shot.updateFacing(this);
                        shot.nextState = 211;
                        break;
                    }
                    case 6:
                        markLanded();
                        break;
                    case 7:
                        this.velocityY = 0;
                        this.timer = scrollOffset;
                        break;
                    case 3:
                        clearMotion();
                        setY(this.posY + ScreenConfig.Y_OFFSET);
                        setDirectionFlag(64);
                        setDirectionFlag(65536);
                        // This fills slots 0 to 9. Slot 10 is read by state 0, so subObjects must
                        // hold at least 11 entries.
                        for (int slot = 0; slot < 10; slot++) {
                            this.targets[slot] = obtainSprite(-8, this.posX, player.centerY(), 1, 0, Resources.spriteTable[16]);
                            this.targets[slot].setDirectionFlag(1073741824);
                            buildCells(1);
                            this.targets[slot].updateFacing(this);
                            this.targets[slot].setY(player.bounds[3]);
                        }
                        break;
                }
                break;
            case 1:
                updateHeroState();
                break;
            case 0:
                if (this.kind == -8 && hasDirectionFlag(2097152))
                    setFlag4194304IfIdle();

                switch (this.phase) {
                    case 0: {
                        int[] playerRect = player.buildCells(1);
                        if (this.bounds[0] - player.bounds[2] < 100 && Math.abs(playerRect[2] - playerRect[0]) > 120 && hasParamFlag(2) && !isOnGround())
                            setRow(7);
                        if (hasParamFlag(64) && this.targets[10] != null && this.targets[10].hasDirectionFlag(1048576) && !isOnGround())
                            setRow(7);
                        // Besides plain overlap, the move from the previous to the current
                        // position is swept at the player's top, middle and feet. A player
                        // crossing the bounds within one tick is still caught.
                        if ((intersects(currentPlayer.bounds, this.bounds))
                                || (rectIntersects(player.targetX, player.targetY - (player.bounds[3] - player.bounds[1]), player.posX, player.posY - (player.bounds[3] - player.bounds[1]), this.bounds))
                                || (rectIntersects(player.targetX, player.targetY - (player.bounds[3] - player.bounds[1]) / 2, player.posX, player.centerY(), this.bounds))
                                || (rectIntersects(player.targetX, player.targetY, player.posX, player.posY, this.bounds)))
                            if (this.velocityY >= 0) {
                                Resources.playSound(12);
                                setRow(4);
                            }
                        break;
                    }
                    case 3: {
                        // One sub-object is released every second tick. Ticks 1, 3 … 19 pick slots
                        // 0 to 9, and tick 21 gives slot 10, which respawns. At stateTime 0 the
                        // slot is 0, but (-1) % 2 is -1, so nothing is launched.
                        int slot = (this.subFrame - 1) / 2;
                        if (slot < 10) {
                            // moveRow is called only when the slot is not already in state 1. The
                            // position is set only if the move succeeds.
                            if (((this.subFrame - 1) % 2 == 0) && (this.targets[slot].phase != 1) && (this.targets[slot].setRow(1))) {
                                this.targets[slot].setPosition(player.posX, player.posY);
                            }
                        }
                        else markLanded();
                        break;
                    }
                    case 4:
                        setRow(3);
                        break;
                    case 1:
                        // The check uses 8-bit fixed point: the point is 170, 30 from the view
                        // origin, with a 50-pixel radius.
                        if ((moveBy((offsetX + 170) << 8, (offsetY + 30) << 8, 50 << 8)) && ((getDispX() == 0) || (getDispX() == 21)))
                            setRow(2);
                        break;
                    case 7:
                        if (canMoveDown())
                            clearMotion();
                        if (this.velocityY == 0)
                            setRow(0);
                        // The downward speed is clamped to 4000 after the row checks above have
                        // run.
                        if (this.velocityY > 4000)
                            this.velocityY = 4000;
                        break;
                    case 8:
                        setRow(9);
                        this.timer = 0;
                        break;
                    case 9:
                        // State 9 waits until 200 total ticks have passed before returning to
                        // idle.
                        if (this.subTimer >= 200)
                            setRow(0);
                        break;
                }

                flushPendingKey();
                break;
            default:
                return -1;
        }
        return 1;
    }
}
