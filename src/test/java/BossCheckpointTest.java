import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The boss's checkpoint in level 8: its phase 14 (reached at its second stage, and again when the
 * rope catches it) saves the level and its actors while the hero is kind 8; the hero lost after
 * that brings the level back from it.
 */
public class BossCheckpointTest {

    private static boolean hasParamFlag(Object actor, int flag) throws Exception {
        return ((Boolean) Host.call(actor, "hasParamFlag", Integer.valueOf(flag))).booleanValue();
    }

    // Hero 8 (id 12) is handed the game at the seat; the flier's two earlier passes are counted
    // in advance (BossTest plays them), so the seat's pass brings the second stage. The boss saves
    // as it enters phase 14. The hero, left one hit (64) from the end, is knocked out by the
    // boss's first shards, and 2 s later the level comes back from the checkpoint: new actors, a
    // life less, the hero at the seat facing left, as saved, and the spent trigger not back.
    @Test
    public void theBossSavesAtItsSecondStageAndTheLostHeroComesBackThere() throws Exception {
        Play.start();
        // The lives are set to 3 through the host's class loader, so the loss can be checked as 2.
        Field lives = Host.loader.loadClass("Resources").getDeclaredField("savedLives");
        lives.setAccessible(true);
        lives.set(null, Integer.valueOf(3));
        Object hero = Play.takeOver(8, 12);
        Object boss = Play.actor(50);
        ((int[]) Host.get(Play.actor(40), "counters"))[0] = 2;
        // One frame of DOWN seats the hero, and the seat sets off the pass.
        Play.hold(Play.action(Canvas.DOWN), 1);
        assertTrue("second stage", Play.reaches(boss, "phase", 14, 30));
        Play.frames(1);
        // 67108864 is 1 << 26, the boss's flag for having saved once. It is set by the frame after
        // phase 14 is entered.
        assertTrue("saved once", hasParamFlag(boss, 67108864));
        assertTrue("a checkpoint of level 8", ((Boolean) Host.call("Resources", "hasCheckpoint")).booleanValue());
        // Brings health to exactly 64, one hit: a health of 200, for example, adds -136.
        Host.call(hero, "addCounter9", Integer.valueOf(64 - Play.health(hero)));
        assertTrue("knocked out", Play.reaches(hero, "flags2", 458752, 60));
        // The reload makes new actors, so actor 50 stops being the old boss. The wait is bounded
        // at 60 frames.
        for (int i = 0; i < 60 && Play.actor(50) == boss; i++) {
            Play.frames(1);
        }
        assertTrue("reloaded", Play.actor(50) != boss);
        Play.frames(2);
        assertEquals("a life less", 2, Play.get("Resources", "savedLives"));
        assertEquals(8, Play.get("Resources", "currentLevel"));
        assertEquals(80, Play.get(Play.hero(), "posX"));
        assertTrue("facing as saved", Play.facingLeft(Play.hero()));
        assertTrue("the trigger spent before", Play.actor(21) == null);
    }
}
