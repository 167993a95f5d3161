import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Level 5, right of the vine: the ropes and the water, one station each, a kind 0 hero waiting at
 * each (direction flag 32) until event 2001 hands it the game. The objects hold the hero in group
 * 196608 (the rope 318 to 322, the zip-line 310, the swinging rope 311, the hand-over-hand rope
 * 313, the auto-climb zone 315); the water puts it in group 0, phases 21 (floats) and 22 (swims).
 */
public class RopeWaterTest {
    // Water (kind 22 subtype 1), the see-through layer (subtype 0) and the current (subtype 5)
    // over it: the hero walks into the pool, splashes (kind -2), floats pinned 25 below the top
    // (21) and is drawn blended with layer 3 (the buffer is made on the first blend), swims right
    // (22) and jumps out with up; the current's particles flow while it is in view.
    @Test
    public void theHeroFallsIntoTheWaterSwimsAndJumpsOutWhileTheCurrentFlows() throws Exception {
        Play.takeOver(5, 40);
        int right = Play.action(Canvas.RIGHT);
        Play.press(right);
        // Right is still held, so the hero may already be swimming (22) by the time it is first
        // seen in the water.
        Play.until("falls into the water", 30, h -> Play.in(h, 0, 21) || Play.in(h, 0, 22));
        // The water's top is at y 280, so the hero is pinned at 280 + 25 = 305.
        assertEquals("pinned 25 below the top", 305, Play.get(Play.hero(), "posY"));
        assertTrue("splashes", Play.count(-2) > 0);
        // The frame buffer only exists after the first frame that draws the blend.
        Play.frames(1);
        assertTrue("the see-through layer blends the hero in", Host.get("GameCanvas", "frameBuffer") != null);
        Play.until("swims", 3, h -> Play.in(h, 0, 22));
        int x = Play.get(Play.hero(), "posX");
        Play.frames(3);
        assertTrue("swims right", Play.get(Play.hero(), "posX") > x);
        Play.release(right);
        Play.until("floats", 3, h -> Play.in(h, 0, 21));
        // The array is kept by reference and read again two frames later, so this check relies on
        // the game updating particles in place.
        int[] particles = (int[]) Host.get("GameCanvas", "particles");
        int flow = particles[0];
        Play.frames(2);
        assertTrue("the current flows", particles[0] != flow);
        Play.hold(Play.action(Canvas.UP), 1);
        // flags2 131072 is the airborne group. A y above 280 means the hero is out of the water.
        Play.until("jumps out", 10, h -> Play.get(h, "flags2") == 131072 && Play.get(h, "posY") < 280);
    }

    // The rope on the cliff (kind 69): the hero jumps with its back to the cliff and catches it
    // (318, then 319), climbs up (320) and over the top (322) and stands on the cliff (y 119).
    @Test
    public void theHeroCatchesTheRopeOnTheCliffAndClimbsOverTheTop() throws Exception {
        Play.takeOver(5, 50);
        int up = Play.action(Canvas.UP);
        Play.press(up);
        // The hero can pass through 318 within a single frame, so either 318 or 319 counts as the
        // catch.
        Play.until("catches the rope", 10, h -> Play.in(h, 196608, 318) || Play.in(h, 196608, 319));
        Play.until("climbs", 20, h -> Play.in(h, 196608, 320));
        Play.until("climbs over the top", 40, h -> Play.in(h, 196608, 322));
        Play.release(up);
        Play.until("stands on the cliff", 20, h -> Play.in(h, 0, 0));
        assertEquals("on the cliff's top", 119, Play.get(Play.hero(), "posY"));
        assertEquals("at the rope", 1200, Play.get(Play.hero(), "posX"));
    }

    // The zip-line (kind 22 subtype 2): caught from a jump (310), the hero slides down along it
    // to its low end (x 1740), falls off (204) and lands beyond it.
    @Test
    public void theHeroCatchesTheZipLineSlidesDownItAndLandsBeyondItsEnd() throws Exception {
        Play.takeOver(5, 60);
        Play.hold(Play.action(Canvas.UP), 1);
        Play.until("catches the zip-line", 20, h -> Play.in(h, 196608, 310));
        int y = Play.get(Play.hero(), "posY");
        Play.until("slides to the low end", 30, h -> Play.get(h, "posX") >= 1700);
        // By x 1700 the hero must have dropped more than 30 px below where it caught the line.
        assertTrue("down the line", Play.get(Play.hero(), "posY") > y + 30);
        Play.until("falls off the end", 5, h -> Play.in(h, 131072, 204));
        Play.until("lands beyond it", 20, h -> Play.get(h, "flags2") == 0 && Play.get(h, "posY") == 279);
        assertTrue("beyond the end", Play.get(Play.hero(), "posX") > 1740);
    }

