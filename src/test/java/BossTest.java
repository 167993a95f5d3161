import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The boss (kind 73) and its set pieces (kind 74) in level 8, fought by hero 18: the boss's
 * routes, jumps, shard fans and dash; its contact and the hero's missile; the seat trap, the fire
 * launcher and the flier that makes a pass (three bring the second stage) with its HUD; the floor
 * trap that knocks the boss down, its three points on the HUD and its defeat.
 */
public class BossTest {

    private static Object boss() throws Exception {
        return Play.actor(50);
    }

    private static int counter(Object actor, int i) throws Exception {
        return ((int[]) Host.get(actor, "counters"))[i];
    }

    /**
     * Searches only the first hudCount entries.
     */
    private static boolean onHud(Object actor) throws Exception {
        Object[] hud = (Object[]) Host.get("Resources", "hudActors");
        for (int i = 0; i < Play.get("Resources", "hudCount"); i++) {
            if (hud[i] == actor) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theBossFansShardsJumpsFromSpotToSpotAndDashesAcrossTheScreen() throws Exception {
        Play.level(8);
        Object boss = boss();
        boolean fan = false;
        boolean jump = false;
        boolean dash = false;
        StringBuffer trace = new StringBuffer();
        int last = -1;
        for (int i = 0; i < 900 && !dash; i++) {
            Play.frames(1);
            int phase = Play.get(boss, "phase");
            // A fan counts only while the boss is in phase 8 and some shard (kind -9) exists.
            fan |= phase == 8 && Play.count(-9) > 0;
            // A jump counts only with posY below 770.
            jump |= phase == 2 && Play.get(boss, "posY") < 770;
            // The trace records each phase change with the boss's x; it appears only in the dash
            // failure message.
            if (trace.length() == 0 || last != phase) { trace.append(phase).append('@').append(Play.get(boss, "posX")).append(' '); last = phase; }
            // 20 << 8 is 5120, the least velocityX that counts as the dash, in either direction.
            dash |= phase == 7 && Math.abs(Play.get(boss, "velocityX")) >= 20 << 8;
        }
        assertTrue("shards", fan);
        assertTrue("jumps", jump);
        assertTrue("dashes " + trace, dash);
        // The boss's counter 2 is its route.
        assertEquals("on route 5", 5, counter(boss, 2));
    }

    @Test
    public void theBossHurtsTheHeroItTouchesAndReelsFromTheHerosMissile() throws Exception {
        Play.level(8);
        Object boss = boss();
        Object hero = Play.hero();
        Play.hold(Play.action(Canvas.FIRE), 1);
        assertTrue("reels", Play.reaches(boss, "phase", 5, 15));
        // Health is read before the hero walks into the boss; one touch costs 64.
        int health = ((Integer) Host.call(hero, "readCounter9")).intValue();
        Play.press(Play.action(Canvas.RIGHT));
        assertTrue("hurt", Play.reaches(hero, "phase", 14, 20));
        Play.release(Play.action(Canvas.RIGHT));
        assertEquals(health - 64, ((Integer) Host.call(hero, "readCounter9")).intValue());
    }

    @Test
    public void theSeatSetsOffTheLauncherWhoseFireFellsTheBossAndTheFlierMakesAPass() throws Exception {
        Play.level(8);
        Object boss = boss();
        Object hero = Play.hero();
        Object flier = Play.actor(40);
        Play.frames(1);
        assertTrue("the flier's HUD", onHud(flier));
        Play.hold(Play.action(Canvas.DOWN), 1);
        // 324 is the seated phase, and the hero is thrown in 325.
        assertEquals("seated", 324, Play.get(hero, "phase"));
        assertEquals("the launcher", 1, Play.get(Play.actor(42), "phase"));
        assertTrue("the flier passes", Play.reaches(flier, "phase", 1, 15));
        assertEquals(1, counter(flier, 0));
        assertTrue("fire", Play.reaches(Play.actor(42), "phase", 2, 20));
        assertTrue("the boss is hit", Play.reaches(boss, "phase", 9, 60));
        assertTrue("and throws the hero", Play.reaches(hero, "phase", 325, 10));
        assertTrue("who lands", Play.reaches(hero, "flags2", 0, 30));
        // The flier needs up to 300 frames to come back from its pass.
        assertTrue("the flier is back", Play.reaches(flier, "phase", 0, 300));
        assertTrue(Play.reaches(hero, "phase", 0, 30));
        Play.hold(Play.action(Canvas.DOWN), 1);
        assertEquals("seated again", 324, Play.get(hero, "phase"));
        assertTrue("a second pass", Play.reaches(flier, "phase", 1, 15));
        assertEquals(2, counter(flier, 0));
    }

    // Stage 2: the flier's third pass (two counted in advance, the third set off from the seat)
    // puts the boss on the HUD with its three points. Hero 18 stays by the seat, facing the floor
    // trap, and fires: at the trap while the boss stands on route 1 beside it, and at the boss as
    // the trap knocks it down (phase 28). Each knock-down costs a point; the last starts script 2,
    // which finishes the level (event 1015).
    @Test
    public void theFloorTrapKnocksTheBossDownThreeTimesAndItsDefeatStartsItsScript() throws Exception {
        Play.level(8);
        Object boss = boss();
        Object hero = Play.hero();
        ((int[]) Host.get(Play.actor(40), "counters"))[0] = 2;
        Play.hold(Play.action(Canvas.DOWN), 1);
        assertTrue("second stage", Play.reaches(boss, "phase", 14, 30));
        Play.frames(1);
        assertTrue("the HP bar", onHud(boss));
        assertEquals(3, counter(boss, 0));
        int fire = Play.action(Canvas.FIRE);
        int knocks = 0;
        // The loop is bounded at 900 frames and ends when the boss has no points left.
        for (int i = 0; i < 900 && counter(boss, 0) > 0; i++) {
            int phase = Play.get(boss, "phase");
            // Releasing every frame makes each press a new one.
            Play.release(fire);
            // Fire is never pressed while the hero is already attacking (phase 3). It is pressed
            // at the knocked-down boss (phase 28), or at the trap while the boss is on route 1 in
            // phases 14 to 17 or 24.
            if (Play.get(hero, "phase") != 3 && (phase == 28 || counter(boss, 2) == 1 && (phase >= 14 && phase <= 17 || phase == 24))) {
                Play.press(fire);
            }
            Play.frames(1);
            // Only the frames where phase 28 begins are counted, not every frame spent in it.
            if (phase != 28 && Play.get(boss, "phase") == 28) {
                knocks++;
            }
        }
        Play.release(fire);
        assertEquals("points left", 0, counter(boss, 0));
        assertEquals("knocked down", 3, knocks);
        Play.frames(1);
        assertTrue("off the HUD", !onHud(boss));
        assertTrue("the level is finished", finished(boss, 60));
    }

    // The arena's walls: hero 18 walking left into trigger 22 hands the game to hero 0, which,
    // left still held, stops at the left wall, and then at the right one, on the floor.
    @Test
    public void theArenasWallsKeepTheHeroIn() throws Exception {
        Play.level(8);
        Play.hold(Play.action(Canvas.LEFT), 60);
        Object hero = Play.hero();
        assertEquals("hero 0", 0, Play.get(hero, "kind"));
        // posY 779 is the floor.
        assertTrue("at the left wall", Play.get(hero, "posX") >= 20 && Play.get(hero, "posY") == 779);
        Play.hold(Play.action(Canvas.RIGHT), 60);
        assertTrue("at the right wall", Play.get(hero, "posX") <= 300 && Play.get(hero, "posY") == 779);
    }

    // Event 1015 asks for the next level (level 8 again, the last): its load makes new actors.
    private static boolean finished(Object boss, int count) throws Exception {
        // Event 1015 reloads the level, so actor 50 stops being the old boss. The wait is bounded
        // at `count` frames.
        for (int i = 0; i < count && Play.actor(50) == boss; i++) {
            Play.frames(1);
        }
        return Play.actor(50) != boss;
    }
}
