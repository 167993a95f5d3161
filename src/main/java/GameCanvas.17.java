import javax.microedition.lcdui.Canvas;

/**
 * Each instance is one actor, and the static fields hold world state shared by all actors. Each
 * handle*Event method returns 1 when it handles the event code, -1 when it does not, and event 13
 * returns 0 or 1 as an overlap result.
 */
final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {

    private int handleTurnEvent(int i) {
        switch (i) {
            case -4:
                addOffsetEntry(kind, 0, 1);
                break;
            case -1:
                // The partner is looked up once, only when attributes[6] is positive, and is
                // linked back so the two actors reference each other.
                if (targets[0] == null) {
                    if (params[6] > 0) {
                        targets[0] = findById(params[6]);
                    }
                    targets[0].targets[0] = this;
                }
                break;
            case 0:
                switch (phase) {
                    case 0:
                        // Event 2005 goes to the partner only when the hero is inside
                        // bounds[0]..bounds[2] horizontally, in state 6, with computeSlot() of at
                        // least 2.
                        if (isInRange(player.posX, bounds[0], bounds[2])
                                && player.phase == 6
                                && player.computeSlot() >= 2) {
                            if (targets[0] != null) {
                                targets[0].dispatch(2005);
                            }
                        }
                        break;
                    case 1:
                        if (computeSlot() > 1) {
                            // A launch happens only when the hero is left of this actor.
                            if (player.posX < posX) {
                                player.moveTo(131072, 201);
                                if (player.kind == 8) {
                                    player.setFrame(19);
                                }
                                player.timer = scrollOffset;
                                // launch velocity that carries the hero to the target offset in attributes[9] ticks
                                int vx = ((posX + params[7]) - player.posX << 8) / params[9];
                                // Solves dy = vy*t + a*t*t/2 for vy in 8.8 fixed point. Example:
                                // dy = 10 px gives 2560; with accelY 64 and t = 10, a*t*t/2 =
                                // 3200, so vy = (2560 - 3200) / 10 = -64.
                                int vy = (((posY + params[8]) - player.posY << 8) - (player.timer * params[9] * params[9] >> 1)) / params[9];
                                moveResult[0] = vx;
                                moveResult[1] = vy;
                                // If vertical speed at tick attributes[9] would still oppose
                                // gravity, the flight time for vx becomes 2*|vy|/accelY -
                                // attributes[9] ticks. Example: vy = -640, accelY 64, t = 6 gives
                                // 384 - 640 < 0, so vx = dx<<8 / (20 - 6) = dx<<8 / 14.
                                if (player.timer * params[9] + vy < 0) {
                                    vx = ((posX + params[7]) - player.posX << 8) / (2 * (Math.abs((vy << 8) / player.timer)) - (params[9] << 8) >> 8);
                                    moveResult[0] = vx;
                                }
                                player.setVelocity(moveResult[0], moveResult[1]);
                                applyFlag(Integer.MIN_VALUE);
                                queryFlags(65536);
                            }
                        }
                        break;
                }
                // The flag set at launch stays on only while the hero's flags3 equals the mode
                // passed to moveTo at launch. After that it is cleared and 65536 is set instead.
                if (testFlag(Integer.MIN_VALUE)) {
                    if (player.flags2 == 131072) {
                        // The value is three quarters of the screen height above the hero. A
                        // screen height of 320 gives posY - 240.
                        int groundY = player.posY - (ScreenConfig.screenHeight * 3 >> 2);
                        setGroundX(groundY);
                        setGroundY(computeOffset(offsetX - offsetX, offsetY - groundY));
                    } else {
                        clearFlag(Integer.MIN_VALUE);
                        setFlag(65536);
                    }
                }
                break;
            case 1:
                clearState();
                break;
            case 3:
                switch (phase) {
                    case 0:
                        setFrame(params[3]);
                        break;
                    case 1:
                        setFrameOrKeep(params[3] + 1, 2);
                        break;
                    case 2:
                        setFrameOrKeep(params[3] + 2, 5);
                        break;
                    case 5:
                        setFrameOrKeep(params[3] + 3, 0);
                        break;
                }
                break;
            case 2005:
                moveRow(1);
                break;
            default:
                return -1;
        }
        return 1;
    }

    private int handleAiEvent(int i) {
        switch (i) {
            case -4:
                addOffsetEntry(kind, 0, 1);
                break;
            case -1:
                if (!testFlag(4)) resetDefaults();
                break;
            case 0:
                switch (phase) {
                    case 1:
                        // State 1 keeps walking until no block is one pixel below bounds[3]. State
                        // 2 then applies gravity.
                        if (!isBlocked(posX, bounds[3] + 1)) {
                            moveRow(2);
                        }
                        break;
                    case 2:
                        // A clear line to the hero posts 2006 to the hero. Otherwise a reachable
                        // partner gets 2005. Either way the actor moves to state 3.
                        boolean canSee = false;
                        if (canReach(player)) {
                            canSee = true;
                            player.postEvent(2006, 64, -1, -1, this);
                        } else if (targets[0] != null && canReach(targets[0])) {
                            targets[0].dispatch(2005);
                            canSee = true;
                        }
                        if (canSee) moveRow(3);
                        break;
                    case 4:
                        // State 4 waits until animState passes 660 and the hero is grounded. A
                        // hero more than 20 px above bounds[3]... in y terms with posY - 20 <
                        // bounds[3] only sets query flag 32 and does not return home.
                        if (subTimer > 660 && player.isOnGround()) {
                            if (player.posY - 20 < bounds[3]) {
                                queryFlags(32);
                            } else {
                                moveRow(5);
                            }
                        }
                        break;
                    case 5:
                        setFrame(1);
                        // This stops once posX reaches attributes[1], or has passed it in the
                        // direction given by the sign of accelY2. When accelY2 is 0, one clause
                        // always holds, so it snaps home at once.
                        if (posX == params[1] || (posX - params[1] >= 0 && velocityX >= 0) || (posX - params[1] <= 0 && velocityX <= 0)) {
                            moveX(params[1]);
                            moveRow(0);
                        }
                        break;
                }
                break;
            case 1:
                clearState();
                break;
            case 3:
                switch (phase) {
                    case 0:
                        setFlag(65536);
                        setFrame(0);
                        finish();
                        break;
                    case 1:
                        setFrame(1);
                        moveBy(4 << 8, 0);
                        break;
                    case 2:
                        this.timer = scrollOffset;
                        this.velocityY = 2 << 8;
                        break;
                    case 3:
                        setFrameOrKeep(3, 4);
                        finish();
                        break;
                    case 4:
                        moveX(params[1]);
                        setAngle(params[2]);
                        queryFlags(64);
                        finish();
                        break;
                    case 5:
                        this.setFlag(64);
                        if (getTargetState()) {
                            // x is placed at frameCounter plus screen width plus 20, and y at
                            // bounds[0].
                            this.setPosition(offsetX + ScreenConfig.screenWidth + 20, this.bounds[0]);
                            this.setAngle(this.params[2]);
                            this.moveBy(10 << 8, 0);
                            this.queryFlags(65536);
                        }
                }
                break;
            case 2005:
                if (phase == 0) moveRow(1);
                break;
            default:
                return -1;
        }
        return 1;
    }

    private int handleMenuEvent(int i) {
        switch (i) {
            case -4:
                setCost(kind, 54);
                break;
            case -2:
            case -1:
                if (!testFlag(4)) resetDefaults();
                moveRow(0);
                queryFlags(65536);
                // attributes[7] is the default timer. Flag 8 takes precedence over 16, and 16 over
                // 32.
                this.nextState = params[7];
                if (testFlag(8)) this.nextState = 205;
                else if (testFlag(16)) this.nextState = 210;
                else if (testFlag(32)) this.nextState = 400;
                break;
            case 0:
                switch (phase) {
                    case 0:
                        if (overlapsTile()) {
                            // This placeholder equals none of -1, 0 or 1, so no facing check can
                            // match before an actor with recordIndex 25 is found.
                            int face = -86065491;
                            GameCanvas arrow = null;
                            // Only the first actor with recordIndex 25 is used.
                            for (int j = 0; j < sprites.length; j++) {
                                if (sprites[j] != null && sprites[j].kind == 25) {
                                    arrow = sprites[j];
                                    face = sprites[j].params[0];
                                    break;
                                }
                            }
                            // Triggering needs that actor or the hero to overlap this one, and a
                            // matching facing: 0 needs flag 16, -1 needs flag 8, 1 needs flag 32.
                            // Any other facing value never triggers.
                            if (arrow == null || (!overlaps(arrow.bounds, bounds) && !overlaps(player.bounds, bounds))
                                    || (face != 0 || !testFlag(16)) && (face != -1 || !testFlag(8)) && (face != 1 || !testFlag(32))) break;
                            // With flag 2 the hero's path length is the event argument; otherwise
                            // it is 64.
                            if (testFlag(2)) player.postEvent(2006, player.getPathLength(), 0, 0, this);
                            else player.postEvent(2006, 64, 0, 0, this);
                            moveRow(2);
                            break;
                        }
                        break;
                    case 1:
                        if (canReach(player)) {
                            if (testFlag(2)) player.postEvent(2006, player.getPathLength(), 0, 0, this);
                            else player.postEvent(2006, 64, 0, 0, this);
                            moveRow(2);
                        }
                        // Three probes are made: just below the centre, just right of the bottom
                        // edge, and the same point 20 px higher.
                        int collideD = getTileAt(posX, bounds[3] + 1);
                        int collideR = getTileAt(bounds[2] + 1, bounds[3] - 1);
                        int collideRa = getTileAt(bounds[2] + 1, (bounds[3] - 20) - 1);
                        if (collideD == 20) dropItem();
                        // Tile 21 on the right steps the actor 40 px right and 21 px up, and skips
                        // the higher probe for this tick.
                        if (collideR == 21) {
                            setPositionXY(posX + 40, (posY - 20) - 1);
                            break;
                        }
                        if (collideRa == 20) {
                            moveRow(0);
                            setFlag(65536);
                        }
                        break;
                }
                break;
            case 1:
                clearState();
                break;
            case 3:
                switch (phase) {
                    case 0:
                        setFrame(0);
                        finish();
                        break;
                    case 1:
                        setFrame(1);
                        moveBy(params[6] << 8, 0);
                        break;
                    case 2:
                        setFrameOrKeep(3, 3);
                        finish();
                        Sound.playSound(33);
                        break;
                    case 3:
                        resetStage();
                        break;
                }
                break;
            case 1009:
                if (phase == 0) moveRow(1);
                break;
            case 1010:
                applyFlag(Integer.MIN_VALUE);
                moveRow(2);
                // falls through to default
            default:
                return -1;
        }
        return 1;
    }

    private int handleMoveEvent(int i) {
        switch (i) {
            case -4:
                addOffsetEntry(kind, 1, 1);
                markFlag(kind, 4);
                break;
            case -2:
            case -1:
                if (params[7] >= 0) targets[0] = findById(params[7]);
                // Flags 1 or 2 force starting pattern 2; otherwise attributes[6] sets it. Patterns
                // 2 to 5 also query flag 16777216.
                if (testFlag(1) || testFlag(2)) counters[0] = 2;
                else counters[0] = params[6];
                if (counters[0] == 3 || counters[0] == 2 || counters[0] == 4 || counters[0] == 5)
                    queryFlags(16777216);
                nextState = 69;
                break;
            case 0:
                // If the hero (recordIndex 8) holds the partner and sticks out more than 10 px
                // past either side of it, state 0 will not start a cycle.
                boolean alignCarry = true;
                if (targets[0] != null && player.kind == 8 && player.getHeldItem() == targets[0]) {
                    if (player.bounds[0] < targets[0].bounds[0] - 10 || player.bounds[2] > targets[0].bounds[2] + 10)
                        alignCarry = false;
                }
                switch (phase) {
                    case 0:
                        // attributes[10] sets the start rule. 0 starts at once. 1 waits for the
                        // partner to reach state 1 (and, with flag 8, for its animState to reach
                        // attributes[9]), or with no partner waits for the hero to ride this
                        // actor. 2 waits for event 2017, and event 2018 cancels it.
                        if (alignCarry) switch (params[10]) {
                            case 0:
                                moveRow(1);
                                break;
                            case 1:
                                if (targets[0] != null) {
                                    if (testFlag(8)) {
                                        if (targets[0].phase == 1 && targets[0].subTimer >= params[9]) {
                                            moveRow(1);
                                            break;
                                        }
                                    } else if (targets[0].phase == 1) moveRow(1);
                                } else {
                                    resolveCollision(true, false, false, 0);
                                    if (getCarrier() == player) {
                                        moveRow(1);
                                    }
                                }
                                break;
                            case 2:
                                if (testFlag(Integer.MIN_VALUE)) moveRow(1);
                                break;
                        }
                        break;
                    case 1:
                        if (targets[0] != null) {
                            targets[0].setAngle(this.bounds[1]);
                            targets[0].resolveCollision(true, false, false, 0);
                            if (targets[0].getCarrier() != null && targets[0].getCarrier() == player
                                    || (targets[0].canReach(player) && isInRange(player.posX, bounds[0], bounds[2]))) {
                                player.setAngle(targets[0].bounds[1] + 1);
                            }
                        }
                        if ((targets[0] == null || targets[0].phase != 1) && getCarrier() != player) {
                            updateSide(false, true);
                        }
                        if (targets[0] != null && targets[0].getCarrier() == null) {
                            targets[0].updateSide(false, true);
                        }
                        break;
                    case 2:
                        // State 2 lasts attributes[8] ticks and state 4 lasts attributes[9] ticks.
                        if (subTimer >= params[8]) moveRow(3);
                        if (targets[0] == null) {
                            resolveCollision(true, false, false, 0);
                        }
                        updateSide(false, false);
                        break;
                    case 3:
                        if (targets[0] == null) {
                            resolveCollision(true, false, false, 0);
                        } else {
                            targets[0].setAngle(this.bounds[1]);
                            if (targets[0].getCarrier() != null && targets[0].getCarrier() == player && player.kind == 8) {
                                // A hero whose centre is over a tile below 9, but with an edge
                                // over a tile of 9 or more, is moved to this actor's x.
                                if (getTileAt(player.posX, player.bounds[3] + 10) < 9) {
                                    if (getTileAt(player.bounds[0], player.bounds[3] + 10) >= 9
                                            || getTileAt(player.bounds[2], player.bounds[3] + 10) >= 9) {
                                        player.moveX(posX);
                                    }
                                }
                            } else {
                                targets[0].resolveCollision(true, true, false, 0);
                            }
                        }
                        updateSide(false, false);
                        if (targets[0] != null && targets[0].getCarrier() == null) {
                            targets[0].updateSide(false, true);
                        }
                        break;
                    case 4:
                        if (subTimer >= params[9]) {
                            moveRow(0);
                            // Flag 1 alternates the pattern between 2 and 3. Flag 2 cycles 2, 3, 4
                            // and back to 2: 4 becomes 5, which is over 4, so it resets to 2.
                            if (testFlag(1)) {
                                if (counters[0] == 2) counters[0] = 3;
                                else counters[0] = 2;
                            } else if (testFlag(2)) {
                                counters[0]++;
                                if (counters[0] > 4) counters[0] = 2;
                            }
                        }
                        break;
                }

                // This runs on every tick, whatever the state.
                flushPendingKey();
                break;
            case 3:
                switch (phase) {
                    case 0:
                        setFrame(0);
                        break;
                    case 1:
                        // Pattern p uses frames 1+3p, 2+3p and 3+3p in states 2, 1 and 3. Example:
                        // p = 2 gives 7, 8 and 9.
                        setFrameOrKeep(2 + (counters[0] * 3), 2);
                        if (targets[0] != null && GameCanvas.colorTable[targets[0].params[10]] == 3) {
                            targets[0].setFrame(23);
                        }
                        resolveCollision(true, false, false, 0);
                        // With no partner and the hero riding, the hero is launched.
                        // attributes[11] becomes horizontal speed and attributes[12] speed against
                        // gravity, both shifted into 8.8 fixed point.
                        if (targets[0] == null && getCarrier() == player) {
                            prepareSpawn();
                            player.moveTo(131072, 201);
                            player.velocityX = params[11] << 8;
                            player.velocityY = -(params[12] << 8);
                            player.applyFlag(536870912);
                            if (testFlag(4)) {
                                player.applyFlag(268435456);
                            }
                        }
                        if (overlapsTile()) Sound.playSound(19);
                        break;
                    case 2:
                        setFrame(1 + (counters[0] * 3));
                        break;
                    case 3:
                        setFrameOrKeep(3 + (counters[0] * 3), 4);
                        break;
                    case 4:
                        if (targets[0] != null) Sound.playSound(33);
                        setFrame(0);
                        if (targets[0] != null) {
                            targets[0].setFrame(0);
                        }
                        break;
                }
                break;
            case 13:
                // bounds[1] stays shifted up by one screen height after this test, and callers see
                // the changed value.
                bounds[1] -= ScreenConfig.screenHeight;
                if (overlaps(viewRect, bounds)) return 1;
                else return 0;
            case 2017:
                applyFlag(Integer.MIN_VALUE);
                break;
            case 2018:
                clearFlag(Integer.MIN_VALUE);
                break;
            default:
                return -1;
        }
        return 1;
    }
}
