import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable
{



























































    // Packs nextState with the rounded fixed-point position into one key
    private int cellKey()
    {
        // Both positions are rounded to whole units of 4096 (16 pixels in 8.8 fixed point). For
        // example, pendingAction 65536 becomes ((65536 >> 4) + 128) >> 8 = 16. The X part is not
        // shifted, so it must stay within 0..1023 or it runs into the Y bits; Y likewise must fit
        // in 10 bits below nextState.
        return (nextState << 20) + ((fixedY >> 4) + 128 >> 8 << 10) + ((fixedX >> 4) + 128 >> 8);
    }

    private void updateHeroState()
    {
        final boolean hasKey;
        // Effect 13 is begun before the animation renders and ended afterwards. The begin runs
        // only for counter values above 0 other than 100, but the end runs whenever bit 16 is set.
        if (hasKey = hasKindFlag(16))
        {
            final GameCanvas self = this;
            final int kindValue = self.kind;
            final int idx = 16;
            final int slot = kindValue;
            final int index = 2 + getTableA(kindValue, idx);
            int value;
            if ((value = self.counters[index]) > 0 && value != 100)
            {
                Resources.beginEffect(13, false);
                Resources.effectParams[13][1] = value;
            }
        }
        if (this.animation != null)
        {
            // The animation is placed in screen coordinates by subtracting the camera.
            final int dx = this.posX - GameCanvas.offsetX;
            final int dy = this.posY - GameCanvas.offsetY;
            Renderer anim;
            (anim = this.animation).drawX = dx;
            anim.drawY = dy;
            this.animation.render();
        }
        if (hasKey)
        {
            Resources.endEffect(13, false);
        }
        updateView();
    }

    private void updateView()
    {
        // Targets are applied only in game state 14 while not frozen.
        if (Resources.state == 14 && !Resources.frozen)
        {
            updateAnimationSpeed(this);
        }
    }

    private static void drawFrame(final int setIndex, final int animId, final int x, final int y, final int scale, final int frame)
    {
        final Sprite sprite = Resources.spriteTable[setIndex];
        final Sprite spr = sprite;
        final int count;
        // An animation with no frames returns before the modulo, which would otherwise divide by
        // zero.
        if ((count = sprite.frameCount(animId)) == 0)
        {
            return;
        }
        final int index;
        // A frame of -1 cycles with the global tick count. Any other negative frame gives a
        // negative index from %.
        if (frame == -1)
        {
            index = GameCanvas.tickCount % count;
        }
        else
        {
            index = frame % count;
        }
        final Graphics g = Resources.graphics;
        final int dxPos = x - Resources.tileOffsets[0][13];
        final int dyPos = y - Resources.rowOffset(0);
        final int px = dxPos;
        final int pi = index;
        final Graphics graphics = g;
        final Sprite s2 = spr;
        spr.draw(graphics, animId, pi, px, dyPos, scale, 0, 0);
    }

    /**
     * 8.8 fixed point. The shift floors, so -1 becomes -1, not 0.
     */
    public static int fromFixed(final int value)
    {
        return value >> 8;
    }

    public static int toFixed(final int value)
    {
        return value << 8;
    }

    // Octagonal approximation of the vector length
    public static final int approxDistance(int dx, int dy)
    {
        if (dx < 0)
        {
            dx = -dx;
        }
        if (dy < 0)
        {
            dy = -dy;
        }
        final int minor;
        final int major;
        if (dx < dy)
        {
            minor = dx;
            major = dy;
        }
        else
        {
            minor = dy;
            major = dx;
        }
        // Computes about 0.961 * major + 0.398 * minor, since the coefficients are 246/256 and
        // 102/256. For example, dx 768 and dy 1024 (3.0 and 4.0 in 8.8) give (1024*246 + 768*102)
        // >> 8 = 1290, against an exact length of 1280. The result can be a few percent high.
        return (major << 8) + (major << 3) - (major << 4) - (major << 1) + (minor << 7) - (minor << 5) + (minor << 3) - (minor << 1) >> 8;
    }

    private boolean moveBy(final int destX, final int destY, final int speed)
    {
        // The default arrival radius is |speed| * 5/8 + 1, so a speed of 256 arrives within 161.
        // The radius is always at least 1, which keeps the distance used as a divisor in tryMove
        // nonzero.
        return tryMove(destX, destY, speed, (Math.abs(speed) >> 1) + (Math.abs(speed) >> 3) + 1, true, true, fixedX, fixedY);
    }

    private boolean moveToward(final int destX, final int destY, final int speed, final boolean alongX, final boolean alongY)
    {
        return tryMove(destX, destY, speed, (Math.abs(speed) >> 1) + (Math.abs(speed) >> 3) + 1, alongX, alongY, fixedX, fixedY);
    }

    /**
     * Returns true once within arriveDist of the destination and false while still moving. Only
     * the axes selected by alongX and alongY take part in the distance and in the velocity update.
     */
    private boolean tryMove(final int destX, final int destY, final int speed, final int arriveDist, final boolean alongX, final boolean alongY, final int fromX, final int fromY)
    {
        final int dxDelta = destX - fromX;
        final int dyDelta = destY - fromY;
        final int distance;
        int arrived;
        // Arrival counts only selected axes. With alongY false, any vertical offset is ignored.
        if ((arrived = ((distance = approxDistance(alongX ? dxDelta : 0, alongY ? dyDelta : 0)) <= arriveDist) ? 1 : 0) == 0)
        {
            // Bit 67108864 is set only after a call that did not arrive, so the first call of a
            // move never runs this overshoot test. A negative dot product between (from - dest)
            // and (target - current) also counts as arrival.
            if (hasDirectionFlag(67108864))
            {
                final int ox = alongX ? (fromX >> 8) - (destX >> 8) : 0;
                final int oy = alongY ? (fromY >> 8) - (destY >> 8) : 0;

                final int wxv = targetX - (fixedX >> 8);
                final int wyv = oy;
                final int wx = ox;

                if ((wx * wxv + wyv * (targetY - (fixedY >> 8))) < 0)
                {
                    arrived = 1;
                }
            }
            setDirectionFlag(67108864);
        }
        if (arrived != 0)
        {
            // The in-transit bit is cleared on arrival, so the next move starts without the
            // overshoot test.
            clearDirectionFlag(67108864);
        }
        if (arrived != 0)
        {
            // With bit 4 set, arrival leaves the position alone and sets the velocity to the
            // remaining delta. Otherwise the state is reset and the position is snapped.
            if (hasKindFlag(4))
            {
                if (alongX)
                {
                    final int nx = dxDelta;
                    final GameCanvas self = this;
                    velocityX = nx;
                }
                if (alongY)
                {
                    final int ny = dyDelta;
                    final GameCanvas self = this;
                    velocityY = ny;
                }
            }
            else
            {
                clearMotion();
                if (alongX)
                {
                    // When fromX is the current pendingAction this is exactly destX. Otherwise the
                    // offset between fromX and the current position is kept.
                    setPositionFixed(destX + fixedX - fromX, fixedY);
                }
                if (alongY)
                {
                    setPositionFixed(fixedX, destY + fixedY - fromY);
                }
            }
            return true;
        }
        if (dxDelta != 0 && alongX)
        {
            // speed * delta / 256 is rounded, and long arithmetic avoids overflowing int for large
            // speeds or deltas.
            final int nv = (int)((long)speed * dxDelta + 128 >> 8);
            final int ln = distance;
            final int vx = nv;
            // Divides by the distance with rounding to the nearest: the quotient is doubled, 1 is
            // added, then it is halved. For example, speed 512, dx 768 and distance 1290 give nv
            // 1536 and ((1536 << 9) / 1290 + 1) >> 1 = 305.
            final int ratio = (int)(((long)nv << 8 << 1) / ln + 1L) >> 1;
            final GameCanvas self = this;
            velocityX = ratio;
        }
        if (dyDelta != 0 && alongY)
        {
            final int nv = (int)((long)speed * dyDelta + 128 >> 8);
            final int ln = distance;
            final int vy = nv;
            final int ratio = (int)(((long)nv << 8 << 1) / ln + 1L) >> 1;
            final GameCanvas self = this;
            velocityY = ratio;
        }
        return false;
    }

    private int horizontalGap(final GameCanvas other)
    {
        final int gap;
        // Measures the gap between facing edges, picking sides by the centre. The absolute value
        // turns an overlap depth into a positive number as well.
        return Math.abs(gap = (other.centerX() > this.centerX()) ? (other.bounds[0] - this.bounds[2]) : (this.bounds[0] - other.bounds[2]));
    }

    /**
     * Edges are inclusive, so touching rectangles intersect. A rectangle that collapses to a
     * single point never intersects anything, and a null argument gives false.
     */
    private static boolean intersects(final int[] rectA, final int[] rectB)
    {
        if (rectA != null && rectB != null)
        {
            if (rectA[0] > rectB[2])
            {
                return false;
            }
            if (rectA[2] < rectB[0])
            {
                return false;
            }
            if (rectA[1] > rectB[3])
            {
                return false;
            }
            if (rectA[3] < rectB[1])
            {
                return false;
            }
            if (rectA[0] == rectA[2] && rectA[1] == rectA[3])
            {
                return false;
            }
            if (rectB[0] == rectB[2] && rectB[1] == rectB[3])
            {
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean overlapsWith(final GameCanvas other)
    {
        return intersects(bounds, other.bounds);
    }

    private static boolean pointInside(final int px, final int py, final int[] rect)
    {
        if (rect == null)
        {
            return false;
        }
        if (px < rect[0])
        {
            return false;
        }
        if (px > rect[2])
        {
            return false;
        }
        if (py < rect[1])
        {
            return false;
        }
        if (py > rect[3])
        {
            return false;
        }
        return true;
    }

    /**
     * Writes the camera view into the shared scratchRect, so any earlier contents are overwritten.
     */
    private static boolean inViewport(final int[] rect)
    {
        if (rect == null)
        {
            return false;
        }
        scratchRect[0] = GameCanvas.offsetX;
        scratchRect[1] = GameCanvas.offsetY;
        scratchRect[2] = scratchRect[0] + ScreenConfig.screenWidth;
        scratchRect[3] = scratchRect[1] + ScreenConfig.screenHeight;
        return intersects(scratchRect, rect);
    }

    /**
     * Overwrites scratchRect and tests each of rect's four edges as a segment against it. The test
     * stops at the first edge that reports 1.
     */
    static boolean rectIntersects(final int left, final int top, final int right, final int bottom, final int[] rect)
    {
        scratchRect[0] = left;
        scratchRect[1] = top;
        scratchRect[2] = right;
        scratchRect[3] = bottom;
        final int[] s1 = scratchRect;
        final int[] r1 = rect;
        final int[] s2 = s1;
        if (Resources.sweep(s1[0], s2[1], s2[2], s2[3], r1[0], r1[1], r1[0], r1[3]) == 1)
        {
            return true;
        }
        if (Resources.sweep(s2[0], s2[1], s2[2], s2[3], r1[2], r1[1], r1[2], r1[3]) == 1)
        {
            return true;
        }
        if (Resources.sweep(s2[0], s2[1], s2[2], s2[3], r1[0], r1[1], r1[2], r1[1]) == 1)
        {
            return true;
        }
        if (Resources.sweep(s2[0], s2[1], s2[2], s2[3], r1[0], r1[3], r1[2], r1[3]) == 1)
        {
            return true;
        }
        return false;
    }

    private static boolean inRange(final int value, final int bound1, final int bound2)
    {
        // Bounds may come in either order, and both ends count as inside.
        if (value >= bound1 && value <= bound2 || value >= bound2 && value <= bound1)
        {
            return true;
        }
        return false;
    }

    // Collects the 20-pixel grid cells along a line; entry 0 holds the count,
    // each further entry packs (x / 20 << 16) + y / 20
    private static int[] lineCells(int x0, int y0, int x1, int y1)
    {
        final int[] cells = GameCanvas.pathBuffer;
        cells[0] = 0;
        int count = 1;
        final boolean steep;
        // For a steep line the axes are swapped so the loop always steps along the longer axis.
        // Packing swaps them back so x stays in the high half.
        if (steep = (Math.abs(y1 - y0) > Math.abs(x1 - x0))) {
            final int t0 = x0;
            x0 = y0;
            y0 = t0;
            final int t1 = x1;
            x1 = y1;
            y1 = t1;
        }
        final boolean reversed;
        // Stepping always runs left to right. A reversed line is flipped at the end so the cells
        // run from the original start.
        if (reversed = (x0 > x1)) {
            final int t0 = x0;
            x0 = x1;
            x1 = t0;
            final int t1 = y0;
            y0 = y1;
            y1 = t1;
        }
        final int runX = x1 - x0;
        final int absDy = Math.abs(y1 - y0);
        // Entry 0 holds the count, so cell data starts at index 1 and the next free slot is 2.
        count++;
        int firstCell;
        if (steep) {
            firstCell = (y0 / 20 << 16) + x0 / 20;
        }
        else {
            firstCell = (x0 / 20 << 16) + y0 / 20;
        }
        cells[1] = firstCell;
        cells[0] = 1;
        // A zero-length run yields only the start cell.
        if (runX == 0) {
            return cells;
        }
        int toBoundary;
        if (reversed) {
            toBoundary = x0 % 20;
        }
        else {
            toBoundary = 20 - x0 % 20;
        }
        int stepX = x0 + toBoundary;
        int lastStep = 0;
        // This is the error term for the first jump to a cell boundary, and the offset is rounded
        // up when inexact. The first step therefore lands on the grid line rather than one full
        // cell away.
        final int error0 = runX / 2 - absDy * toBoundary;
        int offset = Math.abs(error0 / runX);
        if (error0 % runX != 0 && absDy != 0) {
            ++offset;
        }
        final int startY = y0 + ((y0 < y1) ? offset : (-offset));
        int error = error0 % runX;
        int curY = startY;
        int cellY = startY / 20;
        // lastStep forces one extra pass with stepX clamped to x1, so the end cell is always
        // recorded.
        for (; stepX <= x1 || lastStep != 0; stepX += 20) {
            if (lastStep != 0) {
                stepX = x1;
                lastStep = 0;
            }
            else if (stepX + 20 > x1) {
                lastStep = 1;
            }
            int cell;
            if (steep) {
                cell = (curY / 20 << 16) + stepX / 20;
            }
            else {
                cell = (stepX / 20 << 16) + curY / 20;
            }
            cells[count++] = cell;
            cells[0] = count - 1;
            final int shift = Math.abs(((error -= absDy * 20) - (runX - 1)) / runX);
            curY = startY + ((y0 < y1) ? shift : (-shift));
            // When the minor coordinate enters a new cell inside the segment's span, the cell
            // beside it is also recorded. This way a diagonal crossing does not skip a cell. A
            // value exactly on the boundary (remainder 0, or 19 going up) is not added twice.
            if (curY / 20 != cellY && curY >= Math.min(y0, y1) && curY <= Math.max(y0, y1)) {
                if ((y0 < y1) ? (curY % 20 != 0) : (Math.abs(curY % 20) != 19)) {
                    final int extraCell;
                    if (steep) {
                        extraCell = (curY / 20 << 16) + stepX / 20;
                    }
                    else {
                        extraCell = (stepX / 20 << 16) + curY / 20;
                    }
                    cells[count++] = extraCell;
                    cells[0] = count - 1;
                }
                cellY = curY / 20;
            }
        }
        if (reversed) {
            final int total = cells[0];
            // The list is reversed in place over entries 1..count, leaving entry 0 untouched.
            for (int i = 1; i < 1 + cells[0] / 2; ++i) {
                final int tmp = cells[i];
                cells[i] = cells[total + 1 - i];
                cells[total + 1 - i] = tmp;
            }
        }
        return cells;
    }

    public static int angleOf(final int dx, final int dy)
    {
        return angleFromVector(dx, dy);
    }

    private static int angleBetween(final int x0, final int y0, final int x1, final int y1)
    {
        return angleFromVector(x1 - x0, y1 - y0);
    }

    // Looks the angle up in the tangent table by binary search, then mirrors it into the right quadrant
    private static int angleFromVector(int dx, int dy)
    {
        if (dx == 0)
        {
            if (dy >= 0)
            {
                return Resources.ANGLE_QUARTER;
            }
            return Resources.THREE_QUARTER_TURN;
        }
        else
        {
            int negX = 0;
            if (dx < 0)
            {
                dx = -dx;
                negX = 1;
            }
            int negY = 0;
            if (dy < 0)
            {
                dy = -dy;
                negY = 1;
            }
            final int ratio;
            final int probe = ratio = (dy << 8) / dx;
            int lo = 0;
            int hi = Resources.ANGLE_QUARTER;
            while (lo + 1 < hi)
            {
                final int mid = lo + hi >> 1;
                if (probe > Resources.tangent(mid))
                {
                    lo = mid;
                }
                else
                {
                    hi = mid;
                }
            }
            final int found;
            // Takes hi only when the probe reaches its tangent, so an inexact ratio rounds down to
            // lo.
            if (probe < Resources.tangent(hi))
            {
                found = lo;
            }
            else
            {
                found = hi;
            }
            int angle = found;
            if (negX != 0)
            {
                angle = Resources.ANGLE_HALF - found;
                // Mirroring an inexact angle subtracts one more step, which keeps the rounding
                // direction consistent across quadrants.
                if (ratio != Resources.tangent(found))
                {
                    --angle;
                }
            }
            if (negY != 0)
            {
                angle = -angle;
                if (ratio != Resources.tangent(found))
                {
                    --angle;
                }
                // Adding fullTurn after negation keeps the result non-negative.
                angle += Resources.turnUnits;
            }
            return angle;
        }
    }

    /**
     * Uses the same rounding division as tryMove. A zero distance gives (0, 0) instead of dividing
     * by zero. The returned array is the shared moveResult, which scaleByAngle also overwrites.
     */
    private static int[] rotateVector(final int speed, final int x0, final int y0, final int x1, final int y1)
    {
        final int[] moveResult = GameCanvas.moveResult;
        final int dx = x1 - x0;
        final int dy = y1 - y0;
        final int distance;
        if ((distance = approxDistance(dx, dy)) == 0)
        {
            moveResult[0] = 0;
            moveResult[1] = 0;
            return moveResult;
        }
        final int scaledX = (int)((long)speed * dx + 128 >> 8);
        final int vx = (int)(((long)scaledX << 8 << 1) / distance + 1L) >> 1;
        final int scaledY = (int)((long)speed * dy + 128 >> 8);
        final int vy = (int)(((long)scaledY << 8 << 1) / distance + 1L) >> 1;
        moveResult[0] = vx;
        moveResult[1] = vy;
        return moveResult;
    }

    public static int[] scaleByAngle(final int length, final int angle)
    {
        final int[] moveResult = GameCanvas.moveResult;
        final int vx = length * Resources.cos(angle) >> 8;
        // The sine is taken as cos(quarterTurn - angle), which needs no separate table.
        final int vy = length * Resources.cos(Resources.ANGLE_QUARTER - angle) >> 8;
        moveResult[0] = vx;
        moveResult[1] = vy;
        return moveResult;
    }

    private static int clamp(final int value, final int min, final int max)
    {
        if (value < min)
        {
            return min;
        }
        if (value > max)
        {
            return max;
        }
        return value;
    }

    private static boolean isBetween(final int value, final int min, final int max)
    {
        if (value >= min && value <= max)
        {
            return true;
        }
        return false;
    }

    private static boolean isBetweenUnordered(final int value, final int bound1, final int bound2)
    {
        final int min = Math.min(bound1, bound2);
        final int max = Math.max(bound1, bound2);
        if (value >= min && value <= max)
        {
            return true;
        }
        return false;
    }

    public final int centerX()
    {
        // The shift floors, so a negative odd sum rounds toward negative infinity rather than
        // toward zero.
        return bounds[0] + bounds[2] >> 1;
    }

    public final int centerY()
    {
        return bounds[1] + bounds[3] >> 1;
    }

    private static int centerXOf(final int[] rect)
    {
        return rect[0] + rect[2] >> 1;
    }

    private static int centerYOf(final int[] rect)
    {
        return rect[1] + rect[3] >> 1;
    }

    public final void setFlipped(final boolean flipped)
    {
        if (flipped) {
            setDirectionFlag(524288);
            return;
        }
        clearDirectionFlag(524288);
    }

    public final boolean isFlagged()
    {
        return hasDirectionFlag(1048576);
    }

    public final void markLanded()
    {
        setDirectionFlag(1048576);
        setDirectionFlag(262144);
    }

    private void releaseFire()
    {
        clearDirectionFlag(32);
    }

    public final void deactivate()
    {
        setDirectionFlag(32);
    }

    public final boolean isNotActive()
    {
        // True while bit 32 is clear. holdFire sets it and releaseFire clears it.
        if ((!hasDirectionFlag(32)))
        {
            return true;
        }
        return false;
    }

    private void unregister()
    {
        final GameCanvas self = this;
        setDirectionFlag(64);
        final GameCanvas self2 = this;
        setDirectionFlag(32);
    }

    private void setFlag4194304IfIdle()
    {
        if (!hasDirectionFlag(1048576))
        {
            setDirectionFlag(4194304);
        }
    }

    private int readCounter0()
    {
        final int kindValue = this.kind;
        final int idx = 2;
        final int slot = kindValue;
        final int index = 0 + getTableA(kindValue, idx);
        return counters[index];
    }

    public final void setCounter0(final int value)
    {
        final int kindValue = this.kind;
        final int idx = 2;
        final int slot = kindValue;
        final int index = 0 + getTableA(kindValue, idx);
        counters[index] = value;
    }

    private void turnBy(final int value)
    {
        final int kindValue = this.kind;
        final int idx = 2;
        final int slot = kindValue;
        final int index = 0 + getTableA(kindValue, idx);
        counters[index] += value;
    }

    private void setCounter1(final int value)
    {
        final int kindValue = this.kind;
        final int idx = 2;
        final int slot = kindValue;
        final int index = 1 + getTableA(kindValue, idx);
        counters[index] = value;
    }

    private int readCounter2()
    {
        final int kindValue = this.kind;
        final int idx = 2;
        final int slot = kindValue;
        final int index = 2 + getTableA(kindValue, idx);
        return counters[index];
    }

    private void setCounter2(final int value)
    {
        final int kindValue = this.kind;
        final int idx = 2;
        final int slot = kindValue;
        final int index = 2 + getTableA(kindValue, idx);
        counters[index] = value;
    }

    private int getAccelX()
    {
        final int kindValue = this.kind;
        final int idx = 2;
        final int slot = kindValue;
        final int index = 4 + getTableA(kindValue, idx);
        return counters[index];
    }

    private void setCounter4(final int value)
    {
        final int kindValue = this.kind;
        final int idx = 2;
        final int slot = kindValue;
        final int index = 4 + getTableA(kindValue, idx);
        counters[index] = value;
    }

    private int getOffsetX()
    {
        final int kindValue = this.kind;
        final int idx = 2;
        final int slot = kindValue;
        final int index = 5 + getTableA(kindValue, idx);
        return counters[index];
    }

    private void setCounter5(final int value)
    {
        final int kindValue = this.kind;
        final int idx = 2;
        final int slot = kindValue;
        final int index = 5 + getTableA(kindValue, idx);
        counters[index] = value;
    }

    public final int readCounter9()
    {
        final int kindValue = this.kind;
        final int idx = 9;
        final int slot = kindValue;
        final int index = 0 + getTableA(kindValue, idx);
        return counters[index];
    }

    private void setCounter9(final int value)
    {
        final int kindValue = this.kind;
        final int idx = 9;
        final int slot = kindValue;
        final int index = 0 + getTableA(kindValue, idx);
        counters[index] = value;
    }

    private void addCounter9(final int value)
    {
        final int kindValue = this.kind;
        final int idx = 9;
        final int slot = kindValue;
        final int index = 0 + getTableA(kindValue, idx);
        counters[index] += value;
        if (counters[index] < 0)
        {
            counters[index] = 0;
        }
        // Keeps counter 9 within 0..maxCounter9 after every addition.
        if (counters[index] > maxCounter9())
        {
            counters[index] = maxCounter9();
        }
    }

    public final int maxCounter9()
    {
        final int kindValue = this.kind;
        final int idx = 9;
        final int slot = kindValue;
        final int index = 1 + getTableA(kindValue, idx);
        return counters[index];
    }

    private void setLayer(final int value)
    {
        final int kindValue = this.kind;
        final int idx = 9;
        final int slot = kindValue;
        final int index = 1 + getTableA(kindValue, idx);
        // The argument is ignored, and both the maximum and the current value become 192.
        counters[index] = 192;
        setCounter9(192);
    }

    private int readCounter12()
    {
        final int kindValue = this.kind;
        final int idx = 12;
        final int slot = kindValue;
        final int index = 0 + getTableA(kindValue, idx);
        return counters[index];
    }

    private void clearCounter12(final int value)
    {
        final int kindValue = this.kind;
        final int idx = 12;
        final int slot = kindValue;
        final int index = 0 + getTableA(kindValue, idx);
        // The argument is ignored, and the counter is always zeroed.
        counters[index] = 0;
    }

    private void addCounter12(final int value)
    {
        final int kindValue = this.kind;
        final int idx = 12;
        final int slot = kindValue;
        final int index = 0 + getTableA(kindValue, idx);
        counters[index] += value;
    }

    private GameCanvas getLinkedA()
    {
        final int kindValue = this.kind;
        final int idx = 3;
        final int slot = kindValue;
        final int index = 0 + getTableB(kindValue, idx);
        return targets[index];
    }

    private GameCanvas getLinkedB()
    {
        final int kindValue = this.kind;
        final int idx = 4;
        final int slot = kindValue;
        final int index = 0 + getTableB(kindValue, idx);
        return targets[index];
    }

    private void setLinkedA(final GameCanvas target)
    {
        // When the player gains a non-null link, setLevel(null) runs before the link is stored.
        if (this == GameCanvas.player && target != null)
        {
            setRenderer((Piece)null);
        }
        final int kindValue = this.kind;
        final int idx = 3;
        final int slot = kindValue;
        final int index = 0 + getTableB(kindValue, idx);
        targets[index] = target;
    }

    private void setLinkedB(final GameCanvas target)
    {
        final int kindValue = this.kind;
        final int idx = 4;
        final int slot = kindValue;
        final int index = 0 + getTableB(kindValue, idx);
        targets[index] = target;
    }

    private void attachChild(final GameCanvas target, final int offset)
    {
        final int kindValue = this.kind;
        final int idx = 18;
        final int slot = kindValue;
        // offset is added to this kind's base, so it must stay inside that kind's slots in
        // targets.
        final int base = getTableB(kindValue, idx);
        targets[base + offset] = target;
    }

    private void setStrength(final int value)
    {
        final int kindValue = this.kind;
        final int idx = 16;
        final int slot = kindValue;
        final int index = 2 + getTableA(kindValue, idx);
        counters[index] = value;
    }

    private int readCounter17()
    {
        final int kindValue = this.kind;
        final int idx = 17;
        final int slot = kindValue;
        final int index = 0 + getTableA(kindValue, idx);
        return counters[index];
    }

    private void setCounter17(final int value)
    {
        final int kindValue = this.kind;
        final int idx = 17;
        final int slot = kindValue;
        final int index = 0 + getTableA(kindValue, idx);
        counters[index] = value;
    }

    private boolean isFleeingFrom(final int action)
    {
        // Reads player, so player must be non-null here. A phase of 206 counts regardless of
        // action, but only while the player is not moving down.
        if (GameCanvas.player.velocityY <= 0 && (action == 201 || action == 16 || phase == 206))
        {
            return true;
        }
        return false;
    }

    private static boolean isAttackKey(final int key)
    {
        if (key != 11 && key != 12 && key != 5)
        {
            return false;
        }
        return true;
    }

    private static boolean isSwimState(final int key)
    {
        if (key == 1 || key == 18 || key == 19)
        {
            return true;
        }
        return false;
    }
}
