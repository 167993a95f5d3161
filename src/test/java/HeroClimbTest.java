import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Level 5: hero 18's climbing mode on the climbable cells (code 6), a vine at x 200 to 239 from
 * y 80 down to y 239, 40 px above the floor. Hero 18 catches it from a jump (131072/201) once its
 * body is in code 6 cells (327680/901), climbs up (902), down (903) and sideways (904) and stops
 * at the vine's ends and sides; the zones over it (events 1208, 1205) let it drop off the foot
 * (131072/216) and jump off a side with key 1 or 3 (131072/201).
 */
public class HeroClimbTest {
    interface Check {
        boolean holds(Object hero) throws Exception;
    }

    private static void until(String what, int frames, Check check) throws Exception {
        for (int i = 0; i <= frames; i++) {
            if (check.holds(Play.hero())) {
                return;
            }
            Play.frames(1);
        }
        Object hero = Play.hero();
        fail(what + ": kind " + Play.get(hero, "kind") + " in " + Play.get(hero, "flags2") + "/"
                + Play.get(hero, "phase") + " at " + Play.get(hero, "posX") + ", " + Play.get(hero, "posY"));
    }

    private static boolean in(Object hero, int flags2, int phase) throws Exception {
        return Play.get(hero, "flags2") == flags2 && Play.get(hero, "phase") == phase;
    }

    @Test
    public void heroEighteenCatchesTheVineClimbsItAndLeavesIt() throws Exception {
        Play.level(5);
        int up = Play.action(Canvas.UP);
        int down = Play.action(Canvas.DOWN);
        until("kind 18 takes over", 10, h -> Play.get(h, "kind") == 18 && in(h, 0, 0));
        Play.press(up);
        until("jumps and catches the vine", 20, h -> in(h, 327680, 901));
        until("climbs up", 3, h -> in(h, 327680, 902) && Play.get(h, "posY") < 235);
        until("stops at the vine's top (y 80)", 30, h -> Play.get(h, "posY") == 140);
        Play.frames(3);
        assertEquals("holds at the top", 140, Play.get(Play.hero(), "posY"));
        Play.release(up);
        Play.press(down);
        until("climbs down", 3, h -> in(h, 327680, 903) && Play.get(h, "posY") > 140);
        until("stops at the vine's foot (y 239)", 30, h -> Play.get(h, "posY") == 240);
        Play.frames(3);
        assertEquals("holds at the foot", 240, Play.get(Play.hero(), "posY"));
        Play.release(down);
        until("hangs still", 3, h -> in(h, 327680, 901));
        Play.hold(down, 1);
        until("drops off the foot", 3, h -> in(h, 131072, 216));
        until("lands on the floor", 20, h -> Play.get(h, "flags2") == 0 && Play.get(h, "posY") == 279);
        until("stands", 20, h -> in(h, 0, 0));

        Play.press(up);
        until("catches the vine again", 20, h -> in(h, 327680, 901));
        Play.release(up);
        int right = Play.action(Canvas.RIGHT);
        Play.press(right);
        until("climbs right", 3, h -> in(h, 327680, 904));
        until("stops at the vine's right side (x 239)", 10, h -> Play.get(h, "posX") == 230);
        Play.frames(2);
        assertEquals("holds at the side", 230, Play.get(Play.hero(), "posX"));
        Play.release(right);
        until("hangs still", 3, h -> in(h, 327680, 901));
        Play.hold(Canvas.KEY_NUM3, 1);
        until("jumps off to the right", 20, h -> in(h, 131072, 201));
        until("lands right of the vine", 30, h -> Play.get(h, "flags2") == 0 && Play.get(h, "posY") == 279);
        assertTrue("right of the vine", Play.get(Play.hero(), "posX") > 260);
    }
}
