import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Each instance is one actor: position, bounds as [left, top, right, bottom], state, child actors
 * and 8.8 fixed-point velocities. The static fields hold the shared world: actor lists, the hero,
 * key states and the current level.
 */
final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {

    /**
     * Handles events for a block actor. State 0 rests, carries kind 55 passengers in two child
     * slots and reports to the linked actor below. State 1 waits to leave it, and state 2 falls.
     */
    private int handleKind67(int event) {
        switch (event) {
            case -4:
                addOffsetEntry(this.kind, 0, 1);
                setKindFlag(this.kind, 4);
                setKindFlag(this.kind, 18);
                setKindDepth(this.kind, 62);
                break;
            case -2:
            case -1:
                if (params[6] >= 0) {
                    // attributes[6] holds an actor id, and a negative value means no link.
                    targets[0] = findById(params[6]);
                }
                break;
            case 0:
                switch (phase) {
                    case 0:
                        {
                            resolveCollision(true, false, false, 0);
                            boolean stacked = false;
                            // The list ends at its first null entry. Only the first block found
                            // above sets stacked.
                            for (int n = 0; n < activeActors.length && activeActors[n] != null; n++) {
                                GameCanvas other = activeActors[n];
                                // another block of the same kind lies on top of this one
                                if (!stacked && other.kind == 67 && other != this && other.posY < this.posY
                                        && Math.abs(other.posX - posX) < 20 && overlapsWith(other)) {
                                    setRow(1);
                                    stacked = true;
                                }
                                if (other.kind == 55 && other.phase != 3) {
                                    // A kind 55 actor whose top is within 20 of this block's
                                    // bottom while overlapping falls through to state 4. Every
                                    // other kind 55 actor goes through the carry logic, which
                                    // always ends in continue.
                                    if (Math.abs(other.bounds[1] - bounds[3]) >= 20 || !overlapsWith(other)) {
                                        GameCanvas passenger = other;
                                        boolean attached = false;
                                        boolean inside = true;
                                        // childSlotIndex gives the first of two passenger slots.
                                        // The first loop looks for this passenger among them. If
                                        // it is not there, the second loop takes the first empty
                                        // one. On a match, slot becomes the offset 0 or 1 within
                                        // the pair, and that offset is what attachChild receives.
                                        int slot = getTableB(this.kind, 18);
                                        for (int k = 0; k < 2; k++) {
                                            if (targets[slot + k] == passenger) {
                                                attached = true;
                                                slot = k;
                                                break;
                                            }
                                        }
                                        if (!attached) {
                                            for (int k = 0; k < 2; k++) {
                                                if (targets[slot + k] == null) {
                                                    slot = k;
                                                    break;
                                                }
                                            }
                                        } else {
                                            // carry the passenger along with the horizontal movement
                                            passenger.setX(posX - targetX + passenger.posX);
                                        }
                                        if (!attached) {
                                            boolean landed = false;
                                            // The landing strip is the passenger's lowest 20
                                            // units. The passenger lands only if the block's top
                                            // edge lies inside it. Example: passenger bottom 110
                                            // gives a strip of 90..110, and a block top of 100
                                            // qualifies.
                                            int[] rect = tmpRect;
                                            rect[0] = passenger.bounds[0];
                                            rect[1] = passenger.bounds[3] - 20;
                                            rect[2] = passenger.bounds[2];
                                            rect[3] = passenger.bounds[3];
                                            if (!inRange(passenger.posX, bounds[0], bounds[2])) {
                                                inside = false;
                                            }
                                            if (inside) {
                                                boolean touching = intersects(rect, bounds) && bounds[1] >= rect[1]
                                                        && bounds[1] <= rect[3];
                                                // fallDistance is in 8.8 fixed point, so 19 << 8 =
                                                // 4864 means 19 pixels. A passenger that has fallen
                                                // that far, or dropped 19 or more pixels this frame,
                                                // can pass the 20-unit landing strip in one frame.
                                                // For such a passenger, the path from (prevX, prevY)
                                                // to (x, y) is also tested against the block's top
                                                // edge.
                                                boolean falling = !(passenger.accelY < 19 << 8
                                                        && passenger.posY - passenger.targetY < 19);
                                                if (falling && !touching
                                                        && Resources.sweep(passenger.targetX, passenger.targetY,
                                                        passenger.posX, passenger.posY, bounds[0], bounds[1],
                                                        bounds[2], bounds[1]) == 1) {
                                                    touching = true;
                                                }
                                                landed = touching;
                                            }
                                            if (!landed) {
                                                // continue skips the Y snap below, so an actor that
                                                // did not land is not pulled onto the block.
                                                continue;
                                            }
                                            attachChild(passenger, slot);
                                            passenger.setLinkedA(this);
                                        } else {
                                            if (!inRange(passenger.posX, bounds[0], bounds[2])) {
                                                inside = false;
                                            }
                                            boolean overlapping = intersects(passenger.bounds, bounds);
                                            boolean rising;
                                            // y - prevY > 0 means the block moved toward larger y
                                            // this frame. tmpRect is the block's bounds with the
                                            // top pulled back by that distance, so a passenger
                                            // left just beyond the new top still counts as
                                            // carried. Example: moved 6 with top 200, so the test
                                            // runs from 194.
                                            if (rising = posY - targetY > 0) {
                                                System.arraycopy(bounds, 0, bounds2, 0, 4);
                                                bounds2[1] -= posY - targetY;
                                                rising &= intersects(passenger.bounds, bounds2);
                                            }
                                            // The passenger is dropped when it is horizontally
                                            // outside the block, or when it neither overlaps nor
                                            // touches the extended rectangle. The carrier is
                                            // cleared only if it is this block, so another
                                            // carrier's claim is left intact.
                                            if (!inside || !overlapping && !rising) {
                                                attachChild(null, slot);
                                                if (passenger.getLinkedA() == this) {
                                                    passenger.setLinkedA(null);
                                                }
                                                continue;
                                            }
                                            if (passenger.getLinkedA() == null) {
                                                passenger.setLinkedA(this);
                                                attachChild(passenger, slot);
                                            }
                                        }
                                        // This puts the passenger's bottom 3 units below the
                                        // block's top. Example: passenger y 100 with bottom 110,
                                        // block top 200, gives new y 193 and a bottom at 203.
                                        passenger.setY(passenger.posY - passenger.bounds[3] + bounds[1] + 3);
                                        continue;
                                    }
                                    other.setRow(4);
                                }
                            }
                            fillCells(cellBuffer, 1);
                            // scanRect[0] != scanRect[2] skips an empty-width scan area before the
                            // hero is tested against it.
                            if (Math.abs(player.bounds[1] - bounds[3]) < 20 && cellBuffer[0] != cellBuffer[2]
                                    && intersects(cellBuffer, player.bounds)) {
                                player.handleEvent(1018, 0, 0, 0, this);
                            }
                            if (targets[0] != null && overlapsWith(targets[0])) {
                                // This maps this block's x to one of the three cells of the block
                                // below. Example: left 0, width 60, x 45 gives 45 * 3 / 60 = 2. A
                                // stacked block writes null, so only the bottom block of a pile
                                // occupies a cell.
                                int column = (posX - targets[0].bounds[0]) * 3
                                        / (targets[0].bounds[2] - targets[0].bounds[0]);
                                targets[0].targets[column] = stacked ? null : this;
                                if (!stacked) {
                                    setFrame(4);
                                }
                            }
                            break;
                        }
                    case 1:
                        if (targets[0] != null && !overlapsWith(targets[0])) {
                            setRow(2);
                        }
                        break;
                    case 2:
                        stepFalling();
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
                    case 2:
                        playWithToken(2, 3);
                        break;
                    case 3:
                        markLanded();
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                break;
            case 18:
                return 201;
            case 1030:
                {
                    setDirectionFlag(65536);
                    setRow(1);
                    // launchSpeed is converted to 8.8 fixed point.
                    velocityY = clockMs << 8;
                    break;
                }
            case 1031:
                {
                    clearDirectionFlag(65536);
                    setRow(2);
                    break;
                }
            case 2020:
                {
                    setRow(2);
                    if (targets[0] != null) {
                        for (int n = 0; n < 3; n++) {
                            // This removes this block from the linked actor's three cells, so that
                            // actor no longer counts it.
                            if (targets[0].targets[n + 0] == this) {
                                targets[0].targets[n + 0] = null;
                                break;
                            }
                        }
                    }
                    break;
                }
            default:
                return -1;
        }
        // 1 means the event was handled, and -1 means it was not.
        return 1;
    }

    /**
     * Event -4 is never handled here and returns -1. Variant 27 runs the rope logic, and every
     * other variant runs the grab-and-hang logic that follows it.
     */
    private int handleKind69(int event, int arg1, int arg2) {
        if (event != -4) {
            switch (dirtyFlags[this.params[7]]) {
                case 27:
                    {
                        switch (event) {
                            case -2:
                            case -1:
                                {
                                    // snap the rope to the nearest solid tile column and row
                                    int scanX = posX - 20;
                                    // Facing left, the scan walks right from x - 20 in 20-unit
                                    // tile steps to the first solid column and snaps to that
                                    // tile's left edge. Otherwise it walks left and snaps to the
                                    // tile's last pixel. Example: scanX 47 gives 40 or 59.
                                    if (isFacingLeft()) {
                                        for (; scanX <= posX + 20 && !isBlocked(cellTypeAt(scanX, centerY())); scanX += 20) {}
                                        setX(scanX / 20 * 20);
                                    } else {
                                        for (scanX = posX + 20; scanX >= posX - 20 && !isBlocked(cellTypeAt(scanX, centerY())); scanX -= 20) {}
                                        setX(scanX / 20 * 20 + 20 - 1);
                                    }
                                    int scanY;
                                    // This scans upward from the centre while tiles are solid. y
                                    // becomes the last pixel row of the tile where the scan
                                    // stopped.
                                    for (scanY = centerY(); scanY >= posY - 20 && isBlocked(cellTypeAt(posX, scanY)); scanY -= 20) {}
                                    setY(scanY / 20 * 20 + 20 - 1);
                                    setDirectionFlag(1073741824);
                                    break;
                                }
                            case 0:
                                if (player.flags2 != 458752) {
                                    switch (phase) {
                                        case 0:
                                            {
                                                boolean touching = overlapsWith(player);
                                                boolean reaching = player.isFacingLeft() && player.bounds[0] < posX
                                                        | player.isFacingRight() && player.bounds[2] > posX;
                                                // The hero grabs only when airborne, reaching toward
                                                // the rope on its facing side, within the rope's
                                                // vertical span and not already in action 196608.
                                                if (touching && reaching && player.bounds[1] > bounds[1]
                                                        && player.bounds[3] < bounds[3]
                                                        && !player.isOnGround() && player.flags2 != 196608) {
                                                    setRow(2);
                                                    player.tryBeginAction();
                                                }
                                                break;
                                            }
                                        case 2:
                                            {
                                                // This is repeated every tick, so no other action
                                                // starts while the hero is on the rope.
                                                player.tryBeginAction();
                                                if (player.subFrame == 1
                                                        || player.animation.isFinished() && !player.hasDirectionFlag(536870912)) {
                                                    if (player.phase == 319) {
                                                        player.setFrame(147);
                                                        if (player.isFacingLeft()) {
                                                            player.shiftX(posX, player.bounds[2] - 1);
                                                        } else {
                                                            player.shiftX(posX, player.bounds[0] + 1);
                                                        }
                                                        // This keeps the hand anchor from rising above the
                                                        // rope's top.
                                                        if (centerYOf(player.buildCells(1)) < bounds[1]) {
                                                            player.shiftY(bounds[1], centerYOf(player.buildCells(1)));
                                                        }
                                                    }
                                                }
                                                if (player.phase == 318 && centerYOf(player.buildCells(1)) < bounds[1]) {
                                                    player.shiftY(bounds[1], centerYOf(player.buildCells(1)));
                                                }
                                                switch (player.phase) {
                                                    case 319:
                                                        {
                                                            int handY = centerYOf(player.buildCells(1));
                                                            // Keys are checked in order: up, then down, then a
                                                            // sideways jump only in the facing direction.
                                                            if (!facingLeft && !blockedLeft) {
                                                                if (!isGameOver && !blockedRight) {
                                                                    if (!actionA && !aPressed || !player.isFacingLeft()) {
                                                                        if (!upHeld && !bPressed || !player.isFacingRight()) {
                                                                            break;
                                                                        }
                                                                        player.moveTo(131072, 201);
                                                                        // 1280 is 5 pixels per frame in 8.8 fixed point.
                                                                        player.velocityX = 1280;
                                                                        break;
                                                                    }
                                                                    player.moveTo(131072, 201);
                                                                    player.velocityX = -1280;
                                                                    break;
                                                                }
                                                                player.setRow(321);
                                                                player.setFrame(149);
                                                                // 2048 is 8 pixels per frame downward.
                                                                player.velocityY = 2048;
                                                                break;
                                                            }
                                                            // The hero climbs only while the hand is more than
                                                            // one tile below the top. -1024 is 4 pixels per
                                                            // frame upward.
                                                            if (handY - posY > 20) {
                                                                player.setRow(320);
                                                                player.setFrame(148);
                                                                player.velocityY = -1024;
                                                            }
                                                            break;
                                                        }
                                                    case 320:
                                                        {
                                                            int handY = centerYOf(player.buildCells(1));
                                                            if (handY - posY <= 20) {
                                                                // Status 1 lets the hero climb over the top into
                                                                // state 322 at the rope's anchor. Without it, the
                                                                // hero stops hanging one tile below the top.
                                                                if (hasParamFlag(1)) {
                                                                    setRow(3);
                                                                    player.clearMotion();
                                                                    player.setRow(322);
                                                                    player.setXYWithTarget(posX, posY);
                                                                    player.playAnimation(150, 0, 0);
                                                                    break;
                                                                }
                                                                player.setRow(319);
                                                                player.setFrame(147);
                                                                player.clearMotion();
                                                                if (player.isFacingLeft()) {
                                                                    player.shiftX(posX, player.bounds[2]);
                                                                } else {
                                                                    player.shiftX(posX, player.bounds[0]);
                                                                }
                                                            }
                                                            if (!facingLeft && !blockedLeft) {
                                                                player.setRow(319);
                                                                player.setFrame(147);
                                                                player.clearMotion();
                                                            }
                                                            break;
                                                        }
                                                    case 321:
                                                        {
                                                            int handY = centerYOf(player.buildCells(1));
                                                            // The bottom is reached when the hand's offset from
                                                            // the top equals the rope length.
                                                            if (handY - posY >= bounds[3] - bounds[1]) {
                                                                setRow(3);
                                                                player.clearMotion();
                                                                player.moveTo(131072, 204);
                                                                break;
                                                            }
                                                            if (!isGameOver && !blockedRight) {
                                                                player.setRow(319);
                                                                player.setFrame(147);
                                                                player.clearMotion();
                                                            }
                                                            break;
                                                        }
                                                    default:
                                                        break;
                                                }
                                                // When the hero's action is no longer 196608, the
                                                // hero has left the rope.
                                                if (player.flags2 != 196608) {
                                                    setRow(3);
                                                }
                                                break;
                                            }
                                        case 3:
                                            if (player.phase == 322) {
                                                gameOver3 = true;
                                            }
                                            // After 15 ticks the rope can be grabbed again.
                                            if (subFrame >= 15) {
                                                setRow(0);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 1:
                                switch (phase) {
                                    case 0:
                                    case 3:
                                        drawRopeSegment(posX, posY, posX, bounds[3]);
                                        break;
                                    case 2:
                                        {
                                            // the rope bends at the hero's hand
                                            int[] hand = player.buildCells(1);
                                            int handX = centerXOf(hand);
                                            int handY = centerYOf(hand);
                                            drawRopeSegment(posX, posY, handX, handY);
                                            // The lower piece hangs straight down with the length
                                            // that remains, so the total stays bounds[3] -
                                            // bounds[1]. Example: length 100 with the hand 60 from
                                            // the top leaves 40.
                                            drawRopeSegment(handX, handY, handX,
                                                    handY + (bounds[3] - bounds[1] - approxDistance(posX - handX, posY - handY)));
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                break;
                            case 3:
                                switch (phase) {
                                    case 2:
                                        {
                                            player.moveTo(196608, 318);
                                            player.playWithToken(146, 319);
                                            gameOver3 = true;
                                            player.clearMotion();
                                            player.shiftX(posX, player.isFacingLeft() ? player.bounds[2] : player.bounds[0]);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                break;
                            case 8:
                                {
                                    bounds[0] = -10;
                                    bounds[1] = 0;
                                    bounds[2] = 10;
                                    // 2560 >> 8 is 10, so the length is 10 per unit of
                                    // attributes[6]. Example: 8 gives 80.
                                    bounds[3] = params[6] * (2560 >> 8);
                                    break;
                                }
                            default:
                                return -1;
                        }
                        return 1;
                    }
                default:
                    {
                        switch (event) {
                            case -2:
                            case -1:
                                {
                                    setRow(0);
                                    resetState();
                                    break;
                                }
                            case 0:
                                if (player.flags2 != 458752) {
                                    switch (phase) {
                                        case 0:
                                            // Bit 31 is set when the hero arrives here in state
                                            // 322. It is cleared only once the hero stops
                                            // overlapping, so the hero is not grabbed again at
                                            // once.
                                            if (hasParamFlag(Integer.MIN_VALUE)) {
                                                if (!overlapsWith(player)) {
                                                    clearParamFlag(Integer.MIN_VALUE);
                                                }
                                                break;
                                            }
                                            if (overlapsWith(player) && player.isOnGround() && player.flags2 != 458752
                                                    && player.phase != 318 && player.phase != 319) {
                                                if (player.phase == 322) {
                                                    setParamFlag(Integer.MIN_VALUE);
                                                    break;
                                                }
                                                // The hero's flag 1 is set to match this actor's
                                                // facingRight.
                                                if (isFacingRight()) {
                                                    player.setDirectionFlag(1);
                                                } else {
                                                    player.clearDirectionFlag(1);
                                                }
                                                player.setX(posX);
                                                player.moveTo(196608, 323);
                                                player.clearMotion();
                                                player.playWithToken(151, 319);
                                                setRow(2);
                                            }
                                            break;
                                        case 2:
                                            if (player.subFrame == 0) {
                                                if (player.phase == 319) {
                                                    if (player.getDirtyMask() == 323) {
                                                        player.setXYWithTarget(player.centerX(), player.bounds[3]);
                                                        player.setFrame(147);
                                                        // push the hero off until there is ground below the edge
                                                        if (player.isFacingRight()) {
                                                            player.shiftX(player.bounds[0] / 20 * 20 + 1, player.bounds[0]);
                                                            // While the tile just past the hero's trailing edge
                                                            // and 10 below its feet has a value under 9, the
                                                            // hero moves one more 20-unit tile.
                                                            while (cellTypeAt(player.bounds[0] - 1, player.bounds[3] + 10) < 9) {
                                                                player.shiftX((player.bounds[0] - 20) / 20 * 20 + 1,
                                                                        player.bounds[0]);
                                                            }
                                                        } else {
                                                            player.shiftX(player.bounds[2] / 20 * 20 + 20 - 1, player.bounds[2]);
                                                            while (cellTypeAt(player.bounds[2] + 1, player.bounds[3] + 10) < 9) {
                                                                player.shiftX((player.bounds[2] + 20) / 20 * 20 + 20 - 1,
                                                                        player.bounds[2]);
                                                            }
                                                        }
                                                        // This picks the kind 69 actor nearest by Manhattan
                                                        // distance, skipping those with attributes[3] == 29.
                                                        // On a tie, the first found is kept.
                                                        GameCanvas nearest = null;
                                                        int bestDistance = Integer.MAX_VALUE;
                                                        GameCanvas candidate;
                                                        for (int n = 0; n < sprites.length && (candidate = sprites[n]) != null; n++) {
                                                            int actorDistance;
                                                            if (candidate.kind == 69
                                                                    && candidate.params[3] != 29
                                                                    && (actorDistance = Math.abs(candidate.posX - posX)
                                                                    + Math.abs(candidate.posY - posY)) < bestDistance) {
                                                                nearest = candidate;
                                                                bestDistance = actorDistance;
                                                            }
                                                        }
                                                        nearest.setRow(2);
                                                        player.setFrame(147);
                                                        player.shiftY(player.bounds[3], player.posY);
                                                        player.setRow(319);
                                                        int[] hand = player.buildCells(1);
                                                        // This puts the hand anchor 10 below this actor's
                                                        // bottom.
                                                        player.shiftY(bounds[3] + 10, centerYOf(hand));
                                                        player.getBounds();
                                                        player.setXYWithTarget(player.posX, player.posY);
                                                        setRow(3);
                                                    }
                                                }
                                            }
                                            if (player.flags2 != 196608) {
                                                setRow(3);
                                            }
                                            break;
                                        case 3:
                                            if (player.phase == 322) {
                                                // The 15-tick cooldown does not start while the hero
                                                // is still in state 322.
                                                subFrame = 0;
                                            }
                                            if (subFrame >= 15 && !overlapsWith(player)) {
                                                setRow(0);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 3:
                                break;
                            default:
                                return -1;
                        }
                        return 1;
                    }
            }
        }
        return -1;
    }

    private void drawRopeSegment(int x1, int y1, int x2, int y2) {
        Sprite sheet = Resources.spriteTable[27];
        // Coordinates are converted to 8.8 fixed point. Both size arguments are 2560 >> 8 = 10.
        drawSpriteLine(sheet, 7, 0, x1 << 8, y1 << 8, x2 << 8, y2 << 8, 2560 >> 8, 2560 >> 8);
    }
}
