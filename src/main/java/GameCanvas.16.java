import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {

    // Spawns a child sprite and stores it in this sprite's target slot.
    private GameCanvas createSprite(int offset, int flagsValue, int base, int col, int row) {
        // The fourth argument steps by 3 per offset. For example, base 2 with offset 1 gives 5.
        GameCanvas sprite = obtainSprite(-5, col, row, base + 3 * offset, 0, Resources.spriteTable[14]);
        sprite.setDirectionFlag(65536);
        sprite.flags2 = flagsValue;
        // This replaces any sprite already in that slot, so only the newest child can be reached
        // through targets.
        targets[getTableB(kind, 15)] = sprite;
        sprite.nextState = 400;
        return sprite;
    }

    private int handleKind10(int type) {
        switch (type) {
            case -4:
                setKindFlag(kind, 4);
                addOffsetEntry(kind, 2, 0);
                break;
            case -2:
            case -1:
                // These set the horizontal window checked while moving. For example, posX 100,
                // params[7] -20 and params[8] 40 give 80 to 120. A negative params[8] leaves the
                // window empty.
                counters[0] = posX + params[7];
                counters[1] = posX + params[7] + params[8];
                break;
            case 0:
                switch (phase) {
                    case 0:
                        if (!isFleeingFrom(player.phase)) {
                            resolveCollision(true, true, false, 0);
                            // Carrying starts only when the target found is the player and the two
                            // are less than 20 apart on x, so 100 and 115 start it but 100 and 120
                            // do not.
                            if (getLinkedB() == player && Math.abs(posX - player.posX) < 20) {
                                setRow(1);
                            }
                        }
                        break;
                    case 1:
                        if (velocityX != 0) {
                            moveWithCollision(true, true);
                        }
                        if (isFleeingFrom(player.phase)) {
                            resolveCollision(false, false, false, 0);
                            setRow(0);
                            clearVelocityAndFrame();
                            break;
                        }
                        resolveCollision(true, true, false, 0);
                        if (velocityX == 0 && getLinkedB() == null) {
                            setRow(0);
                        }
                        // "&&" binds tighter than "||". Carrying goes on if the sprite is strictly
                        // inside the counters window with both side cells below 9, or if it has
                        // stopped, or if the player has no health left. Any other case drops the
                        // player into state 307.
                        if (posX < counters[1] && posX > counters[0] && cellTypeAt(bounds[0] - 1, bounds[3]) < 9 && cellTypeAt(bounds[2] + 1, bounds[3]) < 9
                                || velocityX == 0 || player.readCounter9() <= 0) {
                            if (params[9] == 1 && player.readCounter9() > 0) {
                                if (!aPressed && !actionA) {
                                    if (!bPressed && !upHeld) {
                                        if (elapsed) {
                                            player.setFrame(28);
                                            Resources.playSound(23);
                                        }
                                    } else if (cellTypeAt(bounds[2] + 1, bounds[3]) >= 9) {
                                        player.moveTo(0, 1);
                                    } else if (velocityX <= 0) {
                                        setRow(3);
                                        clearMotion();
                                        player.moveTo(0, 13);
                                    }
                                } else if (cellTypeAt(bounds[0] - 1, bounds[3]) >= 9) {
                                    player.moveTo(0, 1);
                                } else if (velocityX >= 0) {
                                    setRow(3);
                                    clearMotion();
                                    player.moveTo(0, 13);
                                }
                                if (player.getDispX() == 28) {
                                    if (player.computeSlot() > 1) {
                                        GameCanvas block;
                                        // fixedBlocks ends at its first null entry, and the loop
                                        // relies on that entry being there.
                                        for (int index = 0; (block = fixedBlocks[index]) != null; index++) {
                                            if (intersects(block.bounds, player.buildCells(1))) {
                                                block.queryValue(2013);
                                            }
                                        }
                                    }
                                    if (player.isOnGround()) {
                                        player.setFrame(33);
                                    }
                                }
                                if (player.phase == 0 && velocityX != 0) {
                                    player.moveTo(196608, 308);
                                    player.setFrame(player.lookupCurrentPhase());
                                }
                            }
                        } else {
                            velocityX = 0;
                            setFrame(1);
                            player.setRow(307);
                            player.setFrame(player.lookupCurrentPhase());
                        }
                        // While params[9] is 1 and the player is in phase 308, the player's x
                        // follows this sprite every update.
                        if (params[9] == 1 && player.phase == 308) {
                            player.setX(posX);
                        }
                        break;
                    case 3:
                        if (player.phase != 13 && player.readCounter9() > 0) {
                            // If the player faces neither way, phase 3 keeps its old velocity and
                            // does not switch back to phase 1.
                            if (player.isFacingLeft()) {
                                setRow(1);
                                // params[6] is shifted left by 8 to give a velocity, so 3 becomes
                                // 768.
                                velocityX = -(params[6] << 8);
                                setFrame(17);
                            } else if (player.isFacingRight()) {
                                setRow(1);
                                velocityX = params[6] << 8;
                                setFrame(16);
                            }
                            player.moveTo(196608, 308);
                            player.setFrame(player.lookupCurrentPhase());
                        }
                        moveWithCollision(true, true);
                        if (params[9] == 1) {
                            player.setX(posX);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (phase) {
                    case 0:
                        if (params[9] == 1) {
                            setFrame(22);
                            break;
                        }
                        setFrame(0);
                        break;
                    case 1:
                        if (posX < counters[1] || posX > counters[0]) {
                            velocityX = player.isFacingRight() ? params[6] << 8 : -(params[6] << 8);
                        }
                        if (velocityX > 0) {
                            setFrame(16);
                        } else if (velocityX < 0) {
                            setFrame(17);
                        } else if (params[9] == 1) {
                            setFrame(1);
                        } else if (colorTable[params[10]] == 3) {
                            setFrame(23);
                        }
                        player.resetState();
                        if (velocityX == 0) {
                            player.moveTo(0, 0);
                        } else {
                            player.moveTo(196608, 308);
                            Resources.playSound(16);
                        }
                        player.setFrame(player.lookupCurrentPhase());
                        player.clearMotion();
                        break;
                    default:
                        break;
                }
                break;
            default:
                return -1;
        }
        return 1;
    }

    private int handleKind12(int type) {
        // The label matters here: "break handled" leaves the whole type switch, while a plain
        // "break" inside the inner phase switch only leaves that switch and runs the range and
        // reach checks below it. Changing one form to the other changes which phases get those
        // checks.
        handled: switch (type) {
            case -2:
            case -1:
                nextState = 205;
                setRow(0);
                clearParamFlag(65536);
                // The spawn point is moved to the shared anchor only when Resources reports it
                // enabled and a marker is found.
                if (Resources.isEnabled() && findNearestItem(10, 40, true) != null) {
                    setPosition(Resources.hitX, Resources.hitY);
                }
                break;
            case 0:
                updateCharge();
                // Phases 2 and 3 continue into the range check below the inner switch.
                switch (phase) {
                    case 0:
                        if (inViewport(bounds)) {
                            setRow(1);
                        }
                        if (hasParamFlag(1) && overlapsWith(player)) {
                            player.handleEvent(2006, 64, 0, 0, this);
                            setRow(8);
                        }
                        if (hasHeroNear(this)) {
                            setRow(8);
                        }
                        break handled;
                    case 1:
                        // The patrol range is params[1] + params[6] to params[1] + params[7]. For
                        // example, 200, -50 and 50 give 150 to 250. A posX outside it is put back
                        // at the nearest end.
                        if (!inRange(posX, params[1] + params[6], params[1] + params[7])) {
                            turnAround();
                            applyMotion(1024, 0);
                            if (posX < params[1] + params[6]) {
                                posX = params[1] + params[6];
                                break handled;
                            }
                            if (posX > params[1] + params[7]) {
                                posX = params[1] + params[7];
                            }
                            break handled;
                        }
                        if (hasHeroNear(this)) {
                            setRow(8);
                            break handled;
                        }
                        if (overlapsWith(player)) {
                            if (isFullMode()) {
                                setRow(8);
                                break handled;
                            }
                            // tryStartCharge is called inside the condition and then again after
                            // the 2006 dispatch, so it can run twice in one update. When neither a
                            // charge nor flag 3 applies, the player is pushed by 1280 against its
                            // own facing.
                            if (!tryStartCharge() && !hasParamFlag(3)) {
                                player.handleEvent(2008, 64, player.isFacingRight() ? -1280 : 1280, 0, this);
                                break handled;
                            }
                            player.handleEvent(2006, 64, 0, 0, this);
                            tryStartCharge();
                            if (hasParamFlag(1)) {
                                setRow(8);
                            }
                            break handled;
                        }
                        if (player.isNearAhead(this) && horizontalGap(player) < 120) {
                            setRow(2);
                        }
                        break handled;
                    case 2:
                        if (hasHeroNear(this)) {
                            setRow(8);
                            break handled;
                        }
                        if (overlapsWith(player)) {
                            if (isFullMode()) {
                                setRow(8);
                                break handled;
                            }
                            if (!tryStartCharge() && !hasParamFlag(3)) {
                                player.handleEvent(2008, 64, player.isFacingRight() ? -1280 : 1280, 0, this);
                                break;
                            }
                            player.handleEvent(2006, 64, 0, 0, this);
                            tryStartCharge();
                            if (hasParamFlag(1)) {
                                setRow(8);
                            }
                        }
                        break;
                    case 3:
                        break;
                    case 6:
                        if (overlapsWith(player)) {
                            setRow(8);
                            if (player.flags2 == 0) {
                                player.setRow(32);
                            }
                            Resources.playSound(14);
                            break handled;
                        }
                        // Phase 6 gives up and moves to phase 7 once more than 2640 has built up
                        // in elapsed2.
                        if (subTimer > 2640) {
                            setRow(7);
                        }
                        break handled;
                    case 8:
                        if (!inViewport(bounds)) {
                            markLanded();
                        }
                        break handled;
                    default:
                        break handled;
                }
                // This is reached only by phases 2 and 3. Leaving the patrol range or getting more
                // than 120 from the player sends the sprite to phase 4.
                if (!inRange(posX, params[1] + params[6], params[1] + params[7])) {
                    setRow(4);
                    break;
                }
                if (hasHeroNear(this)) {
                    setRow(8);
                    break;
                }
                if (overlapsWith(player)) {
                    if (isFullMode()) {
                        setRow(8);
                        break;
                    }
                    if (!tryStartCharge() && !hasParamFlag(3)) {
                        player.handleEvent(2008, 64, player.isFacingRight() ? -1280 : 1280, 0, this);
                        break;
                    }
                    player.handleEvent(2006, 64, 0, 0, this);
                    tryStartCharge();
                    if (hasParamFlag(1)) {
                        setRow(8);
                    }
                    break;
                }
                if (horizontalGap(player) > 120) {
                    setRow(4);
                }
                break;
            case 3:
                switch (phase) {
                    case 0:
                        setFrame(0);
                        clearParamFlag(65536);
                        break;
                    case 1:
                        applyMotion(1024, 0);
                        setFrame(1);
                        clearParamFlag(65536);
                        break;
                    case 2:
                        clearMotion();
                        playWithToken(3, 3);
                        break;
                    case 3:
                        applyMotion(1024, 0);
                        setFrame(4);
                        break;
                    case 4:
                        clearMotion();
                        playWithToken(2, 1);
                        break;
                    case 5:
                        setParamFlag(65536);
                        playWithToken(6, 6);
                        Resources.playSound(17);
                        break;
                    case 6:
                        setParamFlag(65536);
                        setFrame(7);
                        break;
                    case 7:
                        setParamFlag(65536);
                        playWithToken(8, 1);
                        break;
                    case 8:
                        setFrame(5);
                        updateFacing(player);
                        // The knock-away moves up with -5120 and to the side with 2560, with timer
                        // 1280. The same values are used by the enemy's phases 7 and 12.
                        applyMotion(2560, -5120);
                        timer = 1280;
                        setParamFlag(65536);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                break;
            case 2004:
            case 2009:
                // Hits are ignored unless canAct allows them.
                if (canAct()) {
                    clearVelocityAndFrame();
                    setRow(5);
                }
                break;
            case 2013:
            case 2015:
            case 2019:
                if (canAct()) {
                    setRow(8);
                }
                break;
            default:
                return -1;
        }
        return 1;
    }

    private int handleKind13(int type, int param, int depth) {
        // Type -4 is answered here before the flag 2 check, so it takes this path whatever the
        // flags are, and the caller gets -1 even though the entry was added.
        if (type == -4) {
            addOffsetEntry(kind, 4, 1);
            return -1;
        }
        // Flag 2 switches this sprite to a separate behaviour set that uses phases 8 to 12. The
        // plain set further down uses phases 0 to 7.
        if (hasParamFlag(2)) {
            switch (type) {
                case -2:
                case -1:
                    nextState = 205;
                    setRow(8);
                    break;
                case 0:
                    switch (phase) {
                        case 8:
                            if (!inRange(posX, params[1] + params[7], params[1] + params[7] + params[9])) {
                                turnAround();
                                applyMotion(1280, 0);
                                if (posX < params[1] + params[7]) {
                                    posX = params[1] + params[7];
                                    break;
                                }
                                if (posX > params[1] + params[9]) {
                                    posX = params[1] + params[9];
                                }
                                break;
                            }
                            if (inRange(posX, params[1] + params[7], params[1] + params[9])
                                    && inRange(posY, params[2] + params[8], params[2] + params[10]) && subTimer >= params[13]) {
                                setRow(9);
                            }
                            break;
                        case 9:
                            if (inRange(posX, params[1] + params[7], params[1] + params[7] + params[9])
                                    && inRange(posY, params[2] + params[8], params[2] + params[8] + params[10])) {
                                // The direction of travel decides which side of counters[2] counts
                                // as passed: moving right, passing means posX above it; moving
                                // left, below it.
                                if (counters[0] > 0) {
                                    if (posX > counters[2]) {
                                        setRow(10);
                                    }
                                } else if (posX < counters[2]) {
                                    setRow(10);
                                }
                            } else {
                                setRow(10);
                            }
                            if (player.flags2 != 3 && overlapsWith(player)) {
                                player.handleEvent(2006, 64, 0, 0, this);
                                setRow(10);
                            }
                            break;
                        case 10:
                            // The return leg ends once posY is within 10 of params[2], for example
                            // 190 to 210 when params[2] is 200.
                            if (inRange(posY, params[2] - 10, params[2] + 10)) {
                                setRow(8);
                            }
                            break;
                        case 11:
                            if (posY > player.posY) {
                                setRow(12);
                            }
                            break;
                        case 12:
                            if (subFrame > 30) {
                                markLanded();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    updateHeroState();
                    break;
                case 3:
                    switch (phase) {
                        case 8:
                            applyMotion(1280, 0);
                            setFrame(17);
                            break;
                        case 9:
                            turnFrom(player);
                            setDirectionFlag(1073741824);
                            // This launches toward where the player stands now, at ten times the
                            // offset. For example, a sprite 30 left of the player gets counters[0]
                            // = 300. The player's position is kept in counters[2] and counters[3]
                            // so phase 9 can tell when it has been passed.
                            counters[0] = -(posX - player.posX) * 10;
                            counters[1] = -(posY - player.posY) * 10;
                            counters[2] = player.posX;
                            counters[3] = player.posY;
                            // Frame 11 is used when posY lies within the player's vertical bounds.
                            // Otherwise frame 10 is used below the player and frame 12 above.
                            setFrame(inRange(posY, player.bounds[1], player.bounds[3]) ? 11 : posY > player.posY ? 10 : 12);
                            setVelocity(counters[0], counters[1]);
                            break;
                        case 10:
                            if (isFacingLeft()) {
                                clearDirectionFlag(1);
                            } else {
                                setDirectionFlag(1);
                            }
                            // On the return trip the velocity is reversed and frames 10 and 12
                            // swap, while 11 stays as it is.
                            setFrame(getDispX() == 11 ? 11 : getDispX() == 12 ? 10 : 12);
                            setVelocity(-counters[0], -counters[1]);
                            break;
                        case 11:
                            clearMotion();
                            playWithToken(2, 12);
                            if (isFull()) {
                                Resources.playSound(17);
                            }
                            break;
                        case 12:
                            {
                                clearMotion();
                                int accelX;
                                // The horizontal push of ±2560 is picked from the sprite's facing
                                // together with which side of the player it is on.
                                if (isFacingLeft()) {
                                    if (posX <= player.posX) {
                                        accelX = 2560;
                                    } else {
                                        accelX = -2560;
                                    }
                                } else if (posX > player.posX) {
                                    accelX = 2560;
                                } else {
                                    accelX = -2560;
                                }
                                applyMotion(accelX, -5120);
                                timer = 1280;
                                setFrame(3);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 5:
                    break;
                case 2004:
                case 2009:
                    clearVelocityAndFrame();
                    if (phase != 12) {
                        setRow(12);
                    }
                    break;
                case 2015:
                    if (phase != 12) {
                        setRow(12);
                    }
                    break;
                default:
                    return -1;
            }
            return 1;
        }
        switch (type) {
            case -4:
                addOffsetEntry(kind, 0, 1);
                break;
            case -2:
            case -1:
                // A params[3] of 6 marks a variant with its own next state (71), its own frame (6)
                // and a phase 0 that stays put and only attacks.
                if (params[3] == 6) {
                    nextState = 71;
                } else {
                    nextState = 49;
                }
                setRow(0);
                if (params[3] == 6) {
                    setFrame(6);
                } else {
                    setFrame(17);
                }
                // The linked target is looked up once, and only from a positive id in params[6].
                // Later spawns keep the reference already found.
                if (targets[0] == null && params[6] > 0) {
                    targets[0] = findById(params[6]);
                }
                clearParamFlag(Integer.MIN_VALUE);
                clearParamFlag(65536);
                break;
            case 0:
                updateCharge();
                switch (phase) {
                    case 0:
                        if (params[3] == 6) {
                            if (overlapsWith(player)) {
                                tryStartCharge();
                                player.handleEvent(2006, 64, 0, 0, this);
                            }
                            break;
                        }
                        if (getSubtype() == 6) {
                            if (subTimer > params[13]) {
                                setRow(1);
                            }
                            break;
                        }
                        setRow(1);
                        break;
                    case 1:
                        setRow(2);
                        break;
                    case 2:
                        // Splash when the top edge crosses the target's surface.
                        if (targets[0] != null && bounds[1] < targets[0].bounds[1]
                                && bounds[1] + targetY - posY > targets[0].bounds[1]) {
                            GameCanvas splash = obtainSprite(-2, posX, targets[0].bounds[1], 0, 0, Resources.spriteTable[9]);
                            splash.nextState = 211;
                        }
                        // A set Integer.MIN_VALUE flag stops the sprite from grabbing the player
                        // in both the rising and falling phases.
                        if (overlapsWith(player) && !hasParamFlag(Integer.MIN_VALUE)) {
                            tryStartCharge();
                            setRow(5);
                            player.handleEvent(2006, 64, 0, 0, this);
                            break;
                        }
                        // The rise ends once adding timer would stop the upward velocity from
                        // being negative.
                        if (velocityY + timer >= 0) {
                            setRow(4);
                        }
                        break;
                    case 3:
                        if (overlapsWith(player) && !hasParamFlag(Integer.MIN_VALUE)) {
                            tryStartCharge();
                            setRow(5);
                            player.handleEvent(2006, 64, 0, 0, this);
                            break;
                        }
                        // This is the downward entry: the bottom edge is now below the surface
                        // while the previous posY was above it. The fourth argument, 1, sets it
                        // apart from the upward splash.
                        if (targets[0] != null && bounds[3] > targets[0].bounds[1] && targetY < targets[0].bounds[1]) {
                            GameCanvas splash = obtainSprite(-2, posX, targets[0].bounds[1], 1, 0, Resources.spriteTable[9]);
                            splash.nextState = 211;
                        }
                        // Reaching the rest height params[2] snaps the sprite to it, and phase 6
                        // then goes straight back to phase 0.
                        if (posY >= params[2]) {
                            setRow(6);
                            setYWithTarget(params[2]);
                        }
                        break;
                    case 5:
                        break;
                    default:
                        return -1;
                }
                break;
            case 3:
                switch (phase) {
                    case 0:
                        clearVelocityYAndTimer();
                        if (params[3] == 6) {
                            setFrame(6);
                        } else {
                            setFrame(17);
                        }
                        clearDirectionFlag(2);
                        clearParamFlag(Integer.MIN_VALUE);
                        clearParamFlag(65536);
                        break;
                    case 1:
                        applyMotion(0, params[11] << 8);
                        // params[12] must not be zero, or this integer division throws. For
                        // example, params[11] 4 and params[12] 8 give -1024 / 8 = -128.
                        timer = -(params[11] << 8) / params[12];
                        setFrame(1);
                        if (isFull()) {
                            Resources.playSound(16);
                        }
                        break;
                    case 2:
                        applyMotion(0, params[11] << 8);
                        timer = -(params[11] << 8) / params[12];
                        setFrame(1);
                        break;
                    case 3:
                        velocityY = 0;
                        timer = -(params[11] << 8) / params[12];
                        setFrame(1);
                        setDirectionFlag(2);
                        break;
                    case 4:
                        clearVelocityYAndTimer();
                        playWithToken(4, 3);
                        break;
                    case 5:
                        clearMotion();
                        turnFrom(player);
                        timer = -(params[11] << 8) / params[12];
                        playWithToken(4, 3);
                        setParamFlag(Integer.MIN_VALUE);
                        break;
                    case 6:
                        setRow(0);
                        if (isFull()) {
                            Resources.playSound(16);
                        }
                        break;
                    case 7:
                        setFrame(8);
                        if (player.isFacingLeft()) {
                            setVelocity(-2560, -5120);
                        } else {
                            setVelocity(2560, -5120);
                        }
                        timer = 1280;
                        setParamFlag(65536);
                        if (isFull()) {
                            Resources.playSound(17);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                break;
            case 2009:
            case 2015:
                if (canAct()) {
                    clearVelocityAndFrame();
                    setRow(7);
                }
                break;
            case 2013:
            case 2019:
                if (canAct()) {
                    setRow(7);
                }
                break;
            default:
                return -1;
        }
        return 1;
    }
}
