/*
 * Level 7 tests that each take over one waiting hero at a station and drive it through the Play
 * helper. The helper presses, holds and releases keys and runs frames, and fields are read by name
 * through Play.get and Host.get. Play.reaches checks a field against a value within a frame bound,
 * so no test depends on exact frame timing. The two ride tests share mount and letGo and release
 * the hero from the ride in finally, because a level load while the hero is still linked to the
 * ride throws.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Level 7, from x 1900 on: the rides and the switches, one station each with a waiting hero
 * (direction flag 32) handed the game by event 2001.
 */
public class RideSwitchTest {
    /**
     * One right walk of 25 frames leaves the hero stopped at x 1980 by the gate. The gate needs
     * one blow (phase 0, 1, 2). The door needs two: the first cracks it (phase 4) and the second,
     * 20 frames later, breaks it (1, then 2), and it is removed one frame after it is gone.
     */
    @Test
    public void theGateAndTheDoorHoldTheHeroUntilItsBlowsBreakThem() throws Exception {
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
        // The hero has to be back in phase 0 after the blow before the next walk, so the right
        // press moves it instead of landing during the attack.
        assertTrue(Play.reaches(hero, "phase", 0, 20));
        Play.press(right);
        Play.frames(15);
        Play.release(right);
        assertTrue("walks through", Play.get(hero, "posX") > 2020);
        Object door = Play.actor(32);
        Play.press(right);
        Play.frames(15);
        Play.release(right);
        assertTrue("held at the door", Play.get(hero, "posX") < 2090);
        assertTrue(Play.reaches(hero, "phase", 0, 20));
        Play.hold(Play.action(Canvas.FIRE), 1);
        assertTrue("cracked by a blow", Play.reaches(door, "phase", 4, 8));
        Play.frames(20);
        Play.hold(Play.action(Canvas.FIRE), 1);
        assertTrue("broken by the next", Play.reaches(door, "phase", 1, 8));
        assertTrue("and gone", Play.reaches(door, "phase", 2, 20));
        // A door in phase 2 is only gone from the actor list on the following frame.
        Play.frames(1);
        assertTrue(Play.removed(door));
    }

    /**
     * The sled stops at x 2449 short of the block at 2460 with the hero standing on it (307). Two
     * frames of left turn the hero (13) and start the ride back, after which the sled moves left
     * with the hero's x locked to its own.
     */
    @Test
    public void theSledCarriesTheHeroStopsAtItsEndAndTurnsBack() throws Exception {
        Object hero = Play.takeOver(7, 7);
        Object sled = Play.actor(16);
        assertTrue("lands on it and rides (308)", Play.reaches(hero, "phase", 308, 5));
        // A velocityX of 0 is taken as the sign that the sled has reached its wall.
        assertTrue("to its wall (the block at x 2460)", Play.reaches(sled, "velocityX", 0, 40));
        assertEquals(2449, Play.get(sled, "posX"));
        assertEquals("the hero with it", 2449, Play.get(hero, "posX"));
        assertEquals("stands on it (307)", 307, Play.get(hero, "phase"));
        Play.hold(Play.action(Canvas.LEFT), 2);
        assertEquals("turns (13)", 13, Play.get(hero, "phase"));
        assertTrue("and rides back", Play.reaches(hero, "phase", 308, 20));
        Play.frames(5);
        assertTrue(Play.get(sled, "velocityX") < 0 && Play.get(hero, "posX") == Play.get(sled, "posX"));
        assertTrue(Play.get(sled, "posX") < 2449);
    }

    // Hands the game to hero 8 of the ride's station and walks it into the trigger that sends the
    // ride event 1009: the ride carries it off.
    private static Object mount() throws Exception {
        Object hero = Play.takeOver(7, 8);
        Object ride = Play.actor(17);
        int right = Play.action(Canvas.RIGHT);
        Play.press(right);
        // Right is held only until the ride's phase becomes 1; after that the ride carries the
        // hero, which sits in phase 401.
        assertTrue("the ride starts (1009)", Play.reaches(ride, "phase", 1, 20));
        Play.release(right);
        assertEquals("the hero sits on it", 401, Play.get(hero, "phase"));
        return hero;
    }

