import javax.microedition.lcdui.Canvas;

final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {

    // Rebuilds the draw list of layer 0 from the sprites that are currently visible.
    static void updateSprites() {
        // The draw list is rebuilt from scratch on every call. Only sprites that reach the else
        // branch below are linked into it again.
        bullets[0] = null;
        for (GameCanvas sprite = actorList[0]; sprite != null; sprite = sprite.nextSprite) {
            // A sprite with bit 262144 gets advanceAtom(262144) and is left out of this pass's
            // draw list.
            if (sprite.hasDirectionFlag(262144)) {
                sprite.clearDirectionFlag(262144);
            } else if (sprite.hasDirectionFlag(64)) {
                updateAnimationSpeed(sprite);
            } else if (!sprite.hasDirectionFlag(131072) && !sprite.isFull()) {
                updateAnimationSpeed(sprite);
            } else {
                sprite.prevIdle = null;
                sprite.nextIdle = null;
                GameCanvas before = null;
                GameCanvas after;
                // Keeps the draw list in ascending subjectInput() order. The scan stops at the
                // first entry that is not smaller, so a sprite goes before existing entries with
                // an equal key. Each insertion walks the list, so a full rebuild is quadratic in
                // the number of drawn sprites.
                for (after = bullets[0]; after != null && sprite.cellKey() > after.cellKey(); after = after.nextIdle) {
                    before = after;
                }
                sprite.prevIdle = before;
                sprite.nextIdle = after;
                if (before == null) {
                    bullets[0] = sprite;
                } else {
                    before.nextIdle = sprite;
                }
                if (after != null) {
                    after.prevIdle = sprite;
                }
            }
        }
        for (GameCanvas sprite = bullets[0]; sprite != null; sprite = sprite.nextIdle) {
            if (sprite.animation != null) {
                // Only the low three bits of direction reach the renderer. Higher bits carry flags
                // such as 0x100000, which unlink sets.
                sprite.animation.direction = sprite.direction & 7;
            }
            // The loop reads sprite.drawNext after release(), so a release that unlinks the sprite
            // also ends this pass.
            if (-1 == sprite.dispatchAction(1, -1, -1)) {
                sprite.updateHeroState();
            }
        }
    }

    static void flushLayers() {
        for (int layer = 0; layer < 3; layer++) {
            // unlink always removes the head from both lists of its layer, so these loops end.
            // Each removal still fires event 9.
            while (actorList[layer] != null) {
                actorList[layer].unlink(layer);
            }
            while (bullets[layer] != null) {
                bullets[layer].unlink(layer);
            }
        }
    }

    public static GameCanvas findById(int id) {
        if (id >= 0) {
            for (GameCanvas sprite = actorList[0]; sprite != null; sprite = sprite.nextSprite) {
                if (sprite.spriteFlags == id) {
                    return sprite;
                }
            }
        }
        return null;
    }

    private static GameCanvas findInLayer(int id, int layer) {
        if (id < 0) {
            return null;
        }
        for (GameCanvas sprite = actorList[layer]; sprite != null; sprite = sprite.nextSprite) {
            if (sprite.spriteFlags == id) {
                return sprite;
            }
        }
        return null;
    }

    // Inserts the sprite into the update list of the layer, ordered by getSpeed().
    static void insertIntoList(GameCanvas sprite, int layer) {
        GameCanvas before = null;
        GameCanvas after;
        // The update list is kept in ascending getSpeed() order. A new sprite goes before existing
        // entries with an equal speed.
        for (after = actorList[layer]; after != null && sprite.getSpeed() > after.getSpeed(); after = after.nextSprite) {
            before = after;
        }
        sprite.linkedSprite = before;
        sprite.nextSprite = after;
        if (before == null) {
            actorList[layer] = sprite;
        } else {
            before.nextSprite = sprite;
        }
        if (after != null) {
            after.linkedSprite = sprite;
        }
    }

    private void refreshBounds() {
        if (hasDirectionFlag(262144) && isFull()) {
            clearDirectionFlag(262144);
        }
    }

    // Tells whether the sprite's bounds overlap the visible screen area.
    private boolean isFull() {
        // viewRect and boundsBuf are shared static buffers, so this method is not reentrant.
        int[] view = viewRect;
        view[0] = offsetX;
        view[1] = offsetY;
        view[2] = offsetX + ScreenConfig.screenWidth;
        view[3] = offsetY + ScreenConfig.screenHeight;
        // Sprites with bit 33554432 decide visibility through event 17, which must return 1.
        if (hasDirectionFlag(33554432)) {
            return 1 == dispatchAction(17, 0, 0);
        }
        int[] bounds;
        switch (kind) {
            case 32:
            case 43:
            case 47:
            case 69:
                bounds = getBounds();
                break;
            default: {
                Sprite sprite = getAnimationData();
                if (sprite != null) {
                    int[] rect = cellBuffer;
                    // The frame bounds come relative to the sprite and are shifted to world
                    // coordinates by x and y.
                    computeRotatedBounds(sprite, rect, animation.mode, animation.level, -1, direction & 7);
                    rect[0] += posX;
                    rect[1] += posY;
                    rect[2] += posX;
                    rect[3] += posY;
                    bounds = rect;
                    break;
                }
                bounds = null;
                break;
            }
        }
        // When neither source gives bounds, referenceData is used. With no bounds at all the
        // sprite counts as not visible.
        if (bounds == null && this.bounds != null) {
            bounds = this.bounds;
        }
        if (bounds == null) {
            return false;
        }
        return intersects(view, bounds);
    }

    final void removeFromLists() {
        unlink(0);
    }

    private void unlink(int layer) {
        // Event 9 fires while the sprite is still linked, so its handler can still walk the lists.
        dispatchAction(9, 0, 0);
        if (hasDirectionFlag(2097152) && spriteFlags < -3000) {
            allocCount--;
        }
        // marks the sprite as removed so that it can be recycled
        direction |= 0x100000;
        if (linkedSprite != null) {
            linkedSprite.nextSprite = nextSprite;
        } else {
            actorList[layer] = nextSprite;
        }
        if (nextSprite != null) {
            nextSprite.linkedSprite = linkedSprite;
        }
        nextSprite = null;
        linkedSprite = null;
        if (prevIdle != null) {
            prevIdle.nextIdle = nextIdle;
        } else {
            bullets[layer] = nextIdle;
        }
        if (nextIdle != null) {
            nextIdle.prevIdle = prevIdle;
        }
        nextIdle = null;
        prevIdle = null;
    }

    public final void allocateBuffers() {
        // Slot 19 reads the total column only when stride is 20, that is, when slotSizes describes
        // 19 flags.
        int linkCount = getTableB(kind, 19);
        int varCount = getTableA(kind, 19);
        if (linkCount > 0) {
            targets = new GameCanvas[linkCount];
        }
        if (varCount > 0) {
            counters = new int[varCount];
        }
    }

    private void initWith(int kind, int[] params, Sprite sprite) {
        setup(kind, params, sprite, true);
    }

    private void setup(int kind, int[] params, Sprite sprite, boolean create) {
        this.kind = kind;
        // params layout: [0] id, [1] x, [2] y, [3] start animation, [4] direction, [5] sound. Some
        // kinds read [6] to [10] to choose their sprite.
        spriteFlags = params[0];
        targetX = posX = params[1];
        targetY = posY = params[2];
        // Positions are kept with 8 fractional bits, so x = 10 gives fixedX = 2560.
        fixedX = posX << 8;
        fixedY = posY << 8;
        clearMotion();
        direction = params[4];
        param = params[5];
        nextState = 70;
        this.params = params;
        if (create) {
            allocateBuffers();
        }
        Sprite spriteToUse = sprite;
        // A negative spriteIds entry or table entry of -1 keeps the sprite that was passed in.
        // Kinds 29, 38 and 49 need a non-null animation further down, because they write
        // frameDelay.
        if (sprite == null && this.kind > -1 && this.kind < 500) {
            int index = Drawable.spriteIds[this.kind];
            if (this.kind == 29) {
                index = debugMode[this.params[6]];
            } else if (this.kind == 16) {
                index = solidTiles[this.params[6]];
            } else if (this.kind == 23) {
                index = jumpTable[this.params[6]];
            } else if (this.kind == 37) {
                index = actionCodes[this.params[8]];
            } else if (this.kind == 44) {
                index = colorPalette[this.params[6]];
            } else if (this.kind == 38) {
                index = coins2[this.params[8]];
            } else if (this.kind == 10) {
                index = colorTable[this.params[10]];
            } else if (this.kind == 69) {
                index = dirtyFlags[this.params[7]];
            } else if (this.kind == 70) {
                index = PRESETS[this.params[6]];
            } else if (this.kind == 74) {
                index = frameMapH[this.params[6]];
            }
            if (index != -1) {
                spriteToUse = Resources.spriteTable[index];
            }
        }
        if (spriteToUse != null) {
            if (create) {
                animation = new Renderer(spriteToUse, posX, posY);
            } else {
                animation.setSprite(spriteToUse);
            }
            if (animation != null) {
                setFrame(params[3]);
            }
        }
        dispatchAction(-5, -1, -1);
        getBounds();
        switch (this.kind) {
            case 29:
                animation.frameDelay = params[7];
                break;
            case 38:
                animation.frameDelay = params[9];
                break;
            case 44:
                if (Resources.currentLevel == 6 && colorPalette[this.params[6]] == 46) {
                    spriteToUse.setLayer(1);
                }
                break;
            case 49:
                animation.frameDelay = params[7];
                break;
            case 57:
                if (Resources.currentLevel == 6) {
                    spriteToUse.setLayer(1);
                }
                break;
            default:
                break;
        }
        if (this.kind > -1 && this.kind < 500 || this.kind == 520) {
            moveTo(0, 0);
        }
    }

    public static GameCanvas createSprite(int kind, int[] params) {
        return newSprite(kind, 0, params, null);
    }

    public static GameCanvas createSpriteAt(int kind, int x, int y) {
        return obtainSprite(kind, x, y, 0, 0, (Sprite) null);
    }

    // Creates a temporary sprite, reusing a removed one from the kind's pool when possible.
    private static GameCanvas obtainSprite(int kind, int x, int y, int frame, int extra, Sprite sprite) {
        // tempId = -3000 - tempSerial, so temporary ids run from -3000 downwards. The serial
        // restarts from the live count when no temporary sprite is alive or once it passes 1024.
        // Ids can therefore repeat, and findById never returns them because it skips negative ids.
        if (allocCount == 0 || cursorY > 1024) {
            cursorY = allocCount;
        }
        int tempId = -3000 - cursorY;
        // Temporary sprites use non-positive kinds, so -kind indexes the pool. A kind of 0 uses
        // pool 0.
        int pool = -kind;
        if (spriteGrid[pool] == null) {
            spriteGrid[pool] = new GameCanvas[16];
        }
        GameCanvas recycled = null;
        int used = 0;
        // Pools are filled in order from slot 0. used counts the filled slots seen before a
        // recyclable one turns up, and a new sprite is stored at that index. When all 16 slots
        // hold busy sprites, the new sprite is created but never pooled.
        for (int slot = 0; slot < 16; slot++) {
            if (spriteGrid[pool][slot] != null) {
                used++;
                // 1048576 is the same bit value (0x100000) that unlink ORs into direction.
                if (spriteGrid[pool][slot].hasDirectionFlag(1048576)) {
                    recycled = spriteGrid[pool][slot];
                    break;
                }
            }
        }
        GameCanvas result;
        if (recycled == null) {
            int[] params = {tempId, x, y, frame, 6291456, 0};
            result = newSprite(kind, 0, params, sprite);
            if (used < 16) {
                spriteGrid[pool][used] = result;
            }
        } else {
            // The sprite is cut out from between its old neighbours before insertIntoList relinks
            // it. Otherwise the old neighbours would still point at it.
            GameCanvas next = recycled.nextSprite;
            GameCanvas prev = recycled.linkedSprite;
            recycled.nextSprite = null;
            recycled.linkedSprite = null;
            if (prev != null) {
                prev.nextSprite = next;
            }
            if (next != null) {
                next.linkedSprite = prev;
            }
            GameCanvas nextDrawn = recycled.nextIdle;
            GameCanvas prevDrawn = recycled.prevIdle;
            recycled.nextIdle = null;
            recycled.prevIdle = null;
            if (prevDrawn != null) {
                prevDrawn.nextIdle = nextDrawn;
            }
            if (nextDrawn != null) {
                nextDrawn.prevIdle = prevDrawn;
            }
            recycled.nextState = 0;
            recycled.clearMotion();
            recycled.accelY = 0;
            recycled.accelX = 0;
            recycled.subTimer = 0;
            recycled.subFrame = 0;
            recycled.dirtyMask = 0;
            recycled.phase = 0;
            recycled.flags2 = 0;
            recycled.flags3 = -86065491;
            if (recycled.counters != null) {
                for (int i = 0; i < recycled.counters.length; i++) {
                    recycled.counters[i] = 0;
                }
            }
            if (recycled.targets != null) {
                for (int i = 0; i < recycled.targets.length; i++) {
                    recycled.targets[i] = null;
                }
            }
            if (recycled.animation != null) {
                recycled.animation.reset();
            }
            // The sprite's own params array is reused. Only entries 0 to 5 are rewritten, so
            // kind-specific entries from 6 up keep their earlier values.
            int[] params = recycled.params;
            params[0] = tempId;
            params[1] = x;
            params[2] = y;
            params[3] = frame;
            params[4] = 6291456;
            params[5] = 0;
            // With create false, setup keeps the existing vars, links and Renderer and only swaps
            // the sprite.
            recycled.setup(kind, params, sprite, false);
            insertIntoList(recycled, 0);
            result = recycled;
        }
        // tempCount counts live temporary sprites. unlink decrements it for ids below -3000.
        allocCount++;
        cursorY++;
        result.dispatchAction(-1, -1, -1);
        return result;
    }

    private static GameCanvas newSprite(int kind, int reserved, int[] params, Sprite sprite) {
        GameCanvas created = new GameCanvas();
        created.initWith(kind, params, sprite);
        insertIntoList(created, 0);
        return created;
    }

    // Stores base offsets for a kind as (kind, var offset, link offset) triples.
    private static void addOffsetEntry(int kind, int varOffset, int linkOffset) {
        if (offsetTable == null) {
            // 96 ints hold 32 triples. The sentinel in each kind position keeps empty triples from
            // matching a real kind in buildTables.
            offsetTable = new int[96];
            for (int k = 0; k < offsetTable.length; k += 3) {
                offsetTable[k] = -86065491;
            }
        }
        offsetTable[lastRaceTick * 3] = kind;
        offsetTable[lastRaceTick * 3 + 1] = varOffset;
        offsetTable[lastRaceTick * 3 + 2] = linkOffset;
        // When full, the table doubles. The copy overwrites the first half, and the new half keeps
        // sentinels in its kind positions.
        if (++lastRaceTick * 3 == offsetTable.length) {
            int[] grown = new int[offsetTable.length << 1];
            for (int k = 0; k < offsetTable.length; k += 3) {
                grown[k] = -86065491;
            }
            System.arraycopy(offsetTable, 0, grown, 0, offsetTable.length);
            offsetTable = grown;
        }
    }

    private static void setKindFlag(int kind, int flag) {
        if (flagBits == null) {
            flagBits = new int[Updatable.kindCount + 11];
        }
        // Negative kinds map after the non-negative ones: -1 becomes kindCount and -11 becomes
        // kindCount + 10.
        int index = kind >= 0 ? kind : -kind + Updatable.kindCount - 1;
        flagBits[index] |= 1 << flag;
    }

    private static void setKindDepth(int kind, int depth) {
        if (levelData == null) {
            levelData = new int[Updatable.kindCount];
            for (int i = 0; i < levelData.length; i++) {
                // Kinds never given a depth default to 384.
                levelData[i] = 384;
            }
        }
        levelData[kind] = depth;
    }

    // Lets every kind register its flags and offsets.
    static void registerKinds() {
        GameCanvas probe = new GameCanvas();
        for (int kind = -11; kind < Updatable.kindCount; kind++) {
            probe.kind = kind;
            probe.dispatchAction(-4, -1, -1);
        }
        for (int kind = 500; kind < 520; kind++) {
            probe.kind = kind;
            probe.dispatchAction(-4, -1, -1);
        }
    }

    private boolean hasKindFlag(int flag) {
        int index = kind >= 0 ? kind : -kind + Updatable.kindCount - 1;
        // Kinds whose index falls past the table, such as 500 to 519, report no flag.
        if (index < Updatable.kindCount + 11) {
            return (flagBits[index] & 1 << flag) != 0;
        }
        return false;
    }

    private static boolean hasFlag(int kind, int flag) {
        int index = kind >= 0 ? kind : -kind + Updatable.kindCount - 1;
        if (index < Updatable.kindCount + 11) {
            return (flagBits[index] & 1 << flag) != 0;
        }
        return false;
    }

    // Builds per-kind slot offset tables; the last entry of each row holds the total size.
    public static void buildTables() {
        // Each row holds one entry per flag plus a final total column. slotSizes holds pairs (var
        // size, link size) per flag. For example, slotSizes {2,1,3,0} gives 2 flags and stride 3.
        // A kind with both flags and var base 4 gets the row 4, 6, 9.
        int stride = (Controllable.slotSizes.length + 1) / 2 + 1;
        angleTable = new short[(Updatable.kindCount + 11) * stride];
        tableB = new short[(Updatable.kindCount + 11) * stride];
        for (int kind = -11; kind < Updatable.kindCount; kind++) {
            int index = kind >= 0 ? kind : -kind + Updatable.kindCount - 1;
            int offset = 0;
            // This needs at least one addOffsetEntry call, because offsetTable is read without a
            // null check. Kinds with no entry start at offset 0.
            for (int k = 0; k < offsetTable.length; k += 3) {
                if (kind == offsetTable[k]) {
                    offset = offsetTable[k + 1];
                    break;
                }
            }
            int flagCount = (Controllable.slotSizes.length + 1) / 2;
            int total = offset;
            for (int flag = 0; flag < flagCount; flag++) {
                if (hasFlag(kind, flag)) {
                    total += Controllable.slotSizes[flag << 1];
                }
            }
            int running = 0;
            for (int flag = 0; flag < flagCount; flag++) {
                if (hasFlag(kind, flag)) {
                    angleTable[index * stride + flag] = (short) (offset + running);
                    running += Controllable.slotSizes[flag << 1];
                } else {
                    angleTable[index * stride + flag] = -1;
                }
            }
            angleTable[index * stride + stride - 1] = (short) total;
        }
        for (int kind = -11; kind < Updatable.kindCount; kind++) {
            int index = kind >= 0 ? kind : -kind + Updatable.kindCount - 1;
            int offset = 0;
            for (int k = 0; k < offsetTable.length; k += 3) {
                if (kind == offsetTable[k]) {
                    offset = offsetTable[k + 2];
                    break;
                }
            }
            int flagCount = (Controllable.slotSizes.length + 1) / 2;
            int total = offset;
            for (int flag = 0; flag < flagCount; flag++) {
                if (hasFlag(kind, flag)) {
                    total += Controllable.slotSizes[(flag << 1) + 1];
                }
            }
            int running = 0;
            for (int flag = 0; flag < flagCount; flag++) {
                if (hasFlag(kind, flag)) {
                    tableB[index * stride + flag] = (short) (offset + running);
                    running += Controllable.slotSizes[(flag << 1) + 1];
                } else {
                    tableB[index * stride + flag] = -1;
                }
            }
            tableB[index * stride + stride - 1] = (short) total;
        }
    }

    private static int getTableB(int kind, int slot) {
        int index = kind >= 0 ? kind : -kind + Updatable.kindCount - 1;
        int stride = (Controllable.slotSizes.length + 1) / 2 + 1;
        if (index < Updatable.kindCount + 11) {
            return tableB[index * stride + slot];
        }
        return 0;
    }

    public static int getTableA(int kind, int slot) {
        int index = kind >= 0 ? kind : -kind + Updatable.kindCount - 1;
        int stride = (Controllable.slotSizes.length + 1) / 2 + 1;
        if (index < Updatable.kindCount + 11) {
            return angleTable[index * stride + slot];
        }
        return 0;
    }

    // Applies the global animation speed, scaled by speedScale (256 means unscaled).
    private static void updateAnimationSpeed(GameCanvas sprite) {
        // Speeds are left alone while screenMode is 14 and modeTimer is still positive.
        if (Resources.state != 14 || Resources.modeTimer <= 0) {
            int scale = 256;
            if (levelIndex != 256) {
                scale = levelIndex;
            }
            if (sprite.animation != null) {
                // animSpeed applies only when it is at least 99 or at most 42. Otherwise the
                // default speed is scaled instead. For example, animSpeed 120 with scale 128 gives
                // 120 * 128 >> 8 = 60.
                if (Resources.targetSpeed >= 99 || Resources.targetSpeed <= 42) {
                    int speed = scale == 256 ? Resources.targetSpeed : Resources.targetSpeed * scale >> 8;
                    sprite.animation.setSpeed(speed);
                    return;
                }
                int speed = scale == 256 ? ScreenConfig.defaultSpeed : ScreenConfig.defaultSpeed * scale >> 8;
                sprite.animation.setSpeed(speed);
            }
        }
    }

    final int getDispX() {
        return animation.mode;
    }

    private int getDispY() {
        return animation.level;
    }

    final void setFrame(int anim) {
        playAnimation(anim, -86065491, -86065491);
    }

    final void resetAndSet(int anim) {
        animation.play(-1, -1);
        setFrame(anim);
        dispatchAction(7, 0, 0);
    }

    private void playWithToken(int anim, int token) {
        if (token != -86065491) {
            // The high part of the pending value comes from animTag.
            playAnimation(anim, flags2, token);
            return;
        }
        setFrame(anim);
    }

    public final void playAnimation(int anim, int high, int low) {
        int current = animation.mode;
        int mode = -1;
        int savedTime = 0;
        int savedFrame = 0;
        if (high != -86065491 && low != -86065491) {
            // When the same animation is replayed with tokens, the frame index and time are saved
            // here. They are restored after play(), so playback continues from the same point.
            if (current == anim) {
                animation.play(-1, -1);
                savedTime = animation.frameTime;
                savedFrame = animation.level;
            }
            // & binds tighter than |, so this is high | (low & 0xffff). For example, 0x30000 and
            // 0x12345 give 0x32345.
            flags3 = high | low & 0xffff;
            mode = 1;
        }
        if (current == anim && !hasDirectionFlag(536870912) && mode == -1) {
            animation.play(-1, -1);
        }
        // The untokened path sets bit 536870912 and the tokened path calls advanceAtom on it. When
        // that bit is already set, replaying the same animation skips the play(-1, -1) above.
        if (mode == -1) {
            setDirectionFlag(536870912);
        } else {
            clearDirectionFlag(536870912);
        }
        animation.play(anim, mode);
        if (current == anim && mode == 1) {
            animation.seekFrame(savedFrame);
            animation.frameTime = savedTime;
        }
        // The speed is reset to the default, and onAnimationChanged runs, only on a real change to
        // an animation other than -1.
        if (current != anim && anim != -1) {
            animation.setSpeed(ScreenConfig.defaultSpeed);
        }
        if (current != anim && anim != -1) {
            onPositionChanged();
        }
    }

    private void resetAnimation(int anim) {
        flags3 = -86065491;
        // Playing -1 first makes the next call see a different current animation, which forces the
        // speed reset and onAnimationChanged.
        setFrame(-1);
        setFrame(anim);
    }

    private void resetAnimationWithToken(int anim, int token) {
        flags3 = -86065491;
        setFrame(-1);
        playWithToken(anim, token);
    }

    private Sprite getAnimationData() {
        if (animation != null) {
            return animation.sprite;
        }
        return null;
    }

    private boolean isAnimationDone() {
        return animation.isFinished();
    }

    private boolean isLastFrame() {
        return animation.level == animation.frameCount() - 1;
    }
}
