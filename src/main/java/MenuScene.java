import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu screen (screen 0): the main menu, the game menu that a waiting game returns to
 * and the difficulty list, each a Dialog list. While HighScores shows its own Dialog, this is its
 * navigator: it puts that screen's commands on the soft keys and moves its list or text.
 */
public final class MenuScene implements GameScreen {
    private static final int[] MAIN_MENU = {21, 22, 23, 25, 26};
    private static final int[] GAME_MENU = {20, 21, 22, 23, 25, 26};
    private static final int[] DIFFICULTIES = {88, 89, 90};
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private static CommandHost root;
    /**
     * The page shown: -1 none, 0 the main menu, 18 the game menu, 22 the difficulty list.
     */
    private int page = -1;
    private int[] items;
    private int selection;
    private boolean gameWaiting;
    /**
     * The open box that the game menu covers (title, text, image, content, then x, y, width,
     * height and margin), put back on Continue; null when no box was open.
     */
    private Object[] coveredBox;
    /**
     * The setCommands mode while another screen shows its Dialog, -1 while a page is shown.
     */
    private int keyMode = -1;
    private int listCount;
    /**
     * Set by keys and commands, carried out by the next tick: 1 chooses the selection, 2 goes back.
     */
    private int pendingChoice;
    private Command selectCommand;
    private Command backCommand;

    public MenuScene(CommandHost host) {
        root = host;
    }

    public static CommandHost getRoot() {
        return root;
    }

    /**
     * Mode 0 is a list of count items, 1 a text, 3 a name entry, which edits and shows the name in
     * string slot 0.
     */
    public final void setCommands(int mode, int count, Command[] commands) {
        keyMode = mode;
        listCount = count;
        Storage.selectedItem = 0;
        for (int i = 0; i < commands.length; i++) {
            root.setSoftKey(commands[i], null);
        }
        if (mode == 3) {
            Dialog.setText(Storage.getStringSlot(0));
        }
    }

    /**
     * 18 opens the game menu, 17 shows the high score screen's result table, and any other page
     * returns to the menu the player came from.
     */
    public final void navigateTo(int target) {
        if (target == 17) {
            gameWaiting = false;
            leave(2);
            return;
        }
        if (target == 18) {
            gameWaiting = true;
            coveredBox = Dialog.enabled ? new Object[] {Dialog.title, Dialog.text, Dialog.image, Dialog.content,
                    new int[] {Dialog.x, Dialog.y, Dialog.width, Dialog.height, Dialog.margin}} : null;
        }
        Storage.setScreen(0);
        openMenu();
    }

    public final void tick() {
        if (page == -1) {
            openMenu();
        }

        int choice = pendingChoice;
        pendingChoice = 0;
        if (choice == 2) {
            openMenu();
        } else if (choice == 1) {
            choose(items[selection]);
        }
    }

    private void choose(int item) {
        switch (item) {
            case 20:
            case 21:
                // Continue keeps the waiting board, New game deals a new one.
                Storage.setIntSlot(7, item == 20 ? 1 : 0);
                gameWaiting = false;
                leave(1);
                if (item == 20 && coveredBox != null) {
                    int[] box = (int[]) coveredBox[4];
                    Dialog.open(box[0], box[1], box[2], box[3], 0, box[4], (String) coveredBox[3]);
                    Dialog.open((String) coveredBox[0], (String) coveredBox[1], box[0], box[1], box[2], box[3], (Image) coveredBox[2]);
                }
                break;
            case 22:
                openPage(22, Storage.getIntSlot(8));
                break;
            case 23:
                Storage.setIntSlot(3, Storage.getIntSlot(3) == 0 ? 1 : 0);
                openPage(page, selection);
                break;
            case 25:
                Storage.setIntSlot(9, 1);
                leave(2);
                break;
            case 26:
                leave(4);
                break;
            default:
                Storage.setIntSlot(8, item - 88);
                openMenu();
                break;
        }
    }

    /**
     * The menu the player came from: the game menu while a game waits, else the main menu.
     */
    private void openMenu() {
        openPage(gameWaiting ? 18 : 0, 0);
    }

    private void openPage(int target, int selected) {
        page = target;
        keyMode = -1;
        items = target == 22 ? DIFFICULTIES : target == 18 ? GAME_MENU : MAIN_MENU;
        Dialog.open(items.length, null, target == 22 ? 22 : 19, 0, 0, 0, -1, -1, null);
        for (int i = 0; i < items.length; i++) {
            // Item 23 reads "Sound: on"; string 24 says it is off (int slot 3 not 0).
            int id = items[i] == 23 && Storage.getIntSlot(3) != 0 ? 24 : items[i];
            Dialog.setItem(i, null, ResourceManager.getString(id), 0);
        }
        selection = selected;
        Dialog.scroll(selected);

        selectCommand = new Command(ResourceManager.getString(9), Command.OK, 1);
        backCommand = new Command(ResourceManager.getString(13), Command.BACK, 1);
        root.setSoftKey(selectCommand, null);
        if (target == 22) {
            root.setSoftKey(backCommand, null);
        } else {
            root.removeSoftKey(backCommand);
        }
    }

    /**
     * Hands over to the given screen with both soft keys cleared.
     */
    private void leave(int level) {
        root.removeSoftKey(selectCommand);
        root.removeSoftKey(backCommand);
        Dialog.close();
        page = -1;
        Storage.setScreen(level);
    }

    public final void keyPressed(int key, int action) {
        int step = 0;
        if (key == Canvas.KEY_NUM2 || action == Canvas.UP) {
            step = -1;
        } else if (key == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
            step = 1;
        }

        if (keyMode == 0) {
            Storage.selectedItem = Math.max(0, Math.min(listCount - 1, Storage.selectedItem + step));
            Dialog.scroll(step);
        } else if (keyMode == 1) {
            Dialog.scroll(step);
        } else if (keyMode == 3) {
            // Up and down change the last letter, right (6) adds one and left (4) takes it away.
            String name = Storage.getStringSlot(0);
            int last = name.length() - 1;
            if (key == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {
                name += LETTERS.charAt(0);
            } else if ((key == Canvas.KEY_NUM4 || action == Canvas.LEFT) && last > 0) {
                name = name.substring(0, last);
            } else if (step != 0 && last >= 0) {
                int letter = LETTERS.indexOf(Character.toUpperCase(name.charAt(last)));
                name = name.substring(0, last) + LETTERS.charAt((letter + LETTERS.length() + step) % LETTERS.length());
            }
            Storage.setStringSlot(0, name);
            Dialog.setText(name);
        } else if (keyMode == -1) {
            if (key == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
                pendingChoice = 1;
            } else {
                selection = Math.max(0, Math.min(items.length - 1, selection + step));
                Dialog.scroll(step);
            }
        }
    }

    public final void onCommand(Command command) {
        if (command == selectCommand) {
            pendingChoice = 1;
        } else if (command == backCommand) {
            pendingChoice = 2;
        }
    }

    public final void start() {
    }

    public final void update(int delta, int elapsed) {
    }

    public final void paint(Graphics g, boolean t) {
        Dialog.paint(g);
    }
}
