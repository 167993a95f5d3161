import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {

   private int handleDefault(int state) {
      GameCanvas hero = player;
      switch(state) {
      case -4:
         addOffsetEntry(this.kind, 5, 1);
         break;
      case -2:
      case -1:
         if(Resources.difficulty == 1) {
            if(this.hasParamFlag(2048)) {
               this.unregister();
            }
         } else if(Resources.difficulty == 0 && this.hasParamFlag(4096)) {
            this.unregister();
         }

         if(this.hasParamFlag(32)) {
            this.nextState = 203;
         } else if(this.hasParamFlag(16)) {
            this.nextState = 208;
         } else if(this.hasParamFlag(8)) {
            this.nextState = 398;
         } else {
            this.nextState = 70;
         }

         if(this.kind != -8 && this.params[7] > 0) {
            this.targets[0] = findById(this.params[7]);
         }
         break;
      case 0:
         if(this.kind == -8 && this.hasDirectionFlag(2097152)) {
            this.setFlag4194304IfIdle();
         }

         if(this.hasParamFlag(64) && this.targets[0] != null) {
            GameCanvas linked = this.targets[0];
            if(!linked.hasDirectionFlag(1048576)) {
               this.setPosition(this.targets[0].posX + 30, this.targets[0].posY - 50);
            }
         }

         switch(this.phase) {
         case 0:
            if(this.params[3] == 0) {
               if(GameCanvas.buildMode) {
                  this.setFrame(18);
               } else {
                  this.setFrame(0);
               }
            }

            int[] heroBounds = player.buildCells(1);
            if(this.bounds[0] - player.bounds[2] < 100 && Math.abs(heroBounds[2] - heroBounds[0]) > 120 && this.hasParamFlag(2) && !this.isOnGround()) {
               this.setRow(7);
            }

            if(this.hasParamFlag(64)) {
               if(this.targets[0] != null && this.targets[0].hasDirectionFlag(1048576) && !this.isOnGround()) {
                  this.setRow(7);
               }
            } else if(this.hasParamFlag(128) && this.targets[0] != null && this.targets[0].kind == 9) {
               this.moveWithCollision(true, true);
            }

            // sentinel until an actor of kind 25 supplies its direction
            int item = -86065491;

            // The first kind-25 actor found wins. With none present the sentinel matches no
            // direction, so directional pickups are never taken.
            for(int i = 0; i < sprites.length; ++i) {
               if(sprites[i] != null && sprites[i].kind == 25) {
                  item = sprites[i].counters[0];
                  break;
               }
            }

            // The hero counts as touching this actor if the boxes overlap or if any of three
            // segments from the previous position (targetX, targetY) to the current one, at head,
            // middle and feet height, crosses these bounds. That catches a fast hero that passes
            // through between frames. It only applies while this actor is not rising (velocityY >=
            // 0). A pickup with none of flags 16, 8 or 32 always qualifies. Otherwise the flag
            // must match the kind-25 direction: 0 with 16, -1 with 32, 1 with 8.
            if((this.targets[0] == null || this.targets[0].hasDirectionFlag(1048576) || this.targets[0].kind == 40 && this.targets[0].phase == 1) && (intersects(hero.bounds, this.bounds) || rectIntersects(player.targetX, player.targetY - (player.bounds[3] - player.bounds[1]), player.posX, player.posY - (player.bounds[3] - player.bounds[1]), this.bounds) || rectIntersects(player.targetX, player.targetY - (player.bounds[3] - player.bounds[1]) / 2, player.posX, player.centerY(), this.bounds) || rectIntersects(player.targetX, player.targetY, player.posX, player.posY, this.bounds)) && this.velocityY >= 0 && (!this.hasParamFlag(16) && !this.hasParamFlag(8) && !this.hasParamFlag(32) || item == 0 && this.hasParamFlag(16) || item == -1 && this.hasParamFlag(32) || item == 1 && this.hasParamFlag(8))) {
               switch(this.params[3]) {
               case 0:
               case 21:
                  this.setRow(1);
                  Resources.playSound(29);
                  break;
               case 5:
               case 20:
                  Resources.playSound(18);
                  if(player.readCounter9() < player.maxCounter9()) {
                     player.addCounter9(64);
                  }

                  GameCanvas spawned = this.obtainSprite(-2, this.posX, this.posY, 24, 0, Resources.spriteTable[16]);
                  spawned.updateFacing(this);
                  spawned.nextState = 211;
                  this.markLanded();
                  break;
               case 7:
                  player.counters[4] = 0;
                  Resources.playSound(13);
                  if(this.kind != -8) {
                     this.setRow(5);
                  }
                  break;
               case 25:
                  Resources.playSound(13);
                  this.setRow(9);
                  break;
               case 29:
                  this.setRow(14);
                  Resources.playSound(39);
                  if(Resources.itemTypes > 0) {
                     // itemTypes at or above 10000 marks that flush already ran. Adding 10000
                     // keeps it from running twice: 3 flushes and becomes 10003, and a second
                     // pickup only makes it 20003. Case 5 of state 3 checks the same threshold.
                     if(Resources.itemTypes < 10000) {
                        Resources.flush();
                     }

                     Resources.itemTypes += 10000;
                  }
                  break;
               default:
                  break;
               }
            }
            break;
         case 1:
            // Coordinates and radius are passed shifted left by 8; a radius of 50 becomes 12800.
            // The test point is 170 across and 30 down from the view origin (frameCounter,
            // offsetY).
            if(moveBy((offsetX + 170) << 8, (offsetY + 30) << 8, 50 << 8) && (this.getDispX() == 0 || this.getDispX() == 21)) {
               this.setRow(2);
            }
            break;
         case 2:
            this.setPosition(offsetX + 170, offsetY + 30);
            this.flushPendingKey();
            // Still in phase 2 after moving means the actor has reached the pinned point, and the
            // game ends.
            if(this.phase == 2) {
               Resources.gameOver = true;
            }
            break;
         case 7:
            if(this.isGroundedOrTouching()) {
               this.clearMotion();
               this.setY(this.targetY);
               this.clearVelocityYAndTimer();
            }

            if(this.velocityY == 0) {
               this.setRow(0);
            }

            // Caps fall speed after motion is applied. A velocity of exactly zero has already sent
            // the actor back to row 0.
            if(this.velocityY > 4000) {
               this.velocityY = 4000;
            }
            break;
         case 11:
            if(this.subTimer >= this.counters[1]) {
               this.setPosition(this.targetX, this.targetY);
               this.setRow(12);
               this.timer = 0;
            } else {
               this.setPosition(this.targetX, this.targetY);
               this.setDirectionFlag(262144);
            }
            break;
         case 12:
            if(this.subTimer >= 200) {
               this.setRow(0);
            }
            break;
         default:
            break;
         }

         this.flushPendingKey();
         break;
      case 1:
         // In this tick window, animation 18 advances only on frames where animFrame2 % 3 != 0,
         // two of every three. The break skips the normal update below.
         if(Resources.elapsedTicks > 4250 && Resources.elapsedTicks < 8500) {
            if(this.getDispX() == 18) {
               if(this.subFrame % 3 != 0) {
                  this.updateHeroState();
               }
               break;
            }
         }

         boolean tones = this.params[3] == 25;
         int index = 0;
         if(tones) {
            if(this.hasParamFlag(256)) {
               index = 0;
            } else if(this.hasParamFlag(512)) {
               index = 1;
            } else if(this.hasParamFlag(1024)) {
               index = 2;
            }
         }

         // unlockTable keeps two entries per level, one per difficulty: level 3 on difficulty 1
         // reads entry 7. When the bit for this tone is set, item 12 is switched off only around
         // the single updateAnimation call.
         if(tones && (Resources.unlockTable[(Resources.currentLevel << 1) + Resources.difficulty] & 1 << index) != 0) {
            Resources.beginEffect(12, false);
            Resources.effectParams[12][1] = 96;
         }

         this.updateHeroState();
         if(tones && (Resources.unlockTable[(Resources.currentLevel << 1) + Resources.difficulty] & 1 << index) != 0) {
            Resources.endEffect(12, false);
         }
         break;
      case 3:
         switch(this.phase) {
         case 0:
            this.clearMotion();
            break;
         case 1:
            this.setFrame(0);
            // A paused pickup counts double and also spawns a floating marker. The exception is a
            // kind -8 actor with flag 1073741824, which counts once.
            if(GameCanvas.buildMode && (this.kind != -8 || !this.hasParamFlag(1073741824))) {
               player.counters[3] += 2;
               GameCanvas marker = this.obtainSprite(-10, this.posX, player.bounds[1], 0, 0, Resources.spriteTable[16]);
               marker.setFrame(17);
               marker.setRow(1);
            } else {
               player.counters[3]++;
            }

            GameCanvas effect = this.obtainSprite(-2, this.posX, this.posY, player.kind == 0?24:23, 0, Resources.spriteTable[16]);
            effect.updateFacing(this);
            effect.nextState = 211;
            break;
         case 2:
            this.nextState = 400;
            this.playWithToken(9, 6);
            Resources.gameOver = true;
            break;
         case 5:
            GameCanvas.buildMode = true;
            Resources.elapsedTicks = 0;

            // A failed key lookup is only printed, so the flush and state change below still run.
            try {
               if(Resources.hasKey(0) && Resources.getSoundId(0) != 10) {
                  Resources.keyHeld = true;
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            if(Resources.itemTypes < 10000) {
               Resources.flush();
            }

            Resources.playSound(10, true);
            this.markLanded();
            player.counters[4] = tickCount;
            break;
         case 6:
            this.markLanded();
            break;
         case 7:
            this.velocityY = 0;
            this.timer = 256;
            break;
         case 9:
            int slot = 0;
            if(this.hasParamFlag(256)) {
               slot = 0;
            } else if(this.hasParamFlag(512)) {
               slot = 1;
            } else if(this.hasParamFlag(1024)) {
               slot = 2;
            }

            // The slot follows the same flag mapping as the tone index above, defaulting to 0 when
            // none of 256, 512 or 1024 is set.
            Resources.unlockMask |= 1 << slot;
            Resources.refresh();
            this.setPosition(player.centerX(), player.bounds[1] - 20);
            this.playWithToken(26, 10);
            break;
         case 10:
            this.markLanded();
            break;
         case 14:
            this.playWithToken(30, 10);
            break;
         default:
            break;
         }
         break;
      case 18:
         // State 18 answers with 911 rather than 1; other unknown states return -1.
         return 911;
      case 2010:
         // Event 2010 puts the actor back at its spawn point (params[1], params[2]) in row 0. It
         // is sent when a new section starts.
         this.clearDirectionFlag(1048576);
         this.clearDirectionFlag(64);
         this.setXYWithTarget(this.params[1], this.params[2]);
         this.resetAnimation(this.params[3]);
         this.clearMotion();
         this.setRow(0);
         break;
      default:
         return -1;
      }

      return 1;
   }

   private GameCanvas spawnMissile(int x, int y) {
      GameCanvas missile = this.obtainSprite(-7, x, y, 0, 0, Resources.spriteTable[49]);
      missile.setFrame(5);
      missile.counters[5] = 64;
      missile.updateFacing(this);
      missile.setVelocity(3072, -1024);
      missile.timer = 512;
      return missile;
   }

   private GameCanvas spawnStructure(int kind, int x, int y) {
      int spriteId = 49;
      int vx = 3072;
      int vy = -1024;
      // Kind 0 and any unlisted kind use the same motion as spawnMissile. Kind 2 switches to
      // sprite 47 and stands still with no time limit.
      int timer = 512;
      switch(kind) {
      case 0:
         spriteId = 49;
         vx = 3072;
         vy = -1024;
         timer = 512;
         break;
      case 1:
         spriteId = 49;
         vx = 0;
         vy = 0;
         timer = 256;
         break;
      case 2:
         spriteId = 47;
         vx = 0;
         vy = 0;
         timer = 0;
      }

      GameCanvas spawned = this.obtainSprite(-9, x, y, 0, 0, Resources.spriteTable[spriteId]);
      spawned.setFrame(5);
      // The kind is kept on the spawned sprite in counters[4].
      spawned.counters[4] = kind;
      spawned.counters[5] = 64;
      spawned.updateFacing(this);
      spawned.setVelocity(vx, vy);
      spawned.resetAnimState(0, timer);
      spawned.setRow(1);
      return spawned;
   }

   private int[] findTarget(boolean check) {
      int found = 0;
      int targetX = 0;
      int targetY = 0;

      int i;
      int cy;
      if(check && this.subFrame != 0) {
         // cells are packed as (column << 16) | row
         int[] cells = lineCells(this.targetX + this.centerX() - this.posX, this.targetY + this.centerY() - this.posY, this.centerX(), this.centerY());

         for(i = 1; i <= cells[0]; ++i) {
            int cx = cells[i] >> 16;
            cy = cells[i] & 0xffff;
            if(Resources.tileAt(cx, cy) >= 20) {
               found = 1;
               // Cells are 20 pixels square, so a hit is reported at the cell center: cell (3, 2)
               // gives (70, 50).
               targetX = cx * 20 + 10;
               targetY = cy * 20 + 10;
               break;
            }
         }
      } else {
         i = this.centerX();
         cy = this.centerY();
         int hitValue = cellTypeAt(i, cy);
         if(hitValue >= 20) {
            found = 1;
            targetX = i;
            targetY = cy;
         }
      }

      // moveResult is one shared static array. Each call overwrites it, so read it before calling
      // findTarget again.
      moveResult[0] = found != 0?1:0;
      moveResult[1] = targetX;
      moveResult[2] = targetY;
      return moveResult;
   }

   private boolean followPath(int[] move) {
      boolean found = move[0] == 1;
      int targetX = move[1];
      int targetY = move[2];
      if(found) {
         this.clearMotion();
         this.clearDirectionFlag(4194304);
         GameCanvas fx = this.obtainSprite(-2, targetX, targetY, 6, 0, Resources.spriteTable[49]);
         fx.updateFacing(this);
         fx.nextState = 401;
      }

      return found;
   }

   private int handleKind32(int state, int what) {
      switch(state) {
      case -4:
         addOffsetEntry(this.kind, 0, 2);
         break;
      case -2:
      case -1:
         this.setDirectionFlag(64);
         if(this.params[10] > 0) {
            this.targets[0] = findById(this.params[10]);
         }

         if(this.params[11] > 0) {
            this.targets[1] = findById(this.params[11]);
         }

         this.nextState = this.params[12];
         this.setDirectionFlag(1073741824);
         break;
      case 0:
         // Without a linked actor, or when params[10] is negative, the trigger follows the hero.
         if(this.targets[0] == null || this.params[10] < 0) {
            this.targets[0] = player;
         }

         switch(this.phase) {
         case 0:
            this.setRow(1);
            break;
         case 1:
            // Bit 8 of params[5] tracks hoveredUnit and tile overlap instead of the linked actor.
            if((this.params[5] & 8) != 0) {
               if(intersects(this.bounds, opponent.bounds)) {
                  this.clearDirectionFlag(64);
                  this.setRow(2);
               }
            } else {
               GameCanvas linked = this.targets[0];
               // The hero in phase 5 does not set the trigger off.
               if(!linked.hasDirectionFlag(1048576) && intersects(this.bounds, linked.bounds) && (linked != player || player.phase != 5)) {
                  this.clearDirectionFlag(64);
                  this.setRow(2);
               }
            }
            break;
         case 2:
            boolean lost = false;
            if((this.params[5] & 8) != 0) {
               if(this.isFull()) {
                  this.clearDirectionFlag(64);
               } else {
                  lost = true;
               }
            } else {
               GameCanvas linked = this.targets[0];
               if(linked.hasDirectionFlag(1048576) || !intersects(this.bounds, linked.bounds)) {
                  lost = true;
               } else {
                  this.clearDirectionFlag(64);
               }
            }

            boolean blocked = false;
            if(this.params[13] != 0 && this.tileBlocked(this.params[13], false)) {
               blocked = true;
            }

            if(lost || blocked) {
               this.setDirectionFlag(64);
               // Bit 1 of params[5], or a blocked params[13] tile, sends the trigger to row 3 with
               // flag 1048576. Otherwise it re-arms in row 1.
               if((this.params[5] & 1) != 0 || this.params[13] != 0 && blocked) {
                  this.setRow(3);
                  this.setDirectionFlag(1048576);
               } else {
                  this.setRow(1);
               }
            }
            break;
         default:
            return 1;
         }
         break;
      case 1:
         int screenX = this.posX - offsetX;
         int screenY = this.posY - offsetY;
         // With both links set and the first one active, the animation is drawn 30 pixels above
         // that actor's top instead of at this actor.
         if(this.targets[0] != null && !this.targets[0].hasDirectionFlag(1048576) && this.targets[1] != null) {
            screenX = this.targets[0].posX - offsetX;
            screenY = this.targets[0].bounds[1] - 30 - offsetY;
         }

         // Flag 16 clamps the drawing to at least 20 pixels from the right screen edge.
         if(this.hasParamFlag(16) && screenX > ScreenConfig.screenWidth - 20) {
            screenX = ScreenConfig.screenWidth - 20;
         }

         this.animation.drawX = screenX;
         this.animation.drawY = screenY;
         this.animation.render();
         this.updateView();
         break;
      case 5:
         if((what & 32) != 0) {
            this.setDirectionFlag(64);
         }
         break;
      case 7:
         this.clearDirectionFlag(64);
         break;
      case 8:
         if((this.params[5] & 8) != 0) {
            Sprite spriteData = this.getAnimationData();
            if(spriteData != null) {
               computeRotatedBounds(spriteData, this.bounds, this.animation.mode, this.animation.level, -1, 0);
            }
         } else {
            // Without bit 8, params[6..9] give the box as x, y, width and height.
            this.bounds[0] = this.params[6];
            this.bounds[1] = this.params[7];
            this.bounds[2] = this.params[6] + this.params[8];
            this.bounds[3] = this.params[7] + this.params[9];
         }

         // Bounds updates return 0 rather than 1.
         return 0;
      default:
         return -1;
      }

      return 1;
   }

   private int handleKind33(int state) {
      switch(state) {
      case -3:
      case -2:
      case -1:
         GameCanvas source = findById(this.params[8]);
         if(source != null) {
            bounds2[0] = this.posX;
            bounds2[1] = this.posY;
            bounds2[2] = this.posX + this.params[6];
            bounds2[3] = this.posY + this.params[7];
            int sourceKind = source.kind;

            // Every other actor of the source's kind whose origin lies in the rectangle receives
            // the rectangle in its counters. The counters offset comes from getTableB(kind, 13).
            for(GameCanvas other = actorList[0]; other != null; other = other.nextSprite) {
               if(other.kind == sourceKind && other != this && pointInside(other.posX, other.posY, bounds2)) {
                  other.setDirectionFlag(16777216);
                  int x1 = bounds2[0];
                  int y1 = bounds2[1];
                  int x2 = bounds2[2];
                  int y2 = bounds2[3];
                  int offset = 0 + getTableA(other.kind, 13);
                  other.counters[offset] = x1;
                  other.counters[offset + 1] = y1;
                  other.counters[offset + 2] = x2;
                  other.counters[offset + 3] = y2;
               }
            }
         }

         // The actor removes itself after one pass, even when no source is found.
         this.markLanded();
         return 1;
      default:
         return -1;
      }
   }

   private int handleKind34(int state, int what) {
      switch(state) {
      case -4:
         setKindFlag(this.kind, 12);
         setKindDepth(this.kind, 62);
         addOffsetEntry(this.kind, 513, 514);
         break;
      case -2:
      case -1:
         this.setDirectionFlag(1073741824);

         // slot 512 holds the scrolling actor, slot 513 its companion
         for(GameCanvas actor = actorList[0]; actor != null; actor = actor.nextSprite) {
            if(actor.kind == 506) {
               this.targets[512] = actor;
            }

            if(actor.kind == 31 && actor.hasParamFlag(4)) {
               this.targets[513] = actor;
            }
         }

         GameCanvas scroller = this.targets[512];
         // Shifts the scroller by (params[8] - 1) spare widths, packed into the upper 16 bits of
         // flags2. With params[8] = 3, a 400-wide section and a 240-wide screen, that is 2 * 160 =
         // 320, added as 320 << 16.
         int scrollDelta = (this.params[8] - 1) * (this.bounds[2] - this.bounds[0] - ScreenConfig.screenWidth);
         scroller.flags2 += scrollDelta << 16;
         if(isNotActive()) {
            activeItem = this;
         }
         break;
      case 0:
         switch(this.phase) {
         case 0:
            if(isBetween(offsetX, this.bounds[0], this.bounds[2])) {
               this.setRow(2);
            }

            return 1;
         case 2:
            int rightEdge;
            // Runs once the right screen edge leaves this section. The overshoot past bounds[2]
            // carries over, so the view continues at the same offset into the next section.
            if(!isBetween(rightEdge = offsetX + ScreenConfig.screenWidth, this.bounds[0], this.bounds[2])) {
               this.addCounter12(1);
               GameCanvas next = null;
               int overshoot = rightEdge - this.bounds[2];
               // The same section repeats until currentIndex() reaches params[8]; after that,
               // params[9] names the follow-on section. A value of 0 or less leaves no next
               // section.
               if(this.readCounter12() < this.params[8]) {
                  next = this;
               } else if(this.params[9] > 0) {
                  next = findById(this.params[9]);
               }

               if(1 == this.params[3] && this.targets[513] != null && this.targets[513].hasParamFlag(Integer.MIN_VALUE)) {
                  next = findById(this.params[9]);
               }

               if(next != this) {
                  this.unregister();
               }

               if(next != null) {
                  next.getBounds();
                  int left = next.bounds[0];
                  int top = next.posY + next.params[10];
                  int dx = left + overshoot - offsetX;
                  int dy = top - (this.posY + this.params[11]);
                  // Camera, hero and companion all move by the same dx, dy, so their positions
                  // relative to the view are kept across the jump.
                  opponent.setPosition(offsetX + dx, offsetY + dy);
                  offsetX = opponent.posX;
                  offsetY = opponent.posY;
                  player.setXYWithTarget(player.posX + dx, player.posY + dy);
                  GameCanvas nextScroller = this.targets[512];
                  int width = this.bounds[2] - this.bounds[0] - ScreenConfig.screenWidth;
                  // Unlike the setup step, this adds one spare width to the low bits of flags2,
                  // unshifted.
                  nextScroller.flags2 += width;
                  if(this.targets[513] != null) {
                     this.targets[513].setXYWithTarget(this.targets[513].posX + dx, this.targets[513].posY + dy);
                  }

                  for(GameCanvas actor = actorList[0]; actor != null; actor = actor.nextSprite) {
                     // Actors whose spawn point (params[1], params[2]) lies in the next section
                     // get event 2010, which returns them to that spawn point.
                     if(pointInside(actor.params[1], actor.params[2], next.bounds)) {
                        actor.dispatchAction(2010, -1, -1);
                        actor.refreshBounds();
                     }
                  }
               }

               // Children whose recorded value equals currentIndex() are shown; every other child
               // is unregistered.
               if(this.readCounter12() < this.params[8]) {
                  for(int i = 0; i < this.counters[512]; ++i) {
                     GameCanvas child = this.targets[i];
                     if(this.counters[i] == this.readCounter12()) {
                        child.clearDirectionFlag(64);
                        child.clearDirectionFlag(32);
                     } else {
                        child.unregister();
                     }
                  }
               }
            }

            return 1;
         default:
            return 1;
         }
      case 4:
         // Losing either flag 1048576 or 32 releases activeItem, but only if this actor holds it.
         if((what & 1048576) != 0 || (what & 32) != 0) {
            if(activeItem == this) {
               activeItem = null;
            }
         }
         break;
      case 5:
         if((what & 32) != 0) {
            activeItem = this;
         }
         break;
      case 8:
         this.bounds[0] = 0;
         this.bounds[1] = 0;
         this.bounds[2] = this.params[6];
         this.bounds[3] = this.params[7];
         break;
      case 9:
         if(activeItem == this) {
            activeItem = null;
         }
         break;
      case 18:
         return 911;
      case 1017:
         // Appends target as a child, recording clockMs beside it; counters[512] is the running
         // count.
         int slot = this.counters[512];
         this.counters[slot] = clockMs;
         this.targets[slot] = target;
         this.counters[512]++;
         break;
      default:
         return -1;
      }

      return 1;
   }

}
