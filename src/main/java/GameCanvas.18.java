import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布类
 */
final class GameCanvas extends Canvas
				implements Updatable
				, Drawable
				, ScreenConfig
				, Drawable2
				, Controllable
				, Runnable {

    
    

    
    
    
    

    

    /**
     * 按子类型处理机关动作: 0=更新, 1=绘制, 3=触发, 8=设定边界框, -1=销毁, -4=清除记录
     */
    private int handleKind22(int action, int arg1, int arg2) {
        // Actions -4 and -5 skip the subtype handlers and go to the shared switch, where -5
        // returns -1. Subtypes 2, 3, 4 and 6 always return inside this block. Other subtypes fall
        // through to the shared handling.
        if (action != -4 && action != -5) {
            switch (this.params[8]) {
                case 2: {
                    boolean facingLeft;
                    // The line runs from the top of one side to the bottom of the other, and
                    // facing decides which side is high.
                    int startX = (facingLeft = isFacingLeft()) ? this.bounds[0] : this.bounds[2];
                    int startY = this.bounds[1];
                    int endX = facingLeft ? this.bounds[2] : this.bounds[0];
                    int endY = this.bounds[3];
                    switch (action) {
                        case -1: {
                            this.setDirectionFlag(1073741824);
                            break;
                        }
                        case 0:
                            switch (this.phase) {
                                case 0:
                                    // Waits until action_type passes 5. It then grabs the hero
                                    // only when the vertical probe from the hero's anchor down to
                                    // 5 pixels below its top edge crosses the line. Only a result
                                    // of exactly 1 counts.
                                    if (player.flags2 == 0x20000 && this.subFrame > 5
                                            && Resources.sweep(startX, startY, endX, endY, player.posX,
                                                    player.targetY + (player.bounds[1] - player.posY),
                                                    player.posX, player.bounds[1] + 5) == 1) {
                                        this.setRow(1);
                                    }
                                    break;
                                case 1: {
                                    if (!inRange(player.posX, startX, endX)) {
                                        this.setRow(0);
                                        if (player.flags2 == 0x30000) {
                                            player.moveTo(0x20000, 204);
                                        }
                                        break;
                                    }
                                    // With none of the three input states set, the hero stays put.
                                    // The cue sound plays when the low four bits of action_type
                                    // equal 1, once in every 16 values.
                                    if (!blockedLeft && !boostLeft && !altHeld) {
                                        // 站立不动 - 播放提示音
                                        if ((this.subFrame & 0xF) == 1) {
                                            Resources.playSound(31);
                                        }
                                        break;
                                    }
                                    // The grab point is computed the same way here and in the draw
                                    // and trigger paths, so the drawn line meets the hero.
                                    int[] cells = player.fillCells(keyMap, 1);
                                    int targetX = centerXOf(cells);
                                    int targetY = centerYOf(cells);
                                    player.moveTo(0x20000, 201);
                                    player.shiftX(targetX, player.posX);
                                    player.shiftY(targetY, player.posY);
                                    this.setRow(0);
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            Resources.graphics.setColor(-6985689);
                            switch (this.phase) {
                                case 0: {
                                    Sprite spr = Resources.spriteTable[27];
                                    // Coordinates are shifted left by 8 for drawSpriteLine, e.g.
                                    // 100 becomes 25600.
                                    this.drawSpriteLine(spr, 4, 0, startX << 8, startY << 8, endX << 8, endY << 8, 8, 8);
                                    break;
                                }
                                case 1: {
                                    int[] cells = player.fillCells(keyMap, 1);
                                    int targetX = centerXOf(cells);
                                    int targetY = centerYOf(cells);
                                    Sprite spr = Resources.spriteTable[27];
                                    // Drawn as two segments meeting at the grab point, so the line
                                    // bends under the hero.
                                    this.drawSpriteLine(spr, 4, 0, startX << 8, startY << 8, targetX << 8, targetY << 8, 8, 8);
                                    spr = Resources.spriteTable[27];
                                    this.drawSpriteLine(spr, 4, 0, targetX << 8, targetY << 8, endX << 8, endY << 8, 8, 8);
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (this.phase) {
                                case 1: {
                                    player.dropCurrent();
                                    player.moveTo(0x30000, 310);
                                    player.setFrame(player.lookupCurrentPhase());
                                    int[] cells = player.fillCells(keyMap, 1);
                                    int targetX = centerXOf(cells);
                                    int targetY = centerYOf(cells);
                                    player.shiftX(Resources.hitX, targetX);
                                    player.shiftY(Resources.hitY + 30, targetY);
                                    // Gravity for the launch arc. Flag 1 halves it from 3072 to
                                    // 1536.
                                    int gravity = 3072;
                                    if (this.hasParamFlag(1)) {
                                        gravity = 1536;
                                    }
                                    // 计算抛物线速度: [0]=vx, [1]=vy
                                    int[] velocity = rotateVector(gravity, startX, startY, endX, endY);
                                    player.clearMotion();
                                    player.setVelocity(velocity[0], velocity[1]);
                                    gameOver3 = true;
                                    // Facing left sets direction 1; otherwise flag bit 1 is set
                                    // instead.
                                    if (this.isFacingLeft()) {
                                        player.clearDirectionFlag(1);
                                        break;
                                    }
                                    player.setDirectionFlag(1);
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        case 8:
                            // Bounds are built from (0,0) using width params[6] and height
                            // params[7]. When reversed they mirror to the left, e.g. width 60
                            // gives [-60, 0, 0, height].
                            this.bounds[0] = 0;
                            this.bounds[1] = 0;
                            this.bounds[2] = this.params[6];
                            this.bounds[3] = this.params[7];
                            if (this.isFacingRight()) {
                                this.bounds[0] = -this.params[6];
                                this.bounds[2] = 0;
                            }
                            break;
                        default:
                            // Handled actions return 1 and unknown ones return -1.
                            return -1;
                    }
                    return 1;
                }
                case 3: {
                    boolean facingLeft;
                    int startX = (facingLeft = isFacingLeft()) ? this.bounds[0] : this.bounds[2];
                    int startY = this.bounds[1];
                    int endX = facingLeft ? this.bounds[2] : this.bounds[0];
                    int endY = this.bounds[3];
                    switch (action) {
                        case -1: {
                            this.setDirectionFlag(1073741824);
                            break;
                        }
                        case 0:
                            switch (this.phase) {
                                case 0:
                                    // Same grab test as subtype 2, but after action_type passes 2
                                    // and with the probe reaching 15 pixels below the hero's top.
                                    if (player.flags2 == 0x20000 && this.subFrame > 2
                                            && Resources.sweep(startX, startY, endX, endY, player.posX,
                                                    player.targetY + (player.bounds[1] - player.posY),
                                                    player.posX, player.bounds[1] + 15) == 1) {
                                        this.setRow(1);
                                    }
                                    break;
                                case 1: {
                                    // Fleeing and holding both use a flat arc (start and end at
                                    // startY) with gravity 1280. Fleeing flips the horizontal
                                    // speed and sets flag bit 1; holding keeps it and sets
                                    // direction 1. Otherwise the hero hangs still on frame 99.
                                    if (actionA) {
                                        int[] velocity = rotateVector(1280, startX, startY, endX, startY);
                                        player.setVelocity(-velocity[0], velocity[1]);
                                        player.setFrame(100);
                                        player.setDirectionFlag(1);
                                    } else if (upHeld) {
                                        int[] velocity = rotateVector(1280, startX, startY, endX, startY);
                                        player.setVelocity(velocity[0], velocity[1]);
                                        player.setFrame(100);
                                        player.clearDirectionFlag(1);
                                    } else {
                                        player.clearMotion();
                                        player.setFrame(99);
                                    }
                                    // The hero stays attached only while inside the horizontal
                                    // span and not in phase 14. Otherwise the line resets, and a
                                    // hero in state 0x30000 or phase 14 returns to 0x20000.
                                    if (inRange(player.posX, startX, endX) && player.phase != 14) {
                                        break;
                                    }
                                    this.setRow(0);
                                    if (player.flags2 != 0x30000 && player.phase != 14) {
                                        break;
                                    }
                                    player.moveTo(0x20000, 204);
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            switch (this.phase) {
                                case 0: {
                                    Sprite spr = Resources.spriteTable[27];
                                    // This subtype is drawn level at startY rather than sloped.
                                    this.drawSpriteLine(spr, 4, 0, startX << 8, startY << 8, endX << 8, startY << 8, 8, 8);
                                    break;
                                }
                                case 1: {
                                    int[] cells = player.fillCells(keyMap, 1);
                                    int targetX = centerXOf(cells);
                                    int targetY = centerYOf(cells);
                                    // 分三段绘制, 中间一段水平
                                    Sprite spr = Resources.spriteTable[27];
                                    // Three segments: down to 15 pixels left of the grab point, a
                                    // flat 30-pixel piece under it, then back up to the far end at
                                    // startY.
                                    this.drawSpriteLine(spr, 4, 0, startX << 8, startY << 8, (targetX - 15) << 8, targetY << 8, 8, 8);
                                    spr = Resources.spriteTable[27];
                                    this.drawSpriteLine(spr, 4, 0, (targetX - 15) << 8, targetY << 8, (targetX + 15) << 8,
                                            targetY << 8, 8, 8);
                                    spr = Resources.spriteTable[27];
                                    this.drawSpriteLine(spr, 4, 0, (targetX + 15) << 8, targetY << 8, endX << 8, startY << 8, 8, 8);
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (this.phase) {
                                case 1: {
                                    player.dropCurrent();
                                    player.moveTo(0x30000, 313);
                                    player.setFrame(player.lookupCurrentPhase());
                                    int[] cells = player.fillCells(keyMap, 1);
                                    int targetX = centerXOf(cells);
                                    int targetY = centerYOf(cells);
                                    player.shiftX(Resources.hitX, targetX);
                                    // The hero hangs 15 below the spawn point here, against 30 in
                                    // subtype 2.
                                    player.shiftY(Resources.hitY + 15, targetY);
                                    player.clearMotion();
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        case 8:
                            this.bounds[0] = 0;
                            this.bounds[1] = 0;
                            this.bounds[2] = this.params[6];
                            this.bounds[3] = this.params[7];
                            if (this.isFacingRight()) {
                                this.bounds[0] = -this.params[6];
                                this.bounds[2] = 0;
                            }
                            break;
                        default:
                            return -1;
                    }
                    return 1;
                }
                case 4: {
                    switch (action) {
                        case -1: {
                            this.setDirectionFlag(1073741824);
                            break;
                        }
                        case 0:
                            switch (this.phase) {
                                case 0: {
                                    // Stays in phase 0 unless the hero overlaps (through hasTarget
                                    // or both bound checks) and its posY is past two thirds of the
                                    // height. For example, posY 100 and height 90 need a hero posY
                                    // above 160.
                                    if (!this.overlapsWith(player) && (!isBetween(player.centerX(), this.bounds[0], this.bounds[2])
                                            || !isBetween(player.centerY(), this.bounds[1], this.bounds[3]))
                                            || player.posY <= this.posY + (this.params[7] << 1) / 3) {
                                        break;
                                    }
                                    this.setRow(1);
                                    break;
                                }
                                case 1:
                                    // Once the hero is idle, it is released with a horizontal
                                    // speed of 1280 whose sign follows this object's facing.
                                    if (player.isAnimationDone()) {
                                        this.setRow(0);
                                        player.moveTo(0x20000, 201);
                                        if (this.isFacingLeft()) {
                                            player.clearDirectionFlag(1);
                                            player.velocityX = 1280;
                                        } else {
                                            player.setDirectionFlag(1);
                                            player.velocityX = -1280;
                                        }
                                    }
                                    break;
                                case 2:
                                    // Phase 2 returns to phase 0 after action_type exceeds 50.
                                    if (this.subFrame > 50) {
                                        this.setRow(0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            break;
                        case 3:
                            switch (this.phase) {
                                case 1: {
                                    player.moveTo(0x30000, 315);
                                    // Narrow objects (width 20 or less) and tall ones (height over
                                    // 300) pick different frames and rise rates.
                                    if (this.params[6] <= 20) {
                                        player.setFrame(this.params[7] > 300 ? 145 : 144);
                                    } else {
                                        player.setFrame(this.params[7] > 300 ? 108 : 107);
                                    }
                                    player.setX(this.centerX());
                                    player.clearMotion();
                                    player.setAnimFrameFacing(0);
                                    player.setTimer(0);
                                    if (this.params[6] <= 20) {
                                        // The upward speed is the distance divided by 6, 48 or 27
                                        // and then shifted left 8, so a hero 240 below at divisor
                                        // 6 gets -10240. The division truncates first, so a
                                        // distance under the divisor gives 0.
                                        player.velocityY = -((player.posY - this.posY) / 6 << 8);
                                        break;
                                    }
                                    if (this.params[7] > 300) {
                                        player.velocityY = -((player.posY - this.posY) / 48 << 8);
                                        break;
                                    }
                                    player.velocityY = -((player.posY - this.posY) / 27 << 8);
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        case 8:
                            this.bounds[0] = 0;
                            this.bounds[1] = 0;
                            this.bounds[2] = this.params[6];
                            this.bounds[3] = this.params[7];
                            if (this.isFacingRight()) {
                                this.bounds[0] = -this.params[6];
                                this.bounds[2] = 0;
                            }
                            break;
                        default:
                            return -1;
                    }
                    return 1;
                }
                case 6:
                    switch (action) {
                        case 8:
                            this.bounds[0] = 0;
                            this.bounds[1] = 0;
                            this.bounds[2] = this.params[6];
                            // Height is extended by counters[1].
                            this.bounds[3] = this.params[7] + this.counters[1];
                            return 1;
                        default:
                            return -1;
                    }
                default:
                    break;
            }
        }
        switch (action) {
            case -4:
                // Clearing adds an offset entry under this object's record index.
                addOffsetEntry(this.kind, 2, 0);
                break;
            case -1: {
                // Subtype 1 sets frameTimer to 300 and all others to 302 before bit 30
                // (1073741824) is set.
                if (this.params[8] == 1) {
                    this.nextState = 300;
                } else {
                    this.nextState = 302;
                }
                this.setDirectionFlag(1073741824);
                break;
            }
            case 0:
                switch (this.params[8]) {
                    case 1: {
                        // A release needs both flag 2 and mask 512.
                        boolean release = this.hasParamFlag(2) && this.hasLivesFlag(512);
                        // Acts only while the hero overlaps and its posY is at least 10 below the
                        // top edge.
                        if (this.overlapsWith(player) && player.posY >= this.bounds[1] + 10) {
                            if (release) {
                                this.addDelayFlag(512);
                            } else if (player.phase != 21 && player.phase != 22
                                    && !player.isFleeingFrom(player.phase)) {
                                Resources.playSound(16);
                                // The splash sprite is skipped when flag 16 is set.
                                if (!this.hasParamFlag(16)) {
                                    this.obtainSprite(-2, player.posX, this.bounds[1], 15, 0, Resources.spriteTable[9]);
                                }
                                if (!this.hasParamFlag(2)) {
                                    // Without flag 2, the hero switches to phase 21 and is pinned
                                    // 25 below the top edge. Any owner is detached before the link
                                    // is cleared, so detach still reaches it.
                                    player.moveTo(0, 21);
                                    player.setY(this.bounds[1] + 25);
                                    if (player.getLinkedA() != null) {
                                        player.getLinkedA().setLinkedB(null);
                                        player.setLinkedA(null);
                                    }
                                } else {
                                    this.addDelayFlag(512);
                                }
                            } else if (!this.hasParamFlag(2) && !player.isFleeingFrom(player.phase)) {
                                player.setY(this.bounds[1] + 25);
                            }
                        }
                        break;
                    }
                    case 5: {
                        // Each particle covers a 40-pixel band of the region. The count is also
                        // capped by the particle array's capacity.
                        int count = !this.hasParamFlag(4) ? (this.bounds[3] - this.bounds[1]) / 40 : (this.bounds[2] - this.bounds[0]) / 40;
                        for (int n = 0; n < particles.length / 6 && n < count; n++) {
                            // Each particle is six ints. [4] is a speed added to [0] on every
                            // update and [5] is the tile frame; flag 4 decides which screen axis
                            // [0] is tested against.
                            particles[n * 6] += particles[n * 6 + 4];
                            if (this.hasParamFlag(4)) {
                                // Flag 8 reverses the flow. A particle respawns at the near screen
                                // edge once it passes the far edge or its speed points the wrong
                                // way, with a new band position, speed and frame.
                                if (!this.hasParamFlag(8) && (particles[n * 6] > offsetY + ScreenConfig.screenHeight || particles[n * 6 + 4] <= 0)
                                        || this.hasParamFlag(8) && (particles[n * 6] < offsetY || particles[n * 6 + 4] >= 0)) {
                                    particles[n * 6 + 1] = (!this.hasParamFlag(8) ? 0 : ScreenConfig.screenHeight) + offsetY;
                                    particles[n * 6] = Resources.randRange(this.bounds[0] + n * 40, this.bounds[0] + 40 * (n + 1)) + 30;
                                    particles[n * 6 + 4] = this.hasParamFlag(8) ? Resources.randRange(-20, -10) : Resources.randRange(10, 20);
                                    particles[n * 6 + 5] = Resources.randRange(15, 17);
                                }
                            } else if (!this.hasParamFlag(8) && (particles[n * 6] > offsetX + ScreenConfig.screenWidth || particles[n * 6 + 4] <= 0)
                                    || this.hasParamFlag(8) && (particles[n * 6] < offsetX || particles[n * 6 + 4] >= 0)) {
                                particles[n * 6] = (!this.hasParamFlag(8) ? 0 : ScreenConfig.screenWidth) + offsetX;
                                particles[n * 6 + 1] = Resources.randRange(this.bounds[1] + n * 40, this.bounds[1] + 40 * (n + 1)) + 30;
                                particles[n * 6 + 4] = this.hasParamFlag(8) ? Resources.randRange(-20, -10) : Resources.randRange(10, 20);
                                particles[n * 6 + 5] = Resources.randRange(15, 17);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 1:
                switch (this.params[8]) {
                    case 1: {
                        // The tile count truncates, so any width left over beyond whole tiles is
                        // covered only by the fill.
                        int ropeW = Resources.spriteTable[28].getWidth(0);
                        int ropeH = Resources.spriteTable[28].getHeight(0);
                        int count = (this.bounds[2] - this.bounds[0]) / ropeW;
                        // The fill is clipped to the screen and starts one tile height below the
                        // top, so it sits under the tile row. right and bottom hold the width and
                        // height after clipping.
                        int left = Math.max(this.bounds[0] - offsetX, 0);
                        int top = Math.max(this.bounds[1] - offsetY + ropeH, 0);
                        int right = Math.min(this.bounds[2] - offsetX - left, ScreenConfig.screenWidth - left);
                        int bottom = Math.min(this.bounds[3] - offsetY - top, ScreenConfig.screenHeight - top);
                        this.drawRect(left, top, right, bottom, 1344355727);
                        for (int n = 0; n < count; n++) {
                            // A tile is drawn only when on screen, allowing one tile's width to
                            // the left for a partly visible tile.
                            if (this.posY >= offsetY && this.posX + n * ropeW >= offsetX - ropeW
                                    && this.posX + n * ropeW - offsetX < ScreenConfig.screenWidth) {
                                this.drawFrame(28, 0, this.posX + n * ropeW, this.posY, 0, -1);
                            }
                        }
                        break;
                    }
                    case 5: {
                        // The clip is the part of the bounds that lies on screen, in screen
                        // coordinates.
                        int clipX = this.bounds[0] > offsetX ? this.bounds[0] - offsetX : 0;
                        int clipY = this.bounds[1] > offsetY ? this.bounds[1] - offsetY : 0;
                        int clipW = this.bounds[2] < offsetX + ScreenConfig.screenWidth ? this.bounds[2] - offsetX - clipX : ScreenConfig.screenWidth - clipX;
                        int clipH = this.bounds[3] < offsetY + ScreenConfig.screenHeight ? this.bounds[3] - offsetY - clipY : ScreenConfig.screenHeight - clipY;
                        Resources.setClip(Resources.graphics, clipX, clipY, clipW, clipH);
                        int count = this.hasParamFlag(4) ? (this.bounds[3] - this.bounds[1]) / 40 : (this.bounds[2] - this.bounds[0]) / 40;
                        for (int n = 0; n < particles.length / 6 && n < count; n++) {
                            if (this.hasParamFlag(4)) {
                                if ((30 + particles[n * 6] - offsetX > clipX || particles[n * 6] - 30 - offsetX < clipX + clipW)
                                        && (70 + particles[n * 6 + 1] - offsetY > clipY || particles[n * 6 + 1] - 70 - offsetY < clipY + clipH)) {
                                    // Flag 8 picks transform 2 here and 1 in the other layout.
                                    int transform = this.hasParamFlag(8) ? 2 : 0;
                                    this.drawFrame(53, particles[n * 6 + 5], particles[n * 6], particles[n * 6 + 1], transform, -1);
                                }
                            } else if ((70 + particles[n * 6] - offsetX > clipX || particles[n * 6] - 70 - offsetX < clipX + clipW)
                                    && (30 + particles[n * 6 + 1] - offsetY > clipY || particles[n * 6 + 1] - 30 - offsetY < clipY + clipH)) {
                                int transform = this.hasParamFlag(8) ? 1 : 0;
                                this.drawFrame(53, particles[n * 6 + 5], particles[n * 6], particles[n * 6 + 1], transform, -1);
                            }
                        }
                        break;
                    }
                    default: {
                        // A value of 0 means not yet set, and the scale starts at 100 percent.
                        if (this.counters[0] == 0) {
                            this.counters[0] = 100;
                        }
                        this.updateHeroState();
                        // While the hero's flags are nonzero, the scale drifts by a random step on
                        // every even action_type value. It is then held to 80..120.
                        if (player.accelX != 0 && (this.subFrame & 1) == 0) {
                            this.counters[0] = this.counters[0] + Resources.randRange(-6, 8);
                        }
                        this.counters[0] = clamp(this.counters[0], 80, 120);
                        int scale;
                        // Effect 13 is begun only when the scale differs from 100 and ended under
                        // the same test below, so begin and end stay paired.
                        if ((scale = this.counters[0]) != 100) {
                            Resources.beginEffect(13, false);
                            Resources.effectParams[13][1] = scale;
                        }
                        // 按缩放比例计算主角在水中的区域
                        int[] area = scratchRect;
                        computeRotatedBounds(player.getAnimationData(), area, player.counters[1], player.counters[2], -1,
                                player.direction & 7);
                        area[0] += player.posX;
                        area[1] += player.posY;
                        area[2] += player.posX;
                        area[3] += player.posY;
                        // Each edge is scaled about the hero's position: an edge 40 pixels right
                        // of posX at scale 90 moves to 36.
                        area[0] = player.posX + (area[0] - player.posX) * scale / 100;
                        area[1] = player.posY + (area[1] - player.posY) * scale / 100;
                        area[2] = player.posX + (area[2] - player.posX) * scale / 100;
                        area[3] = player.posY + (area[3] - player.posY) * scale / 100;
                        // The blend runs only while the scaled hero area overlaps the water
                        // bounds.
                        if (intersects(area, this.bounds)) {
                            if (frameBuffer == null) {
                                // Allocated once and reused. 14400 entries hold 6×6 tiles of 20
                                // pixels (120×120), so the tile span covered by the scaled hero
                                // area has to fit in that.
                                frameBuffer = new int[14400];
                            }
                            int[] pixels = frameBuffer;
                            int fill;
                            // Clears in 256-entry copies, so clearRow must hold at least 256
                            // entries. 14400 = 56*256 + 64, so the final copy is 64 entries.
                            for (fill = 0; fill + 256 < pixels.length; fill += 256) {
                                System.arraycopy(clearRow, 0, pixels, fill, 256);
                            }
                            System.arraycopy(clearRow, 0, pixels, fill, pixels.length - fill);
                            // 将水域内的图块拷入像素缓冲
                            int tileLeft = area[0] / 20;
                            int tileRight = area[2] / 20;
                            int tileTop = area[1] / 20;
                            int tileBottom = area[3] / 20;
                            int waterLeft = this.bounds[0] / 20;
                            int waterRight = this.bounds[2] / 20;
                            int waterTop = this.bounds[1] / 20;
                            int waterBottom = this.bounds[3] / 20;
                            // The stride is the width of all covered tile columns, so each tile
                            // lands at its column and row offset inside one flat image.
                            int tileStride = (tileRight - tileLeft + 1) * 20;
                            for (int row = tileTop; row <= tileBottom; row++) {
                                for (int col = tileLeft; col <= tileRight; col++) {
                                    // Only tiles inside the water bounds are copied from layer 3.
                                    // Other cells keep their cleared value.
                                    if (col >= waterLeft && col <= waterRight && row >= waterTop && row <= waterBottom) {
                                        int tile = Resources.tileAt(3, col, row);
                                        Image image;
                                        if ((image = Resources.spriteTable[86].getImage(tile, 0)) != null) {
                                            image.getRGB(pixels, (row - tileTop) * 20 * tileStride + (col - tileLeft) * 20,
                                                    tileStride, 0, 0, 20, 20);
                                        }
                                    }
                                }
                            }
                            // The buffer origin is the covered area snapped down to the 20-pixel
                            // tile grid.
                            int stride = (area[2] / 20 - area[0] / 20 + 1) * 20;
                            int originX = area[0] / 20 * 20;
                            int originY = area[1] / 20 * 20;
                            int rows = (area[3] / 20 - area[1] / 20 + 1) * 20;
                            // Seeding with the hero's X makes the sway start the same for the same
                            // position.
                            Resources.random.setSeed(player.posX);
                            // 将主角精灵以半透明、左右摆动的方式混合进缓冲
                            int frameRow = player.counters[1];
                            int frameCol = player.counters[2];
                            int offsetX = area[0] - originX;
                            int offsetY = area[1] - originY;
                            int frame = player.getAnimationData().getFrameId(frameRow, frameCol);
                            int spriteWidth = player.getAnimationData().getWidth(frame);
                            int spriteHeight = player.getAnimationData().getHeight(frame);
                            int scaledWidth = spriteWidth * scale / 100;
                            int scaledHeight = spriteHeight * scale / 100;
                            if (cellCosts == null) {
                                cellCosts = new int[8100];
                            }
                            int[] spriteBuffer = cellCosts;
                            Sprite sprite = player.getAnimationData();
                            int spriteFrame = sprite.getFrameId(frameRow, frameCol);
                            sprite.getWidth(spriteFrame);
                            sprite.getHeight(spriteFrame);
                            int clear;
                            // Same clearing pattern: 8100 entries take 31 full copies and a final
                            // copy of 164.
                            for (clear = 0; clear + 256 < spriteBuffer.length; clear += 256) {
                                System.arraycopy(clearRow, 0, spriteBuffer, clear, 256);
                            }
                            System.arraycopy(clearRow, 0, spriteBuffer, clear, spriteBuffer.length - clear);
                            int[] source = sprite.getPixels(spriteFrame, 0, spriteBuffer, 2, 0);
                            // Writing starts at the hero area's offset inside the tile-aligned
                            // buffer.
                            int target = offsetX + offsetY * stride;
                            int sourceIndex = 0;
                            if ((player.direction & 1) != 0) {
                                sourceIndex = scaledWidth - 1;
                            }
                            int sourceStep = (player.direction & 1) != 0 ? -1 : 1;
                            // When orientation bit 0 is set, each row is read backwards from
                            // scaledWidth-1. After a row the index sits one before that row's
                            // start, so adding 2*scaledWidth lands on the last pixel of the next
                            // row.
                            int rowSkip = (player.direction & 1) != 0 ? scaledWidth + scaledWidth : 0;
                            int waveStep = 1;
                            int wave = Resources.randRange(-6, 6);
                            if (target + wave < 0) {
                                wave = 0;
                            }
                            if (target + wave >= pixels.length) {
                                wave = 0;
                            }
                            for (int y = offsetY; y < offsetY + scaledHeight; y++) {
                                // The sway offset moves by one pixel every second row and reverses
                                // at ±6, so the outline wobbles up to 6 pixels either side. It
                                // falls back to 0 whenever target+wave would leave the buffer.
                                if ((y & 1) == 0) {
                                    if (wave >= 6) {
                                        waveStep = -waveStep;
                                    }
                                    if (wave <= -6) {
                                        waveStep = -waveStep;
                                    }
                                    wave += waveStep;
                                    if (target + wave < 0) {
                                        wave = 0;
                                    }
                                    if (target + wave >= pixels.length) {
                                        wave = 0;
                                    }
                                }
                                for (int x = offsetX; x < offsetX + scaledWidth; x++) {
                                    // Only buffer pixels with nonzero alpha take the sprite. Each
                                    // channel is halved and masked with 0x7f7f7f before the add,
                                    // so no channel carries into its neighbour: 0xFF0000 blended
                                    // with 0x0000FF gives 0x7F007F. Alpha is then forced to 0xFF.
                                    if ((pixels[target + wave] & ~0xffffff) != 0) {
                                        // 品红为透明色, 其余与背景各取一半混合
                                        pixels[target + wave] = (source[sourceIndex] & 0xffffff) == 16711935 ? pixels[target + wave]
                                                : (source[sourceIndex] >> 1 & 0x7f7f7f) + (pixels[target + wave] >> 1 & 0x7f7f7f)
                                                | 0xff000000;
                                    }
                                    target++;
                                    sourceIndex += sourceStep;
                                }
                                target += stride - scaledWidth;
                                sourceIndex += rowSkip;
                            }
                            // The clip is widened by 6 pixels on each side to match the largest
                            // sway offset. It is reset to the full screen after the draw.
                            Resources.setClip(Resources.graphics, area[0] - GameCanvas.offsetX - 6, area[1] - GameCanvas.offsetY,
                                    area[2] - area[0] + 12, area[3] - area[1]);
                            // processAlpha is true, so alpha in the buffer is honoured when drawn.
                            Resources.graphics.drawRGB(pixels, 0, stride, originX - GameCanvas.offsetX, originY - GameCanvas.offsetY, stride, rows, true);
                            Resources.setClip(Resources.graphics, 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                        }
                        if (scale != 100) {
                            Resources.endEffect(13, false);
                        }
                        break;
                    }
                }
                break;
            case 8:
                this.bounds[0] = 0;
                this.bounds[1] = 0;
                this.bounds[2] = this.params[6];
                this.bounds[3] = this.params[7] + this.counters[1];
                break;
            default:
                return -1;
        }
        return 1;
    }

}
