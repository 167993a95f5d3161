/*
 * Each test loads level 3 and sets the hero down on the ground (y 279) at a hazard's or the
 * shooter's x, then watches that actor's phases and the hero's health frame by frame. first()
 * walks the GameCanvas actor list to find spawned shots (kind -9), missiles (kind -7) and hit
 * effects (kind -2). hurts() lets frames run until health drops. The last two tests hand the game
 * to actor 6 with event 2001, a hero whose fire makes a missile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The hazards, the stationary shooter and the hero's own shots, played in level 3: the hazards
 * and the shooter stand at x 640 to 1260, where each test puts the hero.
 */
public class HazardTest {
    // The first live actor of the kind in play, or null.
    private static Object first(int kind) throws Exception {
        // The walk starts at element 0 of actorList and follows nextSprite until null, skipping
        // removed actors so that a spent shot is never returned.
        for (Object a = ((Object[]) Host.get("GameCanvas", "actorList"))[0]; a != null; a = Host.get(a, "nextSprite")) {
            if (Play.get(a, "kind") == kind && !Play.removed(a)) {
                return a;
            }
        }
        return null;
    }

    // Level 3 with the hero put down at x on the ground by the hazards, once the hurt cooldown
    // (static, kept over a load) of an earlier test has run out.
    private static Object heroAt(int x) throws Exception {
        Play.level(3);
        // The cooldown is static and survives the load, so a test run right after a hurt one waits
        // up to 20 frames for it to clear.
        assertTrue(Play.reaches("GameCanvas", "cooldown", 0, 20));
        Object hero = Play.hero();
        // setPosition puts the hero at x at once instead of walking it there.
        Host.call(hero, "setPosition", Integer.valueOf(x), Integer.valueOf(279));
        return hero;
    }

    // Lets up to `count` frames run until the hero has lost health.
    private static boolean hurts(Object hero, int count) throws Exception {
        int full = Play.health(hero);
        // Compares against the health read on entry, so damage taken before the call does not
        // count; returns false if count frames pass with no loss.
        for (int i = 0; i < count && Play.health(hero) == full; i++) {
            Play.frames(1);
        }
        return Play.health(hero) < full;
    }

    @Test
    public void thePatrollingHazardTurnsAtTheEndOfItsRangeAndHurtsTheHero() throws Exception {
        Object hero = heroAt(730);
        Object hazard = Play.actor(20);
        // Reaching 790 and then coming back to 780 shows the hazard turned at its range's end; the
        // hero at 730 must then be hurt within 30 frames.
        assertTrue("patrols right", Play.reaches(hazard, "posX", 790, 40));
        assertTrue("and back", Play.reaches(hazard, "posX", 780, 10));
        assertTrue("hurts", hurts(hero, 30));
        assertEquals(14, Play.get(hero, "phase"));
    }

    @Test
    public void theCyclingHazardStartsFromItsZoneAndHurtsWhileOn() throws Exception {
        Object hero = heroAt(885);
        Object hazard = Play.actor(21);
        int full = Play.health(hero);
        assertTrue("started by event 1009", Play.reaches(hazard, "phase", 1, 10));
        // Health read before the zone's event must already be lower by the time phase 1 is
        // reached.
        assertTrue("hurts", Play.health(hero) < full);
        assertTrue("on", Play.reaches(hazard, "phase", 2, 20));
        assertTrue("off", Play.reaches(hazard, "phase", 4, 40));
        // Phase 4, the off state, must still hold 8 frames after it began, then give way to phase
        // 1 within 20.
        Play.frames(8);
        assertEquals("stays off a while", 4, Play.get(hazard, "phase"));
        assertTrue("on again", Play.reaches(hazard, "phase", 1, 20));
    }

