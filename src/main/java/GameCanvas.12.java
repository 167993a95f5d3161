import javax.microedition.lcdui.Canvas;

final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {

    /**
     * Dispatches one event for the current group (flags2) and phase. Returns -1 for any group,
     * phase or event it does not handle, and 1 or -2 for handled ones. For event 2 it returns 0
     * when the change to newGroup/newPhase is refused.
     */
    private int handleKind0(int event, int newGroup, int newPhase) {
        switch (event) {
            case 0: {
                switch (flags2) {
                    case 0: {
                        // Phases 1 and 18 leave the switch and reach the tuning[34] check below,
                        // so phase 1 can step to 18 and then 19 in one call. Phase 19 breaks the
                        // label and skips that check.
                        checkSpeed: {
                            switch (this.phase) {
                                case -999: {
                                    return 1;
                                }
                                case 1: {
                                    if (Math.abs(this.readCounter0()) >= tuning[33] || Math.abs(this.velocityX) >= tuning[33]) {
                                        this.setRow(18);
                                    }
                                    break;
                                }
                                case 3: {
                                    if (this.subFrame == 1) {
                                        Resources.playSound(34);
                                    }
                                    return -2;
                                }
                                case 18:
                                    break;
                                case 19:
                                    break checkSpeed;
                                case 33: {
                                    if (!this.isGroundedOrTouching() && renderer == null) {
                                        this.moveTo(131072, 204);
                                    } else if (!rendererHandles(4096)) {
                                        this.setRow(1);
                                    } else if (renderer != null) {
                                        if (renderer.getAngle() != Resources.ANGLE_QUARTER && renderer.getAngle() != Resources.THREE_QUARTER_TURN) {
                                            this.setFrame(168);
                                        } else {
                                            this.setFrame(167);
                                        }
                                    }
                                    return 1;
                                }
                                default:
                                    return -1;
                            }
                            if (Math.abs(this.readCounter0()) >= tuning[34] || Math.abs(this.velocityX) >= tuning[34]) {
                                this.setRow(19);
                            }
                        }
                        // This reads the phase again, so a move to 19 made just above already
                        // counts here.
                        if (this.phase == 19) {
                            GameCanvas block;
                            int i = 0;
                            // fixedBlocks must hold a null after its last block. A full array with
                            // no null ends this loop with an ArrayIndexOutOfBoundsException.
                            while ((block = GameCanvas.fixedBlocks[i]) != null) {
                                if (block.kind != 70 && this.resolveOverlap(block) != null) {
                                    block.dispatch(2015);
                                }
                                ++i;
                            }
                        }
                        // Touching a solid cell one pixel past the leading edge, at foot height,
                        // stops all motion.
                        if ((this.isFacingLeft() && GameCanvas.isBlocked(cellTypeAt(this.bounds[0] - 1, this.centerY()))) || (this.isFacingRight() && GameCanvas.isBlocked(cellTypeAt(this.bounds[2] + 1, this.centerY())))) {
                            this.setCounter0(0);
                            this.clearVelocityAndFrame();
                            if (this.setRow(0)) {
                                return 1;
                            }
                        }
                        // Key 8192, or the dialogBox flag when no renderer is set, reverses how
                        // the two direction inputs are read. The push below still uses the
                        // unreversed facing.
                        boolean facingRight = this.isFacingRight();
                        if (rendererHandles(8192) || (GameCanvas.renderer == null && GameCanvas.dialogBox != null && GameCanvas.dialogBox.hasParamFlag(8192))) {
                            facingRight = !facingRight;
                        }
                        if ((upHeld && facingRight) || ((GameCanvas.actionA && !facingRight))) {
                            if (GameCanvas.renderer != null) {
                                this.setCounter1((this.isFacingRight()) ? tuning[6] : (-tuning[6]));
                                return -2;
                            }
                            this.animFrame = ((this.isFacingRight()) ? tuning[6] : (-tuning[6]));
                            return -2;
                        } else if ((GameCanvas.actionA && facingRight) || ((upHeld && !facingRight))) {
                            if (rendererHandles(64)) {
                                int offset;
                                // The difference is wrapped into the range 0 to FULL_TURN by
                                // adding one turn when it is negative. It equals QUARTER_TURN only
                                // when the angle is zero.
                                if ((offset = Resources.ANGLE_QUARTER - GameCanvas.renderer.getAngle()) < 0) {
                                    offset += Resources.turnUnits;
                                }
                                if (offset == Resources.ANGLE_QUARTER) {
                                    // The push is four times tuning[6], against the facing
                                    // direction.
                                    this.setCounter1((this.isFacingRight()) ? (-tuning[6] << 2) : (tuning[6] << 2));
                                    return -2;
                                }
                                return -2;
                            }
                            else {
                                if (rendererHandles(4)) {
                                    this.setCounter1(0);
                                    return -2;
                                }
                                // Outside phases 18 and 19, releasing forward motion stops the
                                // body and moves it back through row 0 into row 1. Phases 18 and
                                // 19 go to row 20 instead.
                                if (this.phase != 18 && this.phase != 19) {
                                    this.setCounter0(0);
                                    this.setCounter1(0);
                                    this.clearVelocityAndFrame();
                                    this.setRow(0);
                                    this.setRow(1);
                                    return 1;
                                }
                                else {
                                    this.setRow(20);
                                    return -2;
                                }
                            }
                        } else {
                            if (rendererHandles(4) || rendererHandles(64)) {
                                this.setCounter1(0);
                                return -2;
                            }
                            if (GameCanvas.renderer != null) {
                                // The push opposes the current speed, so it acts as friction of
                                // size tuning[32].
                                this.setCounter1((this.readCounter0() > 0) ? (-tuning[32]) : tuning[32]);
                                return -2;
                            }
                            this.animFrame = ((this.velocityX > 0) ? (-tuning[32]) : tuning[32]);
                            return -2;
                        }
                    }
                    default:
                        return -1;
                }
            }
            case 1: {
                // The position is stored before drawShadow and the key-frame update.
                counters[1] = this.getDispX();
                counters[2] = this.getDispY();
                this.drawShadow();
                this.updateHeroState();
                this.applyKeyFrame();
                break;
            }
            case 2: {
                // A group or phase that does not change is replaced by a sentinel that matches
                // none of the cases. leaveState and checkTransition then treat it as no change.
                final int oldGroup = (flags2 != newGroup) ? flags2 : -86065491;
                final int oldPhase = (this.phase != newPhase) ? this.phase : -86065491;
                // Breaking this label skips the canEnterState check. A plain break, as in case 16
                // and default, still runs it.
                checks: {
                    switch (newPhase) {
                        case 0: {
                            if (isSwimState(oldPhase) && GameCanvas.renderer != null) {
                                int abs = 0;
                                if ((abs = Math.abs(this.readCounter0())) != 0 && rendererHandles(64)) {
                                    return 0;
                                }
                                if (abs > tuning[35]) {
                                    return 0;
                                }
                            }
                            if (isSwimState(oldPhase) && GameCanvas.renderer == null && tuning[35] != 0) {
                                final int abs2 = Math.abs(this.velocityX);
                                if (abs2 > tuning[35]) {
                                    return 0;
                                }
                            }
                            break checks;
                        }
                        case 1: {
                            // Starting to move from phase 0 is refused while the pressed direction
                            // meets a solid cell or isPassClear holds on that side.
                            if (oldPhase == 0 && ((GameCanvas.actionA && (GameCanvas.isBlocked(cellTypeAt(this.bounds[0] - 1, this.centerY())) || isPassClear(false))) || (upHeld && (GameCanvas.isBlocked(cellTypeAt(this.bounds[2] + 1, this.centerY())) || isPassClear(true))))) {
                                return 0;
                            }
                            if (isSwimState(oldPhase) && (Math.abs(this.readCounter0()) > tuning[33] || Math.abs(this.velocityX) > tuning[33])) {
                                return 0;
                            }
                            break checks;
                        }
                        case 3: {
                            if (rendererHandles(4096) || (GameCanvas.hasDelayFlag(8192) && GameCanvas.renderer == null && GameCanvas.dialogBox != null && GameCanvas.dialogBox.hasParamFlag(4096))) {
                                return 0;
                            }
                            break checks;
                        }
                        case 6: {
                            return 0;
                        }
                        case 16: {
                            // With neither altHeld nor boostLeft, this break still falls through
                            // to canEnterState.
                            if (!GameCanvas.altHeld && !GameCanvas.boostLeft) {
                                break;
                            }
                            if (rendererHandles(128)) {
                                return 0;
                            }
                            break;
                        }
                        case 18: {
                            if (isSwimState(oldPhase) && (Math.abs(this.readCounter0()) > tuning[34] || Math.abs(this.velocityX) > tuning[34])) {
                                return 0;
                            }
                            break checks;
                        }
                        default:
                            break;
                    }
                    if (0 == this.canEnterState(newPhase)) {
                        return 0;
                    }
                }
                // leaveState runs for every accepted change, before the old-phase handling below.
                this.leaveState(oldGroup);
                switch (oldPhase) {
                    // Leaving phase 5 collects any item up to 20 pixels below the feet. It skips
                    // checkTransition, so it can never refuse the change.
                    case 5: {
                        this.applySpriteOffset(true, false);
                        final Piece itemInRange = this.findItemInRange(this.posX, this.bounds[1], this.posX, this.bounds[3] + 20);
                        if (itemInRange != null) {
                            setRenderer(itemInRange);
                            // The score after collecting is copied into the current player's
                            // counters, which may be a different object from this one.
                            player.counters[6] = GameCanvas.globalCounter;
                        }
                        break;
                    }
                    default: {
                        if (0 == this.checkTransition(oldPhase, newGroup, newPhase)) {
                            return 0;
                        }
                        break;
                    }
                }
                return 1;
            }
            case 3: {
                switch (flags2) {
                    case 0:
                        switch (this.phase) {
                            case -999:
                                break;
                            case 3: {
                                this.clearVelocityYAndTimer();
                                this.setCounter1(0);
                                if (isSwimState(this.getDirtyMask())) {
                                    this.playWithToken(this.lookupTransition(this.phase), this.getDirtyMask());
                                    break;
                                }
                                this.playWithToken(this.lookupTransition(this.phase), 0);
                                break;
                            }
                            case 4: {
                                Piece item;
                                if (GameCanvas.renderer == null && (item = this.findItemHere()) != null) {
                                    setRenderer(item);
                                    player.counters[6] = GameCanvas.globalCounter;
                                }
                                this.clearParamFlag(536870912);
                                if (rendererHandles(288)) {
                                    this.setRow(24);
                                    break;
                                }
                                if (rendererHandles(512)) {
                                    this.setRow(30);
                                    break;
                                }
                                // Above tuning[35] speed and not yet at targetX, the body keeps
                                // moving in row 1 and is not stopped.
                                if (Math.abs(this.velocityX) > tuning[35] && this.posX != this.targetX) {
                                    this.setRow(1);
                                    if (GameCanvas.renderer == null) {
                                        this.clearVelocityYAndTimer();
                                        this.animFrame = 0;
                                        if (this.velocityX > 0) {
                                            this.clearDirectionFlag(1);
                                        }
                                        if (this.velocityX < 0) {
                                            this.setDirectionFlag(1);
                                        }
                                        break;
                                    }
                                    // Captured once before the acceleration and moves below change
                                    // the state, so line 338 sees the same value.
                                    final boolean timerRunning = this.timer > 0;
                                    if (rendererHandles(2048)) {
                                        this.setCounter0(0);
                                    } else if (!timerRunning && (rendererHandles(16384) || rendererHandles(4096))) {
                                        // When the timer is not running, keys 16384 or 4096 use a
                                        // fixed acceleration of 4096. Otherwise the acceleration
                                        // is four times tuning[35].
                                        this.setCounter0((this.velocityX > 0) ? 4096 : -4096);
                                    } else {
                                        this.setCounter0((this.velocityX > 0) ? (tuning[35] << 2) : (-tuning[35] << 2));
                                    }
                                    this.fallToFloor();
                                    if (this.readCounter0() > 0) {
                                        this.clearDirectionFlag(1);
                                    }
                                    if (this.readCounter0() < 0) {
                                        this.setDirectionFlag(1);
                                    }
                                    if (rendererHandles(4096) && timerRunning) {
                                        this.moveTo(0, 33);
                                    }
                                    break;
                                }
                                // Speed is low or the target is reached: the body settles and all
                                // motion is cleared. It leaves phase 4 if it is still in it.
                                this.updateIdleState();
                                if (this.phase == 4) {
                                    this.setRow(0);
                                }
                                this.fallToFloor();
                                this.setCounter0(0);
                                this.setCounter1(0);
                                break;
                            }
                            case 5: {
                                GameCanvas.gameOver3 = true;
                                this.playAnimation(this.lookupCurrentPhase(), 0, 0);
                                break;
                            }
                            case 15: {
                                this.playWithToken(this.lookupCurrentPhase(), 0);
                                this.setupLevel();
                                this.fallToFloor();
                                this.setCounter0(GameCanvas.actionCode);
                                this.setCounter1(0);
                                break;
                            }
                            case 16: {
                                if (GameCanvas.boostLeft) {
                                    this.setDirectionFlag(1);
                                    GameCanvas.autoRepeat = false;
                                } else if (GameCanvas.altHeld) {
                                    this.clearDirectionFlag(1);
                                    GameCanvas.autoRepeat = false;
                                } else {
                                    GameCanvas.autoRepeat = true;
                                }
                                this.moveTo(131072, 201);
                                break;
                            }
                            case 33: {
                                // This case reads renderer without a null check, so phase 33 here
                                // relies on renderer being set.
                                if (GameCanvas.renderer.getAngle() != Resources.ANGLE_QUARTER && GameCanvas.renderer.getAngle() != Resources.THREE_QUARTER_TURN) {
                                    if (isBetween(GameCanvas.renderer.getAngle(), Resources.ANGLE_QUARTER, Resources.THREE_QUARTER_TURN)) {
                                        this.moveTo(131072, 204);
                                        this.clearVelocityAndFrame();
                                        this.shiftY(this.bounds[3], this.bounds[1]);
                                        break;
                                    }
                                    this.setFrame(168);
                                } else {
                                    this.setFrame(167);
                                }
                                // The acceleration sign follows the renderer kind. Kinds in the
                                // -QUARTER_TURN to QUARTER_TURN band push with +4096, all others
                                // with -4096.
                                if (isBetween(GameCanvas.renderer.getAngle(), -Resources.ANGLE_QUARTER, Resources.ANGLE_QUARTER)) {
                                    this.setCounter0(4096);
                                    break;
                                }
                                this.setCounter0(-4096);
                                break;
                            }
                            default: {
                                return -1;
                            }
                        }
                        break;
                    case 131072:
                        switch (this.phase) {
                            case -999:
                                break;
                            case 201: {
                                if (rendererHandles(1)) {
                                    this.setRow(206);
                                    break;
                                }
                                this.updateAttackState();
                                this.resetAndSet(this.getDispX());
                                break;
                            }
                            case 208: {
                                Resources.playSound(34);
                                return -2;
                            }
                            default: {
                                return -1;
                            }
                        }
                        break;
                    default:
                        return -1;
                }
                return 1;
            }
            case 8: {
                boolean resized;
                // The listed phases keep their current bounds unless flag 8388608 is set. Every
                // other phase and group is reset to the standard box.
                result: switch (flags2) {
                    case 0:
                        switch (this.phase) {
                            case 1:
                            case 18:
                            case 19:
                                if (!this.hasParamFlag(8388608)) {
                                    resized = false;
                                    break result;
                                }
                                break;
                            default:
                                break;
                        }
                        // The standard box is 24 pixels wide and 40 tall, with its bottom edge at
                        // y 0.
                        this.bounds[0] = -12;
                        this.bounds[1] = -40;
                        this.bounds[2] = 12;
                        this.bounds[3] = 0;
                        resized = true;
                        break;
                    case 131072:
                        switch (this.phase) {
                            case 209:
                                if (!this.hasParamFlag(8388608)) {
                                    resized = false;
                                    break result;
                                }
                                break;
                            default:
                                break;
                        }
                        this.bounds[0] = -12;
                        this.bounds[1] = -40;
                        this.bounds[2] = 12;
                        this.bounds[3] = 0;
                        resized = true;
                        break;
                    case 196608:
                        switch (this.phase) {
                            case 311:
                            case 313:
                            case 316:
                            case 318:
                            case 319:
                            case 320:
                            case 321:
                                if (!this.hasParamFlag(8388608)) {
                                    resized = false;
                                    break result;
                                }
                                break;
                            default:
                                break;
                        }
                        this.bounds[0] = -12;
                        this.bounds[1] = -40;
                        this.bounds[2] = 12;
                        this.bounds[3] = 0;
                        resized = true;
                        break;
                    default:
                        this.bounds[0] = -12;
                        this.bounds[1] = -40;
                        this.bounds[2] = 12;
                        this.bounds[3] = 0;
                        resized = true;
                        break;
                }
                if (resized) {
                    return 1;
                }
                // -1 here means the bounds were left unchanged.
                return -1;
            }
            case 2001: {
                // take over control from the previous player character
                GameCanvas.player.setDirectionFlag(32);
                this.clearDirectionFlag(32);
                GameCanvas.player = this;
                resetTuning();
                restoreDefaults();
                // These tuning values are written after both resets, so they are the values left
                // in place.
                this.setDirectionFlag(196608);
                tuning[0] = 1536;
                tuning[5] = 1536;
                tuning[6] = 128;
                tuning[36] = 512;
                tuning[37] = 512;
                tuning[38] = 1792;
                tuning[39] = 1;
                tuning[2] = 768;
                tuning[3] = -7040;
                tuning[45] = 512;
                tuning[46] = 256;
                tuning[47] = 2048;
                break;
            }
            default: {
                // Events from 100 up are passed on as commands. Lower unmatched events are
                // reported as unhandled.
                if (event >= 100) {
                    return this.handleCommand(event);
                }
                return -1;
            }
        }
        return 1;
    }

    /**
     * Scans every 20-pixel cell that overlaps the bounds grown by 2 pixels on each side. Tile 22
     * sends event 2006 to the player once, then stops. Example: bounds 37 to 61 cover columns
     * 35/20=1 through 63/20=3. Integer division rounds toward zero, so -1/20 also gives cell 0.
     */
    private boolean checkGoal() {
        for (int i = (this.bounds[0] - 2) / 20; i <= (this.bounds[2] + 2) / 20; ++i) {
            for (int j = (this.bounds[1] - 2) / 20; j <= (this.bounds[3] + 2) / 20; ++j) {
                if (Resources.tileAt(i, j) == 22) {
                    GameCanvas.player.handleEvent(2006, 64, 0, 0, this);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests whether the player touches tile n. Above speed 4864 on either axis, it checks every
     * cell on the line from the target to the position instead of the seven edge points below.
     */
    private static boolean isNearTile(final int n) {
        // fast movement: check every cell along the path instead of the bounding points
        if (GameCanvas.player.accelY > 4864 || GameCanvas.player.accelX > 4864) {
            final int[] traceCells = lineCells(GameCanvas.player.targetX, GameCanvas.player.targetY, GameCanvas.player.posX, GameCanvas.player.posY);
            // traceCells returns the count at index 0 and packs each cell as x in the high 16 bits
            // and y in the low 16. Y must therefore fit in 0 to 65535.
            for (int i = 1; i <= traceCells[0]; ++i) {
                if (Resources.tileAt(traceCells[i] >> 16, traceCells[i] & 0xFFFF) == n) {
                    return true;
                }
            }
            return false;
        }
        if (cellTypeAt(GameCanvas.player.bounds[0], GameCanvas.player.bounds[3] + 1) != n) {
            if (cellTypeAt(GameCanvas.player.bounds[2], GameCanvas.player.bounds[3] + 1) != n) {
                if (cellTypeAt(GameCanvas.player.centerX(), GameCanvas.player.bounds[3] + 1) != n) {
                    if (cellTypeAt(GameCanvas.player.centerX(), GameCanvas.player.bounds[1]) != n) {
                        if (cellTypeAt(GameCanvas.player.bounds[0], GameCanvas.player.centerY()) != n) {
                            if (cellTypeAt(GameCanvas.player.bounds[2], GameCanvas.player.centerY()) != n) {
                                if (cellTypeAt(GameCanvas.player.posX, GameCanvas.player.posY) != n) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    private boolean canMoveDown() {
        // Only a body that is not moving upward and has a free cell one pixel below its bottom
        // edge can move down.
        return this.velocityY >= 0 && GameCanvas.isSolidCell(this.posX, this.bounds[3] + 1);
    }

    /**
     * Returns how far the leading edge has sunk into ground, positive when scrollOffset is 0 or
     * more and negated otherwise. It also sets canSlide as a side effect.
     */
    public final int computeSlideOffset() {
        this.getBounds();
        int offset = 0;
        final int nearY = (scrollOffset >= 0) ? this.bounds[1] : this.bounds[3];
        final int farY = (scrollOffset >= 0) ? (this.bounds[3] + 1) : (this.bounds[1] - 1);
        GameCanvas.canSlide = (this.accelY != 0);
        final int column = this.posX / 20;
        final int nearTile = Resources.tileAt(column, nearY / 20);
        final int nearTileBelow = Resources.tileAt(column, nearY / 20 + 1);
        int farTile = Resources.tileAt(column, farY / 20);
        final int farTileInner = Resources.tileAt(column, farY / 20 + ((scrollOffset >= 0) ? -1 : 1));
        // The player in group 131072 gets 0 when its vertical speed opposes the scroll direction.
        if (this == GameCanvas.player && this.flags2 == 131072 && !((this.velocityY >= 0 && scrollOffset >= 0) || (this.velocityY <= 0 && scrollOffset <= 0))) {
            return 0;
        }
        // Tiles 10 and above count as ground. Tiles below 9, and tile 9 itself, do not.
        if (farTile >= 9 && farTile != 9) {
            // This is the depth into the cell. Example: farY 47 going down gives 47 % 20 = 7.
            offset = ((scrollOffset >= 0) ? (farY % 20) : (19 - farY % 20));
            if (nearTile >= 9 && nearTileBelow >= 9) {
                if (scrollOffset > 0) {
                    GameCanvas.canSlide = false;
                }
            }
            else if (farTileInner >= 9) {
                // With no ground at the near edge but ground in the next cell inward, the body is
                // a whole cell deeper, so 20 is added and that tile's shape is used.
                offset += 20;
                farTile = farTileInner;
            }
            final int cellX = this.posX % 20;
            if (farTile >= 14 && farTile <= 17) {
                // slope tiles: height depends on the position within the cell
                int slope = this.posX % 20;
                if (farTile != 14) {
                    if (farTile == 15) {
                        slope += 20;
                    }
                    else if (farTile == 16) {
                        slope = 40 - slope;
                    }
                    else if (farTile == 17) {
                        slope = 20 - slope;
                    }
                }
                offset -= slope >> 1;
                GameCanvas.canSlide = true;
            }
            else if (farTile == 12 && this.velocityY >= 0) {
                // This works out to subtracting cellX, so tile 12 rises toward the right. Tile 13
                // subtracts 20-cellX and rises toward the left.
                offset -= 20 - (20 - cellX);
                GameCanvas.canSlide = true;
            }
            else if (farTile == 13 && this.velocityY >= 0) {
                offset -= 20 - cellX;
                GameCanvas.canSlide = true;
            }
            if (scrollOffset < 0) {
                offset = -offset;
            }
        }
        return offset;
    }

    /**
     * Walks the traced cells from index 2, so the first cell is never tested. At the first cell
     * with tile 9 or more, it moves the body out of that cell and returns true. It returns false
     * when no such cell exists.
     */
    private boolean snapToFreeCell(final int[] cells, final boolean bothAxes, final boolean applyX, final boolean applyY) {
        for (int i = 2; i <= cells[0]; ++i) {
            final int cellX = cells[i] >> 16;
            final int cellY = cells[i] & 0xFFFF;
            final int tileAt = Resources.tileAt(cellX, cellY);
            if (tileAt >= 9) {
                int newX = cellX * 20;
                int newY = cellY * 20;
                // A solid tile on a single-axis snap centres on the cell, 10 pixels in. X keeps
                // posX unless applyY is set.
                if (isSlopeOrClimb(tileAt) && !bothAxes) {
                    if (!applyY) {
                        newX = this.posX;
                    }
                    else {
                        newX += 10;
                    }
                    newY += 10;
                }
                else {
                    int margin = 0;
                    if (isSlopeOrClimb(cellTypeAt(this.targetX, this.targetY))) {
                        margin = 20;
                    }
                    // Otherwise an edge is placed just inside the cell boundary. Example: cellX 5
                    // puts the right edge at 101, or the left edge at 118. If the target cell is
                    // solid, margin moves these a whole cell, to 121 or 98.
                    newX = ((this.posX >= this.targetX) ? (newX + margin + 1 + (this.posX - this.bounds[2])) : (newX + 20 - margin - 2 + (this.posX - this.bounds[0])));
                    // Vertically, the bottom edge goes to cellY*20+1. For a two-axis snap moving
                    // the other way, the top edge goes to cellY*20+18 instead.
                    newY = (bothAxes ? ((this.posY >= this.targetY) ? (newY + 1 + (this.posY - this.bounds[3])) : (newY + 20 - 2 + (this.posY - this.bounds[1]))) : (newY + 1 + (this.posY - this.bounds[3])));
                }
                if (applyX) {
                    this.setX(newX);
                    // This field holds posX shifted left by 8 and is rewritten whenever X is set
                    // here. The same holds for flags with posY.
                    this.fixedX = this.posX << 8;
                }
                if (applyY) {
                    this.setY(newY);
                    this.fixedY = this.posY << 8;
                }
                return true;
            }
        }
        return false;
    }
}
