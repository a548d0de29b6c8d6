/*
 * Checks that sounds play only while the sound setting allows and that pausing the game stops its
 * tune, by listening for players' stop events. Setup skips each test when the emulator supplies no
 * player for the tune resource.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The emulator's players report no state, but tell their listeners when they stop, so a sound
 * that was played reports its end.
 */
public class SoundTest {
    private DCDuckMain game;
    private final Vector<Player> stopped = new Vector<Player>();
    /**
     * Records the player behind every event, whatever its kind.
     */
    private final PlayerListener listener = (player, event, data) -> stopped.addElement(player);

    @Before
    public void setUp() throws Exception {
        game = Emulator.game(1);
        Assume.assumeNotNull(Emulator.player(-2147483623));
    }

    private void sound(boolean on) {
        // Slot 3 holds 0 for sound on and 1 for off; applySoundSetting then makes the game act on
        // it.
        Storage.setIntSlot(3, on ? 0 : 1);
        game.applySoundSetting();
    }

    @Test
    public void aRemovedGroupSoundsOnlyWhileSoundIsOn() throws Exception {
        Player pair = Emulator.player(-2147483629);
        pair.addPlayerListener(listener);
        // Column 10 holds a pair of kind 1 in rows 7 and 8, and column 11 a pair of kind 2 below a
        // 1, so each selection removes one pair.
        Emulator.layout(Emulator.board(game).board, "...........1",
                "..........12",
                "..........12");
        sound(false);
        Emulator.point(game, 10, 8);
        game.keyPressed(Canvas.KEY_NUM5, 0);
        Thread.sleep(500);
        assertTrue(stopped.isEmpty());

        Emulator.settle(game);
        sound(true);
        Emulator.point(game, 11, 8);
        game.keyPressed(Canvas.KEY_NUM5, 0);
        Emulator.await(() -> stopped.contains(pair));
    }

    @Test
    public void pausingStopsTheTune() throws Exception {
        Player tune = Emulator.player(-2147483623);
        tune.addPlayerListener(listener);
        sound(false);
        sound(true);
        // The tune must still be running half a second after sound is turned back on, so that its
        // stop can be tied to pauseApp.
        Thread.sleep(500);
        assertTrue(stopped.isEmpty());
        game.pauseApp();
        Emulator.await(() -> stopped.contains(tune));
    }
}
