/*
 * Checks Dialog alone and inside a running level. It covers wrapping at word ends and at
 * backslash-n, scrolling clamped at both ends, painting only while a box is enabled, and a level
 * banner that keys scroll and close.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class DialogTest {
    private Font font;

    @Before
    public void setUp() throws Exception {
        Emulator.device();
        ResourceManager.init();
        // This is the same monospace, plain, small font that Dialog measures with, so the widths
        // and heights below match its own.
        font = Font.getFont(32, 0, 8);
    }

    private static String[] lines() throws Exception {
        Field field = Dialog.class.getDeclaredField("lines");
        field.setAccessible(true);
        return (String[]) field.get(null);
    }

    @Test
    public void textWrapsAtWordEndsAndBreaksAtBackslashN() throws Exception {
        // The room for text is exactly the width of "alpha beta" (width minus twice the margin 4).
        // Wrap breaks only when a line would be wider, so "gamma" starts a new line.
        Dialog.open(0, 0, font.stringWidth("alpha beta") + 8, 100, 0, 4, null);
        Dialog.setText("alpha beta gamma\\ndelta");
        assertArrayEquals(new String[] {"alpha beta", "gamma", "delta"}, lines());

        // The empty words between spaces are joined back with single spaces, so the leading and
        // doubled spaces survive wrapping.
        Dialog.open(null, -1, 0, 0, 0, 176, 100, "  Score  Left\\n1.  27  5");
        assertArrayEquals(new String[] {"  Score  Left", "1.  27  5"}, lines());
    }

    @Test
    public void scrollingStopsAtTheFirstAndTheLastLine() {
        // There is room for exactly 2 of the 4 lines, so firstLine stays within 0 to 2. The final
        // down step is clamped at 2, which is why one step up then hides the last line.
        Dialog.open(0, 0, 100, 2 * font.getHeight() + 8, 0, 4, null);
        Dialog.setText("a\\nb\\nc\\nd");
        assertFalse(Dialog.showsLastLine());
        Dialog.scroll(-1);
        Dialog.scroll(1);
        assertFalse(Dialog.showsLastLine());
        Dialog.scroll(1);
        assertTrue(Dialog.showsLastLine());
        Dialog.scroll(1);
        Dialog.setMode(0);
        Dialog.scroll(-1);
        assertFalse(Dialog.showsLastLine());
    }

    @Test
    public void onlyAnOpenBoxIsPainted() {
        Image image = Image.createImage(50, 50);
        Graphics g = image.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 50, 50);
        Dialog.open(0, 0, 40, 40, 0, 4, "x");
        Dialog.close();
        Dialog.paint(g);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 20, 30, 1, 1);
        assertEquals(0x123456, pixel[0] & 0xFFFFFF);

        Dialog.show("x");
        Dialog.paint(g);
        image.getRGB(pixel, 0, 1, 20, 30, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void theBannerTextScrollsWithUpAndDownAndDownAtItsEndClosesIt() throws Exception {
        DCDuckMain game = Emulator.game(1);
        // Starting again brings back the level banner that Emulator.game closed.
        game.start();
        while (game.playState != 3) {
            Emulator.frame(game);
        }
        assertEquals(ResourceManager.getString(60), Dialog.text);
        int downs = 0;
        while (!Dialog.showsLastLine()) {
            game.keyPressed(Canvas.KEY_NUM8, 0);
            downs++;
        }
        assertTrue(downs > 0);
        game.keyPressed(-1, Canvas.UP);
        assertFalse(Dialog.showsLastLine());
        game.keyPressed(-2, Canvas.DOWN);
        Emulator.frame(game);
        assertEquals(3, game.playState);

        game.keyPressed(Canvas.KEY_NUM8, 0);
        Emulator.frame(game);
        assertEquals(2, game.playState);
    }
}
