import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Pickups (kind 31 and the coin bundle's kind -8), the HUD, the level's end (script event 1015),
 * the checkpoint (kind 3), the hero lost and brought back, and the progress kept in the record
 * store, in the stations of level 0 right of its first room: a hero of kind 0 waits at each
 * station (direction flag 32) until takeOver hands it the game.
 */
public class ProgressTest {
    // Holds right until the actor is removed (picked up), for up to `count` frames.
    private static boolean walkTo(Object actor, int count) throws Exception {
        int right = Play.action(Canvas.RIGHT);
        Play.press(right);
        try {
            // Stops the frame the item is removed, so the hero does not walk on.
            for (int i = 0; i < count && !Play.removed(actor); i++) {
                Play.frames(1);
            }
        } finally {
            // Released even on failure, so the key is not held in later tests.
            Play.release(right);
        }
        return Play.removed(actor);
    }

    // The collectibles the hero has counted.
    private static int count() throws Exception {
        return ((int[]) Host.get(Play.hero(), "counters"))[3];
    }

    // Put aside (direction flag 32: not updated) and hidden (64), as unregister leaves an item.
    private static boolean outOfPlay(Object actor) throws Exception {
        // 96 is 32 | 64. Both bits must be set.
        return (Play.get(actor, "direction") & 96) == 96;
    }

    // The HUD's counter, right of the point the collectibles fly to: 1 for each pixel in the HUD's
    // white (nothing else on the screen is white), else 0.
    private static int[] counterPixels() throws Exception {
        int[] pixels = new int[60 * 20];
        // Image.getRGB into a 60-wide buffer: the 60 x 20 block at (175, 20) of the screen image.
        Host.call(Host.get("Resources", "screenImage"), "getRGB", pixels, 0, 60, 175, 20, 60, 20);
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is masked off, so only the colour is compared.
            pixels[i] = (pixels[i] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        return pixels;
    }

    // Touched, a collectible counts at once and flies to the HUD's counter (170, 30 in the view),
    // where it goes; the HUD shows the new count.
    @Test
    public void theCollectiblesFlyToTheHudsCounterWhichShowsTheirCount() throws Exception {
        Play.takeOver(0, 11);
        int[] before = counterPixels();
        Object coin = Play.actor(13);
        assertTrue("taken", walkTo(Play.actor(12), 30));
        assertTrue("reaches the counter", Play.reaches(coin, "phase", 2, 30));
        // Actor positions are in level coordinates, so the view's (170, 30) is offset by the
        // view's origin.
        assertEquals(Play.get("GameCanvas", "offsetX") + 170, Play.get(coin, "posX"));
        assertEquals(Play.get("GameCanvas", "offsetY") + 30, Play.get(coin, "posY"));
        assertEquals(2, count());
        assertTrue("gone", Play.removedWithin(coin, 30));
        int[] after = counterPixels();
        int lit = 0;
        for (int pixel : after) {
            lit += pixel;
        }
        assertTrue("the HUD shows a count", lit > 0);
        // The lit mask must change between the two reads: the digits drawn are different.
        assertFalse("the new count", Arrays.equals(before, after));
    }

    // The coin bundle (kind 72) bursts, when touched, into ten collectibles that count one by one.
    @Test
    public void theCoinBundleBurstsIntoTenCollectibles() throws Exception {
        Play.takeOver(0, 21);
        Object bundle = Play.actor(22);
        Play.hold(Play.action(Canvas.RIGHT), 10);
        assertTrue("bursts", Play.reaches(bundle, "phase", 3, 10));
        // Twenty-five frames let all ten count one by one.
        Play.frames(25);
        assertEquals(10, count());
        assertTrue("gone", Play.removed(bundle));
    }

    // The hazard takes 64 of the hero's health; the health pickup gives it back.
    @Test
    public void theHealthPickupGivesBackWhatTheHazardTook() throws Exception {
        Object hero = Play.takeOver(0, 31);
        Object health = Play.actor(32);
        int right = Play.action(Canvas.RIGHT);
        int least = Play.health(hero);
        Play.press(right);
        for (int i = 0; i < 60 && !Play.removed(health); i++) {
            Play.frames(1);
            least = Math.min(least, Play.health(hero));
        }
        Play.release(right);
        // least keeps the lowest health seen: 192 - 64 = 128. The pickup then restores 192.
        assertEquals("hurt", 128, least);
        assertTrue("taken", Play.removed(health));
        assertEquals(192, Play.health(hero));
    }

    // The bonus (start animation 7) starts the timed mode: collectibles count double while it
    // lasts, 8.5 s, and its music (sound 10, looped) plays over their sound until it ends.
    @Test
    public void theBonusMakesCollectiblesCountDoubleFor8Seconds() throws Exception {
        Play.takeOver(0, 41);
        assertTrue("bonus taken", walkTo(Play.actor(42), 20));
        assertTrue((Boolean) Host.get("GameCanvas", "bonusActive"));
        assertEquals("the bonus music", 10, Play.get("Resources", "lastSound"));
        Play.press(Play.action(Canvas.RIGHT));
        for (int i = 0; i < 30 && count() < 4; i++) {
            Play.frames(1);
        }
        Play.release(Play.action(Canvas.RIGHT));
        assertEquals("two collectibles, two each", 4, count());
        assertEquals("the music goes on over their sound", 10, Play.get("Resources", "lastSound"));
        // Up to 150 frames for the bonus to end.
        for (int i = 0; i < 150 && (Boolean) Host.get("GameCanvas", "bonusActive"); i++) {
            Play.frames(1);
        }
        assertFalse("ends", (Boolean) Host.get("GameCanvas", "bonusActive"));
        assertEquals("and its music with it", -1, Play.get("Resources", "lastSound"));
        int elapsed = Play.get("Resources", "elapsedTicks");
        // elapsedTicks is in ms. 8.5 s is 8500, and under 9000 allows for frame timing.
        assertTrue("after 8.5 s: " + elapsed, elapsed >= 8500 && elapsed < 9000);
    }

    // The level's three secrets (start animation 25, param flags 256, 512, 1024) each set their
    // bit of the run's mask.
    @Test
    public void theThreeSecretsAreCountedInTheRunsMask() throws Exception {
        Play.takeOver(0, 51);
        // A level just loaded has no secrets in the mask.
        assertEquals(0, Play.get("Resources", "unlockMask"));
        Object last = Play.actor(54);
        int right = Play.action(Canvas.RIGHT);
        Play.press(right);
        try {
            assertTrue("taken", Play.reaches(last, "phase", 9, 30));
        } finally {
            Play.release(right);
        }
        // 7 has one bit set for each of the three secrets.
        assertEquals(7, Play.get("Resources", "unlockMask"));
        assertTrue("shown, and gone", Play.reaches(last, "phase", 10, 30));
    }

    // The hero catches the runaway bonus (param flag 4) only where the view stops, at the level's
    // open right end: it keeps 80 px ahead of the hero until then.
    @Test
    public void theRunawayBonusIsCaughtWhereTheViewStops() throws Exception {
        Object hero = Play.takeOver(0, 81);
        Object bonus = Play.actor(82);
        // The level's end lies just past where the view stops: the next level may load after.
        int end = Play.get("Resources", "levelWidth");
        int right = Play.action(Canvas.RIGHT);
        Play.press(right);
        try {
            for (int i = 0; i < 60 && !Play.removed(bonus); i++) {
                Play.frames(1);
                // Only checked while the bonus is short of the end. Once it stops there the hero
                // catches up.
                if (!Play.removed(bonus) && Play.get(bonus, "posX") < end) {
                    // Checks 40 px, half the 80 kept, leaving slack for the frame the positions
                    // are read.
                    assertTrue("ahead", Play.get(bonus, "posX") > Play.get(hero, "posX") + 40);
                }
            }
        } finally {
            Play.release(right);
        }
        assertTrue("caught", Play.removed(bonus));
        assertEquals(end, Play.get(bonus, "posX"));
    }

    // Difficulty 1 removes the items with param flag 2048 when the level starts, difficulty 0
    // those with 4096.
    @Test
    public void theDifficultyRemovesItsItems() throws Exception {
        try {
            // difficulty is static and shared, so the finally restores 0 even when an assert
            // fails.
            Play.setStatic("Resources", "difficulty", Integer.valueOf(1));
            Play.level(0);
            assertTrue(outOfPlay(Play.actor(14)));
            assertFalse(outOfPlay(Play.actor(15)));
        } finally {
            Play.setStatic("Resources", "difficulty", Integer.valueOf(0));
        }
        // Loaded again at difficulty 0, the other set of items is removed.
        Play.level(0);
        assertFalse(outOfPlay(Play.actor(14)));
        assertTrue(outOfPlay(Play.actor(15)));
    }

    // The checkpoint (kind 3) saves the level; the hero knocked out in the water is lost after
    // 2 s, and the level comes back from the checkpoint, a life less.
    @Test
    public void theLostHeroComesBackAtTheCheckpoint() throws Exception {
        // Three lives, as the game starts with (other tests' heroes may have been lost before).
        Play.setStatic("Resources", "savedLives", Integer.valueOf(3));
        Object hero = Play.takeOver(0, 71);
        Object checkpoint = Play.actor(72);
        int right = Play.action(Canvas.RIGHT);
        Play.press(right);
        try {
            assertTrue("saved", Play.reaches(checkpoint, "phase", 1, 20));
            int savedX = Play.get(hero, "posX");
            assertTrue("knocked out", Play.reaches(hero, "flags2", 458752, 20));
            Play.release(right);
            // A reload builds new actors, so findById(72) returning another object shows the level
            // came back. Fifty frames covers the 2 s.
            for (int i = 0; i < 50 && Play.actor(72) == checkpoint; i++) {
                Play.frames(1);
            }
            assertTrue("reloaded", Play.actor(72) != checkpoint);
            Play.frames(2);
            assertEquals(savedX, Play.get(Play.hero(), "posX"));
            assertEquals(0, Play.get(Play.hero(), "flags2"));
            // The lives set to 3 above, less one.
            assertEquals("a life less", 2, Play.get("Resources", "savedLives"));
            assertNotNull("the level's actors", Play.actor(12));
        } finally {
            Play.release(right);
        }
    }

    // Script event 1015 (started by the trigger at the level's end) merges the secrets taken
    // into the level's progress, unlocks the next level and loads it. The progress is written to
    // the record store and read back when the game starts again.
    @Test
    public void theFinishedLevelIsUnlockedAndKeptAcrossARestart() throws Exception {
        Play.takeOver(0, 81);
        int right = Play.action(Canvas.RIGHT);
        Play.press(right);
        try {
            assertTrue("next level", Play.reaches("Resources", "currentLevel", 1, 60));
        } finally {
            Play.release(right);
        }
        Play.frames(2);
        int[] unlocked = (int[]) Host.get("Resources", "unlocked");
        int[] table = (int[]) Host.get("Resources", "unlockTable");
        assertTrue(unlocked[0] >= 1);
        assertEquals("the second secret", 2, table[0] & 2);
        // 280 * 20 is the width of level 1, now loaded.
        assertEquals(280 * 20, Play.get("Resources", "levelWidth"));
        int[] kept = {unlocked[0], table[0]};
        // The restart: the game is hidden (and stores), a new run starts with no progress in
        // memory and goes through the start path (GloftICEA.initGame).
        Host.call(Host.get("Resources", "canvas"), "hideNotify");
        // Clears the arrays in place. The values checked after initGame can then only have come
        // from the record store.
        Arrays.fill(unlocked, 0);
        Arrays.fill(table, 0);
        Host.call("Resources", "initGame", Host.get("Resources", "midlet"));
        assertEquals(kept[0], ((int[]) Host.get("Resources", "unlocked"))[0]);
        assertEquals(kept[1], ((int[]) Host.get("Resources", "unlockTable"))[0]);
        // The first key resumes the game.
        Play.hold(right, 1);
        Play.frames(3);
    }
}
