import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {

   /**
    * Returns 1 when the event is handled and -1 when it is not.
    */
   private int handleKind35(int event) {
      switch(event) {
      case -2:
      case -1:
         this.nextState = 205;
         this.setRow(2);
         this.setFrame(0);
         this.clearParamFlag(65536);
         break;
      case 0:
         switch(this.phase) {
         case 0:
            if (this.subTimer > 1000) {
               this.setRow(1);
            }
            break;
         case 2:
         case 4:
            // Phases 2 and 4 move to 3 below distance 80, while phase 3 drops back to 2 only above
            // 80. At exactly 80 neither switch happens.
            if (this.horizontalGap(player) < 80 && !this.overlapsWith(player)) {
               this.setRow(3);
            }

            // These checks run after the distance check in the same tick, so a later moveRow(8)
            // can override the moveRow(3) above.
            if (player.kind == 8 && this.overlapsWith(player)) {
               this.setRow(8);
            } else if (hasHeroNear(this)) {
               this.setRow(8);
            } else if (this.overlapsWith(player)) {
               player.handleEvent(2006, 64, 0, 0, this);
            }
            break;
         case 3:
            if (player.kind == 8 && this.overlapsWith(player)) {
               this.setRow(8);
            } else if (hasHeroNear(this)) {
               this.setRow(8);
            } else if (this.horizontalGap(player) > 80 && !this.overlapsWith(player)) {
               this.setRow(2);
            } else {
               if (this.computeSlot() > 1 && !this.animation.isFinished()) {
                  int[] cells = this.buildCells(1);
                  this.spawnStructure(0, centerXOf(cells), centerYOf(cells));
               }

               if (this.overlapsWith(player)) {
                  player.handleEvent(2006, 64, 0, 0, this);
               }
            }
            break;
         case 8:
            if (!this.isFull()) {
               this.markLanded();
            }
         }
         break;
      case 3:
         switch(this.phase) {
         case 1:
            this.playWithToken(1, 2);
            break;
         case 2:
            this.setFrame(0);
            this.clearParamFlag(65536);
            break;
         case 3:
            this.turnFrom(player);
            this.playWithToken(2, 2);
            break;
         case 4:
            this.playWithToken(4, 5);
            break;
         case 5:
            this.playWithToken(3, 0);
            this.setParamFlag(65536);
            break;
         case 6:
            this.playWithToken(5, 7);
            this.setParamFlag(65536);
            Resources.playSound(17);
            break;
         case 7:
            this.setFrame(6);
            this.setParamFlag(65536);
            break;
         case 8:
            Resources.playSound(17);
            this.updateFacing(player);
            this.setFrame(7);
            this.applyMotion(2560, -5120);
            this.timer = 1280;
            this.setParamFlag(65536);
         }
      // The case 3 branch has no break, so it falls into case 5, which only breaks.
      case 5:
         break;
      case 2004:
         if (this.phase == 2) {
            this.setRow(4);
         }
         break;
      case 2009:
      case 2015:
         if (this.canAct()) {
            this.setRow(6);
         }
         break;
      case 2013:
      case 2019:
         if (this.canAct()) {
            this.setRow(8);
         }
         break;
      default:
         return -1;
      }

      return 1;
   }

   private int handleKind36(int event) {
      switch(event) {
      case -2:
      case -1:
         this.nextState = 206;
         this.setRow(0);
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
            this.playWithToken(0, 3);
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

   private int handleKind37(int event) {
      switch(event) {
      case -4:
         // Event -4 records the flag and then falls through to the shared break.
         setKindFlag(this.kind, 4);
      case -2:
      case -1:
         break;
      case 0:
         switch(this.phase) {
         case 0:
            switch(actionCodes[this.params[8]]) {
            case 22:
            case 57:
               if (this.overlapsWith(player) && player.readCounter9() > 0) {
                  this.setRow(1);
               }
               break;
            case 38:
               if (player.kind != 0) {
                  this.resolveCollision(true, false, false, 0);
               }

               int[] cells = this.buildCells(1);
               if (intersects(cells, player.bounds) && player.readCounter9() > 0) {
                  // With a negative params[7], the move triggers only while the player is not
                  // moving upward (velocityY >= 0).
                  if (this.params[7] < 0) {
                     if (player.velocityY >= 0) {
                        this.setRow(1);
                     }
                  } else {
                     this.setRow(1);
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
            this.playWithToken(this.getDispX() + 1, 0);
            if (this.isFull()) {
               if (actionCodes[this.params[8]] == 38) {
                  Resources.playSound(14);
               } else {
                  Resources.playSound(19);
               }
            }

            this.updateFrame();
            player.moveTo(131072, 209);
            // Sets bit 29 always. Bit 28 is set only while flag 1 is clear on this sprite.
            player.setParamFlag(536870912);
            if (!this.hasParamFlag(1)) {
               player.setParamFlag(268435456);
            } else {
               player.clearParamFlag(268435456);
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
               if (player.getDispX() == 50 || player.getDispX() == 54) {
                  // With params[6] = 3 this sets animFrame to -(768) / 3 = -256.
                  player.animFrame = -(this.params[6] << 8) / 3;
               }
            } else {
               player.setVelocityY(0);
               player.setCounter0(0);
               player.clearMotion();
               player.velocityX = this.params[6] << 8;
               player.velocityY = this.params[7] << 8;
               player.setCounter2(1);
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
               player.setX(range[0]);
               return 1;
            }

            if (player.posX > range[2]) {
               player.setX(range[2]);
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

   private int handleKind38(int event) {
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
            if (this.overlapsWith(player) || coins2[this.params[8]] == 38 && intersects(this.buildCells(1), player.bounds)) {
               this.setRow(1);
               int speed;
               // params[6] values other than 0, 1 and 2 set no velocity, but the rest of the move
               // still runs.
               switch(this.params[6]) {
               case 0:
                  player.setCounter2(1);
                  // falls through to set the speed
               case 2:
                  speed = this.params[7] << 8;
                  player.setCounter0(speed);
                  break;
               case 1:
                  player.setDirectionFlag(1);
                  speed = this.params[7] << 8;
                  // Direction 1 uses the same magnitude but negated, so params[7] = 4 gives -1024.
                  player.setCounter0(-speed);
               }

               player.updateFrame();
               // setLimit(80) is applied only while no Piece renderer is held.
               if (renderer == null) {
                  player.setTimer(80);
               }

               player.moveTo(0, 23);
               player.clearVelocityAndFrame();
               player.setVelocityY(0);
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
               this.playWithToken(12 + this.params[6], 0);
               break;
            default:
               this.playWithToken(this.getDispX() + 1, 0);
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

   private int handleKind16(int event, int arg1, int arg2) {
      // Event -4 is handled before blockMask is read, yet it still returns -1.
      if (event == -4) {
         setKindDepth(this.kind, 54);
         addOffsetEntry(this.kind, 0, 1);
         return -1;
      } else {
         switch(solidTiles[this.params[6]]) {
         case 11:
            switch(event) {
            case -2:
               break;
            case -1:
               this.setRow(0);
               break;
            case 0:
               switch(this.phase) {
               case 0:
                  if (intersects(this.bounds, player.buildCells(1))) {
                     this.setRow(1);
                  }

                  this.pushPlayer(false, false);
               }

               this.flushPendingKey();
               break;
            case 3:
               switch(this.phase) {
               case 0:
                  this.clearVelocityAndFrame();
                  break;
               case 1:
                  Resources.playSound(40);
                  this.playWithToken(1, 2);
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
                  if (this.hasParamFlag(4)) {
                     this.nextState = 205;
                  } else if (this.hasParamFlag(2)) {
                     this.nextState = 210;
                  } else if (this.hasParamFlag(1)) {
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
                     if (switchSprite != null && (intersects(switchSprite.bounds, this.bounds) || intersects(player.bounds, this.bounds)) && (switchState == 0 && this.hasParamFlag(2) || switchState == -1 && this.hasParamFlag(4) || switchState == 1 && this.hasParamFlag(1))) {
                        this.setRow(3);
                     }

                     if (player.phase == 3 || player.phase == 29) {
                        if (intersects(this.bounds, player.buildCells(1))) {
                           if (player.phase == 29) {
                              this.setRow(1);
                           } else {
                              obtainSprite(-2, this.posX, this.posY, 13, 0, Resources.spriteTable[23]);
                              this.setRow(4);
                              this.counters[1] = this.subFrame;
                           }
                        }
                     }
                     break;
                  case 4:
                     // Leaves phase 4 only after more than 15 units of animFrame2 since the hit
                     // was stored in counters[1]. For example, a hit stored at 100 first qualifies
                     // at 116.
                     if (intersects(this.bounds, player.buildCells(1)) && (player.phase == 3 || player.phase == 29) && this.subFrame - this.counters[1] > 15) {
                        this.setRow(1);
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
                     this.playWithToken(1, 2);
                     break;
                  case 2:
                     this.markLanded();
                     break;
                  case 3:
                     this.playWithToken(1, 2);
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
                  this.setDirectionFlag(1073741824);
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
                        if (sprite == player && player.bounds[1] < this.bounds[3] - 3 && player.bounds[1] > this.bounds[1] && this.overlapsWith(player) && isBetween(player.posX, this.bounds[0], this.bounds[2])) {
                           player.handleEvent(1018, 0, 0, 0, this);
                        }
                     }
                     break;
                  case 5:
                     this.moveWithCollision(true, true);
                     GameCanvas other = null;

                     for(int index = 0; index < sprites.length && (other = sprites[index]) != null; ++index) {
                        if (other.kind == 40) {
                           if (this.overlapsWith(other) && other.posY > this.posY) {
                              if (this.hasParamFlag(8)) {
                                 this.clearVelocityYAndTimer();
                                 break;
                              }

                              other.setRow(1);
                           }
                           continue;
                        }

                        // A player of kind 8 is only hit while isVulnerable() holds. Any other
                        // kind is always hit.
                        if (other == player && player.bounds[1] < this.bounds[3] - 3 && this.overlapsWith(player)) {
                           if (player.kind == 8) {
                              if (player.isOnGround()) {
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
                     if (isSolidCell(this.posX, this.bounds[3] + 1)) {
                        this.setRow(6);
                     }

                     if (!isBetween(player.posX, this.bounds[0], this.bounds[2])) {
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
                     this.clearVelocityYAndTimer();
                  }
                  break;
               case 1009:
                  this.setRow(5);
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
               addOffsetEntry(this.kind, 0, 1);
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
                  if (intersects(this.bounds, player.buildCells(1)) && player.phase == 29) {
                     this.setRow(1);
                  }

                  if (this.targets[0] != null && intersects(this.bounds, this.targets[0].getBounds())) {
                     this.setRow(1);
                  }

                  this.pushPlayer(false, false);
               }

               this.flushPendingKey();
               break;
            case 3:
               switch(this.phase) {
               case 0:
                  this.clearVelocityAndFrame();
                  break;
               case 1:
                  this.playWithToken(2, 2);
                  break;
               case 2:
                  this.playWithToken(3, 3);
                  break;
               case 3:
                  this.markLanded();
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
