import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets up MicroEmulator as its headless launcher does: the default device, RMS in memory, and the
 * MIDlet loaded by the system class loader so that the tests see the same classes.
 */
final class Emulator {
    private static Common emulator;
    private static Graphics screen;
    private static int clock;

    static void device(String... arguments) throws Exception {
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        emulator = (Common) field.get(new Headless());
        ArrayList<String> parameters = new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader"));
        parameters.addAll(Arrays.asList(arguments));
        emulator.initParams(parameters, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    /** Starts DCDuckMain the way the emulator does and returns it once its sound question shows. */
    static DCDuckMain start() throws Exception {
        Object before = MIDletBridge.getCurrentMIDlet();
        device("DCDuckMain");
        emulator.initMIDlet(true);
        await(() -> MIDletBridge.getCurrentMIDlet() != before && ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).state == 2
                && ResourceManager.getString(18).equals(Dialog.text));
        return (DCDuckMain) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the game, answers the sound question with a soft key and waits for the main menu. */
    static DCDuckMain menu(int answerKey) throws Exception {
        DCDuckMain game = start();
        press(game, answerKey);
        await(() -> game.state == 3);
        press(game, 53);
        press(game, 53);
        await(() -> Storage.getScreen() == 0 && Dialog.enabled);
        return game;
    }

    /**
     * Presses a key on the game's canvas, as the emulator's keypad does, a tenth of a second after
     * the last step, as a player would, so that it lands in a finished pass of the loop.
     */
    static void press(GameMIDlet game, int key) throws InterruptedException {
        Thread.sleep(100);
        ((GameCanvas) game.display).keyPressed(key);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out at screen " + Storage.getScreen() + ", dialog "
                        + Dialog.enabled + " " + Dialog.title + ": " + Dialog.text);
            }
            Thread.sleep(10);
        }
    }

    /**
     * A DCDuckMain made on the emulator's device and started as GameMIDlet's loop starts its
     * screen, driven by frame() instead of the loop's thread, with the level's banner closed.
     */
    static DCDuckMain game(int difficulty) throws Exception {
        device();
        DCDuckMain game = new DCDuckMain();
        game.initialize();
        screen = Image.createImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight).getGraphics();
        Storage.setIntSlot(7, 0);
        Storage.setIntSlot(8, difficulty);
        // The menu shows its first page before any game starts.
        game.menuScene.tick();
        Storage.setScreen(1);
        game.start();
        settle(game);
        return game;
    }

    /**
     * One pass of GameMIDlet's loop for the game screen: tick, then, unless the tick handed over
     * to another screen, a 40 ms frame and a paint.
     */
    static void frame(DCDuckMain game) {
        game.tick();
        if (Storage.getScreen() == 1) {
            game.update(40, clock += 40);
            game.paint(screen, false);
        }
    }

    /**
     * Runs frames, closing any banner with 5, until the board waits for the player again or the
     * game hands over to another screen.
     */
    static void settle(DCDuckMain game) {
        for (int i = 0; i < 500 && !(game.playState == 0 && board(game).state == 1) && Storage.getScreen() == 1; i++) {
            frame(game);
            if (game.playState == 3) {
                game.keyPressed(53, 0);
            }
        }
    }

    /** Puts the cursor on a cell and lets a frame mark the group under it. */
    static void point(DCDuckMain game, int col, int row) {
        board(game).moveCursor(col, row);
        frame(game);
    }

    static GameState board(DCDuckMain game) {
        try {
            Field field = DCDuckMain.class.getDeclaredField("board");
            field.setAccessible(true);
            return (GameState) field.get(game);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lays out tile kinds from the bottom rows up, twelve characters a row, '.' for an empty cell;
     * the rows above the given ones are empty.
     */
    static void layout(Board board, String... rows) {
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 12; col++) {
                int given = row - (9 - rows.length);
                char c = given < 0 ? '.' : rows[given].charAt(col);
                board.cells[col][row].reset();
                board.cells[col][row].kind = c == '.' ? 0 : c - '0';
            }
        }
    }

    static Player player(int id) throws Exception {
        Field field = EventSounds.class.getDeclaredField("players");
        field.setAccessible(true);
        return ((Player[]) field.get(null))[id & 0x7FFF];
    }
}
