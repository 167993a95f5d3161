import javax.microedition.lcdui.Graphics;

/*
 * Piece: the line segments of the level's ground when it is made of segments (Resources.hasSegmentGround),
 * which the heroes walk, slide and hang on and land on. A level builds them from its actors:
 * each kind 2 node makes the segment from itself to the node it links to (create), and each
 * kind 1 actor makes a chain head (allocate) and attaches the nodes' segments to it and to each
 * other in link order. A chain closes when its last node links back to the kind 1 actor:
 * the last segment is then attached to the head. Pieces live in one pool and an actor keeps its
 * piece by handle (counters[0]); handle 0 is no piece. The pool is emptied on every level load
 * (GameCanvas.resetAll).
 *
 * Angles are the engine's (Resources): 0 points right, ANGLE_QUARTER down. A segment's angle runs
 * from its first end point to its second, so ground drawn from left to right has angle 0 and is
 * stood on from above. Its normal (getCenter) is a quarter turn less: up for such ground.
 */
final class Piece {
    // The pool; slot 0 stays empty so that handle 0 means no piece.
    private static Piece[] pool = new Piece[64];
    private static int count = 1;

    // Placeholder art: the segments of each draw layer are lines in one colour.
    private static final int[] LAYER_COLORS = {0xE0F0FF, 0x80C0FF, 0xFFE080, 0xC0FFC0};

    // The end points, in pixels; a chain head has none.
    private int x1;
    private int y1;
    private int x2;
    private int y2;
    private boolean segment;
    // The flags the level gave the actor that made it (its param): the hero's code tests them
    // (segmentHasFlag) and the chain's draw starts a new layer at flag 1024.
    private int flags;
    private boolean flipped;
    // The angle from the first end point to the second, the normal and the length in pixels.
    private int angle;
    private int normal;
    private int length;
    // The chain: next and previous piece as attach linked them, and the place in the chain
    // (0 for the first segment after the head).
    private Piece next;
    private Piece prev;
    private int index;

    // A chain head with these flags, without end points; its handle. Kind 1 actors.
    static int allocate(int flags) {
        Piece piece = new Piece();
        piece.flags = flags;
        return add(piece);
    }

    // The segment from (x1, y1) to (x2, y2) with these flags; its handle. flipped is what
    // isFlipped reports (the level's kind 2 nodes give false).
    static int create(int x1, int y1, int x2, int y2, int flags, boolean flipped) {
        Piece piece = new Piece();
        piece.segment = true;
        piece.x1 = x1;
        piece.y1 = y1;
        piece.x2 = x2;
        piece.y2 = y2;
        piece.flags = flags;
        piece.flipped = flipped;
        int dx = x2 - x1;
        int dy = y2 - y1;
        piece.angle = GameCanvas.angleOf(dx, dy);
        piece.normal = (piece.angle + Resources.THREE_QUARTER_TURN) % Resources.turnUnits;
        piece.length = Resources.sqrt(dx * dx + dy * dy);
        return add(piece);
    }

    private static int add(Piece piece) {
        if (count == pool.length) {
            Piece[] grown = new Piece[count * 2];
            System.arraycopy(pool, 0, grown, 0, count);
            pool = grown;
        }
        pool[count] = piece;
        return count++;
    }

    // The piece of a handle; null for handle 0.
    static Piece getPiece(int handle) {
        return pool[handle];
    }

    // Empties the pool for a new level.
    static void clearAll() {
        for (int i = 0; i < count; i++) {
            pool[i] = null;
        }
        count = 1;
    }

    // Makes other the piece that follows this one in its chain.
    void attach(Piece other) {
        next = other;
        other.prev = this;
        if (other.segment) {
            other.index = segment ? index + 1 : 0;
        }
    }

    // True once this piece leads on to another: the kind 1 actor's walk has come round to a piece
    // it already attached.
    boolean hasNext() {
        return next != null;
    }

    // The next segment of the chain, or null at its end; a closed chain also ends here at its
    // last segment, so that walking it with next() stops.
    Piece next() {
        if (next == null || !next.segment) {
            return null;
        }
        return next;
    }

