import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Shared entity type: static fields hold the player, the sprite table and the map scroll, and
 * instance fields hold one entity's state. It also carries the asset loader, which unpacks an
 * RC4-encrypted payload that is checked with SHA-1.
 */
final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {

    static int mapOffsetX;
    static int mapOffsetY;
    public static int globalState;
    static GameCanvas player;
    static GameCanvas secondaryEntity;
    /**
     * Every scan over sprites stops at the first null entry, so live sprites must sit at the front
     * with no gaps.
     */
    private static GameCanvas[] sprites;
    static GameCanvas[] activeEntities;
    private static GameCanvas[][] entityGroups;
    int kind;
    int spriteFlags;
    int posX;
    int posY;
    int nextState;
    int animFrame;
    int velocityX;
    int velocityY;
    int[] counters;
    int[] params;
    private GameCanvas[] targets;
    int[] bounds;
    int phase;
    public int animFrame2;
    public int elapsed2;
    private static int sharedCounter;
    static int[] sharedTable;
    private static boolean active;
    private static boolean blockedRight;
    private static Image backgroundImage;
    public static final int[] valueTable;
    public static final int[] behaviorTypes;
    private static String[] decodedStrings;
    private static byte[] data;
    private long timestamp;
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * Every packed payload must start with this byte; unpack rejects any other value.
     */
    private byte headerTag = 2;
    /**
     * RC4 permutation. Its values are stored as signed bytes and masked with 255 wherever they
     * serve as indices or sums.
     */
    private final byte[] buffer = new byte[256];
    /**
     * RC4 index i. It is kept between rc4Crypt calls so one keystream can span several calls.
     */
    private int frameCounter;
    /**
     * RC4 index j, kept the same way as frameCounter.
     */
    private int frameIndex;
    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    /**
     * Counts the bits already compressed, 512 per full block. Bytes still waiting in blockBuffer
     * are added only in finishHash.
     */
    private long digestBits;
    private int blockLen;
    private byte[] blockBuffer;
    private int[] schedule;
    /**
     * Gate for getTime, openResource and currentScreen. Each returns 0 or null until enableRuntime
     * has raised it to at least 1.
     */
    private static int loadingState;

    /**
     * Runs one event for this entity. It returns 1 when the event is handled, 0 when event 13
     * finds the entity off screen, and -1 for events or behaviours it does not handle. Event -4 is
     * handled before the behaviour lookup and still returns -1.
     */
    private int stepEntity(int event, int data1, int data2) {
        if (event == -4) {
            markFlag(this.kind, 5);
            addOffsetEntry(this.kind, 1, 3);
            setCost(this.kind, 62);
        } else {
            switch (behaviorTypes[this.params[6]]) {
                case 47: {
                    switch (event) {
                        case -1:
                            // There is no break, so -1 resets the counter and then runs everything
                            // -2 does.
                            this.counters[0] = 0;
                        case -2: {
                            if (this.params[7] >= 0) {
                                this.targets[0] = findById(this.params[7]);
                            }
                            // 16777216 is 1 << 24, the same bit value used at 115 and 361.
                            this.setAttribute(16777216);
                            break;
                        }
                        case 0: {
                            switch (this.phase) {
                                case 0: {
                                    if (this.targets[0].targets[0].phase == 1) {
                                        this.moveRow(4);
                                    }
                                    break;
                                }
                                case 1: {
                                    // Waits until the left edge in bounds[0] has passed the right
                                    // edge of the view.
                                    if (this.bounds[0] > mapOffsetX + ScreenConfig.WIDTH) {
                                        this.moveRow(2);
                                    }
                                    break;
                                }
                                case 2: {
                                    if (this.elapsed2 > 2000) {
                                        // 10 << 8 is 2560, so this is the mirror of the velocity
                                        // set at 122.
                                        this.setVelocity(-(10 << 8), 10 << 8);
                                    }
                                    if (this.posX < this.params[1]) {
                                        this.moveRow(0);
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            // counters[0] rises once per pass through phase 1 at 123, so after
                            // three passes this entity is no longer re-added.
                            if (this.counters[0] < 3) {
                                Resources.addEntity(this);
                            }
                            break;
                        }
                        case 3: {
                            switch (this.phase) {
                                case 0: {
                                    player.setFlag(16777216);
                                    this.stopMotion();
                                    this.placeAt(this.params[1], this.params[2]);
                                    break;
                                }
                                case 1: {
                                    this.setFrame(4);
                                    this.setVelocity(2560, -2560);
                                    this.counters[0]++;
                                    break;
                                }
                                case 2: {
                                    this.stopMotion();
                                    // advance() sits inside the loop, so it runs once for each
                                    // kind 73 sprite found, not once overall.
                                    if (this.counters[0] == 3) {
                                        GameCanvas other;
                                        for (int index = 0; index < sprites.length && (other = sprites[index]) != null; index++) {
                                            if (other.kind == 73) {
                                                other.moveRow(13);
                                                other.counters[0] = 3;
                                                other.counters[2] = 1;
                                                if (other.params[6] >= 0) {
                                                    Progress.mark(other.params[6], 6);
                                                }
                                                this.advance();
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 4: {
                                    this.setFrameOrKeep(3, 1);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        case 13: {
                            // Half a tile of margin on each side keeps an entity that is just
                            // leaving the view alive.
                            if (!isWithin(this.pixelX(), mapOffsetX - ScreenConfig.TILE_SIZE / 2, mapOffsetX + ScreenConfig.WIDTH + ScreenConfig.TILE_SIZE / 2)) {
                                return 0;
                            }
                            break;
                        }
                        case 14: {
                            Resources.spriteSheets[19].draw(Resources.graphics, 4, 0, 210, 310, 0, 0, 0);
                            int remaining = 3 - this.counters[0];

                            // Draws three empty slots at x 110, 85 and 60, then one filled slot
                            // per remaining count from the right. For example, counters[0] = 1
                            // leaves 2 remaining, which fills x 110 and 85.
                            for (int slot = 0; slot < 3; ++slot) {
                                Resources.spriteSheets[19].draw(Resources.graphics, 15, 1, 110 - slot * 25, 260, 0, 0, 0);
                            }

                            if (remaining > 0) {
                                // The clip is opened to the full screen only before drawing filled
                                // slots; with nothing remaining it is left unchanged here.
                                Resources.graphics.setClip(0, 0, ScreenConfig.WIDTH, ScreenConfig.HEIGHT);
                                for (int slot = 0; slot < remaining; ++slot) {
                                    Resources.spriteSheets[19].draw(Resources.graphics, 12, 1, 110 - slot * 25, 260, 0, 0, 0);
                                }
                            }
                            break;
                        }
                        default: {
                            return -1;
                        }
                    }
                    return 1;
                }
                case 56: {
                    // params[3] selects the sub-behaviour, and unlisted values fall out to the
                    // final -1.
                    switch (this.params[3]) {
                        case 3:
                        case 4:
                        case 15: {
                            switch (event) {
                                case -2:
                                // Unlike behaviour 47 and sub-type 5, these sub-types do not reset
                                // counters[0] on -1.
                                case -1:
                                    if (this.params[7] >= 0)
                                        this.targets[0] = findById(this.params[7]);
                                    break;
                                case 0:
                                    switch (this.phase) {
                                        case 0:
                                            if (this.params[3] == 3) {
                                                // Only sub-type 3 starts moving, and only once its
                                                // target shows status 1048576 (1 << 20). It then
                                                // advances once it is past the right edge of the
                                                // view.
                                                if (this.targets[0].hasStatus(1048576)) {
                                                    this.velocityX = 0x0a << 8;
                                                }

                                                if (this.posX > mapOffsetX + ScreenConfig.WIDTH) {
                                                    this.advance();
                                                }
                                                return 1;
                                            }
                                            if (this.params[3] == 15) {
                                                if (this.targets[0].hasStatus(1048576)) {
                                                    this.advance();
                                                }
                                                return 1;
                                            }
                                            if (this.params[3] == 4) {
                                                this.resetCursor();
                                                this.updatePosition(true, true);
                                                // Sub-type 4 advances as soon as no tile is found
                                                // under its updated position.
                                                if (this.currentTile() == null) {
                                                    this.advance();
                                                }
                                            }
                                            return 1;
                                        default:
                                            return 1;
                                    }
                                case 3:
                                    break;
                                default:
                                    return -1;
                            }

                            return 1;
                        }
                        case 5: {
                            switch (event) {
                                case -1: {
                                    this.counters[0] = 0;
                                }
                                case -2: {
                                    if (this.params[7] >= 0) {
                                        this.targets[0] = findById(this.params[7]);
                                    }

                                    if (this.params[8] >= 0) {
                                        this.targets[2] = findById(this.params[8]);
                                    }

                                    this.nextState = this.params[9];
                                    break;
                                }
                                case 0: {
                                    switch (this.phase) {
                                        case 1: {
                                            if (this.animFrame2 == 16) {
                                                player.moveTo(0, 0);
                                                this.moveRow(2);
                                            }
                                            break;
                                        }
                                        case 2: {
                                            // Spawns fire on frames 1, 6 and 11. Frame 16 would
                                            // pass the modulo test but is excluded by the bound.
                                            if (this.animFrame2 % 5 == 1 && this.animFrame2 < 15) {
                                                // Nine values in params order. The -1 in the last
                                                // two leaves the spawned sprite with no linked
                                                // targets.
                                                int[] spawnParams = {this.spriteFlags, this.targets[2].posX, this.targets[2].posY, 4, 0, 0, 0, -1, -1};
                                                GameCanvas spawned = newSprite(74, 0, spawnParams, Resources.spriteSheets[56]);
                                                spawned.nextState = this.nextState + 1;
                                                spawned.setSlot(this.targets[2]);
                                                spawned.setAttribute(268435456);
                                                // Only the first spawn is kept in targets[1], and
                                                // the check below watches that one alone.
                                                if (this.animFrame2 == 1) {
                                                    this.targets[1] = spawned;
                                                    Resources.playEffect(37);
                                                }
                                            }
                                            if (this.targets[1].hasStatus(1048576)) {
                                                this.targets[0].moveRow(1);
                                                for (int index = 0; index < sprites.length && sprites[index] != null; ++index) {
                                                    if (sprites[index].kind == 73) {
                                                        sprites[index].dispatch(2021);
                                                    }
                                                }
                                                this.moveRow(0);
                                            }
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }

                                    break;
                                }
                                case 3: {
                                    switch (this.phase) {
                                        case 0: {
                                            // Frames 5 + counters[0] run from 5 to 8, and frame 8
                                            // is held.
                                            if (this.counters[0] == 3) {
                                                this.setFrameOrKeep(5 + this.counters[0], 3);
                                            } else {
                                                this.setFrame(5 + this.counters[0]);
                                            }
                                            break;
                                        }
                                        case 2: {
                                            ++this.counters[0];
                                            break;
                                        }
                                        case 3: {
                                            this.setFrame(24);
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }

                                    break;
                                }
                                default: {
                                    return -1;
                                }
                            }
                            return 1;
                        }
                        case 11: {
                            switch (event) {
                                case -2:
                                case -1: {
                                    this.nextState = this.params[9];
                                    break;
                                }
                                case 0: {
                                    break;
                                }
                                case 3: {
                                    switch (this.phase) {
                                        case 0: {
                                            // In this branch params[3] is 11, so the frames are 11
                                            // and 12.
                                            this.setFrame(this.params[3]);
                                            return 1;
                                        }
                                        case 1: {
                                            this.setFrameOrKeep(this.params[3] + 1, 0);
                                            return 1;
                                        }
                                        default: {
                                            return 1;
                                        }
                                    }
                                }
                                default: {
                                    return -1;
                                }
                            }
                            return 1;
                        }
                        case 16: {
                            switch (event) {
                                case -2:
                                case -1: {
                                    if (this.params[7] >= 0)
                                        this.targets[0] = findById(this.params[7]);
                                    this.nextState = this.params[9];
                                    break;
                                }
                                case 0: {
                                    switch (this.phase) {
                                        case 0: {
                                            // Fires once the player touches this entity while
                                            // blockedRight is set and the player lacks bit 1 <<
                                            // 24. That bit is cleared again at 367 after
                                            // placement.
                                            if (this.hasTarget(player) && blockedRight && !player.hasAttribute(1 << 24)) {
                                                this.trigger();
                                                player.moveTo(196608, 324);
                                                player.setFrame(73);
                                                player.setAttribute(1);
                                                player.placeAt(this.posX, this.posY);
                                                player.clearBit(1 << 24);
                                                obtainSprite(-2, this.posX, this.posY, 18, 0, Resources.spriteSheets[56]);
                                                this.targets[0].moveRow(1);
                                            }
                                            return 1;
                                        }
                                        default: {
                                            return 1;
                                        }
                                    }
                                }
                                case 3: {
                                    break;
                                }
                                default: {
                                    return -1;
                                }
                            }
                            return 1;
                        }
                        case 20: {
                            switch (event) {
                                case -2:
                                case -1: {
                                    if (this.params[7] >= 0) {
                                        this.targets[0] = findById(this.params[7]);
                                    }

                                    this.nextState = this.params[9];
                                    break;
                                }
                                case 0: {
                                    switch (this.phase) {
                                        case 0: {
                                            // All three must hold: adjacency, fillCells returning
                                            // true for the player's cells, and the player in phase
                                            // 3.
                                            if (this.isAdjacentTo(player) && fillCells(this.bounds, player.buildCells(1)) && player.phase == 3) {
                                                this.moveRow(1);
                                            }
                                            break;
                                        }
                                        case 1: {
                                            GameCanvas other;
                                            for (int index = 0; index < sprites.length && (other = sprites[index]) != null; ++index) {
                                                // Only kind 73 sprites in counter state 1 or 4, in
                                                // one of the listed phases and within a tile
                                                // horizontally, are moved to row 25.
                                                if (other.kind == 73 && (other.counters[2] == 1 || other.counters[2] == 4)
                                                        && (other.phase == 14 || other.phase == 15 || other.phase == 16
                                                        || other.phase == 17 || other.phase == 24)
                                                        && isWithin(this.posX - other.posX, -ScreenConfig.TILE_SIZE, ScreenConfig.TILE_SIZE)) {
                                                    other.moveRow(25);
                                                }
                                            }
                                            break;
                                        }
                                        case 2: {
                                            GameCanvas other;
                                            for (int index = 0; index < sprites.length && (other = sprites[index]) != null; ++index) {
                                                if (other.kind == 73) {
                                                    // Any kind 73 sprite out of range sends this entity
                                                    // back to row 0. One in range completes the step
                                                    // only from phase 26.
                                                    if (isWithin(this.posX - other.posX, -ScreenConfig.TILE_SIZE, ScreenConfig.TILE_SIZE)) {
                                                        if (other.phase == 26) {
                                                            other.moveRow(27);
                                                            this.moveRow(0);
                                                        }
                                                    } else {
                                                        this.moveRow(0);
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }

                                    break;
                                }
                                case 3: {
                                    switch (this.phase) {
                                        case 0: {
                                            this.setFrame(20);
                                            break;
                                        }
                                        case 1: {
                                            this.setFrameOrKeep(21, 2);
                                            break;
                                        }
                                        case 2: {
                                            this.setFrame(20);
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }

                                    break;
                                }
                                default: {
                                    return -1;
                                }
                            }
                            return 1;
                        }
                        default:
                            break;
                    }
                    break;
                }
                default:
                    return -1;
            }
        }

        // Reached after event -4 and when a behaviour 56 sub-type is not listed.
        return -1;
    }

    // RC4 key schedule
    private void setKey(byte[] key) {
        // Key bytes wrap with index % key.length, so the key must not be empty. unpack always
        // passes a 20-byte digest.
        for (int index = 0; index < 256; ++index) {
            this.buffer[index] = ((byte) index);
        }

        int swapIndex = 0;
        for (int index = 0; index < 256; ++index) {
            // Signed bytes are fine here, because adding them and masking with 255 gives the same
            // value as unsigned arithmetic modulo 256.
            swapIndex = (swapIndex + this.buffer[index] + key[index % key.length]) & 255;
            byte temp = this.buffer[index];
            this.buffer[index] = this.buffer[swapIndex];
            this.buffer[swapIndex] = temp;
        }

        // A new key restarts the keystream at i = j = 0.
        this.frameCounter = 0;
        this.frameIndex = 0;
    }

    /**
     * Multiplies by 147 and XORs in each byte, walking from the last byte to the first. For
     * example, "A" (65) gives 147 * 147 = 21609, then XOR 65 = 21544. The bytes come from the
     * platform default encoding, so non-ASCII text may hash differently across devices.
     */
    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            int remaining = bytes.length;
            while (remaining > 0) {
                hash = (hash * 147) ^ bytes[--remaining];
            }
        }
        catch (Exception exception) {
        }

        return hash;
    }

    public static long getTime() {
        // Time reads 0 until enableRuntime has run.
        return GameCanvas.loadingState < 1 ? 0 : System.currentTimeMillis();
    }

    public static InputStream openResource(Class owner, String path) {
        if (GameCanvas.loadingState < 1) {
            return null;
        }

        if (owner != null) {
            return owner.getResourceAsStream(path);
        }

        // Class.getResourceAsStream resolves a name without a leading slash relative to the
        // class's package. String lives in java.lang, so the slash makes the path absolute.
        if (!(path.startsWith("/"))) {
            path = "/" + path;
        }

        return "".getClass().getResourceAsStream(path);
    }

    /**
     * Each char becomes (c - 1) XOR its index, with the index wrapping as a char. For example, 'C'
     * (67) at index 2 gives 66 XOR 2 = 64.
     */
    private String decodeString(String encoded) {
        char[] chars = new char[encoded.length()];
        encoded.getChars(0, encoded.length(), chars, 0);
        char mask = ((char) 0);
        for (int index = 0; index < chars.length; ++index) {
            chars[index] = ((char) ((chars[index] - 1) ^ mask++));
        }

        return new String(chars);
    }

    // RC4 keystream applied to a byte range
    private void rc4Crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
        // Works on local copies of i and j and writes them back, so successive calls continue one
        // keystream.
        int x = this.frameCounter;
        int y = this.frameIndex;
        for (int index = 0; index < length; ++index) {
            x = (x + 1) & 255;
            y = (y + this.buffer[x]) & 255;
            byte temp = this.buffer[x];
            this.buffer[x] = this.buffer[y];
            this.buffer[y] = temp;
            // Each output byte is the input XOR S[(S[i] + S[j]) & 255], with the sum of signed
            // bytes masked back into 0..255.
            output[outputOffset + index] = ((byte) (input[inputOffset + index] ^ this.buffer[(this.buffer[x] + this.buffer[y]) & 255]));
        }

        this.frameCounter = x;
        this.frameIndex = y;
    }

    // SHA-1 initial state
    private final void initHash() {
        this.h0 = 0x67452301;
        // h1 and h2 are the standard SHA-1 start words 0xEFCDAB89 and 0x98BADCFE written as signed
        // ints.
        this.h1 = -271733879;
        this.h2 = -1732584194;
        this.h3 = 0x10325476;
        // h4 is set to 0 here and then to its real start value below; only the later store counts.
        this.h4 = 0;
        this.digestBits = 0;
        this.blockLen = 0;
        this.h4 = 0xc3d2e1f0;
        // Fresh buffers are needed because finishHash drops both, so updateHash after a finish
        // needs initHash first.
        this.blockBuffer = new byte[64];
        this.schedule = new int[80];
    }

    private static void writeIntBigEndian(byte[] target, int offset, int value) {
        target[offset] = ((byte) (value >>> 24));
        target[offset + 1] = ((byte) (value >>> 16));
        target[offset + 2] = ((byte) (value >>> 8));
        target[offset + 3] = ((byte) value);
    }

    // SHA-1 compression of one 64-byte block
    private void processBlock(byte[] block, int offset) {
        int round = 0;
        int[] words = this.schedule;
        while (round < 16) {
            // The first byte is not masked, but its sign bits are shifted out by << 24, so the
            // result matches the masked form.
            words[round] = block[offset] << 0x18 | (block[offset + 1] & 0xFF) << 16 | (block[offset + 2] & 0xFF) << 8 | block[offset + 3] & 0xFF;
            ++round;
            offset += 4;
        }

        for (round = 16; round < 80; ++round) {
            int mixed = ((words[round - 3] ^ words[round - 8]) ^ words[round - 14]) ^ words[round - 16];
            // Rotates left by one.
            words[round] = mixed << 1 | mixed >>> 31;
        }

        int a = this.h0;
        int b = this.h1;
        int c = this.h2;
        int d = this.h3;
        int e = this.h4;
        // Four 20-round stages, each with its own mixing function and constant.
        for (round = 0; round < 20; ++round) {
            int next = ((a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[round]) + 0x5a827999;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = next;
        }

        while (round < 40) {
            int next = ((a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round]) + 0x6ed9eba1;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = next;
            ++round;
        }

        while (round < 60) {
            // -1894007588 and -899497514 below are the SHA-1 constants 0x8F1BBCDC and 0xCA62C1D6
            // written as signed ints.
            int next = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[round] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = next;
            ++round;
        }

        while (round < 80) {
            int next = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = next;
            ++round;
        }

        this.h0 += a;
        this.h1 += b;
        this.h2 += c;
        this.h3 += d;
        this.h4 += e;
        // One block is 512 bits.
        this.digestBits += 0x200;
    }

    private final void finishHash(byte[] output, int offset) {
        if (this.blockBuffer != null) {
            int position = this.blockLen;
            // Total message length in bits, counting the partial block. For example, 100 bytes
            // gives one block of 512 bits plus 36 * 8 = 288, for 800 in all.
            long totalBits = this.digestBits + (((long) (position << 3)));
            byte[] block = this.blockBuffer;
            block[position] = ((byte) 128);
            position = position + 1;
            // When there is no room for the 8-byte length after the 0x80 marker, the block is
            // padded out and compressed, and the length goes into one more zero block. For
            // example, blockLen 60 marks byte 60 and pads 61 to 63, then needs a second block.
            // With blockLen 55 the marker lands on byte 55 and the length still fits.
            if (position > 56) {
                while (position < 64) {
                    block[position] = 0;
                    ++position;
                }

                this.processBlock(block, 0);
                position = 0;
            }

            while (position < 56) {
                block[position] = 0;
                ++position;
            }

            GameCanvas.writeIntBigEndian(block, 56, ((int) (totalBits >> 32)));
            GameCanvas.writeIntBigEndian(block, 60, ((int) totalBits));
            this.processBlock(block, 0);
            // Dropping the buffers means later calls only re-emit the same 20-byte result.
            this.blockBuffer = null;
            this.schedule = null;
        }

        GameCanvas.writeIntBigEndian(output, offset, this.h0);
        GameCanvas.writeIntBigEndian(output, offset + 4, this.h1);
        GameCanvas.writeIntBigEndian(output, offset + 8, this.h2);
        GameCanvas.writeIntBigEndian(output, offset + 12, this.h3);
        GameCanvas.writeIntBigEndian(output, offset + 16, this.h4);
    }

    private final byte[] digest() {
        byte[] result = new byte[20];
        this.finishHash(result, 0);
        return result;
    }

    private final void updateHash(byte[] input, int offset, int length) {
        int count;
        // Tops up a partly filled block first. If the input cannot fill it, nothing is compressed
        // and the bytes are only appended below.
        if (this.blockLen > 0) {
            count = 64 - this.blockLen;
            if (length >= count) {
                System.arraycopy(input, offset, this.blockBuffer, this.blockLen, count);
                this.processBlock(this.blockBuffer, 0);
                this.blockLen = 0;
                offset += count;
                length -= count;
            }
        }

        // Whole blocks are compressed straight from the input without copying.
        for (count = length; count >= 64; count -= 64) {
            this.processBlock(input, offset);
            offset += 64;
        }

        System.arraycopy(input, offset, this.blockBuffer, this.blockLen, count);
        this.blockLen += count;
    }

    public static Displayable currentScreen() {
        // Returns null both when the display has nothing current and before enableRuntime has run.
        return Display.getDisplay(GameCanvas.midlet).getCurrent() == null ? null
                : GameCanvas.loadingState < 1 ? null : Display.getDisplay(GameCanvas.midlet).getCurrent();
    }

    private void enableRuntime() {
        // Raises the gate checked by getTime, openResource and currentScreen.
        ++GameCanvas.loadingState;
    }

    private static int readIntBigEndian(byte[] source, int offset) {
        return (source[offset] & 0xFF) << 24 | (source[offset + 1] & 0xFF) << 16 | (source[offset + 2] & 0xFF) << 8 | source[offset + 3] & 0xFF;
    }

    // Decrypts and verifies a packed payload: header, RC4-encrypted body and trailing SHA-1 digest
    private byte[] unpack(byte[] key, byte[] content) {
        // Layout: byte 0 is the tag, bytes 1 to 7 go into the key, and the body from byte 8 is
        // RC4-encrypted. The decrypted body holds a 4-byte size, a 4-byte marker of -1, the
        // payload, and a 20-byte SHA-1 over the 8 header bytes plus everything before it. 36 = 8 +
        // 8 + 20, so the smallest input carries an empty payload.
        int len = content.length;
        if (len < 36) {
            throw new IllegalArgumentException();
        }

        if (content[0] != this.headerTag) {
            throw new IllegalArgumentException();
        }

        this.initHash();
        this.updateHash(content, 1, 7);
        this.updateHash(key, 0, key.length);
        // The RC4 key is the SHA-1 of header bytes 1 to 7 followed by the caller's key.
        this.setKey(this.digest());
        byte[] decrypted = new byte[len - 8];
        this.rc4Crypt(content, 8, decrypted, 0, len - 8);
        // The second digest covers the clear header and the decrypted body minus its stored
        // digest.
        this.initHash();
        this.updateHash(content, 0, 8);
        this.updateHash(decrypted, 0, decrypted.length - 20);
        byte[] checksum = this.digest();
        for (int index = 0; index < 20; ++index) {
            if (checksum[index] != decrypted[decrypted.length - 20 + index]) {
                throw new IllegalArgumentException();
            }
        }

        int size = GameCanvas.readIntBigEndian(decrypted, 0);
        int marker = GameCanvas.readIntBigEndian(decrypted, 4);
        // The size field is allocated before the marker is checked. A negative size throws here, a
        // size smaller than len - 36 makes the copy throw, and a larger one leaves zero bytes at
        // the end.
        byte[] result = new byte[size];
        if (marker == -1) {
            // len - 36 payload bytes: the total minus 8 header bytes, 8 for size and marker, and
            // 20 for the digest.
            System.arraycopy(decrypted, 8, result, 0, len - 36);
            return result;
        }

        throw new IllegalArgumentException();
    }

    private byte[] loadPayload() {
        try {
            // Two 8-byte halves. getBytes must yield at least 8 bytes for each, or the copy throws
            // and null is returned.
            byte[] key = new byte[16];
            System.arraycopy(this.decodeString(":33ff341").getBytes(), 0, key, 0, 8);
            System.arraycopy(this.decodeString("515c2381").getBytes(), 0, key, 8, 8);
            // Any failure in decoding or verification ends as null.
            return this.unpack(key, GameCanvas.data);
        }
        catch (Exception exception) {
        }

        return null;
    }

    private void loadAssets() {
        try {
            GameCanvas.data = this.loadPayload();
            // Any access to a null payload below throws, which lands in the catch and destroys the
            // MIDlet.
            int offset = 0;
            for (int index = 0; index < GameCanvas.decodedStrings.length; ++index) {
                // Each entry is the decimal text of one big-endian int from the payload's start.
                // At 4 bytes each, at most 20 entries fit before the image at byte 80.
                GameCanvas.decodedStrings[index] = "" + ((GameCanvas.data[offset] & 0xFF) << 24 | (GameCanvas.data[offset + 1] & 0xFF) << 16 | (GameCanvas.data[offset + 2] & 0xFF) << 8 | GameCanvas.data[offset + 3] & 0xFF);
                offset += 4;
            }

            // The image starts at byte 80 and runs to the end.
            this.splashImage = Image.createImage(GameCanvas.data, 80, GameCanvas.data.length - 80);
            // The packed bytes are released once the image has been built.
            GameCanvas.data = null;
            if (this.splashImage != null) {
                return;
            }

            GameCanvas.midlet.notifyDestroyed();
        }
        catch (Exception exception) {
            GameCanvas.data = null;
            GameCanvas.midlet.notifyDestroyed();
            return;
        }
    }

}
