import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sounds, one prefetched Player per sound resource, kept by entry number. Nothing plays
 * while sound is disabled. Media errors are dropped, so a device without audio stays silent.
 */
public final class EventSounds {
    private static Player[] players = new Player[26];
    private static boolean enabled = true;

    public static void load(int id) {
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(ResourceManager.readResource(id)), "audio/x-wav");
            player.realize();
            player.prefetch();
            players[id & 0x7FFF] = player;
        } catch (Throwable ignored) {
        }
    }

    public static void play(int id, int loops) {
        try {
            if (enabled) {
                Player player = players[id & 0x7FFF];
                player.setLoopCount(loops);
                player.start();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Plays the sound from its start; a loop count of -1 repeats it until it is stopped.
     */
    public static void restart(int id, int loops) {
        try {
            players[id & 0x7FFF].setMediaTime(0);
        } catch (Throwable ignored) {
        }
        play(id, loops);
    }

    public static void stopAll() {
        for (int i = 0; i < players.length; i++) {
            try {
                if (players[i] != null) {
                    players[i].stop();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public static void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            stopAll();
        }
    }
}
