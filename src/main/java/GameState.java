import javax.microedition.lcdui.Graphics;

/**
 * Game session state over a board of 12 columns by 9 rows; every cell array here is indexed
 * [column][row].
 */
public final class GameState {
    /**
     * Stays -1 until setDifficulty runs, so isBonusRowEmpty must not be called before that or the
     * row index is out of range.
     */
    private int bonusRow = -1;
    private boolean pendingCheck;
    private boolean cellMarked;

    public boolean finished;

    public int hintTimer;

    public int hintEndTimer;

    public boolean cursorOnGroup;

    private boolean closingGaps;

    public int cursorX;

    public int[] cursor;

    public boolean[][] cleared;

    public int cursorY;

    public Board board;

    public int state;

    public int difficulty;

    /**
     * Initializes the game state. Creates the tile board and the cleared grid, and
     * positions the cursor at column 6, row 4.
     */
    public GameState() {
        this.hintTimer = 5000;
        this.hintEndTimer = 2000;
        this.cursorX = 48;
        this.cursorY = 24;
        this.board = null;
        // State 8 is neither 0 nor 1, so moveCursor below leaves the cursor pixel position as set
        // above and only arms the timers and the group highlight.
        this.state = 8;
        this.difficulty = 1;
        this.board = new Board();
        this.cleared = new boolean[12][9];
        this.cursor = new int[2];

        this.cursor[0] = 6;
        this.cursor[1] = 4;

        this.moveCursor(this.cursor[0], this.cursor[1]);
        this.state = 8;
    }

    /**
     * Renders the game screen. Draws the tile grid and, in state 1, draws the
     * cursor on top when the cell under it is marked dirty.
     *
     * @param graphics The graphics context to draw into
     * @param flag Passed through to the board's drawing
     */
    public final void paint(Graphics graphics, boolean flag) {
        // Read before the board draws, so the cursor is overlaid only on a frame where its cell is
        // being repainted.
        this.cellMarked = this.board.cells[this.cursor[0]][this.cursor[1]].dirty;
        this.board.drawCells(graphics, flag);

        if (this.state == 1 && this.cellMarked) {
            // The clip keeps the tile image to the 6x6 cursor area.
            graphics.setClip(this.cursorX, this.cursorY, 6, 6);
            graphics.drawImage(Board.tileImage, this.cursorX, this.cursorY, 0);
        }
    }

    /**
     * Called every frame to advance game logic. Unless cursorOnGroup is set, runs two
     * timers: when the hint timer expires, a flood fill with state 8 is tried from
     * non-empty cells until one succeeds (which restarts the hint end timer); when the
     * hint end timer expires, every cell of type 8 is cleared. Then the board is
     * advanced, and states 4 and 5 mark columns for redraw until the board's
     * animations are done.
     *
     * @param elapsed Time delta since last frame in milliseconds
     * @param time Passed through to the board's advance
     */
    public final void update(int elapsed, int time) {
        int x;
        int y;

        if (!this.cursorOnGroup) {
            this.hintTimer -= elapsed;

            if (this.hintTimer <= 0) {
                // After the first expiry the hint period is 7000 ms; moveCursor puts it back to
                // 5000.
                this.hintTimer = 7000;

                y = 0;

                // Rows are scanned from 8 down and columns from 11 down. Setting x and i to -1
                // ends both loops (the next --x or --i gives -2), so at most one fill succeeds per
                // expiry.
                for (int i = 9; --i >= 0;) {
                    for (x = 12; --x >= 0;) {
                        if (this.board.cells[x][i].kind != 0 && this.board.floodFill(x, i, 8) > 0) {
                            this.hintEndTimer = 2000;
                            x = -1;
                            i = -1;
                        }
                    }
                }
            }

            // The hint end timer also counts down in the frame the hint timer fired. Because
            // moveCursor sets it to 0, the first update after a move clears all type-8 cells
            // unless a fill has just restarted it.
            this.hintEndTimer -= elapsed;

            if (this.hintEndTimer <= 0) {
                this.hintEndTimer = 7000;

                for (int i = 9; --i >= 0;) {
                    for (x = 12; --x >= 0;) {
                        if (this.board.cells[x][i].state == 8) {
                            this.board.cells[x][i].reset();
                        }
                    }
                }
            }
        }

        // Deferred to here so that several cursor moves in one frame run the group highlight only
        // once.
        if (this.pendingCheck) {
            this.pendingCheck = false;
            this.highlightGroup();
        }

        // The board advances every frame, even while cursorOnGroup stops both timers.
        this.board.advance(elapsed, time);

        switch (this.state) {
        case 0:
            return;

        case 1:
            break;

        case 4:
            if (!this.board.hasVanishingTile()) {
                for (x = 0; x < 12; x++) {
                    // Scanning upward from row 8, the first cleared cell marks itself and every
                    // smaller row index. The inner loop leaves y at -1, so only one run is marked
                    // per column.
                    for (y = 9; --y >= 0;) {
                        if (this.cleared[x][y]) {
                            for (; y >= 0; y--) {
                                this.board.dirty[x][y] = true;
                                this.board.cells[x][y].dirty = true;
                            }
                        }
                    }
                }
                // Entering state 5 compacts columns once; later frames wait for the board to
                // finish.
                this.finished = true;
                this.board.compactColumns();
                this.state = 5;
            }

            break;

        case 5:
            if (this.closingGaps) {
                for (y = 9; --y >= 0;) {
                    for (int j = 12; --j >= 0;) {
                        if (this.board.cells[j][y].state == 6) {
                            // Marks the type-6 cell and every smaller column index in that row,
                            // then moves on to the next row.
                            for (; j >= 0; j--) {
                                this.board.dirty[j][y] = true;
                                this.board.cells[j][y].dirty = true;
                            }

                        }
                    }
                }
            } else {
                for (x = 0; x < 12; x++) {
                    for (y = 9; --y >= 0;) {
                        if (this.cleared[x][y]) {
                            for (; y >= 0; y--) {
                                this.board.dirty[x][y] = true;
                                this.board.cells[x][y].dirty = true;
                            }
                        }
                    }
                }
            }

            // While a column gap remains, each pass closes gaps and stays in state 5 with
            // closingGaps set. Only a settled board returns to state 0 and highlights the group
            // again.
            if (!this.board.hasMovingTile()) {
                this.closingGaps = false;
                if (this.board.hasColumnGap()) {
                    this.closingGaps = true;
                    this.board.closeColumnGaps();
                    return;
                }

                this.board.resetAllTiles();
                this.state = 0;
                this.highlightGroup();
            }
        }
    }

