import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {

    private int[] resolveOverlap(GameCanvas other) {
        // The result lives in the shared static moveResult, so the next call overwrites it;
        // callers must read it before moving another sprite. A null return means no contact.
        int[] result = moveResult;
        boolean hit = false;
        if (other == null) other = player;

        // Both boxes are shifted in place to their target positions; computeCellBounds at the end
        // rebuilds them, so no early return may skip those last two calls.
        computeRelativeBounds(bounds);
        other.computeRelativeBounds(other.bounds);

        int[] myMoved = computeExpandedBounds(cellBuffer);
        int[] otherMoved = other.computeExpandedBounds(scratchRect);

        if (intersects(bounds, other.bounds)) {
            result[0] = getLeft();
            result[1] = getTop();
            hit = true;
        } else if (intersects(myMoved, otherMoved)) {
            // With equal whole-pixel x speeds the relative motion is vertical only. A hit needs a
            // positive gap no larger than one frame of relative travel. For example, overlapY
            // 0x300 (3 px) and a gap of 2 places this sprite at targetY+2.
            if (accelX >> 8 == other.accelX >> 8) {
                int overlapY = accelY - other.accelY;
                int side = overlapY > 0 ? other.bounds[1] - bounds[3] : bounds[1] - other.bounds[3];
                if (side > 0 && Math.abs(side) <= Math.abs(overlapY >> 8)) {
                    result[0] = targetX;
                    result[1] = targetY + (overlapY > 0 ? side : -side);
                    hit = true;
                }
            } else if (accelY >> 8 == other.accelY >> 8) {
                int overlapX = accelX - other.accelX;
                int side = overlapX > 0 ? other.bounds[0] - bounds[2] : bounds[0] - other.bounds[2];
                if (side > 0 && Math.abs(side) <= Math.abs((overlapX) >> 8)) {
                    result[0] = targetX + (overlapX > 0 ? side : -side);
                    result[1] = targetY;
                    hit = true;
                }
            } else {
                // Both move diagonally: test the swept boxes in eight steps
                int ax = accelX >> 3;
                int ay = accelY >> 3;
                int bx = other.accelX >> 3;
                int by = other.accelY >> 3;
                int step = 1;
                while (step <= 8) {
                    int[] stepA = computeMovedBounds(scratchRect, ax * step, ay * step);
                    int[] stepB = other.computeMovedBounds(bounds2, bx * step, by * step);
                    if (intersects(stepA, stepB)) {
                        result[0] = targetX + (ax * step >> 8);
                        result[1] = targetY + (ay * step >> 8);
                        hit = true;
                        break;
                    }
                    step++;
                }
            }
        }
        getBounds();
        other.getBounds();
        return hit ? result : null;
    }

    private void followTarget(GameCanvas other, int[] myBounds, boolean isAttack) {
        int[] overlap = null;
        // This only fires when the other sprite falls more pixels per frame than this box is tall,
        // so it could pass through in one step. It is then clamped into the box and stood one
        // pixel above the hit row.
        if (other.velocityY >> 8 > myBounds[3] - myBounds[1]
                && (overlap = resolveOverlap(other)) != null) {
            overlap[1] = clamp(overlap[1], myBounds[1], myBounds[3]);
            other.setY(overlap[1] - 1);
        }
    }

    /**
     * out may be bounds itself. The box is offset by the distance from the current position to the
     * target.
     */
    private int[] computeRelativeBounds(int[] out) {
        int relX = posX - targetX;
        int relY = posY - targetY;
        out[0] = bounds[0] - relX; out[2] = bounds[2] - relX;
        out[1] = bounds[1] - relY; out[3] = bounds[3] - relY;
        return out;
    }

    private static boolean isClimbable(int tile) {
        return tile == 13 || tile == 17 || tile == 16;
    }

    private static boolean isSlope(int tile) {
        return tile == 12 || tile == 14 || tile == 15;
    }

    private static boolean isSlopeOrClimb(int tile) {
        return isClimbable(tile) || isSlope(tile);
    }

    private boolean isBlockedAbove() {
        int step = (scrollOffset >= 0) ? 1 : -1;
        // The cell grid is 20 px. The sign of scrollOffset picks whether the row just above or
        // just below the box is examined.
        int colEdge = (scrollOffset >= 0) ? ((bounds[1] - 10) / 20 + 1) : ((bounds[3] + 10) / 20 - 1);
        int col, nextCol1, nextCol2;
        if (isFacingRight()) { col = (bounds[0] - 10) / 20; nextCol1 = col + 1; nextCol2 = col - 1; }
        else { col = (bounds[2] + 10) / 20; nextCol1 = col - 1; nextCol2 = col + 1; }
        // A code below 18 here means the ledge is one row further on.
        if (Resources.tileAt(col, colEdge) < 18) colEdge += (scrollOffset >= 0) ? 1 : -1;
        int tile = Resources.tileAt(col, colEdge);
        if ((tile == 21 || tile == 23 || tile == 25)
                && Resources.tileAt(col, colEdge - step) < 9
                && Resources.tileAt(nextCol1, colEdge) < 9
                && Resources.tileAt(nextCol1, colEdge - step) < 9
                && Resources.tileAt(nextCol2, colEdge - step) < 18
                && Resources.tileAt(nextCol1, colEdge + step) < 9) {
            if (moveTo(0, 5)) {
                // Snaps to 6 px inside the facing edge of the ledge cell, with the bottom one
                // pixel above the row top.
                setX(isFacingRight() ? (col * 20 + 20 - 6) : (col * 20 + 6));
                setY(colEdge * 20 - 1);
                setXYWithTarget(posX, posY);
                clearVelocityYAndTimer();
                return true;
            }
        }
        return false;
    }

    public final void fallToFloor() {
        getBounds();
        int cx = (bounds[0] + bounds[2]) >> 1;
        int cy = bounds[3] + 1;
        int tileType = 0;
        while (cy < Resources.levelHeight && !isBlocked(tileType = cellTypeAt(cx, cy))) cy += 20;
        // Puts the box bottom one pixel above the found row. For example, posY 100, bounds[3] 110
        // and cy 147 (row top 140) give landY 129.
        int landY = posY - bounds[3] + (cy / 20) * 20 - 1;
        if (isSlopeOrClimb(tileType)) {
            int[] tile = scratchRect;
            tile[0] = (cx / 20) * 20; tile[1] = (cy / 20) * 20;
            tile[2] = tile[0] + 20; tile[3] = tile[1] + 20;
            int[] hit = null;
            // A 40 px vertical probe below the feet is crossed with the tile's surface line. The
            // line's end heights differ per tile code.
            if (tileType == 16) { if (1 == Resources.sweep(posX, bounds[3] + 1, posX, bounds[3] + 1 + 40, tile[0], tile[3], tile[2], tile[3] - 10)) { hit = moveResult; hit[0] = Resources.hitX; hit[1] = Resources.hitY; } }
            else if (tileType == 17) { if (1 == Resources.sweep(posX, bounds[3] + 1, posX, bounds[3] + 1 + 40, tile[0], tile[3] - 10, tile[2], tile[3] - 20)) { hit = moveResult; hit[0] = Resources.hitX; hit[1] = Resources.hitY; } }
            else if (tileType == 14) { if (1 == Resources.sweep(posX, bounds[3] + 1, posX, bounds[3] + 1 + 40, tile[0], tile[3] - 20, tile[2], tile[3] - 10)) { hit = moveResult; hit[0] = Resources.hitX; hit[1] = Resources.hitY; } }
            else if (tileType == 15) { if (1 == Resources.sweep(posX, bounds[3] + 1, posX, bounds[3] + 1 + 40, tile[0], tile[3] - 10, tile[2], tile[3])) { hit = moveResult; hit[0] = Resources.hitX; hit[1] = Resources.hitY; } }
            else if (tileType == 12) { if (1 == Resources.sweep(posX, bounds[3] + 1, posX, bounds[3] + 1 + 40, tile[0], tile[1], tile[2], tile[3])) { hit = moveResult; hit[0] = Resources.hitX; hit[1] = Resources.hitY; } }
            else if (tileType == 13) { if (1 == Resources.sweep(posX, bounds[3] + 1, posX, bounds[3] + 1 + 40, tile[0], tile[3], tile[2], tile[1])) { hit = moveResult; hit[0] = Resources.hitX; hit[1] = Resources.hitY; } }
            if (hit != null) landY = hit[1];
        }
        setPosition(posX, landY);
        clearMotion();
    }

    private void handleFall() {
        // Lifts the sprite 40 px before scanning, so a floor just above the feet is still found.
        setY(posY - 40);
        getBounds();
        int scanY = bounds[3] + 1;
        int tileLeft = 0, tileRight = 0;
        while (scanY < Resources.levelHeight) {
            tileLeft = cellTypeAt(bounds[0], scanY);
            tileRight = cellTypeAt(bounds[2], scanY);
            if (isBlocked(tileLeft) || isBlocked(tileRight)) break;
            scanY += 20;
        }
        int landY = posY - bounds[3] + (scanY / 20) * 20 - 1;
        // Slopes need the centre-based surface probe, so a slope under either corner goes through
        // fallToFloor instead.
        if (isSlopeOrClimb(tileLeft) || isSlopeOrClimb(tileRight)) {
            fallToFloor();
            return;
        }
        setPosition(posX, landY);
        clearMotion();
    }

    private GameCanvas findChild(int childIdx) {
        int base = 0; base += getTableB(kind, childIdx + 6); return targets[base];
    }

    private GameCanvas spawnChild(int x, int y, int typeId, int unused) {
        return spawnChildAt(x, y, 14, typeId, 0);
    }

    private GameCanvas spawnChildAt(int x, int y, int animIdx, int typeId, int childIdx) {
        GameCanvas child = obtainSprite(-3, x, y, typeId, 0, Resources.spriteTable[animIdx]);
        targets[0 + getTableB(kind, childIdx + 6)] = child;
        child.nextState = 0x190;
        return child;
    }

    private GameCanvas spawnProjectile(int x, int y, int unused1, int unused2, int unused3, boolean canReuse) {
        GameCanvas c;
        if ((c = findChild(0)) != null) {
            if (!c.hasDirectionFlag(0x100000) && c.getDispX() == 78) {
                c.clearPendingAnim();
                c.setPosition(x, y);
                return c;
            }
        }
        spawnChildAt(x, y, 14, 78, 0);
        return c;
    }

    private boolean checkBoundsAgainst(int[] otherBounds) {
        int base = 0; base += getTableA(kind, 13);
        mapRowsCache[0] = counters[base]; mapRowsCache[1] = counters[base + 1];
        mapRowsCache[2] = counters[base + 2]; mapRowsCache[3] = counters[base + 3];
        return intersects(otherBounds, mapRowsCache);
    }

    private void updatePhysics() {
        // Folds any outside change to posX/posY into the 8.8 accumulators and keeps the fraction.
        // For example, 0x1280 with posX 20 becomes 0x1480.
        fixedX += (posX - (fixedX >> 8)) << 8;
        fixedY += (posY - (fixedY >> 8)) << 8;
        // The pending offset counts as velocity for this step only. It is subtracted and its bit
        // cleared at the end.
        if (hasDirectionFlag(0x8000000)) {
            int[] offset = readOffsetPair();
            velocityX += offset[0]; velocityY += offset[1];
        }
        // A fully still sprite gets zero accel, so its swept bounds shrink to the box.
        if (velocityX == 0 && velocityY == 0 && animFrame == 0 && timer == 0) {
            accelX = accelY = 0;
            return;
        }
        int accDown = 0;
        if (velocityX != 0) {
            if ((this == player && flags2 != 131072) || this.kind == 19 || this.kind == 25
                    || (this.kind == 14 && this.hasParamFlag(1))
                    || (this.kind == 31 && this.hasParamFlag(4))) {
                accDown = 1;
            }
        }
        int spd = Resources.targetSpeed;
        // Speeds above 264 are capped, and values within 24 of 66 snap to 66, so small jitter
        // causes no rescaling.
        if (spd > 264) {
            spd = 264;
        } else if (Math.abs(spd - 66) <= 24) {
            spd = 66;
        }
        // levelIndex is an 8.8 factor where 0x100 means unscaled.
        if (levelIndex != 0x100)
            spd = levelIndex * spd >> 8;
        int veloXDelta = animFrame;
        int veloYDelta = timer;
        // This is v + a/2, the mean velocity over a frame of constant acceleration. For example, v
        // 0x200 and a 0x40 give 0x220.
        accelX = (velocityX << 1) + animFrame >> 1;
        accelY = (velocityY << 1) + timer >> 1;
        if (66 != spd) {
            veloXDelta = animFrame * spd / 66;
            veloYDelta = timer * spd / 66;
            accelX = (velocityX * spd / 66 << 1) + veloXDelta * spd / 66 >> 1;
            accelY = (velocityY * spd / 66 << 1) + veloYDelta * spd / 66 >> 1;
        }
        if (accDown != 0) {
            // Follow the slope of the ground below
            int func;
            // If the cell under the feet is empty, the row below is used. Code 20 looks one pixel
            // ahead in the direction of motion.
            if ((func = cellTypeAt(posX, bounds[3] + 1)) == 0)
                func = cellTypeAt(posX, bounds[3] + 20 + 1);
            if (func == 20 && velocityX != 0)
                func = cellTypeAt(posX + (velocityX > 0 ? 1 : -1), bounds[3] + 1);
            switch (func) {
                // Codes 12 and 13 slope one pixel per pixel, 14 to 17 half a pixel per pixel, with
                // opposite signs per pair.
                case 12: accelY = accelX; break;
                case 13: accelY = -accelX; break;
                case 14: case 15: accelY = accelX >> 1; break;
                case 16: case 17: accelY = (-accelX) >> 1; break;
            }
        }
        fixedX += accelX; fixedY += accelY;
        velocityX += veloXDelta; velocityY += veloYDelta;
        posX = fixedX >> 8; posY = fixedY >> 8;
        if (hasDirectionFlag(0x8000000)) {
            int[] offset = readOffsetPair();
            velocityX -= offset[0]; velocityY -= offset[1];
            clearDirectionFlag(0x8000000);
        }
    }

    private int[] readOffsetPair() {
        int[] result = moveResult;
        int base = 0; base += getTableA(kind, 10);
        result[0] = counters[base]; result[1] = counters[base + 1];
        return result;
    }

    private void writeOffset(int dx, int dy) {
        // A new offset is added to one still pending instead of replacing it.
        if (hasDirectionFlag(0x8000000)) { dx += readOffsetPair()[0]; dy += readOffsetPair()[1]; }
        int base = 0; base += getTableA(kind, 10);
        counters[base] = dx; counters[base + 1] = dy;
        setDirectionFlag(0x8000000);
    }

    private int[] computeExpandedBounds(int[] out) {
        if (accelX == 0 && accelY == 0) {
            System.arraycopy(bounds, 0, out, 0, 4);
            return out;
        }
        System.arraycopy(bounds, 0, out, 0, 4);
        // This is the union of the box and the box moved by one frame of accel, which is the area
        // swept this frame.
        out[0] = Math.min(out[0] + (accelX >> 8), out[0]);
        out[2] = Math.max(out[2] + (accelX >> 8), out[2]);
        out[1] = Math.min(out[1] + (accelY >> 8), out[1]);
        out[3] = Math.max(out[3] + (accelY >> 8), out[3]);
        return out;
    }

    private int[] computeMovedBounds(int[] out, int px, int py) {
        if (accelX == 0 && accelY == 0) {
            System.arraycopy(bounds, 0, out, 0, 4);
            return out;
        }
        System.arraycopy(bounds, 0, out, 0, 4);
        // px and py are 8.8 amounts added to the fixed-point position before rounding down to
        // pixels.
        out[0] += (px + fixedX >> 8) - posX;
        out[2] += (px + fixedX >> 8) - posX;
        out[1] += (py + fixedY >> 8) - posY;
        out[3] += (py + fixedY >> 8) - posY;
        return out;
    }

    private static boolean isSolidCell(int x, int y) {
        return cellTypeAt(x, y) >= 9;
    }

    private boolean isOnGround() {
        // Boxes wider than one cell test both bottom corners; narrower ones test only the centre.
        if (bounds[2] - bounds[0] > 21) {
            return isSolidCell(bounds[0], bounds[3] + 1) || isSolidCell(bounds[2], bounds[3] + 1);
        }
        return isSolidCell(posX, bounds[3] + 1);
    }

    private boolean isGroundedOrTouching() {
        if (isOnGround()) return true;
        GameCanvas neighbor = getLinkedA();
        boolean r = neighbor != null && intersects(neighbor.bounds, bounds);
        return r;
    }

    private static boolean isBlocked(int tile) {
        return tile >= 9;
    }

    private static int cellTypeAt(int x, int y) {
        return Resources.tileAt(x / 20, y / 20);
    }

    private int handleKind501(int event) {
        switch (event) {
            case -1:
                // kind 501 onward maps to entries and layers from index 0.
                nextState = spriteIndexes[kind - 501];
                break;
            case 0:
                if (subFrame <= 1 && kind != 506)
                    Resources.setLayer(0 + kind - 501, true);
                break;
            case 1:
                if (kind == 506) {
                    Sprite sprite = Resources.spriteTable[Resources.backdrop];
                    int frame = 0;
                    if (Resources.currentLevel == 1 || Resources.currentLevel == 3 || Resources.currentLevel == 6) frame = 3;
                    sprite.getFrameBounds(cellBuffer, frame, 0, 0, 0, 0);
                    Resources.screenX = cellBuffer[2];
                    // Parallax: scrolls the backdrop by the fraction of the level scrolled, times
                    // how far it is wider than the view.
                    int calc = -(Resources.screenX - ScreenConfig.screenWidth)
                            * ((offsetX + (flags2 & 0xFFF))) / (Resources.levelWidth + (flags2 >> 0x10) - ScreenConfig.screenWidth);
                    if (sprite != null) {
                        sprite.draw(Resources.graphics, frame, tickCount % sprite.frameCount(0), calc, 0, 0, 0, 0);
                        if ((Resources.backdrop == 21 && frame == 0)
                                || (Resources.backdrop == 77 && frame == 0)) {
                            posX += 0 == 0 ? 1 : 0; posY += 0 == 0 ? 1 : 0;
                            if (posX > ScreenConfig.screenWidth) posX = -108;
                            // Wraps the drifting overlays back off-screen once they pass the view
                            // width.
                            if (posY + 180 > ScreenConfig.screenWidth) posY = -288;
                            sprite = Resources.spriteTable[Resources.backdrop];
                            sprite.draw(Resources.graphics, 1, 0, posX, 0, 0, 0, 0);
                            if (Resources.backdrop == 21) sprite = Resources.spriteTable[Resources.backdrop];
                            if (Resources.backdrop == 21) {
                                sprite.draw(Resources.graphics, 2, 0, posY, 0, 0, 0, 0);
                            }
                        }
                    }
                    return 1;
                } else if (kind == 505) {
                    if (Resources.hintX != 0) {
                        Resources.drawLayerAt(4, (Resources.hintX - ScreenConfig.screenWidth) * offsetX
                                / (Resources.levelWidth - ScreenConfig.screenWidth),
                                (Resources.cameraY - ScreenConfig.screenHeight) * offsetY
                                / (Resources.levelHeight - ScreenConfig.screenHeight));
                        Graphics screenG = Resources.graphics;
                        Resources.drawLayer(screenG, 0, 0, 4);
                    }
                    return 1;
                } else if (kind == 503) break;
                Resources.drawLayerAt(0 + kind - 501, offsetX, offsetY);
                Graphics screenG = Resources.graphics;
                Resources.drawLayer(screenG, 0, 0, 0 + kind - 501);
                return 1;
            // Returns 1 when this method drew, and -1 for events it leaves unhandled.
            case 18: return 15;
        }
        return -1;
    }

    private static void initDisplay() {
        setState(8, 8, false);
    }

    static void setState(int distance, int speed, boolean cycle) {
        // A negative distance switches the meter off.
        if (distance < 0) {
            opponent.counters[13] = -1;
            return;
        }
        opponent.counters[14] = cycle ? 1 : 0;
        opponent.counters[13] = Math.abs(distance);
        opponent.counters[15] = speed;
        // counters[16] keeps the starting distance so each step can be scaled by the share
        // remaining.
        opponent.counters[16] = opponent.counters[13];
    }

    private static void updateTimers() {
        if (opponent.counters[13] > 0) {
            int displayedValue;
            if (opponent.counters[14] == 1) {
                // Cycle mode jolts offsetY up and down on alternate ticks, but only in ticks
                // 13..29 of every 30.
                displayedValue = (tickCount % 30);
                int speed;
                if ((tickCount & 1) == 1)
                    speed = opponent.counters[15];
                else
                    speed = -opponent.counters[15];
                if (displayedValue < 13) speed = 0;
                offsetY += speed;
            } else {
                int moveStep;
                if (opponent.counters[16] == 0)
                    moveStep = opponent.counters[15];
                else
                    moveStep = opponent.counters[15] * opponent.counters[13] / opponent.counters[16];
                if ((opponent.counters[13] & 1) != 0) moveStep = -moveStep;
                offsetY += moveStep;
                opponent.counters[13]--;
            }
        }
        // The view is kept from scrolling below the level bottom; no limit is applied at the top.
        if (offsetY + ScreenConfig.screenHeight > Resources.levelHeight)
            offsetY = Resources.levelHeight - ScreenConfig.screenHeight;
    }

    private static void initScene() {
        opponent.setRow(1);
        opponent.dispatchAction(0, -1, -1);
        setCameraTarget(opponent.posX, opponent.posY);
    }

    private static void applyOffsetX(int x) {
        // Position writes are dropped while isMeterLocked returns true.
        if (isHeroStuck()) return;
        opponent.counters[0] = x;
    }

    private static void setPosY(int y) {
        if (isHeroStuck()) return;
        opponent.counters[1] = y;
    }

    // -86065491 marks an argument that leaves its limit unchanged
    private static void updateBoundsLimits(int left, int top, int right, int bottom) {
        // Limits only ever tighten: left and top can only rise, right and bottom can only fall.
        if (left != -86065491) opponent.counters[2] = Math.max(left, opponent.counters[2]);
        if (top  != -86065491) opponent.counters[4] = Math.max(top, opponent.counters[4]);
        if (right!= -86065491) opponent.counters[3] = Math.min(right, opponent.counters[3]);
        if (bottom!= -86065491) opponent.counters[5] = Math.min(bottom, opponent.counters[5]);
    }

    private static void setCameraTarget(int x, int y) {
        // Uses the same sentinel: -86065491 leaves that axis unchanged.
        if (x != -86065491) applyOffsetX(x);
        if (y != -86065491) setPosY(y);
    }

    private static void raiseMaxCounter(int value) {
        // The stored value can only grow.
        opponent.counters[9] = Math.max(opponent.counters[9], value);
    }

    private static void setCounter12(int value) {
        opponent.counters[12] = value;
    }




}
