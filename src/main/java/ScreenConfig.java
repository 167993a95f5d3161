/*
 * One of the constant interfaces that GameCanvas implements: the screen and the view. The game
 * draws on a 240x320 screen in 20-px tiles.
 */
interface ScreenConfig {
    // The screen, which is also the view of the level. Its width gives the right edge of the view
    // (handleInput) and the x extent of the weather particles, 0 to the screen's width (script
    // events 1023, 1037, 1039 and 1040 in handleEvent, as loadAssets seeds it).
    int screenWidth = 240;
    /**
     * The screen's height. SCREEN_CENTER_Y is half of it, 160, and Sprite.pixelBuffer holds 20
     * columns of it, 20 * 320 = 6400 ints.
     */
    int screenHeight = 320;
    // The screen's middle: an actor right of offsetX + SCREEN_CENTER_X is on the right half, and
    // the camera centres an actor by aiming at its x minus this.
    int SCREEN_CENTER_X = screenWidth / 2;
    // The same for y: the camera centres an actor by aiming at its y minus this (kind 56's look
    // up and down of 80 keeps the actor on screen).
    int SCREEN_CENTER_Y = screenHeight / 2;
    // The map's cells.
    int TILE_SIZE = 20;
    // An actor counts as in view (isInView) while its position is within these margins around
    // the screen.
    int marginX = 40;
    /**
     * The same 40 px above and below as on each side, so the in-view area is 320 by 400 around the
     * 240 by 320 screen.
     */
    int marginY = 40;
    // Kind 62 ends once it is farther than this from the hero on either side: off the screen,
    // wherever the hero stands on it.
    int activeRange = screenWidth;
    // Full height of the bar that the screen effect's subtype 16 (kind -4) opens at 15 px a tick
    // (60, 45, 30, 15, 0 as it closes).
    int maxBar = 60;
    // Kind 72 moves by this when it bursts into its pickups.
    int Y_OFFSET = 10;
    // An animation's speed when its actor changes animation, in milliseconds per frame like
    // Resources.frameMs: the nominal 66.
    int defaultSpeed = 66;
}
