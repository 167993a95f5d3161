import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The enemies of the ground in level 6, one station each: the melee enemy (kind 12), the bumper
 * (kind 59), the thrower (kind 35) and its projectile (kind -9), the patrolling thrower (kind 52),
 * the melee enemy's grab of hero 4, the rolling hazard (kind 15), the walker (kind 54).
 * A hero of kind 0 waits at each station with direction flag 32 until event 2001 hands it the
 * game. Hurts: 2006 puts the hero in phase 14, 2008 in phase 15, each taking 64 of its health
 * (192). The hero's attack (fire, phase 3) sends 2015 to the enemy in front of it.
 */
public class EnemyTest {
    private static Object station(int heroId) throws Exception {
        Play.level(6);
        // Hero 1 is in play after the load, so only the other stations need event 2001. The two
        // frames pass before the hero is read back.
        if (heroId != 1) {
            Host.call(Play.actor(heroId), "dispatch", Integer.valueOf(2001));
            Play.frames(2);
        }
        return Play.hero();
    }

    // Holds the key until the hero is this far from the enemy (centre to centre): nearer when
    // `closer`, farther else (40 frames at most).
    private static void walk(Object enemy, int key, boolean closer, int gap) throws Exception {
        Play.press(key);
        // Precedence makes this (distance < gap) != closer, so the loop runs until the hero is on
        // the wanted side of gap. With closer set and gap 36 it keeps walking while the centres
        // are 36 px or more apart.
        for (int i = 0; i < 40 && Math.abs(Play.get(enemy, "posX") - Play.get(Play.hero(), "posX")) < gap != closer; i++) {
            Play.frames(1);
        }
        Play.release(key);
    }

    // After a hurt: the hero backs away to the left, turns round and waits.
    private static void backAway(Object enemy) throws Exception {
        // The hurt must be over, back in phase 0, before keys are taken again.
        assertTrue(Play.reaches(Play.hero(), "phase", 0, 20));
        walk(enemy, Play.action(Canvas.LEFT), false, 70);
        // One frame of right turns the hero back to face the enemy without closing in.
        Play.hold(Play.action(Canvas.RIGHT), 1);
        assertTrue(Play.reaches(Play.hero(), "phase", 0, 20));
    }

    private static void attack() throws Exception {
        // One frame of fire, released at once, makes a single attack.
        Play.press(Play.action(Canvas.FIRE));
        Play.frames(1);
        Play.release(Play.action(Canvas.FIRE));
    }

    // Waits until the enemy comes at the hero from the side it faces and is close, and attacks
    // (before the patrolling thrower, walking, can stop and drop a projectile on the hero).
    private static void attackWhenClose(Object hero, Object enemy) throws Exception {
        // Side turns both tests below into "in front of the hero": -1 when it faces left, 1 when
        // it faces right.
        int side = (Boolean) Host.call(hero, "isFacingLeft") ? -1 : 1;
        // After 200 frames the attack is made anyway, and the caller's next assertion fails.
        for (int i = 0; i < 200; i++) {
            int gap = (Play.get(enemy, "posX") - Play.get(hero, "posX")) * side;
            // The enemy must be 20 to 40 px in front and moving back at the hero. Facing right
            // (side 1), an enemy 30 px ahead with velocityX -512 passes, since -512 * 1 < 0.
            if (gap > 20 && gap < 40 && Play.get(enemy, "velocityX") * side < 0) {
                break;
            }
            Play.frames(1);
        }
        attack();
    }

    // The first live projectile (kind -9) in play, or null.
    private static Object projectile() throws Exception {
        // Walks the actor chain from actorList[0] through nextSprite until null.
        for (Object a = ((Object[]) Host.get("GameCanvas", "actorList"))[0]; a != null; a = Host.get(a, "nextSprite")) {
            // Projectiles with direction flag 1048576 set are skipped; the bumper test takes that
            // same flag as gone.
            if (Play.get(a, "kind") == -9 && !(Boolean) Host.call(a, "hasDirectionFlag", Integer.valueOf(1048576))) {
                return a;
            }
        }
        return null;
    }

    // The melee enemy patrols, spots the hero ahead (phase 2), chases it (3) and hurts it on
    // contact (2008); the hero's attack knocks it away (8).
    @Test
    public void theMeleeEnemyChasesAndHurtsTheHeroAndIsKnockedAwayByItsAttack() throws Exception {
        Object hero = station(1);
        Object enemy = Play.actor(10);
        assertEquals("patrols", 1, Play.get(enemy, "phase"));
        Play.press(Play.action(Canvas.RIGHT));
        assertTrue("chases", Play.reaches(enemy, "phase", 3, 30));
        assertTrue("hurt (2008)", Play.reaches(hero, "phase", 15, 20));
        Play.release(Play.action(Canvas.RIGHT));
        // 192 less the 64 of one hurt.
        assertEquals(128, Play.health(hero));
        // The enemy runs on past the hero to its range's end, turns and comes back at it: the
        // hero turns to face it and attacks when it is close.
        assertTrue(Play.reaches(hero, "phase", 0, 20));
        // One frame of left turns the hero to face the returning enemy.
        Play.hold(Play.action(Canvas.LEFT), 1);
        assertTrue(Play.reaches(hero, "phase", 0, 20));
        attackWhenClose(hero, enemy);
        assertTrue("knocked away", Play.reaches(enemy, "phase", 8, 8));
    }