    // The segments before and after this one for a move along the chain: a closed chain goes
    // on round its head.
    private Piece following() {
        if (next != null && !next.segment) {
            return next.next;
        }
        return next;
    }

    private Piece previous() {
        if (prev != null && !prev.segment) {
            return prev.prev;
        }
        return prev;
    }

    // Any of the bits of mask is set in the flags.
    boolean hasParamFlag(int mask) {
        return (flags & mask) != 0;
    }

    boolean isFlipped() {
        return flipped;
    }

    // The segment's angle, 0 to turnUnits.
    int getAngle() {
        return angle;
    }

    // The normal: the direction a mover leaves the segment by, on the side it stands on. The
    // landing tests ignore a segment the mover moves along this way.
    int getCenter() {
        return normal;
    }

    // Ground a walker keeps to: within 70 degrees of angle 0 (as GameCanvas.isFloorPiece).
    private boolean isWalkable() {
        return angle < 70 * Resources.turnUnits / 360 || angle > 290 * Resources.turnUnits / 360;
    }

    /**
     * Moves the point (fx, fy), 8.8 fixed and on this segment, by distance (8.8, not negative)
     * along the chain: towards the second end point, or the first when backwards is set. Returns
     * the segment where the point ends, with the point in out[0] and out[1] (8.8) and in out[2]
     * the result code that the hero's code (updatePlayerPhysics) reads:
     *   0  the point stayed on this segment;
     *   3  it went on to a following segment, 4 back to a previous one;
     *   2  it stopped at a joint where the chain rises steeply from walkable ground (a wall);
     *   5  it left the chain: at an open end, or where the chain falls steeply from walkable
     *      ground (the edge of a drop); the point is the end it left by.
     * Codes 1, 6 and 7, which the hero's code also handles, are never given: nothing tells when.
     */
    Piece computeMove(int fx, int fy, int distance, int[] out, boolean backwards) {
        Piece piece = this;
        int code = 0;
        // The point's place along the segment from its first end point, 8.8.
        int at = (int) (((long) (fx - (x1 << 8)) * (x2 - x1) + (long) (fy - (y1 << 8)) * (y2 - y1)) / length);
        at = Math.max(0, Math.min(at, length << 8));
        while (true) {
            int end = piece.length << 8;
            if (backwards ? at - distance >= 0 : at + distance <= end) {
                at += backwards ? -distance : distance;
                break;
            }
            distance -= backwards ? at : end - at;
            at = backwards ? 0 : end;
            Piece to = backwards ? piece.previous() : piece.following();
            if (to == null) {
                code = 5;
                break;
            }
            if (piece.isWalkable() && !to.isWalkable()) {
                // Which way the chain goes on from here, in the direction of the move.
                int onward = backwards ? to.angle + Resources.ANGLE_HALF : to.angle;
                code = Resources.sin(onward) > 0 ? 5 : 2;
                break;
            }
            piece = to;
            at = backwards ? piece.length << 8 : 0;
            code = backwards ? 4 : 3;
        }
        out[0] = (piece.x1 << 8) + (int) ((long) (piece.x2 - piece.x1) * at / piece.length);
        out[1] = (piece.y1 << 8) + (int) ((long) (piece.y2 - piece.y1) * at / piece.length);
        out[2] = code;
        return piece;
    }

    // The queries below search this piece and the segments after it (a chain, from its head).
    // On a find they leave the contact point in Resources.hitX and hitY and the segment's place
    // in its chain in GameCanvas.hitPieceIndex; otherwise they return null.

    /**
     * The segment crossing the vertical line under actor: at its posX, from `above` pixels over its
     * posY to `below` pixels under it. The nearest to the actor's position wins.
     */
    Piece findItemIn(GameCanvas actor, int above, int below) {
        Piece best = null;
        int bestDistance = Integer.MAX_VALUE;
        int bestY = 0;
        for (Piece piece = this; piece != null; piece = piece.next()) {
            if (piece.segment && Resources.sweep(actor.posX, actor.posY - above, actor.posX, actor.posY + below,
                    piece.x1, piece.y1, piece.x2, piece.y2) != 0
                    && Math.abs(Resources.hitY - actor.posY) < bestDistance) {
                bestDistance = Math.abs(Resources.hitY - actor.posY);
                best = piece;
                bestY = Resources.hitY;
            }
        }
        return found(best, actor.posX, bestY);
    }

