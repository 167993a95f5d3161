import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

/*
 * A sprite: the frames of one piece of the game's art (an actor, the effects, the HUD, the tiles,
 * a backdrop), grouped into animations. Resources.spriteTable holds one for each index the game
 * uses; an actor plays one through its Renderer.
 *
 * The art is missing, so every frame is a blank placeholder: a plain filled box, drawn where the
 * real frame would be. The boxes, the frame counts and the collision rects come from the plain
 * data file /sprites.txt (src/main/resources), read by load; its format is described there.
 *
 * Frames are numbered across the whole sprite, animation after animation: getFrameId(a, i) is
 * frame i of animation a. Boxes and rects are in pixels from the anchor, the point a frame is
 * drawn at (an actor's position). Transforms are bits, as an actor's low three direction bits:
 * 1 mirrors left to right, 2 flips top to bottom, 4 first turns the frame a quarter clockwise.
 */
final class Sprite {
    // Scratch pixels, 20 columns by the screen's height: the fading screen-edge strips of the
    // screen effect (kind -4, subtype 6) are built here before they become an image.
    static int[] pixelBuffer = new int[20 * ScreenConfig.screenHeight];

    // An animation's box: its frames' box (x, y of the top left from the anchor, width, height),
    // the offset the frames are drawn at and the frame flags.
    private static final int X = 0;
    private static final int Y = 1;
    private static final int WIDTH = 2;
    private static final int HEIGHT = 3;
    private static final int OFFSET_X = 4;
    private static final int OFFSET_Y = 5;
    private static final int FLAGS = 6;
    // The box of "no frame": of an animation of -1 (a renderer that plays nothing), and of a frame
    // before the first (initEnteredState steps a renderer back from frame 0).
    private static final int[] NO_FRAME = new int[7];

    // Edges of the frame drawn last, and getBounds' answer when it gets no array.
    private static final int[] edges = new int[4];
    private static final int[] boundsBuffer = new int[4];

    // Per animation: its first frame, its frame count, its box (animations may share one) and its
    // collision rects, records of {first frame, last frame, x, y, width, height} (null for none).
    private int[] first;
    private int[] frames;
    private int[][] boxes;
    private int[][] rects;
    // The frames of all the animations.
    private int total;
    // The box colour of each palette, and the palette drawn with (setPalette).
    private int[] colors;
    private int palette;
    // Per palette and frame, the frame as an image (getImage), made when first asked for.
    private Image[][] images;

    /**
     * Every animation starts with the same frame count and shares one box array. The first stays
     * all zero until load numbers the frames.
     */
    private Sprite(int animations, int frameCount, int[] box, int[] colors) {
        first = new int[animations];
        frames = new int[animations];
        boxes = new int[animations][];
        rects = new int[animations][];
        for (int a = 0; a < animations; a++) {
            frames[a] = frameCount;
            boxes[a] = box;
        }
        this.colors = colors;
    }

    // The frames of animation anim (kind 506 takes the backdrop's frame from the tick count
    // modulo it).
    int frameCount(int anim) {
        return frames[anim];
    }

    // The number across the sprite of frame `frame` of animation anim; -1 (no frame) for
    // animation -1.
    int getFrameId(int anim, int frame) {
        if (anim < 0) {
            return -1;
        }
        // There is no range check: the id is first[anim] + frame whatever frame is. Only an id
        // outside 0 to total - 1 comes out as no frame.
        return first[anim] + frame;
    }

