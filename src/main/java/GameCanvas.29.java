import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * One class serves as the canvas and as every sprite: the static fields hold the shared world
 * state, and the instance fields hold one sprite's position, state, counters and links.
 */
final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {


    /**
     * Tests the moving sprite against this sprite's surface segment from (x1, y1) to (x2, y2) at
     * the given angle. It attaches the sprite on a hit, keeps an attached sprite on the slope, and
     * for the hero records a landing height in counters[9].
     */
    private void moveWithCollision(int x1, int y1, int x2, int y2, int angle, GameCanvas gameCanvas) {
        // order the segment endpoints from left to right
        if (x1 > x2) {
            int i = x1;
            x1 = x2;
            x2 = i;
            i = y1;
            y1 = y2;
            y2 = i;
        }
        boolean isHero = gameCanvas == player;
        // Stays -1 only when neither slot 0 nor slot 1 is free or already holds the mover; the
        // array read below needs a slot found here.
        int n = -1;
        if (!isHero) {
            for (int j = 0; j < 2; ++j) {
                // The first match wins, so an empty slot 0 is taken before slot 1.
                if (this.targets[j] == null || this.targets[j] == gameCanvas) {
                    n = j;
                    break;
                }
            }
        } else {
            n = 0 + getTableB(this.kind, 4);
        }
        final GameCanvas gameCanvas2 = this.targets[n];
        final boolean b = gameCanvas2 == gameCanvas;
        final int phase = gameCanvas.phase;
        if (!b) {
            boolean overlap = false;
            int top = gameCanvas.posY;
            // The accel fields are fixed point with 8 fractional bits, so the shift gives whole
            // pixels. With posY 100 and accelY 768 the previous y is 97.
            int bottom = gameCanvas.posY - (gameCanvas.accelY >> 8);
            // The vertical sweep is widened by 2 pixels at each end. The example above becomes 102
            // to 95, and a sprite that did not move still gets a 4 pixel test line.
            if (bottom > top) {
                top -= 2;
                bottom += 2;
            } else {
                top += 2;
                bottom -= 2;
            }
            // The mover's path this step runs from its current position back to where it was one
            // step earlier, so a fast sprite cannot pass through the surface between frames.
            final boolean hit = Resources.sweep(x1, y1, x2, y2, gameCanvas.posX, top, gameCanvas.posX - (gameCanvas.accelX >> 8), bottom) != 0;
            // A hero in a fleeing phase is never caught, even when its sweep crosses the surface.
            if (!isHero || !player.isFleeingFrom(phase)) {
                overlap = hit;
            }
            if (overlap) {
                this.targets[n] = gameCanvas;
                if (isHero) {
                    player.targets[0 + getTableB(player.kind, 3)] = this;
                }
                // The intersection point is read from Resources straight after the hit test,
                // before any other segmentHit call.
                final int hitX = Resources.hitX;
                final int hitY = Resources.hitY;
                if (gameCanvas.velocityY != 0) {
                    if (isHero) {
                        if (player.phase == 204) {
                            player.moveTo(0, 4);
                        } else {
                            player.moveTo(0, 0);
                        }
                    } else {
                        gameCanvas.clearMotion();
                    }
                }
                if (isHero) {
                    if (player.phase == 204) {
                        player.moveTo(0, 4);
                    } else {
                        player.moveTo(0, 0);
                    }
                }
                gameCanvas.setPosition(hitX, hitY);
                // Within 20 pixels the hero's x snaps to this sprite's x.
                if (isHero && Math.abs(player.posX - this.posX) < 20) {
                    gameCanvas.setX(this.posX);
                }
            }
        } else if (b) {
            int hit;
            // The mover is attached and moving faster than one pixel per step (256 in 8.8) with no
            // vertical motion. It is placed along the slope from targetX/targetY before the test.
            if (Math.abs(gameCanvas.accelX) > 256 && gameCanvas.accelY == 0) {
                final int[] newSpriteOffset = scaleByAngle(gameCanvas.accelX, angle);
                gameCanvas.setPosition(gameCanvas.targetX + (newSpriteOffset[0] >> 8), gameCanvas.targetY + (newSpriteOffset[1] >> 8));
                // The bottom edge of the mover's bounds is tested first. If that misses, a 50
                // pixel vertical line through its centre is tested.
                if ((hit = Resources.sweep(x1, y1, x2, y2, gameCanvas.bounds[0], gameCanvas.bounds[3], gameCanvas.bounds[2], gameCanvas.bounds[3])) == 0) {
                    hit = Resources.sweep(x1, y1, x2, y2, gameCanvas.posX, gameCanvas.posY - 25, gameCanvas.posX, gameCanvas.posY + 25);
                }
            } else if ((hit = Resources.sweep(x1, y1, x2, y2, gameCanvas.bounds[0], gameCanvas.bounds[3], gameCanvas.bounds[2], gameCanvas.bounds[3])) == 0) {
                hit = Resources.sweep(x1, y1, x2, y2, gameCanvas.posX, gameCanvas.posY - 25, gameCanvas.posX, gameCanvas.posY + 25);
            }
            if (hit != 0) {
                if (isHero && player.getLinkedA() == null) {
                    player.targets[0 + getTableB(player.kind, 3)] = this;
                    this.targets[0 + getTableB(this.kind, 4)] = this;
                    if (player.velocityY > 0) {
                        player.moveTo(0, 0);
                    }
                }
                // A result of -1 counts as a hit for the links above but never moves the mover
                // onto the slope.
                if ((!isHero || !player.isFleeingFrom(phase) && player.phase != 5) && hit != -1) {
                    final int posX8 = this.posX;
                    final int n8 = this.posY;
                    if (posX8 == gameCanvas.posX) {
                        gameCanvas.setPosition(posX8, n8);
                    } else {
                        // The y is taken along the slope as tan in 8.8 times the x distance. With
                        // a distance of 10 and tan 128 (0.5) the y is 5 below this.posY.
                        gameCanvas.setY(n8 + ((gameCanvas.posX - posX8) * Resources.tangent(angle) >> 8));
                    }
                }
            } else if (isHero) {
                this.targets[0 + getTableB(this.kind, 4)] = null;
                if (player.getLinkedA() == this) {
                    player.targets[0 + getTableB(player.kind, 3)] = null;
                }
            } else {
                this.targets[n] = null;
            }
        }
        // Runs only while the hero's x lies between x1 and x2, which the swap at the top keeps in
        // ascending order.
        if (isHero && (this.targets[n] != gameCanvas || gameCanvas.flags2 == 131072) && inRange(player.posX, x1, x2)) {
            if (this.targets[n] == gameCanvas) {
                player.counters[9] = player.posY;
                return;
            }
            if (player.posY <= Math.min(y1, y2)) {
                boolean b4 = false;
                final int min = Math.min(y1, y2);
                // findPath[0] holds the entry count, and each entry packs x in the high 16 bits
                // and y in the low 16. A tile of 20 or more anywhere between the hero and the
                // surface blocks the landing height.
                final int[] findPath = lineCells(player.posX, player.posY, player.posX, min);
                for (int k = 1; k <= findPath[0]; ++k) {
                    if (Resources.tileAt(findPath[k] >> 16, findPath[k] & 0xFFFF) >= 20) {
                        b4 = true;
                        break;
                    }
                }
                // -86065491 means no landing height has been recorded yet
                if (!b4 && (player.counters[9] == -86065491 || player.counters[9] > min)) {
                    // Records the surface height under the hero's x, using the same slope formula
                    // as above.
                    player.counters[9] = this.posY + ((player.posX - this.posX) * Resources.tangent(angle) >> 8);
                }
            }
        }
    }

    /**
     * Moves up to params[8] child sprites in a circle around (params[1], params[2]). Bit i of
     * counters[1] latches once child i is gone, and from then on that child is never moved or
     * spawned again.
     */
    private int handleKind61(final int n) {
        switch (n) {
            case 0: {
                // When params[10] is positive, counters[0] is a radius that swings between
                // params[6] and params[10] by params[7] per step. Otherwise counters[0] is an
                // angle in degrees that advances by params[7], and the radius stays at params[6].
                if (this.params[10] > 0) {
                    if (this.counters[0] <= this.params[6]) {
                        this.clearDirectionFlag(Integer.MIN_VALUE);
                        this.counters[0] = this.params[6];
                    } else if (this.counters[0] >= this.params[10]) {
                        this.setDirectionFlag(Integer.MIN_VALUE);
                        this.counters[0] = this.params[10];
                    }
                    final int[] counters = this.counters;
                    counters[0] += (this.hasDirectionFlag(Integer.MIN_VALUE) ? (-this.params[7]) : this.params[7]);
                    int n2 = 0;
                    // params[8] must not be zero. The integer division spaces 4 children 90
                    // degrees apart, and 7 children 51 degrees apart with a wider last gap.
                    final int n3 = 360 / this.params[8];
                    for (int i = this.params[9]; i < this.params[8]; ++i, n2 += n3) {
                        // Converts degrees into the angle units used by Resources.sin.
                        final int n4 = n2 * Resources.turnUnits / 360;
                        // A missing child, or one carrying flag 1048576, sets its bit. Children
                        // are moved only while their own phase is 0.
                        if (this.targets[i] == null || this.targets[i].hasDirectionFlag(1048576) || (this.counters[1] >> i & 0x1) != 0x0) {
                            final int[] counters2 = this.counters;
                            counters2[1] |= 1 << i;
                        } else if (this.targets[i].phase == 0) {
                            // sin(quarterTurn - a) gives the cosine. The products are 8.8 fixed
                            // point, hence the shift.
                            this.targets[i].setPosition(this.params[1] + (this.counters[0] * Resources.sin(Resources.ANGLE_QUARTER - n4) >> 8), this.params[2] + (this.counters[0] * Resources.sin(n4) >> 8));
                        }
                    }
                    return 1;
                }
                final int[] counters3 = this.counters;
                counters3[0] += this.params[7];
                // This loop starts at 0 while spawning starts at params[9], so any slot below
                // params[9] is found empty here and has its bit set.
                for (int j = 0; j < this.params[8]; ++j) {
                    // Multiplying before dividing keeps the spacing exact. Child 1 of 7 sits 51
                    // degrees ahead of counters[0].
                    final int n5 = this.counters[0] + j * 360 / this.params[8];
                    final int n6 = n5 * Resources.turnUnits / 360;
                    if (this.targets[j] == null || this.targets[j].hasDirectionFlag(1048576) || (this.counters[1] >> j & 0x1) != 0x0) {
                        final int[] counters4 = this.counters;
                        counters4[1] |= 1 << j;
                    } else if (this.targets[j].phase == 0) {
                        this.targets[j].setPosition(this.params[1] + (this.params[6] * Resources.sin(Resources.ANGLE_QUARTER - n6) >> 8), this.params[2] + (this.params[6] * Resources.sin(n6) >> 8));
                    }
                }
                return 1;
            }
            case 1:
            case 3: {
                return 1;
            }
            case 18: {
                return 912;
            }
            case -1:
            case -2: {
                int n7 = 0;
                final int n8 = 360 / this.params[8];
                for (int l = this.params[9]; l < this.params[8]; ++l, n7 += n8) {
                    final int n9 = n7 * Resources.turnUnits / 360;
                    // Only slots whose bit is clear are spawned, so a reset never brings back a
                    // child that has been removed.
                    if ((this.counters[1] >> l & 0x1) == 0x0) {
                        this.targets[l] = newSprite(-8, 0, new int[] {
                            this.spriteFlags,
                            this.params[1] + (this.params[6] * Resources.sin(Resources.ANGLE_QUARTER - n9) >> 8),
                            this.params[2] + (this.params[6] * Resources.sin(n9) >> 8),
                            0,
                            0,
                            0
                        }, Resources.spriteTable[16]);
                        this.targets[l].setDirectionFlag(268435456);
                        this.targets[l].nextState = 207;
                    }
                }
                // In swinging mode a zero radius is at or below params[6] for any non-negative
                // params[6], so the next step clamps it up to params[6].
                this.counters[0] = 0;
                return 1;
            }
            case -4: {
                this.addOffsetEntry(this.kind, 2, 10);
                this.setKindDepth(this.kind, 62);
                return 1;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Phases run 0 (wait for the hero to enter the box set by params[1], params[2] and params[6]
     * to params[8]), then 1, then 2 (hurts the hero on overlap), and 4 ends the sprite. Codes
     * 2015, 2004 and 2009 force phase 4.
     */
    private int handleKind62(final int n) {
        switch (n) {
            case 2015: {
                // The guard keeps a repeated event from restarting phase 4.
                if (this.phase != 4) {
                    this.setRow(4);
                }
                return 1;
            }
            case 2004:
            case 2009: {
                this.clearVelocityAndFrame();
                if (this.phase != 4) {
                    this.setRow(4);
                }
                return 1;
            }
            case 0: {
                switch (this.phase) {
                    case 0: {
                        if (inRange(player.posX, this.params[1] + this.params[6], this.params[1] + this.params[7]) && inRange(player.posY, this.params[2], this.params[2] + this.params[8])) {
                            this.tryBeginAction();
                            this.setRow(1);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (this.posY > player.bounds[1] + 20) {
                            this.setRow(2);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (this.posY > player.posY) {
                            this.setRow(4);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (player.flags2 != 3 && intersects(this.buildCells(1), player.bounds)) {
                            player.handleEvent(2006, 64, 0, 0, this);
                        }
                        // Phase 2 ends once the sprite is more than activeRange from the hero on
                        // either side.
                        if (!inRange(this.posX, player.posX - ScreenConfig.activeRange, player.posX + ScreenConfig.activeRange)) {
                            this.markLanded();
                            break;
                        }
                        break;
                    }
                    case 4: {
                        // Phase 4 ends after 30 frames or as soon as the sprite no longer overlaps
                        // a tile.
                        if (this.subFrame > 30 || !this.isFull()) {
                            this.markLanded();
                            break;
                        }
                        break;
                    }
                }
                return 1;
            }
            case 3: {
                switch (this.phase) {
                    case 1: {
                        this.turnFrom(player);
                        this.setFrame(1);
                        // 512 and 1536 are 2 and 6 pixels per step in 8.8.
                        this.setVelocity((this.posX < player.posX) ? 512 : -512, 1536);
                        break;
                    }
                    case 0: {
                        this.setFrame(0);
                        this.clearDirectionFlag(65536);
                        break;
                    }
                    case 2: {
                        this.setFrame(2);
                        this.setVelocity((this.velocityX > 0) ? 1536 : -1536, 0);
                        break;
                    }
                    case 4: {
                        this.clearMotion();
                        // The horizontal push of 10 pixels per step takes its sign from whether
                        // the sprite faces the hero and which side of the hero it is on. The
                        // vertical push is -20.
                        this.applyMotion(this.isFacingLeft() ? ((this.posX <= player.posX) ? 2560 : -2560) : ((this.posX > player.posX) ? 2560 : -2560), -5120);
                        this.timer = 1280;
                        this.setFrame(3);
                        Resources.playSound(17);
                        break;
                    }
                    case 3: {
                        this.clearMotion();
                        this.playWithToken(2, 4);
                        break;
                    }
                }
                return 1;
            }
            case 1: {
                this.updateHeroState();
                return 1;
            }
            case 5: {
                return 1;
            }
            case -1:
            case -2: {
                this.nextState = 205;
                // Both -1 and -2 set nextState, but only -1 also rewinds to phase 0.
                if (n == -1) {
                    this.setRow(0);
                    this.clearDirectionFlag(65536);
                }
                return 1;
            }
            case -4: {
                this.setKindFlag(this.kind, 12);
                this.setKindDepth(this.kind, 62);
                return 1;
            }
            default: {
                return -1;
            }
        }
    }

    private int handleKind63(final int n) {
        switch (n) {
            case 1031: {
                this.clearDirectionFlag(65536);
                this.setRow(2);
                return 1;
            }
            case 1030: {
                this.setDirectionFlag(65536);
                this.setRow(1);
                return 1;
            }
            case 0: {
                // The camera x centres the hero, and the y puts the hero three quarters of the way
                // down the screen plus 10. With a height of 320 that is posY - 230.
                final int n2 = player.posX - ScreenConfig.SCREEN_CENTER_X;
                int b = player.posY - (ScreenConfig.screenHeight * 3 >> 2) + 10;
                switch (this.phase) {
                    case 1: {
                        // The check on flags2 keeps the hero from being sent into the same state
                        // again every frame.
                        if (player.posY >= this.bounds[1] && inRange(player.posX, this.bounds[0], this.bounds[2]) && player.flags2 != 458752 && player.flags2 != 701) {
                            player.moveTo(458752, 701);
                        }
                        // The camera top is held low enough that this sprite's posY + 15 stays at
                        // or above the bottom edge of the screen.
                        b = Math.min(b, -ScreenConfig.screenHeight + this.posY + 15);
                        setCameraTarget(n2, b);
                        break;
                    }
                }
                return 1;
            }
            case 1: {
                if (this.animation != null) {
                    this.animation.frameDelay = this.params[8];
                }
                this.updateHeroState();
                return 1;
            }
            case -4: {
                this.setKindFlag(this.kind, 12);
                this.setKindDepth(this.kind, 62);
                return 1;
            }
            case 5: {
                return 1;
            }
            case 3: {
                switch (this.phase) {
                    case 1: {
                        // params[7] is in whole pixels and is shifted into 8.8. The negative sign
                        // moves toward smaller y.
                        this.velocityY = -(this.params[7] << 8);
                        break;
                    }
                    case 2: {
                        this.clearMotion();
                        break;
                    }
                }
                return 1;
            }
            case -1:
            case -2: {
                this.nextState = 205;
                return 1;
            }
            default: {
                return -1;
            }
        }
    }

    private int handleKind64(final int n) {
        switch (n) {
            case 0: {
                switch (this.phase) {
                    case 0: {
                        if (this.overlapsWith(player) && inRange(player.posX, this.bounds[0], this.bounds[2])) {
                            this.targets[1] = player;
                            this.setRow(1);
                            break;
                        }
                        // activeActors ends at its first null. The first kind 55 actor that passes
                        // isValidTarget wins.
                        for (int i = 0; i < GameCanvas.activeActors.length; ++i) {
                            if (GameCanvas.activeActors[i] == null) {
                                break;
                            }
                            if (GameCanvas.activeActors[i].kind == 55 && this.overlapsWith(GameCanvas.activeActors[i])) {
                                this.targets[1] = GameCanvas.activeActors[i];
                                this.setRow(1);
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (this.targets[1] != null && !this.overlapsWith(this.targets[1])) {
                            this.targets[1] = null;
                            this.setRow(3);
                            break;
                        }
                        break;
                    }
                }
                // Runs every update whatever the phase.
                this.flushPendingKey();
                return 1;
            }
            case -4: {
                this.addOffsetEntry(this.kind, 0, 2);
                return 1;
            }
            case -1:
            case -2: {
                // A negative params[6] leaves targets[0] unset, yet phases 2 and 3 dispatch to
                // targets[0], so those phases need it set here.
                if (this.params[6] >= 0) {
                    this.targets[0] = this.findById(this.params[6]);
                }
                return 1;
            }
            case 3: {
                switch (this.phase) {
                    case 0: {
                        this.setFrame(this.params[3]);
                        break;
                    }
                    case 1: {
                        this.playWithToken(this.getDispX() + 1, 2);
                        break;
                    }
                    case 2: {
                        this.setFrame(this.getDispX() + 1);
                        this.targets[0].dispatch(2017);
                        break;
                    }
                    case 3: {
                        this.playWithToken(this.getDispX() + 1, 0);
                        this.targets[0].dispatch(2018);
                        break;
                    }
                }
                return 1;
            }
            default: {
                return -1;
            }
        }
    }

    private int handleKind65(final int n) {
        switch (n) {
            case 0: {
                switch (this.phase) {
                    case 0: {
                        this.moveWithCollision(true, true);
                        this.resolveCollision(true, this.bounds[1] + 20 > player.bounds[3], true, 0);
                        if (!isOnGround() && this.findNearbySprite(true) == null) {
                            this.setRow(2);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (!isOnGround() && this.findNearbySprite(true) == null) {
                            this.setRow(2);
                        } else if ((this.velocityX > 0 && this.bounds[2] > this.params[7]) || (this.velocityX < 0 && this.bounds[0] < this.params[7])) {
                            if (this.hasDirectionFlag(1)) {
                                this.markLanded();
                            } else {
                                if (this.velocityX > 0) {
                                    this.shiftX(this.params[7], this.bounds[2]);
                                } else {
                                    this.shiftX(this.params[7], this.bounds[0]);
                                }
                                this.setRow(0);
                            }
                        } else if (this.velocityX > 0 && this.cellTypeAt(this.bounds[2], this.centerY()) >= 9) {
                            // Snaps the right edge back onto the 20 pixel grid. With a right edge
                            // of 87 this gives 60.
                            this.shiftX((this.bounds[2] - 20) / 20 * 20, this.bounds[2]);
                            this.setRow(0);
                        } else if (this.velocityX < 0 && this.cellTypeAt(this.bounds[0], this.centerY()) >= 9) {
                            // With a left edge of 43 this gives 60.
                            this.shiftX((this.bounds[0] + 20) / 20 * 20, this.bounds[0]);
                            this.setRow(0);
                        }
                        // The hero is affected only when this sprite's top is more than 20 pixels
                        // above the hero's bottom.
                        if (this.bounds[1] + 20 < player.bounds[3] && intersects(this.bounds, player.bounds)) {
                            player.handleEvent(1018, 0, 0, 0, this);
                        }
                        break;
                    }
                    case 2: {
                        if (this.bounds[1] + 20 < player.bounds[3] && intersects(this.bounds, player.bounds)) {
                            player.handleEvent(1018, 0, 0, 0, this);
                        }
                        // Every matching actor receives 2020, but only the first reply is kept.
                        // The sprite resumes moving only if that reply was -1 or no actor matched.
                        int n2 = -1;
                        for (int i = 0; i < GameCanvas.activeActors.length; ++i) {
                            if (GameCanvas.activeActors[i] == null) {
                                break;
                            }
                            if (GameCanvas.activeActors[i].kind != 57 && GameCanvas.activeActors[i] != this && inRange(this.posX, GameCanvas.activeActors[i].bounds[0], GameCanvas.activeActors[i].bounds[2]) && this.overlapsWith(GameCanvas.activeActors[i])) {
                                if (n2 == -1) {
                                    n2 = GameCanvas.activeActors[i].handleEvent(2020, 0, 0, 0, this);
                                } else {
                                    GameCanvas.activeActors[i].handleEvent(2020, 0, 0, 0, this);
                                }
                            }
                        }
                        if (n2 == -1 && this.tryPursue(true)) {
                            this.setRow(1);
                            break;
                        }
                        break;
                    }
                }
                this.flushPendingKey();
                return 1;
            }
            case 3: {
                switch (this.phase) {
                    case 1: {
                        this.setFrame(15);
                        this.velocityX = this.params[6] << 8;
                        break;
                    }
                    case 2: {
                        this.setFrame(this.params[3]);
                        if (this.getDirtyMask() == 1) {
                            if (this.velocityX > 0) {
                                // Aligns to the 20 pixel grid. A left edge of 47 goes to 41, and a
                                // right edge of 47 goes to 59.
                                this.shiftX(this.bounds[0] / 20 * 20 + 1, this.bounds[0]);
                            } else {
                                this.shiftX((this.bounds[2] / 20 + 1) * 20 - 1, this.bounds[2]);
                            }
                        }
                        this.clearVelocityAndFrame();
                        this.timer = scrollOffset;
                        break;
                    }
                    case 0: {
                        this.clearMotion();
                        this.setFrame(this.params[3]);
                        break;
                    }
                }
                return 1;
            }
            case -1:
            case -2: {
                return 1;
            }
            case 1009: {
                this.setRow(1);
                this.setDirectionFlag(65536);
                return 1;
            }
            case -4: {
                this.setKindFlag(this.kind, 4);
                this.setKindDepth(this.kind, 62);
                return 1;
            }
            default: {
                return -1;
            }
        }
    }

    private int handleKind66(final int n) {
        switch (n) {
            case 1031: {
                this.clearDirectionFlag(65536);
                this.setRow(2);
                return 1;
            }
            case 1030: {
                this.setDirectionFlag(65536);
                this.setRow(1);
                // clockMs is shifted into 8.8 as the vertical speed.
                this.velocityY = clockMs << 8;
                return 1;
            }
            case 0: {
                int b = player.posY - (ScreenConfig.screenHeight * 3 >> 2) + 10;
                switch (this.phase) {
                    case 1: {
                        for (int i = 0; i < 3; ++i) {
                            if (this.targets[i] != null) {
                                // Sets each attached sprite's upper limit to this sprite's top
                                // plus counters[0].
                                this.targets[i].shiftY(this.bounds[1] + this.counters[0], this.targets[i].bounds[3]);
                            }
                        }
                        if (player.posY >= this.bounds[1] && inRange(player.posX, this.bounds[0], this.bounds[2])) {
                            player.handleEvent(1018, 0, 0, 0, this);
                        }
                        b = Math.min(b, -ScreenConfig.screenHeight + this.posY + 15);
                        // Unlike the similar camera code elsewhere, the camera x stays where it is
                        // and only y follows.
                        setCameraTarget(offsetX, b);
                        break;
                    }
                }
                return 1;
            }
            case 1: {
                this.updateHeroState();
                return 1;
            }
            case -4: {
                this.addOffsetEntry(this.kind, 1, 3);
                this.setKindDepth(this.kind, 62);
                return 1;
            }
            case 5: {
                return 1;
            }
            case 3: {
                switch (this.phase) {
                    case 1: {
                        this.counters[0] = 0;
                        break;
                    }
                    case 2: {
                        this.clearMotion();
                        break;
                    }
                }
                return 1;
            }
            // Falls through into -1 with no break. -2 first drops all three links, then shares the
            // -1 work.
            case -2: {
                for (int i = 0; i < 3; ++i) {
                    this.targets[i] = null;
                }
            }
            case -1: {
                this.nextState = 211;
                this.setDirectionFlag(1073741824);
                return 1;
            }
            default: {
                return -1;
            }
        }
    }
}
