import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The heroes' moves on the tile ground of level 1, played through the frame loop with the keys:
 * the hero starts on a plateau (feet at y 199), a ramp with a slide zone leads down to the low
 * ground (feet at y 279) with a hill, a steep bump and a block. Phases (flags2 0): 0 stand, 1 walk,
 * 18 run, 20 skid, 8 slide, 13 turn (kind 8), 16 crouch; flags2 131072: 201 jump, 204 fall.
 */
public class HeroMoveTest {
    @Test
    public void theHeroStandsWalksRunsSkidsAndTurns() throws Exception {
        Play.level(1);
        Object hero = Play.hero();
        Play.frames(3);
        assertTrue("stands", Play.in(hero, 0, 0));
        // Starts at x 100; the later checks past 110, past 105 and under 95 measure from here.
        assertEquals(100, Play.get(hero, "posX"));
        int right = Play.action(Canvas.RIGHT);
        int left = Play.action(Canvas.LEFT);
        Play.press(right);
        Play.until("walks", 3, h -> Play.in(h, 0, 1));
        // Phase 18 within 30 frames, together with x past 250.
        Play.until("runs once fast", 30, h -> Play.in(h, 0, 18) && Play.get(h, "posX") > 250);
        Play.release(right);
        Play.press(left);
        // With left pressed the hero first skids on, still facing right.
        Play.until("skids on to the right", 3, h -> Play.in(h, 0, 20) && !Play.facingLeft(h));
        // x at the skid, so walking left must bring the hero back past this point.
        int x = Play.get(hero, "posX");
        Play.until("turns and walks left", 30, h -> Play.in(h, 0, 1) && Play.facingLeft(h) && Play.get(h, "posX") < x);
        Play.release(left);
        Play.until("stops", 20, h -> Play.in(h, 0, 0));
    }

    @Test
    public void theHeroJumpsFallsAndLands() throws Exception {
        Play.level(1);
        Play.hold(Play.action(Canvas.UP), 2);
        // Jump: posY under 190, at least 9 above the plateau's 199.
        Play.until("jumps", 3, h -> Play.in(h, 131072, 201) && Play.get(h, "posY") < 190);
        Play.until("falls from the top", 15, h -> Play.in(h, 131072, 204) && Play.get(h, "posY") < 150);
        // It must come back to exactly 199, where it started.
        Play.until("lands where it started", 15, h -> Play.in(h, 0, 0) && Play.get(h, "posY") == 199);
    }

    @Test
    public void theHeroLandsFromARunningJumpAndRunsOnAtItsSpeed() throws Exception {
        Play.level(1);
        int right = Play.action(Canvas.RIGHT);
        Play.press(right);
        try {
            // 2816 is 11 << 8, the speed this test takes as fast.
            Play.until("walks fast", 20, h -> Play.in(h, 0, 1) && Play.get(h, "velocityX") >= 2816);
            Play.hold(Play.action(Canvas.UP), 2);
            Object hero = Play.until("jumps", 3, h -> Play.in(h, 131072, 201));
            // Speed at takeoff; the landing must keep at least this.
            int speed = Play.get(hero, "velocityX");
            Play.until("falls", 15, h -> Play.in(h, 131072, 204));
            // Phase 4 sends a fast hero on walking (phase 1) with the speed it landed with.
            Play.until("lands on the plateau and walks on at its speed", 15, h -> Play.in(h, 0, 1)
                    && Play.get(h, "posY") == 199 && Play.get(h, "velocityX") >= speed);
        } finally {
            Play.release(right);
        }
    }

    @Test
    public void theHeroSlidesDownTheRampInTheSlideZone() throws Exception {
        Play.level(1);
        int right = Play.action(Canvas.RIGHT);
        Play.press(right);
        Play.until("slides on the ramp", 40, h -> Play.in(h, 0, 8));
        Play.release(right);
        Object hero = Play.hero();
        // y once right is let go; with no key the hero must then slide more than 5 px lower within
        // 4 frames.
        int y = Play.get(hero, "posY");
        Play.until("slides down with no key", 4, h -> Play.in(h, 0, 8) && Play.get(h, "posY") > y + 5);
        // A landing keeps the speed (phase 4 walks on when fast), so the hero runs on from the foot.
        Play.until("lands at the ramp's foot and runs on", 20, h -> Play.get(h, "flags2") == 0 && Play.get(h, "posY") == 279
                && Play.get(h, "posX") > 560 && Math.abs(Play.get(h, "velocityX")) > 1536);
    }

