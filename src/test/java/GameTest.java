import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameTest {
    // Level 0 played with keys alone, as a player does: right held from the start, up to jump the
    // step and the hazard (x 1860), right let go a while to come slower to the checkpoint and up to
    // jump the water behind it (x 3600); the pickups, the secrets, the checkpoint and the runaway
    // bonus are taken on the way, and the end (trigger 63) loads level 1.
    @Test
    public void theFirstLevelIsPlayedThroughWithKeysToTheNextLevel() throws Exception {
        Play.level(0);
        assertEquals(208 * 20, Play.get("Resources", "levelWidth"));
        assertEquals(500, Play.get(Host.get("GameCanvas", "camera"), "kind"));
        Object hero = Play.hero();
        assertEquals(0, Play.get(hero, "kind"));
        int x = Play.get(hero, "posX");
        Play.frames(5);
        assertEquals("stands without a key", x, Play.get(hero, "posX"));
        Object checkpoint = Play.actor(72);
        Object bonus = Play.actor(82);
        int right = Play.action(Canvas.RIGHT);
        int up = Play.action(Canvas.UP);
        // The x at which up is pressed: 330 for the step, 1660 for the hazard at 1860, 3440 for
        // the water at 3600.
        int[] jumps = {330, 1660, 3440};
        int jump = 0;
        Play.press(right);
        try {
            for (int i = 0; i < 400 && Play.get("Resources", "currentLevel") == 0; i++) {
                Play.frames(1);
                // This runs on every pass while the hero is between 2700 and 3000, so it may be
                // slowed more than once before the last jump.
                if (jump == 2 && Play.get(hero, "posX") >= 2700 && Play.get(hero, "posX") < 3000) {
                    Play.release(right);
                    Play.frames(12);
                    Play.press(right);
                }
                if (jump < jumps.length && Play.get(hero, "posX") >= jumps[jump]) {
                    Play.hold(up, 1);
                    jump++;
                }
                if (Play.get("Resources", "currentLevel") == 0) {
                    assertTrue("knocked out at " + Play.get(hero, "posX"), Play.get(hero, "flags2") != 458752);
                }
            }
        } finally {
            // In a finally block so that a failed assertion does not leave right held.
            Play.release(right);
        }
        assertEquals("the next level", 1, Play.get("Resources", "currentLevel"));
        assertEquals("health", 192, Play.health(hero));
        assertEquals("the collectibles, doubled by the bonus", 16, ((int[]) Host.get(hero, "counters"))[3]);
        assertTrue("the checkpoint saved", Play.get(checkpoint, "phase") > 0);
        assertTrue("the runaway bonus caught", Play.removed(bonus));
        int[] table = (int[]) Host.get("Resources", "unlockTable");
        // One bit per secret: the low three bits of the difficulty's entry.
        assertEquals("the three secrets", 7, table[Play.get("Resources", "difficulty")] & 7);
        // Level 1 needs a few frames to load. Its width is 280 cells of 20 = 5600.
        Play.frames(3);
        assertEquals(280 * 20, Play.get("Resources", "levelWidth"));
    }
}
