/*
 * Checks against the emulated device that each image, tile map, sound and string the game loads is
 * present and well formed. It also checks that reading resources out of order gives back the same
 * data. Each test first brings up the device and initialises ResourceManager, then goes through
 * helpers that assert an image's size or a tile map's layout.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

import org.junit.Before;
import org.junit.Test;

public class ResourcesTest {
    /**
     * String ids that must each resolve to non-empty text; ids 65 and 106 also serve as format
     * patterns below.
     */
    private static final int[] STRINGS = {2, 3, 5, 9, 10, 13, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 41, 42, 43,
        44, 45, 58, 60, 64, 65, 66, 67, 70, 71, 76, 77, 81, 82, 83, 84, 87, 88, 89, 90, 95, 106, 107, 110, 111, 113};

    @Before
    public void setUp() throws Exception {
        Emulator.device();
        ResourceManager.init();
    }

    /**
     * Loads an image and checks its size; a width or height of zero or less skips that check. The
     * failure message shows only the id's low fifteen bits.
     */
    private static Image image(int id, int width, int height) {
        Image image = ResourceManager.loadImage(id);
        assertNotNull("image " + (id & 0x7FFF), image);
        if (width > 0) {
            assertEquals(width, image.getWidth());
        }
        if (height > 0) {
            assertEquals(height, image.getHeight());
        }
        return image;
    }

    private static void tileMap(int id, int columns, int rows) {
        byte[] data = ResourceManager.readResource(id);
        assertEquals(columns, data[2]);
        assertEquals(rows, data[3]);
        // Expects bytes 2 and 3 to hold the column and row counts, then a zero-terminated run from
        // byte 4, then one byte per cell. For an 8 by 4 map whose terminator sits at index 10, the
        // length must be 11 + 32 = 43.
        int run = 4;
        while (data[run] != 0) {
            run++;
        }
        assertEquals(run + 1 + columns * rows, data.length);
    }

    @Test
    public void everyResourceAndStringTheCodeReadsIsThere() throws Exception {
        image(2, 0, 0);
        image(-2147483645, 0, 0);
        Image banner = image(-2147483642, 0, 0);
        // The banner's width must split into 35-pixel pieces, and the next image must be five such
        // pieces wide and as tall as the banner.
        assertEquals(0, banner.getWidth() % 35);
        image(-2147483639, 5 * 35, banner.getHeight());
        assertEquals(0, image(7, 0, 10).getWidth() % 10);
        image(-2147483638, 156, 6);
        assertEquals(0, image(-2147483637, 0, 6).getWidth() % 6);
        image(-2147483633, 176, 220);
        image(-2147483632, 0, 54);
        tileMap(8, 8, 4);
        for (int id = -2147483636; id <= -2147483634; id++) {
            tileMap(id, 12, 9);
        }
        // Nine sound resources, each of which must open as a WAV player from its raw bytes.
        for (int id = -2147483631; id <= -2147483623; id++) {
            assertNotNull(Manager.createPlayer(new ByteArrayInputStream(ResourceManager.readResource(id)), "audio/x-wav"));
        }

        for (int id : STRINGS) {
            assertTrue("string " + id, ResourceManager.getString(id).length() > 0);
        }
        // Formatting must insert each argument and leave no percent sign behind.
        String summary = ResourceManager.formatString(65, new String[] {"5", "27"});
        assertTrue(summary.contains("5") && summary.contains("27") && summary.indexOf('%') < 0);
        String place = ResourceManager.formatString(106, new String[] {"2"});
        assertTrue(place.contains("2") && place.indexOf('%') < 0);
    }

    @Test
    public void forwardReadsAndReopenedReadsGiveTheSameData() {
        String newGame = ResourceManager.getString(21);
        String highScores = ResourceManager.getString(25);
        // Reading a later string after earlier ones must not change what the earlier ids return.
        ResourceManager.getString(118);
        assertEquals(newGame, ResourceManager.getString(21));
        assertEquals(highScores, ResourceManager.getString(25));
        assertEquals("High scores", highScores);

        byte[] splash = ResourceManager.readResource(2);
        byte[] bubble = ResourceManager.readResource(7);
        assertArrayEquals(splash, ResourceManager.readResource(2));
        ResourceManager.readResource(-2147483638);
        assertArrayEquals(bubble, ResourceManager.readResource(7));
        assertEquals(0x89, bubble[0] & 0xFF);
        assertFalse(Arrays.equals(splash, bubble));
    }
}
