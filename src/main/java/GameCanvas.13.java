import javax.microedition.lcdui.Canvas;

final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {



   /**
    * Resolves the move from the anchor (previous) position to posX/posY against the 20 px tile
    * grid. Tiles with index 9 or more block in the checks below, though some checks exempt tile
    * 23. When flag 14 is set, a 4-int box is read from stateBuffer first. It is nudged sideways
    * out of open tiles before the swept test runs.
    */
   private void moveWithCollision(boolean canJump, boolean grounded) {
      int prevX = this.targetX;
      int prevY = this.targetY;
      int[] box = scratchRect;
      if(this.hasKindFlag(14)) {
         int shiftX = this.targetX - posX;
         int shiftY = this.targetY - this.posY;
         System.arraycopy(this.counters, this.getTableA(this.kind, 14), box, 0, 4);
         if(box[0] - this.targetX != this.bounds[0] - posX || box[2] - this.targetX != this.bounds[2] - posX) {
            int[] delta = bounds2;
            System.arraycopy(this.bounds, 0, bounds2, 0, 4);
            delta[0] += shiftX;
            delta[2] += shiftX;
            delta[1] += shiftY;
            delta[3] += shiftY;
            int firstRow = delta[1] / 20;
            // Counts the bottom row only when the box ends on that row's last pixel. For example,
            // bottom 59 gives (59 - 19) / 20 = 2, while bottom 45 gives 1, so the row holding
            // pixel 45 is not scanned.
            int lastRow = (delta[3] - 20 + 1) / 20;
            if(isSlopeOrClimb(cellTypeAt(this.targetX, box[3] + 1))) {
               // With a solid tile just under the box, the bottom row is always left out, even
               // when bottom is 59.
               lastRow = (delta[3] - 20) / 20;
            }

            int offset_left = 0;
            int offset_right = 0;

            int x;
            for(int row = firstRow; row <= lastRow; ++row) {
               for(x = box[0]; x >= delta[0]; x -= 20) {
                  int tile = Resources.tileAt(x / 20, row);
                  if(isBlocked(tile) && !isSlopeOrClimb(tile)) {
                     // This gives the push right to the next tile boundary. For x = 47, (47 + 20)
                     // % 20 = 7, so the push is 13 and the edge lands at 60. The +20 keeps the
                     // remainder non-negative for x down to -20.
                     offset_left = Math.max(20 - (x + 20) % 20, offset_left);
                     break;
                  }
               }

               for(x = box[2]; x <= delta[2]; x += 20) {
                  int tile = Resources.tileAt(x / 20, row);
                  if(isBlocked(tile) && !isSlopeOrClimb(tile)) {
                     // This gives the push left to the previous tile's last pixel. For x = 47 the
                     // push is 8, landing at 39.
                     offset_right = Math.max(x % 20 + 1, offset_right);
                     break;
                  }
               }
            }

            // A left-side opening takes precedence, so the right push is applied only when no left
            // push was found.
            if(offset_left != 0) {
               this.setX(posX + offset_left);
               box[0] += offset_left;
               box[2] += offset_left;
               prevX += offset_left;
            } else if(offset_right != 0) {
               this.setX(posX - offset_right);
               box[0] -= offset_right;
               box[2] -= offset_right;
               prevX -= offset_right;
            }
         }
      }

      // accelX is in 1/256 units, so 19 << 8 = 4864 means 19 px. A step of 19 px or more can pass
      // a whole 20 px tile in one frame, so the swept check runs.
      boolean travelledX = Math.abs(this.accelX) >= 19 << 8 || Math.abs(posX - this.targetX) >= 19;
      boolean travelledY = Math.abs(this.accelY) >= 19 << 8 || Math.abs(this.posY - this.targetY) >= 19;
      // The vertical sweep applies only when the caller reports the actor grounded.
      travelledY &= grounded;
      if(travelledX || travelledY) {
         // Only the hero in state 131072 with upward accelY takes the head-first path.
         boolean moveDown = travelledY && this == player && this.flags2 == 131072 && this.accelY < 0;
         boolean movingLeft = travelledX && (this.accelX < 0 || posX < this.targetX);
         boolean movingRight = travelledX && (this.accelX > 0 || posX > this.targetX);
         boolean movingHorizontally = movingLeft || movingRight;
         boolean usePrevDirection = movingHorizontally && !travelledY;
         int groundY = prevX;
         int prevEdge = moveDown?(this.accelY < 0 && this.posY <= this.targetY?(this.hasKindFlag(14)?box[1]:prevY + this.bounds[1] - this.posY):prevY):prevY;
         int edgeX = usePrevDirection?(movingLeft?this.bounds[0]:this.bounds[2]):this.centerX();
         int startTop = moveDown && this.velocityY < 0?this.bounds[1]:this.posY;
         if(usePrevDirection) {
            // A purely horizontal sweep covers one tile's height that ends at the feet: anchorY -
            // 19 to anchorY, then posY - 19 to posY.
            prevEdge = this.targetY - 20 + 1;
            startTop = this.posY - 20 + 1;
         }

         boolean hitBlocker = this.snapToFreeCell(this.lineCells(groundY, prevEdge, edgeX, startTop), moveDown, travelledX, travelledY);
         if(!hitBlocker && travelledX && !travelledY) {
            // After a clear horizontal sweep, the move is re-swept at foot level if the feet end
            // in a blocking tile. Otherwise it is re-swept at head level, but only while
            // scrollOffset is positive.
            if(cellTypeAt(posX, this.getBottom()) >= 9) {
               this.snapToFreeCell(this.lineCells(groundY, prevEdge + (this.posY - this.getBottom()), edgeX, this.getBottom()), false, travelledX, false);
            } else if(cellTypeAt(posX, this.bounds[1]) >= 9 && scrollOffset > 0) {
               this.snapToFreeCell(this.lineCells(groundY, prevEdge + (this.bounds[1] - this.posY), edgeX, this.bounds[1]), true, travelledX, false);
            }
         }
      }

      int savedY = this.posY;
      int slideOffset = this.computeSlideOffset();
      canSlide = grounded && canSlide;
      int headY = this.bounds[1];
      boolean hasLeftWall = false;
      boolean hasRightWall = false;
      int lastLeftBlock = 0;
      int lastRightBlock = 0;
      int leftOpenPx = 0;
      int rightOpenPx = 0;
      int topCenterBlock = Resources.tileAt(posX / 20, (this.bounds[1] - 1) / 20);
      int bottomCenterBlock = Resources.tileAt(posX / 20, (this.bounds[3] + 1) / 20);
      // With a negative scrollOffset the head and feet tiles trade roles, so the floor and ceiling
      // tests below work for both directions.
      if(scrollOffset < 0) {
         int temp = topCenterBlock;
         topCenterBlock = bottomCenterBlock;
         bottomCenterBlock = temp;
      }

      if(canSlide) {
         if(bottomCenterBlock >= 9 && (velocityY >= 0 && scrollOffset >= 0 || velocityY <= 0 && scrollOffset <= 0)) {
            // Raises the actor one pixel beyond the slide offset to look for an item. The extra
            // pixel is given back when no item is taken.
            this.setY(this.posY - slideOffset - 1);
            Piece piece = this.findItemHere();
            // While the phase is locked, the pending piece cannot be picked up again.
            if(isFleeingFrom(this.phase) && piece == dialogBox) {
               piece = null;
            }

            if(piece != null) {
               // A piece whose center lies within one tileSize of the motion angle, on either
               // side, is ignored.
               if(inRange(angleOf(this.accelX, this.accelY) - piece.getCenter(), -Resources.ANGLE_QUARTER, Resources.ANGLE_QUARTER)) {
                  piece = null;
               }
            }

            if(piece != null) {
               this.setRenderer(piece);
               player.counters[6] = globalCounter;
            } else {
               this.setY(this.posY + 1);
            }

            // halve the vertical speed when it runs against the scroll direction
            if(velocityY < 0 && scrollOffset > 0 || velocityY > 0 && scrollOffset < 0) {
               velocityY >>= 1;
            }
         } else if(topCenterBlock >= 9 && topCenterBlock != 23) {
            this.setY(this.posY + (20 - (headY - 1) % 20));
            if(velocityY < 0 && scrollOffset > 0 || velocityY > 0 && scrollOffset < 0) {
               velocityY >>= 1;
            }
         }
      }

      int leftProbeX = this.bounds[0] - 1;
      int rightProbeX = this.bounds[2] + 1;
      int topY = this.bounds[1];
      // The lowest 10 px of the box are not probed, so a short step does not register as a wall.
      int scanBottom = this.bounds[3] - 10;

      for(int row = topY / 20; row <= scanBottom / 20; ++row) {
         int leftTile = Resources.tileAt(leftProbeX / 20, row);
         // A tile is evaluated only when its index is higher than any seen so far on that side.
         if(leftTile > lastLeftBlock) {
            lastLeftBlock = leftTile;
            // For record 8 outside phases 8 and 9, solid tiles also count as walls. In every other
            // case only non-solid blocking tiles do.
            boolean solidBlocks = this.kind != 8 || this.phase == 8 || this.phase == 9;
            if(lastLeftBlock >= 9 && (!isSlopeOrClimb(lastLeftBlock) || !solidBlocks) && lastLeftBlock != 23) {
               hasLeftWall = true;
            }
         }

         int rightTile = Resources.tileAt(rightProbeX / 20, row);
         if(rightTile > lastRightBlock) {
            lastRightBlock = rightTile;
            boolean solidBlocks = this.kind != 8 || this.phase == 8 || this.phase == 9;
            if(lastRightBlock >= 9 && (!isSlopeOrClimb(lastRightBlock) || !solidBlocks) && lastRightBlock != 23) {
               hasRightWall = true;
            }
         }

         if(hasLeftWall || hasRightWall) {
            // These are the pixels into the blocking tile. A right probe at 47 gives 7, and a left
            // probe at 47 gives 20 - 7 - 1 = 12.
            rightOpenPx = rightProbeX % 20;
            leftOpenPx = 20 - (leftProbeX + 20) % 20 - 1;
            break;
         }
      }

      // The push is applied only when exactly one side is walled. When both sides are walled, the
      // actor stays put.
      if(canJump && hasLeftWall != hasRightWall) {
         if(posX <= this.targetX) {
            if(hasLeftWall) {
               this.setX(posX + leftOpenPx);
               // The height from before the floor and ceiling adjustment is restored, and those
               // checks are redone at the new X.
               this.setY(savedY);
               int belowTile = Resources.tileAt(posX / 20, (this.bounds[3] + 1) / 20);
               int aboveTile = Resources.tileAt(posX / 20, (this.bounds[1] - 1) / 20);
               slideOffset = this.computeSlideOffset();
               canSlide = grounded && canSlide;
               if(canSlide) {
                  if(belowTile >= 9) {
                     this.setY(this.posY - slideOffset);
                  } else if(aboveTile >= 9) {
                     this.setY(this.posY + (20 - (topY - 1) % 20));
                     if(velocityY < 0 && scrollOffset > 0 || velocityY > 0 && scrollOffset < 0) {
                        velocityY >>= 1;
                     }
                  }
               }
            } else {
               this.setX(posX - rightOpenPx);
               this.setY(savedY);
               int belowTile = Resources.tileAt(posX / 20, (this.bounds[3] + 1) / 20);
               int aboveTile = Resources.tileAt(posX / 20, (this.bounds[1] - 1) / 20);
               slideOffset = this.computeSlideOffset();
               canSlide = grounded && canSlide;
               if(canSlide) {
                  if(belowTile >= 9) {
                     this.setY(this.posY - slideOffset);
                  } else if(aboveTile >= 9) {
                     this.setY(this.posY + (20 - (topY - 1) % 20));
                     if(velocityY < 0 && scrollOffset > 0 || velocityY > 0 && scrollOffset < 0) {
                        velocityY >>= 1;
                     }
                  }
               }
            }
         } else if(hasRightWall) {
            this.setX(posX - rightOpenPx);
            slideOffset = this.computeSlideOffset();
            canSlide = grounded && canSlide;
            if(canSlide && bottomCenterBlock >= 9) {
               this.setY(this.posY - slideOffset);
            }
         } else {
            this.setX(posX + leftOpenPx);
            slideOffset = this.computeSlideOffset();
            canSlide = grounded && canSlide;
            if(canSlide && bottomCenterBlock >= 9) {
               this.setY(this.posY - slideOffset);
            }
         }
      }

      // Refreshes bounds after every position change made above.
      this.getBounds();
   }

   private static void handleSpecialKeys() {
      if(isNearTile(9)) {
         player.moveTo(458752, 701);
      } else if(isNearTile(2)) {
         player.moveTo(458752, 701);
      }

   }

   private static boolean isHorizontalKey(int key) {
      return key == 6 || key == 4;
   }

   /**
    * Passes -1 for every argument. As a result, clockMs and actionCode become -1 and target
    * becomes this actor.
    */
   private int dispatch(int key) {
      return this.handleEvent(key, -1, -1, -1, this);
   }


   /**
    * Stores first, second and sender in the shared statics before any case runs, so all later
    * readers see the latest event. Unknown types of 1000 or more go to dispatchEvent. All others
    * return -1.
    */
   public final int handleEvent(int type, int first, int second, int third, GameCanvas sender) {
      clockMs = first;
      actionCode = second;
      target = sender;

      switch(type) {
      case 1000:
      case 1024:
         return -1;
      case 1001:
         this.setDirectionFlag(1);
         return -1;
      case 1002:
         this.clearDirectionFlag(1);
         return -1;
      case 1003:
         this.clearDirectionFlag(64);
         this.clearDirectionFlag(32);
         return -1;
      case 1004:
         this.setDirectionFlag(32);
         this.setDirectionFlag(64);
         return -1;
      case 1005:
         this.clearDirectionFlag(32);
         return -1;
      case 1006:
         this.setDirectionFlag(32);
         return -1;
      case 1007:
         this.clearDirectionFlag(64);
         return -1;
      case 1008:
         this.setDirectionFlag(64);
         return -1;
      case 1012:
         // The message id is packed as (currentLevel + 1) << 10 | first, because + binds tighter
         // than <<. Level 2 with first = 5 gives 3077. This holds only while first and second stay
         // below 1024.
         int msgLow = 1 + Resources.currentLevel << 10 | first;
         int msgHigh = 1 + Resources.currentLevel << 10 | second;
         GameCanvas child = createSpriteAt(-6, offsetX, offsetY);
         // Widens attributes to 10 entries, keeping the child's own values in the leading slots.
         int[] childAttrs = new int[10];
         System.arraycopy(child.params, 0, childAttrs, 0, child.params.length);
         childAttrs[6] = msgLow;
         childAttrs[7] = msgHigh;
         childAttrs[8] = third;
         childAttrs[9] = 1;
         child.params = childAttrs;
         child.dispatchAction(-4, -1, -1);
         child.setParamFlag(Integer.MIN_VALUE);
         // Deliberately continues into 1013, so the slot is set from second in both cases.
         child.nextState = 399;
         // falls through
      case 1013:
         this.setSlot(findById(second));
         this.moveTo(0, 10);
         return -1;
      case 1014:
         tuning[13] = first;
         return -1;
      case 1015:
         Resources.actionA = third != -86065491;
         if(Resources.unlockMask != Resources.unlockTable[(Resources.currentLevel << 1) + Resources.difficulty]) {
            Resources.unlockTable[(Resources.currentLevel << 1) + Resources.difficulty] |= Resources.unlockMask;
         }

         Resources.isAirborne = first;
         Resources.actionHeld = second;
         Resources.playSound(23);
         // The unlock count and the next level are both capped at 8.
         if(Resources.unlocked[0] <= Resources.currentLevel && Resources.currentLevel < 9) {
            Resources.unlocked[0] = Resources.currentLevel + 1 > 8?8:Resources.currentLevel + 1;
         }

         Resources.bounds = true;
         Resources.levelData = true;
         Resources.setLevel(Resources.currentLevel < 8?Resources.currentLevel + 1:8);
         return -1;
      case 1016:
         GameCanvas piece = null;
         GameCanvas source = null;
         GameCanvas destination = null;
         if(first > 0) {
            piece = findById(first);
         }

         if(second > 0) {
            source = findById(second);
         }

         if(third > 0) {
            destination = findById(third);
         }

         if(destination != null) {
            destination.targets[0] = piece;
            source.dispatch(2001);
            source.clearDirectionFlag(1);
            source.counters[3] = piece.counters[3];
         }

         return -1;
      case 1017:
         activeItem.dispatchAction(1017, first, second);
         return -1;
      case 1019:
         Resources.playSound(22);
         return -1;
      case 1020:
         player.handleEvent(2012, clockMs, 0, 0, this);
         return -1;
      case 1021:
         if(second > 1) {
            ((GameCanvas)null).nextState = second;
         }

         return -1;
      case 1022:
      case 1038:
         int count = third;
         int high = second;
         int low = first;
         // Puts the pair in order, so lives2 always holds the smaller value and coins the larger.
         if(high <= low) {
            int swap = high;
            high = low;
            low = swap;
         }

         activeParticles = count;
         lives2 = low;
         coins = high;
         return -1;
      case 1023:
      case 1039:
         if(third != 0) {
            sendEvent(false, true, 0, ScreenConfig.screenWidth, first, second, third);
            GameCanvas primaryHelper = createSpriteAt(-4, 0, 0);
            // Type 1023 selects 4 and type 1039 selects 18. A negative lives2 also sets flag 2 on
            // the helper.
            primaryHelper.moveTo(type == 1023?4:18, 0);
            primaryHelper.dispatchAction(-1, -1, -1);
            if(lives2 < 0) {
               primaryHelper.setDirectionFlag(2);
            }

            return -1;
         } else {
            pendingSound = 0;
            return -1;
         }
      case 1027:
         lastKey |= lastScore;
         return -1;
      case 1032:
         player.setParamFlag(134217728);
         Resources.effectTimer = 0;
         player.counters[7] = clockMs;
         return -1;
      case 1033:
         player.clearParamFlag(134217728);
         return -1;
      case 1037:
      case 1040:
         if(third != 0) {
            sendEvent(true, false, 0, ScreenConfig.screenWidth, first, second, third);
            GameCanvas secondaryHelper = createSpriteAt(-4, 0, 0);
            secondaryHelper.moveTo(type == 1037?4:18, 0);
            secondaryHelper.dispatchAction(-1, -1, -1);
            if(lives2 < 0) {
               secondaryHelper.setDirectionFlag(1);
            }

            return -1;
         } else {
            pendingSound = 0;
            return -1;
         }
      case 1041:
         Effects.currentEffect = first;
         player.resetAnimationWithToken(first, -1);
         return -1;
      case 1042:
         this.nextState = first;
         return -1;
      case 1043:
         // The value is stored multiplied by 1000. The level is reloaded only while first is below
         // 10.
         Resources.itemTypes = first * 1000;
         if(Resources.itemTypes < 10000) {
            Resources.loadLevel();
         }

         return -1;
      case 1044:
         Resources.isAirborne = second;
         Resources.actionHeld = third;
         Resources.flagTwo = true;
         Resources.isDirty = first;
         return -1;
      case 1202:
         addDelayFlag(2);
         return -1;
      case 1203:
         // first = 0 selects screen 26 and first = 1 selects screen 21. Any other value leaves
         // nextScreen unchanged.
         if(first == 0) {
            Resources.nextScreen = 26;
            return -1;
         } else {
            if(first == 1) {
               Resources.nextScreen = 21;
            }

            return -1;
         }
      case 1211:
         // This is forwarded only while the hero is in state 131072.
         if(player.flags2 == 131072) {
            player.handleEvent(2012, first, 0, 0, this);
            return -1;
         } else {
            return -1;
         }
      case 1212:
         addDelayFlag(1024);
         return -1;
      case 1213:
         addDelayFlag(2048);
         return -1;
      default:
         if(type >= 1000) {
            return this.dispatchAction(type, -1, -1);
         }

         return -1;
      }
   }
}
