/*
 * Loads level 4 and checks how the hero moves on the segment chain and how the view follows it.
 * land() waits for GameCanvas.groundSegment to become non-null, and each test then steers with
 * keys, reading hero fields through hero() and GameCanvas fields through view(). The camera tests
 * compare view offsets with hero positions. The shake test compares offsetY with the camera
 * actor's posY, and the shadow test reads colours back from Resources.screenImage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Level 4: the hero on ground made of line segments (a kind 1 chain of kind 2 nodes), the camera
 * (kind 500) that frames it and its translucent shadow.
 */
public class GroundCameraTest {
    private static int hero(String field) throws Exception {
        return Play.get(Play.hero(), field);
    }

    private static int view(String field) throws Exception {
        return Play.get("GameCanvas", field);
    }

    // Frames until the hero's field passes the value (rising, or falling when below is set).
    private static void until(String field, int value, boolean below, int limit) throws Exception {
        // Stops on the first frame the field has passed the value, or after limit frames, so
        // callers must assert the outcome themselves. For example, until("posX", 340, false, 60)
        // runs while posX is at most 340.
        for (int i = 0; i < limit && (below ? hero(field) >= value : hero(field) <= value); i++) {
            Play.frames(1);
        }
    }

    // Loads level 4 and waits for the hero, which starts 20 above the chain, to land on it.
    private static void land() throws Exception {
        Play.level(4);
        // A null groundSegment means the hero is not yet standing on a segment; the 20 px drop
        // gets at most 10 frames.
        for (int i = 0; i < 10 && Host.get("GameCanvas", "groundSegment") == null; i++) {
            Play.frames(1);
        }
    }

    @Test
    public void theHeroLandsOnTheChainWalksUpItsSlopeAndLeavesItsOpenEnd() throws Exception {
        land();
        assertNotNull("stands on a segment", Host.get("GameCanvas", "groundSegment"));
        // The lower segment lies at y 300, and the upper one, reached past the slope before x 340,
        // lies 40 higher at 260.
        assertEquals(300, hero("posY"));
        assertEquals(0, hero("flags2"));
        int right = Play.action(Canvas.RIGHT);
        Play.press(right);
        until("posX", 340, false, 60);
        assertEquals("on the upper segment, past the slope", 260, hero("posY"));
        assertNotNull(Host.get("GameCanvas", "groundSegment"));
        until("posX", 405, false, 20);
        Play.release(right);
        Play.frames(1);
        // Past x 405 the chain ends, so groundSegment clears and flags2 goes from 0 to 131072; the
        // next frame, posY growing past 270 shows the fall.
        assertNull("off the open end", Host.get("GameCanvas", "groundSegment"));
        assertEquals(131072, hero("flags2"));
        Play.frames(1);
        assertTrue("falls", hero("posY") > 270);
    }

    // A segment with flag 64 carries the hero standing on it: on flat ground at speed 512 (2 px a
    // frame), along the segment's way.
    @Test
    public void aSegmentWithFlag64CarriesTheHero() throws Exception {
        land();
        Object segment = Host.get("GameCanvas", "groundSegment");
        // flags is set through reflection, and the value 64 replaces every other flag the segment
        // had.
        java.lang.reflect.Field flags = segment.getClass().getDeclaredField("flags");
        flags.setAccessible(true);
        flags.setInt(segment, 64);
        int x = hero("posX");
        Play.frames(5);
        assertEquals(512, ((Integer) Host.call(Play.hero(), "readCounter0")).intValue());
        assertTrue("carried right", hero("posX") >= x + 6);
    }

    @Test
    public void theCameraCentresTheWalkingHeroWithinItsZoneAndTheLevelsEdges() throws Exception {
        land();
        int right = Play.action(Canvas.RIGHT);
        Play.press(right);
        until("posX", 180, false, 20);
        // Centring means offsetX = posX - 120, so the view is 240 wide. With offsetY 60, the
        // ground at 300 sits at screen y 240, 80 above the bottom of a 320-high view.
        assertEquals(hero("posX") - 120, view("offsetX"));
        assertEquals("the ground 80 above the view's bottom", 300 - 240, view("offsetY"));
        until("posX", 330, false, 30);
        // At x 330 the centred offset would be 210, but it is clamped to 160 so the view's right
        // edge stays on the zone's edge at x 400.
        assertEquals("the zone's right edge, 400 - 240", 160, view("offsetX"));
        until("posX", 700, false, 120);
        Play.release(right);
        assertEquals("the second zone's right edge, 800 - 240", 560, view("offsetX"));
        assertEquals("on the ground right of the chain (cells, top y 300)", 299, hero("posY"));
        assertEquals("the hero 80 above the view's bottom", 299 - 240, view("offsetY"));
    }

    @Test
    public void aKnockBackShakesTheViewForAFewFrames() throws Exception {
        land();
        int left = Play.action(Canvas.LEFT);
        Play.press(left);
        for (int i = 0; i < 30 && hero("phase") != 15; i++) {
            Play.frames(1);
        }
        Play.release(left);
        assertEquals("knocked back", 15, hero("phase"));
        int shaken = 0;
        for (int i = 0; i < 6; i++) {
            Play.frames(1);
            // A frame counts as shaken when offsetY differs from the camera actor's posY. At least
            // 3 of the next 6 must be, and 6 frames after that the two agree again.
            if (view("offsetY") != Play.get(Host.get("GameCanvas", "camera"), "posY")) {
                shaken++;
            }
        }
        assertTrue("shaken in " + shaken + " frames", shaken >= 3);
        Play.frames(5);
        Play.frames(1);
        assertEquals(Play.get(Host.get("GameCanvas", "camera"), "posY"), view("offsetY"));
    }

    // The colour drawn at world point (x, y) in the frame just drawn.
    private static int pixel(int x, int y) throws Exception {
        int[] rgb = new int[1];
        // getRGB with width and height 1 copies one pixel into rgb. World coordinates become
        // screen ones by subtracting the view offsets, and the mask drops the alpha byte.
        Host.call(Host.get("Resources", "screenImage"), "getRGB", rgb, 0, 1, x - view("offsetX"), y - view("offsetY"), 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    // Layer 0 shows the ground under the chain, layer 1 the backdrop above it.
    @Test
    public void theShadowDarkensTheGroundUnderTheJumpingHero() throws Exception {
        land();
        int backdrop = pixel(100, 250);
        assertEquals("layer 1's colour", 0x8FA8BF, backdrop);
        int ground = pixel(100, 310);
        assertEquals("layer 0's colour", 0x6B8E4E, ground);
        int up = Play.action(Canvas.UP);
        Play.press(up);
        // Up is held until posY falls below 260, at most 10 frames, lifting the hero clear of the
        // ground at 300.
        until("posY", 260, true, 10);
        Play.release(up);
        int x = hero("posX");
        // y 303 lies just inside the ground under the airborne hero, where the shadow is drawn; 3
        // px under its feet shows only backdrop.
        int shadow = pixel(x, 303);
        assertEquals("nothing under the hero's feet", backdrop, pixel(x, hero("posY") + 3));
        // Each 8-bit channel must be below the plain ground's yet above zero: darkened, but still
        // blended with the ground rather than black.
        for (int shift = 0; shift < 24; shift += 8) {
            int channel = shadow >> shift & 0xFF;
            assertTrue("darker " + Integer.toHexString(shadow), channel < (ground >> shift & 0xFF));
            assertTrue("translucent " + Integer.toHexString(shadow), channel > 0);
        }
    }
}
