import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Each instance is an actor driven by command numbers. The static fields are shared by every
 * instance, so heroActor, tuning and the boolean flags are global state.
 */
final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {


   /**
    * Runs one command for this actor. 0 is the per-frame update, 2 approves a switch to group a1
    * and phase a2, 3 sets up the state just entered, 8 fills bounds, and 2001 makes this actor the
    * hero. 1 means handled and -1 means not handled; some phases return -2.
    */
   private int handleKind18(int cmd, int a1, int a2) {
      GameCanvas executor = null;
      switch (cmd) {
         case 0: {
            // per-frame update of the current phase
            executor = this;
            // Labelled so that "break done" leaves the whole flags2 switch and reaches return 1. A
            // plain break inside a nested phase switch leaves only that inner switch.
            done:
            switch (executor.flags2) {
               case 0:
                  switch (executor.phase) {
                     case 1:
                        // Returns 1 only when an action is pending. Otherwise this break falls out
                        // to the -1 below.
                        if (!executor.hasPendingAction()) {
                           break;
                        }
                        break done;
                     case 3:
                        if (executor.subFrame == 1) {
                           Resources.playSound(32);
                        }

                        // A missile is spawned only while computeSlot() exceeds 1 and the
                        // animation is still running. It receives the sum and the maximum of the
                        // cells from buildCells(1).
                        if (executor.computeSlot() > 1 && !executor.animation.isFinished()) {
                           int[] cells = executor.buildCells(1);
                           executor.spawnMissile(centerXOf(cells), centerYOf(cells));
                        }
                        break done;
                     default:
                        break;
                  }
                  return -1;
               case 131072:
                  if (executor.phase != 215 && (executor.phase != 216 || !GameCanvas.hasLivesFlag(128))) {
                     // To leave this group for 327680/901, four cells must all read 6: both side
                     // edges at getRow(), and the getBounds() column at getRow() and at the top
                     // edge. Phase 215, and phase 216 while key 128 is held, skip this check.
                     if (6 == executor.cellTypeAt(executor.bounds[2], executor.centerY())
                           && 6 == executor.cellTypeAt(executor.bounds[0], executor.centerY())
                           && 6 == executor.cellTypeAt(executor.centerX(), executor.centerY())
                           && 6 == executor.cellTypeAt(executor.centerX(), executor.bounds[1])) {
                        executor.moveTo(327680, 901);
                        // This break leaves the flags2 switch, so the frame returns 1 without
                        // reaching the phase switch below.
                        break;
                     }
                  }
                  switch (executor.phase) {
                     case -999:
                        break;
                     case 208:
                        if (executor.subFrame == 1) {
                           Resources.playSound(32);
                        }

                        if (executor.computeSlot() > 1 && !executor.animation.isFinished()) {
                           int[] cells = executor.buildCells(1);
                           executor.spawnMissile(centerXOf(cells), centerYOf(cells));
                        }
                        return -2;
                     default:
                        return -1;
                  }
                  break;
               case 327680:
                  switch (executor.phase) {
                     case 901: {
                        boolean changed = false;
                        if (GameCanvas.hasLivesFlag(32)) {
                           // With key 32 held, a step right needs a 0 cell 10 units past the right
                           // edge and a 6 under the left edge. The left step mirrors this. Each
                           // direction also needs its own flag, hasFocus or isRetreating.
                           if (0 == executor.cellTypeAt(executor.bounds[2] + 10, executor.centerY()) && 6 == executor.cellTypeAt(executor.bounds[0], executor.centerY())) {
                              if (GameCanvas.altHeld) {
                                 Resources.playSound(30);
                                 executor.clearDirectionFlag(1);
                                 executor.playAnimation(executor.lookupCurrentPhase(), 131072, 201);
                                 changed = true;
                              }
                           } else if (0 == executor.cellTypeAt(executor.bounds[0] - 10, executor.centerY())
                                 && 6 == executor.cellTypeAt(executor.bounds[2], executor.centerY()) && GameCanvas.boostLeft) {
                              Resources.playSound(30);
                              executor.setDirectionFlag(1);
                              executor.playAnimation(executor.lookupCurrentPhase(), 131072, 201);
                              changed = true;
                           }
                        }

                        if (GameCanvas.hasLivesFlag(128)) {
                           int topCell = executor.cellTypeAt(executor.centerX(), executor.bounds[1] - 10);
                           int bottomCell = executor.cellTypeAt(executor.centerX(), executor.bounds[3] + 10);
                           // isMoving with the top cell is tried first, giving 215 and setting
                           // autoRepeat. Only failing that is running with the bottom cell tried,
                           // giving 216. A cell code of 9 or more rules either out.
                           if (GameCanvas.blockedLeft && topCell < 9 && !GameCanvas.isHorizontalKey(topCell)) {
                              GameCanvas.autoRepeat = true;
                              executor.moveTo(131072, 215);
                              changed = true;
                           } else if (GameCanvas.blockedRight && bottomCell < 9 && !GameCanvas.isHorizontalKey(bottomCell)) {
                              executor.moveTo(131072, 216);
                              changed = true;
                           }
                        }

                        if (!changed) {
                           break;
                        }
                        // A state change made above ends this frame here. The movement code below
                        // runs only in 901 when nothing changed, and in 902 to 904.
                        break done;
                     }
                     case 902:
                     case 903:
                     case 904:
                        break;
                     case 905:
                        GameCanvas.gameOver3 = true;
                        break done;
                     default:
                        // Any other phase also ends the frame here and skips the movement code.
                        break done;
                  }

                  int dx = 0;
                  int dy = 0;
                  // When dirty and paused2 are both set, no vertical move happens. Otherwise
                  // isMoving or dirty gives dy -1280 and row 902. Failing that, running or paused2
                  // gives dy 1280 and row 903.
                  if (!GameCanvas.facingLeft || !GameCanvas.isGameOver) {
                     if (!GameCanvas.blockedLeft && !GameCanvas.facingLeft) {
                        if (GameCanvas.blockedRight || GameCanvas.isGameOver) {
                           executor.setRow(903);
                           dy = 1280;
                        }
                     } else {
                        executor.setRow(902);
                        dy = -1280;
                     }
                  }

                  // In the same way, isFleeing together with isHolding cancels the horizontal
                  // move. dx is 1280 in both branches; only the stepLeft or stepRight call
                  // differs.
                  if (!GameCanvas.actionA || !GameCanvas.upHeld) {
                     if (!GameCanvas.aPressed && !GameCanvas.actionA) {
                        if (GameCanvas.bPressed || GameCanvas.upHeld) {
                           executor.clearDirectionFlag(1);
                           executor.setRow(904);
                           dx = 1280;
                        }
                     } else {
                        executor.setDirectionFlag(1);
                        executor.setRow(904);
                        dx = 1280;
                     }
                  }

                  // With no move on either axis the row returns to 901.
                  if (dx == 0 && dy == 0) {
                     executor.setRow(901);
                  }

                  executor.applyMotion(dx, dy);
                  if (executor.velocityY <= 0) {
                     GameCanvas.gameOver3 = true;
                  }

                  if (executor.accelY < 0 || executor.velocityY < 0) {
                     int topCell = executor.cellTypeAt(executor.centerX(), executor.bounds[1]);
                     int bottomCell = executor.cellTypeAt(executor.centerX(), executor.bounds[3]);
                     if (topCell < 9 && !GameCanvas.isHorizontalKey(topCell) && (bottomCell >= 9 || GameCanvas.isHorizontalKey(bottomCell))) {
                        int row;
                        // The loop body is empty and all the work is in the header. It steps 20
                        // units at a time and stops at the first failing cell, or one cell past
                        // the bottom edge.
                        for (row = executor.bounds[1]; executor.cellTypeAt(executor.centerX(), row) < 9 && !GameCanvas.isHorizontalKey(executor.cellTypeAt(executor.centerX(), row))
                              && row <= executor.bounds[3] + 20; row += 20) {
                        }

                        // row / 20 * 20 rounds down to a 20-unit cell edge, and the +1 puts the
                        // top edge one unit inside that cell. For example, row 47 gives 41.
                        executor.shiftY(row / 20 * 20 + 1, executor.bounds[1]);
                     }
                  }

                  if (executor.accelX <= 0 && executor.velocityX <= 0) {
                     if (executor.accelX < 0 || executor.velocityX < 0) {
                        if (!GameCanvas.isHorizontalKey(executor.cellTypeAt(executor.bounds[0], executor.bounds[1])) && GameCanvas.isHorizontalKey(executor.cellTypeAt(executor.bounds[2], executor.bounds[1]))) {
                           int column;
                           // Starts at the left edge rounded down to its cell and walks right. The
                           // Resources.levelWidth bound ends the scan when nothing matches.
                           for (column = executor.bounds[0] / 20 * 20; !GameCanvas.isHorizontalKey(executor.cellTypeAt(column, executor.bounds[1])) && column <= Resources.levelWidth; column += 20) {
                           }

                           executor.shiftX(column, executor.bounds[0]);
                        } else if (!GameCanvas.isHorizontalKey(executor.cellTypeAt(executor.bounds[0], executor.bounds[3])) && GameCanvas.isHorizontalKey(executor.cellTypeAt(executor.bounds[2], executor.bounds[3]))) {
                           int column;
                           for (column = executor.bounds[0] / 20 * 20; !GameCanvas.isHorizontalKey(executor.cellTypeAt(column, executor.bounds[3])) && column <= Resources.levelWidth; column += 20) {
                           }

                           executor.shiftX(column, executor.bounds[0]);
                        }
                     }
                  } else if (!GameCanvas.isHorizontalKey(executor.cellTypeAt(executor.bounds[2], executor.bounds[1])) && GameCanvas.isHorizontalKey(executor.cellTypeAt(executor.bounds[0], executor.bounds[1]))) {
                     int column;
                     // Starts at the last unit of the cell holding the right edge (47 gives 59)
                     // and walks left one cell at a time. The column > 0 bound stops the walk when
                     // no cell matches.
                     for (column = executor.bounds[2] / 20 * 20 + 20 - 1; !GameCanvas.isHorizontalKey(executor.cellTypeAt(column, executor.bounds[1])) && column > 0; column -= 20) {
                     }

                     executor.shiftX(column, executor.bounds[2]);
                  } else if (!GameCanvas.isHorizontalKey(executor.cellTypeAt(executor.bounds[2], executor.bounds[3])) && GameCanvas.isHorizontalKey(executor.cellTypeAt(executor.bounds[0], executor.bounds[3]))) {
                     int column;
                     for (column = executor.bounds[2] / 20 * 20 + 20 - 1; !GameCanvas.isHorizontalKey(executor.cellTypeAt(column, executor.bounds[3])) && column > 0; column -= 20) {
                     }

                     executor.shiftX(column, executor.bounds[2]);
                  }

                  // This applies only while moving down with a cell code below 4 under the bottom
                  // edge. The scan is capped by Resources.levelHeight.
                  if ((executor.accelY > 0 || executor.velocityY > 0) && executor.cellTypeAt(executor.centerX(), executor.bounds[3]) < 4) {
                     int row = executor.bounds[1] / 20 * 20;
                     if (GameCanvas.isHorizontalKey(executor.cellTypeAt(executor.centerX(), row))) {
                        while (GameCanvas.isHorizontalKey(executor.cellTypeAt(executor.centerX(), row)) && row <= Resources.levelHeight) {
                           row += 20;
                        }

                        executor.shiftY(row, executor.bounds[3]);
                     }
                  }

                  // snapToTarget runs only when the cell at the top edge fails isHorizontalKey.
                  if (!GameCanvas.isHorizontalKey(executor.cellTypeAt(executor.centerX(), executor.bounds[1]))) {
                     executor.setPosition(executor.targetX, executor.targetY);
                  }
                  break;
               default:
                  return -1;
            }
            return 1;
         }
         case 2: {
            // checks whether the switch to (a1, a2) is allowed
            int newPhase = a2;
            int newFlags = a1;
            executor = this;
            // When the group is unchanged, -86065491 is passed on instead of the current value, so
            // leaveState and checkTransition can tell "no change" apart from a real old value. The
            // same sentinel marks an unchanged phase on the next line.
            int oldFlags = executor.flags2 != newFlags ? executor.flags2 : -86065491;
            int oldPhase = executor.phase != newPhase ? executor.phase : -86065491;

            switch (newPhase) {
               // Phase 6 is always refused. Any other phase must pass canEnterState, then
               // leaveState runs on the old group before checkTransition.
               case 6:
                  return 0;
               default:
                  if (0 == executor.canEnterState(newPhase)) {
                     return 0;
                  }
                  executor.leaveState(oldFlags);
                  if (0 == executor.checkTransition(oldPhase, newFlags, newPhase)) {
                     return 0;
                  }
                  return 1;
            }
         }
         case 3: {
            // sets up the phase that was just entered
            executor = this;
            switch (executor.flags2) {
               case 0:
                  switch (executor.phase) {
                     case 5:
                        GameCanvas.gameOver3 = true;
                        executor.playAnimation(executor.lookupCurrentPhase(), 0, 0);
                        break;
                     case 32:
                        executor.clearMotion();
                        executor.playWithToken(68, 0);
                        break;
                     default:
                        return -1;
                  }
                  break;
               case 327680:
                  switch (executor.phase) {
                     case 901: {
                        executor.clearMotion();
                        executor.setFrame(executor.lookupCurrentPhase());
                        if (GameCanvas.hasLivesFlag(32)) {
                           if (executor.isFacingRight() && 0 == executor.cellTypeAt(executor.bounds[2] + 10, executor.centerY()) && 6 == executor.cellTypeAt(executor.bounds[0], executor.centerY())) {
                              executor.setFrame(executor.lookupCurrentPhase());
                           } else if (executor.isFacingLeft() && 0 == executor.cellTypeAt(executor.bounds[0] - 10, executor.centerY()) && 6 == executor.cellTypeAt(executor.bounds[2], executor.centerY())) {
                              executor.setFrame(executor.lookupCurrentPhase());
                           }
                        }

                        executor.getBounds();
                        int top = executor.bounds[1];
                        int bottom = executor.bounds[3];
                        if (!GameCanvas.isHorizontalKey(executor.cellTypeAt(executor.centerX(), top))) {
                           // Scans down from the top edge to the first cell passing
                           // isHorizontalKey, capped by Resources.levelHeight, then aligns the top
                           // edge one unit inside that cell.
                           while (!GameCanvas.isHorizontalKey(executor.cellTypeAt(executor.centerX(), top)) && top <= Resources.levelHeight) {
                              top += 20;
                           }

                           executor.shiftY(top / 20 * 20 + 1, executor.bounds[1]);
                        } else if (!GameCanvas.isHorizontalKey(executor.cellTypeAt(executor.centerX(), bottom))) {
                           // Otherwise scans up from the bottom edge, stopping at 0, and aligns
                           // the bottom edge to the last unit of that cell. For example, 47 gives
                           // 59.
                           while (!GameCanvas.isHorizontalKey(executor.cellTypeAt(executor.centerX(), bottom)) && bottom > 0) {
                              bottom -= 20;
                           }

                           executor.shiftY(bottom / 20 * 20 + 20 - 1, executor.bounds[3]);
                        }

                        if (!GameCanvas.isHorizontalKey(executor.cellTypeAt(executor.bounds[2], executor.bounds[1])) && GameCanvas.isHorizontalKey(executor.cellTypeAt(executor.bounds[0], executor.bounds[1]))) {
                           int column;
                           for (column = executor.bounds[2] / 20 * 20 + 20 - 1; !GameCanvas.isHorizontalKey(executor.cellTypeAt(column, executor.bounds[1])) && column > 0; column -= 20) {
                           }

                           executor.shiftX(column, executor.bounds[2]);
                        }

                        if (!GameCanvas.isHorizontalKey(executor.cellTypeAt(executor.bounds[0], executor.bounds[1])) && GameCanvas.isHorizontalKey(executor.cellTypeAt(executor.bounds[2], executor.bounds[1]))) {
                           int column;
                           for (column = executor.bounds[0] / 20 * 20; !GameCanvas.isHorizontalKey(executor.cellTypeAt(column, executor.bounds[1])) && column <= Resources.levelWidth; column += 20) {
                           }

                           executor.shiftX(column, executor.bounds[0]);
                        }

                        if (!GameCanvas.isHorizontalKey(executor.cellTypeAt(executor.centerX(), executor.bounds[1]))) {
                           executor.setPosition(executor.targetX, executor.targetY);
                        }
                        break;
                     }
                     case 902:
                        executor.setFrame(executor.lookupCurrentPhase());
                        break;
                     case 903:
                        executor.setFrame(executor.lookupCurrentPhase());
                        break;
                     case 904:
                        // The frame is set only when peekState() returns 901.
                        if (executor.getDirtyMask() == 901) {
                           executor.setFrame(executor.lookupCurrentPhase());
                        }
                        break;
                     case 905:
                        executor.playAnimation(executor.lookupCurrentPhase(), 327680, 901);
                        GameCanvas.gameOver3 = true;
                        break;
                     case 906:
                        executor.resetAnimationWithToken(executor.lookupCurrentPhase(), 901);
                        executor.clearMotion();
                        executor.setupLevel();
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
         case 8: {
            // collision box for the current state
            executor = this;
            switch (executor.flags2) {
               case 0:
                  // bounds holds x left, y top, x right and y bottom, relative to the actor. The
                  // box spans 9 units to each side and 59 units up from a bottom edge at 0.
                  executor.bounds[0] = -9;
                  executor.bounds[1] = -59;
                  executor.bounds[2] = 9;
                  executor.bounds[3] = 0;
                  break;
               case 262144:
                  // While the hero's actionId() is 31, group 262144 uses a box 20 units tall
                  // instead of 59.
                  if (player.getDispX() == 31) {
                     executor.bounds[0] = -9;
                     executor.bounds[1] = -20;
                     executor.bounds[2] = 9;
                     executor.bounds[3] = 0;
                     break;
                  }
                  executor.bounds[0] = -9;
                  executor.bounds[1] = -59;
                  executor.bounds[2] = 9;
                  executor.bounds[3] = 0;
                  break;
               default:
                  executor.bounds[0] = -9;
                  executor.bounds[1] = -59;
                  executor.bounds[2] = 9;
                  executor.bounds[3] = 0;
                  break;
            }

            return 1;
         }
         case 2001: {
            // this actor takes over from the current hero
            player.setDirectionFlag(32);
            executor = this;
            executor.clearDirectionFlag(32);
            player = executor;
            GameCanvas.resetTuning();
            GameCanvas.restoreDefaults();
            executor.setDirectionFlag(196608);
            // These tuning values are written last in this block, after resetAll and loadAssets,
            // so nothing earlier in it can overwrite them.
            tuning[39] = 1;
            tuning[2] = 1792;
            tuning[3] = -6400;
            tuning[36] = 1024;
            tuning[37] = 256;
            return 1;
         }
         default:
            // Commands of 100 or more go to handleCommand4. Any other unknown command returns -1.
            if (cmd >= 100) {
               return handleCommand(cmd);
            }
            return -1;
      }
   }

   /**
    * Takes the same commands as handleEvent, with this actor's own phases, tuning values and a box
    * 32 wide and 28 tall.
    */
   private int handleKind4(int cmd, int a1, int a2) {
      GameCanvas executor = null;
      switch (cmd) {
         case 0: {
            // per-frame update of the current phase
            executor = this;
            switch (executor.flags2) {
               case 0:
                  switch (executor.phase) {
                     case 1:
                        // Once animFrame is nonzero and |velocityX| + |animFrame| reaches
                        // tuning[0], velocity is set to tuning[0] and animFrame is cleared.
                        // tuning[0] becomes 2800 when this actor takes over as hero.
                        if (executor.animFrame != 0 && Math.abs(executor.velocityX) + Math.abs(executor.animFrame) >= tuning[0]) {
                           executor.applyMotion(tuning[0], executor.velocityY);
                           executor.animFrame = 0;
                        }

                        return -2;
                     case 4: {
                        // speed is read before moveRow(1), so the check uses the value from before
                        // that call.
                        int speed = executor.velocityX;
                        executor.setRow(1);
                        if (Math.abs(speed) == tuning[29]) {
                           executor.applyMotion(speed, 0);
                           executor.setAnimFrameFacing(tuning[30]);
                        }

                        return -2;
                     }
                     default:
                        return -1;
                  }
               default:
                  return -1;
            }
         }
         case 2: {
            // checks whether the switch to (a1, a2) is allowed
            int newPhase = a2;
            int newFlags = a1;
            executor = this;
            // As in handleEvent, -86065491 stands for "unchanged" in both oldFlags and oldPhase.
            int oldFlags = executor.flags2 != newFlags ? executor.flags2 : -86065491;
            int oldPhase = executor.phase != newPhase ? executor.phase : -86065491;

            switch (newPhase) {
               // Phases 5 and 6 are always refused here.
               case 5:
               case 6:
                  return 0;
               case 14:
                  // velocityX is doubled before canEnterState runs, so it stays doubled even when
                  // the switch is refused. Entering phase 14 or 15 halves it in case 3.
                  executor.velocityX <<= 1;
                  if (0 == executor.canEnterState(newPhase)) {
                     return 0;
                  }
                  break;
               default:
                  if (0 == executor.canEnterState(newPhase)) {
                     return 0;
                  }
                  break;
            }

            executor.leaveState(oldFlags);
            switch (oldPhase) {
               // Leaving phase 1 allows only 16, 204, 15 and 14, and this path skips
               // checkTransition.
               case 1:
                  if (newPhase != 16 && newPhase != 204 && newPhase != 15 && newPhase != 14) {
                     return 0;
                  }
                  break;
               case 11:
               case 12:
                  // collideBoth(true, true) runs when leaving 11 or 12, whether or not
                  // checkTransition then allows the switch.
                  executor.applySpriteOffset(true, true);
                  if (0 == executor.checkTransition(oldPhase, newFlags, newPhase)) {
                     return 0;
                  }
                  break;
               default:
                  if (0 == executor.checkTransition(oldPhase, newFlags, newPhase)) {
                     return 0;
                  }
                  break;
            }
            return 1;
         }
         case 3: {
            // sets up the phase that was just entered
            int newPhase = a2;
            int newFlags = a1;
            executor = this;
            switch (executor.flags2) {
               case 0:
                  switch (executor.phase) {
                     case -999:
                        return 1;
                     case 1:
                        executor.clearVelocityYAndTimer();
                        // hasRightClear decides which flag is cleared: isHolding when it is true,
                        // isFleeing otherwise.
                        if (executor.isFacingLeft()) {
                           GameCanvas.upHeld = false;
                        } else {
                           GameCanvas.actionA = false;
                        }

                        executor.handleSpecialState(newFlags, newPhase);
                        if (executor.hasDirectionFlag(1073741824)) {
                           executor.setFrame(19);
                        }

                        return 1;
                     case 4:
                        executor.clearVelocityYAndTimer();
                        executor.playWithToken(executor.lookupCurrentPhase(), 1);
                        // Bit 30 of the flags picks an alternate frame 16 past phaseCode().
                        if (executor.hasDirectionFlag(1073741824)) {
                           // flags3 packs a flags group in its high 16 bits and a phase in its low
                           // 16 bits. Every group used here (131072, 262144, 327680) is a multiple
                           // of 65536. For example, flags3 = 131072 + 201 splits into 131072 and
                           // 201, the same pair that moveTo(131072, 201) takes.
                           executor.playAnimation(executor.lookupCurrentPhase() + 20 - 4, executor.flags3 & ~0xffff, executor.flags3 & 0xffff);
                        }

                        return 1;
                     case 14:
                     case 15:
                        executor.playWithToken(executor.lookupCurrentPhase(), 1);
                        executor.setupLevel();
                        executor.velocityX >>= 1;
                        return 1;
                     case 16:
                        // isRetreating takes precedence over hasFocus, and autoRepeat is set to
                        // true only when neither is set.
                        if (GameCanvas.boostLeft) {
                           executor.setDirectionFlag(1);
                           GameCanvas.autoRepeat = false;
                        } else if (GameCanvas.altHeld) {
                           executor.clearDirectionFlag(1);
                           GameCanvas.autoRepeat = false;
                        } else {
                           GameCanvas.autoRepeat = true;
                        }

                        executor.moveTo(131072, 201);
                        if (executor.hasDirectionFlag(1073741824)) {
                           executor.playAnimation(executor.lookupCurrentPhase() + 20 - 4, executor.flags3 & ~0xffff, executor.flags3 & 0xffff);
                        }

                        return 1;
                     default:
                        return -1;
                  }
               case 131072:
                  switch (executor.phase) {
                     case -999:
                        return 1;
                     case 201:
                        executor.handleSpecialState(newFlags, newPhase);
                        if (executor.hasDirectionFlag(1073741824)) {
                           executor.playAnimation(executor.lookupCurrentPhase() + 20 - 4, executor.flags3 & ~0xffff, executor.flags3 & 0xffff);
                        }

                        return 1;
                     case 204:
                        if (executor.getDirtyMask() == 1) {
                           executor.applyMotion(tuning[29], executor.velocityX);
                        }

                        executor.handleSpecialState(newFlags, newPhase);
                        if (executor.hasDirectionFlag(1073741824)) {
                           executor.setFrame(executor.lookupCurrentPhase() + 20 - 4);
                        }

                        return 1;
                     default:
                        return -1;
                  }
               default:
                  return -1;
            }
         }
         case 8: {
            // collision box for the current state
            executor = this;
            switch (executor.flags2) {
               case 0:
                  executor.bounds[0] = -16;
                  executor.bounds[1] = -28;
                  executor.bounds[2] = 16;
                  executor.bounds[3] = 0;
                  break;
               default:
                  executor.bounds[0] = -16;
                  executor.bounds[1] = -28;
                  executor.bounds[2] = 16;
                  executor.bounds[3] = 0;
                  break;
            }

            return 1;
         }
         case 2001: {
            // this actor takes over from the current hero
            player.setDirectionFlag(32);
            executor = this;
            executor.clearDirectionFlag(32);
            player = executor;
            GameCanvas.resetTuning();
            GameCanvas.restoreDefaults();
            tuning[0] = 2800;
            tuning[2] = 2800;
            tuning[3] = -4500;
            executor.setDirectionFlag(196608);
            return 1;
         }
         default:
            if (cmd >= 100) {
               return handleCommand(cmd);
            } else {
               return -1;
            }
      }
   }
}
