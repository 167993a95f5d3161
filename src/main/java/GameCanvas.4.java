import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every game object is an instance of this class, told apart by kind. Static fields hold what all
 * instances share, such as the camera offset, the actor lists and the effect buffers.
 */
final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {

    /**
     * Central handler for every object: action 0 is the per-tick update and action 1 the draw
     * pass. It returns 1 or another result when the action is handled and -1 when it is not; some
     * paths use -2 for the same. animFrame2 and elapsed2 advance before the kind dispatch, so
     * every handler sees the advanced values.
     */
    public final int dispatchAction(int action, int param1, int param2) {
        if (action == 0) {
            if (levelIndex != 256) {
                // A scale of 0 is raised to 1 so the division below never divides by zero. 256 is
                // the full-speed scale and skips the check.
                if (levelIndex == 0) {
                    levelIndex = 1;
                }
                // with a slowed time scale the timers only advance every few ticks
                if (tickCount - tickCounter >= (256 + levelIndex - 1) / levelIndex) {
                    subFrame++;
                    subTimer += Resources.targetSpeed;
                }
            } else {
                subFrame++;
                subTimer += Resources.targetSpeed;
            }
        }
        // Negative kinds are handled inline; the rest go to per-kind handlers.
        switch (kind) {
            case -10:
                switch (action) {
                    // Actions -4 and -1 are accepted with no work, so they report 1 rather than
                    // -1.
                    case -4:
                    case -1:
                        break;
                    case 0:
                        switch (phase) {
                            case 1:
                                // moveRow(2) fires only while the object is in the top third of
                                // the screen.
                                if (posY - offsetY < ScreenConfig.screenHeight / 3) {
                                    setRow(2);
                                }
                                if (isFull()) {
                                    setFlag4194304IfIdle();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        switch (phase) {
                            case 1:
                                setVelocity(0, -1000);
                                break;
                            case 2:
                                markLanded();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        return -1;
                }
                return 1;
            case -9:
                switch (action) {
                    case -4:
                        addOffsetEntry(kind, 8, 0);
                        break;
                    case -1:
                        playAnim(204);
                        setFrame(1);
                        break;
                    case 0:
                        switch (phase) {
                            case 1:
                                {
                                    boolean hit = false;
                                    GameCanvas target = player;
                                    // Unless counters[4] is 2, a found path target snaps the
                                    // object to targetY and ends this tick before any hit test.
                                    if (counters[4] != 2 && findTarget(true)[0] == 1) {
                                        setY(targetY);
                                        clearVelocityYAndTimer();
                                        setRow(2);
                                        setFlag4194304IfIdle();
                                        break;
                                    }
                                    // Overlapping bounds count as a hit at once. Adjacency is
                                    // tested only after the first timer step, and its contact x is
                                    // clamped into the target's horizontal extent before the
                                    // effect is placed.
                                    if (intersects(bounds, target.bounds)) {
                                        hit = true;
                                    } else {
                                        int[] contact;
                                        if (subFrame != 0 && (contact = resolveOverlap(target)) != null) {
                                            contact[0] = clamp(contact[0], target.bounds[0], target.bounds[2]);
                                            setPosition(contact[0], contact[1]);
                                            hit = true;
                                        }
                                    }
                                    if (hit) {
                                        clearMotion();
                                        setRow(2);
                                        target.handleEvent(2006, counters[5], 0, 0, this);
                                        // State bit 1 records the hit, so phase 2 below does not
                                        // send the damage event a second time.
                                        setParamFlag(1);
                                    }
                                    // stopMotion runs when the object touches a tile, or, when
                                    // counters[4] is 2, while its posY is still less than the
                                    // target's.
                                    if (!isFull() && (counters[4] != 2 || posY >= target.posY)) {
                                        break;
                                    }
                                    setFlag4194304IfIdle();
                                    break;
                                }
                            case 2:
                                if (isNear(player) && !hasParamFlag(1)) {
                                    player.handleEvent(2006, counters[5], 0, 0, this);
                                }
                                if (isFull()) {
                                    setFlag4194304IfIdle();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        switch (phase) {
                            case 0:
                                setFrame(1);
                                break;
                            case 1:
                                playAnim(206);
                                break;
                            case 2:
                                clearMotion();
                                if (counters[4] == 2) {
                                    playWithToken(getDispX(), 3);
                                    break;
                                }
                                playWithToken(6, 3);
                                break;
                            case 3:
                                markLanded();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 8:
                        // Bounds are copied from counters[0..3] only when the box has a non-zero
                        // width; otherwise the action is reported as unhandled.
                        if (counters[0] != counters[2]) {
                            bounds[0] = counters[0];
                            bounds[1] = counters[1];
                            bounds[2] = counters[2];
                            bounds[3] = counters[3];
                            break;
                        }
                        return -1;
                    default:
                        return -1;
                }
                return 1;
            case -8:
                return handleInput(action, param1, param2);
            case -7:
                switch (action) {
                    case -4:
                        addOffsetEntry(kind, 8, 0);
                        break;
                    case -1:
                        playAnim(player.nextState - 1);
                        break;
                    case 0:
                        {
                            playAnim(player.nextState + 1);
                            boolean hit = false;
                            GameCanvas hitTarget = null;
                            int hitX = posX;
                            int hitY = posY;
                            // Damage is read once before the scan, so every branch reports the
                            // same value.
                            int damage = counters[5];
                            GameCanvas other;
                            // sprites is scanned only up to its first null entry, so live entries
                            // must be packed at the front.
                            for (int index = 0; index < sprites.length && (other = sprites[index]) != null; index++) {
                                if (other.isSpecialState() && other.canAct()) {
                                    if (!other.hasDirectionFlag(262144) && other.isFull()) {
                                        if (intersects(bounds, other.bounds)) {
                                            hit = true;
                                        } else {
                                            int[] contact;
                                            if (subFrame != 0 && (contact = resolveOverlap(other)) != null) {
                                                hitX = contact[0];
                                                hitY = contact[1];
                                                hit = true;
                                                hitTarget = other;
                                            }
                                        }
                                        if (hit) {
                                            int[] path;
                                            if ((path = findTarget(true))[0] == 1) {
                                                int pathX = path[1];
                                                int pathY = path[2];
                                                int pathDistance = approxDistance(pathX - targetX, pathY - targetY);
                                                boolean fromLeft = centerX() <= other.centerX();
                                                boolean fromTop = centerY() <= other.centerY();
                                                // The contact point is moved to the target face that
                                                // looks toward the mover, along the axis with the
                                                // larger speed.
                                                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                                                    hitX = fromLeft ? other.bounds[2] : other.bounds[0];
                                                } else {
                                                    hitY = fromTop ? other.bounds[1] : other.bounds[3];
                                                }
                                                // keep following the path when it ends closer than the contact point
                                                if (approxDistance(hitX - targetX, hitY - targetY) > pathDistance) {
                                                    followPath(path);
                                                    break;
                                                }
                                            }
                                            hitX = clamp(hitX, other.bounds[0], other.bounds[2]);
                                            setPosition(hitX, hitY);
                                            hitTarget = other;
                                            // Only the first target hit is handled per tick.
                                            break;
                                        }
                                    } else {
                                        // A candidate that fails the tile test gets flag 262144
                                        // and is skipped by later scans while that flag stays set.
                                        other.setDirectionFlag(262144);
                                    }
                                }
                            }
                            // hitTarget can still be null here when the scan ended through the
                            // path branch. In that case no event is sent, but the effect sprite is
                            // still spawned at the contact point and attached to this object.
                            if (hit) {
                                if (hitTarget != null) {
                                    hitTarget.handleEvent(2009, damage, 0, 0, this);
                                }
                                addFlag(4194304);
                                GameCanvas effect = obtainSprite(-2, hitX, hitY, 6, 0, Resources.spriteTable[49]);
                                effect.updateFacing(this);
                                effect.playAnim(401);
                                clearMotion();
                                setDirectionFlag(1048576);
                                break;
                            }
                            // Without a hit the object follows its path. Only when there is no
                            // path does a tile contact call stopMotion.
                            if (!followPath(findTarget(true)) && isFull()) {
                                setFlag4194304IfIdle();
                            }
                            break;
                        }
                    case 8:
                        if (counters[0] != counters[2]) {
                            bounds[0] = counters[0];
                            bounds[1] = counters[1];
                            bounds[2] = counters[2];
                            bounds[3] = counters[3];
                            break;
                        }
                        return -1;
                    default:
                        return -1;
                }
                return 1;
            case -5:
                switch (action) {
                    case -1:
                        // This kind gets only two counter slots, so its code may read nothing
                        // beyond counters[1].
                        counters = new int[2];
                        break;
                    case 0:
                        switch (phase) {
                            case 1:
                            case 2:
                                if (!isAnimationDone()) {
                                    setFlag4194304IfIdle();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        {
                            int duration = flags2;
                            if (phase == 0 && duration != -1) {
                                // If the timer has not moved since the last draw, it is bumped
                                // once here. The radius below depends on animFrame2, so this keeps
                                // the ring shrinking under a slowed time scale.
                                if (subFrame == dirtyMask) {
                                    subFrame++;
                                }
                                dirtyMask = subFrame;
                                int sweep;
                                // The sweep is the share of counters[0] not covered by
                                // counters[1]: 10 and 4 give 360 * 6 / 10 = 216 degrees. A
                                // counters[0] of 0 skips the division, giving 0 degrees when
                                // counters[1] is also 0 and a full circle otherwise.
                                if (counters[0] == 0) {
                                    if (counters[0] == counters[1]) {
                                        sweep = 0;
                                    } else {
                                        sweep = 360;
                                    }
                                } else {
                                    sweep = 360 * (counters[0] - counters[1]) / counters[0];
                                }
                                // Once the duration has passed, the arc is drawn empty. The radius
                                // is duration - animFrame2 + 20, so it is 20 at that moment.
                                if (subFrame > duration) {
                                    sweep = 0;
                                }
                                Resources.drawArc(posX - offsetX, posY - offsetY, duration - subFrame + 20, -1134377219, -1139777664, sweep);
                            }
                            // advanceFrame always runs at full speed here, whatever the current
                            // time scale. The saved scale is restored straight after.
                            int savedScale = levelIndex;
                            levelIndex = 256;
                            updateHeroState();
                            levelIndex = savedScale;
                            break;
                        }
                    case 3:
                        switch (phase) {
                            case 1:
                                Resources.playSound(28);
                                playWithToken(getDispX() + 1, 3);
                                break;
                            case 2:
                                playWithToken(getDispX() + 2, 3);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        // The bit tested, 0x100000, is the same value as the flag 1048576 added
                        // below.
                        if ((param1 & 0x100000) != 0) {
                            int anim = getDispX();
                            // This matches animation ids 13, 16, 19 and so on up to 40. The range
                            // test also excludes ids below 13, where the remainder can still be 0,
                            // as it is for 10. The 0 returned here is distinct from the usual 1
                            // and -1.
                            if (phase == 0 && (anim - 13) % 3 == 0 && anim >= 13 && anim <= 40) {
                                addFlag(1048576);
                                addFlag(262144);
                                setFlag4194304IfIdle();
                                setRow(2);
                                return 0;
                            }
                        }
                        break;
                    default:
                        return -1;
                }
                return 1;
            case -4:
                switch (action) {
                    case -1:
                        {
                            setDirectionFlag(196608);
                            playAnim(1000);
                            switch (flags2) {
                                case 4:
                                case 18:
                                    for (int p = 0; p < particles.length / 6; p++) {
                                        // Each particle takes six ints: 0 and 1 are its position,
                                        // 2 and 3 a second point 8 to 32 units to the right at the
                                        // same height, 4 its speed and 5 the frame drawn. Every
                                        // slot is seeded here, but updates and drawing use only
                                        // the first activeParticles.
                                        particles[p * 6] = Resources.randRange(particleMinY, particleMaxY);
                                        if (targetSpeed) {
                                            if (flags2 == 4) {
                                                particles[p * 6 + 5] = Resources.randRange(3, 6);
                                            } else {
                                                particles[p * 6 + 5] = Resources.randRange(13, 15);
                                            }
                                            particles[p * 6] = Resources.randRange(particleMinY, particleMaxY);
                                            // With soundOn, particles travel vertically. The start
                                            // is pushed outside the band by a random amount so
                                            // they enter at different times: below the band when
                                            // moving up, above it when moving down.
                                            particles[p * 6 + 1] = lives2 < 0 ? menuIndex + Resources.randRange(bonus, menuIndex) : bonus - Resources.randRange(bonus, menuIndex);
                                            particles[p * 6 + 2] = particles[p * 6] + Resources.randRange(8, 32);
                                            particles[p * 6 + 3] = particles[p * 6 + 1];
                                            particles[p * 6 + 4] = Resources.randRange(lives2, coins);
                                        } else {
                                            if (flags2 == 4) {
                                                particles[p * 6 + 5] = Resources.randRange(0, 3);
                                            } else {
                                                particles[p * 6 + 5] = Resources.randRange(15, 17);
                                            }
                                            // Without soundOn, particles travel horizontally and
                                            // enter from the left edge when the speed is positive,
                                            // from the right edge otherwise.
                                            particles[p * 6] = lives2 > 0 ? particleMinY : particleMaxY;
                                            particles[p * 6 + 2] = particles[p * 6] + Resources.randRange(8, 32);
                                            particles[p * 6 + 1] = Resources.randRange(bonus, menuIndex);
                                            particles[p * 6 + 3] = particles[p * 6 + 1];
                                            particles[p * 6 + 4] = Resources.randRange(lives2, coins);
                                        }
                                    }
                                    break;
                                case 5:
                                    {
                                        // Addition binds tighter than the shift, so this is
                                        // (offset + 128) >> 8, which rounds to the nearest
                                        // multiple of 256: 640 becomes 3.
                                        int startX = offsetX + 128 >> 8;
                                        int startY = offsetY + 128 >> 8;
                                        for (int s = 0; s < 80; s++) {
                                            starX[s] = Resources.randRange(0, ScreenConfig.screenWidth) + startX;
                                            starY[s] = Resources.randRange(0, ScreenConfig.screenHeight) + startY;
                                            // nextInt() may be negative, so the remainder is -1, 0
                                            // or 1. Each star therefore has its own drift of up to
                                            // one unit per tick in either direction.
                                            starPhase[s] = Resources.random.nextInt() % 2;
                                            if (Resources.randRange(0, 6) == 0) {
                                                byteCache[s] = 2;
                                            } else if (Resources.randRange(0, 3) == 0) {
                                                byteCache[s] = 1;
                                            } else {
                                                byteCache[s] = 0;
                                            }
                                        }
                                        setRow(0);
                                        break;
                                    }
                                case 11:
                                case 16:
                                case 22:
                                    {
                                        // only one effect of these subtypes may run at a time
                                        int subtype = flags2;
                                        // actorList is a singly linked list through nextSprite.
                                        // The first -4 actor with this subtype is kept, and any
                                        // other one ends itself at once.
                                        GameCanvas cursor = actorList[0];
                                        GameCanvas existing;
                                        while (true) {
                                            if (cursor == null) {
                                                existing = null;
                                                break;
                                            }
                                            if (cursor.kind == -4 && cursor.flags2 == subtype) {
                                                existing = cursor;
                                                break;
                                            }
                                            cursor = cursor.nextSprite;
                                        }
                                        if (existing != null && existing != this) {
                                            markLanded();
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            return 1;
                        }
                    case 0:
                        switch (flags2) {
                            case 1:
                            case 2:
                            case 17:
                                // stopMotion is called on every tick until animFrame2 reaches
                                // phase, so phase is a length in ticks here.
                                if (subFrame < phase) {
                                    setFlag4194304IfIdle();
                                }
                                break;
                            case 3:
                                {
                                    // phase packs three 8-bit tick counts: bits 16–23 fade in,
                                    // 8–15 hold and 0–7 fade out. 0x0A140A gives 10, 20 and 10, so
                                    // the effect lives for 40 ticks.
                                    int fadeIn = phase >> 16 & 0xff;
                                    int hold = phase >> 8 & 0xff;
                                    int fadeOut = phase & 0xff;
                                    if (subFrame < fadeIn + hold + fadeOut) {
                                        setFlag4194304IfIdle();
                                    }
                                    break;
                                }
                            case 4:
                            case 18:
                                // A negative pendingSound keeps stopMotion being called
                                // indefinitely. A positive value counts down once per tick, and 0
                                // stops the call. Particles are drawn only while it is non-zero.
                                if (pendingSound < 0 || pendingSound > 0) {
                                    setFlag4194304IfIdle();
                                    if (pendingSound > 0) {
                                        pendingSound--;
                                    }
                                }
                                for (int p = 0; p < particles.length / 6; p++) {
                                    if (!targetSpeed) {
                                        if (p >= activeParticles) {
                                            break;
                                        }
                                        particles[p * 6] += particles[p * 6 + 4];
                                        // A particle that leaves the band is reseeded at the entry
                                        // edge with a fresh row, speed and frame. The frame ranges
                                        // differ between subtypes 4 and 18 and between the two
                                        // travel axes, and they match the initial seeding.
                                        if (lives2 > 0 ? particles[p * 6] >= particleMaxY : particles[p * 6] <= particleMinY) {
                                            if (flags2 == 4) {
                                                particles[p * 6 + 5] = Resources.randRange(0, 3);
                                            } else {
                                                particles[p * 6 + 5] = Resources.randRange(15, 17);
                                            }
                                            particles[p * 6] = lives2 > 0 ? particleMinY : particleMaxY;
                                            particles[p * 6 + 2] = particles[p * 6] + Resources.randRange(8, 32);
                                            particles[p * 6 + 1] = Resources.randRange(bonus, menuIndex);
                                            particles[p * 6 + 3] = particles[p * 6 + 1];
                                            particles[p * 6 + 4] = Resources.randRange(lives2, coins);
                                        }
                                    } else {
                                        if (p >= activeParticles) {
                                            break;
                                        }
                                        particles[p * 6 + 1] += particles[p * 6 + 4];
                                        if (lives2 < 0 ? particles[p * 6 + 1] <= bonus : particles[p * 6 + 1] >= menuIndex) {
                                            if (flags2 == 4) {
                                                particles[p * 6 + 5] = Resources.randRange(3, 6);
                                            } else {
                                                particles[p * 6 + 5] = Resources.randRange(13, 15);
                                            }
                                            particles[p * 6] = Resources.randRange(particleMinY, particleMaxY);
                                            particles[p * 6 + 1] = lives2 < 0 ? menuIndex : bonus;
                                            particles[p * 6 + 2] = particles[p * 6] + Resources.randRange(8, 32);
                                            particles[p * 6 + 3] = particles[p * 6 + 1];
                                            particles[p * 6 + 4] = Resources.randRange(lives2, coins);
                                        }
                                    }
                                }
                                break;
                            case 5:
                                // starSpeed holds the range for the drift in phase. When the range
                                // straddles zero, a non-zero drift is stepped one unit toward 0,
                                // and animFrame2 is set to 77 so it reaches 80 again three steps
                                // later. Otherwise a new drift is drawn from the range.
                                if (subFrame >= 80 || !inRange(phase, starSpeed[0], starSpeed[1])) {
                                    if (phase != 0 && starSpeed[0] * starSpeed[1] < 0) {
                                        phase -= phase > 0 ? 1 : -1;
                                        subFrame = 77;
                                        if (phase == 0) {
                                            // nextInt() % 30 lies in -29..29, so animFrame2 needs
                                            // roughly 51 to 109 timer steps to reach 80 again.
                                            subFrame = -(Resources.random.nextInt() % 30);
                                        }
                                    } else {
                                        subFrame = -(Resources.random.nextInt() % 30);
                                        phase = Resources.randRange(starSpeed[0], starSpeed[1]);
                                    }
                                }
                                for (int s = 0; s < 80; s++) {
                                    starX[s] += starPhase[s] + phase;
                                    starY[s]++;
                                    // Size-class 0 stars fall two units per tick and are drawn one
                                    // pixel larger below; all other stars fall one unit.
                                    if (byteCache[s] == 0) {
                                        starY[s]++;
                                    }
                                    // wrap around the visible area
                                    starX[s] = (starX[s] - offsetX + ScreenConfig.screenWidth) % ScreenConfig.screenWidth + offsetX;
                                    starY[s] = (starY[s] - offsetY + ScreenConfig.screenHeight) % ScreenConfig.screenHeight + offsetY;
                                }
                                // This subtype calls stopMotion on every tick; nothing in this
                                // branch stops that.
                                setFlag4194304IfIdle();
                                break;
                            case 6:
                                if (subFrame <= 20) {
                                    setFlag4194304IfIdle();
                                }
                                break;
                            case 9:
                                // phase is compared with elapsed2, which grows by targetSpeed per
                                // tick, so it is measured in those units rather than in ticks.
                                if (phase > subTimer) {
                                    setFlag4194304IfIdle();
                                }
                                break;
                            case 12:
                                if (Effects.forId(posX).isDone()) {
                                    setFlag4194304IfIdle();
                                }
                                break;
                            case 16:
                                if (hasParamFlag(Integer.MIN_VALUE)) {
                                    // After event 1010 this subtype calls stopMotion for only
                                    // maxBar / 15 more ticks, the time the bar takes to close at
                                    // 15 pixels a tick. Without that bit it calls stopMotion on
                                    // every tick.
                                    if (subFrame <= ScreenConfig.maxBar / 15) {
                                        setFlag4194304IfIdle();
                                    }
                                    break;
                                }
                                setFlag4194304IfIdle();
                                break;
                            case 22:
                                // On its first tick this subtype starts sound 0 and sets eight
                                // times targetSpeed. The draw pass puts the normal speed back as
                                // soon as animFrame2 is above 0.
                                if (subFrame == 1) {
                                    Resources.playSound(0, false);
                                    Resources.setVolume(0, 100, 1);
                                    Resources.applyClip(Resources.graphics);
                                    Resources.setSpeed(Resources.targetSpeed << 3);
                                }
                                // A phase of -1 never calls stopMotion here, 0 calls it on every
                                // tick, and any other value calls it until animFrame2 passes
                                // phase.
                                if (-1 != phase) {
                                    if (phase == 0) {
                                        setFlag4194304IfIdle();
                                        break;
                                    }
                                    if (subFrame <= phase) {
                                        setFlag4194304IfIdle();
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        return 1;
                    case 1:
                        {
                            DirectUtils.getDirectGraphics(Resources.graphics);
                            switch (flags2) {
                                case 1:
                                    {
                                        // Black, with alpha in the top byte falling toward 0:
                                        // phase 10 and animFrame2 5 give 255 * 6 / 10 = 153. phase
                                        // must not be 0.
                                        int color = 0 | (255 * (phase - subFrame + 1) / phase & 0xff) << 24;
                                        if (subFrame < phase) {
                                            drawRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight, color);
                                        }
                                        break;
                                    }
                                case 2:
                                    {
                                        // Alpha rises with the tick: phase 10 and animFrame2 4
                                        // give 5 * 255 / 10 = 127. phase must not be 0.
                                        int color = 0 | ((subFrame + 1) * 255 / phase & 0xff) << 24;
                                        drawRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight, color);
                                        break;
                                    }
                                case 3:
                                    {
                                        // This uses the same packing as the update pass, so any
                                        // change to the layout has to be made in both places.
                                        int fadeIn = phase >> 16 & 0xff;
                                        int hold = phase >> 8 & 0xff;
                                        int fadeOut = phase & 0xff;
                                        if (Resources.fastForward) {
                                            subFrame++;
                                            if (subFrame < fadeIn + hold + fadeOut) {
                                                markLanded();
                                            }
                                            break;
                                        }
                                        int alpha;
                                        if (subFrame <= fadeIn) {
                                            // A zero-length fade counts as one tick so the
                                            // division cannot hit zero.
                                            if (fadeIn == 0) {
                                                fadeIn = 1;
                                            }
                                            alpha = subFrame * 255 / fadeIn;
                                        } else if (subFrame <= hold + fadeIn) {
                                            alpha = 255;
                                        } else {
                                            // Past the total length nothing is drawn.
                                            if (subFrame > fadeOut + hold + fadeIn) {
                                                break;
                                            }
                                            if (fadeOut == 0) {
                                                fadeOut = 1;
                                            }
                                            // With fade in 10, hold 20, fade out 10 and animFrame2
                                            // at 35, alpha is 255 - (5 * 255 / 10) = 128.
                                            alpha = 255 - ((subFrame - hold - fadeIn) * 255 / fadeOut & 0xff);
                                        }
                                        int color = 0 | (alpha & 0xff) << 24;
                                        drawRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight, color);
                                        break;
                                    }
                                case 4:
                                case 18:
                                    if (pendingSound != 0) {
                                        for (int p = 0; p < particles.length / 6 && p < activeParticles; p++) {
                                            int transform = direction & 7;
                                            // Subtype 4 draws from sprite 15 and subtype 18 from
                                            // sprite 53. Slot 5 of the particle picks the frame.
                                            drawFrame(flags2 == 4 ? 15 : 53, particles[p * 6 + 5], particles[p * 6] + Resources.tileOffsets[0][13],
                                                    particles[p * 6 + 1] + Resources.rowOffset(0), transform, -1);
                                        }
                                    }
                                    break;
                                case 5:
                                    Resources.graphics.setColor(-1);
                                    for (int s = 0; s < 80; s++) {
                                        // Math.abs(-7) is 7. Stars are 2 pixels when starSpeed[0]
                                        // exceeds 7 in magnitude, otherwise 1.
                                        int size = Math.abs(starSpeed[0]) > Math.abs(-7) ? 2 : 1;
                                        int bigSize = size + 1;
                                        if (byteCache[s] != 0) {
                                            Resources.graphics.fillRect(starX[s] - offsetX, starY[s] - offsetY, size, size);
                                        } else {
                                            Resources.graphics.fillRect(starX[s] - offsetX, starY[s] - offsetY, bigSize, bigSize);
                                        }
                                    }
                                    break;
                                case 6:
                                    {
                                        Graphics graphics = Resources.graphics;
                                        Image image = spriteSheet;
                                        int inset = 20 - subFrame;
                                        // The edge strip is built once and cached in spriteSheet,
                                        // so later frames reuse it and ignore any later change to
                                        // boardHeight. Sprite.pixelBuffer must hold at least 20 *
                                        // boardHeight ints.
                                        if (image == null) {
                                            // strip fading from 0xCA773B to transparent, drawn on all four edges
                                            int[] pixels = Sprite.pixelBuffer;
                                            for (int row = 0; row < canvasHeight; row++) {
                                                if (row == 0) {
                                                    for (int col = 0; col < 20; col++) {
                                                        // Alpha drops by 255 / 20 per column: column 0 is
                                                        // 255 and column 19 is 255 - 242 = 13. Only row 0 is
                                                        // computed; every other row is a copy of it.
                                                        pixels[col + row * 20] = (255 - col * 255 / 20 & 0xff) << 24
                                                                | (202 - col * 0 / 20 & 0xff) << 16
                                                                | (119 - col * 0 / 20 & 0xff) << 8
                                                                | 59 - col * 0 / 20 & 0xff;
                                                    }
                                                } else {
                                                    System.arraycopy(pixels, 0, pixels, row * 20, 20);
                                                }
                                            }
                                            image = Image.createRGBImage(pixels, 20, canvasHeight, true);
                                        }
                                        // Transforms 0, 2, 5 and 7 are the MIDP Sprite values
                                        // none, mirror, rotate 90 and mirror-rotate 90, giving the
                                        // left, right, top and bottom edges. inset is 20 -
                                        // animFrame2, so the strips slide outward and are fully
                                        // off the edges after 20 ticks, matching the 20 ticks the
                                        // update pass keeps this subtype going.
                                        graphics.drawRegion(image, 0, 0, 20, canvasHeight, 0, inset - 20, 0, 0);
                                        graphics.drawRegion(image, 0, 0, 20, canvasHeight, 2, canvasWidth - inset, 0, 0);
                                        // The rotated strips read a 20 by mapOffsetX region, so
                                        // the cached image must be at least mapOffsetX rows tall
                                        // or drawRegion throws IllegalArgumentException.
                                        graphics.drawRegion(image, 0, 0, 20, canvasWidth, 5, 0, inset - 20, 0);
                                        graphics.drawRegion(image, 0, 0, 20, canvasWidth, 7, 0, canvasHeight - inset, 0);
                                        spriteSheet = image;
                                        break;
                                    }
                                case 12:
                                    {
                                        // phase is the height of each black bar, at the top and at
                                        // the bottom.
                                        if (Resources.state == 14 && Resources.modeTimer > 0) {
                                            break;
                                        }
                                        Resources.graphics.setColor(0);
                                        Resources.fillArea(Resources.graphics, 0, 0, ScreenConfig.screenWidth, phase);
                                        int bottomY = ScreenConfig.screenHeight - phase;
                                        Resources.fillArea(Resources.graphics, 0, bottomY, ScreenConfig.screenWidth, phase);
                                        Resources.stoppedMask = true;
                                        break;
                                    }
                                case 16:
                                    {
                                        // phase packs the view origin, x in the high 16 bits and y
                                        // in the low 16, so each coordinate is 0 to 65535.
                                        int viewX = phase >> 16 & 0xffff;
                                        int viewY = phase & 0xffff;
                                        int count = 0;
                                        GameCanvas next;
                                        for (GameCanvas actor = actorList[0]; actor != null; actor = next) {
                                            next = actor.nextSprite;
                                            if (actor != this && !actor.hasDirectionFlag(32) && !actor.hasDirectionFlag(1048576)) {
                                                int[] view = cellBuffer;
                                                view[0] = viewX;
                                                view[1] = viewY;
                                                view[2] = viewX + ScreenConfig.screenWidth;
                                                view[3] = viewY + ScreenConfig.screenHeight;
                                                boolean visible = intersects(view, actor.bounds);
                                                boolean special = isBetween(actor.kind, 501, 506);
                                                if (visible || special) {
                                                    // sortBuffer is written without a bound check, so it
                                                    // must hold every actor that can pass these tests in
                                                    // one frame.
                                                    sortBuffer[count++] = actor;
                                                }
                                            }
                                        }
                                        // order the collected actors by drawing priority
                                        int slot = 0;
                                        // This is a selection sort in ascending priority, so lower
                                        // values are drawn first. It is not stable, so equal
                                        // priorities do not keep their list order.
                                        for (int pass = 0; pass < count; pass++) {
                                            GameCanvas lowest = sortBuffer[slot];
                                            int lowestIndex = slot;
                                            for (int candidate = slot + 1; candidate < count; candidate++) {
                                                if (sortBuffer[candidate].cellKey() < lowest.cellKey()) {
                                                    lowest = sortBuffer[candidate];
                                                    lowestIndex = candidate;
                                                }
                                            }
                                            if (lowestIndex != slot) {
                                                GameCanvas swap = sortBuffer[slot];
                                                sortBuffer[slot] = lowest;
                                                sortBuffer[lowestIndex] = swap;
                                            }
                                            slot++;
                                        }
                                        // The bar grows 15 pixels per tick up to maxBar. Once
                                        // event 1010 has set the top state bit and zeroed
                                        // animFrame2, it shrinks from maxBar by 15 per tick
                                        // instead; with maxBar 60 that is 60, 45, 30, 15, 0.
                                        int barHeight = Math.min(subFrame * 15, ScreenConfig.maxBar);
                                        if (hasParamFlag(Integer.MIN_VALUE)) {
                                            barHeight = Math.min(ScreenConfig.maxBar - subFrame * 15, ScreenConfig.maxBar);
                                        }
                                        Resources.setClip(Resources.graphics, 0, 0, ScreenConfig.screenWidth, barHeight);
                                        // The shared camera offset is swapped to the packed view
                                        // origin so the collected actors draw as seen from there.
                                        // It is put back afterwards because every later draw in
                                        // the frame reads offsetX and offsetY.
                                        int savedX = offsetX;
                                        int savedY = offsetY;
                                        offsetX = viewX;
                                        offsetY = viewY;
                                        for (int index = 0; index < count; index++) {
                                            if (sortBuffer[index].animation != null) {
                                                // Only the low 3 bits of direction reach the
                                                // renderer.
                                                sortBuffer[index].animation.direction = sortBuffer[index].direction & 7;
                                            }
                                            sortBuffer[index].dispatchAction(1, -1, -1);
                                        }
                                        offsetX = savedX;
                                        offsetY = savedY;
                                        Resources.graphics.setColor(-14606047);
                                        // Three one-pixel rows just above barHeight form the edge
                                        // of the bar.
                                        Resources.fillArea(Resources.graphics, 0, barHeight - 3, ScreenConfig.screenWidth, 1);
                                        Resources.graphics.setColor(-1);
                                        Resources.fillArea(Resources.graphics, 0, barHeight - 2, ScreenConfig.screenWidth, 1);
                                        Resources.graphics.setColor(-14606047);
                                        Resources.fillArea(Resources.graphics, 0, barHeight - 1, ScreenConfig.screenWidth, 1);
                                        Resources.setClip(Resources.graphics, 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                                        break;
                                    }
                                case 22:
                                    if (subFrame > 0) {
                                        Resources.applyClip(Resources.graphics);
                                        // This runs on every draw after the first tick, so the
                                        // eightfold speed lasts only until the first such draw.
                                        Resources.setSpeed(Resources.targetSpeed);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            return 1;
                        }
                    case 9:
                        switch (flags2) {
                            case 4:
                            case 18:
                                // Releasing a particle effect clears pendingSound, which also
                                // stops particle drawing. Every subtype reports -1 here.
                                pendingSound = 0;
                                return -1;
                            case 22:
                                Resources.stopSound(0, false);
                                Resources.scrollPos = 0;
                                return -1;
                            default:
                                return -1;
                        }
                    case 1010:
                        if (flags2 == 16) {
                            subFrame = 0;
                            setParamFlag(Integer.MIN_VALUE);
                        }
                        break;
                    default:
                        break;
                }
                // Actions that leave the switch, 1010 included, report -1.
                return -1;
            case -2:
                switch (action) {
                    case -5:
                        playWithToken(getDispX(), -1);
                        break;
                    case 0:
                        if (!animation.isFinished()) {
                            setFlag4194304IfIdle();
                            // With the top state bit set, the effect is pinned to the screen:
                            // params[1] and params[2] are screen-relative and get the camera
                            // offset added on every tick.
                            if (hasParamFlag(Integer.MIN_VALUE)) {
                                setX(params[1] + offsetX);
                                setY(params[2] + offsetY);
                            }
                        }
                        break;
                    default:
                        return -1;
                }
                return 1;
            case 0:
            case 4:
            case 8:
            case 18:
                {
                    int result = -1;
                    switch (action) {
                        case 0:
                            // Player physics runs only when flags2 is 0.
                            if (flags2 == 0) {
                                updatePlayerPhysics();
                            }
                            if (!gameOver3) {
                                moveWithCollision(!flashing, true);
                                handleSpecialKeys();
                                checkGoal();
                            } else {
                                handleSpecialKeys();
                                checkGoal();
                            }
                            // muted, gameOver4 and flashing last for one update and are cleared
                            // here whatever happened. muted skips collision movement, and
                            // gameOver4 passes false as its first argument.
                            gameOver3 = false;
                            flashing = false;
                            gameOver4 = false;
                            // gameOver2 ends the tick after saving, before any per-kind handler
                            // runs.
                            if (muted) {
                                saveGame();
                                queryValue(2003);
                                return 1;
                            }
                            break;
                        case 2:
                            {
                                int handled;
                                // Action 2 goes to activeRef first as action 21. Both -1 and -2
                                // from it fall through to normal handling.
                                if (activeRef != null && (handled = activeRef.dispatchAction(21, param1, param2)) != -1 && handled != -2) {
                                    return handled;
                                }
                                break;
                            }
                        case 3:
                            {
                                int handled;
                                // Action 3 goes to activeRef as action 16. Only -1 falls through,
                                // so -2 is returned to the caller.
                                if (activeRef != null && (handled = activeRef.dispatchAction(16, param1, param2)) != -1) {
                                    return handled;
                                }
                                switch (param1) {
                                    case 131072:
                                        // Input 131072 moves toward cursorY unless param2 is 211.
                                        if (param2 != 211) {
                                            setTimer(scrollOffset);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    switch (kind) {
                        case -9999:
                            {
                                int handled;
                                switch (action) {
                                    case 0:
                                        handled = computeScore();
                                        break;
                                    case 2:
                                        handled = handleRange(param1, param2);
                                        break;
                                    case 3:
                                        switch (flags2) {
                                            case 131072:
                                                switch (phase) {
                                                    case 201:
                                                        handled = 1;
                                                        break;
                                                    default:
                                                        handled = -1;
                                                        break;
                                                }
                                                break;
                                            default:
                                                handled = -1;
                                                break;
                                        }
                                        break;
                                    case 8:
                                        if (!isReady()) {
                                            handled = -1;
                                            break;
                                        }
                                        handled = 1;
                                        break;
                                    case 2001:
                                        player.deactivate();
                                        resetState();
                                        player = this;
                                        restoreDefaults();
                                        resetTuning();
                                        tuning[0] = 2304;
                                        tuning[4] = 1024;
                                        tuning[5] = 2304;
                                        scrollOffset = tuning[4];
                                        handled = 1;
                                        break;
                                    default:
                                        handled = action >= 100 ? handleCommand(action) : -1;
                                        break;
                                }
                                result = handled;
                                break;
                            }
                        case 0:
                            result = handleKind0(action, param1, param2);
                            break;
                        case 4:
                            result = handleKind4(action, param1, param2);
                            break;
                        case 8:
                            result = handleKind8(action, param1, param2);
                            break;
                        case 18:
                            result = handleKind18(action, param1, param2);
                            break;
                        default:
                            break;
                    }
                    // Per-kind handlers report -1 or -2 when they left the action alone. Any other
                    // result is returned, and on an update tick the game is saved first.
                    if (result != -1 && result != -2) {
                        if (action == 0) {
                            saveGame();
                            queryValue(2003);
                        }
                        return result;
                    }
                    // This is the shared handling for actions the per-kind handler did not take.
                    switch (action) {
                        case -5:
                            if (isNotActive()) {
                                player = this;
                            }
                            // -5 makes this the player when it is active and always reports 1.
                            return 1;
                        case -4:
                            addOffsetEntry(kind, 25, 0);
                            setKindFlag(kind, 3);
                            setKindFlag(kind, 2);
                            setKindFlag(kind, 14);
                            setKindFlag(kind, 9);
                            setKindFlag(kind, 16);
                            setKindFlag(kind, 5);
                            setKindFlag(kind, 10);
                            setKindFlag(kind, 6);
                            setKindFlag(kind, 15);
                            setKindFlag(kind, 17);
                            setKindDepth(kind, 62);
                            return 1;
                        case -2:
                            // -2 restores saved state and then shares the set-up below with -1.
                            loadState();
                            break;
                        case -1:
                            break;
                        case 0:
                            {
                                updateState();
                                saveGame();
                                queryValue(2003);
                                return 1;
                            }
                        case 1:
                            {
                                counters[1] = getDispX();
                                counters[2] = getDispY();
                                // The shadow is skipped only for kind 18 while getX() is 43.
                                if (kind != 18 || getDispX() != 43) {
                                    drawShadow();
                                }
                                updateHeroState();
                                applyKeyFrame();
                                int frameCount;
                                // frameCount is checked for 0 before the remainder, so the modulus
                                // never divides by zero.
                                if (flags2 == 131072 && (phase == 212 || phase == 213) && (frameCount = Resources.spriteTable[27].frameCount(28)) != 0) {
                                    int frame = tickCount % frameCount;
                                    Sprite sprite = Resources.spriteTable[27];
                                    sprite.draw(Resources.graphics, 28, frame, posX - offsetX, posY - offsetY, direction, 0, 0);
                                }
                                return 1;
                            }
                        case 2:
                            return handleCoreEvent(param1, param2);
                        case 3:
                            handleSpecialState(param1, param2);
                            return 1;
                        // Action 18 always answers 100 for these kinds.
                        case 18:
                            return 100;
                        case 22:
                            {
                                // Action 22 is ignored unless the player's flags2 is 0 or 131072,
                                // but it is still reported as handled.
                                if (player.flags2 != 0 && player.flags2 != 131072) {
                                    return 1;
                                }
                                startDelay(-1);
                                int slide = computeSlideOffset();
                                setY(posY - slide);
                                // && binds tighter than ||, so a getX() of 19 matches any kind,
                                // while 2 matches kind 4 only.
                                if (kind == 4 && getDispX() == 2 || getDispX() == 19) {
                                    setRow(1);
                                    return 1;
                                }
                                if (phase != 212) {
                                    // findItem may return null. attachPiece is called with it
                                    // anyway, and only the spawn is skipped.
                                    Piece item = findItem(6);
                                    setRenderer(item);
                                    if (item != null) {
                                        setPosition(Resources.hitX, Resources.hitY);
                                    }
                                    clearMotion();
                                    setCounter0(0);
                                    setCounter1(0);
                                    moveTo(0, 0);
                                }
                                return 1;
                            }
                        case 1011:
                            {
                                // The value from query 2001 is taken before restoring and returned
                                // afterwards.
                                int value = queryValue(2001);
                                restoreSaved();
                                requestReset();
                                return value;
                            }
                        case 2003:
                            updateSpriteFrame(this);
                            return 1;
                        default:
                            if (action >= 100) {
                                return handleCommand(action);
                            }
                            return -1;
                    }
                    // Only -2 and -1 reach this point.
                    Resources.lastSound = -1;
                    // The sound and music cue runs only for a fresh -1 start while pauseFlag is
                    // set and paused is 0.
                    if (Resources.pauseFlag && Resources.paused == 0 && action == -1) {
                        queueSound(926);
                        setYWithTarget(1159);
                    }
                    if (isNotActive()) {
                        queryValue(2001);
                        restoreSaved();
                        requestReset();
                        restoreDefaults();
                        if (Resources.savedSound != -1) {
                            queueSound(Resources.savedSound);
                        }
                        if (Resources.savedMusic != -1) {
                            setYWithTarget(Resources.savedMusic);
                        }
                    }
                    // action is -1 or -2 here, so this runs for -1 only, and only when flags2 is 0
                    // or 131072.
                    if (action != -2 && (flags2 == 131072 || flags2 == 0)) {
                        moveTo(0, 0);
                    }
                    // counters must have at least 10 slots for this write.
                    counters[9] = -86065491;
                    setLayer(192);
                    setFlipped(Resources.levelDone);
                    setTimer(10);
                    playAnim(210);
                    // On a fresh start, kind 0 activates unless the game is paused; other kinds
                    // call clearDown instead.
                    if (action == -1) {
                        if (kind == 0) {
                            if (!Resources.isPaused()) {
                                releaseFire();
                            }
                        } else {
                            clearVelocityYAndTimer();
                        }
                    }
                    if (isNotActive()) {
                        updateSpriteFrame(this);
                        initScene();
                        exitCode = 0;
                    }
                    return 1;
                }
            case 1:
                return handleKind1(action);
            case 2:
                return handleKind2(action);
            case 3:
                return handleKind3(action);
            case 5:
                return handleKind5(action, param1);
            case 6:
                return handleKind6(action, param1);
            case 7:
                return handleKind7(action);
            case 9:
                return handleKind9(action, param1);
            case 10:
                return handleKind10(action);
            case 12:
                return handleKind12(action);
            case 13:
                return handleKind13(action, param1, param2);
            case 14:
                // Kind 14 picks its handler by state bit 1.
                if (hasParamFlag(1)) {
                    return handleKind14Active(action);
                }
                return handleKind14(action);
            case 15:
                return handleKind15(action);
            case 16:
                return handleKind16(action, param1, param2);
            case 17:
                return handleKind17(action);
            case 19:
                return handleKind19(action, param2);
            case 20:
                return handleKind20(action);
            case 21:
                return handleKind21(action, param2);
            case 22:
                return handleKind22(action, param1, param2);
            case 23:
                return handleKind23(action, param1, param2);
            case 24:
                return handleKind24(action);
            case 25:
                return handleKind25(action, param2);
            case 27:
                return handleKind27(action);
            case 28:
                return handleKind28(action);
            case 29:
                return handleKind29(action);
            case 30:
                return handleKind30(action);
            case 31:
                return handleInput(action, param1, param2);
            case 32:
                return handleKind32(action, param1);
            case 33:
                return handleKind33(action);
            case 34:
                return handleKind34(action, param1);
            case 35:
                return handleKind35(action);
            case 36:
                return handleKind36(action);
            case 37:
                return handleKind37(action);
            case 38:
                return handleKind38(action);
            case 39:
                return handleKind39(action);
            case 40:
                return handleKind40(action);
            case 41:
                return handleKind41(action, param2);
            case 42:
                return handleKind42(action);
            case 43:
                return handleKind43(action);
            case 44:
                return handleKind44(action);
            case 45:
                return handleKind45(action);
            case 46:
                return handleKind46(action);
            case 47:
                return handleKind47(action);
            case 48:
                return handleKind48(action);
            case 49:
                return handleKind49(action);
            case 52:
                return handleKind52(action);
            case 54:
                return handleKind54(action);
            case 55:
                return handleKind55(action);
            case 56:
                return handleKind56(action);
            case 57:
                return handleKind57(action);
            case 59:
                return handleKind59(action);
            case 61:
                return handleKind61(action);
            case 62:
                return handleKind62(action);
            case 63:
                return handleKind63(action);
            case 64:
                return handleKind64(action);
            case 65:
                return handleKind65(action);
            case 66:
                return handleKind66(action);
            case 67:
                return handleKind67(action);
            case 69:
                return handleKind69(action, param1, param2);
            case 70:
                return handleKind70(action);
            case 71:
                return handleKind71(action);
            case 72:
                return handleKind72(action);
            case 73:
                return handleKind73(action);
            case 74:
                return handleKind74(action, param1, param2);
            default:
                // Kinds 500 and up go through a second switch, where 501 to 507 share one handler.
                switch (kind) {
                    case 500:
                        return handleKind500(action);
                    case 501:
                    case 502:
                    case 503:
                    case 504:
                    case 505:
                    case 506:
                    case 507:
                        return handleKind501(action);
                    default:
                        // Any other kind only keeps its animation origin in step with its position
                        // on updates, and always reports -1.
                        if (action == 0) {
                            int originX = posX - Resources.tileOffsets[0][13];
                            int originY = posY - Resources.rowOffset(0);
                            if (animation != null) {
                                animation.drawX = originX;
                                animation.drawY = originY;
                            }
                            return -1;
                        }
                        return -1;
                }
        }
    }
}
