import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The platforms of kind 23 in level 1, right of the heroes' ground, one station each (400 px
 * apart): a hero of kind 0 (kind 8 at the breakable floor) waits at each until event 2001 hands it
 * the game. The behaviour is kind23Sprites[params 6] (GameCanvas.handleKind23); the hero lands on,
 * hangs from, rides and is pushed by them through GameCanvas.resolveCollision, which links the
 * hero and its platform both ways (getLinkedB of the platform, getLinkedA of the hero). Phases of
 * the hero: 0 stand, 1 walk, 5 hang, 3 blow (kind 0), 6 ground pound (kind 8); flags2 131072:
 * 204 fall.
 */
public class PlatformTest {
    /**
     * Riding needs the link both ways: the platform's getLinkedB is the hero, and the hero's
     * getLinkedA is the platform. Either link alone does not count.
     */
    private static boolean rides(Object hero, Object platform) throws Exception {
        return Host.call(platform, "getLinkedB") == hero && Host.call(hero, "getLinkedA") == platform;
    }

    // Walks right until the hero stands on the platform (30 frames at most) and lets the key go.
    private static void walkOnto(Object hero, Object platform) throws Exception {
        int right = Play.action(Canvas.RIGHT);
        Play.press(right);
        // Stops walking the frame the hero is linked, so it does not walk on past a short
        // platform.
        for (int i = 0; i < 30 && !rides(hero, platform); i++) {
            Play.frames(1);
        }
        Play.release(right);
        assertTrue("stands on it", rides(hero, platform));
        // Waits for phase 0 so that the caller starts from a hero standing still after the key is
        // let go.
        assertTrue(Play.reaches(hero, "phase", 0, 20));
    }

    private static int top(Object actor) throws Exception {
        return ((int[]) Host.get(actor, "bounds"))[1];
    }

    private static int bottom(Object actor) throws Exception {
        return ((int[]) Host.get(actor, "bounds"))[3];
    }

    // The box collider (x 1400 to 1460, y 230 to 250, param flag 8): the hero walking into its edge
    // hangs from it, climbs onto it, stands on its top and falls when it walks off.
    @Test
    public void theHeroHangsFromTheBoxClimbsOntoItAndFallsOffItsEnd() throws Exception {
        Object hero = Play.takeOver(1, 101);
        Object box = Play.actor(201);
        int right = Play.action(Canvas.RIGHT);
        Play.press(right);
        assertTrue("hangs from the edge", Play.reaches(hero, "phase", 5, 20));
        Play.release(right);
        // While hanging, the hero is held at x 1401, one pixel inside the box's left edge at 1400.
        assertEquals(1401, Play.get(hero, "posX"));
        assertTrue("climbs up and stands", Play.reaches(hero, "phase", 0, 20));
        assertTrue(rides(hero, box));
        // A standing hero sits 3 px into the top it stands on. The floating platform shows the
        // same offset.
        assertEquals("3 px into the top", top(box) + 3, Play.get(hero, "posY"));
        Play.press(right);
        assertTrue("walks off its end and falls", Play.reaches(hero, "phase", 204, 30));
        Play.release(right);
        // 1460 is the box's right edge, so the hero has left it.
        assertTrue(!rides(hero, box) && Play.get(hero, "posX") > 1460);
        // 279 is a standing hero's y on the ground of these stations. 299 is the floor of the
        // pits.
        assertTrue("lands on the ground", Play.reaches(hero, "posY", 279, 20));
    }

    // The mover (param flags 32 and 128): it waits for a rider, carries the hero standing on it
    // to its span's right end (x 1880), waits there and brings it back.
    @Test
    public void theMoverCarriesItsRiderToTheEndOfItsSpanAndBack() throws Exception {
        Object hero = Play.takeOver(1, 102);
        Object mover = Play.actor(202);
        assertEquals("waits for a rider", 0, Play.get(mover, "phase"));
        walkOnto(hero, mover);
        assertEquals("moves", 1, Play.get(mover, "phase"));
        // The hero-to-mover gap is taken once the hero rides. If it stays the same later, the
        // rider was carried and did not slide.
        int gap = Play.get(hero, "posX") - Play.get(mover, "posX");
        assertTrue("at the end", Play.reaches(mover, "phase", 2, 120));
        // 1880 is the right end of the span.
        assertTrue(Play.get(mover, "posX") > 1880);
        assertEquals("the rider carried along", gap, Play.get(hero, "posX") - Play.get(mover, "posX"));
        assertTrue("back", Play.reaches(mover, "phase", 1, 10));
        // Five frames after turning back, the mover must be moving left with the hero still on it.
        Play.frames(5);
        assertTrue(Play.get(mover, "velocityX") < 0 && rides(hero, mover));
        assertEquals(gap, Play.get(hero, "posX") - Play.get(mover, "posX"));
    }

