import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable
{

	/**
	 * Returns 1 for the codes it handles and -1 for any other.
	 */
	private int handleKind44(int paramInt)
	{
		switch (paramInt) 
		{
		case 0:
			moveWithCollision(true, true);
			refreshBounds();
			
		    switch (colorPalette[params[6]]) 
		    {
		      case 27: 
		        switch (getDispX())
		        {
		        case 24: 
		          if (overlapsWith(player))
		          {
		            // Animation 26 is picked when the player's flip equals this object's facing,
		            // otherwise 25.
		            if (player.isFacingLeft()) 
		            {
		              if (isFacingRight()) {
		                setFrame(26);
		              } else {
		                setFrame(25);
		              }
		            }
		            else
		            {
		              if (isFacingRight()) {
		                setFrame(25);
		              } else {
		                setFrame(26);
		              }
		            }
		          }
		          break;
		        case 25: 
		        case 26: 
		          if (isLastFrame()) {
		            setFrame(24);
		          }
		          break;
		        case 2: 
		          // This is an exact match on flags2, not a bit test.
		          if ((overlapsWith(player)) && (player.flags2 == 131072))
		          {
		            player.handleEvent(2014, 0, 0, 0, this);
		            setFrame(3);
		          }
		          break;
		        case 3: 
		          // While carried, this object tracks the player. If the player is blocked or a
		          // piece is bound, it is put back at its spawn point with flag 64 set until it
		          // leaves the view.
		          setPosition(player.posX, player.posY);
		          if ((player.isHeroStuck()) || (renderer != null))
		          {
		            setPosition(params[1], params[2]);
		            setDirectionFlag(64);
		          }
		          if (!inViewport(bounds))
		          {
		            setFrame(2);
		            clearDirectionFlag(64);
		          }
		          break;
		        default:
		          break;
		        }
		        break;
		      default: 
		      {
		        int bodyOffset = player.bounds[1] - player.posY;
		        if ((colorPalette[params[6]] == 5) && (getDispX() == 14))
		        {
		          int[] partBox = buildCells(1);
		          // Only a part box with nonzero width can hit.
		          if ((partBox[0] != partBox[2]) && (intersects(player.bounds, partBox)))
		          {
		            if (!isFullMode())
		              tryStartCharge();
		            player.handleEvent(2006, 64, 0, 0, this);
		          }
		          // Frames 8 to 22 inclusive pick state 70, and any other frame picks 211.
		          if ((animation.level >= 8) && (animation.level <= 22)) {
		            nextState = 70;
		          } else {
		            nextState = 211;
		          }
		        }
		        else if ((overlapsWith(player)) || (rectIntersects(player.targetX, player.targetY, player.posX, player.posY, bounds)))
		        {
		          if (!isFullMode())
		            tryStartCharge();
		          player.handleEvent(2006, 64, 0, 0, this);
		        }
		        
		        if (hasParamFlag(1))
		        {
		          boolean bool = false;
		          pushPlayer(bool, bool);
		        }
		        
		        // Both ends of the player's move are shifted by bodyOffset, then tested against
		        // the line y = bounds[3] across this object's width.
		        if ((hasParamFlag(2)) && 
		          (player.targetY - bodyOffset > bounds[3]))
		        {
		          // the player's movement crossed the top edge of this platform
		          boolean crossed = Resources.sweep(bounds[0], bounds[3], bounds[2], bounds[3], player.posX, player.posY - bodyOffset, player.targetX, player.targetY - bodyOffset) == 1;
		          if (crossed)
		          {
		            // The player is placed one below the crossing point, so it ends just past the
		            // line rather than on it.
		            player.shiftY(Resources.hitY + 1, player.bounds[1]);
		            player.moveTo(131072, 204);
		          }
		        }
		        break;
		      }
		    }
			break;
		case -2:
		case -1:
			setFrame(params[3]); 
			if (params[7] >= 0) {
				targets[0] = findById(params[7]);
			    setSlot(targets[0]);
			}
			if ((colorPalette[params[6]] == 5) && (getDispX() == 14))
			{
			    getBounds();
			    // The shift binds after the sum, so this is the midpoint; 40 and 80 give 60.
			    int centerX = bounds[0] + bounds[2] >> 1;
			    int groundY = bounds[3] + 1;
			    // scan downwards for the first solid tile
			    while ((groundY < Resources.levelHeight) && (!isBlocked(cellTypeAt(centerX, groundY)))) {
			      groundY += 20;
			    }
			    counters[0] = groundY;
			}
			break;
		case 1: 
			if ((colorPalette[params[6]] == 5) && (getDispX() == 14)) {
			    drawFrame(5, 16, posX, counters[0], direction, getDispY());
			}
			// This drawing code returns -1, the same value as unhandled codes.
			return -1;
		case -4: 
			setKindFlag(kind, 5);
			addOffsetEntry(kind, 1, 1);
			break;
		default: return -1;
		}
		return 1;
	}

  private int handleKind45(int paramInt)
  {
    switch (paramInt)
    {
    case 0: 
      switch (phase)
      {
      case 0: 
        break;
      case 1: 
      case 3: 
        if (overlapsWith(player)) {
          player.handleEvent(2006, 64, 0, 0, this);
        }
        if (hasParamFlag(1)) {
          boolean bool = false;
          pushPlayer(bool, bool);
        }
        break;
      case 2: 
        if (overlapsWith(player)) {
          player.handleEvent(2006, 64, 0, 0, this);
        }
        if (hasParamFlag(Integer.MIN_VALUE)) {
          setRow(3);
          // The break skips the movement on the tick the phase changes.
          break;
        }
        // The test is strictly greater, so elapsed2 equal to params[6] does not yet end the phase.
        if (subTimer > params[6]) {
          setRow(3);
        }
        if (hasParamFlag(1))
        {
          boolean bool = false;
          pushPlayer(bool, bool);
        }
        break;
      case 4: 
        if (hasParamFlag(Integer.MIN_VALUE)) {
          setRow(0);
        } else if (subTimer > params[7]) {
          setRow(1);
        }
        break;
      default:
      	break;
      }
      break;
    case 1010: 
      setParamFlag(Integer.MIN_VALUE);
      break;
    case -2: 
    case -1: 
      setFrame(params[3]); 
      clearParamFlag(Integer.MIN_VALUE);
      break;
    case 3: 
      switch (phase)
      {
      case 0: 
        setFrame(params[3]); 
        clearParamFlag(Integer.MIN_VALUE);
        break;
      case 1: 
        playWithToken(20, 2);
        break;
      case 2: 
        setFrame(14);
        break;
      case 3: 
        playWithToken(21, 4);
        break;
      case 4: 
        setFrame(24);
      }
      break;
    case 1009: 
      // Event 1009 only starts the cycle from phase 0, and is ignored in any later phase.
      if (phase == 0) {
    	  setRow(1);
      }
      break;
    case -4: 
      break;
    default: return -1;
    }
    return 1;
  }
  
  private int handleKind46(int paramInt)
  {
    int speed;
    switch (paramInt)
    {
    case 0: 
      switch (phase)
      {
      case 0: 
        setRow(1);
        break;
      case 1: 
        // Shifting by 8 matches the velocity scale used elsewhere, where 2560 is 10 << 8. A
        // params[8] of 3 gives 768.
        speed = params[8] << 8;
        if (hasParamFlag(2))
        {
          // Flag 2 selects vertical travel. Direction changes only when an edge leaves the window
          // params[6]..params[7], measured from the spawn point; inside the window the current
          // velocity is kept.
          if (bounds[1] < params[2] + params[6])
          {
            velocityY = speed;
          }
          else if (bounds[3] > params[2] + params[7])
          {
            velocityY = (-speed);
          }
        }
        else if (bounds[0] < params[1] + params[6])
        {
          velocityX = speed;
        }
        else if (bounds[2] > params[1] + params[7])
        {
          velocityX = (-speed);
        }
        if (overlapsWith(player)) {
          player.handleEvent(2006, 64, 0, 0, this);
        }
        if (hasParamFlag(1)) {
          boolean bool = false;
          pushPlayer(bool, bool);
        }
        break;
      }
      break;
    case 3: 
      switch (phase)
      {
      case 0: 
        setFrame(params[3]); 
        break;
      case 1: 
        speed = params[8] << 8;
        if (hasParamFlag(2)) {
          setVelocity(0, speed);
        } else {
          setVelocity(speed, 0);
        }
        break;
      }
      break;
    case -2: 
    case -1: 
      setFrame(params[3]); 
      break;
    case -4: 
      break;
    default: return -1;
    }
    return 1;
  }
  
  private int handleKind48(int paramInt)
  {
    switch (paramInt)
    {
    case 0: 
      boolean bool = false;
      switch (phase)
      {
      case 0: 
        if (overlapsWith(player)) {
          player.handleEvent(2006, 64, 0, 0, this);
        }
        pushPlayer(bool, bool);
        break;
      case 1: 
        if (subTimer > params[6]) {
          setRow(2);
        }
        if (overlapsWith(player)) {
          player.handleEvent(2006, 64, 0, 0, this);
        }
        pushPlayer(bool, bool);
        break;
      case 2: 
        if (overlapsWith(player)) {
          player.handleEvent(2006, 64, 0, 0, this);
        }
        // The body snaps to targetY before stopping, and still moves on this tick.
        if (isSolidCell(posX, bounds[3] + 1))
        {
          setY(targetY);
          clearVelocityYAndTimer();
          setRow(3);
        }
        pushPlayer(bool, bool);
      }
      break;
    case 1009: 
      if (phase == 0) {
    	  setRow(1);
      }
      break;
    case 3: 
      switch (phase)
      {
      case 0: 
        setFrame(25);
        break;
      case 1: 
        setFrame(27);
        break;
      case 2: 
        setFrame(25);
        timer = 1024;
        break;
      case 3: 
        clearMotion();
        playWithToken(26, 4);
        break;
      case 4: 
        markLanded();
      }
      break;
    case -4: 
    case -2: 
    case -1: 
      break;
    default: return -1;
    }
    return 1;
  }
  
  private int handleKind47(int paramInt)
  {
    switch (paramInt)
    {
    case 0: 
      switch (phase)
      {
      case 0: 
        if (intersects(buildCells(0), player.getBounds()))
        {
          tryBeginAction();
          player.moveTo(196608, 312);
          player.setFrame(101);
          player.clearMotion();
          setRow(2);
        }
        break;
      case 1: 
        // With params[8] at 0, an upward speed of 2560 or more ends phase 1. Otherwise timer is
        // set to 256 and the phase continues. A downward speed above 2560 always ends it.
        if (velocityY <= -2560) {
          if (params[8] == 0) {
            setRow(2);
          } else {
            timer = 256;
          }
        }
        if (velocityY > 2560) {
          setRow(2);
        }
        // The player is held 130 below the body on every tick of phases 1 and 2.
        player.setPosition(posX, posY + 130);
        break;
      case 2: 
        player.setPosition(posX, posY + 130);
        if (params[8] == 0)
        {
          // With params[8] at 0, release is allowed once the body has risen to the anchor.
          // Otherwise it is allowed once the part box bottom reaches params[7] past the anchor.
          if (posY <= counters[0])
          {
            pollInput();
            if ((blockedLeft) || (boostLeft) || (altHeld))
            {
              // Boost sets flag 1 on the player and alt clears it, while plain blockedLeft leaves
              // it unchanged.
              if (boostLeft) {
                player.setDirectionFlag(1);
              } else if (altHeld) {
                player.clearDirectionFlag(1);
              }
              player.moveTo(131072, 201);
              setRow(3);
            }
            else if (blockedRight)
            {
              player.moveTo(131072, 204);
              subFrame = 0;
              setRow(3);
            }
          }
        }
        else
        {
          int[] partBox = buildCells(0);
          if (partBox[3] >= counters[0] + params[7])
          {
            pollInput();
            if ((blockedLeft) || (boostLeft) || (altHeld))
            {
              player.moveTo(131072, 201);
              setRow(3);
            }
            else if (blockedRight)
            {
              player.moveTo(131072, 204);
              subFrame = 0;
              setRow(3);
            }
          }
        }
        break;
      case 3: 
        // A regrab needs animFrame2 above 15, so a player released here is not caught again at
        // once; both release branches below reset animFrame2 to 0.
        if ((intersects(buildCells(0), player.getBounds())) && 
          (player.phase != 312) && (subFrame > 15))
        {
          tryBeginAction();
          player.moveTo(196608, 312);
          player.setFrame(101);
          player.setPosition(posX, posY + 130);
          player.clearMotion();
        }
        if (((blockedLeft) || (boostLeft) || (altHeld)) && (player.phase == 312))
        {
          player.moveTo(131072, 201);
          subFrame = 0;
        }
        else if ((blockedRight) && (player.phase == 312))
        {
          player.moveTo(131072, 204);
          subFrame = 0;
        }
        break;
      }
      flushPendingKey();
      break;
    case 8: 
      bounds[0] = (-20);
      // The box is 40 wide and runs from the anchor down to 88 below posY. For example, posY 300
      // with anchor 100 gives a top offset of -200.
      bounds[1] = (counters[0] - posY);
      bounds[2] = 20;
      bounds[3] = 88;
      break;
    case 1: 
      // draw the chain in 88-pixel segments from the body up to the anchor
      for (int segmentY = posY - 88; segmentY + 88 >= counters[0]; segmentY -= 88)
      {
        if (segmentY < counters[0])
        {
          // Only the segment that straddles the anchor is clipped, and the full-screen clip is
          // restored right after so later drawing is unaffected.
          int clipY = counters[0] - offsetY;
          Resources.setClip(Resources.graphics, 0, clipY, ScreenConfig.screenWidth, 88);
        }
        Sprite sprite = Resources.spriteTable[27];
        Graphics graphics = Resources.graphics;
        sprite.draw(graphics, 21, 0, posX - offsetX, segmentY - offsetY, 0, 0, 0);
        if (segmentY < counters[0])
        {
          Resources.setClip(Resources.graphics, 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        }
      }
      updateHeroState();
      break;
    case 3: 
      switch (phase)
      {
      case 1: 
        velocityY = 2560;
        timer = (-256);
        return 1;
      case 2: 
        setRenderer((Piece)null);
        pollInput();
        // params[8] at 0 sends the body up, any other value sends it down.
        velocityY = (params[8] == 0 ? -2560 : 2560);
        return 1;
      }
      return 1;
    case 13: 
      return intersects(viewRect, bounds) ? 1 : 0;
    case -4: 
      addOffsetEntry(kind, 1, 0);
      break;
    case -2: 
    case -1: 
      // The anchor lies params[6] from the spawn height. It is the stop point when params[8] is 0,
      // and the chain drawing and the collision box both measure from it.
      counters[0] = (posY + params[6]);
      nextState = 69;
      setDirectionFlag(16777216);
      break;
    default: return -1;
    }
    return 1;
  }
  
  private int handleKind49(int paramInt)
  {
    switch (paramInt)
    {
    case 0: 
      switch (phase)
      {
      case 0: 
        // This needs a linked target. Phase 2 relies on this check, since it uses targets[0]
        // without testing for null.
        if ((targets[0] != null) && (overlapsWith(player)) && (inRange(player.centerY(), bounds[1], bounds[3])) && (player.phase != 314))
        {
          tryBeginAction();
          player.moveTo(196608, 314);
          player.setFrame(player.kind == 0 ? 109 : 43);
          player.clearMotion();
          setRow(1);
          GameCanvas effect = createSpriteAt(-4, 0, 0);
          effect.moveTo(2, 0);
          effect.phase = 15;
        }
        break;
      case 1: 
        if (player.isLastFrame())
        {
          player.setDirectionFlag(64);
          player.setFrame(0);
          setRow(2);
        }
        break;
      case 2: 
    	  // muted is set on every tick of phases 2 and 3.
    	  gameOver3 = true;
        if (subFrame > 10)
        {
          player.clearDirectionFlag(64);
          if (targets[0].isFacingLeft()) {
            player.setDirectionFlag(1);
          } else {
            player.clearDirectionFlag(1);
          }
          player.setFrame(player.kind == 0 ? 110 : 44);
          // The player comes out 24 ahead of the target in its new facing and 10 below the
          // target's bottom, moving at 1792 (7 << 8).
          player.setX(targets[0].posX + (player.isFacingRight() ? 24 : -24));
          player.setY(targets[0].bounds[3] + 10);
          player.clearMotion();
          player.velocityX = (player.isFacingRight() ? 1792 : -1792);
          setRow(3);
          GameCanvas effect = createSpriteAt(-4, 0, 0);
          effect.moveTo(1, 0);
          effect.phase = 15;
        }
        break;
      case 3: 
    	  gameOver3 = true;
        if (player.isLastFrame())
        {
          player.clearMotion();
          player.moveTo(131072, 204);
          setRow(0);
        }
        break;
      }
      flushPendingKey();
      break;
    case 3: 
      break;
    case -4: 
      addOffsetEntry(kind, 0, 1);
      break;
    case -2: 
    case -1: 
      if (params[6] > 0) {
        targets[0] = findById(params[6]);
      }
      setDirectionFlag(65536);
      break;
    default: return -1;
    }
    return 1;
  }
  
  private int handleKind52(int paramInt)
  {
    switch (paramInt)
    {
    case 3: 
      switch (phase)
      {
      case 0: 
        setFrame(0);
        clearParamFlag(65536);
        break;
      case 1: 
      {
        int speed = params[8] << 8;
        setVelocity(speed, 0);
        setFrame(0);
        clearParamFlag(65536);
        break;
      }
      case 2: 
        clearMotion();
        playWithToken(1, 1);
        clearCounter12(0);
        // The random offset lies between 0 and half of params[9].
        counters[0] = Resources.randRange(0, params[9] / 2);
        break;
      case 3: 
        clearMotion();
        setParamFlag(65536);
        playWithToken(2, 4);
        Resources.playSound(17);
        break;
      case 4: 
        setFrame(3);
        clearMotion();
        timer = 512;
        setParamFlag(65536);
        break;
      case 5: 
        clearMotion();
        setFrame(4);
      }
      break;
    case 0: 
      switch (phase)
      {
      case 0: 
        if (inViewport(bounds)) {
          setRow(1);
        }
        break;
      case 1: 
        // On leaving the patrol window the body turns and is clamped back inside, so the test does
        // not fire again on the next tick.
        if (!inRange(posX, params[1] + params[6], params[1] + params[7]))
        {
          turnAround();
          int speed = params[8] << 8;
          setVelocity(speed, 0);
          if (posX < params[1] + params[6]) {
            posX = (params[1] + params[6]);
          } else if (posX > params[1] + params[7]) {
            posX = (params[1] + params[7]);
          }
        }
        else
        {
          if (overlapsWith(player)) {
            player.handleEvent(2006, 64, 0, 0, this);
          }
          addCounter12(1);
          int progress = readCounter12();
          // This fires only on a tick where progress equals half of params[9] plus the random
          // offset exactly. For example, params[9] 40 and offset 7 give 27.
          if (progress == params[9] / 2 + counters[0]) {
            setRow(2);
          }
        }
        break;
      case 2: 
        // A child spawns only while countActive() exceeds 1 and the current animation is not
        // active.
        if (computeSlot() > 1) {
          if (!animation.isFinished())
          {
            int[] partBox = buildCells(1);
            Resources.playSound(32);
            spawnStructure(1, centerXOf(partBox), centerYOf(partBox));
          }
        }
        break;
      case 4: 
        if (Resources.isEnabled())
        {
          // velocityY >> 8 turns the speed back into whole units, so 2560 gives 10.
          if (findItem(velocityY >> 8) != null)
          {
            setPosition(Resources.hitX, Resources.hitY);
            setRow(5);
          }
        }
        else if (isSolidCell(posX, bounds[3] + 1))
        {
          clearVelocityYAndTimer();
          setRow(5);
        }
        break;
      case 5: 
        if (subFrame > 30) {
          markLanded();
        }
        break;
      default:
      	break;
      }
      break;
    case 1: 
      if (phase == 5)
      {
        // The body blinks by skipping every third frame, and is removed once animFrame2 passes 30.
        if (subFrame % 3 != 0) {
          updateHeroState();
        }
      }
      else {
        updateHeroState();
      }
      break;
    case 2009: 
    case 2004: 
      // Events 2004 and 2009 also call takeHit, while 2013, 2015 and 2019 only change the phase.
      if (canAct())
      {
        clearVelocityAndFrame();
        setRow(4);
      }
      break;
    case 2019: 
    case 2015: 
    case 2013: 
      if (canAct()) {
        setRow(4);
      }
      break;
    case -4: 
      setKindFlag(kind, 12);
      addOffsetEntry(kind, 1, 0);
      break;
    case -2: 
    case -1: 
      nextState = 205;
      setRow(0);
      clearParamFlag(65536);
      break;
    case 5: 
      break;
    default: return -1;
    }
    return 1;
  }
}
