/*
 * Keeps a 12 by 9 grid of Tweener cells, the score and a three-slot undo ring for a tile-matching
 * board. The constructor leaves every cell null, so initCells must run before any other method
 * touches cells. A typical turn works in stages. floodFill puts a same-kind group into a state.
 * clearMarked starts state-3 cells cycling, snapshots the board and scores the group.
 * compactColumns drops cells down over state-7 ones, and closeColumnGaps shifts columns right into
 * columns with an empty bottom cell. advance and drawCells run each frame and share per-cell and
 * board-level dirty flags that markRect, floodFill and copyDirty also use.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game grid of 12 columns by 9 rows, indexed cells[col][row]. A cell's kind field holds its tile
 * kind, with 0 meaning empty. Its state field drives selection and removal: clearMarked removes
 * state 3 and compactColumns removes state 7.
 */
public final class Board {

    /**
     * Running total; clearMarked adds each gain to it and addPoints adds roundPoints.
     */
    public int score;
    /**
     * Bonus that addPoints grows and then adds to score; only reset zeroes it.
     */
    public int roundPoints;
    /**
     * Points from the latest clearMarked call, with its "+n" text kept in gainText; clearGain
     * zeroes both.
     */
    public int lastGain;
    /**
     * Decimal text of score, refreshed whenever a method here changes score; null after reset.
     */
    public String scoreText;
    public String gainText;
    /**
     * Indexed [col][row]. Entries hold no Tweener until initCells runs, and compactColumns
     * reorders the objects within a column.
     */
    public Tweener[][] cells;
    /**
     * Board-level copy of cell dirtiness, [col][row]. advance, markRect, floodFill,
     * closeColumnGaps and clearHighlight set entries true, and copyDirty reads them out.
     */
    public boolean[][] dirty;
    /**
     * Three undo snapshots of cell kinds, [slot][col][row]. A slot whose [0][0] entry is -1 is
     * unused; a kind of 0 there still counts as a saved slot.
     */
    public int[][][] history;
    /**
     * Score saved with each history slot, paired with historyBonus for bonusMode.
     */
    public int[] historyScore;
    /**
     * Slot of the latest snapshot. saveHistory moves it forward and undo moves it back, both
     * wrapping within 0 to 2.
     */
    public int historyIndex;
    /**
     * Pixel origin of the grid, added to every drawn cell position; the constructor sets offsetX
     * to 12.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    public Random random = new Random(System.currentTimeMillis());
    static Image tileImage;
    /**
     * Scratch list, up to 9 long, for compactColumns to hold the Tweener objects removed from one
     * column.
     */
    private Tweener[] column;
    /**
     * Right and bottom pixel limits that drawClipped cuts tiles at, set in the constructor.
     */
    private int boardRight = 0;
    private int boardBottom = 0;
    /**
     * Selects the group-size tiers and the bonus multiplier in calcScore: 0, 1, or any other
     * value.
     */
    public int scoreLevel = 1;
    /**
     * Random fills give kinds 1 to colorCount.
     */
    public int colorCount = 5;
    public boolean[] historyBonus;
    /**
     * When set, calcScore multiplies each gain by a factor that depends on scoreLevel.
     */
    public boolean bonusMode;
   
    public Board() {
        this.column = new Tweener[9];
        this.offsetX = 12;
        this.offsetY = 0;
        // The edges are the grid origin plus the cellOffsets entries at indexes 12 and 9, the
        // column and row counts.
        this.boardRight = DCDuckMain.cellOffsets[12] + this.offsetX;
        this.boardBottom = DCDuckMain.cellOffsets[9] + this.offsetY;        
        this.cells = new Tweener[12][9];        
        this.dirty = new boolean[12][9];
        this.history = new int[3][12][9];
        this.historyScore = new int[3];
        this.historyBonus = new boolean[3];
        // tileImage is static, so every Board shares the sheet loaded by the latest constructor.
        tileImage = ResourceManager.loadImage(-2147483638);        
    }
   
