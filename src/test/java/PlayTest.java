/*
 * Drives one level of DCDuckMain on the emulator's device, running frames by hand on boards laid
 * out from strings. It covers cursor moves, highlighting the group under the cursor, removal and
 * its score, undo, the idle blink, the bonus round, and the end of a round with its high score
 * entry. Each test starts at difficulty 1, with the first banner closed and the board waiting.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
    private DCDuckMain game;
    private GameState state;
    private Board board;

    /** A board without pairs but for groups of 3 (kind 3), 6 (kind 4) and 2 (kind 5); (3, 2) is lone. */
    private static final String[] GROUPS = {
        "121212121212",
        "212121212155",
        "121312121212",
        "212121212121",
        "121212333212",
        "212121212121",
        "121212121212",
        "444121212121",
        "444212121212",
    };

    @Before
    public void setUp() throws Exception {
        game = Emulator.game(1);
        state = Emulator.board(game);
        board = state.board;
    }

    private void layout(String... rows) {
        Emulator.layout(board, rows);
        Emulator.frame(game);
    }

    @Test
    public void cursorMovesWithDigitsAndArrowsAndWraps() {
        // The cursor starts at column 6, row 4. 6 and up move it right and up.
        assertArrayEquals(new int[] {6, 4}, state.cursor);
        game.keyPressed(Canvas.KEY_NUM6, 0);
        game.keyPressed(-1, Canvas.UP);
        assertArrayEquals(new int[] {7, 3}, state.cursor);
        // 1 moves up and left, so 7,3 becomes 6,2; down and left then bring it to 6,3 and 5,3.
        game.keyPressed(Canvas.KEY_NUM1, 0);
        game.keyPressed(-2, Canvas.DOWN);
        game.keyPressed(-3, Canvas.LEFT);
        assertArrayEquals(new int[] {5, 3}, state.cursor);
        state.moveCursor(0, 8);
        // From column 0, row 8, key 1 wraps the column to 11 and takes the row up to 7. Key 9 then
        // goes down and right, wrapping back to column 0.
        game.keyPressed(Canvas.KEY_NUM1, 0);
        assertArrayEquals(new int[] {11, 7}, state.cursor);
        game.keyPressed(Canvas.KEY_NUM9, 0);
        assertArrayEquals(new int[] {0, 8}, state.cursor);
    }

    @Test
    public void theGroupUnderTheCursorIsHighlightedButALoneTileIsNot() {
        layout(GROUPS);
        Emulator.point(game, 7, 4);
        // The three kind 3 tiles in row 4 are highlighted (state 3), while the kind 1 tile at
        // column 7, row 3 stays 0.
        assertEquals(3, board.cells[6][4].state);
        assertEquals(3, board.cells[8][4].state);
        assertEquals(0, board.cells[7][3].state);
        // The highlight loops frames 1 and 2 over 250 ms: a frame that ends the loop exactly shows 1.
        board.cells[6][4].progress = 210;
        Emulator.frame(game);
        assertEquals(1, board.cells[6][4].frame);

        // Pointing at the lone tile highlights nothing and clears the earlier highlight.
        Emulator.point(game, 3, 2);
        assertEquals(0, board.cells[3][2].state);
        assertEquals(0, board.cells[7][4].state);
    }

    @Test
    public void groupsAreRemovedWith5EnterOrTheLeftSoftKeyAndBiggerGroupsScoreMorePerTile() {
        layout(GROUPS);
        Emulator.point(game, 7, 4);
        game.keyPressed(Canvas.KEY_NUM5, 0);
        // Three tiles give 3 points, one a tile, and the gain text is set at once, before any
        // frame runs.
        assertEquals(3, board.score);
        assertEquals("+3", board.gainText);
        Emulator.settle(game);
        assertEquals(105, board.countTiles());

        Emulator.point(game, 1, 8);
        game.keyPressed(-5, Canvas.FIRE);
        // Six tiles give 12 points, two a tile.
        assertEquals("+12", board.gainText);
        Emulator.settle(game);

        Emulator.point(game, 11, 1);
        game.onCommand(game.secondaryCommand);
        // The pair adds 2, making 3 + 12 + 2 = 17, and 108 - 3 - 6 - 2 = 97 tiles are left once
        // the board settles.
        assertEquals(17, board.score);
        Emulator.settle(game);
        assertEquals(97, board.countTiles());
        assertEquals("17", board.scoreText);
    }

    /** Presses 5 on a cell and runs frames until the board waits again. */
    private void remove(int col, int row) {
        Emulator.point(game, col, row);
        game.keyPressed(Canvas.KEY_NUM5, 0);
        Emulator.settle(game);
    }

    @Test
    public void aLoneTileIsNotRemoved() {
        layout(GROUPS);
        remove(3, 2);
        assertEquals(108, board.countTiles());
        assertEquals(0, board.score);
        assertNull(board.gainText);
    }

    @Test
    public void starAndHashUndoMoves() {
        layout(GROUPS);
        remove(7, 4);
        remove(1, 8);
        assertEquals(15, board.score);

        // # takes back the second removal, leaving the 3 points of the first. * then takes back
        // the first, and every cell holds its GROUPS kind again.
        game.keyPressed(Canvas.KEY_POUND, 0);
        assertEquals(3, board.score);
        game.keyPressed(Canvas.KEY_STAR, 0);
        assertEquals(0, board.score);
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 12; col++) {
                assertEquals(GROUPS[row].charAt(col) - '0', board.cells[col][row].kind);
            }
        }
    }

    @Test
    public void anIdleBoardBlinksAGroupAfterFiveSeconds() {
        layout(GROUPS);
        Emulator.point(game, 3, 2);
        // 120 frames of 40 ms make 4.8 seconds with no blink yet. 10 more frames reach 5.2
        // seconds, and a blinking group has at least two tiles.
        for (int i = 0; i < 120; i++) {
            Emulator.frame(game);
        }
        assertEquals(0, blinking());
        for (int i = 0; i < 10; i++) {
            Emulator.frame(game);
        }
        assertTrue(blinking() >= 2);
    }

    private int blinking() {
        int count = 0;
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 12; col++) {
                count += board.cells[col][row].state == 8 ? 1 : 0;
            }
        }
        return count;
    }

    /** Removes the group at a cell and runs frames until the banner that follows has arrived. */
    private void removeUntilTheBanner(int col, int row) {
        Emulator.point(game, col, row);
        game.keyPressed(Canvas.KEY_NUM5, 0);
        // The loop stops after 100 frames, so a banner that never comes fails the assert instead
        // of hanging.
        for (int i = 0; i < 100 && game.playState != 3; i++) {
            Emulator.frame(game);
        }
    }

    @Test
    public void clearingTheDifficultyRowStartsTheBonusRound() {
        // The four rows fill rows 5 to 8, with the kind 3 pair at columns 10 and 11 of row 5.
        layout("..........33",
               "..........11",
               "..........22",
               "..........11");
        Emulator.point(game, 10, 5);
        game.keyPressed(Canvas.KEY_NUM5, 0);
        for (int i = 0; i < 100 && game.playState != 1; i++) {
            Emulator.frame(game);
        }
        for (int i = 0; i < 5; i++) {
            Emulator.frame(game);
        }
        // While the banner slides in, a paint puts the background back only where it moves (above
        // y 70), and the score strip's colour only left of x 84.
        Image image = Image.createImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        game.paint(image.getGraphics(), false);
        int[] pixels = new int[2];
        image.getRGB(pixels, 0, 1, 170, 90, 1, 1);
        image.getRGB(pixels, 1, 1, 100, 60, 1, 1);
        // -1 is what getRGB returns for opaque white, at both points.
        assertArrayEquals(new int[] {-1, -1}, pixels);

        removeUntilTheBanner(10, 5);
        assertTrue(board.bonusMode);
        // At difficulty 1 the banner ends with string 66 naming string 89, which is the difficulty
        // list's entry 88 + 1.
        assertTrue(Dialog.text.endsWith(ResourceManager.formatString(66, new String[] {ResourceManager.getString(89)})));
        Emulator.settle(game);

        // In the bonus round, Normal doubles the points.
        Emulator.point(game, 10, 6);
        game.keyPressed(Canvas.KEY_NUM5, 0);
        assertEquals(2 + 4, board.score);
    }

    @Test
    public void aRoundWithNoGroupLeftEndsWithASummaryAndAHighScoreUnderTheNameEntered() throws Exception {
        // Column 11 alternates kinds, so once the kind 3 pair in row 8 is gone no group is left,
        // and the round ends with five tiles.
        layout("...........1",
               "...........2",
               "...........1",
               "...........2",
               "33.........1");
        removeUntilTheBanner(0, 8);
        // 2 points for the pair and 25 for five tiles left.
        assertEquals(27, board.score);
        assertTrue(Dialog.text.endsWith(ResourceManager.formatString(65, new String[] {"5", "27"})
                + ResourceManager.formatString(67, new String[] {"25"})));

        // Settling hands over to the high score screen, 2, which is then started and updated by
        // hand like a frame.
        Emulator.settle(game);
        assertEquals(2, Storage.getScreen());
        game.highScores.start();
        game.highScores.update(40, 0);

        // The name entry comes first: 4 takes the last letter away, 6 adds an A, 8 makes it a B.
        assertEquals(ResourceManager.getString(113), Dialog.title);
        assertEquals("Ducky", Dialog.text);
        game.highScores.keyPressed(Canvas.KEY_NUM4, 0);
        game.highScores.keyPressed(Canvas.KEY_NUM6, 0);
        game.highScores.keyPressed(Canvas.KEY_NUM8, 0);
        assertEquals("DuckB", Dialog.text);
        // A new OK Command labelled with string 10 confirms the name, and the two updates that
        // follow write the HoF record.
        game.highScores.onCommand(new Command(ResourceManager.getString(10), Command.OK, 1));
        game.highScores.update(40, 0);
        game.highScores.update(40, 0);
        DataInputStream record = Storage.openReader("HoF");
        assertEquals("DuckB", record.readUTF());
        assertEquals("DuckB", record.readUTF());
        assertEquals(27, record.readInt());
        Storage.closeStreams();
        assertTrue(Dialog.text.startsWith(ResourceManager.formatString(106, new String[] {"1"})));
        // The first row of the table shows the score 27 and the 5 tiles that were left.
        assertTrue(Dialog.text.contains("1.  27  5"));
    }
}