    @Test
    public void theFallingHazardDropsOnTheHeroAndBreaks() throws Exception {
        Object hero = heroAt(1000);
        Object hazard = Play.actor(23);
        assertTrue("started by event 1009", Play.reaches(hazard, "phase", 1, 10));
        assertTrue("falls", Play.reaches(hazard, "phase", 2, 12));
        assertTrue("hurts", hurts(hero, 20));
        assertTrue("breaks", Play.reaches(hazard, "phase", 4, 20));
        // The broken hazard must be removed two frames after phase 4.
        Play.frames(2);
        assertTrue("gone", Play.removed(hazard));
    }

    @Test
    public void theShooterFiresAVolleyOfAimedShotsAtTheHeroInItsZone() throws Exception {
        Object hero = heroAt(1180);
        Object shooter = Play.actor(26);
        assertTrue("aims", Play.reaches(shooter, "phase", 1, 10));
        Object shot = null;
        // Shots are spawned kind -9 actors, polled each frame for up to 12 frames after the
        // shooter aims; a negative velocityX means moving left, towards the hero.
        for (int i = 0; i < 12 && shot == null; i++) {
            Play.frames(1);
            shot = first(-9);
        }
        assertTrue("a shot", shot != null);
        assertTrue("towards the hero", Play.get(shot, "velocityX") < 0);
        assertTrue("hurts", hurts(hero, 60));
        // Phase 3, the wait after the volley, may take up to 120 frames to come.
        assertTrue("waits after the volley", Play.reaches(shooter, "phase", 3, 120));
    }

    @Test
    public void heroZerosAttackKnocksTheShooterOff() throws Exception {
        heroAt(1215);
        Object shooter = Play.actor(26);
        // Fire is pressed for one frame at x 1215. The shooter must then reach phase 4 (hit), then
        // phase 6 (knocked off) with an upward velocityY below 0.
        Play.press(Play.action(Canvas.FIRE));
        Play.frames(1);
        Play.release(Play.action(Canvas.FIRE));
        assertTrue("hit", Play.reaches(shooter, "phase", 4, 6));
        assertTrue("knocked off", Play.reaches(shooter, "phase", 6, 30));
        assertTrue(Play.get(shooter, "velocityY") < 0);
    }

    @Test
    public void heroEighteensMissileStunsTheEnemyAndLeavesAHitEffect() throws Exception {
        Play.level(3);
        Object hero = Play.actor(6);
        // Event 2001 hands control to actor 6, confirmed by Play.hero() returning that actor two
        // frames later.
        Host.call(hero, "dispatch", Integer.valueOf(2001));
        Play.frames(2);
        assertSame(hero, Play.hero());
        Host.call(hero, "setPosition", Integer.valueOf(350), Integer.valueOf(279));
        Play.frames(1);
        Play.hold(Play.action(Canvas.FIRE), 1);
        Object enemy = Play.actor(5);
        // The missile fired from x 350 stuns enemy 5 and is gone, leaving no live kind -7 actor,
        // while a hit effect (kind -2) appears within 10 px of x 400.
        assertTrue("stunned", Play.reaches(enemy, "phase", 5, 10));
        assertTrue("the missile is spent", first(-7) == null);
        Object effect = first(-2);
        assertTrue("a hit effect where it hit", effect != null && Math.abs(Play.get(effect, "posX") - 400) <= 10);
    }

    @Test
    public void heroEighteensMissileFliesTheWayTheHeroFaces() throws Exception {
        Play.level(3);
        Object hero = Play.actor(6);
        Host.call(hero, "dispatch", Integer.valueOf(2001));
        Play.frames(2);
        Host.call(hero, "setPosition", Integer.valueOf(600), Integer.valueOf(279));
        // Two frames of left turn the hero to face left, and four more frames pass before fire;
        // the missile is then polled for up to 8 more frames.
        Play.hold(Play.action(Canvas.LEFT), 2);
        Play.frames(4);
        Play.hold(Play.action(Canvas.FIRE), 1);
        Object missile = first(-7);
        for (int i = 0; i < 8 && missile == null; i++) {
            Play.frames(1);
            missile = first(-7);
        }
        assertTrue("fired", missile != null);
        assertTrue("flies left", Play.get(missile, "velocityX") < 0);
    }
}
