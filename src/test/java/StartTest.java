/*
 * Starts the host once for the class and checks two things. With no payload, the host is told to
 * destroy the game's MIDlet. The canvas's private unpack, reached by reflection, returns a payload
 * made by the test's own pack and rejects, with IllegalArgumentException, a four-byte input, tag 3
 * and a body with one flipped bit. pack builds what unpack reads: an 8-byte header, then a body of
 * big-endian length, four 0xFF bytes, the payload and a SHA-1, all RC4-encrypted under a hash of
 * the header and key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void startHost() throws Exception {
        Host.start();
    }

    @Test
    public void withoutPayloadTheMidletIsToldToEnd() {
        assertEquals("GloftICEA", Host.destroyed.get(0).getClass().getName());
    }

    @Test
    public void unpackRefusesShortForeignTaggedAndCorruptPayloads() throws Exception {
        byte[] key = "test key".getBytes();
        byte[] payload = {1, 2, 3, 4, 5};
        Object canvas = Host.canvas();
        Method unpack = canvas.getClass().getDeclaredMethod("unpack", byte[].class, byte[].class);
        unpack.setAccessible(true);
        assertArrayEquals(payload, (byte[]) unpack.invoke(canvas, key, pack(2, key, payload)));

        byte[] corrupt = pack(2, key, payload);
        // Flipping the last byte changes the encrypted digest, so the check over the decrypted
        // body fails.
        corrupt[corrupt.length - 1] ^= 1;
        byte[][] refused = {{2, 0, 0, 0}, pack(3, key, payload), corrupt};
        for (int i = 0; i < refused.length; i++) {
            try {
                unpack.invoke(canvas, key, refused[i]);
                fail("payload " + i + " accepted");
            } catch (InvocationTargetException e) {
                assertTrue(e.getCause() instanceof IllegalArgumentException);
            }
        }
    }

    /** The packed layout that unpack reads, made for a test key. */
    private static byte[] pack(int tag, byte[] key, byte[] payload) throws Exception {
        // 36 is the 8-byte header plus 4 length bytes, 4 filler bytes and the 20-byte digest, so a
        // 5-byte payload gives 41 bytes.
        byte[] out = new byte[36 + payload.length];
        out[0] = (byte) tag;
        for (int i = 1; i < 8; i++) {
            out[i] = (byte) (i * 37);
        }
        byte[] body = new byte[out.length - 8];
        body[0] = (byte) (payload.length >> 24);
        body[1] = (byte) (payload.length >> 16);
        body[2] = (byte) (payload.length >> 8);
        body[3] = (byte) payload.length;
        body[4] = body[5] = body[6] = body[7] = -1;
        System.arraycopy(payload, 0, body, 8, payload.length);
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        sha.update(out, 0, 8);
        sha.update(body, 0, body.length - 20);
        System.arraycopy(sha.digest(), 0, body, body.length - 20, 20);
        // digest() resets the hash, so this second hash starts fresh over header bytes 1 to 7 (tag
        // left out) and the key, giving the 20-byte RC4 key.
        sha.update(out, 1, 7);
        sha.update(key);
        byte[] s = new byte[256];
        byte[] k = sha.digest();
        for (int i = 0; i < 256; i++) {
            s[i] = (byte) i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            // s[i] and k are signed bytes; masking with 255 keeps j in range 0 to 255.
            j = (j + s[i] + k[i % k.length]) & 255;
            byte t = s[i]; s[i] = s[j]; s[j] = t;
        }
        for (int n = 0, i = 0, j = 0; n < body.length; n++) {
            i = (i + 1) & 255;
            j = (j + s[i]) & 255;
            byte t = s[i]; s[i] = s[j]; s[j] = t;
            // The keystream is XORed into out starting at offset 8, and the header is left plain.
            out[8 + n] = (byte) (body[n] ^ s[(s[i] + s[j]) & 255]);
        }
        return out;
    }
}
