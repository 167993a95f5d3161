import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {

   /**
    * Returns 1 when the event is handled and -1 when it is not.
    */
   private int handleSceneEvent(int event) {
      switch(event) {
      case -2:
      case -1:
         this.nextState = 205;
         this.moveRow(2);
         this.setFrame(0);
         this.clearFlag(65536);
         break;
      case 0:
         switch(this.phase) {
         case 0:
            if (this.subTimer > 1000) {
               this.moveRow(1);
            }
            break;
         case 2:
         case 4:
            // Phases 2 and 4 move to 3 below distance 80, while phase 3 drops back to 2 only above
            // 80. At exactly 80 neither switch happens.
            if (this.computeDistance(player) < 80 && !this.hasTarget(player)) {
               this.moveRow(3);
            }

            // These checks run after the distance check in the same tick, so a later moveRow(8)
            // can override the moveRow(3) above.
            if (player.kind == 8 && this.hasTarget(player)) {
               this.moveRow(8);
            } else if (hasHeroNear(this)) {
               this.moveRow(8);
            } else if (this.hasTarget(player)) {
               player.handleEvent(2006, 64, 0, 0, this);
            }
            break;
         case 3:
            if (player.kind == 8 && this.hasTarget(player)) {
               this.moveRow(8);
            } else if (hasHeroNear(this)) {
               this.moveRow(8);
            } else if (this.computeDistance(player) > 80 && !this.hasTarget(player)) {
               this.moveRow(2);
            } else {
               if (this.computeSlot() > 1 && !this.animation.isReady()) {
                  int[] cells = this.buildCells(1);
                  this.spawnStructure(0, findMinIndex(cells), findMaxIndex(cells));
               }

               if (this.hasTarget(player)) {
                  player.handleEvent(2006, 64, 0, 0, this);
               }
            }
            break;
         case 8:
            if (!this.overlapsTile()) {
               this.resetState();
            }
         }
         break;
      case 3:
         switch(this.phase) {
         case 1:
            this.setFrameOrKeep(1, 2);
            break;
         case 2:
            this.setFrame(0);
            this.clearFlag(65536);
            break;
         case 3:
            this.turnTowards(player);
            this.setFrameOrKeep(2, 2);
            break;
         case 4:
            this.setFrameOrKeep(4, 5);
            break;
         case 5:
            this.setFrameOrKeep(3, 0);
            this.setFlag(65536);
            break;
         case 6:
            this.setFrameOrKeep(5, 7);
            this.setFlag(65536);
            Resources.playSound(17);
            break;
         case 7:
            this.setFrame(6);
            this.setFlag(65536);
            break;
         case 8:
            Resources.playSound(17);
            this.attach(player);
            this.setFrame(7);
            this.setPosition(2560, -5120);
            this.timer = 1280;
            this.setFlag(65536);
         }
      // The case 3 branch has no break, so it falls into case 5, which only breaks.
      case 5:
         break;
      case 2004:
         if (this.phase == 2) {
            this.moveRow(4);
         }
         break;
      case 2009:
      case 2015:
         if (this.isCornered()) {
            this.moveRow(6);
         }
         break;
      case 2013:
      case 2019:
         if (this.isCornered()) {
            this.moveRow(8);
         }
         break;
      default:
         return -1;
      }

      return 1;
   }

   private int handleIdleEvent(int event) {
      switch(event) {
      case -2:
      case -1:
         this.nextState = 206;
         this.moveRow(0);
         break;
      case 0:
         switch(this.phase) {
         case 0:
         default:
            break;
         }
      // Case 0 falls into case 5, which only breaks. Case 3 below returns directly.
      case 5:
         break;
      case 3:
         switch(this.phase) {
         case 0:
            this.setFrame(0);
            break;
         case 2:
            this.setFrameOrKeep(0, 3);
            break;
         case 3:
            this.setFrame(0);
         }

         return 1;
      default:
         return -1;
      }

      return 1;
   }

   private int handlePlayEvent(int event) {
      switch(event) {
      case -4:
         // Event -4 records the flag and then falls through to the shared break.
         markFlag(this.kind, 4);
      case -2:
      case -1:
         break;
      case 0:
         switch(this.phase) {
         case 0:
            switch(actionCodes[this.params[8]]) {
            case 22:
            case 57:
               if (this.hasTarget(player) && player.getSpeed() > 0) {
                  this.moveRow(1);
               }
               break;
            case 38:
               if (player.kind != 0) {
                  this.resolveCollision(true, false, false, 0);
               }

               int[] cells = this.buildCells(1);
               if (overlaps(cells, player.bounds) && player.getSpeed() > 0) {
                  // With a negative params[7], the move triggers only while the player is not
                  // moving upward (velocityY >= 0).
                  if (this.params[7] < 0) {
                     if (player.velocityY >= 0) {
                        this.moveRow(1);
                     }
                  } else {
                     this.moveRow(1);
                  }
               }

               // When player.kind is 0, both the collision step before the overlap test and the
               // push after it are skipped.
               if (player.kind != 0) {
                  this.pushPlayer(false, false);
               }
               break;
            default:
               break;
            }
         }

         // Pending key input is flushed on every tick, whatever the phase.
         this.flushPendingKey();
         break;
      case 3:
         switch(this.phase) {
         case 0:
            this.setFrame(this.params[3]);
            return 1;
         case 1:
            this.setFrameOrKeep(this.getX() + 1, 0);
            if (this.overlapsTile()) {
               if (actionCodes[this.params[8]] == 38) {
                  Resources.playSound(14);
               } else {
                  Resources.playSound(19);
               }
            }

            this.updateFrame();
            player.moveTo(131072, 209);
            // Sets bit 29 always. Bit 28 is set only while flag 1 is clear on this sprite.
            player.setFlag(536870912);
            if (!this.hasFlagSet(1)) {
               player.setFlag(268435456);
            } else {
               player.clearFlag(268435456);
            }

            if (player.kind == 18) {
               // For kind 18 only one axis is set. X takes priority whenever params[6] is
               // non-zero, and y is used only when it is zero.
               if (this.params[6] << 8 != 0) {
                  // Velocities are params shifted left by 8, so params[6] = 3 gives 768.
                  player.velocityX = this.params[6] << 8;
               } else if (this.params[7] << 8 != 0) {
                  player.velocityY = this.params[7] << 8;
               }

               player.setFrame(48 + directionOf(this.params[6], this.params[7]));
               if (player.getX() == 50 || player.getX() == 54) {
                  // With params[6] = 3 this sets animFrame to -(768) / 3 = -256.
                  player.animFrame = -(this.params[6] << 8) / 3;
               }
            } else {
               player.setFacing(0);
               player.setVelX(0);
               player.resetPhysics();
               player.velocityX = this.params[6] << 8;
               player.velocityY = this.params[7] << 8;
               player.setMoveMode(1);
               player.setFrame(64 + directionOf(player.velocityX, player.velocityY));
            }

            int[] range;
            if (actionCodes[this.params[8]] == 38) {
               range = this.buildCells(1);
            } else {
               range = this.buildCells(0);
            }

            // an empty range falls back to the own bounds
            if (range[0] == range[2]) {
               range = this.getBounds();
            }

            // The method returns after the left edge, so at most one edge is applied per call.
            if (player.posX < range[0]) {
               player.setPosY(range[0]);
               return 1;
            }

            if (player.posX > range[2]) {
               player.setPosY(range[2]);
            }

            return 1;
         default:
            return 1;
         }
      default:
         return -1;
      }

      return 1;
   }

   // Maps the signs of a (dx, dy) pair to one of eight direction indices.
   private static int directionOf(int dx, int dy) {
      // Directions run 0 through 7. (0, 0) maps to 0. The final -1 is never reached, since dx is
      // always zero, positive or negative. Callers add 48 or 64, giving frames 48..55 or 64..71.
      if (dx == 0) {
         if (dy > 0) {
            return 4;
         } else {
            return 0;
         }
      } else if (dx > 0) {
         if (dy > 0) {
            return 3;
         } else {
            return dy == 0 ? 2 : 1;
         }
      } else if (dx < 0) {
         if (dy > 0) {
            return 5;
         } else {
            return dy == 0 ? 6 : 7;
         }
      } else {
         return -1;
      }
   }

   private int handleAttackEvent(int event) {
      switch(event) {
      case -4:
      case -2:
      case -1:
         break;
      case 0:
         switch(this.phase) {
         case 0:
            // && binds tighter than ||, so this fires either on a target hit alone or on item type
            // 38 together with an overlap.
            if (this.hasTarget(player) || coins2[this.params[8]] == 38 && overlaps(this.buildCells(1), player.bounds)) {
               this.moveRow(1);
               int speed;
               // params[6] values other than 0, 1 and 2 set no velocity, but the rest of the move
               // still runs.
               switch(this.params[6]) {
               case 0:
                  player.setMoveMode(1);
                  // falls through to set the speed
               case 2:
                  speed = this.params[7] << 8;
                  player.setVelX(speed);
                  break;
               case 1:
                  player.applyMove(1);
                  speed = this.params[7] << 8;
                  // Direction 1 uses the same magnitude but negated, so params[7] = 4 gives -1024.
                  player.setVelX(-speed);
               }

               player.updateFrame();
               // setLimit(80) is applied only while no Piece renderer is held.
               if (renderer == null) {
                  player.setLimit(80);
               }

               player.moveTo(0, 23);
               player.stopMoving();
               player.setFacing(0);
            }
         }

         this.flushPendingKey();
         break;
      case 3:
         switch(this.phase) {
         case 0:
            this.setFrame(this.params[3]);
            return 1;
         case 1:
            switch(coins2[this.params[8]]) {
            case 3:
               this.setFrameOrKeep(12 + this.params[6], 0);
               break;
            default:
               this.setFrameOrKeep(this.getX() + 1, 0);
            }

            Resources.playSound(11);
            return 1;
         default:
            return 1;
         }
      default:
         return -1;
      }

      return 1;
   }

   private int handleActorEvent(int event, int arg1, int arg2) {
      // Event -4 is handled before blockMask is read, yet it still returns -1.
      if (event == -4) {
         recordFlag(this.kind, 54);
         setCost(this.kind, 0, 1);
         return -1;
      } else {
         switch(solidTiles[this.params[6]]) {
         case 11:
            switch(event) {
            case -2:
               break;
            case -1:
               this.moveRow(0);
               break;
            case 0:
               switch(this.phase) {
               case 0:
                  if (overlaps(this.bounds, player.buildCells(1))) {
                     this.moveRow(1);
                  }

                  this.pushPlayer(false, false);
               }

               this.flushPendingKey();
               break;
            case 3:
               switch(this.phase) {
               case 0:
                  this.stopMoving();
                  break;
               case 1:
                  Resources.playSound(40);
                  this.setFrameOrKeep(1, 2);
                  break;
               case 2:
                  this.setFrame(2);
               }
               break;
            default:
               return -1;
            }

            return 1;
         case 23:
            switch(this.params[3]) {
            case 0:
               switch(event) {
               case -4:
                  break;
               case -2:
               case -1:
                  // Flag 4 wins over 2, and 2 over 1. With none of them set, nextState keeps its
                  // previous value. The counters array is reallocated to zeros on every entry.
                  if (this.hasFlagSet(4)) {
                     this.nextState = 205;
                  } else if (this.hasFlagSet(2)) {
                     this.nextState = 210;
                  } else if (this.hasFlagSet(1)) {
                     this.nextState = 400;
                  }

                  this.counters = new int[5];
                  break;
               case 0:
                  switch(this.phase) {
                  case 0:
                     int switchState = -1;
                     GameCanvas switchSprite = null;

                     // Unlike the other scans, this loop skips null slots and keeps going. It
                     // takes the first sprite of kind 25 and reads its counters[0] as the switch
                     // state.
                     for(int index = 0; index < sprites.length; ++index) {
                        if (sprites[index] != null && sprites[index].kind == 25) {
                           switchSprite = sprites[index];
                           switchState = sprites[index].counters[0];
                           break;
                        }
                     }

                     // Each switch state pairs with one flag, the same flags that pick nextState
                     // on entry: 0 with flag 2, -1 with flag 4, 1 with flag 1. The switch sprite
                     // or the player must also overlap this sprite's bounds.
                     if (switchSprite != null && (overlaps(switchSprite.bounds, this.bounds) || overlaps(player.bounds, this.bounds)) && (switchState == 0 && this.hasFlagSet(2) || switchState == -1 && this.hasFlagSet(4) || switchState == 1 && this.hasFlagSet(1))) {
                        this.moveRow(3);
                     }

                     if (player.phase == 3 || player.phase == 29) {
                        if (overlaps(this.bounds, player.buildCells(1))) {
                           if (player.phase == 29) {
                              this.moveRow(1);
                           } else {
                              spawnEffect(-2, this.posX, this.posY, 13, 0, Resources.effectIds[23]);
                              this.moveRow(4);
                              this.counters[1] = this.subFrame;
                           }
                        }
                     }
                     break;
                  case 4:
                     // Leaves phase 4 only after more than 15 units of animFrame2 since the hit
                     // was stored in counters[1]. For example, a hit stored at 100 first qualifies
                     // at 116.
                     if (overlaps(this.bounds, player.buildCells(1)) && (player.phase == 3 || player.phase == 29) && this.subFrame - this.counters[1] > 15) {
                        this.moveRow(1);
                     }
                  }

                  // While in phase 1, the player is not pushed.
                  if (this.phase != 1) {
                     this.pushPlayer(false, false);
                  }

                  this.flushPendingKey();
                  break;
               case 3:
                  switch(this.phase) {
                  case 1:
                     Resources.playSound(22);
                     this.setFrameOrKeep(1, 2);
                     break;
                  case 2:
                     this.resetState();
                     break;
                  case 3:
                     this.setFrameOrKeep(1, 2);
                     player.handleEvent(2006, 64, 0, 0, this);
                     break;
                  case 4:
                     this.setFrame(11);
                  }
                  break;
               default:
                  return -1;
               }

               return 1;
            case 4:
               switch(event) {
               case -2:
               case -1:
               case 3:
                  break;
               case 0:
                  this.flushPendingKey();
                  break;
               default:
                  return -1;
               }

               return 1;
            case 9:
            case 10:
            case 26:
               switch(event) {
               case -2:
               case -1:
                  // On entry, bit 30 is applied and the next state is taken from params[8].
                  this.applyMove(1073741824);
                  this.nextState = this.params[8];
                  break;
               case 0:
                  switch(this.phase) {
                  case 0:
                     this.moveWithCollision(true, true);
                     this.pushPlayer(false, false);

                     // The scan stops at the first null slot, so sprites is expected to be packed
                     // from index 0; any sprites after a gap are never checked.
                     for(int index = 0; index < sprites.length; ++index) {
                        GameCanvas sprite;
                        if ((sprite = sprites[index]) == null) {
                           break;
                        }

                        // Requires the player's top edge to lie inside this sprite's vertical
                        // span, at least 3 units above its bottom edge, and the player's x to lie
                        // within its horizontal span.
                        if (sprite == player && player.bounds[1] < this.bounds[3] - 3 && player.bounds[1] > this.bounds[1] && this.hasTarget(player) && isInRange(player.posX, this.bounds[0], this.bounds[2])) {
                           player.handleEvent(1018, 0, 0, 0, this);
                        }
                     }
                     break;
                  case 5:
                     this.moveWithCollision(true, true);
                     GameCanvas other = null;

                     for(int index = 0; index < sprites.length && (other = sprites[index]) != null; ++index) {
                        if (other.kind == 40) {
                           if (this.hasTarget(other) && other.posY > this.posY) {
                              if (this.hasFlagSet(8)) {
                                 this.stopAttack();
                                 break;
                              }

                              other.moveRow(1);
                           }
                           continue;
                        }

                        // A player of kind 8 is only hit while isVulnerable() holds. Any other
                        // kind is always hit.
                        if (other == player && player.bounds[1] < this.bounds[3] - 3 && this.hasTarget(player)) {
                           if (player.kind == 8) {
                              if (player.isVulnerable()) {
                                 player.handleEvent(1018, 0, 0, 0, this);
                              }
                           } else {
                              player.handleEvent(1018, 0, 0, 0, this);
                           }
                        }
                     }

                     // A null here means the scan stopped at an empty slot rather than running off
                     // the end or breaking at stopAttack, so velocityY is reset from params[7]
                     // only in that case.
                     if (other == null) {
                        this.velocityY = this.params[7];
                     }

                     // Probes one unit below the bottom edge, so phase 6 starts once something is
                     // directly underneath.
                     if (isBlocked(this.posX, this.bounds[3] + 1)) {
                        this.moveRow(6);
                     }

                     if (!isInRange(player.posX, this.bounds[0], this.bounds[2])) {
                        this.pushPlayer(false, false);
                     }
                     break;
                  case 6:
                     this.pushPlayer(false, false);
                  }

                  this.flushPendingKey();
                  break;
               case 3:
                  switch(this.phase) {
                  case 5:
                     this.velocityY = this.params[7];
                     break;
                  case 6:
                     this.stopAttack();
                  }
                  break;
               case 1009:
                  this.moveRow(5);
                  break;
               default:
                  return -1;
               }

               return 1;
            default:
               return -1;
            }
         case 44:
            switch(event) {
            case -4:
               setCost(this.kind, 0, 1);
               break;
            case -2:
            case -1:
               // A negative params[9] leaves targets[0] unchanged, which is why the phase check
               // below tests it for null.
               if (this.params[9] >= 0) {
                  this.targets[0] = findById(this.params[9]);
               }
               break;
            case 0:
               switch(this.phase) {
               case 0:
                  if (overlaps(this.bounds, player.buildCells(1)) && player.phase == 29) {
                     this.moveRow(1);
                  }

                  if (this.targets[0] != null && overlaps(this.bounds, this.targets[0].getBounds())) {
                     this.moveRow(1);
                  }

                  this.pushPlayer(false, false);
               }

               this.flushPendingKey();
               break;
            case 3:
               switch(this.phase) {
               case 0:
                  this.stopMoving();
                  break;
               case 1:
                  this.setFrameOrKeep(2, 2);
                  break;
               case 2:
                  this.setFrameOrKeep(3, 3);
                  break;
               case 3:
                  this.resetState();
               }
               break;
            default:
               return -1;
            }

            return 1;
         default:
            return -1;
         }
      }
   }

}
