import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;

final class GameCanvas
  extends Canvas
  implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable
{
  private boolean followWaypoints(boolean paramBoolean1, boolean paramBoolean2)
  {
    GameCanvas localGameCanvas = this.currentSlot();
    if (localGameCanvas == null) {
      return true;
    }
    if (localGameCanvas.hasDirectionFlag(32)) {
      return true;
    }
    if (localGameCanvas.phase == 4)
    {
      localGameCanvas = findById(localGameCanvas.params[6]);
      this.targets[targetSlot()] = localGameCanvas;
    }
    if ((localGameCanvas == null) || (localGameCanvas.hasDirectionFlag(32))) {
      return true;
    }
    // Waypoints in phase 1 or 2 hold the follower in place without ending the path.
    if ((localGameCanvas.phase == 1) || (localGameCanvas.phase == 2)) {
      return false;
    }
    int i1 = 0;
    int i2 = 0;
    // Speeds are scaled as (p << 8) / 15. For example, params[8] = 3 gives 768 / 15 = 51. The
    // params[9] term is multiplied by animFrame2, so the speed grows with it.
    i1 = (localGameCanvas.params[8] << 8) / 15;
    i2 = (localGameCanvas.params[9] << 8) / 15;
    if (moveToward(localGameCanvas.fixedX, localGameCanvas.fixedY, i1 + i2 * this.subFrame, paramBoolean1, paramBoolean2))
    {
      if (localGameCanvas.params[7] != 0)
      {
        int i3 = this.targetX;
        if (hasKindFlag(4))
        {
          setPosition(localGameCanvas.posX, localGameCanvas.posY);
          // targetX is saved before setPosition and restored after it, so snapping onto the
          // waypoint leaves the walk target unchanged.
          this.targetX = i3;
          // keep the hero standing on top of this actor
          if ((player.targets[(getTableB(player.kind, 3) + 0)] == this) && (player.flags2 != 131072) && (!player.isFleeingFrom(player.phase)) && (player.phase != 5)) {
            // Moves the hero by the gap between its bounds[3] and this actor's bounds[1] + 1. This
            // only happens when the hero's slot points at this actor and the hero is not airborne
            // and not in phase 5.
            player.setY(player.posY - player.bounds[3] + this.bounds[1] + 1);
          }
        }
        else
        {
          setPosition(localGameCanvas.posX, localGameCanvas.posY);
        }
        localGameCanvas.setRow(2);
        clearMotion();
        return false;
      }
      // The waypoint was reached and has no stop flag in params[7], so the next waypoint comes
      // from params[6]. A missing or state-32 successor ends the path.
      localGameCanvas = findById(localGameCanvas.params[6]);
      this.targets[targetSlot()] = localGameCanvas;
      if ((localGameCanvas == null) || (localGameCanvas.hasDirectionFlag(32))) {
        return true;
      }
      i2 = (localGameCanvas.params[8] << 8) / 15;
      moveToward(localGameCanvas.fixedX, localGameCanvas.fixedY, i2, paramBoolean1, paramBoolean2);
    }
    return false;
  }
  private int handleKind9(int paramInt1, int paramInt2)
  {
    switch (paramInt1)
    {
    case 0: 
      switch (this.phase)
      {
      case 1: 
        setDirectionFlag(65536);
        // Phase 1 holds flag 65536 for params[10] ticks and then returns to phase 0. Phase 2 holds
        // it for params[7] ticks and then goes to phase 4, which clears it.
        int i5 = this.params[10];
        if (this.subTimer >= i5) {
          setRow(0);
        }
        return 1;
      case 2: 
        int i4 = 0;
        setDirectionFlag(65536);
        i4 = this.params[7];
        if (this.subTimer >= i4) {
          setRow(4);
        }
        return 1;
      case 4: 
        setRow(0);
        clearDirectionFlag(65536);
        return 1;
      }
      return 1;
    case 8: 
      this.bounds[0] = 0;
      this.bounds[1] = 0;
      this.bounds[2] = 10;
      this.bounds[3] = 10;
      return 1;
    case 5: 
      int i3 = 0;
      if ((paramInt2 & 0x20) != 0)
      {
        // A zero hold time in params[10] leaves the switch in phase 0.
        i3 = this.params[10];
        if (i3 != 0) {
          setRow(1);
        }
      }
      return 1;
    case -2: 
    case -1: 
      return 1;
    case 1: 
      return 1;
    }
    return 1;
  }
  private int handleKind5(int paramInt1, int paramInt2)
  {
    switch (paramInt1)
    {
    case -4: 
      addOffsetEntry(this.kind, 0, 1);
      return 1;
    case -1: 
      // targets[0] is looked up once from params[8], and only when the id is positive. A null
      // target later falls back to the hero.
      if ((this.targets[0] == null) && (this.params[8] > 0)) {
        this.targets[0] = findById(this.params[8]);
      }
      if (this.params[3] == 1) {
        setDirectionFlag(16777216);
      }
      setDirectionFlag(1073741824);
      return 1;
    case 1: 
      updateHeroState();
      return 1;
    case 5: 
      if ((paramInt2 & 0x20) != 0) {
        setDirectionFlag(64);
      }
      return 1;
    case 8: 
      // The posX and posY terms cancel, so the box is 0, 0, params[6], params[7].
      this.bounds[0] = (this.posX - this.posX);
      this.bounds[1] = (this.posY - this.posY);
      this.bounds[2] = (this.posX + this.params[6] - this.posX);
      this.bounds[3] = (this.posY + this.params[7] - this.posY);
      return 1;
    case 13: 
      GameCanvas localGameCanvas2 = this.targets[0];
      if (localGameCanvas2 == null) {
        localGameCanvas2 = player;
      }
      // Returns 1 when levelData2 overlaps this trigger or its target, and 0 otherwise.
      return (intersects(viewRect, this.bounds)) || ((localGameCanvas2 != null) && (intersects(viewRect, localGameCanvas2.bounds))) ? 1 : 0;
    case 18: 
      return 20;
    case 0: 
      if (isHeroStuck()) {
        return 1;
      }
      GameCanvas localGameCanvas1 = this.targets[0];
      if (localGameCanvas1 == null) {
        localGameCanvas1 = player;
      }
      switch (this.phase)
      {
      case 2: 
        if (!intersects(localGameCanvas1.bounds, this.bounds)) {
          setRow(0);
        }
        break;
      case 0: 
        boolean bool = false;
        switch (this.params[3])
        {
        case 0: 
          if (intersects(localGameCanvas1.bounds, this.bounds)) {
            bool = true;
          }
          break;
        case 4: 
          if (pointInside(localGameCanvas1.posX, localGameCanvas1.posY, this.bounds)) {
            bool = true;
          }
          break;
        case 5: 
          if (intersects(opponent.bounds, this.bounds)) {
            bool = true;
          }
          break;
        case 1: 
          // Mode 1 runs the full clear test only every 5 animFrame2 ticks and resets the counter.
          // On other ticks kind 7 targets report not cleared.
          if (this.subFrame >= 5)
          {
            bool = isTargetCleared(localGameCanvas1, true);
            this.subFrame = 0;
          }
          else
          {
            bool = isTargetCleared(localGameCanvas1, false);
          }
          break;
        case 2: 
          // With param flag 512 set, the latches in params[10] are only peeked and stay set, so
          // several triggers can react to the same latch.
          if ((intersects(localGameCanvas1.bounds, this.bounds)) && (tileBlocked(this.params[10], !this.hasParamFlag(512)))) {
            bool = true;
          }
          break;
        }
        if (bool)
        {
          // The walk-to-point path is taken only without param flag 64, with activeRef set, and
          // while the hero's flags2 is 0 or 131072.
          boolean bool1 = (!this.hasParamFlag(64)) && (activeRef != null) && ((player.flags2 == 0) || (player.flags2 == 131072));
          boolean bool2 = false;
          int[] arrayOfInt = null;
          if (bool1)
          {
            Effects localEffects = Effects.forId(this.params[9]);
            arrayOfInt = localEffects.locate(moveResult);
            if (arrayOfInt != null) {
              bool2 = true;
            }
          }
          if (bool2)
          {
            if (player.flags3 == -86065491)
            {
              // tuning[0] is 8.8 fixed point: walkTo takes coordinates shifted left by 8, and the
              // distance test shifts tuning[0] right by 8. For example, 1280 is a 5-pixel radius.
              // If the hero is already that close, the trigger fires at once and the walk is
              // skipped.
              int i7 = approxDistance(player.posX - arrayOfInt[0], player.posY - arrayOfInt[1]);
              int i6 = tuning[0];
              if (i7 <= i6 >> 8)
              {
                queryValue(2002);
                break;
              }
              player.setFrame(player.lookupTransition(1));
              if (player.posX < arrayOfInt[0]) {
                player.clearDirectionFlag(1);
              } else {
                player.setDirectionFlag(1);
              }
              player.moveBy(arrayOfInt[0] << 8, arrayOfInt[1] << 8, tuning[0]);
            }
            // Control stays locked through phase 4 until the hero reaches the point and 2002 is
            // sent.
            player.setFlipped(true);
            setRow(4);
          }
          else if ((this.hasParamFlag(32)) && ((!player.isGroundedOrTouching()) || (player.flags2 != 0)))
          {
            setRow(1);
          }
          else
          {
            queryValue(2002);
          }
        }
        break;
      case 4: 
        player.setFlipped(true);
        player.clearVelocityAndFrame();
        if (player.flags3 == -86065491)
        {
          int[] arrayOfInt2 = Effects.forId(this.params[9]).locate(moveResult);
          if (player.moveBy(arrayOfInt2[0] << 8, arrayOfInt2[1] << 8, tuning[0]))
          {
            player.setXYWithTarget(arrayOfInt2[0], arrayOfInt2[1]);
            if (player.flags3 == -86065491)
            {
              player.setFrame(player.lookupTransition(0));
              queryValue(2002);
            }
          }
        }
        else
        {
          player.flushPendingKey();
          if (player.flags3 == -86065491)
          {
            Effects localEffects2 = Effects.forId(this.params[9]);
            int[] arrayOfInt1 = localEffects2.locate(moveResult);
            int i8 = approxDistance(player.posX - arrayOfInt1[0], player.posY - arrayOfInt1[1]);
            int i9 = tuning[0];
            if (i8 <= i9 >> 8)
            {
              player.setFrame(player.lookupTransition(0));
              player.setXYWithTarget(arrayOfInt1[0], arrayOfInt1[1]);
              queryValue(2002);
            }
            else
            {
              player.setFrame(player.lookupTransition(1));
              if (player.posX < arrayOfInt1[0]) {
                player.clearDirectionFlag(1);
              } else {
                player.setDirectionFlag(1);
              }
            }
          }
        }
        break;
      case 1: 
        if ((player.isOnGround()) && (player.flags2 != 458752) && (player.flags2 != 196608) && (player.flags2 != 196608)) {
          queryValue(2002);
        }
        break;
      }
      return 1;
    case 2002: 
      // Param flag 16 keeps the trigger in phase 2 after firing; otherwise it is removed.
      Effects.trigger(this.params[9], this.param);
      boolean bool3 = hasParamFlag(16);
      if (bool3) {
        setRow(2);
      } else {
        removeFromLists();
      }
      return 1;
    }
    // -1 marks an event this trigger does not handle. handleSwitch returns 1 for every event.
    return -1;
  }
  /**
   * Returns false while the hero's flags2 is 458752. A kind 7 target counts as an area: it is
   * cleared when no live, able, special-state actor on actorList has its origin inside the
   * target's bounds. Any other target is cleared when it has state 1048576 or 32, or is in a
   * special state and cannot act.
   */
  private static boolean isTargetCleared(GameCanvas paramGameCanvas, boolean paramBoolean)
  {
    if (player.flags2 == 458752) {
      return false;
    }
    if (paramGameCanvas.kind == 7)
    {
      if (!paramBoolean) {
        return false;
      }
      GameCanvas localGameCanvas = actorList[0];
      int i1 = 0;
      while (localGameCanvas != null)
      {
        if ((localGameCanvas.isSpecialState()) && (!localGameCanvas.hasDirectionFlag(1048576)) && (!localGameCanvas.hasDirectionFlag(32)) && (localGameCanvas.canAct()) && (pointInside(localGameCanvas.posX, localGameCanvas.posY, paramGameCanvas.bounds))) {
          i1++;
        }
        localGameCanvas = localGameCanvas.nextSprite;
      }
      return i1 == 0;
    }
    return (paramGameCanvas.hasDirectionFlag(1048576)) || ((paramGameCanvas.isSpecialState()) && (!paramGameCanvas.canAct())) || (paramGameCanvas.hasDirectionFlag(32));
  }
  /**
   * Reads and optionally clears a set of one-shot latches. Each bit of paramInt selects one latch;
   * the result is true if any selected latch is set. When paramBoolean is true, every selected
   * latch is cleared after it is read. For example, 0x6 with only isMoving set returns true and
   * clears both isMoving and isRetreating.
   */
  public static boolean tileBlocked(int paramInt, boolean paramBoolean)
  {
    boolean bool = false;
    if ((paramInt & 0x2) != 0)
    {
      bool |= boostLeft;
      boostLeft &= (!paramBoolean);
    }
    if ((paramInt & 0x4) != 0)
    {
      bool |= blockedLeft;
      blockedLeft &= (!paramBoolean);
    }
    if ((paramInt & 0x8) != 0)
    {
      bool |= altHeld;
      altHeld &= (!paramBoolean);
    }
    if ((paramInt & 0x10) != 0)
    {
      bool |= aPressed;
      aPressed &= (!paramBoolean);
    }
    if ((paramInt & 0x20) != 0)
    {
      bool |= elapsed;
      elapsed &= (!paramBoolean);
    }
    if ((paramInt & 0x40) != 0)
    {
      bool |= bPressed;
      bPressed &= (!paramBoolean);
    }
    if ((paramInt & 0x80) != 0)
    {
      bool |= actionHeld;
      actionHeld &= (!paramBoolean);
    }
    if ((paramInt & 0x100) != 0)
    {
      bool |= blockedRight;
      blockedRight &= (!paramBoolean);
    }
    if ((paramInt & 0x200) != 0)
    {
      bool |= downHeld;
      downHeld &= (!paramBoolean);
    }
    // Bits 0x400 and 0x1 read live key state through ScreenState.isKeyHeld, so paramBoolean never
    // clears them.
    if ((paramInt & 0x400) != 0) {
      bool |= ScreenState.isKeyHeld(16);
    }
    if ((paramInt & 0x1) != 0) {
      bool |= ScreenState.isKeyHeld(6);
    }
    return bool;
  }
  private int handleKind6(int paramInt1, int paramInt2)
  {
    switch (paramInt1)
    {
    case -4: 
      addOffsetEntry(this.kind, 0, 1);
      return 1;
    case -2: 
    case -1: 
      if ((this.targets[0] == null) && (this.params[8] > 0)) {
        this.targets[0] = findById(this.params[8]);
      }
      if (this.params[3] == 1) {
        setDirectionFlag(16777216);
      }
      // An event id of 1200 or more in params[10] raises this trigger's priority.
      if (this.params[10] >= 1200) {
        setParamFlag(1);
      }
      setDirectionFlag(1073741824);
      return 1;
    case 0: 
      GameCanvas localGameCanvas2 = this.targets[0];
      if (localGameCanvas2 == null) {
        localGameCanvas2 = player;
      }
      switch (this.phase)
      {
      case 0: 
        boolean bool = false;
        switch (this.params[3])
        {
        case 0: 
          if (intersects(localGameCanvas2.bounds, this.bounds)) {
            bool = true;
          }
          break;
        case 5: 
          if (intersects(opponent.bounds, this.bounds)) {
            bool = true;
          }
          break;
        case 4: 
          bool = pointInside(localGameCanvas2.posX, localGameCanvas2.posY, this.bounds);
          break;
        case 1: 
          if (this.subFrame >= 5)
          {
            bool = isTargetCleared(localGameCanvas2, true);
            this.subFrame = 0;
          }
          else
          {
            bool = isTargetCleared(localGameCanvas2, false);
          }
          break;
        case 6: 
          GameCanvas localGameCanvas1 = null;
          if (this.params[9] > 0) {
            localGameCanvas1 = findById(this.params[9]);
          } else {
            localGameCanvas1 = player;
          }
          if ((intersects(localGameCanvas2.bounds, this.bounds)) && (intersects(localGameCanvas1.bounds, this.bounds))) {
            bool = true;
          }
          break;
        }
        if (bool)
        {
          boolean bool1 = hasParamFlag(32) && ((!player.isGroundedOrTouching()) || (player.flags2 != 0));
          if (bool1) {
            setRow(1);
          } else if (hasParamFlag(2)) {
            setRow(5);
          } else {
            handleEvent(2002, 0, 0, 0, this);
          }
        }
        return 1;
      case 1: 
        if (player.isOnGround()) {
          handleEvent(2002, 0, 0, 0, this);
        }
        return 1;
      case 5: 
        GameCanvas localGameCanvas3 = findById(this.params[11]);
        GameCanvas localGameCanvas4 = findById(localGameCanvas3.params[6]);
        if (!Effects.isActive()) {
          // walk the chain of linked points while it stays inside this trigger
          while (pointInside(localGameCanvas3.posX, localGameCanvas3.posY, this.bounds)) {
            if (rectIntersects(localGameCanvas3.posX, localGameCanvas3.posY, localGameCanvas4.posX, localGameCanvas4.posY, localGameCanvas2.bounds))
            {
              this.params[12] = localGameCanvas4.spriteFlags;
              handleEvent(2002, 0, 0, 0, this);
              break;
            }
            localGameCanvas3 = localGameCanvas4;
            localGameCanvas4 = findById(localGameCanvas4.params[6]);
          }
        }
        return 1;
      default: 
        return 1;
      }
    case 2002: 
      GameCanvas localGameCanvas5 = this.targets[0];
      if (localGameCanvas5 == null) {
        localGameCanvas5 = player;
      }
      GameCanvas localGameCanvas6 = null;
      if (this.params[9] <= 0) {
        localGameCanvas6 = player;
      } else {
        localGameCanvas6 = findById(this.params[9]);
      }
      if (localGameCanvas6 == null) {
        localGameCanvas6 = localGameCanvas5;
      }
      // Forwards params[10] to params[13] as an event to the actor in params[9], falling back to
      // the hero and then to the target. Param flag 1 rearms the trigger; otherwise the trigger is
      // removed.
      localGameCanvas6.handleEvent(this.params[10], this.params[11], this.params[12], this.params[13], this);
      boolean bool2 = this.hasParamFlag(1);
      if (bool2) {
        setRow(0);
      } else {
        this.removeFromLists();
      }
      return 1;
    case 5: 
      if ((paramInt2 & 0x20) != 0)
      {
        setDirectionFlag(64);
      }
      return 1;
    case 8: 
      this.bounds[0] = 0;
      this.bounds[1] = 0;
      this.bounds[2] = this.params[6];
      this.bounds[3] = this.params[7];
      return 1;
    case 13: 
      GameCanvas localGameCanvas7 = this.targets[0];
      if (localGameCanvas7 == null) {
        localGameCanvas7 = player;
      }
      return (intersects(viewRect, this.bounds)) || ((localGameCanvas7 != null) && (intersects(viewRect, localGameCanvas7.bounds))) ? 1 : 0;
    case 18: 
      return 20;
    }
    return -1;
  }
  private int handleKind7(int paramInt)
  {
    switch (paramInt)
    {
    case -1: 
    case -2: 
      setDirectionFlag(1073741824);
      return 1;
    case 8: 
      this.bounds[0] = this.params[6];
      this.bounds[1] = this.params[7];
      this.bounds[2] = this.params[8];
      this.bounds[3] = this.params[9];
      return 1;
    case 0: 
      GameCanvas localGameCanvas3 = player;
      // Param flag 1 suppresses the phase 1 transition, so the zone applies at once with no blend.
      boolean bool4 = !this.hasParamFlag(1);
      // -86065491 leaves the matching camera edge or axis unconstrained
      switch (this.params[10])
      {
      case 1: 
        if (pointInside(localGameCanvas3.posX, localGameCanvas3.posY, this.bounds))
        {
          this.setMoveFlags(this.hasParamFlag(2), this.hasParamFlag(4));
          if ((bool4) && (this.phase == 0)) {
            this.setRow(1);
          }
          // params[11] bits 0x5 follow the x axis and bits 0xA follow the y axis. With neither
          // set, both axes follow.
          boolean bool5 = (this.params[11] & 0x5) != 0;
          boolean bool6 = (this.params[11] & 0xA) != 0;
          if ((!bool5) && (!bool6))
          {
            bool6 = true;
            bool5 = true;
          }
          int i3 = localGameCanvas3.posX + this.params[12];
          int i5 = localGameCanvas3.posY + this.params[13];
          if (this.phase == 1)
          {
            if (this.subTimer > 225)
            {
              this.setRow(2);
            }
            else
            {
              // The camera moves linearly from the current offset to the goal over 225 ticks. For
              // example, offset 100, goal 325 and elapsed2 90 give 100 + 225 * 90 / 225 = 190.
              i3 = offsetX + (i3 - offsetX) * this.subTimer / 225;
              i5 = offsetY + (i5 - offsetY) * this.subTimer / 225;
            }
          }
          this.setCameraTarget(bool5 ? i3 : -86065491, bool6 ? i5 : -86065491);
        }
        else if (this.phase != 0)
        {
          this.setRow(0);
        }
        break;
      case 0: 
        if (this.hasParamFlag(256))
        {
          // With param flag 256, a hero whose targetX is inside the zone but whose position has
          // left it on a side enabled in params[11] (0x1 left, 0x4 right) is pushed back to that
          // edge.
          if ((pointInside(localGameCanvas3.targetX, localGameCanvas3.targetY, this.bounds)) && (!pointInside(localGameCanvas3.posX, localGameCanvas3.posY, this.bounds)) && (((localGameCanvas3.posX < this.bounds[0]) && ((this.params[11] & 0x1) != 0)) || ((localGameCanvas3.posX > this.bounds[2]) && ((this.params[11] & 0x4) != 0))))
          {
            localGameCanvas3.setX(localGameCanvas3.posX < this.bounds[0] ? this.bounds[0] : this.bounds[2]);
            localGameCanvas3.onPositionChanged();
          }
          // Zones narrower than an eighth of the screen only clamp the hero and never set camera
          // bounds.
          if (this.bounds[2] - this.bounds[0] < ScreenConfig.screenWidth >> 3) {
            break;
          }
        }
        if (pointInside(localGameCanvas3.posX, localGameCanvas3.posY, this.bounds))
        {
          this.setMoveFlags(this.hasParamFlag(2), this.hasParamFlag(4));
          if ((bool4) && (this.phase == 0)) {
            this.setRow(1);
          }
          int i4 = this.bounds[0];
          int i6 = this.bounds[2];
          int i8 = this.bounds[1];
          int i7 = this.bounds[3];
          if (this.phase == 1)
          {
            // The blend ends early once the camera is idle on a tick where animFrame2 is 0.
            if ((this.subFrame == 0) && (this.isCameraIdle()))
            {
              this.setRow(2);
            }
            else if (this.subTimer > 225)
            {
              this.setRow(2);
            }
            else
            {
              // blend from the current view into the zone over 225 ticks
              i4 = offsetX + (i4 - offsetX) * this.subTimer / 225;
              i8 = offsetY + (i8 - offsetY) * this.subTimer / 225;
              i6 = offsetX + ScreenConfig.screenWidth + (i6 - offsetX - ScreenConfig.screenWidth) * this.subTimer / 225;
              i7 = offsetY + ScreenConfig.screenHeight + (i7 - offsetY - ScreenConfig.screenHeight) * this.subTimer / 225;
            }
          }
          // params[11] bits 0x1, 0x2, 0x4 and 0x8 enable the left, top, right and bottom limits.
          // Right and bottom become the largest camera offset by subtracting the screen size.
          updateBoundsLimits((this.params[11] & 0x1) != 0 ? i4 : -86065491, (this.params[11] & 0x2) != 0 ? i8 : -86065491, (this.params[11] & 0x4) != 0 ? i6 - ScreenConfig.screenWidth : -86065491, (this.params[11] & 0x8) != 0 ? i7 - ScreenConfig.screenHeight : -86065491);
        }
        else if (this.phase != 0)
        {
          this.setRow(0);
        }
        break;
      }
      return 1;
    case 18: 
      // The info code depends on the mode: 898 for follow, 899 for bounds.
      return this.params[10] == 1 ? 898 : 899;
    }
    return -1;
  }
  
