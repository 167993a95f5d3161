import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Shared entity type: static fields hold the player, the sprite table and the map scroll, and
 * instance fields hold one entity's state. It also carries the asset loader, which unpacks an
 * RC4-encrypted payload that is checked with SHA-1.
 */
final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {


    /**
     * Runs one event for this entity. It returns 1 when the event is handled, 0 when event 13
     * finds the entity off screen, and -1 for events or behaviours it does not handle. Event -4 is
     * handled before the behaviour lookup and still returns -1.
     */
    private int handleKind74(int event, int data1, int data2) {
        if (event == -4) {
            setKindFlag(this.kind, 5);
            addOffsetEntry(this.kind, 1, 3);
            setKindDepth(this.kind, 62);
        } else {
            switch (frameMapH[this.params[6]]) {
                case 47: {
                    switch (event) {
                        case -1:
                            // There is no break, so -1 resets the counter and then runs everything
                            // -2 does.
                            this.counters[0] = 0;
                        case -2: {
                            if (this.params[7] >= 0) {
                                this.targets[0] = findById(this.params[7]);
                            }
                            // 16777216 is 1 << 24, the same bit value used at 115 and 361.
                            this.setDirectionFlag(16777216);
                            break;
                        }
                        case 0: {
                            switch (this.phase) {
                                case 0: {
                                    if (this.targets[0].targets[0].phase == 1) {
                                        this.setRow(4);
                                    }
                                    break;
                                }
                                case 1: {
                                    // Waits until the left edge in bounds[0] has passed the right
                                    // edge of the view.
                                    if (this.bounds[0] > offsetX + ScreenConfig.screenWidth) {
                                        this.setRow(2);
                                    }
                                    break;
                                }
                                case 2: {
                                    if (this.subTimer > 2000) {
                                        // 10 << 8 is 2560, so this is the mirror of the velocity
                                        // set at 122.
                                        this.setVelocity(-(10 << 8), 10 << 8);
                                    }
                                    if (this.posX < this.params[1]) {
                                        this.setRow(0);
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            // counters[0] rises once per pass through phase 1 at 123, so after
                            // three passes this entity is no longer re-added.
                            if (this.counters[0] < 3) {
                                Resources.addEntity(this);
                            }
                            break;
                        }
                        case 3: {
                            switch (this.phase) {
                                case 0: {
                                    player.setDirectionFlag(16777216);
                                    this.clearMotion();
                                    this.setXYWithTarget(this.params[1], this.params[2]);
                                    break;
                                }
                                case 1: {
                                    this.setFrame(4);
                                    this.setVelocity(2560, -2560);
                                    this.counters[0]++;
                                    break;
                                }
                                case 2: {
                                    this.clearMotion();
                                    // advance() sits inside the loop, so it runs once for each
                                    // kind 73 sprite found, not once overall.
                                    if (this.counters[0] == 3) {
                                        GameCanvas other;
                                        for (int index = 0; index < sprites.length && (other = sprites[index]) != null; index++) {
                                            if (other.kind == 73) {
                                                other.setRow(13);
                                                other.counters[0] = 3;
                                                other.counters[2] = 1;
                                                if (other.params[6] >= 0) {
                                                    Effects.trigger(other.params[6], 6);
                                                }
                                                this.markLanded();
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 4: {
                                    this.playWithToken(3, 1);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        case 13: {
                            // Half a tile of margin on each side keeps an entity that is just
                            // leaving the view alive.
                            if (!isBetween(this.centerX(), offsetX - ScreenConfig.TILE_SIZE / 2, offsetX + ScreenConfig.screenWidth + ScreenConfig.TILE_SIZE / 2)) {
                                return 0;
                            }
                            break;
                        }
                        case 14: {
                            Resources.spriteTable[19].draw(Resources.graphics, 4, 0, 210, 310, 0, 0, 0);
                            int remaining = 3 - this.counters[0];

                            // Draws three empty slots at x 110, 85 and 60, then one filled slot
                            // per remaining count from the right. For example, counters[0] = 1
                            // leaves 2 remaining, which fills x 110 and 85.
                            for (int slot = 0; slot < 3; ++slot) {
                                Resources.spriteTable[19].draw(Resources.graphics, 15, 1, 110 - slot * 25, 260, 0, 0, 0);
                            }

                            if (remaining > 0) {
                                // The clip is opened to the full screen only before drawing filled
                                // slots; with nothing remaining it is left unchanged here.
                                Resources.graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                                for (int slot = 0; slot < remaining; ++slot) {
                                    Resources.spriteTable[19].draw(Resources.graphics, 12, 1, 110 - slot * 25, 260, 0, 0, 0);
                                }
                            }
                            break;
                        }
                        default: {
                            return -1;
                        }
                    }
                    return 1;
                }
                case 56: {
                    // params[3] selects the sub-behaviour, and unlisted values fall out to the
                    // final -1.
                    switch (this.params[3]) {
                        case 3:
                        case 4:
                        case 15: {
                            switch (event) {
                                case -2:
                                // Unlike behaviour 47 and sub-type 5, these sub-types do not reset
                                // counters[0] on -1.
                                case -1:
                                    if (this.params[7] >= 0)
                                        this.targets[0] = findById(this.params[7]);
                                    break;
                                case 0:
                                    switch (this.phase) {
                                        case 0:
                                            if (this.params[3] == 3) {
                                                // Only sub-type 3 starts moving, and only once its
                                                // target shows status 1048576 (1 << 20). It then
                                                // advances once it is past the right edge of the
                                                // view.
                                                if (this.targets[0].hasDirectionFlag(1048576)) {
                                                    this.velocityX = 0x0a << 8;
                                                }

                                                if (this.posX > offsetX + ScreenConfig.screenWidth) {
                                                    this.markLanded();
                                                }
                                                return 1;
                                            }
                                            if (this.params[3] == 15) {
                                                if (this.targets[0].hasDirectionFlag(1048576)) {
                                                    this.markLanded();
                                                }
                                                return 1;
                                            }
                                            if (this.params[3] == 4) {
                                                this.fallToFloor();
                                                this.moveWithCollision(true, true);
                                                // Sub-type 4 advances as soon as no tile is found
                                                // under its updated position.
                                                if (this.findItemHere() == null) {
                                                    this.markLanded();
                                                }
                                            }
                                            return 1;
                                        default:
                                            return 1;
                                    }
                                case 3:
                                    break;
                                default:
                                    return -1;
                            }

                            return 1;
                        }
                        case 5: {
                            switch (event) {
                                case -1: {
                                    this.counters[0] = 0;
                                }
                                case -2: {
                                    if (this.params[7] >= 0) {
                                        this.targets[0] = findById(this.params[7]);
                                    }

                                    if (this.params[8] >= 0) {
                                        this.targets[2] = findById(this.params[8]);
                                    }

                                    this.nextState = this.params[9];
                                    break;
                                }
                                case 0: {
                                    switch (this.phase) {
                                        case 1: {
                                            if (this.subFrame == 16) {
                                                player.moveTo(0, 0);
                                                this.setRow(2);
                                            }
                                            break;
                                        }
                                        case 2: {
                                            // Spawns fire on frames 1, 6 and 11. Frame 16 would
                                            // pass the modulo test but is excluded by the bound.
                                            if (this.subFrame % 5 == 1 && this.subFrame < 15) {
                                                // Nine values in params order. The -1 in the last
                                                // two leaves the spawned sprite with no linked
                                                // targets.
                                                int[] spawnParams = {this.spriteFlags, this.targets[2].posX, this.targets[2].posY, 4, 0, 0, 0, -1, -1};
                                                GameCanvas spawned = newSprite(74, 0, spawnParams, Resources.spriteTable[56]);
                                                spawned.nextState = this.nextState + 1;
                                                spawned.setSlot(this.targets[2]);
                                                spawned.setDirectionFlag(268435456);
                                                // Only the first spawn is kept in targets[1], and
                                                // the check below watches that one alone.
                                                if (this.subFrame == 1) {
                                                    this.targets[1] = spawned;
                                                    Resources.playSound(37);
                                                }
                                            }
                                            if (this.targets[1].hasDirectionFlag(1048576)) {
                                                this.targets[0].setRow(1);
                                                for (int index = 0; index < sprites.length && sprites[index] != null; ++index) {
                                                    if (sprites[index].kind == 73) {
                                                        sprites[index].dispatch(2021);
                                                    }
                                                }
                                                this.setRow(0);
                                            }
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }

                                    break;
                                }
                                case 3: {
                                    switch (this.phase) {
                                        case 0: {
                                            // Frames 5 + counters[0] run from 5 to 8, and frame 8
                                            // is held.
                                            if (this.counters[0] == 3) {
                                                this.playWithToken(5 + this.counters[0], 3);
                                            } else {
                                                this.setFrame(5 + this.counters[0]);
                                            }
                                            break;
                                        }
                                        case 2: {
                                            ++this.counters[0];
                                            break;
                                        }
                                        case 3: {
                                            this.setFrame(24);
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }

                                    break;
                                }
                                default: {
                                    return -1;
                                }
                            }
                            return 1;
                        }
                        case 11: {
                            switch (event) {
                                case -2:
                                case -1: {
                                    this.nextState = this.params[9];
                                    break;
                                }
                                case 0: {
                                    break;
                                }
                                case 3: {
                                    switch (this.phase) {
                                        case 0: {
                                            // In this branch params[3] is 11, so the frames are 11
                                            // and 12.
                                            this.setFrame(this.params[3]);
                                            return 1;
                                        }
                                        case 1: {
                                            this.playWithToken(this.params[3] + 1, 0);
                                            return 1;
                                        }
                                        default: {
                                            return 1;
                                        }
                                    }
                                }
                                default: {
                                    return -1;
                                }
                            }
                            return 1;
                        }
                        case 16: {
                            switch (event) {
                                case -2:
                                case -1: {
                                    if (this.params[7] >= 0)
                                        this.targets[0] = findById(this.params[7]);
                                    this.nextState = this.params[9];
                                    break;
                                }
                                case 0: {
                                    switch (this.phase) {
                                        case 0: {
                                            // Fires once the player touches this entity while
                                            // blockedRight is set and the player lacks bit 1 <<
                                            // 24. That bit is cleared again at 367 after
                                            // placement.
                                            if (this.overlapsWith(player) && blockedRight && !player.hasDirectionFlag(1 << 24)) {
                                                this.tryBeginAction();
                                                player.moveTo(196608, 324);
                                                player.setFrame(73);
                                                player.setDirectionFlag(1);
                                                player.setXYWithTarget(this.posX, this.posY);
                                                player.clearDirectionFlag(1 << 24);
                                                obtainSprite(-2, this.posX, this.posY, 18, 0, Resources.spriteTable[56]);
                                                this.targets[0].setRow(1);
                                            }
                                            return 1;
                                        }
                                        default: {
                                            return 1;
                                        }
                                    }
                                }
                                case 3: {
                                    break;
                                }
                                default: {
                                    return -1;
                                }
                            }
                            return 1;
                        }
                        case 20: {
                            switch (event) {
                                case -2:
                                case -1: {
                                    if (this.params[7] >= 0) {
                                        this.targets[0] = findById(this.params[7]);
                                    }

                                    this.nextState = this.params[9];
                                    break;
                                }
                                case 0: {
                                    switch (this.phase) {
                                        case 0: {
                                            // All three must hold: adjacency, fillCells returning
                                            // true for the player's cells, and the player in phase
                                            // 3.
                                            if (this.isNearAhead(player) && intersects(this.bounds, player.buildCells(1)) && player.phase == 3) {
                                                this.setRow(1);
                                            }
                                            break;
                                        }
                                        case 1: {
                                            GameCanvas other;
                                            for (int index = 0; index < sprites.length && (other = sprites[index]) != null; ++index) {
                                                // Only kind 73 sprites in counter state 1 or 4, in
                                                // one of the listed phases and within a tile
                                                // horizontally, are moved to row 25.
                                                if (other.kind == 73 && (other.counters[2] == 1 || other.counters[2] == 4)
                                                        && (other.phase == 14 || other.phase == 15 || other.phase == 16
                                                        || other.phase == 17 || other.phase == 24)
                                                        && isBetween(this.posX - other.posX, -ScreenConfig.TILE_SIZE, ScreenConfig.TILE_SIZE)) {
                                                    other.setRow(25);
                                                }
                                            }
                                            break;
                                        }
                                        case 2: {
                                            GameCanvas other;
                                            for (int index = 0; index < sprites.length && (other = sprites[index]) != null; ++index) {
                                                if (other.kind == 73) {
                                                    // Any kind 73 sprite out of range sends this entity
                                                    // back to row 0. One in range completes the step
                                                    // only from phase 26.
                                                    if (isBetween(this.posX - other.posX, -ScreenConfig.TILE_SIZE, ScreenConfig.TILE_SIZE)) {
                                                        if (other.phase == 26) {
                                                            other.setRow(27);
                                                            this.setRow(0);
                                                        }
                                                    } else {
                                                        this.setRow(0);
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }

                                    break;
                                }
                                case 3: {
                                    switch (this.phase) {
                                        case 0: {
                                            this.setFrame(20);
                                            break;
                                        }
                                        case 1: {
                                            this.playWithToken(21, 2);
                                            break;
                                        }
                                        case 2: {
                                            this.setFrame(20);
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }

                                    break;
                                }
                                default: {
                                    return -1;
                                }
                            }
                            return 1;
                        }
                        default:
                            break;
                    }
                    break;
                }
                default:
                    return -1;
            }
        }

        // Reached after event -4 and when a behaviour 56 sub-type is not listed.
        return -1;
    }

}
