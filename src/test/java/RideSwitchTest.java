import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Level 7, from x 1900 on: the rides and the switches, one station each with a waiting hero
 * (direction flag 32) handed the game by event 2001.
 */
public class RideSwitchTest {
    @Test
    public void theGateHoldsTheHeroUntilItsBlowBreaksIt() throws Exception {
        Object hero = Play.takeOver(7, 6);
        Object gate = Play.actor(15);
        int right = Play.action(Canvas.RIGHT);
        Play.press(right);
        Play.frames(25);
        Play.release(right);
        assertEquals("held at the gate (kind 16)", 1980, Play.get(hero, "posX"));
        assertEquals(0, Play.get(gate, "phase"));
        Play.hold(Play.action(Canvas.FIRE), 1);
        assertTrue("broken by the blow", Play.reaches(gate, "phase", 1, 8));
        assertTrue("and open", Play.reaches(gate, "phase", 2, 20));
        assertTrue(Play.reaches(hero, "phase", 0, 20));
        Play.press(right);
        Play.frames(15);
        Play.release(right);
        assertTrue("walks through", Play.get(hero, "posX") > 2020);
    }

    @Test
    public void theSledCarriesTheHeroStopsAtItsEndAndTurnsBack() throws Exception {
        Object hero = Play.takeOver(7, 7);
        Object sled = Play.actor(16);
        assertTrue("lands on it and rides (308)", Play.reaches(hero, "phase", 308, 5));
        assertTrue("to the window's end", Play.reaches(sled, "velocityX", 0, 40));
        assertEquals(2460, Play.get(sled, "posX"));
        assertEquals("the hero with it", 2460, Play.get(hero, "posX"));
        assertEquals("stands on it (307)", 307, Play.get(hero, "phase"));
        Play.hold(Play.action(Canvas.LEFT), 2);
        assertEquals("turns (13)", 13, Play.get(hero, "phase"));
        assertTrue("and rides back", Play.reaches(hero, "phase", 308, 20));
        Play.frames(5);
        assertTrue(Play.get(sled, "velocityX") < 0 && Play.get(hero, "posX") == Play.get(sled, "posX"));
        assertTrue(Play.get(sled, "posX") < 2460);
    }
}
