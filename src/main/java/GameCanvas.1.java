import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Updatable, Drawable,
        ScreenConfig, Drawable2, Controllable, Runnable {
    // 相机X轴滚动偏移
    static int offsetX;
    // 相机Y轴滚动偏移
    static int offsetY;
    static int tickCount;
    private static int tickCounter;
    private static int lastKey;
    static int levelIndex;
    public static int lastScore;
    // 主角精灵引用
    static GameCanvas player;
    private static GameCanvas current;
    static GameCanvas opponent;
    private static int[] viewRect;
    /**
     * Scratch array, overwritten on every water draw.
     */
    // 临时边界缓冲
    private static int[] scratchRect;
    private static int[] bounds2;
    private static int[] cellBuffer;
    /**
     * Every scan over sprites stops at the first null entry, so live sprites must sit at the front
     * with no gaps.
     */
    private static GameCanvas[] sprites;
    private static GameCanvas[] activeActors;
    private static GameCanvas[] fixedBlocks;
    static GameCanvas[] allSprites;
    private static GameCanvas[][] spriteGrid;
    private static GameCanvas[] sortBuffer;
    // Linked list of sprites
    GameCanvas nextSprite;
    GameCanvas linkedSprite;
    private GameCanvas nextIdle;
    private GameCanvas prevIdle;
    int kind;
    int spriteFlags;
    /**
     * The x position of the sprite
     */
    int posX;
    /**
     * The y position of the sprite
     */
    int posY;
    int nextState;
    int animFrame;
    int timer;
    // 水平速度
    int velocityX;
    // 垂直速度
    int velocityY;
    // position in fixed point with 8 fractional bits
    private int fixedX;
    private int fixedY;
    // 朝向/变换位
    int direction;
    int param;
    int[] counters;
    // 参数 [6]=宽度, [7]=高度, [8]=子类型
    int[] params;
    private GameCanvas[] targets;
    // Bounding box for collision detection
    // 0 X One
    // 1 Y One
    // 2 X Two
    // 3 Y Two
    // 边界框 [0-3]=左上右下坐标
    /**
     * Indices 0 to 3 are used below as the left, top, right and bottom edges.
     */
    // left, top, right, bottom
    int[] bounds;
    int flags2;
    // 当前状态
    /**
     * Current sprite phase.
     */
    int phase;
    public int dirtyMask;
    // 状态计时器
    public int subFrame;
    public int subTimer;
    Renderer animation;
   // position handed to snapToTarget
    int targetX;
    int targetY;
    private int accelX;
    private int accelY;
    // -86065491 marks "no pending animation"
    // Pending state packed as (flags2 & ~0xffff) | (phase & 0xffff); -86065491 means none
    int flags3;
    static GameCanvas[] actorList;
    private static GameCanvas[] bullets;
    private static int allocCount;
    private static int cursorY;
    private static int lastRaceTick;
    private static int[] offsetTable;
    static int[] levelData;
    private static int[] flagBits;
    private static short[] angleTable;
    private static short[] tableB;
    private static boolean paused;
    private static int idleTicks;
    private static int delayTicks;
    private static int keyRight;
    private static int defaultSpeed;
    private static int keyState;
    private static int boardWidth;
    private static int boardHeight;
    private static boolean blockedLeft;
    private static boolean blockedRight;
    private static boolean facingLeft;
    private static boolean isGameOver;
    private static boolean actionA;
    private static boolean upHeld;
    private static boolean paused2;
    private static boolean aPressed;
    private static boolean bPressed;
    private static boolean boostLeft;
    private static boolean altHeld;
    private static boolean isBossActive;
    private static boolean isAirborne;
    private static boolean actionHeld;
    private static boolean downHeld;
    private static boolean elapsed;
    private static int[] mapRowsCache;
    /**
     * Allocated on first use and reused across calls.
     */
    // 精灵像素缓冲
    private static int[] cellCosts;
    // 图块像素缓冲
    private static int[] frameBuffer;
    // 清空缓冲用的填充行
    private static int[] clearRow;
    private static int[] moveResult;
    private static int[] keyMap;
    static int[] pathBuffer;
    static int[] damageTable;
    private static int[] spriteIndexes;
    private static int baseWidth;
    private static int baseHeight;
    private static int canvasWidth;
    private static int canvasHeight;
    private static boolean isDirty;
    private static int[] defaults;
    private static Piece renderer;
    private static Piece dialogBox;
    static int globalCounter;
    private static boolean wasGrounded;
    private static boolean gameOver2;
    private static boolean gameOver3;
    private static boolean flashing;
    private static boolean gameOver4;
    private static boolean muted;
    private static boolean isStunned;
    private static boolean gameOver;
    static int cooldown;
    private static boolean autoRepeat;
    private static int exitCode;
    private static GameCanvas activeRef;
    private static int delayCounter;
    private static int lives;
    private static int scrollOffset;
    private static int[] cache1;
    private static int[] tuning;
    private static int bossHealth;
    private static final int[][] fieldLayout;
    private static int[] keyFrames8;
    private static int[] colBuffer;
    private static int[] itemTable;
    private static boolean canSlide;
    private static GameCanvas target;
    private static int clockMs;
    private static int actionCode;
    private static int[] tmpRect;
    private static int frameIndex2;
    public static byte[] spriteData;
    private static int activeParticles;
    private static int lives2;
    private static int coins;
    private static int bonus;
    private static int menuIndex;
    private static int particleMinY;
    private static int particleMaxY;
    // 粒子数据, 每个粒子6项
    private static int[] particles;
    private static boolean targetSpeed;
    private static int pendingSound;
    private static Image spriteSheet;
    private static int[] starX;
    private static int[] starY;
    private static int[] starPhase;
    private static byte[] byteCache;
    private static int[] starSpeed;
    public static final int[] colorTable;
    public static final int[] jumpTable;
    public static final int[] debugMode;
    public static boolean buildMode;
    private static GameCanvas activeItem;
    public static final int[] actionCodes;
    public static final int[] coins2;
    public static final int[] solidTiles;
    public static final int[] colorPalette;
    public static final int[] dirtyFlags;
    public static final int[] PRESETS;
    public static final int[] frameMapH;

    static {
        levelIndex = 256;
        lastScore = 1;
        viewRect = new int[4];
        scratchRect = new int[4];
        bounds2 = new int[4];
        cellBuffer = new int[4];
        sprites = new GameCanvas[200];
        activeActors = new GameCanvas[64];
        fixedBlocks = new GameCanvas[64];
        allSprites = new GameCanvas[5];
        // Rows stay null until filled, and resetAll relies on that check.
        spriteGrid = new GameCanvas[12][];
        sortBuffer = new GameCanvas[32];
        actorList = new GameCanvas[3];
        bullets = new GameCanvas[3];
        allocCount = 0;
        cursorY = 0;
        lastRaceTick = 0;
        offsetTable = null;
        levelData = null;
        flagBits = null;
        paused = false;
        idleTicks = 7;
        delayTicks = 13;
        keyRight = 15;
        defaultSpeed = 9;
        keyState = 1;
        boardWidth = 2;
        boardHeight = 6;
        mapRowsCache = new int[4];
        cellCosts = null;
        frameBuffer = null;
        clearRow = new int[256];
        moveResult = new int[4];
        keyMap = new int[4];
        pathBuffer = new int[297];
        damageTable = new int[297];
        spriteIndexes = new int[]{20, 30, 40, 301, 15, 10, 16};
        baseWidth = ScreenConfig.screenWidth;
        baseHeight = ScreenConfig.screenHeight;
        canvasWidth = baseWidth;
        canvasHeight = baseHeight;
        isDirty = false;
        defaults = null;
        // labels of the tuning values below, in the same order
        String[] tuningNames = {"default walk speed", "allow 2nd jump(0: false)", "jump vx", "jump vy", "gravity acc",
                "segment walk speed", "segment walk acc", "CAMERA_START_SPEED", "CAMERA_MAX_SPEED", "CAMERA_ACC",
                "manny slide vx", "manny slide acc", "manny slide v max", "ride speed normal", "ride speed min",
                "ride speed max", "ride forward acc", "ride backward acc", "ride air vx", "ride air vy", "ride air acc",
                "ride air keep run vx (0: false)", "ride air keep run vy (0: false)", "ride allow air",
                "ride auto speed back acc", "chocobo fly vx", "chocobo fly vy", "fly keep run vx (0: false)",
                "be catching bonus speed", "scrat walk to falling vx", "scrat to normal walk V acc",
                "segment walk max speed", "segment walk slown down acc", "segment on anim2 speed",
                "segment on anim3 speed", "segment on stop speed", "air control ax", "air control ax acc", "air max vx",
                "use ver jump", "hero slide vx", "hero in barrel vx", "hero float acc x", "hero float reverse acc x",
                "hero float max vx", "hero float acc y", "hero float reverse acc y", "hero float max vy"};
        renderer = null;
        dialogBox = null;
        globalCounter = 0;
        wasGrounded = false;
        gameOver2 = false;
        gameOver3 = false;
        flashing = false;
        gameOver4 = false;
        muted = false;
        isStunned = false;
        gameOver = false;
        cooldown = 0;
        autoRepeat = false;
        delayCounter = 0;
        lives = 0;
        scrollOffset = 1024;
        // tuning gets one zero slot per cache1 value, and bossHealth takes that count, 48, which
        // equals the number of labels above.
        bossHealth = (tuning = new int[(cache1 = new int[]{2304, 0, 1792, -5376, 1024, 2304, 0, 12, 20, 3, 1536, 512, 6144, 2816,
                1024, 5120, 400, 128, 0, -5120, 1024, 1, 1, 1, 128, 2048, -4352, 1, 2600, 2800, 256, 6400, 384, 3840,
                5632, 512, 0, 0, 1792, 0, 4608, 4096, 512, 256, 1536, 0, 0, 2560}).length]).length;
        int[] thresholds = {150, 100, 50};
        fieldLayout = new int[][]{new int[0], {0, 0, 1, 2, 204, 6, 4, 7, 201, 5, 16, 4, 15, 12, 14, 12, 701, 13, 702, 14},
                {0, 0, 1, 1, 3, 28, 6, 11, 8, 16, 10, 23, 13, 10, 9, 17, 14, 12, 15, 13, 401, 20, 201, 5, 203, 6, 204,
                6, 4, 7, 402, 21, 701, 14, 702, 15, 307, 0, 308, 33},
                {0, 1, 1, 2, 3, 10, 8, 18, 9, 19, 14, 11, 15, 11, 17, 33, 5, 39, 204, 6, 4, 7, 201, 5, 16, 4, 215, 4,
                216, 6, 401, 29, 10, 25, 302, 34, 303, 14, 402, 11, 701, 16, 702, 17, 208, 40, 212, 60, 213, 62, 901,
                55, 902, 56, 903, 56, 904, 57, 905, 56, 906, 58},
                {0, 1, 1, 28, 18, 36, 19, 44, 20, 73, 204, 54, 4, 54, 5, 155, 201, 53, 206, 53, 16, 52, 21, 74, 22, 75,
                3, 10, 212, 75, 213, 12, 214, 142, 14, 12, 15, 12, 701, 13, 702, 14, 23, 44, 24, 56, 310, 101, 207, 98,
                208, 102, 313, 99, 26, 79, 27, 140}};
        keyFrames8 = new int[]{1, 0, 9, 1, 11, 2, 32, 3, 35, 4, 37, 5};
        colBuffer = new int[]{26, 6, 44, 7, 45, 8, 46, 9, 47, 10, 48, 11, 49, 12, 50, 13, 51, 14};
        itemTable = new int[]{8, 15};
        target = null;
        tmpRect = new int[4];
        spriteData = new byte[64];
        activeParticles = 64;
        lives2 = 15;
        coins = 30;
        bonus = 145;
        menuIndex = 240;
        particleMinY = 0;
        particleMaxY = ScreenConfig.screenWidth;
        // Six ints per particle, 64 × 6 = 384, so this must come after activeParticles is set.
        particles = new int[activeParticles * 6];
        targetSpeed = true;
        pendingSound = 0;
        starX = new int[80];
        starY = new int[80];
        starPhase = new int[80];
        byteCache = new byte[80];
        starSpeed = new int[2];
        colorTable = new int[]{3, 44};
        jumpTable = new int[]{-1, 3, 11, 12, -1, 42, -1, 36, 44, 23, 57};
        debugMode = new int[]{3, 12, 11, 30, 13, 29, 25, 27, 35, 37, 39, 41, 52, 50, 53, 56, 54, 58, 59, 61, 63, 57, 64, 47,
                69, 71, 70, 75, 72, 74, 73, 44};
        buildMode = false;
        activeItem = null;
        actionCodes = new int[]{22, 38, 57};
        coins2 = new int[]{3, 12, 38};
        solidTiles = new int[]{11, 23, 44};
        colorPalette = new int[]{3, 11, 27, 46, 5, 68};
        dirtyFlags = new int[]{27, -1};
        PRESETS = new int[]{39, 27, 54, 11, 70};
        frameMapH = new int[]{56, 47};
    }

    GameCanvas() {

        this.params = null;
        this.targets = null;
        this.flags3 = -86065491;
    }

    static void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
        applyOffsetX(x);
        setPosY(y);
    }

    /**
     * True if any bit of flag is set in lastKey, not all of them.
     */
    public static boolean isFlagSet(int flag) {
        if ((lastKey & flag) != 0)
            return true;
        return false;
    }

    public static void clearFlag(int flag) {
        lastKey &= ~flag;
    }

    /**
     * resetState must run before player and opponent are nulled below, because it reads both.
     */
    static void resetAll() {
        lastKey = 0;
        resetState();
        int i;
        for (i = 0; i < sortBuffer.length; i++)
            sortBuffer[i] = null;
        // Grid rows can be null and are skipped; entries are cleared in place, but the rows
        // themselves are kept.
        for (i = 0; i < spriteGrid.length; i++) {
            if (spriteGrid[i] != null) {
                int j;
                for (j = 0; j < spriteGrid[i].length; j++)
                    if (spriteGrid[i][j] != null)
                        spriteGrid[i][j].markLanded();
            }
        }
        for (i = 0; i < sprites.length; i++)
            sprites[i] = null;
        for (i = 0; i < activeActors.length; i++)
            activeActors[i] = null;
        for (i = 0; i < fixedBlocks.length; i++)
            fixedBlocks[i] = null;
        opponent = null;
        player = null;
        current = null;
        for (i = 0; i < spriteData.length; i++)
            spriteData[i] = 0;
        Piece.clearAll();
        cellCosts = null;
        frameBuffer = null;
    }

    /**
     * Both sides of the carry link are cleared so neither actor keeps pointing at the other.
     */
    static void resetState() {
        if (player != null && player.getLinkedA() != null) {
            player.getLinkedA().setLinkedB(null);
            player.setLinkedA(null);
        }
        if (opponent != null) {
            opponent.counters[14] = 0;
            opponent.counters[13] = 0;
            opponent.counters[15] = 0;
            opponent.counters[16] = 0;
        }
        // 256 matches the value set at class load, so a reset level index looks the same as a
        // fresh start.
        levelIndex = 256;
        pendingSound = 0;
        Effects.stateBuffer = -1;
        buildMode = false;
        Resources.pendingCount = 0;
        Resources.pendingTotal = 0;
        Resources.pendingFlag = false;
    }

    final void setPosition(int x, int y) {
        setX(x);
        setY(y);
    }

    /**
     * Moves by the difference between newX and oldX and keeps the relative offset: posX 40, oldX
     * 10 and newX 15 give 45.
     */
    private void shiftX(int newX, int oldX) {
        setX(this.posX - oldX + newX);
    }

    private void shiftY(int newY, int oldY) {
        setY(this.posY - oldY + newY);
    }

    final void setX(int newX) {
        if (newX != this.posX) {
            this.posX = newX;
            // Whole-pixel moves drop any fraction, e.g. newX 5 stores 1280. onPositionChanged runs
            // only on a real change.
            fixedX = newX << 8;
            onPositionChanged();
        }
    }

    final void setY(int newY) {
        if (newY != this.posY) {
            this.posY = newY;
            fixedY = newY << 8;
            onPositionChanged();
        }
    }

    /**
     * The target is read back from posX after the set, so it matches even when setX changed
     * nothing.
     */
    private void queueSound(int newX) {
        setX(newX);
        targetX = this.posX;
    }

    private void setYWithTarget(int newY) {
        setY(newY);
        targetY = this.posY;
    }

    private void setXYWithTarget(int x, int y) {
        queueSound(x);
        setYWithTarget(y);
    }

    /**
     * The offset from the animation data is mirrored for left facing, and it is applied vertically
     * only when offsetY is true.
     */
    private void applySpriteOffset(boolean flip, boolean offsetY) {
        int dx = this.getAnimationData().getOffsetX(this.getDispX(), this.getDispY());
        int dy = this.getAnimationData().getOffsetY(this.getDispX(), this.getDispY());
        dx = isFacingLeft() ? -dx : dx;
        dy = offsetY ? dy : 0;
        setPosition(this.posX + dx, this.posY + dy);
    }

    private void playAnim(int next) {
        this.nextState = next;
    }

    final void setVelocityY(int v) {
        this.velocityY = v;
    }

    /**
     * Takes positions with 8 fractional bits. For example fx 1300 gives posX 5 and keeps the
     * 20/256 remainder in fixedX. The shift rounds toward negative infinity, so fx -1 gives posX
     * -1. Nothing happens if both fixed values are unchanged.
     */
    private void setPositionFixed(int fx, int fy) {
        if (fx == fixedX && fy == fixedY)
            return;
        this.posX = fx;
        fixedX = fx;
        fixedY = fy;
        this.posX = fx >> 8;
        this.posY = fy >> 8;
        onPositionChanged();
    }

    /**
     * Bounds are refreshed only for actors that already have a bounds array.
     */
    private void onPositionChanged() {
        if (bounds != null)
            getBounds();
    }

    private void setVelocity(int vx, int vy) {
        this.velocityX = vx;
        this.velocityY = vy;
    }

    private void resetAnimState(int frame, int time) {
        this.animFrame = 0;
        this.timer = time;
    }

    private void setTimer(int t) {
        this.timer = t;
    }

    private void clearVelocityAndFrame() {
        this.velocityX = 0;
        this.animFrame = 0;
    }

    private void clearVelocityYAndTimer() {
        this.velocityY = 0;
        this.timer = 0;
    }

    final void clearMotion() {
        clearVelocityAndFrame();
        clearVelocityYAndTimer();
    }

    /**
     * Only the low 16 bits count, e.g. 0x12345 reads as 0x2345.
     */
    private int getDirtyMask() {
        return dirtyMask & 0xffff;
    }

    /**
     * A negative animFrame carries the left-facing state, so the sign must be kept when frames are
     * compared.
     */
    private void setAnimFrameFacing(int frame) {
        if (this.isFacingLeft()) {
            this.animFrame = -frame;
            return;
        }
        this.animFrame = frame;
    }

    /**
     * Horizontal speed is mirrored when facing left and vertical speed is inverted while direction
     * flag 2 is set, so callers pass values as for a right-facing, upright actor.
     */
    private void applyMotion(int vx, int vy) {
        int x = 0;
        int y = 0;
        x = vx;
        y = vy;
        if (isFacingLeft())
            x = -x;
        if (hasDirectionFlag(2))
            y = -y;
        setVelocity(x, y);
    }

    public final boolean hasParamFlag(int flag) {
        if ((param & flag) != 0)
            return true;
        return false;
    }

    public final void setParamFlag(int flag) {
        param |= flag;
    }

    public final void clearParamFlag(int flag) {
        param &= ~flag;
    }

    public final boolean hasDirectionFlag(int flag) {
        if ((direction & flag) != 0)
            return true;
        return false;
    }

    /**
     * For flags 32 and 1048576 the result of event 4 is returned, and callers use it to decide on
     * unlinking; any other flag returns 1.
     */
    public final int setDirectionFlag(int flag) {
        direction |= flag;
        if (flag == 32)
            return dispatchAction(4, flag, 0);
        else if (flag == 1048576)
            return dispatchAction(4, flag, 0);
        return 1;
    }

    /**
     * Clearing flag 32 sends event 5, pairing with event 4 sent when it is set; clearing 1048576
     * sends nothing.
     */
    public final void clearDirectionFlag(int flag) {
        direction &= ~flag;
        if (flag == 32)
            dispatchAction(5, flag, 0);
    }

    public final void setActive(boolean facingLeft) {
        if (facingLeft) {
            setDirectionFlag(1);
            return;
        }
        clearDirectionFlag(1);
    }

    private void updateFacing(GameCanvas target) {
        if (target.isFacingLeft())
            setDirectionFlag(1);
        else
            clearDirectionFlag(1);
    }

    private boolean isFacingRight() {
        if (!hasDirectionFlag(1))
            return true;
        return false;
    }

    /**
     * Bit 1 of direction set means facing left; clear means facing right.
     */
    private boolean isFacingLeft() {
        if (!isFacingRight())
            return true;
        return false;
    }

    /**
     * Equal priorities count as ahead whichever way the actor faces.
     */
    private boolean isNearAhead(GameCanvas actor) {
        if (actor.isFacingRight()
                && actor.centerX() <= this.centerX())
            return true;
        if (actor.isFacingLeft()
                && actor.centerX() >= this.centerX())
            return true;
        return false;
    }

    /**
     * Called as actor.isNearAhead(this), so it is this object's facing and priority that are
     * compared against the actor's. The turn happens unless this faces right with a priority not
     * above the actor's, or faces left with one not below it.
     */
    private void turnFrom(GameCanvas actor) {
        if (!actor.isNearAhead(this))
            setActive(!hasDirectionFlag(1));
    }

    private void turnAround() {
        setActive(!hasDirectionFlag(1));
    }

    /**
     * Two passes over the actorList chain. The first rebuilds the null-terminated sprites,
     * activeActors and fixedBlocks lists from items near the view; the second updates flags and
     * unlinks, after all lists are built.
     */
    static void updateActors() {
        int sp = 0;
        int ia = 0;
        int ib = 0;
        GameCanvas item = actorList[0];
        while (item != null) {
            boolean keep = true;
            if (!item.hasDirectionFlag(32)
                    && !item.hasDirectionFlag(1048576)
                    && !item.hasDirectionFlag(2097152)) {
                if (item.kind >= 500)
                    keep = false;
            } else {
                item.targetX = item.posX;
                item.targetY = item.posY;
                // Items with flag 32 or 1048576 only get their target synced here and stay out of
                // all three lists this tick.
                if (item.hasDirectionFlag(32)
                        || item.hasDirectionFlag(1048576)) {
                    item = item.nextSprite;
                    continue;
                }
                keep = false;
            }
            boolean active = item.hasDirectionFlag(65536)
                    || item.isInView();
            if (active) {
                // Flag 32768 marks an item seen this tick even when it is not listed; the second
                // pass reads it and clears it.
                item.setDirectionFlag(32768);
                if (!keep) {
                    item = item.nextSprite;
                    continue;
                }
                // Each list keeps one slot for its null terminator, so at most 199 sprites, 63
                // active actors and 63 fixed blocks fit; one more throws
                // ArrayIndexOutOfBoundsException.
                sprites[sp++] = item;
                if (item.hasKindFlag(4))
                    activeActors[ia++] = item;
                if (item.isSpecialState())
                    fixedBlocks[ib++] = item;
                item.targetX = item.posX;
                item.targetY = item.posY;
                if (item.hasKindFlag(14)) {
                    GameCanvas self = item;
                    int v = self.kind;
                    int index = 14;
                    int i = 0;
                    // The counters offset comes from getTableB for this kind; four bound values
                    // are copied, so counters needs room for offset plus 4.
                    i += getTableA(v, index);
                    System.arraycopy(self.bounds, 0, self.counters, i, 4);
                }
            }
            item = item.nextSprite;
        }
        sprites[sp] = null;
        activeActors[ia] = null;
        fixedBlocks[ib] = null;
        item = actorList[0];
        while (item != null) {
            // The successor is read before any unlink so that removing this item from the chain
            // does not end the walk early.
            GameCanvas next = item.nextSprite;
            if (!item.hasDirectionFlag(32)
                    && !item.hasDirectionFlag(1048576)) {
                if (item.hasDirectionFlag(65536)
                        || item.hasDirectionFlag(32768)) {
                    item.clearDirectionFlag(32768);
                    if (item.hasDirectionFlag(524288)) {
                        item.setFlipped(false);
                        item.dispatchAction(11, -1, -1);
                    } else {
                        current = item;
                        item.reset();
                    }
                } else if (!item.hasDirectionFlag(131072)) {
                    item.setDirectionFlag(262144);
                }
            } else {
                if (item.hasDirectionFlag(1048576))
                    item.setDirectionFlag(262144);
                else if (!item.hasDirectionFlag(131072)
                        && (item.hasDirectionFlag(64) || !item.isFull())) {
                    item.setDirectionFlag(262144);
                    if (!item.hasDirectionFlag(64))
                        updateAnimationSpeed(item);
                }
                if (item.hasDirectionFlag(268435456)) {
                    item.unlink(0);
                    item = next;
                    continue;
                }
            }
            // Flag 4194304 gives one tick of grace: the first pass through here only clears it,
            // and the next one sets 1048576 and unlinks only if that call returns nonzero.
            if (item.hasDirectionFlag(2097152)) {
                if (item.hasDirectionFlag(4194304))
                    item.clearDirectionFlag(4194304);
                else if (0 != item.setDirectionFlag(1048576))
                    item.unlink(0);
            }
            item = next;
        }
        if (player != null)
            player.dispatchAction(12, -1, -1);
        // Bit 31 of param is a one-tick marker: it is consumed here and keeps activeRef from being
        // cleared for this tick only.
        if (player != null && player.hasParamFlag(Integer.MIN_VALUE)) {
            player.clearParamFlag(Integer.MIN_VALUE);
            return;
        }
        activeRef = null;
    }

    static void processActors(int arg) {
        for (GameCanvas item = actorList[0]; item != null;) {
            GameCanvas next = item.nextSprite;
            // Here only the 262144 flag is set; unlinking is left to updateActors.
            if (item.hasDirectionFlag(1048576)) {
                item.setDirectionFlag(262144);
            } else if (item.hasDirectionFlag(65536)
                    || item.isInView()) {
                if (!item.hasDirectionFlag(131072) && !item.isFull()) {
                    item.setDirectionFlag(262144);
                    // Volume is applied to items leaving the view only on stage 14.
                    if (Resources.state == 14)
                        updateAnimationSpeed(item);
                }
            } else if (!item.hasDirectionFlag(131072))
                item.setDirectionFlag(262144);
            item = next;
        }
    }

    /**
     * viewRect is one shared array, rewritten on every call, so its contents hold only until the
     * next call.
     */
    private boolean isInView() {
        // screen rectangle widened by the off-screen margins
        int[] rect = viewRect;
        // With offsetX 100, marginX 16 and width 176, the test spans x from 84 to 292.
        rect[0] = offsetX - ScreenConfig.marginX;
        rect[1] = offsetY - ScreenConfig.marginY;
        rect[2] = offsetX + ScreenConfig.marginX + ScreenConfig.screenWidth;
        rect[3] = offsetY + ScreenConfig.marginY + ScreenConfig.screenHeight;
        boolean hitsRect = pointInside(this.posX, this.posY, rect);
        boolean hitsBounds = hasDirectionFlag(1073741824);
        boolean isTile = hasDirectionFlag(16777216);
        if (hitsRect)
            return true;
        // Flag 16777216 hands the decision to event 13, which must return 1 for true; without it,
        // flag 1073741824 tests the bounds box against the same rectangle.
        if (isTile) {
            if (1 == dispatchAction(13, 0, 0))
                return true;
        } else if (hitsBounds)
            return intersects(rect, this.bounds);
        return false;
    }

    /**
     * Sets direction flags without sending event 4. Kind -5 calls this from inside its own event 4
     * handler (flag 1048576), where setDirectionFlag would send event 4 again and recurse.
     */
    final void addFlag(int flag) {
        direction |= flag;
    }

    /**
     * Kind 19 (the dispatcher passes action and param2). No piece holds its handler, so every
     * action is reported as unhandled.
     */
    private int handleKind19(int action, int param2) {
        return -1;
    }

    /**
     * Kind 27. No piece holds its handler, so every action is reported as unhandled.
     */
    private int handleKind27(int action) {
        return -1;
    }

    /**
     * Kind 28. No piece holds its handler, so every action is reported as unhandled.
     */
    private int handleKind28(int action) {
        return -1;
    }

    // Drops any pending state change, so a reused child keeps playing instead of switching when
    // its animation ends.
    private void clearPendingAnim() {
        this.flags3 = -86065491;
    }

    private int getLeft() {
        return this.bounds[0];
    }

    private int getTop() {
        return this.bounds[1];
    }

    // Horizontal speed in 8.8 fixed point; the camera leads the hero by (value >> 8) * 5 / 2.
    private int computeHeroOffset() {
        return this.velocityX;
    }

    // Ticks spent in the current state; applyPosition zeroes subFrame on every state change.
    private int getStateTime() {
        return this.subFrame;
    }

    // Turns gravity on: the vertical acceleration takes the gravity value kept in scrollOffset.
    private void setFallSpeed() {
        this.timer = scrollOffset;
    }

    /**
     * Lets go of a sprite that was held: createSprite gives a held sprite flag 65536 so that it
     * stays active outside the view, and releasing it takes that flag away again.
     */
    private void detach() {
        clearDirectionFlag(65536);
    }

    /**
     * Starts the hero's cooldown, counted down once per tick by resetFrameFlags; while it runs,
     * canEnterState refuses the hurt phases 14, 15 and 213.
     */
    private static void startDelay(int ticks) {
        cooldown = ticks;
    }

    // Bottom edge of the bounding box, the feet row moveWithCollision re-sweeps at.
    final int getBottom() {
        return bounds[3];
    }

    // params[8] holds the subtype.
    private int getSubtype() {
        return params[8];
    }

    // Refreshes the actor's collision box after its position was changed from outside.
    private void updateCollision(GameCanvas actor) {
        actor.getBounds();
    }

    /**
     * Breaks this actor's carry links on both sides before it, or the rider it carries, is sent
     * into a forced move: a rider standing on this actor is let go, and so is the platform this
     * actor stands on. Slots are only read for kinds that registered them (kind flags 4 and 3).
     */
    private void prepareSpawn() {
        if (hasKindFlag(4)) {
            GameCanvas rider = getLinkedB();
            if (rider != null) {
                if (rider.hasKindFlag(3) && rider.getLinkedA() == this)
                    rider.setLinkedA(null);
                setLinkedB(null);
            }
        }
        if (hasKindFlag(3)) {
            GameCanvas platform = getLinkedA();
            if (platform != null) {
                if (platform.hasKindFlag(4) && platform.getLinkedB() == this)
                    platform.setLinkedB(null);
                setLinkedA(null);
            }
        }
    }
}
