import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private DCDuckMain game;

    @After
    public void stop() {
        game.destroyApp(true);
    }

    @Test
    public void startAsksAboutSoundThenShowsTwoSkippableSplashesThenTheMenu() throws Exception {
        game = Emulator.start();
        assertTrue(Dialog.enabled);
        assertEquals(GameMIDlet.screenWidth, Dialog.width);
        assertEquals(GameMIDlet.screenHeight, Dialog.height);

        Emulator.press(game, -6);
        Emulator.await(() -> game.state == 3);
        assertEquals(0, Storage.getIntSlot(3));
        assertFalse(Dialog.enabled);

        // Each splash lasts two seconds; a key skips one.
        long begin = System.currentTimeMillis();
        Emulator.press(game, 53);
        Thread.sleep(100);
        assertEquals(3, game.state);
        Emulator.press(game, 53);
        Emulator.await(() -> Storage.getScreen() == 0 && Dialog.enabled);
        assertTrue(System.currentTimeMillis() - begin < 2000);
        assertEquals(ResourceManager.getString(19), Dialog.title);
    }

    @Test
    public void answeringNoKeepsSoundOff() throws Exception {
        game = Emulator.menu(-7);
        assertEquals(1, Storage.getIntSlot(3));
    }

    @Test
    public void pauseStopsTheLoopAndResumeReturnsThroughTheGameMenuToTheBanner() throws Exception {
        game = Emulator.menu(-6);
        Emulator.press(game, Canvas.KEY_NUM5);
        Emulator.await(() -> game.loaded && game.playState == 3);
        String banner = Dialog.text;

        game.pauseApp();
        Thread.sleep(300);
        // The loop has ended, so the queued trip to the game menu waits.
        assertEquals(1, Storage.getScreen());

        game.resumeApp();
        Emulator.await(() -> Storage.getScreen() == 0 && Dialog.enabled);
        assertTrue(game.waiting);
        Emulator.press(game, Canvas.KEY_NUM5);
        Emulator.await(() -> Storage.getScreen() == 1 && !game.waiting);
        assertEquals(1, Storage.getIntSlot(7));
        assertTrue(Dialog.enabled);
        assertEquals(banner, Dialog.text);

        // The right soft key is Menu again.
        Emulator.press(game, -7);
        Emulator.await(() -> Storage.getScreen() == 0 && game.waiting);

        // A pause and a resume while the loop waits for a paint leave one loop running.
        duringAPaint(() -> {
            game.pauseApp();
            game.resumeApp();
        });
        Thread.sleep(300);
        assertEquals(1, loops(false).size());
    }

    @Test
    public void thePlatformEndsTheGameWhileItsLoopWaitsForAPaint() throws Exception {
        game = Emulator.menu(-6);
        List<Thread> loop = loops(false);
        try {
            duringAPaint(() -> game.destroyApp(true));
        } finally {
            // Lets a loop that is still waiting go, so that a failure ends the test.
            loop.forEach(Thread::interrupt);
        }
        assertTrue(loops(false).isEmpty());
    }

    /** Runs the action on the event thread, as the platform calls the MIDlet, once the loop waits there for a paint. */
    private void duringAPaint(Runnable action) throws Exception {
        boolean[] done = new boolean[1];
        Display.getDisplay(game).callSerially(() -> {
            try {
                Emulator.await(() -> !loops(true).isEmpty());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            action.run();
            done[0] = true;
        });
        Emulator.await(() -> done[0]);
    }

    /** The threads in the game loop; with painting set, those of them that wait for a paint. */
    private static List<Thread> loops(boolean painting) {
        List<Thread> loops = new ArrayList<Thread>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            String frames = Arrays.toString(stack);
            if (frames.contains("GameMIDlet.run(") && (!painting || frames.contains("serviceRepaints"))) {
                loops.add(thread);
            }
        });
        return loops;
    }
}
