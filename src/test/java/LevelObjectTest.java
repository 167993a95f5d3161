import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The other level objects, in level 2 right of x 2100, one
 * station each with a hero of kind 0 waiting until event 2001 hands it the game: the seesaw
 * (kind 57), the two-platform seesaw (kind 24), the rising floor (kind 66) and the rising hazard
 * (kind 63).
 */
public class LevelObjectTest {
    // The seesaw's tilt: its animation, 6 level, 4 down to the right, 8 down to the left.
    private static int tilt(Object seesaw) throws Exception {
        // The animation index stands for the tilt: 6 is level, 4 is down to the right, 8 is down
        // to the left.
        return ((Integer) Host.call(seesaw, "getCurrentAnim")).intValue();
    }

    // The block on the seesaw's left end tilts it all the way (8); the hero jumping onto its
    // raised right end is its light side at full tilt and is thrown up (2016) at params 7 (36 px
    // a frame), far above the peak of its own jump (y 184 from the floor).
    @Test
    public void theSeesawWeighedDownByTheBlockThrowsTheHeroLandingOnItsRaisedEnd() throws Exception {
        Object hero = Play.takeOver(2, 17);
        Object seesaw = Play.actor(50);
        // Gives the seesaw up to 5 frames to settle at full tilt, and stops as soon as it does.
        // The assert below reports the case where it never does.
        for (int i = 0; i < 5 && tilt(seesaw) != 8; i++) {
            Play.frames(1);
        }
        assertEquals("tilted toward the block", 8, tilt(seesaw));
        Play.press(Play.action(Canvas.LEFT));
        // Left is pressed before the one-frame jump and let go a frame after it, so the key is
        // held through the take-off.
        Play.hold(Play.action(Canvas.UP), 1);
        Play.frames(1);
        Play.release(Play.action(Canvas.LEFT));
        // Velocities are in 1/256 px, so -36 << 8 (-9216) is 36 px a frame upward.
        assertTrue("thrown", Play.reaches(hero, "velocityY", -36 << 8, 25));
        assertTrue("from the raised end", Play.get(hero, "posX") > 2320);
        int top = Play.get(hero, "posY");
        // y grows downward, so the smallest posY over these 12 frames is the highest point of the
        // throw.
        for (int i = 0; i < 12; i++) {
            Play.frames(1);
            top = Math.min(top, Play.get(hero, "posY"));
        }
        assertTrue("above a jump's peak: " + top, top < 150);
        assertEquals("still tilted", 8, tilt(seesaw));
    }

    // Kind 24 shows the hero standing on its first platform (block 61: phase 1); the hero walking
    // on to its second (block 62) is thrown into a jump (201) as it plays its throw (phase 2).
    @Test
    public void theTwoPlatformSeesawThrowsTheHeroSteppingOntoItsSecondEnd() throws Exception {
        Object hero = Play.takeOver(2, 18);
        Object seesaw = Play.actor(60);
        assertTrue("the hero on its first end", Play.reaches(seesaw, "phase", 1, 5));
        Play.press(Play.action(Canvas.RIGHT));
        // The key is released even when the assert fails, so it is not left held for the later
        // tests that share the running game.
        try {
            assertTrue("throws", Play.reaches(seesaw, "phase", 2, 10));
        } finally {
            Play.release(Play.action(Canvas.RIGHT));
        }
        assertEquals(201, Play.get(hero, "phase"));
        assertTrue("up", Play.get(hero, "velocityY") < 0);
    }

    // The zone sends the rising floor (kind 66) 1030 with -1: it rises 1 px a frame, the block of
    // kind 67 in its middle cell rides on its top, and the hero standing on the block with it.
    @Test
    public void theRisingFloorCarriesItsBlocksAndTheHeroUp() throws Exception {
        Object hero = Play.takeOver(2, 19);
        Object floor = Play.actor(70);
        Object block = Play.actor(72);
        assertTrue("started", Play.reaches(floor, "phase", 1, 5));
        int floorY = Play.get(floor, "posY");
        int heroY = Play.get(hero, "posY");
        Play.frames(20);
        // 20 frames at 1 px a frame is 20 px. Checking 18 leaves two frames of slack.
        assertTrue("rose", Play.get(floor, "posY") <= floorY - 18);
        // bounds holds the top at [1] and the bottom at [3]. The block's bottom equal to the
        // floor's top means the block sits right on it.
        assertEquals("the block on its top", ((int[]) Host.get(floor, "bounds"))[1], ((int[]) Host.get(block, "bounds"))[3]);
        assertTrue("the hero with it", Play.get(hero, "posY") <= heroY - 18);
        assertEquals(0, Play.get(hero, "flags2"));
    }

    // The zone sends the rising hazard (kind 63) 1030: it rises 2 px a frame (params 7), and the
    // hero standing in its span is knocked out (701) when its top reaches the hero's feet (y 279).
    @Test
    public void theRisingHazardKnocksOutTheHeroItReaches() throws Exception {
        Object hero = Play.takeOver(2, 26);
        Object hazard = Play.actor(80);
        assertTrue("rises", Play.reaches(hazard, "phase", 1, 5));
        // -512 is -2 << 8, which is 2 px a frame upward.
        assertEquals(-512, Play.get(hazard, "velocityY"));
        assertTrue("knocked out", Play.reaches(hero, "phase", 701, 20));
        int top = ((int[]) Host.get(hazard, "bounds"))[1];
        // The hero's feet are at y 279. At 2 px a frame the top can pass them before the knock-out
        // shows, so up to 4 px above is accepted.
        assertTrue("when its top reached the hero: " + top, top <= 279 && top >= 275);
    }
}