    @Test
    public void theHeroWalksOverSlopesAndStopsAtABlock() throws Exception {
        Play.level(1);
        Play.press(Play.action(Canvas.RIGHT));
        // posX under 660 keeps this check before the hill, whose slope starts at x 660.
        Play.until("on the low ground", 60, h -> Play.get(h, "posY") == 279 && Play.get(h, "posX") < 660);
        // Phases 1, 18 and 19 are all accepted on the slope; posY must lie strictly between 261
        // and 275.
        Play.until("half way up the hill (16, 17)", 40, h -> (Play.in(h, 0, 1) || Play.in(h, 0, 18) || Play.in(h, 0, 19)) && Play.get(h, "posY") < 275
                && Play.get(h, "posY") > 261 && Play.get(h, "posX") < 700);
        // y 259 is 20 above the low ground's 279.
        Play.until("on the hill's top", 20, h -> Play.get(h, "posY") == 259 && Play.get(h, "posX") < 740);
        Play.until("down the hill (14, 15)", 30, h -> Play.get(h, "posY") == 279 && Play.get(h, "posX") < 800);
        Play.until("on the steep bump (13)", 30, h -> Play.get(h, "posY") < 279 && Play.get(h, "posX") < 880);
        Play.until("down the steep side (12)", 30, h -> Play.get(h, "posY") == 279 && Play.get(h, "posX") > 880);
        Object hero = Play.until("stopped by the block", 40, h -> Play.in(h, 0, 0));
        Play.frames(2);
        int x = Play.get(hero, "posX");
        // Worked: x + 10 <= 1040 puts x at 1030 at most, the front edge at or before the block.
        assertTrue("in front of the block at 1040: " + x, x > 1000 && x + 10 <= 1040);
        Play.frames(3);
        // Right stays held for 3 more frames and the block holds the hero where it is.
        assertEquals("stays while right is held", x, Play.get(hero, "posX"));
        Play.release(Play.action(Canvas.RIGHT));
    }

    // An actor dropped to the floor (GameCanvas.fallToFloor, as a spawn's settleOnFloor) over the
    // hill's slope (16, x 660 to 680; its surface at y 275 at x 670) stands with its feet one
    // above the surface, as walking and falling leave the hero.
    @Test
    public void anActorDroppedOntoASlopeStandsOnItsSurface() throws Exception {
        Play.level(1);
        Object waiting = Play.actor(11);
        // x 670 is over the slope, and y 250 is above its surface at 275.
        Host.call(waiting, "setPosition", Integer.valueOf(670), Integer.valueOf(250));
        Host.call(waiting, "fallToFloor");
        // 274 is one above the surface, as the hero stands on flat ground (199, 279).
        assertEquals(274, Play.get(waiting, "posY"));
    }

    @Test
    public void theOtherHeroesTakeOverAndMove() throws Exception {
        Play.level(1);
        int right = Play.action(Canvas.RIGHT);
        int left = Play.action(Canvas.LEFT);
        // Left is held for 2 frames, then pressed again and kept down until kind 4 takes over.
        Play.hold(left, 2);
        Play.press(left);
        Play.until("kind 4 takes over", 20, h -> Play.get(h, "kind") == 4);
        // Kind 4 sets off at a key, the way it faces, and runs on by itself.
        Play.until("kind 4 runs right", 5, h -> Play.in(h, 0, 1) && Play.get(h, "posX") > 110);
        Play.release(left);
        Play.until("kind 8 takes over", 40, h -> Play.get(h, "kind") == 8);
        Play.press(right);
        Play.until("kind 8 walks right", 5, h -> Play.in(h, 0, 1) && Play.get(h, "posX") > 105);
        Play.until("kind 18 takes over", 20, h -> Play.get(h, "kind") == 18);
        Play.release(right);
        Play.press(left);
        // Under x 95, left of the start at 100.
        Play.until("kind 18 walks left", 5, h -> Play.in(h, 0, 1) && Play.facingLeft(h) && Play.get(h, "posX") < 95);
        Play.release(left);
        Play.until("kind 18 stops", 5, h -> Play.in(h, 0, 0));
        Play.hold(Play.action(Canvas.UP), 2);
        Play.until("kind 18 crouches and jumps", 15, h -> Play.in(h, 131072, 201) && Play.get(h, "posY") < 190);
        Play.until("kind 18 lands", 30, h -> Play.in(h, 0, 0) && Play.get(h, "posY") == 199);
    }
}
