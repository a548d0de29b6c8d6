/*
 * Loads a grid of tile indices from a resource and draws it from one horizontal strip of tile
 * images. load reads a header of two skipped bytes, a column count and a row count, skips bytes up
 * to a zero, and then reads columns times rows index bytes; any failure is swallowed. An index n
 * picks the tile at x = (n - 1) * tileWidth in the sheet. Each draw method clips to one cell at a
 * time, offsets the sheet so that only the chosen tile shows, and then restores the caller's clip.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    private int tileWidth;
    private int tileHeight;
    private int columns;
    private int rows;
    private int tileCount;
    private Image sheet;
    private byte[] tileIndices;
    private int resourceId;

    public TileMap(int resourceId, Image sheet, int tileWidth, int tileHeight) {
        this.tileIndices = null;
        this.resourceId = resourceId;
        this.sheet = sheet;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        load();
    }

    private void load() {
        try {
            // The whole resource is read into memory and parsed from a byte array.
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceManager.readResource(resourceId)));
            stream.readByte();
            stream.readByte();
            columns = stream.readByte();
            rows = stream.readByte();
            tileCount = columns * rows;

            // Skips a block that ends with a zero byte, so the index data starts right after that
            // zero.
            while (stream.readByte() != 0) {
            }

            // The array is allocated only once and sized from the header.
            if (tileIndices == null) {
                tileIndices = new byte[tileCount];
            }
            stream.read(tileIndices);
            stream.close();
            System.gc();
        } catch (Exception ignored) {
        }
    }

    /**
     * Walks cells of tileWidth by tileHeight over a width-by-height area starting at map row 0,
     * column 0. base moves ahead one map row for each screen row, and drawing stops once it passes
     * the last row.
     */
    public final void drawTiles(Graphics graphics, int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        int base = 0;
        for (int rowY = 0; rowY < height; rowY += tileHeight) {
            int colBase = 0;
            for (int colX = 0; colX < width; colX += tileWidth) {
                // Cells whose index falls beyond the array are skipped.
                if (base + colBase < tileIndices.length) {
                    int dstX = colX + x;
                    int dstY = rowY + y;
                    // Example: index 3 with 16-pixel tiles gives srcX 32, so the sheet is drawn 32
                    // pixels to the left and its pixels 32 to 47 land in the clipped cell.
                    int srcX = (tileIndices[base + colBase] - 1) * tileWidth;
                    graphics.setClip(dstX, dstY, tileWidth, tileHeight);
                    graphics.drawImage(sheet, dstX - srcX, dstY, Graphics.TOP | Graphics.LEFT);
                    colX = dstX - x;
                    rowY = dstY - y;
                    colBase++;
                }
            }

            base += columns;
            if (base >= tileCount) {
                break;
            }
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws from the tile that contains (startX, startY), rounded down to tile edges. A tile is
     * placed at its map position plus (x, y), so the caller folds any scroll into x and y. The
     * horizontal extent is right - x, held between 0 and DCDuckMain.screenWidth, and columns past
     * the map width are never drawn.
     */
    public final void drawTilesClipped(
        Graphics graphics,
        int x,
        int y,
        int right,
        int bottom,
        int startX,
        int startY
    ) {
        int base = 0;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        // Example: startX 37 with 16-pixel tiles gives colStart 2 and an aligned start of 32.
        int colStart = startX / tileWidth;
        int startXAligned = colStart * tileWidth;
        int rowStart = startY / tileHeight;
        int startYAligned = rowStart * tileHeight;

        int clippedRight = right - x;
        if (clippedRight < 0) {
            clippedRight = 0;
        }
        if (clippedRight > DCDuckMain.screenWidth) {
            clippedRight = DCDuckMain.screenWidth;
        }

        // base starts at the first index of row rowStart.
        base = startYAligned / tileHeight * columns;
        for (int tileY = startYAligned; tileY < bottom; tileY += tileHeight) {
            int tileX = startXAligned / tileWidth;

            for (int px = startXAligned; px < clippedRight && tileX < columns; px += tileWidth) {
                if (base + tileX < tileIndices.length) {
                    int dstX = px + x;
                    int dstY = tileY + y;
                    int srcX = (tileIndices[base + tileX] - 1) * tileWidth;
                    graphics.setClip(dstX, dstY, tileWidth, tileHeight);
                    graphics.drawImage(sheet, dstX - srcX, dstY, Graphics.TOP | Graphics.LEFT);
                    px = dstX - x;
                    tileY = dstY - y;
                    tileX++;
                }
            }

            base += columns;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
