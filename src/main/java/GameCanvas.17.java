import javax.microedition.lcdui.Canvas;

/**
 * Each instance is one actor, and the static fields hold world state shared by all actors. Each
 * handle*Event method returns 1 when it handles the event code, -1 when it does not, and event 13
 * returns 0 or 1 as an overlap result.
 */
final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {

    private int handleKind14(int i) {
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
                        if (isBetween(player.posX, bounds[0], bounds[2])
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
                                setParamFlag(Integer.MIN_VALUE);
                                setDirectionFlag(65536);
                            }
                        }
                        break;
                }
                // The flag set at launch stays on only while the hero's flags3 equals the mode
                // passed to moveTo at launch. After that it is cleared and 65536 is set instead.
                if (hasParamFlag(Integer.MIN_VALUE)) {
                    if (player.flags2 == 131072) {
                        // The value is three quarters of the screen height above the hero. A
                        // screen height of 320 gives posY - 240.
                        int groundY = player.posY - (ScreenConfig.screenHeight * 3 >> 2);
                        setPosY(groundY);
                        raiseMaxCounter(approxDistance(offsetX - offsetX, offsetY - groundY));
                    } else {
                        clearParamFlag(Integer.MIN_VALUE);
                        clearDirectionFlag(65536);
                    }
                }
                break;
            case 1:
                updateHeroState();
                break;
            case 3:
                switch (phase) {
                    case 0:
                        setFrame(params[3]);
                        break;
                    case 1:
                        playWithToken(params[3] + 1, 2);
                        break;
                    case 2:
                        playWithToken(params[3] + 2, 5);
                        break;
                    case 5:
                        playWithToken(params[3] + 3, 0);
                        break;
                }
                break;
            case 2005:
                setRow(1);
                break;
            default:
                return -1;
        }
        return 1;
    }

    private int handleKind14Active(int i) {
        switch (i) {
            case -4:
                addOffsetEntry(kind, 0, 1);
                break;
            case -1:
                if (!hasParamFlag(4)) handleFall();
                break;
            case 0:
                switch (phase) {
                    case 1:
                        // State 1 keeps walking until no block is one pixel below bounds[3]. State
                        // 2 then applies gravity.
                        if (!isSolidCell(posX, bounds[3] + 1)) {
                            setRow(2);
                        }
                        break;
                    case 2:
                        // A clear line to the hero posts 2006 to the hero. Otherwise a reachable
                        // partner gets 2005. Either way the actor moves to state 3.
                        boolean canSee = false;
                        if (overlapsWith(player)) {
                            canSee = true;
                            player.handleEvent(2006, 64, -1, -1, this);
                        } else if (targets[0] != null && overlapsWith(targets[0])) {
                            targets[0].dispatch(2005);
                            canSee = true;
                        }
                        if (canSee) setRow(3);
                        break;
                    case 4:
                        // State 4 waits until animState passes 660 and the hero is grounded. A
                        // hero more than 20 px above bounds[3]... in y terms with posY - 20 <
                        // bounds[3] only sets query flag 32 and does not return home.
                        if (subTimer > 660 && player.isOnGround()) {
                            if (player.posY - 20 < bounds[3]) {
                                setDirectionFlag(32);
                            } else {
                                setRow(5);
                            }
                        }
                        break;
                    case 5:
                        setFrame(1);
                        // This stops once posX reaches attributes[1], or has passed it in the
                        // direction given by the sign of accelY2. When accelY2 is 0, one clause
                        // always holds, so it snaps home at once.
                        if (posX == params[1] || (posX - params[1] >= 0 && velocityX >= 0) || (posX - params[1] <= 0 && velocityX <= 0)) {
                            setX(params[1]);
                            setRow(0);
                        }
                        break;
                }
                break;
            case 1:
                updateHeroState();
                break;
            case 3:
                switch (phase) {
                    case 0:
                        clearDirectionFlag(65536);
                        setFrame(0);
                        clearMotion();
                        break;
                    case 1:
                        setFrame(1);
                        applyMotion(4 << 8, 0);
                        break;
                    case 2:
                        this.timer = scrollOffset;
                        this.velocityY = 2 << 8;
                        break;
                    case 3:
                        playWithToken(3, 4);
                        clearMotion();
                        break;
                    case 4:
                        setX(params[1]);
                        setY(params[2]);
                        setDirectionFlag(64);
                        clearMotion();
                        break;
                    case 5:
                        this.clearDirectionFlag(64);
                        if (isInView()) {
                            // x is placed at frameCounter plus screen width plus 20, and y at
                            // bounds[0].
                            this.shiftX(offsetX + ScreenConfig.screenWidth + 20, this.bounds[0]);
                            this.setY(this.params[2]);
                            this.applyMotion(10 << 8, 0);
                            this.setDirectionFlag(65536);
                        }
                }
                break;
            case 2005:
                if (phase == 0) setRow(1);
                break;
            default:
                return -1;
        }
        return 1;
    }

    private int handleKind15(int i) {
        switch (i) {
            case -4:
                setKindDepth(kind, 54);
                break;
            case -2:
            case -1:
                if (!hasParamFlag(4)) handleFall();
                setRow(0);
                setDirectionFlag(65536);
                // attributes[7] is the default timer. Flag 8 takes precedence over 16, and 16 over
                // 32.
                this.nextState = params[7];
                if (hasParamFlag(8)) this.nextState = 205;
                else if (hasParamFlag(16)) this.nextState = 210;
                else if (hasParamFlag(32)) this.nextState = 400;
                break;
            case 0:
                switch (phase) {
                    case 0:
                        if (isFull()) {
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
                            if (arrow == null || (!intersects(arrow.bounds, bounds) && !intersects(player.bounds, bounds))
                                    || (face != 0 || !hasParamFlag(16)) && (face != -1 || !hasParamFlag(8)) && (face != 1 || !hasParamFlag(32))) break;
                            // With flag 2 the hero's path length is the event argument; otherwise
                            // it is 64.
                            if (hasParamFlag(2)) player.handleEvent(2006, player.readCounter9(), 0, 0, this);
                            else player.handleEvent(2006, 64, 0, 0, this);
                            setRow(2);
                            break;
                        }
                        break;
                    case 1:
                        if (overlapsWith(player)) {
                            if (hasParamFlag(2)) player.handleEvent(2006, player.readCounter9(), 0, 0, this);
                            else player.handleEvent(2006, 64, 0, 0, this);
                            setRow(2);
                        }
                        // Three probes are made: just below the centre, just right of the bottom
                        // edge, and the same point 20 px higher.
                        int collideD = cellTypeAt(posX, bounds[3] + 1);
                        int collideR = cellTypeAt(bounds[2] + 1, bounds[3] - 1);
                        int collideRa = cellTypeAt(bounds[2] + 1, (bounds[3] - 20) - 1);
                        if (collideD == 20) fallToFloor();
                        // Tile 21 on the right steps the actor 40 px right and 21 px up, and skips
                        // the higher probe for this tick.
                        if (collideR == 21) {
                            setPosition(posX + 40, (posY - 20) - 1);
                            break;
                        }
                        if (collideRa == 20) {
                            setRow(0);
                            clearDirectionFlag(65536);
                        }
                        break;
                }
                break;
            case 1:
                updateHeroState();
                break;
            case 3:
                switch (phase) {
                    case 0:
                        setFrame(0);
                        clearMotion();
                        break;
                    case 1:
                        setFrame(1);
                        applyMotion(params[6] << 8, 0);
                        break;
                    case 2:
                        playWithToken(3, 3);
                        clearMotion();
                        Resources.playSound(33);
                        break;
                    case 3:
                        markLanded();
                        break;
                }
                break;
            case 1009:
                if (phase == 0) setRow(1);
                break;
            case 1010:
                setParamFlag(Integer.MIN_VALUE);
                setRow(2);
                // falls through to default
            default:
                return -1;
        }
        return 1;
    }

    private int handleKind17(int i) {
        switch (i) {
            case -4:
                addOffsetEntry(kind, 1, 1);
                setKindFlag(kind, 4);
                break;
            case -2:
            case -1:
                if (params[7] >= 0) targets[0] = findById(params[7]);
                // Flags 1 or 2 force starting pattern 2; otherwise attributes[6] sets it. Patterns
                // 2 to 5 also query flag 16777216.
                if (hasParamFlag(1) || hasParamFlag(2)) counters[0] = 2;
                else counters[0] = params[6];
                if (counters[0] == 3 || counters[0] == 2 || counters[0] == 4 || counters[0] == 5)
                    setDirectionFlag(16777216);
                nextState = 69;
                break;
            case 0:
                // If the hero (recordIndex 8) holds the partner and sticks out more than 10 px
                // past either side of it, state 0 will not start a cycle.
                boolean alignCarry = true;
                if (targets[0] != null && player.kind == 8 && player.getLinkedA() == targets[0]) {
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
                                setRow(1);
                                break;
                            case 1:
                                if (targets[0] != null) {
                                    if (hasParamFlag(8)) {
                                        if (targets[0].phase == 1 && targets[0].subTimer >= params[9]) {
                                            setRow(1);
                                            break;
                                        }
                                    } else if (targets[0].phase == 1) setRow(1);
                                } else {
                                    resolveCollision(true, false, false, 0);
                                    if (getLinkedB() == player) {
                                        setRow(1);
                                    }
                                }
                                break;
                            case 2:
                                if (hasParamFlag(Integer.MIN_VALUE)) setRow(1);
                                break;
                        }
                        break;
                    case 1:
                        if (targets[0] != null) {
                            targets[0].setY(this.bounds[1]);
                            targets[0].resolveCollision(true, false, false, 0);
                            if (targets[0].getLinkedB() != null && targets[0].getLinkedB() == player
                                    || (targets[0].overlapsWith(player) && isBetween(player.posX, bounds[0], bounds[2]))) {
                                player.setY(targets[0].bounds[1] + 1);
                            }
                        }
                        if ((targets[0] == null || targets[0].phase != 1) && getLinkedB() != player) {
                            pushPlayer(false, true);
                        }
                        if (targets[0] != null && targets[0].getLinkedB() == null) {
                            targets[0].pushPlayer(false, true);
                        }
                        break;
                    case 2:
                        // State 2 lasts attributes[8] ticks and state 4 lasts attributes[9] ticks.
                        if (subTimer >= params[8]) setRow(3);
                        if (targets[0] == null) {
                            resolveCollision(true, false, false, 0);
                        }
                        pushPlayer(false, false);
                        break;
                    case 3:
                        if (targets[0] == null) {
                            resolveCollision(true, false, false, 0);
                        } else {
                            targets[0].setY(this.bounds[1]);
                            if (targets[0].getLinkedB() != null && targets[0].getLinkedB() == player && player.kind == 8) {
                                // A hero whose centre is over a tile below 9, but with an edge
                                // over a tile of 9 or more, is moved to this actor's x.
                                if (cellTypeAt(player.posX, player.bounds[3] + 10) < 9) {
                                    if (cellTypeAt(player.bounds[0], player.bounds[3] + 10) >= 9
                                            || cellTypeAt(player.bounds[2], player.bounds[3] + 10) >= 9) {
                                        player.setX(posX);
                                    }
                                }
                            } else {
                                targets[0].resolveCollision(true, true, false, 0);
                            }
                        }
                        pushPlayer(false, false);
                        if (targets[0] != null && targets[0].getLinkedB() == null) {
                            targets[0].pushPlayer(false, true);
                        }
                        break;
                    case 4:
                        if (subTimer >= params[9]) {
                            setRow(0);
                            // Flag 1 alternates the pattern between 2 and 3. Flag 2 cycles 2, 3, 4
                            // and back to 2: 4 becomes 5, which is over 4, so it resets to 2.
                            if (hasParamFlag(1)) {
                                if (counters[0] == 2) counters[0] = 3;
                                else counters[0] = 2;
                            } else if (hasParamFlag(2)) {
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
                        playWithToken(2 + (counters[0] * 3), 2);
                        if (targets[0] != null && GameCanvas.colorTable[targets[0].params[10]] == 3) {
                            targets[0].setFrame(23);
                        }
                        resolveCollision(true, false, false, 0);
                        // With no partner and the hero riding, the hero is launched.
                        // attributes[11] becomes horizontal speed and attributes[12] speed against
                        // gravity, both shifted into 8.8 fixed point.
                        if (targets[0] == null && getLinkedB() == player) {
                            prepareSpawn();
                            player.moveTo(131072, 201);
                            player.velocityX = params[11] << 8;
                            player.velocityY = -(params[12] << 8);
                            player.setParamFlag(536870912);
                            if (hasParamFlag(4)) {
                                player.setParamFlag(268435456);
                            }
                        }
                        if (isFull()) Resources.playSound(19);
                        break;
                    case 2:
                        setFrame(1 + (counters[0] * 3));
                        break;
                    case 3:
                        playWithToken(3 + (counters[0] * 3), 4);
                        break;
                    case 4:
                        if (targets[0] != null) Resources.playSound(33);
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
                if (intersects(viewRect, bounds)) return 1;
                else return 0;
            case 2017:
                setParamFlag(Integer.MIN_VALUE);
                break;
            case 2018:
                clearParamFlag(Integer.MIN_VALUE);
                break;
            default:
                return -1;
        }
        return 1;
    }
}
