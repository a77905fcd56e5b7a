package app.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into a grid of equal cells, numbered row by row from 0.
 */
public class TextFont {

    /**
     * The image is split by integer division, so pixels left over past the last full column or row
     * are never drawn. For example, 100 pixels over 3 columns gives 33-pixel cells.
     */
    private Image image;
    private int cols, cellWidth, cellHeight;

    public static TextFont create(Image image, int rows, int cols) {
        TextFont f = new TextFont();
        f.image = image;
        f.cols = cols;
        f.cellWidth = image.getWidth() / cols;
        f.cellHeight = image.getHeight() / rows;
        return f;
    }

    public int getCellWidth() {
        return cellWidth;
    }

    /**
     * Draws one cell with a transform (0-7) at x, y for the anchor.
     */
    public void drawCell(Graphics g, int cell, int transform, int x, int y, int anchor) {
        // Cells run row by row. With 4 columns, cell 6 is column 2 of row 1, so its source is (2 *
        // cellWidth, cellHeight).
        g.drawRegion(image, cell % cols * cellWidth, cell / cols * cellHeight, cellWidth, cellHeight,
                transform, x, y, anchor);
    }

    public void draw(Graphics g, int cell, int transform, int x, int y, int anchor) {
        drawCell(g, cell, transform, x, y, anchor);
    }

    public void drawFrame(Graphics g, int cell, int transform, int x, int y, int anchor) {
        drawCell(g, cell, transform, x, y, anchor);
    }

    public void paintTile(Graphics g, int cell, int transform, int x, int y, int anchor) {
        drawCell(g, cell, transform, x, y, anchor);
    }

    public void drawGlyph(Graphics g, int cell, int transform, int x, int y, int anchor) {
        drawCell(g, cell, transform, x, y, anchor);
    }

    /**
     * Draws a row of cells from the last entry, spacing px apart (may be negative), aligned as a
     * whole by the anchor.
     */
    public void drawDigits(Graphics g, int[] cells, int x, int y, int spacing, int anchor) {
        // Spacing sits only between cells, not after the last one. For example, 3 cells of width 8
        // with spacing 1 give 3 * 9 - 1 = 26. An empty array draws nothing.
        int width = cells.length * (cellWidth + spacing) - spacing;
        x = ArrayUtil.alignX(x, width, anchor);
        // x is already aligned for the whole row, so only the vertical anchor is kept and each
        // cell is placed from its left edge.
        anchor = anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM) | Graphics.LEFT;
        for (int i = 0; i < cells.length; i++) {
            // Entries are drawn from the end, so cells[0] lands at the right end of the row.
            drawCell(g, cells[cells.length - 1 - i], 0, x + i * (cellWidth + spacing), y, anchor);
        }
    }

    public void drawText(Graphics g, int[] cells, int x, int y, int spacing, int anchor) {
        drawDigits(g, cells, x, y, spacing, anchor);
    }
}
