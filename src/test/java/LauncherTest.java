import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The launchers in level 4, right of the chain of GroundCameraTest: one station each, a hero of
 * kind 0 waiting at each (direction flag 32) until Play.takeOver hands it the game (event 2001).
 */
public class LauncherTest {
    private static int speedAlongSegment(Object hero) throws Exception {
        // invoke boxes the int result, and it is unwrapped here.
        return ((Integer) Host.call(hero, "readCounter0")).intValue();
    }

    // The bounce pad (kind 38) on a segment chain: the hero walking over it is set to phase 23
    // with the pad's speed along the segment (params[7] 24 << 8), then runs on at it (19).
    @Test
    public void theBouncePadSpeedsTheHeroAlongTheSegment() throws Exception {
        Object hero = Play.takeOver(4, 31);
        Object pad = Play.actor(41);
        int right = Play.action(Canvas.RIGHT);
        Play.press(right);
        // Phase 23 within 30 frames of walking right.
        assertTrue("on the pad", Play.reaches(hero, "phase", 23, 30));
        Play.release(right);
        // Worked: 24 << 8 = 6144. With int arguments this resolves to the double overload with
        // delta 128, so 6016 to 6272 pass.
        assertEquals(6144, speedAlongSegment(hero), 128);
        assertTrue(Play.reaches(hero, "phase", 19, 20));
        int x = Play.get(hero, "posX");
        Play.frames(2);
        // Worked: at 24 per update, two frames give 48, so the bound of 40 leaves room for some
        // slowing.
        assertTrue("runs at the pad's speed", Play.get(hero, "posX") - x >= 40);
        // The pad itself stays in phase 0.
        assertEquals(0, Play.get(pad, "phase"));
    }

    // The launch pad (kind 37): the hero touching it is thrown (131072/209) at params[6] and
    // [7] (<< 8), here level; 350 ms later it falls (204) and lands beyond the pad.
    @Test
    public void theLaunchPadThrowsTheHeroWhichThenFallsAndLands() throws Exception {
        Object hero = Play.takeOver(4, 32);
        int right = Play.action(Canvas.RIGHT);
        Play.press(right);
        assertTrue("thrown", Play.reaches(hero, "phase", 209, 30));
        Play.release(right);
        assertEquals(131072, Play.get(hero, "flags2"));
        // 1536 (6 << 8) forward and no vertical speed: the throw is level.
        assertEquals(1536, Play.get(hero, "velocityX"));
        assertEquals(0, Play.get(hero, "velocityY"));
        assertTrue("falls", Play.reaches(hero, "phase", 204, 20));
        assertTrue("lands", Play.reaches(hero, "flags2", 0, 20));
        // Lands past x 1420.
        assertTrue(Play.get(hero, "posX") > 1420);
    }

    // The trampoline (kind 42): the hero falling on it is thrown up (201) at its fall speed,
    // again and again.
    @Test
    public void theTrampolineThrowsTheFallingHeroUpAtItsFallSpeed() throws Exception {
        Object hero = Play.takeOver(4, 33);
        Object trampoline = Play.actor(43);
        assertTrue("thrown up", Play.reaches(hero, "phase", 201, 20));
        // Below -6000, more than 23 << 8 upward, carried over from the fall.
        assertTrue("at its fall speed", Play.get(hero, "velocityY") < -6000);
        // The trampoline is in phase 1 while it throws.
        assertEquals(1, Play.get(trampoline, "phase"));
        assertTrue(Play.reaches(hero, "phase", 204, 20));
        assertTrue("above where it fell from", Play.get(hero, "posY") < 199);
        assertTrue("thrown up again", Play.reaches(hero, "phase", 201, 30));
    }


    // The spring (kind 30): the hero falling on it is held (196608/304) until its animation 4
    // ends, then thrown up (201) at exactly params[6] and [7] (param flag 1).
    @Test
    public void theSpringHoldsTheHeroThatLandsOnItAndThrowsItUp() throws Exception {
        Object hero = Play.takeOver(4, 34);
        // Held in 304 within 20 frames, with flags2 196608 (3 << 16).
        assertTrue("held", Play.reaches(hero, "phase", 304, 20));
        assertEquals(196608, Play.get(hero, "flags2"));
        assertEquals(1, Play.get(Play.actor(44), "phase"));
        assertTrue("thrown", Play.reaches(hero, "phase", 201, 20));
        assertEquals(0, Play.get(hero, "velocityX"));
        // Exact: -30 << 8 = -7680 upward and no sideways speed.
        assertEquals(-30 << 8, Play.get(hero, "velocityY"));
        Play.frames(3);
        assertTrue("rises", Play.get(hero, "posY") < 240);
    }