	/**
	 * Allocates a new Tweener for every cell. Until this runs the grid holds nulls, and drawing,
	 * reset or undo would throw NullPointerException.
	 */
	public final void initCells() {
        int row = 9;

        while(true) {
            --row;
            if (row < 0) {
                return;
            }

            int col = 12;

            while(true) {
                --col;
                if (col < 0) {
                    break;
                }

                this.cells[col][row] = new Tweener();
            }
        }
    }

    /**
     * Steps each cell by dt and copies its dirty flag into the board grid. A true flag is latched,
     * but a false one leaves the board entry as it was. The second argument is not read.
     */
    public final void advance(int dt, int unused) {
        boolean cellDirty = false;
        int row = 9;

        while(true) {
            --row;
            if (row < 0) {
                return;
            }

            int col = 12;

            while(true) {
                --col;
                if (col < 0) {
                    break;
                }
                Tweener cell = this.cells[col][row];
                cell.advance(dt);
                cellDirty = cell.dirty;
                if(cellDirty) this.dirty[col][row] = cellDirty;
            }
        }
    }

    /**
     * True while any cell is in state 1, 5 or 6; the scan stops at the first match.
     */
    public final boolean hasMovingTile() {
        int y = 9;

        while(--y >= 0) {
            int x = 12;
            while(--x >= 0) {
            	Tweener c;
            	if ((c=this.cells[x][y]).state == 1 || c.state == 5 || c.state == 6) return true;
            }
        }
        return false;
    }
    /**
     * True while any cell is in state 4.
     */
    public final boolean hasVanishingTile() {
        
    	int row = 9;

        while(true) {
            --row;
            if (row < 0) {
                return false;
            }

            int col = 12;

            while(true) {
                --col;
                if (col < 0) {
                    break;
                }

                if (this.cells[col][row].state == 4) {
                    return true;
                }
            }
        }        
    }

