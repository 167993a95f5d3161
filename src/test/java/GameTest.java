import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameTest {
    @Test
    public void theFirstLevelLoadsAndTheHeroWalksRightWhileRightIsHeld() throws Exception {
        Play.level(0);
        assertEquals(208 * 20, Play.get("Resources", "levelWidth"));
        assertEquals(500, Play.get(Host.get("GameCanvas", "opponent"), "kind"));
        Object hero = Play.hero();
        assertEquals(0, Play.get(hero, "kind"));
        int x = Play.get(hero, "posX");
        Play.frames(5);
        assertEquals("stands without a key", x, Play.get(hero, "posX"));
        Play.hold(Play.action(Canvas.RIGHT), 10);
        int moved = Play.get(hero, "posX");
        assertTrue("moved from " + x + " to " + moved, moved > x + 10);
    }
}
