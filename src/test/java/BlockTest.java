import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The blocks in level 2, right of the wall, one station each (a hero of kind 0 waits at each
 * until event 2001 hands it the game): the item block (kind 70), the block of kind 40, the
 * stackable block (kind 55), and the block that carries (kind 67) with the crusher block (kind
 * 65). The hero's attack (fire, phase 3) sends 2015 to the block in front of it.
 */
public class BlockTest {
    /**
     * Fire is held for one frame only, so the next call is a new press.
     */
    private static void attack() throws Exception {
        Play.press(Play.action(Canvas.FIRE));
        Play.frames(1);
        Play.release(Play.action(Canvas.FIRE));
    }

    // Each hit of the hero's attack (2015) releases one item (kind -8) of params 7 (11: two), and
    // the empty block (phase 3) releases no more.
    @Test
    public void theItemBlockReleasesOneItemAHitUntilItIsEmpty() throws Exception {
        Play.takeOver(2, 11);
        Object block = Play.actor(20);
        int before = Play.count(-8);
        attack();
        assertTrue("hit", Play.reaches(block, "phase", 1, 5));
        assertEquals("one item", before + 1, Play.count(-8));
        assertTrue("ready again", Play.reaches(block, "phase", 0, 20));
        // Waits for the hero to end its attack before the next one; not asserted.
        Play.reaches(Play.hero(), "phase", 0, 20);
        attack();
        assertTrue("empty", Play.reaches(block, "phase", 3, 25));
        assertEquals("two items", before + 2, Play.count(-8));
        Play.reaches(Play.hero(), "phase", 0, 20);
        attack();
        // Ten frames give time for any further item to appear.
        Play.frames(10);
        assertEquals("no more", before + 2, Play.count(-8));
        assertEquals(3, Play.get(block, "phase"));
    }

    // The hero jumping into block 21 from below breaks it (param flag 1), and it goes; block 22
    // carries the hero that steps onto it and gives way under it 500 ms later.
    @Test
    public void theBlockBreaksWhenHitFromBelowAndTheTimedOneGivesWayUnderTheHero() throws Exception {
        Object hero = Play.takeOver(2, 12);
        Object above = Play.actor(21);
        Object timed = Play.actor(22);
        Play.hold(Play.action(Canvas.UP), 1);
        assertTrue("breaks", Play.reaches(above, "phase", 1, 10));
        Play.frames(10);
        assertTrue("gone", Play.removed(above));
        assertTrue(Play.reaches(hero, "phase", 0, 30));
        Play.press(Play.action(Canvas.RIGHT));
        // The walk is bounded at 40 frames and ends as soon as the hero reaches x 1036, over block
        // 22.
        for (int i = 0; i < 40 && Play.get(hero, "posX") < 1036; i++) {
            Play.frames(1);
        }
        Play.release(Play.action(Canvas.RIGHT));
        // 262 is 3 below the block's top at 259, the same depth a carried block rests at.
        assertEquals("on the block, its top at y 259", 262, Play.get(hero, "posY"));
        // Read on the frame of arrival: the block still holds, and gives way within the next 12
        // frames.
        assertEquals("still there", 0, Play.get(timed, "phase"));
        assertTrue("gives way", Play.reaches(timed, "phase", 1, 12));
    }

    // Block 23 (param flag 2) moves with the hero that walks into it: both at the block's speed.
    @Test
    public void theHeroPushesTheBlock() throws Exception {
        Object hero = Play.takeOver(2, 12);
        Object block = Play.actor(23);
        Play.press(Play.action(Canvas.LEFT));
        // The finally releases LEFT even when an assertion fails, so the key is not left held.
        try {
            // -1024 is 4 << 8, the block's speed, matched by the hero's own velocity below.
            assertTrue("pushes", Play.reaches(block, "velocityX", -1024, 15));
            Play.frames(5);
            assertTrue("the block moved left", Play.get(block, "posX") < 880);
            assertEquals("the hero with it", -1024, Play.get(hero, "velocityX"));
        } finally {
            Play.release(Play.action(Canvas.LEFT));
        }
    }

