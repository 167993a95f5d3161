import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {

































	/**
	 * Per-action handler. It returns 1 when the action is handled and -1 for any unknown action
	 * code, including 2.
	 */
	private int handleKind56(int action) {
		switch (action) {
		case -4:
			addOffsetEntry(kind, 3, 1);
			break;
		case -2:
		case -1:
			counters[0] = params[8];
			break;
		case 0:
			if (targets[0] != null) {
				if (targets[0].phase == 317) {
					targets[0] = null;
				} else if (targets[0].phase == 211) {
					// A held target is released once its animFrame2 passes 30. Before that, but
					// after params[10], the player timer is set from scrollOffset.
					if (targets[0].subFrame > (3 * 10)) {
						targets[0] = null;
					} else if (targets[0].subFrame > params[5 + 5]) {
						player.timer = scrollOffset;
					}
				}
			}
			switch (phase) {
			case 0:
				if (hasParamFlag(64)) {
					setRow(5);
				} else if (overlapsWith(player) || rectIntersects(player.targetX, player.targetY, player.posX, player.posY, bounds)) {
					if (hasParamFlag(1)) {
						if (player.kind == 18) {
							setRow(1);
						} else {
							setRow(3);
						}
					} else {
						setRow(1);
					}
				}
				break;
			case 2:
				if (!hasParamFlag(1)) {
					setRow(5);
				}
				break;
			case 4:
				if ((overlapsWith(player) || rectIntersects(player.targetX, player.targetY, player.posX, player.posY, bounds))
						&& (!hasParamFlag(1))) {
					setRow(1);
				}
				if (subFrame > 20 / 2) {
					setRow(0);
				}
				break;
			case 5:
				if (!hasParamFlag(8)) {
					counters[1]++;

					if (counters[1] > params[5 + 7]) {
						// Step through the eight directions, wrapping around
						counters[0] += counters[2];

						if (counters[0] > 7) {
							counters[0] -= (2 * 4);
						} else if (counters[0] < 0) {
							counters[0] += (2 * 4);
						}

						// Bounce back when the direction leaves the allowed arc
						if (hasParamFlag(4)) {
							if (hasParamFlag(1 + 1)) {
								// The allowed arc runs from params[8] to params[9]; when params[8]
								// is greater, the arc wraps past direction 7. On leaving it, the
								// step is reversed and applied twice, undoing the step and moving
								// one step back. Example: arc 2..5, direction 5 with step +1 gives
								// 6, which is outside, so the step becomes -1 and the direction
								// becomes 4.
								if (((params[8] < params[9])
										&& ((counters[0] > params[9]) || (counters[0] < params[8])))
										|| ((params[8] > params[9])
												&& (counters[0] > params[9]) && (counters[0] < params[8]))) {
									counters[2] = -counters[2];
									counters[0] += counters[2];
									counters[0] += counters[2];
								}
							} else {
								if (((params[8] < params[9]) && (counters[0] > params[8])
										&& (counters[0] < params[9]))
										|| ((params[8] > params[9])
												&& ((counters[0] > params[8]) || (counters[0] < params[9])))) {
									counters[2] = -counters[2];
									counters[0] += counters[2];
									counters[0] += counters[2];
								}
							}
						}

						// Wrap again because the bounce can push the direction past 0 or 7 a
						// second time.
						if (counters[0] > 7) {
							counters[0] -= (2 * 4);
						} else if (counters[0] < 0) {
							counters[0] += (2 * 4);
						}

						// Each of the eight directions owns four frames, and this picks the third.
						// Example: direction 3 gives frame 14.
						setFrame(2 + (4 * counters[0]));

						counters[1] = 0;
					}
				}

				if (player.phase != 317) {
					if (overlapsWith(player) || rectIntersects(player.targetX, player.targetY, player.posX, player.posY, bounds)) {
						setRow(1);
					}
				} else {
					if (elapsed) {
						setRow(3);

						// Direction 0 points up and the values step clockwise. Diagonals use the
						// full speed on both axes, so they move faster than straight directions.
						// Example: params[6] = 3 gives 768 on each axis for direction 1.
						switch (counters[0]) {
						case 0:
							player.setVelocity(0, -(params[6] << 8));
							break;
						case 1:
							player.setVelocity(params[6] << 8, -(params[6] << 8));
							break;
						case 2:
							player.setVelocity((params[6] << 8), 0);
							break;
						case 3:
							player.setVelocity(params[6] << 8, (params[6] << 8));
							break;
						case 4:
							player.setVelocity(0, (params[6] << 8));
							break;
						case 5:
							player.setVelocity(-(params[6] << 8), (params[6] << 8));
							break;
						case 6:
							player.setVelocity(-(params[6] << 8), 0);
							break;
						case 7:
							player.setVelocity(-(params[6] << 8), -(params[6] << 8));
							break;
						default:
							break;
						}
					}
				}
				break;
			}

			if ((phase == 1) || (phase == 2)
					|| ((phase == 3) && (player.phase == 211) && (targets[0] != null))
					|| ((phase == 4) && (player.phase == 211) && (targets[0] != null))
				|| (phase == 5)) {
				// A negative value in params[13] or params[14] means there is no fixed camera
				// offset. The camera then follows the player, or looks ahead while key 8 is held.
				if ((params[13] < 0) || (params[14] < 0)) {
					if (hasParamFlag(8)) {
						// Look ahead in the facing direction
						switch (params[8]) {
						case 0:
							setCameraTarget(posX - SCREEN_CENTER_X, (posY - cameraY) - 80 - 20);
							break;
						case 1:
							setCameraTarget(posX - SCREEN_CENTER_X + 80, (posY - cameraY) - 80 - 20);
							break;
						case 2:
							setCameraTarget(posX - SCREEN_CENTER_X + 80, (posY - cameraY) - 20);
							break;
						case 3:
							setCameraTarget(posX - SCREEN_CENTER_X + 80, (posY - cameraY) + 80 - 20);
							break;
						case 4:
							setCameraTarget(posX - SCREEN_CENTER_X, (posY - cameraY) + 80 - 20);
							break;
						case 5:
							setCameraTarget(posX - SCREEN_CENTER_X - 80, (posY - cameraY) + 80 - 20);
							break;
						case 6:
							setCameraTarget(posX - SCREEN_CENTER_X - 80, (posY - cameraY) - 20);
							break;
						case 7:
							setCameraTarget(posX - SCREEN_CENTER_X - 80, (posY - cameraY) - 80 - 20);
							break;
						}
					} else {
						setCameraTarget(player.posX - SCREEN_CENTER_X, player.posY - cameraY);
					}
				} else {
					setCameraTarget(posX - params[13], posY - params[14]);
				}
			}

			flushPendingKey();
			break;
		case 1:
			if (animation != null) {
				animation.speed = params[10 + 1];
			}

			updateHeroState();
			break;
		case 3:
			switch (phase) {
			case 0:
				setFrame(4 * counters[0]);
				nextState = (2 * 5) * 7;
				break;
			case 1:
				if (hasParamFlag(64)) {
					playWithToken(getDispX() - 1, 2);
				} else {
					playWithToken(getDispX() + 1, 2);
				}

				if (hasParamFlag(1)) {
					tryBeginAction();
					player.moveTo(196608, 317);
					player.velocityX = params[6] << 8;
					player.velocityY = params[7] << 8;
					player.setPosition(posX, posY);
					if (player.kind == 18) {
						player.setFrame(45);
					} else {
						player.setFrame(112 + directionOf(player.velocityX, player.velocityY));
					}
					player.clearVelocityYAndTimer();
					player.setTimer(1);
				} else {
					tryBeginAction();
					player.moveTo(196608, 317);
					player.setPosition(posX, posY);
					player.setFrame(45);
					player.clearVelocityYAndTimer();
					player.setTimer(1);
				}
				break;
			case 2:
				if (hasParamFlag(1)) {
					playWithToken(getDispX() + 1, 3);
				} else {
					setFrame(getDispX() + 1);
				}
				if (player.kind == 18) {
					player.setFrame(47);
				}
				break;
			case 3:
				playWithToken(4*counters[0] + 3, 4);
				
				if (hasParamFlag(1)) {
					if (player.kind == 18) {
						targets[0] = player;
						player.moveTo(131072, 211);

						if (hasParamFlag(32)) {
							player.setParamFlag(268435456);
						}

						player.velocityX = params[6] << 8;
						player.velocityY = params[7] << 8;
						player.setTimer(1);
						if (player.kind == 18) {
							player.setFrame(21);
						} else {
							player.setFrame(64 + directionOf(player.velocityX, player.velocityY));
						}
						if (isFull()) {
							Resources.playSound(19);
						}
					} else {
						tryBeginAction();
						player.moveTo(196608, 317);
						player.velocityX = params[6] << 8;
						player.velocityY = params[7] << 8;
						player.setPosition(posX, posY);
						if (player.kind == 18) {
							player.setFrame(45);
						} else {
							player.setFrame(112 + directionOf(player.velocityX, player.velocityY));
						}
						player.clearVelocityYAndTimer();
						player.setTimer(1);
					}
				} else {
					targets[0] = player;
					player.moveTo(131072, 211);

					if (hasParamFlag(32)) {
						player.setParamFlag(268435456);
					}

					player.velocityX = params[6] << 8;
					player.velocityY = params[7] << 8;

					player.setTimer(1);

					if (player.kind == 18) {
						player.setFrame(21);
					} else {
						player.setFrame(64 + directionOf(player.velocityX, player.velocityY));
					}

					if (isFull()) {
						Resources.playSound(19);
					}
				}
				break;
			case 4:
				setFrame(4 * counters[0]);
				if (hasParamFlag(1) && (player.kind == 0)) {
					nextState = 211;
					targets[0] = player;
					player.moveTo(131072, 211);

					if (hasParamFlag(32)) {
						player.setParamFlag(268435456);
					}

					player.velocityX = params[6] << 8;
					player.velocityY = params[7] << 8;

					player.setTimer(1);

					if (player.kind == 18) {
						player.setFrame(21);
					} else {
						player.setFrame(64 + directionOf(player.velocityX, player.velocityY));
					}

					if (isFull()) {
						Resources.playSound(19);
					}
				}
				break;
			case 5:
				// Choose the turning direction and step size
				counters[1] = 0;

				// Key 2 selects the positive turning direction, and key 16 doubles the step size.
				if (hasParamFlag(1 + 1)) {
					if (hasParamFlag(16)) {
						counters[2] = 2;
					} else {
						counters[2] = 1;
					}
				} else {
					if (hasParamFlag(16)) {
						counters[2] = -2;
					} else {
						counters[2] = -1;
					}
				}
				break;
			}
			break;
		default:
			return -1;
		}

		return 1;
	}

	private int handleKind57(int action) {
		switch (action) {
		case -4:
			addOffsetEntry(kind, 0, 2);
			setKindFlag(kind, 4);
			setKindDepth(kind, 62);
			break;
		case -2:
			// Clearing the slots here then falls through to the shared reset in case -1.
			for (int i=0; i<targets.length; i++) {
				targets[i] = null;
			}
			// falls through
		case -1:
			nextState = params[6];

			if (hasParamFlag(2)) {
				clearVelocityAndFrame();
			}

			break;
		case 0:
			// Targets on each side add their getTableA() weight, except hurt ones: a non-player
			// moving upward, or the player in a fleeing phase. A target exactly at posX counts for
			// neither side and only gets a cooldown.
			int leftWeight = 0;
			int rightWeight = 0;
			Sprite animationData = getAnimationData();
			int frameIdx = getAnimationData().getFrameId(animation.mode, animation.level);
			animationData.getBounds(frameIdx, null, 0, -1);
			GameCanvas leftmost = null;
			GameCanvas rightmost = null;

			for (int i = 0; i < targets.length; i++) {
				if (targets[i] != null) {
					boolean hurt = ((targets[i] != player) && (targets[i].velocityY < 0))
							|| ((targets[i] == player) && targets[i].isFleeingFrom(player.phase));
					if (targets[i].posX < posX) {
						if (!hurt) {
							leftWeight += targets[i].getSpeed();
						}
						if ((leftmost == null) || (leftmost.posX > targets[i].posX)) {
							leftmost = targets[i];
						}
					} else if (targets[i].posX > posX) {
						if (!hurt) {
							rightWeight += targets[i].getSpeed();
						}
						if ((rightmost == null) || (rightmost.posX < targets[i].posX)) {
							rightmost = targets[i];
						}
					} else {
						targets[i].setCounter17(10);
					}
				}
			}

			// This stays true only when the tilt frame did not change this tick. A launch below
			// needs it to be true.
			boolean alreadyScheduledCheck = true;

			// Tilt toward the heavier side, or back toward the middle frame when balanced
			if (rightWeight > leftWeight) {
				if (getDispX() > 4) {
					setFrame(getDispX() - 1);
					alreadyScheduledCheck = false;
				}
			} else if (leftWeight > rightWeight) {
				if (getDispX() < 8) {
					setFrame(getDispX() + 1);
					alreadyScheduledCheck = false;
				}
			} else {
				if (getDispX() != 6) {
					setFrame(getDispX() + ((getDispX() > 6) ? -1 : 1));
					alreadyScheduledCheck = false;
				}
			}

			boolean align;
			int dir;
			switch (phase) {
			case (0):
				// This records whether the player was owned before the collision step, so a new
				// ownership gained during this tick can be detected.
				align = player.getLinkedA() == this;
				this.moveAndCollide(player);
				if (player.getLinkedA() == this) {
					if (!align) {
						gameOver = true;
					}
					if (hasParamFlag(8)) {
						// A launch needs the player in the outer third of the bounds on the side
						// chosen by key 8. Example: bounds 0..300 means posX below 100 with key 8,
						// or above 200 without it.
						if (player.posX < bounds[0] + ((bounds[2] - bounds[0])/3)
								&& alreadyScheduledCheck
								&& align ) {
							dir = 1;
						} else {
							gameOver = true;
							dir = 0;
						}
					} else {
						if (player.posX > bounds[2] - ((bounds[2] - bounds[0])/3)
								&& alreadyScheduledCheck
								&& align) {
							dir = 1;
						} else {
							gameOver = true;
							dir = 0;
						}
					}
					if ((hasParamFlag(Integer.MIN_VALUE)==false)
						&& (dir == 1)) {
						GameCanvas child = player.findChild(0);
						if (child != null) {
							if (child.hasDirectionFlag(0x100000)) {
								player.spawnChild(
										player.centerX(),
									player.bounds[1] - 40,
									8,
									0);
							} else {
								child.setPosition(player.centerX(),
									(player.bounds[1] - 40));
								child.setFlag4194304IfIdle();
							}
						} else {
							player.spawnChild(player.centerX(),
									player.bounds[1] - 40,
									8,
									0);
						}
					}
					if (hasParamFlag(Integer.MIN_VALUE)) {
						tryBeginAction();
						player.moveTo(0, 0);
					}
				}
				// When fully tilted toward the heavier side, the outermost target on the light
				// side is thrown with an upward velocity and removed from every slot. Targets on
				// the heavy side get a short cooldown.
				if (getDispX() == 4 && rightmost != null && rightWeight > leftWeight) {
					if (leftmost != null) {
						leftmost.handleEvent(2016, -(params[7] << 8), 0, 0, this);
						if (leftmost.kind == 55) {
							Resources.playSound(32);
						}
						leftmost.setCounter17(20);

						if (leftmost == player) {
							// If the thrown target is the player, its slot link to this sprite and
							// this sprite's sign-bit flag are both cleared, so that neither side
							// keeps a stale reference.
							leftmost.targets[0 + getTableB(player.kind, 3)] = null;
							clearParamFlag(Integer.MIN_VALUE);
						}
						for (int i = 0; i < targets.length; i++) {

							if (targets[i] == leftmost) {
								targets[i] = null;
							}
						}
					}

					for (int i = 0; i < targets.length; i++) {
						if ((targets[i] != null) && (targets[i].posX >= posX)) {
							targets[i].setCounter17(10);

							if (targets[i] == player) {
								if (leftmost != null) {
									setParamFlag(Integer.MIN_VALUE);
								}
							}
						}
					}
				} else if (getDispX() == 8 && leftmost != null && leftWeight > rightWeight) {
					if (rightmost != null) {
						rightmost.handleEvent(2016, -(params[7] << 8), 0, 0, this);
						if (rightmost.kind == 55) {
							Resources.playSound(32);
						}
						rightmost.setCounter17(20);

						if (rightmost == player) {
							rightmost.targets[0 + getTableB(player.kind, 3)] = null;
							clearParamFlag(Integer.MIN_VALUE);
						}
						for (int i = 0; i < targets.length; i++) {
							if (targets[i] == rightmost) {
								targets[i] = null;
							}
						}
					}

					for (int i = 0; i < targets.length; i++) {
						if ((targets[i] != null) && (targets[i].posX < posX)) {
							targets[i].setCounter17(10);

							if (targets[i] == player) {
								if (rightmost != null) {
									setParamFlag(Integer.MIN_VALUE);
								}
							}
						}
					}
				}
				if (hasParamFlag(2)) {
					pushPlayer(false, false);

					if ((intersects(bounds, player.buildCells(1)))
							&& ((player.phase == 3) || (player.phase == 29))) {
						setRow(2);
						// 3840 is 15 << 8, the same scale as the params shifted by 8 elsewhere.
						int x = (player.isFacingRight()) ? 3840
								: -3840;
						velocityX = x;
						player.clearVelocityYAndTimer();
					}
				}
				break;
			case (2):
				// This tests the point one pixel below the bottom edge of the bounds. Phase 2
				// leaves when that point is not an edge, and phase 3 settles back to phase 0 when
				// it is.
				if (!isSolidCell(posX, bounds[3] + 1)) {
					setRow(3);
				}
				break;
			case (3):
				if (isSolidCell(posX, bounds[3] + 1)) {
					clearVelocityYAndTimer();
					setY(targetY);
					clearVelocityAndFrame();
					setRow(0);
				}
				break;
			case (1):
				moveAndCollide(player);
				break;
			}

			flushPendingKey();
			break;
		case 3:
			switch (phase) {
			case (2):
				clearParamFlag(2);
				break;
			case (3):
				timer = scrollOffset;
				break;
			}
			break;
		default:
			return -1;
		}
		return 1;
	}

	/**
	 * This tests contact using the current frame's bounds moved to the sprite position. The slope
	 * of those bounds also steers a player in phase 1 along the surface at speed 2304.
	 */
	private void moveAndCollide(GameCanvas other) {

		Sprite animationData = getAnimationData();
		int frameIdx = getAnimationData().getFrameId(animation.mode, animation.level);
		int[] arr = animationData.getBounds(frameIdx, null, 0, -1);
		int left = arr[0];
		int top = arr[1];
		int right = arr[2];
		int bottom = arr[3];
		int slope = GameCanvas.angleBetween(left, top, right, bottom);
		moveWithCollision(left + posX, top + posY, right + posX, bottom + posY, slope, other);

		if (getLinkedB() == other) {
			if (other == player) {
				switch (player.phase) {
				case 1:
					int[] step = scaleByAngle(
							other.isFacingRight() ? 2304 : -2304, slope);
					other.setVelocity(step[0], step[1]);
					break;
				}
			}
		}

		// This only applies when the other sprite's slot for its kind points back to this sprite.
		if ((other.targets[0 + getTableB(other.kind, 3)]) == this) {
			other.moveWithCollision(!(flashing == true),
					true);
		}
	}
	
}
