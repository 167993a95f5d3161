import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Plays the game for the tests: started once behind the payload check, where the splash thread
 * goes on after it (enableRuntime, then startEngine), with keys pressed on the game's canvas and
 * the real frame loop running.
 */
class Play {
    private static boolean started;

    static void start() throws Exception {
        // Starts only once per JVM. The game and its frame loop keep running across tests, so each
        // test builds on the state the last one left.
        if (started) {
            return;
        }
        started = true;
        Host.start();
        Object splash = Host.canvas();
        Host.call(splash, "enableRuntime");
        Host.call(splash, "startEngine");
    }

    // Loads level n (src/main/resources/level<n>.txt) as the game does, and lets it start.
    static void level(int n) throws Exception {
        start();
        Host.call("Resources", "setLevel", Integer.valueOf(n));
        Host.call("Resources", "loadLevel");
        frames(3);
    }

    static int ticks() throws Exception {
        return ((Integer) Host.get("GameCanvas", "tickCount")).intValue();
    }

    // Waits until the frame loop has run this many more frames, and into the pause after the
    // last, so that its update and draw are done.
    static void frames(int count) throws Exception {
        int until = ticks() + count;
        // Polls every 10 ms, up to count * 20 times (200 ms a frame), then fails the assert below.
        for (int i = 0; i < count * 20 && ticks() < until; i++) {
            Thread.sleep(10);
        }
        assertTrue("frames run", ticks() >= until);
        // Assumes a frame's update and draw finish within 25 ms of the tick count rising.
        Thread.sleep(25);
    }

    // Lets up to `count` frames run until the field of the actor holds the value.
    static boolean reaches(Object actor, String field, int value, int count) throws Exception {
        // Checks before each frame, so a value already held returns true without running a frame.
        // A count of 0 only checks.
        for (int i = 0; i < count && get(actor, field) != value; i++) {
            frames(1);
        }
        return get(actor, field) == value;
    }

    static Object hero() throws Exception {
        return Host.get("GameCanvas", "player");
    }

    static int get(Object target, String field) throws Exception {
        return ((Integer) Host.get(target, field)).intValue();
    }

    // The key code of a game action (Canvas.UP, LEFT, RIGHT, DOWN, FIRE ...).
    static int action(int gameAction) throws Exception {
        return ((Integer) Host.call(Host.get("Resources", "canvas"), "getKeyCode", Integer.valueOf(gameAction))).intValue();
    }

    static void press(int keyCode) throws Exception {
        Host.call(Host.get("Resources", "canvas"), "keyPressed", Integer.valueOf(keyCode));
    }

    static void release(int keyCode) throws Exception {
        Host.call(Host.get("Resources", "canvas"), "keyReleased", Integer.valueOf(keyCode));
    }

    // Holds the key for that many frames.
    static void hold(int keyCode, int count) throws Exception {
        press(keyCode);
        frames(count);
        release(keyCode);
    }

    // The actor of the level with that id (params[0]).
    static Object actor(int id) throws Exception {
        return Host.call("GameCanvas", "findById", Integer.valueOf(id));
    }

    // Loads the level and hands the game to the hero with that id, as script event 1016 does
    // (event 2001), unless it has it already.
    static Object takeOver(int level, int id) throws Exception {
        level(level);
        // The hero may already hold the game, and then event 2001 is not sent again.
        if (actor(id) != hero()) {
            Host.call(actor(id), "dispatch", Integer.valueOf(2001));
            // Two frames for the handover to take effect before it is checked.
            frames(2);
        }
        assertTrue("takes over", actor(id) == hero());
        return hero();
    }

    static boolean removed(Object actor) throws Exception {
        // Direction flag 1048576 (1 << 20) marks an actor that has been removed.
        return ((Boolean) Host.call(actor, "hasDirectionFlag", Integer.valueOf(1048576))).booleanValue();
    }

    // Lets up to `frames` frames run until the actor is removed.
    static boolean removedWithin(Object actor, int frames) throws Exception {
        for (int i = 0; i < frames && !removed(actor); i++) {
            frames(1);
        }
        return removed(actor);
    }

    static int health(Object hero) throws Exception {
        return ((Integer) Host.call(hero, "readCounter9")).intValue();
    }

    static boolean facingLeft(Object actor) throws Exception {
        // Direction bit 1 set means the actor faces left.
        return (get(actor, "direction") & 1) != 0;
    }

    // The actors of that kind in the level that are not removed.
    static int count(int kind) throws Exception {
        int n = 0;
        for (Object a = ((Object[]) Host.get("GameCanvas", "actorList"))[0]; a != null; a = Host.get(a, "nextSprite")) {
            if (get(a, "kind") == kind && !removed(a)) {
                n++;
            }
        }
        return n;
    }

    interface Check {
        boolean holds(Object hero) throws Exception;
    }

    // Waits at most `frames` frames for the hero (whoever it is then) to meet the check.
    static Object until(String what, int frames, Check check) throws Exception {
        // `<=` gives frames + 1 checks, so the state after the last frame counts too. The hero is
        // read again each pass because it can change hands.
        for (int i = 0; i <= frames; i++) {
            Object hero = hero();
            if (check.holds(hero)) {
                return hero;
            }
            frames(1);
        }
        Object hero = hero();
        fail(what + ": kind " + get(hero, "kind") + " in " + get(hero, "flags2") + "/"
                + get(hero, "phase") + " at " + get(hero, "posX") + ", " + get(hero, "posY"));
        // Not reached, because fail throws.
        return null;
    }

    static boolean in(Object hero, int flags2, int phase) throws Exception {
        return get(hero, "flags2") == flags2 && get(hero, "phase") == phase;
    }

    static void setStatic(String type, String name, Object value) throws Exception {
        // The class is loaded through Host.loader, the game's loader, so the field set is the one
        // the running game reads.
        java.lang.reflect.Field field = Host.loader.loadClass(type).getDeclaredField(name);
        // Lets private static fields be set.
        field.setAccessible(true);
        field.set(null, value);
    }
}