    // The hero's attack pushes the stackable block away along the shelf; it slides off the end,
    // falls onto the hero waiting below (handed the game meanwhile), crushes it (1018: knocked
    // out, 701) and breaks (phase 4, then removed).
    @Test
    public void theStackableBlockSlidesAwayFallsCrushesTheHeroBelowAndBreaks() throws Exception {
        Object hero = Play.takeOver(2, 13);
        Object block = Play.actor(30);
        Play.frames(3);
        attack();
        assertTrue("pushed", Play.reaches(block, "phase", 1, 5));
        assertTrue("away from the hero", Play.get(block, "velocityX") > 0);
        // 2001 hands the game to hero 14, below the shelf, while the block is still sliding.
        Host.call(Play.actor(14), "dispatch", Integer.valueOf(2001));
        assertTrue("falls off the shelf", Play.reaches(block, "phase", 2, 15));
        Object below = Play.hero();
        assertTrue("crushes the hero", Play.reaches(below, "phase", 701, 15));
        assertEquals(4, Play.get(block, "phase"));
        Play.frames(5);
        assertTrue("breaks and goes", Play.removed(block));
        // 458752 is the knocked-out flags2 value the crushed hero reaches.
        assertTrue("the first hero is not hurt", Play.get(hero, "flags2") != 458752);
    }

    // A hero put aside (direction flag 32) waits for 2001: hero 14, in view below the shelf, does
    // not walk with the keys that hero 13 walks by.
    @Test
    public void theWaitingHeroStaysWhileTheHeroWalks() throws Exception {
        Play.takeOver(2, 13);
        Play.hold(Play.action(Canvas.RIGHT), 8);
        assertEquals(1425, Play.get(Play.actor(14), "posX"));
    }

    // The block of kind 67 carries the stackable block (its passenger, 3 px into its top). The
    // zone's 1009 sets the crusher sliding off its shelf; it falls on the pile and breaks both
    // (2020: the stackable block to phase 4, the carrying block to 2).
    @Test
    public void theCrusherFallsOnTheCarryingBlockAndBreaksItAndTheBlockItCarries() throws Exception {
        Object hero = Play.takeOver(2, 15);
        Object carrier = Play.actor(40);
        Object carried = Play.actor(41);
        Object crusher = Play.actor(42);
        Play.frames(5);
        assertEquals("rests on the carrier", 262, Play.get(carried, "posY"));
        assertTrue("carried", Host.call(carried, "getLinkedA") == carrier);
        // Five frames of walking left take the hero into the zone that sends 1009.
        Play.hold(Play.action(Canvas.LEFT), 5);
        assertTrue("slides", Play.reaches(crusher, "phase", 1, 5));
        assertTrue("falls", Play.reaches(crusher, "phase", 2, 15));
        assertTrue("breaks the carried block", Play.reaches(carried, "phase", 4, 15));
        // The carrier breaks within 3 frames of the carried block.
        assertTrue("and the carrier", Play.reaches(carrier, "phase", 2, 3));
        Play.frames(10);
        assertTrue(Play.removed(carried));
        assertTrue(Play.removed(carrier));
        assertEquals("the hero is not hurt", 0, Play.get(hero, "flags2"));
    }

    // The hero walking into block 24 (param flag 32) is pushed out of it and, facing it, stops
    // (phase 0), and stays stopped while the key is held.
    @Test
    public void theSolidBlockStopsTheHeroWalkingIntoIt() throws Exception {
        Object hero = Play.takeOver(2, 16);
        Play.press(Play.action(Canvas.RIGHT));
        try {
            assertTrue("walks", Play.reaches(hero, "phase", 1, 5));
            assertTrue("stops", Play.reaches(hero, "phase", 0, 15));
            int x = Play.get(hero, "posX");
            // The hero's x must stay at least 10 short of the block's left edge at 2000.
            assertTrue("outside the block (2000 to 2020)", x + 10 <= 2000);
            Play.frames(10);
            assertEquals("stays stopped", 0, Play.get(hero, "phase"));
            // The same x after 10 more frames: the held key does not creep the hero into the
            // block.
            assertEquals(x, Play.get(hero, "posX"));
        } finally {
            Play.release(Play.action(Canvas.RIGHT));
        }
    }
}
