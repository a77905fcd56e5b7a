/*
 * Stores one packed color per item and paints them as one-pixel lines: rows running downward or
 * columns running rightward, each line taking the next item's color. Callers first set colors with
 * fill or interpolate, which blend red, green and blue between two endpoints, or with adjust,
 * which ramps only alpha. The paint methods then read items upward from ofs, or downward when
 * reversed. The solid flag, chosen at construction, picks the drawing path for every line.
 */
package app.draw;

import app.core.GraphicsUtil;

import javax.microedition.lcdui.Graphics;

/**
 * Holds a strip of colors, one per row or column, and paints them either
 * as horizontal rows or as vertical columns, in forward or reverse order.
 *
 * <p>Color interpolation works on red/green/blue independently and keeps
 * each item's existing alpha.
 */
public class ColorStrip {
    private int[] colors;
    private boolean solid;

    public ColorStrip(int size, boolean solid) {
        this.colors = new int[size];
        this.solid = solid;
    }

    public int size() {
        return colors.length;
    }

    /**
     * This covers the whole strip, so with size 4 item 0 gets start's channels and item 3 gets
     * end's.
     */
    public void fill(int start, int end) {
        interpolate(0, size() - 1, start, end);
    }

    /**
     * Interpolates colors from start to end over items firstItem..lastItem.
     * Alpha channel is preserved from each item's pre-interpolation pixel.
     */
    public void interpolate(int firstItem, int lastItem, int start, int end) {
        // When the endpoints are equal, the else branch copies start unchanged into every item,
        // its alpha included, instead of keeping each item's own alpha as the blended path does.
        if (start != end) {
            int startRed = SpeedTable.getRed(start);
            int startGreen = SpeedTable.getGreen(start);
            int startBlue = SpeedTable.getBlue(start);
            int endRed = SpeedTable.getRed(end);
            int endGreen = SpeedTable.getGreen(end);
            int endBlue = SpeedTable.getBlue(end);

            // If lastItem is below firstItem, size is zero or negative and no item is written.
            int size = lastItem - firstItem + 1;

            int redSpan = endRed - startRed;
            int greenSpan = endGreen - startGreen;
            int blueSpan = endBlue - startBlue;

            // A single item would make the divisor size - 1 zero below, so it takes start's
            // channels directly.
            if (size == 1) {
                int red = startRed;
                int green = startGreen;
                int blue = startBlue;
                int originalAlpha = SpeedTable.getAlpha(colors[firstItem]);
                colors[firstItem] = SpeedTable.toColor(red, green, blue, originalAlpha);
            } else {
                int index = firstItem;
                for (int i = 0; i < size; i++) {
                    // Multiplying before dividing makes the last item land exactly on end's value.
                    // With size 5 and redSpan 100 the reds step 0, 25, 50, 75, 100 above startRed;
                    // integer division truncates toward zero, so a span of -100 gives 0, -25 and
                    // so on.
                    int red = startRed + (i * redSpan / (size - 1));
                    int green = startGreen + (i * greenSpan / (size - 1));
                    int blue = startBlue + (i * blueSpan / (size - 1));
                    int originalAlpha = SpeedTable.getAlpha(colors[index]);
                    colors[index] = SpeedTable.toColor(red, green, blue, originalAlpha);
                    index++;
                }
            }
        } else {
            for (int i = firstItem; i <= lastItem; i++) {
                colors[i] = start;
            }
        }
    }

    /**
     * Linearly ramps the alpha channel from start to end across items
     * firstItem..lastItem, leaving red/green/blue untouched.
     */
    public void adjust(int firstItem, int lastItem, int start, int end) {
        int size = lastItem - firstItem + 1;
        int alphaSpan = end - start;

        if (size == 1) {
            int red = SpeedTable.getRed(colors[firstItem]);
            int green = SpeedTable.getGreen(colors[firstItem]);
            int blue = SpeedTable.getBlue(colors[firstItem]);
            colors[firstItem] = SpeedTable.toColor(red, green, blue, start);
        } else {
            int index = firstItem;
            for (int i = 0; i < size; i++) {
                int red = SpeedTable.getRed(colors[index]);
                int green = SpeedTable.getGreen(colors[index]);
                int blue = SpeedTable.getBlue(colors[index]);
                // Example: items 0..2 with start 0 and end 255 get alpha 0, 127 and 255; a single
                // item takes start outright, avoiding the zero divisor.
                int alpha = start + (i * alphaSpan / (size - 1));
                colors[index] = SpeedTable.toColor(red, green, blue, alpha);
                index++;
            }
        }
    }

    public void paintHorizontalRows(Graphics g, int x, int y, int width, int height, int ofs, boolean rev) {
        // The items read are ofs..ofs+height-1, so that range must lie inside colors.
        if (width <= 0 || height <= 0) return;

        int colX1 = x;
        int colX2 = x + width - 1;
        int curY = y;
        int ofsItem = ofs;
        int dir = 1;
        // Reversing starts at the range's last item and walks back, so the top row shows item
        // ofs+height-1 and the bottom row shows item ofs.
        if (rev) {
            ofsItem = ofs + (height - 1);
            dir = -dir;
        }
        for (int i = 0; i < height; i++) {
            if (solid) {
                // MIDP's setColor(int) ignores the top byte, so a solid strip drops alpha; the
                // other branch passes the full value to GraphicsUtil.
                g.setColor(colors[ofsItem]);
                g.drawLine(colX1, curY, colX2, curY);
            } else {
                GraphicsUtil.drawHorizontalLine(g, colX1, colX2, curY, colors[ofsItem]);
            }
            curY++;
            ofsItem += dir;
        }
    }

    public void paintVerticalColumns(Graphics g, int x, int y, int width, int height, int ofs, boolean rev) {
        if (width <= 0 || height <= 0) return;

        int rowY1 = y;
        int rowY2 = y + height - 1;
        int curX = x;
        int ofsItem = ofs;
        int dir = 1;
        if (rev) {
            ofsItem = ofs + (width - 1);
            dir = -dir;
        }
        for (int i = 0; i < width; i++) {
            if (solid) {
                g.setColor(colors[ofsItem]);
                g.drawLine(curX, rowY1, curX, rowY2);
            } else {
                GraphicsUtil.drawVerticalLine(g, curX, rowY1, rowY2, colors[ofsItem]);
            }
            curX++;
            ofsItem += dir;
        }
    }

    public void paintHorizontal(Graphics g, int x, int y, int width, boolean rev) {
        // Paints one row per item starting at item 0, so the height is size(), matching getHeight,
        // and width only sets the line length.
        paintHorizontalRows(g, x, y, width, size(), 0, rev);
    }

    public void draw(Graphics g, int x, int y, int width, boolean rev) { paintHorizontal(g, x, y, width, rev); }

    /** Height of a horizontal strip: one row per item. */
    public int getHeight() { return size(); }

    public void paintVertical(Graphics g, int x, int y, int height, boolean rev) {
        paintVerticalColumns(g, x, y, size(), height, 0, rev);
    }
}
