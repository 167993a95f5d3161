import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable
{






    /**
     * Returns this actor's own bounds array as left, top, right, bottom, so each call overwrites
     * what earlier callers hold. Returns null when there is no event override and no animation
     * data.
     */
    public final int[] getBounds()
    {
        if (this.bounds == null)
        {
            this.bounds = new int[4];
        }
        // A result of -1 from event 8 means no override, and the bounds come from the sprite
        // frame. Any other result uses the array's current contents: the vertical flip always
        // applies, the horizontal flip only when the result is 1.
        int i = dispatchAction(8, -1, -1);
        if (-1 != i)
        {
            if (1 == i)
            {
                if (this.hasDirectionFlag(1))
                {
                    int t = this.bounds[0];
                    // A flip negates and swaps the edges, e.g. left -4, right 10 becomes left -10,
                    // right 4.
                    this.bounds[0] = -this.bounds[2];
                    this.bounds[2] = -t;
                }
            }
            if (this.hasDirectionFlag(2))
            {
                int t = this.bounds[1];
                this.bounds[1] = -this.bounds[3];
                this.bounds[3] = -t;
            }
        }
        else
        {
            boolean isValid = false;
            GameCanvas physics = this;
            if (this.animation != null && physics.getAnimationData() != null)
            {
                if (physics.bounds == null)
                {
                    physics.bounds = new int[4];
                }
                int[] bounds = physics.bounds;
                Sprite spriteData = physics.getAnimationData();
                int typeIndex = physics.animation.mode;
                int frameIndex = physics.animation.level;
                // Frames without collision rects use the whole frame bounds (code -1); otherwise
                // collision rect 0 is used.
                if (spriteData.getRectCount(spriteData.getFrameId(typeIndex, frameIndex)) <= 0)
                {
                    physics.computeRotatedBounds(spriteData, bounds, typeIndex, frameIndex, -1, physics.direction & 7);
                }
                else
                {
                    physics.computeRotatedBounds(spriteData, bounds, typeIndex, frameIndex, 0, physics.direction & 7);
                }
                isValid = true;
            }
            if (!isValid)
            {
                return null;
            }
        }
        this.bounds[0] = this.bounds[0] + this.posX;
        this.bounds[1] = this.bounds[1] + this.posY;
        this.bounds[2] = this.bounds[2] + this.posX;
        this.bounds[3] = this.bounds[3] + this.posY;
        // Normalize after adding the anchor so that left <= right and top <= bottom for every
        // caller.
        if (this.bounds[0] > this.bounds[2])
        {
            int t2 = this.bounds[0];
            this.bounds[0] = this.bounds[2];
            this.bounds[2] = t2;
        }
        if (this.bounds[1] > this.bounds[3])
        {
            int t1 = this.bounds[1];
            this.bounds[1] = this.bounds[3];
            this.bounds[3] = t1;
        }
        return this.bounds;
    }

    private int[] buildCells(int dir)
    {
        // Writes into the shared static buffer, so the result is only valid until the next call on
        // any actor. Unlike getBounds, it does not normalize edge order.
        return this.fillCells(GameCanvas.cellBuffer, dir);
    }

    private int[] fillCells(int[] r, int dirOverride)
    {
        this.computeRotatedBounds(this.getAnimationData(), r, this.animation.mode, this.animation.level, dirOverride, this.direction & 7);
        r[0] = r[0] + this.posX;
        r[1] = r[1] + this.posY;
        r[2] = r[2] + this.posX;
        r[3] = r[3] + this.posY;
        return r;
    }

    private int computeSlot()
    {
        return this.animation.sprite.getRectCount(this.animation.sprite.getFrameId(this.getDispX(), this.animation.level));
    }

    private void computeRotatedBounds(Sprite sprite, int[] rect, int animType, int frameIdx, int dirCode, int rotFlags)
    {
        // A rect index past the frame's rect count gives an all-zero rect. Code -1 never hits
        // this, since a count is never below zero.
        if (sprite.getRectCount(sprite.getFrameId(animType, frameIdx)) <= dirCode)
        {
            rect[0] = 0;
            rect[1] = 0;
            rect[2] = 0;
            rect[3] = 0;
            return;
        }
        if (dirCode == -1)
        {
            // Whole-frame bounds come back from the sprite as they are, without the offset
            // handling below.
            sprite.getFrameBounds(rect, animType, frameIdx, 0, 0, rotFlags);
            return;
        }
        else
        {
            sprite.getCollisionRect(animType, frameIdx, dirCode, rect, 0, false);
        }
        // Collision rects arrive as x, y, width, height and are turned into edge coordinates
        // below.
        int tmpX = rect[0];
        int tmpY = rect[1];
        int tmpW = rect[2];
        int tmpH = rect[3];
        int actual = sprite.getFrameFlags(animType, frameIdx);
        int ox = sprite.getOffsetX(animType, frameIdx);
        int oy = sprite.getOffsetY(animType, frameIdx);
        if (this.hasDirectionFlag(1))
        {
            ox = -ox;
        }
        if (this.hasDirectionFlag(2))
        {
            oy = -oy;
        }
        // Frame is drawn rotated by 90 degrees
        if ((actual & 4) != 0)
        {
            rect[0] = tmpX;
            rect[2] = tmpX + tmpW;
            rect[1] = tmpY;
            rect[3] = tmpY + tmpH;
            // Rotates the edges a quarter turn, (l, t, r, b) -> (-b, l, -t, r).
            int tmp = rect[3];
            rect[3] = rect[2];
            rect[2] = -rect[1];
            rect[1] = rect[0];
            rect[0] = -tmp;
            if (this.hasDirectionFlag(1))
            {
                int tmpx = rect[0];
                // This reduces to rect[0] = -rect[2]: a plain negate-and-swap about zero.
                rect[0] = -(rect[2] - tmpX) - tmpX;
                rect[2] = -(tmpx - tmpX) - tmpX;
            }
            if (this.hasDirectionFlag(2))
            {
                int tmpy = rect[1];
                rect[1] = -(rect[3] - tmpY) - tmpY;
                rect[3] = -(tmpy - tmpY) - tmpY;
            }
            rect[0] = rect[0] + ox;
            rect[2] = rect[2] + ox;
            rect[1] = rect[1] + oy;
            rect[3] = rect[3] + oy;
            return;
        }
        rect[0] = tmpX + ox;
        rect[2] = tmpX + tmpW + ox;
        rect[1] = tmpY + oy;
        rect[3] = tmpY + tmpH + oy;
        if (this.hasDirectionFlag(1))
        {
            int tmpx1 = rect[0];
            rect[0] = -(rect[2] - tmpX) - tmpX;
            rect[2] = -(tmpx1 - tmpX) - tmpX;
        }
    }

    public static void requestReset()
    {
        GameCanvas.paused = true;
    }

    public static void pollInput()
    {
        // A pending reset clears every input flag and skips key polling for this call.
        if (GameCanvas.paused)
        {
            GameCanvas.paused = false;
            GameCanvas.blockedLeft = GameCanvas.blockedRight = GameCanvas.facingLeft = GameCanvas.isGameOver = false;
            GameCanvas.paused2 = GameCanvas.boostLeft = GameCanvas.altHeld = false;
            GameCanvas.isBossActive = GameCanvas.isAirborne = GameCanvas.actionA = GameCanvas.upHeld = GameCanvas.aPressed = GameCanvas.bPressed = GameCanvas.elapsed = GameCanvas.actionHeld = false;
            GameCanvas.downHeld = false;
            ScreenState.initAll();
            return;
        }
        GameCanvas.idleTicks = 7;
        GameCanvas.delayTicks = 13;
        GameCanvas.keyRight = 15;
        GameCanvas.defaultSpeed = 9;
        GameCanvas.keyState = 1;
        GameCanvas.boardWidth = 2;
        GameCanvas.blockedLeft = ScreenState.isKeyPressed(GameCanvas.keyState) || ScreenState.isKeyPressed(8);
        GameCanvas.blockedRight = ScreenState.isKeyPressed(GameCanvas.boardWidth) || ScreenState.isKeyPressed(14);
        GameCanvas.facingLeft = ScreenState.isKeyHeld(GameCanvas.keyState) || ScreenState.isKeyHeld(8);
        GameCanvas.isGameOver = ScreenState.isKeyHeld(GameCanvas.boardWidth) || ScreenState.isKeyHeld(14);
        GameCanvas.paused2 = ScreenState.isKeyHeld(GameCanvas.boardHeight);
        GameCanvas.boostLeft = ScreenState.isKeyPressed(GameCanvas.idleTicks);
        GameCanvas.altHeld = ScreenState.isKeyPressed(GameCanvas.defaultSpeed);
        GameCanvas.actionA = ScreenState.isKeyHeld(3) || ScreenState.isKeyHeld(10);
        GameCanvas.upHeld = ScreenState.isKeyHeld(4) || ScreenState.isKeyHeld(12);
        // Relies on isFleeing, isHolding and dirty being set above, so keep this assignment order.
        GameCanvas.isBossActive = ScreenState.isKeyHeld(GameCanvas.idleTicks) || GameCanvas.actionA & GameCanvas.facingLeft;
        GameCanvas.isAirborne = ScreenState.isKeyHeld(GameCanvas.defaultSpeed) || GameCanvas.upHeld & GameCanvas.facingLeft;
        GameCanvas.aPressed = ScreenState.isKeyPressed(3) || ScreenState.isKeyPressed(10);
        GameCanvas.bPressed = ScreenState.isKeyPressed(4) || ScreenState.isKeyPressed(12);
        GameCanvas.elapsed = ScreenState.isKeyPressed(5) || ScreenState.isKeyPressed(11);
        GameCanvas.actionHeld = ScreenState.isKeyPressed(GameCanvas.delayTicks);
        GameCanvas.downHeld = ScreenState.isKeyPressed(GameCanvas.keyRight);
    }

    private int getSpeed()
    {
        int i = 200;
        // 200 is the default unless event 18 returns something other than -1.
        int j = this.dispatchAction(18, -1, -1);
        if (-1 != j)
        {
            i = j;
        }
        return i;
    }

    /**
     * Only the hero moves. The result is always false.
     */
    final boolean updateIfCurrent(int newX, int newY)
    {
        if (this == GameCanvas.player)
        {
            this.moveTo(newX, newY);
        }
        return false;
    }

    final boolean setRow(int newY)
    {
        return this.applyPosition(this.flags2, newY, -1, -86065491, -86065491);
    }

    final boolean moveTo(int newX, int newY)
    {
        return this.applyPosition(newX, newY, -1, -86065491, -86065491);
    }

    private boolean applyPosition(int newX, int newY, int i, int customFlags2, int customFlags3)
    {
        // Unchanged coordinates are a no-op returning false. Event 2 returning 0 vetoes the move.
        if (this.flags2 == newX && this.phase == newY)
        {
            return false;
        }
        if (0 == this.dispatchAction(2, newX, newY))
        {
            return false;
        }
        // Event 3 receives -1 for each coordinate that did not change.
        int offsetX = newX != this.flags2 ? newX : -1;
        int offsetY = newY != this.phase ? newY : -1;
        this.dirtyMask = this.flags2 + this.phase;
        this.flags2 = newX;
        this.phase = newY;
        this.flags3 = -86065491;
        // Event 3 runs before animFrame2 and elapsed2 are zeroed, so its handler still sees the
        // old values.
        int result = this.dispatchAction(3, offsetX, offsetY);
        this.subFrame = 0;
        this.subTimer = 0;
        return result != 0;
    }

    final void flushPendingKey()
    {
        // A pending move is applied only once the current animation has finished.
        if (this.animation != null && this.flags3 != -86065491 && this.animation.isFinished())
        {
            int nextKey = this.flags3;
            // Flags2 is compared unshifted, e.g. flags2 0x30000 and phase 5 pack as 0x30005.
            if ((this.flags3 & ~0xffff) == this.flags2 && (this.flags3 & 0xffff) == this.phase)
            {
                // When the pending move equals the current state, phase is nudged so that moveTo
                // does not return early as a no-op.
                this.phase--;
            }
            this.flags3 = -86065491;
            this.moveTo(nextKey & ~0xffff, nextKey & 0xffff);
        }
    }

    public static boolean tickAll(int i)
    {
        GameCanvas current = GameCanvas.actorList[i];
        while (current != null)
        {
            // Next is taken before the update, so an actor that unlinks itself does not break the
            // walk.
            GameCanvas next = current.nextSprite;
            // Actors carrying flag 0x100000 are not updated
            if (!current.hasDirectionFlag(1048576))
            {
                try
                {
                    current.dispatchAction(-1, 0, 0);
                    current.getBounds();
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
            }
            current = next;
        }
        return true;
    }

    final void reset()
    {
        // Order matters: advance, refresh bounds, fire event 0, then apply any pending move.
        this.updatePhysics();
        this.getBounds();
        this.dispatchAction(0, -1, -1);
        this.flushPendingKey();
    }

    public final int queryValue(int i)
    {
        return this.dispatchAction(i, -1, -1);
    }

}