    // Lets frames run until the ride is past x.
    private static void rideTo(Object ride, int x) throws Exception {
        // The loop is capped at 60 frames, so a ride that stops short ends the loop and the
        // caller's asserts report the failure.
        for (int i = 0; i < 60 && Play.get(ride, "posX") < x; i++) {
            Play.frames(1);
        }
    }

    // Ends the ride as its last trigger does (1010), so that the hero lets go of it: a level load
    // while the hero is still linked to the ride throws in GameCanvas.resetState (the ride has no
    // rider slot) and stops the frame loop.
    private static void letGo() throws Exception {
        Object ride = Play.actor(17);
        // The ride is sent 1010 only when it exists, is running (phase 1) and is not already off
        // duty (flag 32 clear); otherwise it has already let the hero go.
        if (ride != null && Play.get(ride, "phase") == 1 && (Play.get(ride, "direction") & 32) == 0) {
            Host.call(ride, "dispatch", Integer.valueOf(1010));
        }
        // These three frames let the release take effect before the next test loads a level.
        Play.frames(3);
    }

    private static int lane(Object ride) throws Exception {
        // Slot 0 of the ride's counters holds its lane: 0 for the ground lane, -1 after an up
        // press.
        return ((int[]) Host.get(ride, "counters"))[0];
    }

    @Test
    public void theLaneRideCarriesTheHeroChangesLaneLeapsOffTheEdgeAndLetsGo() throws Exception {
        Object hero = mount();
        try {
        Object ride = Play.actor(17);
        rideTo(ride, 2960);
        assertEquals(Play.get(ride, "posX"), Play.get(hero, "posX"));
        // The view offset trails the ride by 60, for example ride x 2960 gives offsetX 2900.
        assertEquals("the view leads the ride", Play.get(ride, "posX") - 60, ((Integer) Host.get("GameCanvas", "offsetX")).intValue());
        Play.hold(Play.action(Canvas.UP), 1);
        assertEquals("up a lane (1201's -40)", -1, lane(ride));
        assertTrue(Play.reaches(ride, "posY", 219, 8));
        rideTo(ride, 3180);
        Play.hold(Play.action(Canvas.DOWN), 1);
        assertEquals("down again", 0, lane(ride));
        rideTo(ride, 3600);
        // 192 is the health with no door hit: the door test reads 128 after one hit and 64 after
        // two, 64 a hit, so neither door met the hero here.
        assertEquals("the doors stood in the other lane", 192, Play.health(hero));
        assertTrue("leaps off the edge (flying, 301)", Play.reaches(ride, "phase", 301, 5));
        Play.frames(4);
        assertTrue(Play.get(hero, "posY") < 240);
        assertTrue("lands", Play.reaches(ride, "phase", 1, 30));
        assertEquals(279, Play.get(ride, "posY"));
        // Waits at most 60 frames for the off-duty flag 32 that 1010 sets.
        for (int i = 0; i < 60 && (Play.get(ride, "direction") & 32) == 0; i++) {
            Play.frames(1);
        }
        assertTrue("stops, off duty (1010)", (Play.get(ride, "direction") & 32) != 0);
        assertTrue(Play.get(ride, "posX") > 4000);
        // Either of two hero states counts as released.
        assertTrue("lets the hero go", Play.get(hero, "flags2") == 131072 || Play.get(hero, "phase") == 4);
        assertEquals(null, Host.call(hero, "getLinkedA"));
        } finally {
            // This runs even when an assert fails, so the hero is unlinked before any later level
            // load.
            letGo();
        }
    }

    @Test
    public void theDoorsStopTheRideInTheirLane() throws Exception {
        Object hero = mount();
        try {
        Object ride = Play.actor(17);
        Object door = Play.actor(20);
        // The hero stays in lane 0, so it meets the first door (actor 20), which hits it (phase
        // 14) and costs 64 health.
        assertTrue("the lane 0 door hits the hero (2006)", Play.reaches(hero, "phase", 14, 40));
        assertEquals(128, Play.health(hero));
        assertEquals(0, lane(ride));
        assertTrue("and goes", Play.reaches(door, "phase", 2, 10));
        Play.hold(Play.action(Canvas.UP), 1);
        assertEquals(-1, lane(ride));
        // After the up press the second door (actor 21) hits the hero in lane -1, taking health to
        // 64.
        assertTrue("the lane -1 door hits it there", Play.reaches(Play.actor(21), "phase", 3, 30));
        assertEquals(64, Play.health(hero));
        } finally {
            letGo();
        }
    }

