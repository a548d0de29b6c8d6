import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet that owns the game thread. While introActive is set, the loop runs its own
 * prompt-and-scene sequence through state. After that, Storage.getScreen() selects which
 * GameScreen ticks and paints.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable, GameScreen {
    private int elapsed = -1;
    private long lastTickTime = -1L;
    private int sampleIndex = -1;
    private int[] frameTimes;
    private int frameTimeSum = -1;
    private GameScreen currentScreen;
    protected CommandHost display;
    protected EventSounds sound;
    protected MenuScene menuScene;
    protected HighScores highScores;
    private boolean destroyed;
    private boolean started;
    private boolean destroyRequested;
    private boolean paused;
    private boolean resourcesReleased;
    private boolean inputLocked;
    public boolean repainting;
    private boolean introActive;
    public int state = -1;
    private Command pendingCommand;
    private boolean promptBuilt;
    private Command confirmCommand;
    private Command cancelCommand;
    private Thread gameThread;
    public static int screenWidth;
    public static int screenHeight;
    private static GameMIDlet instance;

    /**
     * Every Throwable during setup is swallowed, so fields assigned after a failing step stay
     * null. instance is set first so it exists even then.
     */
    public GameMIDlet() {
        instance = this;

        try {
            frameTimes = new int[8];
            resetTiming();

            display = Factory.createDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();

            sound = Factory.createSound();
            // Sound stays off until the confirm choice of the start prompt turns it on.
            sound.setEnabled(false);

            menuScene = new MenuScene(display);

            ResourceManager.init();
            Dialog.setRoot(MenuScene.getRoot());

            Storage.setSmallSlot(4, 1);

            highScores = Factory.createHighScores();
            highScores.init(this, menuScene, display);
        } catch (Throwable ignored) {
        }
    }

    public static GameMIDlet getInstance() {
        return instance;
    }

    private void releaseResources() {
        if (!resourcesReleased) {
            ResourceManager.closeStreams();
            resourcesReleased = true;
        }
    }

    /**
     * The first call builds and starts the loop, and later calls go through resumeApp. started is
     * set only once the thread has started.
     */
    protected final void startApp() {
        try {
            if (started) {
                resumeApp();
            } else {
                introActive = true;
                initialize();
                loadSettings();

                display.setGame(this);
                // setActive(true) makes the canvas skip the showNotify caused by becoming current,
                // so resumeApp does not also run here.
                display.setActive(true);

                gameThread = new Thread(this);
                gameThread.start();
                started = true;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Setting paused ends the run loop after its current pass. Dropping the reference lets
     * resumeApp start a fresh thread; the old one is not joined, and ends after its pass even when
     * a resume has cleared paused by then.
     */
    protected final void pauseApp() {
        try {
            sound.stopAll();
            paused = true;
            gameThread = null;
            pauseGame();
        } catch (Throwable ignored) {
        }
    }

    protected final void resumeApp() {
        try {
            if (state == -1) {
                resumeGame();
            }

            Storage.saveDirty = true;

            // Restarting the clock keeps the paused time out of the next delta and out of elapsed,
            // which adds the uncapped delta.
            lastTickTime = System.currentTimeMillis();

            paused = false;
            if (gameThread == null) {
                gameThread = new Thread(this);
                gameThread.start();
            }

            if (state != -1) {
                Dialog.setMode(0);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * destroyRequested stops run from calling notifyDestroyed for a shutdown the platform began.
     * join waits for run's cleanup; interrupt first ends the loop's wait in serviceRepaints, whose
     * paint this thread may be the one to deliver. While paused there is no thread to wait for,
     * so a started game that has not cleaned up yet does it here.
     */
    protected final void destroyApp(boolean unconditional) {
        try {
            destroyRequested = true;
            destroyed = true;
            if (gameThread != null) {
                gameThread.interrupt();
                gameThread.join();
                gameThread = null;
            } else if (started && !resourcesReleased) {
                sound.stopAll();
                saveSettings();
                releaseResources();
            }
        } catch (Throwable ignored) {
        }
    }

    public final void run() {
        try {
            while (!destroyed && !paused && gameThread == Thread.currentThread()) {
                int delta = smoothDelta();
                GameScreen picked = pickScreen();
                // A screen chosen outside tick, as the menu at the end of the intro, starts too.
                if (picked != currentScreen && picked != null) {
                    picked.start();
                }
                currentScreen = picked;

                if (currentScreen != null) {
                    currentScreen.tick();
                    // Re-read because tick may change the selected screen.
                    GameScreen next = pickScreen();

                    if (currentScreen != next) {
                        if (next != null) {
                            next.start();
                            // Time spent in the new screen's start() is not counted as a frame.
                            resetTiming();
                        }
                        // next is null only after pickScreen set destroyed, and the check below
                        // then skips calling into it.
                        currentScreen = next;
                    } else if (currentScreen == menuScene) {
                        applySoundSetting();
                    }

                    if (!destroyed && !paused) {
                        currentScreen.update(delta, elapsed);
                        repaintNow();
                    }
                } else if (introActive) {
                    boolean handled = updateIntro(delta, elapsed);
                    if (!destroyed && !paused && handled) {
                        repaintNow();
                    }
                }

                try {
                    Thread.sleep(40);
                } catch (Exception ignored) {
                }
            }

            if (destroyed) {
                sound.stopAll();
                saveSettings();
                releaseResources();

                // Only a game that ended itself (screen 4) asks the platform to destroy the
                // MIDlet.
                if (!destroyRequested) {
                    notifyDestroyed();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * serviceRepaints blocks until paint has run, so the flag is set for exactly that paint.
     * Paints the system requests at other times draw only the soft keys.
     */
    private void repaintNow() {
        repainting = true;
        Canvas canvas = (Canvas) display;
        canvas.repaint();
        canvas.serviceRepaints();
        repainting = false;
    }

    public final void paintGame(Graphics graphics) {
        if (!repainting) {
            return;
        }

        if (currentScreen != null) {
            currentScreen.paint(graphics, inputLocked);
        } else if (introActive) {
            drawIntro(graphics);
        }
    }

    public final void handleKey(int key) {
        int gameAction = 0;

        try {
            // getGameAction throws for an invalid key code, leaving gameAction 0.
            gameAction = display.getGameAction(key);
        } catch (Exception ignored) {
        }

        if (currentScreen != null) {
            currentScreen.keyPressed(key, gameAction);
        } else if (introActive) {
            dispatchKey(key, gameAction);
        }
    }

    public final void keyRepeated(int key) {
        if (currentScreen != null) {
            display.getGameAction(key);
        }
    }

    public final void keyReleased(int key) {
        if (currentScreen != null) {
            display.getGameAction(key);
        }
    }

    public final void handleCommand(Command command) {
        if (currentScreen != null) {
            currentScreen.onCommand(command);
        } else if (introActive) {
            // Stored for updateIntro to consume on the next pass. In state 3 it is also sent as a
            // key: the 5 key with FIRE.
            pendingCommand = command;
            if (state == 3) {
                dispatchKey(Canvas.KEY_NUM5, Canvas.FIRE);
            }
        }
    }

    protected abstract void initialize();

    protected abstract void resumeGame();

    protected abstract void pauseGame();

    protected abstract void loadSettings();

    protected abstract void saveSettings();

    protected abstract void loadSplash();

    protected abstract void releaseSplash();

    protected abstract boolean updateSplash(int elapsedTime);

    protected abstract void paintSplash(Graphics graphics);

    protected abstract void applySoundSetting();

    public abstract int[][] getLevels();

    public abstract String formatValue(int column, int value);

    public abstract void keyPressed(int key, int gameAction);

    private void enterScene() {
        loadSplash();
    }

    private void exitScene() {
        releaseSplash();
    }

    private void dispatchKey(int key, int gameAction) {
        switch (state) {
            case -1:
            case 0:
            case 1:
            case 2:
                break;
            case 3:
                keyPressed(key, gameAction);
                break;
        }
    }

    /**
     * -1 enters the scene and falls into 2 in the same pass. 2 shows a two-choice prompt once,
     * then waits; any command closes it and moves to 3. 3 runs updateSplash until it returns false,
     * the only case that returns false and skips the repaint.
     */
    private boolean updateIntro(int delta, int elapsedTime) {
        boolean result = true;
        Dialog.setMode(0);

        switch (state) {
            case -1:
                enterScene();
                state = 2;
                result = updateIntro(delta, elapsedTime);
                break;
            case 2:
                if (promptBuilt) {
                    if (pendingCommand != null) {
                        if (pendingCommand == confirmCommand) {
                            // Int slot 3 records the choice: 0 for confirm with sound on, 1 for
                            // cancel with sound off.
                            Storage.setIntSlot(3, 0);
                            if (sound != null) {
                                sound.setEnabled(true);
                            }
                        } else if (pendingCommand == cancelCommand) {
                            Storage.setIntSlot(3, 1);
                            if (sound != null) {
                                sound.setEnabled(false);
                            }
                        }

                        Dialog.close();
                        display.removeSoftKey(confirmCommand);
                        display.removeSoftKey(cancelCommand);
                        confirmCommand = null;
                        cancelCommand = null;
                        state = 3;
                    }
                    break;
                }

                // GameCanvas puts OK on the left soft key and CANCEL on the right.
                confirmCommand = new Command(ResourceManager.getString(16), Command.OK, 1);
                cancelCommand = new Command(ResourceManager.getString(17), Command.CANCEL, 1);
                display.setSoftKey(confirmCommand, null);
                display.setSoftKey(cancelCommand, null);
                Dialog.open(null, -1, 1, 0, 0, screenWidth, screenHeight, null);
                Dialog.setText(ResourceManager.getString(18));
                promptBuilt = true;
                break;
            case 3:
                // Receives elapsed milliseconds since the last timing reset, not the smoothed
                // delta.
                boolean keepGoing = updateSplash(elapsedTime);
                if (!keepGoing) {
                    exitScene();
                    // With introActive cleared and screen 0, menuScene runs from the next
                    // pass on.
                    state = -1;
                    introActive = false;
                    result = false;
                    Storage.setScreen(0);
                }
                break;
        }

        return result;
    }

    private void drawIntro(Graphics graphics) {
        switch (state) {
            case 0:
            case 1:
                break;
            case 2:
                Dialog.paint(graphics);
                break;
            case 3:
                paintSplash(graphics);
                break;
        }
    }

    /**
     * Seeds all eight slots with 40 ms, so averaging starts at 320 / 8 = 40 rather than from zero.
     */
    private void resetTiming() {
        elapsed = 0;
        lastTickTime = System.currentTimeMillis();
        sampleIndex = 0;
        for (int i = 0; i < 8; i++) {
            frameTimes[i] = 40;
        }
        frameTimeSum = 320;
    }

    // Rolling average over the last eight frame deltas, each capped at 500 ms.
    private int smoothDelta() {
        long currentTimeMillis = System.currentTimeMillis();
        int delta = (int) (currentTimeMillis - lastTickTime);
        elapsed += delta;
        lastTickTime = currentTimeMillis;
        if (delta > 500) {
            delta = 500;
        }

        // After a reset, one 120 ms frame gives 320 - 40 + 120 = 400 and returns 50. A 2000 ms
        // stall adds 2000 to elapsed but only 500 here. The & 7 wrap needs the array length of 8.
        frameTimeSum -= frameTimes[sampleIndex];
        frameTimeSum += delta;
        frameTimes[sampleIndex] = delta;
        sampleIndex = (sampleIndex + 1) & 7;
        return frameTimeSum >> 3;
    }

    /**
     * Screen 0 gives menuScene, 1 this, 2 highScores and 4 quits; anything else keeps the
     * current screen. The result is always null while introActive is set.
     */
    private GameScreen pickScreen() {
        if (introActive) {
            return null;
        }

        switch (Storage.getScreen()) {
            case 0:
                return menuScene;
            case 1:
                return this;
            case 2:
                return highScores;
            case 3:
                return currentScreen;
            case 4:
                destroyed = true;
                return null;
            default:
                return currentScreen;
        }
    }
}
