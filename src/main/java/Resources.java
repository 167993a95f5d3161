import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

/**
 * The game's engine: its canvas and frame loop, the keys' mirrors, the maths, the level and its
 * tile map, sound and the saved game. GameCanvas calls it by its static members.
 */
final class Resources extends Canvas implements Runnable {
    // One frame, every 66 ms while the canvas is shown (see tick and drawFrame):
    //   1. input: GameCanvas.pollInput turns ScreenState's keys into GameCanvas's key flags;
    //   2. update: GameCanvas.updateActors rebuilds the sprite lists and sends event 0 to every
    //      actor in or near the view, the camera (kind 500) and the hero among them;
    //   3. draw: the frame is cleared, GameCanvas.drawActors sorts the visible actors by depth
    //      and sends them event 1 (the tile layers are drawn there too, by kinds 501 to 507), then
    //      the actors registered through addEntity this frame get event 14 and draw their HUD,
    //      and drawHud draws the game's own (the count, health, secrets, bonus time).
    // While the game is paused (frozen) the frame only draws: GameCanvas.processActors stands in
    // for updateActors, so nothing moves and no key is read.
    // Not per frame: registerKinds and buildTables run once here; flushLayers, resetAll and
    // tickAll belong to loading a level (loadPendingLevel); applyPlayerInput (a debug free
    // move) and isHeroFast have no caller.

    // -- The sprite table --
    // Every sprite the game draws, by the index GameCanvas uses (0 to 86), from the placeholder
    // file /sprites.txt (see Sprite). Read when the engine starts, after the payload check:
    // GameCanvas.openResource reads nothing before it.
    static Sprite[] spriteTable = Sprite.load("/sprites.txt");
    // -- End of the sprite table --

    // The game's canvas, made by initGame.
    static Resources canvas;
    static MIDlet midlet;
    // The frame is drawn into this image off screen; paint copies it to the display.
    static Image screenImage;

    // The frame's Graphics, the screen image's.
    static Graphics graphics;

    // Milliseconds the last frame took, 66 nominally. Actors add it to their state timers and
    // scale their steps by it against 66; animations advance by it.
    static int frameMs = ScreenConfig.defaultSpeed;

    // The game state. The game only runs state 14, play; GameCanvas also tests 0, 8 and 10
    // (GameCanvas.initStars, which nothing calls).
    static int state = 14;
    // Time left in a hold of the current state; updateAnimationSpeed leaves animations alone
    // while it is positive in state 14. Nothing in the game starts one.
    static int modeTimer;
    // The screen to go to when the level ends: script event 1203 picks 26 or 21. There is no
    // other screen in the game, so nothing reads it yet.
    static int nextScreen = -1;

    // True while the game is paused: set when the host hides the canvas, cleared by the first
    // key after. Paused frames draw the world but move nothing.
    static boolean frozen;
    // Spawn switch of the hero (its event -1): with pauseFlag set and paused 0 the hero starts at
    // (926, 1159) instead of its level position. Nothing sets them.
    static boolean pauseFlag;
    static int paused;

    // Screen shake: milliseconds of shaking left. shakeScreen starts it, each frame uses up
    // frameMs of it, and the quake effect (kind -4, subtype 22) sets it to 0 when it ends.
    static int shakeMs;

    // Actors that drew the HUD this frame: they register through addEntity while they update
    // and get event 14 after the world is drawn.
    static GameCanvas[] hudActors = new GameCanvas[8];
    static int hudCount;

    // Milliseconds the hero has lain knocked out (see tick).
    static int knockedOut;

    // Milliseconds since the last bonus pickup started GameCanvas.bonusActive. The bonus lasts
    // 8500 ms; pickups flicker from 4250 ms on (GameCanvas.handleDefault), and tick ends it.
    static int elapsedTicks;

    // Sprite draw effects the renderer applies between beginEffect and endEffect: bit n of
    // effectMask is effect n, and effectParams[n][1] its value (effect 13 scales by a percentage,
    // 80 to 120; effect 12 takes 96).
    static int effectMask;
    static int[][] effectParams = new int[14][2];

    // y of the rope's lower end: kind 43 lowers it 14 pixels a frame down to its length and holds
    // the hero there.
    static int ropeEndY;

    // Scratch: the width of the backdrop frame kind 506 just measured.
    static int backdropWidth;

    // True when the level's ground is made of segments (Piece) rather than tiles; the level file
    // sets it (its "segments" line). See hasSegmentGround.
    static boolean segmentGround;

    // Values actors leave for the engine that nothing in the game reads: level end (script 1015:
    // levelFinished; 1044: flagTwo), a pickup reaching the HUD counter (pickupArrived), the
    // checkpoint message time (timerValue, set to 1000 with a save), the timed hero mode of
    // script 1032 (effectTimer), the Piece search state (dangerFlag, kept while keepDanger), and
    // the counters resetState clears (pending...).
    static boolean levelFinished;
    static boolean flagTwo;
    static boolean pickupArrived;
    static int timerValue;
    static int effectTimer;
    static boolean dangerFlag;
    static boolean keepDanger;
    static int pendingCount;
    static int pendingTotal;
    static boolean pendingFlag;
    // Skips cutscene fades (kind -4, subtype 3): the star key pressed while a script runs turns
    // it on, and it lasts until no script runs (tick).
    static boolean fastForward;