    // The bumper patrols its range and turns at each end (GameCanvas.handleKind59), hurts the
    // hero it touches (2008), and falls over and goes when hit.
    @Test
    public void theBumperPatrolsToAndFroHurtsTheHeroItTouchesAndFallsWhenHit() throws Exception {
        Object hero = station(2);
        Object bumper = Play.actor(11);
        Play.press(Play.action(Canvas.RIGHT));
        assertTrue("hurt (2008)", Play.reaches(hero, "phase", 15, 30));
        Play.release(Play.action(Canvas.RIGHT));
        assertEquals(128, Play.health(hero));
        assertTrue("turns at the range's end", Play.reaches(bumper, "velocityX", -512, 40));
        backAway(bumper);
        attackWhenClose(hero, bumper);
        assertTrue("falls over", Play.reaches(bumper, "phase", 4, 8));
        assertTrue(Play.reaches(bumper, "phase", 6, 20));
        // The bumper needs these frames after phase 6 before it is marked gone.
        Play.frames(35);
        assertTrue("gone", (Boolean) Host.call(bumper, "hasDirectionFlag", Integer.valueOf(1048576)));
    }

    // Near the hero the thrower turns to it and throws (phase 3, frame 4 of its throw): the
    // projectile flies at the hero (GameCanvas.spawnThrown) and hurts it (2006). Hit, the
    // thrower is knocked down.
    @Test
    public void theThrowerThrowsAtTheHeroTheProjectileHurtsItAndTheThrowerIsKnockedDown() throws Exception {
        Object hero = station(4);
        Object thrower = Play.actor(12);
        assertEquals(2, Play.get(thrower, "phase"));
        Play.press(Play.action(Canvas.RIGHT));
        assertTrue("throws", Play.reaches(thrower, "phase", 3, 30));
        Play.release(Play.action(Canvas.RIGHT));
        Object shot = null;
        // The projectile appears some frames into the throw, so poll for up to 10 frames.
        for (int i = 0; i < 10 && shot == null; i++) {
            Play.frames(1);
            shot = projectile();
        }
        assertTrue("a projectile", shot != null);
        assertTrue("flies at the hero", Play.get(shot, "velocityX") < 0);
        assertTrue("hurt (2006)", Play.reaches(hero, "phase", 14, 10));
        assertEquals(128, Play.health(hero));
        assertTrue(Play.reaches(hero, "phase", 0, 20));
        // Walk right until the centres are under 36 px apart, within reach of the attack.
        walk(thrower, Play.action(Canvas.RIGHT), true, 36);
        attack();
        assertTrue("knocked down", Play.reaches(thrower, "phase", 6, 8));
    }

    // The patrolling thrower walks its range, turns at each end (GameCanvas.handleKind52), stops
    // to drop a projectile now and then, hurts the hero it touches (2006), and falls when hit.
    @Test
    public void thePatrollingThrowerWalksDropsProjectilesHurtsTheHeroAndFallsWhenHit() throws Exception {
        Object hero = station(5);
        Object enemy = Play.actor(13);
        assertTrue("turns at the range's end", Play.reaches(enemy, "velocityX", -256, 120));
        assertTrue("throws", Play.reaches(enemy, "phase", 2, 40));
        Object shot = null;
        for (int i = 0; i < 10 && shot == null; i++) {
            Play.frames(1);
            shot = projectile();
        }
        assertTrue("a projectile", shot != null);
        assertEquals("dropped, not thrown", 1, ((int[]) Host.get(shot, "counters"))[4]);
        Play.press(Play.action(Canvas.RIGHT));
        assertTrue("hurt (2006)", Play.reaches(hero, "phase", 14, 40));
        Play.release(Play.action(Canvas.RIGHT));
        assertEquals(128, Play.health(hero));
        backAway(enemy);
        // The hero waits a little short of the left end of the enemy's range (x 1300).
        Play.press(Play.action(Canvas.RIGHT));
        // Stops 50 px short of 1300, or after 20 frames.
        for (int i = 0; i < 20 && Play.get(hero, "posX") < 1250; i++) {
            Play.frames(1);
        }
        Play.release(Play.action(Canvas.RIGHT));
        assertTrue(Play.reaches(hero, "phase", 0, 20));
        attackWhenClose(hero, enemy);
        assertTrue("falls", Play.reaches(enemy, "phase", 5, 10));
    }

