import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Each instance is one actor, and the actors are chained through nextSprite from actorList[0]. The
 * event handlers return 1 when an event is handled and -1 when it is not.
 */
final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {

    // Runs this actor's behaviour for an event code; returns -1 when the code is not handled.
    private int handleKind25(int event, int arg) {
        switch (event) {
            case -4:
                addOffsetEntry(this.kind, 6, 1);
                setKindFlag(this.kind, 10);
                setKindDepth(this.kind, 62);
                break;
            case -1:
                int[] args3 = new int[6];
                GameCanvas slot3 = new GameCanvas();
                slot3.initWith(-3, args3, null);
                this.targets[0] = slot3;
                // falls through
            case -2:
                handleFall();
                if (event == -2 && this.phase == 1) {
                    setRow(0);
                    player.moveTo(0, 0);
                    dispatch(1009);
                }
                break;
            case 0:
                if (!isHeroStuck()) {
                    switch (this.flags2) {
                        case 65536:
                            // Walking off ground: if the tile under the bottom edge does not
                            // block, the actor switches to the airborne state 301. Phase 301
                            // switches back to 65536/1 once the tile beneath blocks again.
                            if (!isBlocked(cellTypeAt(this.posX, this.bounds[3] + 1)) && this.phase == 1 && this.counters[0] == 0 && !isFrozen()) {
                                moveTo(196608, 301);
                                break;
                            }
                            boolean v18 = false;
                            if (!isFrozen() && this.counters[0] == 0) {
                                v18 = true;
                            }
                            if (v18) {
                                if (isBlocked(cellTypeAt(this.posX, this.posY)) && !isSlopeOrClimb(cellTypeAt(this.posX, this.posY))) {
                                    setY(this.posY - 60);
                                    handleFall();
                                }
                                int slideDelta = computeSlideOffset();
                                setY(this.posY - slideDelta);
                                if (isSlopeOrClimb(cellTypeAt(this.targetX, this.targetY + (this.bounds[3] + 1 - this.posY)))
                                        && (!isBlocked(cellTypeAt(this.posX, this.posY))
                                        && isBlocked(cellTypeAt(this.posX, this.posY + 40)))) {
                                    // Probes downward in steps of 20. The probe reaches further
                                    // below posY the further posX is from targetX, and it stops at
                                    // the first blocking tile.
                                    for (int walkY = this.targetY; walkY <= this.posY + Math.abs(this.posX - this.targetX) + 20; walkY += 20) {
                                        if (isBlocked(cellTypeAt(this.posX, walkY))) {
                                            handleFall();
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    switch (this.phase) {
                        case 301:
                            moveWithCollision(true, true);
                            if (isBlocked(cellTypeAt(this.posX, this.bounds[3] + 1))) {
                                moveTo(65536, 1);
                            }
                            break;
                        case 1:
                            boolean v80;
                            boolean v78 = false;
                            label202:
                            {
                                if (upHeld && isFacingRight()) {
                                    v78 = true;
                                } else if (actionA && isFacingLeft()) {
                                    v78 = true;
                                }
                                if (!isFrozen() && this.counters[0] == 0) {
                                    v80 = true;
                                } else {
                                    v80 = false;
                                    break label202;
                                }
                            }
                            if (v80) {
                                if (isFacingLeft() && isClimbable(cellTypeAt(this.posX, this.bounds[3] + 1))) {
                                    v78 = true;
                                }
                                if (isFacingRight() && isSlope(cellTypeAt(this.posX, this.bounds[3] + 1))) {
                                    v78 = true;
                                }
                                if (isFacingRight() && isClimbable(cellTypeAt(this.posX, this.bounds[3] + 1))) {
                                    v78 = true;
                                }
                                if (isFacingLeft() && isSlope(cellTypeAt(this.posX, this.bounds[3] + 1))) {
                                    v78 = true;
                                }
                            }
                            // The partner's state and this actor's state are chosen as pairs from
                            // the slide direction: 205/204 going left, 400/399 going right,
                            // 210/209 when still.
                            if (this.counters[0] < 0) {
                                player.nextState = 205;
                                this.nextState = 204;
                            } else if (this.counters[0] > 0) {
                                player.nextState = 400;
                                this.nextState = 399;
                            } else {
                                player.nextState = 210;
                                this.nextState = 209;
                            }
                            // counters[0] holds the slide direction, -1, 0 or 1. Starting a slide
                            // records the start Y in counters[1] and the end Y in counters[2],
                            // then sets the flag that drives the motion below. counters[3] and
                            // counters[4] hold the distances that event 1201 stores.
                            if (!isFrozen()) {
                                if (this.counters[0] == 0) {
                                    this.counters[5] = this.posY;
                                    if (blockedLeft && hasParamFlag(-2147483648)) {
                                        this.counters[1] = this.posY;
                                        this.counters[2] = this.posY + this.counters[3];
                                        setParamFlag(536870912);
                                        this.counters[0]--;
                                    } else if (blockedRight && hasParamFlag(1073741824)) {
                                        this.counters[1] = this.posY;
                                        this.counters[2] = this.posY + this.counters[4];
                                        setParamFlag(268435456);
                                        this.counters[0]++;
                                    }
                                } else if (this.counters[0] == -1) {
                                    // A slide to -1 reverses when the opposite side is blocked or
                                    // the input flag is gone. It then heads back by the same
                                    // counters[3] distance.
                                    if (blockedRight || !hasParamFlag(-2147483648)) {
                                        this.counters[1] = this.posY;
                                        this.counters[2] = this.posY - this.counters[3];
                                        setParamFlag(268435456);
                                        this.counters[0]++;
                                    }
                                } else if (this.counters[0] == 1 && (blockedLeft || !hasParamFlag(1073741824))) {
                                    this.counters[1] = this.posY;
                                    this.counters[2] = this.posY - this.counters[4];
                                    setParamFlag(536870912);
                                    this.counters[0]--;
                                }
                            } else if (hasParamFlag(536870912)) {
                                if (!isBetweenUnordered(this.posY, this.counters[1], this.counters[2])) {
                                    clearParamFlag(536870912);
                                    setY(this.counters[2]);
                                } else {
                                    writeOffset(0, -2560);
                                }
                            } else if (hasParamFlag(268435456)) {
                                if (!isBetweenUnordered(this.posY, this.counters[1], this.counters[2])) {
                                    clearParamFlag(268435456);
                                    setY(this.counters[2]);
                                } else {
                                    writeOffset(0, 2560);
                                }
                            }
                            if (v78) {
                                // When driven, speed grows by tuning[16] until speed plus
                                // animFrame reaches tuning[15]. At that point it is set to exactly
                                // tuning[15] and animFrame is reset.
                                if (Math.abs(this.velocityX) + Math.abs(this.animFrame) >= tuning[15]) {
                                    applyMotion(tuning[15], 0);
                                    this.animFrame = 0;
                                } else {
                                    setAnimFrameFacing(tuning[16]);
                                }
                            }
                            if (!v78) {
                                boolean v138 = false;
                                // When not driven, speed moves by tuning[24] toward tuning[13]. It
                                // is set to tuning[13] once that value lies between the old speed
                                // and the new one, which keeps it from overshooting back and
                                // forth.
                                if (Math.abs(this.velocityX) == tuning[13]) {
                                    v138 = true;
                                }
                                if (!v138) {
                                    if (Math.abs(this.velocityX) > tuning[13]) {
                                        setAnimFrameFacing(-tuning[24]);
                                    } else {
                                        setAnimFrameFacing(tuning[24]);
                                    }
                                    if (isBetweenUnordered(tuning[13], Math.abs(this.velocityX + this.animFrame), Math.abs(this.velocityX))) {
                                        applyMotion(tuning[13], 0);
                                        this.animFrame = 0;
                                    }
                                }
                                targets[0].velocityX = tuning[13];
                            }
                            break;
                    }
                    GameCanvas slot13 = this.targets[0];
                    fallToFloor();
                    int[] args13 = buildCells(1);
                    player.setVelocity(this.velocityX, this.velocityY);
                    player.setPosition(centerXOf(args13), centerYOf(args13));
                    // The view's Y is the saved counters[5] minus three quarters of the height.
                    // Example: with a height of 320, this is counters[5] - 240.
                    int v26 = this.counters[5] - (screenHeight * 6 >> 3);
                    slot13.updatePhysics();
                    // With a width of 240, the view's X is kept between posX-120 and posX-60. The
                    // goal is posX-60, or posX-180 when isHeld(), and that goal is then clamped
                    // back to posX-120.
                    int v32 = this.posX - (screenWidth >> 1);
                    int v36 = this.posX - (screenWidth >> 2);
                    int v39 = this.posX - (isFacingLeft() ? 3 * screenWidth >> 2 : screenWidth >> 2);
                    // Eases an eighth of the gap per tick, and only while animFrame is 0. A gap of
                    // 80 moves 10. A positive gap under 8 moves nothing, while a negative one
                    // always moves at least 1 because of the arithmetic shift.
                    if (slot13.posX != v39 && this.animFrame == 0) {
                        slot13.setX(slot13.posX + (v39 - slot13.posX >> 3));
                    }
                    if (slot13.posX < v32) {
                        slot13.setX(v32);
                    }
                    if (slot13.posX > v36) {
                        slot13.setX(v36);
                    }
                    setCameraTarget(slot13.posX, v26);
                    // Both input flags are cleared every tick, so a new event 1201 must set them
                    // again for a slide to start or continue.
                    clearParamFlag(-2147483648);
                    clearParamFlag(1073741824);
                }
                break;
            case 1:
                updateHeroState();
                break;
            case 3:
                switch (this.phase) {
                    case 301:
                        // When tuning[27] is 1, the current speed is added to the horizontal move
                        // of the airborne state.
                        applyMotion(tuning[25] + (tuning[27] == 1 ? this.velocityX : 0), tuning[26]);
                        this.targets[0].velocityX = this.velocityX;
                        this.timer = scrollOffset;
                        return 1;
                    case 1:
                        fallToFloor();
                        player.moveTo(262144, 401);
                        {
                            int[] args1 = buildCells(1);
                            player.setPosition(centerXOf(args1), centerYOf(args1));
                            int v12 = 4;
                            // 4 << 8 is 1024.
                            applyMotion(v12 << 8, 0);
                            player.setLinkedA(this);
                            return 1;
                        }
                    default:
                        return -1;
                }
            case 16:
                switch (player.phase) {
                    case 401:
                        setFrame(1);
                        this.targets[0].velocityX = tuning[13];
                        player.clearMotion();
                        player.setFrame(player.lookupCurrentPhase());
                        return 1;
                    default:
                        return -1;
                }
            case 21:
                switch (arg) {
                    case 14:
                    case 15:
                        int v42 = player.phase;
                        // Nothing happens when the partner is already in 402. If all doors are
                        // closed after setupLevel, the event still returns 0 but the row does not
                        // change.
                        if (v42 != 402) {
                            player.setupLevel();
                            if (isHeroStuck()) {
                                return 0;
                            }
                            player.setRow(402);
                            player.playWithToken(player.lookupCurrentPhase(), v42);
                        }
                        return 0;
                    default:
                        return -1;
                }
            case 1009:
                clearDirectionFlag(32);
                GameCanvas slot47 = this.targets[0];
                moveTo(65536, 1);
                slot47.setPosition(this.posX - (isFacingLeft() ? 3 * screenWidth >> 2 : screenWidth >> 2), opponent.posY);
                slot47.velocityX = tuning[13];
                this.counters[0] = 0;
                this.counters[5] = this.posY;
                break;
            case 1010:
                if (player.flags2 != 131072 && player.flags2 != 196608) {
                    player.moveTo(131072, 204);
                }
                setDirectionFlag(32);
                clearMotion();
                player.nextState = 210;
                break;
            case 1201:
                // A positive clockMs goes to counters[4] with the right flag, and a negative one
                // to counters[3] with the left flag. Zero sets neither.
                if (clockMs > 0) {
                    setParamFlag(1073741824);
                    this.counters[4] = clockMs;
                }
                if (clockMs < 0) {
                    setParamFlag(-2147483648);
                    this.counters[3] = clockMs;
                }
                break;
            default:
                return -1;
        }
        return 1;
    }

    // Per-event behaviour of the stationary actors; returns -1 when the code is not handled.
    private int handleKind29(int event) {
        switch (event) {
            case -4:
                setKindFlag(this.kind, 13);
                addOffsetEntry(this.kind, 0, 1);
                setKindDepth(this.kind, 112);
                break;
            case -2:
            case -1:
                if (isFlagSet(128)) {
                    setDirectionFlag(1073741824);
                }
                this.nextState = this.params[9];
                if (this.params[10] >= 0) {
                    this.targets[0] = findById(this.params[10]);
                }
                // && binds tighter than ||: either table value 3 with getX() from 3 to 8, or table
                // value 13 with getX() equal to 10.
                if (debugMode[this.params[6]] == 3 && getDispX() >= 3 && getDispX() <= 8 || debugMode[this.params[6]] == 13 && getDispX() == 10) {
                    setDirectionFlag(1073741824);
                }
                break;
            case 0:
                switch (this.phase) {
                    case 2:
                        setFrame(this.params[3] + 2);
                        break;
                    case 1:
                        flushPendingKey();
                        break;
                    case 0:
                        if (hasParamFlag(-2147483648)) {
                            Resources.onHit(this);
                        }
                        if (debugMode[this.params[6]] == 3) {
                            int v34 = getDispX();
                            if (v34 != 5) {
                                if (v34 == 14 || v34 == 15) {
                                    updateCharge();
                                    if (overlapsWith(player)) {
                                        tryStartCharge();
                                        player.handleEvent(2006, 64, 0, 0, this);
                                    }
                                }
                            } else if (targets[0] != null) {
                                GameCanvas v41 = targets[0].currentSlot();
                                if (v41 != null) {
                                    targets[0].followWaypoints(true, true);
                                    targets[0].updatePhysics();

                                    // Find the marker actor paired with the current slot.
                                    GameCanvas v49;
                                    // Empty-body search through the list chained by nextSprite. It
                                    // stops at the first kind 9 actor whose params[6] equals the
                                    // slot's spriteState, or at null if there is none.
                                    for (v49 = actorList[0];
                                         v49 != null && (v41 != null) && (v49.kind != 9 || v49.params[6] != v41.spriteFlags);
                                         v49 = v49.nextSprite) {
                                    }
                                    if (v49 == null || v41 == null) {
                                        break;
                                    }
                                    int v59 = v49.params[11];
                                    int v62 = v41.params[11];
                                    int v67;
                                    if (v59 == v62) {
                                        v67 = v59;
                                    } else if (v41.posX != v49.posX) {
                                        // Blends the two markers' params[11] linearly by X.
                                        // Example: marker at x=0 with 100, slot at x=100 with 200,
                                        // actor at x=25 gives 100*75/100 + 200*25/100 = 125. Each
                                        // term is truncated on its own, so the sum can fall one
                                        // short of the exact value.
                                        v67 = v59 * (v41.posX - this.posX) / (v41.posX - v49.posX)
                                                + v62 * (this.posX - v49.posX) / (v41.posX - v49.posX);
                                    } else {
                                        // When both markers share an X, the same blend is taken
                                        // along Y instead.
                                        v67 = v59 * (v41.posY - this.posY) / (v41.posY - v49.posY)
                                                + v62 * (this.posY - v49.posY) / (v41.posY - v49.posY);
                                    }
                                    targets[0].setStrength(v67);
                                    targets[0].nextState = v41.params[12];
                                }
                            }
                        }
                        if (hasParamFlag(-2147483648)) {
                            if (this.animation.isFinished() && this.animation.mode == 1) {
                                animation.play(2, -1);
                            } else if (animation.isFinished() && animation.mode == 3) {
                                clearParamFlag(-2147483648);
                                setDirectionFlag(262144);
                                clearDirectionFlag(65536);
                                clearDirectionFlag(131072);
                            }
                        }
                        if (params[8] >= 0) {
                            if (overlapsWith(player)) {
                                setRow(1);
                            }
                        }
                        break;
                }
                break;
            case 1:
                if (hasParamFlag(-2147483648)) {
                    Renderer v18 = this.animation;
                    // 44 * 5 is 220 frames, with a delay of 20.
                    v18.speed = 44 * 5;
                    v18.frameDelay = 20;
                    this.animation.render();
                    this.animation.setSpeed(Resources.targetSpeed);
                    break;
                } else if (debugMode[params[6]] == 58) {
                    // Translucent shadow ellipse under the actor.
                    int v22;
                    // The shadow is at least 2 wide, 10 high, and centred on the bottom edge.
                    // Alpha 0x5A is 90 of 255.
                    if ((v22 = bounds[2] - bounds[0]) < 2) {
                        v22 = 2;
                    }
                    int sx = bounds[0] + bounds[2] >> 1;
                    int sy = bounds[3];
                    DirectGraphics dg;
                    (dg = DirectUtils.getDirectGraphics(Resources.graphics)).setARGBColor(0x5A000000);
                    Resources.graphics.fillArc(sx - offsetX - (v22 >> 1), sy - offsetY - 5, v22, 10, 0, 360);
                    // The clip is reset to the full screen and the colour to opaque black, so
                    // later drawing is not clipped or translucent.
                    Resources.graphics.setClip(0, 0, screenWidth, screenHeight);
                    dg.setARGBColor(0xFF000000);
                }
                updateHeroState();
                break;
            case 3:
                switch (this.phase) {
                    case 1:
                        // Each decimal digit of params[8] spawns one projectile in a fan.
                        int digitCount = 0;
                        int v9 = this.params[8];
                        // Counts decimal digits. A params[8] of zero or below gives a count of
                        // zero, and nothing is spawned.
                        while (v9 > 0) {
                            ++digitCount;
                            v9 /= 10;
                        }
                        v9 = this.params[8];
                        int angleStep = 0;
                        int baseAngle = 0;
                        // The fans are symmetric about 270 degrees. Two digits fire at 225 and
                        // 315, three at 210, 270 and 330, four at 216, 252, 288 and 324. Five or
                        // more digits leave both values at 0, so every shot fires at 0 degrees.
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
                        int i = 0;
                        // Digits are read least significant first. Example: 13 spawns an effect
                        // for the 3 at 225 and a bullet for the 1 at 315. Digit 1 makes bullet
                        // type 0, and any digit other than 1 or 3 makes type 5.
                        while (i < digitCount) {
                            GameCanvas v23;
                            if (v9 % 10 == 3) {
                                v23 = createEffect(this.params[1], this.bounds[3], baseAngle + angleStep * i, 7168);
                                v23.setRow(9);
                            } else {
                                v23 = createBullet(v9 % 10 == 1 ? 0 : 5, this.params[1], this.bounds[3], baseAngle + angleStep * i, 7168);
                                v23.setRow(11);
                            }
                            v23.nextState = this.nextState + 1;
                            if (v9 % 10 != 3) {
                                // Only bullets get a delay of 200 per position in the fan; effects
                                // all start together.
                                v23.counters[1] = i * 200;
                            }
                            v9 /= 10;
                            ++i;
                        }
                        playWithToken(this.params[3] + 1, 2);
                        break;
                    case 2:
                        setFrame(this.params[3] + 2);
                        break;
                    case 0:
                        setFrame(this.params[3]);
                        break;
                }
                break;
            case 13:
                // Unlike the other events, this one answers 1 or 0 instead of -1.
                if (checkBoundsAgainst(viewRect)) {
                    return 1;
                }
                return 0;
            case 1035:
                this.animation.play(1, 1);
                setParamFlag(-2147483648);
                setDirectionFlag(65536);
                setDirectionFlag(131072);
                break;
            case 1036:
                this.animation.play(3, 1);
                break;
            default:
                return -1;
        }
        return 1;
    }

    // Spawns a projectile heading at the given angle in degrees with the given speed.
    private GameCanvas createBullet(int param, int originX, int originY, int angle, int speed) {
        int[] creationArgs = {this.spriteFlags, originX, originY, param, 0, 0};
        GameCanvas bullet = newSprite(-8, 0, creationArgs, Resources.spriteTable[16]);
        bullet.setDirectionFlag(268435456);
        // Degrees are scaled to Resources.turnUnits units per full turn. Multiplying before
        // dividing keeps the precision, so 90 degrees becomes a quarter of angleScale.
        int[] dir = scaleByAngle(speed, angle * Resources.turnUnits / 360);
        bullet.setVelocity(dir[0], dir[1]);
        return bullet;
    }

    // Spawns an effect sprite heading at the given angle in degrees with the given speed.
    private GameCanvas createEffect(int originX, int originY, int angle, int speed) {
        int[] creationArgs = {this.spriteFlags, originX, originY, 3, 0, 0, -1, -1};
        GameCanvas effect = newSprite(72, 0, creationArgs, Resources.spriteTable[16]);
        effect.setDirectionFlag(268435456);
        int[] dir = scaleByAngle(speed, angle * Resources.turnUnits / 360);
        effect.setVelocity(dir[0], dir[1]);
        return effect;
    }
}
