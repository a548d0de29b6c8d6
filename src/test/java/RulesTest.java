/*
 * Exercises Board's scoring, undo, tile fall, column closing and move detection, plus GameState's
 * difficulty-dependent row check, on a board the emulator sets up for a game. Cells are addressed
 * as cells[column][row] on a 12-column grid. Tests mark cells through their state field and set
 * tiles through kind.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class RulesTest {
    private GameState state;
    private Board board;

    @Before
    public void setUp() throws Exception {
        state = Emulator.board(Emulator.game(1));
        board = state.board;
    }

    /** Marks the first count cells of the board as a group and removes them; returns the gain. */
    private int remove(int count) {
        for (int i = 0; i < count; i++) {
            board.cells[i % 12][i / 12].state = 3;
        }
        board.clearMarked(state.cleared);
        return board.lastGain;
    }

    @Test
    public void scoreGrowsWithGroupSizeAndDependsOnDifficultyAndBonusMode() {
        // Each entry is level, group size and expected gain. At level 0, six tiles give 6, seven
        // give 14 and ten give 30; each higher level reaches the same steps one tile sooner.
        int[][] sizeAndGain = {
            // level 0: single, 6, 7 and 10 tiles
            {0, 1, 0}, {0, 6, 6}, {0, 7, 14}, {0, 10, 30},
            // level 1: 5, 6 and 9 tiles
            {1, 5, 5}, {1, 6, 12}, {1, 9, 27},
            // level 2: 4, 5 and 8 tiles
            {2, 4, 4}, {2, 5, 10}, {2, 8, 24},
        };
        for (int[] c : sizeAndGain) {
            board.scoreLevel = c[0];
            assertEquals(c[0] + "/" + c[1], c[2], remove(c[1]));
        }

        // With bonus mode on, a group of five earns 7, 10 and 30 at levels 0 to 2.
        board.bonusMode = true;
        int[] bonus = {7, 10, 30};
        for (int level = 0; level < 3; level++) {
            board.scoreLevel = level;
            assertEquals(bonus[level], remove(5));
        }
    }

    @Test
    public void tilesLeftAtTheEndGiveBonusPoints() {
        // Tiles left paired with bonus: none left adds 250, one adds 150, five add 25, and six or
        // twelve add nothing. The score text must follow the score.
        int[][] leftAndPoints = {{0, 250}, {1, 150}, {5, 25}, {6, 0}, {12, 0}};
        for (int[] c : leftAndPoints) {
            board.roundPoints = 0;
            board.score = 100;
            board.addPoints(c[0]);
            assertEquals(100 + c[1], board.score);
            assertEquals(String.valueOf(100 + c[1]), board.scoreText);
        }
    }

    @Test
    public void undoRestoresUpToThreeMoves() {
        // Each move first gives cell (move, 0) its own kind, so the kinds show which moves an undo
        // has rolled back.
        int[] scores = new int[5];
        for (int move = 1; move <= 4; move++) {
            board.cells[move][0].kind = move;
            remove(2);
            scores[move] = board.score;
        }
        board.undo();
        assertEquals(scores[3], board.score);
        assertEquals(4, board.cells[4][0].kind);
        board.undo();
        board.undo();
        assertEquals(scores[1], board.score);
        assertEquals(2, board.cells[2][0].kind);
        // A fourth undo changes nothing, so at most three moves are kept.
        board.undo();
        assertEquals(scores[1], board.score);
    }

    @Test
    public void removedTilesLetTheColumnFallThenEmptyColumnsCloseUp() {
        // The four layout rows land in rows 5 to 8; state 7 marks as removed column 0's rows 6 and
        // 7 and all of column 10.
        Emulator.layout(board, "1...........",
                "2.........3.",
                "4.........5.",
                "5.........3.");
        board.cells[0][6].state = 7;
        board.cells[0][7].state = 7;
        board.cells[10][6].state = 7;
        board.cells[10][7].state = 7;
        board.cells[10][8].state = 7;
        board.compactColumns();
        assertEquals(1, board.cells[0][7].kind);
        assertEquals(5, board.cells[0][8].kind);
        assertEquals(0, board.cells[0][5].kind);
        assertEquals(0, board.cells[10][8].kind);

        assertTrue(board.hasColumnGap());
        // Closing gaps shifts columns right, so column 0's remaining tiles end up in column 11.
        board.closeColumnGaps();
        assertFalse(board.hasColumnGap());
        assertEquals(1, board.cells[11][7].kind);
        assertEquals(5, board.cells[11][8].kind);
        assertEquals(0, board.cells[0][8].kind);
    }

    @Test
    public void noMovesAreLeftWhenNoTwoNeighboursMatch() {
        // A checkerboard of two kinds has no matching neighbours; each later step adds one
        // vertical or horizontal pair.
        Emulator.layout(board, "..........12",
                "..........21",
                "..........12");
        assertFalse(board.hasMoves());
        board.cells[11][6].kind = 1;
        assertTrue(board.hasMoves());
        board.cells[11][6].kind = 2;
        board.cells[0][8].kind = 3;
        board.cells[0][7].kind = 3;
        assertTrue(board.hasMoves());
        board.cells[0][7].kind = 0;
        // A pair side by side in the top row.
        board.cells[4][0].kind = 3;
        board.cells[5][0].kind = 3;
        assertTrue(board.hasMoves());
    }

    @Test
    public void theDifficultyPicksTheRowThatMustBeEmptied() {
        // Column 11 holds tiles in rows 5 to 8 only. At difficulty 0 the checked row is empty; at
        // 1 and 2 it is one these tiles fill.
        Emulator.layout(board, "...........1",
                "...........2",
                "...........1",
                "...........2");
        state.setDifficulty(0);
        assertTrue(state.isBonusRowEmpty());
        state.setDifficulty(1);
        assertFalse(state.isBonusRowEmpty());
        state.setDifficulty(2);
        assertFalse(state.isBonusRowEmpty());
    }
}
