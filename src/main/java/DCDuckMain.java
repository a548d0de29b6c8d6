/*
 * Runs a tile-clearing board game on a MIDP canvas in three stages. Two timed splash phases come
 * first, then resources load in steps of ten through repeated start calls, then a play loop is
 * driven by playState. The update method advances the board, detects the end of a round and moves
 * a SlidingBanner through slide-in (1), shown (3) and slide-out (2) before returning to play (0).
 * The paint method redraws only dirty cells plus the rectangle the banner sweeps. Key input
 * becomes numeric actions, and menu transitions are queued in pendingAction for tick to carry out;
 * Storage int slot 8 both persists and selects the difficulty.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCDuckMain extends GameMIDlet implements GameScreen {

  /**
   * Half the screen size, computed once in the constructor and shared statically with the splash
   * and dialog drawing.
   */
  public static int centerX;
  public static int centerY;

  public static Font font = null;

  /**
   * Single row returned unchanged by getLevels.
   */
  static final int[][] levels = {{2, 3, 5}};

  /**
   * Pixel offset of each board column or row index at 6 pixels per cell; index 12 is the right
   * edge of the 12-column board.
   */
  public static int[] cellPositions;
  public static int[] cellOffsets;

  /**
   * phase is -1 outside the splash, 0 for the first image and 1 for the second; keyPressed treats
   * any phase other than -1 as a splash skip.
   */
  private int phase, phaseDeadline;
  private boolean skipRequested;

  private String message;
  public boolean loaded;
  public int loadStep;

  private SlidingBanner panel;
  private GameState board;

  /**
   * -1 while loading, 0 in play, 1 while the banner slides in, 3 while it is shown, 2 while it
   * slides out, and 4 when a new level waits for its intro banner.
   */
  public int playState;

  private boolean firstRun;

  /**
   * Indexed [column][row], 12 by 9, and refilled from the board through copyDirty just before each
   * paintBoard call.
   */
  private boolean[][] dirtyCells;
  private boolean boardDirty, panelDirty;

  public int barX, barY, textY, barWidth, barHeight;
  public String loadingText;
  /**
   * pendingAction holds the code of a deferred menu transition (1 to 4) that tick performs and
   * then resets to 0; timer counts down the time the banner stays shown.
   */
  private int blinkTimer, delay, timer, pendingAction;

  private boolean soundEnabled;

  /**
   * roundOver is set when a round ends, so that the next state-0 pass records the score instead of
   * judging the board again.
   */
  private boolean repaintRequested, needsRedraw, roundOver;

  Command primaryCommand;
  Command secondaryCommand;
  private String label;
  public TileMap easyBackground, normalBackground, hardBackground, boardBackground;
  public Image spriteSheet, backgroundImage, edgeImage;
  public boolean waiting;
  private Image firstSplash, secondSplash;
  private Command emptyCommand;
  private Image emptyImage;
  /**
   * Millisecond timestamp of the previous update call, where 0 means none has been seen yet.
   */
  private int lastValue;

  public DCDuckMain() {
    new Random(System.currentTimeMillis());

    firstRun = true;
    boardDirty = true;
    panelDirty = true;
    phase = -1;
    phaseDeadline = -1;
    skipRequested = false;
    firstSplash = null;
    secondSplash = null;
    repaintRequested = false;
    pendingAction = 0;
    emptyCommand = null;
    emptyImage = null;
    soundEnabled = true;

    // Halves by shifting, e.g. a 240 by 320 screen gives a center of 120, 160.
    centerX = GameMIDlet.screenWidth >> 1;
    centerY = GameMIDlet.screenHeight >> 1;
  }

  protected final void initialize() {

    Storage.setSmallSlot(8, 1);
    Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Counts i from 8 down to 0, preloading nine consecutive sound ids; playSound accepts exactly
    // this range.
    int i = 9;
    while(--i >= 0) {
      EventSounds.load(-2147483631 + i);
    }

    Storage.setSmallSlot(6, 1);
    message = ResourceManager.getString(44);

    // The bar starts at one eighth of the width and spans three quarters of it, so it is centered;
    // a 240-pixel width gives barX 30 and barWidth 180, and barY sits at three quarters of the
    // height.
    textY = GameMIDlet.screenHeight >> 1;
    barX = GameMIDlet.screenWidth >> 3;
    barY = GameMIDlet.screenHeight - (GameMIDlet.screenHeight >> 2);

    barWidth = GameMIDlet.screenWidth - (GameMIDlet.screenWidth >> 2);
    barHeight = 10;

    // Math.max(9, 12) + 1 gives 13 entries, one past the larger board dimension, so index 12 can
    // be read as the right board edge.
    cellPositions = new int[Math.max(9, 12) + 1];
    cellOffsets   = new int[Math.max(9, 12) + 1];

    // Each entry is its index times 6, e.g. index 12 maps to 72 pixels.
    int len = cellPositions.length;
    while (--len >= 0) {
      cellPositions[len] = len * 6;
      cellOffsets[len] = len * 6;
    }
  }

  /**
   * Waits up to one second on this object's monitor before restoring input; zeroing timer means a
   * banner still shown in state 3 starts sliding out on the next update.
   */
  protected final void resumeGame() {
    try {
      synchronized(this) {
        wait(1000L);
      }
    } catch(InterruptedException e) {}

    if(Storage.getScreen() != 0 && Storage.getScreen() != 2) {
      display.setSoftKey(primaryCommand, null);
    }

    timer = 0;
  }

  /**
   * The menu transition is queued only after loading finishes, because tick and the menu need the
   * loaded game; sounds stop before the one-second wait.
   */
  protected final void pauseGame() {
    if(loaded) {
      pendingAction = 3;
    }
    EventSounds.stopAll();
    try {
      synchronized(this) {
        wait(1000L);
      }
    } catch(InterruptedException e) {}
  }

  /**
   * Reads one int from the record named by string 43 into int slot 8, which start and loadNextStep
   * use as the difficulty; any exception is swallowed and the slot keeps its value.
   */
  protected final void loadSettings() {
    try {
      DataInputStream in;
      if((in = Storage.openReader(ResourceManager.getString(43))) != null) {
        Storage.setIntSlot(8, in.readInt());
        in.close();
      }
      // Streams are closed whether or not a reader was opened.
      Storage.closeStreams();
    } catch(Exception e) {}
  }

  /**
   * Writes int slot 8 back to the same record; here streams are closed only when a writer was
   * obtained.
   */
  protected final void saveSettings() {
    try {
      DataOutputStream out;
      if((out = Storage.openWriter(ResourceManager.getString(43))) != null) {
        out.writeInt(Storage.getIntSlot(8));
        out.close();
        Storage.closeStreams();
      }
    } catch(Exception e) {}
  }

  protected final void loadSplash() {
    firstSplash = ResourceManager.loadImage(2);
    secondSplash = ResourceManager.loadImage(-2147483645);
  }

  protected final void releaseSplash() {
    firstSplash = null;
    secondSplash = null;
    message = null;
  }

  /**
   * Advances the splash and returns true while it should continue. Example: a first call at t=1000
   * sets phase 0 with a deadline of 3000; a call at t=3001 or a key press moves to phase 1 with a
   * deadline of 5001 and starts the looping sound; a call after 5001 returns false and resets
   * phase to -1.
   */
  protected final boolean updateSplash(int currentTime) {

    boolean repeat = true;

    if (phase == -1) {
      phaseDeadline = currentTime + 2000;
      phase = 0;
      repaintRequested = true;
    }

    if (phase == 0) {
      if(phaseDeadline < currentTime || skipRequested) {
        phaseDeadline = currentTime + 2000;
        phase = 1;
        skipRequested = false;
        restartSound(-2147483623);
      }
      // Requests a repaint on every phase-0 call; phase 1 is painted only once, from the request
      // left by the transition call.
      repaintRequested = true;
    }
    if (phase == 1) {
      if (phaseDeadline < currentTime || skipRequested) {
        phase = -1;
        repeat = false;
        skipRequested = false;
      }
    }
    return repeat;
  }

  /**
   * Draws only when updateSplash asked for it, clearing the flag so unchanged frames are skipped.
   */
  protected final void paintSplash(Graphics g) {

    if (!repaintRequested) {
      return;
    }

    repaintRequested = false;

    if (phase == 0) {
      g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
      if (firstSplash != null) {
        g.drawImage(firstSplash, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      }
    } else if (phase == 1) {
      g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
      g.setColor(0xB7C7F4);
      g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
      if (secondSplash != null) {
        g.drawImage(secondSplash, centerX, centerY >> 1, Graphics.HCENTER | Graphics.VCENTER);
      }
      g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.setColor(0);
      // split the text at its last space when it is wider than the screen
      if (g.getFont().stringWidth(message) < GameMIDlet.screenWidth) {
        g.drawString(message, centerX, centerY + (centerY >> 1), Graphics.TOP | Graphics.HCENTER);
      } else {
        // The head before the last space goes one font height above the base line, and the tail,
        // including its leading space, goes on the base line.
        g.drawString(
            message.substring(0, message.lastIndexOf(' ')),
            centerX, centerY + (

            centerY >> 1) - g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
        g.drawString(
            message.substring(message.lastIndexOf(' ')),
            centerX, centerY + (centerY >> 1), Graphics.TOP | Graphics.HCENTER);
      }
    }
  }

  /**
   * Counts down by the elapsed time and wraps to 125 at zero or below; from 125, steps of 50 give
   * 75, 25, then -25, which becomes 125.
   */
  private void updateBlink(int shift) {
    blinkTimer -= shift;
    if (blinkTimer <= 0) {
      blinkTimer = 125;
    }
  }

  /**
   * delta is passed on to the board and the banner, while milli is a clock used here to measure
   * the elapsed time for the delay, blink and timer countdowns.
   */
  public final void update(int delta, int milli) {

    if (playState == -1) {
      start();
    }

    // The first call only stores the timestamp, so elapsed times start from the second call.
    if (lastValue == 0) {
      lastValue = milli;
      return;
    }

    int elapsed = milli - lastValue;
    lastValue = milli;

    switch (playState) {
      case 0:
        board.update(delta, milli);

        // delay is 3000 after a successful clear and 1 after a miss or undo; when it runs out the
        // gain display is cleared and the panel redrawn, so a clear's gain stays visible for about
        // three seconds.
        if (delay > 0) {
          delay -= elapsed;
          if (delay <= 0) {
            delay = 0;
            board.board.clearGain();
            panelDirty = true;
          }
        }

        // The round ends in two passes. The first pass sets roundOver and shows the summary banner,
        // and the next time the board is back in state 0 the result screen is shown.
        if (board.state == 0) {
          // On the first state-0 pass with an empty bonus row, bonus mode is switched on once; if
          // no moves remain, the leftover tile count is added as points and the round ends in this
          // same pass.
          if (!board.board.bonusMode && board.isBonusRowEmpty()) {
            board.board.bonusMode = true;

            int remaining = board.board.countTiles();
            if (!board.board.hasMoves()) {
              board.board.addPoints(remaining);
              roundOver = true;
              playSound(-2147483625);
            } else {
              playSound(-2147483624);
            }

            panel.setEffect(board.difficulty, true);

            // The banner text is the panel's message plus string 65 (remaining tiles and score)
            // and, below 6 tiles, string 67 (round points); otherwise it adds string 66 naming the
            // difficulty through string 88 + difficulty.
            String msg = panel.message;
            if (roundOver) {
              msg += ResourceManager.formatString(65,
                new String[]{String.valueOf(remaining), board.board.scoreText});
              if (remaining < 6) {
                msg += ResourceManager.formatString(67,
                  new String[]{String.valueOf(board.board.roundPoints)});
              }
            } else {
              msg += ResourceManager.formatString(66,
                new String[]{ResourceManager.getString(88 + board.difficulty)});
            }
            panel.showMessage(msg);
            changeState(1);
          } else if (roundOver) {
            int remaining = board.board.countTiles();

            highScores.insertScore(0, new int[]{board.board.score, remaining});
            display.setSoftKey(primaryCommand, null);
            display.setSoftKey(secondaryCommand, null);
            pendingAction = 4;
          } else if (!board.board.hasMoves()) {
            int remaining = board.board.countTiles();
            board.board.addPoints(remaining);

            int effect;
            if (board.board.bonusMode) {
              effect = -2147483625;
              panel.setEffect(board.difficulty, true);
            } else {
              effect = -2147483626;
              panel.setEffect(3, true);
            }

            String msg = panel.message;
            msg += ResourceManager.formatString(65,
              new String[]{String.valueOf(remaining), board.board.scoreText});
            if (board.board.countTiles() < 6) {
              msg += ResourceManager.formatString(67,
                new String[]{String.valueOf(board.board.roundPoints)});
            }
            panel.showMessage(msg);
            changeState(1);
            roundOver = true;

            if (effect != -1) {
              playSound(effect);
            }
          } else {
            // Moves remain, so the board is put back into state 1.
            board.setState(1);
          }
        } else if (board.state == 5) {
          if (board.finished) {
            board.finished = false;
          }
        }
        break;
      // While the banner slides, the union of its previous and current rectangles is marked on the
      // board so that cells it uncovered get repainted. Example: previous (10,20)-(100,60) and
      // current (10,30)-(100,70) mark (10,20)-(100,70).
      case 1:
      case 2:
        panel.slide(delta);

        int l1;
        if (panel.savedRect[0][0] < panel.rect[0][0]) {
          l1 = panel.savedRect[0][0];
        } else {
          l1 = panel.rect[0][0];
        }

        int t1;
        if (panel.savedRect[0][1] < panel.rect[0][1]) {
          t1 = panel.savedRect[0][1];
        } else {
          t1 = panel.rect[0][1];
        }

        int r1;
        if (panel.savedRect[1][0] > panel.rect[1][0]) {
          r1 = panel.savedRect[1][0];
        } else {
          r1 = panel.rect[1][0];
        }

        int b1;
        if (panel.savedRect[1][1] > panel.rect[1][1]) {
          b1 = panel.savedRect[1][1];
        } else {
          b1 = panel.rect[1][1];
        }

        board.board.markRect(l1, t1, r1, b1);
        break;
      case 3:
        // The banner is shown, and the 20000 ms timer set by changeState counts down; at zero, or
        // when a key zeroes it, the banner starts sliding out.
        panel.slide(delta);

        updateBlink(elapsed);

        timer -= elapsed;
        if (timer <= 0) {
          timer = 0;
          changeState(2);
        }
        break;
    }

    // Runs after the first switch, so a banner that reached its rest state during this update's
    // slide changes playState in the same call; panel state 3 means fully in and 0 means fully
    // out.
    switch(playState) {
      case 1:
        if (panel.state == 3) {
          changeState(3);
        }
        break;
      case 2:
        if (panel.state == 0) {
          // Returning to play forces a full board redraw to erase the banner's remains.
          boardDirty = true;
          changeState(0);
        }
        break;
    }
  }

  /**
   * Int slot 3 equal to 0 means sound on; the looping sound is restarted only on a switch from off
   * to on.
   */
  protected final void applySoundSetting() {
    boolean previousSoundEnabled = soundEnabled;

    if(Storage.getIntSlot(3) == 0) {
      soundEnabled = true;
    } else {
      soundEnabled = false;
    }

    EventSounds.setEnabled(soundEnabled);

    if(!previousSoundEnabled && soundEnabled) {
      restartSound(-2147483623);
    }
  }

  /**
   * Performs one loading step per call while loadStep rises by 10 from 0 to 100, which also drives
   * the progress bar. Steps 10, 30 and 40 do only the command and string setup above. Step 60
   * relies on the board made at 50, and step 80 on the sprite sheet from 70. Once loaded is set at
   * 100, loadStep stays at 100, so the bar stays full.
   */
  private final void loadNextStep() {
    primaryCommand   = new Command(ResourceManager.getString(42), Command.BACK, 1);
    secondaryCommand = new Command(ResourceManager.getString(41), Command.OK, 1);
    label = ResourceManager.getString(95);
    loadingText = ResourceManager.getString(45);

    switch (loadStep) {
      default:
        break;
      case 0:
        primaryCommand = new Command(ResourceManager.getString(42), Command.BACK, 1);
        secondaryCommand = new Command(ResourceManager.getString(41), Command.OK, 1);
        label = ResourceManager.getString(95);
        loadingText = ResourceManager.getString(45);
        break;
      case 20:
        panel = new SlidingBanner();
        break;
      case 50:
        board = new GameState();
        break;
      case 60:
        // Values of slot 8 outside 0 to 2 leave the board's difficulty as it was.
        switch (Storage.getIntSlot(8)) {
          default:
            break;
          case 0:
            board.setDifficulty(0);
            break;
          case 1:
            board.setDifficulty(1);
            break;
          case 2:
            board.setDifficulty(2);
            break;
        }
        dirtyCells = new boolean[12][9];
        break;
      case 70:
        spriteSheet = ResourceManager.loadImage(-2147483637);
        break;
      case 80:
        easyBackground = new TileMap(-2147483636, spriteSheet, 6, 6);
        normalBackground = new TileMap(-2147483635, spriteSheet, 6, 6);
        hardBackground = new TileMap(-2147483634, spriteSheet, 6, 6);
        break;
      case 90:
        backgroundImage = ResourceManager.loadImage(-2147483633);
        edgeImage = ResourceManager.loadImage(-2147483632);
        break;
      case 100:
        loaded = true;
        break;
    }

    if (!loaded) {
      loadStep += 10;
    }
  }

  /**
   * Difficulties outside 0 to 2 keep the previous background. The board resets with firstRun true
   * only on the first level. The cursor starts at column 6, row 4, and state 4 lets the next paint
   * show the intro banner.
   */
  private void startLevel(int difficulty) {
    boardDirty = true;
    panelDirty = true;
    roundOver = false;

    switch (difficulty) {
      case 0:
        boardBackground = easyBackground;
        break;
      case 1:
        boardBackground = normalBackground;
        break;
      case 2:
        boardBackground = hardBackground;
        break;
    }

    board.setDifficulty(difficulty);
    board.reset(firstRun);
    firstRun = false;

    board.moveCursor(6, 4);
    board.setState(1);

    display.setSoftKey(primaryCommand, null);
    display.setSoftKey(secondaryCommand, null);

    changeState(4);
  }

  public final void start() {

    // With slot 7 equal to 1 and the dialog enabled, the stored dialog is reopened on every call,
    // including each loading step.
    if(Storage.getIntSlot(7) == 1 && Dialog.enabled) {
      Dialog.open(Dialog.title, Dialog.text, Dialog.x, Dialog.y, Dialog.width, Dialog.height, Dialog.image);
      Dialog.show(Dialog.content);
    }

    // While loading, playState stays -1 so tick keeps calling start. Each call does one load step and
    // returns until the last one.
    if (!loaded) {
      changeState(-1);
      loadNextStep();

      if (!loaded) {
        return;
      }
    }

    waiting = false;
    pendingAction = 0;

    emptyCommand = new Command("", Command.BACK, 1);
    display.setSoftKey(emptyCommand, emptyImage);

    Storage.setSmallSlot(6, 0);

    EventSounds.stopAll();

    // With slot 7 equal to 1 the screen is redrawn but no level is started.
    if(Storage.getIntSlot(7) == 1) {
      needsRedraw = true;
      display.setSoftKey(primaryCommand, null);
      display.setSoftKey(secondaryCommand, null);
      return;
    }
    needsRedraw = true;

    // The difficulty saved in slot 8 picks the level; other values start nothing.
    switch (Storage.getIntSlot(8)) {
      case 0:
        startLevel(0);
        break;
      case 1:
        startLevel(1);
        break;
      case 2:
        startLevel(2);
        break;
    }
  }

  /**
   * Carries out the transition queued by pauseGame, keyPressed or update outside those handlers,
   * then clears it so each action runs once; actions 3 and 4 open menu targets 18 and 17.
   */
  public final void tick() {
    switch (pendingAction) {
      case 1:
        display.setSoftKey(emptyCommand, null);
        Storage.setScreen(1);
        break;
      case 2:
        EventSounds.stopAll();
        display.setSoftKey(emptyCommand, null);
        Storage.setScreen(2);
        break;
      case 3:
        waiting = true;
        Storage.setScreen(0);
        menuScene.navigateTo(18);
        break;
      case 4:
        if (soundEnabled) {
          restartSound(-2147483623);
        }

        waiting = false;
        Storage.setScreen(0);
        menuScene.navigateTo(17);
        break;
    }

    pendingAction = 0;
  }

  /**
   * The filled width is proportional to loadStep, e.g. loadStep 40 with barWidth 180 fills 72
   * pixels.
   */
  private final void paintLoading(Graphics g) {

    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

    g.setColor(0);
    g.drawString(loadingText, GameMIDlet.screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);

    g.setColor(0x0194EA);

    g.fillRect(barX, barY, barWidth * loadStep / 100, barHeight);

    g.setColor(0);
    g.drawRect(barX, barY, barWidth, barHeight);
  }

  /**
   * Walks rows 8 to 0 and columns 11 to 0. With v false only the cells flagged in dirtyCells are
   * drawn; each drawn cell's background comes from the tile map at its pixel position, offset by
   * (18, 6). Example: column 3, row 2 gives mx 18, my 12, dx 36, dy 18.
   */
  private final void paintBoard(Graphics g, boolean v) {
    int row = 9;
    while (--row >= 0) {
      int col = 12;
      while (--col >= 0) {

        if (!v) {
          if (!dirtyCells[col][row]) {
            continue;
          }
        }

        // Flags the board cell so board.paint redraws its content over the fresh background, then
        // clears the board's own dirty flag.
        board.board.cells[col][row].dirty = true;

        int mx = cellPositions[col];
        int my = cellPositions[row];

        int sx = 12;
        int sy = 0;

        int dx = mx + 6 + 12;
        int dy = 6 + my;

        boardBackground.drawTilesClipped(g,
            sx,
            sy,
            dx,
            dy,
            mx,
            my);

        board.board.dirty[col][row] = false;
      }
    }
  }

  /**
   * Drawing order matters: background and score strip, then cell backgrounds, then board contents,
   * then the banner on top; playState 4 is turned into a banner only after this full frame is
   * drawn.
   */
  public final void paint(Graphics g, boolean v) {

    if (playState == -1) {
      paintLoading(g);
      return;
    }

    int bottom = -1;
    int right = -1;
    int left = -1;
    int top = -1;

    // The incoming clip is saved so that full-screen background draws can restore it afterwards.
    int staleClipX = g.getClipX();
    int staleClipY = g.getClipY();
    int staleClipW = g.getClipWidth();
    int staleClipH = g.getClipHeight();

    // needsRedraw forces one full repaint, then clears itself.
    if(needsRedraw) {
      v = true;
      boardDirty = true;
      panelDirty = true;
      needsRedraw = false;
    }

    switch(playState) {
      default:
        break;
      // Same union of old and new banner rectangles as in update, used here to limit the partial
      // repaint.
      case 1:
      case 2:
      case 3:
        int l1;
        if (panel.savedRect[0][0] < panel.rect[0][0]) {
          l1 = panel.savedRect[0][0];
        } else {
          l1 = panel.rect[0][0];
        }

        int t1;
        if (panel.savedRect[0][1] < panel.rect[0][1]) {
          t1 = panel.savedRect[0][1];
        } else {
          t1 = panel.rect[0][1];
        }

        int r1;
        if (panel.savedRect[1][0] > panel.rect[1][0]) {
          r1 = panel.savedRect[1][0];
        } else {
          r1 = panel.rect[1][0];
        }

        int b1;
        if (panel.savedRect[1][1] > panel.rect[1][1]) {
          b1 = panel.savedRect[1][1];
        } else {
          b1 = panel.rect[1][1];
        }

        // Clamps the union into the screen, each edge kept within 0 and the screen size minus 1.
        bottom = Math.max(Math.min(b1, GameMIDlet.screenHeight - 1), 0);
        right = Math.max(Math.min(r1, GameMIDlet.screenWidth - 1), 0);
        left = Math.min(Math.max(l1, 0), GameMIDlet.screenWidth - 1);
        top = Math.min(Math.max(t1, 0), GameMIDlet.screenHeight - 1);
        break;
    }

    if(v || boardDirty || panelDirty) {
      // Right edge of the board strip, 72 + 12 = 84 pixels.
      int w = cellPositions[12] + 12;
      if(boardDirty) {
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(edgeImage, 12 + cellPositions[12], 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(staleClipX, staleClipY, staleClipW, staleClipH);
      }

      if(boardDirty || panelDirty) {
        // The strip from y 54 down holds the label at x 14, the gain centered at x 44 and the
        // score centered at x 58.
        g.setColor(0xA0FE);
        g.fillRect(12, 54, w - 12, GameMIDlet.screenHeight - 54);
        if(board.board.scoreText != null) {
          g.setColor(0xFFFFFF);
          g.setFont(font);
          g.drawString(board.board.scoreText, 58, 54, Graphics.TOP | Graphics.HCENTER);
        }

        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString(label, 14, 54, Graphics.TOP | Graphics.LEFT);

        if(board.board.gainText != null) {
          g.setColor(0xFFFFFF);
          g.setFont(font);
          g.drawString(board.board.gainText, 44, 54, Graphics.TOP | Graphics.HCENTER);
        }
      }

      boardDirty = false;
      panelDirty = false;

    } else {

      switch (playState) {
        default:
          break;
        case 1:
        case 2:
        case 3:
          // A rectangle with zero width or height after clamping is skipped. Otherwise, e.g. left
          // 10, right 100, top 20, bottom 70 clips to 91 by 51.
          if (left == right || top == bottom) {
            break;
          }

          g.setClip(left, top, right - left + 1, bottom - top + 1);
          g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
          g.drawImage(edgeImage, 12 + cellPositions[12], 0, Graphics.TOP | Graphics.LEFT);
          g.setClip(staleClipX, staleClipY, staleClipW, staleClipH);

          g.setColor(0xA0FE);
          // The fill stops at the board's right edge, or at the banner's right edge if that is
          // nearer.
          g.fillRect(12, 54, Math.min(right, 12 + cellPositions[12]) - 12, bottom - 54);
          g.setColor(0xFFFFFF);
          g.setFont(font);
          g.drawString(label, 14, 54, Graphics.TOP | Graphics.LEFT);
          break;
      }
    }

    // Flags are copied before paintBoard because paintBoard clears the board's flags as it draws.
    board.board.copyDirty(dirtyCells);
    paintBoard(g, v);

    board.paint(g, v);

    switch (playState) {
      default:
        break;
      case 1:
      case 2:
      case 3:
        panel.paint(g);
        break;
    }
    if (playState == 4) {

      switch (board.difficulty) {
        case 0:
          panel.showMessage(ResourceManager.getString(58));
          break;
        case 1:
          panel.showMessage(ResourceManager.getString(60));
          break;
        case 2:
          panel.showMessage(ResourceManager.getString(64));
          break;
      }

      panel.setEffect(-1, false);
      changeState(1);
    }
  }

  /**
   * While a splash phase runs, any key only requests a skip. In play, action 14 leaves to the menu
   * unless already waiting, and keypad digits 1 to 9 move the cursor in the direction of their
   * keypad position.
   */
  public final void keyPressed(int key, int gameAction) {

    if(phase == -1) {
      int action = keyToAction(key, gameAction);

      switch (playState) {
        case 0:
          if(action == 14) {
            if(!waiting) {
              display.setSoftKey(primaryCommand, null);
              display.setSoftKey(secondaryCommand, null);

              if (soundEnabled) {
                restartSound(-2147483623);
              }

              pendingAction = 3;
            }

            return;
          }

          int newX = board.cursor[0];
          int newY = board.cursor[1];

          switch (action) {
            default:
              break;
            case 1:
              newX--;
              newY--;
              break;
            case 2:
              newY--;
              break;
            case 3:
              newX++;
              newY--;
              break;
            case 4:
              newX--;
              break;
            case 6:
              newX++;
              break;
            case 7:
              newX--;
              newY++;
              break;
            case 8:
              newY++;
              break;
            case 9:
              newX++;
              newY++;
              break;
          }

          // A cursor starting on an edge column or row forces a full board redraw, since the
          // cursor drawing can reach past the cell grid.
          if (board.cursor[0] == 0 || board.cursor[0] == 11 || board.cursor[1] == 0 || board.cursor[1] == 8) {
            boardDirty = true;
          }

          board.moveCursor(newX, newY);

          switch (action) {
            default:
              break;
            case 5:
            case 12:

              int score;
              // clearMarked returns the points won: more than 8 plays one sound, 5 to 8 another
              // and 1 to 4 a third; a clear keeps the gain visible for 3000 ms, while a miss sets
              // delay 1 so the gain clears on the next update.
              if ((score = board.board.clearMarked(board.cleared)) > 0) {
                if (score > 8) {
                  playSound(-2147483627);
                } else if (score > 4) {
                  playSound(-2147483628);
                } else {
                  playSound(-2147483629);
                }

                panelDirty = true;
                delay = 3000;
                board.state = 4;
              } else {
                delay = 1;
              }
              break;
            case 10:
            // Star and pound undo the last move, and the 1 ms delay clears the gain display on the
            // next update.
            case 11:
              board.board.undo();
              delay = 1;
              panelDirty = true;
              break;
          }
          break;
        case 3:
          // Up and down scroll the dialog; down on the last line, or fire, zeroes the timer so the
          // next update starts the slide-out.
          if(action == 2) {
            Dialog.scroll(-1);
          } else if(action == 8) {
            if (Dialog.showsLastLine()) {
              timer = 0;
            } else {
              Dialog.scroll(1);
            }
          } else if(action == 5 || action == 12) {
            timer = 0;
          }

          needsRedraw = true;

          if(action == 14 && !waiting) {
            display.setSoftKey(primaryCommand, null);
            display.setSoftKey(secondaryCommand, null);

            if (soundEnabled) {
              restartSound(-2147483623);
            }

            pendingAction = 3;
          }
          break;
      }

      return;
    }

    skipRequested = true;
  }

  /**
   * Routes soft keys through keyPressed: the primary command becomes key 5000, which is action 14,
   * and the secondary becomes keypad 5, which is action 12.
   */
  public final void onCommand(Command command) {

    if (command == primaryCommand) {
      keyPressed(5000, 0);
      return;
    }

    if (command == secondaryCommand) {
      keyPressed(Canvas.KEY_NUM5, 0);
    }
  }

  public final int[][] getLevels() {
    return levels;
  }

  public final String formatValue(int column, int value) {
    String str = "";

    if(column == 0) {
      // For column 0, value 0 appends one space, and value 100 or more gives a negative count
      // and no padding. The result is value followed by any padding. Examples: (0,0) gives "0 ",
      // (0,5) gives "5", and (3,7) gives "7".
      int pad = (value >= 100 ? -1 : 0) + (value == 0 ? 1 : 0);
      for(int i = 0; i < pad; i++) {
        str = new StringBuffer().append(str).append(" ").toString();
      }
    }

    return new StringBuffer().append(value).append(str).toString();
  }

  /**
   * Only the nine ids preloaded in initialize are played, each once.
   */
  private final void playSound(int index) {
    if (index >= -2147483631 && index < -2147483622) {
      EventSounds.play(index, 1);
    }
  }

  /**
   * Only the looping sound started after the splash is handled here, and only with sound on; other
   * sounds stop first, and -1 repeats it.
   */
  private final void restartSound(int j) {

    if(soundEnabled && j == -2147483623) {
      EventSounds.stopAll();
      EventSounds.restart(j, -1);
    }
  }

  /**
   * Digit keys map to their own numbers except 5, which gives 12 like fire; star gives 10, pound
   * 11, and soft-key codes 5000 and 5001 give 14 and 13. Key codes are checked before game
   * actions, and -1 means no action.
   */
  private static int keyToAction(int keyCode, int action) {
    switch (keyCode) {
      case Canvas.KEY_POUND:
        return 11;
      case Canvas.KEY_STAR:
        return 10;
      case Canvas.KEY_NUM0:
        return 0;
      case Canvas.KEY_NUM1:
        return 1;
      case Canvas.KEY_NUM2:
        return 2;
      case Canvas.KEY_NUM3:
        return 3;
      case Canvas.KEY_NUM4:
        return 4;
      case Canvas.KEY_NUM5:
        return 12;
      case Canvas.KEY_NUM6:
        return 6;
      case Canvas.KEY_NUM7:
        return 7;
      case Canvas.KEY_NUM8:
        return 8;
      case Canvas.KEY_NUM9:
        return 9;
      case 5000:
        return 14;
      case 5001:
        return 13;
    }

    if (action == Canvas.FIRE) return 12;
    if (action == Canvas.UP) return 2;
    if (action == Canvas.DOWN) return 8;
    if (action == Canvas.RIGHT) return 6;
    if (action == Canvas.LEFT) return 4;

    return -1;
  }

  /**
   * Side effects run only on an actual change, so repeated calls with the same state do not
   * restart a slide or the 20-second timer. The shown state plays a sound only when the banner has
   * no effect set.
   */
  private void changeState(int target) {
    if(playState != target) {
      playState = target;
      switch (playState) {
        default:
          break;
        case 1:
          panel.slideIn();
          break;
        case 2:
          needsRedraw = true;
          panel.slideOut();
          break;
        case 3:
          if (panel.effectIndex == -1) {
            playSound(-2147483630);
          }

          panel.showBubble();
          timer = 20000;
          break;
      }
    }
  }
}