    // The tunnel (kind 49): the hero walking in goes in (196608/314) and comes out of the one
    // it links to (params[6]), moving on the way it faces, and falls (204) to the ground.
    @Test
    public void theTunnelTakesTheHeroInAndLetsItOutAtTheOtherEnd() throws Exception {
        Object hero = Play.takeOver(4, 35);
        int right = Play.action(Canvas.RIGHT);
        Play.press(right);
        assertTrue("goes in", Play.reaches(hero, "phase", 314, 30));
        Play.release(right);
        // Reaching posY 260 within 40 frames marks the way out.
        assertTrue("out 10 below the exit's bottom", Play.reaches(hero, "posY", 260, 40));
        int x = Play.get(hero, "posX");
        // Worked: the exit at x 2800 plus 24 gives at least 2824; under 2870 keeps the hero near
        // the exit.
        assertTrue("24 ahead of the exit: " + x, x >= 2800 + 24 && x < 2870);
        // 1792 is 7 << 8, along the facing.
        assertEquals(1792, Play.get(hero, "velocityX"));
        assertTrue("falls", Play.reaches(hero, "phase", 204, 20));
        assertTrue("lands", Play.reaches(hero, "flags2", 0, 20));
    }


    // The barrel cannon (kind 56): the hero falling into it is held inside (196608/317) while
    // it turns through its directions (counters[0]: 0 up, 1 up-right, 2 right); fire shoots the
    // hero (131072/211) the way it points, here right, and gravity takes it again.
    @Test
    public void theBarrelCannonTurnsWithTheHeroInsideAndFiresItTheWayItPoints() throws Exception {
        Object hero = Play.takeOver(4, 36);
        Object barrel = Play.actor(47);
        assertTrue("inside", Play.reaches(hero, "phase", 317, 20));
        // Held at the barrel's x 3000 while inside.
        assertEquals(3000, Play.get(hero, "posX"));
        assertTrue("turns", Play.reaches(barrel, "phase", 5, 20));
        // Up to 30 frames for the barrel to turn to direction 2, right; the next assertion reports
        // if it did not.
        for (int i = 0; i < 30 && ((int[]) Host.get(barrel, "counters"))[0] != 2; i++) {
            Play.frames(1);
        }
        assertEquals("points right", 2, ((int[]) Host.get(barrel, "counters"))[0]);
        assertEquals("still inside", 3000, Play.get(hero, "posX"));
        Play.hold(Play.action(Canvas.FIRE), 1);
        assertTrue("fired", Play.reaches(hero, "phase", 211, 3));
        // 6 << 8 = 1536 to the right and no vertical speed, as the barrel points right.
        assertEquals(6 << 8, Play.get(hero, "velocityX"));
        assertEquals(0, Play.get(hero, "velocityY"));
        assertTrue("falls", Play.reaches(hero, "phase", 204, 20));
        assertTrue("lands", Play.reaches(hero, "flags2", 0, 30));
        assertTrue(Play.get(hero, "posX") > 3040);
    }


    // The barrel (kind 20): the hero falling into it is held (196608/301) until a key aims and
    // fires it: facing right, key 3 shoots it up and right at params[7] and [8] (<< 8).
    @Test
    public void theBarrelHoldsTheHeroUntilAKeyShootsItOut() throws Exception {
        Object hero = Play.takeOver(4, 37);
        Object barrel = Play.actor(48);
        assertTrue("inside", Play.reaches(hero, "phase", 301, 20));
        assertTrue("waits for a key", Play.reaches(barrel, "phase", 2, 20));
        Play.frames(10);
        // 10 frames with no key and the hero is still inside.
        assertEquals("still inside", 301, Play.get(hero, "phase"));
        assertEquals(3400, Play.get(hero, "posX"));
        // A raw key code; flags2 is read right after, with no further frames.
        Play.hold(Canvas.KEY_NUM3, 1);
        assertEquals("shot", 131072, Play.get(hero, "flags2"));
        assertEquals(6 << 8, Play.get(hero, "velocityX"));
        assertTrue("up", Play.get(hero, "velocityY") < 0);
        assertTrue("lands", Play.reaches(hero, "flags2", 0, 20));
        assertTrue(Play.get(hero, "posX") > 3420);
    }