    // A mover with param flag 4 (no 128: it moves at once), at the height of the hero's body,
    // pushes the standing hero along.
    @Test
    public void aMoverPushesTheStandingHero() throws Exception {
        Object hero = Play.takeOver(1, 108);
        Object pusher = Play.actor(208);
        // -512 is 2 px a frame to the left.
        assertTrue("heads left", Play.reaches(pusher, "velocityX", -512, 40));
        for (int i = 0; i < 40 && Play.get(hero, "posX") >= 4100; i++) {
            Play.frames(1);
        }
        assertTrue("pushed", Play.get(hero, "posX") < 4100);
        assertEquals("standing", 0, Play.get(hero, "phase"));
        // bounds[2] is the hero's right edge and bounds[0] the pusher's left edge. The hero is
        // pushed ahead of the pusher and never overlaps it.
        assertTrue(((int[]) Host.get(hero, "bounds"))[2] <= ((int[]) Host.get(pusher, "bounds"))[0]);
    }

    // The crumbling platform (params 6: 3): shakes while ridden (phase 1), crumbles after 50
    // frames (2) and drops the hero, hides, and comes back (3, 0).
    @Test
    public void theCrumblingPlatformDropsTheHeroAndComesBack() throws Exception {
        Object hero = Play.takeOver(1, 103);
        Object platform = Play.actor(203);
        walkOnto(hero, platform);
        assertEquals("shakes", 1, Play.get(platform, "phase"));
        assertTrue("crumbles", Play.reaches(platform, "phase", 2, 60));
        assertTrue("drops the hero", Play.reaches(hero, "posY", 279, 10));
        assertTrue(!rides(hero, platform));
        // The target value is the current direction with bit 64 (hidden) added. It is computed
        // once, at the call.
        assertTrue("hidden", Play.reaches(platform, "direction", Play.get(platform, "direction") | 64, 10));
        assertTrue("comes back", Play.reaches(platform, "phase", 3, 50));
        assertTrue(Play.reaches(platform, "phase", 0, 20));
        // Coming back clears the hidden bit 64.
        assertEquals(0, Play.get(platform, "direction") & 64);
    }

    // The sinking zone (params 6: 0, param flag 16) over a pit: the hero standing in it sinks a
    // pixel every second frame and drops out of its bottom into the pit.
    @Test
    public void theSinkingZoneSwallowsTheHero() throws Exception {
        Object hero = Play.takeOver(1, 104);
        Object zone = Play.actor(204);
        walkOnto(hero, zone);
        int y = Play.get(hero, "posY");
        Play.frames(20);
        // Sinking 1 px every second frame gives 10 px in 20 frames. Checking 8 leaves slack.
        assertTrue("sinks", Play.get(hero, "posY") >= y + 8 && rides(hero, zone));
        for (int i = 0; i < 80 && rides(hero, zone); i++) {
            Play.frames(1);
        }
        // It lets go at its bottom. The 2 px margin allows for where the hero stands in the last
        // frame it is held.
        assertTrue("let go below its bottom", !rides(hero, zone) && Play.get(hero, "posY") > bottom(zone) - 2);
        assertTrue("on the pit's floor", Play.reaches(hero, "posY", 299, 10));
    }

