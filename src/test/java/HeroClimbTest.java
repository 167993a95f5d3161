import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
    @Test
    public void heroEighteenCatchesTheVineClimbsItAndLeavesIt() throws Exception {
        Play.level(5);
        int up = Play.action(Canvas.UP);
        int down = Play.action(Canvas.DOWN);
        Play.until("kind 18 takes over", 10, h -> Play.get(h, "kind") == 18 && Play.in(h, 0, 0));
        Play.press(up);
        Play.until("jumps and catches the vine", 20, h -> Play.in(h, 327680, 901));
        Play.until("climbs up", 3, h -> Play.in(h, 327680, 902) && Play.get(h, "posY") < 235);
        // The stops are the hero's position, not the vine's ends: y 140 for the top at 80, y 240
        // for the foot at 239.
        Play.until("stops at the vine's top (y 80)", 30, h -> Play.get(h, "posY") == 140);
        Play.frames(3);
        // Up stays held for 3 more frames, and the hero must not climb past the top.
        assertEquals("holds at the top", 140, Play.get(Play.hero(), "posY"));
        Play.release(up);
        Play.press(down);
        Play.until("climbs down", 3, h -> Play.in(h, 327680, 903) && Play.get(h, "posY") > 140);
        Play.until("stops at the vine's foot (y 239)", 30, h -> Play.get(h, "posY") == 240);
        Play.frames(3);
        assertEquals("holds at the foot", 240, Play.get(Play.hero(), "posY"));
        Play.release(down);
        Play.until("hangs still", 3, h -> Play.in(h, 327680, 901));
        // One press of down while hanging still drops the hero off the foot instead of climbing.
        Play.hold(down, 1);
        Play.until("drops off the foot", 3, h -> Play.in(h, 131072, 216));
        // Feet at y 279 on the floor, 40 below the vine's foot.
        Play.until("lands on the floor", 20, h -> Play.get(h, "flags2") == 0 && Play.get(h, "posY") == 279);
        Play.until("stands", 20, h -> Play.in(h, 0, 0));

        Play.press(up);
        Play.until("catches the vine again", 20, h -> Play.in(h, 327680, 901));
        Play.release(up);
        int right = Play.action(Canvas.RIGHT);
        Play.press(right);
        Play.until("climbs right", 3, h -> Play.in(h, 327680, 904));
        // x 230 is the stop for the vine's right side at x 239.
        Play.until("stops at the vine's right side (x 239)", 10, h -> Play.get(h, "posX") == 230);
        Play.frames(2);
        assertEquals("holds at the side", 230, Play.get(Play.hero(), "posX"));
        Play.release(right);
        Play.until("hangs still", 3, h -> Play.in(h, 327680, 901));
        // A raw key code; key 3 jumps off to the right.
        Play.hold(Canvas.KEY_NUM3, 1);
        Play.until("jumps off to the right", 20, h -> Play.in(h, 131072, 201));
        Play.until("lands right of the vine", 30, h -> Play.get(h, "flags2") == 0 && Play.get(h, "posY") == 279);
        // Beyond x 260, clear of the vine's right side at 239.
        assertTrue("right of the vine", Play.get(Play.hero(), "posX") > 260);
    }
}