    // The cable car (kind 41): the hero touching it boards (196608/306) and rides to its first
    // node; there a held key (left: the hero turns to it, then pulls) takes it on toward the next;
    // up lets go and the car goes back to its start.
    @Test
    public void theCableCarCarriesTheHeroAlongItsNodesUntilItLetsGo() throws Exception {
        Object hero = Play.takeOver(4, 38);
        Object car = Play.actor(49);
        // Boarded already on the takeover, before any frame runs.
        assertEquals("boards", 306, Play.get(hero, "phase"));
        assertTrue("at the first node", Play.reaches(car, "phase", 2, 40));
        Play.frames(5);
        // The first node is at x 3900.
        assertEquals(3900, Play.get(car, "posX"));
        assertEquals("hangs below it", 3900, Play.get(hero, "posX"));
        int left = Play.action(Canvas.LEFT);
        Play.press(left);
        Play.frames(10);
        assertTrue("on toward the next", Play.get(car, "posX") > 3920);
        // The hero's x follows the car's exactly.
        assertEquals(Play.get(car, "posX"), Play.get(hero, "posX"));
        Play.release(left);
        Play.hold(Play.action(Canvas.UP), 1);
        // flags2 131072 within 3 frames of pressing up.
        assertTrue("lets go", Play.reaches(hero, "flags2", 131072, 3));
        // The car returns to its start at x 3800.
        assertTrue("the car goes back", Play.reaches(car, "posX", 3800, 20));
    }


    // The catapult platform (kind 17) with no partner: the hero landing on it starts its cycle
    // (params[10] 1), which throws the hero (201) at params[11] and [12] (<< 8, up), then rests
    // and waits again (phases 2 to 4, 0).
    @Test
    public void theCatapultPlatformThrowsTheHeroThatLandsOnIt() throws Exception {
        Object hero = Play.takeOver(4, 39);
        Object platform = Play.actor(54);
        assertTrue("thrown", Play.reaches(hero, "phase", 201, 20));
        assertEquals(1, Play.get(platform, "phase"));
        // 2 << 8 = 512 forward and -30 << 8 = -7680 upward.
        assertEquals(2 << 8, Play.get(hero, "velocityX"));
        assertEquals(-30 << 8, Play.get(hero, "velocityY"));
        assertTrue("lands", Play.reaches(hero, "flags2", 0, 30));
        assertTrue("waits again", Play.reaches(platform, "phase", 0, 20));
    }

    // The catapult pair (kind 17 with a partner: the cart, kind 10, on its top): hero 8 landing
    // in the cart (its phase 1) starts the catapult (params[10] 1); its top rises 60 px with the
    // cart and the hero in it, stays up, comes down with them, rests (4) and starts again.
    @Test
    public void theCatapultPairLiftsTheCartWithTheHeroInItAndLowersIt() throws Exception {
        Object hero = Play.takeOver(4, 40);
        Object catapult = Play.actor(55);
        Object cart = Play.actor(56);
        assertTrue("started by the cart", Play.reaches(catapult, "phase", 1, 20));
        assertEquals(1, Play.get(cart, "phase"));
        assertTrue("up", Play.reaches(catapult, "phase", 2, 20));
        // Worked: 219 up against 279 down (checked below): the top rises 60 px.
        assertEquals("the cart on its top", 219, Play.get(cart, "posY"));
        assertTrue("the hero in the cart", Host.call(hero, "getLinkedA") == cart);
        // The hero rides in the cart, posY 200 to 202.
        assertTrue(Play.get(hero, "posY") >= 200 && Play.get(hero, "posY") <= 202);
        assertTrue("down", Play.reaches(catapult, "phase", 4, 30));
        assertEquals(279, Play.get(cart, "posY"));
        // posY 262 within 3 frames after the cart is back down.
        assertTrue("falls back into the cart", Play.reaches(hero, "posY", 262, 3));
        assertTrue("again", Play.reaches(catapult, "phase", 1, 20));
    }

    // The timed relay (kind 9, a waypoint node off duty): the hero walking into the triggers is
    // sent on a path (1013: phase 10) that ends at the node, and the node is switched on (1005):
    // it holds the hero where it is for params[10] 600 ms (phase 1), then the hero goes on to it.
    @Test
    public void theTimedRelayHoldsThePathForItsTimeThenLetsTheHeroOn() throws Exception {
        Object hero = Play.takeOver(4, 60);
        Object node = Play.actor(59);
        int right = Play.action(Canvas.RIGHT);
        Play.press(right);
        assertTrue("on the path", Play.reaches(hero, "phase", 10, 20));
        Play.release(right);
        assertEquals("switched on", 1, Play.get(node, "phase"));
        int x = Play.get(hero, "posX");
        int waited = 0;
        // While the node is in phase 1, the hero's x must not change on any frame; the loop stops
        // after 40 frames.
        for (; waited < 40 && Play.get(node, "phase") == 1; waited++) {
            assertEquals("held", x, Play.get(hero, "posX"));
            Play.frames(1);
        }
        assertEquals("for its time", 0, Play.get(node, "phase"));
        // The hero was held for at least 8 updates.
        assertTrue(waited >= 8);
        // The node is at x 5260.
        assertTrue("let on to the node", Play.reaches(hero, "posX", 5260, 40));
    }
}
