import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game started behind the payload check, where the splash thread goes on after it:
 * enableRuntime, then startEngine.
 */
public class GameTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Host.start();
        Object splash = Host.canvas();
        Host.call(splash, "enableRuntime");
        Host.call(splash, "startEngine");
    }

    static int ticks() throws Exception {
        return ((Integer) Host.get("GameCanvas", "tickCount")).intValue();
    }

    static void waitFrames(int frames) throws Exception {
        int until = ticks() + frames;
        for (int i = 0; i < frames * 20 && ticks() < until; i++) {
            Thread.sleep(10);
        }
        assertTrue("frames run", ticks() >= until);
    }

    @Test
    public void theFirstLevelLoadsAndTheHeroWalksRightWhileRightIsHeld() throws Exception {
        waitFrames(5);
        assertEquals(48 * 20, Host.get("Resources", "levelWidth"));
        assertEquals(500, Host.get(Host.get("GameCanvas", "opponent"), "kind"));
        Object hero = Host.get("GameCanvas", "player");
        assertEquals(0, Host.get(hero, "kind"));
        int x = ((Integer) Host.get(hero, "posX")).intValue();
        waitFrames(5);
        assertEquals("stands without a key", x, Host.get(hero, "posX"));
        Object canvas = Host.get("Resources", "canvas");
        Object right = Host.call(canvas, "getKeyCode", 5);
        Host.call(canvas, "keyPressed", right);
        waitFrames(10);
        Host.call(canvas, "keyReleased", right);
        int moved = ((Integer) Host.get(hero, "posX")).intValue();
        assertTrue("moved from " + x + " to " + moved, moved > x + 10);
    }
}