    // Hero 4 (which runs on by itself) runs into the melee enemy and is grabbed
    // (GameCanvas.tryStartCharge: hero 4 with no hurt cooldown): hurt with 2006 (phase 14), not
    // pushed away with 2008 (15), and held back for 5 frames (its run of 11 px a frame cut to 4,
    // then let go).
    @Test
    public void theMeleeEnemyGrabsHeroFourAndHoldsItBack() throws Exception {
        Object hero = station(6);
        // The grab needs no hurt cooldown. The cooldown is static and carries over from an earlier
        // test, so wait for it to reach 0.
        assertTrue(Play.reaches("GameCanvas", "cooldown", 0, 20));
        Play.hold(Play.action(Canvas.RIGHT), 3);
        assertTrue("hurt (2006)", Play.reaches(hero, "phase", 14, 20));
        assertEquals(128, Play.health(hero));
        // The smallest step over 8 frames: a step of 5 px or less against the free run of 11 px
        // shows the hold.
        int slowest = Integer.MAX_VALUE;
        for (int i = 0; i < 8; i++) {
            int x = Play.get(hero, "posX");
            Play.frames(1);
            slowest = Math.min(slowest, Play.get(hero, "posX") - x);
        }
        assertTrue("held back (" + slowest + " px a frame)", slowest <= 5);
        assertEquals("runs on", 2800, Play.get(hero, "velocityX"));
    }

    // The rolling hazard, set off by its zone (1009) as the hero walks in, rolls along the ground
    // after the hero (GameCanvas.fallToFloor keeps it on the ground, and its speed), hurts it
    // (2006), breaks and goes.
    @Test
    public void theRollingHazardRollsAfterTheHeroHurtsItAndBreaks() throws Exception {
        Object hero = station(7);
        Object hazard = Play.actor(16);
        Play.press(Play.action(Canvas.RIGHT));
        // Walks into the hazard's zone (x 2110) so event 1009 sets it off.
        for (int i = 0; i < 20 && Play.get(hero, "posX") < 2110; i++) {
            Play.frames(1);
        }
        Play.release(Play.action(Canvas.RIGHT));
        assertTrue("set off", Play.reaches(hazard, "phase", 1, 5));
        assertTrue("hurt (2006)", Play.reaches(hero, "phase", 14, 60));
        assertEquals(128, Play.health(hero));
        assertTrue("rolled to the hero", Play.get(hazard, "posX") > 2120);
        assertTrue("breaks", Play.get(hazard, "phase") >= 2);
        assertTrue("gone", Play.removedWithin(hazard, 30));
    }

    // The walker patrols, stands still now and then (phase 2), hurts the hero it touches (2006),
    // and hit by the hero's attack (2015) drops away (3, 4) and goes.
    @Test
    public void theWalkerStandsNowAndThenHurtsTheHeroAndGoesWhenHit() throws Exception {
        Object hero = station(8);
        Object walker = Play.actor(17);
        assertTrue("stands", Play.reaches(walker, "phase", 2, 40));
        assertTrue("walks", Play.reaches(walker, "phase", 1, 80));
        Play.press(Play.action(Canvas.RIGHT));
        assertTrue("hurt (2006)", Play.reaches(hero, "phase", 14, 40));
        Play.release(Play.action(Canvas.RIGHT));
        assertEquals(128, Play.health(hero));
        backAway(walker);
        attackWhenClose(hero, walker);
        assertTrue("hit", Play.reaches(walker, "phase", 3, 8));
        assertTrue(Play.reaches(walker, "phase", 4, 60));
        assertTrue("gone", Play.removedWithin(walker, 40));
    }

    // Hero 8's ground pound (2004) makes the standing thrower duck (phase 4, then down in 5 and
    // 0), and it gets up again (1) and stands (2).
    @Test
    public void theThrowerDucksUnderHeroEightsGroundPoundAndGetsUpAgain() throws Exception {
        Object hero = station(9);
        Object thrower = Play.actor(18);
        Play.frames(10);
        assertEquals(2, Play.get(thrower, "phase"));
        // Down held one frame starts hero 8's ground pound, seen as phase 6 next.
        Play.hold(Play.action(Canvas.DOWN), 1);
        assertEquals(6, Play.get(hero, "phase"));
        assertTrue("ducks", Play.reaches(thrower, "phase", 4, 6));
        assertTrue("down", Play.reaches(thrower, "phase", 0, 30));
        assertTrue("gets up", Play.reaches(thrower, "phase", 1, 30));
        assertTrue("stands", Play.reaches(thrower, "phase", 2, 30));
    }
}
