import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one box on screen: a rectangle with a title and either text or a list of items with one
 * selected. Text is wrapped at word ends to the box width and broken at the two characters
 * backslash and n. Opening a box replaces the one before.
 */
public final class Dialog {
    public static boolean enabled;
    public static String title;
    public static String text;
    public static int x;
    public static int y;
    public static int width;
    public static int height;
    public static Image image;
    public static String content;

    private static CommandHost root;
    /**
     * 0 draws a frame around the box, any other value leaves it plain.
     */
    private static int mode;
    static int margin;
    private static String[] lines = new String[0];
    private static String[] items;
    private static int selected;
    private static int firstLine;

    /**
     * The host whose size a width or height of -1 stands for.
     */
    public static void setRoot(CommandHost host) {
        root = host;
    }

    public static void setMode(int newMode) {
        mode = newMode;
    }

    /**
     * A null title takes the string titleId, and -1 gives none. content is the text shown.
     */
    public static void open(String title, int titleId, int mode, int x, int y, int width, int height, String content) {
        open(x, y, width, height, mode, 2, content);
        Dialog.title = title != null || titleId == -1 ? title : ResourceManager.getString(titleId);
    }

    /**
     * A list of count items, filled by setItem, with the first one selected.
     */
    public static void open(int count, String title, int titleId, int mode, int x, int y, int width, int height, String content) {
        open(title, titleId, mode, x, y, width, height, content);
        items = new String[count];
    }

    /**
     * An untitled text box whose lines keep margin pixels from its edges.
     */
    public static void open(int x, int y, int width, int height, int mode, int margin, String content) {
        Dialog.mode = mode;
        Dialog.margin = margin;
        items = null;
        selected = 0;
        open(null, content, x, y, width, height, null);
        show(content);
    }

    public static void open(String title, String text, int x, int y, int width, int height, Image image) {
        Dialog.title = title;
        Dialog.x = x;
        Dialog.y = y;
        Dialog.width = width == -1 ? root.getWidth() : width;
        Dialog.height = height == -1 ? root.getHeight() : height;
        Dialog.image = image;
        setText(text);
    }

    public static void show(String content) {
        Dialog.content = content;
        enabled = true;
    }

    public static void setText(String newText) {
        text = newText;
        lines = wrap(newText);
        firstLine = 0;
    }

    public static void setItem(int index, Image icon, String label, int flags) {
        items[index] = label;
    }

    public static void close() {
        enabled = false;
    }

    /**
     * Moves the selection of a list, or the first shown line of a text, by step, within their
     * ends.
     */
    public static void scroll(int step) {
        int shown = visibleLines();
        if (items != null) {
            selected = Math.max(0, Math.min(items.length - 1, selected + step));
            firstLine = Math.max(Math.min(firstLine, selected), selected - shown + 1);
        } else {
            firstLine = Math.max(0, Math.min(lines.length - shown, firstLine + step));
        }
    }

    /**
     * True when the last line of the text is on screen.
     */
    public static boolean showsLastLine() {
        return firstLine + visibleLines() >= lines.length;
    }

    public static void paint(Graphics g) {
        if (!enabled) {
            return;
        }

        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, width, height);
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        if (mode == 0) {
            g.drawRect(x, y, width - 1, height - 1);
        }
        g.setFont(font);

        int lineY = y + margin;
        if (image != null) {
            g.drawImage(image, x + margin, lineY, Graphics.TOP | Graphics.LEFT);
        }
        if (title != null) {
            g.drawString(title, x + (width >> 1), lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += font.getHeight();
            g.drawLine(x + margin, lineY, x + width - margin, lineY);
            lineY += 2;
        }

        String[] shown = items != null ? items : lines;
        int last = Math.min(shown.length, firstLine + visibleLines());
        for (int i = firstLine; i < last; i++) {
            if (items != null && i == selected) {
                g.fillRect(x + margin, lineY, width - 2 * margin, font.getHeight());
                g.setColor(0xFFFFFF);
            }
            if (shown[i] != null) {
                g.drawString(shown[i], x + margin, lineY, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(0);
            lineY += font.getHeight();
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static int visibleLines() {
        int lineHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        int room = height - 2 * margin - (title != null ? lineHeight + 2 : 0);
        return Math.max(1, room / lineHeight);
    }

    /**
     * Splits at backslash-n, then fills each line with as many space-separated words as fit.
     */
    private static String[] wrap(String source) {
        Vector result = new Vector();
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int start = 0;
        while (source != null) {
            int end = source.indexOf("\\n", start);
            String paragraph = source.substring(start, end < 0 ? source.length() : end);
            String line = null;
            int wordStart = 0;
            while (true) {
                int space = paragraph.indexOf(' ', wordStart);
                String word = paragraph.substring(wordStart, space < 0 ? paragraph.length() : space);
                if (line != null && font.stringWidth(line + " " + word) > width - 2 * margin) {
                    result.addElement(line);
                    line = word;
                } else {
                    line = line == null ? word : line + " " + word;
                }
                if (space < 0) {
                    break;
                }
                wordStart = space + 1;
            }
            result.addElement(line);
            if (end < 0) {
                break;
            }
            start = end + 2;
        }
        String[] wrapped = new String[result.size()];
        result.copyInto(wrapped);
        return wrapped;
    }
}
