import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {

    private void setupLevel() {
        cooldown = 15;
        int clock = clockMs;
        // The clock-based vertical shift is skipped while flag bit 67108864 is set.
        if (!hasParamFlag(67108864)) {
            addCounter9(-clock);
        }
        // With less than 64 height left, moveTo replaces the kind-specific sound.
        if (readCounter9() < 64) {
            moveTo(458752, 701);
        } else if (this.kind == 18) {
            Resources.playSound(38);
        } else if (this.kind == 8) {
            Resources.playSound(24);
        } else {
            Resources.playSound(35);
        }

        setState(6, 3, false);
        GameCanvas spawned = obtainSprite(-2, player.centerX(), player.bounds[1], 0, 0,
                Resources.spriteTable[62]);
        GameCanvas first = spawned;
        int delay = 400;
        GameCanvas second = spawned;
        spawned.nextState = delay;
        // The spawned sprite keeps a jumpTimer of 400 and is attached to the player before being
        // offset.
        first.updateFacing(player);
        first.applyMotion(-1536, -1536);
    }

    private void drawShadow() {
        // Phases 315 and 317 and group 262144 draw no shadow.
        if (this.phase != 317 && this.flags2 != 262144 && this.phase != 315) {
            if (activeRef != null && activeRef.kind == 19) {
                return;
            }
            if (this.kind == 18) {
                if (hasDirectionFlag(8388608) && getDispX() == 74) {
                    return;
                }
            }
            // The shadow is 15 pixels wider than the box, with at least 2 pixels kept for the arc.
            int width = this.bounds[2] - this.bounds[0] + 15;
            // Shift binds looser than +, so this is the midpoint (bounds[0] + bounds[2]) / 2, e.g.
            // 40 and 80 give 60.
            int centerX = this.bounds[0] + this.bounds[2] >> 1;
            // translucent black
            int color = 1509949440;
            if (width < 2) {
                width = 2;
            }
            int shadowY = -1;
            int offScreen = 0;
            if (!hasDirectionFlag(8388608) && (isGroundedOrTouching() && this.flags2 != 131072 || isPieceActive(renderer))
                    || this.kind == 0 && getDispX() == 161) {
                shadowY = this.posY;
            } else if (this.counters[9] != -86065491) {
                shadowY = this.counters[9];
                this.counters[9] = -86065491;
            } else {
                Piece piece = null;
                if (this.kind == 0) {
                    // findPieceBelow reports through the shared Resources.hitX/resultY. Its Y
                    // is read before the caller's values are put back.
                    int savedX = Resources.hitX;
                    int savedY = Resources.hitY;
                    piece = findNearestItem(0, 160, false);
                    shadowY = Resources.hitY;
                    Resources.hitX = savedX;
                    Resources.hitY = savedY;
                }
                if (piece == null) {
                    // scan down the tile grid for the floor under the sprite
                    shadowY = (this.posY + 1) / 20 * 20;
                    // Tile values below 9 count as open space; the scan walks down one 20-pixel
                    // row at a time and gives up once the row leaves the visible band, so no
                    // shadow is drawn for sprites with no floor on screen.
                    while (cellTypeAt(centerX, shadowY) < 9) {
                        shadowY += 20;
                        if (!isBetween(shadowY, offsetY, offsetY + ScreenConfig.screenHeight)) {
                            offScreen = 1;
                            break;
                        }
                    }
                    int tile;
                    if ((tile = cellTypeAt(centerX, shadowY)) >= 12 && tile <= 17) {
                        // slope tile: intersect a vertical line with the slope surface
                        int[] cell = scratchRect;
                        cell[0] = centerX / 20 * 20;
                        cell[1] = shadowY - 1;
                        cell[2] = cell[0] + 20;
                        cell[3] = shadowY + 20;
                        int lineEndY = shadowY + 20;
                        int[] result = moveResult;
                        int[] found;
                        if (tile == 16) {
                            Resources.sweep(centerX, shadowY, centerX, lineEndY, cell[0], cell[3], cell[2], cell[3] - 10);
                            result[0] = Resources.hitX;
                            result[1] = Resources.hitY;
                            found = result;
                        } else if (tile == 17) {
                            Resources.sweep(centerX, shadowY, centerX, lineEndY, cell[0], cell[3] - 10, cell[2], cell[3] - 20);
                            result[0] = Resources.hitX;
                            result[1] = Resources.hitY;
                            found = result;
                        } else if (tile == 14) {
                            Resources.sweep(centerX, shadowY, centerX, lineEndY, cell[0], cell[3] - 20, cell[2], cell[3] - 10);
                            result[0] = Resources.hitX;
                            result[1] = Resources.hitY;
                            found = result;
                        } else if (tile == 15) {
                            Resources.sweep(centerX, shadowY, centerX, lineEndY, cell[0], cell[3] - 10, cell[2], cell[3]);
                            result[0] = Resources.hitX;
                            result[1] = Resources.hitY;
                            found = result;
                        } else if (tile == 12) {
                            Resources.sweep(centerX, shadowY, centerX, lineEndY, cell[0], cell[1], cell[2], cell[3]);
                            result[0] = Resources.hitX;
                            result[1] = Resources.hitY;
                            found = result;
                        } else if (tile == 13) {
                            Resources.sweep(centerX, shadowY, centerX, lineEndY, cell[0], cell[3], cell[2], cell[1]);
                            result[0] = Resources.hitX;
                            result[1] = Resources.hitY;
                            found = result;
                        } else {
                            found = null;
                        }
                        if (found != null) {
                            shadowY = found[1];
                        }
                    }
                }
            }
            if (offScreen == 0) {
                DirectGraphics directGraphics;
                (directGraphics = DirectUtils.getDirectGraphics(Resources.graphics)).setARGBColor(color);
                // A 10-pixel-tall ellipse centred on shadowY, in screen coordinates.
                Resources.graphics.fillArc(centerX - offsetX - width / 2, shadowY - offsetY - 5, width, 10, 0, 360);
                // Clip and colour are restored to full screen and opaque black, so later drawing
                // is unaffected by the shadow state.
                Resources.graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                directGraphics.setARGBColor(-16777216);
            }
        }
    }

    private void applyKeyFrame() {
        int[] table = null;
        switch (this.kind) {
            case 0:
                table = colBuffer;
                break;
            case 8:
                table = keyFrames8;
                break;
            case 19:
                table = itemTable;
                break;
            default:
                break;
        }
        if (table == null) {
            return;
        }
        // table holds pairs of (action id, effect id)
        int action = getDispX();
        int effect = -1;
        // Tables must have even length. A match on a trailing odd entry would read past the end.
        // The first matching action wins.
        for (int i = 0; i < table.length; i += 2) {
            if (action == table[i]) {
                effect = table[i + 1];
                break;
            }
        }
        // A negative effect id in a table suppresses the spawn.
        if (effect >= 0) {
            drawFrame(65, effect, this.posX, this.posY, this.animation.direction, this.animation.level);
        }
    }

    // Returns 1 when the event was handled, 0 to refuse it and -1 when it is not handled here.
    private int handleKind8(int event, int newGroup, int newPhase) {
        switch (event) {
            case 0:
                switch (this.flags2) {
                    case 0:
                        switch (this.phase) {
                            case 1:
                                if (isSlopeOrClimb(cellTypeAt(this.posX, this.bounds[3] + 1))
                                        || isSlopeOrClimb(cellTypeAt(this.posX + (this.velocityX >> 8), this.bounds[3] + 1))) {
                                    flashing = true;
                                }
                                // On a slope the sprite enters phase 8 only when its facing
                                // matches the slope's direction. Otherwise it is put back at its
                                // anchor and reset to phase 0.
                                if (isSlopeOrClimb(cellTypeAt(this.posX, this.bounds[3] + 1))) {
                                    if (isFacingLeft() && isClimbable(cellTypeAt(this.posX, this.bounds[3] + 1))) {
                                        setRow(8);
                                    } else if (isFacingRight() && isSlope(cellTypeAt(this.posX, this.bounds[3] + 1))) {
                                        setRow(8);
                                    } else {
                                        setPosition(this.targetX, this.targetY);
                                        setRow(0);
                                    }
                                    return 1;
                                }
                                if (!hasPendingAction()) {
                                    alignToBlock();
                                    return -2;
                                }
                                break;
                            case 3:
                                if (this.subFrame == 1) {
                                    Resources.playSound(23);
                                }
                                alignToBlock();
                                if (computeSlot() > 1) {
                                    GameCanvas block;
                                    // fixedBlocks is scanned up to its first null, so it must
                                    // always hold a null after the last block.
                                    for (int i = 0; (block = fixedBlocks[i]) != null; i++) {
                                        if (intersects(block.bounds, buildCells(1))) {
                                            block.dispatch(2013);
                                        }
                                    }
                                }
                                break;
                            case 6:
                                if (computeSlot() > 1) {
                                    initDisplay();
                                    Resources.playSound(25);
                                    GameCanvas block;
                                    for (int i = 0; (block = fixedBlocks[i]) != null; i++) {
                                        block.dispatch(2004);
                                    }
                                    GameCanvas actor;
                                    // Stops at the first null, unlike the loop in alignToBlock,
                                    // which skips nulls across the whole array.
                                    for (int i = 0; (actor = activeActors[i]) != null; i++) {
                                        actor.dispatch(2004);
                                    }
                                    GameCanvas neighbor;
                                    if ((neighbor = getLinkedA()) != null && neighbor.kind == 57) {
                                        startDelay(20);
                                    }
                                }
                                break;
                            case 8:
                                gameOver2 = true;
                                return -2;
                            case 28:
                                if (!isOnGround() && getLinkedA() == null) {
                                    moveTo(131072, 204);
                                    break;
                                }
                                // While paused2 holds, counters[8] counts ticks. Before 8 the
                                // carried sprite is held 40 pixels above the top edge and dropped
                                // at tick 7. From 8 on, projectiles are fired.
                                if (paused2) {
                                    this.counters[8]++;
                                    if (this.counters[8] >= 8) {
                                        // With counters[8] already at least 8, this holds only on
                                        // the tick it first reaches 8, so the sound plays once
                                        // while projectiles spawn every tick.
                                        if (this.counters[8] - 1 < 8) {
                                            Resources.playSound(28);
                                        }
                                        spawnProjectile(this.posX, this.bounds[1] - 40, 14, 78, 0, true);
                                        break;
                                    }
                                    GameCanvas carried;
                                    if ((carried = getSlot()) != null) {
                                        if (!carried.hasDirectionFlag(1048576)) {
                                            if (this.counters[8] == 7) {
                                                carried.setRow(2);
                                                carried.detach();
                                                break;
                                            }
                                            carried.setPosition(this.posX, this.bounds[1] - 40);
                                            releaseCurrent();
                                            break;
                                        }
                                    }
                                    createSprite(0, -1, 77, this.posX, this.bounds[1] - 40);
                                    break;
                                }
                                // Releasing goes to phase 29 only if the count reached 8.
                                if (this.counters[8] >= 8) {
                                    setRow(29);
                                    break;
                                }
                                setRow(0);
                                break;
                            case 29:
                                // Projectiles continue only while counters[8] + animFrame2 stays
                                // below 12, e.g. a count of 8 covers frames 0 to 3.
                                if (this.counters[8] + this.subFrame < 12) {
                                    spawnProjectile(this.posX, this.bounds[1] - 40, 14, 78, 0, true);
                                }
                                if (!isOnGround() && getLinkedA() == null) {
                                    moveTo(131072, 204);
                                    break;
                                }
                                if (this.subFrame == 1) {
                                    Resources.playSound(23);
                                }
                                alignToBlock();
                                if (computeSlot() > 1) {
                                    GameCanvas block;
                                    for (int i = 0; (block = fixedBlocks[i]) != null; i++) {
                                        if (intersects(block.bounds, buildCells(1))) {
                                            block.dispatch(2019);
                                        }
                                    }
                                }
                                break;
                            case 31:
                                // The slide ends when the edge trailing the motion is also over
                                // ground, e.g. moving right checks the left edge.
                                if (this.velocityX > 0 && isSolidCell(this.bounds[0], this.bounds[3] + 1)
                                        || this.velocityX < 0 && isSolidCell(this.bounds[2], this.bounds[3] + 1)) {
                                    setRow(0);
                                }
                                break;
                            default:
                                return -1;
                        }
                        // Phases that break out of the switch (1, 3, 6, 28, 29, 31) report the
                        // event as handled. Phases 1 and 8 can also return -2, a value outside the
                        // three listed above.
                        return 1;
                    default:
                        return -1;
                }
            case 2: {
                // -86065491 marks "unchanged". When the group or phase is the same, the leave
                // handlers below receive the marker and not the current value.
                int oldGroup = this.flags2 != newGroup ? this.flags2 : -86065491;
                int oldPhase = this.phase != newPhase ? this.phase : -86065491;
                switch (newPhase) {
                    case 5:
                        return 0;
                    case 16:
                    case 201:
                        if (current == this) {
                            return 0;
                        }
                        break;
                    default:
                        if (0 == canEnterState(newPhase)) {
                            return 0;
                        }
                        break;
                }
                // The group is left before the phase, and a refusal from leavePhase comes after
                // leaveGroup has already run.
                leaveState(oldGroup);
                switch (oldPhase) {
                    case 11:
                    case 12:
                        applySpriteOffset(true, true);
                        break;
                    default:
                        if (0 == checkTransition(oldPhase, newGroup, newPhase)) {
                            return 0;
                        }
                        break;
                }
                return 1;
            }
            case 3:
                switch (this.flags2) {
                    case 0:
                        switch (this.phase) {
                            case 1: {
                                if (hasPendingAction()) {
                                    return 1;
                                }
                                GameCanvas neighbor;
                                if ((neighbor = getLinkedA()) == null && !rendererHandles(8)) {
                                    boolean aheadOpen = !isBlocked(cellTypeAt(this.posX + 16 + 1, this.bounds[3] + 1));
                                    boolean behindOpen = !isBlocked(cellTypeAt(this.posX - 16 - 1, this.bounds[3] + 1));
                                    boolean rightEdge = aheadOpen | isSlopeOrClimb(cellTypeAt(this.bounds[2], this.bounds[3]));
                                    boolean leftEdge = behindOpen | isSlopeOrClimb(cellTypeAt(this.bounds[0], this.bounds[3]));
                                    if (rightEdge && upHeld || leftEdge && actionA) {
                                        return 1;
                                    }
                                }
                                break;
                            }
                            case 3:
                                handleSpecialState(newGroup, newPhase);
                                playAnimation(32, this.flags3 & ~0xffff, this.flags3 & 0xffff);
                                applyMotion(2304, 0);
                                return 1;
                            case 4: {
                                GameCanvas neighbor;
                                if ((neighbor = getLinkedA()) == null || neighbor.kind != 57) {
                                    startDelay(10);
                                }
                                if (hasLivesFlag(1024)) {
                                    initDisplay();
                                }
                                int tile = cellTypeAt(this.posX, this.bounds[3] + 1);
                                // Later probes override earlier ones. A left slope just below-left
                                // of posX wins over one to the right, which wins over the tile
                                // directly underneath.
                                if (isClimbable(cellTypeAt(this.posX, this.bounds[3] - 1))) {
                                    tile = cellTypeAt(this.posX, this.bounds[3] - 1);
                                }
                                if (isClimbable(cellTypeAt(this.posX + 1, this.bounds[3]))) {
                                    tile = cellTypeAt(this.posX + 1, this.bounds[3]);
                                }
                                if (isClimbable(cellTypeAt(this.posX - 1, this.bounds[3] - 1))) {
                                    tile = cellTypeAt(this.posX - 1, this.bounds[3] - 1);
                                }
                                if (isSlopeOrClimb(tile)) {
                                    if (isClimbable(tile)) {
                                        setDirectionFlag(1);
                                    } else {
                                        clearDirectionFlag(1);
                                    }
                                    clearMotion();
                                    setRow(8);
                                    return 1;
                                }
                                if (neighbor == null && hasLivesFlag(2048)
                                        && (!isSolidCell(this.bounds[0], this.bounds[3] + 1)
                                                || !isSolidCell(this.bounds[2], this.bounds[3] + 1))) {
                                    clearMotion();
                                    setRow(31);
                                    return 1;
                                }
                                Resources.playSound(33);
                                break;
                            }
                            case 6:
                                clearMotion();
                                playWithToken(lookupCurrentPhase(), 0);
                                return 1;
                            case 11:
                                clearMotion();
                                // Moves to the bottom pixel of the current row, e.g. posY 45 gives
                                // 59.
                                setY(this.posY / 20 * 20 + 20 - 1);
                                playWithToken(24, 0);
                                break;
                            case 12:
                                clearMotion();
                                playWithToken(25, 0);
                                break;
                            case 28:
                                setFrame(36);
                                // Resets the tick count that phases 28 and 29 read.
                                this.counters[8] = 0;
                                clearMotion();
                                return 1;
                            case 29:
                                playAnimation(37, 0, 0);
                                applyMotion(2304, 0);
                                return 1;
                            case 31:
                                setFrame(38);
                                // Slides toward the side that already has ground under it. Phase
                                // 31's update ends the slide once the other edge is supported too.
                                if (isSolidCell(this.bounds[0], this.bounds[3] + 1)) {
                                    this.velocityX = -tuning[0];
                                } else {
                                    this.velocityX = tuning[0];
                                }
                                return 1;
                            default:
                                return -1;
                        }
                        // A case that breaks out of the phase switch still ends here with -1. This
                        // applies to phase 1 when no edge key matches, and to phases 4, 11 and 12.
                        return -1;
                    case 131072:
                        switch (this.phase) {
                            case 212:
                            case 213:
                                return 0;
                            default:
                                return -1;
                        }
                    default:
                        return -1;
                }
            case 8:
                switch (this.flags2) {
                    case 0:
                        switch (this.phase) {
                            case 8:
                                // Phase 8 of group 0 uses a box 22 wide. All other states use 72
                                // wide. Both are 72 tall with the bottom at 0.
                                this.bounds[0] = -11;
                                this.bounds[1] = -72;
                                this.bounds[2] = 11;
                                this.bounds[3] = 0;
                                return 1;
                            default:
                                this.bounds[0] = -36;
                                this.bounds[1] = -72;
                                this.bounds[2] = 36;
                                this.bounds[3] = 0;
                                return 1;
                        }
                    default:
                        this.bounds[0] = -36;
                        this.bounds[1] = -72;
                        this.bounds[2] = 36;
                        this.bounds[3] = 0;
                        break;
                }
                return 1;
            case 2001:
                // this sprite becomes the player
                player.setDirectionFlag(32);
                clearDirectionFlag(32);
                this.counters[3] = player.counters[3];
                if (player.hasParamFlag(8388608)) {
                    setParamFlag(8388608);
                }
                player = this;
                // Tuning is reset and reapplied before the overrides, so the overrides are not
                // lost. defaults[25] and defaults[26] are set too, so a later reset keeps these
                // values.
                resetTuning();
                restoreDefaults();
                tuning[0] = 2500;
                tuning[25] = 3072;
                defaults[25] = 3072;
                tuning[26] = -8192;
                defaults[26] = -8192;
                tuning[36] = 512;
                tuning[37] = 256;
                tuning[13] = 2560;
                setDirectionFlag(196608);
                return 1;
            default:
                // Event numbers 100 and above go to handleCustomEvent. Others not listed are
                // unhandled.
                if (event >= 100) {
                    return handleCommand(event);
                }
                return -1;
        }
    }

    private boolean hasPendingAction() {
        int probeX = isFacingRight() ? this.posX + 16 : this.posX - 16;
        int tile;
        // A tile 21 right beside the bottom edge with a 20 one cell further on starts phase 11.
        if ((tile = cellTypeAt(isFacingLeft() ? this.bounds[0] - 1 : this.bounds[2] + 1, this.bounds[3])) == 21
                && cellTypeAt(isFacingLeft() ? this.bounds[0] - 1 - 20 : this.bounds[2] + 1 + 20, this.bounds[3]) == 20) {
            moveTo(0, 11);
            return true;
        }

        // Otherwise a 21 under the probe point with an empty 0 cell beyond it starts phase 12. The
        // second tile is read at the bottom row, not one below.
        if (cellTypeAt(probeX, this.bounds[3] + 1) == 21
                && cellTypeAt(isFacingLeft() ? probeX - 1 - 20 : probeX + 1 + 20, this.bounds[3]) == 0) {
            moveTo(0, 12);
            return true;
        }

        return false;
    }

    private void alignToBlock() {
        int probeX = isFacingRight() ? this.posX + 16 : this.posX - 16;
        GameCanvas neighbor;
        if ((neighbor = getLinkedA()) == null && !rendererHandles(8)) {
            int flag;
            boolean stopped;
            if (!(stopped = (flag = this.phase == 1 ? 1 : 0) != 0 ? isBlocked(cellTypeAt(probeX, this.bounds[3] + 1))
                    : cellTypeAt(probeX, this.bounds[3] + 1) == 20)) {
                // This is the probe point measured from the anchor. The scan then steps whole
                // cells toward posX.
                int dist = this.targetX + probeX - this.posX;
                int step = this.posX >= dist ? 20 : -20;
                int scanX = dist;
                while (true) {
                    int d1 = scanX - probeX;
                    int d2 = dist - step - probeX;
                    // The first test stops the scan once scanX crosses probeX. In phases other
                    // than 1 the loop exits on its first pass, because the branch is only entered
                    // when the probe tile is not 20.
                    if ((d1 >= 0 && d2 >= 0 || d1 <= 0 && d2 <= 0 ? 1 : 0) == 0 || flag != 0
                            && !isBlocked(cellTypeAt(scanX, this.bounds[3] + 1))
                            || flag == 0 && cellTypeAt(probeX, this.bounds[3] + 1) != 20)
                        break;

                    scanX += step;
                }

                int alignedX;
                if (isFacingRight()) {
                    int scanCopy = scanX;
                    // Facing right snaps to the last pixel of the cell and facing left to its
                    // first, e.g. scanX 47 gives 59 or 40. The sprite is then placed 16 pixels
                    // back so its probe point sits on that edge.
                    alignedX = scanX / 20 * 20 + 20 - 1;
                } else {
                    int scanCopy = scanX;
                    alignedX = scanX / 20 * 20;
                }

                int finalX = alignedX;
                setX(isFacingRight() ? finalX - 16 : finalX + 16);
                int slide = computeSlideOffset();
                setY(this.posY - slide);
            }
        } else if (neighbor != null && neighbor.kind == 67) {
            int edgeX = isFacingRight() ? this.bounds[2] + 10 : this.bounds[0] - 10;
            int flag2;
            boolean stopped2;
            if (!(stopped2 = (flag2 = this.phase == 1 ? 1 : 0) != 0 ? isBlocked(cellTypeAt(edgeX, this.bounds[3] + 1))
                    : cellTypeAt(edgeX, this.bounds[3] + 1) == 20)) {
                // This applies only when the sprite overhangs the neighbour's horizontal extent.
                // Any other active actor touching the player cancels the slide.
                if (this.bounds[0] < neighbor.bounds[0] || this.bounds[2] > neighbor.bounds[2]) {
                    for (int i = 0; i < activeActors.length; i++) {
                        if (activeActors[i] != null && activeActors[i] != neighbor
                                && activeActors[i].overlapsWith(player))
                            return;
                    }

                    if (isFacingRight()) {
                        shiftX(neighbor.bounds[2], this.bounds[2]);
                    } else {
                        shiftX(neighbor.bounds[0], this.bounds[0]);
                    }
                }
            }
        }
    }
}
