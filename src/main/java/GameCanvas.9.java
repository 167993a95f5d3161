import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * One class serves as both the canvas and each actor. Static fields hold shared game state, and
 * instance fields hold per-actor state.
 */
final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {


    private void updatePlayerPhysics() {
        if (renderer != null) {
            GameCanvas lb = this;
            if (readCounter2() == 1) {
                int currentAccel = lb.getAccelX();
                GameCanvas lb1 = lb;
                int kind = lb1.kind;
                int i = 2;
                int i1 = kind;
                int i2 = 3 + getTableA(kind, i);
                // In mode 1 the accumulated acceleration is added to the speed only for this
                // frame's move distance. Line 137 takes it off again, so the stored velocity ends
                // as old velocity plus i5.
                lb.setCounter4(currentAccel + lb1.counters[i2]);
                lb.setCounter0(lb.readCounter0() + lb.getAccelX());
            } else {
                lb.setCounter4(0);
                int i = 0;
                GameCanvas lb1 = lb;
                int kind = lb1.kind;
                int i1 = 2;
                int i2 = kind;
                int i3 = 3 + getTableA(kind, i1);
                lb1.counters[i3] = 0;
            }
            int i = 0;
            if (rendererHandles(2048)) {
                i = scaleByAngle(scrollOffset * 5 / 12, renderer.getAngle())[1];
            } else if (lb.readCounter0() < 0 && player.isFacingRight()) {
                i = 0 + scaleByAngle(scrollOffset >> 1, renderer.getAngle())[1];
            }
            int i1;
            // Speed scale s, where 66 means 1:1. It is capped at 264 (4x). Values from 50 to 82
            // snap to exactly 66, so near-nominal speeds do not drift.
            if ((i1 = Resources.targetSpeed) > 264) {
                i1 = 264;
            } else if (Math.abs(i1 - 66) <= 16) {
                i1 = 66;
            }
            if (levelIndex != 256) {
                // Any levelIndex other than 256 scales s by levelIndex/256. For example, s=132
                // with levelIndex=128 gives 66.
                i1 = levelIndex * i1 >> 8;
            }
            GameCanvas lb1 = lb;
            int kind = lb1.kind;
            int i2 = 2;
            int i3 = kind;
            int i4 = 1 + getTableA(kind, i2);
            int i5 = (lb1.counters[i4] + i) * i1 / 66;
            // The cap is ±6400. The increment is dropped only when it would push further past the
            // cap, so slowing down still works at the limit.
            if (lb.readCounter0() >= 6400 && i5 > 0) {
                lb.setCounter0(6400);
                i5 = 0;
            }
            if (lb.readCounter0() <= -6400 && i5 < 0) {
                lb.setCounter0(-6400);
                i5 = 0;
            }
            // Average of the old velocity and the new increment, both scaled by s/66: ((v*s/66)*2
            // + i5*s/66) >> 1. With v=1000, i5=200, s=66 this gives 1100. It reads the velocity
            // before line 135 adds i5, so it must stay above that line.
            int i6 = (lb.readCounter0() * i1 / 66 << 1) + i5 * i1 / 66 >> 1;
            lb.setCounter0(i5 + lb.readCounter0());
            if (lb.readCounter2() == 1) {
                lb.setCounter0(lb.readCounter0() - lb.getAccelX());
                lb.setCounter2(0);
            }
            if (lb.getOffsetX() != 0) {
                lb.setCounter0(lb.readCounter0() + lb.getOffsetX());
                lb.setCounter5(0);
            }
            lb.setCounter1(0);
            lb.setCounter5(0);
            int i7 = i6;
            int[] is = moveResult;
            // The distance is passed unsigned with a separate sign flag. directionTable comes back
            // holding the x offset in [0], the y offset in [1] and a result code in [2], which the
            // switch below reads.
            Piece lo = renderer.computeMove(fixedX, fixedY, Math.abs(i7), is, i7 < 0);
            switch (is[2]) {
                case 0:
                    setRenderer(lo);
                    setPositionFixed(is[0], is[1]);
                    break;
                case 1:
                case 6:
                    {
                        setRenderer(lo);
                        setPositionFixed(is[0], is[1]);
                        if (is[2] == 6) {
                            setFrame(lookupCurrentPhase());
                        }
                        Piece lo1;
                        if (hasDelayFlag(64) && (lo1 = findNearestItem(40, 20, true)) != null) {
                            setRenderer(lo1);
                            player.counters[6] = globalCounter;
                            setXYWithTarget(Resources.hitX, Resources.hitY);
                        }
                        addDelayFlag(8192);
                        break;
                    }
                case 2:
                    setRenderer(lo);
                    setPositionFixed(is[0], is[1]);
                    setCounter0(0);
                    setCounter1(0);
                    break;
                case 3:
                    // Codes 3 and 4 change hero counters[6] only when the piece actually changes,
                    // not on every frame spent on the same piece.
                    if (renderer != lo) {
                        player.counters[6]++;
                    }
                    setRenderer(lo);
                    setPositionFixed(is[0], is[1]);
                    break;
                case 4:
                    if (renderer != lo) {
                        player.counters[6]--;
                    }
                    setRenderer(lo);
                    setPositionFixed(is[0], is[1]);
                    break;
                case 5:
                case 7:
                    if (rendererHandles(16384)) {
                        player.setParamFlag(268435456);
                    }
                    // Codes 5 and 7 do nothing while phase is already 33. Code 7 just enters 0/33.
                    // Code 5 detaches, stops and enters 131072/204.
                    if (phase != 33) {
                        if (is[2] == 7) {
                            moveTo(0, 33);
                            break;
                        }
                        setRenderer((Piece) null);
                        setPositionFixed(is[0], is[1]);
                        setCounter0(0);
                        setCounter1(0);
                        moveTo(131072, 204);
                    }
                    break;
                default:
                    break;
            }
            // If no piece is attached after the move, the leftover velocity is converted into a
            // move along dialogBox's size, and then all speed is cleared.
            if (renderer == null) {
                int size = dialogBox.getAngle();
                int[] is1 = scaleByAngle(readCounter0(), size);
                setVelocity(is1[0], is1[1]);
                setCounter0(0);
                setCounter1(0);
            }
            int i8;
            // accelX/accelY are reused to hold the displacement from the target in <<8 fixed
            // point. handleInteraction reads them as the approach direction.
            accelX = (i8 = posX - targetX) << 8;
            int i9;
            accelY = (i9 = this.posY - targetY) << 8;
        }
    }

    private void alertNearbyMonsters() {
        GameCanvas lb = this;
        if (computeSlot() > 1) {
            GameCanvas lb1;
            // solidActors is null-terminated. A full array with no trailing null would run past
            // its end.
            for (int i = 0; (lb1 = fixedBlocks[i]) != null; i++) {
                // Every overlapping solid actor gets command 2015. Nothing is sent while one or
                // fewer actors are active.
                if (intersects(lb1.bounds, lb.buildCells(1))) {
                    lb1.dispatch(2015);
                }
            }
        }
    }

    public static boolean isPlayerOutOfRange() {
        // Checks only horizontal speed, ignoring sign. The 4096 threshold is inclusive.
        if (Math.abs(player.readCounter0()) >= 4096) {
            return true;
        }
        return false;
    }

    private void updateFall(int i) {
        boolean canMoveDown = canMoveDown();
        if (kind == 8 && hasLivesFlag(2048)) {
            GameCanvas lb = this;
            // For kind 8 with flag 2048, the ground is probed one pixel below both bottom corners,
            // and only when not moving upward. | evaluates both probes.
            canMoveDown = velocityY < 0 ? false : isSolidCell(lb.bounds[0], lb.bounds[3] + 1) | isSolidCell(lb.bounds[2], lb.bounds[3] + 1);
        }
        GameCanvas lb;
        if ((lb = getLinkedA()) != null && getLinkedA().hasDirectionFlag(32)) {
            setLinkedA(null);
            lb = null;
        }
        Piece lo = findItemHere();
        // While in a fleeing state, dialogBox does not count as an item to land on.
        if (isFleeingFrom(phase) && lo == dialogBox) {
            lo = null;
        }
        // A piece without flag 512 is ignored when the approach angle is within ±moveDelta of the
        // piece's own angle.
        if (lo != null && !lo.hasParamFlag(512)) {
            int i1 = accelX;
            int i2 = accelY;
            int i3 = i1;
            if (inRange(angleOf(i1, i2) - lo.getCenter(), -Resources.ANGLE_QUARTER, Resources.ANGLE_QUARTER)) {
                lo = null;
            }
        }
        if (lo != null) {
            setRenderer(lo);
            player.counters[6] = globalCounter;
        }
        int i1 = lb != null ? 1 : 0;
        int i2;
        if ((i2 = lo != null ? 1 : 0) != 0) {
            moveTo(0, 4);
            if (phase == 30) {
                // Phase 30 aims 20 lower than the pointer.
                setXYWithTarget(Resources.hitX, Resources.hitY + 20);
                return;
            }
            setXYWithTarget(Resources.hitX, Resources.hitY);
            return;
        }
        // Lands on open ground only when no neighbour is linked. The bottom edge is taken before
        // the state change and realigned after it, because the new state may change bounds.
        if (i1 == 0 && canMoveDown) {
            int i3 = bounds[3];
            if (kind == 8 && hasLivesFlag(2048)) {
                getBounds();
            } else {
                clearMotion();
            }
            moveTo(0, 4);
            shiftY(i3, bounds[3]);
            if (kind == 8 && hasLivesFlag(2048)) {
                getBounds();
                return;
            }
            clearMotion();
        }
    }

    private boolean tryLand() {
        int[] box = this.bounds;
        GameCanvas lb = this;
        GameCanvas lb1 = actorList[1];
        int i = Integer.MAX_VALUE;
        Piece lo = null;
        int i1 = 0;
        int i2 = 0;
        // Walks the linked list that starts at activeActors[1] and is chained through nextActor.
        for (; lb1 != null; lb1 = lb1.nextSprite) {
            Piece lo1;
            int dist;
            // Strict < keeps the first of equally near candidates.
            if (lb.isNear(lb1) && (lo1 = lb1.getCurrentPart().pieceAt(box)) != null && (dist = approxDistance(Resources.hitX - lb.targetX, Resources.hitY - lb.targetY)) < i) {
                i = dist;
                lo = lo1;
                i1 = Resources.hitX;
                i2 = Resources.hitY;
            }
        }
        // The pointer ends at the values recorded with the closest piece. It is untouched when
        // none matched.
        if (lo != null) {
            Resources.hitX = i1;
            Resources.hitY = i2;
        }
        Piece lo1 = lo;
        int i3 = 0;
        if (lo1 != null) {
            i3 = lo1.getAngle();
        }
        // A snap happens only when the piece size lies within [moveDelta, limit]. Sizes above
        // threshold align the right edge, and the rest align the left edge.
        if (lo1 != null && inRange(i3, Resources.ANGLE_QUARTER, Resources.THREE_QUARTER_TURN)) {
            int scroll = scrollOffset;
            GameCanvas lb2 = this;
            timer = scroll;
            shiftX(Resources.hitX, i3 > Resources.ANGLE_HALF ? this.bounds[2] : this.bounds[0]);
            // The y adjust is skipped when the size equals moveDelta or when moveDelta equals
            // limit.
            if (i3 != Resources.ANGLE_QUARTER && Resources.ANGLE_QUARTER != Resources.THREE_QUARTER_TURN) {
                shiftY(Resources.hitY, this.bounds[1]);
            }
            return true;
        }
        return false;
    }

    private void handleSpecialState(int i, int i1) {
        switch (flags2) {
            case 0:
                updateIdleState();
                return;
            case 131072:
                updateAttackState();
                return;
            default:
                switch (phase) {
                    case 701:
                        playWithToken(lookupCurrentPhase(), 702);
                        clearVelocityAndFrame();
                        setTimer(0);
                        // The sound depends on kind: 18, 8, and all others each have their own.
                        if (kind == 18) {
                            Resources.playSound(38);
                            return;
                        }
                        if (kind == 8) {
                            Resources.playSound(24);
                            return;
                        }
                        Resources.playSound(35);
                        return;
                    case 702:
                        {
                            setFrame(lookupCurrentPhase());
                            // Stepping the index back each call holds the animation on one frame
                            // while in 702.
                            animation.seekFrame(animation.getIndex() - 1);
                            Resources.playSound(22);
                            break;
                        }
                    default:
                        break;
                }
                return;
        }
    }

    private void updateIdleState() {
        switch (phase) {
            case 0:
                // Input 288 takes priority over 512.
                if (rendererHandles(288)) {
                    clearVelocityAndFrame();
                    setRow(24);
                    return;
                }
                if (rendererHandles(512)) {
                    clearVelocityAndFrame();
                    setRow(30);
                    return;
                }
                break;
            case 1:
            case 18:
            case 19:
                if (rendererHandles(288)) {
                    setRow(24);
                    return;
                }
                if (rendererHandles(512)) {
                    setRow(30);
                    return;
                }
                setFrame(lookupCurrentPhase());
                // isHolding is tested before isFleeing, so holding wins when both are set.
                // counters[5] is set before turnAround.
                if (upHeld && phase == 1 && getDirtyMask() != 3) {
                    if (isFacingLeft()) {
                        counters[5] = 1;
                        setMoveFlags(true, false);
                    }
                    if (rendererHandles(8192)) {
                        GameCanvas lb = this;
                        setDirectionFlag(1);
                    } else {
                        GameCanvas lb = this;
                        clearDirectionFlag(1);
                    }
                } else if (actionA && phase == 1 && getDirtyMask() != 3) {
                    if (isFacingRight()) {
                        counters[5] = 1;
                        setMoveFlags(true, false);
                    }
                    if (rendererHandles(8192)) {
                        GameCanvas lb = this;
                        clearDirectionFlag(1);
                    } else {
                        GameCanvas lb = this;
                        setDirectionFlag(1);
                    }
                }
                if (renderer != null) {
                    // A standing start on a piece gets the tuning[5]/[6] kick, signed by facing.
                    if (readCounter0() == 0 && phase == 1) {
                        setCounter0(isFacingRight() ? tuning[5] : -tuning[5]);
                        setCounter1(isFacingRight() ? tuning[6] : -tuning[6]);
                    }
                } else if (velocityX == 0 && phase == 1) {
                    resetAnimState(0, 0);
                    int i = tuning[0];
                    int i1 = isFacingRight() ? tuning[6] : -tuning[6];
                    GameCanvas lb = this;
                    animFrame = i1;
                    applyMotion(i, 0);
                }
                if (renderer != null) {
                    setFrame(setFrameFromPhase(lookupCurrentPhase()));
                    return;
                }
                return;
            case 3:
                clearVelocityAndFrame();
                playWithToken(lookupTransition(phase), 0);
                return;
            case 4:
                {
                    Piece lo;
                    if (renderer == null && (lo = findItemHere()) != null) {
                        setRenderer(lo);
                        player.counters[6] = globalCounter;
                    }
                    clearParamFlag(536870912);
                    if (rendererHandles(288)) {
                        setRow(24);
                        return;
                    }
                    if (rendererHandles(512)) {
                        setRow(30);
                        return;
                    }
                    clearVelocityAndFrame();
                    // Kind 8 facing against the held direction turns around through phase 13
                    // instead of walking.
                    if (kind == 8 && (isFacingLeft() && upHeld || isFacingRight() && actionA)) {
                        setRow(13);
                        return;
                    }
                    GameCanvas lb;
                    if ((lb = getLinkedA()) != null && lb.kind == 57 || !upHeld && !actionA) {
                        playWithToken(lookupCurrentPhase(), 0);
                        return;
                    }
                    setRow(1);
                    return;
                }
            case 8:
                setFrame(lookupCurrentPhase());
                applyMotion(tuning[10], 0);
                setAnimFrameFacing(tuning[11]);
                return;
            case 9:
                {
                    // An arithmetic shift, so negative speeds round toward minus infinity. For
                    // example, -5 becomes -2.
                    int i = velocityX >> 2;
                    GameCanvas lb = this;
                    velocityX = i;
                    resetAnimState(0, 0);
                    playWithToken(lookupCurrentPhase(), 0);
                    return;
                }
            case 10:
                clearVelocityAndFrame();
                setFrame(lookupCurrentPhase());
                Resources.playSound(31);
                return;
            case 13:
                counters[5] = 1;
                setMoveFlags(true, false);
                clearVelocityYAndTimer();
                playWithToken(lookupCurrentPhase(), 0);
                return;
            case 14:
                playWithToken(lookupCurrentPhase(), 0);
                setFallSpeed();
                clearVelocityAndFrame();
                if (renderer != null) {
                    player.setCounter0(0);
                    return;
                }
                return;
            case 15:
                {
                    playWithToken(lookupCurrentPhase(), 0);
                    setFallSpeed();
                    int code = actionCode;
                    GameCanvas lb = this;
                    velocityX = code;
                    return;
                }
            case 16:
                // autoRepeat is set only when none of active, hasFocus, selected or isRetreating
                // is set.
                if (!isAirborne && !altHeld) {
                    if (!isBossActive && !boostLeft) {
                        autoRepeat = true;
                    } else {
                        GameCanvas lb = this;
                        setDirectionFlag(1);
                        autoRepeat = false;
                    }
                } else {
                    GameCanvas lb = this;
                    clearDirectionFlag(1);
                    autoRepeat = false;
                }
                clearVelocityAndFrame();
                playAnimation(lookupCurrentPhase(), 131072, 201);
                return;
            case 17:
                playWithToken(lookupCurrentPhase(), 0);
                clearVelocityYAndTimer();
                return;
            case 20:
                playWithToken(lookupCurrentPhase(), 0);
                if (renderer != null) {
                    clearVelocityAndFrame();
                    if (isFacingRight()) {
                        setCounter0(1536);
                        return;
                    }
                    setCounter0(-1536);
                    return;
                }
                clearVelocityAndFrame();
                applyMotion(1536, 0);
                return;
            case 21:
                // Falls through to the shared stop below the switch.
                break;
            case 22:
                {
                    setFrame(lookupCurrentPhase());
                    if (upHeld) {
                        if (isFacingLeft()) {
                            counters[5] = 1;
                            setMoveFlags(true, false);
                        }
                        GameCanvas lb = this;
                        clearDirectionFlag(1);
                    } else if (actionA) {
                        if (isFacingRight()) {
                            counters[5] = 1;
                            setMoveFlags(true, false);
                        }
                        GameCanvas lb = this;
                        setDirectionFlag(1);
                    }
                    int i = 8;
                    // 8<<8 is 2048.
                    applyMotion(8 << 8, 0);
                    return;
                }
            case 23:
            case 26:
            case 27:
                playWithToken(setFrameFromPhase(lookupCurrentPhase()), 19);
                return;
            case 24:
                {
                    setFrame(setFrameFromPhase(lookupCurrentPhase()));
                    setCounter1(0);
                    clearVelocityAndFrame();
                    setCounter0(tuning[40]);
                    GameCanvas lb = this;
                    clearDirectionFlag(1);
                    // Starts facing right. Input 256 flips both the speed and the direction.
                    if (rendererHandles(256)) {
                        setCounter0(-tuning[40]);
                        GameCanvas lb1 = this;
                        setDirectionFlag(1);
                        return;
                    }
                    return;
                }
            case 30:
                {
                    setFrame(75);
                    setCounter1(0);
                    clearVelocityAndFrame();
                    setCounter0(5632);
                    GameCanvas lb = this;
                    clearDirectionFlag(1);
                    return;
                }
            default:
                return;
        }
        setFrame(lookupCurrentPhase());
        setCounter0(0);
        setCounter1(0);
        clearVelocityAndFrame();
    }

    private void updateAttackState() {
        switch (phase) {
            case 201:
            case 206:
            case 215:
                {
                    if (rendererHandles(16384)) {
                        player.setParamFlag(268435456);
                    }
                    if (phase != 201 && phase != 215) {
                        setFrame(lookupCurrentPhase());
                    } else {
                        playWithToken(lookupCurrentPhase(), 203);
                    }
                    int i = tuning[2];
                    // The boost is dropped only once after a phase-16 entry that set autoRepeat
                    // with tuning[39] set. autoRepeat is cleared on every pass here.
                    if (tuning[39] == 1 && autoRepeat) {
                        i = 0;
                    }
                    autoRepeat = false;
                    int i1 = tuning[3];
                    if (renderer != null) {
                        int angle = renderer.getCenter();
                        int size = renderer.getAngle();
                        // On a piece, phases 201/215 without input 1 take the piece-projected
                        // speed plus the boost (mirrored when facing left) and tuning[3]
                        // vertically.
                        if (phase != 206 && !rendererHandles(1)) {
                            int speed;
                            int[] is;
                            int i2 = (is = scaleByAngle(speed = readCounter0(), size))[0];
                            if (isFacingLeft()) {
                                i = -i;
                            }
                            int i3 = i2 + i;
                            GameCanvas lb = this;
                            velocityX = i3;
                            int i4 = i1;
                            GameCanvas lb1 = this;
                            velocityY = i4;
                            if (velocityX < 0) {
                                GameCanvas lb2 = this;
                                setDirectionFlag(1);
                                break;
                            }
                            if (velocityX > 0) {
                                GameCanvas lb2 = this;
                                clearDirectionFlag(1);
                            }
                            break;
                        }
                        int abs;
                        int[] is = scaleByAngle(Math.abs(abs = Math.abs(i1)), angle);
                        int i2 = 0 + is[0];
                        int i3 = 0 + is[1];
                        setVelocity(i2, i3);
                        // Input 16384 adds the projected velocity on top and zeroes the timer.
                        if (rendererHandles(16384)) {
                            int speed;
                            int[] is1 = scaleByAngle(speed = readCounter0(), size);
                            setVelocity(i2 + is1[0], i3 + is1[1]);
                            int i4 = 0;
                            GameCanvas lb = this;
                            timer = i4;
                        }
                        if (velocityX < 0) {
                            GameCanvas lb = this;
                            setDirectionFlag(1);
                            break;
                        }
                        if (velocityX > 0) {
                            GameCanvas lb = this;
                            clearDirectionFlag(1);
                        }
                        break;
                    }
                    // In the air, the horizontal speed is at least the boost.
                    applyMotion(Math.max(Math.abs(velocityX), i), i1);
                    break;
                }
            case 204:
            case 216:
                // After more than 10 ticks in the state, the hero's timer, not this actor's, is
                // set to half of scrollOffset.
                if (getStateTime() > 10) {
                    GameCanvas hero = player;
                    int i = scrollOffset >> 1;
                    GameCanvas lb = hero;
                    hero.timer = i;
                }
                setFrame(lookupCurrentPhase());
                if (velocityX < 0) {
                    GameCanvas lb = this;
                    setDirectionFlag(1);
                    break;
                }
                if (velocityX > 0) {
                    GameCanvas lb = this;
                    clearDirectionFlag(1);
                }
                break;
            case 207:
                // Only acts while not moving upward.
                if (velocityY >= 0) {
                    setFrame(lookupCurrentPhase());
                    int i = scrollOffset >> 2;
                    GameCanvas lb = this;
                    timer = i;
                }
                break;
            case 208:
                playWithToken(lookupCurrentPhase(), 204);
                break;
            case 212:
            case 214:
                if (phase == 214) {
                    Resources.playSound(41);
                }
                setFrame(lookupCurrentPhase());
                // Until state 213 is reached, every pass re-places the hero at (actionCode,
                // clockMs).
                if (phase == 212 && getDirtyMask() != 213) {
                    clearVelocityYAndTimer();
                    int code;
                    int clock;
                    player.setPositionFixed((code = actionCode) << 8, (clock = clockMs) << 8);
                }
                break;
            case 213:
                resetAnimationWithToken(lookupCurrentPhase(), getDirtyMask());
                setFallSpeed();
                break;
            default:
                break;
        }
        // Every pass through the attack state detaches from any piece, whatever the phase.
        setRenderer((Piece) null);
    }

    private int canEnterState(int i) {
        switch (i) {
            case 1:
                counters[5] = 0;
                break;
            case 14:
            case 15:
            case 213:
                // 14, 15 and 213 are refused during cooldown or while flags2 is 458752. 15 and 213
                // are also refused from phase 19.
                if (cooldown <= 0 && flags2 != 458752 && (i == 14 || phase != 19)) {
                    break;
                }
                return 0;
            case 16:
            case 201:
            case 215:
                if (gameOver2) {
                    return 0;
                }
                break;
            default:
                break;
        }
        return 1;
    }

    private int leaveState(int i) {
        switch (i) {
            case 0:
                {
                    int i1 = 0;
                    GameCanvas lb = this;
                    animFrame = i1;
                    break;
                }
            case 131072:
                player.clearParamFlag(268435456);
                break;
            default:
                break;
        }
        // The result is always 1. tryTransition ignores it.
        return 1;
    }

    private int checkTransition(int i, int i1, int i2) {
        switch (i) {
            case 0:
                counters[5] = 0;
                break;
            case 5:
                applySpriteOffset(true, false);
                break;
            case 17:
                applySpriteOffset(true, true);
                break;
            case 20:
                setCounter0(0);
                setCounter1(0);
                break;
            case 701:
                // Phase 701 can only be left for 702 or 703.
                if (i2 != 702 && i2 != 703) {
                    return 0;
                }
                break;
            case 702:
            case 703:
                // Phases 702/703 can only be left while the flags stay the same or become 458752.
                if (i1 != -86065491 && i1 != 458752) {
                    return 0;
                }
                break;
            default:
                break;
        }
        return 1;
    }

    private int handleCoreEvent(int i, int i1) {
        // -86065491 marks "unchanged". Leave and transition hooks then run only for the flags or
        // phase that really change.
        int i2 = flags2 != i ? flags2 : -86065491;
        int i3 = phase != i1 ? phase : -86065491;
        // Entry is vetted first, so a refused entry changes nothing. leaveState's effects still
        // stand if checkTransition then returns 0.
        if (0 == canEnterState(i1)) {
            return 0;
        }
        leaveState(i2);
        if (0 == checkTransition(i3, i, i1)) {
            return 0;
        }
        return 1;
    }

    private int handleCommand(int i) {
        // Returns -1 for any value below 1000 or any unknown command, and 1 when handled.
        if (i < 1000) {
            return -1;
        }
        switch (i) {
            case 1018:
                setVelocityY(-640);
                if (flags2 != 458752) {
                    moveTo(458752, 701);
                }
                break;
            case 1029:
                {
                    if (clockMs != 0) {
                        // Here the hero's phase is tested, but moveTo acts on this actor. When the
                        // hero is already in 212, it is re-placed at (actionCode, clockMs) with
                        // two counters zeroed.
                        if (player.phase != 212) {
                            moveTo(131072, 212);
                            break;
                        }
                        GameCanvas hero = player;
                        int kind = hero.kind;
                        int i1 = 10;
                        int i2 = kind;
                        int i3 = 0 + getTableA(kind, i1);
                        hero.counters[i3] = 0;
                        hero.counters[i3 + 1] = 0;
                        int code;
                        int clock;
                        player.setPositionFixed((code = actionCode) << 8, (clock = clockMs) << 8);
                        break;
                    }
                    // A zero clockMs ends phases 212/213 into 204.
                    if (phase != 212 && phase != 213) {
                        break;
                    }
                    moveTo(131072, 204);
                    int scroll = scrollOffset;
                    GameCanvas lb = this;
                    timer = scroll;
                    break;
                }
            case 1204:
                addDelayFlag(8);
                break;
            case 1205:
                addDelayFlag(32);
                break;
            case 1206:
                addDelayFlag(64);
                break;
            case 1207:
                gameOver = true;
                break;
            case 1208:
                addDelayFlag(128);
                break;
            case 1209:
                if (phase != 30 && phase != 24) {
                    if (Resources.isEnabled() && renderer != null) {
                        player.setCounter2(1);
                        int clock;
                        player.setCounter4((clock = clockMs) << 8);
                        break;
                    }
                    int clock;
                    int code;
                    player.setPositionFixed((clock = clockMs) << 8, (code = actionCode) << 8);
                }
                break;
            case 1210:
                {
                    addDelayFlag(256);
                    setFrame(75);
                    requestReset();
                    break;
                }
            case 1214:
                // Only a negative clockMs is acted on. The timer gets clockMs<<8.
                if (clockMs < 0) {
                    addDelayFlag(4096);
                    if (!hasLivesFlag(4096)) {
                        moveTo(131072, 214);
                    }
                    int clock;
                    int i1 = (clock = clockMs) << 8;
                    GameCanvas lb = this;
                    timer = i1;
                }
                break;
            case 1215:
                if (flags2 == 131072) {
                    int scroll = scrollOffset;
                    GameCanvas lb = this;
                    timer = scroll;
                }
                break;
            case 2006:
                {
                    if (flags2 == 131072 && (phase == 212 || phase == 214)) {
                        setRow(213);
                        break;
                    }
                    if (phase == 19 && target != null && target.isSpecialState()) {
                        break;
                    }
                    moveTo(0, 14);
                    break;
                }
            case 2008:
                {
                    moveTo(0, 15);
                    break;
                }
            case 2011:
                if (this.kind == 4) {
                    setParamFlag(1073741824);
                    if (phase == 1) {
                        setFrame(19);
                        break;
                    }
                    if (flags2 != 131072 && phase != 16 && phase != 4) {
                        break;
                    }
                    // direction packs two values: the bits above the low 16 go as the second
                    // argument and the low 16 bits as the third. For example, 0x20005 gives
                    // 0x20000 and 5. The target phase is the current phase plus 16.
                    playAnimation(lookupCurrentPhase() + 20 - 4, flags3 & ~0xffff, flags3 & 0xffff);
                }
                break;
            case 2012:
                // tickCounter is snapshotted only when levelIndex actually changes, and this must
                // run before levelIndex is overwritten.
                if (levelIndex != clockMs) {
                    tickCounter = tickCount;
                }
                addDelayFlag(4);
                levelIndex = clockMs;
                break;
            case 2014:
                if (flags2 == 131072) {
                    setRow(207);
                }
                break;
            case 2016:
                {
                    player.moveTo(131072, 201);
                    if (player.kind == 8) {
                        player.setFrame(19);
                    }
                    GameCanvas hero1 = player;
                    int scroll = scrollOffset;
                    GameCanvas lb = hero1;
                    hero1.timer = scroll;
                    GameCanvas hero2 = player;
                    int clock = clockMs;
                    GameCanvas lb1 = hero2;
                    hero2.velocityY = clock;
                    GameCanvas hero3 = player;
                    int i1 = 0;
                    GameCanvas lb2 = hero3;
                    hero3.velocityX = i1;
                    // Records the hero's y at launch.
                    player.counters[9] = player.posY;
                    break;
                }
            default:
                return -1;
        }
        return 1;
    }
}
