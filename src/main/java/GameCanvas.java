/*
 * A full-screen canvas that passes painting, key presses and visibility changes to a GameMIDlet,
 * and draws up to two soft-key labels along the bottom edge. setGame must be called before any
 * event arrives, because every callback goes through game; each callback catches and drops any
 * Throwable. setSoftKey sorts commands into a left or right slot by command type, and keyPressed
 * turns the two soft-key codes back into handleCommand calls. setActive sets the ignoreShow and
 * deactivated flags, which decide whether the next showNotify or hideNotify reaches resumeApp or
 * pauseApp.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements CommandHost {
    protected GameMIDlet game;
    private boolean ignoreShow;
    private boolean deactivated;
    private Command leftCommand;
    private Command rightCommand;
    private Image leftIcon;
    private Image rightIcon;
    private Font labelFont;

    public GameCanvas() {
        game = null;
        ignoreShow = false;
        deactivated = false;
        leftCommand = null;
        rightCommand = null;
        leftIcon = null;
        rightIcon = null;
        // The height of this small font sets the height of the soft-key strip in drawSoftKeys.
        labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public final void setGame(GameMIDlet game) {
        this.game = game;
    }

    /**
     * The game draws first and the soft keys go on top of it. GameMIDlet.paintGame draws only
     * while its repainting flag is set, so a repaint the system starts shows just the soft keys
     * over the previous frame.
     */
    public final void paint(Graphics graphics) {
        try {
            game.paintGame(graphics);
            drawSoftKeys(graphics);
        } catch (Throwable ignored) {
        }
    }

    protected final void keyPressed(int key) {
        try {
            // Code -6 fires the left command and -7 the right one. A soft key with no command
            // assigned does nothing, and neither code ever reaches handleKey.
            if (key == -6) {
                if (leftCommand != null) {
                    game.handleCommand(leftCommand);
                }
            } else if (key == -7) {
                if (rightCommand != null) {
                    game.handleCommand(rightCommand);
                }
            } else {
                game.handleKey(key);
            }
        } catch (Throwable ignored) {
        }
    }

    protected final void keyRepeated(int key) {
        try {
            // Soft-key codes are filtered out here and in keyReleased, so the game sees only their
            // press, and only as a command.
            if (key != -6 && key != -7) {
                game.keyRepeated(key);
            }
        } catch (Throwable ignored) {
        }
    }

    protected final void keyReleased(int key) {
        try {
            if (key != -6 && key != -7) {
                game.keyReleased(key);
            }
        } catch (Throwable ignored) {
        }
    }

    protected final void hideNotify() {
        try {
            // After setActive(false), hiding the canvas no longer pauses the game.
            if (!deactivated) {
                game.pauseApp();
            }
        } catch (Throwable ignored) {
        }
    }

    protected final void showNotify() {
        try {
            // ignoreShow works once: the first showNotify after setActive(true) is dropped instead
            // of calling resumeApp, and later ones resume as usual.
            if (ignoreShow) {
                ignoreShow = false;
                return;
            }

            game.resumeApp();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Activating clears deactivated, arms ignoreShow and makes this canvas current on the MIDlet's
     * display.
     */
    public final void setActive(boolean active) {
        if (active) {
            deactivated = false;
            ignoreShow = true;
            Display.getDisplay(game).setCurrent(this);
        } else {
            deactivated = true;
        }
    }

    public final void setSoftKey(Command command, Image icon) {
        // SCREEN, OK, HELP and ITEM commands go on the left, and BACK, CANCEL, STOP and EXIT go on
        // the right. A new command replaces whatever was in its slot, and a null icon means the
        // label is drawn as text.
        switch (command.getCommandType()) {
            case Command.SCREEN:
            case Command.OK:
            case Command.HELP:
            case Command.ITEM:
                leftCommand = command;
                leftIcon = icon;
                break;
            case Command.BACK:
            case Command.CANCEL:
            case Command.STOP:
            case Command.EXIT:
                rightCommand = command;
                rightIcon = icon;
                break;
        }
    }

    public final void removeSoftKey(Command command) {
        // Clearing uses only the command's type, so it empties that side's slot whichever command
        // is in it.
        switch (command.getCommandType()) {
            case Command.SCREEN:
            case Command.OK:
            case Command.HELP:
            case Command.ITEM:
                leftCommand = null;
                leftIcon = null;
                break;
            case Command.BACK:
            case Command.CANCEL:
            case Command.STOP:
            case Command.EXIT:
                rightCommand = null;
                rightIcon = null;
                break;
        }
    }

    /**
     * The strip is the font height plus 6 pixels at the bottom of the screen; with a 12-pixel font
     * it covers the last 18 rows. The clip confines drawing to the strip, and items are
     * bottom-anchored 2 pixels above the edge.
     */
    private void drawSoftKeys(Graphics graphics) {
        int baseY = GameMIDlet.screenHeight - 2;
        int clipY = GameMIDlet.screenHeight - (labelFont.getHeight() + 2 + 4);
        graphics.setClip(0, clipY, GameMIDlet.screenWidth, labelFont.getHeight() + 2 + 4);
        graphics.setFont(labelFont);

        if (leftCommand != null) {
            if (leftIcon != null) {
                // An icon takes the place of the text label and is anchored at its bottom-left
                // corner.
                graphics.drawImage(leftIcon, 2, baseY, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                // The label is drawn in black four times, shifted one pixel left, up, right and
                // down, and then once in white in the middle, which gives a one-pixel outline.
                int textY = baseY - 1;
                graphics.setColor(0);
                graphics.drawString(leftCommand.getLabel(), 2, textY, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(leftCommand.getLabel(), 3, textY - 1, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(leftCommand.getLabel(), 4, textY, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(leftCommand.getLabel(), 3, textY + 1, Graphics.BOTTOM | Graphics.LEFT);
                graphics.setColor(16777215);
                graphics.drawString(leftCommand.getLabel(), 3, textY, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        if (rightCommand != null) {
            if (rightIcon != null) {
                graphics.drawImage(rightIcon, GameMIDlet.screenWidth - 2, baseY, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                // The right label mirrors the left one, with right-anchored text whose centre copy
                // sits 3 pixels in from the right edge.
                int rightX = GameMIDlet.screenWidth - 3;
                int textY = baseY - 1;
                graphics.setColor(0);
                graphics.drawString(rightCommand.getLabel(), rightX - 1, textY, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(rightCommand.getLabel(), rightX, textY - 1, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(rightCommand.getLabel(), rightX + 1, textY, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(rightCommand.getLabel(), rightX, textY + 1, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.setColor(16777215);
                graphics.drawString(rightCommand.getLabel(), rightX, textY, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }
}
