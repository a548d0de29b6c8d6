/*
 * Plays the menus through the emulated MIDlet, pressing keys on its canvas and then waiting,
 * because the game's own thread carries out each choice. Each test reaches the main menu by
 * answering the sound question with -6, and stop destroys the MIDlet afterwards.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
    private DCDuckMain game;

    @After
    public void stop() {
        game.destroyApp(true);
    }

    private void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            Emulator.press(game, code);
        }
    }

    /**
     * The first main menu item is New game. 5 leaves for the game screen, and a second 5 closes
     * the banner that appears there.
     */
    private void newGame() throws Exception {
        keys(Canvas.KEY_NUM5);
        Emulator.await(() -> Storage.getScreen() == 1 && game.loaded && game.playState == 3);
        keys(Canvas.KEY_NUM5);
        Emulator.await(() -> game.playState == 0);
    }

    private void gameMenu() throws Exception {
        keys(-7);
        Emulator.await(() -> Storage.getScreen() == 0 && game.waiting && Dialog.enabled);
    }

    private int[] kinds() {
        int[] kinds = new int[108];
        for (int i = 0; i < 108; i++) {
            kinds[i] = Emulator.board(game).board.cells[i % 12][i / 12].kind;
        }
        return kinds;
    }

    @Test
    public void theGameMenuContinuesTheBoardOrStartsAFreshOne() throws Exception {
        game = Emulator.menu(-6);
        newGame();
        assertEquals(0, Storage.getIntSlot(7));
        int[] board = kinds();

        gameMenu();
        // 5 on the first game menu item, Continue, sets slot 7 to 1 and keeps the same tiles.
        keys(Canvas.KEY_NUM5);
        Emulator.await(() -> Storage.getScreen() == 1 && !game.waiting);
        assertEquals(1, Storage.getIntSlot(7));
        assertArrayEquals(board, kinds());

        gameMenu();
        // One step down reaches New game, which sets slot 7 back to 0 and deals again.
        keys(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Emulator.await(() -> Storage.getScreen() == 1 && game.playState == 3);
        assertEquals(0, Storage.getIntSlot(7));
        assertFalse(java.util.Arrays.equals(board, kinds()));
    }

    @Test
    public void theDifficultyIsChosenUsedAndKeptAfterExit() throws Exception {
        game = Emulator.menu(-6);
        // Down then 5 picks the second main menu item, the difficulty list, which is titled with
        // string 22.
        keys(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Emulator.await(() -> ResourceManager.getString(22).equals(Dialog.title));
        // -7 returns from the list to the main menu (title 19) and leaves the difficulty at 0.
        keys(-7);
        Emulator.await(() -> ResourceManager.getString(19).equals(Dialog.title));
        assertEquals(0, Storage.getIntSlot(8));

        keys(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Emulator.await(() -> ResourceManager.getString(22).equals(Dialog.title));
        // The list opens on the current difficulty, 0, so two steps down pick the third entry, and
        // slot 8 becomes 90 - 88 = 2.
        keys(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Emulator.await(() -> ResourceManager.getString(19).equals(Dialog.title));
        assertEquals(2, Storage.getIntSlot(8));

        newGame();
        assertEquals(ResourceManager.getString(64), Dialog.text);

        gameMenu();
        // Five steps down reach the last game menu item, which hands over to screen 4. After that,
        // the record named by string 43 holds the difficulty as its first int.
        keys(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Emulator.await(() -> Storage.openReader(ResourceManager.getString(43)) != null);
        DataInputStream in = Storage.openReader(ResourceManager.getString(43));
        assertEquals(2, in.readInt());
        Storage.closeStreams();

        // The next start reads it back.
        Storage.setIntSlot(8, 0);
        game.loadSettings();
        assertEquals(2, Storage.getIntSlot(8));
    }

    @Test
    public void theSoundItemSwitchesSoundOffAndOn() throws Exception {
        game = Emulator.menu(-6);
        // The id masks to entry 25. The test is skipped when that entry never loaded, as on a
        // device without audio.
        Player tune = Emulator.player(-2147483623);
        org.junit.Assume.assumeNotNull(tune);
        boolean[] stopped = new boolean[1];
        tune.addPlayerListener((player, event, data) -> stopped[0] = true);

        // Two steps down reach the sound item, and choosing it sets slot 3 to 1. The page reopens
        // on the same item, so the next 5 turns it back to 0.
        keys(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Emulator.await(() -> Storage.getIntSlot(3) == 1 && stopped[0]);
        keys(Canvas.KEY_NUM5);
        Emulator.await(() -> Storage.getIntSlot(3) == 0);
    }

    @Test
    public void highScoresShowTheTableAndBackReturnsToTheMenuThePlayerCameFrom() throws Exception {
        game = Emulator.menu(-6);
        keys(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Emulator.await(() -> Storage.getScreen() == 2 && Dialog.text != null && Dialog.text.contains("\\n3."));
        assertEquals(ResourceManager.getString(2), Dialog.title);
        assertTrue(Dialog.text.contains(ResourceManager.getString(3) + "  " + ResourceManager.getString(5)));
        assertEquals(0, Storage.getIntSlot(9));

        keys(-7);
        Emulator.await(() -> Storage.getScreen() == 0 && ResourceManager.getString(19).equals(Dialog.title));
        newGame();

        gameMenu();
        // Four steps down reach the high score item of the game menu. Back then returns to the
        // game menu rather than the main one, so 5 there is Continue and slot 7 ends at 1.
        keys(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Emulator.await(() -> Storage.getScreen() == 2);
        keys(-7);
        Emulator.await(() -> Storage.getScreen() == 0 && ResourceManager.getString(19).equals(Dialog.title));
        keys(Canvas.KEY_NUM5);
        Emulator.await(() -> Storage.getScreen() == 1);
        assertEquals(1, Storage.getIntSlot(7));
    }
}
