import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Faults found while testing the heroes, played in level 3 through the frame loop: hero 8 turns
 * through phase 13 and walks the other way; hero 4, which has no animation for phase 3, stands
 * again after FIRE; hero 8 landed on a platform actor stands with no fall speed (level 6).
 */
public class HeroFaultTest {
    // Phase 13's entry turns the hero (GameCanvas.initGroundState), so that when its animation
    // ends phase 0 finds the key along the facing and walks.
    @Test
    public void heroEightTurnsAroundAndWalksTheOtherWay() throws Exception {
        Object hero = Play.takeOver(3, 2);
        // It starts facing right, so LEFT has to turn it through phase 13.
        assertTrue(!Play.facingLeft(hero));
        int left = Play.action(Canvas.LEFT);
        Play.press(left);
        Play.frames(1);
        // One update is enough to enter the turn.
        assertEquals("turns", 13, Play.get(hero, "phase"));
        assertTrue("faces left", Play.facingLeft(hero));
        assertTrue("walks left", Play.reaches(hero, "phase", 1, 15));
        Play.frames(3);
        Play.release(left);
        // After 3 more frames of walking it must have moved left, below x 290.
        assertTrue(Play.facingLeft(hero) && Play.get(hero, "posX") < 290);
        assertTrue("stops", Play.reaches(hero, "phase", 0, 5));
    }

    // Hero 4's table has no animation for phase 3, which FIRE enters from phase 0: with none
    // playing, the animation counts as ended (Renderer.isFinished), so the phase's token sends it
    // back to 0 in the same update, and a key sets it off again.
    @Test
    public void heroFourStandsAgainAfterFire() throws Exception {
        Object hero = Play.takeOver(3, 7);
        Play.hold(Play.action(Canvas.FIRE), 1);
        // The press's frame plus one: by then phase 3 has already come and gone.
        Play.frames(1);
        assertEquals("stands again", 0, Play.get(hero, "phase"));
        Play.hold(Play.action(Canvas.RIGHT), 2);
        assertEquals("and sets off", 1, Play.get(hero, "phase"));
    }

    // Hero 8 (like 18) has no entry of its own for the landing phase 4: the shared one
    // (GameCanvas.initGroundState) stops all its motion, the fall too. Landed on a platform actor
    // (level 6, station 9), which stops no fall itself, it stands with no fall speed.
    @Test
    public void heroEightLandedOnAPlatformStandsWithNoFallSpeed() throws Exception {
        Object hero = Play.takeOver(6, 90);
        Play.until("lands on the platform", 20, h -> Play.in(h, 0, 4));
        Play.frames(20);
        assertEquals("stands", 0, Play.get(hero, "phase"));
        // Identity, not equality: the hero must be linked to actor 91 itself.
        assertTrue("on the platform", Host.call(hero, "getLinkedA") == Play.actor(91));
        assertEquals(243, Play.get(hero, "posY"));
        // Both are zero: the landing cleared the fall speed and the gravity timer, and 20 frames
        // on the platform did not bring them back.
        assertEquals("no fall speed", 0, Play.get(hero, "velocityY"));
        assertEquals("no gravity", 0, Play.get(hero, "timer"));
    }
}