  private static void sendEvent(boolean paramBoolean1, boolean paramBoolean2, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    targetSpeed = paramBoolean2;
    // particleMinY is always reset to 0, whatever the arguments.
    particleMinY = 0;
    particleMaxY = paramInt2;
    bonus = paramInt3;
    menuIndex = paramInt4;
    pendingSound = paramInt5;
  }
  
  public static void drawRect(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    // The rectangle is drawn as two triangles so the ARGB colour, including alpha, applies. The
    // clip is then reset to the full screen and the colour to opaque black.
    DirectGraphics localDirectGraphics = DirectUtils.getDirectGraphics(Resources.graphics);
    localDirectGraphics.setARGBColor(paramInt5);
    Resources.graphics.fillTriangle(paramInt1, paramInt2, paramInt1 + paramInt3, paramInt2 + paramInt4, paramInt1, paramInt2 + paramInt4);
    Resources.graphics.fillTriangle(paramInt1 + paramInt3, paramInt2 + paramInt4, paramInt1 + paramInt3, paramInt2, paramInt1, paramInt2);
    Resources.graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
    localDirectGraphics.setARGBColor(-16777216);
  }
  
  public static void initStars()
  {
    // The star sprite is only created in Resources states 0, 10 and 8.
    if ((Resources.state == 0) || (Resources.state == 10) || (Resources.state == 8))
    {
      GameCanvas localGameCanvas = createSpriteAt(-4, 0, 0);
      localGameCanvas.moveTo(5, 0);
      localGameCanvas.dispatchAction(-1, -1, -1);
      starSpeed[0] = -7;
      starSpeed[1] = 8;
    }
  }
  public final GameCanvas getSlot()
  {
    return this.targets[(getTableB(this.kind, 15) + 0)];
  }
  public final void setHeldActor(GameCanvas paramGameCanvas)
  {
    this.targets[(getTableB(this.kind, 15) + 0)] = paramGameCanvas;
  }
  private void clearSlot()
  {
    this.targets[(getTableB(this.kind, 15) + 0)] = null;
  }
  public final void releaseCurrent()
  {
    GameCanvas localGameCanvas = this.getSlot();
    if ((localGameCanvas != null) && (localGameCanvas.phase == 0) && (!localGameCanvas.hasDirectionFlag(1048576))) {
      localGameCanvas.markLanded();
    }
  }
  /**
   * The slot is always cleared, even when the held actor is not in phase 0 and is not moved to
   * phase 1.
   */
  public final void dropCurrent()
  {
    releaseCurrent();
    GameCanvas localGameCanvas = this.getSlot();
    if ((localGameCanvas != null) && (localGameCanvas.phase == 0) && (!localGameCanvas.hasDirectionFlag(1048576))) {
      localGameCanvas.setRow(1);
    }
    clearSlot();
  }
  public final void retreat()
  {
    releaseCurrent();
    GameCanvas localGameCanvas = this.getSlot();
    if ((localGameCanvas != null) && (localGameCanvas.phase == 0) && (!localGameCanvas.hasDirectionFlag(1048576))) {
      localGameCanvas.setRow(2);
    }
    clearSlot();
  }
  public final GameCanvas setTargetAt(int paramInt1, int paramInt2)
  {
    // The new sprite is placed at this actor's x and 40 units above its bounds[1].
    return createSprite(paramInt1, paramInt2, 13, this.posX, this.bounds[1] - 40);
  }
  public final GameCanvas findNearAlt(int paramInt1, int paramInt2)
  {
    return createSprite(paramInt1, -1, 47, this.posX, this.bounds[1] - 40);
  }
}