    // The hand-over-hand rope (kind 22 subtype 3): caught from a jump (313), the hero hangs still
    // and moves along it while right is held, and drops at its end (x 2500).
    @Test
    public void theHeroHangsFromTheRopeMovesAlongItAndDropsAtItsEnd() throws Exception {
        Play.takeOver(5, 80);
        Play.hold(Play.action(Canvas.UP), 1);
        Play.until("catches the rope", 20, h -> Play.in(h, 196608, 313));
        int x = Play.get(Play.hero(), "posX");
        Play.frames(3);
        // With no key held, the hero's x does not change on the rope.
        assertEquals("hangs still", x, Play.get(Play.hero(), "posX"));
        Play.press(Play.action(Canvas.RIGHT));
        Play.until("moves along it", 60, h -> Play.get(h, "posX") >= 2490);
        // The hero is still hanging (313) at x 2490, 10 short of the rope's end.
        assertTrue("still hanging", Play.in(Play.hero(), 196608, 313));
        Play.until("drops at the end", 10, h -> Play.in(h, 131072, 204));
        Play.release(Play.action(Canvas.RIGHT));
        Play.until("lands", 20, h -> Play.get(h, "flags2") == 0 && Play.get(h, "posY") == 279);
    }

    // The auto-climb zone (kind 22 subtype 4) at the foot of a wall: the hero walking in is
    // lifted (315) and thrown right (201) onto the wall's top (y 159).
    @Test
    public void theAutoClimbZoneLiftsTheHeroOntoTheWall() throws Exception {
        Play.takeOver(5, 90);
        Play.press(Play.action(Canvas.RIGHT));
        Play.until("is lifted", 20, h -> Play.in(h, 196608, 315));
        Play.release(Play.action(Canvas.RIGHT));
        Play.until("rises", 20, h -> Play.get(h, "posY") < 140);
        Play.until("is thrown off", 10, h -> Play.in(h, 131072, 201));
        Play.until("lands on the wall", 30, h -> Play.get(h, "flags2") == 0 && Play.get(h, "posY") == 159);
    }

    // The swinging rope (kind 43): caught from a jump (311), the hero is lowered from the anchor
    // (y 100) to the rope's end, 14 px a frame, whatever rope end the last rope left (set to 770
    // here, as level 8's boss rope leaves it); hanging straight it sits one segment below the
    // 120 px (y 230). A right press pushes the swing, key 3 lets go (a jump to the right, 201).
    @Test
    public void theHeroCatchesTheSwingingRopeIsLoweredToItsEndSwingsAndLetsGo() throws Exception {
        Play.takeOver(5, 70);
        // The rope end must be set before the catch, because the hero is lowered toward it from
        // the first frame on the rope.
        Play.setStatic("Resources", "ropeEndY", 770);
        int right = Play.action(Canvas.RIGHT);
        Play.press(right);
        Play.frames(4);
        Play.hold(Play.action(Canvas.UP), 1);
        Play.until("catches the rope", 10, h -> Play.in(h, 196608, 311));
        Play.release(right);
        assertTrue("held on the rope", Play.get(Play.hero(), "posY") <= 230);
        Play.until("is lowered to the rope's end", 20, h -> Play.get(h, "posY") == 230);
        Play.hold(right, 1);
        // x 1960 is where the hero hangs straight, so any other x means the rope is swinging.
        Play.until("swings", 10, h -> Play.get(h, "posX") != 1960);
        // Key 3 is sent as a raw key code, not through a game action.
        Play.hold(Canvas.KEY_NUM3, 1);
        Play.until("lets go to the right", 10, h -> Play.in(h, 131072, 201));
        Play.until("lands", 40, h -> Play.get(h, "flags2") == 0 && Play.get(h, "posY") == 279);
    }