    // The animation frame id belongs to, -1 for none.
    private int animOf(int id) {
        // An id past the last frame, or -1 from getFrameId, has no animation. boxOf then gives
        // NO_FRAME, a box of 0 by 0 at the anchor.
        if (id < 0 || id >= total) {
            return -1;
        }
        // The last animation starting at or before id; empty animations share their start with
        // the next one, so this is the one that holds the frame.
        int low = 0;
        int high = first.length - 1;
        while (low < high) {
            // The middle is rounded up, so low = middle always moves and the loop ends. With low 2
            // and high 3 it tries 3, not 2.
            int middle = (low + high + 1) >> 1;
            if (first[middle] <= id) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        return low;
    }

    private int[] boxOf(int id) {
        int anim = animOf(id);
        return anim < 0 ? NO_FRAME : boxes[anim];
    }

    // The width and height of frame id.
    int getWidth(int id) {
        return boxOf(id)[WIDTH];
    }

    int getHeight(int id) {
        return boxOf(id)[HEIGHT];
    }

    // The offset frame `frame` of animation anim is drawn at. Its collision rects are shifted by
    // it (computeRotatedBounds), and an actor leaving a climb moves by it (applySpriteOffset).
    int getOffsetX(int anim, int frame) {
        return boxOf(getFrameId(anim, frame))[OFFSET_X];
    }

    int getOffsetY(int anim, int frame) {
        return boxOf(getFrameId(anim, frame))[OFFSET_Y];
    }

    // The flags of frame `frame` of animation anim: 4 when it is drawn turned a quarter
    // (computeRotatedBounds turns its collision rects then), 1 and 2 when mirrored and flipped.
    int getFrameFlags(int anim, int frame) {
        return boxOf(getFrameId(anim, frame))[FLAGS];
    }

    // The number of collision rects of frame id. Rect 0 is the body (GameCanvas.getBounds takes it
    // instead of the whole frame); rect 1 the part that hits (GameCanvas.sharedFrameBox(1)).
    int getRectCount(int id) {
        int count = 0;
        // This asks for rect 0, 1, 2 and so on until there is none, and each step rescans the list
        // from its start.
        while (rectAt(id, count) >= 0) {
            count++;
        }
        return count;
    }

    // Collision rect `index` of frame `frame` of animation anim into rect[0..3] as x, y, width,
    // height from the anchor, untransformed (computeRotatedBounds turns and mirrors it, and adds
    // the frame's offset). The index must be below getRectCount. The last two arguments (0 and
    // false at the one call) are not needed.
    void getCollisionRect(int anim, int frame, int index, int[] rect, int unused, boolean unusedFlag) {
        int id = getFrameId(anim, frame);
        int[] list = rects[animOf(id)];
        int at = rectAt(id, index);
        rect[0] = list[at + 2];
        rect[1] = list[at + 3];
        rect[2] = list[at + 4];
        rect[3] = list[at + 5];
    }

    // Where rect `index` of frame id starts in its animation's rect list, -1 when the frame has no
    // such rect.
    private int rectAt(int id, int index) {
        int anim = animOf(id);
        if (anim < 0 || rects[anim] == null) {
            return -1;
        }
        int frame = id - first[anim];
        int[] list = rects[anim];
        for (int i = 0; i < list.length; i += 6) {
            // Index is counted down only on records that cover this frame, so records for other
            // frames in the same list are passed over.
            if (frame >= list[i] && frame <= list[i + 1] && index-- == 0) {
                return i;
            }
        }
        return -1;
    }

    // The edges (left, top, right, bottom) of frame id's box from the anchor, drawn with
    // `transform` and the frame's own flags, into rect.
    private void frameEdges(int id, int transform, int[] rect) {
        int[] box = boxOf(id);
        // The frame's own flags combine with the requested transform by xor, so a frame flagged
        // mirrored and drawn mirrored comes out unmirrored.
        transform ^= box[FLAGS];
        int left = box[X];
        int top = box[Y];
        int right = left + box[WIDTH];
        int bottom = top + box[HEIGHT];
        // The turn comes before the mirror and flip. A box at (-5, -10), 10 by 20, has edges (-5,
        // -10, 5, 10), and turned they become (-10, -5, 10, 5).
        if ((transform & 4) != 0) {
            // A quarter turn clockwise: (l, t, r, b) becomes (-b, l, -t, r), as in
            // computeRotatedBounds.
            int oldLeft = left;
            int oldTop = top;
            left = -bottom;
            top = oldLeft;
            bottom = right;
            right = -oldTop;
        }
        // The offset is mirrored and flipped with the frame, not turned.
        int offsetX = box[OFFSET_X];
        int offsetY = box[OFFSET_Y];
        // Mirroring negates and swaps the edges: a box from x 2 to 8 becomes -8 to -2, and the
        // offset's sign changes with it.
        if ((transform & 1) != 0) {
            int oldLeft = left;
            left = -right;
            right = -oldLeft;
            offsetX = -offsetX;
        }
        if ((transform & 2) != 0) {
            int oldTop = top;
            top = -bottom;
            bottom = -oldTop;
            offsetY = -offsetY;
        }
        rect[0] = left + offsetX;
        rect[1] = top + offsetY;
        rect[2] = right + offsetX;
        rect[3] = bottom + offsetY;
    }

    // The whole-frame bounds of frame `frame` of animation anim, drawn at (x, y) with
    // `transform`: left, top, right, bottom into rect.
    void getFrameBounds(int[] rect, int anim, int frame, int x, int y, int transform) {
        frameEdges(getFrameId(anim, frame), transform, rect);
        rect[0] += x;
        rect[1] += y;
        rect[2] += x;
        rect[3] += y;
    }

    // The whole-frame bounds of frame id, drawn with `transform`, from the anchor: left, top,
    // right, bottom into rect, or with rect null into an array shared by all sprites, good until
    // the next call. The last argument is -1 at both calls (the whole frame, as code -1 in
    // computeRotatedBounds) and is not needed.
    int[] getBounds(int id, int[] rect, int transform, int unused) {
        if (rect == null) {
            rect = boundsBuffer;
        }
        frameEdges(id, transform, rect);
        return rect;
    }

    // Draws frame `frame` of animation anim with its anchor at screen point (x, y), with
    // `transform`, in the palette setPalette chose; g's colour is kept. The draw effects on in
    // Resources apply: 13 scales the frame about its anchor by its value in percent, 12 draws it
    // translucent, its value the alpha (handleDefault: 96 for the pickups already taken). The last
    // two arguments (0 at every call) are not needed.
    void draw(Graphics g, int anim, int frame, int x, int y, int transform, int unused, int unused2) {
        int[] rect = edges;
        frameEdges(getFrameId(anim, frame), transform, rect);
        if ((Resources.effectMask & 1 << 13) != 0) {
            int scale = Resources.effectParams[13][1];
            for (int i = 0; i < 4; i++) {
                // The scale is a percent. At 150 a left edge of -10 becomes -15, and integer
                // division truncates toward zero, so odd edges shrink toward the anchor.
                rect[i] = rect[i] * scale / 100;
            }
        }
        int color = g.getColor();
        if ((Resources.effectMask & 1 << 12) != 0) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            // The alpha goes in the top byte, as in 96 << 24 | colour. The colours come from the
            // file as plain hex RGB, so they carry no alpha bits of their own.
            dg.setARGBColor(Resources.effectParams[12][1] << 24 | colors[palette]);
            g.fillRect(x + rect[0], y + rect[1], rect[2] - rect[0], rect[3] - rect[1]);
            // This puts g back to the colour read before, opaque, and returns early so the opaque
            // fill below is not drawn too.
            dg.setARGBColor(0xFF000000 | color);
            return;
        }
        g.setColor(colors[palette]);
        g.fillRect(x + rect[0], y + rect[1], rect[2] - rect[0], rect[3] - rect[1]);
        g.setColor(color);
    }

