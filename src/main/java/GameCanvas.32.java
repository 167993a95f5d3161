import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {

    /**
     * Handles one command and returns 1, or -1 for a command it does not know. 0 is the per-update
     * step for the current phase, 3 sets up the current phase, and 14 draws the health bar.
     * counters[0] holds the points the bar shows, counters[1] is a countdown, counters[2] the
     * route and counters[3] a cooldown.
     */
    private int handleKind73(int command) {
        exit: switch (command) {
            case -4:
                addOffsetEntry(this.kind, 4, 0);
                this.setKindDepth(this.kind, 62);
                break;
            case -1:
                this.counters[0] = 3;
                this.counters[2] = 1;
                this.counters[1] = Resources.randRange(2, 4);
            // Case -1 falls through to -2, so both set frameTimer to 210. counters[0] starts at 3,
            // matching the three slots the health bar draws.
            case -2:
                this.nextState = 210;
                break;
            case 0: {
                // A hero of kind 18 gets event 2006 on contact in every phase, except while the
                // hero is in phase 326.
                if (this.overlapsWith(player) && player.kind == 18 && player.phase != 326) {
                    player.handleEvent(2006, 64, 0, 0, this);
                }
                switch (this.phase) {
                    case 0: {
                        // The hero's flag 8388608 stays set until the phase 18 setup finds
                        // counters[0] at 0.
                        if (!player.hasParamFlag(8388608)) {
                            player.setParamFlag(8388608);
                        }
                        if (this.subFrame > 22) {
                            if (this.counters[1] > 0) {
                                this.setRow(8);
                                break;
                            }
                            this.setRow(1);
                        }
                        break;
                    }
                    case 2: {
                        if (this.velocityY <= 0) break;
                        this.setRow(3);
                        break;
                    }
                    case 3: {
                        if (this.canMoveDown()) {
                            this.setRow(4);
                            break;
                        }
                        // When it cannot move down, route 0 waits for posY to reach 700. Route 5
                        // waits for 800 and is then snapped to targetY. Any other route stays in
                        // phase 3.
                        switch (this.counters[2]) {
                            case 0: {
                                if (this.posY < 700) break;
                                this.setRow(4);
                                break;
                            }
                            case 5: {
                                if (this.posY < 800) break;
                                this.setY(this.targetY);
                                this.setRow(4);
                            }
                        }
                        break;
                    }
                    case 7: {
                        // still inside the visible area: keep moving
                        if (this.posX <= offsetX + ScreenConfig.screenWidth && this.posX >= offsetX) break;
                        // Integer.MIN_VALUE marks that one crossing is done. The first exit from
                        // the visible area negates velocityX for a return pass. The second exit
                        // clears the mark, sets 268435456 and moves to row 10.
                        if (this.hasParamFlag(Integer.MIN_VALUE)) {
                            this.setParamFlag(268435456);
                            this.setRow(10);
                            this.clearParamFlag(Integer.MIN_VALUE);
                            break;
                        }
                        this.turnAround();
                        this.velocityX = -this.velocityX;
                        this.setParamFlag(Integer.MIN_VALUE);
                        break;
                    }
                    case 8: {
                        if (this.animation.level != 2) break;
                        Resources.playSound(32);
                        int[] bounds = this.buildCells(1);
                        int startX = 0;
                        switch (this.counters[2]) {
                            case 0: {
                                startX = Resources.ANGLE_QUARTER / 2;
                                break;
                            }
                            case 1: {
                                startX = 0;
                                break;
                            }
                            case 2: {
                                startX = Resources.THREE_QUARTER_TURN;
                                break;
                            }
                            case 3: {
                                startX = Resources.ANGLE_HALF;
                                break;
                            }
                            case 4: {
                                startX = Resources.ANGLE_QUARTER;
                                break;
                            }
                            case 6: {
                                startX = Resources.ANGLE_QUARTER / 2;
                            }
                        }
                        // three shards fanned out from the start angle
                        int c = 0;
                        while (c < 3) {
                            GameCanvas fxShard = this.spawnStructure(2, GameCanvas.centerXOf(bounds), GameCanvas.centerYOf(bounds));
                            int offsetX = 6 * Resources.cos(startX);
                            // Resources.cos of ANGLE_QUARTER minus an angle gives its sine, so each
                            // shard gets a speed of 6 along startX.
                            int offsetY = 6 * Resources.cos(Resources.ANGLE_QUARTER - startX);
                            fxShard.setVelocity(offsetX, offsetY);
                            fxShard.clearDirectionFlag(1);
                            if (startX == 0 || startX == Resources.turnUnits) {
                                fxShard.setFrame(7);
                            } else if (startX == Resources.ANGLE_QUARTER) {
                                fxShard.setFrame(9);
                            } else if (startX == Resources.ANGLE_HALF) {
                                fxShard.setFrame(8);
                            } else if (startX == Resources.THREE_QUARTER_TURN) {
                                fxShard.setFrame(10);
                            } else if (offsetX > 0) {
                                if (offsetY > 0) {
                                    fxShard.setFrame(6);
                                } else {
                                    fxShard.setFrame(12);
                                }
                            } else if (offsetY > 0) {
                                fxShard.setFrame(5);
                            } else {
                                fxShard.setFrame(11);
                            }
                            // Consecutive shards are 32 angle units apart. Each shard's frame is
                            // chosen from the exact axis angles first, then from the quadrant its
                            // offsets fall in.
                            startX += 32;
                            ++c;
                        }
                        break;
                    }
                    case 9: {
                        if (this.subFrame != 4) break;
                        this.tryBeginAction();
                        player.moveTo(196608, 325);
                        player.setFrame(11);
                        player.clearMotion();
                        break;
                    }
                    case 13: {
                        this.fallToFloor();
                        if (this.subFrame != 2) break;
                        this.setRow(14);
                        break;
                    }
                    case 14: {
                        // Flag 67108864 makes the save happen once, and it runs only while the
                        // hero is kind 8.
                        if (!this.hasParamFlag(67108864) && player.kind == 8) {
                            this.setParamFlag(67108864);
                            Resources.playSound(15);
                            Resources.timerValue = 1000;
                            // store the hero's state and the live actors
                            Resources.writeShort(spriteData, 0, (short) player.spriteFlags);
                            // Values are stored as shorts at byte offsets 0, 2, 4 and 10, so
                            // coordinates outside the short range wrap.
                            Resources.writeShort(spriteData, 2, (short) player.posX);
                            Resources.writeShort(spriteData, 4, (short) player.posY);
                            Resources.writeShort(spriteData, 10, (short) (player.hasDirectionFlag(1) ? 1 : 0));
                            // The walk starts at activeActors[0] and follows nextActor until null.
                            // Actors whose spriteState is 0 or below are skipped.
                            GameCanvas a = actorList[0];
                            Resources.beginSave();
                            GameCanvas.saveState();
                            while (a != null) {
                                if (a.spriteFlags > 0) {
                                    Resources.saveActor(a);
                                }
                                a = a.nextSprite;
                            }
                        }
                    }
                    // Phase 14 has no break, so after the one-time save it also runs this check on
                    // every update and moves to row 15 once animFrame2 passes 22.
                    case 16: {
                        if (this.subFrame <= 22) break;
                        this.setRow(15);
                        --this.counters[1];
                        break;
                    }
                    case 15: {
                        // Route 6 fires on animation frame 3; every other route fires on frame 2.
                        int animIdx = this.counters[2] == 6 ? 3 : 2;
                        if (this.animation.level != animIdx) break;
                        Resources.playSound(32);
                        int[] bounds = this.buildCells(1);
                        int startX = 0;
                        switch (this.counters[2]) {
                            case 1: {
                                startX = Resources.ANGLE_QUARTER;
                                break;
                            }
                            case 4: {
                                startX = Resources.ANGLE_QUARTER;
                                break;
                            }
                            case 6: {
                                startX = Resources.ANGLE_QUARTER / 2;
                            }
                        }
                        int c = 0;
                        while (c < 2) {
                            GameCanvas fxShard = this.spawnStructure(2, GameCanvas.centerXOf(bounds), GameCanvas.centerYOf(bounds));
                            int offsetX = 6 * Resources.cos(startX);
                            int offsetY = 6 * Resources.cos(Resources.ANGLE_QUARTER - startX);
                            fxShard.setVelocity(offsetX, offsetY);
                            fxShard.clearDirectionFlag(1);
                            if (startX == Resources.ANGLE_QUARTER) {
                                fxShard.setFrame(9);
                            } else if (offsetX > 0) {
                                if (offsetY > 0) {
                                    fxShard.setFrame(6);
                                } else {
                                    fxShard.setFrame(12);
                                }
                            } else if (offsetY > 0) {
                                fxShard.setFrame(5);
                            } else {
                                fxShard.setFrame(11);
                            }
                            // Between the two shards, route 1 turns by -ANGLE_QUARTER/4, route 4
                            // by +ANGLE_QUARTER/4 and route 6 by a whole ANGLE_QUARTER. Any other
                            // route fires both shards along angle 0.
                            switch (this.counters[2]) {
                                case 1: {
                                    startX -= Resources.ANGLE_QUARTER / 4;
                                    break;
                                }
                                case 4: {
                                    startX += Resources.ANGLE_QUARTER / 4;
                                    break;
                                }
                                case 6: {
                                    startX += Resources.ANGLE_QUARTER;
                                }
                            }
                            ++c;
                        }
                        break;
                    }
                    case 17: {
                        if (this.subFrame <= 22) break;
                        if (this.counters[1] > 0) {
                            this.setRow(18);
                            break;
                        }
                        if (this.counters[2] == 6) {
                            this.setRow(22);
                            break;
                        }
                        this.setRow(18);
                        break;
                    }
                    case 19: {
                        if (this.velocityY <= 0) break;
                        this.setRow(20);
                        break;
                    }
                    case 20: {
                        // 1280 is 5 << 8, on the same shifted scale as the phase 7 crossing speed;
                        // the phase 27 setup uses 3840, which is 15 << 8.
                        this.velocityX = this.isFacingRight() ? 1280 : -1280;
                        this.resetAnimState(0, scrollOffset);
                        if (!this.canMoveDown()) break;
                        this.setRow(21);
                        break;
                    }
                    case 23: {
                        if (!intersects(this.buildCells(2), player.bounds)) break;
                        player.handleEvent(2006, 64, 0, 0, this);
                        break;
                    }
                    case 27: {
                        if (!this.canMoveDown()) break;
                        this.setRow(28);
                        break;
                    }
                    case 28: {
                        // The hero's actor 0 is reused unless it is missing or carries flag
                        // 1048576, in which case a new one is created. Either way it appears 100
                        // above this actor.
                        GameCanvas ball = player.findChild(0);
                        if (ball != null) {
                            if (ball.hasDirectionFlag(1048576)) {
                                player.spawnChild(this.posX, this.posY - 100, 5, 0);
                            } else {
                                ball.setPosition(this.posX, this.posY - 100);
                                ball.setFlag4194304IfIdle();
                            }
                        } else {
                            player.spawnChild(this.posX, this.posY - 100, 5, 0);
                        }
                        if (!intersects(this.bounds, player.buildCells(1))) break;
                        // Each contact with the hero costs one point of counters[0].
                        --this.counters[0];
                        if (this.posX > offsetX + ScreenConfig.SCREEN_CENTER_X) {
                            this.setDirectionFlag(1);
                        } else {
                            this.clearDirectionFlag(1);
                        }
                        this.setRow(29);
                    }
                }
                // This continues the hero sequence started in phase 9. Once phase 325 reaches its
                // last frame, the hero moves to 326. In 326, gameOver3 is set once posY is under
                // 750; otherwise the hero keeps moving down while it can.
                if (player.phase == 325) {
                    if (player.isLastFrame()) {
                        this.tryBeginAction();
                        player.setRow(326);
                        player.setFrame(6);
                        player.resetAnimState(0, scrollOffset);
                    }
                } else if (player.phase == 326) {
                    if (player.posY < 750) {
                        gameOver3 = true;
                    } else if (player.canMoveDown()) {
                        player.moveTo(0, 4);
                    }
                }
                // A pending 2021 request is taken only in phases 0, 10, 11 and 12. On route 0 it
                // goes to row 9 and is consumed. On any other route it moves to row 1 and the flag
                // stays set for the phase 4 setup to act on.
                if (this.hasParamFlag(536870912) && (this.phase == 0 || this.phase == 11 || this.phase == 12 || this.phase == 10)) {
                    if (this.counters[2] == 0) {
                        this.setRow(9);
                        this.clearParamFlag(536870912);
                    } else {
                        this.setRow(1);
                    }
                }
                // This stops at -1, the value command 2009 waits for.
                if (this.counters[3] >= 0) {
                    --this.counters[3];
                }
                // Tracking runs from phase 14 onward and stops once counters[0] reaches 0.
                if (this.phase >= 14 && this.counters[0] > 0) {
                    Resources.addEntity(this);
                }
                this.flushPendingKey();
                break;
            }
            case 3: {
                switch (this.phase) {
                    case 0: {
                        this.counters[1] = Resources.randRange(2, 4);
                        break;
                    }
                    case 1: {
                        this.clearMotion();
                        this.playWithToken(2, 2);
                        break exit;
                    }
                    case 2: {
                        this.setFrame(3);
                        switch (this.counters[2]) {
                            case 0: {
                                // With counters[1] at 0, route 0 heads for route 5, unless flag
                                // 1073741824 sends it to route 1.
                                if (this.counters[1] == 0) {
                                    if (this.hasParamFlag(1073741824)) {
                                        this.steerTo(-90, -100);
                                        this.counters[2] = 1;
                                        break exit;
                                    }
                                    if (player.posX > offsetX + ScreenConfig.SCREEN_CENTER_X) {
                                        this.setDirectionFlag(1);
                                        this.steerTo(-90, 100);
                                    } else {
                                        this.clearDirectionFlag(1);
                                        this.steerTo(90, 100);
                                    }
                                    this.counters[2] = 5;
                                    break exit;
                                }
                                if (this.hasParamFlag(1073741824)) {
                                    this.setDirectionFlag(1);
                                    this.steerTo(-90, -100);
                                    this.counters[2] = 1;
                                    break exit;
                                }
                                // Rolls 1 to 4 pick routes 1 to 4, each with its own jump. Any
                                // other result leaves counters[2] at 0.
                                int rand = Resources.randRange(1, 5);
                                switch (rand) {
                                    case 1: {
                                        this.setDirectionFlag(1);
                                        this.steerTo(-90, -100);
                                        this.counters[2] = 1;
                                        break exit;
                                    }
                                    case 2: {
                                        this.setDirectionFlag(1);
                                        this.steerTo(-90, 100);
                                        this.counters[2] = 2;
                                        break exit;
                                    }
                                    case 3: {
                                        this.clearDirectionFlag(1);
                                        this.steerTo(90, 100);
                                        this.counters[2] = 3;
                                        break exit;
                                    }
                                    case 4: {
                                        this.clearDirectionFlag(1);
                                        this.steerTo(90, -100);
                                        this.counters[2] = 4;
                                    }
                                }
                                break exit;
                            }
                            case 1: {
                                if (this.counters[1] == 0) {
                                    this.steerTo(180, 200);
                                    this.counters[2] = 5;
                                    break exit;
                                }
                                this.steerTo(90, 100);
                                break;
                            }
                            case 2: {
                                if (this.counters[1] == 0) {
                                    this.counters[2] = 5;
                                    this.setRow(10);
                                    break exit;
                                }
                                this.steerTo(90, -100);
                                break;
                            }
                            case 3: {
                                if (this.counters[1] == 0) {
                                    this.counters[2] = 5;
                                    this.setRow(10);
                                    break exit;
                                }
                                this.steerTo(-90, -100);
                                break;
                            }
                            case 4: {
                                if (this.counters[1] == 0) {
                                    this.steerTo(-180, 200);
                                    this.counters[2] = 5;
                                    break exit;
                                }
                                this.steerTo(-90, 100);
                                break;
                            }
                            case 5: {
                                if (this.posX > offsetX + ScreenConfig.SCREEN_CENTER_X) {
                                    this.steerTo(-90, -100);
                                    break;
                                }
                                this.steerTo(90, -100);
                                break;
                            }
                            default: {
                                break exit;
                            }
                        }
                        // Every route branch from 1 to 5 that does not end the setup returns to
                        // route 0 here. Only the default case leaves counters[2] unchanged.
                        this.counters[2] = 0;
                        break exit;
                    }
                    case 3:
                    case 20: {
                        this.setFrame(4);
                        break exit;
                    }
                    case 4: {
                        // The pending code defaults to 10, or 11 while counters[1] is above 0.
                        // Flag 1073741824 or 536870912 replaces it with 9, 1 or 0. 536870912 is
                        // cleared only when it leads to 9, and 1073741824 only on a non-zero
                        // route.
                        int pendingCode = 10;
                        if (this.hasParamFlag(1073741824)) {
                            if (this.counters[2] == 0) {
                                if (this.hasParamFlag(536870912)) {
                                    pendingCode = 9;
                                    this.clearParamFlag(536870912);
                                } else {
                                    pendingCode = 1;
                                }
                            } else {
                                pendingCode = 0;
                                this.clearParamFlag(1073741824);
                            }
                        } else if (this.hasParamFlag(536870912)) {
                            if (this.counters[2] == 0) {
                                pendingCode = 9;
                                this.clearParamFlag(536870912);
                            } else {
                                pendingCode = 1;
                            }
                        } else if (this.counters[1] > 0) {
                            pendingCode = 11;
                        }
                        this.playWithToken(5, pendingCode);
                        this.clearMotion();
                        // This snaps to the spot the route aims at: route 0 the centre, routes 1
                        // and 2 the left edge plus 20, routes 3 and 4 the right edge minus 20, and
                        // route 5 whichever edge is nearer.
                        switch (this.counters[2]) {
                            case 0: {
                                this.setX(offsetX + ScreenConfig.SCREEN_CENTER_X);
                                break;
                            }
                            case 1:
                            case 2: {
                                this.setX(offsetX + 20);
                                break;
                            }
                            case 3:
                            case 4: {
                                this.setX(offsetX + ScreenConfig.screenWidth - 20);
                                break;
                            }
                            case 5: {
                                if (this.posX > offsetX + ScreenConfig.SCREEN_CENTER_X) {
                                    this.setX(offsetX + ScreenConfig.screenWidth - 20);
                                    break;
                                }
                                this.setX(offsetX + 20);
                            }
                        }
                        this.setY(this.posY - 20);
                        this.fallToFloor();
                        if (this.posX > offsetX + ScreenConfig.SCREEN_CENTER_X) {
                            this.setDirectionFlag(1);
                            break exit;
                        }
                        this.clearDirectionFlag(1);
                        break exit;
                    }
                    case 5: {
                        int pendingCode = this.getDirtyMask();
                        this.playWithToken(21, pendingCode);
                        break exit;
                    }
                    case 6: {
                        this.setFrame(7);
                        break exit;
                    }
                    case 7: {
                        Resources.playSound(20);
                        this.setFrame(8);
                        // cross the screen over one run of the animation
                        if (this.posX > offsetX + ScreenConfig.SCREEN_CENTER_X) {
                            this.setDirectionFlag(1);
                            // / binds tighter than <<, so the width is divided first and the
                            // quotient shifted. For example, a 240-pixel width over 12 frames
                            // gives 20 << 8 = 5120.
                            this.velocityX = -(ScreenConfig.screenWidth / this.animation.frameCount() << 8);
                            break exit;
                        }
                        this.clearDirectionFlag(1);
                        this.velocityX = ScreenConfig.screenWidth / this.animation.frameCount() << 8;
                        break exit;
                    }
                    case 8: {
                        --this.counters[1];
                        this.playWithToken(9, 12);
                        break exit;
                    }
                    case 9: {
                        Resources.playSound(25);
                        this.clearMotion();
                        this.playWithToken(12, 1);
                        this.setParamFlag(1073741824);
                        GameCanvas.initDisplay();
                        break exit;
                    }
                    case 10: {
                        Resources.playSound(21);
                        this.clearMotion();
                        if (this.posX > offsetX + ScreenConfig.SCREEN_CENTER_X) {
                            this.setX(offsetX + ScreenConfig.screenWidth - 20);
                            this.setDirectionFlag(1);
                        } else {
                            this.setX(offsetX + 20);
                            this.clearDirectionFlag(1);
                        }
                        // 268435456 is set when phase 7 ends after its second pass. It selects
                        // pending code 1 instead of 7 and is traded here for 1073741824.
                        this.playWithToken(15, this.hasParamFlag(268435456) ? 1 : 7);
                        if (!this.hasParamFlag(268435456)) break exit;
                        this.clearParamFlag(268435456);
                        this.setParamFlag(1073741824);
                        break exit;
                    }
                    case 11: {
                        break;
                    }
                    case 12: {
                        this.playWithToken(19, 1);
                        break exit;
                    }
                    case 14: {
                        this.counters[1] = Resources.randRange(1, 3);
                        this.clearParamFlag(1073741824);
                    }
                    // Setup for phase 14 falls through here, so the freshly rolled counters[1] is
                    // tested at once: zero goes to row 22, otherwise the frame is chosen as for
                    // phase 16.
                    case 16: {
                        this.clearMotion();
                        if (this.counters[1] == 0) {
                            this.setRow(22);
                            break exit;
                        }
                        this.setFrame(this.counters[2] == 6 ? 16 : 20);
                        break exit;
                    }
                    case 15: {
                        int animIdx = this.counters[2] == 6 ? 10 : 9;
                        this.playWithToken(animIdx, 17);
                        break exit;
                    }
                    case 17: {
                        this.clearMotion();
                        this.setFrame(this.counters[2] == 6 ? 16 : 19);
                        break exit;
                    }
                    case 18: {
                        // With no points left, params[7] is passed to Effects.trigger if it is not
                        // negative, and the hero's flag 8388608 is released.
                        if (this.counters[0] == 0) {
                            if (this.params[7] >= 0) {
                                Effects.trigger(this.params[7], 6);
                                player.clearParamFlag(8388608);
                            }
                            break exit;
                        }
                        // Route 6 is placed 40 above bounds[3] before its next attack.
                        if (this.counters[2] == 6) {
                            this.setY(this.bounds[3] - 40);
                        }
                        this.playWithToken(2, 19);
                        break exit;
                    }
                    case 19: {
                        this.setFrame(3);
                        switch (this.counters[2]) {
                            case 1: {
                                this.steerTo(90, 0);
                                break;
                            }
                            case 4: {
                                this.steerTo(-90, 0);
                                break;
                            }
                            case 5: {
                                if (this.posX > offsetX + ScreenConfig.SCREEN_CENTER_X) {
                                    this.steerTo(-40, -200);
                                    this.setDirectionFlag(1);
                                } else {
                                    this.steerTo(40, -200);
                                    this.clearDirectionFlag(1);
                                }
                                this.setParamFlag(1073741824);
                                break;
                            }
                            case 6: {
                                // A roll of 1 leads to route 1; any other result leads to route 4.
                                int rand = Resources.randRange(1, 3);
                                switch (rand) {
                                    case 1: {
                                        this.setDirectionFlag(1);
                                        this.steerTo(-90, 0);
                                        this.counters[2] = 1;
                                        break;
                                    }
                                    default: {
                                        this.clearDirectionFlag(1);
                                        this.steerTo(90, 0);
                                        this.counters[2] = 4;
                                    }
                                }
                            }
                        }
                        break exit;
                    }
                    case 21: {
                        int x = 24;
                        if (this.counters[1] > 0) {
                            x = 16;
                        }
                        this.playWithToken(5, x);
                        this.clearMotion();
                        GameCanvas boss = null;
                        // The scan stops at the first null, so only the entries before it are
                        // searched. Without a kind 43 actor, posX is left as it is.
                        for (int i = 0; i < sprites.length && sprites[i] != null; ++i) {
                            if (sprites[i].kind != 43) continue;
                            boss = sprites[i];
                            break;
                        }
                        if (boss != null) {
                            // Route 1 stands 100 to the left of that actor, and route 4 100 to the
                            // right.
                            switch (this.counters[2]) {
                                case 1: {
                                    this.setX(boss.posX - 100);
                                    break;
                                }
                                case 4: {
                                    this.setX(boss.posX + 100);
                                }
                            }
                        }
                        this.setY(this.posY - 20);
                        this.fallToFloor();
                        if (this.posX > offsetX + ScreenConfig.SCREEN_CENTER_X) {
                            this.setDirectionFlag(1);
                            break exit;
                        }
                        this.clearDirectionFlag(1);
                        break exit;
                    }
                    case 22: {
                        this.playWithToken(17, 23);
                        break exit;
                    }
                    case 23: {
                        Resources.playSound(20);
                        this.setFrame(11);
                        break exit;
                    }
                    case 24: {
                        Resources.playSound(21);
                        this.playWithToken(15, 14);
                        break exit;
                    }
                    case 25: {
                        this.playWithToken(18, 26);
                        break exit;
                    }
                    case 26: {
                        this.setFrame(18);
                        break exit;
                    }
                    case 27: {
                        this.setFrame(13);
                        this.setY(this.posY + 20);
                        this.velocityX = this.isFacingRight() ? 3840 : -3840;
                        this.timer = scrollOffset;
                        this.counters[2] = 5;
                        break exit;
                    }
                    case 28: {
                        Resources.playSound(25);
                        this.clearMotion();
                        this.setY(this.posY - 20);
                        this.fallToFloor();
                        GameCanvas.initDisplay();
                        this.playWithToken(14, 18);
                        break exit;
                    }
                    case 29: {
                        Resources.playSound(21);
                        this.playWithToken(6, 18);
                        break exit;
                    }
                    default: {
                        break exit;
                    }
                }
                // Only the phase 0 and phase 11 setups reach this line; every other phase leaves
                // by break exit.
                int actionIdx = this.counters[1] > 0 ? 8 : 1;
                this.playWithToken(20, actionIdx);
                break;
            }
            case 14: {
                // health bar: frame, empty slots, then the remaining points
                Resources.spriteTable[19].draw(Resources.graphics, 3, 0, 210, 310, 0, 0, 0);
                int remaining = this.counters[0];
                // Three empty slots are drawn at x = 110, 85 and 60. Filled slots are drawn over
                // them from 110 leftwards, 25 apart.
                for (int i = 0; i < 3; ++i) {
                    Resources.spriteTable[19].draw(Resources.graphics, 15, 1, 110 - i * 25, 260, 0, 0, 0);
                }
                if (remaining > 0) {
                    // The clip is reset only when at least one filled slot is drawn.
                    Resources.graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                    for (int i = 0; i < remaining; ++i) {
                        Resources.spriteTable[19].draw(Resources.graphics, 12, 1, 110 - i * 25, 260, 0, 0, 0);
                    }
                }
                break;
            }
            case 2009: {
                // counters[3] is set to 45 and decremented each update while it is non-negative. A
                // new 2009 is therefore accepted only after 46 updates, and only in phases 0, 11
                // and 12.
                if (this.counters[3] >= 0) break;
                if (this.phase != 0 && this.phase != 11 && this.phase != 12) break;
                this.counters[3] = 45;
                this.setRow(5);
                break;
            }
            case 2021: {
                this.setParamFlag(536870912);
                break;
            }
            default: {
                return -1;
            }
        }
        return 1;
    }

    // Starts a jump whose flight time is split into rise and fall parts.
    private void steerTo(int worldDx, int worldDy) {
        int dx;
        int dy;
        // Heights are shifted by 8 for the fixed-point sqrt, and each root is a flight time from t
        // = sqrt(2h / g), with facing as g. dy is always the rise time and dx the fall time. Going
        // down (worldDy > 0), the rise is 25 and the fall worldDy + 25. Going up, the rise is
        // -worldDy + 25 and the fall 25, so the arc always peaks 25 above the higher end.
        int gravity = 25;
        if (worldDy > 0) {
            int distanceFactor = worldDy + gravity;
            dx = Resources.sqrt((distanceFactor << 8 << 1) / scrollOffset);
            dy = Resources.sqrt((gravity << 8 << 1) / scrollOffset);
        } else {
            int distanceFactor = -worldDy + gravity;
            dx = Resources.sqrt((gravity << 8 << 1) / scrollOffset);
            dy = Resources.sqrt((distanceFactor << 8 << 1) / scrollOffset);
        }
        // The horizontal speed spreads worldDx over the whole flight. For example, worldDx 90 with
        // a 6 + 9 tick flight gives (90 << 8) / 15 = 1536. The launch speed -facing * dy is what
        // gravity facing cancels in dy ticks, so the apex falls at the end of the rise.
        int speed = (worldDx << 8) / (dx + dy);
        this.setVelocity(speed, -scrollOffset * dy);
        this.resetAnimState(0, scrollOffset);
    }
}
