/*
 * One of the constant interfaces that GameCanvas implements: the actors' sprites.
 */
interface Drawable {
    // The sprite each kind draws with, as an index into Resources.spriteTable; -1 keeps the sprite
    // the caller passed in (setup). Kind k draws sprite k, as kind 23's, 29's, 38's and 70's own
    // tables include theirs; kinds 10, 16, 23, 29, 37, 38, 44, 69, 70 and 74 pick theirs from
    // those tables instead. The kinds with no handler (11, 26, 50, 51, 53, 58, 60, 68) and
    // those whose handler answers nothing (19, 27, 28) have none, nor has kind 1, whose bounds are
    // the box its spawn (-1) sets round its chain and getBounds must keep.
    int[] spriteIds = {
            0, -1, 2, 3, 4, 5, 6, 7, 8, 9, 10, -1, 12, 13, 14,
            15, 16, 17, 18, -1, 20, 21, 22, 23, 24, 25, -1, -1, -1, 29,
            30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44,
            45, 46, 47, 48, 49, -1, -1, 52, -1, 54, 55, 56, 57, -1, 59,
            -1, 61, 62, 63, 64, 65, 66, 67, -1, 69, 70, 71, 72, 73, 74
    };
}
