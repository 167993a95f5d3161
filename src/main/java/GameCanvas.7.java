import javax.microedition.lcdui.Canvas;

final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {

   /**
    * Rebuilds the movement box every update: x from 0 to viewWidth - mapOffsetX, y from 0 to
    * viewHeight - cameraX. It also raises the current speed to at least the base speed.
    */
   private static void resetCounters() {
      opponent.counters[6] = 0;
      opponent.counters[7] = 0;
      opponent.counters[2] = 0;
      opponent.counters[3] = Resources.levelWidth - canvasWidth;
      opponent.counters[4] = 0;
      opponent.counters[5] = Resources.levelHeight - canvasHeight;
      opponent.counters[8] = tuning[7];
      opponent.counters[9] = tuning[8];
      opponent.counters[10] = tuning[9];
      if(opponent.counters[12] < opponent.counters[8]) {
         opponent.counters[12] = opponent.counters[8];
      }
   }

   /**
    * For limit >= 0 the result lies in [-limit, limit].
    */
   private static int clampMagnitude(int value, int limit) {
      if(value > limit) {
         value = limit;
      } else if(value < -limit) {
         value = -limit;
      }

      return value;
   }

   private static boolean isCameraIdle() {
      if(opponent.phase == 1 || opponent.counters[6] == 1 || opponent.counters[7] == 1) {
         return true;
      }

      return false;
   }

   private static void setMoveFlags(boolean horizontal, boolean vertical) {
      if(horizontal) {
         opponent.counters[6] = 1;
      }

      if(vertical) {
         opponent.counters[7] = 1;
      }

   }

   private int handleKind500(int command) {
      int add;
      int add2;
      switch(command) {
         case -1:
            opponent = this;
            // Seventeen slots hold the target position, box limits, pending flags and speed
            // parameters.
            this.counters = new int[17];
            resetCounters();
            this.setRow(0);
            break;
         case 0:
            int x = this.counters[0];
            int y = this.counters[1];
            if(x < this.counters[2]) {
               x = this.counters[2];
            }

            if(y < this.counters[4]) {
               y = this.counters[4];
            }

            if(x > this.counters[3]) {
               x = this.counters[3];
            }

            if(y > this.counters[5]) {
               y = this.counters[5];
            }

            // targetX still holds the previous frame's position here. If the dominant horizontal
            // move reverses direction, the speed drops back to counters[8] and the cap and
            // acceleration reload from tuning. A zero on either side counts as the same direction.
            if(Math.abs(x - this.posX) > Math.abs(y - this.posY)) {
               add = x - this.posX;
               add2 = this.posX - this.targetX;
               if(add >= 0 && add2 >= 0 || add <= 0 && add2 <= 0) {
                  ;
               } else {
                  this.counters[12] = this.counters[8];
                  opponent.counters[9] = tuning[8];
                  opponent.counters[10] = tuning[9];
               }
            }

            // targetX/targetY record the position before this step. The stop test below and the
            // angle in updateSpriteFrame both compare against them, so this must run before
            // setPosX/setPosY.
            this.targetX = this.posX;
            this.targetY = this.posY;
            switch(this.phase) {
               case 0:
                  boolean half = this.counters[6] == 1;
                  boolean y2 = this.counters[7] == 1;
                  // A pending horizontal or vertical flag freezes that axis for this frame.
                  // resetCounters clears both flags afterwards, so they last a single update.
                  if(half) {
                     x = this.posX;
                  }

                  if(y2) {
                     y = this.posY;
                  }

                  int stepx = this.counters[12];
                  // The step is scaled by targetSpeed against a base of 66. Speeds from 50 to 82
                  // snap to 66 so small jitter leaves the step unchanged, and speeds above 264 are
                  // capped at four times the base. For example, counters[12] = 8 with speed 132
                  // gives a step of 16.
                  int stepy = Resources.targetSpeed;
                  if(stepy > 264) {
                     stepy = 264;
                  } else if(Math.abs(stepy - 66) <= 16) {
                     stepy = 66;
                  }

                  if(stepy != 66) {
                     stepx = stepx * stepy / 66;
                  }

                  x = this.posX + clampMagnitude(x - this.posX, stepx);
                  // Both axes share the same step limit, so a diagonal move can advance stepx on
                  // each axis.
                  y = this.posY + clampMagnitude(y - this.posY, stepx);
                  // The position is clamped again after stepping, because the bounds may have
                  // changed since the first clamp.
                  if(x < this.counters[2]) {
                     x = this.counters[2];
                  }

                  if(y < this.counters[4]) {
                     y = this.counters[4];
                  }

                  if(x > this.counters[3]) {
                     x = this.counters[3];
                  }

                  if(y > this.counters[5]) {
                     y = this.counters[5];
                  }

                  this.setX(x);
                  this.setY(y);
                  break;
               case 1:
                  this.setPosition(x, y);
                  this.setRow(0);
            }

            // Publishes the position in statics that updateSpriteFrame reads as the camera's x
            // anchor and minimum y.
            offsetX = this.posX;
            offsetY = this.posY;
            // The speed ramps while moving and resets when idle. With base 2, acceleration 1 and
            // cap 6, successive moving frames use 2, 3, 4, 5, 6, 6.
            if(this.targetX == this.posX && this.targetY == this.posY) {
               this.counters[12] = this.counters[8];
            } else {
               this.counters[12] += this.counters[10];
               if(this.counters[12] >= this.counters[9]) {
                  this.counters[12] = this.counters[9];
               }
            }

            updateTimers();
            resetCounters();
            break;
         case 8:
            this.bounds[0] = 0;
            this.bounds[1] = 0;
            this.bounds[2] = canvasWidth;
            this.bounds[3] = canvasHeight;
            return 1;
         case 11:
            updateTimers();
            resetCounters();
            break;
         case 18:
            return 910;
         case 8388608:
            offsetX = this.posX;
            offsetY = this.posY;
            resetCounters();
            break;
         default:
            return -1;
      }

      return 1;
   }

   /**
    * defaults is sized from tuning but filled from cache1, so cache1 must not be longer than
    * tuning.
    */
   static void saveDefaults() {
      defaults = new int[tuning.length];
      System.arraycopy(cache1, 0, defaults, 0, cache1.length);
   }

   private static void restoreDefaults() {
      System.arraycopy(tuning, 0, defaults, 0, cache1.length);
   }

   private static void clearHook() {
   }

   private static boolean isHeroStuck() {
      if(player.flags2 == 458752) {
         return true;
      }

      return false;
   }

   /**
    * The previous renderer is kept in dialogBox only on an actual change. clearRenderer drops
    * both.
    */
   private static void setRenderer(Piece newRenderer) {
      if(renderer != newRenderer) {
         dialogBox = renderer;
         renderer = newRenderer;
      }

   }

   private static boolean rendererHandles(int i) {
      if(renderer != null && renderer.hasParamFlag(i)) {
         return true;
      }

      return false;
   }

   /**
    * Refused while the hero is in state 458752. Otherwise this actor becomes activeRef for the
    * frame.
    */
   private boolean tryBeginAction() {
      if(player.flags2 == 458752) {
         return false;
      }

      activeRef = this;
      muted = true;
      player.setParamFlag(Integer.MIN_VALUE);
      return true;
   }

   private static boolean hasDelayFlag(int flag) {
      if((delayCounter & flag) != 0) {
         return true;
      }

      return false;
   }

   private static boolean hasLivesFlag(int flag) {
      if((lives & flag) != 0) {
         return true;
      }

      return false;
   }

   private static void addDelayFlag(int flag) {
      delayCounter |= flag;
   }

   static void resetTuning() {
      System.arraycopy(cache1, 0, tuning, 0, cache1.length);
   }

   private static void restoreSaved() {
      setRenderer((Piece)null);
      dialogBox = null;
   }

   /**
    * Maps a kind code to its fieldLayout row. An unlisted kind yields -1, and indexing fieldLayout
    * with it throws.
    */
   private static int kindIndex(int code) {
      switch(code) {
      case -9999:
         return 0;
      case 0:
         return 4;
      case 4:
         return 1;
      case 8:
         return 2;
      case 18:
         return 3;
      default:
         return -1;
      }
   }

   private int lookupCurrentPhase() {
      return this.lookupTransition(this.phase);
   }

   /**
    * Each row is a flat list of key/value pairs. The first matching key wins, and -1 means no
    * transition.
    */
   private int lookupTransition(int key) {
      int[] table = fieldLayout[kindIndex(this.kind)];

      for(int idx = 0; idx < table.length; idx += 2) {
         if(table[idx] == key) {
            return table[idx + 1];
         }
      }

      return -1;
   }

   private void saveGame() {
      wasGrounded = false;
      gameOver2 = false;
      muted = false;
      isStunned = false;
      gameOver = false;
      exitCode = cellTypeAt(this.posX, this.bounds[3] + 1);
      if(cooldown > 0) {
         --cooldown;
      }

      // Bits set last frame but not re-set this frame are pending. Bit 4 is carried over for
      // ceil(256 / mode) ticks, then mode returns to 256. mode must be nonzero.
      if((lives & ~delayCounter) != 0) {
         int pending = lives & ~delayCounter;
         int pending1 = pending;
         int pending2 = pending;
         if((pending & 4) != 0) {
            // (256 + mode - 1) / mode is ceil(256 / mode). For example, mode 100 gives 3 ticks.
            if(tickCount - tickCounter < (256 + levelIndex - 1) / levelIndex) {
               delayCounter |= 4;
            } else {
               levelIndex = 256;
            }
         }
      }

      // This frame's flags become last frame's, and collection starts again from zero.
      lives = delayCounter;
      delayCounter = 0;
   }

   private int handleRange(int key, int code) {
      // values that did not change are replaced by a sentinel
      int key2 = this.flags2 != key?this.flags2:-86065491;
      int phase2 = this.phase != code?this.phase:-86065491;
      switch(code) {
      // State 201 is refused before canEnterState is consulted.
      case 201:
         return 0;
      default:
         if(0 == this.canEnterState(code)) {
            return 0;
         } else {
            this.leaveState(key2);
            if(0 == this.checkTransition(phase2, key, code)) {
               return 0;
            } else {
               return 1;
            }
         }
      }
   }

   private int computeScore() {
      switch(this.flags2) {
      case 0:
         switch(this.phase) {
         case 201:
            return 1;
         default:
            return -1;
         }
      case 131072:
         switch(this.phase) {
         case 201:
            return 1;
         default:
            return -1;
         }
      default:
         return -1;
      }
   }

   private void updateSpriteFrame(GameCanvas lb) {
      boolean facing = lb.isFacingLeft();
      if(this.phase == 13) {
         facing = !facing;
      }

      // Places the actor at 3/4 or 1/4 of the screen width depending on facing, and phase 13 flips
      // this. With screenWidth 240 and facing true, sx = posX - 180.
      int sx = lb.posX - (facing?ScreenConfig.screenWidth * 3 >> 2:ScreenConfig.screenWidth >> 2);
      int sy = lb.posY - (ScreenConfig.screenHeight * 3 >> 2);
      switch(lb.kind) {
      case 0: {
         int heroOffset = player.computeHeroOffset();
         int hx = heroOffset >> 8;
         int baseX = lb.posX - (ScreenConfig.screenWidth >> 1);
         int spread = 5;
         int spreadScaled = hx * (5 << 8);
         // Adds hx * 5 / 2 to the centred x. For example, hx = 4 shifts the view by 10.
         sx = baseX + (spreadScaled >> 8 >> 1);
         sy = lb.posY - (ScreenConfig.screenHeight - 80);
         break;
      }
      default:
         break;
      }

      switch(lb.phase) {
      case 0:
         if(player.counters[5] == 1 && (this.posX == this.targetX || this.subFrame <= 1)) {
            sx = offsetX;
         }

         if(lb.kind == 0) {
            if(lb.getLinkedA() != null) {
               int vx = lb.getLinkedA().velocityX;
               int hx = vx >> 8;
               int absX = Math.abs(hx);
               int vy = lb.getLinkedA().velocityY;
               int hy = vy >> 8;
               int absY = Math.abs(hy);
               int absX2 = absX;
               setCounter12(Math.max(absX, absY));
            } else {
               setCounter12(2);
            }
         }
         break;
      case 1:
         if(player.counters[5] == 1 && player.subFrame <= 1) {
            sx = offsetX;
            break;
         }

         player.counters[5] = 0;
         break;
      case 13:
         sx = offsetX;
         break;
      case 212:
      case 214: {
         int ty = lb.velocityY + lb.readOffsetPair()[1];
         if(ty < 0) {
            sy = lb.posY - 240;
         } else {
            sy = lb.posY - (ScreenConfig.screenHeight - 100);
         }
         break;
      }
      default:
         break;
      }

      // The camera may not rise above offsetY until it first reaches it. After that, bit 536870912
      // is set and the clamp no longer applies.
      if(lb.flags2 == 131072 && !player.hasParamFlag(536870912)) {
         if(sy < offsetY) {
            sy = offsetY;
         } else {
            player.setParamFlag(536870912);
         }
      }

      setCameraTarget(sx, sy);
      int angle = approxDistance(lb.posX - lb.targetX, lb.posY - lb.targetY);
      raiseMaxCounter(angle << 1);
      updateBoundsLimits(lb.bounds[2] - ScreenConfig.screenWidth, lb.bounds[3] - ScreenConfig.screenHeight, lb.bounds[0], lb.bounds[1]);
   }

   /**
    * The hitbox is 18 wide and 58 tall, with bounds[3] = 0 as the bottom edge. Other states leave
    * bounds untouched.
    */
   private boolean isReady() {
      switch(this.flags2) {
      case 0:
         this.bounds[0] = -9;
         this.bounds[1] = -58;
         this.bounds[2] = 9;
         this.bounds[3] = 0;
         break;
      case 131072:
         this.bounds[0] = -9;
         this.bounds[1] = -58;
         this.bounds[2] = 9;
         this.bounds[3] = 0;
         break;
      default:
         return false;
      }

      return true;
   }
}