    // The floating platform (params 6: 2) on the water (kind 22, params 7 its id): it floats 14
    // below the water's top, sinks under its rider down to 30 below it, and rises again; the
    // hero on it stays out of the water. It collides in phases 0 and 1 only: while it rises (2)
    // the rider stays where it is, and is put back on its top once it floats (0).
    @Test
    public void theFloatingPlatformSinksUnderItsRiderAndRisesAgain() throws Exception {
        Object hero = Play.takeOver(1, 105);
        Object water = Play.actor(215);
        Object platform = Play.actor(205);
        assertEquals(top(water) + 14, Play.get(platform, "posY"));
        walkOnto(hero, platform);
        assertEquals("sinks", 1, Play.get(platform, "phase"));
        assertTrue("rises from 30 below", Play.reaches(platform, "phase", 2, 60));
        assertTrue(Play.get(platform, "posY") >= top(water) + 30);
        assertTrue("floats again", Play.reaches(platform, "phase", 0, 30));
        assertEquals(top(water) + 14, Play.get(platform, "posY"));
        // One frame after the platform floats again, the rider is put back on its top.
        Play.frames(1);
        assertTrue("dry on it", rides(hero, platform) && Play.get(hero, "phase") == 0);
        assertEquals(top(platform) + 3, Play.get(hero, "posY"));
    }

    // The timed platform (params 6: 5): there for params 7 ms, then gone (the hero falls), and
    // back after params 8 ms.
    @Test
    public void theTimedPlatformGoesAndComesBack() throws Exception {
        Object hero = Play.takeOver(1, 106);
        Object platform = Play.actor(206);
        assertTrue("lands on it", Play.reaches(hero, "phase", 0, 10) && rides(hero, platform));
        assertEquals(1, Play.get(platform, "phase"));
        assertTrue("goes", Play.reaches(platform, "phase", 3, 60));
        assertTrue("the hero falls to the ground", Play.reaches(hero, "posY", 279, 10) && !rides(hero, platform));
        assertTrue("comes back", Play.reaches(platform, "phase", 1, 40));
    }

    // The breakable floor (params 6: 8) over a pit: kind 8's ground pound (2004) on it breaks it
    // (phase 1, then removed) and the hero falls into the pit.
    @Test
    public void theGroundPoundBreaksTheBreakableFloor() throws Exception {
        Object hero = Play.takeOver(1, 107);
        Object floor = Play.actor(207);
        assertTrue("lands on it", Play.reaches(hero, "phase", 0, 20) && rides(hero, floor));
        // Down held for a single frame starts kind 8's ground pound.
        Play.hold(Play.action(Canvas.DOWN), 1);
        assertEquals("pounds", 6, Play.get(hero, "phase"));
        assertTrue("breaks", Play.reaches(floor, "phase", 1, 10));
        assertTrue("removed", Play.reaches(floor, "phase", 2, 20) && Play.removed(floor));
        assertTrue("the hero falls into the pit", Play.reaches(hero, "posY", 299, 20));
    }

    // The tree (params 6: 2, animation 114): a wall until the hero's blow (phase 3) meets it; it
    // falls into a bridge over the pit (phase 2), which breaks under a hero standing at its middle
    // (4, then 3 after 10 frames): the hero falls into the pit and the bridge is gone.
    @Test
    public void theHerosBlowFellsTheTreeIntoABridgeThatBreaksUnderIt() throws Exception {
        Object hero = Play.takeOver(1, 109);
        Object tree = Play.actor(209);
        int right = Play.action(Canvas.RIGHT);
        // Twelve frames walking right. The tree, still a wall, keeps the hero's right edge at 4590
        // or less.
        Play.hold(right, 12);
        assertTrue("stopped by the tree", ((int[]) Host.get(hero, "bounds"))[2] <= 4590);
        Play.frames(5);
        Play.hold(Play.action(Canvas.FIRE), 1);
        assertTrue("felled", Play.reaches(tree, "phase", 1, 5));
        assertTrue("a bridge", Play.reaches(tree, "phase", 2, 20));
        walkOnto(hero, tree);
        assertEquals("creaks under the hero at its middle", 4, Play.get(tree, "phase"));
        assertTrue("breaks", Play.reaches(tree, "phase", 3, 20));
        // The hero is still at x 4640, where it stood at the middle, so it drops straight down.
        assertTrue(!rides(hero, tree) && Play.get(hero, "posX") == 4640);
        assertTrue("the hero falls into the pit", Play.reaches(hero, "posY", 299, 20));
        assertTrue("gone", Play.reaches(tree, "phase", 5, 20) && Play.removed(tree));
    }