    /**
     * The segment crossed by the path from (x1, y1), where the mover is, back to (x2, y2), where
     * it was when the frame began; the crossing nearest to (x2, y2), the first one on its way,
     * wins. holder tells that the mover's last segment (GameCanvas.previousSegment) is in this chain:
     * it stood here at (x2, y2), so touching the chain there is leaving it, not landing.
     */
    Piece findItemOnPath(int x1, int y1, int x2, int y2, boolean holder) {
        Piece best = null;
        long bestDistance = Long.MAX_VALUE;
        int bestX = 0;
        int bestY = 0;
        for (Piece piece = this; piece != null; piece = piece.next()) {
            if (!piece.segment || Resources.sweep(x1, y1, x2, y2, piece.x1, piece.y1, piece.x2, piece.y2) == 0) {
                continue;
            }
            int dx = Resources.hitX - x2;
            int dy = Resources.hitY - y2;
            if (holder && Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
                continue;
            }
            long distance = (long) dx * dx + (long) dy * dy;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = piece;
                bestX = Resources.hitX;
                bestY = Resources.hitY;
            }
        }
        return found(best, bestX, bestY);
    }

    /**
     * The segment touching the box (left, top, right, bottom); the contact point is the point of
     * the segment nearest to the box's centre, and the segment with the nearest one wins.
     */
    Piece pieceAt(int[] box) {
        int cx = box[0] + box[2] >> 1;
        int cy = box[1] + box[3] >> 1;
        Piece best = null;
        long bestDistance = Long.MAX_VALUE;
        int bestX = 0;
        int bestY = 0;
        for (Piece piece = this; piece != null; piece = piece.next()) {
            if (!piece.segment || !piece.touches(box)) {
                continue;
            }
            // The point of the segment nearest to the centre: the centre projected on it.
            int dx = piece.x2 - piece.x1;
            int dy = piece.y2 - piece.y1;
            long t = (long) (cx - piece.x1) * dx + (long) (cy - piece.y1) * dy;
            long squared = (long) dx * dx + (long) dy * dy;
            t = Math.max(0, Math.min(t, squared));
            int px = piece.x1 + (int) (dx * t / squared);
            int py = piece.y1 + (int) (dy * t / squared);
            long distance = (long) (px - cx) * (px - cx) + (long) (py - cy) * (py - cy);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = piece;
                bestX = px;
                bestY = py;
            }
        }
        return found(best, bestX, bestY);
    }

    // An end point inside the box, or a crossing with one of its sides.
    private boolean touches(int[] box) {
        if (x1 >= box[0] && x1 <= box[2] && y1 >= box[1] && y1 <= box[3]) {
            return true;
        }
        return Resources.sweep(x1, y1, x2, y2, box[0], box[1], box[2], box[1]) != 0
                || Resources.sweep(x1, y1, x2, y2, box[2], box[1], box[2], box[3]) != 0
                || Resources.sweep(x1, y1, x2, y2, box[0], box[3], box[2], box[3]) != 0
                || Resources.sweep(x1, y1, x2, y2, box[0], box[1], box[0], box[3]) != 0;
    }

    // Leaves a find's contact point and place in the engine's registers (the searches' sweeps
    // have overwritten the point).
    private static Piece found(Piece piece, int x, int y) {
        if (piece != null) {
            Resources.hitX = x;
            Resources.hitY = y;
            GameCanvas.hitPieceIndex = piece.index;
        }
        return piece;
    }

    // Draws the segment in draw layer `layer` of its chain, the view's top left at world point
    // (offsetX, offsetY). The art is missing: a line in the layer's colour.
    void draw(Graphics g, int offsetX, int offsetY, int layer) {
        g.setColor(LAYER_COLORS[layer % LAYER_COLORS.length]);
        g.drawLine(x1 - offsetX, y1 - offsetY, x2 - offsetX, y2 - offsetY);
    }
}
