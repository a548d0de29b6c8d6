import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * The screen the game draws on and takes keys from, with one soft-key command on each side.
 */
public interface CommandHost {
    int getWidth();

    int getHeight();

    int getGameAction(int keyCode);

    void setGame(GameMIDlet game);

    void setActive(boolean active);

    void setSoftKey(Command command, Image icon);

    void removeSoftKey(Command command);
}