    // The ladder (kind 21), hero 8's: handed the game in the air on it, the hero falls and
    // catches it (group 300, phase 302); up climbs (303, 5 px a frame) until its top passes the
    // ladder's top (0/17); caught again as it falls, down climbs to the foot (its centre at the
    // ladder's bottom, y 240) and lets it go (204) onto the floor.
    @Test
    public void heroEightCatchesTheLadderClimbsToItsTopAndDownToItsFoot() throws Exception {
        Play.takeOver(5, 100);
        Play.until("catches the ladder", 10, h -> Play.in(h, 300, 302));
        int up = Play.action(Canvas.UP);
        Play.press(up);
        // velocityY holds 256ths of a pixel: -1280 / 256 = 5 px a frame upward.
        Play.until("climbs up", 3, h -> Play.in(h, 300, 303) && Play.get(h, "velocityY") == -1280);
        Play.until("leaves at the top", 10, h -> Play.in(h, 0, 17));
        Play.release(up);
        Play.until("catches it again", 20, h -> Play.in(h, 300, 302));
        Play.press(Play.action(Canvas.DOWN));
        // Climbing down uses the same speed, +1280 (5 px a frame).
        Play.until("climbs down", 3, h -> Play.in(h, 300, 303) && Play.get(h, "velocityY") == 1280);
        Play.until("lets go at the foot", 30, h -> Play.in(h, 131072, 204));
        Play.release(Play.action(Canvas.DOWN));
        Play.until("lands", 20, h -> Play.get(h, "flags2") == 0 && Play.get(h, "posY") == 279);
    }

    // The hook on a chain (kind 47): the hero jumping into it is caught (312) and held 130 below
    // it, the hook is pulled up (10 px a frame) and, once past its anchor (y 40), up lets go
    // (201). Nothing stops the hook at its anchor: it rises on past it, with the hero held below,
    // until up lets go, so the test lets go there.
    @Test
    public void theHookCatchesTheHeroPullsItUpAndLetsItGo() throws Exception {
        Play.takeOver(5, 110);
        Object hook = Play.actor(111);
        Play.hold(Play.action(Canvas.RIGHT), 3);
        Play.hold(Play.action(Canvas.UP), 1);
        Play.until("is caught by the hook", 20, h -> Play.in(h, 196608, 312));
        // The hero hangs exactly 130 below the hook's y on every frame it is held.
        Play.until("is held below it", 3, h -> Play.get(h, "posY") == Play.get(hook, "posY") + 130);
        Play.until("is pulled up to the anchor", 20, h -> Play.get(hook, "posY") <= 40);
        // The hook does not stop at its anchor, so the hero must be released here.
        Play.hold(Play.action(Canvas.UP), 1);
        Play.until("lets go", 5, h -> Play.in(h, 131072, 201));
        Play.until("lands", 60, h -> Play.get(h, "flags2") == 0 && Play.get(h, "posY") == 279);
    }

    // The entry onto a rope (kind 69, params[7] 1) on the cliff's top: the hero standing in it is
    // let down (323) over the edge onto the rope on the cliff's face (319, the rope in its phase
    // 2), climbs down it with down held (321) and, at its end, lets go (204) and lands.
    @Test
    public void theEntryLetsTheStandingHeroDownOntoTheRope() throws Exception {
        Play.takeOver(5, 120);
        Object rope = Play.actor(122);
        Play.until("is let down", 10, h -> Play.in(h, 196608, 323));
        Play.until("onto the rope", 20, h -> Play.in(h, 196608, 319));
        assertEquals(2, Play.get(rope, "phase"));
        // bounds[2] is the hero's right edge. The check allows 4000 or 4001, one pixel of slack
        // beside the cliff's face at 4000.
        int right = ((int[]) Host.get(Play.hero(), "bounds"))[2];
        assertTrue("beside the cliff's face: " + right, right == 4000 || right == 4001);
        assertTrue("below the top", Play.get(Play.hero(), "posY") > 120);
        int down = Play.action(Canvas.DOWN);
        Play.press(down);
        Play.until("climbs down", 5, h -> Play.in(h, 196608, 321));
        Play.until("lets go at its end", 30, h -> Play.in(h, 131072, 204));
        Play.release(down);
        Play.until("lands", 20, h -> Play.get(h, "flags2") == 0 && Play.get(h, "posY") == 279);
    }
}