    // The pixels of frame id in the palette given, opaque ARGB row by row, into buffer, which is
    // returned; scaled like draw while effect 13 is on (the water effect, kind 22, reads them at
    // its own scaled width and height). The last two arguments (2 and 0 at the one call) are not
    // needed.
    int[] getPixels(int id, int palette, int[] buffer, int unused, int unused2) {
        int width = getWidth(id);
        int height = getHeight(id);
        if ((Resources.effectMask & 1 << 13) != 0) {
            width = width * Resources.effectParams[13][1] / 100;
            height = height * Resources.effectParams[13][1] / 100;
        }
        int pixel = 0xFF000000 | colors[palette];
        // Only the first width * height entries are filled, so buffer must hold at least that many
        // ints, and the entries after them keep what they had.
        for (int i = width * height - 1; i >= 0; i--) {
            buffer[i] = pixel;
        }
        return buffer;
    }

    // Frame id in the palette given as an image, null for a frame with no box (tile 0 of the
    // tile sprite, an empty cell). The water effect copies the tiles under the hero from it.
    Image getImage(int id, int palette) {
        int width = getWidth(id);
        int height = getHeight(id);
        // A zero-size frame gets no image, so Image.createImage never receives a width or height
        // of 0, which it rejects.
        if (width == 0 || height == 0) {
            return null;
        }
        // The cache is made when first needed: one row per palette, each indexed by frame id below
        // total. Ids outside that range have no box and returned null above.
        if (images == null) {
            images = new Image[colors.length][];
        }
        if (images[palette] == null) {
            // Images are cached per palette, so a palette switched by setPalette does not reuse
            // the other palette's images.
            images[palette] = new Image[total];
        }
        Image image = images[palette][id];
        if (image == null) {
            image = Image.createImage(width, height);
            Graphics g = image.getGraphics();
            g.setColor(colors[palette]);
            g.fillRect(0, 0, width, height);
            images[palette][id] = image;
        }
        return image;
    }

    // Chooses the palette the sprite is drawn in from now on: level 6 draws sprites 46 and 57 in
    // palette 1 (setup). The sprite is shared, so every actor drawing it changes.
    void setPalette(int palette) {
        this.palette = palette;
    }