    /**
     * Resets the game for a new round. Optionally re-initializes the board cells,
     * moves the cursor back to column 6, row 4 and resets the board.
     *
     * @param reseed If true, the board cells are initialized again
     */
    public final void reset(boolean reseed) {
        if (reseed) {
            this.board.initCells();
        }

        this.cursor[0] = 6;
        this.cursor[1] = 4;

        this.moveCursor(this.cursor[0], this.cursor[1]);
        this.board.reset();
    }

    /**
     * Moves the selection cursor to a new grid position, wrapping at the edges.
     * Recalculates the pixel coordinates (cursorX, cursorY) and marks the old cell
     * dirty so it gets redrawn. The cursor only moves in states 0 and 1; the timers
     * are reset in any case.
     *
     * @param col New column index (0-11)
     * @param row New row index (0-8)
     */
    public final void moveCursor(int col, int row) {
        int x;
        int y;

        // These three lines run on every call, even when the state forbids moving.
        this.pendingCheck = true;
        this.hintTimer = 5000;
        this.hintEndTimer = 0;

        if (this.state == 0 || this.state == 1) {
            // Any column past either edge goes to the opposite edge, so 12 gives 0 and -1 gives
            // 11; rows wrap the same way between 0 and 8.
            if (col > 11) {
                col = 0;
            } else if (col < 0) {
                col = 11;
            }

            if (row > 8) {
                row = 0;
            } else if (row < 0) {
                row = 8;
            }

            // Both axes read the same cellPositions table; only x gets the 12-pixel offset. The
            // old cell is marked dirty before the cursor indices are overwritten, so the old
            // position gets redrawn.
            x = DCDuckMain.cellPositions[col] + 12;
            y = DCDuckMain.cellPositions[row];
            // Marks old position as dirty
            this.board.dirty[this.cursor[0]][this.cursor[1]] = true;
            // Marks old cell as dirty
            this.board.cells[this.cursor[0]][this.cursor[1]].dirty = true;
            // Updates cursor column
            this.cursor[0] = col;
            // Updates cursor row
            this.cursor[1] = row;
            // Sets cursor pixel X
            this.cursorX = x;

            // Sets cursor pixel Y
            this.cursorY = y;
        }
    }

    /**
     * Highlights the group under the cursor. Clears the old highlight and
     * runs a flood fill with state 3 from the cursor position; cursorOnGroup is set when
     * the fill reaches anything.
     */
    private void highlightGroup() {
        // Marks are refreshed first so the fill sees the current board.
        this.board.clearHighlight();

        // A fill that reaches anything freezes both hint timers in update.
        if (this.board.floodFill(this.cursor[0], this.cursor[1], 3) > 0) {
            this.cursorOnGroup = true;
        } else {
            this.cursorOnGroup = false;
        }
    }

    /**
     * Checks the row of cells at index {@code bonusRow} (chosen by the difficulty).
     *
     * @return true if every cell in that row is empty (kind 0)
     */
    public final boolean isBonusRowEmpty() {
        // Walks column indices 11 down to 0 along the single row selected by difficulty.
        int i = 12;
        do {
            if (--i < 0) {
                return true;
            }
            if (this.board.cells[i][this.bonusRow].kind == 0) {
                continue;
            }
            return false;
        } while (true);
    }

    /**
     * Sets the difficulty level. Stores the value, passes it to the board's
     * scoreLevel, selects the row checked by isBonusRowEmpty and sets the board's
     * color count to 5.
     *
     * @param difficulty New difficulty level (0-2)
     */
    public final void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
        this.board.scoreLevel = this.difficulty;

        // A value outside 0-2 leaves the previously selected row unchanged.
        switch (this.difficulty) {
        case 0:
            this.bonusRow = 4;
            break;

        case 1:
            this.bonusRow = 5;
            break;

        case 2:
            this.bonusRow = 6;
            break;
        }

        this.board.colorCount = 5;
    }

    /**
     * Transitions the game to a new state. Entering state 1 marks the cell under
     * the cursor for redraw.
     *
     * @param newState New state value
     */
    public final void setState(int newState) {
        this.state = newState;

        switch (this.state) {
        case 0:
            return;
        case 1:
            // Entering state 1 marks the cursor cell dirty, which is the condition paint needs to
            // draw the cursor.
            this.board.cells[this.cursor[0]][this.cursor[1]].dirty = true;
            this.board.dirty[this.cursor[0]][this.cursor[1]] = true;
        }

    }
}