    /**
     * Draws the region of a sheet image at (srcX, srcY) into a width by height box at (x, y). The
     * box is clipped to the board's right, bottom and left edges, and the caller's clip is
     * restored afterwards.
     */
    private void drawClipped(Graphics g, Image image, int x, int y, int width, int height, int srcX, int srcY) {
        boolean visible = true;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int rightEdge = x + width;
        if (rightEdge > this.boardRight) {
            // A box starting past boardRight is hidden. Otherwise width is cut to the part left of
            // it; for example, x = boardRight - 2 with width 6 keeps 2 pixels.
            if (x > this.boardRight) {
                visible = false;
            }

            width = this.boardRight - x;
            if (width <= 0) {
                visible = false;
            }
        }

        int bottomEdge = y + height;
        if (bottomEdge > this.boardBottom) {
            if (y > this.boardBottom) {
                visible = false;
            }

            height = this.boardBottom - y;
            if (height <= 0) {
                visible = false;
            }
        }

        if (visible) {
            // Overhang left of the grid origin is trimmed from the clip only: x = offsetX - 2 with
            // width 6 clips from offsetX with width 4.
            if (x < this.offsetX) {
                g.setClip(this.offsetX, y, width - (this.offsetX - x), height);
            } else {
                g.setClip(x, y, width, height);
            }

            // The whole sheet is drawn shifted by (srcX, srcY) so that its region at that point
            // lands on the box, and the clip hides the rest of the sheet.
            g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
     
    /**
     * Draws each non-empty, unfinished cell that is dirty, or every such cell when drawAll is set.
     * Only kinds 1 to 5 are drawn. Each kind has its own base x in the tile sheet, and
     * cellOffsets[frame] is added to it. A tile is 6 by 6 pixels, placed at its column and row
     * position plus the grid origin plus the cell's current tween offset.
     */
    public final void drawCells(Graphics g, boolean drawAll) {
        int srcX = 0;
        int srcY = 0;
        int row = 9;

        while(true) {
            --row;
            if (row < 0) {
                return;
            }

            int col = 12;

            while(true) {
                --col;
                if (col < 0) {
                    break;
                }

                Tweener cell = this.cells[col][row];
                if (cell.kind != 0 && (drawAll || cell.dirty) && !cell.isFinished()) {
                    switch(cell.kind) {
                    
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        switch(cell.kind) {
                        case 1:
                            srcX = 96 + DCDuckMain.cellOffsets[cell.frame];
                            break;
                        case 2:
                            srcX = 6 + DCDuckMain.cellOffsets[cell.frame];
                            break;
                        case 3:
                            srcX = 126 + DCDuckMain.cellOffsets[cell.frame];
                            break;
                        case 4:
                            srcX = 36 + DCDuckMain.cellOffsets[cell.frame];
                            break;
                        case 5:
                            srcX = 66 + DCDuckMain.cellOffsets[cell.frame];
                            break;
                        default:
                            srcX = DCDuckMain.cellOffsets[cell.frame];
                            break;
                        }

                        srcY = 0;
                        int drawX = DCDuckMain.cellPositions[col] + this.offsetX + cell.curX;
                        int drawY = DCDuckMain.cellPositions[row] + this.offsetY + cell.curY;
                        this.drawClipped(g, tileImage, drawX, drawY, 6, 6, srcX, srcY);
                        // Only cells in state 0 or 7 lose their dirty flag here, so cells in any
                        // other state are redrawn on every call, even with drawAll false.
                        if (cell.state == 0 || cell.state == 7) {
                            cell.dirty = false;
                        }
                    }

                    
                }
            }
        }
    }

    /**
     * Zeroes every score field, clears bonus mode and refills the board with random tiles, which
     * also empties the undo history.
     */
    public final void reset() {
        this.roundPoints = 0;
        this.score = 0;
        this.scoreText = null;
        this.lastGain = 0;
        this.gainText = null;
        this.bonusMode = false;
        this.initBoard(false);
    }

    /**
     * With undoMode false, gives every cell a random kind with no offset or motion, marks all
     * three history slots unused and sets historyIndex to 0. With undoMode true, it restores the
     * latest snapshot through undo instead.
     */
    private void initBoard(boolean undoMode) {
    	
    	if (!undoMode) {
			int row = 9;

			while (true) {
				--row;
				if (row < 0) {
					return;
				}

				int col = 12;

				while (true) {
					--col;
					if (col < 0) {
						break;
					}

					Tweener cell;
					(cell = this.cells[col][row]).setPosition(0, 0);
					cell.setTarget(0, 0);
					int rnd;
					// Negative draws are flipped before the modulo so that the kind falls in 1 to
					// colorCount; for example, rnd = -12 with colorCount 5 becomes 12 % 5 + 1 = 3.
					if ((rnd = this.random.nextInt()) < 0) {
						rnd = -rnd;
					}

					cell.setKind(rnd % this.colorCount + 1);
					cell.reset();
					int slot = 3;

					while (true) {
						--slot;
						if (slot < 0) {
							break;
						}

						this.history[slot][col][row] = -1;
						this.historyScore[slot] = -1;
						this.historyBonus[slot] = false;
						this.historyIndex = 0;
					}
				}
			}
		}
    	else {
    		this.undo();
    	}
    }

    /**
     * Moves historyIndex to the next slot first, wrapping 2 to 0, then stores every cell's kind
     * plus score and bonusMode there. A fourth save in a row overwrites the oldest of the three.
     */
    private void saveHistory() {
        if (++this.historyIndex == 3) {
            this.historyIndex = 0;
        }

        int row = 9;

        while(true) {
            --row;
            if (row < 0) {
                this.historyScore[this.historyIndex] = this.score;
                this.historyBonus[this.historyIndex] = this.bonusMode;
                return;
            }

            int col = 12;

            while(true) {
                --col;
                if (col < 0) {
                    break;
                }
                this.history[this.historyIndex][col][row] = this.cells[col][row].kind;
            }
        }
    }

    /**
     * Restores the snapshot at historyIndex if that slot holds one. The saved kinds go back with
     * no tween offset, the cells are marked dirty, and score, its text and bonusMode are restored.
     * The slot is then marked unused and the index steps back, wrapping 0 to 2. Repeated calls
     * therefore walk back through up to three saves, and do nothing once none is left.
     */
    public final void undo() {
        if (this.history[this.historyIndex][0][0] >= 0) {
            int row = 9;

            while(true) {
                --row;
                if (row < 0) {
                    break;
                }

                int col = 12;

                while(true) {
                    --col;
                    if (col < 0) {
                        break;
                    }

                    Tweener cell;
                    (cell = this.cells[col][row]).setPosition(0, 0);
                    cell.setTarget(0, 0);
                    cell.setKind(this.history[this.historyIndex][col][row]);
                    cell.reset();
                    cell.dirty = true;
                }
            }

            this.score = this.historyScore[this.historyIndex];
            this.scoreText = String.valueOf(this.score);
            this.bonusMode = this.historyBonus[this.historyIndex];
            this.history[this.historyIndex][0][0] = -1;
            if (--this.historyIndex < 0) {
                this.historyIndex = 2;
            }
        }
    }

    public final void resetAllTiles() {
        int row = 9;

        while(true) {
            --row;
            if (row < 0) {
                return;
            }

            int col = 12;

            while(true) {
                --col;
                if (col < 0) {
                    break;
                }

                this.cells[col][row].reset();
            }
        }
    }

    /**
     * Starts every state-3 cell cycling and reports it in cleared. All other cells get false, so
     * every entry of the caller's 12 by 9 array is overwritten. Returns how many cells were
     * started.
     */
    public final int clearMarked(boolean[][] cleared) {
        int count = 0;
        int row = 9;

        while(true) {
            --row;
            if (row < 0) {
                // The snapshot is taken after the cells are marked but before score changes, so
                // undo gets back the pre-clear score. A single cell still saves history but scores
                // 0, so gainText keeps its earlier value.
                if (count > 0) {
                    this.saveHistory();
                    this.lastGain = this.calcScore(count);
                    if (this.lastGain > 0) {
                        this.setGainText(this.lastGain);
                    }

                    this.score += this.lastGain;
                    this.scoreText = String.valueOf(this.score);
                }

                return count;
            }

            int col = 12;

            while(true) {
                --col;
                if (col < 0) {
                    break;
                }

                Tweener cell;
                if ((cell = this.cells[col][row]).state == 3) {
                    cell.beginCycle();
                    cleared[col][row] = true;
                    ++count;
                } else {
                    cleared[col][row] = false;
                }
            }
        }
    }


    /**
     * Builds text such as "+14" for a gain of 14.
     */
    private void setGainText(int gain) {
        this.gainText = (new StringBuffer()).append("+").append(String.valueOf(gain)).toString();
    }

    public final void clearGain() {
        this.lastGain = 0;
        this.gainText = null;
    }

    /**
     * Fewer than 2 cells score nothing. Otherwise the count is multiplied by 1, 2 or 3 by tier. At
     * scoreLevel 0 the higher tiers start at 7 and 10, at level 1 at 6 and 9, and at any other
     * level at 5 and 8. For example, 7 cells at level 1 give 7 << 1 = 14.
     */
    private int calcScore(int count) {
        int points = 0;
        if (count < 2) {
            return 0;
        } else {
            if (this.scoreLevel == 0) {
                if (count < 7) {
                    points = count;
                } else if (count < 10) {
                    points = count << 1;
                } else {
                    points = count * 3;
                }
            } else if (this.scoreLevel == 1) {
                if (count < 6) {
                    points = count;
                } else if (count < 9) {
                    points = count << 1;
                } else {
                    points = count * 3;
                }
            } else if (count < 5) {
                points = count;
            } else if (count < 8) {
                points = count << 1;
            } else {
                points = count * 3;
            }

            // Bonus multiplies by 1.5 rounded down at level 0 (5 becomes 15 >> 1 = 7), by 2 at
            // level 1 (14 becomes 28) and by 3 at any other level.
            if (this.bonusMode) {
                if (this.scoreLevel == 0) {
                    points *= 3;
                    points >>= 1;
                } else if (this.scoreLevel == 1) {
                    points <<= 1;
                } else {
                    points *= 3;
                }
            }

            return points;
        }
    }

    /**
     * Grows roundPoints by the number of tiles left, then adds all of roundPoints to score. None
     * left adds 250. From 1 to 5 left, it adds 25 per tile short of 6, and exactly 1 left gets 25
     * more: 3 gives 75 and 1 gives 150. Six or more left add nothing, though score still gains the
     * current roundPoints.
     */
    public final void addPoints(int remaining) {
        if (remaining == 0) {
            this.roundPoints += 250;
        } else if (remaining < 10) {
            if (remaining < 6) {
                this.roundPoints += 25 * (6 - remaining);
            }

            if (remaining == 1) {
                this.roundPoints += 25;
            }
        }

        this.score += this.roundPoints;
        this.scoreText = String.valueOf(this.score);
    }

    /**
     * Counts cells with a non-zero kind, a value from 0 to 108.
     */
    public final int countTiles() {
        int count = 0;

        int col = 12;
        while(true) {
            --col;
            if (col < 0) {
                return count;
            }

            int row = 9;

            while(true) {
                --row;
                if (row < 0) {
                    break;
                }

                if (this.cells[col][row].kind != 0) {
                    ++count;
                }
            }
        }
    }

    /**
     * Scans the bottom row from right to left. Returns true when a tile stands left of an empty
     * bottom cell, which is the case closeColumnGaps closes.
     */
    public final boolean hasColumnGap() {
        boolean gapFound = false;
       
        int col = 12;
        while(true) {
            --col;
            if (col < 0) {
                break;
            }

            // Once an empty bottom cell has been seen, any tile further left means there is a gap.
            if (this.cells[col][8].kind ==0)
            {
            	gapFound = true;
            }
            else if (gapFound) 
            {
            	return true;
            }
        }

        return false;
    }

    /**
     * Moves columns right into columns whose bottom cell is empty. target starts at the rightmost
     * such column. Each non-empty column left of it copies its kinds into target, is emptied and
     * marked dirty, and then target steps one column left. Only kinds move, not Tweener objects.
     */
    public final void closeColumnGaps() {
        int target = -1;

        int col = 12;
        while(true) {
            --col;
            if (col < 0) {
                break;
            }

            if (this.cells[col][8].kind == 0) {
                if (target == -1) {
                    target = col;
                }
            } else if (target != -1) {
                int row = 9;

                while(true) {
                    --row;
                    if (row < 0) {
                        break;
                    }

                    this.cells[target][row].kind = this.cells[col][row].kind;
                    // The target cells are tweened with an x of minus cellPositions[distance] and
                    // a duration of 125 per column moved. A column going from 9 to 11 uses
                    // cellPositions[2] and 250.
                    this.cells[target][row].setTargetTimed(-DCDuckMain.cellPositions[target - col], 0, 125 * (target - col));
                    this.cells[col][row].kind = 0;
                    this.cells[col][row].dirty = true;
                    this.dirty[col][row] = true;
                }

                --target;
            }
        }
    }

    /**
     * Works on each column from the bottom row up. A state-7 cell is emptied, reset and set aside,
     * and shift counts how many are gone. Each cell above a removal moves down shift rows, tweened
     * by minus cellPositions[shift] in y over 125 per row. Cells below every removal are only
     * reset. The set-aside objects then fill the top rows, so each column ends with 9 non-null
     * cells. For example, with rows 7 and 8 removed, row 6 lands on row 8 over 250 and the removed
     * cells fill rows 1 and 0.
     */
    public final void compactColumns() {
            
        for(int c=0; c < 12; ++c) {	        	
        	// Clears the scratch list left over from the previous column.
        	for(int x=0; x < 9; ++x) {
        		this.column[x]=null;
        	}
        	int shift = 0;
            int removed = 0;
        	
            for(int r=9;--r >=0;){
            		if(this.cells[c][r].state==7){
                        this.column[removed] = this.cells[c][r];
                        ++removed;
                        
                        this.cells[c][r].setKind(0);
                        this.cells[c][r].reset();
                        this.cells[c][r]=null;
                        ++shift;
                    } else if(shift > 0) {
                    	this.cells[c][r+shift]=this.cells[c][r];
                    	this.cells[c][r]=null;
                        this.cells[c][r+shift].setTargetTimed(0, -DCDuckMain.cellPositions[shift], 125 * shift);
                    } else {
                        (this.cells[c][r]).reset();
                    }
            }

            if (removed > 0) {
                int index = 0;

                // Taken in order from column[0], the first removed cell goes to row removed - 1
                // and the last one to row 0.
                for(int slot = removed; slot > 0; --slot) {
                    Tweener cell = this.column[index];
                   
                    this.column[index] = null;
                    this.cells[c][slot-1] = cell;
                    ++index;
                }
            }
          }
        }

    /**
     * Marks every cell a pixel rectangle covers as dirty, in both flag sets. Pixels become indexes
     * by subtracting the origin and dividing by the 6-pixel cell size. Right and bottom are
     * exclusive and clamped to 12 and 9. With offsetX 12, left 12 and right 32 give columns 0 to
     * 2, since (32 - 12) / 6 = 3. Left and top are not clamped, so they must lie no more than 5
     * pixels before the origin or an index goes negative.
     */
    public final void markRect(int left, int top, int right, int bottom) {
        int topRow = (top - this.offsetY) / 6;
        int leftCol = (left - this.offsetX) / 6;
        int bottomRow = (bottom - this.offsetY) / 6;
        int rightCol = (right - this.offsetX) / 6;
        int maxRow = Math.min(9, bottomRow);
        int maxCol = Math.min(12, rightCol);

        for(int row = topRow; row < maxRow; ++row) {
            for(int col = leftCol; col < maxCol; ++col) {
                this.cells[col][row].dirty = true;
                this.dirty[col][row] = true;
            }
        }
    }

    

    /**
     * Resets every state-3 cell and marks it dirty, dropping a marking without removing the tiles.
     */
    public final void clearHighlight() {
        int col = 12;

        while(true) {
            --col;
            if (col < 0) {
                return;
            }

            int row = 9;

            while(true) {
                --row;
                if (row < 0) {
                    break;
                }

                Tweener cell;
                if ((cell = this.cells[col][row]).state == 3) {
                    cell.reset();
                    this.dirty[col][row] = true;
                    this.cells[col][row].dirty = true;
                }
            }
        }
    }

    /**
     * Puts the cell at (x, y) and its connected same-kind cells into fillState, giving each a
     * random progress of 0 to 499. A start cell in state 1 or 4, or with kind 0, is left alone but
     * still marked dirty. The return counts only the four direct neighbours that end in fillState,
     * not the group size. When that count is 0 the start cell is reset, so a lone tile stays
     * unmarked.
     */
    public final int floodFill(int x, int y, int fillState) {
        int count = 0;
       
        Tweener cell = this.cells[x][y];
        this.dirty[x][y] = true;
        this.cells[x][y].dirty = true;
        if (cell.state != 4 && cell.state != 1 && cell.kind != 0) {
            cell.progress = Math.abs(this.random.nextInt()) % 500;
            cell.state = fillState;
            if (this.fillNeighbor(x, y, 0, -1, fillState)) {
                ++count;
            }

            if (this.fillNeighbor(x, y, 0, 1, fillState)) {
                ++count;
            }

            if (this.fillNeighbor(x, y, -1, 0, fillState)) {
                ++count;
            }

            if (this.fillNeighbor(x, y, 1, 0, fillState)) {
                ++count;
            }

            if (count == 0) {
                cell.reset();
            }

            return count;
        } else {
            return count;
        }
    }

    
    /**
     * Adds the neighbour at (x + dx, y + dy) if it has the kind of (x, y) and is not yet in
     * fillState, then recurses from it in the three directions other than back. Off-grid
     * neighbours return false. Returns true whenever the neighbour is in fillState afterwards,
     * including when it already was.
     */
    private boolean fillNeighbor(int x, int y, int dx, int dy, int fillState) {
        if (x + dx < 0 || x + dx >= 12 || y + dy < 0 || y + dy >= 9) return false;
        // The fillState check stops the recursion from revisiting a cell, so it ends once the
        // connected group is filled.
        if (this.cells[x][y].kind == this.cells[x + dx][y + dy].kind && this.cells[x + dx][y + dy].state != fillState) {
            this.cells[x + dx][y + dy].dirty = true;
            this.cells[x + dx][y + dy].progress = Math.abs(this.random.nextInt()) % 500;
            this.cells[x + dx][y + dy].state = fillState;
            if (dx == 0 && dy == -1) {
                this.fillNeighbor(x + dx, y + dy, 0, -1, fillState);
                this.fillNeighbor(x + dx, y + dy, -1, 0, fillState);
                this.fillNeighbor(x + dx, y + dy, 1, 0, fillState);
            }

            if (dx == 0 && dy == 1) {
                this.fillNeighbor(x + dx, y + dy, 0, 1, fillState);
                this.fillNeighbor(x + dx, y + dy, -1, 0, fillState);
                this.fillNeighbor(x + dx, y + dy, 1, 0, fillState);
            }

            if (dx == 1 && dy == 0) {
                this.fillNeighbor(x + dx, y + dy, 0, -1, fillState);
                this.fillNeighbor(x + dx, y + dy, 0, 1, fillState);
                this.fillNeighbor(x + dx, y + dy, 1, 0, fillState);
            }

            if (dx == -1 && dy == 0) {
                this.fillNeighbor(x + dx, y + dy, 0, -1, fillState);
                this.fillNeighbor(x + dx, y + dy, 0, 1, fillState);
                this.fillNeighbor(x + dx, y + dy, -1, 0, fillState);
            }
        }

        return this.cells[x + dx][y + dy].state == fillState;
    }

    /**
     * out must be at least 12 by 9, indexed [col][row].
     */
    public final void copyDirty(boolean[][] out) {
        int row = 9;

        while(true) {
            --row;
            if (row < 0) {
                return;
            }

            int col = 12;

            while(true) {
                --col;
                if (col < 0) {
                    break;
                }

                out[col][row] = this.dirty[col][row];
            }
        }
    }

    /**
     * True if two adjacent non-empty cells share a kind. Each cell is compared with its left and
     * upper neighbour (in row 0 with its left one only), then column 0 is checked vertically on its
     * own.
     */
    public final boolean hasMoves() {
        int row = 9;

        while(true) {
            --row;
            if (row < 0) {
                // Second pass: each column-0 cell is compared with the cell above it, rows 8 down
                // to 1.
                row = 9;

                while(true) {
                    --row;
                    if (row <= 0) {
                        return false;
                    }

                    Tweener cell;
                    Tweener above;
                    if ((cell = this.cells[0][row]).kind != 0 && cell.kind == (above = this.cells[0][row - 1]).kind) {
                        return true;
                    }
                }
            }

            int col = 12;

            while(true) {
                --col;
                // Stops at column 1, as column 0 has no left neighbour.
                if (col <= 0) {
                    break;
                }

                Tweener cell;
                Tweener left;
                Tweener above;
                if ((cell = this.cells[col][row]).kind != 0) {
                    left = this.cells[col - 1][row];
                    above = row > 0 ? this.cells[col][row - 1] : left;
                    if (cell.kind == left.kind || cell.kind == above.kind) {
                        return true;
                    }
                }
            }
        }
    }
}
