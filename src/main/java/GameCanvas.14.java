import javax.microedition.lcdui.Canvas;

final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {

    // Lets the hero land on, hang from or be pushed by this platform actor.
    private void resolveCollision(boolean canStand, boolean canGrab, boolean canPush, int extra) {
        GameCanvas hero = player;
        boolean riding = getLinkedB() == hero;
        int heroState = hero.phase;
        if (riding) {
            // A rider is carried by the platform's horizontal movement this frame. For example,
            // anchorX 100 and posX 104 move a hero at 50 to 54.
            hero.setX(posX - targetX + hero.posX);
        }
        if (!riding) {
            boolean landed = false;
            boolean grabbed = false;
            boolean pushed = false;
            // hitRect is a shared static scratch array; here it holds the bottom 20 units of the
            // hero, and it is overwritten again below for the grab area.
            int[] top = tmpRect;
            top[0] = hero.bounds[0];
            top[1] = hero.bounds[3] - 20;
            top[2] = hero.bounds[2];
            top[3] = hero.bounds[3];
            if (!inRange(hero.posX, bounds[0], bounds[2])) {
                canStand = false;
            }
            if (canStand && !hero.isFleeingFrom(heroState)) {
                // Landing needs the platform's top edge to fall inside that bottom strip.
                boolean hit = intersects(top, bounds) && bounds[1] >= top[1] && bounds[1] <= top[3];
                int fall = player.accelY;
                // a fast fall may pass through the top edge between frames, so test the movement path as well
                boolean fast = !(fall < 19 << 8 && player.posY - player.targetY < 19);
                if (fast && !hit) {
                    if (Resources.sweep(player.targetX, player.targetY, player.posX, player.posY,
                            bounds[0], bounds[1], bounds[2], bounds[1]) == 1) {
                        hit = true;
                    } else if (targetY > posY && Resources.sweep(player.targetX, player.targetY,
                            player.posX, player.posY, bounds[0], targetY + bounds[1] - posY, bounds[2],
                            targetY + bounds[1] - posY) == 1) {
                        hit = true;
                    }
                }
                landed = hit;
            }
            if (!landed) {
                int[] area = tmpRect;
                // The grab area widens the hero by 10 on each side and 20 above and below.
                area[0] = hero.bounds[0] - 10;
                area[1] = hero.bounds[1] - 20;
                area[2] = hero.bounds[2] + 10;
                area[3] = hero.bounds[3] + 20;
                // A grab needs the hero to have non-zero accelY2 or to be in a platform-ignoring
                // state, and to face the edge it is beside.
                if (canGrab && (hero.velocityX != 0 || hero.isFleeingFrom(heroState)) && intersects(area, bounds)
                        && bounds[1] >= area[1] && bounds[1] <= area[3]
                        && (hero.isFacingRight() && hero.posX < bounds[0] || hero.isFacingLeft() && hero.posX > bounds[2])) {
                    grabbed = true;
                }
            }
            if (!landed && !grabbed) {
                pushed = canPush;
            }
            // While the hero is in state 5 (set by a grab below), it can only land on the platform
            // it already holds.
            if (hero == player && hero.phase == 5 && hero.getLinkedA() != this) {
                landed = false;
            }
            if (landed) {
                setLinkedB(hero);
                hero.setLinkedA(this);
                if (hero == player && player.kind != 4) {
                    if (hero.phase == 204) {
                        hero.moveTo(0, 4);
                    } else if (hero.phase == 9) {
                        hero.moveTo(0, 0);
                    } else if (!inRange(hero.phase, 6, 7)) {
                        if (!upHeld && !actionA || hero.phase == 29) {
                            if (hero.phase != 3 && hero.phase != 29) {
                                hero.moveTo(0, 0);
                            }
                        } else {
                            hero.moveTo(0, 1);
                        }
                    }
                }
                // Puts the hero's bottom 3 units below the platform top. For example, posY 200,
                // bottom 210 and top 150 give posY 143, so the bottom becomes 153.
                hero.setY(hero.posY - hero.bounds[3] + bounds[1] + 3);
            } else if (grabbed) {
                // The previous platform is kept so the link can be undone if the hero refuses
                // state 5.
                GameCanvas previous = hero.getLinkedA();
                setLinkedB(hero);
                hero.setLinkedA(this);
                if (hero.moveTo(0, 5)) {
                    hero.clearMotion();
                    // Places the hero one unit inside the edge it faces.
                    hero.setX(hero.isFacingRight() ? bounds[0] + 1 : bounds[2] - 1);
                    hero.shiftY(bounds[1] + 1, hero.bounds[3]);
                } else {
                    setLinkedB(null);
                    hero.setLinkedA(previous);
                }
            } else if (pushed) {
                // A type 23 actor whose enemy type is also 23 and which has bit 32 set resolves
                // the overlap on both sides.
                if (kind == 23 && jumpTable[this.params[6]] == 23 && hasParamFlag(32)) {
                    pushPlayer(false, true);
                } else {
                    pushPlayer(false, false);
                }
            }
        } else {
            if (hero.isFleeingFrom(heroState)) {
                canStand = false;
            }
            if (hero == player) {
                if (hero.kind == 8) {
                    // Hero record 4... no, record 8 gets a 10 unit margin past either edge before
                    // it drops off.
                    if (!inRange(hero.posX, bounds[0] - 10, bounds[2] + 10)) {
                        canStand = false;
                    }
                } else if (!inRange(hero.posX, bounds[0], bounds[2])) {
                    canStand = false;
                }
            } else if (!inRange(hero.posX, bounds[0], bounds[2])) {
                canStand = false;
            }
            boolean overlapping = intersects(hero.bounds, bounds);
            boolean hanging = (hero.phase == 5 || hero.getDirtyMask() == 5 && hero.subFrame <= 1 && hero.bounds[3] >= bounds[1])
                    & (hero.getLinkedA() == this);
            boolean movedDown;
            // If the platform's y increased this frame, the hero still counts as riding when it
            // overlaps the platform's bounds shifted back to last frame's position in
            // boundsBufferA. Without this, a platform moving down would leave its rider behind for
            // a frame. This check is skipped when moveFlags is 131072.
            if (movedDown = hero.flags2 != 131072 && posY - targetY > 0) {
                System.arraycopy(bounds, 0, bounds2, 0, 4);
                bounds2[1] -= posY - targetY;
                movedDown &= intersects(hero.bounds, bounds2);
            }
            // The link is released unless the hero may stand here and either overlaps, was left
            // behind by the downward movement, or is hanging from this platform.
            if (!canStand || !overlapping && !movedDown && !hanging) {
                setLinkedB(null);
                if (hero.getLinkedA() == this) {
                    hero.setLinkedA(null);
                }
            } else {
                if (hero.getLinkedA() == null) {
                    hero.setLinkedA(this);
                    setLinkedB(hero);
                    // The state is only reset when the hero is not moving up.
                    if (hero.velocityY >= 0 && hero == player) {
                        hero.moveTo(0, 0);
                    }
                }
                if (!hero.isFleeingFrom(heroState)) {
                    if (hero.phase != 5) {
                        hero.setY(hero.posY - hero.bounds[3] + bounds[1] + 3);
                    } else if (targetY != posY) {
                        hero.setY(hero.posY + posY - targetY);
                        if (hero.bounds[3] < bounds[1] + 3) {
                            hero.setY(hero.posY - hero.bounds[3] + bounds[1] + 3);
                        }
                    }
                }
            }
        }
        // When the hero is not on this platform, its top is offered as a ground level.
        if (hero.getLinkedA() != this) {
            snapToTop(bounds);
        }
    }

    // Records the top of the given bounds as the hero's ground level when no solid tile lies in between.
    private void snapToTop(int[] area) {
        // Only applies when the hero is within the platform's width and between 160 units above
        // and 3 units below its top.
        if (inRange(player.posX, area[0], area[2]) && player.posY <= area[1] + 3 && player.posY >= area[1] - 160) {
            boolean blocked = false;
            // traceCells returns the count at index 0, then cells packed as x << 16 | y.
            int[] cells = lineCells(player.posX, player.posY, player.posX, area[1]);
            for (int k = 1; k <= cells[0]; k++) {
                int cellX = cells[k] >> 16;
                int cellY = cells[k] & 0xffff;
                if (Resources.tileAt(cellX, cellY) >= 20) {
                    blocked = true;
                    break;
                }
            }
            // -86065491 marks an unset value
            if (!blocked && (player.counters[9] == -86065491 || player.counters[9] > area[1])) {
                player.counters[9] = area[1] + 3;
            }
        }
    }

    // Separates the hero and this actor horizontally, or vertically when the hero hits its underside.
    private void pushPlayer(boolean moveSelf, boolean resolveBoth) {
        int[] area = this.bounds;
        int center = centerXOf(area);
        int heroCenter = player.bounds[0] + player.bounds[2] >> 1;
        // A zero-width actor never pushes.
        if (area[0] != area[2] && intersects(area, player.bounds)) {
            // When the hero lies fully within the actor's width and came from below its bottom
            // edge, it is put just under the bottom and its vertical speed is cleared.
            if (player.bounds[0] >= area[0] && player.bounds[2] <= area[2]
                    && player.targetY + player.bounds[1] - player.bounds[3] > area[3]) {
                player.shiftY(area[3] + 1, player.bounds[1]);
                player.velocityY = 0;
            } else if (!moveSelf) {
                if (heroCenter > center && (player.targetX == player.posX || player.targetX > area[0] + 1)
                        || player.accelX <= 0) {
                    if ((heroCenter >= center || player.targetX != player.posX && player.targetX >= area[2] - 1)
                            && player.accelX < 0) {
                        player.setX(player.posX + (area[2] - player.bounds[0]));
                        // Tiles are 20 units wide and high. If the cell the hero is pushed into
                        // holds tile 9 or above and this actor's accelY2 points the same way, the
                        // actor returns to anchorX instead of pressing the hero into the wall.
                        int cellX = (player.bounds[2] + (area[2] - player.bounds[0])) / 20;
                        int cellY = player.bounds[1] / 20;
                        if (Resources.tileAt(cellX, cellY) >= 9 && velocityX > 0) {
                            setX(targetX);
                        }
                    }
                } else {
                    player.setX(player.posX - (player.bounds[2] - area[0]));
                    int cellX = (player.bounds[0] - (player.bounds[2] - area[0])) / 20;
                    int cellY = player.bounds[1] / 20;
                    if (Resources.tileAt(cellX, cellY) >= 9 && velocityX < 0) {
                        setX(targetX);
                    }
                }
            } else if (moveSelf) {
                if (heroCenter <= center) {
                    setX(posX + (player.bounds[2] - area[0]));
                } else {
                    setX(posX - (area[2] - player.bounds[0]));
                }
            }
            // A second pass moves whichever of the two is not blocked by a solid cell, so the
            // overlap is resolved even when the first push could not clear it.
            if (resolveBoth && intersects(area, player.bounds)) {
                if (heroCenter <= center) {
                    int cellX = (player.bounds[0] - (player.bounds[2] - area[0])) / 20;
                    int cellY = player.bounds[1] / 20;
                    if (Resources.tileAt(cellX, cellY) >= 9 && velocityX < 0) {
                        setX(posX + (player.bounds[2] - area[0]));
                    } else {
                        player.setX(player.posX - (player.bounds[2] - area[0]));
                    }
                } else if (heroCenter >= center) {
                    int cellX = (player.bounds[2] + (area[2] - player.bounds[0])) / 20;
                    int cellY = player.bounds[1] / 20;
                    if (Resources.tileAt(cellX, cellY) >= 9 && velocityX > 0) {
                        setX(posX - (area[2] - player.bounds[0]));
                    } else {
                        player.setX(player.posX + (area[2] - player.bounds[0]));
                    }
                }
            }
            // The hero's collision is refreshed after its position changes.
            player.updateCollision(player);
        }
    }

    private boolean isSpecialState() {
        if (kind != 12 && kind != 13 && kind != 35 && kind != 39 && kind != 52
                && kind != 54 && kind != 59 && kind != 62
                && kind != 70 && kind != 71 && kind != 73) {
            return false;
        }
        return true;
    }

    private boolean canAct() {
        if (!hasDirectionFlag(1048576) && !hasDirectionFlag(32) && !hasParamFlag(65536)) {
            return true;
        }
        return false;
    }

    private boolean tryStartCharge() {
        // A charge can only start for hero record 4 with no cooldown left. frameIndex2 is static,
        // so only one charge runs at a time.
        if (!hasParamFlag(131072) && player.kind == 4 && cooldown == 0) {
            frameIndex2 = 0;
            setParamFlag(131072);
            return true;
        }
        return false;
    }

    private void updateCharge() {
        if (hasParamFlag(131072)) {
            // The charge lasts 5 frames, and the value passed grows linearly from -accelY2 + 1024.
            // For example, accelY2 2048 gives step 204, so frame 0 passes -1024 and frame 4 passes
            // -208.
            int step = (player.velocityX - 1024) / 5;
            if (Resources.isEnabled()) {
                int recoilStep = (player.readCounter2() - 1024) / 5;
                player.setCounter0(1);
                player.setCounter4(-player.readCounter2() + frameIndex2 * recoilStep + 1024);
            } else {
                player.writeOffset(-player.velocityX + frameIndex2 * step + 1024, 0);
            }
            if (++frameIndex2 >= 5) {
                frameIndex2 = 0;
                clearParamFlag(131072);
            }
        }
    }

    private int handleKind3(int event) {
        switch (event) {
            case -2:
            case -1:
                if (Resources.difficulty == 1) {
                    if (hasParamFlag(16)) {
                        markLanded();
                    }
                    break;
                }
                if (Resources.difficulty == 0 && hasParamFlag(32)) {
                    markLanded();
                }
                break;
            case 0:
                switch (phase) {
                    case 0:
                        if (intersects(bounds, player.bounds)) {
                            setRow(1);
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
                        setFrame(params[3]);
                        return 1;
                    case 1: {
                        Resources.playSound(15);
                        Resources.timerValue = 1000;
                        playWithToken(getDispX() + 1, 2);
                        // randomBytes layout: the shorts at 0, 2, 4, 8 and 10 hold the sprite
                        // state, hero x, hero y, facing and bit 1. Offset 6 is not written here.
                        Resources.writeShort(spriteData, 0, (short) spriteFlags);
                        Resources.writeShort(spriteData, 2, (short) player.posX);
                        Resources.writeShort(spriteData, 4, (short) player.posY);
                        Resources.writeShort(spriteData, 8, (short) player.readCounter9());
                        Resources.writeShort(spriteData, 10, (short) (player.hasDirectionFlag(1) ? 1 : 0));
                        GameCanvas curLink = actorList[0];
                        // Level data is written first, then every actor on list 0 whose
                        // spriteState is positive.
                        Resources.beginSave();
                        saveState();
                        for (; curLink != null; curLink = curLink.nextSprite) {
                            if (curLink.spriteFlags > 0) {
                                Resources.saveActor(curLink);
                            }
                        }
                        return 1;
                    }
                    case 2:
                        setFrame(getDispX() + 1);
                        return 1;
                    default:
                        return 1;
                }
            default:
                return -1;
        }
        return 1;
    }

    private static void saveState() {
        // saveBuffer layout: an int at 0, a flags byte at 6, an int at 7, lives at 11, facing as a
        // short at 12 and a counter byte at 14.
        Resources.writeInt(Resources.saveBuffer, 0, Resources.savedLevel);
        Resources.writeInt(Resources.saveBuffer, 7, Resources.unlockMask);
        Resources.writeByte(Resources.saveBuffer, 11, (byte) Resources.savedLives);
        Resources.writeByte(Resources.saveBuffer, 6, (byte) Resources.savedFlags);
        Resources.writeShort(Resources.saveBuffer, 12, (short) player.readCounter9());
        Resources.writeByte(Resources.saveBuffer, 14, (byte) Resources.savedCounter);
    }

    private static void loadState() {
        Resources.savedLevel = Resources.readShort(Resources.saveBuffer, 0);
        Resources.unlockMask = Resources.readShort(Resources.saveBuffer, 7);
        Resources.savedLives = Resources.readByte(Resources.saveBuffer, 11);
        Resources.savedCounter = Resources.readByte(Resources.saveBuffer, 14);
    }

    private Piece getCurrentPart() {
        switch (kind) {
            case 1:
                return Piece.getPiece(counters[0]);
            default:
                return Piece.getPiece(counters[0]);
        }
    }

    private int handleKind1(int event) {
        switch (event) {
            case -4:
                addOffsetEntry(kind, 1, 0);
                break;
            case -1: {
                counters[0] = Piece.allocate(param);
                GameCanvas first = findInLayer(params[4], 2);
                Piece.getPiece(counters[0]).attach(Piece.getPiece(first.counters[0]));
                GameCanvas current = first;
                GameCanvas next = findInLayer(first.params[4], 2);
                bounds = new int[4];
                // Bounds start inverted so the first min and max take the actor positions. The -1
                // start for the maxima relies on coordinates not being negative.
                bounds[0] = Integer.MAX_VALUE;
                bounds[2] = -1;
                bounds[1] = Integer.MAX_VALUE;
                bounds[3] = -1;
                // Walks the actors linked through params[4] in layer 2, falling back to layer 1,
                // and attaches each piece to the next. The walk stops when the next link is
                // negative or a part reports done.
                while (next.params[4] >= 0) {
                    boolean done;
                    if (done = current.getCurrentPart().isDone()) {
                        current = findInLayer(current.params[4], 2);
                    }
                    bounds[0] = Math.min(bounds[0], current.posX);
                    bounds[1] = Math.min(bounds[1], current.posY);
                    bounds[2] = Math.max(bounds[2], current.posX);
                    bounds[3] = Math.max(bounds[3], current.posY);
                    if (done) {
                        break;
                    }
                    current.getCurrentPart().attach(next.getCurrentPart());
                    current = next;
                    if ((next = findInLayer(next.params[4], 2)) == null) {
                        next = findInLayer(current.params[4], 1);
                    }
                }
                // The last current and next actors lie outside the loop's min and max, so they are
                // added here.
                bounds[0] = Math.min(bounds[0], current.posX);
                bounds[1] = Math.min(bounds[1], current.posY);
                bounds[2] = Math.max(bounds[2], current.posX);
                bounds[3] = Math.max(bounds[3], current.posY);
                bounds[0] = Math.min(bounds[0], next.posX);
                bounds[1] = Math.min(bounds[1], next.posY);
                bounds[2] = Math.max(bounds[2], next.posX);
                bounds[3] = Math.max(bounds[3], next.posY);
                if (hasDirectionFlag(2)) {
                    // Bit 2 widens the box by 20 horizontally and 80 vertically.
                    bounds[0] -= 20;
                    bounds[1] -= 80;
                    bounds[2] += 20;
                    bounds[3] += 80;
                }
                break;
            }
            case 1: {
                int layer = 0;
                for (Piece piece = getCurrentPart().next(); piece != null; piece = piece.next()) {
                    if (piece.hasParamFlag(1024)) {
                        // Each piece flagged 1024 starts a new draw layer for itself and the
                        // pieces after it.
                        layer++;
                    }
                    piece.draw(Resources.graphics, offsetX, offsetY, layer);
                }
                break;
            }
            default:
                return -1;
        }
        return 1;
    }

    private boolean isNear(GameCanvas other) {
        if (!pointInside(posX, posY, other.bounds) && !pointInside(targetX, targetY, other.bounds)
                && !rectIntersects(targetX, targetY, posX, posY, other.bounds)) {
            return false;
        }
        return true;
    }

    public final void activate() {
        handleAttackEvent(4096);
    }

    private void handleAttackEvent(int range) {
        Piece item;
        setRenderer(item = findNearestItem(0, range, true));
        setPosition(Resources.hitX, Resources.hitY);
        if (item != null) {
            // On a hit, the score from the search is kept in the hero's stateBuffer[6].
            player.counters[6] = globalCounter;
        }
    }

    private Piece findItem(int range) {
        return findNearestItem(0, range, true);
    }

    private Piece findNearestItem(int above, int below, boolean anyAngle) {
        GameCanvas actor = actorList[1];
        int bestDistance = Integer.MAX_VALUE;
        Piece best = null;
        int bestX = 0;
        int bestY = 0;
        int[] range = bounds2;
        // The search strip is 3 units wide around posX and runs from `above` units over posY to
        // `below` units under it.
        range[0] = posX - 1;
        range[2] = posX + 1;
        range[1] = posY - above;
        range[3] = posY + below;
        for (; actor != null; actor = actor.nextSprite) {
            Piece item;
            int distance;
            if (intersects(range, actor.bounds) && (item = actor.getCurrentPart().findItemIn(this, above, below)) != null
                    && (anyAngle || isPieceActive(item))
                    && (distance = approxDistance(Resources.hitX - posX, Resources.hitY - posY)) < bestDistance) {
                bestDistance = distance;
                best = item;
                bestX = Resources.hitX;
                bestY = Resources.hitY;
            }
        }
        // Each query leaves its hit point in the cursor, so the cursor is set back to the nearest
        // hit found.
        if (best != null) {
            Resources.hitX = bestX;
            Resources.hitY = bestY;
        }
        return best;
    }

    private Piece findItemHere() {
        return findItemInRange(posX, posY, targetX, targetY);
    }

    private Piece findItemInRange(int x1, int y1, int x2, int y2) {
        GameCanvas actor = actorList[1];
        GameCanvas holder = null;
        GameCanvas bestActor = null;
        for (; actor != null; actor = actor.nextSprite) {
            // First pass: find the actor whose piece chain holds soundPlayer, so the second pass
            // can tell findItemOnPath which actor holds it.
            if (isNear(actor)) {
                for (Piece piece = actor.getCurrentPart(); piece != null; piece = piece.next()) {
                    if (piece == dialogBox) {
                        holder = actor;
                        break;
                    }
                }
                if (holder != null) {
                    break;
                }
            }
        }
        GameCanvas candidate = actorList[1];
        int bestDistance = Integer.MAX_VALUE;
        Piece best = null;
        int bestX = 0;
        int bestY = 0;
        int bestScore = 0;
        for (; candidate != null; candidate = candidate.nextSprite) {
            Piece item;
            int distance;
            if (isNear(candidate) && (item = candidate.getCurrentPart().findItemOnPath(x1, y1, x2, y2, candidate == holder)) != null
                    && (distance = approxDistance(Resources.hitX - targetX, Resources.hitY - targetY)) < bestDistance) {
                bestDistance = distance;
                best = item;
                bestX = Resources.hitX;
                bestY = Resources.hitY;
                bestActor = candidate;
                bestScore = globalCounter;
            }
        }
        // lastScore is restored to the chosen hit's value, since later queries overwrite it.
        if (bestActor != null) {
            globalCounter = bestScore;
        }
        if (best != null) {
            Resources.hitX = bestX;
            Resources.hitY = bestY;
            if (!Resources.keepDanger) {
                Resources.dangerFlag = false;
            }
        }
        return best;
    }

    private static boolean isPieceActive(Piece item) {
        if (item != null) {
            int angle;
            // Accepts angles within 70 degrees either side of zero, scaled by angleScale / 360.
            // For example, with a scale of 360 the accepted angles are 0 to 69 and 291 to
            // angleMax.
            if ((angle = item.getAngle()) >= 0 && angle < 70 * Resources.turnUnits / 360) {
                return true;
            }
            if (angle <= Resources.turnUnits && angle > 290 * Resources.turnUnits / 360) {
                return true;
            }
        }
        return false;
    }

    private int handleKind2(int event) {
        switch (event) {
            case -4:
                addOffsetEntry(kind, 1, 0);
                break;
            case -1: {
                if (params[4] >= 0) {
                    GameCanvas linkTo;
                    // The link target is looked up in layer 2 first, then layer 1. A record 1
                    // target is skipped to the actor it links to.
                    if ((linkTo = findInLayer(params[4], 2)) == null) {
                        linkTo = findInLayer(params[4], 1);
                    }
                    if (linkTo.kind == 1) {
                        linkTo = findInLayer(linkTo.params[4], 2);
                    }
                    counters[0] = Piece.create(posX, posY, linkTo.posX, linkTo.posY, param, false);
                }
                break;
            }
            default:
                return -1;
        }
        return 1;
    }

    private void setSlot(GameCanvas actor) {
        targets[getTableB(kind, 5)] = actor;
    }

    private int targetSlot() {
        int index;
        // Records 520 and 31 always use slot 0. All others take their slot from table A.
        if (kind == 520) {
            index = 0;
        } else if (kind == 31) {
            index = 0;
        } else {
            index = getTableB(kind, 5);
        }
        return index;
    }

    private GameCanvas currentSlot() {
        return targets[targetSlot()];
    }
}
