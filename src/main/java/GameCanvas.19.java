import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// This file is one excerpt of a larger class. It holds the state-dispatch and
// per-sprite behaviour handlers, plus the shared fields they read and write.
// Members the excerpt calls but that are declared in other parts of the class:
//   static void markFlag(int, int)
//   static void addOffsetEntry(int, int, int)
//   static boolean isInRange(int, int, int)
//   static boolean isBlocked(int, int)
//   static GameCanvas findById(int)
//   void snapToTop(int[])
//   boolean hasBit(int)
//   int addFlags(int)
//   void addFlag(int)
//   void resolveCollision(boolean, boolean, boolean, int)
//   void handleEvent(int, int, int, int, GameCanvas)
//   boolean containsPoint(int, int, int[])
//   boolean overlaps(int[], int[])
//   int[] buildCells(int)
//   boolean moveTo(int, int)
//   boolean moveRow(int)
//   void moveVertical(int)
//   void pushPlayer(boolean, boolean)
//   void setFrame(int)
//   void setFrameOrKeep(int, int)
//   void flushPendingKey()
//   int getX()
//   int getY()
//   int getCenterX()
//   int getCenterY()
//   int getDirection()
//   boolean hasTarget(GameCanvas)
//   boolean matchesActions(int[])
//   boolean isLastFrame()
//   boolean overlapsTile()
//   boolean isReady()
//   boolean isAtLeft()
//   boolean isAtRight()
//   GameCanvas findTarget()
//   GameCanvas getLinked()
//   void setLink(GameCanvas)
//   void setTarget(GameCanvas)
//   void setAnchorX(int)
//   void resetMotion()
//   void stopMotion()
//   void snapBack()
//   void launch()
final class GameCanvas extends Canvas implements Updatable, Drawable,
        ScreenConfig, Drawable2, Controllable, Runnable {






    private boolean isFrozen()
    {
        // This is true if either top flag, 0x20000000 or 0x10000000, is set.
        return hasParamFlag(0x20000000) || hasParamFlag(0x10000000);
    }

    private int handleKind23(int stateId, int key, int dir) {
        // Ids -4 and 11 are handled before the jumpTable lookup, so every kind takes this path and
        // the per-kind cases never see these ids.
        if(stateId == -4) {
            setKindFlag(kind, 4);
            setKindFlag(kind, 13);
            addOffsetEntry(kind, 0, 2);
            return 1;
        }
        if(stateId == 11) {
            snapToTop(bounds);
            return 1;
        }
        // params[6] must be a valid index into jumpTable. The value found picks the behaviour
        // kind. Returning -1 means this kind does not handle the id, and returning 1 means it was
        // handled.
        switch(jumpTable[this.params[6]]) {
            case -1:
                switch(stateId) {
                    case -4:
                        setKindFlag(kind, 4);
                        break;
                    case -2:
                    case -1:
                    case 3:
                        break;
                    case 0:
                        switch(phase) {
                            case 0:
                                if(hasParamFlag(2) && (blockedLeft || boostLeft || altHeld) && getLinkedB() == player && player.phase == 16) {
                                    // -5376 is -21 << 8, in the same 8-bit fixed-point units that
                                    // params[11] << 8 uses elsewhere.
                                    player.velocityY = -5376;
                                }
                                if(hasParamFlag(16) && getLinkedB() != null && getLinkedB() == player) {
                                    if(!boostLeft && !altHeld && !blockedLeft) {
                                        // With no vertical input, the linked player sinks 1 unit
                                        // on every 2nd frame. Any horizontal or button input slows
                                        // the sink to every 4th frame and also re-checks the
                                        // horizontal span.
                                        if(!aPressed && !bPressed && !actionA && !upHeld) {
                                            if(subFrame % 2 == 0)
                                                player.setY(player.posY + 1);
                                        } else {
                                            if(subFrame % 4 == 0)
                                                player.setY(player.posY + 1);
                                            if(!isBetween(player.posX, bounds[0], bounds[2]))
                                                resolveCollision(true, hasParamFlag(8), hasParamFlag(4), 0);
                                        }
                                        // After the player drops below the bottom edge, it is
                                        // moved to fixed coordinates and the link is cleared on
                                        // both sides.
                                        if(player.posY > bounds[3]) {
                                            player.moveTo(131072, 204);
                                            setLinkedB(null);
                                            player.setLinkedA(null);
                                        }
                                        return 1;
                                    }
                                    resolveCollision(true, hasParamFlag(8), hasParamFlag(4), 0);
                                    return 1;
                                }
                                resolveCollision(true, hasParamFlag(8), hasParamFlag(4), 0);
                                return 1;
                            default:
                                return 1;
                        }
                    case 8:
                        // bounds is stored as {left, top, right, bottom}, built from an x, y,
                        // width, height block in params[7..10]. For example, 10, 20, 30, 40 gives
                        // {10, 20, 40, 60}.
                        bounds[0] = params[7];
                        bounds[1] = params[8];
                        bounds[2] = params[7] + params[9];
                        bounds[3] = params[8] + params[10];
                        break;
                    default:
                        return -1;
                }
                return 1;
            case 3:
                switch(this.params[3]) {
                    case 9:
                        return handleStunned(stateId);
                    case 31:
                        return gameOver(stateId);
                    default:
                        return -1;
                }
            case 11:
                switch(this.params[3]) {
                    case 88: /* switch state machine */
                        switch(stateId) {
                            case -2:
                            case -1:
                            case 0:
                            case 3:
                                return 1;
                            default:
                                return -1;
                        }
                    case 114:
                        switch(stateId) {
                            case -2:
                            case -1:
                                break;
                            case 0:
                                switch(phase) {
                                    case 0:
                                        // The row advances only while the player is in state 3 or
                                        // 29 and its cells overlap bounds. pushPlayer runs every
                                        // tick whether or not that holds.
                                        if((player.phase == 3 || player.phase == 29) &&
                                            intersects(bounds, player.buildCells(1))) {
                                            setRow(1);
                                        }
                                        pushPlayer(false, false);
                                        break;
                                    case 1:
                                        pushPlayer(false, false);
                                        break;
                                    case 2:
                                        resolveCollision(true, false, false, 0);
                                        // Entry needs a distance strictly under 15, but state 4
                                        // stays while the distance is at most 15. A player
                                        // standing exactly 15 away therefore keeps the current
                                        // state and does not flip between the two.
                                        if(getLinkedB() != null && Math.abs(player.posX - centerX()) < 15)
                                            setRow(4);
                                        break;
                                    case 4:
                                        resolveCollision(true, false, false, 0);
                                        if((getLinkedB() != null) && (Math.abs(player.posX - centerX()) <= 15)) {
                                            // Inside the range, state 3 is entered only after more
                                            // than 10 frames. Leaving the range falls back to
                                            // state 2 at once.
                                            if(subFrame > 10)
                                                setRow(3);
                                            break;
                                        }
                                        setRow(2);
                                        break;
                                    default:
                                        break;
                                }
                                flushPendingKey();
                                break;
                            case 3:
                                switch(phase) {
                                    case 0:
                                        setFrame(114);
                                        break;
                                    case 1:
                                        playWithToken(99, 2);
                                        Resources.playSound(40);
                                        break;
                                    case 2:
                                        setFrame(101);
                                        break;
                                    case 3:
                                        playWithToken(100, 5);
                                        Resources.playSound(40);
                                        // The player is released only if it is this sprite's
                                        // target. The link is cleared in every case.
                                        if(getLinkedB() == player) {
                                            player.setLinkedA(null);
                                            player.setX(centerX());
                                            player.clearVelocityAndFrame();
                                        }
                                        setLinkedB(null);
                                        break;
                                    case 4:
                                        setFrame(102);
                                        break;
                                    case 5:
                                        markLanded();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                return -1;
                        }
                        return 1;
                    default:
                        switch(stateId) {
                            case -2:
                            case -1:
                                // Only a non-negative params[7] resolves targets[0]. The state 0,
                                // 1 and 2 handlers read targets[0].bounds without a null check, so
                                // this kind needs a valid id there.
                                if(params[7] >= 0)
                                    targets[0] = findById(params[7]);
                                break;
                            case 0:
                                switch(phase) {
                                    case 0:
                                        setY(targets[0].bounds[1] + 14);
                                        // Collision is skipped while the player is in state 21 or
                                        // 22.
                                        if(player.phase != 21 && player.phase != 22)
                                            resolveCollision(true, false, false, 0);
                                        if(getLinkedB() == player)
                                            setRow(1);
                                        break;
                                    case 1:
                                        if(player.phase != 21 && player.phase != 22)
                                            resolveCollision(true, false, false, 0);
                                        // State 1 waits until posY is at least 30 below the
                                        // target's top, or until the target is lost. State 2 then
                                        // runs until posY is back within 14 of that top. This
                                        // matches the height that state 0 moves to.
                                        if(posY < targets[0].bounds[1] + 30 && getLinkedB() != null)
                                            break;
                                        setRow(2);
                                        break;
                                    case 2:
                                        if(posY <= targets[0].bounds[1] + 14)
                                            setRow(0);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 3:
                                switch(phase) {
                                    case 0:
                                        clearVelocityYAndTimer();
                                        break;
                                    case 1:
                                        // 128 is 0.5 and -256 is -1.0 in 8-bit fixed point.
                                        velocityY = 128;
                                        break;
                                    case 2:
                                        velocityY = -256;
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
            case 12:
                return gameOver(stateId);
            case 23:
            case 36:
            case 57:
                switch(stateId) {
                    case -2:
                    case -1:
                        if(params[12] >= 0)
                            targets[0] = findById(params[12]);
                        if(targets[0] != null)
                            setDirectionFlag(0x01000000);
                        break;
                    case 0:
                        // Each of bits 512, 1024, 2048 and 4096 enables one side. The player must
                        // be on that side of posX or posY and also within this sprite's span on
                        // the other axis before event 2006 is sent.
                        if(overlapsWith(player) && ((hasParamFlag(512) && player.posY < posY && isBetween(player.centerX(), bounds[0], bounds[2]))
                                || (hasParamFlag(1024) && player.posY > posY && isBetween(player.centerX(), bounds[0], bounds[2]))
                                || (hasParamFlag(2048) && player.posX < posX && isBetween(player.centerY(), bounds[1], bounds[3]))
                                || (hasParamFlag(4096) && player.posX > posX && isBetween(player.centerY(), bounds[1], bounds[3]))))
                            player.handleEvent(2006, 64, 0, 0, this);
                        resolveCollision(true, hasParamFlag(8), hasParamFlag(4), 0);
                        switch(phase) {
                            case 0:
                                // When bit 128 is set, this state waits for a target to appear.
                                // Otherwise it advances on the first tick.
                                if(hasParamFlag(128)) {
                                    if(getLinkedB() != null)
                                        setRow(1);
                                } else {
                                    setRow(1);
                                }
                                break;
                            case 1:
                                if(hasParamFlag(32)) {
                                    // In bit-32 mode params[7] and params[9] give the horizontal
                                    // span, and params[8] and params[10] are the waits read in
                                    // state 2. In bit-64 mode the roles swap: params[8] and
                                    // params[10] give the span, and params[7] and params[9] are
                                    // the waits. Bit 32 is tested first, so it wins when both bits
                                    // are set.
                                    if(posX < params[1] + params[7] || posX > params[1] + params[7] + params[9])
                                        setRow(2);
                                } else if(hasParamFlag(64)) {
                                    if(posY < params[2] + params[8] || posY > params[2] + params[8] + params[10])
                                        setRow(2);
                                }
                                break;
                            case 2:
                                if(hasParamFlag(32)) {
                                    if(posX < params[1] + params[7]) {
                                        // The wait used depends on which end of the span was
                                        // overrun. A negative wait means this sprite never leaves
                                        // state 2 from that end.
                                        if(params[8] >= 0 && subTimer > params[8])
                                            setRow(1);
                                    } else if(posX > params[1] + params[7] + params[9]) {
                                        if(params[10] >= 0 && subTimer > params[10])
                                            setRow(1);
                                    }
                                } else if(hasParamFlag(64)) {
                                    if(posY < params[2] + params[8]) {
                                        if(params[7] >= 0 && subTimer > params[7])
                                            setRow(1);
                                    } else if(posY > params[2] + params[8] + params[10]) {
                                        if(params[9] >= 0 && subTimer > params[9])
                                            setRow(1);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        switch(phase) {
                            case 1:
                                if(this.hasParamFlag(32)) {
                                    // Speeds carry 8 fractional bits, so params[11] = 3 gives 768.
                                    // Direction 0 keeps the sign of params[11]. Any other
                                    // direction ignores that sign and heads back toward the span
                                    // start, params[1] + params[7].
                                    if(this.getDirtyMask() == 0)
                                        velocityX = this.params[11] << 8;
                                    else if(posX > params[1] + params[7])
                                        velocityX = -Math.abs(params[11] << 8);
                                    else velocityX = Math.abs(params[11] << 8);
                                } else if(this.hasParamFlag(64)) {
                                    int direction = this.getDirtyMask();
                                    if(direction == 0)
                                        velocityY = this.params[11] << 8;
                                    else if(posY > params[2] + params[8])
                                        velocityY = -Math.abs(params[11] << 8);
                                    else velocityY = Math.abs(params[11] << 8);
                                }
                                break;
                            case 2:
                                clearMotion();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 13:
                        // This returns 0 only when the actions do not match and the player is
                        // outside targets[0]'s bounds, or there is no targets[0]. Every other case
                        // returns 1.
                        if(!checkBoundsAgainst(viewRect) && ((this.targets[0] == null) || !pointInside(player.posX, player.posY, this.targets[0].bounds)))
                            return 0;
                        return 1;
                    default:
                        return -1;
                }
                return 1;
            case 42:
                switch(stateId) {
                    case -4:
                        setKindFlag(kind, 4);
                        break;
                    case -2:
                    case -1:
                        break;
                    case 0:
                        if(jumpTable[params[6]] == 42) {
                            if(phase != 1 && phase != 0)
                                this.resolveCollision(false, false, false, 0);
                            else
                                this.resolveCollision(true, false, false, 0);
                        } else {
                            this.resolveCollision(true, false, false, 0);
                        }
                        switch(phase) {
                            case 0:
                                // The next row comes from params[3] + 1, so the record chooses
                                // which state follows state 0. Bit 0x80 waits for a target.
                                // Without it, the sprite waits for more than params[9] frames.
                                if(hasParamFlag(0x80)) {
                                    if(getLinkedB() != null)
                                        setRow(params[3] + 1);
                                } else if(subTimer > params[9])
                                    setRow(params[3] + 1);
                                break;
                            case 1:
                                // Bit 0x1 holds the sprite in states 1 and 3 even after their
                                // waits of params[7] and params[8] have passed.
                                if(subTimer > params[7] && !hasParamFlag(0x1)) {
                                    if(jumpTable[params[6]] == 42)
                                        setRow(5);
                                    else
                                        setRow(2);
                                }
                                break;
                            case 3:
                                if(subTimer > params[8] && !hasParamFlag(0x1))
                                    setRow(4);
                                break;
                            case 5:
                                resolveCollision(true, false, false, 0);
                                break;
                            default:
                                break;
                        }
                        flushPendingKey();
                        break;
                    case 3:
                        switch(phase) {
                            case 1:
                                setFrame(0);
                                break;
                            case 2:
                                playWithToken(1, 3);
                                break;
                            case 3:
                                setFrame(2);
                                break;
                            case 4:
                                playWithToken(3, 1);
                                break;
                            case 5:
                                playWithToken(4, 2);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 13:
                        if(!this.checkBoundsAgainst(viewRect))
                            return 0;
                        break;
                    default:
                        return -1;
                }
                return 1;
            case 44: /* stunned */
                return handleStunned(stateId);
            default:
                return -1;
        }
    }

    private int handleStunned(int stateId) {
        switch(stateId) {
            case -2:
            case -1:
                // A negative id leaves that slot unresolved. The 2004 handler skips null slots.
                if(params[7] >= 0)
                    targets[0] = findById(params[7]);
                if(params[8] >= 0)
                    targets[1] = findById(params[8]);
                setDirectionFlag(0x40000000);
                break;
            case 0:
                // A linked player has its motion reset when it reaches the left edge with bit
                // 0x2000 set, or the right edge with bit 0x4000 set. Those bits let the sprite
                // stop the player at its edges.
                if(player.getLinkedA() == this && ((hasParamFlag(0x2000) && player.bounds[0] <= bounds[0] && player.isFacingLeft()) || (hasParamFlag(0x4000) && player.bounds[2] >= bounds[2] && player.isFacingRight())))
                    player.clearVelocityAndFrame();
                switch(phase) {
                    case 0:
                        resolveCollision(true, false, false, 0);
                        break;
                    case 1:
                        // This releases the player only while it is linked to this sprite. It also
                        // moves the player to the same fixed coordinates used elsewhere.
                        if(getDispY() == 5 && player.getLinkedA() == this) {
                            setLinkedB(null);
                            player.setLinkedA(null);
                            player.moveTo(131072, 204);
                        }
                        flushPendingKey();
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch(phase) {
                    case 0:
                        setFrame(params[3]);
                        break;
                    case 1:
                        // Kind 44 plays sound 33 in addition to sound 22, which every kind plays
                        // here.
                        if(jumpTable[params[6]] == 44) {
                            Resources.playSound(33);
                        }
                        playWithToken(getDispX() + 1, 2);
                        Resources.playSound(22);
                        break;
                    case 2:
                        markLanded();
                        break;
                    default:
                        break;
                }
                break;
            case 2004:
                // Java binds && tighter than ||, so this fires in two separate cases: the player
                // is linked to this sprite and nothing blocks the point 10 below the player, or
                // bit 256 is set and overlapsTile() holds. Either way, each resolved linked target
                // is also given moveRow(1).
                if(player.getLinkedA() != null && player.getLinkedA() == this && !isSolidCell(player.posX, player.posY + 10)
                        || hasParamFlag(256) && isFull()) {
                    setRow(1);
                    if(targets[0] != null)
                        targets[0].setRow(1);
                    if(targets[1] != null)
                        targets[1].setRow(1);
                }
                break;
            default:
                return -1;
        }
        return 1;
    }

    private int gameOver(int eventType) {
        switch (eventType) {
        case -2:
        case -1:
            // 1073741824 is 0x40000000, the same flag that handleStunned sets during setup.
            setDirectionFlag(1073741824);
            break;
        case 0:
            switch (this.phase) {
            case 0:
                resolveCollision(true, false, hasParamFlag(0x4), 0);
                if ((getLinkedB() != null) && (getLinkedB() == player)) {
                    setRow(1);
                }
                break;
            case 1:
                resolveCollision(true, false, hasParamFlag(0x4), 0);
                if (subFrame >= 50) {
                    setRow(2);
                }
                // Both moveRow(2) and moveRow(0) can be called in one tick. The kind-12, params[3]
                // == 24 check runs second.
                if (jumpTable[params[6]] == 12 && params[3] == 24 && getLinkedB() == null) {
                    setRow(0);
                }
                break;
            case 2:
                // Collision is resolved only during the first 6 frames of state 2, from animFrame2
                // 0 through 5.
                if (this.subFrame <= 5) {
                    this.resolveCollision(true, false, hasParamFlag(0x4), 0);
                }
                if (isLastFrame()) {
                    // On the last frame, kind 12 with params[3] == 24, or any sprite with bit
                    // 0x8000, calls launch(). All others get flag 64 instead.
                    if ((jumpTable[params[6]] == 12 && params[3] == 24) || hasParamFlag(0x8000))
                        markLanded();
                    else
                        this.setDirectionFlag(64);
                }
                if (subFrame >= 50) {
                    setRow(3);
                }
                break;
            default:
                break;
            }
            flushPendingKey();
            break;
        case 3:
            switch (this.phase) {
            case 0:
                setFrame(this.params[3]);
                break;
            case 1:
                setFrame(getDispX() + 1);
                break;
            case 2:
                setFrame(getDispX() + 1);
                Resources.playSound(22);
                break;
            case 3:
                clearDirectionFlag(64);
                playWithToken(getDispX() + 1, 0);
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

    private int handleKind24(int optId) {
        switch (optId) {
        case -4:
            addOffsetEntry(kind, 0, 3);
            break;
        case -2:
        case -1: {
            // In this handler params[6] is read as an id, not as the jumpTable index that
            // dispatchState uses. The state handlers dereference all three targets without null
            // checks, so params[6], params[7] and params[8] must all be non-negative.
            if (params[6] >= 0)
                targets[0] = findById(this.params[6]);
            if (this.params[7] >= 0) {
                targets[1] = findById(this.params[7]);
            }
            if (this.params[8] >= 0) {
                targets[2] = findById(this.params[8]);
            }
            setDirectionFlag(1073741824);
            break;
        }
        case 0:
            switch (phase) {
            case 0:
                // Checks run in priority order: targets[0] holding the player, then targets[1]
                // holding the player, then targets[2] in state 1.
                if (this.targets[0].getLinkedB() == player) {
                    setRow(1);
                } else if (this.targets[1].getLinkedB() == player) {
                    setRow(2);
                    player.prepareSpawn();
                    player.moveTo(131072, 201);
                } else if (this.targets[2].phase == 1) {
                    setRow(3);
                }
                break;
            case 1:
                if (targets[1].getLinkedB() == player) {
                    setRow(2);
                    player.prepareSpawn();
                    player.moveTo(131072, 201);
                } else if (this.targets[0].getLinkedB() != player) {
                    setRow(0);
                }
                break;
            case 2:
                if (isLastFrame()) {
                    setRow(0);
                }
                break;
            case 3:
                if (this.targets[0].getLinkedB() == player) {
                    setRow(1);
                } else if (this.targets[2].phase != 1) {
                    setRow(0);
                }
                break;
            default:
                break;
            }
            flushPendingKey();
            break;
        case 3:
            switch (phase) {
            case 0:
                setFrame(0);
                break;
            case 1:
                setFrame(2);
                break;
            case 2:
                playWithToken(1, 0);
                Resources.playSound(11);
                break;
            case 3:
                setFrame(3);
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

}
