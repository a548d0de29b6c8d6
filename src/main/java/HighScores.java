import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * High score screen. For each level it keeps four rows: three are shown and saved, and row 3 only
 * receives the entry pushed out by an insert.
 */
public final class HighScores
    implements GameScreen
{

    private GameMIDlet midlet;

    private MenuScene navigator;

    /**
     * 0 means nothing pending; any other value is applied by showMenu on the next update.
     */
    private int nextState;

    private int shownState;

    private int backState;

    private String playerName;

    private String names[][];
    private int scores[][][];
    private int newScore[];
    private int currentLevel;
    private int rankResult;
    private boolean confirmed;
    private Command commands[];
    private int pendingNavigation;
    private static CommandHost commandHost;

    private static boolean showRank;
    private static int levels[][] ;
    private static Command selectCommand;
    private static Command backCommand;

   /**
    * Initialize HighScores screen. Sets up the high score table and either loads
    * it from the "HoF" record or creates a default one.

    * @param midlet The main game midlet.
    * @param navigator The menu scene.
    * @param commandHost The command host.
    */
    public final void init(GameMIDlet midlet, MenuScene navigator, CommandHost commandHost) {
        HighScores.commandHost = commandHost;
        this.midlet = midlet;
        this.navigator = navigator;

        Display.getDisplay( midlet );

        // Each level row holds its title string id first and its column label ids after it.
        levels = this.midlet.getLevels();

        names = new String[levels.length][4];
        int slotCount;
        // One score value per column label, with at least one value even if a level has no labels.
        if((slotCount = levels[0].length - 1) == 0){
            slotCount = 1;
        }
        newScore = new int[slotCount];
        scores = new int[levels.length][4][slotCount];
        try {
            DataInputStream input;
            // Without a stored record, defaults are written right away, so later loads always find
            // one.
            if((input = Storage.openReader( "HoF" )) == null)  {
                Storage.closeStreams();
                playerName = "Ducky";
                for (int i = 0; i < scores.length; i++) {
                    for (int j = 0; j < scores[i].length; j++) {
                        names[i][j] = "Ducky";
                        for (int k = 0; k < scores[i][j].length; k++) {
                            scores[i][j][k] = 0;
                        }
                    }
                }
                save();
                return;
            }
            input.close();
            Storage.closeStreams();
            load();
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Record layout: player name, then for each level and rows 0-2, a name followed by slotCount
     * ints. load reads in the same order, so a change in the level layout makes old records
     * unreadable.
     */
    private void save() {
        try {
            DataOutputStream output;
            (output = Storage.openWriter( "HoF" )).writeUTF( playerName );

            /* cycles through all levels */
            for (int i = 0; i < levels.length; i++) {
                /* cycles through the top three entries */
                for (int j = 0; j < 3; j++) {
                    output.writeUTF( names[i][j] );
                    /* cycles through each value */
                    for (int k = 0; k < scores[i][j].length; k++) {
                        output.writeInt( scores[i][j][k] );
                    }
                }
            }

            output.close();
            Storage.closeStreams();
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * rankResult starts at 4, meaning outside the top three; insertEntry lowers it once for every
     * row the new score passes.
     */
    public final int insertScore(int level, int values[]) {
        showRank = true;
        rankResult = 4;
        // values must not be longer than slotCount.
        for (int i = 0; i < values.length; i++) {
            newScore[i] = values[i];
        }
        this.currentLevel = level;
        // Only the first value decides the ranking, and it must beat third place to be inserted,
        // under the name that the name entry (state 6) then asks for.
        if (newScore[0] > scores[level][2][0]) {
                nextState = 6;
        } else {
            nextState = 4;
        }
        return rankResult;
    }

    /**
     * Builds the dialog and commands for the pending state.
     */
    private void showMenu() {
        // Commands from the previous dialog are removed before new ones are added.
        if(commands != null) {
            for (int i = 0; i < commands.length; i++) {
                commandHost.removeSoftKey( commands[i] );
            }
            commands = null;
        }
        if (nextState == 5) {
            // With a single level, the list is skipped and its table is shown directly.
            if (levels.length != 1) {
                int items;
                Dialog.open((items = levels.length), null, 111, 0,
                        0, 0, -1, -1, null);
                for (int i = 0; i < items; i++) {
                    Dialog.setItem(i, null,
                            ResourceManager.getString(levels[i][0]), 0);
                }
                backState = -2;
                /* label, commandType, priority */
                selectCommand = new Command(ResourceManager.getString(9), Command.OK, 1);
                backCommand = new Command(ResourceManager.getString(13), Command.BACK, 1);
                commands = (new Command[] {
                    selectCommand, backCommand
                });

                navigator.setCommands(0, items, commands);
            }
            else {
                currentLevel = 0;
                nextState = 2;
                showMenu();
            }
        }
        else if (nextState == 6) {
            // The name is put in string slot 0, and resumeState reads the entry back from that
            // slot.
            Dialog.open(null, 113, 0, 0, 0, -1, -1, null);
            /*
             * stores the player name in string slot 0.
             */
            Storage.setStringSlot(0, playerName);
            selectCommand = new Command(ResourceManager.getString(10), Command.OK, 1);
            commands = (new Command[] {
                selectCommand
            });
            navigator.setCommands(3, 0, commands);
        }
        else if (nextState == 2) {
            backState = -2;

            Dialog.open(null, levels[currentLevel][0], 0, 0, 0, -1, -1, "");
            Dialog.setText(buildScoreText());

            new Command(ResourceManager.getString(110), Command.OK, 1);
            backCommand = new Command(ResourceManager.getString(13), Command.BACK, 1);
            commands = (new Command[] {
                backCommand
            });
            navigator.setCommands(1, 1, commands);
        }
        else if (nextState == 4) {
            backState = -2;
            Dialog.open(null, levels[currentLevel][0], 0, 0, 0, -1, -1, "");
            Dialog.setText(buildScoreText());

            new Command(ResourceManager.getString(110), Command.BACK, 1);
            selectCommand = new Command(ResourceManager.getString(13), Command.BACK, 1);
            commands = (new Command[] {
                selectCommand
            });
            navigator.setCommands(1, 1, commands);
        }
        // From a table, going back leads to the level list when there are several levels, and
        // otherwise to navigation -2.
        if (nextState == 2) {
            if (levels.length != 1) {
                backState = 5;
            }
            else {
                backState = -2;
            }
        }
        // Negative states become navigation, and tick carries it out.
        if (nextState == -2) {
            pendingNavigation = 2;
        }
        if (nextState == -1) {
            pendingNavigation = 1;
        }
        // Records which dialog is showing, for resumeState, keyPressed and onCommand.
        shownState = nextState;
    }

    private void resumeState() {
        // On return from the level list, this value is taken as the chosen level.
        int val = Storage.selectedItem;
        switch (shownState) {
            case 2 :
            case 4 :
                nextState = 1;
                break;
            case 5 :
                currentLevel = val;
                nextState = 2;
                return;
            case 6 :
                nextState = 4;
                /*
                 * reads back the name stored in string slot 0.
                 */
                playerName = Storage.getStringSlot(0);
                // A confirmed name entry inserts the held score under that name.
                insertEntry(newScore, playerName);
                break;
        }
    }

    /**
     * Loads the player name and, for every level, the top three names and their
     * scores from the "HoF" record.
     */
    private void load() {
        try {
            DataInputStream input = Storage.openReader( "HoF" );
            playerName = input.readUTF();
            /* cycles through all levels */
            for (int i = 0; i < levels.length; i++) {
                /* cycles through the top three entries */
                for (int j = 0; j < 3; j++) {
                    names[i][j] = input.readUTF();
                    /* cycles through each value */
                    for (int k = 0; k < scores[i][j].length; k++) {
                        scores[i][j][k] = input.readInt();
                    }
                }
            }

            input.close();
            Storage.closeStreams();
        } catch (Exception exception) {
            return;
        }
    }

    private String buildScoreText() {

        StringBuffer stringBuffer = new StringBuffer();

        // rankResult of 3 or less means a top-three place was reached. showRank is cleared
        // below, so the message appears only once.
        if (rankResult <= 3 && showRank) {
           /*
            * writes the message with the reached rank.
            */
            stringBuffer.append(new StringBuffer().append(
                    ResourceManager
                        .formatString(106, (new String[] { (new StringBuffer())
                                .append("").append(rankResult).toString() })))
                    .append("\\n").toString());
        }
        else if(showRank) {
          /*
           * writes the message for a score outside the top three.
           */
            stringBuffer.append(new StringBuffer().append(
                    ResourceManager.getString(107)).append(3).append("\\n")
                    .toString());
        }
        /*
         * writes the column labels when the level has more than one.
         */
        if (levels[currentLevel].length > 2) {
            stringBuffer.append("  ");
            /* starts with second entry */
            for (int i = 1; i < levels[currentLevel].length; i++) {
                stringBuffer.append(new StringBuffer().append(
                        ResourceManager.getString(levels[currentLevel][i]))
                        .append("  ").toString());
            }
            // "\\n" is the two characters backslash and n, not a newline character.
            stringBuffer.append("\\n");
        }
        for (int i = 0; i < 3; i++) {
            stringBuffer.append(new StringBuffer().append(i+1).append(".")
                    .toString());
            for (int j = 0; j < scores[currentLevel][i].length; j++) {
                stringBuffer.append(new StringBuffer().append("  ").append(
                        midlet.formatValue(j, scores[currentLevel][i][j]))
                        .toString());
            }
            if (i < 2) {
              /*
               * appends line separator to the stringBuffer.
               */
                stringBuffer.append("\\n");
            }
        }
        // Later redraws of the table show no rank message.
        showRank = false;
        return stringBuffer.toString();
    }

    /**
     * Walks rows 2 to 0, shifting each row the new score beats down by one. With firsts [50,30,10]
     * and a new 40, rows 2 and 1 move down, 40 lands in row 1 and the rank is 2.
     */
    private void insertEntry(int values[], String name)
    {
        // A copy is stored because newScore is reused for the next insert, while rows are moved by
        // reference.
        int clone[] = new int[values.length];
        for(int i = 0; i < values.length; i++)
            clone[i] = values[i];

        int i = 0;
        for(int j = 2; j >= 0; j--)
        {
            // i is set once the entry is placed, so no later row shifts.
            if(values[0] > scores[currentLevel][j][0] && i == 0)
            {
                scores[currentLevel][j + 1] = scores[currentLevel][j];
                names[currentLevel][j + 1] = names[currentLevel][j];
                rankResult--;
                if(j == 0)
                {
                    scores[currentLevel][j] = clone;
                    names[currentLevel][j] = name;
                    i = 1;
                }
            }
            // A tie is placed below the existing equal score. A score that does not beat row 2
            // lands in row 3, which save never writes.
            if(values[0] <= scores[currentLevel][j][0] && i == 0)
            {
                scores[currentLevel][j + 1] = clone;
                names[currentLevel][j + 1] = name;
                i = 1;
            }
        }

        save();
    }


    /**
     * Performs pending navigation, if set, then clears the flag.
     */
    public final void tick() {
        if (pendingNavigation != 0) {
            navigator.navigateTo(pendingNavigation);
            pendingNavigation = 0;
        }
    }

    /**
     * Switches to the level list when storage slot 9 is set, and clears the slot.
     */
    public final void start() {
        // A 1 in slot 9 opens the level list on the next update, and the slot is cleared so this
        // happens only once.
        if (Storage.getIntSlot(9) == 1) {
            showRank = false;
            nextState = 5;
            Storage.setIntSlot(9, 0);
        }
    }


    /**
     * Applies a pending state change, then either handles a confirmed selection or
     * passes the event on to the navigator.
     */
    public final void update(int delta, int elapsed) {
        // Dialog changes queued by other handlers are built here, on the next update.
        if (nextState != 0) {
            showMenu();
            nextState = 0;
        }

        // A confirmation from keyPressed or onCommand is applied on this update instead of being
        // passed to the navigator.
        if(confirmed){
            resumeState();
            confirmed = false;
            return;
        }
        else navigator.update(delta, elapsed);
    }

    /**
     * Renders the Dialog of the High Scores screen.
     */
    public final void paint(Graphics g, boolean flag) {
        Dialog.paint(g);
        return;
    }

    /**
     * Handles key presses. The 5 key or FIRE confirms the level list; other
     * keys, and all keys on the name entry, go to the navigator.
     */
    public final void keyPressed(int keyCode, int action) {
        // 5 and FIRE confirm the level list, while name entry receives them as ordinary keys.
        if(keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE){
            if(shownState == 6){
               navigator.keyPressed(keyCode, action);
            }
            else if(shownState == 5){
                confirmed = true;
                return;
            }
        }
        else {
            navigator.keyPressed(keyCode, action);
        }

    }

    public final void onCommand(Command command) {
        // OK always confirms through resumeState.
        switch(command.getCommandType())
        {
        default:
            break;
        case Command.OK:
            confirmed = true;
            return;

        case Command.BACK:
        case Command.CANCEL:
            // During name entry, BACK and CANCEL go to the navigator. Elsewhere they move to the
            // state that showMenu prepared.
            if(shownState == 6){
                navigator.onCommand(command);
                return;
            }
            else {
                nextState = backState;
                break;
            }
        }
    }

}
