/*
 * Plays level 2 through the frame loop and checks, from the hero's phase, position, flags2 and
 * health and the GameCanvas cooldown, three things: grabbing and climbing the ledge, the hazard's
 * hurt and its cooldown, and the water's knock-out. Tests that hold a key press it and release it
 * in a finally block, so a failed assertion does not leave the key held for the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Level 2: the hero (kind 0) stands facing right below the ledge tile (21) at the left end of a
// platform, with the hazard tile (22) in the floor to its right and water (code 2) to its left.
public class HeroLedgeTest {
    @Test
    public void theHeroJumpingAtTheLedgeGrabsItAndClimbsOntoIt() throws Exception {
        Play.level(2);
        Object hero = Play.hero();
        // One frame of UP starts the jump; the hero then has 10 frames to reach phase 5, the grab.
        Play.hold(Play.action(Canvas.UP), 1);
        assertTrue("grabs the ledge", Play.reaches(Play.hero(), "phase", 5, 10));
        // Put on the ledge cell (column 6), 6 px inside its near edge, feet on its top (y 200).
        assertEquals(126, Play.get(hero, "posX"));
        // 199 is one pixel above the ledge top at y 200, where standing leaves the feet.
        assertEquals(199, Play.get(hero, "posY"));
        assertTrue("climbs on and stands", Play.reaches(Play.hero(), "phase", 0, 20));
        Play.frames(5);
        assertEquals("stays on the platform", 199, Play.get(hero, "posY"));
        assertEquals(0, Play.get(hero, "flags2"));
    }

    @Test
    public void theHazardTileHurtsTheHeroOnceTheCooldownIsOver() throws Exception {
        Play.level(2);
        Object hero = Play.hero();
        // Starting a 30-frame cooldown by hand lets the hero reach the hazard before any hurt can
        // land.
        Host.call("GameCanvas", "startDelay", Integer.valueOf(30));
        Play.hold(Play.action(Canvas.RIGHT), 8);
        Play.frames(2);
        // The box's right edge is posX plus 12, grown by 2; with 20 px cells, column 8 starts at x
        // 160.
        assertTrue("touches the hazard, columns 8 and 9", Play.get(hero, "posX") + 12 + 2 >= 160);
        assertTrue("no hurt during the cooldown", Play.get(hero, "phase") != 14);
        assertTrue("cooldown left", Play.get("GameCanvas", "cooldown") > 0);
        // Phase 14 is the hurt, entered once the cooldown has run down.
        assertTrue("hurt once it is over", Play.reaches(Play.hero(), "phase", 14, 40));
        assertTrue("the hurt starts the cooldown again", Play.get("GameCanvas", "cooldown") > 0);
    }

    @Test
    public void theHazardHurtsTheHeroWhichWalksOutDuringTheCooldown() throws Exception {
        Play.level(2);
        Object hero = Play.hero();
        int full = Play.health(hero);
        int right = Play.action(Canvas.RIGHT);
        Play.press(right);
        try {
            assertTrue("hurt by the hazard", Play.reaches(hero, "phase", 14, 15));
            // One hurt costs 64 health.
            assertEquals("loses 64", full - 64, Play.health(hero));
            assertTrue("cooldown started", Play.get("GameCanvas", "cooldown") > 0);
            assertTrue("walks on", Play.reaches(hero, "phase", 1, 15));
            // Past the hazard (columns 8 and 9): the box's left edge, 2 px grown, beyond x 200.
            for (int i = 0; i < 40 && Play.get(hero, "posX") - 12 - 2 <= 200; i++) {
                Play.frames(1);
            }
            // flags2 still 0 means the hero stayed in its ground phases.
            assertEquals("not knocked out", 0, Play.get(hero, "flags2"));
            assertTrue("walked out of the hazard", Play.get(hero, "posX") - 12 - 2 > 200);
            // Allows one more 64 hit while walking out, so at least full minus 128 remains.
            assertTrue("hurt at most once more", Play.health(hero) >= full - 128);
        } finally {
            Play.release(right);
        }
    }

    @Test
    public void theWaterKnocksTheHeroOutAndHoldsItThere() throws Exception {
        Play.level(2);
        Object hero = Play.hero();
        int left = Play.action(Canvas.LEFT);
        Play.press(left);
        try {
            // Water sends the hero into phase 701 under flags2 458752, not into a hurt.
            assertTrue("knocked out", Play.reaches(Play.hero(), "phase", 701, 15));
            assertEquals(458752, Play.get(hero, "flags2"));
            int x = Play.get(hero, "posX");
            assertTrue("then lies still", Play.reaches(Play.hero(), "phase", 702, 20));
            // An unchanged posX shows the held LEFT key no longer moves the lying hero.
            assertEquals("left held, but it does not walk", x, Play.get(hero, "posX"));
        } finally {
            Play.release(left);
        }
    }
}
