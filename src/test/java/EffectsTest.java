import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.Test;

/**
 * Played in level 3 at x 1300 to 2860: the screen effects (kind -4) and the
 * scripts that the stations' kind 5 triggers start (each station's hero is handed the game in its
 * trigger's box), sound and pause.
 */
public class EffectsTest {
    /**
     * A silent sound device for the host's Java Sound (the test machine has none): every line a
     * player asks for is a clip that takes the data and plays nothing. Registered in
     * META-INF/services, so that MicroEmulator's media players open as on a handset.
     */
    public static class Speaker extends MixerProvider {
        /**
         * Mixer.Info's constructor is protected, so the info is an empty anonymous subclass.
         */
        private static final Mixer.Info INFO = new Mixer.Info("silent", "test", "a silent device", "1") {
        };

        public Mixer.Info[] getMixerInfo() {
            return new Mixer.Info[] {INFO};
        }

        public Mixer getMixer(Mixer.Info info) {
            // Each request gets a new proxy; they differ only in identity.
            return (Mixer) line(Mixer.class);
        }

        /**
         * A proxy of the interface that answers the few questions Java Sound asks before it opens
         * a clip.
         */
        private static Object line(Class<?> type) {
            return Proxy.newProxyInstance(Speaker.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                Class<?> result = method.getReturnType();
                switch (method.getName()) {
                    case "getMixerInfo":
                        return INFO;
                    case "isLineSupported":
                        return Boolean.TRUE;
                    case "getLine":
                        return line(Clip.class);
                    case "getSourceLineInfo":
                    case "getTargetLineInfo":
                        // Only the no-argument form lists a Clip line. The form taking a Line.Info
                        // gets an empty array.
                        return args == null ? new Line.Info[] {new Line.Info(Clip.class)} : new Line.Info[0];
                    case "getMaxLines":
                        // NOT_SPECIFIED puts no limit on how many lines may be opened.
                        return Integer.valueOf(AudioSystem.NOT_SPECIFIED);
                    case "hashCode":
                        // hashCode and equals go by identity. Without these cases equals would
                        // answer false even for the proxy itself, and every hashCode would be 0.
                        return Integer.valueOf(System.identityHashCode(proxy));
                    case "equals":
                        return Boolean.valueOf(proxy == args[0]);
                    default:
                        // Every other call does nothing and answers false, 0 or null. Void methods
                        // fall through to null too, so open, start and write accept the data and
                        // play nothing.
                        if (result == boolean.class) {
                            return Boolean.FALSE;
                        }
                        if (result == int.class) {
                            return Integer.valueOf(0);
                        }
                        if (result == long.class) {
                            return Long.valueOf(0);
                        }
                        return result == float.class ? (Object) Float.valueOf(0) : null;
                }
            });
        }
    }

    // The live screen effect of the subtype, or null.
    private static Object effect(int subtype) throws Exception {
        // Walks the actors' chain from the list's head through nextSprite. For kind -4, flags2 is
        // the effect's subtype.
        for (Object a = ((Object[]) Host.get("GameCanvas", "actorList"))[0]; a != null; a = Host.get(a, "nextSprite")) {
            if (Play.get(a, "kind") == -4 && Play.get(a, "flags2") == subtype && !Play.removed(a)) {
                return a;
            }
        }
        return null;
    }

    // Lets up to `count` frames run until the effect of the subtype is there (or gone).
    private static boolean waitFor(int subtype, boolean there, int count) throws Exception {
        // The condition is checked before each frame, so a state already reached costs no frame.
        for (int i = 0; i < count && (effect(subtype) != null) != there; i++) {
            Play.frames(1);
        }
        return (effect(subtype) != null) == there;
    }

    // How many of the first 20 weather particles moved along the axis (slot 0 x, 1 y) by a step
    // of 2 to 18 (speeds 2 to 6, stepped by up to three effects) in one frame.
    private static int moved(int slot) throws Exception {
        // Each particle takes 6 ints; particle 3's y, for example, is at 3 * 6 + 1 = 19.
        int[] particles = (int[]) Host.get("GameCanvas", "particles");
        int[] before = new int[20];
        for (int p = 0; p < 20; p++) {
            before[p] = particles[p * 6 + slot];
        }
        Play.frames(1);
        int count = 0;
        for (int p = 0; p < 20; p++) {
            int step = particles[p * 6 + slot] - before[p];
            // The tests ask for 15 of the 20, so a few particles may step outside the range in any
            // frame.
            count += step >= 2 && step <= 18 ? 1 : 0;
        }
        return count;
    }

    private static int sound() throws Exception {
        return ((Integer) Host.get("Resources", "lastSound")).intValue();
    }

    @Test
    public void theTriggersScriptFadesOutAndInAndTheStarKeySkipsTheHeldFade() throws Exception {
        Play.takeOver(3, 30);
        assertTrue("fades out", waitFor(2, true, 10));
        Play.frames(5);
        // The fade is present 5 frames in and gone within 8 more, about 10 frames in all.
        assertTrue("for 10 frames", effect(2) != null && waitFor(2, false, 8));
        assertTrue("fades in", waitFor(1, true, 20));
        Play.frames(5);
        assertTrue("for 10 frames", effect(1) != null && waitFor(1, false, 8));
        assertTrue("the fade with hold", waitFor(3, true, 20));
        Play.frames(10);
        assertTrue("holds", effect(3) != null);
        Play.hold(Canvas.KEY_STAR, 1);
        assertTrue("skipped", waitFor(3, false, 3));
    }

    @Test
    public void weatherParticlesFallThenBlowAcrossThenSnowFalls() throws Exception {
        Play.takeOver(3, 32);
        assertTrue("particles", waitFor(4, true, 10));
        Play.frames(1);
        assertTrue("fall", moved(1) >= 15);
        Play.frames(25);
        assertTrue("blow across", moved(0) >= 15);
        assertTrue("snow", waitFor(18, true, 20));
        Play.frames(1);
        assertTrue("falls", moved(1) >= 15);
    }

    @Test
    public void theCutSceneShowsLetterboxEdgeStripsAPanelItClosesStarsAndAQuake() throws Exception {
        Play.takeOver(3, 34);
        assertTrue("edge strips", waitFor(6, true, 10));
        Play.frames(1);
        assertTrue("letterbox", effect(12) != null);
        assertTrue("panel", waitFor(16, true, 12));
        assertTrue("strips slid off", waitFor(6, false, 15));
        assertTrue("panel closed by 1010", waitFor(16, false, 20));
        assertTrue("stars", waitFor(5, true, 20));
        // The copy keeps the stars' places from before the quake, for the comparison below.
        int[] starY = ((int[]) Host.get("GameCanvas", "starY")).clone();
        assertTrue("quake", waitFor(22, true, 20));
        Play.frames(2);
        assertTrue("stars fall", ((int[]) Host.get("GameCanvas", "starY"))[0] != starY[0]);
        assertTrue("shakes", ((Integer) Host.get("Resources", "shakeMs")).intValue() > 0);
        // The quake plays sound 0, and lastSound goes back to -1 when the quake stops it.
        assertEquals("with sound 0", 0, sound());
        assertTrue("letterbox while the script runs", effect(12) != null);
        assertTrue("quake over", waitFor(22, false, 15));
        assertEquals("sound 0 stopped with it", -1, sound());
        assertEquals("no more shaking", 0, ((Integer) Host.get("Resources", "shakeMs")).intValue());
        assertTrue("letterbox gone after it", waitFor(12, false, 20));
    }

    @Test
    public void theTriggerStartsItsScriptWhosePostsReachTheHero() throws Exception {
        Play.level(3);
        Object trigger = Play.actor(37);
        Object hero = Play.actor(36);
        Host.call(hero, "dispatch", Integer.valueOf(2001));
        Play.frames(3);
        assertTrue("the trigger is spent", Play.removed(trigger));
        assertEquals("sound 22 at once", 22, sound());
        // `direction | 1` is taken before the wait: it is the current direction with bit 1 set,
        // and bit 1 must still be clear here.
        assertTrue("the hero turned left 500 ms on", !Play.facingLeft(hero) && Play.reaches(hero, "direction", Play.get(hero, "direction") | 1, 20));
    }

    // Station E: the barrel shoots the hero into the trigger's box while it holds it (actingActor),
    // so the trigger locks the hero and walks it to script 5's point, then starts the script.
    @Test
    public void theTriggerWalksTheHeroToItsScriptsPointThenStartsTheScript() throws Exception {
        Object hero = Play.takeOver(3, 40);
        Object trigger = Play.actor(42);
        assertTrue("in the barrel", Play.reaches(Play.actor(41), "phase", 2, 20));
        Play.hold(Canvas.KEY_NUM3, 1);
        assertTrue("the walk", Play.reaches(trigger, "phase", 4, 10));
        Play.frames(5);
        int x = Play.get(hero, "posX");
        // Midway the hero is between 2660 and 2740, still faces right, and the trigger is still
        // live.
        assertTrue("walks", x > 2660 && x < 2740 && !Play.removed(trigger) && !Play.facingLeft(hero));
        // The walk ends at script 5's point, x 2760, on the floor at y 279.
        assertTrue("to the point", Play.reaches(hero, "posX", 2760, 30));
        assertEquals(279, Play.get(hero, "posY"));
        assertTrue("then the script turns it left", Play.removed(trigger) && Play.facingLeft(hero));
    }

    // Script events naming actors that are not there do nothing (1016 without the hero to hand
    // the game to); 1021 gives its actor the next state.
    @Test
    public void scriptEventsWithoutTheirActorsDoNothingAnd1021SetsTheNextState() throws Exception {
        Play.level(3);
        Object hero = Play.hero();
        Object waiting = Play.actor(15);
        Host.call(waiting, "handleEvent", Integer.valueOf(1016), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(15), waiting);
        assertTrue("the hero keeps the game", Play.hero() == hero);
        Host.call(waiting, "handleEvent", Integer.valueOf(1021), Integer.valueOf(0), Integer.valueOf(5), Integer.valueOf(0), waiting);
        assertEquals(5, Play.get(waiting, "nextState"));
    }

    // A slowed time scale (event 2012, here 64: a quarter speed) that stays set advances the
    // actors' timers on every fourth tick only.
    @Test
    public void aSlowedTimeScaleAdvancesTheTimersEveryFewTicks() throws Exception {
        Play.level(3);
        Object layer = Play.actor(3);
        try {
            // The scale counts from the current tick, so it takes hold at once.
            Play.setStatic("GameCanvas", "scaleStartTick", Integer.valueOf(Play.ticks()));
            Play.setStatic("GameCanvas", "timeScale", Integer.valueOf(64));
            Play.frames(1);
            int ticks = Play.ticks();
            int timer = Play.get(layer, "subFrame");
            Play.frames(12);
            int advanced = Play.get(layer, "subFrame") - timer;
            // The timer may advance at most once per four ticks, plus one for the partial quarter
            // at the start. For example, 12 ticks allow at most 4.
            assertTrue(advanced + " in " + (Play.ticks() - ticks), advanced <= (Play.ticks() - ticks) / 4 + 1);
        } finally {
            // The finally puts back 256, full speed (64 is a quarter of it), even when the
            // assertion fails.
            Play.setStatic("GameCanvas", "timeScale", Integer.valueOf(256));
        }
    }

    @Test
    public void theHurtSoundPlaysThroughTheMediaApi() throws Exception {
        Play.level(3);
        assertTrue(Play.reaches("GameCanvas", "cooldown", 0, 20));
        Object hero = Play.hero();
        // At 760, 279 the hero is hurt within 30 frames. The hurt sound is 35, played through the
        // silent device.
        Host.call(hero, "setPosition", Integer.valueOf(760), Integer.valueOf(279));
        assertTrue("hurt", Play.reaches(hero, "phase", 14, 30));
        assertEquals(35, sound());
        assertTrue("a player", Host.get("Resources", "soundPlayer") != null);
    }

    @Test
    public void theGamePausesWhenHiddenAndResumesWithTheInputCleared() throws Exception {
        Play.level(3);
        Object hero = Play.hero();
        int right = Play.action(Canvas.RIGHT);
        Play.press(right);
        Play.frames(5);
        Display display = Display.getDisplay((MIDlet) Host.get("Resources", "midlet"));
        // Showing a Form hides the canvas, which pauses the game.
        display.setCurrent(new Form("call"));
        // The 200 ms let the hide take effect before the tick count is read. No tick may pass in
        // the next 400 ms.
        Thread.sleep(200);
        int ticks = Play.ticks();
        Thread.sleep(400);
        assertEquals("paused", ticks, Play.ticks());
        display.setCurrent((Canvas) Host.get("Resources", "canvas"));
        Thread.sleep(300);
        // Showing the canvas again does not resume the game; only a key does.
        assertEquals("until a key", ticks, Play.ticks());
        Play.press(Play.action(Canvas.FIRE));
        Play.release(Play.action(Canvas.FIRE));
        // RIGHT is still down, but no longer counts: the hero stops.
        assertTrue("stops", Play.reaches(hero, "phase", 0, 30));
        Play.release(right);
    }
}