    // The hero's scale (effect 13, a percentage): its counter 16 + 2 (GameCanvas.setStrength).
    private static int scale(Object hero) throws Exception {
        // counterOffset(0, 16) gives where counter 16 starts in the counters array. The scale is 2
        // past that.
        int index = 2 + ((Integer) Host.call("GameCanvas", "counterOffset", Integer.valueOf(0), Integer.valueOf(16))).intValue();
        return ((int[]) Host.get(hero, "counters"))[index];
    }

    // The waypoint driver (kind 29, animation 5): the hero walking into the kind 6 zone gets 1013
    // and rides the kind 9 nodes (x 5000, then 5200, on the ground) in phase 10; the driver moves
    // it along them too (two steps of the nodes' 2 px a frame), and gives it the nodes' params 11
    // blended at the driver's x 5100 (100 and 50: 75) as its scale and the node's params 12 as its
    // draw order. The path ends at the last node: the hero stands there.
    @Test
    public void theWaypointDriverMovesTheHeroAlongTheNodes() throws Exception {
        Object hero = Play.takeOver(1, 110);
        int right = Play.action(Canvas.RIGHT);
        Play.press(right);
        assertTrue("on the nodes", Play.reaches(hero, "phase", 10, 20));
        Play.release(right);
        assertTrue(Play.reaches(hero, "nextState", 3, 30));
        int x = Play.get(hero, "posX");
        Play.frames(10);
        // Two steps of 2 px a frame over 10 frames is 40 px. Checking 36 leaves a frame of slack.
        assertTrue("two steps a frame", Play.get(hero, "posX") - x >= 36);
        assertEquals("along the nodes' height", 279, Play.get(hero, "posY"));
        assertTrue("stands at the last node", Play.reaches(hero, "phase", 0, 60));
        assertEquals(5200, Play.get(hero, "posX"));
        assertEquals(279, Play.get(hero, "posY"));
        // The driver's x 5100 lies halfway between the nodes at 5000 and 5200, so 100 and 50 blend
        // to 75.
        assertEquals(75, scale(hero));
    }

    // The chest (kind 29, params 8: 131): the hero touching it opens it (phase 1), and it throws a
    // pickup a digit in a fan: kind -8, kind 72 straight up, kind -8.
    @Test
    public void theChestThrowsItsPickupsWhenTheHeroTouchesIt() throws Exception {
        Object hero = Play.takeOver(1, 111);
        Object chest = Play.actor(331);
        Play.hold(Play.action(Canvas.RIGHT), 8);
        assertTrue("opens", Play.reaches(chest, "phase", 1, 10));
        Play.frames(2);
        int pickups = 0;
        int up = 0;
        // Walks the actor chain from actorList[0] through nextSprite until null.
        for (Object a = ((Object[]) Host.get("GameCanvas", "actorList"))[0]; a != null; a = Host.get(a, "nextSprite")) {
            int kind = Play.get(a, "kind");
            if (kind == -8 && Play.get(a, "nextState") == 1) {
                pickups++;
            } else if (kind == 72 && Play.get(a, "posX") == 5360 && Play.get(a, "posY") < 279) {
                up++;
            }
        }
        assertEquals(2, pickups);
        assertEquals(1, up);
    }

    // The hazard (kind 29, animation 14): kind 4, which runs on once started, runs into it, is
    // hurt (phase 14) and pushed back against its run (it runs 10 px or more a frame, but 5 or
    // less then).
    @Test
    public void theHazardHurtsTheHeroAndPushesItBack() throws Exception {
        Object hero = Play.takeOver(1, 112);
        Play.hold(Play.action(Canvas.RIGHT), 2);
        assertTrue("hurt", Play.reaches(hero, "phase", 14, 30));
        // 99 is above any single step, so least ends as the smallest x step across the 5 frames.
        int least = 99;
        for (int i = 0; i < 5; i++) {
            int x = Play.get(hero, "posX");
            Play.frames(1);
            least = Math.min(least, Play.get(hero, "posX") - x);
        }
        assertTrue("pushed back", least <= 5);
        // 2560 is 10 px a frame in 1/256 units. The run speed is kept while the position is pushed
        // back.
        assertTrue(Play.get(hero, "velocityX") >= 2560);
    }
}
