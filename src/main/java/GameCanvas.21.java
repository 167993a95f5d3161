import javax.microedition.lcdui.Canvas;

/**
 * Static fields are shared by every instance, including player, opponent, camera, spawn and scene
 * state; instance fields belong to one object.
 */
final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable{

    /**
     * Returns 1 when the command is handled, including the no-op case 16, and -1 otherwise.
     */
    private int handleKind20(final int command){
        switch(command){
            case -4:
            	addOffsetEntry(kind, 0, 1);
            	setKindFlag(kind, 15);
            	break;
            case -2:
            case -1:
            	if (this.params[3] == 5) {
            		nextState = 69;
            	} else {
            		nextState = 205;
            	}
                // A negative params[6] skips the lookup and leaves targets[0] as it was.
                if (this.params[6] >= 0) {
                    targets[0] = findById(this.params[6]);
                }
                break;
            case 0:
            	    if(this.params[3] == 0){
            	    	int playerFrame;
                        if ((playerFrame = player.getDispX()) >= 20 && playerFrame <= 24) {
                            tryBeginAction();
                            if (playerFrame == 21) {
                                // The effect is placed 20 units to the player's facing side, in
                                // coordinates relative to the screen origin. For example, player.x
                                // of 100 with originX of 30, facing right, gives 90.
                                setCameraTarget(player.posX - ScreenConfig.SCREEN_CENTER_X + (player.isFacingRight() ? 20 : -20), player.posY - ScreenConfig.cameraY);
                            }
                            if (player.isAnimationDone()) {
                            	player.moveTo(0, 0);
                                player.setFrame(player.lookupCurrentPhase());
                                player.clearVelocityYAndTimer();
                                // This flag records the finish. Once the player leaves frames 20
                                // to 24, the flag restarts the animation from opponent.counters[8]
                                // once and is then cleared.
                                setParamFlag(536870912);
                                setCameraTarget(player.posX - ScreenConfig.SCREEN_CENTER_X + (player.isFacingRight() ? 20 : -20), player.posY - ScreenConfig.cameraY);
                            }
                        } else if (hasParamFlag(536870912)) {
                        	setCounter12(opponent.counters[8]);
                            clearParamFlag(536870912);
                        }
                        switch (phase) {
                            case 0:
                                if (overlapsWith(player)) {
                                    if (player.flags2 == 196608) {
                                        // While the player is in group 196608, the row change also
                                        // needs flag Integer.MIN_VALUE.
                                        if (hasParamFlag(Integer.MIN_VALUE) && !hasParamFlag(1073741824)) {
                                            setRow(1);
                                        }
                                        break;
                                    }
                                    if (!hasParamFlag(1073741824)) {
                                        setRow(1);
                                    }
                                    break;
                                }
                                // Flag 1073741824 is cleared only once stateTime exceeds 5 with
                                // the player out of sight.
                                if (subFrame > 5) {
                                	clearParamFlag(1073741824);
                                }
                                break;
                            case 1:
                            case 7:
                            case 8:
                                setParamFlag(1073741824);
                                if (player.isFacingRight()) {
                                    resetCounters();
                                    setCounter12(opponent.counters[8]);
                                    setCameraTarget(player.posX - ScreenConfig.SCREEN_CENTER_X + 20, player.posY - ScreenConfig.cameraY);
                                    raiseMaxCounter(20);
                                    break;
                                }
                                resetCounters();
                                setCounter12(opponent.counters[8]);
                                setCameraTarget(player.posX - ScreenConfig.SCREEN_CENTER_X - 20, player.posY - ScreenConfig.cameraY);
                                raiseMaxCounter(20);
                                break;
                            case 2:
                                if(hasParamFlag(16)){
                                     setRow(7);
                                } else {
                                	int key = Resources.randomBytes();
                                	if(!hasParamFlag(15)){
                                		if (player.isFacingRight()) {
                                			if (key == 8 || key == 9) {
                                				setRow(7);
                                			} else if (key == 10 || key == 3) {
                                				player.setDirectionFlag(1);
                                				setDirectionFlag(1);
                                			} else if (key == 7) {
                                				player.setDirectionFlag(1);
                                				setRow(7);
                                			}
                                		} else if (key == 8 || key == 7) {
                                			setRow(7);
                                		} else if (key == 12 || key == 4) {
                                			player.clearDirectionFlag(1);
                                			clearDirectionFlag(1);
                                		} else if (key == 9) {
                                			player.clearDirectionFlag(1);
                                			setRow(7);
                                		}
                                	} else {
                                		int direction;
                                		int matched;
	                                	if(hasParamFlag(1)){
	                                		direction = 2;
	                                		matched = (key == 8 || key == 1) ? 1 : 0;
	                                	}else if(hasParamFlag(2)){
	                                		direction = 8;
	                                		matched = (key == 14 || key == 2) ? 1 : 0;
	                                	}else if(hasParamFlag(4)){
	                                		direction = 4;
	                                		matched = (key == 10 || key == 3) ? 1 : 0;
	                                	}else if(hasParamFlag(8)){
	                                		direction = 6;
	                                		matched = (key == 12 || key == 4) ? 1 : 0;
	                                	}else {
	                                		// With no direction flag set, this falls back to the
	                                		// same direction and keys as flag 8.
	                                		direction = 6;
	                                		matched = (key == 12 || key == 4) ? 1 : 0;
	                                	}

	                                	// With no target, any key counts as a match, so the object
	                                	// always takes row 7 and shoots.
	                                	if(targets[0] == null) matched = 1;
	                                	else {
	                                		GameCanvas target = getSlot();
		                                	if((target != null  )){
		                                		if(!target.hasDirectionFlag(1048576 )){
			                                		releaseCurrent();
		                                		}
		                                		else setTargetAt(direction,-1);
		                                	}else setTargetAt(direction,-1);
	                                	}

	                                	if(matched != 0){
	                                		setRow(7);
	                                		dropCurrent();
	                                	}else if(key > 0){
	                                		setRow(5);
	                                		retreat();
	                                	}
                                	}
                                }

                            	// Case 2 always ends here, whether or not a key matched above, so
                            	// this reset, animation restart and 20-unit effect run on every
                            	// tick this state is handled.
                            	if (player.isFacingRight()) {
                            		resetCounters();
                            		setCounter12(opponent.counters[8]);
                            		setCameraTarget(player.posX - ScreenConfig.SCREEN_CENTER_X + 20, player.posY - ScreenConfig.cameraY);
                            		raiseMaxCounter(20);
                            		break;
                            	}
                            	resetCounters();
                            	setCounter12(opponent.counters[8]);
                            	setCameraTarget(player.posX - ScreenConfig.SCREEN_CENTER_X - 20, player.posY - ScreenConfig.cameraY);
                            	raiseMaxCounter(20);
                            	break;
                            default:
                            	break;
                        }
                    }
                    break;

            case 1:
                if (animation != null) {
                    if (hasParamFlag(32)) {
                        animation.mode = 1;
                    } else if (hasParamFlag(64)) {
                        animation.mode = 2;
                    }
                }
                updateHeroState();
                break;
            case 3:
            	// Case 3 acts only when params[3] is 0.
            	if (this.params[3] == 0) {
            		GameCanvas target = targets[0];
            		switch (phase) {
            			case 0:
            				setFrame(0);
            				break;
            			case 1:
            				tryBeginAction();
            				playWithToken(1, 2);
            				player.moveTo(196608, 301);
            				player.setFrame(20);
            				player.setPosition(centerX(), centerY());
            				player.clearVelocityYAndTimer();
            				clearParamFlag(Integer.MIN_VALUE);
            				// Turns this object to match the player's facing.
            				if (player.isFacingLeft()) {
            					setDirectionFlag(1);
            					break;
            				}
            				clearDirectionFlag(1);
            				break;
            			case 2:
            				setFrame(12);
            				player.setFrame(35);
            				player.setPosition(centerX(), centerY());
            				break;
            			case 5:
            				setRow(0);
            				player.timer = 1024;
            				player.moveTo(131072, 204);
            				player.setFrame(player.lookupCurrentPhase());
            				player.setPosition(centerX(), centerY());
            				setParamFlag(1073741824);
            				break;
            			case 7:
            				tryBeginAction();
            				setParamFlag(1073741824);
            				// && binds tighter than ||, so this needs neither flag 1 nor flag 2,
            				// plus either flag 4 or a target to the left of this object.
            				if (!hasParamFlag(1) && !hasParamFlag(2) && (hasParamFlag(4) || target != null && target.posX < posX)) {
            					setActive(true);
            					player.setActive(true);
            				}
            				setRow(8);
            				if (target != null) {
            					target.setParamFlag(Integer.MIN_VALUE);
            				}
            				break;
            			case 8:
            				tryBeginAction();
            				setRow(0);
            				// Without a target, the player also gets moveTo(131072, 204); with a
            				// target, it is refreshed instead.
            				if (target == null) {
            					player.setVelocity(this.params[7] << 8, this.params[8] << 8);
            					player.timer = 1024;
            					player.moveTo(131072, 204);
            					player.setFrame(21);
            					break;
            				}
            				player.setFrame(21);
            				player.clearVelocityYAndTimer();
            				player.setVelocity(this.params[7] << 8, this.params[8] << 8);
            				player.timer = 1024;
            				break;
            			default:
            				break;
            		}
            	}
            	break;
            case 16:
            	break;
            default:
            	return -1;
        }
        return 1;
    }

    /**
     * Returns -1 for commands it does not handle, 1 for handled ones, and 0 for events 14 and 15
     * of command 21.
     */
    private int handleKind21(final int command, int event){
    	switch(command){
         case -2:
         case -1:
         case 1:
         case 3:
        	 break;
         case 0:
        	 switch (phase) {
        	 	case 0:
        	 		if (player.flags2 == 131072 && overlapsWith(player) && player.bounds[1] > this.bounds[1]
        	 				&& (player.isFacingRight() && isFacingRight() || player.isFacingLeft() && isFacingLeft())) {
        	 			setRow(1);
        	 			tryBeginAction();
        	 			player.moveTo(300, 302);
        	 			player.clearVelocityYAndTimer();
        	 			player.setFrame(player.lookupCurrentPhase());
        	 			// Subtraction binds before the shift, so this is x plus half the width.
        	 			// Bounds of 0 and 20 give x + 10; the negative width from case 8 gives x -
        	 			// 10.
        	 			player.setX(posX + (this.bounds[2] - this.bounds[0] >> 1));
        	 		}
        	 		return 1;
        	 	case 1:
        	 		if (!isHeroStuck()) {
        	 			if (hasParamFlag(1)) {
        	 				GameCanvas child;
        	 				// The child at index 0 is reused unless it has flag 1048576.
        	 				// Otherwise, or if there is no child, a new one is spawned 40 units
        	 				// above the top edge.
        	 				if ((child = player.findChild(0)) != null) {
        	 					if (!child.hasDirectionFlag(1048576)) {
        	 						child.setPosition(posX, this.bounds[1] - 40);
        	 						child.setFlag4194304IfIdle();
        	 					} else {
        	 						player.spawnChild(posX, this.bounds[1] - 40, 2, 0);
        	 					}
        	 				} else {
        	 					player.spawnChild(posX, this.bounds[1] - 40, 2, 0);
        	 				}
        	 			}
        	 			if (facingLeft) {
        	 				player.velocityY = -1280;
        	 				player.setRow(303);
        	 				player.setFrame(player.lookupCurrentPhase());
        	 				// Going up ends once the player's top edge passes this object's top
        	 				// edge. Going down ends once the player's centre reaches this object's
        	 				// bottom edge. Until then, prepareEvent runs each tick.
        	 				if (player.bounds[1] < this.bounds[1]) {
        	 					setRow(0);
        	 					player.moveTo(0, 17);
        	 				} else {
        	 					tryBeginAction();
        	 				}
        	 			} else if (isGameOver) {
        	 				player.velocityY = 1280;
        	 				player.setRow(303);
        	 				player.setFrame(player.lookupCurrentPhase());
        	 				if (player.centerY() >= this.bounds[3]) {
        	 					setRow(0);
        	 					player.moveTo(131072, 204);
        	 				} else {
        	 					tryBeginAction();
        	 				}
        	 			} else {
        	 				tryBeginAction();
        	 				player.clearMotion();
        	 				player.setRow(302);
        	 				player.setFrame(player.lookupCurrentPhase());
        	 			}
        	 		}
        	 		return 1;
        	 	default:
        	 		return 1;
        	 }
         case 8:{
      	        	   this.bounds[0] = 0;
      	        	   this.bounds[1] = 0;
      	        	   // The width is 20 to one side or the other depending on hasFlagSet(1), and
      	        	   // the height comes from params[6].
      	        	   this.bounds[2] = 0 + (hasDirectionFlag(1)?-20:20);
      	        	   this.bounds[3] = 0 + this.params[6];
      	        	break;
         }
         case 21:{
        	  switch(event){
  		 	 	case 14:
  		 	 	case 15:{
  		 	 		  // Events 14 and 15 return 0 whether or not eventTimer has run out, while
  		 	 		  // other events return 1.
  		 	 		  if(cooldown <= 0)
  		 	 		  {
	            	 		   player.setupLevel();
	            	 		   if( isHeroStuck() ) return 0;
	          		 	 	   player.moveTo( 300 ,	302 );
                     		   player.clearVelocityYAndTimer();
                     		   player.setFrame(player.lookupCurrentPhase());
                     		   player.setX(posX + (this.bounds[2] - this.bounds[0] >> 1));
                     	} return 0;
                     }
  		 	 	default:
    		             return 1;
      		    }
     			   }
       default:
           return -1;
        }
    return 1;
    }

    /**
     * Returns 1 when the command is handled and -1 for any other command.
     */
    private int handleKind30(final int command)
    {
        switch (command) {
            case -4:
            	addOffsetEntry(kind, 1, 1);
            	break;
            case -2:
            case -1:
                setFrame(this.params[3]);
                // A negative params[8] skips the lookup and leaves targets[0] as it was.
                if (this.params[8] >= 0) {
                    targets[0] = findById(this.params[8]);
                }
                break;
            case 0:
            	switch (phase) {
            		case 0: {
                	GameCanvas target = targets[0];
                	int[] path;
                	// clamp the player's landing point to this object's vertical span
                	if (player.flags2 == 131072 && player.velocityY > 0 && player.posY - player.targetY > bounds[3] - bounds[1]
                			&& (path = resolveOverlap(player)) != null) {
                		// The fall this tick was larger than this object's height, so without
                		// clamping the player could pass through it in one step. commit puts the
                		// player one unit above the clamped point.
                		path[1] = clamp(path[1], bounds[1], bounds[3]);
                		player.setY(path[1] - 1);
                	}
                	if(overlapsWith(player)){
                		// The three tests are joined with bitwise | on 0/1 values, so every test
                		// is evaluated each tick and any one being true starts the launch.
                		if(((!hasParamFlag(Integer.MIN_VALUE)
                            && player.phase >= 200 && player.phase <= 209
                            && player.bounds[3] < bounds[3] ? 1 : 0)
                            | (hasParamFlag(2) && player.posY < centerY() ? 1 : 0)
                            | (player.subFrame <= 1 && player.phase == 0 && player.getDirtyMask() == 4 ? 1 : 0)) != 0){
                			setParamFlag(268435456);
                			setRow(1);
                            setParamFlag(Integer.MIN_VALUE);
                            if(player.velocityX != 0) {
                            	// Only the size of the player's horizontal speed is stored. If the
                            	// player is standing still, the value from an earlier launch is
                            	// kept and reused in the velocity set below.
                            	counters[0] = player.velocityX > 0 ? player.velocityX : -player.velocityX;
                            }
                            tryBeginAction();
                            player.moveTo(196608,304);
                            if(!isFlagSet(16)){
                            	player.setFrame(4);
                            	player.clearVelocityAndFrame();
                            }
                            player.clearMotion();
                		}
                	}else{
                		clearParamFlag(Integer.MIN_VALUE);
                	}
                	// The launch waits until the player's frame 4 reaches its last frame. With
                	// flag 16 set, frame 4 was never assigned, so the launch fires at once.
                	if(hasParamFlag(268435456) && (player.getDispX() == 4 && player.isLastFrame() || isFlagSet(16))){
                		// Params are shifted left 8 bits, which multiplies them by 256. A param of
                		// 5 gives 1280, the same size as the vertical speeds set in updateAi.
                		int speedX = this.params[6] << 8;
                        int speedY = this.params[7] << 8;
                        player.moveTo(131072,201);
                        player.setParamFlag(536870912);
                        setTargetFrame();
                        if(hasParamFlag(1)){
                            player.setVelocity(speedX,speedY);
                        } else {
                            // Without flag 1 the stored speed is added to the scaled param. For
                            // example, counters[0] of 512 with params[6] of 3 gives 512 + 768 =
                            // 1280.
                            player.setVelocity(counters[0] + speedX,speedY);
                        }
                		clearParamFlag(1073741824);
                		clearParamFlag(268435456);
                	}
                	// A visible target whose bottom edge is above this object's bottom edge is
                	// launched too, using the same scaled params.
                	if(target != null && overlapsWith(target) && target.bounds[3] < bounds[3]){
	          			setRow(1);
            			int speedX = this.params[6] << 8;
	          			int speedY = this.params[7] << 8;
	          			if(hasParamFlag(1)){
	                      player.setVelocity(speedX,speedY);
	                    } else {
	                      target.setVelocity(target.velocityX + speedX,speedY);
	                    }
                	}
                	break;
            		}
            		// This is the same trigger as state 0, but without the stateTime test, the
            		// landing clamp or the target launch.
            		case 1: {
                    if (!overlapsWith(player)) {
                        clearParamFlag(Integer.MIN_VALUE);
                    }
                    if (overlapsWith(player) && ((!hasParamFlag(Integer.MIN_VALUE)
                            && player.phase >= 200 && player.phase <= 209
                            && player.bounds[3] < bounds[3] ? 1 : 0)
                            | (hasParamFlag(2) && player.posY < centerY() ? 1 : 0)) != 0) {
                    	    setParamFlag(268435456);
                    		setRow(1);
                    		setParamFlag(Integer.MIN_VALUE);
                    		if(player.velocityX != 0) {
                    			counters[0] = player.velocityX > 0 ? player.velocityX : -player.velocityX;
                    		}
                    		tryBeginAction();
                    		player.moveTo(196608,304);
                            if(!isFlagSet(16)){
                            	player.setFrame(4);
                            	player.clearVelocityAndFrame();
                            }
                            player.clearMotion();
                    }
                    if (hasParamFlag(268435456) && (player.getDispX() == 4 && player.isLastFrame() || isFlagSet(16))) {
                    	int speedX = this.params[6] << 8;
                        int speedY = this.params[7] << 8;
                    	player.moveTo(131072,201);
                        player.setParamFlag(536870912);
                        setTargetFrame();
                        if (hasParamFlag(1)) {
                            player.setVelocity(speedX,speedY);
                        } else {
                            player.setVelocity(counters[0] + speedX,speedY);
                        }
                        clearParamFlag(1073741824);
                        clearParamFlag(268435456);
                    }
                    break;
            		}
            		default:
            			break;
            	}
                break;
            case 3:
                switch (phase) {
                    case 0:
                        setFrame(this.params[3]);
                        break;
                    case 1:
                        Resources.playSound(14);
                        playWithToken(this.params[3] + 1, 0);
                        setParamFlag(1073741824);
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

    /**
     * mapId 0 uses frame 72; every other mapId uses frame 5.
     */
    private static void setTargetFrame() {
    	if (player.kind == 0) {
    		player.setFrame(72);
    		return;
    	}
    	player.setFrame(5);
    }

    private static boolean isFullMode() {
    	if (player.flags2 == 262144) {
    		return true;
    	}
    	return false;
    }

    /**
     * Only a watcher with mapId 19 counts.
     */
    private static boolean hasHeroNear(GameCanvas other) {
    	if (activeRef != null && activeRef.kind == 19 && activeRef.overlapsWith(other)) {
    		return true;
    	}
    	return false;
    }

    /**
     * Only objects with flag 4 get this handling; all others go to handleDefault.
     */
    private int handleInput(final int command, int event, int param)
    {
        if (hasParamFlag(4))
        {
            switch (command)
            {
                case -2:
                case -1:
                    handleFall();
                    nextState = 210;
                    break;
                case 0:
                    moveWithCollision(true, true);
                    if (player.velocityX != 0)
                    {
                        // While the player moves, this speed is fixed at tuning[28] whatever the
                        // player's direction.
                        velocityX = tuning[28];
                    }
                    if (overlapsWith(player))
                    {
                        player.dispatch(2011);
                        setParamFlag(Integer.MIN_VALUE);
                        markLanded();
                        // Only a positive params[6] triggers an effect.
                        if (params[6] > 0)	Effects.trigger(params[6], 0);
                        break;
                    }
                    if (!hasParamFlag(1073741824))
                    {
                        // Unless flag 1073741824 is set, x is kept at least 80 past the player and
                        // no further than cameraX + mapWidth. The second clamp runs last, so it
                        // wins when both apply.
                        if (posX <= player.posX+80)
                        {
                            posX = player.posX+80;
                        }
                        if (posX >= offsetX + ScreenConfig.screenWidth)
                        {
                            posX = offsetX + ScreenConfig.screenWidth;
                        }
                    }
                    // A right-facing player that has passed this object is pushed back by half its
                    // horizontal speed. For example, a velocityX of 512 pushes it back 256.
                    if (player.isFacingRight() && posX < player.posX)
                    {
                        player.writeOffset(-(player.velocityX >> 1), 0);
                    }
                    // Until isDone, jumpSpeed is restored to the default every tick; after that
                    // the object stops.
                    if (!isAnimationDone())
                    {
                        timer = scrollOffset;
                        break;
                    }
                    clearMotion();
                    break;
                case 8:
                    // A fixed box 24 wide and 20 tall, sitting above the origin.
                    bounds[0] = -12;
                    bounds[1] = -20;
                    bounds[2] = 12;
                    bounds[3] = 0;
                    break;
                case 1010:
                    setParamFlag(1073741824);
                    break;
                default:
                    return -1;
            }
            return 1;
        }
        return handleDefault(command);
    }
}
