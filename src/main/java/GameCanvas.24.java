import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * One class serves as the player, the opponent and every other actor, and kind selects the
 * behaviour. The handlers return -1 for an event they do not handle and 1 or 0 otherwise. The
 * static rects are shared scratch space, so their contents are only valid until the next call that
 * fills them.
 */
final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {





    







    private int handleKind39(int command) {
        switch (command) {
            case -2:
            case -1: {
                nextState = 205;
                setRow(0);
                clearParamFlag(65536);
                setParamFlag(Integer.MIN_VALUE);
                setDirectionFlag(33554432);
                break;
            }
            case 0: {
                // The hit box replaces the full bounds when flag 8 is set. There is no contact at
                // all in phase 3.
                int[] r = hasParamFlag(8) ? buildCells(1) : bounds;
                if (phase != 3 && intersects(player.bounds, r)) {
                    if (hasParamFlag(4)) {
                        player.handleEvent(2006, 64, 0, 0, this);
                    } else {
                        // The horizontal value is 1280 with its sign taken from the player's
                        // facing.
                        player.handleEvent(2008, 64, player.isFacingLeft() ? -1280 : 1280, 0, this);
                    }
                }

                switch (phase) {
                    case 0: {
                        if (inViewport(bounds) && !hasParamFlag(2))
                            setRow(1);
                        break;
                    }
                    case 1: {
                        // Once posY leaves the band from params[2] + params[6] to params[2] +
                        // params[7], it is clamped back to the nearer edge before switching to
                        // phase 2.
                        boolean judgment = isBetween(posY, params[2] + params[6], params[2] + params[7]);
                        if (!judgment) {
                            if (posY < params[2] + params[6]) {
                                posY = params[2] + params[6];
                            } else if (posY > params[2] + params[7]) {
                                posY = params[2] + params[7];
                            }
                            setRow(2);
                        }
                        break;
                    }
                    case 2: {
                        // After more than 1320 time units the actor reverses through phase 1.
                        // Which call is made depends on whether it sits above params[2].
                        if (subTimer > 1320) {
                            if (posY < params[2]) {
                                setParamFlag(Integer.MIN_VALUE);
                            } else {
                                clearParamFlag(Integer.MIN_VALUE);
                            }
                            setRow(1);
                        }
                        break;
                    }
                    case 3: {
                        if (!inViewport(bounds)) {
                            markLanded();
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 1: {
                if (!hasParamFlag(1) && canAct()) {
                    // tile the rope sprite from its anchor down to the actor
                    int mx = posX - offsetX;
                    int my = posY - offsetY;
                    int ymax = params[2] + params[8] - offsetY;
                    Resources.spriteTable[24].getFrameBounds(scratchRect, 3, 0, 0, 0, 0);
                    int step = scratchRect[3] - scratchRect[1];
                    // Tiles are laid every step units from the anchor while a whole tile still
                    // fits above the actor, then one last tile is drawn at my - step so the rope's
                    // bottom edge always meets the actor, overlapping the previous tile if needed.
                    // With ymax 10, my 50 and step 8, tiles land at 10, 18, 26 and 34, and the
                    // final one at 42.
                    for (int y = ymax; y < my - step; y += step) {
                        Resources.spriteTable[24].draw(Resources.graphics, 3, 0, mx, y, 0, 0, 0);
                    }
                    Resources.spriteTable[24].draw(Resources.graphics, 3, 0, mx, my - step, 0, 0, 0);
                }
                updateHeroState();
                break;
            }
            case 3: {
                switch (phase) {
                    case 0:
                        setFrame(0);
                        clearParamFlag(65536);
                        break;
                    case 1:
                        if (hasParamFlag(Integer.MIN_VALUE)) {
                            setVelocity(0, 1024);
                        } else {
                            setVelocity(0, -1024);
                        }
                        setFrame(0);
                        clearParamFlag(65536);
                        break;
                    case 2:
                        clearMotion();
                        setFrame(0);
                        break;
                    case 3: {
                        setFrame(2);
                        updateFacing(player);
                        applyMotion(2560, -5120);
                        timer = 1280;
                        setParamFlag(65536);
                        Resources.playSound(17);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 5: {
                break;
            }
            // Returns 1 when the strip from the rope anchor (params[2] + params[8]) down to this
            // actor's bottom overlaps the screen rectangle, and 0 otherwise. It overwrites the
            // shared scratchRect and cellBuffer.
            case 17: {
                bounds2[0] = bounds[0];
                bounds2[1] = params[2] + params[8];
                bounds2[2] = bounds[2];
                bounds2[3] = bounds[3];
                int[] r = cellBuffer;
                r[0] = GameCanvas.offsetX;
                r[1] = GameCanvas.offsetY;
                r[2] = GameCanvas.offsetX + ScreenConfig.screenWidth;
                r[3] = GameCanvas.offsetY + ScreenConfig.screenHeight;
                return intersects(r, bounds2) ? 1 : 0;
            }
            case 2004:
            case 2009:
            case 2015: {
                if (canAct()) {
                    clearVelocityAndFrame();
                    setRow(3);
                }
                break;
            }
            case 2013:
            case 2019: {
                if (canAct()) {
                    setRow(3);
                }
                break;
            }
            default:
                return -1;
        }
        return 1;
    }

    private int handleKind40(int event) {
        switch (event) {
            case -4: {
                setKindFlag(kind, 4);
                setKindFlag(kind, 13);
                addOffsetEntry(kind, 2, 0);
                break;
            }
            case -2:
            case -1: {
                nextState = params[6];
                break;
            }
            case 0: {
                switch (phase) {
                    case 0: {
                        moveWithCollision(true, true);
                        // counters[0] holds the time the first target appeared, and 0 means not
                        // started. A negative params[7] disables the timed release.
                        if (getLinkedB() != null && counters[0] == 0) {
                            counters[0] = (int) getTime();
                            subTimer = 0;
                        }
                        if (params[7] >= 0 && counters[0] != 0 && subTimer >= params[7]) {
                            setRow(1);
                            setLinkedB(null);
                            // Both links are cleared so the player is no longer carried by this
                            // block once it starts to go.
                            player.setLinkedA(null);
                        }
                        if (hasParamFlag(4)) {
                            if (!isOnGround()) {
                                boolean clear = true;
                                GameCanvas actor;
                                // activeActors is scanned only up to its first null entry.
                                for (int i = 0; i < activeActors.length && (actor = activeActors[i]) != null; i++) {
                                    // Another kind-40 actor below this one that isTarget reports
                                    // blocks the move, and the speed is reset instead.
                                    if (actor.kind == 40 && overlapsWith(actor) && actor.posY > posY) {
                                        clear = false;
                                        break;
                                    }
                                }
                                if (clear) {
                                    timer = scrollOffset;
                                } else {
                                    clearVelocityYAndTimer();
                                }
                            } else {
                                clearVelocityYAndTimer();
                            }
                        }
                        if (hasParamFlag(1)) {
                            if (getDispX() == 12) {
                                // A block with getX() of 12 triggers when the player is beneath it
                                // and inside its span, or overlaps it in phase 29. Overlapping in
                                // phase 3 only shows frame 5 and records the frame in counters[1].
                                if (player.phase != 3 && player.phase != 29 || !intersects(bounds, player.buildCells(1))) {
                                    if (overlapsWith(player) && player.posY > posY && isBetween(player.posX, bounds[0], bounds[2])) {
                                        setRow(1);
                                    }
                                } else if (player.phase == 29) {
                                    setRow(1);
                                } else {
                                    setFrame(5);
                                    counters[1] = subFrame;
                                    obtainSprite(-2, posX, posY, 13, 0, Resources.spriteTable[23]);
                                }
                            } else if ((intersects(bounds, player.buildCells(1))
                                    && (player.phase == 3 || player.phase == 29 || player.phase == 208)
                                    || overlapsWith(player) && player.posY > posY && isBetween(posX, player.bounds[0], player.bounds[2])
                                    || overlapsWith(player) && player.phase == 19 && !hasParamFlag(16))
                                    && (counters[1] == 0 || subFrame - counters[1] > 15)) {
                                setRow(1);
                            }
                        }
                        if (hasParamFlag(2) && overlapsWith(player) && isNearAhead(player)) {
                            if ((player.isFacingLeft() && upHeld || player.isFacingRight() && actionA) && player.phase == 1) {
                                // Block and player get the same speedX so they move together.
                                // Otherwise both are zeroed so neither drifts.
                                velocityX = player.isFacingLeft() ? 1024 : -1024;
                                player.setFrame(34);
                                player.velocityX = player.isFacingLeft() ? 1024 : -1024;
                            } else {
                                player.velocityX = 0;
                                velocityX = 0;
                            }
                        }
                        GameCanvas owner;
                        if ((owner = player.getLinkedA()) != this && hasParamFlag(32)) {
                            // push the player out of this block horizontally
                            int[] box = bounds;
                            int center = centerXOf(box);
                            int playerCenter = player.bounds[0] + player.bounds[2] >> 1;
                            boolean judgment = false;
                            // A zero-width block is skipped. The push-out is also skipped while
                            // this block owns the player.
                            if (box[0] != box[2] && intersects(box, player.bounds)) {
                                // This decides which side the player is pushed out to, from the
                                // two centres, where the player is heading and the sign of accelX.
                                // Only one branch moves the player in any tick.
                                if (playerCenter > center && (player.targetX == player.posX || player.targetX > box[0] + 1) || player.accelX <= 0) {
                                    if ((playerCenter >= center || player.targetX != player.posX && player.targetX >= box[2] - 1) && player.accelX < 0) {
                                        // Moves the player so its left edge lands on this block's
                                        // right edge. With box 100..132 and player bounds
                                        // 125..141, posX grows by 7.
                                        player.setX(player.posX + (box[2] - player.bounds[0]));
                                        if (player.isFacingRight()) {
                                            judgment = true;
                                        }
                                    }
                                } else {
                                    // Moves the player so its right edge lands on this block's
                                    // left edge. With box 100..132 and player bounds 125..141,
                                    // posX shrinks by 41.
                                    player.setX(player.posX - (player.bounds[2] - box[0]));
                                    if (player.isFacingLeft()) {
                                        judgment = true;
                                    }
                                }
                            }
                            // A player pushed while facing into the block, in phase 1, 18 or 19,
                            // is returned to phase 0.
                            if (judgment && (player.phase == 1 || player.phase == 18 || player.phase == 19)) {
                                player.setCounter2(0);
                                player.clearVelocityAndFrame();
                                player.setRow(0);
                            }
                        }
                        // A neighbouring block counts as this one when it has the same kind, posY
                        // and getX() and lies closer than this block's width plus 2. Only then is
                        // resolveCollision called with false as its third argument instead of
                        // true.
                        if (owner != null && owner == this || owner != null && owner.kind == kind && owner.posY == posY
                                && owner.getDispX() == getDispX()
                                && Math.abs(owner.posX - posX) < bounds[2] - bounds[0] + 2) {
                            resolveCollision(player.kind != 8 && phase != 1, false, false, 0);
                            break;
                        }
                        resolveCollision(player.kind != 8 && phase != 1, false, true, 0);
                        break;
                    }
                    case 1: {
                        if (isLastFrame()) {
                            markLanded();
                        }
                        break;
                    }
                    default:
                        break;
                }
                flushPendingKey();
                break;
            }
            case 3: {
                switch (phase) {
                    case 1:
                        // Break frames follow getX() + 1, except getX() of 4 or 12, which both use
                        // frame 6.
                        if (getDispX() != 12 && getDispX() != 4) {
                            setFrame(getDispX() + 1);
                        } else {
                            setFrame(6);
                        }
                        Resources.playSound(22);
                        if (getLinkedB() != null && getLinkedB() == player)
                            setLinkedB(null);
                        if (player.getLinkedA() != null && player.getLinkedA() == this)
                            player.setLinkedA(null);
                        return 1;
                    default:
                        return 1;
                }
            }
            case 13: {
                if (checkBoundsAgainst(viewRect))
                    return 1;
                return 0;
            }
            case 2004: {
                if (hasParamFlag(8) && isFull()) {
                    setRow(1);
                }
                return 1;
            }
            default:
                return -1;
        }
        return 1;
    }

    /**
     * Despite the name, this returns true when a blocking kind-40 block is found. The probe is 10
     * units wide, touches the player's right or left edge and spans the player's height. With
     * bounds[2] at 80 and atRight set, it covers 71 to 81.
     */
    private static boolean isPassClear(boolean atRight) {
        GameCanvas p = player.getLinkedA();
        if (atRight) {
            bounds2[2] = player.bounds[2] + 1;
            bounds2[0] = bounds2[2] - 10;
        } else {
            bounds2[0] = player.bounds[0] - 1;
            bounds2[2] = bounds2[0] + 10;
        }
        bounds2[1] = player.bounds[1];
        bounds2[3] = player.bounds[3];

        for (int i = 0; i < activeActors.length && activeActors[i] != null; i++) {
            // The block that currently owns the player is ignored, so the block being stood on
            // never counts as an obstacle.
            if (activeActors[i].kind == 40 && activeActors[i].hasParamFlag(32) && activeActors[i] != p) {
                if (activeActors[i].isNearAhead(player) && intersects(bounds2, activeActors[i].bounds)) {
                    return true;
                }
            }
        }
        return false;
    }

    private int handleKind41(int event, int id) {
        switch (event) {
            case -4: {
                setKindFlag(kind, 5);
                setKindFlag(kind, 13);
                addOffsetEntry(kind, 0, 2);
                break;
            }
            case -2:
            case -1: {
                if (params[6] >= 0) {
                    targets[0] = findById(params[6]);
                    // The second node is read from the first node's params[6]. So when params[6]
                    // is non-negative, it must name an existing actor that itself has a valid
                    // params[6].
                    targets[1] = findById(targets[0].params[6]);
                }
                break;
            }
            case 0: {
                switch (phase) {
                    case 0: {
                        if (hasParamFlag(4)) {
                            if (hasParamFlag(8)) {
                                if (overlapsWith(player)) {
                                    setRow(2);
                                    tryBeginAction();
                                    // Boarding sequence, repeated wherever the lift picks the
                                    // player up: the player stands 5 units above the lift's bottom
                                    // edge, settled, in mode 0, with its timer reset.
                                    player.moveTo(196608, 306);
                                    player.setFrame(1);
                                    player.setPosition(posX, bounds[3] - 5);
                                    player.clearMotion();
                                    player.setCounter2(0);
                                    player.setTimer(0);
                                }
                                break;
                            }
                            setRow(5);
                            setPosition(targets[0].posX, targets[0].posY);
                            break;
                        }
                        if (overlapsWith(player)) {
                            setRow(1);
                            tryBeginAction();
                            player.moveTo(196608, 306);
                            player.setFrame(1);
                            player.setPosition(posX, bounds[3] - 5);
                            player.clearMotion();
                            player.setCounter2(0);
                            player.setTimer(0);
                        }
                        break;
                    }
                    case 1: {
                        player.setPosition(posX, bounds[3] - 5);
                        if (hasParamFlag(2)) {
                            if (posY <= targets[0].posY) {
                                setRow(2);
                            }
                            break;
                        }
                        followWaypoints(true, true);
                        if (currentSlot() != targets[0]) {
                            setRow(2);
                        }
                        break;
                    }
                    case 2: {
                        if ((player.isFacingLeft() && upHeld || player.isFacingRight() && actionA) && !hasParamFlag(4)) {
                            // The lift is unbound while headTo changes its node, then rebound.
                            // Moving left with upHeld, or right with actionA, picks the node.
                            followWaypoints(false, false);
                            if (hasParamFlag(1) && !upHeld) {
                                setSlot(targets[0]);
                            } else {
                                setSlot(targets[1]);
                            }
                            followWaypoints(true, true);
                            player.setFrame(36);
                            player.setPosition(posX, bounds[3] - 5);
                        } else if (bPressed) {
                            player.clearDirectionFlag(1);
                        } else if (aPressed) {
                            player.setDirectionFlag(1);
                        } else if (blockedLeft || boostLeft || altHeld) {
                            player.moveTo(0, 16);
                            if (hasParamFlag(4)) {
                                setRow(5);
                            } else {
                                setRow(3);
                            }
                        } else {
                            if (hasParamFlag(1)) {
                                followWaypoints(false, false);
                                // An idle lift with flag 1 sinks at 256 until it reaches
                                // params[2], where it settles.
                                if (posY < params[2]) {
                                    velocityY = 256;
                                } else {
                                    clearMotion();
                                }
                            } else if (hasParamFlag(4)) {
                                if (currentSlot() == targets[1]) {
                                    setSlot(targets[1]);
                                } else {
                                    setSlot(targets[0]);
                                }
                                followWaypoints(true, true);
                            } else {
                                followWaypoints(false, false);
                                setSlot(targets[0]);
                                followWaypoints(true, true);
                                if (currentSlot() != targets[0]) {
                                    followWaypoints(false, false);
                                }
                            }
                            player.setPosition(posX, bounds[3] - 5);
                        }
                        tryBeginAction();
                        // Keeps the lift centred on screen. With a width of 240, the camera x
                        // becomes posX - 120.
                        setCameraTarget(posX - (ScreenConfig.screenWidth >> 1), posY - (ScreenConfig.screenHeight >> 1));
                        break;
                    }
                    case 3: {
                        if (isLastFrame()) {
                            if (hasParamFlag(2)) {
                                setRow(4);
                                setDirectionFlag(64);
                                break;
                            }
                            setRow(0);
                        }
                        break;
                    }
                    case 4: {
                        // The player must be within 35 units beyond either node and at or below
                        // params[2]. The lift then takes the player's x, clamped to the node span,
                        // at height params[2].
                        if (isBetween(player.posX, targets[0].posX - 35, targets[1].posX + 35) && player.posY >= params[2]) {
                            if (player.posX < targets[0].posX - 35) {
                                setPosition(targets[0].posX, params[2]);
                            } else if (player.posX > targets[1].posX + 35) {
                                setPosition(targets[1].posX, params[2]);
                            } else {
                                setPosition(player.posX, params[2]);
                            }
                            clearMotion();
                            clearDirectionFlag(64);
                            setRow(1);
                            tryBeginAction();
                            player.moveTo(196608, 306);
                            player.setFrame(1);
                            player.setPosition(posX, bounds[3] - 5);
                            player.clearMotion();
                            player.setCounter2(0);
                            player.setTimer(0);
                        }
                        break;
                    }
                    case 5: {
                        if (currentSlot() == targets[1]) {
                            setSlot(targets[1]);
                        } else {
                            setSlot(targets[0]);
                        }
                        followWaypoints(true, true);
                        // Boarding waits until animFrame2 exceeds 15.
                        if (overlapsWith(player) && subFrame > 15) {
                            setRow(2);
                            tryBeginAction();
                            player.moveTo(196608, 306);
                            player.setFrame(1);
                            player.setPosition(posX, bounds[3] - 5);
                            player.clearMotion();
                            player.setCounter2(0);
                            player.setTimer(0);
                        }
                        break;
                    }
                    default:
                        break;
                }
                flushPendingKey();
                break;
            }
            case 3: {
                switch (phase) {
                    case 0:
                        setFrame(0);
                        setPosition(params[1], params[2]);
                        clearMotion();
                        break;
                    case 1:
                        if (hasParamFlag(2)) {
                            // A lift with flag 2 starts rising at -1280, since negative vertical
                            // values go up here.
                            velocityY = -1280;
                        } else {
                            setSlot(targets[0]);
                        }
                        setFrame(1);
                        break;
                    case 3:
                        setFrame(2);
                        break;
                    case 5:
                        setFrame(1);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 13: {
                if (checkBoundsAgainst(viewRect))
                    return 1;
                return 0;
            }
            case 21: {
                switch (id) {
                    case 14:
                    case 15:
                        // Ids 14 and 15 always return 0. Boarding only happens when cooldown has
                        // run out and isDirty() is false after setupLevel().
                        if (cooldown <= 0) {
                            player.setupLevel();
                            if (isHeroStuck())
                                return 0;
                            tryBeginAction();
                            player.moveTo(196608, 306);
                            player.setFrame(1);
                            player.setPosition(posX, bounds[3] - 5);
                            player.clearMotion();
                            player.setCounter2(0);
                            player.setTimer(0);
                        }
                        return 0;
                    default:
                        break;
                }
                break;
            }
            default:
                return -1;
        }
        return 1;
    }

    private int handleKind42(int event) {
        switch (event) {
            case -4: {
                addOffsetEntry(kind, 1, 0);
                break;
            }
            case -2:
            case -1:
            case 5: {
                break;
            }
            case 0: {
                // Absolute vertical speed of the player, taken every tick before the phase switch.
                // It feeds the launch speed.
                counters[0] = player.velocityY > 0 ? player.velocityY : -player.velocityY;
                switch (phase) {
                    case 0: {
                        followTarget(player, bounds, true);
                        boolean judgment = false;
                        // Also triggers when the player, in sprite state 4, is more than this
                        // pad's height below targetY, with targetY above the pad's top and posX
                        // inside it. That way a move that crossed the top edge in one step still
                        // counts.
                        if (player.getDirtyMask() == 4 && player.posY - player.targetY > bounds[3] - bounds[1] && isBetween(player.posX, bounds[0], bounds[2])) {
                            if (player.targetY < bounds[1]) {
                                judgment = true;
                            }
                        }

                        if (overlapsWith(player) && player.bounds[3] < bounds[3] || judgment) {
                            setRow(1);
                            // Unlike phases 1 and 2, params[8] is added here without the shift by
                            // 8. A rising player always gets the minimum launch speed.
                            int speed = counters[0] + params[8];
                            // params[6] and params[7] are shifted left by 8 to match the speed
                            // scale. With params[6] 4 and params[7] 10, the launch speed is held
                            // within 1024 to 2560.
                            if (speed < params[6] << 8 || player.velocityY < 0) {
                                speed = params[6] << 8;
                            } else if (speed > params[7] << 8) {
                                speed = params[7] << 8;
                            }
                            player.setPosition(centerX(), bounds[1]);
                            player.moveTo(131072, 201);
                            if (player.kind == 0) {
                                player.setFrame(64);
                            } else {
                                player.setFrame(5);
                            }
                            player.setVelocity(0, -speed);
                            player.timer = 768;
                            Resources.playSound(11);
                        }
                        break;
                    }
                    case 1: {
                        followTarget(player, bounds, true);
                        if (overlapsWith(player) && player.bounds[3] < bounds[3]) {
                            setRow(1);
                            // Phases 1 and 2 launch only a falling player, or in phase 2 one
                            // caught by the crossing test, and add params[8] shifted by 8.
                            if (player.velocityY > 0) {
                                int speed = counters[0] + (params[8] << 8);
                                if (speed < params[6] << 8) {
                                    speed = params[6] << 8;
                                } else if (speed > params[7] << 8) {
                                    speed = params[7] << 8;
                                }
                                player.setPosition(centerX(), bounds[1]);
                                player.moveTo(131072, 201);
                                if (player.kind == 0) {
                                    player.setFrame(64);
                                } else {
                                    player.setFrame(5);
                                }
                                player.setVelocity(0, -speed);
                                player.timer = 768;
                                Resources.playSound(11);
                            }
                        }
                        break;
                    }
                    case 2: {
                        followTarget(player, bounds, true);
                        boolean judgment = false;
                        if (player.getDirtyMask() == 4 && player.posY - player.targetY > bounds[3] - bounds[1] && isBetween(player.posX, bounds[0], bounds[2])) {
                            if (player.targetY < bounds[1]) {
                                judgment = true;
                            }
                        }

                        if (overlapsWith(player) && player.bounds[3] < bounds[3] || judgment) {
                            setRow(1);
                            if (player.velocityY > 0 || judgment) {
                                int speed = counters[0] + (params[8] << 8);
                                if (speed < params[6] << 8) {
                                    speed = params[6] << 8;
                                } else if (speed > params[7] << 8) {
                                    speed = params[7] << 8;
                                }
                                player.setPosition(centerX(), bounds[1]);
                                player.moveTo(131072, 201);
                                if (player.kind == 0) {
                                    player.setFrame(64);
                                } else {
                                    player.setFrame(5);
                                }
                                player.setVelocity(0, -speed);
                                player.timer = 768;
                                Resources.playSound(11);
                            }
                        } else if (player.flags2 != 131072) {
                            setRow(0);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 3: {
                switch (phase) {
                    case 0: {
                        setFrame(0);
                        clearParamFlag(Integer.MIN_VALUE);
                        break;
                    }
                    case 1: {
                        playWithToken(1, 2);
                        setParamFlag(Integer.MIN_VALUE);
                        break;
                    }
                    case 2: {
                        setFrame(0);
                        clearParamFlag(Integer.MIN_VALUE);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                return -1;
        }
        return 1;
    }
}
