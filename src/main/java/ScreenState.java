/*
 * The keys, by the game's key index: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 to 15 the keys 0
 * to 9, 16 the star key (GameCanvas.pollInput and takeKeys read them). The canvas reports
 * each key going down and up; once a frame update makes the keys that went down since the last
 * update this frame's presses.
 */
final class ScreenState {
    // One bit per key index.
    // Keys down now.
    private static int held;
    // Keys that went down since the last update.
    private static int pending;
    // This frame's presses.
    private static int pressed;

    // The canvas: key went down.
    static synchronized void keyPressed(int key) {
        // One int holds every key, so a key index must be 0 to 31: Java masks the shift count, and
        // 1 << 32 lands on bit 0.
        held |= 1 << key;
        pending |= 1 << key;
    }

    // The canvas: key went up.
    static synchronized void keyReleased(int key) {
        // Only held is cleared. A press still waiting in pending survives its release, so a tap
        // shorter than a frame still reaches the next update.
        held &= ~(1 << key);
    }

    // Once a frame, before GameCanvas.pollInput reads the keys. A key pressed and let go between
    // two updates still counts as pressed, and held, for one frame.
    static synchronized void update() {
        pressed = pending;
        pending = 0;
    }

    // The key went down for this frame.
    static boolean isKeyPressed(int key) {
        return (pressed & 1 << key) != 0;
    }

    // The key is down this frame.
    static boolean isKeyHeld(int key) {
        return ((held | pressed) & 1 << key) != 0;
    }

    // Forgets every key: after a pause (GameCanvas.requestReset) a key still down counts only
    // once it is pressed again.
    static synchronized void initAll() {
        held = 0;
        pending = 0;
        pressed = 0;
    }
}
