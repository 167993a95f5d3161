import java.util.Vector;

/*
 * Effects: the level's scripted sequences. A script posts events to actors at set times after it
 * starts; what it posts are the script events (1000 and up) and messages that the actors'
 * handleEvent answers, as a kind 6 trigger posts its one event. Kind 5 triggers, the actors with
 * param flag 4 that the hero touches (handleInput), the boss (kind 73) and the set piece (kind 74)
 * start them (trigger).
 *
 * Scripts ship in the level file (/level<N>.txt), in two statements beside the engine's (which
 * skips them):
 *
 *   script <id> [<x> <y>]       starts script <id>; the point, when given, is where a kind 5
 *                               trigger walks the hero before it starts the script (locate)
 *   post <ms> <actor> <event> <first> <second> <third>
 *                               a step of the script above: <ms> after the script starts,
 *                               actor <actor> (by id; 0 for the hero) gets event <event> with
 *                               the three values
 *   post <ms> -4 <subtype> <setting> <x> 0
 *                               a step that starts a screen effect (kind -4, GameCanvas's
 *                               dispatchAction): its subtype, its setting (phase: a length, the
 *                               packed fade times of subtype 3, the bar height of 12, the
 *                               packed view of 16) and its x (subtype 12 lasts with script <x>)
 *   post <ms> -4 <event> <first> <second> <third>
 *                               with an event from 1000: the effect this script started last
 *                               gets it (1010 closes the picture-in-picture panel, subtype 16)
 *
 * The posts of a script come in file order; a post goes out in the first frame at or after its
 * time. The engine reads the scripts with each level load (load) and runs them once a frame
 * (update).
 */
final class Effects {
    // The level's scripts.
    private static Vector scripts = new Vector();

    // What GameCanvas leaves here and nothing reads: GameCanvas.resetState clears stateBuffer to
    // -1 with the hero's other state, and script event 1041 keeps in heroAnim the animation
    // it has the hero play.
    static int stateBuffer = -1;
    static int heroAnim;

    private final int id;
    // The point locate gives, if the script has one.
    private final boolean located;
    private final int x;
    private final int y;
    // The posts, six ints each: time, actor, event, first, second, third.
    private int[] posts = new int[0];
    private int postCount;

    // Running: milliseconds since the start and the next post.
    private boolean running;
    private int elapsed;
    private int nextPost;
    // The screen effect this script started last.
    private GameCanvas effect;

    private Effects(int id, boolean located, int x, int y) {
        this.id = id;
        this.located = located;
        this.x = x;
        this.y = y;
    }

    // Reads the scripts of a level file's text, in place of the last level's.
    static void load(String text) {
        scripts = new Vector();
        Effects script = null;
        Vector lines = Resources.lines(text);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (line.startsWith("script ")) {
                int[] n = Resources.numbers(line);
                script = n.length >= 3 ? new Effects(n[0], true, n[1], n[2]) : new Effects(n[0], false, 0, 0);
                scripts.addElement(script);
            } else if (line.startsWith("post ")) {
                script.addPost(Resources.numbers(line));
            }
        }
    }

    private void addPost(int[] post) {
        if (postCount * 6 == posts.length) {
            int[] grown = new int[posts.length * 2 + 6];
            System.arraycopy(posts, 0, grown, 0, posts.length);
            posts = grown;
        }
        System.arraycopy(post, 0, posts, postCount * 6, 6);
        postCount++;
    }

    // The level's script with this id, null if it has none.
    static Effects forId(int id) {
        for (int i = 0; i < scripts.size(); i++) {
            Effects script = (Effects) scripts.elementAt(i);
            if (script.id == id) {
                return script;
            }
        }
        return null;
    }

    // Starts script id from its first post, again if it runs. arg is what the starter hands on:
    // a kind 5 trigger its param flags, the boss and the set piece 6, handleInput's actors 0; no
    // step needs it.
    static void trigger(int id, int arg) {
        Effects script = forId(id);
        script.running = true;
        script.elapsed = 0;
        script.nextPost = 0;
    }

    // True while any script runs.
    static boolean isActive() {
        for (int i = 0; i < scripts.size(); i++) {
            if (((Effects) scripts.elementAt(i)).running) {
                return true;
            }
        }
        return false;
    }

    // Once a frame, after the actors' update: every running script posts what is due and ends
    // after its last post.
    static void update() {
        for (int i = 0; i < scripts.size(); i++) {
            Effects script = (Effects) scripts.elementAt(i);
            if (script.running) {
                script.run();
            }
        }
    }

    private void run() {
        while (running && nextPost < postCount && posts[nextPost * 6] <= elapsed) {
            int at = nextPost * 6;
            nextPost++;
            if (posts[at + 1] == -4) {
                if (posts[at + 2] < 1000) {
                    effect = GameCanvas.createSpriteAt(-4, posts[at + 4], 0);
                    effect.enterState(posts[at + 2], posts[at + 3]);
                    effect.dispatchAction(-1, -1, -1);
                } else if (effect != null) {
                    effect.handleEvent(posts[at + 2], posts[at + 3], posts[at + 4], posts[at + 5], effect);
                }
                continue;
            }
            GameCanvas actor = posts[at + 1] == 0 ? GameCanvas.player : GameCanvas.findById(posts[at + 1]);
            // An actor that has gone gets nothing.
            if (actor != null) {
                actor.handleEvent(posts[at + 2], posts[at + 3], posts[at + 4], posts[at + 5], actor);
            }
        }
        if (running && nextPost == postCount) {
            running = false;
        }
        elapsed += Resources.frameMs;
    }

    // True while the script runs, from its start to its last post. The letterbox bars (kind -4,
    // subtype 12) stay while it is true and are started by the script they name.
    boolean isRunning() {
        return running;
    }

    // The script's point in out[0] and out[1], and out; null when it has none.
    int[] locate(int[] out) {
        if (!located) {
            return null;
        }
        out[0] = x;
        out[1] = y;
        return out;
    }
}