    /*
     * The sprite file, read once into Resources.spriteTable. One statement a line, words separated
     * by spaces; blank lines and lines starting with '#' are skipped. Colours are RGB in hex, the
     * other numbers decimal.
     *
     *   sprites <count> <animations> <frames> <x> <y> <width> <height> <colour> <colour>
     *          first: the table holds count sprites (0 to count - 1), each of <animations>
     *          animations of <frames> frames; every frame is a box of width by height whose top
     *          left is (x, y) from the anchor, filled in the colour of palette 0 (or 1, setPalette)
     *   sprite <n> <x> <y> <width> <height> <colour> <colour>
     *          sprite n: the box of all its frames, and its palettes' colours; before the
     *          sprite's anim lines, which it would undo
     *   anim <n> <a> <frames> [<x> <y> <width> <height> [<offset x> <offset y> [<flags>]]]
     *          animation a of sprite n: its frame count and, when given, its frames' box, the
     *          offset they are drawn at (readCounter5) and their flags (getFrameFlags)
     *   rect <n> <a> <first> <last> <x> <y> <width> <height>
     *          a collision rect (x, y from the anchor) in frames first to last of animation a of
     *          sprite n; a frame's rects are numbered in the order they come
     */
    static Sprite[] load(String path) {
        String text = Resources.readText(GameCanvas.openResource(null, path));
        Sprite[] table = null;
        Vector lines = Resources.lines(text);
        for (int next = 0; next < lines.size(); next++) {
            String line = (String) lines.elementAt(next);
            String[] words = words(line);
            String word = words[0];
            if (word.equals("sprites")) {
                // All sprites share this box and colours array until a sprite or anim line gives
                // them their own. The sprites line must come first, as table is null until then.
                int[] box = {number(words[4]), number(words[5]), number(words[6]), number(words[7]), 0, 0, 0};
                int[] colors = {color(words[8]), color(words[9])};
                table = new Sprite[number(words[1])];
                for (int n = 0; n < table.length; n++) {
                    table[n] = new Sprite(number(words[2]), number(words[3]), box, colors);
                }
                continue;
            }
            // For every statement but sprites, words[1] is the sprite number, and a number outside
            // the table throws ArrayIndexOutOfBoundsException.
            Sprite sprite = table[number(words[1])];
            if (word.equals("sprite")) {
                int[] box = {number(words[2]), number(words[3]), number(words[4]), number(words[5]), 0, 0, 0};
                for (int a = 0; a < sprite.boxes.length; a++) {
                    sprite.boxes[a] = box;
                }
                // The sprite gets a fresh array, so its colours no longer follow the one shared
                // from the sprites line.
                sprite.colors = new int[] {color(words[6]), color(words[7])};
            } else if (word.equals("anim")) {
                int anim = number(words[2]);
                sprite.frames[anim] = number(words[3]);
                // Numbers not given stay 0 in the box: an anim line with only x, y, width and
                // height has offset 0 and no flags. At most seven numbers may follow the frame
                // count.
                if (words.length > 4) {
                    int[] box = new int[7];
                    for (int i = 4; i < words.length; i++) {
                        box[i - 4] = number(words[i]);
                    }
                    sprite.boxes[anim] = box;
                }
            } else if (word.equals("rect")) {
                int anim = number(words[2]);
                int[] list = sprite.rects[anim];
                int length = list == null ? 0 : list.length;
                // The list grows by one six-int record per rect line and keeps the file's order,
                // which is the order rectAt counts a frame's rects in.
                int[] grown = new int[length + 6];
                if (list != null) {
                    System.arraycopy(list, 0, grown, 0, length);
                }
                for (int i = 0; i < 6; i++) {
                    grown[length + i] = number(words[3 + i]);
                }
                sprite.rects[anim] = grown;
            }
        }
        // Frame ids run on across the animations, now that their frame counts are known.
        for (int n = 0; n < table.length; n++) {
            Sprite sprite = table[n];
            int id = 0;
            for (int a = 0; a < sprite.frames.length; a++) {
                sprite.first[a] = id;
                id += sprite.frames[a];
            }
            sprite.total = id;
        }
        return table;
    }

    private static String[] words(String line) {
        Vector found = new Vector();
        int wordStart = -1;
        // The loop runs one past the end so the last word is closed without a trailing blank, and
        // runs of spaces or tabs give no empty words.
        for (int i = 0; i <= line.length(); i++) {
            if (i == line.length() || line.charAt(i) == ' ' || line.charAt(i) == '\t') {
                if (wordStart >= 0) {
                    found.addElement(line.substring(wordStart, i));
                    wordStart = -1;
                }
            } else if (wordStart < 0) {
                wordStart = i;
            }
        }
        String[] words = new String[found.size()];
        found.copyInto(words);
        return words;
    }

    private static int number(String word) {
        // Decimal, with a sign allowed: "-5" parses to -5, and anything else throws
        // NumberFormatException.
        return Integer.parseInt(word);
    }

    private static int color(String word) {
        // Hex with no prefix: "FF8000" parses, while "0xFF8000" or "#FF8000" throws
        // NumberFormatException.
        return Integer.parseInt(word, 16);
    }
}