    @Test
    public void theAreaClearedTriggerDropsTheCrusherOnceTheBumperIsDown() throws Exception {
        Play.takeOver(7, 9);
        Object bumper = Play.actor(23);
        Object crusher = Play.actor(26);
        Play.frames(10);
        assertEquals("waits while the bumper is up", 0, Play.get(crusher, "phase"));
        // One frame of down is the ground pound that knocks the bumper down.
        Play.hold(Play.action(Canvas.DOWN), 1);
        assertTrue("the ground pound knocks it down (2004)", Play.reaches(bumper, "phase", 4, 10));
        assertTrue("the area is clear: 1009 drops the crusher", Play.reaches(crusher, "phase", 5, 10));
        // Once the trigger (actor 25) has fired it is no longer in the actor list.
        assertEquals("the trigger is spent", null, Play.actor(25));
        assertTrue("falls to the ground", Play.reaches(crusher, "phase", 6, 30));
        assertEquals(279, Play.get(crusher, "posY"));
    }

    @Test
    public void thePressureSwitchSends2017WhileTheHeroStandsOnItAnd2018WhenItStepsOff() throws Exception {
        Play.takeOver(7, 10);
        Object pad = Play.actor(27);
        Object lift = Play.actor(28);
        // Standing on the pad presses it into phase 2, which sends 2017 and turns the lift's param
        // negative.
        assertTrue("pressed down under the hero", Play.reaches(pad, "phase", 2, 15));
        assertTrue("2017: its receiver is armed", Play.get(lift, "param") < 0);
        assertTrue("and starts its cycle", Play.reaches(lift, "phase", 1, 30));
        // Four frames of left take the hero off the pad, which sends 2018 and sets param back to
        // 0.
        Play.hold(Play.action(Canvas.LEFT), 4);
        assertTrue("comes up when the hero is off it", Play.reaches(pad, "phase", 0, 20));
        assertEquals("2018", 0, Play.get(lift, "param"));
    }

    private static int offsetX() throws Exception {
        return ((Integer) Host.get("GameCanvas", "offsetX")).intValue();
    }

    @Test
    public void theRepeatingSectionTakesTheHeroBackOnceAndThenLetsItOn() throws Exception {
        Object hero = Play.takeOver(7, 31);
        Object section = Play.actor(29);
        int right = Play.action(Canvas.RIGHT);
        Play.press(right);
        try {
            int x = Play.get(hero, "posX");
            int view = offsetX();
            // The loop stops on the first frame the hero's x drops, so x and view keep the values
            // from just before the jump back.
            for (int i = 0; i < 60 && Play.get(hero, "posX") >= x; i++) {
                x = Play.get(hero, "posX");
                view = offsetX();
                Play.frames(1);
            }
            assertTrue("back to the section's start", x - Play.get(hero, "posX") > 100);
            assertTrue("with the view", view - offsetX() > 100 && offsetX() >= 5500);
            for (int i = 0; i < 60 && (Play.get(section, "direction") & 32) == 0; i++) {
                Play.frames(1);
            }
            // 96 is flags 32 and 64 together, both set once the section has been passed twice.
            assertTrue("passed twice, it goes off duty (flags 32, 64)", (Play.get(section, "direction") & 96) == 96);
            assertTrue(offsetX() > 5660);
            for (int i = 0; i < 30 && Play.get(hero, "posX") <= 5900; i++) {
                Play.frames(1);
            }
            assertTrue("and the hero runs on", Play.get(hero, "posX") > 5900);
        } finally {
            // The right key is released here even on failure, so the held key does not carry into
            // another test.
            Play.release(right);
        }
    }
}
