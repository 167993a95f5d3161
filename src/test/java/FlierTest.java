/*
 * Plays level 7's dangling enemy, diving flier, water creature and swooping flier, one test each,
 * starting every test from the hero in that enemy's zone through Play.takeOver(7, n). Each test
 * then waits on the enemy's phase and position changes and checks the hero's hurt phase (14 or 15)
 * and its health falling from 192 to 128. Two tests take over the same zone a second time, so
 * contact and the hero's attack each start from a fresh enemy. There a health still at 192 shows
 * the attack landed before any contact.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Level 7: the dangling enemy on a thread (kind 39), the diving flier (kind 13, param flag 2), the
 * leaping water creature (kind 13) and the swooping flier (kind 62), each in its own zone with a
 * hero: each hurts the hero (health 192 -> 128) and reacts to the hero's attack.
 */
public class FlierTest {
    @Test
    public void theDanglingEnemyGoesDownAndUpPushesTheHeroAndIsKnockedOffByItsBlow() throws Exception {
        Object hero = Play.takeOver(7, 1);
        Object spider = Play.actor(11);
        assertTrue("down to the band's foot", Play.reaches(spider, "posY", 275, 10));
        assertTrue("waits there", Play.reaches(spider, "phase", 2, 3));
        assertTrue("and goes up again", Play.reaches(spider, "phase", 1, 30));
        assertTrue("to the band's top", Play.reaches(spider, "posY", 250, 20));
        // The hero walks right only once the spider is back up at y 250, after it has paused at
        // 275 (phase 2) and started up again (phase 1).
        int right = Play.action(Canvas.RIGHT);
        Play.press(right);
        assertTrue("pushed and hurt (2008)", Play.reaches(hero, "phase", 15, 30));
        Play.release(right);
        assertEquals(128, Play.health(hero));
        assertTrue(Play.reaches(hero, "phase", 0, 15));
        Play.hold(Play.action(Canvas.FIRE), 1);
        assertTrue("knocked off its thread (2015)", Play.reaches(spider, "phase", 3, 8));
        assertTrue("gone once out of view", Play.removedWithin(spider, 40));
    }

    @Test
    public void theDivingFlierDivesAtTheHeroFliesBackAndFallsToAGroundPound() throws Exception {
        Object hero = Play.takeOver(7, 2);
        Object flier = Play.actor(12);
        assertEquals("patrols", 8, Play.get(flier, "phase"));
        assertTrue("dives", Play.reaches(flier, "phase", 9, 40));
        assertTrue("hurts the hero (2006)", Play.reaches(hero, "phase", 14, 30));
        assertEquals(128, Play.health(hero));
        assertEquals("flies back", 10, Play.get(flier, "phase"));
        assertTrue("patrols again", Play.reaches(flier, "phase", 8, 30));
        // A posY under 200 confirms the flier has climbed back to its patrol height before the
        // ground pound is tried.
        assertTrue(Play.get(flier, "posY") < 200);
        assertTrue(Play.reaches(hero, "phase", 0, 20));
        Play.hold(Play.action(Canvas.DOWN), 1);
        assertTrue("knocked down (2004)", Play.reaches(flier, "phase", 12, 10));
        // Runs at most 30 frames, stopping once posY reaches 360; the assert below fails if the
        // fall stops short of that depth.
        for (int i = 0; i < 30 && Play.get(flier, "posY") < 360; i++) {
            Play.frames(1);
        }
        // Out of the view (and its margin) it is no longer updated: out of play.
        assertTrue("falls out of the view", Play.get(flier, "posY") >= 360);
    }

    @Test
    public void theWaterCreatureLeapsAtTheHeroAtThePoolsEdgeAndIsKnockedAwayByAShot() throws Exception {
        Object hero = Play.takeOver(7, 4);
        Object creature = Play.actor(13);
        assertTrue("leaps", Play.reaches(creature, "phase", 2, 30));
        // The shot is fired while the creature is mid-leap (phase 2), and health left at 192 shows
        // it never reached the hero.
        Play.hold(Play.action(Canvas.FIRE), 1);
        assertTrue("shot (2009)", Play.reaches(creature, "phase", 7, 8));
        Play.frames(3);
        assertTrue("knocked away", Play.get(creature, "posX") > 1240);
        assertEquals(192, Play.health(hero));

        // A second takeover gives a fresh creature for the no-shot case: two frames of walking
        // right bring the hero to it, and its grab (phase 5) puts the hero in phase 14.
        hero = Play.takeOver(7, 4);
        creature = Play.actor(13);
        Play.hold(Play.action(Canvas.RIGHT), 2);
        assertTrue("grabs the hero (2006)", Play.reaches(creature, "phase", 5, 40));
        assertEquals(14, Play.get(hero, "phase"));
        assertEquals(128, Play.health(hero));
        assertTrue("falls back into the pool", Play.reaches(creature, "posY", 300, 30));
        assertEquals(0, Play.get(creature, "phase"));
    }

    @Test
    public void theSwoopingFlierSwoopsPastTheHeroAndIsKnockedAwayByItsBlow() throws Exception {
        Object hero = Play.takeOver(7, 5);
        Object flier = Play.actor(14);
        assertTrue("sees the hero and swoops", Play.reaches(flier, "phase", 1, 10));
        assertTrue("flies level", Play.reaches(flier, "phase", 2, 30));
        assertTrue("hurts the hero (2006)", Play.reaches(hero, "phase", 14, 5));
        assertEquals(128, Play.health(hero));
        // Fifteen frames later, an x below 1600 shows the flier kept going left past the hero
        // instead of stopping at it.
        Play.frames(15);
        assertTrue("flies on past it", Play.get(flier, "posX") < 1600);

        hero = Play.takeOver(7, 5);
        flier = Play.actor(14);
        // Waits for the flier to come down to y 230, or for 40 frames, and only then fires.
        for (int i = 0; i < 40 && Play.get(flier, "posY") < 230; i++) {
            Play.frames(1);
        }
        Play.hold(Play.action(Canvas.FIRE), 1);
        assertTrue("knocked away (2015)", Play.reaches(flier, "phase", 4, 8));
        assertTrue("gone", Play.removedWithin(flier, 40));
        assertEquals(192, Play.health(hero));
    }
}
