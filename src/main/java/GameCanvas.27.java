import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Game canvas holding the actor state and the per-type actor event handlers.
 */
final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {

    /**
     * Event handler for one actor type; returns -1 for events it does not handle.
     */
    private int handleKind54(int i) {
        switch (i) {
            case -4:
                setKindFlag(kind, 12);
                addOffsetEntry(kind, 1, 0);
                setKindDepth(kind, 62);
                return 1;

            case -2:
            case -1:
                nextState = 205;
                setRow(0);
                clearParamFlag(65536);
                setDirectionFlag(65536);
                return 1;

            case 5:
                return 1;

            case 1:
                // flicker while in phase 4
                if (phase == 4) {
                    // Drawing skips every third frame, which makes the sprite flicker. The actor
                    // despawns after 30 frames in this phase.
                    if (subFrame % 3 != 0) {
                        updateHeroState();
                    }
                } else {
                    updateHeroState();
                }
                return 1;

            case 0:
                switch (phase) {
                    case 0:
                    case 1:
                        if (isBetween(posX, params[1] + params[6], params[1] + params[7])) {
                            addCounter12(1);
                            // Equality is enough because ticks rise by one per update. For
                            // example, params[9] of 40 and counters[0] of 5 move to phase 2 at
                            // tick 25.
                            if (readCounter12() == params[9] / 2 + counters[0]) {
                                setRow(2);
                            }
                        } else {
                            turnAround();
                            // Speeds are stored as whole units shifted left by 8, so a params[8]
                            // of 2 gives 512.
                            setVelocity(params[8] << 8, 0);
                            // After reversing, posX is clamped back into [params[1] + params[6],
                            // params[1] + params[7]] so the next update's range test passes.
                            if (posX < params[1] + params[6]) {
                                posX = params[1] + params[6];
                            } else if (posX > params[1] + params[7]) {
                                posX = params[1] + params[7];
                            }
                            // Returning here skips the player hit test below for the update in
                            // which the patrol turns.
                            return 1;
                        }
                        break;
                    case 2:
                        break;
                    case 3:
                        if (posY > player.posY) {
                            setRow(4);
                        }
                        return 1;
                    case 4:
                        if (subFrame > 30) {
                            markLanded();
                        }
                        return 1;
                    default:
                        return 1;
                }

                // Tests three segments from the player's previous point (targetX, targetY) to its
                // current one: at head height (posY minus bounds height), mid height and feet. A
                // player that crosses this actor between two updates is still hit. Skipped while
                // player.flags2 is 3.
                if (player.flags2 != 3 && (
                    overlapsWith(player)
                    || rectIntersects(
                        player.targetX, player.targetY - (player.bounds[3] - player.bounds[1]),
                        player.posX, player.posY - (player.bounds[3] - player.bounds[1]), bounds)
                    || rectIntersects(
                        player.targetX,
                        player.targetY - (player.bounds[3] - player.bounds[1]) / 2,
                        player.posX,
                        player.centerY(),
                        bounds)
                    || rectIntersects(player.targetX, player.targetY, player.posX, player.posY, bounds))
                ) {
                    player.handleEvent(2006, 64, 0, 0, this);
                }
                return 1;

            case 3:
                switch (phase) {
                    case 0:
                        setFrame(0);
                        clearParamFlag(65536);
                        break;
                    case 1:
                        setVelocity(512, 0);
                        setFrame(0);
                        clearParamFlag(65536);
                        break;
                    case 2:
                        clearMotion();
                        playWithToken(1, 1);
                        clearCounter12(0);
                        // Randomises the tick at which the next phase change happens.
                        counters[0] = Resources.randRange(0, params[9] / 2);
                        break;
                    case 3:
                        clearMotion();
                        setParamFlag(65536);
                        playWithToken(2, 4);
                        clearDirectionFlag(65536);
                        if (isFull()) {
                            Resources.playSound(17);
                        }
                        break;
                    case 4:
                        clearMotion();
                        setFrame(3);
                        break;
                }
                return 1;

            case 2004:
            case 2009:
                clearVelocityAndFrame();
                // Phases 3 and 4 are final, so hits there do not restart phase 3.
                if (phase != 3 && phase != 4) {
                    setRow(3);
                }
                return 1;

            case 2015:
                if (phase != 3 && phase != 4) {
                    setRow(3);
                }
                return 1;

            default:
                return -1;
        }
    }

    /**
     * Event handler for one actor type; returns -1 for events it does not handle.
     */
    private int handleKind59(int i) {
        switch (i) {
            case -4:
            case 5:
                return 1;

            case 1:
                // flicker while in phase 6
                if (phase == 6) {
                    // Draws two of every three frames, so the sprite flickers until it despawns
                    // after 30.
                    if (subFrame % 3 != 0) {
                        updateHeroState();
                    }
                } else {
                    updateHeroState();
                }
                return 1;

            case 3:
                switch (phase) {
                    case 0:
                        setFrame(0);
                        clearParamFlag(65536);
                        break;
                    case 1:
                        setVelocity(params[8] << 8, 0);
                        setFrame(1);
                        break;
                    case 4:
                        clearMotion();
                        setParamFlag(65536);
                        playWithToken(4, 6);
                        Resources.playSound(17);
                        break;
                    case 6:
                        clearMotion();
                        setFrame(5);
                        break;
                }
                return 1;

            case -2:
            case -1:
                nextState = 205;
                setRow(0);
                clearParamFlag(65536);
                // Overwrites any loaded speed, so this type always patrols at 2 units (512).
                params[8] = 2;
                return 1;

            case 0:
                switch (phase) {
                    case 0:
                        // Phase 0 waits until the bounds come into view before patrolling.
                        if (inViewport(bounds)) {
                            setRow(1);
                        }
                        break;
                    case 1:
                        if (isBetween(posX, params[1] + params[6], params[1] + params[7])) {
                            if (overlapsWith(player)) {
                                // The push speed's sign follows the player's facing.
                                player.handleEvent(
                                    2008,
                                    64,
                                    player.isFacingLeft() ? -(params[8] << 8) : params[8] << 8,
                                    0,
                                    this);
                            }
                        } else {
                            turnAround();
                            setVelocity(params[8] << 8, 0);
                            if (posX < params[1] + params[6]) {
                                posX = params[1] + params[6];
                            } else if (posX > params[1] + params[7]) {
                                posX = params[1] + params[7];
                            }
                        }
                        break;
                    case 3:
                        if (overlapsWith(player)) {
                            player.handleEvent(
                                2008,
                                64,
                                player.isFacingLeft() ? -(params[8] << 8) : params[8] << 8,
                                0,
                                this);
                        }
                        break;
                    case 5:
                        if (Resources.isEnabled()) {
                            Piece item;
                            if ((item = findItem(velocityY >> 8)) != null) {
                                setPosition(Resources.hitX, Resources.hitY);
                                setRow(5);
                            }
                        } else if (isSolidCell(posX, bounds[3] + 1)) {
                            fallToFloor();
                            setRow(5);
                        }
                        break;
                    case 6:
                        if (subFrame > 30) {
                            markLanded();
                        }
                        break;
                }
                return 1;

            case 2004:
            case 2009:
                // Only a hit that takeHit accepts moves the actor to phase 4.
                if (canAct()) {
                    clearVelocityAndFrame();
                    setRow(4);
                }
                return 1;

            case 2013:
            case 2015:
            case 2019:
                if (canAct()) {
                    setRow(4);
                }
                return 1;

            default:
                return -1;
        }
    }

    /**
     * Event handler for one actor type; returns -1 for events it does not handle.
     */
    private int handleKind55(int eventId) {
        switch (eventId) {
            case -4:
                addOffsetEntry(kind, 1, 1);
                setKindFlag(kind, 4);
                setKindFlag(kind, 3);
                setKindFlag(kind, 17);
                setKindFlag(kind, 13);
                setKindDepth(kind, 62);
                return 1;

            case -2:
            case -1:
                // params[6] gives the next state. A positive params[7] is the id of the carrier
                // stored in targets[0].
                setCounter17(10);
                nextState = params[6];
                if (params[7] > 0) {
                    targets[0] = findById(params[7]);
                    if (!isGroundedOrTouching() && findPartner() == null) {
                        setRow(2);
                    }
                }
                return 1;

            case 0:
                // This high bit is set on every update. Event 2004 is ignored while it is set, and
                // event 1010 clears it.
                clearParamFlag(Integer.MIN_VALUE);
                switch (phase) {
                    case 0:
                        moveWithCollision(true, true);
                        // The player's bottom edge lies within 20 units below this actor's top
                        // edge while the two rectangles overlap.
                        if (bounds[1] + 20 > player.bounds[3] && bounds[1] < player.bounds[3] && intersects(bounds, player.bounds)) {
                            addDelayFlag(8);
                        }
                        // true when the carrier lists this actor among its targets
                        boolean attached = false;
                        GameCanvas carrier = targets[0];
                        if (carrier != null) {
                            for (int index = 0; index < carrier.targets.length; index++) {
                                if (carrier.targets[index] == this) {
                                    attached = true;
                                    break;
                                }
                            }
                        }
                        // An actor listed by its carrier moves with the carrier; otherwise it
                        // resolves collision against the map.
                        if (attached) {
                            pushPlayer(false, true);
                        } else {
                            resolveCollision(true, bounds[1] + 20 > player.bounds[3], true, 0);
                        }

                        // With no ground support, no partner below and no carrier link, the actor
                        // starts falling in phase 2.
                        if (!isGroundedOrTouching() && findPartner() == null && !attached) {
                            setRow(2);
                        } else {
                            stepFalling();
                        }
                        if (hasParamFlag(32)) {
                            if (player.phase == 6 && player.getDispY() >= 2) {
                                if (Math.abs(bounds[3] - player.bounds[3]) <= 20) {
                                    setRow(3);
                                }
                            }
                        } else if (hasParamFlag(2)
                            && !hasParamFlag(1073741824)
                            && intersects(bounds, player.buildCells(1))
                            && (player.phase == 3 || player.phase == 29)
                            && posY - 20 <= player.posY
                            && (isOnGround() || findPartner() != null)) {
                            setRow(1);
                            // 2560 is 10 units in the shifted speed format. Its sign is taken from
                            // the player's facing.
                            velocityX = player.isFacingLeft() ? 2560 : -2560;
                            player.clearMotion();
                        }
                        break;
                    case 1:
                        // A nonzero counters[0] is an x limit. The slide stops when the leading
                        // edge reaches it, and the edge is aligned to it.
                        if (counters[0] != 0) {
                            if (velocityX < 0 && bounds[0] <= counters[0]) {
                                setRow(2);
                                shiftX(counters[0], bounds[0]);
                            } else if (velocityX > 0 && bounds[2] >= counters[0]) {
                                setRow(2);
                                shiftX(counters[0], bounds[2]);
                            }
                        } else {
                            int x;
                            int y;
                            if (velocityX > 0) {
                                x = bounds[0];
                                y = x + targetX - posX;
                            } else {
                                x = bounds[2];
                                y = x + targetX - posX;
                            }
                            // With counters[0] at 0, the slide stops once there is no solid ground
                            // below the edge at x but there is at y, which is x offset by targetX
                            // - posX.
                            if (!isSolidCell(x, bounds[3] + 1) && isSolidCell(y, bounds[3] + 1)) {
                                setRow(2);
                            }
                        }
                        // A touching actor of the same record but a different spriteState takes
                        // over this actor's velocity. This actor then stops and returns to phase
                        // 0.
                        for (int i = 0; i < activeActors.length && activeActors[i] != null; i++) {
                            if (!activeActors[i].hasDirectionFlag(1048576)
                                && activeActors[i].kind == kind
                                && activeActors[i].spriteFlags != spriteFlags) {
                                if (overlapsWith(activeActors[i])) {
                                    activeActors[i].setRow(1);
                                    activeActors[i].velocityX = velocityX;
                                    setRow(0);
                                    clearMotion();
                                }
                            }
                        }
                        break;
                    case 2:
                        // Crushing the player needs downward motion, a previous y above the
                        // player's top, and overlap. The player then gets event 1018 and this
                        // actor goes to phase 4.
                        if (velocityY <= 0 || targetY >= player.bounds[1] || !intersects(bounds, player.bounds)) {
                            // Landing on the carrier or on ground or an actor below (searched when
                            // flag 1 or 4 is set) returns to phase 0 with a sound.
                            if (!stepFalling() && !tryPursue(hasParamFlag(1) || hasParamFlag(4))) {
                                break;
                            }
                            setRow(0);
                            Resources.playSound(25);
                        } else {
                            setRow(4);
                            player.handleEvent(1018, 0, 0, 0, this);
                        }
                        break;
                    case 3:
                        if (velocityY <= 0 || targetY >= player.bounds[1] || !intersects(bounds, player.bounds)) {
                            if (!isFull()) {
                                markLanded();
                            }
                        } else {
                            setRow(4);
                            player.handleEvent(1018, 0, 0, 0, this);
                        }
                }
                // Position is updated in every phase, including those with no case above.
                flushPendingKey();
                return 1;

            case 3:
                switch (phase) {
                    case 0:
                        setFrame(params[3]);
                        break;
                    case 1:
                        setFrame(9);
                        break;
                    case 2:
                        setFrame(params[3]);
                        if (getDirtyMask() == 1) {
                            if (velocityX > 0) {
                                // Snaps to the 20-unit grid. A left edge of 47 aligns to 41; with
                                // negative motion a right edge of 47 aligns to 59.
                                shiftX(bounds[0] / 20 * 20 + 1, bounds[0]);
                            } else {
                                shiftX((bounds[2] / 20 + 1) * 20 - 1, bounds[2]);
                            }
                        }
                        clearVelocityAndFrame();
                        setCounter17(40);
                        // The timer is reset from scrollOffset on entering phases 2 and 3 and in
                        // event 2016.
                        timer = scrollOffset;
                        break;
                    case 3:
                        setFrame(params[3]);
                        timer = scrollOffset;
                        break;
                    case 4:
                        playWithToken(3, 5);
                        break;
                    case 5:
                        markLanded();
                }
                return 1;

            case 18:
                return 201;

            case 1010:
                setParamFlag(Integer.MIN_VALUE);
                setParamFlag(1073741824);
                return 1;

            case 2004:
                if ((hasParamFlag(8) || hasParamFlag(16))
                    && isFull()
                    && isOnGround()
                    && !hasParamFlag(Integer.MIN_VALUE)) {
                    setRow(1);
                    velocityX = hasParamFlag(8) ? -2560 : 2560;
                    clearParamFlag(24);
                }
                return 1;

            case 2016:
                setRow(2);
                timer = scrollOffset;
                if (params[8] > 0) {
                    // A positive params[8] launches the actor upward at that speed; otherwise
                    // velocityY takes clockMs.
                    velocityY = -(params[8] << 8);
                } else {
                    velocityY = clockMs;
                }
                velocityX = 0;
                return 1;

            case 13:
                // Returns 1 or 0 rather than 1 or -1.
                return checkBoundsAgainst(viewRect) ? 1 : 0;

            case 1028:
                counters[0] = clockMs;
                // Returns -1 after storing the value, so this event still reads as unhandled.
                return -1;

            case 2020:
                setRow(4);
                return 1;

            default:
                return -1;
        }
    }

    /**
     * Lands on the ground or on a nearby actor when enabled.
     *
     * @param enabled whether to try landing
     * @return true if the actor landed
     */
    private boolean tryPursue(boolean enabled) {
        if (enabled) {
            if (isOnGround()) {
                clearVelocityYAndTimer();
                setY(targetY);
                fallToFloor();
                return true;
            }

            // Horizontal motion stops even when no actor below is found.
            clearVelocityAndFrame();
            GameCanvas enemy;
            if ((enemy = findNearbySprite(enabled)) != null) {
                clearVelocityYAndTimer();
                // Lands 3 units below the found actor's top edge.
                setY(enemy.bounds[1] + 3);
                return true;
            }

            timer = scrollOffset;
        }

        return false;
    }

    /**
     * Collides this actor with the current frame bounds of its carrier.
     *
     * @return true if this actor has come to rest
     */
    private boolean stepFalling() {
        // The carrier's current animation frame rectangle is used only while this actor moves down
        // or is still.
        if (targets[0] != null && velocityY >= 0) {
            GameCanvas carrier;
            Sprite sprite = (carrier = targets[0]).getAnimationData();
            int frame = carrier.getAnimationData().getFrameId(carrier.animation.mode, carrier.animation.level);
            int[] rect;
            int left = (rect = sprite.getBounds(frame, null, 0, -1))[0];
            int top = rect[1];
            int right = rect[2];
            int bottom = rect[3];
            int encoded = angleBetween(left, top, right, bottom);
            // The frame rectangle is shifted by the carrier's position into world coordinates.
            carrier.moveWithCollision(
                left + carrier.posX,
                top + carrier.posY,
                right + carrier.posX,
                bottom + carrier.posY,
                encoded,
                this);
            // Counts as at rest only when both vertical speed and timer are zero after the
            // collision.
            if (velocityY == 0 && timer == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Searches for a nearby actor when flag 4 is set.
     */
    private GameCanvas findPartner() {
        // Returns null without searching unless flag 4 is set.
        return findNearbySprite(hasParamFlag(4));
    }

    /**
     * Scans the active actors for one, other than this actor and not of record 57,
     * that touches this actor and lies below it.
     *
     * @param enabled whether to perform the search
     * @return the actor where the scan stopped, or null
     */
    private GameCanvas findNearbySprite(boolean enabled) {
        GameCanvas candidate = null;
        if (enabled) {
            // The loop treats activeActors as null-terminated: it stops at the first null entry,
            // so any actors stored after a gap are never scanned.
            for (int index = 0; index < activeActors.length && (candidate = activeActors[index]) != null; index++) {
                if (candidate.kind != 57
                    && candidate != this
                    && overlapsWith(candidate)
                    && candidate.posY > posY) {
                    break;
                }
            }
        }

        return candidate;
    }
}
