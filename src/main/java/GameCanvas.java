import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Updatable, Drawable,
        ScreenConfig, Drawable2, Controllable, Runnable {
    private static String[] decodedStrings;
    private static byte[] data;
    private int paintCount = 0;
    private int frameDelayMs;
    private long durationMs;
    private static long elapsedMs;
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
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;
    /**
     * Counts the bits already compressed, 512 per full block. Bytes still waiting in blockBuffer
     * are added only in finishHash.
     */
    private long checksum;
    private int bufferFill;
    private byte[] blockBuffer;
    private int[] schedule;
    /**
     * Gate for getTime, openResource and currentScreen. Each returns 0 or null until enableRuntime
     * has raised it to at least 1.
     */
    private static int loadingState;
    private static int expectedKey0 = 317723113;
    private static long expectedKey1 = -1634563036L;
    private static int expectedKey2 = -1991196416;
    private static long expectedKey3 = -1846323296L;
    private static int expectedKey4 = 1545012694;
    private static long expectedKey5 = -2036665408L;
    private static int expectedKey6 = -682206550;
    private static long expectedKey7 = -1882042164L;
    private static int expectedKey8 = -624049017;
    private static long expectedKey9 = 286419467L;
    private static int expectedKey10 = 1633915907;
    private static long expectedKey11 = -2036665408L;
    private static int expectedKey12 = -795486441;
    private static long expectedKey13 = -1706235566L;
    private static int expectedKey14 = -1340965521;
    private static long expectedKey15 = 2070314173L;
    private static int expectedKey16 = 19526;
    private static long expectedKey17 = -1484669029L;
    private static int expectedKey18 = 466684686;
    private static long expectedKey19 = -624049017L;

    static {
        decodedStrings = new String[20];
        data = new byte[510];
        loadingState = 0;
        Object unusedRef = null;
        byte[] scratch = new byte[510];
        // A missing resource or a failed read is swallowed, leaving data zeroed or only partly
        // filled; a single read() may also return fewer than 510 bytes.
        try {
            InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
            resourceAsStream.read(data);
            resourceAsStream.close();
        } catch (Exception ignored) {}
    }

   // Draws white text with a one-pixel black outline.
   private static final void DrawEffect(Graphics g, String str, int x, int y) {
      g.setColor(0);
      g.drawString(str, x, y - 1, 20);
      g.drawString(str, x - 1, y, 20);
      g.drawString(str, x + 1, y, 20);
      g.drawString(str, x, y + 1, 20);
      g.setColor(0x00FFFFFF);
      g.drawString(str, x, y, 20);
   }

   /**
    * The constructor's MIDlet must be a GloftICEA, or these casts throw; run() swallows that
    * exception.
    */
   public void startEngine() throws Exception {
      ((GloftICEA) midlet).initGame();
      ((GloftICEA) midlet).startGame();
   }

   private void updateFrame() {}
   
   public GameCanvas(MIDlet midlet) {
      frameDelayMs = 64;
      durationMs = 2048L;
      // elapsedMs is static, so it is reset here for a new instance; the verifyKey checks subtract
      // it and expect its end-of-splash value (2048 with these defaults).
      elapsedMs = 0L;
      GameCanvas.midlet = midlet;
      loadAssets();
      this.setFullScreenMode(true);
      Display.getDisplay(GameCanvas.midlet).setCurrent(this);
   }

   public void run() {
      long startTime;
      // The splash lasts a fixed number of shown frames, not wall time: each frame adds
      // frameDelayMs, so 2048 / 64 gives 32 frames, and the count only advances while the canvas
      // is visible.
      while (elapsedMs < durationMs) {
         if (this.isShown()) {
            startTime = System.currentTimeMillis();
            updateFrame();
            this.repaint();
            this.serviceRepaints();
            int frameTime = (int)(System.currentTimeMillis() - startTime);
            if (frameTime < frameDelayMs) {
               try {
                  Thread.sleep(frameDelayMs - frameTime);
               } catch (Exception e) {}
               elapsedMs += frameDelayMs;
            } else {
               elapsedMs += frameDelayMs;
            }
         }
      }

      this.enableRuntime();
      try {
         this.startEngine();
      } catch (Exception e) {}
   }


   public void startThread() {
      Thread thread = new Thread(this);
      thread.start();
   }

   public void paint(Graphics g) {
      if (loadingState < 1) {
         // Decode one string per frame while the splash is shown.
         if (this.paintCount < 20) {
            decodedStrings[this.paintCount] = this.decodeString(decodedStrings[this.paintCount]);
            this.paintCount++;
         }

         g.setColor(0);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         g.setColor(0x00FFFFFF);

         if (this.splashImage != null) {
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
            g.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
         }
         return;
      }
   }

   // Returns true when the hash of the string does not match the expected value.
               public static boolean verifyKey7() {
      return expectedKey7 != hashString(decodedStrings[7]) - elapsedMs;
   }

   public static boolean verifyKey6() {
      return expectedKey6 != hashString(decodedStrings[6]) - elapsedMs;
   }

   public static boolean verifyKey10() {
      return expectedKey10 != hashString(decodedStrings[10]) - elapsedMs;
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
        this.hashA = 0x67452301;
        // hashB and hashC are the standard SHA-1 start words 0xEFCDAB89 and 0x98BADCFE written as signed
        // ints.
        this.hashB = -271733879;
        this.hashC = -1732584194;
        this.hashD = 0x10325476;
        // hashE is set to 0 here and then to its real start value below; only the later store counts.
        this.hashE = 0;
        this.checksum = 0;
        this.bufferFill = 0;
        this.hashE = 0xc3d2e1f0;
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

        int a = this.hashA;
        int b = this.hashB;
        int c = this.hashC;
        int d = this.hashD;
        int e = this.hashE;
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

        this.hashA += a;
        this.hashB += b;
        this.hashC += c;
        this.hashD += d;
        this.hashE += e;
        // One block is 512 bits.
        this.checksum += 0x200;
    }

    private final void finishHash(byte[] output, int offset) {
        if (this.blockBuffer != null) {
            int position = this.bufferFill;
            // Total message length in bits, counting the partial block. For example, 100 bytes
            // gives one block of 512 bits plus 36 * 8 = 288, for 800 in all.
            long totalBits = this.checksum + (((long) (position << 3)));
            byte[] block = this.blockBuffer;
            block[position] = ((byte) 128);
            position = position + 1;
            // When there is no room for the 8-byte length after the 0x80 marker, the block is
            // padded out and compressed, and the length goes into one more zero block. For
            // example, bufferFill 60 marks byte 60 and pads 61 to 63, then needs a second block.
            // With bufferFill 55 the marker lands on byte 55 and the length still fits.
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

        GameCanvas.writeIntBigEndian(output, offset, this.hashA);
        GameCanvas.writeIntBigEndian(output, offset + 4, this.hashB);
        GameCanvas.writeIntBigEndian(output, offset + 8, this.hashC);
        GameCanvas.writeIntBigEndian(output, offset + 12, this.hashD);
        GameCanvas.writeIntBigEndian(output, offset + 16, this.hashE);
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
        if (this.bufferFill > 0) {
            count = 64 - this.bufferFill;
            if (length >= count) {
                System.arraycopy(input, offset, this.blockBuffer, this.bufferFill, count);
                this.processBlock(this.blockBuffer, 0);
                this.bufferFill = 0;
                offset += count;
                length -= count;
            }
        }

        // Whole blocks are compressed straight from the input without copying.
        for (count = length; count >= 64; count -= 64) {
            this.processBlock(input, offset);
            offset += 64;
        }

        System.arraycopy(input, offset, this.blockBuffer, this.bufferFill, count);
        this.bufferFill += count;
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