    /**
     * Makes the game's canvas and sets the engine up: kind tables, tuning values, the first
     * level. Called once by GloftICEA.initGame, after the payload check.
     */
    static void initGame(MIDlet owner) {
        midlet = owner;
        canvas = new Resources();
        canvas.setFullScreenMode(true);
        screenImage = Image.createImage(ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        graphics = screenImage.getGraphics();
        // tuning and the savedTuning it is restored from; the camera and the hero read both
        GameCanvas.resetTuning();
        GameCanvas.resetSavedTuning();
        // every kind registers its flags and slots (event -4), then the slot tables are built
        GameCanvas.registerKinds();
        GameCanvas.buildTables();
        loadSave();
        loadLevel();
    }

    /** Shows the game's canvas and starts its frame loop. Called by GloftICEA.startGame. */
    static void startGame() {
        Display.getDisplay(midlet).setCurrent(canvas);
        new Thread(canvas).start();
    }

    public void run() {
        // The clock is GameCanvas.getTime, which runs once the payload check has passed.
        long last = GameCanvas.getTime() - frameMs;
        while (true) {
            long start = GameCanvas.getTime();
            frameMs = (int) (start - last);
            last = start;
            if (isShown()) {
                tick();
                drawFrame();
                repaint();
                serviceRepaints();
            }
            long spent = GameCanvas.getTime() - start;
            if (spent < ScreenConfig.defaultSpeed) {
                try {
                    Thread.sleep(ScreenConfig.defaultSpeed - spent);
                } catch (InterruptedException e) {}
            }
        }
    }

    // The update half of a frame.
    private static void tick() {
        if (frozen) {
            // Paused: only the draw lists are prepared, nothing is updated.
            GameCanvas.processActors(0);
            return;
        }
        loadPendingLevel();
        // Keys pressed from here on count for the next frame.
        ScreenState.update();
        GameCanvas.pollInput();
        fastForward = Effects.isActive() && (fastForward || ScreenState.isKeyPressed(16));
        GameCanvas.tickCount++;
        hudCount = 0;
        GameCanvas.updateActors();
        Effects.update();
        elapsedTicks += frameMs;
        if (GameCanvas.bonusActive && elapsedTicks >= 8500) {
            GameCanvas.bonusActive = false;
        }
        // The bonus music (sound 10, from GameCanvas.handleDefault) ends with the bonus, also with
        // one a reset ended (GameCanvas.resetState, at a level load or a hand-over, clears
        // bonusActive).
        if (!GameCanvas.bonusActive) {
            stopSound(10, false);
        }
        // A knocked-out hero (group 458752: phases 701 and 702, which nothing leaves) is lost
        // after 2 s: it costs a life, and the level is loaded again, from its checkpoint when it
        // has one (hasCheckpoint). Without lives left, the level starts afresh with 3.
        knockedOut = GameCanvas.player != null && GameCanvas.player.flags2 == 458752 ? knockedOut + frameMs : 0;
        if (knockedOut >= 2000) {
            knockedOut = 0;
            if (--savedLives <= 0) {
                savedLives = 3;
                clearCheckpoint();
            }
            loadLevel();
        }
        if (shakeMs > 0) {
            shakeMs = Math.max(shakeMs - frameMs, 0);
        }
        storeSave();
    }

    // The draw half of a frame: world, then HUD, into screenImage.
    private static void drawFrame() {
        Graphics g = graphics;
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        // The world shakes while shakeMs lasts; the HUD does not.
        applyClip(g);
        GameCanvas.drawActors();
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        for (int i = 0; i < hudCount; i++) {
            hudActors[i].dispatchAction(14, -1, -1);
        }
        drawHud(g);
    }

    // The HUD the pickups count on (nothing in GameCanvas draws it): the collectibles counted (the
    // hero's counters[3]) by the point they fly to, 170, 30 (handleDefault); the hero's health
    // (counter 9), a box for each 64; the level's three secrets (unlockMask), filled once taken;
    // and the time the bonus (GameCanvas.bonusActive) has left, as a shrinking bar.
    private static void drawHud(Graphics g) {
        GameCanvas hero = GameCanvas.player;
        if (hero == null) {
            return;
        }
        g.setColor(0xFFFFFF);
        g.drawString("x" + hero.counters[3], 182, 22, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < hero.readCounter9() / 64; i++) {
            g.fillRect(8 + i * 14, 8, 10, 10);
        }
        for (int i = 0; i < 3; i++) {
            if ((unlockMask & 1 << i) != 0) {
                g.fillRect(180 + i * 18, 8, 10, 10);
            } else {
                g.drawRect(180 + i * 18, 8, 9, 9);
            }
        }
        if (GameCanvas.bonusActive) {
            g.fillRect(8, 24, Math.max(8500 - elapsedTicks, 0) / 100, 4);
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        // The first key after a pause only resumes the game.
        if (frozen) {
            frozen = false;
            return;
        }
        int key = keyIndex(keyCode);
        if (key != 0) {
            ScreenState.keyPressed(key);
        }
    }

    protected void keyReleased(int keyCode) {
        int key = keyIndex(keyCode);
        if (key != 0) {
            ScreenState.keyReleased(key);
        }
    }

    protected void hideNotify() {
        frozen = true;
        // The key flags are cleared on the first frame after the pause (GameCanvas.pollInput).
        GameCanvas.requestReset();
        storeSave();
    }

    // The key index GameCanvas.pollInput reads: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 to 15
    // the keys 0 to 9, 16 the star key; 0 for a key the game does not use.
    private int keyIndex(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 6 + keyCode - KEY_NUM0;
        }
        if (keyCode == KEY_STAR) {
            return 16;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // getGameAction rejects codes that are no key of the device
            return 0;
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
            default:
                return 0;
        }
    }

    // Registers an actor to draw the HUD this frame (event 14, after the world).
    static void addEntity(GameCanvas actor) {
        hudActors[hudCount++] = actor;
    }

    // Sets the clip of g, in g's coordinates.
    static void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    // Fills a rectangle of g in its current colour.
    static void fillArea(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    // A pie of the given radius around (x, y), sweep degrees from 12 o'clock, in ARGB fill and
    // edge colours (kind -5's shrinking timer ring); the colour is left opaque black.
    static void drawArc(int x, int y, int radius, int fillColor, int edgeColor, int sweep) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        dg.setARGBColor(fillColor);
        graphics.fillArc(x - radius, y - radius, radius << 1, radius << 1, 90, sweep);
        dg.setARGBColor(edgeColor);
        graphics.drawArc(x - radius, y - radius, radius << 1, radius << 1, 90, sweep);
        dg.setARGBColor(0xFF000000);
    }

    // Screen shake: moves g's origin by up to 3 pixels each way while shakeMs lasts, and back
    // to 0 after. drawFrame calls it for the world; the quake effect calls it too.
    static void applyClip(Graphics g) {
        int dx = 0;
        int dy = 0;
        if (shakeMs > 0) {
            dx = randRange(-3, 3);
            dy = randRange(-3, 3);
        }
        g.translate(dx - g.getTranslateX(), dy - g.getTranslateY());
    }

    // Shakes the screen for ms milliseconds from now (the quake effect: eight frames when it
    // starts, then one more frame at every draw while it lasts).
    static void shakeScreen(int ms) {
        shakeMs = ms;
    }

    // Shakes the screen for this frame; the prop of kind 29 calls it every update while its
    // scripted animation (events 1035 to 1036) runs. The actor is not needed.
    static void shakeFrame(GameCanvas actor) {
        shakeScreen(frameMs);
    }

    // Turns sprite draw effect n on; the flag is always false at the callers.
    static void beginEffect(int effect, boolean flag) {
        effectMask |= 1 << effect;
    }

    // Turns sprite draw effect n off.
    static void endEffect(int effect, boolean flag) {
        effectMask &= ~(1 << effect);
    }

    // True while the game is paused (see frozen).
    static boolean isPaused() {
        return frozen;
    }

    // True when the level's ground is segments: actors then land on and snap to Pieces, and the
    // hero moves along them, instead of the tile map.
    static boolean hasSegmentGround() {
        return segmentGround;
    }

    // The key index pressed this frame, the lowest if several, 0 for none: kind 20 reads the
    // player's answer with it (8 or 1 up, 14 or 2 down, 10 or 3 left, 12 or 4 right, 7 and 9
    // up-left and up-right).
    static int pressedKey() {
        for (int key = 1; key <= 16; key++) {
            if (ScreenState.isKeyPressed(key)) {
                return key;
            }
        }
        return 0;
    }

    // Whether a sound is playing on the sound channel; the game has one, 0 (soundPlayer).
    static boolean isSoundPlaying(int channel) {
        return soundPlayer != null && soundPlayer.getState() == Player.STARTED;
    }

    // The id of the sound on the sound channel, -1 for none (lastSound).
    static int getSoundId(int channel) {
        return lastSound;
    }

    // Set when the bonus starts (GameCanvas.handleDefault, state 5) while music other than the
    // bonus music, sound 10, plays: the music the bonus interrupts. Nothing reads it.
    static boolean musicInterrupted;

    // What script events leave for the engine; nothing reads them. Event 1015 (the level is
    // finished, before setLevel of the next): first and second in scriptValueA and scriptValueB,
    // and scriptHasThird tells that a third value came (third is not -86065491). Event 1044 (with
    // flagTwo): first in scriptValueC, second and third in scriptValueA and scriptValueB.
    static boolean scriptHasThird;
    static int scriptValueA;
    static int scriptValueB;
    static int scriptValueC;

    // Angles run clockwise on screen (y grows downwards): 0 points right, ANGLE_QUARTER down,
    // ANGLE_HALF left, THREE_QUARTER_TURN up. The boss (kind 73) fans shards 32 units (45 degrees)
    // apart from THREE_QUARTER_TURN and expects the third to land on turnUnits, so a full turn is
    // 256 units.

    // Full turn. Angles may reach a whole turn (angleFromVector gives 256 for a nearly flat vector
    // just above the x axis), and GameCanvas.isFloorPiece must accept that one as near zero.
    static final int turnUnits = 256;
    // Quarter turn.
    static final int ANGLE_QUARTER = 64;
    // Half turn.
    static final int ANGLE_HALF = 128;
    // Three quarters of a turn.
    static final int THREE_QUARTER_TURN = 192;

    // The one trig table: 256 * sin(i * 90 / 64 degrees) for i = 0 to ANGLE_QUARTER, in 8.8.
    // sin, cos and tangent all read it, folding the angle into the first quadrant.
    static final int[] trigTable = {
        0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92,
        98, 104, 109, 115, 121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177,
        181, 185, 190, 194, 198, 202, 206, 209, 213, 216, 220, 223, 226, 229, 231, 234,
        237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255, 255, 256, 256,
        256
    };

    // Sine in 8.8 of any angle, negative or past a full turn: sin(ANGLE_QUARTER) is 256 (down).
    static int sin(int angle) {
        angle &= turnUnits - 1;
        int half = angle < ANGLE_HALF ? angle : angle - ANGLE_HALF;
        int value = half <= ANGLE_QUARTER ? trigTable[half] : trigTable[ANGLE_HALF - half];
        return angle < ANGLE_HALF ? value : -value;
    }

    // Cosine in 8.8: cos(0) is 256. Kind 43's rope hangs straight down at swing 0, so it takes
    // the rope's drop (y) from the cosine of the swing.
    static int cos(int angle) {
        return sin(angle + ANGLE_QUARTER);
    }

    // Tangent in 8.8 (slope dy/dx); a quarter turn gives Integer.MAX_VALUE, which keeps
    // angleFromVector's binary search over 0..ANGLE_QUARTER monotonic.
    static int tangent(int angle) {
        int c = cos(angle);
        if (c == 0) {
            return Integer.MAX_VALUE;
        }
        return (sin(angle) << 8) / c;
    }

    // Degrees to angle units, keeping any fixed-point fraction: the rope's 8.8 degrees
    // (counters[2], +-11520 = 45 degrees) become 8.8 angle units.
    static int toAngle(int degrees) {
        return degrees * turnUnits / 360;
    }

    // Integer square root, rounded down (flight times from t = sqrt(2h / g)); 0 for n <= 0.
    static int sqrt(int n) {
        int root = 0;
        for (int bit = 1 << 30; bit != 0; bit >>= 2) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }

    // The game's random source; callers also draw nextInt() from it and reseed it (setSeed).
    static java.util.Random random = new java.util.Random();

    // A random int from min up to max, max left out (min when they are equal): the boss (kind 73)
    // takes randRange(1, 5) as one of its four jumps, and a 5 would leave it standing in its jump
    // for good.
    static int randRange(int min, int max) {
        return max == min ? min : min + (random.nextInt() >>> 1) % (max - min);
    }

    // The point where the last sweep met: set on a result of 1 (the crossing point, taken along
    // the first segment) and of -1 (a point the two segments share). The Piece queries leave their
    // hit point here too.
    static int hitX;
    static int hitY;

    // Tests segment (x1, y1)-(x2, y2) against segment (x3, y3)-(x4, y4), ends included. Returns 1
    // when they cross or touch at one point, -1 when they lie on one line and overlap, 0 otherwise.
    static int sweep(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        int dx1 = x2 - x1;
        int dy1 = y2 - y1;
        int dx2 = x4 - x3;
        int dy2 = y4 - y3;
        int ex = x3 - x1;
        int ey = y3 - y1;
        int den = dx1 * dy2 - dy1 * dx2;
        // t / den is the position along the first segment, u / den along the second.
        int t = ex * dy2 - ey * dx2;
        int u = ex * dy1 - ey * dx1;
        if (den == 0) {
            if (t != 0 || u != 0) {
                return 0;
            }
            // On one line: compare the ends along the axis the points spread over most.
            boolean alongX = Math.abs(dx1) + Math.abs(dx2) + Math.abs(ex) >= Math.abs(dy1) + Math.abs(dy2) + Math.abs(ey);
            int a1 = alongX ? x1 : y1;
            int a2 = alongX ? x2 : y2;
            int b3 = alongX ? x3 : y3;
            int b4 = alongX ? x4 : y4;
            int lo = Math.min(a1, a2);
            int hi = Math.max(a1, a2);
            if (Math.max(lo, Math.min(b3, b4)) > Math.min(hi, Math.max(b3, b4))) {
                return 0;
            }
            if (b3 >= lo && b3 <= hi) {
                hitX = x3;
                hitY = y3;
            } else if (b4 >= lo && b4 <= hi) {
                hitX = x4;
                hitY = y4;
            } else {
                hitX = x1;
                hitY = y1;
            }
            return -1;
        }
        if (den < 0) {
            den = -den;
            t = -t;
            u = -u;
        }
        if (t < 0 || t > den || u < 0 || u > den) {
            return 0;
        }
        hitX = x1 + (int) ((long) dx1 * t / den);
        hitY = y1 + (int) ((long) dy1 * t / den);
        return 1;
    }

    /*
     * Level files are plain text in src/main/resources, one per level: /level<N>.txt for
     * currentLevel N, read through GameCanvas.openResource by loadPendingLevel. One statement a
     * line, words separated by spaces; blank lines and lines starting with '#' are skipped (also
     * between the lines of a grid).
     *
     *   size <columns> <rows>       the level in 20-px cells; it must come before codes
     *   codes                       then <rows> lines of <columns> cells: the code of each cell
     *                               (tileAt)
     *   layer <n> <columns> <rows>  then <rows> lines of <columns> cells: tile layer n (0 to 6),
     *                               drawn by the level's actor of kind 501 + n. Layer 3 is the
     *                               one in front of the actors (kind 504; kind 22 reads its
     *                               tiles), layer 4 the background that kind 505 scrolls by
     *                               parallax (it must be larger than the view, and the level
     *                               taller than the view). Kind 506 draws the backdrop sprite
     *                               instead of layer 5, and kind 503 draws nothing.
     *   backdrop <sprite>           the spriteTable index of the backdrop that kind 506 draws
     *   sprite <sprite>             the spriteTable index of the sprite passed to the next
     *                               actor's setup (actorSprite): the kinds whose sprite table
     *                               gives -1 (kind 69's entry) keep it, others draw it instead
     *   segments                    the ground is the Piece segments the level's kind 1 and 2
     *                               actors make, not the tile map (hasSegmentGround)
     *   actor <list> <kind> <p0> <p1> ...
     *                               one actor: its actor list (0 for the actors, 1 for the kind 1
     *                               chains, 2 for the kind 2 nodes they link by id), its kind and
     *                               its params: [0] id, [1] x, [2] y, [3] start animation, [4]
     *                               direction flags, [5] sound, [6] on per kind
     *   script, post                the level's scripted sequences (see Effects)
     *
     * A cell is one base-36 digit, 0 to 9 then a to z for 10 to 35; '.' reads as 0.
     * Cell codes as GameCanvas tests them: below 9 open, 4 and 6 climbable (hero 18 catches hold
     * from a jump with its body in code 6 cells: group 327680, phases 901 to 906; zones sending
     * events 1208 and 1205 let it leave by the ends or jump off a side); 2 and 9 put the hero in
     * state 701; 9 and up blocked, 10 and up ground; 12 to 17 slopes (13, 16 and 17, isSlopeUpRight,
     * pick the facing of the slope slide); 21, 23 and 25 ledges the hero can grab; 22 hurts the
     * hero (event 2006); 20 and up also block sight lines. Outside the map every cell reads 0.
     * Actors as the engine needs them: the hero is a kind 0 actor without direction flag 32;
     * the engine adds the camera (kind 500); the layer actors 501 to 507 need direction flags 65536
     * (always updated) and 131072 (always drawn); a layer actor needs its layer in the file.
     */

    // The sprite the level file's "sprite" statement gives the next actor (GameCanvas.createSprite
    // passes it to the actor's setup), null for the others.
    static Sprite actorSprite;

    // Tile layers 0 to 6, one for each layer kind 501 to 507.
    static final int LAYERS = 7;

    // The level being played, 0 to 8 (kind 506 draws frame 3 of the backdrop in levels 1, 3 and 6).
    static int currentLevel;
    // 0 or 1: on 0 the actors with param flag 4096 leave, on 1 those with 2048
    // (GameCanvas.handleDefault).
    static int difficulty;
    // Progress: [0] is the highest level unlocked (0 to 8).
    static int[] unlocked = new int[1];
    // The special pickups (bits 0 to 2) taken in each level, kept per level and difficulty at
    // [(level << 1) + difficulty].
    static int[] unlockTable = new int[18];
    // The special pickups taken in this run of the level, added into unlockTable when the level
    // is finished (event 1015); kept in the checkpoint.
    static int unlockMask;
    // A load of currentLevel is pending: loadLevel and a finished level (event 1015) set it, and
    // loadPendingLevel runs the load.
    static boolean loadPending;
    // Read when a hero spawns: when set, the hero's first update is left out
    // (GameCanvas.setFlipped). Nothing sets it yet.
    static boolean levelDone;
    // Set by script event 1043 to its argument * 1000, which asks for a reload below 10000; the
    // pickups (GameCanvas.handleDefault) add 10000 once they have flushed.
    static int itemTypes;

    // The level size in pixels.
    static int levelWidth;
    static int levelHeight;
    // The spriteTable index of the backdrop that kind 506 draws; kind 506 also tests it for 21
    // and 77 (sprite indices, not levels).
    static int backdrop;
    // The size in pixels of tile layer 4, which kind 505 scrolls across the level; 0 when the
    // level has no layer 4 (then 505 draws nothing).
    static int layer4Width;
    static int layer4Height;

    // The cell codes, row by row.
    static byte[] tileCodes;
    static int mapColumns;
    static int mapRows;
    // The tiles of each layer, row by row; null for a layer the level lacks.
    static byte[][] layerTiles = new byte[LAYERS][];
    // Per layer: [0] columns, [1] rows, [13] and [14] the world point shown at the view's top left
    // (drawLayerAt); GameCanvas reads [13] of layer 0 as the view's x.
    static int[][] tileOffsets = new int[LAYERS][15];
    // The layers their actors have switched on (setLayer); drawLayer draws only these.
    static boolean[] layerOn = new boolean[LAYERS];
    // Placeholder art: the tiles of a layer are filled in one colour.
    private static final int[] LAYER_COLORS = {0x6B8E4E, 0x8FA8BF, 0x808080, 0x3F7FBF, 0xB0C8E0,
            0x000000, 0x4E6B3A};

    // The code of cell (col, row).
    static int tileAt(int col, int row) {
        if (col < 0 || row < 0 || col >= mapColumns || row >= mapRows) {
            return 0;
        }
        return tileCodes[row * mapColumns + col];
    }

    // The tile of cell (col, row) in tile layer `layer`.
    static int tileAt(int layer, int col, int row) {
        return layerTiles[layer][row * tileOffsets[layer][0] + col];
    }

    // Shows world point (x, y) of the layer at the view's top left.
    static void drawLayerAt(int layer, int x, int y) {
        tileOffsets[layer][13] = x;
        tileOffsets[layer][14] = y;
    }

    // The world y shown at the view's top by the layer.
    static int rowOffset(int layer) {
        return tileOffsets[layer][14];
    }

    // The layer actors switch their layer on in their first updates.
    static void setLayer(int layer, boolean on) {
        layerOn[layer] = on;
    }

    // Draws the tiles of the layer that fall in g's clip, the view's top left at (x, y).
    static void drawLayer(Graphics g, int x, int y, int layer) {
        if (!layerOn[layer]) {
            return;
        }
        byte[] tiles = layerTiles[layer];
        int[] info = tileOffsets[layer];
        int columns = info[0];
        // (left, top) is the world point at g's origin.
        int left = info[13] - x;
        int top = info[14] - y;
        int firstColumn = Math.max(0, (left + g.getClipX()) / 20);
        int lastColumn = Math.min(columns - 1, (left + g.getClipX() + g.getClipWidth()) / 20);
        int firstRow = Math.max(0, (top + g.getClipY()) / 20);
        int lastRow = Math.min(info[1] - 1, (top + g.getClipY() + g.getClipHeight()) / 20);
        g.setColor(LAYER_COLORS[layer]);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstColumn; col <= lastColumn; col++) {
                if (tiles[row * columns + col] != 0) {
                    g.fillRect(col * 20 - left, row * 20 - top, 20, 20);
                }
            }
        }
    }

    // Makes `level` the level that the next load reads.
    static void setLevel(int level) {
        currentLevel = level;
        clearCheckpoint();
    }

    // Asks for currentLevel to be loaded. The callers are inside actor events (script event
    // 1043), so the load waits for loadPendingLevel.
    static void loadLevel() {
        loadPending = true;
    }

    // Loads currentLevel if a load is pending. For the frame loop, before the frame's update
    // passes; GameCanvas.registerKinds and buildTables must have run once before the first load.
    static void loadPendingLevel() {
        if (!loadPending) {
            return;
        }
        loadPending = false;
        GameCanvas.flushLayers();
        GameCanvas.resetAll();
        unlockMask = 0;
        backdrop = 0;
        segmentGround = false;
        layer4Width = 0;
        layer4Height = 0;
        layerTiles = new byte[LAYERS][];
        tileOffsets = new int[LAYERS][15];
        layerOn = new boolean[LAYERS];
        // A checkpoint of this level brings back its own actors in place of the file's.
        boolean restore = hasCheckpoint();
        // Every level has the camera (kind 500, always updated). It spawns before the level's
        // actors, since the hero frames itself through it when it spawns; the spawn of list 0
        // below repeats its -1, which sets it up the same way again.
        GameCanvas.createSprite(500, new int[] {0, 0, 0, 0, 65536, 0}).dispatchAction(-1, 0, 0);
        String text = readText(GameCanvas.openResource(null, "/level" + currentLevel + ".txt"));
        Effects.load(text);
        // The grid that the next gridRows lines fill.
        byte[] grid = null;
        int gridColumns = 0;
        int gridRows = 0;
        int gridRow = 0;
        Vector lines = lines(text);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (gridRow < gridRows) {
                for (int col = 0; col < gridColumns; col++) {
                    int code = Character.digit(line.charAt(col), 36);
                    grid[gridRow * gridColumns + col] = (byte) (code < 0 ? 0 : code);
                }
                gridRow++;
                continue;
            }
            int space = line.indexOf(' ');
            String word = space < 0 ? line : line.substring(0, space);
            int[] n = numbers(line);
            if (word.equals("size")) {
                mapColumns = n[0];
                mapRows = n[1];
                levelWidth = mapColumns * 20;
                levelHeight = mapRows * 20;
                tileCodes = new byte[mapColumns * mapRows];
            } else if (word.equals("codes")) {
                grid = tileCodes;
                gridColumns = mapColumns;
                gridRows = mapRows;
                gridRow = 0;
            } else if (word.equals("layer")) {
                tileOffsets[n[0]][0] = n[1];
                tileOffsets[n[0]][1] = n[2];
                grid = layerTiles[n[0]] = new byte[n[1] * n[2]];
                gridColumns = n[1];
                gridRows = n[2];
                gridRow = 0;
                if (n[0] == 4) {
                    layer4Width = n[1] * 20;
                    layer4Height = n[2] * 20;
                }
            } else if (word.equals("segments")) {
                segmentGround = true;
            } else if (word.equals("backdrop")) {
                backdrop = n[0];
            } else if (word.equals("sprite")) {
                actorSprite = spriteTable[n[0]];
            } else if (word.equals("actor")) {
                int[] params = new int[n.length - 2];
                System.arraycopy(n, 2, params, 0, params.length);
                if (!restore || n[0] != 0 || params[0] <= 0) {
                    addActor(n[0], n[1], params);
                }
                actorSprite = null;
            }
        }
        // The spawn event (-1) comes once all actors exist, so that they can find each other by
        // id: the kind 2 nodes first, then the kind 1 chains built on them, then the actors.
        GameCanvas.tickAll(2);
        GameCanvas.tickAll(1);
        GameCanvas.tickAll(0);
        if (restore) {
            restoreCheckpoint();
        }
    }

    // Creates an actor in actor list `list`. GameCanvas.createSprite links it into list 0, so the
    // other list stands in for list 0 meanwhile.
    private static void addActor(int list, int kind, int[] params) {
        GameCanvas[] lists = GameCanvas.actorList;
        GameCanvas first = lists[0];
        lists[0] = lists[list];
        GameCanvas.createSprite(kind, params);
        GameCanvas listFirst = lists[0];
        lists[0] = first;
        // For list 0 this puts the new first actor back.
        lists[list] = listFirst;
    }

    // The lines of a text file, trimmed, without the blank ones and those starting with '#'.
    static Vector lines(String text) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() > 0 && line.charAt(0) != '#') {
                lines.addElement(line);
            }
        }
        return lines;
    }

    // The numbers after the first word of a level file line.
    static int[] numbers(String line) {
        Vector words = new Vector();
        int wordStart = -1;
        for (int i = line.indexOf(' '); i >= 0 && i <= line.length(); i++) {
            if (i == line.length() || line.charAt(i) == ' ') {
                if (wordStart >= 0) {
                    words.addElement(line.substring(wordStart, i));
                    wordStart = -1;
                }
            } else if (wordStart < 0) {
                wordStart = i;
            }
        }
        int[] values = new int[words.size()];
        for (int k = 0; k < values.length; k++) {
            values[k] = Integer.parseInt((String) words.elementAt(k));
        }
        return values;
    }

    static String readText(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            int count;
            while ((count = in.read(chunk)) != -1) {
                out.write(chunk, 0, count);
            }
            in.close();
            return new String(out.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    // -- Sound --
    // Sound ids: 0 is the sound the slow-motion effect (kind -4, subtype 22) starts on its first
    // tick and stops when it is released; 11 to 41 are the effects the actors play. One channel, as
    // on most handsets: a new sound stops the one playing.
    static Player soundPlayer;
    // The id of the sound in soundPlayer, -1 for none. The hero's spawn (events -1, -2) sets -1,
    // so the next sound starts even when it is the one still playing.
    static int lastSound = -1;
    // The blank placeholder every id plays until the game's own sounds exist (soundData).
    static byte[] blankSound;

    // Plays sound id once.
    static void playSound(int id) {
        playSound(id, false);
    }

    // Whether the sound in soundPlayer loops: the music (the bonus music, sound 10), which plays
    // until it is stopped.
    static boolean soundLoops;

    // Plays sound id, over and over while loop is set. The sound playing is not restarted by its
    // own id; any other id stops it first, except that an effect (not looped) does not cut the
    // music (unless the hero's spawn has set lastSound to -1). A handset that cannot play leaves
    // the game silent.
    static void playSound(int id, boolean loop) {
        try {
            if (soundPlayer != null) {
                if (id == lastSound && soundPlayer.getState() == Player.STARTED || soundLoops && !loop && lastSound != -1) {
                    return;
                }
                soundPlayer.close();
                soundPlayer = null;
            }
            lastSound = -1;
            soundPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData(id)), "audio/x-wav");
            soundPlayer.setLoopCount(loop ? -1 : 1);
            soundPlayer.start();
            lastSound = id;
            soundLoops = loop;
        } catch (Exception e) {
            soundPlayer = null;
        }
    }

    // Stops sound id if it is the one playing. The flag is false at the one call (kind -4,
    // subtype 22, sound 0) and nothing there tells what true would change: stopping always closes
    // the player.
    static void stopSound(int id, boolean flag) {
        if (id != lastSound || soundPlayer == null) {
            return;
        }
        soundPlayer.close();
        soundPlayer = null;
        lastSound = -1;
    }

    // Sets the volume (0 to 100) of sound id if it is the one playing: the slow-motion effect
    // (kind -4, subtype 22) gives sound 0 full volume right after starting it. The third argument
    // (1 at that call) is not needed.
    static void setVolume(int id, int level, int unused) {
        if (id != lastSound || soundPlayer == null) {
            return;
        }
        VolumeControl volume = (VolumeControl) soundPlayer.getControl("VolumeControl");
        if (volume != null) {
            volume.setLevel(level);
        }
    }

    // Where sound id's data would be read: every id gets the blank placeholder, 0.1 s of silence
    // as a WAV file (16-bit mono PCM at 8000 Hz, little-endian like the save helpers below).
    static byte[] soundData(int id) {
        if (blankSound == null) {
            int dataLength = 1600;
            byte[] wav = new byte[44 + dataLength];
            writeTag(wav, 0, "RIFF");
            writeInt(wav, 4, 36 + dataLength);
            writeTag(wav, 8, "WAVE");
            writeTag(wav, 12, "fmt ");
            writeInt(wav, 16, 16);
            writeShort(wav, 20, (short) 1);
            writeShort(wav, 22, (short) 1);
            writeInt(wav, 24, 8000);
            writeInt(wav, 28, 16000);
            writeShort(wav, 32, (short) 2);
            writeShort(wav, 34, (short) 16);
            writeTag(wav, 36, "data");
            writeInt(wav, 40, dataLength);
            blankSound = wav;
        }
        return blankSound;
    }

    private static void writeTag(byte[] buf, int offset, String tag) {
        for (int i = 0; i < 4; i++) {
            buf[offset + i] = (byte) tag.charAt(i);
        }
    }

    // -- Byte-buffer helpers --
    // Little-endian: GameCanvas.saveState writes savedLevel and unlockMask with writeInt and
    // loadState reads them back with readShort at the same offsets, which gives the value back
    // only when the low bytes come first.

    static void writeByte(byte[] buf, int offset, byte value) {
        buf[offset] = value;
    }

    static void writeShort(byte[] buf, int offset, short value) {
        buf[offset] = (byte) value;
        buf[offset + 1] = (byte) (value >> 8);
    }

    static void writeInt(byte[] buf, int offset, int value) {
        buf[offset] = (byte) value;
        buf[offset + 1] = (byte) (value >> 8);
        buf[offset + 2] = (byte) (value >> 16);
        buf[offset + 3] = (byte) (value >> 24);
    }

    // Signed, like the byte written.
    static int readByte(byte[] buf, int offset) {
        return buf[offset];
    }

    // Signed, like the short written: positions may be negative.
    static int readShort(byte[] buf, int offset) {
        return (short) (buf[offset] & 0xff | buf[offset + 1] << 8);
    }

    static int readInt(byte[] buf, int offset) {
        return buf[offset] & 0xff | (buf[offset + 1] & 0xff) << 8 | (buf[offset + 2] & 0xff) << 16
                | buf[offset + 3] << 24;
    }

    // -- The checkpoint --
    // A checkpoint (the checkpoint actor, kind 3; the boss's save for hero kind 8) is taken in one
    // go: the hero's state into GameCanvas.heroSaveData (shorts: 2 x, 4 y, 8 counter 9, 10 facing),
    // beginSave, GameCanvas.saveState writing the header, then saveActor for every actor on list 0
    // with an id above 0. saveBuffer then holds, up to saveLength:
    //   0 savedLevel (int, read back as a short), 6 savedFlags, 7 unlockMask (int, read
    //   back as a short), 11 savedLives, 12 the hero's counter 9 (short), 14
    //   savedCounter: written by saveState and read by loadState when the hero gets event -2;
    //   15 to 26 the first 12 bytes of heroSaveData, copied by beginSave (resetAll clears heroSaveData);
    //   from 27 one record per actor: kind (short), the count of params (byte), the params (ints).
    static final int SAVE_HERO = 15;
    static final int SAVE_ACTORS = 27;
    static byte[] saveBuffer = new byte[256];
    // Bytes of saveBuffer in use; 0 when there is no checkpoint.
    static int saveLength;
    // Set when the checkpoint or the progress changed and storeSave has yet to write them.
    static boolean savePending;
    // The level the checkpoint was taken in (beginSave sets it to currentLevel).
    static int savedLevel;
    // Lives left; tick takes one when the hero is lost. The hero's -2 (loadState) reads them back
    // from the checkpoint; restoreCheckpoint first writes the current count there, so lives lost
    // since the checkpoint stay lost.
    static int savedLives = 3;
    // A flags byte and a counter byte kept with the checkpoint; nothing sets them but the loads
    // from the checkpoint.
    static int savedFlags;
    static int savedCounter;
    // Where the hero starts when set (not -1): the x (spawnX) and y (spawnY) the hero's
    // -1/-2 handling in dispatchAction moves it to. restoreCheckpoint sets them to the checkpoint's
    // hero position for the restore only, so every other spawn keeps the level's own start.
    static int spawnX = -1;
    static int spawnY = -1;

    // Starts a checkpoint in the level in play.
    static void beginSave() {
        savedLevel = currentLevel;
        System.arraycopy(GameCanvas.heroSaveData, 0, saveBuffer, SAVE_HERO, SAVE_ACTORS - SAVE_HERO);
        saveLength = SAVE_ACTORS;
        savePending = true;
    }

    // Adds one actor to the checkpoint: its kind and its params as they stand ([0] id, [1] x,
    // [2] y, [3] start animation, [4] direction flags, [5] sound, [6] on per kind), all that is
    // needed to create it again and send it event -2.
    static void saveActor(GameCanvas actor) {
        int[] params = actor.params;
        int size = 3 + params.length * 4;
        if (saveLength + size > saveBuffer.length) {
            byte[] grown = new byte[(saveLength + size) * 2];
            System.arraycopy(saveBuffer, 0, grown, 0, saveLength);
            saveBuffer = grown;
        }
        writeShort(saveBuffer, saveLength, (short) actor.kind);
        writeByte(saveBuffer, saveLength + 2, (byte) params.length);
        for (int i = 0; i < params.length; i++) {
            writeInt(saveBuffer, saveLength + 3 + i * 4, params[i]);
        }
        saveLength += size;
    }

    // True when a checkpoint was taken in currentLevel. The level loader then leaves out the
    // file's actors of list 0 with ids above 0 (the checkpoint holds those still alive), sends
    // the spawn event to the rest as usual, and calls restoreCheckpoint last.
    static boolean hasCheckpoint() {
        return saveLength > 0 && readShort(saveBuffer, 0) == currentLevel;
    }

    // Creates the checkpoint's actors again and, once all exist (the -2 handlers find their
    // partners by id), sends each event -2 and takes its bounds, as GameCanvas.tickAll does for
    // -1. The hero comes back where and facing as the checkpoint found it.
    static void restoreCheckpoint() {
        writeByte(saveBuffer, 11, (byte) savedLives);
        spawnX = readShort(saveBuffer, SAVE_HERO + 2);
        spawnY = readShort(saveBuffer, SAVE_HERO + 4);
        Vector created = new Vector();
        int at = SAVE_ACTORS;
        while (at < saveLength) {
            int kind = readShort(saveBuffer, at);
            int[] params = new int[readByte(saveBuffer, at + 2)];
            for (int i = 0; i < params.length; i++) {
                params[i] = readInt(saveBuffer, at + 3 + i * 4);
            }
            at += 3 + params.length * 4;
            created.addElement(GameCanvas.createSprite(kind, params));
        }
        for (int i = 0; i < created.size(); i++) {
            GameCanvas actor = (GameCanvas) created.elementAt(i);
            actor.dispatchAction(-2, -1, -1);
            actor.getBounds();
        }
        // setup's event -5 has made the active hero the player.
        if (GameCanvas.player != null) {
            GameCanvas.player.setFacingLeft(readShort(saveBuffer, SAVE_HERO + 10) != 0);
        }
        spawnX = -1;
        spawnY = -1;
    }

    // Drops the checkpoint: for setLevel (a level chosen afresh, or the next one after event
    // 1015), so that only a reload of the same level (loadLevel alone) restores it. The progress
    // is stored with it.
    static void clearCheckpoint() {
        saveLength = 0;
        savePending = true;
    }

    // -- The RecordStore --
    // Store "save": record 1 the checkpoint (saveBuffer up to saveLength, empty for none), record 2
    // the progress (every int of unlocked, then of unlockTable: the progress words and the
    // special pickups per level and difficulty).

    // The progress tables, in their stored order.
    private static int[][] progressTables() {
        int[][] tables = {unlocked, unlockTable};
        return tables;
    }

    // Writes what beginSave or clearCheckpoint changed; the frame loop calls it after the update
    // pass, and when the canvas is hidden. A store that fails leaves the game unsaved.
    static void storeSave() {
        if (!savePending) {
            return;
        }
        savePending = false;
        int[][] tables = progressTables();
        int count = 0;
        for (int t = 0; t < tables.length; t++) {
            count += tables[t].length;
        }
        byte[] progress = new byte[count * 4];
        int at = 0;
        for (int t = 0; t < tables.length; t++) {
            for (int i = 0; i < tables[t].length; i++, at += 4) {
                writeInt(progress, at, tables[t][i]);
            }
        }
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            try {
                // Records in a new store are numbered from 1.
                while (store.getNumRecords() < 2) {
                    store.addRecord(null, 0, 0);
                }
                store.setRecord(1, saveBuffer, 0, saveLength);
                store.setRecord(2, progress, 0, progress.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // Reads the store at start (GloftICEA.initGame): the checkpoint with its level, lives and
    // bytes, and the progress. An empty store changes nothing.
    static void loadSave() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            try {
                if (store.getNumRecords() < 2) {
                    return;
                }
                byte[] checkpoint = store.getRecord(1);
                // An empty record (clearCheckpoint) may come back as null or as no bytes.
                if (checkpoint != null && checkpoint.length > 0) {
                    saveBuffer = new byte[checkpoint.length * 2];
                    System.arraycopy(checkpoint, 0, saveBuffer, 0, checkpoint.length);
                    saveLength = checkpoint.length;
                    savedLevel = readShort(saveBuffer, 0);
                    savedFlags = readByte(saveBuffer, 6);
                    savedLives = readByte(saveBuffer, 11);
                    savedCounter = readByte(saveBuffer, 14);
                }
                byte[] progress = store.getRecord(2);
                if (progress != null) {
                    int[][] tables = progressTables();
                    int at = 0;
                    for (int t = 0; t < tables.length; t++) {
                        for (int i = 0; i < tables[t].length; i++, at += 4) {
                            tables[t][i] = readInt(progress, at);
                        }
                    }
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // Set by the letterbox bars' draw (kind -4, subtype 12): the bars cover the screen's top and
    // bottom this frame. Nothing reads it.
    static boolean letterboxDrawn;

    // Stops the level's music before the bonus music starts (GameCanvas.handleDefault).
    static void flush() {
        stopSound(lastSound, true);
    }

    // A secret was taken: the progress is stored with the next frame (storeSave).
    static void refresh() {
        savePending = true;
    }
}
