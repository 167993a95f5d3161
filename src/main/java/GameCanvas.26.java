import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable
{

	/**
	 * Returns 1 for the codes it handles and -1 for any other.
	 */
	private int stepPhaseOne(int paramInt)
	{
		switch (paramInt) 
		{
		case 0:
			moveAndCollide(true, true);
			advanceFrame();
			
		    switch (colorPalette[params[6]]) 
		    {
		      case 27: 
		        switch (getAnimation())
		        {
		        case 24: 
		          if (touches(player))
		          {
		            // Animation 26 is picked when the player's flip equals this object's facing,
		            // otherwise 25.
		            if (player.isFlipped()) 
		            {
		              if (isFacingRight()) {
		                setAnimation(26);
		              } else {
		                setAnimation(25);
		              }
		            }
		            else
		            {
		              if (isFacingRight()) {
		                setAnimation(25);
		              } else {
		                setAnimation(26);
		              }
		            }
		          }
		          break;
		        case 25: 
		        case 26: 
		          if (isLastFrame()) {
		            setAnimation(24);
		          }
		          break;
		        case 2: 
		          // This is an exact match on flags2, not a bit test.
		          if ((touches(player)) && (player.flags2 == 131072))
		          {
		            player.sendEvent(2014, 0, 0, 0, this);
		            setAnimation(3);
		          }
		          break;
		        case 3: 
		          // While carried, this object tracks the player. If the player is blocked or a
		          // piece is bound, it is put back at its spawn point with flag 64 set until it
		          // leaves the view.
		          setPosition(player.posX, player.posY);
		          if ((player.isBlocked()) || (renderer != null))
		          {
		            setPosition(params[1], params[2]);
		            setFlag(64);
		          }
		          if (!isVisible(bounds))
		          {
		            setAnimation(2);
		            clearFlag(64);
		          }
		          break;
		        default:
		          break;
		        }
		        break;
		      default: 
		      {
		        int bodyOffset = player.bounds[1] - player.posY;
		        if ((colorPalette[params[6]] == 5) && (getAnimation() == 14))
		        {
		          int[] partBox = getPartBounds(1);
		          // Only a part box with nonzero width can hit.
		          if ((partBox[0] != partBox[2]) && (intersects(player.bounds, partBox)))
		          {
		            if (!isFullMode())
		              tryStartCharge();
		            player.sendEvent(2006, 64, 0, 0, this);
		          }
		          // Frames 8 to 22 inclusive pick state 70, and any other frame picks 211.
		          if ((animation.frame >= 8) && (animation.frame <= 22)) {
		            nextState = 70;
		          } else {
		            nextState = 211;
		          }
		        }
		        else if ((touches(player)) || (crossesBox(player.targetX, player.targetY, player.posX, player.posY, bounds)))
		        {
		          if (!isFullMode())
		            tryStartCharge();
		          player.sendEvent(2006, 64, 0, 0, this);
		        }
		        
		        if (hasFlag(1))
		        {
		          boolean bool = false;
		          moveBody(bool, bool);
		        }
		        
		        // Both ends of the player's move are shifted by bodyOffset, then tested against
		        // the line y = bounds[3] across this object's width.
		        if ((hasFlag(2)) && 
		          (player.targetY - bodyOffset > bounds[3]))
		        {
		          // the player's movement crossed the top edge of this platform
		          boolean crossed = Resources.segmentsCross(bounds[0], bounds[3], bounds[2], bounds[3], player.posX, player.posY - bodyOffset, player.targetX, player.targetY - bodyOffset) == 1;
		          if (crossed)
		          {
		            // The player is placed one below the crossing point, so it ends just past the
		            // line rather than on it.
		            player.landAt(Resources.hitY + 1, player.bounds[1]);
		            player.changeState(131072, 204);
		          }
		        }
		        break;
		      }
		    }
			break;
		case -2:
		case -1:
			setAnimation(params[3]); 
			if (params[7] >= 0) {
				targets[0] = findById(params[7]);
			    linkTo(targets[0]);
			}
			if ((colorPalette[params[6]] == 5) && (getAnimation() == 14))
			{
			    getWorldBounds();
			    // The shift binds after the sum, so this is the midpoint; 40 and 80 give 60.
			    int centerX = bounds[0] + bounds[2] >> 1;
			    int groundY = bounds[3] + 1;
			    // scan downwards for the first solid tile
			    while ((groundY < Resources.mapHeight) && (!isSolidTile(tileAt(centerX, groundY)))) {
			      groundY += 20;
			    }
			    counters[0] = groundY;
			}
			break;
		case 1: 
			if ((colorPalette[params[6]] == 5) && (getAnimation() == 14)) {
			    drawSprite(5, 16, posX, counters[0], direction, currentFrame());
			}
			// This drawing code returns -1, the same value as unhandled codes.
			return -1;
		case -4: 
			loadGraphics(kind, 5);
			loadData(kind, 1, 1);
			break;
		default: return -1;
		}
		return 1;
	}

  private int stepPhaseTwo(int paramInt)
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
        if (touches(player)) {
          player.sendEvent(2006, 64, 0, 0, this);
        }
        if (hasFlag(1)) {
          boolean bool = false;
          moveBody(bool, bool);
        }
        break;
      case 2: 
        if (touches(player)) {
          player.sendEvent(2006, 64, 0, 0, this);
        }
        if (hasFlag(Integer.MIN_VALUE)) {
          setPhase(3);
          // The break skips the movement on the tick the phase changes.
          break;
        }
        // The test is strictly greater, so elapsed2 equal to params[6] does not yet end the phase.
        if (subTimer > params[6]) {
          setPhase(3);
        }
        if (hasFlag(1))
        {
          boolean bool = false;
          moveBody(bool, bool);
        }
        break;
      case 4: 
        if (hasFlag(Integer.MIN_VALUE)) {
          setPhase(0);
        } else if (subTimer > params[7]) {
          setPhase(1);
        }
        break;
      default:
      	break;
      }
      break;
    case 1010: 
      clearMode(Integer.MIN_VALUE);
      break;
    case -2: 
    case -1: 
      setAnimation(params[3]); 
      setMode(Integer.MIN_VALUE);
      break;
    case 3: 
      switch (phase)
      {
      case 0: 
        setAnimation(params[3]); 
        setMode(Integer.MIN_VALUE);
        break;
      case 1: 
        playAnimation(20, 2);
        break;
      case 2: 
        setAnimation(14);
        break;
      case 3: 
        playAnimation(21, 4);
        break;
      case 4: 
        setAnimation(24);
      }
      break;
    case 1009: 
      // Event 1009 only starts the cycle from phase 0, and is ignored in any later phase.
      if (phase == 0) {
    	  setPhase(1);
      }
      break;
    case -4: 
      break;
    default: return -1;
    }
    return 1;
  }
  
  private int stepPhaseThree(int paramInt)
  {
    int speed;
    switch (paramInt)
    {
    case 0: 
      switch (phase)
      {
      case 0: 
        setPhase(1);
        break;
      case 1: 
        // Shifting by 8 matches the velocity scale used elsewhere, where 2560 is 10 << 8. A
        // params[8] of 3 gives 768.
        speed = params[8] << 8;
        if (hasFlag(2))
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
        if (touches(player)) {
          player.sendEvent(2006, 64, 0, 0, this);
        }
        if (hasFlag(1)) {
          boolean bool = false;
          moveBody(bool, bool);
        }
        break;
      }
      break;
    case 3: 
      switch (phase)
      {
      case 0: 
        setAnimation(params[3]); 
        break;
      case 1: 
        speed = params[8] << 8;
        if (hasFlag(2)) {
          setVelocity(0, speed);
        } else {
          setVelocity(speed, 0);
        }
        break;
      }
      break;
    case -2: 
    case -1: 
      setAnimation(params[3]); 
      break;
    case -4: 
      break;
    default: return -1;
    }
    return 1;
  }
  
  private int stepPhaseFour(int paramInt)
  {
    switch (paramInt)
    {
    case 0: 
      boolean bool = false;
      switch (phase)
      {
      case 0: 
        if (touches(player)) {
          player.sendEvent(2006, 64, 0, 0, this);
        }
        moveBody(bool, bool);
        break;
      case 1: 
        if (subTimer > params[6]) {
          setPhase(2);
        }
        if (touches(player)) {
          player.sendEvent(2006, 64, 0, 0, this);
        }
        moveBody(bool, bool);
        break;
      case 2: 
        if (touches(player)) {
          player.sendEvent(2006, 64, 0, 0, this);
        }
        // The body snaps to targetY before stopping, and still moves on this tick.
        if (isGroundAt(posX, bounds[3] + 1))
        {
          setY(targetY);
          stopFalling();
          setPhase(3);
        }
        moveBody(bool, bool);
      }
      break;
    case 1009: 
      if (phase == 0) {
    	  setPhase(1);
      }
      break;
    case 3: 
      switch (phase)
      {
      case 0: 
        setAnimation(25);
        break;
      case 1: 
        setAnimation(27);
        break;
      case 2: 
        setAnimation(25);
        timer = 1024;
        break;
      case 3: 
        resetMotion();
        playAnimation(26, 4);
        break;
      case 4: 
        remove();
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
  
  private int stepPhaseFive(int paramInt)
  {
    switch (paramInt)
    {
    case 0: 
      switch (phase)
      {
      case 0: 
        if (intersects(getPartBounds(0), player.getWorldBounds()))
        {
          lockPlayer();
          player.changeState(196608, 312);
          player.setAnimation(101);
          player.resetMotion();
          setPhase(2);
        }
        break;
      case 1: 
        // With params[8] at 0, an upward speed of 2560 or more ends phase 1. Otherwise timer is
        // set to 256 and the phase continues. A downward speed above 2560 always ends it.
        if (velocityY <= -2560) {
          if (params[8] == 0) {
            setPhase(2);
          } else {
            timer = 256;
          }
        }
        if (velocityY > 2560) {
          setPhase(2);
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
                player.setFlag(1);
              } else if (altHeld) {
                player.clearFlag(1);
              }
              player.changeState(131072, 201);
              setPhase(3);
            }
            else if (blockedRight)
            {
              player.changeState(131072, 204);
              subFrame = 0;
              setPhase(3);
            }
          }
        }
        else
        {
          int[] partBox = getPartBounds(0);
          if (partBox[3] >= counters[0] + params[7])
          {
            pollInput();
            if ((blockedLeft) || (boostLeft) || (altHeld))
            {
              player.changeState(131072, 201);
              setPhase(3);
            }
            else if (blockedRight)
            {
              player.changeState(131072, 204);
              subFrame = 0;
              setPhase(3);
            }
          }
        }
        break;
      case 3: 
        // A regrab needs animFrame2 above 15, so a player released here is not caught again at
        // once; both release branches below reset animFrame2 to 0.
        if ((intersects(getPartBounds(0), player.getWorldBounds())) && 
          (player.phase != 312) && (subFrame > 15))
        {
          lockPlayer();
          player.changeState(196608, 312);
          player.setAnimation(101);
          player.setPosition(posX, posY + 130);
          player.resetMotion();
        }
        if (((blockedLeft) || (boostLeft) || (altHeld)) && (player.phase == 312))
        {
          player.changeState(131072, 201);
          subFrame = 0;
        }
        else if ((blockedRight) && (player.phase == 312))
        {
          player.changeState(131072, 204);
          subFrame = 0;
        }
        break;
      }
      move();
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
          Resources.setClip(Resources.graphics, 0, clipY, ScreenConfig.SCREEN_WIDTH, 88);
        }
        Sprite sprite = Resources.spriteSet[27];
        Graphics graphics = Resources.graphics;
        sprite.draw(graphics, 21, 0, posX - offsetX, segmentY - offsetY, 0, 0, 0);
        if (segmentY < counters[0])
        {
          Resources.setClip(Resources.graphics, 0, 0, ScreenConfig.SCREEN_WIDTH, ScreenConfig.SCREEN_HEIGHT);
        }
      }
      drawSelf();
      break;
    case 3: 
      switch (phase)
      {
      case 1: 
        velocityY = 2560;
        timer = (-256);
        return 1;
      case 2: 
        bindPiece((Piece)null);
        pollInput();
        // params[8] at 0 sends the body up, any other value sends it down.
        velocityY = (params[8] == 0 ? -2560 : 2560);
        return 1;
      }
      return 1;
    case 13: 
      return intersects(viewRect, bounds) ? 1 : 0;
    case -4: 
      loadData(kind, 1, 0);
      break;
    case -2: 
    case -1: 
      // The anchor lies params[6] from the spawn height. It is the stop point when params[8] is 0,
      // and the chain drawing and the collision box both measure from it.
      counters[0] = (posY + params[6]);
      nextState = 69;
      setFlag(16777216);
      break;
    default: return -1;
    }
    return 1;
  }
  
  private int stepPhaseSix(int paramInt)
  {
    switch (paramInt)
    {
    case 0: 
      switch (phase)
      {
      case 0: 
        // This needs a linked target. Phase 2 relies on this check, since it uses targets[0]
        // without testing for null.
        if ((targets[0] != null) && (touches(player)) && (inRange(player.getCenterY(), bounds[1], bounds[3])) && (player.phase != 314))
        {
          lockPlayer();
          player.changeState(196608, 314);
          player.setAnimation(player.kind == 0 ? 109 : 43);
          player.resetMotion();
          setPhase(1);
          GameCanvas effect = spawn(-4, 0, 0);
          effect.changeState(2, 0);
          effect.phase = 15;
        }
        break;
      case 1: 
        if (player.isLastFrame())
        {
          player.setFlag(64);
          player.setAnimation(0);
          setPhase(2);
        }
        break;
      case 2: 
    	  // muted is set on every tick of phases 2 and 3.
    	  gameOver3 = true;
        if (subFrame > 10)
        {
          player.clearFlag(64);
          if (targets[0].isFlipped()) {
            player.setFlag(1);
          } else {
            player.clearFlag(1);
          }
          player.setAnimation(player.kind == 0 ? 110 : 44);
          // The player comes out 24 ahead of the target in its new facing and 10 below the
          // target's bottom, moving at 1792 (7 << 8).
          player.setX(targets[0].posX + (player.isFacingRight() ? 24 : -24));
          player.setY(targets[0].bounds[3] + 10);
          player.resetMotion();
          player.velocityX = (player.isFacingRight() ? 1792 : -1792);
          setPhase(3);
          GameCanvas effect = spawn(-4, 0, 0);
          effect.changeState(1, 0);
          effect.phase = 15;
        }
        break;
      case 3: 
    	  gameOver3 = true;
        if (player.isLastFrame())
        {
          player.resetMotion();
          player.changeState(131072, 204);
          setPhase(0);
        }
        break;
      }
      move();
      break;
    case 3: 
      break;
    case -4: 
      loadData(kind, 0, 1);
      break;
    case -2: 
    case -1: 
      if (params[6] > 0) {
        targets[0] = findById(params[6]);
      }
      setFlag(65536);
      break;
    default: return -1;
    }
    return 1;
  }
  
  private int stepPhaseSeven(int paramInt)
  {
    switch (paramInt)
    {
    case 3: 
      switch (phase)
      {
      case 0: 
        setAnimation(0);
        setMode(65536);
        break;
      case 1: 
      {
        int speed = params[8] << 8;
        setVelocity(speed, 0);
        setAnimation(0);
        setMode(65536);
        break;
      }
      case 2: 
        resetMotion();
        playAnimation(1, 1);
        startPath(0);
        // The random offset lies between 0 and half of params[9].
        counters[0] = Resources.randomInt(0, params[9] / 2);
        break;
      case 3: 
        resetMotion();
        clearMode(65536);
        playAnimation(2, 4);
        Resources.playSound(17);
        break;
      case 4: 
        setAnimation(3);
        resetMotion();
        timer = 512;
        clearMode(65536);
        break;
      case 5: 
        resetMotion();
        setAnimation(4);
      }
      break;
    case 0: 
      switch (phase)
      {
      case 0: 
        if (isVisible(bounds)) {
          setPhase(1);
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
          if (touches(player)) {
            player.sendEvent(2006, 64, 0, 0, this);
          }
          moveAlong(1);
          int progress = getProgress();
          // This fires only on a tick where progress equals half of params[9] plus the random
          // offset exactly. For example, params[9] 40 and offset 7 give 27.
          if (progress == params[9] / 2 + counters[0]) {
            setPhase(2);
          }
        }
        break;
      case 2: 
        // A child spawns only while countActive() exceeds 1 and the current animation is not
        // active.
        if (countActive() > 1) {
          if (!animation.isActive())
          {
            int[] partBox = getPartBounds(1);
            Resources.playSound(32);
            spawnChild(1, centerX(partBox), centerY(partBox));
          }
        }
        break;
      case 4: 
        if (Resources.hitDetected())
        {
          // velocityY >> 8 turns the speed back into whole units, so 2560 gives 10.
          if (findPiece(velocityY >> 8) != null)
          {
            setPosition(Resources.hitX, Resources.hitY);
            setPhase(5);
          }
        }
        else if (isGroundAt(posX, bounds[3] + 1))
        {
          stopFalling();
          setPhase(5);
        }
        break;
      case 5: 
        if (subFrame > 30) {
          remove();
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
          drawSelf();
        }
      }
      else {
        drawSelf();
      }
      break;
    case 2009: 
    case 2004: 
      // Events 2004 and 2009 also call takeHit, while 2013, 2015 and 2019 only change the phase.
      if (isVulnerable())
      {
        takeHit();
        setPhase(4);
      }
      break;
    case 2019: 
    case 2015: 
    case 2013: 
      if (isVulnerable()) {
        setPhase(4);
      }
      break;
    case -4: 
      loadGraphics(kind, 12);
      loadData(kind, 1, 0);
      break;
    case -2: 
    case -1: 
      nextState = 205;
      setPhase(0);
      setMode(65536);
      break;
    case 5: 
      break;
    default: return -1;
    }
    return 1;
  }
}
