import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Each instance is one game object. The statics hold the camera, input state and object lists that
 * all instances share.
 */
final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {

    // Message handler of the rope: values[0] is the length, values[2] the angle, values[3] the angular speed
    private int handleKind43(int message) {
        // Returns 1 when the message is handled and -1 for any other message.
        switch (message) {
            case -4:
                addOffsetEntry(kind, 4, 1);
                break;
            case -2:
            case -1:
                {
                    // Full length is params[6] segments of 10 pixels in 8.8 fixed point, since
                    // 2560 is 10 << 8.
                    counters[0] = this.params[6] * 2560;
                    counters[2] = 0;
                    counters[3] = 0;
                    if (this.params[11] >= 0) {
                        // A negative params[11] means nothing is attached.
                        targets[0] = findById(this.params[11]);
                    }
                    setDirectionFlag(1073741824);
                    // With flag 4 the rope starts in the free swing state, not holding the player.
                    if (hasParamFlag(4)) {
                        setRow(3);
                        clearParamFlag(Integer.MIN_VALUE);
                        flags2 = 0;
                    }
                    break;
                }
            case 0:
                switch (phase) {
                    case 0:
                        {
                            if (targets[0] == null) {
                                int length = counters[0];
                                if (hasParamFlag(8)) {
                                    GameCanvas obj;
                                    // activeObjects ends at its first null entry, so the scan
                                    // stops there.
                                    for (int k = 0; k < sprites.length && (obj = sprites[k]) != null; k++) {
                                        if (obj.kind == 73) {
                                            if (obj.counters[2] != 6 && obj.phase == 20) {
                                                // While idle the rope hangs straight down, so a
                                                // vertical line of the current length is tested
                                                // against the object's box.
                                                if (rectIntersects(this.posX, this.posY, this.posX, this.posY + (length >> 8), obj.bounds)) {
                                                    obj.counters[2] = 6;
                                                    obj.setRow(obj.hasParamFlag(1073741824) ? 14 : 16);
                                                    obj.setPosition(this.posX, this.posY);
                                                    // A captured object skips the check below for this
                                                    // frame, so it cannot also start the swing in the
                                                    // same frame.
                                                    continue;
                                                }
                                            }
                                            // A captured object that has reached state 23 starts
                                            // the swing.
                                            if (obj.counters[2] == 6 && obj.phase == 23) {
                                                setRow(1);
                                            }
                                        }
                                    }
                                    int velocity = counters[3];
                                    int angle = counters[2];
                                    if (velocity != 0 || angle != 0) {
                                        // The angle moves by twice the velocity each frame, and
                                        // the velocity is then pulled by the sine term scaled by
                                        // two.
                                        angle += velocity << 1;
                                        velocity -= Resources.cos(Resources.ANGLE_QUARTER - (angle >> 8)) << 1;
                                        int previousMode = flags2;
                                        flags2 = angle > 0 ? 1 : -1;
                                        if (!hasParamFlag(1) && previousMode != flags2) {
                                            // Each time the swing crosses zero without flag 1,
                                            // half the speed is lost here. States 1 and 2 lose
                                            // only an eighth, so 800 becomes 400 here but 700
                                            // there.
                                            velocity -= velocity >> 1;
                                        }
                                    }
                                    counters[3] = velocity;
                                    counters[2] = angle;
                                    // The length is kept between 10240 and 66560, which is 40 to
                                    // 260 pixels once shifted down by 8. This keeps the divisions
                                    // by ropeLength off zero.
                                    if (counters[0] > 66560) {
                                        counters[0] = 66560;
                                    }
                                    if (counters[0] < 10240) {
                                        counters[0] = 10240;
                                    }
                                    // The angle is limited to +-11520, which is 45 once shifted
                                    // down by 8. Hitting a limit stops the swing.
                                    if (angle < -11520) {
                                        angle = -11520;
                                        velocity = 0;
                                    }
                                    if (angle > 11520) {
                                        angle = 11520;
                                        velocity = 0;
                                    }
                                    // Snaps a nearly still rope to rest. The mask test only passes
                                    // for values 0 to 127, because any negative value keeps its
                                    // high bits set.
                                    if ((angle & ~0x7f) == 0 && (velocity & ~0x7f) == 0) {
                                        velocity = 0;
                                        angle = 0;
                                    }
                                    counters[3] = velocity;
                                    counters[2] = angle;
                                    // In the flag 8 mode the player is never tested for grabbing.
                                    break;
                                }
                                if (player.flags2 == 131072) {
                                    if (rectIntersects(this.posX, this.posY, this.posX, this.posY + (length >> 8), player.bounds)) {
                                        tryBeginAction();
                                        // State 311 set here is the state that message 16 pins to
                                        // the rope end.
                                        player.moveTo(196608, 311);
                                        setRow(1);
                                    }
                                }
                                break;
                            }
                            // The rope starts moving when flag 2 is set or when an attached type
                            // 23 object holds something. Until then the attached object just
                            // follows the rope end.
                            if (hasParamFlag(2) || targets[0].kind == 23 && targets[0].getLinkedB() != null) {
                                setRow(1);
                            }
                            int ropeLength = counters[0] >> 8;
                            int swing = Resources.toAngle(counters[2]) >> 8;
                            int offsetX = (ropeLength * Resources.cos(Resources.ANGLE_QUARTER - swing)) >> 8;
                            int offsetY = (ropeLength * Resources.cos(swing)) >> 8;
                            targets[0].setX(this.posX + offsetX);
                            targets[0].setY(this.posY + offsetY);
                            break;
                        }
                    case 1:
                        {
                            // The target is the player, or with flag 8 the last type 73 object in
                            // the active list.
                            GameCanvas target = player;
                            if (hasParamFlag(8)) {
                                GameCanvas obj;
                                for (int k = 0; k < sprites.length && (obj = sprites[k]) != null; k++) {
                                    if (obj.kind == 73) {
                                        target = obj;
                                    }
                                }
                            }
                            int velocity = counters[3];
                            int angle = counters[2];
                            if (hasParamFlag(8)) {
                                if (target.phase == 23) {
                                    // The target is pushed along its own facing only from timer 7
                                    // up to params[10]. After that it is released in state 20, and
                                    // the rope goes to state 2.
                                    if (target.subFrame < this.params[10]) {
                                        if (target.subFrame > 6) {
                                            if (target.isFacingLeft()) {
                                                angle -= this.params[9] << 8;
                                                flags2 = -1;
                                            } else {
                                                angle += this.params[9] << 8;
                                                flags2 = 1;
                                            }
                                        }
                                    } else {
                                        target.setRow(20);
                                        target.counters[2] = target.isFacingRight() ? 4 : 1;
                                        setRow(2);
                                    }
                                }
                            } else {
                                if (velocity != 0 || angle != 0) {
                                    angle += velocity << 1;
                                    velocity -= Resources.cos(Resources.ANGLE_QUARTER - (angle >> 8)) << 1;
                                    int previousMode = flags2;
                                    flags2 = angle > 0 ? 1 : -1;
                                    if (!hasParamFlag(1) && previousMode != flags2) {
                                        velocity -= velocity >> 3;
                                    }
                                }
                                // The push of params[9] per frame lasts only while timer is below
                                // params[10].
                                if (subFrame < this.params[10]) {
                                    if (target.isFacingLeft()) {
                                        angle -= this.params[9] << 8;
                                    } else {
                                        angle += this.params[9] << 8;
                                    }
                                    paused = true;
                                }
                            }
                            // Once the rope end has reached its full length, the player may let go or push the swing
                            if (!hasParamFlag(8) && Resources.ropeEndY - this.posY >= counters[0] >> 8) {
                                if (targets[0] != null) {
                                    if (targets[0].kind == 23 && targets[0].getLinkedB() != null) {
                                        if (boostLeft) {
                                            target.setDirectionFlag(1);
                                            player.moveTo(131072, 201);
                                            setRow(2);
                                            break;
                                        }
                                        if (altHeld) {
                                            target.clearDirectionFlag(1);
                                            player.moveTo(131072, 201);
                                            setRow(2);
                                            break;
                                        }
                                    }
                                } else if (hasParamFlag(1)) {
                                    if (boostLeft) {
                                        target.setDirectionFlag(1);
                                        player.moveTo(131072, 201);
                                        setRow(2);
                                        break;
                                    }
                                    if (altHeld) {
                                        target.clearDirectionFlag(1);
                                        player.moveTo(131072, 201);
                                        setRow(2);
                                        break;
                                    }
                                } else {
                                    if (boostLeft) {
                                        target.setDirectionFlag(1);
                                        player.moveTo(131072, 201);
                                        setRow(2);
                                        break;
                                    }
                                    if (altHeld) {
                                        target.clearDirectionFlag(1);
                                        player.moveTo(131072, 201);
                                        setRow(2);
                                        break;
                                    }
                                    if (aPressed) {
                                        if (angle >= 0 && velocity <= 0) {
                                            // A left push is taken only while the rope is on the
                                            // positive side and not already moving positive. A
                                            // small positive angle jumps straight to -1280, and
                                            // anything else steps back by 512.
                                            if (angle >= 0 && angle < 1280) {
                                                angle = -1280;
                                            } else {
                                                angle -= 512;
                                            }
                                            // The push gets stronger the farther the rope is from
                                            // the opposite limit. At angle -1280 the velocity
                                            // drops by (11520 + 1280) / 45 = 284.
                                            velocity -= (11520 - angle) / 45;
                                        }
                                    } else if (bPressed && angle <= 0 && velocity >= 0) {
                                        // Mirror of the left push. A small negative angle jumps to
                                        // 1280, and anything else steps forward by 512.
                                        if (angle <= 0 && angle > -1280) {
                                            angle = 1280;
                                        } else {
                                            angle += 512;
                                        }
                                        velocity += (angle + 11520) / 45;
                                    }
                                }
                            }
                            counters[3] = velocity;
                            counters[2] = angle;
                            if (counters[0] > 66560) {
                                counters[0] = 66560;
                            }
                            if (counters[0] < 10240) {
                                counters[0] = 10240;
                            }
                            int ropeLength = counters[0] >> 8;
                            int swing = Resources.toAngle(counters[2]) >> 8;
                            if (targets[0] == null) {
                                int offsetX = ((Resources.ropeEndY - this.posY) * Resources.cos(Resources.ANGLE_QUARTER - swing)) >> 8;
                                int offsetY = ((Resources.ropeEndY - this.posY) * Resources.cos(swing)) >> 8;
                                if (Resources.ropeEndY - this.posY < ropeLength) {
                                    // The rope end grows 14 pixels per frame until it reaches the
                                    // anchor plus the rope length, and never goes past it.
                                    if ((Resources.ropeEndY += 14) > this.posY + ropeLength) {
                                        Resources.ropeEndY = this.posY + ropeLength;
                                    }
                                } else if (hasParamFlag(8) && target.phase != 23 && phase == 1) {
                                    target.setRow(23);
                                }
                                int oldX = target.posX;
                                int oldY = target.posY;
                                if (hasParamFlag(8)) {
                                    target.shiftX(this.posX + offsetX, oldX);
                                    target.shiftY(this.posY + offsetY, oldY);
                                    target.clearMotion();
                                } else if (player.readCounter9() > 0) {
                                    // One segment per 10 pixels, plus one more when the swing is
                                    // exactly zero. A 100 pixel rope gives 10 segments, or 11 when
                                    // it hangs straight.
                                    int segments = swing == 0 ? ropeLength / 10 + 1 : ropeLength / 10;
                                    if ((Resources.ropeEndY - this.posY) / 10 < segments) {
                                        // Place the target on the rope segment the rope end has reached
                                        for (int k = 0; k < segments; k++) {
                                            // Each segment takes a share of the full swing in
                                            // proportion to its distance from the anchor, so the
                                            // rope bends instead of staying straight. With a swing
                                            // of 40 and a length of 100, segment 5 gets 40 * 50 /
                                            // 100 = 20.
                                            swing = (Resources.toAngle(counters[2]) >> 8) * k * 10 / ropeLength;
                                            int segmentX = (10 * (k + 1) * Resources.cos(Resources.ANGLE_QUARTER - swing)) >> 8;
                                            int segmentY = (10 * (k + 1) * Resources.cos(swing)) >> 8;
                                            // The target sits on the segment the growing rope end
                                            // has reached, (ropeEndY - y) / 10, and not at the
                                            // full rope end.
                                            if (k == (Resources.ropeEndY - this.posY) / 10) {
                                                target.shiftX(this.posX + segmentX, oldX);
                                                target.shiftY(this.posY + segmentY, oldY);
                                                break;
                                            }
                                        }
                                    } else {
                                        target.shiftX(this.posX + offsetX, oldX);
                                        target.shiftY(this.posY + offsetY, oldY);
                                    }
                                    target.clearMotion();
                                    if (target.isFacingRight()) {
                                        // Frame 84 is used when moving positive and 93 otherwise,
                                        // shifted by swing / 8 in the facing direction. A swing of
                                        // 40 shifts it by 5.
                                        target.setFrame((velocity > 0 ? 84 : 93) + swing / 8);
                                    } else {
                                        target.setFrame((velocity > 0 ? 84 : 93) - swing / 8);
                                    }
                                }
                            } else {
                                int offsetX = (ropeLength * Resources.cos(Resources.ANGLE_QUARTER - swing)) >> 8;
                                int offsetY = (ropeLength * Resources.cos(swing)) >> 8;
                                targets[0].setX(this.posX + offsetX);
                                targets[0].setY(this.posY + offsetY);
                            }
                            if (targets[0] != null && targets[0].kind == 23) {
                                // An attached type 23 object resolves its collision after it has
                                // been moved to the rope end.
                                targets[0].resolveCollision(true, false, false, 0);
                            }
                            // These limits run after the target was placed this frame, so the
                            // placement used the angle from before clamping.
                            if (angle < -11520) {
                                angle = -11520;
                                velocity = 0;
                            }
                            if (angle > 11520) {
                                angle = 11520;
                                velocity = 0;
                            }
                            if ((angle & ~0x7f) == 0 && (velocity & ~0x7f) == 0) {
                                velocity = 0;
                                angle = 0;
                            }
                            counters[3] = velocity;
                            counters[2] = angle;
                            // The rope end is updated only when nothing is attached, or when the
                            // attached type 23 object holds something.
                            if (targets[0] != null && (targets[0].kind != 23 || targets[0].getLinkedB() == null)) {
                                break;
                            }
                            setPosY(this.posY + this.params[8]);
                            break;
                        }
                    case 2:
                        // After a release the rope waits until timer reaches 15 before it goes
                        // back to idle and can grab again.
                        if (subFrame >= 15) {
                            setRow(0);
                        }
                        // Without flag 2 the rope is frozen in this state, and message 3 resets it
                        // to hanging straight at full length.
                        if (hasParamFlag(2)) {
                            int velocity = counters[3];
                            int angle = counters[2];
                            if (velocity != 0 || angle != 0) {
                                angle += velocity << 1;
                                velocity -= Resources.cos(Resources.ANGLE_QUARTER - (angle >> 8)) << 1;
                                int previousMode = flags2;
                                flags2 = angle > 0 ? 1 : -1;
                                if (!hasParamFlag(1) && previousMode != flags2) {
                                    velocity -= velocity >> 3;
                                }
                            }
                            counters[3] = velocity;
                            counters[2] = angle;
                            if (counters[0] > 66560) {
                                counters[0] = 66560;
                            }
                            if (counters[0] < 10240) {
                                counters[0] = 10240;
                            }
                            if (angle < -11520) {
                                angle = -11520;
                                velocity = 0;
                            }
                            if (angle > 11520) {
                                angle = 11520;
                                velocity = 0;
                            }
                            if ((angle & ~0x7f) == 0 && (velocity & ~0x7f) == 0) {
                                velocity = 0;
                                angle = 0;
                            }
                            counters[3] = velocity;
                            counters[2] = angle;
                        }
                        if (targets[0] != null) {
                            int ropeLength = counters[0] >> 8;
                            int swing = Resources.toAngle(counters[2]) >> 8;
                            int offsetX = (ropeLength * Resources.cos(Resources.ANGLE_QUARTER - swing)) >> 8;
                            int offsetY = (ropeLength * Resources.cos(swing)) >> 8;
                            targets[0].setX(this.posX + offsetX);
                            targets[0].setY(this.posY + offsetY);
                        }
                        break;
                    case 3:
                        {
                            int velocity = counters[3];
                            int angle = counters[2];
                            if (velocity != 0 || angle != 0) {
                                angle += velocity << 1;
                                velocity -= Resources.cos(Resources.ANGLE_QUARTER - (angle >> 8)) << 1;
                            }
                            if (subFrame < this.params[10]) {
                                // This free swing is always pushed in the positive direction while
                                // timer is below params[10]. It has no damping at the zero
                                // crossing.
                                angle += this.params[9] << 8;
                            }
                            counters[3] = velocity;
                            counters[2] = angle;
                            if (counters[0] > 66560) {
                                counters[0] = 66560;
                            }
                            if (counters[0] < 10240) {
                                counters[0] = 10240;
                            }
                            int ropeLength = counters[0] >> 8;
                            int swing = Resources.toAngle(counters[2]) >> 8;
                            // The player is hanging on the rope
                            if (hasParamFlag(Integer.MIN_VALUE)) {
                                if (boostLeft) {
                                    player.setDirectionFlag(1);
                                    player.moveTo(131072, 201);
                                    clearParamFlag(Integer.MIN_VALUE);
                                    // A mode of -10 blocks grabbing again for 10 frames, counted
                                    // up to zero below.
                                    flags2 = -10;
                                    break;
                                }
                                if (altHeld) {
                                    player.clearDirectionFlag(1);
                                    player.moveTo(131072, 201);
                                    clearParamFlag(Integer.MIN_VALUE);
                                    flags2 = -10;
                                    break;
                                }
                                int offsetX = ((Resources.ropeEndY - this.posY) * Resources.cos(Resources.ANGLE_QUARTER - swing)) >> 8;
                                int offsetY = ((Resources.ropeEndY - this.posY) * Resources.cos(swing)) >> 8;
                                if (Resources.ropeEndY - this.posY < ropeLength) {
                                    if ((Resources.ropeEndY += 14) > this.posY + ropeLength) {
                                        Resources.ropeEndY = this.posY + ropeLength;
                                    }
                                }
                                int oldX = player.posX;
                                int oldY = player.posY;
                                player.shiftX(this.posX + offsetX, oldX);
                                player.shiftY(this.posY + offsetY, oldY);
                                player.clearMotion();
                                if (player.isFacingRight()) {
                                    player.setFrame((velocity > 0 ? 84 : 93) + swing / 8);
                                    break;
                                }
                                player.setFrame((velocity > 0 ? 84 : 93) - swing / 8);
                                break;
                            }
                            // Short delay after letting go before the rope can be grabbed again
                            if (flags2 < 0) {
                                flags2++;
                                break;
                            }
                            if (player.flags2 == 131072) {
                                // The copy keeps the player's own box unchanged. The bottom edge
                                // is raised 20 pixels for the test, which is taken along the swung
                                // rope line.
                                System.arraycopy(player.bounds, 0, bounds2, 0, 4);
                                bounds2[3] -= 20;
                                if (rectIntersects(this.posX, this.posY, this.posX + ((ropeLength * Resources.cos(Resources.ANGLE_QUARTER - swing)) >> 8),
                                        this.posY + ((ropeLength * Resources.cos(swing)) >> 8), bounds2)) {
                                    tryBeginAction();
                                    player.moveTo(196608, 311);
                                    if (player.isFacingRight()) {
                                        player.setFrame((velocity > 0 ? 84 : 93) + swing / 8);
                                    } else {
                                        player.setFrame((velocity > 0 ? 84 : 93) - swing / 8);
                                    }
                                    int oldX = player.posX;
                                    int oldY = player.posY;
                                    player.shiftX(player.posX, oldX);
                                    player.shiftY(player.posY, oldY);
                                    setParamFlag(Integer.MIN_VALUE);
                                }
                            }
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 1:
                {
                    // Draw the rope segment by segment
                    int ropeLength = counters[0] >> 8;
                    int swing = Resources.toAngle(counters[2]) >> 8;
                    int endX = (ropeLength * Resources.cos(Resources.ANGLE_QUARTER - swing)) >> 8;
                    int endY = (ropeLength * Resources.cos(swing)) >> 8;
                    int previousX = 0;
                    int previousY = 0;
                    int segments = swing == 0 ? ropeLength / 10 + 1 : ropeLength / 10;
                    for (int k = 0; k < segments; k++) {
                        // This uses the same bending rule as the segment placement in state 1, so
                        // the drawn rope matches where the player sits.
                        int segmentAngle = (Resources.toAngle(counters[2]) >> 8) * k * 10 / ropeLength;
                        endX = (10 * (k + 1) * Resources.cos(Resources.ANGLE_QUARTER - segmentAngle)) >> 8;
                        endY = (10 * (k + 1) * Resources.cos(segmentAngle)) >> 8;
                        drawSpriteLine(Resources.spriteTable[27], 7, 0, (this.posX + previousX) << 8, (this.posY + previousY) << 8,
                                (this.posX + endX) << 8, (this.posY + endY) << 8, 2560 >> 8, 2560 >> 8);
                        previousX = endX;
                        previousY = endY;
                    }
                    if (targets[0] == null && phase == 1) {
                        int slack = this.params[6] * 2560 - counters[0];
                        // The slack is the full length minus the current length. Pieces is that
                        // slack in 10 pixel steps. With params[6] = 20 and values[0] = 30720, the
                        // slack is 20480, which gives 8 pieces, or 80 pixels.
                        int pieces = (slack >> 8) / (2560 >> 8);
                        // The unused length is drawn hanging straight down from the current end,
                        // but only when more than one segment of slack remains.
                        if (slack > 2560) {
                            drawSpriteLine(Resources.spriteTable[27], 7, 0, (this.posX + endX) << 8, ((this.posY + endY) << 8) + pieces * 2560,
                                    (this.posX + endX) << 8, (this.posY + endY) << 8, 2560 >> 8, 2560 >> 8);
                        }
                    }
                    break;
                }
            case 3:
                switch (phase) {
                    case 2:
                        if (!hasParamFlag(2)) {
                            counters[0] = this.params[6] * 2560;
                            counters[2] = 0;
                            counters[3] = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                {
                    // The box is relative to the anchor, 20 pixels either side and down to the
                    // full length of params[6] * 10 pixels.
                    this.bounds[0] = -20;
                    this.bounds[1] = 0;
                    this.bounds[2] = 20;
                    this.bounds[3] = this.params[6] * (2560 >> 8);
                    break;
                }
            case 16:
                switch (player.phase) {
                    // While the player is in the grabbed state, it is held at the rope's x and at
                    // the rope end.
                    case 311:
                        player.clearMotion();
                        player.setFrame(0);
                        player.setX(this.posX);
                        player.setY(Resources.ropeEndY);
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

    // Draws the sprite repeatedly along a line given in 8.8 fixed point coordinates
    private void drawSpriteLine(Sprite sprite, int frame, int flags, int startX, int startY, int endX, int endY, int spacing, int spacingY) {
        // The step is sized for the spacing in 8.8 fixed point.
        int[] step = rotateVector(spacing << 8, startX, startY, endX, endY);
        int stepX = step[0];
        int stepY = step[1];
        // A vertical or horizontal line uses exactly one spacing along its axis, with the sign
        // taken from computeStep.
        if (endX == startX) {
            stepY = step[1] > 0 ? spacing << 8 : -(spacing << 8);
        }
        if (endY == startY) {
            stepX = step[0] > 0 ? spacing << 8 : -(spacing << 8);
        }
        int count = 0;
        // The loop ends when the dominant axis passes the end point.
        boolean alongX = Math.abs(stepX) >= Math.abs(stepY);
        int currentX = startX;
        int currentY = startY;
        do {
            sprite.draw(Resources.graphics, frame, 0, (currentX >> 8) - offsetX, (currentY >> 8) - offsetY, 0, 0, 0);
            count++;
            currentX += stepX;
            currentY += stepY;
        } while ((alongX ? stepX > 0 ? currentX < endX : currentX > endX : stepY > 0 ? currentY < endY : currentY > endY) && count < 128);
        // The clip is restored to the full screen after drawing.
        Resources.setClip(Resources.graphics, 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
    }
}
