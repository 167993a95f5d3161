import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The heroes' own actions in level 3: hero 0's attack, hero 8's ground pound and its charge and
 * fire, hero 18's missiles and hero 4's run. Heroes 8, 18 and 4 wait in the level with direction
 * flag 32; event 2001, which script event 1016 sends, hands them the game.
 */
public class HeroActionTest {
    @Test
    public void heroZerosAttackKnocksAwayTheEnemyInFront() throws Exception {
        Play.level(3);
        Object hero = Play.hero();
        Object enemy = Play.actor(4);
        // Press, one frame and release: a single update with FIRE down starts the attack, and
        // phase 3 is still on after the release.
        Play.press(Play.action(Canvas.FIRE));
        Play.frames(1);
        Play.release(Play.action(Canvas.FIRE));
        assertEquals(3, Play.get(hero, "phase"));
        // The enemy in front must reach phase 8 within 8 frames and end up right of x 95.
        assertTrue("knocked away", Play.reaches(enemy, "phase", 8, 8));
        assertTrue(Play.get(enemy, "posX") > 95);
        // Back in phase 0 within 10 frames, so the attack ends with no key.
        assertTrue("stands again", Play.reaches(hero, "phase", 0, 10));
    }

    @Test
    public void heroEightsGroundPoundShakesTheViewAndStunsTheEnemy() throws Exception {
        Object hero = Play.takeOver(3, 2);
        Play.press(Play.action(Canvas.DOWN));
        Play.frames(1);
        Play.release(Play.action(Canvas.DOWN));
        assertEquals(6, Play.get(hero, "phase"));
        assertTrue("stunned", Play.reaches(Play.actor(5), "phase", 5, 6));
        // Any nonzero value in the camera's counter 13 counts as shaking.
        int[] camera = (int[]) Host.get(Host.get("GameCanvas", "camera"), "counters");
        assertTrue("shakes", camera[13] > 0);
    }

    // Key 0 held: hero 8 holds a charge above its head for 7 updates and throws it, then fires
    // a shot each update until the key is let go. The held charge and the shot stay alive only
    // while the hero keeps them (GameCanvas.keepHeldAlive, spawnProjectile).
    @Test
    public void heroEightCarriesAndThrowsTheChargeThenFiresWhileKeyZeroIsHeld() throws Exception {
        Object hero = Play.takeOver(3, 2);
        int[] counters = (int[]) Host.get(hero, "counters");
        // A raw key code, so it is not passed through Play.action.
        Play.press(Canvas.KEY_NUM0);
        Play.frames(3);
        assertEquals(28, Play.get(hero, "phase"));
        Object charge = Host.call(hero, "getSlot");
        Play.frames(1);
        assertSame("the same charge, carried", charge, Host.call(hero, "getSlot"));
        assertEquals(0, Play.get(charge, "phase"));
        // After 4 updates the counter is still under 7, so the charge is still carried, not
        // thrown.
        assertTrue(!Play.removed(charge) && counters[8] < 7);
        // There is no frame limit: the test waits as long as counter 8 stays under 9, past the 7
        // updates of the carry.
        while (counters[8] < 9) {
            Play.frames(1);
        }
        assertEquals("thrown", 2, Play.get(charge, "phase"));
        Object shot = Host.call(hero, "findChild", Integer.valueOf(0));
        Play.frames(2);
        // The same child two frames later: the shot is kept, not replaced each update.
        assertSame(shot, Host.call(hero, "findChild", Integer.valueOf(0)));
        assertTrue("fires", !Play.removed(shot));
        Play.release(Canvas.KEY_NUM0);
        Play.frames(2);
        assertEquals(29, Play.get(hero, "phase"));
    }

    @Test
    public void heroEighteenFiresAMissileOnTheGroundAndInTheAir() throws Exception {
        Object hero = Play.takeOver(3, 6);
        Play.hold(Play.action(Canvas.FIRE), 1);
        assertEquals(3, Play.get(hero, "phase"));
        Play.frames(3);
        // Kind -7 counts missiles: exactly one 3 frames after the press, none 8 frames later.
        assertEquals("a missile", 1, Play.count(-7));
        Play.frames(8);
        assertEquals(0, Play.count(-7));
        Play.hold(Play.action(Canvas.UP), 3);
        assertTrue("jumps and falls", Play.reaches(hero, "phase", 204, 16));
        Play.hold(Play.action(Canvas.FIRE), 1);
        // FIRE during the fall enters 208, not the ground's 3.
        assertEquals(208, Play.get(hero, "phase"));
        Play.frames(3);
        assertEquals("a missile in the air", 1, Play.count(-7));
    }

    @Test
    public void heroFourRunsOnOnceItHasStarted() throws Exception {
        Object hero = Play.takeOver(3, 7);
        Play.hold(Play.action(Canvas.RIGHT), 3);
        Play.frames(5);
        // Right was held for 3 frames, then 5 passed with no key, and it is still in phase 1.
        assertEquals("still running", 1, Play.get(hero, "phase"));
        Play.hold(Play.action(Canvas.UP), 2);
        assertEquals(131072, Play.get(hero, "flags2"));
        assertTrue("lands", Play.reaches(hero, "phase", 4, 12));
        assertTrue("and runs on", Play.reaches(hero, "phase", 1, 4));
    }
}
