import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {


  /**
   * Dispatches first on flags2 (0 or 131072), then on phase. The decisions rest on the static
   * input and state flags shared by every actor.
   */
  private void updateState() {
      stateSwitch:
      switch (flags2) {
          case 0: {
              GameCanvas gameCanvas = this;
              int groundTile;
              // Probes the tile just under the feet at the centre, and 10 pixels to each side one
              // tile-step higher. Any solid hit counts as ground. Phase 8 is excluded so this
              // never re-enters it.
              if (hasLivesFlag(2)
                      && (GameCanvas.isBlocked(groundTile = GameCanvas.cellTypeAt(gameCanvas.posX, gameCanvas.bounds[3] + 1))
                      || GameCanvas.isBlocked(GameCanvas.cellTypeAt(gameCanvas.posX + 10, gameCanvas.bounds[3] + 1 - 10))
                      || GameCanvas.isBlocked(GameCanvas.cellTypeAt(gameCanvas.posX - 10, gameCanvas.bounds[3] + 1 - 10)))
                      && gameCanvas.phase != 8) {
                  gameCanvas.clearMotion();

                  // Only the centre tile is kept in groundTile. The side probes are re-read for
                  // the steepness test.
                  if (!isClimbable(groundTile)
                          && !isClimbable(GameCanvas.cellTypeAt(gameCanvas.posX + 10, gameCanvas.bounds[3] + 1 - 10))
                          && !isClimbable(GameCanvas.cellTypeAt(gameCanvas.posX - 10, gameCanvas.bounds[3] + 1 - 10))) {
                      gameCanvas.clearDirectionFlag(1);
                  } else {
                      gameCanvas.setDirectionFlag(1);
                  }
                  gameCanvas.setRow(8);
              }

              GameCanvas nearby = gameCanvas.getLinkedA();
              if (renderer != null) {
                  if (GameCanvas.rendererHandles(8) && !GameCanvas.rendererHandles(4)) {
                      int angle = renderer.getAngle();
                      int delta;
                      // Wraps the heading difference into 0..turnUnits so the sine lookups get a
                      // non-negative angle.
                      if ((delta = Resources.ANGLE_QUARTER - angle) < 0) {
                          delta += Resources.turnUnits;
                      }

                      int sinA = 1024 * Resources.sin(delta) >> 8;
                      int sinB = 96 * (1024 * Resources.sin(Resources.ANGLE_QUARTER - delta)) >> 8 >> 8;
                      // Makes sinB oppose sinA. It is applied only when it is the smaller of the
                      // two, so it damps the turn without reversing it. With a sine of 256 in both
                      // places, sinA is 1024 and sinB is 384, giving a turn of 640.
                      if ((sinB >= 0 && sinA >= 0) || (sinB <= 0 && sinA <= 0)) {
                          sinB = -sinB;
                      }

                      if (Math.abs(sinB) < Math.abs(sinA)) {
                          gameCanvas.turnBy(sinA + sinB);
                      }
                  }

                  if (GameCanvas.rendererHandles(64)) {
                      int angle = renderer.getAngle();
                      int delta;
                      if ((delta = Resources.ANGLE_QUARTER - angle) < 0) {
                          delta += Resources.turnUnits;
                      }

                      int sinA = 512 * Resources.sin(delta) >> 8;
                      int sinB = 16 * (512 * Resources.sin(Resources.ANGLE_QUARTER - delta)) >> 8 >> 8;
                      gameCanvas.setCounter0(sinA);
                      int speedY = gameCanvas.readCounter0();
                      if ((sinB >= 0 && speedY >= 0) || (sinB <= 0 && speedY <= 0)) {
                          sinB = -sinB;
                      }

                      // When the opposing component outweighs the speed just set, only the
                      // acceleration is cleared. Otherwise the speed is replaced by that
                      // component.
                      if (Math.abs(sinB) >= Math.abs(gameCanvas.readCounter0())) {
                          gameCanvas.setCounter1(0);
                      } else {
                          gameCanvas.setCounter0(sinB);
                      }

                      // A phase change is requested only while the heading differs from heroAngle.
                      if (delta != Resources.ANGLE_QUARTER && gameCanvas.phase == 0) {
                          gameCanvas.setRow(1);
                      }

                      if (gameCanvas.readCounter0() > 0) {
                          gameCanvas.clearDirectionFlag(1);
                      } else if (gameCanvas.readCounter0() < 0) {
                          gameCanvas.setDirectionFlag(1);
                      }
                  }
              }

              // Cases that end with a plain break (1, 18, 19, 24) go on to the shared checks after
              // the switch. Case 30 breaks to the ground test at the end, skipping those checks. A
              // return or break stateSwitch ends the update outright, since nothing follows the
              // outer switch.
              phaseChecks: {
                  switch (gameCanvas.phase) {
                      case 0:
                          if (!gameCanvas.isOnGround() && nearby == null && renderer == null) {
                              // Nothing underfoot, no target, no nearby actor and no renderer. The
                              // actor is passed to moveTo with 131072, the value the second branch
                              // of this switch handles, and phase 204.
                              gameCanvas.moveTo(131072, 204);
                              break stateSwitch;
                          }

                          if (!blockedLeft && !boostLeft && !altHeld) {
                              if (elapsed) {
                                  if (!gameOver && (nearby == null || nearby.kind != 57)) {
                                      gameCanvas.setRow(3);
                                      break stateSwitch;
                                  }
                                  return;
                              }

                              if (upHeld) {
                                  if (gameCanvas.isFacingLeft() && gameCanvas.kind == 8) {
                                      gameCanvas.setRow(13);
                                      break stateSwitch;
                                  }
                                  gameCanvas.setRow(1);
                                  break stateSwitch;
                              }

                              if (actionA) {
                                  if (gameCanvas.isFacingRight() && gameCanvas.kind == 8) {
                                      gameCanvas.setRow(13);
                                      break stateSwitch;
                                  }
                                  gameCanvas.setRow(1);
                                  break stateSwitch;
                              }

                              if (blockedRight) {
                                  if (!gameOver) {
                                      gameCanvas.setRow(6);
                                      break stateSwitch;
                                  }
                                  return;
                              }

                              if (paused2 && !gameOver && gameCanvas.kind == 8) {
                                  GameCanvas actor;
                                  if ((actor = gameCanvas.getLinkedA()) != null && actor.kind == 57) {
                                      return;
                                  }
                                  gameCanvas.setRow(28);
                                  break stateSwitch;
                              }

                              if (GameCanvas.rendererHandles(512)) {
                                  gameCanvas.setRow(30);
                                  break stateSwitch;
                              }

                              if (Math.abs(gameCanvas.readCounter0()) > tuning[33]) {
                                  if (gameCanvas.readCounter0() > 0) {
                                      gameCanvas.clearDirectionFlag(1);
                                  } else {
                                      gameCanvas.setDirectionFlag(1);
                                  }
                                  gameCanvas.setRow(1);
                                  break stateSwitch;
                              }

                              if (gameCanvas.readCounter0() != 0 && gameCanvas.readCounter2() == 0 && !GameCanvas.rendererHandles(2048)) {
                                  gameCanvas.setCounter1(0);
                                  break stateSwitch;
                              }
                              return;
                          }

                          gameCanvas.setRow(16);
                          break stateSwitch;
                      case 1:
                      case 18:
                      case 19:
                          if (GameCanvas.rendererHandles(256) && gameCanvas.readCounter0() > 0
                                  || GameCanvas.rendererHandles(32) && gameCanvas.readCounter0() < 0) {
                              if (dialogBox != null && !dialogBox.hasParamFlag(288)) {
                                  player.setCounter5(0);
                                  // A one-shot push: the acceleration is set to minus one and a
                                  // half times the speed (speed 200 gives -300), applied by
                                  // updatePlayerPhysics, then cleared. Otherwise it would carry
                                  // into later frames.
                                  player.setCounter1(-player.readCounter0() * 3 / 2);
                                  gameCanvas.updatePlayerPhysics();
                                  gameCanvas.setRow(1);
                                  player.setCounter5(0);
                                  player.setCounter1(0);
                                  player.phase = player.phase;
                                  break stateSwitch;
                              }
                              return;
                          }

                          if (GameCanvas.rendererHandles(256) && gameCanvas.readCounter0() < 0
                                  || GameCanvas.rendererHandles(32) && gameCanvas.readCounter0() > 0) {
                              gameCanvas.setRow(24);
                              break;
                          }

                          if (GameCanvas.rendererHandles(512)) {
                              gameCanvas.setRow(30);
                              break stateSwitch;
                          }
                          break;
                      case 3:
                          if (!gameCanvas.isOnGround() && nearby == null && renderer == null) {
                              gameCanvas.moveTo(131072, 204);
                              break stateSwitch;
                          }
                          gameCanvas.alertNearbyMonsters();
                          break stateSwitch;
                      case 4:
                          if (!blockedLeft && !boostLeft && !altHeld) {
                              return;
                          }
                          gameCanvas.setRow(16);
                          break stateSwitch;
                      case 5:
                          gameOver3 = true;
                          break stateSwitch;
                      case 8:
                          // Plays the sound once every 16 frames of the phase, on frames 1, 17, 33
                          // and so on.
                          if ((gameCanvas.subFrame & 15) == 1) {
                              Resources.playSound(31);
                          }

                          // Once the combined horizontal speed and step reach tuning[12], both are
                          // reset. A single step of exactly tuning[12] is then applied, which caps
                          // growth.
                          if (Math.abs(gameCanvas.velocityX) + Math.abs(gameCanvas.animFrame) >= tuning[12]) {
                              gameCanvas.setVelocity(0, 0);
                              gameCanvas.applyMotion(tuning[12], 0);
                          }

                          if (!isSlopeOrClimb(GameCanvas.cellTypeAt(gameCanvas.posX, gameCanvas.bounds[3] + 1))) {
                              gameCanvas.moveTo(131072, 204);
                              break stateSwitch;
                          }

                          // Only when the centre and both edges have nothing solid below is the
                          // actor snapped to targetY and sent to phase 9.
                          if (!GameCanvas.isBlocked(GameCanvas.cellTypeAt(gameCanvas.posX, gameCanvas.bounds[3] + 1))
                                  && !GameCanvas.isBlocked(GameCanvas.cellTypeAt(gameCanvas.bounds[0], gameCanvas.bounds[3] + 1))
                                  && !GameCanvas.isBlocked(GameCanvas.cellTypeAt(gameCanvas.bounds[2], gameCanvas.bounds[3] + 1))) {
                              gameCanvas.setY(gameCanvas.targetY);
                              gameCanvas.clearVelocityYAndTimer();
                              gameCanvas.setRow(9);
                              break stateSwitch;
                          }
                          return;
                      case 10: {
                          gameCanvas.followWaypoints(true, true);
                          GameCanvas slot;
                          if ((slot = gameCanvas.currentSlot()) == null) {
                              // With no slot, the phase is reset to 0. The update then ends
                              // through the return below, because the interpolation needs a slot.
                              gameCanvas.setRow(0);
                          }

                          GameCanvas other;
                          // The empty-bodied loop walks the nextSprite chain from activeActors[0].
                          // It stops at the first kind-9 actor whose params[6] matches
                          // slot.spriteFlags, or at null. With no slot it stops at once, and the
                          // block below is skipped.
                          for (other = actorList[0];
                               other != null
                                       && slot != null
                                       && (other.kind != 9 || other.params[6] != slot.spriteFlags);
                               other = other.nextSprite) {
                          }

                          if (other != null && slot != null) {
                              int yA = other.params[11];
                              int yB = slot.params[11];
                              int pivotY;
                              if (slot.posX != other.posX) {
                                  // Linear interpolation of params[11] between the two actors,
                                  // along x, or along y when they share an x. For example, with
                                  // other at x 0 (yA 100), slot at x 40 (yB 200) and this actor at
                                  // x 10, the result is 75 + 50 = 125. Each term truncates on its
                                  // own.
                                  pivotY = yA * (slot.posX - gameCanvas.posX) / (slot.posX - other.posX)
                                          + yB * (gameCanvas.posX - other.posX) / (slot.posX - other.posX);
                              } else {
                                  pivotY = yA * (slot.posY - gameCanvas.posY) / (slot.posY - other.posY)
                                          + yB * (gameCanvas.posY - other.posY) / (slot.posY - other.posY);
                              }

                              gameCanvas.setYWithTarget(pivotY);
                              gameCanvas.nextState = slot.params[12];
                              break stateSwitch;
                          }
                          return;
                      }
                      case 14:
                      case 15:
                          if (gameCanvas.subFrame == 1) {
                              switch (gameCanvas.kind) {
                                  case 8:
                                      Resources.playSound(24);
                                      break;
                                  case 18:
                                      Resources.playSound(38);
                                      break;
                                  default:
                                      Resources.playSound(35);
                                      return;
                              }
                              break stateSwitch;
                          }
                          return;
                      case 20:
                          break stateSwitch;
                      case 21:
                          if (!blockedLeft && !boostLeft && !altHeld) {
                              if (upHeld) {
                                  gameCanvas.setRow(22);
                                  break stateSwitch;
                              }
                              if (actionA) {
                                  gameCanvas.setRow(22);
                                  break stateSwitch;
                              }
                              return;
                          }
                          gameCanvas.setRow(16);
                          break stateSwitch;
                      case 22:
                          if (!blockedLeft && !boostLeft && !altHeld) {
                              if (upHeld && gameCanvas.isFacingRight() || actionA && gameCanvas.isFacingLeft()) {
                                  return;
                              }
                              gameCanvas.setRow(21);
                              break stateSwitch;
                          }
                          gameCanvas.setRow(16);
                          break stateSwitch;
                      case 24:
                          break;
                      case 30:
                          break phaseChecks;
                      default:
                          return;
                  }

                  if (renderer != null) {
                      gameCanvas.setFrame(gameCanvas.setFrameFromPhase(gameCanvas.lookupCurrentPhase()));
                  }

                  if (blockedLeft || boostLeft || altHeld) {
                      gameCanvas.setRow(16);
                      break stateSwitch;
                  }

                  if (elapsed && gameCanvas.phase != 24) {
                      if (!gameOver && (nearby == null || nearby.kind != 57)) {
                          gameCanvas.setRow(3);
                          break stateSwitch;
                      }
                      return;
                  }

                  if (blockedRight && !gameOver && gameCanvas.setRow(6)) {
                      return;
                  }
              }

              if (!isSolidCell(gameCanvas.posX, gameCanvas.bounds[3] + 1)
                      && gameCanvas.getLinkedA() == null
                      && renderer == null) {
                  if (isSlopeOrClimb(exitCode)) {
                      // Moves posY to the last pixel of the 20-pixel row that holds the bottom
                      // edge. A bottom of 45 gives 59, 60 also gives 59, and 40 gives 39.
                      gameCanvas.setY((gameCanvas.bounds[3] + 20 - 1) / 20 * 20 - 1);
                  }

                  gameCanvas.moveTo(131072, 204);
                  if (gameCanvas.readCounter0() > 0) {
                      gameCanvas.clearDirectionFlag(1);
                  }

                  if (gameCanvas.readCounter0() < 0) {
                      gameCanvas.setDirectionFlag(1);
                      break stateSwitch;
                  }
              } else if ((upHeld && gameCanvas.isFacingRight() || actionA && gameCanvas.isFacingLeft()
                      || gameCanvas.phase == 24 || gameCanvas.phase == 30
                      || ((!upHeld || !gameCanvas.isFacingLeft()) && (!actionA || !gameCanvas.isFacingRight())
                      || !GameCanvas.rendererHandles(4) && !GameCanvas.rendererHandles(64))
                      && (gameCanvas.phase != 19 || !gameCanvas.setRow(18))
                      && (gameCanvas.phase != 18 || !gameCanvas.setRow(1))
                      && (gameCanvas.phase != 1 || !gameCanvas.setRow(0)))
                      && !gameCanvas.isBlockedAbove()) {
                  if (gameCanvas.phase == 24) {
                      if (!GameCanvas.rendererHandles(288)) {
                          if (upHeld && gameCanvas.isFacingLeft() || actionA && gameCanvas.isFacingRight()) {
                              gameCanvas.setCounter5(0);
                              gameCanvas.setCounter1(0);
                          }

                          gameCanvas.setRow(1);
                          break stateSwitch;
                      }
                  } else if (gameCanvas.phase == 30) {
                      if (!GameCanvas.rendererHandles(512)) {
                          if (upHeld && gameCanvas.isFacingLeft() || actionA && gameCanvas.isFacingRight()) {
                              gameCanvas.setCounter5(0);
                              gameCanvas.setCounter1(0);
                          }

                          gameCanvas.setRow(1);
                          break stateSwitch;
                      }

                      if (renderer != null) {
                          if (renderer.isFlipped()) {
                              gameCanvas.clearDirectionFlag(1);
                              break stateSwitch;
                          }
                          gameCanvas.setDirectionFlag(1);
                          break stateSwitch;
                      }
                  }
              }

              return;
          }
          case 131072: {
              GameCanvas gameCanvas = this;
              // Global flag 268435456 or phase 211 turns off steering entirely.
              if (!hasParamFlag(268435456) && gameCanvas.phase != 211) {
                  boolean steerLeft = aPressed || actionA || boostLeft || isBossActive;
                  boolean steerRight = bPressed || upHeld || altHeld || isAirborne;
                  // Pressing both directions cancels out and leaves the step unchanged. Only when
                  // neither is held is the step cleared.
                  if (!steerLeft || !steerRight) {
                      if (steerLeft) {
                          if (gameCanvas.velocityX <= 0) {
                              gameCanvas.setDirectionFlag(1);
                          }

                          // From rest the step starts at tuning[36]. While it is already non-zero
                          // it grows by tuning[37] each frame.
                          if (gameCanvas.animFrame == 0) {
                              gameCanvas.animFrame = gameCanvas.animFrame - tuning[36];
                          } else {
                              gameCanvas.animFrame = gameCanvas.animFrame - tuning[37];
                          }
                      } else if (steerRight) {
                          if (gameCanvas.velocityX >= 0) {
                              gameCanvas.clearDirectionFlag(1);
                          }

                          if (gameCanvas.animFrame == 0) {
                              gameCanvas.animFrame = tuning[36];
                          } else {
                              gameCanvas.animFrame = gameCanvas.animFrame + tuning[37];
                          }
                      } else {
                          gameCanvas.animFrame = 0;
                      }
                  }

                  // At or above tuning[38], a step in the direction of travel is dropped, but
                  // braking is kept. A zero step or zero speed counts as the same direction.
                  if (Math.abs(gameCanvas.velocityX) >= tuning[38]) {
                      int vx = gameCanvas.velocityX;
                      int ax = gameCanvas.animFrame;
                      if (vx >= 0 && ax >= 0 || vx <= 0 && ax <= 0) {
                          gameCanvas.animFrame = 0;
                      }
                  }
              }

              // Cases fall through in a chain, from 201/215 to 209/211 to 204/206 to 207/208/216.
              // Each later group also runs for the earlier phases unless a break stops it.
              movementSwitch:
              switch (gameCanvas.phase) {
                  case 201:
                  case 215:
                      // While the animation runs with accelY negative, only a landing attempt is
                      // made. A successful landing ends the frame.
                      if (!gameCanvas.animation.isFinished() && gameCanvas.accelY < 0) {
                          if (gameCanvas.timer > 0 && gameCanvas.tryLand()) {
                              break;
                          }
                      } else if (gameCanvas.setRow(204)) {
                          if (gameCanvas.timer > 0) {
                              gameCanvas.tryLand();
                          }
                          gameCanvas.updateFall(4);
                          break;
                      }

                      if (gameCanvas.subFrame == 1) {
                          Resources.playSound(30);
                      }
                      // fall through
                  case 209:
                  case 211:
                      // After 30 frames in phase 211, the timer is pinned to scrollOffset.
                      if (gameCanvas.phase == 211 && gameCanvas.subFrame > 30 && gameCanvas.timer != scrollOffset) {
                          gameCanvas.timer = scrollOffset;
                      }

                      if (gameCanvas.kind == 0 && (inRange(gameCanvas.getDispX(), 66, 70) && gameCanvas.subTimer > 350
                              || inRange(gameCanvas.getDispX(), 64, 65)
                              || inRange(gameCanvas.getDispX(), 71, 71))
                              || gameCanvas.kind == 18 && (inRange(gameCanvas.getDispX(), 51, 53) && gameCanvas.subTimer > 350
                              || inRange(gameCanvas.getDispX(), 48, 50)
                              || inRange(gameCanvas.getDispX(), 54, 54)
                              || gameCanvas.getDispX() == 21 && gameCanvas.subTimer > 350)) {
                          if (gameCanvas.kind == 18 && (gameCanvas.getDispX() == 50 || gameCanvas.getDispX() == 54)) {
                              if (gameCanvas.subFrame == 3) {
                                  gameCanvas.moveTo(0, 0);
                              }
                          } else if (gameCanvas.accelY >= 0 && gameCanvas.setRow(204)) {
                              break;
                          }
                      }
                      // fall through
                  case 204:
                  case 206:
                      if (gameCanvas.timer > 0) {
                          gameCanvas.tryLand();
                      }
                      // fall through
                  case 207:
                  case 208:
                  case 216:
                      // Phase 207 with non-negative vertical speed restarts the drop at 6 << 8,
                      // which is 1536.
                      if (gameCanvas.phase == 207 && gameCanvas.velocityY >= 0) {
                          gameCanvas.setFrame(gameCanvas.lookupCurrentPhase());
                          gameCanvas.timer = 0;
                          gameCanvas.velocityY = 6 << 8;
                      }

                      // Phase 209 gets no fall update.
                      if (gameCanvas.phase != 209) {
                          gameCanvas.updateFall(4);
                      }

                      if (gameCanvas.flags2 == 131072 && gameCanvas.phase != 208 && gameCanvas.phase != 211 && elapsed) {
                          // the layout holds key/value pairs; look up the value stored under key 208
                          int[] layout = fieldLayout[kindIndex(gameCanvas.kind)];
                          int value = -1;
                          for (int index = 0; index < layout.length; index += 2) {
                              if (layout[index] == 208) {
                                  value = layout[index + 1];
                                  break;
                              }
                          }

                          // Only the presence of the key matters, not the stored value. A stored
                          // value of -1 counts as absent.
                          if (value != -1) {
                              gameCanvas.setRow(208);
                              break movementSwitch;
                          }
                      }

                      if (gameCanvas.phase == 208) {
                          gameCanvas.alertNearbyMonsters();
                      }
                      break;
                  case 212:
                  case 213:
                  case 214: {
                      // Input sets the horizontal step to plus or minus tuning[42]. With no input,
                      // the speed is braked by tuning[43] toward zero and stopped outright when
                      // the next step would cross zero. This way it never overshoots into the
                      // other direction.
                      if (!upHeld && !bPressed) {
                          if (!actionA && !aPressed) {
                              if (gameCanvas.velocityX > 0) {
                                  gameCanvas.animFrame = -tuning[43];
                                  if (gameCanvas.phase != 213) {
                                      gameCanvas.setFrame(gameCanvas.lookupCurrentPhase());
                                  }

                                  if (gameCanvas.velocityX - tuning[43] <= 0) {
                                      gameCanvas.clearVelocityAndFrame();
                                  }
                              } else if (gameCanvas.velocityX < 0) {
                                  if (gameCanvas.phase != 213) {
                                      gameCanvas.setFrame(gameCanvas.lookupCurrentPhase());
                                  }

                                  gameCanvas.animFrame = tuning[43];
                                  if (gameCanvas.velocityX + tuning[43] >= 0) {
                                      gameCanvas.clearVelocityAndFrame();
                                  }
                              } else if (gameCanvas.phase != 213) {
                                  gameCanvas.setFrame(gameCanvas.lookupCurrentPhase());
                              }
                          } else {
                              gameCanvas.setDirectionFlag(1);
                              gameCanvas.animFrame = -tuning[42];
                          }
                      } else {
                          gameCanvas.clearDirectionFlag(1);
                          gameCanvas.animFrame = tuning[42];
                      }

                      // The same braking scheme is applied vertically with tuning[46], and held
                      // input uses tuning[45].
                      if (!facingLeft && !blockedLeft) {
                          if (!blockedRight && !isGameOver) {
                              if (gameCanvas.velocityY > 0) {
                                  gameCanvas.timer = -tuning[46];
                                  if (gameCanvas.phase != 213) {
                                      gameCanvas.setFrame(gameCanvas.lookupCurrentPhase());
                                  }

                                  if (gameCanvas.velocityY - tuning[46] <= 0) {
                                      gameCanvas.clearVelocityYAndTimer();
                                  }
                              } else if (gameCanvas.velocityY < 0) {
                                  if (gameCanvas.phase != 213) {
                                      gameCanvas.setFrame(gameCanvas.lookupCurrentPhase());
                                  }

                                  gameCanvas.timer = tuning[46];
                                  if (gameCanvas.velocityY + tuning[46] >= 0) {
                                      gameCanvas.clearVelocityYAndTimer();
                                  }
                              } else if (gameCanvas.phase != 213) {
                                  gameCanvas.setFrame(gameCanvas.lookupCurrentPhase());
                              }
                          } else {
                              gameCanvas.timer = tuning[45];
                          }
                      } else {
                          gameCanvas.timer = -tuning[45];
                      }

                      // Holding key 4096 halves the vertical speed limit. The horizontal limit
                      // stays at tuning[44].
                      int maxSpeedY = hasLivesFlag(4096) ? tuning[47] >> 1 : tuning[47];
                      if (gameCanvas.velocityX > tuning[44]) {
                          gameCanvas.velocityX = tuning[44];
                      } else if (gameCanvas.velocityX < -tuning[44]) {
                          gameCanvas.velocityX = -tuning[44];
                      }

                      if (gameCanvas.velocityY > maxSpeedY) {
                          gameCanvas.velocityY = maxSpeedY;
                      } else if (gameCanvas.velocityY < -maxSpeedY) {
                          gameCanvas.velocityY = -maxSpeedY;
                      }

                      player.setParamFlag(536870912);
                      // Phase 214 returns to phase 204 when key 4096 is released, and the camera
                      // follow below is skipped in that phase.
                      if (gameCanvas.phase == 214) {
                          if (!hasLivesFlag(4096)) {
                              gameCanvas.setRow(204);
                              gameCanvas.timer = scrollOffset;
                          }
                          break;
                      }

                      player.writeOffset(gameCanvas.readOffsetPair()[0], gameCanvas.readOffsetPair()[1]);
                      break;
                  }
                  default:
                      break;
              }

              gameCanvas.isBlockedAbove();
              break;
          }
          default:
              break;
      }
  }

  /**
   * Moves the hero directly by the keys at 4096 per axis. Left and up take precedence when
   * opposite keys are both down.
   */
  static void applyPlayerInput() {
      GameCanvas hero = player;
      setRenderer((Piece) null);
      int savedVy = hero.velocityY;

      hero.velocityX = 0;
      hero.velocityY = 0;

      if (ScreenState.isKeyHeld(10)) {
          hero.velocityX = -4096;
      } else if (ScreenState.isKeyHeld(12)) {
          hero.velocityX = 4096;
      }

      if (ScreenState.isKeyHeld(8)) {
          hero.velocityY = -4096;
      } else if (ScreenState.isKeyHeld(14)) {
          hero.velocityY = 4096;
      }

      hero.updatePhysics();

      // The vertical speed from before is restored after the move. The horizontal speed keeps the
      // key-driven value.
      hero.velocityY = savedVy;
      player.getBounds();

      if (hero == player) {
          player.updateSpriteFrame(player);
      }

      opponent.reset();
  }

  // adds to base the index of the 45-degree sector the current heading falls in
  private int setFrameFromPhase(int base) {
      int angle = 0;
      if (renderer != null) {
          angle = renderer.getAngle();
      }

      // Mirrors the heading so the same sector numbering serves both facings.
      if (isFacingLeft()) {
          angle = -angle;
      }

      // One 45-degree sector expressed in angle units.
      int unit = 45 * Resources.turnUnits / 360;

      int adjusted = angle;
      if (angle < 0) {
          adjusted += Resources.turnUnits;
      }

      int rounded;
      // Adds half a sector so the heading rounds to the nearest sector. Anything that rounds up to
      // a full turn wraps back to sector 0. With 360 units per turn and per degree set, 30 gives
      // 52 and sector 1, and 350 gives 12 and sector 0. At exactly 0, half a sector is subtracted
      // instead, and the division still yields 0.
      if ((rounded = adjusted + (adjusted > 0 ? unit >> 1 : -unit >> 1)) >= Resources.turnUnits) {
          rounded -= Resources.turnUnits;
      }

      return base + rounded / unit;
  }

}
